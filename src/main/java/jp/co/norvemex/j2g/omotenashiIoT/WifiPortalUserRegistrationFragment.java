/*
 * Shows the user-registration screen, with the important-notice content embedded as a child
 * fragment above two choices. Register logs code 651 and hands off to doRegistration. Disagree
 * logs 652 and closes the portal activity.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import jp.co.norvemex.j2g.omotenashiIoT.util.logger.AppLogger;

public class WifiPortalUserRegistrationFragment extends WifiPortalBaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // UI
        View view = inflater.inflate(R.layout.fragment_wifi_portal_user_registration, container, false);
        
        // set important notice fragment
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        // replace() keeps exactly one notice fragment in the container, even when the view is
        // built again.
        ft.replace(R.id.fragment_container, new WifiImportantNoticeFragment()).commit();

        // set button listener
        Button registerButton = (Button)view.findViewById(R.id.register_button);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap is logged before doRegistration runs, so it is recorded however
                // registration turns out.
                AppLogger.getInstance(getActivity()).log(getBaseActivity().getFunctionID(), getBaseActivity().getScreenID(), 651, 1, getBaseActivity().getDataType(), getBaseActivity().getScreenID(), null, null);
                doRegistration();
            }
        });
        
        Button disagreeButton = (Button)view.findViewById(R.id.disagree_button);
        disagreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogger.getInstance(getActivity()).log(getBaseActivity().getFunctionID(), getBaseActivity().getScreenID(), 652, 1, getBaseActivity().getDataType(), getBaseActivity().getScreenID(), null, null);
                // Declining closes the whole portal activity instead of going back to an earlier
                // fragment.
                getPortalActivity().finish();
            }
        });
        
        return view;
    }

}
