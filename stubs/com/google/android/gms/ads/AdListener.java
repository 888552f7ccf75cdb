// Stand-in for Google Mobile Ads' AdListener: c() is called when an ad has closed.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void b() {
    }

    /** The ad has closed. */
    public void c() {
    }
}
