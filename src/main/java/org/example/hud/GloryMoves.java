/*
 * Runs scripted finisher moves on a struck enemy, choosing a move by hash-weighted roll and
 * planning a terrain-checked flight path for it. Each started move becomes a GloryBody. tick
 * advances its elapsed time, fires its timed launch and impact events once each, drives the local
 * hero and counts stuck ticks. It removes the body shortly after the move's recovery time.
 * renderTick and render pose the target and draw streaks and rings from the same timeline.
 * fillCameraPose, cameraOverride and aimCamera derive camera poses from it, sharing cameraPose and
 * the shake blend weight with tick.
 */
package org.example.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import org.example.Localization;
import org.example.audio.Effects;
import org.example.cloth.Pose;
import org.example.render.ParticleEmitter;
import org.example.render.SparkField;
import org.example.terrain.World;
import org.joml.Vector3f;

/**
 * Glory finisher moves: plans and plays the target's flight, drives the hero
 * and the camera through it, and spawns the move's effects.
 */
final class GloryMoves {
    /**
     * Move ids double as indices into MOVE_NAMES. NONE, ORBIT and SKIP fall to the default
     * branches of the timing and availability switches, so they have zero times and are never
     * reported available.
     */
    static final int NONE = 0;
    static final int ORBIT = 1;
    static final int SKIP = 2;
    static final int BURST = 3;
    static final int SPACE = 4;
    static final int HAMMERFALL = 5;

    /**
     * Order must match the id constants; names build localization keys and log tags, and
     * readForcedMove parses them.
     */
    static final String[] MOVE_NAMES = {"none", "orbit", "skip", "burst", "space", "hammerfall"};

    /** Seconds of the opening swipe before the target is launched. */
    static final float LAUNCH_TIME = 0.16f;

    /** Total seconds a move plays, per move. */
    static float getRecoveryTime(int move) {
        // A body stays in the list until its elapsed time passes this plus 0.05 s; needsRecovery,
        // steerCamera and fillCameraPose treat this value as the end of play.
        return switch (move) {
            case BURST -> 1.15f;
            case SPACE -> 1.60f;
            case HAMMERFALL -> 1.20f;
            default -> 0f;
        };
    }

    /** Seconds into the move at which its impact happens. */
    static float getImpactTime(int move) {
        // For BURST and HAMMERFALL the target stops being posed at this moment and the ground
        // effects fire; for SPACE it equals LAUNCH_TIME.
        return switch (move) {
            case BURST -> 0.66f;
            case SPACE -> 0.16f;
            case HAMMERFALL -> 0.82f;
            default -> 0f;
        };
    }

    /**
     * The target's planned path: a rising arc from the start point, optionally
     * shifted sideways by an offset to get around a low ceiling.
     */
    static final class GloryPath {
        /**
         * start is where the target is seated; offset is the horizontal detour, zero when the
         * straight rise has enough room; clearGround gates SPACE and clearSpace gates HAMMERFALL.
         */
        final Vector3f start = new Vector3f();
        final Vector3f offset = new Vector3f();
        float height;
        boolean clearGround;
        boolean clearSpace;
        /** Open headroom above the hero's landing spot. */
        float clearance;

        /**
         * Position = start + t·offset, lifted by height·(1−(1−t)²), an ease-out rise that keeps
         * climbing to the full height at t = 1. For example, t = 0.5 gives 75 % of height and half
         * the offset. Clamping keeps out-of-range progress on the endpoints.
         */
        Vector3f sample(float t, Vector3f out) {
            t = Math.clamp(t, 0f, 1f);
            return out.set(start).fma(t, offset).add(0f, height * (1f - (1f - t) * (1f - t)), 0f);
        }

        /**
         * The arc's end: start plus the full offset, raised by the full height.
         */
        Vector3f sample(Vector3f out) {
            return sample(1f, out);
        }
    }

    /**
     * Can a body of the enemy's shape stand here? The center and four sides are
     * probed at the feet, the middle and the head.
     */
    private static boolean isClearAt(World world, float x, float y, float z, float halfHeight, float radius) {
        // Three heights times five points gives fifteen solid-block probes; the first solid one
        // returns false.
        for (float dy : new float[]{
                -halfHeight * 0.85f, 0f, halfHeight * 0.85f}) {
            if (world.isSolid(x, y + dy, z)) {
                return false;
            }
            if (world.isSolid(x + radius, y + dy, z) || world.isSolid(x - radius, y + dy, z)
                    || world.isSolid(x, y + dy, z + radius) || world.isSolid(x, y + dy, z - radius)) {
                return false;
            }
        }
        return true;
    }

    /** Samples an offset arc in steps of about 0.25 m; true when the body fits everywhere along it. */
    private static boolean isPathClear(World world, Vector3f from, Vector3f delta, float lift,
                                       float halfHeight, float radius) {
        // At least six samples; for example a 2.5 m detour with a 6 m lift gives (2.5+6)/0.25 =
        // 34. Sampling starts at i = 1, so the start itself is not tested here, and the lift uses
        // the same ease-out as GloryPath.sample, so this tests the exact curve that sample later
        // follows.
        int n = Math.max(6, (int) ((delta.length() + lift) / 0.25f));
        for (int i = 1; i <= n; i++) {
            float t = (float) i / n;
            float y = from.y + lift * (1f - (1f - t) * (1f - t));
            if (!isClearAt(world, from.x + delta.x * t, y, from.z + delta.z * t, halfHeight, radius)) {
                return false;
            }
        }
        return true;
    }

    /** Meters of open headroom above {@code from}, in 0.25 m steps up to {@code max}. */
    private static float probeGroundHeight(World world, Vector3f from, float halfHeight,
                                           float radius, float max) {
        // The result is a multiple of 0.25 no greater than max; it is 0 when even the first step
        // up is blocked.
        float rise = 0f;
        while (rise + 0.25f <= max && isClearAt(world, from.x, from.y + rise + 0.25f, from.z, halfHeight, radius)) {
            rise += 0.25f;
        }
        return rise;
    }

    /**
     * Plans the target's flight from the contact point and measures the
     * headroom above the hero's landing spot {@code delta}.
     */
    static GloryPath planGlory(World world, Enemy enemy, Vector3f from, Vector3f delta) {
        // Seats the start, raises it until the body fits, measures straight-up headroom, then
        // looks for a sideways detour. It then flags the arc end for SPACE and HAMMERFALL and
        // measures hero headroom at delta.
        GloryPath p = new GloryPath();
        float halfHeight = enemy.hitbox.halfHeight;
        // Probes use half the scaled radius capped at 0.8 m, so large enemies are tested with a
        // narrower body than their hitbox.
        float radius = Math.min(0.8f, enemy.hitbox.radius * enemy.hitbox.scale * 0.5f);
        p.start.set(from);
        // An enemy close above or sunk into the ground gets its feet seated on it.
        float ground = world.groundAt(from.x, from.y + 0.5f, from.z);
        // A ground value at or below −100 is treated as no floor found. Seating puts the feet 0.05
        // m above the floor.
        if (ground > -100f && from.y - halfHeight < ground && from.y - ground < halfHeight + 1.5f) {
            p.start.y = ground + halfHeight + 0.05f;
        }
        // Nudge upwards while the body does not fit at the start.
        for (int i = 0; i < 12 && !isClearAt(world, p.start.x, p.start.y, p.start.z, halfHeight, radius); i++) {
            p.start.y += 0.25f;
        }
        // Headroom straight up, probed up to 7 m, becomes the default arc height with no offset.
        float straight = probeGroundHeight(world, p.start, halfHeight, radius, 7f);
        p.height = straight;
        p.offset.zero();
        // A low ceiling: try sideways detours in eight directions that allow a higher arc.
        if (straight < 3.5f) {
            float bestHeight = straight;
            for (int i = 0; i < 8; i++) {
                double heading = i * Math.PI / 4.0;
                Vector3f off = new Vector3f((float) Math.cos(heading) * 2.5f, 0f,
                        (float) Math.sin(heading) * 2.5f);
                for (float lift = 6f; lift > bestHeight + 0.25f; lift -= 0.5f) {
                    if (isPathClear(world, p.start, off, lift, halfHeight, radius)) {
                        bestHeight = lift;
                        p.offset.set(off);
                        p.height = lift;
                        break;
                    }
                }
            }
        }
        // Clear ground: the arc's end is above the terrain top and open sky lies above it.
        Vector3f landing = p.sample(new Vector3f());
        // The arc end must sit above the column's top terrain and be at least 3 m high. The loop
        // then looks 1 to 39 m above it for any solid block, which clears the flag.
        p.clearGround = world.topHeightAt(landing.x, landing.z) < landing.y - halfHeight
                && p.height >= 3f;
        for (float dy = 1f; p.clearGround && dy < 40f; dy += 1f) {
            if (world.isSolid(landing.x, landing.y + dy, landing.z)) {
                p.clearGround = false;
            }
        }
        // HAMMERFALL needs at least 3.2 m more body headroom at the arc end, probed to 3.4 m.
        p.clearSpace = p.height >= 3f && probeGroundHeight(world, landing, halfHeight, radius, 3.4f) >= 3.2f;
        // Headroom for a hero-sized body (half height 0.9, radius 0.35) centred 0.95 m above the
        // landing spot, up to 6 m. It caps the hero's BURST hop and SPACE rise in bodyPosition.
        p.clearance = probeGroundHeight(world, new Vector3f(delta).add(0f, 0.95f, 0f), 0.9f, 0.35f, 6f);
        return p;
    }

