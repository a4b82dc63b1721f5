/*
 * Static routines that paint badges and glyphs onto a Canvas from filled and stroked primitives,
 * with no state of their own. drawBadge layers a shadow, a body, a highlight band and two
 * outlines, then hands the inner area to drawSymbol, which switches on the mode's symbol id.
 * drawGlyph is a separate entry point keyed by a plain int and drawn in one caller-chosen color.
 * drawTree, drawUmbrella and drawThermometer are shared shape builders that both switches call.
 * Every coordinate and size is a multiple of the given radius, so each shape scales with the
 * radius, and secondary parts multiply the caller's alpha.
 */
package org.example.hud;

import org.example.render.Canvas;

/** Procedural draw helpers for mode badges and small icon glyphs. */
final class WeatherIconPainter {
    /**
     * Primary symbol color on a selected badge only; unselected badges use a duller constant for
     * the symbol instead.
     */
    private static final int BRIGHT_COLOR = 0xFFFAF0;

    /**
     * Private so the class cannot be instantiated; every member is static.
     */
    private WeatherIconPainter() {
    }

    /**
     * The badge is a rounded square of side 2*radius centered on (centerX, centerY); calls paint
     * in order, so each layer covers the ones before it. With radius 20 the corner is 6.4 and the
     * shadow sits 1.2 right and 2.4 down.
     */
    static void drawBadge(Canvas canvas, ModeCatalog.ModeInfo mode, float centerX, float centerY, float radius, float alpha, boolean selected) {
        // Selected badges use the mode color as is; otherwise it is mixed with a grey-beige
        // constant through Canvas.ColorLerp at factor 0.75, which dims every unselected badge the
        // same way.
        int accent = selected ? mode.color() : Canvas.ColorLerp(mode.color(), 0xB8B0A0, 0.75F);
        float corner = radius * 0.32F;
        // Shadow first, at 18% of the badge alpha, so the body drawn next hides it except along
        // the offset right and bottom edges.
        canvas.fillRoundRect(centerX - radius + radius * 0.06F, centerY - radius + radius * 0.12F, radius * 2.0F, radius * 2.0F, corner, 0x1A2233, 0x1A2233, alpha * 0.18F, 8);
        // Body gets two colors derived from the accent: one mixed toward white at 0.22 and one
        // scaled by 0.82.
        canvas.fillRoundRect(centerX - radius, centerY - radius, radius * 2.0F, radius * 2.0F, corner, Canvas.ColorLerp(accent, 0xFFFFFF, 0.22F), Canvas.scaleColor(accent, 0.82F), alpha, 0);
        // Highlight band over the top 35% of the body (0.7*radius of 2*radius), inset by one
        // corner radius on each side so it stays inside the rounded corners; radius 20 gives width
        // 40 - 12.8 = 27.2. It runs from white at 22% of alpha to fully transparent.
        canvas.fillRectGradient(centerX - radius + corner, centerY - radius + radius * 0.08F, radius * 2.0F - corner * 2.0F, radius * 0.7F, 0xFFFFFF, alpha * 0.22F, 0xFFFFFF, 0.0F);
        // Outer outline width is 9% of the radius with a floor of 1: radius 20 gives 1.8, radius 8
        // gives 0.72 and is raised to 1.
        canvas.strokeRoundRect(centerX - radius, centerY - radius, radius * 2.0F, radius * 2.0F, corner, Math.max(1.0F, radius * 0.09F), selected ? 0x8A6120 : 0x9A8F7A, alpha);
        // Thinner, lighter outline over the first, 4% of the radius with the same floor of 1.
        canvas.strokeRoundRect(centerX - radius, centerY - radius, radius * 2.0F, radius * 2.0F, corner, Math.max(1.0F, radius * 0.04F), selected ? 0xF3D98F : 0xD8D0C0, alpha);
        // The symbol gets 62% of the badge radius (12.4 for radius 20), which keeps it inside the
        // outlines. The detail color is a darkened accent when selected and a fixed muted color
        // otherwise.
        drawSymbol(canvas, mode, centerX, centerY, radius * 0.62F, selected ? BRIGHT_COLOR : 0xF4F0E8, selected ? Canvas.scaleColor(accent, 0.45F) : 0x8A8274, alpha);
    }

