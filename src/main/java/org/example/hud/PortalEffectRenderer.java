/*
 * Drives the particles, geometry and sounds for every entry in the game's encounter list.
 * updateEffects spawns particles and advances per-encounter counters each frame, and render draws
 * the geometry and then the local particle pool. Encounters that report active get a ring of
 * glyph-marked stones, orbiting sparks and a swirling glow. The others get a tumbling shard body
 * with a flame aura, a smoke trail and a marker ring on the ground. Most helpers read one shared
 * frame of three scratch vectors, which updateBasis or spawnAura must fill first. Per-stone
 * variety is hashed from the encounter seed, so it stays the same from frame to frame.
 */
package org.example.hud;

import org.example.audio.Effects;
import org.example.audio.Voice;
import org.example.hud.Spawns.SpawnPoint;
import org.example.hud.Spawns.SpawnKind;
import org.example.render.ParticleEmitter;
import org.example.terrain.TileTypes;
import org.joml.Quaternionf;
import org.joml.Vector3f;

final class PortalEffectRenderer {

    private static final float HALF_PI = (float) (Math.PI / 2);
    private static final float TWO_PI = (float) (Math.PI * 2);

    private static final float SCALE_FACTOR = 0.9f;
    /**
     * Seconds an emptied encounter takes to wind down: getIntensity fades over this span, and
     * updateEntity finishes the encounter once emptyTime reaches it.
     */
    private static final float FADE_TIME = 0.35f;
    /**
     * Radius of the outer ground ring; the inner ring's radius formula also starts here when fade
     * is 0 (0.35 + 2.88 = 3.23).
     */
    private static final float OUTER_RADIUS = 3.23f;
    private static final float GLOW_R = 1.28f;
    private static final float GLOW_G = 1.22f;
    private static final float GLOW_B = 1.12f;
    private static final float BRIGHTNESS = 1.55f;
    private static final float WIDTH_SCALE = 1.2f;
    private static final float SIZE_SCALE = 1.05f;
    private static final float PARTICLE_SIZE = 0.1f;
    // Line segments (x0, y0, x1, y1) of the glyphs drawn on the ring stones.
    private static final float[][] SHAPE_TEMPLATES = {{0, -0.5f, 0, 0.5f, 0, 0.18f, 0.30f, 0.44f, 0, -0.10f, 0.30f, 0.16f}, {0, -0.5f, 0, 0.5f, 0, 0.06f, -0.30f, 0.40f, 0, 0.06f, 0.30f, 0.40f}, {0, -0.5f, 0, 0.5f, 0, 0.50f, -0.28f, 0.20f, 0, 0.50f, 0.28f, 0.20f}, {0, -0.5f, 0, 0.5f, 0, 0.50f, 0.28f, 0.28f, 0.28f, 0.28f, 0, 0.06f, 0, 0.06f, 0.28f, -0.50f}, {-0.22f, -0.5f, -0.22f, 0.5f, 0.22f, -0.5f, 0.22f, 0.5f, -0.22f, 0.5f, 0.22f, 0.04f, 0.22f, 0.5f, -0.22f, 0.04f,}, {0, -0.5f, 0, 0.5f, -0.26f, 0.22f, 0.26f, -0.22f},};
    /**
     * Segment count for each of the glow rings drawn by renderGlow; the array length (4) sets how
     * many rings each side gets.
     */
    private static final int[] RING_COUNTS = {9, 7, 6, 4};
    private final Game game;
    /**
     * Local pool for puffs and flashes. It is filled in the update methods, advanced in
     * updateEffects, drawn at the end of render and emptied by tick; game.particles is a separate
     * system.
     */
    private final ParticlePool particles = new ParticlePool();
    /**
     * velocityDir, horizontal and perpendicular form the frame for the current encounter.
     * horizontal and perpendicular span the ring plane, and velocityDir is its normal. Every
     * method that reads them relies on updateBasis or spawnAura having set them for the same
     * encounter.
     */
    private final Vector3f velocityDir = new Vector3f();
    private final Vector3f horizontal = new Vector3f();
    private final Vector3f perpendicular = new Vector3f();
    /**
     * Box axes from computeBasis for the stone being drawn; applyRingFade reads them right after
     * renderOrbit sets them.
     */
    private final Vector3f ringX = new Vector3f();
    private final Vector3f ringY = new Vector3f();
    private final Vector3f ringZ = new Vector3f();
    private final Vector3f basisU = new Vector3f();
    private final Vector3f basisV = new Vector3f();
    /**
     * Shared temporaries. tmpPos2 carries a stone's centre from renderOrbit into applyRingFade, so
     * nothing may overwrite it in between.
     */
    private final Vector3f tmpPos = new Vector3f();
    private final Vector3f tmpVec = new Vector3f();
    private final Vector3f tmpPos2 = new Vector3f();
    private final Quaternionf rotation = new Quaternionf();

    PortalEffectRenderer(Game game) {
        this.game = game;
    }

    void tick() {
        particles.clear();
    }

    /**
     * Ring size input: getBaseRadius adds 0.45 to this, and the glow and spark stream scale their
     * radius by it.
     */
    private static float getHeight(SpawnPoint enc) {
        return enc.kind == SpawnKind.AIR_PORTAL ? 2.2f : 1.75f;
    }

    /**
     * Per-encounter size factor in [1.15, 1.45), fixed by the seed.
     */
    static float getScale(SpawnPoint enc) {
        return 1.15f + 0.30f * hashFloat(enc.seed, 1);
    }

    /**
     * Returns a unit vector. Ground kinds point level along the angle, so angle 0 gives (0, 0,
     * -1). AIR_PORTAL tilts that heading down by 0.9 rad, scaling the level part by cos 0.9 and
     * setting y to -sin 0.9, which keeps the length at 1.
     */
    static Vector3f computeDirection(SpawnPoint enc, Vector3f out) {
        float sinA = (float) Math.sin(enc.angle), negCosA = -(float) Math.cos(enc.angle);
        if (enc.kind != SpawnKind.AIR_PORTAL) {
            return out.set(sinA, 0, negCosA);
        }
        float k = (float) Math.cos(0.9f);
        return out.set(sinA * k, -(float) Math.sin(0.9f), negCosA * k);
    }

    // Deterministic hash of two ints mapped to [0, 1).
    private static float hashFloat(int a, int b) {
        // Multiply-and-xorshift mixing. Only the low 24 bits are kept and divided by 2^24, so the
        // largest result is (2^24 - 1) / 2^24. Each caller passes its own second argument (1, 3,
        // 10 + i, 100 + i and so on) to pull an independent value per property.
        int h = a * 668265261 + b * 374761393;
        int m1 = (h ^ (h >>> 15)) * -2048144789, m2 = (m1 ^ (m1 >>> 13)) * -1028477387;
        return ((m2 ^ (m2 >>> 16)) & 0xFFFFFF) / 16777216f;
    }

