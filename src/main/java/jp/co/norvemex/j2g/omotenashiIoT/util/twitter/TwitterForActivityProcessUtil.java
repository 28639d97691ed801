/*
 * Drives the Twitter OAuth login from an Activity and opens the hashtag search screen afterwards.
 * doTwitterAuth fetches a request token in the background and opens TwitterAuthActivity with the
 * authorization URL. The caller's onActivityResult must store the verifier and then call
 * afterAuthProcess, which exchanges it for an access token, saves the token pair in the activity's
 * preferences and opens the search timeline. The static isAuthProcessing flag is shared by every
 * caller and blocks a second login from starting while one is under way.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util.twitter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import java.io.Serializable;
import java.util.Map;

import jp.co.norvemex.j2g.omotenashiIoT.R;
import jp.co.norvemex.j2g.omotenashiIoT.TwitterAuthActivity;
import jp.co.norvemex.j2g.omotenashiIoT.TwitterSearchTimelineActivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.ActivityTaskStackUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.BaseActivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.Const;
import jp.co.norvemex.j2g.omotenashiIoT.util.LogEx;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * TwitterのAPIを使用し、Activityでの共通処理を集約したユーティリティクラスです。<BR>
 */
public class TwitterForActivityProcessUtil {

    /**
     * 認証処理中フラグ<br>
     * 認証処理呼び出しから完了までの間をtrueにする<br>
     * 完了から1秒後にfalseにする<br>
     * trueの間は認証処理を受け付けない<br>
     * 
     */
    static boolean  isAuthProcessing = false;
    
    /**
     * Twitter検索結果表示アクティビティに遷移します。<br>
     * @param activity Activity
     * @param twitterHashTag ハッシュタグ（「#」を含む）
     * @param optionParamMap OPTION扱いのログ出力情報MAP
     */
    public static void gotoSearchTimeline(Activity activity, String twitterHashTag, Map<String, String> optionParamMap) {
        Intent intent = new Intent(activity, TwitterSearchTimelineActivity.class);
        intent.putExtra("extraTwitterSearchQuery", twitterHashTag);
        // The cast throws ClassCastException unless the map implementation is Serializable, as
        // HashMap is; a null map passes through as a null extra.
        intent.putExtra("extraAppLogOptionParamMap", (Serializable)optionParamMap);
        activity.startActivity(intent);
    }

