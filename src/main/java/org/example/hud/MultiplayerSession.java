/*
 * Runs one side of a networked match. As host it drains each client's packets from the hub's
 * outbox, applies them to the shared Game, and from update() broadcasts settings once a second,
 * block edits as they occur and a full snapshot about every 0.05 s. As client it drains an inbox
 * fed by the link to the host, rebuilds its world from the welcome packet, mirrors each snapshot
 * into local maps keyed by serial id, and sends its own state at most 30 times a second. tick()
 * handles incoming packets and update(dt) drives the timers and interpolation; the `remote` flag,
 * fixed at construction, picks the path. The factories set up the connection, and joinAddress
 * connects on a background thread that hands its results over through volatile fields.
 */
package org.example.hud;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.example.Localization;
import org.example.VersionInfo;
import org.example.audio.Effects;
import org.example.portmap.Controls;
import org.example.portmap.RelayHub;
import org.example.portmap.Transport;
import org.example.portmap.PacketReader;
import org.example.portmap.PacketCodec.PacketWriter;
import org.example.terrain.World;
import org.joml.Vector3f;

/**
 * One multiplayer session: either the host, which runs the match and streams snapshots,
 * or a client connected to a remote host.
 */
final class MultiplayerSession {
    // Client -> host packets.
    static final int OP_HELLO = 1;
    /**
     * These values go on the wire as the packet type. Host and client must agree on each number,
     * and within one switch two case labels with the same value do not compile, so a new opcode
     * must differ from every constant used there.
     */
    static final int OP_PLAYER_STATE = 3;
    static final int OP_FIRE = 6;
    static final int OP_TRACE = 7;
    static final int OP_GRENADE = 8;
    static final int OP_DETONATE = 9;
    static final int OP_BLOCK_BREAK = 10;
    static final int OP_WEAPON_ACTION = 11;
    static final int OP_DEATH = 12;
    static final int OP_ITEM_TAKE = 13;
    static final int OP_READY = 14;
    static final int OP_SCORE = 15;
    static final int OP_MARK = 16;
    static final int OP_ITEM_DROP = 45;
    // Both ways (the host passes a client's on): an ultimate's cast [caster][ordinal][where][aim] and event [type][where][owner].
    static final int OP_CAST = 44;
    static final int OP_NET_EVENT = 46;
    // Client -> host: a hero ability's blast [center][strength], body check [enemy serial][speed][dir], stomp sound [sound][where][volume][pitch].
    static final int OP_SHOCKWAVE = 47;
    static final int OP_BODY_HIT = 48;
    static final int OP_STOMP = 49;
    // Both ways: a beam [from][to][color][width]; host -> client: an enemy's chain pulls the player toward [anchor].
    static final int OP_BEAM = 52;
    static final int OP_PUSH = 54;
    static final int OP_DAMAGE_REPORT = 53;
    // Host -> a remote shooter: its hit landed [landed][critical][target id + 1, 0 none]; its kill counts [attack type][critical][score].
    static final int OP_HIT_FEEDBACK = 55;
    static final int OP_KILL_CONFIRM = 56;
    // Host -> client packets.
    static final int OP_WELCOME = 2;
    static final int OP_SNAPSHOT = 4;
    static final int OP_BLOCK_SYNC = 5;
    static final int OP_BLAST = 20;
    static final int OP_ENEMY_KILLED = 21;
    static final int OP_SOUND = 22;
    static final int OP_EFFECT = 23;
    static final int OP_HIT = 24;
    static final int OP_KNOCKBACK = 25;
    static final int OP_HEAL = 26;
    static final int OP_AMMO = 27;
    static final int OP_POWERUPS = 28;
    static final int OP_WEAPON_GRANT = 29;
    static final int OP_BLOCK_SHELL = 30;
    static final int OP_FEED = 31;
    static final int OP_STATUS = 32;
    static final int OP_SETTINGS = 33;
    static final int OP_ROUND_START = 34;
    static final int OP_ROUND_END = 35;
    static final int OP_ITEM_SPAWN = 36;
    static final int OP_WORLD_STATE = 37;
    static final int OP_READY_LIST = 38;
    static final int OP_FRAG = 39;
    static final int OP_IMPULSE = 40;
    static final int OP_ROUND_INFO = 41;
    static final int OP_ROUND_UPDATE = 42;
    static final int OP_ROUND_RESULT = 43;
    /**
     * Cached once so that incoming sound ids can index it directly. Sound ids are enum ordinals,
     * so changing the enum's order changes which sound every peer plays for a given id.
     */
    private static final Effects.SoundEvent[] SOUNDS = Effects.SoundEvent.values();
    /** The SOUND packet carries the sound id as a short. */
    private static final int MAX_SOUND_ID = 32767;
    /**
     * OP_BURST, OP_CHAT_LINE, OP_COMMAND_RESULT and OP_TELEPORT go from host to client. OP_CHAT
     * and OP_COMMAND go from client to host; the host answers OP_CHAT with an OP_CHAT_LINE to
     * everyone.
     */
    static final int OP_BURST = 60;
    static final int OP_CHAT = 61;
    static final int OP_CHAT_LINE = 62;
    static final int OP_COMMAND_RESULT = 63;
    static final int OP_COMMAND = 64;
    static final int OP_TELEPORT = 65;
    final Game world;
    /**
     * True for a client session. It chooses between the host and client branches in tick, update,
     * send and every other method that serves both sides.
     */
    final boolean remote;
    /**
     * On the host this value is written into the welcome, settings and round-start packets. On a
     * client it is overwritten each time one of those packets arrives.
     */
    boolean creative;
    boolean inLobby;
    /**
     * Host: while true, a HELLO with the correct build is turned away with the lobby-locked
     * status. A client only mirrors the host's value from settings.
     */
    boolean locked;
    /**
     * Sent as one byte in each settings packet and read back unsigned by the client.
     */
    int gameMode = 1;
    static final int ESP_NONE = 0;
    static final int ESP_TEAM = 1;
    static final int ESP_ALL = 2;
    /**
     * Read from a system property when the session is built, defaults to ESP_ALL and is clamped
     * into 0..2, so a property value of 5 yields 2. A client later takes the host's value from
     * settings, capped at ESP_ALL.
     */
    int espMode = Math.clamp(Integer.getInteger("cragnarok.esp", ESP_ALL).intValue(), ESP_NONE, ESP_ALL);
    /**
     * Host: each id goes out as one byte in settings. A client clears its set and refills it from
     * every settings packet.
     */
    final Set<Integer> hiddenIds = new HashSet<>();
    /**
     * Stays -1 until a client reads the host's settings. The host writes it as a byte and the
     * client reads it back signed.
     */
    int roundId = -1;
    /**
     * Holds the tally flag, the ready ids, the time and kill limits and the clock that this class
     * reads and writes. The same object is also exposed as `scoreboard` further down.
     */
    final Scoreboard worldState = new Scoreboard(this);
    /**
     * Host only: the hub that takes client packets into its outbox and broadcasts to them. It
     * stays null on a client, so host-only senders must not be reached on a client.
     */
    private RelayHub connection;
    /**
     * Client only: the link to the host. It is volatile because joinAddress's connector thread
     * sets it while the game thread reads it.
     */
    private volatile Controls peer;
    /**
     * Client: packets from the host wait here until tick(). The socket link, the relay transport
     * callback and sendBytes add to it, and processClientPackets drains it on the game thread.
     */
    private final ConcurrentLinkedQueue<Controls.Account> inbox = new ConcurrentLinkedQueue<>();
    /**
     * Always 0 on the host. On a client the welcome packet assigns it, and applySnapshot uses it
     * to recognise the entry that echoes the local player.
     */
    int localId;
    /**
     * The host is joined from creation. A client becomes joined only on the welcome; until then
     * processClientPackets drops all but three packet types and tickClient sends nothing.
     */
    boolean joined;
    /** Client: the host's world is being built after the welcome, until its first snapshot arrives. */
    volatile boolean loading;
    /**
     * Banner text shown in the lobby while it is non-empty. The connector thread writes it, hence
     * volatile.
     */
    volatile String statusText = "";
    /**
     * Set only by the connector thread when a connect fails. While it is non-null, receiveFromHost
     * reports it each tick instead of reading packets.
     */
    private volatile String errorText;
    /**
     * Set by leave(). The connector thread and the relay callbacks check it, so a link that opens
     * after leaving is closed and bytes that arrive late are dropped.
     */
    private volatile boolean closing;
    /**
     * Host: the sender of the packet being handled. It is kept in a field so processIncoming's
     * catch can drop exactly that peer.
     */
    private Controls currentSender;
    /**
     * Remote players by id. On the host this map never holds the host itself. Insertion order
     * fixes the order of players in snapshots, settings and the player list.
     */
    final Map<Integer, RemotePlayer> players = new LinkedHashMap<>();
    /**
     * Client: the host's roster from the last settings packet. Each entry is {id, name}, and
     * getPlayerList adds the host flag when copying.
     */
    private final List<Object[]> playerList = new ArrayList<>();
    /**
     * Block edits of the current round, keyed by packed position: x from bit 32 up, y from bit 16,
     * and the low 16 bits of z. For example x=3, y=40, z=-2 packs to 0x3_0028_FFFE. Each value
     * keeps only its low 7 bits.
     */
    private final Map<Long, Byte> blockEdits = new LinkedHashMap<>();
    /**
     * Client: mirrored enemies by serial id. Every entry is also in world.enemies, and
     * applySnapshot adds and removes the two together.
     */
    private final Map<Integer, Enemy> pickups = new HashMap<>();
    /**
     * Client: mirrored projectiles by id, each also held in world.projectiles.
     */
    private final Map<Integer, Projectile> physicsBodies = new HashMap<>();
    /**
     * Client: mirrored particles by serial, each also held in world.particleList.
     */
    private final Map<Integer, Particle> particles = new HashMap<>();
    /**
     * Client: mirrored spawn points by id, each also held in world.spawns.points.
     */
    private final Map<Integer, Spawns.SpawnPoint> bots = new HashMap<>();
    /**
     * The countdown timers carry any overshoot into the next period instead of restarting at the
     * full interval.
     */
    private float snapshotTimer;
    private float stateTimer;
    private float settingsTimer;
    /**
     * Assigned in the static block after the sound-id check. It matches the exact English
     * rejection text that processHostPackets builds for a build mismatch.
     */
    private static final Pattern WRONG_VERSION_PATTERN;

    /**
     * stats is built here, not at its declaration, and it needs the Game; the factories set
     * everything else.
     */
    private MultiplayerSession(Game world, boolean remote, boolean creative) {
        this.world = world;
        this.stats = new NetStats(world);
        this.remote = remote;
        this.creative = creative;
    }

    // ===== Factories =====

    static MultiplayerSession openLocal(Game world, boolean creative, RelayHub loopback) {
        // A host whose hub is supplied by the caller as the loopback. The session starts in the
        // lobby with id 0 and an empty banner.
        MultiplayerSession session = new MultiplayerSession(world, false, creative);
        session.connection = loopback;
        session.localId = 0;
        session.joined = true;
        session.inLobby = true;
        session.statusText = "";
        return session;
    }

    /**
     * Client over a relay: the link gets a send callback instead of a socket. HELLO (build number,
     * version text, name) goes out at once, and the host's replies come back later through
     * sendBytes or bindPeer.
     */
    static MultiplayerSession joinRelay(Game world, Consumer<byte[]> send, String name) {
        MultiplayerSession session = new MultiplayerSession(world, true, false);
        session.statusText = Localization.encodeTemplate("net.waiting_host");
        Controls link = new Controls(0, send);
        session.peer = link;
        link.send(new PacketWriter(OP_HELLO).writeInt(VersionInfo.BUILD).writeUtf(VersionInfo.VERSION_STRING).writeUtf(name));
        return session;
    }

    /** Feeds raw bytes received over the relay into the link to the host. */
    void sendBytes(byte[] data) {
        // Bytes go to the bound transport when there is one. Before bindPeer has attached one,
        // they are put straight into the inbox as a packet from this link.
        Controls link = peer;
        if (link == null || closing) return;
        Transport ready = link.transport();
        if (ready != null) {
            ready.send(data);
        } else {
            inbox.add(new Controls.Account(link, data));
        }
    }

    /** Attaches a transport to the relayed link; what it receives goes to the inbox. */
    void bindPeer(Function<Consumer<byte[]>, Transport> transportFor, Predicate<byte[]> retry) {
        // Each payload the transport receives goes into the inbox tagged with this link, unless
        // leave() has already run. retry is passed to the link unchanged.
        Controls link = peer;
        if (link == null) return;
        link.bind(transportFor.apply(data -> {
            if (!closing) {
                inbox.add(new Controls.Account(link, data));
            }
        }), retry);
    }

    /**
     * Returns null before a client's link exists, or while the link has no transport.
     */
    Transport getConnection() {
        Controls link = peer;
        return link == null ? null : link.transport();
    }

    RelayHub getLink() {
        return connection;
    }

    /**
     * Client: the link exists and is open. Host: the hub exists and reports isLocal(); leave()
     * uses the negation of this to decide whether to build the lobby farewell.
     */
    boolean isConnected() {
        return remote ? peer != null && peer.isOpen()
                : connection != null && connection.isLocal();
    }

    /** Sends one chat message; the host echoes it to everyone. */
    void sendChatMessage(String text, boolean teamOnly) {
        if (remote) {
            sendToHost(new PacketWriter(OP_CHAT).writeUtf(text).writeBoolean(teamOnly));
        } else {
            // The host has no round trip for its own chat. It adds the line locally and broadcasts
            // it in one step.
            broadcastMessage(world.settings.playerName, text, teamOnly);
        }
    }

    // ===== Chat commands =====

    /** Sends one chat command line ("/…") to the host. */
    void sendCommand(String line) {
        sendToHost(new PacketWriter(OP_COMMAND).writeUtf(line));
    }

    /** Sends a private host notice to one player. */
    void sendMessageTo(int playerId, String text) {
        RemotePlayer player = players.get(playerId);
        if (player == null || player.controls == null) return;
        // An empty sender name marks a host notice. The client passes chatName.isEmpty() as the
        // notice flag when it adds the line.
        player.controls.send(new PacketWriter(OP_CHAT_LINE).writeUtf("").writeUtf(text).writeBoolean(false));
    }

