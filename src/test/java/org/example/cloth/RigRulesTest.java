/*
 * Each test builds one rig piece directly, with no game around it, and checks an outcome it can
 * measure: a peak and its decay, bone lengths and end position, text equality, a count of touching
 * nodes.
 */
package org.example.cloth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/** The rules the animation rests on: spring decay, IK reach, the rig text round trip, cape body contact. */
class RigRulesTest {

    @Test
    void springKickDecaysBackToRest() {
        Spring spring = new Spring(6, 0.45f);
        spring.addImpulse(0.1f);
        float peak = 0;
        // Sixty steps of 1/60 s towards a target of 0, one second in all, keep the largest offset
        // seen.
        for (int i = 0; i < 60; i++) peak = Math.max(peak, Math.abs(spring.step(0, 1 / 60f)));
        float late = 0;
        // The next second must stay below 5 % of that peak.
        for (int i = 0; i < 60; i++) late = Math.max(late, Math.abs(spring.step(0, 1 / 60f)));
        assertTrue(peak > 0.05f && late < peak * 0.05f, "peak " + peak + ", a second later " + late);
    }

    @Test
    void twoBoneIkReachesOrStretchesStraight() {
        ChainSolver solver = new ChainSolver();
        Vector3f root = new Vector3f(1, 2, 3), elbow = new Vector3f(), end = new Vector3f();
        Vector3f pole = new Vector3f(0, 0, -1);
        // The target lies √(0.09 + 0.25 + 0.01) ≈ 0.59 from the root, short of the two 0.46 bones'
        // 0.92 reach, so the end lands on it exactly.
        solver.solveElbow(root, new Vector3f(1.3f, 1.5f, 3.1f), 0.46f, 0.46f, pole, 0, elbow, end);
        assertEquals(0, end.distance(1.3f, 1.5f, 3.1f), 1e-4f);
        assertEquals(0.46f, elbow.distance(root), 1e-4f);
        assertEquals(0.46f, end.distance(elbow), 1e-4f);
        assertTrue(elbow.z < root.z, "the joint bends towards the pole");
        // This target is 7 below the root, out of reach, so the chain lies straight towards it
        // with the end 0.92 below the root.
        solver.solveElbow(root, new Vector3f(1, -5, 3), 0.46f, 0.46f, pole, 0, elbow, end);
        assertEquals(0.92f, end.distance(root), 1e-4f);
        assertEquals(0, end.distance(1, 2 - 0.92f, 3), 1e-4f);
    }

    @Test
    void rigTextRoundTripsAndNamesTheBadLine() {
        Rig reloaded = Rig.parse(PlayerRig.RIG.serialize());
        // Serialising the reparsed rig must give the same text and the same box count.
        assertEquals(PlayerRig.RIG.serialize(), reloaded.serialize());
        assertEquals(PlayerRig.RIG.boxes.length, reloaded.boxes.length);
        IllegalArgumentException error = assertThrows(IllegalArgumentException.class,
                () -> Rig.parse("rig t\nbone a - 0 0 0\nbox b 0 0 0 1 1 1"));
        assertTrue(error.getMessage().contains("line 3"), error.getMessage());
    }

    @Test
    void capePushedOutOfTheBodyCountsAsTouching() {
        RopeSim sim = new RopeSim(HeroProfile.createHilda());
        Pose pose = new Pose();
        PlayerAnimations.PoseController ctl = new PlayerAnimations.PoseController(PlayerAnimations.MoveKind.IDLE, pose);
        int touching = 0;
        for (int frame = 0; frame < 60; frame++) {
            ctl.update(1 / 60f);
            // No ground under the cape, so the ground lifts no node.
            sim.simulate(1 / 60f, pose.rigPose, null, new Vector3f(), new Vector3f());
            // Fixed nodes are skipped; touching is summed over all 60 frames, so any contact in
            // any frame passes.
            for (int i = 0; i < sim.nodeCount; i++) if (!sim.isFixed(i) && sim.isTouching(i)) touching++;
        }
        assertTrue(touching > 0, "no node of the cape hanging against the back counts as touching");
    }
}