    /**
     * Twitter認証を行います。<br>
     * 認証結果の取得については、分散しないように呼び出し元で {@link #afterAuthProcess} を実行してください。<br>
     * 注意：認証処理を行うアクティビティは必ず {@link BaseActivity}を継承していること。<br>
     * 注意：呼び出し元で onActivityResult に以下の処理が必ず必要。<br>
     *          sharedPreferences.edit().putString("oauth_verifier", code).commit();
     *
     * @param activity Twitterの操作を行うActivity
     * @param twitter Twitterオブジェクト
     */
    @SuppressLint("NewApi")
    public static void doTwitterAuth(final Activity activity, final Twitter twitter) {
        // 認証中でないなら実施
        if (isAuthProcessing == false) {
            // A call made while the flag is true returns without doing anything, and the caller
            // gets no signal that it was dropped.
            AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
                String className = null;
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // onPreExecute runs on the calling thread inside execute, so the flag is
                    // already true when doTwitterAuth returns and a quick second tap is rejected;
                    // the class name is kept to check later whether this activity is still in
                    // front.
                    className = activity.getClass().getName();
                    isAuthProcessing = true;
                }
                @Override
                protected String doInBackground(Void... params) {
                    String authorizationURL;
                    try {
                        // The request token is kept inside this Twitter instance and
                        // afterAuthProcess later exchanges the verifier against it, so the same
                        // instance must be passed to both; on failure the stack trace is printed
                        // and null leads to the failure toast.
                        RequestToken requestToken = twitter.getOAuthRequestToken();
                        authorizationURL = requestToken.getAuthorizationURL();
                    } catch (TwitterException e) {
                        e.printStackTrace();
                        authorizationURL = null;
                    }
                    return authorizationURL;
                }
                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    LogEx.d("result="+result);

                    // 認証処理の前に画面が切り替わった場合、認証処理を行わない
                    if (className.equals(ActivityTaskStackUtil.getTopClassName(activity.getApplicationContext()))){
                        if (result != null) {
                            // Activityが取れたら、ActivityResult()でリターンを受けるようにする（識別子:301）
                            Intent intent = new Intent(activity, TwitterAuthActivity.class);
                            // The authorization URL is passed to TwitterAuthActivity as the
                            // intent's data URI.
                            intent.setData(Uri.parse(result));
                            activity.startActivityForResult(intent, Const.ACTIVITY_REQUESTCODE_TWITTER_LOGIN);
                        }
                        else {
                            Toast.makeText(activity, activity.getString(R.string.twitter_auth_failed), Toast.LENGTH_SHORT).show();
                        }
                        // 1秒後に呼び出しを許可する
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                isAuthProcessing = false;
                            }
                        }, 1000);

                    }
                    else {
                        isAuthProcessing = false;
                    }
                }
            };
            //  Sdk_int＝１１以上であれば並列実行し、未満であれば直列実行する
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
            }
            else {
                task.execute((Void)null);
            }
        }
    }

    /**
     * Twitter認証が成功した後、アクセストークンの取得を行います。<br>
     * {@link BaseActivity}のメンバの getPrefs で取得した値を処理します。<br>
     *
     * @param activity Twitter認証の呼び出しを行ったActivity
     * @param twitter Twitterオブジェクト
     * @param twitterHashTag Twitterハッシュタグ
     * @param optionParamMap OPTION扱いのログ出力情報MAP
     * @param failedHandler アクセストークンの取得に失敗した時に呼ばれるハンドラ
     */
    @SuppressLint("NewApi")
    public static void afterAuthProcess(final BaseActivity activity,
                                        final Twitter twitter,
                                        final String twitterHashTag,
                                        final Map<String, String> optionParamMap,
                                        final AfterAuthProcessFailedHandler failedHandler) {
        // アクセストークンの取得（ネット通信）のためバックグラウンドで実行
        AsyncTask<Void, Void, AccessToken> task = new AsyncTask<Void, Void, AccessToken>() {
            @Override
            protected AccessToken doInBackground(Void... params) {
                AccessToken at = null;
                try {
                    // The verifier is read from the activity's preferences, where the caller's
                    // onActivityResult stored it; a missing value is sent as an empty string.
                    SharedPreferences prefs = activity.getPrefs();
                    String oauthVerifier = prefs.getString("oauth_verifier", "");
                    at = twitter.getOAuthAccessToken(oauthVerifier);
                } catch (TwitterException te) {
                    // Only TwitterException is caught; the null result routes to failedHandler on
                    // the UI thread.
                    at = null;
                }
                return at;
            }
            @Override
            protected void onPostExecute(AccessToken at) {
                super.onPostExecute(at);
                if (at != null){
                    SharedPreferences prefs = activity.getPrefs();
                    SharedPreferences.Editor editorPref = prefs.edit();
                    // These key names are the ones TwitterCreator checks when building a client,
                    // which reads them from the default shared preferences.
                    editorPref.putString("keyTwitterAccessToken", at.getToken());
                    editorPref.putString("keyTwitterAccessTokenSecret", at.getTokenSecret());
                    // commit writes synchronously, so the token pair is saved before the search
                    // screen is opened.
                    editorPref.commit();

                    // アクセストークン設定後にTwitterハッシュタグの検索結果表示アクティビティに遷移する
                    gotoSearchTimeline(activity, twitterHashTag, optionParamMap);
                } else {
                    // With a null handler a failed exchange produces no visible result.
                    if (failedHandler != null) {
                        failedHandler.onAfterAuthProcessFailed();
                    }
                }
            }
        };
        //  Sdk_int＝１１以上であれば並列実行し、未満であれば直列実行する
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
        }
        else {
            task.execute((Void)null);
        }
    }

    
    /**
     * Twitter認証後のアクセストークンの取得に失敗した時に呼ばれます
     */
    public interface AfterAuthProcessFailedHandler {
        /**
         * Twitter認証後のアクセストークンの取得に失敗した時に呼ばれます
         */
        void onAfterAuthProcessFailed();
    }
}
