package org.example.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GameRunTest {
    @Test
    void mainStartsTheDemoGameThatEndsAfterItsFramesAndWritesTheScreenshot(@TempDir Path dir) throws Exception {
        Path shot = dir.resolve("shot.png");
        // A child JVM: the game's window, GL context and their static caches stay out of the other tests.
        String out = ChildGame.run(120, dir, List.of(),
                "--demo", "--seed", "7", "--frames", "3", "--screenshot", shot.toString());
        assertTrue(out.contains("World 7 variant 0 generated"), out);
        BufferedImage image = ImageIO.read(shot.toFile());
        assertEquals(320, image.getWidth());
        assertEquals(180, image.getHeight());
        // The terrain, not only the sky the frame is cleared to.
        Set<Integer> colours = new HashSet<>();
        for (int y = 0; y < 180; y += 4) for (int x = 0; x < 320; x += 4) colours.add(image.getRGB(x, y));
        assertTrue(colours.size() > 20, colours.size() + " colours");
    }

    @Test
    void aFixedStepStepsTheLoopByItsOwnTimeWhateverTheFrameTime(@TempDir Path dir) throws Exception {
        // -Dcragnarok.fixedStep=2: half a second a frame, so the once-a-second sim log comes every second frame
        // (by real frame time, at most 0.1 s a frame, it would come at most every tenth).
        String out = ChildGame.run(120, dir, List.of("-Dcragnarok.arrival=off", "-Dcragnarok.fixedStep=2", "-Dcragnarok.simLog=true"),
                "--demo", "--seed", "7", "--frames", "6");
        assertTrue(out.contains("simLog frame 2:") && out.contains("simLog frame 4:"), out);
    }

    @Test
    void aFirstLaunchThatConnectsToNoHostShowsTheMenuWithTheErrorNotTheArrivalsBlack(@TempDir Path dir) throws Exception {
        int port = LobbyClientTest.freePort();
        Path shot = dir.resolve("shot.png");
        String out = ChildGame.run(120, dir, List.of(), "--seed", "7", "--connect", "127.0.0.1:" + port, "--frames", "20", "--screenshot", shot.toString());
        assertTrue(out.contains("Could not connect"), out);
        BufferedImage image = ImageIO.read(shot.toFile());
        Set<Integer> colours = new HashSet<>();
        for (int y = 0; y < 180; y += 4) for (int x = 0; x < 320; x += 4) colours.add(image.getRGB(x, y) & 0xFFFFFF);
        assertTrue(colours.size() > 20, colours.size() + " colours");
    }

    @Test
    void theArrivalOnceFinishedIsSavedAsSeen(@TempDir Path dir) throws Exception {
        Process child = ChildGame.start(dir, List.of("-Dcragnarok.cmdTest=", "-Dcragnarok.fixedStep=10",
                "-Dcragnarok.arrivalSkipAt=0.6", "-Dcragnarok.arrivalDoneAt=15.5"), "--seed", "7", "--frames", "200");
        String out = ChildGame.readUntil(child, line -> line.contains("MPTEST arrivaldone"));
        assertTrue(out.contains("MPTEST arrivaldone"), out);
        assertTrue(Files.readString(dir.resolve("settings.properties")).contains("intro.arrivalSeen=true"), out);
    }
}
