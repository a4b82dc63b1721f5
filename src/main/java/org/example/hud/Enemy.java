/*
 * Holds the state of one enemy. A Type constant supplies its fixed stats, while the instance
 * carries mutable health, armour, timers, flags, links and vectors. Other systems read and write
 * these directly through public fields. The constructor seeds health and armour from the type,
 * takes a serial id from a shared counter and staggers starting timers so enemies created together
 * do not act in step. weaponOffset derives a per-type mount point from position, yaw and the
 * type's scale.
 */
package org.example.hud;

import org.joml.Vector3f;

public final class Enemy {

    public static final float MIN_SPEED = 0.3f;
    public static final float MAX_SPEED = 3.5f;

    /**
     * Shared by all instances. Each construction pre-increments it, so the first serial id is 1.
     */
    private static int serialCounter = 0;

    /**
     * The constructor takes hp, radius, speed, color, score, ground, halfHeight, armor, scale in
     * that order, which differs from the order the fields are declared in.
     */
    public enum Type {
        DRONE(30f, 0.9f, 11f, 0x3F8CFF, 100, false, 0.6f, 0f, 1.5f),
        SEEKER(16f, 0.75f, 19f, 0xFF3355, 150, false, 0.6f, 0f, 1.5f),
        BRUTE(170f, 1.7f, 7f, 0xFF8A2A, 400, false, 1.2f, 195f, 1.5f),
        GRUNT(45f, 0.9f, 7.5f, 0x9A5A3A, 120, true, 1.14f, 0f, 1.2f),
        CHARGER(155f, 1.2f, 16f, 0xD8667A, 300, true, 0.96f, 115f, 1.2f),
        TROLL(560f, 1.6f, 4.6f, 0x8FB06A, 700, true, 1.9f, 0f, 1.0f),
        BUILDER(55f, 0.8f, 6.8f, 0x3F7FD8, 250, true, 0.85f, 0f, 1.0f),
        LEADER(120f, 1.0f, 6.2f, 0xE8B040, 450, true, 1.2f, 0f, 1.0f),
        HEALER(70f, 0.8f, 6.5f, 0x2EC4B0, 350, true, 1.0f, 0f, 1.0f),
        SHIELD(130f, 0.8f, 5.2f, 0xD83A2A, 300, true, 1.15f, 0f, 1.0f),
        RUNNER(60f, 0.7f, 12.5f, 0x3EC8D8, 220, true, 0.85f, 0f, 1.0f),
        HUSKARL(150f, 0.85f, 7.2f, 0xB8C4D8, 350, true, 1.1f, 60f, 1.0f),
        VALKYRIE(90f, 0.9f, 15f, 0xB49CFF, 300, false, 0.9f, 0f, 1.0f),
        VOLVA(110f, 0.8f, 6.0f, 0x9A7AE0, 450, true, 1.05f, 0f, 1.0f),
        WORM(260f, 1.1f, 9.0f, 0xB07A48, 500, true, 1.2f, 0f, 1.0f),
        BANNER(700f, 1.5f, 4.2f, 0xE0A83A, 800, true, 1.8f, 120f, 1.0f),
        ;

        public final float hp, radius, speed, halfHeight, armor, scale;
        public final int color, score;
        public final boolean ground;

        Type(float hp, float radius, float speed, int color, int score, boolean ground, float halfHeight,
                float armor, float scale) {
            this.hp = hp;
            this.radius = radius;
            this.speed = speed;
            this.color = color;
            this.score = score;
            this.ground = ground;
            this.halfHeight = halfHeight;
            this.armor = armor;
            this.scale = scale;
        }

        public float getImpactMultiplier() {
            // Types without a case get 1.0. TROLL, at 9.0, is the largest.
            return switch (this) {
                case BRUTE -> 5.0f;
                case TROLL -> 9.0f;
                case WORM -> 6.0f;
                case BANNER -> 7.0f;
                case SHIELD, HUSKARL -> 2.0f;
                case CHARGER -> 3.0f;
                default -> 1.0f;
            };
        }

        /** Types whose attacks run as a state machine in the foe AI: RUNNER and every constant after it. */
        public boolean hasAttackState() {
            return isAdvanced();
        }

        /** Knockback mass: the heavy bodies take the same share as their impact. */
        public float mass() {
            return getImpactMultiplier();
        }

