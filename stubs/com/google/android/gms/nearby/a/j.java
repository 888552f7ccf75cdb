// Stand-in for Nearby Connections' endpoint discovery callback (obfuscated
// com.google.android.gms.nearby.a.j): endpoint found, endpoint lost.
package com.google.android.gms.nearby.a;

public abstract class j {
    public abstract void a(String endpointId, h info);

    public abstract void a(String endpointId);
}
