/*
 * Shared base for the boss enemies: it holds the boss's pose, a list of at most 120 hit spheres,
 * and helpers for its subclasses for combat, movement, drawing and network sync. Network reads
 * write the position into targetPos, and integrate moves targetPos along yaw and speed while
 * easing pos toward it. addPoint and addPointsAlong fill the sphere list, and raycastPoints,
 * pushAway, pushOutOfBlocks and nearestPoint read it; reset or a shatter empties it. Drawing goes
 * through addPart, which sends boxes to the game's block batch or, while recording is set, turns
 * each part into a debris piece. Many fields and methods are other names for the same object or
 * call, so a write through one shows through all its aliases.
 */
package org.example.hud;

import java.util.Arrays;

import org.example.terrain.World;
import org.example.portmap.PacketCodec;
import org.joml.Vector3f;

abstract class BossBase {
    final Game game;
    /**
     * Both names hold the same value, set once in the constructor.
     */
    final BossController.BossType bossType, type;

    /**
     * While false, raycastPoints and pushAway do nothing; readFrom sets it, and reset and
     * deactivate clear it.
     */
    boolean active;

    /** Seconds in the current state. */
    float stateTime;

    /**
     * Drawn position; integrate eases it toward targetPos rather than setting it directly.
     */
    final Vector3f pos = new Vector3f();

    /**
     * Where the body should be: readFrom writes the received position here and integrate advances
     * it along yaw.
     */
    final Vector3f targetPos = new Vector3f();

    final Vector3f velocity = new Vector3f();

    /**
     * Heading in radians; yaw 0 moves toward -z and positive sin(yaw) moves toward +x, matching
     * both turnToward and integrate.
     */
    float yaw;

    /**
     * Distance per second that integrate moves targetPos along yaw.
     */
    float speed;

    float pitch;

    /**
     * Largest turn in radians per second that moveTo allows.
     */
    float turnRate;

    BossAi bossAi;

    boolean grounded;

    float stepTime;

    float cycle;

    /**
     * Tag of the sphere that the last successful raycastPoints call picked.
     */
    int segmentIndex;

    /**
     * True when that sphere was a solid one, false when it was a non-solid one.
     */
    boolean hitMode;

    /**
     * raycastPoints, pushAway and pushOutOfBlocks skip a dead boss; a shatter sets this and a
     * snapped readFrom clears it.
     */
    boolean dead;

    /**
     * beginHit sets it to 0.18 and decayHitTimers drains it at one per second, so it lasts 0.18 s.
     */
    float shakeTimer;

    /**
     * beginHit sets it to 1 and it drains at 2.2 per second, so a flash fades in about 0.45 s.
     */
    float flashTimer;

    BossBase(Game g, BossController.BossType type) {
        game = g;
        bossType = this.type = type;
    }

    /**
     * Only turns the heading; the position changes in integrate, which follows yaw.
     */
    void moveTo(Vector3f target, float delta) {
        turnToward(target, delta, turnRate);
    }

    /**
     * A delta of 1 lets the boss turn by up to a full turnRate in one call before it switches to
     * state 1.
     */
    void face(Vector3f target) {
        moveTo(target, 1);
        setState(1);
    }

    abstract void tick(float delta);

    /** Damage to a part; false when the hit is ignored. */
    abstract boolean tryAbility(int part, float amount, boolean flag);

    /** The controller's state: 0 arriving, 1 fighting, 2 staggered, 4 dead. */
    abstract int getState();

    abstract void setState(int state);

    float getSpeed() {
        return speed;
    }

    int getPhase() {
        return getState();
    }


    /**
     * Ground under the boss: world.heightAt is asked at the boss's x and z, starting one unit
     * above its feet.
     */
    Vector3f groundAt(Vector3f out) {
        return out.set(pos.x, game.world.heightAt(pos.x, pos.y + 1, pos.z), pos.z);
    }

    Vector3f surfaceAt(Vector3f out) {
        return groundAt(out);
    }

    float getHeight() {
        return getTopPoint(new Vector3f()).y - pos.y;
    }

    Vector3f getTopPoint(Vector3f out) {
        return out.set(pos).add(0, getHeight(), 0);
    }

    boolean isStuck() {
        return false;
    }

    /**
     * Twenty percent of the body height; for a height of 10 this gives 2.
     */
    float getEyeOffset() {
        return getHeight() * 0.2f;
    }

    float getGroundY() {
        return groundAt(new Vector3f()).y;
    }

    float getReach() {
        return 3;
    }



    abstract void writeState(PacketCodec.PacketWriter buf);

    abstract void readState(PacketCodec.PacketReader buf, boolean snap);

    /** The fight's logic step; tick runs the body and animation, on scaled time. */
    abstract void update(float delta);

    abstract void render();


    abstract String getName();

    /**
     * Starts the hit shake and flash, and points facing horizontally from the origin toward the
     * boss.
     */
    void beginHit(Vector3f origin, int faction) {
        shakeTimer = 0.18F;
        flashTimer = 1;
        facing.set(pos).sub(origin).setComponent(1, 0);
        // An origin straight above or below leaves no horizontal direction, so +x is used to keep
        // normalize from dividing by zero.
        if (facing.lengthSquared() < 0.0001f) {
            facing.set(1, 0, 0);
        }
        facing.normalize();
    }

