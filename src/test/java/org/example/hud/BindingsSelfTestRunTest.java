/*
 * Runs BindingsSelfTest as its own program in a child JVM, with this JVM's java binary and class
 * path, and requires exit code 0 and the words "checks passed" in its output.
 */
package org.example.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class BindingsSelfTestRunTest {
    @Test
    void theSelfTestProgramPassesAndExitsZero() throws Exception {
        Process run = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), BindingsSelfTest.class.getName())
                .redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so the child never stalls on a full pipe;
        // errors arrive in the same stream.
        String out = new String(run.getInputStream().readAllBytes());
        assertEquals(0, run.waitFor(), out);
        assertTrue(out.contains("checks passed"), out);
    }
}
