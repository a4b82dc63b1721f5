/*
 * Launches AiSelfTest in a separate JVM, using the current java.home and class path and the
 * --no-world argument. It merges the child's error output into its standard output and reads all
 * of it, then requires exit code 0 and a summary containing " 0 failed".
 */
package org.example.pathing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;

class AiSelfTestTest {
    @Test
    void everyCheckPassesOnTheTestWorlds() throws Exception {
        // Its own JVM, as a user runs it: main ends with System.exit.
        Process run = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), AiSelfTest.class.getName(), "--no-world")
                .redirectErrorStream(true).start();
        // Reading all output before waitFor keeps the child from blocking on a full output pipe.
        String out = new String(run.getInputStream().readAllBytes());
        assertEquals(0, run.waitFor(), out);
        assertTrue(out.contains(" 0 failed"), out);
    }
}
