// Stand-in for the Google Play services Wear data layer (com.google.android.gms.wearable.Node),
// which needs the Play services app these machines lack. A connected wearable; the stand-in has
// none (no watch can pair with this machine), so the app only ever sees an empty list of them.
package com.google.android.gms.wearable;

public interface Node {
}
