/*
 * Scripted player animation moves that run a small body simulation and write camera intent for a
 * pose. Each MoveKind constant carries a title, a play duration, a time span and a start x, and a
 * PoseController built for one kind replays it on a fixed clock. reset places the BodyState on the
 * terrain at the start x and sets starting velocities and camera flags. Each update then runs the
 * move's script in applyPose, steps the body physics unless a hook phase is placing the body
 * itself, copies position, velocity and grounded state into the pose's camera, calls pose.update
 * and advances elapsed. Timed script events go through crossed, so each fires on at most one step
 * per run of the clock.
 */
package org.example.cloth;

import org.joml.Vector3f;

/**
 * Scripted player animation moves.
 *
 * <p>{@link MoveKind} lists the moves. {@link BodyState} is the simple body physics they share, and
 * {@link PoseController} steps one move on a fixed clock and writes the camera intent of its
 * {@link Pose}.
 */
public final class PlayerAnimations {

    /**
     * Holds only nested types and constants, so nothing creates an instance.
     */
    private PlayerAnimations() {}

    // --- The animation library -----------------------------------------------------------------

    /** The animation moves, each with a title, duration, time span and start x. */
    public enum MoveKind {
        /**
         * Arguments are title, duration, span start, span end, start x and, where given, the top
         * flag. Every move starts at x = -40 except the terrain moves STEPS_UP, RUN_STEPS, SLOPE,
         * STAIRS_DOWN and LEDGE_EDGE, which start at their own x.
         */
        IDLE("idle: breathing, weight shift", 3.0f, 0.3f, 3.0f, -40f),
        WALK("walk 2.2 m/s, planted feet", 2.6f, 1.2f, 2.3f, -40f),
        RUN("run 8 m/s", 2.0f, 1.1f, 1.6f, -40f),
        SPRINT("run 13.5 m/s (the game's run speed): gun on the aim", 2.0f, 1.2f, 1.6f, -40f),
        STRAFE_RIGHT("strafe right 7 m/s: cross-steps", 2.0f, 1.1f, 1.7f, -40f, true),
        STRAFE_LEFT("strafe left 7 m/s", 2.0f, 1.1f, 1.7f, -40f, true),
        BACKPEDAL("backpedal 5.5 m/s", 2.0f, 1.1f, 1.8f, -40f),
        DIAGONAL("forward-right 9 m/s: hips turn into the run", 2.0f, 1.1f, 1.6f, -40f, true),
        TURN_IN_PLACE("turn in place: aim 120 deg right, then back", 3.4f, 0.2f, 3.2f, -40f, true),
        CROUCH_WALK("crouch walk 4 m/s", 2.4f, 1.2f, 2.2f, -40f),
        START_STOP("start, sprint, stop: lean into acceleration", 2.6f, 0.25f, 2.4f, -40f),
        SHARP_TURN("sharp 90 deg turn at 12 m/s: banking", 2.0f, 0.6f, 1.6f, -40f, true),
        STEPS_UP("walk over 0.5 m steps and a 1 m ledge", 3.4f, 0.4f, 3.3f, 1.0f),
        RUN_STEPS("run 8 m/s over steps and ledges", 1.9f, 0.1f, 1.8f, 0.5f),
        SLOPE("walk up a 22 deg slope", 3.0f, 0.6f, 2.9f, 12.0f),
        STAIRS_DOWN("walk down voxel stairs", 3.4f, 0.4f, 3.3f, 21.5f),
        SLIDE("sprint into a slide", 2.4f, 0.4f, 2.3f, -40f),
        DASH("dash forward, then right", 1.8f, 0.25f, 1.7f, -40f),
        ROLL("dodge rolls: forward, right, back (crouch, tuck, turn, get up)", 2.8f, 0.25f, 2.6f, -40f),
        JUMP("standing jump: push-off, tuck, reach, land", 1.7f, 0.35f, 1.4f, -40f),
        RUN_JUMP_DOUBLE("running jump + double jump flip", 2.1f, 0.45f, 1.85f, -40f),
        BUNNY_HOP("bunny hops at 13.5 m/s", 2.6f, 0.5f, 2.5f, -40f),
        FALL("long fall: flailing, heavy landing", 2.5f, 0.2f, 2.4f, -40f),
        GROUND_POUND("ground pound: tuck, dive, impact", 1.6f, 0.2f, 1.55f, -40f),
        SUPER_JUMP("super jump: charge (tremble), launch", 2.4f, 0.25f, 2.35f, -40f),
        HOOK_SWING("hook swing: arm on the rope, legs trailing", 2.2f, 0.2f, 2.1f, -40f),
        ROCKET_JUMP("rocket jump: knees tucked, the tube stays on the target", 2.2f, 0.3f, 2.1f, -40f),
        AIM_SWEEP("aim: up, down, left, right", 3.2f, 0.2f, 3.1f, -40f),
        RIFLE_FIRE("pulse rifle: full auto, recoil", 1.6f, 0.3f, 1.5f, -40f),
        SCATTERGUN_FIRE("scattergun: kick, pump", 1.8f, 0.3f, 1.2f, -40f),
        ROCKET_FIRE("rocket tube on the shoulder: brace, fire", 1.8f, 0.2f, 1.7f, -40f),
        SNIPER_THROW("sniper / Gungnir: draw back, throw, follow-through", 2.3f, 0.2f, 2.2f, -40f),
        HOOK_FIRE("hook launcher: thrust", 1.2f, 0.3f, 1.0f, -40f),
        MELEE("melee punch: wind-up, strike, recover", 1.3f, 0.26f, 0.9f, -40f),
        GUARD("guard up, parry shove, guard down", 2.2f, 0.2f, 2.1f, -40f),
        SWITCH("weapon switch: rifle > rocket > sniper", 1.8f, 0.25f, 1.6f, -40f),
        HIT_FLINCH("hits from front, back, left, right (25 dmg)", 2.8f, 0.3f, 2.7f, -40f),
        STAGGER("big hit: stagger and catch steps", 1.8f, 0.25f, 1.7f, -40f),
        TUMBLE("blown away: tumble, recover, land", 2.2f, 0.25f, 2.1f, -40f),
        DEATH("death from the front: buckle, topple", 2.6f, 0.25f, 2.5f, -40f),
        DEATH_AIR("killed mid-jump by a blast", 2.6f, 0.3f, 2.5f, -40f),
        EMOTE_WAVE("emote: wave", 2.0f, 0.2f, 1.9f, -40f),
        EMOTE_VICTORY("emote: victory", 2.0f, 0.2f, 1.9f, -40f),
        EMOTE_TAUNT("emote: taunt", 2.0f, 0.2f, 1.9f, -40f),
        LOW_HEALTH("low health: hunched, hand on the wound, limping", 3.0f, 0.3f, 2.9f, -40f),
        ADAD("A-D strafe spam at 13.5 m/s, firing", 2.6f, 0.9f, 1.8f, -40f, true),
        STRAFE_RUN("strafe right at 13.5 m/s", 2.0f, 1.1f, 1.6f, -40f, true),
        BACK_RUN("backpedal at 13.5 m/s", 2.0f, 1.1f, 1.6f, -40f),
        RUN_FIRE("run at 13.5 m/s, firing", 2.0f, 1.1f, 1.6f, -40f),
        RUN_PAST("run past an enemy: aim swings round behind", 2.0f, 0.4f, 1.6f, -40f, true),
        FLICK("180 degree flick while standing", 1.6f, 0.28f, 1.1f, -40f, true),
        CROUCH_RUN("crouch run 5 m/s", 2.0f, 1.1f, 1.8f, -40f),
        STRAFE_JUMP("strafe-jumping at 13.5 m/s", 2.4f, 0.8f, 1.8f, -40f, true),
        RUN_DROP("running off a 4 m drop, landing at speed", 1.6f, 0.2f, 1.2f, -40f),
        LEDGE_EDGE("standing at a 1 m edge, one foot over the drop", 2.0f, 0.2f, 1.9f, 9.95f, true),
        HOOK_RELEASE("hook swing, release at 18 m/s, fly, land running", 2.2f, 0.3f, 2.1f, -40f),
        EMOTE_ANVIL("Brokk: anvil strike", 3.2f, 0.3f, 3.1f, -40f),
        EMOTE_FLEX("Brokk: smith's might", 3.2f, 0.3f, 3.1f, -40f),
        EMOTE_WINGS("Hilda: valkyrie flight", 3.2f, 0.3f, 3.1f, -40f),
        EMOTE_TWIRL("Hilda: storm pirouette", 3.2f, 0.3f, 3.1f, -40f),
        EMOTE_ROAR("Ulf: berserker roar", 3.2f, 0.3f, 3.1f, -40f),
        EMOTE_POUND("Ulf: earth pounder", 3.2f, 0.3f, 3.1f, -40f),
        EMOTE_RUNES("Sigrun: rune circle", 3.2f, 0.3f, 3.1f, -40f),
        EMOTE_TRANCE("Sigrun: floating seer", 3.2f, 0.3f, 3.1f, -40f),
        EMOTE_ZEN("zen: resting in the pause menu, then up", 4.4f, 0.3f, 4.3f, -40f),
        GLIDE("Hilda gliding: tipped forward, arms spread, legs trailing", 2.4f, 0.4f, 2.3f, -40f),
        HIT_HEAD("headshots from the front and behind: the head snaps", 2.4f, 0.3f, 2.3f, -40f),
        HIT_LEGS("leg hits from the left and right: the knee buckles, a stumble", 2.4f, 0.3f, 2.3f, -40f);

