// Stand-in for the Google Maps SDK (com.google.android.gms.maps.UiSettings), which needs the Play
// services app these machines lack. The plain map view draws the zoom controls when they are on;
// it never rotates, so no compass shows, and it has no map toolbar.
package com.google.android.gms.maps;

public final class UiSettings {
    private final GoogleMap map;
    boolean compassEnabled = true;
    boolean zoomControlsEnabled;
    boolean mapToolbarEnabled = true;

    UiSettings(GoogleMap map) {
        this.map = map;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
        map.redraw();
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }
}
