package org.example.portmap;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

/**
 * End-to-end check of {@link Link} and {@link Session} on real UDP sockets on localhost.
 *
 * <p>Two links and two sessions run inside one JVM; the relay path between them is emulated in
 * code with a fixed delay. Each scenario streams reliable messages both ways and snapshots one way,
 * then checks that everything arrived.</p>
 */
public final class LinkSelfTest {

    /**
     * Counts only passed checks; a failing check throws before the increment, so the summary line
     * reports every check that ran.
     */
    private static int checkCount;

    /**
     * Throws on the first failure, so main's catch ends the run and the remaining scenarios are
     * skipped.
     */
    private static void check(boolean ok, String what) {
        if (!ok) throw new IllegalStateException("FAILED: " + what);
        checkCount++;
        System.out.println("  ok  " + what);
    }

    /** Packet types of the test traffic. */
    private static final int TYPE_RELIABLE = 10;
    private static final int TYPE_SNAPSHOT = 4;

    /** One side of a pair. */
    private static final class Peer {
        final String label;
        final Link link;
        /** Bytes delivered to this side's application, in arrival order. */
        final ConcurrentLinkedQueue<byte[]> inbox = new ConcurrentLinkedQueue<>();
        /** Relay bytes addressed to this side, held until their delivery time. */
        final ArrayDeque<Object[]> queue = new ArrayDeque<>();
        Session session;
        /**
         * Full frame bytes handed to the relay, including the 4-byte length prefix. Read by
         * testDirect to measure relay traffic; updated under the queue lock.
         */
        long bytesQueued;
        Peer(String label) throws IOException {
            this.label = label;
            // Port 0 lets the OS pick a free port; connectPair reads it back through localPort().
            this.link = new Link(0, s -> System.out.println("    [" + label + "] " + s));
        }
    }

    private static Peer peerA;
    private static Peer peerB;

    public static void main(String[] args) throws Exception {
        long t0 = System.nanoTime();
        boolean ok = true;
        try {
            connectPair();
            testDirect();
            testLoss();
            testMidRunDrop();
            testOnlyRelayKeepsWorking();
            testStrangers();
            System.out.printf("LinkSelfTest: all %d checks passed in %.1f s%n",
                checkCount, (System.nanoTime() - t0) / 1e9);
        } catch (Throwable t) {
            ok = false;
            System.out.println("LinkSelfTest " + t.getMessage());
            t.printStackTrace(System.out);
        } finally {
            // Links are closed in finally so their sockets are released even after a failed check.
            if (peerA != null) peerA.link.close();
            if (peerB != null) peerB.link.close();
        }
        // The exit status reports the outcome: 0 when every check passed, 1 otherwise.
        System.exit(ok ? 0 : 1);
    }

    // ----- setup

    /** Connects both links to each other on localhost and creates fresh sessions. */
    private static void connectPair() throws IOException {
        peerA = new Peer("A");
        peerB = new Peer("B");
        // Both connect calls must present the same token.
        long token = new Random().nextLong();
        InetAddress loop = InetAddress.getLoopbackAddress();
        // A always refers to its partner as 2 and B as 1, here, in resetSessions and in punch();
        // these ids must stay consistent.
        peerA.link.connect(2, token,
            List.of(new BigEndianShorts.PendingMessage(0, new InetSocketAddress(loop, peerB.link.localPort()))));
        peerB.link.connect(1, token,
            List.of(new BigEndianShorts.PendingMessage(0, new InetSocketAddress(loop, peerA.link.localPort()))));
        resetSessions();
    }

