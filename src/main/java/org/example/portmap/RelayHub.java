package org.example.portmap;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

public final class RelayHub {
    /**
     * Switches to 27915 when the boolean system property is set. Protocol.DEFAULT_PORT reads the
     * same property and needs to stay in step.
     */
    public static final int DEFAULT_PORT = Boolean.getBoolean("cragnarok.quiet") ? 27915 : 27015;

    private final ServerSocket serverSocket;
    /** Every active connection, for broadcasting to. Includes local endpoints. */
    public final List<Controls> endpoints = new CopyOnWriteArrayList<>();
    /** Frames queued for delivery to endpoints. */
    public final ConcurrentLinkedQueue<Controls.Account> outbox = new ConcurrentLinkedQueue<>();
    /** Newly accepted or registered endpoints. */
    public final ConcurrentLinkedQueue<Controls> newEndpoints = new ConcurrentLinkedQueue<>();
    private final AtomicInteger nextId = new AtomicInteger(1);
    private volatile boolean running = true;

    // ----- local (in-process) relay state
    private final Consumer<byte[]> localSink;
    private final IntConsumer localSinkRemoved;
    /**
     * Player id to endpoint. endpointToId maps the endpoint id back to the player id.
     */
    private final Map<Integer, Controls> idToEndpoint = new HashMap<>();
    private final Map<Integer, Integer> endpointToId = new HashMap<>();
    private final List<Controls> localEndpoints = new CopyOnWriteArrayList<>();

    public SessionAttacher attacher;

    /**
     * Called for each registered local endpoint with its outbound sink ({@code send}) and a
     * consumer ({@code deliver}) that queues frames on {@link #outbox} while the endpoint is connected.
     */
    public interface SessionAttacher {
        void attach(int playerId, Controls endpoint,
                    Consumer<byte[]> send, Consumer<byte[]> deliver);
    }

