/*
 * Runs an unattended test of boss fights, driven by update once per frame. It restarts each
 * configured boss type in turn and gives each fight a fixed time, while it keeps teleporting the
 * player to random ground spots and spawning dust around the boss. In every fight frame checkPops
 * compares heights with the previous frame, and while the boss is in state 1 checkBuried looks for
 * burial, a closed pit and blocked walking, each with its own timers and once-per-episode flags.
 * logFight adds each fight's counters to the run totals before startRound clears them for the next
 * round, and logTotalAndQuit prints those totals and asks GLFW to close the window.
 */
package org.example.hud;

import java.util.Random;

import org.lwjgl.glfw.GLFW;
import org.example.terrain.World;

/**
 * Automated boss stuck test (-Dcragnarok.bossStuck=seconds,rounds,order):
 * fights each boss type in turn, moves the target to random free spots every few seconds,
 * and logs every "stuck" event to stdout:
 * <ul>
 *   <li><b>buried</b> - at least a third of the upper collision spheres inside solid blocks for over 1s</li>
 *   <li><b>pit</b> - higher ground on most of a ring around the boss for over 4s</li>
 *   <li><b>blocked</b> - walking while barely making progress for over half a second</li>
 * </ul>
 * The order letters pick boss types by the first letter of their name. -Dcragnarok.bossStuckDebug also prints
 * the solid spheres of a buried boss; set to "verbose" it prints the boss state every 30 frames.
 * After the last round the totals are printed and the window is closed.
 */
final class BossStuckTracker {
    /** e.g. "-Dcragnarok.bossStuck=40" (seconds per fight). */
    static final String bossStuckConfig = System.getProperty("cragnarok.bossStuck");
    /**
     * Read once at class load; when the property is absent the constructor still works and falls
     * back to 40 s fights, 1 round per theme and order JFSN.
     */
    static final boolean enabled = bossStuckConfig != null;

    private final Game game;
    private final float roundSeconds;
    private final BossController.BossType[] themes;
    private final int roundsPerTheme;
    private final Random random;
    /**
     * -1 means no round has started yet; update increments it before each startRound, and rounds
     * run until it reaches themes.length * roundsPerTheme.
     */
    private int roundIndex = -1;
    private int frameCount;
    private float elapsed;
    /**
     * Seconds to wait before the next round starts; it counts down only while no round is running
     * or the boss is inactive, and a timed-out fight sets it to 1.
     */
    private float startDelay = 2f;
    // dust and target placement timers
    private float spawnTimer;
    private float burstTimer;
    private float placeTimer;
    private float lastRise;
    // stuck detection state
    private float buriedTime, clearTime, pitTime, pitClearTime, blockedTime;
    private boolean buried, inPit, blocked;
    // current fight counters
    private int buriedCount, pitCount, blockedCount, digCount;
    /**
     * Seconds within the current fight; walkTotal counts only frames whose speed exceeds 0.5.
     */
    private float buriedTotal, pitTotal, blockedTotal, walkTotal;
    // totals over all fights
    private int totalBuried, totalPit, totalBlocked, fights;
    private float totalBuriedSeconds;
    private final org.joml.Vector3f lastPos = new org.joml.Vector3f();
    private static final boolean debug = System.getProperty("cragnarok.bossStuckDebug") != null;
    private static final boolean verbose = "verbose".equals(System.getProperty("cragnarok.bossStuckDebug"));

    /**
     * Ring buffers over walking frames: riseSamples holds the distance the velocity allows in a
     * frame, driftSamples the horizontal distance actually moved.
     */
    private final float[] riseSamples = new float[240];
    private final float[] driftSamples = new float[240];
    private int sampleCount, sampleIndex;
    private int popCount, visualPopCount, totalPops, totalVisualPops;
    private float maxUp, maxVisUp, prevY, prevDy, prevVisY, prevVisDy, maxRise;