    // The mode's symbol id picks the shape; unknown ids fall back to a plain dot.
    private static void drawSymbol(Canvas canvas, ModeCatalog.ModeInfo mode, float centerX, float centerY, float radius, int primary, int detail, float alpha) {
        // Shared line thickness of 20% of the symbol radius, floored at 1.2 so small symbols keep
        // visible strokes: 12.4 gives 2.48, 5 gives 1.0 raised to 1.2.
        float line = Math.max(1.2F, radius * 0.2F);
        switch (mode.symbol()) {
            // Ids -4 and -3 draw the same shape: the umbrella helper raised by 0.2r at 90% size,
            // plus a V of two lines meeting at (0, 0.8r) below it.
            case -4, -3 -> {
                drawUmbrella(canvas, centerX, centerY - radius * 0.2F, radius * 0.9F, primary, alpha);
                canvas.drawLine(centerX - radius * 0.6F, centerY + radius * 0.45F, centerX, centerY + radius * 0.8F, line, primary, alpha);
                canvas.drawLine(centerX, centerY + radius * 0.8F, centerX + radius * 0.6F, centerY + radius * 0.45F, line, primary, alpha);
            }
            // Two copies of the tree helper at 62% size, 0.42r either side of center, so their
            // edges overlap in the middle.
            case -2 -> {
                drawTree(canvas, centerX - radius * 0.42F, centerY, radius * 0.62F, primary, detail, alpha);
                drawTree(canvas, centerX + radius * 0.42F, centerY, radius * 0.62F, primary, detail, alpha);
            }
            case -1 -> {
                // Detail-colored copy of the main rectangle, offset by 0.4*line down and right at
                // half alpha, drawn first so it shows only as an edge behind the rectangle drawn
                // next.
                canvas.fillRect(centerX - radius * 0.55F + line * 0.4F, centerY - radius * 0.35F + line * 0.4F, radius * 0.9F, radius * 1.2F, detail, alpha * 0.5F);
                canvas.fillRect(centerX - radius * 0.55F, centerY - radius * 0.35F, radius * 0.9F, radius * 1.2F, primary, alpha);
                canvas.fillRoundRectSolid(centerX + radius * 0.35F, centerY - radius * 0.12F, radius * 0.45F, radius * 0.62F, line * 0.8F, primary, alpha);
                // After the main rectangle and the rounded piece on its right, a fixed-color bar
                // over the top and two faint detail stripes inside the rectangle.
                canvas.fillRect(centerX - radius * 0.66F, centerY - radius * 0.62F, radius * 1.12F, radius * 0.34F, 0xFFF4C0, alpha);
                canvas.fillRect(centerX - radius * 0.35F, centerY - radius * 0.2F, line * 0.6F, radius * 0.9F, detail, alpha * 0.35F);
                canvas.fillRect(centerX - radius * 0.05F, centerY - radius * 0.2F, line * 0.6F, radius * 0.9F, detail, alpha * 0.35F);
            }
            case 0 -> {
                // Four triangles, one per axis direction: ray 0 is +x, 1 is -x, 2 is +y, 3 is -y.
                // (px, py) is the direction turned 90 degrees and scaled to 0.34r, giving the
                // half-width of each triangle's outer edge. For ray 0 the tip is at (0.28r, 0) and
                // the outer corners are at (r, -0.34r) and (r, +0.34r).
                for (int ray = 0; ray < 4; ++ray) {
                    float lx = ray == 0 ? 1.0F : ray == 1 ? -1.0F : 0.0F;
                    float ly = ray == 2 ? 1.0F : ray == 3 ? -1.0F : 0.0F;
                    float inner = radius * 0.28F;
                    float outer = radius;
                    float px = -ly * radius * 0.34F;
                    float py = lx * radius * 0.34F;
                    canvas.fillTriangle(centerX + lx * inner, centerY + ly * inner, centerX + lx * outer + px, centerY + ly * outer + py, centerX + lx * outer - px, centerY + ly * outer - py, primary, alpha);
                }
                // Center dot drawn last so it covers the inner tips of the four triangles.
                canvas.fillCircle(centerX, centerY, radius * 0.16F, primary, alpha);
            }
            case 1 -> {
                // Left and right quads use fixed colors rather than primary or detail; a 0.1r gap
                // between them at center is covered by the vertical primary line.
                canvas.fillQuad(centerX - radius * 0.9F, centerY - radius * 0.8F, centerX - radius * 0.9F, centerY + radius * 0.2F, centerX - radius * 0.05F, centerY + radius * 0.95F, centerX - radius * 0.05F, centerY - radius * 0.8F, 0x4AA8FF, alpha);
                canvas.fillQuad(centerX + radius * 0.05F, centerY - radius * 0.8F, centerX + radius * 0.05F, centerY + radius * 0.95F, centerX + radius * 0.9F, centerY + radius * 0.2F, centerX + radius * 0.9F, centerY - radius * 0.8F, 0xFF6A3A, alpha);
                canvas.drawLine(centerX, centerY - radius * 0.95F, centerX, centerY + radius * 1.0F, line * 0.9F, primary, alpha);
            }
            case 2 -> {
                // Three bars with bottoms aligned at +0.9r: heights 0.45r, 0.85r, 1.25r and alpha
                // factors 0.6, 0.8, 1.0. The x step of 0.62r with width 0.5r leaves a 0.12r gap
                // between bars.
                for (int bar = 0; bar < 3; ++bar) {
                    float barHeight = radius * (0.45F + 0.4F * bar);
                    float x = centerX - radius * 0.9F + bar * radius * 0.62F;
                    canvas.fillRect(x, centerY + radius * 0.9F - barHeight, radius * 0.5F, barHeight, primary, alpha * (0.6F + 0.2F * bar));
                }
                // Triangle above the right side, from -1.0r to -0.55r, drawn in primary at full
                // alpha.
                canvas.fillTriangle(centerX + radius * 0.62F, centerY - radius * 1.0F, centerX + radius * 0.25F, centerY - radius * 0.55F, centerX + radius * 0.99F, centerY - radius * 0.55F, primary, alpha);
            }
            // Ids 3 and 4 share the thermometer helper; only id 4 sets the hot flag, which changes
            // just the stem color.
            case 3, 4 -> drawThermometer(canvas, centerX, centerY, radius, primary, detail, alpha, mode.symbol() == 4);
            case 5 -> {
                canvas.fillRect(centerX - radius * 0.7F, centerY - radius * 0.8F, radius * 1.4F, radius * 1.2F, primary, alpha);
                canvas.fillRect(centerX - radius * 0.45F, centerY + radius * 0.4F, radius * 0.9F, radius * 0.45F, primary, alpha);
                // Two dark squares on the upper rectangle, each holding a smaller bright square
                // inset by 0.1r on its left and top.
                canvas.fillRect(centerX - radius * 0.45F, centerY - radius * 0.3F, radius * 0.32F, radius * 0.3F, 0x4A7A32, alpha);
                canvas.fillRect(centerX + radius * 0.13F, centerY - radius * 0.3F, radius * 0.32F, radius * 0.3F, 0x4A7A32, alpha);
                canvas.fillRect(centerX - radius * 0.35F, centerY - radius * 0.22F, radius * 0.14F, radius * 0.14F, 0xD8FF7A, alpha);
                canvas.fillRect(centerX + radius * 0.23F, centerY - radius * 0.22F, radius * 0.14F, radius * 0.14F, 0xD8FF7A, alpha);
                // Three thin detail strokes across the lower rectangle, 0.24r apart, at 60% alpha.
                for (int column = 0; column < 3; ++column) {
                    canvas.fillRect(centerX - radius * 0.3F + column * radius * 0.24F, centerY + radius * 0.45F, line * 0.5F, radius * 0.3F, detail, alpha * 0.6F);
                }
            }
            case 6 -> {
                // Three quads of falling alpha (1.0, 0.85, 0.7) with a faint detail line over the
                // first.
                canvas.fillQuad(centerX - radius * 0.95F, centerY - radius * 0.2F, centerX - radius * 0.1F, centerY - radius * 0.7F, centerX + radius * 0.05F, centerY + radius * 0.05F, centerX - radius * 0.8F, centerY + radius * 0.55F, primary, alpha);
                canvas.fillQuad(centerX + radius * 0.2F, centerY - radius * 0.55F, centerX + radius * 0.95F, centerY - radius * 0.1F, centerX + radius * 0.85F, centerY + radius * 0.3F, centerX + radius * 0.3F, centerY + radius * 0.05F, primary, alpha * 0.85F);
                canvas.fillQuad(centerX + radius * 0.2F, centerY + radius * 0.45F, centerX + radius * 0.55F, centerY + radius * 0.35F, centerX + radius * 0.5F, centerY + radius * 0.85F, centerX + radius * 0.25F, centerY + radius * 0.9F, primary, alpha * 0.7F);
                canvas.drawLine(centerX - radius * 0.55F, centerY + radius * 0.05F, centerX - radius * 0.2F, centerY - radius * 0.25F, line * 0.6F, detail, alpha * 0.6F);
            }
            case 7 -> {
                // A pole of width line at x = -0.6r; the quad starts at -0.6r + line, so it
                // attaches to the pole's right edge without overlapping it.
                canvas.fillRect(centerX - radius * 0.6F, centerY - radius * 0.95F, line, radius * 1.9F, primary, alpha);
                canvas.fillQuad(centerX - radius * 0.6F + line, centerY - radius * 0.9F, centerX - radius * 0.6F + line, centerY + radius * 0.1F, centerX + radius * 0.95F, centerY - radius * 0.25F, centerX + radius * 0.7F, centerY - radius * 0.8F, primary, alpha);
                // Detail triangle at 45% alpha inside the quad, then a short bar at the pole's
                // foot.
                canvas.fillTriangle(centerX + radius * 0.1F, centerY - radius * 0.62F, centerX + radius * 0.1F, centerY - radius * 0.18F, centerX + radius * 0.45F, centerY - radius * 0.4F, detail, alpha * 0.45F);
                canvas.fillRect(centerX - radius * 0.85F, centerY + radius * 0.8F, radius * 0.55F, line, primary, alpha);
            }
            case 8 -> {
                canvas.fillRect(centerX - radius * 0.75F, centerY - radius * 0.4F, radius * 1.5F, radius * 1.3F, primary, alpha);
                // Three blocks on top of the body, 0.56r apart and 0.38r wide; the third spans
                // 0.37r to 0.75r, flush with the body's right edge. Each ends at -0.38r,
                // overlapping the body top at -0.4r by 0.02r so no seam shows.
                for (int tower = 0; tower < 3; ++tower) {
                    canvas.fillRect(centerX - radius * 0.75F + tower * radius * 0.56F, centerY - radius * 0.8F, radius * 0.38F, radius * 0.42F, primary, alpha);
                }
                // Centered detail rectangle over the lower body at 70% alpha.
                canvas.fillRect(centerX - radius * 0.25F, centerY + radius * 0.3F, radius * 0.5F, radius * 0.6F, detail, alpha * 0.7F);
            }
            case 9 -> {
                // Thin stem above, a filled circle, a faint inner detail circle at 35% alpha, and
                // a bar at the base.
                canvas.fillRect(centerX - line * 0.4F, centerY - radius * 1.0F, line * 0.8F, radius * 1.1F, primary, alpha * 0.6F);
                canvas.fillCircle(centerX, centerY + radius * 0.25F, radius * 0.55F, primary, alpha);
                canvas.fillCircle(centerX, centerY + radius * 0.25F, radius * 0.26F, detail, alpha * 0.35F);
                canvas.fillRect(centerX - radius * 0.7F, centerY + radius * 0.85F, radius * 1.4F, line * 0.8F, primary, alpha * 0.7F);
            }
            case 10 -> {
                // Trapezoid base whose top edge lies at +0.2r.
                canvas.fillQuad(centerX - radius, centerY + radius * 0.9F, centerX - radius * 0.45F, centerY + radius * 0.2F, centerX + radius * 0.45F, centerY + radius * 0.2F, centerX + radius, centerY + radius * 0.9F, primary, alpha * 0.75F);
                // Spikes at -1, 0 and 1 steps of 0.42r. The middle one starts at -0.85r with
                // height 1.05r and the side ones at -0.55r with height 0.75r, so all three end at
                // +0.2r, on the trapezoid's top edge.
                for (int spike = -1; spike <= 1; ++spike) {
                    canvas.fillRect(centerX + spike * radius * 0.42F - radius * 0.12F, centerY - radius * (spike == 0 ? 0.85F : 0.55F), radius * 0.24F, radius * (spike == 0 ? 1.05F : 0.75F), primary, alpha);
                }
            }
            case 11 -> {
                // Two quads joined into a zigzag, one above center and one below.
                canvas.fillQuad(centerX + radius * 0.15F, centerY - radius, centerX + radius * 0.5F, centerY - radius, centerX + radius * 0.05F, centerY - radius * 0.05F, centerX - radius * 0.3F, centerY - radius * 0.05F, primary, alpha);
                canvas.fillQuad(centerX - radius * 0.1F, centerY - radius * 0.1F, centerX + radius * 0.45F, centerY - radius * 0.1F, centerX - radius * 0.3F, centerY + radius, centerX - radius * 0.15F, centerY + radius * 0.2F, primary, alpha);
                // Four dots at 45, 135, 225 and 315 degrees, 0.85r from center; for spark 0 cos
                // and sin are about 0.707, which puts the dot about 0.6r right and 0.6r down.
                for (int spark = 0; spark < 4; ++spark) {
                    double angle = Math.PI / 4.0 + spark * Math.PI / 2.0;
                    canvas.fillCircle(centerX + (float) Math.cos(angle) * radius * 0.85F, centerY + (float) Math.sin(angle) * radius * 0.85F, radius * 0.14F, primary, alpha * 0.8F);
                }
            }
            default -> canvas.fillCircle(centerX, centerY, radius * 0.6F, primary, alpha);
        }
    }