    /** Sends a host notice to everyone. */
    void sendHostMessage(String text) {
        connection.broadcast(new PacketWriter(OP_CHAT_LINE).writeUtf("").writeUtf(text).writeBoolean(false));
    }

    /** Sends a message to every client. */
    void sendPacket(PacketWriter packet) {
        // Does nothing on a client, whose hub is null.
        if (connection != null) connection.broadcast(packet);
    }

    /**
     * Goes to every client except target, through broadcastExcept.
     */
    void sendPacketTo(Controls target, PacketWriter packet) {
        if (connection != null) connection.broadcastExcept(target, packet);
    }

    /** Moves a remote player to a position. */
    void teleportPlayer(int playerId, Vector3f position) {
        RemotePlayer player = players.get(playerId);
        if (player == null || player.controls == null) return;
        // The client is told first. The host then moves both position and netPosition, so its copy
        // jumps at once instead of waiting for the client's next state packet.
        player.controls.send(new PacketWriter(OP_TELEPORT).writeVector3f(position));
        player.position.set(position);
        player.netPosition.set(position);
    }

    private void broadcastMessage(String sender, String text, boolean teamOnly) {
        // The host's own chat gets the line first, then every client, including the one that sent
        // it.
        world.chat.addLine(sender, text, false, teamOnly);
        connection.broadcast(new PacketWriter(OP_CHAT_LINE).writeUtf(sender).writeUtf(text).writeBoolean(teamOnly));
    }

    /** Opens a host on {@code port}. */
    static MultiplayerSession hostOnPort(Game world, boolean creative, int port) throws IOException {
        // If the hub cannot open its port, the IOException leaves no session. The banner shows the
        // hub's actual local port.
        MultiplayerSession session = new MultiplayerSession(world, false, creative);
        session.connection = new RelayHub(port);
        session.localId = 0;
        session.joined = true;
        session.inLobby = true;
        session.statusText = Localization.encodeTemplate("net.hosting_port", session.connection.localPort());
        LanAddresses.refreshAddresses();
        return session;
    }

    /** Connects to a host in the background; accepts "host" or "host:port", with or without a scheme prefix. */
    static MultiplayerSession joinAddress(Game world, String address, String name) throws IOException {
        // Parsing is done here, on the caller's thread, so an empty address or a bad port is
        // thrown before any thread starts.
        String target = address.trim();
        // Both scheme prefixes are removed wherever they appear in the text, not only at the
        // start.
        target = target.replace("cragnarok://", "").replace("voxelstrike://", "");
        if (target.isEmpty()) {
            throw new IOException(Localization.encodeTemplate("net.enter_address"));
        }

        // The port is split off only when there is exactly one colon and it is not the first
        // character. A bare name, a leading colon or an address with several colons, such as an
        // IPv6 literal, keeps the whole text as the host and uses the default port.
        String host = target;
        int port = RelayHub.DEFAULT_PORT;
        int colon = target.lastIndexOf(':');
        if (colon > 0 && target.indexOf(':') == colon) { // only one colon = host:port
            host = target.substring(0, colon);
            try {
                port = Integer.parseInt(target.substring(colon + 1).trim());
            } catch (NumberFormatException badPort) {
                // A port that parses but lies outside 0..65535 is not caught here.
                // InetSocketAddress rejects it on the thread, and the general catch turns the
                // exception's message into errorText.
                throw new IOException(Localization.encodeTemplate("net.bad_port", target));
            }
        }

        // Effectively final copies for the lambda.
        String fhost = host;
        int fport = port;
        MultiplayerSession session = new MultiplayerSession(world, true, false);
        session.statusText = Localization.encodeTemplate("net.connecting", fhost + ":" + fport);
        // The connect runs on a daemon thread so the caller returns at once. Its results reach the
        // game thread only through the volatile peer, statusText and errorText.
        Thread connector = new Thread(() -> {
            try {
                Socket socket = new Socket();
                // Five-second connect timeout; running out surfaces as SocketTimeoutException.
                socket.connect(new InetSocketAddress(fhost, fport), 5000);
                // The socket link feeds the session's inbox directly.
                Controls link = new Controls(socket, 0, session.inbox);
                // closing is checked before and after peer is published. If leave() ran in
                // between, it may have seen peer as null, so the thread closes the link itself.
                if (session.closing) { link.close(); return; }
                link.send(new PacketWriter(OP_HELLO).writeInt(VersionInfo.BUILD).writeUtf(VersionInfo.VERSION_STRING).writeUtf(name));
                session.peer = link;
                if (session.closing) { link.close(); return; }
                session.statusText = Localization.encodeTemplate("net.connected_waiting", fhost + ":" + fport);
            } catch (UnknownHostException e) {
                session.errorText = Localization.encodeTemplate("net.unknown_host", fhost);
            } catch (SocketTimeoutException e) {
                session.errorText = Localization.encodeTemplate("net.no_answer", fhost + ":" + fport);
            } catch (ConnectException e) {
                session.errorText = Localization.encodeTemplate("net.nobody_hosting", fhost + ":" + fport);
            } catch (Exception e) {
                // String.valueOf turns a null message into the text "null". That keeps errorText
                // non-null, which receiveFromHost needs in order to report the failure at all.
                session.errorText = String.valueOf(e.getMessage());
            }
        }, "net-connect");
        connector.setDaemon(true);
        connector.start();
        return session;
    }

    /** Closes only the client link to the host. */
    void closePeer() {
        if (peer != null) peer.close();
    }

    /** Shuts the session down, sending the lobby's farewell packet when there is one. */
    void leave() {
        // closing is set first, so that from here on the connector thread and the relay callbacks
        // stop handing the session new links or data.
        closing = true;
        // A farewell is built only for a host whose hub is not local (isConnected false) and only
        // when a lobby exists. Otherwise a host's hub is shut down plainly; a client has no hub
        // and closes only its link.
        PacketWriter farewell = !remote && connection != null && !isConnected()
                ? world.lobby != null ? world.lobby.farewell() : null
                : null;
        if (farewell != null) connection.shutdownWith(farewell);
        else if (connection != null) connection.shutdown();
        if (peer != null) peer.close();
    }

    void sendPacketAlt(PacketWriter packet) {
        sendToHost(packet);
    }

    /** Client: sends a packet to the host. */
    void sendToHost(PacketWriter packet) {
        Controls link = peer;
        if (link != null) link.send(packet);
    }

    int playerCount() {
        // A client in the lobby counts the host's roster, never less than 1, even before any
        // settings have arrived.
        if (remote && inLobby) {
            return Math.max(1, playerList.size());
        }
        // Otherwise the count is 1 for the local player plus the remote players. A client counts
        // only those already seen in a snapshot (visible), while the host counts all of them. For
        // example, a host with three joined clients counts 4 even if one has not yet sent state.
        return 1 + (int) players.values().stream().filter(player -> player.visible || !remote).count();
    }

    RemotePlayer getPlayer(int playerId) {
        return players.get(playerId);
    }

    List<Object[]> getPlayerList() {
        List<Object[]> out = new ArrayList<>();
        // Each row is {id, name, is host}.
        if (!remote) {
            // Host: its own name is never in `players` — list it first as player 0.
            out.add(new Object[] {0, world.settings.playerName, true});
            for (RemotePlayer player : players.values()) {
                out.add(new Object[] {player.playerId, player.name, false});
            }
        } else {
            for (Object[] player : playerList) {
                // On a client the host flag is true for id 0, the host's fixed id.
                out.add(new Object[] {player[0], player[1], (int) player[0] == 0});
            }
        }
        return out;
    }

    static List<String> listLanHosts() {
        return LanAddresses.getAddresses();
    }

    int getPort() {
        // Falls back to the default port when there is no hub, which is always the case on a
        // client.
        return connection != null ? connection.localPort() : RelayHub.DEFAULT_PORT;
    }

    // ===== Tick & update =====

    void tick() {
        // Only handles incoming packets; timers, sending and interpolation happen in update.
        if (remote) receiveFromHost(); else processIncoming();
    }

    void update(float dt) {
        // The banner flag is recomputed every frame from the lobby state and the status text.
        bannerVisible = inLobby && !statusText.isEmpty();
        worldState.update(dt);
        stats.update(dt);
        if (remote) {
            // Mirrored objects are moved only once the client has joined and a world exists.
            if (joined && world.world != null) interpolate(dt);
            tickClient(dt);
        } else tickHost(dt);
    }

    /** True during live play: not in the lobby and the tally is not showing. */
    private boolean canSimulate() {
        // The host uses this to ignore gameplay packets in the lobby or while the tally shows. The
        // packet's fields are read either way before the check.
        return !inLobby && !worldState.showingTally;
    }

    /** Makes the next settings broadcast go out on the next host tick. */
    void clearSyncTimer() {
        // tickHost subtracts dt from this timer, finds it at or below zero, broadcasts settings
        // and sets it back to 1.
        settingsTimer = 0f;
    }

    private void sendSettings() {
        // Layout: creative, roundId, locked, inLobby, time limit (short), kill limit, then a count
        // and {id, name} per player with the host first as id 0, then game mode, the hidden ids
        // and the ESP mode. The client's OP_SETTINGS case reads the same order.
        PacketWriter packet = new PacketWriter(OP_SETTINGS).writeBoolean(creative).writeByte(roundId).writeBoolean(locked).writeBoolean(inLobby)
                .writeShort(worldState.timeLimit).writeByte(worldState.killLimit).writeByte(players.size() + 1);
        packet.writeByte(0).writeUtf(world.settings.playerName);
        for (RemotePlayer player : players.values()) packet.writeByte(player.playerId).writeUtf(player.name);
        packet.writeByte(gameMode).writeByte(hiddenIds.size());
        for (int hiddenId : hiddenIds) packet.writeByte(hiddenId);
        packet.writeByte(espMode);
        connection.broadcast(packet);
        // The economy state goes out with every settings broadcast, so about once a second and
        // again on every forced resync.
        world.match.economy.progress.sendState();
    }

    // ===== Rounds =====

    void startRound(long matchSeed, int seaLevel) {
        // Host: resets the per-round state, then announces the round and forces settings out, so
        // clients see inLobby false at once.
        inLobby = false;
        seed = matchSeed;
        // Clears the previous round's edits, which sendWorldSnapshot would otherwise replay to
        // anyone who joins.
        blockEdits.clear();
        world.world.frozen = true;
        // Pending terrain changes are dropped here, so the round's first BLOCK_SYNC holds only
        // changes made after this point.
        world.world.changedBlocks.clear();
        for (RemotePlayer player : players.values()) {
            player.deaths = 0;
            player.kills = 0;
            player.deathReported = false;
        }
        worldState.reset();
        world.modifiers.deactivateAll();
        connection.broadcast(new PacketWriter(OP_ROUND_START).writeLong(matchSeed).writeByte(seaLevel).writeBoolean(creative)
                .writeShort(worldState.timeLimit).writeByte(worldState.killLimit));
        sendSettings();
    }

    /** Keeps accumulated block edits from a previous session. */
    void inheritEdits(MultiplayerSession previous) {
        // putAll overwrites any position this session already holds with the previous session's
        // value.
        blockEdits.putAll(previous.blockEdits);
    }

    void endRound() {
        // Host: returns everyone to the lobby, unfreezes the world that startRound froze, and
        // forces settings out right after ROUND_END.
        inLobby = true;
        worldState.showingTally = false;
        worldState.readyIds.clear();
        world.world.frozen = false;
        world.modifiers.deactivateAll();
        connection.broadcast(new PacketWriter(OP_ROUND_END));
        sendSettings();
    }

    void sendWorldState() {
        // With test logging on, the host also logs its edit hash so it can be compared with a
        // client's.
        connection.broadcast(worldState.snapshot());
        if (MpTestBot.mpTestEnabled) MpTestBot.log("world_edits " + worldEditHash());
    }

    /** State hash of the block edits, for comparing two peers. */
    String worldEditHash() {
        // Sorting by packed position makes the hash independent of insertion order, so two peers
        // holding the same edits print the same line. Starting from a fixed seed, each key and
        // then each value is folded in as hash = 31*hash + x.
        TreeMap<Long, Byte> sortedEdits = new TreeMap<>(blockEdits);
        long hash = 1125899906842597L;
        for (Map.Entry<Long, Byte> edit : sortedEdits.entrySet()) {
            hash = 31 * hash + edit.getKey();
            hash = 31 * hash + edit.getValue();
        }
        // The edit count goes in front of the hash, so two sets with equal hashes but different
        // sizes still print differently.
        return "n=" + blockEdits.size() + " hash=" + Long.toHexString(hash);
    }

    private void sendReadyList() {
        // The whole list is sent every time, and clients replace their own copy with it.
        PacketWriter packet = new PacketWriter(OP_READY_LIST).writeByte(worldState.readyIds.size());
        for (int readyId : worldState.readyIds) packet.writeByte(readyId);
        connection.broadcast(packet);
    }

    void kickPlayer(int playerId) {
        kickPlayerWith(playerId, Localization.encodeTemplate("net.kicked_by_host"));
    }

    /** Kicks a player with a given reason. */
    void kickPlayerWith(int playerId, String reason) {
        RemotePlayer player = players.get(playerId);
        if (player == null || player.controls == null) return;
        // A reason equal to the English default text is replaced with the localized template. A
        // reason of exactly feed.left makes the feed say the player left rather than was kicked.
        if ("Kicked by the host".equals(reason)) reason = Localization.encodeTemplate("net.kicked_by_host");
        // The status packet is sent before the endpoint is retired, and then the player is removed
        // like one who left.
        player.controls.send(new PacketWriter(OP_STATUS).writeUtf(reason));
        connection.retireEndpoint(player.controls);
        removePlayer(player, "feed.left".equals(reason) ? "feed.left" : "feed.kicked");
    }

    /** Host: processes the inbox; a player whose packet fails to parse is dropped. */
    private void processIncoming() {
        // After a bad packet the loop calls processHostPackets again, so the rest of the outbox is
        // still handled in the same tick. Only the sender whose packet failed to parse is dropped.
        while (true) {
            try {
                processHostPackets();
                return;
            } catch (RuntimeException e) {
                System.err.println("Bad message from player " + currentSender.id + ": " + e);
                RemotePlayer player = players.get(currentSender.id);
                if (player != null) removePlayer(player, "feed.left");
                connection.removeEndpoint(currentSender);
            }
        }
    }

