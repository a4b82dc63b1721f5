/*
 * Runs a fixed sequence of numeric checks on the animation code and reports the result through the
 * process exit status. main calls each test method in turn. Each test drives the IK solver, the
 * springs, the rig text format, the gait controller or whole Pose instances over many frames,
 * keeps the worst measurement it sees, and hands one boolean and a message to check. All tests
 * share one seeded Random, so adding or removing a random draw in one test shifts the inputs of
 * every test that draws after it. isPoseValid records its reason in lastFailure, and the emote and
 * random-input tests read that text into their messages.
 */
package org.example.cloth;

import com.sun.management.ThreadMXBean;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.Set;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Self-test of the character animation: IK solvers, springs, the rig text format, gait patterns,
 * planted feet, terrain, quality measures over every timeline, remote players, lean and flinch,
 * cloth, emotes, random input, allocation and time. Prints one line per check and exits with 1
 * if any check failed.
 */
public final class AnimationSelfTest {
    /**
     * Incremented by check only when a condition is false; main turns a non-zero count into exit
     * status 1.
     */
    private static int failCount;
    /**
     * Incremented once per check call, whether it passes or fails.
     */
    private static int checkCount;
    /**
     * The fixed seed makes every run draw the same inputs. randomDirection, the IK test and the
     * random-frame test all draw from this one generator, so its sequence depends on the order of
     * the calls in main.
     */
    private static final Random random = new Random(1234L);
    // why the last pose check failed, appended to the failure messages
    private static String lastFailure = "";

    /**
     * Runs every test group once, in a fixed order, then prints a summary and exits. Later groups
     * see the Random state left by earlier ones.
     */
    public static void main(String[] args) {
        // Set before any other code runs, so AWT classes loaded later work without a display.
        System.setProperty("java.awt.headless", "true");
        // Wall-clock start, used only for the elapsed seconds in the summary line.
        long start = System.nanoTime();
        testTwoBoneIk();
        testSprings();
        testRigFormat();
        testGaitPatterns();
        // The same foot checks run at 60 and 144 fps, so a result that depends on the frame rate
        // shows up as a failure at one of the two rates.
        testPlantedFeet(1 / 60f);
        testPlantedFeet(1 / 144f);
        testTerrain();
        testLedgeEdge();
        testQualityTimelines();
        testDeadPose();
        testRemotePlayers();
        testLeanFlinch();
        testCloth();
        testAllTimelines();
        testEmotes();
        testRandomFrames();
        testAllocationAndTime();
        // Locale.ROOT keeps the decimal separator a dot, whatever the machine's locale is.
        System.out.printf(Locale.ROOT, "%n%d checks, %d failed (%.1f s)%n",
                checkCount, failCount, (System.nanoTime() - start) / 1e9);
        System.out.println(failCount == 0 ? "ANIM SELF-TEST OK" : "ANIM SELF-TEST FAILED");
        // Exit status 0 only when no check failed, so a script calling this program can test the
        // result.
        System.exit(failCount == 0 ? 0 : 1);
    }

    /**
     * Counts the check, counts it again as failed when ok is false, and prints one aligned line.
     * It never throws, so every later check still runs after a failure.
     */
    private static void check(boolean ok, String what) {
        checkCount++;
        if (!ok) failCount++;
        System.out.println((ok ? "  ok    " : "  FAIL  ") + what);
    }

    /**
     * False as soon as any component is NaN or infinite. The tests use this to detect solver
     * blow-ups.
     */
    private static boolean isFinitePoint(Vector3f point) {
        return Float.isFinite(point.x) && Float.isFinite(point.y) && Float.isFinite(point.z);
    }

    /**
     * Rejection sampling: it draws points in the cube [-1,1]³ and keeps only those inside the unit
     * ball but at least 0.1 from the origin (length squared at least 0.01). Normalizing such a
     * point gives a uniformly spread direction, and the vector is never close to zero length when
     * it is normalized.
     */
    private static void randomDirection(Vector3f out) {
        do {
            out.set(random.nextFloat() * 2 - 1, random.nextFloat() * 2 - 1, random.nextFloat() * 2 - 1);
        } while (out.lengthSquared() < 0.01f || out.lengthSquared() > 1);
        // Every surviving vector has length between 0.1 and 1, so normalize never divides by a
        // value near zero.
        out.normalize();
    }

    // region IK
    static void testTwoBoneIk() {
        System.out.println("IK");
        // One solver instance is reused for every solve in this method.
        ChainSolver solver = new ChainSolver();
        Vector3f root = new Vector3f();
        Vector3f target = new Vector3f();
        Vector3f pole = new Vector3f();
        Vector3f joint = new Vector3f();
        Vector3f end = new Vector3f();
        Vector3f tmp = new Vector3f();

        // reachable targets at every distance and bone relation
        float maxError = 0;
        float maxLengthDrift = 0;
        for (int i = 0; i < 5000; i++) {
            // The root is spread over a 20 m cube, so the test also covers positions away from the
            // origin.
            root.set(random.nextFloat() * 20 - 10, random.nextFloat() * 20 - 10, random.nextFloat() * 20 - 10);
            // Bone lengths a and b each lie in [0.2, 0.7] m.
            float a = 0.2f + random.nextFloat() * 0.5f;
            float b = 0.2f + random.nextFloat() * 0.5f;
            float soft = 0.02f;
            // The target distance stays above the folded limb length |a − b| and below full reach
            // minus the soft value minus 1 mm. For example, a = 0.5 and b = 0.3 give a range from
            // 0.21 to 0.779 m, where an exact hit is expected.
            float minDist = Math.abs(a - b) + 0.01f;
            float maxDist = a + b - soft - 0.001f;
            randomDirection(tmp);
            // Places the target at a random distance within that range along the random direction
            // tmp.
            target.set(root).fma(minDist + random.nextFloat() * (maxDist - minDist), tmp);
            randomDirection(pole);
            // The solve writes the middle joint into joint and the chain end into end. Both are
            // measured below against the target and against the two bone lengths.
            solver.solveTwoBone(root, target, a, b, pole, soft, joint, end);
            maxError = Math.max(maxError, end.distance(target));
            // The length drift is the larger of the two bone-length errors, so a solver that
            // reaches the target by stretching a bone still fails.
            maxLengthDrift = Math.max(maxLengthDrift, Math.max(
                    Math.abs(joint.distance(root) - a), Math.abs(end.distance(joint) - b)));
        }
        // 1 cm tolerance on reaching the target. The bone-length check below uses 1 mm.
        check(maxError < 1e-2f, String.format(Locale.ROOT,
                "two-bone IK reaches 5000 reachable targets (worst %.2e m)", maxError));
        check(maxLengthDrift < 1e-3f, String.format(Locale.ROOT,
                "two-bone IK keeps bone lengths (worst %.2e m)", maxLengthDrift));

        // unreachable targets: stretch straight ahead, never NaN
        boolean noNan = true;
        float worstOvershoot = 0;
        for (int i = 0; i < 2000; i++) {
            root.set(random.nextFloat() * 4, random.nextFloat() * 4, random.nextFloat() * 4);
            randomDirection(tmp);
            // The distance is at least 1.01 m and up to about 1001 m, always beyond the 0.92 m
            // total of the two 0.46 m bones.
            target.set(root).fma(1.01f + random.nextFloat() * 1e3f, tmp);
            randomDirection(pole);
            solver.solveTwoBone(root, target, 0.46f, 0.46f, pole, 0.02f, joint, end);
            noNan &= isFinitePoint(joint) && isFinitePoint(end);
            // Overshoot is the end's distance from the root minus 0.92. A positive value means the
            // chain was stretched past its bones.
            worstOvershoot = Math.max(worstOvershoot, end.distance(root) - (0.46f + 0.46f));
        }
        // The end may pass full reach by at most 0.1 mm.
        check(noNan && worstOvershoot <= 1e-4f,
                "unreachable targets: finite, end stops at full reach");

        // degenerate input must not produce NaN: target on the root, NaN and far targets,
        // zero and NaN poles, pole along the limb, zero-length bones
        Vector3f[] degenerateTargets = {
                new Vector3f(0, 0, 0), new Vector3f(Float.NaN, 0, 0), new Vector3f(1e6f, -1e6f, 1e6f),
                new Vector3f(0, 1e-9f, 0)};
        // Pole cases: zero, straight up, NaN, and along -z.
        Vector3f[] degeneratePoles = {
                new Vector3f(), new Vector3f(0, 1, 0), new Vector3f(Float.NaN, 1, 0), new Vector3f(0, 0, -1)};
        boolean degenerateFinite = true;
        // 4 targets × 4 poles × 4 length pairs gives 64 solves. The length pairs include a
        // zero-length first bone and a zero-length second bone.
        for (Vector3f degenerateTarget : degenerateTargets)
            for (Vector3f degeneratePole : degeneratePoles)
                for (float[] lengths : new float[][]{{0.46f, 0.46f}, {0, 0.5f}, {0.5f, 0}, {0.3f, 0.6f}}) {
                    // The root is always the origin here, so the first target lies exactly on the
                    // root and the last lies 1e-9 m above it.
                    solver.solveTwoBone(new Vector3f(), degenerateTarget, lengths[0], lengths[1],
                            degeneratePole, 0.02f, joint, end);
                    degenerateFinite &= isFinitePoint(joint) && isFinitePoint(end);
                }
        check(degenerateFinite, "degenerate input (target on root, NaN target/pole, "
                + "zero pole, pole along limb, zero bone) never NaNs");

        // look rotation maps the reference axis onto the direction
        Quaternionf look = new Quaternionf();
        Vector3f direction = new Vector3f();
        // lookRotation must map this reference axis onto the first direction. The second reference
        // axis and direction are passed alongside it.
        Vector3f referenceAxis = new Vector3f(0, -1, 0);
        Vector3f referenceAlt = new Vector3f(0, 0, -1);
        Vector3f mapped = new Vector3f();
        float worstLook = 0;
        boolean lookFinite = true;
        for (int i = 0; i < 2000; i++) {
            randomDirection(tmp);
            randomDirection(direction);
            // Every 50th iteration (i = 0, 50, …) the second direction equals the first. This
            // covers the case where both directions coincide.
            if (i % 50 == 0) direction.set(tmp);
            solver.lookRotation(referenceAxis, referenceAlt, tmp, direction, look);
            // Rotates a copy of the reference axis. The distance of the result from tmp is the
            // mapping error.
            look.transform(mapped.set(referenceAxis));
            worstLook = Math.max(worstLook, mapped.distance(tmp));
            // Summing the four components turns any NaN or infinity into a non-finite sum, so one
            // test covers all of them.
            lookFinite &= Float.isFinite(look.x + look.y + look.z + look.w);
        }
        check(lookFinite && worstLook < 1e-4f, String.format(Locale.ROOT,
                "look rotation maps the rest axis onto the direction (worst %.1e)", worstLook));

        // rig integration: leg and arm IK on random FK poses reach reachable targets
        RigPose rig = new Pose().cameraRig;
        float worstLeg = 0;
        float worstArm = 0;
        for (int i = 0; i < 1000; i++) {
            // Resets the rig to its rest pose before each trial, so every solve starts from the
            // same bone rotations.
            rig.reset();
            rig.rootPosition.set(random.nextFloat() * 10, random.nextFloat() * 3, random.nextFloat() * 10);
            rig.rootRotation.rotationY(random.nextFloat() * 6.28f);
            // World positions must be current before the thigh position is read as the base for
            // the target.
            rig.updateWorld();
            randomDirection(tmp);
            // The target lies 0.1 to 0.89 m from the thigh along a random direction.
            target.set(rig.worldPositions[PlayerRig.BONE_THIGH_L]).fma(0.1f + random.nextFloat() * 0.79f, tmp);
            randomDirection(pole);
            // After the solve, updateWorld recomputes the world positions, and only then is the
            // foot compared with the target.
            solver.solveLimb(rig, PlayerRig.BONE_THIGH_L, PlayerRig.BONE_SHIN_L, PlayerRig.BONE_FOOT_L, target,
                    pole, 0.012f, new Vector3f(0, 0, -1));
            rig.updateWorld();
            worstLeg = Math.max(worstLeg, rig.worldPositions[PlayerRig.BONE_FOOT_L].distance(target));

            // The arm target reuses the leg's random direction, at 0.05 to 0.6 m from the
            // upper-arm bone. It starts from the pose the leg solve has left.
            target.set(rig.worldPositions[PlayerRig.BONE_ARM_L]).fma(0.05f + random.nextFloat() * 0.55f, tmp);
            solver.solveLimb(rig, PlayerRig.BONE_ARM_L, PlayerRig.BONE_FOREARM_L, PlayerRig.BONE_HAND_L, target,
                    pole, 0.02f, new Vector3f(0, 0, 1));
            rig.updateWorld();
            worstArm = Math.max(worstArm, rig.worldPositions[PlayerRig.BONE_HAND_L].distance(target));
        }
        check(worstLeg < 1e-2f && worstArm < 1e-2f, String.format(Locale.ROOT,
                "rig limb IK within 1 cm after FK (leg %.2e m, arm %.2e m)", worstLeg, worstArm));

        // FABRIK on a synthetic chain
        Vector3f[] chain = new Vector3f[5];
        float[] lengths = {0.4f, 0.3f, 0.3f, 0.2f};
        float worstFabrik = 0;
        boolean fabrikFinite = true;
        for (int i = 0; i < 1000; i++) {
            chain[0] = new Vector3f();
            // Rebuilt each iteration, so every solve starts from the same chain: each point hangs
            // one segment length below the previous one and moves 0.01·j in z, so the start is not
            // a perfectly straight line.
            for (int j = 1; j < 5; j++) chain[j] = new Vector3f(chain[j - 1]).add(0, -lengths[j - 1], 0.01f * j);
            randomDirection(tmp);
            // The target distance from the origin is 0.2 to 1.1 m, inside the chain's 1.2 m total.
            target.set(tmp).mul(0.2f + random.nextFloat() * 0.9f);
            // The value solveFabrik returns is taken as the remaining error. The arguments after
            // the target are 30 iterations and a tolerance of 1e-4.
            worstFabrik = Math.max(worstFabrik, solver.solveFabrik(chain, lengths, 4, target, 30, 1e-4f));
            // unreachable too: must stay finite
            target.set(tmp).mul(5);
            // Runs on the chain already moved by the reachable solve, so the unreachable case
            // starts from a non-rest shape.
            solver.solveFabrik(chain, lengths, 4, target, 30, 1e-4f);
            // Every chain point, not only the end, must stay finite.
            for (Vector3f point : chain) fabrikFinite &= isFinitePoint(point);
        }
        check(worstFabrik < 1e-2f && fabrikFinite, String.format(Locale.ROOT,
                "FABRIK reaches reachable targets (worst %.2e m), finite otherwise", worstFabrik));

        // CCD through the rig along the braid bones
        float worstTail = 0;
        // The braid bones serve as a CCD chain inside the real rig.
        int[] braid = PlayerRig.BONES_BRAID;
        for (int i = 0; i < 300; i++) {
            rig.reset();
            // The root is put back at the origin with no rotation, so the braid root is the same
            // in every trial.
            rig.rootPosition.zero();
            rig.rootRotation.identity();
            rig.updateWorld();
            randomDirection(tmp);
            // Flips the direction downward, so targets lie at or below the braid root.
            if (tmp.y > 0) tmp.y = -tmp.y;
            // The target is 0.12 to 0.32 m from the first braid bone.
            target.set(rig.worldPositions[braid[0]]).fma(0.12f + random.nextFloat() * 0.2f, tmp);
            // solveCcd runs up to 40 iterations. The value it returns is taken as the residual
            // distance to the target.
            worstTail = Math.max(worstTail, solver.solveCcd(rig, braid, target, 40, 0.6f));
        }
        check(worstTail < 1e-2f, String.format(Locale.ROOT,
                "CCD on rig bones reaches reachable targets (worst %.2e m)", worstTail));

        // aim chain: each bone turns up to its own yaw and pitch limit
        rig.reset();
        int[] aimBones = {PlayerRig.BONE_SPINE, PlayerRig.BONE_CHEST, PlayerRig.BONE_NECK};
        float[] yawLimits = {0.5f, 0.4f, 0.6f};
        float[] pitchLimits = {0.3f, 0.2f, 0.35f};
        // The last two values, 3.0 and -3.0, are larger in size than every yaw and pitch limit, so
        // each bone is pushed against its limits.
        solver.solveAimChain(rig, aimBones, new float[]{0.4f, 0.4f, 0.2f}, new float[]{0.3f, 0.4f, 0.3f},
                yawLimits, pitchLimits, 3.0f, -3.0f);
        boolean aimOk = true;
        Vector3f boneForward = new Vector3f();
        for (int i = 0; i < aimBones.length; i++) {
            // A bone's forward is its local -z. Only the local rotation is read, so this is the
            // bone's own turn, not the combined turn of the chain.
            rig.localRotations[aimBones[i]].transform(boneForward.set(0, 0, -1));
            // Yaw around y: forward (0,0,-1) gives 0, and (1,0,0) gives +π/2.
            float yaw = (float) Math.atan2(boneForward.x, -boneForward.z);
            // The clamp keeps asin from returning NaN when rounding pushes -y slightly past ±1.
            float pitch = (float) Math.asin(Math.clamp(-boneForward.y, -1.0f, 1.0f));
            // Yaw and pitch may not exceed their limits by more than 0.001 rad, and yaw must end
            // within 0.001 of its limit, which proves the bone turned all the way.
            aimOk &= Math.abs(yaw) <= yawLimits[i] + 0.001f && Math.abs(pitch) <= pitchLimits[i] + 0.001f
                    && Math.abs(yaw) > yawLimits[i] - 0.001f;
        }
        check(aimOk, "aim chain: each bone turns to its own yaw and pitch limit, no more");
    }

