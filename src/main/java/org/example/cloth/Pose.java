package org.example.cloth;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The procedural player pose: reads the player state in {@link CameraPose} (position, velocity,
 * look angles, stance and one-frame event flags) and poses the {@link PlayerRig} from it every
 * frame: planted feet from a biped {@link GaitController}, two-bone IK for legs and arms, lean
 * from acceleration, hit flinches, recoil, jumps, slides, the dead pose and emotes. Remote players
 * get only position, velocity, look and stance; the events are derived from those. Allocation
 * free per frame.
 */
public final class Pose {
    /** Set when one pose is handed to several models (a preview's), so no model keeps state on it. */
    public boolean shared;

    /** The player state a pose is built from. Event flags are consumed (cleared) by the pose. */
    public static final class CameraPose {
        public final Vector3f position = new Vector3f();
        public final Vector3f pos = position;
        public final Vector3f velocity = new Vector3f();
        public final Vector3f vel = velocity;
        /** The body velocity handed on to the cloth solver. */
        public final Vector3f target = velocity;
        public float yaw, pitch;
        public boolean grounded = true, landed, launched, dead, dying;
        public float landImpact;
        public boolean crouching, sliding, dashing, gliding, rolling;
        public final Vector3f rollOffset = new Vector3f();
        public boolean jumped, doubleJumped, superRelease, slam;
        public float superCharge, lean, recoil, speedScale = 1;
        /** Camera overrides and cues that hud.CameraDelta hands on to the pose. */
        public boolean primaryCue, secondaryCue, tertiaryCue, quaternaryCue, quinaryCue, landingCue;
        public boolean orbitActive, offsetActive, headingActive, lunging, mantling, diving;
        public final Vector3f orbitDirection = new Vector3f(), offset = new Vector3f();
        public final Vector3f headingDirection = new Vector3f(), lungeDirection = new Vector3f();
        public int orbitSide;
        public float orbitRange, opacity, tint;
        public boolean shoot, melee, switched, parry, guard;
        public int weapon, emote, ultimatePose;
        public float ultimateTime;
        public boolean hitTaken, headHit, legHit;
        public final Vector3f hitDirection = new Vector3f();
        public float hitForce;
        public int hitKind;
        public boolean blastPending;
        public final Vector3f blastVelocity = new Vector3f();
        public boolean hookRope, hookReleased;
        public final Vector3f hookAnchor = new Vector3f();
        public final Vector3f anchor = hookAnchor;
        public final Vector3f aimPoint = new Vector3f();
        public boolean aiming, hipFiring, grappling, cleaving, reloadStarted, abilityUsed;
        public float itemRaise, speedFactor = 1, health = 1;
        public boolean sprinting;
        // What the ultimates, finishers, glory moves and hero skills hand on to the pose
        /** Ultimate pose (0 none, 1 orbital .. 7 Folkvangr), its frame, the seconds into it, its lift and the slam burst's speed. */
        public int mode, frame;
        public float time, burstSpeed, lift;
        public boolean hover, glow;
        /** A scripted body (finisher, glory move, skill figure): pose index, stance, effect kind and state, and their timings. */
        public int poseIndex, stance, effectKind, state;
        public float effectTime, elapsed, stride, turn, spin, alertTime, impactRange, heading, drag, drop, tilt, scale = 1;
        public boolean airborne, crouched, shielded, blinking, swinging, strikeFlag, impactFlag, alertFlag, charging, parrying,
                blocking, striking, slamming, cueLaunch, cueImpact, pinned, live, reverse, injured, sneaking, flipped, chargeFlash;
        /** Where a skill figure looks from and moves to, and the hand offset of the item it holds. */
        public final Vector3f eye = new Vector3f(), dir = new Vector3f();
        public float[] gripOffset;
        // The held weapon's swing and recoil (WeaponController3.fillRenderState writes them, the weapon's animation reads them)
        /** Swing kind (0 none, 1 greataxe, 2 twin axes), its stage, seconds into it, its weight and a held swing's ratio (0..1). */
        public int kind, stage;
        public float phase, weight, holdRatio;
        /** A new swing began (the remote view restarts its timing), and the hand it starts from. */
        public boolean resetAim;
        public final Vector3f origin = new Vector3f();
        /** Recoil burst of the last shot: its amount, the muzzle offset it kicks along and its scale. */
        public float burst, burstScale;
        public final Vector3f burstDir = new Vector3f();
        /** The stand-in replays' cues: pulled back by a rope, an ability on, the attack action (0 none). */
        public boolean knockedBack, abilityActive;
        public int action;
        // The view state a lineup avatar copies from its slot (LineupPreview) and the training display's cues (TrainingHeroDisplay)
        /** Camera roll, distance, height, lag, shake, field of view, bob, clip planes, sway, smoothing, damping, wobble, fade and drift; a mirrored view; the body velocity the view extrapolates by. */
        public float roll, dist, height, lag, shake, fov, bob, near, far, sway, smoothing, damping, wobble, fade, drift;
        public boolean mirrored;
        public final Vector3f look = new Vector3f();
        /** Shown, flashing, recoiling, aim locked, muzzle flash; the aim-to-idle blend (0 aiming, 1 idle) and targeting (1 on). */
        public boolean visible = true, flashing, recoiling, locked, muzzleFlash;
        public float blend;
        public int targeting;
        // The hero picker's preview state (HeroSelectMenu): walking or not, and the rate its facing follows the yaw
        public boolean moving;
        public float turnRate;
        // The entity pass's body state: reeling in on the rope, the body hidden (outside the game), its animation frame and the effect speed (CameraDelta's range)
        public boolean reeling, hideBody;
        public int animFrame;
        public float range;

