/*
 * Runs a siege match mode: it assigns players to two teams, builds a walled ring with four towers
 * and a central plaza into the world, moves a ram along a straight track toward the gate, and
 * tracks Core and ram health. update is the per-frame driver. It notices world changes and
 * activation, builds the fortress once online, advances the ram (updateRam while online, otherwise
 * a local estimate from the last heard pusher count) and lets attackers call meteors. Block carves
 * reach the Core and ram through onCarve, and a Core at zero finishes the round with winner 2.
 * State travels as message 10 (toSnapshot/applySnapshot) and meteor requests as message 11, while
 * the render and HUD methods only read the shared fields.
 */
package org.example.hud;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import org.example.Localization;
import org.example.audio.Effects.SoundEvent;
import org.example.portmap.PacketReader;
import org.example.portmap.PacketCodec.PacketWriter;
import org.example.render.Canvas;
import org.example.render.SparkField;
import org.example.terrain.TileTypes;
import org.example.terrain.World;
import org.joml.Vector3f;

/**
 * Siege mode: the attackers push a ram up to a walled fortress and break its Core, the
 * defenders hold the walls and try to destroy the ram. The host builds the fortress, runs the
 * ram and the Core, and broadcasts their state; guests follow the snapshots.
 */
final class Siege {
    /** Team ids. Attackers are defined as team 1. */
    static final int TEAM_NONE = 0;
    static final int TEAM_ATTACK = 1;
    static final int TEAM_DEFEND = 2;
    static final float RING_RADIUS = 13.0f;
    static final float WALL_THICKNESS = 1.5f;
    static final float WALL_HEIGHT = 6.5f;
    static final float TOWER_RADIUS = 2.2f;
    static final float TOWER_HEIGHT = 9.5f;
    static final float RAM_LENGTH = 4.4f;
    static final float GATE_HEIGHT = 4.5f;
    /**
     * Read once when the class initialises, defaulting to 2400; a value Float.parseFloat cannot
     * read throws at that point.
     */
    static final float CORE_MAX_HP = Float.parseFloat(System.getProperty("cragnarok.siegeCore", "2400"));
    static final float RAM_MAX_HP = 700.0f;
    static final float RESPAWN_WAVE = 8.0f;
    static final float CHARGE_TIME = 20.0f;
    /**
     * Boolean.getBoolean is true only when the property holds "true", ignoring case; together with
     * the debug flag it turns on scripted shooting, fixed meteor targets and logTest.
     */
    static final boolean TEST_MODE = Boolean.getBoolean("cragnarok.siegeTest");

    private final Game game;

    /**
     * Read from the "cragnarok.siege" property at construction; update, reset and findSpawnPoint
     * all require it before a siege can run.
     */
    boolean enabled = Boolean.getBoolean("cragnarok.siege");
    /** True while a siege is actually running. */
    boolean active;
    private World lastWorld;
    /** Whether the walls exist yet, in the current world. */
    private boolean fortressBuilt;

    // Geometry.
    final Vector3f base = new Vector3f();
    /**
     * All four points are recomputed by setupFromWorld: base is the arena centre at floor level,
     * goal is the Core 2.7 above it, gate and rampStart lie 13.75 and 37 units out along the
     * attack direction.
     */
    final Vector3f goal = new Vector3f();
    final Vector3f gate = new Vector3f();
    final Vector3f rampStart = new Vector3f();

    /** The ground level the fortress grew from, and the yaw of the attack direction. */
    float floorY;
    /**
     * setupFromWorld sets this to 0, so cos gives fx = 1 and sin gives fz = 0 and the ram
     * approaches along +X.
     */
    float yaw;

    /** How far the ram has to travel to reach the gate. */
    float ramTrack;
    /**
     * Lowered only by onCarve in this class, or overwritten by applySnapshot; reaching 0 in
     * updateRam ends the round.
     */
    float coreHp = CORE_MAX_HP;
    // Ram state.
    /** How far the ram has crept, 0..{@link #ramTrack}. */
    float ramProgress;

    /** Ram toughness, and whether it still stands. */
    float ramHp = RAM_MAX_HP;
    /**
     * Seconds left until a destroyed ram returns; onCarve sets it to 15 and updateRam counts it
     * down.
     */
    float ramRespawn;
    boolean ramAlive = true;
    /**
     * Attackers at the handles this frame, counted in updateRam or taken from a snapshot; it
     * drives the beam swing, the push marker and the HUD line.
     */
    int pusherCount;

    /**
     * Counts down to the next broadcast, which is sent every 0.25 s, so at most four snapshots a
     * second.
     */
    private float snapshotTimer;
    /**
     * Keeps breach blasts at least 1.4 s apart while the ram is pushed against a wall or at the
     * end of its track.
     */
    private float ramHitCooldown;

    // Local feedback.
    private float coreHitFlash;
    private float ramHitFlash;
    /**
     * Meteor charge between 0 and 2: it refills by 1 every CHARGE_TIME (20 s), each meteor costs
     * 1, and starting at 1 leaves one shot ready at round start.
     */
    private float hornCharge = 1f;
    /**
     * Core health seen on the previous active frame; comparing against it is how hits from any
     * source, local or via snapshot, trigger the flash and sound.
     */
    private float lastCoreHp = CORE_MAX_HP;
    /**
     * Seconds the siege has been active; only the test timers read it.
     */
    private float age;
    /** Last pusher head-count heard from the host (guests display, host decides). */
    private int savedPusherCount;

    Siege(Game game) {
        this.game = game;
    }

    /**
     * A TreeMap, so toSnapshot writes entries in ascending id order; values are 0 or 1 as set by
     * teamOf and rebuildTeams.
     */
    private final Map<Integer, Integer> teamByPlayer = new TreeMap<>();
    /** Set while the ram's own breach blast runs, so it does not count as a hit on the core. */
    private boolean suppressCarve;

    // --- Teams ---------------------------------------------------------------------------