    // endregion
// region Springs
    static void testSprings() {
        System.out.println("Springs");
        // Frame times for 30, 60, 144 and 240 fps.
        float[] fps = {1 / 30f, 1 / 60f, 1 / 144f, 1 / 240f};

        // critically damped reaching a step: no overshoot, converges, matches the exact solution
        boolean criticalOk = true;
        float worstCriticalError = 0;
        float worstOvershoot = 0;
        for (float dt : fps) {
            // The exact solution below uses omega = 2π·4 ≈ 25.1 rad/s with the critically damped
            // formula, so this spring is taken as 4 Hz with damping ratio 1.
            Spring spring = new Spring(4, 1);
            float omega = 4 * (float) Math.PI * 2;
            float t = 0;
            float peak = 0;
            boolean validated = false;
            while (t < 2) {
                // Each frame drives the spring toward the target 1 from its start at 0.
                spring.step(1, dt);
                t += dt;
                peak = Math.max(peak, spring.value);
                // Validates once, at the first frame at or after 0.5 s. The 1e-4 tolerance absorbs
                // rounding in the summed t. 0.5 s is a whole number of frames at every rate
                // tested.
                if (!validated && t >= 0.5f - 1e-4f) {
                    // Step response of a critically damped spring starting at rest: 1 − (1 +
                    // ωt)·e^(−ωt). At t = 0.5 this is about 1 − 13.57·3.5e-6 ≈ 0.99995.
                    float exact = 1 - (1 + omega * t) * (float) Math.exp(-omega * t);
                    worstCriticalError = Math.max(worstCriticalError, Math.abs(exact - spring.value));
                    validated = true;
                }
                criticalOk &= Float.isFinite(spring.value);
            }
            // After 2 s the value must lie within 1e-3 of the target.
            criticalOk &= Math.abs(spring.value - 1) < 1e-3f;
            // Any peak above 1 counts as overshoot. The check allows only 1e-4 of it.
            worstOvershoot = Math.max(worstOvershoot, peak - 1);
        }
        check(criticalOk && worstCriticalError < 1e-3f && worstOvershoot < 1e-4f, String.format(Locale.ROOT,
                "critically damped spring: settles, no overshoot, exact at 30..240 fps (err %.1e)",
                worstCriticalError));

        // frame-rate independence: the same value at every rate, bounded at huge dt
        float[] samples = new float[fps.length];
        boolean frameRateIndependent = true;
        for (int f = 0; f < fps.length; f++) {
            // Damping 0.3 makes this spring oscillate, which shows frame-rate errors more clearly
            // than a critically damped one.
            Spring spring = new Spring(3, 0.3f);
            float t = 0;
            boolean taken = false;
            while (t < 5) {
                spring.step(1, fps[f]);
                t += fps[f];
                // Samples at the first frame at or after 0.5 s. That instant is 15, 30, 72 and 120
                // frames at the four rates, so all samples refer to the same moment.
                if (!taken && t >= 0.5f - 1e-4f) {
                    samples[f] = spring.value;
                    taken = true;
                }
            }
            // After 5 s the spring must be within 1 cm of its target at every rate.
            frameRateIndependent &= Math.abs(spring.value - 1) < 1e-2f;
        }
        float worstFrameRateError = 0;
        // The spread is measured against the 60 fps sample (index 1).
        for (float sample : samples) worstFrameRateError = Math.max(worstFrameRateError, Math.abs(sample - samples[1]));
        // 0.5 s frames must not explode
        Spring stiff = new Spring(8, 0.2f);
        boolean bounded = true;
        for (int i = 0; i < 100; i++) {
            stiff.step(i % 2 == 0 ? 1 : -1, 0.5f);
            bounded &= Math.abs(stiff.value) <= 2;
        }
        check(bounded && frameRateIndependent && worstFrameRateError < 2e-3f, String.format(Locale.ROOT,
                "under-damped spring: frame-rate independent (spread %.1e), bounded at dt 0.5 s",
                worstFrameRateError));

        // an impulse swings out to about its size
        Spring kick = new Spring(6, 0.45f);
        kick.addImpulse(0.1f);
        float maxKick = 0;
        // step returns the new value, which is used directly as the displacement.
        for (int i = 0; i < 240; i++) maxKick = Math.max(maxKick, Math.abs(kick.step(0, 1 / 240f)));
        check(Math.abs(maxKick - 0.1f) < 0.01f, String.format(Locale.ROOT,
                "spring kick swings out to its peak (%.3f for 0.1)", maxKick));

        // vector and rotation springs converge too
        boolean vectorConverged = true;
        boolean rotationConverged = true;
        for (float dt : fps) {
            VectorSpring vectorSpring = new VectorSpring(3, 0.5f);
            QuaternionSpring rotationSpring = new QuaternionSpring(3, 1);
            // 2.97 rad is about 170°, so the rotation spring starts almost opposite its target.
            Quaternionf target = new Quaternionf().rotationAxis(2.97f, new Vector3f(1, 2, 3).normalize());
            for (float t = 0; t < 4; t += dt) {
                vectorSpring.stepXyz(1, -2, 3, dt);
                rotationSpring.step(target, dt);
                // Checked on every frame, so a transient NaN fails the test even if the value
                // later recovers.
                vectorConverged &= isFinitePoint(vectorSpring.position);
                rotationConverged &= Float.isFinite(rotationSpring.orientation.w);
            }
            vectorConverged &= vectorSpring.position.distance(1, -2, 3) < 1e-2f;
            // Angle between two rotations is 2·acos(|dot|). The absolute value treats q and −q as
            // the same rotation, and min(1, …) keeps acos defined when rounding gives a dot
            // slightly above 1.
            float angleToTarget = 2 * (float) Math.acos(Math.min(1, Math.abs(rotationSpring.orientation.dot(target))));
            rotationConverged &= angleToTarget < 1e-2f;
        }
        check(vectorConverged && rotationConverged,
                "vector and rotation springs converge at 30..240 fps (rotation from 170 deg away)");
    }

