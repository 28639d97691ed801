/*
 * Emulates one WebView's page loads end to end. A load call builds a Req, and start posts navigate
 * to the main looper. navigate fetches a Doc through load or http; commit then turns it into a
 * history entry, fires the client callbacks and runs the page's scripts. The page state (html,
 * base, title, scope, timers) belongs to the current document: commit resets it and bumps gen, and
 * delayed work checks gen, or navId, so it dies with the page it was made for. Scripts reach the
 * document only through the __ host functions, which read and splice the html string by element
 * id.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.*;
import android.webkit.CookieManager;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrappedException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.io.*;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.*;
import java.nio.charset.Charset;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stands in for the WebView's engine (Chromium), which Robolectric's WebView does not have.
 * Pages come from the network (HttpURLConnection; the test JVM's hosts file sends the app's hosts
 * to the local server), from assets, files, content URIs or given data. The client callbacks are
 * posted to the main looper in Android's order. Page scripts, javascript: loads and
 * evaluateJavascript run in Mozilla Rhino with a small browser environment and the
 * addJavascriptInterface objects bound. pageText and tapLink let the test driver read a page and
 * tap its links. Everything else is Robolectric's ShadowWebView.
 */
@Implements(WebView.class)
public class ShadowWebEngine extends ShadowWebView {