    /**
     * State of one move playing on one target; the list holds at most one per target because
     * startGlory reuses an existing body.
     */
    static final class GloryBody {
        /** Chosen move, an index into {@link #MOVE_NAMES}. */
        int move;
        final int ownerId;
        final Enemy target;
        final Vector3f contact;
        final Vector3f facing;
        final Vector3f heroStart;
        final Vector3f landing = new Vector3f();
        final Vector3f side = new Vector3f();
        final long seed;
        final boolean local;
        final GloryPath path;
        final float groundY;
        /**
         * Seconds since start, advanced only by tick; every pose, event and camera function reads
         * the timeline from it.
         */
        float elapsed;
        /**
         * One bit per timed event: bit 0 is the launch, and bits 1 and 2 are move-specific;
         * fireOnce sets them.
         */
        int firedMask;
        /**
         * Bit 0 is set once applyStomp has applied the BURST stomp.
         */
        int slamFlags;
        /** An impact puff still due once the move's impact time passes. */
        boolean pendingPuff;
        /**
         * Preferred camera shoulder, ±1; aimCamera flips it when only the other side has room.
         */
        float sideSign;
        /** False once the target went back to ordinary simulation. */
        boolean active = true;
        /** Started by this machine's own strike (not by a dispatch or a push). */
        boolean owned;

        GloryBody(int move, int ownerId, Enemy target, Vector3f contact, Vector3f facing,
                  Vector3f heroStart, boolean local, World world) {
            this.move = move;
            this.ownerId = ownerId;
            this.target = target;
            this.contact = new Vector3f(contact);
            // Flattened to horizontal; a near-zero facing falls back to +Z so normalize never
            // divides by zero.
            this.facing = new Vector3f(facing.x, 0f, facing.z);
            if (this.facing.lengthSquared() < 1e-4f) {
                this.facing.set(0f, 0f, 1f);
            }
            this.facing.normalize();
            this.heroStart = new Vector3f(heroStart);
            this.local = local;
            // Derived only from target serial id, owner id and move, so equal inputs give equal
            // seeds.
            seed = ChunkUtil.hash(target.serialId * 2654435761L + ownerId * 131L + move);
            // facing × up is horizontal and perpendicular to the facing; for facing +Z it is −X.
            side.set(this.facing).cross(0f, 1f, 0f).normalize();
            // Seeded choice of the starting camera shoulder.
            sideSign = ChunkUtil.hashFloat(seed, 9) < 0.5f ? -1f : 1f;
            // The landing spot must be known first, because planGlory measures hero headroom
            // there; groundY is the hero's ground height for onGround checks.
            landing.set(findLandingSpot(target, contact, this.facing, heroStart, world));
            groundY = landing.y;
            path = planGlory(world, target, contact, landing);
        }

        float getHalfHeight() {
            return target.hitbox.halfHeight;
        }
    }

    /**
     * The hero's landing spot: on the floor behind the target. Falls back to the
     * hero's start when no floor is near or the way there is blocked.
     */
    static Vector3f findLandingSpot(Enemy target, Vector3f contact, Vector3f facing,
                                    Vector3f fallback, World world) {
        // Distance behind the contact: 0.7 of the scaled radius plus 0.85 m; radius 1 at scale 1
        // gives 1.55 m.
        float column = target.hitbox.radius * target.hitbox.scale * 0.7f + 0.85f;
        Vector3f candidate = new Vector3f(contact).fma(-column, facing);
        // The floor is searched from 1.2 m above the hero's start. It is rejected when none is
        // found or when it lies more than 1 m above or below the hero's start height.
        float floorY = world.groundAt(candidate.x, fallback.y + 1.2f, candidate.z);
        if (floorY < -100f || Math.abs(floorY - fallback.y) > 1.0f) {
            return new Vector3f(fallback);
        }
        candidate.y = floorY;
        // Solid space on the way from the hero's start means give up.
        for (int i = 0; i <= 8; i++) {
            float s = i / 8f;
            float rx = fallback.x + (candidate.x - fallback.x) * s;
            float ry = fallback.y + (candidate.y - fallback.y) * s;
            float rz = fallback.z + (candidate.z - fallback.z) * s;
            if (world.isSolid(rx, ry + 0.3f, rz) || world.isSolid(rx, ry + 1f, rz)
                    || world.isSolid(rx, ry + 1.7f, rz)) {
                return new Vector3f(fallback);
            }
        }
        return candidate;
    }

    /** Every playing body; finished ones are removed. */
    final List<GloryBody> bodies = new ArrayList<>();
    /**
     * Despite its name, every put and get here is keyed by owner id; it holds each owner's last
     * move for the no-repeat rule.
     */
    private final Map<Integer, Integer> moveByTarget = new TreeMap<>();
    /**
     * Per owner, the elapsed time seen by the previous fillCameraPose call, used to detect cue
     * crossings.
     */
    private final Map<Integer, Float> lastTimes = new TreeMap<>();
    /**
     * Fixed seed; used only for the hammerfall trail spray in render.
     */
    private final Random rng = new Random(397543L);
    private final Vector3f tmpPos = new Vector3f();
    private final Vector3f tmpVel = new Vector3f();
    /**
     * The glory camera blend weight from 0 to 1, eased in tick; blendCamera mixes by its
     * smoothstep and isCameraBlending compares it to 0.3.
     */
    private float shake;

    /**
     * {eye x, y, z, yaw, pitch}, written by aimCamera and read by blendCamera.
     */
    private final float[] cameraPose = new float[5];
    /**
     * Whether aimCamera found a camera spot for the current local body.
     */
    private boolean cameraActive;
    /** Test probe: body ticks spent inside solid space. */
    static int stuckHits;
    /**
     * Incremented by tick for each body tick still before its recovery time.
     */
    static int activeTicks;
    /** Glory bodies started. */
    static int totalMoves;

    GloryMoves(Game game) {
        this.game = game;
    }
    private final Game game;

    /**
     * cameraPose and cameraActive are left as they are; with activeBody cleared, the next local
     * body re-aims at full strength.
     */
    void reset() {
        bodies.clear();
        activeBody = null;
        moveByTarget.clear();
        lastTimes.clear();
        shake = 0f;
    }

