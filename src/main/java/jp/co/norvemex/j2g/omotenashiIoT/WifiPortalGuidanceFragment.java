/*
 * Guidance screen: it inflates its layout, places a slider fragment in a child container, and
 * wires a use button that logs the tap and asks the portal activity to switch to user
 * registration.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import jp.co.norvemex.j2g.omotenashiIoT.util.logger.AppLogger;

public class WifiPortalGuidanceFragment extends WifiPortalBaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_wifi_portal_guidance, container, false);

        // The child fragment manager ties the slider's lifecycle to this fragment; replace, not
        // add, keeps a single slider when the view is rebuilt.
        FragmentTransaction ft  = getChildFragmentManager().beginTransaction();

        ft.replace(R.id.fragment_container, new WifiGuidanceSliderFragment())
                .commit();

        Button useButton = (Button) view.findViewById(R.id.use_button);
        useButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogger.getInstance(getActivity()).log(
                        getBaseActivity().getFunctionID(),
                        getBaseActivity().getScreenID(),
                        650,
                        1,
                        getBaseActivity().getDataType(),
                        getBaseActivity().getScreenID(),
                        null,
                        null);

                // Switching through the activity updates the screen ID from guidance to
                // registration and logs the transition.
                getPortalActivity().showUserRegistrationFragment();
            }
        });

        return view;
    }
}
