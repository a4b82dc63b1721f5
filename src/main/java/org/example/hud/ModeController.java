/*
 * Coordinates the match modes of a hosted session. It keeps one instance of each mode, tracks the
 * mode the host asked for and the mode the round plays, and holds the shared match state: scores,
 * team scores, per-player stats, winners and party votes. The host resolves the round in
 * prepareMatch, routes objective events to the active mode, and sends settings, prepare, state and
 * vote packets. Clients rebuild the same state in handlePacket and readState. The update method
 * drives the frame: it sends settings at most once a second, then ticks the mode, applies the
 * loadout and sends state every quarter second or whenever something marks it dirty.
 */
package org.example.hud;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.example.Localization;
import org.example.audio.Effects;
import org.example.portmap.PacketCodec;
import org.example.render.Canvas;
import org.example.terrain.Finalizer;
import org.joml.Vector3f;

/**
 * Owns the free-for-all and the optional modes picked by the session host.
 * Host decisions are distributed as ordinary match packets so every client
 * agrees on the active mode.
 */
final class ModeController {
    /**
     * Packet type shared by every mode message; the byte after it selects the sub-message,
     * SETTINGS_PACKET through VOTE_RESULT_PACKET. handlePacket and handleMemberPacket return false
     * for any other type.
     */
    static final int PACKET_ID = 72;
    static final int SETTINGS_PACKET = 0;
    static final int PREPARE_PACKET = 1;
    static final int STATE_PACKET = 2;
    static final int EVENT_PACKET = 3;
    static final int VOTE_PACKET = 4;
    static final int VOTE_RESULT_PACKET = 5;

    // Mode ids, in the order of MODE_NAMES.
    static final int FFA_ID = 0;
    static final int TDM_ID = 1;
    static final int GUNGAME_ID = 2;
    static final int ODDBALL_ID = 3;
    static final int ODDBALL_TEAM_ID = 4;
    static final int INFECTION_ID = 5;
    static final int SPLEEF_ID = 6;
    static final int CTF_ID = 7;
    static final int SIEGE_ID = 8;
    static final int SOULS_ID = 9;
    static final int THING_ID = 10;
    static final int LOKI_ID = 11;
    /**
     * Length of modes, MODE_NAMES and MODE_ALIASES, and the number of low bits used in modeMask.
     */
    static final int MODE_COUNT = 12;
    /**
     * Stands for party, where the round mode is voted for or picked at random. It is the same -1
     * that findModeIndex returns when no name matches.
     */
    static final int PARTY_MODE_ID = -1;
    static final int SCORE_EVENT = 3;
    static final int ZONE_EVENT = 7;
    static final int POINT_EVENT = 8;
    static final int TIMER_EVENT = 9;
    static final int CHANGE_EVENT = 10;
    static final int LOCK_EVENT = 11;
    static final int UNLOCK_EVENT = 12;
    /**
     * Event kind the controller handles itself in applyAction, moving a player to the team given
     * in extra; every other kind goes to the active mode's onSpawn.
     */
    static final int SWITCH_EVENT = 13;
    /**
     * First stat id held in playerStats. Stat ids 7..19 map to array slots 0..12, so each stats
     * array has 13 entries; for example REVIVES_STAT 19 lands in slot 12.
     */
    static final int STATS_HEADER = 7;
    static final int REVIVES_STAT = 19;
    static final int SPAWN_KILLS_STAT = 20;
    // Minimum stat value a player needs for each award (stats 7..19).
    private static final int[] MODE_SCORE_LIMITS = {1, 1, 10, 2, 15, 2, 25, 1, 5, 1, 4, 3, 20};

    // Command and log names of the modes, indexed by mode id.
    static final String[] MODE_NAMES = {"ffa", "tdm", "gungame", "oddball", "oddballteam", "infection",
            "spleef", "ctf", "siege", "souls", "thing", "loki"};
    /**
     * Alternative command words for each mode, indexed like MODE_NAMES. findModeIndex checks a
     * mode's name before its aliases, going through the modes in id order.
     */
    private static final String[][] MODE_ALIASES = {
            {"dm", "deathmatch", "frei"}, {"team", "teamkampf", "teamdeathmatch"},
            {"gun", "thor", "pruefung"}, {"hammer", "mjolnir", "mjoelnir"},
            {"hammerteam", "mjolnirteam", "oddballteams"}, {"draugr", "seuche", "infect", "zombie", "infektion"},
            {"bifrost", "bruch"}, {"banner", "flag", "walhall", "capturetheflag"}, {"belagerung"},
            {"seelen", "seelenernte", "harvest", "confirmed", "kc", "killconfirmed"},
            {"koth", "hill", "koenig", "kingofthehill", "huegel"}, {"chaos", "lokis", "lokischaos", "chaosmodus"}};

    /** Mode forced by the system property; Integer.MIN_VALUE when unset, -1 for party. */
    static final int MODE_OVERRIDE = parseMode(System.getProperty("cragnarok.mode"));

    /** Queues named screenshots of the running mode (system property). */
    static final boolean SHOTS_ON_MODE = Boolean.getBoolean("cragnarok.modeShots");

    final Game game;
    final Teams teams = new Teams();
    /**
     * One instance per mode id, built once in the constructor and indexed by currentMode.
     */
    final GameMode[] modes = new GameMode[MODE_COUNT];
    /**
     * Typed references to the same instances stored in modes, for hooks that call members only one
     * mode has.
     */
    final GunGameMode gunGameMode;
    final OddballMode oddballMode;
    final OddballMode teamOddballMode;
    final InfectionMode infectionMode;
    final SpleefMode spleefMode;
    final CaptureTheFlagMode ctfMode;
    final SiegeMode siegeMode;
    final SoulsMode soulsMode;
    final ThingMode thingMode;
    final LokiMode lokiMode;
    /** The siege's core, walls and teams, which the siege mode plays on. */
    final Siege siege;

    // Host selection. requestedMode is what the host asked for (a single mode
    // or PARTY); current is what this round actually plays.
    int requestedMode = Integer.MIN_VALUE;
    /**
     * One bit per mode id that the host allows in random picks and votes; it starts with all
     * twelve bits set (0xFFF). toggleModeFlag never clears the last remaining bit.
     */
    int modeMask = (1 << MODE_COUNT) - 1;
    /**
     * While false and teams are active, filterDamage cancels damage between members of the same
     * team.
     */
    boolean friendlyFire;
    int currentMode = FFA_ID;

    // Match state.
    final Map<Integer, Integer> scores = new TreeMap<>();
    /**
     * Scores of team 0 and team 1; addTeamScore ignores any other index.
     */
    final int[] teamScores = new int[2];
    /**
     * Award stats per player, 13 slots each, created on the first add.
     */
    private final Map<Integer, int[]> playerStats = new TreeMap<>();
    /**
     * -1 means no winning team. It is written into packets as value plus one so that it fits an
     * unsigned byte.
     */
    int winnerTeam = -1;
    int winner = -1;
    /**
     * Set by setWinner; endMatch uses it to tell a decided round from one that ended without a
     * winner and needs onReset.
     */
    private boolean matchEnded;

    // Party voting.
    int[] voteOptions = new int[0];
    /**
     * Maps a player id to the option index that player chose, not to the mode id.
     */
    final Map<Integer, Integer> votes = new TreeMap<>();
    /**
     * Generator for team splits and spawn jitter; prepareMatch reseeds it from game.random.
     */
    private final Random random = new Random(19791L);

    /**
     * Seconds until the host's next periodic state packet.
     */
    private float statsTimer;
    /**
     * Seconds until the host's next settings packet. The host setters zero it so the next update
     * sends at once.
     */
    private float syncTimer;
    /**
     * Forces a state packet on the host's next update.
     */
    private boolean stateDirty;
    /**
     * Guards the once-per-round time-limit raise in update; startMatch resets it.
     */
    private boolean timerStarted;
    /** The lobby's time limit, given back at the round's end (the mode may raise it for the round). */
    private int lobbyTimeLimit = -1;
    /**
     * True while a mode weapon set replaces the regular loadout. clearLoadout does nothing while
     * it is false.
     */
    private boolean loadoutActive;
    /** A --demo host started its round, after this many seconds in the lobby. */
    private boolean demoStarted;
    /**
     * Seconds counted by the demo start check in update. It only grows while the earlier
     * conditions of that check hold, because && stops evaluating at the first false operand.
     */
    private float lobbyTime;
    /**
     * Copy of the last mode weapon set. applyLoadout compares against it and skips reassigning a
     * set that has not changed.
     */
    private Game.Weapon[] lastLoadout;
    /**
     * Angle in radians along which pickSpawnPoint measures team sides. startMatch derives it from
     * the world seed, so peers with the same seed get the same angle.
     */
    float cameraAngle;
    // Pending named screenshots. Each entry is {label, due tick}.
    private final List<Object[]> screenshotQueue = new ArrayList<>();
    /**
     * Number of captures queued per label; captureScreenshot stops at two.
     */
    private final Map<String, Integer> screenshotCounts = new TreeMap<>();

    /**
     * Builds each mode with a back reference to this controller and stores it both in modes and,
     * where one exists, in its typed field. siege is assigned before SiegeMode is constructed, and
     * hudRenderer is built last, after all the modes exist.
     */
    ModeController(Game game) {
        this.game = game;
        modes[FFA_ID] = new FfaMode(this);
        modes[TDM_ID] = new TeamDeathmatchMode(this);
        modes[GUNGAME_ID] = gunGameMode = new GunGameMode(this);
        modes[ODDBALL_ID] = oddballMode = new OddballMode(this, false);
        modes[ODDBALL_TEAM_ID] = teamOddballMode = new OddballMode(this, true);
        modes[INFECTION_ID] = infectionMode = new InfectionMode(this);
        modes[SPLEEF_ID] = spleefMode = new SpleefMode(this);
        modes[CTF_ID] = ctfMode = new CaptureTheFlagMode(this);
        siege = new Siege(game);
        modes[SIEGE_ID] = siegeMode = new SiegeMode(this);
        modes[SOULS_ID] = soulsMode = new SoulsMode(this);
        modes[THING_ID] = thingMode = new ThingMode(this);
        modes[LOKI_ID] = lokiMode = new LokiMode(this);
        hudRenderer = new ModeBanner(this);

        // Installs a static hook on RemotePlayer that tints remote players by team. It returns
        // null (no tint) outside a running team mode or for a player without a team, and the
        // team's light factors otherwise. Because the field is static, the most recently built
        // controller owns the hook.
        RemotePlayer.colorOverride = playerId -> {
            if (!isModeRunning() || !teams.active) {
                return null;
            }
            int teamIndex = teams.teamOf(playerId);
            return teamIndex < 0 ? null : teams.getLightFactors(teamIndex);
        };
    }

