package org.example.hud;

import org.example.cloth.GaitController;
import org.example.cloth.SurfaceProbe;

/**
 * Per-enemy draw state kept between frames: the body offsets and bob that the creature renderer
 * adds to the enemy's position, its animation clock and the legs of a walking body. Made on first
 * draw for the enemy's type; {@link #update} advances it once per drawn frame.
 */
public final class RenderState {

    /** Beyond this distance from the camera the legs are posed from the clock, not stepped by the gait. */
    static final float GAIT_RANGE = 60f;
    private static final float TWO_PI = (float) (Math.PI * 2);

    public final Enemy.Type type;
    public float bob;
    public float offX, offY, offZ;
    public float offsetX, offsetY;
    /** The legs of a walking enemy (null for one without legs) and its body's motion: height, pitch and roll (radians), speed (m/s). */
    public GaitController gait;
    public float bodyY, pitch, roll, speed;
    /** Standing still, or slowing hard. */
    public boolean stopped, braking;
    /** Seconds of animation, the smoothed speed (m/s) and the step cycle (0..1). */
    public float time, velocity, cycle;
    /** Flung or held (limbs flail) and off the ground. */
    public boolean ragdoll, airborne;
    /** Bit i is set in the frame leg i touched down. */
    public int landedFeet;
    /** Stretch of the body along x, y and z and its forward lean (radians), as a thrown body flies; 1, 1, 1, 0 at rest. */
    public float stretchX = 1f, stretchY = 1f, stretchZ = 1f, lean;
    private float lastYaw;
    private boolean started;
    private final boolean[] planted = new boolean[2];

    /**
     * Where a body's legs sit, in its model units: the hip's side offset and height, the foot's side
     * and forward offset under it, and the upper and lower bone lengths.
     */
    public record Proportions(float spreadX, float spreadY, float armX, float armY, float upperLength, float lowerLength) {
    }

    public RenderState(Enemy.Type type) {
        this.type = type;
    }

    /** Leg layout of a type: hips a third of the way down the body, bones long enough to reach the ground with a bend. */
    public static Proportions proportions(Enemy.Type type) {
        float h = type.halfHeight;
        float spread = Math.max(0.12f, type.radius * 0.3f);
        return new Proportions(spread, -h * 0.35f, spread * 1.1f, 0f, h * 0.36f, h * 0.36f);
    }

    /** Advances the clock, the speeds and tilts and the gait of e by dt; probe finds the ground the feet stand on. */
    public void update(Enemy e, int frame, float dt, float now, SurfaceProbe probe, float distance) {
        if (!started) {
            lastYaw = e.yaw;
            time = e.phase;
            started = true;
        }
        time += dt;
        float previous = velocity;
        speed = (float) Math.hypot(e.velocity.x, e.velocity.z);
        velocity += (speed - velocity) * Math.min(1f, dt * 6f);
        stopped = speed < 0.2f;
        braking = dt > 0f && (previous - velocity) / dt > 6f;
        ragdoll = e.thrown || e.grabbed;
        airborne = type.ground && e.airborne;
        float turn = dt > 0f ? (float) Math.IEEEremainder(e.yaw - lastYaw, TWO_PI) / dt : 0f;
        lastYaw = e.yaw;
        landedFeet = 0;
        float steps = 0.8f + speed * 0.12f;
        if (type.ground && probe != null && distance < GAIT_RANGE && !ragdoll && !airborne) {
            Proportions p = proportions(type);
            if (gait == null) {
                gait = new GaitController(GaitController.GaitPattern.BIPED);
                for (int i = 0; i < 2; i++) {
                    float side = i == 0 ? -1f : 1f;
                    gait.legs[i].hipOffset.set(side * p.spreadX(), p.spreadY(), 0f);
                    gait.legs[i].footOffset.set(side * p.armX(), 0f, p.armY());
                    gait.legs[i].reach = p.upperLength() + p.lowerLength();
                }
                gait.probeDepth = type.halfHeight + 1.5f;
                gait.placeFeet(probe, e.position, e.yaw);
                planted[0] = planted[1] = true;
            } else if (gait.halted) {
                gait.settleFeet(probe, e.position, e.yaw);
            }
            gait.strideLength = steps;
            gait.update(dt, probe, e.position, e.yaw, e.velocity, turn);
            for (int i = 0; i < 2; i++) {
                if (gait.legs[i].planted && !planted[i]) landedFeet |= 1 << i;
                planted[i] = gait.legs[i].planted;
            }
            cycle = gait.walking ? gait.phase : cycle;
        } else {
            if (gait != null && !gait.halted) gait.halt();
            if (!stopped) cycle = (cycle + dt * steps) % 1f;
        }
        float pace = Math.min(1f, speed / Math.max(1f, type.speed));
        // Fliers hover and wobble; walkers rise on each of the two steps of a cycle.
        bob = type.ground ? 0f : (float) Math.sin(time * 2.5f) * 0.15f;
        offY = type.ground ? Math.abs((float) Math.sin(cycle * TWO_PI)) * 0.05f * pace : (float) Math.sin(time * 1.7f) * 0.12f;
        bodyY = e.position.y + offY;
        // Lean into speed changes and turns.
        float accel = dt > 0f ? (velocity - previous) / dt : 0f;
        pitch += (Math.clamp(accel * 0.02f + pace * 0.08f, -0.25f, 0.25f) - pitch) * Math.min(1f, dt * 8f);
        roll += (Math.clamp(turn * speed * -0.01f, -0.3f, 0.3f) - roll) * Math.min(1f, dt * 8f);
        offsetX = pitch;
        offsetY = roll;
    }

    /** The heading of a searching flier: it sweeps from side to side around its yaw. */
    public float swing(Enemy e) {
        return e.yaw + (float) Math.sin(time * 2.2f) * 0.6f;
    }

    /** The nod of a searching flier, in step with its sweep. */
    public float swingOffset() {
        return (float) Math.sin(time * 4.4f) * 0.15f;
    }
}
