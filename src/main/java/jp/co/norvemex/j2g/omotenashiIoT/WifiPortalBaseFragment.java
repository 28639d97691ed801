/*
 * Base for the portal screens: it starts the user registration activity, turns its result into a
 * screen switch on WifiPortalActivity, and offers error and re-registration dialogs. On RESULT_OK,
 * no mail verification shows the finished screen; otherwise the pending flag is saved, so
 * showAppropriateFragment later picks the pending screen, and that screen is shown at once. Any
 * other result finishes the portal activity. The re-registration dialog reaches its caller through
 * the target fragment and calls doReRegistration only on confirm.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import jp.co.norvemex.j2g.omotenashiIoT.util.logger.AppLogger;
import jp.co.norvemex.j2g.omotenashiIoT.util.wifi.WifiAccountUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.wifi.WifiBaseFragment;

public class WifiPortalBaseFragment extends WifiBaseFragment{

    private static final int REQUEST_CODE_USER_REGISTRATION = 9999;

    /**
     * Assumes the host activity is WifiPortalActivity; any other host gives a ClassCastException.
     */
    WifiPortalActivity getPortalActivity(){
        return (WifiPortalActivity)getActivity();
    }

    /**
     * Passes the from-screen value along and resets the screen ID so the switch made on return is
     * not logged as a transition from this screen.
     */
    public void doRegistration(){

        Intent intent = new Intent(getActivity(), WifiUserRegistrationActivity.class);
        intent.putExtra(WifiPortalActivity.EXTRA_FROM_SCREEN, getPortalActivity().getFromScreen());
        // Started from the fragment, so the result comes back to this fragment's onActivityResult
        // under the request code.
        startActivityForResult(intent, REQUEST_CODE_USER_REGISTRATION);
        getPortalActivity().resetScreenID();
    }

    void doReRegistration(){

        // commit writes synchronously, so the pending flag and the stored account info are both
        // gone before registration starts again.
        getPrefs().edit()
                .remove("keyWifiMailAddressConfirmationPending")
                .commit();
        WifiAccountUtil.getInstance(getActivity()).clearAllAccountInfo();
        doRegistration();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any other request code or result, including a cancel, finishes the whole portal
        // activity.
        if (requestCode == REQUEST_CODE_USER_REGISTRATION
                && resultCode == Activity.RESULT_OK) {

            // data is used without a null check on RESULT_OK; a missing extra reads as false and
            // leads to the finished screen.
            boolean isMailVerifyRequired = data.getBooleanExtra(
                    "extraWiFiIsMailVerifyRequired",
                    false);

            if (!isMailVerifyRequired) {

                ((WifiPortalActivity) getActivity()).showSNSRegistrationFinishedFragment();
            } else {

                // Persisting the flag makes showAppropriateFragment choose the pending screen on
                // later launches and after back from re-guidance.
                getPrefs().edit()
                        .putBoolean("keyWifiMailAddressConfirmationPending", true)
                        .commit();

                WifiPortalMailAddressConfirmationPendingFragment fragment
                        = new WifiPortalMailAddressConfirmationPendingFragment();
                // A fresh instance is built and flagged here instead of calling
                // showMailAddressConfirmationPendingFragment, which would leave
                // suppressGetAccountInfo unset.
                fragment.suppressGetAccountInfo = true;

                ((WifiPortalActivity) getActivity()).showFragment(fragment);
            }
        } else {
            getPortalActivity().finish();
        }
    }

    /**
     * Each call adds a new dialog under the fixed tag; closeErrorDialog removes only the one
     * findFragmentByTag returns.
     */
    void showErrorDialog(String title, String message){

        DialogFragment dialog = new ErrorDialogFragment().setContent(title, message);

        getFragmentManager().beginTransaction()
                .add(dialog, "_errorDialog_")
                .commitAllowingStateLoss();
    }

    void closeErrorDialog(){

       // Does nothing when no dialog with the tag is present.
       Fragment oldFragment = getFragmentManager().findFragmentByTag("_errorDialog_");
        if (oldFragment != null){
            getFragmentManager().beginTransaction()
                    .remove(oldFragment)
                    .commitAllowingStateLoss();
        }
    }

    public static class ErrorDialogFragment extends android.support.v4.app.DialogFragment {
        private String mTitle;
        private String mMessage;

        public ErrorDialogFragment setContent(String title, String message) {
            mTitle = title;
            mMessage = message;

            // Returns itself so it can be chained straight onto the constructor.
            return this;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(mTitle);
            builder.setMessage(mMessage);
            builder.setIcon(android.R.drawable.ic_dialog_alert);

            // A null listener means the button only dismisses the dialog.
            builder.setPositiveButton(R.string.wifi_str_btn_close_2, null
            );

            builder.setCancelable(false);

            return builder.create();
        }
    }

    /**
     * Expects the calling WifiPortalBaseFragment as its target fragment; it logs when shown and on
     * each button. With no target it still shows, but the buttons only dismiss it.
     */
    public static class ReRegistrationConfirmDialogFragment extends DialogFragment {

        Context mContext;

        @Override
        @NonNull
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Held in a final local so both button listeners act on the same fragment.
            final WifiPortalBaseFragment fragment = (WifiPortalBaseFragment) getTargetFragment();

            if (fragment != null) {
                AppLogger.getInstance(getActivity()).log(
                        fragment.getBaseActivity().getFunctionID(),
                        fragment.getBaseActivity().getScreenID(),
                        603,
                        1,
                        fragment.getBaseActivity().getDataType(),
                        fragment.getBaseActivity().getScreenID(),
                        null,
                        null);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.wifi_str_alert_title_confirmation)
                    .setMessage(R.string.wifi_str_alert_msg_re_register)
                    .setPositiveButton(R.string.str0_19, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            if (fragment != null) {
                                AppLogger.getInstance(getActivity()).log(
                                        fragment.getBaseActivity().getFunctionID(),
                                        fragment.getBaseActivity().getScreenID(),
                                        604,
                                        1,
                                        fragment.getBaseActivity().getDataType(),
                                        fragment.getBaseActivity().getScreenID(),
                                        null,
                                        null);

                                fragment.doReRegistration();
                            }
                        }
                    })
                    .setNegativeButton(R.string.str0_18, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            if (fragment != null) {
                                AppLogger.getInstance(getActivity()).log(
                                        fragment.getBaseActivity().getFunctionID(),
                                        fragment.getBaseActivity().getScreenID(),
                                        605,
                                        1,
                                        fragment.getBaseActivity().getDataType(),
                                        fragment.getBaseActivity().getScreenID(),
                                        null,
                                        null);
                            }
                        }
                    });

            // DialogFragment's own setting applies, so back and outside taps do not close it; only
            // the buttons do.
            setCancelable(false);

            return builder.create();
        }
    }
}
