/*
 * Checks how Game.GameOptions reads the launch's host and connect arguments: a connect address is
 * split into host and port only at a lone colon, and consume() clears both addresses so the launch
 * is acted on once. Each case builds its options through launch, which leaves every other
 * constructor argument null, false or zero.
 */
package org.example.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.example.portmap.RelayHub;
import org.junit.jupiter.api.Test;

class GameOptionsTest {
    private static Game.GameOptions launch(String host, String connect) {
        return new Game.GameOptions(null, false, 0, null, false, host, connect, null);
    }

    @Test
    void connectAddressSplitsOnASingleColonOnly() {
        Game.GameOptions port = launch(null, "example.lan:4000");
        assertEquals("example.lan", port.joinHost);
        assertEquals(4000, port.joinPort);
        // With more than one colon there is no split: the whole text is the host and the port is
        // RelayHub.DEFAULT_PORT.
        Game.GameOptions ipv6 = launch(null, "fe80::1");
        assertEquals("fe80::1", ipv6.joinHost);
        assertEquals(RelayHub.DEFAULT_PORT, ipv6.joinPort);
        // A port that is not a number also gives the default port.
        assertEquals(RelayHub.DEFAULT_PORT, launch(null, "example.lan:x").joinPort);
    }

    @Test
    void theLaunchIsTakenOnce() {
        Game.GameOptions options = launch("coop", "example.lan");
        assertFalse(options.coop, "--host coop hosts a co-op match");
        assertTrue(launch("arena", null).coop, "another lobby name a versus one");
        options.consume();
        assertNull(options.hostAddress());
        assertNull(options.joinAddress());
    }
}
