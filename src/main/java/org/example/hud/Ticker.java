package org.example.hud;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;

import org.example.terrain.Prop;
import org.example.terrain.TileTypes;
import org.example.terrain.World;
import org.joml.Vector3f;

/**
 * The sim test harness's per-frame driver: positions the camera, applies the
 * test effect, and writes the headless stats and periodic sim logs.
 */
final class Ticker {
    static final boolean SIM_LOG = Boolean.getBoolean("cragnarok.simLog");
    static final int CHAOS_INTERVAL = Integer.getInteger("cragnarok.simChaos", 0);
    private final Game game;
    static String testName;
    static int testFrames;
    private static int[] shotFrames;
    float[] camera;
    private int voxelX, voxelY, voxelZ;
    private float dirX = 1f, dirZ = 0f;
    private boolean started, chaosFired;
    private float logTimer;
    private boolean poured;

    static {
        String spec = System.getProperty("cragnarok.simTest");
        if (spec != null) {
            String[] parts = spec.split(",");
            testName = parts[0].trim().toLowerCase(Locale.ROOT);
            // Without a frame count the effect fires at frame 120. A non-numeric count throws here
            // and fails class initialisation.
            testFrames = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 120;
        }
        String shots = System.getProperty("cragnarok.simShots");
        if (shots != null) {
            String[] parts = shots.split(",");
            shotFrames = new int[parts.length];
            for (int i = 0; i < parts.length; i++) shotFrames[i] = Integer.parseInt(parts[i].trim());
        } else {
            // An empty array makes the screenshot loop in logStats do nothing.
            shotFrames = new int[0];
        }
    }

    Ticker(Game game) {
        this.game = game;
    }

    private float lastTime;

    /** Starts a simulation step: the test setup of -Dcragnarok.simTest, when one runs. */
    void begin() {
        applyTestSetup();
    }

    /** Ends a simulation tick at game time: the stats and sim logs for the time gone by, then the chaos soak. */
    void advance(float time) {
        float dt = Math.max(0f, time - lastTime);
        lastTime = time;
        logStats(dt);
        chaosFire();
    }

    boolean applyTestSetup() {
        // -Dcragnarok.simTest=<name>[,frames]: place the camera for the test,
        // hold the player invulnerable, then apply the test effect once.
        if (testName == null || !game.isHost() || game.state != Game.GameState.PLAYING) return false;
        // The pick runs only once per run. Later frames reuse voxelX/Y/Z, dirX/dirZ and camera.
        if (!started) {
            started = true;
            switch (testName) {
                case "village" -> pickVillage();
                case "lava" -> pickLava();
                case "tower" -> pickTower();
                case "cave" -> pickCave();
                case "sand" -> pickSand();
            }
            System.out.printf(Locale.ROOT, "simTest %s at voxel %d,%d,%d (%.1f, %.1f, %.1f m), camera %s%n",
                    testName, voxelX, voxelY, voxelZ,
                    World.voxelToWorld(voxelX), World.voxelToWorld(voxelY), World.voxelToWorld(voxelZ),
                    camera == null ? "-" : java.util.Arrays.toString(camera));
            game.camera.override.pose = camera;
        }
        // Re-applied every frame so the player neither dies nor drifts during the test.
        game.player.invulnerableTime = 999f;
        game.player.health = 999f;
        game.player.velocity.zero();
        // 4 ambushers, spawned 40 frames before the test effect where ground was found.
        if (testName.equals("tower") && game.frameCount == testFrames - 40) {
            for (int i = 0; i < 4; i++) {
                // Ambushers stand 5, 8.2, 11.4 and 14.6 m ahead, alternating 1.2 m to either side.
                // The fourth is a BRUTE.
                float fwdD = 5f + i * 3.2f;
                float side = (i % 2 == 0) ? 1.2f : -1.2f;
                // (dirZ, -dirX) is perpendicular to (dirX, dirZ), so side shifts across the line
                // of advance.
                float px = World.voxelToWorld(voxelX) + dirX * fwdD + dirZ * side;
                float pz = World.voxelToWorld(voxelZ) + dirZ * fwdD - dirX * side;
                float gy = game.world.groundHeight(px, World.voxelToWorld(voxelY) + 8f, pz);
                Enemy.Type kind = (i == 3) ? Enemy.Type.BRUTE : Enemy.Type.GRUNT;
                // Skips the spawn unless groundHeight returned above -100. The extra 0.05 m above
                // halfHeight keeps the body clear of the ground.
                if (gy > -100f) game.enemies.add(new Enemy(kind, px, gy + kind.halfHeight + 0.05f, pz, 0f));
            }
        }
        // Pin enemies in place horizontally.
        if (testName.equals("tower")) {
            for (Enemy e : game.enemies) { e.velocity.x = 0f; e.velocity.z = 0f; }
        }
        // chaosFired makes the effect fire once, on the first frame at or after testFrames.
        if (!chaosFired && game.frameCount >= testFrames) {
            chaosFired = true;
            applyTestEffect();
        }
        return true;
    }

