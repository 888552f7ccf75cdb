// Stand-in for Nearby Connections' connection info (obfuscated com.google.android.gms.nearby.a.b),
// handed to the lifecycle callback when a connection is initiated. The callers read none of it.
package com.google.android.gms.nearby.a;

public class b {
    b() {
    }
}