    // endregion
// region Rig format
    static void testRigFormat() {
        System.out.println("Rig format");
        Rig original = PlayerRig.RIG;
        // Round trip: the rig is written to text and parsed back, and every field is then
        // compared.
        Rig reloaded = Rig.parse(original.serialize());
        // Counts and variants are compared first. Each loop below stops as soon as roundtrip turns
        // false.
        boolean roundtrip = original.bones.length == reloaded.bones.length
                && original.boxes.length == reloaded.boxes.length
                && original.markers.length == reloaded.markers.length
                && Arrays.equals(original.variants, reloaded.variants);
        for (int i = 0; roundtrip && i < original.bones.length; i++) {
            var a = original.bones[i];
            var b = reloaded.bones[i];
            // Positions must match within 1e-5 m. Euler angles get 1e-4, a looser tolerance.
            roundtrip &= a.name.equals(b.name) && a.parentIndex == b.parentIndex
                    && a.position.distance(b.position) < 1e-5f && a.euler.distance(b.euler) < 1e-4f;
        }
        for (int i = 0; roundtrip && i < original.boxes.length; i++) {
            Rig.Box a = original.boxes[i];
            Rig.Box b = reloaded.boxes[i];
            // Also checks that name lookup gives the same box index in both rigs, so names stay
            // unique and in order.
            roundtrip &= a.name.equals(b.name) && reloaded.boxIndex(a.name) == original.boxIndex(a.name)
                    && a.boneIndex == b.boneIndex && a.size.distance(b.size) < 1e-5f && a.offset.distance(b.offset) < 1e-5f
                    && a.rotation.equals(b.rotation, 1e-5f) && a.shade == b.shade && Arrays.equals(a.textures, b.textures)
                    && Objects.equals(a.tag, b.tag) && Objects.equals(a.variant, b.variant)
                    && a.color == b.color && a.glow == b.glow && a.fingerprinted == b.fingerprinted;
        }
        // Markers are compared by name, bone, position and rotation.
        for (int i = 0; roundtrip && i < original.markers.length; i++) {
            var a = original.markers[i];
            var b = reloaded.markers[i];
            roundtrip &= a.name.equals(b.name) && a.boneIndex == b.boneIndex
                    && a.position.distance(b.position) < 1e-5f && a.rotation.distance(b.rotation) < 1e-4f;
        }
        check(roundtrip, "player rig: " + original.bones.length + " bones, "
                + original.boxes.length + " boxes, " + original.markers.length
                + " markers survive toText -> parse unchanged (names, tags, textures, shading, markers)");

        // '#' in names versus comments
        Rig tiny = Rig.parse("rig t\nbone a# - 0 0 0 # comment\nbox a# 0 0 0 1 1 1 name=x#1");
        check(tiny.boxIndex("x#1") == 0, "'#' inside names is kept, '#' after a space starts a comment");

        // sym creates mirrored pairs
        check(PlayerRig.RIG.bones[PlayerRig.BONE_THIGH_R].position.x()
                        == -PlayerRig.RIG.bones[PlayerRig.BONE_THIGH_L].position.x(),
                "sym lines mirror bones left to right");

        // parse errors carry the line number
        boolean errorOk = false;
        try {
            Rig.parse("bone a - 0 0 0\nbone b missing 0 0 0");
        } catch (IllegalArgumentException e) {
            // If no exception is thrown, errorOk stays false and the check fails.
            errorOk = e.getMessage().contains("line 2");
        }
        check(errorOk, "parse errors name the line");
    }

    // endregion
// region Gait
    static void testGaitPatterns() {
        System.out.println("Gait patterns");
        for (GaitController.GaitPattern pattern : GaitController.GaitPattern.values()) {
            // Only patterns other than BIPED are tested here, with a synthetic leg layout.
            if (pattern == GaitController.GaitPattern.BIPED) continue;
            GaitController gait = new GaitController(pattern);
            int legs = gait.legs.length;
            int rows = legs / 2;
            // Even indices are left legs (side −1) and odd indices right legs. Legs pair up in
            // rows from back to front. With 6 legs, rows = 3 and leg 4 gets forward = 1, so its
            // hip z is 0.5 and its foot z is 0.7.
            for (int i = 0; i < legs; i++) {
                float side = (i % 2 == 0) ? -1 : 1;
                // rows == 1 avoids dividing by zero when there is only one pair.
                float forward = rows == 1 ? 0 : (float) (i / 2) / (rows - 1);
                gait.legs[i].hipOffset.set(side * 0.3f, 0.6f, -0.5f + forward);
                gait.legs[i].footOffset.set(side * 0.7f, 0, -0.7f + forward * 1.4f);
                gait.legs[i].reach = 1.3f;
            }
            gait.strideLength = 1.4f;
            // WAVE8 gets a longer ground phase (0.75) than the other patterns (0.55).
            gait.dutyFactor = pattern == GaitController.GaitPattern.WAVE8 ? 0.75f : 0.55f;
            gait.swayAmount = 0.15f;

            // Starts 2 m before the origin and moves along +x at 2 m/s, with yaw π/2 matching that
            // direction.
            Vector3f position = new Vector3f(-2, 0, 0);
            Vector3f velocity = new Vector3f(2, 0, 0);
            float yaw = (float) Math.PI / 2;
            // placeFeet runs once before the loop, so every foot starts on the terrain.
            gait.placeFeet(TerrainProbe.INSTANCE, position, yaw);

            float dt = 1 / 60f;
            float worstSlip = 0;
            float worstGroundError = 0;
            int minPlantedFeet = legs;
            boolean diagonalOk = true;
            Vector3f[] lastPlanted = new Vector3f[legs];
            boolean[] wasPlanted = new boolean[legs];
            for (int i = 0; i < legs; i++) lastPlanted[i] = new Vector3f();

            // 720 frames at 60 fps is 12 s, enough for about 24 m of travel over the probe's
            // terrain.
            for (int step = 0; step < 720; step++) {
                position.x += velocity.x * dt;
                // body height follows the feet, but never above the support height
                position.y += (gait.getAverageHeight() - position.y) * Math.min(1, dt * 8);
                position.y = Math.min(position.y, gait.getSupportHeight(0.92f));
                // The body is moved first and the gait updated after it, so each frame the feet
                // react to the new body position.
                gait.update(dt, TerrainProbe.INSTANCE, position, yaw, velocity, 0);

                int planted = 0;
                for (int i = 0; i < legs; i++) {
                    GaitController.Leg leg = gait.legs[i];
                    if (leg.planted) {
                        planted++;
                        // On the first planted frame the landing point is recorded, and its height
                        // is compared with the terrain at the same x/z.
                        if (!wasPlanted[i]) {
                            lastPlanted[i].set(leg.footPos);
                            // landing must happen on the surface at that x/z
                            worstGroundError = Math.max(worstGroundError, Math.abs(leg.footPos.y
                                    - TerrainProbe.heightAt(leg.footPos.x, leg.footPos.z)));
                        } else {
                            // While the foot stays planted, any distance from its landing point
                            // counts as slip. The check allows at most 0.1 mm.
                            worstSlip = Math.max(worstSlip, leg.footPos.distance(lastPlanted[i]));
                        }
                    } else if (step > 60 && !leg.swinging) {
                        // two legs in the air together must be allowed by their phase offsets
                        for (int j = 0; j < legs; j++) {
                            GaitController.Leg other = gait.legs[j];
                            if (j == i || other.planted || other.swinging || !gait.walking) continue;
                            // Phase distance between two legs on the unit cycle. Legs within 0.01
                            // of the same phase may lift together. Otherwise the swing share 1 −
                            // duty must exceed their circular distance. With duty 0.55 the swing
                            // share is 0.45, so two legs half a cycle apart (distance 0.5) must
                            // not be in the air together.
                            float phaseDelta = Math.abs(GaitController.fract(other.phaseOffset - leg.phaseOffset));
                            diagonalOk &= phaseDelta < 0.01f || phaseDelta > 0.99f
                                    || 1 - gait.dutyFactor > Math.min(phaseDelta, 1 - phaseDelta);
                        }
                    }
                    // Updated after the checks above, so it holds last frame's state when the next
                    // frame compares.
                    wasPlanted[i] = leg.planted;
                }
                // The lowest count of planted feet after the first second decides the support
                // check.
                if (step > 60) minPlantedFeet = Math.min(minPlantedFeet, planted);
            }
            // the waves keep at least five feet down, the other patterns half of them
            int requiredSupport = pattern == GaitController.GaitPattern.WAVE8 ? 5 : legs / 2;
            // Four conditions: planted slip under 0.1 mm, landings within 1 cm of the ground,
            // airborne pairs allowed by their phases, and enough feet down.
            check(worstSlip < 1e-4f && worstGroundError < 1e-2f && diagonalOk
                            && minPlantedFeet >= requiredSupport, String.format(Locale.ROOT,
                    "%s over steps/slope: planted feet fixed (%.1e m), on the ground (%.1e m), "
                            + ">= %d feet down", pattern, worstSlip, worstGroundError, minPlantedFeet));
        }

    }

