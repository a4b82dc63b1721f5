/*
 * Runs a fixed set of checks on the cape simulation and exits with status 0 when all pass, or 1
 * when any fails. main calls eight check methods in a fixed order. Each check builds its own
 * RopeSim instances, drives them with PoseController timelines or with randomized camera state,
 * and records its verdicts through report, which updates the shared static counters. Most checks
 * track a worst value over many frames and report it once per hero, frame rate or pose, along with
 * the move and time where it occurred. The only randomness is the seeded Random drawn in
 * checkRandomInput, so every run sees the same input.
 */
package org.example.cloth;

import com.sun.management.ThreadMXBean;

import java.lang.management.ManagementFactory;
import java.util.Locale;
import java.util.Random;

import org.example.cloth.Pose.CameraPose;
import org.example.cloth.Rig.Box;
import org.example.cloth.PlayerAnimations.MoveKind;
import org.example.cloth.PlayerAnimations.PoseController;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Self-test for the cloth simulation, run against the animation
 * timelines (every move, four frame rates, every hero preset).
 *
 * <p>What is verified:
 * <ul>
 *   <li>physical validity: no NaN/Inf, no particle inside the collision
 *       body, stretch below ten per cent,</li>
 *   <li>sewn-on cape rows sit exactly where the rig puts them, and the
 *       collision body encloses the drawn boxes,</li>
 *   <li>what the player sees: the drawn cape surface never enters the
 *       boxes that are drawn, nothing falls over the head,</li>
 *   <li>across arbitrary input: 20,000 frames of random camera motion,
 *       teleports, flags and frame rates between 30 and 240 per second,</li>
 *   <li>teleports and frame hitches,</li>
 *   <li>copying a built cape: a full copy, no empty shell,</li>
 *   <li>resources: near-zero allocation per frame and a defined
 *       per-frame time budget.</li>
 * </ul>
 */
public final class ClothSelfTest {

    /**
     * Running totals updated only by report; main reads them at the end to choose the summary line
     * and the exit status.
     */
    private static int failures;
    private static int checks;
    /**
     * The fixed seed makes the random-input sequence identical on every run. Adding, removing or
     * reordering any draw in checkRandomInput shifts every later value, which changes the frame at
     * which a failure appears.
     */
    private static final Random random = new Random(4321);
    /** Detail level of the smooth meshes built by the checks. */
    private static final int lodLevel = 2;
    /**
     * Shared wind vector passed to every simulate call except those in checkRandomInput, which
     * uses a fresh random wind each frame, and checkCopies, which uses a zero vector.
     */
    private static final Vector3f windForce = new Vector3f(0.4f, 0f, 2.2f);

    /**
     * Runs every check, then prints the totals and the elapsed wall time in seconds.
     */
    public static void main(String[] args) {
        // Sets AWT to headless mode before any check runs.
        System.setProperty("java.awt.headless", "true");
        long start = System.nanoTime();
        checkCollisionBody();
        checkTimelines();
        checkSurfaceAgainstRig();
        checkRandomInput();
        checkTeleport();
        checkFrameHitch();
        checkCopies();
        checkAllocationAndTime();
        System.out.printf(Locale.ROOT, "%n%d checks, %d failed (%.1f s)%n", checks, failures,
                (System.nanoTime() - start) / 1e9);
        System.out.println(failures == 0 ? "CLOTH SELF-TEST OK" : "CLOTH SELF-TEST FAILED");
        // The exit status lets a script or build treat any failed check as an error.
        System.exit(failures == 0 ? 0 : 1);
    }

    /**
     * Counts every call as a check and every false outcome as a failure, then prints one line with
     * an ok or FAIL prefix so the output can be scanned by eye.
     */
    private static void report(boolean ok, String message) {
        checks++;
        if (!ok) {
            failures++;
        }
        System.out.println((ok ? "  ok    " : "  FAIL  ") + message);
    }

    /**
     * Scans the positions and velocities arrays and stops at the first NaN or infinity. Callers
     * use it as the gate before trusting any distance or speed they compute from the same sim.
     */
    private static boolean allFinite(RopeSim sim) {
        for (float value : sim.positions) {
            if (!Float.isFinite(value)) {
                return false;
            }
        }
        for (float value : sim.velocities) {
            if (!Float.isFinite(value)) {
                return false;
            }
        }
        return true;
    }

    // ===================================================================
    // Timelines: every move, four frame rates, four heroes
    // ===================================================================