    /**
     * Linear scan over the solid spheres only; returns a new copy of the nearest sphere centre.
     */
    Vector3f nearestPoint(Vector3f to) {
        Vector3f best = null;
        float dist = Float.MAX_VALUE;
        for (int i = 0; i < pointCount; i++) {
            if (!pointSolid[i]) {
                continue;
            }
            float d = to.distance(pointX[i], pointY[i], pointZ[i]);
            if (d < dist) {
                dist = d;
                best = new Vector3f(pointX[i], pointY[i], pointZ[i]);
            }
        }
        // With no solid sphere, for example right after reset, the ground under the boss is
        // returned, so the result is never null.
        return best != null ? best : groundAt(new Vector3f());
    }

    /**
     * Only pointCount is cleared; old array entries stay but are never read past the count.
     */
    void reset() {
        active = false;
        dead = false;
        pointCount = 0;
    }

    /**
     * Unit horizontal vector set by beginHit; knockbackDir and recoilDir are the same object.
     */
    final Vector3f facing = new Vector3f(1, 0, 0);

    private static final int MAX_POINTS = 120;

    /**
     * Both timers stop at zero and never go negative.
     */
    void decayHitTimers(float delta) {
        shakeTimer = Math.max(0, shakeTimer - delta);
        flashTimer = Math.max(0, flashTimer - delta * 2.2f);
    }

    /**
     * Parallel arrays that together describe one sphere per index; only indices below pointCount
     * are valid.
     */
    final float[] pointX = new float[MAX_POINTS], pointY = new float[MAX_POINTS];

    final float[] pointZ = new float[MAX_POINTS], pointRadius = new float[MAX_POINTS];

    final int[] pointTag = new int[MAX_POINTS];

    final boolean[] pointSolid = new boolean[MAX_POINTS];

    int pointCount;

    /**
     * True only while render(origin, scale) runs the subclass render; addPart, addSpark, addRing
     * and addTrail check it.
     */
    boolean recording;

    void addPoint(float x, float y, float z, float radius, int tag, boolean solid) {
        // Spheres past the capacity are dropped silently, with no error.
        if (pointCount >= MAX_POINTS) {
            return;
        }
        pointX[pointCount] = x;
        pointY[pointCount] = y;
        pointZ[pointCount] = z;
        pointRadius[pointCount] = radius;
        pointTag[pointCount] = tag;
        pointSolid[pointCount] = solid;
        pointCount++;
    }

    void addPoint(Vector3f p, float radius, int tag, boolean solid) {
        addPoint(p.x, p.y, p.z, radius, tag, solid);
    }

    /**
     * Lines a segment with non-solid spheres spaced at most 1.2 radii apart. For a length of 6 and
     * radius 1: ceil(6 / 1.2) + 1 = 6 spheres at k = 0, 0.2 … 1, 1.2 apart. A zero-length segment
     * still gives 2 spheres, both at a.
     */
    void addPointsAlong(Vector3f a, Vector3f b, float radius, int tag) {
        int n = Math.max(2, (int) Math.ceil(a.distance(b) / (radius * 1.2f)) + 1);
        for (int i = 0; i < n; i++) {
            float k = i / (float) (n - 1);
            addPoint(a.x + (b.x - a.x) * k, a.y + (b.y - a.y) * k, a.z + (b.z - a.z) * k, radius, tag, false);
        }
    }

    /**
     * Distance along the ray to the chosen sphere, or -1 for a miss; extraRadius widens every
     * sphere, and a negative raySphere result counts as a miss.
     */
    float raycastPoints(Vector3f origin, Vector3f dir, float maxDist, float extraRadius) {
        if (!active || dead) {
            return -1;
        }
        // Non-solid hits count only inside maxDist, because the nearest one must beat this
        // starting value.
        float worldHit = maxDist;
        float bestSolid = Float.MAX_VALUE;
        int hitHead = NO_INDEX, hitSegment = NO_INDEX;
        Vector3f c = new Vector3f();
        for (int i = 0; i < pointCount; i++) {
            float t = WeaponController2.raySphere(origin, dir,
                    c.set(pointX[i], pointY[i], pointZ[i]), pointRadius[i] + extraRadius);
            if (t < 0) {
                continue;
            }
            if (pointSolid[i]) {
                if (t < bestSolid) {
                    bestSolid = t;
                    hitHead = pointTag[i];
                }
            } else if (t < worldHit) {
                worldHit = t;
                hitSegment = pointTag[i];
            }
        }
        // A solid hit wins if it lies inside maxDist and no more than 0.7 past the nearest
        // non-solid hit. Example: solid at 5, non-solid at 4.5; 5 < 5.2, so the solid tag is taken
        // and 4.5 is returned. Solid spheres with a negative tag never win.
        if (hitHead >= 0 && bestSolid < maxDist && bestSolid < worldHit + 0.7f) {
            segmentIndex = hitHead;
            hitMode = true;
            return Math.min(bestSolid, worldHit);
        }
        if (hitSegment < 0) {
            return -1;
        }
        segmentIndex = hitSegment;
        hitMode = false;
        return worldHit;
    }

    /**
     * Area push: for each part tag below parts, finds the nearest sphere surface to from and
     * damages that part once, with strength falling off linearly to zero at radius.
     */
    void pushAway(Vector3f from, float radius, float strength, int parts) {
        if (!active || game.isPaused() || game.state == Game.GameState.MENU || dead) {
            return;
        }
        float[] depth = new float[parts];
        Arrays.fill(depth, Float.MAX_VALUE);
        for (int i = 0; i < pointCount; i++) {
            if (pointTag[i] >= parts) continue;
            float dx = pointX[i] - from.x, dy = pointY[i] - from.y, dz = pointZ[i] - from.z;
            // Distance to the sphere's surface, zero when from lies inside it.
            float surface = Math.max(0, (float) Math.sqrt(dx * dx + dy * dy + dz * dz) - pointRadius[i]);
            depth[pointTag[i]] = Math.min(depth[pointTag[i]], surface);
        }
        for (int part = 0; part < parts; part++) {
            if (depth[part] < radius) {
                // Example: radius 4, depth 1, strength 10 gives 10 × 0.8 × 0.75 = 6; a depth of 0
                // gives 8. The result of tryAbility is ignored.
                tryAbility(part, strength * 0.8f * (1 - depth[part] / radius), false);
            }
        }
    }