        /** Back to a standing, unarmed-event state; position and velocity are kept. */
        public void reset() {
            grounded = true;
            landed = launched = dead = dying = crouching = sliding = dashing = gliding = rolling = false;
            jumped = doubleJumped = superRelease = slam = shoot = melee = switched = parry = guard = false;
            hitTaken = headHit = legHit = blastPending = hookRope = hookReleased = false;
            landImpact = superCharge = lean = recoil = hitForce = ultimateTime = itemRaise = 0;
            weapon = emote = ultimatePose = hitKind = 0;
            speedScale = speedFactor = health = 1;
        }
    }

    private static final int MODE_GROUND = 0, MODE_AIR = 1, MODE_HANG = 2, MODE_SLIDE = 3, MODE_ROLL = 4,
            MODE_DOWN = 5;

    private static final float LEG = 0.905f;          // usable hip-to-ankle reach (thigh + shin 0.92)
    private static final float PELVIS_HEIGHT = 0.95f; // pelvis above the ground when standing
    private static final float HALF_PI = (float) (Math.PI / 2);

    public final CameraPose camera = new CameraPose();
    public final RigPose rigPose = new RigPose(PlayerRig.RIG);
    /** The same pose as {@link #rigPose}, under the name the animation checks use. */
    public final RigPose cameraRig = rigPose;
    public final GaitController gait = new GaitController(GaitController.GaitPattern.BIPED);
    /** Rate (1/s) at which the lean takes up a new velocity; 0 means 16. Remote players, fed snapshots, set their own. */
    public float speedScale;
    /** false holds the lean, squash, kick and flinch springs where prime left them (a still preview rig). */
    public boolean physical = true;

    private final ChainSolver solver = new ChainSolver();
    private final Spring leanForward = new Spring(2.2f, 0.8f);
    private final Spring leanSide = new Spring(2.2f, 0.8f);
    private final Spring squash = new Spring(3f, 0.6f);
    private final Spring kick = new Spring(6f, 0.45f);
    private final VectorSpring flinch = new VectorSpring(4f, 0.45f);
    private final Spring headSnap = new Spring(5f, 0.4f);
    private final Vector3f fastVel = new Vector3f(), slowVel = new Vector3f();
    private final Vector3f lastPos = new Vector3f(), lastVel = new Vector3f();
    private boolean primed, wasGrounded = true;
    private float bodyYaw, pelvisY, bodyY, airTime, flipTime = -1, rollTime = -1, deathBlend, airBlend, time;
    private int mode;

    // scratch
    private final Quaternionf q = new Quaternionf(), q2 = new Quaternionf(), lookRot = new Quaternionf();
    private final Vector3f v = new Vector3f(), v2 = new Vector3f(), v3 = new Vector3f(), pole = new Vector3f();
    private final Vector3f rest = new Vector3f();
    private final Vector3f[] toe = {new Vector3f(), new Vector3f()};
    private final float[] footYaw = new float[2];
    private final boolean[] reached = new boolean[2], caught = new boolean[2];
    private float emoteBlend, hangBlend;
    private int lastEmote;
    private static final Vector3f LEG_REF = new Vector3f(0, 0, -1), ARM_REF = new Vector3f(0, 0, 1);
    private static final Vector3f TOE_OFFSET = new Vector3f(PlayerRig.RIG.bones[PlayerRig.BONE_TOE_L].position);

    public Pose() {
        for (int i = 0; i < 2; i++) {
            GaitController.Leg leg = gait.legs[i];
            float side = i == 0 ? -1 : 1;
            leg.hipOffset.set(side * 0.15f, PELVIS_HEIGHT, 0);
            leg.footOffset.set(side * 0.13f, 0, -0.04f);
            leg.reach = 0.96f;
        }
        gait.probeDepth = 2.5f;
    }

    // --- Small shared curves -------------------------------------------------------------------

    /** 0 before {@code from}, 1 after {@code to}, linear in between. */
    public static float ramp(float from, float to, float t) {
        return Math.clamp((t - from) / (to - from), 0f, 1f);
    }

    /** Hermite smoothstep of {@code x} between the two edges. */
    public static float smoothstep(float edge0, float edge1, float x) {
        return GaitController.smoothstep(edge0, edge1, x);
    }

    // --- State ---------------------------------------------------------------------------------

    /** 0 on the ground, 1 in the air, 2 on the hook rope, 3 sliding, 4 rolling, 5 down (dead). */
    public int mode() {
        return mode;
    }

