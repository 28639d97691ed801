/*
 * Activity with no layout of its own that shows one alert dialog as soon as it is created.
 * Confirming removes the notification and ends the activity; cancelling only ends it.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Tells the user that GPS use was stopped because the battery is low. Opened from the
 * low-battery notification (id 999, BatteryStatusReceiver) and by screens that receive the
 * LOW_BATTERY_GPS_STOPPED broadcast; OK removes the notification.
 */
public class LowBatteryDialogActivity extends Activity {

    /**
     * Must equal the id under which the low-battery notification was posted, or pressing OK leaves
     * that notification in place.
     */
    private static final int NOTIFICATION_ID = 999;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.low_battery_GPS_Disabled_title);
        // The message resource is a format string filled with the integer threshold from
        // resources, so it must hold one integer placeholder.
        builder.setMessage(String.format(getString(R.string.low_battery_GPS_Disabled_message),
                getResources().getInteger(R.integer.low_battery_GPS_Disabled_Threshold)));
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(NOTIFICATION_ID);
                finish();
            }
        });
        AlertDialog alert = builder.create();
        // Back-key cancel finishes the activity but keeps the notification. Outside touches are
        // turned off below, so OK and back are the only ways to close the dialog.
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        alert.setCanceledOnTouchOutside(false);
        alert.show();
    }
}
