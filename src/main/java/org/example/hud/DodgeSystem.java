package org.example.hud;

import java.util.HashMap;
import java.util.Map;

import org.example.render.ParticleEmitter;
import org.joml.Vector3f;

/**
 * Sidesteps of the spectacle: a player's short, timed dash along a direction (started by the
 * spectacle's patrol action). The local player's dash pushes its body and lights the hand glow
 * and haze the spectacle overlay draws; every dash leaves a warm streak behind its owner.
 */
final class DodgeSystem {
    /** Seconds a sidestep lasts, and the distance a full-power one covers. */
    static final float DURATION = 0.35f, DISTANCE = 4.0f;
    /** The glow's fall per second once the sidestep is over. */
    static final float FADE = 3.0f;

    private final Game game;
    /** Sidesteps under way, by owner: origin x, y, z, direction x, z, seconds left, power. */
    private final Map<Integer, float[]> dodges = new HashMap<>();
    /** The local player's glow, 0..1. */
    private float glow;

    DodgeSystem(Game game) {
        this.game = game;
    }

    void reset() {
        dodges.clear();
        glow = 0f;
    }

    /** Starts a sidestep of owner from origin along dir (flattened); param is its power, 0..1. */
    void update(int owner, Vector3f origin, Vector3f dir, float param) {
        Vector3f flat = new Vector3f(dir.x, 0f, dir.z);
        float power = Math.clamp(param, 0f, 1f);
        if (flat.lengthSquared() < 1e-6f || power <= 0f) return;
        flat.normalize();
        dodges.put(owner, new float[]{origin.x, origin.y, origin.z, flat.x, flat.z, DURATION, power});
    }

    /** Runs the sidesteps: the local player's moves its body at the dash speed. */
    void tick(float dt) {
        int local = game.localPlayerId();
        dodges.entrySet().removeIf(entry -> {
            float[] d = entry.getValue();
            d[5] -= dt;
            if (d[5] <= 0f) return true;
            if (entry.getKey() == local) {
                float speed = DISTANCE * d[6] / DURATION;
                game.player.velocity.x = d[3] * speed;
                game.player.velocity.z = d[4] * speed;
            }
            return false;
        });
    }

    /** The glow follows the local sidestep, then fades. */
    void lateTick(float dt) {
        float[] d = dodges.get(game.localPlayerId());
        float target = d == null ? 0f : d[6] * d[5] / DURATION;
        glow = Math.max(target, glow - FADE * dt);
    }

    /** The local player's glow, 0..1. */
    float strength() {
        return glow;
    }

    /** The local player is in a sidestep. */
    boolean isDodging() {
        return dodges.containsKey(game.localPlayerId());
    }

    /** The capes' flare, as a speed factor: 1 at rest, up to 2 at the start of a full sidestep. */
    float getCapeAmount() {
        return 1f + glow;
    }

    /** Draws every sidestep's streak, from where it started to where it has reached, into the particles. */
    void setSource(ParticleEmitter particles) {
        for (float[] d : dodges.values()) {
            float t = 1f - d[5] / DURATION, reach = DISTANCE * d[6] * t;
            particles.addStreak(d[0] + d[3] * reach, d[1] + 1f, d[2] + d[4] * reach, d[3] * reach, 0f, d[4] * reach, 0.25f, 0xFFD890, 0.5f * (1f - t));
        }
    }
}
