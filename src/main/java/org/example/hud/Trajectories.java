/*
 * Flies enemies along two scripted paths and draws a star flash where each straight flight ends.
 * An orbit moves an enemy along a fixed heading with an offset that grows quadratically with age.
 * A skip precomputes a table of keyframes for a series of shrinking ground hops. update advances
 * the clocks, fires visual hop effects and drops finished entries, and applyPositions then writes
 * each tracked enemy's pose. advanceSkips runs the gameplay side of hops (craters, damage) on its
 * own clock, and only for skips created as live. The three lists are shared by all these methods,
 * and clear empties every one.
 */
package org.example.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.example.audio.Effects;
import org.example.render.ParticleEmitter;
import org.example.render.SparkField;
import org.example.terrain.World;
import org.joml.Vector3f;

final class Trajectories {
    /**
     * Seconds an orbit keeps moving; at this age the enemy lands and a spark is added, and the
     * entry is removed 0.05 s later.
     */
    static final float ORBIT_TIME = 1.25f;
    /**
     * Start speed along the heading; RISE_SCALE is the acceleration, so the speed at age t is
     * RISE_BASE + RISE_SCALE * t.
     */
    static final float RISE_BASE = 40.0f;
    static final float RISE_SCALE = 70.0f;

    private final Game world;
    /**
     * A fixed seed makes the trail particle pattern repeat from run to run.
     */
    private final Random random = new Random(2839L);
    private final List<OrbitState> orbits = new ArrayList<>();
    private final List<SkipState> skips = new ArrayList<>();
    /**
     * Each spark holds x, y, z, its age in seconds and a fifth value set to 1.
     */
    private final List<float[]> sparks = new ArrayList<>();

    /**
     * Hop i travels HOP_DISTANCES[i] and peaks HOP_HEIGHTS[i] above its take-off height, so the
     * two arrays must have the same length.
     */
    private static final float[] HOP_DISTANCES = {12.0f, 9.0f, 6.5f, 4.0f};
    private static final float[] HOP_HEIGHTS = {2.8f, 1.9f, 1.1f, 0.5f};
    private static final int SKIP_SAMPLES_PER_HOP = 6;
    /**
     * Horizontal speed of the first hop; each later hop uses 0.82 times the previous hop's speed.
     */
    static final float SKIP_SPEED = 34.0f;

    Trajectories(Game world) { this.world = world; }

    void clear() {
        orbits.clear();
        skips.clear();
        sparks.clear();
    }

    /**
     * Compares by identity and checks both orbits and skips.
     */
    boolean isTracked(Enemy e) {
        for(OrbitState s : orbits) {
            if(s.enemy == e) return true;
        }

        for(SkipState s : skips) {
            if(s.enemy == e) return true;
        }

        return false;
    }

    boolean isSkipping(Enemy e) {
        for(SkipState s : skips) {
            if(s.enemy == e) return true;
        }

        return false;
    }

