/*
 * Runs PoseSheet's main in its two modes: per-move sheets named by move number and name, and the
 * --strip mode, which writes a PNG and a GIF for one move. An unknown move name must be refused
 * with an exception.
 */
package org.example.cloth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PoseSheetTest {

    @Test
    void writesOneSheetPerMove(@TempDir Path dir) throws Exception {
        PoseSheet.main(new String[] {dir.toString(), "walk", "strafe_right"});
        // ten 172 px columns plus margins; side and front views, a top view for moves that turn
        BufferedImage walk = ImageIO.read(new File(dir.toFile(), "02_walk.png"));
        // Ten 172 px columns take 1720 px, so the margins add 16 px.
        assertEquals(1736, walk.getWidth());
        assertEquals(546, walk.getHeight());
        BufferedImage strafe = ImageIO.read(new File(dir.toFile(), "05_strafe_right.png"));
        // The strafe sheet is one 176 px row taller than the walk sheet.
        assertEquals(546 + 176, strafe.getHeight());
    }

    @Test
    void stripWritesPngAndGif(@TempDir Path dir) throws Exception {
        // Strip mode takes the flag, the move, the output directory and then a number, here 6.
        PoseSheet.main(new String[] {"--strip", "jump", dir.toString(), "6"});
        BufferedImage png = ImageIO.read(new File(dir.toFile(), "strip_jump.png"));
        BufferedImage gif = ImageIO.read(new File(dir.toFile(), "strip_jump.gif"));
        assertTrue(png.getWidth() > 0 && gif.getWidth() > 0);
    }

    @Test
    void unknownMoveIsRefused(@TempDir Path dir) {
        assertThrows(IllegalArgumentException.class, () -> PoseSheet.main(new String[] {dir.toString(), "moonwalk"}));
    }
}
