/*
 * Runs AI bots for the host of a multiplayer session, keeping the roster topped up so humans plus
 * bots reach the configured count. Each frame, update() resets the roster when the session object
 * changes. It then removes surplus bots from the end, adds at most one bot per timer interval,
 * prunes finished or disconnected bots, ticks shared navigation and casts occasional random votes.
 * Settings come from system properties or the stored PolishSettings and are saved again on every
 * change. packState and unpackState fit the count and skill into one int. The static helpers read
 * positions either from the local player or from the session's remote players.
 */
package org.example.hud;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.example.audio.Effects;
import org.example.portmap.Controls;
import org.example.portmap.RelayHub;
import org.joml.Vector3f;

/** Spawns, removes and tracks bots in online lobbies. */
final class BotManager {
    static final String BOT_SUFFIX = " [BOT]";
    static final boolean VERBOSE = "verbose".equals(System.getProperty("cragnarok.botLog"));
    /**
     * Boolean.getBoolean is true only when the property reads "true" (any case), so the value
     * "verbose" turns logging on through VERBOSE instead.
     */
    static final boolean LOG_BOTS = VERBOSE || Boolean.getBoolean("cragnarok.botLog");
    static final boolean ULTIMATE = Boolean.getBoolean("cragnarok.botUlt");
    /**
     * Integer.getInteger yields null when the property is absent or not a number; the constructor
     * then uses the stored setting.
     */
    private static final Integer BOT_COUNT = Integer.getInteger("cragnarok.bots");
    private static final String SKILL_PROPERTY = System.getProperty("cragnarok.botSkill");
    private static final String[] NAMES = {
            "Hrafn", "Sigrid", "Ulfar", "Brynja", "Kjartan", "Solveig", "Torvald", "Gudrun", "Leif",
            "Asta", "Ragnvald", "Eydis", "Halvard", "Thyra", "Orm", "Hild", "Snorri", "Ingrid",
            "Bjarki", "Freydis", "Vali", "Ylva"};
    final Game game;
    final BotNavGrid movement;
    final BotTactics tactics;
    final List<Bot> bots = new ArrayList<>();
    final Effects effects = Effects.getInstance();
    /** Desired bot count. */
    int targetCount;
    BotSkill skill;
    private MultiplayerSession lastMatch;
    private int nameIndex;
    private float spawnTimer;
    private boolean wasMatchEnded;
    private final PolishSettings config;
    /**
     * A fixed seed makes the random vote choices repeat identically across runs for the same
     * sequence of calls.
     */
    private final Random random = new Random(1592635509L);
    /**
     * packedState and syncedSkill hold only what unpackState received; they never feed back into
     * targetCount or skill.
     */
    int packedState;
    BotSkill syncedSkill = BotSkill.NORMAL;

    BotManager(Game game, PolishSettings store) {
        this.game = game;
        this.config = store;
        this.movement = new BotNavGrid(game);
        this.tactics = new BotTactics(game);
        // A property value is clamped to 0..12 (for example 20 becomes 12); the stored botFill is
        // taken as is.
        this.targetCount = BOT_COUNT != null ? Math.clamp(BOT_COUNT, 0, 12) : store.botFill;
        this.skill = BotSkill.parse(SKILL_PROPERTY, BotSkill.fromIndex(store.botSkill));
    }

    /** Sets the bot count and skill, persists them and rebuilds the roster when the skill changes. */
    void applySettings(int count, BotSkill value) {
        // Compared before assignment, since skill is overwritten on the next lines.
        boolean difficultyChanged = value != skill;
        targetCount = count;
        skill = value;
        // Every setting change is persisted immediately.
        config.botFill = count;
        config.botSkill = value.ordinal();
        config.save();
        // Difficulty changes are a clean roster rebuild; no bot changes AI mid-life.
        if (difficultyChanged) for (Bot bot : new ArrayList<>(bots)) removeBot(bot);
        if (game.session != null && !game.session.remote) {
            game.session.clearSyncTimer();
        }
    }

