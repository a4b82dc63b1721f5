/*
 * Runs the enemy AI each frame. runAi first refreshes floodfill navigation from the player
 * positions, then frees stale navigation slots and rebuilds a spatial hash of enemies. It then
 * takes each enemy through hazards, carrying, death stages and target choice, and moves it either
 * as a ground walker (chaseTarget, then applyVelocity) or as a flyer (moveTowardTarget, then
 * moveWithCollision). Navigation slots link each enemy to per-slot stuck and progress timers. The
 * scratch objects hitResult, moveState, steerYaw and skipSteer are overwritten for every enemy, so
 * they only describe the enemy being handled at that moment. Attacks go through fireShot,
 * strikeTarget and shoveTarget, and counters feed the optional ten-second logs.
 */
package org.example.hud;

import java.util.Arrays;
import java.util.Locale;

import org.example.audio.Effects;
import org.example.pathing.Level;
import org.example.pathing.NavHit;
import org.example.pathing.PathPlanner;
import org.example.pathing.PointTracker;
import org.example.pathing.Simulator;
import org.example.terrain.TileTypes;
import org.example.terrain.World;
import org.joml.Vector3f;

/**
 * Every method reads and changes the host Game's level, enemy list, players and subsystems through
 * this one reference. The scratch fields below are reused from one enemy to the next within a
 * frame.
 */
final class EnemyAi {
    final Game game;

