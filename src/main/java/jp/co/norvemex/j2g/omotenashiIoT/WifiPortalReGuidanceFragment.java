/*
 * Shows the guidance screen again, embedding a slide-show fragment and offering re-registration,
 * important-notice and terms-of-use buttons. The re-register button opens a confirm dialog that
 * targets this fragment. The two info buttons each write a log entry and then open their own
 * activity.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import jp.co.norvemex.j2g.omotenashiIoT.util.logger.AppLogger;

public class WifiPortalReGuidanceFragment extends WifiPortalBaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
        // UI
        View view = inflater.inflate(R.layout.fragment_wifi_portal_re_guidance, container, false);
        
        // set guidance slider fragment
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        // replace() swaps out whatever fragment is already in the container. When the view is
        // recreated, this means one slider is shown rather than a stack of them.
        ft.replace(R.id.fragment_container, new WifiGuidanceSliderFragment()).commit();

        // set button listener
        Button reRegisterButton = (Button)view.findViewById(R.id.re_register_button);
        reRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReRegistrationConfirmDialogFragment f = new ReRegistrationConfirmDialogFragment();
                // Request code 9999 and this fragment as target match the waiting screen's
                // re-register button, so both screens hand the dialog the same request code.
                f.setTargetFragment(WifiPortalReGuidanceFragment.this, 9999);
                f.show(getFragmentManager(), "Confirm");
            }
        });
        
        Button importantNoticeButton = (Button)view.findViewById(R.id.important_notice_button);
        importantNoticeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Code 657 is written before the activity starts, so a tap is logged even if the
                // activity is never shown.
                AppLogger.getInstance(getActivity()).log(getBaseActivity().getFunctionID(), getBaseActivity().getScreenID(), 657, 1, getBaseActivity().getDataType(), getBaseActivity().getScreenID(), null, null);
                Intent intent = new Intent(getActivity(), WifiImportantNoticeActivity.class);
                startActivity(intent);
            }
        });
        
        Button termsOfUseButton = (Button)view.findViewById(R.id.terms_of_use_button);
        termsOfUseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Code 606 is logged for the terms-of-use tap before the activity is opened.
                AppLogger.getInstance(getActivity()).log(getBaseActivity().getFunctionID(), getBaseActivity().getScreenID(), 606, 1, getBaseActivity().getDataType(), getBaseActivity().getScreenID(), null, null);
                Intent intent = new Intent(getActivity(), WifiTermsOfUseActivity.class);
                startActivity(intent);
            }
        });
        
        return view;
    }

}