    /**
     * Static, so stored credentials are shared by every WebView until reset clears them.
     */
    private static final Map<String, String[]> AUTH = new HashMap<>();   // WebViewDatabase: host\nrealm -> user, password
    /**
     * Group 1 holds the tag's attributes and group 2 the body; the lazy body stops at the first
     * closing tag.
     */
    private static final Pattern SCRIPT = Pattern.compile("(?is)<script\\b([^>]*)>(.*?)</script\\s*>");
    private static final Pattern LINK = Pattern.compile("(?is)<a\\b([^>]*)>(.*?)</a\\s*>");
    private static final Pattern TITLE = Pattern.compile("(?is)<title\\b[^>]*>(.*?)</title\\s*>");
    /**
     * Hex, decimal or named entities; a named one may end in digits, as in "sup2".
     */
    private static final Pattern ENTITY = Pattern.compile("&(#[xX][0-9a-fA-F]+|#\\d+|[a-zA-Z]+\\d*);");
    /**
     * Elements with no closing tag: span treats their content as empty.
     */
    private static final Set<String> VOID = new HashSet<>(Arrays.asList("input", "img", "br", "hr", "meta",
            "link", "area", "base", "col", "embed", "source", "wbr", "param", "track"));
    private static final Map<String, String> NAMED = new HashMap<>();
    static {
        // Name and replacement pairs; the loop takes them two at a time.
        String[] n = {"amp", "&", "lt", "<", "gt", ">", "quot", "\"", "apos", "'", "nbsp", "\u00a0", "copy", "\u00a9",
                "reg", "\u00ae", "yen", "\u00a5", "hellip", "\u2026", "mdash", "\u2014", "ndash", "\u2013", "laquo",
                "\u00ab", "raquo", "\u00bb", "middot", "\u00b7", "times", "\u00d7", "trade", "\u2122", "rarr", "\u2192",
                "larr", "\u2190"};
        for (int i = 0; i < n.length; i += 2) NAMED.put(n[i], n[i + 1]);
    }
    /** Load failures as Android reports them: exception class, error code, description. */
    private static final Object[][] ERRORS = {
            {UnknownHostException.class, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED"},
            {ConnectException.class, WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED"},
            {NoRouteToHostException.class, WebViewClient.ERROR_CONNECT, "net::ERR_ADDRESS_UNREACHABLE"},
            {SocketTimeoutException.class, WebViewClient.ERROR_TIMEOUT, "net::ERR_TIMED_OUT"},
            {javax.net.ssl.SSLException.class, WebViewClient.ERROR_FAILED_SSL_HANDSHAKE, "net::ERR_SSL_PROTOCOL_ERROR"},
            {FileNotFoundException.class, WebViewClient.ERROR_FILE_NOT_FOUND, "net::ERR_FILE_NOT_FOUND"},
            {MalformedURLException.class, WebViewClient.ERROR_BAD_URL, "net::ERR_INVALID_URL"},
            {Exception.class, WebViewClient.ERROR_UNKNOWN, "net::ERR_FAILED"}};

    /**
     * The WebView this shadow belongs to, handed to every client callback.
     */
    @RealObject private WebView web;
    /**
     * Navigation, callbacks, timers and evaluateJavascript all run on the main looper through this
     * handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Back and forward entries; index is the current one, and -1 until the first commit.
     */
    private final List<Entry> history = new ArrayList<>();
    /**
     * Insertion-ordered; the interfaces are bound into a page's scope only when that scope is
     * made.
     */
    private final Map<String, Object> interfaces = new LinkedHashMap<>();
    /**
     * A timer runs only while its own runnable is still mapped under its id.
     */
    private final Map<Integer, Runnable> timers = new HashMap<>();
    /**
     * navId is the newest navigation (older ones drop out at their next check); gen counts
     * committed documents; writePos is document.write's insertion point, -1 outside the script
     * run; scriptEnd is where the next script search begins.
     */
    private int index = -1, navId, gen, timerSeq, writePos = -1, scriptEnd;
    /**
     * True from start until navigate finishes, whether that navigation commits or not.
     */
    private boolean loading;
    /**
     * pendingUrl is the URL the app asked for, reported by getUrl until its navigation ends.
     */
    private String pendingUrl, html, base, title;
    /**
     * Made on the first script of a document and dropped by commit.
     */
    private Scriptable scope;

    /** One load: a URL (GET or POST) or given data; target is the history index it lands on (-1: a new entry). */
    private static final class Req implements Cloneable {
        /**
         * byPage marks navigations the page started, which ask shouldOverrideUrlLoading first;
         * isLoadData marks loadData, whose data is percent-decoded.
         */
        String url, method = "GET", base, data, mime, enc;
        byte[] body;
        Map<String, String> headers;
        boolean byPage, gesture, isLoadData;
        int target = -1, id;
        Req(String url) { this.url = url; }
        /**
         * A shallow clone that shares headers and body. byPage is cleared so a history or reload
         * replay does not ask shouldOverrideUrlLoading again, and target makes commit reuse that
         * history entry.
         */
        Req copy(int target) {
            try { Req r = (Req) clone(); r.target = target; r.byPage = false; return r; }
            catch (CloneNotSupportedException e) { throw new AssertionError(e); }
        }
    }

    /**
     * The result of one load; a non-zero err marks an error page, and status is the HTTP status.
     */
    private static final class Doc {
        String url, original, base, html, type, reason, errDesc;
        int status = 200, err;
        Map<String, String> headers = new HashMap<>();
    }

    /**
     * url is the address after redirects, original the requested one, req what goBack, goForward
     * and reload replay.
     */
    private static final class Entry { String url, original, title; Req req; }

    /**
     * The Java side of a script host function; it receives the raw script arguments.
     */
    private interface Fn { Object call(Object[] a); }

    /**
     * Carries a WebViewClient error code for failures that no exception class in ERRORS describes.
     */
    private static final class NetError extends IOException {
        final int code;
        NetError(int code, String desc) { super(desc); this.code = code; }
    }

    /**
     * Robolectric calls this between tests, so stored credentials do not leak from one test into
     * the next.
     */
    @Resetter
    public static void reset() {
        ShadowWebView.reset();
        AUTH.clear();
    }

    // ---------------------------------------------------------------- the driver's helpers

    /** The current page's readable text; null when nothing is loaded. */
    public static String pageText(WebView view) {
        ShadowWebEngine s = Shadow.extract(view);
        // Text of the HTML as the scripts left it, not as it was loaded.
        return s.html == null ? null : text(s.html);
    }

    /** The current page's HTML as its scripts left it; null when nothing is loaded. */
    public static String pageHtml(WebView view) { return ((ShadowWebEngine) Shadow.extract(view)).html; }

    /** Taps the first link whose text (or title, or image alt) is text; false when there is none. */
    public static boolean tapLink(WebView view, String text) {
        ShadowWebEngine s = Shadow.extract(view);
        if (s.html == null || text == null) return false;
        // Whitespace is collapsed on both sides, so line breaks inside a link's text do not
        // matter.
        String want = collapse(text);
        for (Matcher m = LINK.matcher(s.html); m.find(); ) {
            // Only the first img inside the link is looked at.
            Matcher img = Pattern.compile("(?is)<img\\b([^>]*)>").matcher(m.group(2));
            // For example, <a href="m.html" title="Map"><img alt="Station"></a> is tapped for
            // "Map" or for "Station"; the first link that matches wins.
            if (want.equals(text(m.group(2))) || want.equals(collapse(attr(m.group(1), "title")))
                    || (img.find() && want.equals(collapse(attr(img.group(1), "alt"))))) {
                s.click(m.group(1));
                return true;
            }
        }
        return false;
    }

    private void click(String attrs) {
        // onclick runs first as a function whose this is document; only an explicit false cancels
        // the href.
        String onclick = attr(attrs, "onclick"), href = attr(attrs, "href");
        if (onclick != null && jsEnabled()
                && Boolean.FALSE.equals(js("(function(){" + onclick + "\n}).call(document)", "onclick", null))) return;
        if (href == null) return;
        // Resolved against base(), which honours a <base> tag in the page.
        String url = resolve(base(), href);
        // Lets the app's getHitTestResult see an anchor with the target URL.
        setHitTestResult(createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, url));
        // A tap counts as a user gesture in the request handed to shouldOverrideUrlLoading.
        pageNav(url, true);
    }

    // ---------------------------------------------------------------- WebView methods

    @Implementation
    protected void loadUrl(String url) { loadUrl(url, null); }

    @Implementation
    protected void loadUrl(String url, Map<String, String> headers) {
        // A null URL is ignored.
        if (url == null) return;
        // A javascript: URL runs on the current page and starts no navigation.
        if (url.startsWith("javascript:")) { runLater(url); return; }
        Req r = new Req(url);
        r.headers = headers;
        start(r, true);
    }

    @Implementation
    protected void postUrl(String url, byte[] body) {
        // Only http and https can be posted; any other URL becomes a plain load without the body.
        if (!url.startsWith("http:") && !url.startsWith("https:")) { loadUrl(url); return; }
        Req r = new Req(url);
        r.method = "POST";
        // A null body still sends a POST, with an empty body.
        r.body = body == null ? new byte[0] : body;
        start(r, true);
    }

    @Implementation
    protected void loadData(String data, String mime, String enc) {
        mime = mime == null ? "text/html" : mime;
        // Recorded as a data: URL such as "data:text/html,...", or with ";base64," when that
        // encoding is named; load decodes the content from r.data.
        Req r = new Req("data:" + mime + ("base64".equalsIgnoreCase(enc) ? ";base64," : ",") + data);
        r.isLoadData = true;
        setData(r, data, mime, enc);
    }

    @Implementation
    protected void loadDataWithBaseURL(String baseUrl, String data, String mime, String enc, String historyUrl) {
        // The history URL defaults to about:blank, and baseUrl resolves relative links.
        Req r = new Req(historyUrl == null ? "about:blank" : historyUrl);
        r.base = baseUrl == null ? "about:blank" : baseUrl;
        setData(r, data, mime == null ? "text/html" : mime, enc);
    }

    private void setData(Req r, String data, String mime, String enc) {
        r.data = data == null ? "" : data;
        r.mime = mime;
        r.enc = enc;
        start(r, true);
    }

    @Implementation
    protected void evaluateJavascript(final String script, final ValueCallback<String> callback) {
        // Robolectric's own evaluateJavascript still runs first.
        super.evaluateJavascript(script, callback);
        // Posted, so the callback always comes after this call returns, as on a device.
        main.post(() -> {
            // The answer is "null" when JavaScript is off, on a script error, or for an undefined
            // result; otherwise it is JSON text, for example 1+1 gives "2" and 'a' gives "\"a\"".
            String result = "null";
            if (jsEnabled()) {
                // A context stays entered around js, so stringify has one.
                Context cx = enter();
                try {
                    Object r = js(script, "evaluateJavascript", null);
                    Object json = r == null ? null : NativeJSON.stringify(cx, scope(), r, null, null);
                    if (json != null && !(json instanceof Undefined)) result = Context.toString(json);
                } finally {
                    Context.exit();
                }
            }
            if (callback != null) callback.onReceiveValue(result);
        });
    }

    @Implementation
    protected void addJavascriptInterface(Object obj, String name) {
        super.addJavascriptInterface(obj, name);
        // An interface added after the current page's scope exists is seen only from the next
        // committed document on; the same holds for removal.
        interfaces.put(name, obj);
    }

    @Implementation
    protected void removeJavascriptInterface(String name) {
        super.removeJavascriptInterface(name);
        interfaces.remove(name);
    }

    /**
     * True only from the second entry on.
     */
    @Implementation protected boolean canGoBack() { return index > 0; }
    @Implementation protected boolean canGoForward() { return index >= 0 && index < history.size() - 1; }
    @Implementation protected void goBack() { goBackOrForward(-1); }
    @Implementation protected void goForward() { goBackOrForward(1); }
    @Implementation protected String getTitle() { return index >= 0 ? history.get(index).title : null; }
    /**
     * 10 while loading and 100 otherwise; no values between.
     */
    @Implementation protected int getProgress() { return loading ? 10 : 100; }

    @Implementation
    protected String getUrl() { return pendingUrl != null ? pendingUrl : index >= 0 ? history.get(index).url : null; }

    @Implementation
    protected String getOriginalUrl() { return pendingUrl != null ? pendingUrl : index >= 0 ? history.get(index).original : null; }

    @Implementation
    protected void goBackOrForward(int steps) {
        // Out-of-range steps are ignored; the replay targets entry i, so commit moves to that
        // entry instead of appending one.
        int i = index + steps;
        if (index >= 0 && i >= 0 && i < history.size()) start(history.get(i).req.copy(i), false);
    }

    @Implementation
    protected void reload() {
        super.reload();
        if (index < 0) return;
        // Replays the current entry in place.
        final Req r = history.get(index).req.copy(index);
        WebViewClient c = getWebViewClient();
        if ("POST".equals(r.method) && c != null) {
            // A POST reload first asks onFormResubmission: sending the resend message starts the
            // load, while the dontResend message does nothing.
            c.onFormResubmission(web, Message.obtain(main, () -> { }), Message.obtain(main, () -> start(r, false)));
        } else {
            start(r, false);
        }
    }

    @Implementation
    protected void stopLoading() {
        // Any navigation already posted drops at its id check.
        navId++;
        loading = false;
        pendingUrl = null;
    }

    @Implementation
    protected void clearHistory() {
        super.clearHistory();
        // Only the current entry stays, and it becomes entry 0.
        if (index < 0) return;
        Entry e = history.get(index);
        history.clear();
        history.add(e);
        index = 0;
    }

    @Implementation
    protected void setHttpAuthUsernamePassword(String host, String realm, String user, String password) {
        AUTH.put(host + "\n" + realm, new String[] {user, password});
    }

    @Implementation
    protected String[] getHttpAuthUsernamePassword(String host, String realm) {
        String[] a = AUTH.get(host + "\n" + realm);
        // A copy, so the caller cannot change the stored pair.
        return a == null ? null : a.clone();
    }

    @Implementation
    protected WebBackForwardList copyBackForwardList() {
        // A snapshot: later navigation does not change the list returned.
        final List<WebHistoryItem> items = new ArrayList<>();
        for (final Entry e : history) {
            final int id = items.size();
            items.add(new WebHistoryItem() {
                public int getId() { return id; }
                public String getUrl() { return e.url; }
                public String getOriginalUrl() { return e.original; }
                public String getTitle() { return e.title; }
                public android.graphics.Bitmap getFavicon() { return null; }
                // The items never change, so clone hands back the same object.
                protected WebHistoryItem clone() { return this; }
            });
        }
        final int current = index;
        return new WebBackForwardList() {
            public WebHistoryItem getCurrentItem() { return current >= 0 ? items.get(current) : null; }
            public int getCurrentIndex() { return current; }
            public WebHistoryItem getItemAtIndex(int i) { return i >= 0 && i < items.size() ? items.get(i) : null; }
            public int getSize() { return items.size(); }
            protected WebBackForwardList clone() { return this; }
        };
    }

    // ---------------------------------------------------------------- navigation

    private void start(final Req r, boolean byApp) {
        // The new id supersedes every navigation still queued or loading.
        r.id = ++navId;
        loading = true;
        // Only app loads set pendingUrl; page and history navigations leave it unchanged.
        if (byApp) pendingUrl = r.url;
        if (byApp && !r.url.matches("(?is)https?:.*")) {
            // A page the app loads from the device commits at once, ahead of what the app has queued.
            main.postAtFrontOfQueue(() -> navigate(r));
        } else {
            main.post(() -> navigate(r));
        }
    }

    private void runLater(String jsUrl) {
        // Percent-decoded as an address bar would: "javascript:alert(%22hi%22)" runs alert("hi").
        final String code = pct(jsUrl.substring("javascript:".length()));
        main.post(() -> { if (jsEnabled()) js(code, "javascript:", null); });
    }

    /** A navigation the page starts (link, script, refresh): shouldOverrideUrlLoading decides first. */
    private void pageNav(String url, boolean gesture) {
        if (url.startsWith("javascript:")) { runLater(url); return; }
        // Moving from page.html#top to page.html#faq changes only the entry's URL: nothing loads
        // and no callback fires.
        if (url.contains("#") && index >= 0 && strip(url).equals(strip(getUrl()))) {
            history.get(index).url = url;   // same document: only the fragment moves
            return;
        }
        Req r = new Req(url);
        r.byPage = true;
        r.gesture = gesture;
        start(r, false);
    }

    private void navigate(Req r) {
        // Superseded or destroyed navigations end here without touching loading or pendingUrl.
        if (r.id != navId || wasDestroyCalled()) return;
        // A page navigation asks shouldOverrideUrlLoading first; when the app takes it, nothing
        // commits, but loading still ends below.
        Doc d = r.byPage && override(r.url, false, r.gesture) ? null : load(r, true);
        // Checked again because the override or the load may itself have started a newer
        // navigation.
        if (r.id != navId) return;
        // A missing content type counts as HTML.
        String t = d == null || d.type == null ? "text/html" : d.type.toLowerCase(Locale.ROOT);
        if (d != null && t.startsWith("image/")) {
            // An image is shown inside a small wrapper page.
            d.html = "<html><body><img src=\"" + esc(d.url) + "\"></body></html>";
        } else if (d != null && t.startsWith("text/plain")) {
            // Plain text is escaped into a pre block.
            d.html = "<html><body><pre>" + esc(d.html) + "</pre></body></html>";
        } else if (d != null && !t.startsWith("text/") && !t.matches(".*(xml|json|javascript).*")) {
            if (getDownloadListener() != null) {   // not a page: a download
                getDownloadListener().onDownloadStart(d.url, web.getSettings().getUserAgentString(),
                        d.headers.get("content-disposition"), t, d.html.length());
            }
            d = null;
        }
        // Reset whether or not the document commits.
        loading = false;
        pendingUrl = null;
        if (d != null) commit(r, d);
    }

    private void commit(Req r, Doc d) {
        Entry e = new Entry();
        // A history replay reuses its entry; a new load drops the entries ahead of index first.
        // For example [A, B, C] at index 0 followed by a load of D gives [A, D] at index 1.
        if (r.target >= 0 && r.target < history.size()) {
            e = history.get(index = r.target);
        } else {
            while (history.size() > index + 1) history.remove(history.size() - 1);
            history.add(e);
            index = history.size() - 1;
        }
        e.url = d.url;
        e.original = d.original;
        e.req = r;
        html = d.html;
        base = d.base;
        // The new gen cancels the old document's timers and meta refresh; a null scope gives the
        // next script fresh globals.
        gen++;
        scope = null;
        timers.clear();
        Matcher tm = TITLE.matcher(html);
        // An error page is titled with its URL; otherwise the title tag's text, else empty, and an
        // empty title makes the entry's title the URL.
        title = d.err != 0 ? d.url : tm.find() ? text(tm.group(1)) : "";
        e.title = title.isEmpty() ? d.url : title;
        WebViewClient c = getWebViewClient();
        WebChromeClient ch = getWebChromeClient();
        // onPageStarted fires for every commit, error pages included.
        if (c != null) c.onPageStarted(web, d.url, null);
        if (d.err != 0 && c != null) {
            final int code = d.err;
            final String desc = d.errDesc;
            c.onReceivedError(web, request(d.url, false, false, r.method), new WebResourceError() {
                public int getErrorCode() { return code; }
                public CharSequence getDescription() { return desc; }
            });
        } else if (d.status >= 400 && c != null) {
            // An HTTP status of 400 or more is reported with the body the server sent, and "Error"
            // when no reason phrase came.
            c.onReceivedHttpError(web, request(d.url, false, false, r.method), new WebResourceResponse("text/html",
                    "utf-8", d.status, d.reason == null || d.reason.isEmpty() ? "Error" : d.reason, d.headers,
                    new ByteArrayInputStream(d.html.getBytes(UTF_8))));
        }
        // Callback order: title, then scripts, then progress 100, then onPageFinished, then the
        // refresh check.
        if (ch != null) ch.onReceivedTitle(web, e.title);
        // Scripts never run on an error page.
        if (d.err == 0) runScripts();
        if (ch != null) ch.onProgressChanged(web, 100);
        if (c != null) c.onPageFinished(web, d.url);
        Matcher meta = Pattern.compile("(?is)<meta\\b([^>]*http-equiv\\s*=\\s*[\"']?refresh[^>]*)>").matcher(html);
        // Content like "5; url=next.html" navigates to next.html, resolved against base(), after
        // 5000 ms, but only if the document is still current; a refresh without a url part is
        // ignored.
        Matcher m = Pattern.compile("(?is)^\\s*(\\d+)\\s*[;,]\\s*url\\s*=\\s*['\"]?([^'\"]+)")
                .matcher(meta.find() ? String.valueOf(attr(meta.group(1), "content")) : "");
        if (m.find()) {
            final int g = gen;
            final String to = resolve(base(), m.group(2).trim());
            main.postDelayed(() -> { if (g == gen) pageNav(to, false); }, Long.parseLong(m.group(1)) * 1000);
        }
    }

    private boolean override(String url, boolean redirect, boolean gesture) {
        WebViewClient c = getWebViewClient();
        // With a client, its answer alone decides.
        if (c != null) return c.shouldOverrideUrlLoading(web, request(url, redirect, gesture, "GET"));
        try {   // without a client Android hands the URL to the system
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // A context that is not an activity needs a new task to start one.
            if (!(web.getContext() instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            web.getContext().startActivity(i);
        } catch (RuntimeException ex) {
            System.out.println("[WebView] no activity for " + url + ": " + ex);
        }
        // Without a client the WebView never loads the URL itself.
        return true;
    }

    private static WebResourceRequest request(final String url, final boolean redirect, final boolean gesture,
            final String method) {
        // Always the main frame, with no request headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return redirect; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    // ---------------------------------------------------------------- loading

    /** Loads r; null when the navigation was taken over (shouldOverrideUrlLoading on a redirect, a new load). */
    private Doc load(Req r, boolean mainFrame) {
        Doc d = new Doc();
        // url and base change after http redirects; original always stays the requested URL.
        d.url = d.original = d.base = r.url;
        String u = r.url, scheme = u.replaceFirst("(?s):.*", "").toLowerCase(Locale.ROOT);
        try {
            // Given data: base64 is decoded with the mime type's charset; loadData text is
            // percent-decoded; loadDataWithBaseURL text is used as it is and takes its base URL.
            if (r.data != null) {
                d.type = r.mime;
                d.html = "base64".equalsIgnoreCase(r.enc) ? decode(Base64.getMimeDecoder().decode(r.data), r.mime)
                        : r.isLoadData ? pct(r.data) : r.data;
                if (!r.isLoadData) d.base = r.base;
                return d;
            }
            if (scheme.equals("http") || scheme.equals("https")) return http(r, d, mainFrame);
            // Any about: URL is an empty page.
            if (scheme.equals("about")) { d.html = ""; return d; }
            if (scheme.equals("data")) {
                int comma = u.indexOf(',');
                if (comma < 0) throw new MalformedURLException(u);
                // "data:text/html,<p>x</p>" gives type "text/html" and payload "<p>x</p>"; a type
                // ending in ";base64" marks the payload as base64.
                d.type = u.substring(5, comma);
                String payload = pct(u.substring(comma + 1));
                d.html = d.type.endsWith(";base64") ? decode(Base64.getMimeDecoder().decode(payload), d.type) : payload;
                return d;
            }
            // Query and fragment are dropped and the rest percent-decoded before the file is
            // looked up.
            String path = pct(u.replaceFirst("[?#].*$", ""));
            InputStream in;
            if (path.startsWith("file:///android_asset/")) {
                in = web.getContext().getAssets().open(path.substring("file:///android_asset/".length()));
            } else if (scheme.equals("file")) {
                in = new FileInputStream(path.substring(path.startsWith("file://") ? 7 : 5));
            } else if (scheme.equals("content")) {
                in = web.getContext().getContentResolver().openInputStream(Uri.parse(u));
                // A provider that returns no stream counts as a missing file.
                if (in == null) throw new FileNotFoundException(u);
            } else {
                // Any other scheme gives an unsupported-scheme error page.
                throw new NetError(WebViewClient.ERROR_UNSUPPORTED_SCHEME, "net::ERR_UNKNOWN_URL_SCHEME");
            }
            // Guessed from the file name; an unknown extension yields null, which navigate treats
            // as HTML.
            d.type = URLConnection.guessContentTypeFromName(path);
            // With no content type, the charset comes from a meta tag or defaults to UTF-8.
            d.html = decode(readAll(in), null);
        } catch (Exception ex) {
            // The first matching row wins, so the Exception row last catches the rest; a NetError
            // then takes its own code and text instead.
            for (Object[] e : ERRORS) {
                if (((Class<?>) e[0]).isInstance(ex)) { d.err = (Integer) e[1]; d.errDesc = (String) e[2]; break; }
            }
            if (ex instanceof NetError) { d.err = ((NetError) ex).code; d.errDesc = ex.getMessage(); }
            System.out.println("[WebView] " + (mainFrame ? "" : "resource ") + "load failed " + u + ": " + ex);
            d.type = "text/html";
            // The error page's title is the escaped URL, and commit titles it with the URL anyway.
            d.html = "<html><head><title>" + esc(u) + "</title></head><body><h2>Webpage not available</h2><p>The webpage at "
                    + esc(u) + " could not be loaded because:</p><p>" + d.errDesc + "</p></body></html>";
        }
        return d;
    }

    private Doc http(Req r, Doc d, boolean mainFrame) throws IOException {
        // url, method, auth and body carry over from hop to hop.
        String url = r.url, method = r.method, auth = null, ua = web.getSettings().getUserAgentString();
        byte[] body = r.body;
        CookieManager cookies = CookieManager.getInstance();
        // At most 20 responses; one more redirect ends in ERR_TOO_MANY_REDIRECTS, while credential
        // retries do not count against the limit.
        for (int hop = 0; hop < 20; hop++) {
            // Non-ASCII and unsafe characters are percent-encoded first.
            HttpURLConnection c = (HttpURLConnection) new URL(ascii(url)).openConnection();
            // Redirects are followed here, so each hop gets its cookies, the override check and
            // the method change.
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(10000);
            // A 10 s connect and 30 s read limit; a timeout maps to ERR_TIMED_OUT.
            c.setReadTimeout(30000);
            c.setRequestMethod(method);
            // A fixed mobile user agent is used when the settings give none.
            c.setRequestProperty("User-Agent", ua != null ? ua : "Mozilla/5.0 (Linux; Android 15) AppleWebKit/537.36"
                    + " (KHTML, like Gecko) Version/4.0 Mobile Safari/537.36");
            String cookie = cookies.getCookie(url);
            if (cookie != null && !cookie.isEmpty()) c.setRequestProperty("Cookie", cookie);
            if (auth != null) c.setRequestProperty("Authorization", auth);
            // The app's extra headers go only with the first request.
            if (r.headers != null && hop == 0) for (Map.Entry<String, String> h : r.headers.entrySet()) c.setRequestProperty(h.getKey(), h.getValue());
            if (body != null) {
                c.setDoOutput(true);
                // A body is always sent as form-encoded.
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                c.getOutputStream().write(body);
            }
            int code = c.getResponseCode();
            for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
                if (h.getKey() == null) continue;
                // Header names are lowercased and only the first value kept, later hops
                // overwriting earlier ones; every Set-Cookie value is stored under that hop's URL.
                d.headers.put(h.getKey().toLowerCase(Locale.ROOT), h.getValue().get(0));
                if (h.getKey().equalsIgnoreCase("Set-Cookie")) for (String v : h.getValue()) cookies.setCookie(url, v);
            }
            String location = c.getHeaderField("Location"), challenge = c.getHeaderField("WWW-Authenticate");
            // A 3xx without Location is taken as the final response.
            if (code >= 300 && code < 400 && location != null) {
                c.disconnect();
                url = resolve(url, location);
                // Credentials are not carried to the new URL.
                auth = null;
                // A 303, or a 301 or 302 after a POST, continues as a GET without a body; a 307
                // POST keeps both its method and body.
                if (code == 303 || (code <= 302 && "POST".equals(method))) { method = "GET"; body = null; }
                // Main-frame redirects ask shouldOverrideUrlLoading with isRedirect set; when the
                // app takes one, the load is abandoned.
                if (mainFrame && override(url, true, false)) return null;
                continue;
            }
            // Only a Basic challenge is answered, only for the main frame, and only once.
            if (code == 401 && auth == null && mainFrame && challenge != null && challenge.trim().matches("(?is)basic.*")) {
                // Basic realm="Staff" gives the realm Staff; a challenge without a realm gives "".
                Matcher realm = Pattern.compile("(?i)realm\\s*=\\s*\"?([^\",]*)").matcher(challenge);
                String[] cred = askAuth(url, realm.find() ? realm.group(1) : "");
                // The auth callback may have started a newer navigation.
                if (r.id != navId) return null;
                if (cred != null) {
                    auth = "Basic " + Base64.getEncoder().encodeToString((cred[0] + ":" + cred[1]).getBytes(UTF_8));
                    // The retry does not count as a hop.
                    hop--;
                    continue;
                }
            }
            // A 401 left unanswered falls through here and shows the error body, reported by
            // commit through onReceivedHttpError.
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            d.url = d.base = url;
            d.status = code;
            d.reason = c.getResponseMessage();
            d.type = c.getContentType();
            // A response with no stream gives an empty page.
            d.html = decode(in == null ? new byte[0] : readAll(in), d.type);
            return d;
        }
        throw new NetError(WebViewClient.ERROR_REDIRECT_LOOP, "net::ERR_TOO_MANY_REDIRECTS");
    }

    /** onReceivedHttpAuthRequest; the credentials when the client proceeds at once, else null (cancel). */
    private String[] askAuth(String url, String realm) {
        WebViewClient c = getWebViewClient();
        // Only a proceed called inside onReceivedHttpAuthRequest counts; a later call is lost, and
        // the request goes on as cancelled.
        final String[][] out = {null};
        if (c != null) c.onReceivedHttpAuthRequest(web, new HttpAuthHandler() {
            @Override public void proceed(String user, String password) { out[0] = new String[] {user, password}; }
            @Override public void cancel() { }
            @Override public boolean useHttpAuthUsernamePassword() { return true; }
        }, Uri.parse(url).getHost(), realm);
        return out[0];
    }

    // ---------------------------------------------------------------- scripts

    private boolean jsEnabled() { return web.getSettings().getJavaScriptEnabled(); }

    /** Runs the page's scripts in order (document.write inserts after the running one, and what it writes runs
     *  next), then the load handlers. */
    private void runScripts() {
        if (!jsEnabled()) return;
        // Each search starts at scriptEnd, which splice moves when scripts change the HTML before
        // it; the min guards against HTML that has shrunk.
        for (scriptEnd = 0; html != null; ) {
            Matcher m = SCRIPT.matcher(html);
            if (!m.find(Math.min(scriptEnd, html.length()))) break;
            // document.write output is inserted right after the running script's tag, so a script
            // it writes is found next and runs next.
            writePos = scriptEnd = m.end();
            String type = attr(m.group(1), "type"), src = attr(m.group(1), "src");
            // A script with a type that does not mention javascript, such as "text/template", is
            // skipped; a missing or empty type runs.
            if (type != null && !type.isEmpty() && !type.toLowerCase(Locale.ROOT).contains("javascript")) continue;
            if (src == null) {
                // An inline script is named after the page URL in error messages.
                js(m.group(2), getUrl(), null);
            } else {
                // An external script loads as a subresource, with no override check or auth
                // prompt; a failed or 400+ response is skipped.
                Doc d = load(new Req(resolve(base(), src)), false);
                if (d.err == 0 && d.status < 400) js(d.html, d.url, null);
            }
        }
        // From here on document.write replaces the whole document.
        writePos = -1;
        Matcher body = Pattern.compile("(?is)<body\\b([^>]*)>").matcher(html);
        // The body's onload attribute runs first, then __loaded fires the registered load
        // listeners and window.onload.
        if (body.find() && attr(body.group(1), "onload") != null) js(attr(body.group(1), "onload"), "onload", null);
        js("__loaded()", "load", null);
    }

    private static Context enter() {
        Context cx = Context.enter();
        // Interpreted mode with ES6 syntax.
        cx.setOptimizationLevel(-1);
        cx.setLanguageVersion(Context.VERSION_ES6);
        return cx;
    }

    /** Runs code (or calls fn) in the page's scope; returns the result, or null after a script error (printed). */
    private Object js(String code, String source, Function fn) {
        Context cx = enter();
        try {
            Scriptable s = scope();
            // Timers pass a function, which is called with the scope as this and no arguments.
            return fn != null ? fn.call(cx, s, s, new Object[0]) : cx.evaluateString(s, code, source, 1, null);
        } catch (RhinoException ex) {
            // A Java exception thrown inside a script, such as one from an interface method, is
            // printed with its stack.
            Throwable cause = ex instanceof WrappedException ? ((WrappedException) ex).getWrappedException() : null;
            System.out.println("[WebView] script error (" + ex.sourceName() + ":" + ex.lineNumber() + "): "
                    + (cause != null ? cause : ex.details()));
            if (cause != null) cause.printStackTrace(System.out);
        } catch (RuntimeException ex) {
            System.out.println("[WebView] script error (" + source + "): " + ex);
            ex.printStackTrace(System.out);
        } finally {
            Context.exit();
        }
        // Callers cannot tell an error from a null result; click treats only an explicit false as
        // a cancel.
        return null;
    }

    /** The page's global scope, made on first use: the host functions, the prelude, the bound interfaces. */
    private Scriptable scope() {
        if (scope != null) return scope;
        Context cx = Context.getCurrentContext();
        // The standard script objects without the Java package objects.
        ScriptableObject s = cx.initSafeStandardObjects();
        // Set before the prelude runs, so anything reaching scope() meanwhile gets this object
        // rather than making another.
        scope = s;
        // Each host function closes over this shadow and so always works on its current document.
        def(s, "__nav", a -> { pageNav(resolve(base(), str(a, 0)), false); return null; });
        def(s, "__url", a -> getUrl() == null ? "about:blank" : getUrl());
        def(s, "__part", a -> urlPart(getUrl() == null ? "about:blank" : getUrl(), str(a, 0)));
        def(s, "__reload", a -> { main.post(this::reload); return null; });
        // History moves are posted, so they start after the running script finishes.
        def(s, "__go", a -> { final int n = (int) Context.toNumber(a[0]); main.post(() -> goBackOrForward(n)); return null; });
        def(s, "__alert", a -> dialog(false, str(a, 0)));
        def(s, "__confirm", a -> dialog(true, str(a, 0)));
        def(s, "__log", a -> { console(str(a, 0), str(a, 1)); return null; });
        def(s, "__timer", a -> timer((Function) a[0], Context.toNumber(a[1]), Boolean.TRUE.equals(a[2])));
        // With no argument the id is 0, which no timer has, since ids start at 1.
        def(s, "__clear", a -> { timers.remove((int) Context.toNumber(a.length > 0 ? a[0] : null)); return null; });
        // The element's tag name: <div id="a" class="x"> gives "div".
        def(s, "__find", a -> { int[] sp = span(str(a, 0)); return sp == null ? null : html.substring(sp[0] + 1).split("[\\s/>]", 2)[0]; });
        def(s, "__inner", a -> { int[] sp = span(str(a, 0)); return sp == null ? null : html.substring(sp[1], sp[2]); });
        def(s, "__setInner", a -> { int[] sp = span(str(a, 0)); if (sp != null) splice(sp[1], sp[2], str(a, 1)); return null; });
        def(s, "__setOuter", a -> { int[] sp = span(str(a, 0)); if (sp != null) splice(sp[0], sp[3], str(a, 1)); return null; });
        def(s, "__attr", a -> { int[] sp = span(str(a, 0)); return sp == null ? null : attr(html.substring(sp[0], sp[1]), str(a, 1)); });
        def(s, "__setAttr", a -> { setAttr(str(a, 0), str(a, 1), str(a, 2)); return null; });
        def(s, "__write", a -> { write(str(a, 0)); return null; });
        def(s, "__title", a -> title == null ? "" : title);
        def(s, "__setTitle", a -> { setTitle(str(a, 0)); return null; });
        def(s, "__text", a -> str(a, 0) == null ? "" : text(str(a, 0)));
        def(s, "__esc", a -> esc(str(a, 0)));
        def(s, "__ua", a -> web.getSettings().getUserAgentString());
        def(s, "__cookie", a -> { String c = CookieManager.getInstance().getCookie(getUrl()); return c == null ? "" : c; });
        def(s, "__setCookie", a -> { CookieManager.getInstance().setCookie(getUrl(), str(a, 0)); return null; });
        // $LANG becomes the default locale's tag, such as "en-US".
        cx.evaluateString(s, PRELUDE.replace("$LANG", Locale.getDefault().toLanguageTag()), "prelude", 1, null);
        // Bound after the prelude, so an interface named like a prelude global replaces it.
        for (Map.Entry<String, Object> e : interfaces.entrySet()) s.put(e.getKey(), s, bind(e.getValue(), s));
        return s;
    }

    /** The browser environment: window (the scope), document, elements by id, location, timers, dialogs, console. */
    private static final String PRELUDE = String.join("\n",
        "var window = this, self = this, top = this, parent = this, frames = this;",
        "(function (g) {",
        "  var els = {}, onload = [];",
        "  function prop(o, n, get, set) { Object.defineProperty(o, n, {get: get, set: set || function () {}, enumerable: true, configurable: true}); }",
        "  function el(id) {",
        "    id = String(id); var tag = __find(id);",
        "    if (tag == null) return null;",
        "    if (els[id]) return els[id];",
        "    var e = {id: id, tagName: String(tag).toUpperCase(), nodeType: 1, style: {}, children: [], childNodes: [],",
        "      getAttribute: function (n) { return __attr(id, String(n)); },",
        "      setAttribute: function (n, v) { __setAttr(id, String(n), String(v)); },",
        "      addEventListener: function () {}, removeEventListener: function () {}, appendChild: function (c) { return c; },",
        "      focus: function () {}, blur: function () {}, click: function () { if (typeof e.onclick == 'function') e.onclick(); }};",
        "    prop(e, 'innerHTML', function () { return __inner(id); }, function (v) { __setInner(id, String(v)); });",
        "    prop(e, 'outerHTML', function () { return null; }, function (v) {",
        "      __setOuter(id, String(v).replace(/^<([a-z][a-z0-9-]*)/i, '<$1 id=\"' + id + '\"')); e.tagName = String(__find(id)).toUpperCase(); });",
        "    e.cells = []; e.insertRow = function () { return add(e, e.children, 'tr'); }; e.insertCell = function () { return add(e, e.cells, 'td'); };",
        "    ['textContent', 'innerText'].forEach(function (n) {",
        "      prop(e, n, function () { return __text(__inner(id)); }, function (v) { __setInner(id, __esc(String(v))); }); });",
        "    prop(e, 'value', function () { var v = __attr(id, 'value'); return v != null ? v : e.tagName == 'TEXTAREA' ? __text(__inner(id)) : ''; },",
        "      function (v) { if (e.tagName == 'TEXTAREA') __setInner(id, __esc(String(v))); else __setAttr(id, 'value', String(v)); });",
        "    ['href', 'src', 'name', 'type', 'title', 'className'].forEach(function (n) { var a = n == 'className' ? 'class' : n;",
        "      prop(e, n, function () { var v = __attr(id, a); return v == null ? '' : v; }, function (v) { __setAttr(id, a, String(v)); }); });",
        "    return els[id] = e;",
        "  }",
        "  function add(e, list, tag) { var cid = e.id + '-' + tag + list.length;",
        "    __setInner(e.id, __inner(e.id) + '<' + tag + ' id=\"' + cid + '\"></' + tag + '>'); list.push(el(cid)); return el(cid); }",
        "  var loc = {assign: function (u) { __nav(String(u)); }, replace: function (u) { __nav(String(u)); },",
        "    reload: function () { __reload(); }, toString: function () { return __url(); }};",
        "  prop(loc, 'href', function () { return __url(); }, function (u) { __nav(String(u)); });",
        "  ['protocol', 'host', 'hostname', 'port', 'pathname', 'search', 'hash', 'origin'].forEach(function (p) {",
        "    prop(loc, p, function () { return __part(p); }); });",
        "  prop(g, 'location', function () { return loc; }, function (u) { __nav(String(u)); });",
        "  var doc = g.document = {nodeType: 9, readyState: 'loading', referrer: '', getElementById: el,",
        "    querySelector: function (s) { s = String(s); return /^#[\\w-]+$/.test(s) ? el(s.substring(1)) : null; },",
        "    querySelectorAll: function () { return []; }, getElementsByTagName: function () { return []; },",
        "    getElementsByClassName: function () { return []; }, getElementsByName: function () { return []; },",
        "    createElement: function (t) { return {tagName: String(t).toUpperCase(), style: {}, setAttribute: function () {}, appendChild: function (c) { return c; }}; },",
        "    write: function () { __write(Array.prototype.join.call(arguments, '')); },",
        "    writeln: function () { __write(Array.prototype.join.call(arguments, '') + '\\n'); },",
        "    open: function () {}, close: function () {},",
        "    addEventListener: function (t, f) { if (t == 'DOMContentLoaded' || t == 'load') onload.push(f); },",
        "    removeEventListener: function () {}};",
        "  doc.body = doc.documentElement = {style: {}, appendChild: function (c) { return c; }, addEventListener: function () {}};",
        "  prop(doc, 'title', function () { return __title(); }, function (t) { __setTitle(String(t)); });",
        "  prop(doc, 'location', function () { return loc; }, function (u) { __nav(String(u)); });",
        "  prop(doc, 'cookie', function () { return __cookie(); }, function (c) { __setCookie(String(c)); });",
        "  g.addEventListener = doc.addEventListener; g.removeEventListener = function () {};",
        "  g.__loaded = function () { doc.readyState = 'complete'; var l = onload; onload = [];",
        "    for (var i = 0; i < l.length; i++) l[i].call(g, {type: 'load'});",
        "    if (typeof g.onload == 'function') g.onload({type: 'load'}); };",
        "  g.alert = function (m) { __alert(String(m)); };",
        "  g.confirm = function (m) { return __confirm(String(m)); };",
        "  g.prompt = function (m, d) { return d === undefined ? null : String(d); };",
        "  g.console = {}; ['log', 'info', 'warn', 'error', 'debug'].forEach(function (n) {",
        "    g.console[n] = function () { __log(n, Array.prototype.join.call(arguments, ' ')); }; });",
        "  function timer(f, ms, args, rep) { var fn = typeof f == 'function' ? function () { f.apply(g, args); } : function () { (0, eval)(String(f)); };",
        "    return __timer(fn, +ms || 0, rep); }",
        "  g.setTimeout = function (f, ms) { return timer(f, ms, Array.prototype.slice.call(arguments, 2), false); };",
        "  g.setInterval = function (f, ms) { return timer(f, ms, Array.prototype.slice.call(arguments, 2), true); };",
        "  g.clearTimeout = g.clearInterval = function (id) { __clear(id); };",
        "  g.navigator = {userAgent: String(__ua()), language: '$LANG', platform: 'Linux armv8l', onLine: true, cookieEnabled: true};",
        "  g.history = {back: function () { __go(-1); }, forward: function () { __go(1); }, go: function (n) { __go(n | 0); }};",
        "  g.open = function (u) { if (u) __nav(String(u)); return g; };",
        "  g.screen = {width: 1080, height: 1920}; g.innerWidth = 360; g.innerHeight = 640; g.devicePixelRatio = 3;",
        "})(this);");

    private static void def(Scriptable target, String name, final Fn f) {
        BaseFunction fn = new BaseFunction() {
            @Override
            public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) { return f.call(args); }
        };
        // Prototype and parent come from the top-level scope, so the function has call and apply
        // like any script function.
        ScriptRuntime.setFunctionProtoAndParent(fn, ScriptableObject.getTopLevelScope(target));
        ScriptableObject.putProperty(target, name, fn);
    }

    /** The object's @JavascriptInterface methods as a script object (called on the main thread). */
    private static Scriptable bind(final Object obj, final Scriptable scope) {
        Scriptable o = Context.getCurrentContext().newObject(scope);
        Map<String, List<Method>> byName = new HashMap<>();
        for (Method m : obj.getClass().getMethods()) {
            // Only public methods with @JavascriptInterface, inherited ones included.
            if (!m.isAnnotationPresent(JavascriptInterface.class)) continue;
            // Lets methods of classes that are not public be invoked.
            m.setAccessible(true);
            byName.computeIfAbsent(m.getName(), k -> new ArrayList<>()).add(m);
        }
        for (final Map.Entry<String, List<Method>> e : byName.entrySet()) {
            def(o, e.getKey(), a -> {
                Method m = e.getValue().get(0);
                // Overloads are chosen by argument count, the last match winning, else the first
                // found. For example show(String) and show(String, int) called with one argument
                // picks show(String).
                for (Method x : e.getValue()) if (x.getParameterTypes().length == a.length) m = x;
                Class<?>[] t = m.getParameterTypes();
                Object[] v = new Object[t.length];
                for (int i = 0; i < t.length; i++) {
                    Object x = i < a.length ? a[i] : null;
                    // Missing or undefined arguments become null for objects, false, '\0', or 0
                    // for other primitives.
                    v[i] = x != null && !(x instanceof Undefined) ? Context.jsToJava(x, t[i]) : !t[i].isPrimitive() ? null
                            : t[i] == boolean.class ? Boolean.FALSE : t[i] == char.class ? '\0' : Context.jsToJava(0, t[i]);
                }
                try {
                    Object r = m.invoke(obj, v);
                    // A void method returns undefined to the script.
                    return m.getReturnType() == void.class ? Undefined.instance : Context.javaToJS(r, scope);
                } catch (InvocationTargetException ex) {
                    // The method's exception is rethrown into the script, where js() prints it.
                    throw Context.throwAsScriptRuntimeEx(ex.getCause());
                } catch (IllegalAccessException ex) {
                    throw Context.throwAsScriptRuntimeEx(ex);
                }
            });
        }
        return o;
    }

    private Object timer(final Function fn, double ms, final boolean repeat) {
        // Ids count up from 1 for each WebView; g ties the timer to the current document.
        final int id = ++timerSeq, g = gen;
        final long delay = Math.max(0, (long) ms);
        Runnable run = new Runnable() {
            @Override
            public void run() {
                // Runs only for the same document, while not cleared and while the WebView is
                // alive.
                if (g != gen || timers.get(id) != this || wasDestroyCalled()) return;
                // An interval reschedules itself before running, so a clearInterval inside fn
                // stops it; intervals run at least 10 ms apart, so setInterval(f, 0) fires every
                // 10 ms.
                if (repeat) main.postDelayed(this, Math.max(10, delay)); else timers.remove(id);
                js(null, "timer", fn);
            }
        };
        timers.put(id, run);
        main.postDelayed(run, delay);
        return id;
    }

    private Object dialog(boolean confirm, String message) {
        WebChromeClient ch = getWebChromeClient();
        final boolean[] answer = {true};
        // The client must confirm or cancel inside onJsConfirm or onJsAlert; the answer stays true
        // when it does not.
        JsResult result = new JsResult(r -> answer[0] = r.getResult());
        if (ch != null && (confirm ? ch.onJsConfirm(web, getUrl(), message, result) : ch.onJsAlert(web, getUrl(), message, result))) {
            return answer[0];
        }
        System.out.println("[WebView] " + (confirm ? "confirm: " : "alert: ") + message);
        // Unhandled dialogs are printed, and a confirm then answers true.
        return true;
    }

    private void console(String level, String message) {
        WebChromeClient ch = getWebChromeClient();
        ConsoleMessage.MessageLevel l = "error".equals(level) ? ConsoleMessage.MessageLevel.ERROR
                : "warn".equals(level) ? ConsoleMessage.MessageLevel.WARNING : ConsoleMessage.MessageLevel.LOG;
        if (ch == null || !ch.onConsoleMessage(new ConsoleMessage(message, getUrl(), 0, l))) {
            System.out.println("[WebView console] " + message);
        }
    }

    private void setTitle(String t) {
        title = t;
        // The history entry's title follows document.title.
        if (index >= 0) history.get(index).title = t;
        if (getWebChromeClient() != null) getWebChromeClient().onReceivedTitle(web, t);
    }

    private void write(String s) {
        // With no document, or once the script run is over, written text replaces the whole
        // document, and no callback or script follows.
        if (html == null || writePos < 0) { html = s; return; }   // after the load, write replaces the document
        splice(writePos, writePos, s);
    }

    // ---------------------------------------------------------------- the document

    private String base() {
        Matcher m = Pattern.compile("(?is)<base\\b([^>]*)>").matcher(html == null ? "" : html);
        String b = base == null ? "about:blank" : base;
        // A <base href> is resolved against the document's own base; otherwise that base, or
        // about:blank.
        return m.find() && attr(m.group(1), "href") != null ? resolve(b, attr(m.group(1), "href")) : b;
    }

    /** Replaces html[from, to) with s, moving document.write's insertion point and the running script's end. */
    private void splice(int from, int to, String s) {
        html = html.substring(0, from) + s + html.substring(to);
        // Positions at or past the replaced range's end shift by the change in length. For
        // example, a script ending at 100 after an element whose 10 characters become 30 now ends
        // at 120.
        if (writePos >= to) writePos += s.length() - (to - from);
        if (scriptEnd >= to && scriptEnd > from) scriptEnd += s.length() - (to - from);
    }

    /** The element with this id: {open tag start, open tag end, content end, close tag end}. */
    private int[] span(String id) {
        if (html == null || id == null) return null;
        String q = Pattern.quote(id);
        // Matches the first open tag whose id attribute equals id, quoted or bare; the lookahead
        // keeps the whole tag in the match.
        Matcher m = Pattern.compile("(?is)<([a-z][a-z0-9-]*)(?=[^>]*?\\sid\\s*=\\s*(?:\"" + q + "\"|'" + q + "'|" + q
                + "(?=[\\s/>])))[^>]*>").matcher(html);
        if (!m.find()) return null;
        String tag = m.group(1).toLowerCase(Locale.ROOT);
        int open = m.end(), depth = 1;
        // A void element's content span is empty, at the end of its tag.
        if (VOID.contains(tag)) return new int[] {m.start(), open, open, open};
        // Counts same-named tags after the open tag. For <div id="a"><div>x</div></div>: the inner
        // open gives depth 2, the first close 1, the second close 0, which ends the content.
        for (Matcher t = Pattern.compile("(?is)<(/?)" + tag + "\\b[^>]*>").matcher(html); t.find(); ) {
            if (t.start() < open) continue;
            depth += t.group(1).isEmpty() ? 1 : -1;
            if (depth == 0) return new int[] {m.start(), open, t.start(), t.end()};
        }
        // With no matching close tag, the content is taken as empty.
        return new int[] {m.start(), open, open, open};
    }

    private void setAttr(String id, String name, String value) {
        int[] sp = span(id);
        if (sp == null || name == null) return;
        // The value is escaped; an existing attribute is replaced in place, otherwise the new one
        // goes before ">" or "/>".
        String open = html.substring(sp[0], sp[1]), a = " " + name + "=\"" + esc(value) + "\"";
        Matcher m = attrPattern(name).matcher(open);
        int at = open.endsWith("/>") ? open.length() - 2 : open.length() - 1;
        open = m.find() ? open.substring(0, m.start()) + a + open.substring(m.end()) : open.substring(0, at) + a + open.substring(at);
        splice(sp[0], sp[1], open);
    }

    private static Pattern attrPattern(String name) {
        // The name must start the text or follow whitespace, so "id" does not match inside
        // "data-id"; the value may be double-quoted, single-quoted or bare.
        return Pattern.compile("(?is)(?:^|\\s)" + Pattern.quote(name) + "\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");
    }

    /** An attribute's value (entities decoded) in a tag's text, or null. */
    static String attr(String tag, String name) {
        Matcher m = tag == null || name == null ? null : attrPattern(name).matcher(tag);
        if (m == null || !m.find()) return null;
        // Whichever value form matched is decoded.
        return entities(m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3));
    }

    /** Readable text: head, script and style removed, tags stripped, entities decoded, whitespace collapsed. */
    static String text(String h) {
        // Head and title become a space, and block-like tags become spaces so words do not run
        // together; other tags vanish.
        h = h.replaceAll("(?is)<(head|title)\\b[^>]*>.*?</\\1\\s*>", " ")
                .replaceAll("(?is)<(script|style|noscript|template)\\b[^>]*>.*?</\\1\\s*>|<!--.*?-->", "")
                .replaceAll("(?is)</?(br|p|div|li|ul|ol|tr|td|th|table|h[1-6]|section|article|header|footer|nav|form"
                        + "|option|select|dt|dd|dl|pre|blockquote|hr|button|label|img|input)\\b[^>]*>", " ")
                .replaceAll("(?s)<[^>]*>", "");
        return collapse(entities(h));
    }

    /**
     * A non-breaking space counts as whitespace.
     */
    private static String collapse(String s) { return s == null ? null : s.replaceAll("[\\s\\u00a0]+", " ").trim(); }

    static String entities(String s) {
        // Text without '&' is returned as it is.
        if (s == null || s.indexOf('&') < 0) return s;
        Matcher m = ENTITY.matcher(s);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String e = m.group(1), r = NAMED.get(e);
            try {
                if (e.startsWith("#")) {
                    // An invalid code point leaves its entity unchanged, and so does an unknown
                    // name.
                    boolean hex = e.length() > 1 && (e.charAt(1) == 'x' || e.charAt(1) == 'X');
                    r = new String(Character.toChars(Integer.parseInt(e.substring(hex ? 2 : 1), hex ? 16 : 10)));
                }
            } catch (RuntimeException ignored) {
                r = null;
            }
            // quoteReplacement keeps a '$' or '\' in the replacement literal.
            m.appendReplacement(out, Matcher.quoteReplacement(r != null ? r : m.group()));
        }
        m.appendTail(out);
        return out.toString();
    }

