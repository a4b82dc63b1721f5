/*
 * Runs the game in a child JVM as a demo host of the ffa mode, with three bots and a match time of
 * 4. The test reads the child's output until the match-booked line, then polls the stats file for
 * the booked match before stopping the process. The assertions check that the mode started as
 * host, ended with reason 0, booked the match, and wrote its entry to the stats file.
 */
package org.example.hud;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModeRunTest {
    @Test
    void aDemoHostPlaysTheSwitchedModeWithBotsToItsEndAndBooksTheMatch(@TempDir Path dir) throws Exception {
        // A child JVM as GameRunTest: -Dcragnarok.mode picks the mode, --host --demo starts the round by itself.
        Process child = ChildGame.start(dir, List.of("-Dcragnarok.mode=ffa", "-Dcragnarok.bots=3", "-Dcragnarok.matchTime=4",
                "-Dcragnarok.port=0", "-Dcragnarok.cmdTest="), "--host", "--demo", "--seed", "7", "--frames", "20000");
        // Collects every line read, so each failed assertion can print the whole log.
        StringBuilder out = new StringBuilder();
        try (BufferedReader lines = new BufferedReader(new InputStreamReader(child.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = lines.readLine()) != null; ) {
                out.append(line).append('\n');
                // Stops reading at the booked line, because the child keeps running toward its
                // 20000 frames and readLine would otherwise block.
                if (line.contains("pb match_booked")) break;
            }
            // The booked match is written to the stats file right after that line.
            for (int i = 0; i < 300 && !stats(dir).contains("match.0="); i++) Thread.sleep(100);
        } finally {
            // The child is destroyed in finally even when reading throws, and it must exit within
            // 30 seconds or the test fails.
            child.destroy();
            assertTrue(child.waitFor(30, TimeUnit.SECONDS));
        }
        String log = out.toString();
        assertTrue(log.contains("mode start ffa (host)"), log);
        assertTrue(log.contains("mode end ffa reason=0"), log);
        assertTrue(log.contains("pb match_booked mode=3 result=2"), log);
        assertTrue(stats(dir).contains("match.0="), log);
    }

    /**
     * Gives an empty string while the stats file is missing, so the polling loop keeps waiting (up
     * to 300 × 100 ms, or 30 s) instead of throwing.
     */
    private static String stats(Path home) throws java.io.IOException {
        Path file = home.resolve("stats.properties");
        return Files.exists(file) ? Files.readString(file) : "";
    }
}
