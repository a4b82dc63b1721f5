/*
 * Collects every menu and HUD shape and every glyph as triangles in one CPU-side array of
 * interleaved vertex floats, then draws the whole batch with a single buffer upload per flush.
 * Each public drawing method, whatever its name, ends in vertex() through triangle(), quad(), the
 * text routine or drawIcon. use() cuts the array into segments whenever the texture, clip or hole
 * changes, and flush() draws each segment with its own texture and clip uniforms. Layer alpha,
 * vertical offset, clip and text scale are read as each vertex is added, so they must be set
 * before the draws they should affect. Glyph metrics are static and built lazily without GL so
 * text can be measured early; the atlas pixels are painted and uploaded on the first flush that
 * has vertices.
 */
package org.example.render;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.lwjgl.opengl.GL33;
import org.lwjgl.system.MemoryUtil;

/**
 * The 2D drawing surface of every menu and HUD, in screen pixels with y down. Shapes and text are
 * batched into one vertex list and drawn by flush(); text comes from a glyph atlas painted with
 * java.awt (a regular and a bold face). Colours are 0xRRGGBB with a separate alpha.
 *
 * <p>Use: {@code new Canvas(width, height)} once the GL context is current (GL objects are made on
 * the first flush, so measuring works without GL); each frame {@code resize(w, h)}, draw, then
 * {@code flush()} before the buffer swap.
 */
public final class Canvas {
    /** Texture of the icon sheet that drawIcon samples (IconSheet sets it on upload). */
    public static int iconTexture;

    /**
     * Each vertex is x, y, u, v, r, g, b, a. initGl's attribute pointers (stride FLOATS * 4 bytes,
     * offsets 0, 8 and 16) and composite's indices i, i + 1 and i + 7 all depend on this order, so
     * a layout change must touch all three places.
     */
    private static final int FLOATS = 8;
    /**
     * Side of the square glyph atlas in pixels. faces() divides pixel positions by it to get 0..1
     * texture coordinates, and moves a glyph to the next row when x + w would pass it.
     */
    private static final int ATLAS_SIZE = 2048;
    /**
     * Point size the atlas is painted at. Text is drawn and measured at size * textScale / BASE of
     * the atlas metrics, so a 24-pixel request scales the 48-point glyphs by 0.5.
     */
    private static final float BASE = 48f;
    /**
     * Fixed 0xRRGGBB colours of the built-in styles: shadows, paper fills, edges, trims and
     * tracks. Each is paired with a separate alpha argument when drawn.
     */
    private static final int SHADOW = 0x0C0704, PAPER = 0xF8F3E9, PAPER_LOW = 0xEBE1CF, EDGE = 0x8A6120, GOLD = 0xC9A14E, TRACK = 0x14233A;
    /**
     * Every character the atlas holds. glyph() falls back to '?' for any other, which works
     * because '?' lies in the printable ASCII run that buildCharset adds first.
     */
    private static final char[] CHARS = buildCharset();
    /**
     * Metrics of the regular [0] and bold [1] faces, shared by every Canvas. faces() fills it on
     * first use and replaces it when the atlas is painted.
     */
    private static Glyphs[] faces;

    /**
     * Frame size in pixels. flush passes it to the vertex shader as uScreen, which maps pixel
     * positions to clip space, and dimScreen covers exactly this area.
     */
    private int width, height;
    /**
     * Vertex store with room for 4096 vertices at first. vertex() doubles it whenever the next
     * vertex would not fit, and it never shrinks. Only the first count * FLOATS entries belong to
     * the current batch; the rest is stale.
     */
    private float[] verts = new float[FLOATS * 4096];
    /**
     * Vertices queued since the last flush. save() hands it out as a layer mark, and each segment
     * records it as its first vertex.
     */
    private int count;
    /** Runs of vertices drawn with one texture, clip and hole. */
    private record Segment(int first, int texture, float[] clip, float[] hole) {
    }

    /**
     * Runs of the batch in draw order. A segment reaches up to the next segment's first vertex, or
     * up to count for the last one.
     */
    private final List<Segment> segments = new ArrayList<>();
    /**
     * Current clip and excluded rectangle as {x0, y0, x1, y1} in screen pixels with offsetY
     * already added, or null for none. They are always replaced by new arrays and never written
     * into, because use() compares them by reference.
     */
    private float[] clip, hole;
    /**
     * layerAlpha multiplies the alpha of every new vertex, offsetY shifts its y, and textScale
     * multiplies every text size. Changing them later leaves queued vertices as they are;
     * composite is the way to alter those.
     */
    private float layerAlpha = 1f, offsetY, textScale = 1f;
    /**
     * Created by initGl on the first flush that has vertices, so a Canvas can be built and can
     * measure text before a GL context exists; a null shader means the GL objects do not exist
     * yet.
     */
    private ShaderProgram shader;
    private int vao, vbo, atlasTexture;
    /**
     * Native mirror of verts for glBufferData, allocated with MemoryUtil and freed only when flush
     * replaces it with a larger one.
     */
    private FloatBuffer upload;

    /** Glyph metrics and atlas placement of one font face. */
    private static final class Glyphs {
        /**
         * Per character: advance in atlas pixels, the atlas rectangle u0, v0, u1, v1 in 0..1, and
         * the padded cell width in pixels. text() reads indices 0 to 5 in this order.
         */
        final Map<Character, float[]> glyphs = new HashMap<>(); // advance, u0, v0, u1, v1, width
        /**
         * Both in atlas pixels at BASE size; lineHeight is ascent plus descent and sets the height
         * of every glyph quad.
         */
        float ascent, lineHeight;
    }

    /**
     * Only records the size; no GL call happens here, which is why construction works before a
     * context is current.
     */
    public Canvas(int width, int height) {
        resize(width, height);
    }

    // ---- frame and state

    /** Starts a frame of the given size: clears the clip, the layer alpha and the offset. */
    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        // A new frame starts with full alpha, no offset and no clip, so a panel's fade or slide
        // from the last frame does not carry over.
        reset(1f, 0f);
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    /** Sets the alpha every following draw is multiplied by and a vertical offset, and lifts any clip. */
    public void reset(float alpha, float dy) {
        layerAlpha = alpha;
        offsetY = dy;
        // Vertices queued before the reset keep the segment, and so the clip, they were added
        // under; only later draws are affected.
        clip = null;
        hole = null;
    }

    /**
     * Same as reset: full layer state for an overlay, with the clip lifted.
     */
    public void beginOverlay(float alpha, float dy) {
        reset(alpha, dy);
    }

    /** Alpha and vertical slide of the following draws (an opening panel fades and slides in). */
    public void translate(float alpha, float dy) {
        // Unlike reset, keeps the clip and hole. A clip already set had the old offset added, so
        // it does not follow a new dy.
        layerAlpha = alpha;
        offsetY = dy;
    }

    public void setOffset(float alpha, float dy) {
        translate(alpha, dy);
    }

    /** Dims everything drawn so far behind a modal: a black veil of the given strength. */
    public void setAlpha(float dim) {
        dimScreen(dim);
    }

    public void setDim(float dim) {
        dimScreen(dim);
    }

    public void dim(float dim) {
        dimScreen(dim);
    }

    /**
     * A rectangle over the whole frame in colour 0 with alpha dim. It covers only what was queued
     * before it, since later draws land on top; vertex() still applies the layer alpha and offset
     * to it.
     */
    public void dimScreen(float dim) {
        fillRect(0, 0, width, height, 0, dim);
    }

    /**
     * Applied by both measureText and text, so measured widths stay equal to drawn widths at any
     * scale.
     */
    public void setTextScale(float scale) {
        textScale = scale;
    }

    /** Draws the following shapes only inside the rectangle, until the next clip or reset. */
    public void clip(float x, float y, float w, float h) {
        // Stored in pixels after adding offsetY, the same shift vertex() gives each y. For example
        // clip(10, 20, 100, 50) under offsetY 5 stores {10, 25, 110, 75}. Setting a clip drops any
        // hole.
        clip = new float[]{x, y + offsetY, x + w, y + offsetY + h};
        hole = null;
    }

    public void clipRect(float x, float y, float w, float h) {
        clip(x, y, w, h);
    }

    /** Leaves a rectangle out of the following shapes (a window onto the scene behind). */
    public void excludeClip(float x, float y, float w, float h) {
        // Keeps the current clip. The fragment shader discards fragments strictly inside this
        // rectangle, so its edges themselves are still drawn.
        hole = new float[]{x, y + offsetY, x + w, y + offsetY + h};
    }

    /** Marks the start of a layer; composite or restore later moves, scales and fades it as one. */
    public int save() {
        // A mark is a vertex index and stays valid only until the next flush, which sets count
        // back to 0.
        return count;
    }

    /** Shifts the layer started at mark by (dx, dy), scales it by scale about (cx, cy) and multiplies its alpha. */
    public void composite(int mark, float dx, float dy, float scale, float cx, float cy, float alpha) {
        // Scales each vertex about (cx, cy), then adds (dx, dy). For example scale 0.5 about (100,
        // 100) moves a vertex at (140, 60) to (120, 80) before the shift. The segments' clip
        // rectangles are not moved, so a layer pushed outside its clip is cut off.
        for (int i = mark * FLOATS; i < count * FLOATS; i += FLOATS) {
            verts[i] = cx + (verts[i] - cx) * scale + dx;
            verts[i + 1] = cy + (verts[i + 1] - cy) * scale + dy;
            // Index 7 is the vertex alpha, already multiplied by the layer alpha when the vertex
            // was added, so this fades the layer on top of that.
            verts[i + 7] *= alpha;
        }
    }

    public void restore(int mark, float dx, float dy, float scale, float cx, float cy, float alpha) {
        composite(mark, dx, dy, scale, cx, cy, alpha);
    }

    public boolean hasBarFrame(float x, float y) {
        return true;
    }

    /**
     * Draws and empties the batch, like flush.
     */
    public void endBatch() {
        flush();
    }

    // ---- colour helpers

    public static int lerpColor(int a, int b, float t) {
        // t is clamped to 0..1 and each 8-bit channel is interpolated and rounded on its own. For
        // example lerpColor(0x000000, 0xFF8000, 0.5f) gives red round(127.5) = 128, green 64, blue
        // 0, that is 0x804000. Bits above the low 24 of either input are dropped.
        t = Math.clamp(t, 0f, 1f);
        int r = Math.round((a >> 16 & 255) + ((b >> 16 & 255) - (a >> 16 & 255)) * t);
        int g = Math.round((a >> 8 & 255) + ((b >> 8 & 255) - (a >> 8 & 255)) * t);
        int bl = Math.round((a & 255) + ((b & 255) - (a & 255)) * t);
        return r << 16 | g << 8 | bl;
    }

