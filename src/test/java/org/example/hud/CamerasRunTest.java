package org.example.hud;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CamerasRunTest {
    @Test
    void theDeveloperCameraAndCleanSwitchesHoldTheFrameAndTheKillBenchNamesItsTargets(@TempDir Path dir) throws Exception {
        Path shot = dir.resolve("shot.png");
        // A fixed camera high above the world looking straight up, with no HUD: the frame is only sky.
        String out = ChildGame.run(120, dir, List.of("-Dcragnarok.cam=0,400,0,0,-89", "-Dcragnarok.clean=true", "-Dcragnarok.hitchLog=true", "-Dcragnarok.killBench=1,30"),
                "--demo", "--seed", "7", "--frames", "6", "--screenshot", shot.toString());
        // The bench's first target is the first enemy type, logged under its shown name.
        assertTrue(out.contains("killBench frame 3: Drone"), out);
        BufferedImage image = ImageIO.read(shot.toFile());
        int first = image.getRGB(0, 0), spread = 0;
        for (int y = 0; y < 180; y += 4) for (int x = 0; x < 320; x += 4) {
            int c = image.getRGB(x, y);
            for (int s = 0; s < 24; s += 8) spread = Math.max(spread, Math.abs((c >> s & 0xFF) - (first >> s & 0xFF)));
        }
        assertTrue(spread < 40, "colour spread " + spread);
    }
}