    /**
     * Split down its vertical center line into two quads: the left in primary, the right in
     * primary mixed 0.25 toward detail for a second tone, plus a faint central detail stripe from
     * -0.6r to +0.5r. Used by symbol -2 and glyph 10.
     */
    private static void drawTree(Canvas canvas, float centerX, float centerY, float radius, int primary, int detail, float alpha) {
        canvas.fillQuad(centerX - radius * 0.8F, centerY - radius * 0.9F, centerX - radius * 0.8F, centerY + radius * 0.2F, centerX, centerY + radius, centerX, centerY - radius * 0.9F, primary, alpha);
        canvas.fillQuad(centerX, centerY - radius * 0.9F, centerX, centerY + radius, centerX + radius * 0.8F, centerY + radius * 0.2F, centerX + radius * 0.8F, centerY - radius * 0.9F, Canvas.ColorLerp(primary, detail, 0.25F), alpha);
        canvas.fillRect(centerX - radius * 0.1F, centerY - radius * 0.6F, radius * 0.2F, radius * 1.1F, detail, alpha * 0.35F);
    }

    /**
     * One rectangle from centerY down 0.35r, with three triangles standing on its top edge: the
     * outer two reach 0.55r up at the rectangle's ends, the middle one 0.7r up at center. It uses
     * one color only, so callers shift it vertically to center it.
     */
    private static void drawUmbrella(Canvas canvas, float centerX, float centerY, float radius, int primary, float alpha) {
        canvas.fillRect(centerX - radius * 0.7F, centerY, radius * 1.4F, radius * 0.35F, primary, alpha);
        canvas.fillTriangle(centerX - radius * 0.7F, centerY, centerX - radius * 0.7F, centerY - radius * 0.55F, centerX - radius * 0.3F, centerY, primary, alpha);
        canvas.fillTriangle(centerX - radius * 0.3F, centerY, centerX, centerY - radius * 0.7F, centerX + radius * 0.3F, centerY, primary, alpha);
        canvas.fillTriangle(centerX + radius * 0.3F, centerY, centerX + radius * 0.7F, centerY - radius * 0.55F, centerX + radius * 0.7F, centerY, primary, alpha);
    }

