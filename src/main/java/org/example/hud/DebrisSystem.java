/*
 * Simulates the debris left when props are removed. Grass, flowers and ferns become particles.
 * Tall props without a strong upward push fall over about a pivot edge. Every other prop becomes a
 * free rigid body that falls, rolls and then rests. spawnFrom creates pieces, update advances them
 * each tick, and render submits them to the prop renderer. Wind, blasts and moving players add
 * velocity to loose pieces through applyWind, pushFrom and applyPlayerSweep. Pieces are capped at
 * MAX_DEBRIS and despawn once they have settled long enough, grown too old or dropped below
 * KILL_Y. Several methods share the scratch vectors and quaternions held in fields.
 */
package org.example.hud;

import java.util.ArrayList;
import java.util.List;

import org.example.audio.Effects;
import org.example.render.MaterialMath;
import org.example.render.PropRenderer;
import org.example.terrain.ObjectType;
import org.example.terrain.Prop;
import org.example.terrain.World;
import org.joml.Quaternionf;
import org.joml.Vector3f;

final class DebrisSystem {

    /**
     * When the list is full, spawnDebris evicts the piece with the greatest age, with a dust
     * trail, before adding the new one.
     */
    static final int MAX_DEBRIS = 48;

    /** Seconds a piece sits before it sinks into the ground and despawns. */
    private static final float SETTLE_TIME = 40f;
    /**
     * Age in seconds after which any piece despawns, whatever its state.
     */
    private static final float MAX_AGE = 90f;
    /**
     * A grounded airborne piece moving horizontally faster than this (m/s) keeps sliding instead
     * of switching to rolling.
     */
    private static final float SLIDE_SPEED = 1.2f;
    /**
     * A piece whose position or pivot y falls below this is dropped without a trail.
     */
    private static final float KILL_Y = -30f;
    /**
     * A rolling piece stops and rests only once its horizontal speed is below this and its
     * orientation has reached the rest pose.
     */
    private static final float STOP_SPEED = 0.3f;
    /**
     * Cap on velocity length, applied to the spawn push, wind and player sweeps.
     */
    private static final float MAX_SPEED = 35f;

    /**
     * STATE_AIR is 0, the default byte, so a new Debris counts as airborne until spawnDebris
     * chooses a state.
     */
    private static final byte STATE_AIR = 0;
    private static final byte STATE_ROLLING = 1;
    private static final byte STATE_RESTING = 2;
    /** Tall prop falling over about its pivot edge. */
    private static final byte STATE_SLIDING = 3;
    /** Felled tall prop on the ground; sinks out after SETTLE_TIME. */
    private static final byte STATE_TIPPED = 4;

    /**
     * maxAngle and angle are measured from upright, so HALF_PI would mean lying flat.
     */
    private static final float HALF_PI = (float) Math.PI * 0.5f;

    /**
     * A piece of a removed prop. Two motion models: a free rigid body
     * (falling, then rolling and resting once it touches world geometry) and
     * a pinned fall about the edge its prop was standing on.
     */
    static final class Debris {
        final Prop source;
        /**
         * Half extents of the box, already multiplied by the prop's scale.
         */
        final float halfX, halfY, halfZ;
        final float height;     // centre height above the base, at the prop's scale
        /**
         * The code uses this as the half-size of the collision box in sweeps and as the rolling
         * radius.
         */
        final float radius;
        /**
         * Multiplier on every force applied to the piece, so larger boxes respond less.
         */
        final float scale;
        /**
         * Horizontal distance from the prop centre to the edge it falls over.
         */
        final float pivotOffset;
        /**
         * Picks the wood impact sound and makes the piece rise when submerged.
         */
        final boolean wood;
        /**
         * Lowers ground drag while sliding (1.8 instead of 4.5).
         */
        final boolean light;
        /**
         * Derived from position and type in spawnDebris, so the same prop at the same spot gives
         * the same random directions.
         */
        final long seed;

        /** Free-body centre; raised by {@link #lift} while resting. */
        final Vector3f position = new Vector3f();
        /**
         * In m/s; capped to MAX_SPEED by capSpeed after wind and sweeps.
         */
        final Vector3f velocity = new Vector3f();
        /** Axis-angle spin, rad/s. */
        final Vector3f spin = new Vector3f();
        /**
         * Starts equal to restOrientation. Only the free-body states read it.
         */
        final Quaternionf orientation = new Quaternionf();
        /** Upright orientation of the source prop. */
        final Quaternionf restOrientation = new Quaternionf();

        // Sliding/tipped state.
        final Vector3f pivot = new Vector3f();
        /**
         * Horizontal unit axis at right angles to the fall direction, which is recovered elsewhere
         * as (-axis.z, axis.x).
         */
        final Vector3f axis = new Vector3f();
        /**
         * Tilt from upright in radians. It grows while sliding and is clamped to maxAngle.
         */
        float angle;
        /**
         * In rad/s. It turns negative for a while after a bounce.
         */
        float angularSpeed;
        float maxAngle;
        /**
         * Vertical speed of the pivot. It is zeroed when the pivot's sweep is blocked.
         */
        float fallSpeed;