    // endregion
// region Planted feet
    static void testPlantedFeet(float dt) {
        System.out.printf(Locale.ROOT, "Planted feet at %.0f fps (rig toe pivots, after IK)%n", 1 / dt);
        for (PlayerAnimations.MoveKind move : new PlayerAnimations.MoveKind[]{
                PlayerAnimations.MoveKind.IDLE, PlayerAnimations.MoveKind.WALK,
                PlayerAnimations.MoveKind.RUN, PlayerAnimations.MoveKind.SPRINT,
                PlayerAnimations.MoveKind.STRAFE_RIGHT, PlayerAnimations.MoveKind.STRAFE_LEFT,
                PlayerAnimations.MoveKind.BACKPEDAL, PlayerAnimations.MoveKind.DIAGONAL,
                PlayerAnimations.MoveKind.CROUCH_WALK, PlayerAnimations.MoveKind.LOW_HEALTH,
                PlayerAnimations.MoveKind.JUMP, PlayerAnimations.MoveKind.BUNNY_HOP,
                PlayerAnimations.MoveKind.FALL, PlayerAnimations.MoveKind.GROUND_POUND,
                PlayerAnimations.MoveKind.RUN_JUMP_DOUBLE, PlayerAnimations.MoveKind.STAGGER,
                PlayerAnimations.MoveKind.DASH, PlayerAnimations.MoveKind.START_STOP,
                PlayerAnimations.MoveKind.ADAD, PlayerAnimations.MoveKind.STRAFE_RUN,
                PlayerAnimations.MoveKind.BACK_RUN, PlayerAnimations.MoveKind.CROUCH_RUN,
                PlayerAnimations.MoveKind.STRAFE_JUMP, PlayerAnimations.MoveKind.RUN_DROP,
                PlayerAnimations.MoveKind.FLICK, PlayerAnimations.MoveKind.TURN_IN_PLACE
        }) {
            Pose pose = new Pose();
            // The controller runs the move's scripted timeline on the pose. Each advance moves
            // elapsed forward by dt.
            PlayerAnimations.PoseController poseController = new PlayerAnimations.PoseController(move, pose);
            Vector3f[] plantedFoot = {new Vector3f(), new Vector3f()};
            Vector3f[] lastTip = {new Vector3f(), new Vector3f()};
            boolean[] wasOnGround = new boolean[2];
            boolean[] wasPlanted = new boolean[2];
            float worstSlip = 0;
            // horizontal travel of toes near the ground, and how long each foot is down,
            // measured while walking on the ground after the start
            float walkSlipTotal = 0;
            float walkSlipSeconds = 0;
            float walkDownSeconds = 0;
            float walkMoveSeconds = 0;
            int plants = 0;

            while (poseController.elapsed < move.duration) {
                poseController.advance(dt);
                // Walk statistics count only after the first 0.6 s, and only while mode() is 0.
                boolean walking = poseController.elapsed > 0.6f && pose.mode() == 0;
                if (walking) walkMoveSeconds += dt;
                for (int i = 0; i < 2; i++) {
                    // isHandPlanted(i) serves as the plant flag for foot i here: 0 is the left toe
                    // and 1 the right.
                    boolean onGround = pose.isHandPlanted(i);
                    Vector3f tip = pose.cameraRig.worldPositions[i == 0 ? PlayerRig.BONE_TOE_L : PlayerRig.BONE_TOE_R];
                    // On the frame a foot plants, the toe tip is recorded. While it stays planted,
                    // its distance from that point is the slip, counted only after 0.3 s.
                    if (onGround && !wasOnGround[i]) {
                        plantedFoot[i].set(tip);
                        plants++;
                    } else if (onGround && poseController.elapsed > 0.3f) {
                        worstSlip = Math.max(worstSlip, tip.distance(plantedFoot[i]));
                    }
                    wasOnGround[i] = onGround;

                    // near the ground: toe or the sole below the foot bone within 4 cm
                    float footY = pose.cameraRig.worldPositions[i == 0 ? PlayerRig.BONE_FOOT_L : PlayerRig.BONE_FOOT_R].y;
                    // The lower of the toe tip and a point 0.095 m below the foot bone stands in
                    // for the sole. Under 4 cm counts as near the ground.
                    float supportY = Math.min(tip.y, footY - 0.095f);
                    boolean nearGround = supportY < 0.04f;
                    // wasPlanted holds last frame's near-ground flag here, not the plant flag.
                    // Slip is summed only when the foot was near the ground on both frames.
                    boolean wasNearGround = wasPlanted[i];
                    wasPlanted[i] = nearGround;
                    if (walking && nearGround && wasNearGround) {
                        // Horizontal toe travel since last frame. Vertical motion is ignored.
                        walkSlipTotal += (float) Math.hypot(tip.x - lastTip[i].x, tip.z - lastTip[i].z);
                        walkSlipSeconds += dt;
                    }
                    if (walking && onGround) walkDownSeconds += dt;

                    lastTip[i].set(tip);
                }
            }
            // Only ground locomotion moves get this check, and only when some walking near-ground
            // time was measured.
            if (isGroundLocomotion(move) && walkSlipSeconds > 0) {
                // Mean slip speed in m/s, for example 0.01 m over 0.05 s gives 0.2 m/s. The check
                // allows up to 0.35 m/s.
                float meanSlip = walkSlipTotal / walkSlipSeconds;
                // Both feet add to walkDownSeconds, so the ratio divides by twice the walking
                // time. The 0.001 floor avoids dividing by zero. A foot down 40% of the time gives
                // 0.4.
                float walkDownRatio = walkDownSeconds / Math.max(0.001f, 2 * walkMoveSeconds);
                check(meanSlip < 0.35f && walkDownRatio > 0.24f, String.format(Locale.ROOT,
                        "%-13s feet near the ground slip %.2f m/s on average, each foot down %.0f%% of "
                                + "the time", move, meanSlip, walkDownRatio * 100));
            }

            // planted feet must not be dragged along by the body
            check(worstSlip < 1e-2f && (!isGroundLocomotion(move) || plants >= 4), String.format(Locale.ROOT,
                    "%-13s planted feet move %.2f mm max (%d plants)", move, worstSlip * 1000, plants));
        }

    }

    /**
     * Moves on foot over flat ground, where feet near the ground must not slide and
     * every foot has to plant regularly.
     */
    private static boolean isGroundLocomotion(PlayerAnimations.MoveKind move) {
        // Builds the set on every call. This helper runs once per move, outside the frame loop.
        return EnumSet.of(PlayerAnimations.MoveKind.WALK, PlayerAnimations.MoveKind.RUN, PlayerAnimations.MoveKind.SPRINT,
                PlayerAnimations.MoveKind.STRAFE_RIGHT, PlayerAnimations.MoveKind.STRAFE_LEFT,
                PlayerAnimations.MoveKind.BACKPEDAL, PlayerAnimations.MoveKind.DIAGONAL, PlayerAnimations.MoveKind.CROUCH_WALK,
                PlayerAnimations.MoveKind.LOW_HEALTH, PlayerAnimations.MoveKind.ADAD, PlayerAnimations.MoveKind.STRAFE_RUN,
                PlayerAnimations.MoveKind.BACK_RUN, PlayerAnimations.MoveKind.CROUCH_RUN).contains(move);
    }

    // endregion
// region Terrain
    static void testTerrain() {
        System.out.println("Terrain: steps, ledges, slope, stairs");
        for (PlayerAnimations.MoveKind move : new PlayerAnimations.MoveKind[]{
                PlayerAnimations.MoveKind.STEPS_UP, PlayerAnimations.MoveKind.RUN_STEPS,
                PlayerAnimations.MoveKind.SLOPE, PlayerAnimations.MoveKind.STAIRS_DOWN}) {
            // Each terrain move gets a fresh pose and controller at 60 fps.
            Pose pose = new Pose();
            PlayerAnimations.PoseController poseController = new PlayerAnimations.PoseController(move, pose);
            boolean[] wasOnGround = new boolean[2];
            float worstFloat = 0;
            float worstBuried = 0;
            float worstTime = 0;
            float worstX = 0;
            while (poseController.elapsed < move.duration) {
                poseController.advance(1 / 60f);
                for (int i = 0; i < 2; i++) {
                    boolean onGround = pose.isHandPlanted(i);
                    Vector3f tip = pose.cameraRig.worldPositions[i == 0 ? PlayerRig.BONE_TOE_L : PlayerRig.BONE_TOE_R];
                    // Vertical gap between the toe and the terrain at the toe's own x/z.
                    float error = Math.abs(tip.y - TerrainProbe.heightAt(tip.x, tip.z));
                    // The time and x of the worst case are kept for the message.
                    if (onGround && error > worstFloat) {
                        worstFloat = error;
                        worstTime = poseController.elapsed;
                        worstX = tip.x;
                    }
                    if (onGround)
                        worstBuried = Math.max(worstBuried, TerrainProbe.heightAt(tip.x, tip.z) - tip.y);
                    wasOnGround[i] = onGround;
                }
            }
            check(worstFloat < 2e-2f && worstBuried < 2e-2f, String.format(Locale.ROOT,
                    "%-12s planted feet on the surface (%.1f mm off at t=%.2f x=%.2f, %.1f mm deepest)",
                    move, worstFloat * 1000, worstTime, worstX, worstBuried * 1000));
        }
    }

    // endregion
// region Ledge
    /**
     * Standing at a ledge 1 m and 4 m high (the top at x &lt; 0) with the body's centre just past
     * the drop: the pelvis must stay up, the feet on the top, and no more than two steps be taken.
     * The probe only answers straight downward rays.
     */
    static void testLedgeEdge() {
        for (float ledgeHeight : new float[]{1, 4}) {
            // A probe that answers only straight downward rays. The ground is at ledgeHeight for x
            // < 0 and at 0 beyond. A ray starting below the ground returns its own start. A drop
            // larger than maxDrop misses.
            SurfaceProbe ledge = (x, y, z, dx, dy, dz, maxDrop, outPoint, outNormal) -> {
                if (Math.abs(dx) > 1e-6f || Math.abs(dz) > 1e-6f || dy >= 0) return false;
                float groundY = x < 0 ? ledgeHeight : 0;
                outNormal.set(0, 1, 0);
                // The 1e-4 margin lets a ray starting exactly on the ledge top hit that top
                // instead of its own start point.
                if (y < groundY - 1e-4f) {
                    outPoint.set(x, y, z);
                    return true;
                }
                if (y - groundY > maxDrop) return false;
                outPoint.set(x, groundY, z);
                return true;
            };

            Pose pose = new Pose();
            // The camera stands 0.1 m past the edge at x = 0, at the height of the top.
            pose.camera.position.set(0.1f, ledgeHeight, 0);
            pose.camera.yaw = 0;
            // prime sets the pose up on this probe before the first step.
            pose.prime(ledge);

            // Starting at 9 lets the first real value replace it through min.
            float worstBodyDrop = 9;
            float worstLessSupport = 9;
            int footSteps = 0;
            // Both feet start as planted, so the starting stance does not count as a step.
            boolean[] wasPlanted = {true, true};
            for (int i = 0; i < 180; i++) {
                pose.step(1 / 60f, ledge);
                // Pelvis height above the ledge top. It must stay above 0.8 m.
                worstBodyDrop = Math.min(worstBodyDrop, pose.cameraRig.worldPositions[PlayerRig.BONE_PELVIS].y - ledgeHeight);

                for (int i2 = 0; i2 < 2; i2++) {
                    boolean planted = pose.gait.legs[i2].planted;
                    if (planted && !wasPlanted[i2]) footSteps++;
                    wasPlanted[i2] = planted;
                    // Foot height relative to the ledge top. Below −0.05 means a foot stepped down
                    // the drop.
                    worstLessSupport = Math.min(worstLessSupport,
                            pose.gait.legs[i2].footPos.y - ledgeHeight);
                }
            }
            // Over 180 frames (3 s) at most two new plants are allowed.
            check(worstBodyDrop > 0.8f && worstLessSupport > -0.05f && footSteps <= 2,
                    String.format(Locale.ROOT, "standing at a %.0f m edge, box centre over the drop: pelvis %.2f m up, feet %.2f m from "
                            + "the box's level, %d steps in 3 s", ledgeHeight, worstBodyDrop, worstLessSupport, footSteps));
        }
    }

    /**
     * How far a point below the terrain surface lies from where the surface drops below it,
     * searched along x up to 1 m. 0 above the surface, the depth when no such place is found.
     */
    static float distanceToSurfaceEdge(float x, float y, float z) {
        // The terrain height at the point's own x/z decides whether the point is buried at all.
        float ledge = TerrainProbe.heightAt(x, z);
        if (y >= ledge) return 0;
        float depth = ledge - y;
        // Searches in 1 cm steps to both sides along x, up to the depth or 1 m, whichever comes
        // first. If the terrain is 1 m at x and 0 at x + 0.2, a corner at y = 0.5 returns about
        // 0.2, the sideways distance to open air.
        for (float step = 0.01f; step < depth && step < 1; step += 0.01f) {
            if (TerrainProbe.heightAt(x + step, z) <= y
                    || TerrainProbe.heightAt(x - step, z) <= y)
                return step;
        }
        // When no drop is found within the search, the vertical depth is returned.
        return depth;
    }

