/*
 * Produces a burst effect from three stores: a ParticlePool of sprites, a fixed array of glow and
 * smoke trails, and parallel arrays of sparks under drag and gravity. spawnBurst and spawnSparks
 * fill the stores and also send a flash to the static SparkField. update advances everything by
 * the frame time and removes expired entries by moving the last live entry into their place, so
 * order is not kept. render reads each entry's age over its life to grow and fade it, and reset
 * empties all stores. A fixed Random seed makes the same calls give the same effect.
 */
package org.example.hud;

import java.util.Random;

import org.example.render.SparkField;
import org.example.render.ParticleEmitter;
import org.joml.Vector3f;

/**
 * Burst effect: pooled, self-animating flame sprites, short glow and smoke trails
 * and gravity-bound sparks.
 *
 * The sprites come from a pool; the sparks live in a fixed ring of
 * |MAX_PARTICLES| slots.
 */
final class ParticleSystem2 {
    /**
     * Cap on live sparks; once it is reached, new sparks overwrite existing slots instead of
     * growing the arrays.
     */
    private static final int MAX_PARTICLES = 600;
    private static final float TWO_PI = (float) (Math.PI * 2.0);
    private final Game context;
    private final ParticlePool batch = new ParticlePool();
    /**
     * Spark store as parallel arrays: index i across all nine arrays is one spark, and only
     * indices below particleCount are live.
     */
    private final float[] posX = new float[MAX_PARTICLES];
    private final float[] posY = new float[MAX_PARTICLES];
    private final float[] posZ = new float[MAX_PARTICLES];
    private final float[] velX = new float[MAX_PARTICLES];
    private final float[] velY = new float[MAX_PARTICLES];
    private final float[] velZ = new float[MAX_PARTICLES];
    private final float[] age = new float[MAX_PARTICLES];
    private final float[] lifetime = new float[MAX_PARTICLES];
    private final float[] size = new float[MAX_PARTICLES];
    private int particleCount;
    /**
     * Overwrite cursor, used only while all 600 slots are live.
     */
    private int nextSlot;

    ParticleSystem2(Game context) {
        this.context = context;
    }

    /**
     * Fixed seed, so an identical sequence of calls yields identical random values in every run.
     */
    private final Random random = new Random(727639L);

    private float nextRandom() {
        return this.random.nextFloat();
    }

    /**
     * Empties all three stores; nextSlot and the random sequence keep their state.
     */
    void reset() {
        this.batch.clear();
        this.trailCount = 0;
        this.particleCount = 0;
        SparkField.reset();
    }

    void spawnBurst(Vector3f origin, float strength) {
        // strength / 3.6 is clamped to [0.45, 1.6]. Strength 9 gives 2.5, cut to 1.6, and strength
        // 1 gives about 0.28, raised to 0.45. Most sizes and counts below follow this scale.
        float scale = Math.clamp(strength / 3.6f, 0.45f, 1.6f);

        // Bright core flash.
        SparkField.spawnBurst(origin.x, origin.y + 0.8f, origin.z, 5 + strength * 2.6f, 0xFFB060, 4.0f * scale + 1.5f, 0.5f + 0.15f * scale);

        // One glow trail and one mirrored smoke trail.
        addTrail(origin.x, origin.y + 0.5f, origin.z, strength * 1.5f, 0.14f + 0.04f * scale);
        addTrailMirrored(origin.x, origin.y + 0.4f, origin.z, strength * 2.4f, 0.3f);

        // Pooled flames in a ring around the origin.
        for (int index = 0; index < 4; index++) {
            // Four flames at random angles, placed at 0.6 of a random reach and moving outwards at
            // horizontal speed 3. The color alternates with the index parity.
            float azimuth = nextRandom() * TWO_PI;
            float reach = strength * (0.25f + nextRandom() * 0.3f);
            this.batch.add(
                origin.x + (float) Math.cos(azimuth) * reach * 0.6f, origin.y + 0.3f + nextRandom() * strength * 0.3f, origin.z + (float) Math.sin(azimuth) * reach * 0.6f,
                (float) Math.cos(azimuth) * 3.0f, 2.0f + nextRandom() * 2.0f, (float) Math.sin(azimuth) * 3.0f,
                1.5f, strength * (0.55f + nextRandom() * 0.25f), 0.28f + nextRandom() * 0.12f,
                index % 2 == 0 ? 0xFFA030 : 0xFFD060, 1.0f,
                nextRandom() * TWO_PI
            );
        }

        // Pooled pale sprites thrown outwards in an even circle.
        int led = 7 + Math.round(4.0f * scale);
        for (int index = 0; index < led; index++) {
            // Even spacing TWO_PI * index / led plus up to 0.6 rad of jitter. tone picks one of
            // three colors and also raises the start height and upward speed.
            float angle = TWO_PI * index / led + nextRandom() * 0.6f;
            float velocity = 4.0f + nextRandom() * 4.0f;
            float tone = nextRandom();
            int color = tone > 0.6f ? 0xEEE6DA : (tone > 0.3f ? 0xDCD2C4 : 0xC8BDAE);
            this.batch.add(
                origin.x + (float) Math.cos(angle) * strength * 0.3f, origin.y + 0.4f + tone * strength * 0.5f, origin.z + (float) Math.sin(angle) * strength * 0.3f,
                (float) Math.cos(angle) * velocity * scale, 1.5f + tone * 5.0f * scale, (float) Math.sin(angle) * velocity * scale,
                1.2f + tone * 1.4f, strength * (0.5f + nextRandom() * 0.35f), 1.5f + nextRandom() * 0.9f,
                color, 0.08f, nextRandom() * TWO_PI
            );
        }

        // A single large sprite rising from the center, then the sparks.
        this.batch.add(
            origin.x, origin.y + strength * 0.5f, origin.z,
            0.0f, 5.0f * scale, 0.0f,
            2.2f, strength * 0.75f, 1.9f + nextRandom() * 0.5f,
            0xF6F1E8, 0.08f, nextRandom() * TWO_PI
        );
        // Spark count 16 + round(14 * scale): 22 at scale 0.45 and 38 at 1.6.
        int budget = 16 + Math.round(14.0f * scale);
        for (int index = 0; index < budget; index++) {
            float vx = nextRandom() * 2.0f - 1.0f;
            // vy is at least 0.1, so every spark starts upwards. Dividing by length below makes
            // the direction unit length before speed is applied, and 3 is then added to the upward
            // part.
            float vy = nextRandom() * 0.9f + 0.1f;
            float vz = nextRandom() * 2.0f - 1.0f;
            float length = (float) Math.sqrt(vx * vx + vy * vy + vz * vz) + 0.0001f;
            // Speed from 10 to 22, times 0.7 + 0.3 * scale, which is 0.835 at the lowest scale and
            // 1.18 at the highest.
            float velocity = (10.0f + nextRandom() * 12.0f) * (0.7f + 0.3f * scale);
            addParticle(origin.x, origin.y + 0.4f, origin.z,
                vx / length * velocity, vy / length * velocity + 3.0f, vz / length * velocity,
                0.45f + nextRandom() * 0.5f, 0.05f + nextRandom() * 0.03f);
        }
    }