        /**
         * Seconds since spawn, compared against MAX_AGE and used to pick the piece to evict.
         */
        float age;
        /**
         * Seconds spent resting or tipped. unpin resets it. It drives both despawn and the sink
         * animation.
         */
        float settleTimer;
        /**
         * How far position was raised on resting, so that the vertical half extent rather than the
         * radius sits on the floor.
         */
        float lift;
        byte state;

        Debris(Prop p, float[] half, float baseH, long seed) {
            source = p;
            float propScale = p.scale;
            halfX = half[0] * propScale;
            halfY = half[1] * propScale;
            halfZ = half[2] * propScale;
            height = baseH * propScale;
            // Uses the smallest half extent, clamped. For example, half extents of 0.5 give radius
            // 0.5, box volume 1 and scale cbrt(0.75) ≈ 0.91. A volume of 6 gives cbrt(0.125) =
            // 0.5.
            radius = Math.clamp(Math.min(halfX, Math.min(halfY, halfZ)), 0.12f, 1.0f);
            // Force response falls off with the cube root of the box volume.
            scale = Math.clamp((float) Math.cbrt(0.75f / Math.max(0.001f, 8f * halfX * halfY * halfZ)),
                    0.15f, 1.4f);
            // Pivot inset from the type's table, else a fraction of the footprint.
            float conform = MaterialMath.pivotInset(p.type) * propScale;
            // A non-positive table value falls back to 70% of the smaller footprint half. For
            // example, halves of 0.4 and 0.6 give 0.28.
            pivotOffset = conform > 0f ? conform : Math.min(halfX, halfZ) * 0.7f;
            wood = switch (p.type) {
                case BARREL, CRATE, BANNER, TREE_OAK, TREE_PINE, TREE_PALM, TREE_DEAD,
                        TABLE, BENCH, CHAIR, STOOL, BED, SHELF, PAINTING_SHIP, PAINTING_TREE,
                        WEAPON_RACK, CHEST, TRACK, MINECART -> true;
                default -> false;
            };
            light = switch (p.type) {
                case BARREL, COLUMN, ROCK, ROCK_SMALL, LAVA_ROCK, BUSH, ASTEROID -> true;
                default -> false;
            };
            this.seed = seed;
        }

        /**
         * Tipping pieces never set position, velocity or orientation. Code that handles them reads
         * pivot, axis and angle instead.
         */
        boolean isTipping() { return state == STATE_SLIDING || state == STATE_TIPPED; }
    }

    /**
     * Game context that supplies the World, particles, push field, sounds, fires and session.
     */
    private final Game world;
    /**
     * Kept in insertion order. update walks it backwards so that remove(i) does not skip entries.
     */
    final List<Debris> debris = new ArrayList<>();
    /**
     * tmpPos is reused by settleOnGround, spawnImpact, emitTrail and render, so a value written to
     * it must be used before the next of these calls.
     */
    private final Vector3f tmpPos = new Vector3f();
    private final Vector3f tmpDir = new Vector3f();
    private final Quaternionf tmpRot = new Quaternionf();
    private final Quaternionf tmpRot2 = new Quaternionf();
    /**
     * Increments once per update. It staggers the resting floor checks and varies the wind and
     * sweep jitter seeds.
     */
    private int tickCount;

    DebrisSystem(Game world) {
        this.world = world;
    }

    int count() { return debris.size(); }

    void clear() {
        debris.clear();
    }

    /** Drops all pieces within {@code radius} of (x, z) on the horizontal plane. */
    void removeNear(float x, float z, float radius) {
        // Compares squared horizontal distance of position with radius squared, strictly, so a
        // piece exactly at radius stays.
        float r2 = radius * radius;
        debris.removeIf(d -> (d.position.x - x) * (d.position.x - x)
                + (d.position.z - z) * (d.position.z - z) < r2);
    }

    /**
     * Types eligible for a pivoted fall. spawnDebris also requires halfY > 1.1.
     */
    private static boolean isTall(ObjectType type) {
        return switch (type) {
            case BANNER, TREE_OAK, TREE_PINE, TREE_PALM, TREE_DEAD, SHELF, WEAPON_RACK,
                    COLUMN, CACTUS, LAMP_POST, STATUE, ROCK_SPIRE, THRONE -> true;
            default -> false;
        };
    }

    void spawnFrom(List<Prop> props) {
        // In the menu, only spawn while a world shows behind the menus.
        if (world.state == Game.GameState.MENU && world.world == null) {
            return;
        }
        for (Prop p : props) {
            switch (p.type) {
                case GRASS, FLOWERS, FERN -> spawnGrass(p);
                default -> spawnDebris(p);
            }
        }
    }

    /**
     * Five particles seeded only from the prop's x and z, so the same spot always gives the same
     * spray.
     */
    private void spawnGrass(Prop p) {
        int color = MaterialMath.color(p.type);
        long seed = ChunkUtil.mix(
                (((long) Float.floatToIntBits(p.x)) * 31L) + Float.floatToIntBits(p.z));
        for (int i = 0; i < 5; i++) {
            // Each particle gets its own seed by mixing the base seed with its index.
            long s = ChunkUtil.mix(seed + i);
            world.particles.addParticle(
                    p.x + (ChunkUtil.unitFloat(s, 1) - 0.5f) * 0.4f,
                    p.y + 0.2f,
                    p.z + (ChunkUtil.unitFloat(s, 2) - 0.5f) * 0.4f,
                    (ChunkUtil.unitFloat(s, 3) - 0.5f) * 5f,
                    2f + ChunkUtil.unitFloat(s, 4) * 4f,
                    (ChunkUtil.unitFloat(s, 5) - 0.5f) * 5f,
                    0.8f + ChunkUtil.unitFloat(s, 6) * 0.6f,
                    0.1f + ChunkUtil.unitFloat(s, 7) * 0.08f,
                    ParticleSystem.jitterColor(color, 0.2f),
                    0f, 22f, 0.3f);
        }
    }