        public final String title;
        /** Sim seconds the move plays. */
        public final float duration;
        /** Start and end of a time span within the move, in seconds. */
        public final float from, to;
        /** Start x of the body. */
        public final float startX;
        /**
         * Set only through the six-argument constructor; moves built with five arguments get
         * false.
         */
        public final boolean top;

        /**
         * Delegates with top = false.
         */
        MoveKind(String title, float duration, float from, float to, float startX) {
            this(title, duration, from, to, startX, false);
        }

        MoveKind(String title, float duration, float from, float to, float startX, boolean top) {
            this.title = title;
            this.duration = duration;
            this.from = from;
            this.to = to;
            this.startX = startX;
            this.top = top;
        }
    }

    // --- Shared scripted body ------------------------------------------------------------------

    /** Dodge rolls: start time, then the x and z direction of the roll. */
    private static final float[][] ROLL_OFFSETS = {{0.3f, 1f, 0f}, {1.2f, 0f, 1f}, {2f, -1f, 0f}};

    /**
     * Camera yaw that reset gives every move but LEDGE_EDGE; the yaw scripts in applyPose add
     * their turn on top of it.
     */
    public static final float HALF_PI = (float) (Math.PI / 2);

    /**
     * Downward acceleration in m/s^2, used both by airborne body steps and by the hook pendulum.
     * Example: launch(11f) rises for about 11 / 32 = 0.34 s to a peak about 121 / 64 = 1.9 m up,
     * ignoring step size.
     */
    private static final float GRAVITY = 32f;

