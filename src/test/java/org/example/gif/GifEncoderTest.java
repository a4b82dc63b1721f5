/*
 * Encodes small ARGB frames with GifEncoder and reads the bytes back through ImageIO's GIF reader,
 * checking the frame count, the size, and that a colour comes through the palette.
 */
package org.example.gif;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.junit.jupiter.api.Test;

class GifEncoderTest {
    @Test
    void writesAnAnimatedGifOfTheFrames() throws Exception {
        // 32 × 24 = 768 pixels, one ARGB int each; the FF alpha makes them opaque.
        int[] red = new int[32 * 24];
        int[] blue = new int[32 * 24];
        Arrays.fill(red, 0xFFD02020);
        Arrays.fill(blue, 0xFF2040D0);
        GifEncoder gif = new GifEncoder(List.of(red, blue, red), 32, 24, 10);
        byte[] bytes = gif.encode();
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            reader.setInput(in);
            // getNumImages(true) walks the whole stream; at least two frames must come out of red,
            // blue, red.
            assertTrue(reader.getNumImages(true) >= 2);
            BufferedImage first = reader.read(0);
            assertEquals(32, first.getWidth());
            assertEquals(24, first.getHeight());
            int rgb = first.getRGB(5, 5);
            // the palette may round a little, but red stays red
            assertTrue(((rgb >> 16) & 0xFF) > 180 && (rgb & 0xFF) < 80, Integer.toHexString(rgb));
        }
    }

    @Test
    void encodesFramesSmallerThanTheSixteenPixelFloor() throws Exception {
        int[] frame = new int[8 * 8];
        Arrays.fill(frame, 0xFF20A040);
        // The second frame is a clone, a separate array with equal pixels.
        byte[] bytes = new GifEncoder(List.of(frame, frame.clone()), 8, 8, 10).encode();
        BufferedImage first = ImageIO.read(new ByteArrayInputStream(bytes));
        // An 8 × 8 input reads back as 16 × 16.
        assertEquals(16, first.getWidth());
        assertEquals(16, first.getHeight());
    }
}
