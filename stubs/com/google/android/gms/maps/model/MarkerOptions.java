// Stand-in for the Google Maps SDK (com.google.android.gms.maps.model.MarkerOptions), which needs
// the Play services app these machines lack. Describes a marker for GoogleMap.addMarker.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private LatLng position;
    private String title;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }
}
