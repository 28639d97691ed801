/*
 * Downloads an RSS feed over HTTP or HTTPS, following redirects by hand, and reads the channel
 * title and each item's title, description, link and content url with a pull parser. fetchRSS runs
 * parseRSSData on an AsyncTask and passes the stored exception (null on success) and this parser
 * to the handler. Results stay in fields: channelTitle is reset on each parse, arrayRSSItem is
 * only ever added to, and rssURL is replaced by each redirect target, so a later fetch starts from
 * the last URL. getImageURL derives a picture URL from the first item's description.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util.rss;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import jp.co.norvemex.j2g.omotenashiIoT.R;

import org.xmlpull.v1.XmlPullParser;

public class RSSParser {

    Context context;
    LayoutInflater inflater;
    String rssURL;
    /**
     * May be null; results are then read only through the getters.
     */
    OnRSSFetchFinishedHandler rssHandler;

    String channelTitle;
    ArrayList<RSSItem> arrayRSSItem;
    /**
     * Set by parseRSSData to the exception that stopped it, or null when it finished; the task
     * passes it on to the handler.
     */
    Exception fetchException;


    public RSSParser(Context context, String rssURL, OnRSSFetchFinishedHandler rssHandler) {
        this.context = context;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.rssURL = rssURL;
        this.rssHandler = rssHandler;
        channelTitle = null;
        arrayRSSItem = new ArrayList<RSSItem>();
    }

    /**
     * RSSデータを非同期で取得する
     *
     */
    public void fetchRSS(){
        fetchRSS(false);
    }
    /**
     * Each call creates and starts a new task; onPostExecute runs on the main thread, so the
     * handler may update views.
     */
    public void fetchRSS(boolean isFirstItemOnly) {
        // RSS取得処理
        AsyncTask<Void, Void, Exception> task = new AsyncTask<Void, Void, Exception>() {
            @Override
            protected Exception doInBackground(Void... params) {

                // Errors are caught inside parseRSSData and handed to the handler from here.
                parseRSSData(isFirstItemOnly);

                return fetchException;
            }
            @Override
            protected void onPostExecute(Exception result) {
                super.onPostExecute(result);
                if(rssHandler != null) {
                    rssHandler.onRSSFetchFinished(result, RSSParser.this);
                }
            }
        };
        task.execute((Void)null);
    }

    public void parseRSSData() {
        parseRSSData(false);
    }

    public void parseRSSData(boolean isFirstItemOnly) {
        // Cleared first so that an earlier failure is not reported for this parse.
        fetchException = null;
        HttpURLConnection conn = null;
        InputStream is = null;
        try {

            XmlPullParser xmlParser = Xml.newPullParser();
            int response;  // HTTPレスポンスコード
            // リダイレクトが続く限り接続を繰り返す
            Set<String> visitedUrls = new HashSet<String>();
            visitedUrls.add(rssURL);
            while (true) {
                // A redirect back to a URL already requested ends the fetch with an error.
                URL url = new URL(rssURL);

                // Both branches read the status code the same way; the flag only chooses whether
                // the connection is cast to HTTPS first.
                boolean isSSL = false;
                // プロトコルがhttpsで始まるか否かを判定
                if (0 == url.getProtocol().indexOf("https")) {
                    // httpsで始まる場合はSSL接続
                    isSSL = true;
                }

                // 接続を開始する

                // Connectionを開く
                conn = (HttpURLConnection) url.openConnection();

                // 設定開始
                // 受信を許可する
                conn.setDoInput(true);
                // GETメソッド
                conn.setRequestMethod("GET");

                // リダイレクトの自動処理を無効化
                conn.setInstanceFollowRedirects(false);

                //読み込みのタイムアウト値をms単位で指定
                conn.setReadTimeout(context.getResources().getInteger(R.integer.contents_connection_timeout));
                //接続のタイムアウト値をms単位で指定
                conn.setConnectTimeout(context.getResources().getInteger(R.integer.contents_connection_timeout));

                // 接続
                conn.connect();

                // レスポンスコードを取得する
                if (isSSL) {
                    // SSL接続用の変換
                    HttpsURLConnection shttpcon = (HttpsURLConnection) conn;
                    response = shttpcon.getResponseCode();
                } else {
                    response = conn.getResponseCode();
                }

                // Any 3xx code with a Location header is treated as a redirect; the header is
                // resolved against the current URL.
                if (300 <= response && 399 >= response) {
                    String location = conn.getHeaderField("Location");
                    // A 3xx response with no Location header ends the loop, and that response's
                    // body is then parsed as the feed.
                    if (location == null) {
                        break;
                    }
                    // A relative Location such as /rss2 is resolved against the current URL's
                    // scheme and host.
                    rssURL = new URL(url, location).toString();
                    // Set.add returns false for a URL already present; the IOException is then
                    // caught below like any other failure.
                    if (!visitedUrls.add(rssURL)) {
                        throw new IOException("Redirect loop: " + rssURL);
                    }
                    // Closes the redirect response before the next request; the final connection
                    // stays in conn and is closed in finally.
                    conn.disconnect();
                } else {
                    // リダイレクト以外のレスポンスコードの場合はループ脱出
                    break;
                }
            }

            is = conn.getInputStream();
            // A null encoding lets the parser take the encoding from the XML declaration or the
            // stream.
            xmlParser.setInput(is, null);

            RSSItem item = null;
            boolean isChannel = false;
            boolean isInItem = false;
            // Holds the last start tag seen and is cleared on every end tag, so text that follows
            // a closing tag is not stored in a field.
            String tagName = null;

            channelTitle = null;
            int eventType = xmlParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT: {
                    }
                    break;
                    case XmlPullParser.END_DOCUMENT: {
                    }
                    break;
                    case XmlPullParser.START_TAG: {
                        tagName = xmlParser.getName();
                        if(isChannel == false && tagName.equals("channel")) {
                            isChannel = true;
                        }
                        if(isInItem == false && tagName.equals("item")) {
                            isInItem = true;
                            item = new RSSItem();
                        }
                        // URLの取得
                        if(tagName.equals("content") && item != null) {
                          if(item.contentUrl == null) {
                              item.contentUrl = xmlParser.getAttributeValue(null, "url");
                          }
                        }
                    }
                    break;

                    case XmlPullParser.END_TAG: {
                        String endTagName = xmlParser.getName();
                        if(isChannel == true && endTagName.equals("channel")) {
                            isChannel = false;
                        }
                        if(isInItem == true && endTagName.equals("item")) {
                            // Itemの終了なのでArrayListに追加
                            isInItem = false;
                            arrayRSSItem.add(item);
                            item = null;
                            // With isFirstItemOnly, parsing stops at the first item close that
                            // happens after the channel title is known; if the channel title comes
                            // after the first item, later items are read until it is found. The
                            // return still runs the finally block and leaves fetchException null.
                            if((isFirstItemOnly == true) && (channelTitle != null)) {
                                return;
                            }
                        }

                        tagName = null;
                    } break;

                    case XmlPullParser.TEXT: {
                        if(tagName != null) {
                            // The channel title is the first title text inside the channel but
                            // outside any item.
                            if(isChannel == true && isInItem == false && // item以外でtitle タグがチャンネルのもの
                                    tagName.equals("title") && channelTitle == null) {
                                channelTitle = xmlParser.getText();
                            }
                            if(isInItem == true) {
                                // title タグ
                                if(tagName.equals("title") && item.title == null) {
                                    String tmpTitle = xmlParser.getText();
                                    // Hex character references left in the title text are decoded
                                    // by hand. Each is split on ';', written as a UTF-16 char and
                                    // flushed as a run so surrogate pairs combine; for example
                                    // "&#x41;&#x42;" becomes "AB".
                                    int code = tmpTitle.indexOf("&#x");
                                    if(code != -1) {
                                        String[] splits = tmpTitle.split(";");
                                        StringBuffer strBuff = new StringBuffer();
                                        // A capacity equal to the title length is enough, because
                                        // each reference takes at least five characters and adds
                                        // two bytes. ByteBuffer writes chars big-endian, which the
                                        // UTF-16 decode assumes when there is no byte-order mark.
                                        ByteBuffer byteBuff = ByteBuffer.allocate(tmpTitle.length());
                                        for(int j = 0; j < splits.length; j++){
                                            int start = splits[j].indexOf("&#x");
                                            if(start != -1)
                                            {
                                                if(start != 0)
                                                {
                                                    String nonEncodeStr = splits[j].substring(0, start);
                                                    if(0 < byteBuff.position())
                                                    {
                                                        String convStr = new String(byteBuff.array(), 0, byteBuff.position(), "UTF16");
                                                        strBuff.append(convStr);
                                                        byteBuff.clear();
                                                    }
                                                    // When nothing has been written yet and the text
                                                    // before a reference starts with a space, that one
                                                    // space is dropped.
                                                    if((0 == strBuff.length()) && (nonEncodeStr.substring(0, 1).equals(" ")))
                                                    {
                                                        nonEncodeStr = nonEncodeStr.substring(1);
                                                    }
                                                    strBuff.append(nonEncodeStr);

                                                    // Keeps only the reference part, so "x&#x41" becomes
                                                    // "&#x41" after the x has been written.
                                                    splits[j] = splits[j].substring(start);
                                                }
                                                // Replacing &#x with 0x lets Integer.decode read the
                                                // hex, so "&#x3042" gives 0x3042. Surrogate halves
                                                // given as two references end up side by side in the
                                                // buffer and combine when the run is flushed.
                                                int inVal = Integer.decode(splits[j].replaceFirst("&#x", "0x"));
                                                char charVal = (char) inVal;
                                                byteBuff.putChar(charVal);
                                            }
                                            else{
                                                // A piece without a reference first flushes any
                                                // pending chars, which keeps the text in its
                                                // original order.
                                                if(0 < byteBuff.position())
                                                {
                                                    String convStr = new String(byteBuff.array(), 0, byteBuff.position(), "UTF16");
                                                    strBuff.append(convStr);
                                                    byteBuff.clear();
                                                }
                                                strBuff.append(splits[j]);
                                            }
                                        }
                                        if(0 < byteBuff.position())
                                        {
                                            String convRemStr = new String(byteBuff.array(), 0, byteBuff.position(), "UTF16");
                                            strBuff.append(convRemStr);
                                        }
                                        item.title = strBuff.toString();
                                    }
                                    else {
                                        item.title = tmpTitle;
                                    }

                                }
                                // description タグ
                                if(tagName.equals("description") && item.description == null) {
                                    item.description = xmlParser.getText();
                                } else

                                    // link タグ
                                    if(tagName.equals("link") && item.link == null) {
                                        item.link = xmlParser.getText();
                                    }

                            }
                        }
                    } break;

                    default:
                        // その他のイベントは何もしない
                }
                eventType = xmlParser.next();   //タグ解析を進める
            }

        } catch (Exception e) {

            // Every failure, including a bad URL or malformed XML, is logged and kept for the
            // handler, and the items parsed so far remain.
            fetchException = e;
            // String.valueOf turns a null message into the text "null", so the log call always
            // gets a string.
            Log.v("RSS_Exception", String.valueOf(e.getMessage()));
        } finally {
            // Errors on close are ignored so that they do not replace the outcome of the parse.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public String getChannelTitle() {
        return channelTitle;
    }

    /**
     * Returns the list itself, which the adapter reads for its count and cells.
     */
    public ArrayList<RSSItem> getArrayRSSItem() {
        return arrayRSSItem;
    }


    /**
     * RSSデータから画像のURLが検出出来た場合は画像のURLを返す
     * descriptionタグから簡易的な正規表現を用いて画像のURLを抽出
     */
    public String getImageURL() {
        // Looks only at the first item and takes the first img tag's src value in its description,
        // matched without regard to letter case, so <IMG SRC="a.png"> gives a.png. Returns null
        // when there are no items, no description or no match.
        String returnURL = null;
        if (null != arrayRSSItem
                && 0 < arrayRSSItem.size()) {
            RSSItem item = arrayRSSItem.get(0);
            String channelLink = item.link;

            String description = item.description;
            if (null == description) {
                return null;
            }
            String regExpPattern = "<\\s*?[Ii][Mm][Gg].*? [Ss][Rr][Cc].*?=.*?[\"'](.*?)[\"'].*?>";

            Pattern pattern = Pattern.compile(regExpPattern);
            Matcher matcher = pattern.matcher(description);
            if (matcher.find()) {
                returnURL = matcher.group(1);
            }

            if( null != returnURL
                    && !returnURL.startsWith("http://")
                    && !returnURL.startsWith("https://")){
                // URLがhttpで無い場合の対応

                try{
                    URL url = new URL(channelLink);
                    String urlPath = url.getPath();
                    int pathIndex = channelLink.indexOf(urlPath);
                    String urlRemovePath = channelLink.substring(0, pathIndex);
                    returnURL = urlRemovePath + "/" + returnURL;
                } catch (Exception e) {

                }

            }

        }

        if(null != returnURL){
            // Unescapes &amp; in query strings that come from the HTML in the description.
            returnURL = returnURL.replace("&amp;", "&");
        }

        return returnURL;
    }

    /**
     * Each field stays null until the matching tag's text or attribute appears inside the item,
     * and then keeps its first value.
     */
    public static class RSSItem {
        public String title;
        public String description;
        public String link;
        public String contentUrl;

    }

    /**
     * The exception is null when parsing finished; fetchRSS calls this on the main thread with the
     * parser whose fields hold the results.
     */
    public interface OnRSSFetchFinishedHandler {
        public void onRSSFetchFinished(Exception exception, RSSParser rssData);
    }
}
