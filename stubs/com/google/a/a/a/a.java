// Stand-in for the Play Games helper library's base activity (game-services sign-in). No sign-in
// service is contacted: signing in signs in one local player for the running app.
package com.google.a.a.a;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.api.GoogleApiClient;

public abstract class a extends AppCompatActivity {

    /**
     * Hook through which the base activity's dialogs pass. The stand-in's sign-in never fails, so
     * it shows no dialog of its own.
     */
    protected static b m;

    private GameHelper helper;
    private GoogleApiClient client;

    /** Not signed in (sign-in failed or signed out). */
    public abstract void A_();

    /** Signed in. */
    public abstract void b();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helper = new GameHelper();
        client = new GoogleApiClient(this);
    }

    /** With connect-on-start set, a player signed in before is connected again. */
    @Override
    protected void onStart() {
        super.onStart();
        if (helper.connectOnStart && client.connect()) {
            b();
        } else {
            A_();
        }
    }

    @Override
    protected void onStop() {
        client.disconnect();
        super.onStop();
    }

    /** The helper. */
    public GameHelper k() {
        return helper;
    }

    /** The api client. */
    public GoogleApiClient l() {
        return client;
    }

    /** Starts a sign-in: the local player is signed in, then b() is called. */
    protected void m() {
        client.signIn();
        b();
    }

    /** Signs out, then A_() is called. */
    protected void n() {
        client.signOut();
        A_();
    }

    /** Stand-in for the game-services helper. */
    public static class GameHelper {

        boolean connectOnStart = true;

        /** Whether to connect when the activity starts. */
        public void c(boolean connectOnStart) {
            this.connectOnStart = connectOnStart;
        }
    }
}
