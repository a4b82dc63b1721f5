/*
 * Starts LobbyClientTest's lobby server and launches the game with the quick-host social switch
 * pointed at it. It reads the child's output until the quick-lobby screenshot line appears, then
 * checks that a quick-pvp lobby was hosted.
 */
package org.example.hud;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QuickPlayRunTest {
    @Test
    void quickPlayWithTheBrowserClosedJoinsTheQuickLobbyAtTheServer(@TempDir Path dir) throws Exception {
        LobbyClientTest.startServer();
        Process child = ChildGame.start(dir, List.of("-Dcragnarok.socialTest=quick-host", "-Dcragnarok.server=" + LobbyClientTest.lobby,
                "-Dcragnarok.udpPort=0", "-Dcragnarok.arrival=off", "-Dcragnarok.fixedStep=10"),
                "--seed", "7", "--frames", "900", "--screenshot", dir.resolve("quick.png").toString());
        String out = ChildGame.readUntil(child, line -> line.endsWith("quick-lobby.png"));
        assertTrue(out.contains("SOCIAL lobby_host lobby=quick-pvp code="), out);
    }
}
