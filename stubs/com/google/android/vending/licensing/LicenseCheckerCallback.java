// Stand-in for Google's Play licensing library (com.google.android.vending.licensing.LicenseCheckerCallback),
// which is not served here. Receives the answer of LicenseChecker.checkAccess.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