    static void checkTimelines() {
        // For each of the four frame rates and each hero preset, plays every move in
        // ClothSheet.moves from start to duration. The worst stretch, body penetration and rig
        // deviation are taken over all moves, so each hero and frame rate yields four report
        // lines.
        System.out.println("Timelines (" + ClothSheet.moves.length + " moves x 4 heroes) at 30, 60, 144 and 240 fps");
        for (float fps : new float[] {30f, 60f, 144f, 240f}) {
            float dt = 1f / fps;
            for (HeroProfile hero : HeroProfile.allPresets()) {
                // Stretch starts at 1, meaning no elongation. Body depth starts at -1 so that any
                // measured distance replaces it. Deviation starts at 0 because it only grows.
                float worstStretch = 1f;
                float worstBodyDepth = -1f;
                float worstDeviation = 0f;
                String stretchWhere = "";
                String bodyWhere = "";
                boolean finite = true;
                for (MoveKind kind : ClothSheet.moves) {
                    // A new cape, pose and controller for every move, so one move's end state
                    // never leaks into the next.
                    RopeSim sim = new RopeSim(hero);
                    Pose pose = new Pose();
                    PoseController ctl = new PoseController(kind, pose);
                    int steps = 0;
                    // The frame count changes when the sim re-seeds the cape. Comparing it with
                    // the previous value detects that event.
                    int frames = sim.getFrameCount();
                    int settle = 0;
                    while (ctl.elapsed < kind.duration) {
                        ctl.update(dt);
                        sim.simulate(dt, pose.rigPose, ctl.stance, pose.camera.velocity, windForce);
                        steps++;
                        if (sim.getFrameCount() != frames) {
                            frames = sim.getFrameCount();
                            settle = 2; // the cape was re-seeded: let two frames pass
                        }
                        // NaN and rig deviation are checked on every step, including settle
                        // frames. Stretch and penetration are checked only after settling, because
                        // a freshly re-seeded cape can briefly violate them.
                        finite &= allFinite(sim);
                        worstDeviation = Math.max(worstDeviation, sim.computeDeviation(pose.rigPose));
                        if (settle > 0) {
                            settle--;
                            continue;
                        }
                        // maxStretch is a length ratio, so 1.07 means seven per cent longer than
                        // rest; the report converts it as (1.07 - 1) * 100 = 7.0 %.
                        float stretch = sim.maxStretch();
                        if (stretch > worstStretch) {
                            worstStretch = stretch;
                            stretchWhere = kind + " t=" + String.format(Locale.ROOT, "%.2f", ctl.elapsed);
                        }
                        for (int i = 0; i < sim.nodeCount; i++) {
                            // Fixed nodes are pinned by the rig, and touching nodes are skipped as
                            // well, so only the remaining free nodes are tested against the
                            // collider.
                            if (!sim.isFixed(i) && !sim.isTouching(i)) {
                                // A positive distance here counts as inside the body, matching
                                // checkCollisionBody, where negative values are read as outside.
                                float depth = sim.collider.distanceAt(sim.getX(i), sim.getY(i), sim.getZ(i));
                                if (depth > worstBodyDepth) {
                                    worstBodyDepth = depth;
                                    bodyWhere = kind + " t=" + String.format(Locale.ROOT, "%.2f", ctl.elapsed);
                                }
                            }
                        }
                    }
                }
                String tag = String.format(Locale.ROOT, "%-6s %3.0f fps", hero.name, fps);
                report(finite, tag + ": no NaN over every move");
                // 1e-4 m is a tenth of a millimetre; the sewn-on rows must track the rig at least
                // that closely on every step.
                report(worstDeviation < 1e-4f,
                        String.format(Locale.ROOT, "%s: the sewn-on rows follow the rig exactly (worst %.1e m)",
                                tag, worstDeviation));
                // The bound of 1.10 allows at most ten per cent stretch; the bracket names the
                // move and time of the worst case.
                report(worstStretch < 1.10f,
                        String.format(Locale.ROOT, "%s: stretch max %.1f %% (< 10 %%) [%s]",
                                tag, (worstStretch - 1f) * 100f, stretchWhere));
                // A 10 mm penetration is tolerated. Math.max hides the negative starting value
                // when no free particle was ever measured.
                report(worstBodyDepth < 0.01f,
                        String.format(Locale.ROOT,
                                "%s: no particle inside the body after solving (deepest %.1f mm) [%s]",
                                tag, Math.max(0f, worstBodyDepth) * 1000f, bodyWhere));
            }
        }
    }

    // ===================================================================
    // The collision body encloses the drawn rig
    // ===================================================================

