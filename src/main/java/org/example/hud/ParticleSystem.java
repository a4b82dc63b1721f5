package org.example.hud;

import org.example.render.DebrisRenderer;
import org.example.render.ParticleEmitter;
import org.example.terrain.TileTypes;
import org.example.terrain.World;
import org.joml.Vector3f;

/**
 * Particles live in parallel arrays indexed 0..count-1. Every array must be written on add and
 * moved on removal together, or slots drift out of sync.
 */
public final class ParticleSystem {
    private static final int CAPACITY = 9000;

    private final float[] posX = new float[CAPACITY];
    private final float[] posY = new float[CAPACITY];
    private final float[] posZ = new float[CAPACITY];
    private final float[] velX = new float[CAPACITY];
    private final float[] velY = new float[CAPACITY];
    private final float[] velZ = new float[CAPACITY];
    private final float[] life = new float[CAPACITY];
    private final float[] maxLife = new float[CAPACITY];
    private final float[] size = new float[CAPACITY];
    private final float[] emissive = new float[CAPACITY];
    private final float[] gravity = new float[CAPACITY];
    private final float[] drag = new float[CAPACITY];
    private final int[] colour = new int[CAPACITY];
    private final int[] seed = new int[CAPACITY];
    private int spawnCounter;
    /**
     * Shared by every instance. Render draws roughly this fraction of particles, and 1 or more
     * draws all of them.
     */
    static float density = 1.0f;
    private int count;

    public void addParticle(float x, float y, float z,
                            float vx, float vy, float vz,
                            float lifeSeconds,
                            float particleSize,
                            int argb,
                            float emissiveStrength,
                            float gravityAccel,
                            float dragAmount) {
        HitchProfiler.countHitStop(1, 1);
        int index;
        if (count < CAPACITY) {
            index = count++;
        } else {
            // Once full, a random live particle is overwritten rather than dropping the new one,
            // so bursts still appear at the cost of older particles.
            index = (int) (Config.nextRandom() * CAPACITY);
        }
        posX[index] = x;
        posY[index] = y;
        posZ[index] = z;
        velX[index] = vx;
        velY[index] = vy;
        velZ[index] = vz;
        // life counts down from maxLife, and their ratio gives render's age fraction t, from 1 at
        // spawn to 0 at death.
        life[index] = maxLife[index] = lifeSeconds;
        size[index] = particleSize;
        colour[index] = argb;
        emissive[index] = emissiveStrength;
        gravity[index] = gravityAccel;
        drag[index] = dragAmount;
        // Fibonacci hash of the spawn counter; compared against the density threshold when rendering
        seed[index] = (spawnCounter++ * 0x9E3779B9) >>> 16;
    }

