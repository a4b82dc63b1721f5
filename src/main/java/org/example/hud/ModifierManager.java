package org.example.hud;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.example.Localization;
import org.example.audio.Effects;
import org.example.portmap.PacketCodec;
import org.joml.Vector3f;

/**
 * Match modifiers toggled by chat commands. Who may use them depends on the
 * session's command mode: OFF, HOST ONLY, EVERYONE or SELECTED. The authority owns
 * the timers and broadcasts their state.
 */
final class ModifierManager {
    static final int MODE_OFF = 0;
    static final int MODE_HOST = 1;
    static final int MODE_EVERYONE = 2;
    static final int MODE_SELECTED = 3;

    enum Modifier {
        MOON("moon", "mond", 30),
        BIGHEAD("bighead", "riesenkopf", 0),
        HYPER("hyper", "turbo", 25),
        SLOWMO("slowmo", "zeitlupe", 6),
        METEORS("meteors", "meteore", 12),
        BARRELS("barrels", "faesser", 10),
        RAGNAROK("ragnarok", "ragnarok", 12),
        THUNDER("thunder", "donner", 15),
        QUAKE("quake", "beben", 8),
        ROCKETS("rockets", "raketen", 30),
        INSTAGIB("instagib", "instagib", 30),
        VAMPIRE("vampire", "vampir", 40),
        BOUNCY("bouncy", "gummi", 30),
        CHAIN("chain", "kette", 30),
        HORDE("horde", "horde", -1),
        BOSS("boss", "boss", -1),
        TOWER("tower", "turm", -1),
        SWAP("swap", "tausch", -1),
        PINATA("pinata", "pinata", 30),
        GLASS("glass", "glas", 25);

        final String name;
        /** Localised alias, kept as a second command word. */
        final String alias;
        /**
         * A positive value gives timed seconds, zero gives a toggle and a negative value gives an
         * instant effect.
         */
        final float duration;

        Modifier(String name, String alias, float duration) {
            this.name = name;
            this.alias = alias;
            this.duration = duration;
        }

        /**
         * Locale.ROOT keeps the case mapping the same in every locale.
         */
        String upperName() { return name.toUpperCase(Locale.ROOT); }

        /** Translation key for the modifier's one-line blurb. */
        String blurbKey() { return "cmd." + name + ".blurb"; }

        /** Localised blurb resolved through {@link Localization}. */
        String blurb() { return Localization.translate(blurbKey()); }

        /**
         * An exact match, so the caller must lowercase first. The name or alias of the first enum
         * constant wins; null means unknown.
         */
        static Modifier parse(String s) {
            for (Modifier modifier : values()) {
                if (modifier.name.equals(s) || modifier.alias.equals(s)) return modifier;
            }
            return null;
        }
    }

    /** English mode labels; {@link #modeNames()} gives the localised ones. */
    @Deprecated static final String[] MODE_NAMES = {
            "OFF", "HOST ONLY", "EVERYONE", "SELECTED"
    };

    /** Resource keys backing each command mode label. */
    private static final String[] MODE_KEYS = {
            "cmd.mode.off", "cmd.mode.host", "cmd.mode.everyone", "cmd.mode.selected"
    };

    /** Localised command mode labels, one per {@code MODE_*} constant. */
    static String[] modeNames() {
        // A new array on each call, indexed like the MODE_* constants.
        String[] out = new String[MODE_KEYS.length];
        for (int i = 0; i < out.length; i++) out[i] = Localization.translate(MODE_KEYS[i]);
        return out;
    }

    /** Per-player rate limit: min seconds between two commands from one sender. */
    static final float COOLDOWN_SECONDS = 8f;

    /** Most timed modifiers that may run at once. */
    static final int MAX_CONCURRENT = 3;

    /**
     * Sentinel for toggles that are on. buildStatePacket caps sent values at it.
     */
    private static final float INFINITE = 1_000_000f;

    /** {@code -Dcragnarok.cmdTest=/moon@1,/boss@2} queues commands that are typed when
     *  the game's tick equals the number after the @. */
    private static final List<Object[]> TEST_COMMANDS = new ArrayList<>();

