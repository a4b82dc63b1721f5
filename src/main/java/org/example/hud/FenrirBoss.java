/*
 * Runs a four-legged wolf boss. A state machine in update picks chase, pounce, bite, howl and
 * chain attacks from distance, health fraction and cooldowns. tick turns position, yaw and speed
 * into a gait-rig walk, a procedural body pose, hitboxes and sounds. A pounce is planned into
 * landingPos and pounceStart, clamped against terrain, flown along a parabola by pounceInterpolate
 * and resolved in pounceLand. tryAbility lowers health to floors that force STAGGER. writeState
 * and readState sync the state, a health fraction, the pounce start and duration, and four byte
 * counters whose changes updateAudio turns into sounds.
 */
package org.example.hud;

import java.util.Locale;

import org.example.Localization;
import org.example.audio.Effects;
import org.example.cloth.GaitController;
import org.example.portmap.PacketCodec.PacketReader;
import org.example.portmap.PacketCodec.PacketWriter;
import org.example.render.SparkField;
import org.joml.Vector3f;

final class FenrirBoss extends BossBase {
    private static final float MAX_HEALTH_SCALE = 6500.0F;
    /**
     * Added to every body and hip height in this class, so raising it lifts the whole pose above
     * pos.
     */
    private static final float GROUND_OFFSET = 5.0F;
    private static final float LEG_REACH_FRONT = 2.6F;
    private static final float LEG_REACH_BACK = 2.6F;
    /**
     * Times in these constants are seconds of stateTime since entering the matching state; the
     * landing spot tracks the target only for the first 70 percent of POUNCE_STRIKE_TIME.
     */
    private static final float POUNCE_STRIKE_TIME = 0.95F;
    /**
     * The bite lunge and hit start at 0.55 s and the state returns to PROWL after 1.2 s.
     */
    private static final float BITE_START_TIME = 0.55F;
    private static final float BITE_END_TIME = 1.2F;
    private static final float HOWL_END_TIME = 1.9F;
    /**
     * The chain ring starts growing at 0.9 s, and chainRange reaches its full 30 units at 2.1 s,
     * just before the state ends at 2.2 s.
     */
    private static final float CHAIN_START_TIME = 0.9F;
    private static final float CHAIN_END_TIME = 2.2F;
    private static final float TURN_RATE = 30.0F;
    private static final float ARRIVE_END_TIME = 3.2F;
    private static final float SPEED_LIMIT = 30.0F;
    private static final int ALT_COLOR = 7234396;
    private static final int GLOW_COLOR = 16761402;
    private static final int BODY_COLOR = 16765514;

    /**
     * The ordinal is sent by writeState and read back through values() in readState, so reordering
     * or inserting constants changes what the other side decodes.
     */
    enum State {
        ARRIVE, PROWL, POUNCE_WIND, POUNCE_AIR, BITE, HOWL, CHAIN, STAGGER, FINISHER, DYING
    }

    State state = State.ARRIVE;
    private float health;
    private float maxHealth;
    /**
     * Set to 0.1 on each hit and decayed in both update and tick; render scales it by 10 into the
     * body glow, so a fresh hit gives full brightness.
     */
    private float staggerTimer;
    /**
     * Counts down every update, including during ARRIVE; chase only starts an attack once it is
     * zero or below, and each attack reloads it.
     */
    private float actionTimer;
    private float howlCooldown;
    private float chainCooldown;
    private float pounceDuration;
    /**
     * Yaw from the previous tick, used only to derive the turn rate passed to the gait rig.
     */
    private float lastYaw;

    private final Vector3f pounceStart = new Vector3f();
    private final Vector3f tmpVec = new Vector3f();

    /**
     * Each counter rises once per started attack of its kind and travels as a byte; updateAudio
     * compares it with the last* copy so the attack sound plays once on every side that reads the
     * state.
     */
    private int pounceCount;
    private int biteCount;
    private int howlCount;
    private int chainCount;
    private int lastPounceCount;
    private int lastBiteCount;
    private int lastHowlCount;
    private int lastChainCount;

    /**
     * Cleared by reset, spawnAt and a first sync so that the next updateAudio shows the arrival
     * banner again.
     */
    private boolean initialized;
    private boolean chainReady;
    /**
     * Keeps the arrival howl from playing more than once per ARRIVE.
     */
    private boolean howlStarted;
    /**
     * True for leaps ordered by bossAi through startPounce, which land with debris only; attack
     * pounces leave it false so pounceLand deals damage.
     */
    private boolean pounceLeaps;

    private State prevState;
    private GaitController rig;
    /**
     * Planted state of each rig leg on the previous tick; a false-to-true change is a footfall.
     * All four start true so no step sounds on the first tick.
     */
    private final boolean[] legGrounded;
    private final Vector3f forward;
    private final Vector3f right;
    private final Vector3f up;

    /**
     * chestPos sits 3.4 units ahead of pos along forward and neckPos 3.3 units behind; these
     * vectors are aliased into renderParams, so they must be mutated in place and never
     * reassigned.
     */
    private final Vector3f chestPos;
    private final Vector3f neckPos;
    private final Vector3f shoulderPos;
    private final Vector3f headPos;
    private final Vector3f tailDir;
    /**
     * Per leg: frontLegTargets holds the hip, frontLegPrev the knee and legTargets the foot,
     * matching the renderParams fields they are handed to.
     */
    private final Vector3f[] frontLegTargets;
    private final Vector3f[] frontLegPrev;
    private final Vector3f[] legTargets;
    private final Vector3f[] tailSegments;

    private float bodyLean;
    private float legSpread;
    private float arriveRise;
    private float chestDrop;
    private float headBob;
    private float gaitPhase;
    private float frontLeftSag;
    private float frontRightSag;
    private float stepSway;

    private final DuckModel.DuckPose renderParams;
    /**
     * Forwards each box from DuckModel.drawCreature to addPart with a trailing -1.
     */
    private final BoxRenderer.BoxConsumer glowEmitter;

    FenrirBoss(Game game) {
        super(game, BossController.BossType.FENRIR);
        this.prevState = State.ARRIVE;
        this.legGrounded = new boolean[]{true, true, true, true};
        this.forward = new Vector3f();
        this.right = new Vector3f();
        this.up = new Vector3f(0.0F, 1.0F, 0.0F);
        this.chestPos = new Vector3f();
        this.neckPos = new Vector3f();
        this.shoulderPos = new Vector3f();
        this.headPos = new Vector3f();
        this.tailDir = new Vector3f();
        this.frontLegTargets = newVectors(4);
        this.frontLegPrev = newVectors(4);
        this.legTargets = newVectors(4);
        this.tailSegments = newVectors(5);
        this.renderParams = new DuckModel.DuckPose();
        this.glowEmitter = (x1, y1, z1, x2, y2, z2, red, green, blue, layer, width, height) ->
                addPart(x1, y1, z1, x2, y2, z2, red, green, blue, layer, width, height, -1);

        // The pose object keeps references to the live vectors, so render sees the latest pose
        // without copying it each frame.
        this.renderParams.bodyStart = this.neckPos;
        this.renderParams.bodyEnd = this.chestPos;
        this.renderParams.bodyRear = this.shoulderPos;
        this.renderParams.up = this.headPos;
        this.renderParams.forward = this.forward;
        this.renderParams.side = this.right;
        this.renderParams.legHips = this.frontLegTargets;
        this.renderParams.legKnees = this.frontLegPrev;
        this.renderParams.legFeet = this.legTargets;
        this.renderParams.tailJoints = this.tailSegments;
        this.renderParams.tint = BODY_COLOR;

        this.bossAi = new BossAi(this, 3.4F, 1.0F, 8.0F, false, true);
        this.bossAi.reach = 5.5F;
    }

