/*
 * Draws rendered signals into PNG files with Java2D. Each drawing method gets a filled,
 * antialiased canvas from start, draws each signal as a min/max trace through wave, adds text,
 * then disposes the graphics and writes the image with ImageIO. The single-signal draw wraps its
 * signal as one lane named "mono" and reuses it as the level source. Seconds come from dividing
 * the mono sample count by Effects.RATE.
 */
package org.example.audio;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

/** PNG plots of rendered sound: waveforms with a level curve and markers, and a contact sheet. */
final class Plots {

    private static final Color BACK = new Color(18, 20, 26), WAVE = new Color(110, 180, 255),
            LEVEL = new Color(255, 190, 80), MARK = new Color(255, 90, 90), TEXT = new Color(225, 228, 235);

    private Plots() { }

    /** A labelled time on a plot. */
    record Marker(double time, String label) { }

    /** One line of a contact sheet: a name, a caption and the signal. */
    record Row(String name, String caption, float[] signal) { }

    static void draw(Path file, String title, String note, float[] signal, List<Marker> markers) throws IOException {
        draw(file, title, note, new float[][]{signal}, new String[]{"mono"}, signal, markers);
    }

    /**
     * One lane per channel (min/max per pixel column), the 10 ms level of {@code mono} in dB
     * over the last lane, and each marker as a labelled line.
     */
    static void draw(Path file, String title, String note, float[][] channels, String[] names, float[] mono,
                     List<Marker> markers) throws IOException {
        // The height grows by one 220 px lane per channel, plus 30 px at the bottom for marker
        // labels; two channels give 56 + 440 + 30 = 526.
        int w = 1400, lane = 220, top = 56, h = top + lane * channels.length + 30;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = start(img);
        g.setColor(TEXT);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 18));
        g.drawString(title, 12, 24);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 13));
        g.drawString(note, 12, 44);
        // The duration is floored at 1 ms so an empty mono signal still gives a nonzero divisor
        // when placing markers.
        double seconds = Math.max(1e-3, mono.length / (double) Effects.RATE);
        for (int c = 0; c < channels.length; c++) {
            int y0 = top + c * lane;
            wave(g, channels[c], 0, y0, w, lane - 10);
            g.setColor(TEXT);
            g.drawString(names[c], 6, y0 + 14);
        }
        double[] env = Analysis.envelope(mono, 0.010);
        g.setColor(LEVEL);
        int yLast = top + (channels.length - 1) * lane, prevX = -1, prevY = 0;
        for (int x = 0; x < w; x++) {
            // The long product avoids int overflow for long envelopes; with 700 envelope values
            // over 1400 columns, x = 2 reads k = 1.
            int k = (int) ((long) x * env.length / w);
            if (k >= env.length) break;
            double db = Math.max(-60, Analysis.toDb(env[k]));
            // The decibel value maps down the last lane: 0 dB sits at its top and the -60 dB floor
            // 210 px lower.
            int y = yLast + (int) ((-db / 60) * (lane - 10));
            // The first column only records a start point, so the curve is drawn as joined
            // segments.
            if (prevX >= 0) g.drawLine(prevX, prevY, x, y);
            prevX = x;
            prevY = y;
        }
        g.setColor(MARK);
        for (Marker m : markers) {
            // Markers are placed in proportion to the signal's length, so a time past its end
            // lands right of the image.
            int x = (int) (m.time() / seconds * w);
            g.drawLine(x, top, x, h - 30);
            // The label starts no further right than 160 px from the edge, so late markers keep
            // their text inside the image.
            g.drawString(m.label(), Math.min(x + 3, w - 160), h - 12);
        }
        g.setColor(TEXT);
        g.drawString(String.format(java.util.Locale.ROOT, "0 s  …  %.2f s; level curve 0 to -60 dB", seconds), w - 320, 44);
        g.dispose();
        ImageIO.write(img, "png", file.toFile());
    }

    /** All effects on one sheet, four to a row, each with its name and caption. */
    static void contactSheet(Path file, String title, List<Row> rows) throws IOException {
        int cols = 4, cw = 360, ch = 110, top = 40;
        // Rows are ceiling-divided by four, and at least one row is kept so an empty list still
        // gives a valid image; five rows give two lines, 40 + 220 = 260 px.
        int h = top + Math.max(1, (rows.size() + cols - 1) / cols) * ch;
        BufferedImage img = new BufferedImage(cols * cw, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = start(img);
        g.setColor(TEXT);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 18));
        g.drawString(title, 10, 26);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 11));
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            int x = (i % cols) * cw, y = top + (i / cols) * ch;
            wave(g, row.signal(), x + 4, y + 16, cw - 8, ch - 36);
            g.setColor(TEXT);
            g.drawString(row.name(), x + 6, y + 12);
            g.drawString(row.caption(), x + 6, y + ch - 8);
        }
        g.dispose();
        ImageIO.write(img, "png", file.toFile());
    }

    /**
     * Fills the whole image with the background and sets a 1 px stroke before the caller draws.
     */
    private static Graphics2D start(BufferedImage img) {
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(BACK);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setStroke(new BasicStroke(1f));
        return g;
    }

    /** The signal's min and max per pixel column, between -1 and 1 of the box. */
    private static void wave(Graphics2D g, float[] s, int x0, int y0, int w, int h) {
        g.setColor(new Color(40, 44, 54));
        g.drawLine(x0, y0 + h / 2, x0 + w, y0 + h / 2);
        g.setColor(WAVE);
        for (int x = 0; x < w && s.length > 0; x++) {
            // Column x covers samples a to b; b stays above a so a signal shorter than the width
            // still shows one sample per column, e.g. 100 samples over 360 columns gives x = 0 the
            // range 0 to 1.
            int a = (int) ((long) x * s.length / w), b = Math.max(a + 1, (int) ((long) (x + 1) * s.length / w));
            // The bounds start inverted so the first sample sets both.
            float lo = 1, hi = -1;
            for (int i = a; i < Math.min(b, s.length); i++) {
                lo = Math.min(lo, s[i]);
                hi = Math.max(hi, s[i]);
            }
            // Values are clamped to -1..1, with +1 at the top of the box and -1 at its bottom.
            g.drawLine(x0 + x, y0 + (int) ((1 - Math.min(1, hi)) * h / 2), x0 + x, y0 + (int) ((1 - Math.max(-1, lo)) * h / 2));
        }
    }
}
