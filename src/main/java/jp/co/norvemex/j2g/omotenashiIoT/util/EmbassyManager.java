/*
 * Downloads the embassy list for the user's current country and language, caches the JSON in a
 * file and in memory, and turns it into Embassy objects. One shared instance holds the in-memory
 * array and a flag that blocks overlapping downloads. downloadEmbassyInfos decides from stored
 * preferences whether a fetch is due and hands the response to saveDownloadedEmbassyInfos, which
 * writes the file and the preference stamps. getEmbassies reads the file back, or starts a
 * download when there is none.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmbassyManager {

    private final static String EMBASSY_ACCESS_DATE_KEY = "embassyAccessDateKey"; //ミリ秒単位
    private final static String EMBASSY_COUNTRY_KEY = "embassyCountryKey";
    private final static String EMBASSY_LANGUAGE_KEY = "embassyLanguageKey";
    private static String API_URL_HEADER = "https://dev.embassy-service.example/api/embassy/v1.0/";

    /**
     * Created once by getInstance and kept for the process; the context from the first call is the
     * one retained, and later calls ignore their argument.
     */
    private static EmbassyManager _embassyManager;
    /**
     * Parsed "embassies" array last loaded from a response or the file; null until one succeeds.
     */
    private JSONArray mCacheEmbassyInfos;
    private Context mContext;
    /**
     * Set when a download starts and cleared in saveDownloadedEmbassyInfos, so a second call while
     * a request is in flight returns early.
     */
    private boolean mDownloadingEmbassyInfos;

    private EmbassyManager(Context context) {
        mContext = context;
    }

    public static EmbassyManager getInstance(Context context) {
        if (_embassyManager == null) {
            _embassyManager = new EmbassyManager(context);
        }
        return _embassyManager;
    }

    public void downloadEmbassyInfos() {
        if (mDownloadingEmbassyInfos) {
            return;
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        long accessTime = pref.getLong(EMBASSY_ACCESS_DATE_KEY, -1);
        long curTime = new Date().getTime();
        // Elapsed whole minutes, truncated by integer division: a stamp 9 min 59 s old gives 9, so
        // with an unchanged country and language nothing is fetched until 10 full minutes pass.
        // The default -1 means no download has succeeded yet and forces a fetch.
        long diff = (curTime - accessTime) / (60 * 1000);
        String prevCountryCode = pref.getString(EMBASSY_COUNTRY_KEY, "");
        String prevLangCode = pref.getString(EMBASSY_LANGUAGE_KEY, "");
        String curCountryCode = CountryInfoManager.getInstance(mContext).getCountryCodeFromPreferences();
        AppEnvironment appEnv = new AppEnvironment(mContext);
        // Both codes are compared with the values stored at the last successful save; a change in
        // either forces a fetch regardless of time.
        boolean isSameEnv = (curCountryCode.equals(prevCountryCode) && appEnv.getLangCode().equals(prevLangCode));
        //10分以上経っているか、設定している国・言語が変わったらデータを取得する。
        if (( (accessTime == -1) || (diff >= 10) || !isSameEnv)) {
            mDownloadingEmbassyInfos = true;
            try {
                // The country code and language code are passed as the cc and lang query
                // parameters.
                String url = String.format("%s?cc=%s&lang=%s", API_URL_HEADER, curCountryCode, appEnv.getLangCode());
                AsyncDownloadJsonData asyncDownloadJsonData = new AsyncDownloadJsonData(mContext);
                asyncDownloadJsonData.setOnCallBack(new AsyncDownloadJsonData.CallBackTask() {
					
		            @Override
		            public void downloaded(JSONObject json) {
		                saveDownloadedEmbassyInfos(json);
		                
		                // 下記は起動時の設定画面を表示するためにfalseに設定
			            if(CountryInfoManager.getInstance(EmbassyManager.this.mContext).getCountryCodeFromPreferences().isEmpty() == true) {
				            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(EmbassyManager.this.mContext);
				            SharedPreferences.Editor editor	= pref.edit();
				            editor.putBoolean("keyIsStartupUserSettingAlreadyDisplayed", false);
				            editor.commit();
		                }
		            }
                });
                asyncDownloadJsonData.executeEx(url);
            } catch (Exception ex) {
                LogEx.d("Exception："+ex);
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Download callback; it releases the download flag on every path, including a null response.
     */
    private void saveDownloadedEmbassyInfos(JSONObject json) {
        if (json == null) {
            mDownloadingEmbassyInfos = false;
            return;
        }
        AppEnvironment appNEnv = new AppEnvironment(mContext);
        File embassyFile = new File(appNEnv.getEmbassyFilePath());

        try {
            // Any occurrence of the text "error" in the serialized response, even inside a value,
            // counts as failure, and the previously saved file is reloaded into memory instead.
            if (json != null && json.toString().indexOf("error") == -1) {
                // The file is rewritten even when count is 0, but the in-memory array then keeps
                // its earlier contents.
                if (json.getInt("count") > 0) {
                    mCacheEmbassyInfos = json.getJSONArray("embassies");
                }
                saveFile(embassyFile, json.toString());
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
                SharedPreferences.Editor editor = pref.edit();
                // The stamp, country and language are saved only on this success path, so after a
                // failed response the next call fetches again.
                editor.putLong(EMBASSY_ACCESS_DATE_KEY, new Date().getTime());
                editor.putString(EMBASSY_COUNTRY_KEY, CountryInfoManager.getInstance(mContext).getCountryCodeFromPreferences());
                editor.putString(EMBASSY_LANGUAGE_KEY, appNEnv.getLangCode());
                editor.commit();
            } else if (embassyFile.exists()) {
                JSONObject obj = loadFile(embassyFile);
                mCacheEmbassyInfos = obj.getJSONArray("embassies");
            }
        } catch (Exception ex) {
            LogEx.d("Exception："+ex);
            ex.printStackTrace();
        }
        mDownloadingEmbassyInfos = false;
    }

    /**
     * Overwrites the file as UTF-8, creating missing parent directories. If they cannot be
     * created, it returns without writing or logging. Other errors are only logged and the caller
     * is not told.
     */
    private void saveFile(File file,String data){
        BufferedWriter writer = null;
        try {
            File filedDir = file.getParentFile();
            if (filedDir.exists() == false) {
                if (filedDir.mkdirs() == false) {
                    return;
                }
            }

            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, false), "UTF-8"));
            writer.write(data);
            writer.flush();
        } catch (Exception ex) {
            ex.printStackTrace();
            LogEx.d("Error");
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Joins lines without their line breaks, which keeps valid JSON intact since raw newlines can
     * only sit between tokens; returns null on any read or parse failure.
     */
    private JSONObject loadFile(File file) {
        JSONObject jsonObj=null;
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new FileReader(file));
            String data = "";
            String buffer;
            while ((buffer = reader.readLine()) != null) {
                data += buffer;
            }
            jsonObj = new JSONObject(data);
        } catch (Exception ex) {
            ex.printStackTrace();
            LogEx.d("Error");
            jsonObj = null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return jsonObj;
    }

    /**
     * The file takes priority over memory. With no file it starts the asynchronous download and
     * answers from the current cache, so a first call on a fresh install usually returns null. It
     * also returns null when any array element is not a JSON object.
     */
    public ArrayList<Embassy> getEmbassies() {
        AppEnvironment appNEnv = new AppEnvironment(mContext);
        File embassyFile = new File(appNEnv.getEmbassyFilePath());
        try {
            if (embassyFile.exists()) {
                JSONObject obj = loadFile(embassyFile);
                if (obj != null) {
                    mCacheEmbassyInfos = obj.getJSONArray("embassies");
                }
            } else if (!embassyFile.exists()) {
                downloadEmbassyInfos();
            }
            if (mCacheEmbassyInfos == null) {
                return null;
            }
            ArrayList<Embassy> embassies = new ArrayList<Embassy>();
            for (int i = 0; i < mCacheEmbassyInfos.length(); i++) {
                JSONObject jsonObj = mCacheEmbassyInfos.getJSONObject(i);
                Embassy embassy = new Embassy(jsonObj);
                embassies.add(embassy);
            }
            return embassies;
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Inner non-static class, so each instance is tied to an EmbassyManager; it is built from one
     * element of the "embassies" array.
     */
    public class Embassy {
        public int seq;
        public String name;
        public String postalcode;
        public String address;
        public String tel;
        public String url;
        public double latitude;
        public double longitude;
        public String lastmodified;
        
        public Embassy(JSONObject embassyJsonObj) {
            // Fields are read in order, and a missing or mistyped one stops reading. That field
            // and all later ones stay null or 0, while the object is still returned.
            try {
                seq = embassyJsonObj.getInt("seq");
                name = embassyJsonObj.getString("name");
                postalcode = embassyJsonObj.getString("postalcode");
                address = embassyJsonObj.getString("address");
                tel = embassyJsonObj.getString("tel");
                url = embassyJsonObj.getString("url");
                latitude = embassyJsonObj.getDouble("latitude");
                longitude = embassyJsonObj.getDouble("longitude");
                lastmodified = embassyJsonObj.getString("lastmodified");
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }
}
