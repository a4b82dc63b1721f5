package org.example.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GameRunTest {
    @Test
    void demoRunEndsAfterItsFramesAndWritesTheScreenshot(@TempDir Path dir) throws Exception {
        System.setProperty("cragnarok.size", "320x180");
        System.setProperty("cragnarok.home", dir.toString());
        Path shot = dir.resolve("shot.png");
        Game game = new Game(new Game.GameOptions(7L, true, 3, shot.toString(), false, null, null, null));
        game.run();
        assertEquals(3, game.frameCount);
        BufferedImage image = ImageIO.read(shot.toFile());
        assertEquals(320, image.getWidth());
        assertEquals(180, image.getHeight());
    }
}
