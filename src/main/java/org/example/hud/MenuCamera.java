/*
 * Flies a menu camera around the current world on a closed, precomputed loop and changes worlds
 * behind a fading cover. selectSpot, selectSeed and restart decide what to build next, and
 * startPlanning builds that World asynchronously. update advances the clock. Once the orbit time
 * has passed and the build is done, it fades the cover in. It applies the new world only when
 * blend has reached 1, then plans a new flight and fades back out. planFlight keeps the cheapest
 * of six candidates from buildPath and fills the shared sample arrays and arc-length table.
 * applyPose interpolates those arrays into position and lookAt, which getYaw and getPitch read.
 */
package org.example.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.CompletableFuture;

import org.example.terrain.LevelRegistry;
import org.example.terrain.Prop;
import org.example.terrain.World;
import org.example.terrain.WorldPreset;
import org.joml.Vector3f;

final class MenuCamera {
    /**
     * Seconds of orbit before a finished build may start the fade. The select methods set elapsed
     * to this value, so the fade starts as soon as their build completes.
     */
    static final float ORBIT_TIME = 35f;
    /**
     * blend moves by dt / FADE_SECONDS on each update, so a full fade between 0 and 1 takes 0.7 s.
     */
    static final float FADE_SECONDS = 0.7f;
    /**
     * One lap is 256 samples. SMOOTH_RADIUS widens the height ceiling by 24 samples on each side,
     * a window of 49 samples, about 69 degrees of the lap.
     */
    private static final int PATH_SAMPLES = 256, SMOOTH_RADIUS = 24;
    /**
     * SPIN_SPEED is path distance per second, added to travel. HEIGHT_OFFSET and CLEARANCE_NEAR
     * bound the vertical probe in isClearSpot.
     */
    private static final float SPIN_SPEED = 4.2f, HEIGHT_OFFSET = 3.5f, CLEARANCE_NEAR = 2f, CLEARANCE_FAR = 4f;
    private final Game game;
    /**
     * All random choices draw from this one generator, so the candidates and venues depend on the
     * order of calls.
     */
    private final Random rng = DevTestHarness.seededRandom(3);
    /**
     * The asynchronous build of the next world. It is null when no build is pending, or once a
     * build has been consumed, cancelled or committed.
     */
    private CompletableFuture<World> pendingPath;
    private WorldPreset pendingSpot;
    private int spotIndex;
    /**
     * hasSpot false means auto mode, where venues are picked at random. holding, set by
     * beginLinger, stops update from fading in or starting auto builds.
     */
    private boolean hasSpot, holding;
    private float elapsed;
    private float blend = 1f, direction = -1f; // blend: 1f = fully covered, 0f = orbit fully shown; direction > 0 fades the cover in
    final Vector3f position = new Vector3f(), lookAt = new Vector3f();
    private final float[] pathX = new float[PATH_SAMPLES], pathY = new float[PATH_SAMPLES], pathZ = new float[PATH_SAMPLES];
    private final float[] lookX = new float[PATH_SAMPLES], lookY = new float[PATH_SAMPLES], lookZ = new float[PATH_SAMPLES];
    private final float[] arcLength = new float[PATH_SAMPLES + 1];
    /**
     * Distance along the loop. It grows without bound, and applyPose wraps it by the lap length.
     */
    private float travel;
    /**
     * The world the current samples were planned on. update replans whenever game.world is a
     * different object.
     */
    private World planArena;
    /**
     * Boxed so that null can mean no fixed seed.
     */
    private Long pendingSeed; private int pendingVariant;

    MenuCamera(Game game) { this.game = game; }

    /**
     * If presetOf returns null, this switches to auto mode. If the requested site is already the
     * current world, the orbit and any pending build are kept.
     */
    void selectSpot(int spot) {
        WorldPreset preset = LevelRegistry.presetOf(spot);
        pendingSeed = null; holding = false;
        hasSpot = preset != null;
        pendingSpot = preset; spotIndex = LevelRegistry.variantOf(spot);
        if (preset != null && game.world != null && game.world.site == spot)
            return; // already orbiting this venue
        // This must be cleared first, because startPlanning does nothing while a build is pending.
        pendingPath = null;
        startPlanning(); elapsed = ORBIT_TIME;
    }

