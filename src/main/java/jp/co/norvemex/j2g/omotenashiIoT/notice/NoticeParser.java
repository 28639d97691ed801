/*
 * Downloads a notice list as XML from the app's API server and turns each item element into a map
 * from child tag name to trimmed text. fetchNotice records an optional limit, then runs
 * parseAPIXML on the AsyncTask thread pool. parseAPIXML builds the request URL through
 * getNoticeURL and createNoticeAPIURL, which read mLimit, and appends each item to mNoticeArray.
 * When the task ends, the listener gets the exception or null on the main thread, and
 * getNoticeCount, getNoticeElem, getLimitFr and getLimitTo then read the stored items. In deploy
 * mode 0 a Basic-auth Authenticator is installed for the request and removed afterwards.
 */
package jp.co.norvemex.j2g.omotenashiIoT.notice;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Xml;

import java.io.InputStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.norvemex.j2g.omotenashiIoT.R;
import jp.co.norvemex.j2g.omotenashiIoT.util.AppEnvironment;
import jp.co.norvemex.j2g.omotenashiIoT.util.LogEx;
import jp.co.norvemex.j2g.omotenashiIoT.util.ServerURLUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.StringUtil;

import org.xmlpull.v1.XmlPullParser;

public class NoticeParser {
    /**
     * Expected child tag names inside each item. They become keys of the parsed maps, so getLimit
     * looks up limit_fr and limit_to by these exact strings.
     */
    public static final String TAG_TITLE = "title";
    public static final String TAG_URL = "url";
    public static final String TAG_LANGUAGE = "language";
    public static final String TAG_APPID = "app_id";
    public static final String TAG_ID = "id";
    public static final String TAG_LIMIT_FR = "limit_fr";
    public static final String TAG_LIMIT_TO = "limit_to";

    /**
     * Only an element with this name opens a new notice map; tags outside an item are skipped.
     */
    public static final String TAG_ITEM = "item";

    protected Context mContext;

    protected OnNoticeFetchFinishedListener mNoticeListener;
    /**
     * Holds one map per parsed item, in document order. It is filled on the background thread and
     * read by the getters after the listener fires. Nothing here empties it, so a second fetch on
     * the same instance appends to the items of the first.
     */
    protected ArrayList<HashMap<String, String>> mNoticeArray;
    /**
     * Item cap sent as the limit query parameter; 0 or less sends none.
     */
    protected int mLimit;

    /**
     * The error argument is null when download and parsing succeeded; otherwise it is the
     * exception thrown by parseAPIXML.
     */
    public interface OnNoticeFetchFinishedListener {
        void onNoticeFetchFinished(Exception error, NoticeParser parser);
    }

    public NoticeParser(Context context, OnNoticeFetchFinishedListener listener) {
        mContext = context;
        mNoticeListener = listener;
        mNoticeArray = new ArrayList<HashMap<String, String>>();
    }

