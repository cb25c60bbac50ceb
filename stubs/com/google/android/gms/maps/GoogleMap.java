// Stand-in for the Google Maps SDK (com.google.android.gms.maps.GoogleMap), which needs the Play
// services app these machines lack. It keeps the camera (target and zoom), the markers and the one
// open info window, and calls the listeners the app sets; SupportMapFragment shows it as a plain
// view (PlainMapView) with no map tiles.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    static final float MIN_ZOOM = 2F;
    static final float MAX_ZOOM = 21F;

    final ArrayList<Marker> markers = new ArrayList<Marker>();
    Marker infoWindowMarker;
    LatLng target = new LatLng(0, 0);
    float zoom = MIN_ZOOM;
    int mapType = MAP_TYPE_NORMAL;
    boolean myLocationEnabled;
    OnMapLongClickListener mapLongClickListener;
    OnInfoWindowClickListener infoWindowClickListener;
    final UiSettings uiSettings = new UiSettings(this);
    /** The view that shows this map while the fragment has one. */
    View view;

    private final Marker.Host host = new Marker.Host() {
        @Override
        public void onMarkerRemoved(Marker marker) {
            markers.remove(marker);
            if (infoWindowMarker == marker) infoWindowMarker = null;
            redraw();
        }

        @Override
        public void onInfoWindowShown(Marker marker) {
            if (markers.contains(marker)) {
                infoWindowMarker = marker;
                redraw();
            }
        }
    };

    GoogleMap() {
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) target = update.target;
        if (!Float.isNaN(update.zoom)) zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.zoom));
        redraw();
    }

    /** The plain view has no animation: the camera goes straight to the end of the move. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Kept as a setting only: the plain view draws no location layer. */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(host, options);
        markers.add(marker);
        redraw();
        return marker;
    }

    void redraw() {
        if (view != null) view.invalidate();
    }
}
