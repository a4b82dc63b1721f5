package org.example.portmap;

/** One way of carrying framed packets to a peer: a socket, the relay, a direct UDP session. */
public interface Transport {

    /** How a packet travels: RELIABLE arrives once and in order, UNRELIABLE may be dropped. */
    enum SendMode { RELIABLE, UNRELIABLE }

    enum Kind { TCP, RELAY, UDP, STEAM }

    /** Counters of one transport; {@link #UNAVAILABLE} where the transport keeps none. */
    record Stats(long packetsSent, long packetsReceived, long retransmits, int ping) {
        public static final Stats UNAVAILABLE = new Stats(0, 0, 0, -1);
    }

    void send(byte[] data, SendMode mode);

    default void send(byte[] data) { send(data, SendMode.RELIABLE); }

    boolean isConnected();

    void close();

    Kind transportKind();

    Stats stats();
}
