/*
 * Places rune stones on the current world's markers, lets a player take a stone's timed power by
 * standing on it, and keeps each player's remaining power time in powerByPlayer, keyed by player
 * id. update drives play each step: it rebuilds stones when the world changes, runs respawn and
 * pickup, counts powers down and, when online, sends a state packet that applyPacket decodes on
 * the receiving side. tick, renderStones, renderBeams and renderHud read the same stones and power
 * table for particles, world sprites, HUD icons and the pickup banner. update, tick and
 * applyPacket each call refreshStones before touching stones, so within them the stones belong to
 * the current game.world.
 */
package org.example.hud;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import org.example.Localization;
import org.example.audio.Effects;
import org.example.portmap.PacketCodec;
import org.example.render.Canvas;
import org.example.render.SparkField;
import org.example.terrain.BlockEntity;
import org.example.terrain.Finalizer.Marker;
import org.example.terrain.World;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Rune stones placed on suitable map markers. Touching an active stone grants its rune power
 * to that player for a limited time; the stone then recharges with a new rune type.
 */
final class RuneManager {

    /**
     * Written into game.cameraMode only while strikeThor runs; strikeThor's finally block restores
     * the previous mode.
     */
    static final int NO_CAMERA_MODE = 0x6B;

    /** The six rune powers; display texts are looked up under rune.<name>. */
    enum RuneType {
        /**
         * Each constant holds a color and its power duration in seconds. The ordinal indexes power
         * arrays and glyphs and is sent as the packet's type byte and mask bit, so reordering the
         * constants changes all of these.
         */
        LOKI(0x7CFF9A, 12f),
        ODIN(0x6AA8FF, 15f),
        THOR(0xFFE45A, 15f),
        TYR(0xFF5A3A, 12f),
        FREYJA(0xFF8AD0, 14f),
        SLEIPNIR(0xFFF2D0, 12f);

        final int color;
        final float seconds;   // duration of the power

        RuneType(int c, float s) {
            color = c;
            seconds = s;
        }

        String translationKey() {
            // Locale.ROOT makes the lowercasing independent of the default locale; LOKI yields
            // "rune.loki", and description appends ".desc" to it.
            return "rune." + name().toLowerCase(java.util.Locale.ROOT);
        }

        String displayName() {
            return Localization.translate(translationKey());
        }

        String description() {
            return Localization.translate(translationKey() + ".desc");
        }

        static RuneType byOrdinal(int ord) {
            // Returns null instead of throwing for an out-of-range ordinal, so applyPacket can
            // skip a bad type byte without losing its place in the stream.
            return ord >= 0 && ord < values().length ? values()[ord] : null;
        }
    }

    /**
     * Six, taken from the enum. It sizes every per-player array and limits the mask to bits 0 to
     * 5, so the mask fits in one byte.
     */
    private static final int RUNE_TYPE_COUNT = RuneType.values().length;

    /**
     * Mutable state of one stone. Position and index are fixed at placement; type, active, the
     * timers and activations change on pickup and respawn.
     */
    static final class RuneStone {
        final float posX;
        final float posY;
        final float posZ;
        /**
         * The stone's position in stones. pickType uses it, and it offsets animation phases.
         */
        final int index;
        RuneType type;
        boolean active;
        float respawnTimer;          // counting down while inactive
        float elapsed;               // time since the stone last became active
        /**
         * Incremented on every pickup before pickType runs, so each recharge moves the type
         * formula forward by 5.
         */
        int activations;             // feeds the type selection
        boolean taken;               // its rune was taken and it has not come back yet

        RuneStone(float x, float y, float z, int index) {
            this.posX = x;
            this.posY = y;
            this.posZ = z;
            this.index = index;
        }
    }

    final Game game;
    /**
     * Rebuilt by refreshStones when the world changes. Its order is the order of stone entries in
     * sync packets, which applyPacket matches by index.
     */
    final List<RuneStone> stones = new ArrayList<>();

    private World map;
    /**
     * TreeMap iterates in ascending id order, so syncState writes players in a stable order.
     * Arrays are created on a player's first power and never removed; a time of 0 means the power
     * is off.
     */
    private final Map<Integer, float[]> powerByPlayer = new TreeMap<>();   // player id → remaining seconds per type
    /**
     * Counts down in update. At or below zero a state packet goes out even if nothing changed, and
     * the timer is reset to one second.
     */
    private float syncTimer;
    /**
     * Set by any change to stones or powers, so the next update sends a packet at once instead of
     * waiting for syncTimer.
     */
    private boolean dirty;
    /**
     * Values are game.time deadlines; strikeThor refuses a player's strike while game.time is
     * below the stored value.
     */
    private final Map<Integer, Float> thorCooldowns = new TreeMap<>();     // player id → earliest next strike time
    /**
     * Set while strikeThor's body runs, so a call made during a strike returns at once.
     */
    private boolean thorActive;
    /**
     * Local power times as last seen. applyPacket compares against them so that pickup feedback
     * runs once, when a power goes from zero to positive, and not on every packet.
     */
    private final float[] lastPower = new float[RUNE_TYPE_COUNT];

    // pickup banner
    private RuneType takenRune;
    /**
     * Seconds since the banner started. 99 means no banner, because renderHud draws it only while
     * the age is above 0 and below 2.6.
     */
    private float takenAge = 99f;
    /**
     * How long the banner has been held at age 0 while the HUD powerup slot was busy; see tick.
     */
    private float takenTime;
    /**
     * Reused by isOnScreen. It leaves the projected screen position here, and renderHud's Odin
     * markers read it from here.
     */
    private final Vector4f scratchPos = new Vector4f();

    RuneManager(Game game) {
        this.game = game;
    }

    void reset() {
        // Returns the manager to a fresh match. A null map makes the next refreshStones rebuild.
        // forcedApplied is cleared so debug runes can be granted again. takenAge 99 hides a banner
        // in progress.
        stones.clear();
        map = null;
        powerByPlayer.clear();
        thorCooldowns.clear();
        Arrays.fill(lastPower, 0f);
        takenRune = null;
        takenAge = 99f;
        forcedApplied = false;
    }

    // ====================================================================
    //  Stone placement
    // ====================================================================

