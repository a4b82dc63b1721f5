package org.example.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/** The run tests' child JVM for org.example.Main: the game's window, GL context and static caches stay out of the other tests. */
final class ChildGame {
    private ChildGame() {
    }

    /** Starts Main with its output and errors in one stream; the switches (-D lines) come after a 320x180 size, the home and no sound, so they may replace them. */
    static Process start(Path home, List<String> switches, String... args) throws IOException {
        List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "--enable-native-access=ALL-UNNAMED", "-Dcragnarok.size=320x180", "-Dcragnarok.home=" + home,
                "-Dcragnarok.nosound=true"));
        command.addAll(switches);
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), "org.example.Main"));
        command.addAll(List.of(args));
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    /** Runs Main to its end and returns its output; fails unless it exits 0 within the seconds. */
    static String run(int seconds, Path home, List<String> switches, String... args) throws Exception {
        Process child = start(home, switches, args);
        String out = new String(child.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(child.waitFor(seconds, TimeUnit.SECONDS), out);
        assertEquals(0, child.exitValue(), out);
        return out;
    }

    /** Reads the child's lines up to the first that passes the test (or the end of its output), then stops the child; returns the lines read. */
    static String readUntil(Process child, Predicate<String> last) throws Exception {
        StringBuilder out = new StringBuilder();
        try (BufferedReader lines = new BufferedReader(new InputStreamReader(child.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = lines.readLine()) != null; ) {
                out.append(line).append('\n');
                if (last.test(line)) break;
            }
        } finally {
            child.destroyForcibly();
            assertTrue(child.waitFor(30, TimeUnit.SECONDS));
        }
        return out.toString();
    }
}