    private void removePlayer(RemotePlayer player, String feedKey) {
        // Removes the player from the lobby and the players map and posts a feed line. It then
        // forces a settings broadcast so clients' rosters drop the player, and resends the ready
        // list only if that player had been ready.
        if (world.lobby != null) world.lobby.remove(player);
        players.remove(player.playerId);
        announce(Localization.encodeTemplate(feedKey, player.name));
        clearSyncTimer();
        if (worldState.readyIds.remove(player.playerId)) sendReadyList();
    }

    private void processHostPackets() {
        Controls.Account incoming;
        // Drains everything the hub has queued since the last tick.
        while ((incoming = connection.outbox.poll()) != null) {
            Controls sender = incoming.controls();
            currentSender = sender;
            // The sender is looked up by link id, which is also the player id given on HELLO.
            RemotePlayer player = players.get(sender.id);
            if (incoming.transport() == null) { // closed link
                if (player != null) removePlayer(player, "feed.left");
                connection.removeEndpoint(sender);
                continue;
            }
            PacketReader packet = incoming.reader();

            // Until HELLO, nothing exists for this peer but the handshake.
            if (player == null) {
                // Any other packet from a peer that has not said HELLO is ignored.
                if (packet.type != OP_HELLO) continue;
                int clientBuild = packet.readInt();
                String clientVersion = packet.readUtf();
                // The name is cleaned before it appears in any feed line or roster.
                String claimedName = sanitizeName(packet.readUtf());

                String rejection = null;
                // A version mismatch is reported before the lobby lock.
                if (clientBuild != VersionInfo.BUILD) {
                    // This English text must stay in step with WRONG_VERSION_PATTERN, which the
                    // client uses to swap it for a localized line. It is not localized here.
                    rejection = "Wrong version: host has " + VersionInfo.VERSION_STRING
                            + ", you have " + clientVersion + ". Everyone needs the same build.";
                } else if (locked) rejection = Localization.encodeTemplate("net.lobby_locked");

                if (rejection != null) {
                    // A rejected peer gets the reason, a turned-away line goes to the feed, and
                    // the endpoint is retired. No player entry is created.
                    sender.send(new PacketWriter(OP_STATUS).writeUtf(rejection));
                    announce(clientBuild == VersionInfo.BUILD
                            ? Localization.encodeTemplate("feed.turned_away_locked", claimedName)
                            : Localization.encodeTemplate("feed.turned_away_version", claimedName, clientVersion));
                    connection.retireEndpoint(sender);
                    continue;
                }

                player = new RemotePlayer(sender.id, claimedName, sender);
                // Health starts at 64 until the client's first state packet sets the real value.
                player.health = 64;
                players.put(sender.id, player);
                if (world.lobby != null) world.lobby.add(player);
                // The player is already in the map when the welcome goes out, so this sender's
                // next packet goes to the switch below.
                sendWorldSnapshot(player);
                if (world.lobby != null) world.lobby.roster.add(player);
                // A joiner who arrives while the tally shows gets the tally state and the ready
                // list right away.
                if (!inLobby && worldState.showingTally) {
                    sender.send(worldState.snapshot());
                    sendReadyList();
                }
                announce(Localization.encodeTemplate("feed.joined", claimedName));
                clearSyncTimer();
                continue;
            }

            switch (packet.type) {
                case OP_PLAYER_STATE -> {
                    // Read order matches tickClient's packet: position, velocity, yaw, pitch,
                    // hero, armor, health, ammo, aim point, input, weapon, flags. The ready-bit
                    // state is taken before setHeroAndFlags changes it, so syncCrouch can compare
                    // the old and new values.
                    boolean hadStatus = player.isReady(1);
                    packet.readVector3fInto(player.netPosition);
                    packet.readVector3fInto(player.velocity);
                    player.yaw = packet.readFloat();
                    player.pitch = packet.readFloat();
                    player.heroIndex = packet.readByte();
                    player.armor = packet.readFloat();
                    player.health = packet.readUnsignedByte();
                    player.ammo = packet.readUnsignedByte();
                    packet.readVector3fInto(player.eyeTarget);
                    CameraDelta input = new CameraDelta();
                    input.read(packet);
                    if ((input.flags & 0x80) != 0) { // roll
                        // A roll lasts 0.25 s of game time from the moment the packet is handled.
                        player.rollUntil = world.time + 0.25f;
                        player.rolling = true;
                        if (PlayerController.DEBUG_ROLL_LOG) {
                            System.out.printf("rollTest host saw roll from %d yaw=%.2f pos=(%.1f,%.1f,%.1f)%n",
                                    player.playerId, input.yaw, player.netPosition.x, player.netPosition.y, player.netPosition.z);
                        }
                    }
                    // The input goes into the log and is merged into pendingInput. tickHost writes
                    // pendingInput into the next snapshot and then resets it.
                    player.inputLog.add(input);
                    player.pendingInput.mergeFrom(input);
                    player.weaponIndex = packet.readByte();
                    player.setHeroAndFlags(packet.readUnsignedByte());
                    player.syncCrouch(hadStatus);
                    // A player not yet visible snaps to the reported position instead of moving
                    // from a stale one.
                    if (!player.visible) player.position.set(player.netPosition);
                    player.visible = true;
                    // a player whose game reports its state is in and ready (the test drivers wait for it)
                    player.ready = true;
                    // alive while its game reports health (a dead player's shield is 0); alive again, its next death is booked
                    player.alive = player.health > 0;
                    player.aimPoint.set(player.netPosition); // where the bots aim, as a bot's own record stands where its body is
                    // Once the player can act again or reports health, deathReported is cleared so
                    // the next OP_DEATH is booked.
                    if (player.canAct() || player.alive) player.deathReported = false;
                }
                case OP_FIRE -> {
                    // The shot is resolved against rewound positions, and finally restores them
                    // even if firing throws. The exception then reaches processIncoming, which
                    // drops this sender.
                    int weaponId = packet.readByte();
                    Vector3f origin = packet.readVector3f();
                    Vector3f dir = packet.readVector3f();
                    float falloff = packet.readFloat();
                    boolean specialEffect = packet.readBoolean();
                    boolean fromRear = packet.readBoolean();
                    if (canSimulate()) {
                        world.rewind.traceShot(player, origin, dir, weaponId, falloff);
                        try {
                            world.weaponCtl.fireWeapon(player, weaponId, origin, dir, falloff, specialEffect, fromRear);
                        } finally {
                            world.rewind.restorePositions();
                        }
                    }
                }
                case OP_TRACE -> {
                    Vector3f origin = packet.readVector3f();
                    Vector3f end = packet.readVector3f();
                    // Distance and bullet type are optional trailing fields.
                    float distance = packet.hasRemaining() ? packet.readFloat() : 0f;
                    int bulletType = packet.hasRemaining() ? packet.readByte() : 0;
                    // A nonzero bullet type is only a visual tracer and no damage is traced.
                    // floorMod keeps any byte in range for the color lookup; for example -1 picks
                    // the last weapon.
                    if (bulletType != 0) {
                        if (canSimulate()
                                && Float.isFinite(distance)
                                && Float.isFinite(end.x + end.y + end.z + origin.x + origin.y + origin.z)) {
                            world.tracerRenderer.draw(origin, end, Game.Weapon.values()[Math.floorMod(bulletType, Game.Weapon.values().length)].color, 0.04f);
                        }
                        continue;
                    }
                    // A plain trace needs an end vector longer than about 0.001 and a finite
                    // distance. Like a shot, it runs against rewound positions.
                    if (canSimulate() && end.lengthSquared() > 1e-6f && Float.isFinite(distance)) {
                        world.rewind.traceShot(player, origin, null, -1, 0f);
                        try {
                            world.combat.trace(player, origin, end, distance);
                        } finally {
                            world.rewind.restorePositions();
                        }
                    }
                }
                case OP_GRENADE -> {
                    Vector3f pos = packet.readVector3f();
                    float falloff = packet.readFloat();
                    if (canSimulate()) {
                        // attackerId is set only around the shockwave so that its damage is
                        // credited to this player, then reset to -1.
                        world.attackerId = player.playerId;
                        world.craters.spawnShockwave(pos, falloff);
                        world.attackerId = -1;
                    }
                }
                case OP_DETONATE -> {
                    int weaponId = packet.readInt();
                    float falloff = packet.readFloat();
                    Vector3f pos = packet.readVector3f();
                    if (canSimulate()) world.weaponCtl.detonateFor(player);
                }
                case OP_BLOCK_BREAK -> {
                    // Each entry is x as a short, y as an unsigned byte and z as a short. Entries
                    // are read even when simulation is off, and each one is set to block 0.
                    int n = packet.readInt();
                    for (int i = 0; i < n; i++) {
                        int bx = packet.readShort();
                        int by = packet.readUnsignedByte();
                        int bz = packet.readShort();
                        if (canSimulate()) world.world.setBlock(bx, by, bz, (byte) 0);
                    }
                }
                case OP_WEAPON_ACTION -> {
                    if (canSimulate()) world.weaponCtl.detonateFor(player);
                }
                case OP_DEATH -> {
                    int killerId = packet.readByte();
                    boolean headshot = packet.readBoolean();
                    boolean noCorpse = packet.readBoolean();
                    int cause = packet.readUnsignedByte();
                    boolean recap = packet.readBoolean();
                    if (canSimulate() && !player.deathReported) { // each death is reported once
                        player.deathReported = true;
                        // With noCorpse the position passed is null, which makes reportKill skip
                        // the sparks and weapon drops.
                        reportKill(player.playerId, killerId, noCorpse ? null : player.position, headshot, cause, recap);
                    }
                }
                case OP_ITEM_TAKE -> {
                    int item = packet.readByte();
                    Vector3f from = packet.readVector3f();
                    Vector3f dir = packet.readVector3f();
                    if (canSimulate()) world.forceWeapon.fire(player, false, false, from, dir, 0f);
                }
                case OP_READY -> {
                    boolean ready = packet.readBoolean();
                    // Counts only while the tally shows. The list is resent only when the set
                    // really changed, so repeating the same ready state does not rebroadcast.
                    if (worldState.showingTally
                            && (ready
                                ? worldState.readyIds.add(player.playerId)
                                : worldState.readyIds.remove(player.playerId))) {
                        sendReadyList();
                    }
                }
                case OP_SCORE -> {
                    int amount = packet.readShort();
                    // Negative amounts add nothing, and creative matches keep no team score from
                    // clients.
                    if (canSimulate() && !creative) world.teamScoreA += Math.max(0, amount);
                }
                case OP_MARK -> {
                    Vector3f eye = packet.readVector3f();
                    if (canSimulate()) world.overlay.markers.addPing(player.playerId, PingManager.KIND_PLACE, eye, 0, player.heroSlot, false);
                }
                case OP_CAST -> {
                    packet.readUnsignedByte(); // the caster is the sender
                    int ordinal = packet.readUnsignedByte();
                    Vector3f at = packet.readVector3f();
                    Vector3f aim = packet.readVector3f();
                    if (canSimulate()) {
                        world.ultimate.applyRemoteCast(player, ordinal, at, aim);
                        // The host applies the cast, then forwards it with the sender's id to
                        // everyone else, so the caster does not receive its own cast back.
                        connection.broadcastExcept(player.controls, castPacket(player.playerId, ordinal, at, aim));
                    }
                }
                case OP_DAMAGE_REPORT -> {
                    int target = packet.readUnsignedByte();
                    float damage = packet.readFloat();
                    // The client reports only its own damage (see DamageSync), and the host
                    // credits it as assist damage from this player.
                    if (canSimulate()) world.matchController.scoreboard.recordAssist(target, player.playerId, damage);
                }
                case OP_SHOCKWAVE -> {
                    Vector3f center = packet.readVector3f();
                    float strength = packet.readFloat();
                    if (canSimulate()) {
                        world.attackerId = player.playerId;
                        world.craters.spawnShockwave(center, strength);
                        world.attackerId = -1;
                    }
                }
                case OP_BODY_HIT -> {
                    int serial = packet.readInt();
                    float speed = packet.readFloat();
                    Vector3f dir = packet.readVector3f();
                    if (canSimulate()) {
                        // The first live enemy with that serial takes speed*3.5 damage and gets
                        // speed*0.9 along dir plus 6 upward added to its velocity. For example,
                        // speed 10 deals 35 and adds 9 along dir.
                        for (Enemy enemy : world.enemies) {
                            if (enemy.serialId != serial || enemy.dead) continue;
                            world.combat.damageMob(enemy, speed * 3.5f, dir);
                            enemy.velocity.fma(speed * 0.9f, dir).add(0, 6, 0);
                            break;
                        }
                    }
                }
                case OP_STOMP -> {
                    int sound = packet.readShort();
                    Vector3f at = packet.readVector3f();
                    float volume = packet.readFloat();
                    float pitch = packet.readFloat();
                    // Out-of-range ids are ignored. The sender is passed as skip, so the client
                    // that stomped does not get the sound back.
                    if (sound >= 0 && sound < SOUNDS.length) {
                        world.playSoundAt(SOUNDS[sound], at, volume, pitch, 0f, player);
                        sendSound(SOUNDS[sound], at, volume, pitch, player);
                    }
                }
                case OP_BEAM -> {
                    Vector3f from = packet.readVector3f();
                    Vector3f to = packet.readVector3f();
                    int color = packet.readInt();
                    float width = packet.readFloat();
                    // Drawn on the host and passed to every client but the sender; beams are not
                    // gated by canSimulate.
                    world.tracerRenderer.draw(from, to, color, width);
                    connection.broadcastExcept(player.controls, beamPacket(from, to, color, width));
                }
                case OP_NET_EVENT -> {
                    int type = packet.readUnsignedByte();
                    Vector3f at = packet.readVector3f();
                    int owner = packet.readUnsignedByte();
                    // Net events, like beams, are applied and forwarded whether or not a round is
                    // running.
                    world.ultimate.onNetEvent(type, at, owner);
                    connection.broadcastExcept(player.controls, eventPacket(type, at, owner));
                }
                case OP_ITEM_DROP -> {
                    int item = packet.readByte();
                    Vector3f from = packet.readVector3f();
                    Vector3f dir = packet.readVector3f();
                    if (canSimulate()) world.forceWeapon.fire(player, true, false, from, dir, 0f);
                }
                case FinisherController.OPCODE_FINISHER_CANCEL -> world.boss.finisher.onSkipRequest(player.playerId);
                case ZenController.ZEN_MESSAGE_ID -> world.zen.applyToggleMessage(player, packet);
                case OP_CHAT -> {
                    // Control characters are stripped and the ends trimmed. Text left empty, or
                    // over the player's chat rate, is dropped without notice.
                    String text = ChatFilter.sanitize(packet.readUtf());
                    boolean teamOnly = packet.readBoolean();
                    if (!text.isEmpty() && player.chatLimiter.tryAcquire()) {
                        broadcastMessage(player.name, text, teamOnly);
                    }
                }
                case OP_COMMAND -> {
                    String line = ChatFilter.sanitize(packet.readUtf());
                    // Only cleaned lines that still start with a slash reach the command handler,
                    // together with the sender's id and name.
                    if (line.startsWith("/")) world.modifiers.handleCommand(player.playerId, player.name, line);
                }
                case BotSyncHandler.MSG_FORWARD, BotSyncHandler.MSG_LOADOUT -> world.match.economy.progress.onPlayerMessage(player, packet);
                case HeroManager.HERO_MSG -> world.heroes.handleUltimateMessage(player, packet);
                // Packet 77 carries one float, which goes to rewind.setLatencyFor for this player.
                case 77 -> world.rewind.setLatencyFor(player.playerId, packet.readFloat());
                case CampHeatManager.PACKET_PAUSE -> world.camp.setSheltered(player.playerId, packet.readBoolean());
                case MatchController.PACKET_HEADER -> world.matchController.handlePacketForPlayer(player, packet);
                case BattleSync.ACTION -> world.match.screen.applyRemoteAction(player, packet);
                case NetStats.NET_STATS_ID -> stats.onPeerPacket(player, packet);
                default -> {
                    // Any other type goes first to the game session, and to the modes only when
                    // the session does not handle it.
                    if (world.gameSession == null || !world.gameSession.handleSnapshot(player, packet)) {
                        world.modes.handleMemberPacket(player, packet);
                    }
                }
            }
        }
    }

