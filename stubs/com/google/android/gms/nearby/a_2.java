// Stand-in for Google Play services' Nearby entry point (obfuscated com.google.android.gms.nearby.a,
// named a_2 by the project's sources): hands out the Nearby Connections client.
package com.google.android.gms.nearby;

import android.content.Context;

import com.google.android.gms.nearby.a.e;

import java.util.HashMap;
import java.util.Map;

public class a_2 {
    private static final Map<Context, e> clients = new HashMap<>();

    /**
     * One client per application, as all of an app's clients share one Nearby service: the
     * client is keyed by context.getApplicationContext().
     */
    public static e a(Context context) {
        Context key = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        synchronized (clients) {
            e client = clients.get(key);
            if (client == null) {
                client = new e();
                clients.put(key, client);
            }
            return client;
        }
    }
}