    /** Team of a player: 0 defends, 1 attacks. */
    int teamOf(int playerId) {
        // Resolution order: a lobby team (any value of 0 or more) wins, then a cached entry, then
        // a fresh balanced assignment for an online remote player, and finally id parity.
        int fromLobby = game.modes.teams.teamOf(playerId);
        if (fromLobby >= 0) {
            return fromLobby;
        }
        Integer known = teamByPlayer.get(playerId);
        if (known != null) {
            return known;
        }
        if (game.isOnline() && playerId != 0 && game.battle.getPlayer(playerId) != null) {
            // A newcomer joins the smaller side and keeps that team for the rest of the match.
            int attackers = 0;
            // Values are 0 or 1, so their sum counts attackers; with {1:0, 2:1, 3:0} this gives 1
            // attacker and 2 defenders, and the newcomer becomes an attacker.
            for (Integer team : teamByPlayer.values()) {
                attackers += team.intValue();
            }
            int defenders = teamByPlayer.size() - attackers;
            // Ties go to the defenders: an empty table gives 0 < 0, which is false, so the first
            // newcomer gets team 0.
            teamByPlayer.put(playerId, attackers < defenders ? 1 : 0);
            return teamByPlayer.get(playerId).intValue();
        }
        // Offline, for the local id 0, or for an unknown player, even ids defend and odd ids
        // attack; Java's remainder makes -1 % 2 equal -1, so negative odd ids also get 1.
        return playerId % 2 == 0 ? 0 : 1;
    }

    /** Splits all known players into alternating teams, ordered by id. */
    private void rebuildTeams() {
        // Rebuilds the whole table from scratch, dropping any earlier newcomer assignments; with
        // no battle it stays empty and teamOf falls back to parity.
        teamByPlayer.clear();
        if (game.battle == null) {
            return;
        }
        List<Integer> ids = new ArrayList<>();
        for (Object[] row : game.battle.getPlayerList()) {
            ids.add((Integer) row[0]);
        }
        // Adding the local id guarantees the local player has an entry even when the player list
        // omits it.
        if (!ids.contains(game.getLocalPlayerId())) {
            ids.add(Integer.valueOf(game.getLocalPlayerId()));
        }
        if (game.isOnline()) {
            for (Integer id : game.battle.remotePlayers.keySet()) {
                int intValue = id;
                if (!ids.contains(intValue)) {
                    ids.add(Integer.valueOf(intValue));
                }
            }
        }
        // Sorting makes the split depend only on the set of ids; ids [0, 3, 5] give 0 to team 0, 3
        // to team 1 and 5 to team 0.
        Collections.sort(ids);
        for (int i = 0; i < ids.size(); i++) {
            teamByPlayer.put(ids.get(i), i % 2 == 0 ? 0 : 1);
        }
    }

    int localTeam() {
        return teamOf(game.getLocalPlayerId());
    }

    boolean areTeammates(int playerA, int playerB) {
        // False whenever no siege is running, for a negative id, or when a player is compared with
        // itself.
        return active && playerA >= 0 && playerB >= 0 && playerA != playerB && teamOf(playerA) == teamOf(playerB);
    }

    // --- Geometry ------------------------------------------------------------------------

    private void setupFromWorld(World world) {
        // Stored so update can tell when the world object changes and the geometry and fortress
        // must be redone.
        lastWorld = world;
        floorY = world.arenaFloor;
        base.set(world.arenaX, floorY, world.arenaZ);
        yaw = 0.0f;
        goal.set(base.x, floorY + 2.7f, base.z);
        float fx = (float) Math.cos(yaw);
        float fz = (float) Math.sin(yaw);
        // 13.75 is RING_RADIUS plus half of WALL_THICKNESS (13 + 0.75), which puts the gate in the
        // middle of the wall.
        gate.set(base.x + fx * 13.75f, floorY, base.z + fz * 13.75f);
        rampStart.set(base.x + fx * 37.0f, floorY, base.z + fz * 37.0f);
        // 37 − 13.75 − 1.4: at full progress the front probe, 1.4 ahead of the tip in updateRam,
        // reaches the gate centre.
        ramTrack = 21.85f;
    }

    /** Where the ram currently stands, resting on the ground near the floor level. */
    Vector3f rampSpot(Vector3f out) {
        // The tip starts at rampStart and moves toward base by ramProgress, because the offset is
        // subtracted along the attack direction.
        float fx = (float) Math.cos(yaw);
        float fz = (float) Math.sin(yaw);
        out.set(rampStart.x - fx * ramProgress, 0.0f, rampStart.z - fz * ramProgress);
        // The height is probed from 4 above the floor, so ground higher than that is not found
        // from above.
        float ground = game.world.heightAt(out.x, floorY + 4.0f, out.z);
        // A result below -100 counts as no ground and falls back to floorY; otherwise it is
        // clamped to within 3 of the floor, so ground at floorY + 5 gives floorY + 3.
        out.y = ground < -100.0f ? floorY : Math.clamp(ground, floorY - 3.0f, floorY + 3.0f);
        return out;
    }

    // --- Host authority ------------------------------------------------------------------

    void reset() {
        // Unlike update, this does not check partyReady; the teams are rebuilt only when the siege
        // can run.
        active = enabled && game.battle != null && game.modes.isMode(ModeController.SIEGE_ID);
        if (active) {
            rebuildTeams();
        }
        // Clearing the flag makes the next online update raise the walls again in the current
        // world.
        fortressBuilt = false;
        coreHp = lastCoreHp = CORE_MAX_HP;
        ramProgress = 0f;
        ramHp = RAM_MAX_HP;
        ramAlive = true;
        ramRespawn = 0f;
        hornCharge = 1f;
        if (game.world != null) {
            setupFromWorld(game.world);
        }
    }

