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
    /** Waves: x, y, z, age, radius, damage, kind, owner. */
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

    private void add(Vector3f at, float radius, float damage, int kind) {
        if (!enabled || radius <= 0f) return;
        waves.add(new float[]{at.x, at.y, at.z, 0f, radius, damage, kind, game.attackerId});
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
        return w[4] * Math.min(1f, w[3] / LIFE * 1.6f);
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
        waves.removeIf(w -> w[3] >= LIFE);
    }

    /** Queues the rings, fading as they spread. */
    void render() {
        if (!enabled) return;
        for (float[] w : waves) {
            float r = front(w), fade = 1f - w[3] / LIFE;
            game.particleEmitter.addRing(w[0], w[1] + 0.1f, w[2], Math.max(0f, r - w[4] * BAND), r, 0f, 0.25f,
                    w[6] > 0 ? HOT_COLOR : COLOR, 0.7f * fade, (int) w[6]);
        }
    }

    void reset() {
        waves.clear();
    }
}
