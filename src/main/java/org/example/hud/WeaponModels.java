/*
 * Draws weapon icons onto a Canvas from hard-coded shapes given in model units. drawWeaponAt
 * builds one Part that holds the canvas, centre, scale, alpha and dark flag. It then runs
 * drawWeaponShape once for each value of the Part's mutable pass field, 0 to 2. drawWeaponShape
 * picks the weapon's shape list and calls the Part primitives. rect, band and stroke all reduce to
 * quad, which, like dot and arc, branches on the current pass to draw shadow, outline or fill. The
 * small int constants are colour indices handed to paletteColor.
 */
package org.example.hud;

import org.example.render.Canvas;

/**
 * Small vector icons for every weapon. Each model is drawn in three passes: a soft dark shadow
 * offset to the bottom right, a dark outline pushed out behind every shape, and then the shapes
 * themselves in flat palette fills, with a white highlight on quads and dots.
 *
 * Coordinates are in model units, scaled by a tenth of the requested size.
 */
final class WeaponModels {
    /**
     * Only static members are used, so the private constructor keeps the class from being
     * instantiated.
     */
    private WeaponModels() {
    }

    private static final int PALETTE_0 = 0xD4DBE4;

    private static final int PALETTE_1 = 0xB27A48;

    private static final int PALETTE_2 = 0xF1E5C8;

    private static final int PALETTE_3 = 0xE2B24C;

    /**
     * Despite their names, these MODE values are only used as the colour index for paletteColor:
     * FLAT 0 picks PALETTE_0, OUTLINED 1 picks PALETTE_1, FALLBACK 2 picks PALETTE_2.
     */
    private static final int MODE_FLAT = 0;
    private static final int MODE_OUTLINED = 1;
    private static final int MODE_FALLBACK = 2;

    /**
     * BLADE 3 picks PALETTE_3 and CHARGE 4 picks PALETTE_4; BASE 5 has no palette case, so it
     * falls to the default and draws in the weapon's own colour.
     */
    private static final int MODE_BLADE = 3;
    private static final int MODE_CHARGE = 4;
    private static final int MODE_BASE = 5;

    private static final int PALETTE_4 = 0x5A6474;
    private static final float PI = 3.1415927f;

    /**
     * Per-call drawing state, created fresh in drawWeaponAt, so concurrent icons never share a
     * pass counter; every primitive maps model units to canvas units through x() and y() before
     * drawing.
     */
    private static final class Part {
        final Canvas canvas;
        final float ox;
        final float oy;
        final float s;
        final float a;
        final float outline;
        /**
         * When true, fills are mixed toward a light grey, the outline pass uses 0x8A8E96 instead
         * of 0x1B2840, and highlights drop to alpha 0.20.
         */
        final boolean dark;

        /**
         * The weapon's own colour, mixed slightly toward the shadow colour.
         */
        final int baseColor;
        /**
         * Which of the model's passes is being drawn: 0 = shadow, 1 = outline, 2 = body.
         */
        int pass;

        Part(Canvas canvas, float ox, float oy, float s, float a, boolean dark, int mixWith) {
            this.canvas = canvas;
            this.ox = ox;
            this.oy = oy;
            this.s = s;
            this.a = a;
            this.dark = dark;
            this.baseColor = Canvas.mixColor(mixWith, 0x1B2840, 0.12f);
            // Outline width in canvas units, floored at 1: size 50 gives s = 5 and outline 2.75,
            // while size 5 gives s = 0.5, so 0.275 is raised to 1.
            this.outline = Math.max(1f, this.s * 0.55f);
        }

        /**
         * Example: with ox = 165 and s = 5, model x -12 maps to 165 - 60 = 105.
         */
        float x(float v) {
            return ox + v * s;
        }

        float y(float v) {
            return oy + v * s;
        }