    /**
     * Maps a command or property word to a mode id. null gives Integer.MIN_VALUE (unset), the
     * three party words give PARTY_MODE_ID, and anything else is trimmed, lower-cased with the
     * root locale and passed to findModeIndex. For example " TDM " becomes "tdm" and yields 1, and
     * "team" yields 1 through an alias.
     */
    static int parseMode(String value) {
        if (value == null) {
            return Integer.MIN_VALUE;
        }
        String key = value.trim().toLowerCase(Locale.ROOT);
        if (key.equals("party") || key.equals("playlist") || key.equals("methalle")) {
            return PARTY_MODE_ID;
        }
        return findModeIndex(key);
    }

    /**
     * Linear search over names and aliases that returns -1 when nothing matches, which is the same
     * value as PARTY_MODE_ID. The key must already be lower case because equals is case sensitive.
     */
    static int findModeIndex(String key) {
        for (int index = 0; index < MODE_COUNT; index++) {
            if (MODE_NAMES[index].equals(key)) {
                return index;
            }
            for (String alias : MODE_ALIASES[index]) {
                if (alias.equals(key)) {
                    return index;
                }
            }
        }
        return -1;
    }

    /**
     * Callers rely on currentMode being a valid index into modes.
     */
    GameMode activeMode() {
        return modes[currentMode];
    }

    /**
     * False outside a running online session; otherwise the active mode's canTrade decides.
     */
    boolean isActionAllowed(int callerId, int ownerId, int kind) {
        return isModeRunning() && activeMode().canTrade(callerId, ownerId, kind);
    }

    /**
     * Tint for the local player: white outside a running team mode or while the local player has
     * no team, otherwise that team's light factors.
     */
    float[] teamTint() {
        if (!isModeRunning() || !teams.active) {
            return WHITE_TINT;
        }
        int teamIndex = teams.teamOf(game.localId());
        return teamIndex < 0 ? WHITE_TINT : teams.getLightFactors(teamIndex);
    }
    /**
     * Every caller receives this same array, so it must not be modified.
     */
    private static final float[] WHITE_TINT = {1f, 1f, 1f};

    boolean isModeRunning() {
        // A mode counts as running only when a session exists, is running, is online and has not
        // ended. Most hooks below fall back to default behaviour when this is false.
        return game.session != null && game.session.running()
                && game.session.online() && !game.session.ended();
    }

    /** True while the round is still playable; false once someone has won. */
    boolean isGameplayActive() {
        return isModeRunning() && !game.session.scoreboard.finished;
    }

    boolean isHost() {
        return game.isHost();
    }

    /** Marks a named cue of the mode (the captures and drivers watch for it) for the given seconds. */
    void playCue(String name, float seconds) {
        // The duration is multiplied by 60 and rounded before being marked, so 1.5 seconds marks
        // 90.
        game.cues.markFor(name, Math.round(seconds * 60f));
    }

    /** The local player watches the match as a spectator. */
    boolean isSpectating() {
        return game.spectators.isSpectator(game.localId());
    }

    boolean isMode(int id) {
        // Also checks that a mode is running, so it returns false between rounds even though
        // currentMode still names the last mode.
        return isModeRunning() && currentMode == id;
    }

    String modeLabel(int id) {
        // id must be PARTY_MODE_ID or a valid index into modes, because any other id indexes the
        // array directly.
        return id == PARTY_MODE_ID
                ? Localization.translate("mode.party")
                : Localization.translate("mode." + modes[id].getName());
    }

    // === host control ===

    /** Picks the requested mode once, from the property or the platform defaults. */
    private void resolveInitialMode() {
        // Integer.MIN_VALUE marks an unset request. Once any value is stored, whether from here, a
        // settings packet or setRequestedMode, this method does nothing.
        if (requestedMode != Integer.MIN_VALUE) {
            return;
        }
        // Order of precedence: the system property first, then dedicated or test hosts (siege if
        // enabled, else FFA), then ordinary hosts (siege if enabled, else party).
        if (MODE_OVERRIDE != Integer.MIN_VALUE) {
            requestedMode = MODE_OVERRIDE;
        } else if (game.platform.isDedicated() || MpTestBot.mpTestEnabled) {
            requestedMode = siege.enabled ? SIEGE_ID : FFA_ID;
        } else {
            requestedMode = siege.enabled ? SIEGE_ID : PARTY_MODE_ID;
        }
        // applyMode copies a concrete id into currentMode and keeps siege.enabled in step with the
        // request.
        applyMode();
    }

    /** Host selects a mode for the next round and tells everyone about it. */
    void setRequestedMode(int id) {
        if (!isHost()) {
            return;
        }
        requestedMode = id;
        applyMode();
        // Zeroing syncTimer makes the next host update send the new settings at once instead of
        // waiting up to a second.
        syncTimer = 0f;
    }

    /**
     * A negative request (party) leaves currentMode unchanged, because the party round's mode is
     * only chosen in prepareMatch. siege.enabled follows the request, so a party request turns the
     * siege off.
     */
    private void applyMode() {
        if (requestedMode >= 0) {
            currentMode = requestedMode;
        }
        siege.enabled = requestedMode == SIEGE_ID;
    }

    void toggleModeFlag(int bit) {
        if (!isHost()) {
            return;
        }
        // Flips one mode's bit but refuses any flip that would leave no mode allowed. For example,
        // with modeMask 0b100, toggling bit 2 gives 0 and is dropped, while toggling bit 0 gives
        // 0b101.
        int unmasked = modeMask ^ (1 << bit);
        if (unmasked != 0) {
            modeMask = unmasked;
        }
        syncTimer = 0f;
    }

    void resetSyncTimer() {
        syncTimer = 0f;
    }

    void setFriendlyFire(boolean enabled) {
        if (!isHost()) {
            return;
        }
        friendlyFire = enabled;
        syncTimer = 0f;
    }

    int getPlayerCount() {
        // Counts 1, for the local player, when there is no session; otherwise uses the session's
        // slot count.
        return game.session == null ? 1 : game.session.slotCount();
    }

    /** Modes legal for the current party size and the allowed-modes mask. */
    List<Integer> eligibleModes(int playerCount) {
        List<Integer> result = new ArrayList<>();
        for (int id = 0; id < MODE_COUNT; id++) {
            // A mode qualifies only if its bit is set and the player count meets its minimum. For
            // example, with 2 players a mode that needs 4 is left out even when it is allowed.
            if ((modeMask & (1 << id)) != 0 && playerCount >= modes[id].getMinPlayers()) {
                result.add(id);
            }
        }
        if (result.isEmpty()) {
            // Free For All always works.
            result.add(FFA_ID);
        }
        return result;
    }

    // === round flow ===

    /** Host: resolves the round mode, teams and roster, then tells the peers. */
    void prepareMatch() {
        // Only the host decides the round; clients receive the result in the prepare packet.
        if (!isHost() || game.session == null) {
            return;
        }
        // The request is resolved even while the session is not yet running; everything after the
        // next check needs a running session.
        resolveInitialMode();
        if (!game.session.running()) {
            return;
        }
        // A concrete request is played as it stands; a party request picks from the votes or at
        // random.
        if (requestedMode >= 0) {
            currentMode = requestedMode;
        } else {
            currentMode = pickRandomMode();
        }
        // The previous vote is dropped, so the new round starts with no options and no ballots.
        voteOptions = new int[0];
        votes.clear();
        siege.enabled = currentMode == SIEGE_ID;
        // resetRoundState marks the state dirty, so the next host update also sends a state
        // packet.
        resetRoundState();
        GameMode mode = activeMode();
        // Building is disabled in CTF, Thing and Spleef.
        game.settings.building.setEnabled(!(mode instanceof CaptureTheFlagMode)
                && !(mode instanceof ThingMode) && !(mode instanceof SpleefMode));
        // hasTimer decides whether teams are used, and getTimeLimit becomes the teams' theme
        // index. Clients repeat the same two assignments when a prepare or state packet arrives.
        teams.active = mode.hasTimer();
        teams.themeIndex = mode.getTimeLimit();
        // Old assignments are cleared even for modes without teams, in which case the prepare
        // packet carries an empty roster.
        teams.clear();
        if (teams.active) {
            // The roster lists the local player first, then every remote player in the session.
            List<Integer> players = new ArrayList<>();
            players.add(game.localId());
            players.addAll(game.session.players.keySet());
            // Reseeding from game.random makes the team split differ each round. The same generator
            // also jitters spawn scores later.
            random.setSeed(game.random.nextLong());
            teams.assignTeams(players, random);
        }
        // Sent after all state is set, so peers receive the final mode and team map together.
        game.session.sendPacket(buildPreparePacket());
        MpTestBot.log("mode prepare " + MODE_NAMES[currentMode]
                + " teams=" + teams.teamByPlayer);
    }

    private int pickRandomMode() {
        if (voteOptions.length > 0) {
            // Votes outside the option range are ignored. With no votes every count is 0, all
            // options tie, and the pick is uniform among them. For example, counts {2, 2, 1} tie
            // options 0 and 1, and game.random chooses between those two.
            int[] counts = new int[voteOptions.length];
            for (int vote : votes.values()) {
                if (vote >= 0 && vote < counts.length) {
                    counts[vote]++;
                }
            }
            // best ends on the first option with the highest count; the next loop then collects
            // every option whose count equals it.
            int best = 0;
            for (int index = 1; index < counts.length; index++) {
                if (counts[index] > counts[best]) {
                    best = index;
                }
            }
            List<Integer> tied = new ArrayList<>();
            for (int index = 0; index < counts.length; index++) {
                if (counts[index] == counts[best]) {
                    tied.add(index);
                }
            }
            // The random index picks a position in tied, which is an option index, and voteOptions
            // maps that to a mode id.
            int mode = voteOptions[tied.get(game.random.nextInt(tied.size()))];
            MpTestBot.log("mode vote result " + MODE_NAMES[mode] + " votes=" + votes);
            return mode;
        }
        // Without an open vote, the pick is uniform over the modes eligible for the current player
        // count.
        List<Integer> eligible = eligibleModes(getPlayerCount());
        return eligible.get(game.random.nextInt(eligible.size()));
    }

