// Stand-in for Nearby Connections' advertising options (obfuscated com.google.android.gms.nearby.a.a).
package com.google.android.gms.nearby.a;

public class a {
    /** The loopback stand-in serves every strategy alike, so the strategy is not kept. */
    public a(n strategy) {
    }
}
