/*
 * Holds one entity's locomotion, animation, combat timers and steering targets as public fields,
 * with only small helpers. tick advances the timers by dt and watches the rendered height: a drop
 * restarts airTime and adds to a bounce value that decays over time. teleportTo and moveTo set the
 * target position. reset clears most per-life state but leaves cooldown, elapsed, hurtTime, the
 * turn values and all steering fields as they were.
 */
package org.example.pathing;

/**
 * Mutable per-entity locomotion and animation state.
 */
public final class AgentState {

    // Animation / locomotion states
    public static final byte STATE_IDLE    = 0;
    public static final byte STATE_WALK    = 1;
    public static final byte STATE_RUN     = 2;
    public static final byte STATE_JUMP    = 3;
    public static final byte STATE_FALL    = 4;
    public static final byte STATE_ATTACK  = 5;
    public static final byte STATE_HURT    = 6;
    public static final byte STATE_DEAD    = 7;
    public static final byte STATE_SPECIAL = 8;
    /**
     * One past the highest state code, so it is the length for any table indexed by state.
     */
    public static final int STATE_COUNT = 9;

    // Shared tuning defaults
    public static final float FRICTION = 0.25f;
    public static final float DAMPING = 0.8f;
    public static final float MIN_SPEED = 0.15f;

    public byte  state = STATE_IDLE;
    public float stateTime;
    public float cooldown;

    // Target position set by teleportTo and moveTo.
    public float posX, posY, posZ;
    public boolean hasTarget;
    public float blend;
    public boolean snapped;

    /**
     * Starts and resets at 99; tick sets it to 0 only when it sees the height drop.
     */
    public float airTime = 99f;
    public float bounce;

    /**
     * -1 means no previous sample: tick compares heights only when lastY >= 0, so the first tick
     * after construction or reset just records renderY. A recorded renderY below zero also skips
     * the check on the next tick.
     */
    public float lastY = -1f;
    public boolean grounded;

    public float hitTimer;
    public float invulnTime   = 10f;
    public float stunTimer;
    public float knockbackTimer;
    public int hitCount;

    public boolean tracking;
    public float elapsed;
    public boolean alert;
    public float hurtTime;

    public float moveSpeed;
    public float jumpVelocity;
    public float fallSpeed;
    public float recoil;
    public int attackCount;
    public float attackTime;
    public float pathTimer;
    public float aimX;
    public int comboStep;
    public float turnRate;
    public float turnTarget;
    public int frame;
    public int frames;

    public boolean wasGrounded;
    public float swayX, swayY, swayZ;
    public float wobble;
    public float lean, leanTarget;
    public float phase;
    public int phaseOffset;
    public float lastDistance;
    public int ticks;
    public boolean swimming;

    // Directive picked by ActionPicker and the targets Steering and Avoidance keep for it.
    public byte action;
    public float actionTime;
    public boolean holdingSteal;
    public float strafeAngle;
    public float weaveTime;
    public float repathCooldown;
    public float destX, destY, destZ;
    public boolean hasDestination;
    public float anchorX, anchorY, anchorZ;
    /** Serial ids of the shield taken cover behind and of the ally guarded; 0 for none. */
    public int shieldId;
    public int wardId;
    public int lastProjectileId;
    public float steerX, steerZ;
    public float steerStrength;

    public void reset() {
        state = STATE_IDLE;
        stateTime = 0f;
        snapped = false;
        hasTarget = false;
        blend = 0f;
        airTime = 99f;
        bounce = 0f;
        lastY = -1f;
        grounded = false;
        knockbackTimer = 0f;
        stunTimer = 0f;
        hitCount = 0;
        tracking = false;
        alert = false;
        recoil = 0f;
        fallSpeed = 0f;
        attackCount = 0;
        attackTime = 0f;
        comboStep = 0;
    }

    /**
     * stateTime restarts only on a real change, so calling this every frame with the same state
     * keeps the time running.
     */
    public void setState(byte newState) {
        if (state != newState) {
            state = newState;
            stateTime = 0f;
        }
    }

    public boolean isStunned()      { return stunTimer > 0f; }
    public boolean isKnockedBack()  { return knockbackTimer > 0f; }

    public void tick(float dt, float renderY, float surfaceDist) {
        stateTime += dt;
        cooldown  -= dt;
        elapsed   += dt;
        stunTimer -= dt;
        knockbackTimer -= dt;
        // These counters fall below zero without a clamp, which is why isStunned and isKnockedBack
        // test > 0.
        fallSpeed -= dt;
        attackTime -= dt;
        turnRate -= dt;
        turnTarget -= dt;
        airTime   += dt;

        // Halves bounce about once per unit of dt; with dt = 0.5 the factor is about 0.71.
        bounce *= (float) Math.exp(-0.69f * dt);

        if (lastY >= 0f && renderY < lastY - 0.01f) {
            airTime = 0f;
            // A drop of 2 with surfaceDist 4 adds 0.5. A surfaceDist under 1 counts as 1, so a
            // drop of 2 adds 2.
            bounce += (lastY - renderY) / Math.max(1f, surfaceDist);
        }
        lastY = renderY;
    }

    public void teleportTo(float x, float y, float z) {
        this.posX = x;
        this.posY = y;
        this.posZ = z;
        this.hasTarget = true;
        // snapped stays true until reset, so later moveTo calls skip the blend cap.
        this.snapped = true;
        this.blend = 0f;
    }

    public void moveTo(float x, float y, float z) {
        this.posX = x;
        this.posY = y;
        this.posZ = z;
        this.hasTarget = true;
        if (!snapped) {
            // Keeps any blend below 1 and caps anything higher at 1.
            this.blend = Math.min(this.blend, 1f);
        }
    }
}