    private static String sanitizeName(String name) {
        // Keeps letters, digits, space, underscore and hyphen, then trims, falls back to Player
        // when nothing is left, and cuts to 16 characters. For example "<Zed_99>!!" becomes
        // "Zed_99".
        String clean = name.replaceAll("[^A-Za-z0-9 _\\-]", "").trim();
        if (clean.isEmpty()) clean = "Player";
        return clean.length() > 16 ? clean.substring(0, 16) : clean;
    }

    // ===== Sending state and blocks =====

    /** Welcome packet for one joiner: id, terrain, settings and the block edits of a running round. */
    private void sendWorldSnapshot(RemotePlayer player) {
        // The economy state is sent ahead of the welcome.
        world.match.economy.progress.sendToPlayer(player);
        PacketWriter packet = new PacketWriter(OP_WELCOME).writeInt(player.playerId)
                .writeLong(world.world.seed).writeByte(world.world.seaLevel).writeBoolean(creative).writeBoolean(inLobby)
                .writeShort(world.wave).writeInt(inLobby ? 0 : blockEdits.size());
        if (!inLobby) {
            for (Map.Entry<Long, Byte> edit : blockEdits.entrySet()) {
                long pos = edit.getKey();
                // Unpacks the blockEdits key: x from the high half, y from bits 16-23 and z from
                // the low 16 bits. This is the layout the client's welcome case reads.
                packet.writeShort((int) (pos >> 32)).writeByte((int) ((pos >> 16) & 0xFF)).writeShort((int) (pos & 0xFFFF)).writeByte(edit.getValue());
            }
        }
        player.controls.send(packet);
        // After the welcome come the modifier state, the mode state and the scoreboard.
        player.controls.send(world.modifiers.buildStatePacket());
        world.modes.sendStateTo(player);
        player.controls.send(world.matchController.scoreboard.toPacket(false));
    }

    /** Host-side: records a death, credits the killer and announces it. */
    void reportKill(int victimId, int killerId, Vector3f corpsePos, boolean headshot, int cause, boolean recap) {
        // Any killer id other than 0 that is not among the players becomes -1, meaning no killer.
        if (killerId != 0 && !players.containsKey(killerId)) killerId = -1;
        if (victimId == 0) { world.killerId = killerId; world.deathCause = cause; } // the death screen names the host's killer
        String victimName = victimId == 0 ? world.settings.playerName : players.containsKey(victimId) ? players.get(victimId).name : "?";
        // The death is counted against the host's own tally or the victim's entry; an unknown
        // victim is named "?" and counted nowhere.
        if (victimId == 0) world.localDeaths++;
        else if (players.containsKey(victimId)) players.get(victimId).deaths++;
        // Frag credit is given only in creative mode and only for a real killer who is not the
        // victim. Suicides and deaths with no killer go down as plain deaths.
        boolean fragged = creative && killerId >= 0 && killerId != victimId;
        int frags = 0;
        if (fragged) {
            // A recap is shown when the packet asked for one or the victim's flag was set with
            // setKillCam.
            boolean recapIt = recap || (victimId >= 0 && victimId < killCamFlags.length && killCamFlags[victimId]);
            if (killerId == 0) {
                frags = ++world.localFrags;
                world.killCamActive = recapIt;
                world.ultimate.onKill();
                world.modifiers.applyVampireHeal();
            } else {
                RemotePlayer killer = players.get(killerId);
                // The entry exists because killerId was checked against players at the top.
                frags = ++killer.kills;
                killer.controls.send(new PacketWriter(OP_FRAG).writeByte(victimId).writeBoolean(recapIt));
            }
            AmmoRules.grantAmmo(world, killerId, cause);
            String killerName = killerId == 0 ? world.settings.playerName : players.get(killerId).name;
            sendFeed(Localization.encodeTemplate("feed.frag", killerName, victimName), cause, recapIt, killerName, victimName);
        } else if (cause >= 0 && cause != 100) {
            sendFeed(Localization.encodeTemplate("feed.died", victimName), cause, false, "", victimName);
        } else {
            announce(Localization.encodeTemplate("feed.died", victimName));
        }
        if (corpsePos != null) {
            world.loot.spawnSparks(corpsePos, 3);
            // Three weapon drops in creative mode, two otherwise.
            world.loot.spawnWeaponDrops(corpsePos, creative ? 3 : 2, false);
        }
        world.modifiers.applyHitEffects(corpsePos, fragged ? killerId : ModifierManager.NO_TARGET);
        if (fragged) world.killMarkers.show(killerId, victimId, cause, recap
                || (victimId >= 0 && victimId < killCamFlags.length && killCamFlags[victimId]));
        if (fragged && creative) {
            Bot killerBot = world.bots.getBot(killerId);
            if (killerBot != null) killerBot.maybeTaunt();
        }
        // The scoreboard, the mode and worldState all receive -1 as the killer whenever no frag
        // was credited.
        world.matchController.scoreboard.recordDeath(victimId, fragged ? killerId : -1, cause, headshot, corpsePos);
        world.modes.handleAction(victimId, fragged ? killerId : -1, cause, headshot); // the mode scores the kill
        worldState.recordKill(victimId, fragged ? killerId : -1, headshot, frags);
    }

    /** Swaps the host's "Wrong version" line for a localized one. */
    static String translateVersionError(String message) {
        Matcher match = WRONG_VERSION_PATTERN.matcher(message);
        // Only the host's exact English version message is swapped; any other status text passes
        // through unchanged.
        return match.matches()
                ? Localization.encodeTemplate("net.wrong_version", match.group(1), match.group(2))
                : message;
    }

    /** Shows a plain feed line locally; the host also sends it to everyone. */
    void announce(String message) {
        // Cause -1 travels as byte 0 because sendFeed adds 1, and the client subtracts 1 again.
        sendFeed(message, -1, false, "", "");
    }

    void sendFeed(String message, int cause, boolean recap, String killerName, String victimName) {
        world.feedLine(message, cause, recap, killerName, victimName);
        // Only the host broadcasts; on a client the line is shown locally only.
        if (!remote) connection.broadcast(new PacketWriter(OP_FEED).writeUtf(message).writeByte(cause + 1).writeBoolean(recap).writeUtf(killerName).writeUtf(victimName));
    }

    // ===== Host tick =====

    private void tickHost(float dt) {
        // Settings go out once a second, even in the lobby; block sync and snapshots are sent only
        // during a round.
        settingsTimer -= dt;
        if (settingsTimer <= 0f) {
            settingsTimer = 1f;
            sendSettings();
        }
        if (inLobby) return;
        World terrain = world.world;
        if (!terrain.changedBlocks.isEmpty()) {
            // The pending changes are copied and the source cleared, so the same changes are not
            // sent twice.
            List<int[]> changes = new ArrayList<>(terrain.changedBlocks);
            terrain.changedBlocks.clear();
            PacketWriter packet = new PacketWriter(OP_BLOCK_SYNC).writeInt(changes.size());
            for (int[] d : changes) {
                // The value's high bit goes to clients unchanged, where it selects setBlockQuiet;
                // the stored edit keeps only the low 7 bits.
                packet.writeShort(d[0]).writeByte(d[1]).writeShort(d[2]).writeByte(d[3]);
                blockEdits.put((long) d[0] << 32 | ((long) d[1] << 16) | (d[2] & 0xFFFF), (byte) (d[3] & 0x7F));
            }
            connection.broadcast(packet);
        }

        snapshotTimer -= dt;
        // Snapshots go out every 0.05 s. A long frame is absorbed: with the timer at 0.02 and dt
        // 0.08 it drops to -0.06, becomes max(0, -0.01) = 0, and the next tick sends again.
        if (snapshotTimer > 0f) return;
        snapshotTimer = Math.max(0f, snapshotTimer + 0.05f);
        PacketWriter packet = new PacketWriter(OP_SNAPSHOT).writeFloat(worldState.clock).writeShort(world.wave)
                .writeInt(world.teamScoreA).writeInt(world.teamScoreB).writeFloat(world.roundTimer)
                .writeBoolean(world.spawns.active).writeShort(world.spawns.currentCountdown());
        List<RemotePlayer> remotePlayers = new ArrayList<>(players.values());
        // The count includes the host, which is written first as id 0.
        packet.writeByte(remotePlayers.size() + 1);
        // The host's animator is written and reset by writePlayerState, just like each remote
        // player's pendingInput.
        writePlayerState(packet, 0, world.settings.playerName, world.localController.position, world.localController.velocity,
                world.localController.yaw, world.localController.pitch, world.settings.hero, 0f, // the local hero wears no armor
                world.localHealth(), world.localAmmo(), world.motion.aimPoint(), world.localFrags, world.localDeaths, world.localFlags(),
                world.localController.animator);
        for (RemotePlayer player : remotePlayers) {
            writePlayerState(packet, player.playerId, player.name, player.position, player.velocity,
                    player.yaw, player.pitch, player.heroIndex, player.armor, (int) player.health, player.ammo, player.eyeTarget,
                    player.kills, player.deaths, player.packedHeroState(), player.pendingInput);
        }

        packet.writeShort(world.enemies.size());
        for (Enemy enemy : world.enemies) {
            // Flag bits: 1 pulse, 2 stunned, 4 confused, 8 burning, 16 small, 32 flash, combined
            // with the creature controller's packed bits. applySnapshot decodes the same bits.
            int flags = (enemy.pulse > 0f ? 1 : 0) | (enemy.isStunned() ? 2 : 0)
                    | (enemy.isConfused() ? 4 : 0) | (enemy.burn > 0f ? 8 : 0) | (enemy.scale < 0.5f ? 16 : 0)
                    | (enemy.flash > 0f ? 32 : 0) | CreatureController.packFlags(enemy);

            packet.writeInt(enemy.serialId).writeByte(enemy.type.ordinal())
                    .writeVector3f(enemy.position).writeVector3f(enemy.velocity).writeFloat(enemy.yaw)
                    .writeShort((int) Math.min(32767f, Math.max(0f, enemy.health) / Math.max(1f, enemy.maxHealth) * 1000f))
                    .writeShort((int) enemy.charge).writeShort((int) enemy.lifeTime).writeByte(flags);
            // Bit 64 adds the packed aim angles.
            if ((flags & 64) != 0) {
                packet.writeByte(CreatureController.packAngle(enemy.aimYaw)).writeByte(CreatureController.packAngle(enemy.aimPitch));
            }
            // The codec appends the enemy's extra fields, and the client reads them back with
            // PacketCodec.readEnemy.
            PacketCodec.writeEnemy(packet, enemy);
        }

        packet.writeShort(world.projectiles.size());
        for (Projectile projectile : world.projectiles) {
            // Behaviour byte: 1 hidden, 2 stuck, 4 visible. Scale goes in hundredths, so a scale
            // of 1.5 sends 150.
            packet.writeInt(projectile.id).writeByte(projectile.kind)
                    .writeVector3f(projectile.position).writeVector3f(projectile.velocity)
                    .writeByte((projectile.hidden ? 1 : 0) | (projectile.stuck ? 2 : 0) | (projectile.visible ? 4 : 0))
                    .writeByte((int) (projectile.scale * 100f));
        }

        packet.writeShort(world.particleList.size());
        for (Particle particle : world.particleList) {
            packet.writeInt(particle.serial).writeVector3f(particle.position)
                    .writeBoolean(particle.landed).writeInt(particle.tier);
        }

        packet.writeByte(world.spawns.points.size());
        for (Spawns.SpawnPoint point : world.spawns.points) {
            packet.writeInt(point.id).writeByte(point.kind.ordinal())
                    .writeVector3f(point.position).writeVector3f(point.velocity).writeVector3f(point.target)
                    .writeFloat(point.time).writeByte((int) (point.progress * 255f)).writeFloat(point.strength)
                    .writeBoolean(point.pinned).writeByte(point.units.size());
        }

        // The scoreboard's own fields end the packet, and the client reads them last.
        world.matchController.scoreboard.write(packet);
        // A rewind time message goes out just before each snapshot.
        connection.broadcast(world.rewind.timeMessage());
        connection.broadcast(packet);
    }

