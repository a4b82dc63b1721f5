package org.example.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.example.server.ServerLauncher;
import org.junit.jupiter.api.Test;

/** A launcher ticket redeemed at the lobby server on loopback, refused, and kept when the lobby isn't there. */
class LaunchTicketTest {
    private static final String TICKET = "AAAAAAAAAAEAAAAAaWxrZXlrZXlrZXlrZXlrZXlrZXlrZXlrZXlrZXlrZXlrZXk";

    @Test
    void ticketRedeemedRefusedOrKept() throws Exception {
        int port = freePort();
        String[] args = {"--server", "--port", String.valueOf(port), "--data", Files.createTempDirectory("h8-server").toString()};
        Thread server = new Thread(() -> {
            try {
                ServerLauncher.launch(args);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, "test-server");
        server.setDaemon(true);
        server.start();
        for (long until = System.currentTimeMillis() + 20_000; ; Thread.sleep(100)) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
                break;
            } catch (Exception notYet) {
                if (System.currentTimeMillis() > until) throw notYet;
            }
        }

        PrintStream original = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(new OutputStream() {
            @Override public void write(int b) {
                synchronized (captured) {
                    captured.write(b);
                }
                original.write(b);
            }
        }, true));
        try {
            String lobby = "127.0.0.1:" + port;
            assertTrue(redeem(captured, lobby, "Ragnhild").contains("redeemed at " + lobby + " (reply 120)"));
            assertTrue(redeem(captured, lobby, "x").contains("refused the login: srv.bad_name"));
            assertEquals(null, LaunchTicket.takeTicket(), "an answered ticket is used up");
            assertTrue(redeem(captured, "127.0.0.1:" + freePort(), "Ragnhild").contains("not reached"));
            assertEquals(TICKET, LaunchTicket.takeTicket(), "a lobby not reached leaves the ticket for the ONLINE login");
        } finally {
            System.setOut(original);
        }
    }

    private static int freePort() throws Exception {
        try (ServerSocket probe = new ServerSocket(0)) {
            return probe.getLocalPort();
        }
    }

    /** Redeems the ticket and returns the line it prints (within 15 s). */
    private static String redeem(ByteArrayOutputStream captured, String lobby, String name) throws Exception {
        synchronized (captured) {
            captured.reset();
        }
        LaunchTicket.setTicketAndName(TICKET, null);
        LaunchTicket.redeemTicket(lobby, name);
        for (long until = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < until; Thread.sleep(20)) {
            String text;
            synchronized (captured) {
                text = captured.toString();
            }
            for (String line : text.split("\n")) if (line.startsWith("[ticket]")) return line;
        }
        return "";
    }
}
