/*
 * Runs a stone giant boss with four breakable limbs and a body health pool. update drives a timed
 * state machine that walks, throws rocks, stomps, falls and staggers, and tryAbility takes damage
 * and changes the state when a limb breaks or body health runs low. tick runs every frame: it
 * advances a biped gait rig, then updatePose places the body, limbs and hit volumes that render,
 * getAimPoint and the effects all read. writeState and readState carry the same fields in the same
 * order, and event counters let remote copies replay throws, stomps and impacts. spawnAt must come
 * before update, and render and renderGlow draw nothing until the first tick has built the rig.
 */
package org.example.hud;

import java.util.Locale;

import org.joml.Vector3f;

/**
 * Stone giant. Four breakable limbs (arms 0-1, legs 2-3) plus the body (4); losing a leg knocks it down.
 */
final class JotunnBoss extends BossBase
{
    /**
     * Part indices shared by the health arrays, hit volumes and tryAbility: arms 0 and 1 map to
     * the arm joint arrays at index i, legs 2 and 3 map to the leg joint arrays at part − 2, and
     * BODY owns the torso and head volumes.
     */
    static final int ARM_LEFT = 0;
    static final int ARM_RIGHT = 1;
    static final int LEG_LEFT = 2;
    static final int LEG_RIGHT = 3;
    static final int BODY = 4;
    static final int PART_SLOT_5 = 5;
    /**
     * Health per slot at difficulty 1, in part order; spawnAt multiplies each by the difficulty,
     * so at 1.5 an arm gets 1080 and the body 4320.
     */
    private static final float[] LIMB_HEALTH = {720f, 720f, 1040f, 1040f, 2880f};

    /**
     * writeState sends the ordinal and readState indexes values() with it, so both ends must agree
     * on this order.
     */
    enum JBossState { ARRIVE, WALK, THROW, STOMP, FALLEN, DYING, STAGGER, FINISHER }

    static final int AIM_TEST_PART = Integer.getInteger("cragnarok.bossTest", -1);
    static final int LIMB_SLOTS = 5;
    private static final float ARM_REACH      = 4.4f;
    private static final float ARM_SWING      = 2.4f;

    // tunables
    private static final float LEG_REACH = 2.4f;
    private static final float LEG_SWING = 2.5f;
    private static final float LEG_LIFT = 2.4f;
    private static final float THROW_TIME = 3.0f;
    private static final float THROW_RELEASE = 3.2f;
    /**
     * THROW_END is the release time inside THROW: the rock leaves when stateTime crosses it, the
     * hand pose switches from wind-up to heave there, and the aim marker reaches its final size by
     * then.
     */
    private static final float THROW_END = 1.35f;
    private static final float FALLEN_TIME = 2.1f;
    /**
     * STOMP_HIT is when the stomp lands inside STOMP; the lifted foot also comes back to the
     * ground exactly at this time.
     */
    private static final float STOMP_HIT = 0.95f;
    private static final float STOMP_END = 1.9f;
    /**
     * ARRIVE_TIME is how long FALLEN lasts, equal to the 1.6 s prone hold plus the 1.2 s rise in
     * updatePose.
     */
    private static final float ARRIVE_TIME = 2.8f;
    private static final float ARRIVE_END = 3.2f;
    /**
     * Used as the rock's downward acceleration, both in updateRock and in the remote integration
     * in tick.
     */
    private static final float DEATH_RANGE = 22f;
    private static final float ROCK_RADIUS = 1.1f;
    /**
     * Half of DEATH_RANGE: throwRock adds ROCK_LIMIT × flight to the vertical speed, which in the
     * continuous case cancels the ½ × 22 × flight² drop exactly, so the rock comes down on
     * targetPos after flight seconds.
     */
    private static final float ROCK_LIMIT = 11f;

    JBossState state = JBossState.WALK;
    private JBossState prevState = JBossState.WALK;
    /**
     * Current health per part, set to 0 when a limb breaks; a part counts as alive only while its
     * value is above 0.
     */
    final float[] limbHealth = new float[LIMB_SLOTS];
    /**
     * Scaled maximums from spawnAt; remote copies set them to 1 because they receive ratios.
     */
    final float[] limbMaxHealth = new float[LIMB_SLOTS];
    /**
     * Seconds of hit flash left per part, set to 0.1 on each hit and decayed to 0.
     */
    final float[] limbHitTimer = new float[LIMB_SLOTS];
    /**
     * Arm index, 0 or 1, that throws next; tickWalk alternates it between live arms.
     */
    int throwLimb;
    int stompLimb = LEG_RIGHT;
    boolean rockInFlight;
    final Vector3f rockPos = new Vector3f();
    final Vector3f rockVel = new Vector3f();
    /**
     * Event counters that only grow; they travel in each snapshot and are compared with the prev
     * copies in syncVisuals to replay effects on remote copies.
     */
    int rockThrowCount, stompCount, rockLandCount;
    private int prevRockThrow, prevStompCount, prevRockLand;
    private final boolean[] limbWasBroken = new boolean[LIMB_SLOTS];
    private boolean prevActive, wasFallen;
    /**
     * Cooldown in seconds that keeps tickWalk from starting a new attack; it is set when each
     * attack starts and keeps counting down in every state.
     */
    private float stateTimer = THROW_TIME;
    /**
     * Yaw at the previous tick, used to derive the turn rate passed to the rig.
     */
    private float prevHeading;
    private org.example.cloth.GaitController rig;
    /**
     * Planted flag of each gait leg from the previous tick, so a footstep fires only on the tick a
     * leg becomes planted.
     */
    private boolean[] stepPlanted = new boolean[] {true, true};
    private final Vector3f bodyPos = new Vector3f();
    private final Vector3f torsoPos = new Vector3f();
    private final Vector3f headPos = new Vector3f();
    private final Vector3f upDir = new Vector3f();
    private final Vector3f forwardVec = new Vector3f();
    private final Vector3f rightVec = new Vector3f();
    private final Vector3f[] armUpper = newVectors(2);
    private final Vector3f[] armLower = newVectors(2);
    private final Vector3f[] armHand = newVectors(2);
    private final Vector3f[] legUpper = newVectors(2);
    private final Vector3f[] legLower = newVectors(2);
    private final Vector3f[] legFoot = newVectors(2);
    /**
     * Smoothed pose values written by updatePose; leanAngle is also read by the drawing code.
     */
    private float leanAngle, crouchAmount, rollAngle, bobAmount, gaitPhase, stepOffset;

    // aesthetic
    private static final  int COLOR_BODY    = 0x9E998C;
    private static final  int COLOR_TRIM     = 0xBCB6A6;
    private static final  int COLOR_DARK     = 0x7A7568;
    private static final  int COLOR_SHADOW    = 0x5C5348;
    private static final  int COLOR_GLOW     = 0x668A46;
    private static final  int COLOR_DEEP     = 0x4C6C36;
    private static final  int COLOR_ICE      = 0x6AF4FF;
    private static final  int COLOR_EMBER    = 0xFFB040;
    private static final  int AIM_PART = Integer.getInteger("cragnarok.bossAimPart", -1);

    JotunnBoss(Game game)
    {
        super(game, BossController.BossType.JOTUNN);
        // The AI helper is built once per instance; spawnAt only resets it.
        this.bossAi = new BossAi(this, 2.6f, 1.3f, 7.0f, true, false);
    }

    /// ══════ BASIC ══════
    @Override float getRadius() { return 2.6f; }

    @Override boolean isFallen() { return state == JBossState.FALLEN; }

    @Override
    float getCenterY() { return bodyPos.y; }

    /**
     * Clearing rig makes the next tick rebuild the gait rig and replant the feet at the current
     * position.
     */
    @Override void reset() { super.reset(); rockInFlight = false; prevActive = false; rig = null; }


    /// ══════ LIMB  ══════
    boolean isLimbAlive(int part) { return limbHealth[part] > 0; }
    private int countLiveLegs() { return (isLimbAlive(LEG_LEFT) ? 1 : 0) + (isLimbAlive(LEG_RIGHT) ? 1 : 0); }
    /**
     * Returns 0 when the maximum is 0 or below, so nothing is divided by zero before any spawn or
     * snapshot; otherwise the ratio clamped to 0..1, so 540 of 720 gives 0.75.
     */
    float getLimbHealthRatio(int slot) { return limbMaxHealth[slot] <= 0 ? 0 : Math.clamp(limbHealth[slot] / limbMaxHealth[slot], 0f, 1f); }

    @Override
    void spawnAt(Vector3f pos, float difficulty)
    {
        this.pos.set(pos);
        this.lastPos.set(pos);
        final Game.TrackedEntity near = game.nearestPlayer(pos);
        // atan2(dx, −dz) matches the forward vector used for movement, so the boss starts facing
        // the nearest player, or yaw 0 when there is none.
        yaw = near == null ? 0f : (float) Math.atan2(near.getPos().x - pos.x, -(near.getPos().z - pos.z));
        prevActive = false;
        hidden = false;
        // Fills both arrays from LIMB_HEALTH times difficulty, so every part starts at full
        // health.
        for (int i = 0; i < LIMB_SLOTS; i++) limbHealth[i] = limbMaxHealth[i] = LIMB_HEALTH[i] * difficulty;
        state = JBossState.ARRIVE;
        stateTime = 0f;
        // This 2.5 s cooldown runs out during the 3.2 s arrival, so it is already spent when
        // walking begins.
        stateTimer = 2.5f;
        rockInFlight = false;
        active = true;
        rig = null;
        bossAi.reset();
    }

