package org.example.hud;

import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.prefs.Preferences;

/** The game's side of the lobby server: the device key it logs in with. */
public final class Lobby {
    private static String token;

    private Lobby() {
    }

    /**
     * The device key sent in HELLO ([utf device key]): made once at random and kept in the user's
     * preferences, so the server finds this machine's profile again.
     */
    public static synchronized String sessionToken() {
        if (token != null) return token;
        Preferences preferences = Preferences.userRoot().node("cragnarok");
        token = preferences.get("deviceKey", "");
        if (token.isEmpty()) {
            byte[] key = new byte[16];
            new SecureRandom().nextBytes(key);
            token = HexFormat.of().formatHex(key);
            preferences.put("deviceKey", token);
        }
        return token;
    }

    // The server browser's side: the game's client of the lobby server (game.online), opened and closed with the browser
    private Game game;

    public Lobby(Game game) {
        this.game = game;
    }

    /** Logs in at the lobby server, unless already there. */
    public void open() {
        game.connectOnline();
    }

    /** Connects afresh, so the login and the lobby's members are read again. */
    public void refresh() {
        close();
        open();
    }

    public void close() {
        game.online.close();
    }

    // Quick play (main menu, social test): logs in and joins the open lobby of the chosen mode
    public void quickPlay(boolean pvp) {
        open();
        game.online.versus = pvp;
        game.online.joinWhenReady(pvp ? "quick-pvp" : "quick-coop");
    }

    // The hosted match's side: who plays in it (roster), told to the clients in packet 85 on each join and leave
    static final int ROSTER_PACKET = 85;
    final java.util.List<RemotePlayer> roster = new java.util.ArrayList<>();
    /** The players' names as the host last sent them (clients). */
    final java.util.List<String> rosterNames = new java.util.ArrayList<>();

    /** A player joined the hosted match: a rejoin replaces its old entry (the session then adds it to the roster). */
    void add(RemotePlayer player) {
        roster.removeIf(p -> p.playerId == player.playerId);
        game.runLater(this::sendRoster);
    }

    void remove(RemotePlayer player) {
        roster.remove(player);
        sendRoster();
    }

    private org.example.portmap.PacketCodec.PacketWriter rosterPacket() {
        var packet = new org.example.portmap.PacketCodec.PacketWriter(ROSTER_PACKET).writeByte(roster.size());
        for (RemotePlayer p : roster) packet.writeInt(p.playerId).writeUtf(p.name);
        return packet;
    }

    private void sendRoster() {
        if (game.session != null && game.isHost()) game.session.broadcast(rosterPacket());
    }

    /** The packet a closing hosted lobby leaves with: an empty roster. */
    org.example.portmap.PacketCodec.PacketWriter farewell() {
        roster.clear();
        return rosterPacket();
    }

    void read(org.example.portmap.PacketReader packet) {
        rosterNames.clear();
        for (int n = packet.readUnsignedByte(); n > 0; n--) {
            packet.readInt();
            rosterNames.add(packet.readUtf());
        }
    }

    /** The lobby does not move the match to another host: a lost host or a failed connect ends the session. */
    boolean absorbsHostLoss() {
        return false;
    }

    boolean absorbsConnectFailure() {
        return false;
    }

    // The lobbies joined before (the main menu's recent list), kept in the user's preferences like the device key
    private static final int RECENT_KEPT = 8;

    /** A lobby of the server was joined: it heads the recent list (the oldest beyond eight drop out). */
    static synchronized void rememberJoin(String lobbyName) {
        if (lobbyName == null || lobbyName.isBlank()) return;
        Preferences recent = Preferences.userRoot().node("cragnarok").node("recent");
        recent.putLong(lobbyName, System.currentTimeMillis());
        try {
            String[] names = recent.keys();
            if (names.length > RECENT_KEPT) {
                java.util.Arrays.sort(names, java.util.Comparator.comparingLong(name -> recent.getLong(name, 0L)));
                for (int i = 0; i < names.length - RECENT_KEPT; i++) recent.remove(names[i]);
            }
        } catch (java.util.prefs.BackingStoreException ignored) {
        }
    }

    /** The lobbies joined before with when (ms since the epoch), newest first. */
    public java.util.List<java.util.Map.Entry<String, Long>> recentServers() {
        Preferences recent = Preferences.userRoot().node("cragnarok").node("recent");
        java.util.List<java.util.Map.Entry<String, Long>> list = new java.util.ArrayList<>();
        try {
            for (String name : recent.keys()) list.add(java.util.Map.entry(name, recent.getLong(name, 0L)));
        } catch (java.util.prefs.BackingStoreException ignored) {
        }
        list.sort(java.util.Map.Entry.<String, Long>comparingByValue().reversed());
        return list;
    }
}