    void logStats(float dt) {
        // On the last frame of a fixed-length run, print each phase's mean and worst time.
        if (DevTestHarness.frameStats && game.launchOptions.frames() > 0 && game.frameCount == game.launchOptions.frames() - 1) {
            WorldSimulation ws = game.worldSim;
            final String[] PHASE = {"voxel light", "host tick", "effects", "drawing"};
            for (int i = 0; i < 4; i++) {
                System.out.printf(Locale.ROOT, "worldSimStats %s: mean %.3f ms  worst %.2f ms%n",
                    PHASE[i], ws.phaseNanos[i] / 1e6 / Math.max(1L, ws.tickCount), ws.phaseMaxNanos[i] / 1e6);
            }
        }

        // -Dcragnarok.simShots=f1,f2,... writes a numbered screenshot at each
        // listed frame, next to the configured screenshot path.
        for (int f : shotFrames) {
            // A pending screenshot is never overwritten. For "out.png" at frame 60 the file
            // becomes "out-f60.png".
            if (game.frameCount == f && game.launchOptions.screenshot() != null && game.screenshot.path == null) {
                game.screenshot.path = game.launchOptions.screenshot().replaceFirst("\\.png$", "") + "-f" + f + ".png";
            }
        }

        // -Dcragnarok.simLog=true: periodic sim load report (see also simChaos).
        if (SIM_LOG && game.state == Game.GameState.PLAYING && (logTimer -= dt) <= 0f) {
            logTimer = 1f;
            WorldSimulation ws = game.worldSim;
            System.out.printf(Locale.ROOT,
                    "simLog frame %d: fire %d (+%d props), lava %d, sand %d, statics checks %d collapses %d moving %d, light backlog %d steps %d, host %.3f ms%n",
                    game.frameCount, ws.particles.getEmberCount(), ws.cells.trackedItems.size(),
                    ws.cells.lavaCount(), ws.cells.sandCount(),
                    ws.statics.checks(), ws.statics.collapses(), ws.statics.movingCount(),
                    game.world.lighter.pendingCount(), ws.tickBudget, ws.staticsNanos / 1e6);
        }
    }

