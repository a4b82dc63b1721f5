package org.example.cloth;

/**
 * A damped harmonic oscillator as a unit model: the motion of {@code value} towards a target follows a
 * second-order ODE with a specified natural frequency and damping ratio, stepped with coefficients
 * ({@link ExpDecay}) computed for each time step. Variants: {@link QuaternionSpring} for rotations,
 * {@link VectorSpring} for 3D.
 */
public final class Spring {
    private static final float TAU = (float) (2.0 * Math.PI);

    public float value;
    public float velocity;
    /** Natural frequency in Hz: how fast the spring responds. */
    public float frequency;
    /** Damping ratio: 1 = critically damped, <1 overshoot/wobble, >1 sluggish. */
    public float damping;

    private final ExpDecay coefficients = new ExpDecay();

    public Spring(float frequency, float damping) {
        this.frequency = frequency;
        this.damping = damping;
    }

    /** Advances towards {@code target} by {@code dt} and returns the new value. */
    public float step(float target, float dt) {
        // Coefficients are recomputed on every call, so changes to frequency, damping or dt
        // between steps take effect at once.
        coefficients.update(TAU * frequency, damping, dt);
        // The spring works on the offset from the target, so it comes to rest where the offset is
        // zero, and a moving target simply moves that rest point.
        float offset = value - target;
        // This must run before the velocity update, because it reads the old velocity.
        value = target + coefficients.attenuation * offset + coefficients.gradient * velocity;
        velocity = coefficients.curvature * offset + coefficients.falloff * velocity;
        return value;
    }

    /** Teleports the spring to {@code value} with zero velocity (no transition). */
    public void setValue(float value) {
        this.value = value;
        this.velocity = 0;
    }

    /** Adds an impulse to the velocity. */
    public void addImpulse(float impulse) {
        // The impulse is scaled by a factor from the current frequency and damping, so the same
        // kick moves a stiffer or softer spring differently.
        velocity += impulse * ExpDecay.resonanceFactor(TAU * frequency, damping);
    }
}