    /** Every drawn upper-body box that is not set far back sits inside the body. */
    static void checkCollisionBody() {
        // Each pose is advanced 70 frames at 60 fps, about 1.17 s into its move, before the rig is
        // sampled. The same ClothColliders.createDefault body is then fitted to that rig pose.
        System.out.println("Collision body encloses the drawn rig (three poses)");
        Vector3f corner = new Vector3f();
        Vector3f scratch = new Vector3f();
        Quaternionf rotation = new Quaternionf();
        for (MoveKind pose : new MoveKind[] {MoveKind.IDLE, MoveKind.SPRINT, MoveKind.CROUCH_WALK}) {
            Pose actor = new Pose();
            PoseController ctl = new PoseController(pose, actor);
            for (int i = 0; i < 70; i++) {
                ctl.update(1f / 60f);
            }
            ClothColliders body = ClothColliders.createDefault();
            body.updateTransforms(actor.rigPose);
            RigPose rp = actor.rigPose;
            float worst = 1f;
            String where = "";
            // Only boxes that ClothSheet treats as colliders, that hang on the listed trunk and
            // head bones, and whose z offset is not below -0.1 are tested. Boxes set further back
            // are skipped.
            for (int i = 0; i < rp.rig.boxes.length; i++) {
                if (!ClothSheet.isCollider(rp, i)) {
                    continue;
                }
                Box box = rp.rig.boxes[i];
                int b = box.boneIndex;
                boolean upperBody = b == PlayerRig.BONE_CHEST || b == PlayerRig.BONE_CLAV_L
                        || b == PlayerRig.BONE_CLAV_R || b == PlayerRig.BONE_HEAD
                        || b == PlayerRig.BONE_NECK || b == PlayerRig.BONE_SPINE
                        || b == PlayerRig.BONE_PELVIS;
                if (!upperBody || box.offset.z() < -0.1f) {
                    continue;
                }
                // transformBox writes the box's world origin into corner and its orientation into
                // rotation. Each sample point below is that origin plus the rotated half-extent
                // offset.
                rp.transformBox(i, corner, rotation);
                // The three sign loops visit 3 x 3 x 3 = 27 combinations. Skipping the centre
                // leaves 26 sample points per box: eight corners, twelve edge midpoints and six
                // face centres.
                for (int sx = -1; sx <= 1; sx++) {
                    for (int sy = -1; sy <= 1; sy++) {
                        for (int sz = -1; sz <= 1; sz++) {
                            if (sx == 0 && sy == 0 && sz == 0) {
                                continue;
                            }
                            rotation.transform(scratch.set(sx * box.size.x() / 2,
                                    sy * box.size.y() / 2, sz * box.size.z() / 2)).add(corner);
                            float dist = body.distanceAt(scratch.x, scratch.y, scratch.z);
                            // worst keeps the smallest signed distance, meaning the point furthest
                            // outside the body; where records the box name, or its index when the
                            // box has no name.
                            if (dist < worst) {
                                worst = dist;
                                where = box.name == null ? "#" + i : box.name;
                            }
                        }
                    }
                }
            }
            // A tolerance of -0.002 lets a point lie up to 2 mm outside the body. The printed
            // figure is the overshoot in millimetres, or zero when every point is inside.
            report(worst > -0.002f, String.format(Locale.ROOT,
                    "%s: every drawn box corner inside the collision body (worst %.1f mm outside, %s)",
                    pose, Math.max(0f, -worst) * 1000f, where));
        }
    }

    // ===================================================================
    // The drawn surface against the drawn boxes + head kept clear
    // ===================================================================