    /**
     * Same result as lerpColor; the five methods that follow pass their arguments on to it
     * unchanged as well.
     */
    public static int blend(int a, int b, float t) {
        return lerpColor(a, b, t);
    }

    public static int mix(int a, int b, float t) {
        return lerpColor(a, b, t);
    }

    public static int mixColor(int a, int b, float t) {
        return lerpColor(a, b, t);
    }

    public static int lerp(int a, int b, float t) {
        return lerpColor(a, b, t);
    }

    public static int blendColor(int a, int b, float t) {
        return lerpColor(a, b, t);
    }

    public static int ColorLerp(int a, int b, float t) {
        return lerpColor(a, b, t);
    }

    /** The colour with each channel multiplied by k (clamped to 255). */
    public static int scaleColor(int c, float k) {
        // Each channel is multiplied, rounded and capped at 255, so k above 1 brightens until
        // channels saturate: scaleColor(0x80C0FF, 1.5f) gives 192, 288 capped to 255, and 255,
        // that is 0xC0FFFF.
        return Math.min(255, Math.round((c >> 16 & 255) * k)) << 16 | Math.min(255, Math.round((c >> 8 & 255) * k)) << 8
                | Math.min(255, Math.round((c & 255) * k));
    }

    /**
     * Same as scaleColor, as is fade below.
     */
    public static int shade(int c, float k) {
        return scaleColor(c, k);
    }

    public static int fade(int c, float k) {
        return scaleColor(c, k);
    }

    /**
     * Keeps 60% of each channel.
     */
    public static int darken(int c) {
        return scaleColor(c, 0.6f);
    }

    /** Darker and a little more saturated: the colour times itself, toward its own hue. */
    public static int deepen(int c) {
        // Split into channels 0..255 for the integer arithmetic below.
        int r = c >> 16 & 255, g = c >> 8 & 255, b = c & 255;
        // Squaring then dividing by 255 in integer math keeps each channel in 0..255 and darks
        // fall faster than lights. A channel of 200 becomes 200 * 200 / 255 = 156.
        int squared = (r * r / 255) << 16 | (g * g / 255) << 8 | b * b / 255;
        // Both colours keep 70%, and the result moves a quarter of the way toward the squared one.
        // For a channel of 200: 140 and round(109.2) = 109 blend to round(140 - 31 * 0.25) = 132.
        return lerpColor(scaleColor(c, 0.7f), scaleColor(squared, 0.7f), 0.25f);
    }

    /** Relative luminance 0..1 (Rec. 709 weights on the 0..255 channels). */
    public static float luminance(int c) {
        // The weights sum to 1, so white gives 1 and black 0. They are applied to the stored
        // channel values as they are, without converting them to linear light.
        return (0.2126f * (c >> 16 & 255) + 0.7152f * (c >> 8 & 255) + 0.0722f * (c & 255)) / 255f;
    }

    // ---- primitives

    private void vertex(float x, float y, float u, float v, int color, float alpha) {
        // Grows before writing so the index below is always in range. Doubling keeps the copies
        // few: a batch of n vertices costs at most log2(n / 4096) of them.
        if ((count + 1) * FLOATS > verts.length) verts = java.util.Arrays.copyOf(verts, verts.length * 2);
        int i = count++ * FLOATS;
        verts[i] = x;
        // offsetY is added here, once per vertex, so composite and flush work on final pixel
        // positions.
        verts[i + 1] = y + offsetY;
        // A u below -0.5 marks an untextured vertex: the fragment shader then uses white instead
        // of sampling, and triangle() passes -1 for this.
        verts[i + 2] = u;
        verts[i + 3] = v;
        verts[i + 4] = (color >> 16 & 255) / 255f;
        verts[i + 5] = (color >> 8 & 255) / 255f;
        verts[i + 6] = (color & 255) / 255f;
        // The per-draw alpha is clamped before the layer alpha multiplies it, so an alpha above 1
        // cannot outshine a fading layer.
        verts[i + 7] = Math.clamp(alpha, 0f, 1f) * layerAlpha;
    }

    /** Opens a new draw segment when the texture or the clip changed since the last one. */
    private void use(int texture) {
        // clip and hole are replaced, never changed in place, so comparing references suffices.
        Segment last = segments.isEmpty() ? null : segments.get(segments.size() - 1);
        // Reuses the open segment when texture, clip and hole all match; otherwise a new segment
        // starts at the current count. Every shape calls this before its first vertex() so the
        // whole shape falls in the new segment.
        if (last != null && last.texture == texture && last.clip == clip && last.hole == hole) return;
        segments.add(new Segment(count, texture, clip, hole));
    }

    private void triangle(float x1, float y1, int c1, float a1, float x2, float y2, int c2, float a2, float x3, float y3, int c3, float a3) {
        // -1 selects the glyph atlas in flush. Untextured shapes use the same value as text, and
        // their u of -1 skips sampling, so shapes and text interleave without opening new
        // segments.
        use(-1);
        vertex(x1, y1, -1, -1, c1, a1);
        vertex(x2, y2, -1, -1, c2, a2);
        vertex(x3, y3, -1, -1, c3, a3);
    }

    private void quad(float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3, int c0, float a0, int c1, float a1, int c2, float a2, int c3, float a3) {
        // Split along the 0-2 diagonal. The four corners must be given in order around the
        // outline, otherwise the two triangles cross instead of tiling the quad.
        triangle(x0, y0, c0, a0, x1, y1, c1, a1, x2, y2, c2, a2);
        triangle(x0, y0, c0, a0, x2, y2, c2, a2, x3, y3, c3, a3);
    }

    /** A rectangle with one colour per corner: top left, top right, bottom right, bottom left (or left/right pairs when horizontal). */
    private void corners(float x, float y, float w, float h, int c0, float a0, int c1, float a1, int c2, float a2, int c3, float a3) {
        quad(x, y, x + w, y, x + w, y + h, x, y + h, c0, a0, c1, a1, c2, a2, c3, a3);
    }

    private void gradient(float x, float y, float w, float h, int c1, float a1, int c2, float a2, boolean horizontal) {
        // Horizontal: both left corners get (c1, a1) and both right corners (c2, a2). Vertical:
        // top corners get c1 and bottom corners c2.
        if (horizontal) corners(x, y, w, h, c1, a1, c2, a2, c2, a2, c1, a1);
        else corners(x, y, w, h, c1, a1, c1, a1, c2, a2, c2, a2);
    }

    private static int segmentsFor(float r) {
        // Slices for a full turn of radius r: 8 plus 0.8 per pixel, clamped to 8..96. A radius of
        // 10 gets 16, a radius of 50 gets 48, and any radius of 110 or more gets 96.
        return Math.clamp((int) (r * 0.8f) + 8, 8, 96);
    }

    /** Filled ellipse sector from a0 to a1 (radians, y down): centre colour ci/ai, rim colour co/ao. */
    private void fan(float cx, float cy, float rx, float ry, float a0, float a1, int ci, float ai, int co, float ao) {
        // The full-turn count scales with the arc's share of a turn, plus one, and at least 3. A
        // full circle of radius 50 gets 48 + 1 = 49 slices; a quarter arc of it gets 12 + 1 = 13.
        int n = Math.max(3, (int) (segmentsFor(Math.max(rx, ry)) * Math.abs(a1 - a0) / (2 * Math.PI)) + 1);
        // Each slice is a triangle from the centre to the previous and the next rim point. With y
        // down, increasing angles run clockwise on screen.
        float px = cx + (float) Math.cos(a0) * rx, py = cy + (float) Math.sin(a0) * ry;
        for (int i = 1; i <= n; i++) {
            float a = a0 + (a1 - a0) * i / n;
            float qx = cx + (float) Math.cos(a) * rx, qy = cy + (float) Math.sin(a) * ry;
            triangle(cx, cy, ci, ai, px, py, co, ao, qx, qy, co, ao);
            px = qx;
            py = qy;
        }
    }

    /** A band of the given thickness centred on radius r, from a0 to a1. */
    private void band(float cx, float cy, float r, float thickness, float a0, float a1, int color, float alpha) {
        // The inner radius stops at 0, so a band thicker than twice its radius fills out to a
        // solid sector.
        float ri = Math.max(0, r - thickness / 2), ro = r + thickness / 2;
        // The slice count follows the outer radius, the longer edge, so the outer rim stays
        // smooth.
        int n = Math.max(3, (int) (segmentsFor(ro) * Math.abs(a1 - a0) / (2 * Math.PI)) + 1);
        for (int i = 0; i < n; i++) {
            // s and e are the start and end angles of slice i; each slice is one quad between the
            // inner and outer radius.
            float s = a0 + (a1 - a0) * i / n, e = a0 + (a1 - a0) * (i + 1) / n;
            float cs = (float) Math.cos(s), ss = (float) Math.sin(s), ce = (float) Math.cos(e), se = (float) Math.sin(e);
            quad(cx + cs * ri, cy + ss * ri, cx + cs * ro, cy + ss * ro, cx + ce * ro, cy + se * ro, cx + ce * ri, cy + se * ri,
                    color, alpha, color, alpha, color, alpha, color, alpha);
        }
    }

    private void segment(float x1, float y1, float x2, float y2, float thickness, int c1, float a1, int c2, float a2) {
        float dx = x2 - x1, dy = y2 - y1, len = (float) Math.sqrt(dx * dx + dy * dy);
        // A zero-length segment has no direction, so nothing is drawn rather than dividing by
        // zero.
        if (len < 1e-5f) return;
        // (nx, ny) is the unit normal (-dy, dx) scaled to half the thickness; moving both ends by
        // plus and minus it gives the four corners of the stroke.
        float nx = -dy / len * thickness / 2, ny = dx / len * thickness / 2;
        // Corner colours follow the ends: c1 at both corners around (x1, y1), c2 around (x2, y2).
        quad(x1 + nx, y1 + ny, x2 + nx, y2 + ny, x2 - nx, y2 - ny, x1 - nx, y1 - ny, c1, a1, c2, a2, c2, a2, c1, a1);
    }

