package org.example.hud;

import java.util.ArrayList;
import java.util.List;

import org.example.audio.Effects.SoundEvent;
import org.example.render.BlockBatchRenderer;
import org.joml.Vector3f;

/**
 * Keeps the training-ground dummies: spawns one pinned Enemy instance per spawn point
 * of the active station, turns every hit into a sprung tilt, respawns a removed dummy
 * after a short pause and draws the dummy model with a shatter burst on knockout.
 */
final class TrainingDummies {
    /** Health of every training dummy. */
    static final float DUMMY_MAX_HEALTH = 220f;
    /** Spawn value passed for the armoured dummies (0 for plain ones). */
    static final float ARMORED_HEALTH = 120f;

    /**
     * The dummy type fixes the height offset: spawnDummy, settleDummy and drawDummy all use its
     * halfHeight plus 0.05 above y = 20, so the three must stay in step.
     */
    private static final Enemy.Type DUMMY_TYPE = Enemy.Type.GRUNT;
    /** How long a removed dummy stays away before it respawns. */
    static final float RESPAWN_DELAY = 2.2f;

    private final Game game;
    private final TrainingGround controller;

    /**
     * Per-plot state outlives each dummy: body is replaced on every respawn, while position and
     * armored stay fixed for as long as the station is active.
     */
    private static final class DummyState {
        final Vector3f position; // world centre of the plot
        final boolean armored;
        Enemy body;         // the live dummy enemy
        float hitTimer;     // time spent removed, for the respawn
        float tiltX;
        float tiltZ;
        float tiltVelX;
        float tiltVelZ;
        boolean struck;     // already reported to the training ground this life

        DummyState(Vector3f position, boolean armored) {
            this.position = position;
            this.armored = armored;
        }
    }

    private final List<DummyState> dummies = new ArrayList<>();
    /** Station whose dummies are in the arena, or -1. */
    private int stationIndex = -1;

    // Reusable per-frame scratch for the dummy drawing.
    private final float[] boneMatrix = new float[9];
    private float originX, originY, originZ, yaw, tiltXAngle, tiltZAngle;
    private float tintR = 1, tintG = 1, tintB = 1, alpha;

    TrainingDummies(Game game, TrainingGround controller) {
        this.game = game;
        this.controller = controller;
    }

    /** Removes every dummy from the arena and forgets their states. */
    void clearDummies() {
        // Bodies are both flagged removed and taken out of game.enemies. removeIf matches the
        // dummy flag, so dummies not tracked here are removed too.
        for (DummyState dummy : dummies) {
            if (dummy.body != null) {
                dummy.body.removed = true;
            }
        }
        game.enemies.removeIf(enemy -> enemy.dummy);
        dummies.clear();
        stationIndex = -1;
    }

    /**
     * Makes {@code station}'s dummies the only ones in the arena, rebuilding the set
     * whenever the active station changes or {@code force} is set; otherwise only the
     * respawns are advanced. Passing -1 just clears any earlier set.
     */
    void setStation(int station, boolean force) {
        // A negative station, or one without spawns, becomes -1. It then compares equal to the
        // cleared state and is not rebuilt on every call.
        if (station < 0 || TrainingGround.STATIONS[station].spawns == null) {
            station = -1;
        }
        // Respawns only advance through this path, so setStation has to be called every frame with
        // the same station for removed dummies to return.
        if (station == stationIndex && !force) {
            updateRespawns();
            return;
        }
        // clearDummies resets stationIndex to -1, so the new index is stored after it.
        clearDummies();
        stationIndex = station;
        if (station < 0) {
            return;
        }
        for (float[] spawn : TrainingGround.STATIONS[station].spawns) {
            // Each spawn row holds plot x, plot z and an armour flag. Any value above 0 in the
            // third slot makes the dummy armoured.
            DummyState dummy = new DummyState(controller.getPlotPoint(station, spawn[0], 0, spawn[1]), spawn[2] > 0);
            dummies.add(dummy);
            spawnDummy(dummy);
        }
    }