    /**
     * Input is clamped first, so the result is 0 at or below 0 and 1 at or above 1, with an
     * S-shaped ramp between.
     */
    private static float smoothstep(float t) {
        float clamp = Math.clamp(t, 0, 1);
        return clamp * clamp * (3 - 2 * clamp);
    }

    /**
     * Blends the low three bytes channel by channel and truncates each one; any top byte is
     * dropped. Example: reds 0xb0 and 0xf8 at t = 0.78 give 176 * 0.22 + 248 * 0.78 = 232.16, so
     * 232.
     */
    private static int lerpColor(int from, int to, float t) {
        return (int) ((((from >> 16) & 0xFF) * (1 - t)) + (((to >> 16) & 0xFF) * t)) << 16 | (int) ((((from >> 8) & 0xFF) * (1 - t)) + (((to >> 8) & 0xFF) * t)) << 8 | (int) (((from & 0xFF) * (1 - t)) + ((to & 0xFF) * t));
    }

    private float nextRandom() {
        return game.random.nextFloat();
    }

    // Rounds value * scale up or down at random so fractional rates average out over frames.
    private int randomRound(float value, float scale) {
        // With value 110 and scale 0.016 the product is 1.76, so this returns 2 with 76% chance
        // and 1 otherwise. The mean stays at 110 per second regardless of frame time.
        float product = value * scale;
        int base = (int) product;
        return nextRandom() < product - base ? base + 1 : base;
    }

    /**
     * horizontal (cos a, 0, sin a) is orthogonal to both direction variants, so the cross product
     * is also unit length. For a ground encounter at angle 0 it gives horizontal (1, 0, 0) and
     * perpendicular (0, 1, 0), an upright ring facing velocityDir.
     */
    private void updateBasis(SpawnPoint enc) {
        computeDirection(enc, velocityDir);
        horizontal.set((float) Math.cos(enc.angle), 0, (float) Math.sin(enc.angle));
        horizontal.cross(velocityDir, perpendicular);
    }

    private static int getRingCount(SpawnPoint enc) {
        return enc.kind == SpawnKind.AIR_PORTAL ? 12 : 10;
    }

    private static float getBaseRadius(SpawnPoint enc) {
        return getHeight(enc) + 0.45f;
    }

    /**
     * Evenly spaced around the ring with a seeded jitter of up to ±0.06 rad. Stone 0 starts at
     * -π/2, which is the bottom of an upright ring.
     */
    private static float getRingAngle(SpawnPoint enc, int i) {
        return -HALF_PI + (i * TWO_PI) / getRingCount(enc) + (hashFloat(enc.seed, 10 + i) - 0.5f) * 0.12f;
    }

    /**
     * Distance from stone 0 around the ring, normalised: 0 at the bottom and 1 at index n/2. For
     * 10 stones, index 3 gives 3 / 5 = 0.6.
     */
    private static float getRingSpeed(SpawnPoint enc, int i) {
        int ringCount = getRingCount(enc);
        return Math.min(i, ringCount - i) / (ringCount / 2f);
    }

    /**
     * Charge at which stone i lights, in [0.30, 0.85]. It rises symmetrically from the bottom
     * stone to the top one; index 3 of 10 gives 0.30 + 0.55 * 0.6 = 0.63.
     */
    private static float getRingFraction(SpawnPoint enc, int i) {
        return 0.30f + 0.55f * getRingSpeed(enc, i);
    }

    /**
     * An emptied encounter fades from 1 to 0 over FADE_TIME. Otherwise intensity is 0 up to charge
     * 0.55 and 1 from charge 1.1; charge 0.825 maps to smoothstep(0.5) = 0.5.
     */
    private static float getIntensity(SpawnPoint enc) {
        if (enc.occupants.isEmpty() && enc.emptyTime > 0) {
            return 1 - smoothstep(enc.emptyTime / FADE_TIME);
        }
        return smoothstep((enc.charge - 0.55f) / 0.55f);
    }

    /**
     * Between 3 and 6 sparks, fixed by the seed.
     */
    private static int getSparkCount(SpawnPoint enc) {
        return 3 + (int) (hashFloat(enc.seed, 3) * 4);
    }

    private static float getSizeJitter(SpawnPoint enc, int i) {
        return 0.35f + hashFloat(enc.seed, 90 + i) * 0.30f;
    }

    /**
     * Sparks are spread evenly, turn at 0.3 rad/s in a seeded direction and sit 1.1 to 1.7 beyond
     * the stone ring. PORTAL sparks circle in the plane of horizontal and velocityDir (squashed to
     * 0.8 along velocityDir), raised 0.5 to 1.7 and bobbing ±0.25. Other kinds circle in the ring
     * plane and bob ±0.4 along velocityDir.
     */
    private void computeOrbitPos(SpawnPoint enc, int i, Vector3f out) {
        float side = hashFloat(enc.seed, 4) < 0.5f ? 1 : -1, angle = (i * TWO_PI) / getSparkCount(enc) + game.time * 0.3f * side + hashFloat(enc.seed, 95 + i);
        float radius = getBaseRadius(enc) + 1.1f + hashFloat(enc.seed, 110 + i) * 0.6f, bob = (float) Math.sin(game.time * 1.1f + i * 2.1f);
        float cos = (float) Math.cos(angle), sin = (float) Math.sin(angle);
        if (enc.kind == SpawnKind.PORTAL) {
            out.set(enc.center).fma(cos * radius, horizontal).fma(sin * radius * 0.8f, velocityDir).add(0, 0.5f + hashFloat(enc.seed, 120 + i) * 1.2f + bob * 0.25f, 0);
        } else {
            out.set(enc.center).fma(cos * radius, horizontal).fma(sin * radius, perpendicular).fma(bob * 0.4f, velocityDir);
        }
    }

    /**
     * PORTAL stones share one yaw from the heading. Other kinds face along the radial direction at
     * angle t, built from the current frame vectors.
     */
    private float getYaw(SpawnPoint enc, float t) {
        if (enc.kind == SpawnKind.PORTAL) {
            return enc.angle - HALF_PI;
        }
        tmpVec.set(horizontal).mul((float) Math.cos(t)).fma((float) Math.sin(t), perpendicular);
        return (float) Math.atan2(-tmpVec.x, tmpVec.z);
    }

    private float getPitch(SpawnPoint enc, float t) {
        if (enc.kind == SpawnKind.PORTAL) {
            return -t;
        }
        tmpVec.set(horizontal).mul((float) Math.cos(t)).fma((float) Math.sin(t), perpendicular);
        // Float error can push y slightly past ±1, and asin would return NaN there.
        return (float) -Math.asin(Math.clamp(tmpVec.y, -1, 1));
    }

    /**
     * Axes of a box yawed, then pitched. yaw = pitch = 0 gives the world axes, and the three
     * results stay orthonormal for any input.
     */
    private void computeBasis(float yaw, float pitch) {
        float cosYaw = (float) Math.cos(yaw), sinYaw = (float) Math.sin(yaw);
        float cosPitch = (float) Math.cos(pitch), sinPitch = (float) Math.sin(pitch);
        ringX.set(cosYaw, 0, sinYaw);
        ringY.set(-sinYaw * sinPitch, cosPitch, cosYaw * sinPitch);
        ringZ.set(-sinYaw * cosPitch, -sinPitch, cosYaw * cosPitch);
    }