        /**
         * Palette index 0-4 picks a palette colour; any other index picks the weapon's colour.
         */
        int paletteColor(int c) {
            int base = switch (c) {
                case 0 -> PALETTE_0;
                case 1 -> PALETTE_1;
                case 2 -> PALETTE_2;
                case 3 -> PALETTE_3;
                case 4 -> PALETTE_4;
                default -> baseColor;
            };
            return dark ? Canvas.mixColor(base, 0xC8C4BC, 0.8f) : base;
        }

        /**
         * Despite the name, this colour is used by the outline pass (pass 1); the drop shadow in
         * pass 0 always uses the fixed 0x1A2233 at 18% alpha.
         */
        int shadowFill() {
            return dark ? 0x8A8E96 : 0x1B2840;
        }

        /**
         * All eight vertices are converted to canvas units once, then the pass decides which of
         * the three drawings is made.
         */
        void quad(float v0x, float v0y, float v1x, float v1y, float v2x, float v2y, float v3x, float v3y, int c) {
            float x0 = x(v0x), y0 = y(v0y), x1 = x(v1x), y1 = y(v1y);
            float x2 = x(v2x), y2 = y(v2y), x3 = x(v3x), y3 = y(v3y);
            if (pass == 0) {
                /* Drop shadow: the shape offset down and to the right. */
                canvas.fillQuad(x0 + outline, y0 + outline * 1.6f, x1 + outline, y1 + outline * 1.6f,
                        x2 + outline, y2 + outline * 1.6f, x3 + outline, y3 + outline * 1.6f,
                        0x1A2233, a * 0.18f);
            } else if (pass == 1) {
                /* The outline: each vertex pushed outward from the shape's centre. */
                float cx = (x0 + x1 + x2 + x3) / 4f, cy = (y0 + y1 + y2 + y3) / 4f;
                // Each axis is pushed independently by offset, so a corner moves outline units in
                // both x and y; a vertex level with the centre on an axis stays put on that axis.
                canvas.fillQuad(offset(x0, cx), offset(y0, cy),
                        offset(x1, cx), offset(y1, cy),
                        offset(x2, cx), offset(y2, cy),
                        offset(x3, cx), offset(y3, cy),
                        shadowFill(), a);
            } else {
                // Body fill uses the full alpha a and the colour chosen by index c through
                // paletteColor.
                canvas.fillQuad(x0, y0, x1, y1, x2, y2, x3, y3, paletteColor(c), a);
                // Highlight stroke along an edge running from the first vertex.
                float hx0 = x0, hy0 = y0, hx1 = x3, hy1 = y3;
                // Switches the highlight to the v0→v1 edge only when y1 lies above both y0 and y3
                // and that edge is wider than v0→v3. For rect(-7, -2.6, 5.5, 1.2), v1 is (-7,
                // 1.2), which is not above y0 = -2.6, so the highlight stays on v0→v3, the top
                // edge from x -7 to 5.5.
                if (Math.min(y1, y0) < Math.min(y0, y3) && Math.abs(x1 - x0) > Math.abs(x3 - x0)) { hx1 = x1; hy1 = y1; }
                // The line is shifted 0.7 outline down from the edge and is 0.8 outline thick, so
                // it sits just inside the fill.
                canvas.drawLine(hx0, hy0 + outline * 0.7f, hx1, hy1 + outline * 0.7f, outline * 0.8f, 0xFFFFFF, a * (dark ? 0.20f : 0.45f));
            }
        }

        /**
         * A shape vertex nudged away from the shape's centre, so every edge strokes an even
         * {@link #outline} outside its fill.
         */
        private float offset(float v, float centre) {
            // Math.signum gives 0 when v equals centre, so that coordinate gets no push.
            return v + Math.signum(v - centre) * outline;
        }

        void rect(float x0, float y0, float x1, float y1, int c) {
            // Corners go (x0,y0), (x0,y1), (x1,y1), (x1,y0), so v0→v3 is the y0 edge that quad's
            // highlight normally follows.
            quad(x0, y0, x0, y1, x1, y1, x1, y0, c);
        }