    /** Raise the wall ring, the four towers and the core plaza. */
    private void buildFortress() {
        // Set first, so update calls this once per world or reset even though the loop below
        // writes thousands of blocks.
        fortressBuilt = true;
        World w = game.world;
        int cx = World.toBlock(base.x);
        int cz = World.toBlock(base.z);
        int wallTop = World.toBlock(floorY + WALL_HEIGHT);
        int floorBlock = World.toBlock(floorY) - 1;
        // ceil(35.4) = 36, so the scan covers a 73 by 73 block square centred on the Core column.
        int reach = (int) Math.ceil(35.4f);
        // 2.2 / 13: at RING_RADIUS this is an arc of about 2.2 units on each side of the gate
        // line.
        float gateHalfAngle = 0.16923077f; // half-width of the gate, in radians
        for (int x = cx - reach; x <= cx + reach; x++) {
            for (int z = cz - reach; z <= cz + reach; z++) {
                float dx = World.blockCenter(x) - base.x;
                float dz = World.blockCenter(z) - base.z;
                float dist = (float) Math.hypot(dx, dz);
                // The angle from the attack direction wrapped into 0..π; atan2 giving -3.1 with
                // yaw 0 leaves -3.1 after the remainder, so off is 3.1.
                float off = (float) Math.abs(Math.IEEEremainder((float) Math.atan2(dz, dx) - yaw, Math.PI * 2.0));
                // Wall blocks are those whose centres lie between 13 and 14.5 from the centre.
                boolean ring = dist >= RING_RADIUS && dist < RING_RADIUS + WALL_THICKNESS;
                boolean tower = false;
                for (int t = 0; t < 4; t++) {
                    // The four towers sit on the wall centreline at 45°, 135°, 225° and 315° from
                    // the attack direction, away from the gate at 0°; a block is tower within 2.2
                    // of a tower centre.
                    double angle = yaw + Math.PI / 4 + t * Math.PI / 2.0;
                    float tx = base.x + (float) Math.cos(angle) * 13.75f;
                    float tz = base.z + (float) Math.sin(angle) * 13.75f;
                    if (Math.hypot(World.blockCenter(x) - tx, World.blockCenter(z) - tz) < TOWER_RADIUS) {
                        tower = true;
                    }
                }
                if (ring || tower) {
                    // Fill from the existing ground up so nothing floats.
                    int bottom = Math.min(floorBlock, w.surfaceY(x, wallTop, z));
                    int top = tower ? World.toBlock(floorY + TOWER_HEIGHT) : wallTop;
                    // Only the outer half of the wall (14 and beyond) gets merlons; the bit test
                    // raises pairs of columns, so x + z of 0 and 1 go up, 2 and 3 do not, 4 and 5
                    // do.
                    if ((ring || tower) && dist >= 14.0f && ((x + z) & 2) == 0) {
                        top++; // crenellations on the outer edge
                    }
                    // Towers are never cut by the gate, even where they overlap the gate angle.
                    boolean gateHere = ring && !tower && off < gateHalfAngle;
                    // The lower bound of 1 keeps layer 0 untouched whatever the surface height.
                    for (int y = Math.max(1, bottom); y <= top; y++) {
                        int tile = tower ? 3 : 17;
                        // The gate opening runs up to 4.5 above the floor; below floor level the
                        // wall tile stays, so the opening has a solid sill.
                        if (gateHere && y <= World.toBlock(floorY + GATE_HEIGHT)) {
                            tile = y < World.toBlock(floorY) ? 17 : 6;
                        }
                        int old = w.getBlock(x, y, z);
                        // Existing blocks below the floor are replaced only when they are id 0 or
                        // transparent, so solid terrain under the fortress is kept; at and above
                        // floor level everything is overwritten.
                        if (old == 0 || TileTypes.transparent[old] || y >= World.toBlock(floorY)) {
                            w.setBlock(x, y, z, (byte) tile);
                        }
                    }
                }
            }
        }
        // The plaza the core stands on.
        for (int x = cx - 3; x <= cx + 2; x++) {
            for (int z = cz - 3; z <= cz + 2; z++) {
                for (int y = World.toBlock(floorY); y <= World.toBlock(floorY + 0.9f); y++) {
                    w.setBlock(x, y, z,
                            x != cx - 3 && x != cx + 2 && z != cz - 3 && z != cz + 2 ? (byte) 16 : (byte) 23);
                }
            }
        }
        // Locale.ROOT keeps the decimal point fixed whatever the system locale.
        System.out.printf(Locale.ROOT, "Siege: fortress built at (%.1f, %.1f), floor %.1f%n",
                base.x, base.z, floorY);
        MpTestBot.log("siege fortress built");
    }

    void update(float dt, boolean partyReady) {
        // A new world invalidates both the geometry and the walls, so both are redone before the
        // activation check.
        if (game.world != null && game.world != lastWorld) {
            setupFromWorld(game.world);
            fortressBuilt = false;
        }
        // Activation needs the party to be ready in addition to reset's conditions; reset runs
        // only on the rising edge, so state is kept while the siege stays on.
        boolean wantActive = partyReady && enabled && game.battle != null && game.modes.isMode(ModeController.SIEGE_ID);
        if (wantActive && !active) {
            reset();
        }
        // Assigned every frame, so the siege stops as soon as any condition fails.
        active = wantActive;

        // The flashes fade even while inactive, so they cannot stay lit across rounds.
        coreHitFlash = Math.max(0f, coreHitFlash - dt);
        ramHitFlash = Math.max(0f, ramHitFlash - dt);
        if (!active) {
            return;
        }
        boolean online = game.isOnline();
        // Offline play gets no walls; buildFortress is reached only while online.
        if (online && !fortressBuilt) {
            buildFortress();
        }

        // --- Ram ---
        if (online) {
            updateRam(dt);
        } else if (ramAlive) {
            // Without the network the ram is only moved forward at the speed for savedPusherCount,
            // capped at ramTrack; no breach, respawn or Core check runs.
            ramProgress = Math.min(ramTrack, ramProgress + pushSpeed(savedPusherCount) * dt);
        }

        // --- Meteor for attackers ---
        if (localTeam() == 1 && game.state == Game.GameState.PLAYING) {
            // Charge builds only while the local player attacks and the state is PLAYING, up to
            // two stored meteors.
            hornCharge = Math.min(2f, hornCharge + dt / CHARGE_TIME);
            // Input 2 counts while held and key 78 on press; either needs a full charge below.
            boolean shoot = game.input.isDown(2) || game.input.wasPressed(78);
            if (TEST_MODE && game.debug.isEnabled()) {
                // Fires once each time age crosses a multiple of 9 s after the first 3 s: at age
                // 8.99 with dt 0.02 the quotients are 0 and 1, so it fires.
                shoot = (int) (age / 9f) != (int) ((age + dt) / 9f) && age > 3f;
            }
            if (shoot && hornCharge >= 1f) {
                aimMeteor();
            }
        }

        // Siege-specific feedback.
        if (coreHp < lastCoreHp - 0.5f) {
            // Drops of 0.5 or less are ignored, so small snapshot smoothing does not flash the
            // Core.
            coreHitFlash = 0.15f;
            // Integer bands of 400 hp: a fall from 820 to 790 moves from band 2 to band 1 and
            // plays the sound, giving six bands for the default 2400.
            if ((int) (coreHp / 400f) != (int) (lastCoreHp / 400f)) {
                game.playSound(SoundEvent.ARMOR_BREAK, goal, 1f, 0.6f);
            }
        }
        // Updated on every active frame so the next comparison only sees new damage.
        lastCoreHp = coreHp;
        if (TEST_MODE && game.debug.isEnabled()) {
            logTest(dt);
        }
        age += dt;
    }