    @Override
    float getRadius() {
        return 3.4F;
    }

    @Override
    float getCenterY() {
        // Midpoint of the chestPos and neckPos heights, which tracks lean, sag and the arrival
        // rise.
        return (this.chestPos.y + this.neckPos.y) / 2.0F;
    }

    @Override
    void reset() {
        super.reset();
        // A null rig makes the next tick rebuild the gait controller and re-place the feet at the
        // current position.
        this.rig = null;
        this.initialized = false;
    }

    @Override
    void spawnAt(Vector3f spawnPos, float healthScale) {
        this.pos.set(spawnPos);
        this.lastPos.set(spawnPos);
        Game.TrackedEntity nearest = this.game.nearestPlayer(spawnPos);
        // Facing is (sin yaw, 0, -cos yaw), so atan2(dx, -dz) turns the boss toward the nearest
        // player; with no player it faces yaw 0, toward -z.
        this.yaw = nearest == null ? 0.0F : (float) Math.atan2(nearest.getPos().x - spawnPos.x, -(nearest.getPos().z - spawnPos.z));

        // Health is the fixed base times the scale, e.g. 6500 × 1.5 = 9750, and maxHealth copies
        // it for the fraction.
        this.health = 6500.0F * healthScale;
        this.maxHealth = this.health;
        this.state = State.ARRIVE;
        this.stateTime = 0.0F;
        // ARRIVE lasts 3.2 s and these timers run during it, so the 1.5 s action delay has passed
        // before PROWL begins; the howl becomes possible about 0.8 s into PROWL and the chain at
        // once.
        this.actionTimer = 1.5F;
        this.howlCooldown = 4.0F;
        this.chainCooldown = 2.0F;
        this.speed = 0.0F;
        this.active = true;
        this.pounceLeaps = false;
        this.howlStarted = false;
        this.initialized = false;
        this.hidden = false;

        this.rig = null;
        this.bossAi.reset();
    }

    /**
     * Every time threshold in update is measured from this reset of stateTime.
     */
    private void setState(State newState) {
        this.state = newState;
        this.stateTime = 0.0F;
    }

    private float getHealthFraction() {
        // Returns 0 when maxHealth is zero or negative and clamps to 0..1, e.g. 3250 of 6500 gives
        // 0.5.
        return this.maxHealth <= 0.0F ? 0.0F : Math.clamp(this.health / this.maxHealth, 0.0F, 1.0F);
    }

    @Override
    void update(float dt) {
        if (!this.active) {
            return;
        }
        this.stateTime += dt;
        // The cooldowns keep running below zero; only their sign is checked.
        this.actionTimer -= dt;
        this.howlCooldown -= dt;
        this.chainCooldown -= dt;
        // Motion outputs are cleared each tick so only the state that sets them this tick moves
        // the boss, and a bite lunge cannot carry into PROWL.
        this.targetSpeed = 0.0F;
        this.velZ = 0.0F;
        this.velX = 0.0F;
        this.staggerTimer = Math.max(0.0F, this.staggerTimer - dt);
        Game.TrackedEntity target = this.game.nearestPlayer(this.pos);
        switch (this.state) {
            case ARRIVE -> {
                this.speed = 0.0F;
                if (this.stateTime > ARRIVE_END_TIME) {
                    setState(State.PROWL);
                }
            }
            case PROWL -> chase(dt, target);
            case POUNCE_WIND -> {
                this.speed = 0.0F;
                // Tracking stops at 0.95 × 0.7 = 0.665 s, which gives players the rest of the
                // wind-up to move off the marked spot.
                if (target != null && this.stateTime < POUNCE_STRIKE_TIME * 0.7F) {
                    steerTo(target.getPos(), dt, 3.0F);
                    // Lead the landing spot by the target's horizontal velocity
                    this.landingPos.set(target.getPos())
                            .add(0.0F, -1.6F, 0.0F)
                            .fma(0.7F, new Vector3f(target.getVelocity().x, 0.0F, target.getVelocity().z));
                    clampPounceTarget();
                }
                // Launch: the floor on the flight time is distance/22 clamped to 0.7–1.3 s. A flat
                // 22-unit jump has a 1.0 s floor, but pounceDuration gives 4 × 7.64 / 18 ≈ 1.70 s,
                // so 1.70 s is used.
                if (this.stateTime >= POUNCE_STRIKE_TIME) {
                    this.pounceStart.set(this.pos);
                    float distance = this.pounceStart.distance(this.landingPos);
                    this.pounceDuration = pounceDuration(this.pounceStart, this.landingPos, Math.clamp(distance / 22.0F, 0.7F, 1.3F));
                    // An attack pounce, so the landing deals damage.
                    this.pounceLeaps = false;
                    setState(State.POUNCE_AIR);
                    this.pounceCount++;
                }
            }
            case POUNCE_AIR -> {
                // Position comes only from the arc, and bossAi is ticked as stationary so its own
                // movement does not fight the flight.
                pounceInterpolate(this.stateTime, this.pos);
                this.bossAi.tickStationary(dt);
                if (this.stateTime >= this.pounceDuration) {
                    // Snaps to the exact landing point so the landing effects happen where they
                    // were aimed.
                    this.pos.set(this.landingPos);
                    pounceLand();
                    setState(State.PROWL);
                    // Below 35 percent health the next action comes after 1.1 s instead of 1.7 s.
                    this.actionTimer = getHealthFraction() < 0.35F ? 1.1F : 1.7F;
                }
            }
            case BITE -> {
                // Speed is 14 only between 0.55 and 0.75 s. velX and velZ are per-tick
                // displacements, e.g. 14 × 1/60 ≈ 0.23 units at 60 ticks per second.
                this.speed = this.stateTime < BITE_START_TIME ? 0.0F : this.stateTime < BITE_START_TIME + 0.2F ? 14.0F : 0.0F;
                this.targetSpeed = this.speed;
                this.velX = getFacing().x * this.speed * dt;
                this.velZ = getFacing().z * this.speed * dt;
                // True only on the tick that crosses 0.55 s, so the bite hits once however long
                // the frames are.
                if (this.stateTime >= BITE_START_TIME && this.stateTime - dt < BITE_START_TIME) {
                    biteAttack();
                }
                if (this.stateTime > BITE_END_TIME) {
                    setState(State.PROWL);
                }
            }
            case HOWL -> {
                this.speed = 0.0F;
                // Same crossing test: the summon happens once, on the tick that passes 1.0 s.
                if (this.stateTime >= 1.0F && this.stateTime - dt < 1.0F) {
                    howlSummon();
                }
                if (this.stateTime > HOWL_END_TIME) {
                    setState(State.PROWL);
                }
            }
            case CHAIN -> {
                this.speed = 0.0F;
                // Spins at 2 rad/s while charging, then 7 rad/s while the ring expands.
                this.yaw += dt * (this.stateTime < CHAIN_START_TIME ? 2 : 7);
                if (this.stateTime > CHAIN_START_TIME) {
                    // Runs every tick after 0.9 s; each call hits the band the ring crossed since
                    // the previous frame.
                    chainSweep();
                }
                if (this.stateTime > CHAIN_END_TIME) {
                    setState(State.PROWL);
                }
            }
            // STAGGER, FINISHER and DYING hold still here; leaving them goes through
            // setState(int).
            default -> this.speed = 0.0F;
        }
        // Motion runs only while getState() is 1, which excludes ARRIVE, STAGGER, FINISHER and
        // DYING, and never while in the air.
        if (this.state != State.POUNCE_AIR && getState() == 1) {
            this.bossAi.tick(this.velX, this.velZ, dt);
            if (this.targetSpeed > 0.0F) {
                // Movement speed is the requested speed scaled by bossAi.moveScale, capped at 1.
                this.speed = this.targetSpeed * Math.min(1.0F, this.bossAi.moveScale);
            } else {
                // Standing states resync smoothSpeed, so after a howl or chain the chase
                // accelerates from 0 again.
                this.smoothSpeed = this.speed;
            }
            // A move target from bossAi starts a traversal leap from PROWL, HOWL or CHAIN, which
            // ends a howl or chain early.
            if (this.bossAi.hasMoveTarget && (this.state == State.PROWL || this.state == State.HOWL || this.state == State.CHAIN)) {
                startPounce(this.bossAi.moveTarget);
            }
        } else if (this.state != State.POUNCE_AIR) {
            this.bossAi.tickPassive(dt);
        }
        this.lastPos.set(this.pos);
    }