    /**
     * The choice is hash-deterministic and avoids immediate repeats; weapons and
     * hero character bias the odds.
     */
    int chooseMove(Enemy target, int ownerId, Hero hero, Game.Weapon weapon, Vector3f contact,
                           Vector3f facing, Vector3f heroStart) {
        // The path is planned here only to read move availability; startGlory later plans again
        // inside the GloryBody constructor.
        GloryPath path = planGlory(game.world, target, contact,
                findLandingSpot(target, contact, facing, heroStart, game.world));
        // A move pinned by system property overrides choice and weighting.
        if (FORCED_MOVE > 0 && isMoveAvailable(FORCED_MOVE, path)) {
            return FORCED_MOVE;
        }
        // BURST always weighs 3; SPACE and HAMMERFALL weigh 3 only when the path allows them.
        // NONE, ORBIT and SKIP keep weight 0, so the roll can never return them.
        int[] weights = new int[MOVE_NAMES.length];
        weights[BURST] = 3;
        if (isMoveAvailable(SPACE, path)) {
            weights[SPACE] = 3;
        }
        if (isMoveAvailable(HAMMERFALL, path)) {
            weights[HAMMERFALL] = 3;
        }
        // A null hero uses the empty name, which hits the default branch.
        String name = hero != null ? hero.name() : "";
        switch (name) {
            case "BROKK", "ULF" -> weights[HAMMERFALL] *= 2;
            case "SIGRUN", "HILDA" -> weights[SPACE] *= 2;
            default -> {
            }
        }
        if (weapon == Game.Weapon.MJOLNIR || weapon == Game.Weapon.GREATAXE) {
            weights[HAMMERFALL] *= 2;
        }
        // Example: weights {0,0,0,3,0,6} with last HAMMERFALL: the sum 9 exceeds 6, so HAMMERFALL
        // is zeroed and only BURST can roll. With only BURST weighted and last BURST, the sum
        // equals its weight, so BURST stays.
        Integer last = moveByTarget.get(ownerId);
        if (last != null && last < weights.length && sum(weights) > weights[last]) {
            weights[last] = 0; // never the same move twice running, when anything else rolls
        }
        int total = sum(weights);
        // The last move enters the seed, so a repeat strike on the same target rolls differently
        // after the previous move changed.
        long seed = ChunkUtil.hash(target.serialId * 2654435761L
                + (long) ownerId * 7919 + (last == null ? 0 : last));
        // A cumulative walk; for example roll 5 over {0,0,0,3,3,3} gives 5−3 = 2 at BURST, then
        // 2−3 < 0 at SPACE.
        int roll = (int) (ChunkUtil.hashFloat(seed, 1) * total);
        for (int m = 0; m < weights.length; m++) {
            roll -= weights[m];
            if (roll < 0) {
                return m;
            }
        }
        // Reached only when the roll never went negative, for example when the scaled roll equals
        // the total.
        return BURST;
    }

    /**
     * Availability comes only from the planned path's flags; BURST always fits.
     */
    private static boolean isMoveAvailable(int move, GloryPath path) {
        return switch (move) {
            case BURST -> true;
            case SPACE -> path.clearGround;
            case HAMMERFALL -> path.clearSpace;
            default -> false;
        };
    }

    private static int sum(int[] weights) {
        int total = 0;
        for (int w : weights) {
            total += w;
        }
        return total;
    }

    /** Move pinned through the cragnarok.gloryMove system property, or NONE. */
    private static final int FORCED_MOVE = readForcedMove();

    /**
     * Static fields initialise in textual order, so MOVE_NAMES is ready when this runs. Matching
     * trims the value and ignores case; unknown names and "none" give NONE, which chooseMove
     * treats as not pinned.
     */
    private static int readForcedMove() {
        String forced = System.getProperty("cragnarok.gloryMove");
        if (forced == null) {
            return NONE;
        }
        for (int m = 0; m < MOVE_NAMES.length; m++) {
            if (MOVE_NAMES[m].equalsIgnoreCase(forced.trim())) {
                return m;
            }
        }
        return NONE;
    }

    GloryBody startGlory(int move, int ownerId, Enemy target, Vector3f contact,
                                 Vector3f facing, Vector3f heroStart) {
        // One body per target: a repeated start keeps the elapsed time, fired events and planned
        // path, and only swaps the move.
        GloryBody existing = findBody(target);
        if (existing != null) {
            // Already playing for this target: only the move is updated.
            existing.move = move;
            // Negative owner ids are not recorded for the no-repeat rule.
            if (ownerId >= 0) {
                moveByTarget.put(ownerId, move);
            }
            return existing;
        }
        // Only the local player's body drives the hero and the camera.
        boolean local = ownerId == game.localPlayerId();
        GloryBody body = new GloryBody(move, ownerId, target, contact, facing, heroStart,
                local, game.world);
        // Fall back to BURST when the chosen move has no room here.
        if (!isMoveAvailable(body.move, body.path)) {
            body.move = BURST;
        }
        bodies.add(body);
        totalMoves++;
        // Clearing lastTimes makes fillCameraPose skip cue detection on its first call for this
        // owner, so an old time cannot produce a false crossing.
        moveByTarget.put(ownerId, body.move);
        lastTimes.remove(ownerId);
        if (local) {
            game.showMessage(Localization.rawText("glory.move." + MOVE_NAMES[body.move]), false);
            game.cameraKick = 1.2f;
            game.fovKick -= 4f;
            MpTestBot.log("glory_move " + MOVE_NAMES[body.move]);
            WaveLog.logEvent(game, "glory-" + MOVE_NAMES[body.move]);
        }
        game.playSound(Effects.SoundEvent.GLORY_WHOOSH, contact, 0.9f, 0.9f);
        return body;
    }

    /**
     * Matching is by object identity, not serial id.
     */
    GloryBody findBody(Enemy target) {
        for (GloryBody body : bodies) {
            if (body.target == target) {
                return body;
            }
        }
        return null;
    }

    /** True while this enemy is still driven by a glory move. */
    boolean hasActiveBody(Enemy target) {
        for (GloryBody body : bodies) {
            if (body.target == target && body.active) {
                return true;
            }
        }
        return false;
    }

    /** True while the local player's glory move is still playing. */
    boolean needsRecovery() {
        for (GloryBody body : bodies) {
            if (body.local && body.elapsed < getRecoveryTime(body.move)) {
                return true;
            }
        }
        return false;
    }

    // ---- pose and sampling ----------------------------------------------

