// Stand-in for Nearby Connections' strategy (obfuscated com.google.android.gms.nearby.a.n).
package com.google.android.gms.nearby.a;

public class n {
    public static final n a = new n();

    private n() {
    }
}
