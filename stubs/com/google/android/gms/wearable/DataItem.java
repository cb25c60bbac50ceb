// Stand-in for the Google Play services Wear data layer (com.google.android.gms.wearable.DataItem),
// which needs the Play services app these machines lack. A stored data item: its wear:// URI and
// its bytes (a DataMap's, when put through PutDataMapRequest).
package com.google.android.gms.wearable;

import android.net.Uri;

public final class DataItem {
    private final Uri uri;
    private final byte[] data;

    DataItem(Uri uri, byte[] data) {
        this.uri = uri;
        this.data = data;
    }

    public Uri getUri() {
        return uri;
    }

    public byte[] getData() {
        return data;
    }
}
