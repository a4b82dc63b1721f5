/*
 * Round-trips an enemy through the host snapshot's writer and a client reader and checks which
 * fields survive. The test then sends a second snapshot into the same client enemy to show that
 * zeroed extras clear the client's values while a nearby pulse is left alone.
 */
package org.example.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.example.portmap.PacketReader;
import org.example.portmap.PacketWriter;
import org.junit.jupiter.api.Test;

/** The enemy part of the host's snapshot: written by the host, read back on a client. */
class PacketCodecTest {

    /**
     * Writes the enemy followed by a marker int and drops the first four bytes of the framed
     * output, so the reader starts at the enemy's fields.
     */
    private static Enemy roundTrip(Enemy sent, Enemy received) {
        PacketWriter writer = new PacketWriter(7);
        PacketCodec.writeEnemy(writer, sent);
        // If readEnemy reads too few or too many bytes, the next int is not this marker.
        writer.writeInt(0x5EA1);
        byte[] framed = writer.toFramedBytes();
        PacketReader reader = new PacketReader(Arrays.copyOfRange(framed, 4, framed.length));
        PacketCodec.readEnemy(reader, received);
        assertEquals(0x5EA1, reader.readInt(), "the enemy's fields are read to their end, no more");
        return received;
    }

    @Test
    void enemyRoundTrip() {
        Enemy host = new Enemy(Enemy.Type.values()[0], 1, 2, 3, 0);
        host.typeId = 3;
        host.variant = 2;
        host.pulse = 1f;
        host.brutal = true;
        host.flagged = true;
        host.shieldValue = 40;
        host.armorValue = 25;
        host.frostTimer = 2f;
        host.riseTimer = 600;
        host.riseSlot = 5;
        // Read into a fresh enemy whose fields all start at their defaults.
        Enemy client = roundTrip(host, new Enemy(Enemy.Type.values()[0], 0, 0, 0, 0));
        assertEquals(3, client.typeId);
        assertEquals(2, client.variant);
        assertEquals(1f, client.pulse, 0.01f);
        assertTrue(client.brutal && client.flagged && !client.fortified);
        assertEquals(40, client.shieldValue, "shield before armor");
        assertEquals(25, client.armorValue);
        assertTrue(client.frostTimer > 0f);
        // Only the low 9 bits are sent: 600 & 0x1FF = 88.
        assertEquals(600 & 0x1FF, client.riseTimer, "the rise timer keeps its low 9 bits");
        assertEquals(5, client.riseSlot);
        assertFalse(client.risen);

        // A later snapshot without the extras clears them; a pulse within 0.15 of the local one is kept.
        host.shieldValue = host.armorValue = host.riseTimer = 0;
        host.frostTimer = 0f;
        // 1.1 lies within 0.15 of the client's 1.0, so the client keeps 1.0.
        host.pulse = 1.1f;
        roundTrip(host, client);
        assertEquals(0, client.shieldValue);
        assertEquals(0, client.armorValue);
        // The slot clears even though the host still holds 5, so the slot only travels with a
        // nonzero rise timer.
        assertEquals(0, client.riseSlot);
        assertEquals(0f, client.frostTimer);
        assertEquals(1f, client.pulse, 0.01f);
    }
}
