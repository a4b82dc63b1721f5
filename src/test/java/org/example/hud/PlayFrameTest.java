package org.example.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlayFrameTest {
    @Test
    void aFrameInPlayShowsTheWorldAndTheHeroWithItsCape(@TempDir Path dir) throws Exception {
        Path shot = dir.resolve("play.png");
        // A child JVM: mission 1 opens straight into play, the hero stands 12 east of the world's centre, seen over the
        // shoulder; the first game's control sheet stays hidden.
        String out = ChildGame.run(120, dir, List.of("-Dcragnarok.size=480x270", "-Dcragnarok.mission=1", "-Dcragnarok.arrival=off", "-Dcragnarok.spawnAt=c12,c,0", "-Dcragnarok.ctlHidden=true"),
                "--demo", "--seed", "7", "--frames", "8", "--third-person", "--screenshot", shot.toString());
        assertTrue(out.contains("DEV mission run"), out);
        BufferedImage image = ImageIO.read(shot.toFile());
        assertEquals(480, image.getWidth());
        Set<Integer> colours = new HashSet<>();
        int cape = 0, centre = 0;
        for (int y = 0; y < 270; y += 2) {
            for (int x = 0; x < 480; x += 2) {
                int c = image.getRGB(x, y), r = c >> 16 & 255, g = c >> 8 & 255, b = c & 255;
                colours.add(c);
                if (x < 120 || x >= 288 || y < 67 || y >= 202) continue;
                // The hero's deep blue cape fills much of the middle; terrain and sky hold no such blue.
                centre++;
                if (b > 150 && r < 90 && g < 130) cape++;
            }
        }
        assertTrue(colours.size() > 20, colours.size() + " colours");
        assertTrue(cape > centre / 30, cape + " of " + centre + " middle pixels are the cape's blue");
    }
}
