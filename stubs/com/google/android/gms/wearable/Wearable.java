// Stand-in for the Google Play services Wear data layer (com.google.android.gms.wearable.Wearable),
// which needs the Play services app these machines lack. Its APIs work in memory inside this
// process: put data items are kept and can be read back, deletions remove them, and sent messages
// and data changes go to the listeners registered here.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

public final class Wearable {
    public static final Api API = new Api("Wearable.API");

    public static final DataApi DataApi = new DataApi();

    public static final MessageApi MessageApi = new MessageApi();

    public static final NodeApi NodeApi = new NodeApi();

    private Wearable() {
    }
}
