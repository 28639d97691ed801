/*
 * Shows and cancels the app's status bar notifications through NotificationManager, using two
 * fixed IDs: one for ordinary messages and one for an ongoing data update notice. All ordinary
 * messages share one ID, so a new message replaces the one shown before it. The loading notice
 * stays until cancelLoadingNotification removes it by its ID.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import jp.co.norvemex.j2g.omotenashiIoT.R;

/**
 * Notification関連のユーティリティです。
 */
public class NotificationUtil {
    /** Notificationの要求コード(通常通知用)。 */
    public static final int NOTIFICATION_REQUEST_CODE = 100;

    /** Notificationの要求コード(ローディング通知用)。 */
    public static final int NOTIFICATION_REQUEST_CODE_LOADING = 101;

    /**
     * 通常通知を表示します。
     * @param context コンテキスト
     * @param msg 通知メッセージ
     */
    public static void showNotification(final Context context
            , final String msg) {
        // The default tap action is a PendingIntent for an empty Intent with request code 0.
        showNotification(context, msg, PendingIntent.getActivity(context, 0, new Intent(), 0));
    }

    /**
     * 通常通知を表示します。
     * @param context コンテキスト
     * @param msg 通知メッセージ
     * @param pendingIntent 通知押下時の動作
     */
    public static void showNotification(final Context context
            , final String msg
            , final PendingIntent pendingIntent) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setTicker(msg);
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setContentText(msg);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentIntent(pendingIntent);
        Notification notification = builder.build();
        // Assigning flags replaces any the builder set, leaving only auto cancel, so a tap
        // dismisses the notification.
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The same ID is used each time, so a later message replaces an earlier one.
        manager.notify(NOTIFICATION_REQUEST_CODE, notification);
    }

    /**
     * ローディング通知を表示します。
     * @param context コンテキスト
     */
    public static void showLoadingNotification(final Context context) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(android.R.drawable.ic_popup_sync);
        builder.setTicker("");
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setContentText(context.getString(R.string.data_update_message));
        builder.setWhen(System.currentTimeMillis());
        // The ordinary notification's ID is reused here only as this PendingIntent's request code.
        builder.setContentIntent(PendingIntent.getActivity(context, NOTIFICATION_REQUEST_CODE, new Intent(), 0));
        Notification notification = builder.build();
        // The ongoing flag keeps the user from swiping the notice away; it goes only through
        // cancelLoadingNotification.
        notification.flags = Notification.FLAG_ONGOING_EVENT;

        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_REQUEST_CODE_LOADING, notification);
    }

    /**
     * ローディング通知をキャンセルします。
     * @param context コンテキスト
     */
    public static void cancelLoadingNotification(final Context context) {
        cancelNotification(context, NOTIFICATION_REQUEST_CODE_LOADING);
    }

    /**
     * 通知をキャンセルします。
     * @param context コンテキスト
     * @param requestCode 要求コード
     */
    public static void cancelNotification(final Context context, final int requestCode) {
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(requestCode);
    }
}