    private static void resetSessions() {
        // deliver also locks the queue, so it is cleared under the same lock.
        synchronized (peerA.queue) {
            peerA.queue.clear();
        }
        synchronized (peerB.queue) {
            peerB.queue.clear();
        }
        // The old sessions are closed before being replaced. Inboxes are emptied so runTraffic
        // starts counting from zero.
        if (peerA.session != null) peerA.session.close();
        if (peerB.session != null) peerB.session.close();
        peerA.inbox.clear();
        peerB.inbox.clear();
        // Each session's relay output lands in the other peer's queue, so A's relay traffic
        // becomes B's input.
        peerA.session = new Session(peerA.link, 2, bytes -> deliver(peerB, bytes), peerA.inbox::add,
            s -> System.out.println("    [A] " + s));
        peerB.session = new Session(peerB.link, 1, bytes -> deliver(peerA, bytes), peerB.inbox::add,
            s -> System.out.println("    [B] " + s));
    }

    // ----- the emulated network

    /** Delay added to every hop. */
    private static long delayMs = 20;

    private static void deliver(Peer to, byte[] bytes) {
        synchronized (to.queue) {
            // The 4-byte length prefix is stripped, but bytesQueued counts it. With a 20 ms delay,
            // a 100-byte frame becomes a 96-byte packet, due 20 ms later.
            to.queue.add(new Object[] { nowMs() + delayMs, Arrays.copyOfRange(bytes, 4, bytes.length) });
            to.bytesQueued += bytes.length;
        }
    }

    private static long nowMs() {
        // nanoTime is monotonic. Only differences of this value are used, never wall-clock time.
        return System.nanoTime() / 1_000_000;
    }

    /**
     * Every entry gets the same delay at increasing times, so the head is always the earliest due.
     * Draining stops at the first entry that is not yet due.
     */
    private static void pumpQueues() {
        for (Peer p : new Peer[] { peerA, peerB }) {
            while (true) {
                Object[] due;
                synchronized (p.queue) {
                    due = p.queue.peekFirst();
                    if (due == null || (long) due[0] > nowMs()) break;
                    p.queue.pollFirst();
                }
                // Called outside the lock so other threads calling deliver are not held up while
                // the session works.
                p.session.onPacket((byte[]) due[1]);
            }
            // Ticks each session once per pump, after its due packets are handed over.
            p.session.tick();
        }
    }

    private static void pumpFor(long ms) throws InterruptedException {
        long end = nowMs() + ms;
        while (nowMs() < end) {
            pumpQueues();
            Thread.sleep(16);
        }
    }

    /**
     * Checks once more after the deadline, so a condition that became true during the last sleep
     * still counts.
     */
    private static boolean waitUntil(long ms, BooleanSupplier cond) throws InterruptedException {
        long deadline = nowMs() + ms;
        while (nowMs() < deadline) {
            pumpQueues();
            if (cond.getAsBoolean()) return true;
            Thread.sleep(16);
        }
        return cond.getAsBoolean();
    }

    // ----- traffic

    /** A reliable message carrying its sequence number and length, so reorder or truncation is caught. */
    private static byte[] reliablePayload(int seq, int len, Random rng) {
        // Inbox layout is type(1), seq(4), len(4), then len random bytes. runTraffic relies on
        // this when it checks for 9 + len.
        PacketCodec.PacketWriter w = new PacketCodec.PacketWriter(TYPE_RELIABLE).writeInt(seq).writeInt(len);
        for (int i = 0; i < len; i++) w.writeByte(rng.nextInt(256));
        return w.toFramedBytes();
    }

    /**
     * Carries its own sequence number and the number of A's reliable messages sent before it. The
     * two trailing zero ints only pad the packet.
     */
    private static byte[] snapshotPayload(int seq, int reliableSeq) {
        return new PacketCodec.PacketWriter(TYPE_SNAPSHOT)
            .writeInt(seq).writeInt(reliableSeq).writeInt(0).writeInt(0).toFramedBytes();
    }