    private final Game game;
    /** True remaining seconds per modifier ordinal (INFINITE when a toggle is on). */
    final float[] remaining = new float[Modifier.values().length];
    /** Time each modifier was activated, so a new timed modifier can evict the
     *  oldest running one. */
    private final float[] activatedAt = new float[Modifier.values().length];
    /** Per-sender cooldown tracker, keyed by client id. */
    private final Map<Integer, Float> lastUsed = new HashMap<>();
    /** Interval timers for the modifiers that fire on their own. */
    private final float[] timers = new float[Modifier.values().length];
    private boolean dirty;
    /** Smoothed world speed factor for SLOWMO. */
    float timeScale = 1f;
    private int pulseCount;
    /** Passed as target id when a hit has no one to attribute the chain blast to. */
    static final int NO_TARGET = Integer.MIN_VALUE;

    static {
        // An entry without exactly one "@" is skipped, and so is an empty property. "moon@1" and
        // "/moon@1" both become "/moon". A tick that is not a number throws NumberFormatException
        // during class initialisation.
        String spec = System.getProperty("cragnarok.cmdTest", "");
        for (String part : spec.split(",")) {
            String[] split = part.trim().split("@");
            String command = split[0].trim();
            if (split.length == 2) {
                TEST_COMMANDS.add(new Object[]{
                        "/" + command.substring(command.lastIndexOf('/') + 1),
                        Integer.parseInt(split[1].trim())
                });
            }
        }
    }

    ModifierManager(Game game) {
        this.game = game;
    }

    /**
     * True for timed modifiers with time left and for toggles that are on. Instant modifiers never
     * reach it.
     */
    boolean isActive(Modifier modifier) { return remaining[modifier.ordinal()] > 0f; }

    /**
     * No session, or a session that is not remote, makes this game the authority for modifiers.
     */
    private boolean isLocalGame() {
        return game.session == null || !game.session.remote;
    }

    /** Routes a line the local player typed: handled here on the authority,
     *  otherwise forwarded. */
    void sendChat(String text) {
        // A relay is used only when it is ready and the session allows it. Otherwise the line goes
        // through the session, which exists because isLocalGame() was false.
        if (isLocalGame()) {
            handleCommand(game.localPlayerId(), game.profile.name, text);
        } else if (game.chat != null && game.chat.isReady() && !game.session.remote) {
            game.chat.send(text);
        } else {
            game.session.sendCommand(text);
        }
    }

    boolean canUseCommands(int senderId) {
        MultiplayerSession match = game.session;
        if (match == null) return true; // a local run is your own world
        return switch (match.gameMode) {
            case MODE_OFF -> false;
            // Sender id 0 is treated as the host.
            case MODE_HOST -> senderId == 0;
            case MODE_EVERYONE -> true;
            case MODE_SELECTED -> senderId == 0 || match.hiddenIds.contains(senderId);
            // Unknown mode values deny.
            default -> false;
        };
    }

