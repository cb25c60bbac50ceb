// Stand-in for the Google Play services Wear data layer (com.google.android.gms.wearable.PutDataRequest),
// which needs the Play services app these machines lack. A data item to put: path and bytes.
package com.google.android.gms.wearable;

public final class PutDataRequest {
    final String path;
    final byte[] data;

    PutDataRequest(String path, byte[] data) {
        this.path = path;
        this.data = data;
    }

    /** The in-memory data layer delivers every item at once, so every item is already urgent. */
    public PutDataRequest setUrgent() {
        return this;
    }
}
