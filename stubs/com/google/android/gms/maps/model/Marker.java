// Stand-in for the Google Maps SDK (com.google.android.gms.maps.model.Marker), which needs the Play
// services app these machines lack. A marker kept by the stand-in GoogleMap, which draws it.
package com.google.android.gms.maps.model;

public final class Marker {
    /** The map that holds the marker (the stand-in GoogleMap). */
    public interface Host {
        void onMarkerRemoved(Marker marker);

        void onInfoWindowShown(Marker marker);
    }

    private final Host host;
    private final LatLng position;
    private final String title;

    public Marker(Host host, MarkerOptions options) {
        this.host = host;
        this.position = options.getPosition();
        this.title = options.getTitle();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void remove() {
        host.onMarkerRemoved(this);
    }

    public void showInfoWindow() {
        host.onInfoWindowShown(this);
    }
}
