/*
 * Covers the lobby and relay flow. Three tests start LobbyClientTest's server and one or two child
 * games with social test switches, then block on a child's output until a marker line appears. The
 * last test builds a Game in process and feeds its relay bridge directly. host() starts a second
 * child whose output is thrown away, and pair() returns the switches both children share. Host
 * children are forcibly destroyed in finally blocks, so a failed assertion doesn't leave them
 * running.
 */
package org.example.hud;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.example.VersionInfo;
import org.example.portmap.PacketCodec.PacketWriter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SocialRunTest {
    @Test
    void theInviteHostOpensItsLobbyAtTheServerAndHostsTheLobbysMatch(@TempDir Path dir) throws Exception {
        LobbyClientTest.startServer();
        // The child writes its lobby code to this file. The test reads it only after the
        // screenshot marker, so it can match the code in the lobby_host line.
        Path code = dir.resolve("code.txt");
        Process child = ChildGame.start(dir, List.of("-Dcragnarok.socialTest=invite-host", "-Dcragnarok.server=" + LobbyClientTest.lobby,
                "-Dcragnarok.socialTest.codeFile=" + code, "-Dcragnarok.udpPort=0", "-Dcragnarok.arrival=off", "-Dcragnarok.fixedStep=10"),
                "--seed", "7", "--frames", "900", "--screenshot", dir.resolve("social.png").toString());
        // The lobby's match (the relay's session) is hosted here, and its lobby shot is saved.
        String out = ChildGame.readUntil(child, line -> line.endsWith("social-lobby.png"));
        String written = Files.readString(code);
        assertTrue(out.contains("SOCIAL phase lobby (host)"), out);
        // members=1 means the invite host is alone in its lobby.
        assertTrue(out.contains("SOCIAL lobby_host lobby=SOCIAL code=" + written + " members=1"), out);
    }

    /** A host of the lobby SOCIAL (its output read by no one), started with the switches of both games and its own. */
    private static Process host(Path dir, List<String> switches, String... own) throws IOException {
        // Each child gets its own folder under dir, so host and client don't share settings or
        // output files.
        Process host = ChildGame.start(dir.resolve("host"), Stream.concat(switches.stream(), Stream.of(own)).toList(), "--seed", "7", "--frames", "3000");
        // Someone has to read the host's stdout. Unread output can fill the process pipe and stall
        // the child. The thread is a daemon, so it never keeps the test JVM alive.
        Thread drain = new Thread(() -> {
            try {
                host.getInputStream().transferTo(OutputStream.nullOutputStream());
            } catch (IOException ignored) {
            }
        });
        drain.setDaemon(true);
        drain.start();
        return host;
    }

    private static List<String> pair() throws Exception {
        LobbyClientTest.startServer();
        // The shared switches point both children at the same lobby server, and fixedStep and a 40
        // matchTime are the same in both.
        return List.of("-Dcragnarok.server=" + LobbyClientTest.lobby, "-Dcragnarok.udpPort=0", "-Dcragnarok.arrival=off",
                "-Dcragnarok.fixedStep=10", "-Dcragnarok.matchTime=40");
    }

    @Test
    void aDroppedClientLogsInAgainAndComesBackToTheLobbysMatch(@TempDir Path dir) throws Exception {
        List<String> switches = pair();
        Process host = host(dir, switches, "-Dcragnarok.socialTest=reconnect-host");
        try {
            Process client = ChildGame.start(dir.resolve("client"), Stream.concat(switches.stream(),
                    Stream.of("-Dcragnarok.socialTest=reconnect-client", "-Dcragnarok.dropAt=300")).toList(), "--seed", "7", "--frames", "3000");
            String out = ChildGame.readUntil(client, line -> line.startsWith("SOCIAL reconnect ok"));
            // the link to the server drops in the lobby or the match; the client follows the lobby's match again
            assertTrue(out.matches("(?s).*SOCIAL drop at tick \\d+\n(.*\n)*SOCIAL phase connecting\n(.*\n)*SOCIAL phase match\n(.*\n)*SOCIAL reconnect ok: .*"), out);
        } finally {
            // Waits at most 30 seconds for the killed host to exit, so a stuck child can't hang
            // the test.
            host.destroyForcibly().waitFor(30, TimeUnit.SECONDS);
        }
    }

    @Test
    void theLobbysNextMemberHostsTheMatchOnceItsHostQuits(@TempDir Path dir) throws Exception {
        List<String> switches = pair();
        // leaveAt=3 tells the host when to leave its lobby, and the migrate-host switch makes it
        // wait for three members.
        Process host = host(dir, switches, "-Dcragnarok.socialTest=migrate-host", "-Dcragnarok.socialTest.leaveAt=3");
        // An in-process MatchState joins as the lobby's third member, named Third.
        MatchState third = new MatchState();
        try {
            Process client = ChildGame.start(dir.resolve("client"), Stream.concat(switches.stream(),
                    Stream.of("-Dcragnarok.socialTest=migrate-client")).toList(), "--seed", "7", "--frames", "3000");
            // a third member (the host waits for three) joins after the client, so the client is next in line to host
            third.connect(LobbyClientTest.lobby, "Third");
            // Polls every 200 ms for up to 240 s. Third joins only once SOCIAL shows two players,
            // so it always ranks after the client. The isBusy check avoids sending a second join
            // while one is in flight.
            for (long until = System.currentTimeMillis() + 240_000; !third.isJoined() && System.currentTimeMillis() < until; Thread.sleep(200)) {
                third.update();
                if (third.rooms.stream().anyMatch(room -> room.name().equals("SOCIAL") && room.playerCount() == 2) && !third.isBusy())
                    third.join("SOCIAL", "");
            }
            String out = ChildGame.readUntil(client, line -> line.startsWith("SOCIAL migration ok"));
            assertTrue(out.contains("SOCIAL migration ok: hosting the match, time_left="), out);
        } finally {
            // Third's connection is closed before the host is killed, even when an assertion
            // failed.
            third.close();
            host.destroyForcibly().waitFor(30, TimeUnit.SECONDS);
        }
    }

    @Test
    void aMembersGreetingReadWithItsHostsLeavingReachesTheNextHost() {
        Game game = new Game(new Game.GameOptions(1L, false, 0, null, false, null, null, null));
        MatchState lobby = game.online;
        // This game is player 4 in lobby 1, whose members are the host 1, this client 4 and member
        // 6. The first bridge update makes the session remote because the lobby's host is someone
        // else.
        lobby.lobbyId = 1;
        lobby.playerId = 4;
        lobby.members.addAll(List.of(new MatchState.Member(1, "Host"), new MatchState.Member(4, "Client"), new MatchState.Member(6, "Member")));
        game.relayBridge.update(0f);
        assertTrue(game.session.remote, "the client follows the lobby's host");
        // one read of the server's messages: the host left (the lobby passes to this client), then the member greets its new host
        lobby.members.remove(0);
        // The greeting is a framed OP_HELLO packet carrying the build number, the version string
        // and the member's name.
        byte[] hello = new PacketWriter(MultiplayerSession.OP_HELLO).writeInt(VersionInfo.BUILD).writeUtf(VersionInfo.VERSION_STRING)
                .writeUtf("Member").toFramedBytes();
        game.relayBridge.relayed(6, hello);
        assertFalse(game.session.remote, "the client hosts the lobby's match");
        // The member's packet must sit in the new host's link outbox byte for byte, waiting for
        // the next tick.
        assertArrayEquals(hello, game.session.getLink().outbox.poll().data(), "the member's greeting waits for the host's tick");
    }
}