    void chaosFire() {
        // Chaos soak (-Dcragnarok.simChaos=N): every N frames set a fire and
        // blast a static structure near the player.
        if (CHAOS_INTERVAL <= 0 || game.frameCount % CHAOS_INTERVAL != CHAOS_INTERVAL / 2
                || game.state == Game.GameState.MENU || (game.menu != null && game.menu.isOpen())) return;
        World w = game.world;
        int px = World.worldToVoxel(game.player.position.x), pz = World.worldToVoxel(game.player.position.z);
        int[] fire = null, blastAt = null;
        // These hold squared voxel distances, not metres.
        float bestFire = 1e9f, bestRock = 1e9f;
        // Scans a 241 by 241 voxel square around the player, every second column.
        for (int x = px - 120; x <= px + 120; x += 2) {
            for (int z = pz - 120; z <= pz + 120; z += 2) {
                if (!w.isInBounds(x, 0, z)) continue;
                int top = w.surfaceY(x, z);
                float d = (x - px) * (x - px) + (z - pz) * (z - pz);
                for (int y = top; y > Math.max(0, top - 14); y--) {
                    int t = w.getBlock(x, y, z);
                    if (d < bestFire && PlantGrowthSimulator.blockWeight(t) > 0) { bestFire = d; fire = new int[]{x, y, z}; }
                    // d > 64 requires more than 8 voxels of distance. The block six below must
                    // also be static, and that lower voxel becomes the blast point.
                    if (d < bestRock && d > 64 && StaticSim.isStaticBlock(t) && y > 0
                            && StaticSim.isStaticBlock(w.getBlock(x, y - 6, z))) { bestRock = d; blastAt = new int[]{x, y - 6, z}; }
                }
            }
        }
        Vector3f at = new Vector3f();
        if (fire != null) {
            at.set(World.voxelToWorld(fire[0]), World.voxelToWorld(fire[1]), World.voxelToWorld(fire[2]));
            game.worldSim.cells.applyPressure(at.x, at.y, at.z, 3.5f, true);
            MpTestBot.log("chaos fire at " + fire[0] + "," + fire[1] + "," + fire[2]);
        }
        if (blastAt != null) {
            int fy = blastAt[1]; // walk down to the bottom of the static column
            while (fy > 1 && StaticSim.isStaticBlock(w.getBlock(blastAt[0], fy - 1, blastAt[2]))) fy--;
            at.set(World.voxelToWorld(blastAt[0]), World.voxelToWorld(fy + 1), World.voxelToWorld(blastAt[2]));
            // Clears the current target before the blast; applyTestEffect does the same.
            game.targeting.drop(66);
            game.blasts.explode(at, 4f, 0f, false);
            MpTestBot.log("chaos blast at " + blastAt[0] + "," + (fy + 1) + "," + blastAt[2]);
        }
    }

    /** Camera state vector [x, y, z, yaw, pitch] looking from the first point at the second. */
    private void setCamera(float cx, float cy, float cz, float tx, float ty, float tz) {
        float ddx = tx - cx, ddy = ty - cy, ddz = tz - cz;
        float len = (float) Math.sqrt(ddx * ddx + ddy * ddy + ddz * ddz);
        // Yaw 0 faces -Z. Pitch is positive when the target is below the eye. The two points must
        // differ, otherwise len is 0 and both angles are NaN.
        camera = new float[]{cx, cy, cz, (float) Math.atan2(ddx, -ddz), -(float) Math.asin(ddy / len)};
    }

    /** The grid cell with the most timber in the top voxels of the surface. */
    private void pickVillage() {
        World w = game.world;
        int best = 0;
        // An 8-voxel margin keeps the dx/dz offsets of -8..7 inside the world.
        for (int x = 8; x < w.sizeX - 8; x += 4) {
            for (int z = 8; z < w.sizeZ - 8; z += 4) {
                int n = 0;
                for (int dx = -8; dx < 8; dx += 2)
                    for (int dz = -8; dz < 8; dz += 2) {
                        int top = w.surfaceY(x + dx, z + dz);
                        for (int y = Math.max(0, top - 8); y <= top; y++)
                            if (w.getBlock(x + dx, y, z + dz) == 6) n++;
                    }
                // Strict > keeps the first of equal counts. If no cell holds any type-6 block,
                // voxelX and voxelZ keep their earlier values.
                if (n > best) { best = n; voxelX = x; voxelZ = z; }
            }
        }
        voxelY = w.surfaceY(voxelX, voxelZ);
        float tx = World.voxelToWorld(voxelX), tz = World.voxelToWorld(voxelZ), ty = World.voxelToWorld(voxelY);
        float cx = tx + 22f, cz = tz + 14f;
        // The camera stays at least 7 m above both the terrain under it and the target.
        setCamera(cx, Math.max(w.heightAt(cx, cz), ty) + 7f, cz, tx, ty - 1f, tz);
    }