    private Vector3f getFacing() {
        // Yaw 0 gives (0, 0, -1) and yaw π/2 gives (1, 0, 0); each call allocates a new vector.
        return new Vector3f((float) Math.sin(this.yaw), 0.0F, -(float) Math.cos(this.yaw));
    }

    // The usual chase goal: a point beside the nearest player, 16 units out at right angles to
    // the line between them, on the side the wolf is already heading for.
    private Vector3f flankPoint() {
        Game.TrackedEntity target = this.game.nearestPlayer(this.pos);
        if (target == null) {
            return new Vector3f(this.pos);
        }
        Vector3f targetPos = target.getPos();
        float dx = this.pos.x - targetPos.x;
        float dz = this.pos.z - targetPos.z;
        // The 0.1 floor avoids dividing by zero when the boss stands on the player.
        float dist = Math.max(0.1F, (float) Math.hypot(dx, dz));
        Vector3f facing = getFacing();
        // The sign of the facing against the perpendicular (-dz, dx) picks the flank the boss
        // already leans toward, so the goal does not flip sides every tick.
        float side = facing.x * -dz + facing.z * dx >= 0.0F ? 1.0F : -1.0F;
        return new Vector3f(targetPos.x - dz / dist * side * 16.0F, this.pos.y, targetPos.z + dx / dist * side * 16.0F);
    }

    /**
     * Steers toward a goal, eases the walking speed, and once the action timer has run out picks
     * the next attack.
     */
    private void chase(float dt, Game.TrackedEntity target) {
        if (target == null) {
            // With no player the boss slows by 6 units/s² and never starts an attack.
            this.speed = Math.max(0.0F, this.speed - 6.0F * dt);
            return;
        }
        Vector3f targetPos = target.getPos();
        float dx = targetPos.x - this.pos.x;
        float dz = targetPos.z - this.pos.z;
        float dist = (float) Math.hypot(dx, dz);
        Vector3f goal;
        if (rollChance(0.85F)) {
            goal = flankPoint();
        } else {
            // Circle the target, drifting inward or outward to hold about 16 units of distance
            float nx = dx / Math.max(0.1F, dist);
            float nz = dz / Math.max(0.1F, dist);
            // The inward term is +1 at 24 units or more, 0 at 16 and -1 at 8 or less, so the boss
            // curls in when far and drifts out when close.
            float side = Math.clamp((dist - 16.0F) / 8.0F, -1.0F, 1.0F);
            goal = new Vector3f(this.pos.x + (-nz + nx * side) * 10.0F, this.pos.y, this.pos.z + (nx + nz * side) * 10.0F);
        }
        steerTo(goal, dt, 2.2F);

        float desiredSpeed = getHealthFraction() < 0.35F ? 10.0F : 8.0F;
        // Speed rises by at most 5 units/s² and falls by at most 8, e.g. from 0 to the normal 8
        // takes 1.6 s.
        this.smoothSpeed += Math.clamp(desiredSpeed - this.smoothSpeed, -8.0F * dt, 5.0F * dt);
        this.speed = this.targetSpeed = this.smoothSpeed;
        this.velX = getFacing().x * this.speed * dt;
        this.velZ = getFacing().z * this.speed * dt;

        // Attacks start only from PROWL with the timer spent and holdAttacks off.
        if (this.actionTimer > 0.0F || this.holdAttacks || this.state != State.PROWL) {
            return;
        }
        float healthFraction = getHealthFraction();
        // Attacks are tried in priority order: bite within 9 units, howl below 60 percent health,
        // chain below 35 percent, then pounce within 40. If none applies the timer is not
        // reloaded, so the check repeats on every tick.
        if (dist < 9.0F) {
            // Passing 1.0 as dt with rate 10 gives a much larger turn than one chase tick does
            // before the lunge.
            steerTo(targetPos, 1.0F, 10.0F);
            setState(State.BITE);
            this.biteCount++;
            // Equal to the bite length, so the next attack can come as soon as the bite ends.
            this.actionTimer = BITE_END_TIME;
        } else if (healthFraction < 0.6F && this.howlCooldown <= 0.0F) {
            setState(State.HOWL);
            this.howlCount++;
            this.howlCooldown = 18.0F;
            // 1.9 + 0.6 = 2.5 s, leaving 0.6 s of prowling after the howl before the next action.
            this.actionTimer = HOWL_END_TIME + 0.6F;
        } else if (healthFraction < 0.35F && this.chainCooldown <= 0.0F) {
            setState(State.CHAIN);
            this.chainCount++;
            this.chainReady = false;
            this.chainCooldown = 11.0F;
            this.actionTimer = CHAIN_END_TIME + 0.3F;
        } else if (dist < 40.0F) {
            // Aims 1.6 below the player position, the same offset chainSweep uses; the wind-up
            // then keeps updating this point.
            this.landingPos.set(targetPos).add(0.0F, -1.6F, 0.0F);
            clampPounceTarget();
            setState(State.POUNCE_WIND);
            this.actionTimer = 2.0F;
        }
    }

    /**
     * Traversal leap to a point bossAi chose. It skips clampPounceTarget and uses a shorter floor
     * on the flight time, distance/20 clamped to 0.6–1.1 s.
     */
    private void startPounce(Vector3f target) {
        this.landingPos.set(target);
        this.pounceStart.set(this.pos);
        float distance = this.pounceStart.distance(this.landingPos);
        this.pounceDuration = pounceDuration(this.pounceStart, this.landingPos, Math.clamp(distance / 20.0F, 0.6F, 1.1F));
        this.pounceLeaps = true;
        setState(State.POUNCE_AIR);
        this.pounceCount++;
    }

