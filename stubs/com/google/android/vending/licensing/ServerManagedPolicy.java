// Stand-in for Google's Play licensing library (com.google.android.vending.licensing.ServerManagedPolicy),
// which is not served here. No licensing server is reachable, so there is no response to keep:
// the stand-in LicenseChecker answers "not allowed" whatever the policy.
package com.google.android.vending.licensing;

import android.content.Context;

public final class ServerManagedPolicy implements Policy {
    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}
