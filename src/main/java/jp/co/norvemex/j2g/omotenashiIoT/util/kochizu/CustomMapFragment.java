/*
 * Only inflates fragment_custom_map, with attachToRoot false because the FragmentManager adds the
 * returned view itself. The fragment keeps no state of its own.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util.kochizu;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.co.norvemex.j2g.omotenashiIoT.R;

/**
 * 古地図 (カスタムマップ) 表示用のFragment. 中の CustomMapView は表示元のActivityが設定する.
 */
public class CustomMapFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_custom_map, container, false);
    }
}