    /** Places the body and plants both feet where the camera stands, with no transition. */
    public void prime(SurfaceProbe probe) {
        Vector3f p = camera.position;
        bodyYaw = camera.yaw;
        gait.placeFeet(probe, p, bodyYaw);
        for (int i = 0; i < 2; i++) footYaw[i] = gait.legs[i].yaw;
        // a pose started mid-run starts at the run's height
        pelvisY = p.y + PELVIS_HEIGHT - 0.02f * Math.min((float) Math.hypot(camera.velocity.x, camera.velocity.z), 13.5f);
        bodyY = p.y;
        fastVel.set(camera.velocity.x, 0, camera.velocity.z);
        slowVel.set(fastVel);
        lastPos.set(p);
        lastVel.set(camera.velocity);
        // a pose started mid-run starts with the run's lean
        leanForward.setValue(Math.clamp(0.016f * (fastVel.x * (float) Math.sin(bodyYaw)
                - fastVel.z * (float) Math.cos(bodyYaw)), -0.32f, 0.4f));
        leanSide.setValue(0);
        squash.setValue(0);
        kick.setValue(0);
        headSnap.setValue(0);
        flinch.position.zero();
        flinch.velocity.zero();
        flipTime = rollTime = -1;
        airTime = 0;
        wasGrounded = camera.grounded;
        airBlend = camera.grounded ? 0 : 1;
        deathBlend = camera.dead ? 1 : 0;
        primed = true;
        pose(0, probe);
    }

    /** {@link #prime} under the name the move controller uses. */
    public void setStance(SurfaceProbe probe) {
        prime(probe);
    }

    /** {@link #prime} for the cloth sheets. */
    public void place(SurfaceProbe probe) {
        prime(probe);
    }

    public void step(float dt, SurfaceProbe probe) {
        update(dt, probe);
    }

    public void advance(float dt, SurfaceProbe probe) {
        update(dt, probe);
    }

    /** Advances the pose by {@code dt} seconds from the current camera state. */
    public void update(float dt, SurfaceProbe probe) {
        CameraPose cam = camera;
        Vector3f p = cam.position;
        if (!Float.isFinite(p.x + p.y + p.z)) return;
        if (!Float.isFinite(cam.velocity.x + cam.velocity.y + cam.velocity.z)) cam.velocity.zero();
        // A first frame or a teleport starts over in place.
        if (!primed || p.distanceSquared(lastPos) > 9f) prime(probe);
        dt = Float.isFinite(dt) ? Math.clamp(dt, 0f, 0.25f) : 0f;
        time += dt;
        // Derived events: a remote pose sees only position, velocity and stance.
        boolean grounded = cam.grounded;
        if (grounded && !wasGrounded && airTime > 0.05f) {
            cam.landed = true;
            cam.landImpact = Math.max(cam.landImpact, -lastVel.y);
        }
        if (!grounded) airTime += dt;
        else airTime = 0;
        if (!grounded && airTime > 0.12f && cam.velocity.y - lastVel.y > 4f
                && p.y - groundBelow(probe, p) > 0.5f) cam.doubleJumped = true;
        if (cam.doubleJumped) flipTime = 0;
        if (cam.landed) {
            squash.addImpulse(-Math.min(4f, 0.1f * cam.landImpact));
            cam.landImpact = 0;
            flipTime = -1;
        }
        if (cam.shoot || cam.melee) kick.addImpulse(cam.melee ? 0.06f : 0.08f);
        if (cam.blastPending) flinch.addImpulse(cam.blastVelocity.x * 0.01f, 0, cam.blastVelocity.z * 0.01f);
        if (cam.hitTaken) {
            float len = (float) Math.hypot(cam.hitDirection.x, cam.hitDirection.z);
            if (len > 1e-4f && Float.isFinite(cam.hitForce)) {
                float s = Math.min(cam.hitForce, 200f) * 0.012f / len;
                flinch.addImpulse(cam.hitDirection.x * s, 0, cam.hitDirection.z * s);
                if (cam.hitKind == 1) headSnap.addImpulse(Math.min(cam.hitForce, 200f) * 0.02f);
            }
        }
        if (cam.rolling) rollTime = 0;
        cam.shoot = cam.melee = cam.hitTaken = cam.blastPending = cam.landed = cam.doubleJumped = false;
        cam.jumped = cam.switched = cam.superRelease = cam.rolling = cam.launched = false;
        cam.hitKind = 0;
        if (flipTime >= 0) flipTime = flipTime + dt > 0.6f ? -1 : flipTime + dt;
        if (rollTime >= 0) rollTime = rollTime + dt > 0.45f ? -1 : rollTime + dt;
        wasGrounded = grounded;
        lastVel.set(cam.velocity);
        lastPos.set(p);
        pose(dt, probe);
    }

    /** Ground within a leg's reach: under a planted foot, or else under the body. */
    private boolean isSupported(SurfaceProbe probe) {
        Vector3f p = camera.position;
        if (!gait.halted) {
            for (GaitController.Leg leg : gait.legs) if (leg.planted && leg.footPos.y > p.y - 1.3f) return true;
        }
        return p.y - groundBelow(probe, p) < 1.3f;
    }

