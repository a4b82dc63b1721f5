/*
 * Simulates a single player body in a block world and keeps all of its movement state in fields
 * that other code reads and writes between ticks. Each call to tick clears the one-tick event
 * fields, counts down the timers and reads input. It then starts at most one of each action (roll,
 * dash, slam, charged jump, jump variant) and advances the body in small substeps, each applying
 * forces and then axis-by-axis collision. Wall running, ledge climbing and camera stride effects
 * come after the substeps. While a death view or a mantle is running, it takes over the tick and
 * returns early.
 */
package org.example.hud;

import java.util.ArrayList;
import java.util.List;

import org.example.audio.Effects;
import org.example.terrain.TileTypes;
import org.example.terrain.World;
import org.joml.Vector3f;

/**
 * The collision box is 0.6 wide and centred on position, which marks the feet, with its height
 * held in a private field. The code treats a block index times 0.5 as a block edge. Static fields
 * apply to every instance at once.
 */
public final class PlayerController {
    static final float HALF_WIDTH = 0.3f;
    static final float PLAYER_HEIGHT = 1.8f;
    static final float UNIT = 1.0f;
    static final float EYE_HEIGHT = 1.62f;
    static final float CROUCH_HEIGHT = 0.8f;
    static final float RUN_SPEED = 13.5f;
    static final float SLOW_SPEED = 5.0f;
    static final float ORBIT_RADIUS = 16.0f;
    static final float CHARGE_SPEED_LIMIT = 7.0f;
    static final float STEP_LENGTH = 4.0f;
    static final float AIR_SPEED = 1.4f;
    static final float ROLL_SPEED = 12.0f;
    static final float GRAVITY = 32.0f;
    static final float JUMP_BOOST = 11.0f;
    static final float JUMP_SPEED = 10.2f;
    static final float DASH_SPEED = 27.0f;
    static final float STAMINA_RECHARGE = 1.1f;
    static final float ROLL_HOP = 5.5f;
    static final float WALL_PUSH = 0.55f;
    static final float MAX_SPEED = 50.0f;
    static final float SPRINT_SCALE = 1.05f;
    static final float GROUND_FRICTION = 0.55f;
    static final float SHORT_SPEED = 5.0f;
    static final float JUMP_CAP = 40.0f;
    static final float SNEAK_HEIGHT = 0.8f;
    /**
     * Each entry is {x, y, z, tile id} for a block that collectCollisions removed during this
     * tick. The list is cleared at the start of every tick.
     */
    public final List<int[]> brokenBlocks = new ArrayList<>();
    /**
     * The downward speed at touchdown if the body landed this tick, otherwise 0.
     */
    public float landingSpeed;
    /**
     * The drop from the highest point since leaving the ground (lastGroundY) to the landing
     * height. It is set only on the tick of a landing.
     */
    public float fallDistance;
    /**
     * Follows the feet while grounded, swimming or roped. While airborne it only rises, so it
     * holds the peak of the jump.
     */
    private float lastGroundY;
    /**
     * Set for one tick each time strideDistance crosses a multiple of π while moving faster than 3
     * on the ground or wall running.
     */
    public boolean stepped;
    public boolean landedCrouched;
    public boolean crouching;
    private int stepIndex;
    /**
     * Scales the walking target speed, the roll's upper base speed and the wall-run speed cap.
     * Unlike speedMultiplier, it is not shared between instances.
     */
    public float moveScale = 1.0f;
    public float gravityScale = 1.0f;
    /**
     * Multiplies normal gravity and the slope pull in steerVelocity for every instance.
     */
    public static float dragScale = 1.0f;
    public static float speedMultiplier = 1.0f;
    /**
     * When positive, a landing at more than 6 units/s sets the upward speed to the impact speed
     * times this factor, which bounces the body. At 0 a landing just stops the fall.
     */
    public static float fallDamageScale = 0.0f;
    /**
     * Heights below this count as submerged. The head or eye check treats them the same as being
     * inside a block.
     */
    public static float lowestY = Float.NEGATIVE_INFINITY;
    /**
     * Runs from 0 to 1 over 0.8 s while crouched and nearly still on the ground. It is spent when
     * crouch is released.
     */
    public float chargeTime;
    /**
     * While positive, gravity is cut to 72% and releasing jump does not cut the ascent. A charged
     * jump sets it.
     */
    public float postJumpTimer;
    public boolean jumpCharged;
    public boolean chargeReady;
    public boolean chargeStarted;
    public float airTime;
    public float sinceRoll = 1.0f;
    public float sinceJump = 1.0f;
    public float animBlend;
    /**
     * Set to 1 by most jumps and dashes, and to 0.6 by a wall kick. It decays by 2.5 per second,
     * down to 0.
     */
    public float controlFactor;
    public boolean wallJumping;
    /**
     * Jumps set flag bits on it: 4 for a ground jump, 8 for an air or climb jump, 16 for a charged
     * jump.
     */
    final CameraDelta animator = new CameraDelta();
    /**
     * Only launchTo sets this to true. While it is false, forward input in the air turns the
     * velocity toward the input in updateMovement.
     */
    public boolean canDash;
    public final Vector3f position = new Vector3f();
    public final Vector3f velocity = new Vector3f();
    public static final int DASH_LIMIT = 2;
    public static final float RUN_MIN_SPEED = 7.5f;
    public static final float SLIDE_HEIGHT = 1.3f;
    public static final float BOUNCE_MAX_SPEED = 14.5f;
    public static final float LUNGE_SPEED = 9.5f;
    public static final float LUNGE_HIT_DISTANCE = 4.5f;
    public static final float LUNGE_JUMP_Y = 10.5f;
    public static final float LEDGE_TIME = 0.45f;
    public static final float ROLL_DURATION = 0.45f;
    public static final float ROLL_ANGLE = 0.25f;
    public static final float SLIDE_SPEED = 0.8f;
    public static final float STEP_HEIGHT = 1.85f;
    public static final float WALL_BOUNCE = 3.0f;
    public static final float RUN_JUMP_SPEED = 9.0f;
    public static final float JUMP_LIMIT = 5.0f;
    public static final float DASH_COOLDOWN = 0.2f;
    public static final int LEAP_INDEX = 1;
    /**
     * rollTimer and rollLength drive the death view (see beginDeathView), not the ground roll,
     * which uses rollTimeLeft.
     */
    public float rollTimer;
    public float rollLength;
    public static final boolean DEBUG_ROLL_TEST;
    static final boolean DEBUG_ROLL_LOG;
    /**
     * The death view's high start point (rollFrom) and its landing point (rollTo).
     */
    public final Vector3f rollFrom = new Vector3f();
    public final Vector3f rollTo = new Vector3f();
    public boolean rollLanded;
    static final float CAMERA_DISTANCE = 3.2f;
    static final float ROLL_ARC_LIMIT = 1.25f;
    static final float ROLL_HOP_HEIGHT = 55.0f;
    static final float ROLL_LIFT = 16.0f;
    public float yaw;
    public float pitch;
    public boolean onGround;
    public boolean sliding;
    /**
     * Crouched: the body is 1.0 tall instead of 1.8.
     */
    public boolean crouchedDown;
    /**
     * Recomputed each tick from a point 0.8 above the feet. When set, it switches updateMovement
     * to the damped swimming branch and blocks most actions.
     */
    public boolean headBlocked;
    public boolean inBlock;
    /**
     * Crouching on a surface accepted by isLadderAt. In the air it keeps its last value, so the
     * lock lasts through a hop until the body lands elsewhere. While it holds, ground movement
     * goes through steerVelocity.
     */
    public boolean crouchLocked;
    public float health = 100.0f;
    /**
     * Fractional: it refills at one charge per 1.1 s up to maxDashes, and each dash needs a whole
     * charge.
     */
    public float dashCharges = 2.0f;
    /**
     * Set to 0.2 by a dash and counted down past zero. Gravity is a quarter while it is positive,
     * and canReleaseSpeed reads it until it reaches -0.15.
     */
    public float dashTimer;
    static final float FORWARD_SPEED = 8.0f;
    public float invulnerableTime;
    /**
     * When true, a dash press while nearly still on the ground with no move input sets
     * dashCancelled instead of dashing.
     */
    public boolean rollDashAllowed;
    /**
     * Forces one dash attempt on the next tick, even over the cancel rule, and is cleared every
     * tick.
     */
    public boolean dashCancelled;
    public boolean dashBuffered;
    public float maxHealth = 100.0f;
    /**
     * Above 1, diving adds a forward push in the look direction.
     */
    public float slamScale = 1.0f;
    public float rollBoost = 1.0f;
    /**
     * Every refill sets jumpsLeft to 1 + extraJumps.
     */
    public int extraJumps;
    public boolean hasDoubleDive;
    /**
     * Counts down the 0.45 s ground roll. Leaving the ground, a blocked head, a rope, a ladder
     * crouch, a dash or a jump ends it early.
     */
    public float rollTimeLeft;
    public float rollCooldown;
    public final Vector3f rollDirection = new Vector3f();
    /**
     * Read only by the roll test output.
     */
    private final Vector3f rollStartPos = new Vector3f();
    public boolean rollStarted;
    public int maxDashes = 2;
    public boolean canDive;
    public boolean diving;
    public float eyeHeight = 1.62f;
    /**
     * Goes negative when a step-up or push-out lifts the body, so the eye lags behind, and decays
     * back toward 0 in updateStride.
     */
    public float cameraSink;
    /**
     * landingBob is the position of a spring and landingBounce (the private field below) its
     * velocity. Landings kick the velocity, and getEyePosition subtracts the position.
     */
    public float landingBob;
    public float strideDistance;
    private float landingBounce;
    /**
     * Climb-jump charges that can be used when no air jumps are left. The count is refilled to 1
     * on the ground, while wall running, roped or swimming.
     */
    private int wallJumps;

    static {
        // Setting the roll test property also turns on the roll log.
        boolean rollTest = Boolean.getBoolean("cragnarok.rollTest");
        DEBUG_ROLL_TEST = rollTest;
        DEBUG_ROLL_LOG = rollTest || Boolean.getBoolean("cragnarok.rollLog");
    }

    /**
     * Index 0 is +x, 1 is -x, 2 is +z and 3 is -z. moveAndCollide records blocked sides in
     * lastBlockedDir with the same indices.
     */
    public static final int[] DIR_X = {1, -1, 0, 0};
    public static final int[] DIR_Z = {0, 0, 1, -1};
    public boolean lunging;
    public boolean mantling;
    /**
     * The wall side of a running wall run, also reused as the exit direction of a mantle. -1 means
     * none.
     */
    public int lungeDir = -1;
    public float lungeTime;
    public float mantleTime;
    public float mantleDuration = 1.0f;
    /**
     * Eases toward ±0.16 by which side the running wall is on, and toward 0 otherwise.
     */
    public float tilt;
    public boolean bounced;
    public boolean lungeStarted;
    public boolean mantleStarted;
    /**
     * Reset only by a wall kick, so it measures the time since the last kick. Starting at 9 lets
     * air turning work from the first tick.
     */
    public float groundTimer = 9.0f;
    /**
     * A rope is attached (see startPull) and applyPull runs every substep. When pulling is also
     * set, the rope reels in.
     */
    public boolean knockedBack;
    public boolean pulling;
    public final Vector3f pullTarget = new Vector3f();
    /**
     * The rope's current length. It only shrinks, either to the current distance or by reeling.
     */
    public float pullLength;
    static final float PUSH_ACCEL = 9.0f;
    static final float SPEED_LIMIT_A = 30.0f;
    static final float SPEED_LIMIT_B = 48.0f;
    static final float SLAM_SPEED = 30.0f;
    /**
     * When hasLookTarget is set, getAimDirection returns this vector instead of the yaw and pitch
     * direction.
     */
    public final Vector3f lookTarget = new Vector3f();
    public boolean hasLookTarget;
    static final float MIN_DRAG = 0.9f;
    static final float MAX_ROLL = 29.0f;
    static final float ROLL_DRAG = 0.85f;
    static final float CLIMB_HEIGHT = 10.0f;
    private static final float MAX_TURN_RATE = 3.0f;
    private float strafe;
    private float forwardInput;
    /**
     * Stays positive for 0.2 s after a roll press, so a roll pressed just before it becomes
     * allowed still starts.
     */
    private float rollBuffer;
    /**
     * The roll's speed decays from rollPeakSpeed to rollMinSpeed (see updateRollVelocity).
     */
    private float rollMinSpeed;
    private float rollPeakSpeed;
    /**
     * Set to 0.2 s after a wall kick, and no new wall kick can start while it is positive.
     */
    private float wallBounceTimer;
    private float timeSinceLunge = 9.0f;
    /**
     * The time without a wall within 0.6 during a wall run. More than 0.08 s ends the run.
     */
    private float lungeHoldTime;
    private float mantleSpeed;
    /**
     * The horizontal speed sampled near the start of the tick, before any action changes it.
     * tryLedgeClimb uses it for the exit speed.
     */
    float speed;
    private int lastLungeDir = -1;
    /**
     * The side blocked by the last horizontal collision this tick, or -1. It triggers a ledge
     * climb attempt after the substeps.
     */
    private int lastBlockedDir = -1;
    private final Vector3f mantleFrom = new Vector3f();
    private final Vector3f mantleTo = new Vector3f();
    private float height = PLAYER_HEIGHT;
    /**
     * Reused as the cooldown for the slide's speed boost. It is set to 0.9 s on each boost.
     */
    private float slamCooldown;
    /**
     * Set to 0.18 s on a jump press, so a press just before landing still jumps.
     */
    private float jumpBuffer;
    /**
     * Set to 0.12 s while grounded and on leaving the ground, so a jump just after running off an
     * edge still counts as a ground jump.
     */
    private float coyoteTimer;
    /**
     * Time spent on the ground, reset to 0 in the air. During the first 0.05 s after landing,
     * holding jump skips ground drag, so repeated hops keep their speed.
     */
    private float idleTime;
    private int jumpsLeft;
    /**
     * True during a held ground jump. Releasing jump while it is set cuts the ascent.
     */
    private boolean variableJump;
    /**
     * The normalized horizontal move direction from input and yaw, or zero without input.
     */
    private final Vector3f inputDir = new Vector3f();
    private boolean movingForward;