    private void refreshStones() {
        // Compares by reference, so stones are rebuilt only when game.world becomes a different
        // object; the same world keeps its stones and timers.
        World current = game.world;
        if (map == current) return;
        map = current;
        // Stones are cleared before filtering. A world with no candidates therefore ends with no
        // stones and is not retried until the world changes.
        stones.clear();

        // candidates: markers that are neither too steep nor cramped, away from objects and obstacles
        List<Marker> candidates = new ArrayList<>();
        for (Marker m : current.markers) {
            // Rejects markers with flatness above 0.95, and markers below 0.15 whose clearance is
            // under 1.
            if (m.flatness() > 0.95f || (m.flatness() < 0.15f && m.clearance() < 1.0f)) continue;
            boolean clear = true;
            for (BlockEntity b : current.blockEntities) {
                // Hook rings never block a marker. Any other block entity blocks it when it is
                // within 5 units horizontally and under 4 units vertically.
                if (b.type() == BlockEntity.ObjectType.HOOK_RING) continue;
                if (Math.hypot(b.x() - m.x(), b.z() - m.z()) < 5.0
                        && Math.abs(b.y() - m.y()) < 4f) clear = false;
            }
            // Each obstacle is read as x at [0] and z at [2]; any obstacle within 14 horizontal
            // units rules the marker out.
            for (float[] o : current.obstacles) {
                if (Math.hypot(o[0] - m.x(), o[2] - m.z()) < 14.0) clear = false;
            }
            if (clear) candidates.add(m);
        }
        if (candidates.isEmpty()) return;

        // Seeded from the world seed, so the random first pick is the same every time that world
        // is built.
        Random rng = new Random(current.seed * 131L + 17L);
        // Four stones on a map whose spawn area reaches past 45, otherwise three. There are fewer if no remaining marker
        // scores at least 8.
        int want = current.spawnRadius > 45f ? 4 : 3;
        // The first stone is drawn at random from markers with clearance above 2, or from all
        // candidates when none has it. The remaining stones are chosen greedily.
        List<Marker> picked = new ArrayList<>();
        List<Marker> pool = new ArrayList<>();
        for (Marker m : candidates) if (m.clearance() > 2f) pool.add(m);
        if (pool.isEmpty()) pool = candidates;
        picked.add(pool.get(rng.nextInt(pool.size())));
        // Farthest-point selection: each round takes the candidate with the highest score, which
        // is its distance to the nearest picked stone plus a clearance bonus.
        while (picked.size() < want) {
            Marker best = null;
            float bestScore = -1f;
            for (Marker m : candidates) {
                float nearest = Float.MAX_VALUE;
                for (Marker p : picked) {
                    // Distance here is horizontal distance plus the absolute height difference, so
                    // stones on different levels count as farther apart.
                    nearest = Math.min(nearest, (float) Math.hypot(m.x() - p.x(), m.z() - p.z())
                            + Math.abs(m.y() - p.y()));
                }
                // distance to the picked stones plus a clearance bonus
                float score = nearest + Math.min(6f, m.clearance()) * 1.5f;
                // The comparison is strictly greater, so on a tie the earlier candidate wins.
                // Example: nearest 5 and clearance 4 give 5 + 4 × 1.5 = 11. Clearance is capped at
                // 6, so the bonus adds at most 9.
                if (score > bestScore) {
                    bestScore = score;
                    best = m;
                }
            }
            // Stops early when the best score is under 8, which is how a map ends up with fewer
            // stones than wanted.
            if (best == null || bestScore < 8f) break;
            picked.add(best);
        }

        for (int i = 0; i < picked.size(); i++) {
            Marker m = picked.get(i);
            RuneStone stone = new RuneStone(m.x(), m.y(), m.z(), i);
            // Stone i first appears after 8 + 3i seconds: 8, 11, 14 and 17 for four stones.
            stone.respawnTimer = BASE_SPAWN_DELAY + i * 3;   // staggered first appearance
            stone.type = pickType(stone);
            stones.add(stone);
            // Only with cheats enabled, prints each stone's position using Locale.ROOT number
            // formatting.
            if (game.cheats.enabled) {
                System.out.printf(java.util.Locale.ROOT, "rune stone %d at %.1f,%.1f,%.1f%n",
                        i, stone.posX, stone.posY, stone.posZ);
            }
        }
    }

    /**
     * Delay before the first stone appears; each later stone adds 3 seconds.
     */
    static final float BASE_SPAWN_DELAY = 8f;
    /**
     * Seconds a stone stays dark after its rune is taken.
     */
    static final float REACTIVATE_DELAY = 30f;

    private RuneType pickType(RuneStone stone) {
        // The type index is (seed × 7 + index × 2 + activations × 5) mod 6, and floorMod keeps it
        // non-negative for negative seeds. Example: seed 1 and stone 0 give 7 mod 6 = 1, ODIN;
        // after one pickup, 12 mod 6 = 0, LOKI.
        int idx = (int) Math.floorMod(map.seed * 7L + stone.index * 2 + stone.activations * 5L,
                RUNE_TYPE_COUNT);
        return RuneType.values()[idx];
    }

    // ====================================================================
    //  Update: pickups, timers, sync
    // ====================================================================

    void update(float dt) {
        // refreshStones reads the world's markers, so nothing runs without a world.
        if (game.world == null) return;
        refreshStones();
        // Runs after refreshStones and before pickups; it grants any debug runes once the round is
        // active.
        applyForcedRunes();

        // stones: respawn and pickup
        for (RuneStone stone : stones) {
            // An inactive stone only counts down. The continue means a stone that activates this
            // step cannot be taken until the next step.
            if (!stone.active) {
                stone.respawnTimer -= dt;
                if (stone.respawnTimer <= 0f) {
                    stone.active = true;
                    stone.taken = false;
                    stone.elapsed = 0f;
                    // Marks the state dirty so peers see the stone return without waiting for the
                    // one-second sync.
                    dirty = true;
                    game.playSound(Effects.SoundEvent.PORTAL_OPEN,
                            new Vector3f(stone.posX, stone.posY + 1.2f, stone.posZ), 0.35f, 1.6f);
                }
                continue;
            }
            // -2 means nobody. The search keeps the closest player under 1.5 units; a remote
            // player replaces the local one only when strictly closer.
            int activator = -2;
            float bestDist = 1.5f;
            // The local player can take a stone only during an active round and while alive.
            if (game.isRoundActive() && game.localPlayer.health > 0f && !game.localPlayer.isDead()) {
                float d = stoneDistance(stone, game.localPlayer.position);
                if (d < bestDist) {
                    bestDist = d;
                    activator = game.localPlayerId();
                }
            }
            if (game.session != null) {
                for (RemotePlayer rp : game.session.players.values()) {
                    if (!rp.alive || !rp.isAlive() || rp.canAct()) continue;
                    float d = stoneDistance(stone, rp.position);
                    if (d < bestDist) {
                        bestDist = d;
                        activator = rp.playerId;
                    }
                }
            }
            if (activator == -2) continue;

            // The taken type is saved before pickType replaces it, so the power and effects use
            // the rune the player actually touched.
            RuneType taken = stone.type;
            stone.active = false;
            stone.taken = true;
            // activations rises before pickType runs, so the stone recharges with the next type in
            // its sequence after REACTIVATE_DELAY seconds.
            stone.activations++;
            stone.respawnTimer = REACTIVATE_DELAY;
            stone.type = pickType(stone);
            // Grants the rune's full duration, stacked on any time left of the same type.
            addPower(activator, taken, taken.seconds);

            Vector3f at = new Vector3f(stone.posX, stone.posY + 1.2f, stone.posZ);
            playPickupEffect(at, taken);

            if (game.isHosting()) { // the host tells the others (a client has no hub to broadcast on)
                game.session.sendSound(Effects.SoundEvent.RUNE_POWER, at, 0.8f, 1f,
                        game.session.getPlayer(activator));
            }
            // For a local pickup, addPower's call to applyState already plays the sound, so a
            // positional sound plays here only when someone else took the stone.
            if (activator != game.localPlayerId()) {
                game.playSoundAt(Effects.SoundEvent.RUNE_POWER, at, 0.8f, 1f);
            }
        }

        // count down active powers
        for (Map.Entry<Integer, float[]> e : powerByPlayer.entrySet()) {
            float[] arr = e.getValue();
            for (int i = 0; i < RUNE_TYPE_COUNT; i++) {
                // Powers already at zero are skipped, so the expiry handling below runs once per
                // power.
                if (arr[i] <= 0f) continue;
                arr[i] -= dt;
                // Clamped to exactly 0 so activeMask and hasPower both treat the power as off;
                // playHealEffect acts only for Loki.
                if (arr[i] <= 0f) {
                    arr[i] = 0f;
                    playHealEffect(e.getKey(), RuneType.values()[i]);
                    dirty = true;
                }
            }
        }

        // sync
        syncTimer -= dt;
        // Sends at most once per step: at once after a change, otherwise as a refresh once per
        // second. Example: with no change, syncTimer falls from 1.0 to 0 over a second, then a
        // packet is sent.
        if (game.isOnline() && (dirty || syncTimer <= 0f)) {
            syncTimer = 1.0f;
            dirty = false;
            syncState();
        }
    }

    private static float stoneDistance(RuneStone stone, Vector3f p) {
        // Only positions from 1.2 below to 2.4 above the stone's base count. Anything else gets
        // 99, far beyond the 1.5 pickup range; inside the band only horizontal distance matters.
        if (p.y < stone.posY - 1.2f || p.y > stone.posY + 2.4f) return 99f;
        return (float) Math.hypot(p.x - stone.posX, p.z - stone.posZ);
    }

