// Stand-in for the Nearby Connections client (Play services' connections client, returned by
// com.google.android.gms.nearby.a_2.a(Context)), over plain loopback networking on this machine:
// an advertiser listens on 127.0.0.1 and leaves a small file (port and name) in
// <java.io.tmpdir>/nearby-standin/<serviceId>/<endpointId>; a discoverer polls that folder; a
// connection is a socket carrying length-prefixed frames. Callbacks and task listeners arrive on the
// main looper; sockets are read on background threads.
package com.google.android.gms.nearby.a;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Imitates the Nearby Connections client over loopback sockets on one machine instead of radio, so
 * endpoints find each other only when they share the same temporary folder. Advertising opens a
 * server socket and writes its port and name to a file in the service's folder. Discovery polls
 * that folder every 300 ms and reports files that appear or vanish. A connection request looks for
 * the port in any service's folder and exchanges hello frames. An endpoint counts as connected
 * once both sides have sent an accept frame, in either order; byte frames then reach the payload
 * callback. Callbacks run on the main looper, reads happen on daemon threads, and one sender
 * thread writes every frame.
 */
public class e {
    private static final File ROOT = new File(System.getProperty("java.io.tmpdir"), "nearby-standin");
    private static final int FRAME_HELLO = 0;
    private static final int FRAME_ACCEPT = 1;
    private static final int FRAME_BYTES = 2;
    private static final int STATUS_OK = 0;
    private static final long POLL_MILLIS = 300;