    /**
     * Shoves the local player sideways out of every non-solid sphere, treating the player as a
     * sphere of radius 0.45 centred 0.9 above the feet. game.player.position is changed in place,
     * and each shove starts from where the previous one left the player.
     */
    void pushOutOfBlocks() {
        if (game.state != Game.GameState.PLAYING || dead || game.player.isLocked()) {
            return;
        }
        Vector3f feet = game.player.position;
        float half = 0.45f;
        for (int i = 0; i < pointCount; i++) {
            if (pointSolid[i]) {
                continue;
            }
            float dy = feet.y + 0.9f - pointY[i];
            float reach = pointRadius[i] + half;
            if (Math.abs(dy) > reach) continue;
            float dx = feet.x - pointX[i];
            float dz = feet.z - pointZ[i];
            float horizontal = (float) Math.sqrt(dx * dx + dz * dz);
            // Radius of the overlap circle at the player's height. Example: sphere radius 1 gives
            // reach 1.45; with dy 0.5 this allows 1.361, so a player 1.0 away horizontally is
            // pushed 0.361 outward.
            float allowed = (float) Math.sqrt(reach * reach - dy * dy);
            if (horizontal >= allowed) {
                continue;
            }
            // A player exactly on the sphere's axis has no outward direction, so the push goes
            // along +x.
            if (horizontal < 0.001f) {
                dx = 1;
                dz = 0;
                horizontal = 1;
            }
            float shove = allowed - horizontal;
            feet.x += dx / horizontal * shove;
            feet.z += dz / horizontal * shove;
        }
    }

    /**
     * Boss-side damage scaling: the boost doubles the amount, and grand multiplies it by 2.5. Then
     * comes the per-attacker multiplier. Example: 10 with both gives 50 ×
     * multiplierFor(attackerId). It also records a combo for the caster or for the local player.
     */
    float dealDamage(float amount, boolean grand) {
        boolean boost = game.caster != null ? game.caster.hasFlag(8)
                : game.attackerId == game.localPlayerId() && game.combat.quadDamage;
        if (boost) {
            amount *= 2;
        }
        if (grand) {
            amount *= 2.5f;
        }
        float dealt = amount * game.damageScale.multiplierFor(game.attackerId);
        if (game.caster != null) {
            game.comboTracker.applyCombo(game.caster, false, grand);
        } else if (game.attackerId == game.localPlayerId()) {
            game.combat.registerCombo(grand, 0);
        }
        return dealt;
    }

    /**
     * Radial blast on every tracked entity. Damage, knockback and lift fall off linearly from the
     * centre. Example: radius 5, distance 2.5 gives f = 0.5, so 67.5% damage, 70% knockback and
     * 75% lift.
     */
    void blastAt(Vector3f center, float radius, float damage, float knockback,
                           float lift, int faction) {
        game.attackType = 66;
        game.attackerId = -1;
        game.caster = null;
        for (Game.TrackedEntity victim : game.entities) {
            // The distance is measured from 1.6 below the entity's position.
            Vector3f head = new Vector3f(victim.position()).add(0, -1.6f, 0);
            float d = head.distance(center);
            if (d > radius) {
                continue;
            }
            float f = 1 - d / radius;
            Vector3f kick = CombatResolver.horizontalDirectionTo(center, head).mul(knockback * (0.4f + 0.6f * f))
                    .add(0, lift * (0.5f + 0.5f * f), 0);
            // attackerId holds faction only for this call and goes back to -1 after it, so no
            // attacker stays set between victims or after the loop.
            game.attackerId = faction;
            game.combat.applyDamageTo(victim.id(), damage * (0.35f + 0.65f * f), kick, -1, center);
            game.attackerId = -1;
        }
    }

    /**
     * Turns yaw toward target by at most amount × delta. IEEEremainder wraps the difference into
     * ±π so the turn takes the short way: from yaw 3.0 to -3.0 the difference -6 becomes +0.283.
     */
    void turnToward(Vector3f target, float delta, float amount) {
        float desired = (float) Math.atan2(target.x - pos.x, -(target.z - pos.z));
        float diff = (float) Math.IEEEremainder(desired - yaw, Math.PI * 2);
        yaw += Math.clamp(diff, -amount * delta, amount * delta);
    }

    void integrate(float delta) {
        targetPos.x += (float) Math.sin(yaw) * speed * delta;
        targetPos.z -= (float) Math.cos(yaw) * speed * delta;
        // A gap larger than 8 units (64 squared) snaps at once; smaller gaps close by min(1,
        // 8·delta) per step, about 13% at 60 frames per second.
        if (pos.distanceSquared(targetPos) > 64) {
            pos.set(targetPos);
        } else {
            pos.lerp(targetPos, Math.min(1, delta * 8));
        }
    }

    boolean isOutsideArena(float margin) {
        World w = game.world;
        // Horizontal distance only; a margin of 1.1 allows the boss 10% past the arena radius.
        return Math.hypot(pos.x - w.arenaX, pos.z - w.arenaZ) > w.arenaRadius * margin;
    }

