/*
 * Renders a fixed-size procedural map of floating realm islands around a central hub and returns
 * it as packed ARGB pixels. One renderer instance holds four full-frame float buffers (red, green,
 * blue, coverage) and a realm-proximity mask. render runs a fixed sequence of passes over these
 * shared buffers, so later passes paint over earlier ones. Layout comes from Mission.Realm
 * positions and radii and from quest map spots that the local Progress reports as available or
 * completed, all in game units scaled to pixels by SCALE. Shapes come from a few primitives that
 * blend a colour into the channels with a per-pixel weight; textures come from three seeded noise
 * fields and seeded Random sequences.
 */
package org.example.hud;

import java.util.Random;
import java.util.stream.IntStream;
import org.example.render.Canvas;
import org.example.terrain.PerlinNoise;

/**
 * Single-use renderer: render builds a fresh instance, so the buffers start zeroed and the seeded
 * random sequences start from their seeds on every call.
 */
final class MapRenderer2 {
    /**
     * Output size in pixels; divided by SCALE this gives a game-space canvas of 2000 by 1250
     * units.
     */
    static final int WIDTH = 2560;
    static final int HEIGHT = 1600;
    /**
     * Game units to pixels, e.g. the hub at game (1000, 600) lands on pixel (1280, 768). Every
     * drawing method takes game units and multiplies by this before indexing.
     */
    private static final float SCALE = 1.28f;


    /**
     * Row-major per-pixel channels indexed y * WIDTH + x. Values nominally lie in 0..1 but
     * scalePixel and unclamped mixes can push them outside; they are clamped only when packed.
     */
    private final float[] red = new float[WIDTH * HEIGHT];
    private final float[] green = new float[WIDTH * HEIGHT];
    private final float[] blue = new float[WIDTH * HEIGHT];
    /**
     * Per-pixel opacity that becomes the alpha byte; passes set it to 1 where they lay down solid
     * ground or the frame.
     */
    private final float[] covered = new float[WIDTH * HEIGHT];

    /**
     * Three noise fields with fixed seeds; different frequencies of them texture the sky, island
     * outlines, cliffs, veins and film grain.
     */
    private final PerlinNoise noiseA = new PerlinNoise(97L);
    private final PerlinNoise noiseB = new PerlinNoise(131L);
    private final PerlinNoise noiseC = new PerlinNoise(173L);
    /**
     * Shared sequence consumed in call order by drawTowers, scatterSparks and several realm
     * emblems, so adding, removing or reordering any of those draws changes every later random
     * placement.
     */
    private final Random random = new Random(20260924L);