    /**
     * Measures the rope from a point 1 above the feet, starting its length at the current
     * distance, and refills air jumps. Reeling is not turned on here.
     */
    public void startPull(float x, float y, float z) {
        this.knockedBack = true;
        this.pullTarget.set(x, y, z);
        this.pullLength = this.pullTarget.distance(this.position.x, this.position.y + 1.0f, this.position.z);
        this.jumpsLeft = 1 + this.extraJumps;
        this.sliding = false;
        this.canDash = false;
        clearLungeState();
    }

    public void stopPull() {
        this.knockedBack = false;
        this.pulling = false;
    }

    /**
     * Replaces the velocity outright rather than adding to it. launched stays true until the next
     * tick starts, and this is the only place canDash becomes true.
     */
    public void launchTo(float x, float y, float z) {
        this.velocity.set(x, y, z);
        this.launched = true;
        resetAbilities();
        clearLungeState();
        this.jumpsLeft = 1 + this.extraJumps;
        this.variableJump = false;
        this.crouching = false;
        this.sinceJump = 0.0f;
        this.controlFactor = 1.0f;
        this.canDash = true;
    }

    /**
     * With onGround and coyoteTimer cleared, the next tick treats the body as airborne and allows
     * no ground jump.
     */
    public void resetAbilities() {
        this.onGround = false;
        this.sliding = false;
        this.coyoteTimer = 0.0f;
    }

    /**
     * Runs every substep while a rope is attached. It pulls toward the anchor, holds the rope taut
     * and caps the speed at SPEED_LIMIT_A.
     */
    private void applyPull(float dt) {
        float originX = this.position.x;
        float originY = this.position.y + 1.0f;
        float originZ = this.position.z;
        float dx = this.pullTarget.x - originX;
        float dy = this.pullTarget.y - originY;
        float dz = this.pullTarget.z - originZ;
        float distance = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Within 1.2 of the anchor the rope does nothing, which also keeps the division below away
        // from tiny distances.
        if (distance < 1.2f) {
            return;
        }
        float dirX = dx / distance;
        float dirY = dy / distance;
        float dirZ = dz / distance;
        // Reeling shortens the rope by 22 per second down to 1.5 and adds 55 units/s² toward the
        // anchor.
        if (this.pulling) {
            this.pullLength = Math.max(1.5f, this.pullLength - 22.0f * dt);
            this.velocity.add(dirX * 55.0f * dt, dirY * 55.0f * dt, dirZ * 55.0f * dt);
        }
        // The rope length never exceeds the current distance, so after the body swings closer it
        // stays taut at the shorter length.
        this.pullLength = Math.min(this.pullLength, distance);
        // A steady 9 units/s² draw toward the anchor, applied with or without reeling.
        this.velocity.add(dirX * PUSH_ACCEL * dt, dirY * PUSH_ACCEL * dt, dirZ * PUSH_ACCEL * dt);
        // along is the velocity component toward the anchor. It is negative when the body moves
        // away.
        float along = this.velocity.x * dirX + this.velocity.y * dirY + this.velocity.z * dirZ;
        // At full rope length, remove the velocity component pointing away from the anchor.
        if (distance >= this.pullLength - 0.05f && along < 0.0f) {
            this.velocity.x -= dirX * along;
            this.velocity.y -= dirY * along;
            this.velocity.z -= dirZ * along;
        }
        // A stretched rope pulls back like a spring. For example, 2 units past its length at a
        // substep of 0.00625 s adds 2 × 25 × 0.00625 ≈ 0.31 toward the anchor.
        if (distance > this.pullLength) {
            float stretch = (distance - this.pullLength) * 25.0f * dt;
            this.velocity.add(dirX * stretch, dirY * stretch, dirZ * stretch);
        }
        // With the anchor clearly above (direction y over 0.3) and the body moving toward it or
        // reeling, the body is lifted off the ground so ground friction stops applying.
        if (dirY > 0.3f && this.onGround && (along > 0.0f || this.pulling)) {
            this.onGround = false;
        }
        // Caps the total speed, vertical included, at 30.
        float length = this.velocity.length();
        if (length > SPEED_LIMIT_A) {
            this.velocity.mul(SPEED_LIMIT_A / length);
        }
    }

    /**
     * Full respawn. It restores health and dash charges and drops every roll, crouch, mantle,
     * lunge and pull state.
     */
    public void resetTo(float x, float y, float z) {
        this.position.set(x, y, z);
        this.velocity.zero();
        this.health = this.maxHealth;
        this.dashCharges = this.maxDashes;
        this.crouchLocked = false;
        this.crouching = false;
        this.crouchedDown = false;
        this.sliding = false;
        this.rollBuffer = 0.0f;
        this.rollCooldown = 0.0f;
        this.rollTimeLeft = 0.0f;
        clearLungeState();
        this.height = PLAYER_HEIGHT;
        this.eyeHeight = EYE_HEIGHT;
        this.postJumpTimer = 0.0f;
        this.chargeTime = 0.0f;
        this.cameraSink = 0.0f;
        this.landingBounce = 0.0f;
        this.landingBob = 0.0f;
        this.canDash = false;
        // Clearing rollTimer ends any death view, so the next tick runs normal movement.
        this.rollTimer = 0.0f;
        this.rollLanded = false;
        stopPull();
    }

    /**
     * Reports the death view, not the ground roll (see getRollProgress for that).
     */
    public boolean isRolling() {
        return this.rollTimer > 0.0f;
    }

    /**
     * During the death view the camera stays on the landing point while the body falls from above.
     */
    public Vector3f getCameraPosition() {
        return isRolling() ? this.rollTo : this.position;
    }

    /**
     * Sets up a fall from 55 above the current point along a diagonal that the world raycast finds
     * clear. For the given duration, tick does nothing but this fall.
     */
    public void beginDeathView(World world, float duration) {
        this.rollTo.set(this.position);
        float offsetX = 0.0f;
        float offsetZ = 0.0f;
        // Try directions behind the view, alternating sides, until one has a clear line up.
        for (int i = 0; i < 8; i++) {
            // The angle sequence starts straight behind the view, then alternates sides by 45°
            // steps: behind, −45°, +45°, −90°, +90°, −135°, +135°, and finally the view direction
            // itself.
            double angle = this.yaw + 3.141592653589793d + (i % 2 == 0 ? 1 : -1) * ((i + 1) / 2) * 3.141592653589793d / 4.0d;
            float sideX = (float) Math.sin(angle) * 16.0f;
            float sideZ = -(float) Math.cos(angle) * 16.0f;
            // The ray runs from 1.2 above the landing point to the start point, which lies 16 out
            // and 55 up, so its length is √(16² + 55²) = √3281 ≈ 57.3 for every direction.
            float rayLength = (float) Math.sqrt(sideX * sideX + 3025.0f + sideZ * sideZ);
            // A null result counts as a clear line. If all eight directions hit something, the
            // offsets stay 0 and the fall starts straight above.
            if (world.raycast(this.rollTo.x, this.rollTo.y + 1.2f, this.rollTo.z, sideX / rayLength, ROLL_HOP_HEIGHT / rayLength, sideZ / rayLength, rayLength) == null) {
                offsetX = sideX;
                offsetZ = sideZ;
                break;
            }
        }
        this.rollFrom.set(this.rollTo).add(offsetX, ROLL_HOP_HEIGHT, offsetZ);
        this.position.set(this.rollFrom);
        this.velocity.zero();
        this.rollLength = duration;
        this.rollTimer = duration;
        this.crouching = false;
        this.crouchedDown = false;
        this.sliding = false;
        this.onGround = false;
        clearLungeState();
        this.height = PLAYER_HEIGHT;
        this.eyeHeight = EYE_HEIGHT;
        // Invulnerability covers the whole fall plus 0.2 s, and never shortens a longer one
        // already running.
        this.invulnerableTime = Math.max(this.invulnerableTime, duration + 0.2f);
        stopPull();
    }

    private void updateDeathView(float dt) {
        this.rollTimer = Math.max(0.0f, this.rollTimer - dt);
        // progress runs from 0 to 1 as rollTimer counts down.
        float progress = 1.0f - this.rollTimer / this.rollLength;
        // Squaring progress eases the fall in, so it starts slowly and speeds up toward the
        // ground.
        this.position.set(this.rollFrom).lerp(this.rollTo, progress * progress);
        // This is the time derivative of the eased path: d/dt of p² is 2p/rollLength. At landing
        // the vertical speed is 2 × 55 / rollLength, for example 100 for a 1.1 s fall.
        this.velocity.set(this.rollTo).sub(this.rollFrom).mul(2.0f * progress / this.rollLength);
        this.onGround = false;
        this.airTime += dt;
        if (this.rollTimer > 0.0f) {
            return;
        }
        // When the timer runs out, the body is grounded exactly at the landing point with a
        // landing speed but no fall distance, and the eye spring gets a kick of 5.
        this.position.set(this.rollTo);
        this.landingSpeed = -this.velocity.y;
        this.velocity.zero();
        this.onGround = true;
        this.coyoteTimer = 0.12f;
        this.lastGroundY = this.position.y;
        this.sinceRoll = 0.0f;
        this.landingBounce += 5.0f;
        this.rollLanded = true;
    }

    /**
     * The bob is subtracted, so a positive landingBob lowers the view.
     */
    public Vector3f getEyePosition(Vector3f out) {
        return out.set(this.position.x, this.position.y + this.eyeHeight + this.cameraSink - this.landingBob, this.position.z);
    }

    public Vector3f getAimDirection(Vector3f out) {
        return this.hasLookTarget ? out.set(this.lookTarget) : getLookDirection(out);
    }

    /**
     * Yaw 0 looks toward −z, and yaw π/2 toward +x. Positive pitch looks down.
     */
    public Vector3f getLookDirection(Vector3f out) {
        float cosPitch = (float) Math.cos(this.pitch);
        return out.set(cosPitch * (float) Math.sin(this.yaw), -(float) Math.sin(this.pitch), -cosPitch * (float) Math.cos(this.yaw));
    }

    /** The eye point and look direction under the names the skills and the finisher read. */
    public Vector3f eyePosition(Vector3f out) {
        return getEyePosition(out);
    }

    public Vector3f lookDirection(Vector3f out) {
        return getLookDirection(out);
    }

    /** Out of health: the player is down. */
    public boolean isDead() {
        return this.health <= 0.0f;
    }

    public float getHorizontalSpeed() {
        return (float) Math.sqrt(this.velocity.x * this.velocity.x + this.velocity.z * this.velocity.z);
    }

    public float getHeight() {
        return this.height;
    }

