/*
 * Runs ClothTextures' main into a temporary directory and checks that each name in TYPE_NAMES gets
 * its own PNG atlas.
 */
package org.example.cloth;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClothTexturesTest {
    @Test
    void mainWritesOneAtlasPerClothType(@TempDir Path dir) throws Exception {
        ClothTextures.main(new String[] {dir.toString()});
        for (String name : ClothTextures.TYPE_NAMES) {
            BufferedImage atlas = ImageIO.read(new File(dir.toFile(), name + ".png"));
            // Twice TEXTURE_SIZE wide and once high leaves room for two TEXTURE_SIZE squares side
            // by side.
            assertEquals(ClothTextures.TEXTURE_SIZE * 2, atlas.getWidth());
            assertEquals(ClothTextures.TEXTURE_SIZE, atlas.getHeight());
        }
    }
}
