package org.example.portmap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * One connection endpoint: a socket that carries length-prefixed frames, or an in-process sink
 * (a relayed or local peer). What a socket receives is queued as {@link Account}s; a frame with
 * no data marks the closed connection.
 */
public class Controls implements Transport {
    public final int id;
    public String label = "";
    private final Socket socket;
    private final OutputStream out;
    private final Consumer<byte[]> sink;
    private volatile boolean open = true;
    private volatile Transport transport;
    private volatile Predicate<byte[]> unreliable = data -> false;
    private final AtomicLong sent = new AtomicLong();
    private final AtomicLong received = new AtomicLong();

    /** What a connection hands on: the sender and the frame body, or no body once it closed. */
    public interface Inbound {
        PacketReader packet();
        String failure();
    }

    public static class Account implements Inbound {
        private final Controls controls;
        private final byte[] data;

        public Account(Controls controls, byte[] data) {
            this.controls = controls;
            this.data = data;
        }

        public Controls controls() { return controls; }

        public byte[] data() { return data; }

        /** Null for the mark of a closed connection. */
        public Transport transport() { return data == null ? null : controls; }

        public PacketReader reader() { return new PacketReader(data); }

        @Override public PacketReader packet() { return reader(); }

        @Override public String failure() { return data == null ? "disconnected" : null; }
    }

    /** Reads frames from the socket on a daemon thread into {@code inbox}. */
    public Controls(Socket socket, int id, Queue<? super Account> inbox) throws IOException {
        this.id = id;
        this.socket = socket;
        this.sink = null;
        socket.setTcpNoDelay(true);
        this.out = socket.getOutputStream();
        label = String.valueOf(socket.getRemoteSocketAddress());
        DataInputStream in = new DataInputStream(socket.getInputStream());
        Thread reader = new Thread(() -> {
            try {
                while (open) {
                    int length = in.readInt();
                    if (length < 1 || length > Protocol.MAX_TOTAL_BYTES) throw new IOException("bad frame length " + length);
                    byte[] body = new byte[length];
                    in.readFully(body);
                    received.incrementAndGet();
                    inbox.add(new Account(this, body));
                }
            } catch (IOException ignored) {
                // the peer left or the socket was closed here
            }
            close();
            inbox.add(new Account(this, null));
        }, "net-read-" + id);
        reader.setDaemon(true);
        reader.start();
    }

    /** An endpoint without a socket: every frame sent goes to {@code sink}. */
    public Controls(int id, Consumer<byte[]> sink) {
        this.id = id;
        this.socket = null;
        this.out = null;
        this.sink = sink;
    }

    /** Sends one framed packet (length prefix included). */
    @Override
    public void send(byte[] framed, SendMode mode) {
        if (!open) return;
        Transport bound = transport;
        sent.incrementAndGet();
        if (bound != null) {
            bound.send(framed, mode);
        } else if (sink != null) {
            sink.accept(framed);
        } else {
            try {
                synchronized (out) {
                    out.write(framed);
                    out.flush();
                }
            } catch (IOException e) {
                close();
            }
        }
    }

    @Override
    public void send(byte[] framed) {
        send(framed, unreliable.test(framed) ? SendMode.UNRELIABLE : SendMode.RELIABLE);
    }

    public void send(PacketCodec.PacketWriter packet) {
        send(packet.toFramedBytes());
    }

    public void write(PacketCodec.PacketWriter packet) {
        send(packet);
    }

    /**
     * Hands this endpoint's traffic to another transport (a direct session); the packets that
     * {@code unreliable} picks (snapshots) may be dropped there, all others arrive in order.
     */
    public void bind(Transport transport, Predicate<byte[]> unreliable) {
        this.unreliable = unreliable;
        this.transport = transport;
    }

    /** The remote socket address, null without a socket. */
    public InetSocketAddress address() {
        return socket == null ? null : (InetSocketAddress) socket.getRemoteSocketAddress();
    }

    public Transport transport() { return transport; }

    public Session session() { return transport instanceof Session s ? s : null; }

    /** The direct path bound to this endpoint, null without one. */
    public PeerLink link() { return transport instanceof PeerLink l ? l : null; }

    public Kind linkKind() { return transportKind(); }

    @Override public boolean isConnected() { return open; }

    public boolean isOpen() { return open; }

    /** Without a socket of its own: a relayed or in-process peer. */
    public boolean isDetached() { return socket == null; }

    @Override
    public void close() {
        open = false;
        Transport bound = transport;
        if (bound != null) bound.close();
        if (socket != null) {
            try { socket.close(); } catch (IOException ignored) {}
        }
    }

    /** Stops sending but lets what was written reach the peer; the reader closes once the peer hangs up. */
    public void closeGracefully() {
        if (socket == null) { close(); return; }
        try {
            socket.shutdownOutput();
        } catch (IOException e) {
            close();
        }
    }

    @Override
    public Kind transportKind() {
        Transport bound = transport;
        return bound != null ? bound.transportKind() : socket != null ? Kind.TCP : Kind.RELAY;
    }

    @Override
    public Stats stats() {
        Transport bound = transport;
        return bound != null ? bound.stats() : new Stats(sent.get(), received.get(), 0, -1);
    }

    public String describe() {
        return "#" + id + " " + label;
    }

    @Override public String toString() { return describe(); }
}
