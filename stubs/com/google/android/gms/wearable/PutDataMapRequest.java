// Stand-in for the Google Play services Wear data layer (com.google.android.gms.wearable.PutDataMapRequest),
// which needs the Play services app these machines lack. A DataMap to be put at a path.
package com.google.android.gms.wearable;

public final class PutDataMapRequest {
    private final String path;
    private final DataMap dataMap = new DataMap();

    private PutDataMapRequest(String path) {
        this.path = path;
    }

    public static PutDataMapRequest create(String path) {
        return new PutDataMapRequest(path);
    }

    public DataMap getDataMap() {
        return dataMap;
    }

    /** The map's values as they are now, as bytes. */
    public PutDataRequest asPutDataRequest() {
        return new PutDataRequest(path, dataMap.toByteArray());
    }
}
