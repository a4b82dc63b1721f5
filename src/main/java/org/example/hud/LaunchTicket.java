/*
 * Holds a launch ticket and player name handed in from outside and delivers the ticket to a lobby
 * once. redeemTicket tries to hand it over on its own connection in a daemon thread; if that
 * throws, the ticket goes back to pending so attachTicket can append it to the later ONLINE login
 * packet. takeTicket clears the pending ticket under the class lock, so whichever path takes it
 * first sends it and the other finds nothing.
 */
package org.example.hud;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.example.VersionInfo;
import org.example.portmap.Protocol;
import org.example.portmap.PacketReader;
import org.example.portmap.PacketWriter;

public final class LaunchTicket {
    private static volatile String pendingTicket;
    static volatile String playerName;

    private LaunchTicket() {
    }

    public static void setTicketAndName(String ticket, String name) {
        // Null or blank values leave the current ones unchanged; stored values are trimmed.
        if (ticket != null && !ticket.isBlank()) {
            synchronized (LaunchTicket.class) {
                pendingTicket = ticket.trim();
            }
        }
        if (name != null && !name.isBlank()) {
            playerName = name.trim();
        }
    }

    /**
     * Reading and clearing happen under one lock, so a ticket is handed out at most once.
     */
    static synchronized String takeTicket() {
        String ticket = pendingTicket;
        pendingTicket = null;
        return ticket;
    }

    static PacketWriter attachTicket(PacketWriter writer) {
        String ticket = takeTicket();
        // With no pending ticket, the packet is returned unchanged and has no ticket field.
        if (ticket != null) {
            System.out.println("[ticket] sent with the ONLINE login");
            writer.writeUtf(ticket);
        }
        return writer;
    }

    // Sends the ticket straight to the lobby; on failure it is put back for the ONLINE login.
    static void redeemTicket(String address, String name) {
        // Unlocked early check; the thread takes the ticket again under the lock and stops if
        // another path got it first.
        if (pendingTicket == null) {
            return;
        }
        Thread thread = new Thread(() -> {
            String ticket = takeTicket();
            if (ticket == null) {
                return;
            }
            String host = address;
            int port = Protocol.DEFAULT_PORT;
            int colon = address.lastIndexOf(':');
            // Only a single colon that is not at the start splits host and port:
            // "lobby.local:7000" gives host lobby.local and port 7000. An address with several
            // colons is used whole with the default port, and an unparsable port also keeps the
            // default.
            if (colon > 0 && address.indexOf(':') == colon) {
                host = address.substring(0, colon);
                try {
                    port = Integer.parseInt(address.substring(colon + 1).trim());
                } catch (NumberFormatException ignored) {
                }
            }
            try (Socket socket = new Socket()) {
                // Waits 5 s to connect and 6 s for each read of the reply.
                socket.connect(new InetSocketAddress(host, port), 5000);
                socket.setSoTimeout(6000);
                OutputStream out = socket.getOutputStream();
                // Login packet of type 100 carrying an int 5, then the version, name, session
                // token and ticket, written as one framed message.
                out.write(new PacketWriter(100)
                        .writeInt(5)
                        .writeUtf(VersionInfo.VERSION_STRING)
                        .writeUtf(name)
                        .writeUtf(Lobby.sessionToken())
                        .writeUtf(ticket)
                        .toFramedBytes());
                out.flush();
                DataInputStream stream = new DataInputStream(socket.getInputStream());
                // The reply is framed by a 4-byte big-endian length, which must be between 1 and 1
                // MiB before the body is read.
                int length = stream.readInt();
                if (length <= 0 || length > 1048576) {
                    throw new IOException("bad frame");
                }
                byte[] body = new byte[length];
                stream.readFully(body);
                PacketReader reply = new PacketReader(body);
                // Reply type 121 carries a refusal reason. Any reply, refused or not, leaves the
                // ticket consumed.
                if (reply.type == 121) {
                    String reason = reply.readUtf();
                    System.out.println("[ticket] lobby " + host + ":" + port + " refused the login: " + reason);
                } else {
                    System.out.println("[ticket] redeemed at " + host + ":" + port + " (reply " + reply.type + ")");
                }
            } catch (Exception e) {
                // Network or frame errors return the ticket, unless a newer one was set meanwhile,
                // so that attachTicket sends it with the later login.
                synchronized (LaunchTicket.class) {
                    if (pendingTicket == null) {
                        pendingTicket = ticket;
                    }
                }
                System.out.println("[ticket] lobby " + host + ":" + port + " not reached ("
                        + e.getMessage() + "); the ONLINE login will send it");
            }
        }, "launch-ticket");
        thread.setDaemon(true);
        thread.start();
    }
}