    /**
     * Builds up to three options for the next party round. The mode just played is dropped only
     * when more than three remain, so a small pool can offer it again. After the shuffle, a
     * cooperative current mode moves cooperative options to the back; List.sort is stable, so the
     * shuffled order holds within each group. For example, five eligible ids lose the current one,
     * and the first three of the remaining shuffled four are offered.
     */
    private void offerVotes() {
        List<Integer> eligible = eligibleModes(getPlayerCount());
        if (eligible.size() > 3) {
            eligible.remove(Integer.valueOf(currentMode));
        }
        Collections.shuffle(eligible, game.random);
        if (modes[currentMode].isCoop()) {
            eligible.sort(Comparator.comparingInt(id -> modes[id].isCoop() ? 1 : 0));
        }
        int count = Math.min(3, eligible.size());
        voteOptions = new int[count];
        for (int index = 0; index < count; index++) {
            voteOptions[index] = eligible.get(index);
        }
        votes.clear();
        sendVoteState();
        MpTestBot.log("mode vote offered " + Arrays.toString(Arrays.stream(voteOptions)
                .mapToObj(id -> MODE_NAMES[id]).toArray()));
    }

    /** Local vote: the host applies it directly, clients tell the host. */
    void castVote(int option) {
        // option is an index into voteOptions. Out-of-range indices, and calls made without a
        // session, are ignored.
        if (game.session == null || option < 0 || option >= voteOptions.length) {
            return;
        }
        if (isHost()) {
            recordVote(game.localId(), option);
        } else {
            // A client records its own vote locally right away; the host's next vote result packet
            // then replaces the whole map.
            votes.put(game.localId(), option);
            game.session.sendToHost(newPacket(VOTE_PACKET)
                    .writeByte(option));
        }
    }

    /** Host: a player's vote arrived over the member input stream. */
    void recordVote(int senderId, int option) {
        // A vote counts only while the scoreboard is finished and its option index is in range.
        // votes is keyed by player, so a later vote from the same player replaces the earlier one.
        if (!isHost() || option < 0 || option >= voteOptions.length || !game.session.scoreboard.finished) {
            return;
        }
        votes.put(senderId, option);
        // Each accepted vote rebroadcasts the full tally.
        sendVoteState();
    }

    private void sendVoteState() {
        // Layout: option count, each option's mode id, ballot count, then pairs of player id and
        // option index, all single bytes.
        PacketCodec.PacketWriter packet = newPacket(VOTE_RESULT_PACKET)
                .writeByte(voteOptions.length);
        for (int option : voteOptions) {
            packet.writeByte(option);
        }
        packet.writeByte(votes.size());
        for (Map.Entry<Integer, Integer> vote : votes.entrySet()) {
            packet.writeByte(vote.getKey()).writeByte(vote.getValue());
        }
        game.session.sendPacket(packet);
    }

    boolean hasVoteOptions() {
        // True only while options exist and a running round's scoreboard is finished.
        return voteOptions.length > 0 && isModeRunning() && game.session.scoreboard.finished;
    }

    private void resetRoundState() {
        // Clears scores, stats and winners for a new round and marks the state dirty so the host
        // sends it. Team assignments are left untouched.
        scores.clear();
        playerStats.clear();
        teamScores[0] = teamScores[1] = 0;
        winner = winnerTeam = -1;
        matchEnded = false;
        stateDirty = true;
    }

    /** Called when a round goes live, on host and clients. */
    void startMatch() {
        // Without a running session this restores the defaults instead: building on, no teams,
        // regular loadout.
        if (game.session == null || !game.session.running()) {
            game.settings.building.setEnabled(true);
            teams.active = false;
            clearLoadout();
            return;
        }
        if (game.world != null) {
            // Derives a fixed angle from the world seed. The seed is multiplied by a 64-bit
            // constant, the 16 bits starting at bit 40 are kept, and that value in 0..65535 is
            // scaled to the range 0 to 2π.
            cameraAngle = (float) ((game.world.seed * 0x9e3779b97f4a7c15L >>> 40 & 0xffff)
                    / 65536.0 * Math.PI * 2.0);
        }
        GameMode mode = activeMode();
        teams.active = mode.hasTimer();
        teams.themeIndex = mode.getTimeLimit();
        // Only the host clears the round state here. Clients already reset it when the prepare
        // packet arrived, and afterwards take scores from state packets.
        if (isHost()) {
            resetRoundState();
        }
        // Lets the next host update raise this round's time limit once.
        timerStarted = false;
        if (game.world != null) {
            game.world.pendingSpawn = null;
        }
        mode.onStart();
        clearLoadout();
        screenshotQueue.clear();
        screenshotCounts.clear();
        MpTestBot.log("mode start " + MODE_NAMES[currentMode] + (isHost() ? " (host)" : ""));
    }

    /** Restores the regular loadout once there is no running match. */
    void cleanupIfOver() {
        if (game.session == null || game.session.ended()) {
            clearLoadout();
        }
    }

    /**
     * Runs every frame on host and clients. Settings go out first. A session with no running mode
     * then only restores the loadout and handles the menu switch and the demo start. Only a
     * running round ticks the mode, applies the loadout and sends state.
     */
    void update(float deltaTime) {
        if (game.session == null) {
            teams.active = false;
            clearLoadout();
            return;
        }
        if (isHost()) {
            // Called every frame, but it does work only while requestedMode is still unset.
            resolveInitialMode();
            // This uses game.frameDelta, not the deltaTime argument. Settings go out once per
            // second, or on the next update after anything zeroes syncTimer.
            syncTimer -= game.frameDelta;
            if (syncTimer <= 0f) {
                syncTimer = 1f;
                game.session.sendPacket(buildSettingsPacket());
            }
        }
        if (!isModeRunning()) {
            clearLoadout();
            // A finished round shows its results (the menu draws them while the tally shows).
            if (game.session.ended() && !game.session.inLobby && game.state != Game.GameState.MENU) game.state = Game.GameState.MENU;
            // --demo: no one presses the lobby's start, so the host starts the round once its bots are in.
            if (game.isIdle() && isHost() && game.session.inLobby && !demoStarted && (lobbyTime += deltaTime) > 2f) {
                // demoStarted makes sure the join is scheduled only once; this class never clears
                // it.
                demoStarted = true;
                game.runLater(game.actions::joinHostedWorld);
            }
            return;
        }
        GameMode mode = activeMode();
        // Mode ticks, team upkeep and loadout changes stop once the scoreboard is finished, but
        // state packets keep going, so the final scores stay in sync.
        if (!game.session.scoreboard.finished) {
            if (isHost()) {
                // The host brings team assignments in line with who is in the session before the
                // mode ticks.
                updateTeamAssignments();
                // Once per round, raise the time left to at least the mode's value.
                if (!timerStarted) {
                    timerStarted = true;
                    // The scoreboard's clock counts the time left from its limit, so the limit is raised.
                    Scoreboard board = game.session.scoreboard;
                    lobbyTimeLimit = board.timeLimit;
                    // Example: a limit of 300, a clock of 120 and a mode progress of 240 give
                    // max(300, 360) = 360. A limit of 0 or less is left alone, and endMatch puts
                    // the lobby value back.
                    if (board.timeLimit > 0) board.timeLimit = Math.max(board.timeLimit, Math.round(board.clock + mode.getProgress()));
                }
            }
            // Runs on host and clients alike; the second argument tells the mode which one is
            // ticking.
            mode.onTick(deltaTime, isHost());
            applyLoadout(mode);
        }
        if (isHost()) {
            statsTimer -= game.frameDelta;
            // State goes out right after any change and at least every 0.25 seconds otherwise.
            // Like syncTimer, this timer counts down with game.frameDelta.
            if (stateDirty || statsTimer <= 0f) {
                statsTimer = 0.25f;
                stateDirty = false;
                game.session.sendPacket(buildStatePacket());
            }
        }
        // Screenshots are checked on every frame of a running round, even after the scoreboard has
        // finished.
        flushScreenshots();
    }

    /**
     * Drops players who have left, then gives each newcomer a team: team 1 in infection, and
     * whatever teams.winner returns for the current team scores in any other mode. Any change
     * marks the state dirty so peers receive the new map.
     */
    private void updateTeamAssignments() {
        if (!teams.active) {
            return;
        }
        // A TreeSet places newcomers in ascending id order, which fixes the order of assignment.
        Set<Integer> players = new TreeSet<>(game.session.players.keySet());
        players.add(game.localId());
        int before = teams.teamByPlayer.size();
        teams.retainPlayers(players);
        for (int playerId : players) {
            if (teams.teamOf(playerId) < 0 && currentMode != INFECTION_ID) {
                teams.teamByPlayer.put(playerId, teams.winner(teamScores));
                stateDirty = true;
            } else if (teams.teamOf(playerId) < 0) {
                teams.teamByPlayer.put(playerId, 1);
                stateDirty = true;
            }
        }
        // Catches removals made by retainPlayers, which the loop above does not flag.
        if (teams.teamByPlayer.size() != before) {
            stateDirty = true;
        }
    }

    /** Host: routes an objective event to the active mode and rebalances teams. */
    void handleAction(int kind, int playerId, int extra, boolean authoritative) {
        // Ignored on clients and once the round has been decided.
        if (!isGameplayActive() || !isHost()) {
            return;
        }
        activeMode().onEvent(kind, playerId, extra, authoritative);
        // Outside infection and siege, if one team is dominant and the acting player is on it,
        // that player moves to the other team; 1 - dominant swaps 0 and 1. The move goes out as a
        // SWITCH_EVENT, so every peer updates its map and shows the banner or the feed entry.
        if (teams.active && currentMode != INFECTION_ID
                && currentMode != SIEGE_ID) {
            int dominant = teams.dominantTeam();
            if (dominant >= 0 && teams.teamOf(playerId) == dominant) {
                teams.teamByPlayer.put(playerId, 1 - dominant);
                broadcastAction(SWITCH_EVENT, playerId, 1 - dominant, null);
            }
        }
        stateDirty = true;
    }

