// Stand-in for the status of a Nearby Connections connection result (Play services' Status, kept in
// this package): e() is the status code, 0 for success.
package com.google.android.gms.nearby.a;

public class f {
    private final int code;

    f(int code) {
        this.code = code;
    }

    public int e() {
        return code;
    }
}
