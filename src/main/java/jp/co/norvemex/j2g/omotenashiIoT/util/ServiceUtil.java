/*
 * Starts or stops three background features from resource flags, user settings and an
 * initialization flag: geofence notification, emotional-experience location tracking and the
 * beacon service. checkAllService runs the three checks in turn. stopAllServiceForced stops the
 * same features without looking at settings. Every start path except the beacon one waits for
 * isDataInitialized, so those features stay off until "keyIsDataInitialized" is set in default
 * shared preferences. Emotional-experience tracking uses Play Services when they are available and
 * a LocationUtil listener otherwise.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import jp.co.norvemex.j2g.omotenashiIoT.R;
import jp.co.norvemex.j2g.omotenashiIoT.geofence.GeofenceNotify;
import jp.co.norvemex.j2g.omotenashiIoT.new_ee.ActivityRecognitionService;
import jp.co.norvemex.j2g.omotenashiIoT.new_ee.EmotionalExperienceLocationService;
import jp.co.norvemex.j2g.omotenashiIoT.util.beacon.BeaconApplicationService;

public class ServiceUtil {

    /**
     * Each check rereads current settings, so calling this again after a settings change brings
     * running features in line with them.
     */
    public static void checkAllService(Context context) {
        checkGpsNotifyService(context);

        checkEmotionalExperienceService(context);

        checkBeaconApplicationService(context);
    }

    /**
     * Ignores user settings; the beacon service is stopped only when the same capability test that
     * allows starting it passes.
     */
    public static void stopAllServiceForced(Context context) {
        stopGpsNotifyServiceForced(context);

        stopEmotionalExperienceServiceForced(context);

        stopBeaconApplicationServiceForced(context);
    }

    /**
     * When the favorite-notify function flag is on, the user setting is ignored and this method
     * never stops the geofence.
     */
    public static void checkGpsNotifyService(Context context) {
        // Start geofence notify if the function or the "use-service" setting is enabled.
        if(context.getResources().getBoolean(
                R.bool.app_function_gps_notify_favorite)) {
            // Before data initialization nothing is started and nothing is stopped in this branch.
            if(isDataInitialized(context)) {
                GeofenceNotify.Start(context);
            }
        } else {
            // Only here, with the function flag off, does the user setting decide between starting
            // and stopping.
            if (AppSettingUtil.isUseServiceGpsNotify(context)) {
                if (isDataInitialized(context)) {
                    GeofenceNotify.Start(context);
                }
            }
            else {
                GeofenceNotify.Stop(context);
            }
        }
    }

    /**
     * Play Services availability picks the tracking mechanism: two Android services or a plain
     * location listener.
     */
    public static void checkEmotionalExperienceService(Context context) {
        // Check if Google Play service is available
        if (GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(context)
                == ConnectionResult.SUCCESS) {
            // EE Service intent
            Intent EmotionalExperienceLocationServiceIntent = new Intent(
                    context,
                    EmotionalExperienceLocationService.class
            );

            // ActivityRecognition service intent
            Intent RecognitionServiceIntent = new Intent(
                    context,
                    ActivityRecognitionService.class
            );

            // The two services are always started together and stopped together, so they never run
            // apart from this method.
            if (AppSettingUtil.isUseServiceEmotionalExperience(context)) {
                if (isDataInitialized(context)) {
                    context.startService(EmotionalExperienceLocationServiceIntent);
                    context.startService(RecognitionServiceIntent);
                }
            } else {
                // Stopping is not gated by the initialization flag, so a disabled setting turns
                // the services off at any time.
                context.stopService(EmotionalExperienceLocationServiceIntent);
                context.stopService(RecognitionServiceIntent);
            }
        }
        else {
            // Start location listen (Emotional experinec)
            if (AppSettingUtil.isUseServiceEmotionalExperience(context)) {
                // Fallback without Play Services; unlike the service branch, this start does not
                // wait for data initialization.
                LocationUtil.startLocationListener(context);
            } else {
                LocationUtil.stopLocationListener(context);
            }
        }
    }

    /**
     * The beacon service is only ever started here, with no settings check; turning it off goes
     * through stopBeaconApplicationServiceForced.
     */
    public static void checkBeaconApplicationService(Context context){
        // start Beacon service
        // API Ver4.3 or later, check Bluetooth support
        if (context.getResources().getBoolean(R.bool.app_function_use_beacon)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
            // Requires API 18 (Android 4.3) and a Bluetooth feature; on other devices this call
            // does nothing.
            Intent beaconAppServiceIntent = new Intent(
                    context,
                    BeaconApplicationService.class
            );

            // Start Beacon Service
            context.startService(beaconAppServiceIntent);
        }
    }

    public static void stopGpsNotifyServiceForced(Context context) {
        // Stop geofence notify
        GeofenceNotify.Stop(context);
    }

    /**
     * Stops whichever mechanism the Play Services check selects at the time of this call.
     */
    public static void stopEmotionalExperienceServiceForced(Context context) {
        // Check if Google Play service is available
        if (GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(context)
                == ConnectionResult.SUCCESS) {
            //EE Service intent
            Intent EmotionalExperienceLocationServiceIntent = new Intent(
                    context,
                    EmotionalExperienceLocationService.class
            );

            // ActivityRecognition service intent
            Intent RecognitionServiceIntent = new Intent(
                    context,
                    ActivityRecognitionService.class
            );

            // Stop Emotional Experience
            context.stopService(EmotionalExperienceLocationServiceIntent);
            // Stops activity recognition along with location so the two stay in step as they do
            // when started.
            context.stopService(RecognitionServiceIntent);
        }
        else {
            // Stop location listen (Emotional experinec)
            LocationUtil.stopLocationListener(context);
        }
    }

    /**
     * Uses the same three conditions as the start path, so the stop intent is sent only where the
     * service could have been started.
     */
    public static void stopBeaconApplicationServiceForced(Context context){
        // stop Beacon service
        // API Ver4.3 or later, check Bluetooth support
        if (context.getResources().getBoolean(R.bool.app_function_use_beacon)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
            Intent beaconAppServiceIntent = new Intent(
                    context,
                    BeaconApplicationService.class
            );

            // Stop Beacon service
            context.stopService(beaconAppServiceIntent);
        }
    }

    /**
     * Defaults to false, so a fresh install reports uninitialized until the flag is written.
     */
    protected static boolean isDataInitialized(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                "keyIsDataInitialized",
                false);
    }
}
