// Stand-in for the Google Play services Wear data layer
// (com.google.android.gms.wearable.WearableListenerService), which needs the Play services app these
// machines lack. A service that receives data changes and messages; with the in-memory data layer
// they arrive once the service has registered itself through DataApi / MessageApi addListener.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service
        implements DataApi.DataListener, MessageApi.MessageListener {

    /** Nothing binds to it: no Play services app is there to deliver events through a binding. */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
    }

    @Override
    public void onMessageReceived(MessageEvent event) {
    }
}
