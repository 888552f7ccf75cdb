// Stand-in for Google Play services' Status of a result.
package com.google.android.gms.common.api;

public class Status {

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    /** The status code: 0 is success. */
    public int e() {
        return statusCode;
    }
}