    private static void writePlayerState(PacketWriter packet, int playerId, String name, Vector3f position,
                                         Vector3f velocity, float yaw, float pitch, int heroType, float armor, int health, int ammo,
                                         Vector3f eyeTarget, int kills, int deaths, int loadoutBits, CameraDelta input) {
        // Armor is clamped to 0..255 before the cast. The field order must match the reads in
        // applySnapshot.
        packet.writeByte(playerId).writeUtf(name).writeVector3f(position).writeVector3f(velocity)
                .writeFloat(yaw).writeFloat(pitch).writeByte(heroType)
                .writeByte((int) Math.clamp(armor, 0f, 255f)).writeByte(health).writeByte(ammo).writeVector3f(eyeTarget)
                .writeShort(kills).writeShort(deaths).writeByte(loadoutBits);
        // The input is reset after writing, so each snapshot carries only the input gathered since
        // the previous one.
        input.write(packet);
        input.reset();
    }

    /** Host: tells a player it was hit: the damage, its knockback, who hit it (-1 none) and where from. */
    void sendProjectileFire(RemotePlayer shooter, float damage, Vector3f effectOrigin, int weaponCode, Vector3f direction) {
        // A negative ammo count, meaning unlimited, goes as 255; the client maps 255 back to -1.
        int ammoLeft = world.combat.ammo();
        shooter.controls.send(new PacketWriter(OP_HIT).writeFloat(damage).writeVector3f(effectOrigin)
                .writeByte(weaponCode).writeVector3f(direction)
                .writeByte(ammoLeft < 0 ? 255 : ammoLeft)
                .writeBoolean(world.creativeOverride || world.debugLock));
    }

    void sendTeleport(RemotePlayer target, Vector3f position) {
        target.controls.send(new PacketWriter(OP_TELEPORT).writeVector3f(position));
    }

    void sendHealth(RemotePlayer target, float amount) {
        target.controls.send(new PacketWriter(OP_HEAL).writeFloat(amount));
    }

    void sendAmmo(RemotePlayer target, int weapon, int amount) {
        target.controls.send(new PacketWriter(OP_AMMO).writeByte(weapon).writeShort(amount));
    }

    void sendFlags(RemotePlayer target, boolean quad, boolean haste) {
        sendStatusFlags(target, quad, haste, -1);
    }

    void sendStatusFlags(RemotePlayer target, boolean quad, boolean haste, int bearerId) {
        // Flag bit 1 is quad and bit 2 haste. The bearer id is shifted up by one, so -1 (no
        // bearer) sends 0.
        target.controls.send(new PacketWriter(OP_POWERUPS).writeByte((quad ? 1 : 0) | (haste ? 2 : 0)).writeByte(bearerId + 1));
    }

    void sendImpulse(RemotePlayer target, Vector3f impulse) {
        target.controls.send(new PacketWriter(OP_IMPULSE).writeVector3f(impulse));
    }

    void sendWeaponSwitch(RemotePlayer target, int weaponCode, boolean heavy, int ammoCost) {
        target.controls.send(new PacketWriter(OP_WEAPON_GRANT).writeByte(weaponCode).writeBoolean(heavy).writeInt(ammoCost));
    }

    /**
     * Indexed by player id; 256 entries cover every id a byte can carry.
     */
    private final boolean[] killCamFlags = new boolean[256];
    /**
     * Set by copyFrom. The next welcome checks it to decide whether to keep the running world,
     * then clears it.
     */
    private boolean resetOnJoin;

    /** Whether a dying player's death should be shown as a recap. */
    void setKillCam(int playerId, boolean recap) {
        // Ids outside 0..255 are ignored.
        if (playerId >= 0 && playerId < killCamFlags.length) killCamFlags[playerId] = recap;
    }

    void sendBlast(Vector3f position, float radius, float strength) {
        sendPacket(new PacketWriter(OP_BLAST).writeVector3f(position).writeFloat(radius).writeFloat(strength));
    }

    void sendSpawn(Vector3f position, Vector3f direction, float damage, float baseDamageVal, float multiplier,
                            float speed, float startFalloff, int weaponCode) {
        connection.broadcast(new PacketWriter(OP_BURST).writeVector3f(position).writeVector3f(direction)
                .writeFloat(damage).writeFloat(baseDamageVal).writeFloat(multiplier)
                .writeFloat(speed).writeFloat(startFalloff).writeShort(weaponCode));
    }

    void sendEnemyKilled(Enemy enemy, int cause) {
        sendPacket(new PacketWriter(OP_ENEMY_KILLED).writeInt(enemy.serialId).writeVector3f(enemy.position)
                .writeVector3f(enemy.deathImpulse).writeByte(cause));
    }

    void sendSound(Effects.SoundEvent event, Vector3f origin, float volume, float pitch, RemotePlayer skip) {
        sendSoundAt(event, origin, volume, pitch, skip, -1);
    }

    void sendSoundAt(Effects.SoundEvent event, Vector3f origin, float volume, float pitch, RemotePlayer skip, int seatId) {
        // Ordinals that do not fit the short are not sent; the static block keeps the enum below
        // this limit.
        if (event.ordinal() >= MAX_SOUND_ID) return;
        connection.broadcastExcept(skip == null ? null : skip.controls,
                new PacketWriter(OP_SOUND).writeShort(event.ordinal())
                        .writeByte(seatId >= 0 && seatId <= 254 ? seatId : 255).writeVector3f(origin).writeFloat(volume).writeFloat(pitch));
    }

    void playEffect(Vector3f position, Vector3f direction, int kind, float radius, RemotePlayer skip) {
        // The client reads position and direction as the two ends of a lightning arc and skips
        // kind and radius.
        connection.broadcastExcept(skip == null ? null : skip.controls, new PacketWriter(OP_EFFECT).writeVector3f(position).writeVector3f(direction).writeInt(kind).writeFloat(radius));
    }

    void sendBlockChanges(VoxelShell shell) {
        // Each entry has the same x short, y byte, z short, value byte layout as the other block
        // packets.
        PacketWriter packet = new PacketWriter(OP_BLOCK_SHELL).writeInt(shell.xs.length);
        for (int i = 0; i < shell.xs.length; i++) {
            packet.writeShort(shell.xs[i]).writeByte(shell.ys[i]).writeShort(shell.zs[i]).writeByte(shell.values[i]);
        }
        connection.broadcast(packet);
    }

    void sendBulletHole(int playerId, Vector3f position, int weaponCode) {
        // The client only spawns a scorch decal at the position and does not use the owner or
        // weapon code.
        connection.broadcast(new PacketWriter(OP_ITEM_SPAWN).writeByte(playerId).writeVector3f(position).writeByte(weaponCode));
    }

    // ===== Client tick =====

    private void receiveFromHost() {
        // While errorText is set, no packets are read. Each tick reports the failure again unless
        // the lobby absorbs it.
        if (errorText != null) {
            if (world.lobby != null && world.lobby.absorbsConnectFailure()) return;
            // The stored error text is decoded and wrapped in the could-not-connect template.
            world.actions.onDisconnected(Localization.encodeTemplate("net.could_not_connect", Localization.decodeTemplate(errorText)));
            return;
        }
        try {
            processClientPackets();
        } catch (RuntimeException e) {
            System.err.println("Bad message from host: " + e);
            world.actions.onDisconnected(Localization.encodeTemplate("net.lost_host_bad_data"));
        }
    }