    Vector3f arenaCenter() {
        // Keeps the boss's own y, so the point stays level with the boss.
        return new Vector3f(game.world.arenaX, pos.y, game.world.arenaZ);
    }

    void addThreat(Vector3f origin, float closeAmount, float range) {
        // Adds threat that falls off linearly with distance from the camera eye, and adds nothing
        // beyond range. Example: amount 2, range 20, distance 5 adds 1.5.
        game.threat += Math.max(0, closeAmount * (1 - game.eyePos.distance(origin) / range));
    }

    static float smooth(float t) {
        // Smoothstep on the clamped input: 0.25 gives 0.15625, and 0 and 1 map to themselves.
        float c = Math.clamp(t, 0, 1);
        return c * c * (3 - 2 * c);
    }

    static Vector3f[] newVectors(int count) {
        Vector3f[] values = new Vector3f[count];
        for (int i = 0; i < count; i++) {
            values[i] = new Vector3f();
        }
        return values;
    }

    // Two-bone IK: places the joint toward the bend direction and the end at the reachable distance.
    static void solveIk(Vector3f root, Vector3f target, float upper, float lower,
                        Vector3f bend, Vector3f mid, Vector3f end) {
        Vector3f axis = new Vector3f(target).sub(root);
        float distance = axis.length();
        // When root and target coincide, the limb points straight down.
        if (distance < 0.001f) {
            axis.set(0, -1, 0);
        } else {
            axis.div(distance);
        }
        // The distance is kept between the shortest and 99.9% of the longest possible span, so the
        // triangle always exists. An unreachable target leaves end short of it, on the
        // root-to-target line.
        float clamped = Math.clamp(distance, Math.abs(upper - lower) + 0.05f, (upper + lower) * 0.999f);
        // Law of cosines for the angle at the root. Example: upper 3, lower 2, distance 4 gives
        // 21/24 = 0.875 and sine 0.484, so mid = root + 2.625·axis + 1.452·pole, which is exactly
        // 2 from end.
        float cosine = (upper * upper + clamped * clamped - lower * lower) / (2 * upper * clamped);
        cosine = Math.clamp(cosine, -1, 1);
        float sine = (float) Math.sqrt(1 - cosine * cosine);
        // Bend with its part along the axis removed, so the joint swings sideways from the
        // root-to-end line.
        Vector3f pole = new Vector3f(bend).fma(-bend.dot(axis), axis);
        if (pole.lengthSquared() < 0.00001f) {
            // If bend is parallel to the axis, world +z with its axis part removed is used
            // instead.
            pole.set(0, 0, 1).fma(-axis.z, axis);
        }
        pole.normalize();
        mid.set(root).fma(upper * cosine, axis).fma(upper * sine, pole);
        end.set(root).fma(clamped, axis);
    }

    /**
     * Strike point of the current shatter, read by shatterPiece.
     */
    final Vector3f tmpPos = new Vector3f();

    /**
     * Shatter force of the current shatter; it sets piece speed and upward kick.
     */
    float baseScale;

    /**
     * Counts up once per shattered part, starting at a value fixed by the boss type, so each piece
     * gets its own seed and a given type repeats the same sequence.
     */
    private int seedBase;

    static final int NO_INDEX = -1;

    /**
     * Colour of the outline boxes that addPart draws.
     */
    private static final float GLOW_R = 42 / 255f, GLOW_G = 34 / 255f, GLOW_B = 0.2f;

    // Draws the model into the shard buffer instead of the normal effects, then freezes the boss.
    void render(Vector3f origin, float engineScale) {
        tmpPos.set(origin);
        baseScale = engineScale;
        seedBase = bossType.ordinal() * 977;
        recording = true;
        try {
            render();
        } finally {
            recording = false;
        }
        // The shattered boss then counts as dead and has no spheres, so rays and pushes pass
        // through it.
        dead = true;
        pointCount = 0;
    }

    /**
     * Main draw call: heat brightens the tint by 1 + 0.8 × heat (1.8× at heat 1) and adds to the
     * box's wobble value.
     */
    void addPart(float x, float y, float z, float sx, float sy, float sz,
                           float yaw, float pitch, float roll, int tint, float heat, float wobble, int light) {
        // While recording, heat is zeroed so debris keeps the base colour.
        if (recording) {
            heat = 0;
        }
        float boost = 1 + heat * 0.8f;
        float r = red(tint) * boost, g = green(tint) * boost, b = blue(tint) * boost;
        if (recording) {
            // Each part becomes one debris piece sized by its largest extent, and no box is drawn.
            shatterPiece(x, y, z, Math.max(sx, Math.max(sy, sz)), r, g, b, wobble, seedBase++);
            return;
        }
        game.blockBatch.addBoxTextured(x, y, z, sx, sy, sz, yaw, pitch, roll, r, g, b, wobble + heat * 0.3f, light, light, light, light);
        // Outlines are drawn only for steady, non-thin parts, and only when the eye is at least
        // 0.9 × the largest extent + 0.5 away. Their growth rises with distance: at 10 units each
        // side grows by 0.016.
        if (CraftRenderer.inkEnabled && wobble < 0.5f && sx > 0.12f && sy > 0.12f && sz > 0.12f) {
            float dx = game.eyePos.x - x;
            float dy = game.eyePos.y - y;
            float dz = game.eyePos.z - z;
            float d = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (d >= Math.max(sx, Math.max(sy, sz)) * 0.9F + 0.5F) {
                float gl = 0.008f + d * 8.0E-4f;
                game.outlines.addBoxTextured(x, y, z, sx + gl * 2, sy + gl * 2, sz + gl * 2, yaw, pitch, roll, GLOW_R, GLOW_G, GLOW_B, 1, -1, -1, -1, -1);
            }
        }
    }