    /**
     * Reshapes landingPos into a reachable spot. The horizontal offset is capped at 32 units and
     * snapped to ground, stepped back until bossAi allows the leap, then shortened where the arc
     * would hit terrain.
     */
    private void clampPounceTarget() {
        Vector3f offset = new Vector3f(this.landingPos).sub(this.pos);
        offset.setComponent(1, 0.0F);
        if (offset.length() > 32.0F) {
            offset.normalize(32.0F);
        }
        this.landingPos.set(this.pos).add(offset);
        // Ground heights of -100 or below count as no ground and leave y unchanged.
        float groundY = this.game.world.heightAt(this.landingPos.x, this.landingPos.y + 4.0F, this.landingPos.z);
        if (groundY > -100.0F) {
            this.landingPos.y = groundY;
        }

        float length = offset.length();
        // Under half a unit there is no usable direction, so the reach and arc checks are skipped.
        if (length < 0.5F) {
            return;
        }
        float dirX = offset.x / length;
        float dirZ = offset.z / length;
        // Step the landing spot back toward the boss until it can be reached
        Vector3f probe = new Vector3f(this.landingPos);
        int retries = 0;
        // Retreats up to 14 one-unit steps toward the boss; if no probe passes, landingPos keeps
        // its earlier value. For example, a 20-unit leap can shrink to 6 units.
        while (retries < 14 && !this.bossAi.canLeapTo(probe, dirX, dirZ)) {
            probe.sub(dirX, 0.0F, dirZ);
            groundY = this.game.world.heightAt(probe.x, probe.y + 4.0F, probe.z);
            if (groundY > -100.0F) {
                probe.y = groundY;
            }
            retries++;
        }
        if (this.bossAi.canLeapTo(probe, dirX, dirZ)) {
            this.landingPos.set(probe);
        }
        // Shorten the leap if the arc passes through solid terrain
        int i = 1;
        // Samples t = 1/12 … 11/12 at 1.2 and 3.7 above the arc. At the first solid sample the
        // landing moves to t − 0.12 of the way, e.g. a hit at t = 0.5 lands at 0.38; the floor at
        // 0 can leave it at the boss.
        while (i < 12) {
            float t = i / 12.0F;
            float sampleX = this.pos.x + (this.landingPos.x - this.pos.x) * t;
            float sampleZ = this.pos.z + (this.landingPos.z - this.pos.z) * t;
            float arcY = pounceArcHeight(this.pos, this.landingPos, t) + 1.2F;
            if (this.game.world.isSolidAt(sampleX, arcY, sampleZ) || this.game.world.isSolidAt(sampleX, arcY + 2.5F, sampleZ)) {
                float back = Math.max(0.0F, t - 0.12F);
                this.landingPos.set(this.pos.x + (this.landingPos.x - this.pos.x) * back, this.landingPos.y, this.pos.z + (this.landingPos.z - this.pos.z) * back);
                // This probe starts at the boss height plus 4 and falls back to the boss height,
                // so a shortened landing is never left at the old target's y.
                float backGround = this.game.world.heightAt(this.landingPos.x, this.pos.y + 4.0F, this.landingPos.z);
                this.landingPos.y = backGround > -100.0F ? backGround : this.pos.y;
                return;
            }
            i++;
        }
    }

    /**
     * Flight time is the rough path length (four times the arc bump plus the rise or drop) at 18
     * units/s, but never below minDuration. A flat 10-unit jump has an arc of 6.2, so 24.8 / 18 ≈
     * 1.38 s.
     */
    private static float pounceDuration(Vector3f from, Vector3f to, float minDuration) {
        float distanceXZ = from.distance(to);
        float arc = Math.max(5.0F + distanceXZ * 0.12F, (to.y - from.y) * 0.7F + 4.0F);
        float totalLength = 4.0F * arc + Math.abs(to.y - from.y);
        return Math.max(minDuration, totalLength / 18.0F);
    }

    // Parabolic leap height: linear rise plus a bump peaking at the midpoint
    private static float pounceArcHeight(Vector3f from, Vector3f to, float t) {
        float arc = Math.max(5.0F + from.distance(to) * 0.12F, (to.y - from.y) * 0.7F + 4.0F);
        // At t = 0.5 the bump adds the full arc value, e.g. 6.2 units above the midpoint height
        // for a flat 10-unit leap.
        return from.y + (to.y - from.y) * t + 4.0F * arc * t * (1.0F - t);
    }

    private Vector3f pounceInterpolate(float time, Vector3f out) {
        // The 0.1 floor guards a zero duration, and the clamp holds the boss at the landing point
        // if time overruns.
        float t = Math.clamp(time / Math.max(0.1F, this.pounceDuration), 0.0F, 1.0F);
        // The lerp sets x and z; y is then replaced by the arc height.
        out.set(this.pounceStart).lerp(this.landingPos, t);
        out.y = pounceArcHeight(this.pounceStart, this.landingPos, t);
        return out;
    }

    private void pounceLand() {
        // Traversal leaps end here with dust only and clear the flag.
        if (this.pounceLeaps) {
            this.pounceLeaps = false;
            this.game.debris.spawn(this.landingPos, this.landingPos, 4.0F, 8.0F, null, 40);
            if (this.game.isHighQuality()) {
                this.game.debris.spawn(this.landingPos, this.landingPos, 4.0F, 8.0F, 0.0F, 0.0F, 0.0F, 40);
            }
            return;
        }
        damageArea(this.landingPos, 8.0F, 34.0F, 18.0F, 11.0F, 122);
        // Enemies within 8 units are thrown outward with a linear falloff plus 6 upward, e.g. one
        // 4 units away gets 4 units outward, and are marked airborne.
        for (Enemy enemy : this.game.enemies) {
            float distance = enemy.pos.distance(this.landingPos);
            if (!enemy.dead && !(distance > 8.0F)) {
                float falloff = 1.0F - distance / 8.0F;
                enemy.velocity.add(CombatResolver.horizontalDirectionTo(this.landingPos, enemy.pos).mul(8.0F * falloff)).add(0.0F, 6.0F, 0.0F);
                enemy.grounded = false;
            }
        }
        this.game.camera.shake(this.landingPos, 1.1F, 2);
        this.game.debris.spawn(this.landingPos, this.landingPos, 6.0F, 12.0F, null, 60);
        if (this.game.isHighQuality()) {
            this.game.debris.spawn(this.landingPos, this.landingPos, 6.0F, 12.0F, 0.0F, 0.0F, 0.0F, 60);
        }
    }

    private void biteAttack() {
        // Hits each player within 11 horizontal units whose direction is within the cone (dot at
        // least 0.55, about 57 degrees each side) for 36 damage. Knockback is 15 forward and 8 up,
        // and the hit origin is 5 units ahead of the boss.
        Vector3f facing = getFacing();
        Vector3f reach = new Vector3f(this.pos).fma(5.0F, facing);

        // The hit fields on game are set before each applyDamageTo, and hitCause goes back to -1
        // afterwards so other damage is not tagged 122.
        this.game.attackType = 66;
        this.game.attackerId = -1;
        this.game.caster = null;
        for (Game.TrackedEntity player : this.game.players) {
            Vector3f toPlayer = new Vector3f(player.getPos()).sub(this.pos).setComponent(1, 0.0F);
            float length = toPlayer.length();
            // Only players within range and inside the frontal cone are hit
            if (length > 11.0F || length > 0.001F && toPlayer.div(length).dot(facing) < 0.55F) {
                continue;
            }
            this.game.hitCause = 122;
            this.game.combat.applyDamageTo(player.getId(), 36.0F, new Vector3f(facing).mul(15.0F).add(0.0F, 8.0F, 0.0F), -1, reach);
            this.game.hitCause = -1;
        }
    }

    private void howlSummon() {
        // Difficulty tier 1 gives 3 summons and tier 4 or more gives 6. Only 1 spawns when the enemies
        // already outnumber the players.
        int count = this.game.run == null ? 3 : 3 + Math.min(3, this.game.run.economy.getTier() - 1);
        if (this.game.enemies.size() > this.game.players.size()) {
            count = 1;
        }
        int k = 0;
        while (k < count) {
            // Summons are spaced evenly on an 11-unit circle from yaw + 0.4 rad, using the same
            // sin/-cos convention as getFacing.
            double angle = this.yaw + k * Math.PI * 2.0 / count + 0.4;
            float sx = this.pos.x + (float) Math.sin(angle) * 11.0F;
            float sz = this.pos.z - (float) Math.cos(angle) * 11.0F;
            float groundY = this.game.world.surfaceAt(sx, sz);
            // Spots without ground, blocked a unit above the surface, or overlapping solid for the
            // enemy are skipped, so fewer than count may appear.
            if (!(groundY < -100.0F) && !this.game.world.isSolidAt(sx, groundY + 1.0F, sz)) {
                Enemy enemy = new Enemy(Enemy.Type.CHARGER, sx, groundY + Enemy.Type.CHARGER.halfHeight + 0.1F, sz, 0.0F);
                if (!this.game.enemyAi.overlapsSolid(enemy, enemy.pos.x, enemy.pos.y, enemy.pos.z)) {
                    // Each summon is a small charger at 0.6 scale, popped upward at 7 units/s.
                    enemy.velocity.set(0.0F, 7.0F, 0.0F);
                    enemy.scale = 0.6F;
                    this.game.enemies.add(enemy);
                    this.game.particles.spawnBurst(sx, groundY + 0.3F, sz, 30, 7.0F, 0.9F, 0.4F, BODY_COLOR, 1.0F, -2.0F);
                }
            }
            k++;
        }
    }

