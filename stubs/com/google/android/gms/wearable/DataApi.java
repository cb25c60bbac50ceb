// Stand-in for the Google Play services Wear data layer (com.google.android.gms.wearable.DataApi),
// which needs the Play services app these machines lack. The data layer is kept in memory in this
// process: put items are stored under wear://<this node>/<path> and can be read back, deletions
// remove them, and each change goes, on the main thread, to every DataListener registered here
// whose client is still connected (a listener whose client has disconnected is dropped, as the
// real API releases it).
package com.google.android.gms.wearable;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public final class DataApi {
    public interface DataItemResult extends Result {
        /** The item put or read; null when a read finds none. */
        DataItem getDataItem();
    }

    public interface DataListener {
        void onDataChanged(DataEventBuffer dataEvents);
    }

    /** This device's node id in the data layer, made once per process. */
    private final String localNodeId = Long.toHexString(new SecureRandom().nextLong() & Long.MAX_VALUE);
    private final LinkedHashMap<Uri, DataItem> items = new LinkedHashMap<Uri, DataItem>();
    private final ArrayList<GoogleApiClient> clients = new ArrayList<GoogleApiClient>();
    private final ArrayList<DataListener> listeners = new ArrayList<DataListener>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    DataApi() {
    }

    public synchronized void addListener(GoogleApiClient client, DataListener listener) {
        removeListener(client, listener);
        clients.add(client);
        listeners.add(listener);
    }

    public synchronized void removeListener(GoogleApiClient client, DataListener listener) {
        final int index = listeners.indexOf(listener);
        if (index >= 0) {
            clients.remove(index);
            listeners.remove(index);
        }
    }

    public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
        final Uri uri = new Uri.Builder().scheme("wear").authority(localNodeId).path(request.path).build();
        final DataItem item = new DataItem(uri, request.data);
        synchronized (this) {
            items.put(uri, item);
        }
        final ArrayList<DataEvent> events = new ArrayList<DataEvent>();
        events.add(new DataEvent(DataEvent.TYPE_CHANGED, item));
        deliver(events);
        return result(item);
    }

    /** Removes the items at the URI's path; a URI without a host (wear:/path) matches every node. */
    public void deleteDataItems(GoogleApiClient client, Uri uri) {
        final ArrayList<DataEvent> events = new ArrayList<DataEvent>();
        synchronized (this) {
            for (Iterator<DataItem> it = items.values().iterator(); it.hasNext(); ) {
                final DataItem item = it.next();
                if (matches(uri, item.getUri())) {
                    it.remove();
                    events.add(new DataEvent(DataEvent.TYPE_DELETED, new DataItem(item.getUri(), null)));
                }
            }
        }
        if (!events.isEmpty()) deliver(events);
    }

    /**
     * Not called by the app: the way a run reads a put item back. A URI without a host
     * (wear:/path) matches the item at that path on any node.
     */
    public synchronized PendingResult<DataItemResult> getDataItem(GoogleApiClient client, Uri uri) {
        for (DataItem item : items.values()) {
            if (matches(uri, item.getUri())) return result(item);
        }
        return result(null);
    }

    private static boolean matches(Uri query, Uri itemUri) {
        return TextUtils.equals(query.getPath(), itemUri.getPath())
                && (query.getAuthority() == null || TextUtils.equals(query.getAuthority(), itemUri.getAuthority()));
    }

    private static PendingResult<DataItemResult> result(final DataItem item) {
        return new PendingResult<DataItemResult>(new DataItemResult() {
            @Override
            public DataItem getDataItem() {
                return item;
            }

            @Override
            public Status getStatus() {
                return Status.RESULT_SUCCESS;
            }
        });
    }

    private void deliver(final List<DataEvent> events) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (DataListener listener : liveListeners()) {
                    listener.onDataChanged(new DataEventBuffer(events));
                }
            }
        });
    }

    private synchronized ArrayList<DataListener> liveListeners() {
        for (int i = listeners.size() - 1; i >= 0; i--) {
            if (!clients.get(i).isConnected()) {
                clients.remove(i);
                listeners.remove(i);
            }
        }
        return new ArrayList<DataListener>(listeners);
    }
}
