// Stand-in for Nearby Connections' payload callback (obfuscated com.google.android.gms.nearby.a.l):
// payload received, payload transfer update.
package com.google.android.gms.nearby.a;

public abstract class l {
    public abstract void a(String endpointId, k payload);

    public abstract void a(String endpointId, m update);
}
