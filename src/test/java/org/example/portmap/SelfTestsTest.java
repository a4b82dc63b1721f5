/*
 * Runs each self-test's main in a child JVM that uses the current java binary and classpath, with
 * stderr merged into stdout. Each run must exit with 0 within two minutes and print its summary
 * line.
 */
package org.example.portmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

/** Each self-test's main ends the JVM with its result, so it runs in a JVM of its own. */
class SelfTestsTest {
    private static String run(Class<?> program) throws Exception {
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), program.getName()).redirectErrorStream(true).start();
        // Reading all output before waitFor keeps the child from blocking on a full pipe; the text
        // doubles as the failure message.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(2, TimeUnit.MINUTES));
        assertEquals(0, process.exitValue(), output);
        return output;
    }

    @Test
    void linkSelfTestPasses() throws Exception {
        assertTrue(run(LinkSelfTest.class).contains("LinkSelfTest: all 27 checks passed"));
    }

    @Test
    void portMappingSelfTestPasses() throws Exception {
        assertTrue(run(PortMappingSelfTest.class).contains("all 6 checks passed"));
    }
}