    // Launch an enemy along a straight, accelerating path from the given point;
    // does nothing if the enemy is already on one.
    void addOrbit(Enemy e, Vector3f center, Vector3f dir) {
        // Starting a second orbit for the same enemy is ignored.
        for(OrbitState s : orbits) {
            if(s.enemy == e) return; // already mid-orbit
        }

        if (SpectacleController.LOG_ENABLED) System.out.println("orbit " + e.type + " from " + center + " dir " + dir);
        // The spin values come from the enemy's serialId, so the same enemy always gets the same
        // spin.
        long s = ChunkUtil.mix(e.serialId * 2654435761L);

        // Spin rates are seeded per enemy so each flight gets its own pitch and roll.
        float speed = 9.0f + 6.0f * ChunkUtil.unitFloat(s, 1);
        float side = (ChunkUtil.unitFloat(s, 2) < 0.5f ? -1 : 1) * speed;
        float roll = (ChunkUtil.unitFloat(s, 3) - 0.5f) * 10.0f;
        // The vectors are copied so the caller may reuse them. The heading is normalized so that
        // arcOffset gives distance in world units.
        OrbitState state = new OrbitState(e, new Vector3f(center),
            new Vector3f(dir).normalize(), side, roll);
        orbits.add(state);
        e.motionOverride = 1;

        world.playSound(Effects.SoundEvent.METEOR_WHOOSH, center, 1.0f, 1.35f);
        world.playSound(Effects.SoundEvent.GLORY_WHOOSH, center, 1.0f, 0.9f);
        // Sixteen particles evenly spaced around a ring (2π/16 apart). Each moves outward at 6 and
        // is pushed 4 along dir.
        for(int p = 0; p < 16; p++) {
            float a = p * 6.2832f / 16;
            world.particles.spawn(
                center.x, center.y, center.z,
                (float) Math.cos(a) * 6.0f + dir.x * 4.0f,
                1.0f + dir.y * 4.0f,
                (float) Math.sin(a) * 6.0f + dir.z * 4.0f,
                0.4f, 0.16f, 0xFFFFFF, 1.0f, 0.0f, 3.0f
            );
        }
    }

    /**
     * Distance travelled after t seconds: 40t + 35t². At t = ORBIT_TIME = 1.25 this is 50 + 54.69
     * ≈ 104.7 units.
     */
    private static float arcOffset(float t) {
        return RISE_BASE * t + (RISE_SCALE * 0.5f) * t * t;
    }

    private void orbitPosition(OrbitState s, float t, Vector3f out) {
        out.set(s.origin).fma(arcOffset(t), s.heading);
    }