    EnemyAi(Game host) {
        this.game = host;
    }

/**
 * Floodfill navigation: built when the AI first runs on a level, rebuilt when the
 * level changes. {@code -Dcragnarok.nav=false} disables it entirely;
 * {@code -Dcragnarok.navDebug} turns on build/debug logging.
 */
static final boolean navEnabled = !"false".equals(System.getProperty("cragnarok.nav"));
/**
 * Boolean.getBoolean is true only when the property is the text "true" in any case. navEnabled
 * works the other way: it stays on unless its property is exactly "false".
 */
static final boolean navDebug = Boolean.getBoolean("cragnarok.navDebug");
/**
 * Five minutes in milliseconds (300,000). It is passed to navBuilder.update on every frame after
 * the first fields are built.
 */
static final long REFRESH_MS = 5 * 60_000L;
/**
 * At most eight players become navigation targets; any further players are ignored. The sample
 * arrays hold interleaved x, y, z triples, so they are 24 floats long.
 */
static final int MAX_SAMPLES = 8;
/**
 * Size of the slot table and of both per-slot trackers. Once all 512 slots are taken, assignSlot
 * returns -1 and that enemy gets no stuck or progress tracking.
 */
static final int SLOT_COUNT = 512;
/**
 * JUMP_SPEED is the upward launch speed for planned jump links, for fallback hops after being
 * stuck, and for the automatic jump when a wall blocks the way in applyVelocity.
 */
static final float JUMP_SPEED = 10.5f, CLEARANCE = 0.2f;
static final float STATS_PERIOD = 10.0F;

/**
 * The World the navigation was last built for. It is compared by identity with game.level to
 * notice a level change.
 */
World level;
/**
 * These are the two agents registered on the Simulator, walking first and then with the true flag.
 * chaseTarget queries airQuery for diggers and walkQuery for every other ground type.
 */
PathPlanner walkQuery;
PathPlanner airQuery;
/**
 * A single result object shared by spatialIndex.findPath, findPathWithSlack and findNearest. Each
 * query overwrites it, so its fields describe only the most recent query.
 */
private final NavHit hitResult = new NavHit();

/**
 * Indexed by navigation slot. stuckTimers drives the recovery fallback in chaseTarget and the
 * value returned by stuckSeconds. progressTimers only feeds markStuck's statistics.
 */
private final PointTracker stuckTimers = new PointTracker(SLOT_COUNT);
private final PointTracker progressTimers = new PointTracker(SLOT_COUNT);
/**
 * An enemy owns slot i only while slots[i] == e. Every accessor checks this, because the navSlot
 * number stored on the enemy can outlive its ownership of the slot.
 */
private final Enemy[] slots = new Enemy[SLOT_COUNT];
/**
 * samplePositions stores foot points (centre y minus 1.6) and sampleEyes stores centre points. x
 * and z are the same in both arrays.
 */
private final float[] samplePositions = new float[MAX_SAMPLES * 3];
private final float[] sampleEyes = new float[MAX_SAMPLES * 3];
/**
 * Incremented once per runAi. Slots whose enemy was not stamped with the previous frame number are
 * freed.
 */
private int frame;

// Enemy spatial hash for neighbour separation: 4.5 m buckets, rebuilt each frame into
// reused arrays (linked list over enemy indices via {@link #gridNext}).
static final float CELL_SIZE = 4.5f;

/**
 * Grid size in cells. It is only reassigned when gridHead is reallocated.
 */
private int gridWidth, gridHeight;
/**
 * For each cell, the index of the first enemy in its bucket, or -1 when the bucket is empty. Cells
 * are stored row-major by z and then x.
 */
private int[] gridHead = new int[0];
/**
 * gridNext[i] holds the next enemy index in the same bucket as enemy i, and -1 ends the chain.
 * gridEnemies maps those indices back to enemies, taken from game.enemies at rebuild time.
 */
private int[] gridNext = new int[64];
private Enemy[] gridEnemies = new Enemy[64];

/**
 * Builds a fresh Simulator for the current level and registers the two query agents. It then
 * clears all slot ownership and both trackers, and sets navPending so the first full field reset
 * waits in updateNavigation.
 */
void rebuildIfMapChanged() {
    if (!navEnabled) {
        return;
    }
    // This is an identity test, so changing blocks inside the same World object does not trigger a
    // rebuild.
    if (this.level == this.game.level) {
        return;
    }
    long start = System.nanoTime();
    this.level = this.game.level;
    this.navBuilder = new Simulator(this.game.level);
    // In deterministic test runs the simulator's stepLimit is fixed at 8.
    if (DevTestHarness.deterministic) {
        this.navBuilder.stepLimit = 8;
    }
    this.walkQuery = this.navBuilder.addAgent(false);
    this.airQuery = this.navBuilder.addAgent(true);
    // Slots and timers from the previous level no longer apply. Enemies take new slots through
    // assignSlot or register.
    Arrays.fill(this.slots, null);
    this.stuckTimers.reset();
    this.progressTimers.reset();
    // The first reset of the simulator is deferred, because it needs at least one player sample to
    // use as a target.
    this.navPending = true;
    if (navDebug) {
        System.out.printf("[nav] built for %s in %d ms%n", this.game.level.settings, (System.nanoTime() - start) / 1_000_000);
    }
}

Simulator navBuilder;
/**
 * True from a rebuild until the first frame that has at least one player.
 */
private boolean navPending;

/**
 * The order matters: rebuild check, then gathering up to eight player samples, then pushing
 * targets to both planners and the spatial index, then either the one-time reset or the
 * incremental update.
 */
void updateNavigation(float dt) {
    if (!navEnabled) {
        return;
    }
    rebuildIfMapChanged();
    int n = 0;
    for (Game.TrackedEntity p : this.game.players) {
        if (n == MAX_SAMPLES) {
            break;
        }
        Vector3f center = p.center();
        // Foot and eye samples differ only in y. For a player centred at y 10.0, the foot sample
        // is 8.4 and the eye sample is 10.0.
        this.samplePositions[n * 3] = this.sampleEyes[n * 3] = center.x;
        this.samplePositions[n * 3 + 1] = center.y - 1.6f; // feet
        this.sampleEyes[n * 3 + 1] = center.y;
        this.samplePositions[n * 3 + 2] = this.sampleEyes[n * 3 + 2] = center.z;
        n++;
    }
    // With no players, the planners keep whatever targets they were last given.
    if (n > 0) {
        this.walkQuery.setTargets(this.samplePositions, n);
        this.airQuery.setTargets(this.samplePositions, n);
        this.navBuilder.spatialIndex.setTargets(this.sampleEyes, n);
    }
    // Returning here leaves navPending set, so the first reset is retried on the next frame that
    // has a player.
    if (this.navPending) {
        if (n == 0) {
            return;
        }
        this.navPending = false;
        long start = System.nanoTime();
        // reset() is timed on its own and logged as the first fields.
        this.navBuilder.reset();
        if (navDebug) {
            System.out.printf("[nav] first fields in %d ms%n", (System.nanoTime() - start) / 1_000_000);
        }
    } else {
        // From then on the simulator advances by dt, with REFRESH_MS passed alongside on every
        // call.
        this.navBuilder.update(dt, REFRESH_MS);
    }
}

/**
 * Keeps the enemy's current slot if it still owns it. Otherwise it takes the lowest free index,
 * clears stuckLogged and both trackers for that slot, and adds one to groundSlots or airSlots,
 * which count assignments over the whole run. Returns -1 when all slots are taken, and then
 * navSlot is left unchanged.
 */
private int assignSlot(Enemy e) {
    // Checking navSlot >= 0 first keeps the array index valid. The identity check catches a slot
    // that was freed and then handed to another enemy.
    if (e.navSlot >= 0 && this.slots[e.navSlot] == e) {
        return e.navSlot;
    }
    for (int i = 0; i < SLOT_COUNT; i++) {
        if (this.slots[i] == null) {
            this.slots[i] = e;
            e.navSlot = i;
            e.stuckLogged = false;
            this.stuckTimers.resetSlot(i);
            this.progressTimers.resetSlot(i);
            if (e.type.ground) {
                this.groundSlots++;
            } else {
                this.airSlots++;
            }
            return i;
        }
    }
    return -1;
}

/** The foe turns its aim (head and weapon) toward what it chases; the enemy packets carry aimYaw to the clients. */
void sense(Enemy e, Vector3f target) {
    // Yaw is atan2(-dx, dz), so a target straight ahead on +z gives 0 and a target on +x gives
    // -π/2.
    float dx = target.x - e.position.x, dy = target.y - e.position.y, dz = target.z - e.position.z;
    e.aimYaw = (float) Math.atan2(-dx, dz);
    // Positive pitch looks down, as the players' view does.
    e.aimPitch = (float) -Math.atan2(dy, Math.sqrt(dx * dx + dz * dz));
}

/** Gives a new enemy its navigation slot before its first AI frame. */
void register(Enemy e) {
    // Stamping the current frame keeps the slot through the next runAi. After frame becomes F+1,
    // the test lastSeenTick < F is false for F.
    e.lastSeenTick = this.frame;
    assignSlot(e);
}

/** AI-loop diagnostics: average/max AI+nav milliseconds, logged every 10 s. */
static final boolean aiStats = Boolean.getBoolean("cragnarok.aiStats");

/**
 * totalAiNanos, maxAiNanos and aiFrames grow on every frame, even with logging off. Only
 * logAiStats resets them.
 */
long totalAiNanos;

long maxAiNanos;

int aiFrames;

/**
 * Per frame: navigation update, frame advance, slot cleanup, grid rebuild, steering.planFrame,
 * then one pass over game.enemies. The grid is built before the pass because separateFromNeighbors
 * reads it during movement.
 */
void runAi(float dt) {
    long tAi = System.nanoTime();
    updateNavigation(dt);
    this.frame++;
    for (int i = 0; i < SLOT_COUNT; i++) {
        Enemy s = this.slots[i];
        // Frees slots of dead enemies and of enemies not stamped in the last frame. Enemies that
        // leave the loop before the stamp (dummies, hazard hits, carried enemies) lose their slot
        // after one skipped frame: stamped at 5, skipped at 6, freed at 7.
        if (s != null && (s.dead || s.lastSeenTick < this.frame - 1)) {
            this.slots[i] = null;
        }
    }
    // The grid holds positions from the start of the frame. Movement later in the loop does not
    // update it.
    rebuildGrid();
    // These counts are rebuilt from zero each frame by markStuck. The Total counters are never
    // reset.
    this.stuckAir = 0;
    this.stuckGround = 0;
    this.game.steering.planFrame(dt);
    // Two vectors are allocated once per frame and reused for every enemy.
    Vector3f toTarget = new Vector3f();
    Vector3f chaseTarget = new Vector3f();
    for (Enemy e : this.game.enemies) {
        if (e.dead) {
            continue;
        }
        // A training dummy stands on its plot (TrainingDummies), no AI moves it.
        if (e.dummy) {
            this.game.training.stationHud.settleDummy(e, dt);
            continue;
        }

        // When the hazard check returns true, this enemy's frame ends here, before it is stamped
        // or given a slot.
        if (this.game.hazards.check(e, dt)) {
            continue;
        }
        if (e.heldBy != 0) {
            this.game.creatureBrain.attachToCarrier(e, dt);
            continue;
        }
        e.lastSeenTick = this.frame;
        int slot = assignSlot(e);
        // The motion state ticks before the death-stage test, so it also runs for dying enemies.
        e.motion.tick(dt, e.position.y, e.type.halfHeight);
        // While dying, both timers are reset so the time spent dying never counts as being stuck.
        if (e.deathStage != 0) {
            this.game.creatureBrain.tickCarry(e, dt);
            if (slot >= 0) {
                this.stuckTimers.resetSlot(slot);
                this.progressTimers.resetSlot(slot);
            }
            CreatureController.snapshotPosition(e);
            continue;
        }
        // A true result marks the enemy as slowed. It then skips chasing, has its leap and
        // knockback timers cleared, and may have its role reset.
        boolean slowed = this.game.creatureController.update(e, dt);
        if (e.thrownTime > 0) {
            this.game.creatureBrain.updateAirborne(e, slowed, dt);
        }
        e.stepTimer -= dt;
        if (e.leader != null && !e.isAlive()) {
            e.leader = null;
        }
        // There are three cases for the chase target: the leader when isAlive() holds, else the
        // nearest player, else a point beside the enemy itself.
        Game.TrackedEntity target = this.game.nearestPlayer(e.position);
        if (e.isAlive()) {
            chaseTarget.set(e.leader.position);
        } else if (target != null) {
            chaseTarget.set(target.center());

            e.targetId = target.id();
            e.look.set(target.look());
        } else {
            // Nobody to chase: aim just beside itself and hold back the attack timers.
            chaseTarget.set(e.position).add(0.01F, 0.0F, 0.01F);
            e.targetId = -1;
            e.shotCooldown = Math.max(e.shotCooldown, 0.5f);
            e.strikeCooldown = Math.max(e.strikeCooldown, 0.5f);
        }

        // sense runs only when a player exists, even if the chase target is the leader.
        if (target != null) {
            sense(e, chaseTarget);
        }
        this.game.ai.flyers.divert(e, chaseTarget);
        // These timers keep counting below zero, and their readers test for <= 0. grabTimer stops
        // once it is no longer positive.
        e.pathDelay -= dt;
        e.lungeTimer -= dt;
        e.shotCooldown -= dt;
        e.strikeCooldown -= dt;
        e.shoveTimer -= dt;
        e.sightTimer -= dt;
        e.digCooldown -= dt;
        if (e.grabTimer > 0.0F) {
            e.grabTimer -= dt;
        }

        // Standing in a harmful block: take damage, get pushed upwards and throw sparks.
        if (this.game.level.solidAt(e.position.x, e.position.y - e.type.halfHeight + 0.2f, e.position.z)) {
            this.game.attackType = 66;
            this.game.combat.damageMobCore(e, 90 * dt, new Vector3f(0.0F, 1.0F, 0.0F), 1.0F, false);
            e.velocity.y = Math.max(e.velocity.y, 7.0F);
            if (this.game.random.nextFloat() < 18.0F * dt) {
                this.game.particles.spawn(e.position.x, e.position.y, e.position.z, 0.0F, 3.0F, 0.0F, 0.5F, 0.2F, 16742944, 1.0F, -2.0F, 0.0F);
            }
        }
        // dist is the full 3D distance to the chase target. Both movement paths use it, along with
        // their range checks.
        toTarget.set(chaseTarget).sub(e.position);
        float dist = toTarget.length();
        // When updateWorm returns true it has handled the move, but the state is still synced and
        // the position snapshotted.
        if (this.game.ai.swarm.updateWorm(e, chaseTarget, dist, dt)) {
            this.game.steering.syncState(e);
            CreatureController.snapshotPosition(e);
            continue;
        }
        if (!slowed) {
            // Both scratch fields are cleared for each enemy, so only a yaw override set during
            // this enemy's chase is applied below.
            this.steerYaw = Float.NaN;

            this.skipSteer = false;
            if (e.isStunned() && e.aggroState != 0 && e.aggroState != 18) {
                this.game.creatureBrain.resetRole(e);
            }

            if (e.type.ground) {
                chaseTarget(e, chaseTarget, dist, dt, slot);
            } else {
                moveTowardTarget(e, chaseTarget, dist, dt);
            }
            // With no override, the enemy faces straight along the line to the chase target.
            e.yaw = Float.isNaN(steerYaw) ? (float) Math.atan2(-toTarget.x, toTarget.z) : steerYaw;

            // Progress is only tracked for enemies with a slot and a player target. An enemy
            // holding still on purpose has its progress timer reset instead.
            if (slot >= 0 && e.targetId >= 0) {
                if (skipSteer) {
                    this.progressTimers.resetSlot(slot);
                } else {
                    markStuck(e, slot, dt, chaseTarget);
                }
            }
        } else {
            e.leapTimer = 0.0F;
            e.knockbackTimer = 0.0F;
            if (e.aggroState != 0) {
                this.game.creatureBrain.resetRole(e);
            }
        }
        // Falling below y -5 kills the enemy. It is still synced and snapshotted this frame.
        if (e.position.y < -5.0F) {
            e.dead = true;
        }

        if (e.type.ground) {
            this.game.groundMotion.update(e, dist, dt);
        }
        this.game.steering.syncState(e);
        CreatureController.snapshotPosition(e);
    }
    // The measured time includes updateNavigation, because tAi is taken before it runs.
    long nAi = System.nanoTime() - tAi;
    this.totalAiNanos += nAi;
    this.maxAiNanos = Math.max(this.maxAiNanos, nAi);
    this.aiFrames++;
    if (navDebug || aiStats) {
        // statsTimer only advances while a log flag is on. Subtracting 10 keeps any overshoot, so
        // the period stays 10 s even with uneven frame times.
        this.statsTimer += dt;
        if (this.statsTimer >= 10.0F) {
            this.statsTimer -= 10.0F;
            if (navDebug) {
                logNavStats();
            }

            if (aiStats) {
                logAiStats();
            }
        }
    }
}

/**
 * The average is totalAiNanos/1e6/aiFrames: 50 frames totalling 100,000,000 ns print as 2.000 ms.
 * Locale.ROOT keeps the decimal point fixed. All three counters are reset afterwards, so each line
 * covers only the last window.
 */
void logAiStats() {
    System.out.printf(
            Locale.ROOT,
            "[ai] t=%.0f s  enemies %d  ai avg %.3f ms max %.2f ms  %s%n",
            this.game.time,
            this.game.enemies.size(),
            this.aiFrames == 0 ? 0.0 : this.totalAiNanos / 1e6 / this.aiFrames,
            this.maxAiNanos / 1e6,
            this.game.steering.summary());
    this.maxAiNanos = 0L;
    this.totalAiNanos = 0L;
    this.aiFrames = 0;
}

// --- Stuck detection ---------------------------------------------------------------

float stuckSeconds(Enemy e) {
    // Returns 0 unless the enemy still owns its slot, so a stale navSlot never reads another
    // enemy's timer.
    return e.navSlot >= 0 && this.slots[e.navSlot] == e ? this.stuckTimers.getHoldScore(e.navSlot) : 0.0F;
}

void resetStuck(Enemy e) {
    if (e.navSlot >= 0 && this.slots[e.navSlot] == e) {
        this.stuckTimers.resetSlot(e.navSlot);
    }
}

/**
 * NaN means no facing override. chaseTarget copies a finite MoveState.yawOverride here, and runAi
 * uses it in place of the straight-line yaw.
 */
float steerYaw = Float.NaN;

/**
 * Set by chaseTarget when the walker intends no motion this frame. runAi then resets the progress
 * timer instead of calling markStuck, and chaseTarget itself skips the stuck check.
 */
boolean skipSteer;

/**
 * Feeds the progress tracker with the horizontal position and horizontal distance to the target.
 * Above a hold score of 5 (the log calls this seconds), the enemy counts toward this frame's stuck
 * totals. stuckLogged is only cleared in assignSlot, so the cumulative totals and the log line
 * fire at most once per slot acquisition.
 */
private void markStuck(Enemy e, int slot, float dt, Vector3f target) {
    float dx = target.x - e.position.x;
    float dz = target.z - e.position.z;
    this.progressTimers.update(slot, dt, e.position.x, e.position.z, (float) Math.sqrt(dx * dx + dz * dz));
    if (this.progressTimers.getHoldScore(slot) > 5) {
        if (e.type.ground) {
            this.stuckGround++;
        } else {
            this.stuckAir++;
        }
        if (!e.stuckLogged) {
            e.stuckLogged = true;
            if (navDebug) {
                System.out.printf(
                        "[nav] stuck >5 s: %s at %.1f, %.1f, %.1f (target %.1f m away, %.1f up) mode %d status %d kind %d inside %b ground %b vel %.1f,%.1f,%.1f%n",
                        e.type,
                        e.position.x,
                        e.position.y,
                        e.position.z,
                        Math.sqrt(dx * dx + dz * dz),
                        target.y - e.position.y,
                        e.pathMode,
                        e.pathStatus,
                        e.pathKind,
                        overlapsSolid(e, e.position.x, e.position.y, e.position.z),
                        e.onGround,
                        e.velocity.x,
                        e.velocity.y,
                        e.velocity.z);
            }
            if (e.type.ground) {
                this.stuckGroundTotal++;
            } else {
                this.stuckAirTotal++;
            }
        }
    }
}
/**
 * stuckGround and stuckAir are per-frame counts. The Total counters, groundSlots and airSlots
 * (assignments made), fallbacks and digs all accumulate for the whole run.
 */
int stuckGround, stuckAir, stuckGroundTotal, stuckAirTotal, groundSlots, airSlots, fallbacks, digs;

private float statsTimer;

/**
 * Simulator timing is printed as totalNanos/1e3/frameCount microseconds and maxFrameNanos/1e6
 * milliseconds. Unlike logAiStats, nothing here resets a counter.
 */
void logNavStats() {
    String nav = this.navBuilder == null ? "off"
            : String.format(
                    "avg %.0f us, max %.2f ms",
                    this.navBuilder.frameCount == 0 ? 0.0 : this.navBuilder.totalNanos / 1e3 / this.navBuilder.frameCount, this.navBuilder.maxFrameNanos / 1e6);
    System.out.printf(
            "[nav] %s t=%.0f s  enemies %d  stuck>5s now ground %d air %d  ever ground %d/%d air %d/%d  fallbacks %d digs %d  nav %s%n",
            navEnabled ? "on" : "off",
            this.game.time,
            this.game.enemies.size(),
            this.stuckGround,
            this.stuckAir,
            this.stuckGroundTotal,
            this.groundSlots,
            this.stuckAirTotal,
            this.airSlots,
            this.fallbacks,
            this.digs,
            nav);
}

/**
 * The sight check is recomputed at most once per 0.25 s per enemy, and the cached sightResult is
 * returned in between, whatever target is passed then. Adding 0.25 keeps any overshoot: -0.05
 * becomes 0.20. After a long gap that leaves the timer still <= 0, it restarts at 0.25.
 */
boolean hasLineOfSight(Enemy e, Vector3f target) {
    if (e.sightTimer <= 0.0F) {
        e.sightTimer += 0.25f;
        if (e.sightTimer <= 0.0F) {
            e.sightTimer = 0.25f;
        }
        // The offset is added to y. For ground types it is min(0.5, halfHeight·0.5), plus 1 for
        // TROLL, so a half-height of 0.8 gives 0.4. Flyers use 0.
        float eyeDrop = e.type.ground ? Math.min(0.5F, e.type.halfHeight * 0.5F) + (e.type == Enemy.Type.TROLL ? 1.0F : 0.0F) : 0.0F;
        // With navigation built its ray check decides sight; otherwise the plain line check.
        e.sightResult = this.navBuilder != null
                ? this.navBuilder.pathfinder.pushFromWalls(
                        e.position.x, e.position.y + eyeDrop, e.position.z, target.x, target.y, target.z)
                : this.game.level.clearLine(e.position.x, e.position.y + eyeDrop, e.position.z, target.x, target.y, target.z);
    }
    return e.sightResult;
}

/**
 * Column count is width/4.5 truncated plus one, so width 100 gives 23 columns. gridHead is only
 * reallocated when the cell count changes, and gridNext grows to twice the enemy count when too
 * short. Insertion at the head means later indices come first in a bucket.
 */
private void rebuildGrid() {
    int wantedWidth = (int) (this.game.level.width / CELL_SIZE) + 1;
    int wantedHeight = (int) (this.game.level.depth / CELL_SIZE) + 1;
    if (this.gridHead.length != wantedWidth * wantedHeight) {
        this.gridHead = new int[wantedWidth * wantedHeight];
        this.gridWidth = wantedWidth;
        this.gridHeight = wantedHeight;
    }
    Arrays.fill(this.gridHead, -1);
    int n = this.game.enemies.size();
    if (this.gridNext.length < n) {
        this.gridNext = new int[n * 2];
        this.gridEnemies = new Enemy[n * 2];
    }
    for (int i = 0; i < n; i++) {
        Enemy e = this.game.enemies.get(i);
        this.gridEnemies[i] = e;
        // Dead enemies are still recorded in gridEnemies so indices stay aligned, but they are
        // never linked into a bucket.
        if (e.dead) {
            continue;
        }
        int c = cellIndex(e.position.x, e.position.z);
        this.gridNext[i] = this.gridHead[c];
        this.gridHead[c] = i;
    }
    // Entries past the current enemy count are nulled, so enemies removed from the list are not
    // still referenced from the old array.
    Arrays.fill(this.gridEnemies, n, this.gridEnemies.length, null);
}

private int cellIndex(float x, float z) {
    // Clamping puts off-map positions in the edge cells. For example, x = -3 gives floor(-0.67) =
    // -1, which is clamped to column 0.
    int cx = Math.clamp((int) Math.floor(x / CELL_SIZE), 0, this.gridWidth - 1);
    int cz = Math.clamp((int) Math.floor(z / CELL_SIZE), 0, this.gridHeight - 1);
    return cz * this.gridWidth + cx;
}

/**
 * Scans the 3×3 cells around the enemy, which reaches every neighbour within at least 4.5 m on x
 * and z. The enemy's own velocity is pushed away from each overlapping neighbour. Only e changes
 * here; each neighbour pushes itself when its own turn comes. Ground walkers pass
 * perpendicularOnly so height differences are ignored.
 */
void separateFromNeighbors(Enemy e, float dt, boolean perpendicularOnly) {
    int cx = Math.clamp((int) Math.floor(e.position.x / CELL_SIZE), 0, this.gridWidth - 1);
    int cz = Math.clamp((int) Math.floor(e.position.z / CELL_SIZE), 0, this.gridHeight - 1);
    for (int z = Math.max(0, cz - 1); z <= Math.min(this.gridHeight - 1, cz + 1); z++) {
        for (int x = Math.max(0, cx - 1); x <= Math.min(this.gridWidth - 1, cx + 1); x++) {
            for (int i = this.gridHead[z * this.gridWidth + x]; i >= 0; i = this.gridNext[i]) {
                Enemy o = this.gridEnemies[i];
                if (o == e) {
                    continue;
                }
                if (o.dead) {
                    continue;
                }
                float dx = e.position.x - o.position.x;
                float dy = perpendicularOnly ? 0.0F : e.position.y - o.position.y;
                float dz = e.position.z - o.position.z;
                float d2 = dx * dx + dy * dy + dz * dz;
                float sep = e.type.radius + o.type.radius + 0.6F;
                // Two enemies at the same spot get a 0.01 m offset whose angle is serialId ×
                // 2.39996, so they split in different directions. Setting d2 to 1e-4 makes d equal
                // that offset's length.
                if (d2 <= 1.0e-4F) {
                    double ang = e.serialId * 2.39996d;
                    dx = (float) Math.cos(ang) * 0.01F;
                    dy = 0.0F;
                    dz = (float) Math.sin(ang) * 0.01F;
                    d2 = 1.0e-4F;
                }
                if (d2 < sep * sep) {
                    float d = (float) Math.sqrt(d2);
                    // The velocity change has size 10·dt·(sep − d), because dx·push scales a
                    // vector of length d. With radii 0.5 and 0.5, sep is 1.6, so at d = 1.0 and dt
                    // = 0.016 the change is 0.096.
                    float push = 10f * dt * (sep - d) / d;
                    e.velocity.x += dx * push;
                    e.velocity.y += dy * push;
                    e.velocity.z += dz * push;
                }
            }
        }
    }
}

/**
 * Flyer movement works in stages: an optional swarm takeover, a wanted velocity from navigation or
 * from a per-type pattern, blending, ground avoidance, a 2.5 m look-ahead, separation, collision,
 * map clamping, and finally the per-type attacks.
 */
void moveTowardTarget(Enemy e, Vector3f target, float dist, float dt) {
    // A modifier may take over the whole move; then nothing else runs.
    if (this.game.ai.swarm.updateValkyrie(e, target, dist, dt)) {
        return;
    }
    Vector3f desired = new Vector3f();
    Vector3f movement = new Vector3f();
    if (e.isStunned()) {
        // Stunned flyers keep 1 − 3·dt of their velocity, about 0.952 at dt 0.016, and sink at 2
        // m/s².
        e.velocity.mul(1.0F - Math.min(1.0F, 3.0F * dt));
        e.velocity.y -= 2.0f * dt;
    } else {
        // The 3D nav direction is used only when a simulator exists, isAlive() is false, there is
        // a player target, the flyer either bumped into something recently (knockbackTimer) or
        // lacks sight, and the query succeeds with a kind other than 3.
        if (this.navBuilder != null
                && !e.isAlive()
                && e.targetId >= 0
                && (e.knockbackTimer > 0.0F || !hasLineOfSight(e, target))
                && this.navBuilder.spatialIndex.findPath(e.position.x, e.position.y, e.position.z, this.hitResult)
                && this.hitResult.kind != 3) {
            // No clear line to the target: follow the 3D nav direction.
            movement.set(this.hitResult.dirX, this.hitResult.dirY, this.hitResult.dirZ).mul(e.type.speed);
        } else {
            switch (e.type) {
                case DRONE -> {
                    // Drones orbit at hover height around the player and occasionally shoot
                    float phase = e.wobblePhase + this.game.time * 0.6f;
                    desired.set(target)
                            .add(
                                    (float) Math.cos(phase) * 9.0F,
                                    3.5F + (float) Math.sin(this.game.time * 0.8F + e.wobblePhase) * 2.0F,
                                    (float) Math.sin(phase) * 9.0F);
                }
                case BRUTE -> {
                    // Brutes circle wider and higher
                    float phase = e.wobblePhase + this.game.time * 0.25f;
                    desired.set(target).add((float) Math.cos(phase) * 14.0F, 6.0F, (float) Math.sin(phase) * 14.0F);
                }
                default -> {
                    // Seeker and regular flyers fly towards the player
                    desired.set(target).add(0.0F, -0.4f, 0.0F);
                }
            }

            movement.set(desired).sub(e.position);
            // Below a squared length of 1e-4 (1 cm), the vector is left unnormalized rather than
            // scaled from almost nothing.
            if (movement.lengthSquared() > 1.0e-4F) {
                movement.normalize(e.type.speed * this.game.enemyRegistry.speedBonus(e));
            }
        }

        // The lerp factor is capped at 1. At dt 0.016 a seeker moves 5.1% of the way toward the
        // wanted velocity each frame, and other flyers move 2.9%.
        float blend = e.type == Enemy.Type.SEEKER ? 3.2F : 1.8F;
        e.velocity.lerp(movement, Math.min(1.0F, blend * dt));
    }
    float aboveGround = this.game.level.groundY(e.position.x, e.position.y, e.position.z);
    // Within 3 m above the ground, the flyer gains 26 m/s² of lift.
    if (e.position.y - aboveGround < 3.0F) {
        e.velocity.y += 26.0f * dt;
    }
    float speed = e.velocity.length();
    if (speed > 0.1F) {
        // The look-ahead point is 2.5 m along the current velocity. A hit makes the flyer climb,
        // or dive if the space 1.5 m above it is blocked. It also damps horizontal speed and sets
        // knockbackTimer to 1, which makes the nav branch above take over for about a second.
        float lx = e.position.x + e.velocity.x / speed * 2.5F;
        float ly = e.position.y + e.velocity.y / speed * 2.5F;
        float lz = e.position.z + e.velocity.z / speed * 2.5F;
        if (this.game.level.isBlocked(lx, ly, lz)) {
            e.velocity.y += (this.game.level.isBlocked(e.position.x, e.position.y + 1.5F, e.position.z) ? -45 : 45) * dt;
            e.velocity.x *= 1.0f - 2.0f * dt;
            e.velocity.z *= 1.0f - 2.0f * dt;
            e.knockbackTimer = 1.0f;
        }
    }

    e.knockbackTimer -= dt;
    separateFromNeighbors(e, dt, false);
    moveWithCollision(e, dt);
    // The flyer is kept 2 m inside the map edges and at most 12 m above the world's top.
    e.position.x = Math.clamp(e.position.x, 2.0F, this.game.level.width - 2.0F);
    e.position.z = Math.clamp(e.position.z, 2.0F, this.game.level.depth - 2.0F);
    e.position.y = Math.min(e.position.y, World.toWorld(this.game.level.sizeY) + 12.0F);
    if (e.isStunned()) {
        return;
    }

    switch (e.type) {
        case DRONE -> {
            if (e.shotCooldown <= 0.0F && dist < 55.0F) {
                if (this.game.level.clearLine(e.position.x, e.position.y, e.position.z, target.x, target.y, target.z)) {
                    fireShot(e, target, 1, 20.0F, 8.0F, 0.0F);
                }

                // The cooldown resets whether or not the line was clear, so a blocked drone waits
                // another 2.2 to 3.7 s.
                e.shotCooldown = 2.2F + this.game.random.nextFloat() * 1.5F;
            }
        }
        case BRUTE -> {
            if (e.shotCooldown <= 0.0F && dist < 70.0F) {
                if (this.game.level.clearLine(e.position.x, e.position.y, e.position.z, target.x, target.y, target.z)) {
                    // A volley of five shots at yaw offsets of -0.2 to +0.2 rad in steps of 0.1.
                    // The next volley comes after 3.2 to 4.2 s.
                    for (int i = -2; i <= 2; i++) {
                        fireShot(e, target, 1, 18.0F, 10.0F, i * 0.1F);
                    }
                }

                e.shotCooldown = 3.2F + this.game.random.nextFloat();
            }
        }
        case SEEKER -> {
            // The seeker explodes within 1.4 m plus its radius of a player target. It is marked
            // dead before the explosion is applied.
            if (dist < 1.4f + e.type.radius && e.targetId >= 0) {
                e.dead = true;
                this.game.attackerId = -1;
                this.game.caster = null;
                this.game.attackType = 66;
                // hitCause is set only for the explode call and then goes back to -1. The same
                // pattern is used in shoveTarget.
                this.game.hitCause = EntityIcons.enemyCode(e.type);
                this.game.combat.explode(new Vector3f(e.position), 2.4f, 25.0f, false);
                this.game.hitCause = -1;
            }
        }
    }
}

/**
 * Moves one axis at a time (x, then z, then y), with a point test at the centre. If the flyer is
 * embedded and no free spot is found, it moves through blocks this frame. A blocked x or z
 * reverses that component at 30%.
 */
private void moveWithCollision(Enemy e, float dt) {
    World level = this.game.level;
    if (level.isBlocked(e.position.x, e.position.y, e.position.z) && !findFreeSpot(e)) {
        e.position.fma(dt, e.velocity);
        return;
    }

    float nx = e.position.x + e.velocity.x * dt;
    if (level.isBlocked(nx, e.position.y, e.position.z)) {
        e.velocity.x *= -0.3F;
    } else {
        e.position.x = nx;
    }

    float nz = e.position.z + e.velocity.z * dt;
    if (level.isBlocked(e.position.x, e.position.y, nz)) {
        e.velocity.z *= -0.3F;
    } else {
        e.position.z = nz;
    }

    float ny = e.position.y + e.velocity.y * dt;
    if (level.isBlocked(e.position.x, ny, e.position.z)) {
        // Hitting a block while rising sets vy to -1. Hitting while falling bounces: vy -10
        // becomes 3 + 3 = 6.
        e.velocity.y = e.velocity.y > 0.0F ? -1.0F : 3.0F - e.velocity.y * 0.3F;
    } else {
        e.position.y = ny;
    }
}

/**
 * Fourteen probe directions: straight up first, then the four axes, four flat diagonals, four
 * raised diagonals and straight down. The first free one at the smallest distance wins.
 */
private static final float[][] DIRS = {
    {0.0F, 1.0F, 0.0F}, {1.0F, 0.0F, 0.0F}, {-1.0F, 0.0F, 0.0F}, {0.0F, 0.0F, 1.0F}, {0.0F, 0.0F, -1.0F}, {0.7F, 0.0F, 0.7F}, {-0.7F, 0.0F, 0.7F}, {0.7F, 0.0F, -0.7F},
    {-0.7F, 0.0F, -0.7F}, {0.7F, 0.7F, 0.0F}, {-0.7F, 0.7F, 0.0F}, {0.0F, 0.7F, 0.7F}, {0.0F, 0.7F, -0.7F}, {0.0F, -1.0F, 0.0F}
};

static final int PHASE_FIRST = 0, PHASE_SECOND = 1, PHASE_COUNT = 2;
/**
 * Tries distances from 0.5 to 6 m in 0.5 steps. Phase 0 uses directions whose horizontal dot
 * product with the vector to spawn is not negative, including straight up and down. Phase 1 uses
 * the rest. Each phase runs through every distance first, so a 6 m spot from phase 0 beats a 0.5 m
 * spot from phase 1. Returns false with the position unchanged when nothing fits.
 */
boolean findFreeSpot(Enemy e) {
    // Nudge out of solid ground along fixed directions, one spawn-facing half per phase
    float towardX = this.game.level.spawnX - e.position.x;
    float towardZ = this.game.level.spawnZ - e.position.z;
    for (int phase = 0; phase < 2; phase++) {
        for (float d = 0.5F; d <= 6.0F; d += 0.5F) {
            for (float[] dir : DIRS) {
                boolean towards = dir[0] * towardX + dir[2] * towardZ < 0.0F;
                if (towards != (phase == 1)) {
                    continue;
                }
                float x = e.position.x + dir[0] * d;
                float y = e.position.y + dir[1] * d;
                float z = e.position.z + dir[2] * d;
                if (!overlapsSolid(e, x, y, z)) {
                    e.position.set(x, y, z);
                    return true;
                }
            }
        }
    }
    return false;
}

// --- Ground movement: navigate, then leap / dig / jump toward what the nav says ---------

/** Types that take the second nav query and may dig through blocks. */
static boolean isLeaper(Enemy.Type t) {
    // isLeaper types always count as diggers in chaseTarget.
    return t == Enemy.Type.CHARGER || t == Enemy.Type.BUILDER;
}

/** Per-frame inputs gathered while chasing; behaviors read these to choose motion. */
static final class MoveState {
    float dirX,
            dirZ; // (dirX,dirZ): horizontal direction of motion this frame (path direction
    // while path-following, the straight-line direction otherwise)
    float forwardSpeed,
            sideSpeed; // (forward,side): locomotion intent in body space, metres/sec
    float yawOverride; // finite: behavior overrides facing
    boolean holdPosition; // true: behavior said stop here
    float distance; // horizontal distance to target this frame
    float range; // straight-line distance to target
    float feetY; // entity feet height
    float heightAboveTarget; // target's feet height (eye-level y minus 1.6) minus feetY
    boolean blocked; // nav says no clear way ahead
    boolean hasSight; // clear line to the current target
    boolean usesPath; // nav says a jump, dig or climb is needed
    int mode; // 0 direct 1 path 2 wait at a jump-only spot
    int pathKind; // link kind of this frame's path query
    boolean forced; // a controller scripted the motion; smooth-path re-steering stays out
    final Vector3f targetPos = new Vector3f(); // who/where is being chased