    @Override
    void update(float dt)
    {
        if (!active) return;
        stateTime += dt;
        stateTimer -= dt;
        // Velocity and stride are cleared on each update so that only tickWalk can make the boss
        // move; the bossAi block below reads them later in the same update.
        velX = 0;
        stride = 0;
        velZ = 0;
        // Hit timers decay here on the updating side; tick decays them on remote copies.
        for (int i = 0; i < LIMB_SLOTS; i++) this.limbHitTimer[i] = Math.max(0f, this.limbHitTimer[i] - dt);

        final Game.TrackedEntity near = game.nearestPlayer(pos);
        switch (state)
        {
            case ARRIVE -> {
                // ARRIVE only waits until ARRIVE_END seconds have passed since spawn.
                if (stateTime > ARRIVE_END) setState(JBossState.WALK);
            }
            case WALK -> tickWalk(dt, near);
            case THROW -> {
                speed = 0;
                if (near != null && stateTime < THROW_END)
                {
                    // Aim leads the player by 0.6 times the horizontal velocity, 1.5 below the
                    // player position, and updates only until release; after that targetPos stays
                    // fixed for the flight.
                    targetPos.set(near.getPos()).add(0, -1.5f, 0).fma(0.6f, new Vector3f(near.getVel().x, 0, near.getVel().z));
                    approachTarget(near.getPos(), dt, 1.2f);
                }
                // Edge-triggered: fires only on the tick where stateTime crosses THROW_END, so
                // exactly one rock per throw whatever the frame rate.
                if (stateTime >= THROW_END && stateTime - dt < THROW_END) throwRock();
                // THROW lasts 2.1 s, which leaves 0.75 s of follow-through after the 1.35 s
                // release.
                if (stateTime > 2.1f) setState(JBossState.WALK);
            }
            case STOMP -> {
                speed = 0;
                // Same edge test as the throw, so stomp() runs once, at STOMP_HIT.
                if (stateTime >= STOMP_HIT && stateTime - dt < STOMP_HIT) stomp();
                if (stateTime > STOMP_END) setState(JBossState.WALK);
            }
            case FALLEN -> {
                speed = 0;
                // The boss stays down for ARRIVE_TIME, the same 2.8 s that the prone pose in
                // updatePose takes to recover.
                if (stateTime > ARRIVE_TIME) setState(JBossState.WALK);
            }
            // update never leaves these states on its own; they change through tryAbility, the int
            // setState, readState or spawnAt.
            case DYING, STAGGER, FINISHER -> {
                speed = 0;
            }
        }
        // The rock keeps flying whatever the state, unless tryAbility or setState clears
        // rockInFlight.
        if (rockInFlight) updateRock(dt);

        // getState returns 1 for WALK, THROW, STOMP and FALLEN; only then does the AI get the
        // frame's velocity, while ARRIVE, STAGGER, FINISHER and DYING get the stationary tick.
        if (getState() == 1)
        {
            bossAi.tick(velX, velZ, dt);
            // Outside a walk, stride is 0 and those states zeroed speed, so turnRate restarts the
            // walk ramp from there.
            if (stride > 0f) speed = stride * Math.min(1f, bossAi.moveScale);
            else turnRate = speed;
        }
        else
            bossAi.tickStationary(dt);
        // lastPos keeps this update's position for the next one.
        lastPos.set(pos);
    }

    /**
     * Every state timing is measured from entry, since stateTime restarts here.
     */
    private void setState(JBossState next) { state = next; stateTime = 0; }

    private void tickWalk(float dt, Game.TrackedEntity near)
    {
        final int liveLegs = countLiveLegs();
        final boolean hasAnyArm = isLimbAlive(ARM_LEFT) || isLimbAlive(ARM_RIGHT);
        // Base walk speed depends on live legs and is multiplied by 1.3 once both arms are gone:
        // one leg and no arms gives 1.5 × 1.3 = 1.95.
        float runSpeed = liveLegs == 2 ? 2.8f : liveLegs == 1 ? 1.5f : 1f;
        if (!hasAnyArm) runSpeed *= 1.3f;
        // With no player the boss stops at once and no attack can start.
        if (near == null) { speed = 0f; return; }
        final Vector3f nearPos = near.getPos();
        // Horizontal distance only; the height difference is ignored for both attack ranges.
        final float distToNear = (float) Math.hypot(nearPos.x - pos.x, nearPos.z - pos.z);
        final float rockRange = hasAnyArm ? 15f : 4f; // keeps walking until this close
        final float stompRange = 10f;
        final Vector3f tgt;
        final var ter = game.terrain;
        // too far from the arena centre: head back towards it
        final boolean lured = Math.hypot(pos.x - ter.centerX, pos.z - ter.centerZ) > ter.arenaRadius * 0.85f;
        // With an arena radius of 40 the boss turns back once it is more than 34 from the centre,
        // and while lured it keeps running even if the player is within rockRange.
        if (lured) tgt = new Vector3f(ter.centerX, 0f, ter.centerZ); else tgt = nearPos;
        approachTarget(tgt, dt, 0.7f);
        // The boss walks only while lured back or while the player is out of rockRange. turnRate is
        // ramped toward that target by at most 1.5 per second up and 3 per second down, and then
        // drives speed.
        final float desiredYaw = lured || distToNear > rockRange ? runSpeed : 0f;
        // From a stop toward runSpeed 2.8 at 60 updates per second, turnRate gains 0.025 per
        // update and needs about 1.9 s to reach full speed; slowing from 2.8 to 0 takes about 0.93
        // s.
        turnRate += Math.clamp(desiredYaw - turnRate, -3.0f * dt, 1.5f * dt);
        // stride and speed both take the ramped value, which the AI step in update then scales.
        stride = speed = turnRate;
        // Forward is (sin h, 0, −cos h), the same convention as the yaw computed in spawn.
        velX = (float) Math.sin(yaw) * speed * dt;
        velZ = -(float) Math.cos(yaw) * speed * dt;
        // Attacks wait for the cooldown to run out and for the boss to be grounded; the movement
        // above happens either way.
        if (stateTimer > 0 || !grounded) return;
        // A stomp needs a player within 10 and at least one live limb; with an arm left it is
        // allowed only when the last attack was not a stomp, so an armed boss in range alternates
        // stomp and throw, while an armless one stomps whenever the cooldown allows.
        if (distToNear < stompRange && (liveLegs > 0 || hasAnyArm) && (!hasAnyArm || !wasFallen))
        {
            wasFallen = true;
            // Prefers the right leg and falls back to the left; targetPos starts at that foot, and
            // stomp() then drops it to the ground.
            stompLimb = isLimbAlive(LEG_RIGHT) ? LEG_RIGHT : LEG_LEFT;
            targetPos.set(legFoot[stompLimb - 2]);
            // The 2.2 s cooldown outlasts the 1.9 s stomp, leaving 0.3 s of walking before the
            // next attack.
            setState(JBossState.STOMP); stateTimer = 2.2f;
            return;
        }
        if (hasAnyArm && distToNear < 55f)
        {
            // Switches to the other arm when it lives, else keeps the current one; because an arm
            // lives here, this lands on a live arm, e.g. throwLimb 1 with arm 0 gone stays 1.
            throwLimb = isLimbAlive(1 - throwLimb) ? 1 - throwLimb : throwLimb;
            if (!isLimbAlive(throwLimb)) return;
            wasFallen = false;
            targetPos.set(nearPos).add(0, -1.5f, 0);
            // With both arms the 2.6 s cooldown leaves 0.5 s after the 2.1 s throw; with one arm,
            // 3.6 s leaves 1.5 s.
            setState(JBossState.THROW); stateTimer = isLimbAlive(ARM_LEFT) && isLimbAlive(ARM_RIGHT) ? 2.6f : 3.6f;
        }
    }

    private void throwRock()
    {
        if (!isLimbAlive(throwLimb)) return;
        // The rock starts 0.8 above the throwing hand.
        final Vector3f from = new Vector3f(armHand[throwLimb]).add(0, 0.8f, 0);
        // Flight time grows with distance at 24 per second and is clamped to 0.9..2.1 s: a target
        // 36 away gives 1.5 s, and one 10 away is raised to 0.9 s.
        final float flight = Math.clamp(from.distance(targetPos) / 24f, 0.9f, 2.1f);
        // The horizontal part crosses the gap in flight seconds, and the vertical part adds
        // ROCK_LIMIT × flight, 16.5 upward for a 1.5 s flight, to offset gravity.
        rockVel.set(targetPos).sub(from).div(flight).add(0, ROCK_LIMIT * flight, 0);
        rockPos.set(from);
        rockInFlight = true;
        rockThrowCount++;
        playRockThrowSound();
    }

