/* Stand-in for Google Play services maps (com.google.android.gms.maps): written for this project's build; not the real library. */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** A support Fragment holding one GoogleMap; its view is a plain, empty FrameLayout. */
public class SupportMapFragment extends Fragment {
    private GoogleMap mMap;

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    public GoogleMap getMap() {
        // The map is made on first call, even before the view exists, while the real getMap
        // returns null until the view is ready.
        if (mMap == null) {
            mMap = new GoogleMap(this);
        }
        return mMap;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(getMap());
            }
        });
    }
}