    // Plan a run of ground hops that get shorter and lower each time, with landing
    // heights taken from the terrain; a hop that would hit a solid block ends the run early.
    void addSkip(Enemy e, Vector3f feet, Vector3f dir, boolean live) {
        for(SkipState s : skips) {
            if(s.enemy == e) return;
        }

        World terrain = world.world;
        // Only the horizontal part of dir is used; a nearly vertical dir falls back to +Z.
        Vector3f heading = new Vector3f(dir.x, 0.0f, dir.z);
        if(heading.lengthSquared() < 0.0001f) heading.set(0.0f, 0.0f, 1.0f);
        heading.normalize();

        float h = e.type.halfHeight;
        // Each key is five floats. There is room for the start key plus 4 × 6 samples, with one
        // key spare.
        float[] keys = new float[5 * (HOP_DISTANCES.length * SKIP_SAMPLES_PER_HOP + 2)];
        int n = 0;
        float elapsed = 0.0f;
        float px = feet.x;
        float pz = feet.z;
        float py = feet.y;
        // The start key sits at the feet at time 0 and has kind 0 (air).
        keys[n * 5] = 0.0f; keys[n * 5 + 1] = px; keys[n * 5 + 2] = py; keys[n * 5 + 3] = pz; keys[n * 5 + 4] = 0.0f;
        n++;
        float speed = SKIP_SPEED;
        boolean ended = false;
        for(int hop = 0; hop < HOP_DISTANCES.length && !ended; hop++) {
            float dist = HOP_DISTANCES[hop];
            float apex = HOP_HEIGHTS[hop];
            // The first hop lasts 12 / 34 ≈ 0.353 s.
            float time = dist / speed;
            float ground = py;
            float hx = px, hz = pz, landTerrain = ground;
            for(int i = 1; i <= SKIP_SAMPLES_PER_HOP; i++) {
                float t = (float) i / SKIP_SAMPLES_PER_HOP;
                float nextX = px + heading.x * dist * t;
                float nextZ = pz + heading.z * dist * t;
                // The terrain is probed from 2 units above the apex, so the landing height is
                // found under the arc.
                float sampleTerrain = terrain.groundHeight(nextX, ground + apex + 2.0f, nextZ);
                // A parabola that peaks at apex when t = 0.5 (4 × apex × 0.25).
                float arc = ground + 4.0f * apex * t * (1.0f - t);
                // A solid block at the body's centre or 0.6 halfHeight above it ends the run. The
                // blocked sample is not stored, so the path stops at the last clear sample.
                if(terrain.isSolid(nextX, arc, nextZ) || terrain.isSolid(nextX, arc + h * 0.6f, nextZ)) {
                    ended = true;
                    break;
                }
                hx = nextX;
                hz = nextZ;
                // A ground height above -100 counts as found ground and is raised by halfHeight to
                // give a centre height. Otherwise the target is 2 below the take-off height.
                landTerrain = sampleTerrain > -100.0f ? sampleTerrain + h : ground - 2.0f;
                // The change in height is blended in linearly, so at t = 1 the sample sits exactly
                // on the new ground.
                float nextY = arc + (landTerrain - ground) * t;
                keys[n * 5] = elapsed + time * t;
                keys[n * 5 + 1] = nextX;
                keys[n * 5 + 2] = nextY;
                keys[n * 5 + 3] = nextZ;
                // Only the final sample of a completed hop is marked as an impact.
                keys[n * 5 + 4] = i == SKIP_SAMPLES_PER_HOP ? 1.0f : 0.0f;
                n++;
            }
            // On a blocked run the last stored key becomes the impact. If the very first sample is
            // blocked, n is 1 and the start key gets this mark.
            if(ended) {
                keys[(n - 1) * 5 + 4] = 1.0f;
                elapsed = keys[(n - 1) * 5];
                break;
            }
            // The next hop starts where this one landed. Speeds go 34, 27.88, 22.86, 18.75.
            elapsed += time;
            px = hx;
            pz = hz;
            py = landTerrain;
            speed *= 0.82f;
        }
        // The final key is always kind 2 (charge-drop), replacing any kind 1 set above.
        keys[(n - 1) * 5 + 4] = 2.0f;
        SkipState s = new SkipState(e, keys, n, heading, live, ChunkUtil.mix(e.serialId * 131L + 7L));
        if (SpectacleController.LOG_ENABLED) {
            StringBuilder sb = new StringBuilder("skip " + e.type + " from " + feet + " keys:");
            for(int i = 0; i < n; i++) sb.append(String.format(java.util.Locale.ROOT, " [%.2f %.1f,%.1f,%.1f %d]",
                keys[i * 5], keys[i * 5 + 1], keys[i * 5 + 2], keys[i * 5 + 3], (int) keys[i * 5 + 4]));
            System.out.println(sb);
        }
        skips.add(s);
        e.motionOverride = 1;
    }

    /**
     * Interpolates linearly between keys. It scans for the first key whose time is at or after dt,
     * and the last segment clamps at its end. Example: dt is halfway between key times 0.0 and
     * 0.059, so f = 0.5.
     */
    private void skipPosition(SkipState s, float dt, Vector3f out) {
        float[] k = s.keys;
        if(dt <= 0.0f) {
            out.set(k[1], k[2], k[3]);
            return;
        }

        int i = 1;
        while(i < s.keyCount) {
            if(dt <= k[i * 5] || i >= s.keyCount - 1) {
                float c0 = k[(i - 1) * 5];
                float c1 = k[i * 5];
                // When two keys share a time the later key is used, which avoids dividing by zero.
                float f = c1 > c0 ? Math.clamp((dt - c0) / (c1 - c0), 0.0f, 1.0f) : 1.0f;
                out.set(
                    k[(i - 1) * 5 + 1] + (k[i * 5 + 1] - k[(i - 1) * 5 + 1]) * f,
                    k[(i - 1) * 5 + 2] + (k[i * 5 + 2] - k[(i - 1) * 5 + 2]) * f,
                    k[(i - 1) * 5 + 3] + (k[i * 5 + 3] - k[(i - 1) * 5 + 3]) * f
                );
                return;
            }
            i++;
        }
        // Reached only when there is a single key.
        out.set(k[(s.keyCount - 1) * 5 + 1], k[(s.keyCount - 1) * 5 + 2], k[(s.keyCount - 1) * 5 + 3]);
    }