    private void updateRock(float dt)
    {
        // Gravity changes the velocity before the step, so the ray below follows the new
        // direction.
        rockVel.y -= DEATH_RANGE * dt;
        final float stepDist = rockVel.length() * dt;
        final Vector3f dir = new Vector3f(rockVel).normalize();
        // The ray covers this step's travel plus 0.66, so a surface up to 0.66 past the step also
        // counts as a hit.
        final org.example.terrain.World.RayHit hit = game.world.raycast(
            rockPos.x, rockPos.y, rockPos.z,
            dir.x, dir.y, dir.z, stepDist + 0.66f);
        boolean playerHit = false;
        for (var near : game.players)
            if (near.getPos().distance(rockPos) < 2.3000002f) playerHit = true;
        // On a hit the rock moves to the hit point along the normalized direction; otherwise it
        // advances by the full velocity step.
        if (hit != null) rockPos.fma((float) hit.distance(), dir); else rockPos.fma(dt, rockVel);
        // The rock detonates on a surface or a player, or when it falls below y −60, and in each
        // case the flight ends.
        if (hit != null || playerHit || rockPos.y < -60f)
        {
            rockInFlight = false;
            // These game fields are set just before the blast, and hitCause goes back to −1 right
            // after, so that value covers only this explosion.
            game.damageCause = 66;
            game.attackerId = -1;
            game.damageSource = null;
            game.hitCause = 90;
            game.combat.explodeWithScale(new Vector3f(rockPos), 3.2f, 55f, false, 0.9f);
            game.hitCause = -1;
            rockLandCount++;
            rockImpactFx();
        }
    }

    private void stomp()
    {
        final Vector3f stompAt = new Vector3f(targetPos);
        // The ground height is looked up from 1.5 above the target, so a foot slightly below the
        // surface still finds it.
        stompAt.y = game.terrain.groundY(stompAt.x, stompAt.y + 1.5f, stompAt.z);
        targetPos.set(stompAt);
        game.damageCause = 66;
        game.attackerId = -1;
        game.damageSource = null;
        final float blastRange = 11f;
        for (var near : game.players)
        {
            // Distance is measured from a point 1.6 below each player's position.
            final Vector3f chest = new Vector3f(near.getPos()).add(0, -1.6f, 0);
            final float dist = chest.distance(stompAt);
            if (dist > blastRange) continue;
            // Linear falloff: a player 0 from the stomp gets strength 1, one 5.5 away gets 0.5,
            // and one past 11 is skipped.
            final float strength = 1f - dist / blastRange;
            // Push is away from the stomp plus upward; at strength 0.5 that is 12 sideways and
            // 13.5 up, and even at the edge 4 and 9.
            final Vector3f push = CombatResolver.horizontalDirectionTo(stompAt, chest).mul(16f * strength + 4f).add(0, 9f + 9f * strength, 0);
            game.hitCause = 90;
            // Damage runs from 12 at the edge to 40 at the centre, 26 at 5.5 away.
            game.combat.applyDamageTo(near.getId(), 12f + 28f * strength, push, -1, stompAt);
            game.hitCause = -1;
        }
        for (var prop : game.propBodies.debris)
        {
            final float dist = prop.position.distance(stompAt);
            // Props falling about their edge are never thrown.
            if (prop.isTipping() || dist > blastRange) continue;
            final float strength = 1f - dist / blastRange;
            // Props get a smaller kick, 10 × strength outward and 2 to 10 upward, and are then
            // unpinned.
            prop.velocity.add(CombatResolver.horizontalDirectionTo(stompAt, prop.position).mul(10f * strength)).add(0, 8f * strength + 2f, 0);
            DebrisSystem.unpin(prop);
        }
        // Besides pushing players and props, the stomp also cuts blocks and sends a shockwave from
        // the same point.
        game.craters.blastBlocks(stompAt, 1.2f, 2);
        game.debris.shockwave(stompAt, stompAt, 7f, 13f, null, 90);
        stompCount++;
        stompFx();
    }

    /// ══════ DAMAGE & PARTS ══════
    @Override boolean tryAbility(int part, float amount, boolean arrow)
    {
        // Damage is refused while inactive, on a remote copy, after game over, and during DYING,
        // ARRIVE or FINISHER; in those cases nothing changes and false is returned.
        if (!active || game.isRemote() || game.state == Game.GameState.DEAD || state == JBossState.DYING
                || state == JBossState.ARRIVE || state == JBossState.FINISHER) return false;
        // Scaling comes before the split, so the body's 25% share is taken from the scaled amount.
        amount = scaleDamage(amount, arrow);
        if (part != BODY && !isLimbAlive(part)) { part = BODY; } // limb already lost — the body takes the hit
        if (part == BODY) limbHealth[BODY] -= amount;
        else
        {
            limbHealth[part] -= amount;
            // A limb hit also chips the body by a quarter: 100 to an arm costs the arm 100 and the
            // body 25.
            limbHealth[BODY] -= amount * 0.25f;
            if (limbHealth[part] <= 0)
            {
                // Overkill is dropped, so a broken limb stores exactly 0.
                limbHealth[part] = 0;
                // Breaking the arm that is mid-throw removes its rock and ends the throw; breaking
                // a leg knocks the boss down whatever it was doing.
                if (rockInFlight && part == throwLimb && state == JBossState.THROW)
                    rockInFlight = false;
                if (part == throwLimb && state == JBossState.THROW) setState(JBossState.WALK);
                if (part >= LEG_LEFT) setState(JBossState.FALLEN);
                // Points are given once per limb, since later hits on a broken limb go to BODY.
                game.score += 500 * Math.max(1, game.varietyCount);
            }
        }
        // Marks the part that actually took the hit, which is BODY when the limb was already
        // broken.
        this.limbHitTimer[part] = 0.1f;
        // The body can't drop below 15% of its maximum, or 2% while staggered: a 2880 body stops
        // at 432, then at 57.6 in STAGGER.
        final float exposure = limbMaxHealth[BODY] * (state == JBossState.STAGGER ? 0.02f : 0.15f);
        if (limbHealth[BODY] <= exposure)
        {
            // Reaching the floor clamps health to it and starts STAGGER once, dropping any rock;
            // further hits in STAGGER can only push health down to the 2% floor.
            limbHealth[BODY] = exposure;
            if (state != JBossState.STAGGER)
            {
                rockInFlight = false;
                setState(JBossState.STAGGER);
            }
        }
        return true;
    }

    void stagger()
    {
        // Enters the same stagger as the low-health path, with body health set to exactly 15%.
        limbHealth[BODY] = limbMaxHealth[BODY] * 0.15f;
        rockInFlight = false;
        setState(JBossState.STAGGER);
    }

    /// ══════ SYNC ══════
    @Override int getState() { return switch (state)
    {
        // Collapses the local states into shared phase numbers: ARRIVE 0, STAGGER 2, FINISHER 3,
        // DYING 4, and WALK, THROW, STOMP and FALLEN all 1.
        case ARRIVE -> 0;
        case DYING -> 4;
        case STAGGER -> 2;
        case FINISHER -> 3;
        default -> 1;
    }; }

    @Override
    void setState(int phase)
    {
        // Phases 0 and 1 both map to WALK, so a call with either turns any other local state,
        // including THROW or FALLEN, into WALK.
        final JBossState jstate = switch (phase)
        {
            case 2 -> JBossState.STAGGER;
            case 3 -> JBossState.FINISHER;
            case 4 -> JBossState.DYING;
            default -> JBossState.WALK;
        };
        // The state is set only on a change, because setState resets stateTime.
        if (jstate != state) setState(jstate);
        // Any rock in flight is dropped on every call, even when the state is unchanged.
        rockInFlight = false;
    }

    /// ══════ TARGETS ══════
    @Override float getHealthRatio() { return getLimbHealthRatio(BODY); }
    @Override int getCorePart() { return BODY; }
    @Override float getPartHealthRatio(int part) { return getLimbHealthRatio(part); }
    @Override Vector3f getWeakPoint(Vector3f out) { return getHeadPos(out); }
    @Override float getHeight() { return 10f; }
    @Override int getAccentColor() { return COLOR_ICE; }
    @Override int getBodyColor() { return COLOR_BODY; }


    /// ══════ SERDES ══════
    @Override
    void writeState(org.example.portmap.PacketCodec.PacketWriter out)
    {
        // Field order must match readState exactly; throwLimb goes in bit 0, and bit 1 is set when
        // stompLimb is LEG_LEFT.
        out.writeInt(state.ordinal()).writeFloat(stateTime).writeVector(pos).writeFloat(yaw).writeFloat(speed)
            .writeInt(throwLimb | (stompLimb == LEG_LEFT ? 2 : 0)).writeVector(targetPos);
        // Health is sent as its ratio times 30000, which fits in a short; a live limb never sends
        // 0, so a sliver such as ratio 0.00001 becomes 1 and still counts as alive on the
        // receiving side.
        for (int i = 0; i < LIMB_SLOTS; i++) out.writeShort(limbHealth[i] <= 0 ? 0 : Math.max(1, (int) (getLimbHealthRatio(i) * 30000f)));
        out.writeBoolean(rockInFlight).writeVector(rockPos).writeVector(rockVel).writeInt(rockThrowCount).writeInt(stompCount).writeInt(rockLandCount);
    }