    void spawnSparks(float x, float y, float z, int count, float spread) {
        // spread goes only to the SparkField flash. count alone sets how many array sparks follow,
        // each in a random horizontal direction with upward speed 5 to 11.
        SparkField.spawnBurst(x, y + 0.3f, z, 5, 0xFF9040, spread, 0.35f);
        for (int index = 0; index < count; index++) {
            float angle = nextRandom() * TWO_PI;
            float velocity = 2.0f + nextRandom() * 4.0f;
            addParticle(x, y + 0.2f, z,
                (float) Math.cos(angle) * velocity, 5.0f + nextRandom() * 6.0f, (float) Math.sin(angle) * velocity,
                0.4f + nextRandom() * 0.4f, 0.05f);
        }
    }

    /**
     * Adds a particle, preferring a free slot; once the ring is full its slots are
     * overwritten in turn, so spawning never fails and never allocates.
     */
    private void addParticle(float x, float y, float z, float vx, float vy, float vz, float life, float particleSize) {
        int slot;
        if (this.particleCount < MAX_PARTICLES) {
            slot = this.particleCount++;
        } else {
            // With all 600 live, the cursor walks 0, 1, … 599 and wraps to 0 through the modulo.
            slot = this.nextSlot;
            this.nextSlot = (this.nextSlot + 1) % MAX_PARTICLES;
        }
        this.posX[slot] = x;
        this.posY[slot] = y;
        this.posZ[slot] = z;
        this.velX[slot] = vx;
        this.velY[slot] = vy;
        this.velZ[slot] = vz;
        // Age restarts at 0, so a reused slot gets the full new life.
        this.age[slot] = 0.0f;
        this.lifetime[slot] = life;
        this.size[slot] = particleSize;
    }

    private static final int MAX_TRAILS = 64;
    // Six floats per trail: x, y, z, signed size, age, life. A positive size draws a
    // glow, a negative one a smoke puff.
    private final float[] trails = new float[MAX_TRAILS * 6];
    /**
     * Number of live trails; entries 0 to trailCount - 1 are packed at the front of the array.
     */
    private int trailCount;

    private void addTrail(float x, float y, float z, float forward, float life) {
        storeTrail(x, y, z, forward, life);
    }

    private void addTrailMirrored(float x, float y, float z, float forward, float life) {
        // Stores the size negated, so a positive forward becomes a smoke entry. render negates it
        // back for the puff size.
        storeTrail(x, y, z, -forward, life);
    }

    private void storeTrail(float x, float y, float z, float forward, float life) {
        int slot;
        if (this.trailCount < MAX_TRAILS) {
            slot = this.trailCount++;
        } else {
            // Capacity full: overwrite a random slot.
            slot = (int) (this.nextRandom() * MAX_TRAILS);
        }
        // Each trail takes six floats from slot * 6; slot 3 uses indices 18 to 23.
        int base = slot * 6;
        this.trails[base] = x;
        this.trails[base + 1] = y;
        this.trails[base + 2] = z;
        this.trails[base + 3] = forward;
        this.trails[base + 4] = 0.0f;
        this.trails[base + 5] = life;
    }

