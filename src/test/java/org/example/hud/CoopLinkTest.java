/*
 * Connects one Controls client to a RelayHub over loopback, broadcasts a single very large
 * block-sync packet from the hub, and checks that the client receives it whole, with its type and
 * edit count.
 */
package org.example.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.example.portmap.Controls;
import org.example.portmap.PacketCodec.PacketWriter;
import org.example.portmap.PacketReader;
import org.example.portmap.RelayHub;
import org.junit.jupiter.api.Test;

/** The co-op host's link to its guest (CoopTestDriver's pair): a mission's first block sync is large. */
class CoopLinkTest {
    @Test
    void aBlockSyncOfALandingsCraterAndFireReachesTheGuestWhole() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through localPort.
        RelayHub hub = new RelayHub(0);
        ConcurrentLinkedQueue<Controls.Account> inbox = new ConcurrentLinkedQueue<>();
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), hub.localPort())) {
            // Controls puts each received account in inbox, which this thread polls.
            new Controls(socket, 0, inbox);
            // Waits up to 5 s (500 × 10 ms) for the hub to register the new connection, so the
            // broadcast does not go out before it.
            for (int i = 0; i < 500 && hub.newEndpoints.poll() == null; i++) Thread.sleep(10);
            // seen at a mission's start: the arrival's crater and burn, 365 000 edits (2.2 MB) in one frame
            int edits = 365_000;
            PacketWriter sync = new PacketWriter(MultiplayerSession.OP_BLOCK_SYNC).writeInt(edits);
            // Each edit is 2 + 1 + 2 + 1 = 6 bytes, so 365 000 edits make 2 190 000 bytes after
            // the 4-byte count.
            for (int i = 0; i < edits; i++) sync.writeShort(i & 511).writeByte(40).writeShort(i >> 9).writeByte(0);
            hub.broadcast(sync);
            Controls.Account got = null;
            // Waits up to 10 s for the packet to arrive.
            for (int i = 0; i < 1000 && (got = inbox.poll()) == null; i++) Thread.sleep(10);
            assertNotNull(got);
            assertNotNull(got.transport(), "the guest's link closed");
            PacketReader packet = got.reader();
            assertEquals(MultiplayerSession.OP_BLOCK_SYNC, packet.type);
            assertEquals(edits, packet.readInt());
        } finally {
            // Shut down in finally, so the hub stops even when an assertion fails.
            hub.shutdown();
        }
    }
}