    @Override
    void readState(org.example.portmap.PacketCodec.PacketReader in, boolean first)
    {
        // first forces the full snap below, as if the boss had just appeared.
        if (first) active = false;
        final int stateIndex = in.readInt();
        final JBossState[] states = JBossState.values();
        // An out-of-range index keeps the current state.
        final JBossState snapState = stateIndex >= 0 && stateIndex < states.length ? states[stateIndex] : state;
        final float snapElapsed = in.readFloat();
        // The received position goes into lastPos; pos itself is only set from it on activation.
        in.readVector(this.lastPos);
        final float snapHeading = in.readFloat();
        this.speed = in.readFloat();
        final int snapLimb = in.readInt();
        in.readVector(this.targetPos);
        if (!active)
        {
            this.pos.set(this.lastPos);
            this.yaw = snapHeading;
            this.rig = null;
            this.prevActive = false;
            this.hidden = false;
            // With maximums of 1, the ratios read below serve directly as health, and
            // getLimbHealthRatio returns them unchanged.
            for (int i = 0; i < LIMB_SLOTS; i++) this.limbMaxHealth[i] = 1;
        }
        // 30000 reads as 1.0 and 0 stays 0, so isLimbAlive agrees with the sender.
        for (int i = 0; i < LIMB_SLOTS; i++) this.limbHealth[i] = in.readShort() / 30000f;
        this.rockInFlight = in.readBoolean();
        in.readVector(this.rockPos);
        in.readVector(this.rockVel);
        this.rockThrowCount = in.readInt();
        this.stompCount = in.readInt();
        this.rockLandCount = in.readInt();
        // On activation the prev counters are set equal to the received ones, so syncVisuals does
        // not replay old throws, stomps and impacts.
        if (!active) { prevRockThrow = rockThrowCount; prevStompCount = stompCount; prevRockLand = rockLandCount; }
        this.active = true;
        this.state = snapState;
        this.stateTime = snapElapsed;
        this.yaw = snapHeading;
        // Unpacks the two bits that writeState packed.
        this.throwLimb = snapLimb & 1;
        this.stompLimb = (snapLimb & 2) != 0 ? LEG_LEFT : LEG_RIGHT;
    }

    /// ══════ VISUALS & FX ══════
    private void syncVisuals()
    {
        // Intro effects fire on the tick where active changes from false to true.
        if (active && !prevActive) playIntroFx();
        prevActive = active;
        if (!active) return;
        if (state != prevState)
        {
            if (state == JBossState.FALLEN) playFallFx();
            if (state == JBossState.STAGGER) playStaggerFx();
        }
        prevState = state;
        // Checks the four limbs only, not the body, and calls breakLimb on the tick a limb first
        // reads as broken.
        for (int i = 0; i < LEG_RIGHT + 1; i++)
        {
            final boolean broken = !isLimbAlive(i);
            if (broken && !limbWasBroken[i]) breakLimb(i);
            limbWasBroken[i] = broken;
        }
        // Remote copies replay the events whose counters changed since the last frame.
        if (game.isRemote())
        {
            // Only the low 8 bits of each counter are compared.
            if ((rockThrowCount & 0xff) != (prevRockThrow & 0xff)) playRockThrowSound();
            if ((stompCount & 0xff) != (prevStompCount & 0xff)) stompFx();
            if ((rockLandCount & 0xff) != (prevRockLand & 0xff)) rockImpactFx();
        }
        prevRockThrow = rockThrowCount;
        prevStompCount = stompCount;
        prevRockLand = rockLandCount;
    }

    private void playIntroFx()
    {
        // Limbs already broken at activation are marked as such, and prevState is primed, so
        // syncVisuals plays no break or state effects for them.
        for (int i = 0; i < LIMB_SLOTS; i++) limbWasBroken[i] = !isLimbAlive(i);
        prevState = state;
        game.playSound(org.example.audio.Effects.SoundEvent.BOSS_ROAR, pos, 1f, 1f);
        game.bannerTitle = org.example.Localization.get(bossType.getNameKey());
        game.bannerSubtitle = org.example.Localization.get("banner.bossArrives");
        game.bannerTime = 3.2f;
        shake(pos, 2.2f, 90f);
        final Vector3f mouth = new Vector3f(pos).add(0, 0.5f, 0);
        game.debris.burst(mouth, 3.5f, 11f, 3, 40);
        game.particles.spawn(mouth.x, mouth.y, mouth.z, 60, 9f, 2.2f, 0.7f, 11905428, 0f, -1.5f);
    }

    private void playRockThrowSound()
    {
        final int limb = throwLimb;
        // The sound comes from the hand of throwLimb as last posed.
        game.playSound(org.example.audio.Effects.SoundEvent.ROCK_THROW, armHand[limb], 1f, 0.9f);
    }

    private void rockImpactFx()
    {
        game.debris.burst(new Vector3f(rockPos), 1.1f, 10f, 3, 18);
        game.particles.spawn(rockPos.x, rockPos.y, rockPos.z, 30, 8f, 1.4f, 0.55f, 12103064, 0f, -2f);
    }

    private void stompFx()
    {
        game.playSound(org.example.audio.Effects.SoundEvent.BOSS_STEP, targetPos, 1f, 0.7f);
        game.playSound(org.example.audio.Effects.SoundEvent.BOSS_FALL, targetPos, 0.6f, 1.3f);
        shake(targetPos, 2.4f, 60f);
        game.shakeAt(targetPos, 16f, 0.6f);
        game.debris.ring(targetPos, 11f, 14f);
        // 24 dust puffs at 15° steps on a circle of radius 2.5 around the stomp point.
        for (int i = 0; i < 24; i++)
        {
            final double ang = i * Math.PI / 12d;
            final float cx = targetPos.x + (float) Math.cos(ang) * 2.5f;
            final float cz = targetPos.z + (float) Math.sin(ang) * 2.5f;
            game.particles.spawn(cx, targetPos.y + 0.3f, cz, 3, 11f, 1.1f, 0.6f, 12760734, 0f, -1f);
        }
    }

    private void breakLimb(int part)
    {
        // Arms use their joint arrays at index part, legs use the leg arrays at part − 2; the hand
        // or foot is the limb's end.
        final Vector3f up = part < 2 ? armUpper[part] : legUpper[part - 2];
        final Vector3f low = part < 2 ? armLower[part] : legLower[part - 2];
        final Vector3f hand = part < 2 ? armHand[part] : legFoot[part - 2];
        game.playSound(org.example.audio.Effects.SoundEvent.LIMB_BREAK, low, 1f, 1f);
        shake(low, 1.4f, 70f);
        game.debris.burst(new Vector3f(up).lerp(low, 0.5f), 1.1f, 7f, 3, 14);
        game.debris.burst(new Vector3f(low).lerp(hand, 0.5f), 1f, 7f, 3, 14);
        game.debris.burst(new Vector3f(low), 0.8f, 6f, 18, 6);
        game.particles.spawn(low.x, low.y, low.z, 40, 9f, 1.6f, 0.5f, 11576720, 0f, -2f);
        game.particles.spawn(low.x, low.y, low.z, 24, 12f, 0.6f, 0.2f, 8057087, 1f, 0f);
        if (game.canShowPopups()) game.showPopup(org.example.Localization.get("popup.limbBroken"), false);
    }

    private void playFallFx()
    {
        game.playSound(org.example.audio.Effects.SoundEvent.BOSS_FALL, pos, 1f, 1f);
        shake(pos, 2.5f, 80f);
    }

    private void playStaggerFx()
    {
        game.playSound(org.example.audio.Effects.SoundEvent.BOSS_FALL, pos, 0.8f, 1.1f);
        game.playSound(org.example.audio.Effects.SoundEvent.BOSS_ROAR, pos, 0.8f, 1.15f);
        shake(pos, 2f, 80f);
        final Vector3f head = getHeadPos(new Vector3f());
        game.particles.spawn(head.x, head.y, head.z, 40, 10f, 0.8f, 0.3f, COLOR_ICE, 1f, 0f);
    }