    private void spawnDummy(DummyState dummy) {
        // Spawn height: with a halfHeight of 0.9 the centre sits at 20.95.
        Enemy body = new Enemy(DUMMY_TYPE, dummy.position.x, 20f + DUMMY_TYPE.halfHeight + 0.05f,
                dummy.position.z, dummy.armored ? ARMORED_HEALTH : 0f);
        body.dummy = body.targetable = true; // the training bot aims at dummies as targetable, at foes as not
        // The health and its limit are set after construction, whatever the constructor derived from
        // the type.
        body.maxHealth = DUMMY_MAX_HEALTH;
        body.health = DUMMY_MAX_HEALTH;
        body.yaw = (float) Math.PI; // turned half round
        body.hurtTimer = 0.5f;
        // settleDummy writes the same lock values again every frame.
        body.lockX = 1.0e9f;
        body.lockZ = 1.0e9f;
        dummy.body = body;
        // Each new life starts upright, at rest and unreported, so its first hit is reported
        // again.
        dummy.hitTimer = 0;
        dummy.tiltVelZ = 0;
        dummy.tiltVelX = 0;
        dummy.tiltZ = 0;
        dummy.tiltX = 0;
        dummy.struck = false;
        game.enemies.add(body);
    }

    /**
     * Only dummies whose body is missing or removed count down. A live dummy's hitTimer is left
     * alone.
     */
    private void updateRespawns() {
        for (DummyState dummy : dummies) {
            if (dummy.body != null && !dummy.body.removed) {
                continue;
            }
            // A zero or negative frame time counts as 1/60 s, so the respawn still comes, after
            // about 133 such frames for the 2.2 s delay.
            dummy.hitTimer += game.frameDelta > 0 ? game.frameDelta : 1 / 60f;
            if (dummy.hitTimer > RESPAWN_DELAY) {
                spawnDummy(dummy);
            }
        }
    }

    // -- dummy behaviour -------------------------

    private DummyState findState(Enemy enemy) {
        // This is an identity search. It returns null for enemies not spawned by the current
        // station.
        for (DummyState dummy : dummies) {
            if (dummy.body == enemy) {
                return dummy;
            }
        }
        return null;
    }

    /** The per-frame dummy update. */
    void settleDummy(Enemy enemy, float dt) {
        // A dummy enemy with no tracked state is flagged removed rather than left free in the
        // arena.
        DummyState dummy = findState(enemy);
        if (dummy == null) {
            enemy.removed = true; // orphan with no tracked state
            return;
        }
        // Pin the dummy to its plot and clear its motion.
        enemy.position.set(dummy.position.x, 20f + DUMMY_TYPE.halfHeight + 0.05f, dummy.position.z);
        enemy.velocity.zero();
        enemy.knockTicks = 0;
        enemy.comboTicks = 0;
        enemy.onGround = true;
        enemy.hurtTimer -= dt;
        enemy.lockX = 1.0e9f;
        enemy.lockZ = 1.0e9f;
        if (enemy.stunTimer > 0) {
            enemy.stunTimer -= dt;
        }

        // Report the first hit of this life to the training ground, once.
        if (enemy.hitThisTick && !dummy.struck) {
            // The struck flag limits the report to one per life. spawnDummy clears it.
            dummy.struck = true;
            // The first hit staggers the dummy: stunned, the melee's lunge kill takes it (3.5 s, as the glory stuns of SpectacleController).
            enemy.stunTimer = 3.5f;
            controller.recordAchievement(Attack.AttackFlag.DUMMY_HIT);
        }
        // Damped spring pulls the tilt back upright.
        float springA = 70f;
        float dampA = 5.5f;
        // This is semi-implicit Euler: velocity is updated first, then the tilt with the new
        // velocity. Spring 70 and damping 5.5 give about 8.4 rad/s (a period near 0.75 s) at a
        // damping ratio near 0.33, so the dummy swings a few times before it settles.
        dummy.tiltVelX += (-springA * dummy.tiltX - dampA * dummy.tiltVelX) * dt;
        dummy.tiltVelZ += (-springA * dummy.tiltZ - dampA * dummy.tiltVelZ) * dt;
        // Only the tilt is capped at ±1.1.
        dummy.tiltX = Math.clamp(dummy.tiltX + dummy.tiltVelX * dt, -1.1f, 1.1f);
        dummy.tiltZ = Math.clamp(dummy.tiltZ + dummy.tiltVelZ * dt, -1.1f, 1.1f);
    }