    // endregion
// region Quality over every timeline
    /**
     * Runs every timeline at 60 fps and measures: foot and hand jumps between frames, box corners
     * in the ground, knees bending forward, the gun on the aim, and the helmet inside the hitbox.
     */
    static void testQualityTimelines() {
        System.out.println("Quality over every timeline (60 fps)");
        // These moves cross steps, stairs or slopes. They go into the separate, looser terrain
        // figures.
        Set<PlayerAnimations.MoveKind> terrainMoves = EnumSet.of(
                PlayerAnimations.MoveKind.STEPS_UP, PlayerAnimations.MoveKind.RUN_STEPS,
                PlayerAnimations.MoveKind.STAIRS_DOWN, PlayerAnimations.MoveKind.SLOPE);
        Set<PlayerAnimations.MoveKind> aimMoves = EnumSet.of(PlayerAnimations.MoveKind.IDLE,
                PlayerAnimations.MoveKind.WALK, PlayerAnimations.MoveKind.RUN, PlayerAnimations.MoveKind.SPRINT,
                PlayerAnimations.MoveKind.STRAFE_RIGHT, PlayerAnimations.MoveKind.STRAFE_LEFT,
                PlayerAnimations.MoveKind.BACKPEDAL, PlayerAnimations.MoveKind.DIAGONAL,
                PlayerAnimations.MoveKind.CROUCH_WALK, PlayerAnimations.MoveKind.START_STOP,
                PlayerAnimations.MoveKind.SHARP_TURN, PlayerAnimations.MoveKind.ADAD,
                PlayerAnimations.MoveKind.STRAFE_RUN, PlayerAnimations.MoveKind.BACK_RUN,
                PlayerAnimations.MoveKind.RUN_FIRE, PlayerAnimations.MoveKind.RUN_PAST,
                PlayerAnimations.MoveKind.CROUCH_RUN, PlayerAnimations.MoveKind.RIFLE_FIRE,
                PlayerAnimations.MoveKind.BUNNY_HOP, PlayerAnimations.MoveKind.STRAFE_JUMP);
        // Shins are included with feet and toes, so a jumping knee also counts as a foot jump.
        int[] feet = {PlayerRig.BONE_FOOT_L, PlayerRig.BONE_FOOT_R, PlayerRig.BONE_TOE_L, PlayerRig.BONE_TOE_R,
                PlayerRig.BONE_SHIN_L, PlayerRig.BONE_SHIN_R};
        int[] handBones = {PlayerRig.BONE_HAND_R, PlayerRig.BONE_HAND_L};
        float dt = 1 / 60f;

        float worstFootStep = 0;
        float worstHandStep = 0;
        float worstTerrainFootStep = 0;
        float worstBootBury = 0;
        float worstLegBury = 0;
        float worstKnee = 1;
        float worstAim = 0;
        float worstStandHead = -1;
        float worstCrouchHead = -1;
        float worstBuried = 0;
        float worstStairStep = 0;
        String worstFootAt = "";
        String worstHandAt = "";
        String worstTerrainAt = "";
        String worstBootAt = "";
        String worstLegAt = "";
        String worstKneeAt = "";
        String worstAimAt = "";
        String worstStandAt = "";
        String worstCrouchAt = "";

        Vector3f corner = new Vector3f();
        Vector3f cornerPos = new Vector3f();
        Vector3f forward = new Vector3f();
        Quaternionf boxRot = new Quaternionf();

        for (PlayerAnimations.MoveKind move : PlayerAnimations.MoveKind.values()) {
            Pose pose = new Pose();
            PlayerAnimations.PoseController poseController = new PlayerAnimations.PoseController(move, pose);
            RigPose rig = pose.cameraRig;
            Vector3f[] lastFeet = new Vector3f[feet.length];
            Vector3f[] prev = new Vector3f[handBones.length];
            // Initial positions come from the freshly built pose. The first frame's distance is
            // not counted anyway.
            for (int i = 0; i < feet.length; i++) lastFeet[i] = new Vector3f(rig.worldPositions[feet[i]]);
            for (int i = 0; i < handBones.length; i++) prev[i] = new Vector3f(rig.worldPositions[handBones[i]]);
            // the allowed step per frame scales with the highest speed of this and the two frames before
            float lastSpeed = 0;
            // Together with lastSpeed, this remembers the speeds at the start of the two previous
            // frames.
            float lastSpeedHist = 0;
            boolean terrain = terrainMoves.contains(move);
            int frameIndex = 0;
            while (poseController.elapsed < move.duration) {
                // Speed before the advance. The speed after it is read again below.
                float startSpeed = pose.camera.velocity.length();
                poseController.advance(dt);
                // The highest of the speeds before and after this frame and before the two
                // previous frames. Sudden stops therefore still get the allowance of the speed
                // just lost.
                float localSpeed = Math.max(Math.max(startSpeed, pose.camera.velocity.length()),
                        Math.max(lastSpeed, lastSpeedHist));
                lastSpeedHist = lastSpeed;
                lastSpeed = startSpeed;
                // At 10 m/s and 60 fps the allowance is (25 + 6)/60 ≈ 0.52 m. At rest the 0.25 m
                // floor applies.
                float footMax = Math.max(0.25f, (2.5f * localSpeed + 6f) * dt);
                float handMax = Math.max(0.36f, (2.5f * localSpeed + 6f) * dt);

                for (int i = 0; i < feet.length; i++) {
                    // Distance divided by the allowance, so a value above 1 means the foot moved
                    // further than allowed.
                    float step = rig.worldPositions[feet[i]].distance(lastFeet[i]) / footMax;
                    // Terrain moves only feed the terrain figure. Frame 0 is skipped in both
                    // figures.
                    if (frameIndex > 0 && terrain) worstTerrainFootStep = Math.max(worstTerrainFootStep, step);
                    else if (frameIndex > 0 && step > worstFootStep) {
                        worstFootStep = step;
                        worstFootAt = move + " t=" + String.format(Locale.ROOT, "%.2f", poseController.elapsed);
                    }
                    lastFeet[i].set(rig.worldPositions[feet[i]]);
                }
                for (int i = 0; i < handBones.length; i++) {
                    float step = rig.worldPositions[handBones[i]].distance(prev[i]) / handMax;
                    if (frameIndex > 0 && step > worstHandStep) {
                        worstHandStep = step;
                        worstHandAt = move + " t=" + String.format(Locale.ROOT, "%.2f", poseController.elapsed);
                    }
                    prev[i].set(rig.worldPositions[handBones[i]]);
                }

                // box corners against the ground
                boolean airborneLeg = pose.mode() == 5;
                boolean armPose = pose.mode() == 2 && poseController.elapsed < 0.75f;
                for (int i = 0; i < rig.definition.boxes.length; i++) {
                    // Hidden boxes are skipped, so only what is drawn is measured.
                    if (!rig.isBoxVisible(i, false)) continue;
                    Rig.Box box = rig.definition.boxes[i];
                    String group = rig.definition.bones[box.boneIndex].name;
                    // cape, braid and strap parts, weapon, pump and shield, antennas and blinking boxes are left out
                    if (group.startsWith("cape") || group.startsWith("braid") || group.startsWith("strap")
                            || box.boneIndex == PlayerRig.BONE_WEAPON || box.boneIndex == PlayerRig.BONE_PUMP
                            || box.boneIndex == PlayerRig.BONE_SHIELD
                            || "antenna".equals(box.name) || "blink".equals(box.tag)) continue;
                    boolean boot = box.boneIndex == PlayerRig.BONE_FOOT_L || box.boneIndex == PlayerRig.BONE_FOOT_R
                            || box.boneIndex == PlayerRig.BONE_TOE_L || box.boneIndex == PlayerRig.BONE_TOE_R;
                    boolean head = box.boneIndex == PlayerRig.BONE_HEAD;
                    // Returns the box centre and rotation in world space. The corners below are
                    // built from them.
                    rig.boxTransform(i, cornerPos, boxRot);
                    // The three bits of signs pick the sign on x (4), y (2) and z (1). signs = 5
                    // gives (+0.5, −0.5, +0.5) times the box size.
                    for (int signs = 0; signs < 8; signs++) {
                        boxRot.transform(corner.set(
                                (signs & 4) != 0 ? 0.5f : -0.5f, (signs & 2) != 0 ? 0.5f : -0.5f,
                                (signs & 1) != 0 ? 0.5f : -0.5f).mul(box.size.x(), box.size.y(), box.size.z())).add(cornerPos);
                        // 0 when the corner is above the surface. Otherwise the sideways distance
                        // to the nearest drop, capped by the depth.
                        float depth = distanceToSurfaceEdge(corner.x, corner.y, corner.z);
                        // Terrain moves feed worstBuried. On other moves, boot boxes go into the
                        // boot figure and all remaining boxes into the leg figure.
                        if (terrain) {
                            if (depth > worstBuried) {
                                worstBuried = depth;
                                worstTerrainAt = move + " " + box.name + " t="
                                        + String.format(Locale.ROOT, "%.2f", poseController.elapsed);
                            }
                        } else if (boot && !airborneLeg && !armPose) {
                            if (depth > worstBootBury) {
                                worstBootBury = depth;
                                worstBootAt = move + " " + box.name;
                            }
                        } else if (!boot && !armPose && depth > worstLegBury) {
                            worstLegBury = depth;
                            worstLegAt = move + " " + box.name;
                        }
                        if (head && !airborneLeg) {
                            // Standing: the corner's height above the character position, minus
                            // the 2.0 m hitbox top. A positive value sticks out.
                            if (!pose.camera.crouching && !pose.camera.sliding && pose.mode() == 0) {
                                // standing: head within the 2.0 m hitbox
                                float over = corner.y - pose.camera.position.y - 2.0f;
                                if (over > worstStandHead) {
                                    worstStandHead = over;
                                    worstStandAt = move.name();
                                }
                            } else if (pose.camera.crouching && !pose.camera.sliding && pose.mode() == 0
                                    && pose.camera.itemRaise == 0 && poseController.elapsed > 0.8f) {
                                // crouched: head within the 1.2 m hitbox
                                float over = corner.y - pose.camera.position.y - 1.2f;
                                if (over > worstCrouchHead) {
                                    worstCrouchHead = over;
                                    worstCrouchAt = move.name();
                                }
                            }
                        }
                    }
                }

                // knees bend forward: the knee's offset from the hip-foot line points along the
                // pelvis' facing
                if (pose.mode() == 0 && !terrain) {
                    for (int side = 0; side < 2; side++) {
                        Vector3f hip = rig.worldPositions[side == 0 ? PlayerRig.BONE_THIGH_L : PlayerRig.BONE_THIGH_R];
                        Vector3f knee = rig.worldPositions[side == 0 ? PlayerRig.BONE_SHIN_L : PlayerRig.BONE_SHIN_R];
                        Vector3f foot = rig.worldPositions[side == 0 ? PlayerRig.BONE_FOOT_L : PlayerRig.BONE_FOOT_R];
                        // Skipped when the hip is less than 0.5 m above the foot, because then
                        // hip, knee and foot no longer form a standing leg.
                        if (hip.y - foot.y < 0.5f) continue;
                        // cornerPos and corner are reused as scratch vectors here. legDir is the
                        // unit vector from hip to foot.
                        Vector3f legDir = cornerPos.set(foot).sub(hip).normalize();
                        Vector3f perp = corner.set(knee).sub(hip);
                        // Removes the part of the knee offset along the leg, leaving the knee's
                        // sideways offset from the hip–foot line.
                        perp.fma(-perp.dot(legDir), legDir);
                        // An offset under 5 cm means a nearly straight leg, where the direction of
                        // the bend tells nothing.
                        if (perp.length() < 0.05f) continue;
                        // The pelvis forward (local −z) is flattened to the ground plane. A pelvis
                        // facing almost straight up or down is skipped.
                        rig.worldRotations[PlayerRig.BONE_PELVIS].transform(forward.set(0, 0, -1));
                        forward.y = 0;
                        if (forward.lengthSquared() < 1e-4f) continue;
                        forward.normalize();
                        // The cosine is 1 for a knee bent straight forward and negative for one
                        // bent backward. The check requires more than 0.1, within about 84° of
                        // forward.
                        float cosToForward = perp.dot(forward) / perp.length();
                        if (cosToForward < worstKnee) {
                            worstKnee = cosToForward;
                            worstKneeAt = move + " t=" + String.format(Locale.ROOT, "%.2f",
                                    poseController.elapsed);
                        }
                    }

                    // the gun points along the camera's look direction
                    if (aimMoves.contains(move) && pose.aimError() < 0.05f) {
                        // Look direction from yaw and pitch: yaw 0 and pitch 0 give (0,0,−1), and
                        // yaw π/2 gives (1,0,0). Because y = −sin(pitch), positive pitch looks
                        // down.
                        float cosPitch = (float) Math.cos(pose.camera.pitch);
                        cornerPos.set(cosPitch * (float) Math.sin(pose.camera.yaw),
                                -(float) Math.sin(pose.camera.pitch),
                                -cosPitch * (float) Math.cos(pose.camera.yaw));
                        // The weapon bone points along its local −z. The angle to the look
                        // direction must stay under 12°.
                        rig.worldRotations[PlayerRig.BONE_WEAPON].transform(forward.set(0, 0, -1));
                        // The clamp keeps acos defined when rounding pushes the dot product
                        // slightly past ±1.
                        float angleDeg = (float) Math.toDegrees(Math.acos(Math.clamp(
                                forward.dot(cornerPos), -1, 1)));
                        if (angleDeg > worstAim) {
                            worstAim = angleDeg;
                            worstAimAt = move + " t=" + String.format(Locale.ROOT, "%.2f",
                                    poseController.elapsed);
                        }
                    }
                }

                frameIndex++;
            }
        }

        // Feet may reach 1.4 times the allowance and hands 1.3 times it. Boots may sink 4.5 cm and
        // other boxes 8 cm.
        check(worstFootStep <= 1.4f, String.format(Locale.ROOT,
                "feet never jump: worst %.2f x the foot limit max(0.25 m, (2.5 speed + 6) dt) (%s)",
                worstFootStep, worstFootAt));
        check(worstHandStep <= 1.3f, String.format(Locale.ROOT,
                "hands never jump: worst %.2f x max(0.36 m, (2.5 speed + 6) dt) (%s)",
                worstHandStep, worstHandAt));
        check(worstBootBury < 0.045f, String.format(Locale.ROOT,
                "boots stay out of the ground (deepest corner %.3f m, %s)", worstBootBury, worstBootAt));
        check(worstLegBury < 0.08f, String.format(Locale.ROOT,
                "knees, body, hands stay out of the ground (deepest corner %.3f m, %s)", worstLegBury, worstLegAt));
        // Terrain moves allow 0.3 m of sideways burial and foot jumps up to 2.5 times the
        // allowance.
        check(worstBuried < 0.3f && worstTerrainFootStep < 2.5f, String.format(Locale.ROOT,
                "1 m ledges and 0.5 m stairs at walk and run: deepest box corner %.2f m (%s), "
                        + "worst foot jump %.2f x", worstBuried, worstTerrainAt, worstTerrainFootStep));
        check(worstKnee > 0.1f, String.format(Locale.ROOT,
                "knees bend forward on the ground (worst cos %.2f, %s)", worstKnee, worstKneeAt));
        check(worstAim < 12, String.format(Locale.ROOT,
                "the gun stays on the aim at every speed, strafing, backpedalling, firing "
                        + "(worst %.1f deg, %s)", worstAim, worstAimAt));
        check(worstStandHead < 0.06f && worstCrouchHead < 0.1f, String.format(Locale.ROOT,
                "helmet inside the hitbox: standing %+.2f m over 2.0 (%s), crouched %+.2f m over "
                        + "1.2 (%s)", worstStandHead, worstStandAt, worstCrouchHead, worstCrouchAt));
    }

