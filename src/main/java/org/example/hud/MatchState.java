package org.example.hud;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.example.VersionInfo;
import org.example.game.Profile;
import org.example.portmap.Controls;
import org.example.portmap.PacketCodec;
import org.example.portmap.PacketReader;
import org.example.portmap.PacketWriter;
import org.example.portmap.Protocol;

/**
 * The game's client of the lobby server (game.online): logs in with the device key, opens or joins
 * a lobby and keeps the list of who is in it (a launcher ticket not yet redeemed goes with the login); the lobby's direct-path messages (-90) go to
 * {@link #onDirect}. The server's messages are those of server.ServerLauncher.
 */
public final class MatchState {
    /** A member of the lobby: the server's client number and the nickname. */
    public record Member(int number, String name) {}

    private final ConcurrentLinkedQueue<Controls.Account> inbox = new ConcurrentLinkedQueue<>();
    private volatile Controls server;
    private volatile InetSocketAddress address;
    /** The profile the server sent with WELCOME; null until logged in. */
    public volatile Profile profile;
    /** The last refusal's reason (srv.*) or why the connection failed; "" without one. */
    public volatile String error = "";
    /** This client's number at the server, the lobby's id and this client's seat in it; -1 outside. */
    public volatile int playerId = -1, lobbyId = -1, seat = -1;
    public volatile String lobbyName = "", roomCode = "";
    /** Who is in the lobby, in the server's order: the first one hosts. */
    public final List<Member> members = new CopyOnWriteArrayList<>();
    /** Takes the server's -90 messages (the addresses of direct paths). */
    public Consumer<PacketReader> onDirect = packet -> { };

    /** Connects to the lobby server ("host" or "host:port") on a background thread and logs in as {@code name}. */
    public void connect(String lobby, String name) {
        String host = lobby.trim();
        int port = Protocol.DEFAULT_PORT;
        int colon = host.lastIndexOf(':');
        if (colon > 0 && host.indexOf(':') == colon) {
            try {
                port = Integer.parseInt(host.substring(colon + 1).trim());
            } catch (NumberFormatException ignored) {
            }
            host = host.substring(0, colon);
        }
        InetSocketAddress target = new InetSocketAddress(host, port);
        Thread thread = new Thread(() -> {
            try {
                Socket socket = new Socket();
                socket.connect(target, 5_000);
                address = target;
                server = new Controls(socket, 0, inbox);
                PacketWriter hello = new PacketWriter(Protocol.TYPE_BASE);
                hello.writeInt(5).writeUtf(VersionInfo.VERSION_STRING).writeUtf(name).writeUtf(Lobby.sessionToken());
                // A launcher ticket not redeemed at the start goes with this login.
                server.send(LaunchTicket.attachTicket(hello));
            } catch (Exception e) {
                error = "failed " + e.getMessage();
            }
        }, "online-connect");
        thread.setDaemon(true);
        thread.start();
    }

    /** Handles what the server sent; the game calls it once a frame. */
    public void update() {
        for (Controls.Account incoming; (incoming = inbox.poll()) != null; ) {
            if (incoming.data() == null) {
                error = "failed disconnected";
                profile = null;
                playerId = lobbyId = seat = -1;
                members.clear();
                continue;
            }
            PacketReader packet = incoming.reader();
            switch (packet.type) {
                case Protocol.TYPE_120 -> {
                    playerId = packet.readInt();
                    profile = Profile.readFrom(packet);
                }
                case Protocol.TYPE_121 -> error = packet.readUtf();
                case Protocol.TYPE_JOIN_ACCEPT -> {
                    lobbyId = packet.readInt();
                    lobbyName = packet.readUtf();
                    roomCode = packet.readUtf();
                    seat = packet.readInt();
                    members.clear();
                    for (int n = packet.readUnsignedByte(); n > 0; n--) members.add(new Member(packet.readInt(), packet.readUtf()));
                }
                case Protocol.TYPE_ROOM_NOTIFY -> {
                    boolean joined = packet.readBoolean();
                    Member member = new Member(packet.readInt(), packet.readUtf());
                    if (joined) members.add(member); else members.removeIf(m -> m.number() == member.number());
                }
                case -90 -> onDirect.accept(packet);
                default -> { }
            }
        }
    }

    public boolean isLoggedIn() { return profile != null; }

    public boolean isOnline() { return server != null && server.isConnected(); }

    /** Whether this client hosts its lobby (the server hands the lobby on to the first member left). */
    public boolean isHost() { return lobbyId >= 0 && !members.isEmpty() && members.get(0).number() == playerId; }

    /**
     * Opens a lobby under {@code name} (joins it where one of that name is open). The server keeps
     * the name and the password; mode, theme, size and ranking are the host's own.
     */
    public void createLobby(String name, boolean pvp, int theme, int maxPlayers, String password, boolean ranked) {
        join(name, password);
    }

    /** Joins the lobby with this name or room code. */
    public void join(String nameOrCode, String password) {
        error = "";
        send(new PacketWriter(Protocol.TYPE_JOIN_REQUEST).writeUtf(nameOrCode).writeUtf(password == null ? "" : password));
    }

    public void send(PacketCodec.PacketWriter packet) {
        Controls connection = server;
        if (connection != null) connection.send(packet);
    }

    /** The lobby server's address, null before connecting. */
    public InetAddress hostAddress() {
        InetSocketAddress target = address;
        return target == null ? null : target.getAddress();
    }

    public void close() {
        Controls connection = server;
        if (connection != null) connection.close();
        server = null;
    }
}
