/*
 * Launches the game as a child process with low graphics and test switches, then parses what it
 * prints to check a scripted walk and jump and an ultimate's strike point. Regular expressions
 * pull tick, position and ground flag from each moveTest line, and the caster's and strike's
 * points from one ultTest line. Each failing assertion carries the child's output.
 */
package org.example.hud;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlayerRunTest {
    @Test
    void aMissionRunWalksJumpsAndCastsTheUltimateThroughTheGamesOwnTick(@TempDir Path dir) throws Exception {
        // Low graphics, so the child's frames come quickly under Xvfb.
        Files.writeString(dir.resolve("settings.properties"), "graphics.shadows=0\ngraphics.msaa=0\ngraphics.density=0\n"
                + "graphics.lights=0\ngraphics.renderScale=0.5\ngraphics.capes=false\ngraphics.voxelLight=false\n");
        // The child runs 155 frames of the demo on seed 7. The switches pick mission 1, turn
        // arrival off, and ask for the zigzag move script with logging and an ORBITAL ultimate
        // test.
        String out = ChildGame.run(180, dir, List.of("-Dcragnarok.arrival=off", "-Dcragnarok.mission=1", "-Dcragnarok.moveTest=zigzag,log", "-Dcragnarok.ultTest=ORBITAL"),
                "--demo", "--seed", "7", "--frames", "155");

        // The zigzag phase runs along the room's floor (local y 0), then jumps at tick 44.
        Matcher move = Pattern.compile("moveTest t=(\\d+) pos=\\(([-\\d.]+),([-\\d.]+),[-\\d.]+\\) .* ground=(true|false)").matcher(out);
        // Only grounded lines at exactly y 0 count for the walk, so a landing above the floor
        // can't raise it. Only airborne lines count for the jump height.
        float farthestOnFloor = 0f, highest = 0f;
        while (move.find()) {
            float x = Float.parseFloat(move.group(2)), y = Float.parseFloat(move.group(3));
            // The exact comparison holds only when the printed y parses to zero, as "0.0" does.
            if (move.group(4).equals("true") && y == 0f) farthestOnFloor = Math.max(farthestOnFloor, x);
            if (move.group(4).equals("false")) highest = Math.max(highest, y);
        }
        assertTrue(farthestOnFloor > 10f, "walked from x 3 to " + farthestOnFloor + "\n" + out);
        assertTrue(highest > 0.4f, "jumped " + highest);

        // The strike lands where the aim meets the ground, at least 15 away from the caster.
        Matcher ult = Pattern.compile("ultTest ORBITAL at ([-\\d.]+),([-\\d.]+),([-\\d.]+) from ([-\\d.]+),([-\\d.]+),([-\\d.]+)").matcher(out);
        assertTrue(ult.find(), out);
        // Only the horizontal distance is checked, and y is ignored. For example, a strike at (20,
        // 0, 5) cast from (5, 0, 5) gives dx 15 and dz 0, so 15 passes. The 14.9 bound leaves room
        // for rounding in the printed values.
        float dx = Float.parseFloat(ult.group(1)) - Float.parseFloat(ult.group(4));
        float dz = Float.parseFloat(ult.group(3)) - Float.parseFloat(ult.group(6));
        assertTrue(Math.sqrt(dx * dx + dz * dz) >= 14.9, ult.group());
    }
}
