package org.example.pathing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.jupiter.api.Test;

class NavLabTest {
    @Test
    void probeAroundTheArenaCentreShowsTheTargetNodeAtCostZero() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            NavLab.main(new String[] {"--probe", "129", "240", "240", "5"});
        } finally {
            System.setOut(out);
        }
        String text = printed.toString();
        assertTrue(text.startsWith("target "), text);
        // 11 rows of columns, then 4 rows of raw voxels.
        assertEquals(16, text.lines().count(), text);
        // The target node, and only it, costs 0 and is marked as the goal (kind 3, span 0).
        assertEquals(1, text.split(" c0 m0k3s0", -1).length - 1, text);
        assertTrue(text.contains(" c10 "), text);
    }
}
