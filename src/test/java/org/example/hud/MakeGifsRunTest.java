/*
 * Runs the game in a child JVM with the make-gifs switch and a scene filter, then checks the log's
 * summary, the written GIF's frame count and width, and the media index.
 */
package org.example.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MakeGifsRunTest {
    @Test
    void makeGifsWithAFilterFilmsThatSceneIntoAGifAndEnds(@TempDir Path dir) throws Exception {
        Path out = dir.resolve("media");
        // The word after the output directory filters the scenes, so the log must report exactly
        // one GIF.
        String log = ChildGame.run(300, dir, List.of(),
                "--make-gifs", out.toString(), "move-slide");
        assertTrue(log.contains("[media] done: 1 GIFs"), log);
        // Only the filtered scene is filmed: 2.8 s at 30 frames a second, as the GIF's own frames.
        try (ImageInputStream in = ImageIO.createImageInputStream(out.resolve("move-slide.gif").toFile())) {
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            reader.setInput(in);
            // Passing true makes the reader scan the whole stream to count frames; 2.8 s × 30
            // gives the bound of 84.
            assertTrue(reader.getNumImages(true) >= 84, log);
            // Frames are checked against the recorder's own width constant.
            assertEquals(GifShowcaseRecorder.GIF_WIDTH, reader.read(0).getWidth());
        }
        assertTrue(Files.readString(out.resolve("media.json")).contains("\"move-slide.gif\""));
    }
}