    /// ══════ RENDER ══════
    @Override
    void tick(float dt)
    {
        if (!active) return;
        updateCommon(dt);
        // Remote copies advance the hitboxes and the rock themselves.
        if (game.isRemote())
        {
            integrate(dt);
            if (rockInFlight)
            {
                // Same gravity step as updateRock but with no collision test; landing and
                // detonation arrive through the snapshot.
                rockVel.y -= DEATH_RANGE * dt;
                rockPos.fma(dt, rockVel);
            }
            for (int i = 0; i < LIMB_SLOTS; i++) limbHitTimer[i] = Math.max(0f, limbHitTimer[i] - dt);
        }
        final TerrainProbe mineRig = new TerrainProbe(game.world);
        // turn rate for the gait
        final float driftY = dt > 0 ? (float) Math.IEEEremainder(yaw - prevHeading, 2 * Math.PI) / dt : 0f;
        prevHeading = yaw;
        forwardVec.set((float) Math.sin(yaw), 0, -(float) Math.cos(yaw));
        rightVec.set((float) Math.cos(yaw), 0, (float) Math.sin(yaw));
        // The rig is built here after spawnAt or reset cleared it, and its feet are planted at the
        // current position.
        if (rig == null)
        {
            rig = new org.example.cloth.GaitController(org.example.cloth.GaitController.GaitPattern.BIPED);
            for (int i = 0; i < 2; i++)
            {
                // Leg 0 sits on the −rightVec side and leg 1 on the +rightVec side, matching
                // LEG_LEFT + i.
                final float s = i == 0 ? -1f : 1f;
                final var leg = rig.legs[i];
                leg.hipOffset.set(s * 1.3f, 4.4f, 0);
                leg.footOffset.set(s * 1.55f, 0, 0);
                leg.reach = 4.8f;
            }
            rig.swayAmount = 1.1f;
            rig.backProbe = 0.7f;
            rig.forwardProbe = 0.8f;
            rig.reachSpeed = 0.9f;
            rig.stepClearance = 4f;
            rig.probeDepth = 6f;
            rig.maxRise = 3.2f;
            rig.maxDrop = 5f;
            rig.moveThreshold = 0.25f;
            rig.stepTime = 0.7f;
            rig.placeFeet(mineRig, pos, yaw);
            stepPlanted = new boolean[] {true, true};
        }
        final int liveLegs = countLiveLegs();
        final float speedRatio = Math.abs(speed);
        // Stride grows with speed: 0.28 at rest, 0.532 at the full 2.8.
        rig.strideLength = 0.28f + speedRatio * 0.09f;
        rig.dutyFactor = 0.64f;
        // with one leg left, the missing side takes shorter steps
        rig.legs[0].strideScale = liveLegs == 1 && !isLimbAlive(LEG_LEFT) ? 0.6f : 1f;
        rig.legs[1].strideScale = liveLegs == 1 && !isLimbAlive(LEG_RIGHT) ? 0.6f : 1f;
        // Ground velocity for the rig is forward times speed, with no sideways part.
        final Vector3f groundV = new Vector3f(forwardVec).mul(this.speed);
        rig.update(dt, mineRig, pos, yaw, groundV, driftY);
        gaitPhase = rig.phase;
        for (int i = 0; i < 2; i++)
        {
            final var leg = rig.legs[i];
            // only live legs shake the ground when they plant
            if (leg.planted && !stepPlanted[i] && isLimbAlive(2 + i) && state != JBossState.ARRIVE)
            {
                // Pitch differs slightly per leg, 0.95 for leg 0 and 1.05 for leg 1.
                game.playSound(org.example.audio.Effects.SoundEvent.BOSS_STEP, leg.footPos, 0.85f, 0.95f + 0.1f * i);
                shake(leg.footPos, 0.55f, 55f);
                game.particles.spawn(leg.footPos.x, leg.footPos.y + 0.2f, leg.footPos.z, 10, 4f, 1.1f, 0.5f, 12760734, 0f, -1f);
                game.debris.ring(leg.footPos, 3.5f, 5f);
            }
            stepPlanted[i] = leg.planted;
        }
        // updatePose must follow rig.update, since it reads the rig's new feet, phase and support
        // height.
        updatePose(dt, liveLegs);
        syncVisuals();
        bossAi.onStep(dt);
        pushOutOfBlocks();
    }

