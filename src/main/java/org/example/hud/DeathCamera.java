package org.example.hud;

import java.util.Random;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Death camera: on death the camera is launched from the head, tumbles with
 * ragdoll physics until it settles on the ground, then smoothly dollies up and
 * back into a spectator overview of where it died.
 */
final class DeathCamera
{
    private final Game game;
    private final Random random = new Random();

    boolean active;
    float age;

    /** Spawn-in progress when < 0.5 s; < 0 = the corpse is still tumbling. */
    float spawnTimer = -1f;

    private float restTime;

    final Vector3f position = new Vector3f();
    final Vector3f velocity = new Vector3f();
    final Vector3f angularVelocity = new Vector3f();
    final Quaternionf orientation = new Quaternionf();

    /** Camera angles at the moment of death and their smoothed followers. */
    private float yaw;
    private float pitch;
    private float smoothYaw;
    private float smoothPitch;
    private float smoothRoll;

    private final Vector3f cameraPos = new Vector3f();

    static final float COLLISION_MARGIN = 0.35f;
    static final float GRAVITY = 24f;

    static final float MAX_AGE = 3.2f;

    static final float FADE_DURATION = 1.1f;

    DeathCamera(Game game)
    {
        this.game = game;
    }

    /**
     * Launches the death camera from the victim's head away from the killing blow.
     *
     * @param pos      Position the camera detaches from.
     * @param vel      Initial velocity.
     * @param from     Where the killing blow came from; null uses the view direction.
     * @param yaw      Camera yaw at the moment of death.
     * @param pitch    Camera pitch at the moment of death.
     * @param seed     Seed for the random tumble.
     */
    void spawn(Vector3f pos, Vector3f vel, Vector3f from, float yaw, float pitch, long seed)
    {
        // Reseeding per death makes the tumble repeat exactly for the same seed.
        random.setSeed(seed);

        active = true;
        age = 0f;
        spawnTimer = -1f;
        restTime = 0f;

        // Detach slightly below the given position
        position.set(pos).add(0f, -0.6f, 0f);
        velocity.set(vel);

        // Launch roughly opposite the killing shot, plus upward hop
        Vector3f away = new Vector3f();
        if (from != null)
        {
            // Only the horizontal part of the offset from the blow is kept, so the launch push
            // never points into the ground or the sky.
            away.set(position).sub(from).setComponent(1, 0f);
        }
        // Falls back when no source is given or the blow came from straight above or below; this
        // vector is the reverse of the yaw's forward direction, so the camera flies backward.
        if (away.lengthSquared() < 1e-4f)
        {
            away.set((float) Math.sin(yaw), 0f, (float) -Math.cos(yaw)).negate();
        }
        away.normalize();

        // Adds a 5.5 push away plus a 6.5 upward hop, then caps total speed at 26.
        velocity.fma(5.5f, away).add(0f, 6.5f, 0f);
        if (velocity.length() > 26f)
        {
            velocity.normalize(26f);
        }

        // Tumble about the horizontal axis perpendicular to the launch direction
        Vector3f side = new Vector3f(0f, 1f, 0f).cross(away);

        if (side.lengthSquared() < 1e-4f)
        {
            side.set(1f, 0f, 0f);
        }
        side.normalize();

        // Spin in [4.5, 7.5) rad/s about the side axis, plus jitter of up to ±1, ±1.5 and ±1 on x,
        // y and z.
        float kick = 4.5f + random.nextFloat() * 3f;
        angularVelocity.set(side).mul(-kick).add((random.nextFloat() - 0.5f) * 2f, (random.nextFloat() - 0.5f) * 3f, (random.nextFloat() - 0.5f) * 2f);

        orientation.identity();

        // Start the camera from the given angles
        smoothYaw = yaw;
        this.yaw = yaw;
        smoothPitch = pitch;
        this.pitch = pitch;
        smoothRoll = 0f;

        // Lift the detach point out of solid blocks
        liftOutOfBlocks(pos);
    }

    private void liftOutOfBlocks(Vector3f pos)
    {
        // At most 12 steps of 0.25, so the point rises by no more than 3 units.
        for (int i = 0; i < 12 && game.world.isSolid(position.x, position.y, position.z); i++)
        {
            position.y += 0.25f;
        }
    }

    void deactivate()
    {
        active = false;
    }

    /** Ends the tumble early and starts the camera wind-down. */
    void settle()
    {
        // Only a tumbling corpse gets the timer. 1.5 puts both the overlay fade and the camera
        // move-out at their end, so the camera cuts straight to the overview.
        if (spawnTimer < 0f)
        {
            spawnTimer = 1.5f;
        }
        velocity.zero();
        angularVelocity.zero();
    }

