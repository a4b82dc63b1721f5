package org.example.hud;

import static org.junit.jupiter.api.Assertions.assertTrue;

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
        // The lobby's match (the relay's session) is hosted here, and its lobby shot is saved.
        String out = ChildGame.readUntil(child, line -> line.endsWith("social-lobby.png"));
        String written = Files.readString(code);
        assertTrue(out.contains("SOCIAL phase lobby (host)"), out);
        assertTrue(out.contains("SOCIAL lobby_host lobby=SOCIAL code=" + written + " members=1"), out);
    }
}