    private void spawnDebris(Prop p) {
        // The type ordinal is part of the seed, so different types at the same spot get different
        // random values.
        long seed = ChunkUtil.mix((((long) Float.floatToIntBits(p.x)) * 31L)
                + ((long) Float.floatToIntBits(p.z)) * 961L + p.type.ordinal());
        Debris d = new Debris(p, MaterialMath.halfExtents(p.type), MaterialMath.baseHeight(p.type), seed);
        // Start from the prop's own yaw.
        d.restOrientation.rotationY(-p.yaw);

        // Sample the push acting on the prop.
        Vector3f pushV = new Vector3f();
        // Tall props sample at most 1 m above their base.
        boolean midHeight = isTall(p.type) && d.halfY > 1.1f;
        // ground is the field's second result. It adds an upward pop to free pieces and a larger
        // base angular speed to falling ones.
        boolean ground = world.pushField.sample(p.x, p.y + (midHeight
                ? Math.min(d.height, 1.0f) : d.height), p.z, pushV);
        // Scaled, then capped on its full 3D length. For example, a push of length 50 at scale
        // 0.91 becomes 45.5, which is capped to 35.
        pushV.mul(d.scale);
        float vh = pushV.length();
        if (vh > MAX_SPEED) {
            pushV.mul(MAX_SPEED / vh);
        }
        // Tall props without a strong upward push topple about their base.
        boolean anchored = midHeight && pushV.y < 9f;

        // In the anchored branch position, velocity and orientation keep their zero and identity
        // defaults, and pivot, axis and angle carry the motion.
        if (anchored) {
            float px = pushV.x;
            float pz = pushV.z;
            float ph = (float) Math.sqrt(px * px + pz * pz);
            float dx;
            float dz;
            // Below 0.2 m/s horizontally the seeded angle chooses the direction, so a straight-up
            // push still has a fall line.
            if (ph < 0.2f) {
                // No clear horizontal push: pick a random toppling direction.
                double dir = ChunkUtil.unitFloat(seed, 1) * Math.PI * 2.0;
                dx = (float) Math.cos(dir);
                dz = (float) Math.sin(dir);
            } else {
                dx = px / ph;
                dz = pz / ph;
            }
            d.axis.set(dz, 0f, -dx); // rotating about this tips the piece along +(dx,dz)
            // The pivot sits pivotOffset ahead of the centre along the fall direction, at the
            // prop's base height.
            d.pivot.set(p.x + dx * d.pivotOffset, p.y, p.z + dz * d.pivotOffset);
            // For example, a grounded push of horizontal speed 6 on a piece with height 3 gives
            // 0.6 + 6/3 = 2.6 rad/s. Horizontal speed above 12 adds nothing more.
            d.angularSpeed = (ground ? 0.6f : 0.25f) + Math.min(ph, 12f) / d.height;
            // Only very tall pieces creak. For example, halfY 3 gives volume 0.65 and pitch 1.06.
            if (d.halfY > 2.2f) {
                world.playSoundAt(Effects.SoundEvent.TOWER_CREAK,
                        new Vector3f(p.x, p.y + d.halfY, p.z),
                        Math.min(1.0f, 0.35f + d.halfY * 0.1f),
                        Math.clamp(1.30f - d.halfY * 0.08f, 0.85f, 1.20f), 0.0f, null);
            }
            // The fall stops short of flat, depending on the footprint and height.
            d.maxAngle = HALF_PI - (float) Math.atan2(Math.max(d.halfX, d.halfZ) * 0.8f, 2.0f * d.height);
            d.state = STATE_SLIDING;
        } else {
            // Starts 5 cm above the prop's centre height, clear of the floor it stood on.
            d.position.set(p.x, p.y + d.height + 0.05f, p.z);
            d.velocity.set(pushV);
            if (ground) {
                d.velocity.y += 1.5f * d.scale;
            }
            // Radius is floored at 0.25 here so small pieces do not get huge spin from the push.
            float rr = Math.max(d.radius, 0.25f);
            // The horizontal spin matches rolling along the push, plus seeded jitter. The vertical
            // spin is jitter only.
            d.spin.set(pushV.z / rr * 0.6f + (ChunkUtil.unitFloat(seed, 2) - 0.5f) * 4f,
                    (ChunkUtil.unitFloat(seed, 3) - 0.5f) * 3f,
                    -pushV.x / rr * 0.6f + (ChunkUtil.unitFloat(seed, 4) - 0.5f) * 4f);
            // Spin rate is capped at 12 rad/s while keeping its axis.
            if (d.spin.length() > 12f) {
                d.spin.normalize(12f);
            }
            d.orientation.set(d.restOrientation);
            d.state = STATE_AIR;
        }

        // The trail is emitted while the evicted piece still holds its last pose.
        if (debris.size() >= MAX_DEBRIS) {
            Debris oldest = debris.getFirst();
            for (Debris o : debris) {
                // Strict comparison, so among equal ages the earliest in the list is evicted.
                if (o.age > oldest.age) oldest = o;
            }
            emitTrail(oldest);
            debris.remove(oldest);
        }
        debris.add(d);
    }

