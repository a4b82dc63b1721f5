package org.example.portmap;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * One UDP socket shared by the direct paths to several peers. {@link #connect} starts punching
 * towards the candidate addresses that the server brokered; only a packet from one of those
 * addresses that bears the pair's token opens the path, and data is taken only from the address
 * that opened it. {@link #blocked}, {@link #lossRate} and {@link #delayMs} let a test break,
 * thin out or slow down the path.
 *
 * <p>Datagram: magic(2) type(1) token(8), then for data the {@link Session}'s packet.</p>
 */
public class Link {
    public enum PunchState { PUNCHING, OPEN, FAILED }

    static final int MAGIC = 17223;
    static final int TYPE_PROBE = 3;
    static final int TYPE_PROBE_ACK = 4;
    static final int TYPE_DATA = 5;
    static final int HEADER_SIZE = 11;
    /** Punching gives up after this long; it then goes on probing slowly until the path opens. */
    static final long GIVE_UP_MS = 5000;
    static final long PROBE_MS = 100;
    static final long SLOW_PROBE_MS = 1000;

    /** Drops every packet both ways. */
    public volatile boolean blocked;
    /** Share of sent packets dropped. */
    public volatile double lossRate;
    /** Delay added to every sent packet. */
    public volatile long delayMs;
    /** Sends nothing any more (a host that vanished); what comes in is still read. */
    public volatile boolean vanished;
    /** Datagrams that came in (not blocked). */
    public final AtomicLong received = new AtomicLong();

    /** The path to one peer. */
    public static final class Punch {
        public final int peerId;
        public final long token;
        final List<InetSocketAddress> candidates = new ArrayList<>();
        final long startedAt = nowMs();
        volatile InetSocketAddress address;
        volatile PunchState state = PunchState.PUNCHING;
        long lastProbe;

        Punch(int peerId, long token) {
            this.peerId = peerId;
            this.token = token;
        }

        public PunchState state() { return state; }

        /** The address the path opened on, null before. */
        public InetSocketAddress address() { return address; }
    }

    private final DatagramSocket socket;
    final Consumer<String> log;
    private final Map<Integer, Punch> punches = new ConcurrentHashMap<>();
    private final Map<Integer, Session> sessions = new ConcurrentHashMap<>();
    private final ScheduledExecutorService timer;
    private final Random random = new Random();

    public Link(int port, Consumer<String> log) throws IOException {
        this.log = log;
        socket = new DatagramSocket(port);
        socket.setReceiveBufferSize(4 << 20);
        socket.setSendBufferSize(4 << 20);
        timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "link-timer");
            t.setDaemon(true);
            return t;
        });
        timer.scheduleWithFixedDelay(this::probe, PROBE_MS, PROBE_MS / 2, TimeUnit.MILLISECONDS);
        Thread reader = new Thread(this::receiveLoop, "link-read");
        reader.setDaemon(true);
        reader.start();
    }

    public int localPort() { return socket.getLocalPort(); }

    /** Starts (or restarts) punching towards {@code peerId}, whose packets must bear {@code token}. */
    public void connect(int peerId, long token, List<BigEndianShorts.PendingMessage> candidates) {
        Punch punch = new Punch(peerId, token);
        for (BigEndianShorts.PendingMessage candidate : candidates) punch.candidates.add(candidate.address());
        punches.put(peerId, punch);
        log.accept("punching to peer " + peerId + " at " + punch.candidates);
    }

    public Punch punch(int peerId) { return punches.get(peerId); }

    void attach(int peerId, Session session) { sessions.put(peerId, session); }

    void detach(int peerId, Session session) { sessions.remove(peerId, session); }

    /** Sends a session packet on the open path; false while there is none. */
    boolean send(int peerId, byte[] payload) {
        Punch punch = punches.get(peerId);
        InetSocketAddress to = punch == null ? null : punch.address;
        if (to == null) return false;
        byte[] packet = new byte[HEADER_SIZE + payload.length];
        header(packet, TYPE_DATA, punch.token);
        System.arraycopy(payload, 0, packet, HEADER_SIZE, payload.length);
        transmit(packet, to);
        return true;
    }

    static void header(byte[] packet, int type, long token) {
        BigEndianShorts.writeShort(packet, 0, MAGIC);
        packet[2] = (byte) type;
        BigEndianShorts.writeLong(packet, 3, token);
    }

    void transmit(byte[] packet, SocketAddress to) {
        if (blocked || vanished || (lossRate > 0 && random.nextDouble() < lossRate)) return;
        long delay = delayMs;
        if (delay > 0) {
            timer.schedule(() -> rawSend(packet, to), delay, TimeUnit.MILLISECONDS);
        } else {
            rawSend(packet, to);
        }
    }

    private void rawSend(byte[] packet, SocketAddress to) {
        try {
            socket.send(new DatagramPacket(packet, packet.length, to));
        } catch (IOException e) {
            // a lost datagram; the session sends again
        }
    }

    private void receiveLoop() {
        byte[] buffer = new byte[65536];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                continue;
            }
            if (blocked) continue;
            received.incrementAndGet();
            int length = packet.getLength();
            if (length < HEADER_SIZE || BigEndianShorts.readShort(buffer, 0) != MAGIC) continue;
            long token = BigEndianShorts.readLong(buffer, 3);
            InetSocketAddress from = (InetSocketAddress) packet.getSocketAddress();
            if (buffer[2] > TYPE_DATA) {
                received(buffer, length, from);
                continue;
            }
            Punch punch = null;
            for (Punch p : punches.values()) if (p.token == token) punch = p;
            if (punch == null) continue;
            int type = buffer[2];
            if (type == TYPE_DATA) {
                Session session = sessions.get(punch.peerId);
                if (session != null && from.equals(punch.address)) {
                    byte[] payload = new byte[length - HEADER_SIZE];
                    System.arraycopy(buffer, HEADER_SIZE, payload, 0, payload.length);
                    session.receiveUdp(payload);
                }
            } else if ((type == TYPE_PROBE || type == TYPE_PROBE_ACK)
                    && (punch.candidates.contains(from) || from.equals(punch.address))) {
                if (punch.state != PunchState.OPEN) {
                    log.accept("path to peer " + punch.peerId + " open via " + from
                            + " after " + (nowMs() - punch.startedAt) + " ms");
                }
                punch.address = from;
                punch.state = PunchState.OPEN;
                if (type == TYPE_PROBE) {
                    byte[] ack = new byte[HEADER_SIZE];
                    header(ack, TYPE_PROBE_ACK, token);
                    transmit(ack, from);
                }
            }
        }
    }

    /** A packet of a type the link itself doesn't handle. */
    void received(byte[] buffer, int length, InetSocketAddress from) {}

    /** Keeps only the paths to these peers. */
    public void setPeers(List<Integer> peers) {
        punches.keySet().retainAll(peers);
    }

    /** Probes the candidates of every path not yet open: fast at first, slowly once punching gave up. */
    private void probe() {
        long now = nowMs();
        for (Punch punch : punches.values()) {
            if (punch.state == PunchState.OPEN) continue;
            if (punch.state == PunchState.PUNCHING && now - punch.startedAt > GIVE_UP_MS) {
                punch.state = PunchState.FAILED;
                log.accept("punching to peer " + punch.peerId + " gave up after " + (now - punch.startedAt) + " ms; relay only");
            }
            if (now - punch.lastProbe < (punch.state == PunchState.FAILED ? SLOW_PROBE_MS : PROBE_MS)) continue;
            punch.lastProbe = now;
            byte[] probe = new byte[HEADER_SIZE];
            header(probe, TYPE_PROBE, punch.token);
            for (InetSocketAddress candidate : punch.candidates) transmit(probe, candidate);
        }
    }

    public void close() {
        timer.shutdownNow();
        socket.close();
    }

    static long nowMs() {
        return System.nanoTime() / 1_000_000;
    }
}
