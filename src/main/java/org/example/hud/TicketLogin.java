package org.example.hud;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.example.VersionInfo;
import org.example.portmap.Controls;
import org.example.portmap.Protocol;
import org.example.portmap.PacketReader;
import org.example.portmap.PacketWriter;
import org.example.game.Profile;

/** Redeems a launcher ticket at the lobby server on a background thread and publishes
 *  the result in {@link #status}. */
public final class TicketLogin {
    /** "" until settled; then "welcome <name>", "reject <reason>" or "failed <why>". */
    public static volatile String status = "";

    private TicketLogin() { }

    /** Starts redeeming the ticket if it looks like a launcher ticket; otherwise logs
     *  and ignores it. */
    public static void loginWithTicket(String ticket) {
        // Only 20 to 128 letters, digits, '_' or '-' are accepted; null is ignored as well.
        if (ticket == null || !ticket.matches("[A-Za-z0-9_-]{20,128}")) {
            System.out.println("ticket: ignored (not a launcher ticket)");
            return;
        }
        status = "";
        Thread thread = new Thread(() -> runTicketLogin(ticket), "ticket-login");
        // Daemon, so a pending login never keeps the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    private static void runTicketLogin(String ticket) {
        GameSettings settings = GameSettings.load();
        // cragnarok.lobby overrides the server address, as "host" or "host:port";
        // absent, the configured server is used.
        String lobby = System.getProperty("cragnarok.lobby", settings.server).trim();
        String lobbyHost = lobby;
        int lobbyPort = Protocol.DEFAULT_PORT;
        int colon = lobby.lastIndexOf(':');
        // Only a single colon past the first character splits off a port. Several colons leave the
        // whole string as the host. A bad port keeps the default.
        if (colon > 0 && lobby.indexOf(':') == colon) {   // one colon: host:port
            lobbyHost = lobby.substring(0, colon);
            try { lobbyPort = Integer.parseInt(lobby.substring(colon + 1).trim()); }
            catch (NumberFormatException ignored) { }
        }
        String name = Profile.sanitizeName(settings.playerName);
        // Controls delivers the server's packets and connection failures into this queue.
        LinkedBlockingQueue<Controls.Inbound> lifecycle = new LinkedBlockingQueue<>();
        Controls controls = null;
        try {
            Socket socket = new Socket();
            // Connecting gives up after 5 seconds.
            socket.connect(new InetSocketAddress(lobbyHost, lobbyPort), 5_000);
            controls = new Controls(socket, 0, lifecycle);
            // Field order must match what the lobby server reads.
            controls.send(new PacketWriter(100)
                    .writeInt(5).writeUtf(VersionInfo.VERSION_STRING)
                    .writeUtf(name != null ? name : "Player")
                    .writeUtf(Lobby.sessionToken()).writeUtf(ticket));
            // Wait at most ten seconds for an answer.
            long deadline = System.nanoTime() + 10_000_000_000L;
            // Polling in 200 ms steps lets the 10 second deadline, measured on the monotonic
            // nanoTime clock, be checked between waits.
            while (System.nanoTime() < deadline) {
                Controls.Inbound inbound = lifecycle.poll(200, TimeUnit.MILLISECONDS);
                if (inbound == null) continue;
                if (inbound.failure() != null) { status = "failed disconnected"; break; }
                PacketReader answer = inbound.packet();
                if (answer.type == 120) {   // accepted
                    // A leading int precedes the profile and is skipped.
                    answer.readInt();
                    status = "welcome " + Profile.readFrom(answer).name;
                    break;
                }
                if (answer.type == 121) {   // rejected, with a reason
                    status = "reject " + answer.readUtf();
                    break;
                }
            }
            // Reached when the deadline passes with only other packet types received.
            if (status.isEmpty()) status = "failed no answer";
        } catch (Exception e) {
            status = "failed " + e.getMessage();
        } finally {
            // The connection is closed on every path, including errors.
            if (controls != null) controls.close();
        }
        System.out.println("ticket: " + status + " (" + lobbyHost + ":" + lobbyPort + ")");
    }
}
