/*
 * Intercepts link taps in a notice WebView and turns custom-scheme URLs into in-app screen
 * changes. Each tap is logged through AppLogger together with the tapped URL, and then a chain of
 * prefix checks picks the target. List and map screens go through gotoNextActivity, spot and
 * model-course links first look the item up in the local SQLite database, survey links are
 * rewritten by getEnqueteUrl, and plain web links open in an external viewer. The host activity
 * must be a NoticeOverlayWebViewerActivity, because its screen IDs and its mOutputCloseLog flag
 * are read and written here.
 */
package jp.co.norvemex.j2g.omotenashiIoT.notice;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.webkit.WebView;

import java.util.HashMap;

import jp.co.norvemex.j2g.omotenashiIoT.ContentsDetailActivity;
import jp.co.norvemex.j2g.omotenashiIoT.ContentsListActivity;
import jp.co.norvemex.j2g.omotenashiIoT.ContentsMapActivity;
import jp.co.norvemex.j2g.omotenashiIoT.ModelCourseDetailActivity;
import jp.co.norvemex.j2g.omotenashiIoT.ModelCourseListActivity;
import jp.co.norvemex.j2g.omotenashiIoT.WebViewerActivity;
import jp.co.norvemex.j2g.omotenashiIoT.WebViewerFragment;
import jp.co.norvemex.j2g.omotenashiIoT.util.AppEnvironment;
import jp.co.norvemex.j2g.omotenashiIoT.util.DatabaseUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.Enquete;
import jp.co.norvemex.j2g.omotenashiIoT.util.StringUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.logger.AppLogger;

public class NoticeWebViewerFragment extends WebViewerFragment {

    /**
     * Always returns true, so the WebView never loads a tapped URL itself; each link is either
     * handled or closes the screen.
     */
    @Override
    protected boolean shouldOverrideUrlLoadingInjectionForStartActivity(WebView view, String url) {


        // 動作ログを登録する際は以下の要領で、ScreenIdやItemIdなどを取り出せる
        NoticeOverlayWebViewerActivity activity = (NoticeOverlayWebViewerActivity)getActivity();


        // The tapped URL goes into the log as REMARKS_URL with action code 704 before any
        // navigation, so links that end up closing the screen are logged too.
        HashMap<String, String> optionParamMap = new HashMap<String, String>();
        optionParamMap.put("REMARKS_URL", url);
        AppLogger.getInstance(activity).log(
                 activity.getFunctionID(), activity.getScreenID()
                ,704,1, activity.getDataType()
                ,activity.getScreenID(), null, optionParamMap);


        // 画面を閉じる際の動作ログ出力フラグ
        activity.mOutputCloseLog = true;

        if(url.startsWith("ogapp://category"))
        {
            // カテゴリ一覧
            gotoNextActivity(ContentsListActivity.class, url);
        }
        else if(url.startsWith("ogapp://lastmodified"))
        {
            // 最近更新カテゴリ一覧
            gotoNextActivity(ContentsListActivity.class, url);
        }
        else if(url.startsWith("ogapp://recommendation"))
        {
            // おすすめ一覧
            gotoNextActivity(ContentsListActivity.class, url);
        }
        else if(url.startsWith("ogapp://seasonsinfo"))
        {
            // SeasonsInfo一覧
            gotoNextActivity(ContentsListActivity.class, url);

        }
        else if(url.startsWith("ogmap://category"))
        {
            // 三次元マップカテゴリ選択
            gotoNextActivity(ContentsMapActivity.class, url);
        }
        else if(url.startsWith("ogmap://seasonsinfo"))
        {
            // Seasons Info 三次元カテゴリ
            gotoNextActivity(ContentsMapActivity.class, url);
        }
        else if(url.startsWith("ogapp://spot"))
        {
            // コンテンツ詳細画面

            if (!gotoContentsDetailActivity(url)) {

                // 該当コンテンツが無い場合は画面を閉じる
                activity.mOutputCloseLog = false;
                // The flag is cleared before finishing, as in the other branches that close the
                // screen without navigating anywhere.
                activity.finish();
            }
        }
        else if(url.startsWith("ogapp://modellist"))
        {
            // モデルコース一覧画面
            gotoNextActivity(ModelCourseListActivity.class, url);
        }
        else if(url.startsWith("ogapp://modeldetail"))
        {
            // モデルコース詳細画面
            gotoModelCourseDetailActivity(url, false);
        }
        else if(url.startsWith("ogapp://stamplist"))
        {
            // スタンプラリー一覧画面
            gotoNextActivity(ModelCourseListActivity.class, url);
        }
        else if(url.startsWith("ogapp://stampdetail"))
        {
            // スタンプラリー詳細画面
            gotoModelCourseDetailActivity(url, true);
        }
        else if (url.startsWith("enq://") ||
                 url.startsWith("enqs://")) {
            // アンケートURLのオープン(http/https)
            Intent intent = new Intent(getActivity(), WebViewerActivity.class);
            // The enq or enqs scheme becomes http or https with survey parameters attached, and
            // the page opens in the app's own WebViewerActivity.
            intent.setData(Uri.parse(getEnqueteUrl(url)));
            startActivity(intent);
        }
        else if(url.startsWith("http://") ||
                url.startsWith("https://"))
        {
            // URLの場合はそのまま表示
            Intent link = new Intent(Intent.ACTION_VIEW);
            link.setData(Uri.parse(url));
            // Uses ACTION_VIEW from the WebView's context, so the system picks the app that shows
            // the web link.
            view.getContext().startActivity(link);
        }
        else if(url.startsWith("ogapp://") ||
                url.startsWith("ogmpp://"))
        {
            // 開けない定義外のアプリ専用URL
            activity.mOutputCloseLog = false;
            activity.finish();
        }
        else
        {
            // アプリ専用URL以外
            activity.mOutputCloseLog = false;

            activity.finish();
        }

        return true;
    }

