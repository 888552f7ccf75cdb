// Stand-in for Nearby Connections' payload (obfuscated com.google.android.gms.nearby.a.k):
// a() makes a BYTES payload (type 1), b() is the type, c() the bytes.
package com.google.android.gms.nearby.a;

public class k {
    static final int BYTES = 1;

    private final int type;
    private final byte[] bytes;

    private k(int type, byte[] bytes) {
        this.type = type;
        this.bytes = bytes;
    }

    public static k a(byte[] bytes) {
        return new k(BYTES, bytes);
    }

    public int b() {
        return type;
    }

    public byte[] c() {
        return bytes;
    }
}
