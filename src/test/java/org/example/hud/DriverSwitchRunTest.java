package org.example.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DriverSwitchRunTest {
    @Test
    void theWeaponSheetAndTraceSwitchesWriteTheirCardsAndLinesFromTheDemo(@TempDir Path dir) throws Exception {
        String out = ChildGame.run(120, dir, List.of("-Dcragnarok.weaponSheet=1,1", "-Dcragnarok.trace=" + dir.resolve("trace.txt")),
                "--demo", "--seed", "7", "--frames", "3", "--screenshot", dir.resolve("sheet.png").toString());
        // One card a frame from frame 1, each named for its weapon, saved through the game's screenshot.
        assertEquals(320, ImageIO.read(dir.resolve("sheet-fp-00-rifle.png").toFile()).getWidth());
        assertTrue(Files.exists(dir.resolve("sheet-fp-01-shotgun.png")), out);
        // The trace's line of frame 0: the demo is already in play.
        List<String> trace = Files.readAllLines(dir.resolve("trace.txt"));
        assertTrue(trace.get(0).startsWith("seed 7 "), trace.get(0));
        assertTrue(trace.get(1).startsWith("f 0 PLAYING pos "), trace.get(1));
    }
}
