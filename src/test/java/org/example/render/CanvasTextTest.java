/*
 * Checks Canvas text metrics, text fitting and colour helpers, none of which need a GL context.
 * Each test gets its own 800 by 600 Canvas.
 */
package org.example.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The canvas's text metrics and colour rules, which need no GL context. */
class CanvasTextTest {
    private final Canvas canvas = new Canvas(800, 600);

    @Test
    void widthGrowsWithSizeAndTracking() {
        float w = canvas.measureText("Valhalla", 20f, 1, 0f);
        assertTrue(w > 40f && w < 160f, "width " + w);
        // Width scales linearly with size, so doubling the size doubles the width.
        assertEquals(2 * w, canvas.measureText("Valhalla", 40f, 1, 0f), 0.01f);
        // Tracking adds tracking * size between each pair of the 8 letters.
        assertEquals(w + 7 * 0.1f * 20f, canvas.measureText("Valhalla", 20f, 1, 0.1f), 0.01f);
        assertTrue(canvas.measureText("Valhalla", 20f, 0, 0f) < w, "the regular face is narrower than the bold");
        assertEquals(0f, canvas.measureText("", 20f, 1, 0f));
        // Characters outside the atlas are measured as '?'.
        assertEquals(canvas.measureText("?", 20f, 1, 0f), canvas.measureText("\u4E00", 20f, 1, 0f), 0.001f);
    }

    @Test
    void fittingShrinksOnlyTooLongText() {
        float w = canvas.measureText("Ragnarok", 30f, 1, 0.05f);
        // Text that already fits keeps its size. Otherwise the fitted size makes the measured
        // width match the limit within 0.01.
        assertEquals(30f, canvas.fitTextSize("Ragnarok", 30f, w + 5f, 1, 0.05f));
        float fitted = canvas.fitTextSize("Ragnarok", 30f, w / 2, 1, 0.05f);
        assertEquals(w / 2, canvas.measureText("Ragnarok", fitted, 1, 0.05f), 0.01f);
    }

    @Test
    void colourMixing() {
        // Masking the low bit of each channel accepts 0x80 or 0x81 from rounding. t is clamped, so
        // -1 gives the first colour and 2 the second.
        assertEquals(0x808080, Canvas.lerpColor(0x000000, 0xFFFFFF, 0.5f) & 0xFEFEFE);
        assertEquals(0xFF0000, Canvas.lerpColor(0xFF0000, 0x0000FF, -1f));
        assertEquals(0x0000FF, Canvas.lerpColor(0xFF0000, 0x0000FF, 2f));
        // Channels scale separately and clip at 255: 0x80 * 2 clips to 0xFF, 0x40 * 2 = 0x80, 0x20
        // * 2 = 0x40.
        assertEquals(0xFF8040, Canvas.scaleColor(0x804020, 2f));
        assertEquals(0xFFFFFF, Canvas.scaleColor(0xC0C0C0, 3f));
        assertEquals(1f, Canvas.luminance(0xFFFFFF), 1e-4f);
    }
}
