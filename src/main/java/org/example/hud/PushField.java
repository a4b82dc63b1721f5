package org.example.hud;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;

/**
 * Short-lived pushes in the world (the puff of a prop burning out and collapsing) that loose props
 * sample as they are knocked over (DebrisSystem).
 */
final class PushField {
    /** Seconds a push stays in the field. */
    static final float LIFETIME = 0.5f;

    private final Game game;
    /** Each push: x, y, z, radius, velocity x, y, z, seconds left. */
    private final List<float[]> pushes = new ArrayList<>();

    PushField(Game game) {
        this.game = game;
    }

    /**
     * A puff at a point: smoke radius metres across, chunks of a block (0: rock) flung from
     * {@code from} at up to speed, and the push velocity acting within radius for a moment.
     */
    void puff(Vector3f at, Vector3f from, float radius, float speed, Vector3f push, int blockId) {
        pushes.add(new float[]{at.x, at.y, at.z, radius, push.x, push.y, push.z, LIFETIME});
        game.particles.spawnPuff(at, radius);
        game.particles.burst(from, radius, speed, blockId, Math.max(1, Math.round(radius * 6f)));
    }

    /**
     * The push at a point (each push within its radius, fading linearly to its edge) into out;
     * true when a push acting there starts at or below the point (it lifts off the ground).
     */
    boolean sample(float x, float y, float z, Vector3f out) {
        out.zero();
        boolean ground = false;
        for (float[] p : pushes) {
            float dx = x - p[0], dy = y - p[1], dz = z - p[2];
            float d = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (d >= p[3]) continue;
            float f = 1f - d / p[3];
            out.add(p[4] * f, p[5] * f, p[6] * f);
            ground |= p[1] <= y;
        }
        return ground;
    }

    void update(float dt) {
        pushes.removeIf(p -> (p[7] -= dt) <= 0f);
    }

    void clear() {
        pushes.clear();
    }
}