    void setWinner(int reason, int winningTeam, int winningPlayer) {
        // Only the first result counts, because later calls return once the scoreboard is
        // finished. Setting matchEnded keeps endMatch from clearing the recorded winner.
        if (!isHost() || game.session.scoreboard.finished) {
            return;
        }
        winnerTeam = winningTeam;
        winner = winningPlayer;
        matchEnded = true;
        game.session.scoreboard.finish(reason);
    }

    /** Host: scoreboard over, tell the peers who won. */
    void endMatch(int reason) {
        // A round that ends without setWinner gets no winner, and its mode's onReset runs. After
        // that the lobby time limit is restored, the final state is sent, and a party request
        // opens the next vote.
        if (!isHost() || game.session == null) {
            return;
        }
        if (!matchEnded) {
            matchEnded = true;
            winner = -1;
            winnerTeam = -1;
            activeMode().onReset();
        }
        // lobbyTimeLimit stays -1 until a round has started on this host, so nothing is restored
        // before that.
        if (lobbyTimeLimit >= 0) game.session.scoreboard.timeLimit = lobbyTimeLimit;
        game.session.sendPacket(buildStatePacket());
        if (requestedMode == PARTY_MODE_ID) {
            offerVotes();
        }
        MpTestBot.log("mode end " + MODE_NAMES[currentMode] + " reason=" + reason
                + " winnerTeam=" + winnerTeam + " winner=" + winner
                + " teamScore=" + teamScores[0] + ":" + teamScores[1]
                + " scores=" + scores);
    }

    // === hooks for the core damage, respawn and HUD paths ===

    boolean canRespawnNormally() {
        // Normal respawning is off only while Spleef is the running mode.
        return !isModeRunning() || currentMode != SPLEEF_ID;
    }

    boolean isSpleefHitAllowed(int x, int y, int z) {
        // Blocks can be hit only in a running Spleef round and only where spleefMode reports the
        // cell as inside.
        return isModeRunning() && currentMode == SPLEEF_ID
                && spleefMode.isPlayerInside(x, y, z);
    }

    String respawnMessage(int seconds) {
        // In Spleef with roundNumber above 0, a wait of more than five seconds shows the "out"
        // message instead of the countdown.
        if (isModeRunning() && currentMode == SPLEEF_ID
                && spleefMode.roundNumber > 0 && seconds > 5f) {
            return Localization.translate("mode.spleef.out");
        }
        return Localization.translate("dead.respawn", seconds);
    }

    boolean canMove() {
        // Movement is free outside a running mode; inside one, the mode's allowsSave decides.
        return !isModeRunning() || activeMode().allowsSave();
    }

    boolean isObjectivePending() {
        // Unlike isModeRunning, this needs only a running session, not an online or unfinished
        // one, plus an active mode that is not endless.
        return game.session != null && game.session.running() && !activeMode().isEndless();
    }

    boolean isModeReady() {
        // Ready when there is no running session, or when the requested mode is endless; party and
        // unset requests are checked as FFA.
        return game.session == null || !game.session.running()
                || modes[requestedMode >= 0 ? requestedMode : FFA_ID].isEndless();
    }

    int scoreOf(int playerId) {
        return scores.getOrDefault(playerId, 0);
    }

    void addScore(int playerId, int amount) {
        // Invalid ids and zero amounts are ignored, so a no-op never marks the state dirty. merge
        // adds to an existing score or starts a new one at amount.
        if (playerId < 0 || amount == 0) {
            return;
        }
        scores.merge(playerId, amount, Integer::sum);
        stateDirty = true;
    }

    void setScore(int playerId, int value) {
        scores.put(playerId, value);
        stateDirty = true;
    }

    void addTeamScore(int team, int amount) {
        // Only indices 0 and 1 exist; any other index is dropped without effect.
        if (team < 0 || team > 1) {
            return;
        }
        teamScores[team] += amount;
        stateDirty = true;
    }

    void addPlayerStat(int playerId, int stat, int amount) {
        if (playerId < 0) {
            return;
        }
        // stat must lie in STATS_HEADER..19 and is shifted to a 0-based slot. Unlike score
        // changes, stat changes do not mark the state dirty, so they go out with the next state
        // packet sent for any other reason.
        playerStats.computeIfAbsent(playerId, id -> new int[13])
                [stat - STATS_HEADER] += amount;
    }

    void maxPlayerStat(int playerId, int stat, int value) {
        if (playerId < 0) {
            return;
        }
        // Keeps the highest value seen, with the same stat range and dirty rules as addPlayerStat.
        int[] stats = playerStats.computeIfAbsent(playerId,
                id -> new int[13]);
        stats[stat - STATS_HEADER] = Math.max(stats[stat - STATS_HEADER], value);
    }

    void markDirty() {
        stateDirty = true;
    }

    int scoreOrDefault(int playerId, int fallback) {
        // Because && binds tighter, this reads as currentMode == FFA_ID || (!isModeRunning() &&
        // game.session == null). In other words, FFA or no match at all yields the fallback.
        return currentMode == FFA_ID || !isModeRunning() && game.session == null
                ? fallback : scoreOf(playerId);
    }

    /**
     * Decides whether two scoreboard rows share a place. In FFA both score and kills must match.
     * With teams, && binds before ||: the rows share a place if they are on the same team once a
     * winner exists, or if their mode scores match while there is none. Otherwise both the mode
     * score and the row score must match.
     */
    boolean isSameSide(Scoreboard.ScoreRow first, Scoreboard.ScoreRow second) {
        if (currentMode == FFA_ID) {
            return first.score() == second.score() && first.kills() == second.kills();
        }
        if (teams.active) {
            return teams.teamOf(first.playerId()) == teams.teamOf(second.playerId())
                    && winnerTeam >= 0
                    || winnerTeam < 0 && scoreOf(first.playerId()) == scoreOf(second.playerId());
        }
        return scoreOf(first.playerId()) == scoreOf(second.playerId())
                && first.score() == second.score();
    }

    /**
     * In FFA the top two rows tie when score and kills match. Team modes tie whenever no winning
     * team is set. Other modes never tie once a winner is set, and otherwise the top two rows must
     * match on both scores. Outside team modes, fewer than two rows is never a tie.
     */
    boolean isTied(List<Scoreboard.ScoreRow> rows) {
        if (currentMode == FFA_ID) {
            return rows.size() > 1 && rows.get(0).score() == rows.get(1).score()
                    && rows.get(0).kills() == rows.get(1).kills();
        }
        if (teams.active) {
            return winnerTeam < 0;
        }
        if (winner >= 0) {
            return false;
        }
        return rows.size() > 1 && scoreOf(rows.get(0).playerId()) == scoreOf(rows.get(1).playerId())
                && rows.get(0).score() == rows.get(1).score();
    }

    /**
     * For each stat 7..19, the player with the highest value that reaches the stat's minimum in
     * MODE_SCORE_LIMITS gets the award; players with no stats count as 0. The comparison is
     * strict, so the earlier row keeps a tied award. For stat 9 the minimum is 10, so values 12,
     * 15 and 15 award the second row with 15. Values are capped at Short.MAX_VALUE, and FFA gets
     * no awards.
     */
    void collectAwards(List<Scoreboard.ScoreRow> rows, List<Scoreboard.Award> awards) {
        if (currentMode == FFA_ID) {
            return;
        }
        for (int stat = STATS_HEADER; stat < 20; stat++) {
            Scoreboard.Award best = null;
            for (Scoreboard.ScoreRow row : rows) {
                int[] stats = playerStats.get(row.playerId());
                int value = stats == null ? 0 : stats[stat - STATS_HEADER];
                if (value >= MODE_SCORE_LIMITS[stat - STATS_HEADER]
                        && (best == null || value > best.value())) {
                    best = new Scoreboard.Award(stat, row.playerId(), Math.min(value, Short.MAX_VALUE));
                }
            }
            if (best != null) {
                awards.add(best);
            }
        }
    }

    /**
     * With teams, a player wins if a winning team is set and they are on it; without teams, the
     * check is only whether the two ids are equal.
     */
    boolean isWinner(int playerId, int rowPlayerId) {
        if (teams.active) {
            return winnerTeam >= 0 && teams.teamOf(playerId) == winnerTeam;
        }
        return playerId == rowPlayerId;
    }

    /**
     * Without teams this is the row's rank from Scoreboard.rankOf. With teams it is 1 for a player
     * on the losing team once a winner exists, and 0 otherwise.
     */
    int spawnPenalty(List<Scoreboard.ScoreRow> rows, int index) {
        if (!teams.active) {
            return Scoreboard.rankOf(rows, index);
        }
        int team = teams.teamOf(rows.get(index).playerId());
        return winnerTeam >= 0 && team != winnerTeam ? 1 : 0;
    }

    /**
     * Damage passes through unchanged outside an active round. While friendly fire is off,
     * teammates take no damage and the impact vector is zeroed in place. Everything else goes
     * through the mode's adjustValue.
     */
    float filterDamage(int attackerId, int victimId, float baseDamage, Vector3f impact) {
        if (!isGameplayActive()) {
            return baseDamage;
        }
        if (teams.active && !friendlyFire && teams.sameTeam(attackerId, victimId)) {
            if (impact != null) {
                impact.zero();
            }
            return 0f;
        }
        return activeMode().adjustValue(attackerId, victimId, baseDamage, impact);
    }

    int targetScore(int attackerId, int victimId) {
        // Returns -1 when no round is active.
        return isGameplayActive() ? activeMode().findSlot(attackerId, victimId) : -1;
    }

    boolean isLocalTeammate(int playerId) {
        return isModeRunning() && teams.sameTeam(game.localId(), playerId);
    }

    boolean isSameTeam(int firstId, int secondId) {
        return isModeRunning() && teams.sameTeam(firstId, secondId);
    }

