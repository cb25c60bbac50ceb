// Stand-in for the Google Play services Wear data layer (com.google.android.gms.wearable.DataEventBuffer),
// which needs the Play services app these machines lack. The data events of one delivery.
package com.google.android.gms.wearable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class DataEventBuffer implements Iterable<DataEvent> {
    private final List<DataEvent> events;

    DataEventBuffer(List<DataEvent> events) {
        this.events = new ArrayList<DataEvent>(events);
    }

    @Override
    public Iterator<DataEvent> iterator() {
        return events.iterator();
    }
}