    BossStuckTracker(Game game) {
        this.game = game;
        String[] config = bossStuckConfig == null ? new String[0] : bossStuckConfig.split(",");
        // Example: "25,3,FS" gives 25 s fights, 3 passes and order FS; blank or missing parts keep
        // the defaults, while a non-numeric part throws NumberFormatException.
        roundSeconds = config.length > 0 && !config[0].isBlank() ? Float.parseFloat(config[0].trim()) : 40f;
        roundsPerTheme = config.length > 1 && !config[1].isBlank() ? Integer.parseInt(config[1].trim()) : 1;
        String order = config.length > 2 ? config[2].trim().toUpperCase(java.util.Locale.ROOT) : "JFSN";
        java.util.List<BossController.BossType> list = new java.util.ArrayList<>();
        // Each letter adds every boss type whose name starts with it, so a repeated letter repeats
        // the type and an unmatched letter adds nothing; if nothing matches, themes is empty and
        // update ends the run before themeAt is ever called.
        for (char c : order.toCharArray()) {
            for (BossController.BossType type : BossController.BossType.values()) {
                if (type.name().charAt(0) == c) list.add(type);
            }
        }
        themes = list.toArray(new BossController.BossType[0]);
        // Without a launch seed the generator uses 1, otherwise seed*31+7, so the tracker's own
        // random choices repeat for the same seed.
        random = new Random(game.launchOptions.seed() == null ? 1 : game.launchOptions.seed() * 31L + 7);
    }

    private BossController.BossType themeAt(int round) {
        // Rounds cycle through the whole order before repeating: with order JF and 2 rounds per
        // theme, indexes 0 to 3 give J, F, J, F.
        return themes[round % themes.length];
    }

    void update(float dt) {
        // Nothing advances, not even the start delay, while the game is not playing, is paused or
        // the frame has no time.
        if (game.state != Game.GameState.PLAYING || game.isPaused() || dt <= 0) return;
        BossController bosses = game.boss;
        if (roundIndex >= themes.length * roundsPerTheme) return;
        // A new round starts at the very beginning or after the boss has become inactive, once
        // startDelay has run out; a finished fight is logged first.
        if (roundIndex < 0 || !bosses.active) {
            startDelay -= dt;
            if (startDelay > 0) return;
            if (roundIndex >= 0) logFight();
            roundIndex++;
            if (roundIndex >= themes.length * roundsPerTheme) {
                logTotalAndQuit();
                return;
            }
            startRound();
            return;
        }
        BossBase boss = bosses.activeBoss;
        if (boss == null) return;
        elapsed += dt;
        frameCount++;
        // Timeout path: the fight is logged and the boss discarded, then the next round starts at
        // once; the reset startDelay only matters for a later inactive-boss gap.
        if (elapsed > roundSeconds) {
            logFight();
            bosses.discard();
            roundIndex++;
            if (roundIndex >= themes.length * roundsPerTheme) {
                logTotalAndQuit();
                return;
            }
            startDelay = 1f;
            startRound();
            return;
        }
        // Pops are checked in every state, while effects, target moves and stuck checks run only
        // in state 1.
        checkPops(boss, dt);
        if (boss.getState() == 1) {
            // On odd passes through the order the Nidhogg gets one wing break, in the single frame
            // where elapsed crosses 6 s; with four themes, for example, round index 5 is pass 1.
            if (boss instanceof NidhoggBoss nidhogg && (roundIndex / themes.length) % 2 == 1
                    && elapsed > 6 && elapsed - dt <= 6) nidhogg.tryWingBreak();
            if (verbose && frameCount % 30 == 0) {
                System.out.println("BOSSSTUCK     t=" + formatSeconds(elapsed) + " " + boss.describe()
                        + (boss.bossAi != null ? " pit " + boss.bossAi.isBlockedAround()
                        + " climb " + boss.bossAi.verticalSpeed + " took " + formatSeconds(boss.bossAi.stuckTime) : ""));
            }
            spawnEffects(boss, dt);
            placeBoss(dt);
            checkBuried(boss, dt);
        } else {
            // Keeps lastPos current outside state 1, so movement in other states is not counted as
            // walking progress when state 1 resumes.
            lastPos.set(boss.position);
        }
    }

