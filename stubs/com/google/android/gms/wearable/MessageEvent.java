// Stand-in for the Google Play services Wear data layer (com.google.android.gms.wearable.MessageEvent),
// which needs the Play services app these machines lack. One message sent through MessageApi.
package com.google.android.gms.wearable;

public final class MessageEvent {
    private final String path;

    MessageEvent(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