    private void chainSweep() {
        // Hit grounded players inside the ring swept since the previous frame
        float outer = chainRange(this.stateTime);
        // The inner edge is the range one 60 Hz frame earlier, whatever dt was, and both edges are
        // widened by 1.2. At 1.5 s the band runs from about 14.9 to 17.7 units.
        float inner = chainRange(this.stateTime - 0.016666668F);

        this.game.attackType = 66;
        this.game.attackerId = -1;
        this.game.caster = null;
        for (Game.TrackedEntity player : this.game.players) {
            Vector3f target = new Vector3f(player.getPos()).add(0.0F, -1.6F, 0.0F);
            float dist = (float) Math.hypot(target.x - this.pos.x, target.z - this.pos.z);
            if (dist < inner - 1.2F || dist > outer + 1.2F) {
                continue;
            }
            float groundY = this.game.world.heightAt(target.x, target.y + 0.5F, target.z);
            // Players more than 1.4 above the ground under them are skipped, so jumping clears the
            // ring.
            if (target.y - groundY > 1.4F) {
                continue;
            }
            this.game.hitCause = 122;
            // 26 damage, thrown 14 outward from the boss and 9 up.
            this.game.combat.applyDamageTo(player.getId(), 26.0F, CombatResolver.horizontalDirectionTo(this.pos, target).mul(14.0F).add(0.0F, 9.0F, 0.0F), -1, this.pos);
            this.game.hitCause = -1;
        }
    }

    private float chainRange(float t) {
        // Zero before 0.9 s, then 3 growing to 30 units over 1.2 s and held at 30; at 1.5 s it is
        // 16.5.
        return t < CHAIN_START_TIME ? 0.0F : 3.0F + 27.0F * Math.clamp((t - CHAIN_START_TIME) / 1.2F, 0.0F, 1.0F);
    }

    @Override
    boolean tryAbility(int part, float amount, boolean melee) {
        if (!this.active || this.game.inCutscene() || this.game.suspended || this.state == State.ARRIVE || this.state == State.FINISHER || this.state == State.DYING) {
            return false;
        }
        float damage = scaledDamage(amount, melee);
        this.health -= damage;
        this.staggerTimer = 0.1F;
        float threshold = this.maxHealth * (this.state == State.STAGGER ? 0.02F : 0.15F);
        if (this.health <= threshold) {
            this.health = threshold;
            if (this.state != State.STAGGER) {
                setState(State.STAGGER);
            }
        }
        return true;
    }

    @Override
    int getState() {
        return switch (this.state) {
            case ARRIVE -> 0;
            case STAGGER -> 2;
            case FINISHER -> 3;
            case DYING -> 4;
            default -> 1;
        };
    }

    @Override
    void setState(int index) {
        State nextState = switch (index) {
            case 2 -> State.STAGGER;
            case 3 -> State.FINISHER;
            case 4 -> State.DYING;
            default -> State.PROWL;
        };
        if (index == 2) {
            this.health = Math.min(this.health, this.maxHealth * 0.15F);
        }
        if (nextState != this.state) {
            setState(nextState);
        }
    }

    @Override
    float getHealthRatio() {
        return getHealthFraction();
    }

    @Override
    int getTier() {
        return 0;
    }

    @Override
    float getPartHealthRatio(int part) {
        return 0.0F;
    }

    @Override
    Vector3f getAimPoint(Vector3f out) {
        // Aims 30 percent of the way from the shoulder point toward the head, 0.3 lower.
        return out.set(this.shoulderPos).lerp(this.headPos, 0.3F).add(0.0F, -0.3F, 0.0F);
    }

    @Override
    float getHeight() {
        return 7.0F;
    }

    @Override
    int getBodyColor() {
        return BODY_COLOR;
    }

    @Override
    int getAccentColor() {
        return ALT_COLOR;
    }

    @Override
    void writeState(PacketWriter writer) {
        writeHeader(writer, this.state.ordinal());
        int healthShort = Math.max(this.health > 0.0F ? 1 : 0, (int) (getHealthFraction() * 30000.0F));
        writer.writeShort(healthShort);
        writer.writeVector3f(this.pounceStart);
        writer.writeFloat(this.pounceDuration);
        writer.writeByte(this.pounceCount);
        writer.writeByte(this.biteCount);
        writer.writeByte(this.howlCount);
        writer.writeByte(this.chainCount);
    }

    @Override
    void readState(PacketReader reader, boolean firstSync) {
        if (firstSync) {
            this.rig = null;
            this.initialized = false;
            this.howlStarted = false;
        }
        this.state = State.values()[Math.min(readStateIndex(reader, firstSync), State.values().length - 1)];
        this.health = reader.readShort() / 30000.0F;
        this.maxHealth = 1.0F;
        reader.readVector3fInto(this.pounceStart);
        this.pounceDuration = reader.readFloat();
        this.pounceCount = reader.readUnsignedByte();
        this.biteCount = reader.readUnsignedByte();
        this.howlCount = reader.readUnsignedByte();
        this.chainCount = reader.readUnsignedByte();
        // On first sync the last* counters are seeded so attacks made before joining do not replay
        // their sounds.
        if (firstSync) {
            this.lastPounceCount = this.pounceCount;
            this.lastBiteCount = this.biteCount;
            this.lastHowlCount = this.howlCount;
            this.lastChainCount = this.chainCount;
        }
    }