    void handleCommand(int senderId, String senderName, String text) {
        // The first character, the command prefix, is dropped before splitting. A line of only "/"
        // gives an empty head, which is reported as unknown.
        String[] parts = text.trim().substring(1).trim().toLowerCase(Locale.ROOT).split("\\s+");
        String head = parts.length == 0 ? "" : parts[0];

        /* Ranked matches accept no commands; only the refusal line answers. */
        if (RankSettings.isRankingActive(game)) {
            reply(senderId, Localization.encodeTemplate("ranked.no_commands"));
            MpTestBot.log("cmd denied (ranked) " + senderName + " /" + head);
            return;
        }

        /* Other command handlers get the first chance. */
        if (game.modes.handleCommand(senderId, senderName, parts)) return;

        boolean allowed = canUseCommands(senderId);

        // help needs permission; list does not.
        switch (head) {
            case "help", "hilfe" -> {
                if (!allowed) {
                    reply(senderId, Localization.encodeTemplate("cmd.denied"));
                    return;
                }
                reply(senderId, Localization.encodeTemplate("cmd.help.head"));
                for (Modifier mod : Modifier.values()) {
                    /* Modifiers whose alias equals the name get the short line. */
                    reply(senderId, mod.alias.equals(mod.name)
                            ? Localization.encodeTemplate("cmd.help.short", mod.name,
                            Localization.rawText(mod.blurbKey()))
                            : Localization.encodeTemplate("cmd.help.line", mod.name, mod.alias,
                            Localization.rawText(mod.blurbKey())));
                }
                return;
            }
            case "list", "liste" -> {
                StringBuilder active = new StringBuilder();
                for (Modifier mod : Modifier.values()) {
                    if (isActive(mod)) {
                        // Toggles show no seconds. Times are rounded up, so 4.2 shows as "5s".
                        active.append(active.isEmpty() ? "" : ", ").append(mod.upperName())
                                .append(mod.duration > 0
                                        ? " " + (int) Math.ceil(remaining[mod.ordinal()]) + "s" : "");
                    }
                }
                reply(senderId, active.isEmpty()
                        ? Localization.encodeTemplate("cmd.none_active")
                        : Localization.encodeTemplate("cmd.active", active));
                return;
            }
            default -> {}
        }

        if (!allowed) {
            reply(senderId, Localization.encodeTemplate("cmd.denied"));
            MpTestBot.log("cmd denied " + senderName + " /" + head);
            return;
        }
        // off is matched before Modifier.parse, so no modifier can take that name. It is not
        // rate-limited.
        if (head.equals("off") || head.equals("aus")) {
            deactivateAll();
            announce(Localization.encodeTemplate("cmd.ended_all", senderName),
                    senderName + ": /OFF");
            return;
        }
        Modifier modifier = Modifier.parse(head);
        if (modifier == null) {
            reply(senderId, Localization.encodeTemplate("cmd.unknown", head));
            return;
        }
        // True in a lobby, in a session not yet joined, or at the menu without a session. The
        // command is refused in these cases.
        boolean inMatch = (game.session != null && (game.session.inLobby || !game.session.joined))
                || (game.session == null && game.state == Game.GameState.MENU);
        if (inMatch) { // the world state the modifiers write to only exists in a live match
            reply(senderId, Localization.encodeTemplate("cmd.match_only"));
            return;
        }
        if (senderId != 0) { // the host never gates itself
            Float last = lastUsed.get(senderId);
            // Host id 0 is exempt. Example: last use at 100 and now 103.5 leaves 4.5 seconds,
            // shown as 5. The time is only stored once every earlier check has passed, so unknown
            // or refused commands cost nothing.
            if (last != null && game.time - last < COOLDOWN_SECONDS) {
                reply(senderId, Localization.encodeTemplate("cmd.cooldown",
                        (int) Math.ceil(COOLDOWN_SECONDS - (game.time - last))));
                return;
            }
            lastUsed.put(senderId, game.time);
        }
        activateModifier(modifier, senderId);
        announce(Localization.encodeTemplate("cmd.activated", senderName, modifier.upperName(),
                Localization.rawText(modifier.blurbKey())), senderName + ": " + modifier.upperName());
        MpTestBot.log("cmd activated " + modifier.name + " by " + senderName);
    }

    private void activateModifier(Modifier modifier, int senderId) {
        int ordinal = modifier.ordinal();
        // Negative durations are instant. They run once, get no timer and never show as active.
        if (modifier.duration < 0) {
            applyInstant(modifier, senderId);
            return;
        }
        if (modifier.duration == 0) { // toggle: repeating the command switches it off
            // INFINITE marks a toggle as on. update() never counts down values at or above
            // INFINITE, so a toggle stays on until the same command or /off clears it.
            remaining[ordinal] = remaining[ordinal] > 0 ? 0 : INFINITE;
        } else {
            if (remaining[ordinal] <= 0) {
                // At most three concurrent timed modifiers: a new one evicts the oldest.
                List<Modifier> timed = new ArrayList<>();
                for (Modifier each : Modifier.values()) {
                    if (each.duration > 0 && isActive(each)) timed.add(each);
                }
                // The loop evicts until fewer than MAX_CONCURRENT remain, so the new modifier
                // brings the count back to at most three. Example: MOON at time 10, HYPER at 12
                // and SLOWMO at 15 are running, and METEORS evicts MOON. Toggles are never
                // counted, and refreshing a modifier that is already running evicts nothing.
                while (timed.size() >= MAX_CONCURRENT) {
                    Modifier oldest = Collections.min(timed,
                            (a, b) -> Float.compare(activatedAt[a.ordinal()], activatedAt[b.ordinal()]));
                    remaining[oldest.ordinal()] = 0;
                    timed.remove(oldest);
                }
            }
            remaining[ordinal] = modifier.duration; // re-activation refreshes the timer
            activatedAt[ordinal] = game.time;
            // A zero timer makes shouldFire() fire on the next frame, so interval effects start at
            // once and then repeat.
            timers[ordinal] = 0;
        }
        dirty = true;
        game.audio.play(Effects.SoundEvent.ACCOLADE, 0.6f);
    }