    /**
     * コンテンツ詳細画面に遷移
     * 該当コンテンツがDBに無い場合は画面への遷移を行わない
     * @param url ログID等が含まれたOGURL
     * @return 遷移した場合true
     */
    private boolean gotoContentsDetailActivity(String url) {

        boolean bRet = true;

        String ownlogid = url.substring(("ogapp://spot").length() + 1);

        // sqlEscapeString wraps the ID in quotes, so itemid is compared against a SQL string
        // literal.
        String sql = "SELECT searchable_type FROM searchable " +
                     StringUtil.format("WHERE itemid=%s ", DatabaseUtils.sqlEscapeString(ownlogid));

        SQLiteDatabase database = DatabaseUtil.getDataBase(new AppEnvironment(getActivity()));

        Cursor cursor = database.rawQuery(sql, null);
        cursor.moveToFirst();

        // searchable_type from the first row is passed on as the search type. With no row, nothing
        // starts and the false result makes the caller close the screen.
        if (cursor.getCount() > 0) {
            // 遷移先アクティビティで使用
            Intent intent = new Intent(getActivity(), ContentsDetailActivity.class);
            intent.putExtra("extraContentsItemId", ownlogid);
            intent.putExtra("extraContentsSearchType", cursor.getInt(0));
            startActivity(intent);
        }
        else
        {
            bRet = false;
        }

        return bRet;
    }

