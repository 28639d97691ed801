/*
 * Fetches a marquee feed as XML from the API server, keeps the first text of the appid, language,
 * seqid, telop and lastmodified elements found inside item elements, and pads the telop text for a
 * scrolling TextView. fetchMarquee runs parseMarquee in a background AsyncTask. It reports the
 * outcome on the UI thread to the handler given at construction, passing this parser so the
 * handler can read the results. The parsed fields are shared state that each parse resets first,
 * so getMarqueeText and applyMarqueeTextToTextView should be used after the handler has been
 * called.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util.toplauncher;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Xml;
import android.widget.TextView;

import java.io.InputStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;

import jp.co.norvemex.j2g.omotenashiIoT.R;
import jp.co.norvemex.j2g.omotenashiIoT.util.AppEnvironment;
import jp.co.norvemex.j2g.omotenashiIoT.util.LogEx;
import jp.co.norvemex.j2g.omotenashiIoT.util.ServerURLUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.StringUtil;

import org.xmlpull.v1.XmlPullParser;

/**
 * Topランチャーで使用されるマーキー文字の取得と設定を行うユーティリティクラスです。<BR>
 */
public class MarqueeParser {

    /** 項目タグ */
    protected static final String TAG_ITEM = "item";

    /** 情報取得完了通知ハンドラー */
	protected OnMarqueeFetchFinishedHandler marqueeHander = null;

	/** AppID */
	protected String appid  = null;
	/** 言語コード */
	protected String language = null;
	/** 記事ID */
	protected String seqid = null;
    /** テロップ */
	protected String telop = null;
	/** 最終更新時間 */
	protected String lastmodified = null;

	/** コンテキスト */
	Context context;

    /**
     * コンストラクタ
     * @param context Context
     * @param marqueeHandler 情報取得完了通知ハンドラー
     */
    public MarqueeParser(Context context, OnMarqueeFetchFinishedHandler marqueeHandler) {
        // The context is used later for resources and URL building in parseMarquee; the handler
        // may be null, in which case fetch results are simply dropped.
        this.context = context;
        marqueeHander = marqueeHandler;
    }
    
