// Stand-in for the Consent SDK's ConsentInformation: no consent server is asked. The status set
// with a(ConsentStatus) is kept in the app's SharedPreferences, so later starts answer with it;
// until one is set the answer is UNKNOWN. The user always counts as in the EEA.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.List;

public class ConsentInformation {

    private static final String PREFERENCES_FILE = "consent_information_stand_in";
    private static final String STATUS_KEY = "consent_status";

    private static ConsentInformation instance;

    private final Context context;
    private String publisherId;
    private DebugGeography debugGeography;

    private ConsentInformation(Context context) {
        this.context = context;
    }

    /** The one instance of the application. */
    public static synchronized ConsentInformation a(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new ConsentInformation(application);
        }
        return instance;
    }

    /** Publisher id used in debug requests. */
    public void a(String publisherId) {
        this.publisherId = publisherId;
    }

    public void a(DebugGeography debugGeography) {
        this.debugGeography = debugGeography;
    }

    /** Answers with the stored status on the main looper. */
    public void a(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        final ConsentStatus status = getStoredStatus();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.a(status);
            }
        });
    }

    /** Stores the user's consent status. */
    public void a(ConsentStatus status) {
        preferences().edit().putString(STATUS_KEY, status.name()).apply();
    }

    /** Whether the user is in the EEA or of unknown location: always, here. */
    public boolean e() {
        return true;
    }

    /** The ad technology providers. */
    public List<AdProvider> c() {
        return Collections.singletonList(
                new AdProvider("Google", "https://policies.google.com/technologies/partner-sites"));
    }

    private ConsentStatus getStoredStatus() {
        return ConsentStatus.valueOf(preferences().getString(STATUS_KEY, ConsentStatus.UNKNOWN.name()));
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
    }
}
