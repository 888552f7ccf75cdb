/*
 * Runs one session of the Google Nearby Connections API for the game and forwards what happens to
 * the owning NearbyManager. startAdvertising and startDiscovery each call stopCommunication first
 * and then create the currentCallback whose tag every listener puts in its logs. Discovery reports
 * each found peer through notifyConnectionResult, and startConnection then requests a connection
 * handled by lifecycleListener. That listener passes payloadListener on when a connection is
 * initiated. On a successful result it records the endpoint and calls attachConnection; on a
 * disconnect it drops the endpoint and sends a StringEvent. Payloads reach onPayloadReceived, and
 * sendPayload sends to the given targets or to every connected endpoint.
 */
package com.evsanix.android.memory.meister.nearby;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.d.b;
import com.google.android.gms.d.c;
import com.google.android.gms.nearby.a.h;
import com.google.android.gms.nearby.a.i;
import com.google.android.gms.nearby.a.j;
import com.google.android.gms.nearby.a.k;
import com.google.android.gms.nearby.a.l;
import com.google.android.gms.nearby.a.m;
import com.google.android.gms.nearby.a.n;
import com.google.android.gms.nearby.a_2;

import java.util.ArrayList;
import java.util.List;

/**
 * Stump to try out Google Nearby Connection API
  */
public class NearbyConnection {
    n strategy;
    String serviceId;
    Context context;
    /**
     * Read by every listener and by startConnection, so startAdvertising or startDiscovery has to
     * run before any of them is used.
     */
    ResultCallback currentCallback;
    DiscoveryListener discoveryListener;
    LifecycleListener lifecycleListener;
    l payloadListener;
    /**
     * Endpoint ids are added only by a status-0 connection result and removed on disconnect or
     * endpoint loss.
     */
    List<String>  connectedEndpoints;
    String endpointName;
    String endpointId;
    boolean advertising;
    NearbyManager listener;


    class LifecycleListener extends com.google.android.gms.nearby.a.c {
        @Override
        public void a(String endPoint, com.google.android.gms.nearby.a.b info) {
            Log.i("NearbyConnection", "LifeCycleCB:onConnectionInitiated: " + currentCallback.tag + " endPoint: " + endPoint);
            // payloadListener is handed over together with the endpoint as soon as a connection is
            // initiated, before any result arrives.
            a_2.a(context).a(endPoint, payloadListener);
        }

        @Override
        public void a(String endPoint) {
            connectedEndpoints.remove(endPoint);
            Log.i("NearbyConnection", "LifeCycleCB:onDisconnected: " + currentCallback.tag + " endpoint: " + endPoint);

            // The disconnect is reported as a StringEvent whose text and sender are both the
            // endpoint id.
            NearbyEvent.StringEvent event = new NearbyEvent.StringEvent();
            event.text = "" + endPoint;
            event.setSender(endPoint);
            listener.sendReply(event);
        }

        @Override
        public void a(String endPoint, com.google.android.gms.nearby.a.d res) {

            Log.i("NearbyConnection", "LifeCycleCB:onConnectionResult: " + currentCallback.tag + " endPoint: " + endPoint);

            // Only status 0 changes any state; 13 and 8004 are just logged with the labels shown,
            // and any other code is ignored.
            switch (res.a().e()) {
                case 0:
                    // The contains check stops a repeated success for the same endpoint from
                    // adding it twice or attaching it again.
                    if (!connectedEndpoints.contains(endPoint)) {
                        connectedEndpoints.add(endPoint);
                        a_2.a(context).g();
                        Log.i("NearbyConnection", "LifeCycleCB:onConnectionResult: " + currentCallback.tag + " status: ok");
                        listener.attachConnection(NearbyConnection.this, endPoint);
                    }
                    break;
                case 13:
                    Log.i("NearbyConnection", "LifeCycleCB:onConnectionResult: " + currentCallback.tag + " status: error");
                    break;
                case 8004:
                    Log.i("NearbyConnection", "LifeCycleCB:onConnectionResult: " + currentCallback.tag + " status: rejected");
                    break;
            }
        }

    }