    /**
     * Same as addPart with no roll and light -1.
     */
    void addSegment(Vector3f p, float sx, float sy, float sz,
                              float yaw, float pitch, int tint, float heat, float wobble) {
        addPart(p.x, p.y, p.z, sx, sy, sz, yaw, pitch, 0, tint, heat, wobble, -1);
    }

    void addLine(Vector3f a, Vector3f b, float size, int tint, float heat, float wobble) {
        addBeam(a, b, size, size, tint, heat, wobble, -1);
    }

    /**
     * Draws a box whose length runs from a to b, centred at the midpoint; a segment shorter than
     * 0.0001 draws nothing.
     */
    void addBeam(Vector3f a, Vector3f b, float width, float height, int tint, float heat, float wobble, int light) {
        float dx = b.x - a.x, dy = b.y - a.y, dz = b.z - a.z;
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (len < 0.0001f) {
            return;
        }
        float yaw = (float) Math.atan2(-dx, dz);
        // The clamp keeps asin in its domain when rounding pushes dy / len just past ±1.
        float pitch = (float) -Math.asin(Math.clamp(dy / len, -1, 1));
        addPart((a.x + b.x) / 2, (a.y + b.y) / 2, (a.z + b.z) / 2, width, height, len, yaw, pitch, 0, tint, heat, wobble, light);
    }

    /**
     * Like addBeam, but also rolls the box about its length. The roll angle comes from the cross
     * product of roll and the unit beam direction, measured in the box's yawed and pitched frame.
     */
    void addOrientedBeam(Vector3f a, Vector3f b, Vector3f roll, float width, float height, int tint, float heat, float wobble) {
        float dx = b.x - a.x, dy = b.y - a.y, dz = b.z - a.z;
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (len < 0.0001f) {
            return;
        }
        float yaw = (float) Math.atan2(-dx, dz);
        float pitch = (float) -Math.asin(Math.clamp(dy / len, -1, 1));
        float cy = (float) Math.cos(yaw), sy = (float) Math.sin(yaw);
        float cp = (float) Math.sin(pitch), sp = (float) Math.cos(pitch);
        float lx = dx / len, ly = dy / len, lz = dz / len;
        float ux = roll.y * lz - roll.z * ly, uy = roll.z * lx - roll.x * lz, uz = roll.x * ly - roll.y * lx;
        float pivot = (float) Math.atan2(-ux * sy * cp + uy * sp + uz * cy * cp, ux * cy + uz * sy);
        addPart((a.x + b.x) / 2, (a.y + b.y) / 2, (a.z + b.z) / 2, width, height, len, yaw, pitch, pivot, tint, heat, wobble, -1);
    }

    /**
     * Three glow boxes: a centre box, and two side boxes offset 0.17 × height along (cos yaw, sin
     * yaw) and tilted ±0.62 radians. Nothing is drawn, and no debris is made, while recording.
     */
    void addSpark(Vector3f at, float height, float heat, int tint) {
        if (recording) {
            return;
        }
        float rx = (float) Math.cos(yaw), rz = (float) Math.sin(yaw);
        game.blockBatch.addBox(at.x, at.y, at.z, height * 0.22f, height, height * 0.25f,
                yaw, red(tint), green(tint), blue(tint), heat);
        for (int side = -1; side <= 1; side += 2) {
            game.blockBatch.addBoxTextured(at.x + rx * side * height * 0.17f, at.y + height * 0.2f,
                    at.z + rz * side * height * 0.17f, height * 0.2f, height * 0.5f,
                    height * 0.25f, yaw, 0, -side * 0.62f, red(tint), green(tint),
                    blue(tint), heat, -1, -1, -1, -1);
        }
    }

    /**
     * count boxes spread evenly around the circle and rotated by phaseOffset, set 0.08 above the
     * ground found from 1.5 above center; a count of 0 draws nothing.
     */
    void addRing(Vector3f center, float radius, int count, float size, int tint, float heat, float phaseOffset) {
        if (recording) {
            return;
        }
        float y = game.world.heightAt(center.x, center.y + 1.5f, center.z) + 0.08f;
        for (int i = 0; i < count; i++) {
            double angle = i * Math.PI * 2 / count + phaseOffset;
            game.blockBatch.addBox(center.x + (float) Math.cos(angle) * radius, y, center.z + (float) Math.sin(angle) * radius, size, 0.1F, size * 0.6f,
                    (float) -angle, red(tint), green(tint), blue(tint), heat);
        }
    }

    /**
     * steps + 1 ground marks from from to to, both ends included, each 70% of the spacing long so
     * gaps show. Example: distance 10 and steps 4 gives 5 marks 1.75 long, 2.5 apart. The ground
     * search starts 3 above the higher end.
     */
    void addTrail(Vector3f from, Vector3f to, float size, int tint, float heat, int steps) {
        if (recording) {
            return;
        }
        for (int i = 0; i <= steps; i++) {
            float k = i / (float) steps;
            float x = from.x + (to.x - from.x) * k;
            float z = from.z + (to.z - from.z) * k;
            float floor = game.world.heightAt(x, Math.max(from.y, to.y) + 3, z) + 0.08f;
            float yaw = (float) Math.atan2(-(to.x - from.x), to.z - from.z);
            game.blockBatch.addBox(x, floor, z, size, 0.1F,
                    from.distance(to) / steps * 0.7f, yaw, red(tint), green(tint), blue(tint), heat);
        }
    }