    /** Activates a timed modifier without a sender and sets its remaining time. */
    void activateFor(Modifier modifier, float seconds) {
        if (modifier.duration <= 0) return;
        activateModifier(modifier, -1);
        // The normal activation path runs first (eviction, dirty flag, sound), and then the timer
        // is overwritten. A seconds value of zero or less leaves the modifier off.
        remaining[modifier.ordinal()] = seconds;
    }

    void deactivateAll() {
        Arrays.fill(remaining, 0f);
        dirty = true;
    }

    void reply(int senderId, String text) {
        // A reply to another sender with no session is dropped.
        if (senderId == game.localPlayerId()) game.chat.addLine(text);
        else if (game.session != null) game.session.sendMessageTo(senderId, text);
    }

    void announce(String text, String log) {
        game.chat.addLine(text);
        MpTestBot.log(log);
        // Only a host sends the line to peers; clients show it locally.
        if (game.session != null && !game.session.remote) game.session.sendHostMessage(text);
    }

    // ---- state packet (remaining seconds per active modifier) ----

    PacketCodec.PacketWriter buildStatePacket() {
        int active = 0;
        for (float value : remaining) {
            if (value > 0) active++;
        }
        // Layout: a count byte, then one (ordinal byte, float seconds) pair per active modifier.
        // Toggles are sent as INFINITE.
        PacketCodec.PacketWriter writer = new PacketCodec.PacketWriter(63).writeByte(active);
        for (int i = 0; i < remaining.length; i++) {
            if (remaining[i] > 0) writer.writeByte(i).writeFloat(Math.min(remaining[i], INFINITE));
        }
        return writer;
    }

    void applyState(PacketCodec.PacketReader reader) {
        float[] next = new float[remaining.length];
        int count = reader.readUnsignedByte();
        for (int i = 0; i < count; i++) {
            int index = reader.readUnsignedByte();
            float value = reader.readFloat();
            // Ordinals beyond this enum's length are read but dropped, so the stream stays
            // aligned.
            if (index < next.length) next[index] = value;
        }
        for (int i = 0; i < remaining.length; i++) {
            if (next[i] > 0 && remaining[i] <= 0) {
                MpTestBot.log("cmd " + Modifier.values()[i].name + " ok (active here)");
            }
            // The whole state is replaced, so any modifier missing from the packet is switched off
            // here.
            remaining[i] = next[i];
        }
    }

    // ---- per-frame effects ----

