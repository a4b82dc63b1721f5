package org.example.hud;

import java.util.ArrayList;
import java.util.List;

import org.example.render.Canvas;

/** Block lettering: words laid out as cells of a 5x7 pixel font, one empty column between letters. */
final class TextLayouts {
    private TextLayouts() {}

    static final int GLYPH_W = 5, GLYPH_H = 7;

    /** A to Z, seven rows each, two hex digits a row, bit 4 the leftmost column. */
    private static final String[] LETTERS = {
        "0E11111F111111", "1E11111E11111E", "0E11101010110E", "1E11111111111E", "1F10101E10101F",
        "1F10101E101010", "0E11101711110F", "1111111F111111", "0E04040404040E", "0702020202120C",
        "11121418141211", "1010101010101F", "111B1515111111", "11111915131111", "0E11111111110E",
        "1E11111E101010", "0E11111115120D", "1E11111E141211", "0F10100E01011E", "1F040404040404",
        "1111111111110E", "11111111110A04", "1111111515150A", "11110A040A1111", "11110A04040404",
        "1F01020408101F"};

    /** Columns the text takes; an unknown character takes a letter's width and stays empty. */
    static int widthOf(String text) {
        return text.isEmpty() ? 0 : text.length() * (GLYPH_W + 1) - 1;
    }

    /** The game's name as the menus and the loading screen show it. */
    static final String LOGO = "CRAGNAROK";

    /** Width of the logo drawn {@code size} pixels tall. */
    static float measureWidth(Canvas canvas, float size) {
        return widthOf(LOGO) * size / GLYPH_H;
    }

    /**
     * Draws the logo {@code size} pixels tall from its top left corner (x, y): gold cells over a dark
     * shadow, with a light band sweeping across the letters as {@code time} runs. Returns its height.
     */
    static float drawLogo(Canvas canvas, float x, float y, float size, float time, float alpha) {
        float cell = size / GLYPH_H, columns = widthOf(LOGO);
        float shine = (time * 0.25f % 1f) * (columns + 12f) - 6f;
        for (int[] c : glyphsFor(LOGO)) {
            float cx = x + c[0] * cell, cy = y + c[1] * cell;
            canvas.fillRect(cx + cell * 0.15f, cy + cell * 0.15f, cell, cell, 0x1B2840, alpha * 0.5f);
            float glint = Math.max(0f, 1f - Math.abs(c[0] - shine) / 3f);
            canvas.fillRect(cx, cy, cell, cell, Canvas.mix(c[1] < 3 ? 0xF3D98F : 0xC9A14E, 0xFFFFFF, glint * 0.6f), alpha);
        }
        return size;
    }

    /** The filled cells of the text as {column, row}, row 0 at the top. */
    static List<int[]> glyphsFor(String text) {
        List<int[]> cells = new ArrayList<>();
        for (int i = 0; i < text.length(); i++) {
            char c = Character.toUpperCase(text.charAt(i));
            if (c < 'A' || c > 'Z') continue;
            String rows = LETTERS[c - 'A'];
            for (int y = 0; y < GLYPH_H; y++) {
                int bits = Integer.parseInt(rows.substring(y * 2, y * 2 + 2), 16);
                for (int x = 0; x < GLYPH_W; x++)
                    if ((bits & (1 << (GLYPH_W - 1 - x))) != 0) cells.add(new int[]{i * (GLYPH_W + 1) + x, y});
            }
        }
        return cells;
    }
}