    /** 0..1 fade-in for the death overlay; held at 0 while the corpse tumbles. */
    float getSpawnFade()
    {
        if (!active)
        {
            return 1f;
        }
        // Example: 0.25 s after settling gives a fade of 0.5.
        return spawnTimer < 0f ? 0f : Math.min(1f, spawnTimer / 0.5f);
    }

    /** Ragdoll tick: gravity, per-axis collision, tumble damping, player follow. */
    void tick(float dt)
    {
        if (!active)
        {
            return;
        }
        if (game.state != Game.GameState.DEAD)
        {
            active = false;
            return;
        }

        // A long frame advances the ragdoll by at most 0.05 s, which keeps each move small next to
        // the collision probe.
        float step = Math.min(dt, 0.05f);
        age += step;

        if (spawnTimer >= 0f)
        {
            spawnTimer += step;
            // Once settled, physics and the player follow stop; only the timer advances.
            return;                                      // hold the settled pose
        }

        velocity.y -= GRAVITY * step;

        boolean grounded = false;

        // Axes move one at a time in x, y, z order. Each probe looks COLLISION_MARGIN ahead in the
        // direction of motion and uses the axes already moved.
        for (int axis = 0; axis < 3; axis++)
        {
            float delta = velocity.get(axis) * step;

            if (delta == 0f)
            {
                continue;
            }

            float old = position.get(axis);
            position.setComponent(axis, old + delta);

            float testOffset = old + delta + Math.signum(delta) * COLLISION_MARGIN;
            float tx = axis == 0 ? testOffset : position.x;
            float ty = axis == 1 ? testOffset : position.y;
            float tz = axis == 2 ? testOffset : position.z;
            if (game.world.isSolid(tx, ty, tz))
            {
                position.setComponent(axis, old);
                float vel = velocity.get(axis);
                boolean isGround = axis == 1 && vel < 0f;
                // Floor hits keep 32% of the speed and walls or ceilings keep 25%. After a floor
                // bounce, a vertical speed under 1.2 is zeroed to end small hops.
                velocity.setComponent(axis, -vel * (isGround ? 0.32f : 0.25f));
                if (isGround)
                {
                    grounded = true;
                    velocity.x *= 0.72f;
                    velocity.z *= 0.72f;
                    if (Math.abs(velocity.y) < 1.2f)
                    {
                        velocity.y = 0f;
                    }
                }
                angularVelocity.mul(0.6f);
            }
        }

        // Also grounded when resting without vertical velocity just above a solid block
        if (!grounded && velocity.y == 0f && game.world.isSolid(position.x, position.y - COLLISION_MARGIN - 0.05f, position.z))
        {
            grounded = true;
        }

        if (grounded)
        {
            // Exponential decay keeps friction independent of step size; at 0.05 s this is about
            // 0.80 per tick.
            float drag = (float) Math.exp(-4.5f * step);          // settling friction
            velocity.x *= drag;
            velocity.z *= drag;
            angularVelocity.mul((float) Math.exp(-5f * step));
        }
        else
        {
            // About 0.975 per 0.05 s step.
            angularVelocity.mul((float) Math.exp(-0.5f * step));  // air spin decays slowly
        }

        // Renormalizing stops numerical drift from scaling the view.
        orientation.integrate(step, angularVelocity.x, angularVelocity.y, angularVelocity.z).normalize();

        // Fell out of the world: stop moving
        if (position.y < -40f)
        {
            // A corpse below -40 is never grounded, so it settles only through the MAX_AGE cap.
            velocity.zero();
            angularVelocity.zero();
        }

        // Track how long the corpse has been resting on the ground
        restTime = grounded && velocity.lengthSquared() < 0.8f ? restTime + step : 0f;

        // Settles after 0.35 s at rest, or after 3.2 s at most.
        if (restTime > 0.35f || age > MAX_AGE)
        {
            spawnTimer = 0f;
            velocity.zero();
        }

        // Move the player onto the corpse
        game.player.position.set(position.x, position.y - 0.35f, position.z);
        game.player.velocity.set(velocity);
    }

    /** 1 = camera at the corpse, 0 = fully moved out to the overview. */
    float getFadeProgress()
    {
        if (!active)
        {
            return 0f;
        }
        if (spawnTimer < 0f)
        {
            return 1f;  // still tumbling: the camera rides with the corpse
        }
        // Move-out starts 0.4 s after settling and ends at 1.5 s. Example: a timer of 0.95 gives t
        // = 0.5, which returns 0.5.
        float t = Math.min(1f, Math.max(0f, (spawnTimer - 0.4f) / FADE_DURATION));
        return 1f - t * t * (3f - 2f * t);  // smoothstep
    }

