// Stand-in for Nearby Connections' discovery options (obfuscated com.google.android.gms.nearby.a.i).
package com.google.android.gms.nearby.a;

public class i {
    /** The loopback stand-in serves every strategy alike, so the strategy is not kept. */
    public i(n strategy) {
    }
}