    /** A landed hit: push the sway and report it to the training ground. */
    void applyHit(Enemy enemy, float damage, Vector3f dir, boolean fromPlayer) {
        DummyState dummy = findState(enemy);
        if (dummy == null) {
            return;
        }
        // The impulse runs from 0.8 at no damage to 5.3 at 70 damage and above. For example, 35
        // damage gives 0.5 × 4.5 + 0.8 = 3.05.
        float impulse = Math.min(1f, damage / 70f) * 4.5f + 0.8f;
        // Only the horizontal direction counts. A vertical or zero direction adds no sway, but the
        // hit is still reported below.
        float dirLen = (float) Math.hypot(dir.x, dir.z);
        if (dirLen > 0.001f) {
            dummy.tiltVelX += dir.x / dirLen * impulse;
            dummy.tiltVelZ += dir.z / dirLen * impulse;
        }
        controller.onHit(enemy, damage, fromPlayer && game.critical);
    }

    /** Shatter burst when a dummy is knocked out. */
    void killDummy(Enemy enemy) {
        DummyState dummy = findState(enemy);
        if (dummy != null) {
            dummy.hitTimer = 0; // start the respawn clock
        }
        enemy.removed = true; // knocked out: taken off the plot until it respawns
        Vector3f p = enemy.position;
        game.particles.addParticle(p.x, p.y + 0.3f, p.z, 34, 7f, 1.1f, 0.13f, 0xe8c060, 0f, 14f);
        game.particles.addParticle(p.x, p.y + 0.6f, p.z, 16, 5f, 1.3f, 0.2f, 0xc89a48, 0f, 12f);
        game.particles.addParticle(p.x, p.y + 0.9f, p.z, 10, 4f, 0.8f, 0.16f, 0xd8b890, 0f, 10f);
        game.playSound(SoundEvent.PROP_WOOD, p, 0.8f, 0.9f);
        game.playSound(SoundEvent.KILL, p, 0.35f, 1.2f);
    }