    /** Outline points of a rounded rectangle, clockwise from the top left corner. */
    private static float[] roundOutline(float x, float y, float w, float h, float r, int n) {
        // The radius is clamped to 0..half the shorter side so the arcs of opposite corners never
        // overlap.
        r = Math.max(0, Math.min(r, Math.min(w, h) / 2));
        // n points for each of the four corners, two floats per point.
        float[] out = new float[4 * n * 2];
        // Corner centres with their start angles: the top left starts at pi (pointing left) and
        // sweeps to 1.5 pi (pointing up), and the others follow around, each sweeping a quarter
        // turn clockwise on screen.
        float[][] corners = {{x + r, y + r, (float) Math.PI}, {x + w - r, y + r, (float) (Math.PI * 1.5)},
                {x + w - r, y + h - r, 0f}, {x + r, y + h - r, (float) (Math.PI * 0.5)}};
        int k = 0;
        for (float[] c : corners) {
            for (int i = 0; i < n; i++) {
                // With n above 1 the points run from the start to the end of the quarter turn.
                // With n == 1, which cornerSteps returns for radii below half a pixel, the single
                // point lies a quarter of the way into the quarter turn, within half a pixel of
                // the corner.
                double a = c[2] + (n == 1 ? 0.25 : i / (double) (n - 1)) * Math.PI / 2;
                out[k++] = c[0] + (float) Math.cos(a) * r;
                out[k++] = c[1] + (float) Math.sin(a) * r;
            }
        }
        return out;
    }

    private static int cornerSteps(float r) {
        // Points per corner: 1 below half a pixel, otherwise r / 2 + 3 clamped to 3..16. A radius
        // of 6 gets 6 points, a radius of 40 gets 16.
        return r < 0.5f ? 1 : Math.clamp((int) r / 2 + 3, 3, 16);
    }

    /** Rounded rectangle filled with a vertical gradient from (top, topAlpha) to (bottom, bottomAlpha). */
    private void roundRect(float x, float y, float w, float h, float r, int top, float topAlpha, int bottom, float bottomAlpha) {
        // Empty or negative sizes draw nothing, which also keeps the division by h below away from
        // zero.
        if (w <= 0 || h <= 0) return;
        float[] p = roundOutline(x, y, w, h, r, cornerSteps(r));
        float cx = x + w / 2, cy = y + h / 2;
        // The fan's centre sits at y + h / 2, so it takes the midpoint colour and alpha, the value
        // the vertical gradient has there.
        int cc = lerpColor(top, bottom, 0.5f);
        float ca = (topAlpha + bottomAlpha) / 2;
        for (int i = 0; i < p.length; i += 2) {
            // j wraps to 0 so the last triangle closes the outline back at its first point.
            int j = (i + 2) % p.length;
            // Each rim point's colour and alpha follow its own height, so the fan reproduces a
            // vertical gradient. With h = 40, a point 10 pixels below y gets t = 0.25.
            float t0 = (p[i + 1] - y) / h, t1 = (p[j + 1] - y) / h;
            triangle(cx, cy, cc, ca, p[i], p[i + 1], lerpColor(top, bottom, t0), topAlpha + (bottomAlpha - topAlpha) * t0,
                    p[j], p[j + 1], lerpColor(top, bottom, t1), topAlpha + (bottomAlpha - topAlpha) * t1);
        }
    }

    private void roundStroke(float x, float y, float w, float h, float r, float thickness, int color, float alpha) {
        // The stroke is centred on the outline: the outer outline grows and the inner one shrinks
        // by half the thickness on every side.
        float t = thickness / 2;
        // Both outlines use the same point count, so point i of one pairs with point i of the
        // other.
        int n = cornerSteps(r + t);
        float[] o = roundOutline(x - t, y - t, w + thickness, h + thickness, r + t, n);
        // The inner radius stops at 0; roundOutline clamps it again to fit the smaller box.
        float[] in = roundOutline(x + t, y + t, w - thickness, h - thickness, Math.max(0, r - t), n);
        for (int i = 0; i < o.length; i += 2) {
            int j = (i + 2) % o.length;
            // One quad between consecutive outer and inner points; together they go once around
            // the outline.
            quad(o[i], o[i + 1], o[j], o[j + 1], in[j], in[j + 1], in[i], in[i + 1], color, alpha, color, alpha, color, alpha, color, alpha);
        }
    }

    /** A soft shadow under a rounded box: a few widening translucent layers offset downward. */
    private void softShadow(float x, float y, float w, float h, float r, float size, float alpha) {
        // Three layers from widest to narrowest, each at 12% of alpha. Where all three overlap,
        // normal blending stacks them to about 1 - 0.88^3, roughly 32%, fading outward where fewer
        // overlap.
        for (int i = 3; i >= 1; i--) {
            // With size 6 the layers grow by 6, 4 and 2 pixels.
            float grow = size * i / 3;
            // Each layer grows by grow / 2 on every side and moves down by 0.6 size, so the shadow
            // shows mostly below the box.
            roundRect(x - grow / 2, y - grow / 2 + size * 0.6f, w + grow, h + grow, r + grow / 2, SHADOW, alpha * 0.12f, SHADOW, alpha * 0.12f);
        }
    }

    private static float defaultRadius(float w, float h) {
        // Corners at 20% of the shorter side: a 100 by 40 box gets a radius of 8.
        return Math.min(w, h) * 0.2f;
    }

    // ---- rectangles

    public void fillRect(float x, float y, float w, float h, int color, float alpha) {
        // A plain rectangle: the same colour and alpha at all four corners, two triangles.
        corners(x, y, w, h, color, alpha, color, alpha, color, alpha, color, alpha);
    }

    /** A dark translucent plate. */
    public void fillRect(float x, float y, float w, float h, float alpha) {
        // The track colour at 55% of alpha.
        fillRect(x, y, w, h, TRACK, 0.55f * alpha);
    }

    public void fillRect(float x, float y, float w, float h) {
        fillRect(x, y, w, h, 1f);
    }

    /**
     * Rounded, with defaultRadius as the corner radius.
     */
    public void fillRect(float x, float y, float w, float h, int color, float alpha, int corners) {
        fillRoundRect(x, y, w, h, color, alpha, corners);
    }

    public void rect(float x, float y, float w, float h, int color, float alpha) {
        fillRect(x, y, w, h, color, alpha);
    }

    public void a(float x, float y, float w, float h, int color, float alpha) {
        fillRect(x, y, w, h, color, alpha);
    }

    public void fill(float x, float y, float w, float h, int color, float alpha) {
        fillRect(x, y, w, h, color, alpha);
    }

    public void fillRectColor(float x, float y, float w, float h, int color, float alpha) {
        fillRect(x, y, w, h, color, alpha);
    }

    public void fillRectAlpha(float x, float y, float w, float h, float alpha) {
        // The shadow colour at half of alpha.
        fillRect(x, y, w, h, SHADOW, 0.5f * alpha);
    }

    public void fillBox(float x, float y, float w, float h, float alpha) {
        // A rounded fill with a square 1-pixel stroke around it.
        fillRoundRect(x, y, w, h, PAPER_LOW, alpha, 4);
        strokeRect(x, y, w, h, 1f, GOLD, alpha);
    }

    public void dimRect(float x, float y, float w, float h, float alpha) {
        fillRect(x, y, w, h, SHADOW, 0.45f * alpha);
    }

    public void drawShade(float x, float y, float w, float h, float alpha) {
        fillRect(x, y, w, h, SHADOW, 0.35f * alpha);
    }

    public void fillBar(float x, float y, float w, float h, int color, float alpha) {
        fillRect(x, y, w, h, color, alpha);
    }

    /** A dark track behind a bar. */
    public void fillBar(float x, float y, float w, float h, float alpha) {
        // The track colour at 70% of alpha.
        fillRect(x, y, w, h, TRACK, 0.7f * alpha);
    }

    public void fillBar(float x, float y, float w, float h, int color, float alpha, int corners) {
        fillRoundRect(x, y, w, h, color, alpha, corners);
    }

    public void drawBar(float x, float y, float w, float h, int color, float alpha, int corners) {
        fillRoundRect(x, y, w, h, color, alpha, corners);
    }

    /** A horizontal bar fading from (c1, a1) on the left to (c2, a2) on the right. */
    public void drawBar(float x, float y, float w, float h, int c1, float a1, int c2, float a2) {
        // Same as fillGradientH.
        gradient(x, y, w, h, c1, a1, c2, a2, true);
    }

    public void drawBarFrame(float x, float y, float w, float h, float alpha) {
        // Track fill at 55% and a 1-pixel trim stroke at 80%, both scaled by alpha.
        fillRect(x, y, w, h, TRACK, 0.55f * alpha);
        strokeRect(x, y, w, h, 1f, GOLD, 0.8f * alpha);
    }

    public void strokeRect(float x, float y, float w, float h, float thickness, int color, float alpha) {
        // Top and bottom bars span the full width; the side bars are shortened by two thicknesses
        // so the corners are not covered twice, which would double their alpha.
        fillRect(x, y, w, thickness, color, alpha);
        fillRect(x, y + h - thickness, w, thickness, color, alpha);
        fillRect(x, y + thickness, thickness, h - 2 * thickness, color, alpha);
        fillRect(x + w - thickness, y + thickness, thickness, h - 2 * thickness, color, alpha);
    }

    public void strokeRect(float x, float y, float w, float h) {
        // A 1-pixel stroke in the trim colour at full alpha.
        strokeRect(x, y, w, h, 1f, GOLD, 1f);
    }

    public void drawOutline(float x, float y, float w, float h, float thickness, int color, float alpha) {
        strokeRect(x, y, w, h, thickness, color, alpha);
    }

    public void outlineRect(float x, float y, float w, float h, float thickness, int color, float alpha) {
        strokeRect(x, y, w, h, thickness, color, alpha);
    }

    public void rectOutline(float x, float y, float w, float h, float thickness, int color, float alpha) {
        strokeRect(x, y, w, h, thickness, color, alpha);
    }

    public void drawBorder(float x, float y, float w, float h) {
        // A 1.5-pixel stroke in the edge colour at 85%.
        strokeRect(x, y, w, h, 1.5f, EDGE, 0.85f);
    }

    public void drawRect(float x, float y, float w, float h, float alpha) {
        strokeRect(x, y, w, h, 2f, GOLD, alpha);
    }

    public void drawFrame(float x, float y, float w, float h, float alpha) {
        // Two square frames: a 2-pixel outer edge and a 1-pixel inner trim inset by 3 pixels.
        strokeRect(x, y, w, h, 2f, EDGE, 0.85f * alpha);
        strokeRect(x + 3, y + 3, w - 6, h - 6, 1f, GOLD, 0.6f * alpha);
    }

    public void drawFrame(float x, float y, float w, float h) {
        drawFrame(x, y, w, h, 1f);
    }

    /** A filled rounded frame: fill colour and alpha, corner segments, border thickness in the edge colour. */
    public void drawFrame(float x, float y, float w, float h, int color, float alpha, int corners, float border) {
        // The corner radius is twice the border width. The stroke is centred on the box's edge, so
        // half of the border lies outside the fill.
        fillRoundRect(x, y, w, h, color, alpha, corners, border * 2);
        roundStroke(x, y, w, h, border * 2, border, EDGE, alpha);
    }

