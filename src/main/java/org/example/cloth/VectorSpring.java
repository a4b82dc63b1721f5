package org.example.cloth;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * A damped harmonic oscillator in 3D, one {@link Spring} per axis by the linearity of the
 * equations: the position is pulled towards a target with a fixed natural frequency and damping
 * ratio, stepped with coefficients from {@link ExpDecay}. Feed it a new target each frame and the
 * position trails it, overshooting and settling; {@link #reset} jumps straight onto a target.
 */
public final class VectorSpring {
    private static final float TAU = (float) (2.0 * Math.PI);

    public final Vector3f position = new Vector3f();
    public final Vector3f velocity = new Vector3f();
    /** Natural frequency in Hz: how stiff/fast the follow-up is. */
    public float frequency;
    /** Damping ratio: 1 = barely overshoots, <1 swings and springs back, >1 comes in sluggish. */
    public float damping;

    private final ExpDecay coefficients = new ExpDecay();

    public VectorSpring(float frequency, float damping) {
        this.frequency = frequency;
        this.damping = damping;
    }

    /** Advances towards {@code target} by {@code dt} seconds, returning the new position. */
    public Vector3f step(Vector3fc target, float dt) {
        // Only the coordinates are read from target, so it can be any Vector3fc, including
        // position itself.
        return stepXyz(target.x(), target.y(), target.z(), dt);
    }

    /** As {@link #step(Vector3fc, float)}, but for bare target coordinates: no allocation needed. */
    public Vector3f stepXyz(float targetX, float targetY, float targetZ, float dt) {
        // Recomputed every call, so changes to frequency, damping or dt between steps apply at
        // once.
        coefficients.update(TAU * frequency, damping, dt);
        // Offsets are taken before position is overwritten; both updates below need the old
        // offset.
        float offsetX = position.x - targetX, offsetY = position.y - targetY, offsetZ = position.z - targetZ;
        float a = coefficients.attenuation, g = coefficients.gradient, c = coefficients.curvature, f = coefficients.falloff;
        position.set(
            targetX + a * offsetX + g * velocity.x,
            targetY + a * offsetY + g * velocity.y,
            targetZ + a * offsetZ + g * velocity.z);
        // This must run after position.set, because the position update reads the old velocity
        // components.
        velocity.set(
            c * offsetX + f * velocity.x,
            c * offsetY + f * velocity.y,
            c * offsetZ + f * velocity.z);
        // The returned vector is the spring's own field, not a copy: changing it changes the
        // spring's state.
        return position;
    }

    /** Teleports straight onto the target, at rest. */
    public void reset(Vector3fc target) {
        position.set(target);
        velocity.zero();
    }

    /** Kicks the spring's velocity in the world direction ({@code ix}, {@code iy}, {@code iz}). */
    public void addImpulse(float ix, float iy, float iz) {
        // The same scale factor applies to all three axes, so the kick keeps the direction (ix,
        // iy, iz).
        float kick = ExpDecay.resonanceFactor(TAU * frequency, damping);
        velocity.add(ix * kick, iy * kick, iz * kick);
    }
}