    /**
     * One pusher moves the ram 1.8 units per second and each extra adds 0.9, so 2 give 2.7, 3 give
     * 3.6 and 4 hit the 4.2 cap; alone the full 21.85 track takes about 12 s.
     */
    private static float pushSpeed(int pushers) {
        if (pushers <= 0) {
            return 0f;
        }
        return Math.min(4.2f, 1.8f + 0.9f * (pushers - 1));
    }

    /**
     * Runs whenever online: moves the ram, fires breaches, ends the round on a broken Core and
     * sends snapshots.
     */
    private void updateRam(float dt) {
        Vector3f tip = rampSpot(new Vector3f());
        float fx = (float) Math.cos(yaw);
        float fz = (float) Math.sin(yaw);
        if (!ramAlive) {
            // A destroyed ram comes back at the start of the track after a while.
            ramRespawn -= dt;
            // Respawn restores full health and puts the ram back at progress 0, the start of the
            // track.
            if (ramRespawn <= 0f) {
                ramAlive = true;
                ramHp = RAM_MAX_HP;
                ramProgress = 0f;
            }
        } else {
            // Every attacker standing at the handles pushes; more = faster.
            game.refreshPlayers();
            int pushers = 0;
            // The handles are 4.2 behind the tip, on the side away from the fortress.
            Vector3f handles = new Vector3f(tip).add(fx * 4.2f, 0f, fz * 4.2f);
            for (Game.TrackedEntity e : game.trackedEntities) {
                if (teamOf(e.playerId()) != 1) {
                    continue;
                }
                // An attacker counts when the point 1.6 below its position is within 3.2 of the
                // handles and within 2.5 vertically.
                Vector3f feet = new Vector3f(e.position()).add(0f, -1.6f, 0f);
                if (feet.distance(handles) < 3.2f && Math.abs(feet.y - handles.y) < 2.5f) {
                    pushers++;
                }
            }
            pusherCount = pushers;
            // The probe sits 1.4 ahead of the tip and 1.3 up; testing it and a point 0.9 higher
            // means a wall of either height stops the ram.
            Vector3f front = new Vector3f(tip).add(-fx * 1.4f, 1.3f, -fz * 1.4f);
            boolean blocked = game.world.isSolid(front.x, front.y, front.z)
                    || game.world.isSolid(front.x, front.y + 0.9f, front.z);
            if (pushers > 0 && !blocked) {
                // The cap lets the ram creep 1.5 past the gate once the way is clear; with no
                // pushers or a blocked probe it stays put.
                ramProgress = Math.min(ramTrack + 1.5f, ramProgress + pushSpeed(pushers) * dt);
            }
            ramHitCooldown -= dt;
            // A pushed ram breaches when it is stopped or has reached the end of its track, at
            // most once per 1.4 s.
            if (pushers > 0 && (blocked || ramProgress >= ramTrack) && ramHitCooldown <= 0f) {
                ramHitCooldown = 1.4f;
                // Breach: blast the blocks in front of the ram.
                game.damageOwnerId = -1;
                // The owner and attacker are cleared (−1) so onCarve's scoreboard credit, which
                // needs an id of 0 or more, is skipped for ram blasts.
                game.lastAttacker = -1;
                game.damageCause = 66;
                // Any onCarve that blastBlocks triggers during the call returns early, so the
                // ram's own blast costs neither the Core nor the ram.
                suppressCarve = true;
                game.craters.blastBlocks(new Vector3f(front).add(-fx * 0.6f, 0.5f, -fz * 0.6f), 1.9f, 2);
                suppressCarve = false;
                game.debris.spawn(front, front, 2f, 10f,
                        new Vector3f(-fx * 8f, 3f, -fz * 8f), 30);
                game.playSound(SoundEvent.STOMP, front, 1f, 0.7f);
                game.playSound(SoundEvent.DEBRIS_HEAVY, front, 0.9f, 0.8f);
                MpTestBot.log("siege ram hit");
            }
        }

        // --- Core ---
        if (coreHp <= 0f && !game.battle.worldState.finished) {
            // Clamped so the HUD and snapshots never show negative health.
            coreHp = 0f;
            game.playSound(SoundEvent.GOD_IMPACT, goal, 1f, 0.8f);
            game.shakeAt(goal, 5f, 1f);
            MpTestBot.log("siege core broken");
            // Winner 2 is the attackers' win, as winMessages and didTeamWin read it.
            game.battle.worldState.finish(2);
            // Returning here skips this frame's snapshot; the branch runs once, since the round
            // is then finished.
            return;
        }

        // Broadcast snapshot at a relaxed rate.
        snapshotTimer -= dt;
        if (snapshotTimer <= 0f) {
            // Reset to 0.25 s rather than increased, so a long frame delays the next snapshot
            // instead of sending a burst.
            snapshotTimer = 0.25f;
            game.battle.sendPacket(toSnapshot());
        }
    }