    /** A spinner: an arc of radius r and thickness from a0 to a1. */
    public void drawFrame(float cx, float cy, float r, float thickness, float a0, float a1, int color, float alpha) {
        // Shares its name with the frames but takes a centre, radius and angles; overloads are
        // told apart only by their parameter lists.
        band(cx, cy, r, thickness, a0, a1, color, alpha);
    }

    public void drawBorderedRect(float x, float y, float w, float h, int color, float alpha, int corners, float border) {
        drawFrame(x, y, w, h, color, alpha, corners, border);
    }

    public void drawBadge(float x, float y, float w, float h, int color, float alpha, int corners, float border) {
        drawFrame(x, y, w, h, color, alpha, corners, border);
    }

    public void drawBevel(float x, float y, float w, float h) {
        // A vertical gradient from white at 12% to the shadow colour at 18%, under a 1-pixel trim
        // stroke at 70%.
        gradient(x, y, w, h, 0xFFFFFF, 0.12f, SHADOW, 0.18f, false);
        strokeRect(x, y, w, h, 1f, GOLD, 0.7f);
    }

    public void drawCellBase(float x, float y, float w, float h) {
        // A paper gradient with the default radius, then a 1.5-pixel edge stroke along the same
        // outline.
        roundRect(x, y, w, h, defaultRadius(w, h), PAPER, 0.95f, PAPER_LOW, 0.95f);
        roundStroke(x, y, w, h, defaultRadius(w, h), 1.5f, EDGE, 0.8f);
    }

    public void drawInset(float x, float y, float w, float h, float alpha) {
        // A radius of h / 2 gives fully round ends; the shadow colour fades from 35% at the top to
        // 15% at the bottom.
        roundRect(x, y, w, h, h / 2, SHADOW, 0.35f * alpha, SHADOW, 0.15f * alpha);
    }

    public void drawTexture(float x, float y, float w, float h) {
        roundRect(x, y, w, h, defaultRadius(w, h), PAPER, 1f, PAPER_LOW, 1f);
    }

    public void drawActiveTexture(float x, float y, float w, float h) {
        // Same shape as drawTexture, with its own fixed pair of gradient colours.
        roundRect(x, y, w, h, defaultRadius(w, h), 0x4A88C4, 1f, 0x2A5D8F, 1f);
    }

    public void drawShadow(float x, float y, float w, float h, float r, float size, float alpha) {
        softShadow(x, y, w, h, r, size, alpha);
    }

    public void drawShadow(float x, float y, float w, float h) {
        // A radius of 4 and a depth of 6 pixels at full alpha.
        softShadow(x, y, w, h, 4, 6, 1f);
    }

    public void dropShadow(float x, float y, float w, float h, float r, float size, float alpha) {
        softShadow(x, y, w, h, r, size, alpha);
    }

    public void drawPanelShadow(float x, float y, float w, float h, float r, float size, float alpha) {
        softShadow(x, y, w, h, r, size, alpha);
    }

    public void drawShadowRect(float x, float y, float w, float h, float r, float size, float alpha) {
        softShadow(x, y, w, h, r, size, alpha);
    }

    // ---- panels

    /** The parchment panel of the menus: soft shadow, paper gradient and a gold edge. */
    public void drawPanel(float x, float y, float w, float h, float alpha) {
        // The shadow is queued first so the paper covers it; the batch draws in the order shapes
        // were added.
        softShadow(x, y, w, h, 6, 6, alpha);
        roundRect(x, y, w, h, 6, PAPER, 0.97f * alpha, PAPER_LOW, 0.97f * alpha);
        roundStroke(x, y, w, h, 6, 2f, EDGE, 0.85f * alpha);
    }

    public void drawPanel(float x, float y, float w, float h, float r, int top, int bottom, float alpha, int corners) {
        // Only the fill, with the caller's radius and gradient; no shadow or edge is drawn.
        roundRect(x, y, w, h, r, top, alpha, bottom, alpha);
    }

    public void drawPanel(float x, float y, float w, float h, int color, float alpha, int corners, float border) {
        drawFrame(x, y, w, h, color, alpha, corners, border);
    }

    public void fillPanel(float x, float y, float w, float h, float alpha) {
        drawPanel(x, y, w, h, alpha);
    }

    public void fillPanel(float x, float y, float w, float h, int top, float topAlpha, int bottom, float bottomAlpha) {
        // A square-cornered vertical gradient.
        gradient(x, y, w, h, top, topAlpha, bottom, bottomAlpha, false);
    }

    public void drawBackdrop(float x, float y, float w, float h, float alpha) {
        drawPanel(x, y, w, h, alpha);
    }

    public void drawCard(float x, float y, float w, float h, float alpha) {
        drawPanel(x, y, w, h, alpha);
    }

    public void drawPlate(float x, float y, float w, float h, float alpha) {
        drawPanel(x, y, w, h, alpha);
    }

    public void drawPanelBackground(float x, float y, float w, float h, float alpha) {
        drawPanel(x, y, w, h, alpha);
    }

    public void drawGradientPanel(float x, float y, float w, float h, float r, int top, int bottom, float alpha, int corners) {
        roundRect(x, y, w, h, r, top, alpha, bottom, alpha);
    }

    public void drawBevelRect(float x, float y, float w, float h, float r, int face, int edge, float alpha, int corners) {
        // The face fades downward to the colour halfway between face and edge, and a 1.5-pixel
        // stroke in the edge colour follows the same outline.
        roundRect(x, y, w, h, r, face, alpha, lerpColor(face, edge, 0.5f), alpha);
        roundStroke(x, y, w, h, r, 1.5f, edge, alpha);
    }

    // ---- rounded rectangles

    public void fillRoundRect(float x, float y, float w, float h, int color, float alpha, int corners, float r) {
        // A solid rounded fill with the caller's radius.
        roundRect(x, y, w, h, r, color, alpha, color, alpha);
    }

    public void fillRoundRect(float x, float y, float w, float h, int color, float alpha, int corners) {
        // A solid rounded fill with defaultRadius.
        roundRect(x, y, w, h, defaultRadius(w, h), color, alpha, color, alpha);
    }

    public void fillRounded(float x, float y, float w, float h, int color, float alpha, int corners, float r) {
        fillRoundRect(x, y, w, h, color, alpha, corners, r);
    }

    /** A dark rounded track. */
    public void fillRoundRect(float x, float y, float w, float h, float alpha) {
        // A radius of h / 2 gives fully round ends; the track colour at 70%.
        roundRect(x, y, w, h, h / 2, TRACK, 0.7f * alpha, TRACK, 0.7f * alpha);
    }

    /** The soft shadow of a rounded card, size pixels deep. */
    public void fillRoundRect(float x, float y, float w, float h, float r, float size, float alpha) {
        // This overload draws only the shadow.
        softShadow(x, y, w, h, r, size, alpha);
    }

    public void fillRoundRect(float x, float y, float w, float h, float r, int top, int bottom, float alpha, int corners) {
        roundRect(x, y, w, h, r, top, alpha, bottom, alpha);
    }

    public void fillRoundRectSolid(float x, float y, float w, float h, float r, int color, float alpha) {
        roundRect(x, y, w, h, r, color, alpha, color, alpha);
    }

    public void fillRoundGradient(float x, float y, float w, float h, float r, int top, int bottom, float alpha, int corners) {
        roundRect(x, y, w, h, r, top, alpha, bottom, alpha);
    }

    public void fillGradientRoundRect(float x, float y, float w, float h, float r, int top, int bottom, float alpha, int corners) {
        roundRect(x, y, w, h, r, top, alpha, bottom, alpha);
    }

    public void gradientRoundRect(float x, float y, float w, float h, float r, int top, int bottom, float alpha, int corners) {
        roundRect(x, y, w, h, r, top, alpha, bottom, alpha);
    }

    public void fillRoundedGradient(float x, float y, float w, float h, float r, int top, int bottom, float alpha, int corners) {
        roundRect(x, y, w, h, r, top, alpha, bottom, alpha);
    }

    public void drawPill(float x, float y, float w, float h, int color, float alpha, int corners, float r) {
        fillRoundRect(x, y, w, h, color, alpha, corners, r);
    }

    public void fillBar(float x, float y, float w, float h, int color, float alpha, int corners, float r) {
        fillRoundRect(x, y, w, h, color, alpha, corners, r);
    }

    public void fillPill(float x, float y, float w, float h, int color, float alpha) {
        // A radius of h / 2 gives fully round ends.
        roundRect(x, y, w, h, h / 2, color, alpha, color, alpha);
    }

    public void drawRoundedBar(float x, float y, float w, float h, float r, float thickness, int color, float alpha) {
        roundStroke(x, y, w, h, r, thickness, color, alpha);
    }

    public void strokeRoundRect(float x, float y, float w, float h, float r, float thickness, int color, float alpha) {
        roundStroke(x, y, w, h, r, thickness, color, alpha);
    }

    public void strokeRoundRect(float x, float y, float w, float h, float r, float thickness, float alpha) {
        roundStroke(x, y, w, h, r, thickness, GOLD, alpha);
    }

    public void strokeRounded(float x, float y, float w, float h, float r, float thickness, int color, float alpha) {
        roundStroke(x, y, w, h, r, thickness, color, alpha);
    }

    public void roundRectOutline(float x, float y, float w, float h, float r, float thickness, int color, float alpha) {
        roundStroke(x, y, w, h, r, thickness, color, alpha);
    }

    public void drawRoundRectOutline(float x, float y, float w, float h, float r, float thickness, int color, float alpha) {
        roundStroke(x, y, w, h, r, thickness, color, alpha);
    }

    /** An outline with a soft glow around it. */
    public void drawRoundRectGlow(float x, float y, float w, float h, float r, float thickness, int color, float alpha) {
        // A wide faint stroke (three times the thickness at 20% alpha) first, then the normal
        // stroke on top of it.
        roundStroke(x, y, w, h, r, thickness * 3, color, alpha * 0.2f);
        roundStroke(x, y, w, h, r, thickness, color, alpha);
    }

    // ---- gradients

    /** Vertical gradient from (c1, a1) at the top to (c2, a2) at the bottom. */
    public void fillGradient(float x, float y, float w, float h, int c1, float a1, int c2, float a2) {
        gradient(x, y, w, h, c1, a1, c2, a2, false);
    }

    public void fillGradientV(float x, float y, float w, float h, int c1, float a1, int c2, float a2) {
        gradient(x, y, w, h, c1, a1, c2, a2, false);
    }

    public void fillGradientVertical(float x, float y, float w, float h, int c1, float a1, int c2, float a2) {
        gradient(x, y, w, h, c1, a1, c2, a2, false);
    }