    private void processClientPackets() {
        Controls.Account incoming;
        while ((incoming = inbox.poll()) != null) {
            // A closed link stops processing for this tick. The loss is reported unless the lobby
            // absorbs it, and in both cases the loop returns.
            if (incoming.transport() == null) {
                if (world.lobby != null && world.lobby.absorbsHostLoss()) return;
                world.actions.onDisconnected(Localization.encodeTemplate("net.lost_host"));
                return;
            }
            PacketReader packet = incoming.reader();

            // Before the welcome, only the welcome, a status message and packet 67 are handled.
            if (!joined && packet.type != OP_WELCOME && packet.type != OP_STATUS
                    && packet.type != 67) continue;

            switch (packet.type) {
                case OP_WELCOME -> {
                    localId = packet.readInt();
                    long matchSeed = packet.readLong();
                    int seaLevel = packet.readByte();
                    boolean hostCreative = packet.readBoolean();
                    boolean hostInLobby = packet.readBoolean();
                    int wave = packet.readShort();
                    int editCount = packet.readInt();
                    List<int[]> editList = new ArrayList<>();
                    // Each edit is x as a short, y as an unsigned byte, z as a short and a value
                    // byte, matching sendWorldSnapshot.
                    for (int ii = 0; ii < editCount; ii++) {
                        editList.add(new int[] {packet.readShort(), packet.readUnsignedByte(), packet.readShort(), packet.readByte()});
                    }
                    int[][] edits = editList.toArray(new int[0][]);
                    creative = hostCreative;
                    seed = matchSeed;
                    inLobby = hostInLobby;
                    joined = true;
                    statusText = "";
                    // A reconnect into the same running world keeps it; otherwise the world is rebuilt.
                    boolean restored = resetOnJoin && !hostInLobby && world.world != null
                            && world.world.seed == matchSeed && world.world.seaLevel == seaLevel;
                    resetOnJoin = false;
                    // A kept world replaces only the edit map; otherwise resetWorld clears every
                    // mirror map and the players.
                    if (restored) blockEdits.clear();
                    else resetWorld();
                    for (int[] edit : edits) {
                        blockEdits.put((long) edit[0] << 32 | ((long) edit[1] << 16) | (edit[2] & 0xFFFF), (byte) (edit[3] & 0x7F));
                    }
                    if (restored) {
                        // The kept world gets the host's edits and wave applied and skips loading
                        // entirely.
                        world.actions.migrateEdits(wave, edits);
                        continue;
                    }
                    worldState.reset();
                    // loading stays true until the first snapshot arrives.
                    loading = true;
                    world.actions.loadMatch(matchSeed, seaLevel, wave, edits, hostInLobby);
                }
                case OP_SNAPSHOT -> {
                    RelayBridge.recordSnapshot(this);
                    loading = false;
                    // Snapshots that arrive in the lobby still clear loading but are not applied.
                    if (!inLobby) applySnapshot(packet);
                }
                case OP_BLOCK_SYNC -> {
                    int editCount = packet.readInt();
                    for (int ii = 0; ii < editCount; ii++) {
                        int bx = packet.readShort();
                        int by = packet.readUnsignedByte();
                        int bz = packet.readShort();
                        int packed = packet.readUnsignedByte();
                        // When the high bit is set the block is placed quietly; the stored edit
                        // drops that bit either way.
                        if ((packed & 0x80) != 0) world.world.setBlockQuiet(bx, by, bz, (byte) (packed & 0x7F));
                        else world.world.setBlock(bx, by, bz, (byte) packed);
                        blockEdits.put((long) bx << 32 | ((long) by << 16) | (bz & 0xFFFF), (byte) (packed & 0x7F));
                    }
                }
                case OP_BLAST -> world.combat.blast(packet.readVector3f(), packet.readFloat(), packet.readFloat());
                case OP_ENEMY_KILLED -> {
                    // The enemy is taken out of the mirror map by serial. For an unknown serial
                    // the remaining fields are still read and then ignored.
                    Enemy killed = pickups.remove(packet.readInt());
                    Vector3f position = packet.readVector3f();
                    Vector3f impulse = packet.readVector3f();
                    int cause = packet.readUnsignedByte();
                    if (killed != null) {
                        killed.position.set(position);
                        killed.deathImpulse.set(impulse);
                        world.enemies.remove(killed);
                        world.combat.enemyKilled(killed, cause);
                    }
                }
                case OP_SOUND -> {
                    int sound = packet.readShort();
                    int seatId = packet.readUnsignedByte();
                    Vector3f origin = packet.readVector3f();
                    float gain = packet.readFloat();
                    float pitch = packet.readFloat();
                    // Drops unknown ids, and any gain outside (0, 4] or pitch outside (0, 8],
                    // including non-finite values.
                    if (sound >= 0 && sound < SOUNDS.length
                            && Float.isFinite(gain) && Float.isFinite(pitch)
                            && gain > 0f && gain <= 4f && pitch > 0f && pitch <= 8f) {
                        // A known seat plays the sound attached to that player; otherwise it plays
                        // at the position.
                        RemotePlayer mount = seatId == 255 ? null : getPlayer(seatId);
                        if (mount != null) {
                            world.playSoundAt(SOUNDS[sound], origin, gain, pitch, 0f, mount);
                            continue;
                        }
                        world.playSound(SOUNDS[sound], origin, gain, pitch);
                    }
                }
                case OP_EFFECT -> {
                    // The host's beam from a point to a point (its sky strikes): drawn as the host drew it; kind and width ride along.
                    Vector3f from = packet.readVector3f();
                    Vector3f to = packet.readVector3f();
                    packet.readInt();
                    packet.readFloat();
                    world.weapons.drawLightningArc(from, to);
                }
                case OP_HIT -> {
                    float damage = packet.readFloat();
                    Vector3f effectOrigin = packet.readVector3f();
                    int weaponCode = packet.readByte();
                    Vector3f direction = packet.readVector3f();
                    int ammoLeft = packet.readUnsignedByte();
                    boolean unlimited = packet.readBoolean();
                    // 255 is mapped back to -1, meaning unlimited.
                    world.combat.hit(damage, effectOrigin, weaponCode, direction, ammoLeft == 255 ? -1 : ammoLeft, unlimited);
                }
                case OP_KNOCKBACK -> world.combat.knockback(packet.readVector3f());
                case OP_HEAL -> {
                    world.rules.heal(packet.readFloat());
                    world.audio.play(Effects.SoundEvent.PICKUP_HEALTH, 0.5f, 1f);
                }
                case OP_AMMO -> {
                    world.loot.addAmmo(packet.readByte(), packet.readShort());
                    world.audio.play(Effects.SoundEvent.PICKUP_AMMO, 0.5f, 1f);
                }
                case OP_POWERUPS -> {
                    int flags = packet.readByte();
                    world.combat.setPowerups((flags & 1) != 0, (flags & 2) != 0);
                    // The bearer id came shifted up by one, so 0 becomes -1.
                    world.combat.setBearer(packet.readUnsignedByte() - 1);
                }
                case OP_WEAPON_GRANT -> {
                    world.grantedWeapon = packet.readByte();
                    boolean heavy = packet.readBoolean();
                    world.combat.grantWeapon(heavy, packet.readInt());
                }
                case OP_BLOCK_SHELL -> {
                    int n = packet.readInt();
                    List<int[]> entries = new ArrayList<>();
                    // Entries are gathered first and then split into the parallel arrays the shell
                    // takes.
                    for (int ii = 0; ii < n; ii++) {
                        entries.add(new int[] {packet.readShort(), packet.readUnsignedByte(), packet.readShort(), packet.readByte()});
                    }
                    int count = entries.size();
                    int[] xs = new int[count], ys = new int[count], zs = new int[count];
                    byte[] values = new byte[count];
                    for (int ii = 0; ii < count; ii++) {
                        int[] entry = entries.get(ii);
                        xs[ii] = entry[0];
                        ys[ii] = entry[1];
                        zs[ii] = entry[2];
                        values[ii] = (byte) entry[3];
                    }
                    VoxelShell shell = new VoxelShell(xs, ys, zs, values);
                    world.chunks.add(shell);
                    world.craters.playChunkLaunchSound(shell);
                }
                case OP_FEED -> {
                    String message = packet.readUtf();
                    // The cause came shifted up by one, so byte 0 becomes -1.
                    int cause = packet.readUnsignedByte() - 1;
                    boolean recap = packet.readBoolean();
                    String killerName = packet.readUtf();
                    String victimName = packet.readUtf();
                    world.feedLine(message, cause, recap, killerName, victimName);
                }
                case OP_STATUS -> {
                    // A status packet ends the client session. Its reason, localized if it is the
                    // host's version message, goes to onDisconnected, and the rest of the inbox is
                    // not read.
                    world.actions.onDisconnected(translateVersionError(packet.readUtf()));
                    return;
                }
                case OP_SETTINGS -> {
                    creative = packet.readBoolean();
                    roundId = packet.readByte();
                    locked = packet.readBoolean();
                    packet.readBoolean(); // host's lobby flag, not used here
                    worldState.timeLimit = packet.readShort();
                    worldState.killLimit = packet.readUnsignedByte();
                    // The roster is replaced whole: a count, then {id, name} per entry.
                    int playerCount = packet.readUnsignedByte();
                    playerList.clear();
                    for (int ii = 0; ii < playerCount; ii++) {
                        playerList.add(new Object[] {packet.readUnsignedByte(), packet.readUtf()});
                    }
                    gameMode = packet.readUnsignedByte();
                    hiddenIds.clear();
                    int hiddenCount = packet.readUnsignedByte();
                    for (int ii = 0; ii < hiddenCount; ii++) hiddenIds.add(packet.readUnsignedByte());
                    // Values above ESP_ALL are capped at ESP_ALL.
                    espMode = Math.min(ESP_ALL, packet.readUnsignedByte());
                }
                case OP_ROUND_START -> {
                    long roundTerrainSeed = packet.readLong();
                    seed = roundTerrainSeed;
                    int roundSeaLevel = packet.readByte();
                    creative = packet.readBoolean();
                    worldState.timeLimit = packet.readShort();
                    worldState.killLimit = packet.readUnsignedByte();
                    inLobby = false;
                    // resetWorld clears the mirror maps and the players before the new world
                    // starts.
                    resetWorld();
                    worldState.reset();
                    world.actions.startNetworkWorld(roundTerrainSeed, roundSeaLevel, creative);
                }
                case OP_ROUND_END -> {
                    inLobby = true;
                    worldState.showingTally = false;
                    worldState.readyIds.clear();
                    // Clears the mirror maps and the players before returning to the menu.
                    resetWorld();
                    world.actions.returnToMenu();
                }
                case OP_ITEM_SPAWN -> {
                    int ownerId = packet.readByte();
                    Vector3f origin = packet.readVector3f();
                    int kind = packet.readByte();
                    world.decals.spawnDecal(origin, 0.3f, 2); // the shot's scorch mark
                }
                case OP_WORLD_STATE -> {
                    if (MpTestBot.mpTestEnabled) MpTestBot.log("world_edits " + worldEditHash());
                    worldState.readState(packet);
                }
                case OP_READY_LIST -> {
                    worldState.readyIds.clear();
                    int readyCount = packet.readUnsignedByte();
                    for (int ii = 0; ii < readyCount; ii++) worldState.readyIds.add(packet.readUnsignedByte());
                }
                case OP_FRAG -> {
                    packet.readUnsignedByte(); // victim id, not used here
                    world.killCamActive = packet.readBoolean();
                    world.ultimate.onKill();
                    world.modifiers.applyVampireHeal();
                }
                case OP_IMPULSE -> {
                    if (MpTestBot.mpTestEnabled && world.time > world.motion.impulseUntil) MpTestBot.log("forced");
                    world.motion.impulse.set(packet.readVector3f());
                    // The impulse vector is always replaced, but its 0.2 s window opens only once
                    // the cooldown time has passed.
                    if (world.time > world.motion.impulseCooldown) {
                        world.motion.impulseUntil = world.time + 0.2f;
                    }
                }
                // All three round packets go to the mode handler.
                case OP_ROUND_INFO -> world.modes.handlePacket(packet);
                case OP_ROUND_UPDATE -> world.modes.handlePacket(packet);
                case OP_ROUND_RESULT -> world.modes.handlePacket(packet);
                case FinisherController.OPCODE_FINISHER_START -> world.boss.finisher.readStart(packet);
                case ZenController.ZEN_MESSAGE_ID -> world.zen.applySetMessage(packet);
                // Read order: two vectors, two floats, a vector and a short, as sendDebris writes
                // them.
                case OP_BURST -> world.debris.spawn(
                        packet.readVector3f(), packet.readVector3f(),
                        packet.readFloat(), packet.readFloat(), packet.readVector3f(), packet.readShort());
                case OP_CHAT_LINE -> {
                    String chatName = packet.readUtf();
                    String chatText = packet.readUtf();
                    // An empty name marks a host notice.
                    world.chat.addLine(chatName, chatText, chatName.isEmpty(), packet.readBoolean());
                }
                case OP_COMMAND_RESULT -> world.modifiers.applyState(packet);
                case OP_CAST -> {
                    // A cast from an unknown player id is read in full and then dropped.
                    RemotePlayer caster = players.get(packet.readUnsignedByte());
                    int ordinal = packet.readUnsignedByte();
                    Vector3f at = packet.readVector3f();
                    Vector3f aim = packet.readVector3f();
                    if (caster != null) world.ultimate.applyRemoteCast(caster, ordinal, at, aim);
                }
                case OP_NET_EVENT -> world.ultimate.onNetEvent(packet.readUnsignedByte(), packet.readVector3f(), packet.readUnsignedByte());
                case OP_BEAM -> world.tracerRenderer.draw(packet.readVector3f(), packet.readVector3f(), packet.readInt(), packet.readFloat());
                case OP_HIT_FEEDBACK -> {
                    // As the host does for its own shots: the hit marker, and the struck target's aggro.
                    boolean landed = packet.readBoolean();
                    boolean critical = packet.readBoolean();
                    // The target came shifted up by one, so 0 means no target.
                    int target = packet.readUnsignedByte() - 1;
                    world.combat.markHit(landed, critical);
                    if (target >= 0) world.combat.triggerAggro(target);
                }
                case OP_KILL_CONFIRM -> {
                    world.attackType = packet.readByte();
                    boolean critical = packet.readBoolean();
                    world.combat.registerCombo(critical, packet.readInt());
                    world.killStreak.recordKill(critical);
                }
                case OP_PUSH -> {
                    Vector3f anchor = packet.readVector3f();
                    // As on the host's own player: the pull holds 0.2 s past the last one, unless it is blocked.
                    if (world.time >= world.chainHook.blockedUntil && !(world.localPlayer.invulnerableTime > 0f)) {
                        world.chainHook.anchorPos.set(anchor);
                        world.chainHook.pulledUntil = world.time + 0.2f;
                    } else world.chainHook.blockedUntil = world.time + 0.8f;
                }
                case OP_TELEPORT -> {
                    world.localController.position.set(packet.readVector3f());
                    // Velocity is zeroed so the player does not carry old momentum from the new
                    // position.
                    world.localController.velocity.zero();
                }
                case BotSyncHandler.MSG_FORWARD, BotSyncHandler.MSG_CONFIG -> world.match.economy.progress.onMessage(packet);
                case HeroManager.HERO_MSG -> world.heroes.handleMessage(packet);
                case CampHeatManager.PACKET_CAMP_STAGE -> world.camp.readCampState(packet);
                // Packet 76 carries one float, handed to rewind.setLatency.
                case 76 -> world.rewind.setLatency(packet.readFloat());
                case KillMarkers.PACKET -> world.killMarkers.read(packet);
                case WeaponController3.PACKET_HIT, WeaponController3.PACKET_STATUS, WeaponController3.PACKET_FREEZE, WeaponController3.PACKET_POPUP,
                        WeaponController3.PACKET_EFFECT -> world.weapons.handlePacket(packet);
                case 85 -> { if (world.lobby != null) world.lobby.read(packet); }
                case MatchController.PACKET_HEADER -> world.matchController.handlePacket(packet);
                case WaveDirector.PACKET_ID -> world.enemyRegistry.readPacket(packet);
                case NetStats.NET_STATS_ID -> stats.onServerPacket(packet);
                case BattleSync.STATE_FULL, BattleSync.UNIT_SYNC, BattleSync.EVENT_CODE, BattleSync.SNAPSHOT -> world.match.screen.handlePacket(packet);
                case WorldSimulation.PACKET_FIRE_PROPS, WorldSimulation.PACKET_STATICS -> { if (world.worldSim != null) world.worldSim.handlePacket(packet); }
                // Packet 98 goes to the relay bridge's peer table.
                case 98 -> world.relayBridge.readPeerTable(packet);
                default -> {
                    if (world.gameSession == null || !world.gameSession.handleMessage(packet)) {
                        world.modes.handlePacket(packet);
                    }
                }
            }
        }
    }

    /** Players carried over from a previous session, by name. */
    private final Map<String, RemotePlayer> departedPlayers = new HashMap<>();

    static {
        // Sound ids travel as a short, so the class fails to load if the enum outgrows it. The
        // pattern is compiled only after this check passes.
        if (SOUNDS.length > MAX_SOUND_ID) {
            throw new IllegalStateException("Sound.Fx has " + SOUNDS.length + " ids; the SOUND packet holds 32767");
        }
        WRONG_VERSION_PATTERN = Pattern.compile(
                "Wrong version: host has (.+), you have (.+)\\. Everyone needs the same build\\.");
    }

    /** Takes over the state of a previous session, so a reconnect can keep the running world. */
    void copyFrom(MultiplayerSession source) {
        // Arms resetOnJoin so the next welcome can keep the world, and copies the settings and
        // every mirror map (the same objects, not copies). Each remote player is also indexed by
        // name in departedPlayers, so createPlayer can restore its pose. Id 0 is skipped.
        resetOnJoin = true;
        creative = source.creative;
        inLobby = false;
        worldState.timeLimit = source.worldState.timeLimit;
        worldState.killLimit = source.worldState.killLimit;
        worldState.clock = source.worldState.clock;
        espMode = source.espMode;
        gameMode = source.gameMode;
        for (Map.Entry<Integer, RemotePlayer> entry : source.players.entrySet()) {
            if (entry.getKey() == 0) continue;
            players.put(entry.getKey(), entry.getValue());
            departedPlayers.put(entry.getValue().name, entry.getValue());
        }
        pickups.putAll(source.pickups);
        physicsBodies.putAll(source.physicsBodies);
        particles.putAll(source.particles);
        bots.putAll(source.bots);
        blockEdits.putAll(source.blockEdits);
    }

    private RemotePlayer createPlayer(int playerId, String name) {
        // Players made on a client have no link. A departed player with the same name lends its
        // position, velocity, view and visibility once, because its entry is removed here.
        RemotePlayer player = new RemotePlayer(playerId, name, null);
        RemotePlayer gone = departedPlayers.remove(name);
        if (gone != null) {
            player.position.set(gone.position);
            player.netPosition.set(gone.netPosition);
            player.velocity.set(gone.velocity);
            player.yaw = gone.yaw;
            player.pitch = gone.pitch;
            player.visible = gone.visible;
        }
        return player;
    }

    private void resetWorld() {
        // Clears every mirror map, the players and the departed players, and resets the match
        // scoreboard.
        blockEdits.clear();
        pickups.clear();
        physicsBodies.clear();
        particles.clear();
        bots.clear();
        players.clear();
        departedPlayers.clear();
        world.matchController.scoreboard.reset();
    }