    /** Pushes loose pieces within {@code radius} away from the nearest point
     *  of {@code wind}, adding its velocity. Tipping pieces ignore it; resting
     *  ones are woken. */
    void applyWind(ChunkUtil.Sampler wind, float radius, float strength) {
        // distanceTo fills this with the nearest point of the wind shape.
        float[] nearest = new float[3];
        for (Debris d : debris) {
            if (d.isTipping()) {
                continue;
            }
            float dist = wind.distanceTo(d.position.x, d.position.y, d.position.z, nearest);
            if (dist > radius) {
                continue;
            }
            // For example, radius 10, distance 5, strength 20 and scale 1 give falloff 0.5, k = 2
            // per metre of offset and an extra 4.5 m/s upward.
            float falloff = 1.0f - dist / radius;
            float k = strength * falloff / Math.max(dist, 0.5f) * d.scale;
            // Must run before adding velocity so that a resting piece's lift is undone first.
            unpin(d);
            // The vertical term only pushes away upward, never toward the ground below the nearest
            // point.
            d.velocity.add((d.position.x - nearest[0]) * k + wind.vx * 0.5f * d.scale,
                    Math.max(0f, d.position.y - nearest[1]) * k
                            + (strength * 0.45f * falloff + wind.vy * 0.5f) * d.scale,
                    (d.position.z - nearest[2]) * k + wind.vz * 0.5f * d.scale);
            // Mixing in tickCount varies the jitter each tick while keeping it reproducible for
            // the same tick.
            long s = ChunkUtil.mix(d.seed + tickCount);
            d.spin.add((ChunkUtil.unitFloat(s, 1) - 0.5f) * strength,
                    (ChunkUtil.unitFloat(s, 2) - 0.5f) * strength * 0.5f,
                    (ChunkUtil.unitFloat(s, 3) - 0.5f) * strength);
            capSpeed(d);
        }
    }

    /** Best-aligned loose piece along the ray from {@code origin} in
     *  {@code dir} within {@code maxDist}. Writes the piece's centre to
     *  {@code outPos} and returns its source prop, or null if none.
     *  Tipping pieces are skipped. */
    Prop findHit(Vector3f origin, Vector3f dir, float maxDist, Vector3f outPos) {
        Debris best = null;
        // Every score that passes the cone test is positive, so any candidate beats this start
        // value.
        float bestScore = 0f;
        for (Debris d : debris) {
            if (d.isTipping()) {
                continue;
            }
            float dx = d.position.x - origin.x;
            float dy = d.position.y - origin.y;
            float dz = d.position.z - origin.z;
            float dist = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Pieces closer than 1 m or beyond maxDist are ignored.
            if (dist < 1.0f || dist > maxDist) {
                continue;
            }
            float r = Math.max(d.halfX, Math.max(d.halfY, d.halfZ));
            float cos = (dx * dir.x + dy * dir.y + dz * dir.z) / dist;
            // Cone half-angle widens for large or near pieces, capped at 0.45 rad. For example, r
            // 0.5 at distance 5 gives 0.24 rad, cos ≈ 0.971.
            float minCos = (float) Math.cos(Math.min(0.45f, 0.14f + r / dist));
            if (cos < minCos) {
                continue;
            }
            // Rewards depth inside the cone and penalises distance gently. The 0.01 keeps a piece
            // on the cone edge positive.
            float score = (cos - minCos + 0.01f) / (1.0f + dist * 0.02f);
            if (score > bestScore) {
                bestScore = score;
                best = d;
            }
        }
        if (best == null) {
            return null;
        }
        outPos.set(best.position);
        return best.source;
    }

    /** Removes all pieces of the given prop. */
    void removeSource(Prop p) {
        // Matches by reference, not by type or position.
        debris.removeIf(d -> d.source == p);
    }

    /** Removes the piece of the given type nearest to {@code pos} within {@code range}. */
    void removeNearestOfKind(ObjectType type, Vector3f pos, float range) {
        Debris best = null;
        // Starts at range squared, so only pieces strictly inside range can be chosen.
        float bestD = range * range;
        for (Debris d : debris) {
            if (d.source.type != type) {
                continue;
            }
            float dsq = d.position.distanceSquared(pos);
            if (dsq < bestD) {
                bestD = dsq;
                best = d;
            }
        }
        if (best != null) {
            debris.remove(best);
        }
    }

    /** True if any piece's extent plus {@code radius} reaches {@code pos}. */
    boolean hasNearby(Vector3f pos, float radius) {
        for (Debris d : debris) {
            // Treats each piece as a sphere of its largest half extent around position.
            float r = Math.max(d.halfX, Math.max(d.halfY, d.halfZ)) + radius;
            if (d.position.distanceSquared(pos) < r * r) {
                return true;
            }
        }
        return false;
    }

