package org.example.render;

import org.joml.Vector3f;

/**
 * Camera-facing particle sprites. add() starts a moving particle that update() ages; the other
 * calls queue a sprite for the next draw only. draw() sorts nothing: smoke is blended first, then
 * glows, sparks, flames and streaks are added as light.
 */
public final class ParticleEmitter {
    private final int capacity;
    // x, y, z, vx, vy, vz, gravity, size, life, age, r, g, b, alpha, rotation, fadeIn
    private static final int P = 16;
    private final float[] live;
    private int liveCount;
    private final ShapeBatch smoke = new ShapeBatch(), light = new ShapeBatch();

    public ParticleEmitter(int capacity) {
        this.capacity = capacity;
        this.live = new float[capacity * P];
    }

    public ParticleEmitter() {
        this(2048);
    }

    /** Starts a particle at (x, y, z) moving at (vx, vy, vz), pulled down by gravity, living life seconds, fading in over fadeIn seconds. */
    public void add(float x, float y, float z, float vx, float vy, float vz, float gravity, float size, float life, int color, float alpha, float rotation, float fadeIn) {
        if (liveCount == capacity || life <= 0f) return;
        float[] v = {x, y, z, vx, vy, vz, gravity, size, life, 0f, (color >> 16 & 255) / 255f, (color >> 8 & 255) / 255f, (color & 255) / 255f, alpha, rotation, fadeIn};
        System.arraycopy(v, 0, live, liveCount++ * P, P);
    }

    public void add(float x, float y, float z, float vx, float vy, float vz, float gravity, float size, float life, int color, float alpha, float rotation) {
        add(x, y, z, vx, vy, vz, gravity, size, life, color, alpha, rotation, 0f);
    }

    public void update(float dt) {
        for (int i = 0; i < liveCount; i++) {
            int o = i * P;
            live[o + 9] += dt;
            if (live[o + 9] >= live[o + 8]) {
                System.arraycopy(live, --liveCount * P, live, o, P);
                i--;
                continue;
            }
            live[o + 4] -= live[o + 6] * dt;
            live[o] += live[o + 3] * dt;
            live[o + 1] += live[o + 4] * dt;
            live[o + 2] += live[o + 5] * dt;
        }
    }

    public void clear() {
        liveCount = 0;
    }

    public int size() {
        return liveCount;
    }

    private void sprite(ShapeBatch batch, float x, float y, float z, float width, float height, float rotation, int color, float alpha, float mode) {
        if (alpha <= 0f || width <= 0f) return;
        float[] ru = Camera.rightUp();
        float c = (float) Math.cos(rotation), s = (float) Math.sin(rotation);
        // Right and up turned by rotation in the view plane.
        float rx = (ru[0] * c + ru[3] * s) * width / 2, ry = (ru[1] * c + ru[4] * s) * width / 2, rz = (ru[2] * c + ru[5] * s) * width / 2;
        float ux = (ru[3] * c - ru[0] * s) * height / 2, uy = (ru[4] * c - ru[1] * s) * height / 2, uz = (ru[5] * c - ru[2] * s) * height / 2;
        batch.quad(new float[]{x - rx - ux, y - ry - uy, z - rz - uz, x + rx - ux, y + ry - uy, z + rz - uz,
                x + rx + ux, y + ry + uy, z + rz + uz, x - rx + ux, y - ry + uy, z - rz + uz},
                (color >> 16 & 255) / 255f, (color >> 8 & 255) / 255f, (color & 255) / 255f, Math.min(1f, alpha), mode);
    }

    /** A soft glow of diameter size; extra is the strength of its bright core. */
    public void glow(float x, float y, float z, float size, int color, float alpha, float extra) {
        sprite(light, x, y, z, size, size, 0f, color, alpha, 1f);
        if (extra > 0f) sprite(light, x, y, z, size * 0.35f, size * 0.35f, 0f, 0xFFFFFF, alpha * Math.min(1f, extra), 1f);
    }