    // endregion
// region First seen dead
    /** A player first seen already dead must lie on the ground at their position. */
    static void testDeadPose() {
        System.out.println("First seen dead");
        // A fresh pose whose first frame already has the dead and grounded flags set.
        Pose pose = new Pose();
        pose.camera.position.set(50, 3, 50);
        pose.camera.dead = true;
        pose.camera.grounded = true;
        // A flat plane at y = 3. Points at or below it return themselves. Rays from above hit it
        // only when they point down and the drop fits within maxDrop.
        SurfaceProbe plane = (x, y, z, dx, dy, dz, maxDrop, outPoint, outNormal) -> {
            outNormal.set(0, 1, 0);
            if (y <= 3) {
                outPoint.set(x, y, z);
                return true;
            }
            if (dy >= 0 || y - 3 > maxDrop) return false;
            outPoint.set(x, 3, z);
            return true;
        };
        boolean downed = true;
        float worstBandDelta = 0;
        float worstHeadHeight = 99;
        for (int i = 0; i < 90; i++) {
            pose.step(1 / 60f, plane);
            // The pose must be finite and in mode 5 on every frame, not only at the end.
            downed &= pose.cameraRig.isFinite() && pose.mode() == 5;
            // Largest distance between the pelvis and the player position over the 1.5 s. It must
            // stay under 2 m.
            worstBandDelta = Math.max(worstBandDelta,
                    pose.cameraRig.worldPositions[PlayerRig.BONE_PELVIS].distance(pose.camera.position));
            worstHeadHeight = Math.min(worstHeadHeight, pose.cameraRig.worldPositions[PlayerRig.BONE_HEAD].y - 3);
        }
        // The head must end less than 0.7 m above the plane at y = 3.
        check(downed && worstBandDelta < 2 && pose.cameraRig.worldPositions[PlayerRig.BONE_HEAD].y - 3 < 0.7f,
                String.format(Locale.ROOT, "lying at the spot: pelvis %.2f m from the player, head %.2f m above the ground",
                        worstBandDelta, pose.cameraRig.worldPositions[PlayerRig.BONE_HEAD].y - 3));
    }

    // endregion
// region Remote players
    static void testRemotePlayers() {
        System.out.println("Remote players (30 Hz snapshots, interpolated, events derived)");
        PlayerAnimations.MoveKind[] moves = {PlayerAnimations.MoveKind.WALK, PlayerAnimations.MoveKind.SPRINT,
                PlayerAnimations.MoveKind.STRAFE_RIGHT, PlayerAnimations.MoveKind.RUN_JUMP_DOUBLE,
                PlayerAnimations.MoveKind.STAIRS_DOWN, PlayerAnimations.MoveKind.SLIDE, PlayerAnimations.MoveKind.BUNNY_HOP,
                PlayerAnimations.MoveKind.STRAFE_JUMP, PlayerAnimations.MoveKind.FALL, PlayerAnimations.MoveKind.ADAD};
        float dt = 1 / 60f;
        for (PlayerAnimations.MoveKind move : moves) {
            Pose local = new Pose();
            PlayerAnimations.PoseController poseController = new PlayerAnimations.PoseController(move, local);
            Pose remote = new Pose();
            // The remote pose gets speedScale 20, as in the other remote measurements in this
            // class.
            remote.speedScale = 20;

            // the remote only gets 30 Hz snapshots of position, velocity, yaw, pitch and stance
            // and derives everything else
            Vector3f snapshotPos = new Vector3f(poseController.body.position);
            Vector3f snapshotVel = new Vector3f();
            // Smoothed position actually given to the remote camera.
            Vector3f slowPos = new Vector3f(poseController.body.position);
            float snapshotYaw = local.camera.yaw;
            float snapshotPitch = 0;
            float snapshotPeriod = 1 / 30f;
            float snapshotTimer = 0;
            boolean snapshotGrounded = true;
            boolean snapshotCrouched = false;
            boolean snapshotSliding = false;

            boolean healthy = true;
            float worstHandPlantSlip = 0;
            boolean doubleJumpSeen = false;
            float lowestPelvis = 99;
            Vector3f[] handPlant = {new Vector3f(), new Vector3f()};
            boolean[] wasOnGround = new boolean[2];
            while (poseController.elapsed < move.duration) {
                poseController.advance(dt);
                snapshotTimer += dt;
                // Subtracting the period instead of zeroing keeps the 30 Hz cadence. At 60 fps a
                // snapshot arrives every other frame.
                if (snapshotTimer >= snapshotPeriod) {
                    snapshotTimer -= snapshotPeriod;
                    snapshotPos.set(poseController.body.position);
                    snapshotVel.set(poseController.body.velocity);
                    snapshotYaw = local.camera.yaw;
                    snapshotPitch = local.camera.pitch;
                    snapshotGrounded = poseController.body.grounded;
                    snapshotCrouched = local.camera.crouching;
                    snapshotSliding = local.camera.sliding;
                }
                // Between snapshots the position is extrapolated with the last velocity.
                snapshotPos.fma(dt, snapshotVel);
                // Jumps of more than 8 m (squared 64) snap at once. Otherwise the position eases
                // in by min(1, 15·dt), which is 0.25 per frame at 60 fps.
                if (slowPos.distanceSquared(snapshotPos) > 8 * 8) slowPos.set(snapshotPos);
                else slowPos.lerp(snapshotPos, Math.min(1, dt * 15));
                Pose.CameraPose cam = remote.camera;
                cam.position.set(slowPos);
                cam.velocity.set(snapshotVel);
                cam.yaw = snapshotYaw;
                cam.pitch = snapshotPitch;
                cam.grounded = snapshotGrounded;
                cam.crouching = snapshotCrouched;
                cam.sliding = snapshotSliding;
                // The weapon is copied every frame, not through the snapshot.
                cam.weapon = local.camera.weapon;
                // The remote steps on the terrain probe with only the derived camera state.
                remote.step(dt, TerrainProbe.INSTANCE);
                healthy &= remote.cameraRig.isFinite() && isPoseValid(remote);
                doubleJumpSeen |= remote.hasDoubleJump();
                Vector3f pel = remote.cameraRig.worldPositions[PlayerRig.BONE_PELVIS];
                // Pelvis height above the terrain, in mode 0 only. A fall must bring it below 0.75
                // m at some point.
                if (remote.mode() == 0)
                    lowestPelvis = Math.min(lowestPelvis, pel.y
                            - TerrainProbe.heightAt(pel.x, pel.z));
                for (int i = 0; i < 2; i++) {
                    // The same planted-toe slip measure as in the local test, applied to the
                    // remote's toes.
                    boolean onGround = remote.isHandPlanted(i);
                    Vector3f tip = remote.cameraRig.worldPositions[i == 0 ? PlayerRig.BONE_TOE_L : PlayerRig.BONE_TOE_R];
                    if (onGround && !wasOnGround[i]) handPlant[i].set(tip);
                    else if (onGround && poseController.elapsed > 0.3f)
                        worstHandPlantSlip = Math.max(worstHandPlantSlip, tip.distance(handPlant[i]));
                    wasOnGround[i] = onGround;
                }
            }
            // a double jump must be derived from the snapshots; plain hops must not look like one
            boolean hop = move == PlayerAnimations.MoveKind.BUNNY_HOP || move == PlayerAnimations.MoveKind.STRAFE_JUMP;
            // The double-jump move must be recognised as one. BUNNY_HOP and STRAFE_JUMP must not
            // be. Every other move passes this part.
            boolean airLegOk = move == PlayerAnimations.MoveKind.RUN_JUMP_DOUBLE ? doubleJumpSeen : !hop
                    || !doubleJumpSeen;
            // a fall must end in a landing squash of the pelvis below 0.75 m
            boolean landedHard = move != PlayerAnimations.MoveKind.FALL || lowestPelvis < 0.75f;
            check(healthy && worstHandPlantSlip < 1e-2f && airLegOk && landedHard, String.format(Locale.ROOT,
                    "%-15s remote: planted feet move %.2f mm%s", move, worstHandPlantSlip * 1000,
                    move == PlayerAnimations.MoveKind.RUN_JUMP_DOUBLE
                            ? (doubleJumpSeen ? ", double jump derived -> flip" : ", NO FLIP")
                            : hop ? (doubleJumpSeen ? ", hop seen as a double jump (flip)" : ", hops stay hops (no flip)")
                            : move == PlayerAnimations.MoveKind.FALL
                            ? String.format(Locale.ROOT, ", landing squash to %.2f m", lowestPelvis) : ""));
        }

        // event bits: a shot and a headshot on one of two identical players must show
        Pose local = new Pose();
        Pose remote = new Pose();
        remote.speedScale = 20;
        local.speedScale = 20;
        // Both poses start identical: same position, yaw, speedScale and priming.
        for (Pose p : new Pose[]{local, remote}) {
            p.camera.position.set(0, 0, 0);
            p.camera.yaw = (float) Math.PI / 2;
            p.prime(SurfaceProbe.FLAT_GROUND);
        }
        float worstMuzzleDivergence = 0;
        float worstHeadDivergence = 0;
        Vector3f a = new Vector3f();
        Vector3f b = new Vector3f();
        for (int i = 0; i < 60; i++) {
            // At frame 10 only the local pose receives a shot and a hit with hitKind 1, so any
            // divergence comes from those flags.
            if (i == 10) {
                local.camera.shoot = true;
                local.camera.hitTaken = true;
                local.camera.hitKind = 1;
                local.camera.hitDirection.set(1, 0, 0);
                local.camera.hitForce = 30;
            }
            local.step(dt, SurfaceProbe.FLAT_GROUND);
            remote.step(dt, SurfaceProbe.FLAT_GROUND);
            // Distance between the two muzzle points. It must exceed 4 cm at some frame.
            worstMuzzleDivergence = Math.max(worstMuzzleDivergence,
                    local.muzzlePoint(a).distance(remote.muzzlePoint(b)));
            // Head-bone distance plus head-point distance. The sum must exceed 5 cm at some frame.
            worstHeadDivergence = Math.max(worstHeadDivergence,
                    local.cameraRig.worldPositions[PlayerRig.BONE_HEAD].distance(remote.cameraRig.worldPositions[PlayerRig.BONE_HEAD])
                            + local.headPoint(a).distance(remote.headPoint(b)));
        }
        check(worstMuzzleDivergence > 4e-2f && worstHeadDivergence > 5e-2f, String.format(Locale.ROOT,
                "event bits on a remote player: shot kicks the muzzle %.2f m, a headshot snaps "
                        + "the head %.2f m", worstMuzzleDivergence, worstHeadDivergence));
    }