    /**
     * Keeps the current orbit only if the seed, site and variant all match the current world.
     */
    void selectSeed(long seed, int spot, int variant) { // fixed level pick
        holding = false; hasSpot = true;
        pendingSpot = WorldPreset.presetForSeed(seed);
        spotIndex = spot;
        if (game.world != null && game.world.seed == seed
                && game.world.site == spot && game.world.variant == variant) {
            pendingSeed = null;
            return;
        }
        pendingSeed = seed; pendingVariant = variant;
        pendingPath = null;
        startPlanning(); elapsed = ORBIT_TIME;
    }

    /**
     * Does nothing while a build is pending. The seed and variant are captured before pendingSeed
     * is cleared, so they are used for exactly one build.
     */
    private void startPlanning() {
        if (pendingPath != null) return;
        WorldPreset current = game.world != null ? game.world.preset : null, spot = pendingSpot;
        int index = spot != null ? spotIndex : 0;
        if (spot == null) {
            WorldPreset[] presets = WorldPreset.values();
            do spot = presets[rng.nextInt(presets.length)];
            while (spot == current && presets.length > 1 || spot.isRaceVenue());
        }
        long seed = pendingSeed != null ? pendingSeed : WorldPreset.seedForPreset(spot, rng);
        int variant = pendingSeed != null ? pendingVariant : 0;
        pendingSeed = null;
        // The lambda captures the local copies of seed, index and variant, so later field changes
        // cannot affect a running build.
        pendingPath = CompletableFuture.supplyAsync(() -> new World(seed, index, variant));
    }

    // how much of the orbit shows: hidden while the cover is up, eased in after each new flight
    float getBlend() { return blend; }
    /**
     * blend 0.2 and elapsed 0.5 give (1 - 0.3) × 0.4 = 0.28. Any blend of 2/3 or more gives 0, and
     * the elapsed factor reaches 1 after 1.25 s.
     */
    float getVisibility() { return Math.clamp(1f - blend * 1.5f, 0f, 1f) * Math.clamp(elapsed * 0.8f, 0f, 1f); }

    // start over on the current world, fully covered, with a newly planned flight
    void reset() {
        holding = false;
        elapsed = 0f; blend = 1f; direction = -1f;
        planFlight(0f);
    }

    /**
     * Only the reference is dropped. The build keeps running, but update never applies its result.
     */
    void cancelPlan() { pendingPath = null; }

    /** The seed of the world chosen for the flight that is not yet built; null for none. */
    Long pendingSeed() { return pendingSeed; }

    int pendingVariant() { return pendingVariant; }

    /** The chosen world was built by the world flow: no flight waits for it any more. */
    void commit() { pendingSeed = null; pendingPath = null; }

    /**
     * Starts half covered and fading out. holding stops the next fade-in until a select method or
     * restart clears it.
     */
    void beginLinger() {
        holding = true; elapsed = 0f; blend = 0.5f; direction = -1f;
        planFlight(10f); // a higher flight than usual
    }

    /**
     * In auto mode, pendingSpot becomes null, so startPlanning draws a random venue. direction 1
     * covers at once, and the swap waits for blend 1 and a finished build.
     */
    void restart() { // drop the pending world and fade the cover in toward a freshly planned one
        holding = false;
        WorldPreset savedSpot = hasSpot ? pendingSpot : null;
        pendingPath = null;
        pendingSpot = savedSpot;
        startPlanning(); elapsed = ORBIT_TIME; blend = 1f; direction = 1f;
    }