    /**
     * Samples the block 0.2 below the point. Ids 1 to 81 use their map colour and anything else a
     * fixed grey; the result is then pulled 78% toward off-white so ground-coloured dust reads
     * pale.
     */
    private int getLightColor(float x, float y, float z) {
        int blockId = game.terrain.blockIdAt(x, y - 0.2f, z);
        return lerpColor(blockId > 0 && blockId < 82 ? TileTypes.mapColor[blockId] : 0xb0a898, 0xf8f4ec, 0.78f);
    }

    /**
     * Active encounters get the portal effects and the rest get the trail. Setting lastCount only
     * after both lets the helpers compare occupant counts against the previous frame.
     */
    void updateEffects(float t) {
        for (SpawnPoint enc : game.encounters.list) {
            if (enc.isActive()) {
                updateEntity(enc, t);
            } else {
                updateTrail(enc, t);
            }
            enc.lastCount = enc.occupants.size();
        }
        particles.update(t);
    }

    /**
     * updateBasis comes first because every position below is expressed in the ring frame.
     */
    private void updateEntity(SpawnPoint enc, float t) {
        updateBasis(enc);
        boolean empty = enc.occupants.isEmpty();
        // emptyTime only advances while the game runs, so pausing holds both the fade and the
        // finish check.
        if (empty && game.isRunning()) {
            enc.emptyTime += t;
        }
        // Ground dust near the base (center.y - 1.8) at about 36 puffs per second, only while a
        // PORTAL is occupied and its charge is below 0.6.
        for (int i = !empty && enc.charge < 0.6f && enc.kind == SpawnKind.PORTAL ? randomRound(36, t) : 0; i > 0; i--) {
            float baseY = enc.center.y - 2.1f;
            tmpPos.set(enc.center).fma((nextRandom() - 0.5f) * 5, horizontal).fma((nextRandom() - 0.5f) * 1.4f, velocityDir);
            particles.add(tmpPos.x, baseY + 0.3f, tmpPos.z, (nextRandom() - 0.5f) * 2, 1.2f, (nextRandom() - 0.5f) * 2, 0.6f, 1.1f + nextRandom() * 0.7f, 0.9f + nextRandom() * 0.5f, getLightColor(tmpPos.x, baseY, tmpPos.z), 0.6f, nextRandom() * TWO_PI);
        }
        if (!empty) {
            for (int i = 0; i < getRingCount(enc); i++) {
                float ringFraction = getRingFraction(enc, i);
                // A stone bursts only while charge is in [fraction, fraction + t). With threshold
                // 0.63 and t = 0.016, charge 0.64 fires and 0.66 does not.
                if (enc.charge < ringFraction || enc.charge - t >= ringFraction) {
                    continue;
                }
                float ringAngle = getRingAngle(enc, i), radius = getBaseRadius(enc);
                tmpPos.set(enc.center).fma((float) Math.cos(ringAngle) * radius, horizontal).fma((float) Math.sin(ringAngle) * radius, perpendicular).fma(0.45f, velocityDir);
                game.particles.burst(tmpPos.x, tmpPos.y, tmpPos.z, 5, 3, 0.45f, 0.1f, 0xffc050, 1, -1);
            }
        }
        float intensity = getIntensity(enc);
        // Sparks stream at about 110 per second within radius height * intensity * [0.5, 1).
        if (intensity > 0.3f && !enc.done) {
            float height = getHeight(enc);
            for (int k = randomRound(110, t); k > 0; k--) {
                float angle = nextRandom() * TWO_PI, radius = height * intensity * (0.5f + nextRandom() * 0.5f), cos = (float) Math.cos(angle), sin = (float) Math.sin(angle);
                float push = empty ? -3 : 2.5f;
                tmpPos.set(enc.center).fma(cos * radius, horizontal).fma(sin * radius, perpendicular);
                // Velocity is a radial push plus a swirl of 3 along the tangent. Occupied rings
                // push out at 2.5 and drift 2.5 along velocityDir; emptied ones pull in at 3 and
                // drift 0.5.
                tmpVec.set(velocityDir).mul(empty ? 0.5f : 2.5f).fma(cos * push - sin * 3, horizontal).fma(sin * push + cos * 3, perpendicular);
                game.particles.spawn(tmpPos.x, tmpPos.y, tmpPos.z, tmpVec.x, tmpVec.y, tmpVec.z, 0.5f + nextRandom() * 0.3f, 0.07f + nextRandom() * 0.06f, nextRandom() < 0.5f ? 0xffa030 : 0xffd060, 1, -1.5f, 0.8f);
            }
        }
        // An occupant left since the last frame, so a burst and a flash mark the head position.
        if (enc.lastCount > enc.occupants.size()) {
            computeHeadPos(enc, tmpPos);
            game.particles.burst(tmpPos.x, tmpPos.y, tmpPos.z, 16, 6, 0.5f, 0.16f, 0xffb040, 1, -2);
            particles.add(tmpPos.x, tmpPos.y, tmpPos.z, velocityDir.x * 3, velocityDir.y * 3 + 0.5f, velocityDir.z * 3, 1, 1.6f, 0.8f, 0xffe2b8, 0.45f, nextRandom() * TWO_PI);
        }
        // The finish fires once: done blocks repeats. spawnOrbit turns the stones and sparks into
        // loose particles at their current spots.
        if (empty && enc.emptyTime >= FADE_TIME && !enc.done) {
            enc.done = true;
            game.particles.burst(enc.center.x, enc.center.y, enc.center.z, 26, 9, 0.4f, 0.2f, 0xfff0c0, 1, 0);
            particles.add(enc.center.x, enc.center.y, enc.center.z, 0, 0.5f, 0, 1, 2.4f, 0.55f, 0xfff0d0, 0.8f, nextRandom() * TWO_PI);
            spawnOrbit(enc);
            game.impacts.play(ImpactEffects.ImpactKind.HEAVY, enc.center, 0.8f, false);
        }
    }

    /**
     * 0.6 ahead along velocityDir; PORTAL heads sit a further 1.05 lower.
     */
    private void computeHeadPos(SpawnPoint enc, Vector3f out) {
        out.set(enc.center).fma(0.6f, velocityDir);
        if (enc.kind == SpawnKind.PORTAL) {
            out.y -= 1.05f;
        }
    }

