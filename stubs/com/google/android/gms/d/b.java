// Stand-in for Google Play services' task failure listener (obfuscated com.google.android.gms.d.b):
// told the exception when a task of the Nearby Connections stand-in fails.
package com.google.android.gms.d;

public interface b {
    void a(Exception e);
}