    /** Adds seconds to a player's power, extending any remaining time of the same type. */
    void addPower(int playerId, RuneType type, float seconds) {
        // A new player gets an all-zero array. A negative leftover counts as 0, so 5 s left plus
        // THOR's 15 gives 20, while an expired power restarts at 15.
        float[] arr = powerByPlayer.computeIfAbsent(playerId, k -> new float[RUNE_TYPE_COUNT]);
        arr[type.ordinal()] = Math.max(arr[type.ordinal()], 0f) + seconds;
        dirty = true;
        // Only a gain by the local player starts the banner, sound and camera kick.
        if (playerId == game.localPlayerId()) applyState(type);
    }

    /** Removes a player's power of the given type. */
    void clearPower(int playerId, RuneType type) {
        float[] arr = powerByPlayer.get(playerId);
        // Only a positive time is cleared, so the heal effect and the dirty flag fire only when a
        // power was actually running.
        if (arr != null && arr[type.ordinal()] > 0f) {
            arr[type.ordinal()] = 0f;
            playHealEffect(playerId, type);
            dirty = true;
        }
    }

    /** Particle puff when a Loki power ends. */
    private void playHealEffect(int playerId, RuneType type) {
        // Only Loki's end has a visual, and the puff is skipped when the player's position is
        // unknown.
        if (type != RuneType.LOKI) return;
        Vector3f at = positionOf(playerId);
        if (at != null) game.particles.spawnParticle(at.x, at.y + 1f, at.z, 16, 4.0f, 0.8f, 0.3f, 0xB8FFC8, 0.5f, -1f);
    }

    // ====================================================================
    //  Sync
    // ====================================================================

    private void syncState() {
        // Layout: a stone count byte, then a type byte and an active flag per stone; then a count
        // of players with powers, and per player an id byte, a mask byte and one float per set bit
        // in type order. applyPacket reads the same fields in the same order.
        PacketCodec.PacketWriter w = new PacketCodec.PacketWriter(83);
        w.writeByte(stones.size());
        for (RuneStone s : stones) w.writeByte(s.type.ordinal()).writeBoolean(s.active);

        // per player with active powers: id, mask, remaining seconds for each set bit
        List<Map.Entry<Integer, float[]>> list = new ArrayList<>();
        for (Map.Entry<Integer, float[]> e : powerByPlayer.entrySet()) {
            // Players whose powers are all zero are left out, and the receiver then zeroes them as
            // missing.
            if (activeMask(e.getValue()) != 0) list.add(e);
        }
        w.writeByte(list.size());
        for (Map.Entry<Integer, float[]> e : list) {
            float[] arr = e.getValue();
            // Example: LOKI and THOR active give mask 1 | 4 = 5, followed by two floats, LOKI's
            // first.
            int mask = activeMask(arr);
            w.writeByte(e.getKey()).writeByte(mask);
            for (int i = 0; i < RUNE_TYPE_COUNT; i++) {
                if ((mask & (1 << i)) != 0) w.writeFloat(arr[i]);
            }
        }
        game.session.send(w);
    }

    /**
     * Bit i is set when type i has time left.
     */
    private static int activeMask(float[] arr) {
        int mask = 0;
        for (int i = 0; i < RUNE_TYPE_COUNT; i++) if (arr[i] > 0f) mask |= 1 << i;
        return mask;
    }

    /** Applies a received rune state packet. */
    void applyPacket(PacketCodec.PacketReader r) {
        // A client still waiting for the host's world (in the match's lobby) has no stones yet; the next state packet brings them.
        if (game.world == null) return;
        // Makes sure stones exist for the current world before packet entries are matched to them
        // by index.
        refreshStones();
        int stoneCount = r.readUnsignedByte();
        for (int i = 0; i < stoneCount; i++) {
            RuneType type = RuneType.byOrdinal(r.readUnsignedByte());
            boolean active = r.readBoolean();
            // Both fields are read before this check, so a skipped entry still consumes its bytes
            // and the rest of the packet stays aligned.
            if (i >= stones.size() || type == null) continue;
            RuneStone s = stones.get(i);
            // A stone that goes dark plays the pickup effect with its old type, which is why
            // s.type is overwritten only afterwards.
            if (s.active && !active) {
                playPickupEffect(new Vector3f(s.posX, s.posY + 1.2f, s.posZ), s.type);
            }
            // Restarts the rise-in animation in renderStones when a stone comes back.
            if (!s.active && active) s.elapsed = 0f;
            s.type = type;
            s.active = active;
        }

        int playerCount = r.readUnsignedByte();
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < playerCount; i++) {
            int player = r.readUnsignedByte();
            int mask = r.readUnsignedByte();
            // Player ids arrive as unsigned bytes, matching the single byte that syncState writes.
            float[] arr = powerByPlayer.computeIfAbsent(player, k -> new float[RUNE_TYPE_COUNT]);
            for (int t = 0; t < RUNE_TYPE_COUNT; t++) {
                float old = arr[t];
                // A float is read only for set bits, in ascending type order, mirroring syncState.
                // A clear bit sets the time to 0.
                arr[t] = (mask & (1 << t)) != 0 ? r.readFloat() : 0f;
                if (old > 0f && arr[t] <= 0f) playHealEffect(player, RuneType.values()[t]);
            }
            seen.add(player);
        }
        // players missing from the packet lose all powers
        for (Map.Entry<Integer, float[]> e : powerByPlayer.entrySet()) {
            // A player missing from this packet has all powers zeroed, with the Loki puff if Loki
            // was running.
            if (!seen.contains(e.getKey())) {
                for (int t = 0; t < RUNE_TYPE_COUNT; t++) {
                    if (e.getValue()[t] > 0f) playHealEffect(e.getKey(), RuneType.values()[t]);
                    e.getValue()[t] = 0f;
                }
            }
        }