    private void updateAudio() {
        // The first call shows the arrival banner for the ARRIVE length and takes the current
        // state as prevState, so no transition sound plays for it.
        if (!this.initialized) {
            this.initialized = true;
            this.prevState = this.state;
            this.game.bannerTitle = Localization.rawText(type.getNameKey());
            this.game.bannerSubtitle = Localization.rawText("banner.arrive.fenrir");
            this.game.bannerTime = ARRIVE_END_TIME;
        }
        if (this.state == State.ARRIVE && this.stateTime >= 1.1F && !this.howlStarted) {
            this.howlStarted = true;
            playPounceSound();
            this.game.playSound(Effects.SoundEvent.WOLF_HOWL, this.headPos, 1.0F, 0.95F);
        }
        if (this.state != this.prevState) {
            // The landing sound plays on any exit from POUNCE_AIR, whichever state follows.
            if (this.prevState == State.POUNCE_AIR) {
                playPounceSound();
            }
            if (this.state == State.STAGGER) {
                this.game.playSound(Effects.SoundEvent.WOLF_HOWL, this.headPos, 0.7F, 1.3F);
                this.game.playSound(Effects.SoundEvent.BOSS_FALL, this.pos, 0.7F, 1.2F);
                rumble(this.pos, 1.6F, 70.0F);
            }
            if (this.state == State.POUNCE_WIND) {
                this.game.playSound(Effects.SoundEvent.BOSS_ROAR, this.headPos, 0.55F, 1.45F);
            }
            this.prevState = this.state;
        }
        // Counters are synced as bytes, so compare only the low 8 bits
        if ((this.pounceCount & 255) != (this.lastPounceCount & 255)) {
            this.game.playSound(Effects.SoundEvent.ROCK_THROW, this.pos, 0.9F, 0.7F);
        }
        if ((this.biteCount & 255) != (this.lastBiteCount & 255)) {
            this.game.playSound(Effects.SoundEvent.BOSS_ROAR, this.headPos, 0.6F, 1.7F);
        }
        if ((this.howlCount & 255) != (this.lastHowlCount & 255)) {
            this.game.playSound(Effects.SoundEvent.WOLF_HOWL, this.headPos, 1.0F, 1.0F);
            rumble(this.pos, 1.2F, 90.0F);
        }
        if ((this.chainCount & 255) != (this.lastChainCount & 255)) {
            this.game.playSound(Effects.SoundEvent.HORN_BLAST, this.pos, 0.4F, 0.6F);
        }

        // Stored every call, so each counter change sounds only once.
        this.lastPounceCount = this.pounceCount;
        this.lastBiteCount = this.biteCount;
        this.lastHowlCount = this.howlCount;
        this.lastChainCount = this.chainCount;

        // The same crossing test as in update, using game.frameDelta because this method has no dt.
        if (this.state == State.BITE && this.stateTime >= BITE_START_TIME && this.stateTime - this.game.frameDelta < BITE_START_TIME) {
            this.game.playSound(Effects.SoundEvent.LIMB_BREAK, this.headPos, 0.6F, 1.6F);
            rumble(this.headPos, 0.8F, 40.0F);
        }
        // Uses > and <= to fire on the tick that first passes 0.9 s, when chainSweep starts.
        if (this.state == State.CHAIN && this.stateTime > CHAIN_START_TIME && this.stateTime - this.game.frameDelta <= CHAIN_START_TIME) {
            this.game.playSound(Effects.SoundEvent.FIRE_SWEEP, this.pos, 0.8F, 1.4F);
            this.game.playSound(Effects.SoundEvent.HOOK, this.pos, 1.0F, 0.5F);
        }
    }

    private void playPounceSound() {
        Vector3f soundPos = new Vector3f(this.pos);
        this.game.playSound(Effects.SoundEvent.BOSS_STEP, soundPos, 1.0F, 0.85F);
        this.game.playSound(Effects.SoundEvent.BOSS_FALL, soundPos, 0.55F, 1.3F);
        rumble(soundPos, 2.2F, 60.0F);
        this.game.shakeAt(soundPos, 16.0F, 0.5F);
        this.game.debris.spawn(soundPos, 1.0F);
        // 20 bursts spaced π/10 apart ring the landing at a radius of 3.
        for (int k = 0; k < 20; k++) {
            double angle = k * Math.PI / 10.0;
            this.game.particles.spawnBurst(
                    soundPos.x + (float) Math.cos(angle) * 3.0F,
                    soundPos.y + 0.3F,
                    soundPos.z + (float) Math.sin(angle) * 3.0F,
                    3,
                    10.0F,
                    1.0F,
                    0.6F,
                    15261904,
                    0.0F,
                    -1.0F);
        }
    }

    @Override
    void tick(float dt) {
        if (!this.active) {
            return;
        }
        tickBase(dt);
        this.staggerTimer = Math.max(0.0F, this.staggerTimer - dt);
        if (this.game.inCutscene()) {
            if (this.state == State.POUNCE_AIR) {
                pounceInterpolate(this.stateTime, this.pos);
                this.lastPos.set(this.pos);
            } else {
                integrate(dt);
            }
        }
        TerrainProbe probe = new TerrainProbe(this.game.world);
        // IEEEremainder wraps the yaw change into −π..π, so turning from 3.1 to −3.1 counts as
        // about +0.083 rad, not −6.2.
        float turnRate = dt > 0.0F ? (float) Math.IEEEremainder(this.yaw - this.lastYaw, Math.PI * 2) / dt : 0.0F;
        this.lastYaw = this.yaw;
        this.forward.set((float) Math.sin(this.yaw), 0.0F, -(float) Math.cos(this.yaw));
        // right is forward turned a quarter turn: at yaw 0, forward is (0, 0, -1) and right is (1,
        // 0, 0).
        this.right.set((float) Math.cos(this.yaw), 0.0F, (float) Math.sin(this.yaw));
        // Built lazily: even legs on side −1, legs 0 and 1 at local z −3.4 and legs 2 and 3 at
        // 3.3, hips 4.4 up. Feet are placed once at the current pose.
        if (this.rig == null) {
            this.rig = new GaitController(GaitController.GaitPattern.QUADRUPED);
            int i = 0;
            for (int i1 = 4; i < i1; i++) {
                float side = i % 2 == 0 ? -1.0F : 1.0F;
                float fwd = i < 2 ? -3.4F : 3.3F;
                GaitController.Leg leg = this.rig.legs[i];
                leg.hipOffset.set(side * 1.3F, GROUND_OFFSET - 0.6F, fwd);
                leg.footOffset.set(side * 1.55F, 0.0F, fwd - 0.2F);
                leg.reach = 5.2F;
            }
            this.rig.swayAmount = 0.9F;
            this.rig.backProbe = 0.5F;
            this.rig.forwardProbe = 0.6F;
            this.rig.reachSpeed = 0.8F;
            this.rig.stepClearance = 3.0F;
            this.rig.probeDepth = 5.0F;
            this.rig.maxRise = 2.5F;
            this.rig.maxDrop = 4.0F;
            this.rig.moveThreshold = 0.3F;
            this.rig.stepTime = 0.4F;
            this.rig.placeFeet(probe, this.pos, this.yaw);
        }
        // Airborne during a pounce and during the first 1.1 s of ARRIVE, while arriveRise holds
        // the body high.
        boolean airborne = this.state == State.POUNCE_AIR || this.state == State.ARRIVE && this.stateTime < 1.1F;
        // Stride grows with speed, e.g. 0.55 + 8 × 0.11 = 1.43 at the normal chase speed.
        this.rig.strideLength = 0.55F + Math.abs(this.speed) * 0.11F;
        this.rig.dutyFactor = 0.55F;
        this.rig.update(dt, probe, this.pos, this.yaw, new Vector3f(this.forward).mul(this.speed), turnRate);
        this.gaitPhase = this.rig.phase;
        int i = 0;
        for (int i1 = 4; i < i1; i++) {
            GaitController.Leg leg = this.rig.legs[i];
            // A step sound and rumble come only from legs 2 and 3, on the tick a foot plants, when
            // grounded and moving faster than 3.
            if (leg.planted && !this.legGrounded[i] && !airborne && this.speed > 3.0F && i >= 2) {
                this.game.playSound(Effects.SoundEvent.BOSS_STEP, leg.footPos, 0.4F, 1.35F);
                rumble(leg.footPos, 0.25F, 40.0F);
            }
            this.legGrounded[i] = leg.planted;
        }
        updateAnimation(dt, airborne);
        // Audio runs after updateAnimation so sounds placed at headPos use this tick's pose.
        updateAudio();
        this.bossAi.onStep(dt);
        pushOutOfBlocks();
    }