        /**
         * Forwards to mass, which forwards to getImpactMultiplier, so all three agree; CHARGER
         * gives 3.0.
         */
        public float getWeight() {
            return mass();
        }

        public boolean isGrunt() {
            return this == GRUNT;
        }

        public boolean isMidTier() {
            // Covers the ordinal range TROLL through SHIELD inclusive: TROLL, BUILDER, LEADER,
            // HEALER and SHIELD. Reordering the constants changes this set, as it does for
            // isAdvanced.
            return ordinal() >= TROLL.ordinal() && ordinal() <= SHIELD.ordinal();
        }

        public boolean isAdvanced() {
            // RUNNER through BANNER, six types in all.
            return ordinal() >= RUNNER.ordinal();
        }
    }

    /**
     * Assigned by the field initialiser, before the constructor body runs, so it is already set
     * when the constructor uses it.
     */
    public int serialId = ++serialCounter;
    public int variant;
    public final Vector3f headPoint = new Vector3f();
    public final Vector3f weaponPoint = new Vector3f();
    // Writes the type-specific mount point in front of the enemy and returns its radius
    public float weaponOffset(Vector3f visionOrigin) {
        // Yaw 0 faces +z: -sin 0 is 0 and cos 0 is 1, giving forward (0, 1) in x and z.
        float sx = -(float)Math.sin(yaw), sz = (float)Math.cos(yaw);
        float s = type.scale;
        float up, fwd, mz;
        // up and fwd are unscaled offsets and mz is the mount radius; all three are multiplied by
        // scale. For example, BRUTE at scale 1.5 and yaw 0 puts the point 1.89 up and 0.45 along
        // +z and returns 0.51.
        switch (type) {
            case DRONE -> { up=0f; fwd=0f; mz=0.26f; }
            case BRUTE -> { up=1.26f; fwd=0.30f; mz=0.34f; }
            case GRUNT -> { up=0.46f; fwd=0.46f; mz=0.30f; }
            case CHARGER -> { up=0.12f; fwd=1.02f; mz=0.40f; }
            case TROLL -> { up=1.42f; fwd=0.78f; mz=0.55f; }
            case BUILDER -> { up=0.52f; fwd=0.10f; mz=0.30f; }
            case LEADER -> { up=0.95f; fwd=0.12f; mz=0.30f; }
            case HEALER -> { up=0.80f; fwd=0.08f; mz=0.26f; }
            case SHIELD -> { up=0.92f; fwd=0.06f; mz=0.30f; }
            case RUNNER -> { up=0.62f; fwd=0.34f; mz=0.26f; }
            case HUSKARL -> { up=0.98f; fwd=0.06f; mz=0.30f; }
            case VALKYRIE -> { up=0.62f; fwd=0.10f; mz=0.28f; }
            case VOLVA -> { up=0.86f; fwd=0.10f; mz=0.28f; }
            case WORM -> { up=0.90f; fwd=0.70f; mz=0.50f; }
            case BANNER -> { up=1.45f; fwd=0.20f; mz=0.50f; }
            // SEEKER has no case and lands here, leaving visionOrigin unchanged and returning
            // radius 0.
            default -> { return 0f; }
        }
        // Only the horizontal offset follows yaw; the vertical offset ignores tilt and pitch.
        visionOrigin.set(position.x + sx * fwd*s, position.y + up*s, position.z + sz * fwd*s);
        return mz * s;
    }
    public final Type type;
    public final Vector3f position = new Vector3f();
    public final Vector3f velocity = new Vector3f();
    public float health;
    public float armor;
    public float maxArmor;
    public float actionTimer;
    public float wanderTimer;
    public float attackTimer;
    public float hitFlash;
    public float phase;
    public float yaw;
    public float turnRate;
    public float stunTimer;
    public float stunImmunity;
    public float maxHealth;
    public float speed = 1f;
    public float recoil;
    public int weakSpot = -1;
    public boolean breaching;
    public boolean draining;
    public boolean boss;
    public int spawnSlot;
    /**
     * Bit value 8 is set once by WaveDirector's FRENZY mutation, so that speed boost applies only
     * once per enemy.
     */
    public byte statusBits; // status bit flags
    /** The status bits as the affixes last saw them (their edges play the blink sound and the storm bolt). */
    public byte prevStatusBits;
    public boolean frozen;
    float stunnedUntil;
    public final Vector3f knockback = new Vector3f();
    float stagger;
    float lean;
    float slowTimer;
    public float tiltX;
    public float tiltZ;
    public boolean dead;
    public boolean removed;
    public boolean parachuting;
    public boolean landed;
    RenderState renderState;
    public Enemy leader;
    public float leaderTimer;
    public int leaderSlot;
    /**
     * True only while a leader is linked, that leader is not dead and leaderTimer is positive. It
     * does not read this enemy's own dead flag.
     */
    public boolean isAlive() { return leader != null && !leader.dead && leaderTimer > 0f; }
    public final Vector3f scratch = new Vector3f();
    public byte patternPhase;
    public float recovery;
    public float heat;
    public float regen;
    public float suppression;
    public float bannerPower;
    public float hornPulse;
    public final Vector3f anchor = new Vector3f();
    public boolean anchored;
    public float orbitAngle;
    public float orbitRadius;
    public float orbitSpeed;
    int pathNode = -1;
    int pathStep;
    int pathLength;
    int standTicks;
    int hopTicks;
    float hopX;
    float hopY;
    float hopZ;
    float gaitSpeed;
    float gaitPhase;
    float bodyPitch;
    float bodyRoll;
    int animFrame;
    float animTime;
    boolean meleeReady;
    boolean thrown;
    public byte netFlags;
    public float ringOffset;
    public int lastAttacker;
    public int poolMask;
    public float decalTime;
    public byte corpseState;
    public boolean unspawned;
    public boolean synced;
    public boolean sealed;
    public final org.example.pathing.AgentState agentState = new org.example.pathing.AgentState();
    byte scoredMask;
    byte colorBits;
    boolean lateJoin;