    boolean canTarget(int playerId) {
        return isModeRunning() && activeMode().isValidPick(playerId, game.localId());
    }

    int teamOrDefault(int playerId, int fallback) {
        // Team colour for a player in a running team mode, otherwise fallback; renderHud uses it
        // to colour the frag count.
        if (!isModeRunning() || !teams.active) {
            return fallback;
        }
        int teamIndex = teams.teamOf(playerId);
        return teamIndex < 0 ? fallback : teams.getColor(teamIndex);
    }

    int teamValueFor(String label, int fallback) {
        // Looks up a player by display name: the local profile name first, then remote names in
        // iteration order. The first match's team colour is returned, so duplicate names resolve
        // to whichever is found first.
        if (!isModeRunning() || !teams.active || label == null || label.isEmpty()) {
            return fallback;
        }
        if (label.equals(game.profile.name)) {
            return teamOrDefault(game.localId(), fallback);
        }
        for (RemotePlayer player : game.session.players.values()) {
            if (label.equals(player.name)) {
                return teamOrDefault(player.playerId, fallback);
            }
        }
        return fallback;
    }

    Vector3f getFocusPoint() {
        // Null when no mode is running; otherwise the local player's spawn, without the fallback
        // to a marker away from other players.
        return !isModeRunning() ? null : findFocusPoint(game.localId(), false);
    }

    /**
     * Tries, in order: the mode's own spawn point, then a marker on the team's side for a player
     * who has a team, then a marker away from other players if avoidPlayers is set; otherwise
     * returns null.
     */
    Vector3f findFocusPoint(int playerId, boolean avoidPlayers) {
        Vector3f provided = activeMode().getSpawnPoint(playerId);
        if (provided != null) {
            return provided;
        }
        if (teams.active && teams.teamOf(playerId) >= 0) {
            return pickSpawnPoint(playerId, teams.teamOf(playerId));
        }
        return avoidPlayers ? pickSafeSpawn(playerId) : null;
    }

    /**
     * Scores each world marker by its distance to the nearest living enemy, capped at 80, plus 0.3
     * times how far it lies on the team's side of the world spawn along cameraAngle. The sum is
     * then multiplied by a random factor from 0.7 up to 1.3. Team 0 takes the side against that
     * direction and team 1 the side along it.
     */
    Vector3f pickSpawnPoint(int playerId, int team) {
        float directionX = (float) Math.cos(cameraAngle);
        float directionZ = (float) Math.sin(cameraAngle);
        float side = team == 0 ? -1f : 1f;
        Finalizer.Marker best = null;
        float bestScore = -1f;
        List<Vector3f> enemies = new ArrayList<>();
        visitPlayerMarkers((id, pos, inMatch) -> {
            if (inMatch && id != playerId && !teams.sameTeam(id, playerId)) {
                enemies.add(pos);
            }
        });
        for (Finalizer.Marker marker : game.world.markers) {
            float front = ((marker.x() - game.world.spawnX) * directionX
                    + (marker.z() - game.world.spawnZ) * directionZ) * side;
            // Markers behind the dividing line are skipped; a marker exactly on it (front 0) is
            // kept.
            if (front < 0f) {
                continue;
            }
            float distance = 80f;
            for (Vector3f enemy : enemies) {
                distance = Math.min(distance, enemy.distance(marker.x(), marker.y(), marker.z()));
            }
            // Example: a marker 20 units from the nearest enemy and 30 units forward scores 20 + 9
            // = 29 before the factor, so between 20.3 and just under 37.7.
            float score = (distance + front * 0.3f) * (0.7f + 0.6f * random.nextFloat());
            if (score > bestScore) {
                bestScore = score;
                best = marker;
            }
        }
        // When no marker lies in front, this falls back to pickSafeSpawn, which ignores sides.
        return best != null ? new Vector3f(best.x(), best.y(), best.z()) : pickSafeSpawn(playerId);
    }

    /**
     * Same scoring without the side term. It counts every in-match player except avoidPlayerId,
     * whichever team they are on.
     */
    Vector3f pickSafeSpawn(int avoidPlayerId) {
        List<Vector3f> enemies = new ArrayList<>();
        visitPlayerMarkers((id, pos, inMatch) -> {
            if (inMatch && id != avoidPlayerId) {
                enemies.add(pos);
            }
        });
        Finalizer.Marker best = null;
        float bestScore = -1f;
        for (Finalizer.Marker marker : game.world.markers) {
            // 80 is both the cap and the value for a marker when nobody else is in the match, in
            // which case only the random factor decides. bestScore starts at -1, so the first
            // marker is always taken.
            float distance = 80f;
            for (Vector3f enemy : enemies) {
                distance = Math.min(distance, enemy.distance(marker.x(), marker.y(), marker.z()));
            }
            float score = distance * (0.7f + 0.6f * random.nextFloat());
            if (score > bestScore) {
                bestScore = score;
                best = marker;
            }
        }
        // When there are no markers at all, this falls back to a random spawn of the world flow.
        return best != null
                ? new Vector3f(best.x(), best.y(), best.z())
                : game.actions.findSpawnPoint(game.world.spawnRadius, random);
    }

    float adjustDuration(float duration) {
        // While a mode runs, it may rescale the duration for the local player; otherwise the
        // duration passes through unchanged.
        return isModeRunning() ? activeMode().scaleValue(game.localId(), duration) : duration;
    }

    /** Sets the intro banner for the mode that is about to start. */
    boolean showIntro() {
        // Returns false and shows nothing outside a running mode. Siege uses its own intro. Other
        // modes show their localized intro text, which in team modes other than infection is
        // prefixed with the player's team name and colour.
        if (!isModeRunning()) {
            return false;
        }
        hudRenderer.banner.reset();
        if (currentMode == SIEGE_ID) {
            siege.showIntro();
            return true;
        }
        String description = Localization.translate("mode." + activeMode().getName() + ".intro");
        int teamIndex = teams.teamOf(game.localId());
        if (teams.active && teamIndex >= 0 && currentMode != INFECTION_ID) {
            description = Localization.translate("mode.your_team_color",
                    teams.getTeamName(teamIndex), teams.getColorName(teamIndex))
                    + "   –   " + description;
        }
        game.hud.banner.show(modeLabel(currentMode), description, 3.0f, 0);
        return true;
    }

    void notifyModeStart() {
        // Both forwards happen only while the round is still playable.
        if (isGameplayActive()) {
            activeMode().onResume();
        }
    }

    void notifyModeTick(float deltaTime) {
        if (isGameplayActive()) {
            activeMode().onUpdate(deltaTime);
        }
    }

    boolean canSpecialAttack() {
        // During an active round in which the mode reports isOver, this returns true. If fire is
        // held, the fire cooldown has run out and the local player is alive, it also clears all
        // held input.
        if (isGameplayActive() && activeMode().isOver()) {
            if (game.input.isActionDown(KeyBinding.FIRE)
                    && game.fireCooldown <= 0f && !game.localPlayer.isDead()) {
                game.input.resetAll();
            }
            return true;
        }
        return false;
    }

    // A mode-supplied weapon set replaces the five loadout slots while it is
    // active; the regular loadout is restored by clearLoadout.
    private void applyLoadout(GameMode mode) {
        Game.Weapon[] choices = mode.getWeaponChoices(game.localId());
        if (choices == null) {
            clearLoadout();
        } else if (!loadoutActive || !Arrays.equals(choices, lastLoadout)) {
            loadoutActive = true;
            lastLoadout = choices.clone();
            // Slots past the end of the set are emptied; entries beyond the fifth are not used.
            for (int slot = 0; slot < 5; slot++) {
                game.loadout[slot] = slot < choices.length ? choices[slot] : null;
            }
            // If the held weapon is no longer in the loadout, the switch hook runs for it and the
            // first choice becomes selected.
            if (!Loadout.contains(game.loadout, game.selectedWeapon)) {
                game.onWeaponSwitched(game.selectedWeapon);
                game.selectedWeapon = choices[0];
                game.weaponSwapTimer = 1f;
            }
        }
        // In bonus rounds, each hero weapon in the loadout is raised to at least its starting ammo
        // on every frame; higher ammo counts are kept.
        if (mode.hasBonusRound()) {
            for (Game.Weapon weapon : game.loadout) {
                if (weapon != null && WeaponController3.isHeroWeapon(weapon)) {
                    game.ammo[weapon.ordinal()] = Math.max(
                            game.ammo[weapon.ordinal()], AmmoRules.startAmmoFor(game, weapon));
                }
            }
        }
    }

    private void clearLoadout() {
        // Restores the saved loadout once when a mode set is left; repeated calls cost nothing
        // while loadoutActive is false.
        if (!loadoutActive) {
            return;
        }
        loadoutActive = false;
        lastLoadout = null;
        Loadout.loadLoadout(game);
    }

    /**
     * Created on the first frame that qualifies in startHudOverlay, then reused.
     */
    private BotBrain hudOverlay;

    /** Runs the mode overlay while playing any mode other than FFA. */
    boolean startHudOverlay() {
        // Runs only in an active non-FFA round while the game is in the PLAYING state.
        if (!isGameplayActive() || currentMode == FFA_ID
                || game.state != Game.GameState.PLAYING) {
            return false;
        }
        if (hudOverlay == null) {
            hudOverlay = new BotBrain(game);
        }
        hudOverlay.update();
        return true;
    }

    // === player and marker providers ===

    interface PlayerVisitor {
        /**
         * inMatch tells whether the player counts in spawn scoring.
         */
        void accept(int playerId, Vector3f position, boolean inMatch);
    }

    interface MarkerSink {
        void mark(float x, float y, float z, int color, boolean visible);
    }

    /**
     * Visits the local player first, then each remote player whose alive flag is set. For the
     * local player, inMatch needs a playing or paused state, health above zero, not dead and not
     * spectating. For a remote player it needs isAlive, not canAct, and not spectating.
     */
    void visitPlayerMarkers(PlayerVisitor visitor) {
        boolean inMatch = game.state == Game.GameState.PLAYING
                || game.state == Game.GameState.PAUSED;
        visitor.accept(game.localId(), game.localPlayer.position,
                inMatch && game.localPlayer.health > 0f
                        && !game.localPlayer.isDead()
                        && !game.spectators.isSpectator(game.localId()));
        if (game.session == null) {
            return;
        }
        for (RemotePlayer player : game.session.players.values()) {
            if (player.alive) {
                visitor.accept(player.playerId, player.position,
                        player.isAlive() && !player.canAct()
                        && !game.spectators.isSpectator(player.playerId));
            }
        }
    }