    public void addGlow(float x, float y, float z, float size, int color, float alpha, float extra) {
        glow(x, y, z, size, color, alpha, extra);
    }

    public void drawGlow(float x, float y, float z, float size, int color, float alpha, float extra) {
        glow(x, y, z, size, color, alpha, extra);
    }

    public void addHalo(float x, float y, float z, float size, int color, float alpha, float extra) {
        sprite(light, x, y, z, size, size, 0f, color, alpha * 0.6f, 1f);
    }

    public void drawGlow(float x, float y, float z, float size, int color, float alpha, float spin, float fade, int layer) {
        sprite(light, x, y, z, size, size, spin, color, alpha * fade, 1f);
    }

    public void drawSoft(float x, float y, float z, float size, int color, float alpha, float glow, float spin, float fade, int layer) {
        sprite(glow > 0f ? light : smoke, x, y, z, size, size, spin, color, alpha * fade, 1f);
    }

    public void addSpark(float x, float y, float z, float size, int color, float alpha, float extra) {
        sprite(light, x, y, z, size, size, 0f, color, alpha, 2f);
    }

    public void addSmoke(float x, float y, float z, float size, int color, float alpha, float rotation, float rise, float fade, int layer) {
        sprite(smoke, x, y + rise, z, size, size, rotation, color, alpha * fade, 1f);
    }

    public void addSmoke(float x, float y, float z, float size, int color, float alpha, float rise) {
        sprite(smoke, x, y + rise, z, size, size, 0f, color, alpha, 1f);
    }

    public void addFlare(float x, float y, float z, float size, int color, float alpha, float rotation, float fade, int layer) {
        sprite(light, x, y, z, size, size, rotation, color, alpha * fade, 1f);
        sprite(light, x, y, z, size * 2.5f, size * 0.2f, rotation, color, alpha * fade * 0.6f, 1f);
    }

    public void addFlare(float x, float y, float z, float size, float core, int color, float alpha, float extra) {
        sprite(light, x, y, z, size, size, 0f, color, alpha, 1f);
        sprite(light, x, y, z, size * core * 2f, size * core * 2f, 0f, 0xFFFFFF, alpha, 1f);
    }

    /** A ring growing from radius r0 to r1 (shown at r1), thickness wide; as a halo of that size. */
    public void addRing(float x, float y, float z, float r0, float r1, float rotation, float thickness, int color, float alpha, int seed) {
        sprite(light, x, y, z, (r1 + thickness) * 2, (r1 + thickness) * 2, rotation, color, alpha * 0.5f, 1f);
    }

    /** A flame tongue width wide and height tall, its tip swayed by (swayX, swayZ). */
    public void drawFlame(float x, float y, float z, float width, float height, float swayX, float swayZ, int color, float alpha, float seed) {
        sprite(light, x + swayX * 0.3f, y + height / 2, z + swayZ * 0.3f, width, height, swayX * 0.2f, color, alpha, 1f);
    }

    /** A streak from (x, y, z) back along (dx, dy, dz). */
    public void streak(float x, float y, float z, float dx, float dy, float dz, float width, int color, float alpha) {
        light.beam(x, y, z, x - dx, y - dy, z - dz, width, (color >> 16 & 255) / 255f, (color >> 8 & 255) / 255f, (color & 255) / 255f, Math.min(1f, alpha));
    }

    public void addStreak(float x, float y, float z, float dx, float dy, float dz, float width, int color, float alpha) {
        streak(x, y, z, dx, dy, dz, width, color, alpha);
    }

    /** A glow of size now, or a still particle living life seconds when life is above 0. */
    public void emit(float x, float y, float z, float size, int color, float alpha, float life) {
        if (life > 0f) add(x, y, z, 0f, 0f, 0f, 0f, size, life, color, alpha, 0f);
        else glow(x, y, z, size, color, alpha, 0f);
    }