    /** Host only: a block carve damages the core and the ram when it lands close to them. */
    void onCarve(Vector3f at, float radius) {
        // Ignored when inactive, offline, for non-positive radii, or while the ram's breach blast
        // is running.
        if (!active || !game.isOnline() || radius <= 0f || suppressCarve) {
            return;
        }
        float dist = at.distance(goal);
        // Core damage falls off linearly to the reach and keeps a flat 25: a radius 2 carve 1.3
        // away gives reach 5.2, factor 0.75, 110 × 2 × 0.75 + 25 = 190.
        float reach = radius + 3.2f;
        if (TEST_MODE) {
            System.out.printf(Locale.ROOT, "siegeTest carve r=%.1f at %.1f m from the core%n",
                    radius, dist);
        }
        if (dist < reach) {
            // Hits just inside the reach still cost 25, so every carve within range hurts the
            // Core.
            float dmg = 110f * radius * (1f - dist / reach) + 25f;
            coreHp -= dmg;
            coreHitFlash = 0.15f;
            // The core's damage counts in its dealer's match stats.
            if (game.matchController.scoreboard.tracking && game.damageOwnerId >= 0) game.matchController.scoreboard.playerStats(game.damageOwnerId).damage += dmg;
            MpTestBot.log(String.format(Locale.ROOT, "siege core hp=%.0f", coreHp));
        }
        if (ramAlive) {
            Vector3f ram = rampSpot(new Vector3f()).add(0f, 1f, 0f);
            // The gap is measured from a point 1 above the tip, minus 1.5 for the ram's bulk.
            float gap = at.distance(ram) - 1.5f;
            if (gap < radius + 1.5f) {
                // No flat bonus here: radius 2 with a gap of 1 gives 80 × 2 × (1 − 1/3.5) ≈ 114 of
                // the ram's 700.
                ramHp -= 80f * radius * (1f - Math.max(0f, gap) / (radius + 1.5f));
                ramHitFlash = 0.15f;
                if (ramHp <= 0f) {
                    ramAlive = false;
                    // The ram stays down for 15 s, then updateRam restores it at the start of the
                    // track.
                    ramRespawn = 15f;
                    game.debris.spawn(ram, ram, 2.5f, 12f, null, 40);
                    game.playSound(SoundEvent.PROP_WOOD, ram, 1f, 0.6f);
                    MpTestBot.log("siege ram destroyed");
                }
            }
        }
    }

    // --- Meteor --------------------------------------------------------------------------

    /** Aim along the view and summon the meteor where the ray hits. */
    private void aimMeteor() {
        // Uses the player's eye and view direction, so the meteor lands where the crosshair
        // points.
        Vector3f position = game.player.getEyePosition(new Vector3f());
        Vector3f look = game.player.getLookDirection(new Vector3f());
        World.RayHit hit = game.world.raycast(position.x, position.y, position.z,
                look.x, look.y, look.z, 140.0);
        // Nothing within 140 units: the charge is kept and only a dry-fire sound plays.
        if (hit == null) {
            game.audio.play(SoundEvent.DRY_FIRE, 0.6f, 0.7f);
            return;
        }
        // The hit point is eye + look × distance.
        Vector3f target = new Vector3f(position).fma((float) hit.distance(), look);
        // In test mode the target is replaced by a random spot within 2 units of the Core on each
        // axis at floor level.
        if (TEST_MODE && game.debug.isEnabled()) {
            target.set(goal.x + (game.random.nextFloat() - 0.5f) * 4f, floorY,
                    goal.z + (game.random.nextFloat() - 0.5f) * 4f);
        }
        // The charge is spent locally before the host has accepted the request.
        hornCharge -= 1f;
        game.audio.play(SoundEvent.LEADER_HORN, 0.5f, 1.2f);
        if (game.isHost()) {
            callMeteor(target, game.getLocalPlayerId());
        } else {
            // A client sends the target to the host as message 11, where
            // applyMeteorPacket and callMeteor check it again.
            game.battle.send(GameSession.buildMessage(11).writeVector3f(target));
        }
    }

    /** Host only: a meteor called by an attacker. */
    void callMeteor(Vector3f target, int who) {
        // teamOf here uses the host's table, so a requester that the host does not see as an
        // attacker gets no meteor.
        if (!active || teamOf(who) != 1) {
            return;
        }
        game.spawner.bombard(target, List.of());
        MpTestBot.log("siege meteor called by " + who);
    }

    // --- Integration hooks used by Game --------------------------------------------------

    /** During a siege, respawns follow the core's wave timer instead of the given delay. */
    float scaleRange(float range) {
        if (!active) {
            return range;
        }
        // While active, the respawn delay is time to the next 8 s wave boundary of the battle
        // clock, at least 3: clock 14 gives 6, clock 17.5 gives 1.5 raised to 3.
        return Math.max(3f, game.battle.worldState.clock % RESPAWN_WAVE);
    }

    Vector3f spawnForMyTeam() {
        return findSpawnPoint(localTeam());
    }

