/*
 * Reads and writes user settings stored as ints in the default SharedPreferences. Several settings
 * store an index that picks a value from an integer array resource, so a stored index outside that
 * array's length makes the lookup throw. On/off flags are encoded as ints whose meaning differs by
 * key, and some also require a bool resource feature switch. Setters use commit, which writes
 * synchronously.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import jp.co.norvemex.j2g.omotenashiIoT.R;

public class AppSettingUtil {

    /**
     * The default index 1 picks the second entry of the save-history value array, not the number
     * 1.
     */
    public static int getSaveHistoryNum(Context context) {
        int val = PreferenceManager.getDefaultSharedPreferences(context).getInt("keyAppSettingSaveHistory", 1);
        int[] arrayVal = context.getResources().getIntArray(R.array.array_app_setting_save_history_value);
        return arrayVal[val];
    }

    /**
     * A stored 0 means on and anything else means off; the default value comes from an integer
     * resource.
     */
    public static boolean isUseServiceGpsNotify(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if (pref.getInt("keyAppSettingGpsNotifyService", context.getResources().getInteger(R.integer.value_init_app_setting_gps_notify_service)) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Uses the same encoding the reader expects: true stores 0 and false stores 1.
     */
    public static void setUseServiceGpsNotify(Context context, boolean flag) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edt = pref.edit();
        edt.putInt("keyAppSettingGpsNotifyService", (flag) ? 0 : 1);
        edt.commit();
    }

    /**
     * One stored index selects both the time and the distance from two parallel arrays, so each
     * array needs an entry at that index.
     */
    public static AccuracyInfo getGpsNotifyAccuracyInfo(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        int index = pref.getInt("keyAppSettingGpsNotifyAccuracy", context.getResources().getInteger(R.integer.value_init_app_setting_gps_notify_accuracy));
        int[] arrayTime = context.getResources().getIntArray(R.array.array_app_setting_gps_accuracy_time);
        int[] arrayDistance = context.getResources().getIntArray(R.array.array_app_setting_gps_accuracy_distance);

        AccuracyInfo info = new AccuracyInfo();
        info.time = arrayTime[index];
        info.distance = arrayDistance[index];
        return info;
    }

    /**
     * True only when the stored value is 0 and the emotional-experience bool resource is true; the
     * setter cannot switch on a feature that the resource disables.
     */
    public static boolean isUseServiceEmotionalExperience(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if (pref.getInt("keyAppSettingFootprintService", context.getResources().getInteger(R.integer.value_init_app_setting_footprint_service)) == 0 && context.getResources().getBoolean(R.bool.app_function_emotional_experience)) {
            return true;
        }
        return false;
    }

    public static void setUseServiceEmotionalExperience(Context context, boolean flag) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edt = pref.edit();
        edt.putInt("keyAppSettingFootprintService", (flag) ? 0 : 1);
        edt.commit();
    }

    public static AccuracyInfo getEmotionalExperienceAccuracyInfo(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        int index = pref.getInt("keyAppSettingFootprintAccuracy", context.getResources().getInteger(R.integer.value_init_app_setting_footprint_accuracy));
        int[] arrayTime = context.getResources().getIntArray(R.array.array_app_setting_footprint_accuracy_time);
        int[] arrayDistance = context.getResources().getIntArray(R.array.array_app_setting_footprint_accuracy_distance);

        AccuracyInfo info = new AccuracyInfo();
        info.time = arrayTime[index];
        info.distance = arrayDistance[index];
        return info;
    }

    /**
     * Uses the same index-into-array scheme as getSaveHistoryNum, also with default index 1.
     */
    public static int getEmotionalExperienceRouteDrawGPSAccuracy(Context context) {
        int val = PreferenceManager.getDefaultSharedPreferences(context).getInt("keyAppSettingFootprintRouteDrawGPSAccuracy", 1);
        int[] arrayVal = context.getResources().getIntArray(R.array.array_app_setting_footprint_route_draw_gps_accuracy_value);
        return arrayVal[val];
    }

    /**
     * Returns the raw stored int, default 0, with no array lookup.
     */
    public static int getShowPictureEmotionalExperience(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("keyAppSettingFootprintPictureDisplayed", 0);
    }

    /**
     * Stays true until setFirstTimeEmotionalExperience stores false; no method here sets it back
     * to true.
     */
    public static boolean isFirstTimeEmotionalExperience(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("keyEmotionalExperienceFirstTime", true);
    }

    public static void setFirstTimeEmotionalExperience(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edt = pref.edit();
        edt.putBoolean("keyEmotionalExperienceFirstTime", false);
        edt.commit();
    }

    /**
     * Unlike the service flags, 1 means on here, and the default is on.
     */
    public static boolean isUseEmotionalExperienceFaceBook(Context context) {
        return (PreferenceManager.getDefaultSharedPreferences(context).getInt("keyAppSettingFootprintFacebookCheckin", 1) == 1);
    }

    public static void setUseEmotionalExperienceFaceBook(Context context, boolean flag) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edt = pref.edit();
        edt.putInt("keyAppSettingFootprintFacebookCheckin", (flag) ? 1 : 0);
        edt.commit();
    }

    /**
     * A time and distance pair copied from the accuracy arrays; no unit conversion is applied.
     */
    public static class AccuracyInfo {
        public int time;
        public int distance;
    }

    /**
     * Follows the same rule as the emotional-experience flag: a stored 0 and the feature bool
     * resource must both hold.
     */
    public static boolean isUseContentsMapAnimation(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if (pref.getInt("keyAppSettingContentsMapAnimation",
                context.getResources().getInteger(R.integer.value_init_app_setting_contents_map_animation)) == 0
                && context.getResources().getBoolean(R.bool.app_function_contents_map_animation)) {
            return true;
        }
        return false;
    }
}