    // ----------------------------------------------------------------------------------
    // 情報取得処理
    // ----------------------------------------------------------------------------------
    public void fetchNotice()
    {
        // Zero leaves the limit parameter out of the request URL.
        fetchNotice(0);
    }
    public void fetchNotice(int limit)
    {
        // Set before the task starts because createNoticeAPIURL reads it on the background thread.
        mLimit = limit;

        new AsyncTask<Void, Void, Exception>() {
            @Override
            protected Exception doInBackground(Void... voids) {
                try {
                    parseAPIXML();
                }
                catch (Exception e) {
                    // Returned rather than thrown so onPostExecute can hand it to the listener on
                    // the main thread.
                    return e;
                }
                return null;
            }
            @Override
            protected void onPostExecute(Exception result) {
                super.onPostExecute(result);

                // The listener is optional; without one the parsed items are still kept in
                // mNoticeArray.
                if (mNoticeListener != null) {
                    mNoticeListener.onNoticeFetchFinished(result, NoticeParser.this);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * URLExceptionは接続で発生、XMLPullParserExceptionはデータ破損で発生
     */
    public void parseAPIXML() throws Exception
    {
        InputStream is = null;
        try {

            XmlPullParser xmlParser = Xml.newPullParser();

            URL url = new URL(getNoticeURL());
            URLConnection con = url.openConnection();

            // デプロイモードが0の場合はBasic認証を行う
            if(mContext.getResources().getInteger(R.integer.app_deploy_mode) == 0)
            {
                String urlUser = mContext.getString(R.string.server_basicauth_user);
                String urlPasswd = mContext.getString(R.string.server_basicauth_password);
                // Authenticator.setDefault is process-wide, so every HttpURLConnection in the app
                // that the server's hosts challenge gets these credentials until the finally block
                // clears them.
                Authenticator.setDefault(new J2GAuthenticator(urlUser, urlPasswd) );
            }


            is = con.getInputStream();

            // A null encoding lets the pull parser work out the encoding from the stream itself.
            xmlParser.setInput(is, null);

            int type = xmlParser.getEventType();
            // last holds the name of the latest start tag inside the current item. It is reset at
            // every end tag, so text that follows a closing tag is never collected.
            String name = null, last = null;

            StringBuilder valBuilder = null;
            HashMap<String, String> element = null;
            boolean insideItem = false;

            // For <item><title>News</title></item> the loop opens a map at item and starts a
            // buffer at title. It appends News, stores title=News at the title end tag, and adds
            // the map to the list at the item end tag. Whitespace between child tags is dropped
            // because the buffer is null there.
            while (type != XmlPullParser.END_DOCUMENT) {
                switch (type) {
                    case XmlPullParser.START_TAG:
                        last = xmlParser.getName();
                        if (!insideItem && last.equals(TAG_ITEM)) {
                            insideItem = true;
                            element = new HashMap<String, String>();
                        } else if (insideItem) {
                            // Every non-item tag inside an item starts a fresh buffer, so a
                            // repeated child tag overwrites the earlier value under the same key.
                            valBuilder = new StringBuilder();
                        }
                        break;

                    case XmlPullParser.TEXT:
                        if (last != null && insideItem && valBuilder != null) {
                            valBuilder.append(xmlParser.getText());
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        name = xmlParser.getName();

                        if (insideItem && name.equals(TAG_ITEM)) {
                            insideItem = false;
                            mNoticeArray.add(element);
                            element = null;
                        } else if (insideItem) {
                            element.put(last, valBuilder.toString().trim());
                            valBuilder = null;
                        }
                        last = null;
                        break;
                }

                type = xmlParser.next();
            }
        } catch (Exception e)
        {
            // Rethrown unchanged. The finally block still runs before it propagates, clearing the
            // authenticator and closing the stream.
            throw e;
        }
        finally {
            // Repeats the deploy-mode check made before the request, so the default authenticator
            // is cleared only when this method installed one.
            if(mContext.getResources().getInteger(R.integer.app_deploy_mode) == 0)
            {
                // Basic認証解除
                Authenticator.setDefault(null);
           }
            if (is != null) {
                is.close();
            }

        }

    }


    /**
     * index番目のお知らせ内容を取得する
     * @param index 添え字
     * @return お知らせ内容。無ければnull。
     */
    public HashMap<String, String> getNoticeElem(int index)
    {
        HashMap<String, String> element = null;

        // An index past the end yields null instead of an exception.
        if ( (mNoticeArray != null) && ((mNoticeArray.size() - 1) >= index) )
        {
            element = mNoticeArray.get(index);
        }

        return element;
    }

    /**
     * お知らせの数を取得
     * @return お知らせ数。無ければ0
     */
    public int getNoticeCount()
    {
        return (mNoticeArray == null) ? 0 : mNoticeArray.size();
    }

    /**
     * index番目の配列から、掲載期間日時(From)を取得
     * @param index 添え字
     * @return 掲載期間(From)の日付型。取得できなければnull。
     */
    public Date getLimitFr(int index)
    {
        return getLimit(index, TAG_LIMIT_FR);
    }

    /**
     * index番目の配列から、掲載期間日時(To)を取得
     * @param index 添え字
     * @return 掲載期間(To)の日付型。取得できなければnull。
     */
    public Date getLimitTo(int index)
    {
        return getLimit(index, TAG_LIMIT_TO);
    }

    /**
     * index番目の配列から、指定されたキーに対応するデータを日付型で取得
     * @param index 配列の何番目か
     * @param key 取得する項目のキー
     * @return 指定された項目のデータを日付型に変換したもの。変換できなければnull。
     */
    protected Date getLimit(int index, String key)
    {
        Date limit = null;

        // Null comes back when the index is past the end, when the item lacks the key, or when the
        // text does not fit the pattern.
        if ( (mNoticeArray != null) && ((mNoticeArray.size() - 1) >= index) )
        {
            String strLimit = mNoticeArray.get(index).get(key);

            if (strLimit == null)
            {
                return null;
            }

            // Values are read as year-month-day hour:minute:second wall-clock times at a fixed
            // GMT+9 offset. A new formatter is built on each call, so no SimpleDateFormat instance
            // is shared between callers.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
            format.setTimeZone(TimeZone.getTimeZone("GMT+9"));

            try
            {
                limit = format.parse(strLimit);
            }
            catch (ParseException e)
            {
                // 変換できなければnullを返す。
            }
        }

        return limit;
    }

    protected String getNoticeURL()
    {
        String API_URL = createNoticeAPIURL();

        LogEx.d("NoticeParser: API_URL: " + API_URL);

        return API_URL;
    }

    /**
     * お知らせ用のAPIのURLを生成
     * @return お知らせ用のAPIのURL
     */
    private String createNoticeAPIURL() {
        AppEnvironment appEnv = new AppEnvironment(mContext);

        // Combines the server base URL, API version, app name and current language code. With
        // mLimit 5 the string gains &limit=5 before EncodeServerURL processes the whole URL.
        String url =
                StringUtil.format("%sapi/downloadJ2G/v%s/?app=%s&lang=%s&table=notice"
                        , ServerURLUtil.getAPIServerURL(mContext)
                        , ServerURLUtil.getAPIVersion(mContext)
                        , ServerURLUtil.getServerApiAppName(mContext)
                        , appEnv.getLangCode());

        if (mLimit > 0)
        {
            url += StringUtil.format("&limit=%d", mLimit);
        }

        return appEnv.EncodeServerURL(url);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Basic認証

    class J2GAuthenticator extends Authenticator {
        private String username;
        private String password;

        public J2GAuthenticator(String username, String password) {
            this.username = username;
            this.password = password;
        }
        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
            // Credentials go only to hosts that ServerURLUtil reports as Basic-auth servers;
            // returning null declines the challenge from any other host.
            if (!ServerURLUtil.isBasicauthServer(mContext, getRequestingHost())) {
                return null;
            }
            return new PasswordAuthentication(username, password.toCharArray());
        }
    }
}