    private float groundBelow(SurfaceProbe probe, Vector3f p) {
        return probe.probe(p.x, p.y + 0.5f, p.z, 0, -1, 0, 40f, v3, v2) ? v3.y : p.y - 40f;
    }

    private static float approach(float value, float target, float rate, float dt) {
        return target + (value - target) * (float) Math.exp(-rate * dt);
    }

    private static float wrap(float a) {
        return (float) Math.IEEEremainder(a, Math.PI * 2);
    }

    // --- Posing --------------------------------------------------------------------------------

    private void pose(float dt, SurfaceProbe probe) {
        CameraPose cam = camera;
        Vector3f p = cam.position;
        RigPose rig = rigPose;
        float lookYaw = Float.isFinite(cam.yaw) ? cam.yaw : 0;
        float pitch = Float.isFinite(cam.pitch) ? Math.clamp(cam.pitch, -1.3f, 1.3f) : 0;
        bodyYaw = wrap(bodyYaw + wrap(lookYaw - bodyYaw) * (1 - (float) Math.exp(-14f * dt)));
        if (dt == 0) bodyYaw = wrap(lookYaw);

        mode = cam.dead ? MODE_DOWN : cam.hookRope ? MODE_HANG : cam.sliding ? MODE_SLIDE
                : rollTime >= 0 ? MODE_ROLL : cam.grounded && isSupported(probe) ? MODE_GROUND : MODE_AIR;
        deathBlend = cam.dead ? Math.min(1, deathBlend + dt / 0.7f) : Math.max(0, deathBlend - dt / 0.4f);
        boolean footwork = mode == MODE_GROUND;
        airBlend = approach(airBlend, footwork ? 0 : 1, 14f, dt);
        if (footwork && airBlend < 0.02f) airBlend = 0;

        // lean from acceleration, exact springs so every frame rate leans alike
        float vx = cam.velocity.x, vz = cam.velocity.z;
        float rate = speedScale > 0 ? speedScale : 16f;
        fastVel.set(approach(fastVel.x, vx, rate, dt), 0, approach(fastVel.z, vz, rate, dt));
        slowVel.set(approach(slowVel.x, vx, 3.5f, dt), 0, approach(slowVel.z, vz, 3.5f, dt));
        float fx = (float) Math.sin(bodyYaw), fz = -(float) Math.cos(bodyYaw);
        float ax = (fastVel.x - slowVel.x) * 4f, az = (fastVel.z - slowVel.z) * 4f;
        float speed = (float) Math.hypot(vx, vz);
        float fwdSpeed = fastVel.x * fx + fastVel.z * fz;
        float lean = Math.clamp(0.016f * fwdSpeed + 0.012f * (ax * fx + az * fz), -0.32f, 0.4f);
        float side = Math.clamp(0.012f * (ax * -fz + az * fx), -0.3f, 0.3f);
        if (mode != MODE_GROUND && mode != MODE_AIR) lean = side = 0;
        if (physical) {
        leanForward.step(lean + cam.lean * 0.3f, dt);
        leanSide.step(side, dt);
        squash.step(0, dt);
        kick.step(0, dt);
        headSnap.step(0, dt);
        flinch.stepXyz(0, 0, 0, dt);
        }

        // the feet
        GaitController g = gait;
        float cadence = Math.clamp(1.1f + 0.3f * speed, 1.1f, 3.6f);
        g.strideLength = cadence;
        g.dutyFactor = Math.clamp(0.62f - 0.026f * speed, 0.3f, 0.62f);
        g.swayAmount = Math.min(0.1f + 0.012f * speed, 0.25f);
        if (footwork) {
            if (g.halted || airBlend >= 1) g.placeFeet(probe, p, bodyYaw);
            g.update(dt, probe, p, bodyYaw, cam.velocity, 0);
        } else if (!g.halted) {
            g.halt();
        }

        // pelvis height: standing, crouched, squashed, then low enough for every planted foot
        boolean crouched = cam.crouching || cam.superCharge > 0;
        float ground = footwork ? g.getAverageHeight() : p.y;
        if (footwork) ground = Math.min(ground, p.y + 0.3f);
        float targetY = p.y + PELVIS_HEIGHT - (crouched ? 0.36f : 0.02f * Math.min(speed, 13.5f));
        if (mode == MODE_SLIDE || mode == MODE_ROLL) targetY = p.y + 0.55f;
        if (footwork) {
            float base = targetY;
            targetY = Math.max(Math.min(targetY, ground + PELVIS_HEIGHT), Math.min(base, p.y + 0.62f));
            // a landing squashes the legs, but no lower than the knees allow
            targetY = Math.max(targetY + Math.min(0, squash.value), Math.min(targetY, ground + 0.6f));
        }
        // off the ground the pelvis rides with the body and only eases its height over it
        if (!footwork) pelvisY += p.y - bodyY;
        bodyY = p.y;
        pelvisY = dt == 0 ? targetY : approach(pelvisY, targetY, !footwork ? 10f : targetY < pelvisY ? 30f : 18f, dt);
        pelvisY = Math.min(pelvisY, p.y + PELVIS_HEIGHT);
        if (footwork) {
            // never so low that a knee folds into the ground under the higher foot
            float lowest = Math.max(pelvisY - 0.25f, Math.min(pelvisY, p.y + 0.62f));
            for (GaitController.Leg leg : g.legs) if (leg.planted) lowest = Math.max(lowest, Math.min(pelvisY, leg.footPos.y + 0.62f));
            for (int i = 0; i < 2; i++) {
                GaitController.Leg leg = g.legs[i];
                footYaw[i] = leg.yaw;
                footTarget(leg.footPos, leg.yaw, v);
                hipWorld(i, v2);
                float dx = v.x - v2.x, dz = v.z - v2.z;
                float h = dx * dx + dz * dz;
                float reach = h < LEG * LEG ? v.y + (float) Math.sqrt(LEG * LEG - h) : v.y;
                float weight = leg.planted ? 1 : smoothstep(0.6f, 1f, leg.swingProgress);
                if (reach < pelvisY) pelvisY += (Math.max(reach, lowest) - pelvisY) * weight;
            }
            // a foot lifted onto a higher step takes the hips up with it
            for (int i = 0; i < 2; i++) {
                float lift = gait.legs[i].footPos.y;
                if (!gait.legs[i].planted && airBlend == 0 && lift > p.y + 0.35f) {
                    pelvisY = Math.max(pelvisY, Math.min(p.y + PELVIS_HEIGHT, lift + 0.55f));
                }
            }
        }
        pelvisY = Math.max(pelvisY, Math.min(p.y, ground) + (footwork ? 0.55f : 0.35f));

        // root and trunk
        rig.resetToRest();
        rig.rootPosition.set(p.x, pelvisY - PELVIS_HEIGHT, p.z);
        rig.rootRotation.rotationY(-bodyYaw);
        if (flipTime >= 0) rig.rootRotation.rotateX(-(float) Math.PI * 2 * smoothstep(0f, 0.6f, flipTime));
        float down = smoothstep(0f, 1f, deathBlend);
        if (down > 0) {
            rig.rootRotation.rotateX(-HALF_PI * down);
            rig.rootPosition.y = p.y + 0.27f * down + (pelvisY - PELVIS_HEIGHT - p.y) * (1 - down);
        }
        // flinch: the torso tilts along the push, in body space
        Vector3f fl = flinch.position;
        float fwdFlinch = fl.x * fx + fl.z * fz, sideFlinch = fl.x * -fz + fl.z * fx;
        float trunkPitch = leanForward.value + (crouched ? 1.3f : 0) + (mode == MODE_SLIDE ? -0.45f : 0)
                + (mode == MODE_ROLL ? 0.6f : 0) + (cam.health < 0.3f ? 0.25f : 0) + Math.clamp(fwdFlinch, -0.6f, 0.6f);
        float trunkSide = leanSide.value + Math.clamp(sideFlinch, -0.6f, 0.6f);
        // Local +Z is back, +X is right: tilting forward turns up towards -Z.
        rig.localRotations[PlayerRig.BONE_SPINE].rotateZ(-trunkSide * 0.5f).rotateX(-trunkPitch * 0.5f);
        rig.localRotations[PlayerRig.BONE_CHEST].rotateZ(-trunkSide * 0.5f).rotateX(-trunkPitch * 0.5f)
                .rotateY(mode == MODE_DOWN ? 0 : -0.35f);
        float headPitch = Math.clamp(-pitch * 0.7f + trunkPitch * (crouched ? 0.15f : 0.9f), -1.1f, 1.1f);
        rig.localRotations[PlayerRig.BONE_NECK].rotateY(0.35f).rotateX(headPitch * 0.5f);
        rig.localRotations[PlayerRig.BONE_HEAD].rotateX(headPitch * 0.5f + headSnap.value);
        rig.updateAll();

        // legs
        for (int i = 0; i < 2; i++) {
            int thigh = i == 0 ? PlayerRig.BONE_THIGH_L : PlayerRig.BONE_THIGH_R;
            int shin = i == 0 ? PlayerRig.BONE_SHIN_L : PlayerRig.BONE_SHIN_R;
            int foot = i == 0 ? PlayerRig.BONE_FOOT_L : PlayerRig.BONE_FOOT_R;
            int toeBone = i == 0 ? PlayerRig.BONE_TOE_L : PlayerRig.BONE_TOE_R;
            if (mode == MODE_DOWN) continue;
            // the foot in the air: under the hip, knee raised, per mode
            float s = i == 0 ? -1 : 1;
            Vector3f air = v3;
            if (mode == MODE_SLIDE) airLocal(s * 0.14f, -0.92f, i == 0 ? -0.75f : -0.35f, air);
            else if (mode == MODE_HANG) airLocal(s * 0.14f, -0.85f, -0.1f, air);
            else if (mode == MODE_ROLL) airLocal(s * 0.15f, -0.45f, i == 0 ? -0.3f : 0.05f, air);
            else airLocal(s * 0.15f, -0.72f, i == 0 ? -0.22f : 0.12f, air);
            if (mode == MODE_SLIDE || mode == MODE_ROLL || airBlend < 1 && cam.grounded) air.y = Math.max(air.y, p.y + 0.02f);
            Vector3f t = toe[i];
            if (airBlend >= 1) {
                v2.set(air);
                footYaw[i] = bodyYaw;
            } else {
                v2.set(gait.legs[i].footPos);
                if (airBlend > 0) v2.lerp(air, airBlend);
            }
            // a foot swinging up onto a step higher than the body waits below the hip
            float hipY = rig.worldPositions[thigh].y;
            if (mode == MODE_GROUND && !gait.legs[i].planted && gait.legs[i].footPos.y > p.y + 0.35f
                    && v2.y > hipY - 0.3f) {
                v2.set(t.x, Math.max(Math.min(t.y, hipY - 0.3f), Math.min(v2.y, hipY - 0.3f)), t.z);
            }
            // a foot on the ground moves no faster than a stride allows; off the ground it follows the body
            float maxStep = (2.2f * speed + 5f) * dt;
            if (dt == 0 || mode != MODE_GROUND || t.distanceSquared(v2) <= maxStep * maxStep) t.set(v2);
            else moveAround(t, v2, maxStep);
            caught[i] = t.equals(gait.legs[i].footPos);
            footTarget(t, footYaw[i], v);
            // the knee bends in the body's forward plane, turned a right angle forward from the leg
            pole.set(-fz, 0, fx).cross(v2.set(v).sub(rig.worldPositions[thigh]));
            solver.solveJointPair(rig, thigh, shin, foot, v, pole, 0f, LEG_REF);
            // a planted foot the leg can't reach is no longer planted: it steps
            reached[i] = rig.worldPositions[foot].distanceSquared(v) < 1e-6f;
            if (!reached[i] && airBlend == 0 && gait.legs[i].planted) gait.stepLeg(probe, i, 0.15f);
            q.rotationY(-footYaw[i]);
            rig.setBoneRotation(foot, q);
            rig.updateBone(toeBone);
        }

        // weapon on the aim, hands on the weapon
        int w = Math.floorMod(cam.weapon, PlayerRig.WEAPON_NAMES.length);
        for (int i = 0; i < PlayerRig.WEAPON_NAMES.length; i++) rig.variantActive[PlayerRig.WEAPON_BONES[i]] = i == w;
        if (PlayerRig.GUARD_MARKER >= 0) rig.variantActive[PlayerRig.GUARD_MARKER] = cam.guard;
        Vector3f chest = rig.worldPositions[PlayerRig.BONE_CHEST];
        lookRot.rotationY(-lookYaw).rotateX(-pitch);
        // a shot kicks the weapon up and back; a drawn-back throw or a braced tube pulls it in
        float pull = kick.value + 0.15f * Math.clamp(cam.recoil, 0f, 1f);
        q.set(lookRot).rotateX(kick.value * 2f);
        lookRot.transform(v.set(0.2f, 0.08f, -0.3f + pull)).add(chest);
        if (w == 2) lookRot.transform(v.set(0.2f, 0.22f, 0.1f + pull)).add(chest); // tube on the shoulder
        rig.setBonePosition(PlayerRig.BONE_WEAPON, v);
        rig.setBoneRotation(PlayerRig.BONE_WEAPON, q);
        rig.updateSubtree(PlayerRig.BONE_WEAPON);
        lookRot.transform(v.set(0, 0.1f, -0.45f)).add(chest);
        rig.setBonePosition(PlayerRig.BONE_SHIELD, v);
        rig.setBoneRotation(PlayerRig.BONE_SHIELD, lookRot);
        rig.updateBone(PlayerRig.BONE_SHIELD);
        hangBlend = dt == 0 ? (mode == MODE_HANG ? 1 : 0) : approach(hangBlend, mode == MODE_HANG ? 1 : 0, 12f, dt);
        int emote = cam.ultimatePose > 0 ? 20 + cam.ultimatePose : cam.emote;
        if (emote > 0) lastEmote = emote;
        emoteBlend = approach(emoteBlend, emote > 0 ? 1 : 0, 8f, dt);
        if (dt == 0) emoteBlend = emote > 0 ? 1 : 0;
        emote = emoteBlend > 0.001f ? lastEmote : 0;
        for (int i = 0; i < 2; i++) {
            int arm = i == 0 ? PlayerRig.BONE_ARM_L : PlayerRig.BONE_ARM_R;
            int forearm = i == 0 ? PlayerRig.BONE_FOREARM_L : PlayerRig.BONE_FOREARM_R;
            int hand = i == 0 ? PlayerRig.BONE_HAND_L : PlayerRig.BONE_HAND_R;
            float s = i == 0 ? -1 : 1;
            rest.set(rig.worldPositions[hand]); // the hand hanging at rest
            {
                if (i == 1) v.set(rig.worldPositions[PlayerRig.BONE_WEAPON]);
                else rig.markerPosition(PlayerRig.WEAPON_SUPPORTS[w], v);
                if (i == 1 && hangBlend > 0) {
                    // the rope hand reaches for the anchor
                    v3.set(cam.hookAnchor).sub(rig.worldPositions[arm]);
                    if (!(v3.lengthSquared() > 1e-6f)) v3.set(0, 1, 0);
                    // up the rope, but never back into the cape: no further back than straight up
                    rig.rootRotation.transformInverse(v3.normalize());
                    v3.z = Math.min(v3.z, -0.15f);
                    rig.rootRotation.transform(v3);
                    v.lerp(v3.normalize(0.7f).add(rig.worldPositions[arm]), hangBlend);
                }
                if (emote > 0) {
                    // emotes and ultimate poses: each its own arm figure, swaying
                    float k = emote * 1.7f + i * 2.1f;
                    float wave = (float) Math.sin(time * (4f + emote % 3) + k);
                    rig.rootRotation.transform(v2.set(s * (0.35f + 0.15f * (float) Math.cos(k)),
                            0, -0.15f - 0.1f * (float) Math.sin(k)));
                    v2.add(rig.worldPositions[arm]);
                    v2.y += 0.1f + 0.35f * (float) Math.sin(k * 0.7f) + 0.08f * wave;
                    v.lerp(v2, emoteBlend);
                }
            }
            if (down > 0) v.lerp(rest, down);
            rig.rootRotation.transform(pole.set(s * 0.6f, -1f, 0.5f));
            solver.solveJointPair(rig, arm, forearm, hand, v, pole, 0.01f, ARM_REF);
            if (emoteBlend < 0.5f && (i == 0 || hangBlend < 0.5f) && down < 0.5f) {
                rig.setBoneRotation(hand, rig.worldRotations[PlayerRig.BONE_WEAPON]);
            }
        }
        rig.updateAll();
    }