    /**
     * Builds a vertical stem, a wide block across the top with faint detail panels at both ends,
     * and a two-segment line in a fixed color to the right. Symbols 3 and 4 and glyph 20 call it,
     * and hot only swaps the stem color for a fixed light one.
     */
    private static void drawThermometer(Canvas canvas, float centerX, float centerY, float radius, int primary, int detail, float alpha, boolean hot) {
        // Stroke is 24% of radius, floored at 1.2: radius 10 gives 2.4, radius 4 gives 0.96 raised
        // to 1.2.
        float stroke = Math.max(1.2F, radius * 0.24F);
        // Subtracting half the stroke centers the stem horizontally; it spans -0.2r to +0.95r
        // vertically.
        canvas.fillRect(centerX - stroke / 2.0F, centerY - radius * 0.2F, stroke, radius * 1.15F, hot ? 0xFFD9C0 : primary, alpha);
        canvas.fillRect(centerX - radius * 0.8F, centerY - radius * 0.85F, radius * 1.6F, radius * 0.7F, primary, alpha);
        canvas.fillRect(centerX - radius * 0.8F, centerY - radius * 0.85F, radius * 0.25F, radius * 0.7F, detail, alpha * 0.3F);
        canvas.fillRect(centerX + radius * 0.55F, centerY - radius * 0.85F, radius * 0.25F, radius * 0.7F, detail, alpha * 0.3F);
        canvas.drawLine(centerX + radius * 0.85F, centerY - radius * 0.2F, centerX + radius * 0.6F, centerY + radius * 0.15F, stroke * 0.45F, 0xD8F4FF, alpha);
        canvas.drawLine(centerX + radius * 0.6F, centerY + radius * 0.15F, centerX + radius * 0.9F, centerY + radius * 0.35F, stroke * 0.45F, 0xD8F4FF, alpha);
    }