    /**
     * Field order here must match readFrom: action, stateTime, pos, yaw, speed, velocity.
     */
    void writeTo(PacketCodec.PacketWriter buf, int action) {
        buf.writeInt(action).writeFloat(stateTime).writeVector(pos).writeFloat(yaw).writeFloat(speed).writeVector(velocity);
    }

    int readFrom(PacketCodec.PacketReader buf, boolean snap) {
        int action = buf.readInt();
        stateTime = buf.readFloat();
        // The received position goes into targetPos, so integrate eases the body there instead of
        // jumping.
        buf.readVector(targetPos);
        float packetYaw = buf.readFloat();
        speed = buf.readFloat();
        buf.readVector(velocity);
        // A snap teleports to the received position and revives a dead boss.
        if (snap) {
            pos.set(targetPos);
            dead = false;
        }
        yaw = packetYaw;
        active = true;
        return action;
    }

    /**
     * Camera placement around the boss. usage[0] is the horizontal offset, usage[1] the yaw offset
     * and usage[2] the optional height, which defaults to 5 + 0.2 × body height. Returns x, y, z,
     * yaw and pitch looking back at a point 45% up the body, or null if usage is null or the boss
     * is neither active nor dead.
     */
    float[] computeAimPoint(float[] usage) {
        if (usage == null || !active && !dead) return null;
        float aimYaw = yaw + usage[1];
        Vector3f eye = new Vector3f(pos).add(0, getHeight() * 0.45f, 0);
        float distance = usage.length > 2 && !Float.isNaN(usage[2])
                ? usage[2] : 5 + getHeight() * 0.2f;
        Vector3f direction = new Vector3f((float) Math.sin(aimYaw) * usage[0], distance,
                -(float) Math.cos(aimYaw) * usage[0]);
        float travel = direction.length();
        direction.div(travel);
        World.RayHit hit = game.world.raycast(eye.x, eye.y, eye.z, direction.x, direction.y,
                direction.z, travel);
        // A world hit pulls the camera 1 unit in front of it, but never closer than 3. Example:
        // usage {6, 0} with height 10 gives direction (0, 7, -6), about 9.22 long.
        float clearDistance = hit == null ? travel : Math.max(3, (float) hit.distance() - 1);
        Vector3f point = new Vector3f(eye).fma(clearDistance, direction);
        Vector3f view = new Vector3f(eye).sub(point).normalize();
        return new float[]{point.x, point.y, point.z, (float) Math.atan2(view.x, -view.z),
                (float) -Math.asin(view.y)};
    }

    /**
     * Channel from a 0xRRGGBB int scaled to 0..1; 0x336699 gives 0.2 red.
     */
    static float red(int rgb) {
        return ((rgb >> 16) & 0xff) / 255.0f;
    }

    static float green(int rgb) {
        return ((rgb >> 8) & 0xff) / 255.0f;
    }

    static float blue(int rgb) {
        return (rgb & 0xff) / 255.0f;
    }

    // The same state and helpers under the names the four bosses, BossAi, BossController and
    // BossStuckTracker read them by.
    final Vector3f position = pos, center = pos;
    /**
     * The three names share one vector, which nothing in this class writes.
     */
    final Vector3f prevPosition = new Vector3f(), prevPos = prevPosition, lastPos = prevPosition;
    /** Direction and strength of the last hit's push (beginHit points facing away from it). */
    final Vector3f knockbackDir = facing, recoilDir = facing;
    float knockback;
    /**
     * Each of these names is the same array as the point list, so writing partX[i] changes
     * pointX[i].
     */
    final float[] partX = pointX, partY = pointY, partZ = pointZ, partRadius = pointRadius;
    final float[] segX = pointX, segY = pointY, segZ = pointZ, segRadius = pointRadius;
    final float[] sphereX = pointX, sphereY = pointY, sphereZ = pointZ, spherePower = pointRadius;
    final float[] hitX = pointX, hitY = pointY, hitZ = pointZ;
    final int[] hitPart = pointTag;
    final boolean[] hitFlag = pointSolid;
    /** Parts that sit out of terrain checks this frame. */
    final boolean[] partInactive = new boolean[MAX_POINTS], sphereSkip = partInactive;
    /** Ground velocity handed to BossAi each step, and the speeds the bosses ease it by. */
    float velX, velZ, moveSpeed, stepSpeed, smoothSpeed, targetSpeed, stride, shockStrength, bodyWidth;
    final Vector3f strafeEnd = new Vector3f(), offsetDir = new Vector3f(), landingPos = new Vector3f(), sideAxis = new Vector3f();
    boolean hidden, reducedRender, shadowPass, holdAttacks, inShot, quiet, exempt, keepTicking;
    int hasImpact;
    String label;
    BossBase companion;

    abstract float getRadius();

    boolean isFallen() {
        return false;
    }

    /** Height above the feet below which the body counts as legs (terrain checks skip it). */
    float getEyeHeight() {
        return getEyeOffset();
    }

    String describe() {
        return getName() + " at " + pos + " state " + getState();
    }

    /** The local player's body centre: the eye is 1.6 above the feet, the centre 0.9. */
    Vector3f playerCenter() {
        return new Vector3f(game.eyePos).sub(0, 0.7f, 0);
    }