    /** Client: applies a host snapshot of players, enemies, projectiles, particles and spawn points. */
    private void applySnapshot(PacketReader packet) {
        // Reads in exactly the order tickHost writes: header, players, enemies, projectiles,
        // particles, spawn points, scoreboard.
        worldState.setClock(packet.readFloat());
        int wave = packet.readShort();
        world.teamScoreA = packet.readInt();
        world.teamScoreB = packet.readInt();
        world.roundTimer = packet.readFloat();
        boolean spawnActive = packet.readBoolean();
        world.spawns.countdown = packet.readShort();
        // A higher positive wave number starts that wave locally before the new number is stored.
        if (wave > world.wave && wave > 0) world.spawns.startWave(wave);
        world.wave = wave;

        int remoteCount = packet.readUnsignedByte();
        Set<Integer> seenPlayers = new HashSet<>();
        for (int ii = 0; ii < remoteCount; ii++) {
            int playerId = packet.readUnsignedByte();
            String name = packet.readUtf();
            Vector3f position = packet.readVector3f();
            Vector3f velocity = packet.readVector3f();
            float yaw = packet.readFloat();
            float pitch = packet.readFloat();
            int heroType = packet.readByte();
            int armor = packet.readUnsignedByte();
            int health = packet.readUnsignedByte();
            int ammo = packet.readUnsignedByte();
            Vector3f eyePoint = packet.readVector3f();
            int kills = packet.readShort();
            int deaths = packet.readShort();
            int loadoutBits = packet.readUnsignedByte();
            CameraDelta input = new CameraDelta();
            input.read(packet);
            if (playerId == localId) {
                // Echo of ourselves: the host's count of frags and deaths.
                world.localFrags = kills;
                world.localDeaths = deaths;
                continue;
            }
            RemotePlayer player = players.get(playerId);
            // A new id, or a known id whose name changed, gets a fresh player, with its pose
            // restored if it left under that name.
            if (player == null || !player.name.equals(name)) {
                players.put(playerId, player = createPlayer(playerId, name));
            }
            boolean hadStatus = player.isReady(1);
            // The roll flag is set only on; other code must clear it.
            if ((input.flags & 0x80) != 0) player.rolling = true;
            player.inputLog.add(input);
            if (!player.visible) player.position.set(position);
            player.visible = true;
            player.name = name;
            player.netPosition.set(position);
            player.velocity.set(velocity);
            player.yaw = yaw;
            player.pitch = pitch;
            player.heroIndex = heroType;
            player.armor = armor;
            player.health = health;
            player.ammo = ammo;
            player.eyeTarget.set(eyePoint);
            player.kills = kills;
            player.deaths = deaths;
            player.setHeroAndFlags(loadoutBits);
            player.syncCrouch(hadStatus);
            seenPlayers.add(playerId);
        }
        // Players missing from this snapshot are dropped from the map.
        players.keySet().retainAll(seenPlayers);

        int enemyCount = packet.readShort();
        Set<Integer> liveEnemies = new HashSet<>();
        for (int ii = 0; ii < enemyCount; ii++) {
            int serialId = packet.readInt();
            Enemy.Type type = Enemy.Type.values()[packet.readByte()];
            Vector3f position = packet.readVector3f();
            Vector3f velocity = packet.readVector3f();
            float yaw = packet.readFloat();
            float healthFraction = packet.readShort() / 1000f;
            int charge = packet.readShort();
            int lifeTime = packet.readShort();
            int flags = packet.readUnsignedByte();
            // The aim bytes are present only when flag bit 64 is set, matching the host's writes.
            int aimYaw = (flags & 64) != 0 ? packet.readUnsignedByte() : 0;
            int aimPitch = (flags & 64) != 0 ? packet.readUnsignedByte() : 0;
            // An enemy is created on first sight and added to world.enemies; an existing one only
            // takes the new state.
            Enemy enemy = pickups.get(serialId);
            if (enemy == null) {
                enemy = new Enemy(type, position.x, position.y, position.z, 0f);
                enemy.serialId = serialId;
                pickups.put(serialId, enemy);
                world.enemies.add(enemy);
            }
            PacketCodec.readEnemy(packet, enemy);
            // netPosition is the point interpolate moves toward; position itself is not changed
            // here.
            enemy.netPosition.set(position);
            enemy.velocity.set(velocity);
            world.creatureController.applyNetState(enemy, flags, aimYaw, aimPitch, yaw);
            // Health is rebuilt from the fraction times the type's base hp. For example, 750 with
            // a 60 hp type gives 45.
            enemy.health = healthFraction * type.hp;
            enemy.charge = charge;
            enemy.lifeTime = lifeTime;
            enemy.mirrored = true;
            // Each flag bit becomes a short fixed timer: pulse 0.08 s, stun 0.3 s, burn 0.3 s,
            // flash 0.4 s.
            enemy.pulse = (flags & 1) != 0 ? 0.08f : 0f;
            enemy.stunTimer = (flags & 2) != 0 ? 0.3f : 0f;
            if ((flags & 4) != 0) {
                // Confusion is shown by making the enemy target itself for 0.3 s.
                enemy.target = enemy;
                enemy.targetTime = 0.3f;
            } else {
                enemy.target = null;
            }
            enemy.burn = (flags & 8) != 0 ? 0.3f : 0f;
            // The small flag picks scale 0.2, otherwise 2.
            enemy.scale = (flags & 16) != 0 ? 0.2f : 2f;
            // Without the flag bit, flash is held at 0 or below.
            enemy.flash = (flags & 32) != 0 ? 0.4f : Math.min(enemy.flash, 0f);
            liveEnemies.add(serialId);
        }
        // Enemies missing from the snapshot leave both the map and world.enemies.
        pickups.entrySet().removeIf(entry -> {
            if (liveEnemies.contains(entry.getKey())) return false;
            world.enemies.remove(entry.getValue());
            return true;
        });

        int physicsCount = packet.readShort();
        Set<Integer> liveProjectiles = new HashSet<>();
        for (int ii = 0; ii < physicsCount; ii++) {
            int id = packet.readInt();
            int projectileKind = packet.readByte();
            Vector3f position = packet.readVector3f();
            Vector3f velocity = packet.readVector3f();
            int behaviour = packet.readByte();
            float projectileScale = packet.readUnsignedByte() / 100f;
            Projectile body = physicsBodies.get(id);
            if (body == null) {
                body = new Projectile(projectileKind, (behaviour & 1) != 0, position, velocity, 0f, 10f);
                body.id = id;
                physicsBodies.put(id, body);
                if (projectileKind == 7 && MpTestBot.mpTestEnabled) MpTestBot.log("chain_seen");
                world.projectiles.add(body);
            }
            // Within 2 units a body moves halfway toward the reported spot on each snapshot.
            if (body.position.distanceSquared(position) > 4f) body.position.set(position); // too far off: snap
            else body.position.lerp(position, 0.5f);
            body.velocity.set(velocity);
            body.hidden = (behaviour & 1) != 0;
            body.stuck = (behaviour & 2) != 0;
            body.visible = (behaviour & 4) != 0;
            body.scale = projectileScale;
            liveProjectiles.add(id);
        }
        physicsBodies.entrySet().removeIf(entry -> {
            if (liveProjectiles.contains(entry.getKey())) return false;
            // A vanished kind 5 body shatters and a kind 8 body bursts in the seed weapon's color;
            // other kinds just disappear.
            if (entry.getValue().kind == 5) world.projectileSystem.spawnShatterEffects(entry.getValue());
            Vector3f gone = entry.getValue().position;
            if (entry.getValue().kind == 8) world.particles.spawnBurst(gone.x, gone.y, gone.z, 8, 4, 0.3f, 0.14f, Game.Weapon.SEED.color, 1.0f, 0.0f);
            world.projectiles.remove(entry.getValue());
            return true;
        });

        int particleCount = packet.readShort();
        Set<Integer> liveParticles = new HashSet<>();
        for (int ii = 0; ii < particleCount; ii++) {
            int particleSerial = packet.readInt();
            Vector3f position = packet.readVector3f();
            boolean landed = packet.readBoolean();
            int particleTier = packet.readInt();
            Particle particle = particles.get(particleSerial);
            if (particle == null) {
                particle = new Particle(position, 0f);
                particle.serial = particleSerial;
                particle.velocity.zero();
                particles.put(particleSerial, particle);
                world.particleList.add(particle);
            }
            // Only the target is set here; interpolate moves the particle toward it.
            particle.target.set(position);
            particle.landed = landed;
            particle.tier = particleTier;
            liveParticles.add(particleSerial);
        }
        particles.entrySet().removeIf(entry -> {
            if (liveParticles.contains(entry.getKey())) return false;
            world.particleList.remove(entry.getValue());
            return true;
        });

        int spawnerCount = packet.readUnsignedByte();
        Set<Integer> liveSpawners = new HashSet<>();
        for (int ii = 0; ii < spawnerCount; ii++) {
            int spawnerId = packet.readInt();
            Spawns.SpawnKind kind = Spawns.SpawnKind.values()[packet.readByte()];
            Vector3f position = packet.readVector3f();
            Vector3f velocity = packet.readVector3f();
            Vector3f target = packet.readVector3f();
            float time = packet.readFloat();
            float armyProgress = packet.readUnsignedByte() / 255f;
            float strength = packet.readFloat();
            boolean pinned = packet.readBoolean();
            int unitCount = packet.readUnsignedByte();
            Spawns.SpawnPoint spawner = bots.get(spawnerId);
            if (spawner == null) {
                spawner = new Spawns.SpawnPoint(kind);
                spawner.id = spawnerId;
                spawner.position.set(position);
                bots.put(spawnerId, spawner);
                world.spawns.points.add(spawner);
            }
            // A spawn point snaps when more than 3 units off or when pinned; otherwise it moves
            // halfway.
            if (spawner.position.distanceSquared(position) > 9f || pinned) spawner.position.set(position);
            else spawner.position.lerp(position, 0.5f);
            spawner.velocity.set(velocity);
            spawner.target.set(target);
            spawner.time = time;
            spawner.progress = armyProgress;
            spawner.strength = strength;
            spawner.pinned = pinned;
            spawner.units.clear();
            // Only the unit count crosses the wire, so the list is refilled with that many GRUNT
            // entries.
            for (int ii2 = 0; ii2 < unitCount; ii2++) spawner.units.add(Enemy.Type.GRUNT);
            liveSpawners.add(spawnerId);
        }
        bots.entrySet().removeIf(entry -> {
            if (liveSpawners.contains(entry.getKey())) return false;
            world.spawns.points.remove(entry.getValue());
            return true;
        });
        // When spawning goes from active to inactive with a wave running, the wave is finished
        // locally.
        if (world.spawns.active && !spawnActive && world.wave > 0) world.spawns.finish();
        world.spawns.active = spawnActive;

        world.matchController.scoreboard.read(packet);
    }

    /** Client: moves mirrored objects between snapshots. */
    void interpolate(float dt) {
        for (Enemy enemy : world.enemies) {
            // netPosition is extrapolated along velocity and position follows at rate 12 per
            // second, snapping once more than 10 units off. At 60 fps each frame closes 20% of the
            // gap.
            enemy.netPosition.fma(dt, enemy.velocity);
            if (enemy.position.distanceSquared(enemy.netPosition) > 100f) enemy.position.set(enemy.netPosition);
            else enemy.position.lerp(enemy.netPosition, Math.min(1f, dt * 12f));
            // The walk phase advances with horizontal speed only.
            enemy.walkPhase += (float) Math.sqrt(enemy.velocity.x * enemy.velocity.x + enemy.velocity.z * enemy.velocity.z)
                    * dt * 2.2f;
            enemy.flash -= dt;
            CreatureController.smoothNetState(enemy, dt);
        }
        for (Projectile projectile : world.projectiles) {
            // Kind 7 stays where snapshots put it, and kind 8 falls at 30 times the world's
            // gravity.
            if (projectile.kind == 7) continue;
            if (projectile.kind == 8) projectile.velocity.y -= 30f * world.world.physics.gravity * dt;
            projectile.position.fma(dt, projectile.velocity);
            world.projectileSystem.spawnTrailParticles(projectile);
        }
        for (Particle particle : world.particleList) {
            particle.position.lerp(particle.target, Math.min(1f, dt * 12f));
            particle.spin += dt * 3f;
        }
        for (Spawns.SpawnPoint point : world.spawns.points) {
            point.time += dt;
            // Active or pinned spawn points hold still between snapshots.
            if (!point.isActive() && !point.pinned) point.position.fma(dt, point.velocity);
        }
        world.world.dirtyRegions.clear();
    }

    /** Client: sends the local player's state to the host at most 30 times a second. */
    private void tickClient(float dt) {
        // Sends at most 30 times a second; the timer carries overshoot the same way as the host's
        // snapshot timer.
        if (!joined) return;
        stateTimer -= dt;
        if (stateTimer > 0f) return;
        stateTimer = Math.max(0f, stateTimer + 1f / 30f);
        PlayerController local = world.localController;
        // Armor is always sent as 0. The layout must match the host's OP_PLAYER_STATE case.
        PacketWriter packet = new PacketWriter(OP_PLAYER_STATE).writeVector3f(local.position).writeVector3f(local.velocity)
                .writeFloat(local.yaw).writeFloat(local.pitch).writeByte(world.settings.hero).writeFloat(0f)
                .writeByte(world.localHealth()).writeByte(world.localAmmo()).writeVector3f(world.motion.aimPoint());
        world.localController.animator.write(packet);
        // The animator is reset after writing, so each packet carries only the input gathered
        // since the last one.
        world.localController.animator.reset();
        packet.writeByte(world.weaponIndex).writeByte(world.localFlags());
        sendToHost(packet);
    }

    // ===== Client -> host actions =====

    void sendFire(int weaponId, Vector3f origin, Vector3f dir, float falloff, boolean specialEffect, boolean fromRear) {
        // Each shot is preceded by a latency message from the rewind.
        sendToHost(world.rewind.latencyMessage());
        sendToHost(new PacketWriter(OP_FIRE).writeByte(weaponId).writeVector3f(origin).writeVector3f(dir).writeFloat(falloff)
                .writeBoolean(specialEffect).writeBoolean(fromRear));
    }

    void sendTrace(Vector3f origin, Vector3f end) {
        sendToHost(world.rewind.latencyMessage());
        sendToHost(new PacketWriter(OP_TRACE).writeVector3f(origin).writeVector3f(end));
    }

    void sendTypedTrace(Vector3f origin, Vector3f end, float distance, int bulletType) {
        // A typed trace sends no latency message, and the host only draws it as a tracer.
        sendToHost(new PacketWriter(OP_TRACE).writeVector3f(origin).writeVector3f(end).writeFloat(distance).writeByte(bulletType));
    }

    void sendTraceWithDistance(Vector3f origin, Vector3f end, float distance) {
        sendToHost(world.rewind.latencyMessage());
        sendToHost(new PacketWriter(OP_TRACE).writeVector3f(origin).writeVector3f(end).writeFloat(distance));
    }

    void sendGrenade(Vector3f position, float falloff) {
        sendToHost(new PacketWriter(OP_GRENADE).writeVector3f(position).writeFloat(falloff));
    }

    void sendMark(Vector3f eye) {
        sendToHost(new PacketWriter(OP_MARK).writeVector3f(eye));
    }

    void sendDetonate(int weaponId, float falloff, Vector3f position) {
        sendToHost(new PacketWriter(OP_DETONATE).writeInt(weaponId).writeFloat(falloff).writeVector3f(position));
    }