    void pushFrom(Vector3f center, float radius, float strength) {
        for (Debris d : debris) {
            if (d.isTipping()) {
                continue;
            }
            // The impulse points from center toward the piece; e.g. strength 8, radius 4, dist 2
            // gives 2 * scale per metre of offset, 4 * scale m/s in all. Pieces within 0.5 m are
            // skipped so the division stays bounded.
            float dx = d.position.x - center.x;
            float dy = d.position.y - center.y;
            float dz = d.position.z - center.z;
            float dist = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (dist > radius || dist < 0.5f) {
                continue;
            }
            float impulse = strength * (1.0f - dist / radius) / dist * d.scale;
            // Resting pieces are unpinned so their lift is removed before the push.
            unpin(d);
            // Adds a fixed upward bias to every pushed piece, whatever its direction from the
            // centre.
            d.velocity.add(dx * impulse, dy * impulse + 0.48000002f, dz * impulse);
        }
    }

    /**
     * A moving player scatters the loose pieces in their path. Nothing happens
     * below a horizontal speed of 4; tipping pieces are spared.
     */
    private void applyPlayerSweep(Vector3f pos, Vector3f vel) {
        // Only horizontal speed counts, so falling or jumping alone does not sweep.
        float speed = (float) Math.sqrt(vel.x * vel.x + vel.z * vel.z);
        if (speed < 4f) {
            return;
        }
        for (Debris d : debris) {
            if (d.isTipping()) {
                continue;
            }
            // Horizontal reach is the piece radius plus 0.5 m.
            float reach = d.radius + 0.5f;
            float dx = d.position.x - pos.x;
            float dz = d.position.z - pos.z;
            if (dx * dx + dz * dz > reach * reach) {
                continue;
            }
            // The vertical test treats the player as a 1.8 m column from pos.y, with the resting
            // lift added to the piece's top.
            if (d.position.y - d.radius > pos.y + 1.8f
                    || d.position.y + d.radius + d.lift < pos.y) {
                continue;
            }
            // Pieces already moving along with the player are left alone.
            if (d.velocity.x * vel.x + d.velocity.z * vel.z > speed * speed * 0.5f) {
                continue;
            }
            // Pieces get here only if their velocity projected on the player's is at most half of
            // speed squared. For example, at speed 6 a piece moving 4 m/s the same way gives 24 >
            // 18 and is skipped.
            unpin(d);
            d.velocity.add(vel.x * 0.9f * d.scale, 0f, vel.z * 0.9f * d.scale);
            // Negative vertical speed is dropped before the kick. For example, speed 8 gives 3.2 *
            // scale m/s upward.
            d.velocity.y = Math.max(d.velocity.y, 0f) + (2f + speed * 0.15f) * d.scale;
            d.spin.add(vel.z / d.radius * 0.4f,
                    (ChunkUtil.unitFloat(d.seed + tickCount, 5) - 0.5f) * 4f,
                    -vel.x / d.radius * 0.4f);
            capSpeed(d);
            // playImpact ignores speeds under 3, so only sweeps at 5 m/s or more make a sound.
            playImpact(d, speed * 0.6f);
        }
    }

    /**
     * Scales velocity down to MAX_SPEED while keeping its direction.
     */
    private static void capSpeed(Debris d) {
        float s = d.velocity.length();
        if (s > MAX_SPEED) {
            d.velocity.mul(MAX_SPEED / s);
        }
    }

    /** Returns a piece to free flight, undoing the resting lift. */
    static void unpin(Debris d) {
        // Lift is subtracted only when resting, because it is only added when entering that state.
        if (d.state == STATE_RESTING) {
            d.position.y -= d.lift;
        }
        d.lift = 0f;
        d.state = STATE_AIR;
        d.settleTimer = 0f;
    }

    /**
     * Player sweeps run before integration, so their velocity takes effect in this same tick.
     */
    void update(float dt) {
        tickCount++;
        World w = world.world;
        if (world.isPlaying() && world.player.health > 0f) {
            applyPlayerSweep(world.player.position, world.player.velocity);
        }
        if (world.session != null) {
            for (RemotePlayer rp : world.session.remotePlayers.values()) {
                if (rp.alive && rp.isAlive()) {
                    applyPlayerSweep(rp.position, rp.velocity);
                }
            }
        }
        // Base acceleration 30 scaled by the world's gravity factor.
        float gravity = 30f * w.environment.gravity;
        // Backward iteration lets remove(i) run inside the loop.
        for (int i = debris.size() - 1; i >= 0; i--) {
            Debris d = debris.get(i);
            d.age += dt;
            boolean alive;
            switch (d.state) {
                case STATE_RESTING -> {
                    d.settleTimer += dt;
                    // Resting pieces skip the physics: every 16 ticks, staggered
                    // by index, check that the floor under them is still there.
                    if (((tickCount + i) & 0xF) == 0
                            && ChunkUtil.sweep(w, 1, d.position.x, d.position.y - d.lift,
                                    d.position.z, d.radius, d.radius, d.radius, -0.05f) == -0.05f) {
                        // A downward sweep that returns the full -0.05 found nothing below.
                        // Subtracting lift gives the centre the rolling box used.
                        unpin(d);
                    }
                    alive = true;
                }
                // Tipping pieces always report alive; only the despawn tests below remove them.
                case STATE_SLIDING, STATE_TIPPED -> alive = updateSliding(d, w, gravity, dt);
                default -> alive = updateFalling(d, w, gravity, dt);
            }
            // Tipped pieces add to settleTimer here. Resting pieces add in their case above.
            if (d.state == STATE_TIPPED) {
                d.settleTimer += dt;
            }
            // Free pieces keep pivot at zero and tipping pieces keep position at zero, so only the
            // field each model moves can trigger KILL_Y.
            if (alive && !(d.position.y < KILL_Y) && !(d.pivot.y < KILL_Y)) {
                // Despawn with a trail. render sinks the piece over the last 1.2 s before
                // SETTLE_TIME.
                if (d.settleTimer > SETTLE_TIME || d.age > MAX_AGE) {
                    emitTrail(d);
                    debris.remove(i);
                }
            } else {
                debris.remove(i);
            }
        }
    }