    /**
     * Order matters: one-tick flags, the death view, the push-out, input, timers, then actions in
     * a fixed priority. After that come the movement substeps, the wall run and ledge climb, and
     * the stride effects.
     */
    public void tick(float dt, InputHandler in, World world, Effects fx) {
        // One-tick event fields are cleared first, so after tick they describe only this tick.
        this.launched = false;
        this.brokenBlocks.clear();
        this.landingSpeed = 0.0f;
        this.fallDistance = 0.0f;
        this.rollStarted = false;
        this.rollLanded = false;
        this.chargeStarted = false;
        this.chargeReady = false;
        this.jumpCharged = false;
        this.landedCrouched = false;
        this.stepped = false;
        this.mantleStarted = false;
        this.lungeStarted = false;
        this.bounced = false;
        // During the death view nothing else runs, and the input and timers below are left
        // untouched.
        if (this.rollTimer > 0.0f) {
            updateDeathView(dt);
            return;
        }
        // If the box already overlaps a block, it is pushed to the nearest free spot first. A
        // mantle is exempt because its path was checked when it started.
        if (!this.mantling && isColliding(world)) {
            findFreeSpot(world);
        }
        float sin = (float) Math.sin(this.yaw);
        float cos = (float) Math.cos(this.yaw);
        // Each axis comes from a pair of bindings, the first giving the positive side.
        float forwardAxis = in.actionAxis(KeyBinding.FORWARD, KeyBinding.BACK);
        float strafeAxis = in.actionAxis(KeyBinding.RIGHT, KeyBinding.LEFT);
        this.movingForward = forwardAxis > 0.0f;
        this.strafe = strafeAxis;
        this.forwardInput = forwardAxis;
        // With yaw 0, forward gives (0, 0, −1) and right gives (1, 0, 0), which matches
        // getLookDirection.
        this.inputDir.set(sin * forwardAxis + cos * strafeAxis, 0.0f, -cos * forwardAxis + sin * strafeAxis);
        // Normalizing keeps diagonal input from being faster than straight input.
        if (this.inputDir.lengthSquared() > 0.0f) {
            this.inputDir.normalize();
        }
        // These timers are allowed to go negative and are only compared against thresholds. For
        // example, canReleaseSpeed reads dashTimer down to −0.15.
        this.jumpBuffer -= dt;
        this.coyoteTimer -= dt;
        this.slamCooldown -= dt;
        this.dashTimer -= dt;
        this.sinceRoll += dt;
        this.sinceJump += dt;
        this.controlFactor = Math.max(0.0f, this.controlFactor - dt * 2.5f);
        this.postJumpTimer = Math.max(0.0f, this.postJumpTimer - dt);
        if (this.onGround) {
            this.airTime = 0.0f;
        } else {
            this.airTime += dt;
        }
        // Recharges one charge per 1.1 s. From 0, a dash is available again after 1.1 s, and
        // charges never exceed maxDashes.
        this.dashCharges = Math.min(this.maxDashes, this.dashCharges + dt / 1.1f);
        if (in.isActionPressed(KeyBinding.JUMP)) {
            this.jumpBuffer = 0.18f;
        }
        // Blocked at 0.8 above the feet, or below the global lowestY, counts as submerged.
        this.headBlocked = world.isBlockedAt(this.position.x, this.position.y + 0.8d, this.position.z) || this.position.y + 0.8f < lowestY;
        this.inBlock = world.isInsideBlock(this.position.x, this.position.y + 0.2d, this.position.z);
        this.rollCooldown -= dt;
        this.rollBuffer -= dt;
        // Runs the ground roll countdown, plays the impact sounds and cancels the roll early when
        // its conditions end.
        if (this.rollTimeLeft > 0.0f) {
            float previousRollTime = this.rollTimeLeft;
            this.rollTimeLeft -= dt;
            // The impact sounds play once, on the tick the countdown crosses 0.306, which is 0.144
            // s into the 0.45 s roll.
            float impactTime = 0.306f;
            if (previousRollTime > impactTime && this.rollTimeLeft <= impactTime) {
                fx.play(Effects.SoundEvent.BODY_THUD, 0.42f, 0.72f);
                fx.play(Effects.SoundEvent.DEBRIS_KNOCK, 0.12f, 1.35f);
            }
            if (!this.onGround || this.headBlocked || this.knockedBack || this.crouchLocked) {
                this.rollTimeLeft = 0.0f;
            }
            if (DEBUG_ROLL_TEST && this.rollTimeLeft <= 0.0f) {
                System.out.printf("rollTest end dist=%.2f invulnerable=%.2f%n", Double.valueOf(Math.hypot(this.position.x - this.rollStartPos.x, this.position.z - this.rollStartPos.z)), Float.valueOf(this.invulnerableTime));
            }
        }
        if (in.isActionPressed(KeyBinding.ROLL)) {
            this.rollBuffer = 0.2f;
        }
        this.wallBounceTimer -= dt;
        this.timeSinceLunge += dt;
        this.groundTimer += dt;
        // Sampled before any action changes the velocity this tick.
        this.speed = getHorizontalSpeed();
        // A mantle takes over the tick, so no jumps, dashes, collision or wall runs happen while
        // it runs.
        if (this.mantling) {
            updateMantle(dt, world);
            updateStride(dt);
            return;
        }
        // A buffered roll starts only on the ground with its cooldown and any previous roll over,
        // and never while crouched, slamming, roped or submerged.
        if (this.rollBuffer > 0.0f && this.rollCooldown <= 0.0f && this.rollTimeLeft <= 0.0f && this.onGround && !this.headBlocked && !this.knockedBack && !this.crouchLocked && !this.crouching) {
            startRoll(sin, cos, fx);
        }
        boolean dashPressed = in.isActionPressed(KeyBinding.DASH);
        // With rollDashAllowed set, a dash press while nearly still (under 2.5) with no input is
        // reported through dashCancelled and does not dash.
        if (dashPressed && this.rollDashAllowed && this.onGround && getHorizontalSpeed() < 2.5f && this.inputDir.lengthSquared() == 0.0f && !this.knockedBack && !this.headBlocked) {
            this.dashCancelled = true;
            dashPressed = false;
        }
        if (this.dashBuffered) {
            dashPressed = true;
        }
        this.dashBuffered = false;
        // A dash needs a whole charge. It also cancels a ground roll and ends a wall run.
        if (dashPressed && this.dashCharges >= 1.0f) {
            this.rollTimeLeft = 0.0f;
            if (this.lunging) {
                endLunge();
            }
            // Dashes follow the input direction, or the facing direction when there is no input.
            Vector3f dashDir = this.inputDir.lengthSquared() > 0.0f ? new Vector3f(this.inputDir) : new Vector3f(sin, 0.0f, -cos);
            // A dash never slows the body: above 27 it keeps the current speed, and only the
            // direction changes.
            float dashSpeed = Math.max(getHorizontalSpeed(), DASH_SPEED);
            this.velocity.x = dashDir.x * dashSpeed;
            this.velocity.z = dashDir.z * dashSpeed;
            // An air dash also makes sure the body rises at least slightly, at 2.
            if (!this.onGround) {
                this.velocity.y = Math.max(this.velocity.y, 2.0f);
            }
            this.dashCharges -= 1.0f;
            this.dashTimer = 0.2f;
            this.controlFactor = 1.0f;
            this.canDash = false;
            fx.play(Effects.SoundEvent.DASH, 0.7f, 1.0f);
        }
        // Ground slam when crouching high above the surface.
        if (in.isActionPressed(KeyBinding.CROUCH) && !this.onGround && !this.knockedBack && !this.headBlocked && !this.crouching && this.position.y - world.surfaceY(this.position.x, this.position.y, this.position.z) > 5.0f) {
            // crouching is the slam state. updateMovement holds the fall at 48 or faster while it
            // is set, and moveAndCollide clears it on landing and reports landedCrouched.
            this.crouching = true;
            this.velocity.x *= 0.35f;
            this.velocity.z *= 0.35f;
            this.velocity.y = -48.0f;
            fx.play(Effects.SoundEvent.DASH, 0.8f, 0.55f);
        }
        // Held crouch, as opposed to the pressed check that triggers the slam.
        boolean crouchHeld = in.isCrouching();
        // measureSlope is only called when on a ladder surface, and as a side effect it refreshes
        // slopeGradient.
        boolean onSteepSlope = this.onGround && isOnLadder(world) && measureSlope(world, this.slopeGradient) > 0.12f;
        // Charging needs crouch held on the ground, under 7 units/s, not sliding, not submerged,
        // and not on a steep ladder slope.
        if (crouchHeld && this.onGround && !this.sliding && getHorizontalSpeed() < 7.0f && !this.headBlocked && !onSteepSlope) {
            float previousCharge = this.chargeTime;
            if (previousCharge == 0.0f) {
                this.chargeStarted = true;
            }
            // It fills over 0.8 s. chargeStarted fires on the first tick and chargeReady on the
            // tick it reaches 1.
            this.chargeTime = Math.min(1.0f, this.chargeTime + dt / 0.8f);
            if (previousCharge < 1.0f && this.chargeTime >= 1.0f) {
                this.chargeReady = true;
            }
        } else if (!crouchHeld && this.chargeTime > 0.0f) {
            if (this.chargeTime > 0.2f && this.onGround) {
                float charge = this.chargeTime;
                // The launch grows with the square of the charge: a full charge gives 11 + 29 =
                // 40, and a charge of 0.5 gives 11 + 7.25 = 18.25.
                this.velocity.y = 11.0f + 29.0f * charge * charge;
                this.velocity.x += this.inputDir.x * 8.0f * charge;
                this.velocity.z += this.inputDir.z * 8.0f * charge;
                this.onGround = false;
                this.jumpsLeft = 1 + this.extraJumps;
                this.jumpCharged = true;
                this.animator.flags |= 16;
                // Reduced gravity (72%) lasts 0.4 s plus the charge, and it also blocks the jump
                // cut, so a charged jump keeps its full height.
                this.postJumpTimer = 0.4f + charge;
                this.sinceJump = 0.0f;
                this.controlFactor = 1.0f;
            }
            this.chargeTime = 0.0f;
        } else if (!this.onGround || this.sliding || (this.crouchLocked && getHorizontalSpeed() > 4.0f)) {
            this.chargeTime = 0.0f;
        }
        // Equals the height the body loses going from 1.8 to 1.0.
        float crouchDrop = 0.79999995f;
        if (crouchHeld) {
            if (!this.crouchedDown) {
                this.crouchedDown = true;
                // In the air, crouching pulls the feet up instead of lowering the head, and the
                // eye is lowered by the same amount so the view does not jump.
                if (!this.onGround) {
                    this.position.y += crouchDrop;
                    this.eyeHeight -= crouchDrop;
                }
            }
            // Crouching at more than 7 units/s on the ground, except on a ladder surface, starts a
            // slide.
            if (this.onGround && !this.sliding && !this.crouchLocked && getHorizontalSpeed() > 7.0f && !isOnLadder(world)) {
                startSlide(fx);
            }
        } else if (this.crouchedDown) {
            // Standing up in the air first tries dropping the feet back down. If the full-height
            // box collides there, it restores the raised feet and checks whether full height fits
            // upward instead.
            if (!this.onGround) {
                this.position.y -= crouchDrop;
                this.height = PLAYER_HEIGHT;
                if (!isColliding(world)) {
                    this.crouchedDown = false;
                    this.sliding = false;
                    this.eyeHeight += crouchDrop;
                } else {
                    this.position.y += crouchDrop;
                    this.height = UNIT;
                    if (canStandUp(world)) {
                        this.crouchedDown = false;
                        this.sliding = false;
                    }
                }
            } else if (canStandUp(world)) {
                this.crouchedDown = false;
                this.sliding = false;
            }
        }
        // On the ground the lock needs a ladder surface. In the air it keeps its previous value,
        // and a blocked head or a rope always clears it.
        this.crouchLocked = this.crouchedDown && !this.headBlocked && !this.knockedBack && (this.onGround ? isOnLadder(world) : this.crouchLocked);
        if (this.crouchLocked) {
            this.sliding = false;
        }
        // A slide ends below 3.5 units/s, or when the body rises faster than 2 in the air.
        if (this.sliding && (getHorizontalSpeed() < 3.5f || (!this.onGround && this.velocity.y > 2.0f))) {
            this.sliding = false;
        }
        if (this.sliding) {
            clampSlideSpeed(dt, world);
        }
        // The height follows the crouch state. The eye and the crouch blend ease toward their
        // targets at 12/s, capped at 1, so at 60 ticks per second each tick covers 20% of the gap.
        this.height = this.crouchedDown ? UNIT : PLAYER_HEIGHT;
        float targetEyeHeight = this.crouchedDown ? 0.8f : 1.62f;
        this.eyeHeight += (targetEyeHeight - this.eyeHeight) * Math.min(1.0f, dt * 12.0f);
        this.animBlend += ((this.crouchedDown ? 1 : 0) + this.chargeTime * 0.6f - this.animBlend) * Math.min(1.0f, dt * 12.0f);
        // A buffered press, or jump held on the ground, which repeats the jump on every landing.
        boolean wantsJump = this.jumpBuffer > 0.0f || (in.isActionDown(KeyBinding.JUMP) && this.onGround);
        // Swimming: holding jump while the body is submerged but the eye point is clear lifts it
        // at 10.45 or more, enough to climb out.
        if (this.headBlocked && !this.inBlock && in.isActionDown(KeyBinding.JUMP) && this.velocity.y < 2.0f && !world.isBlockedAt(this.position.x, this.position.y + this.eyeHeight, this.position.z)
                && !(this.position.y + this.eyeHeight < lowestY)) {
            this.velocity.y = Math.max(this.velocity.y, 10.45f);
            this.jumpBuffer = 0.0f;
        }
        // Priority order: a ground or coyote jump, then a wall kick, an air jump, and finally a
        // climb jump. The else-if chain allows only one of them per tick.
        if (wantsJump && !this.headBlocked && (this.onGround || this.coyoteTimer > 0.0f)) {
            // Adds 11 on top of any upward speed and caps the result at 14.3. Rising at 5, the sum
            // of 16 is cut to 14.3, and falling speed is ignored first.
            this.velocity.y = Math.max(this.velocity.y, 0.0f) + JUMP_BOOST;
            if (this.velocity.y > 14.299999f) {
                this.velocity.y = 14.299999f;
            }
            this.onGround = false;
            this.coyoteTimer = 0.0f;
            this.jumpBuffer = 0.0f;
            // Jumping refills the air jumps and marks the jump as cuttable.
            this.jumpsLeft = 1 + this.extraJumps;
            this.variableJump = true;
            this.sinceJump = 0.0f;
            this.wallJumping = false;
            this.rollTimeLeft = 0.0f;
            this.animator.flags |= 4;
            // Jumping out of a slide also stands the body up.
            if (this.sliding) {
                this.sliding = false;
                this.crouchedDown = false;
                this.height = PLAYER_HEIGHT;
            }
            fx.play(Effects.SoundEvent.JUMP, 0.5f, 0.9f + (float) Math.random() * 0.2f);
        } else if (in.isActionPressed(KeyBinding.JUMP) && !this.onGround && !this.headBlocked && !this.knockedBack && this.wallBounceTimer <= 0.0f && tryWallKick(world, sin, cos, fx)) {
            this.jumpBuffer = 0.0f;
        } else if (in.isActionPressed(KeyBinding.JUMP) && !this.onGround && !this.headBlocked && this.jumpsLeft > 0 && !this.knockedBack) {
            this.jumpsLeft--;
            this.velocity.y = Math.max(this.velocity.y, JUMP_SPEED);
            if (this.inputDir.lengthSquared() > 0.0f) {
                float horizontalSpeed = getHorizontalSpeed();
                Vector3f airDir = new Vector3f(this.velocity.x, 0.0f, this.velocity.z);
                if (horizontalSpeed > 0.01f) {
                    airDir.div(horizontalSpeed);
                }
                // The lerp is taken between unit vectors and normalized again, so only the
                // direction changes and the speed is set separately.
                airDir.lerp(this.inputDir, 0.7f).normalize();
                this.velocity.x = airDir.x * Math.max(horizontalSpeed, 10.8f);
                this.velocity.z = airDir.z * Math.max(horizontalSpeed, 10.8f);
            }
            this.jumpBuffer = 0.0f;
            this.variableJump = false;
            this.sinceJump = 0.0f;
            this.wallJumping = true;
            this.animator.flags |= 8;
            this.canDash = false;
            this.controlFactor = 1.0f;
            fx.play(Effects.SoundEvent.JUMP, 0.6f, 0.85f);
        } else if (in.isActionDown(KeyBinding.JUMP) && !this.onGround && !this.headBlocked && !this.knockedBack && !this.crouching && !this.diving && this.velocity.y < 1.0f && this.sinceJump > 0.15f && (this.jumpsLeft > 0 || this.wallJumps > 0)
                && findWallDirection(world) >= 0 && canClimbLedge(world)) {
            float climbSpeed = this.jumpsLeft > 0 ? JUMP_SPEED : 9.0f;
            if (this.jumpsLeft > 0) {
                this.jumpsLeft--;
            } else {
                this.wallJumps--;
            }
            this.velocity.y = Math.max(this.velocity.y, climbSpeed);
            this.jumpBuffer = 0.0f;
            this.variableJump = false;
            this.sinceJump = 0.0f;
            this.wallJumping = true;
            this.animator.flags |= 8;
            this.controlFactor = 1.0f;
            fx.play(Effects.SoundEvent.JUMP, 0.55f, 0.8f);
            fx.play(Effects.SoundEvent.BODY_THUD, 0.3f, 0.7f);
        }
        // The wall-jump charge refills while grounded, wall running, roped or submerged.
        if (this.onGround || this.lunging || this.knockedBack || this.headBlocked) {
            this.wallJumps = 1;
        }
        // Releasing jump early cuts the ascent short.
        if (this.variableJump && !in.isActionDown(KeyBinding.JUMP)) {
            this.variableJump = false;
            // Only a fast ascent is cut, and not during postJumpTimer. For example, 14.3 becomes
            // 14.3 × 0.62 ≈ 8.9.
            if (this.velocity.y > 4.95f && this.postJumpTimer <= 0.0f) {
                this.velocity.y *= 0.62f;
            }
        }
        // Once the body stops rising, a later release has nothing to cut.
        if (this.velocity.y <= 0.0f) {
            this.variableJump = false;
        }
        // Reset before the substeps, so after them it tells updateLunge whether a horizontal move
        // was blocked this tick.
        this.lastBlockedDir = -1;
        // Substep the movement so fast motion does not tunnel through blocks.
        int steps = Math.max(1, (int) Math.ceil(dt / 0.00625f));
        float stepDt = dt / steps;
        for (int i = 0; i < steps; i++) {
            updateMovement(stepDt, in, world, fx);
        }
        // The wall run and ledge climb checks run once per tick with the full dt, after all the
        // movement.
        updateLunge(dt, in, world, fx);
        updateStride(dt);
    }

