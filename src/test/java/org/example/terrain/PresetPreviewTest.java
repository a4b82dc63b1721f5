/*
 * Runs the preset preview tool's main to write a PNG sheet, then checks the sheet's size and one
 * row's content, and checks that a bad seed argument fails before any file exists.
 */
package org.example.terrain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PresetPreviewTest {
    @Test
    void sheetHasARowPerPresetWithTopAndSideViews(@TempDir Path dir) throws Exception {
        Path out = dir.resolve("presets.png");
        PresetPreview.main(new String[] {out.toString()});
        BufferedImage sheet = ImageIO.read(out.toFile());
        assertEquals(504, sheet.getWidth());
        // The height is an 8-pixel top margin plus 200 pixels for each preset row.
        assertEquals(8 + WorldPreset2.values().length * 200, sheet.getHeight());
        // The islands row: open water at the top view's corner, land at its centre.
        int row = 8 + WorldPreset2.ISLANDS.ordinal() * 200;
        assertFalse(sheet.getRGB(8 + 2, row + 2) == sheet.getRGB(8 + 80, row + 80));
    }

    @Test
    void seedThatIsNotANumberIsRejectedBeforeAnythingIsWritten(@TempDir Path dir) {
        Path out = dir.resolve("presets.png");
        // The third argument is the seed, and "seven" does not parse as a number.
        assertThrows(NumberFormatException.class,
                () -> PresetPreview.main(new String[] {out.toString(), "build", "seven"}));
        // The parse fails before the image is written, so no file is left behind.
        assertFalse(Files.exists(out));
    }
}