    /**
     * Custom dummy appearance: a stand, a shaped body and a head with painted eyes and
     * a mouth, plus a chest plate and helm on armoured dummies or target rings on plain
     * ones. Drawn through the per-frame matrix so it tilts like the physics does.
     */
    void drawDummy(Enemy enemy, float tintR, float tintG, float tintB, float alpha) {
        // An untracked enemy is drawn upright and in the plain look with rings.
        DummyState dummy = findState(enemy);
        float tx = dummy != null ? dummy.tiltX : 0f;
        float tz = dummy != null ? dummy.tiltZ : 0f;
        BlockBatchRenderer v = game.voxels;
        // drawPart reads the tint, origin and angles from these fields, so they must all be set
        // before the first drawPart call.
        this.tintR = tintR;
        this.tintG = tintG;
        this.tintB = tintB;
        this.alpha = alpha;

        originX = enemy.position.x;
        // This undoes the spawn offset, so a pinned dummy is drawn from y = 20.
        originY = enemy.position.y - DUMMY_TYPE.halfHeight - 0.05f;
        originZ = enemy.position.z;
        yaw = enemy.yaw;

        // Physics tilt projected onto the yaw basis.
        float sin = (float) Math.sin(yaw), cos = (float) Math.cos(yaw);
        // Rotates the world tilt into the dummy's frame. At the spawn yaw of π, sin 0 and cos −1
        // give right = −tz and fwd = −tx.
        float right = -sin * tx + cos * tz;
        float fwd = cos * tx + sin * tz;
        // At 0.55 per unit, a ±1.1 tilt on one axis gives about 0.6 rad. At diagonal yaws, both
        // world axes feed one angle and can reach about 0.86, which the 0.7 cap then limits.
        tiltXAngle = Math.clamp(right * 0.55f, -0.7f, 0.7f);
        tiltZAngle = Math.clamp(-fwd * 0.55f, -0.7f, 0.7f);
        BlockBatchRenderer.writeRotationMatrix(yaw, tiltXAngle, tiltZAngle, boneMatrix);

        // The support stand: crossed beams under the plot, not tilted.
        v.addSegment(originX, originY + 0.06f, originZ, 1.1f, 0.12f, 0.18f, yaw, 0f, 0f,
                0.55f * this.tintR, 0.38f * this.tintG, 0.22f * this.tintB, this.alpha,
                -1, -1, -1, -1);
        // Zero tilt angles keep both beams flat while the body above them sways.
        v.addSegment(originX, originY + 0.06f, originZ, 0.18f, 0.12f, 1.1f, yaw, 0f, 0f,
                0.55f * this.tintR, 0.38f * this.tintG, 0.22f * this.tintB, this.alpha,
                -1, -1, -1, -1);

        // Body (bone space: +Z is the face side).
        drawPart(0f, 0.55f, 0.0f, 0.16f, 1.1f, 0.16f, 0x8a5a32);   // stand pole
        drawPart(0f, 1.25f, 0.08f, 0.66f, 0.72f, 0.44f, 0xe8c060); // torso
        drawPart(0f, 1.04f, 0.08f, 0.70f, 0.08f, 0.48f, 0xa0703a); // belt
        drawPart(0f, 1.44f, 0.08f, 0.70f, 0.08f, 0.48f, 0xa0703a); // collar
        drawPart(0f, 1.50f, 0.08f, 1.50f, 0.16f, 0.16f, 0x9a6a3c); // arms
        drawPart(-0.78f, 1.50f, 0.08f, 0.20f, 0.26f, 0.26f, 0xe8c060); // left fist
        drawPart(0.78f, 1.50f, 0.08f, 0.20f, 0.26f, 0.26f, 0xe8c060);  // right fist

        // Head: neck + box head with eyes and mouth on the face (+Z) side.
        drawPart(0f, 1.60f, 0.30f, 0.14f, 0.16f, 0.14f, 0xd8b060); // neck
        drawPart(0f, 1.77f, 0.52f, 0.44f, 0.42f, 0.40f, 0xd8b890); // head
        drawPart(-0.10f, 1.81f, 0.725f, 0.08f, 0.07f, 0.020f, 0x2a1c14); // left eye
        drawPart(0.10f, 1.81f, 0.725f, 0.08f, 0.07f, 0.020f, 0x2a1c14);  // right eye
        drawPart(0f, 1.67f, 0.725f, 0.18f, 0.03f, 0.020f, 0x6a3a24);     // mouth
        drawPart(0f, 2.01f, 0.52f, 0.10f, 0.08f, 0.10f, 0xa0703a);       // hair tuft

        if (dummy != null && dummy.armored) {
            // The helm dome shares the hair tuft's centre and is larger, so it covers the tuft.
            drawPart(0f, 1.26f, 0.32f, 0.56f, 0.62f, 0.06f, 0xb8c2d0);  // chest plate
            drawPart(0f, 1.26f, 0.36f, 0.10f, 0.10f, 0.03f, 0xf0d060);  // plate rivet
            drawPart(-0.78f, 1.28f, 0.30f, 0.60f, 0.60f, 0.08f, 0xd83a2a); // left pauldron
            drawPart(-0.78f, 1.28f, 0.35f, 0.16f, 0.16f, 0.04f, 0xf0d060);
            // The helm on top of the head.
            drawPart(0f, 2.01f, 0.52f, 0.48f, 0.14f, 0.44f, 0x9aa4b0);    // helm dome
            drawPart(-0.30f, 2.11f, 0.52f, 0.08f, 0.24f, 0.08f, 0xf0e8d0); // left horn
            drawPart(0.30f, 2.11f, 0.52f, 0.08f, 0.24f, 0.08f, 0xf0e8d0);  // right horn
        } else {
            drawPart(0f, 1.28f, 0.31f, 0.46f, 0.46f, 0.020f, 0xf6f0e4); // target rings
            // Each ring sits 0.01 further forward than the larger one behind it, so the smaller
            // rings stay visible.
            drawPart(0f, 1.28f, 0.32f, 0.34f, 0.34f, 0.020f, 0xe0402c);
            drawPart(0f, 1.28f, 0.33f, 0.22f, 0.22f, 0.020f, 0xf6f0e4);
            drawPart(0f, 1.28f, 0.34f, 0.10f, 0.10f, 0.020f, 0xe0402c);
        }
    }

    /**
     * Offsets are rotated by the row-major 3×3 boneMatrix and added to the origin. The box also
     * receives the yaw and tilt so it turns with the body. Each colour channel is scaled by the
     * tint.
     */
    private void drawPart(float ox, float oy, float oz, float sx, float sy, float sz, int color) {
        float localX = originX + boneMatrix[0] * ox + boneMatrix[1] * oy + boneMatrix[2] * oz;
        float localY = originY + boneMatrix[3] * ox + boneMatrix[4] * oy + boneMatrix[5] * oz;
        float localZ = originZ + boneMatrix[6] * ox + boneMatrix[7] * oy + boneMatrix[8] * oz;
        game.voxels.addSegment(localX, localY, localZ, sx, sy, sz, yaw, tiltXAngle, tiltZAngle,
                Game.red(color) * tintR, Game.green(color) * tintG,
                Game.blue(color) * tintB, alpha, -1, -1, -1, -1);
    }
}
