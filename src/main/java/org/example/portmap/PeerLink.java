package org.example.portmap;

import java.util.function.Consumer;

/** The game's {@link Session} with one peer over its {@link UdpSocket}, with the relay as the fall-back. */
public final class PeerLink extends Session {
    public PeerLink(UdpSocket socket, int peerId, Consumer<byte[]> relay, Consumer<byte[]> deliver, Consumer<String> log) {
        super(socket, peerId, relay, deliver, log);
    }

    /** Once a frame: see {@link #tick}. */
    public void update() { tick(); }

    public Kind kind() { return transportKind(); }

    /** The direct path in use, null while on the relay. */
    public UdpSocket.Route route() {
        Link.Punch punch = link.punch(peerId);
        return isDirect() && punch != null ? new UdpSocket.Route(punch.address(), rttMs()) : null;
    }
}