    private void updateStride(float dt) {
        // The step-up sink fades at e^(−14 t), losing about 21% per 1/60 s.
        this.cameraSink *= (float) Math.exp(-dt * 14.0f);
        // A damped spring with stiffness 120 and damping 18, a little under the critical 2·√120 ≈
        // 21.9, so the bob overshoots slightly before settling. Stepped in parts of at most 1/50 s:
        // one step of a long frame (0.1 s) would grow the bob each frame instead of settling it.
        for (float left = dt; left > 0f; left -= 0.02f) {
            float step = Math.min(0.02f, left);
            this.landingBounce += (-this.landingBob * 120.0f - this.landingBounce * 18.0f) * step;
            this.landingBob += this.landingBounce * step;
        }
        // A spring that has nearly settled is zeroed, so it ends exactly at rest.
        if (Math.abs(this.landingBob) < 1.0E-4f && Math.abs(this.landingBounce) < 0.001f) {
            this.landingBounce = 0.0f;
            this.landingBob = 0.0f;
        }
        // Stride distance builds at 90% of the horizontal speed, but only while walking on the
        // ground or wall running.
        if ((this.onGround && !this.sliding) || this.lunging) {
            this.strideDistance += getHorizontalSpeed() * dt * 0.9f;
        }
        // One step per π units of stride. At 8 units/s that is 7.2 stride per second, about 2.3
        // steps per second.
        int step = (int) (this.strideDistance / 3.141592653589793d);
        if (step != this.stepIndex) {
            this.stepIndex = step;
            if (((this.onGround && !this.sliding) || this.lunging) && getHorizontalSpeed() > 3.0f) {
                this.stepped = true;
            }
        }
        // The wall direction dotted with the right vector (cos yaw, sin yaw) gives +1 for a wall
        // on the right and −1 for one on the left.
        float wallSide = (this.lunging && this.lungeDir >= 0) ? (float) DIR_X[this.lungeDir] * (float) Math.cos(this.yaw) + (float) DIR_Z[this.lungeDir] * (float) Math.sin(this.yaw) : 0.0f;
        // The tilt eases at 7/s while wall running, 14/s while rolling and 4/s otherwise, and
        // returns to 0 whenever the body is not wall running.
        this.tilt += (0.16f * wallSide - this.tilt) * Math.min(1.0f, dt * (this.lunging ? 7 : this.rollTimeLeft > 0.0f ? 14 : 4));
    }

    /**
     * Only tick calls this, once its conditions hold. It sets the direction and the speed profile,
     * then applies the first roll velocity right away.
     */
    private void startRoll(float sin, float cos, Effects fx) {
        if (this.inputDir.lengthSquared() > 0.0f) {
            this.rollDirection.set(this.inputDir);
        } else {
            this.rollDirection.set(sin, 0.0f, -cos);
        }
        // Only speed already going in the roll direction counts, and speed going backward counts
        // as 0.
        float forwardSpeed = Math.max(0.0f, this.velocity.x * this.rollDirection.x + this.velocity.z * this.rollDirection.z);
        // The base speed lies between 5 and the walk target of 13.5 × moveScale × speedMultiplier.
        this.rollMinSpeed = Math.clamp(forwardSpeed, SHORT_SPEED, RUN_SPEED * this.moveScale * speedMultiplier);
        // The peak is at least 4 over the base, and it can carry current speed up to 30.
        this.rollPeakSpeed = Math.max(this.rollMinSpeed + 4.0f, Math.min(forwardSpeed, 30.0f));
        // The third bound favours slow starts. From standstill the base is 5, and the peak becomes
        // 5 + (4.5 − 2.25) × 3 / 0.45 = 20. At a run of 13.5 this bound is only 3, so the peak
        // stays at 17.5.
        this.rollPeakSpeed = Math.max(this.rollPeakSpeed, this.rollMinSpeed + (4.5f - this.rollMinSpeed * 0.45f) * 3.0f / 0.45f);
        // The roll lasts 0.45 s and another cannot start for 0.8 s.
        this.rollTimeLeft = 0.45f;
        this.rollCooldown = 0.8f;
        this.rollBuffer = 0.0f;
        this.sliding = false;
        this.chargeTime = 0.0f;
        this.canDash = false;
        // Invulnerability is extended to at least 0.25 s and never shortened.
        this.invulnerableTime = Math.max(this.invulnerableTime, 0.25f);
        this.rollStarted = true;
        // The animator is pointed along the roll direction.
        this.animator.setHeading(this.rollDirection.x, this.rollDirection.z);
        if (DEBUG_ROLL_TEST) {
            this.rollStartPos.set(this.position);
            System.out.printf("rollTest start pos=(%.1f,%.1f,%.1f) dir=(%.2f,%.2f) speed=%.1f base=%.1f peak=%.1f%n", Float.valueOf(this.position.x), Float.valueOf(this.position.y), Float.valueOf(this.position.z), Float.valueOf(this.rollDirection.x), Float.valueOf(this.rollDirection.z), Float.valueOf(getHorizontalSpeed()), Float.valueOf(this.rollMinSpeed), Float.valueOf(this.rollPeakSpeed));
        }
        updateRollVelocity();
        fx.play(Effects.SoundEvent.DASH, 0.35f, 0.5f);
    }

    private void updateRollVelocity() {
        // progress is 0 at the start of the roll and 1 at its end.
        float progress = 1.0f - Math.clamp(this.rollTimeLeft / 0.45f, 0.0f, 1.0f);
        // The speed starts at the peak and falls off quadratically to the base. For peak 20 and
        // base 5, halfway through it is 5 + 15 × 0.25 = 8.75.
        float rollSpeed = this.rollMinSpeed + (this.rollPeakSpeed - this.rollMinSpeed) * ((1.0f - progress) * (1.0f - progress));
        this.velocity.x = this.rollDirection.x * rollSpeed;
        this.velocity.z = this.rollDirection.z * rollSpeed;
    }

    /**
     * Counts from 0 to 1 over the ground roll, or returns −1 when no roll is running.
     */
    public float getRollProgress() {
        if (this.rollTimeLeft > 0.0f) {
            return 1.0f - (this.rollTimeLeft / 0.45f);
        }
        return -1.0f;
    }

    /**
     * Speeds up a slide going downhill and leaves level or uphill slides to drag.
     */
    private void clampSlideSpeed(float dt, World world) {
        float horizontalSpeed = getHorizontalSpeed();
        // Slow slides, and slides more than 0.25 s into the air, are left alone.
        if (horizontalSpeed < 2.0f || this.airTime > 0.25f) {
            return;
        }
        float dirX = this.velocity.x / horizontalSpeed;
        float dirZ = this.velocity.z / horizontalSpeed;
        // Surface heights are sampled here and 1.5 ahead along the motion, from 0.4 above the
        // feet. A value below −100 means no ground was found.
        float hereY = world.surfaceY(this.position.x, this.position.y + 0.4f, this.position.z);
        float aheadY = world.surfaceY(this.position.x + dirX * 1.5f, this.position.y + 0.4f, this.position.z + dirZ * 1.5f);
        if (hereY < -100.0f || aheadY < -100.0f) {
            return;
        }
        // Accelerate only when sliding downhill.
        float steepness = Math.clamp((hereY - aheadY) / 1.5f, 0.0f, 1.0f);
        // A drop smaller than 0.225 over the 1.5 probe distance adds nothing.
        if (steepness < 0.15f) {
            return;
        }
        // The acceleration is 90% of gravity times the steepness, for example 32 × 0.9 × 0.5 =
        // 14.4 units/s² on a drop of 0.75, and the speed is capped at MAX_SPEED.
        float newSpeed = Math.min(MAX_SPEED, horizontalSpeed + GRAVITY * this.gravityScale * 0.9f * steepness * dt);
        this.velocity.x = dirX * newSpeed;
        this.velocity.z = dirZ * newSpeed;
    }

    /**
     * Reused buffer holding the x and z slope from the last measureSlope call.
     */
    private final float[] slopeGradient = new float[2];
    /**
     * The smoothed vertical speed while ladder-crouched on the ground. When the ground falls away,
     * it launches the body off a rising ramp (see moveAndCollide).
     */
    private float groundVerticalSpeed;

    private boolean isOnLadder(World world) {
        return isLadderAt(world, this.position);
    }

    /**
     * False when there is no world or it is not ready. Otherwise it looks for the surface block
     * from just below the feet and tests whether its tile id equals 5.
     */
    static boolean isLadderAt(World world, Vector3f pos) {
        if (world != null && world.ready) {
            int blockX = World.toBlock(pos.x);
            int blockZ = World.toBlock(pos.z);
            int floorY = world.surfaceBlockY(blockX, World.toBlock(pos.y - 0.05f), blockZ);
            return floorY >= 0 && world.tileAt(blockX, floorY, blockZ) == 5;
        }
        return false;
    }

