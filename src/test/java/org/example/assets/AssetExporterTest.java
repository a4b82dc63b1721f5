/*
 * Tests that a full export writes the German bundle among its files and that check counts files
 * that are missing or differ from the export. It also checks that texture export writes twice
 * TEXTURE_COUNT files.
 */
package org.example.assets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.example.render.Names;
import org.example.render.Palette;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AssetExporterTest {
    @Test
    void checkCountsWhatDiffersFromTheExport(@TempDir Path dir) throws Exception {
        AssetExporter.export(dir);
        assertTrue(Files.isRegularFile(dir.resolve("i18n/de.properties")));
        // one texture gone, one replaced by another of the same size: exactly these two count
        Files.delete(dir.resolve(Palette.fileName(0, false)));
        // Texture 1 still exists and has the same size afterwards, so check has to compare
        // contents to count it.
        Files.copy(dir.resolve(Palette.fileName(2, false)), dir.resolve(Palette.fileName(1, false)),
                StandardCopyOption.REPLACE_EXISTING);
        assertEquals(2, AssetExporter.check(dir));
    }

    @Test
    void exportTexturesWritesEveryTexture(@TempDir Path dir) throws Exception {
        Names.exportTextures(dir.toFile());
        assertEquals(2 * Names.TEXTURE_COUNT, Names.exportedCount);
        try (var files = Files.list(dir)) {
            // The file count must equal exportedCount, so no two exported textures share a file
            // name.
            assertEquals(Names.exportedCount, files.count());
        }
    }
}