    boolean randomChance(float chance) {
        // nextFloat lies in [0, 1), so a chance of 0 or less never passes and 1 or more always
        // passes.
        return game.random.nextFloat() < chance;
    }

    boolean rollChance(float chance) {
        return randomChance(chance);
    }

    /**
     * Aliases from here on forward their arguments unchanged to the named helper.
     */
    static float smoothstep(float t) { return smooth(t); }
    static float smoothStep(float t) { return smooth(t); }
    static float ease(float t) { return smooth(t); }
    static float getRed(int rgb) { return red(rgb); }
    static float getGreen(int rgb) { return green(rgb); }
    static float getBlue(int rgb) { return blue(rgb); }
    static float redOf(int rgb) { return red(rgb); }
    static float flameColor(int rgb) { return red(rgb); }
    static float greenOf(int rgb) { return green(rgb); }
    static float blueOf(int rgb) { return blue(rgb); }

    static void solveTwoBoneIk(Vector3f root, Vector3f target, float upper, float lower, Vector3f bend, Vector3f mid, Vector3f end) { solveIk(root, target, upper, lower, bend, mid, end); }
    static void solveLimb(Vector3f root, Vector3f target, float upper, float lower, Vector3f bend, Vector3f mid, Vector3f end) { solveIk(root, target, upper, lower, bend, mid, end); }
    static void solveLeg(Vector3f root, Vector3f target, float upper, float lower, Vector3f bend, Vector3f mid, Vector3f end) { solveIk(root, target, upper, lower, bend, mid, end); }

    void aimAt(Vector3f target, float delta, float amount) { turnToward(target, delta, amount); }
    void faceTarget(Vector3f target, float delta, float amount) { turnToward(target, delta, amount); }
    void approachTarget(Vector3f target, float delta, float amount) { turnToward(target, delta, amount); }
    void steerTo(Vector3f target, float delta, float amount) { turnToward(target, delta, amount); }

    /**
     * All four names only add threat through addThreat.
     */
    void emitRing(Vector3f origin, float amount, float range) { addThreat(origin, amount, range); }
    void shake(Vector3f origin, float amount, float range) { addThreat(origin, amount, range); }
    void shakeAt(Vector3f origin, float amount, float range) { addThreat(origin, amount, range); }
    void rumble(Vector3f origin, float amount, float range) { addThreat(origin, amount, range); }

    /**
     * Every name below returns or applies dealDamage and blastAt with identical arguments.
     */
    float scaleDamage(float amount, boolean grand) { return dealDamage(amount, grand); }
    float scaledDamage(float amount, boolean grand) { return dealDamage(amount, grand); }
    void slamDamage(Vector3f center, float radius, float damage, float knockback, float lift, int faction) { blastAt(center, radius, damage, knockback, lift, faction); }
    void damageArea(Vector3f center, float radius, float damage, float knockback, float lift, int faction) { blastAt(center, radius, damage, knockback, lift, faction); }

    void tickCooldowns(float delta) { decayHitTimers(delta); }
    void tickTimers(float delta) { decayHitTimers(delta); }
    void tickBase(float delta) { decayHitTimers(delta); }
    void updateCommon(float delta) { decayHitTimers(delta); }

    void writeBaseState(PacketCodec.PacketWriter buf, int action) { writeTo(buf, action); }
    void writeHeader(PacketCodec.PacketWriter buf, int action) { writeTo(buf, action); }
    int readBaseState(PacketCodec.PacketReader buf, boolean snap) { return readFrom(buf, snap); }
    int decodePhase(PacketCodec.PacketReader buf, boolean snap) { return readFrom(buf, snap); }
    int readStateIndex(PacketCodec.PacketReader buf, boolean snap) { return readFrom(buf, snap); }

    /**
     * Single names add one sphere; capsule names line a segment with non-solid spheres through
     * addPointsAlong.
     */
    void addSphereHitbox(Vector3f p, float radius, int tag, boolean solid) { addPoint(p, radius, tag, solid); }
    void addSphereCollider(Vector3f p, float radius, int tag, boolean solid) { addPoint(p, radius, tag, solid); }
    void addHitbox(Vector3f p, float radius, int tag, boolean solid) { addPoint(p, radius, tag, solid); }
    void addPointHitbox(float x, float y, float z, float radius, int tag, boolean solid) { addPoint(x, y, z, radius, tag, solid); }
    void addHitSphere(float x, float y, float z, float radius, int tag, boolean solid) { addPoint(x, y, z, radius, tag, solid); }
    void addCapsuleHitbox(Vector3f a, Vector3f b, float radius, int tag) { addPointsAlong(a, b, radius, tag); }
    void addCollider(Vector3f a, Vector3f b, float radius, int tag) { addPointsAlong(a, b, radius, tag); }
    void addHitCapsule(Vector3f a, Vector3f b, float radius, int tag) { addPointsAlong(a, b, radius, tag); }
    void addCapsule(Vector3f a, Vector3f b, float radius, int tag) { addPointsAlong(a, b, radius, tag); }