    /**
     * Measures the ground slope from four probes 2 units out along each axis, starting 1.6 above
     * the feet.
     */
    private float measureSlope(World world, float[] out) {
        float probeY = this.position.y + 1.6f;
        float east = world.surfaceY(this.position.x + 2.0f, probeY, this.position.z);
        float west = world.surfaceY(this.position.x - 2.0f, probeY, this.position.z);
        float south = world.surfaceY(this.position.x, probeY, this.position.z + 2.0f);
        float north = world.surfaceY(this.position.x, probeY, this.position.z - 2.0f);
        // Each axis gives its rise over 4 units, clamped to ±1.2, and an axis where a probe found
        // no ground counts as flat. For example, east at 1.0 and west at 0 give 0.25.
        out[0] = (east < -100.0f || west < -100.0f) ? 0.0f : Math.clamp((east - west) / 4.0f, -1.2f, 1.2f);
        out[1] = (south < -100.0f || north < -100.0f) ? 0.0f : Math.clamp((south - north) / 4.0f, -1.2f, 1.2f);
        // The result is the overall slope magnitude, which tick compares against 0.12.
        return (float) Math.hypot(out[0], out[1]);
    }

    /**
     * Ground motion while ladder-crouched: it slides downhill, bends toward the view, and loses
     * speed to friction.
     */
    private void steerVelocity(float dt, World world) {
        measureSlope(world, this.slopeGradient);
        // The slope pull is 85% of gravity times the gradient, for example 27.2 × 0.25 = 6.8
        // units/s² on a 0.25 slope.
        float slopePull = GRAVITY * this.gravityScale * dragScale * 0.85f;
        this.velocity.x -= this.slopeGradient[0] * slopePull * dt;
        this.velocity.z -= this.slopeGradient[1] * slopePull * dt;
        float horizontalSpeed = getHorizontalSpeed();
        if (horizontalSpeed > 1.5f) {
            float heading = (float) Math.atan2(this.velocity.z, this.velocity.x);
            // The view direction is turned into an angle in the same x/z form as the velocity, and
            // the offset is wrapped into −π to π.
            float offset = (float) Math.IEEEremainder((float) Math.atan2(-Math.cos(this.yaw), Math.sin(this.yaw)) - heading, 6.283185307179586d);
            // The velocity bends toward the view only when within 1.9 rad of it, at up to 2.4
            // rad/s. Strafe input adds 1.9 rad/s either way.
            float turnRate = (Math.abs(offset) < 1.9f ? Math.clamp(offset * 2.2f, -2.4f, 2.4f) : 0.0f) + this.strafe * 1.9f;
            float newHeading = heading + turnRate * dt;
            // Turning costs speed: 3.5% per second for each rad/s of turn rate.
            horizontalSpeed *= 1.0f - Math.abs(turnRate) * 0.035f * dt;
            this.velocity.x = (float) Math.cos(newHeading) * horizontalSpeed;
            this.velocity.z = (float) Math.sin(newHeading) * horizontalSpeed;
        }
        // Friction grows with the square of the speed, so it is 0.7 + 1.6 = 2.3 at 20 units/s.
        // Holding back adds 11 as a brake.
        float friction = 0.7f + 0.004f * horizontalSpeed * horizontalSpeed + (this.forwardInput < 0.0f ? 11.0f : 0.0f);
        // Holding forward below 9 units/s pushes along the view at 6 units/s².
        if (this.forwardInput > 0.0f && horizontalSpeed < 9.0f) {
            this.velocity.x += (float) Math.sin(this.yaw) * 6.0f * dt;
            this.velocity.z -= (float) Math.cos(this.yaw) * 6.0f * dt;
            horizontalSpeed = getHorizontalSpeed();
        }
        // The speed never drops below zero or rises above 29.
        if (horizontalSpeed > 0.001f) {
            float newSpeed = Math.min(MAX_ROLL, Math.max(0.0f, horizontalSpeed - friction * dt));
            this.velocity.x *= newSpeed / horizontalSpeed;
            this.velocity.z *= newSpeed / horizontalSpeed;
        }
    }

    private void startSlide(Effects fx) {
        this.sliding = true;
        // Only the first slide within 0.9 s gets a boost of 5.5. The caller has already checked
        // for a speed over 7, so the division below is safe.
        if (this.slamCooldown <= 0.0f) {
            float horizontalSpeed = getHorizontalSpeed();
            float boosted = Math.min(MAX_SPEED, horizontalSpeed + 5.5f);
            this.velocity.x *= boosted / horizontalSpeed;
            this.velocity.z *= boosted / horizontalSpeed;
            this.slamCooldown = 0.9f;
            fx.play(Effects.SoundEvent.DASH, 0.4f, 0.7f);
        }
    }

    /**
     * Covers one substep: it picks the force model from the current state, applies gravity and the
     * caps, then moves with collision.
     */
    private void updateMovement(float dt, InputHandler in, World world, Effects fx) {
        // While grounded, roped or swimming the fall reference follows the feet. In the air it
        // keeps the peak.
        if (this.onGround || this.knockedBack || this.headBlocked) {
            this.lastGroundY = this.position.y;
        } else {
            this.lastGroundY = Math.max(this.lastGroundY, this.position.y);
        }
        if (!this.headBlocked && !this.inBlock) {
            if (this.onGround) {
                this.idleTime += dt;
                // On the ground exactly one model applies, checked in this order: ladder crouch,
                // roll, slide, walk.
                if (this.crouchLocked) {
                    steerVelocity(dt, world);
                } else if (this.rollTimeLeft > 0.0f) {
                    updateRollVelocity();
                } else if (this.sliding) {
                    applyDrag(WALL_PUSH * this.rollBoost, dt);
                    accelerateTowardsInput(2.0f, 3.0f, dt);
                } else {
                    // Walking drag is skipped only within 0.05 s of landing while jump is held, so
                    // repeated hops keep their speed.
                    if (this.idleTime > 0.05f || !in.isActionDown(KeyBinding.JUMP)) {
                        applyDrag(7.0f, dt);
                    }
                    // The walk target is 13.5, or 5 crouched, times the speed scales. Its
                    // acceleration is 16 × target per second, about 216 units/s² when walking.
                    accelerateTowardsInput((this.crouchedDown ? 5.0f : 13.5f) * this.moveScale * speedMultiplier, 16.0f * speedMultiplier, dt);
                }
            } else if (this.lunging) {
                this.idleTime = 0.0f;
                steerLunge(dt);
            } else {
                this.idleTime = 0.0f;
                // Air turning needs forward held and no rope, and it waits 0.3 s after a wall kick
                // (see groundTimer).
                if (this.movingForward && !this.knockedBack && !this.canDash && this.groundTimer > 0.3f) {
                    turnVelocity(dt);
                }
                accelerateAir(dt);
            }
        } else {
            // Swimming: velocity damps by 4 per second inside a block and by 2.2 otherwise, with a
            // quarter of normal gravity.
            float damping = 1.0f - Math.min(1.0f, (this.inBlock ? 4.0f : 2.2f) * dt);
            this.velocity.mul(damping, damping, damping);
            this.velocity.y -= GRAVITY * this.gravityScale * 0.25f * dt;
            boolean headSubmerged = world.isBlockedAt(this.position.x, this.position.y + this.eyeHeight, this.position.z) || this.position.y + this.eyeHeight < lowestY;
            // Jump rises at up to 8 and crouch sinks at up to 6. Without either, a submerged head
            // floats slowly up to 2.2, but not inside a block.
            if (in.isActionDown(KeyBinding.JUMP)) {
                this.velocity.y = Math.min(this.velocity.y + 40.0f * dt, 8.0f);
            } else if (in.isActionDown(KeyBinding.CROUCH)) {
                this.velocity.y = Math.max(this.velocity.y - 20.0f * dt, -6.0f);
            } else if (headSubmerged && !this.inBlock) {
                this.velocity.y = Math.min(this.velocity.y + 14.0f * dt, 2.2f);
            }
            accelerateTowardsInput(8.0f, 14.0f, dt);
        }
        // Normal gravity is off while swimming, because that branch applied its own. It is cut to
        // 25% during a dash and to 72% during postJumpTimer.
        float gravity = !this.headBlocked && !this.inBlock ? GRAVITY * this.gravityScale * dragScale * (this.dashTimer > 0.0f ? 0.25f : 1.0f) * (this.postJumpTimer > 0.0f ? 0.72f : 1.0f) : 0.0f;
        // Gravity during a wall run starts at 12% and blends up to 82% between 0.35 s and 1.3 s
        // into the run.
        if (this.lunging) {
            gravity *= 0.12f + 0.7f * smoothstep(0.35f, 1.3f, this.lungeTime);
        }
        this.velocity.y -= gravity * dt;
        // Diving: holding jump while falling faster than 3.2 holds the fall at 3.2, provided a
        // dive is granted.
        this.diving = (this.canDive || this.hasDoubleDive) && !this.onGround && !this.crouching && !this.knockedBack && !this.headBlocked && in.isActionDown(KeyBinding.JUMP) && this.velocity.y < -3.2f;
        if (this.diving) {
            this.velocity.y = Math.max(this.velocity.y, -3.2f);
            // With slamScale over 1, diving also pushes along the view until the horizontal speed
            // reaches 22 × slamScale.
            if (this.slamScale > 1.0f && getHorizontalSpeed() < 22.0f * this.slamScale) {
                float lookX = (float) Math.sin(this.yaw);
                float lookZ = -(float) Math.cos(this.yaw);
                this.velocity.x += lookX * 9.0f * (this.slamScale - 1.0f) * 3.0f * dt;
                this.velocity.z += lookZ * 9.0f * (this.slamScale - 1.0f) * 3.0f * dt;
            }
        }
        // The slam keeps the fall at 48 or faster until it lands.
        if (this.crouching) {
            this.velocity.y = Math.min(this.velocity.y, -48.0f);
        }
        // The rope applies after gravity, so it can hold the body up against it.
        if (this.knockedBack) {
            applyPull(dt);
        }
        // Horizontal speed is capped at 50 and falling speed at 60.
        float horizontalSpeed = getHorizontalSpeed();
        if (horizontalSpeed > MAX_SPEED) {
            this.velocity.x *= MAX_SPEED / horizontalSpeed;
            this.velocity.z *= MAX_SPEED / horizontalSpeed;
        }
        if (this.velocity.y < -60.0f) {
            this.velocity.y = -60.0f;
        }
        if (this.knockedBack || this.headBlocked) {
            this.crouching = false;
        }
        float previousY = this.position.y;
        moveAndCollide(world, this.velocity.x * dt, this.velocity.y * dt, this.velocity.z * dt, fx);
        // Smooths the feet's vertical speed with a time constant of about 0.12 s, but only while
        // ladder-crouched on the ground.
        if (this.crouchLocked && this.onGround) {
            this.groundVerticalSpeed += ((this.position.y - previousY) / dt - this.groundVerticalSpeed) * Math.min(1.0f, dt / 0.12f);
        } else if (!this.crouchLocked) {
            this.groundVerticalSpeed = 0.0f;
        }
    }

    private void applyDrag(float drag, float dt) {
        float horizontalSpeed = getHorizontalSpeed();
        if (horizontalSpeed < 1.0E-4f) {
            return;
        }
        // Removes max(speed, 4) × drag × dt, so below 4 the slowdown is a constant 4 × drag, and
        // the speed stops at 0 without reversing. For example, 13.5 with drag 7 over 0.00625 s
        // loses about 0.59.
        float scale = Math.max(horizontalSpeed - Math.max(horizontalSpeed, 4.0f) * drag * dt, 0.0f) / horizontalSpeed;
        this.velocity.x *= scale;
        this.velocity.z *= scale;
    }

    /**
     * Adds speed only along the input and only up to the target, so it never slows the body down.
     */
    private void accelerateTowardsInput(float targetSpeed, float accel, float dt) {
        if (this.inputDir.lengthSquared() == 0.0f) {
            return;
        }
        // missing is how far the speed along the input falls short of the target.
        float missing = targetSpeed - (this.velocity.x * this.inputDir.x + this.velocity.z * this.inputDir.z);
        if (missing <= 0.0f) {
            return;
        }
        // accel is measured in target speeds per second. 16 means the walk target is reached from
        // rest in about 1/16 s.
        float added = Math.min(accel * dt * targetSpeed, missing);
        this.velocity.x += added * this.inputDir.x;
        this.velocity.z += added * this.inputDir.z;
    }