    /**
     * Looks for lava just outside the rim in three directions around the level
     * centre and frames the rim there. Otherwise takes the nearest lava shore
     * cell at least 90 voxels out, and failing that a slope.
     */
    private void pickLava() {
        World w = game.world;
        for (int i = 0; i < 3; i++) {
            double a = i * Math.PI * 2 / 3;
            // Probes 47 m out at 0, 120 and 240 degrees, one voxel below the centre height.
            float wx = w.centerX + (float) Math.cos(a) * 47f;
            float wz = w.centerZ + (float) Math.sin(a) * 47f;
            int waterY = World.worldToVoxel(w.centerY) - 1;
            if (w.getBlock(World.worldToVoxel(wx), waterY, World.worldToVoxel(wz)) != 21) continue;
            float lx = w.centerX + (float) Math.cos(a) * 41.5f;
            float lz = w.centerZ + (float) Math.sin(a) * 41.5f;
            voxelX = World.worldToVoxel(lx); voxelY = waterY; voxelZ = World.worldToVoxel(lz);
            // dirX = 0 marks the rim case for the test effect.
            dirX = 0f;
            float cosA = (float) Math.cos(a), sinA = (float) Math.sin(a);
            // The camera stands 9 m back toward the centre and 6 m to the side, looking 2.5 m past
            // the rim point.
            setCamera(lx - cosA * 9f + (-sinA) * 6f, w.centerY + 5.5f, lz - sinA * 9f + cosA * 6f,
                    lx + cosA * 2.5f, w.centerY - 1f, lz + sinA * 2.5f);
            return;
        }
        // Fallback: the nearest lava surface cell with ground a few voxels up, five voxels along +X.
        float best = 1e9f;
        int cx = World.worldToVoxel(w.centerX), cz = World.worldToVoxel(w.centerZ);
        for (int x = 20; x < w.sizeX - 20; x += 2) {
            for (int z = 20; z < w.sizeZ - 20; z += 2) {
                int waterY = w.seaLevel - 1;
                // Needs type 21 with an empty voxel directly above it.
                if (w.getBlock(x, waterY, z) != 21 || w.getBlock(x, waterY + 1, z) != 0) continue;
                int top = w.surfaceY(x + 5, z);
                // The surface five voxels along +X must lie 0 to 6 voxels above the lava and not
                // be lava itself.
                if (top < waterY || top > waterY + 6 || w.getBlock(x + 5, top, z) == 21) continue;
                float d = (float) Math.hypot(x - cx, z - cz);
                if (d < 90) continue;
                if (d < best) { best = d; voxelX = x; voxelY = waterY; voxelZ = z; }
            }
        }
        // best still at 1e9 means no shore cell qualified.
        if (best == 1e9f) { pickLavaFallback(); return; }
        dirX = 1f;
        // Targets six voxels along +X, the spot the lava test effect blasts in this case.
        float tx = World.voxelToWorld(voxelX + 6), tz = World.voxelToWorld(voxelZ), ty = World.voxelToWorld(voxelY);
        setCamera(tx - 7f, ty + 11f, tz + 13f, tx, ty, tz);
    }

    /**
     * No lava shore found: pick the nearest steep slope (a drop of at least 8
     * voxels over 12) at least 110 voxels from the centre; the test effect
     * pours lava there.
     */
    private void pickLavaFallback() {
        World w = game.world;
        float best = 1e9f;
        int cx = World.worldToVoxel(w.centerX), cz = World.worldToVoxel(w.centerZ);
        for (int x = 20; x < w.sizeX - 20; x += 3) {
            for (int z = 20; z < w.sizeZ - 20; z += 3) {
                float d = (float) Math.hypot(x - cx, z - cz);
                // Only a nearer candidate can win, so farther cells are skipped before any block
                // reads.
                if (d < 110 || d >= best) continue;
                int top = w.surfaceY(x, z), lowTop = w.surfaceY(x + 12, z);
                // A slope needs its top more than 4 voxels above sea level, its low end at or
                // above sea level + 1, and a drop of at least 8.
                if (top <= w.seaLevel + 4 || lowTop < w.seaLevel + 1 || top - lowTop < 8) continue;
                if (!TileTypes.hasColors[w.getBlock(x, top, z)]) continue;
                // voxelY is one above the surface, the first layer the pour fills.
                best = d; voxelX = x; voxelY = top + 1; voxelZ = z;
            }
        }
        // poured routes the lava test effect to the pour branch instead of a blast.
        poured = true;
        dirX = 1f;
        float tx = World.voxelToWorld(voxelX + 6), tz = World.voxelToWorld(voxelZ), ty = World.voxelToWorld(voxelY) - 2f;
        setCamera(tx - 6f, ty + 10f, tz + 16f, tx, ty, tz);
    }