    /**
     * Does nothing without a world. Each candidate radius lies in [0.6R, R + 40), where R is
     * arenaRadius, and its altitude lies in [10, 22) plus minRise.
     */
    private void planFlight(float minRise) {
        World arena = game.world;
        if (arena == null) return;
        long start = System.nanoTime();
        float bestCost = Float.MAX_VALUE; float[][] best = null; float angle = rng.nextFloat() * 6.2832f;
        for (int i = 0; i < 6; i++) {
            float[][] candidate = buildPath(arena,
                arena.arenaRadius * 0.6f + rng.nextFloat() * (arena.arenaRadius * 0.4f + 40f),
                10f + rng.nextFloat() * 12f + minRise,
                rng.nextFloat() * 6.2832f, rng.nextFloat() * 6.2832f, rng.nextFloat() * 6.2832f);
            float cost = candidate[6][0];
            if (cost < bestCost) { bestCost = cost; best = candidate; }
        }
        System.arraycopy(best[0], 0, pathX, 0, PATH_SAMPLES); System.arraycopy(best[1], 0, pathY, 0, PATH_SAMPLES); System.arraycopy(best[2], 0, pathZ, 0, PATH_SAMPLES);
        System.arraycopy(best[3], 0, lookX, 0, PATH_SAMPLES); System.arraycopy(best[4], 0, lookY, 0, PATH_SAMPLES); System.arraycopy(best[5], 0, lookZ, 0, PATH_SAMPLES);
        // The sums include the closing segment from the last sample back to the first, so
        // arcLength[PATH_SAMPLES] is the full lap length.
        arcLength[0] = 0f;
        for (int i = 0; i < PATH_SAMPLES; i++) {
            int j = (i + 1) % PATH_SAMPLES;
            arcLength[i + 1] = arcLength[i] + (float) Math.sqrt(square(pathX[j] - pathX[i]) + square(pathY[j] - pathY[i]) + square(pathZ[j] - pathZ[i]));
        }
        // Turns the random angle into a starting distance: an angle of π on a 1000-unit lap starts
        // at 500.
        travel = angle / 6.2832f * arcLength[PATH_SAMPLES];
        planArena = arena;
        applyPose(travel, position, lookAt);
        if (!DevTestHarness.quiet) System.out.printf(Locale.ROOT,
            "[menucam] flight planned in %.0f ms: radius %.0f (arena %.0f), %.1f m over the floor on average, cost %.0f, %d hidden, %d tight%n",
            (System.nanoTime() - start) / 1e6, best[6][4], arena.arenaRadius, best[6][1], bestCost, (int) best[6][2], (int) best[6][3]);
    }

    private static float square(float v) { return v * v; }

    // One candidate orbit: positions, look targets and a stats row {cost, mean height over the floor, blocked
    // samples, tight samples, radius}.
    private float[][] buildPath(World w, float radius, float altitude, float sweep, float roll, float dip) {
        float[] px = new float[PATH_SAMPLES], py = new float[PATH_SAMPLES], pz = new float[PATH_SAMPLES];
        float[] ceil = new float[PATH_SAMPLES], ideal = new float[PATH_SAMPLES];
        float[] lx = new float[PATH_SAMPLES], ly = new float[PATH_SAMPLES], lz = new float[PATH_SAMPLES];
        List<Prop> nearby = new ArrayList<>();
        // Samples stay within radius ± 10 of the centre (the wobble). This keeps only blocking
        // props whose distance from the centre lies strictly between radius − 18 and radius + 18,
        // for the prop test in isClearSpot.
        float reach = Math.max(0f, radius - 10f - 4f - 4f), farReach = radius + 10f + 4f + 4f;
        for (Prop p : w.props)
            if (p.blocking && (float) Math.hypot(p.x - w.centerX, p.z - w.centerZ) > reach
                && (float) Math.hypot(p.x - w.centerX, p.z - w.centerZ) < farReach) nearby.add(p);
        for (int i = 0; i < PATH_SAMPLES; i++) {
            double t = i * 2 * Math.PI / PATH_SAMPLES;
            // The radius swings by ±10 twice per lap, with the phase set by sweep.
            float wobble = radius + 10f * (float) Math.sin(2 * t + sweep);
            px[i] = w.centerX + (float) Math.cos(t) * wobble;
            pz[i] = w.centerZ + (float) Math.sin(t) * wobble;
            lx[i] = w.centerX + (float) Math.cos(t + 0.9) * wobble * 0.25f; // look toward a point nearer the centre, a little ahead
            lz[i] = w.centerZ + (float) Math.sin(t + 0.9) * wobble * 0.25f;
            ly[i] = w.groundY + 2f + 2f * (float) Math.sin(3 * t + dip);
            // The target height swings by ±4 three times per lap, with the phase set by roll.
            ideal[i] = w.groundY + altitude + 4f * (float) Math.sin(3 * t + roll);
            // lift out of anything the camera would be inside of, then descend back toward the plan as far as it stays clear
            float y = ideal[i];
            int lift = 0;
            // Rises in steps of 2, at most 40 steps. If the spot is still blocked after 80 units,
            // it is left there.
            while (lift < 40 && !isClearSpot(w, nearby, px[i], y, pz[i])) { y += 2f; lift++; }
            while (y - 0.5f >= ideal[i] && isClearSpot(w, nearby, px[i], y - 0.5f, pz[i])) y -= 0.5f;
            ceil[i] = y;
        }
        float[] path = smoothCeiling(ceil);
        int tunnel = 0;
        // The first two passes raise samples whose sight line to the look target is blocked. The
        // third pass only counts them.
        for (int pass = 0; pass < 3; pass++) {
            tunnel = 0;
            for (int i = 0; i < PATH_SAMPLES; i++) if (!w.hasLineOfSight(px[i], path[i], pz[i], lx[i], ly[i] + 1f, lz[i])) {
                tunnel++;
                if (pass == 2) continue; // last pass only counts, it does not move anything
                float y = path[i];
                int lift = 0;
                while (lift < 40 && !w.hasLineOfSight(px[i], y, pz[i], lx[i], ly[i] + 1f, lz[i])) { y += 1f; lift++; }
                // Taking the maximum means a sight-line raise never lowers the clearance height.
                ceil[i] = Math.max(ceil[i], y);
            }
            if (tunnel == 0 || pass == 2) break;
            path = smoothCeiling(ceil); // re-smooth with the raised heights
        }
        // A blocked sight line costs 2. Each step between neighbours costs 40 times its square, so
        // a 0.5 step costs 10. Each unit above ideal costs 0.5, and each tight sample adds 50 at
        // the end.
        float cost = tunnel * 2, rise = 0f; int tight = 0;
        for (int i = 0; i < PATH_SAMPLES; i++) {
            if (!isClearSpot(w, nearby, px[i], path[i], pz[i])) tight++;
            float step = path[(i + 1) % PATH_SAMPLES] - path[i];
            rise += path[i] - w.groundY;
            cost += step * step * 40f + Math.max(0f, path[i] - ideal[i]) * 0.5f;
        }
        // Row 6 holds the stats that planFlight reads: index 0 is the cost used for the choice,
        // and indices 1 to 4 are only logged.
        return new float[][] { px, path, pz, boxBlur(lx, 4), boxBlur(ly, 4), boxBlur(lz, 4), { cost + tight * 50, rise / PATH_SAMPLES, tunnel, tight, radius } };
    }

