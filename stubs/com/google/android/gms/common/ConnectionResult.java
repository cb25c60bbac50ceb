// Stand-in for Google Play services (com.google.android.gms.common.ConnectionResult), which is not
// served here. The stand-in's GoogleApiClient always connects, so none is made by the stand-ins.
package com.google.android.gms.common;

/**
 * The outcome of a failed GoogleApiClient connection, as handed to OnConnectionFailedListener.
 */
public final class ConnectionResult {
    private final int errorCode;
    private final String errorMessage;

    public ConnectionResult(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