    /** Scripted body physics shared by every animation move. */
    public static final class BodyState {
        /**
         * Final vectors mutated in place; the controller copies them into the camera after every
         * step rather than handing them over.
         */
        public final Vector3f pos = new Vector3f();
        public final Vector3f vel = new Vector3f();
        /** The same vectors under the names the animation checks read. */
        public final Vector3f position = pos, velocity = vel;
        /**
         * While true, step moves the body only horizontally and keeps it glued to the surface;
         * vertical velocity is not integrated.
         */
        public boolean grounded = true;
        /**
         * True only on the step that touched down, because step clears it first thing.
         */
        public boolean landed;
        /**
         * Downward speed at the last touchdown; it keeps that value until the next landing.
         */
        public float landImpact;

        /** Highest ground under the body: the center and four points 0.29 out along x and z. */
        static float surfaceHeight(float x, float z) {
            // Taking the maximum of five samples lets a body whose edge overlaps a step stand on
            // it. Example: center height 0 with the +x sample at 0.5 returns 0.5.
            float best = TerrainProbe.heightAt(x, z);
            for (int a = -1; a <= 1; a += 2) {
                best = Math.max(best, TerrainProbe.heightAt(x + 0.29f * a, z));
                best = Math.max(best, TerrainProbe.heightAt(x, z + 0.29f * a));
            }
            return best;
        }

        /**
         * Grounded bodies follow the surface and may turn airborne mid-step; airborne bodies fall
         * and may land in the same call.
         */
        void step(float dt) {
            // Cleared first so landed reports only a touchdown made during this call.
            landed = false;
            if (grounded) {
                float nx = pos.x + vel.x * dt, nz = pos.z + vel.z * dt;
                float ground = surfaceHeight(nx, nz);
                // Rise limit of 1.05 m: a 1 m ledge (1.0 <= 1.05 above the feet) is climbed, a
                // higher face stops horizontal motion and the body stays where it was.
                if (ground > pos.y + 1.05f) {
                    vel.x = 0; vel.z = 0; // wall: the body can't step up this high
                } else {
                    pos.x = nx; pos.z = nz;
                    // Ground up to 0.2 m below counts as the same surface, so walking down small
                    // steps snaps down instead of starting a fall.
                    if (ground >= pos.y - 0.2f) pos.y = ground;
                    else {        // ran off a drop: fall from the current height
                        grounded = false;
                        vel.y = 0;
                    }
                }
            }
            // Also runs on the step where the grounded branch just left a drop, so gravity takes
            // effect at once.
            if (!grounded) {
                // Caps downward speed at 60 m/s.
                vel.y = Math.max(-60f, vel.y - GRAVITY * dt);
                // Uses the velocity just updated by gravity, a semi-implicit Euler step.
                pos.fma(dt, vel);
                float ground = surfaceHeight(pos.x, pos.z);
                if (pos.y <= ground) {
                    // Only a body moving down or level lands; its downward speed becomes
                    // landImpact.
                    if (vel.y <= 0) {
                        landImpact = -vel.y;
                        pos.y = ground;
                        vel.y = 0;
                        grounded = landed = true;
                    } else if (ground - pos.y < 0.55f) {
                        pos.y = ground; // rising through a low lip: snap onto it
                    }
                }
            }
        }

        /**
         * Called from applyPose, which runs before step in update, so the next step already takes
         * the airborne branch and does not snap the body back to the surface.
         */
        void launch(float vy) {
            vel.y = vy;
            grounded = false;
        }

        /** Accelerate toward a target horizontal velocity at {@code rate} m/s^2 (grounded only). */
        void approach(float targetX, float targetZ, float rate, float dt) {
            // No effect in the air, so jumps, drops and launches keep whatever horizontal velocity
            // they had.
            if (!grounded) return;
            float dx = targetX - vel.x, dz = targetZ - vel.z;
            // A zero distance takes the snap branch below, so the division never sees zero.
            float dist = (float) Math.sqrt(dx * dx + dz * dz);
            float step = rate * dt;
            // Example: target 2.2 from rest at 60 m/s^2 with dt 0.01 moves 0.6 per step: 0.6, 1.2,
            // 1.8, then the 0.4 left is within the step and snaps to 2.2.
            if (dist <= step) { vel.x = targetX; vel.z = targetZ; }
            else { vel.x += dx / dist * step; vel.z += dz / dist * step; }
        }
    }

    // --- Move controller -----------------------------------------------------------------------

    /**
     * Fixed-clock controller for one animation move. Owns the scripted body, steps the selected
     * move, and writes the camera intent of its {@link Pose}.
     */
    public static final class PoseController {

        public final MoveKind kind;
        public final Pose pose;
        public final BodyState body = new BodyState();
        /**
         * Passed to pose.setStance in reset and to pose.update in every update; a new value takes
         * effect in update at once and in setStance at the next reset.
         */
        public SurfaceProbe stance = TerrainProbe.INSTANCE;
        /**
         * Seconds since reset; added last in update, so the script in applyPose sees the time at
         * the start of the step.
         */
        public float elapsed;

        /**
         * Current SLIDE speed in m/s, set to 19 at slide entry and decayed each step.
         */
        private float slideSpeed;
        /**
         * HOOK_RELEASE pendulum state: angle from hanging straight down in radians and its rate in
         * rad/s.
         */
        private float hookAngle, hookSpeed;
        /**
         * One-shot phase flag: SLIDE sets it when the slide begins, HOOK_RELEASE when the rope is
         * let go; reset clears it.
         */
        private boolean phaseDone;

        public PoseController(MoveKind kind, Pose pose) {
            this.kind = kind;
            this.pose = pose;
            // Called here so a new controller starts in the same state a restart gives.
            reset();
        }