    /** Defenders spawn inside the walls, attackers behind the ram; null if no free spot. */
    Vector3f findSpawnPoint(int team) {
        // A spawn can be asked for before the siege turns active, as long as the mode conditions
        // hold without partyReady.
        if (!active && !(enabled && game.battle != null && game.modes.isMode(ModeController.SIEGE_ID))) {
            return null;
        }
        float fx = (float) Math.cos(yaw);
        float fz = (float) Math.sin(yaw);
        Random random = game.random;
        // Up to 40 random tries; if none finds ground with two clear cells above it, the caller
        // gets null.
        for (int attempt = 0; attempt < 40; attempt++) {
            float x;
            float z;
            // Defenders land 4 to 11 units from the centre, inside the ring at 13; any other team
            // value uses the attacker area.
            if (team == 0) {
                double angle = random.nextDouble() * Math.PI * 2.0;
                double radius = 4.0 + random.nextDouble() * 7.0;
                x = base.x + (float) Math.cos(angle) * (float) radius;
                z = base.z + (float) Math.sin(angle) * (float) radius;
            } else {
                // Attackers land 4 to 10 units beyond rampStart, spread up to 8 units sideways
                // along the perpendicular (−fz, fx).
                float onSide = (random.nextFloat() - 0.5f) * 16f;
                x = rampStart.x + fx * (4f + random.nextFloat() * 6f) - fz * onSide;
                z = rampStart.z + fz * (4f + random.nextFloat() * 6f) + fx * onSide;
            }
            // The surface is probed from 8 above the floor; clearance is tested 0.3 and 1.6 above
            // it.
            float top = game.world.heightAt(x, floorY + 8f, z);
            if (!(top < -100f) && !game.world.isSolid(x, top + 0.3f, z)
                    && !game.world.isSolid(x, top + 1.6f, z)) {
                return new Vector3f(x, top, z);
            }
        }
        return null;
    }

    // --- Networking ----------------------------------------------------------------------

    /** Host: the state that matters to everyone, plus the team table. */
    PacketWriter toSnapshot() {
        // Layout: Core hp, ram progress, ram hp and alive flag as floats and a boolean, then
        // pusher count and table size as bytes, then one id byte and team byte per entry.
        PacketWriter snapshot = GameSession.buildMessage(10)
                .writeFloat(coreHp)
                .writeFloat(ramProgress)
                .writeFloat(ramHp)
                .writeBoolean(ramAlive)
                .writeByte(pusherCount)
                .writeByte(teamByPlayer.size());
        // applySnapshot reads these pairs as unsigned bytes, so ids and the count travel in the
        // range 0 to 255.
        for (Map.Entry<Integer, Integer> entry : teamByPlayer.entrySet()) {
            snapshot.writeByte(entry.getKey().intValue()).writeByte(entry.getValue().intValue());
        }
        return snapshot;
    }

    /** Guest: adopt the host's snapshot. */
    boolean applySnapshot(int messageId, PacketReader packet) {
        // Returns false for other message ids so the caller can try other handlers; fields are
        // read in the order toSnapshot writes them.
        if (messageId != 10) {
            return false;
        }
        coreHp = packet.readFloat();
        float ram = packet.readFloat();
        ramHp = packet.readFloat();
        ramAlive = packet.readBoolean();
        // savedPusherCount lets update's offline branch keep moving the ram between snapshots.
        savedPusherCount = pusherCount = packet.readUnsignedByte();
        int teams = packet.readUnsignedByte();
        Map<Integer, Integer> table = new TreeMap<>();
        for (int i = 0; i < teams; i++) {
            table.put(packet.readUnsignedByte(), packet.readUnsignedByte());
        }
        // An empty table leaves the current teams in place rather than wiping them.
        if (!table.isEmpty()) {
            teamByPlayer.clear();
            teamByPlayer.putAll(table);
        }
        // Small corrections on a live ram close 30 % of the gap per snapshot; local 10 and host 11
        // give 10.3, while host 12 (gap 2) or a dead ram jumps straight to the host value.
        if (!(Math.abs(ram - ramProgress) > 1.5f) && ramAlive) {
            ramProgress += (ram - ramProgress) * 0.3f;
        } else {
            ramProgress = ram; // jump
        }
        return true;
    }

    /** Host only: a meteor wish from an attacker. */
    boolean applyMeteorPacket(RemotePlayer from, int messageId, PacketReader packet) {
        // Returns true for every message 11, even a rejected one, so the packet is treated as
        // handled.
        if (messageId != 11) {
            return false;
        }
        // Summing the components lets one isFinite call reject a NaN or infinite value in any of
        // them; the 160 limit leaves room over the 140 aiming range.
        Vector3f target = packet.readVector3f();
        // Only accept targets near the sender.
        if (Float.isFinite(target.x + target.y + target.z) && target.distance(from.position) < 160f) {
            callMeteor(target, from.playerId);
        }
        return true;
    }

    // --- Presentation --------------------------------------------------------------------

    /** The core: a glowing heart with orbiting lances and sparks. */
    void render() {
        // Draws the Core and ram from shared state only; the Core sits at goal and spins at 0.6
        // rad per second.
        if (!active) {
            return;
        }
        // Health as 0..1; it dims the lances and thins the sparks.
        float fraction = Math.clamp(coreHp / CORE_MAX_HP, 0f, 1f);
        // Heart.
        float roll = game.gameTime * 0.6f;
        // The heart bobs 0.15 up and down, and hit flashes brighten it by 1.8.
        float bob = goal.y + (float) Math.sin(game.gameTime * 1.4f) * 0.15f;
        float hot = coreHitFlash > 0f ? 1.8f : 1f;
        game.blockRenderer.addBoxTextured(goal.x, bob, goal.z, 1.3f, 2f, 1.3f, roll, 0.1f,
                0f, 0.55f * hot, 0.62f * hot, 0.78f * hot, 0.1f, -1, -1, -1, -1);
        game.blockRenderer.addBoxTextured(goal.x, bob + 1.15f, goal.z, 0.9f, 0.5f, 0.9f, roll, 0.1f,
                0f, 0.50f * hot, 0.58f * hot, 0.74f * hot, 0.1f, -1, -1, -1, -1);
        // Orbital lances whose brightness is the core's health.
        for (int i = 0; i < 4; i++) {
            double orbit = roll + i * Math.PI / 2.0;
            float ox = goal.x + (float) Math.sin(orbit) * 0.67f;
            float oz = goal.z - (float) Math.cos(orbit) * 0.67f;
            // At full health the glow swings between 1.56 and 2.2; at zero it stays at 0.6.
            float glow = 0.6f + 1.6f * fraction * (0.8f + 0.2f * (float) Math.sin(game.gameTime * 3f + i));
            game.blockRenderer.addBox(ox, bob + 0.2f, oz, 0.3f, 1.1f, 0.06f, (float) orbit, 0.35f, 0.95f, 1.0f, glow);
            game.blockRenderer.addBox(ox, bob + 0.55f, oz, 0.6f, 0.08f, 0.06f, (float) orbit, 0.35f, 0.95f, 1.0f, glow);
        }
        // Sparks: fewer as the core loses health.
        for (int i = 0; i < 6; i++) {
            // Spark count follows health: full health draws all 6, half draws 5, zero still draws
            // 2.
            if (i > fraction * 6f + 1f) {
                break;
            }
            double angle = game.gameTime * 1.3f + i * Math.PI / 3.0;
            float ax = goal.x + (float) Math.cos(angle) * 1.8f;
            float az = goal.z + (float) Math.sin(angle) * 1.8f;
            SparkField.queueTintedPoint(ax, bob + (float) Math.sin(angle * 2.0) * 0.6f, az,
                    0.14f, 0x7AF0FF, 1.5f);
        }

        // The ram itself.
        if (ramAlive) {
            renderRam();
        }
    }