    /** Bots are only spawned by the host of a session that allows them. */
    boolean shouldSpawnBots() {
        // Requires a local host with a creative session and a link. The paused and cheat checks
        // only apply once the session reports it is connected.
        return game.session != null && !game.session.remote && game.session.creative && game.session.getLink() != null
                && (!game.session.isConnected()
                || (!game.paused && !game.cheats.enabled));
    }

    void update(float dt) {
        MultiplayerSession session = game.session;
        // A new or null session drops all bot objects without closing their endpoints.
        if (session != lastMatch) {
            bots.clear();
            lastMatch = session;
        }
        // Guests and sessions without a link stop here, so bots are never spawned or ticked there.
        if (session == null || session.remote || session.getLink() == null) return;
        // Example: targetCount 6 with the local player and 2 human remotes gives 6 − 3 = 3 bots.
        // With shouldSpawnBots false the desired count is 0, so the loop below removes every bot.
        int desired = shouldSpawnBots() ? Math.clamp(targetCount - countHumanPlayers(session), 0, 11) : 0;
        while (bots.size() > desired) removeBot(bots.getLast());
        // Bots join one at a time.
        spawnTimer -= dt;
        // The timer keeps counting down while no bot is needed, so the first spawn after a gap
        // happens at once. The next one waits 0.15 s in the lobby or 0.6 s in a match.
        if (bots.size() < desired && spawnTimer <= 0f) {
            spawnBot(session);
            spawnTimer = session.inLobby ? 0.15f : 0.6f;
        }
        // Drop finished bots and bots whose endpoint closed; a finished bot also lowers the target count.
        for (Bot bot : new ArrayList<>(bots)) { if (bot.finished || !bot.info.isOpen()) { bots.remove(bot);
            // A bot that finished lowers targetCount by one, floored at 0, so it is not replaced;
            // a bot with a closed endpoint is replaced.
            if (bot.finished) targetCount = Math.max(0, targetCount - 1); } else bot.update(dt); }
        if (!bots.isEmpty()) movement.tick(dt);
        ModeController modes = game.modes;
        // Bots that have not voted yet occasionally cast a random vote.
        if (modes.hasVoteOptions()) for (Bot bot : bots) if (!modes.votes.containsKey(bot.botId) && random.nextFloat() < 0.01f)
            modes.recordVote(bot.botId, random.nextInt(modes.voteOptions.length));
        // Edge detection: the summary is logged once, on the frame the match switches from running
        // to finished.
        boolean matchEnded = session.worldState.finished && !session.inLobby;
        if (matchEnded && !wasMatchEnded && !bots.isEmpty()) logMatchEnd(session);
        wasMatchEnded = matchEnded;
    }

    private int countHumanPlayers(MultiplayerSession session) {
        // The local player always counts as human. Remote players whose id belongs to a bot are
        // skipped.
        int count = 1; // the local player
        for (RemotePlayer player : session.players.values()) if (!hasBot(player.playerId)) count++;
        return count;
    }

    private void spawnBot(MultiplayerSession session) {
        RelayHub hub = session.getLink();
        Bot[] slot = new Bot[1];
        // The one-element array lets the callback reach a bot created after its endpoint. Packets
        // arriving before slot[0] is set are dropped.
        Controls control = hub.createEndpoint(packet -> { if (slot[0] != null) slot[0].queuePacket(packet); });
        // Names repeat after all 22 are used; the 23rd bot is again "Hrafn [BOT]".
        String name = NAMES[nameIndex++ % NAMES.length] + BOT_SUFFIX;
        // Uses nameIndex after the increment. Example: session seed 10, endpoint id 2, first bot:
        // 10·31 + 2·7919 + 1 = 16149.
        long tacticSeed = (game.session != null ? game.session.seed : 0L) * 31L + control.id * 7919L + nameIndex;
        // Each bot gets its own seed.
        Bot bot = new Bot(this, game, control, name, skill, tacticSeed);
        slot[0] = bot;
        bots.add(bot);
        if (LOG_BOTS) System.out.printf("[bots] %s joins (%s)%n", name, skill);
    }

    private void removeBot(Bot bot) {
        bots.remove(bot);
        RelayHub hub = game.session == null ? null : game.session.getLink();
        if (hub != null) {
            // A null payload is queued for the endpoint before it is closed. Without a hub the bot
            // is only dropped from the list.
            hub.enqueueFor(bot.info, null);
            bot.info.close();
        }
    }

