/*
 * Shows a waiting screen while the user's mail address is still pending confirmation, and asks the
 * server about the account each time the fragment starts. A request shows a touch-blocking
 * progress overlay. On success it clears the stored pending flag and moves the portal to the
 * registration-finished screen. On failure it shows an error dialog with the response code. Other
 * buttons open a re-registration confirm dialog or close the activity, logging which screen the
 * user came from.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.Locale;

import jp.co.norvemex.j2g.omotenashiIoT.util.logger.AppLogger;
import jp.co.norvemex.j2g.omotenashiIoT.util.wifi.WifiAPIAccessor;
import jp.co.norvemex.j2g.omotenashiIoT.util.wifi.WifiAPIUtil;

public class WifiPortalMailAddressConfirmationPendingFragment extends WifiPortalBaseFragment {

    /**
     * Overlay shown while the account request runs and hidden when a result arrives.
     */
    View mProgressBarContainer;

    /**
     * One-shot switch: when true, the next onStart skips the server request and resets it to
     * false, so only one start is skipped.
     */
    public boolean suppressGetAccountInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
        // set UI
        View view = inflater.inflate(R.layout.fragment_wifi_portal_mail_address_confirmation_pending, container, false);
        mProgressBarContainer = view.findViewById(R.id.progressBarContainer);
        // Returning true consumes every touch, so while the overlay is visible, taps cannot reach
        // the buttons beneath it.
        mProgressBarContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // The overlay starts hidden and appears only when getAccountInfo runs.
        mProgressBarContainer.setVisibility(View.GONE);
        
        // set button's listener
        Button reRegisterButton = (Button)view.findViewById(R.id.re_register_button);
        reRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReRegistrationConfirmDialogFragment f = new ReRegistrationConfirmDialogFragment();
                // This fragment is the dialog's target, with request code 9999, so the dialog can
                // report back to this screen.
                f.setTargetFragment(WifiPortalMailAddressConfirmationPendingFragment.this, 9999);
                f.show(getFragmentManager(), "Confirm");
            }
        });

        Button backButton = (Button)view.findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The log code depends on the origin screen: 602 for "screenInitial", 601 for
                // "screenTop". Any other value logs nothing but still closes the activity.
                if ("screenInitial".equals(getPortalActivity().getFromScreen())) {
                    AppLogger.getInstance(getActivity()).log(getBaseActivity().getFunctionID(), getBaseActivity().getScreenID(), 602, 1, getBaseActivity().getDataType(), getBaseActivity().getScreenID(), null, null);
                }
                else if ("screenTop".equals(getPortalActivity().getFromScreen())) {
                    AppLogger.getInstance(getActivity()).log(getBaseActivity().getFunctionID(), getBaseActivity().getScreenID(), 601, 1, getBaseActivity().getDataType(), getBaseActivity().getScreenID(), null, null);
                }
                getActivity().finish();
            }
        });
        // The back label follows the same origin check; for any other origin the layout's own text
        // stays.
        if ("screenInitial".equals(getPortalActivity().getFromScreen())) {
            backButton.setText(R.string.wifi_str_btn_back_to_initial);
        }
        else if ("screenTop".equals(getPortalActivity().getFromScreen())) {
            backButton.setText(R.string.wifi_str_btn_back_to_top);
        }
        
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        
        // If the flag is set, this start makes no request and only clears the flag.
        if (suppressGetAccountInfo) {
            suppressGetAccountInfo = false;
        }
        else {
            // get account info
            getAccountInfo();
        }
    }
    
    /**
     * fetch account info from server to check whether the mail address is confirmed
     */
    void getAccountInfo() {
        // Any earlier error dialog is closed first, so a retry doesn't leave an old error over the
        // new request.
        closeErrorDialog();
        mProgressBarContainer.setVisibility(View.VISIBLE);
        
        WifiAPIUtil.doGetAccountInfo(getActivity(), new WifiAPIUtil.GetAccountInfoAPICompletionListener() {
            @Override
            public void onSucceeded() {
                // The callback can arrive after the fragment is detached. Leaving early then
                // avoids touching views, preferences or the activity it no longer has.
                if (!isAdded()) {
                    return;
                }
                mProgressBarContainer.setVisibility(View.GONE);
                
                // clear pending flag
                getPrefs()
                .edit()
                .remove("keyWifiMailAddressConfirmationPending")
                .commit();
                
                // commit() writes the removal synchronously, so the flag is already gone from
                // storage when the finished screen is shown.
                getPortalActivity().showSNSRegistrationFinishedFragment();
            }

            @Override
            public void onFailed(Exception e) {
                if (!isAdded()) {
                    return;
                }
                // The numeric response code is taken from the exception so it can be shown to the
                // user.
                int resCode = WifiAPIAccessor.getAPIResponseCode(e);
                
                mProgressBarContainer.setVisibility(View.GONE);
                // Locale.US keeps the code in plain ASCII digits whatever the device locale is,
                // e.g. 500 shows as "500".
                showErrorDialog(
                        getString(R.string.wifi_str_alert_title_cannot_confirm_mail_address),
                        String.format(Locale.US,
                                getString(R.string.wifi_str_alert_msg_cannot_confirm_mail_address),
                                resCode)) ;
            }
        });
    }
}