    /** A tall isolated static column at least 150 voxels from the centre. */
    private void pickTower() {
        World w = game.world;
        float best = 1e9f;
        int cx = World.worldToVoxel(w.centerX), cz = World.worldToVoxel(w.centerZ);
        for (int x = 16; x < w.sizeX - 16; x += 3) {
            for (int z = 16; z < w.sizeZ - 16; z += 3) {
                int top = w.surfaceY(x, z);
                if (top < 2 || !StaticSim.isStaticBlock(w.getBlock(x, top, z))) continue;
                int base = top;
                while (base > 0 && StaticSim.isStaticBlock(w.getBlock(x, base, z))) base--;
                int h = top - base;
                if (h < 26 || !TileTypes.hasColors[w.getBlock(x, base, z)]) continue;
                int my = base + h / 2;
                boolean lone = true;                                                   // nothing bulking around mid-shaft
                for (int k = 0; k < 8 && lone; k++) {
                    double a = k * Math.PI / 4;
                    // Eight probes at 45-degree steps on a 16-voxel radius, at mid-height of the
                    // column.
                    int bx = x + (int) Math.round(Math.cos(a) * 16), bz = z + (int) Math.round(Math.sin(a) * 16);
                    if (TileTypes.hasColors[w.getBlock(bx, my, bz)]) lone = false;
                }
                if (!lone) continue;
                float d = (float) Math.hypot(x - cx, z - cz);
                if (d < 150) continue;
                if (d < best) { best = d; voxelX = x; voxelY = base + 1; voxelZ = z; }
            }
        }
        // Centre on the static blocks two voxels above the base.
        int rimY = voxelY; int n = 0; float sx = 0, sz = 0;
        for (int dx = -12; dx <= 12; dx++)
            for (int dz = -12; dz <= 12; dz++)
                if (StaticSim.isStaticBlock(w.getBlock(voxelX + dx, rimY + 2, voxelZ + dz))) {
                    sx += voxelX + dx; sz += voxelZ + dz; n++;
                }
        if (n > 0) { voxelX = Math.round(sx / n); voxelZ = Math.round(sz / n); }
        float ppx = World.voxelToWorld(voxelX), ppz = World.voxelToWorld(voxelZ), ppy = World.voxelToWorld(voxelY);
        float tdx = World.voxelToWorld(cx) - ppx, tdz = World.voxelToWorld(cz) - ppz;
        // Math.max(1f, ...) keeps the normalisation finite when the tower is at the centre.
        float tl = Math.max(1f, (float) Math.hypot(tdx, tdz)); tdx /= tl; tdz /= tl;
        // The camera sits 34 m from the tower toward the level centre; dirX/dirZ
        // run across that line.
        dirX = -tdz; dirZ = tdx;
        float ex = ppx + tdx * 34, ez = ppz + tdz * 34;
        // The camera sits at least 3 m above the terrain under it and 5 m above the base.
        setCamera(ex, Math.max(w.heightAt(ex, ez) + 3f, ppy + 5f), ez, ppx, ppy + 7f, ppz);
    }