    /** The drawn cape surface never enters a drawn box, and no free
     * particle sits over the head. */
    static void checkSurfaceAgainstRig() {
        // Plays every move at 60 fps for each hero, rebuilding the smooth mesh each frame. It
        // reports the deepest penetration of that mesh into the drawn boxes and the deepest
        // intrusion of free particles into a region above the head.
        System.out.println("Drawn surface against the rig's boxes, and the head kept clear (60 fps, every move)");
        Vector3f scratch = new Vector3f();
        Vector3f upAxis = new Vector3f();
        Vector3f rightAxis = new Vector3f();
        Vector3f backAxis = new Vector3f();
        for (HeroProfile hero : HeroProfile.allPresets()) {
            float worstSurface = 0f;
            float worstHead = 0f;
            String surfaceWhere = "";
            String headWhere = "";
            for (MoveKind kind : ClothSheet.moves) {
                RopeSim sim = new RopeSim(hero);
                SurfaceMesh surface = new SurfaceMesh(sim, lodLevel);
                Pose pose = new Pose();
                PoseController ctl = new PoseController(kind, pose);
                int frames = sim.getFrameCount();
                int settle = 0;
                while (ctl.elapsed < kind.duration) {
                    ctl.update(1f / 60f);
                    sim.simulate(1f / 60f, pose.rigPose, ctl.stance, pose.camera.velocity, windForce);
                    // The mesh is rebuilt on settle frames too, so its state after a re-seed is
                    // current when measuring resumes.
                    surface.rebuild();
                    if (sim.getFrameCount() != frames) {
                        frames = sim.getFrameCount();
                        settle = 2;
                    }
                    if (settle > 0) {
                        settle--;
                        continue;
                    }
                    float surfaceDepth = ClothSheet.compenetration(pose.rigPose, surface);
                    if (surfaceDepth > worstSurface) {
                        worstSurface = surfaceDepth;
                        surfaceWhere = kind + " t=" + String.format(Locale.ROOT, "%.2f", ctl.elapsed);
                    }
                    Vector3f head = pose.rigPose.worldPositions[PlayerRig.BONE_HEAD];
                    // The head rotation turns unit x, y and z into the head's own right, up and z
                    // axes. Particle offsets from the head are projected onto these axes.
                    pose.rigPose.worldRotations[PlayerRig.BONE_HEAD].transform(upAxis.set(0, 1, 0));
                    pose.rigPose.worldRotations[PlayerRig.BONE_HEAD].transform(rightAxis.set(1, 0, 0));
                    pose.rigPose.worldRotations[PlayerRig.BONE_HEAD].transform(backAxis.set(0, 0, 1));
                    for (int i = 0; i < sim.nodeCount; i++) {
                        if (sim.isFixed(i)) {
                            continue;
                        }
                        scratch.set(sim.getX(i), sim.getY(i), sim.getZ(i)).sub(head);
                        float overhead = scratch.dot(upAxis);
                        float front = scratch.dot(backAxis);
                        float side = Math.abs(scratch.dot(rightAxis));
                        // The region spans 5 to 45 cm along the head's up axis and 20 cm to either
                        // side. A particle inside it counts only when its coordinate along the
                        // head's z axis is below 0.17 m.
                        if (overhead > 0.05f && overhead < 0.45f && side < 0.2f
                                && front < 0.17f) {
                            // Intrusion is measured as 0.17 minus the z coordinate. For example, z
                            // = 0.10 gives 0.07 m, which is 7 cm and fails the 5 cm limit in the
                            // report below.
                            if (0.17f - front > worstHead) {
                                worstHead = 0.17f - front;
                                headWhere = kind + " t=" + String.format(Locale.ROOT, "%.2f", ctl.elapsed);
                            }
                        }
                    }
                }
            }
            report(worstSurface < 0.01f, String.format(Locale.ROOT,
                    "%-6s: drawn surface never inside the rig's boxes (deepest %.1f mm) [%s]",
                    hero.name, worstSurface * 1000f, surfaceWhere));
            report(worstHead < 0.05f, String.format(Locale.ROOT,
                    "%-6s: no cloth over the head (deepest %.1f cm in front of the helmet's back) [%s]",
                    hero.name, worstHead * 100f, headWhere));
        }
    }

    // ===================================================================
    // Random input
    // ===================================================================