    private void updatePose(float dt, int liveLegs)
    {
        // Default stance with both legs; one leg adds a crouch and a roll whose sign depends on
        // the remaining leg, and no legs gives a crawl.
        float lean = 0.12f, crouch = 0, roll = 0;
        if (liveLegs == 1)
        {
            lean = 0.35f;
            crouch = 1.3f;
            roll = isLimbAlive(LEG_LEFT) ? 0.12f : -0.12f; // tilt depends on which leg remains
        }
        if (liveLegs == 0)
        {
            lean = 1.15f;
            crouch = 3.3f; // full crawl
        }
        float follow = 3.0f;
        // State poses replace the leg-based values, except FALLEN, which blends from them.
        switch (state)
        {
            case THROW -> {
                lean = stateTime < 0.5f ? 0.55f : (stateTime < THROW_END ? -0.12f : 0.4f);
            }
            case STOMP -> {
                if (stateTime < STOMP_HIT) roll = (stompLimb == LEG_RIGHT ? -0.15f : 0.15f) * Math.min(1f, stateTime * 2f);
            }
            case FALLEN -> {
                // prone stays 1 for 1.6 s, then falls linearly to 0 at 2.8 s; at 2.2 s it is 0.5.
                final float prone = stateTime < 1.6f ? 1f : Math.max(0f, 1f - (stateTime - 1.6f) / 1.2f);
                lean += (1.35f - lean) * prone;
                crouch += (3.5f - crouch) * prone;
                // A fast follow for the first 0.6 s makes the fall sudden, then a slow 2 for the
                // rise.
                follow = stateTime < 0.6f ? 7f : 2f;
            }
            case DYING -> {
                lean = 1.5f;
                crouch = 3.7f;
                roll = 0.35f;
                follow = 1.6f;
            }
            case STAGGER, FINISHER -> {
                // reel eases in over the first 0.7 s of the state.
                final float reel = ease(stateTime / 0.7f);
                lean = 0.12f + 0.62f * reel - knockback * 0.55f;
                crouch = 2.9f * reel;
                roll = 0.07f * (float) Math.sin(game.time * 1.7f);
                follow = 6f;
            }
        }
        // AI lunges and wind-ups override the lean only while the boss stands on at least one leg
        // and is neither staggered nor dying.
        if (!isStaggered() && state != JBossState.DYING && liveLegs > 0)
            if (bossAi.isLunging())   { lean = 0.75f; follow = 5f; }
            else if (bossAi.moveScale < 0.5f) { lean = 0.6f - bossAi.moveScale * 0.6f; follow = 9f; }
        // Frame-rate independent smoothing: at 60 frames per second with follow 3, alpha is about
        // 0.049 per frame.
        final float alpha = 1f - (float) Math.exp(-dt * follow);
        leanAngle += (lean - leanAngle) * alpha;
        crouchAmount += (crouch - crouchAmount) * alpha;
        rollAngle += (roll - rollAngle) * alpha;

        // gait sway and bob while walking
        final float sideSway = rig.walking ? (float) Math.sin(gaitPhase * Math.PI * 2) * 0.07f : 0f;
        // The bob dips by up to 0.3 following |cos| of the phase, twice per gait cycle.
        bobAmount = rig.walking ? -(float) Math.abs(Math.cos(gaitPhase * Math.PI * 2)) * 0.3f : 0f;
        // During ARRIVE the body starts 11 above its rest height and drops linearly to rest by
        // 2.56 s.
        final float fallT = state == JBossState.ARRIVE ? Math.max(0, 1f - stateTime / 2.5600002f) : 0f;
        final float idleBob = (float) Math.sin(game.time * 1.3f) * 0.08f;
        // with both legs, the body follows the ground under the stance foot
        final float carriedGround = liveLegs == 2
            ? rig.getSupportHeight(0.97f) : pos.y;
        // The support height is ignored when missing, more than 4 from pos.y, or during a lunge;
        // with fewer than two legs pos.y itself is used, giving zero offset.
        final float footTruth = Float.isNaN(carriedGround) || Math.abs(carriedGround - pos.y) > 4f || bossAi.isLunging()
            ? 0f : carriedGround - pos.y;
        // stepOffset eases toward that value at rate 8 but moves at most 0.12 per update.
        stepOffset += Math.clamp((footTruth - stepOffset) * (1f - (float) Math.exp(-dt * 8f)), -0.12f, 0.12f);

        // ARM_REACH − 0.25 gives the standing hip height, 4.15 above pos before crouch, bob and
        // the arrival drop; knockback shifts it along recoilDir.
        bodyPos.set(pos.x, pos.y + stepOffset + ARM_REACH - 0.25f - crouchAmount + bobAmount - fallT * 11f + idleBob,
            pos.z).fma(sideSway * 2f, rightVec).fma(knockback * 0.9f, recoilDir);
        // Torso tilts on both axes — pitch lean + roll
        final float trunkTwist = rollAngle + sideSway;
        upDir.set(0, (float) Math.cos(leanAngle), 0).fma((float) Math.sin(leanAngle), forwardVec)
            .fma((float) Math.sin(trunkTwist), rightVec).normalize();
        // The torso point is 3 up the tilted axis from the hips; the head is 1.7 further up and
        // moves forward as lean grows.
        torsoPos.set(bodyPos).fma(3f, upDir);
        headPos.set(torsoPos).fma(1.7f, upDir).fma(0.7f + leanAngle * 0.4f, forwardVec);
        for (int i = 0; i < 2; i++)
        {
            final float s = i == 0 ? -1f : 1f;
            // Shoulders sit 2.7 to each side and slightly down the body axis from the torso point;
            // hips sit 1.3 to each side of bodyPos.
            armUpper[i].set(torsoPos).fma(s * 2.7f, rightVec).fma(-0.3f, upDir);
            legUpper[i].set(bodyPos).fma(s * 1.3f, rightVec);
        }
        final float feetY = pos.y;
        for (int i = 0; i < 2; i++)
        {
            final Vector3f foot = legFoot[i].set(rig.legs[i].footPos);
            // When legless, freshly fallen, dying or staggered, each foot lies 3.8 behind its hip,
            // 0.8 out to its side, 0.6 above the ground.
            if (liveLegs == 0 || state == JBossState.FALLEN && stateTime < 1.6f ||
                    state == JBossState.DYING || isStaggered())
                // down on the ground: the foot rests behind the hip
                foot.set(legUpper[i]).fma(3.8f, forwardVec.negate(new Vector3f()))
                    .fma(i == 0 ? -0.8f : 0.8f, rightVec).y = feetY + 0.6f;
            if (state == JBossState.STOMP && LEG_LEFT + i == stompLimb)
            {
                // The stomping foot rises over the first 0.7125 s, and from 0.76 s curve lowers it
                // to reach 0 at STOMP_HIT; at 0.855 s curve is 0.5, and at full lift the foot is
                // 3.6 up and 1.2 forward.
                final float stampT = stateTime < STOMP_HIT ? ease(Math.min(1f, stateTime / 0.7125f)) : 0f;
                final float curve = stateTime > 0.76f ? (STOMP_HIT - stateTime) / 0.19f : 1f;
                final float strike = stampT * curve;
                foot.fma(strike * 1.2f, forwardVec).add(0, strike * 3.6f, 0);
            }
            solveIk(legUpper[i], foot, 2.4f, 2.4f, forwardVec, legLower[i], legFoot[i]);
        }
        for (int i = 0; i < 2; i++)
        {
            final float s = i == 0 ? -1f : 1f;
            // While the rig walks, the arms swing in opposite phase, up to 1.3 forward and back.
            final float swing = rig.walking ? (float) Math.sin(gaitPhase * Math.PI * 2 + (i == 0 ? 0 : Math.PI)) * 1.3f : 0f;
            final Vector3f hand = new Vector3f(armUpper[i]).fma(s * 0.9f, rightVec).fma(0.8f + swing, forwardVec).add(0, -4.3f, 0);
            // The branches below are tried in order and the first match wins; steerArm keeps
            // AI-driven reaches out of stagger, dying, throwing and the legless crawl.
            final boolean steerArm = !isStaggered() && state != JBossState.DYING && state != JBossState.THROW && liveLegs > 0;
            if (steerArm && bossAi.isLunging())
                hand.set(bossAi.lookTarget).fma(s * 1.9f, rightVec).add(0, 0.35f, 0);
            else if (steerArm && bossAi.moveScale < 0.45f && i == 1)
            { // right arm reaches forward
                // Only the right arm reaches out during an AI wind-up below 0.45, its hand rising
                // 2 per unit of moveScale.
                final float coil = bossAi.moveScale;
                hand.set(armUpper[i]).fma(3.9f, forwardVec).fma(-0.6f, rightVec)
                    .add(0, -0.4f + coil * 2f, 0);
            }
            else if (isStaggered() && (i == 0 || state == JBossState.FINISHER))
            { // braced on the ground
                hand.set(armUpper[i]).fma(3.1f, forwardVec).fma(s * 1.9f, rightVec);
                hand.y = feetY + 0.6f;
            }
            else if (liveLegs == 0 || state == JBossState.FALLEN && stateTime < 1.6f || state == JBossState.DYING)
            { // no legs to stand on: knuckles drag along the ground
                final float knuckleReach = liveLegs == 0 && state == JBossState.WALK
                    ? 2.6f + (float) Math.sin(gaitPhase * Math.PI * 2 +
                        i * Math.PI) * 1.4f : 2.8f;
                hand.set(armUpper[i]).fma(knuckleReach, forwardVec).fma(s * 1.6f, rightVec);
                hand.y = feetY + 0.6f;
            }
            // throwing arm: reach down, wind up over the shoulder, heave forward, then settle back
            else if (state == JBossState.THROW && i == throwLimb)
            {
                // The hand moves toward a point ahead and to its side near the ground for 0.5 s,
                // rises behind the shoulder until release at 1.35 s, heaves forward by 1.6 s, then
                // blends back to the default hand over 0.5 s.
                final float windup = stateTime;
                final Vector3f press = new Vector3f(pos).fma(3.2f, forwardVec).fma(s * 2.2f, rightVec).add(0, 0.7f, 0);
                final Vector3f cocked = new Vector3f(armUpper[i]).add(0, 3.6f, 0)
                    .fma(-1.6f, forwardVec).fma(s * 0.6f, rightVec);
                final Vector3f heaved = new Vector3f(armUpper[i]).fma(3.8f, forwardVec).add(0, 1.2f, 0);
                if (windup < 0.5f) hand.lerp(press, ease(windup / 0.5f));
                else if (windup < THROW_END) hand.set(press).lerp(cocked, ease((windup - 0.5f) / 0.75f));
                else if (windup < 1.6f) hand.set(cocked).lerp(heaved, ease((windup - THROW_END) / 0.25f));
                else hand.set(new Vector3f(heaved).lerp(hand, ease(Math.min(1f, (windup - THROW_END - 0.25f) / 0.5f))));
            }
            // arms spread out during the stomp
            else if (state == JBossState.STOMP && stateTime < 1.25f)
            {
                final float reach = ease(Math.min(1f, stateTime / 0.6f));
                hand.lerp(new Vector3f(armUpper[i]).fma(s * 2.6f, rightVec).add(0, 1.5f, 0), reach);
            }
            // Keeps every hand at least 0.5 above the feet level.
            hand.y = Math.max(hand.y, feetY + 0.5f);
            solveIk(armUpper[i], hand, 2.5f, 2.4f, new Vector3f(forwardVec).mul(-1).fma(s * 0.6f, rightVec).add(0, -0.3f, 0), armLower[i], armHand[i]);
        }
        // Hit volumes are rebuilt from this pose every tick.
        buildHitVolumes();
    }

    /// Staggered once the reel is past its first moment; always during the finisher.
    private boolean isStaggered() { return (state == JBossState.STAGGER || state == JBossState.FINISHER) && (stateTime > 0.3f || state == JBossState.FINISHER); }

    /// Rebuilds the hit volumes from the current pose; none while dying.
    private void buildHitVolumes()
    {
        // Volumes are cleared first, so dying leaves none and broken limbs add none.
        pointCount = 0;
        if (state == JBossState.DYING) return;
        addHitCapsule(bodyPos, torsoPos, 2.1f, 4);
        addHitSphere(headPos.x, headPos.y, headPos.z, 1.15f, 4, false);
        final Vector3f cross = getHeadPos(new Vector3f());
        // The flagged sphere at getHeadPos is one of the points getAimPoint can choose; the plain
        // head sphere is not flagged.
        addHitSphere(cross.x, cross.y, cross.z, 0.95f, 4, true);
        for (int i = 0; i < 2; i++)
        {
            if (isLimbAlive(i))
            {
                addHitCapsule(armUpper[i], armLower[i], 0.95f, i);
                addHitCapsule(armLower[i], armHand[i], 0.85f, i);
                final Vector3f fistTip = getArmTip(i, new Vector3f());
                addHitSphere(fistTip.x, fistTip.y, fistTip.z, 0.75f, i, true);
            }
            if (isLimbAlive(2 + i))
            {
                addHitCapsule(legUpper[i], legLower[i], 1.05f, 2 + i);
                addHitCapsule(legLower[i], legFoot[i], 0.95f, 2 + i);
                final Vector3f dustTip = getLegTip(i, new Vector3f());
                addHitSphere(dustTip.x, dustTip.y, dustTip.z, 0.75f, 2 + i, true);
            }
        }
    }

    /**
     * This point lies 0.9 down the body axis from torsoPos and 1.75 forward; it also serves as the
     * weak point, the drawn core and the anchor for one glow.
     */
    private Vector3f getHeadPos(Vector3f out) { return out.set(torsoPos).fma(-0.9f, upDir).fma(1.75f, forwardVec); }

    /**
     * Point 45% along the forearm, pushed 0.8 out to that arm's side.
     */
    private Vector3f getArmTip(int i, Vector3f out)
    { return out.set(armLower[i]).lerp(armHand[i], 0.45f).fma(i == 0 ? -0.8f : 0.8f, rightVec); }

    /**
     * Point 1 ahead of the knee and 0.2 up.
     */
    private Vector3f getLegTip(int i, Vector3f out)
    { return out.set(legLower[i]).fma(1f, forwardVec).add(0, 0.2f, 0); }

    // primitive helpers in body space
    private final Vector3f scratch = new Vector3f();