    void sendPacket(Controls info, byte[] payload) {
        RelayHub hub = game.session == null ? null : game.session.getLink();
        // With no session or link the payload is silently discarded.
        if (hub != null) hub.enqueueFor(info, payload);
    }

    void tick() {
        if (game.session == null || game.session.remote) return;
        // Respawn checks run only on the host.
        for (Bot bot : bots) bot.checkRespawn();
    }

    /** Resets the aim delay of the bot with the given id. */
    void resetAim(int playerId) {
        for (Bot bot : bots) if (bot.botId == playerId) bot.resetAim();
    }

    void tickBots(float dt) {
        for (Bot bot : bots) bot.checkFallDeath(dt);
    }

    /** Counts objective events for bots and logs them. */
    void onObjective(int eventType, int actorId) {
        // Only these event codes are counted; any other code returns before a bot's
        // objectiveEvents changes.
        String key = switch (eventType) {
            case 15 -> "reap";
            case 5 -> "capture";
            case 6 -> "return";
            case 3 -> "pickup";
            case 7 -> "infect";
            case 9 -> "level";
            case 14 -> "slam";
            case 16 -> "deny";
            case 12 -> "taken";
            case 18 -> "hold";
            default -> null;
        };
        if (key == null) return;
        Bot actor = null;
        // If several bots share the id, the last one in the list is credited.
        for (Bot bot : bots) if (bot.botId == actorId) actor = bot;
        if (actor != null) actor.objectiveEvents++;
        // The counter above is updated even when both kinds of logging are off.
        if (!LOG_BOTS && !MpTestBot.mpTestEnabled) return;
        // For event 18 the actor id is a team number, not a player id.
        String name = eventType == 18 ? "team " + actorId : game.getPlayerName(actorId);
        String line = "objective " + key + " by " + name + (actor != null ? " (bot)" : "");
        if (LOG_BOTS) System.out.println("[bots] " + line);
        MpTestBot.log("bots " + line);
    }

    /** Packs the bot count into bits 0-4 and the skill into the bits above. */
    int packState() { return (Math.clamp(targetCount, 0, 31) | (skill.ordinal() << 5)); }

    /**
     * Reads only two skill bits: 70 yields count 6 and skill index 2.
     */
    void unpackState(int state) { packedState = state & 0b11111; syncedSkill = BotSkill.fromIndex((state >> 5) & 0b11); }

    /** Parses a bot count and/or skill from the command arguments; returns -1 if neither was given. */
    int handleCommand(String[] args) {
        int requested = targetCount;
        BotSkill requestedSkill = skill; // A partial command preserves the omitted field.
        boolean changed = false;
        // args[0] is skipped. Later arguments override earlier ones, so "x 4 hard 8" ends with 8
        // bots on hard.
        for (int i = 1; i < args.length; i++) {
            String value = args[i];
            if (value.equals("off") || value.equals("aus")) { requested = 0; changed = true; continue; }
            try { requested = Integer.parseInt(value); changed = true; }
            catch (NumberFormatException ignored) {
                // The German words are mapped to English. Other text goes to parse with a null
                // fallback, so unknown words leave changed false.
                BotSkill parsed = BotSkill.parse(value.equals("leicht") ? "easy" : value.equals("schwer") ? "hard" : value, null);
                if (parsed != null) { requestedSkill = parsed; changed = true; }
            }
        }
        if (!changed) return -1;
        requested = Math.clamp(requested, 0, 12);
        // "1" becomes 0 bots and "20" becomes 12. The return value is the count after
        // applySettings.
        applySettings(requested <= 1 ? 0 : requested, requestedSkill); // A single bot counts as none.
        return targetCount;
    }