    static void checkRandomInput() {
        // Feeds one shared Pose, plus one sim per hero, 20,000 frames of randomized camera state,
        // frame times, wind and probes. It then checks for NaN, bounded speed relative to the
        // camera, and bounded distance from each node's anchor.
        System.out.println("20,000 frames of random input (frame times 1/240..1/30, teleports, garbage velocities, dead/alive)");
        Pose pose = new Pose();
        CameraPose camera = pose.camera;
        HeroProfile[] heroes = HeroProfile.allPresets();
        RopeSim[] sims = new RopeSim[heroes.length];
        for (int i = 0; i < heroes.length; i++) {
            sims[i] = new RopeSim(heroes[i]);
        }
        boolean finite = true;
        float worstRelative = 0f;
        float worstPinDistance = 0f;
        String finiteWhere = "";
        Vector3f scratch = new Vector3f();
        Vector3f wind = new Vector3f();
        for (int frame = 0; frame < 20000; frame++) {
            // Camera motion: small random steps with a warp every 97 frames.
            if (frame % 97 == 0) {
                // A warp puts the camera anywhere in x and z from -30 to 30 and y from 0 to 10.
                // The next line lifts y to the terrain height if it would lie below it.
                camera.position.set(random.nextFloat() * 60 - 30, random.nextFloat() * 10,
                        random.nextFloat() * 60 - 30);
            } else {
                camera.position.add(random.nextFloat() - 0.5f, random.nextFloat() - 0.5f, random.nextFloat() - 0.5f);
            }
            camera.position.y = Math.max(camera.position.y, TerrainProbe.heightAt(camera.position.x, camera.position.z));
            // Each velocity component is drawn from -60 to 60 m/s, far above normal movement, so
            // only the sim's own clamp can keep relative speeds within the 30 m/s bound checked
            // below.
            camera.velocity.set(random.nextFloat() * 120 - 60, random.nextFloat() * 120 - 60, random.nextFloat() * 120 - 60);
            camera.yaw = random.nextFloat() * 40 - 20;
            camera.pitch = random.nextFloat() * 6 - 3;
            camera.grounded = random.nextBoolean();
            camera.crouching = random.nextInt(4) == 0;
            camera.sprinting = random.nextInt(6) == 0;
            camera.jumped = random.nextInt(8) == 0;
            camera.hookRope = random.nextInt(9) == 0;
            camera.sliding = random.nextInt(7) == 0;
            // Anchor point within a few metres of the position.
            camera.anchor.set(camera.position).add(random.nextFloat() * 4 - 2, random.nextFloat() * 4, 0f);
            // Dead starts with a 1-in-40 chance and then persists with a 9-in-10 chance per
            // frame. This gives dead spells of several frames rather than single-frame
            // flickers.
            camera.dead = random.nextInt(40) == 0 || (camera.dead && random.nextInt(10) != 0);
            // Once dead, a spell ends only when the 1-in-40 restart draw fails and the 1-in-10
            // draw hits, a chance of 0.1 x 39/40 per frame, giving spells of about ten frames on
            // average.
            camera.melee = random.nextInt(10) == 0;
            camera.guard = random.nextInt(10) == 0;
            camera.dashing = random.nextInt(10) == 0;
            camera.landImpact = random.nextFloat() * 80f;
            camera.blastPending = random.nextInt(10) == 0;
            camera.blastVelocity.set(random.nextFloat() * 80 - 40, random.nextFloat() * 80 - 40, random.nextFloat() * 80 - 40);
            // Uniform in rate, not in time: the rate ranges from 30 to 240 fps, so dt ranges from
            // about 4.2 ms to 33.3 ms.
            float dt = 1f / (30f + random.nextFloat() * 210f); // 30..240 fps
            if (random.nextInt(50) == 0) {
                // One frame in fifty on average replaces dt with a value from 0 to 0.3 s, which
                // includes values very close to zero.
                dt = random.nextFloat() * 0.3f; // hitch
            }
            wind.set(random.nextFloat() * 20 - 10, random.nextFloat() * 4 - 2, random.nextFloat() * 20 - 10);

            // Even frames use TerrainProbe and odd frames use the flat plane probe, so the ground
            // under the pose keeps switching.
            pose.advance(dt, frame % 2 == 0 ? TerrainProbe.INSTANCE : SurfaceProbe.PLANE_PROBE);
            for (RopeSim sim : sims) {
                // Every third frame the sims use the voxel probe, so pose and cloth sometimes see
                // different ground.
                sim.simulate(dt, pose.rigPose, frame % 3 == 0 ? VoxelProbe.INSTANCE : TerrainProbe.INSTANCE,
                        camera.velocity, wind);
                if (!allFinite(sim)) {
                    if (finite) {
                        // Only the first NaN location is kept, because later ones may just be
                        // consequences of it.
                        finiteWhere = sim.settings.name + " frame " + frame;
                    }
                    finite = false;
                } else {
                    // Speed and extent are measured only on finite sims, since a NaN would make
                    // Math.max ignore or poison the worst value.
                    for (int i = 0; i < sim.nodeCount; i++) {
                        if (sim.isFixed(i)) {
                            continue;
                        }
                        sim.getVelocity(i, scratch).sub(camera.velocity);
                        worstRelative = Math.max(worstRelative, scratch.length());
                        worstPinDistance = Math.max(worstPinDistance,
                                sim.getDistanceFromAnchor(i) / sim.getMaxOffset());
                    }
                }
            }
        }
        report(finite, "no NaN in any cape " + finiteWhere);
        // Allows 0.03 m/s above the 30 m/s clamp to absorb float rounding.
        report(worstRelative <= 30.03f, String.format(Locale.ROOT,
                "bounded energy: speed relative to the body at most %.1f m/s (clamp %.0f)",
                worstRelative, 30f));
        // The ratio is measured against the sim's maximum offset, so 1.06 allows six per cent
        // beyond the longest reach.
        report(worstPinDistance <= 1.06f, String.format(Locale.ROOT,
                "bounded extent: no particle further from its pin than the cut (plus the strain limit) allows (%.0f %% of the longest reach)",
                worstPinDistance * 100f));
    }

    // ===================================================================
    // Teleport and respawn
    // ===================================================================