    Vector3f getMarkerPosition(int playerId) {
        // Returns the local player's position, or a remote player's position while its alive flag
        // is set; otherwise null.
        if (playerId == game.localId()) {
            return game.localPlayer.position;
        }
        RemotePlayer player = game.session == null ? null : game.session.playerAt(playerId);
        return player != null && player.alive ? player.position : null;
    }

    boolean isMarkerVisible(int playerId) {
        // Spectators are hidden first. The local player is visible while playing or paused with
        // health left; a remote player while both alive checks pass.
        if (game.spectators.isSpectator(playerId)) {
            return false;
        }
        if (playerId == game.localId()) {
            return (game.state == Game.GameState.PLAYING
                    || game.state == Game.GameState.PAUSED)
                    && game.localPlayer.health > 0f;
        }
        RemotePlayer player = game.session == null ? null : game.session.playerAt(playerId);
        return player != null && player.alive && player.isAlive();
    }

    String getPlayerName(int playerId) {
        return game.playerName(playerId);
    }

    // === objective events from mode code ===

    /** Host: sends a mode event to every peer and applies it locally. */
    void broadcastAction(int kind, int playerId, int extra, Vector3f position) {
        // Order: send to peers, notify the bot manager, apply locally, mark dirty. A null position
        // is sent and applied as the origin. Kind, player id and extra are written as single
        // bytes.
        if (!isHost()) {
            return;
        }
        PacketCodec.PacketWriter packet = newPacket(EVENT_PACKET).writeByte(kind).writeByte(playerId)
                .writeByte(extra).writeVector3f(position == null ? new Vector3f() : position);
        game.session.sendPacket(packet);
        game.botManager.onObjective(kind, playerId);
        applyAction(kind, playerId, extra, position == null ? new Vector3f() : position);
        stateDirty = true;
    }

    /**
     * Runs on the host from broadcastAction and on clients from the event packet, so both sides
     * show the same switch banner or feed entry.
     */
    private void applyAction(int kind, int playerId, int extra, Vector3f position) {
        if (kind == SWITCH_EVENT) {
            teams.teamByPlayer.put(playerId, extra);
            if (playerId == game.localId()) {
                game.hud.banner.show(Localization.translate("mode.switched"),
                        Localization.translate("mode.your_team", teams.getTeamName(extra)),
                        2.4f, 0);
            } else {
                game.postFeed(Localization.encodeTemplate("mode.feed_switched",
                        game.playerName(playerId), Localization.rawText(teams.getTeamKey(extra))));
            }
            return;
        }
        // Every other kind goes to the active mode.
        activeMode().onSpawn(kind, playerId, extra, position);
    }

    // === wire format ===

    static PacketCodec.PacketWriter newPacket(int type) {
        // Every mode message starts with PACKET_ID, followed by its sub-type byte.
        return new PacketCodec.PacketWriter(PACKET_ID).writeByte(type);
    }

    private PacketCodec.PacketWriter buildSettingsPacket() {
        // Unset is written as 0 and a mode id as its value plus one, for example TDM as 2;
        // handlePacket undoes the shift. The mask fits a short because only twelve bits are used.
        return newPacket(SETTINGS_PACKET)
                .writeByte(requestedMode == Integer.MIN_VALUE
                        ? 0 : requestedMode + 1)
                .writeShort(modeMask)
                .writeBoolean(friendlyFire)
                // The bot fill settings travel with the mode settings.
                .writeByte(game.botManager.packState());
    }

    private PacketCodec.PacketWriter buildPreparePacket() {
        // Layout: mode id, roster size, then pairs of player id and team, all single bytes.
        PacketCodec.PacketWriter packet = newPacket(PREPARE_PACKET)
                .writeByte(currentMode)
                .writeByte(teams.teamByPlayer.size());
        for (Map.Entry<Integer, Integer> entry : teams.teamByPlayer.entrySet()) {
            packet.writeByte(entry.getKey()).writeByte(entry.getValue());
        }
        return packet;
    }

    private PacketCodec.PacketWriter buildStatePacket() {
        // Layout: mode, winnerTeam + 1, winner + 1, both team scores as shorts, the team map, the
        // scores clamped to the short range, each player's 13 stats capped at Short.MAX_VALUE, and
        // then whatever the active mode appends in onInput. readState reads the same fields in the
        // same order and finishes with the mode's onCancel.
        PacketCodec.PacketWriter packet = newPacket(STATE_PACKET)
                .writeByte(currentMode)
                .writeByte(winnerTeam + 1).writeByte(winner + 1)
                .writeShort(teamScores[0]).writeShort(teamScores[1]);
        packet.writeByte(teams.teamByPlayer.size());
        for (Map.Entry<Integer, Integer> entry : teams.teamByPlayer.entrySet()) {
            packet.writeByte(entry.getKey()).writeByte(entry.getValue());
        }
        packet.writeByte(scores.size());
        for (Map.Entry<Integer, Integer> entry : scores.entrySet()) {
            packet.writeByte(entry.getKey()).writeShort(Math.clamp(entry.getValue(),
                    Short.MIN_VALUE, Short.MAX_VALUE));
        }
        packet.writeByte(playerStats.size());
        for (Map.Entry<Integer, int[]> entry : playerStats.entrySet()) {
            packet.writeByte(entry.getKey());
            for (int value : entry.getValue()) {
                packet.writeShort(Math.min(value, Short.MAX_VALUE));
            }
        }
        activeMode().onInput(packet);
        return packet;
    }

    boolean handlePacket(PacketCodec.PacketReader packet) {
        // Returns false only for other packet types; a matching packet is consumed even if its
        // sub-type is unknown.
        if (packet.type != PACKET_ID) {
            return false;
        }
        switch (packet.readUnsignedByte()) {
            case SETTINGS_PACKET -> {
                int encoded = packet.readUnsignedByte();
                // 0 decodes to FFA, and ids at or above MODE_COUNT also fall back to FFA.
                requestedMode = encoded == 0 ? FFA_ID : encoded - 1;
                if (requestedMode >= MODE_COUNT) {
                    requestedMode = FFA_ID;
                }
                modeMask = packet.readShort() & 0xffff;
                friendlyFire = packet.readBoolean();
                game.botManager.unpackState(packet.readUnsignedByte());
                // The received request becomes the current mode only between rounds; during a
                // round, the prepare and state packets set the mode.
                if (requestedMode >= 0 && (game.session == null || game.session.ended())) {
                    currentMode = requestedMode;
                }
            }
            case PREPARE_PACKET -> {
                // Clamping keeps any received byte inside the modes array.
                int mode = Math.clamp(packet.readUnsignedByte(), 0, MODE_COUNT - 1);
                teams.clear();
                for (int count = packet.readUnsignedByte(), index = 0; index < count; index++) {
                    teams.teamByPlayer.put(packet.readUnsignedByte(), packet.readUnsignedByte());
                }
                currentMode = mode;
                voteOptions = new int[0];
                votes.clear();
                siege.enabled = mode == SIEGE_ID;
                teams.active = modes[mode].hasTimer();
                teams.themeIndex = modes[mode].getTimeLimit();
                // resetRoundState clears scores and stats but keeps the roster just read.
                resetRoundState();
                // The round starts locally only if a world exists and the session has not ended.
                if (game.session != null && !game.session.ended() && game.world != null) {
                    startMatch();
                }
            }
            case STATE_PACKET -> readState(packet);
            // extra is read as a signed byte, while kind and player id are read unsigned.
            case EVENT_PACKET -> applyAction(packet.readUnsignedByte(),
                    packet.readUnsignedByte(), packet.readByte(), packet.readVector3f());
            case VOTE_RESULT_PACKET -> {
                int count = packet.readUnsignedByte();
                voteOptions = new int[count];
                for (int index = 0; index < count; index++) {
                    voteOptions[index] = Math.clamp(packet.readUnsignedByte(), 0, MODE_COUNT - 1);
                }
                votes.clear();
                int voteCount = packet.readUnsignedByte();
                for (int index = 0; index < voteCount; index++) {
                    votes.put(packet.readUnsignedByte(), packet.readUnsignedByte());
                }
            }
            default -> {
            }
        }
        return true;
    }

    /**
     * When the received mode id differs from the current one, the client switches mode, updates
     * teams and siege, and starts the new mode if a world exists; a packet for the same mode does
     * not restart it. All other fields are replaced wholesale by each packet.
     */
    private void readState(PacketCodec.PacketReader packet) {
        int mode = Math.clamp(packet.readUnsignedByte(), 0, MODE_COUNT - 1);
        winnerTeam = packet.readUnsignedByte() - 1;
        winner = packet.readUnsignedByte() - 1;
        teamScores[0] = packet.readShort();
        teamScores[1] = packet.readShort();
        if (mode != currentMode) {
            currentMode = mode;
            teams.active = modes[mode].hasTimer();
            teams.themeIndex = modes[mode].getTimeLimit();
            siege.enabled = mode == SIEGE_ID;
            if (game.world != null) {
                modes[mode].onStart();
            }
        }
        teams.clear();
        for (int count = packet.readUnsignedByte(), index = 0; index < count; index++) {
            teams.teamByPlayer.put(packet.readUnsignedByte(), packet.readUnsignedByte());
        }
        scores.clear();
        for (int count = packet.readUnsignedByte(), index = 0; index < count; index++) {
            scores.put(packet.readUnsignedByte(), packet.readShort());
        }
        playerStats.clear();
        for (int count = packet.readUnsignedByte(), index = 0; index < count; index++) {
            int playerId = packet.readUnsignedByte();
            int[] stats = new int[13];
            for (int stat = 0; stat < stats.length; stat++) {
                stats[stat] = packet.readShort();
            }
            playerStats.put(playerId, stats);
        }
        activeMode().onCancel(packet);
    }