    public void spawnBurst(float x, float y, float z,
                    int n, float speed, float lifeSeconds, float particleSize,
                    int argb, float emissiveStrength, float grav) {
        for (int i = 0; i < n; i++) {
            // Each component is mapped as 2r-1 and then divided by len. The 1e-4 keeps that
            // division finite if all three come out zero.
            float dx = (float) Config.nextRandom() * 2 - 1;
            float dy = (float) Config.nextRandom() * 2 - 1;
            float dz = (float) Config.nextRandom() * 2 - 1;
            float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz) + 1e-4f;
            float s = speed * (0.3f + (float) Config.nextRandom() * 0.7f);
            addParticle(x, y, z, dx / len * s, dy / len * s, dz / len * s,
                    lifeSeconds * (0.5f + (float) Config.nextRandom() * 0.5f),
                    particleSize * (0.6f + (float) Config.nextRandom() * 0.6f),
                    jitterColor(argb, 0.22f), emissiveStrength, grav, 1.5f);
        }
    }

    /** addParticle under the names its callers use. */
    public void spawnParticle(float x, float y, float z, float vx, float vy, float vz, float lifeSeconds,
                              float particleSize, int argb, float emissiveStrength, float gravityAccel, float dragAmount) {
        addParticle(x, y, z, vx, vy, vz, lifeSeconds, particleSize, argb, emissiveStrength, gravityAccel, dragAmount);
    }

    public void spawn(float x, float y, float z, float vx, float vy, float vz, float lifeSeconds,
                      float particleSize, int argb, float emissiveStrength, float gravityAccel, float dragAmount) {
        addParticle(x, y, z, vx, vy, vz, lifeSeconds, particleSize, argb, emissiveStrength, gravityAccel, dragAmount);
    }

    public void emit(float x, float y, float z, float vx, float vy, float vz, float lifeSeconds,
                     float particleSize, int argb, float emissiveStrength, float gravityAccel, float dragAmount) {
        addParticle(x, y, z, vx, vy, vz, lifeSeconds, particleSize, argb, emissiveStrength, gravityAccel, dragAmount);
    }

    public void spawnSpray(float x, float y, float z, float vx, float vy, float vz, float lifeSeconds,
                           float particleSize, int argb, float emissiveStrength, float gravityAccel, float dragAmount) {
        addParticle(x, y, z, vx, vy, vz, lifeSeconds, particleSize, argb, emissiveStrength, gravityAccel, dragAmount);
    }

    public void add(float x, float y, float z, float vx, float vy, float vz, float lifeSeconds,
                    float particleSize, int argb, float emissiveStrength, float gravityAccel, float dragAmount) {
        addParticle(x, y, z, vx, vy, vz, lifeSeconds, particleSize, argb, emissiveStrength, gravityAccel, dragAmount);
    }

    /** spawnBurst under the names its callers use. */
    public void spawnParticle(float x, float y, float z, int n, float speed, float lifeSeconds, float particleSize,
                              int argb, float emissiveStrength, float grav) {
        spawnBurst(x, y, z, n, speed, lifeSeconds, particleSize, argb, emissiveStrength, grav);
    }

    public void burst(float x, float y, float z, int n, float speed, float lifeSeconds, float particleSize,
                      int argb, float emissiveStrength, float grav) {
        spawnBurst(x, y, z, n, speed, lifeSeconds, particleSize, argb, emissiveStrength, grav);
    }

    public void emit(float x, float y, float z, int n, float speed, float lifeSeconds, float particleSize,
                     int argb, float emissiveStrength, float grav) {
        spawnBurst(x, y, z, n, speed, lifeSeconds, particleSize, argb, emissiveStrength, grav);
    }

    public void emitBurst(float x, float y, float z, int n, float speed, float lifeSeconds, float particleSize,
                          int argb, float emissiveStrength, float grav) {
        spawnBurst(x, y, z, n, speed, lifeSeconds, particleSize, argb, emissiveStrength, grav);
    }

    public static int jitterColor(int argb, float amountPercent) {
        // k scales R, G and B by the same factor around 1 ± amountPercent, so the hue stays put.
        // Results are capped at 255: a channel of 200 with k 1.2 gives 240.
        float k = 1 + ((float) Config.nextRandom() * 2 - 1) * amountPercent;
        return (Math.min(255, (int) (((argb >> 16) & 0xff) * k)) << 16)
             | (Math.min(255, (int) (((argb >> 8) & 0xff) * k)) << 8)
             | Math.min(255, (int) ((argb & 0xff) * k));
    }

    /**
     * Only resets the count. Stale slot data is overwritten by later adds.
     */
    public void clear() {
        count = 0;
    }

    public int getCount() {
        return count;
    }

    public int size() {
        return count;
    }

    // Rock debris (game.debris): chunks thrown by blasts, stomps and strikes; they fall, bounce and
    // draw as small blocks (gravity above zero, not emissive).

    /** Gravity of thrown chunks, metres per second squared. */
    static final float DEBRIS_GRAVITY = 22f;
    /** Colour of rock chunks of no known block. */
    static final int ROCK_COLOR = 0x7A736A;

    private static float rnd() {
        return (float) Config.nextRandom();
    }

    /** The colour of a block id's chunks. */
    private static int chunkColor(int blockId) {
        return blockId > 0 && blockId < TileTypes.mapColor.length && TileTypes.mapColor[blockId] != 0
                ? TileTypes.mapColor[blockId] : ROCK_COLOR;
    }

    /** count chunks of a colour from points within radius of origin, flung away from center at up to speed, plus push. */
    private void throwChunks(Vector3f origin, Vector3f center, float radius, float speed, Vector3f push, int count,
                             int color, float chunkSize, float lifeSeconds) {
        for (int i = 0; i < count; i++) {
            float a = rnd() * 6.2831855f, r = radius * (float) Math.sqrt(rnd());
            float x = origin.x + (float) Math.cos(a) * r, z = origin.z + (float) Math.sin(a) * r, y = origin.y + rnd() * 0.5f;
            float dx = x - center.x, dy = y - center.y + 0.6f * radius + 0.5f, dz = z - center.z;
            float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz) + 1e-4f, v = speed * (0.5f + 0.5f * rnd());
            float vx = dx / len * v, vy = dy / len * v, vz = dz / len * v;
            if (push != null) {
                vx += push.x;
                vy += push.y;
                vz += push.z;
            }
            addParticle(x, y, z, vx, vy, vz, lifeSeconds * (0.7f + 0.6f * rnd()), chunkSize * (0.6f + 0.8f * rnd()),
                    jitterColor(color, 0.15f), 0f, DEBRIS_GRAVITY, 0.3f);
        }
    }

    /** Rock chunks from around origin flung away from center (push adds to every chunk; may be null). */
    public void spawn(Vector3f origin, Vector3f center, float radius, float speed, Vector3f push, int count) {
        throwChunks(origin, center, radius, speed, push, count, ROCK_COLOR, 0.22f, 2.5f);
    }

    /** A stomp's or landing's wave of chunks (spawn under its callers' name). */
    public void shockwave(Vector3f origin, Vector3f center, float radius, float speed, Vector3f push, int count) {
        spawn(origin, center, radius, speed, push, count);
    }

    public void blast(Vector3f origin, Vector3f center, float radius, float speed, Vector3f push, int count) {
        spawn(origin, center, radius, speed, push, count);
    }

    public void burst(Vector3f origin, Vector3f center, float radius, float speed, Vector3f push, int count) {
        spawn(origin, center, radius, speed, push, count);
    }

    public void spawn(Vector3f origin, Vector3f center, float radius, float speed, float pushX, float pushY, float pushZ, int count) {
        spawn(origin, center, radius, speed, new Vector3f(pushX, pushY, pushZ), count);
    }

    /** Chunks from within radius of a point at up to speed, six for every metre of radius. */
    public void spawn(Vector3f at, float radius, float speed) {
        spawn(at, at, radius, speed, null, Math.max(1, Math.round(radius * 6f)));
    }

    /** The chunks of a blast of the given power (its radius in metres). */
    public void spawn(Vector3f at, float power) {
        spawn(at, at, power, power * 3f, null, Math.round(power * 8f));
    }

    /** count chunks from within radius of a point at up to speed, living lifeFrames sixtieths of a second. */
    public void spawn(Vector3f at, float radius, float speed, int lifeFrames, int count) {
        throwChunks(at, at, radius, speed, null, count, ROCK_COLOR, 0.18f, Math.max(1, lifeFrames) / 60f);
    }

    /** One chunk of a block (its id; its colour) of the given size, thrown from a point with a velocity. */
    public void add(float x, float y, float z, float vx, float vy, float vz, float chunkSize, int blockId) {
        addParticle(x, y, z, vx, vy, vz, 2.5f * (0.7f + 0.6f * rnd()), chunkSize, jitterColor(chunkColor(blockId), 0.15f), 0f, DEBRIS_GRAVITY, 0.3f);
    }

    /** count chunks of a block (its id; its colour) of about size metres from a point at up to speed. */
    public void burst(Vector3f at, float size, float speed, int blockId, int count) {
        throwChunks(at, at, size * 0.5f, speed, null, count, chunkColor(blockId), 0.12f + 0.1f * size, 2.5f);
    }

    /** count chunks from within radius of a point, flung at up to three times the radius per second. */
    public void burst(Vector3f at, float radius, int count) {
        throwChunks(at, at, radius, radius * 3f, null, count, ROCK_COLOR, 0.2f, 2.5f);
    }

    /** count chunks of a block (its id) torn up along the line from one point to another, within radius of it, carried by push. */
    public void sweep(Vector3f from, Vector3f to, float radius, int blockId, Vector3f push, int count) {
        Vector3f at = new Vector3f();
        for (int i = 0; i < count; i++) {
            from.lerp(to, rnd(), at);
            throwChunks(at, at, radius, radius * 2f, push, 1, chunkColor(blockId), 0.18f, 2.2f);
        }
    }

    /** A block shattered at a point: its chunks within radius flung at up to speed. */
    public void shatter(Vector3f at, float radius, float speed, int blockId, int count) {
        throwChunks(at, at, radius, speed, null, count, chunkColor(blockId), 0.2f, 2.5f);
    }

    /** Chunks thrown up from a ring of the given radius round a point. */
    public void ring(Vector3f at, float radius, float speed) {
        ring(at, radius, speed, null, Math.round(radius * 6f));
    }

    public void ring(Vector3f at, float radius, float speed, Vector3f push, int count) {
        for (int i = 0; i < count; i++) {
            float a = 6.2831855f * i / Math.max(1, count) + rnd() * 0.3f;
            float cx = (float) Math.cos(a), cz = (float) Math.sin(a), v = speed * (0.6f + 0.4f * rnd());
            addParticle(at.x + cx * radius, at.y + 0.1f, at.z + cz * radius,
                    cx * v * 0.4f + (push != null ? push.x : 0f), v + (push != null ? push.y : 0f), cz * v * 0.4f + (push != null ? push.z : 0f),
                    2f + rnd(), 0.15f + 0.15f * rnd(), jitterColor(ROCK_COLOR, 0.15f), 0f, DEBRIS_GRAVITY, 0.3f);
        }
    }

    /** Turns the chunks within radius of a point round it and lifts them, by amount (metres per second, this frame). */
    public void swirl(Vector3f at, float radius, float amount) {
        for (int i = 0; i < count; i++) {
            if (gravity[i] <= 0f) continue;
            float dx = posX[i] - at.x, dz = posZ[i] - at.z, d = (float) Math.sqrt(dx * dx + dz * dz);
            if (d > radius || d < 1e-3f) continue;
            velX[i] += -dz / d * amount;
            velZ[i] += dx / d * amount;
            velY[i] += amount * 0.5f;
        }
    }

    /** Blackens the chunks within radius of a point by amount (0..1, this frame). */
    public void scorch(Vector3f at, float radius, float amount) {
        float keep = Math.clamp(1f - amount, 0f, 1f);
        for (int i = 0; i < count; i++) {
            float dx = posX[i] - at.x, dy = posY[i] - at.y, dz = posZ[i] - at.z;
            if (dx * dx + dy * dy + dz * dz > radius * radius) continue;
            int c = colour[i];
            colour[i] = (int) ((c >> 16 & 0xFF) * keep) << 16 | (int) ((c >> 8 & 0xFF) * keep) << 8 | (int) ((c & 0xFF) * keep);
        }
    }

    public int count() {
        return count;
    }

    /** A hash of the live particles' places (to 1 cm), for the drivers' same-run checks. */
    public long hash() {
        long h = count;
        for (int i = 0; i < count; i++) {
            h = h * 31 + Math.round(posX[i] * 100f);
            h = h * 31 + Math.round(posY[i] * 100f);
            h = h * 31 + Math.round(posZ[i] * 100f);
        }
        return h;
    }

    /** count hot sparks flying from a point, spread metres per second sideways at most. */
    public void spawnSparks(float x, float y, float z, int count, float spread) {
        spawnBurst(x, y, z, count, 4f + spread, 0.5f, 0.06f, 0xFFC060, 1f, 9f);
    }

    /** Colours of kicked-up dust and of smoke. */
    static final int DUST_COLOR = 0x9C8A72, SMOKE_COLOR = 0x6E6A66;

    /** Forgets every particle, as a scene starts over. */
    public void reset() {
        clear();
    }

    /** A small cloud of dust kicked up at a point: radius in metres, n puffs of six grains. */
    public void puff(Vector3f at, float radius, int n) {
        spawnBurst(at.x, at.y, at.z, n * 6, radius * 2f, 0.8f, 0.25f * radius, DUST_COLOR, 0f, 1f);
    }

    /** Dust at a point (puff under the name the bosses call). */
    public void spawnDust(Vector3f at, float spread, int n) {
        puff(at, spread, n);
    }

    /** A rising puff of smoke at a point, size metres across. */
    public void spawnPuff(Vector3f at, float size) {
        spawnBurst(at.x, at.y, at.z, Math.round(size * 4f), size * 0.8f, 1.6f, 0.35f * size, SMOKE_COLOR, 0f, -0.6f);
    }

    /** Dust and smoke thrown out by a blast of the given power (its radius in metres). */
    public void explosion(Vector3f at, float power) {
        spawnBurst(at.x, at.y, at.z, Math.round(12f * power), power * 3f, 1.2f, 0.3f + 0.05f * power, DUST_COLOR, 0f, 6f);
        spawnPuff(at, power);
    }

    public boolean isEmpty() {
        return count == 0;
    }

    public void update(float dt, World world) {
        for (int i = 0; i < count; i++) {
            life[i] -= dt;
            // Swap-remove: the last particle moves into slot i, and i-- runs the loop on it so it
            // still gets updated this frame. Particle order is not kept.
            if (life[i] <= 0) {
                int last = --count;
                posX[i] = posX[last];
                posY[i] = posY[last];
                posZ[i] = posZ[last];
                velX[i] = velX[last];
                velY[i] = velY[last];
                velZ[i] = velZ[last];
                life[i] = life[last];
                maxLife[i] = maxLife[last];
                size[i] = size[last];
                colour[i] = colour[last];
                emissive[i] = emissive[last];
                gravity[i] = gravity[last];
                drag[i] = drag[last];
                seed[i] = seed[last];
                i--;
                continue;
            }
            // Clamped so a large drag*dt stops motion instead of reversing it. Drag 1.5 at dt
            // 0.016 keeps 97.6% of the velocity.
            float damping = 1.0f - Math.min(1.0f, drag[i] * dt);
            velX[i] *= damping;
            velY[i] *= damping;
            velZ[i] *= damping;
            velY[i] -= gravity[i] * dt;
            float nx = posX[i] + velX[i] * dt;
            float ny = posY[i] + velY[i] * dt;
            float nz = posZ[i] + velZ[i] * dt;
            // Only particles with positive gravity collide. On a hit the position stays where it
            // was for this step.
            if (gravity[i] > 0 && world.isSolid(nx, ny, nz)) {
                // If the vertical move alone is clear, the hit was sideways, so X and Z reverse at
                // 30%. Otherwise it was vertical, so Y bounces at 25% and X/Z lose 40%.
                if (!world.isSolid(posX[i], ny, posZ[i])) {
                    velX[i] *= -0.3f;
                    velZ[i] *= -0.3f;
                } else {
                    velY[i] *= -0.25f;
                    velX[i] *= 0.6f;
                    velZ[i] *= 0.6f;
                }
            } else {
                posX[i] = nx;
                posY[i] = ny;
                posZ[i] = nz;
            }
        }
    }

    public void render(ParticleEmitter emitter, DebrisRenderer debris, Vector3f camera) {
        // seed is 0..65535 after the >>> 16 in addParticle. Density 0.25 gives a threshold of
        // 16384 and keeps about a quarter, and the same particles stay visible from frame to
        // frame.
        int activeThreshold = density >= 1.0f ? 65536 : (int) (density * 65536);
        for (int i = 0; i < count; i++) {
            if (seed[i] >= activeThreshold) continue;
            float t = life[i] / maxLife[i];
            float dx = posX[i] - camera.x;
            float dy = posY[i] - camera.y;
            float dz = posZ[i] - camera.z;
            float distSq = dx * dx + dy * dy + dz * dz;
            int argb = colour[i];
            // Strongly emissive particles draw as flares, streaks or sparks; falling ones as
            // debris; the rest as smoke.
            if (emissive[i] > 0.5f) {
                float speed = (float) Math.sqrt(velX[i] * velX[i] + velY[i] * velY[i] + velZ[i] * velZ[i]);
                float s = size[i] * (0.35f + 0.65f * t);
                // Large emissive particles become flares that grow as they age. Smaller ones are
                // capped at size 0.1.
                if (size[i] > 0.18f) {
                    emitter.addFlare(posX[i], posY[i], posZ[i],
                            size[i] * (0.8f + 0.5f * (1 - t)),
                            argb, 1.0f, seed[i] * 0.01f, (1 - t) * (1 - t) * 0.8f,
                            seed[i]);
                } else {
                    s = Math.min(s, 0.1f);
                    if (speed > 2.5f) {
                        // Dividing by speed gives a streak of length min(1.4, speed*0.03) + size,
                        // so speed 10 with size 0.05 gives 0.35. Alpha t*2.5 only fades in the
                        // last 40% of life.
                        float stretch = (Math.min(1.4f, speed * 0.03f) + size[i]) / speed;
                        emitter.addStreak(posX[i], posY[i], posZ[i],
                                velX[i] * stretch, velY[i] * stretch, velZ[i] * stretch,
                                s * 0.6f, argb, Math.min(1.0f, t * 2.5f));
                    } else {
                        emitter.addSpark(posX[i], posY[i], posZ[i],
                                s * 1.6f, argb, Math.min(1.0f, t * 2.5f), 0.3f);
                    }
                }
            } else if (gravity[i] > 0) {
                // Debris shrinks to nothing over the last third of its life.
                float releaseSize = size[i] * Math.min(1.0f, t * 3.0f);
                // Within 1.2 units of the camera debris fades, reaching zero at 0.25 units, and is
                // skipped once it is tiny.
                if (distSq < 1.2f * 1.2f) {
                    float distance = (float) Math.sqrt(distSq);
                    float fade = Math.clamp(((distance - 0.25f) / 0.95f), 0f, 1f);
                    releaseSize *= fade * fade;
                    if (releaseSize <= 0.005f) continue;
                }
                int particleSeed = seed[i];
                // The offset grows with age at 4 to 11 per second, picked by the seed's low three
                // bits, so neighbouring pieces don't move in step.
                float offset = (maxLife[i] - life[i]) * (4 + (particleSeed & 7));
                debris.addDebris(particleSeed, posX[i], posY[i], posZ[i], releaseSize,
                        offset + particleSeed, offset * 0.7f, argb, 0f);
            } else {
                // Smoke grows as it ages, and only emissive above 0.3 keeps full colour. The fade
                // term rises from 0 at t 0.55 to 1 at death.
                emitter.addSmoke(posX[i], posY[i], posZ[i],
                        size[i] * (1.1f + 1.2f * (1 - t)),
                        emissive[i] > 0.3f ? argb : desaturate(argb), 0.85f,
                        emissive[i], seed[i] * 0.01f, Math.clamp((0.55f - t) / 0.55f, 0f, 1f),
                        seed[i]);
            }
        }
    }

    private static int desaturate(int argb) {
        int r = (argb >> 16) & 0xff, g = (argb >> 8) & 0xff, bVal = argb & 0xff;
        // Luminance uses weights 0.3/0.59/0.11. Each channel keeps 35% of its distance from it,
        // red is lifted 3% and blue lowered 5%, then clamped to 0..255.
        float lum = r * 0.3f + g * 0.59f + bVal * 0.11f;
        float c = 0.35f;
        return (Math.clamp(Math.round(lum * 1.03f + (r - lum) * c), 0, 255) << 16)
             | (Math.clamp(Math.round(lum + (g - lum) * c), 0, 255) << 8)
             | Math.clamp(Math.round(lum * 0.95f + (bVal - lum) * c), 0, 255);
    }

    // The enemy and boss files call the burst and the single particle under each other's names
    /** spawnBurst called as spawn or addParticle (a count and a speed instead of a velocity). */
    public void spawn(float x, float y, float z, int n, float speed, float lifeSeconds, float particleSize,
                      int argb, float emissiveStrength, float grav) {
        spawnBurst(x, y, z, n, speed, lifeSeconds, particleSize, argb, emissiveStrength, grav);
    }

    public void addParticle(float x, float y, float z, int n, float speed, float lifeSeconds, float particleSize,
                            int argb, float emissiveStrength, float grav) {
        spawnBurst(x, y, z, n, speed, lifeSeconds, particleSize, argb, emissiveStrength, grav);
    }

    /** addParticle called as burst (one particle with its velocity). */
    public void burst(float x, float y, float z, float vx, float vy, float vz, float lifeSeconds,
                      float particleSize, int argb, float emissiveStrength, float gravityAccel, float dragAmount) {
        addParticle(x, y, z, vx, vy, vz, lifeSeconds, particleSize, argb, emissiveStrength, gravityAccel, dragAmount);
    }

    /**
     * One coloured piece of a shattered body or wing: size metres, flung with (vx, vy, vz), its colour r, g, b
     * (0..1) times the tint (-1 keeps it), glowing by glow; the seed varies how long it lasts (2 to 3 s).
     */
    public void spawnPiece(float x, float y, float z, float size, float vx, float vy, float vz, int tint,
                           float r, float g, float b, float glow, long seed) {
        int rgb = Math.round(Math.clamp(r, 0f, 1f) * (tint >> 16 & 0xFF)) << 16
                | Math.round(Math.clamp(g, 0f, 1f) * (tint >> 8 & 0xFF)) << 8
                | Math.round(Math.clamp(b, 0f, 1f) * (tint & 0xFF));
        addParticle(x, y, z, vx, vy, vz, 2f + (seed & 0xFF) / 255f, size, rgb, glow, DEBRIS_GRAVITY, 0.3f);
    }

    /**
     * The ground's voxels lifted by a shockwave: chunks of the block (0: rock) thrown up from a ring of radius
     * round a point at speed (0: three times the radius per second); the seed sets how many (12 to 19) and where.
     */
    public void lift(Vector3f at, float radius, float speed, int blockId, long seed) {
        java.util.Random r = new java.util.Random(seed);
        int count = 12 + r.nextInt(8), color = chunkColor(blockId);
        float v = speed > 0f ? speed : radius * 3f;
        for (int i = 0; i < count; i++) {
            float a = r.nextFloat() * 6.2831855f, cx = (float) Math.cos(a), cz = (float) Math.sin(a);
            float up = v * (0.7f + 0.6f * r.nextFloat());
            addParticle(at.x + cx * radius, at.y + 0.1f, at.z + cz * radius, cx * up * 0.3f, up, cz * up * 0.3f,
                    1.5f + r.nextFloat(), 0.2f * (0.6f + 0.8f * r.nextFloat()), jitterColor(color, 0.15f), 0f, DEBRIS_GRAVITY, 0.3f);
        }
    }
}