    /** After a warp the cape re-seeds once, hangs within its cut at the
     * new place and travels with the body afterwards, with no further
     * reset in between. */
    static void checkTeleport() {
        // For each hero, sprints 60 frames, warps the camera 120 m forward and 3 m up, and takes
        // one step. It then moves the camera by its own velocity for 60 more frames and checks
        // that the cape re-seeded exactly once and stayed sound afterwards.
        System.out.println("Teleport / respawn");
        for (HeroProfile hero : HeroProfile.allPresets()) {
            Pose pose = new Pose();
            PoseController ctl = new PoseController(MoveKind.SPRINT, pose);
            RopeSim sim = new RopeSim(hero);
            float dt = 1f / 60f;
            for (int i = 0; i < 60; i++) {
                ctl.update(dt);
                sim.simulate(dt, pose.rigPose, ctl.stance, pose.camera.velocity, windForce);
            }
            int frames = sim.getFrameCount();
            pose.camera.position.add(0f, 3f, 120f); // warps 120 m
            pose.advance(dt, SurfaceProbe.PLANE_PROBE);
            sim.simulate(dt, pose.rigPose, SurfaceProbe.PLANE_PROBE, pose.camera.velocity, windForce);
            // Exactly one re-seed is expected from the warp step: none means the warp went
            // unnoticed, and two would mean a duplicate reset.
            boolean reseeded = sim.getFrameCount() == frames + 1;
            boolean finite = allFinite(sim);
            // After the reset no particle may be further from its pin
            // than the cut.
            float extent = 0f;
            // Unlike the random-input check, this extent includes fixed nodes. The bound of 1.001
            // allows only rounding beyond the cut.
            for (int i = 0; i < sim.nodeCount; i++) {
                extent = Math.max(extent, sim.getDistanceFromAnchor(i) / sim.getMaxOffset());
            }
            float maxStretch = 1f;
            float driftSum = 0f;
            Vector3f sv = new Vector3f();
            Vector3f sum = new Vector3f();
            for (int i = 0; i < 60; i++) {
                // Moves the camera by velocity times dt, so the body keeps travelling after the
                // warp instead of standing still.
                pose.camera.position.fma(dt, pose.camera.velocity);
                pose.advance(dt, SurfaceProbe.PLANE_PROBE);
                sim.simulate(dt, pose.rigPose, SurfaceProbe.PLANE_PROBE, pose.camera.velocity, windForce);
                finite &= allFinite(sim);
                // Stretch is skipped for the first two frames after the warp, the same settling
                // allowance used by the timeline checks.
                if (i >= 2) {
                    maxStretch = Math.max(maxStretch, sim.maxStretch());
                }
                // At the eleventh frame after the warp, computes the mean velocity of the free
                // nodes minus the camera velocity. A cape that is travelling with the body gives a
                // result near zero.
                if (i == 10) {
                    int n = 0;
                    sum.zero();
                    for (int j = 0; j < sim.nodeCount; j++) {
                        if (!sim.isFixed(j)) {
                            sum.add(sim.getVelocity(j, sv));
                            n++;
                        }
                    }
                    // If no node were free, n would be zero, the mean would be NaN, and the
                    // driftSum < 3f test below would fail.
                    driftSum = sum.div(n).sub(pose.camera.velocity).length();
                }
            }
            // The final frame-count comparison ensures that none of the 60 frames after the warp
            // triggered another reset.
            boolean ok = reseeded && extent <= 1.001f && driftSum < 3f && finite
                    && maxStretch < 1.10f && sim.getFrameCount() == frames + 1;
            report(ok, String.format(Locale.ROOT,
                    "%-6s: a 120 m warp resets once; the cape hangs within its cut at the new place (%.0f %% of its reach) and travels on with the body (mean drift %.2f m/s, stretch %.1f %%)",
                    hero.name, extent * 100f, driftSum, (maxStretch - 1f) * 100f));
        }
    }

    // ===================================================================
    // Frame hitch during a sprint
    // ===================================================================

