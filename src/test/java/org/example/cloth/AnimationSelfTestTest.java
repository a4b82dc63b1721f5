/*
 * Uses reflection on AnimationSelfTest's private static failure counter: it zeroes the counter,
 * calls each section in the order its main uses, then requires the counter still at zero.
 */
package org.example.cloth;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import org.junit.jupiter.api.Test;

/** Runs every section of the animation self-test, as its main does, and fails when a check fails. */
class AnimationSelfTestTest {

    @Test
    void everyCheckPasses() throws Exception {
        // The counter is static, so a count left by another run in the same JVM is cleared first;
        // setInt takes null as its target because the field is static.
        Field failures = AnimationSelfTest.class.getDeclaredField("failCount");
        failures.setAccessible(true);
        failures.setInt(null, 0);
        AnimationSelfTest.testTwoBoneIk();
        AnimationSelfTest.testSprings();
        AnimationSelfTest.testRigFormat();
        AnimationSelfTest.testGaitPatterns();
        // Planted feet are checked at a 60 Hz and at a 144 Hz step, so foot planting must hold at
        // both frame rates.
        AnimationSelfTest.testPlantedFeet(1 / 60f);
        AnimationSelfTest.testPlantedFeet(1 / 144f);
        AnimationSelfTest.testTerrain();
        AnimationSelfTest.testLedgeEdge();
        AnimationSelfTest.testQualityTimelines();
        AnimationSelfTest.testDeadPose();
        AnimationSelfTest.testRemotePlayers();
        AnimationSelfTest.testLeanFlinch();
        AnimationSelfTest.testCloth();
        AnimationSelfTest.testAllTimelines();
        AnimationSelfTest.testEmotes();
        AnimationSelfTest.testRandomFrames();
        AnimationSelfTest.testAllocationAndTime();
        assertEquals(0, failures.getInt(null), "failed checks (see the FAIL lines above)");
    }
}