    private boolean updateFalling(Debris d, World w, float gravity, float dt) {
        int blockAt = w.blockAt(d.position.x, d.position.y, d.position.z);
        // Block id 21 destroys the piece with a burst and fires. Returning false removes it with
        // no trail.
        if (blockAt == 21) {
            world.particles.spawnBurst(d.position.x, d.position.y, d.position.z,
                    10, 4f, 0.8f, 0.2f, 0xFF8A30, 1f, -3f);
            world.fires.ignite(d.position.x, d.position.y, d.position.z, 6, 2.5f);
            return false;
        }
        boolean submerged = blockAt == 8;
        // Submerged wood gets negative gravity and rises, other pieces sink at 30%. For example,
        // gravity 30 gives wood 18 m/s² upward.
        float g = gravity * (submerged ? (d.wood ? -0.6f : 0.3f) : 1f);
        d.velocity.y -= g * dt;
        if (submerged) {
            // Drag is computed from dt so it does not depend on frame rate. At dt 1/60 it is about
            // 0.959 per tick.
            float drag = (float) Math.exp(-2.5f * dt);
            d.velocity.mul(drag);
            d.spin.mul(drag);
        }

        float r = d.radius;
        boolean grounded = false;
        // Y is swept first so landing resolves before horizontal moves. A returned move shorter
        // than requested means contact.
        float moved = ChunkUtil.sweep(w, 1, d.position.x, d.position.y, d.position.z, r, r, r, d.velocity.y * dt);
        d.position.y += moved;
        if (moved != d.velocity.y * dt) {
            // Only contact while moving down counts as grounded. Hitting a ceiling only bounces.
            grounded = d.velocity.y < 0f;
            float speed = Math.abs(d.velocity.y);
            playImpact(d, speed);
            // Above 2.5 m/s the piece bounces back 30%, so -10 becomes +3. Slower impacts stop it.
            d.velocity.y = speed > 2.5f ? -d.velocity.y * 0.3f : 0f;
            d.spin.mul(0.6f);
        }
        moved = ChunkUtil.sweep(w, 0, d.position.x, d.position.y, d.position.z, r, r, r, d.velocity.x * dt);
        d.position.x += moved;
        // A wall hit reflects 30% of that velocity component and flips and damps yaw spin.
        if (moved != d.velocity.x * dt) {
            playImpact(d, Math.abs(d.velocity.x));
            d.velocity.x *= -0.3f;
            d.spin.y *= -0.6f;
        }
        moved = ChunkUtil.sweep(w, 2, d.position.x, d.position.y, d.position.z, r, r, r, d.velocity.z * dt);
        d.position.z += moved;
        if (moved != d.velocity.z * dt) {
            playImpact(d, Math.abs(d.velocity.z));
            d.velocity.z *= -0.3f;
            d.spin.y *= -0.6f;
        }

        if (grounded) {
            settleOnGround(d, dt);
        } else if (d.state == STATE_ROLLING && d.velocity.y < -3f) {
            // Walked off a ledge: back to free flight.
            d.state = STATE_AIR;
        }

        // Spin is integrated only in the air. Rolling zeroes spin and slerps instead.
        if (d.state == STATE_AIR) {
            float s = d.spin.length();
            if (s > 0.0001f) {
                // premul applies the spin in world space, and normalize limits drift.
                d.orientation.premul(tmpRot.fromAxisAngleRad(d.spin.x / s, d.spin.y / s, d.spin.z / s, s * dt))
                        .normalize();
            }
        }
        return true;
    }

