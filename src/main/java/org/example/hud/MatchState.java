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
import org.example.game.Ranks;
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
    /** Takes the profile the server sent with WELCOME (the game makes it its local profile). */
    public Consumer<Profile> onProfile = profile -> { };
    /** Takes what another member of the lobby relayed through the server (110): its number and the packet. */
    public java.util.function.BiConsumer<Integer, byte[]> onRelay = (from, data) -> { };
    /** The lobby's match is a versus (PvP) one: its host keeps the mode (createLobby, quick play). */
    public volatile boolean versus;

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
                joining = false;
                continue;
            }
            PacketReader packet = incoming.reader();
            switch (packet.type) {
                case Protocol.TYPE_120 -> {
                    playerId = packet.readInt();
                    profile = Profile.readFrom(packet);
                    onProfile.accept(profile);
                    if (loginXp < 0) loginXp = profile.xp;
                    rank = null;
                }
                case Protocol.TYPE_121 -> {
                    error = packet.readUtf();
                    joining = false;
                }
                case Protocol.TYPE_JOIN_ACCEPT -> {
                    joining = false;
                    lobbyId = packet.readInt();
                    lobbyName = packet.readUtf();
                    Lobby.rememberJoin(lobbyName);
                    roomCode = packet.readUtf();
                    SocialTestDriver.writeInviteCode(roomCode);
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
                case Protocol.TYPE_FORWARD -> onRelay.accept(Protocol.readLength(incoming.data()), Protocol.unwrap(incoming.data()));
                default -> readLists(packet);
            }
        }
        if (queuedJoin != null && isLoggedIn() && !joining) {
            join(queuedJoin, "");
            queuedJoin = null;
        }
        if (isLoggedIn() && System.currentTimeMillis() - roomsAskedAt > 5_000) askRooms();
        Profile own = profile;
        if (rank == null && own != null) {
            int tier = Ranks.rankFor(own.xp, own.level);
            rank = new Standing(tier, own.level, tier, Ranks.RANK_COUNT - 1);
        }
    }

    public boolean isLoggedIn() { return profile != null; }

    // The co-op lobby waits for the service under these names
    /** Logged in at the lobby server: a lobby can be opened. */
    public boolean isReady() { return isLoggedIn(); }

    /** The connection or the login failed (error holds "failed ..."). */
    public boolean isFailed() { return error.startsWith("failed"); }

    /** In a lobby of the server. */
    public boolean isJoined() { return lobbyId >= 0; }

    /** Stamp of the lobby's match: its host's player number (-1 outside a lobby); it changes when the host leaves and the lobby passes on. */
    public int hostStamp() { return lobbyId >= 0 && !members.isEmpty() ? members.get(0).number() : -1; }

    public boolean isOnline() { return server != null && server.isConnected(); }

    /** Whether this client hosts its lobby (the server hands the lobby on to the first member left). */
    public boolean isHost() { return lobbyId >= 0 && !members.isEmpty() && members.get(0).number() == playerId; }

    /**
     * Opens a lobby under {@code name} (joins it where one of that name is open). The server keeps
     * the name and the password; mode, theme, size and ranking are the host's own.
     */
    public void createLobby(String name, boolean pvp, int theme, int maxPlayers, String password, boolean ranked) {
        versus = pvp;
        join(name, password);
    }

    /** Leaves the lobby (109), and with it the lobby's match. */
    public void leaveLobby() {
        send(new PacketWriter(Protocol.TYPE_CLIENT_DISCONNECT));
        lobbyId = seat = -1;
        members.clear();
    }

    /** Joins the lobby with this name or room code. */
    public void join(String nameOrCode, String password) {
        error = "";
        joining = true;
        send(new PacketWriter(Protocol.TYPE_JOIN_REQUEST).writeUtf(nameOrCode).writeUtf(password == null ? "" : password));
    }

    public void send(PacketCodec.PacketWriter packet) {
        sendFramed(packet.toFramedBytes());
    }

    /** Sends a framed packet as it stands (a match's packet for the relay, wrapped by Protocol.wrap). */
    public void sendFramed(byte[] framed) {
        Controls connection = server;
        if (connection != null && !vanished) connection.send(framed);
    }

    // The xp the server's profile gained since the first login of this run (the server re-sends the profile with a login)
    private volatile long loginXp = -1;

    /** "+N xp (level L)" once the server's profile shows more xp than at the first login; null before. */
    public String xpReport() {
        Profile own = profile;
        return own == null || loginXp < 0 || own.xp <= loginXp ? null : "+" + (own.xp - loginXp) + " xp (level " + own.level + ")";
    }

    // Quick play joins its lobby once the login is through
    private volatile String queuedJoin;

    /** Joins the lobby with this name as soon as the login is through (at once when logged in). */
    public void joinWhenReady(String nameOrCode) {
        queuedJoin = nameOrCode;
    }

    // A host that vanished (RelayBridge.markVanished, the social test's "vanish") sends nothing any more; what comes in is still read.
    private volatile boolean vanished;

    public void onVanished() {
        vanished = true;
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

    // Ranks, the ranked result and the lobby requests the menus show

    /** A row of a season's ranking: rating, rank (-1 unranked), hero index, matches and wins. */
    public record RankEntry(String name, int rating, int rank, int hero, int matches, int wins) {}

    /**
     * A season's ranking (1-based index of seasonCount, days left while it runs), its rows best
     * first, and this player's standing in it (place 0 when not listed).
     */
    public record Season(int seasonIndex, int seasonCount, int daysLeft, List<RankEntry> entries, int place,
                         int rating, int rank, int played, int wins) {}

    /** A player's line of a ranked match's result: frags, deaths, assists, rating, rank and its change. */
    public record RankRecord(int playerId, String name, int kills, int deaths, int assists, int rating, int rank,
                             int ratingChange) {}

    /**
     * How a ranked match moved this player's rating (from, to) and rank (-1 unplaced), with the
     * matches played and won and the place in the season (-1 none); unrated matches count nothing.
     */
    public record RankCurve(int season, int fromPoints, int toPoints, int previousRank, int currentRank,
                            int placementCount, int wins, int placeNumber, boolean isRated) {
        public int delta() { return toPoints - fromPoints; }
    }

    /** The rank badge of this player's profile: tier and level, and how far up the tiers it is. */
    public record Standing(int tier, int level, int current, int max) {}

    /** The season ranking shown, and the one asked for (0 none, -1 the running one). */
    public volatile Season season;
    private volatile int wantedSeason;
    /** The last ranked match's result: this player's curve, and every player's line. */
    public volatile RankCurve curve;
    public final List<RankRecord> rankRecords = new CopyOnWriteArrayList<>();
    /** Ranked play is on for this lobby; a ranked result is awaited; the message instead of it ("" none). */
    public volatile boolean rankEnabled, waiting;
    public volatile String message = "";
    /** Game time the ranked result arrived (its panel animates from it), and the panel's height in the world. */
    public volatile float startedAt, panelY;
    /** The profile's rank badge, worked out again after the menus drop it. */
    public volatile Standing rank;
    private volatile boolean joining;

    /** Asks for a season's ranking (-1 the running one); the ranks panel shows it once it is here. */
    public void selectSeason(int seasonIndex) {
        wantedSeason = seasonIndex == 0 ? -1 : seasonIndex;
    }

    /** A season was asked for that has not arrived yet. */
    public boolean isLoading() {
        Season shown = season;
        return isOnline() && wantedSeason != 0 && (shown == null || wantedSeason > 0 && shown.seasonIndex() != wantedSeason);
    }

    /** The lobby this client is in, as the results and the scoreboard name the match; null outside one. */
    public String label() {
        return lobbyId >= 0 ? lobbyName : null;
    }

    /** A join request is waiting for the server's answer. */
    public boolean isBusy() {
        return joining && isOnline();
    }

    /** The rank tier of a player by name: this player's own, else the loaded season's; -1 unranked. */
    public int tierOf(String name) {
        Profile own = profile;
        if (own != null && own.name.equals(name)) return Ranks.rankFor(own.xp, own.level);
        Season shown = season;
        if (shown != null) for (RankEntry entry : shown.entries()) if (entry.name().equals(name)) return entry.rank();
        return Ranks.NO_RANK;
    }

    /** The level of a player by name: this player's profile level; others 0 (their profiles stay at the server). */
    public int levelOf(String name) {
        Profile own = profile;
        return own != null && own.name.equals(name) ? own.level : 0;
    }

    // The server's open lobbies (the main menu's join buttons) and shared maps (the share dialog)

    /**
     * An open lobby of the server: id, name, players in it and room for, locked, with a password, started, its
     * host's game version and address. The server keeps no arena for a lobby (-1: none fixed) and no friends.
     */
    public record RoomEntry(int id, String name, int players, int maxPlayers, boolean locked, boolean passworded,
                            boolean isStarted, String version, String address) {
        /** Not open to a plain join: locked or behind a password. */
        public boolean isLocked() { return locked || passworded; }
        public int playerCount() { return players; }
        public boolean inMatch() { return isStarted; }
        public int arenaIndex() { return -1; }
        public boolean isFriend() { return false; }
    }

    /** A map shared on the server: id, title, who made it, its file's size, when it was saved there (ms) and how often players fetched it. */
    public record ShareEntry(int id, String title, String author, int sizeBytes, long savedAt, int playerCount) {}

    /** The open lobbies, as the server last listed them (asked for every five seconds while logged in, and on refresh). */
    public final List<RoomEntry> rooms = new CopyOnWriteArrayList<>();
    /** The shared maps, as the server last listed them; searchDone once a list has come in since the last refresh. */
    public final List<ShareEntry> sharedMaps = new CopyOnWriteArrayList<>();
    public volatile boolean searchDone;
    private long roomsAskedAt;

    /** Asks the server for its lobbies and shared maps again. */
    public void refresh() {
        searchDone = false;
        askRooms();
        send(new PacketWriter(Protocol.TYPE_122));
    }

    private void askRooms() {
        roomsAskedAt = System.currentTimeMillis();
        send(new PacketWriter(Protocol.TYPE_ROOM_REPLY));
    }

    /** Joins the listed lobby with this id (by its name). */
    public void joinRoom(int id, String password) {
        for (RoomEntry room : rooms) if (room.id() == id) join(room.name(), password);
    }

    /** Fetches a shared map: it is written to the maps folder when it arrives. */
    public void download(int id) {
        send(new PacketWriter(Protocol.TYPE_125).writeInt(id));
    }

    /** Shares a map file's text on the server (the server answers srv.map_saved, and the list is asked again). */
    public void upload(String mapText) {
        send(new PacketWriter(Protocol.TYPE_123).writeText(mapText));
    }

    private void readLists(PacketReader packet) {
        switch (packet.type) {
            case Protocol.TYPE_ROOM_REPLY -> {
                List<RoomEntry> list = new java.util.ArrayList<>();
                for (int n = packet.readShort(); n > 0; n--) {
                    list.add(new RoomEntry(packet.readInt(), packet.readUtf(), packet.readUnsignedByte(), packet.readUnsignedByte(),
                            packet.readBoolean(), packet.readBoolean(), packet.readBoolean(), packet.readUtf(), packet.readUtf()));
                }
                rooms.clear();
                rooms.addAll(list);
            }
            case Protocol.TYPE_122 -> {
                List<ShareEntry> list = new java.util.ArrayList<>();
                for (int n = packet.readShort(); n > 0; n--) {
                    list.add(new ShareEntry(packet.readInt(), packet.readUtf(), packet.readUtf(), packet.readInt(), packet.readLong(), packet.readInt()));
                }
                sharedMaps.clear();
                sharedMaps.addAll(list);
                searchDone = true;
            }
            case Protocol.TYPE_123 -> {
                error = org.example.Localization.rawText(packet.readUtf());
                refresh();
            }
            case Protocol.TYPE_125 -> {
                int id = packet.readInt();
                String text = packet.readText();
                try {
                    MapFiles.saveShared(id, text);
                } catch (java.io.IOException e) {
                    error = org.example.Localization.encodeTemplate("share.broken", String.valueOf(e.getMessage()));
                }
            }
            default -> { }
        }
    }

    // The rank badges of the lobby's members (the menus' lobby rows and its online panel)
    public final Badges badges = new Badges();

    public final class Badges {
        /** The badge of the lobby member with this number (its rank tier by name), if it is in the lobby. */
        void drawFor(org.example.render.Canvas canvas, float x, float y, float s, int number) {
            for (Member member : members) {
                if (member.number() == number) BadgeRenderer.drawBadge(canvas, x, y, 10 * s, tierOf(member.name()), 1f);
            }
        }

        /** The lobby's members, one row each: badge and name. */
        void drawPanel(WidgetRenderer ui, float x, float y, float w, float s) {
            org.example.render.Canvas canvas = ui.drawer;
            float rowY = y;
            for (Member member : members) {
                BadgeRenderer.drawBadge(canvas, x + 10 * s, rowY + 10 * s, 9 * s, tierOf(member.name()), 1f);
                canvas.drawText(member.name(), x + 28 * s, rowY, canvas.measureText(member.name(), 15 * s, w - 28 * s, 1, 0.02f), 0xF0E7D4, 1f, 1, 0.02f);
                rowY += 24 * s;
            }
        }
    }
}