    /**
     * Moves {@code from} towards {@code to} by at most {@code step}: up before across, across
     * before down, so a foot catching up steps round a ledge rather than through it.
     */
    private static void moveAround(Vector3f from, Vector3f to, float step) {
        float dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        float across = (float) Math.sqrt(dx * dx + dz * dz);
        if (dy > 0) {
            float up = Math.min(dy, step);
            from.y += up;
            step -= up;
        }
        float move = Math.min(across, step);
        if (across > 1e-6f) {
            from.x += dx / across * move;
            from.z += dz / across * move;
        }
        step -= move;
        if (dy < 0 && across - move < 0.02f) from.y += Math.max(dy, -step);
    }

    /** A point in the root's frame (x right, y up, z back) relative to the pelvis, in world space. */
    private void airLocal(float x, float y, float z, Vector3f out) {
        rigPose.rootRotation.transform(out.set(x, y + PELVIS_HEIGHT, z)).add(rigPose.rootPosition);
    }

    /** The ankle position that puts the toe pivot on {@code toePos} with the foot turned to {@code yaw}. */
    private void footTarget(Vector3f toePos, float yaw, Vector3f out) {
        q2.rotationY(-yaw).transform(out.set(TOE_OFFSET)).negate().add(toePos);
    }

    /** World position of hip {@code i} for the current pelvis height and heading. */
    private void hipWorld(int i, Vector3f out) {
        GaitController.rotateY(bodyYaw, i == 0 ? -0.15f : 0.15f, 0, out);
        out.add(camera.position.x, pelvisY, camera.position.z);
    }