    /**
     * Moves displayTime, which is separate from the elapsed clock that update advances. The
     * nextEvent cursor makes each key fire once, several per call if dt is large. Air keys are
     * passed over.
     */
    void advanceSkips(float dt) {
        for(SkipState s : skips) {
            if(!s.live) continue;
            s.displayTime += dt;
            while(s.nextEvent < s.keyCount && s.keys[s.nextEvent * 5] <= s.displayTime) {
                int i = s.nextEvent++;
                if(s.keys[i * 5 + 4] == 0.0f) continue;
                skipImpact(s, new Vector3f(s.keys[i * 5 + 1], s.keys[i * 5 + 2], s.keys[i * 5 + 3]), s.keys[i * 5 + 4] == 2.0f);
            }
        }
    }

    /**
     * When this runs, nextEvent has already moved past the key. So the first full-hop impact (key
     * 6) uses yield 1.5 + 0.25 × 7 = 3.25, while a charge always uses 2.2.
     */
    private void skipImpact(SkipState s, Vector3f at, boolean charge) {
        float h = s.enemy.type.halfHeight;
        Vector3f ground = new Vector3f(at.x, at.y - h, at.z);
        float yield = charge ? 2.2f : 1.5f + 0.25f * s.nextEvent;
        world.impactTicks = 64;
        world.craters.blastBlocks(ground, yield, 2);
        world.debris.burst(ground, ground, 1.8f, 11.0f, new Vector3f(s.heading).mul(8.0f).add(0.0f, 7.0f, 0.0f), 10);
        // Hits living enemies, other than the skipping one, within 3.4 plus their radius.
        // Knockback falls with the square root of their impact multiplier and always adds 8
        // upward.
        for(Enemy near : world.enemies) {
            if(near.dead || near == s.enemy) continue;
            if(near.position.distance(at) > 3.4f + near.type.radius) continue;
            Vector3f away = CombatResolver.directionTo(at, near.position);
            world.combat.damageMobScaled(near, charge ? 120.0f : 70.0f, new Vector3f(away).mul(3.0f), 1.4f);
            near.velocity.fma(16.0f / (float) Math.sqrt(near.type.getImpactMultiplier()), away).add(0.0f, 8.0f, 0.0f);
        }
        if(charge) {
            if(s.enemy.type == Enemy.Type.BRUTE) world.combat.explode(at, 3.8f, 60.0f, true);
            world.shockwaves.spawn(ground, 3.2f, 1);
        }
    }

    /**
     * Visual and sound effects for one landing key, called from update whether or not the skip is
     * live. event is the key index, so key 1 also shakes the camera.
     */
    private void skipFx(SkipState s, Vector3f at, boolean charge, int event) {
        Enemy e = s.enemy;
        float h = e.type.halfHeight;
        Vector3f feet = new Vector3f(at.x, at.y - h, at.z);
        world.dust.burst(feet, charge ? 1.0f : 0.7f, 6);
        world.playSound(Effects.SoundEvent.BODY_THUD, feet, 1.0f, 0.7f);
        world.playSound(Effects.SoundEvent.DEBRIS_HEAVY, feet, 1.0f, 0.8f);
        SparkField.spawnBurst(feet.x, feet.y + 1.0f, feet.z, 10.0f, 0xFFD8A0, 2.5f, 0.25f);
        // Falls linearly to zero at 45 units from the camera; at 22.5 units a normal impact adds
        // 0.6 × 0.5 = 0.3 shake.
        float falloff = Math.clamp(1.0f - world.cameraPos.distance(feet) / 45.0f, 0.0f, 1.0f);
        if(event == 1 || charge) world.camera.shake(0.06f);
        float lob = charge ? 1.1f : 0.6f;
        world.shake += lob * falloff;
        // On the charge-drop the enemy is released from the path with a strong forward and upward
        // impulse and state 6.
        if(charge) {
            e.position.set(at);
            e.launchImpulse.set(s.heading).mul(120.0f).add(0.0f, 60.0f, 0.0f);
            e.velocity.set(s.heading).mul(6.0f);
            e.state = 6;
            world.decals.spawnDecal(feet, 1.1f, 2);
        }
    }

