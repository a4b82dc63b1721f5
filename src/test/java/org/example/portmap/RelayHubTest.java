/*
 * Covers the relay hub over loopback sockets, the packet codec and its checks for truncated
 * frames, room-code normalisation, and reliable delivery between two Sessions after one side
 * restarts. The hub hands out events on queues that the await helper polls. The Sessions are wired
 * straight to each other, so a send delivers before it returns and assertions can follow at once.
 */
package org.example.portmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.DataInputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class RelayHubTest {
    /**
     * Polls up to 500 times at 10 ms, about five seconds, then returns null so a missing event
     * shows up as an assertion failure instead of a hang.
     */
    private static <T> T await(java.util.Queue<T> queue) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            T item = queue.poll();
            if (item != null) return item;
            Thread.sleep(10);
        }
        return null;
    }

    @Test
    void relaysAFrameBetweenTwoClientsOnLoopback() throws Exception {
        RelayHub hub = new RelayHub(0);
        try (Socket a = new Socket(InetAddress.getLoopbackAddress(), hub.localPort());
             Socket b = new Socket(InetAddress.getLoopbackAddress(), hub.localPort())) {
            // The hub puts one Controls per accepted socket on newEndpoints, in no fixed order, so
            // the label's port suffix picks out the one that belongs to socket b.
            Controls first = await(hub.newEndpoints), second = await(hub.newEndpoints);
            assertNotNull(second);
            Controls toB = first.label.endsWith(":" + b.getLocalPort()) ? first : second;
            byte[] frame = new PacketWriter(Protocol.TYPE_POSITION_RELAY).writeVector3f(new Vector3f(1, 2, 3)).toFramedBytes();
            a.getOutputStream().write(frame);

            // Each frame received from a client arrives on outbox with its transport set; when a
            // client disconnects, an entry with a null transport arrives instead.
            Controls.Account inbound = await(hub.outbox);
            assertNotNull(inbound);
            assertNotNull(inbound.transport());
            // Wrapping with the sender's id gives b a 4-byte length, then a body whose first byte
            // is TYPE_FORWARD and whose length field holds that id, and unwrap returns the
            // original packet.
            toB.send(Protocol.wrap(inbound.controls().id, frame));

            DataInputStream in = new DataInputStream(b.getInputStream());
            byte[] body = new byte[in.readInt()];
            in.readFully(body);
            assertEquals(Protocol.TYPE_FORWARD, body[0]);
            assertEquals(inbound.controls().id, Protocol.readLength(body));
            PacketReader relayed = new PacketReader(Protocol.unwrap(body));
            assertEquals(Protocol.TYPE_POSITION_RELAY, relayed.type);
            assertEquals(new Vector3f(1, 2, 3), relayed.readVector3f());

            a.close();
            Controls.Account closed = await(hub.outbox);
            assertNull(closed.transport());
        } finally {
            hub.shutdown();
        }
    }

    @Test
    void packetCodecRoundTripAndTruncatedFramesRefused() {
        // The framed bytes are a 4-byte length followed by the body, and the reader takes the body
        // alone. writeShort(40000) reads back signed: 40000 - 65536 = -25536.
        byte[] framed = new PacketWriter(7).writeInt(-5).writeUtf("hé").writeBoolean(true).writeLong(1L << 40)
                .writeShort(40000).toFramedBytes();
        assertEquals(framed.length - 4, Protocol.readInt(framed, 0));
        PacketReader reader = new PacketReader(Arrays.copyOfRange(framed, 4, framed.length));
        assertEquals(7, reader.type);
        assertEquals(-5, reader.readInt());
        assertEquals("hé", reader.readUtf());
        assertEquals(true, reader.readBoolean());
        assertEquals(1L << 40, reader.readLong());
        assertEquals(-25536, reader.readShort());

        // Three body bytes are too few for the type plus a 4-byte int, so the reader throws
        // instead of returning garbage.
        PacketReader truncated = new PacketReader(Arrays.copyOfRange(framed, 4, 7));
        assertThrows(UncheckedIOException.class, truncated::readInt);
        byte[] wrapped = Protocol.wrap(3, framed);
        // Dropping the length prefix and the final byte leaves a wrapped body shorter than it
        // declares, and unwrap refuses it.
        byte[] cut = Arrays.copyOfRange(wrapped, 4, wrapped.length - 1);
        assertThrows(IllegalArgumentException.class, () -> Protocol.unwrap(cut));
    }

    @Test
    void roomCodesNormalizeOrAreRefused() {
        // Normalising upper-cases the code and drops hyphens and spaces. Exactly six characters
        // from the code's alphabet must remain, otherwise the result is the empty string.
        assertEquals("ABC234", RoomCode.normalize("abc-234"));
        assertEquals("ABC234", RoomCode.normalize(" AB C2 34 "));
        assertEquals("", RoomCode.normalize("ABC230"));   // 0 is not in the alphabet
        assertEquals("", RoomCode.normalize("ABC23"));
        assertEquals("", RoomCode.normalize("ABC2345"));
    }

    @Test
    void aPeerThatStartsAfreshGetsTheReliableMessagesSentAfterwards() throws Exception {
        Link linkA = new Link(0, s -> { }), linkB = new Link(0, s -> { });
        try {
            Session[] a = new Session[1], b = new Session[1];
            List<byte[]> atA = new ArrayList<>(), atB = new ArrayList<>(), atNewB = new ArrayList<>();
            // Each Session's output strips the length prefix and feeds the other Session's
            // onPacket directly.
            Consumer<byte[]> toA = bytes -> a[0].onPacket(Arrays.copyOfRange(bytes, Protocol.LENGTH_PREFIX_SIZE, bytes.length));
            Consumer<byte[]> toB = bytes -> b[0].onPacket(Arrays.copyOfRange(bytes, Protocol.LENGTH_PREFIX_SIZE, bytes.length));
            a[0] = new Session(linkA, 2, toB, atA::add, s -> { });
            b[0] = new Session(linkB, 1, toA, atB::add, s -> { });
            a[0].send(new PacketWriter(Protocol.TYPE_POSITION_RELAY).writeInt(1).toFramedBytes(), Transport.SendMode.RELIABLE);
            b[0].send(new PacketWriter(Protocol.TYPE_POSITION_RELAY).writeInt(2).toFramedBytes(), Transport.SendMode.RELIABLE);
            assertEquals(1, atA.size());
            assertEquals(1, atB.size());

            // b is closed and a new Session starts on the same link. A must still accept the
            // newcomer's message and deliver its next reliable message to it.
            b[0].close();
            b[0] = new Session(linkB, 1, toA, atNewB::add, s -> { });
            b[0].send(new PacketWriter(Protocol.TYPE_POSITION_RELAY).writeInt(3).toFramedBytes(), Transport.SendMode.RELIABLE);
            a[0].send(new PacketWriter(Protocol.TYPE_POSITION_RELAY).writeInt(4).toFramedBytes(), Transport.SendMode.RELIABLE);
            assertEquals(2, atA.size());
            assertEquals(1, atNewB.size(), "the restarted peer gets the message sent to it");
            assertEquals(4, new PacketReader(atNewB.get(0)).readInt());
        } finally {
            linkA.close();
            linkB.close();
        }
    }
}