    /**
     * Independent of ModeInfo: each glyph uses the single caller color, except for white details
     * in cases 3, 4, 12 and 17 and derived detail colors in 10 and 20. Unknown types fall back to
     * a plain dot.
     */
    static void drawGlyph(Canvas canvas, int glyphType, float centerX, float centerY, float radius, int color, float alpha) {
        // Same floor rule as the symbol line width, but with its own local value.
        float stroke = Math.max(1.2F, radius * 0.2F);
        switch (glyphType) {
            case 0 -> {
                // Two crossing diagonals plus short bars at +0.45r near both lower ends.
                canvas.drawLine(centerX - radius * 0.8F, centerY - radius * 0.8F, centerX + radius * 0.8F, centerY + radius * 0.8F, stroke, color, alpha);
                canvas.drawLine(centerX + radius * 0.8F, centerY - radius * 0.8F, centerX - radius * 0.8F, centerY + radius * 0.8F, stroke, color, alpha);
                canvas.fillRect(centerX - radius * 0.85F, centerY + radius * 0.45F, radius * 0.4F, stroke, color, alpha);
                canvas.fillRect(centerX + radius * 0.45F, centerY + radius * 0.45F, radius * 0.4F, stroke, color, alpha);
            }
            case 1 -> {
                // side takes only -1 and 1 (step 2); the left figure is drawn at full alpha and
                // the right at 70%.
                for (int side = -1; side <= 1; side += 2) {
                    float x = centerX + side * radius * 0.42F;
                    canvas.fillRect(x - radius * 0.2F, centerY - radius * 0.85F, radius * 0.4F, radius * 0.4F, color, alpha);
                    canvas.fillRect(x - radius * 0.32F, centerY - radius * 0.35F, radius * 0.64F, radius * 1.1F, color, alpha * (side < 0 ? 1.0F : 0.7F));
                }
            }
            case 2 -> {
                canvas.fillRect(centerX - radius * 0.7F, centerY - radius * 0.95F, radius * 1.4F, stroke, color, alpha);
                // The bottom bar starts one stroke above +0.95r so its lower edge lands on +0.95r,
                // matching the top bar's span from -0.95r.
                canvas.fillRect(centerX - radius * 0.7F, centerY + radius * 0.95F - stroke, radius * 1.4F, stroke, color, alpha);
                canvas.fillTriangle(centerX - radius * 0.55F, centerY - radius * 0.8F, centerX + radius * 0.55F, centerY - radius * 0.8F, centerX, centerY, color, alpha);
                // The two triangles meet point to point at center; the lower one is drawn at 60%
                // alpha.
                canvas.fillTriangle(centerX, centerY, centerX + radius * 0.55F, centerY + radius * 0.8F, centerX - radius * 0.55F, centerY + radius * 0.8F, color, alpha * 0.6F);
            }
            case 3 -> {
                canvas.fillCircle(centerX, centerY, radius * 0.9F, color, alpha);
                // White plus sign on the disc, arms 0.9r long, centered by offsetting half a
                // stroke.
                canvas.fillRect(centerX - radius * 0.45F, centerY - stroke / 2.0F, radius * 0.9F, stroke, 0xFFFFFF, alpha);
                canvas.fillRect(centerX - stroke / 2.0F, centerY - radius * 0.45F, stroke, radius * 0.9F, 0xFFFFFF, alpha);
            }
            case 4 -> {
                // Diamond 2r wide and 1.2r tall; the white circle must come before the smaller
                // colored one, or the white would hide it.
                canvas.fillQuad(centerX - radius, centerY, centerX, centerY - radius * 0.6F, centerX + radius, centerY, centerX, centerY + radius * 0.6F, color, alpha);
                canvas.fillCircle(centerX, centerY, radius * 0.36F, 0xFFFFFF, alpha);
                canvas.fillCircle(centerX, centerY, radius * 0.16F, color, alpha);
            }
            case 5 -> {
                // Ring with a diagonal from lower left to upper right.
                canvas.strokeCircle(centerX, centerY, radius * 0.8F, stroke, color, alpha);
                canvas.drawLine(centerX - radius * 0.55F, centerY + radius * 0.55F, centerX + radius * 0.55F, centerY - radius * 0.55F, stroke, color, alpha);
            }
            case 6 -> {
                // Two top bars, a center stem and a downward triangle whose tip reaches +0.95r.
                canvas.fillRect(centerX - radius * 0.9F, centerY - radius * 0.9F, radius * 0.6F, stroke * 1.2F, color, alpha);
                canvas.fillRect(centerX + radius * 0.3F, centerY - radius * 0.9F, radius * 0.6F, stroke * 1.2F, color, alpha);
                canvas.fillRect(centerX - stroke / 2.0F, centerY - radius * 0.6F, stroke, radius * 0.9F, color, alpha);
                canvas.fillTriangle(centerX - radius * 0.5F, centerY + radius * 0.25F, centerX + radius * 0.5F, centerY + radius * 0.25F, centerX, centerY + radius * 0.95F, color, alpha);
            }
            case 7 -> {
                // Three bars rising left to right with heights 0.45r, 0.9r, 1.35r, all ending at
                // +0.9r, with alpha factors 0.55, 0.75, 0.95.
                for (int bar = 0; bar < 3; ++bar) {
                    canvas.fillRect(centerX - radius * 0.9F + bar * radius * 0.62F, centerY + radius * 0.9F - radius * (0.45F + 0.45F * bar), radius * 0.5F, radius * (0.45F + 0.45F * bar), color, alpha * (0.55F + 0.2F * bar));
                }
            }
            case 8 -> {
                canvas.fillRect(centerX - radius * 0.6F, centerY - radius * 0.9F, stroke, radius * 1.8F, color, alpha);
                // The quad begins one stroke right of -0.6r, on the pole's right edge.
                canvas.fillQuad(centerX - radius * 0.6F + stroke, centerY - radius * 0.9F, centerX - radius * 0.6F + stroke, centerY, centerX + radius * 0.85F, centerY - radius * 0.3F, centerX + radius * 0.7F, centerY - radius * 0.8F, color, alpha);
            }
            case 9 -> {
                for (int column = 0; column < 3; ++column) {
                    // Middle column 1.6r tall at full alpha, side columns 1.1r at 60%; all end at
                    // +0.8r, 0.65r apart and 0.5r wide.
                    float height = radius * (column == 1 ? 1.6F : 1.1F);
                    canvas.fillRect(centerX - radius * 0.9F + column * radius * 0.65F, centerY + radius * 0.8F - height, radius * 0.5F, height, color, alpha * (column == 1 ? 1.0F : 0.6F));
                }
            }
            case 10 -> {
                // Tree helper with its second color set to the glyph color scaled by 0.6.
                drawTree(canvas, centerX, centerY, radius, color, Canvas.scaleColor(color, 0.6F), alpha);
            }
            case 11 -> {
                // Zigzag of two quads, close to symbol 11 but without the dots.
                canvas.fillQuad(centerX + radius * 0.1F, centerY - radius, centerX + radius * 0.55F, centerY - radius, centerX + radius * 0.05F, centerY - radius * 0.05F, centerX - radius * 0.35F, centerY - radius * 0.05F, color, alpha);
                canvas.fillQuad(centerX - radius * 0.15F, centerY - radius * 0.12F, centerX + radius * 0.45F, centerY - radius * 0.12F, centerX - radius * 0.35F, centerY + radius, centerX - radius * 0.2F, centerY + radius * 0.2F, color, alpha);
            }
            case 12 -> {
                canvas.fillRect(centerX - radius * 0.7F, centerY - radius * 0.85F, radius * 1.4F, radius * 1.2F, color, alpha);
                canvas.fillRect(centerX - radius * 0.45F, centerY + radius * 0.35F, radius * 0.9F, radius * 0.5F, color, alpha);
                // Two white squares on the upper rectangle, 0.6r apart at their left edges.
                canvas.fillRect(centerX - radius * 0.45F, centerY - radius * 0.35F, radius * 0.3F, radius * 0.3F, 0xFFFFFF, alpha);
                canvas.fillRect(centerX + radius * 0.15F, centerY - radius * 0.35F, radius * 0.3F, radius * 0.3F, 0xFFFFFF, alpha);
            }
            case 13 -> {
                for (int chevron = 0; chevron < 3; ++chevron) {
                    // Three right-pointing triangles 0.55r apart, each 0.5r deep, with alpha 0.5,
                    // 0.75, 1.0 from left to right.
                    float x = centerX - radius * 0.8F + chevron * radius * 0.55F;
                    canvas.fillTriangle(x, centerY - radius * 0.7F, x + radius * 0.5F, centerY, x, centerY + radius * 0.7F, color, alpha * (0.5F + 0.25F * chevron));
                }
            }
            case 14 -> {
                // Plus sign with arms 1.6r long and 1.6 strokes thick.
                canvas.fillRect(centerX - stroke * 0.8F, centerY - radius * 0.8F, stroke * 1.6F, radius * 1.6F, color, alpha);
                canvas.fillRect(centerX - radius * 0.8F, centerY - stroke * 0.8F, radius * 1.6F, stroke * 1.6F, color, alpha);
            }
            // Shifted down 0.25r so the umbrella shape spans about -0.45r to +0.6r around the
            // center.
            case 15 -> drawUmbrella(canvas, centerX, centerY + radius * 0.25F, radius, color, alpha);
            case 16 -> {
                // Body from -0.7r to +0.5r, three blocks on top 0.4r apart, and a side block from
                // +0.5r, flush with the body, at 80% alpha.
                canvas.fillRect(centerX - radius * 0.7F, centerY - radius * 0.5F, radius * 1.2F, radius * 1.1F, color, alpha);
                for (int column = 0; column < 3; ++column) {
                    canvas.fillRect(centerX - radius * 0.7F + column * radius * 0.4F, centerY - radius * 0.8F, radius * 0.34F, radius * 0.4F, color, alpha);
                }
                canvas.fillRect(centerX + radius * 0.5F, centerY - radius * 0.2F, radius * 0.35F, radius * 0.5F, color, alpha * 0.8F);
            }
            case 17 -> {
                // Triangle base at -0.05r matches the rectangle's top edge, so they join with no
                // gap; a white rectangle at 80% alpha sits near the bottom.
                canvas.fillTriangle(centerX - radius * 0.95F, centerY - radius * 0.05F, centerX, centerY - radius * 0.95F, centerX + radius * 0.95F, centerY - radius * 0.05F, color, alpha);
                canvas.fillRect(centerX - radius * 0.65F, centerY - radius * 0.05F, radius * 1.3F, radius * 0.9F, color, alpha);
                canvas.fillRect(centerX - radius * 0.2F, centerY + radius * 0.3F, radius * 0.4F, radius * 0.55F, 0xFFFFFF, alpha * 0.8F);
            }
            case 18 -> {
                // Shaft from -0.9r to +0.3r meets the triangle's base at +0.3r.
                canvas.fillRect(centerX - radius * 0.9F, centerY - stroke / 2.0F, radius * 1.2F, stroke, color, alpha);
                canvas.fillTriangle(centerX + radius * 0.3F, centerY - radius * 0.55F, centerX + radius * 0.95F, centerY, centerX + radius * 0.3F, centerY + radius * 0.55F, color, alpha);
                // Short half-alpha bars below and above the shaft's left end; the upper one is
                // raised by one stroke so both sit 0.5r from center.
                canvas.fillRect(centerX - radius * 0.9F, centerY + radius * 0.5F, radius * 0.3F, stroke, color, alpha * 0.5F);
                canvas.fillRect(centerX - radius * 0.9F, centerY - radius * 0.5F - stroke, radius * 0.3F, stroke, color, alpha * 0.5F);
            }
            case 19 -> {
                // Two rings of radius 0.4r with centers 0.84r apart, leaving a 0.04r gap between
                // them before stroke width.
                canvas.strokeCircle(centerX - radius * 0.42F, centerY, radius * 0.4F, stroke, color, alpha);
                canvas.strokeCircle(centerX + radius * 0.42F, centerY, radius * 0.4F, stroke, color, alpha);
            }
            case 20 -> {
                // Thermometer helper without the hot stem, with its detail color set to the glyph
                // color scaled by 0.5.
                drawThermometer(canvas, centerX, centerY, radius, color, Canvas.scaleColor(color, 0.5F), alpha, false);
            }
            case 21 -> {
                // Ring of radius 0.75r with four ticks from 0.5r to r on each axis, crossing the
                // ring.
                canvas.strokeCircle(centerX, centerY, radius * 0.75F, stroke, color, alpha);
                canvas.fillRect(centerX - radius, centerY - stroke / 2.0F, radius * 0.5F, stroke, color, alpha);
                canvas.fillRect(centerX + radius * 0.5F, centerY - stroke / 2.0F, radius * 0.5F, stroke, color, alpha);
                canvas.fillRect(centerX - stroke / 2.0F, centerY - radius, stroke, radius * 0.5F, color, alpha);
                canvas.fillRect(centerX - stroke / 2.0F, centerY + radius * 0.5F, stroke, radius * 0.5F, color, alpha);
            }
            default -> canvas.fillCircle(centerX, centerY, radius * 0.6F, color, alpha);
        }
    }

}