    /**
     * Rotates the horizontal velocity toward the input without changing the speed.
     */
    private void turnVelocity(float dt) {
        float horizontalSpeed = getHorizontalSpeed();
        if (horizontalSpeed < 0.5f || this.inputDir.lengthSquared() == 0.0f) {
            return;
        }
        float heading = (float) Math.atan2(this.velocity.z, this.velocity.x);
        // The angle difference is wrapped into −π to π, so the turn takes the short way round.
        float offset = (float) Math.IEEEremainder((float) Math.atan2(this.inputDir.z, this.inputDir.x) - heading, 6.283185307179586d);
        // The turn step is the larger of an exponential catch-up at 9/s and a minimum of 3 rad/s,
        // but never more than the remaining offset. For an offset of 1 rad over 0.00625 s, that
        // gives max(0.055, 0.019) = 0.055 rad.
        float newHeading = heading + Math.copySign(Math.max(Math.abs(offset) * (1.0f - (float) Math.exp(-9.0f * dt)), Math.min(Math.abs(offset), 3.0f * dt)), offset);
        this.velocity.x = (float) Math.cos(newHeading) * horizontalSpeed;
        this.velocity.z = (float) Math.sin(newHeading) * horizontalSpeed;
    }

    /**
     * Air control only raises the speed along the input to 1.4. It cannot speed up a fast jump,
     * but against the motion it brakes at up to 162 units/s².
     */
    private void accelerateAir(float dt) {
        if (this.inputDir.lengthSquared() == 0.0f) {
            return;
        }
        float missing = AIR_SPEED - (this.velocity.x * this.inputDir.x + this.velocity.z * this.inputDir.z);
        if (missing <= 0.0f) {
            return;
        }
        float added = Math.min(162.0f * dt, missing);
        this.velocity.x += added * this.inputDir.x;
        this.velocity.z += added * this.inputDir.z;
    }