    /**
     * Only the intent fields are cleared. chaseTarget overwrites the direction and sensing fields
     * on every call.
     */
    void reset() {
        this.sideSpeed = 0.0F;
        this.forwardSpeed = 0.0F;
        this.forced = false;
        this.holdPosition = false;
        this.yawOverride = Float.NaN;
    }
}

private final MoveState moveState = new MoveState();

/**
 * Cleared by chaseTarget when the current nav cell has flag bit 1 set. It stops the automatic wall
 * jump in applyVelocity and is set back to true afterwards.
 */
private boolean canJump = true;

/**
 * Only true while applyVelocity runs for a swimming enemy. tryStepUp and the wall jump then work
 * without ground contact.
 */
private boolean inFluid;
/**
 * Ground walking works in stages: escape from solid ground, a nav query choosing mode 0 (direct),
 * 1 (path) or 2 (wait), filling MoveState, steering and per-type behaviour, nav actions (leap link
 * or dig), stuck recovery, body-to-world velocity, gravity and swimming, separation, collision
 * with step-up, and charge shoves.
 */
void chaseTarget(Enemy e, Vector3f target, float dist, float dt, int slot) {
    // Stuck in solid ground: float up to free air before anything tries to walk.
    if (overlapsSolid(e, e.position.x, e.position.y, e.position.z) && !findFreeSpot(e)) {
        e.position.y += 3.0F * dt;
        e.velocity.zero();
        return;
    }

    float dx = target.x - e.position.x, dz = target.z - e.position.z;
    // Adding 1e-4 keeps toX and toZ finite when the target is straight above or below.
    float distance = (float) Math.sqrt(dx * dx + dz * dz) + 1.0e-4F;
    float toX = dx / distance, toZ = dz / distance;
    float feetY = e.position.y - e.type.halfHeight;
    int mode = 0;
    boolean blocked = false;
    float progressDist = distance;
    this.canJump = true;
    boolean digger = isLeaper(e.type) || this.game.navTargets.contains(e.targetId);
    if (this.navBuilder != null && !e.isAlive() && e.targetId >= 0) {
        PathPlanner query = digger ? this.airQuery : this.walkQuery;
        boolean onPath = query.findPathWithSlack(e.position.x, feetY, e.position.z, e.type.radius * 0.6f, this.hitResult);
        // True when the target's feet (y − 1.6) are within 3 m of this enemy's feet.
        boolean heightOk = Math.abs(target.y - 1.6F - feetY) < 3.0F;
        boolean clearShot = distance < 10.0F && heightOk && hasLineOfSight(e, target);
        if (onPath) {
            progressDist = this.hitResult.distance;
            if (this.hitResult.kind == 3) {
                // A kind-3 result on the path only means waiting (mode 2) when spreadApplied is
                // set and there is no clear close shot. Otherwise the enemy walks direct.
                mode = this.hitResult.spreadApplied && !clearShot ? 2 : 0;
            } else {
                mode = clearShot ? 0 : 1;
            }
        } else if ((this.hitResult.status == 3 || this.hitResult.status == 2) && !clearShot) {
            if (query.findNearest(e.position.x, feetY, e.position.z, 6, this.hitResult)) {
                mode = 1;
                progressDist = this.hitResult.distance;
            }
        }

        if (mode == 0) {
            // In direct mode, a 2 m sweep along the straight line sets blocked, which stops
            // forward motion below unless the move is forced.
            blocked = this.navBuilder.level.sweep(e.position.x, feetY, e.position.z, toX, toZ, 2.0F);
        }

        if (mode == 1 && this.hitResult.kind == 0 && this.hitResult.cell >= 0) {
            int nodeFlags = this.navBuilder.level.flagsAt(this.hitResult.cell);
            // Flag bit 1 (value 2) on the path cell of a kind-0 link turns off the automatic wall
            // jump for this frame.
            if ((nodeFlags & 1 << 1) != 0) {
                this.canJump = false;
            }
        }
    }
    e.pathMode = mode;
    e.pathStatus = this.hitResult.status;
    e.pathKind = this.hitResult.kind;
    float dirX = toX, dirZ = toZ;
    if (mode == 1) {
        dirX = this.hitResult.dirX;
        dirZ = this.hitResult.dirZ;

    }

    // This uses the throttled sight check and does not depend on the navigation mode.
    boolean hasSight = e.targetId >= 0 && hasLineOfSight(e, target);

    MoveState m = this.moveState;
    m.reset();
    m.dirX = dirX;
    m.dirZ = dirZ;
    m.distance = distance;
    m.range = dist;
    m.feetY = feetY;
    m.heightAboveTarget = target.y - 1.6F - feetY;
    m.mode = mode;
    m.blocked = blocked;
    m.hasSight = hasSight;
    m.pathKind = this.hitResult.kind;
    m.targetPos.set(target);

    // usesPath is only true with a simulator, a player target and no leader, and then only when
    // waiting, when spread was applied outside direct mode, or when blocked with the target more
    // than 1.2 m higher.
    m.usesPath = this.navBuilder != null && e.targetId >= 0 && !e.isAlive()
            && (mode == 2 || this.hitResult.spreadApplied && mode != 0
                    || blocked && m.heightAboveTarget > 1.2F);

    if (e.targetId >= 0 && !e.isAlive()) {
        this.game.steering.applyMovement(e, hasSight, target);
        this.game.steering.decide(e, m);
    }
    boolean charging = false;
    if (!e.isStunned()) {
        // A grunt in motion state 1 or 2 with sight gets 70% cooldowns, and so does one whose
        // motion is stunned. Both together give 49%.
        boolean staggered = hasSight && (e.motion.state == 1 || e.motion.state == 2);
        float slowMul = e.motion.isStunned() ? 0.7F : 1.0F;
        switch (e.type) {
            case GRUNT -> {
                // The grunt walks at full speed unless it is within 2.2 m in direct mode, and
                // weaves sideways up to 3.5 m/s beyond 9 m. It shoots between 5 and 45 m. With a
                // random 0.5 the cooldown is 2.2 + 0.9 = 3.1 s, or 2.17 s when staggered.
                m.forwardSpeed = distance > 2.2F || mode == 1 ? e.type.speed : 0.0F;
                if (distance > 9.0F && mode == 0) {
                    m.sideSpeed = (float) Math.sin(this.game.time * 1.3F + e.wobblePhase) * 3.5F;
                }
                if (e.shotCooldown <= 0.0F && dist < 45.0F && dist > 5.0F && !e.motion.isKnockedBack()) {
                    if (this.game.level.clearLine(e.position.x, e.position.y + 0.5F, e.position.z, target.x, target.y, target.z)) {
                        fireShot(e, target, 2, 19.0F, 12.0F, 0.0F);
                    }

                    e.shotCooldown = (2.2F + this.game.random.nextFloat() * 1.8F) * (staggered ? 0.7F : 1.0F) * slowMul;
                }
                if (dist < 2.6F && e.strikeCooldown <= 0.0F) {
                    strikeTarget(e, 14.0F, 6.0F);
                    e.strikeCooldown = 0.9F;
                }
            }
            case CHARGER -> {
                // While chargeTimer runs the charger moves at full type speed; otherwise it walks
                // at 5.5. A 2.2 s charge starts when every listed condition holds, and
                // shotCooldown then serves as the 3.5 to 4.5 s gap between charges.
                if (e.chargeTimer > 0) {
                    charging = true;
                    e.chargeTimer -= dt;
                    m.forwardSpeed = e.type.speed;
                } else {
                    m.forwardSpeed = 5.5F;
                    if (dist < 30.0F
                            && e.shotCooldown <= 0.0F
                            && e.onGround
                            && (e.aggressive || e.motion.isStunned())
                            && mode != 2
                            && !blocked
                            && (mode == 0 || this.hitResult.kind == 0)) {
                        e.chargeTimer = 2.2F;
                        e.shotCooldown = (3.5F + this.game.random.nextFloat()) * slowMul;
                        this.game.playSound(Effects.SoundEvent.DASH, e.position, 0.8F, 0.45F);
                    }
                }
                // A strike ends any charge that is running.
                if (dist < 2.9F && e.strikeCooldown <= 0.0F) {
                    strikeTarget(e, 22.0F, 13.0F);
                    e.strikeCooldown = 1.2F;
                    e.chargeTimer = 0.0F;
                }
            }
            default -> this.game.creatureBrain.tickRole(e, m, dt);
        }
        // Path mode with a drop ahead cuts forward speed to 25%.
        if (mode == 1 && this.hitResult.dropAhead) {
            m.forwardSpeed *= 0.25F;
        }
        if (e.motion.isStunned()) {
            m.forwardSpeed *= 1.2F;
        }

        m.forwardSpeed *= this.game.enemyRegistry.speedBonus(e);
    }
    // Waiting or being blocked zeroes both speeds and cancels a charge, unless a controller forced
    // the motion.
    if ((mode == 2 || blocked) && !m.forced) {
        m.forwardSpeed = 0.0F;
        m.sideSpeed = 0.0F;
        e.chargeTimer = 0.0F;
        charging = false;
    }

    // When tryCharge succeeds, or the motion was forced, the MoveState direction replaces the nav
    // or straight-line direction.
    boolean steered = !e.isStunned() && !charging && e.targetId >= 0 && !e.isAlive() && this.game.steering.tryCharge(e, m, dt);
    if (steered || m.forced) {
        dirX = m.dirX;
        dirZ = m.dirZ;
    }
    float forward = m.forwardSpeed, side = m.sideSpeed;
    // && binds tighter than ||, so this is holdPosition, or zero speeds while not stunned.
    this.skipSteer = m.holdPosition || forward == 0.0F && side == 0.0F && !e.isStunned();
    if (!Float.isNaN(m.yawOverride)) {
        this.steerYaw = m.yawOverride;
    }

    // Nav actions only run in path mode, when nothing steered or forced the move, the enemy is not
    // stunned and no leap is in progress.
    if (mode == 1 && !steered && !m.forced && !e.isStunned() && e.leapTimer <= 0.0F) {
        // The enemy may also launch within 0.2 s of leaving the ground while not rising. With
        // gravity setting 1 and a 1 m rise, jumpTime(10.5, 30, 1) is about 0.586 s, so a landing 3
        // m away needs 5.1 m/s, clamped to between 2.5 and 1.4 times the type speed.
        if (this.hitResult.kind == 1 && this.hitResult.level >= 2 && (e.onGround || e.airborneTime < 0.2F && e.velocity.y <= 0.0F)) {
            // Planned jump link: leap at the landing point with a clamped horizontal speed
            // that fits the flight time up to it
            float ldx = this.hitResult.x - e.position.x, ldz = this.hitResult.z - e.position.z;
            float lLen = (float) Math.sqrt(ldx * ldx + ldz * ldz) + 1.0e-4F;
            float launchRise = this.hitResult.y - feetY;
            float airtime = jumpTime(JUMP_SPEED, 30.0F * this.game.level.settings.gravity, launchRise);
            float carry = Math.min(e.type.speed * 1.4F, Math.max(2.5F, lLen / airtime));
            e.velocity.set(ldx / lLen * carry, JUMP_SPEED, ldz / lLen * carry);
            e.onGround = false;
            e.leapTimer = airtime;
            // Setting airborneTime to 0.2 closes the launch window, so the same link cannot fire
            // again next frame.
            e.airborneTime = 0.2F;
        } else if (this.hitResult.kind == 2 && digger && e.digCooldown <= 0.0F) {
            // Diggers on a kind-2 link carve 1.5 m ahead at most every 0.35 s.
            digTunnel(e, this.hitResult.dirX, this.hitResult.dirZ, feetY, 1.5F);
            e.digCooldown = 0.35F;
        }
    }

    e.pathTimer += dt;
    // After 6 s without a fallback, the retry count starts over.
    if (e.pathTimer > 6.0f) {
        e.pathTries = 0;
    }
    if (this.navBuilder != null && slot >= 0 && e.targetId >= 0) {
        // The stuck tracker only runs while the enemy is trying to move. Waiting, blocked or
        // holding still resets it.
        if (mode != 2 && !blocked && !this.skipSteer) {
            boolean flailing =
                    this.stuckTimers.update(slot, dt, e.position.x, e.position.z, progressDist);
            // A fallback only counts when the enemy is flagged as stuck, is not in knockback, a
            // leap or a stun, and is grounded, nearly motionless (under 0.1 m/s) or in liquid.
            boolean meaningful = flailing && e.knockbackTimer <= 0.0F
                    && e.leapTimer <= 0.0F && !e.isStunned()
                    && (e.onGround || e.velocity.lengthSquared() < 0.01F || this.game.level.inLiquid(e.position.x, e.position.y, e.position.z));
            if (meaningful) {
                this.fallbacks++;
                e.pathTries++;
                e.pathTimer = 0.0F;
                // From the second try on, ground types try tryLeap. Success returns at once,
                // skipping this frame's velocity blend, gravity and collision.
                if (e.type.ground && e.pathTries >= 2 && tryLeap(e, feetY, target)) {
                    this.stuckTimers.resetSlot(slot);
                    return;
                }
                if (e.motion.state != 0 && e.motion.state != 8) {
                    e.motion.setState((byte) 0);
                    e.motion.cooldown = 2.0f;
                }
                if (overlapsSolid(e, e.position.x, e.position.y, e.position.z)) {
                    teleportClear(e);
                }
                if (digger) {
                    digTunnel(e, dirX, dirZ, feetY, 2.0F);
                }
                // + binds tighter than &, so the parity of slot + fallbacks alternates the side.
                // (-dirZ, dirX)·turn is perpendicular to the travel direction, and the sidestep is
                // combined with a jump.
                float turn = (slot + this.fallbacks & 1) == 0 ? 1.0F : -1.0F;
                e.knockbackX = -dirZ * turn;
                e.knockbackZ = dirX * turn;
                e.knockbackTimer = 0.6f;
                e.velocity.y = JUMP_SPEED;
                e.onGround = false;
                this.stuckTimers.resetSlot(slot);
            }
        } else {
            this.stuckTimers.resetSlot(slot);
        }
    }
    // Turns body-space intent into world space. Forward runs along (dirX, dirZ) and side along
    // (-dirZ, dirX), so with dir (0, 1), forward 4 and side 1, vx = -1 and vz = 4.
    float vx = forward * dirX - side * dirZ;
    float vz = side * dirX + forward * dirZ;
    if (e.knockbackTimer > 0.0F) {
        e.knockbackTimer -= dt;
        float strength = Math.max(4.0F, e.type.speed * 0.8F);
        // During knockback the wanted velocity mixes 0.8 of the sideways vector with 0.6 of the
        // travel direction, scaled by the greater of 4 and 0.8 times the type speed.
        vx = (e.knockbackX * 0.8F + dirX * 0.6F) * strength;
        vz = (e.knockbackZ * 0.8F + dirZ * 0.6F) * strength;
    } else if (e.motion.attackTime > 0.0F && !e.isStunned()) {
        // During an attack, e.motion.pathTimer and e.motion.aimX scaled by 10 supply the wanted
        // velocity. Because skipSteer is cleared, the stuck check in runAi still runs.
        vx = e.motion.pathTimer * 10.0F;
        vz = e.motion.aimX * 10.0F;
        this.skipSteer = false;
    }

    // While leaping the body coasts; otherwise blend toward the wanted horizontal velocity
    if (e.leapTimer > 0.0F) {
        e.leapTimer -= dt;
    } else {
        // The blend rate is 10/s on the ground, 2.5/s while charging on the ground, and 1.5/s in
        // the air. At dt 0.016 on the ground, k = 0.16.
        float response = e.onGround ? (charging ? 2.5F : 10.0F) : 1.5F;
        float k = Math.min(1.0F, response * dt);
        e.velocity.x += (vx - e.velocity.x) * k;
        e.velocity.z += (vz - e.velocity.z) * k;
    }
    e.velocity.y -= 30.0F * this.game.level.settings.gravity * dt;
    // Below PlayerController.lowestY the enemy counts as swimming even outside liquid, and it
    // rises at least 3 m/s.
    boolean swimming = this.game.level.inLiquid(e.position.x, e.position.y, e.position.z) || e.position.y < PlayerController.lowestY;
    if (swimming) {
        e.velocity.y = Math.max(e.velocity.y, 3.0F);
    }

    // No neighbour separation while leaping
    if (e.leapTimer <= 0.0F) {
        separateFromNeighbors(e, dt, true);
    }
    this.inFluid = swimming;
    applyVelocity(e, dt);
    this.inFluid = false;
    this.canJump = true;
    // applyVelocity sets onGround, and landing ends any leap.
    if (e.onGround) {
        e.airborneTime = 0.0F;
        e.leapTimer = 0.0F;
    } else {
        e.airborneTime += dt;
    }
    if (charging) {
        // Each charge checks every enemy. A victim within the combined radii plus 0.3 takes 50
        // damage and a 16 m/s push along the direction tilted up by 0.4, then cannot be shoved
        // again for 0.6 s.
        for (Enemy o : this.game.enemies) {
            if (o == e || o.dead || o.shoveTimer > 0.0F) {
                continue;
            }

            if (o.position.distance(e.position) < e.type.radius + o.type.radius + 0.3f) {
                Vector3f away = CombatResolver.directionTo(e.position, o.position).add(0.0F, 0.4f, 0.0F).normalize();
                o.shoveTimer = 0.6f;
                this.game.combat.damageMobBy(o, 50.0F, away, e);
                o.velocity.fma(16.0F, away);
            }
        }
    }
    // The walk cycle advances by 2.2 per metre of horizontal travel.
    e.walkCycle += (float) Math.sqrt(e.velocity.x * e.velocity.x + e.velocity.z * e.velocity.z) * dt * 2.2F;
    if (charging && this.game.frameCount % 2 == 0) {
        this.game.particles.spawn(e.position.x, e.position.y - e.type.halfHeight + 0.1F, e.position.z, 0.0F, 1.0F, 0.0F, 0.6F, 0.3F, 9075306, 0.0F, 2.0F, 1.0F);
    }
}

/**
 * Probes ground 2.5 m away in each of 8 directions, searching from 9 m above the feet; groundY
 * below -100 means no ground. The score is the height gain minus 0.6 times the cosine toward the
 * target, and the lowest score wins. It only acts if that winner is at least 1.2 m above the feet.
 */
private boolean tryLeap(Enemy e, float feetY, Vector3f target) {
    float bestScore = Float.MAX_VALUE, bx = 0.0f, bz = 0.0f, bGroundY = 0.0f;
    float gameX = target.x - e.position.x;
    float gameZ = target.z - e.position.z;
    float gameD = (float) Math.sqrt(gameX * gameX + gameZ * gameZ) + 1.0e-4F;
    for (int i = 0; i < 8; i++) {
        float x = e.position.x + Level.DIR_X[i] * 2.5F / (float) Math.hypot(Level.DIR_X[i], Level.DIR_Z[i]);
        float z = e.position.z + Level.DIR_Z[i] * 2.5F / (float) Math.hypot(Level.DIR_X[i], Level.DIR_Z[i]);
        float groundY = this.game.level.groundY(x, feetY + 9.0f, z);
        if (groundY < -100.0F) {
            continue;
        }

        float score = groundY - feetY - 0.6f * ((Level.DIR_X[i] * gameX + Level.DIR_Z[i] * gameZ) / gameD / (float) Math.hypot(Level.DIR_X[i], Level.DIR_Z[i]));
        if (score < bestScore) {
            bestScore = score;
            bx = x;
            bz = z;
            bGroundY = groundY;
        }
    }

    float dropDistance = bGroundY - feetY;
    if (bestScore == Float.MAX_VALUE || dropDistance < 1.2f) {
        return false;
    }

    // From the fifth try on, or for a rise of more than 8 m, the enemy is placed straight onto the
    // chosen spot with dust at both ends, if the body fits there.
    if (e.pathTries >= 5 || dropDistance > 8.0f) {
        if (overlapsSolid(e, bx, bGroundY + e.type.halfHeight + 0.05f, bz)) {
            return false;
        }

        this.game.particles.spawn(e.position.x, feetY + 0.3f, e.position.z, 14, 3.0F, 1.2F, 0.25F, 10127992, 0.5F, 4.0F);
        e.position.set(bx, bGroundY + e.type.halfHeight + 0.05f, bz);
        e.velocity.set(0.0F, 0.0F, 0.0F);
        this.game.particles.spawn(bx, bGroundY + 0.3f, bz, 14, 3.0F, 1.2F, 0.25F, 10127992, 0.5F, 4.0F);
        e.pathTries = 0;
        return true;
    }

    // The launch speed clears the rise plus 1.2 m. With gravity setting 1 and a 2 m rise it is
    // √192 ≈ 13.86, jumpTime gives about 0.745 s, and a 2.5 m hop gets a carry of 3.5/0.745 ≈ 4.7
    // m/s.
    float jumpVelocity = (float) Math.sqrt(2.0f * 30.0F * this.game.level.settings.gravity * (dropDistance + 1.2f));
    float tx = bx - e.position.x, tz = bz - e.position.z;
    float tLen = (float) Math.sqrt(tx * tx + tz * tz) + 1.0e-4F;
    float airtime = jumpTime(jumpVelocity, 30.0F * this.game.level.settings.gravity, dropDistance);
    float carry = Math.max(3.0F, (tLen + 1) / airtime);
    e.velocity.set(tx / tLen * carry, jumpVelocity, tz / tLen * carry);
    e.onGround = false;
    e.leapTimer = airtime;
    e.airborneTime = 0.2F;
    return true;
}

/**
 * Rises in 0.5 m steps up to 3 m. At each height it tests the centre, then rings at 0.5, 1.0 and
 * 1.5 m along the 8 DIR entries, and takes the first spot where the body fits. If none fits, the
 * position is unchanged.
 */
private void teleportClear(Enemy e) {
    for (int r = 1; r <= 6; r++) {
        for (int ring = 0; ring <= 3; ring++) {
            for (int i = 0; i < (ring == 0 ? 1 : 8); i++) {
                float x = e.position.x + Level.DIR_X[i] * ring * 0.5f, z = e.position.z + Level.DIR_Z[i] * ring * 0.5f, y = e.position.y + r * 0.5f;
                if (!overlapsSolid(e, x, y, z)) {
                    e.position.set(x, y, z);
                    return;
                }
            }
        }
    }
}

/**
 * Solves h = v·t − g·t²/2 for the later root, the time to reach heightGain while coming down. If
 * that height is out of reach it returns v/g, the time to the apex. For example, v 10.5, g 30 and
 * h 0 give 0.7 s.
 */
static float jumpTime(float peakSpeed, float gravity, float heightGain) {
    float disc = peakSpeed * peakSpeed - 2.0f * gravity * heightGain;
    if (disc < 0.0F) {
        return peakSpeed / gravity;
    }

    return (peakSpeed + (float) Math.sqrt(disc)) / gravity;
}

/**
 * Samples a box ahead of the enemy: from 0.6·radius to that plus length along the direction,
 * ±(0.6·radius + 0.25) across it, and 0.25 to 2.25 m above the feet, in 0.5 steps. With radius 0.5
 * and length 1.5 that is 4 × 3 × 5 = 60 samples. A block hit twice is already air the second time.
 * digs and the sound count once per call that carved anything.
 */
void digTunnel(Enemy e, float dirX, float dirZ, float feetY, float length) {
    float d = (float) Math.sqrt(dirX * dirX + dirZ * dirZ);
    if (d < 1.0e-4F) {
        return;
    }

    float fx = dirX / d, fz = dirZ / d;
    float radius = e.type.radius * 0.6F;
    float lateral = radius + 0.25f;
    int carved = 0;
    for (float along = radius; along <= radius + length + 0.001F; along += 0.5f) {
        for (float side = -lateral; side <= lateral + 0.001F; side += 0.5f) {
            for (float height = 0.25f; height < 2.5f; height += 0.5f) {
                int bx = World.toBlock(e.position.x + fx * along - fz * side);
                int by = World.toBlock(feetY + height);
                int bz = World.toBlock(e.position.z + fz * along + fx * side);
                int tile = this.game.level.tileAt(bx, by, bz);
                // Air, transparent tiles, hardness of at least 1 and unbreakable (protected) tiles are
                // left untouched.
                if (tile == 0
                        || TileTypes.transparent[tile]
                        || TileTypes.hardness[tile] >= 1.0f
                        || !this.game.level.canBreak(bx, by, bz)
                        || !this.game.level.isBreakable(bx, by, bz)) {
                    continue;
                }

                this.game.level.setTile(bx, by, bz, (byte) 0);
                carved++;
            }
        }
    }

    if (carved > 0) {
        this.digs++;
        this.game.playSound(Effects.SoundEvent.CRASH, e.position, 0.35F, 0.7F);
    }
}

/**
 * Uses 0.6 of the type radius. It samples max(2, ceil(2·halfHeight/0.45)) + 1 heights from 0.05
 * above the bottom to 0.05 below the top, so halfHeight 1.0 gives 6 levels 0.38 apart. Each level
 * tests a 3×3 pattern, but the centre point only at the top and bottom levels.
 */
boolean overlapsSolid(Enemy e, float x, float y, float z) {
    float radius = e.type.radius * 0.6F, halfHeight = e.type.halfHeight;
    int samples = Math.max(2, (int) Math.ceil(halfHeight * 2.0F / 0.45F));
    for (int i = 0; i <= samples; i++) {
        float sy = y - halfHeight + 0.05f + (halfHeight * 2.0F - 0.1f) * i / samples;
        for (int ox = -1; ox <= 1; ox++) {
            for (int oz = -1; oz <= 1; oz++) {
                if (ox != 0 || oz != 0 || i <= 0 || i >= samples) {
                    if (this.game.level.isBlocked(x + ox * radius, sy, z + oz * radius)) {
                        return true;
                    }
                }
            }
        }
    }
    return false;
}

/**
 * Only allowed on the ground or in fluid. It tries rises of 0.51 and 1.01 m; the next value, 1.51,
 * ends the loop. Only y changes here, and the caller moves the enemy horizontally afterwards.
 */
private boolean tryStepUp(Enemy e, float x, float z) {
    if (!e.onGround && !this.inFluid) {
        return false;
    }
    for (float rise = 0.51f; rise <= 1.1f; rise += 0.5f) {
        if (!overlapsSolid(e, x, e.position.y + rise, z)) {
            e.position.y += rise;
            return true;
        }
    }
    return false;
}

/**
 * Moves x, then z, then y, each tested with overlapsSolid. A horizontal hit first tries a step up,
 * otherwise it zeroes that component and sets blocked. A falling hit snaps the feet to
 * (toBlock(feet) + 1)·0.5, restores the previous y if that still overlaps, and sets onGround. A
 * rising hit only zeroes vy.
 */
void applyVelocity(Enemy e, float dt) {
    boolean blocked = false;
    float nx = e.position.x + e.velocity.x * dt;
    if (overlapsSolid(e, nx, e.position.y, e.position.z) && !tryStepUp(e, nx, e.position.z)) {
        nx = e.position.x;
        e.velocity.x = 0.0F;
        blocked = true;
    }

    e.position.x = nx;
    float nz = e.position.z + e.velocity.z * dt;
    if (overlapsSolid(e, e.position.x, e.position.y, nz) && !tryStepUp(e, e.position.x, nz)) {
        nz = e.position.z;
        e.velocity.z = 0.0F;
        blocked = true;
    }

    e.position.z = nz;
    float ny = e.position.y + e.velocity.y * dt;
    if (overlapsSolid(e, e.position.x, ny, e.position.z)) {
        if (e.velocity.y < 0.0F) {
            e.position.y = (World.toBlock(ny - e.type.halfHeight) + 1) * 0.5f + e.type.halfHeight;
            if (overlapsSolid(e, e.position.x, e.position.y, e.position.z)) {
                e.position.y = ny - e.velocity.y * dt;
            }
            e.onGround = true;
        }
        e.velocity.y = 0.0F;
    } else {
        e.position.y = ny;
        e.onGround = false;
    }

    // When blocked, tryRunnerRetreat gets first say. The automatic jump only follows if it
    // declines, and only when the enemy is grounded or in fluid and canJump was not cleared.
    if (blocked && this.game.ai.swarm.tryRunnerRetreat(e)) {
        return;
    }

    if (blocked && (e.onGround || this.inFluid) && this.canJump) {
        e.velocity.y = JUMP_SPEED;
        e.onGround = false;
    }
}

/**
 * When isAlive() holds, the leader is hit for three times the damage, knocked back with 4 m/s
 * extra lift and given a particle burst. Otherwise the player target is shoved.
 */
void strikeTarget(Enemy e, float damage, float knockback) {
    if (e.isAlive()) {
        Vector3f dir = CombatResolver.directionTo(e.position, e.leader.position);
        this.game.combat.damageMobBy(e.leader, damage * 3.0F, dir, e);
        e.leader.velocity.fma(knockback, dir).add(0.0F, 4.0F, 0.0F);
        this.game.particles.spawn(e.leader.position.x, e.leader.position.y, e.leader.position.z, 8, 5.0F, 0.4f, 0.12F, 9048080, 0.0F, 12.0F);
    } else {
        shoveTarget(e, damage, knockback);
    }
}

void shoveTarget(Enemy e, float damage, float strength) {
    // Damage is scaled by moveScale times chargeBonus. Guarding can reduce it later, but only for
    // the local player.
    float impactMult = damage * (e.moveScale * this.game.enemyRegistry.chargeBonus(e));
    if (e.targetId != this.game.localId()) {
        // A remote victim is looked up by targetId. A missing or dead victim means nothing
        // happens.
        RemotePlayer victim = this.game.net == null ? null : this.game.net.find(e.targetId);
        if (victim == null || !victim.isAlive()) {
            return;
        }

        // With flag 16 set on the victim, there is no damage: the enemy gets at least 2.2 s of
        // grabTimer and a 12 m/s push along horizontalDirectionTo(victim, enemy) plus 4 up, and
        // the network push is sent.
        if (victim.hasFlag(16)) {
            Vector3f yank = CombatResolver.horizontalDirectionTo(victim.position, e.position);
            e.grabTimer = Math.max(e.grabTimer, 2.2F);
            e.velocity.fma(12.0F, yank).add(0.0F, 4.0F, 0.0F);
            this.game.net.applyPush(victim, e.position);
            return;
        }

        // The direction is flattened and only normalized above 1e-4, so stacked positions give a
        // zero push rather than NaN. The knock vector is strength horizontally and 0.35·strength
        // upward.
        Vector3f direction = new Vector3f(victim.position).sub(e.position).setComponent(1, 0.0F);
        if (direction.lengthSquared() > 1.0e-4F) {
            direction.normalize();
        }

        this.game.hitCause = EntityIcons.enemyCode(e.type);
        this.game.combat.applyDamageTo(victim.playerId, impactMult, new Vector3f(direction.x * strength, strength * 0.35F, direction.z * strength), -1, e.position);
        this.game.hitCause = -1;
        this.game.particles.spawn(victim.position.x, victim.position.y + 1.2f, victim.position.z, 10, 5.0F, 0.3f, 0.12F, 12587024, 0.0F, 10.0F);
        return;
    }

    // An active parry turns the hit into the same yank on the enemy, and the player takes no
    // damage.
    if (this.game.parryTimer > 0.0F) {
        Vector3f yank = CombatResolver.horizontalDirectionTo(this.game.player.position, e.position);
        e.grabTimer = Math.max(e.grabTimer, 2.2F);
        e.velocity.fma(12.0F, yank).add(0.0F, 4.0F, 0.0F);
        this.game.combat.onParry(e.position);
        return;
    }

    if (this.game.guarding) {
        impactMult = this.game.combat.blockDamage(impactMult);
    }

    Vector3f direction = new Vector3f(this.game.player.position).sub(e.position).setComponent(1, 0.0F);
    if (direction.lengthSquared() > 1.0e-4F) {
        direction.normalize();
    }

    this.game.player.addImpulse(direction.x * strength, strength * 0.35F, direction.z * strength);
    // hitCause is set only for the takeDamage call and then goes back to -1.
    this.game.hitCause = EntityIcons.enemyCode(e.type);
    this.game.combat.takeDamage(impactMult);
    this.game.hitCause = -1;
    this.game.particles.spawn(this.game.player.position.x, this.game.player.position.y + 1.2f, this.game.player.position.z, 10, 5.0F, 0.3f, 0.12F, 12587024, 0.0F, 10.0F);
}

/**
 * Reports whether another live, non-dying enemy sits near the segment to the target. Its
 * projection t must fall in (0, 0.9], and its distance from the line must be under its radius +
 * 0.3. Example: for a target 10 m ahead, an ally at 5 m and 0.4 m off the line with radius 0.5
 * blocks the shot. Targets under 1 m away are never blocked.
 */
private boolean isPathBlocked(Enemy e, Vector3f target) {
    float dx = target.x - e.position.x, dy = target.y - e.position.y, dz = target.z - e.position.z;
    float lenSq = dx * dx + dy * dy + dz * dz;
    if (lenSq < 1.0F) {
        return false;
    }

    for (Enemy other : this.game.enemies) {
        if (other == e || other.dead || other.deathStage != 0) {
            continue;
        }

        float ox = other.position.x - e.position.x;
        float oy = other.position.y - e.position.y;
        float oz = other.position.z - e.position.z;
        float t = (ox * dx + oy * dy + oz * dz) / lenSq;
        if (t <= 0.0f || t > 0.9f) {
            continue;
        }

        float rx = ox - dx * t;
        float ry = oy - dy * t;
        float rz = oz - dz * t;
        float r = other.type.radius + 0.3f;
        if (rx * rx + ry * ry + rz * rz < r * r) {
            return true;
        }
    }

    return false;
}

void fireShot(Enemy e, Vector3f target, int kind, float speed, float damage, float yawOffset) {
    // Enemies without a leader hold fire when an ally stands in the line of fire. With a leader,
    // the shot is never skipped.
    if (!e.isAlive() && isPathBlocked(e, target)) {
        return;
    }

    float scaledDamage = damage * (e.moveScale * this.game.enemyRegistry.chargeBonus(e));
    float d = e.position.distance(target);
    // Leads the aim by d/speed × 0.35 times the leader's velocity, or times e.look for a player
    // target. At 20 m and 20 m/s that factor is 0.35.
    Vector3f dir = new Vector3f(target)
            .fma(d / speed * 0.35f, e.isAlive() ? e.leader.velocity : e.look)
            .sub(e.position)
            .normalize();
    if (yawOffset != 0.0F) {
        // Rotate the aim about the vertical axis for spread shots
        float cosYaw = (float) Math.cos(yawOffset), sinYaw = (float) Math.sin(yawOffset);
        // Rotates the direction about the vertical axis by yawOffset radians. y is kept, so the
        // shot's climb is unchanged.
        dir.set(dir.x * cosYaw - dir.z * sinYaw, dir.y, dir.x * sinYaw + dir.z * cosYaw);
    }
    // The muzzle sits 0.3 m beyond the enemy's radius along the aim. Kind-2 shots start 0.4 m
    // higher.
    Vector3f muzzle = new Vector3f(e.position).fma(e.type.radius + 0.3f, dir);

    if (kind == 2) {
        muzzle.add(0.0F, 0.4f, 0.0F);
    }

    // dir.mul(speed) scales the direction in place into the projectile's velocity. model records
    // the shooter.
    Projectile p = new Projectile(kind, false, muzzle, dir.mul(speed), scaledDamage, 5.0F);
    p.model = e;
    this.game.projectiles.add(p);
    // Kind-2 shots play the fireball sound and others the enemy shot, with pitch between 0.9 and
    // 1.1.
    this.game.playSound(kind == 2 ? Effects.SoundEvent.FIREBALL : Effects.SoundEvent.ENEMY_SHOT, e.position, 0.55F, 0.9F + this.game.random.nextFloat() * 0.2f);
}

}
