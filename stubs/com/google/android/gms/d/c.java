// Stand-in for Google Play services' task success listener (obfuscated com.google.android.gms.d.c):
// handed the result when a task of the Nearby Connections stand-in succeeds.
package com.google.android.gms.d;

public interface c<TResult> {
    void a(TResult result);
}
