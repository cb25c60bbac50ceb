// Stand-in for Google Play services (com.google.android.gms.common.api.Result), which is not served
// here. Every answer a PendingResult carries has a Status.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