        /** Restart the selected move. */
        public void reset() {
            elapsed = 0;
            phaseDone = false;
            body.pos.set(kind.startX, 0, 0);
            // Places the feet on the highest ground sampled around the start point, so the body
            // starts grounded on the terrain; airborne moves override y below.
            body.pos.y = BodyState.surfaceHeight(body.pos.x, 0);
            body.vel.zero();
            body.grounded = true;
            var cam = pose.camera;
            cam.reset();
            cam.yaw = kind == MoveKind.LEDGE_EDGE ? 0 : HALF_PI; // face the drop
            cam.lean = 0;
            cam.grounded = true;
            // Clears the flags the scripts raise so a restart does not inherit a guard, death,
            // dash or slide from the last run.
            cam.dead = cam.parry = cam.guard = cam.hookReleased = cam.hookRope = false;
            cam.slam = cam.dashing = cam.sliding = cam.crouching = false;
            cam.recoil = 0;
            cam.superCharge = 0;
            cam.speedScale = 1f;
            cam.weapon = 0;
            cam.emote = 0;
            cam.headHit = cam.legHit = cam.gliding = false;
            // Starting speeds: run 8 m/s, the game's run 13.5 m/s, walk 2.2.
            switch (kind) {
                case WALK -> body.vel.set(2.2f, 0, 0);
                case RUN -> body.vel.set(8f, 0, 0);
                case SPRINT, SLIDE, RUN_JUMP_DOUBLE, BUNNY_HOP -> body.vel.set(13.5f, 0, 0);
                case STRAFE_RIGHT -> body.vel.set(0, 0, 7f);
                case STRAFE_LEFT -> body.vel.set(0, 0, -7f);
                case BACKPEDAL -> body.vel.set(-5.5f, 0, 0);
                // 6.4 * sqrt(2) is about 9.05 m/s.
                case DIAGONAL -> body.vel.set(6.4f, 0, 6.4f);   // 9 m/s, 45 deg to the right
                case CROUCH_WALK -> { body.vel.set(4f, 0, 0); cam.crouching = true; }
                case SHARP_TURN -> body.vel.set(12f, 0, 0);
                case RUN_STEPS -> body.vel.set(8f, 0, 0);
                case FALL -> { body.pos.y = 30; body.grounded = false; }
                // Starts 7 m up and still rising at 4 m/s when the dive begins at 0.3 s.
                case GROUND_POUND -> { body.pos.y = 7; body.vel.y = 4; body.grounded = false; }
                case HOOK_SWING -> { cam.weapon = 4; body.grounded = false; }
                case ROCKET_JUMP, ROCKET_FIRE -> cam.weapon = 2;
                case SCATTERGUN_FIRE -> cam.weapon = 1;
                case SNIPER_THROW -> cam.weapon = 3;
                case HOOK_FIRE -> cam.weapon = 4;
                case LOW_HEALTH -> cam.speedScale = 0.15f;
                case STRAFE_RUN, STRAFE_JUMP -> body.vel.set(0, 0, 13.5f);
                case BACK_RUN -> body.vel.set(-13.5f, 0, 0);
                case RUN_FIRE, RUN_PAST -> body.vel.set(13.5f, 0, 0);
                case CROUCH_RUN -> { body.vel.set(5f, 0, 0); cam.crouching = true; }
                case RUN_DROP -> { body.pos.y = 4f; body.grounded = false; body.vel.set(13.5f, 0, 0); }
                // Pendulum starts at -1.3 rad, about 74 deg behind vertical, at rest.
                case HOOK_RELEASE -> { cam.weapon = 4; body.grounded = false; hookAngle = -1.3f; hookSpeed = 0; }
                case GLIDE -> { body.pos.y = 25; body.grounded = false; body.vel.set(9f, -3.2f, 0); cam.gliding = true; }
                default -> { }
            }
            // Camera gets the starting body state before the first update.
            cam.pos.set(body.pos);
            cam.vel.set(body.vel);
            cam.grounded = body.grounded;
            // Time 0 and dt 0 place the body on the rope before the first step; with dt 0 the
            // release pose only positions, it does not integrate.
            if (kind == MoveKind.HOOK_SWING) hookSwingPose(0);
            if (kind == MoveKind.HOOK_RELEASE) hookReleasePose(0);
            pose.setStance(stance);
        }

        /** Advance the selected move on the shared controller clock. */
        public void update(float dt) {
            var cam = pose.camera;
            // Script first, so its velocity changes and launches act in this step's physics.
            applyPose(dt);
            // HOOK_SWING never steps the body; HOOK_RELEASE steps it only after letting go, from
            // the velocity the pendulum last set.
            if (kind != MoveKind.HOOK_SWING && !(kind == MoveKind.HOOK_RELEASE && !phaseDone)) {
                body.step(dt);   // hook phases drive the body position themselves
            }
            // Camera landed is raised on touchdown but not cleared here.
            if (body.landed) {
                cam.landed = true;
                cam.landImpact = body.landImpact;
                // Ending slam on landing stops GROUND_POUND from forcing the dive speed after
                // impact.
                if (kind == MoveKind.GROUND_POUND) cam.slam = false;
            }
            cam.pos.set(body.pos);
            cam.vel.set(body.vel);
            cam.grounded = body.grounded;

            // Runs after the camera copy so the pose sees this step's body state.
            pose.update(dt, stance);
            elapsed += dt;
        }

        /** {@link #update} under the name the animation self-test calls. */
        public void advance(float dt) {
            update(dt);
        }

        /** True once when the clock crosses {@code t} this step. */
        private boolean crossed(float t, float dt) {
            // Fires on the step that starts before t and ends at or past it. Example: elapsed
            // 0.39, dt 0.02 fires for t = 0.4; the next step starts at 0.41 and does not. A time
            // of 0 never fires, and neither does any time with dt 0.
            return elapsed < t && elapsed + dt >= t;
        }

