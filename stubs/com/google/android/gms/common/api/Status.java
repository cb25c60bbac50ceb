// Stand-in for Google Play services (com.google.android.gms.common.api.Status), which is not served
// here. Status code 0 means the call succeeded.
package com.google.android.gms.common.api;

public final class Status {
    public static final Status RESULT_SUCCESS = new Status(0);

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + (statusCode == 0 ? "SUCCESS" : String.valueOf(statusCode)) + "}";
    }
}