    // running maximum over ±SMOOTH_RADIUS samples, then blurred into a smooth cruising height
    private static float[] smoothCeiling(float[] ceil) {
        // Three blur passes of ±8 reach ±24 samples, which equals SMOOTH_RADIUS. Each output is
        // then an average of widened values that are all at least ceil[i], so the result never
        // falls below ceil.
        float[] widened = new float[PATH_SAMPLES];
        for (int i = 0; i < PATH_SAMPLES; i++) {
            float top = ceil[i];
            for (int d = -SMOOTH_RADIUS; d <= SMOOTH_RADIUS; d++)
                top = Math.max(top, ceil[Math.floorMod(i + d, PATH_SAMPLES)]);
            widened[i] = top;
        }
        return boxBlur(widened, 3);
    }

    /**
     * A circular moving average over 17 samples, repeated for the given number of iterations. It
     * works on a clone, so the input array is left unchanged.
     */
    private static float[] boxBlur(float[] a, int iterations) {
        int half = 8;
        float[] src = a.clone(), tmp = new float[PATH_SAMPLES];
        for (int pass = 0; pass < iterations; pass++) {
            for (int i = 0; i < PATH_SAMPLES; i++) {
                float sum = 0; for (int d = -half; d <= half; d++) sum += src[Math.floorMod(i + d, PATH_SAMPLES)];
                tmp[i] = sum / (2 * half + 1);
            }
            float[] swap = src; src = tmp; tmp = swap;
        }
        return src;
    }

    /**
     * Uniform Catmull-Rom spline: t = 0 gives a[p1] and t = 1 gives a[p2], with p0 and p3 shaping
     * the tangents.
     */
    private static float catmullRom(float[] a, int p0, int p1, int p2, int p3, float t) {
        float a0 = a[p0], a1 = a[p1], a2 = a[p2], a3 = a[p3];
        float t2 = t * t;
        return 0.5f * (2 * a1 + (-a0 + a2) * t + (2 * a0 - 5 * a1 + 4 * a2 - a3) * t2 + (-a0 + 3 * a1 - 3 * a2 + a3) * t2 * t);
    }

