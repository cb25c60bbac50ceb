// Stand-in for Google Play services (com.google.android.gms.common.api.Api), which is not served
// here. It names one API a GoogleApiClient is built with (LocationServices.API, Wearable.API).
package com.google.android.gms.common.api;

public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