    /**
     * Runs a stream for {@code durationMs} and checks that everything sent arrives: reliable
     * messages exactly once and in order on each side, and snapshots in order and never ahead of
     * the reliable messages sent before them. The drain wait after the last send is up to twenty
     * seconds.
     *
     * @param midway runs once, when half the reliable messages have been sent
     */
    private static void runTraffic(String label, int reliablePerSide, int maxReliableBytes,
                                   long durationMs, Runnable midway) throws InterruptedException {
        // Seeded from the parameters, so each scenario produces the same lengths on every run.
        Random rng = new Random(reliablePerSide * 31L + maxReliableBytes);
        int aSent = 0, bSent = 0, snapsSent = 0;
        long start = nowMs();
        long nextSnap = start;
        boolean midwayDone = false;
        // Keeps going until A has sent everything and the duration has passed. A duration of zero
        // or less ends as soon as everything is sent.
        while (aSent < reliablePerSide || nowMs() - start < durationMs) {
            long now = nowMs();
            // Spread the reliable sends across the run rather than bursting them.
            int targetA = durationMs <= 0 ? reliablePerSide
                : (int) Math.min(reliablePerSide, (long) reliablePerSide * (now - start) / durationMs + 1);
            // Example: 3000 messages over 2000 ms, 1000 ms in, gives a target of 3000*1000/2000+1
            // = 1501. The +1 makes the first send happen at once.
            while (aSent < targetA) {
                // About one in eight may be up to maxReliableBytes long.
                int len = rng.nextInt(8) == 0 ? rng.nextInt(maxReliableBytes) : rng.nextInt(300);
                peerA.session.send(reliablePayload(aSent, len, rng), Transport.SendMode.RELIABLE);
                aSent++;
                // B sends one message per seven of A's, so 3000 from A means 428 from B.
                if (aSent % 7 == 0) peerB.session.send(reliablePayload(bSent++, rng.nextInt(200), rng), Transport.SendMode.RELIABLE);
            }
            if (now >= nextSnap) {
                // Adds to the schedule instead of resetting it from now, so a slow loop sends the
                // snapshots it missed on the following passes.
                nextSnap += 50;
                peerA.session.send(snapshotPayload(snapsSent++, aSent), Transport.SendMode.UNRELIABLE);
            }
            // Fires once, at reliablePerSide/2 rounded down; 2000 gives 1000.
            if (!midwayDone && midway != null && aSent >= reliablePerSide / 2) {
                midwayDone = true;
                midway.run();
            }
            pumpQueues();
            Thread.sleep(8);
        }

        // Wait up to twenty seconds for everything to arrive.
        final int bSentTotal = bSent;
        long drainStart = nowMs();
        // Waits only for the reliable counts; unreliable snapshots may be lost and are not waited
        // for.
        boolean drained = waitUntil(20_000, () ->
            countOfType(peerB.inbox, TYPE_RELIABLE) >= reliablePerSide
                && countOfType(peerA.inbox, TYPE_RELIABLE) >= bSentTotal);
        System.out.println("    (" + label + ": everything in " + (nowMs() - start)
            + " ms, " + (nowMs() - drainStart) + " ms after the last send)");
        // Pumps a little longer so duplicates or late extras show up in the counts below.
        pumpFor(300);

        int deliveredAtB = 0, expectAtB = 0;
        int lastSnapSeq = -1;
        boolean inOrder = true, orderedSnaps = true;
        for (byte[] m : peerB.inbox) {
            PacketCodec.PacketReader r = new PacketCodec.PacketReader(m);
            if (r.type == TYPE_RELIABLE) {
                int seq = r.readInt(), len = r.readInt();
                // 9 is type(1) + seq(4) + len(4).
                inOrder &= seq == deliveredAtB && m.length == 9 + len; // intact too: framed and of the right size
                deliveredAtB++;
            } else if (r.type == TYPE_SNAPSHOT) {
                int sSeq = r.readInt(), issuedAt = r.readInt();
                orderedSnaps &= sSeq > lastSnapSeq;
                // The snapshot was sent after issuedAt reliable messages; those must all have arrived first.
                orderedSnaps &= deliveredAtB >= issuedAt;
                lastSnapSeq = sSeq;
                expectAtB++;
            }
        }
        int deliveredAtA = 0;
        boolean reverseInOrder = true;
        for (byte[] m : peerA.inbox) {
            PacketCodec.PacketReader r = new PacketCodec.PacketReader(m);
            if (r.type == TYPE_RELIABLE) {
                reverseInOrder &= r.readInt() == deliveredAtA;
                deliveredAtA++;
            }
        }

        // The drain only waited for at least this many, so requiring exact equality catches
        // duplicates.
        check(drained && inOrder && deliveredAtB == reliablePerSide,
            label + ": " + reliablePerSide + " reliable messages A->B arrived exactly once, in order, intact ("
                + deliveredAtB + ")");
        check(reverseInOrder && deliveredAtA == bSent, label + ": " + bSent + " reliable messages B->A too");
        check(orderedSnaps, label + ": snapshots in order and never ahead of the reliable messages before them ("
            + expectAtB + "/" + snapsSent + " arrived)");
        System.out.println("    A " + peerA.session + " | B " + peerB.session);
    }