    /**
     * Each state sets pose targets that are eased exponentially. 1 − e^(−8·dt) closes about 12.5
     * percent of the gap per 60 Hz tick, and the same time per second at any frame rate.
     */
    private void updateAnimation(float dt, boolean airborne) {
        float targetLean = 0.0F;
        float targetLegSpread = 0.05F;
        float targetHeadBob = 0.0F;
        float targetChestDrop = 0.0F;
        switch (this.state) {
            case POUNCE_WIND -> {
                targetLean = 1.3F * ease(this.stateTime / 0.5F);
                targetHeadBob = -0.2F;
                targetLegSpread = 0.3F;
            }
            case POUNCE_AIR -> {
                targetChestDrop = 0.25F - 0.5F * this.stateTime / Math.max(0.1F, this.pounceDuration);
                targetLegSpread = 0.6F;
            }
            case BITE -> {
                boolean snap = this.stateTime < 0.55F;
                targetHeadBob = snap ? 0.35F : -0.25F;
                targetLean = snap ? 0.6F : 0.2F;
                targetLegSpread = snap ? 0.9F : this.stateTime < 0.67F ? 0.0F : 0.2F;
            }
            case HOWL -> {
                targetHeadBob = this.stateTime > 0.2F && this.stateTime < 1.7F ? 1.1F : 0.0F;
                targetLean = -0.2F;
                targetLegSpread = targetHeadBob > 0.0F ? 0.55F : 0.0F;
            }
            case CHAIN -> {
                targetLean = 0.5F;
                targetLegSpread = 0.4F;
            }
            case STAGGER, FINISHER -> {
                targetLean = 3.1F * ease(this.stateTime / 0.6F);
                targetHeadBob = -0.35F;
                targetLegSpread = 0.25F;
            }
            default -> {
            }
        }
        float blend = 1.0F - (float) Math.exp(-dt * 8.0F);
        // While airborne the lean eases at rate 4, half the usual rate.
        this.bodyLean += (targetLean - this.bodyLean) * (airborne ? 1.0F - (float) Math.exp(-dt * 4.0F) : blend);
        this.legSpread += (targetLegSpread - this.legSpread) * (1.0F - (float) Math.exp(-dt * 16.0F));
        this.headBob += (targetHeadBob - this.headBob) * blend;
        this.chestDrop += (targetChestDrop - this.chestDrop) * blend;
        // Lifts the body from 40 units down to 0 over the first 1.1 s of ARRIVE, e.g. 20 at 0.55
        // s.
        this.arriveRise = this.state == State.ARRIVE ? Math.max(0.0F, 1.0F - this.stateTime / 1.1F) * 40.0F : 0.0F;
        float frontLeftTarget = this.pos.y;
        float frontRightTarget = this.pos.y;
        // Averages the foot heights of legs 0–1 and of legs 2–3; a pair more than 3 units from pos
        // is ignored.
        if (!airborne) {
            frontLeftTarget = (this.rig.legs[0].footPos.y + this.rig.legs[1].footPos.y) / 2.0F;
            frontRightTarget = (this.rig.legs[2].footPos.y + this.rig.legs[3].footPos.y) / 2.0F;
            if (Math.abs(frontLeftTarget - this.pos.y) > 3.0F) {
                frontLeftTarget = this.pos.y;
            }
            if (Math.abs(frontRightTarget - this.pos.y) > 3.0F) {
                frontRightTarget = this.pos.y;
            }
        }
        float sag = 1.0F - (float) Math.exp(-dt * 9.0F);
        // Each sag moves at most 0.12 per tick, so a foot on a ledge cannot jerk the body.
        this.frontLeftSag += Math.clamp((frontLeftTarget - this.pos.y - this.frontLeftSag) * sag, -0.12F, 0.12F);
        this.frontRightSag += Math.clamp((frontRightTarget - this.pos.y - this.frontRightSag) * sag, -0.12F, 0.12F);
        float frontLeftY = this.pos.y + this.frontLeftSag;
        float frontRightY = this.pos.y + this.frontRightSag;
        // |sin| peaks twice per gait cycle, so the body dips up to 0.25 on each step while
        // walking.
        float targetSway = this.rig.walking && !airborne ? -(float) Math.abs(Math.sin(this.gaitPhase * Math.PI * 2.0)) * 0.25F : 0.0F;
        this.stepSway += (targetSway - this.stepSway) * (1.0F - (float) Math.exp(-dt * 14.0F));
        float sway = this.stepSway;
        float breath = (float) Math.sin(this.game.time * 2.1F) * 0.06F;
        this.chestPos.set(this.pos).fma(3.4F, this.forward)
                .add(0.0F, frontLeftY - this.pos.y + GROUND_OFFSET - this.bodyLean + sway + breath + this.arriveRise, 0.0F)
                .fma(this.bodyWidth * 0.8F, this.sideAxis);
        this.neckPos.set(this.pos).fma(-3.3F, this.forward)
                .add(0.0F, frontRightY - this.pos.y + GROUND_OFFSET - 0.4F - this.bodyLean * 0.6F + sway + this.arriveRise, 0.0F)
                .fma(this.bodyWidth * 0.5F, this.sideAxis);
        // chestDrop tilts the torso, raising chestPos and lowering neckPos by three times its
        // value; during a pounce its target runs from 0.25 to −0.25 across the flight.
        if (this.chestDrop != 0.0F) {
            this.chestPos.y += this.chestDrop * 3.0F;
            this.neckPos.y -= this.chestDrop * 3.0F;
        }
        this.shoulderPos.set(this.chestPos).fma(1.1F, this.forward).add(0.0F, 1.0F + this.headBob * 0.8F, 0.0F);
        // A raised headBob shortens the neck reach and lifts the head, e.g. in the howl (1.1) the
        // head is 0.91 ahead and 2.14 up.
        float necLen = 1.9F - this.headBob * 0.9F;
        float neckDrop = 0.6F + this.headBob * 1.4F;
        this.tailDir.set(this.forward).fma(0.0F, this.right);
        this.headPos.set(this.shoulderPos).fma(necLen, this.forward).add(0.0F, neckDrop, 0.0F);
        for (int i = 0; i < 4; i++) {
            float side = i % 2 == 0 ? -1.0F : 1.0F;
            int front = i < 2 ? 1 : 0;
            // Legs 0 and 1 hang from chestPos and legs 2 and 3 from neckPos, 1.3 sideways and 0.6
            // down.
            this.frontLegTargets[i].set(front != 0 ? this.chestPos : this.neckPos)
                    .fma(side * 1.3F, this.right)
                    .add(0.0F, -0.6F, 0.0F);
            Vector3f legTarget = this.legTargets[i].set(this.rig.legs[i].footPos);
            if (airborne) {
                // Tuck the legs under the body while in the air
                legTarget.set(this.frontLegTargets[i])
                        .fma(front != 0 ? 2.2F : -2.4F, this.forward)
                        .add(0.0F, -3.2F, 0.0F)
                        .fma(side * 0.3F, this.right);
            } else if (this.state == State.STAGGER || this.state == State.FINISHER) {
                // When staggered, each foot splays outward and rests 0.3 above pos instead of
                // following the rig.
                legTarget.set(this.frontLegTargets[i])
                        .fma(front != 0 ? 2.4F : -1.2F, this.forward)
                        .fma(side * 1.2F, this.right);
                legTarget.y = this.pos.y + 0.3F;
            }
            // Two 2.6-unit segments per leg; legs 0 and 1 get the reversed forward as the bend
            // hint, so the two pairs bend opposite ways. The knee goes to frontLegPrev and the
            // foot to legTargets.
            solveLeg(this.frontLegTargets[i], legTarget, 2.6F, 2.6F, front != 0 ? new Vector3f(this.forward).negate() : this.forward, this.frontLegPrev[i], this.legTargets[i]);
        }
        // Each tail segment sits 1.2 units behind the last, with an idle wave plus a gait wave
        // above speed 4.
        this.tailSegments[0].set(this.neckPos).fma(-1.2F, this.forward).add(0.0F, 0.4F, 0.0F);
        int i = 1;
        for (int i1 = 5; i < i1; i++) {
            float wave = (float) Math.sin(this.game.time * 3.0F + i * 0.7F) * (0.25F + 0.1F * i)
                    + (this.speed > 4.0F ? (float) Math.sin(this.gaitPhase * 6.28F) * 0.2F : 0.0F);
            float clamp = Math.clamp(Math.abs(this.speed) / 8.0F, 0.0F, 1.0F);
            // Lift blends from drooping at rest to flatter at speed 8 and above, e.g. segment 1
            // goes from −0.52 to −0.08; the howl lifts each segment 0.3.
            float lift = this.state == State.HOWL ? 0.3F : (-0.62F + 0.1F * i) * (1.0F - clamp) + (-0.12F + 0.04F * i) * clamp;
            this.tailSegments[i].set(this.tailSegments[i - 1]).fma(-1.2F, this.forward).fma(wave, this.right).add(0.0F, lift, 0.0F);
        }
        updateBodyParts();
    }

