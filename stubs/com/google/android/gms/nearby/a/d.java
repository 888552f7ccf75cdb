// Stand-in for Nearby Connections' connection result (obfuscated com.google.android.gms.nearby.a.d).
package com.google.android.gms.nearby.a;

public class d {
    private final f status;

    d(f status) {
        this.status = status;
    }

    public f a() {
        return status;
    }
}
