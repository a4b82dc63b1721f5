package org.example.server;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.example.game.Profile;
import org.example.portmap.BigEndianShorts;
import org.example.portmap.Controls;

/**
 * One connected client: its connection, profile, nickname, lobby and flood-protection state.
 */
final class Client {
    final Controls server;
    final long createdAt;
    int number;
    Profile profile;
    String nickname = "";
    /** The game version the client named in HELLO (the room list shows the host's). */
    String version = "";
    Lobby lobby;
    int lobbyIndex;
    long lastSeen;
    boolean authenticated;
    boolean muted;
    boolean banned;
    long lastPing;
    final TokenBucket messageLimit;
    final TokenBucket byteLimit;
    long lastAction; // time of the last profile action, for rate limiting
    int strikes; // frames over the flood limits; past MAX_STRIKES the client is dropped
    boolean spectating;
    boolean ready;
    int score;
    long sentAt;
    InetSocketAddress address;
    /**
     * List.of() is immutable. Replace this list rather than adding to it.
     */
    List<BigEndianShorts.PendingMessage> pending = List.of();

    final Map<Integer, Long> pings = new HashMap<>();

    Client(Controls server, long now) {
        this.server = server;
        this.lastSeen = now;
        this.createdAt = now;
        this.lastAction = now - 60_000; // an action is available right away
        // Full at 30 messages and refills at 10 per second, so an empty bucket is full again after
        // 3 s.
        this.messageLimit = new TokenBucket(Client.MESSAGE_RATE, Client.MESSAGE_BURST, now);
        // Full at 256 KiB and refills at 64 KiB per second, so it takes 4 s from empty to full.
        this.byteLimit = new TokenBucket(Client.BYTE_RATE, Client.BYTE_BURST, now);
    }

    /**
     * "?" until a profile is attached.
     */
    String displayName() { return profile == null ? "?" : profile.name; }

    @Override public String toString() {
        return profile == null ? server.describe() : "'" + profile.name + "' (#" + number + ")";
    }

    // Flood protection: message rate per second and burst, strike limit, byte rate per second and burst.
    static final double MESSAGE_RATE = 10.0;
    static final double MESSAGE_BURST = 30.0;
    static final int MAX_STRIKES = 5;
    static final double BYTE_RATE = 64 * 1024.0;
    static final double BYTE_BURST = 256 * 1024.0;
}