    /**
     * Scales the lean pitch in drawLocalBox: 1 for the body, 0.5 while the head boxes are drawn.
     */
    private float trailScale = 1f;
    private void drawLocalBox(Vector3f origin, float right, float up, float fwd,
                   float sx, float sy, float sz, float yaw, float roll, int color, float gray, float glow)
    {
        // Offsets are in the body frame: right along rightVec, up along the tilted upDir, fwd
        // along forwardVec.
        scratch.set(origin).fma(right, rightVec).fma(up, upDir).fma(fwd, forwardVec);
        // The box's own yaw is added to the boss yaw.
        drawBox(scratch.x, scratch.y, scratch.z, sx, sy, sz, this.yaw + yaw, -leanAngle * trailScale, roll, color, gray, glow, -1);
    }

    private void drawSegment(Vector3f from, Vector3f to, float t0, float t1, float thick, int color, float gray)
    {
        drawRod(new Vector3f(from).lerp(to, t0), new Vector3f(from).lerp(to, t1), thick, color, gray, -1);
    }

    @Override
    void render()
    {
        // Nothing is drawn before the first tick builds the rig.
        if (!active || rig == null) return;
        final int pass = -1;
        // The flash fades over 0.1 s of hit timer. flashTimer is weighted more strongly.
        final float flash = Math.min(1f, limbHitTimer[BODY] * 10f + flashTimer * 6f);
        drawRod(bodyPos, torsoPos, 3.9f, COLOR_BODY, flash, pass);
        drawRod(new Vector3f(bodyPos).fma(-0.6f, upDir), bodyPos, 3.2f, COLOR_SHADOW, flash, pass);
        // The s loops draw mirrored pairs, −1 on one side and +1 on the other.
        for (int s = -1; s <= 1; s += 2)
        {
            drawLocalBox(torsoPos, s * 0.95f, 0.45f, 1.85f, 1.7f, 1.2f, 0.5f, s * 0.08f, 0f, COLOR_TRIM, flash, 0f);
            drawLocalBox(bodyPos, s * 0.7f, 0.55f, 1.85f, 1.2f, 0.7f, 0.4f, 0f, 0f, COLOR_DARK, flash, 0f);
            drawLocalBox(bodyPos, s * 1.95f, 1.6f, 0.2f, 0.5f, 2.2f, 2.6f, 0f, 0f, COLOR_DARK, flash, 0f);
        }
        drawLocalBox(bodyPos, 0f, -0.55f, 1.5f, 2.6f, 1.3f, 0.6f, 0f, 0f, COLOR_DEEP, flash, 0f);
        drawLocalBox(bodyPos, 0f, -0.1f, 1f, 3.5f, 0.5f, 2.2f, 0f, 0f, COLOR_SHADOW, flash, 0f);
        drawRod(armUpper[0], armUpper[1], 2.1f, COLOR_BODY, flash, pass);
        drawRod(new Vector3f(armUpper[0]).fma(0.6f, upDir).fma(0.6f, rightVec),
            new Vector3f(armUpper[1]).fma(0.6f, upDir).fma(-0.6f, rightVec), 1.3f, COLOR_GLOW, 0f, pass);
        drawRod(new Vector3f(torsoPos).fma(0.8f, upDir), headPos, 1.9f, COLOR_SHADOW, flash, pass);
        for (int i = 0; i < 2; i++)
        {
            final float s = i == 0 ? -1f : 1f;
            final float armFlash = isLimbAlive(i) ? Math.min(1f, limbHitTimer[i] * 10f) : 0f;
            drawLocalBox(armUpper[i], s * 0.3f, 0.9f, 0f, 2.1f, 1.3f, 2.1f, 0f, s * -0.22f, COLOR_DARK, armFlash, 0f);
            drawLocalBox(armUpper[i], s * 0.25f, 1.6f, -0.1f, 1.7f, 0.3f, 1.7f, 0f, s * -0.22f, COLOR_GLOW, 0f, 0f);
            drawLocalBox(armUpper[i], s * 0.9f, 1.9f, -0.4f, 0.9f, 0.8f, 0.9f, 0.5f, s * -0.3f, COLOR_BODY, armFlash, 0f);
        }
        final Vector3f head = new Vector3f(headPos).add(0, 0.3f, 0);
        // Head boxes tilt with half the body lean; the scale returns to 1 after them.
        trailScale = 0.5f;
        drawBox(head.x, head.y, head.z, 2f, 1.7f, 1.9f, yaw, -leanAngle * 0.5f, 0f, COLOR_BODY, flash, 0f, pass);
        drawLocalBox(head, 0f, 0.5f, 0.95f, 2.2f, 0.45f, 0.5f, 0f, 0f, COLOR_DARK, flash, 0f);
        drawLocalBox(head, 0f, 0f, 1.08f, 0.42f, 0.6f, 0.4f, 0f, 0f, COLOR_TRIM, flash, 0f);
        drawLocalBox(head, 0f, -0.75f, 0.35f, 1.9f, 0.55f, 1.7f, 0f, 0f, COLOR_DARK, flash, 0f);
        drawLocalBox(head, 0f, -0.5f, 0.96f, 1.2f, 0.12f, 0.1f, 0f, 0f, COLOR_EMBER, 0f, 0.5f);
        drawLocalBox(head, 0f, -1.2f, 0.9f, 1.3f, 0.5f, 0.45f, 0f, 0f, COLOR_DARK, flash, 0f);
        drawLocalBox(head, 0f, -1.6f, 0.85f, 0.8f, 0.45f, 0.4f, 0f, 0f, COLOR_DEEP, flash, 0f);
        drawLocalBox(head, 0f, -1.95f, 0.82f, 0.4f, 0.35f, 0.35f, 0f, 0f, COLOR_GLOW, flash, 0f);
        drawLocalBox(head, 0f, 0.9f, -0.15f, 1.9f, 0.22f, 1.5f, 0f, 0f, COLOR_GLOW, 0f, 0f);
        drawLocalBox(head, 0f, 1.25f, -0.2f, 0.5f, 0.9f, 0.5f, 0.785f, 0f, COLOR_TRIM, flash, 0f);
        for (int s = -1; s <= 1; s += 2)
        {
            drawLocalBox(head, s * 0.45f, 0.15f, 0.93f, 0.55f, 0.36f, 0.14f, 0f, 0f, COLOR_SHADOW, 0f, 0f);
            drawLocalBox(head, s * 0.45f, 0.15f, 0.98f, 0.35f, 0.18f, 0.1f, 0f, 0f, COLOR_EMBER, 0f, 1f);
            drawLocalBox(head, s * 0.65f, 1.1f, -0.25f, 0.4f, 0.65f, 0.4f, 0.785f, s * -0.25f, COLOR_TRIM, flash, 0f);
            drawLocalBox(head, s * 0.55f, -1.1f, 0.9f, 0.3f, 0.6f, 0.3f, 0f, 0f, COLOR_GLOW, flash, 0f);
            drawLocalBox(head, s * 1.05f, 0.1f, 0.1f, 0.2f, 0.6f, 0.5f, 0f, 0f, COLOR_DARK, flash, 0f);
        }
        trailScale = 1f;
        // boulders on the back
        for (int i = 0; i < 3; i++)
        {
            final Vector3f boulder = new Vector3f(torsoPos).fma(-1.6f, forwardVec).fma((i - 1) * 1.3f, rightVec).fma(-0.4f * i, upDir);
            drawBox(boulder.x, boulder.y, boulder.z, 1.2f, 1.1f, 1f, yaw + i, 0.3f * i, 0f, COLOR_SHADOW, 0f, 0f, pass);
            drawBox(boulder.x, boulder.y + 0.6f, boulder.z, 0.9f, 0.2f, 0.8f, yaw + i, 0.3f * i, 0f, COLOR_GLOW, 0f, 0f, pass);
        }
        // The ice spikes on the back are skipped in the shadow pass, as are the rock and the
        // target marker below.
        if (!shadowPass)
        {
            for (int i = 0; i < 3; i++)
                drawLocalBox(torsoPos, (i - 1) * 0.5f, 0.9f + (i & 1) * 0.3f, -2f, 0.3f, 1.1f - (i & 1) * 0.3f, 0.3f, 0.785f,
                    (i - 1) * 0.35f, COLOR_ICE, 0f, 0.6f);
        }
        // Pulse swings between 0.5 and 1 with game time.
        final float pulse = 0.75f + 0.25f * (float) Math.sin(game.time * 4f);
        final Vector3f core = getHeadPos(new Vector3f());
        if (isStaggered() && !shadowPass)
        {
            // While staggered the core switches colour every 1/6 s and throbs in size.
            final int color = (int) (game.time * 6f) % 2 == 0 ? 16752688 : COLOR_ICE;
            drawCore(core, 1.6f + 0.35f * (float) Math.sin(game.time * 9f), 1.4f, 0f, color);
            drawBox(core.x, core.y, core.z, 1.1f, 1.1f, 0.4f, yaw, 0f, 0f, color, 0f, 1.6f, pass);
        }
        else
            drawCore(core, 1.1f, pulse, limbHitTimer[BODY], COLOR_ICE);
        for (int i = 0; i < 2; i++)
        {
            if (isLimbAlive(i))
            {
                final float hit = Math.min(1f, limbHitTimer[i] * 10f);
                drawRod(armUpper[i], armLower[i], 1.6f, COLOR_BODY, hit, pass);
                drawRod(armLower[i], armHand[i], 1.45f, COLOR_BODY, hit, pass);
                drawSegment(armUpper[i], armLower[i], 0.35f, 0.55f, 1.8f, COLOR_DARK, hit);
                drawSegment(armLower[i], armHand[i], 0.55f, 0.85f, 1.7f, COLOR_DARK, hit);
                drawBox(armLower[i].x, armLower[i].y, armLower[i].z, 1.6f, 1.5f, 1.6f, yaw + 0.4f, 0.3f, 0f, COLOR_DARK, hit, 0f, pass);
                drawBox(armHand[i].x, armHand[i].y, armHand[i].z, 1.4f, 1.3f, 1.5f, yaw, 0f, 0f, COLOR_SHADOW, hit, 0f, pass);
                for (int k = 0; k < 4; k++)
                {
                    final Vector3f knuckle = new Vector3f(armHand[i]).fma(0.8f, forwardVec).fma((k - 1.5f) * 0.34f, rightVec)
                        .add(0, 0.2f, 0);
                    drawBox(knuckle.x, knuckle.y, knuckle.z, 0.3f, 0.42f, 0.34f, yaw, 0f, 0f, COLOR_BODY, hit, 0f, pass);
                }
                final Vector3f thumb = new Vector3f(armHand[i]).fma(i == 0 ? 0.75f : -0.75f, rightVec).fma(0.35f, forwardVec)
                    .add(0, -0.1f, 0);
                drawBox(thumb.x, thumb.y, thumb.z, 0.36f, 0.5f, 0.5f, yaw, 0f, 0f, COLOR_BODY, hit, 0f, pass);
                drawCore(getArmTip(i, new Vector3f()), 0.8f, pulse, limbHitTimer[i], COLOR_ICE);
            }
            else
                drawStump(armUpper[i], armLower[i]);
            if (isLimbAlive(2 + i))
            {
                final float hit = Math.min(1f, limbHitTimer[2 + i] * 10f);
                drawRod(legUpper[i], legLower[i], 1.8f, COLOR_BODY, hit, pass);
                drawRod(legLower[i], legFoot[i], 1.6f, COLOR_BODY, hit, pass);
                drawSegment(legLower[i], legFoot[i], 0.6f, 0.85f, 1.85f, COLOR_DARK, hit);
                final Vector3f knee = new Vector3f(legLower[i]).fma(0.5f, forwardVec);
                drawBox(knee.x, knee.y, knee.z, 1.5f, 1.4f, 1.2f, yaw, 0.2f, 0f, COLOR_DARK, hit, 0f, pass);
                drawBox(legFoot[i].x, legFoot[i].y + 0.35f, legFoot[i].z, 1.7f, 0.7f, 2.4f, yaw, 0f, 0f, COLOR_SHADOW, hit, 0f, pass);
                for (int k = 0; k < 3; k++)
                {
                    final Vector3f toe = new Vector3f(legFoot[i]).fma(1.35f, forwardVec).fma((k - 1) * 0.55f, rightVec)
                        .add(0, 0.25f, 0);
                    drawBox(toe.x, toe.y, toe.z, 0.45f, 0.5f, 0.45f, yaw, 0f, 0f, COLOR_BODY, hit, 0f, pass);
                }
                drawCore(getLegTip(i, new Vector3f()), 0.8f, pulse, limbHitTimer[2 + i], COLOR_ICE);
            }
            else
                drawStump(legUpper[i], legLower[i]);
        }
        // the rock, in flight or in the throwing hand
        Vector3f rock = null;
        // In flight the real rock is drawn; from 0.4 s until release a rock sits 0.9 above the
        // throwing hand.
        if (rockInFlight) rock = rockPos;
        else if (state == JBossState.THROW && stateTime > 0.4f && stateTime < THROW_END && isLimbAlive(throwLimb))
            rock = new Vector3f(armHand[throwLimb]).add(0, 0.9f, 0);
        if (rock != null && !shadowPass)
        {
            // Spins fast in flight and slowly in the hand.
            final float spin = game.time * (rockInFlight ? 5f : 0.5f);
            drawBox(rock.x, rock.y, rock.z, 2f, 1.8f, 1.9f, spin, spin * 0.7f, 0f, COLOR_SHADOW, 0f, 0f, pass);
            drawBox(rock.x, rock.y + 0.3f, rock.z, 1.4f, 1.6f, 1.4f, spin + 0.8f, 0.3f, 0.2f, COLOR_BODY, 0f, 0f, pass);
        }
        // target marker while winding up
        if (state == JBossState.THROW && stateTime < 1.5500001f && !shadowPass)
        {
            final org.example.render.ShapeBatch shapes = game.shapes;
            final float ground = game.terrain.groundY(targetPos.x, targetPos.y + 1f, targetPos.z);
            // The marker radius shrinks from 3.2 to 2.4 as t reaches 1 at release, and the ring
            // stays drawn until 1.55 s.
            final float t = Math.min(1f, stateTime / THROW_END);
            for (int i = 0; i < 16; i++)
            {
                // 16 boxes 22.5° apart, turning with game time.
                final double ang = i * Math.PI / 8d + game.time;
                final float r = 3.2f - t * 0.8f;
                shapes.box(targetPos.x + (float) Math.cos(ang) * r, ground + 0.1f, targetPos.z + (float) Math.sin(ang) * r, 0.35f, 0.12f,
                    0.35f, (float) ang, 1f, 0.45f, 0.2f, 0.6f + t);
            }
        }
    }

