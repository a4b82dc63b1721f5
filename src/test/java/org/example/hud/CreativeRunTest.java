/*
 * Runs the game in a child JVM through ChildGame with the creative and share test switches, then
 * checks its output lines, its screenshot file and its trace file.
 */
package org.example.hud;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CreativeRunTest {
    @Test
    void theCreativeTestOpensItsWorldIntoPlay(@TempDir Path dir) throws Exception {
        // From frame 1 the driver sets up the HILLS world and opens it on frame 50; the trace writes nothing in the menu.
        String out = ChildGame.run(120, dir, List.of("-Dcragnarok.creativeTest=1", "-Dcragnarok.creativeOnly=HILLS", "-Dcragnarok.arrival=off",
                "-Dcragnarok.trace=" + dir.resolve("trace.txt")), "--seed", "7", "--frames", "62", "--screenshot", dir.resolve("shot.png").toString());
        // The preview line names the world picked by creativeOnly.
        assertTrue(out.contains("CREATIVE preview HILLS"), out);
        // The screenshot is saved under a name built from shot.png plus a suffix.
        assertTrue(Files.exists(dir.resolve("shot-cr-new-gamemap.png")), out);
        List<String> trace = Files.readAllLines(dir.resolve("trace.txt"));
        // The trace starts with a seed line reading 1007, though --seed 7 was passed, and its next
        // line is frame 60 in PLAYING.
        assertTrue(trace.get(0).startsWith("seed 1007 ") && trace.get(1).startsWith("f 60 PLAYING "), String.join("\n", trace));
    }

    @Test
    void theShareTestPlaysItsMapOnTheWorld(@TempDir Path dir) throws Exception {
        // cmdTest is passed with an empty value.
        String out = ChildGame.run(120, dir, List.of("-Dcragnarok.shareTest=1", "-Dcragnarok.cmdTest="), "--seed", "7", "--frames", "3");
        assertTrue(out.contains("MPTEST map play ShareTest "), out);
        // The map played has 40 blocks in 1 piece.
        assertTrue(out.contains(" (40 blocks, 1 pieces)"), out);
    }
}