        // newly gained local powers trigger the pickup feedback
        float[] own = powerByPlayer.get(game.localPlayerId());
        if (own != null) {
            for (int t = 0; t < RUNE_TYPE_COUNT; t++) {
                // Fires only when a power rises from zero by more than half a second. Example:
                // lastPower 0 and 15 received triggers feedback; lastPower 4 and 15 received does
                // not.
                if (own[t] > lastPower[t] + 0.5f && lastPower[t] <= 0f) applyState(RuneType.values()[t]);
            }
        }
        if (own != null) {
            // The snapshot is refreshed after every packet, so the next comparison starts from
            // this state.
            System.arraycopy(own, 0, lastPower, 0, RUNE_TYPE_COUNT);
        }
    }

    /** Pickup feedback for a power gained by the local player: banner, sound, shake. */
    private void applyState(RuneType type) {
        // takenAge 0 starts the banner; tick may hold it at 0 while takenTime accumulates.
        takenRune = type;
        takenAge = 0f;
        takenTime = 0f;
        game.audio.play(Effects.SoundEvent.RUNE_POWER, 0.9f, 1.0f);
        // shake and fovKick are added to, not set, so pickups close together stack.
        game.shake += 0.4f;
        game.fovKick += 6f;
        if (MpTestBot.mpTestEnabled) MpTestBot.log("rune_taken " + type.name());
        // Updates the snapshot so a later packet carrying this same power does not count it as
        // new.
        float[] p = powerByPlayer.get(game.localPlayerId());
        if (p != null) System.arraycopy(p, 0, lastPower, 0, RUNE_TYPE_COUNT);
    }

    private void playPickupEffect(Vector3f at, RuneType type) {
        // A burst in the rune color, then a white one, both at the given point, which callers
        // place 1.2 above the stone.
        game.particles.spawnParticle(at.x, at.y, at.z, 40, 10f, 0.7f, 0.2f, type.color, 1f, 0f);
        game.particles.spawnParticle(at.x, at.y, at.z, 14, 5f, 1.2f, 0.4f, 0xFFFFFF, 1f, -2f);
        // ring of particles along the ground
        for (int i = 0; i < 24; i++) {
            // 24 steps of π/12 make a full circle, one particle every 15 degrees, 0.9 below the
            // burst point.
            double a = Math.PI * i / 12.0;
            game.particles.spawnParticle(at.x, at.y - 0.9f, at.z,
                    (float) Math.cos(a) * 9f, 0.5f, (float) Math.sin(a) * 9f, 0.5f, 0.18f, type.color, 1f, 0f, 3f);
        }
        SparkField.spawnBurst(at.x, at.y, at.z, 10f, type.color, 3.5f, 0.3f);
    }

    /** Debug: {@code -Dcragnarok.rune=LOKI,THOR} grants the listed powers once the match is running. */
    private boolean forcedApplied;
    private void applyForcedRunes() {
        // The property is read once at class load, so changing it later has no effect.
        String forced = forcedRunes;
        // Waits until the round is active and the local player is alive. forcedApplied then blocks
        // repeats until reset.
        if (forced == null || forcedApplied || !game.isRoundActive() || game.localPlayer.isDead()) return;
        forcedApplied = true;
        // Example: "loki, thor" is split, trimmed and uppercased to LOKI and THOR, and each is
        // granted for 600 seconds.
        for (String part : forced.split(",")) {
            try {
                // valueOf throws for a name that is not a constant. The catch drops that entry and
                // continues with the rest.
                addPower(game.localPlayerId(), RuneType.valueOf(part.trim().toUpperCase(java.util.Locale.ROOT)), 600f);
            } catch (Exception ignored) {
                // unknown names are ignored
            }
        }
    }

    /**
     * Null when the property is not set, which turns applyForcedRunes off.
     */
    private static final String forcedRunes = System.getProperty("cragnarok.rune");

    // ====================================================================
    //  Queries
    // ====================================================================

    float powerOf(int playerId, RuneType type) {
        float[] arr = powerByPlayer.get(playerId);
        // A player without an array has no powers.
        return arr == null ? 0f : arr[type.ordinal()];
    }

    boolean hasPower(int playerId, RuneType type) {
        return powerOf(playerId, type) > 0f;
    }

    private boolean hasLocalPower(RuneType type) {
        return hasPower(game.localPlayerId(), type);
    }

    /** Damage multiplier from Tyr's power. */
    float damageMultiplier(int playerId) {
        // Tyr doubles damage; a negative id always gets 1.
        return playerId >= 0 && hasPower(playerId, RuneType.TYR) ? 2f : 1f;
    }

    // ====================================================================
    //  Effects of the powers
    // ====================================================================

    /** Id of the player the camera currently follows. */
    int cameraTargetId() {
        // While spectating, the spectated player's id is returned, so Thor strikes follow the
        // viewed player.
        return game.spectateTarget != null ? game.spectateTarget.playerId : game.localPlayerId();
    }

    /** Loki: the player cannot be reached from farther than 3.5 units away. */
    boolean isShielded(int playerId, Vector3f attacker) {
        if (!hasPower(playerId, RuneType.LOKI)) return false;
        Vector3f pos = positionOf(playerId);
        // The holder is shielded from attackers more than 3.5 units away, and whenever its
        // position is unknown. Example: an attacker 5 units away is blocked, one 2 units away is
        // not.
        return pos == null || pos.distance(attacker) > 3.5f;
    }

    /** Whether the player holds Loki's power. */
    boolean hasHeal(int playerId) {
        // The same test as Loki's shield; renderStones uses it to hide the Odin shapes of remote
        // Loki holders.
        return hasPower(playerId, RuneType.LOKI);
    }

    /** Speed multiplier from Sleipnir's power. */
    float speedMultiplier() {
        // Only the local player's Sleipnir counts, raising speed by 40 percent.
        return hasLocalPower(RuneType.SLEIPNIR) ? 1.4f : 1f;
    }

    /** Whether the local player holds Odin's power. */
    boolean hasOdinActive() {
        return hasLocalPower(RuneType.ODIN);
    }

    /** Thor: strikes the enemy with lightning, at most once per 0.3 seconds per player. */
    void strikeThor(Enemy enemy) {
        // The strike is credited to the camera target, which is not always the local player.
        int owner = cameraTargetId();
        // thorActive stops a nested call during chainLightning from starting a second strike.
        if (thorActive || owner < 0 || !hasPower(owner, RuneType.THOR)) return;
        Float cooldown = thorCooldowns.get(owner);
        if (cooldown != null && game.time < cooldown) return;
        // Example: a strike at time 10.0 blocks the next one until 10.3.
        thorCooldowns.put(owner, game.time + 0.3f);
        thorActive = true;
        // switch the camera mode while the strike runs
        int savedMode = game.cameraMode;
        // The mode is swapped before the lightning runs and restored in finally, even if
        // chainLightning throws.
        game.cameraMode = NO_CAMERA_MODE;
        try {
            game.match.combat.chainLightning(enemy, owner, 24f, 3, 11f, 0xFFF27A);
            // The visual bolt starts 9 units above the enemy; when online, the same beam is sent
            // to peers.
            game.tracerRenderer.draw(new Vector3f(enemy.position).add(0, 9f, 0), enemy.position, 0xFFF27A, 0.05f);
            if (game.isOnline()) {
                game.session.sendBeam(new Vector3f(enemy.position).add(0, 9f, 0), enemy.position, 0xFFF27A, 0.05f, null);
            }
        } finally {
            game.cameraMode = savedMode;
            thorActive = false;
        }
    }

    /** Per-frame effects of the local player's Freyja and Sleipnir powers. */
    void updateLocalPerks(float dt) {
        // Heals only while health is above 0 and below 100, at 7 points per second capped at 100;
        // with dt 0.016 that is about 0.11 per step.
        if (hasLocalPower(RuneType.FREYJA) && game.localPlayer.health > 0f && game.localPlayer.health < 100f) {
            game.localPlayer.health = Math.min(100f, game.localPlayer.health + 7f * dt);
            // sparkle every 12th frame while recharging
            if (game.frameCount % 12 == 0) {
                Vector3f p = game.localPlayer.position;
                game.particles.spawnParticle(p.x + (game.random.nextFloat() - 0.5f), p.y + 0.3f,
                        p.z + (game.random.nextFloat() - 0.5f), 0f, 2.0f, 0f, 0.8f, 0.10f, 0xFF8AD0, 1f, -1f, 0.5f);
            }
        }
        if (hasLocalPower(RuneType.SLEIPNIR)) {
            // Refills dash charges at one per 1.1 seconds, never beyond maxDashes.
            game.localPlayer.dashCharges = Math.min(game.localPlayer.maxDashes,
                    game.localPlayer.dashCharges + dt / 1.1f);
        }
    }

    private Vector3f positionOf(int playerId) {
        // The local player needs no session. Remote players are looked up in the session, and null
        // means there is no session or the id is unknown.
        if (playerId == game.localPlayerId()) return game.localPlayer.position;
        RemotePlayer rp = game.session != null ? game.session.getPlayer(playerId) : null;
        return rp != null ? rp.position : null;
    }

    // ====================================================================
    //  Debug: {@code -Dcragnarok.runeAt=N} puts the player on stone N,
    //  {@code -Dcragnarok.runeCam=N} points the camera at it
    // ====================================================================

    private static final int debugStone = Integer.getInteger("cragnarok.runeAt", -1);
    /**
     * Both properties default to -1, which turns the debug placement off.
     */
    private static final int debugCam = Integer.getInteger("cragnarok.runeCam", -1);

    private void applyDebugPlacement() {
        // Runs every tick while the stone is active, so the player is held on it and takes its
        // rune at once.
        if (debugStone >= 0 && debugStone < stones.size() && stones.get(debugStone).active
                && game.state == Game.GameState.PLAYING && !game.localPlayer.isDead()) {
            RuneStone s = stones.get(debugStone);
            game.localPlayer.position.set(s.posX, s.posY + 0.05f, s.posZ);
            // Velocity is zeroed so leftover motion does not carry the player off the stone.
            game.localPlayer.velocity.zero();
        }
        if (debugCam >= 0 && debugCam < stones.size() && DevTestHarness.camOverride != null) {
            RuneStone s = stones.get(debugCam);
            // The camera sits 4.2 units from the stone at an angle of 0.7 plus the stone index,
            // 2.1 above its base. Slot 3 gets an angle derived with atan2 from the camera-to-stone
            // offset.
            float yaw = 0.7f + s.index;
            float cx = s.posX + (float) Math.sin(yaw) * 4.2f;
            float cz = s.posZ - (float) Math.cos(yaw) * 4.2f;
            DevTestHarness.camOverride[0] = cx;
            DevTestHarness.camOverride[1] = s.posY + 2.1f;
            DevTestHarness.camOverride[2] = cz;
            DevTestHarness.camOverride[3] = (float) Math.atan2(s.posX - cx, -(s.posZ - cz));
            DevTestHarness.camOverride[4] = 0.12f;
        }
    }

    // ====================================================================
    //  Per frame: stone particles, banner timing, auras
    // ====================================================================

    void tick(float dt) {
        if (game.world == null) return;
        // Rebuilds here too, so tick never animates stones of an earlier world.
        refreshStones();
        applyDebugPlacement();

        // While not playing, the host still drains power times by dt, clamped at 0. This path sets
        // no dirty flag and plays no Loki puff.
        if (game.isHost() && game.state != Game.GameState.PLAYING) {
            for (float[] arr : powerByPlayer.values()) {
                for (int i = 0; i < RUNE_TYPE_COUNT; i++) arr[i] = Math.max(0f, arr[i] - dt);
            }
        }

        // pickup banner timing: hold it while the powerup slot of the HUD layout is busy
        HudLayout hudLayout = game.hud.layout;
        // banMoving is true while the layout needs a redraw or the powerup slot's y is under 80 ×
        // scale.
        boolean banMoving = hudLayout.needsRedraw() || hudLayout.elementY(HudLayout.HudElement.POWERUP) < 80f * hudLayout.getScale();
        // && binds tighter than ||. The banner is held at age 0 while the slot is busy, for up to
        // 2.5 seconds, or for 0.15 seconds after recent layout activity. While it is held
        // renderHud draws nothing, since the banner needs takenAge above 0.
        if (takenAge < 0.01f && (takenTime < 2.5f && banMoving || takenTime < 0.15f && hudLayout.wasActiveRecently())) {
            takenTime += game.frameDelta;
        } else if (takenAge < 0.01f && banMoving && hudLayout.wasActiveRecently()) {
            // If the slot is still busy when the hold ends, the banner is dropped by jumping its
            // age to 99.
            takenAge = 99f;
        } else {
            // Aging uses game.frameDelta, not the dt passed in.
            takenAge += game.frameDelta;
        }

        for (RuneStone stone : stones) {
            // elapsed grows for every stone; renderStones reads it for the landing animation after
            // activation.
            stone.elapsed += dt;
            if (!stone.active) continue;
            // On about 35 percent of steps each active stone adds one particle, at a random point
            // on a circle of radius 0.7.
            if (game.random.nextFloat() > 0.35f) continue;
            double a = game.random.nextFloat() * Math.PI * 2.0;
            game.particles.spawnParticle(stone.posX + (float) Math.cos(a) * 0.7f,
                    stone.posY + 0.4f, stone.posZ + (float) Math.sin(a) * 0.7f,
                    0f, 1.4f + game.random.nextFloat(), 0f, 1.1f, 0.07f, stone.type.color, 1f, 0f, 0.3f);
        }

        // aura particles for the local and the remote players
        spawnAura(game.localPlayerId(), game.localPlayer.position, game.localPlayer.velocity,
                !game.isLocalAlive() || game.state == Game.GameState.DEAD);
        // Remote players need both alive checks, and their auras always draw with visible set to
        // true.
        if (game.session != null) {
            for (RemotePlayer rp : game.session.players.values()) {
                if (rp.alive && rp.isAlive()) spawnAura(rp.playerId, rp.position, rp.velocity, true);
            }
        }
    }

    /** Aura particles for a player's active powers. */
    private void spawnAura(int playerId, Vector3f position, Vector3f velocity, boolean visible) {
        float[] arr = powerByPlayer.get(playerId);
        // A player who never had a power has no array and no aura.
        if (arr == null) return;
        Random r = game.random;
        float x = position.x;
        float y = position.y + 1.0f;
        float z = position.z;
        // Loki: faint sparks on a remote player's rig points, and no other aura
        if (arr[RuneType.LOKI.ordinal()] > 0f) {
            // Loki replaces every other aura. Only a remote holder with a rig shows faint sparks.
            // The method returns before visible is checked, so a local holder shows nothing.
            RemotePlayer rp = game.session != null && playerId != game.localPlayerId()
                    ? game.session.getPlayer(playerId) : null;
            if (rp != null) {
                Vector3f[] tips = rp.camera.rig.worldPositions;
                // Two tries per step, each skipped 30 percent of the time, at a random rig point
                // jittered by up to 0.125 on each axis.
                for (int i = 0; i < 2; i++) {
                    if (r.nextFloat() > 0.7f) continue;
                    Vector3f tip = tips[r.nextInt(tips.length)];
                    game.particles.spawnParticle(
                            tip.x + (r.nextFloat() - 0.5f) * 0.25f, tip.y + (r.nextFloat() - 0.5f) * 0.25f,
                            tip.z + (r.nextFloat() - 0.5f) * 0.25f,
                            0f, 0.25f, 0f, 0.30f, 0.06f, r.nextBoolean() ? 0xB8FFC8 : 0xFFFFFF, 0.8f, 0f, 0f);
                }
            }
            return;
        }
        // visible gates only the auras below Loki.
        if (!visible) return;

        // Each power has its own chance per step: Tyr 60, Thor 25, Freyja 30, Sleipnir 80 and Odin
        // 15 percent.
        if (arr[RuneType.TYR.ordinal()] > 0f && r.nextFloat() < 0.6f) {
            // Tyr: embers rising from the body
            game.particles.spawnParticle(x + (r.nextFloat() - 0.5f) * 0.9f, y + (r.nextFloat() - 0.3f) * 1.2f,
                    z + (r.nextFloat() - 0.5f) * 0.9f, 0f, 1.5f, 0f, 0.45f, 0.10f,
                    r.nextBoolean() ? 0xFF5A3A : 0xFFA040, 1f, -1.5f, 0.5f);
        }
        if (arr[RuneType.THOR.ordinal()] > 0f && r.nextFloat() < 0.25f) {
            // Thor: short crackling sparks
            Vector3f a = new Vector3f(x + (r.nextFloat() - 0.5f) * 0.8f, y + (r.nextFloat() - 0.2f) * 1.1f,
                    z + (r.nextFloat() - 0.5f) * 0.8f);
            Vector3f b = new Vector3f(a).add((r.nextFloat() - 0.5f) * 0.9f,
                    (r.nextFloat() - 0.5f) * 0.9f, (r.nextFloat() - 0.5f) * 0.9f);
            // Four particles at t = 0, 1/3, 2/3 and 1 from a to b draw one spark line, alternating
            // two colors.
            for (int i = 0; i < 4; i++) {
                Vector3f s = new Vector3f(a).lerp(b, i / 3f);
                game.particles.spawnParticle(s.x, s.y, s.z, 0f, 0f, 0f, 0.10f, 0.07f,
                        i % 2 == 0 ? 0xFFFFFF : 0xFFF27A, 1f, 0f, 0f);
            }
        }
        if (arr[RuneType.FREYJA.ordinal()] > 0f && r.nextFloat() < 0.3f) {
            // Freyja: particles drifting up from the feet
            game.particles.spawnParticle(x + (r.nextFloat() - 0.5f) * 1.2f, position.y + 0.2f,
                    z + (r.nextFloat() - 0.5f) * 1.2f, (r.nextFloat() - 0.5f) * 0.6f, 1.6f,
                    (r.nextFloat() - 0.5f) * 0.6f, 1.2f, 0.09f, r.nextBoolean() ? 0xFF8AD0 : 0xFFF0A0, 1f, -0.5f, 0.3f);
        }
        // Sleipnir streaks need a horizontal speed above 4. They move opposite the velocity at a
        // quarter of its speed.
        if (arr[RuneType.SLEIPNIR.ordinal()] > 0f && (float) Math.hypot(velocity.x, velocity.z) > 4.0f
                && r.nextFloat() < 0.8f) {
            // Sleipnir: speed streaks while moving fast
            game.particles.spawnParticle(x + (r.nextFloat() - 0.5f) * 0.8f, position.y + 0.2f + r.nextFloat() * 1.5f,
                    z + (r.nextFloat() - 0.5f) * 0.8f, -velocity.x * 0.25f, 0f, -velocity.z * 0.25f,
                    0.35f, 0.06f, 0xFFFFFF, 1f, 0f, 1f);
        }
        if (arr[RuneType.ODIN.ordinal()] > 0f && r.nextFloat() < 0.15f) {
            // Odin: particles above the head
            game.particles.spawnParticle(x + (r.nextFloat() - 0.5f) * 0.6f, position.y + 2.2f,
                    z + (r.nextFloat() - 0.5f) * 0.6f, 0f, 0.5f, 0f, 0.8f, 0.06f, 0x6AA8FF, 1f, 0f, 0.3f);
        }
    }

    // ====================================================================
    //  Rendering and HUD
    // ====================================================================

    /** Renders the stones and the Odin effect above players holding it. */
    void renderStones() {
        // && binds tighter than ||, so drawing goes on when either stones or powers exist; without
        // a world nothing is drawn.
        if (game.world == null || stones.isEmpty() && powerByPlayer.isEmpty()) return;
        for (RuneStone stone : stones) {
            float baseY = stone.posY;
            // base
            emitSprite(stone.posX, baseY + 0.18f, stone.posZ, 1.3f, 0.36f, 1.3f, 0f, 40,
                    0.95f, 0.92f, 0.88f, 0f);
            // top slab
            emitSprite(stone.posX, baseY + 0.42f, stone.posZ, 1.0f, 0.14f, 1.0f, 0.785f, 39,
                    1.0f, 1.0f, 1.0f, 0f);
            // cap disk
            emitSprite(stone.posX, baseY + 0.50f, stone.posZ, 1.06f, 0.04f, 1.06f, 0.785f, 46,
                    1.05f, 1.0f, 0.90f, 0f);
            // four marks on the cap, pulsing when active and dim when not
            float glow = 0.8f + 0.2f * (float) Math.sin(game.time * 3f + stone.index);
            // Active marks pulse between 0.6 and 1.0 with a per-stone phase. Inactive ones use a
            // fixed 0.25 and a fixed color, with a glow argument of 0.3 instead of 1.
            if (!stone.active) glow = 0.25f;
            int color = stone.active ? stone.type.color : 0x8A8070;
            for (int i = 0; i < 4; i++) {
                // The four marks sit π/2 apart on a circle of radius 0.36 and turn at 0.3 radians
                // per second.
                double a = Math.PI * i / 2.0 + game.time * 0.3f;
                emitSprite(stone.posX + (float) Math.cos(a) * 0.36f, baseY + 0.505f,
                        stone.posZ + (float) Math.sin(a) * 0.36f, 0.16f,
                        0.02f, 0.05f, (float) a, -1,
                        Game.redOf(color) * glow, Game.greenOf(color) * glow, Game.blueOf(color) * glow,
                        stone.active ? 1f : 0.3f);
            }
            // Only active stones get the floating stone, glyphs, beacon and orbs.
            if (!stone.active) continue;

            // floating rune stone, rising and scaling in after activation
            float landing = Math.min(1f, stone.elapsed / 0.8f);
            // landing reaches 1 after 0.8 seconds of elapsed time. Example: at 0.4 s it is 0.5,
            // and the stone sits 0.3 below its bobbing height.
            float stateScale = KillFeed.easeOutBack(landing, 1.4f);
            float y = baseY + 1.35f + 0.12f * (float) Math.sin(game.time * 1.7f + stone.index)
                    - 0.6f * (1f - landing);
            float spin = game.time * 0.8f + stone.index;
            // The floor of 0.05 keeps sprite sizes positive whatever stateScale returns.
            float s = Math.max(0.05f, stateScale);
            emitSprite(stone.posX, y, stone.posZ, 0.8f * s, 1.15f * s, 0.22f * s, spin, 3,
                    0.95f, 0.93f, 0.90f, 0f);
            emitSprite(stone.posX, y + 0.6f * s, stone.posZ, 0.66f * s, 0.08f * s, 0.18f * s, spin, 3,
                    0.85f, 0.83f, 0.80f, 0f);
            emitSprite(stone.posX, y - 0.6f * s, stone.posZ, 0.7f * s, 0.08f * s, 0.2f * s, spin, 3,
                    0.85f, 0.83f, 0.80f, 0f);
            // glyph on both faces
            emitRuneGlyph(stone.type, stone.posX, y, stone.posZ, spin, 0.38f * s, 0.12f * s,
                    stone.type.color, 1.6f);
            // The second glyph, turned by π, draws the same rune on the opposite face.
            emitRuneGlyph(stone.type, stone.posX, y, stone.posZ, spin + (float) Math.PI, 0.38f * s, 0.12f * s,
                    stone.type.color, 1.6f);
            // vertical beacon
            game.blockRenderer.addBox(stone.posX, y + 4.5f, stone.posZ, 0.09f, 8f, 0.09f, 0f,
                    Game.redOf(stone.type.color), Game.greenOf(stone.type.color), Game.blueOf(stone.type.color), 1f);
            // orbiting orbs
            for (int i = 0; i < 6; i++) {
                // Six orbs π/3 apart at radius 0.75, each bobbing by up to 0.1, in the rune color
                // scaled by 1.3.
                double a = game.time * 1.4f + i * Math.PI / 3.0;
                float orbY = y + 0.1f * (float) Math.sin(game.time * 3f + i);
                game.blockRenderer.addBox(stone.posX + (float) Math.cos(a) * 0.75f, orbY,
                        stone.posZ + (float) Math.sin(a) * 0.75f, 0.07f, 0.07f, 0.07f, (float) a,
                        Game.redOf(stone.type.color) * 1.3f, Game.greenOf(stone.type.color) * 1.3f,
                        Game.blueOf(stone.type.color) * 1.3f, 1f);
            }
        }
        // Odin: two flapping shapes circling above each holder
        for (Map.Entry<Integer, float[]> e : powerByPlayer.entrySet()) {
            // Only holders with Odin time left get the circling shapes.
            if (e.getValue()[RuneType.ODIN.ordinal()] <= 0f) continue;
            int player = e.getKey();
            // Skips the local player while alive, and remote players who also hold Loki.
            if (player == game.localPlayerId() && game.isLocalAlive()
                    || hasHeal(player) && player != game.localPlayerId()) continue;
            Vector3f p = positionOf(player);
            if (p == null) continue;
            for (int i = 0; i < 2; i++) {
                // The two shapes sit π apart on a circle of radius 0.9, 2.35 above the player.
                // Each box's yaw of -a - π/2 is tied to its angle on the circle.
                float a = game.time * 2.2f + i * (float) Math.PI;
                float orbX = p.x + (float) Math.cos(a) * 0.9f;
                float orbZ = p.z + (float) Math.sin(a) * 0.9f;
                float orbY = p.y + 2.35f + 0.12f * (float) Math.sin(game.time * 5f + i);
                // body
                game.blockRenderer.addBox(orbX, orbY, orbZ,
                        0.12f, 0.10f, 0.30f, -a - 1.5707964f, 0.14f, 0.13f, 0.18f, 0f);
                // flapping wings
                game.blockRenderer.addBoxTextured(orbX, orbY + 0.05f, orbZ, 0.50f, 0.02f, 0.14f,
                        -a - 1.5707964f, 0f, (float) Math.sin(game.time * 14f + i * 2) * 0.6f,
                        0.10f, 0.10f, 0.14f, 0f, -1, -1, -1, -1);
                // glowing eye
                game.blockRenderer.addBox(orbX, orbY + 0.02f, orbZ, 0.05f, 0.04f, 0.05f, -a - 1.5707964f,
                        0.4f, 0.8f, 1.0f, 1f);
            }
        }
    }

    /** Adds a glow point above each active stone. */
    void renderBeams() {
        for (RuneStone stone : stones) {
            if (stone.active) {
                // One point 1.4 above each active stone; inactive stones get none.
                SparkField.queueTintedPoint(stone.posX, stone.posY + 1.4f, stone.posZ,
                        6f, stone.type.color, 2.2f);
            }
        }
    }

    /** Emits a sprite using the same source id for all four slots. */
    private void emitSprite(float x, float y, float z, float sx, float sy, float sz,
                              float rotY, int srcId,
                              float r, float g, float b, float glow) {
        // The same srcId fills all four source slots.
        game.blockRenderer.addBoxTextured(x, y, z, sx, sy, sz, rotY, 0f, r, g, b, glow, srcId, srcId, srcId, srcId);
    }

    /** Draws a rune glyph as world-space lines, rotated about the vertical axis and offset from the center. */
    private void emitRuneGlyph(RuneType type, float centerX, float centerY, float centerZ, float rotY,
                                   float scale, float forwardOffset, int color, float sink) {
        // glyph data: segments of four values (ax, ay, bx, by)
        float cy = (float) Math.cos(rotY), sy = (float) Math.sin(rotY);
        // side is the glyph's x axis turned by rotY about the vertical, and forward is
        // perpendicular to it in the ground plane. Example: rotY 0 gives side (1, 0) and forward
        // (0, 1) in x, z.
        float sideX = cy, sideZ = sy;
        float forwardX = -sy, forwardZ = cy;
        float[] segments = glyphs[type.ordinal()];
        for (int i = 0; i < segments.length; i += 4) {
            // Glyph x runs along the side axis and glyph y becomes height. Every point is shifted
            // forwardOffset along forward, in front of the center.
            float ax = segments[i] * scale, az = segments[i + 1] * scale;
            float bx = segments[i + 2] * scale, bz = segments[i + 3] * scale;
            // sink scales the color channels; both callers pass 1.6.
            game.blockRenderer.addSegmentDefault(
                    centerX + sideX * ax + forwardX * forwardOffset, centerY + az,
                    centerZ + sideZ * ax + forwardZ * forwardOffset,
                    centerX + sideX * bx + forwardX * forwardOffset, centerY + bz,
                    centerZ + sideZ * bx + forwardZ * forwardOffset,
                    0.07f, Game.redOf(color) * sink, Game.greenOf(color) * sink, Game.blueOf(color) * sink, 1f);
        }
    }

    /**
     * Rows are indexed by type ordinal, so their order must follow the enum. Each row is a
     * multiple of four floats, one (ax, ay, bx, by) segment per group, with y spanning -1.4 to
     * 1.4.
     */
    static final float[][] glyphs = {
            {-0.3f, -1.4f, -0.3f, 1.4f, -0.3f, 1.4f, 0.6f, 0.6f},          // LOKI   ᛚ
            {-0.4f, -1.4f, -0.4f, 1.4f, -0.4f, 1.3f, 0.5f, 0.6f,
            -0.4f, 0.5f, 0.5f, -0.2f},                                 // ODIN   ᚨ
            {-0.4f, -1.4f, -0.4f, 1.4f, -0.4f, 0.8f, 0.5f, 0.1f,
            0.5f, 0.1f, -0.4f, -0.6f},                                 // THOR   ᚦ
            {0.0f, -1.4f, 0.0f, 1.4f, -0.75f, 0.65f, 0.0f, 1.4f,
            0.0f, 1.4f, 0.75f, 0.65f},                                 // TYR    ᛏ
            {-0.4f, -1.4f, -0.4f, 1.4f, -0.4f, 0.3f, 0.5f, 1.2f,
            -0.4f, -0.4f, 0.5f, 0.5f},                                 // FREYJA ᚠ
            {-0.6f, -1.4f, -0.6f, 1.4f, 0.6f, -1.4f, 0.6f, 1.4f,
            -0.6f, 1.4f, 0f, 0.6f, 0f, 0.6f, 0.6f, 1.4f}};             // SLEIPNIR ᛖ

    /** Draws a rune glyph on the HUD canvas, centered at (cx, cy). */
    static void drawRuneShape(Canvas canvas, RuneType type, float cx, float cy, float size,
                               float dünne, int colour, float alpha) {
        // Glyphs are 2.8 units tall, so k = size / 2.8 makes a glyph size pixels tall. Example:
        // size 16 gives k ≈ 5.71, and y = 1.4 lands 8 pixels above cy.
        float k = size / 2.8f;
        // screen y grows downwards, so the glyph's y is flipped
        float[] pīcij = glyphs[type.ordinal()];
        for (int i = 0; i < pīcij.length; i += 4) {
            canvas.drawSegment(cx + pīcij[i] * k, cy - pīcij[i + 1] * k,
                    cx + pīcij[i + 2] * k, cy - pīcij[i + 3] * k, dünne, colour, alpha);
        }
    }

    /**
     * Every size and offset below is multiplied by dt.
     */
    void renderHud(Canvas canvas, float dt) {
        // The icons and Odin markers also need PLAYING, while the banner shows in DEAD as well.
        if (game.state != Game.GameState.PLAYING && game.state != Game.GameState.DEAD) return;

        // active power icons, bottom left
        float[] arr = powerByPlayer.get(game.localPlayerId());
        // Icons start 44 × dt from the left and 128 × dt above the bottom, and step 44 × dt per
        // active power in type order.
        float pad = 44f * dt;
        float oy = game.height - 128f * dt;
        if (arr != null && game.state == Game.GameState.PLAYING) {
            for (int i = 0; i < RUNE_TYPE_COUNT; i++) {
                if (arr[i] <= 0f) continue;
                RuneType type = RuneType.values()[i];
                // fraction is the share of the rune's normal duration left, capped at 1 so stacked
                // or forced time draws a full ring. Example: THOR with 7.5 of 15 seconds draws
                // half a ring.
                float fraction = Math.min(1f, arr[i] / type.seconds);
                float size = 16f * dt;
                // blink during the last three seconds
                float pulse = arr[i] < 3f ? 0.55f + 0.45f * (float) Math.abs(Math.sin(game.time * 7f)) : 1f;
                // With under 3 seconds left the alpha pulses between 0.55 and 1 of its base value.
                canvas.fillCircle(pad, oy, size + 2f * dt, 0x0C0704, 0.45f * pulse);
                // The arc starts at -π/2 and spans 2π × fraction.
                canvas.drawArc(pad, oy, size, 3f * dt, -1.5707964f,
                        -1.5707964f + 6.2831855f * fraction, type.color, 0.95f * pulse);
                // A slightly larger dark glyph is drawn first, behind the tinted glyph on top.
                drawRuneShape(canvas, type, pad, oy, 17f * dt, 2.2f * dt, 0x0C0704, 0.5f * pulse);
                drawRuneShape(canvas, type, pad, oy, 16f * dt, 1.8f * dt,
                        Canvas.lerpColor(type.color, 0xFFFFFF, 0.35f), pulse);
                pad += 44f * dt;
            }
        }

        // Odin: mark enemies that are on screen
        if (hasOdinActive() && game.state == Game.GameState.PLAYING) {
            float pulse = 0.75f + 0.25f * (float) Math.sin(game.time * 4f);
            for (Enemy enemy : game.enemies) {
                // isOnScreen writes the projected position into scratchPos, which the three
                // glowCircle calls then read, so they must follow it. The tested point is 0.8
                // above the enemy's scaled half-height.
                if (enemy.dead || !isOnScreen(enemy.position.x,
                        enemy.position.y + enemy.body.halfHeight * enemy.body.scale + 0.8f,
                        enemy.position.z)) continue;
                canvas.glowCircle(scratchPos.x, scratchPos.y, 9f * dt, 0x0C0704, 0.5f * pulse);
                canvas.glowCircle(scratchPos.x, scratchPos.y, 6.5f * dt, 0x6AA8FF, 0.9f * pulse);
                canvas.glowCircle(scratchPos.x, scratchPos.y, 2.5f * dt, 0xFFFFFF, 0.8f * pulse);
            }
        }

        // pickup banner
        if (takenRune == null || takenAge >= 2.6f || takenAge <= 0f) return;
        // Reached only while 0 < takenAge < 2.6, so local runs across the banner's 2.6 seconds.
        float local = takenAge;
        float duration = 2.6f;
        // fade in, hold, fade out during the last 0.3 seconds
        float grant = KillFeed.progress(local, 0f, 0.18f);
        // release rises over the last 0.3 seconds and takes alpha down to 0; alpha fades in over
        // the first 0.08 seconds.
        float release = KillFeed.easeIn(KillFeed.progress(local, duration - 0.3f, 0.3f));
        float alpha = KillFeed.easeOut(KillFeed.progress(local, 0f, 0.08f)) * (1f - release);

        HudLayout layout = game.hud.layout;
        // ramme is the layout's smoothed POWERUP offset.
        float ramme = layout.smoothedOffset(HudLayout.HudElement.POWERUP);
        // The banner's center y is at least 20 percent of the screen height, and at least ramme
        // plus 36 × dt.
        float by = Math.max(0.20f * game.height, ramme + 36f * dt);
        // Adds to the POWERUP offset the distance from ramme to 44 × dt past the banner center.
        layout.addOffset(HudLayout.HudElement.POWERUP, by + 44f * dt - ramme);
        String name = takenRune.displayName();
        String desc = takenRune.description();
        float nameSize = 34f * dt;
        float descSize = 14f * dt;
        float textPad = 30f * dt;
        float unill = 18f * dt;
        // Name and description sizes are fitted to at most 60 percent of the screen width; nameWid
        // is the wider of the two texts.
        float nameW = canvas.fitTextSize(name, nameSize, game.width * 0.6f, 1, 0.1f);
        float attW = canvas.fitTextSize(desc, descSize, game.width * 0.6f, 1, 0.16f);
        float nameWid = Math.max(canvas.measureText(name, nameW, 1, 0.1f),
                canvas.measureText(desc, attW, 1, 0.16f));
        // bredde adds textPad on both sides and unill to the text width. The box is centered, x0
        // is the ring center, and glyph is where the text starts.
        float bredde = textPad * 2f + unill + nameWid;
        float x0 = game.width / 2f - bredde / 2f + textPad;
        float glyph = x0 + textPad + unill;
        // Registers the banner's rectangle with the layout.
        layout.addRect(x0 - textPad, by - textPad, x0 - textPad + bredde, by + textPad + 10f * dt);

        // ring around the glyph with an expanding flash
        float fly = KillFeed.lerp(1.7f, 1.0f, KillFeed.easeOutBack(grant, 1.6f));
        // fly goes from 1.7 toward 1.0 as grant rises, so the ring and glyph start enlarged and
        // settle to normal size.
        float halvb = textPad * fly;
        // As light rises, the white flash ring widens to as much as 2.1 times its radius while its
        // width and alpha fall to 0.
        float light = KillFeed.easeOutExpo(KillFeed.progress(local, 0.0f, 0.45f));
        canvas.drawBeam(x0, by, halvb * (1f + light * 1.1f), 3f * dt * (1f - light), 0xFFFFFF, (1f - light) * 0.9f);
        canvas.fillCircle(x0, by, halvb + 4f * dt, 0x0C0704, 0.55f * alpha);
        canvas.drawBeam(x0, by, halvb, 3f * dt, takenRune.color, alpha);

        // glyph fades from white to the rune color
        int glyphColor = Canvas.lerpColor(takenRune.color, 0xFFFFFF,
                1f - KillFeed.progress(local, 0.05f, 0.3f) * 0.7f);
        // The lerp factor falls from 1 to 0.3 as its progress completes.
        drawRuneShape(canvas, takenRune, x0, by, 36f * dt * fly, 4f * dt, glyphColor, alpha);

        // name slides in from the left
        float sweep = KillFeed.progress(local, 0.06f, 0.22f);
        float gT = KillFeed.easeOut(sweep);
        // The name starts 30 × dt left of its final place and slides in as gT reaches 1.
        float x = (1f - gT) * 30f * dt;
        float textA = alpha * KillFeed.easeOut(KillFeed.progress(local, 0.06f, 0.12f));
        // The name sits above by, at 0.72 of its fitted size.
        float nameY = by - nameW * 0.72f;
        canvas.drawTextGlow(name, glyph - x, nameY, nameW, textA * 0.8f, 1, 0.1f);
        canvas.drawTextOutline(name, glyph - x, nameY, nameW, Canvas.lerpColor(0xFFFFFF, takenRune.color, 0.25f),
                textA, 1, 0.1f);
        // underline growing to the text width, then the description
        float lineBottom = by + 3f * dt;
        // The underline grows from 0 to the full text width, nameWid.
        float lineW = nameWid * KillFeed.easeOutExpo(KillFeed.progress(local, 0.12f, 0.3f));
        canvas.drawSpark(glyph, lineBottom, lineW, Math.max(1.5f, 2f * dt), takenRune.color, textA,
                takenRune.color, 0f);
        // The description fades in later than the name.
        float auAlpha = alpha * KillFeed.easeOut(KillFeed.progress(local, 0.22f, 0.2f));
        canvas.drawTextGlow(desc, glyph, lineBottom + 7f * dt, attW, auAlpha * 0.7f, 1, 0.16f);
        canvas.drawTextOutline(desc, glyph, lineBottom + 7f * dt, attW, 0xFFF4E0, auAlpha, 1, 0.16f);
    }

    private boolean isOnScreen(float x, float y, float z) {
        // w = 1 makes the point a position, so the translation in viewProjection applies.
        scratchPos.set(x, y, z, 1f);
        game.viewProjection.transform(scratchPos);
        // A w at or below 0.1 means the point is behind or very close to the camera, and it is
        // rejected before the divide.
        if (scratchPos.w <= 0.1f) return false;
        // Maps normalized coordinates in -1..1 to pixels, flipping y because screen y grows
        // downward. Example: (0, 0) maps to the screen center.
        scratchPos.x = (scratchPos.x / scratchPos.w + 1f) / 2f * game.width;
        scratchPos.y = (1f - scratchPos.y / scratchPos.w) / 2f * game.height;
        // The bounds are exclusive, so a point exactly on the border counts as off screen.
        return scratchPos.x > 0f && scratchPos.x < game.width
                && scratchPos.y > 0f && scratchPos.y < game.height;
    }

    /** Color of the first active local power in type order, or -1 if none. */
    int dominantColor() {
        float[] arr = powerByPlayer.get(game.localPlayerId());
        if (arr == null) return -1;
        // Enum order decides: with THOR and FREYJA active, THOR's color is returned.
        for (int i = 0; i < RUNE_TYPE_COUNT; i++) {
            if (arr[i] > 0f) return RuneType.values()[i].color;
        }
        return -1;
    }
}