    /**
     * モデルコース詳細もしくはスタンプラリー詳細へ遷移
     * @param url 遷移先のURL
     * @param isStampRally スタンプラリーフラグ
     * @return 処理の成功状況
     */
    private boolean gotoModelCourseDetailActivity(String url, boolean isStampRally) {

        // URLからモデルコースIDを抽出
        String modelCourceId = url.substring(("ogapp://modeldetail").length() + 1);
        String s = DatabaseUtils.sqlEscapeString(modelCourceId);

        // モデルコースDB参照
        SQLiteDatabase db = DatabaseUtil.getDataBase(new AppEnvironment(getActivity()));
        Cursor cr = db.rawQuery(" SELECT itemid, coursename, photo1, photo2, photo3, photo4, photo5, modelcourseexplain, mapmode FROM modelcourse WHERE itemid = " + s + " LIMIT 1;", null);
        cr.moveToFirst();

        // The title extra comes from the coursename column at index 1.
        if (cr.getCount() == 1) {
            // 遷移処理
            Intent intent = new Intent(getActivity(), ModelCourseDetailActivity.class);
            intent.putExtra("extraContentsIsStampRally", isStampRally);
            intent.putExtra("extraTitle", cr.getString(1));
            intent.putExtra("extraContentsItemId", modelCourceId);
            startActivity(intent);
        } else {
            // モデルコースが見つからなければ、モデルコース一覧に戻す
            String modelcourseUrl = (isStampRally) ? "ogapp://stamplist" : "ogapp://modellist";
            gotoNextActivity(ModelCourseListActivity.class, modelcourseUrl);
        }
        // Returns true in both branches; falling back to the list still counts as a handled link.
        return true;
    }

    /**
     * 次画面に遷移
     * ここでは Class<?> nextActivityClass引数のActivityに遷移する処理を共通化
     * @param nextActivityClass 遷移先のActivityを渡す
     * @param url 遷移先のURL
     */
    private void gotoNextActivity(Class<?> nextActivityClass, String url) {

        Intent intent = new Intent(getActivity(), nextActivityClass);

        // A null or empty URL starts the activity with neither data nor extras.
        if (url != null && !url.isEmpty()) {
            // モデルコースorスタンプラリー一覧の場合はintent.setData(Uri.parse(url));はしない
            // モデルコースorスタンプラリーのどちらを表示するかのフラグを設定
            if (url.startsWith("ogapp://modellist") ||
                    url.startsWith("ogapp://stamplist")) {
                int modelcourseList = url.startsWith("ogapp://stamplist") ? 2 : 1;
                intent.putExtra("extraModelCourseList", modelcourseList);
            } else {
                // Every other target screen receives the full custom URL as its intent data.
                intent.setData(Uri.parse(url));
            }
        }
        startActivity(intent);
    }


    /**
     * アンケート画面に表示するURLを作成・返却
     *
     * @param url アンケートURL(enq:// または enqs://)
     * @return アンケートURL
     */
    private String getEnqueteUrl(String url) {

        final String PARAM_ID           = "id";
        final String PARAM_LANGUAGE     = "lang";
        final String PARAM_GENDER       = "sex";
        final String PARAM_GENERATION   = "age";
        final String PARAM_COUNTRY      = "country";
        final String PARAM_PREFECTURE   = "prefecture";

        String accessUrl;
        if (url.startsWith("enqs://")) {
            accessUrl = url.replace("enqs://", "https://");
        } else {
            accessUrl = url.replace("enq://", "http://");
        }

        StringBuilder asb = new StringBuilder();
        asb.append(accessUrl);

        // Parameters are joined with ? when the URL has no query yet and with & otherwise, so an
        // existing query string is kept.
        if (accessUrl.indexOf("?") == -1 ) {
            asb.append("?");
        } else {
            asb.append("&");
        }
        
        // Enquete supplies the respondent profile. Each value is inserted exactly as returned, in
        // the fixed order id, lang, sex, age, country, prefecture.
        Enquete enquete = Enquete.getInstance(getActivity().getApplicationContext());

        asb.append(String.format("%s=%s", PARAM_ID, enquete.getUniqueID()));
        asb.append(String.format("&%s=%s", PARAM_LANGUAGE, enquete.getLanguage()));
        asb.append(String.format("&%s=%s", PARAM_GENDER, enquete.getGender()));
        asb.append(String.format("&%s=%s", PARAM_GENERATION, enquete.getGeneration()));
        asb.append(String.format("&%s=%s", PARAM_COUNTRY, enquete.getCountry()));
        asb.append(String.format("&%s=%s", PARAM_PREFECTURE, enquete.getPrefecture()));

        return asb.toString();
    }
}