    private void updateBodyParts() {
        // Hit shapes are rebuilt every tick; a dying boss has none.
        this.hasImpact = 0;
        if (this.state == State.DYING) {
            return;
        }
        addCapsule(this.neckPos, this.chestPos, 2.0F, 0);
        addCapsule(this.chestPos, this.shoulderPos, 1.5F, 0);
        addHitbox(this.headPos, 1.3F, 0, false);
        for (int i = 0; i < 4; i++) {
            addCapsule(this.frontLegTargets[i], this.frontLegPrev[i], 0.7F, 0);
        }
        // Three true-flagged hitboxes at the head tip and both shoulder points, the same points
        // render marks with spawnGlow.
        addHitbox(getHeadPosition(new Vector3f()), 0.7F, 0, true);
        addHitbox(getShoulderPosition(-1, new Vector3f()), 0.7F, 0, true);
        addHitbox(getShoulderPosition(1, new Vector3f()), 0.7F, 0, true);
    }

    private Vector3f getHeadPosition(Vector3f out) {
        return out.set(this.headPos).fma(1.15F, this.forward).add(0.0F, 0.65F, 0.0F);
    }

    private Vector3f getShoulderPosition(int side, Vector3f out) {
        return out.set(this.shoulderPos).lerp(this.chestPos, 0.35F).fma(side * 1.3F, this.right).fma(0.6F, this.forward);
    }

    @Override
    void render() {
        if (!this.active || this.rig == null) {
            return;
        }
        // Brightness adds stagger and flash contributions, capped at 1; right after a hit it is
        // 0.1 × 10 = 1.
        float glow = Math.min(1.0F, this.staggerTimer * 10.0F + this.flashTimer * 6.0F);
        this.renderParams.flapAmount = this.legSpread;
        this.renderParams.lean = this.headBob;
        // Speed maps to 0–1 over 0–12 units/s, plus 0.6 during a howl.
        this.renderParams.wingSpread = Math.min(1.0F, Math.abs(this.speed) / 12.0F) + (this.state == State.HOWL ? 0.6F : 0.0F);
        this.renderParams.brightness = glow;
        this.renderParams.animTime = this.game.time;
        DuckModel.drawCreature(this.glowEmitter, this.renderParams);

        boolean enraged = this.state == State.STAGGER || this.state == State.FINISHER;
        float pulse = 0.8F + 0.4F * (float) Math.sin(this.game.time * (enraged ? 9 : 4));
        // When enraged the colour toggles every 1/6 s.
        int flashColor = enraged && (int) (this.game.time * 6.0F) % 2 == 0 ? 16752688 : 16765514;
        Vector3f base = new Vector3f(this.shoulderPos).lerp(this.chestPos, 0.35F);

        // The chain is drawn during CHAIN or below 35 percent health: ten links hang back and down
        // and sway. Once the sweep runs, they lie on a line out from the boss of length min(reach,
        // 8), swinging at 1.3 times yaw.
        if (this.state == State.CHAIN || getHealthFraction() < 0.35F) {
            float reach = chainRange(this.stateTime);
            Vector3f prev = new Vector3f(base);
            int j = 1;
            while (j <= 10) {
                float fraction = j / 10.0F;
                Vector3f next = new Vector3f(base)
                        .fma(-2.5F * fraction, this.forward)
                        .add(0.0F, -3.5F * fraction, 0.0F)
                        .fma((float) Math.sin(this.game.time * 4.0F + j) * 0.4F, this.right);
                if (this.state == State.CHAIN && this.stateTime > CHAIN_START_TIME) {
                    next.set(this.pos).add((float) Math.sin(this.yaw * 1.3F) * Math.min(reach, 8.0F) * fraction, 0.6F, -(float) Math.cos(this.yaw * 1.3F) * Math.min(reach, 8.0F) * fraction);
                }
                spawnBeam(prev, next, 0.3F, 0.3F, 16765514, 0.0F, 0.8F, -1);
                prev = next;
                j++;
            }
        }
        spawnGlow(getHeadPosition(new Vector3f()), 0.9F, pulse + (enraged ? 1 : 0), flashColor);
        spawnGlow(getShoulderPosition(-1, new Vector3f()), 0.8F, pulse, flashColor);
        spawnGlow(getShoulderPosition(1, new Vector3f()), 0.8F, pulse, flashColor);
        if (enraged && !this.inShot) {
            Vector3f aim = getAimPoint(new Vector3f());
            float flare = 1.2F + 0.3F * (float) Math.sin(this.game.time * 9.0F);
            this.game.shapes.box(aim.x, aim.y, aim.z, flare, flare, flare, this.game.time * 2.0F, redOf(flashColor), greenOf(flashColor), blueOf(flashColor), 1.5F);
        }

        if (this.inShot) {
            return;
        }
        // The target ring shrinks from 7.5 to 5.5 over the wind-up while its intensity grows,
        // marking landingPos.
        if (this.state == State.POUNCE_WIND) {
            float windUp = Math.min(1.0F, this.stateTime / POUNCE_STRIKE_TIME);
            spawnRing(this.landingPos, 7.5F - windUp * 2.0F, 28, 0.5F, 16760896, 0.8F + windUp, this.game.time * 2.0F);
            spawnRing(this.landingPos, 2.5F, 12, 0.4F, 16773312, 1.0F + windUp, -this.game.time * 3.0F);
        }
        if (this.state == State.CHAIN) {
            // Before 0.9 s a ring grows from 4 to about 6.7. Afterwards it follows chainRange, the
            // same radius that hits, with 5 segments per unit and at least 24, e.g. 150 at 30
            // units.
            if (this.stateTime < CHAIN_START_TIME) {
                spawnRing(this.pos, 4.0F + 3.0F * this.stateTime, 32, 0.45F, 16765514, 1.2F, this.game.time * 3.0F);
            } else {
                float reach = chainRange(this.stateTime);
                spawnRing(this.pos, reach, Math.max(24, (int) (reach * 5.0F)), 0.55F, 16765514, 2.2F, this.game.time * 6.0F);
            }
        }
    }

    @Override
    void renderGlow() {
        // Unlike render, also skipped while hidden.
        if (!this.active || this.rig == null || this.hidden) {
            return;
        }
        SparkField.queueTintedPoint(this.headPos.x, this.headPos.y + 0.5F, this.headPos.z, 7.0F, 16761402, 1.4F);
        Vector3f shoulder = getShoulderPosition(1, new Vector3f());
        SparkField.queueTintedPoint(shoulder.x, shoulder.y, shoulder.z, 6.0F, 16765514, 1.2F);
    }

    @Override
    String describe() {
        // Debug line of state, stateTime, position and health rounded to whole units, using ROOT
        // locale so decimals always use a dot.
        return String.format(Locale.ROOT, "%s %.2f %.2f,%.2f,%.2f %.0f", this.state, this.stateTime, this.pos.x, this.pos.y, this.pos.z, this.health);
    }

    @Override
    String getName() {
        return Localization.translate("boss.name.fenrir");
    }
}