    class ResultCallback implements c<Void>, b {
        String tag;
        ResultCallback(String id) {
            tag = id;
        }

        @Override
        public void a(Exception e) {
            Log.e("NearbyConnection", tag + " failed with ", e);
        }

        @Override
        public void a(Void v) {
            Log.i("NearbyConnection", tag + " started!");
        }

    }

    class DiscoveryListener extends j {
        @Override
        public void a(String endpoint) {
            connectedEndpoints.remove(endpoint);
            Log.i("NearbyConnection", "DiscoverCB:onEndpointLost: " + currentCallback.tag + " endpoint: " + endpoint);
        }

        @Override
        public void a(String endpoint, h info) {
            Log.i("NearbyConnection", "DiscoverCB:onEndpointFound: " + currentCallback.tag + " endpoint: " + endpoint + " endpointName: " + info.b() + " serviceID: " + info.a());

            // Each found endpoint overwrites these fields, so they hold only the most recently
            // found peer.
            NearbyConnection.this.endpointName = info.b();
            NearbyConnection.this.endpointId = endpoint;

            listener.notifyConnectionResult(NearbyConnection.this, NearbyConnection.this.endpointName, endpoint);
        }
    }

    class PayloadListener extends l {
        @Override
        public void a(String endpoint, m update) {
            // nop
        }

        @Override
        public void a(String endpoint, k payload) {
            // Only payloads whose type value is 1 are forwarded, as their byte content; transfer
            // updates are ignored.
            if (payload.b() == 1) {
                listener.onPayloadReceived(endpoint, payload.c());
            }
        }
    }

    NearbyConnection(NearbyManager listener) {
        strategy = n.a;
        serviceId = "com.example.android.memory.meister.nearby";
        advertising = false;
        this.listener = listener;
        this.context = listener.context;
        connectedEndpoints = new ArrayList<>();
        lifecycleListener = new LifecycleListener();
        payloadListener = new PayloadListener();
    }

    public void stopCommunication() {
        Log.i("NearbyConnection", "stopCommunication");
        a_2.a(context).f();
        a_2.a(context).g();
        a_2.a(context).h();
    }


    public void startConnection(String endpoint){
        Log.i("NearbyConnection", "startConnection: "+listener.getLocalName() + " endPoint: " + endpoint );
        // The tag combines "RequestConnection" with the current tag, which needs currentCallback
        // to be set already.
        ResultCallback cb = new ResultCallback("RequestConnection "+currentCallback.tag);
        // The same lifecycleListener is passed in, so the result of this request arrives in its
        // connection-result handler above.
        a_2.a(context).a(listener.getLocalName(), endpoint, lifecycleListener).a((c) cb).a((b) cb);

    }
    public void sendPayload(byte[] payload, String... targets) {
        // With a null or empty target list, one call sends to all connectedEndpoints; otherwise
        // one call is made per target.
        if (targets == null || targets.length == 0) {
            a_2.a(context).a(connectedEndpoints, k.a(payload));
        } else {
            for (String target: targets){
                a_2.a(context).a(target, k.a(payload));
            }
        }
    }


    public void startAdvertising() {
        stopCommunication();
        advertising = true;
        Log.i("NearbyConnection", "startAdvertising: "+serviceId);

        // Replaces the callback whose tag the listeners log, so later log lines name this session.
        currentCallback  = new ResultCallback("Advertiser");
        a_2.a(context).a(listener.getLocalName(), serviceId, lifecycleListener,
                        new com.google.android.gms.nearby.a.a(strategy))
                        .a((c) currentCallback).a((b) currentCallback);
    }

    public void startDiscovery() {
        stopCommunication();
        Log.i("NearbyConnection", "startDiscovery: "+serviceId);

        // A fresh DiscoveryListener is made for each run, and it shares strategy and serviceId
        // with startAdvertising.
        discoveryListener = new DiscoveryListener();
        currentCallback = new ResultCallback("Discoverer");
        a_2.a(context).a(serviceId, discoveryListener,
                new i(strategy)).a((c) currentCallback).a((b) currentCallback);
    }

}