    void update(float delta) {
        for (Object[] testCommand : TEST_COMMANDS) {
            // A command fires only when the tick equals its number exactly.
            if ((Integer) testCommand[1] == game.tickCount) game.chat.submit((String) testCommand[0]);
        }

        boolean authority = isLocalGame();
        for (Modifier modifier : Modifier.values()) {
            int ordinal = modifier.ordinal();
            // Toggles at INFINITE and modifiers that are off are skipped, so only timed modifiers
            // count down. Clients count down too, between state packets from the authority.
            if (remaining[ordinal] <= 0 || remaining[ordinal] >= INFINITE) continue;
            remaining[ordinal] = Math.max(0, remaining[ordinal] - delta);
            if (remaining[ordinal] == 0 && authority) dirty = true; // timed out
        }
        if (authority && dirty && game.session != null && !game.session.remote) {
            game.session.sendPacket(buildStatePacket());
        }
        // Cleared every frame, sent or not, so a change in a game without a session is not sent
        // later.
        dirty = false;

        // These statics are rewritten every frame, so their defaults return as soon as a modifier
        // ends.
        PlayerController.dragScale = isActive(Modifier.MOON) ? 0.35f : 1f;
        PlayerController.speedMultiplier = isActive(Modifier.HYPER) ? 2.0f : 1f;
        PlayerController.fallDamageScale = isActive(Modifier.BOUNCY) ? 0.80f : 0f;
        // Eases towards the target by min(1, delta*6) of the gap. At delta 1/60 that is 0.1 per
        // frame, and a long frame snaps.
        RobotRenderer.headScale += ((isActive(Modifier.BIGHEAD) ? 3.0f : 1f)
                - RobotRenderer.headScale) * Math.min(1f, delta * 6f);
        // Smoothed SLOWMO: the speed eases towards its target instead of snapping.
        float timeTarget = isActive(Modifier.SLOWMO) ? 0.35f : 1f;
        timeScale += (timeTarget - timeScale) * Math.min(1f, delta * 4f);
        // Snapping within 0.01 lets the scale settle exactly on its target.
        if (Math.abs(timeScale - timeTarget) < 0.01f) timeScale = timeTarget;

        boolean inMatch = game.state == Game.GameState.PLAYING || game.state == Game.GameState.DEAD;

        // Raises the shake to at least 0.9 and never lowers a stronger one.
        if (isActive(Modifier.QUAKE) && inMatch) game.shake = Math.max(game.shake, 0.9f);
        if (isActive(Modifier.ROCKETS) && game.state == Game.GameState.PLAYING) {
            game.selectedWeapon = Game.Weapon.ROCKET;
            // Ammo is topped up to at least 20 and never reduced.
            game.ammo[Game.Weapon.ROCKET.ordinal()] = Math.max(game.ammo[Game.Weapon.ROCKET.ordinal()], 20);
        }

        // The interval effects create gameplay entities, so only the authority runs them.
        if (authority && inMatch
                || authority && game.session != null && !game.session.inLobby && !game.paused) applyTimedEffects(delta);
    }

    /** Interval effects of the active timed modifiers. */
    private void applyTimedEffects(float delta) {
        // With no world, interval timers do not count down either.
        if (game.world == null) return;
        if (shouldFire(Modifier.METEORS, 0.6f, delta)) {
            game.spawner.bombard(game.spawner.randomPoint(6f),
                    List.of());
        }
        if (shouldFire(Modifier.BARRELS, 0.35f, delta)) {
            Vector3f drop = game.spawner.randomPoint(3f).add(0, 45 + game.random.nextFloat() * 15, 0);
            Projectile projectile = new Projectile(0, false, drop,
                    new Vector3f((game.random.nextFloat() - 0.5f) * 4, -26, (game.random.nextFloat() - 0.5f) * 4),
                    45f, 6);
            projectile.owner = -1;
            projectile.hits = 66;
            game.projectiles.add(projectile);
        }
        if (shouldFire(Modifier.RAGNAROK, 1.1f, delta)) {
            game.ultimate.addOrbital(game.spawner.randomPoint(8.0f), -1);
        }
        if (shouldFire(Modifier.THUNDER, 1.0f, delta)) {
            strikeThunder();
        }
        if (shouldFire(Modifier.QUAKE, 0.45f, delta)) {
            Vector3f epicentre = game.spawner.randomPoint(4.0f);
            game.damageCause = 66;
            game.damageOwnerId = -1;
            game.combat.explodeWithScale(epicentre, 2.0f, 0f, false, 0.4f);
            pulseCount++;
            if (pulseCount % 2 == 1) // far explosion sound on every other pulse
                game.playSound(Effects.SoundEvent.EXPLOSION_FAR, epicentre, 0.9f, 0.55f + game.random.nextFloat() * 0.1f);
        }
    }

