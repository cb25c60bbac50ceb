// Stand-in for the Google Maps SDK (com.google.android.gms.maps.OnMapReadyCallback), which needs the
// Play services app these machines lack.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
