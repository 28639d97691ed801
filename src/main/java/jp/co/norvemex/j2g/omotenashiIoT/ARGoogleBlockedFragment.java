/*
 * Fragment that only inflates a fixed placeholder layout and keeps no state.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * AR画面で地図が使えない (Googleが利用できず、OSMも使えない) ときに地図の代わりに表示するFragment.
 */
public class ARGoogleBlockedFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_google_blocked_for_ar, container, false);
    }
}