    private void startRound() {
        BossController.BossType type = themeAt(roundIndex);
        game.boss.restart(type);
        elapsed = 0;
        frameCount = 0;
        spawnTimer = 1.5f;
        burstTimer = 5f;
        placeTimer = 3f;
        // Resets every per-fight detector and counter; prevGrounded = true makes checkPops skip
        // the first frame, so the jump to the spawn position is not counted as a pop.
        buried = inPit = blocked = false;
        buriedTime = clearTime = pitTime = pitClearTime = blockedTime = 0;
        buriedCount = pitCount = blockedCount = digCount = popCount = visualPopCount = 0;
        maxUp = maxVisUp = 0;
        prevGrounded = true;
        buriedTotal = pitTotal = blockedTotal = walkTotal = 0;
        sampleCount = sampleIndex = 0;
        // activeBoss may still be null here, and lastPos then keeps the previous fight's position.
        if (game.boss.activeBoss != null) lastPos.set(game.boss.activeBoss.position);
        System.out.println("BOSSSTUCK start " + type + " round " + (roundIndex / themes.length)
                + " at " + formatPos(game.boss.bossPos));
    }

    /** Every second or two spawns dust near the boss, at the target or between them, and every few seconds
     *  a column of dust bursts below the boss. Each spawn counts as a dig. */
    private void spawnEffects(BossBase boss, float dt) {
        if ((spawnTimer -= dt) <= 0f) {
            // Next spawn comes in 0.9 to 1.7 s.
            spawnTimer = 0.9f + random.nextFloat() * 0.8f;
            org.joml.Vector3f point = new org.joml.Vector3f();
            float roll = random.nextFloat();
            float life;
            // roll splits spawns into about 55% near the boss, 25% at the target and 20% between
            // them.
            if (roll < 0.55f) {
                // random point around the boss
                float angle = random.nextFloat() * 6.283f;
                // Up to 1.2 times the boss radius; the angle range 6.283 covers a full turn.
                float distance = random.nextFloat() * boss.getRadius() * 1.2f;
                point.set(boss.position.x + (float) Math.cos(angle) * distance, 0, boss.position.z + (float) Math.sin(angle) * distance);
                point.y = groundHeight(point.x, boss.position.y + 3f, point.z);
                life = 1.8f + random.nextFloat() * 2.2f;
            } else if (roll < 0.8f) {
                // at the target
                point.set(game.player.position);
                point.y = groundHeight(point.x, point.y + 1f, point.z);
                life = 1.5f + random.nextFloat() * 1.5f;
            } else {
                // somewhere between boss and target
                point.set(boss.position).lerp(game.player.position, random.nextFloat());
                point.y = groundHeight(point.x, point.y + 4f, point.z);
                life = 2f + random.nextFloat() * 2f;
            }
            // Heights of -100 or below are skipped and do not count as digs.
            if (point.y > -100) {
                game.particles.spawnDust(point, life, 4);
                digCount++;
            }
        }
        if ((burstTimer -= dt) <= 0f) {
            burstTimer = 6f + random.nextFloat() * 4f;
            float depth = groundHeight(boss.position.x, boss.position.y + 3f, boss.position.z);
            if (depth > -100) {
                float spread = boss.getRadius() * (0.8f + random.nextFloat() * 0.7f);
                for (int i = 0; i < 3; i++) {
                    // Three dust clouds stacked 2.6 apart going down from the ground height, so
                    // ground 10 gives 10, 7.4 and 4.8; the whole burst counts as one dig.
                    game.particles.spawnDust(new org.joml.Vector3f(boss.position.x, depth - i * 2.6f, boss.position.z), spread, 6);
                }
                digCount++;
            }
        }
    }

    /** Every few seconds moves the target to a random free, dry spot on the ground within the world radius
     *  and stops it. */
    private void placeBoss(float dt) {
        if ((placeTimer -= dt) > 0) return;
        // The move is retried every 5 to 9 s, whether or not a spot is found.
        placeTimer = 5f + random.nextFloat() * 4f;
        World world = game.world;
        for (int attempt = 0; attempt < 40; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2;
            // Distance runs from 0.315 to 1.05 arena radii, and the square root spreads picks
            // evenly over the ring's area; u = 0.25, for example, gives (0.3 + 0.7*0.5)*1.05 =
            // 0.6825 radii.
            double distance = (0.3 + 0.7 * Math.sqrt(random.nextDouble())) * world.arenaRadius * 1.05;
            float px = world.centerX + (float) (Math.cos(angle) * distance);
            float pz = world.centerZ + (float) (Math.sin(angle) * distance);
            float ground = world.heightAt(px, pz);
            // Rejects spots with no ground and heights more than 22 above or 10 below the arena
            // floor.
            if (ground < -100 || ground > world.arenaFloor + 22 || ground < world.arenaFloor - 10) continue;
            // Needs free cells at both 0.5 and 1.6 above the ground.
            if (world.isSolid(px, ground + 0.5f, pz) || world.isSolid(px, ground + 1.6f, pz)) continue;
            // Block ids 21 and 8 just below the surface are rejected.
            if (world.blockIdAt(px, ground - 0.1f, pz) == 21
                    || world.blockIdAt(px, ground - 0.1f, pz) == 8) continue;
            // The target is set just above the ground with its velocity cleared; after 40 failed
            // attempts it stays where it is.
            game.player.position.set(px, ground + 0.02f, pz);
            game.player.velocity.zero();
            return;
        }
    }

