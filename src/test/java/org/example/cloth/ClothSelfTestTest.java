package org.example.cloth;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import org.junit.jupiter.api.Test;

/**
 * Runs the cloth self-test's checks that take seconds (collision body, teleport, frame hitch,
 * copies) and fails when one of them fails; the full run over every move and hero takes minutes
 * and is the program itself.
 */
class ClothSelfTestTest {

    @Test
    void quickChecksPass() throws Exception {
        Field failures = ClothSelfTest.class.getDeclaredField("failures");
        failures.setAccessible(true);
        failures.setInt(null, 0);
        ClothSelfTest.checkCollisionBody();
        ClothSelfTest.checkTeleport();
        ClothSelfTest.checkFrameHitch();
        ClothSelfTest.checkCopies();
        assertEquals(0, failures.getInt(null), "failed checks (see the FAIL lines above)");
    }
}