    /**
     * Speeds under 0.01 (squared under 1e-4) emit nothing, which also keeps normalize away from a
     * zero vector.
     */
    private void updateTrail(SpawnPoint enc, float t) {
        float scale = getScale(enc);
        if (!enc.isActive()) {
            if (enc.velocity.lengthSquared() < 1e-4f) {
                return;
            }
            velocityDir.set(enc.velocity).normalize();
            updateSound(enc);
            enc.stepDistance += enc.velocity.length() * t;
            // One smoke puff and one glow every 1.6 units travelled. A long frame loops: starting
            // at 0 and moving 4.0 emits at 2.4 and 0.8 past the mark, so earlier puffs sit farther
            // back, 1.6 apart, and 0.8 carries over.
            while (enc.stepDistance > 1.6f) {
                enc.stepDistance -= 1.6f;
                tmpPos.set(enc.center).fma(-(scale * 1.3f + enc.stepDistance), velocityDir).add((nextRandom() - 0.5f) * scale * 1.4f, (nextRandom() - 0.5f) * scale * 1.4f, (nextRandom() - 0.5f) * scale * 1.4f);
                particles.add(tmpPos.x, tmpPos.y, tmpPos.z, -velocityDir.x * 3 + (nextRandom() - 0.5f) * 5, -velocityDir.y * 3 + (nextRandom() - 0.5f) * 5, -velocityDir.z * 3 + (nextRandom() - 0.5f) * 5, 1.4f, scale * (1.2f + nextRandom() * 1.3f), 1.6f + nextRandom(), nextRandom() < 0.5f ? 0xf6f4f0 : 0xeae8e4, 0.45f, nextRandom() * TWO_PI);
                tmpPos.set(enc.center).fma(-scale * 0.9f, velocityDir);
                particles.add(tmpPos.x, tmpPos.y, tmpPos.z, 0, 0, 0, 0, scale * 1.3f, 0.35f, 0xffb45a, 0.85f, nextRandom() * TWO_PI);
            }
            // Fire streaks about 110 per second, thrown backward at 9 with ±3 scatter.
            for (int k = randomRound(110, t); k > 0; k--) {
                game.particles.spawn(enc.center.x + (nextRandom() - 0.5f) * scale * 1.6f, enc.center.y + (nextRandom() - 0.5f) * scale * 1.6f, enc.center.z + (nextRandom() - 0.5f) * scale * 1.6f, -velocityDir.x * 9 + (nextRandom() - 0.5f) * 6, -velocityDir.y * 9 + (nextRandom() - 0.5f) * 6, -velocityDir.z * 9 + (nextRandom() - 0.5f) * 6, 0.7f + nextRandom() * 0.5f, 0.1f + nextRandom() * 0.08f, nextRandom() < 0.5f ? 0xff9a30 : 0xffd060, 1, 4, 0.6f);
            }
            return;
        }
        // primed latches, so the charge test and possible explosion run once per encounter.
        if (!enc.primed) {
            enc.primed = true;
            if (enc.charge < 0.5f) {
                spawnExplosion(enc);
            }
        }
        if (enc.done) {
            return;
        }
        // Charge 8 or more ends the encounter: sparks, a heavy impact, and done stops later
        // frames.
        if (enc.charge >= 8) {
            enc.done = true;
            spawnSparks(enc.center, scale, 1);
            game.impacts.play(ImpactEffects.ImpactKind.HEAVY, enc.center, 0.7f, false);
            return;
        }
        // Smoke chance per frame falls as charge grows: about 5 per second at charge 0 and 2.5 per
        // second at charge 4.
        if (nextRandom() < t / (0.2f + enc.charge * 0.05f)) {
            tmpPos.set(enc.center).add((nextRandom() - 0.5f) * scale, scale * 1.05f, (nextRandom() - 0.5f) * scale);
            particles.add(tmpPos.x, tmpPos.y, tmpPos.z, nextRandom() - 0.5f, 2.5f, nextRandom() - 0.5f, 2.8f, scale * (0.55f + nextRandom() * 0.35f), 1.6f + nextRandom() * 0.8f, enc.charge < 1.5f ? 0xf6e8d4 : 0xeeebe6, 0.4f, nextRandom() * TWO_PI);
        }
        if (nextRandom() < t * 4) {
            game.particles.spawn(enc.center.x + (nextRandom() - 0.5f) * scale, enc.center.y + scale * 0.5f, enc.center.z + (nextRandom() - 0.5f) * scale, (nextRandom() - 0.5f) * 2, 2 + nextRandom() * 3, (nextRandom() - 0.5f) * 2, 1.2f, 0.08f, 0xffa040, 1, -0.5f, 0.4f);
        }
        if (enc.lastCount > enc.occupants.size()) {
            game.particles.burst(enc.center.x, enc.center.y + scale, enc.center.z, 10, 4, 0.6f, 0.14f, 0xffa040, 1, 6);
            particles.add(enc.center.x, enc.center.y + scale, enc.center.z, 0, 1, 0, 1, 1.4f, 0.7f, 0xe8dccb, 0.3f, nextRandom() * TWO_PI);
        }
    }

    /**
     * Shake, then three puff groups: a flash, 12 ground-coloured dust puffs thrown outward, and 4
     * rising column puffs. spawnBurst adds debris tinted by the tile under the impact point.
     */
    private void spawnExplosion(SpawnPoint enc) {
        float scale = getScale(enc), baseY = enc.center.y - scale * 0.45f;
        enc.sound = null;
        game.shakeAt(enc.center, 9, 0.8f);
        int color = getLightColor(enc.center.x, baseY, enc.center.z);
        for (int i = 0; i < 6; i++) {
            particles.add(enc.center.x + (nextRandom() - 0.5f) * scale * 1.5f, baseY + scale * 0.6f + nextRandom() * scale, enc.center.z + (nextRandom() - 0.5f) * scale * 1.5f, (nextRandom() - 0.5f) * 8, 3 + nextRandom() * 5, (nextRandom() - 0.5f) * 8, 0, scale * (1.6f + nextRandom()), 0.35f + nextRandom() * 0.2f, nextRandom() < 0.5f ? 0xffc050 : 0xff8a30, 1, nextRandom() * TWO_PI);
        }
        for (int i = 0; i < 12; i++) {
            float angle = (i * TWO_PI) / 12 + nextRandom() * 0.4f, speed = 7 + nextRandom() * 5, cos = (float) Math.cos(angle), sin = (float) Math.sin(angle);
            particles.add(enc.center.x + cos * scale, baseY + 0.5f, enc.center.z + sin * scale, cos * speed, 1.5f + nextRandom(), sin * speed, 1.2f, 1.5f + nextRandom() * 0.9f, 1.2f + nextRandom() * 0.6f, color, 0.6f, nextRandom() * TWO_PI);
        }
        for (int i = 0; i < 4; i++) {
            particles.add(enc.center.x + (nextRandom() - 0.5f) * scale, baseY + 1 + i * 0.9f, enc.center.z + (nextRandom() - 0.5f) * scale, (nextRandom() - 0.5f) * 3, 5 + i * 2, (nextRandom() - 0.5f) * 3, 1.5f, 1.8f + nextRandom() * 0.8f, 1.1f + nextRandom() * 0.5f, i < 2 ? 0xffd49a : 0xf4f0ea, i < 2 ? 0.6f : 0.45f, nextRandom() * TWO_PI);
        }
        spawnBurst(enc.center, scale, 1, game.terrain.blockIdAt(enc.center.x, baseY - 0.3f, enc.center.z));
    }