    /** The ram: wheels, frame, roof, swinging beam and, for idle attackers, a push marker. */
    private void renderRam() {
        // The ram's axle sits 2.2 behind the tip; all parts are placed relative to it.
        Vector3f tip = rampSpot(new Vector3f());
        float fx = (float) Math.cos(yaw);
        float fz = (float) Math.sin(yaw);
        // With yaw 0 this is atan2(1, −0) = π/2; the boxes add a further quarter turn where they
        // lie across the track.
        float heading = (float) Math.atan2(fx, -fz);
        float axleX = tip.x + fx * 2.2f;
        float axleZ = tip.z + fz * 2.2f;
        float axleY = tip.y;
        float hot = ramHitFlash > 0f ? 1.7f : 1f;
        // The swing is ±0.08 while pushed; scaled by 6 it moves the beam up to 0.48 along the
        // track.
        float throb = pusherCount > 0 ? (float) Math.sin(game.gameTime * 5f) * 0.08f : 0f;

        // Wheels.
        for (int side = -1; side <= 1; side += 2) {
            for (int end = -1; end <= 1; end += 2) {
                // Four wheels at ±1.6 along and ±1.2 across the axle; their spin angle is
                // ramProgress × 1.8, so they roll as the ram advances.
                game.blockRenderer.addBox(axleX + fx * end * 1.6f - fz * side * 1.2f,
                        axleY + 0.55f, axleZ + fz * end * 1.6f + fx * side * 1.2f, 0.25f, 1.1f, 1.1f,
                        heading + 1.5707964f, ramProgress * 1.8f, 0.4f * hot, 0.26f * hot, 0.14f * hot, 0f);
            }
        }
        // Frame.
        game.blockRenderer.addBox(axleX, axleY + 1.15f, axleZ, 2.2f, 0.25f, 4.2f,
                heading + 1.5707964f, 0.52f * hot, 0.33f * hot, 0.17f * hot, 0f);
        // Posts and roof.
        for (int side = -1; side <= 1; side += 2) {
            game.blockRenderer.addBox(axleX - fz * side * 1.0f, axleY + 1.2f, axleZ + fx * side * 1.0f,
                    axleX - fz * side * 0.1f, axleY + 3.1f, axleZ + fx * side * 0.1f,
                    0.20f, 0.45f, 0.28f, 0.15f, 0f);
            game.blockRenderer.addBox((axleX - fz * side * 1.35f + axleX) / 2f, axleY + 2.35f,
                    (axleZ + fx * side * 1.35f + axleZ) / 2f, 1.5f, 0.12f, RAM_LENGTH,
                    heading + 1.5707964f, side * 0.9f, 0.62f * hot, 0.38f * hot, 0.22f * hot, 0.02f);
        }

        // Beam and its iron head; the beam swings while the ram is pushed.
        float noseX = axleX - fx * (1.4f + throb * 6f);
        // The beam runs from 2.3 behind to 2.4 ahead of the nose, and the iron head sits 2.55
        // ahead of it.
        float noseZ = axleZ - fz * (1.4f + throb * 6f);
        game.blockRenderer.addBox(noseX + fx * 2.3f, axleY + 1.9f, noseZ + fz * 2.3f,
                noseX - fx * 2.4f, axleY + 1.9f, noseZ - fz * 2.4f,
                0.55f, 0.50f, 0.32f, 0.18f, 0f);
        game.blockRenderer.addBox(noseX - fx * 2.55f, axleY + 1.9f, noseZ - fz * 2.55f,
                0.7f, 0.7f, 0.5f, heading, 0.45f, 0.48f, 0.55f, 0.10f);

        // Push marker behind the ram for the attackers.
        if (localTeam() == 1 && pusherCount == 0) {
            // A blinking floor plate 4.6 behind the axle shows idle attackers where to push; it
            // disappears once anyone pushes.
            float sx = axleX + fx * 4.6f;
            float sz = axleZ + fz * 4.6f;
            float blink = 0.6f + 0.4f * (float) Math.sin(game.gameTime * 4f);
            game.blockRenderer.addBox(sx, axleY + 0.08f, sz, 2.4f, 0.08f,
                    1.2f, heading + 1.5707964f, 1f, 0.70f, 0.30f, 0.80f * blink);
        }
    }

    /** A light on the Core that grows brighter with its health. */
    void renderCoreGlow() {
        if (!active) {
            return;
        }
        // Intensity goes from 1.2 at zero health to 3.2 at full, with a radius of 10.
        float fraction = Math.clamp(coreHp / CORE_MAX_HP, 0f, 1f);
        SparkField.queueTintedPoint(goal.x, goal.y + 0.5f, goal.z, 10f, 0x7AF0FF,
                1.2f + 2.0f * fraction);
    }

    // --- HUD -----------------------------------------------------------------------------