    public RelayHub(int port) throws IOException {
        this.localSink = null;
        this.localSinkRemoved = null;
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(port));
        // A daemon thread, so it never keeps the JVM alive.
        Thread t = new Thread(() -> {
            while (running) {
                try {
                    Socket s = serverSocket.accept();
                    // Every accepted endpoint shares the hub's outbox.
                    Controls e = new Controls(s, nextId.getAndIncrement(), outbox);
                    endpoints.add(e);
                    newEndpoints.add(e);
                } catch (IOException ex) {
                    // Accept failures while running are ignored and retried. After shutdown closes
                    // the socket, the thread exits.
                    if (!running) return;
                }
            }
        }, "net-accept");
        t.setDaemon(true);
        t.start();
    }

    /**
     * In-process relay with no network listener.
     *
     * @param localSink        receives wrapped frames from local endpoints
     * @param localSinkRemoved called with the player id when an endpoint's removal drops a local mapping;
     *                         removeLocal does not call it
     */
    public static RelayHub createLocal(Consumer<byte[]> localSink,
                                       IntConsumer localSinkRemoved) {
        return new RelayHub(localSink, localSinkRemoved);
    }

    private RelayHub(Consumer<byte[]> localSink,
                     IntConsumer localSinkRemoved) {
        this.serverSocket = null;
        this.localSink = localSink;
        this.localSinkRemoved = localSinkRemoved;
    }

    public boolean isLocal() { return localSink != null; }

    /** Register a local peer. Each writes to {@link #localSink}. */
    public void registerLocal(int playerId, String label) {
        // Registering a player id twice does nothing.
        if (idToEndpoint.containsKey(playerId)) return;
        Consumer<byte[]> sink =
            bytes -> localSink.accept(Protocol.wrap(playerId, bytes));
        Controls e = new Controls(nextId.getAndIncrement(), sink);
        e.label = label;
        // The attacher must be set before registering; endpoints registered earlier are never
        // attached.
        if (attacher != null) {
            Consumer<byte[]> deliver =
                bytes -> { if (e.isConnected()) outbox.add(new Controls.Account(e, bytes)); };
            attacher.attach(playerId, e, sink, deliver);
        }
        idToEndpoint.put(playerId, e);
        endpointToId.put(e.id, playerId);
        endpoints.add(e);
        newEndpoints.add(e);
    }

    public Controls createEndpoint(Consumer<byte[]> sink) {
        Controls e = new Controls(nextId.getAndIncrement(), sink);
        endpoints.add(e);
        localEndpoints.add(e);
        return e;
    }

    public void enqueueFor(Controls e, byte[] bytes) {
        outbox.add(new Controls.Account(e, bytes));
    }

    public void removeLocal(int playerId) {
        Controls e = idToEndpoint.remove(playerId);
        if (e == null) return;
        endpoints.remove(e);
        endpointToId.remove(e.id);
        e.close();
        // A frame with null bytes follows the close; consumers of outbox must accept a null
        // payload.
        outbox.add(new Controls.Account(e, null));
    }

    /** Deliver a wrapped client message to a local relay endpoint. */
    public void deliverLocal(int sourcePlayerId, byte[] bytes) {
        Controls e = idToEndpoint.get(sourcePlayerId);
        if (e == null || !e.isConnected()) return;
        Session session = e.session();
        // An attached session takes the bytes directly. Otherwise they are queued as a raw frame.
        if (session != null) session.onPacket(bytes); else outbox.add(new Controls.Account(e, bytes));
    }

    /**
     * A live view of the mapping, not a copy.
     */
    public Collection<Controls> listEndpoints() { return idToEndpoint.values(); }

    public int idOf(int playerId) {
        Controls e = idToEndpoint.get(playerId);
        return e == null ? -1 : e.id;
    }

    public int mappedId(int endpointId) {
        return endpointToId.getOrDefault(endpointId, -1);
    }

    public int localPort() {
        // 0 for an in-process hub, which has no listener.
        return serverSocket != null ? serverSocket.getLocalPort() : 0;
    }

    public void broadcast(PacketCodec.PacketWriter writer) {
        broadcastExcept(null, writer);
    }

    public void broadcastExcept(Controls except, PacketCodec.PacketWriter writer) {
        if (endpoints.isEmpty()) return; // fast path: no endpoints, skip work
        byte[] bytes = writer.toFramedBytes();
        // Fast path for a pure-local relay: one sink call wrapped with
        // sourcePlayerId=-1, then distribute to local endpoints in-process.
        // Any endpoint not on the relay forces the general path.
        if (localSink != null && except == null && allOnRelay()) {
            // -1 as source id is the value of Protocol.PID_NONE and PID_FORWARD.
            localSink.accept(Protocol.wrap(-1, bytes));
            for (Controls e : localEndpoints) e.send(bytes);
            return;
        }
        for (Controls e : endpoints) if (e != except) e.send(bytes);
    }

    private boolean allOnRelay() {
        for (Controls e : idToEndpoint.values()) if (e.transportKind() != Transport.Kind.RELAY) return false;
        return true;
    }

    public void removeEndpoint(Controls e) {
        endpoints.remove(e);
        localEndpoints.remove(e);
        forgetLocal(e);
        // Closes at once, unlike retireEndpoint, which closes gracefully.
        e.close();
    }

    public void retireEndpoint(Controls e) {
        endpoints.remove(e);
        localEndpoints.remove(e);
        forgetLocal(e);
        e.closeGracefully();
    }

    /** Drop an endpoint's local player mapping without touching its sockets. */
    private void forgetLocal(Controls e) {
        // A network hub has no local mappings to drop.
        if (localSink == null) return;
        Integer playerId = endpointToId.remove(e.id);
        if (playerId == null) return;
        // localSinkRemoved fires only when a mapping was actually removed.
        if (idToEndpoint.remove(playerId) != null && localSinkRemoved != null) localSinkRemoved.accept(playerId);
    }

    public void shutdown() {
        running = false;
        if (serverSocket != null) {
            try { serverSocket.close(); } catch (IOException ignored) {}
        }
        for (Controls e : endpoints) e.close();
        endpoints.clear();
        localEndpoints.clear();
    }

    /** Send {@code farewell} to the remote endpoints, retire them, and give it a moment to reach them. */
    public void shutdownWith(PacketCodec.PacketWriter farewell) {
        running = false;
        if (serverSocket != null) {
            try { serverSocket.close(); } catch (IOException ignored) {}
        }
        byte[] bytes = farewell.toFramedBytes();
        List<Controls> retiring = new ArrayList<>();
        for (Controls e : endpoints) {
            // Local and detached endpoints are closed without the farewell.
            if (localEndpoints.contains(e) || e.isDetached()) {
                e.close();
            } else {
                e.send(bytes);
                e.closeGracefully();
                retiring.add(e);
            }
        }
        endpoints.clear();
        localEndpoints.clear();
        // Wait up to 300 ms for the retiring endpoints to disconnect.
        long deadline = System.nanoTime() + 300_000_000L;
        while (System.nanoTime() < deadline && retiring.stream().anyMatch(Controls::isConnected)) {
            // On interrupt, the flag is restored and the wait ends early.
            try { Thread.sleep(5); } catch (InterruptedException ex) { Thread.currentThread().interrupt(); break; }
        }
    }
}