    /** The same vectors and states under the names other callers read them by. */
    public final Vector3f pos = position, vel = velocity;
    /**
     * Each of these names refers to the single agentState object, so a write through squad or
     * motion changes agentState itself.
     */
    public final org.example.pathing.AgentState agent = agentState, squad = agentState, motion = agentState;
    /** The type's size, look and mass under the names the hit tests and renderers read. */
    public final Type creature, hitbox, kind, shape, body, bounds, stats, profile, model, role;
    /**
     * center is the position vector itself, so writes through center move the enemy.
     */
    public final Vector3f center = position;
    /**
     * facing starts at +z, the direction weaponOffset treats as yaw 0, and forward is the same
     * vector.
     */
    public final Vector3f facing = new Vector3f(0f, 0f, 1f), forward = facing;
    /**
     * One vector under three names; a write through any of them is seen by all three.
     */
    public final Vector3f prevVel = new Vector3f(), prevVelocity = prevVel, lastVelocity = prevVel;
    public final Vector3f look = new Vector3f(), goal = new Vector3f(), moveOrigin = new Vector3f();
    public final Vector3f momentum = new Vector3f(), launchImpulse = new Vector3f(), deathImpulse = new Vector3f();
    public final Vector3f netPosition = new Vector3f(), renderPos = new Vector3f();
    /**
     * These references are held directly, and nothing in this class clears them, so they can point
     * at an enemy that is already dead or removed.
     */
    public Enemy target, chaseTarget, lastHitBy;
    /** Opacity the renderer draws it with, 1 when fully there. */
    public float alpha = 1f;
    public boolean shielded;
    public String name;
    // Behaviour state: the state machine, its clock and the animation action.
    public byte state;
    public int prevState, aggroState, motionOverride;
    public float stateTime, savedStateTime, actionTime;
    public byte action, prevAction, poseState;
    /**
     * navSlot starts at -1 while the other ints declared here start at 0.
     */
    public int tumbleState, stunState, pathKind, pathMode, pathStatus, navSlot = -1, pathTries;
    // Links to other actors by serial or player id (0 or -1 for none).
    public int linkId, heldBy, targetId = -1, aggroId = -1, lockedTarget = -1, sourceId, team;
    public int affixes, typeId, riseTimer, armorValue, shieldValue, spawnIndex, hitsTaken, lastSeenTick;
    public int busyTicks, airTicks, idleTicks, knockTicks, comboTicks, lockTimer, knockTimer;
    public byte riseSlot;
    public float cooldown, attackCooldown, shotCooldown, strikeCooldown, abilityCooldown, actionCooldown;
    public float abilityTimer, chargeTimer, grabTimer, grabTime, leapTimer, lungeTimer, knockbackTimer;
    public float knockbackTime, knockbackX, knockbackZ, knockbackScale = 1f, sightTimer, pathTimer, pathDelay;
    public float stepTimer, shoveTimer, digCooldown, burnTimer, burnTime, burn, frostTimer, statusTimer;
    public float thrownTime, throwDuration, airborneTime, hitStun, knockStun, hitStagger, staggerTime, maxStagger;
    /**
     * damageScale, moveScale, strength and the other fields initialised to 1 leave products
     * unchanged until something sets them.
     */
    public float shield, maxShield, barrier, damageScale = 1f, moveScale = 1f, strength = 1f, damage;
    public float baseSpeed, walkSpeed, verticalSpeed, scale = 1f, pitch, roll, tiltY, tiltXVel, tiltYVel, yawVel;
    public float netYaw, netTiltX, netTiltY, aimYaw, aimPitch, rotation, drawX, drawZ;
    public float pulse, cycleTime, moveTimer, idleTime, aiDelay, wobblePhase, wobble, wobbleAmplitude, walkCycle, walkPhase;
    public float carrySwayX, carrySwayY, flash, flashTime, flashTimer, hitTimer, fadeTimer, hurtTimer, hpRatio = 1f;
    public float captureTime, lifeTime, charge, lift, clock, lastHitAt, lastHitTimer, enrageTimer, enrageElapsed;
    public float chaseTimer, targetTime, turnTimer, shownHealth, lockX, lockZ, mass = 1f;
    public boolean grounded, onGround, airborne, inFluid, elite, marked, affixed, risen, brutal, fortified;
    public boolean captured, despawned, despawning, dying, dummy, targetable, objective, immune;
    public boolean inactive, cloaked, flying, fromWave, enraged, flagged, forceApplied, grabbed, aggressive;
    public boolean alerted, hitThisTick, mirrored, pendingLaunch, prevStunned, prevKnockedBack, wasThrown, wasGrounded;
    public boolean hasPrevVel, stuckLogged, sightResult;
    public int attackPhase, deathStage;

