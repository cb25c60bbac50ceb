// Stand-in for Google's Play licensing library (com.google.android.vending.licensing.Policy), which
// is not served here. Holds the reason code the stand-in's checker answers with.
package com.google.android.vending.licensing;

public interface Policy {
    /** The reason given with dontAllow: no licence was confirmed for this app. */
    int NOT_LICENSED = 1;
}