    private static float smoothstep(float t) {
        t = Math.clamp(t, 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    /**
     * Fraction of the way from from to to, clamped to [0, 1]; every call here passes to > from.
     */
    private static float progress(float time, float from, float to) {
        return Math.clamp((time - from) / (to - from), 0f, 1f);
    }

    /** The hero's position: eases from its start to the landing spot, then follows the move. */
    Vector3f bodyPosition(GloryBody body, float time, Vector3f out) {
        // Over the first 0.12 s the hero eases from its start to the landing spot; at 0.06 s it is
        // halfway.
        out.set(body.heroStart).lerp(body.landing, smoothstep(time / 0.12f));
        GloryPath path = body.path;
        switch (body.move) {
            case BURST -> {
                // The hop is a parabola 4t(1−t) over 0.30 to 1.02 s, peaking at 0.66 s, BURST's
                // impact time. Example: height 5 and clearance 6 give lift min(6, 3.4) = 3.4 m at
                // the peak.
                float lift = Math.min(path.clearance, Math.max(0f, path.height - 1.6f));
                float t = progress(time, 0.30f, 1.02f);
                out.y += lift * 4f * t * (1f - t);
            }
            case SPACE -> {
                // One sine hump over 0.16 to 0.55 s, peaking near 0.355 s, at most 1.2 m and never
                // above the measured clearance.
                float rise = time < LAUNCH_TIME ? 0f
                        : (float) Math.sin(Math.PI * progress(time, LAUNCH_TIME, 0.55f)) * Math.min(1.2f, path.clearance);
                out.y += rise;
            }
            case HAMMERFALL -> {
                // eye is the arc end raised by half height plus 0.25 m and pulled 0.35 m back
                // along the facing; windupEye is the same offset at the path start. tmpVel serves
                // as scratch for eye.
                Vector3f eye = path.sample(tmpVel).add(0f, body.getHalfHeight() + 0.25f, 0f);
                eye.fma(-0.35f, body.facing);
                Vector3f windupEye = new Vector3f(path.start)
                        .add(0f, body.getHalfHeight() + 0.25f, 0f)
                        .fma(-0.35f, body.facing);
                // From 0.22 to 0.6 s the hero blends toward the matching arc point with weight
                // smoothstep(3t), which reaches 1 at t = 1/3, about 0.347 s; from then the hero
                // rides the arc.
                if (time >= 0.22f && time < 0.6f) {
                    float t = progress(time, 0.22f, 0.6f);
                    out.lerp(path.sample(t, new Vector3f())
                            .add(0f, body.getHalfHeight() + 0.25f, 0f)
                            .fma(-0.35f, body.facing), smoothstep(t * 3f));
                } else if (time >= 0.6f && time < getImpactTime(HAMMERFALL)) {
                    // The slam: a fast fall back down the arc.
                    float t = progress(time, 0.62f, getImpactTime(HAMMERFALL));
                    // Held at the top between 0.60 and 0.62 s, then descends by 1 − t², an
                    // accelerating fall that reaches the arc start at impact.
                    if (time < 0.62f) {
                        out.set(eye);
                    } else {
                        out.set(path.sample(1f - t * t, new Vector3f())
                                .add(0f, body.getHalfHeight() + 0.25f, 0f)
                                .fma(-0.35f, body.facing));
                    }
                } else if (time >= getImpactTime(HAMMERFALL)) {
                    // From impact to 0.98 s the hero moves in a straight line from windupEye to
                    // the landing spot; after that t stays 1 and it rests there. Before 0.22 s no
                    // branch applies, so only the opening ease counts.
                    float t = progress(time, getImpactTime(HAMMERFALL), 0.98f);
                    out.set(windupEye).lerp(body.landing, t);
                    out.y = windupEye.y + (body.landing.y - windupEye.y) * t;
                }
            }
            default -> {
            }
        }
        return out;
    }

    /** The target's pose for the move; false once the move no longer drives the body. */
    private boolean bodyPose(GloryBody body, float time, Vector3f out, float[] rotOut) {
        // Only slots 0 (lean) and 1 (pitch) are read by the shown callers.
        rotOut[0] = rotOut[1] = 0f; // lean, pitch
        rotOut[2] = rotOut[3] = 1f;
        GloryPath path = body.path;
        // Every move, SPACE included, first pulls the target from the contact point to the seated
        // start while it leans back to −0.3.
        if (time < LAUNCH_TIME) {
            out.set(path.start).lerp(body.contact, 1f - smoothstep(time / LAUNCH_TIME));
            rotOut[0] = -0.3f * smoothstep(time / LAUNCH_TIME);
            return true;
        }
        switch (body.move) {
            // SPACE releases the target at launch in applyEvents, so after that it is never posed.
            case SPACE -> {
                return false;
            }
            case BURST -> {
                if (time >= getImpactTime(BURST)) {
                    return false;
                }
                // The whole arc is climbed between 0.16 and 0.60 s; the target then hangs at the
                // top until impact. It spins 9 rad/s in lean and 4 rad/s in pitch, so at 0.6 s
                // lean is 3.96.
                path.sample(progress(time, LAUNCH_TIME, 0.60f), out);
                rotOut[0] = (time - LAUNCH_TIME) * 9f;
                rotOut[1] = (time - LAUNCH_TIME) * 4f;
                return true;
            }
            case HAMMERFALL -> {
                if (time >= getImpactTime(HAMMERFALL)) {
                    return false;
                }
                // Rises until 0.55 s, holds at the top until 0.62 s, then falls by 1 − t² exactly
                // as the hero does in bodyPosition.
                if (time < 0.62f) {
                    path.sample(progress(time, LAUNCH_TIME, 0.55f), out);
                } else {
                    float t = progress(time, 0.62f, getImpactTime(HAMMERFALL));
                    path.sample(1f - t * t, out);
                }
                // Lean is frozen at 3.1 and pitch at 0 during the fall.
                rotOut[0] = time < 0.62f ? (time - LAUNCH_TIME) * 8f : 3.1f;
                rotOut[1] = time < 0.62f ? (time - LAUNCH_TIME) * 3f : 0f;
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    // ---- ticking ---------------------------------------------------------

    void tick(float dt) {
        // A zero or negative step changes nothing, so no event or timer moves.
        if (dt <= 0f) {
            return;
        }
        // Rings age here and are dropped after 0.45 s, the same span render divides by for its
        // fade.
        for (int i = shockwaves.size() - 1; i >= 0; i--) {
            float[] s = shockwaves.get(i);
            s[3] += dt;
            if (s[3] > 0.45f) {
                shockwaves.remove(i);
            }
        }
        Vector3f scratch = new Vector3f();
        float[] rot = new float[4];
        // Walking backwards keeps indices valid while finished bodies are removed.
        for (int i = bodies.size() - 1; i >= 0; i--) {
            GloryBody body = bodies.get(i);
            float before = body.elapsed;
            body.elapsed += dt;
            // Events see the whole (before, after] span, so a crossing fires even when one large
            // step jumps past it.
            applyEvents(body, before, body.elapsed);
            if (body.local) {
                steerCamera(body);
            }
            // Count ticks where the target or the hero ends up inside solid space.
            if (body.elapsed < getRecoveryTime(body.move)) {
                activeTicks++;
                // The hero test runs whenever the target test does not report stuck, including
                // when the target is released or unposed. It probes 1 m above the hero's position.
                if (body.active && bodyPose(body, body.elapsed, scratch, rot)
                        && game.world.isSolid(scratch.x, scratch.y, scratch.z)) {
                    stuckHits++;
                    if (SpectacleController.TEST_SCRIPT != null) {
                        System.out.printf(Locale.ROOT,
                                "glory_stuck body %s t=%.2f at %.2f,%.2f,%.2f s=%.2f,%.2f,%.2f h=%.2f%n",
                                MOVE_NAMES[body.move], body.elapsed,
                                scratch.x, scratch.y, scratch.z,
                                body.path.start.x, body.path.start.y, body.path.start.z,
                                body.path.height);
                    }
                } else if (game.world.isSolid(bodyPosition(body, body.elapsed, scratch).x,
                        scratch.y + 1.0f, scratch.z)) {
                    stuckHits++;
                    if (SpectacleController.TEST_SCRIPT != null) {
                        System.out.printf(Locale.ROOT,
                                "glory_stuck hero %s t=%.2f at %.2f,%.2f,%.2f hero=%.2f,%.2f,%.2f start=%.2f,%.2f,%.2f%n",
                                MOVE_NAMES[body.move], body.elapsed,
                                scratch.x, scratch.y, scratch.z,
                                body.landing.x, body.landing.y, body.landing.z,
                                body.heroStart.x, body.heroStart.y, body.heroStart.z);
                    }
                }
            }
            // Removal waits 0.05 s past recovery. A live target still marked active but missing
            // from the enemy list is marked inactive first.
            if (body.elapsed >= getRecoveryTime(body.move) + 0.05f) {
                if (body.local) {
                    lookAlongBody(body);
                }
                if (!body.target.dead && body.active && !game.enemies.contains(body.target)) {
                    body.active = false;
                }
                bodies.remove(i);
            }
        }
        // Ease the camera blend towards the local move's camera.
        float want = 0f;
        for (GloryBody body : bodies) {
            if (body.local && cameraActive) {
                want = body.elapsed < getRecoveryTime(body.move) - 0.16f ? 1f : 0f;
            }
        }
        shake += (want - shake) * Math.min(1f, dt * (want > shake ? 16 : 20));
        // Snaps to exactly 0 so blendCamera and cameraOverride stop overriding.
        if (want == 0f && shake < 0.01f) {
            shake = 0f;
        }
    }

    // ---- gameplay events ------------------------------------------------

    private static boolean crossed(float before, float after, float time) {
        // Half-open span: a time equal to before does not fire, and one equal to after does.
        return before < time && after >= time;
    }

    /**
     * The mask bit keeps an event from firing twice, even if elapsed were set back.
     */
    private boolean fireOnce(GloryBody body, int bit, float before, float after, float time) {
        if ((body.firedMask & 1 << bit) == 0 && crossed(before, after, time)) {
            body.firedMask |= 1 << bit;
            return true;
        }
        return false;
    }

    private void applyEvents(GloryBody body, float before, float after) {
        Vector3f scratch = new Vector3f();
        GloryPath path = body.path;
        // The launch slam sits 0.4 m behind and 0.1 m below the start.
        if (fireOnce(body, 0, before, after, LAUNCH_TIME)) {
            spawnSlam(body, new Vector3f(path.start).fma(-0.4f, body.facing).add(0f, -0.1f, 0f), 1f);
            game.playSound(Effects.SoundEvent.LAUNCH, path.start, 1f, 0.8f);
            // SPACE leaves the timeline here: the target is released toward the arc end. The
            // direction is 0.9 of that unit direction plus 0.12 of the facing and 0.1 up,
            // renormalised, at 20 m/s. Example: straight up with facing +Z gives about (0, 0.993,
            // 0.119).
            if (body.move == SPACE) {
                body.active = false;
                Vector3f dir = path.sample(new Vector3f()).sub(path.start);
                // Guards a zero-length direction when the arc end equals the start.
                if (dir.lengthSquared() < 1e-3f) {
                    dir.set(0f, 1f, 0f);
                }
                dir.normalize().mul(0.9f).add(body.facing.x * 0.12f, 0.1f, body.facing.z * 0.12f).normalize();
                launchBody(body, new Vector3f(path.start), dir.mul(20f));
            }
        }
        switch (body.move) {
            case BURST -> {
                // Bit 1 is a whoosh at the arc top just before impact.
                if (fireOnce(body, 1, before, after, 0.58f)) {
                    game.playSound(Effects.SoundEvent.GLORY_WHOOSH, path.sample(scratch), 1f, 1.2f);
                }
                // At impact, a streak runs from 1.5 m above the hero to the arc end, where the
                // blasts and bursts go off. The target is then thrown from there along the facing
                // at 20 and upward at 60.
                if (fireOnce(body, 2, before, after, getImpactTime(BURST))) {
                    Vector3f ground = path.sample(new Vector3f());
                    Vector3f puff = bodyPosition(body, getImpactTime(BURST),
                            new Vector3f()).add(0f, 1.5f, 0f);
                    bursts.add(new float[]{puff.x, puff.y, puff.z, ground.x, ground.y, ground.z, 0f});
                    game.shockwaves.spawn(ground, 4.2f);
                    game.particles.spawnBurst(ground.x, ground.y, ground.z, 40, 16f, 0.6f, 0.4f, 0xFF8A20, 1f, -2f);
                    game.particles.spawnBurst(ground.x, ground.y, ground.z, 26, 11f, 0.45f, 0.32f, 0xFFD050, 1f, -1f);
                    SparkField.spawnBurst(ground.x, ground.y, ground.z, 24f, 0xFFD8A0, 6f, 0.5f);
                    shockwaves.add(new float[]{ground.x, ground.y, ground.z, 0f, 2.2f, 0f});
                    game.playSound(Effects.SoundEvent.EXPLOSION_BIG, ground, 1f, 1f);
                    game.playSound(Effects.SoundEvent.GLORY_SLAM, ground, 0.9f, 1.1f);
                    launchBody(body, ground, new Vector3f(body.facing).mul(20f).add(0f, 60f, 0f));
                    applyImpactShake(body, 1.1f);
                    if (body.local) {
                        game.audio.concuss(0.5f);
                    }
                }
            }
            case HAMMERFALL -> {
                // At 0.62 s the fall begins with a slam 0.5 m above the arc end.
                if (fireOnce(body, 1, before, after, 0.62f)) {
                    Vector3f at = path.sample(new Vector3f()).add(0f, 0.5f, 0f);
                    spawnSlam(body, at, 1.2f);
                    game.playSound(Effects.SoundEvent.METEOR_WHOOSH, at, 1f, 1.3f);
                }
                // At impact the thud sits at the feet of the seated start, and the target is
                // thrown straight up at 70 from 0.2 m above it.
                if (fireOnce(body, 2, before, after, getImpactTime(HAMMERFALL))) {
                    Vector3f at = new Vector3f(path.start).add(0f, -body.getHalfHeight(), 0f);
                    spawnThud(body, at, 1.3f);
                    SparkField.spawnBurst(at.x, at.y + 0.5f, at.z, 10f * 0.45f, 0xFFE0B0, 3f * 0.45f, 0.3f);
                    launchBody(body, new Vector3f(path.start).add(0f, 0.2f, 0f), new Vector3f(0f, 70f, 0f));
                }
            }
            default -> {
            }
        }
    }

    /** Slam effects: sound, sparks, a shockwave ring and a spray around the facing. */
    private void spawnSlam(GloryBody body, Vector3f at, float scale) {
        // Flag 0 in the ring entry makes render draw a glow. The 24 spray particles are evenly
        // spaced at 12 m/s in the vertical plane through side and up.
        game.playSound(Effects.SoundEvent.GLORY_SLAM, at, 1f, 1f);
        SparkField.spawnBurst(at.x, at.y, at.z, 12f, 0xFFF0D0, 3.5f, 0.2f);
        shockwaves.add(new float[]{at.x, at.y, at.z, 0f, scale, 0f});
        for (int i = 0; i < 24; i++) {
            double angle = i * Math.PI * 2 / 24;
            float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
            game.particles.spawnSpray(at.x, at.y, at.z,
                    body.side.x * c * 12f, s * 12f, body.side.z * c * 12f,
                    0.25f, 0.14f, i % 2 == 0 ? 0xFFFFFF : 0xFFF0C8, 1f, 0f, 4f);
        }
        applyImpactShake(body, 0.7f * scale);
        if (body.local) {
            game.camera.shake(0.06f);
            game.audio.concuss(0.5f);
        }
    }

    /**
     * Landing impact: sounds, sparks and a shockwave; outside cutscenes it also
     * throws dust, blasts and damages and shoves nearby enemies.
     */
    private void spawnThud(GloryBody body, Vector3f at, float scale) {
        // Flag 1 in the ring entry makes render draw a flare. Both spark bursts use fixed base
        // sizes; the first scales by 0.8·scale capped at 1.
        game.playSound(Effects.SoundEvent.GLORY_SLAM, at, 1f, 0.9f);
        game.playSound(Effects.SoundEvent.BODY_THUD, at, 1f, 0.75f);
        SparkField.spawnBurst(at.x, at.y + 0.5f, at.z, 10f * Math.min(1f, 0.8f * scale), 0xFFE0B0, 3f * Math.min(1f, 0.8f * scale), 0.3f);
        shockwaves.add(new float[]{at.x, at.y + 0.1f, at.z, 0f, scale, 1f});
        SparkField.spawnBurst(at.x, at.y + 1f, at.z, 10f, 0xFFE0B0, 3f, 0.25f);
        applyImpactShake(body, 0.9f * scale);
        if (body.local) {
            game.camera.shake(0.07f);
        }
        // During cutscenes only the sound, sparks, ring and shake apply.
        if (!game.camera.isCutscene()) {
            game.damageSource = 64;
            game.shockwaves.spawn(new Vector3f(at).add(0f, -0.2f, 0f), 1.35f * scale, 2);
            game.shockwaves.burst(at, at, 1.6f, 10f, new Vector3f(0f, 7f, 0f), 8);

            // Bystanders within 4.5 m take 40 scaled damage, excluding the move's own target and
            // dead enemies.
            for (Enemy bystander : game.enemies) {
                if (bystander.dead || bystander == body.target) {
                    continue;
                }
                if (bystander.position.distance(at) > 4.5f) {
                    continue;
                }
                Vector3f dir = CombatResolver.directionTo(at, bystander.position);
                game.combat.damageMobScaled(bystander, 40f, new Vector3f(dir).mul(2f), 1.2f);
                // Heavier enemies are shoved less.
                float lofted = 10f / (float) Math.sqrt(bystander.hitbox.getWeight());
                bystander.velocity.fma(lofted, dir).add(0f, 6f, 0f);
            }
        }
    }

    /** Releases the target from the move and kills it with the given launch velocity. */
    private void launchBody(GloryBody body, Vector3f from, Vector3f velocity) {
        // Clearing active first stops renderTick and hasActiveBody from driving the target. The
        // knockback is 2.5 times the passed velocity, while the enemy's own velocity is cleared.
        body.active = false;
        Enemy enemy = body.target;
        enemy.position.set(from);
        enemy.knockback.set(velocity).mul(2.5f);
        enemy.velocity.zero();
        enemy.pitch = 0f;
        enemy.lean = 0f;
        game.combat.killMobWith(enemy, 8);
    }

    private void applyImpactShake(GloryBody body, float amount) {
        // Proximity runs from 1 at the contact to 0 at 30 m; at 15 m it is 0.5, which raises the
        // haze and scales the shake by half.
        float proximity = Math.clamp(1f - game.playerPos.distance(body.contact) / 30f, 0f, 1f);
        if (body.local || proximity > 0.3f) {
            org.example.render.PostProcessor2.haze = Math.max(org.example.render.PostProcessor2.haze, 0.9f);
        }
        game.shake += amount * (body.local ? 1f : proximity);
    }

    /** Drives the local hero along the move and keeps it facing the contact point. */
    private void steerCamera(GloryBody body) {
        // Runs only while the move plays and writes the hero's position directly.
        if (body.elapsed >= getRecoveryTime(body.move)) {
            return;
        }
        PlayerController player = game.player;
        bodyPosition(body, body.elapsed, player.position);
        // Velocity is a one-sixtieth-second backward difference; 0.05 m of movement in that step
        // gives 3 m/s. Near the start the earlier time goes negative, and the clamped ease holds
        // it at the start.
        bodyPosition(body, body.elapsed - 1f / 60f, tmpPos);
        player.velocity.set(player.position).sub(tmpPos).mul(60f);
        // Grounded when within 0.05 m of the landing spot's height, or below it.
        player.onGround = player.position.y - body.groundY < 0.05f;
        // Refreshed every tick, so invulnerability outlasts the move by up to 0.5 s.
        player.invulnerableTime = Math.max(player.invulnerableTime, 0.5f);
        Vector3f view = new Vector3f(body.contact).sub(player.position);
        // atan2(x, −z) puts yaw 0 looking toward −Z.
        player.yaw = (float) Math.atan2(view.x, -view.z);
        // Pitch decays 10 % per tick toward level and is capped at ±0.5.
        player.pitch = Math.clamp(player.pitch * 0.9f, -0.5f, 0.5f);
    }

    /** Sends the hero on along the facing once the move ends. */
    private void lookAlongBody(GloryBody body) {
        PlayerController player = game.player;
        // Replaces the hero's velocity with 1.5 m/s along the facing as control returns.
        player.velocity.set(body.facing).mul(1.5f);
        player.invulnerableTime = Math.max(player.invulnerableTime, 0.4f);
    }

    // ---- shared carriers -------------------------------------------------

    /** Emits due impact puffs and applies the burst stomp to nearby enemies once. */
    void applyStomp(float dt) {
        // Needs elapsed advanced by tick; dt is not read.
        for (GloryBody body : bodies) {
            if (body.pendingPuff && body.elapsed >= getImpactTime(body.move)) {
                body.pendingPuff = false;
                Vector3f at = body.move == BURST
                        ? body.path.sample(new Vector3f())
                        : new Vector3f(body.path.start).add(0f, 0.6f, 0f);
                game.shockwaves.spawn(at, 6f, 0);
                game.shockwaves.spawn(at, 4f, 1);
            }
            // The stomp runs once per BURST body, at or after its impact time.
            if (body.move != BURST || (body.slamFlags & 1) != 0) {
                continue;
            }
            if (body.elapsed < getImpactTime(BURST)) {
                continue;
            }
            body.slamFlags |= 1;
            // The stomp point is the arc end, the same point applyEvents uses for the BURST blast.
            Vector3f slam = body.path.sample(new Vector3f());
            game.damageSource = 64;
            for (Enemy bystander : game.enemies) {
                if (bystander.dead || bystander == body.target) {
                    continue;
                }
                // Wider and harder than the thud: 7 m, 80 damage, and a shove of 14/√weight plus 5
                // m/s up.
                if (bystander.position.distance(slam) > 7f) {
                    continue;
                }
                Vector3f dir = CombatResolver.directionTo(slam, bystander.position);
                game.combat.damageMobScaled(bystander, 80f, new Vector3f(dir).mul(3f), 1.5f);
                float lofted = 14f / (float) Math.sqrt(bystander.hitbox.getWeight());
                bystander.velocity.fma(lofted, dir).add(0f, 5f, 0f);
            }
        }
    }

    // ---- camera ----------------------------------------------------------

    /**
     * Writes the pose of the owner's playing glory move into {@code pose};
     * leaves it untouched when none is playing.
     */
    void fillCameraPose(int ownerId, Pose.CameraPose pose) {
        // When several bodies of this owner are playing, the last in the list wins.
        GloryBody body = null;
        for (GloryBody b : bodies) {
            if (b.ownerId == ownerId && b.elapsed < getRecoveryTime(b.move)) {
                body = b;
            }
        }
        if (body == null) {
            return;
        }
        float time = body.elapsed;
        bodyPosition(body, time, pose.position);
        // Same one-sixtieth-second difference as steerCamera.
        bodyPosition(body, time - 1f / 60f, tmpPos);
        pose.velocity.set(pose.position).sub(tmpPos).mul(60f);
        Vector3f aim = new Vector3f();
        float[] rot = new float[4];
        // A released target is aimed at through the arc end.
        if (!bodyPose(body, time, aim, rot)) {
            aim.set(body.path.sample(new Vector3f()));
        }
        Vector3f look = new Vector3f(aim).sub(pose.position);
        pose.yaw = (float) Math.atan2(look.x, -look.z);
        // Pitch runs from an eye 1.5 m above the pose to the aim point. Horizontal distance is
        // floored at 0.5 m, so a target 3 m straight up gives atan2(3, 0.5) ≈ 1.41 rad rather than
        // a full vertical.
        pose.pitch = (float) -Math.atan2(aim.y - (pose.position.y + 1.5f),
                Math.max(0.5f, (float) Math.hypot(look.x, look.z)));
        pose.grounded = pose.position.y - body.groundY < 0.05f;
        pose.rolling = false;
        pose.sliding = false;
        pose.charging = false;
        pose.sprinting = false;
        pose.parrying = false;
        pose.blocking = false;
        pose.striking = false;
        pose.lunging = false;
        // The fall window 0.62 to 0.82 s, matching HAMMERFALL's impact time.
        pose.slamming = body.move == HAMMERFALL && time > 0.62f && time < 0.82f;
        pose.stance = 0;
        pose.lean = 0f;
        pose.tilt = 0f;
        pose.effectKind = 0;
        // Lean ramps to 0.9 over 0.10 s before launch; from launch to 0.46 s, effect 1 plays with
        // its time starting at 0.14.
        if (time < LAUNCH_TIME) {
            pose.lean = 0.9f * smoothstep(time / 0.10f);
        } else if (time < 0.46f) {
            pose.effectKind = 1;
            pose.effectTime = 0.14f + (time - LAUNCH_TIME);
        }
        // Move-specific effects override the shared one where their windows overlap.
        switch (body.move) {
            case BURST -> {
                if (time > 0.5f && time < 0.9f) {
                    pose.effectKind = 3;
                    pose.effectTime = 0.06f + (time - 0.58f);
                }
            }
            case HAMMERFALL -> {
                if (time > 0.46f && time < 0.84f) {
                    pose.effectKind = 4;
                    pose.effectTime = 0.20f + (time - 0.46f);
                }
            }
            default -> {
            }
        }
        // Launch and impact cues, when time advanced past their moments.
        Float previous = lastTimes.put(ownerId, time);
        // Cues fire only when time did not run backwards since the last call for this owner. Their
        // moments match the segment edges in bodyPosition: BURST's hop spans 0.30 to 1.02, SPACE's
        // rise 0.16 to 0.55, and HAMMERFALL's rise starts at 0.22 and its return ends at 0.98.
        if (previous != null && !(previous > time)) {
            if (body.move == BURST && crossed(previous, time, 0.30f)
                    || body.move == SPACE && crossed(previous, time, 0.16f)
                    || body.move == HAMMERFALL && crossed(previous, time, 0.22f)) {
                pose.cueLaunch = true;
            }
            if (body.move == BURST && crossed(previous, time, 1.02f)
                    || body.move == SPACE && crossed(previous, time, 0.55f)
                    || body.move == HAMMERFALL && crossed(previous, time, 0.98f)) {
                // HAMMERFALL impact cues reach 24 m, the others 12 m.
                pose.cueImpact = true;
                pose.impactRange = body.move == HAMMERFALL ? 24f : 12f;
            }
        }
    }

    /**
     * Camera overrides {eye x, y, z, yaw, pitch} for the local player's glory
     * move, or null when the ordinary camera applies.
     */
    float[] cameraOverride(Vector3f baseEye, float baseYaw, float basePitch) {
        // The last local body in the list wins.
        GloryBody body = null;
        for (GloryBody b : bodies) {
            if (b.local) {
                body = b;
            }
        }
        // With no local body the override keeps blending out from the last cameraPose until the
        // weight drops to 0.01.
        if (body == null) {
            cameraActive = false;
            return shake > 0.01f ? blendCamera(baseEye, baseYaw, basePitch) : null;
        }
        // A new body snaps the aim at full strength. The same body follows with 1 −
        // e^(−16·frameDelta), about 0.234 at 60 fps.
        if (activeBody != body) {
            activeBody = body;
            cameraActive = aimCamera(body, 1f);
        } else if (cameraActive) {
            aimCamera(body, 1f - (float) Math.exp(-game.frameDelta * 16f));
        }
        // When the first aim finds no spot, cameraActive stays false for that body, because
        // following only runs while it is true.
        if (!cameraActive) {
            return null;
        }
        return blendCamera(baseEye, baseYaw, basePitch);
    }

    /**
     * The local body the camera was last aimed for; a change triggers a full-strength aim.
     */
    private GloryBody activeBody;

    /** True while the glory camera mostly replaces the ordinary one. */
    boolean isCameraBlending() {
        return shake > 0.3f;
    }

    /**
     * k is 0 to 1; below 0.001 the base camera is used unchanged.
     */
    private float[] blendCamera(Vector3f baseEye, float baseYaw, float basePitch) {
        float k = smoothstep(shake);
        if (k < 0.001f) {
            return null;
        }
        // The yaw difference is wrapped to [−π, π] so the blend turns the short way: base 3.0 with
        // pose −3.0 gives −6.0 + 2π ≈ 0.283.
        float dyaw = cameraPose[3] - baseYaw;
        while (dyaw > Math.PI) {
            dyaw -= (float) (Math.PI * 2);
        }
        while (dyaw < -Math.PI) {
            dyaw += (float) (Math.PI * 2);
        }
        return new float[]{
                baseEye.x + (cameraPose[0] - baseEye.x) * k,
                baseEye.y + (cameraPose[1] - baseEye.y) * k,
                baseEye.z + (cameraPose[2] - baseEye.z) * k,
                baseYaw + dyaw * k,
                basePitch + (cameraPose[4] - basePitch) * k,
        };
    }

    /**
     * Aims from 1 m above the hero toward the posed target. Returns false when neither shoulder
     * leaves 3 m of room.
     */
    private boolean aimCamera(GloryBody body, float strength) {
        float time = body.elapsed;
        Vector3f target = bodyPosition(body, time, new Vector3f()).add(0f, 1f, 0f);
        Vector3f focus = new Vector3f();
        // For a released target: SPACE follows a rise of 40t + 35t² capped at 22 m (t = 0.3 gives
        // 15.15 m). HAMMERFALL looks at the start; other moves look at the arc end.
        if (!bodyPose(body, time, focus, new float[4])) {
            body.path.sample(focus);
            if (body.move == SPACE) {
                float t = time - LAUNCH_TIME;
                focus.set(body.path.start).add(0f, Math.min(22f, 40f * t + 35f * t * t), 0f);
            } else if (body.move == HAMMERFALL) {
                focus.set(body.path.start);
            }
        }
        // The anchor sits between hero and focus, nearer the hero for SPACE.
        float lead = body.move == SPACE ? 0.35f : 0.5f;
        // For SPACE while following, the eye stays put and only yaw and pitch turn toward the
        // rising target.
        if (body.move == SPACE && time > LAUNCH_TIME && strength < 1f) {
            // Only turn towards the rising target, keeping the eye where it is.
            Vector3f toFocus = new Vector3f(focus)
                    .sub(cameraPose[0], cameraPose[1], cameraPose[2]).normalize();
            float desiredYaw = (float) Math.atan2(toFocus.x, -toFocus.z);
            float desiredPitch = (float) -Math.asin(Math.clamp(toFocus.y, -1f, 1f));
            float du = desiredYaw - cameraPose[3];
            while (du > Math.PI) {
                du -= (float) (Math.PI * 2);
            }
            while (du < -Math.PI) {
                du += (float) (Math.PI * 2);
            }
            cameraPose[3] += du * strength;
            cameraPose[4] += (desiredPitch - cameraPose[4]) * strength;
            return true;
        }
        Vector3f anchor = new Vector3f(target).lerp(focus, lead);
        // Desired distance is at least 4.8 m; a reach of 6 m gives 6·0.95 + 2.4 = 8.1 m.
        float reach = target.distance(focus) * (body.move == SPACE ? 0.7f : 1f);
        float rise = focus.y - target.y;
        float desired = Math.max(4.8f, reach * 0.95f + 2.4f);
        int shoulder = -1;
        // The preferred side is tried first. A side needs 3 m of room, the lesser of the ray hit
        // minus 0.35 and the clearance minus 0.3. It also needs a clear line back from the spot to
        // the hero.
        for (int pass = 0; pass < 2 && shoulder < 0; pass++) {
            float sign = pass == 0 ? body.sideSign : -body.sideSign;
            Vector3f dir = new Vector3f(body.side).mul(sign).fma(-0.5f, body.facing)
                    .add(0f, rise > 3f ? -0.05f : 0.3f, 0f).normalize();
            World.RayHit hit = game.world.raycast(anchor.x, anchor.y, anchor.z, dir.x, dir.y, dir.z, desired);
            float room = Math.min(hit == null ? desired : (float) hit.distance() - 0.35f,
                    game.cameraClearance(anchor, dir, desired) - 0.3f);
            if (room < 3f) {
                continue;
            }
            Vector3f candidate = new Vector3f(anchor).fma(room, dir);
            Vector3f back = new Vector3f(target).sub(candidate);
            float backLen = back.length();
            back.div(Math.max(1e-3f, backLen));
            if (game.cameraClearance(candidate, back, backLen) >= backLen - 0.8f
                    && game.world.raycast(candidate.x, candidate.y, candidate.z,
                    back.x, back.y, back.z, backLen - 0.6f) == null) {
                shoulder = pass;
            }
        }
        // Following always uses pass 0, the current sideSign, which an earlier snap may already
        // have flipped.
        if (strength < 1f) {
            // While following, keep the current side.
            shoulder = 0;
        }
        // When no side passed the line-of-sight test, shoulder stays −1 and both sides are tried
        // on room alone.
        for (int pass = 0; pass < 2; pass++) {
            if (shoulder >= 0 && pass != shoulder) {
                continue;
            }
            float sign = pass == 0 ? body.sideSign : -body.sideSign;
            Vector3f dir = new Vector3f(body.side).mul(sign).fma(-0.5f, body.facing)
                    .add(0f, rise > 3f ? -0.05f : 0.3f, 0f).normalize();
            World.RayHit hit = game.world.raycast(anchor.x, anchor.y, anchor.z, dir.x, dir.y, dir.z, desired);
            float room = Math.min(hit == null ? desired : (float) hit.distance() - 0.35f,
                    game.cameraClearance(anchor, dir, desired) - 0.3f);
            if (room < 3f) {
                continue;
            }
            // A success on the other side flips sideSign so following stays there.
            if (pass == 1) {
                body.sideSign = sign;
            }
            Vector3f position = new Vector3f(anchor).fma(room, dir);
            Vector3f eyeDir = new Vector3f(anchor).sub(position).normalize();
            float yaw = (float) Math.atan2(eyeDir.x, -eyeDir.z);
            float pitch = (float) -Math.asin(Math.clamp(eyeDir.y, -1f, 1f));
            // A snap writes the pose outright; following moves each component by the strength,
            // wrapping the yaw difference.
            if (strength >= 1f) {
                cameraPose[0] = position.x;
                cameraPose[1] = position.y;
                cameraPose[2] = position.z;
                cameraPose[3] = yaw;
                cameraPose[4] = pitch;
            } else {
                cameraPose[0] += (position.x - cameraPose[0]) * strength;
                cameraPose[1] += (position.y - cameraPose[1]) * strength;
                cameraPose[2] += (position.z - cameraPose[2]) * strength;
                float delta = yaw - cameraPose[3];
                while (delta > Math.PI) {
                    delta -= (float) (Math.PI * 2);
                }
                while (delta < -Math.PI) {
                    delta += (float) (Math.PI * 2);
                }
                cameraPose[3] += delta * strength;
                cameraPose[4] += (pitch - cameraPose[4]) * strength;
            }
            return true;
        }
        return false;
    }

    // ---- spectacle rendering --------------------------------------------

    // Shockwave rings: {x, y, z, age, scale, flare flag}.
    private final List<float[]> shockwaves = new ArrayList<>();

    // Burst streaks: {from x, y, z, to x, y, z, age}.
    private final List<float[]> bursts = new ArrayList<>();

    /** Poses every driven target and draws the burst streaks. */
    void renderTick() {
        Vector3f scratch = new Vector3f();
        float[] rot = new float[4];
        for (GloryBody body : bodies) {
            if (!body.active || !bodyPose(body, body.elapsed, scratch, rot)) {
                continue;
            }
            Enemy enemy = body.target;
            enemy.position.set(scratch);
            enemy.velocity.set(0f, 0f, 0f);
            enemy.lean = rot[0];
            enemy.pitch = rot[1];
            enemy.yaw = (float) Math.atan2(body.facing.x, -body.facing.z);
            // Pose state switches to 1 once the launch swipe is over.
            enemy.poseState = body.elapsed > LAUNCH_TIME ? (byte) 1 : (byte) 0;
            enemy.roll = 0f;
            float sx = 1f, sy = 1f, sz = 1f, lift = 0f;
            // During the HAMMERFALL fall, lift grows from 0 to 0.8 by impact.
            if (body.move == HAMMERFALL && body.elapsed > 0.62f) {
                float t = progress(body.elapsed, 0.62f, getImpactTime(HAMMERFALL));
                sx = 1f + 1.4f * t;
                sy = 1f + 0.5f * t;
                sz = 1f - 0.3f * t;
                lift = 0.8f * t;
            }
            enemy.lift = lift;
        }
        // Burst streaks fade out over 0.2 s.
        for (int i = bursts.size() - 1; i >= 0; i--) {
            float[] b = bursts.get(i);
            b[6] += game.frameDelta;
            if (b[6] > 0.2f) {
                bursts.remove(i);
            } else {
                float t = 1f - b[6] / 0.2f;
                game.blockRenderer.addSegmentDefault(b[0], b[1], b[2], b[3], b[4], b[5], 0.02f + 0.06f * t, 3.0f, 2.6f, 1.6f, 1.0f);
            }
        }

    }

    /** Draws the shockwaves and the hammerfall trail. */
    void render(ParticleEmitter particles) {
        // k is the ring's age fraction of 0.45 s; brightness fades linearly with it. Flares widen
        // from 1 by 9·scale and glows from 0.4 by 3.2·scale, each times easeOutExpo(k).
        for (float[] s : shockwaves) {
            float k = s[3] / 0.45f, fade = 1f - k;
            if (s[5] > 0f) {
                particles.addFlare(s[0], s[1], s[2], 1f + 9f * s[4] * KillFeed.easeOutExpo(k), 0.18f, 0xFFF4E0, 2.6f * fade, 0.8f);
            } else {
                particles.addGlow(s[0], s[1], s[2], 0.4f + 3.2f * s[4] * KillFeed.easeOutExpo(k), 0xFFFFFF, 0.9f * fade, 1f);
            }
        }
        Vector3f scratch = new Vector3f();
        float[] rot = new float[4];
        for (GloryBody body : bodies) {
            // The trail runs only while a HAMMERFALL target is still posed during its fall, from
            // 0.62 s to impact.
            if (body.move != HAMMERFALL || !body.active || body.elapsed < 0.62f
                    || !bodyPose(body, body.elapsed, scratch, rot)) {
                continue;
            }
            float t = progress(body.elapsed, 0.62f, getImpactTime(HAMMERFALL));
            particles.addRing(scratch.x, scratch.y, scratch.z, 0f, 2.5f + 3f * t, 0f, 1.2f + 1.2f * t, 0xFF8A2A, 1f, body.target.serialId);
            particles.addHalo(scratch.x, scratch.y, scratch.z, 1.5f + 2f * t, 0xFFC060, 1.2f * t, 0.6f);
            // About 70 % of frames add one randomly tilted spark.
            if (rng.nextFloat() < 0.7f) {
                game.particles.spawnSpray(scratch.x, scratch.y + 0.5f, scratch.z,
                        (rng.nextFloat() - 0.5f) * 2f, 3f, (rng.nextFloat() - 0.5f) * 2f,
                        0.5f, 0.2f, rng.nextBoolean() ? 0xFFA030 : 0xFF6010, 1f, -1f, 0.3f);
            }
        }

    }
}