    /**
     * Ten debris particles whose speed scales with strength. The last argument is used as a tile
     * id: ids outside 1 to 81, tiles without colours, or liquids skip the extra coloured chunk
     * burst.
     */
    void spawnBurst(Vector3f center, float scale, float strength, int color) {
        for (int i = 0; i < 10; i++) {
            float angle = nextRandom() * TWO_PI, speed = (7 + nextRandom() * 8) * strength, cos = (float) Math.cos(angle), sin = (float) Math.sin(angle);
            spawnParticle(center.x + cos * scale * 0.6f, center.y + scale * 0.5f, center.z + sin * scale * 0.6f, 0.25f + nextRandom() * 0.3f, cos * speed, (9 + nextRandom() * 8) * strength, sin * speed, 0x2a, 1.55f, 1.2f, 1.05f, 0.3f);
        }
        if (color <= 0 || color >= 82 || !TileTypes.hasColors[color] || TileTypes.liquid[color]) {
            return;
        }
        game.particles.spawnBurst(center.x, center.y + scale * 0.5f, center.z, 8, 11f * strength, 1.1f, 0.16f,
                ParticleSystem.jitterColor(TileTypes.mapColor[color], 0.1f), 0f, 18f);
    }

    /**
     * Nine slow glints around the centre plus five low pale puffs.
     */
    void spawnSparks(Vector3f center, float scale, float strength) {
        for (int i = 0; i < 9; i++) {
            float angle = nextRandom() * TWO_PI, speed = (1 + nextRandom() * 2.5f) * strength, cos = (float) Math.cos(angle), sin = (float) Math.sin(angle);
            spawnParticle(center.x + cos * scale * 0.5f, center.y + nextRandom() * scale * 0.8f, center.z + sin * scale * 0.5f, 0.35f + nextRandom() * 0.35f, cos * speed, (1 + nextRandom() * 3) * strength, sin * speed, 0x2a, 1.55f, 1.2f, 1.05f, 0.15f);
        }
        for (int i = 0; i < 5; i++) {
            particles.add(center.x + (nextRandom() - 0.5f) * scale * 2, center.y, center.z + (nextRandom() - 0.5f) * scale * 2, (nextRandom() - 0.5f) * 3, 1, (nextRandom() - 0.5f) * 3, 0.8f, 1.6f + nextRandom(), 1.2f + nextRandom() * 0.6f, 0xe6e0d6, 0.6f, nextRandom() * TWO_PI);
        }
    }

    /**
     * Rebuilds the frame because the finish can run before any render this frame. Each stone
     * becomes a particle at its ring spot with a seeded size, and each spark one at its orbit
     * spot.
     */
    private void spawnOrbit(SpawnPoint enc) {
        updateBasis(enc);
        float radius = getBaseRadius(enc);
        for (int i = 0; i < getRingCount(enc); i++) {
            float angle = getRingAngle(enc, i), cos = (float) Math.cos(angle), sin = (float) Math.sin(angle);
            tmpPos.set(enc.center).fma(cos * radius, horizontal).fma(sin * radius, perpendicular);
            // Unit radial direction, so the stones fly outward at 1.5 plus an upward 1.
            tmpVec.set(horizontal).mul(cos).fma(sin, perpendicular);
            spawnParticle(tmpPos.x, tmpPos.y, tmpPos.z, 0.8f + hashFloat(enc.seed, 20 + i) * 0.2f, tmpVec.x * 1.5f + nextRandom() - 0.5f, tmpVec.y * 1.5f + 1, tmpVec.z * 1.5f + nextRandom() - 0.5f, 3, 1.28f, 1.22f, 1.12f, 0.1f);
        }
        for (int i = 0; i < getSparkCount(enc); i++) {
            computeOrbitPos(enc, i, tmpPos);
            spawnParticle(tmpPos.x, tmpPos.y, tmpPos.z, getSizeJitter(enc, i), (nextRandom() - 0.5f) * 2, 0, (nextRandom() - 0.5f) * 2, 3, 1.28f, 1.22f, 1.12f, 0.1f);
        }
        // Only PORTAL kinds add ground dust, five puffs at the same base height updateEntity uses.
        if (enc.kind != SpawnKind.PORTAL) {
            return;
        }
        float baseY = enc.center.y - 2.1f;
        for (int i = 0; i < 5; i++) {
            tmpPos.set(enc.center).fma((nextRandom() - 0.5f) * 5, horizontal).fma((nextRandom() - 0.5f) * 2, velocityDir);
            particles.add(tmpPos.x, baseY + 0.4f, tmpPos.z, (nextRandom() - 0.5f) * 3, 0.8f, (nextRandom() - 0.5f) * 3, 0.6f, 1.4f + nextRandom() * 0.6f, 1.0f + nextRandom() * 0.5f, getLightColor(tmpPos.x, baseY, tmpPos.z), 0.6f, nextRandom() * TWO_PI);
        }
    }

    /**
     * Colour comes from packGlow of the three glow channels.
     */
    void spawnParticle(float x, float y, float z, float size, float vx, float vy, float vz, int color, float glowR, float glowG, float glowB, float alpha) {
        game.particles.addParticle(x, y, z, vx, vy, vz, 1f, size, packGlow(glowR, glowG, glowB), alpha, 9f, 1.5f);
    }

    /** A glow tint (channels may pass 1) as an opaque 0xAARRGGBB particle colour. */
    private static int packGlow(float r, float g, float b) {
        // Each channel is capped at 1 before scaling, so 1.28 becomes 255 and 0.5 becomes
        // Math.round(127.5) = 128; alpha is always 0xFF.
        return 0xFF000000 | Math.round(Math.min(1f, r) * 255f) << 16 | Math.round(Math.min(1f, g) * 255f) << 8
                | Math.round(Math.min(1f, b) * 255f);
    }

    /**
     * Geometry goes in first, and the local pool is drawn after all encounters.
     */
    void render() {
        for (SpawnPoint enc : game.encounters.list) {
            if (enc.isActive()) {
                renderOrbit(enc);
                continue;
            }
            renderEntity(enc);
        }
        particles.draw(game.emitter);
    }