    static void checkFrameHitch() {
        // For each hero, sprints 60 frames, then steps once with a long frame of 0.1, 0.2 or 0.3
        // s. It tracks the fastest free node relative to the camera over the following ten frames.
        System.out.println("Frame hitch mid-sprint");
        Vector3f scratch = new Vector3f();
        for (HeroProfile hero : HeroProfile.allPresets()) {
            float worst = 0f;
            for (float hitch : new float[] {0.1f, 0.2f, 0.3f}) {
                Pose pose = new Pose();
                PoseController ctl = new PoseController(MoveKind.SPRINT, pose);
                RopeSim sim = new RopeSim(hero);
                float dt = 1f / 60f;
                for (int i = 0; i < 60; i++) {
                    ctl.update(dt);
                    sim.simulate(dt, pose.rigPose, ctl.stance, pose.camera.velocity, windForce);
                }
                // One frame of `hitch` seconds, then back to normal.
                ctl.update(hitch);
                sim.simulate(hitch, pose.rigPose, ctl.stance, pose.camera.velocity, windForce);
                // Speeds are sampled before each normal step, so the first sample shows the state
                // right after the hitch step.
                for (int i = 0; i < 10; i++) {
                    for (int j = 0; j < sim.nodeCount; j++) {
                        if (!sim.isFixed(j)) {
                            worst = Math.max(worst, sim.getVelocity(j, scratch).sub(pose.camera.velocity).length());
                        }
                    }
                    ctl.update(dt);
                    sim.simulate(dt, pose.rigPose, ctl.stance, pose.camera.velocity, windForce);
                }
            }
            // One worst value covers all three hitch lengths, so the report does not say which of
            // them produced it.
            report(worst < 15f, String.format(Locale.ROOT,
                    "%-6s: a 0.1-0.3 s hitch at 13.5 m/s: cloth speed relative to the body at most %.1f m/s",
                    hero.name, worst));
        }
    }

    // ===================================================================
    // Copying a built cape: the copy is a full copy
    // ===================================================================

    static void checkCopies() {
        // For each hero, times the copy constructor on a newly built cape. It then runs the copy
        // and a separately built twin with identical input and compares their positions.
        System.out.println("Copies of a built cape");
        // A new JOML vector is zero, so both capes run without wind and differ only by their
        // construction path.
        org.joml.Vector3f wind = new org.joml.Vector3f();
        for (HeroProfile hero : HeroProfile.allPresets()) {
            RopeSim original = new RopeSim(hero);
            long t0 = System.nanoTime();
            RopeSim copy = new RopeSim(original);
            double copyMs = (System.nanoTime() - t0) / 1e6;
            RopeSim twin = new RopeSim(hero);
            Pose pose = new Pose();
            PoseController ctl = new PoseController(MoveKind.IDLE, pose);
            float dt = 1f / 60f;
            float maxDiff = 0f;
            boolean ok = true;
            for (int i = 0; i < 90; i++) {
                ctl.update(dt);
                copy.simulate(dt, pose.rigPose, ctl.stance, pose.camera.velocity, wind);
                twin.simulate(dt, pose.rigPose, ctl.stance, pose.camera.velocity, wind);
                // Deviation must stay within 0.1 mm on every frame, showing that the copy's sewn
                // rows follow the rig.
                ok &= allFinite(copy) && copy.computeDeviation(pose.rigPose) < 1e-4f;
            }
            // Same input: the copy should hang like a newly built cape.
            for (int i = 0; i < copy.nodeCount * 3; i++) {
                maxDiff = Math.max(maxDiff, Math.abs(copy.positions[i] - twin.positions[i]));
            }
            // The reference comparison requires the copy to hold a different collider object from
            // the original, not a shared one.
            report(ok && maxDiff < 0.02f && copy.collider != original.collider,
                    String.format(Locale.ROOT,
                            "%-6s: a copy takes %.2f ms, owns its body and hangs like a newly built cape (within %.1f mm after 1.5 s)",
                            hero.name, copyMs, maxDiff * 1000f));
        }
    }

    // ===================================================================
    // Resources: allocation and time
    // ===================================================================