    private void settleOnGround(Debris d, float dt) {
        boolean rolling = d.state == STATE_ROLLING;
        // For example, at dt 1/60 the heavy sliding drag 4.5 keeps about 0.928 of horizontal speed
        // per tick, and rolling keeps about 0.819.
        float horizDrag = rolling ? 12f : (d.light ? 1.8f : 4.5f);
        float drag = (float) Math.exp(-horizDrag * dt);
        d.velocity.x *= drag;
        d.velocity.z *= drag;

        float hv = (float) Math.sqrt(d.velocity.x * d.velocity.x + d.velocity.z * d.velocity.z);
        // A non-rolling piece stays airborne while sliding fast or moving up, with its spin eased
        // toward the no-slip rolling value.
        if (!rolling && (hv > SLIDE_SPEED || d.velocity.y > 0f)) {
            if (hv > SLIDE_SPEED) {
                // Rolling-without-slipping spin target for simple convex bodies.
                d.spin.lerp(tmpPos.set(d.velocity.z / d.radius, 0f, -d.velocity.x / d.radius),
                        Math.min(1f, 10f * dt));
            }
            return;
        }
        // Once rolling, the state never returns to air here. Only falling faster than 3 m/s or an
        // unpin does that.
        d.state = STATE_ROLLING;
        d.spin.zero();

        float restH = restHeight(d, tmpRot2);
        d.orientation.slerp(tmpRot2, Math.min(1f, 12f * dt)).normalize();
        // abs is needed because q and -q are the same rotation.
        if (Math.abs(d.orientation.dot(tmpRot2)) > 0.9999f && hv < STOP_SPEED) {
            d.orientation.set(tmpRot2);
            // For example, resting on halfY 0.8 with radius 0.3 gives a lift of 0.5.
            d.lift = Math.max(0f, restH - d.radius);
            d.position.y += d.lift;
            d.velocity.zero();
            d.state = STATE_RESTING;
            d.settleTimer = 0f;
        }
    }

    /**
     * Finds the local axis closest to vertical. out becomes the smallest rotation that makes that
     * axis exactly vertical, applied after the current orientation. Returns the half extent along
     * that axis.
     */
    private float restHeight(Debris d, Quaternionf out) {
        // Because dominance starts at -1, the first axis is always taken. The winner has |y| of at
        // least about 0.577, so signum is never zero.
        int dominant = 1;
        float dominance = -1f;
        for (int axis = 0; axis < 3; axis++) {
            d.orientation.transform(tmpDir.set(axis == 0 ? 1f : 0f, axis == 1 ? 1f : 0f, axis == 2 ? 1f : 0f));
            if (Math.abs(tmpDir.y) > dominance) {
                dominance = Math.abs(tmpDir.y);
                dominant = axis;
            }
        }
        d.orientation.transform(tmpDir.set(dominant == 0 ? 1f : 0f, dominant == 1 ? 1f : 0f, dominant == 2 ? 1f : 0f));
        out.rotationTo(tmpDir.x, tmpDir.y, tmpDir.z, 0f, Math.signum(tmpDir.y), 0f).mul(d.orientation);
        return dominant == 0 ? d.halfX : (dominant == 1 ? d.halfY : d.halfZ);
    }

    private boolean updateSliding(Debris d, World w, float gravity, float dt) {
        // The pivot falls under gravity until it meets the ground.
        d.fallSpeed -= gravity * dt;
        // The pivot uses a 0.25 box started 0.3 above it, so it drops onto ground just below
        // without snagging on the base.
        float moved = ChunkUtil.sweep(w, 1, d.pivot.x, d.pivot.y + 0.3f, d.pivot.z,
                0.25f, 0.25f, 0.25f, d.fallSpeed * dt);
        d.pivot.y += moved;
        if (moved != d.fallSpeed * dt) {
            d.fallSpeed = 0f;
        }
        // Tipped pieces stop rotating and only their pivot keeps falling.
        if (d.state == STATE_TIPPED) {
            return true;
        }

        float arm = d.height;
        // Pendulum-style acceleration. The 0.08 floor starts an upright piece. For example,
        // gravity 30 and arm 3 give 7.5 * sin(0.08) ≈ 0.6 rad/s² at first.
        d.angularSpeed += gravity * 0.75f / arm * (float) Math.sin(Math.max(d.angle, 0.08f)) * dt;
        d.angle += d.angularSpeed * dt;

        if (d.angle >= d.maxAngle || canTopple(d, w)) {
            d.angle = Math.min(d.angle, d.maxAngle);
            // Approximates the tip speed as twice the centre arm times the angular speed.
            float impactSpeed = d.angularSpeed * arm * 2.0f;
            if (d.angularSpeed > 0f) {
                spawnImpact(d, impactSpeed);
            }
            // Above 1.2 rad/s the piece bounces back at 20%, so 3 becomes -0.6, then swings in and
            // hits again.
            if (d.angularSpeed > 1.2f) {
                // Fast falls bounce back a little before settling.
                d.angularSpeed *= -0.2f;
            } else {
                d.angularSpeed = 0f;
                d.state = STATE_TIPPED;
                d.settleTimer = 0f;
            }
        }
        return true;
    }

    /** True when a solid block stands in the way of the falling piece. */
    private boolean canTopple(Debris d, World w) {
        // Below 0.25 rad no collision test runs, so a piece never snags on blocks beside its base.
        if (d.angle < 0.25f) {
            return false; // no real fall line until it is visibly coming down
        }
        float cos = (float) Math.cos(d.angle);
        float sin = (float) Math.sin(d.angle);
        // Horizontal fall direction.
        float tx = -d.axis.z;
        float tz = d.axis.x;
        float alongFull = 2f * d.halfY;
        // Pulls the samples back from the top face by 60% of the larger footprint half.
        float lift = Math.max(d.halfX, d.halfZ) * 0.6f;
        // Sample points along the upper part of the falling piece.
        for (float frac = 0.55f; frac <= 1.01f; frac += 0.225f) {
            // Rotates a point on the centre line, set back by pivotOffset, about the pivot by the
            // current angle.
            float sx = d.pivot.x + tx * (sin * frac * alongFull - d.pivotOffset * cos);
            float sy = d.pivot.y + cos * frac * alongFull - lift * sin;
            float sz = d.pivot.z + tz * (sin * frac * alongFull - d.pivotOffset * cos);
            if (w.isSolid(sx, sy, sz)) {
                return true;
            }
        }
        return false;
    }

