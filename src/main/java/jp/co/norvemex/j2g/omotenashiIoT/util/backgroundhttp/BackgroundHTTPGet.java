/*
 * Runs one HTTP GET off the UI thread and hands the outcome to a listener on the UI thread.
 * onPreExecute may show a progress dialog, and doInBackground requests the URL and follows 3xx
 * redirects by hand until it gets a reply that is not a redirect. onPostExecute then dismisses the
 * dialog and passes the BackgroundHTTPResult to the listener given to setGetListener. The dialog
 * message is read in onPreExecute, but the listener is read only in onPostExecute. encode is a
 * separate helper that builds a key=value string.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util.backgroundhttp;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import jp.co.norvemex.j2g.omotenashiIoT.R;
import jp.co.norvemex.j2g.omotenashiIoT.util.LogEx;
import jp.co.norvemex.j2g.omotenashiIoT.util.ServerURLUtil;

public class BackgroundHTTPGet extends AsyncTask<String, Integer, BackgroundHTTPResult >{
    /**
     * Used to build the dialog, to read the timeout and credential resources, and inside the
     * authenticator.
     */
    private Context mContext = null;

    private String dialogMessage;
    /**
     * Milliseconds from a resource, applied as both the connect and the read timeout on every
     * connection in a redirect chain.
     */
    private int conTimeout;
    private ProgressDialog mProgressDialog = null;

    private BackgroundGetPostListener callback=null;
    private int redirectCount;

    public BackgroundHTTPGet(Context context){
        mContext = context;
        dialogMessage = null;

        conTimeout = context.getResources().getInteger(R.integer.contents_connection_timeout);
    }
    /**
     * This constructor reads conTimeout from resources like the single-argument one.
     */
    public BackgroundHTTPGet(Context context,String dialogMessage){
        mContext = context;
        this.dialogMessage = dialogMessage;

        conTimeout = context.getResources().getInteger(R.integer.contents_connection_timeout);
    }
    /**
     * Takes effect only if called before execute, because onPreExecute decides from this value
     * whether to create the dialog.
     */
    public void setDialogMessage(String message){
        dialogMessage = message;
    }
    @Override
    protected void onPreExecute() {
        if(dialogMessage != null) {
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setMessage(dialogMessage);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(true);
            mProgressDialog.show();
        }

        // Reset per execution; the count is incremented on each redirect. A redirect back to a
        // URL already requested ends the request.
        redirectCount=0;
    }

    @Override
    protected BackgroundHTTPResult doInBackground(String... params) {
        // params must hold at least three entries: the URL at index 0, data at index 1, and at
        // index 2 a tag that is copied into info and returned with the result.
        BackgroundHTTPResult returnObj = new BackgroundHTTPResult();
        String location = params[0];
        String datas = params[1];
        returnObj.info = params[2];
        CookieManager.getInstance();

        // A task cancelled before this point returns null, and onPostExecute skips the callback
        // for a null result.
        if(isCancelled()){
            returnObj = null;
        }
        else {
            try {
                // Every URL requested in this execution; a redirect target that is already in the
                // set means a cycle.
                Set<String> visitedUrls = new HashSet<String>();
                visitedUrls.add(location);
                do {
                    URL url = new URL(location);

                    // 認証付きの場合に必須
                    Authenticator.setDefault(new Authenticator() {
                        @Override
                        protected PasswordAuthentication getPasswordAuthentication() {
                            if (!ServerURLUtil.isBasicauthServer(mContext, getRequestingHost())) {
                                return null;
                            }
                            return new PasswordAuthentication(mContext.getResources().getString(R.string.server_basicauth_user), mContext.getResources().getString(R.string.server_basicauth_password).toCharArray());
                        }
                    });

                    URLConnection conn;
                    boolean isSSL = url.getProtocol().indexOf("https") == 0;

                    // Automatic redirects are switched off so that the loop sees each 3xx itself,
                    // resolves it and checks it for cycles.
                    conn = url.openConnection();
                    ((HttpURLConnection) conn).setRequestMethod("GET");
                    ((HttpURLConnection) conn).setInstanceFollowRedirects(false);
                    conn.setDoOutput(false);
                    conn.setDoInput(true);
                    conn.setUseCaches(false);
                    conn.setConnectTimeout(conTimeout);
                    conn.setReadTimeout(conTimeout);
                    conn.connect();

                    if (isSSL) {
                        returnObj.response = ((HttpsURLConnection) conn).getResponseCode();
                    } else {
                        returnObj.response = ((HttpURLConnection) conn).getResponseCode();
                    }
                    // Any 3xx response loops again with the Location header, resolved against the
                    // current URL; a missing header makes new URL throw MalformedURLException.
                    if (300 <= returnObj.response && 399 >= returnObj.response) {
                        location = new URL(url, conn.getHeaderField("Location")).toString();
                        redirectCount++;
                        if (!visitedUrls.add(location)) {
                            throw new IOException("Redirect loop: " + location);
                        }
                    } else {
                        // ストリームを読み込む
                        DataInputStream in = new DataInputStream(conn.getInputStream());
                        // The body is decoded as UTF-8 whatever charset the server declares.
                        BufferedReader br = new BufferedReader(new InputStreamReader(in, "utf-8"));
                        String temp;
                        try {
                            while ((temp = br.readLine()) != null) {
                                // Each line gets "\n" appended, so a body "a\r\nb" becomes
                                // "a\nb\n", with a trailing newline even if the server sent none.
                                returnObj.responseData += temp + "\n";
                            }
                        } catch (IOException e) {
                            // On a read failure the partly built result is replaced by a fresh one
                            // that keeps only info, so the listener gets status 0 and an empty
                            // body rather than truncated text. The rethrow reaches the outer
                            // IOException handler.
                            String info = returnObj.info;
                            returnObj = new BackgroundHTTPResult();
                            returnObj.info = info;
                            throw e;
                        }
                        in.close();
                        if (isSSL) {
                            ((HttpsURLConnection) conn).disconnect();
                        } else {
                            ((HttpURLConnection) conn).disconnect();
                        }
                        // The loop ends here only after a non-redirect reply has been read in
                        // full.
                        break;
                    }
                } while (true);
            } catch (MalformedURLException e) {
                // Failures are only logged, and the result built so far is still returned and
                // delivered, so the listener has to check response and responseData. The two
                // specific catches come before IOException because both exceptions are subclasses
                // of it.
                LogEx.d(e.toString());
            } catch (UnknownHostException e) {
                LogEx.d(e.toString());
            } catch (IOException e) {
                LogEx.d(e.toString());
            }
        }

        return returnObj;
    }

    @Override
    protected void onPostExecute(BackgroundHTTPResult result) {
        if(dialogMessage != null) {
            // The dialog exists only when a message was set, because onPreExecute created it under
            // the same condition.
            mProgressDialog.dismiss();
        }

        // 呼び出し元に結果をコールバック
        if(result != null && callback != null)callback.BackgroundGetPostCallback(result);
    }
    /**
     * Implemented by callers to receive the result on the UI thread.
     */
    public interface BackgroundGetPostListener{
        boolean BackgroundGetPostCallback(BackgroundHTTPResult result);
    }

    public void setGetListener(BackgroundGetPostListener l){ callback=l;}

    /** オプションの値をURLエンコードし、key=value を & で連結した文字列を返す
     **/
    public String encode(HashMap<String, String> options) {
        // A null map and an empty map both give "".
        String result = "";
        try {
            if (options != null) {
                StringBuilder encodedOptions = new StringBuilder();
                boolean is_first = true;
                // HashMap iteration order is unspecified, so the pairs may come out in a different
                // order from the one they were put in.
                Iterator<String> keys = options.keySet().iterator();

                while (keys.hasNext()) {
                    String key = keys.next();
                    // Only values are percent-encoded, and keys are appended as given; for example
                    // {q="a b&c"} gives q=a+b%26c.
                    String value_encoded = URLEncoder.encode(options.get(key), "UTF-8");
                    if (!is_first) {
                        encodedOptions.append('&');
                    } else {
                        is_first = false;
                    }
                    String set = key + "=" + value_encoded;
                    encodedOptions.append(set);
                }

                // Assigned only after the loop, so an encoding failure partway through leaves ""
                // instead of a partial string.
                result = encodedOptions.toString();
            }
        }catch(UnsupportedEncodingException e) {
        }
        return result;
    }
}