    /**
     * The box is ±0.3 around position in x and z. Its upper faces are pulled in by 0.0001, so a
     * face lying exactly on a block edge does not count as overlapping the next block.
     */
    private boolean isColliding(World world) {
        int minX = World.toBlock(this.position.x - 0.3f);
        int maxX = World.toBlock(this.position.x + 0.3f - 1.0E-4f);
        int minY = World.toBlock(this.position.y);
        int maxY = World.toBlock(this.position.y + this.height - 1.0E-4f);
        int minZ = World.toBlock(this.position.z - 0.3f);
        int maxZ = World.toBlock(this.position.z + 0.3f - 1.0E-4f);
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    if (world.hasCollider(x, y, z)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Tests the full 1.8 height at the current feet, then restores the height whatever the result.
     */
    private boolean canStandUp(World world) {
        float savedHeight = this.height;
        this.height = PLAYER_HEIGHT;
        boolean fits = !isColliding(world);
        this.height = savedHeight;
        return fits;
    }

    /**
     * Searches for the cheapest nearby position where the box does not collide. Lifting costs its
     * height, and sideways moves cost twice their distance.
     */
    private boolean findFreeSpot(World world) {
        float startX = this.position.x;
        float startY = this.position.y;
        float startZ = this.position.z;
        float bestCost = Float.MAX_VALUE;
        float bestX = startX;
        float bestY = startY;
        float bestZ = startZ;
        // The lift goes from 0 to 8 in steps of 0.5, and stops once the lift alone is no cheaper
        // than the best spot found.
        for (float lift = 0.0f; lift <= 8.001f && lift < bestCost; lift += 0.5f) {
            // Lifted tries start from the block edge at or below the feet rather than from the
            // feet themselves.
            float tryY = lift == 0.0f ? startY : World.toBlock(startY) * 0.5f + lift;
            // Rings of radius 0, 0.5, 1.0 and 1.5, with 8 samples 45° apart on each ring after the
            // first.
            for (int ring = 0; ring <= 3; ring++) {
                float radius = ring * 0.5f;
                float cost = tryY - startY + 2.0f * radius;
                // The cost only grows with the ring, so once a ring costs too much the larger ones
                // are skipped.
                if (cost >= bestCost) {
                    break;
                }
                int samples = ring == 0 ? 1 : 8;
                for (int sample = 0; sample < samples; sample++) {
                    double angle = sample * 3.141592653589793d / 4.0d;
                    this.position.set(startX + radius * (float) Math.cos(angle), tryY, startZ + radius * (float) Math.sin(angle));
                    // The first clear sample on a ring is taken, and samples that follow on the
                    // same ring cost no less.
                    if (!isColliding(world)) {
                        bestCost = cost;
                        bestX = this.position.x;
                        bestY = this.position.y;
                        bestZ = this.position.z;
                        break;
                    }
                }
            }
        }
        // Position is used as the probe, so it is restored before the result is applied.
        this.position.set(startX, startY, startZ);
        if (bestCost == Float.MAX_VALUE) {
            return false;
        }
        this.position.set(bestX, bestY, bestZ);
        // The camera sink hides the lift, up to 0.6, and the body stops any fall. A wall run or
        // mantle in progress is ended.
        this.cameraSink -= Math.min(0.6f, bestY - startY);
        this.velocity.y = Math.max(0.0f, this.velocity.y);
        this.lunging = false;
        this.mantling = false;
        return true;
    }

    private int findWallDirection(World world) {
        for (int i = 0; i < 4; i++) {
            // Accepts an input within about 53° (cos > 0.6) of a side that has a wall within 0.2.
            if (this.inputDir.x * DIR_X[i] + this.inputDir.z * DIR_Z[i] > 0.6f && canLungeToward(world, i, 0.2f)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True only when the 3 units above the head are open and there are walls on at least three
     * sides, each within 5 units at 1 above the feet.
     */
    boolean canClimbLedge(World world) {
        // Checks points in 0.5 steps from the top of the head up to 3 above it.
        for (float y = this.position.y + this.height; y < this.position.y + this.height + 3.0f; y += 0.5f) {
            if (world.isHeadBlocked(this.position.x, y, this.position.z)) {
                return false;
            }
        }
        // Require walls on at least three sides.
        int walls = 0;
        // Stops early once the remaining sides cannot reach three: after two misses, side index 2
        // leaves walls + 2 = 2.
        for (int dir = 0; dir < 4 && walls + (4 - dir) >= 3; dir++) {
            // Each side is probed outward from 0.35 to 5 in 0.5 steps, and the first solid hit
            // counts as that side's wall.
            for (float reach = 0.35000002f; reach <= 5.0f; reach += 0.5f) {
                if (isSolidAt(world, this.position.x + DIR_X[dir] * reach, this.position.y + 1.0f, this.position.z + DIR_Z[dir] * reach)) {
                    walls++;
                    break;
                }
            }
        }
        return walls >= 3;
    }

    /**
     * Tries raising the feet to successive block edges above them, up to maxStep, and keeps the
     * first height where the box fits.
     */
    private boolean stepUp(World world, float maxStep) {
        float startY = this.position.y;
        // Starting at the feet height 2.0 with maxStep 1.05, it tries 2.5 and then 3.0. The rise
        // to 3.5 would be 1.5, so that height is never tried.
        for (float stepY = (World.toBlock(this.position.y + 0.01f) + 1) * 0.5f; stepY - startY <= maxStep + 0.001f; stepY += 0.5f) {
            this.position.y = stepY;
            if (!isColliding(world)) {
                // The sink hides the pop of the step, and is kept to no less than −0.6.
                this.cameraSink -= stepY - startY;
                if (this.cameraSink < -0.6f) {
                    this.cameraSink = -0.6f;
                }
                return true;
            }
        }
        this.position.y = startY;
        return false;
    }

    /**
     * Removes every breakable overlapped block whose hardness is under 1, and records each one in
     * brokenBlocks. It returns true only when every overlapped collider was removed.
     */
    private boolean collectCollisions(World world, float impactSpeed) {
        boolean allBroken = true;
        for (int x = World.toBlock(this.position.x - 0.3f); x <= World.toBlock((this.position.x + 0.3f) - 1.0E-4f); x++) {
            // Starting 0.05 above the feet keeps the floor under the body out of the scan.
            for (int y = World.toBlock(this.position.y + 0.05f); y <= World.toBlock((this.position.y + this.height) - 1.0E-4f); y++) {
                for (int z = World.toBlock(this.position.z - 0.3f); z <= World.toBlock((this.position.z + 0.3f) - 1.0E-4f); z++) {
                    if (world.hasCollider(x, y, z)) {
                        int tile = world.tileAt(x, y, z);
                        // Tiles 12, 24 and 20 break only at an impact faster than 20.
                        boolean breakable = world.isBreakable(x, y, z) && TileTypes.hardness[tile] < 1.0f
                                && (tile != 12 && tile != 24 && tile != 20 || impactSpeed > 20.0f);
                        if (!breakable) {
                            allBroken = false;
                        } else {
                            // Blocks removed before a later unbreakable one is found stay removed,
                            // even though the method then returns false.
                            world.setTile(x, y, z, (byte) 0);
                            this.brokenBlocks.add(new int[]{x, y, z, tile});
                        }
                    }
                }
            }
        }
        return allBroken;
    }

    /**
     * Moving into breakable blocks may go through them within 0.35 s of a dash start (dashTimer
     * above −0.15), when roped above 8, while slamming, or at 30 units/s or faster.
     */
    private boolean canReleaseSpeed(float horizontalSpeed) {
        return this.dashTimer > -0.15f || (this.knockedBack && horizontalSpeed > 8.0f) || this.crouching || horizontalSpeed >= SLAM_SPEED;
    }

    /**
     * True when the box overlaps at least one collider, every overlapped collider is a breakable
     * block of tile 27, and the same column 3 blocks above the box's top layer holds no breakable
     * 27.
     */
    private boolean standsOnRail(World world) {
        int minX = World.toBlock(this.position.x - 0.3f);
        int maxX = World.toBlock(this.position.x + 0.3f - 1.0E-4f);
        int minY = World.toBlock(this.position.y + 0.05f);
        int maxY = World.toBlock(this.position.y + this.height - 1.0E-4f);
        int minZ = World.toBlock(this.position.z - 0.3f);
        int maxZ = World.toBlock(this.position.z + 0.3f - 1.0E-4f);
        boolean found = false;
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    if (world.hasCollider(x, y, z)) {
                        // Any other overlapped collider makes the answer false at once.
                        if (!world.isBreakable(x, y, z) || world.tileAt(x, y, z) != 27) {
                            return false;
                        }
                        if (world.isBreakable(x, maxY + 3, z) && world.tileAt(x, maxY + 3, z) == 27) {
                            return false;
                        }
                        found = true;
                    }
                }
            }
        }
        // With no overlap at all, the answer is false.
        return found;
    }

    /**
     * Tries sideways pushes of 0.1, 0.2 and 0.3 along ±x and ±z, nearest first, and keeps the
     * first one where the box fits.
     */
    private boolean nudgeOutOfWall(World world) {
        float startX = this.position.x;
        float startZ = this.position.z;
        // The 0.31 limit lets float rounding in the 0.1 steps still reach the 0.3 push.
        for (float distance = 0.1f; distance <= 0.31f; distance += 0.1f) {
            for (int[] offset : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                this.position.x = startX + offset[0] * distance;
                this.position.z = startZ + offset[1] * distance;
                if (!isColliding(world)) {
                    return true;
                }
            }
        }
        this.position.x = startX;
        this.position.z = startZ;
        return false;
    }

    /**
     * Moves on one axis at a time, Y then X then Z, and settles each collision before the next
     * axis. This lets a blocked axis stop while the others keep moving.
     */
    private void moveAndCollide(World world, float dx, float dy, float dz, Effects fx) {
        this.position.y += dy;
        // A fast rise (over 12) into blocks that can all be broken smashes through them and keeps
        // 80% of the speed.
        if (dy > 0.0f && this.velocity.y > 12.0f && isColliding(world) && collectCollisions(world, this.velocity.y)) {
            this.velocity.y *= 0.8f;
        } else if (isColliding(world)) {
            float bounceVelocity = 0.0f;
            // Falling into a block puts the feet on the next block edge above, which is the top of
            // the block that was hit.
            if (dy < 0.0f) {
                this.position.y = (World.toBlock(this.position.y) + 1) * 0.5f;
                if (!this.onGround) {
                    float impactSpeed = -this.velocity.y;
                    // The landing report follows: the bounce (see fallDamageScale), a spring kick
                    // of up to 4.5 above 7 units/s, a sound above 13, then landing speed and fall
                    // distance.
                    if (fallDamageScale > 0.0f && impactSpeed > 6.0f) {
                        bounceVelocity = impactSpeed * fallDamageScale;
                    }
                    if (impactSpeed > 7.0f) {
                        // The kick grows by 0.16 per unit of speed over 5, so 20 units/s gives
                        // 2.4.
                        this.landingBounce += Math.min(4.5f, (impactSpeed - 5.0f) * 0.16f);
                    }
                    if (impactSpeed > 13.0f) {
                        fx.play(Effects.SoundEvent.LAND, Math.min(1.0f, impactSpeed / 25.0f), 0.7f);
                    }
                    this.landingSpeed = impactSpeed;
                    this.fallDistance = this.lastGroundY - this.position.y;
                    // A fall reported while ladder-crouched is limited to 2.4.
                    if (this.crouchLocked) {
                        this.fallDistance = Math.min(this.fallDistance, 2.4f);
                    }
                    if (this.crouching) {
                        this.landedCrouched = true;
                    }
                    this.crouching = false;
                    this.canDash = false;
                    this.sinceRoll = 0.0f;
                }
                this.onGround = true;
                this.coyoteTimer = 0.12f;
            } else if (!nudgeOutOfWall(world)) {
                this.position.y = World.toBlock(this.position.y + this.height) * 0.5f - this.height - 0.001f;
                this.velocity.y = Math.min(this.velocity.y, 0.0f);
            }
            // Any downward collision zeroes the fall, unless the landing set a bounce.
            if (dy < 0.0f) {
                this.velocity.y = bounceVelocity;
            }
        } else if (dy != 0.0f) {
            boolean wasOnGround = this.onGround;
            if (this.onGround) {
                this.coyoteTimer = 0.12f;
            }
            this.onGround = false;
            // A ladder crouch leaving the ground either launches off a rise (smoothed vertical
            // speed over 2) or snaps down onto the slope.
            if (wasOnGround && this.crouchLocked) {
                if (this.groundVerticalSpeed > 2.0f) {
                    this.velocity.y = Math.max(this.velocity.y, this.groundVerticalSpeed * 0.9f);
                } else {
                    // Snap down to the surface to follow the slope.
                    float groundY = world.surfaceY(this.position.x, this.position.y, this.position.z);
                    // The snap only happens for a drop under 0.6 onto a spot where the box fits.
                    // It sinks the camera by that drop, and otherwise the feet are restored.
                    float previousY = this.position.y;
                    this.position.y = groundY;
                    if (previousY - groundY < 0.6f && !isColliding(world)) {
                        this.cameraSink = Math.min(0.6f, this.cameraSink + previousY - groundY);
                        this.onGround = true;
                        this.velocity.y = 0.0f;
                    } else {
                        this.position.y = previousY;
                    }
                }
            }
        }
        // Sampled before the horizontal moves, so both axes judge breaking through by the same
        // speed.
        float horizontalSpeed = getHorizontalSpeed();
        this.position.x += dx;
        // Step-up is allowed up to 1.05 on the ground or during coyote time, 0.55 in the air, and
        // not at all when falling faster than 8.
        if (isColliding(world) && !stepUp(world, !this.onGround && !(this.coyoteTimer > 0.0f) ? this.velocity.y > -8.0f ? 0.55f : 0.0f : 1.05f)) {
            // The body is blocked unless it may break through (canReleaseSpeed, or over 10 with
            // standsOnRail) and collectCollisions clears every overlapped block.
            if ((!canReleaseSpeed(horizontalSpeed) && (!(horizontalSpeed > 10.0f) || !standsOnRail(world))) || !collectCollisions(world, horizontalSpeed)) {
                // The box's leading face is put 0.001 short of the blocking block's edge, the axis
                // velocity is zeroed and the side is recorded.
                this.position.x = dx > 0.0f ? World.toBlock(this.position.x + 0.3f) * 0.5f - 0.3f - 0.001f : (World.toBlock(this.position.x - 0.3f) + 1) * 0.5f + 0.3f + 0.001f;
                this.velocity.x = 0.0f;
                this.lastBlockedDir = dx > 0.0f ? 0 : 1;
            } else {
                // Breaking through costs 12% of the horizontal speed.
                this.velocity.x *= 0.88f;
                this.velocity.z *= 0.88f;
            }
        }
        // The z axis repeats the x handling, with sides 2 and 3.
        this.position.z += dz;
        if (isColliding(world) && !stepUp(world, !this.onGround && !(this.coyoteTimer > 0.0f) ? this.velocity.y > -8.0f ? 0.55f : 0.0f : 1.05f)) {
            if ((!canReleaseSpeed(horizontalSpeed) && (!(horizontalSpeed > 10.0f) || !standsOnRail(world))) || !collectCollisions(world, horizontalSpeed)) {
                this.position.z = dz > 0.0f ? World.toBlock(this.position.z + 0.3f) * 0.5f - 0.3f - 0.001f : (World.toBlock(this.position.z - 0.3f) + 1) * 0.5f + 0.3f + 0.001f;
                this.velocity.z = 0.0f;
                this.lastBlockedDir = dz > 0.0f ? 2 : 3;
            } else {
                this.velocity.x *= 0.88f;
                this.velocity.z *= 0.88f;
            }
        }
    }

    /**
     * Hermite ease from 0 to 1 as value goes from edge0 to edge1, flat at both ends. It needs
     * edge0 < edge1.
     */
    private static float smoothstep(float edge0, float edge1, float value) {
        float t = Math.clamp((value - edge0) / (edge1 - edge0), 0.0f, 1.0f);
        return t * t * (3.0f - 2.0f * t);
    }

    /**
     * Probes outward from the box's side face in the given direction. It needs a solid at both
     * knee (0.45) and chest (1.3) height.
     */
    private boolean canLungeToward(World world, int dir, float maxDistance) {
        // The probes run at 0.04, then every 0.2, and maxDistance itself is always probed last.
        // With 0.55 that gives 0.04, 0.24, 0.44 and 0.55.
        float reach = 0.04f;
        while (true) {
            float probeX = this.position.x + DIR_X[dir] * (0.3f + reach);
            float probeZ = this.position.z + DIR_Z[dir] * (0.3f + reach);
            if (isSolidAt(world, probeX, this.position.y + 0.45f, probeZ) && isSolidAt(world, probeX, this.position.y + 1.3f, probeZ)) {
                return true;
            }
            if (reach >= maxDistance) {
                return false;
            }
            reach = Math.min(maxDistance, reach + 0.2f);
        }
    }

    private static boolean isSolidAt(World world, float x, float y, float z) {
        int blockX = World.toBlock(x);
        int blockY = World.toBlock(y);
        int blockZ = World.toBlock(z);
        // Breakable blocks of tile 27 do not count as solid for wall and ledge checks.
        return world.hasCollider(blockX, blockY, blockZ) && (!world.isBreakable(blockX, blockY, blockZ) || world.tileAt(blockX, blockY, blockZ) != 27);
    }

    /**
     * Drops the wall run and mantle outright, without the re-run block that endLunge sets.
     */
    void clearLungeState() {
        this.mantling = false;
        this.lunging = false;
        this.lungeDir = -1;
        this.mantleTime = 0.0f;
        this.lungeTime = 0.0f;
    }

    private void endLunge() {
        if (!this.lunging) {
            return;
        }
        this.lunging = false;
        // Remembering the wall and the time blocks a new wall run on the same wall for 0.45 s, and
        // a wall kick for 0.3 s.
        this.lastLungeDir = this.lungeDir;
        this.timeSinceLunge = 0.0f;
        this.lungeTime = 0.0f;
    }

    private void updateLunge(float dt, InputHandler in, World world, Effects fx) {
        // A wall run needs the body in the air, not roped, slamming, crouched, diving, submerged
        // or in the death view.
        boolean canWallRun = !this.onGround && !this.knockedBack && !this.crouching && !this.headBlocked && !this.crouchLocked && !this.crouchedDown && this.rollTimer <= 0.0f && !this.diving;
        if (this.lunging) {
            this.lungeTime += dt;
            float horizontalSpeed = getHorizontalSpeed();
            boolean crouchPressed = in.isActionPressed(KeyBinding.CROUCH);
            // Contact counts within 0.6 of the wall, so brief gaps up to 0.08 s do not end the
            // run.
            if (canLungeToward(world, this.lungeDir, 0.6f)) {
                this.lungeHoldTime = 0.0f;
            } else {
                this.lungeHoldTime += dt;
            }
            // A run also ends when forward is released, after 1.3 s, below 4 units/s, or on a
            // crouch press.
            if (!canWallRun || !this.movingForward || this.lungeHoldTime > 0.08f || this.lungeTime > 1.3f || horizontalSpeed < 4.0f || crouchPressed) {
                // Timing out or crouching off in the air pushes 2.5 away from the wall.
                if (!this.onGround && (this.lungeTime > 1.3f || crouchPressed)) {
                    this.velocity.x -= DIR_X[this.lungeDir] * 2.5f;
                    this.velocity.z -= DIR_Z[this.lungeDir] * 2.5f;
                }
                endLunge();
            }
        } else if (canWallRun && this.movingForward && getHorizontalSpeed() >= 7.5f && this.velocity.y < 13.0f && this.rollTimeLeft <= 0.0f && this.dashTimer <= 0.0f
                && this.position.y - world.surfaceY(this.position.x, this.position.y + 0.1f, this.position.z) > 0.7f) {
            // A new run needs forward held at 7.5 units/s or more, a rise slower than 13, no roll
            // or dash, and more than 0.7 of height above the surface.
            float horizontalSpeed = getHorizontalSpeed();
            int bestDir = -1;
            // The best candidate is the wall most ahead of the motion, starting from a floor of
            // −0.3, so walls well behind are never chosen.
            float bestAlong = -0.3f;
            for (int dir = 0; dir < 4; dir++) {
                // A wall must be within 0.55, and the wall just left is skipped for 0.45 s.
                if (canLungeToward(world, dir, 0.55f) && (dir != this.lastLungeDir || !(this.timeSinceLunge < 0.45f))) {
                    float along = (this.velocity.x * DIR_X[dir] + this.velocity.z * DIR_Z[dir]) / horizontalSpeed;
                    // Walls almost straight ahead (along over 0.8) are skipped, as are walls where
                    // the speed along the wall would be under 6. On equal scores the later side
                    // wins.
                    if (!(along > 0.8f) && !(along < bestAlong) && !((float) Math.sqrt(Math.max(0.0f, 1.0f - along * along)) * horizontalSpeed < 6.0f)) {
                        bestDir = dir;
                        bestAlong = along;
                    }
                }
            }
            if (bestDir >= 0) {
                startLunge(bestDir, fx);
            }
        }
        // A horizontal block this tick, with no wall run or mantle running, tries a ledge climb on
        // that side.
        if (this.lastBlockedDir >= 0 && !this.lunging && !this.mantling) {
            tryLedgeClimb(world, this.lastBlockedDir, fx);
        }
    }

    private void startLunge(int dir, Effects fx) {
        this.lunging = true;
        this.lungeStarted = true;
        this.lungeDir = dir;
        this.lungeHoldTime = 0.0f;
        this.lungeTime = 0.0f;
        // The rise is damped into the range 0.3 to 4. Rising at 10 gives 4, and falling at 8 gives
        // 0.3, so a run never starts downward.
        this.velocity.y = Math.clamp(this.velocity.y * 0.4f + 1.2f, 0.3f, 4.0f);
        // Air jumps are refilled when a wall run starts.
        this.jumpsLeft = 1 + this.extraJumps;
        this.canDash = false;
        this.sliding = false;
        fx.play(Effects.SoundEvent.BODY_THUD, 0.3f, 0.75f);
        fx.play(Effects.SoundEvent.DEBRIS_KNOCK, 0.12f, 0.7f);
    }

    private void steerLunge(float dt) {
        int dir = this.lungeDir;
        // Keep a constant push into the wall.
        float intoWall = 3.0f - (this.velocity.x * DIR_X[dir] + this.velocity.z * DIR_Z[dir]);
        // This sets the into-wall velocity to exactly 3.
        this.velocity.x += DIR_X[dir] * intoWall;
        this.velocity.z += DIR_Z[dir] * intoWall;
        // What is left without the push is the motion along the wall.
        float alongX = this.velocity.x - DIR_X[dir] * 3.0f;
        float alongZ = this.velocity.z - DIR_Z[dir] * 3.0f;
        float alongSpeed = (float) Math.sqrt(alongX * alongX + alongZ * alongZ);
        float maxSpeed = BOUNCE_MAX_SPEED * this.moveScale * speedMultiplier;
        // Motion along the wall of 0.5 or less, or already at the cap (14.5 times the speed
        // scales), is left unchanged.
        if (alongSpeed <= 0.5f || alongSpeed >= maxSpeed) {
            return;
        }
        // Below the cap it speeds up along the wall at 12 units/s².
        float newSpeed = Math.min(maxSpeed, alongSpeed + 12.0f * dt);
        this.velocity.x = alongX / alongSpeed * newSpeed + DIR_X[dir] * 3.0f;
        this.velocity.z = alongZ / alongSpeed * newSpeed + DIR_Z[dir] * 3.0f;
    }

    private boolean tryWallKick(World world, float lookX, float lookZ, Effects fx) {
        // During a wall run the kick uses the current wall. Otherwise it looks for a wall within
        // 0.12.
        int dir = this.lunging ? this.lungeDir : -1;
        if (dir < 0) {
            float bestScore = -0.5f;
            for (int candidate = 0; candidate < 4; candidate++) {
                if (canLungeToward(world, candidate, 0.12f) && (candidate != this.lastLungeDir || !(this.timeSinceLunge < 0.3f))) {
                    // Score is the negated dot of the look direction with the wall side. It
                    // favours walls behind the view and rejects any wall the view faces at a dot
                    // of 0.5 or more.
                    float score = -(lookX * DIR_X[candidate] - lookZ * DIR_Z[candidate]);
                    if (score > bestScore) {
                        bestScore = score;
                        dir = candidate;
                    }
                }
            }
            // Without a wall, or within 0.4 of the surface below, there is no kick.
            if (dir < 0 || this.position.y - world.surfaceY(this.position.x, this.position.y + 0.1f, this.position.z) < 0.4f) {
                return false;
            }
        }
        float awayX = -DIR_X[dir];
        float awayZ = -DIR_Z[dir];
        // Splits off the into-wall part of the velocity, so the kick keeps the motion along the
        // wall.
        float intoWall = this.velocity.x * DIR_X[dir] + this.velocity.z * DIR_Z[dir];
        float tangentX = this.velocity.x - DIR_X[dir] * intoWall;
        float tangentZ = this.velocity.z - DIR_Z[dir] * intoWall;
        // The into-wall part is replaced by 9.5 away from the wall, and the rise is at least 10.5.
        this.velocity.x = tangentX + awayX * LUNGE_SPEED;
        this.velocity.z = tangentZ + awayZ * LUNGE_SPEED;
        this.velocity.y = Math.max(this.velocity.y, LUNGE_JUMP_Y);
        // (viewX, viewZ) is the look direction.
        float viewX = lookX;
        float viewZ = -lookZ;
        // Bend the kick toward the view direction when looking away from the wall.
        if (viewX * awayX + viewZ * awayZ > -0.2f) {
            // The speed here is never zero, because the away component alone is 9.5. The direction
            // moves 35% toward the view, and the speed stays the same.
            float horizontalSpeed = getHorizontalSpeed();
            float blendX = this.velocity.x / horizontalSpeed + (viewX - this.velocity.x / horizontalSpeed) * 0.35f;
            float blendZ = this.velocity.z / horizontalSpeed + (viewZ - this.velocity.z / horizontalSpeed) * 0.35f;
            float blendLength = (float) Math.sqrt(blendX * blendX + blendZ * blendZ);
            if (blendLength > 0.001f) {
                this.velocity.x = blendX / blendLength * horizontalSpeed;
                this.velocity.z = blendZ / blendLength * horizontalSpeed;
            }
        }
        endLunge();
        // This overwrites what endLunge recorded, so a kick off a wall that was not being run
        // still blocks an immediate repeat on it.
        this.lastLungeDir = dir;
        this.timeSinceLunge = 0.0f;
        this.lungeDir = dir;
        // Another kick has to wait 0.2 s.
        this.wallBounceTimer = 0.2f;
        this.jumpsLeft = 1 + this.extraJumps;
        this.variableJump = false;
        this.sinceJump = 0.0f;
        // Resetting groundTimer also stops air turning for 0.3 s.
        this.groundTimer = 0.0f;
        this.wallJumping = false;
        this.canDash = false;
        this.controlFactor = 0.6f;
        this.bounced = true;
        fx.play(Effects.SoundEvent.JUMP, 0.55f, 0.8f);
        fx.play(Effects.SoundEvent.BODY_THUD, 0.35f, 0.62f);
        fx.play(Effects.SoundEvent.DEBRIS_KNOCK, 0.14f, 0.6f);
        return true;
    }

    /**
     * Looks for a ledge top in the blocked direction that the full-height body can reach. If one
     * is found, it starts a mantle toward it.
     */
    private void tryLedgeClimb(World world, int dir, Effects fx) {
        // No climb on the ground, roped, slamming, submerged, ladder-crouched, during the death
        // view, or when falling faster than 22.
        if (this.onGround || this.knockedBack || this.crouching || this.headBlocked || this.crouchLocked || this.rollTimer > 0.0f || this.velocity.y < -22.0f) {
            return;
        }
        // facing is the dot of the view with the wall side.
        float facing = (float) Math.sin(this.yaw) * DIR_X[dir] - (float) Math.cos(this.yaw) * DIR_Z[dir];
        // The player must push toward the wall (input dot of 0.3 or more) or hold forward while
        // facing it within about 60°.
        if (this.inputDir.x * DIR_X[dir] + this.inputDir.z * DIR_Z[dir] < 0.3f && (!this.movingForward || !(facing > 0.5f))) {
            return;
        }
        float savedHeight = this.height;
        float startY = this.position.y;
        float startX = this.position.x;
        float startZ = this.position.z;
        boolean wasCrouched = this.crouchedDown;
        // A crouched body is tested as if standing, with its feet lowered by the crouch drop.
        float baseY = this.crouchedDown ? startY - 0.79999995f : startY;
        this.height = PLAYER_HEIGHT;
        this.position.y = baseY;
        // If the standing body does not fit here, the search loop below never runs.
        boolean standingFits = !isColliding(world);
        // Ledges are probed 0.62 beyond the body's center in the climb direction.
        float ledgeX = startX + DIR_X[dir] * 0.62f;
        float ledgeZ = startZ + DIR_Z[dir] * 0.62f;
        float ledgeY = Float.NaN;
        // The reach is 3 in a shaft that canClimbLedge accepts while the body rises slower than 3,
        // and 1.85 otherwise.
        float maxRise = standingFits && this.velocity.y < 3.0f && canClimbLedge(world) ? 3.0f : 1.85f;
        // Candidate tops are block edges from just above the feet upward, checked until the rise
        // exceeds the reach.
        for (float tryY = (World.toBlock(baseY + 0.3f) + 1) * 0.5f; standingFits && tryY - baseY <= maxRise + 0.001f; tryY += 0.5f) {
            // A top counts when there is a solid 0.25 below it at the probe and the body fits
            // standing on it.
            if (isSolidAt(world, ledgeX, tryY - 0.25f, ledgeZ)) {
                this.position.set(ledgeX, tryY, ledgeZ);
                boolean pathClear = !isColliding(world);
                // The body must also fit on the way up before moving onto the ledge.
                for (float liftY = baseY; pathClear && liftY <= tryY + 0.001f; liftY += 0.5f) {
                    // Heights are checked every 0.5 from the feet to the top, at the starting x
                    // and z.
                    this.position.set(startX, Math.min(liftY, tryY), startZ);
                    if (isColliding(world)) {
                        pathClear = false;
                    }
                }
                if (pathClear) {
                    ledgeY = tryY;
                    break;
                }
            }
        }
        // Position and height are restored before the result is used.
        this.position.set(startX, startY, startZ);
        this.height = savedHeight;
        // Rises under 0.35 are left to step-up.
        if (Float.isNaN(ledgeY) || ledgeY - baseY < 0.35f) {
            return;
        }
        if (wasCrouched) {
            this.crouchedDown = false;
            this.position.y = baseY;
            this.eyeHeight += 0.79999995f;
        }
        this.height = PLAYER_HEIGHT;
        this.mantling = true;
        this.mantleStarted = true;
        this.lunging = false;
        this.sliding = false;
        this.lungeDir = dir;
        this.mantleTime = 0.0f;
        // The duration is 0.22 s plus up to 0.14 for rises up to 1.85, plus up to 0.16 more for
        // rises from 1.85 to 3.0. A rise of 1.0 takes about 0.30 s, and a rise of 3.0 takes 0.52
        // s.
        this.mantleDuration = 0.22f + 0.14f * Math.clamp((ledgeY - baseY) / 1.85f, 0.0f, 1.0f)
                + 0.16f * Math.clamp((ledgeY - baseY - 1.85f) / 1.15f, 0.0f, 1.0f);
        this.mantleFrom.set(this.position);
        this.mantleTo.set(ledgeX, ledgeY, ledgeZ);
        // The exit speed is 60% of the speed at the start of the tick, kept between 4.5 and 10.
        this.mantleSpeed = Math.clamp(this.speed * 0.6f, 4.5f, 10.0f);
        this.jumpsLeft = 1 + this.extraJumps;
        fx.play(Effects.SoundEvent.BODY_THUD, 0.32f, 0.8f);
        fx.play(Effects.SoundEvent.DEBRIS_KNOCK, 0.13f, 0.85f);
    }

    /**
     * Moves the body along the climb path with no collision, then sets it down on the ledge.
     */
    private void updateMantle(float dt, World world) {
        this.mantleTime += dt;
        float progress = Math.min(1.0f, this.mantleTime / this.mantleDuration);
        // The rise eases out over the first 70% of the climb.
        float smooth = 1.0f - smoothstep(0.0f, 0.7f, progress);
        float rise = 1.0f - smooth * smooth;
        // The forward move only starts at 45% of the climb, so the body goes up before it goes
        // over.
        float slide = smoothstep(0.45f, 1.0f, progress);
        float tx = this.mantleFrom.x + (this.mantleTo.x - this.mantleFrom.x) * slide;
        float tz = this.mantleFrom.z + (this.mantleTo.z - this.mantleFrom.z) * slide;
        float ty = this.mantleFrom.y + (this.mantleTo.y - this.mantleFrom.y) * rise;
        // Velocity is derived from this step's displacement, so readers see the actual motion.
        this.velocity.set((tx - this.position.x) / dt, (ty - this.position.y) / dt, (tz - this.position.z) / dt);
        this.position.set(tx, ty, tz);
        this.onGround = false;
        this.airTime += dt;
        // Holding the fall reference at the current height means the climb never counts as a fall.
        this.lastGroundY = this.position.y;
        if (progress < 1.0f) {
            return;
        }
        this.mantling = false;
        this.position.set(this.mantleTo);
        // The body leaves the ledge moving toward it at mantleSpeed, on the ground.
        this.velocity.set(DIR_X[this.lungeDir] * this.mantleSpeed, 0.0f, DIR_Z[this.lungeDir] * this.mantleSpeed);
        this.onGround = true;
        this.coyoteTimer = 0.12f;
        this.sinceRoll = 0.0f;
        this.airTime = 0.0f;
        this.landingBounce += 1.4f;
        this.lungeDir = -1;
        // If the ledge spot overlaps a block, the body is raised in 0.5 steps, at most 8 times.
        for (int i = 0; i < 8 && isColliding(world); i++) {
            this.position.y += 0.5f;
        }
    }

    /**
     * Counts from 0 to 1 over the climb, or returns −1 when no climb is running.
     */
    public float getMantleProgress() {
        return this.mantling ? Math.min(1.0f, this.mantleTime / this.mantleDuration) : -1.0f;
    }

    /**
     * The same impulse also drives the animator's offset.
     */
    public void addImpulse(float x, float y, float z) {
        this.velocity.add(x, y, z);
        this.animator.addOffset(x, y, z);
        // An upward impulse over 0.5 lifts the body off the ground and ends a slide.
        if (y > 0.5f) {
            this.onGround = false;
            this.sliding = false;
        }
    }

    // The animation cues (shots, swings, flinches) under the name the hero weapons read them by
    final CameraDelta anim = animator;

    // The view a cutscene (finisher) leaves the player with
    /** Seconds the look input may not turn the view, and how fast it turns back to the input afterwards (1 at once). */
    public float lockTime, turnRate = 1.0f;

    /** Launched (by a ring, pad or blast) since the last tick; the training ground's launch step reads it. */
    public boolean launched;
    /** The run grants a glide (Valkyrie Wings); read by the run. */
    public boolean canGlide;
    /** A global water level over every world (a flood); below everything unless set. */
    public static float waterLevel = Float.NEGATIVE_INFINITY;

    /** Sets the player down on the ground below when it is at most maxDrop under the feet (no ground: unchanged). */
    public void dropToGround(World world, float maxDrop) {
        // Probes from 0.5 above the feet. A result of −100 or below means no ground.
        float ground = world.heightAt(this.position.x, this.position.y + 0.5f, this.position.z);
        // A ground value above the feet also passes the check, so the body is lifted onto it.
        if (ground > -100.0f && this.position.y - ground <= maxDrop) {
            this.position.y = ground;
            this.velocity.y = 0.0f;
            this.onGround = true;
        }
    }

    /** Stops the body: no velocity and no rope pull. */
    public void resetMotion() {
        this.velocity.zero();
        stopPull();
    }

    /** The middle of the body, half its height above the feet. */
    public Vector3f getCenterPosition(Vector3f out) {
        // Uses the current height, so a crouched body's center is 0.5 above the feet.
        return out.set(this.position.x, this.position.y + getHeight() * 0.5f, this.position.z);
    }

    /** The local player's name as the scoreboards and tags show it (the profile's, copied each frame by the game). */
    public String name = "Player";

    /** The view is held by a cutscene (see lockTime). */
    public boolean isLocked() {
        // Reads only lockTime. Nothing in this class counts it down.
        return this.lockTime > 0.0f;
    }

    public boolean isAlive() {
        return !isDead();
    }

    /** Drops what a cutscene left on the view: camera sink, landing bob, tilt and any look target. */
    public void resetView() {
        // Only view offsets are cleared here. Yaw and pitch stay as they are.
        this.cameraSink = 0.0f;
        this.landingBob = 0.0f;
        this.tilt = 0.0f;
        this.hasLookTarget = false;
    }

    // The run's barrier state
    /** A barrier (the hero's overheal shield) covers the player; the run sets it each frame from its ability effects. */
    public boolean shielded;

    /** Starts the fall measure again at the current height (after a teleport no fall is counted). */
    public void resetFall() {
        // The next landing's fall is measured from here.
        this.lastGroundY = this.position.y;
        this.fallDistance = 0.0f;
    }
}
