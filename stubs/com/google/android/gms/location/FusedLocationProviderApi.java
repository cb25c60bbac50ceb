// Stand-in for Google Play services location (com.google.android.gms.location.FusedLocationProviderApi),
// which needs the Play services app these machines lack. The last location is the newest one that
// Android's LocationManager knows from any provider: null until something has set one (a real
// provider fix, or a test provider / Robolectric's shadow of the LocationManager).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

public final class FusedLocationProviderApi {
    FusedLocationProviderApi() {
    }

    /** Throws SecurityException, as LocationManager does, when no location permission is granted. */
    public Location getLastLocation(GoogleApiClient client) {
        final LocationManager manager =
                (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) return null;
        Location newest = null;
        for (String provider : manager.getAllProviders()) {
            final Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }
}