        /** Hook swing arc: around an anchor high above, tangential velocity. */
        private void hookSwingPose(float t) {
            float duration = 1.9f;
            // Swing progress clamped to 0..1 over 1.9 s, so after 1.9 s the body hangs at the last
            // angle with zero speed.
            float a = Math.clamp(t / duration, 0, 1);
            float theta = -1.05f + 1.9f * a * a * (3 - 2 * a); // smoothstep from -60 deg to about +49 deg
            float len = 7f;
            float speed = 6f * a * (1 - a);                    // fastest mid-swing, zero at both ends
            float ax = -33f, ay = 9f;                          // anchor point
            pose.camera.hookAnchor.set(ax, ay, 0);
            // swinger under the anchor: angle 0 is straight down
            body.pos.set(ax + len * (float) Math.sin(theta), ay - len * (float) Math.cos(theta) - 1f, 0);
            // tangent (the swing's forward direction)
            body.vel.set(len * (float) Math.cos(theta) * speed, len * (float) Math.sin(theta) * speed, 0);
            body.grounded = false;
            pose.camera.hookRope = true;
            // Raised for the last part of the swing while the rope flag stays set.
            pose.camera.hookReleased = t > 1.5f;
        }

        /** Hook release: pendulum swing on a rigid rope, let go past 0.35 rad, then fly and land. */
        private void hookReleasePose(float dt) {
            var cam = pose.camera;
            float len = 7f, ax = -33f, ay = 10f, g = GRAVITY;
            if (!phaseDone) {
                // Rate is updated before angle. From -1.3 rad, g/L = 32/7, about 4.57, and
                // sin(-1.3) is about -0.96, so the first angular acceleration is about +4.4
                // rad/s^2 swinging forward.
                if (dt > 0) {   // stiff-rig swing: omega' = -(g/L) sin(theta), angle 0 = hanging
                    hookSpeed += -g / len * (float) Math.sin(hookAngle) * dt;
                    hookAngle += hookSpeed * dt;
                }
                cam.hookAnchor.set(ax, ay, 0);
                // Anchor is 1 m higher than in hookSwingPose, so the lowest body point is y = 10 -
                // 7 - 1 = 2.
                body.pos.set(ax + len * (float) Math.sin(hookAngle),
                        ay - len * (float) Math.cos(hookAngle) - 1f, 0);
                body.vel.set(len * (float) Math.cos(hookAngle) * hookSpeed,
                        len * (float) Math.sin(hookAngle) * hookSpeed, 0);
                body.grounded = false;
                cam.hookRope = true;
                // By energy, reaching 0.35 rad gives about 2.5 rad/s, so about 17 m/s of which
                // roughly 16 forward and 6 up; body.step carries that velocity from the next
                // update on.
                if (hookAngle > 0.35f) { // ~20 deg forward of vertical: let go
                    phaseDone = true;
                    cam.hookReleased = false;
                    cam.hookRope = false;
                }
            } else if (body.grounded) {
                // After the flight lands, horizontal speed falls at 60 m/s^2; from about 16 m/s
                // that takes about a quarter second.
                body.approach(0, 0, 60, dt); // settle to standstill after touchdown
            }
        }

