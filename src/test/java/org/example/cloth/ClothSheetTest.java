/*
 * Runs ClothSheet's main for the hero brokk and the IDLE move, then checks the contact sheet it
 * writes by its file name and by its exact size of 2376 × 1178 pixels.
 */
package org.example.cloth;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClothSheetTest {

    @Test
    void writesAContactSheetForAHeroAndMove(@TempDir Path dir) throws Exception {
        ClothSheet.main(new String[] {dir.toString(), "brokk", "IDLE"});
        BufferedImage sheet = ImageIO.read(new File(dir.toFile(), "brokk_01_idle.png"));
        assertEquals(2376, sheet.getWidth());
        assertEquals(1178, sheet.getHeight());
    }
}