    void sendWeaponAction() {
        sendToHost(new PacketWriter(OP_WEAPON_ACTION));
    }

    void sendDeath(int killerId, boolean headshot, boolean noCorpse, int cause, boolean recap) {
        // Negative causes are sent as 0.
        sendToHost(new PacketWriter(OP_DEATH).writeByte(killerId).writeBoolean(headshot).writeBoolean(noCorpse)
                .writeByte(Math.max(0, cause)).writeBoolean(recap));
    }

    void sendScore(int amount) {
        // Amounts above the short's maximum are capped at 32767.
        sendToHost(new PacketWriter(OP_SCORE).writeShort(Math.min(amount, 32767)));
    }

    void sendItemTake(int item, Vector3f from, Vector3f dir) {
        sendToHost(new PacketWriter(OP_ITEM_TAKE).writeByte(item).writeVector3f(from).writeVector3f(dir));
    }

    void sendItemDrop(int item, Vector3f from, Vector3f dir) {
        sendToHost(new PacketWriter(OP_ITEM_DROP).writeByte(item).writeVector3f(from).writeVector3f(dir));
    }

    void setReady(boolean ready) {
        // The local ready set changes at once, before the host's list comes back.
        if (ready) {
            worldState.readyIds.add(localId);
        } else {
            worldState.readyIds.remove(localId);
        }
        sendToHost(new PacketWriter(OP_READY).writeBoolean(ready));
    }

    void sendBlockBreaks(List<int[]> blocks) {
        PacketWriter packet = new PacketWriter(OP_BLOCK_BREAK).writeInt(blocks.size());
        for (int[] block : blocks) {
            packet.writeShort(block[0]).writeByte(block[1]).writeShort(block[2]);
        }
        sendToHost(packet);
    }

    // The session's round as the game modes read it
    /** The session's score table under the name the modes and the match controller read it by. */
    final Scoreboard scoreboard = worldState;

    /** A round is on: the players left the lobby. */
    boolean running() {
        return !inLobby;
    }

    /** The round is over and its tally is showing. */
    boolean ended() {
        return worldState.showingTally;
    }

    /** The link to the host is up, or this host's hub (on its port or the relay's loopback) is open. */
    boolean online() {
        return remote ? isConnected() : connection != null;
    }

    RemotePlayer playerAt(int playerId) {
        return getPlayer(playerId);
    }

    /** Players in the match, the local one included. */
    int slotCount() {
        return playerCount();
    }

    /** The session is joined and its link is up. */
    boolean isActive() {
        return joined && isConnected();
    }

    // The session's network surface under the names the other parts call it by

    /** The other players in the match by id (the same map as players). */
    final Map<Integer, RemotePlayer> remotePlayers = players;
    /** Ping and loss per player: measured by the host, sent to everyone (made with the session, for its game). */
    final NetStats stats;

    /** Sends a packet to the others: the host to every client, a client to the host (which passes it on where it must). */
    void send(PacketWriter packet) {
        // The direction is picked by remote; a host with no hub sends nothing.
        if (remote) sendToHost(packet);
        else sendPacket(packet);
    }

    void broadcast(PacketWriter packet) {
        send(packet);
    }

    void sendToPeer(PacketWriter packet) {
        send(packet);
    }

    RemotePlayer playerById(int playerId) {
        return getPlayer(playerId);
    }

    RemotePlayer findPlayer(int playerId) {
        return getPlayer(playerId);
    }

    RemotePlayer find(int playerId) {
        return getPlayer(playerId);
    }

    RemotePlayer remotePlayer(int playerId) {
        return getPlayer(playerId);
    }

    int getPlayerCount() {
        return playerCount();
    }

    int port() {
        return getPort();
    }

    /** The scoreboard's rows: {id, name, is host} per player, the host first. */
    List<Object[]> buildScoreboard() {
        return getPlayerList();
    }

    /** A team game mode runs in this match (its players have teams). */
    boolean isTeamMode() {
        return world.modes != null && world.modes.isModeRunning() && world.modes.teams.active;
    }

    /** Client: the direct (UDP) link to the host, null while the host is reached over TCP or the relay only. */
    org.example.portmap.PeerLink hostLink() {
        Controls link = peer;
        return link == null ? null : link.link();
    }

    /** Client: a weapon shot, cast or charge release for the host to simulate (the fire packet). */
    void sendShot(int weaponId, Vector3f origin, Vector3f dir, float falloff, boolean specialEffect, boolean fromRear) {
        sendFire(weaponId, origin, dir, falloff, specialEffect, fromRear);
    }

    void sendWeaponCast(int weaponId, Vector3f origin, Vector3f dir, float falloff, boolean specialEffect, boolean fromRear) {
        sendFire(weaponId, origin, dir, falloff, specialEffect, fromRear);
    }

    void sendCast(int weaponId, Vector3f origin, Vector3f dir, float falloff, boolean specialEffect, boolean fromRear) {
        sendFire(weaponId, origin, dir, falloff, specialEffect, fromRear);
    }

    /** A world sound for the other players (skip hears it already), sent by the host; seatId is the player it belongs to. */
    void sendEffect(Effects.SoundEvent event, Vector3f origin, float volume, float pitch, RemotePlayer skip, int seatId) {
        // Clients send nothing; only the host broadcasts world sounds.
        if (!remote) sendSoundAt(event, origin, volume, pitch, skip, seatId);
    }

    void broadcastSound(Effects.SoundEvent event, Vector3f origin, float volume, float pitch, RemotePlayer skip) {
        if (!remote) sendSound(event, origin, volume, pitch, skip);
    }

    void broadcastSound(Effects.SoundEvent event, Vector3f origin, float volume, float pitch) {
        broadcastSound(event, origin, volume, pitch, null);
    }

    void playSound(Effects.SoundEvent event, Vector3f origin, float volume, float pitch, RemotePlayer skip) {
        broadcastSound(event, origin, volume, pitch, skip);
    }

    void spawnEffect(Effects.SoundEvent event, Vector3f origin, float volume, float pitch, RemotePlayer skip) {
        broadcastSound(event, origin, volume, pitch, skip);
    }

    private static PacketWriter castPacket(int casterId, int ordinal, Vector3f at, Vector3f aim) {
        // Both sides read this layout in their OP_CAST cases.
        return new PacketWriter(OP_CAST).writeByte(casterId).writeByte(ordinal).writeVector3f(at).writeVector3f(aim);
    }

    private static PacketWriter eventPacket(int type, Vector3f at, int owner) {
        return new PacketWriter(OP_NET_EVENT).writeByte(type).writeVector3f(at).writeByte(owner);
    }

    /** An ultimate's cast (UltimateController.applyRemoteCast on the others): a client's goes to the host, which runs it and passes it on. */
    void sendCast(int ordinal, Vector3f at, Vector3f aim) {
        // On a client the host ignores the caster byte and uses the sender instead.
        send(castPacket(localId, ordinal, at, aim));
    }

    void broadcastCast(int ordinal, Vector3f at, Vector3f aim) {
        sendCast(ordinal, at, aim);
    }

    /** An ultimate's or hero's event (UltimateController.onNetEvent on the others): type, where and whose. */
    void sendEvent(int type, Vector3f at, int owner) {
        send(eventPacket(type, at, owner));
    }

    void broadcastEvent(int type, Vector3f at, int owner) {
        sendEvent(type, at, owner);
    }

    private static PacketWriter beamPacket(Vector3f from, Vector3f to, int color, float width) {
        return new PacketWriter(OP_BEAM).writeVector3f(from).writeVector3f(to).writeInt(color).writeFloat(width);
    }

    /** Client: a super jump's or hard landing's blast, for the host to run (AbilityEffects.spawnShockwave) in this player's name. */
    void spawnAt(Vector3f center, float strength) {
        sendToHost(new PacketWriter(OP_SHOCKWAVE).writeVector3f(center).writeFloat(strength));
    }

    /** Client: a body check on an enemy (by serial id), for the host to deal. */
    void hitEnemy(int serialId, float speed, Vector3f dir) {
        sendToHost(new PacketWriter(OP_BODY_HIT).writeInt(serialId).writeFloat(speed).writeVector3f(dir));
    }

    /** Client: a stomp's sound, which the host plays and passes on to the others (the caster hears its own). */
    void playStomp(Effects.SoundEvent event, Vector3f at, float volume, float pitch, RemotePlayer caster) {
        // Sounds whose ordinal does not fit the short are not sent.
        if (event.ordinal() < MAX_SOUND_ID) sendToHost(new PacketWriter(OP_STOMP).writeShort(event.ordinal()).writeVector3f(at).writeFloat(volume).writeFloat(pitch));
    }

    /** A beam for the others to draw (WeaponController2.Tracers): the host sends it to all but skip, a client to the host, which draws it and passes it on. */
    void sendBeam(Vector3f from, Vector3f to, int color, float width, RemotePlayer skip) {
        PacketWriter packet = beamPacket(from, to, color, width);
        // A client's beam goes only to the host, which draws it and forwards it to all but that
        // client.
        if (remote) sendToHost(packet);
        else connection.broadcastExcept(skip == null ? null : skip.controls, packet);
    }

    /** Host: a remote shooter's hit landed (its client shows the hit marker as the host does for its own). */
    void sendHitFeedback(RemotePlayer shooter, boolean landed, boolean critical) {
        sendHitFeedbackOn(shooter, landed, critical, -1);
    }

    /** Host: as sendHitFeedback, and the shooter's game turns the struck target's aggro (targetId, -1 none). */
    void sendHitFeedbackOn(RemotePlayer shooter, boolean landed, boolean critical, int targetId) {
        if (!remote && shooter.controls != null) {
            // targetId travels shifted up by one, so -1 sends 0.
            shooter.controls.send(new PacketWriter(OP_HIT_FEEDBACK).writeBoolean(landed).writeBoolean(critical).writeByte(targetId + 1));
        }
    }

    /** Host: a remote shooter's kill, scored in its own combo chain (CombatResolver.registerCombo with its attack type). */
    void sendKill(RemotePlayer shooter, int attackType, boolean critical, int score) {
        if (!remote && shooter.controls != null) {
            shooter.controls.send(new PacketWriter(OP_KILL_CONFIRM).writeByte(attackType).writeBoolean(critical).writeInt(score));
        }
    }

    /** Host: an enemy's chain pulls a remote player toward anchor (its game runs the pull as the host's own player does). */
    void applyPush(RemotePlayer target, Vector3f anchor) {
        if (!remote && target.controls != null) target.controls.send(new PacketWriter(OP_PUSH).writeVector3f(anchor));
    }

    /** Host: a debris burst for the clients to spawn as the host did (the burst packet; ParticleSystem.spawn with the same arguments). */
    void sendDebris(Vector3f from, Vector3f to, float radius, float speed, float pushX, float pushY, float pushZ, int count) {
        // pushX, pushY and pushZ go as three floats, which the client reads back as one vector.
        if (!remote) connection.broadcast(new PacketWriter(OP_BURST).writeVector3f(from).writeVector3f(to).writeFloat(radius).writeFloat(speed)
                .writeFloat(pushX).writeFloat(pushY).writeFloat(pushZ).writeShort(count));
    }

    /** Client: the blocks its landing broke, for the host to break (the block-break packet). */
    void spawnBroken(List<int[]> blocks) {
        sendBlockBreaks(blocks);
    }

    /** Chat text as the host passes it on: control characters dropped, ends trimmed. */
    static final class ChatFilter {
        private ChatFilter() {}

        static String sanitize(String text) {
            StringBuilder clean = new StringBuilder(text.length());
            // Keeps every code point that is not an ISO control character, then trims. For
            // example, a tab inside the text is removed and outer spaces are cut.
            text.codePoints().filter(c -> !Character.isISOControl(c)).forEach(clean::appendCodePoint);
            return clean.toString().trim();
        }
    }

    // The round's seed and mode as the waves, the bots and the bosses read them
    /** The seed of the round's world (the host's round start); the waves and the bots' tactics roll from it. */
    long seed;

    /** The co-op waves run in this session (a versus round runs none). */
    boolean isWaveMode() {
        // Co-op waves run whenever the session is not in creative mode.
        return !creative;
    }

    /** The players in the match, this one included. */
    int count() {
        return playerCount();
    }

    // The damage players deal each other, for the match's assists and damage totals (kept by the host)
    final DamageSync damageSync = new DamageSync();

    final class DamageSync {
        /** A hit of damage on player target by shooter: the host records it, a client reports its own hits to the host (OP_DAMAGE_REPORT). */
        void report(int target, int shooter, float damage, int attackType, Vector3f from) {
            // Zero, negative and self damage are ignored. A client reports only hits where it is
            // the shooter, and the host records everything itself.
            if (damage <= 0f || target == shooter) return;
            if (!remote) world.matchController.scoreboard.recordAssist(target, shooter, damage);
            else if (shooter == localId) sendToHost(new PacketWriter(OP_DAMAGE_REPORT).writeByte(target).writeFloat(damage));
        }
    }

    /** The host parried a remote attacker's projectile at a point: every player hears the block there. */
    void sendParry(RemotePlayer attacker, Vector3f at) {
        // Clients play nothing here; the host sends the block sound to every client, skipping
        // none.
        if (!remote) sendSound(Effects.SoundEvent.BLOCK, at, 1f, 1f, null);
    }

    // The lobby's session banner (SessionBanner; MainMenu keeps room for it): the session's status while there is one
    boolean bannerVisible;

    // The names the entity pass (CraftRenderer) reads the session by
    /** The remote players by id (the same map as players). */
    final Map<Integer, RemotePlayer> units = players;
    final Interpolator interpolator = new Interpolator();

    /** How the bodies are posed between the host's states. */
    final class Interpolator {
        /** The step the bodies are posed by this frame: the frame's time, a hitch capped at 0.1 s. */
        float partial(float dt) {
            // A 0.3 s hitch, for example, poses by only 0.1.
            return Math.clamp(dt, 0f, 0.1f);
        }

        /** A remote body whose link is gone holds still instead of walking on its last velocity. */
        void apply(int id, org.example.cloth.Pose.CameraPose pose) {
            RemotePlayer player = players.get(id);
            if (player != null && !player.connected) pose.velocity.zero();
        }
    }
}