    private final String localId;
    private final Map<String, Endpoint> endpoints = new ConcurrentHashMap<>();
    private final ExecutorService writer = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "nearby-send");
        t.setDaemon(true);
        return t;
    });
    private ServerSocket server;
    private File advertisement;
    private AtomicBoolean discovering;

    private static class Endpoint {
        final String id;
        final Socket socket;
        final DataInputStream in;
        final DataOutputStream out;
        final c callback;
        l payloadCallback;
        boolean localAccepted;
        boolean remoteAccepted;
        boolean connected;
        boolean closedLocally;

        Endpoint(String id, Socket socket, DataInputStream in, DataOutputStream out, c callback) {
            this.id = id;
            this.socket = socket;
            this.in = in;
            this.out = out;
            this.callback = callback;
        }
    }

    public e() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        Random random = new Random();
        StringBuilder id = new StringBuilder();
        for (int n = 0; n < 4; n++) {
            id.append(chars.charAt(random.nextInt(chars.length())));
        }
        localId = id.toString();
    }

    /** startAdvertising */
    public com.google.android.gms.d.e<Void> a(String name, String serviceId, final c callback, a options) {
        // Advertising again first stops the earlier advertisement, unlike the real client, which
        // fails the task with an already-advertising status.
        f();
        com.google.android.gms.d.e<Void> task = new com.google.android.gms.d.e<>();
        ServerSocket socket = null;
        try {
            socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            File dir = new File(ROOT, serviceId);
            dir.mkdirs();
            File tmp = new File(dir, localId + ".tmp");
            try (DataOutputStream out = new DataOutputStream(new FileOutputStream(tmp))) {
                out.writeInt(socket.getLocalPort());
                out.writeUTF(name);
            }
            File file = new File(dir, localId);
            if (!tmp.renameTo(file)) {
                throw new IOException("cannot write " + file);
            }
            file.deleteOnExit();
            synchronized (this) {
                server = socket;
                advertisement = file;
            }
            final ServerSocket listening = socket;
            startThread("nearby-accept", () -> acceptLoop(listening, callback));
            task.setResult(null);
        } catch (IOException ex) {
            closeQuietly(socket);
            task.setException(ex);
        }
        return task;
    }

    /** startDiscovery */
    public com.google.android.gms.d.e<Void> a(final String serviceId, final j callback, i options) {
        // Discovering again first stops the earlier discovery, unlike the real client, which fails
        // the task with an already-discovering status.
        g();
        final AtomicBoolean running = new AtomicBoolean(true);
        synchronized (this) {
            discovering = running;
        }
        startThread("nearby-discovery", () -> poll(serviceId, callback, running));
        com.google.android.gms.d.e<Void> task = new com.google.android.gms.d.e<>();
        task.setResult(null);
        return task;
    }

    /** requestConnection */
    public com.google.android.gms.d.e<Void> a(String name, final String endpointId, final c callback) {
        // The requester's name is never sent, so the advertiser's connection info carries no
        // endpoint name, unlike the real client's.
        final com.google.android.gms.d.e<Void> task = new com.google.android.gms.d.e<>();
        startThread("nearby-request", () -> {
            Socket socket = null;
            Endpoint endpoint;
            try {
                socket = new Socket(InetAddress.getLoopbackAddress(), findPort(endpointId));
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                writeFrame(out, FRAME_HELLO, localId.getBytes(StandardCharsets.UTF_8));
                readHello(in);
                endpoint = new Endpoint(endpointId, socket, in, out, callback);
            } catch (IOException ex) {
                closeQuietly(socket);
                task.setException(ex);
                return;
            }
            task.setResult(null);
            serve(endpoint);
        });
        return task;
    }

    /** acceptConnection */
    public void a(String endpointId, l callback) {
        // An unknown endpoint is ignored without a sign, and this method returns no task, unlike
        // the real client, whose accept returns one that can report failure.
        Endpoint endpoint = endpoints.get(endpointId);
        if (endpoint == null) {
            return;
        }
        boolean nowConnected;
        synchronized (endpoint) {
            endpoint.payloadCallback = callback;
            endpoint.localAccepted = true;
            nowConnected = endpoint.remoteAccepted && !endpoint.connected;
            endpoint.connected |= nowConnected;
        }
        send(endpoint, FRAME_ACCEPT, new byte[0]);
        if (nowConnected) {
            postResult(endpoint);
        }
    }

    /** sendPayload to one endpoint */
    public void a(String endpointId, k payload) {
        Endpoint endpoint = endpoints.get(endpointId);
        if (endpoint != null) {
            send(endpoint, FRAME_BYTES, payload.c());
        }
    }

    /** sendPayload to several endpoints */
    public void a(List<String> endpointIds, k payload) {
        for (String endpointId : endpointIds) {
            a(endpointId, payload);
        }
    }

    /** stopAdvertising: closes the listening socket and removes the advertisement file. */
    public void f() {
        ServerSocket socket;
        File file;
        synchronized (this) {
            socket = server;
            file = advertisement;
            server = null;
            advertisement = null;
        }
        if (file != null) {
            file.delete();
        }
        closeQuietly(socket);
    }

    /** stopDiscovery */
    public void g() {
        synchronized (this) {
            if (discovering != null) {
                discovering.set(false);
            }
            discovering = null;
        }
    }

    /** stopAllEndpoints: closes every connection; the other sides see them disconnected. */
    public void h() {
        for (Endpoint endpoint : endpoints.values()) {
            synchronized (endpoint) {
                endpoint.closedLocally = true;
            }
            closeQuietly(endpoint.socket);
        }
        endpoints.clear();
    }

    private void acceptLoop(ServerSocket listening, final c callback) {
        try {
            while (true) {
                final Socket socket = listening.accept();
                startThread("nearby-endpoint", () -> {
                    Endpoint endpoint;
                    try {
                        DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                        String remoteId = readHello(in);
                        writeFrame(out, FRAME_HELLO, localId.getBytes(StandardCharsets.UTF_8));
                        endpoint = new Endpoint(remoteId, socket, in, out, callback);
                    } catch (IOException ex) {
                        closeQuietly(socket);
                        return;
                    }
                    serve(endpoint);
                });
            }
        } catch (IOException ex) {
            // closed by stopAdvertising
        }
    }

    /** Registers the endpoint, reports it initiated and reads its frames until the socket closes. */
    private void serve(final Endpoint endpoint) {
        endpoints.put(endpoint.id, endpoint);
        post(() -> endpoint.callback.a(endpoint.id, new b()));
        try {
            while (true) {
                int type = endpoint.in.readByte();
                final byte[] data = new byte[endpoint.in.readInt()];
                endpoint.in.readFully(data);
                if (type == FRAME_ACCEPT) {
                    boolean nowConnected;
                    synchronized (endpoint) {
                        endpoint.remoteAccepted = true;
                        nowConnected = endpoint.localAccepted && !endpoint.connected;
                        endpoint.connected |= nowConnected;
                    }
                    if (nowConnected) {
                        postResult(endpoint);
                    }
                } else if (type == FRAME_BYTES) {
                    final l payloadCallback;
                    synchronized (endpoint) {
                        payloadCallback = endpoint.payloadCallback;
                    }
                    if (payloadCallback != null) {
                        post(() -> {
                            payloadCallback.a(endpoint.id, k.a(data));
                            payloadCallback.a(endpoint.id, new m());
                        });
                    }
                }
            }
        } catch (IOException ex) {
            closeQuietly(endpoint.socket);
            endpoints.remove(endpoint.id, endpoint);
            boolean report;
            synchronized (endpoint) {
                report = endpoint.connected && !endpoint.closedLocally;
            }
            if (report) {
                post(() -> endpoint.callback.a(endpoint.id));
            }
        }
    }

    private void poll(String serviceId, j callback, AtomicBoolean running) {
        File dir = new File(ROOT, serviceId);
        Map<String, String> known = new HashMap<>();
        while (running.get()) {
            Map<String, String> found = new HashMap<>();
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    String id = file.getName();
                    if (id.endsWith(".tmp") || id.equals(localId)) {
                        continue;
                    }
                    try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                        in.readInt();
                        found.put(id, in.readUTF());
                    } catch (IOException ex) {
                        // removed meanwhile
                    }
                }
            }
            for (Map.Entry<String, String> entry : found.entrySet()) {
                if (!known.containsKey(entry.getKey())) {
                    final String id = entry.getKey();
                    final h info = new h(serviceId, entry.getValue());
                    post(() -> {
                        if (running.get()) {
                            callback.a(id, info);
                        }
                    });
                }
            }
            for (final String id : known.keySet()) {
                if (!found.containsKey(id)) {
                    post(() -> {
                        if (running.get()) {
                            callback.a(id);
                        }
                    });
                }
            }
            known = found;
            try {
                Thread.sleep(POLL_MILLIS);
            } catch (InterruptedException ex) {
                return;
            }
        }
    }

    private static int findPort(String endpointId) throws IOException {
        File[] services = ROOT.listFiles();
        if (services != null) {
            for (File service : services) {
                File file = new File(service, endpointId);
                if (file.isFile()) {
                    try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                        return in.readInt();
                    }
                }
            }
        }
        throw new IOException("endpoint " + endpointId + " is not advertising");
    }

    private static String readHello(DataInputStream in) throws IOException {
        int type = in.readByte();
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        if (type != FRAME_HELLO) {
            throw new IOException("unexpected frame " + type);
        }
        return new String(data, StandardCharsets.UTF_8);
    }

    private static void writeFrame(DataOutputStream out, int type, byte[] data) throws IOException {
        out.writeByte(type);
        out.writeInt(data.length);
        out.write(data);
        out.flush();
    }

    private void send(final Endpoint endpoint, final int type, final byte[] data) {
        writer.execute(() -> {
            try {
                writeFrame(endpoint.out, type, data);
            } catch (IOException ex) {
                closeQuietly(endpoint.socket);
            }
        });
    }

    private void postResult(final Endpoint endpoint) {
        post(() -> endpoint.callback.a(endpoint.id, new d(new f(STATUS_OK))));
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static void startThread(String name, Runnable runnable) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        thread.start();
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ex) {
            // already closed
        }
    }
}