    void update(float dt) {
        // The pool moves its own sprites. Trails here only age, while sparks age, move and fall.
        this.batch.update(dt);

        // Expired trails are replaced by the last one.
        for (int index = 0; index < this.trailCount; index++) {
            int base = index * 6;
            this.trails[base + 4] += dt;
            if (this.trails[base + 4] >= this.trails[base + 5]) {
                // index-- looks at this slot again, because the moved-in trail hasn't aged this
                // frame yet. If the expired trail was the last one, it copies onto itself and the
                // loop ends.
                int last = (--this.trailCount) * 6;
                System.arraycopy(this.trails, last, this.trails, base, 6);
                index--;
            }
        }
        // Frame-rate independent damping: exp(-1.6 * dt) is about 0.974 at dt = 1/60.
        float drag = (float) Math.exp(-dt * 1.6f);
        for (int index = 0; index < this.particleCount; index++) {
            this.age[index] += dt;
            if (this.age[index] >= this.lifetime[index]) {
                // Same swap-remove as the trails: the last spark moves into this slot and the loop
                // repeats the index.
                int last = --this.particleCount;
                this.posX[index] = this.posX[last];
                this.posY[index] = this.posY[last];
                this.posZ[index] = this.posZ[last];
                this.velX[index] = this.velX[last];
                this.velY[index] = this.velY[last];
                this.velZ[index] = this.velZ[last];
                this.age[index] = this.age[last];
                this.lifetime[index] = this.lifetime[last];
                this.size[index] = this.size[last];
                // The recycle cursor may not dangle past the live set.
                if (this.nextSlot >= this.particleCount) {
                    this.nextSlot = 0;
                }
                index--;
            } else {
                this.velX[index] *= drag;
                this.velZ[index] *= drag;
                // Vertical speed is damped as well, then gravity of 16 per second squared is
                // applied. Position then advances with the new velocity.
                this.velY[index] = this.velY[index] * drag - 16.0f * dt;
                this.posX[index] += this.velX[index] * dt;
                this.posY[index] += this.velY[index] * dt;
                this.posZ[index] += this.velZ[index] * dt;
            }
        }
    }

    /** Draws the pooled sprites, the trails and the sparks. */
    void render() {
        ParticleEmitter emitter = this.context.particleEmitter;
        this.batch.draw(emitter);

        for (int index = 0; index < this.trailCount; index++) {
            int base = index * 6;
            // progress runs from 0 to below 1, since update removes entries once age reaches life.
            float progress = this.trails[base + 4] / this.trails[base + 5];
            float forward = this.trails[base + 3];
            if (forward > 0.0f) {
                // The size passed grows from 0.6 to 1.1 times forward, while the factor after the
                // color falls as (1 - progress) squared, 0.25 at halfway.
                emitter.addGlow(
                    this.trails[base], this.trails[base + 1], this.trails[base + 2],
                    forward * (0.6f + 0.5f * progress), 0xFFE0A0,
                    (1.0f - progress) * (1.0f - progress), 1.0f);
            } else {
                // Smoke puff: grows quickly, then fades out.
                float spread = 0.25f + 0.75f * (1.0f - (1.0f - progress) * (1.0f - progress));
                // spread rises from 0.25 to 1 on an ease-out curve. At progress 0.5 it is 0.25 +
                // 0.75 * 0.75 = 0.8125.
                emitter.addSmoke(
                    this.trails[base], this.trails[base + 1], this.trails[base + 2],
                    -forward * spread, 0xFFF0D0,
                    (1.0f - progress) * 0.7f, 0.5f);
            }
        }

        for (int index = 0; index < this.particleCount; index++) {
            float progress = this.age[index] / this.lifetime[index];
            // Sparks are stretched along their velocity and cool from pale yellow
            // towards red as they age.
            float velLen = (float) Math.sqrt(this.velX[index] * this.velX[index] + this.velY[index] * this.velY[index] + this.velZ[index] * this.velZ[index]);
            // A nearly still spark has no direction to stretch along and would divide by almost
            // zero below, so it is skipped.
            if (velLen < 0.001f) {
                continue;
            }
            float tail = Math.min(0.9f, velLen * 0.035f);
            // scale turns velocity into an offset of length tail + size. tail adds 0.035 per unit
            // of speed and stops at 0.9 from a speed of about 25.7.
            float scale = (tail + this.size[index]) / velLen;
            float radius = this.size[index] * (1.0f - progress * 0.6f);
            int red = 0xFF;
            // Over the life, green falls from about 242 to 140 and blue from about 178 to 25. The
            // last argument falls as 1 - progress squared.
            int green = (int) (255.0f * (0.95f - 0.4f * progress));
            int blue = (int) (255.0f * (0.7f - 0.6f * progress));
            emitter.addStreak(
                this.posX[index], this.posY[index], this.posZ[index],
                this.velX[index] * scale, this.velY[index] * scale, this.velZ[index] * scale,
                radius * 0.7f, red << 16 | green << 8 | blue, 1.0f - progress * progress
            );
        }
    }
}