    /**
     * Finished encounters draw nothing here. Each call rebuilds the frame because render visits
     * encounters in turn.
     */
    private void renderOrbit(SpawnPoint enc) {
        if (enc.done) {
            return;
        }
        updateBasis(enc);
        boolean empty = enc.occupants.isEmpty();
        float radius = getBaseRadius(enc);
        for (int i = 0; i < getRingCount(enc); i++) {
            // Occupied rings ease each stone in with a cubic curve. The bottom stone starts at
            // charge 0 and is at 0.875 by charge 0.225; the top stone starts at 0.35 and is full
            // at 0.8.
            float angle = getRingAngle(enc, i), fade = empty ? 1 : 1 - (float) Math.pow(1 - Math.clamp((enc.charge - getRingSpeed(enc, i) * 0.35f) / 0.45f, 0, 1), 3);
            if (fade <= 0) {
                continue;
            }
            // A fading PORTAL stone rises from up to 5.5 below its slot; other kinds swing in from
            // 6 units out and 1.4 rad back.
            if (enc.kind == SpawnKind.PORTAL) {
                tmpPos2.set(enc.center).fma((float) Math.cos(angle) * radius, horizontal).fma((float) Math.sin(angle) * radius, perpendicular).add(0, -(1 - fade) * 5.5f, 0);
            } else {
                float a1 = angle + (1 - fade) * 1.4f, r1 = radius + (1 - fade) * 6;
                tmpPos2.set(enc.center).fma((float) Math.cos(a1) * r1, horizontal).fma((float) Math.sin(a1) * r1, perpendicular);
            }
            float seedA = hashFloat(enc.seed, 20 + i), seedB = hashFloat(enc.seed, 40 + i);
            float sizeW = 0.78f + seedA * 0.16f, sizeH = 0.9f + seedB * 0.20f, sizeD = 0.95f + hashFloat(enc.seed, 60 + i) * 0.20f;
            // Non-PORTAL stones average width and height so their front face is square.
            if (enc.kind != SpawnKind.PORTAL) {
                sizeW = sizeH = (sizeW + sizeH) / 2;
            }
            // Pitch gets a seeded tilt of up to ±0.07 rad so stones are not perfectly aligned.
            float yaw = getYaw(enc, angle), pitch = getPitch(enc, angle) + (seedA - 0.5f) * 0.14f;
            game.batch.addBoxTextured(tmpPos2.x, tmpPos2.y, tmpPos2.z, sizeW, sizeH, sizeD, yaw, pitch, 1.28f, 1.22f, 1.12f, 0.1f, 3, 3, 3, 3);
            // Must follow the box with the same yaw and pitch; the inner box offset and
            // applyRingFade use these axes.
            computeBasis(yaw, pitch);
            // A smaller inner block is pushed 0.42 * depth along ringZ and shifted up or down by
            // seed, tinted at 96% of the outer stone's glow.
            tmpVec.set(tmpPos2).fma(sizeD * 0.42f, ringZ).fma((seedB - 0.5f) * sizeH * 0.5f, ringY);
            float inner = 0.5f + seedB * 0.15f;
            game.batch.addBoxTextured(tmpVec.x, tmpVec.y, tmpVec.z, sizeW * 0.85f, sizeH * inner, sizeD * inner, yaw, pitch + (seedB - 0.5f) * 0.6f, 1.2287999f, 1.171200f, 1.075200f, 0.1f, 3, 3, 3, 3);
            applyRingFade(enc, i, sizeW, sizeH, sizeD, fade);
        }
        for (int i = 0; i < getSparkCount(enc); i++) {
            // All sparks share one fade that rises from charge 0.2 to 1.0. PORTAL sparks drop up
            // to 3 below their orbit while faded.
            float fade = empty ? 1 : smoothstep((enc.charge - 0.2f) / 0.8f);
            if (fade <= 0) {
                continue;
            }
            computeOrbitPos(enc, i, tmpPos);
            if (enc.kind == SpawnKind.PORTAL) {
                tmpPos.y -= (1 - fade) * 3;
            }
            float size = getSizeJitter(enc, i) * fade;
            float spin = game.time * (0.5f + hashFloat(enc.seed, 80 + i) * 0.6f);
            game.batch.addBoxTextured(tmpPos.x, tmpPos.y, tmpPos.z, size, size * 0.85f, size * 1.1f, spin + i, spin * 0.7f, 1.28f, 1.22f, 1.12f, 0.1f, 3, 3, 3, 3);
        }
        // Depends on the frame set by updateBasis above.
        renderGlow(enc);
    }

    /**
     * Draws the stone's glyph as line segments with brightness driven by charge, or by time once
     * the ring is empty.
     */
    private void applyRingFade(SpawnPoint enc, int i, float sizeW, float sizeH, float sizeD, float fade) {
        float strength;
        if (enc.occupants.isEmpty()) {
            // Emptied rings dim their glyphs over 0.3 s.
            strength = 1 - Math.clamp(enc.emptyTime / 0.3f, 0, 1);
        } else {
            float delta = enc.charge - getRingFraction(enc, i);
            // Zero before the threshold, then a flash above 1 that settles. Delta 0 gives 1, delta
            // 0.12 gives 1 + 0.13 * 4 = 1.52, and from delta 0.25 it stays at 1.
            strength = delta < 0 ? 0 : Math.min(1, delta / 0.12f) + Math.max(0, 0.25f - delta) * 4.0f;
        }
        // Only the part of level above 1 feeds overLevel. Level 1.52 gives alphaA 1.0, alphaB
        // 0.844 and alphaC 0.488; glow pulses between 88% and 100% of minLevel.
        float level = strength * fade, minLevel = Math.min(1, level), overLevel = Math.max(0, level - 1);
        float alphaA = 0.42f + 0.58f * minLevel, alphaB = 0.36f + 0.38f * minLevel + overLevel * 0.2f, alphaC = 0.30f - 0.02f * minLevel + overLevel * 0.4f;
        float glow = minLevel * (0.88f + 0.12f * (float) Math.sin(game.time * 3.0f + i * 1.3f)), half;
        // Draw the glyph on the two faces that are most perpendicular to the view direction.
        if (Math.abs(ringX.dot(velocityDir)) >= Math.abs(ringY.dot(velocityDir))) {
            basisU.set(ringX);
            basisV.set(ringY);
            half = sizeW / 2;
        } else {
            basisU.set(ringY);
            basisV.set(ringX);
            half = sizeH / 2;
        }
        // The seed picks one of the six glyphs.
        float[] shape = SHAPE_TEMPLATES[(int) (hashFloat(enc.seed, 100 + i) * SHAPE_TEMPLATES.length)];
        // Templates span ±0.5, so a glyph is 0.55 of the stone's smaller height or depth.
        float scaleS = Math.min(sizeH, sizeD) * 0.55f;
        // Both opposite faces get the glyph, 0.012 outside the box so the lines clear the surface.
        // Negating x on the far side mirrors it to read the same way from both sides.
        for (int side = -1; side <= 1; side += 2) {
            tmpPos.set(tmpPos2).fma(side * (half + 0.012f), basisU);
            // Four floats per segment; glyph x runs along basisV and glyph y along ringZ.
            for (int k = 0; k + 3 < shape.length; k += 4) {
                float ax = shape[k] * scaleS * side, ay = shape[k + 1] * scaleS, bx = shape[k + 2] * scaleS * side, by = shape[k + 3] * scaleS;
                game.batch.addSegmentDefault(tmpPos.x + basisV.x * ax + ringZ.x * ay, tmpPos.y + basisV.y * ax + ringZ.y * ay, tmpPos.z + basisV.z * ax + ringZ.z * ay, tmpPos.x + basisV.x * bx + ringZ.x * by, tmpPos.y + basisV.y * bx + ringZ.y * by, tmpPos.z + basisV.z * bx + ringZ.z * by, 0.075f, alphaA, alphaB, alphaC, glow);
            }
        }
    }