    /**
     * A cave pocket: 5 to 9 voxels of headroom under solid rock, walled by stone
     * on both Z sides, with at least 10 voxels of open run toward +X.
     */
    private void pickCave() {
        World w = game.world;
        float best = 1e9f;
        int cx = World.worldToVoxel(w.centerX), cz = World.worldToVoxel(w.centerZ);
        for (int x = 16; x < w.sizeX - 16; x += 2) {
            for (int z = 16; z < w.sizeZ - 16; z += 2) {
                int top = w.surfaceY(x, z);
                // Stops 9 voxels below the surface so the rock cover check fits.
                for (int y = 12; y < top - 8; y++) {          // standing space well under the surface
                    if (w.getBlock(x, y, z) != 0 || !TileTypes.hasColors[w.getBlock(x, y - 1, z)]) continue;
                    int open = 0;
                    while (open < 10 && w.getBlock(x, y + open, z) == 0) open++;
                    if (open < 5 || open > 9) continue;       // 5 to 9 voxels of headroom
                    // Six solid voxels above the headroom.
                    int stem = 0;
                    for (int y2 = y + open; y2 < y + open + 6; y2++) {
                        int t = w.getBlock(x, y2, z);
                        // Only types 1, 2 and 3 count, so all six voxels must be one of them.
                        if (t == 3 || t == 2 || t == 1) stem++;
                    }
                    if (stem < 6 || !isStoneLike(w.getBlock(x, y - 1, z))) continue;
                    boolean clear = true;
                    for (int s = -1; s <= 1 && clear; s += 2) {  // stone within 8 voxels on each side
                        int k = 1;
                        while (k < 9 && w.getBlock(x, y + 2, z + s * k) == 0) k++;
                        clear = k < 9 && isStoneLike(w.getBlock(x, y + 2, z + s * k));
                    }
                    if (!clear) continue;
                    int run = 0;
                    // Counts contiguous open voxels along +X at head height, up to 13.
                    for (int dx = 1; dx < 14 && w.getBlock(x + dx, y + 2, z) == 0; dx++) run++;
                    if (run < 10) continue;
                    float d = (float) Math.hypot(x - cx, z - cz);
                    if (d < best) { best = d; voxelX = x; voxelY = y; voxelZ = z; }
                    // Takes only the lowest qualifying floor in each column.
                    break;
                }
            }
        }
        float ax = World.voxelToWorld(voxelX), az = World.voxelToWorld(voxelZ);
        // The eye sits near the start of the run and looks ten voxels along +X.
        setCamera(ax - 0.2f, (voxelY + 3f) * 0.5f, az - 1.2f,
                World.voxelToWorld(voxelX + 10), (voxelY + 3.5f) * 0.5f, az);
    }

    private static boolean isStoneLike(int b) {
        return b == 3 || b == 2 || b == 1 || b == 4;
    }

    private void pickSand() {
        World w = game.world;
        float best = 1e9f;
        int cx = World.worldToVoxel(w.centerX), cz = World.worldToVoxel(w.centerZ);
        for (int x = 16; x < w.sizeX - 16; x += 3) {
            for (int z = 16; z < w.sizeZ - 16; z += 3) {
                int top = w.surfaceY(x, z);
                boolean ok = top > 8;
                // The top seven voxels must all be type 4, and the surface must be above y = 8.
                for (int y = top; y > top - 7 && ok; y--) ok = w.getBlock(x, y, z) == 4;
                if (!ok) continue;
                float d = (float) Math.hypot(x - cx, z - cz);
                if (d < 100) continue;
                if (d < best) { best = d; voxelX = x; voxelY = top; voxelZ = z; }
            }
        }
        float tx = World.voxelToWorld(voxelX), tz = World.voxelToWorld(voxelZ), ty = World.voxelToWorld(voxelY);
        setCamera(tx + 12f, ty + 8f, tz + 12f, tx, ty - 1.5f, tz);
    }