    // --- Queries -------------------------------------------------------------------------------

    /** Whether foot {@code i} (0 left, 1 right) is planted on the ground this frame. */
    public boolean isHandPlanted(int i) {
        return mode == MODE_GROUND && airBlend == 0 && gait.legs[i].planted && !gait.halted
                && reached[i] && caught[i];
    }

    public boolean isFootContact(int i) {
        return isHandPlanted(i);
    }

    /** True while a double jump (derived or flagged) plays its flip. */
    public boolean hasDoubleJump() {
        return flipTime >= 0;
    }

    /** Angle in radians between the weapon's barrel and the look direction. */
    public float aimError() {
        float cosPitch = (float) Math.cos(camera.pitch);
        v3.set(cosPitch * (float) Math.sin(camera.yaw), -(float) Math.sin(camera.pitch),
                -cosPitch * (float) Math.cos(camera.yaw));
        rigPose.worldRotations[PlayerRig.BONE_WEAPON].transform(v2.set(0, 0, -1));
        return (float) Math.acos(Math.clamp(v2.dot(v3), -1f, 1f));
    }

    public Vector3f muzzlePoint(Vector3f out) {
        return rigPose.markerPosition(PlayerRig.WEAPON_MUZZLES[Math.floorMod(camera.weapon, PlayerRig.WEAPON_NAMES.length)], out);
    }