    public void fillGradientRect(float x, float y, float w, float h, int c1, float a1, int c2, float a2) {
        gradient(x, y, w, h, c1, a1, c2, a2, false);
    }

    public void fillRectGradient(float x, float y, float w, float h, int c1, float a1, int c2, float a2) {
        gradient(x, y, w, h, c1, a1, c2, a2, false);
    }

    public void gradientRect(float x, float y, float w, float h, int c1, float a1, int c2, float a2) {
        gradient(x, y, w, h, c1, a1, c2, a2, false);
    }

    /** Horizontal gradient from (c1, a1) on the left to (c2, a2) on the right. */
    public void fillGradientH(float x, float y, float w, float h, int c1, float a1, int c2, float a2) {
        gradient(x, y, w, h, c1, a1, c2, a2, true);
    }

    public void fillGradientHorizontal(float x, float y, float w, float h, int c1, float a1, int c2, float a2) {
        gradient(x, y, w, h, c1, a1, c2, a2, true);
    }

    public void fillGradientSide(float x, float y, float w, float h, int c1, float a1, int c2, float a2) {
        gradient(x, y, w, h, c1, a1, c2, a2, true);
    }

    public void gradientRight(float x, float y, float w, float h, int c1, float a1, int c2, float a2) {
        gradient(x, y, w, h, c1, a1, c2, a2, true);
    }

    public void drawGradientRect(float x, float y, float w, float h, int c1, float a1, int c2, float a2) {
        gradient(x, y, w, h, c1, a1, c2, a2, true);
    }

    public void fillGradientBar(float x, float y, float w, float h, int c1, float a1, int c2, float a2) {
        gradient(x, y, w, h, c1, a1, c2, a2, true);
    }

    public void drawHighlight(float x, float y, float w, float h, int c1, float a1, int c2, float a2) {
        gradient(x, y, w, h, c1, a1, c2, a2, true);
    }

    public void drawGlowBar(float x, float y, float w, float h, int c1, float a1, int c2, float a2) {
        // The glow is three times as tall, starting h above the bar so the bar sits in its middle,
        // at a quarter of the alpha; the bar itself is drawn over it.
        gradient(x, y - h, w, h * 3, c1, a1 * 0.25f, c2, a2 * 0.25f, true);
        gradient(x, y, w, h, c1, a1, c2, a2, true);
    }

    public void drawSpark(float x, float y, float w, float h, int c1, float a1, int c2, float a2) {
        drawGlowBar(x, y, w, h, c1, a1, c2, a2);
    }

    // ---- lines and polygons

    public void drawLine(float x1, float y1, float x2, float y2, float thickness, int color, float alpha) {
        segment(x1, y1, x2, y2, thickness, color, alpha, color, alpha);
    }

    public void line(float x1, float y1, float x2, float y2, float thickness, int color, float alpha) {
        drawLine(x1, y1, x2, y2, thickness, color, alpha);
    }

    public void strokeLine(float x1, float y1, float x2, float y2, float thickness, int color, float alpha) {
        drawLine(x1, y1, x2, y2, thickness, color, alpha);
    }

    public void drawSegment(float x1, float y1, float x2, float y2, float thickness, int color, float alpha) {
        drawLine(x1, y1, x2, y2, thickness, color, alpha);
    }

    public void stroke(float x1, float y1, float x2, float y2, float thickness, int color, float alpha) {
        drawLine(x1, y1, x2, y2, thickness, color, alpha);
    }

    /** A ray from (x1, y1) widening to width at (x2, y2) and fading out along it. */
    public void drawRay(float x1, float y1, float x2, float y2, float width, int color, float alpha) {
        // The length is kept above 1e-5 so a zero-length ray does not divide by zero.
        float dx = x2 - x1, dy = y2 - y1, len = (float) Math.max(1e-5, Math.sqrt(dx * dx + dy * dy));
        float nx = -dy / len * width / 2, ny = dx / len * width / 2;
        // The apex at (x1, y1) has the full alpha and both base corners have 0, so interpolation
        // fades the ray toward its wide end.
        triangle(x1, y1, color, alpha, x2 + nx, y2 + ny, color, 0f, x2 - nx, y2 - ny, color, 0f);
    }

    /** A thin light beam: a bright core line with a wide faint halo, fading at both ends. */
    public void drawBeam(float cx, float cy, float halfLength, float thickness, int color, float alpha) {
        // Two halves of a wide halo (four times the thickness, 30% alpha), then two halves of the
        // core; each half is brightest at cx and transparent at its outer end.
        gradient(cx - halfLength, cy - thickness * 2, halfLength, thickness * 4, color, 0f, color, alpha * 0.3f, true);
        gradient(cx, cy - thickness * 2, halfLength, thickness * 4, color, alpha * 0.3f, color, 0f, true);
        gradient(cx - halfLength, cy - thickness / 2, halfLength, thickness, color, 0f, color, alpha, true);
        gradient(cx, cy - thickness / 2, halfLength, thickness, color, alpha, color, 0f, true);
    }

    /** A thin rule fading out at both ends. */
    public void drawRule(float x, float y, float w, float thickness, int color, float alpha) {
        // Two halves meeting in the middle: transparent at both ends, full alpha at x + w / 2.
        gradient(x, y, w / 2, thickness, color, 0f, color, alpha, true);
        gradient(x + w / 2, y, w / 2, thickness, color, alpha, color, 0f, true);
    }

    public void drawRule(float x, float y, float w, float thickness, float alpha) {
        // In the trim colour, as are the two methods below.
        drawRule(x, y, w, thickness, GOLD, alpha);
    }

    public void drawDivider(float x, float y, float w, float thickness, float alpha) {
        drawRule(x, y, w, thickness, GOLD, alpha);
    }

    public void drawSeparator(float x, float y, float w, float thickness, float alpha) {
        drawRule(x, y, w, thickness, GOLD, alpha);
    }

    public void fillTriangle(float x1, float y1, float x2, float y2, float x3, float y3, int color, float alpha) {
        // All three corners share one colour and alpha.
        triangle(x1, y1, color, alpha, x2, y2, color, alpha, x3, y3, color, alpha);
    }

    public void triangle(float x1, float y1, float x2, float y2, float x3, float y3, int color, float alpha) {
        fillTriangle(x1, y1, x2, y2, x3, y3, color, alpha);
    }

    public void drawTriangle(float x1, float y1, float x2, float y2, float x3, float y3, int color, float alpha) {
        fillTriangle(x1, y1, x2, y2, x3, y3, color, alpha);
    }

    public void fill(float x1, float y1, float x2, float y2, float x3, float y3, int color, float alpha) {
        fillTriangle(x1, y1, x2, y2, x3, y3, color, alpha);
    }

    public void quad(float x1, float y1, float x2, float y2, float x3, float y3, int color, float alpha) {
        // With three points this overload fills a single triangle.
        fillTriangle(x1, y1, x2, y2, x3, y3, color, alpha);
    }

    public void fillQuad(float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3, int color, float alpha) {
        // Corners in order around the outline, as the private quad expects.
        quad(x0, y0, x1, y1, x2, y2, x3, y3, color, alpha, color, alpha, color, alpha, color, alpha);
    }

    /**
     * Shares its name with the private quad; the parameter count picks the overload.
     */
    public void quad(float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3, int color, float alpha) {
        fillQuad(x0, y0, x1, y1, x2, y2, x3, y3, color, alpha);
    }

    public void drawPolygon(float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3, int color, float alpha) {
        fillQuad(x0, y0, x1, y1, x2, y2, x3, y3, color, alpha);
    }

    public void stroke(float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3, int color, float alpha) {
        fillQuad(x0, y0, x1, y1, x2, y2, x3, y3, color, alpha);
    }

    // ---- circles, rings and arcs

    public void fillCircle(float cx, float cy, float r, int color, float alpha) {
        // A full-turn fan with the same colour at centre and rim.
        fan(cx, cy, r, r, 0f, (float) (Math.PI * 2), color, alpha, color, alpha);
    }

    public void circle(float cx, float cy, float r, int color, float alpha) {
        fillCircle(cx, cy, r, color, alpha);
    }

    public void drawCircle(float cx, float cy, float r, int color, float alpha) {
        fillCircle(cx, cy, r, color, alpha);
    }

    public void fill(float cx, float cy, float r, int color, float alpha) {
        fillCircle(cx, cy, r, color, alpha);
    }

    public void drawDot(float cx, float cy, float r, int color, float alpha) {
        fillCircle(cx, cy, r, color, alpha);
    }

    public void fillDot(float cx, float cy, float r, int color, float alpha) {
        fillCircle(cx, cy, r, color, alpha);
    }

    public void fillDisc(float cx, float cy, float r, int color, float alpha) {
        fillCircle(cx, cy, r, color, alpha);
    }

    public void dot(float cx, float cy, float r, int color, float alpha) {
        fillCircle(cx, cy, r, color, alpha);
    }

    public void drawMarker(float cx, float cy, float r, int color, float alpha) {
        fillCircle(cx, cy, r, color, alpha);
    }

    /** A dot with a dark ring of the given thickness around it. */
    public void drawDot(float cx, float cy, float r, float thickness, int color, float alpha) {
        // The dot first, then a ring in the shadow colour at 60% centred on its rim, so half of
        // the ring covers the dot's edge.
        fillCircle(cx, cy, r, color, alpha);
        band(cx, cy, r, thickness, 0f, (float) (Math.PI * 2), SHADOW, alpha * 0.6f);
    }

    /** A disc fading from the colour at its centre to nothing at its rim. */
    public void softCircle(float cx, float cy, float r, int color, float alpha) {
        // The rim has alpha 0, so interpolation across each slice fades the disc outward.
        fan(cx, cy, r, r, 0f, (float) (Math.PI * 2), color, alpha, color, 0f);
    }

    public void fillSoftCircle(float cx, float cy, float r, int color, float alpha) {
        softCircle(cx, cy, r, color, alpha);
    }

    public void glowCircle(float cx, float cy, float r, int color, float alpha) {
        softCircle(cx, cy, r, color, alpha);
    }

    public void drawGlow(float cx, float cy, float r, int color, float alpha) {
        softCircle(cx, cy, r, color, alpha);
    }

    public void drawHalo(float cx, float cy, float r, int color, float alpha) {
        // A soft disc 1.6 times the radius at half alpha, under a solid disc of the radius.
        softCircle(cx, cy, r * 1.6f, color, alpha * 0.5f);
        fillCircle(cx, cy, r, color, alpha);
    }

    public void drawGlowDot(float cx, float cy, float r, int color, float alpha) {
        softCircle(cx, cy, r, color, alpha);
    }

