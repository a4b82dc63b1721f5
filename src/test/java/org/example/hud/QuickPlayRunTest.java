package org.example.hud;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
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
        StringBuilder out = new StringBuilder();
        try (BufferedReader lines = new BufferedReader(new InputStreamReader(child.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = lines.readLine()) != null && !line.endsWith("quick-lobby.png"); ) out.append(line).append('\n');
        } finally {
            child.destroyForcibly();
        }
        assertTrue(out.indexOf("SOCIAL lobby_host lobby=quick-pvp code=") >= 0, out.toString());
    }
}