    /** count glows spaced evenly from (x1, y1, z1) to (x2, y2, z2). */
    public void emitTrail(float x1, float y1, float z1, float x2, float y2, float z2, float size, int color, int count) {
        for (int i = 0; i < count; i++) {
            float t = count == 1 ? 0f : i / (float) (count - 1);
            glow(x1 + (x2 - x1) * t, y1 + (y2 - y1) * t, z1 + (z2 - z1) * t, size, color, 0.8f, 0f);
        }
    }

    /** Draws the live particles and the queued sprites through Camera.viewProj; the queued ones are then gone. */
    public void draw(Vector3f eye) {
        // The quality governor (ParticleFader) fades the live particles crowding the view: each as a burst
        // (tag 0) of its position, size (at 3) and alpha (at 7).
        float[] shown = new float[liveCount * 13];
        for (int i = 0; i < liveCount; i++) {
            int o = i * P, f = i * 13;
            float age = live[o + 9], life = live[o + 8];
            System.arraycopy(live, o, shown, f, 3);
            shown[f + 3] = live[o + 7];
            shown[f + 7] = live[o + 13] * (1f - age / life) * (live[o + 15] > 0f ? Math.min(1f, age / live[o + 15]) : 1f);
        }
        ParticleFader.fadeParticles(shown, liveCount, 13);
        for (int i = 0; i < liveCount; i++) {
            int o = i * P, f = i * 13;
            int color = Math.round(live[o + 10] * 255) << 16 | Math.round(live[o + 11] * 255) << 8 | Math.round(live[o + 12] * 255);
            sprite(light, live[o], live[o + 1], live[o + 2], shown[f + 3], shown[f + 3], live[o + 14], color, shown[f + 7], 1f);
        }
        smoke.flush(false);
        light.flush(true);
    }

    // The flame and streak sprites of a portal meteor.

    /** A flame glow whose size flickers by flicker (a share of size) as phase turns; seed sets its own flicker rate. */
    public void emitFlame(float x, float y, float z, float size, int color, float alpha, float phase, float flicker, float seed) {
        glow(x, y, z, size * (1f + flicker * (float) Math.sin(phase * (5f + seed % 3f))), color, alpha, 0f);
    }

    /** A streak of length size from (x, y, z) back along the velocity (vx, vy, vz); seed varies its width. */
    public void emitStreak(float x, float y, float z, float vx, float vy, float vz, float size, int color, float alpha, float seed) {
        float speed = (float) Math.sqrt(vx * vx + vy * vy + vz * vz);
        if (!(speed > 1e-4f)) return;
        float k = size / speed;
        streak(x, y, z, vx * k, vy * k, vz * k, size * (0.1f + 0.05f * (float) Math.abs(Math.sin(seed))), color, alpha);
    }

    // The arrival cutscene's cloud burst
    /** A burst of cloud puffs within radius of a point, flying outward at up to speed: one puff per metre of radius. */
    public void scatter(float x, float y, float z, float radius, float speed) {
        java.util.concurrent.ThreadLocalRandom rng = java.util.concurrent.ThreadLocalRandom.current();
        for (int i = 0, n = Math.max(1, (int) radius); i < n; i++) {
            float dx = rng.nextFloat() * 2f - 1f, dy = rng.nextFloat() - 0.5f, dz = rng.nextFloat() * 2f - 1f;
            float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz) + 1e-4f, r = radius * rng.nextFloat() / len, v = speed * (0.3f + 0.7f * rng.nextFloat()) / len;
            add(x + dx * r, y + dy * r, z + dz * r, dx * v, dy * v, dz * v, 0f, 8f + rng.nextFloat() * 8f, 1.2f + rng.nextFloat(), 0xF2EEF4, 0.35f, rng.nextFloat() * 6.2831855f);
        }
    }
}