    // probes the centre and a ring around it, from HEIGHT_OFFSET below to CLEARANCE_NEAR above, then the nearby props
    private static boolean isClearSpot(World w, List<Prop> nearby, float cx, float cy, float cz) {
        // Probes 8 points on a ring of radius 4, at 45° steps, plus the centre (k = 8). Each is
        // checked at 12 heights from −3.5 to +2, so a spot costs up to 108 isBlockedAt calls.
        for (int k = 0; k < 9; k++) {
            double a = k * Math.PI / 4.0;
            double r = k == 8 ? 0.0 : CLEARANCE_NEAR * 2;
            double dx = cx + Math.cos(a) * r, dz = cz + Math.sin(a) * r;
            for (float y = -HEIGHT_OFFSET; y <= CLEARANCE_NEAR; y += 0.5f)
                if (w.isBlockedAt(dx, cy + y, dz)) return false;
        }
        // A prop blocks when it lies within 6 on both axes and its vertical span overlaps [cy −
        // 4.5, cy + 3].
        for (Prop p : nearby)
            if (Math.abs(p.x - cx) < 6f && Math.abs(p.z - cz) < 6f
                && p.bottomY < cy + CLEARANCE_NEAR + 1f && p.bottomY + p.kind.height * p.scale > cy - HEIGHT_OFFSET - 1f)
                return false;
        return true;
    }

    private void applyPose(float s, Vector3f outPos, Vector3f outLookAt) {
        float total = arcLength[PATH_SAMPLES];
        // Java's % keeps the sign of s, so a negative value is shifted up into [0, total).
        float wrapped = s % total; if (wrapped < 0) wrapped += total;
        int seg = 0, hi = PATH_SAMPLES;
        // Binary search that keeps arcLength[seg] ≤ wrapped < arcLength[hi] until the two are
        // adjacent.
        while (hi - seg > 1) { int m = (seg + hi) >>> 1; if (arcLength[m] <= wrapped) seg = m; else hi = m; }
        float len = arcLength[seg + 1] - arcLength[seg];
        // t is the fraction of arc length along the segment, which gives near-constant speed along
        // the chords. A zero-length segment uses t = 0.
        float t = len > 1e-5f ? (wrapped - arcLength[seg]) / len : 0f;
        // The neighbour indices wrap, so the spline runs smoothly across the seam between sample
        // 255 and sample 0.
        int i0 = Math.floorMod(seg - 1, PATH_SAMPLES), i1 = seg, i2 = (seg + 1) % PATH_SAMPLES, i3 = (seg + 2) % PATH_SAMPLES;
        outPos.set(catmullRom(pathX, i0, i1, i2, i3, t), catmullRom(pathY, i0, i1, i2, i3, t), catmullRom(pathZ, i0, i1, i2, i3, t));
        outLookAt.set(catmullRom(lookX, i0, i1, i2, i3, t), catmullRom(lookY, i0, i1, i2, i3, t), catmullRom(lookZ, i0, i1, i2, i3, t));
    }

    void update(float dt) {
        if (game.world == null) return;
        elapsed += dt;
        if (direction < 0f) blend = Math.max(0f, blend - dt / FADE_SECONDS);
        else {
            blend = Math.min(1f, blend + dt / FADE_SECONDS);
            // Only at full cover does update apply the new world, plan a new flight and start
            // uncovering.
            if (blend >= 1f && pendingPath != null && pendingPath.isDone()) { // only ever swap hidden
                World loaded = pendingPath.join(); pendingPath = null;
                game.actions.applyWorld(loaded);
                planFlight(0f);
                elapsed = 0f; direction = -1f;
                if (!hasSpot) startPlanning(); // auto mode always has the next venue warming up
            }
        }
        // Starts covering only when the pass has run out, the build is done, the cover is lifting
        // and no linger is in force.
        if (elapsed > ORBIT_TIME && pendingPath != null && pendingPath.isDone() && direction < 0f && !holding) direction = 1f;
        // in auto mode, start generating the next world halfway through the pass
        if (elapsed > ORBIT_TIME * 0.5f && pendingPath == null && !hasSpot && !holding)
            startPlanning();
        // replan when the world under the camera has changed
        if (planArena != game.world) planFlight(0f);
        travel += dt * SPIN_SPEED;
        applyPose(travel, position, lookAt);
    }

    /**
     * Yaw is 0 when the view points along −z.
     */
    float getYaw() { Vector3f d = new Vector3f(lookAt).sub(position); return (float) Math.atan2(d.x, -d.z); }
    /**
     * Looking down at a lower target gives a positive pitch.
     */
    float getPitch() { return (float) -Math.asin(new Vector3f(lookAt).sub(position).normalize().y); }
}
