// Stand-in for Nearby Connections' connection lifecycle callback (obfuscated
// com.google.android.gms.nearby.a.c): connection initiated, connection result, disconnected.
package com.google.android.gms.nearby.a;

public abstract class c {
    /** The connection with the endpoint was initiated (by either side). */
    public abstract void a(String endpointId, b info);

    /** Both sides accepted: the result's status code is 0. */
    public abstract void a(String endpointId, d result);

    /** The connected endpoint went away. */
    public abstract void a(String endpointId);
}