    /** Counts down the modifier's interval timer; true when it elapses and restarts. */
    private boolean shouldFire(Modifier modifier, float intervalSeconds, float delta) {
        int ordinal = modifier.ordinal();
        if (!isActive(modifier)) return false;
        // Example: RAGNAROK (interval 1.1) fires on the first frame after activation, then about
        // every 1.1 seconds. Timers only run while their modifier is active.
        timers[ordinal] -= delta;
        if (timers[ordinal] > 0) return false;
        timers[ordinal] = intervalSeconds;
        return true;
    }

    /** Strikes lightning near a random player or live enemy, or near a random point
     *  when there is none. */
    private void strikeThunder() {
        List<Vector3f> targets = new ArrayList<>();
        game.refreshPlayers();
        // Positions are copied, so later changes to the target leave the entities where they are.
        for (Game.TrackedEntity entity : game.trackedPlayers) targets.add(new Vector3f(entity.position()).add(0, -1.6f, 0));
        for (Enemy enemy : game.enemies) {
            if (!enemy.dead) targets.add(new Vector3f(enemy.position));
        }
        Vector3f target = targets.isEmpty() ? game.spawner.randomPoint(0f)
                : targets.get(game.random.nextInt(targets.size()));
        target.add((game.random.nextFloat() - 0.5f) * 8f, 0, (game.random.nextFloat() - 0.5f) * 8f);
        // Ground is looked up from 3 units above the jittered point. A height below -100 counts as
        // the void, and the strike is skipped.
        target.y = game.world.groundHeight(target.x, target.y + 3, target.z);
        if (target.y < -100) return; // void

        Vector3f sky = new Vector3f(target).add((game.random.nextFloat() - 0.5f) * 6,
                60, (game.random.nextFloat() - 0.5f) * 6);
        int color = 0xCFE6FF;
        game.weapons.drawLightningArc(sky, target);
        /* Peers get the same beam when hosting. */
        if (game.isHosting()) game.session.playEffect(sky, target, color, 0.5f, null);
        game.damageCause = 66;
        game.damageOwnerId = -1;
        game.combat.explodeWithScale(target, 2.4f, 30f, false, 0.8f);
        game.playSound(Effects.SoundEvent.THUNDER, target, 1.0f, 0.9f + game.random.nextFloat() * 0.2f);
    }

    // ---- instant modifiers ----

    private void applyInstant(Modifier modifier, int senderId) {
        switch (modifier) {
            case HORDE -> {
                for (int wave = 0; wave < 4; wave++) {
                    game.spawner.spawnGroup(game.spawner.randomPoint(10),
                            List.of(Enemy.Type.GRUNT, Enemy.Type.GRUNT, Enemy.Type.GRUNT,
                                    Enemy.Type.GRUNT, Enemy.Type.GRUNT));
                }
            }
            case BOSS -> {
                // When a boss is blocked or already active, three brutes come instead.
                if (!game.match.bossesEnabled() || game.boss.active) {
                    // No boss can be spawned now: a group of brutes comes instead.
                    game.spawner.spawnGroup(game.spawner.randomPoint(12),
                            List.of(Enemy.Type.BRUTE, Enemy.Type.BRUTE, Enemy.Type.BRUTE));
                } else {
                    game.boss.startFight();
                }
            }
            case TOWER -> buildTower(senderId);
            case SWAP -> swapPositions();
            default -> {} // the rest run in update()
        }
    }

    /** World position of a player by id, or null when unknown. */
    private Vector3f positionOf(int id) {
        if (id == game.localPlayerId()) return new Vector3f(game.player.position);
        RemotePlayer remote = game.session == null ? null : game.session.getPlayer(id);
        return remote == null ? null : new Vector3f(remote.position);
    }

    private void setPosition(int id, Vector3f position) {
        if (id == game.localPlayerId()) {
            game.player.position.set(position);
            game.player.velocity.zero();
        } else if (game.session != null) {
            game.session.teleportPlayer(id, position);
        }
    }