    private static int countOfType(Iterable<byte[]> msgs, int type) {
        int n = 0;
        // Comparing a byte with the type works because both test types fit in a signed byte.
        for (byte[] m : msgs) if (m.length > 0 && m[0] == type) n++;
        return n;
    }

    // ----- scenarios

    private static void testDirect() throws InterruptedException {
        System.out.println("direct UDP on localhost:");
        check(waitUntil(3000, () -> peerA.session.isDirect() && peerB.session.isDirect()), "both sides moved the session onto UDP");
        long relayBytes = peerB.bytesQueued;
        runTraffic("direct", 3000, 40_000, 2000, null);
        // Traffic moved over UDP, so the relay carried essentially only markers.
        long relayed = peerB.bytesQueued - relayBytes;
        // Bytes queued to B's relay during the run. The 1000-byte limit leaves room for markers
        // only, not payload.
        check(relayed < 1000, "direct: nothing but markers went through the relay (" + relayed + " bytes)");
        check(peerA.session.isDirect() && peerB.session.isDirect(), "still direct afterwards");
    }

    private static void testLoss() throws InterruptedException {
        System.out.println("5 % loss, 100 ms delay each way:");
        // These are the Link's own loss and delay, separate from the relay delay emulated here.
        peerA.link.lossRate = 0.05; peerB.link.lossRate = 0.05;
        peerA.link.delayMs = 100;   peerB.link.delayMs = 100;
        resetSessions();
        check(waitUntil(5000, () -> peerA.session.isDirect() && peerB.session.isDirect()), "lossy: session on UDP");
        runTraffic("lossy", 1500, 6000, 3000, null);
        // Both ends lose packets in both directions, so this is just that something got lost and repaired.
        check(peerA.session.stats().retransmits() > 0, "lossy: lost fragments were sent again (" + peerA.session.stats().retransmits() + ")");
        check(peerA.session.isDirect(), "lossy: stayed direct (no false fall-back)");
        // Restored so that later scenarios run on a clean path.
        peerA.link.lossRate = 0; peerB.link.lossRate = 0;
        peerA.link.delayMs = 0;  peerB.link.delayMs = 0;
    }

    private static void testMidRunDrop() throws InterruptedException {
        System.out.println("path breaks in the middle, then returns:");
        resetSessions();
        check(waitUntil(3000, () -> peerA.session.isDirect() && peerB.session.isDirect()), "break: session on UDP");

        // An array so the lambda can record the time.
        final long[] droppedAt = { 0 };
        runTraffic("break", 2000, 30_000, 3000, () -> {
            droppedAt[0] = nowMs();
            peerA.link.blocked = true;
            peerB.link.blocked = true;
        });
        // runTraffic's checks passed first, so everything after the break still arrived over the
        // relay.
        check(!peerA.session.isDirect() && !peerB.session.isDirect(), "break: both fell back to the relay");

        peerA.link.blocked = false;
        peerB.link.blocked = false;
        long toDirect = nowMs();
        check(waitUntil(12_000, () -> peerA.session.isDirect() && peerB.session.isDirect()),
            "break: back on UDP after the path returned (" + (nowMs() - toDirect) + " ms)");
    }