        /**
         * A triangle, drawn as a quad whose last corner repeats the third.
         */
        void band(float x0, float y0, float x1, float y1, float tx, float ty, int c) {
            // Because the repeated corner is counted twice in quad's centre average, the outline
            // pass pushes vertices away from a point weighted toward (tx, ty).
            quad(x0, y0, x1, y1, tx, ty, tx, ty, c);
        }

        /**
         * Builds a quad of width w around the segment by offsetting both ends along the unit
         * perpendicular. Example: stroke(5.5, -1.3, 11.8, -1.3, 1.5) gives len 6.3, px 0 and py
         * 0.75, so y spans -2.05 to -0.55.
         */
        void stroke(float x0, float y0, float x1, float y1, float w, int c) {
            float dx = x1 - x0, dy = y1 - y0;
            float len = (float) Math.sqrt(dx * dx + dy * dy);
            // A zero-length segment has no direction, so it is skipped; it returns in every pass,
            // so its shadow, outline and fill all stay missing together.
            if (len < 1e-4f) return;
            float px = -dy / len * w / 2f, py = dx / len * w / 2f;
            quad(x0 + px, y0 + py, x0 - px, y0 - py, x1 - px, y1 - py, x1 + px, y1 + py, c);
        }

        void dot(float x, float y, float r, int c) {
            // Only the radius is scaled by s here; the centre goes through x() and y() like quad
            // vertices.
            float cx = x(x), cy = y(y), sr = r * s;
            if (pass == 0) {
                // Drop shadow.
                canvas.fillCircle(cx + outline, cy + outline * 1.6f, sr, 0x1A2233, a * 0.18f);
            } else if (pass == 1) {
                // The outline is a disc one outline width larger in radius, drawn under the body
                // disc of the next pass.
                canvas.fillCircle(cx, cy, sr + outline, shadowFill(), a);
            } else {
                canvas.fillCircle(cx, cy, sr, paletteColor(c), a);
                // Highlight arc inside the dot.
                canvas.drawArc(cx, cy, sr * 0.62f, sr * 0.22f, 3.4557521f, 5.0265484f, 0xFFFFFF, a * (dark ? 0.20f : 0.5f));
            }
        }

        /**
         * Unlike quad and dot, the body pass adds no highlight.
         */
        void arc(float x, float y, float rx, float ry, float a0, float a1, int c) {
            float cx = x(x), cy = y(y);
            if (pass == 0) {
                canvas.drawArc(cx + outline, cy + outline * 1.6f, rx * s, ry * s, a0, a1, 0x1A2233, a * 0.18f);
            } else if (pass == 1) {
                // In the outline pass the fourth drawArc argument grows by 2 outlines while rx*s
                // stays unchanged, and the span is widened by 0.05 radians at each end so the
                // outline shows past the arc's ends.
                canvas.drawArc(cx, cy, rx * s, ry * s + 2f * outline, a0 - 0.05f, a1 + 0.05f, shadowFill(), a);
            } else {
                canvas.drawArc(cx, cy, rx * s, ry * s, a0, a1, paletteColor(c), a);
            }
        }

    }

    /**
     * Returns {@code size} scaled by 2.4.
     */
    static float scale(float size) {
        return size * 2.4f;
    }

    static void drawWeaponAt(Canvas canvas, Game.Weapon w, float cx, float cy, float size, float a, boolean dark) {
        // Alpha at or below 0.01 skips all three passes and allocates nothing.
        if (a <= 0.01f) return;
        var model = new Part(canvas, cx, cy, size / 10f, a, dark, w.color);
        // Each pass walks the full shape list, so every shadow lies under every outline and every
        // outline under every fill; within the fill pass, later shapes cover earlier ones.
        for (model.pass = 0; model.pass < 3; model.pass++) drawWeaponShape(model, w);
    }