    public void drawRing(float cx, float cy, float r, float thickness, int color, float alpha) {
        // A band over the full turn, centred on radius r.
        band(cx, cy, r, thickness, 0f, (float) (Math.PI * 2), color, alpha);
    }

    public void ring(float cx, float cy, float r, float thickness, int color, float alpha) {
        drawRing(cx, cy, r, thickness, color, alpha);
    }

    public void strokeCircle(float cx, float cy, float r, float thickness, int color, float alpha) {
        drawRing(cx, cy, r, thickness, color, alpha);
    }

    public void drawCircle(float cx, float cy, float r, float thickness, int color, float alpha) {
        drawRing(cx, cy, r, thickness, color, alpha);
    }

    public void stroke(float cx, float cy, float r, float thickness, int color, float alpha) {
        drawRing(cx, cy, r, thickness, color, alpha);
    }

    public void strokeCircle(float cx, float cy, float r, int color, float alpha) {
        // The thickness is 18% of the radius and at least 1 pixel.
        drawRing(cx, cy, r, Math.max(1f, r * 0.18f), color, alpha);
    }

    public void stroke(float cx, float cy, float r, int color, float alpha) {
        strokeCircle(cx, cy, r, color, alpha);
    }

    public void drawGlowRing(float cx, float cy, float r, float thickness, int color, float alpha) {
        // A ring three times as thick at 25% alpha under the normal ring.
        drawRing(cx, cy, r, thickness * 3, color, alpha * 0.25f);
        drawRing(cx, cy, r, thickness, color, alpha);
    }

    /** An arc band of radius r and thickness from angle a0 to a1 (radians, clockwise on screen). */
    public void drawArc(float cx, float cy, float r, float thickness, float a0, float a1, int color, float alpha) {
        band(cx, cy, r, thickness, a0, a1, color, alpha);
    }

    public void strokeArc(float cx, float cy, float r, float thickness, float a0, float a1, int color, float alpha) {
        band(cx, cy, r, thickness, a0, a1, color, alpha);
    }

    public void drawRingArc(float cx, float cy, float r, float thickness, float a0, float a1, int color, float alpha) {
        band(cx, cy, r, thickness, a0, a1, color, alpha);
    }

    public void stroke(float cx, float cy, float r, float thickness, float a0, float a1, int color, float alpha) {
        band(cx, cy, r, thickness, a0, a1, color, alpha);
    }

    /** A filled sector of the ellipse with radii rx and ry from a0 to a1. */
    public void fillArc(float cx, float cy, float rx, float ry, float a0, float a1, int color, float alpha) {
        // The same colour at centre and rim.
        fan(cx, cy, rx, ry, a0, a1, color, alpha, color, alpha);
    }

    public void arc(float cx, float cy, float rx, float ry, float a0, float a1, int color, float alpha) {
        fillArc(cx, cy, rx, ry, a0, a1, color, alpha);
    }

    // ---- icons

    /** Draws the icon sheet's region (u0, v0)-(u1, v1) tinted by color; a plain square while no sheet is uploaded. */
    public void drawIcon(float x, float y, float w, float h, float u0, float v0, float u1, float v1, int color, float alpha) {
        // Without an uploaded sheet the region becomes a square at 30% alpha, so icons still show
        // where they sit.
        if (iconTexture == 0) {
            fillRect(x, y, w, h, color, alpha * 0.3f);
            return;
        }
        // A segment bound to the icon sheet; the UVs must stay at or above -0.5 or the shader
        // treats the quad as untextured and draws it white.
        use(iconTexture);
        // Two triangles sharing the top-left and bottom-right corners, with explicit texture
        // coordinates for each corner.
        vertex(x, y, u0, v0, color, alpha);
        vertex(x + w, y, u1, v0, color, alpha);
        vertex(x + w, y + h, u1, v1, color, alpha);
        vertex(x, y, u0, v0, color, alpha);
        vertex(x + w, y + h, u1, v1, color, alpha);
        vertex(x, y + h, u0, v1, color, alpha);
    }

    // ---- text

    private static char[] buildCharset() {
        StringBuilder sb = new StringBuilder();
        // Printable ASCII first, which holds the '?' fallback.
        for (char c = 32; c < 127; c++) sb.append(c);
        // Then the Latin supplements, the Greek and Cyrillic runs, and twenty listed punctuation
        // and symbol characters.
        for (char c = 160; c < 384; c++) sb.append(c);
        for (char c = 0x391; c < 0x3CA; c++) sb.append(c);
        for (char c = 0x400; c < 0x460; c++) sb.append(c);
        sb.append("\u2013\u2014\u2018\u2019\u201C\u201D\u2022\u2026\u2190\u2191\u2192\u2193\u2212\u00D7\u2605\u2606\u25B2\u25BC\u25CF\u20AC");
        return sb.toString().toCharArray();
    }

    /** Lays the glyphs of both faces out in one atlas image; with no pixels wanted only the metrics are kept. */
    private static synchronized Glyphs[] faces(BufferedImage atlas) {
        // Cached metrics are reused only for measuring. A call with an atlas always lays out and
        // paints again, since the glyphs must be drawn into that image.
        if (faces != null && atlas == null) return faces;
        // Set only when unset, so font metrics work without a display.
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        // When only measuring, a 1 by 1 image supplies the Graphics2D for font metrics; nothing is
        // drawn into it.
        BufferedImage img = atlas != null ? atlas : new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        g.setColor(java.awt.Color.WHITE);
        Glyphs[] result = new Glyphs[2];
        // One layout cursor for both faces, starting 4 pixels from the corner; the bold face
        // continues on the rows below the regular one.
        int x = 4, y = 4;
        for (int face = 0; face < 2; face++) {
            // Both faces use the platform's generic sans-serif at BASE points.
            Font font = new Font(Font.SANS_SERIF, face == 1 ? Font.BOLD : Font.PLAIN, (int) BASE);
            g.setFont(font);
            FontMetrics fm = g.getFontMetrics();
            Glyphs glyphs = new Glyphs();
            glyphs.ascent = fm.getAscent();
            glyphs.lineHeight = fm.getAscent() + fm.getDescent();
            // Each row is the line height plus 4 pixels, so glyphs of neighbouring rows do not
            // touch.
            int cell = (int) glyphs.lineHeight + 4;
            for (char c : CHARS) {
                float advance = (float) font.getStringBounds(String.valueOf(c), g.getFontRenderContext()).getWidth();
                // The cell is the advance rounded up plus 4 pixels. The glyph is painted 2 pixels
                // in, leaving a 2-pixel margin on each side for antialiased edges.
                int w = (int) Math.ceil(advance) + 4;
                // A glyph that would pass the atlas edge starts a new row.
                if (x + w > ATLAS_SIZE) {
                    x = 4;
                    y += cell;
                }
                // Painted only when an atlas is given, with the baseline at the cell top plus the
                // ascent.
                if (atlas != null) g.drawString(String.valueOf(c), x + 2, y + fm.getAscent());
                // The texture rectangle is the cell's width by the line height from the cell top,
                // matching the quad text() builds.
                glyphs.glyphs.put(c, new float[]{advance, x / (float) ATLAS_SIZE, y / (float) ATLAS_SIZE,
                        (x + w) / (float) ATLAS_SIZE, (y + glyphs.lineHeight) / (float) ATLAS_SIZE, w});
                x += w;
            }
            // The next face starts on a fresh row.
            x = 4;
            y += cell;
            result[face] = glyphs;
        }
        g.dispose();
        // The atlas pass leaves behind the metrics that match the painted image.
        faces = result;
        return result;
    }

    private static float[] glyph(Glyphs glyphs, char c) {
        float[] gl = glyphs.glyphs.get(c);
        // Characters outside the charset are drawn and measured as '?'.
        return gl != null ? gl : glyphs.glyphs.get('?');
    }

    /** Width of text at size (pixels per em) in face weight (0 regular, otherwise bold), with tracking em of extra space between letters. */
    public float measureText(String text, float size, int weight, float tracking) {
        if (text == null || text.isEmpty()) return 0f;
        // Weight 0 picks the regular face; any other value picks bold.
        Glyphs glyphs = faces(null)[weight == 0 ? 0 : 1];
        float scale = size * textScale / BASE, w = 0f;
        // Sum of the advances scaled from atlas pixels to the requested size.
        for (int i = 0; i < text.length(); i++) w += glyph(glyphs, text.charAt(i))[0] * scale;
        // Tracking is added only between letters, n - 1 times: "AB" at size 20 with tracking 0.1
        // gets 0.1 * 20 * 1 = 2 extra pixels.
        return w + tracking * size * textScale * (text.length() - 1);
    }

    public float textWidth(String text, float size, int weight, float tracking) {
        return measureText(text, size, weight, tracking);
    }

    public float measureWidth(String text, float size, int weight, float tracking) {
        return measureText(text, size, weight, tracking);
    }

    public float measureWidth(String text, float size) {
        // Weight 1, which selects the bold face, with no tracking.
        return measureText(text, size, 1, 0f);
    }

    public float measure(String text, float size, int weight, float tracking) {
        return measureText(text, size, weight, tracking);
    }

    public float measureFit(String text, float size, int weight, float tracking) {
        return measureText(text, size, weight, tracking);
    }

    public float measureTextSpaced(String text, float size, int weight, float tracking) {
        return measureText(text, size, weight, tracking);
    }

    /** The largest size up to size at which text fits in maxWidth. */
    public float fitTextSize(String text, float size, float maxWidth, int weight, float tracking) {
        float w = measureText(text, size, weight, tracking);
        // Width grows in proportion to size, so the size is scaled by the ratio: text 300 pixels
        // wide at size 30 fitted into 200 returns 20. The w <= 0 test keeps empty text from
        // dividing by zero.
        return w <= maxWidth || w <= 0f ? size : size * maxWidth / w;
    }

    public float fitSize(String text, float size, float maxWidth, int weight, float tracking) {
        return fitTextSize(text, size, maxWidth, weight, tracking);
    }

    public float measureText(String text, float size, float maxWidth, int weight, float tracking) {
        return fitTextSize(text, size, maxWidth, weight, tracking);
    }

    public float measureText(String text, float size, float maxWidth) {
        // Weight 1 (bold) and no tracking.
        return fitTextSize(text, size, maxWidth, 1, 0f);
    }

    public float fitFontSize(String text, float size, float maxWidth) {
        return fitTextSize(text, size, maxWidth, 1, 0f);
    }

    public float wrapHeight(String text, float size, float maxWidth, int weight, float tracking) {
        return fitTextSize(text, size, maxWidth, weight, tracking);
    }

