/*
 * Process-wide singleton that owns the Nearby session and the current peer connection, encodes
 * outgoing events through the event registry, and passes incoming payloads and connection
 * callbacks to registered listeners. startSession creates a session that advertises or discovers.
 * notifyConnectionResult stores each endpoint under a name;id key, acceptConnection starts the
 * chosen one, and attachConnection makes it the connection that every send uses. destroy
 * disconnects and drops the instance so the next getInstance starts fresh.
 */
package com.evsanix.android.memory.meister.nearby;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NearbyManager {


    /**
     * Connection used by every send; null until attachConnection runs, and reset by disconnect.
     */
    private NearbyConnection connection;

    // The connection started by startSession, stopped by disconnect even before a peer attaches.
    private NearbyConnection session;

    boolean host;

    Context context;

    /**
     * Keyed by endpointName;endpointId, e.g. "Host;ep7", as built by notifyConnectionResult and
     * looked up by acceptConnection.
     */
    Map<String, NearbyConnection> endpoints;

    List<NearbyListener> listeners;

    String localName;

    /**
     * Package-visible so NearbyGameManager's timeout thread can compare it with the instance it
     * started with.
     */
    static NearbyManager instance;


    NearbyManager(final Context context) {
        this.context = context;
        listeners = new ArrayList<>();
        endpoints = new HashMap<>();

        // Called for its side effect of creating the event registry before any encode or decode.
        NearbyEvent.EventRegistry.getInstance();
    }

    /**
     * The context of the first call after destroy is kept; the arguments of later calls are
     * ignored.
     */
    public static NearbyManager getInstance(Context ctx) {
        if(instance==null) {
            instance = new NearbyManager(ctx);
        }
        return instance;
    }

    /**
     * Listeners are cleared before disconnecting, so onShutdown reaches none of them.
     */
    public static void destroy() {
        if(instance!=null) {
            instance.listeners.clear();
            instance.endpoints.clear();
            instance.disconnect();
        }
        instance = null;
    }

    /**
     * Sends to the attached connection's own endpoint id; without a connection the event is only
     * logged and dropped.
     */
    public void sendToMaster(NearbyEvent.Event event) {
        if(connection!=null) {
            Log.i("NearbyManager", "send2Master to +" + connection.endpointId + " event:" + event.serialize());
            connection.sendPayload(NearbyEvent.EventRegistry.encodeEvent(event), connection.endpointId);
        }
        else {
            Log.i("NearbyManager", "no send2Master because no connection!!!");
        }
    }

    /**
     * The ids are passed unchanged to sendPayload; without a connection nothing is sent.
     */
    public void broadcast(NearbyEvent.Event event, String... endpointIds) {
        if(connection!=null) {
            Log.i("NearbyManager", "broadcast to " + Arrays.toString(endpointIds) + " event:" + event.serialize());
            connection.sendPayload(NearbyEvent.EventRegistry.encodeEvent(event), endpointIds);
        }
        else {
            Log.i("NearbyManager", "no broadcast because no connection!!!");
        }
    }

    public void attachConnection(NearbyConnection connection, final String endpointId) {
        this.connection = connection;
        // The host role follows whether this connection advertises.
        this.host = connection.advertising;

        for(NearbyListener l : listeners) {
            l.onConnectionInitiated(connection, endpointId);
        }

    }

    public void notifyConnectionResult(NearbyConnection conn,  String endpointName, String endpointId) {
        endpoints.put(endpointName+";"+endpointId, conn);


        for(NearbyListener l : listeners) {
            l.onConnectionResult(conn, endpointName, endpointId);
        }

    }

    public void addListener(NearbyListener listener) {
        listeners.add(listener);
    }

    public void setLocalName(String name) {
        localName = name;
    }

    public void acceptConnection(String endpointName, String endpointId) {
        NearbyConnection conn = endpoints.get(endpointName+";"+endpointId);
        if(conn!=null) {
            conn.startConnection(endpointId);
        }
    }

    /**
     * Any exception from decoding or from a listener's onEvent goes to each listener's onError,
     * which NearbyGameManager handles by finishing the activity.
     */
    public void onPayloadReceived(String peerName, byte[] data) {
        try {
            NearbyEvent.Event e = NearbyEvent.EventRegistry.decodeEvent(data);
            e.setSender(peerName);
            Log.i("NearbyManager", "received from " + peerName + " event:" + e.serialize());
            for (NearbyListener l : listeners) {
                l.onEvent(e);
            }
        }
        catch (Exception e) {
            for (NearbyListener l : listeners) {
                l.onError(peerName, e);
            }
        }
    }

    public void startSession(boolean host) {
        this.host = host;

        if(host) {
            session = new NearbyConnection(this);
            session.startAdvertising();
        }
        else {
            session = new NearbyConnection(this);
            session.startDiscovery();
        }
    }


    public String getLocalName() {
        return localName;
    }

    /**
     * Delivers an event locally as if it came from its sender, by encoding it and running the
     * normal receive path.
     */
    public void sendReply(NearbyEvent.Event reply) {
        onPayloadReceived(reply.sender, NearbyEvent.EventRegistry.encodeEvent(reply));
    }

    /**
     * Stops the attached connection if any, otherwise the session; the session field itself stays
     * set.
     */
    public void disconnect() {
        if(connection != null) {
            connection.stopCommunication();
        }
        else if(session != null) {
            session.stopCommunication();
        }

        connection = null;

        for(NearbyListener l : listeners) {
            l.onShutdown();
        }

    }

    // return all known endpoint that consist of ENDPOINTNAME;ENDPOINTID
    public String[] getKnownEndpoints() {
        return endpoints.keySet().toArray(new String[]{});
    }

    public String getConnectedEndpoint() {
        if(connection!=null) {
            return connection.endpointId;
        }
        else
            return null;
    }

    public interface NearbyListener {
        /**
         * Called for every event received from a connected endpoint.
         */
        void onEvent(NearbyEvent.Event event);

        /**
         * Called when a connection has been attached to the manager.
         */
        void onConnectionInitiated(NearbyConnection conn, final String endpointId);

        /**
         * Called when an endpoint has been registered as a known endpoint.
         */
        void onConnectionResult(NearbyConnection conn, final String endpointName, String endpointId);

        /**
         * Called when a received payload could not be processed.
         */
        void onError(String endpointId, Exception e);

        /**
         * Called when the manager has disconnected.
         */
        void onShutdown();

    }




    /**
     * No-op listener to subclass when only some callbacks are needed.
     */
    public static class NearbyListenerAdapter implements NearbyListener {
        @Override
        public void onEvent(NearbyEvent.Event event) {

        }

        @Override
        public void onConnectionInitiated(NearbyConnection conn, String endpointId) {

        }

        @Override
        public void onConnectionResult(NearbyConnection conn, String endpointName, String endpointId) {

        }

        @Override
        public void onError(String endpointId, Exception e) {

        }

        @Override
        public void onShutdown() {

        }
    }

}