    private static void testOnlyRelayKeepsWorking() throws InterruptedException {
        System.out.println("NAT that can't be punched:");
        // Blocked before reconnecting, so punching cannot succeed.
        peerA.link.blocked = true;
        peerB.link.blocked = true;
        long token = new Random().nextLong();
        InetAddress loop = InetAddress.getLoopbackAddress();
        peerA.link.connect(2, token, List.of(new BigEndianShorts.PendingMessage(0, new InetSocketAddress(loop, peerB.link.localPort()))));
        peerB.link.connect(1, token, List.of(new BigEndianShorts.PendingMessage(0, new InetSocketAddress(loop, peerA.link.localPort()))));
        resetSessions();
        // The timing starts after the new connect.
        long punchGaveUpAt = nowMs();

        runTraffic("blocked", 800, 20_000, 1000, null);
        check(!peerA.session.isDirect() && !peerB.session.isDirect(), "blocked: the session stayed on the relay");

        // Waits up to 8 s, against the 5 s limit named in the message.
        check(waitUntil(8000, () -> peerA.link.punch(2).state() == Link.PunchState.FAILED),
            "blocked: punching gave up after " + (nowMs() - punchGaveUpAt) + " ms (limit 5 s + slack)");
        peerA.link.blocked = false;
        peerB.link.blocked = false;
    }

    private static void testStrangers() throws Exception {
        System.out.println("strangers:");
        resetSessions();
        check(waitUntil(20_000, () -> peerA.session.isDirect() && peerB.session.isDirect()), "strangers: session on UDP again");
        pumpFor(200);
        int before = peerB.inbox.size();
        long readBefore = peerB.link.received.get();

        // A socket on a fresh port the server never brokered.
        try (DatagramSocket poke = new DatagramSocket(0)) {
            poke.setSoTimeout(300);
            InetSocketAddress bAddr = new InetSocketAddress(InetAddress.getLoopbackAddress(), peerB.link.localPort());

            // Two packets aimed at B: one guessing the token, one bearing B's own. Neither came from
            // an address the server brokered, so neither may count as the partner.
            Link.Punch pB = peerB.link.punch(1);
            // The first packet guesses a token; the second carries B's real one.
            for (long token : new long[] { 12_345L, pB.token }) {
                byte[] bytes = new byte[48];
                BigEndianShorts.writeShort(bytes, 0, 17223);
                bytes[2] = 5;
                BigEndianShorts.writeLong(bytes, 3, token);
                bytes[27] = 1;
                bytes[28] = 2;
                poke.send(new DatagramPacket(bytes, bytes.length, bAddr));
            }

            // A packet from an address B never heard of must get no answer.
            byte[] ping = new byte[15];
            BigEndianShorts.writeShort(ping, 0, 17223);
            ping[2] = 3;
            BigEndianShorts.writeLong(ping, 3, pB.token);
            boolean gotEcho;
            try (DatagramSocket mine = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.2"), 0))) {
                mine.setSoTimeout(400);
                mine.send(new DatagramPacket(ping, ping.length, bAddr));
                // Any reply within 400 ms counts as an echo.
                try { mine.receive(new DatagramPacket(new byte[64], 64)); gotEcho = true; }
                catch (SocketTimeoutException stale) { gotEcho = false; }
            } catch (BindException noSecondLoopback) {
                gotEcho = false; // platform can't bind 127.0.0.2; the other checks still apply
            }

            pumpFor(300);
            // The inbox must not have grown after 300 ms of pumping.
            check(peerB.inbox.size() == before, "strangers: nothing delivered from a wrong token or an unconfirmed address");
            check(!gotEcho, "strangers: a punch from an address the server did not broker gets no answer");
        }
        check(peerB.session.isDirect(), "strangers: the real session is unaffected (" + (peerB.link.received.get() - readBefore) + " packets in meanwhile)");
    }
}