    /** Handles input packets that host members send back to authority. */
    boolean handleMemberPacket(RemotePlayer sender, PacketCodec.PacketReader packet) {
        // Only VOTE_PACKET has an effect; any other sub-type is consumed and ignored. recordVote
        // applies the host and range checks.
        if (packet.type != PACKET_ID) {
            return false;
        }
        if (packet.readUnsignedByte() == VOTE_PACKET) {
            recordVote(sender.playerId, packet.readUnsignedByte());
        }
        return true;
    }

    void sendStateTo(RemotePlayer recipient) {
        // Catches up a single peer: settings are always sent, prepare and state only while the
        // session has not ended.
        if (recipient.input == null) {
            return;
        }
        recipient.input.send(buildSettingsPacket());
        if (!game.session.ended()) {
            recipient.input.send(buildPreparePacket());
            recipient.input.send(buildStatePacket());
        }
        // sendVoteState broadcasts through game.session, so every peer receives the vote state
        // again, not just the recipient.
        if (voteOptions.length > 0) {
            sendVoteState();
        }
    }

    // === input and HUD integration ===

    void onFireInput() {
        // Fire, alt-fire and reload are forwarded to the mode's onWin, onLose and onPause, and
        // only while a mode runs.
        if (isModeRunning()) {
            activeMode().onWin();
        }
    }

    void onAltFireInput() {
        if (isModeRunning()) {
            activeMode().onLose();
        }
    }

    void onReloadInput() {
        if (isModeRunning()) {
            activeMode().onPause();
        }
    }

    /**
     * Built at the end of the constructor. Its banner is drawn whenever a mode runs, FFA included.
     */
    final ModeBanner hudRenderer;

    /**
     * Draws the mode HUD; returns true when a mode HUD was drawn and the
     * default frag counter should be skipped.
     */
    boolean renderHud(Canvas canvas, float screen, float centreX, float baseY) {
        if (isModeRunning()) {
            hudRenderer.banner.render(canvas, screen);
        }
        // With no running mode, or in FFA, the default frag counter stays.
        if (!isModeRunning() || currentMode == FFA_ID) {
            return false;
        }
        GameMode mode = activeMode();
        if (!game.session.scoreboard.finished && game.state == Game.GameState.PLAYING) {
            hudRenderer.renderModeHud(canvas, screen, mode);
        }

        // The mode's getTargetTime takes priority. NaN means the mode has none, and then the
        // scoreboard's time left is used while its timer runs; otherwise no clock is shown.
        float remaining = mode.getTargetTime();
        Scoreboard board = game.session.scoreboard;
        float timeLeft = Float.isNaN(remaining)
                ? (board.timerRunning > 0 ? board.timeLeft : -1f) : remaining;
        if (timeLeft >= 0f) {
            int total = (int) Math.ceil(timeLeft);
            // Rounds up, then formats minutes and zero-padded seconds; for example 65.2 seconds
            // becomes 66 and then "1:06".
            String clock = total / 60 + ":" + (total % 60 < 10 ? "0" : "") + total % 60;
            // At 30 seconds or less the clock switches colour, and at 10 or less it switches again
            // and pulses its alpha between 0.7 and 1.
            drawShadowedText(canvas, clock, centreX, baseY - 4f * screen,
                    34f * screen, total <= 10 ? 0xD9573B : total <= 30 ? 0xF0B04A : 0xF0E7D4,
                    total <= 10 ? 0.7f + 0.3f * (float) Math.abs(Math.sin(game.time * 4f)) : 1f, 0.02f);
            // A drawn clock pushes the rows below it down by 40 scaled units.
            baseY += 40f * screen;
        }
        // When the mode's canInteract returns false, frags and deaths are drawn instead, laid out
        // left to right using measured text widths.
        if (!mode.canInteract(canvas, screen, centreX, baseY)) {
            String fragLabel = Localization.translate("hud.frags");
            drawShadowedText(canvas, fragLabel, centreX, baseY + 8f * screen,
                    13f * screen, 0xA39886, 1f, 0.3f);
            float valueX = centreX + canvas.measureText(fragLabel, 13f * screen, 1, 0.3f) + 10f * screen;
            String kills = String.valueOf(game.kills);
            drawShadowedText(canvas, kills, valueX, baseY - 2f * screen,
                    28f * screen, teamOrDefault(game.localId(), 0xE8744A), 1f, 0.02f);
            drawShadowedText(canvas, Localization.translate("hud.deaths", game.localDeaths),
                    valueX + canvas.measureText(kills, 28f * screen, 1, 0.02f) + 22f * screen, baseY + 8f * screen,
                    13f * screen, 0xA39886, 1f, 0.3f);
        }
        // True whenever a non-FFA mode runs, even when the mode drew its own counter.
        return true;
    }

    // === death camera ===

    /** Resets the death timer while dead, otherwise places the local player at a mode spawn point. */
    void updateSpectatorCamera() {
        if (game.state == Game.GameState.DEAD) {
            game.deathTimer = 0f;
            game.deathCamera.deactivate();
        } else if (game.state == Game.GameState.PLAYING
                || game.state == Game.GameState.PAUSED) {
            // Places the player at a mode spawn, falling back to a marker away from other players,
            // and turns them toward the world spawn with a fixed pitch of 1.5.
            Vector3f anchor = findFocusPoint(game.localId(), true);
            if (anchor != null) {
                game.localPlayer.resetTo(anchor.x, anchor.y, anchor.z);
                game.localPlayer.yaw = (float) Math.atan2(
                        game.world.spawnX - anchor.x, -(game.world.spawnZ - anchor.z));
                game.localPlayer.pitch = 1.5f;
            }
        }
    }

    /** Infection asks the mode; other modes return 1 for valid targets, else -1. */
    int getRelevance(int playerId) {
        if (!isModeRunning()) {
            return -1;
        }
        if (currentMode == INFECTION_ID) {
            return infectionMode.threatLevel(playerId, game.localId());
        }
        return canTarget(playerId) ? 1 : -1;
    }

    // === core weapon-system hooks ===

    /** Passes a blast to Spleef while it is being played. */
    void applyBlast(Vector3f position, float radius) {
        if (isGameplayActive() && currentMode == SPLEEF_ID) {
            spleefMode.countBlocksNear(position, radius);
        }
    }

    int getDisplayIndex(boolean running, boolean hosting) {
        // 0 when not running, 1 when hosting, otherwise 1 + requested mode
        // (13 for party).
        if (!running) {
            return 0;
        }
        if (hosting) {
            return 1;
        }
        // An unset request counts as FFA and gives 1, the same value as hosting.
        int mode = requestedMode == Integer.MIN_VALUE ? FFA_ID : requestedMode;
        return mode == PARTY_MODE_ID ? MODE_COUNT + 1 : 1 + mode;
    }

    // === chat commands ===

    boolean handleCommand(int senderId, String command, String[] words) {
        // Commands this method owns return true even when nothing changes. On a client, or without
        // a session, they are dropped with no reply.
        if (words.length == 0) {
            return false;
        }
        String name = words[0];
        boolean mode = name.equals("modus") || name.equals("mode");
        boolean bots = name.equals("bots");
        boolean friendlyFireCommand = name.equals("ff") || name.equals("teamschaden");
        if (!mode && !bots && !friendlyFireCommand) {
            return false;
        }
        if (game.session == null || !isHost()) {
            return true;
        }
        // Other players get a host-only reply, so only the host's own chat changes settings.
        if (senderId != game.localId()) {
            game.chat.sendTo(senderId, Localization.encodeTemplate("mode.cmd_host_only"));
            return true;
        }
        if (mode) {
            int value = words.length > 1 ? parseMode(words[1]) : Integer.MIN_VALUE;
            // parseMode returns -1 both for the party words and for unknown names, because "not
            // found" in findModeIndex equals PARTY_MODE_ID. The word checks tell the two apart.
            // An unknown name, or a missing argument (MIN_VALUE), gets the list of modes instead.
            String word = words.length > 1 ? words[1].trim().toLowerCase(Locale.ROOT) : "";
            if (value == Integer.MIN_VALUE || (value == PARTY_MODE_ID
                    && !word.equals("party") && !word.equals("playlist")
                    && !word.equals("methalle"))) {
                StringBuilder list = new StringBuilder("party");
                for (String entry : MODE_NAMES) {
                    list.append(", ").append(entry);
                }
                game.chat.sendTo(senderId,
                        Localization.encodeTemplate("mode.cmd_list", list.toString()));
                return true;
            }
            // setRequestedMode zeroes syncTimer, so peers receive the new request on the next
            // update.
            setRequestedMode(value);
            game.modifiers.announce(Localization.encodeTemplate("mode.cmd_set", command,
                    Localization.rawText(value == PARTY_MODE_ID
                            ? "mode.party" : "mode." + modes[value].getName())),
                    command + ": /MODUS");
            return true;
        }
        if (bots) {
            // A negative result sends the usage reply and skips the announcement.
            if (game.botManager.handleCommand(words) < 0) {
                game.chat.sendTo(senderId, Localization.encodeTemplate("mode.cmd_bots_usage"));
                return true;
            }
            syncTimer = 0f;
            String state = game.botManager.targetCount == 0
                    ? Localization.rawText("bots.off")
                    : Localization.encodeTemplate("bots.fill", game.botManager.targetCount)
                            + " " + Localization.rawText("bots." + "skill." + game.botManager.skill.name().toLowerCase(Locale.ROOT));
            game.modifiers.announce(Localization.encodeTemplate("mode.cmd_bots", command, state),
                    command + ": /BOTS " + game.botManager.targetCount + " " + game.botManager.skill);
            return true;
        }
        // The remaining case is the friendly fire command, which takes no argument and toggles the
        // setting.
        setFriendlyFire(!friendlyFire);
        game.modifiers.announce(Localization.encodeTemplate(friendlyFire
                ? "mode.cmd_ff_on" : "mode.cmd_ff_off", command), command + ": /FF");
        return true;
    }

    // === mode screenshots ===

