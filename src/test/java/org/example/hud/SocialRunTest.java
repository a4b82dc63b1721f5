package org.example.hud;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SocialRunTest {
    @Test
    void theInviteHostOpensItsLobbyAtTheServerAndHostsTheLobbysMatch(@TempDir Path dir) throws Exception {
        LobbyClientTest.startServer();
        Path code = dir.resolve("code.txt");
        Process child = ChildGame.start(dir, List.of("-Dcragnarok.socialTest=invite-host", "-Dcragnarok.server=" + LobbyClientTest.lobby,
                "-Dcragnarok.socialTest.codeFile=" + code, "-Dcragnarok.udpPort=0", "-Dcragnarok.arrival=off", "-Dcragnarok.fixedStep=10"),
                "--seed", "7", "--frames", "900", "--screenshot", dir.resolve("social.png").toString());
        StringBuilder out = new StringBuilder();
        try (BufferedReader lines = new BufferedReader(new InputStreamReader(child.getInputStream(), StandardCharsets.UTF_8))) {
            // The lobby's match (the relay's session) is hosted here, and its lobby shot is saved.
            for (String line; (line = lines.readLine()) != null && !line.endsWith("social-lobby.png"); ) out.append(line).append('\n');
        } finally {
            child.destroyForcibly();
        }
        String written = Files.readString(code);
        assertTrue(out.indexOf("SOCIAL phase lobby (host)") >= 0, out.toString());
        assertTrue(out.indexOf("SOCIAL lobby_host lobby=SOCIAL code=" + written + " members=1") >= 0, out.toString());
    }
}
