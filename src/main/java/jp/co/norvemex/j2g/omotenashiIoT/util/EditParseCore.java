/*
 * Keeps user profile choices in the default SharedPreferences and turns them into push channel
 * subscriptions on the current Parse installation. The setters only store strings. updateParseCore
 * starts a server-side check of the installation, then rebuilds the channel list from the stored
 * locale, gender, age and push values. checkInstallationOnServer fetches the installation in the
 * background. When the server reports it missing or incomplete, it copies the local data into a
 * CachedInstallation record, wipes the local installation through reflection, re-initialises Parse
 * and reruns updateParseCore five seconds later, while a static flag keeps one check running at a
 * time.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.parse.GetCallback;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.norvemex.j2g.omotenashiIoT.ApplicationShare;
import jp.co.norvemex.j2g.omotenashiIoT.R;

public class EditParseCore
{
	/**
	 * Re-entry guard shared by every call of checkInstallationOnServer. It is set on entry and
	 * cleared in three places: when the fetch callback decides no clearing is needed, when the
	 * clearing throws, or in the delayed rerun after a successful clear.
	 */
	static boolean installationChecking = false;
	
	/**
	 * Stores under keyParseLanguage the server language code that getLocaleFromNativeLocale maps
	 * from the in-app locale preference; commit writes synchronously.
	 */
	public static void setParseLanguage(Context pContext, String pLanguage)
	{
		//ユーザ設定変更された言語
		Locale requestDisplayLocale = InAppLocaleUtil.getLocaleFromPreference(pContext);
		//Parseの言語登録の際、サーバが受け付ける言語コードに変更
		String	 localeName	= getLocaleFromNativeLocale(requestDisplayLocale, pContext);

		SharedPreferences pref	= PreferenceManager.getDefaultSharedPreferences(pContext);
		SharedPreferences.Editor	editor	= pref.edit();
		editor.putString("keyParseLanguage", localeName);
		editor.commit();
	}
	/**
	 * Stores the raw gender string; updateParseCore turns a non-empty value into a "gender_"
	 * channel.
	 */
	public static void setParseGender(Context pContext, String pGender)
	{
		Log.i("Japan2Go", "editParseCore:setGender");
		SharedPreferences pref	= PreferenceManager.getDefaultSharedPreferences(pContext);
		SharedPreferences.Editor	editor	= pref.edit();
		editor.putString("keyParseGender", pGender);
		editor.commit();
	}
	/**
	 * Stores the raw age string; updateParseCore turns a non-empty value into an "age_" channel.
	 */
	public static void setParseAge(Context pContext, String pAge)
	{
		Log.i("Japan2Go", "editParseCore:setAge");
		SharedPreferences pref	= PreferenceManager.getDefaultSharedPreferences(pContext);
		SharedPreferences.Editor	editor	= pref.edit();
		editor.putString("keyParseAge", pAge);
		editor.commit();
	}
	
	public static void setParsePush(Context pContext, String pPush)
	{
		Log.i("Japan2Go", "editParseCore:setAge");
		SharedPreferences pref	= PreferenceManager.getDefaultSharedPreferences(pContext);
		SharedPreferences.Editor	editor	= pref.edit();
		editor.putString("keyParsePush", pPush);
		editor.commit();
	}

	/**
	 * The check below runs asynchronously, so the channels here are saved on whatever installation
	 * is current now; after a clear, the delayed rerun repeats this work on the new installation.
	 */
	public static void updateParseCore(Context pContext)
	{			
		checkInstallationOnServer(pContext,0);
		
		SharedPreferences pref	= PreferenceManager.getDefaultSharedPreferences(pContext);
		Locale requestDisplayLocale = InAppLocaleUtil.getLocaleFromPreference(pContext);
		String	 locale	= getLocaleFromNativeLocale(requestDisplayLocale, pContext);
		String	 gender		= pref.getString("keyParseGender", "");
		String	 age		= pref.getString("keyParseAge", "");
		// A missing key reads as 0, which the push check below treats as push allowed.
		int push = pref.getInt("keyParsePush", 0);
		
		ParseInstallation installation	= ParseInstallation.getCurrentInstallation();
		// Removing the key and saving right away queues the channel wipe as its own save before
		// the new channels are added.
		installation.remove("channels");
		installation.saveEventually();
		// Each non-empty value adds one channel; for example locale "en", gender "m" and age "30"
		// give lang_en, gender_m and age_30.
		if (locale != null) {
			if (locale.length() > 0) {
				installation.add("channels", "lang_" + locale);
			}
		}
		if (gender != null) {
			if (gender.length() > 0) {
				installation.add("channels", "gender_" + gender);
			}
		}
		if (age != null) {
			if (age.length() > 0) {
				installation.add("channels", "age_" + age);
			}
		}
		
		//プッシュ許可時は pushok チャンネルをつける
		if ( push == 0 ) {
			installation.add("channels", "pushok");
		}
		
		// saveEventually queues the save and retries when offline, so this method returns before
		// the server has the new list.
		installation.saveEventually();
	}
	
	/**
	 * Maps a Locale to the server's language code through two parallel arrays on the application
	 * object. The index of the first equal entry in mLangListAndroidLocale selects the entry at
	 * that index in mLangListServer; for example a match at index 2 returns mLangListServer[2].
	 * With no match the first server code is returned, so mLangListServer must be non-empty. The
	 * application context must be an ApplicationShare or the cast throws.
	 */
	public static String getLocaleFromNativeLocale(Locale nativeLocale,Context appContext) {
        //Get the index
        ApplicationShare appShare  = (ApplicationShare) appContext.getApplicationContext();
        int cnt = -1;
        for (int i=0; i<appShare.mLangListAndroidLocale.length; i++) {
            Locale iLocale = appShare.mLangListAndroidLocale[i];
            if (iLocale.equals(nativeLocale)){
                cnt = i;
                break;
            }
        }

        if(cnt==-1){
            //nop
        }else{
            return appShare.mLangListServer[cnt].toString();
        }

        //If Get Error
        return appShare.mLangListServer[0].toString();
    }
	
	/**to Check installation
	 * save installationInfo to CachedInstallation
	 * clear local installation data
	 * @param appContext
	 * @param caller
	 */
	public static void checkInstallationOnServer(Context appContext,int caller){
		if(installationChecking){
			return;
		}else{
			installationChecking=true;
		}
		final ParseInstallation installation = ParseInstallation.getCurrentInstallation();
		// new Handler() binds to the calling thread's Looper, so this must be called on a thread
		// that has one, such as the main thread; the delayed rerun is posted back to that thread.
		final Handler handler = new Handler();
		// The application context is kept because the fetch callback and the delayed rerun can
		// outlive the caller's context.
		final Context appContext1 =appContext.getApplicationContext();
		
		// Snapshot taken before fetchInBackground refreshes this same object from the server, so
		// CachedInstallation records the local values that are about to be discarded.
		final String cachedObjectId = installation.getObjectId();
		final String cachedDeviceToken = installation.getString("deviceToken");
		final String cachedLocale = installation.getString("localeIdentifier");
		final String cachedParseVersion = installation.getString("parseVersion");
		final String cachedAppIdentifier = installation.getString("appIdentifier");
		final String cachedAppName = installation.getString("appName");
		final Date cachedUpdatedAt = installation.getUpdatedAt();
		final Date cachedCreatedAt = installation.getCreatedAt();
		final String cachedDeviceType = installation.getString("deviceType");
		final List<Object> cachedChannels = installation.getList("channels");
		final String cachedPushType = installation.getString("pushType");
    	final String cachedInstallationId = installation.getString("installationId");
    	final String cachedAppVersion = installation.getString("appVersion");
    	final String cachedTimeZone = installation.getString("timeZone");
		
		// Clearing is considered only for error codes 101 and 135, or for a fetched record lacking
		// deviceToken or installationId. Any other error, such as a network failure, leaves
		// needClear at 0 and only releases the guard.
		installation.fetchInBackground(new GetCallback<ParseInstallation>() {
		
		    @Override
		    public void done(ParseInstallation obj, ParseException e) {
		    	int needClear=0;//0-nop 1- Exception 101 ; 2-no device token ; 3-no installation id ; 4-Exception 135
		    	
		        if (e != null) {
		        	int eCode = e.getCode();
		        	if(eCode==101){
		        		needClear=1;//No installation Record
		        	}else if(eCode==135){
		        		needClear=4;//Unspecified installation
		        	}
		        } else{
		        	
		        		String deviceToken =  obj.getString("deviceToken");		        		
		        		String installationId = obj.getString("installationId");
		        		if(deviceToken==null||deviceToken.isEmpty()){
		        			needClear=2;//device Token is null
		        		}else if(installationId==null||installationId.isEmpty()){
		        			needClear=3;//installationId is null
		        		}
		        		
		        }
		        
		        //Check if Clear is needed.
		        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext1);
		    	long prevClearTime	= pref.getLong("keyLastLocalInstallationClearTime", 0);
		    	long curTime = (new Date()).getTime();
		    	
		    	// 6 * 60 * 60 * 1000 is 21,600,000 ms. A missing-record result 5 h after the last
		    	// clear therefore only releases the guard. A missing stamp reads as 0, so the
		    	// first qualifying result clears.
		    	if(needClear>0&&curTime>prevClearTime + (long)(6 * 60 * 60 * 1000)){//Clear local installation record every 6 hours.
		    		
		    		//Save the current Installation to "CachedInstallation" Table.
		    		try {
		                // The backup save is fire-and-forget and a failure only logs, so clearing
		                // proceeds whether or not the record reaches the server.
		                ParseObject ciObj = ParseObject.create("CachedInstallation");
		                // Only non-null snapshot fields are copied; the object id and the two
		                // dates go into cached* columns.
		                if (cachedObjectId != null) ciObj.put("cachedObjectId", cachedObjectId);
		                if (cachedDeviceToken != null) ciObj.put("deviceToken", cachedDeviceToken);
		                if (cachedLocale != null) ciObj.put("localeIdentifier", cachedLocale);
		                if (cachedParseVersion != null) ciObj.put("parseVersion", cachedParseVersion);
		                if (cachedAppIdentifier != null) ciObj.put("appIdentifier", cachedAppIdentifier);
		                if (cachedAppName != null) ciObj.put("appName", cachedAppName);
		                if (cachedUpdatedAt != null) ciObj.put("cachedUpdatedAt", cachedUpdatedAt);
		                if (cachedCreatedAt != null) ciObj.put("cachedCreatedAt", cachedCreatedAt);
		                if (cachedDeviceType != null) ciObj.put("deviceType", cachedDeviceType);
		                if (cachedChannels != null) ciObj.put("channels", cachedChannels);
		                if (cachedPushType != null) ciObj.put("pushType", cachedPushType);
		                if (cachedInstallationId != null) ciObj.put("installationId", cachedInstallationId);
		                if (cachedAppVersion != null) ciObj.put("appVersion", cachedAppVersion);
		                if (cachedTimeZone != null) ciObj.put("timeZone", cachedTimeZone);
		                //Recovery reason
		                if(needClear==1) {
		                	ciObj.put("recoveryReason", "NoRecord");
		                }else if(needClear==2) {
		                	ciObj.put("recoveryReason", "NoDeviceToken");
		                }else if(needClear==3) {
		                	ciObj.put("recoveryReason", "NoInstallationId");
		                }else if(needClear==4) {
		                    ciObj.put("recoveryReason", "UnspecifiedInstallation");
		                }
		                //Caller class type
		                if(caller==0) {
		                    ciObj.put("callerClass", "EditParseCore");
		                }else if(caller==1) {
		                    ciObj.put("callerClass", "DataUpdateCheckReceiver");
		                }else if(caller==2) {
		                    ciObj.put("callerClass", "DataUpdateCheckReceiverOneday");
		                }
		                ciObj.saveInBackground(null);
		    		} catch (Exception ex) {
		                Log.e("CachedInstallation Save", "Exception occured", ex);
		            }
		    		
		    		//Clear Local Installation Record
					ParseInstallation installationObj = ParseInstallation.getCurrentInstallation();
					
					Class intallationClass = installationObj.getClass();
					
		                // These SDK members are looked up by name. If any is absent, the exception
		                // lands in the catch below, which releases the guard without recording a
		                // clear time, so the next check can try again.
		                try {
		                	
		                	//Get Install Controller (private method, accessed via reflection)
		                	Method getControllerMethod = intallationClass.getDeclaredMethod("getCurrentInstallationController");
		                	getControllerMethod.setAccessible(true);
		                	// The disk copy of the installation is cleared before the in-memory
		                	// copy.
		                	Object installControllerObj = getControllerMethod.invoke(installationObj);
		                	
		                	//clear current installation file
		                	Method clearfileMethod = installControllerObj.getClass().getDeclaredMethod("clearFromDisk");
                            clearfileMethod.setAccessible(true);
		                	String curFileResult = (String)clearfileMethod.invoke(installControllerObj);
		                	
		                	//keep going with memory
		                	Method clearMeoryMethod = installControllerObj.getClass().getDeclaredMethod("clearFromMemory");
                            clearMeoryMethod.setAccessible(true);
		                	String curDismisResult = (String)clearMeoryMethod.invoke(installControllerObj);

                            //Destory old server data
                            Method destoryMethod = Parse.class.getDeclaredMethod("destroy");
                            destoryMethod.setAccessible(true);
                            // destroy is static, hence the null receiver; it tears down the
                            // current Parse setup before initialize below sets it up again with
                            // the resource application id and server.
                            destoryMethod.invoke(null);

                            //Reactive Parse
                            Parse.Configuration curConfig = new Parse.Configuration.Builder(appContext1)
                                    .applicationId(appContext1.getString(R.string.push_application_id))
                                    .clientKey(null)
                                    .server(appContext1.getString(R.string.push_server_ip))
                                    .build();

                            Parse.initialize(curConfig);

                            // The rerun calls checkInstallationOnServer while the guard is still
                            // true, so that nested check returns at once; the guard is released
                            // only after the new channels are queued.
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    EditParseCore.updateParseCore(appContext1);
                                    installationChecking = false;
                                }
                            }, 5000);
                            //Set prevClearTime
                            pref.edit().putLong("keyLastLocalInstallationClearTime", curTime).apply();
		                    
		                } catch (Exception ex) {
		                	installationChecking = false;
		                    Log.e("updateParseCore", "Fail to clear local installation!!", ex);
		                }
		    	}else{
		    		// Reached when nothing needs clearing or the 6-hour window has not passed.
		    		installationChecking = false;
		    	}
		    }
		
		});
	}
}