    private static void drawWeaponShape(Part m, Game.Weapon w) {
        // A weapon with no case here draws nothing in any pass.
        switch (w) {
            case RIFLE -> {
                m.quad(-12, -0.5f, -7, -1.8f, -7, 2.0f, -12, 3.6f, MODE_OUTLINED);
                m.rect(-7, -2.6f, 5.5f, 1.2f, MODE_FLAT);
                m.stroke(5.5f, -1.3f, 11.8f, -1.3f, 1.5f, MODE_CHARGE);
                m.quad(-0.6f, 1.2f, 2.4f, 1.2f, 3.2f, 5.0f, 0.2f, 5.0f, MODE_BASE);
                m.quad(-5.2f, 1.2f, -3.0f, 1.2f, -3.6f, 4.6f, -5.8f, 4.6f, MODE_OUTLINED);
                m.rect(-4.5f, -4.0f, 1.5f, -2.6f, MODE_CHARGE);
                m.stroke(-6.0f, -0.6f, 4.5f, -0.6f, 0.8f, MODE_BASE);
            }
            case SHOTGUN -> {
                m.quad(-12, -0.8f, -6.5f, -2.8f, -6.5f, 1.4f, -12, 3.8f, MODE_OUTLINED);
                m.rect(-6.5f, -3.4f, -2.0f, 1.6f, MODE_FLAT);
                m.stroke(-2.0f, -2.3f, 8.5f, -2.3f, 1.8f, MODE_FLAT);
                m.stroke(-2.0f, -0.4f, 8.5f, -0.4f, 1.8f, MODE_FLAT);
                m.rect(0.5f, 0.6f, 6.0f, 2.6f, MODE_OUTLINED);
                m.quad(8.5f, -3.6f, 12.0f, -5.0f, 12.0f, 2.2f, 8.5f, 0.9f, MODE_BLADE);
                m.rect(11.2f, -3.2f, 12.0f, 0.4f, MODE_BASE);
            }
            case ROCKET -> {
                m.rect(-10, -3.0f, 7.5f, 2.0f, MODE_FLAT);
                m.quad(7.5f, -3.6f, 11.5f, -4.6f, 11.5f, 3.6f, 7.5f, 2.6f, MODE_CHARGE);
                m.band(11.2f, -2.0f, 13.0f, -0.5f, 11.2f, 1.0f, MODE_BASE);
                m.rect(-12, -3.6f, -10, 2.6f, MODE_CHARGE);
                m.rect(-1.2f, -3.4f, 0.8f, 2.4f, MODE_BASE);
                m.quad(-5.0f, 2.0f, -2.6f, 2.0f, -3.2f, 5.2f, -5.6f, 5.2f, MODE_OUTLINED);
                m.rect(-4.0f, -5.2f, -1.0f, -3.0f, MODE_CHARGE);
            }
            case SNIPER -> {
                m.quad(-12, -0.2f, -6.0f, -1.2f, -6.0f, 1.8f, -12, 3.6f, MODE_OUTLINED);
                m.rect(-6.0f, -1.6f, 1.5f, 1.2f, MODE_FLAT);
                m.stroke(1.5f, -0.6f, 10.0f, -0.6f, 1.1f, MODE_CHARGE);
                // The last two vertices are equal, so this quad draws a triangle the same way band
                // does.
                m.quad(9.5f, -1.8f, 13.0f, -0.6f, 9.5f, 0.6f, 9.5f, 0.6f, MODE_BLADE);
                m.stroke(-4.5f, -3.5f, 1.5f, -3.5f, 2.0f, MODE_BASE);
                m.rect(-3.0f, -2.5f, -2.0f, -1.6f, MODE_CHARGE);
                m.quad(-3.6f, 1.2f, -1.6f, 1.2f, -2.2f, 4.4f, -4.2f, 4.4f, MODE_OUTLINED);
            }
            case GRAPPLE -> {
                m.quad(-12, -1.0f, -7, -2.0f, -7, 2.4f, -11.4f, 3.6f, MODE_OUTLINED);
                m.rect(-7, -2.4f, -1.0f, 1.6f, MODE_FLAT);
                m.stroke(-1.0f, -0.4f, 6.5f, -0.4f, 0.8f, MODE_BASE);
                m.stroke(6.0f, -0.4f, 9.5f, -0.4f, 1.4f, MODE_FLAT);
                m.arc(9.5f, -0.4f, 2.6f, 1.1f, -1.7278761f, 0.31415927f, MODE_FLAT);
                m.arc(9.5f, -0.4f, 2.6f, 1.1f, 0.31415927f, 1.8849558f, MODE_FLAT);
                m.band(11.0f, -3.6f, 12.6f, -3.2f, 11.4f, -2.2f, MODE_FLAT);
            }
            case STONE -> {
                m.quad(-12, -0.6f, -6.0f, -1.8f, -6.0f, 2.2f, -11.4f, 3.6f, MODE_OUTLINED);
                m.quad(-6.0f, -3.4f, 3.0f, -4.6f, 3.0f, 3.6f, -6.0f, 2.6f, MODE_CHARGE);
                m.dot(6.2f, -0.4f, 4.2f, MODE_BASE);
                m.band(2.6f, -4.4f, 4.6f, -4.2f, 3.2f, -2.2f, MODE_FALLBACK);
                m.band(2.6f, 3.4f, 4.6f, 3.2f, 3.2f, 1.2f, MODE_FALLBACK);
                m.rect(-4.0f, -1.4f, 1.0f, 0.6f, MODE_BASE);
            }
            case HORN -> {
                // Horn segments: x positions, centre lines and half-widths.
                float[] hornX = {-11.0f, -7.0f, -3.0f, 1.0f, 5.0f, 9.0f};
                float[] hornY = {3.0f, 1.2f, -0.2f, -1.0f, -1.2f, -0.8f};
                float[] hornR = {0.8f, 1.4f, 2.1f, 2.9f, 3.8f, 5.0f};
                // Five segments join six stations, each sharing its right edge with the next one's
                // left edge. For i = 0 it runs from x -11 (y 2.2 to 3.8) to x -7 (y -0.2 to 2.6).
                for (int i = 0; i < 5; i++) {
                    m.quad(hornX[i], hornY[i] - hornR[i], hornX[i + 1], hornY[i + 1] - hornR[i + 1], hornX[i + 1], hornY[i + 1] + hornR[i + 1], hornX[i], hornY[i] + hornR[i], MODE_FALLBACK);
                }
                m.stroke(-3.0f, -2.4f, -3.0f, 2.0f, 1.0f, MODE_BLADE);
                m.stroke(3.0f, -4.3f, 3.0f, 2.2f, 1.1f, MODE_BLADE);
                m.quad(9.0f, -5.8f, 10.6f, -6.4f, 10.6f, 4.8f, 9.0f, 4.2f, MODE_BASE);
            }
            case FORCE -> {
                m.arc(0, 0, 6.2f, 1.0f, 0, PI * 2f, MODE_BASE);
                m.quad(-3.0f, 0.0f, 3.0f, 0.0f, 2.6f, 5.2f, -2.6f, 5.2f, MODE_FLAT);
                // vx is -2.4, -0.8, 0.8 and 2.4. The tips lean outward by (i-1.5)*0.3 and end at y
                // -3.4, -4.2, -4.2 and -3.4, so the outer two are shorter.
                for (int i = 0; i < 4; i++) {
                    float vx = -2.4f + i * 1.6f;
                    m.stroke(vx, 0.4f, vx + (i - 1.5f) * 0.3f, -4.6f + Math.abs(i - 1.5f) * 0.8f, 1.3f, MODE_FLAT);
                }
                m.stroke(-2.8f, 2.0f, -5.4f, -0.8f, 1.4f, MODE_FLAT);
                m.dot(0.0f, 2.4f, 1.0f, MODE_BASE);
                m.rect(-2.8f, 4.6f, 2.8f, 6.0f, MODE_BLADE);
            }
            case CHAIN -> {
                m.arc(-7.0f, 0.0f, 3.2f, 1.3f, 0, PI * 2, MODE_FLAT);
                m.arc(7.0f, 0.0f, 3.2f, 1.3f, 0, PI * 2, MODE_FLAT);
                m.rect(-4.4f, -1.6f, 4.4f, 1.6f, MODE_FLAT);
                m.dot(0.0f, 0.0f, 2.6f, MODE_BASE);
                m.stroke(-11.2f, 0.0f, -10.0f, 0.0f, 1.3f, MODE_CHARGE);
                m.stroke(10.0f, 0.0f, 11.2f, 0.0f, 1.3f, MODE_CHARGE);
            }
            case SEED -> {
                m.stroke(-10, 3.0f, -2.6f, 1.5f, 1.2f, MODE_OUTLINED);
                m.quad(-5.0f, 1.8f, -8.5f, -2.4f, -5.4f, -3.4f, -3.4f, 0.8f, MODE_BLADE);
                m.dot(1.5f, 0.6f, 3.8f, MODE_BASE);
                m.quad(-1.2f, -2.4f, 1.5f, -4.6f, 4.2f, -2.4f, 1.5f, -1.8f, MODE_OUTLINED);
                m.quad(4.0f, -3.0f, 8.5f, -5.2f, 9.2f, -3.0f, 5.2f, -1.4f, MODE_BLADE);
            }
            case MJOLNIR -> {
                m.rect(-6.5f, -5.4f, 6.5f, 0.2f, MODE_FLAT);
                m.rect(-6.5f, -3.0f, 6.5f, -2.0f, MODE_BASE);
                m.stroke(0, 0, 0, 5.0f, 2.2f, MODE_OUTLINED);
                m.dot(0, 5.6f, 1.2f, MODE_BLADE);
                m.rect(-7.2f, -5.8f, -6.0f, 0.6f, MODE_CHARGE);
                m.rect(6.0f, -5.8f, 7.2f, 0.6f, MODE_CHARGE);
            }
            case DRAUPNIR -> {
                for (int i = 0; i < 3; i++) {
                    // Three angles a third of a turn apart, starting straight up. For i = 0, nx is
                    // 0 and ny is -1, giving a tip at (0, -5.6) and a side offset of (2, 0).
                    float ang = -PI * 0.5f + i * PI * 2f / 3f;
                    float nx = (float) Math.cos(ang), ny = (float) Math.sin(ang);
                    float tx = nx * 6.2f, ty = ny * 5.6f;
                    float ox = -ny * 2.0f, oy = nx * 2.0f;
                    // The base spans ±offset at radius 2.4, while the tip end uses +0.2 and -0.8
                    // of the offset, so each blade leans to one side.
                    m.quad(nx * 2.4f + ox, ny * 2.4f + oy, tx + ox * 0.2f, ty + oy * 0.2f,
                            tx - ox * 0.8f, ty - oy * 0.8f,
                            nx * 2.4f - ox, ny * 2.4f - oy, MODE_FLAT);
                }
                m.arc(0, 0, 2.8f, 1.2f, 0, PI * 2f, MODE_BLADE);
                m.dot(0, 0, 1.1f, MODE_BASE);
            }
            case FROST -> {
                m.stroke(-9.0f, 5.2f, 6.0f, -4.6f, 1.4f, MODE_OUTLINED);
                m.quad(2.4f, -4.4f, 9.4f, -6.2f, 10.4f, 1.6f, 4.8f, -1.0f, MODE_BASE);
                // Shares two corners with the previous quad and is drawn after it, so it overlays
                // that shape in PALETTE_0.
                m.quad(2.4f, -4.4f, 5.6f, -5.2f, 6.2f, -1.8f, 4.8f, -1.0f, MODE_FLAT);
                m.band(-8.4f, 5.6f, -10.6f, 6.0f, -9.6f, 4.2f, MODE_BLADE);
            }
            case SURTR -> {
                m.rect(-12, -3.4f, -6.0f, 3.4f, MODE_CHARGE);
                m.rect(-12, -1.0f, -6.0f, 1.0f, MODE_BASE);
                m.rect(-6.0f, -1.8f, 3.0f, 1.8f, MODE_FLAT);
                m.stroke(3.0f, -0.2f, 7.2f, -0.2f, 1.4f, MODE_CHARGE);
                m.quad(7.4f, -1.2f, 11.0f, -3.6f, 13, -0.2f, 7.4f, 0.8f, MODE_BASE);
                m.band(8.0f, -0.8f, 11.4f, -0.3f, 8.0f, 0.4f, MODE_BLADE);
                m.quad(-3.0f, 1.8f, -1.0f, 1.8f, -1.6f, 5.0f, -3.6f, 5.0f, MODE_OUTLINED);
            }
            case RUNEMINE -> {
                m.quad(-7.0f, 1.0f, -5.0f, -4.0f, 5.0f, -4.0f, 7.0f, 1.0f, MODE_CHARGE);
                m.quad(-7.0f, 1.0f, 7.0f, 1.0f, 5.6f, 4.0f, -5.6f, 4.0f, MODE_FLAT);
                // Three pins along the top
                for (int i = -1; i <= 1; i++) {
                    // i*4 is integer arithmetic promoted to float, giving three triangles centred
                    // at x -4, 0 and 4, each 2 wide at y -4 and peaking at y -6.
                    m.band(i * 4 - 1, -4.0f, i * 4 + 1, -4.0f, i * 4, -6.0f, MODE_FLAT);
                }
                m.stroke(0, -3.0f, 0, 0.6f, 0.9f, MODE_BASE);
                m.stroke(0, -2.4f, 1.8f, -3.4f, 0.8f, MODE_BASE);
                m.stroke(0, -1.0f, 1.8f, -2.0f, 0.8f, MODE_BASE);
            }
            case BIFROST -> {
                m.arc(-10.0f, 0.0f, 8.0f, 1.3f, -1.3194689f, 1.3194689f, MODE_BLADE);
                m.stroke(-7.4f, -7.4f, -7.4f, 7.4f, 0.35f, MODE_CHARGE);
                m.stroke(-9.0f, 0.0f, 9.0f, 0.0f, 0.8f, MODE_OUTLINED);
                m.band(9.0f, -1.6f, 12.6f, 0.0f, 9.0f, 1.6f, MODE_BASE);
                m.quad(-10.4f, -0.4f, -8.2f, -0.4f, -8.8f, -2.2f, -11.0f, -2.2f, MODE_BASE);
                m.rect(-2.8f, -1.6f, -1.0f, 1.6f, MODE_OUTLINED);
            }
            case GREATAXE -> {
                m.stroke(-11.0f, 5.0f, 7.0f, -3.0f, 1.6f, MODE_OUTLINED);
                m.quad(1.6f, -5.6f, 5.0f, -7.0f, 8.6f, -2.6f, 4.0f, -1, MODE_FLAT);
                // Shares the corners (1.6, -5.6) and (4, -1) with the previous quad, so the two
                // halves meet along that line.
                m.quad(1.6f, -5.6f, -1.4f, -6.4f, 0.4f, 1.4f, 4.0f, -1, MODE_FLAT);
                m.dot(3.2f, -3.2f, 1.0f, MODE_BASE);
                m.band(-10.6f, 5.4f, -12.4f, 6.2f, -11.6f, 4.0f, MODE_BLADE);
            }
            case TWINAXES -> {
                m.stroke(-7, 5.0f, 4.0f, -4.4f, 1.2f, MODE_OUTLINED);
                m.stroke(7, 5.0f, -4, -4.4f, 1.2f, MODE_OUTLINED);
                m.quad(1.6f, -5.2f, 6.2f, -6.0f, 6.4f, -1.2f, 3.2f, -2.4f, MODE_FLAT);
                // Mirror of the previous quad about x = 0, matching the mirrored strokes above.
                m.quad(-1.6f, -5.2f, -6.2f, -6.0f, -6.4f, -1.2f, -3.2f, -2.4f, MODE_FLAT);
                m.dot(0, 0.5f, 0.9f, MODE_BASE);
            }
        }
    }

}