    private static String esc(String s) {
        // & goes first so the others are not escaped twice; single quotes stay as they are.
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---------------------------------------------------------------- URLs and bytes

    static String resolve(String base, String href) {
        href = href.trim();
        // An href with a scheme, such as mailto: or javascript:, is returned unchanged.
        if (href.matches("(?s)[a-zA-Z][a-zA-Z0-9+.-]*:.*")) return href;
        try {
            return new URL(new URL(base), href).toString().replaceFirst("^file:/(?!/)", "file:///");
        } catch (MalformedURLException e) {
            return href;
        }
    }

    private static String strip(String url) { return url == null ? "" : url.replaceFirst("#.*$", ""); }

    private static String urlPart(String url, String part) {
        Uri u = Uri.parse(url);
        // The port appears only when the URL names one.
        String host = u.getHost() == null ? "" : u.getHost(), port = u.getPort() < 0 ? "" : ":" + u.getPort();
        switch (part) {
            case "protocol": return u.getScheme() + ":";
            case "host": return host + port;
            case "hostname": return host;
            case "port": return port.isEmpty() ? "" : port.substring(1);
            case "pathname": return u.getPath() == null ? "" : u.getPath();
            case "search": return u.getEncodedQuery() == null ? "" : "?" + u.getEncodedQuery();
            case "hash": return u.getEncodedFragment() == null ? "" : "#" + u.getEncodedFragment();
            // Anything else, origin included, gives scheme, host and port.
            default: return u.getScheme() + "://" + host + port;
        }
    }

    /** Percent-decodes valid %XX sequences (UTF-8); anything else stays. */
    static String pct(String s) {
        if (s.indexOf('%') < 0) return s;
        byte[] b = s.getBytes(UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < b.length; i++) {
            // "a%20b" gives "a b"; "100%" and "%zz" stay as they are.
            int h = i + 2 < b.length ? Character.digit(b[i + 1], 16) : -1, l = h >= 0 ? Character.digit(b[i + 2], 16) : -1;
            if (b[i] == '%' && h >= 0 && l >= 0) { out.write(h * 16 + l); i += 2; } else out.write(b[i]);
        }
        return new String(out.toByteArray(), UTF_8);
    }

    /** Percent-encodes what HttpURLConnection would send raw: non-ASCII, spaces, quotes, angle brackets. */
    private static String ascii(String url) {
        StringBuilder sb = new StringBuilder();
        for (byte b : url.getBytes(UTF_8)) {
            // "a b" gives "a%20b"; each UTF-8 byte of a non-ASCII character becomes its own %XX.
            if (b < 0 || b == ' ' || b == '"' || b == '<' || b == '>') sb.append(String.format("%%%02X", b & 0xff));
            else sb.append((char) b);
        }
        return sb.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        // The stream is closed whatever happens.
        try (InputStream i = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = i.read(buf)) != -1; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    /** Text from bytes: the charset of the content type, else of a meta tag, else UTF-8. */
    private static String decode(byte[] b, String contentType) {
        Pattern cs = Pattern.compile("(?i)charset\\s*=\\s*[\"']?([\\w.:-]+)");
        Matcher m = cs.matcher(contentType == null ? "" : contentType);
        // Without a charset in the type, the first 4096 bytes are read as Latin-1, one character
        // per byte, to find a meta tag's charset.
        if (!m.find()) m = cs.matcher(new String(b, 0, Math.min(b.length, 4096), ISO_8859_1));
        try {
            // find(0) searches again from the start; an unknown charset name falls back to UTF-8.
            return new String(b, m.find(0) ? Charset.forName(m.group(1)) : UTF_8);
        } catch (RuntimeException e) {
            return new String(b, UTF_8);
        }
    }

    private static String str(Object[] a, int i) {
        // Missing, null or undefined arguments give null; anything else gets the script's string
        // conversion.
        return i >= a.length || a[i] == null || a[i] instanceof Undefined ? null : Context.toString(a[i]);
    }
}
