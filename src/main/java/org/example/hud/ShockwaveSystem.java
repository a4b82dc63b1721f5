package org.example.hud;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;

/**
 * Ground shockwaves: rings that sweep out from blasts, slams and landings over a short life. A
 * wave that carries damage counts as a live blast front: it covers the ground its ring passes
 * over, and blocks a lunge through it by anyone but the player who set it off.
 */
final class ShockwaveSystem {
    /** Seconds a wave lives, its ring's thickness as a share of its radius, the colour of a plain and a hot wave. */
    static final float LIFE = 0.6f, BAND = 0.35f;
    static final int COLOR = 0xD8CFC0, HOT_COLOR = 0xFFB060;

    private final Game game;
    /** Waves: x, y, z, age, radius, damage, kind, owner, life, start radius. */
    private final List<float[]> waves = new ArrayList<>();
    /** Waves are spawned and drawn (some skills leave them out when it is off). */
    boolean enabled = true;

    ShockwaveSystem(Game game) {
        this.game = game;
    }

    /** A plain wave of the given radius. */
    void spawn(Vector3f at, float radius) {
        spawn(at, radius, 0);
    }

    /** A wave of a kind (0 dust, 1 and up hotter ones). */
    void spawn(Vector3f at, float radius, int kind) {
        add(at, radius, 0f, kind);
    }

    /** A blast front of the given reach carrying damage. */
    void spawn(Vector3f at, float radius, float damage) {
        add(at, radius, damage, damage > 0f ? 1 : 0);
    }

    /** A slam's ring: it spreads from radius out to reach over life seconds, a hot one above strength 2. */
    void spawn(Vector3f at, float radius, float strength, float life, float reach) {
        add(at, reach, 0f, strength > 2f ? 1 : 0, life, radius);
    }

    /** The slam's dust: a plain ring out to reach over life, and chunks thrown height high along it, as many as the seed picks. */
    void spawn(Vector3f at, float height, float life, float reach, long seed) {
        add(at, reach, 0f, 0, life, 0f);
        if (enabled) game.particles.spawn(at, reach * 0.5f, height * 5f, 1, 8 + (int) Math.floorMod(seed, 8L));
    }

    /** A short hot flash of a ring round a point, strength 1 three metres wide. */
    void pulse(Vector3f at, float strength) {
        add(at, 3f * strength, 0f, 1, 0.25f, 0f);
    }

    private void add(Vector3f at, float radius, float damage, int kind) {
        add(at, radius, damage, kind, LIFE, 0f);
    }

    private void add(Vector3f at, float radius, float damage, int kind, float life, float start) {
        if (!enabled || radius <= 0f) return;
        waves.add(new float[]{at.x, at.y, at.z, 0f, radius, damage, kind, game.attackerId, life, start});
    }

    /** Chunks thrown from a line between two points (the debris of a wave). */
    void burst(Vector3f from, Vector3f to, float spread, float speed, Vector3f push, int count) {
        if (enabled) game.particles.spawn(from, to, spread, speed, push, count);
    }

    /** A ring of count chunks round a landing. */
    void ring(Vector3f at, float radius, int count) {
        spawn(at, radius);
        if (enabled) game.particles.spawn(at, radius, 6f, 1, count);
    }

    /** The radius a wave's front has reached. */
    private static float front(float[] w) {
        return w[9] + (w[4] - w[9]) * Math.min(1f, w[3] / w[8] * 1.6f);
    }

    /** A damaging wave's ring is passing over the point. */
    boolean covers(Vector3f point) {
        for (float[] w : waves) {
            if (w[5] <= 0f) continue;
            float d = point.distance(w[0], w[1], w[2]), r = front(w);
            if (Math.abs(d - r) < Math.max(0.8f, w[4] * BAND)) return true;
        }
        return false;
    }

    /** A damaging wave set off by someone other than attacker covers the point. */
    boolean blocks(int attacker, Vector3f point) {
        for (float[] w : waves) {
            if (w[5] <= 0f || (int) w[7] == attacker) continue;
            float d = point.distance(w[0], w[1], w[2]), r = front(w);
            if (Math.abs(d - r) < Math.max(0.8f, w[4] * BAND)) return true;
        }
        return false;
    }

    void update(float dt) {
        for (float[] w : waves) w[3] += dt;
        waves.removeIf(w -> w[3] >= w[8]);
    }

    /** Queues the rings, fading as they spread. */
    void render() {
        if (!enabled) return;
        for (float[] w : waves) {
            float r = front(w), fade = 1f - w[3] / w[8];
            game.particleEmitter.addRing(w[0], w[1] + 0.1f, w[2], Math.max(0f, r - w[4] * BAND), r, 0f, 0.25f,
                    w[6] > 0 ? HOT_COLOR : COLOR, 0.7f * fade, (int) w[6]);
        }
    }

    void reset() {
        waves.clear();
    }
}
