/*
 * Shows a dialog saying the camera permission is off, with one OK button. The button has no
 * listener, so pressing it only dismisses the dialog.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.app.AlertDialog;
import android.content.Context;

import jp.co.norvemex.j2g.omotenashiIoT.R;

/**
 * Tells the user that the camera permission is off.
 */
public class PermissionAlertUtil {

    public static void showAlertDialog(Context context) {
        new AlertDialog.Builder(context)
                .setMessage(R.string.camera_permission_off_dialog_message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