    private void spawnImpact(Debris d, float speed) {
        // Impact point: 60% along the fallen length.
        float tx = -d.axis.z;
        float tz = d.axis.x;
        float reach = 2f * d.halfY;
        // Volume grows with height, capped at 1.5.
        float volume = Math.min(1.5f, d.halfY / 2f);
        tmpPos.set(d.pivot.x + tx * reach * 0.6f, d.pivot.y + 0.3f, d.pivot.z + tz * reach * 0.6f);
        world.impacts.play(d.wood ? ImpactEffects.ImpactKind.WOOD : ImpactEffects.ImpactKind.HEAVY,
                tmpPos, Math.min(1.0f, speed / 12f) * volume, false);
        int color = ChunkUtil.dustColor(MaterialMath.color(d.source.type));
        // Four bursts at quarters of the fallen length, from the pivot outward.
        for (int i = 1; i <= 4; i++) {
            float along = i / 4f * reach;
            world.particles.spawnBurst(d.pivot.x + tx * along, d.pivot.y + 0.3f, d.pivot.z + tz * along,
                    3, 2.5f + speed * 0.1f, 1.2f, 0.35f + volume * 0.15f, color, 0f, -0.5f);
        }
        // Screen shake fading out with distance from the camera.
        world.shake += Math.max(0f, volume * 0.3f * (1f - world.cameraPosition.distance(tmpPos) / 40f));
    }

    private void playImpact(Debris d, float vertSpeed) {
        // Speeds below 3 make no sound. For example, speed 9 at scale 0.5 gives volume 0.6.
        if (vertSpeed < 3f) {
            return;
        }
        float volume = Math.min(1.0f, vertSpeed / 15f) * Math.min(1.3f, 0.5f / d.scale);
        world.impacts.play(d.wood ? ImpactEffects.ImpactKind.WOOD : ImpactEffects.ImpactKind.HEAVY,
                d.position, volume, false);
    }

    /** A few small puffs as a piece leaves the world, coloured from its
     *  material. Tipping pieces emit from their slab rather than their
     *  free-body position. */
    private void emitTrail(Debris d) {
        int color = ChunkUtil.dustColor(MaterialMath.color(d.source.type));
        // For tipping pieces the burst starts halfY along the fall direction from the pivot, the
        // middle of the fallen length.
        Vector3f at = d.isTipping()
                ? tmpPos.set(d.pivot).add(-d.axis.z * d.halfY, 0.3f, d.axis.x * d.halfY)
                : d.position;
        world.particles.spawnBurst(at.x, at.y, at.z, 6, 1.5f, 1.0f, 0.3f + d.radius * 0.3f, color, 0f, -0.4f);
    }

    void render(PropRenderer propRenderer) {
        for (Debris d : debris) {
            // Zero until settleTimer reaches 38.8, full at 40. For example, 39.4 sinks halfway.
            // Depth is twice the half extent that is vertical in each pose.
            float sink = Math.clamp((d.settleTimer - 38.8f) / 1.2f, 0f, 1f)
                    * (d.isTipping() ? Math.max(d.halfX, d.halfZ) : d.halfY) * 2f;
            Prop p = d.source;
            if (d.isTipping()) {
                // Reuses tmpRot for the tilt, built from the stored axis and angle.
                tmpRot.fromAxisAngleRad(d.axis.x, d.axis.y, d.axis.z, d.angle);
                // Offset the model origin from the pivot and tilt it.
                tmpRot.transform(tmpPos.set(d.axis.z * d.pivotOffset, 0f, -d.axis.x * d.pivotOffset));
                // The rest yaw is applied before the tilt.
                tmpRot.mul(d.restOrientation);
                propRenderer.addInstanceWithGlow(p.type, d.pivot.x + tmpPos.x, d.pivot.y + tmpPos.y - sink,
                        d.pivot.z + tmpPos.z, tmpRot.x, tmpRot.y, tmpRot.z, tmpRot.w,
                        p.scale, p.tint, p.glow);
            } else {
                // The model origin sits below the centre by the piece's height.
                tmpRot.set(d.orientation);
                tmpRot.transform(tmpPos.set(0f, d.height, 0f));
                propRenderer.addInstanceWithGlow(p.type, d.position.x - tmpPos.x,
                        d.position.y - tmpPos.y - sink, d.position.z - tmpPos.z,
                        tmpRot.x, tmpRot.y, tmpRot.z, tmpRot.w, p.scale, p.tint, p.glow);
            }
        }
    }

    /**
     * Order-sensitive rolling hash of each piece's reference point and angle, rounded to
     * hundredths. Long arithmetic wraps on overflow.
     */
    long stateHash() {
        long h = 17;
        for (Debris d : debris) {
            Vector3f q = d.isTipping() ? d.pivot : d.position;
            h = h * 1000003L + Math.round(q.x * 100f) * 31L
                    + Math.round(q.y * 100f) * 7L + Math.round(q.z * 100f)
                    + Math.round(d.angle * 100f);
        }
        return h;
    }

}
