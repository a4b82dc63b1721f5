package org.example.portmap;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * The traffic with one peer over the direct UDP path of a {@link Link} while it works, and over
 * the relay when it doesn't. Reliable messages are cut into numbered fragments that arrive once
 * and in order whichever way each one went: over UDP they are acknowledged and sent again when
 * lost; when the path falls silent, everything unacknowledged goes over the relay. An unreliable
 * message is handed on only after the reliable ones sent before it, and never after a newer one.
 *
 * <p>Packet: kind(1) from(8) to(8), the sending and the addressed session, then per kind.
 * {@link #send} takes framed packets, {@link #onPacket} relay bodies; {@code deliver} gets bodies.</p>
 */
public class Session implements Transport {
    static final int DATA = 1, ACK = 2, UNRELIABLE = 3, PING = 4, PONG = 5;
    static final int HEADER_SIZE = 17;
    static final int MAX_FRAGMENT = 1150;
    static final int WINDOW_BYTES = 256 * 1024;
    static final long PING_MS = 100;
    /** Without a UDP packet from the peer for this long, traffic moves to the relay. */
    static final long DIRECT_TIMEOUT_MS = 1000;
    private static final AtomicLong LAST_ID = new AtomicLong();

    /** Keeps the traffic on the relay even where the direct path works. */
    public volatile boolean forceRelay;
    final Link link;
    final int peerId;
    private final Consumer<byte[]> relay;
    private final Consumer<byte[]> deliver;
    private final Consumer<String> log;
    private final long id = LAST_ID.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis() << 8));
    private long peerSession;
    private final ConcurrentLinkedQueue<byte[]> udpIn = new ConcurrentLinkedQueue<>();
    private boolean closed;

    // sending
    private record Fragment(int seq, byte[] packet, long[] sentAt) {}
    private int nextSeq;
    private int messagesSent;
    private int unreliableSent;
    private final ArrayDeque<Fragment> waiting = new ArrayDeque<>();
    private final TreeMap<Integer, Fragment> inFlight = new TreeMap<>();
    private long inFlightBytes;

    // receiving
    private int expected;
    private final Map<Integer, byte[]> early = new HashMap<>();
    private final ByteArrayOutputStream assembling = new ByteArrayOutputStream();
    private int messagesDelivered;
    private final List<Integer> toAck = new ArrayList<>();
    private int lastUnreliable = -1;
    private int pendingSeq = -1, pendingMark;
    private byte[] pendingUnreliable;

    // path
    private long lastHeard = Long.MIN_VALUE / 2, lastPing;
    private boolean direct;
    private long directLostAt;
    private int rttMs = -1;
    private long packetsSent, packetsReceived, retransmits;

    public Session(Link link, int peerId, Consumer<byte[]> relay, Consumer<byte[]> deliver, Consumer<String> log) {
        this.link = link;
        this.peerId = peerId;
        this.relay = relay;
        this.deliver = deliver;
        this.log = log;
        link.attach(peerId, this);
    }

    /** Called by the link's reader thread; handled on the next {@link #tick}. */
    void receiveUdp(byte[] payload) {
        udpIn.add(payload);
    }

    public synchronized boolean isDirect() {
        Link.Punch punch = link.punch(peerId);
        return !closed && !forceRelay && punch != null && punch.state() == Link.PunchState.OPEN
                && Link.nowMs() - lastHeard < DIRECT_TIMEOUT_MS;
    }

    @Override
    public synchronized void send(byte[] framed, SendMode mode) {
        if (closed) return;
        int length = framed.length - Protocol.LENGTH_PREFIX_SIZE;
        if (mode == SendMode.UNRELIABLE) {
            ByteBuffer packet = header(UNRELIABLE, 8 + length).putInt(messagesSent).putInt(unreliableSent++)
                    .put(framed, Protocol.LENGTH_PREFIX_SIZE, length);
            if (!(direct && length <= MAX_FRAGMENT && udp(packet.array()))) toRelay(packet.array());
            return;
        }
        messagesSent++;
        for (int offset = 0; offset < length || offset == 0; offset += MAX_FRAGMENT) {
            int size = Math.min(MAX_FRAGMENT, length - offset);
            boolean last = offset + size >= length;
            ByteBuffer packet = header(DATA, 5 + size).putInt(nextSeq).put((byte) (last ? 1 : 0))
                    .put(framed, Protocol.LENGTH_PREFIX_SIZE + offset, size);
            waiting.add(new Fragment(nextSeq++, packet.array(), new long[1]));
            if (last) break;
        }
        pump();
    }

    /** A packet that came over the relay. */
    public synchronized void onPacket(byte[] body) {
        if (!closed) handle(body, false);
    }

    /** Handles what UDP brought, moves traffic between the paths, sends again what was lost. */
    public synchronized void tick() {
        if (closed) return;
        for (byte[] payload; (payload = udpIn.poll()) != null; ) handle(payload, true);
        long now = Link.nowMs();
        boolean nowDirect = isDirect();
        if (nowDirect != direct) {
            direct = nowDirect;
            directLostAt = direct ? 0 : now;
            log.accept(direct ? "direct over UDP" : "UDP path silent, falling back to the relay");
        }
        pump();
        if (direct) {
            long timeout = rttMs < 0 ? 250 : Math.max(40, rttMs * 2L + 20);
            for (Fragment fragment : inFlight.values()) {
                if (now - fragment.sentAt()[0] > timeout) {
                    retransmits++;
                    fragment.sentAt()[0] = now;
                    udp(fragment.packet());
                }
            }
        }
        sendAcks();
        if (now - lastPing >= PING_MS) {
            lastPing = now;
            udp(header(PING, 8).putLong(System.nanoTime()).array());
        }
    }

    /** Sends what waits: over UDP within the window while direct, else all of it (and all unacknowledged) over the relay. */
    private void pump() {
        if (direct) {
            while (!waiting.isEmpty() && inFlightBytes < WINDOW_BYTES) {
                Fragment fragment = waiting.poll();
                fragment.sentAt()[0] = Link.nowMs();
                inFlight.put(fragment.seq(), fragment);
                inFlightBytes += fragment.packet().length;
                udp(fragment.packet());
            }
            return;
        }
        for (Fragment fragment : inFlight.values()) toRelay(fragment.packet());
        inFlight.clear();
        inFlightBytes = 0;
        for (Fragment fragment; (fragment = waiting.poll()) != null; ) toRelay(fragment.packet());
    }

    private void sendAcks() {
        if (toAck.isEmpty()) return;
        for (int start = 0; start < toAck.size(); start += 256) {
            List<Integer> part = toAck.subList(start, Math.min(toAck.size(), start + 256));
            ByteBuffer packet = header(ACK, 6 + part.size() * 4).putInt(expected).putShort((short) part.size());
            for (int seq : part) packet.putInt(seq);
            udp(packet.array());
        }
        toAck.clear();
    }

    private ByteBuffer header(int kind, int bodySize) {
        return ByteBuffer.allocate(HEADER_SIZE + bodySize).put((byte) kind).putLong(id).putLong(peerSession);
    }

    private boolean udp(byte[] packet) {
        packetsSent++;
        return link.send(peerId, packet);
    }

    private void toRelay(byte[] packet) {
        packetsSent++;
        byte[] framed = new byte[Protocol.LENGTH_PREFIX_SIZE + packet.length];
        Protocol.writeInt(framed, 0, packet.length);
        System.arraycopy(packet, 0, framed, Protocol.LENGTH_PREFIX_SIZE, packet.length);
        relay.accept(framed);
    }

    private void handle(byte[] data, boolean viaUdp) {
        if (data.length < HEADER_SIZE) return;
        ByteBuffer in = ByteBuffer.wrap(data);
        int kind = in.get();
        long from = in.getLong(), to = in.getLong();
        if (viaUdp) lastHeard = Link.nowMs();
        if (from < peerSession) return; // a late packet of the peer's earlier session
        if (from > peerSession) {
            if (peerSession != 0) {
                // what was sent to the peer's earlier session is dropped; numbering starts over for the new one
                nextSeq = messagesSent = unreliableSent = 0;
                waiting.clear();
                inFlight.clear();
                inFlightBytes = 0;
            }
            // the peer started afresh: so does what is received from it
            peerSession = from;
            expected = 0;
            early.clear();
            assembling.reset();
            messagesDelivered = 0;
            lastUnreliable = pendingSeq = -1;
            pendingUnreliable = null;
            toAck.clear();
        }
        packetsReceived++;
        if ((kind == DATA || kind == UNRELIABLE) && to != 0 && to != id) return; // numbered for an earlier session of ours
        switch (kind) {
            case DATA -> {
                int seq = in.getInt();
                if (viaUdp) toAck.add(seq);
                if (seq >= expected) early.putIfAbsent(seq, Arrays.copyOfRange(data, in.position(), data.length));
                for (byte[] fragment; (fragment = early.remove(expected)) != null; expected++) {
                    assembling.write(fragment, 1, fragment.length - 1);
                    if (fragment[0] == 1) {
                        deliver.accept(assembling.toByteArray());
                        assembling.reset();
                        messagesDelivered++;
                        if (pendingUnreliable != null && messagesDelivered >= pendingMark) deliverUnreliable();
                    }
                }
            }
            case UNRELIABLE -> {
                int mark = in.getInt(), seq = in.getInt();
                if (seq <= lastUnreliable || seq <= pendingSeq) return;
                pendingSeq = seq;
                pendingMark = mark;
                pendingUnreliable = Arrays.copyOfRange(data, in.position(), data.length);
                if (messagesDelivered >= mark) deliverUnreliable();
            }
            case ACK -> {
                if (to != id) return;
                int cumulative = in.getInt();
                int count = in.getShort() & 0xFFFF;
                for (Iterator<Fragment> it = inFlight.headMap(cumulative).values().iterator(); it.hasNext(); ) {
                    inFlightBytes -= it.next().packet().length;
                    it.remove();
                }
                for (int i = 0; i < count; i++) {
                    Fragment acked = inFlight.remove(in.getInt());
                    if (acked != null) inFlightBytes -= acked.packet().length;
                }
            }
            case PING -> {
                if (viaUdp) udp(header(PONG, 8).putLong(in.getLong()).array());
            }
            case PONG -> {
                if (to == id) rttMs = (int) ((System.nanoTime() - in.getLong()) / 1_000_000);
            }
            default -> { }
        }
    }

    private void deliverUnreliable() {
        lastUnreliable = pendingSeq;
        byte[] body = pendingUnreliable;
        pendingUnreliable = null;
        deliver.accept(body);
    }

    /** When the direct path was lost (ms of the nanoTime clock), 0 while it holds or before it ever did. */
    public synchronized long directLostAt() { return directLostAt; }

    /** The rtt last measured on the direct path, -1 before a measurement. */
    synchronized int rttMs() { return rttMs; }

    @Override public synchronized boolean isConnected() { return !closed; }

    @Override
    public synchronized void close() {
        closed = true;
        link.detach(peerId, this);
        waiting.clear();
        inFlight.clear();
    }

    @Override public Kind transportKind() { return isDirect() ? Kind.UDP : Kind.RELAY; }

    @Override
    public synchronized Stats stats() {
        return new Stats(packetsSent, packetsReceived, retransmits, rttMs);
    }

    @Override
    public synchronized String toString() {
        return (direct ? "direct" : "relay") + ", " + packetsSent + " packets out, " + packetsReceived + " in, "
                + retransmits + " sent again, rtt " + rttMs + " ms";
    }
}