    /** Side label, core bar, ram status and the attackers' meteor charges. */
    void renderHud(Canvas g, float s) {
        if (!active) {
            return;
        }
        float cx = game.width / 2f;
        // The block is placed below the HUD element reported by the layout, reserving 80 × s
        // pixels.
        float top = game.hud.layout.appendOffset(HudLayout.HudElement.MODE_SCORES, 80f * s);
        boolean defender = localTeam() == 0;
        String side = Localization.translate(defender ? "siege.defend" : "siege.attack");
        float head = 14f * s;
        float headWidth = g.measureText(side, head, 1, 0.18f);
        int sideColor = defender ? 0x7AD8FF : 0xFF8A4A;
        g.drawTextShadow(side, cx - headWidth / 2f, top, head, 0.70f, 1, 0.18f);
        g.drawText(side, cx - headWidth / 2f, top, head, sideColor, 1f, 1, 0.18f);

        float barWidth = 240f * s;
        // The bar is never thinner than 2 pixels, whatever the scale.
        float barHeight = Math.max(2f, 5f * s);
        float y = top + head + 8f * s;
        // The fill width is the health fraction of 240 × s and turns white while the hit flash
        // lasts.
        float fraction = Math.clamp(coreHp / CORE_MAX_HP, 0f, 1f);
        g.fillRect(cx - barWidth / 2f, y, barWidth, barHeight, 0x140C08, 0.40f);
        g.fillRect(cx - barWidth / 2f, y, barWidth * fraction, barHeight,
                coreHitFlash > 0f ? 0xFFFFFF : 0x7AF0FF, 0.95f);
        String caption = Localization.translate("siege.core", Math.round(fraction * 100f));
        float cSize = 11f * s;
        g.drawTextShadow(caption, cx - g.measureText(caption, cSize, 1, 0.2f) / 2f,
                y + barHeight + 4f * s, cSize, 0.6f, 1, 0.2f);
        g.drawText(caption, cx - g.measureText(caption, cSize, 1, 0.2f) / 2f,
                y + barHeight + 4f * s, cSize, 0xE8F6FF, 0.9f, 1, 0.2f);

        float rowY = y + barHeight + 22f * s;
        // The progress percentage is capped at 100, since ramProgress may run 1.5 past ramTrack:
        // 23 of 21.85 still shows 100.
        String ram = ramAlive
                ? Localization.translate("siege.ram",
                Math.round(Math.min(1f, ramProgress / ramTrack) * 100f), pusherCount)
                : Localization.translate("siege.ram_broken");
        g.drawTextShadow(ram, cx - g.measureText(ram, cSize, 1, 0.15f) / 2f,
                rowY, cSize, 0.6f, 1, 0.15f);
        g.drawText(ram, cx - g.measureText(ram, cSize, 1, 0.15f) / 2f,
                rowY, cSize, 0xFFD9A0, 0.9f, 1, 0.15f);

        // Meteor charges for attackers.
        if (!defender && game.state == Game.GameState.PLAYING) {
            float dotY = game.height / 2f + 58f * s;
            for (int i = 0; i < 2; i++) {
                // Each dot holds one charge: hornCharge 1.4 shows the first dot full and the
                // second at 0.4.
                float charge = Math.clamp(hornCharge - i, 0f, 1f);
                float dx = cx + (i - 0.5f) * 16f * s;
                g.drawDot(dx, dotY, 5f * s, Math.max(1f, 1.4f * s), 0xFF9A40, 0.6f);
                if (charge > 0f) {
                    g.drawGlow(dx, dotY, 4f * s * charge, charge >= 1f ? 0xFFB050 : 0xA06030, 0.9f);
                }
            }
        }
    }

    /** A short scene-setter at the start of each round. */
    void showIntro() {
        boolean defender = localTeam() == 0;
        // Shown for 3 s, with text chosen by the local player's team.
        game.hud.banner.show(Localization.translate("siege.title"),
                Localization.translate(defender ? "siege.intro_def" : "siege.intro_att"), 3f, 0);
    }

    /** Extra result lines for the game-over panel; winner 2 means the attackers won. */
    String[] winMessages(int winner) {
        if (!enabled) {
            return null;
        }
        // Winner 2 maps to the attackers (team 1); any other value counts as a defender win.
        int winnerTeam = winner == 2 ? 1 : 0;
        boolean localWon = winnerTeam == localTeam();
        return new String[] {
                Localization.translate(winnerTeam == 1 ? "siege.won_att" : "siege.won_def"),
                Localization.translate(localWon ? "siege.you_won" : "siege.you_lost"),
        };
    }

    /** True when the given winner means a victory for the local player's team. */
    Boolean didTeamWin(int winner) {
        if (!enabled) {
            return null;
        }
        // A boxed Boolean, so a disabled siege can answer null instead of a verdict.
        return (winner == 2 ? 1 : 0) == localTeam();
    }

    /**
     * Debug drive (siegeTest): places the local attacker at the ram's handles early in the
     * match and prints the siege state every five seconds.
     */
    private void logTest(float dt) {
        // Only between 2 and 60 s of siege time, for a living local attacker while the ram stands.
        if (localTeam() == 1 && game.state == Game.GameState.PLAYING && ramAlive
                && game.player.isAlive() && age > 2f && age < 60f) {
            float fx = (float) Math.cos(yaw);
            float fz = (float) Math.sin(yaw);
            Vector3f tip = rampSpot(new Vector3f());
            // 4.8 behind the tip is 0.6 from the handles; the point 1.6 below stands 1.55 lower,
            // within the 3.2 and 2.5 limits, so the player counts as a pusher.
            game.player.position.set(tip.x + fx * 4.8f, tip.y + 0.05f, tip.z + fz * 4.8f);
            game.player.velocity.zero();
            game.player.yaw = (float) Math.atan2(-fx, fz);
            game.player.pitch = -0.05f;
        }
        // Prints once each time age crosses a multiple of 5 s.
        if ((int) (age / 5f) != (int) ((age + dt) / 5f)) {
            System.out.printf(Locale.ROOT, "siegeTest team=%d core=%.0f ram=%.1f/%.1f pushers=%d%n",
                    localTeam(), coreHp, ramProgress, ramTrack, pusherCount);
        }
    }
}