        /**
         * One script per move, run each update before body.step; branches built on approach do
         * nothing while airborne.
         */
        private void applyPose(float dt) {
            var cam = pose.camera;
            var b = body;
            switch (kind) {
                // Sway of 0.06 with a period of 2 * pi / 0.9, about 7 s.
                case IDLE -> cam.lean = 0.06f * (float) Math.sin(elapsed * 0.9f);
                case WALK -> b.approach(2.2f, 0, 60, dt);
                case RUN -> b.approach(8, 0, 120, dt);
                case SPRINT -> b.approach(13.5f, 0, 200, dt);
                case STRAFE_RIGHT -> b.approach(0, 7, 120, dt);
                case STRAFE_LEFT -> b.approach(0, -7, 120, dt);
                case BACKPEDAL -> b.approach(-5.5f, 0, 120, dt);
                case DIAGONAL -> b.approach(6.4f, 6.4f, 120, dt);
                case TURN_IN_PLACE -> // aim turn: 90 deg -> 210 deg (120 deg to the right) -> 90
                        cam.yaw = HALF_PI + 2.1f * Pose.ramp(0.3f, 1.3f, elapsed)
                                - 2.1f * Pose.ramp(2.1f, 2.7f, elapsed);
                case CROUCH_WALK -> { cam.crouching = true; b.approach(4, 0, 60, dt); }
                // Target 0 until 0.3 s, 13.5 m/s until 1.4 s at 200 m/s^2, then 0 at 95 m/s^2,
                // which stops 13.5 m/s in about 0.14 s.
                case START_STOP -> b.approach(elapsed > 0.3f && elapsed < 1.4f ? 13.5f : 0, 0,
                        elapsed < 1.4f ? 200 : 95, dt);
                case SHARP_TURN -> { // run straight, then cut 90 deg: velocity and aim turn together
                    float turn = 1.5708f * Pose.ramp(0.8f, 1.1f, elapsed);
                    cam.yaw = HALF_PI + turn;
                    // Velocity is set directly, not approached, so speed stays at 12 m/s through
                    // the turn while vertical velocity is kept.
                    b.vel.set(12f * (float) Math.cos(turn), b.vel.y, 12f * (float) Math.sin(turn));
                }
                case STEPS_UP -> b.approach(3, 0, 60, dt);
                case RUN_STEPS -> b.approach(8, 0, 120, dt);
                case SLOPE -> b.approach(4, 0, 60, dt);
                case STAIRS_DOWN -> b.approach(3, 0, 60, dt);
                case SLIDE -> { // sprint up to speed, then crouch-slide: friction eases it out
                    if (elapsed < 0.5f) b.approach(13.5f, 0, 200, dt);
                    else if (!phaseDone) {
                        phaseDone = true;
                        slideSpeed = 19f;       // slide entry speed
                        cam.crouching = cam.sliding = true;
                    }
                    if (cam.sliding) {
                        // Loss rate is 0.55 times the speed above 4 m/s and a flat 2.2 m/s^2
                        // below. Example: 19 m/s decays to about 6.7 m/s after the 1.9 s left
                        // before the 2.4 s duration.
                        slideSpeed = Math.max(0, slideSpeed - Math.max(slideSpeed, 4f) * 0.55f * dt);
                        // Setting the whole horizontal velocity drops any z motion during the
                        // slide.
                        b.vel.set(slideSpeed, b.vel.y, 0);
                        if (slideSpeed < 3.5f) cam.crouching = cam.sliding = false; // slide over
                    } else if (phaseDone) b.approach(0, 0, 95, dt);
                }
                case DASH -> { // 27 m/s burst, twice
                    // Each burst overwrites the whole velocity; the second one, along +z, also
                    // zeroes x.
                    if (crossed(0.3f, dt)) b.vel.set(27f, 0, 0);
                    if (crossed(1.1f, dt)) b.vel.set(0, 0, 27f);
                    cam.dashing = elapsed > 0.3f && elapsed < 0.5f || elapsed > 1.1f && elapsed < 1.3f;
                    // Between bursts speed falls at 95 m/s^2, so 27 m/s takes about 0.28 s to die
                    // away.
                    if (!cam.dashing) b.approach(0, 0, 95, dt);
                }
                case ROLL -> { // forward, right, back: burst along the roll directions
                    boolean rolling = false;
                    for (float[] s : ROLL_OFFSETS) {
                        // Sets cam.rolling on each roll start; this script never clears it.
                        if (crossed(s[0], dt)) { cam.rolling = true; cam.rollOffset.set(s[1], 0, s[2]); }
                        if (elapsed >= s[0] && elapsed < s[0] + 0.45f) {
                            rolling = true;
                            // Speed eases from 20 m/s to 5 m/s over each 0.45 s roll. Example:
                            // halfway in, 15 * 0.25 + 5 = 8.75 m/s.
                            float speed = 15f * (1 - (elapsed - s[0]) / 0.45f) * (1 - (elapsed - s[0]) / 0.45f) + 5f;
                            b.vel.set(speed * s[1], b.vel.y, speed * s[2]);
                        }
                    }
                    // Brakes only when no roll window is open.
                    if (!rolling) b.approach(0, 0, 60, dt);
                }
                case JUMP -> {
                    if (crossed(0.4f, dt)) { b.launch(11f); cam.jumped = true; }
                }
                case RUN_JUMP_DOUBLE -> {
                    b.approach(13.5f, 0, 200, dt);
                    if (crossed(0.5f, dt)) { b.launch(11f); cam.jumped = true; }
                    // 0.32 s after an 11 m/s launch, vertical speed is about 11 - 32 * 0.32 =
                    // 0.76, so the max raises it to 10.2; a faster rise is left alone.
                    if (crossed(0.82f, dt)) { b.vel.y = Math.max(b.vel.y, 10.2f); cam.doubleJumped = true; }
                }
                case BUNNY_HOP -> {
                    b.approach(13.5f, 0, 200, dt);
                    // Relaunches on the first grounded step after each landing, so the approach
                    // above gets only that one step of ground contact per hop.
                    if (b.grounded && elapsed > 0.4f) { b.launch(11f); cam.jumped = true; }
                }
                case GROUND_POUND -> {
                    // Keeps 35% of horizontal speed and dives at 48 m/s.
                    if (crossed(0.3f, dt)) { cam.slam = true; b.vel.set(b.vel.x * 0.35f, -48f, b.vel.z * 0.35f); }
                    // Applied before body.step adds gravity, so the 60 m/s cap is never reached;
                    // update clears slam on landing.
                    if (cam.slam) b.vel.y = Math.min(b.vel.y, -48f);   // hold the dive speed
                }
                case SUPER_JUMP -> {
                    if (elapsed > 0.3f && elapsed < 1.5f) { // charge, trembling
                        cam.crouching = true;
                        // Charge rises from 0 at 0.3 s to 1 at 1.1 s and holds at 1 until release.
                        cam.superCharge = Math.min(1f, (elapsed - 0.3f) / 0.8f);
                    }
                    // 40 m/s launch rises about 40^2 / 64 = 25 m.
                    if (crossed(1.5f, dt)) { cam.crouching = false; cam.superCharge = 0; cam.superRelease = true; b.launch(40f); }
                }
                case HOOK_SWING -> hookSwingPose(elapsed);
                case ROCKET_JUMP -> { // pitch down at the feet, fire, ride the blast
                    cam.lean = elapsed < 0.5f ? 1.2f * Pose.ramp(0.05f, 0.3f, elapsed)
                            : 1.2f - 1.2f * Pose.ramp(0.5f, 0.9f, elapsed);
                    if (crossed(0.4f, dt)) { cam.shoot = true; cam.blastPending = true;
                        // Body launch matches the blastVelocity given to the camera: 5 m/s
                        // forward, 17 m/s up.
                        cam.blastVelocity.set(5f, 17f, 0); b.launch(17f); b.vel.x += 5f; }
                }
                case AIM_SWEEP -> {
                    // One full sine of lean over the first 1.6 s with amplitude 1.3, then one full
                    // sine of yaw over 1.5 s with amplitude 1.1 rad.
                    cam.lean = elapsed < 1.6f ? -1.3f * (float) Math.sin(elapsed / 1.6f * Math.PI * 2) : 0;
                    cam.yaw = HALF_PI + (elapsed > 1.6f
                            ? 1.1f * (float) Math.sin((elapsed - 1.6f) / 1.5f * Math.PI * 2) : 0);
                }
                case RIFLE_FIRE -> { // full auto: a shot every 0.1 s
                    // Recoil is held at zero for this move.
                    cam.recoil = 0;
                    // Shot times step 0.1 s from 0.4 s up to just under 1.2 s; cam.shoot is only
                    // raised here.
                    for (float t = 0.4f; t < 1.2f; t += 0.1f) if (crossed(t, dt)) cam.shoot = true;
                }
                case SCATTERGUN_FIRE -> {
                    if (crossed(0.4f, dt) || crossed(1.0f, dt)) cam.shoot = true; // pump in between
                }
                case ROCKET_FIRE -> { // tube on the shoulder: brace up, fire, fire again
                    // Recoil builds from 0.2 s to 0.6 s and drops to zero at the first shot; the
                    // second fires at 1.3 s.
                    cam.recoil = elapsed < 0.6f ? Pose.ramp(0.2f, 0.6f, elapsed) : 0;
                    if (crossed(0.6f, dt) || crossed(1.3f, dt)) cam.shoot = true;
                }
                case SNIPER_THROW -> { // weight gather, throw, follow-through
                    // Draw-back builds from 0.3 s to 1.3 s, holds until the throw at 1.5 s, then
                    // zero.
                    cam.recoil = elapsed < 1.5f ? Pose.ramp(0.3f, 1.3f, elapsed) : 0;
                    if (crossed(1.5f, dt)) cam.shoot = true;
                }
                case HOOK_FIRE -> { if (crossed(0.4f, dt)) cam.shoot = true; }
                case MELEE -> { if (crossed(0.3f, dt) || crossed(1.0f, dt)) cam.melee = true; }
                case GUARD -> {
                    // Parry covers the first 0.22 s of the guard window, 0.3 s to 0.52 s.
                    cam.guard = elapsed > 0.3f && elapsed < 1.6f;
                    cam.parry = elapsed > 0.3f && elapsed < 0.52f;
                }
                case SWITCH -> { // cycle: 1 rifle -> 2 rocket -> 3 sniper
                    // Weapon goes to 2 at 0.3 s and 3 at 1.0 s, each with the switched flag
                    // raised.
                    if (crossed(0.3f, dt)) { cam.weapon = 2; cam.switched = true; }
                    if (crossed(1.0f, dt)) { cam.weapon = 3; cam.switched = true; }
                }
                case HIT_FLINCH -> {
                    // Four hits spaced about 0.53 s apart; only camera hit fields change, the body
                    // is not pushed.
                    if (crossed(0.5f, dt)) knockBack(-1, 0, 25);  // from the front
                    if (crossed(1.03f, dt)) knockBack(1, 0, 25);  // from behind
                    if (crossed(1.57f, dt)) knockBack(0, 1, 25);  // from the right
                    if (crossed(2.1f, dt)) knockBack(0, -1, 25);  // from the left
                }
                case STAGGER -> { // big hit: knocked back, then catch steps
                    // Pushes the body back at 9 m/s; the braking below runs every step and stops
                    // it in about 9 / 40 = 0.23 s.
                    if (crossed(0.3f, dt)) { knockBack(-1, 0, 60); b.vel.set(-9f, 0, 0); }
                    b.approach(0, 0, 40, dt);
                }
                case TUMBLE -> { // blown into a tumble: airborne launch, then recover on the ground
                    if (crossed(0.3f, dt)) {
                        knockBack(-1, 0, 40); cam.blastPending = true;
                        // Horizontal speed is set after the launch; airborne approach does
                        // nothing, so the body keeps 18 m/s backward until it lands.
                        cam.blastVelocity.set(-18f, 9f, 0); b.launch(9f); b.vel.x = -18f;
                    }
                    // Braking waits for the ground; 18 m/s then stops in 0.3 s.
                    if (b.grounded && elapsed > 0.5f) b.approach(0, 0, 60, dt);
                }
                case DEATH -> { // killing blow from the front: flinch snap, then buckle
                    if (crossed(0.3f, dt)) { knockBack(-1, 0, 50); cam.dying = true; cam.dead = true; }
                    // Zeroed every step once dead, before body.step.
                    if (cam.dead) b.vel.zero();
                }
                case DEATH_AIR -> { // caught mid-jump by a blast, then dead
                    b.approach(9, 0, 120, dt);
                    if (crossed(0.35f, dt)) { b.launch(11f); cam.jumped = true; }     // takeoff...
                    if (crossed(0.6f, dt)) { // ...a blast hits: dead pose and blown-away velocity
                        knockBack(-1, 0, 80); cam.blastPending = true;
                        // Blown-away motion goes to the camera as blastVelocity; the body's own
                        // velocity is zeroed each step from here on.
                        cam.blastVelocity.set(-10f, 8f, 0); cam.dead = cam.dying = true;
                    }
                    if (cam.dead) b.vel.zero();
                }
                // Emote code appears after 0.3 s; 0 before that.
                case EMOTE_WAVE -> cam.emote = elapsed > 0.3f ? 1 : 0;
                case EMOTE_VICTORY -> cam.emote = elapsed > 0.3f ? 2 : 0;
                case EMOTE_TAUNT -> cam.emote = elapsed > 0.3f ? 3 : 0;
                // Stands still for 1.5 s, then moves forward at 3 m/s; speedScale stays 0.15 from
                // reset.
                case LOW_HEALTH -> b.approach(elapsed > 1.5f ? 3 : 0, 0, 60, dt); // limp forward
                case ADAD -> {  // flip strafe direction every 0.35 s, firing every 0.12 s
                    // Direction flips each 0.35 s window: +z for 0 to 0.35 s, -z to 0.7 s, and so
                    // on. At 216 m/s^2 a full 27 m/s reversal takes 0.125 s on the ground.
                    int dir = ((int) Math.floor(elapsed / 0.35f)) % 2 == 0 ? 1 : -1;
                    b.approach(0, dir * 13.5f, 216, dt);
                    // Shots every 0.12 s from 0.3 s to just under 2.6 s.
                    for (float t = 0.3f; t < 2.6f; t += 0.12f) if (crossed(t, dt)) cam.shoot = true;
                }
                case STRAFE_RUN -> b.approach(0, 13.5f, 216, dt);   // sliding right at the game's run speed
                case BACK_RUN -> b.approach(-13.5f, 0, 216, dt);    // backpedal, camera still faces +x
                case RUN_FIRE -> {
                    b.approach(13.5f, 0, 216, dt);
                    // Same 0.12 s fire spacing, from 0.3 s to just under 2.0 s.
                    for (float t = 0.3f; t < 2.0f; t += 0.12f) if (crossed(t, dt)) cam.shoot = true;
                }
                case RUN_PAST -> { // gun-first: the head tracks the aim through the swing
                    b.approach(13.5f, 0, 216, dt);
                    // Yaw turns a half circle between 0.4 s and 1.4 s while the body keeps running
                    // along +x.
                    cam.yaw = HALF_PI + (float) Math.PI * Pose.ramp(0.4f, 1.4f, elapsed);
                }
                // Same half turn as RUN_PAST, but within 0.1 s while standing.
                case FLICK -> cam.yaw = HALF_PI + (float) Math.PI * Pose.ramp(0.3f, 0.4f, elapsed);
                case CROUCH_RUN -> { cam.crouching = true; b.approach(5, 0, 120, dt); }
                case STRAFE_JUMP -> { // bhop-heavy strafe at speed
                    b.approach(0, 13.5f, 216, dt);
                    // Same relaunch rule as BUNNY_HOP, moving along +z.
                    if (b.grounded && elapsed > 0.4f) { b.launch(11f); cam.jumped = true; }
                }
                // Airborne from the start, so this approach only acts after touchdown.
                case RUN_DROP -> b.approach(13.5f, 0, 216, dt); // keep running after the drop
                // Yaw stays 0 from reset, facing the drop, while the lean grows to 0.4.
                case LEDGE_EDGE -> cam.lean = 0.4f * Pose.ramp(0.5f, 1.0f, elapsed);
                case HOOK_RELEASE -> hookReleasePose(dt);
                case EMOTE_ANVIL -> cam.emote = elapsed > 0.1f ? 4 : 0;   // Brokk
                case EMOTE_FLEX -> cam.emote = elapsed > 0.1f ? 5 : 0;
                case EMOTE_WINGS -> cam.emote = elapsed > 0.1f ? 6 : 0;   // Hilda
                case EMOTE_TWIRL -> cam.emote = elapsed > 0.1f ? 7 : 0;
                case EMOTE_ROAR -> cam.emote = elapsed > 0.1f ? 8 : 0;    // Ulf
                case EMOTE_POUND -> cam.emote = elapsed > 0.1f ? 9 : 0;
                case EMOTE_RUNES -> cam.emote = elapsed > 0.1f ? 10 : 0;  // Sigrun
                case EMOTE_TRANCE -> cam.emote = elapsed > 0.1f ? 11 : 0;
                // Code 18 only between 0.1 s and 3.2 s; 0 afterwards for the rise.
                case EMOTE_ZEN -> cam.emote = elapsed > 0.1f && elapsed < 3.2f ? 18 : 0; // resting
                case GLIDE -> {  // Hilda's glide: sink no faster than 3.2 m/s
                    cam.gliding = true;
                    // Applied before body.step adds gravity, so each step starts its sink from
                    // -3.2 m/s; nothing here calls approach, so the 9 m/s forward speed from reset
                    // is kept.
                    b.vel.y = Math.max(b.vel.y, -3.2f);
                }
                case HIT_HEAD -> {
                    // Hit kind 1, once from the front (-x) and once from behind (+x).
                    if (crossed(0.5f, dt)) queueKnockBack(-1, 0, 40, 1);
                    if (crossed(1.4f, dt)) queueKnockBack(1, 0, 40, 1);   // also from behind: +x
                }
                case HIT_LEGS -> {
                    // Hit kind 2 with a slight -x part and the side along +z, then -z.
                    if (crossed(0.5f, dt)) queueKnockBack(-0.3f, 1, 40, 2);
                    if (crossed(1.4f, dt)) queueKnockBack(-0.3f, -1, 40, 2);
                }
            }
        }

        /**
         * Hit kind 0, the general flinch.
         */
        private void knockBack(float x, float z, float amount) { queueKnockBack(x, z, amount, 0); }

        /**
         * Writes only camera hit fields; a second hit in the same step overwrites direction, force
         * and kind, and hitTaken is never cleared here.
         */
        private void queueKnockBack(float x, float z, float amount, int kind) {
            Pose.CameraPose cam = pose.camera;
            cam.hitTaken = true;
            cam.hitDirection.set(x, 0, z);
            cam.hitForce = amount;
            cam.hitKind = kind;
        }
    }
}