    public Vector3f headPoint(Vector3f out) {
        return rigPose.markerPosition(PlayerRig.EYE_MARKER, out);
    }

    /** A point 4 m along the look direction from the eye. */
    public Vector3f aimTarget(Vector3f out) {
        float cosPitch = (float) Math.cos(camera.pitch);
        headPoint(out);
        return out.add(4 * cosPitch * (float) Math.sin(camera.yaw), -4 * (float) Math.sin(camera.pitch),
                -4 * cosPitch * (float) Math.cos(camera.yaw));
    }

    /** Centre of the drawn boxes (weapon and shield left out), weighted by their volume. */
    public Vector3f centerOfMass(Vector3f out) {
        float total = 0;
        Vector3f c = out.zero();
        for (int i = 0; i < rigPose.rig.boxes.length; i++) {
            Rig.Box box = rigPose.rig.boxes[i];
            if (!rigPose.isBoxActive(i, false) || box.boneIndex == PlayerRig.BONE_WEAPON
                    || box.boneIndex == PlayerRig.BONE_PUMP || box.boneIndex == PlayerRig.BONE_SHIELD) continue;
            float m = box.size.x() * box.size.y() * box.size.z();
            rigPose.transformBox(i, v3, null);
            c.fma(m, v3);
            total += m;
        }
        return total > 0 ? c.div(total) : c.set(rigPose.worldPositions[PlayerRig.BONE_PELVIS]);
    }

