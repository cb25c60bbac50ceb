// Stand-in for the Google Maps SDK (com.google.android.gms.maps.SupportMapFragment), which needs the
// Play services app these machines lack. Its view is a plain PlainMapView of its GoogleMap; the map
// is handed to getMapAsync callbacks on the main thread once the view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();
    private final ArrayList<OnMapReadyCallback> waiting = new ArrayList<OnMapReadyCallback>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final PlainMapView view = new PlainMapView(inflater.getContext(), map);
        map.view = view;
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        for (OnMapReadyCallback callback : waiting) {
            deliver(callback);
        }
        waiting.clear();
    }

    @Override
    public void onDestroyView() {
        map.view = null;
        super.onDestroyView();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (getView() != null) {
            deliver(callback);
        } else {
            waiting.add(callback);
        }
    }

    private void deliver(final OnMapReadyCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A view gone in the meantime gets the callback again once a new one is made.
                if (getView() != null) {
                    callback.onMapReady(map);
                } else {
                    waiting.add(callback);
                }
            }
        });
    }
}
