package org.example.portmap;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/**
 * The game's UDP socket for direct paths: a {@link Link} that also learns its public address
 * from the lobby server ({@link #contactHost}) and takes the candidate offers the server brokers
 * ({@link #handleOffer}).
 *
 * <p>Contact: magic(2) 6 key(8) to the server, which answers magic(2) 7 key(8) length(1)
 * address port(2): the address it saw the contact come from.</p>
 */
public final class UdpSocket extends Link {
    static final int TYPE_CONTACT = 6;
    static final int TYPE_CONTACT_REPLY = 7;

    /** A direct path: where the peer answers, and its round trip (-1 unknown). */
    public record Route(InetSocketAddress endpoint, int rtt) {}

    private volatile InetSocketAddress host;
    private volatile InetSocketAddress publicAddress;

    public UdpSocket(int port, Consumer<String> log) throws IOException {
        super(port, log);
    }

    /** Tells the lobby server's UDP port who we are, once a second until it answers. */
    public void contactHost(InetSocketAddress host, long key) {
        this.host = host;
        byte[] contact = new byte[HEADER_SIZE];
        header(contact, TYPE_CONTACT, key);
        Thread thread = new Thread(() -> {
            while (publicAddress == null && this.host == host) {
                transmit(contact, host);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "udp-contact");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    void received(byte[] buffer, int length, InetSocketAddress from) {
        if (buffer[2] != TYPE_CONTACT_REPLY || !from.equals(host) || length < HEADER_SIZE + 1) return;
        int size = buffer[HEADER_SIZE];
        if (length < HEADER_SIZE + 3 + size) return;
        try {
            InetAddress address = InetAddress.getByAddress(Arrays.copyOfRange(buffer, HEADER_SIZE + 1, HEADER_SIZE + 1 + size));
            publicAddress = new InetSocketAddress(address, BigEndianShorts.readShort(buffer, HEADER_SIZE + 1 + size));
            log.accept("public address " + publicAddress);
        } catch (UnknownHostException e) {
            // a malformed answer; the next contact asks again
        }
    }

    /** The address the lobby server saw, null before it answered. */
    public InetSocketAddress publicAddress() { return publicAddress; }

    /** A peer's candidates, brokered by the server with the pair's token: start punching. */
    public void handleOffer(int peerId, long token, List<BigEndianShorts.PendingMessage> candidates) {
        connect(peerId, token, candidates);
    }

    /** The addresses of this machine's interfaces that are up, loopback aside. */
    public static List<InetAddress> localAddresses() {
        List<InetAddress> addresses = new ArrayList<>();
        try {
            for (NetworkInterface face : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (face.isUp() && !face.isLoopback()) addresses.addAll(Collections.list(face.getInetAddresses()));
            }
        } catch (SocketException e) {
            // no interfaces to offer
        }
        return addresses;
    }

    /** The lobby server's answer to a contact: the address it came from; null for any other datagram. */
    public static byte[] answerContact(byte[] contact, int length, InetSocketAddress from) {
        if (length != HEADER_SIZE || BigEndianShorts.readShort(contact, 0) != MAGIC || contact[2] != TYPE_CONTACT) return null;
        byte[] address = from.getAddress().getAddress();
        byte[] reply = new byte[HEADER_SIZE + 3 + address.length];
        header(reply, TYPE_CONTACT_REPLY, BigEndianShorts.readLong(contact, 3));
        reply[HEADER_SIZE] = (byte) address.length;
        System.arraycopy(address, 0, reply, HEADER_SIZE + 1, address.length);
        BigEndianShorts.writeShort(reply, HEADER_SIZE + 1 + address.length, from.getPort());
        return reply;
    }
}