    // endregion
// region Lean, flinch
    static void testLeanFlinch() {
        System.out.println("Lean, flinch");
        // the back lean after stopping from a run must not depend on the frame rate or on
        // being a remote player
        float leanEighth = measureLeanStop(30, false);
        float leanRegular = measureLeanStop(60, false);
        float leanLifting = measureLeanStop(144, false);
        float leanRemote = measureLeanStop(60, true);
        // Spread between the largest and smallest lean over 30, 60 and 144 fps.
        float leanSpread = Math.max(leanEighth, Math.max(leanRegular, leanLifting))
                - Math.min(leanEighth, Math.min(leanRegular, leanLifting));
        // The spread and the remote's difference must each stay under 25% of the 60 fps lean, and
        // that lean must exceed 0.1.
        check(leanSpread / leanRegular < 0.25f
                        && Math.abs(leanRemote - leanRegular) / leanRegular < 0.25f && leanRegular > 0.1f,
                String.format(Locale.ROOT, "stopping from a run leans back the same at 30/60/144 fps (%.2f/%.2f/%.2f) and for "
                        + "a 30 Hz remote player (%.2f)", leanEighth, leanRegular, leanLifting, leanRemote));

        // a hit moves the neck along the hit direction, in both stances and four directions
        float worstDeviation = 0;
        // Two weapon stances (0 and 2), each hit from ±x and ±z.
        for (int stance : new int[]{0, 2}) for (float[] aim : new float[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
            Pose hit = new Pose();
            Pose calm = new Pose();
            // Both poses are primed and stepped 30 frames the same way, so they match before the
            // hit.
            for (Pose p : new Pose[]{hit, calm}) {
                p.camera.yaw = (float) Math.PI / 2;
                p.camera.weapon = stance;
                p.prime(SurfaceProbe.FLAT_GROUND);
                for (int i = 0; i < 30; i++) p.step(1 / 60f, SurfaceProbe.FLAT_GROUND);
            }
            // Only the hit pose gets the hit flags. The calm pose serves as the reference.
            hit.camera.hitTaken = true;
            hit.camera.hitDirection.set(aim[0], 0, aim[1]);
            hit.camera.hitForce = 25;
            // the largest displacement over the first frames after the hit
            Vector3f worst = new Vector3f();
            Vector3f delta = new Vector3f();
            // Over 8 frames the neck's largest offset from the calm pose is kept.
            for (int i = 0; i < 8; i++) {
                hit.step(1 / 60f, SurfaceProbe.FLAT_GROUND);
                calm.step(1 / 60f, SurfaceProbe.FLAT_GROUND);
                delta.set(hit.cameraRig.worldPositions[PlayerRig.BONE_NECK]).sub(calm.cameraRig.worldPositions[PlayerRig.BONE_NECK]);
                if (delta.lengthSquared() > worst.lengthSquared()) worst.set(delta);
            }
            // Angle between the horizontal offset and the hit direction. The 1e-6 floor avoids
            // dividing by zero. An offset of (0.03, 0, 0.003) hit along (1, 0) gives cos ≈ 0.995,
            // about 5.7°.
            worstDeviation = Math.max(worstDeviation, (float) Math.toDegrees(Math.acos(Math.clamp(
                    (worst.x * aim[0] + worst.z * aim[1])
                            / Math.max(1e-6f, (float) Math.hypot(worst.x, worst.z)), -1, 1))));
        }
        check(worstDeviation < 6, String.format(Locale.ROOT,
                "a hit rocks the torso along the hit direction (worst %.1f deg off, rifle and "
                        + "rocket stance)", worstDeviation));

    }

    /**
     * Largest backward lean of the chest in the second after stopping from a 13.5 m/s run at the
     * given frame rate; as a remote player the velocity only changes with 30 Hz snapshots.
     */
    private static float measureLeanStop(float fps, boolean remote) {
        Pose pose = new Pose();
        // As a remote the pose gets speedScale 20, like the remote poses above.
        if (remote) pose.speedScale = 20;
        pose.camera.yaw = (float) Math.PI / 2;
        // Starts at full running speed along +x, matching yaw π/2.
        pose.camera.velocity.set(13.5f, 0, 0);
        pose.prime(SurfaceProbe.FLAT_GROUND);
        float dt = 1 / fps;
        float snapshotPeriod = 1 / 30f;
        float snapshotTimer = 0;
        Vector3f snapshotVel = new Vector3f(13.5f, 0, 0);
        float worstBackLean = 0;
        Vector3f up = new Vector3f();
        // Runs for 1 s at 13.5 m/s, then 1 s at speed 0. The lean is measured only in the second
        // half.
        for (float t = 0; t < 2; t += dt) {
            float speed = t > 1 ? 0 : 13.5f;
            snapshotTimer += dt;
            // Locally the velocity is refreshed every frame and the timer zeroed. As a remote it
            // changes only when the timer passes 1/30 s, which keeps that cadence.
            if (!remote || snapshotTimer >= snapshotPeriod) {
                snapshotTimer = remote ? snapshotTimer - snapshotPeriod : 0;
                snapshotVel.set(speed, 0, 0);
            }
            pose.camera.velocity.set(snapshotVel);
            // The position follows the velocity before stepping, as the player's motion would.
            pose.camera.position.fma(dt, pose.camera.velocity);
            pose.step(dt, SurfaceProbe.FLAT_GROUND);
            // The chest's up axis in world space. While running along +x, a negative x component
            // means leaning back.
            pose.cameraRig.worldRotations[PlayerRig.BONE_CHEST].transform(up.set(0, 1, 0));
            if (t > 1) worstBackLean = Math.min(worstBackLean, up.x); // running along +x: negative = back lean
        }
        // The most negative x value, returned as a positive lean.
        return -worstBackLean;
    }

    // endregion
// region Cloth
    static void testCloth() {
        System.out.println("Cloth");
        // the same motion at 60 and 240 fps must leave the cape tip in the same place
        Vector3f[][] tail = new Vector3f[2][8];
        float[] fpsList = {60, 240};
        Vector3f motion = new Vector3f();
        for (int r = 0; r < 2; r++) {
            // A bare rig pose and spring chain on the cape bones, without a Pose.
            RigPose rig = new RigPose(PlayerRig.RIG);
            SpringChain chain = new SpringChain(rig, new ChainSolver(), PlayerRig.BONES_CAPE)
                    .addPlane(PlayerRig.BONE_CHEST, 0, 0, 0.4f, 0, 0, 1);
            chain.stiffness = 1.8f;
            chain.damping = 0.5f;
            chain.tension = 0.25f;
            chain.radius = 0;
            chain.radiusScale = 0.01f;
            chain.floorY = -0.5f;
            // 120 frames at 60 fps and 480 at 240 fps. Snapshots every 15 and every 60 frames both
            // fall at 0.25 s steps, 8 per run.
            float dt = 1 / fpsList[r];
            int frameCount = Math.round(2 * fpsList[r]);
            int snapshotEvery = Math.round(0.25f * fpsList[r]);
            for (int i = 1; i <= frameCount; i++) {
                float t = i * dt;
                // Root x grows as 4.5·min(1, t)·t: 1.125 at t = 0.5 and 9 at t = 2.
                float forwardVel = 4.5f * Math.min(1, t) * t;
                // Rises to 9 over the first second and is passed as the x part of the motion
                // vector.
                float bob = Math.min(1, t) * 9;
                // The rig is reset and placed anew each frame, so only the chain's own state
                // carries motion between frames.
                rig.reset();
                rig.rootPosition.set(forwardVel, 0.05f * (float) Math.sin(t * 19), 0);
                rig.rootRotation.rotationY(0.4f * (float) Math.sin(t * 3));
                motion.set(bob, 0.95f * (float) Math.cos(t * 19), 0);
                rig.updateWorld();
                // The chain gets the rig, the frame time and the motion vector. The cape bone
                // positions read below come from this update.
                chain.update(rig, dt, motion);
                if (i % snapshotEvery == 0) {
                    // Slot i/snapshotEvery − 1 runs from 0 to 7. The fourth cape bone serves as
                    // the tip.
                    tail[r][i / snapshotEvery - 1] = new Vector3f(rig.worldPositions[PlayerRig.BONES_CAPE[3]]);
                }
            }
        }
        float worstTailGap = 0;
        // Compares the eight snapshot pairs, 60 against 240 fps. They may differ by up to 5 cm.
        for (int i = 0; i < 2 * 4; i++)
            worstTailGap = Math.max(worstTailGap, tail[0][i].distance(tail[1][i]));
        check(worstTailGap < 5e-2f, String.format(Locale.ROOT,
                "cape on the same motion at 60 and 240 fps: tips within %.3f m", worstTailGap));

    }

    // endregion
// region Every timeline, emotes
    static void testAllTimelines() {
        System.out.println("Every timeline at 30 / 60 / 144 fps");
        // Every move is run once at each of three frame rates.
        for (float dt : new float[]{1 / 30f, 1 / 60f, 1 / 144f}) {
            boolean healthy = true;
            String failedAt = "";
            for (PlayerAnimations.MoveKind move : PlayerAnimations.MoveKind.values()) {
                Pose pose = new Pose();
                PlayerAnimations.PoseController poseController = new PlayerAnimations.PoseController(move, pose);
                // A failure stops the current move only. healthy stays false, and failedAt ends up
                // naming the last move that failed.
                while (poseController.elapsed < move.duration) {
                    poseController.advance(dt);
                    if (!pose.cameraRig.isFinite() || !isPoseValid(pose)) {
                        healthy = false;
                        failedAt = move.name() + " t=" + poseController.elapsed;
                        break;
                    }
                }
            }
            check(healthy, String.format(Locale.ROOT, "no NaN, body in one piece, %d timelines at %.0f fps %s",
                    PlayerAnimations.MoveKind.values().length, 1 / dt, failedAt));
        }
    }

    static void testEmotes() {
        System.out.println("Emotes and ultimate poses");
        String failedAt = "";
        boolean healthy = true;
        float deepestToe = 0;
        float worstFootReturn = 0;
        // indices 1..18 are emotes, 19..26 ultimate poses 0..7 (pose 0 and ultimate 4 are skipped)
        for (int i = 0; i < 27 && healthy; i++) {
            boolean ultimate = i >= 19;
            int index = ultimate ? i - 19 : i;
            // Skips index 0 of both kinds and ultimate pose 4.
            if (index != 0 && (!ultimate || index != 4)) {
                Pose pose = new Pose();
                Pose.CameraPose cam = pose.camera;
                cam.position.set(0, 0, 0);
                cam.grounded = true;
                cam.health = 1;
                pose.prime(SurfaceProbe.FLAT_GROUND);
                // One settling second before the foot positions are recorded as the reference.
                for (int frame = 0; frame < 60; frame++) pose.step(1 / 60f, SurfaceProbe.FLAT_GROUND);
                Vector3f footL = new Vector3f(pose.cameraRig.worldPositions[PlayerRig.BONE_FOOT_L]);
                Vector3f footR = new Vector3f(pose.cameraRig.worldPositions[PlayerRig.BONE_FOOT_R]);
                for (int frame = 0; frame < 240; frame++) {
                    float t = frame / 60f;
                    if (ultimate) {
                        // The ultimate pose is held for 1.6 s and the emote for 3.2 s. The
                        // 240-frame run (4 s) also covers the return.
                        cam.ultimatePose = t < 1.6f ? index : 0;
                        cam.ultimateTime = t;
                    } else {
                        cam.emote = t < 3.2f ? index : 0;
                    }
                    pose.step(1 / 60f, SurfaceProbe.FLAT_GROUND);
                    // lastFailure holds isPoseValid's reason when that check fails. When only the
                    // finite check fails it keeps an older text.
                    if (!pose.cameraRig.isFinite() || !isPoseValid(pose)) {
                        healthy = false;
                        failedAt = (ultimate ? "ult " : "emote ") + index + " t=" + t + " " + lastFailure;
                        break;
                    }
                    for (int toe : new int[]{PlayerRig.BONE_TOE_L, PlayerRig.BONE_TOE_R}) {
                        // The flat ground lies at y = 0, so −y is the toe's depth below it.
                        deepestToe = Math.max(deepestToe, -pose.cameraRig.worldPositions[toe].y);
                    }
                }
                // One more second after the pose ends. Then each foot must be within 12 cm of its
                // recorded position.
                for (int frame = 0; frame < 60; frame++) pose.step(1 / 60f, SurfaceProbe.FLAT_GROUND);
                worstFootReturn = Math.max(worstFootReturn, Math.max(
                        pose.cameraRig.worldPositions[PlayerRig.BONE_FOOT_L].distance(footL),
                        pose.cameraRig.worldPositions[PlayerRig.BONE_FOOT_R].distance(footR)));
            }
        }
        check(healthy, "every emote and ultimate pose (the new heroes' too): no NaN, body in one piece " + failedAt);
        check(deepestToe < 0.08f, String.format(Locale.ROOT,
                "no toe sinks into the ground in an emote or ultimate pose (deepest %.3f m)", deepestToe));
        check(worstFootReturn < 0.12f, String.format(Locale.ROOT,
                "the feet stand where they stood once an emote or pose ends (%.3f m)", worstFootReturn));
    }

    /**
     * Every bone but weapon, pump and shield within 2.3 m of the pelvis, and the pelvis within
     * 2.5 m of the character unless lying down. Stores the reason in {@link #lastFailure}.
     */
    private static boolean isPoseValid(Pose pose) {
        RigPose rig = pose.cameraRig;
        Vector3f pelvis = rig.worldPositions[PlayerRig.BONE_PELVIS];
        // Starts at bone 1, skipping bone 0. Weapon, pump and shield may lie further away.
        for (int i = 1; i < rig.boneCount; i++) {
            if (i != PlayerRig.BONE_WEAPON && i != PlayerRig.BONE_PUMP && i != PlayerRig.BONE_SHIELD
                    && rig.worldPositions[i].distance(pelvis) > 2.3f) {
                lastFailure = rig.definition.bones[i].name + " " + rig.worldPositions[i].distance(pelvis)
                        + " m from the pelvis, mode " + pose.mode();
                return false;
            }
        }
        // Written as a negated < so a NaN distance also fails. Mode 5 is exempt.
        if (pose.mode() != 5 && !(pelvis.distance(pose.camera.position) < 2.5f)) {
            lastFailure = "pelvis " + pelvis.distance(pose.camera.position) + " m from the character, mode "
                    + pose.mode() + " pel " + pelvis + " pos " + pose.camera.position;
            return false;
        }
        return true;
    }

    // endregion
// region Allocation and time
    static void testAllocationAndTime() {
        System.out.println("Allocation and time");
        PlayerAnimations.MoveKind[] moves = PlayerAnimations.MoveKind.values();
        Pose[] poses = new Pose[moves.length];
        PlayerAnimations.PoseController[] poseControllers = new PlayerAnimations.PoseController[moves.length];
        // One controller and pose per move, reused through warm-up, allocation and timing.
        for (int i = 0; i < moves.length; i++) poseControllers[i] = new PlayerAnimations.PoseController(moves[i], poses[i] = new Pose());

        float dt = 1 / 60f;
        // warm up: every timeline 30 times
        for (int round = 0; round < 30; round++)
            for (PlayerAnimations.PoseController poseController : poseControllers) {
                poseController.reset();
                while (poseController.elapsed < poseController.kind.duration) poseController.advance(dt);
            }

        // The com.sun.management subtype is needed for per-thread allocated bytes.
        ThreadMXBean threads = (ThreadMXBean) ManagementFactory.getThreadMXBean();
        long thread = Thread.currentThread().threadId();
        // what the measuring call allocates itself
        long overheadStart = threads.getThreadAllocatedBytes(thread);
        long overhead = threads.getThreadAllocatedBytes(thread) - overheadStart;

        int samples = 10000;
        int done = 0;
        int timeline = 0;
        long allocBefore = threads.getThreadAllocatedBytes(thread);
        // Cycles through the timelines. A finished one is reset and skipped to the next, and
        // resets do not count as samples.
        while (done < samples) {
            PlayerAnimations.PoseController poseController = poseControllers[timeline];
            if (poseController.elapsed >= poseController.kind.duration) {
                poseController.reset();
                timeline = (timeline + 1) % poseControllers.length;
                continue;
            }
            poseController.advance(dt);
            done++;
        }
        // Bytes per advanced frame. The average must stay under one byte.
        double allocPerFrame = (double) (threads.getThreadAllocatedBytes(thread) - allocBefore - overhead)
                / samples;
        check(allocPerFrame < 1.0, String.format(Locale.ROOT,
                "allocation: %.3f bytes per frame over %d frames of every move (incl. resets)",
                allocPerFrame, samples));

        // time on voxel raycasts
        long timeNanos = 0;
        int timeFrames = 0;
        for (int round = 0; round < 4; round++)
            for (PlayerAnimations.PoseController poseController : poseControllers) {
                poseController.reset();
                // Swaps in the voxel probe only for the timing run, then restores the terrain
                // probe.
                poseController.stance = VoxelProbe.INSTANCE;
                while (poseController.elapsed < poseController.kind.duration) {
                    // Only advance is timed, not the reset or the probe swap.
                    long start = System.nanoTime();
                    poseController.advance(dt);
                    timeNanos += System.nanoTime() - start;
                    timeFrames++;
                }
                poseController.stance = TerrainProbe.INSTANCE;
            }
        // Total nanoseconds to milliseconds, divided by the frame count.
        double msPerFrame = timeNanos / 1e6 / timeFrames;
        check(msPerFrame < 0.05, String.format(Locale.ROOT,
                "time: %.4f ms per player per frame on voxel raycasts (all moves; %d frames)",
                msPerFrame, timeFrames));
        // Scales the per-player cost to twelve players.
        System.out.printf(Locale.ROOT, "        -> 12 players at this cost: %.2f ms per frame"
                + " (enemies: measure with their own rigs in AN2)%n", msPerFrame * 12);
    }

    // endregion
// region Random frames
    static void testRandomFrames() {
        Pose pose = new Pose();
        Pose.CameraPose cam = pose.camera;
        // Starts dead, so the first frames cover the dead state.
        cam.dead = true;
        boolean safe = true;
        for (int i = 0; i < 20000; i++) {
            // Every 97th frame jumps to a random spot. Other frames move up to 0.5 m on each axis.
            if (i % 97 == 0)
                cam.position.set(random.nextFloat() * 60 - 30, random.nextFloat() * 10,
                        random.nextFloat() * 60 - 30);
            else cam.position.add(random.nextFloat() - 0.5f, random.nextFloat() - 0.5f, random.nextFloat() - 0.5f);
            // Keeps the position at or above the terrain.
            cam.position.y = Math.max(cam.position.y, TerrainProbe.heightAt(cam.position.x, cam.position.z));
            cam.velocity.set(random.nextFloat() * 120 - 60, random.nextFloat() * 120 - 60,
                    random.nextFloat() * 120 - 60);
            cam.yaw = (random.nextFloat() * 40 - 20);
            cam.pitch = (random.nextFloat() * 6 - 3);
            cam.grounded = random.nextBoolean();
            cam.crouching = random.nextInt(4) == 0;
            cam.sliding = random.nextInt(6) == 0;
            cam.hipFiring = random.nextInt(8) == 0;
            cam.grappling = random.nextInt(9) == 0;
            cam.cleaving = random.nextInt(7) == 0;
            cam.aimPoint.set(cam.position).add(random.nextFloat() * 4 - 2, random.nextFloat() * 4, 0);
            if (random.nextInt(20) == 0) cam.aimPoint.set(cam.position).add(0, 1.4f, 0);
            cam.aiming = random.nextInt(5) == 0;
            // A 1 in 40 chance of dying each frame. Once dead, the player stays dead with 9 in 10
            // chance per frame.
            cam.dead = random.nextInt(40) == 0 || cam.dead && random.nextInt(10) != 0;
            cam.itemRaise = random.nextFloat();
            cam.speedFactor = random.nextFloat() * 1.5f - 0.2f;
            cam.health = random.nextFloat();
            // Weapon values from −2 to 6, including negative ones.
            cam.weapon = random.nextInt(9) - 2;
            cam.emote = random.nextInt(5);
            cam.reloadStarted = random.nextInt(10) == 0;
            cam.melee = random.nextInt(10) == 0;
            cam.shoot = random.nextInt(4) == 0;
            cam.jumped = random.nextInt(10) == 0;
            cam.abilityUsed = random.nextInt(10) == 0;
            cam.hitTaken = random.nextInt(8) == 0;
            cam.hitDirection.set(random.nextFloat() - 0.5f, 0, random.nextFloat() - 0.5f);
            cam.hitForce = random.nextFloat() * 200;
            cam.blastPending = random.nextInt(10) == 0;
            cam.blastVelocity.set(random.nextFloat() * 80 - 40, random.nextFloat() * 80 - 40,
                    random.nextFloat() * 80 - 40);
            cam.landed = random.nextInt(10) == 0;
            cam.landImpact = random.nextFloat() * 80;
            // mix in long and irregular frame times
            float randomDt = random.nextInt(10) == 0 ? random.nextFloat() * 0.3f : 1 / 60f;
            // Alternates between the terrain probe and flat ground every frame.
            pose.step(randomDt, i % 2 == 0 ? TerrainProbe.INSTANCE : SurfaceProbe.FLAT_GROUND);
            // Only the first failure is kept, prefixed with its frame number. The loop still runs
            // all 20000 frames.
            if (safe) {
                if (!pose.cameraRig.isFinite() || !isPoseValid(pose)) {
                    safe = false;
                    lastFailure = "frame " + i + ": " + lastFailure;
                }
            }
        }
        check(safe, "20000 frames of random input, events and frame times: no NaN, body in one piece "
                + (safe ? "" : lastFailure));
    }

    // endregion

    private AnimationSelfTest() {
    }
}