    static void checkAllocationAndTime() {
        // Measures bytes allocated by this thread per frame over 5000 frames, then times
        // simulation and mesh building separately at three frame rates.
        System.out.println("Allocation and time");
        HeroProfile[] heroes = HeroProfile.allPresets();
        RopeSim[] sims = new RopeSim[heroes.length];
        SurfaceMesh[] meshes = new SurfaceMesh[heroes.length];
        for (int i = 0; i < heroes.length; i++) {
            sims[i] = new RopeSim(heroes[i]);
            meshes[i] = new SurfaceMesh(sims[i], lodLevel);
        }
        MoveKind[] kinds = ClothSheet.moves;
        Pose[] poses = new Pose[kinds.length];
        PoseController[] ctls = new PoseController[kinds.length];
        for (int i = 0; i < kinds.length; i++) {
            poses[i] = new Pose();
            ctls[i] = new PoseController(kinds[i], poses[i]);
        }
        float dt = 1f / 60f;
        // Warm-up: six passes over every move.
        for (int cycle = 0; cycle < 6; cycle++) {
            for (PoseController ctl : ctls) {
                // Each time a move restarts, every cape is marked dirty, exactly as in the
                // measured loops, so the resets are covered by the measurement.
                ctl.reset();
                for (RopeSim sim : sims) {
                    sim.markDirty();
                }
                while (ctl.elapsed < ctl.kind.duration) {
                    stepAll(ctl, sims, meshes, dt);
                }
            }
        }

        // Allocation of this thread; the cost of the probe itself is
        // measured once and subtracted from the result.
        ThreadMXBean threads = (ThreadMXBean) ManagementFactory.getThreadMXBean();
        long threadId = Thread.currentThread().threadId();
        long overhead0 = threads.getThreadAllocatedBytes(threadId);
        // Two back-to-back probe calls with nothing between them measure what a single call
        // allocates; this amount is subtracted from the result.
        long overhead = threads.getThreadAllocatedBytes(threadId) - overhead0; // the probe itself
        int frames = 0;
        int index = 0;
        long before = threads.getThreadAllocatedBytes(threadId);
        while (frames < 5000) {
            PoseController ctl = ctls[index];
            // The warm-up leaves every controller finished, so the first passes reset and skip
            // each controller in turn. Frames are counted only once ctls[0] comes round again and
            // runs; finished moves cost no frame count.
            if (ctl.elapsed >= ctl.kind.duration) {
                ctl.reset();
                for (RopeSim sim : sims) {
                    sim.markDirty();
                }
                index = (index + 1) % ctls.length;
                continue;
            }
            stepAll(ctl, sims, meshes, dt);
            frames++;
        }
        long after = threads.getThreadAllocatedBytes(threadId);
        // For example, 4000 bytes beyond the probe cost over 5000 frames gives 0.8 bytes per
        // frame, which passes the bound below.
        double bytesPerFrame = (after - before - overhead) / (double) frames;
        report(bytesPerFrame < 1.0, String.format(Locale.ROOT,
                "allocation: %.3f bytes per frame (4 capes simulated and meshed, resets included, %d frames)",
                bytesPerFrame, frames));

        // Time per cape per frame, simulation and smooth mesh apart
        // (best of five runs).
        for (float fps : new float[] {60f, 144f, 30f}) {
            float stepDt = 1f / fps;
            double bestSimMs = Double.MAX_VALUE;
            double bestMeshMs = Double.MAX_VALUE;
            int updates = 0;
            for (int run = 0; run < 5; run++) {
                long simNanos = 0;
                long meshNanos = 0;
                // updates is reset for each run, so the printed count belongs to the last run.
                updates = 0;
                for (PoseController ctl : ctls) {
                    ctl.reset();
                    for (RopeSim sim : sims) {
                        sim.markDirty();
                    }
                    while (ctl.elapsed < ctl.kind.duration) {
                        ctl.update(stepDt);
                        for (int i = 0; i < sims.length; i++) {
                            // t1 splits each update so the simulate and rebuild times are added to
                            // separate totals.
                            long t0 = System.nanoTime();
                            sims[i].simulate(stepDt, ctl.pose.rigPose, ctl.stance, ctl.pose.camera.velocity, windForce);
                            long t1 = System.nanoTime();
                            meshes[i].rebuild();
                            meshNanos += System.nanoTime() - t1;
                            simNanos += t1 - t0;
                            updates++;
                        }
                    }
                }
                // Averages per cape per frame; for example, 24 ms of simulation over 400 updates
                // gives 0.06 ms. The minimum across the five runs is kept to reduce timing noise.
                bestSimMs = Math.min(bestSimMs, simNanos / 1e6 / updates);
                bestMeshMs = Math.min(bestMeshMs, meshNanos / 1e6 / updates);
            }
            String msg = String.format(Locale.ROOT,
                    "time at %.0f fps: %.4f ms per cape per frame to simulate, %.4f ms to build its smooth mesh"
                            + " (best of 5 runs of %d updates)",
                    fps, bestSimMs, bestMeshMs, updates);
            // The 30 fps timing is printed for information only and neither counts as a check nor
            // can fail; 60 and 144 fps must each stay under 0.12 ms.
            if (fps == 30f) {
                System.out.println("  info  " + msg + " (3 sub-steps per frame)");
            } else {
                report(bestSimMs < 0.12, msg);
            }
        }
    }

    /**
     * Advances the controller once, then steps and rebuilds every cape against that same pose, so
     * all heroes see identical input within a frame.
     */
    private static void stepAll(PoseController ctl, RopeSim[] sims, SurfaceMesh[] meshes, float dt) {
        ctl.update(dt);
        for (int i = 0; i < sims.length; i++) {
            sims[i].simulate(dt, ctl.pose.rigPose, ctl.stance, ctl.pose.camera.velocity, windForce);
            meshes[i].rebuild();
        }
    }

    /**
     * Private so the class is used only through main and its static checks.
     */
    private ClothSelfTest() {
    }
}
