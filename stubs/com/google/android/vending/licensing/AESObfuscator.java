// Stand-in for Google's Play licensing library (com.google.android.vending.licensing.AESObfuscator),
// which is not served here. The stand-in policy stores no licence responses, so nothing is ever
// obfuscated and no key is derived from the salt, package name and device id it is given.
package com.google.android.vending.licensing;

public final class AESObfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