    /**
     * extraArmor is added on top of the type's base armor. x, y and z are copied into position.
     */
    public Enemy(Type type, float x, float y, float z, float extraArmor) {
        this.type = type;
        // Every type alias is set to the same constant, so they cannot disagree.
        this.creature = this.hitbox = this.kind = this.shape = this.body = this.bounds = this.stats = this.profile = this.model = this.role = type;
        // The type's shown name (enemy.<type> in the language files), as the kill bench logs it.
        this.name = org.example.Localization.translate("enemy." + type.name().toLowerCase(java.util.Locale.ROOT));
        // The enemy starts at full health and full armour. BRUTE with extraArmor 5 starts at 170
        // health and 200 armour.
        this.health = this.maxHealth = type.hp;
        this.armor = this.maxArmor = type.armor + extraArmor;
        this.position.set(x, y, z);
        // Random animation phase
        this.phase = (float) (Config.nextRandom() * Math.PI * 2);
        // Randomized initial delay of 1-3
        this.actionTimer = 1f + (float) Config.nextRandom() * 2f;
        this.gaitPhase = phase * 0.04f;
        // Spreads the agent's starting cooldown over 15 steps of 1/60 by serial. Serial 17 gives
        // 2/60, about 0.033, so enemies created in a row start staggered.
        this.agentState.cooldown = (serialId % 15) / 60f;
    }

    public boolean isStunned() {
        return stunTimer > 0f;
    }

    public boolean isElite() {
        return elite;
    }

    public boolean isAlerted() {
        return alerted;
    }

    public boolean isCharging() {
        return chargeTimer > 0f;
    }

    /** True while a spell sends it after another enemy instead of the players. */
    public boolean isConfused() {
        return chaseTarget != null && chaseTimer > 0f;
    }

    /** Only a ground body that is no boss can be thrown by a glory finisher. */
    public boolean canGlory() {
        return type.ground && !boss;
    }

}