    private void applyTestEffect() {
        World w = game.world;
        Vector3f at = new Vector3f(World.voxelToWorld(voxelX), World.voxelToWorld(voxelY), World.voxelToWorld(voxelZ));
        game.targeting.drop(66);
        switch (testName) {
            case "village" -> {
                // Count up to 12 timber columns that take fire, then add a fire source at the centre.
                int lit = 0;
                // Steps of 3 visit 49 columns. Each column counts at most once and the count stops
                // at 12.
                for (int dx = -10; dx <= 10 && lit < 12; dx += 3)
                    for (int dz = -10; dz <= 10 && lit < 12; dz += 3)
                        for (int y = voxelY - 8; y <= voxelY + 2; y++)
                            if (w.getBlock(voxelX + dx, y, voxelZ + dz) == 6
                                    && game.worldSim.cells.tryStartGrowth(voxelX + dx, y, voxelZ + dz)) {
                                lit++; break;
                            }
                game.worldSim.cells.applyPressure(at.x, at.y, at.z, 3.0f, true);
                System.out.println("simTest village: " + lit + " timbers set alight");
            }
            case "lava" -> {
                if (poured) {
                    // Slope fallback: fill the empty voxels of a 5x5, two-high patch with lava.
                    for (int dx = -2; dx <= 2; dx++)
                        for (int dz = -2; dz <= 2; dz++)
                            for (int y = voxelY; y < voxelY + 2; y++)
                                if (w.getBlock(voxelX + dx, y, voxelZ + dz) == 0)
                                    w.setBlock(voxelX + dx, y, voxelZ + dz, (byte) 21);
                    System.out.println("simTest lava: poured onto a slope");
                    // break leaves the switch, so a pour is never followed by a blast.
                    break;
                }
                // Blast at the rim, or six voxels past the shore cell in the fallback case.
                if (dirX == 0) at = new Vector3f(World.voxelToWorld(voxelX), World.voxelToWorld(voxelY) - 0.3f, World.voxelToWorld(voxelZ));
                else at = new Vector3f(World.voxelToWorld(voxelX + 6), World.voxelToWorld(voxelY) - 0.5f, World.voxelToWorld(voxelZ));
                game.blasts.explode(at, 5f, 0f, false);
            }
            case "tower" -> {
                // Blast at the farthest static voxel along dirX/dirZ, two voxels above the base.
                int bx = voxelX, bz = voxelZ;
                // Keeps the last static hit, i.e. the farthest within 19 voxels. With none it
                // stays at the tower centre.
                for (int s = 1; s < 20; s++) {
                    int tx = voxelX + Math.round(dirX * s), tz = voxelZ + Math.round(dirZ * s);
                    if (StaticSim.isStaticBlock(w.getBlock(tx, voxelY + 2, tz))) { bx = tx; bz = tz; }
                }
                at = new Vector3f(World.voxelToWorld(bx), World.voxelToWorld(voxelY + 2), World.voxelToWorld(bz));
                game.blasts.explode(at, 4.2f, 0f, false);
                // A second, smaller charge 1.2 m up.
                game.blasts.explode(new Vector3f(at).add(0f, 1.2f, 0f), 3.6f, 0f, false);
                System.out.printf(Locale.ROOT, "simTest tower: blast at %.1f %.1f %.1f%n", at.x, at.y, at.z);
            }
            case "cave" -> {
                // Replace the first visible block on each Z side of the run, on
                // three levels above the floor.
                for (int dx = 4; dx < 14; dx += 3)
                    for (int lvl = 0; lvl < 3; lvl++) {
                        int bx = voxelX + dx, by = voxelY + 1 + lvl;
                        for (int k = 1; k < 6; k++) {
                            if (TileTypes.visible[w.getBlock(bx, by, voxelZ + k)]) { w.setBlock(bx, by, voxelZ + k, (byte) 10); break; }
                        }
                        for (int k = 1; k < 6; k++) {
                            // The -Z side gets type 28 at dx 4 and 10 and type 10 at dx 7 and 13.
                            if (TileTypes.visible[w.getBlock(bx, by, voxelZ - k)]) { w.setBlock(bx, by, voxelZ - k, dx % 2 == 0 ? (byte) 28 : (byte) 10); break; }
                        }
                    }
                // Clear a shaft from above the cave up to the surface.
                int shx = voxelX + 8, top = w.surfaceY(shx, voxelZ);
                // The shaft is 3 voxels wide in X and 4 in Z (dz -2..1), running from three above
                // the floor up to the surface.
                for (int y = voxelY + 3; y <= top; y++)
                    for (int dx = -1; dx <= 1; dx++)
                        for (int dz = -2; dz <= 1; dz++)
                            w.setBlock(shx + dx, y, voxelZ + dz, (byte) 0);
            }
            case "sand" -> game.blasts.explode(new Vector3f(World.voxelToWorld(voxelX), World.voxelToWorld(voxelY) - 1.5f, World.voxelToWorld(voxelZ)), 4.0f, 0f, false);
        }
        // Remove the first prop taller than 3 m near the fire.
        if (testName.equals("village")) for (Prop p : game.worldSim.cells.findItemsNear(at.x, at.z, 14)) {
            if (p.kind.height * p.scale > 3f) { game.world.removeProp(p); break; }
        }
    }
}