    // The off-hand item of a dual weapon (the twin axes' second axe).

    /** How far the off hand holds its item: 1 held (the default), 0 gone (thrown); the held-item pass draws it above 0.5. */
    public float secondaryAmount = 1f;
    /** The world rotation the off-hand item takes: the left hand's. */
    public final Quaternionf secondaryRotation = rigPose.worldRotations[PlayerRig.BONE_HAND_L];

    // The thruster points the hero model's side flames and glider wings start from.

    /** World position of the thruster on side (negative: left, else right), written into out. */
    public Vector3f sidePosition(int side, Vector3f out) {
        return rigPose.markerPosition(side < 0 ? PlayerRig.THRUSTER_L_MARKER : PlayerRig.THRUSTER_R_MARKER, out);
    }

    // The posed rig and hands as the skill figures, ultimates and zen read them
    /** The posed rig under the names the skill figures read it by (the same object as rigPose). */
    public final RigPose rig = rigPose, skeleton = rigPose;
    /** A figure left out of the draw, and how far it reaches for a held item. */
    public boolean hidden;
    public float reach;
    /** Whether the head bobs with the stride, and the view angle a figure is framed with (degrees). */
    public boolean bobbing = true;
    public float fov = 70f;

    /** World position of a hand (0 left, 1 right), written into out. */
    public Vector3f jointPosition(int hand, Vector3f out) {
        return out.set(rigPose.worldPositions[hand == 0 ? PlayerRig.BONE_HAND_L : PlayerRig.BONE_HAND_R]);
    }

    // The camera pose under the names the weapon replays read it by, and the pose's events as the combat effects read them
    public final CameraPose state = camera, gunState = camera;
    /** This model is posed and drawn (a stand-in that is not in use is switched off). */
    public boolean active = true;

    /** World position of a bone, written into out. */
    public Vector3f getBonePosition(int bone, Vector3f out) {
        return out.set(rigPose.worldPositions[bone]);
    }

    /** The ultimate pose playing (0 none), the seconds into it and its charge (0..1). */
    public int getAction() {
        return camera.ultimatePose;
    }

    public float getTime() {
        return camera.ultimateTime;
    }

    public float getStrength() {
        return camera.superCharge;
    }

    /** The charge of the shot being held, as the weapon animation reads a remote player's. */
    public float chargeLevel() {
        return camera.superCharge;
    }

    /** Where a used ability's one-shot event plays: the body's position, while an ability was used this frame. */
    public boolean readPosition(Vector3f out) {
        if (!camera.abilityUsed) return false;
        out.set(camera.position);
        return true;
    }

    /** Foot g (0 left, 1 right) is planted this frame, and where it stands. */
    public boolean isFlagSet(int g) {
        return isFootContact(g);
    }

    public Vector3f getGrip(int g, Vector3f out) {
        return out.set(rigPose.worldPositions[g == 0 ? PlayerRig.BONE_FOOT_L : PlayerRig.BONE_FOOT_R]);
    }

    /** A hand: side below 0 the left one, else the right one. */
    public Vector3f getPoint(int side, Vector3f out) {
        return jointPosition(side < 0 ? 0 : 1, out);
    }

    // The body's facing and launch as the debris effect reads them

    /** A body's launch as a hard hit leaves it: on the ground or thrown, speed, the launch angle class and the hit's direction. */
    public static final class Motion {
        public boolean grounded = true, launched;
        public float speed, angle;
        public final Vector3f dir = new Vector3f();
    }

    /** The yaw the body faces, in radians (the camera's yaw at the last update). */
    public float getYaw() {
        return bodyYaw;
    }

    // The cape hung on this pose (the hero picker's preview attaches the cape it simulates against the pose)
    public RopeSim cape;

    public void attach(RopeSim rope) {
        cape = rope;
    }
}
