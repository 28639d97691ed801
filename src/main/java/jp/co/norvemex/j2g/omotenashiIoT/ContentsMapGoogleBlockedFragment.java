/*
 * Fragment for the map area that inflates a fixed layout. If setShowNotOnline was called before
 * the view is created, it also shows an internet-connection error inside the layout's container.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.co.norvemex.j2g.omotenashiIoT.util.ErrorDialogUtil;

public class ContentsMapGoogleBlockedFragment extends Fragment{

    private boolean mIsNotOnline = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_google_blocked_for_map, container, false);
        if(mIsNotOnline) {
            final ViewGroup viewgroup = (ViewGroup) view.findViewById(R.id.frameLayoutNotOnlineErrorContainer);
            Handler handler = new Handler();
            // The Handler is created on the thread running onCreateView, so the error dialog is
            // shown on that thread 200 ms after the view is built.
            handler.postDelayed(new Runnable() {
                public void run() {
                    ErrorDialogUtil.showInternetConnectionError(getActivity(), viewgroup, null);
                }
            }, 200);
        }
        return view;
    }

    /**
     * This has an effect only if it is called before onCreateView; a view already created does not
     * show the error.
     */
    public void setShowNotOnline(){
        mIsNotOnline = true;
    }
}