    /**
     * The pass order matters: the mask must exist before the sky and clouds read it, and paintSky
     * overwrites every pixel, so all drawing must come after it.
     */
    static int[] render() {
        MapRenderer2 renderer = new MapRenderer2();
        // Fills only the mask buffer; the colour channels stay untouched until paintSky.
        renderer.drawRealmMasks();
        // Writes colour and resets coverage to 0 for every pixel, so anything drawn before this
        // call would be lost.
        renderer.paintSky();
        renderer.scatterClouds();
        renderer.drawTowers();
        renderer.drawBifrost();
        renderer.drawRealms();
        // The hub is drawn after the bridges and realms so it sits on top of the bridge roots near
        // the centre.
        renderer.drawCentralIsland();
        // Runs last so grain and the border frame apply on top of all content and the frame's
        // coverage is final.
        renderer.applyVignette();

        // Pack the float channels into ARGB pixels.
        int[] pixels = new int[WIDTH * HEIGHT];
        // Converts each float pixel to an ARGB int in the same row-major order.
        for (int index = 0; index < pixels.length; index++) {
            // Rounding then clamping is needed because channels can exceed 1 (e.g. faceLight
            // scaling by 1.08) or fall below 0; 1.2 becomes 306 and is clamped to 255.
            int r = Math.clamp(Math.round(renderer.red[index] * 255f), 0, 255);
            int g = Math.clamp(Math.round(renderer.green[index] * 255f), 0, 255);
            int b = Math.clamp(Math.round(renderer.blue[index] * 255f), 0, 255);
            // Alpha follows coverage, so sky pixels end fully transparent unless a later pass set
            // coverage for them.
            int a = Math.clamp(Math.round(renderer.covered[index] * 255f), 0, 255);
            // Standard ARGB layout: alpha in the top byte, then red, green, blue.
            pixels[index] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        return pixels;
    }


    /**
     * Extracts one channel of a 0xRRGGBB colour as a 0..1 float; any high alpha byte is ignored.
     */
    private static float redOf(int color) {
        return ((color >> 16) & 0xFF) / 255f;
    }

    private static float greenOf(int color) {
        return ((color >> 8) & 0xFF) / 255f;
    }

    private static float blueOf(int color) {
        return (color & 0xFF) / 255f;
    }


    /**
     * Linear blend of the current pixel toward a colour. Example: red 0.2 blended toward a colour
     * with red 1.0 at alpha 0.5 becomes 0.2 + 0.8 * 0.5 = 0.6. Coverage is not changed here.
     */
    private void blendPixel(int index, int color, float alpha) {
        // Zero or negative weight leaves the pixel untouched, which lets callers pass raw falloff
        // values without checking them.
        if (alpha <= 0f) return;
        // Weights above 1 are capped, so the result never overshoots the target colour.
        float weight = Math.min(1f, alpha);
        red[index] += (redOf(color) - red[index]) * weight;
        green[index] += (greenOf(color) - green[index]) * weight;
        blue[index] += (blueOf(color) - blue[index]) * weight;
    }


    /**
     * Multiplies all three channels without clamping; factors above 1 brighten and may push values
     * past 1 until packing clamps them.
     */
    private void scalePixel(int index, float factor) {
        red[index] *= factor;
        green[index] *= factor;
        blue[index] *= factor;
    }

    /**
     * Hermite smoothstep: 0 at edge0, 1 at edge1, eased in between; smoothstep(0, 12, 6) = 0.5.
     * Reversed edges also work, as coreFactor in drawRealmLayer uses.
     */
    private static float smoothstep(float edge0, float edge1, float value) {
        float t = Math.clamp((value - edge0) / (edge1 - edge0), 0f, 1f);
        return t * t * (3f - 2f * t);
    }


    /**
     * Realm proximity field: set to 1 inside realm and quest shapes, then blurred so it falls off
     * smoothly into the surrounding sky.
     */
    private final float[] mask = new float[WIDTH * HEIGHT];
    /** The local campaign progress the quest spots are painted for (open or won missions). */
    private final Progress progress = new Progress();

    /**
     * Marks every realm disc and its visible quest spots into the mask, then softens the result.
     */
    private void drawRealmMasks() {
        for (Mission.Realm realm : Mission.Realm.values()) {
            for (Missions.Mission quest : Mission.inRealm(realm)) {
                // Only quests the progress reports as available or completed get a spot; the same
                // filter in drawRealms keeps the mask aligned with the drawn islands.
                if (!(progress.isAvailable(quest) || progress.isCompleted(quest))) continue;
                markRealmMask(quest.mapX(), quest.mapY(), 34f);
            }
            // Uses the same centre and enlarged radius (1.12 times r) as the realm layer drawn
            // later.
            markRealmMask(realm.x, realm.y, realm.r * 1.12f);
        }
        // Three box-blur passes of radius 22 pixels approximate a Gaussian falloff (window 45
        // pixels per pass), turning the hard 0/1 mask into a gradient that paintSky and
        // scatterClouds threshold.
        for (int pass = 0; pass < 3; pass++) boxBlur(mask, 22);
    }

    /**
     * Sets mask pixels to 1 wherever softDistance reports the point inside the island shape,
     * including the downward cliff extension.
     */
    private void markRealmMask(float cx, float cy, float radius) {
        // Search box half-size in pixels; for a quest spot of radius 34 this is 34 * 1.28 * 1.45 +
        // 40, about 103 pixels, enough for the noise-widened outline.
        float px = cx * SCALE, py = cy * SCALE, pr = radius * SCALE * 1.45f + 40f;
        int xMin = Math.max(0, (int) (px - pr)), xMax = Math.min(WIDTH - 1, (int) (px + pr));
        // The extra 30 pixels below cover the cliff that softDistance extends downward.
        int yMin = Math.max(0, (int) (py - pr)), yMax = Math.min(HEIGHT - 1, (int) (py + pr) + 30);
        float glow = glowRadius(radius);
        // Rows run in parallel; each row writes only its own indexes, so the threads never write
        // the same element.
        IntStream.rangeClosed(yMin, yMax).parallel().forEach(yy -> {
            for (int xx = xMin; xx <= xMax; xx++) {
                // Pixel coordinates are converted back to game units because the distance
                // functions work in game space.
                if (softDistance(xx / SCALE, yy / SCALE, cx, cy, radius, glow) < 0f) {
                    mask[yy * WIDTH + xx] = 1f;
                }
            }
        });
    }

    // Separable box blur: horizontal pass into a temporary buffer, vertical pass back.
    private static void boxBlur(float[] src, int radius) {
        // Horizontal results go to a separate buffer so the vertical pass reads unmodified row
        // averages.
        float[] tmp = new float[src.length];
        IntStream.range(0, HEIGHT).parallel().forEach(y -> {
            float sum = 0;
            int base = y * WIDTH;
            // Seeds the running sum with the window centred on x = 0, repeating the first pixel
            // for positions left of the edge.
            for (int x = -radius; x <= radius; x++) sum += src[base + Math.clamp(x, 0, WIDTH - 1)];
            for (int x = 0; x < WIDTH; x++) {
                // Window width is 2 * radius + 1 (45 pixels for radius 22), so this is the mean of
                // the window.
                tmp[base + x] = sum / (2 * radius + 1);
                // Slides the window one pixel: adds the entering sample and drops the leaving one,
                // each clamped to the row so edge pixels repeat.
                sum += src[base + Math.min(WIDTH - 1, x + radius + 1)] - src[base + Math.max(0, x - radius)];
            }
        });
        // Same running-sum scheme down each column, writing the final result back into the source
        // array.
        IntStream.range(0, WIDTH).parallel().forEach(x -> {
            float sum = 0;
            for (int y = -radius; y <= radius; y++) sum += tmp[Math.clamp(y, 0, HEIGHT - 1) * WIDTH + x];
            for (int y = 0; y < HEIGHT; y++) {
                src[y * WIDTH + x] = sum / (2 * radius + 1);
                sum += tmp[Math.min(HEIGHT - 1, y + radius + 1) * WIDTH + x] - tmp[Math.max(0, y - radius) * WIDTH + x];
            }
        });
    }


    /**
     * Fills every pixel with a noisy vertical-blue gradient, tints it toward cyan near realms
     * using the mask, overlays wind streaks, and clears coverage.
     */
    private void paintSky() {
        final int topColor = 0x1D6FB8;
        final int bottomColor = 0x4CB8E2;
        IntStream.range(0, HEIGHT).parallel().forEach(y -> {
            for (int x = 0; x < WIDTH; x++) {
                int index = y * WIDTH + x;
                float gx = x / SCALE, gy = y / SCALE;
                // Offsets from the hub scaled by 2000 and 1250 units, so the central falloff
                // follows the canvas aspect.
                float ox = (gx - 1000f) / 2000f, oy = (gy - 600f) / 1250f;
                // Falls from 1 at the hub to 0 once the scaled distance reaches 0.625; at game
                // (1500, 600) ox is 0.25, giving 1 - 0.4 = 0.6.
                float center = 1f - Math.min(1f, (float) Math.sqrt(ox * ox + oy * oy) * 1.6f);
                // The mix factor is not clamped, so strong noise can push the gradient past either
                // end colour.
                float mix = 0.30f
                        + 0.30f * (float) noiseA.fractalNoise2D(gx / 320.0, gy / 320.0, 3)
                        + 0.25f * center;
                // Interpolates each channel from the top colour toward the bottom colour by mix.
                red[index] = redOf(topColor) + (redOf(bottomColor) - redOf(topColor)) * mix;
                green[index] = greenOf(topColor) + (greenOf(bottomColor) - greenOf(topColor)) * mix;
                blue[index] = blueOf(topColor) + (blueOf(bottomColor) - blueOf(topColor)) * mix;

                // First tint ramps in as the mask rises from 0.02 to 0.55, reaching alpha 0.6 at
                // full strength.
                float shade = smoothstep(0.02f, 0.55f, mask[index]);
                blendPixel(index, 0x6FDCDC, shade * 0.60f);
                // A second, paler tint applies only deeper inside the blurred mask (0.35 to 0.8),
                // capped at alpha 0.35.
                float deep = smoothstep(0.35f, 0.80f, mask[index]);
                blendPixel(index, 0xB8F4EC, deep * 0.35f);

                // Noise sampled with a much larger horizontal than vertical scale, so features
                // stretch sideways into streaks.
                float streak = (float) noiseB.noise2D(gx / 70.0, gy / 11.0);
                // A narrow threshold band turns the noise into thin light streaks rather than a
                // wash.
                float streakMask = smoothstep(0.52f, 0.62f, streak);
                float wave = 0.55f + 0.45f * (float) noiseC.noise2D(gx / 180.0, gy / 180.0);
                blendPixel(index, 0xE8FBFF, streakMask * wave * 0.26f);

                // Resets coverage so the sky starts fully transparent before islands are drawn.
                covered[index] = 0f;
            }
        });
    }


    /**
     * Places small arc-shaped cloud marks at seeded positions, skipping any that would land inside
     * realm areas.
     */
    private void scatterClouds() {

        // A private seeded Random keeps cloud placement independent of the shared random field's
        // sequence.
        Random cloudRandom = new Random(77L);

        for (int i = 0; i < 170; i++) {
            // Centres lie in game x 40..1960 and y 40..1210, inside a 40-unit margin of the
            // canvas.
            float cx = 40f + cloudRandom.nextFloat() * 1920f, cy = 40f + cloudRandom.nextFloat() * 1170f;
            int psx = Math.clamp((int) (cx * SCALE), 0, WIDTH - 1), psy = Math.clamp((int) (cy * SCALE), 0, HEIGHT - 1);
            // Rejects clouds over the mask; a rejected cloud consumes two random floats instead of
            // three, which shifts all later cloud positions.
            if (mask[psy * WIDTH + psx] > 0.08f) continue;
            // Cloud size varies between 6 and 12 game units.
            float cr = 6f + cloudRandom.nextFloat() * 6f;
            // Three arcs per cloud: a main curve, a smaller one to its right and a fainter wide
            // arc below; angles are radians for drawArc.
            drawArc(cx, cy, cr, 3.2986722f, 6.126106f, 2.2f, 0xF2FDFF, 0.75f);
            drawArc(cx + cr * 1.55f, cy + cr * 0.05f, cr * 0.55f, 3.4557521f, 6.5973444f, 1.6f, 0xF2FDFF, 0.6f);
            drawArc(cx - cr * 0.60f, cy + cr * 0.9f, cr * 1.6f, 4.08407f, 5.340708f, 1.4f, 0xD8F6FF, 0.35f);
        }
    }


    /**
     * Applies film grain and a diagonal light falloff to every pixel, then paints the border frame
     * and marks it covered.
     */
    private void applyVignette() {
        IntStream.range(0, HEIGHT).parallel().forEach(y -> {
            for (int x = 0; x < WIDTH; x++) {
                int index = y * WIDTH + x;
                // Grain uses pixel coordinates, so it stays at pixel scale regardless of SCALE.
                float grain = 0.965f + 0.035f * (float) noiseC.noise2D(x / 2.3, y / 2.3)
                        + 0.020f * (float) noiseA.noise2D(x / 9.0, y / 9.0);
                // The ramp multiplies by 1.04 at the top-left corner and by about 0.98 at the
                // bottom-right, where (x + y) nearly equals WIDTH + HEIGHT.
                scalePixel(index, grain * (1.04f - 0.06f * (x + y) / (WIDTH + HEIGHT)));


                // Distance in pixels to the nearest border; it is integer-valued because x and y
                // are ints.
                float edge = Math.min(Math.min(x, WIDTH - 1 - x), Math.min(y, HEIGHT - 1 - y));
                // Solid frame up to 20 pixels in, fading out by 24.
                float frame = 1f - smoothstep(20f, 24f, edge);
                blendPixel(index, 0xF3ECDD, frame);
                // Only edges 10, 11 and 12 fall inside this band; at edge 10 the alpha is 0.9 * (1
                // - 1 / 2.2), about 0.49, peaking at 0.9 on edge 11.
                if (edge > 9f && edge < 13f) blendPixel(index, 0xC9A14E, 0.9f * (1f - Math.abs(edge - 11f) / 2.2f));
                // Matches the integer edges 25 and 26, a two-pixel line just inside the frame.
                if (edge > 24f && edge < 27f) blendPixel(index, 0xB8904A, 0.8f);
                // Only edge 31 falls in this band, a single-pixel line.
                if (edge > 30f && edge < 31.5f) blendPixel(index, 0xE8D49A, 0.6f);
                // frame exceeds 0.5 only for edges up to 21 (edge 22 gives exactly 0.5), so the
                // outermost 22 pixel rows and columns become opaque.
                if (frame > 0.5f) covered[index] = 1f;
            }
        });
    }


    /**
     * For each realm, draws its visible quest spots, then the realm island itself, then its
     * emblem.
     */
    private void drawRealms() {
        for (Mission.Realm realm : Mission.Realm.values()) {
            for (Missions.Mission quest : Mission.inRealm(realm)) {
                if (!(progress.isAvailable(quest) || progress.isCompleted(quest))) continue;
                // Quest spots are drawn before their realm so the realm fill, which writes colours
                // directly, overwrites any overlap.
                drawRealmLayer(quest.mapX(), quest.mapY(), 34f, realm, true);
            }
            drawRealmLayer(realm.x, realm.y, realm.r * 1.12f, realm, false);
            // The emblem follows the island layer so its decorations sit on top of the island
            // surface.
            drawRealmEmblem(realm);
        }
    }


    /**
     * Signed distance to a noisy circle: negative inside, positive outside. The radius is varied
     * by noise, and cx is added to the x sample so each island gets its own outline. With zero
     * noise, a point 100 units away from a radius-80 centre returns 20.
     */
    private float realmDistance(float x, float y, float cx, float cy, float radius) {
        return (float) Math.hypot(x - cx, y - cy) - radius *
                (1f + (0.20f * (float) noiseA.fractalNoise2D(x / 55.0 + cx, y / 55.0, 3)
                        + 0.04f * (float) noiseB.noise2D(x / 16.0, y / 16.0)));
    }

    /**
     * Cliff height in game units: 0.16 times the radius but at least 8, so a radius-34 quest spot
     * gets 8 and a radius-100 realm gets 16.
     */
    private static float glowRadius(float radius) {
        return Math.max(8f, radius * 0.16f);
    }


    // While still outside, also probes points above so the shape extends downwards by the glow height.
    private float softDistance(float x, float y, float cx, float cy, float radius, float glow) {
        // Points already inside keep their negative distance and skip the probing.
        float base = realmDistance(x, y, cx, cy, radius);
        // Probes four points up to glow units above; if any is inside, the point counts as inside,
        // which extends the shape downward into a cliff. The loop stops as soon as the value turns
        // negative.
        for (int k = 1; k <= 4 && base >= 0f; k++)
            base = Math.min(base, realmDistance(x, y - glow * k / 4f, cx, cy, radius));
        return base;
    }

    /**
     * Paints one island: a drop shadow and white rim on uncovered sky, a striped cliff face below
     * the top, and a textured, lit top surface, marking solid pixels covered.
     */
    private void drawRealmLayer(float cx, float cy, float radius, Mission.Realm realm, boolean selected) {
        float px = cx * SCALE, py = cy * SCALE, pr = radius * SCALE * 1.45f + 40f;
        int xMin = Math.max(0, (int) (px - pr)), xMax = Math.min(WIDTH - 1, (int) (px + pr));
        // The extra 40 pixels below leave room for the drop shadow and cliff under the island.
        int yMin = Math.max(0, (int) (py - pr)), yMax = Math.min(HEIGHT - 1, (int) (py + pr) + 40);


        int topOuter, topInner, deep, shade;
        // Palette order is top outer, top inner, shade, deep; note that entry 2 feeds shade and
        // entry 3 feeds deep.
        int[] palette = realmPalette(realm);
        topOuter = palette[0];
        topInner = palette[1];
        shade = palette[2];
        deep = palette[3];

        float glow = glowRadius(radius);
        IntStream.rangeClosed(yMin, yMax).parallel().forEach(yy -> {
            for (int xx = xMin; xx <= xMax; xx++) {
                int index = yy * WIDTH + xx;
                float x = xx / SCALE, y = yy / SCALE;


                // Samples the shape shifted right by 12 and down by 16 plus 0.6 glow units, so the
                // shadow falls below-right of the island.
                float sx = x - 12f, sy = y - 16f - glow * 0.6f;
                float shadow = realmDistance(sx, sy, cx, cy, radius * 1.04f);
                // Darkens only uncovered pixels, so a shadow never darkens an island already
                // drawn; up to 30% darker where the shifted distance is -10 or less, fading to
                // none at 24.
                if (covered[index] < 0.5f) scalePixel(index, 1f - 0.30f * (1f - smoothstep(-10f, 24f, shadow)));


                float d = realmDistance(x, y, cx, cy, radius);
                // The costlier soft distance is computed only outside the top surface; inside it
                // equals d because softDistance returns negative values unchanged.
                float soft = d < 0f ? d : softDistance(x, y, cx, cy, radius, glow);


                // A white halo from 2 units inside to 12 units outside the extended shape, applied
                // only to uncovered pixels and strongest at the outline.
                if (soft > -2f && soft < 12f && covered[index] < 0.5f) {
                    float rim = 1f - smoothstep(0f, 12f, soft);
                    float shine = 0.55f + 0.45f * (float) noiseB.noise2D(x / 9.0, y / 9.0);
                    blendPixel(index, 0xFFFFFF, rim * shine * 0.80f);
                }

                // Pixels outside both the top and the cliff get nothing more.
                if (soft > 0f) continue;

                // Outside the top but inside the soft shape: this pixel is on the cliff face.
                if (d > 0f) {
                    // Cliff face below the island top.
                    float steps = 8;
                    float highFactor = 1f;
                    // Finds how far up, in eighths of glow, the top surface starts; with glow 16
                    // and the top first inside 6 units up, k is 3 and highFactor is 0.375. It
                    // stays 1 if no probe hits.
                    for (int k = 1; k <= steps; k++) {
                        if (realmDistance(x, y - glow * k / steps, cx, cy, radius) < 0f) {
                            highFactor = k / steps;
                            break;
                        }
                    }
                    float wave = 0.5f + 0.5f * (float) Math.sin(y * 1.3f + (float) noiseA.noise2D(x / 14.0, y / 5.0) * 4f);
                    // Darker further down the cliff: the deep colour is mixed toward a darkened
                    // version by up to 0.8 of highFactor.
                    int noisy = MapRenderer2.mixColor(deep, MapRenderer2.mixColor(deep, 0x000000, 0.35f), highFactor * 0.80f);
                    // Adds horizontal light bands from a sine over y, distorted by noise so the
                    // stripes wobble.
                    noisy = MapRenderer2.mixColor(noisy, MapRenderer2.mixColor(deep, 0xFFFFFF, 0.25f), wave * 0.25f);

                    // Muspelheim cliffs get glowing seams at wave crests, mixing in up to (1 -
                    // 0.88) * 6 = 0.72 of orange.
                    if (realm == Mission.Realm.MUSPELHEIM && wave > 0.88f)
                        noisy = MapRenderer2.mixColor(noisy, 0xFF7A20, (wave - 0.88f) * 6f);
                    red[index] = redOf(noisy);
                    green[index] = greenOf(noisy);
                    blue[index] = blueOf(noisy);

                    // Only k = 1 (highFactor 0.125) passes, giving a faint 0.09 white highlight
                    // along the cliff's upper lip.
                    if (highFactor < 0.25f)
                        blendPixel(index, 0xFFFFFF, 0.18f * (1f - highFactor / 0.25f));

                    // Darkens the outer 1.5 units of the cliff silhouette as an outline.
                    if (soft > -1.5f) scalePixel(index, 0.75f);
                    covered[index] = 1f;
                    continue;
                }


                // 0 at the outline rising to 1 at 0.7 of the radius inside; the reversed
                // smoothstep edges make it grow as d becomes more negative.
                float coreFactor = smoothstep(0f, -radius * 0.70f, d);
                // The fill colour drifts between outer and inner palette tones with low-frequency
                // noise, never past 0.8 of the way to the inner tone.
                int fill = MapRenderer2.mixColor(topOuter, topInner, (0.5f + 0.5f * (float) noiseA.fractalNoise2D(x / 40.0, y / 40.0, 3)) * 0.8f);
                red[index] = redOf(fill);
                green[index] = greenOf(fill);
                blue[index] = blueOf(fill);

                // Two higher-frequency noises combine into veins: high values lighten toward
                // white, low values darken, and the middle range is left unchanged.
                float vein = (float) noiseC.noise2D(x / 7.0, y / 7.0) + 0.5f * (float) noiseB.noise2D(x / 2.5, y / 2.5);
                if (vein > 0.35f) blendPixel(index, MapRenderer2.mixColor(topOuter, 0xFFFFFF, 0.22f), (vein - 0.35f) * 0.45f);
                else if (vein < -0.40f) blendPixel(index, MapRenderer2.mixColor(topInner, 0x000000, 0.10f), (-0.40f - vein) * 0.40f);


                // Lights the top from the upper left: 1.08 at the centre, 0.952 at the bottom edge
                // below the centre, and 1.176 at the left edge; the slope halves toward the core.
                float faceLight = 1.08f - 0.16f * ((x - cx) / radius * 0.6f + (y - cy) / radius * 0.8f)
                        * (1f - coreFactor * 0.5f);
                scalePixel(index, faceLight);


                // A shade-colour band from 9 to 3 units inside the outline, strongest (0.85) at
                // the inner end and gone at 3 units.
                if (d > -9f) blendPixel(index, shade, (1f - smoothstep(-9f, -3f, d)) * 0.85f);

                // Darkens the last 2.2 units inside the edge as an outline.
                if (d > -2.2f) scalePixel(index, 0.80f);
                covered[index] = 1f;
            }
        });
    }

    /**
     * Returns a new four-colour array per call in the order drawRealmLayer reads it; the enum
     * switch has no default, so it must name every Realm constant.
     */
    private static int[] realmPalette(Mission.Realm realm) {
        return switch (realm) {


            case MIDGARD -> new int[]{0x7FCF5A, 0x5AAE48, 0xF0DC98, 0x9A7454};
            case ASGARD -> new int[]{0xFAF6FF, 0xE8E0F8, 0xFFD870, 0xE2D6BC};
            case ALFHEIM -> new int[]{0xFBEEF4, 0xF0D4E4, 0xFFF6E0, 0xD8C8D8};

            case MUSPELHEIM -> new int[]{0x5A3A48, 0x3A2438, 0xFF8A3A, 0x3A222C};

            case WALHALLA -> new int[]{0xF2CF7A, 0xE0B058, 0xFBE8B8, 0xC8945A};
            case JOTUNHEIM -> new int[]{0xC8D8E8, 0x9AB8D4, 0xE8F2FA, 0x6C86AA};
            case NIFLHEIM -> new int[]{0xF2F8FF, 0xCFE4F6, 0xE4F4FF, 0x7A9CC8};
            case SVARTALFHEIM -> new int[]{0xC89A6A, 0xA87A50, 0xE8C090, 0x6A4A36};
            case GINNUNGAGAP -> new int[]{0x6A5AC8, 0x3A2E8A, 0x9AF0FF, 0x2C2466};
        };
    }

    /**
     * Passes straight through to Canvas.ColorLerp with the same arguments.
     */
    private static int mixColor(int colorA, int colorB, float factor) {
        return Canvas.ColorLerp(colorA, colorB, factor);
    }


    /**
     * Soft disc in game units: full weight up to radius - fade, falling to zero at radius + 0.3
     * fade. With radius 10 and fade 2 it is solid to 8 and gone at 10.6; the pixel scan box
     * reaches about 17 pixels from the centre.
     */
    private void drawGlowDisc(float cx, float cy, float radius, int color, float alpha, float fade) {
        float px = cx * SCALE, py = cy * SCALE, pr = radius * SCALE + fade * SCALE + 2f;
        // Scans sequentially, unlike the full-frame passes.
        for (int yy = Math.max(0, (int) (py - pr)); yy <= Math.min(HEIGHT - 1, (int) (py + pr)); yy++) {
            for (int xx = Math.max(0, (int) (px - pr)); xx <= Math.min(WIDTH - 1, (int) (px + pr)); xx++) {
                float dd = (float) Math.hypot(xx / SCALE - cx, yy / SCALE - cy);
                float a = 1f - smoothstep(radius - fade, radius + fade * 0.3f, dd);
                if (a > 0f) blendPixel(yy * WIDTH + xx, color, alpha * a);
            }
        }
    }


    /**
     * Stamps soft discs along the segment about every 1.5 game units, with the diameter
     * interpolated from width0 to width1. A 30-unit line gives 20 steps and 21 discs; overlapping
     * stamps blend repeatedly, so alphas below 1 build up stronger than the given value.
     */
    private void drawThickLine(float x0, float y0, float x1, float y1, float width0, float width1, int color, float alpha) {
        // At least two steps, so even zero-length lines get three discs.
        int steps = Math.max(2, (int) ((float) Math.hypot(x1 - x0, y1 - y0) / 1.5f));
        for (int i = 0; i <= steps; i++) {
            float t = (float) i / steps;
            drawGlowDisc(x0 + (x1 - x0) * t, y0 + (y1 - y0) * t,
                    (width0 + (width1 - width0) * t) / 2f, color, alpha, 0.8f);
        }
    }


    /**
     * Fills a triangle given in game units by testing each pixel in its bounding box, widened by
     * one pixel, against the three edge functions.
     */
    private void fillTriangle(float x0, float y0, float x1, float y1, float x2, float y2, int color, float alpha) {
        float minX = Math.min(x0, Math.min(x1, x2)) * SCALE, maxX = Math.max(x0, Math.max(x1, x2)) * SCALE;
        float minY = Math.min(y0, Math.min(y1, y2)) * SCALE, maxY = Math.max(y0, Math.max(y1, y2)) * SCALE;
        for (int yy = Math.max(0, (int) minY); yy <= Math.min(HEIGHT - 1, (int) maxY + 1); yy++) {
            for (int xx = Math.max(0, (int) minX); xx <= Math.min(WIDTH - 1, (int) maxX + 1); xx++) {
                float pxGame = xx / SCALE, pyGame = yy / SCALE;
                float d1 = (pxGame - x1) * (y0 - y1) - (x0 - x1) * (pyGame - y1);
                float d2 = (pxGame - x2) * (y1 - y2) - (x1 - x2) * (pyGame - y2);
                float d3 = (pxGame - x0) * (y2 - y0) - (x2 - x0) * (pyGame - y0);
                // Inside when all edge functions share a sign.
                boolean negative = d1 < 0 || d2 < 0 || d3 < 0;
                boolean positive = d1 > 0 || d2 > 0 || d3 > 0;
                // A pixel is filled unless the edge functions have both signs, so either winding
                // order works and points on an edge count as inside.
                if (!(negative && positive)) blendPixel(yy * WIDTH + xx, color, alpha);
            }
        }
    }


    /**
     * Antialiased elliptical ring: normalised distance 1 marks the outline, and distance from it
     * is approximated by |dist - 1| times the smaller semi-axis. For a circle of radius 30 with
     * stroke 4, pixels within 1.2 units are solid, fading to nothing at 2.8.
     */
    private void drawEllipse(float cx, float cy, float rw, float rh, float stroke, int color, float alpha) {
        float pr = Math.max(rw, rh) * SCALE + stroke * SCALE + 2f;
        for (int yy = Math.max(0, (int) (cy * SCALE - pr)); yy <= Math.min(HEIGHT - 1, (int) (cy * SCALE + pr)); yy++) {
            for (int xx = Math.max(0, (int) (cx * SCALE - pr)); xx <= Math.min(WIDTH - 1, (int) (cx * SCALE + pr)); xx++) {
                float nx = (xx / SCALE - cx) / rw, ny = (yy / SCALE - cy) / rh;
                float dist = (float) Math.sqrt(nx * nx + ny * ny);
                float a = 1f - smoothstep(stroke / 2f - 0.8f, stroke / 2f + 0.8f,
                        Math.abs((dist - 1f) * Math.min(rw, rh)));
                if (a > 0f) blendPixel(yy * WIDTH + xx, color, alpha * a);
            }
        }
    }


    /**
     * Stamps soft discs along an arc from angle0 to angle1 in radians, with the step count from
     * the arc length: a half turn of radius 10 gives 26 steps, never fewer than 6.
     */
    private void drawArc(float cx, float cy, float radius, float angle0, float angle1, float width, int color, float alpha) {
        int steps = Math.max(6, (int) (Math.abs(angle1 - angle0) * radius / 1.2f));
        for (int i = 0; i <= steps; i++) {
            float t = (float) i / steps;
            float angle = angle0 + (angle1 - angle0) * t;
            // Tapers the stroke: 0.35 of the width at both ends, full width at the middle.
            float wid = width * (0.35f + 0.65f * (float) Math.sin(Math.PI * t));
            drawGlowDisc(cx + (float) Math.cos(angle) * radius, cy + (float) Math.sin(angle) * radius,
                    wid / 2f, color, alpha, 0.6f);
        }
    }


    /**
     * Draws a box seen from the front: a shadow, a dark outline, the side face z units tall, the
     * top face raised by z, and a highlight strip. Later rectangles cover earlier ones.
     */
    private void drawPlatform(float cx, float cy, float w, float h, float z, int top, int side) {
        // Shadow offset 3 units down-right, widened by 0.4 of the height to suggest a longer cast.
        fillRect(cx - w / 2f + 3f, cy - h / 2f + 3f, cx + w / 2f + 3f + z * 0.4f, cy + h / 2f + 3f,
                0x1A1008, 0.25f);


        // A 0.6-unit darkened outline around the whole silhouette including the raised top.
        fillRect(cx - w / 2f - 0.6f, cy - h / 2f - z - 0.6f, cx + w / 2f + 0.6f, cy + h / 2f + 0.6f,
                MapRenderer2.mixColor(side, 0x000000, 0.55f), 0.8f);

        // Side face: the bottom z units of the footprint.
        fillRect(cx - w / 2f, cy + h / 2f - z, cx + w / 2f, cy + h / 2f, side, 1f);

        // Top face shifted up by z, leaving the side face visible below it.
        fillRect(cx - w / 2f, cy - h / 2f - z, cx + w / 2f, cy + h / 2f - z, top, 1f);

        // 1.2-unit lightened strip along the top face's back edge.
        fillRect(cx - w / 2f, cy - h / 2f - z, cx + w / 2f, cy - h / 2f - z + 1.2f,
                MapRenderer2.mixColor(top, 0xFFFFFF, 0.45f), 1f);
    }


    /**
     * A 20 by 12 platform with a 7-unit rise, capped by a trim-coloured roof band and a small
     * door.
     */
    private void drawTemple(float cx, float cy, int trim) {
        float w = 20f, h = 12f, z = 7f;

        drawPlatform(cx, cy, w, h, z, 0xF2E8D4, 0xC8B89A);


        // Dark trim outline, then a lighter upper half and darker lower half split at cy - z, with
        // a highlight line on that split.
        fillRect(cx - w / 2f - 1.6f, cy - h / 2f - z - 3.6f, cx + w / 2f + 1.6f, cy + h / 2f - z + 1.6f,
                MapRenderer2.mixColor(trim, 0x000000, 0.5f), 0.85f);
        fillRect(cx - w / 2f - 1f, cy - h / 2f - z - 3f, cx + w / 2f + 1f, cy - z,
                MapRenderer2.mixColor(trim, 0xFFFFFF, 0.18f), 1f);
        fillRect(cx - w / 2f - 1f, cy - z, cx + w / 2f + 1f, cy + h / 2f - z + 1f,
                MapRenderer2.mixColor(trim, 0x000000, 0.18f), 1f);

        fillRect(cx - w / 2f - 1f, cy - z - 0.6f, cx + w / 2f + 1f, cy - z + 0.6f,
                MapRenderer2.mixColor(trim, 0xFFFFFF, 0.45f), 1f);

        // Brown door, 3 units wide, 3.5 units tall, at the front edge.
        fillRect(cx - 1.5f, cy + h / 2f - 3.5f, cx + 1.5f, cy + h / 2f, 0x5A3A20, 1f);
    }


    /**
     * Three overlapping triangles: the full roof in darkened body colour, its left half in the
     * body colour, and a ridge cap near the apex in the edge colour.
     */
    private void drawRoof(float cx, float cy, float width, int body, int edge) {
        fillTriangle(cx - width, cy + width * 0.6f, cx, cy - width * 0.9f, cx + width, cy + width * 0.6f,
                MapRenderer2.mixColor(body, 0x000000, 0.25f), 0.9f);

        fillTriangle(cx - width, cy + width * 0.6f, cx, cy - width * 0.9f, cx - width * 0.05f, cy + width * 0.6f, body, 0.95f);
        fillTriangle(cx - width * 0.36f, cy - width * 0.32f, cx, cy - width * 0.9f, cx + width * 0.34f, cy - width * 0.30f,
                edge, 0.95f);
    }


    /**
     * Scatters count orbs in a disc; the square root of a uniform value spreads them evenly by
     * area instead of clumping at the centre. Each orb takes three draws from the shared random.
     */
    private void scatterSparks(float cx, float cy, float radius, int count, int color) {
        for (int i = 0; i < count; i++) {
            float a = random.nextFloat() * 6.283f, r = (float) Math.sqrt(random.nextFloat()) * radius;
            drawOrb(cx + (float) Math.cos(a) * r, cy + (float) Math.sin(a) * r, 5f + random.nextFloat() * 4f, color, 1f);
        }
    }


    /**
     * Covers pixel columns from floor(x0 * SCALE) up to but excluding ceil(x1 * SCALE): x0 = 1 and
     * x1 = 2 fill pixels 1 and 2. Ranges are cut to the canvas.
     */
    private void fillRect(float x0, float y0, float x1, float y1, int color, float alpha) {
        for (int yy = Math.max(0, (int) (y0 * SCALE)); yy < Math.min(HEIGHT, (int) Math.ceil(y1 * SCALE)); yy++)
            for (int xx = Math.max(0, (int) (x0 * SCALE)); xx < Math.min(WIDTH, (int) Math.ceil(x1 * SCALE)); xx++)
                blendPixel(yy * WIDTH + xx, color, alpha);
    }


    /**
     * Square pillar: a platform w by w raised h, two small lighter caps at its top corners and a
     * central cap block in the cap colour.
     */
    private void drawPillar(float cx, float cy, float w, float h, int body, int cap) {
        drawPlatform(cx, cy, w, w, h, MapRenderer2.mixColor(body, 0xFFFFFF, 0.2f), MapRenderer2.mixColor(body, 0x000000, 0.12f));

        for (int sx = -1; sx <= 1; sx += 2)
            fillRect(cx + sx * w * 0.3f - w * 0.12f, cy - w / 2f - h - 2.4f,
                    cx + sx * w * 0.3f + w * 0.12f, cy - w / 2f - h,
                    MapRenderer2.mixColor(body, 0xFFFFFF, 0.3f), 1f);
        fillRect(cx - w * 0.2f, cy - h - w * 0.2f, cx + w * 0.2f, cy - h + w * 0.2f, cap, 1f);
    }


    /**
     * Each row is {x offset, y offset, radius} as fractions of the cloud size.
     */
    private static final float[][] CLOUD_OFFSETS = {
            {-0.62f, 0.12f, 0.36f}, {-0.30f, -0.22f, 0.46f}, {0.14f, -0.30f, 0.50f},
            {0.52f, -0.04f, 0.42f}, {0.20f, 0.20f, 0.44f}, {-0.20f, 0.24f, 0.40f}
    };

    /**
     * Puffy cloud from six discs: a faint shadow shifted down-right, then a darkened enlarged
     * outline, the base colour, and a smaller highlight shifted up-left. mirror flips the x
     * offsets.
     */
    private void drawCloud(float cx, float cy, float size, boolean mirror, int light, int base) {
        for (float[] puff : CLOUD_OFFSETS)
            drawGlowDisc(cx + (mirror ? -puff[0] : puff[0]) * size + size * 0.12f,
                    cy + puff[1] * size + size * 0.20f, puff[2] * size, 0x1A2A10, 0.22f, 1f);
        for (int pass = 0; pass < 3; pass++) {
            int tint = pass == 0 ? MapRenderer2.mixColor(base, 0x000000, 0.45f) : pass == 1 ? base : light;
            for (float[] puff : CLOUD_OFFSETS) {
                float pxx = cx + (mirror ? -puff[0] : puff[0]) * size, pyy = cy + puff[1] * size, prr = puff[2] * size;
                // The outline pass enlarges each puff by at least 1.2 units or 3.5% of the size,
                // whichever is larger.
                if (pass == 0) prr += Math.max(1.2f, size * 0.035f);
                // The highlight pass shrinks puffs to 84% and shifts them up and left, so the base
                // colour shows as a rim below-right.
                if (pass == 2) {
                    pxx -= 0.04f * size;
                    pyy -= 0.1f * size;
                    prr *= 0.84f;
                }
                drawGlowDisc(pxx, pyy, prr, tint, 1f, 0.7f);
            }
        }
    }


    /**
     * Shaded ball: an offset soft shadow, the body, and a smaller lighter highlight toward the
     * upper left.
     */
    private void drawOrb(float cx, float cy, float radius, int color, float alpha) {
        drawGlowDisc(cx + radius * 0.18f, cy + radius * 0.25f, radius, 0x1A1008, alpha * 0.28f, radius * 0.35f);
        drawGlowDisc(cx, cy, radius, color, alpha, radius * 0.12f);
        drawGlowDisc(cx - radius * 0.28f, cy - radius * 0.30f, radius * 0.50f,
                MapRenderer2.mixColor(color, 0xFFFFFF, 0.35f), alpha * 0.6f, radius * 0.30f);
    }


    /**
     * Per-realm decorations in game units around the realm centre. Several cases draw from the
     * shared random, so their placements depend on the Realm declaration order and on earlier
     * consumers such as drawTowers.
     */
    private void drawRealmEmblem(Mission.Realm realm) {
        float cx = realm.x, cy = realm.y, radius = realm.r;
        switch (realm) {
            case MIDGARD -> {
                for (int i = 0; i < 6; i++) {
                    // Six field patches in two rows of three, spaced 30 units across and 22 down,
                    // each made of four slanted strokes alternating between two colours.
                    float lx = cx - 40f + (i % 3) * 30, ly = cy + radius * 0.52f + (i / 3) * 22f;
                    for (int mark = 0; mark < 4; mark++)
                        drawThickLine(lx - 12f, ly + mark * 4f - 6f, lx + 12f, ly + mark * 4f - 8f, 3f, 3f,
                                i % 2 == 0 ? 0xE8D070 : 0xA8D860, 0.8f);
                }
                // Three orb clusters around the realm, consuming the shared random.
                scatterSparks(cx - radius * 0.55f, cy - radius * 0.10f, 32f, 18, 0x3F9A3A);
                scatterSparks(cx + radius * 0.55f, cy + radius * 0.15f, 28f, 14, 0x3F9A3A);
                scatterSparks(cx - radius * 0.10f, cy - radius * 0.62f, 24f, 9, 0x4AA844);
                drawEllipse(cx, cy, 26f, 22f, 7f, 0xB8B0A0, 1f);
                // Eight orbs at 45-degree steps on the 26 by 22 stone ring.
                for (int i = 0; i < 8; i++)
                    drawOrb(cx + (float) Math.cos(i * Math.PI / 4) * 26f,
                            cy + (float) Math.sin(i * Math.PI / 4) * 22f, 4.5f, 0xD8D0C0, 1f);
                drawTemple(cx + 45f, cy - 40f, 0xD8603A);
                drawTemple(cx + 62f, cy - 30f, 0xE07A3A);
                drawTemple(cx + 50f, cy - 18f, 0xD8603A);
            }
            case WALHALLA -> {
                // Four slanted lines at the lower left, each lower and slightly steeper than the
                // last.
                for (int i = 0; i < 4; i++)
                    drawThickLine(cx - radius * 0.7f, cy + radius * (0.30f + i * 0.10f),
                            cx - radius * 0.2f, cy + radius * (0.25f + i * 0.12f),
                            3f, 3f, 0xD8A050, 0.6f);

                // A wide stroke-16 ring, a thin darker ring on it, and an inner shadow ring offset
                // 3 units down.
                drawEllipse(cx, cy, 50f, 38f, 16f, 0xE8C890, 1f);
                drawEllipse(cx, cy, 50f, 38f, 3f, 0x9A7040, 0.8f);
                drawEllipse(cx, cy + 3f, 42f, 30f, 3f, 0x6A4A20, 0.5f);
                drawGlowDisc(cx, cy, 30f, 0xF8E0A8, 1f, 3f);
                // Sixteen studs at 22.5-degree steps on the 50 by 38 ring.
                for (int i = 0; i < 16; i++)
                    drawGlowDisc(cx + (float) Math.cos(i * Math.PI / 8) * 50f,
                            cy + (float) Math.sin(i * Math.PI / 8) * 38f, 2.4f, 0xFFF4DC, 1f, 0.8f);
                drawTemple(cx + 62f, cy - 52f, 0xE8B030);
                drawTemple(cx + 80f, cy - 36f, 0xE8B030);
                drawPlatform(cx - 64f, cy - 46f, 14f, 14f, 18f, 0xF2E2C0, 0xD8C098);
            }
            case NIFLHEIM -> {
                drawRoof(cx - 52f, cy - 34f, 40f, 0x6A8CC0, 0xFFFFFF);
                drawRoof(cx + 30f, cy - 52f, 50f, 0x5A7CB4, 0xFFFFFF);
                drawRoof(cx + 66f, cy + 4f, 32f, 0x6A8CC0, 0xFFFFFF);

                drawGlowDisc(cx - 6f, cy + 24f, 30f, 0x9AD8F0, 1f, 5f);
                drawEllipse(cx - 6f, cy + 24f, 30f, 26f, 4f, 0xFFFFFF, 0.9f);
                drawEllipse(cx - 6f, cy + 24f, 18f, 15f, 2f, 0xE0F6FF, 0.8f);
                drawGlowDisc(cx - 6f, cy + 22f, 9f, 0x4AB0E0, 1f, 3f);
                // Nine icicles at random angles 44 to 74 units out, with vertical spread squashed
                // to 0.6; each is a blue spike with a pale inner spike.
                for (int i = 0; i < 9; i++) {
                    float a = random.nextFloat() * 6.28f, len = 44f + random.nextFloat() * 30f;
                    float tipX = cx + (float) Math.cos(a) * len, tipY = cy + 30f + (float) Math.sin(a) * len * 0.6f;
                    fillTriangle(tipX - 4f, tipY + 4f, tipX, tipY - 13f, tipX + 4f, tipY + 4f, 0x8CC4EC, 1f);
                    fillTriangle(tipX - 1f, tipY + 4f, tipX, tipY - 10f, tipX + 2f, tipY + 4f, 0xE8F6FF, 0.9f);
                }
                // Five large faint white discs as mist, alternating up and down by 20 units.
                for (int i = 0; i < 5; i++)
                    drawGlowDisc(cx - 60f + i * 30, cy + 8f + (i % 2) * 20f, 26f, 0xFFFFFF, 0.22f, 20f);
            }
            case JOTUNHEIM -> {
                drawRoof(cx - 60f, cy - 40f, 40f, 0x7A8CA8, 0xFFFFFF);
                drawRoof(cx + 55f, cy - 45f, 46f, 0x6A7C98, 0xFFFFFF);
                drawRoof(cx - 20f, cy - 75f, 34f, 0x7A8CA8, 0xFFFFFF);

                drawGlowDisc(cx + 35f, cy + 55f, 30f, 0xBFE6F6, 1f, 5f);
                drawEllipse(cx + 35f, cy + 55f, 30f, 30f, 3f, 0xFFFFFF, 0.8f);

                // Four wall segments forming a square of half-size 28 by 24: top and bottom for ar
                // = -1 and 1, then left and right.
                for (int ar = -1; ar <= 1; ar += 2) {
                    drawThickLine(cx - 28f, cy + ar * 24, cx + 28f, cy + ar * 24, 7f, 7f, 0x9AA4B4, 1f);
                    drawThickLine(cx + ar * 28, cy - 24f, cx + ar * 28, cy + 24f, 7f, 7f, 0x9AA4B4, 1f);
                }

                // Corner pillars at (±28, ±24): even i goes left, i below 2 goes top.
                for (int i = 0; i < 4; i++)
                    drawPillar(cx + (i % 2 == 0 ? -28 : 28), cy + (i < 2 ? -24 : 24), 12f, 12f, 0xB8C4D4, 0x3A78D8);

                drawPillar(cx, cy, 18f, 18f, 0xC8D2E0, 0x3A78D8);
            }
            case MUSPELHEIM -> {

                // Six random walks of five segments starting within 0.2 of the radius; each step
                // moves up to 20 units per axis and is drawn wide orange, then thin yellow.
                for (int i = 0; i < 6; i++) {
                    float a = random.nextFloat() * 6.28f, sx = cx + (float) Math.cos(a) * radius * 0.2f,
                            sy = cy + (float) Math.sin(a) * radius * 0.2f;
                    for (int k = 0; k < 5; k++) {
                        float nx = sx + (random.nextFloat() - 0.5f) * 40f, ny = sy + (random.nextFloat() - 0.5f) * 40f;
                        drawThickLine(sx, sy, nx, ny, 5f, 2f, 0xFF7A20, 1f);
                        drawThickLine(sx, sy, nx, ny, 2f, 1f, 0xFFE070, 1f);
                        sx = nx;
                        sy = ny;
                    }
                }

                // Concentric discs form a crater; the last wide, faint disc adds a glow around it.
                drawGlowDisc(cx, cy - 10f, 46f, 0x2A1A24, 1f, 8f);
                drawGlowDisc(cx, cy - 10f, 30f, 0x4A2A30, 1f, 6f);
                drawGlowDisc(cx, cy - 10f, 16f, 0xFF6A1A, 1f, 4f);
                drawGlowDisc(cx - 4f, cy - 14f, 8f, 0xFFE060, 1f, 3f);
                drawGlowDisc(cx, cy - 10f, 60f, 0xFF6A1A, 0.12f, 30f);
            }
            case SVARTALFHEIM -> {

                // Two dark overlapping discs form a pit for the crystals.
                drawGlowDisc(cx, cy, 52f, 0x3A2A24, 1f, 10f);
                drawGlowDisc(cx - 6f, cy - 6f, 40f, 0x2A1C18, 1f, 8f);
                // Fourteen crystal spikes at random angles 12 to 48 units from the centre.
                for (int i = 0; i < 14; i++) {
                    float a = random.nextFloat() * 6.28f, len = 12f + random.nextFloat() * 36f;
                    float tipX = cx + (float) Math.cos(a) * len, tipY = cy + (float) Math.sin(a) * len;
                    fillTriangle(tipX - 3f, tipY + 4f, tipX, tipY - 8f, tipX + 3f, tipY + 4f, 0x7AE8FF, 1f);
                }

                drawPlatform(cx + 58f, cy + 44f, 18f, 12f, 8f, 0x8A6A50, 0x5A4232);
                drawPlatform(cx + 74f, cy + 30f, 12f, 10f, 12f, 0x8A6A50, 0x5A4232);

                drawGlowDisc(cx + 20f, cy + 16f, 8f, 0xFF9A30, 0.9f, 5f);
                drawGlowDisc(cx + 20f, cy + 16f, 22f, 0xFF9A30, 0.2f, 14f);

                // Three roofs 60 units apart, the middle one raised by 12.
                for (int i = 0; i < 3; i++)
                    drawRoof(cx - 70f + i * 60, cy - 70f + (i == 1 ? -12 : 0), 26f, 0x8A6A4A, 0xD8B890);
            }
            case GINNUNGAGAP -> {

                // Faint disc 1.35 times the realm radius with a wide fade, as a dim halo.
                drawGlowDisc(cx, cy, radius * 1.35f, 0x3A2A8A, 0.35f, radius * 0.5f);

                // Sixty star dots anywhere within 1.5 times the radius.
                for (int i = 0; i < 60; i++) {
                    float a = random.nextFloat() * 6.28f, r = random.nextFloat() * radius * 1.5f;
                    drawGlowDisc(cx + (float) Math.cos(a) * r, cy + (float) Math.sin(a) * r,
                            1f + random.nextFloat() * 1.8f, 0xFFFFFF, 0.9f, 0.8f);
                }

                // Seven orbs on a ring 1.2 to 1.55 times the radius, outside the island.
                for (int i = 0; i < 7; i++) {
                    float a = random.nextFloat() * 6.28f, r = radius * (1.2f + random.nextFloat() * 0.35f);
                    drawOrb(cx + (float) Math.cos(a) * r, cy + (float) Math.sin(a) * r,
                            6f + random.nextFloat() * 8f, 0x9A8AA8, 1f);
                }

                drawEllipse(cx, cy, 48f, 48f, 8f, 0xC8D0E0, 1f);
                drawGlowDisc(cx, cy, 38f, 0x8AB8E0, 1f, 3f);
                drawGlowDisc(cx, cy, 12f, 0x9AF0FF, 1f, 4f);
            }
            case ASGARD -> {

                // Fourteen cloud orbs around the rim (vertical radius 0.95 r, shifted down 10),
                // sizes cycling 26, 32 and 38, then covered by the central disc so only their
                // outer parts show.
                for (int i = 0; i < 14; i++)
                    drawOrb(cx + (float) Math.cos(i * Math.PI * 2 / 14) * radius * 1.05f,
                            cy + (float) Math.sin(i * Math.PI * 2 / 14) * radius * 0.95f + 10f,
                            26f + (i % 3) * 6f, 0xFBF8F2, 0.95f);
                drawGlowDisc(cx, cy, radius * 0.95f, 0xFAF6FF, 1f, 10f);

                drawEllipse(cx, cy + 4f, 78f, 66f, 4f, 0xE0C070, 0.9f);
                drawEllipse(cx, cy, 44f, 44f, 5f, 0xE0C878, 1f);
                for (int i = 0; i < 12; i++)
                    drawGlowDisc(cx + (float) Math.cos(i * Math.PI / 6) * 44f,
                            cy + (float) Math.sin(i * Math.PI / 6) * 44f, 3.2f, 0xFFFFFF, 1f, 0.8f);

                for (int i = 0; i < 9; i++) {
                    // Nine temples on a 64 by 54 ellipse, starting half a step past straight up so
                    // none sits exactly at the top.
                    double ang = -Math.PI / 2 + (i + 0.5) * Math.PI * 2 / 9;
                    drawTemple(cx + (float) Math.cos(ang) * 64f, cy + (float) Math.sin(ang) * 54f + 4f,
                            i % 2 == 0 ? 0xF0B830 : 0xE8A020);
                }
                drawTemple(cx, cy - 6f, 0xF0B830);

                drawGlowDisc(cx, cy, 90f, 0xFFE070, 0.10f, 50f);
            }
            case ALFHEIM -> {

                // Ten cloud orbs around the rim, sizes cycling 18, 23 and 28, partly covered by
                // the disc drawn next.
                for (int i = 0; i < 10; i++)
                    drawOrb(cx + (float) Math.cos(i * Math.PI * 2 / 10) * radius * 1.05f,
                            cy + (float) Math.sin(i * Math.PI * 2 / 10) * radius * 0.9f + 8f,
                            18f + (i % 3) * 5f, 0xFDFAF6, 0.95f);
                drawGlowDisc(cx, cy, radius * 0.9f, 0xFBEEF4, 1f, 8f);

                drawEllipse(cx, cy, 40f, 32f, 5f, 0xF4ECF0, 1f);
                for (int i = 0; i < 10; i++)
                    drawGlowDisc(cx + (float) Math.cos(i * Math.PI / 5) * 40f,
                            cy + (float) Math.sin(i * Math.PI / 5) * 32f, 3.4f, 0xFFFFFF, 1f, 0.8f);
                drawGlowDisc(cx, cy, 14f, 0xFFD870, 1f, 4f);

                drawGlowDisc(cx, cy, 50f, 0xFFE8A0, 0.14f, 30f);

                drawPillar(cx - 50f, cy - 26f, 10f, 22f, 0xF2E8F0, 0xE07AA8);
                drawPillar(cx + 54f, cy - 18f, 9f, 18f, 0xF2E8F0, 0xE07AA8);

                scatterSparks(cx - 30f, cy + 44f, 22f, 8, 0xF0A0C8);
                scatterSparks(cx + 34f, cy + 40f, 20f, 7, 0xF4B0D0);
            }
        }
    }


    /**
     * Draws a curved tapered wooden bridge from the hub to each realm, layered as shadow, plank
     * and highlight, with two leafy clouds along it.
     */
    private void drawBifrost() {
        float hubX = 1000f, hubY = 600f;
        for (Mission.Realm realm : Mission.Realm.values()) {
            float dx = realm.x - hubX, dy = realm.y - hubY;
            float len = (float) Math.hypot(dx, dy);
            // Ends inside the realm, at 0.9 of its radius from the centre along the line toward
            // the hub.
            float endX = realm.x - dx / len * realm.r * 0.9f,
                    endY = realm.y - dy / len * realm.r * 0.9f;

            // Quadratic Bezier from the hub to the realm edge, bent sideways.
            float ctrlX = (hubX + endX) / 2f - dy / len * 40f, ctrlY = (hubY + endY) / 2f + dx / len * 40f;
            // Forty straight pieces approximate the curve.
            int steps = 40;
            float prevX = hubX, prevY = hubY;
            for (int i = 1; i <= steps; i++) {
                float t = (float) i / steps, inv = 1 - t;
                float nx = inv * inv * hubX + 2 * inv * t * ctrlX + t * t * endX;
                float ny = inv * inv * hubY + 2 * inv * t * ctrlY + t * t * endY;
                // Width tapers linearly from 42 at the hub to 8 at the realm; the first piece runs
                // from 42 to 34 * 39 / 40 + 8, about 41.2.
                float w0 = 34f * (1 - (float) (i - 1) / steps) + 8f, w1 = 34f * (1 - t) + 8f;

                // Shadow offset 3 right and 5 down at 0.25 alpha.
                drawThickLine(prevX + 3f, prevY + 5f, nx + 3f, ny + 5f, w0, w1, 0x2A1A0C, 0.25f);

                drawThickLine(prevX, prevY, nx, ny, w0, w1, 0x8A5A30, 1f);

                // A narrower highlight at 35% width, shifted up-left.
                drawThickLine(prevX - 2f, prevY - 3f, nx - 2f, ny - 3f, w0 * 0.35f, w1 * 0.35f, 0xC08A50, 0.9f);
                prevX = nx;
                prevY = ny;
            }

            // Clouds at t = 0.42 and 0.68 on the same curve, nudged to opposite sides, the second
            // mirrored.
            for (int i = 0; i < 2; i++) {
                float t = 0.42f + i * 0.26f, inv = 1 - t;
                drawCloud(inv * inv * hubX + 2 * inv * t * ctrlX + t * t * endX + (i == 0 ? 16f : -16f),
                        inv * inv * hubY + 2 * inv * t * ctrlY + t * t * endY + (i == 0 ? -10f : 10f),
                        26f, i == 1, 0x6CC85A, 0x3E9A44);
            }
        }
    }


    /**
     * Draws the wooden trunk under the hub: three struts on each side, a wide tapered trunk with
     * its shadow, and grain lines.
     */
    private void drawTowers() {
        float hubX = 1000f, hubY = 600f;
        int wood = 0x7A4E2A, woodDark = 0x4E3018;

        for (int side = -1; side <= 1; side += 2) {
            for (int level = 0; level < 3; level++) {
                // Strut feet step outward and downward per level: level 0 ends at (hub ± 60, 805),
                // level 2 at (hub ± 136, 825).
                float tx = hubX + side * (60 + level * 38), ty = hubY + 205f + level * 10;

                // Shadow first, offset 4 right and 6 down, tapering from 30 - 6 * level units to 8
                // like the strut.
                drawThickLine(hubX + side * 20 + 4f, hubY + 156f, tx + 4f, ty + 6f,
                        30 - level * 6, 8f, 0x2A1A0C, 0.25f);
                drawThickLine(hubX + side * 20, hubY + 150f, tx, ty, 30 - level * 6, 8f, wood, 1f);
            }
        }

        // Trunk shadow slightly offset and offset in width, drawn before the trunk so the trunk
        // covers most of it.
        drawThickLine(hubX + 8f, hubY + 30f, hubX + 10f, hubY + 205f, 96f, 120f, 0x2A1A0C, 0.3f);

        drawThickLine(hubX, hubY + 20f, hubX, hubY + 200f, 92f, 116f, wood, 1f);

        // Nine grain lines about 9 units apart from -36 to 36 with up to 4 units of random jitter,
        // fanning out by 1.2 at the base; the first three are lighter and more opaque.
        for (int i = 0; i < 9; i++) {
            float dx = -36 + i * 9 + random.nextFloat() * 4f;
            drawThickLine(hubX + dx, hubY + 40f + random.nextFloat() * 20f, hubX + dx * 1.2f, hubY + 190f,
                    3f, 4f, i < 3 ? 0xB07A48 : woodDark, i < 3 ? 0.8f : 0.5f);
        }
    }


    /**
     * Draws the hub: a warm glow, layered leafy clouds, eleven fruit-like orbs, then marks an
     * ellipse around it covered.
     */
    private void drawCentralIsland() {
        float cx = 1000f, cy = 600f;


        // Very soft wide glow, faint at 0.12 alpha, under everything else here.
        drawGlowDisc(cx, cy, 210f, 0xFFF4C0, 0.12f, 100f);

        // Four outer clouds first, then a large middle one and a lighter top one, so later clouds
        // overlap earlier ones.
        drawCloud(cx - 70f, cy - 40f, 110f, false, 0x4AA84A, 0x2E7A3A);
        drawCloud(cx + 78f, cy - 30f, 104f, true, 0x4AA84A, 0x2E7A3A);
        drawCloud(cx - 60f, cy + 60f, 100f, true, 0x56B44E, 0x33843C);
        drawCloud(cx + 66f, cy + 66f, 96f, false, 0x56B44E, 0x33843C);

        drawCloud(cx + 4f, cy + 6f, 150f, false, 0x6CC85A, 0x3E9A44);
        drawCloud(cx - 14f, cy - 40f, 96f, true, 0x8FDC6A, 0x5AB44E);

        // Offsets from the hub centre in game units for each orb.
        float[][] gems = {
                {-92, -58}, {-40, -92}, {36, -74}, {98, -40},
                {-104, 36}, {-30, 20}, {52, 8}, {110, 58},
                {-58, 96}, {20, 92}, {-8, -30}
        };

        for (float[] gp : gems) {
            float ex = cx + gp[0], ey = cy + gp[1];
            // Each orb: shadow, dark rim, gold body, bright highlight, then a short stem line
            // above.
            drawGlowDisc(ex + 1.5f, ey + 2f, 7.5f, 0x1A2A10, 0.3f, 1f);
            drawGlowDisc(ex, ey, 7.8f, 0x8A5A10, 1f, 0.7f);
            drawGlowDisc(ex, ey, 6.6f, 0xFFC838, 1f, 0.7f);
            drawGlowDisc(ex - 1.8f, ey - 2f, 2.2f, 0xFFFBE0, 1f, 0.6f);
            drawThickLine(ex + 0.5f, ey - 6.5f, ex + 3.0f, ey - 10f, 1.6f, 1.2f, 0x5A3A18, 1f);
        }


        // Bounding box 240 units around the hub, clamped to the canvas.
        int xMin = Math.max(0, (int) ((cx - 240) * SCALE)), xMax = Math.min(WIDTH - 1, (int) ((cx + 240) * SCALE));
        int yMin = Math.max(0, (int) ((cy - 240) * SCALE)), yMax = Math.min(HEIGHT - 1, (int) ((cy + 240) * SCALE));
        for (int yy = yMin; yy <= yMax; yy++) {
            for (int xx = xMin; xx <= xMax; xx++) {
                // Dividing dy by 0.85 makes the region an ellipse 190 units wide and 161.5 tall;
                // inside it coverage becomes 1 regardless of what was drawn.
                float dx = xx / SCALE - cx, dy = (yy / SCALE - cy) / 0.85f;
                if (Math.hypot(dx, dy) < 190f) covered[yy * WIDTH + xx] = 1f;
            }
        }
    }
}