    private float groundHeight(float x, float nearY, float z) {
        // Uses the heightAt overload that takes a reference height, unlike the two-argument calls
        // in the debug ring output.
        return game.world.heightAt(x, nearY, z);
    }

    private void checkBuried(BossBase boss, float dt) {
        World world = game.world;
        int solidSpheres = 0, total = 0;
        // Only spheres at or above eye height count, so legs or a body resting in the ground do
        // not trigger burial.
        float solidBandTop = boss.position.y + boss.getEyeHeight();
        for (int i = 0; i < boss.pointCount; i++) {
            if (boss.sphereSkip[i] || boss.sphereY[i] < solidBandTop) continue;
            total++;
            if (world.isSolid(boss.sphereX[i], boss.sphereY[i], boss.sphereZ[i])) solidSpheres++;
        }
        // Integer form of the one-third rule: 4 solid spheres out of 12 gives 12 >= 12 and counts,
        // and a frame with no counted spheres is clear.
        if (total > 0 && solidSpheres * 3 >= total) {
            buriedTime += dt;
            clearTime = 0;
            buriedTotal += dt;
        } else {
            clearTime += dt;
            // Short clear gaps do not reset buriedTime, so burial broken by gaps under a second
            // keeps adding up.
            if (clearTime > 1f) {
                buriedTime = 0;
                buried = false;
            }
        }
        // Fires once per episode; buried stays true until a full second of clear frames.
        if (!buried && buriedTime > 1f) {
            buried = true;
            buriedCount++;
            System.out.println("BOSSSTUCK   buried " + boss.label + " t=" + formatSeconds(elapsed)
                    + " at " + formatPos(boss.position) + " (" + solidSpheres + "/" + total + ") " + boss.describe());
            if (debug) {
                StringBuilder bands = new StringBuilder("BOSSSTUCK     solid spheres:");
                for (int i = 0; i < boss.pointCount; i++) {
                    if (!boss.sphereSkip[i] && boss.sphereY[i] >= solidBandTop
                            && world.isSolid(boss.sphereX[i], boss.sphereY[i], boss.sphereZ[i])) {
                        bands.append(String.format(java.util.Locale.ROOT, " (%.1f,%.1f,%.1f p%d b%d)",
                                boss.sphereX[i] - boss.position.x, boss.sphereY[i] - boss.position.y, boss.sphereZ[i] - boss.position.z,
                                boss.spherePower[i], world.blockIdAt(boss.sphereX[i], boss.sphereY[i], boss.sphereZ[i])));
                    }
                }
                System.out.println(bands);
                // Ground heights relative to the boss at radii 3, 6 and 9 in eight 45 degree
                // directions, one group per radius.
                StringBuilder tops = new StringBuilder("BOSSSTUCK     ring tops (r=3,6,9 x 8 dirs):");
                for (float r = 3f; r <= 9f; r += 3f) {
                    tops.append(" |");
                    for (int i = 0; i < 8; i++) {
                        double a = i * Math.PI / 4.0;
                        float h = world.heightAt(boss.position.x + (float) Math.cos(a) * r, boss.position.z + (float) Math.sin(a) * r);
                        tops.append(String.format(java.util.Locale.ROOT, " %.0f", h - boss.position.y));
                    }
                }
                System.out.println(tops + " inPit " + (boss.bossAi != null && boss.bossAi.isBlockedAround())
                        + " buriedCentre " + (boss.bossAi != null && !boss.bossAi.hasHeadroom()));
            }
        }
        // pit: ground more than 3 above the boss on most of a ring around it
        int ringToppedCount = 0;
        // Eight samples at 45 degree steps, 1.6 boss radii out; at least 6 must be more than 3
        // above the boss for the ring to count as closed.
        float ringRadius = boss.getRadius() * 1.6f;
        for (int i = 0; i < 8; i++) {
            double angle = i * Math.PI / 4.0;
            float rx = boss.position.x + (float) Math.cos(angle) * ringRadius;
            float rz = boss.position.z + (float) Math.sin(angle) * ringRadius;
            if (world.heightAt(rx, boss.position.y + 14f, rz) > boss.position.y + 3f) ringToppedCount++;
        }
        // only while the boss is at most 3 above the ground below it and has not fallen
        boolean ringClosed = ringToppedCount >= 6
                && !(boss.position.y > world.heightAt(boss.position.x, boss.position.y + 1f, boss.position.z) + 3f)
                && !boss.isFallen();
        // Uses the same hysteresis as burial, with pitClearTime as the clear timer.
        if (ringClosed) {
            pitTime += dt;
            pitClearTime = 0;
            pitTotal += dt;
        } else {
            pitClearTime += dt;
            if (pitClearTime > 1f) {
                pitTime = 0;
                inPit = false;
            }
        }
        if (!inPit && pitTime > 4f) {
            inPit = true;
            pitCount++;
            System.out.println("BOSSSTUCK   pit " + boss.label + " t=" + formatSeconds(elapsed)
                    + " at " + formatPos(boss.position) + " " + boss.describe());
        }
        // blocked: over the last 240 walking frames the boss moved less than a fifth of what its speed allows
        float horizontal = (float) Math.hypot(boss.position.x - lastPos.x, boss.position.z - lastPos.z);
        // lastPos is updated every frame, slow ones included, so each drift sample is exactly one
        // frame's move.
        lastPos.set(boss.position);
        // Speed is the larger velocity component, not the vector length, so diagonal walking
        // expects less than it can move; frames at 0.5 or below are not sampled.
        float speed = Math.max(Math.abs(boss.velX), Math.abs(boss.velZ));
        float expected = speed * dt;
        if (speed > 0.5f) {
            walkTotal += dt;
            riseSamples[sampleIndex] = expected;
            driftSamples[sampleIndex] = horizontal;
            sampleIndex = (sampleIndex + 1) % riseSamples.length;
            sampleCount = Math.min(riseSamples.length, sampleCount + 1);
            // Judged only once 240 walking frames are stored; startRound empties the buffer, so
            // the first 240 walking frames of each fight are never judged.
            if (sampleCount == riseSamples.length) {
                float movedSum = 0, driftSum = 0;
                for (int i = 0; i < sampleCount; i++) {
                    movedSum += riseSamples[i];
                    driftSum += driftSamples[i];
                }
                // Example: 240 frames expecting 48 in total with 9 actually moved gives 9 < 9.6,
                // so blockedTime grows; any window at or above a fifth resets it at once, with no
                // clear delay.
                if (driftSum < movedSum * 0.2f) {
                    blockedTime += dt;
                    blockedTotal += dt;
                } else {
                    blockedTime = 0;
                    blocked = false;
                }
                if (!blocked && blockedTime > 0.5f) {
                    blocked = true;
                    blockedCount++;
                    System.out.println("BOSSSTUCK   blocked " + boss.label + " t=" + formatSeconds(elapsed)
                            + " at " + formatPos(boss.position) + " " + boss.describe());
                }
            }
        }
    }