    boolean hasBot(int peerId) { for (Bot bot : bots) if (bot.botId == peerId) return true; return false; }
    Bot getBot(int peerId) { for (Bot bot : bots) if (bot.botId == peerId) return bot; return null; }
    /**
     * The local id comes first, followed by every remote id, bots included.
     */
    List<Integer> getPlayerIds() { List<Integer> ids = new ArrayList<>(); ids.add(game.localId());
        if (game.session != null) ids.addAll(game.session.players.keySet()); return ids; }
    static String stripSuffix(String name) { return name.endsWith(BOT_SUFFIX) ? name.substring(0, name.length() - BOT_SUFFIX.length()) : name; }
    static boolean isBotName(String name) { return name != null && name.endsWith(BOT_SUFFIX); }

    static Vector3f getTargetPoint(Game game, int id) {
        // The local player is a target only with an avatar, positive health and not dead. A remote
        // player must be alive, spawned and not downed. Otherwise the result is null.
        if (id == game.localId()) return game.hasLocalAvatar() && !(game.localPlayer.health <= 0f) && !game.localPlayer.isDead() ? game.localPlayer.position : null;
        RemotePlayer player = game.session == null ? null : game.session.players.get(id);
        return player != null && player.alive && player.isSpawned() && !player.isDowned() ? player.aimPoint : null;
    }

    static Vector3f getVelocity(Game game, int id) {
        if (id == game.localId()) return game.localPlayer.velocity;
        RemotePlayer player = game.session == null ? null : game.session.players.get(id);
        // An unknown id gets a new zero vector instead of null. Known players return their own
        // velocity object.
        return player == null ? new Vector3f() : player.velocity;
    }

    /**
     * Both helpers return a freshly filled vector, or null when there is no session or the id is
     * unknown.
     */
    static Vector3f getHeadPosition(Game game, int id) { return id == game.localId() ? game.localPlayer.getEyePosition(new Vector3f()) : (game.session == null ? null : game.session.players.get(id) == null ? null : game.session.players.get(id).getEyePosition(new Vector3f())); }
    static Vector3f getFacing(Game game, int id) { return id == game.localId() ? game.localPlayer.getLookDirection(new Vector3f()) : (game.session == null ? null : game.session.players.get(id) == null ? null : game.session.players.get(id).getLookDirection(new Vector3f())); }

    private static String describeLoadout(Bot bot) {
        StringBuilder out = new StringBuilder(" ready with");
        // Only weapons with at least one pick are listed.
        for (Game.Weapon weapon : Game.Weapon.values()) if (bot.weaponPicks[weapon.ordinal()] > 0)
            out.append(' ').append(weapon).append('=').append(bot.weaponPicks[weapon.ordinal()]);
        return out.toString();
    }

    private void logMatchEnd(MultiplayerSession session) {
        StringBuilder rows = new StringBuilder("[bots] match_end skill=" + skill + " rows=");
        for (Scoreboard.ScoreRow row : session.worldState.rows) rows.append(row.name()).append(' ')
                .append(row.score()).append('/').append(row.deaths()).append("; ");
        System.out.println(rows);
        // Locale.ROOT keeps decimals formatted the same on every system. The seven weaponUses
        // entries are printed under the frame labels in the same order.
        for (Bot bot : bots) System.out.printf(Locale.ROOT, "[bots] %s: %d shots, %d hits, objective %.0f s (at it %.0f s, %d objective events)%s%n",
                bot.name, bot.shotCount, bot.hits, bot.objectiveSeconds, bot.atItSeconds, bot.objectiveEvents,
                VERBOSE ? " (frames: no target %d, unseen %d, noticing %d, switching %d, cooldown %d, off aim %d, ready %d)"
                        .formatted(bot.weaponUses[0], bot.weaponUses[1], bot.weaponUses[2], bot.weaponUses[3],
                                bot.weaponUses[4], bot.weaponUses[5], bot.weaponUses[6]) + describeLoadout(bot) : "");
        // The substring starts at "rows=", so the console prefix is not repeated in the test log.
        MpTestBot.log("bots_match_end skill=" + skill + " " + rows.substring(rows.indexOf("rows=")));
    }

    // The ids of the bots in the match, as the modes walk them
    List<Integer> botIds() {
        // A new list is built on each call, so callers can change it without touching bots.
        List<Integer> ids = new ArrayList<>();
        for (Bot bot : bots) ids.add(bot.botId);
        return ids;
    }
}