	/**
	 * マーキー文字を取得します。<br>
	 * APIを非同期で呼び出すため、処理結果はコンストラクタで指定したハンドラーに通知します。<br>
	 */
    @SuppressLint("NewApi")
    public void fetchMarquee() {
        // マーキー文字取得用APIを実行
        AsyncTask<Void, Void, Exception> fetchMarquee = new AsyncTask<Void, Void, Exception>() {
            @Override
            protected Exception doInBackground(Void... params) {
                // A failure is caught and returned rather than thrown so that it reaches
                // onPostExecute on the UI thread; a successful parse returns null.
                Exception e = null;
                try {
                    parseMarquee();
                }
                catch (Exception ex) {
                    e = ex;
                }
                return e;
            }
            @Override
            protected void onPostExecute(Exception result) {
                super.onPostExecute(result);
                // The handler gets the parser itself so it can read telop through getMarqueeText;
                // the exception argument is null on success.
                if (marqueeHander != null) {
                    marqueeHander.onMarqueeFetchFinished(result, MarqueeParser.this);
                }
            }
        };
        //  Sdk_int＝１１以上であれば並列実行し、未満であれば直列実行する
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // From API level 11 a plain execute runs tasks one at a time on a shared serial
            // executor, so the thread pool keeps this download from waiting behind other
            // AsyncTasks.
            fetchMarquee.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
        }
        else {
            fetchMarquee.execute((Void)null);
        }
    }
    
	/**
	 * マーキー文字を取得します。<br>
	 * RSS解析前に項目クリアを行い、以下のXMLタグを解析してフィールドに設定します。<br>
	 * <tr><td>TAG_ITEM.appid</td><td>appid </td></tr> 
	 * <tr><td>TAG_ITEM.language </td><td>language</td></tr> 
	 * <tr><td>TAG_ITEM.seqid</td><td>seqid</td></tr> 
	 * <tr><td>TAG_ITEM.telop</td><td>telop</td></tr> 
	 * <tr><td>TAG_ITEM.lastmodified</td><td>lastmodified</td></tr> 
	 * @throws Exception XMLの取得解析等に失敗した時に投げられる例外。
	 */
	public void parseMarquee() throws Exception {

        InputStream is = null;
        try {
		    XmlPullParser	xmlParser = Xml.newPullParser();
		    URL url = new URL(getMarqueeURL());
		    // openConnection does not connect yet; the request is made by getInputStream below, so
		    // an authenticator installed between the two is in place when the server asks for
		    // credentials.
		    URLConnection con = url.openConnection();
		    // Deploy mode 0 installs a process-wide default Authenticator, which answers the
		    // server's hosts for every URLConnection in the app until the finally block clears it.
		    if (context.getResources().getInteger(R.integer.app_deploy_mode) == 0) {
	            // サーバがBASIC認証されている場合
		        String urlUser = context.getString(R.string.server_basicauth_user);
		        String urlPasswd = context.getString(R.string.server_basicauth_password);
		        Authenticator.setDefault(new RSSAuthenticator(urlUser, urlPasswd));
		    }
	        is = con.getInputStream();
		    xmlParser.setInput(is, null);

		    // The pull parser starts at START_DOCUMENT and the loop advances with next until
		    // END_DOCUMENT, tracking whether it is inside an item element and which start tag was
		    // seen last.
		    int eventType = xmlParser.getEventType();
		    boolean isInItem = false;
		    String currentTagName = null;

		    // Clearing the fields first means a feed lacking a tag leaves that field null instead
		    // of a value from an earlier fetch; if parsing fails midway, values parsed so far stay
		    // set.
		    appid =  null;
		    language = null;
		    seqid = null;
		    telop = null;
		    lastmodified = null;
		    
		    while (eventType != XmlPullParser.END_DOCUMENT) {
		        if (eventType == XmlPullParser.START_DOCUMENT) {
		        }
		        else if (eventType == XmlPullParser.START_TAG) {
		        	currentTagName = xmlParser.getName();
		        	// A start tag named item while already inside an item is ignored, and the
		        	// first item end tag closes the section.
		        	if (!isInItem && currentTagName.equals(TAG_ITEM)) {
		        		isInItem = true;
		        		// itemタグ開始
		        	}
		        }
		        else if (eventType == XmlPullParser.END_TAG) {
		            String endTagName = xmlParser.getName();
		            if (isInItem && endTagName.equals(TAG_ITEM)) {
		                isInItem = false;
		                // 終了タグ
		            }
		            // Clearing the tag name on every end tag keeps whitespace text between
		            // elements, for example after the end of telop, from being taken as telop
		            // text.
		            currentTagName = null;
		        }
		        else if (eventType == XmlPullParser.TEXT) {
		            if ((currentTagName != null) && (isInItem)) {
		                // The null checks keep only the first text seen for each tag, so with two
		                // item elements the first item's values win; a tag missing from the first
		                // item can still be filled from a later one.
		                if (currentTagName.equals("appid") && (appid == null)) { 
		                    appid = xmlParser.getText();
		                }
		                else if (currentTagName.equals("language")&& (language == null)) { 
		                    language = xmlParser.getText();
		                }
		                else if (currentTagName.equals("seqid") && (seqid == null)) { 
		                    seqid = xmlParser.getText();
		                }
		                else if (currentTagName.equals("telop") && (telop == null)) { 
		                    telop = xmlParser.getText();
		                }
		                else if (currentTagName.equals("lastmodified") && (lastmodified == null)) { 
		                    lastmodified = xmlParser.getText();
		                }
		            }
		        }
		        eventType = xmlParser.next();
		    }
        }
        catch (Exception e) {
            throw e;
        }
        finally {
            // The deploy mode is read again so the process-wide authenticator is removed on
            // success and failure alike, but only in the mode that installed it.
            if (context.getResources().getInteger(R.integer.app_deploy_mode) == 0) {
                Authenticator.setDefault(null);
            }
            // The stream is still null when the failure happened before getInputStream returned.
            if (is != null) {
                is.close();
            }
        }
	}
	
	/**
	 * マーキー文字を取得します。<br>
	 * @return マーキー文字（nullなら""に置き換え）
	 */
	public String getMarqueeText() {
	    // Before a fetch has completed, or when the feed has no telop, this gives an empty string.
	    return (telop != null) ? telop : "";
	}
	
	/**
	 * マーキー文字を TextView の TextViewに適用します。<br>
	 * 二回以上文字をループさせるためにスペースで調整します。<br>
	 * @param textView 対象のTextView
	 */
	public void applyMarqueeTextToTextView(TextView textView) {

	    String marqueeAddChar = getMarqueeText();
	    if (marqueeAddChar.length() > 0) {
	        // The view's text size in pixels and its typeface are copied into a Paint so
	        // measureText matches how the view draws the text.
	        float textViewWidth = textView.getTextSize();
            Paint tempPaint = new Paint();
            tempPaint.setTextSize(textViewWidth);
            tempPaint.setTypeface(textView.getTypeface());
	        float measuredTextWidth;
            // The width is measured before each full-width space is added, so for example text
            // measuring 300 px in a 500 px view, with each space adding 40 px, measures 300, 340,
            // 380, 420, 460, then 500 and stops after six spaces.
            do {
                measuredTextWidth = tempPaint.measureText(marqueeAddChar);
                marqueeAddChar = marqueeAddChar + "　";
            } while( measuredTextWidth < (textView.getWidth()));
        }
        // 以降に全角ダミー文字列を追加(２ループ目用)
        marqueeAddChar = marqueeAddChar + "　";
        textView.setText(""); // マーキー停止
        textView.setText(marqueeAddChar);
    }

    /**
     * マーキー文字取得の為のオンラインAPIのURLを取得します。<br>
     * AppEnvironmentクラスの生成も自動で行います。<br>
     * @return RSSのURL
     */
    protected String getMarqueeURL() {
        // Each call builds the URL afresh and logs it at debug level.
        String marqueeAPIURL = createMarqueeAPIURL();
        LogEx.d(  "MarqueeParser: API_URL: " + marqueeAPIURL);
        return marqueeAPIURL;
    }

    /**
     * オンラインAPIのURLを生成します。<br>
     * @return オンラインAPIのURL
     */
    private String createMarqueeAPIURL() {
        AppEnvironment env = new AppEnvironment(context);
        // The server URL is joined directly to "api/" with no separator; for server URL S, version
        // 2, app A and language ja the result is "Sapi/downloadJ2G/v2/?app=A&lang=ja&table=telop".
        String url = StringUtil.format("%sapi/downloadJ2G/v%s/?app=%s&lang=%s&table=telop",
                                        ServerURLUtil.getAPIServerURL(context),
                                        ServerURLUtil.getAPIVersion(context),
                                        ServerURLUtil.getServerApiAppName(context),
                                        env.getLangCode());

        // The assembled string goes through the environment's EncodeServerURL, and that result is
        // what parseMarquee opens.
        return env.EncodeServerURL(url);
    }
    
    /**
     * マーキー文字の取得完了通知ハンドラーインターフェース
     */
    public interface OnMarqueeFetchFinishedHandler {
        /** マーキー文字取得完了時に通知します
         * @param e 例外(正常時はnull)
         * @param caller 呼び出し元
         */
        void onMarqueeFetchFinished(Exception e, MarqueeParser caller);
    }

    // 認証用のクラス
    class RSSAuthenticator extends Authenticator {

        private String username;
        private String password;

        public RSSAuthenticator(String username, String password)
        {
            this.username = username;
            this.password = password;
        }

        @Override
        protected  PasswordAuthentication getPasswordAuthentication() {
            // Returning null supplies no credentials, so only hosts that ServerURLUtil reports as
            // basic-auth servers receive the configured user and password.
            if (!ServerURLUtil.isBasicauthServer(context, getRequestingHost())) {
                return null;
            }
            return new PasswordAuthentication(username, password.toCharArray());
        }
    }

}
