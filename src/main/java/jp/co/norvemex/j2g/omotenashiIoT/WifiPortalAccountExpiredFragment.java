/*
 * Shows the account-expired screen. Its back button logs the tap with code 601 and the host
 * activity's IDs, then closes the activity.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import jp.co.norvemex.j2g.omotenashiIoT.util.logger.AppLogger;

public class WifiPortalAccountExpiredFragment extends WifiPortalBaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_wifi_portal_account_expired, container, false);
		
		//			BACKボタン	
		Button backButton = (Button) view.findViewById(R.id.back_button);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppLogger.getInstance(getActivity()).log(
						getBaseActivity().getFunctionID(), 
						getBaseActivity().getScreenID(), 
						601, 
						1, 
						getBaseActivity().getDataType(), 
						getBaseActivity().getScreenID(), 
						null, 
						null);

				// finish() closes the whole host activity, not just this fragment.
				getActivity().finish();
			};
		});

		return view;
	}

}
