/*
 * Runs the lobby server in a daemon thread of the test JVM on a free loopback port, and drives the
 * game's lobby clients against it. startServer seeds a level-10 profile for this device's session
 * key, starts ServerLauncher, waits until the port accepts, and then publishes the address in
 * lobby for every test. The ticket test tees System.out and polls it for the [ticket] line that
 * redeemTicket prints. The other tests call update on each MatchState client in a loop until their
 * condition holds.
 */
package org.example.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.example.server.ServerLauncher;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The game's lobby clients against the lobby server on loopback: a launcher ticket redeemed, a lobby opened and joined, and the server's profile taken on at the login. */
class LobbyClientTest {
    /**
     * The launch ticket that each redeem installs; the unreachable-lobby case expects this exact
     * value back from takeTicket.
     */
    private static final String TICKET = "AAAAAAAAAAEAAAAAaWxrZXlrZXlrZXlrZXlrZXlrZXlrZXlrZXlrZXlrZXlrZXk";
    /**
     * Loopback host:port of the server that startServer launches, shared by all the tests here.
     */
    static String lobby;

    @BeforeAll
    static void startServer() throws Exception {
        int port = freePort();
        Path data = Files.createTempDirectory("lobby-server");
        // the device key's account at level 10, as the server's import of an old profiles/ file brings it in
        String keyHash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Lobby.sessionToken().getBytes(StandardCharsets.UTF_8)));
        Files.createDirectories(data.resolve("profiles"));
        // Named and keyed by the hash of Lobby.sessionToken(), so the account matches this
        // device's login; theServersProfileUnlocksHeroesByItsLevel relies on its level=10 and
        // name=Skadi.
        Files.writeString(data.resolve("profiles/" + keyHash + ".properties"), "id=" + keyHash + "\nkeyHash=" + keyHash + "\nname=Skadi\nlevel=10\n");
        String[] args = {"--server", "--port", String.valueOf(port), "--data", data.toString()};
        Thread server = new Thread(() -> {
            try {
                ServerLauncher.launch(args);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, "test-server");
        // A daemon thread, so the running server does not keep the JVM alive once the tests end.
        server.setDaemon(true);
        server.start();
        // Tries a connect every 100 ms until one succeeds; after 20 s the last failure is rethrown
        // and the class's setup fails.
        for (long until = System.currentTimeMillis() + 20_000; ; Thread.sleep(100)) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
                break;
            } catch (Exception notYet) {
                if (System.currentTimeMillis() > until) throw notYet;
            }
        }
        lobby = "127.0.0.1:" + port;
    }

    /**
     * Binds port 0 so the system picks an unused port, then closes the socket; the number is free
     * when it is returned but is not held. GameRunTest uses it for an address where nothing
     * listens.
     */
    static int freePort() throws Exception {
        try (ServerSocket probe = new ServerSocket(0)) {
            return probe.getLocalPort();
        }
    }

    @Test
    void ticketRedeemedRefusedOrKept() throws Exception {
        PrintStream original = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Each byte goes both to captured and to the real output, so redeem can read the ticket
        // lines while the console still shows them.
        System.setOut(new PrintStream(new OutputStream() {
            @Override public void write(int b) {
                // The buffer is also read and reset by redeem's polling, so every access takes its
                // lock.
                synchronized (captured) {
                    captured.write(b);
                }
                original.write(b);
            }
        }, true));
        try {
            assertTrue(redeem(captured, lobby, "Ragnhild").contains("redeemed at " + lobby + " (reply 120)"));
            assertTrue(redeem(captured, lobby, "x").contains("refused the login: srv.bad_name"));
            assertNull(LaunchTicket.takeTicket(), "an answered ticket is used up");
            // a port held by a bound socket that does not listen: refused, and no other program (nor the
            // connect itself, from an ephemeral port of the same number) can take it meanwhile
            try (Socket held = new Socket()) {
                held.bind(new InetSocketAddress("127.0.0.1", 0));
                assertTrue(redeem(captured, "127.0.0.1:" + held.getLocalPort(), "Ragnhild").contains("not reached"));
            }
            assertEquals(TICKET, LaunchTicket.takeTicket(), "a lobby not reached leaves the ticket for the ONLINE login");
        } finally {
            // Restores the real stream even when an assertion fails, so later tests print
            // normally.
            System.setOut(original);
        }
    }

    /** Redeems the ticket and returns the whole line it prints (within 15 s). */
    private static String redeem(ByteArrayOutputStream captured, String address, String name) throws Exception {
        synchronized (captured) {
            // Cleared first, so a [ticket] line from the previous call is not read again.
            captured.reset();
        }
        LaunchTicket.setTicketAndName(TICKET, null);
        LaunchTicket.redeemTicket(address, name);
        // Polls every 20 ms for up to 15 s; on timeout the empty string makes the caller's
        // contains check fail.
        for (long until = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < until; Thread.sleep(20)) {
            String text;
            synchronized (captured) {
                text = captured.toString();
            }
            // the line is written byte by byte: only what ends in a newline is read
            text = text.substring(0, text.lastIndexOf('\n') + 1);
            for (String line : text.split("\n")) if (line.startsWith("[ticket]")) return line;
        }
        return "";
    }

    @Test
    void lobbyOpenedJoinedAndListed() throws Exception {
        MatchState host = new MatchState(), guest = new MatchState();
        host.connect(lobby, "Sigrun");
        awaitUpdates(host::isLoggedIn, host);
        // The lobby is named fjord with password runes: joining fjord with nope is refused with
        // srv.wrong_password, and the room code with runes admits the guest.
        host.createLobby("fjord", false, -1, 4, "runes", false);
        awaitUpdates(() -> host.lobbyId >= 0, host);
        assertTrue(host.isHost());

        guest.connect(lobby, "Eyvind");
        awaitUpdates(guest::isLoggedIn, guest);
        guest.join("fjord", "nope");
        awaitUpdates(() -> !guest.error.isEmpty(), guest);
        assertEquals("srv.wrong_password", guest.error);
        guest.join(host.roomCode, "runes");
        // Both clients are stepped, because the condition reads the guest's lobby id and the
        // host's member list.
        awaitUpdates(() -> guest.lobbyId == host.lobbyId && host.members.size() == 2, guest, host);

        List<String> names = List.of("Sigrun", "Eyvind");
        assertEquals(names, guest.members.stream().map(MatchState.Member::name).toList());
        assertEquals(names, host.members.stream().map(MatchState.Member::name).toList());
        assertEquals(1, guest.seat);
        assertFalse(guest.isHost());

        // Closing the host's client drops it from the lobby; the guest is stepped until its own
        // member list has shrunk to one.
        host.close();
        awaitUpdates(() -> guest.members.size() == 1, guest);
        assertTrue(guest.isHost(), "the lobby passes to the member left");
        guest.close();
    }

    @Test
    void theServersProfileUnlocksHeroesByItsLevel() throws Exception {
        Game game = new Game(new Game.GameOptions(1L, false, 0, null, false, null, null, "Astrid"));
        assertFalse(game.heroes.canSelect(Hero.SKADI), "level 1 before the login");
        game.online.connect(lobby, game.settings.playerName);
        awaitUpdates(game.online::isLoggedIn, game.online);
        assertTrue(game.heroes.canSelect(Hero.SKADI), "the account's level 10 unlocks Skadi");
        // The login takes the server's level but not the seeded file's name=Skadi; the name stays
        // the one the game started with.
        assertEquals("Astrid", game.profile.name);
        game.online.close();
    }

    /**
     * Calls update on every given client, then tests done, once every 20 ms; after 15 s without
     * success it throws AssertionError.
     */
    private static void awaitUpdates(BooleanSupplier done, MatchState... clients) throws InterruptedException {
        for (long until = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < until; Thread.sleep(20)) {
            for (MatchState client : clients) client.update();
            if (done.getAsBoolean()) return;
        }
        throw new AssertionError("no answer from the lobby server");
    }
}