    /** A change of more than 0.5 in the boss's height or visual centre height since the previous frame is a pop.
     *  States 0 and 4, exempt bosses and the frame right after states 0 and 4 are skipped. */
    private boolean prevGrounded = true;

    private void checkPops(BossBase boss, float dt) {
        int s = boss.getState();
        // Visual height comes from getCenterY, while x and z are the boss position.
        org.joml.Vector3f vis = new org.joml.Vector3f(boss.position.x, boss.getCenterY(), boss.position.z);
        if (s == 0 || s == 4 || prevGrounded || boss.exempt) {
            prevY = boss.position.y;
            prevVisY = vis.y;
            prevVisDy = 0;
            prevDy = 0;
            // An exempt boss outside states 0 and 4 leaves prevGrounded false, so checking resumes
            // on the first frame after the exemption ends, against the heights stored here.
            prevGrounded = s == 0 || s == 4;
            return;
        }
        float dy = boss.position.y - prevY;
        float visDy = vis.y - prevVisY;
        // maxUp and maxVisUp record the largest change in either direction.
        maxUp = Math.max(maxUp, Math.abs(dy));
        maxVisUp = Math.max(maxVisUp, Math.abs(visDy));
        if (isLargeDelta(dy, prevDy, dt)) {
            popCount++;
            // Only the first three pops of each kind per fight are printed, but all of them are
            // counted.
            if (popCount <= 3) {
                System.out.println("BOSSSTUCK   pop " + boss.label + " t=" + formatSeconds(elapsed)
                        + " dy=" + String.format(java.util.Locale.ROOT, "%.2f", dy) + " " + boss.describe());
            }
        }
        if (isLargeVisualDelta(visDy, prevVisDy, dt)) {
            visualPopCount++;
            if (visualPopCount <= 3) {
                System.out.println("BOSSSTUCK   visual pop " + boss.label + " t=" + formatSeconds(elapsed)
                        + " dy=" + String.format(java.util.Locale.ROOT, "%.2f", visDy) + " " + boss.describe());
            }
        }
        prevY = boss.position.y;
        prevVisY = vis.y;
        prevDy = dy;
        prevVisDy = visDy;
    }