    /** Raises a 3x3 column of blocks under the sender and puts them on top. */
    private void buildTower(int senderId) {
        // An unknown sender (no position) gets no tower.
        Vector3f feet = positionOf(senderId);
        if (feet == null) return;
        // Cells are 0.5 units. Example: feet at (1.3, 2.0, -0.2) give gx 2 and gz -1 (floor rounds
        // negatives down) and groundCell 3, one cell below the feet.
        int gx = (int) Math.floor(feet.x / 0.5f);
        int gz = (int) Math.floor(feet.z / 0.5f);
        int groundCell = (int) Math.floor(feet.y / 0.5f) - 1;
        int height = 14;
        for (int y = groundCell; y < groundCell + height; y++) {
            for (int x = gx - 1; x <= gx + 1; x++) {
                for (int z = gz - 1; z <= gz + 1; z++) {
                    game.world.setBlock(x, y, z, (byte) 3);
                }
            }
        }
        // Placed on top of the column with a small margin.
        setPosition(senderId, new Vector3f(feet.x,
                (groundCell + height) * 0.5f + 0.05f, feet.z));
        game.playSound(Effects.SoundEvent.POD_IMPACT, feet, 0.8f, 0.7f);
    }

    /** Shuffles the known players' positions among them. */
    private void swapPositions() {
        game.refreshPlayers();
        List<Integer> ids = new ArrayList<>();
        List<Vector3f> feet = new ArrayList<>();
        for (Game.TrackedEntity entity : game.trackedPlayers) {
            Vector3f vectors = positionOf(entity.id());
            if (vectors == null) continue;
            ids.add(entity.id());
            feet.add(vectors);
        }
        // With fewer than two positioned players there is nothing to swap.
        if (ids.size() < 2) return;
        Collections.shuffle(feet, game.random);
        // The shuffled list is rotated by one. List.removeFirst needs Java 21 or later.
        feet.add(feet.removeFirst());
        for (int i = 0; i < ids.size(); i++) {
            setPosition(ids.get(i), feet.get(i));
            game.particles.burst(feet.get(i).x, feet.get(i).y + 1, feet.get(i).z, 30,
                    8, 0.6f, 0.2f, 0x7CF07C, 1, 0);
        }
        game.playSound(Effects.SoundEvent.PORTAL_SPAWN, game.player.position, 1.0f, 0.8f);
    }

    // ---- hit-time hooks ----

    /** Vampire: refills the local player's health while it is above zero. */
    void applyVampireHeal() {
        // Zero health stays zero; only health above zero is refilled.
        if (isActive(Modifier.VAMPIRE) && game.player.health > 0f) game.player.health = game.player.maxHealth;
    }

    /** PINATA and CHAIN effects for a hit at {@code surface}, run only on the
     *  authority. Unless {@code targetId} is {@link #NO_TARGET}, the chain blast is
     *  attributed to it. */
    void applyHitEffects(Vector3f surface, int targetId) {
        // Hit effects run only on the authority, and a null surface is ignored.
        if (!isLocalGame() || surface == null) return;
        if (isActive(Modifier.PINATA)) {
            game.loot.spawnSparks(surface, 5);
            game.loot.spawnWeaponDrops(surface, 5, true);
        }
        if (isActive(Modifier.CHAIN)) {
            // Damage attribution is saved and restored around the blast, so later damage keeps its
            // earlier owner and cause. With NO_TARGET the blast uses whatever attribution is
            // current.
            int previousVictim = game.damageOwnerId;
            int previousBeam = game.damageCause;
            RemotePlayer previousAttacker = game.damageOwner;
            if (targetId != NO_TARGET) {
                game.damageOwnerId = targetId;
                // Only a remote player with a non-negative id gets an owner object. The local
                // player and negative ids get null.
                game.damageOwner = targetId >= 0 && targetId != game.localPlayerId() && game.session != null
                        ? game.session.getPlayer(targetId) : null;
                if (targetId < 0) game.damageCause = 66;
            }
            game.combat.explode(new Vector3f(surface), 3.4f, 50f, false);
            game.damageOwnerId = previousVictim;
            game.damageCause = previousBeam;
            game.damageOwner = previousAttacker;
        }
    }

    // LastStand's storm look (its ramp, rain and gloom) shows while the player's own view is on screen
    boolean weatherVisible() {
        return game.hasPlayerView();
    }
}