    private void drawRod(Vector3f from, Vector3f to, float thick, int color, float gray, int pass)
    {
        // Same thickness at both ends; the extra shade argument is 0.3 × gray.
        drawCapsule(from, to, thick, thick, color, gray, gray * 0.3f, pass);
    }

    private void drawCore(Vector3f at, float size, float pulse, float hitTimer, int color)
    {
        // A hit adds up to 1 to the pulse, fading over the 0.1 s hit timer.
        drawGlow(at, size, pulse + Math.min(1f, hitTimer * 10f), color);
    }

    private void drawStump(Vector3f from, Vector3f to)
    {
        // A broken limb shows only its first 30%, capped by a glowing box at the cut.
        final Vector3f end = new Vector3f(from).lerp(to, 0.3f);
        drawRod(from, end, 1.7f, COLOR_SHADOW, 0f, -1);
        drawBox(end.x, end.y, end.z, 1.1f, 0.3f, 1.1f, yaw, 0f, 0f, COLOR_ICE, 0f, 0.8f, -1);
    }

    @Override
    void renderGlow()
    {
        // Unlike render, this also stops while hidden.
        if (!active || rig == null || hidden) return;
        final Vector3f heart = getHeadPos(new Vector3f()).fma(3f, forwardVec);
        org.example.render.SparkField.queueTintedPoint(heart.x, heart.y, heart.z, 6f, COLOR_ICE, 1.1f);
        org.example.render.SparkField.queueTintedPoint(headPos.x, headPos.y + 0.4f, headPos.z, 6f, COLOR_EMBER, 1.4f);
        if (rockInFlight) org.example.render.SparkField.queueTintedPoint(rockPos.x, rockPos.y, rockPos.z, 5f, 16767136, 1f);
    }

    /// Nearest flagged hit volume to the given point (only AIM_PART's while that limb lives); the torso if none.
    @Override
    Vector3f getAimPoint(Vector3f fallback)
    {
        Vector3f bestP = null; float bestD = Float.MAX_VALUE;
        // Only flagged volumes are candidates: the weak point and the tips of live limbs.
        for (int j = 0; j < pointCount; j++) if (hitFlag[j])
        {
            // With AIM_PART set to a live part, other parts' points are skipped; once that part
            // breaks the filter lapses and every flagged point counts.
            if (AIM_PART >= 0 && isLimbAlive(AIM_PART) && hitPart[j] != AIM_PART) continue;
            final float d = fallback.distance(hitX[j], hitY[j], hitZ[j]);
            if (d < bestD) { bestD=d; bestP = new Vector3f(hitX[j], hitY[j], hitZ[j]); }
        }
        return bestP != null ? bestP : new Vector3f(torsoPos);
    }

    @Override
    String describe()
    {
        if (!active) return "-";
        // Prints the state, stateTime and position to two decimals, then the five health values in
        // part order, rounded; Locale.ROOT keeps the decimal separator fixed.
        final StringBuilder s = new StringBuilder(String.format(Locale.ROOT, "%s %.2f %.2f,%.2f,%.2f", state, stateTime, pos.x, pos.y, pos.z));
        for (int i = 0; i < LIMB_SLOTS; i++) s.append(String.format(Locale.ROOT, " %.0f", limbHealth[i]));
        return s.toString();
    }

    @Override
    String getName()
    {
        return org.example.Localization.translate("boss.name.jotunn");
    }
}
