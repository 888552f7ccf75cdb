// Stand-in for Nearby Connections' payload transfer update (obfuscated
// com.google.android.gms.nearby.a.m), sent after a payload has arrived. The callers read none of it.
package com.google.android.gms.nearby.a;

public class m {
    m() {
    }
}