    void update(float dt) {
        if(dt <= 0.0f) return;
        Vector3f at = new Vector3f();
        // Walks backwards so entries can be removed during the loop.
        for(int i = orbits.size() - 1; i >= 0; i--) {
            OrbitState s = orbits.get(i);
            s.age += dt;
            // The age is capped, so frames after landing stay at the landing point.
            orbitPosition(s, Math.min(s.age, ORBIT_TIME), at);

            // warm expanding spark trail along the loft path
            if(s.age < ORBIT_TIME && random.nextFloat() < 0.8f) {
                world.particles.spawn(at.x, at.y, at.z, 0.0f, 0.0f, 0.0f, 0.5f + random.nextFloat() * 0.4f, 0.35f + 0.5f * s.age, 0xF2F0EC, 0.0f, -0.2f, 0.0f);
            }

            // The landed flag makes the spark and the chime happen once per flight.
            if(!s.landed && s.age >= ORBIT_TIME) {
                s.landed = true;
                s.landPos.set(at);
                sparks.add(new float[] { at.x, at.y, at.z, 0.0f, 1.0f });
                // Volume depends on distance from the launch origin, not the landing point: full
                // nearby, falling to a floor of 0.25 × 0.9, and silent from 160 units.
                float belief = world.cameraPos.distance(s.origin);
                if(belief < 160.0f) {
                    world.playSound(Effects.SoundEvent.STAR_DING, 0.9f * Math.clamp(1.0f - belief / 160.0f, 0.25f, 1.0f), 1.0f);
                }
            }

            if(s.age > ORBIT_TIME + 0.05f) {
                orbits.remove(i);
            }
        }

        // Sparks live for 0.7 s.
        for(int i = sparks.size() - 1; i >= 0; i--) {
            float[] p = sparks.get(i);
            p[3] += dt;
            if(p[3] > 0.7f) {
                sparks.remove(i);
            }
        }

        for(int i = skips.size() - 1; i >= 0; i--) {
            SkipState s = skips.get(i);
            float dtBefore = s.elapsed;
            s.elapsed += dt;
            // Fires each non-air key whose time falls in (previous elapsed, elapsed], so every key
            // fires once as the clock passes it; key 0 is never included.
            for(int k = 1; k < s.keyCount; k++) {
                float kt = s.keys[k * 5];
                if(s.keys[k * 5 + 4] == 0.0f || kt <= dtBefore || kt > s.elapsed) continue;
                skipFx(s, new Vector3f(s.keys[k * 5 + 1], s.keys[k * 5 + 2], s.keys[k * 5 + 3]), s.keys[k * 5 + 4] == 2.0f, k);
            }
            // A live skip stays until advanceSkips has fired all of its keys, even after the path
            // has ended.
            if(s.elapsed > s.endTime() + 0.02f && (!s.live || s.nextEvent >= s.keyCount)) {
                skips.remove(i);
            }
        }
    }