    float getShadowOpacity()
    {
        // Ramps to 0.55 over the first 0.5 s.
        return active ? 0.55f * Math.min(1f, age * 2f) : 0f;
    }

    /**
     * Computes this frame's camera pose: follows the tumble, then eases back
     * and up to a spectator overview once the corpse has settled.
     *
     * @param outPos Receives the camera world position.
     * @param dt     Frame time in seconds.
     * @return The camera angles (yaw, pitch, roll) in radians.
     */
    float[] updateCamera(Vector3f outPos, float dt)
    {
        float blend = Math.max(0f, Math.min(1f, game.settings.shake));
        // The eye is 0.55 above the corpse centre in the corpse's own frame, so it swings with the
        // tumble.
        Vector3f eyeTarget = orientation.transform(new Vector3f(0f, 0.55f, 0f)).add(position);

        // The death-moment view is rotated by the tumble; the target angles come from the
        // resulting forward and up.
        Quaternionf pose = new Quaternionf(orientation).rotateY(-yaw).rotateX(-pitch);
        Vector3f fwd = pose.transform(new Vector3f(0f, 0f, -1f));
        Vector3f up = pose.transform(new Vector3f(0f, 1f, 0f));
        // Yaw 0 faces -Z. Clamping guards asin against rounding just past ±1.
        float yawTarget = (float) Math.atan2(fwd.x, -fwd.z);
        float pitchTarget = (float) Math.asin(Math.max(-1f, Math.min(1f, -fwd.y)));

        Vector3f right = new Vector3f((float) Math.cos(yawTarget), 0f, (float) Math.sin(yawTarget));
        Vector3f across = new Vector3f(right).cross(fwd).normalize();
        // Roll is the angle of the pose's up vector around forward, measured from the horizontal
        // right axis.
        float rollTarget = (float) Math.atan2(up.dot(right), up.dot(across));

        // Scale ragdoll angles by the camera-motion setting (the shake scale)
        float desiredYaw = yaw + wrapAngle(yawTarget - yaw) * blend;
        // Pitch is limited to ±0.9 rad and roll to ±0.45 rad. A blend of 0 keeps the death-moment
        // angles.
        float desiredPitch = pitch + (Math.max(-0.9f, Math.min(0.9f, pitchTarget)) - pitch) * blend;
        float desiredRoll = Math.max(-0.45f, Math.min(0.45f, rollTarget)) * blend;

        // Frame-rate independent easing; at 60 fps each frame closes about 14% of the gap.
        float follow = 1f - (float) Math.exp(-9f * dt);
        smoothYaw += wrapAngle(desiredYaw - smoothYaw) * follow;
        smoothPitch += (desiredPitch - smoothPitch) * follow;
        smoothRoll += (desiredRoll - smoothRoll) * follow;

        // Overview position behind and above the corpse, lifted out of solid blocks
        float yawNow = yaw;
        // Uses the death-time yaw, so the overview stays fixed while the corpse spins. It sits 2.6
        // back and 3.4 up, and lifting adds at most 3.6.
        Vector3f behind = new Vector3f((float) -Math.sin(yawNow), 0f, (float) Math.cos(yawNow));
        Vector3f camPos = new Vector3f(position).fma(2.6f, behind).add(0f, 3.4f, 0f);
        for (int lift = 0; lift < 12 && game.world.isSolid(camPos.x, camPos.y, camPos.z); lift++)
        {
            camPos.y += 0.3f;
        }

        float fade = getFadeProgress();
        outPos.set(camPos).lerp(eyeTarget, fade);

        // Look at the corpse, blended toward the ragdoll's angles by the fade
        Vector3f look = new Vector3f(position).sub(outPos);
        float lookYaw = (float) Math.atan2(look.x, -look.z);
        // The 0.001 floor avoids dividing by zero when the camera sits on the corpse.
        float lookPitch = (float) Math.asin(Math.max(-1f, Math.min(1f, -look.y / Math.max(0.001f, look.length()))));

        float outYaw = lookYaw + wrapAngle(smoothYaw - lookYaw) * fade;
        float outPitch = lookPitch + (smoothPitch - lookPitch) * fade;

        cameraPos.set(outPos);

        // Roll fades out together with the move-out.
        return new float[]{outYaw, outPitch, smoothRoll * fade};
    }

    private static float wrapAngle(float angle)
    {
        while (angle > Math.PI)
        {
            angle -= (float) (Math.PI * 2.0);
        }
        while (angle < -Math.PI)
        {
            angle += (float) (Math.PI * 2.0);
        }
        return angle;
    }
}