    private static boolean isLargeDelta(float dy, float prevDy, float dt) {
        // Only the size of this frame's change decides; prevDy and dt do not enter the result.
        return Math.abs(dy) > 0.5f;
    }

    private static boolean isLargeVisualDelta(float visDy, float prevVisDy, float dt) {
        return Math.abs(visDy) > 0.5f;
    }

    private void logFight() {
        // Guards against logging when no round is running or the run has already ended.
        if (roundIndex < 0 || roundIndex >= themes.length * roundsPerTheme) return;
        fights++;
        totalBuried += buriedCount;
        totalPit += pitCount;
        totalBlocked += blockedCount;
        totalBuriedSeconds += buriedTotal;
        totalPops += popCount;
        totalVisualPops += visualPopCount;
        // maxRise keeps the largest per-fight maxUp; maxVisUp is only printed per fight.
        maxRise = Math.max(maxRise, maxUp);
        System.out.printf(java.util.Locale.ROOT, "BOSSSTUCK fight %s round %d theme %s: buried %d (%.1fs) pit %d (%.1fs) blocked %d (%.1fs of %.1fs walking) digs %d pops %d vispops %d maxUp %.2f maxVisUp %.2f%n",
                themeAt(roundIndex), roundIndex / themes.length, game.world.theme,
                buriedCount, buriedTotal, pitCount, pitTotal, blockedCount, blockedTotal, walkTotal, digCount, popCount, visualPopCount, maxUp, maxVisUp);
    }

    private void logTotalAndQuit() {
        // The stuck event count is the sum of the buried, pit and blocked totals.
        System.out.printf(java.util.Locale.ROOT, "BOSSSTUCK total theme %s seed %s fights %d: buried %d (%.1fs) pit %d blocked %d -> stuck events %d; height pops %d, visual pops %d, max rise per frame %.2f m%n",
                game.world.theme, game.launchOptions.seed(), fights,
                totalBuried, totalBuriedSeconds, totalPit, totalBlocked, totalBuried + totalPit + totalBlocked, totalPops, totalVisualPops, maxRise);
        // Only flags the window; the game loop decides when it actually closes.
        GLFW.glfwSetWindowShouldClose(game.window, true);
    }

    private static String formatPos(org.joml.Vector3f p) {
        // Locale.ROOT keeps a dot as the decimal separator, so log lines read the same under any
        // system locale.
        return String.format(java.util.Locale.ROOT, "%.1f,%.1f,%.1f", p.x, p.y, p.z);
    }

    private static String formatSeconds(float seconds) {
        return String.format(java.util.Locale.ROOT, "%.1f", seconds);
    }
}