    /**
     * Glow radius is height * intensity, and anything at or below 0.01 intensity is skipped.
     */
    private void renderGlow(SpawnPoint enc) {
        float intensity = getIntensity(enc);
        if (intensity <= 0.01f) {
            return;
        }
        float radius = getHeight(enc) * intensity, spin = game.time + hashFloat(enc.seed, 2) * 10;
        if (enc.occupants.isEmpty()) {
            // Spin speeds up quadratically once emptied; at emptyTime 0.35 it adds 0.1225 * 30 =
            // 3.675 rad.
            spin += enc.emptyTime * enc.emptyTime * 30;
        }
        ParticleEmitter emitter = game.emitter;
        emitter.emit(enc.center.x, enc.center.y, enc.center.z, radius * 1.25f, 0xff7a20, 0.9f, 0);
        float brightness = 0.6f + 0.4f * intensity;
        for (int side = -1; side <= 1; side += 2) {
            // Inner rings get smaller (0.9 down to 0.3 of radius), move closer to the centre plane
            // (0.30 down to 0.15), fade and spin faster.
            for (int ring = 0; ring < RING_COUNTS.length; ring++) {
                float ringRadius = radius * (0.9f - 0.2f * ring), ringOffset = side * (0.30f - 0.05f * ring), ringAlpha = (0.30f - 0.03f * ring) * brightness;
                float ringR = 0.42f + 0.16f * ring, ringG = 0.08f + 0.13f * ring;
                for (int seg = 0; seg < RING_COUNTS[ring]; seg++) {
                    // Each segment is two chained trail pieces covering wobble radians, which
                    // swings 0.50 ± 0.18. ringAlpha is passed as the trail size, and 1, ringR,
                    // ringG as red, green, blue.
                    float segAngle = (seg * TWO_PI) / RING_COUNTS[ring] + spin * (1.2f + 0.9f * ring) + ring * 0.7f, wobble = 0.50f + 0.18f * (float) Math.sin(spin * 5.0f + seg * 1.3f + ring);
                    computeOffset(enc, segAngle, ringRadius, ringOffset, tmpPos);
                    computeOffset(enc, segAngle + wobble * 0.5f, ringRadius, ringOffset, tmpVec);
                    addTrail(emitter, tmpPos, tmpVec, ringAlpha, 1, ringR, ringG);
                    computeOffset(enc, segAngle + wobble, ringRadius, ringOffset, tmpPos);
                    addTrail(emitter, tmpVec, tmpPos, ringAlpha, 1, ringR, ringG);
                }
            }
            // Three arms of six pieces spiral inward, 0.6 rad and 0.14 of radius per step; tmpVec
            // carries each end into the next piece.
            for (int arm = 0; arm < 3; arm++) {
                float armAngle = (arm * TWO_PI) / 3 + spin * 2.4f;
                computeOffset(enc, armAngle, radius * 0.95f, side * 0.36f, tmpVec);
                for (int seg = 1; seg <= 6; seg++) {
                    computeOffset(enc, armAngle + seg * 0.6f, radius * (0.95f - seg * 0.14f), side * (0.36f - 0.03f * seg), tmpPos);
                    addTrail(emitter, tmpVec, tmpPos, (0.24f - 0.02f * seg) * brightness, 1, 0.84f + 0.025f * seg, 0.40f + 0.08f * seg);
                    tmpVec.set(tmpPos);
                }
            }
            // Core pulse on each side, 0.12 off the ring plane.
            float pulse = 0.6f * intensity * (0.9f + 0.2f * (float) Math.sin(spin * 7.0f));
            tmpPos.set(enc.center).fma(side * 0.12f, velocityDir);
            emitter.emit(tmpPos.x, tmpPos.y, tmpPos.z, pulse * 1.3f, 0xfff2b8, 1, 1);
        }
    }

    /**
     * Colour channels are capped at 1. The trail is placed at `to`, pointing along to - from, at
     * 0.9 of the given size.
     */
    private static void addTrail(ParticleEmitter emitter, Vector3f from, Vector3f to, float size, float r, float g, float b) {
        int color = Math.round(Math.min(1, r) * 255) << 16 | Math.round(Math.min(1, g) * 255) << 8 | Math.round(Math.min(1, b) * 255);
        emitter.emitTrail(to.x, to.y, to.z, to.x - from.x, to.y - from.y, to.z - from.z, size * 0.9f, color, 1);
    }

    /**
     * Point in the ring plane at this angle and radius, shifted `height` along velocityDir.
     */
    private void computeOffset(SpawnPoint enc, float angle, float radius, float height, Vector3f out) {
        out.set(enc.center).fma((float) Math.cos(angle) * radius, horizontal).fma((float) Math.sin(angle) * radius, perpendicular).fma(height, velocityDir);
    }

    /**
     * The ground marker is drawn even after done; the body is not.
     */
    private void renderEntity(SpawnPoint enc) {
        float scale = getScale(enc);
        if (!enc.isActive()) {
            spawnGroundRings(enc);
        }
        if (enc.done) {
            return;
        }
        // Rotation is tied to height above the anchor, not time: 20 units up gives 1.4 rad,
        // reaching 0 at the anchor.
        float spin = Math.max(0, enc.center.y - enc.anchor.y) * 0.07f;
        float ax = hashFloat(enc.seed, 5) - 0.5f, ay = hashFloat(enc.seed, 6) - 0.5f, az = hashFloat(enc.seed, 7) - 0.5f;
        // Adding 1e-4 keeps the division finite when all three hashed components are near 0.
        float axisLen = (float) Math.sqrt(ax * ax + ay * ay + az * az) + 1e-4f;
        rotation.rotationAxis(spin, ax / axisLen, ay / axisLen, az / axisLen);
        // engagedLevel saturates at charge 0.3 and chargeLevel at 8; both are 0 when not active.
        float engagedLevel = enc.isActive() ? Math.min(1, enc.charge / 0.3f) : 0, chargeLevel = enc.isActive() ? Math.min(1, enc.charge / 8) : 0, size = scale * (enc.isActive() ? SIZE_SCALE : SCALE_FACTOR);
        game.batch.addBox(enc.center.x, enc.center.y, enc.center.z, size, size, size, spin, spin * 0.6f, 1, 0.62f - 0.25f * chargeLevel, 0.16f - 0.08f * chargeLevel, 1 - 0.3f * chargeLevel);
        float alpha = enc.isActive() ? 0.2f * (1 - chargeLevel) : 0.25f;
        for (int i = 0; i < 9; i++) {
            float r1 = hashFloat(enc.seed, 200 + i), r2 = hashFloat(enc.seed, 220 + i), r3 = hashFloat(enc.seed, 240 + i);
            // Shard 0 is the large core at the centre; the other eight vary in size by seed.
            float shardSize = i == 0 ? scale * (1.2f - 0.45f * engagedLevel) : scale * (0.7f + 0.35f * r1);
            tmpVec.set(r1 - 0.5f, r2 - 0.5f, r3 - 0.5f);
            // A near-zero direction is zeroed instead of normalised, which would otherwise divide
            // by almost 0.
            if (i == 0 || tmpVec.lengthSquared() < 1e-4f) {
                tmpVec.zero();
            } else {
                tmpVec.normalize(scale * 0.5f * (1 + engagedLevel * 0.45f));
            }
            // Offsets follow the body's tumble, so the shard cluster turns as one.
            rotation.transform(tmpVec);
            game.batch.addBoxTextured(enc.center.x + tmpVec.x, enc.center.y + tmpVec.y, enc.center.z + tmpVec.z, shardSize * (0.9f + r3 * 0.2f), shardSize * (0.8f + r1 * 0.3f), shardSize, r2 * TWO_PI + spin * (ay / axisLen) * 2, (r3 - 0.5f) * 1.4f + spin * 0.8f, 1.55f, 1.2f, 1.05f, alpha, 0x2a, 0x2a, 0x2a, 0x2a);
        }
        if (enc.isActive()) {
            return;
        }
        spawnAura(enc, scale);
    }