    /**
     * Writes pose, velocity and stretch onto each enemy still in flight. Entries at or past their
     * end are left untouched.
     */
    void applyPositions() {
        Vector3f p = new Vector3f();
        for(OrbitState s : orbits) {
            if(s.age >= ORBIT_TIME) continue;
            orbitPosition(s, s.age, p);
            Enemy e = s.enemy;
            e.position.set(p);
            // Matches the derivative of arcOffset.
            e.velocity.set(s.heading).mul(RISE_BASE + RISE_SCALE * s.age);
            e.pitch = s.sideSpeed * s.age;
            e.roll = s.upSpeed * s.age;
            e.motionOverride = 1;
            // The stretch ramps in over the first 0.8 s of flight.
            float launch = Math.min(1.0f, s.age / 0.8f);
            world.bodyRenderer.setStretch(e,
                1.0f + launch * 1.2f,
                1.0f + launch * 0.6f,
                1.0f + launch * 0.2f,
                launch * 0.5f
            );
        }

        for(SkipState s : skips) {
            if(s.elapsed >= s.endTime()) continue;
            skipPosition(s, s.elapsed, p);
            Enemy e = s.enemy;
            e.position.set(p);
            e.velocity.set(s.heading).mul(SKIP_SPEED);
            e.pitch = s.elapsed * 9.0f;
            e.roll = (float) Math.sin(s.elapsed * 5.0f) * 0.6f;
            // Turns the enemy to face the horizontal heading.
            e.yaw = (float) Math.atan2(-s.heading.x, s.heading.z);
            e.motionOverride = 1;
            world.bodyRenderer.setStretch(e, 1.0f, 1.0f, 1.0f, 0.0f);
        }
    }

    void render(ParticleEmitter particles) {
        Vector3f p = new Vector3f();
        Vector3f prev = new Vector3f();
        for(OrbitState s : orbits) {
            if(s.age >= ORBIT_TIME) continue;
            orbitPosition(s, s.age, p);
            float aheadT = Math.max(0.0f, s.age - 0.22f);
            orbitPosition(s, aheadT, prev);
            // Goes from 0 to 1 over the flight and grows the glow's size and brightness.
            float charge = s.age / ORBIT_TIME;
            particles.glow(p.x, p.y, p.z, 1.4f + 3.5f * charge, 0xFFF0D0, 0.5f + 0.6f * charge, 0.7f);
        }

        for(SkipState s : skips) {
            if(s.elapsed >= s.endTime()) continue;
            skipPosition(s, s.elapsed, p);
            // The streak points back to where the enemy was 0.1 s earlier.
            skipPosition(s, Math.max(0.0f, s.elapsed - 0.1f), prev);
            particles.streak(p.x, p.y, p.z, p.x - prev.x, p.y - prev.y, p.z - prev.z, 1.4f, 0xFFE0B0, 0.8f);
        }

        for(float[] s : sparks) {
            // Fade rises linearly over the first 20% of life, then falls to zero. At age 0.07 u =
            // 0.1 and pa = 0.5; at age 0.42 u = 0.6 and pa = 0.5.
            float u = s[3] / 0.7f;
            float pa = u < 0.2f ? u / 0.2f : 1.0f - (u - 0.2f) / 0.8f;
            // Scales with camera distance so it stays visible far away. Below 3 / 0.035 ≈ 86 units
            // the base size stays 3.
            float scale = Math.max(3.0f, world.cameraPos.distance(s[0], s[1], s[2]) * 0.035f) * (0.4f + 0.8f * pa);
            float spin = s[3] * 2.5f;

            particles.glow(s[0], s[1], s[2], scale * 0.9f, 0xFFF6D8, 2.2f * pa, 1.0f);

            // Star flash: four rotating rays in the camera-facing plane, with
            // shorter diagonal rays between them
            Vector3f right = new Vector3f();
            Vector3f up = new Vector3f();
            computeBasis(s, right, up);
            // Main rays sit 90° apart, alternating between reach 2.6 and 2.0. A shorter, thinner
            // ray sits 45° past each one.
            for(int ray = 0; ray < 4; ray++) {
                double theta = spin + ray * Math.PI / 2.0;
                float reach = scale * (ray % 2 == 0 ? 2.6f : 2.0f);
                float rx = (float) (Math.cos(theta) * right.x + Math.sin(theta) * up.x) * reach;
                float ry = (float) (Math.cos(theta) * right.y + Math.sin(theta) * up.y) * reach;
                float rz = (float) (Math.cos(theta) * right.z + Math.sin(theta) * up.z) * reach;
                particles.streak(s[0] + rx, s[1] + ry, s[2] + rz, rx, ry, rz, scale * 0.28f, 0xFFFBE8, 2.4f * pa);

                double mid = theta + Math.PI / 4.0;
                float mp = scale * 1.1f;
                float mx = (float) (Math.cos(mid) * right.x + Math.sin(mid) * up.x) * mp;
                float my = (float) (Math.cos(mid) * right.y + Math.sin(mid) * up.y) * mp;
                float mz = (float) (Math.cos(mid) * right.z + Math.sin(mid) * up.z) * mp;
                particles.streak(s[0] + mx, s[1] + my, s[2] + mz, mx, my, mz, scale * 0.14f, 0xFFF0C0, 1.4f * pa);
            }
        }
    }