    /**
     * Every draw name forwards to addPart, addBeam, addOrientedBeam, addSpark or addRing; drawBeam
     * passes zero wobble.
     */
    void drawEllipsoid(float x, float y, float z, float sx, float sy, float sz, float yaw, float pitch, float roll, int tint, float heat, float wobble, int light) { addPart(x, y, z, sx, sy, sz, yaw, pitch, roll, tint, heat, wobble, light); }
    void drawBox(float x, float y, float z, float sx, float sy, float sz, float yaw, float pitch, float roll, int tint, float heat, float wobble, int light) { addPart(x, y, z, sx, sy, sz, yaw, pitch, roll, tint, heat, wobble, light); }
    void drawPart(float x, float y, float z, float sx, float sy, float sz, float yaw, float pitch, float roll, int tint, float heat, float wobble, int light) { addPart(x, y, z, sx, sy, sz, yaw, pitch, roll, tint, heat, wobble, light); }
    void drawSegment(Vector3f a, Vector3f b, float width, float height, int tint, float heat, float wobble, int light) { addBeam(a, b, width, height, tint, heat, wobble, light); }
    void drawCapsule(Vector3f a, Vector3f b, float width, float height, int tint, float heat, float wobble, int light) { addBeam(a, b, width, height, tint, heat, wobble, light); }
    void spawnBeam(Vector3f a, Vector3f b, float width, float height, int tint, float heat, float wobble, int light) { addBeam(a, b, width, height, tint, heat, wobble, light); }
    void drawBeam(Vector3f a, Vector3f b, float size, int tint, float heat, int light) { addBeam(a, b, size, size, tint, heat, 0, light); }
    void drawRibbon(Vector3f a, Vector3f b, Vector3f roll, float width, float height, int tint, float heat, float wobble) { addOrientedBeam(a, b, roll, width, height, tint, heat, wobble); }
    void drawGlowOrb(Vector3f at, float height, float heat, int tint) { addSpark(at, height, heat, tint); }
    void drawGlow(Vector3f at, float height, float heat, int tint) { addSpark(at, height, heat, tint); }
    void spawnGlow(Vector3f at, float height, float heat, int tint) { addSpark(at, height, heat, tint); }
    void drawRing(Vector3f center, float radius, int count, float size, int tint, float heat, float phaseOffset) { addRing(center, radius, count, size, tint, heat, phaseOffset); }
    void spawnRing(Vector3f center, float radius, int count, float size, int tint, float heat, float phaseOffset) { addRing(center, radius, count, size, tint, heat, phaseOffset); }

    // Hooks each boss fills: spawning, health for the HUD, aim and colours, glow.
    abstract void spawnAt(Vector3f at, float scale);

    abstract float getCenterY();

    abstract float getHealthRatio();

    abstract float getPartHealthRatio(int part);

    abstract Vector3f getAimPoint(Vector3f out);

    abstract int getBodyColor();

    abstract int getAccentColor();

    abstract void renderGlow();

    /** Health bars the HUD shows. */
    int getTier() {
        return 1;
    }

    /**
     * Default part index for the core is 0.
     */
    int getCorePart() {
        return 0;
    }

    /**
     * Defaults to the subclass's aim point.
     */
    Vector3f getWeakPoint(Vector3f out) {
        return getAimPoint(out);
    }

    float getBossScale() {
        return 1;
    }

    void respawnAt(Vector3f at) {
        // Setting both positions stops integrate from easing the boss back from its old spot.
        pos.set(at);
        targetPos.set(at);
    }

    // What BossController, the HUD and BossAi ask of the boss, under their names.
    Vector3f fillPosition(Vector3f out) { return out.set(pos); }
    Vector3f positionInto(Vector3f out) { return out.set(pos); }
    /**
     * Horizontal position with the subclass's centre height.
     */
    Vector3f getCenter(Vector3f out) { return out.set(pos.x, getCenterY(), pos.z); }
    String getStatus() { return describe(); }
    float rayDistance(Vector3f origin, Vector3f dir, float maxDist, float extraRadius) { return raycastPoints(origin, dir, maxDist, extraRadius); }
    float[] resolveCamera(float[] usage) { return computeAimPoint(usage); }
    float healthFraction() { return getHealthRatio(); }
    int getStage() { return getState(); }
    void setAnimState(int state) { setState(state); }
    void flashAt(Vector3f origin, int faction) { beginHit(origin, faction); }
    int phaseCount() { return getTier(); }
    float phaseFill(int part) { return getPartHealthRatio(part); }
    void stomp(Vector3f origin, float amount, float range) { addThreat(origin, amount, range); }
    void knockback(Vector3f from, float radius, float strength, int parts) { pushAway(from, radius, strength, parts); }

    /**
     * Unlike reset, keeps dead and the sphere list.
     */
    void deactivate() {
        active = false;
    }

    boolean prefersDeepCarve() {
        return false;
    }

    // The health scale of the fight (BossController sets it as it spawns the boss)
    float hpScale = 1;

    float hpScale() { return hpScale; }

    // One part of the shattered body flies off as a piece, away from the strike point (tmpPos) at
    // up to the shatter's force (baseScale), with an upward kick.
    private void shatterPiece(float x, float y, float z, float size, float r, float g, float b, float glow, long seed) {
        float dx = x - tmpPos.x, dy = y - tmpPos.y, dz = z - tmpPos.z;
        // The floor keeps a part that sits on the strike point from dividing by zero.
        float length = Math.max(0.001f, (float) Math.sqrt(dx * dx + dy * dy + dz * dz));
        // The low 8 bits of seed × 31 give a 0..1 fraction, so the speed is 40–100% of baseScale;
        // seed 1 gives 31/255, about 0.473 × baseScale.
        float speed = baseScale * (0.4f + 0.6f * ((seed * 31 & 0xFF) / 255f));
        // An upward kick of half the shatter force is added to the outward velocity.
        game.debris.spawnPiece(x, y, z, size, dx / length * speed, dy / length * speed + baseScale * 0.5f, dz / length * speed,
                -1, r, g, b, glow, seed);
    }
}
