/*
 * Builds local storage paths and server request URLs for the app's downloaded content. Content
 * folders sit under files/app/<lang>/ and the database under the database directory's app/<lang>/,
 * with the language segment taken from getLangCode, so calling setLangCode moves every
 * per-language path at once. Resource file names come from server URLs through
 * getFileNameFromURLforResource, which keeps one parent folder in the name. Server URLs get only
 * their spaces encoded before use.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.io.File;
import java.util.List;
import java.util.Locale;

import jp.co.norvemex.j2g.omotenashiIoT.ApplicationShare;

public class AppEnvironment {

    private static final String DIRNAME_APP = "app";

    /**
     * Holds the language code once set; it is used only while isSetLangCode is true, so even an
     * explicitly set empty string wins over the locale lookup.
     */
    private String mLangCode = "";
    private boolean isSetLangCode = false;
    private Context mContext;

    public AppEnvironment(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void setLangCode(String newLangCode) {
        mLangCode = newLangCode;
        isSetLangCode = true;
    }

    /**
     * Until setLangCode is called, the code is worked out again on every call from the stored
     * locale preference. The locale's index in the application's mLangListAndroidLocale selects
     * the entry at the same index in mLangListServer, so the two arrays must stay parallel.
     */
    public String getLangCode() {
        if(!isSetLangCode) {
            Locale locale = InAppLocaleUtil.getLocaleFromPreference(mContext);
            ApplicationShare as = (ApplicationShare) mContext.getApplicationContext();
            // A match returns the server code unchanged; only the default fallback is cut at the
            // first hyphen, so a default entry such as "ab-cd" yields "ab".
            for (int i = 0; i< as.mLangListAndroidLocale.length; i++) {
                if (as.mLangListAndroidLocale[i].equals(locale)) {
                    return as.mLangListServer[i];
                }
            }
            // 一致する言語が無い場合は、デフォルト言語を使用する。
            return as.mLangListServer[as.mDefaltLocaleIndex].split("-")[0];
        }
        return mLangCode;
    }

    /**
     * getDatabasePath resolves the placeholder name "%s%s" inside the database directory, and the
     * format then fills it with "app" and a separator, giving <databases>/app/ with a trailing
     * separator.
     */
    public String getDatabaseRootDirPath() {
        return StringUtil.format(mContext.getDatabasePath("%s%s").getPath(), DIRNAME_APP, File.separator);
    }

    /**
     * No trailing separator here; the per-kind paths below add "/" themselves, e.g.
     * <files>/app/<lang>/icons/.
     */
    public String getFilesRootDirPath() {
        return StringUtil.format("%s%s%s", mContext.getFilesDir(), File.separator, DIRNAME_APP);
    }

    public String getDatabaseFilePath() {
        return getDatabaseDirPath() + "sqlite3.db";
    }

    /**
     * The root already ends in a separator, so this gives <databases>/app/<lang>/ and
     * getDatabaseFilePath can append sqlite3.db directly.
     */
    public String getDatabaseDirPath() {
        return StringUtil.format("%s%s%s", getDatabaseRootDirPath(), getLangCode(), File.separator);
    }

    public String getIconsDirPath() {
        return StringUtil.format("%s/%s/icons/", getFilesRootDirPath(), getLangCode());
    }

    public String getIconFilePath(String url) {
        String filename = getFileNameFromURLforResource(url);
        return getIconsDirPath() + filename;
    }

    public String getMessagesDirPath() {
        return StringUtil.format("%s/%s/messages/", getFilesRootDirPath(), getLangCode());
    }

    public String getVideoDirPath() {
        return StringUtil.format("%s/%s/video/", getFilesRootDirPath(), getLangCode());
    }

    public String getVideoFilePath(String url) {
        String filename = getFileNameFromURLforResource(url);
        return getVideoDirPath() + filename;
    }

    public String getImagesDirPath() {
        return StringUtil.format("%s/%s/images/", getFilesRootDirPath(), getLangCode());
    }

    public String getImageFilePath(String url) {
        String filename = getFileNameFromURLforResource(url);
        return getImagesDirPath() + filename;
    }

    public String getThumbnailDirPath() {
        return StringUtil.format("%s/%s/thumbnails/", getFilesRootDirPath(), getLangCode());
    }

    /**
     * For a loc-navi.jp URL, the part after the last dot is replaced, e.g. "yyy/abc.jpg" becomes
     * "yyy/abc.png". A name with no dot, or with only a leading dot, keeps its original form.
     */
    public String getThumbnailFilePath(String url) {
        String filename = getFileNameFromURLforResource(url);
        String retFileName = filename;
        int lastDotPos = filename.lastIndexOf('.');
        // loc-navi.jpのサムネイルは拡張子をPNGにしている（通常は元ファイルのまま）
        if (lastDotPos > 0) {
            if (url.indexOf("loc-navi.jp") != -1) {
                retFileName = filename.substring(0, lastDotPos) + ".png";
            }
        }

        return getThumbnailDirPath() + retFileName;
    }

    public String getHtmlDirPath() {
        return StringUtil.format("%s/%s/web/", getFilesRootDirPath(), getLangCode());
    }

    /**
     * "1" selects index.html; any other value, null included, selects the detail template, because
     * equals is called on the literal.
     */
    public String getHtmlTemplateFilePath(String format) {
        String returnPath = getHtmlDirPath() + "html/detail.html.tmpl_iPhone";
        if ("1".equals(format)) {
            returnPath =getHtmlDirPath() + "html/index.html";
        }

        return returnPath;
    }

    public String getHtmlDetailFilePath() {
        return getHtmlDirPath() + "html/detail.html";
    }

    /**
     * kbn 0, 1 and 2 select the common, music and personal folders; any other value returns null.
     */
    public String getSlideshowResourceDirPath(int kbn) {
        String path = null;
        switch(kbn) {
            case 0:
                path = StringUtil.format("%s/slideshow/common/", getFilesRootDirPath());
                break;
            case 1:
                path = StringUtil.format("%s/slideshow/music/", getFilesRootDirPath());
                break;
            case 2:
                path = StringUtil.format("%s/slideshow/personal/", getFilesRootDirPath());
                break;
        }
        return path;
    }

    /**
     * With an unknown kbn, string concatenation turns the null directory into the text "null"
     * ahead of the file name.
     */
    public String getSlideshowResourceFilePath(String url, int kbn) {
        String filename = getFileNameFromURLforResource(url);
        return getSlideshowResourceDirPath(kbn) + filename;
    }

    public String getTopicsDirPath() {
        return StringUtil.format("%s/%s/topics/", getFilesRootDirPath(), getLangCode());
    }

    public String getTopicsFilePath(String url) {
        String filename = getFileNameFromURLforResource(url);
        return getTopicsDirPath() + filename;
    }

    /**
     * When itemId is given, only &id is added and lastModified and limit are ignored. Otherwise
     * each of those two is appended only when it is non-null.
     */
    public String createServerApiURL(String srvTableName, String itemId, String lastModified, String limit) {
        String url = StringUtil.format("%sapi/downloadJ2G/v%s/?app=%s&lang=%s&table=%s",
                ServerURLUtil.getServerBaseUrl(mContext),
                ServerURLUtil.getAPIVersion(mContext),
                ServerURLUtil.getServerApiAppName(mContext),
                getLangCode(),
                srvTableName
        );

        if(itemId == null) {
            if(lastModified != null) {
                url += "&lastmodified=" + lastModified;
            }
            if(limit != null) {
                url += "&limit=" + limit;
            }
        } else {
            url += "&id=" + itemId;
        }


        PackageManager packageManager = mContext.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES);
            String mVersionCode = ""+ packageInfo.versionCode;
            String mURLVersionCode = "";

            // A version code longer than four digits is split so its last two digits and the two
            // before them become separate dotted parts: 1020304 becomes 102.03.04, sent as
            // ver=a102.03.04. A shorter code is sent unchanged, e.g. 123 as a123.
            if(mVersionCode.length() > 4) {
                mURLVersionCode = mVersionCode.substring(0, mVersionCode.length() - 4);
                mURLVersionCode = mURLVersionCode + "." + mVersionCode.substring((mVersionCode.length() - 4), mVersionCode.length() - 2);
                mURLVersionCode = mURLVersionCode + "." + mVersionCode.substring(mVersionCode.length() - 2, mVersionCode.length());
            } else {
                mURLVersionCode = mVersionCode;
            }

            url += "&ver=" + "a" + mURLVersionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the ver parameter is left out and the URL is still
            // encoded and returned.
            e.printStackTrace();
        }

        // APIURL生成時に「 」をエンコードする
        url = EncodeServerURL(url);

        return url;
    }

    public String getServerIconURL(String url) {
        // URLに空白が含まれるアイコンURLがあるので、%20にエンコードした後、ダウンロードする。
        return EncodeServerURL(url);
    }

    public String getServerImageURL(String url) {
        // URLに空白が含まれる施設画像がある場合、URLに%20にエンコードした後ダウンロードする。
        return EncodeServerURL(url);
    }

    /**
     * The thumbnail URL is rebuilt on the resource server from the area id and the resource file
     * name of the given URL, rather than using that URL directly.
     */
    public String getServerThumbnailURL(String url) {
        return EncodeServerURL(ServerURLUtil.getServerResorceUrl(mContext) + "resources/" + ServerURLUtil.getRealAreaId(mContext, url) + "/thumbnail/" + getFileNameFromURLforResource(url));
    }

    public String getServerVideoURL(String url) {
        // URLに空白が含まれる施設動画がある場合、URLに%20にエンコードした後ダウンロードする。
        return EncodeServerURL(url);
    }

    public String getServerSlideshowResourceURL(String url, int kbn) {
        return EncodeServerURL(url);
    }

    /**
     * replaceAll takes a regex, but a single space matches only literal spaces; no other character
     * is percent-encoded.
     */
    public String EncodeServerURL(String url) {
        String ret = url.replaceAll(" ", "%20");
        return ret;
    }

    public String getFileNameFromURL(String url) {
        String filename = new File(url).getName();
        return filename;
    }

    public String getFileNameFromURLforResource(String url) {
        // サーバURLのファイル名部分を取得。
        // サーバURLでリソースが他のサーバ領域にある場合、そのサーバ領域以下のパス付きでファイル名扱いにする。
        // 例： http://www.example.com/xxx/yyy/abc.jpg
        //       xxxが他のAPサーバ等の場合、ファイル名 → yyy/abc.jpg になる。
        int slashPos = url.lastIndexOf('/');
        // Finds the second-to-last slash: for "a/b/c.png" the first search gives index 3 and this
        // one gives index 1, so the result is "b/c.png".
        slashPos = url.lastIndexOf('/', slashPos-1);
        // With fewer than two slashes this search returns -1, since a negative start index is
        // allowed, and File.getName takes over: "dir/c.png" gives "c.png", and a string with no
        // slash comes back whole.
        if( slashPos == -1) {
            return getFileNameFromURL( url);
        } else {
            return url.substring( slashPos+1);
        }
    }

    public String getJTBmapDirPath() {
        return StringUtil.format("%s/jtbmap/", getFilesRootDirPath());
    }

    /**
     * The launcher category is added to the caller's own intent, so the passed intent is changed.
     * The result is true only when a launcher activity from appName is found and that app's
     * enabled setting is default or enabled; a disabled app gives false.
     */
    public static boolean chkInstallApp(PackageManager pm,Intent intent,String appName) {
        Boolean installed = false;

        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);

        // インストールされているか確認
        if (list != null) {

            for (ResolveInfo info : list) {
                if(appName.equals(info.activityInfo.packageName)){
                    int status = pm.getApplicationEnabledSetting(appName);
                    if(status == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT || PackageManager.COMPONENT_ENABLED_STATE_ENABLED == status) {
                        // 設置したアプリが有効化状態
                        installed = true;
                        break;
                    }
                }
            }
        }
        return installed;
    }

    public String getSeasonsInfoCategoriesFilePath() {
        return StringUtil.format("%s/%s/seasonsInfo/categories.json", getFilesRootDirPath(), getLangCode());
    }

    public String getEmbassyFilePath(){
        return StringUtil.format("%s/embassy/embassies.json", getFilesRootDirPath());
    }

    public String getIngressRestrictFilePath() {
        return StringUtil.format("%s/function/ingress.json", getFilesRootDirPath());
    }
}
