/*
 * Shows the end-of-registration message, parsed from an HTML string resource so its markup renders
 * as styled text. A single back button closes the portal activity. Both its log entry and its
 * label depend on the screen the portal was opened from.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import jp.co.norvemex.j2g.omotenashiIoT.util.logger.AppLogger;

public class WifiPortalRegistrationFinishedFragment extends WifiPortalBaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
        View view = inflater.inflate(R.layout.fragment_wifi_portal_registration_finished, container, false);
        
        TextView msg_textview = (TextView)view.findViewById(R.id.msg_textview);
        // Html.fromHtml turns the resource's markup into styled text rather than showing the tags
        // literally.
        msg_textview.setText(Html.fromHtml(getString(R.string.wifi_str_msg_registration_finished_2)));

        Button backButton = (Button)view.findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "screenInitial" logs 602 and "screenTop" logs 601. Any other origin skips
                // logging, but the activity is still finished.
                if ("screenInitial".equals(getPortalActivity().getFromScreen())) {
                    AppLogger.getInstance(getActivity()).log(getBaseActivity().getFunctionID(), getBaseActivity().getScreenID(), 602, 1, getBaseActivity().getDataType(), getBaseActivity().getScreenID(), null, null);
                }
                else if ("screenTop".equals(getPortalActivity().getFromScreen())) {
                    AppLogger.getInstance(getActivity()).log(getBaseActivity().getFunctionID(), getBaseActivity().getScreenID(), 601, 1, getBaseActivity().getDataType(), getBaseActivity().getScreenID(), null, null);
                }
                getPortalActivity().finish();
            }
        });
        // The label is set only for the two known origins; otherwise the layout's default text is
        // kept.
        if ("screenInitial".equals(getPortalActivity().getFromScreen())) {
            backButton.setText(R.string.wifi_str_btn_back_to_initial);
        }
        else if ("screenTop".equals(getPortalActivity().getFromScreen())) {
            backButton.setText(R.string.wifi_str_btn_back_to_top);
        }
        
        return view;
    }

}
