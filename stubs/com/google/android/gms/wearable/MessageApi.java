// Stand-in for the Google Play services Wear data layer (com.google.android.gms.wearable.MessageApi),
// which needs the Play services app these machines lack. The data layer is this process: a sent
// message goes, on the main thread, to every MessageListener registered here whose client is still
// connected (a listener whose client has disconnected is dropped, as the real API releases it).
package com.google.android.gms.wearable;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;

public final class MessageApi {
    public interface MessageListener {
        void onMessageReceived(MessageEvent event);
    }

    public interface SendMessageResult extends Result {
    }

    private final ArrayList<GoogleApiClient> clients = new ArrayList<GoogleApiClient>();
    private final ArrayList<MessageListener> listeners = new ArrayList<MessageListener>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    MessageApi() {
    }

    public synchronized void addListener(GoogleApiClient client, MessageListener listener) {
        removeListener(client, listener);
        clients.add(client);
        listeners.add(listener);
    }

    public synchronized void removeListener(GoogleApiClient client, MessageListener listener) {
        final int index = listeners.indexOf(listener);
        if (index >= 0) {
            clients.remove(index);
            listeners.remove(index);
        }
    }

    /** Not called by the app: the way a run sends the app a message (as the watch would). */
    public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
        final MessageEvent event = new MessageEvent(path);
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (MessageListener listener : liveListeners()) {
                    listener.onMessageReceived(event);
                }
            }
        });
        return new PendingResult<SendMessageResult>(new SendMessageResult() {
            @Override
            public Status getStatus() {
                return Status.RESULT_SUCCESS;
            }
        });
    }

    private synchronized ArrayList<MessageListener> liveListeners() {
        for (int i = listeners.size() - 1; i >= 0; i--) {
            if (!clients.get(i).isConnected()) {
                clients.remove(i);
                listeners.remove(i);
            }
        }
        return new ArrayList<MessageListener>(listeners);
    }
}