    /**
     * Builds two unit axes at right angles to the camera-to-spark direction, so the rays lie in
     * the screen plane. Fallbacks cover a spark at the camera and a straight up or down view.
     */
    private void computeBasis(float[] spark, Vector3f right, Vector3f up) {
        Vector3f cam = new Vector3f(spark[0], spark[1], spark[2]).sub(world.cameraPos);
        if(cam.lengthSquared() < 0.0001f) cam.set(0.0f, 0.0f, -1.0f);
        cam.normalize();
        right.set(cam).cross(0.0f, 1.0f, 0.0f);
        if(right.lengthSquared() < 0.0001f) right.set(1.0f, 0.0f, 0.0f);
        right.normalize();
        up.set(right).cross(cam).normalize();
    }

    /**
     * True while any orbit, skip or spark remains, including live skips waiting for impacts.
     */
    boolean hasActive() {
        return !orbits.isEmpty() || !sparks.isEmpty() || !skips.isEmpty();
    }

    /**
     * Open means not solid and not block id 27.
     */
    static boolean isOpenSpace(World terrain, float x, float y, float z) {
        return !terrain.isSolid(x, y, z) && terrain.blockAt(x, y, z) != 27;
    }

    /**
     * Per-flight orbit data. sideSpeed and upSpeed multiply age to give pitch and roll.
     */
    private static final class OrbitState {
        final Enemy enemy;
        final Vector3f origin;
        final Vector3f heading;
        final float sideSpeed;
        final float upSpeed;
        float age;
        boolean landed;
        final Vector3f landPos = new Vector3f();

        OrbitState(Enemy e, Vector3f origin, Vector3f heading, float sideSpeed, float upSpeed) {
            this.enemy = e;
            this.origin = origin;
            this.heading = heading;
            this.sideSpeed = sideSpeed;
            this.upSpeed = upSpeed;
        }
    }

    /**
     * Holds the keyframe table and two clocks. elapsed drives position and visuals; displayTime
     * and nextEvent drive the gameplay impacts.
     */
    private static final class SkipState {
        final Enemy enemy;
        final float[] keys; // [t, x, y, z, kind], kind 0 air, 1 impact, 2 charge-drop
        final int keyCount;
        final Vector3f heading;
        final boolean live;
        final long seed;
        float elapsed;
        float displayTime;
        int nextEvent;

        SkipState(Enemy enemy, float[] keys, int keyCount, Vector3f heading, boolean live, long seed) {
            this.enemy = enemy;
            this.keys = keys;
            this.keyCount = keyCount;
            this.heading = heading;
            this.live = live;
            this.seed = seed;
        }

        /**
         * The time of the final key, which is the end of the path.
         */
        float endTime() { return keys[(keyCount - 1) * 5]; }
    }
}