    public float measureWrapped(String text, float size, float maxWidth, int weight, float tracking) {
        return fitTextSize(text, size, maxWidth, weight, tracking);
    }

    public float drawTextAt(String text, float size, float maxWidth, int weight, float tracking) {
        return fitTextSize(text, size, maxWidth, weight, tracking);
    }

    /** Draws text with its top left at (x, y) (its capitals' middle 0.41 size below), coloured from top to bottom and with tracking em between letters. */
    private void text(String text, float x, float y, float size, int top, int bottom, float alpha, int weight, float tracking) {
        // Null or empty text and non-positive sizes draw nothing.
        if (text == null || text.isEmpty() || size <= 0f) return;
        Glyphs glyphs = faces(null)[weight == 0 ? 0 : 1];
        // h is the line height at this size, the height of every glyph quad.
        float scale = size * textScale / BASE, h = glyphs.lineHeight * scale;
        // The baseline sits 0.77 of the size below y, so capitals are centred 0.41 of it below y.
        y += size * textScale * 0.77f - glyphs.ascent * scale;
        // One segment check for the whole string; all its glyphs share the atlas.
        use(-1);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            float[] g = glyph(glyphs, c);
            // Spaces have no quad and only advance the pen.
            if (c != ' ') {
                // The pen sits 2 scaled pixels right of the cell's left edge, the padding faces()
                // left before the glyph.
                float x0 = x - 2 * scale, x1 = x0 + g[5] * scale;
                // Two triangles per glyph; the top pair gets the top colour and the bottom pair
                // the bottom colour, which makes the vertical gradient.
                vertex(x0, y, g[1], g[2], top, alpha);
                vertex(x1, y, g[3], g[2], top, alpha);
                vertex(x1, y + h, g[3], g[4], bottom, alpha);
                vertex(x0, y, g[1], g[2], top, alpha);
                vertex(x1, y + h, g[3], g[4], bottom, alpha);
                vertex(x0, y + h, g[1], g[4], bottom, alpha);
            }
            // The pen moves after every character, the last included; measureText counts only the
            // gaps between letters, which match the drawn positions.
            x += g[0] * scale + tracking * size * textScale;
        }
    }

    public void drawText(String text, float x, float y, float size, int color, float alpha, int weight, float tracking) {
        this.text(text, x, y, size, color, color, alpha, weight, tracking);
    }

    public void drawText(String text, float x, float y, float size, int color, int alpha, int weight, float tracking) {
        // The int alpha is used as it stands: 1 is full, and anything larger is clamped to 1 in
        // vertex().
        drawText(text, x, y, size, color, (float) alpha, weight, tracking);
    }

    public void drawText(String text, float x, float y, float size, int color, float alpha, float tracking) {
        // Weight 1, the bold face.
        drawText(text, x, y, size, color, alpha, 1, tracking);
    }

    /** Text shaded from the first colour at the top to the second at the bottom. */
    public void drawText(String text, float x, float y, float size, int top, int bottom, float alpha, float tracking) {
        this.text(text, x, y, size, top, bottom, alpha, 1, tracking);
    }

    public void gradientText(String text, float x, float y, float size, int top, int bottom, float alpha, float tracking) {
        drawText(text, x, y, size, top, bottom, alpha, tracking);
    }

    /** The dark drop shadow of a text drawn next at (x, y). */
    public void drawText(String text, float x, float y, float size, float alpha, int weight, float tracking) {
        // The shadow sits 5% of the size to the right and 7% below, in the shadow colour.
        drawText(text, x + size * 0.05f, y + size * 0.07f, size, SHADOW, alpha, weight, tracking);
    }

    public void drawTextShadow(String text, float x, float y, float size, float alpha, int weight, float tracking) {
        drawText(text, x, y, size, alpha, weight, tracking);
    }

    public void drawShadowText(String text, float x, float y, float size, float alpha, int weight, float tracking) {
        drawText(text, x, y, size, alpha, weight, tracking);
    }

    public void textShadow(String text, float x, float y, float size, float alpha, int weight, float tracking) {
        drawText(text, x, y, size, alpha, weight, tracking);
    }

    public void drawPlainText(String text, float x, float y, float size, float alpha, int weight, float tracking) {
        drawText(text, x, y, size, alpha, weight, tracking);
    }

    public void drawTextGlow(String text, float x, float y, float size, float alpha, int weight, float tracking) {
        drawText(text, x, y, size, alpha, weight, tracking);
    }

    public void drawTextAlpha(String text, float x, float y, float size, float alpha, int weight, int tracking) {
        drawText(text, x, y, size, alpha, weight, tracking);
    }

    public void drawLabel(String text, float x, float y, float size, float alpha, int weight, float tracking) {
        drawText(text, x, y, size, alpha, weight, tracking);
    }

    public void a(String text, float x, float y, float size, float alpha, int weight, float tracking) {
        drawText(text, x, y, size, alpha, weight, tracking);
    }

    /** The shadow of a text, offset by offset em. */
    public void drawTextShadowed(String text, float x, float y, float size, float alpha, int weight, float offset) {
        // The shadow sits offset em below and half of that to the right, without tracking.
        drawText(text, x + size * offset * 0.5f, y + size * offset, size, SHADOW, alpha, weight, 0f);
    }

    public void drawTextShadowed(String text, float x, float y, float size, int color, float alpha, int weight, float tracking) {
        // The shadow at 60% of alpha first, then the text in its colour over it.
        drawText(text, x, y, size, alpha * 0.6f, weight, tracking);
        drawText(text, x, y, size, color, alpha, weight, tracking);
    }

    public void drawTextShadow(String text, float x, float y, float size, float alpha, int weight, int tracking) {
        drawText(text, x, y, size, alpha, weight, (float) tracking);
    }

    /** Text with a dark outline around every letter. */
    public void drawTextOutlined(String text, float x, float y, float size, int color, float alpha, int weight, float tracking) {
        // The shadow colour as the edge.
        drawTextEdged(text, x, y, size, color, SHADOW, alpha, tracking, weight);
    }

    public void drawTextOutlined(String text, float x, float y, float size, int color, int edge, float alpha, float tracking) {
        drawTextEdged(text, x, y, size, color, edge, alpha, tracking, 1);
    }

    public void drawOutlinedText(String text, float x, float y, float size, int color, float alpha, int weight, float tracking) {
        drawTextOutlined(text, x, y, size, color, alpha, weight, tracking);
    }

    public void drawTextOutline(String text, float x, float y, float size, int color, float alpha, int weight, float tracking) {
        drawTextOutlined(text, x, y, size, color, alpha, weight, tracking);
    }

    public void drawTextEdged(String text, float x, float y, float size, int color, int edge, float alpha, float tracking) {
        drawTextEdged(text, x, y, size, color, edge, alpha, tracking, 1);
    }

    private void drawTextEdged(String text, float x, float y, float size, int color, int edge, float alpha, float tracking, int weight) {
        // The edge distance is 5% of the size but at least one pixel.
        float d = Math.max(1f, size * 0.05f);
        // Eight copies of the text at 45 degree steps around it in the edge colour at 70% alpha,
        // then the text on top: nine passes of vertices in all.
        for (int i = 0; i < 8; i++) {
            double a = i * Math.PI / 4;
            drawText(text, x + (float) Math.cos(a) * d, y + (float) Math.sin(a) * d, size, edge, alpha * 0.7f, weight, tracking);
        }
        drawText(text, x, y, size, color, alpha, weight, tracking);
    }

    public void drawTextStyled(String text, float x, float y, float size, int color, float alpha, int weight, float tracking) {
        drawText(text, x, y, size, color, alpha, weight, tracking);
    }

    public void drawTextTinted(String text, float x, float y, float size, int color, float alpha, int weight, float tracking) {
        drawText(text, x, y, size, color, alpha, weight, tracking);
    }

    public void drawTextColored(String text, float x, float y, float size, int color, float alpha, int weight, float tracking) {
        drawText(text, x, y, size, color, alpha, weight, tracking);
    }

    public void drawTextPass(String text, float x, float y, float size, int color, float alpha, int weight, float tracking) {
        drawText(text, x, y, size, color, alpha, weight, tracking);
    }

    public void drawAlignedText(String text, float x, float y, float size, int color, float alpha, int weight, float tracking) {
        drawText(text, x, y, size, color, alpha, weight, tracking);
    }

    public void drawFittedText(String text, float x, float y, float size, int color, float alpha, int weight, float tracking) {
        drawText(text, x, y, size, color, alpha, weight, tracking);
    }

    public void drawSizedText(String text, float x, float y, float size, int color, float alpha, int weight, int tracking) {
        drawText(text, x, y, size, color, alpha, weight, tracking);
    }

    public void drawTextLeft(String text, float x, float y, float size, int color, float alpha, int weight, float tracking) {
        drawText(text, x, y, size, color, alpha, weight, tracking);
    }

    public void text(String text, float x, float y, float size, int color, float alpha, int weight, float tracking) {
        drawText(text, x, y, size, color, alpha, weight, tracking);
    }

    public void a(String text, float x, float y, float size, int color, float alpha, int weight, float tracking) {
        drawText(text, x, y, size, color, alpha, weight, tracking);
    }

    public void b(String text, float x, float y, float size, int color, float alpha, int weight, float tracking) {
        drawText(text, x, y, size, color, alpha, weight, tracking);
    }

    public void drawTextSpaced(String text, float x, float y, float size, int color, float alpha, float tracking) {
        // Weight 1, the bold face.
        drawText(text, x, y, size, color, alpha, 1, tracking);
    }

    public void drawHeading(String text, float x, float y, float size, int color, float alpha, float tracking) {
        drawText(text, x, y, size, color, alpha, 1, tracking);
    }

    public void drawValueText(String text, float x, float y, float size, int color, float alpha, float tracking) {
        // Centred on x, in the bold face.
        drawTextCentered(text, x, y, size, color, alpha, 1, tracking);
    }

    public void drawLabel(String text, float x, float y, float size, int color, float alpha, float tracking) {
        drawText(text, x, y, size, color, alpha, 1, tracking);
    }

    public void drawLabel(String text, float x, float y, float size, int color, float alpha, int weight, float tracking) {
        drawText(text, x, y, size, color, alpha, weight, tracking);
    }

    public void textFlat(String text, float x, float y, float size, int color, float alpha, float tracking) {
        // Weight 0, the regular face.
        drawText(text, x, y, size, color, alpha, 0, tracking);
    }

    /** Text centred on x. */
    public void drawTextCentered(String text, float x, float y, float size, int color, float alpha, int weight, float tracking) {
        // Shifted left by half the measured width; measuring and drawing both apply textScale, so
        // the centring holds at any scale.
        drawText(text, x - measureText(text, size, weight, tracking) / 2, y, size, color, alpha, weight, tracking);
    }

    public void drawTextCentered(String text, float x, float y, float size, int color, float alpha, float tracking) {
        drawTextCentered(text, x, y, size, color, alpha, 1, tracking);
    }

    public void textCentered(String text, float x, float y, float size, int color, float alpha, int weight, float tracking) {
        drawTextCentered(text, x, y, size, color, alpha, weight, tracking);
    }

    public void drawCenteredText(String text, float x, float y, float size, int color, float alpha, int weight, float tracking) {
        drawTextCentered(text, x, y, size, color, alpha, weight, tracking);
    }

    public void drawCenteredText(String text, float x, float y, float size, int color, float alpha, float tracking) {
        drawTextCentered(text, x, y, size, color, alpha, 1, tracking);
    }

    public void drawCenteredTextStyled(String text, float x, float y, float size, int color, float alpha, int weight, float tracking) {
        drawTextCentered(text, x, y, size, color, alpha, weight, tracking);
    }

    public void drawLabelCentered(String text, float x, float y, float size, int color, float alpha, int weight, float tracking) {
        drawTextCentered(text, x, y, size, color, alpha, weight, tracking);
    }

    public void drawLabelText(String text, float x, float y, float size, int color, float alpha, int weight, float tracking) {
        drawTextCentered(text, x, y, size, color, alpha, weight, tracking);
    }

    public void drawCentered(String text, float x, float y, float size, int color, float alpha, int weight, int tracking) {
        drawTextCentered(text, x, y, size, color, alpha, weight, tracking);
    }

    public void drawHeadingCentered(String text, float x, float y, float size, int color, float alpha, float tracking) {
        drawTextCentered(text, x, y, size, color, alpha, 1, tracking);
    }

    public void drawTitleCentered(String text, float x, float y, float size, int color, float alpha, float tracking) {
        drawTextCentered(text, x, y, size, color, alpha, 1, tracking);
    }

    /** Text ending at x. */
    public void drawTextRight(String text, float x, float y, float size, int color, float alpha, int weight, float tracking) {
        // Shifted left by the whole measured width so the text ends at x.
        drawText(text, x - measureText(text, size, weight, tracking), y, size, color, alpha, weight, tracking);
    }

    public void drawTextRight(String text, float x, float y, float size, int color, float alpha, float tracking) {
        drawTextRight(text, x, y, size, color, alpha, 1, tracking);
    }

    public void textRight(String text, float x, float y, float size, int color, float alpha, int weight, float tracking) {
        drawTextRight(text, x, y, size, color, alpha, weight, tracking);
    }

    public void drawTextRightAligned(String text, float x, float y, float size, int color, float alpha, int weight, float tracking) {
        drawTextRight(text, x, y, size, color, alpha, weight, tracking);
    }

    // ---- GL

    private void initGl() {
        // The vertex shader maps pixels with y down to clip space: x from 0..width to -1..1, y
        // from 0..height to 1..-1. In the fragment shader the clip keeps its edges while the hole
        // discards only strictly inside it, so the all-zero hole flush passes when there is none
        // never discards anything.
        shader = new ShaderProgram("""
                layout(location=0) in vec2 aPos;
                layout(location=1) in vec2 aUV;
                layout(location=2) in vec4 aColor;
                uniform vec2 uScreen;
                out vec2 vUV; out vec4 vColor; out vec2 vPix;
                void main() {
                    vUV = aUV; vColor = aColor; vPix = aPos;
                    gl_Position = vec4(aPos.x / uScreen.x * 2.0 - 1.0, 1.0 - aPos.y / uScreen.y * 2.0, 0.0, 1.0);
                }""", """
                uniform sampler2D uTex;
                uniform vec4 uClip, uHole;
                in vec2 vUV; in vec4 vColor; in vec2 vPix;
                out vec4 frag;
                void main() {
                    if (vPix.x < uClip.x || vPix.y < uClip.y || vPix.x > uClip.z || vPix.y > uClip.w) discard;
                    if (vPix.x > uHole.x && vPix.y > uHole.y && vPix.x < uHole.z && vPix.y < uHole.w) discard;
                    vec4 t = vUV.x < -0.5 ? vec4(1.0) : texture(uTex, vUV);
                    frag = vColor * t;
                }""");
        vao = GL33.glGenVertexArrays();
        vbo = GL33.glGenBuffers();
        GL33.glBindVertexArray(vao);
        GL33.glBindBuffer(GL33.GL_ARRAY_BUFFER, vbo);
        GL33.glEnableVertexAttribArray(0);
        // Position at byte 0, texture coordinates at byte 8, colour at byte 16, all in a 32-byte
        // stride.
        GL33.glVertexAttribPointer(0, 2, GL33.GL_FLOAT, false, FLOATS * 4, 0L);
        GL33.glEnableVertexAttribArray(1);
        GL33.glVertexAttribPointer(1, 2, GL33.GL_FLOAT, false, FLOATS * 4, 8L);
        GL33.glEnableVertexAttribArray(2);
        GL33.glVertexAttribPointer(2, 4, GL33.GL_FLOAT, false, FLOATS * 4, 16L);
        GL33.glBindVertexArray(0);

        // Painted as ARGB; only the alpha channel is kept below.
        BufferedImage atlas = new BufferedImage(ATLAS_SIZE, ATLAS_SIZE, BufferedImage.TYPE_INT_ARGB);
        faces(atlas);
        int[] argb = atlas.getRGB(0, 0, ATLAS_SIZE, ATLAS_SIZE, null, 0, ATLAS_SIZE);
        ByteBuffer pixels = MemoryUtil.memAlloc(argb.length * 4);
        // White colour with the glyph coverage as alpha, in R, G, B, A byte order for GL_RGBA; the
        // vertex colour then tints the text.
        for (int p : argb) pixels.put((byte) 255).put((byte) 255).put((byte) 255).put((byte) (p >>> 24));
        pixels.flip();
        atlasTexture = GL33.glGenTextures();
        GL33.glBindTexture(GL33.GL_TEXTURE_2D, atlasTexture);
        GL33.glTexImage2D(GL33.GL_TEXTURE_2D, 0, GL33.GL_RGBA8, ATLAS_SIZE, ATLAS_SIZE, 0, GL33.GL_RGBA, GL33.GL_UNSIGNED_BYTE, pixels);
        // Mipmaps let glyphs painted at 48 points shrink to small sizes without shimmering.
        GL33.glGenerateMipmap(GL33.GL_TEXTURE_2D);
        GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_MIN_FILTER, GL33.GL_LINEAR_MIPMAP_LINEAR);
        GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_MAG_FILTER, GL33.GL_LINEAR);
        GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_WRAP_S, GL33.GL_CLAMP_TO_EDGE);
        GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_WRAP_T, GL33.GL_CLAMP_TO_EDGE);
        // glTexImage2D has copied the pixels, so the native buffer can go.
        MemoryUtil.memFree(pixels);
    }

    /** Draws everything queued since the last flush over the current framebuffer and empties the batch. */
    public void flush() {
        if (count > 0) {
            if (shader == null) initGl();
            // When upload is too small, it grows to the size of verts, which already holds the
            // batch and may hold more.
            if (upload == null || upload.capacity() < count * FLOATS) {
                if (upload != null) MemoryUtil.memFree(upload);
                upload = MemoryUtil.memAllocFloat(verts.length);
            }
            upload.clear();
            upload.put(verts, 0, count * FLOATS).flip();
            // Depth test and culling are switched off for the 2D pass and restored afterwards to
            // what the 3D code had set.
            boolean depth = GL33.glIsEnabled(GL33.GL_DEPTH_TEST), cull = GL33.glIsEnabled(GL33.GL_CULL_FACE);
            GL33.glDisable(GL33.GL_DEPTH_TEST);
            GL33.glDisable(GL33.GL_CULL_FACE);
            GL33.glEnable(GL33.GL_BLEND);
            // Colour blends by source alpha; destination alpha adds coverage, so the framebuffer's
            // alpha also sums what was drawn.
            GL33.glBlendFuncSeparate(GL33.GL_SRC_ALPHA, GL33.GL_ONE_MINUS_SRC_ALPHA, GL33.GL_ONE, GL33.GL_ONE_MINUS_SRC_ALPHA);
            shader.use();
            shader.setUniform2f("uScreen", width, height);
            shader.setUniform1i("uTex", 0);
            GL33.glActiveTexture(GL33.GL_TEXTURE0);
            GL33.glBindVertexArray(vao);
            GL33.glBindBuffer(GL33.GL_ARRAY_BUFFER, vbo);
            // The whole batch is uploaded once; each segment then draws its own range of it.
            GL33.glBufferData(GL33.GL_ARRAY_BUFFER, upload, GL33.GL_STREAM_DRAW);
            for (int s = 0; s < segments.size(); s++) {
                Segment segment = segments.get(s);
                int first = segment.first, end = s + 1 < segments.size() ? segments.get(s + 1).first : count;
                // A segment with no vertices before the next one is skipped.
                if (end <= first) continue;
                // Without a clip, a rectangle far larger than any screen; without a hole, zeros,
                // which the hole test never matches.
                float[] c = segment.clip != null ? segment.clip : new float[]{-1e9f, -1e9f, 1e9f, 1e9f};
                float[] h = segment.hole != null ? segment.hole : new float[4];
                shader.setUniform4f("uClip", c[0], c[1], c[2], c[3]);
                shader.setUniform4f("uHole", h[0], h[1], h[2], h[3]);
                // -1 binds the glyph atlas; other values are the icon sheet or another texture
                // passed to use().
                GL33.glBindTexture(GL33.GL_TEXTURE_2D, segment.texture == -1 ? atlasTexture : segment.texture);
                GL33.glDrawArrays(GL33.GL_TRIANGLES, first, end - first);
            }
            GL33.glBindVertexArray(0);
            GL33.glUseProgram(0);
            if (depth) GL33.glEnable(GL33.GL_DEPTH_TEST);
            if (cull) GL33.glEnable(GL33.GL_CULL_FACE);
        }
        // Reset even when nothing was drawn, so marks from save() do not outlive the frame.
        count = 0;
        segments.clear();
        // The clip is dropped with the batch; the next batch must set it again.
        clip = null;
        hole = null;
    }

    // The menus' short forms (normal weight, no tracking)

    public float measureText(String text, float size) {
        // Weight 1, which selects the bold face, and no tracking.
        return measureText(text, size, 1, 0f);
    }

    public void drawTextCentered(String text, float x, float y, float size, int color, float alpha) {
        // Weight 1, the bold face, and no tracking.
        drawTextCentered(text, x, y, size, color, alpha, 1, 0f);
    }
}