    /**
     * Queues a named screenshot to be taken {@code seconds} from now. Only
     * active with SHOTS_ON_MODE and a screenshot name set; each label is
     * captured at most twice.
     */
    void captureScreenshot(String label, float seconds) {
        if (!SHOTS_ON_MODE || game.launchOptions.screenshot() == null) {
            return;
        }
        // The sequence number is appended to the label, so "goal" becomes "goal1" and then
        // "goal2"; a third request is dropped.
        int sequence = screenshotCounts.merge(label, 1, Integer::sum);
        if (sequence > 2) {
            return;
        }
        // The due time is counted in ticks: the seconds times 60, rounded.
        screenshotQueue.add(new Object[]{label + sequence, game.tickCount + Math.round(seconds * 60f)});
    }

    /** Fires the first queued capture whose due tick has been reached. */
    private void flushScreenshots() {
        // Takes at most one capture per call, and none while game.screenshot.path is still set.
        for (int i = 0; i < screenshotQueue.size(); i++) {
            Object[] entry = screenshotQueue.get(i);
            if (game.tickCount < (int) entry[1] || game.screenshot.path != null) {
                continue; // too early, or a capture is already pending
            }
            String cmd = game.launchOptions.screenshot();
            // A .png ending is stripped, whatever its case, before the mode and label are added.
            // For example "shot.PNG" with label goal1 in ctf becomes shot-mode-ctf-goal1.png.
            String base = cmd.toLowerCase(Locale.ROOT).endsWith(".png") ? cmd.substring(0, cmd.length() - 4) : cmd;
            game.screenshot.path = base + "-mode-" + MODE_NAMES[currentMode] + "-" + entry[0] + ".png";
            MpTestBot.log("screenshot " + game.screenshot.path);
            screenshotQueue.remove(i);
            return;
        }
    }

    // === orbit camera ===

    /** Orbits the camera around the active mode's focus point (system property). */
    static final boolean CAMERA_MODE = Boolean.getBoolean("cragnarok.modeCam");

    boolean isDeathCamActive() {
        // Spleef death camera conditions: an active round, roundNumber above 0, phase 0, a dead
        // player, no kill cam, and the ordinary death camera either inactive or older than 2.2
        // seconds.
        return isGameplayActive() && currentMode == SPLEEF_ID
                && spleefMode.roundNumber > 0 && spleefMode.phase == 0
                && game.state == Game.GameState.DEAD && !game.killCamActive
                && (!game.deathCamera.active || game.deathCamera.age > 2.2f);
    }

    /** Camera pose for modes that need a fixed view: the Spleef death-cam
     * orbiting the arena, or the CAMERA_MODE orbit around the mode's focus
     * point. Returns null to keep the ordinary first-person camera, or
     * {@code [x, eyeY, z, yaw, pitch]}. */
    float[] getCameraPose() {
        // Both poses orbit a centre and aim at a point. Yaw is atan2(dx, -dz), and pitch is minus
        // the asin of dy over the distance, with the distance floored at 0.001 so the division
        // never uses zero.
        if (isDeathCamActive()) {
            // Circles at 0.12 radians per unit of game.time, 13 units outside the arena radius and
            // 11 above its top, looking at a point 3.6 below the top.
            float orbit = game.time * 0.12f;
            float distance = spleefMode.radius + 13f;
            var centre = spleefMode.center;
            float eyeX = centre.x + (float) Math.cos(orbit) * distance;
            float eyeZ = centre.z + (float) Math.sin(orbit) * distance;
            float eyeY = spleefMode.topY + 11f;
            float lookX = centre.x, lookY = spleefMode.topY - 3.6000001f, lookZ = centre.z;
            float dx = lookX - eyeX;
            float dy = lookY - eyeY;
            float dz = lookZ - eyeZ;
            float dist = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            return new float[]{eyeX, eyeY, eyeZ,
                    (float) Math.atan2(dx, -dz), (float) -Math.asin(dy / Math.max(0.001f, dist))};
        }
        if (CAMERA_MODE && isGameplayActive()) {
            Vector3f anchor = activeMode().getCameraPosition();
            if (anchor == null) {
                return null;
            }
            // Spleef orbits wider and higher than the other modes.
            float orbit = game.time * 0.22f;
            // Other modes orbit 8.5 units out and 3.2 up, looking at a point 1.2 above the anchor.
            float distance = currentMode == SPLEEF_ID ? 30f : 8.5f;
            float height = currentMode == SPLEEF_ID ? 14f : 3.2f;
            float eyeX = anchor.x + (float) Math.cos(orbit) * distance;
            float eyeZ = anchor.z + (float) Math.sin(orbit) * distance;
            float eyeY = anchor.y + height;
            float lookX = anchor.x, lookY = anchor.y + 1.2f, lookZ = anchor.z;
            float dx = lookX - eyeX;
            float dy = lookY - eyeY;
            float dz = lookZ - eyeZ;
            float dist = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            return new float[]{eyeX, eyeY, eyeZ,
                    (float) Math.atan2(dx, -dz), (float) -Math.asin(dy / Math.max(0.001f, dist))};
        }
        return null;
    }

    // === spawn beam ===

    /**
     * Draws a spawn beam: a white core and a coloured light column, six
     * helix strands around it and twelve sparkles rising and fading with
     * height. {@code alpha} fades the whole effect.
     */
    void renderSpawnBeam(float x, float y, float z, int color, float alpha) {
        final float height = 70f;
        float r = Game.red(color), g = Game.green(color), b = Game.blue(color);
        float t = game.time;

        // white core + the coloured light column
        game.blockRenderer.addBox(x, y + height / 2f, z, 0.10f, height, 0.10f, 0f, 1f, 1f, 1f, 2.4f * alpha);
        game.blockRenderer.addBox(x, y + height / 2f, z, 0.30f, height, 0.30f, t * 0.5f, r, g, b, 1.4f * alpha);

        // helix strands spiralling around the column
        for (int i = 0; i < 6; i++) {
            // Six strands are spaced a sixth of a turn apart at radius 0.75. Each pulses its alpha
            // between 0.7 and 1.1 times alpha, and its colour is brightened by a factor of 1.2,
            // capped at 1.
            double a = t * 0.8f + i * Math.PI / 3.0;
            float pulse = 0.7f + 0.3f * (float) Math.sin(t * 7f + i * 1.7f);
            game.blockRenderer.addBox(x + (float) Math.cos(a) * 0.75f, y + height * 0.4f,
                    z + (float) Math.sin(a) * 0.75f, 0.05f, height * 0.8f, 0.05f,
                    0f, Math.min(1f, r * 1.2f), Math.min(1f, g * 1.2f), Math.min(1f, b * 1.2f), 1.1f * pulse * alpha);
        }

        // a column of coloured sparkles drifting skyward, fading with height
        for (int i = 0; i < 12; i++) {
            // Each sparkle climbs 5 units per unit of time and wraps every 24, with a 5.3 offset
            // per index. Its alpha falls linearly to 0 at the top; for example, a rise of 12 gives
            // half of 2.0 times alpha.
            float rise = (t * 5f + i * 5.3f) % 24f;
            double a = t * 1.6f + i * 0.52f;
            org.example.render.SparkField.queueTintedPoint(x + (float) Math.cos(a) * 0.55f, y + 0.5f + rise,
                    z + (float) Math.sin(a) * 0.55f, 0.12f, Canvas.lerpColor(color, 0xffffff, 0.5f),
                    2.0f * alpha * (1f - rise / 24f));
        }
    }

    /** Title for an objective kind: 0 oddball, 1 and 2 flags, 3 souls, otherwise the thing. */
    static String getModeTitle(int modeId) {
        return Localization.translate(switch (modeId) {
            case 0 -> "mode.oddball";
            case 1, 2 -> "mode.ctf";
            case 3 -> "mode.souls";
            default -> "mode.thing";
        });
    }

    // === objective marker ===

    /**
     * Draws the world marker for an objective kind: 0 oddball, 1 and 2
     * flags, 3 souls, otherwise the thing.
     */
    static void renderModeEffect(Game game, int modeId, float x, float y, float z) {
        switch (modeId) {
            case 0 -> {
                OddballMode.renderGlow(game, x, y + 1.3f + 0.1f * (float) Math.sin(game.time * 2.1f),
                        z, game.time * 0.9f, 1f);
            }
            case 1, 2 -> {
                // Kinds 1 and 2 differ only in flag colour.
                int color = modeId == 1 ? 0x4AA8FF : 0xFF6A3A;
                CaptureTheFlagMode.drawFlag(game, x, y, z, 0f, 0f, color, 1f);
            }
            case 3 -> {
                SoulsMode.renderSoul(game, x, y + 1.2f, z, modeId == 3 ? 0xFF6A3A : 0x4AA8FF, 1f, game.time);
            }
            default -> {
                ThingMode.drawFlag(game, x, y, z, 0f, 2.1f, 0xFFE08A, 1.6f, true);
            }
        }
    }

    void playSound(Effects.SoundEvent sound, Vector3f position, float gain, float pan) {
        game.playSound(sound, position, gain, pan);
    }

    // === helpers ===

    float sampleHeight(float x, float preferredY, float z) {
        float height = game.world.heightAt(x, preferredY, z);
        // Heights below -100 from heightAt are replaced by preferredY.
        return height < -100f ? preferredY : height;
    }

    static void drawShadowedText(Canvas canvas, String label, float x, float y, float size,
                                 int color, float alpha, float outline) {
        // The shadow is drawn at 70% of alpha, then the coloured pass goes over it at the same
        // position.
        canvas.drawTextShadow(label, x, y, size, alpha * 0.7f, 1, outline);
        canvas.drawTextPass(label, x, y, size, color, alpha, 1, outline);
    }

    static void drawCenteredShadowedText(Canvas canvas, String label, float centreX, float y,
                                         float size, int color, float alpha, float outline) {
        // Shifts left by half the measured width, so the text is centred on centreX.
        drawShadowedText(canvas, label, centreX - canvas.measureText(label, size, 1, outline) / 2f,
                y, size, color, alpha, outline);
    }

    // The world's block guard while a mode holds it (SpleefMode): in spleef only the arena's cells break
    boolean isEditable(int x, int y, int z) {
        return !isModeRunning() || currentMode != SPLEEF_ID || spleefMode.isPlayerInside(x, y, z);
    }
}