    /**
     * Builds its own frame from velocity, so it overwrites the shared vectors; a nearly still body
     * gets no aura.
     */
    private void spawnAura(SpawnPoint enc, float scale) {
        if (enc.velocity.lengthSquared() < 1e-4f) {
            return;
        }
        velocityDir.set(enc.velocity).normalize();
        // The cross with world up is empty for straight vertical motion, so (1, 0, 0) stands in to
        // keep normalize valid.
        horizontal.set(velocityDir).cross(0, 1, 0);
        if (horizontal.lengthSquared() < 1e-4f) {
            horizontal.set(1, 0, 0);
        }
        horizontal.normalize();
        velocityDir.cross(horizontal, perpendicular);
        ParticleEmitter emitter = game.emitter;
        for (int i = 0; i < 9; i++) {
            // Flame 0 sits on the axis 0.85 * scale forward. The others circle at 0.35 to 0.9 of
            // scale, placed farther back and smaller the wider they sit.
            float phase = i * 2.4f + game.time * 2.0f, dist = i == 0 ? 0 : 0.35f + 0.55f * hashFloat(enc.seed, 40 + i);
            tmpPos.set(enc.center).fma(scale * (0.85f - dist * 0.35f), velocityDir).fma((float) Math.cos(phase) * scale * dist, horizontal).fma((float) Math.sin(phase) * scale * dist, perpendicular);
            float size = scale * (0.62f - dist * 0.25f) * (0.85f + 0.3f * nextRandom());
            emitter.emitFlame(tmpPos.x, tmpPos.y, tmpPos.z, size * 0.9f, i == 0 ? 0xfff0c0 : 0xffc060, 1, phase, 0.1f + dist * 0.25f, enc.seed + i);
        }
        // Eight white streaks on a 0.8 * scale ring just ahead of centre, thrown backward.
        for (int i = 0; i < 8; i++) {
            float phase = (i * TWO_PI) / 8 + game.time * 2.5f, cos = (float) Math.cos(phase), sin = (float) Math.sin(phase);
            float speed = scale * (1.6f + 1.2f * nextRandom()), ringR = scale * 0.8f;
            tmpPos.set(enc.center).fma(scale * 0.3f, velocityDir).fma(cos * ringR, horizontal).fma(sin * ringR, perpendicular);
            emitter.emitStreak(tmpPos.x, tmpPos.y, tmpPos.z, -velocityDir.x * speed, -velocityDir.y * speed, -velocityDir.z * speed, scale * (0.7f + 0.2f * nextRandom()), 0xffffff, 1, enc.seed * 0.37f + i);
        }
        emitter.emit(enc.center.x, enc.center.y, enc.center.z, scale * 2.6f, 0xff9a40, 0.5f, 0.2f);
    }

    /**
     * Speed when above 1, otherwise 44; the callers divide distances by it.
     */
    private static float getTrailLength(SpawnPoint enc) {
        float length = enc.velocity.length();
        return length > 1 ? length : 44;
    }

    /**
     * The voice follows the body every frame. soundStarted latches on the first check that passes,
     * even when the player is too far away, so the sound is never retried.
     */
    private void updateSound(SpawnPoint enc) {
        if (enc.sound instanceof Voice voice) {
            voice.setPosition(enc.center.x, enc.center.y, enc.center.z);
        }
        if (enc.soundStarted) {
            return;
        }
        // The whoosh waits until the body is within 0.55 trail lengths of the anchor; at speed 40
        // that is 22 units.
        if (enc.center.distance(enc.anchor) / getTrailLength(enc) > 0.55f) {
            return;
        }
        enc.soundStarted = true;
        if (game.playerPos.distance(enc.anchor) < 60) {
            enc.sound = game.audio == null ? null : game.audio.play3d(Effects.SoundEvent.METEOR_WHOOSH, enc.center.x, enc.center.y, enc.center.z, 0.9f, 1);
        }
    }

    /**
     * fade is 0 from 2.2 trail lengths out and 1 at the anchor. At speed 40 and distance 44: 44 /
     * 40 / 2.2 = 0.5, so fade is 0.5.
     */
    private void spawnGroundRings(SpawnPoint enc) {
        float fade = 1 - Math.min(1, enc.center.distance(enc.anchor) / getTrailLength(enc) / 2.2f);
        float spin = game.time * 0.3f;
        for (int ring = 0; ring < 2; ring++) {
            // The outer ring stays at 3.23 with 28 tiles. The inner ring's 18 tiles shrink from
            // 3.23 to 0.35 as fade rises and spin the opposite way at twice the speed.
            float radius = ring == 0 ? OUTER_RADIUS : 0.35f + 2.88f * (1 - fade);
            int count = ring == 0 ? 28 : 18;
            // Each tile covers 62% of its arc so gaps remain; the outer ring gets 2π * 3.23 / 28 *
            // 0.62 ≈ 0.45.
            float size = (TWO_PI * radius) / count * 0.62f;
            for (int k = 0; k < count; k++) {
                float angle = (k * TWO_PI) / count + (ring == 0 ? spin : -spin * 2);
                float x = enc.anchor.x + (float) Math.cos(angle) * radius, z = enc.anchor.z + (float) Math.sin(angle) * radius;
                // Ground is probed from 1.5 above the anchor. Tiles whose surface is more than 1.6
                // off the anchor height are skipped, and drawn tiles sit 0.03 above it.
                float groundY = game.terrain.surfaceHeight(x, enc.anchor.y + 1.5f, z);
                if (Math.abs(groundY - enc.anchor.y) > 1.6f) {
                    continue;
                }
                if (ring == 0) {
                    game.batch.addBox(x, groundY + 0.03f, z, size, 0.07f, 0.24f, angle + HALF_PI, 0, 1, 0.50f + 0.20f * fade, 0.16f, 0.35f + 0.60f * fade);
                } else {
                    game.batch.addBox(x, groundY + 0.03f, z, size, 0.05f, 0.14f, angle + HALF_PI, 0, 1, 0.78f, 0.34f, 0.30f + 0.60f * fade);
                }
            }
        }
    }
}
