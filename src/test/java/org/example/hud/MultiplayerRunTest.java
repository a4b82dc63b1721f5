package org.example.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Multiplayer jobs through org.example.Main in child JVMs: a hosted match joined on loopback, and a launcher ticket redeemed. */
class MultiplayerRunTest {
    /** A game in a child JVM whose output lines are collected as they come. */
    private static final class Child implements AutoCloseable {
        final Process process;
        final StringBuilder out = new StringBuilder();

        Child(Path home, String... args) throws Exception {
            List<String> switches = new ArrayList<>(List.of("-Dcragnarok.arrival=off")), rest = new ArrayList<>();
            for (String arg : args) (arg.startsWith("-D") ? switches : rest).add(arg);
            process = ChildGame.start(home, switches, rest.toArray(new String[0]));
            Thread reader = new Thread(() -> {
                try (BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                    for (String line; (line = lines.readLine()) != null; ) synchronized (out) { out.append(line).append('\n'); }
                } catch (Exception ignored) {
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        /** Waits for a line matching the pattern and returns its match (at most 4 minutes: a loaded machine builds a world slowly). */
        Matcher await(String regex) throws InterruptedException {
            Pattern pattern = Pattern.compile(regex, Pattern.MULTILINE);
            for (long until = System.currentTimeMillis() + 240_000; System.currentTimeMillis() < until; Thread.sleep(100)) {
                synchronized (out) {
                    Matcher match = pattern.matcher(out);
                    if (match.find()) return match;
                }
            }
            synchronized (out) {
                throw new AssertionError("no line " + regex + " in:\n" + out);
            }
        }

        @Override public void close() {
            process.destroyForcibly();
        }
    }

    @Test
    void aHostedMatchIsJoinedAndBothSeeEachOther(@TempDir Path dir) throws Exception {
        try (Child host = new Child(dir.resolve("a"), "-Dcragnarok.port=0", "-Dcragnarok.mpTest=host", "--seed", "7", "--host", "coop", "--name", "Astrid")) {
            String port = host.await("^MPTEST lobby port=(\\d+) mode=coop").group(1);
            try (Child guest = new Child(dir.resolve("b"), "-Dcragnarok.mpTest=client", "--seed", "7", "--connect", "127.0.0.1:" + port, "--name", "Bjorn")) {
                guest.await("^MPTEST joined id=1 \\(lobby\\)");
                host.await("^MPTEST joined Bjorn$");
                // the guest's state and chat reached the host, the host's chat the guest
                host.await("^MPTEST remote_hero id=1 ");
                host.await("^MPTEST chat ok \\(lobby\\) from=Bjorn$");
                guest.await("^MPTEST chat ok \\(lobby\\) from=Astrid$");
            }
        }
    }

    @Test
    void theLocalPlayerPlaysUnderItsName(@TempDir Path dir) throws Exception {
        // --name is the local player's name: its chat command (typed at tick 5) is logged under it
        String out = ChildGame.run(120, dir, List.of("-Dcragnarok.arrival=off", "-Dcragnarok.cmdTest=moon@5"),
                "--demo", "--seed", "7", "--name", "Astrid", "--frames", "30");
        assertTrue(out.contains("MPTEST cmd activated moon by Astrid\n"), out);
    }

    @Test
    void theCoopHostsMissionPickReachesTheGuestAndBothStartIt(@TempDir Path dir) throws Exception {
        int port;
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            port = free.getLocalPort();
        }
        try (Child host = new Child(dir.resolve("a"), "-Dcragnarok.port=" + port, "-Dcragnarok.coopTest=host", "-Dcragnarok.fixedStep=4",
                "--seed", "7", "--host", "coop", "--name", "Astrid")) {
            host.await("^COOPTEST save before name=Astrid");
            try (Child guest = new Child(dir.resolve("b"), "-Dcragnarok.coopTest=guest", "-Dcragnarok.fixedStep=4", "--seed", "7",
                    "--connect", "127.0.0.1:" + port, "--name", "Bjorn")) {
                // the host's pick in the lobby reaches the guest, which readies up for it, and both start it
                guest.await("^COOPTEST sees_pick mission.midgard.1 ");
                host.await("^COOPTEST ready Bjorn=true");
                host.await("^COOPTEST mission_start n=1 mission=mission.midgard.1 ");
                guest.await("^COOPTEST mission_start n=1 mission=mission.midgard.1 ");
            }
        }
    }

    @Test
    void theSandboxHostsACoopRoundAndOpensItsPanelInIt(@TempDir Path dir) throws Exception {
        try (Child game = new Child(dir, "-Dcragnarok.port=0", "-Dcragnarok.sandbox=hub", "-Dcragnarok.sandboxTest=hostcoop",
                "--seed", "7", "--screenshot", dir.resolve("sb.png").toString())) {
            game.await("^\\[sandbox\\] lobby: hosting=true ");
            game.await("^\\[sandbox\\] match: world sandbox=\\S+ active=true ");
            // the panel step leaves the round running, so the scenario's ticks go on to its end
            game.await("^\\[sandbox\\] test done");
            assertTrue(Files.exists(dir.resolve("sb-panel.png")), game.out.toString());
        }
    }

    @Test
    void theGameRedeemsItsLaunchTicketAtTheLobbyServer(@TempDir Path dir) throws Exception {
        LobbyClientTest.startServer();
        try (Child game = new Child(dir, "-Dcragnarok.lobby=" + LobbyClientTest.lobby, "--frames", "1",
                "--ticket", "AAAAAAAAAAIAAAAAaWxrZXlrZXlrZXlrZXlrZXlrZXlrZXlrZXlrZXlrZXlrZXk", "--lobby", "Bjorn")) {
            assertEquals("[ticket] redeemed at " + LobbyClientTest.lobby + " (reply 120)", game.await("^\\[ticket\\] .*$").group());
        }
    }
}
