package org.example.cloth;

import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector3f;

/**
 * A damped harmonic oscillator for rotations, the orientation analogue of {@link Spring}: the
 * orientation is pulled towards a target with a specified natural frequency and damping ratio, the
 * displacement handled as a rotation vector per axis.
 */
public final class QuaternionSpring {
    private static final float TAU = (float) (2.0 * Math.PI);

    public final Quaternionf orientation = new Quaternionf();
    /** Angular velocity of the orientation, in world coordinates (rad/s). */
    public final Vector3f angularVelocity = new Vector3f();
    public float frequency;
    public float damping;

    private final ExpDecay coefficients = new ExpDecay();
    private final Quaternionf scratchRotation = new Quaternionf();
    private final Vector3f scratchAxis = new Vector3f();

    public QuaternionSpring(float frequency, float damping) {
        this.frequency = frequency;
        this.damping = damping;
    }

    /**
     * Advances towards {@code target} by {@code dt} and returns the rendered orientation. Hemisphere-
     * consistent: the displacement always takes the shortest arc.
     */
    public Quaternionf step(Quaternionfc target, float dt) {
        // Recomputed each step, as in Spring, so changes to frequency, damping or dt apply at
        // once.
        coefficients.update(TAU * frequency, damping, dt);

        // Displacement as rotation vector, from the target into the rendered orientation (world
        // coordinates): d = log(q · target⁻¹), shortest arc.
        orientation.mul(target.conjugate(scratchRotation), scratchRotation);
        toAxisAngle(scratchRotation, scratchAxis);

        // The old velocity is copied here because angularVelocity.set below overwrites it, and
        // every new displacement must use the old values.
        float dx = scratchAxis.x, dy = scratchAxis.y, dz = scratchAxis.z;
        float vx = angularVelocity.x, vy = angularVelocity.y, vz = angularVelocity.z;
        float attenuation = coefficients.attenuation;
        float gradient = coefficients.gradient;
        float curvature = coefficients.curvature;
        float falloff = coefficients.falloff;

        // This is the same update as Spring.step, per axis, with the target at zero displacement.
        float newDx = attenuation * dx + gradient * vx;
        float newDy = attenuation * dy + gradient * vy;
        float newDz = attenuation * dz + gradient * vz;
        angularVelocity.set(
            curvature * dx + falloff * vx,
            curvature * dy + falloff * vy,
            curvature * dz + falloff * vz);

        // Quaternion of the new displacement times the target, renormalised.
        fromAxisAngle(newDx, newDy, newDz, scratchRotation);
        // The renormalisation stops float rounding from building up over many steps, so the
        // conjugate stays a valid inverse on the next call.
        scratchRotation.mul(target, orientation).normalize();
        return orientation;
    }

    /** Teleports: orientation = target, no motion. */
    public void reset(Quaternionfc target) {
        orientation.set(target);
        angularVelocity.zero();
    }

    /**
     * The rotation vector (axis times angle, radians) of a quaternion, in the hemisphere nearest the
     * identity, so the shortest arc is taken. Robust near zero.
     */
    static Vector3f toAxisAngle(Quaternionf q, Vector3f out) {
        float x = q.x, y = q.y, z = q.z, w = q.w;
        // Without this flip, the angle below could exceed π and the spring would turn the long way
        // round.
        if (w < 0) {
            // q and -q are the same rotation; take the shorter representation.
            x = -x; y = -y; z = -z; w = -w;
        }
        float sinHalf = (float) Math.sqrt(x * x + y * y + z * z);
        if (sinHalf < 1e-6f) {
            // sin(θ/2)/θ ≈ 1/2 here, so twice the vector part is the rotation vector.
            return out.set(2 * x, 2 * y, 2 * z);
        }
        // After the flip w is at least 0, so the half angle is in [0, π/2] and the angle is in [0,
        // π]. Example: 90° about x gives x = w ≈ 0.707, angle = 2·atan2(0.707, 0.707) ≈ 1.571, k ≈
        // 2.22 and out = (1.571, 0, 0).
        float angle = 2f * (float) Math.atan2(sinHalf, w);
        float k = angle / sinHalf;
        return out.set(x * k, y * k, z * k);
    }

    /** The quaternion of a rotation vector (axis times angle, radians). */
    static Quaternionf fromAxisAngle(float rx, float ry, float rz, Quaternionf out) {
        float angle = (float) Math.sqrt(rx * rx + ry * ry + rz * rz);
        if (angle < 1e-7f) {
            // Linear approximation, normalised so a unit quaternion is always returned.
            return out.set(0.5f * rx, 0.5f * ry, 0.5f * rz, 1f).normalize();
        }
        // This holds sin(angle/2)/angle, so multiplying the raw vector by it gives
        // axis·sin(angle/2). Example: (1.571, 0, 0) gives x ≈ 0.707 and w ≈ 0.707.
        float sinHalf = (float) Math.sin(0.5f * angle) / angle;
        return out.set(sinHalf * rx, sinHalf * ry, sinHalf * rz,
            (float) Math.cos(0.5f * angle));
    }
}
