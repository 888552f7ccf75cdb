// Stand-in for Google Play services' api client of the Play Games helper. The signed-in local
// player is kept for the running application only.
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient {

    private static Context signedInApplication;

    private final Context application;
    private boolean connected;

    public GoogleApiClient(Context context) {
        application = context.getApplicationContext();
    }

    /** Whether the client is connected, i.e. the player is signed in. */
    public boolean d() {
        return connected;
    }

    public Context getApplicationContext() {
        return application;
    }

    /** Connects if the player signed in before; returns whether connected. */
    public boolean connect() {
        connected = signedInApplication == application;
        return connected;
    }

    public void disconnect() {
        connected = false;
    }

    public void signIn() {
        signedInApplication = application;
        connected = true;
    }

    public void signOut() {
        signedInApplication = null;
        connected = false;
    }
}
