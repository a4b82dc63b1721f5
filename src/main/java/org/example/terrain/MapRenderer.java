/*
 * Precomputes, for each world column, a top height, a packed color, the bottom of a see-through
 * run and a block-8 flag, then reads those buffers to draw two kinds of image. The constructor
 * fills the buffers in parallel over x, and only after that lets stampTrees raise cells under
 * active props, so both renderers see the domes. renderSquare and renderShaded draw a lit top-down
 * square; renderWaterView paints a sky gradient and then marches rays out from the eye for each
 * screen column. Both render at twice the requested size and halve the result with downsample.
 * Every buffer is indexed as x * depth + z.
 */
package org.example.terrain;

import java.util.stream.IntStream;
import org.example.render.Palette;

/** Renders top-down and perspective terrain views to packed RGB pixel arrays. */
public final class MapRenderer {

    /**
     * Indexed by block id masked to 0..255. Only ids 1 to 81 that are not liquid are set, so id 0
     * and ids 82 and up stay false.
     */
    private static final boolean[] transparent = new boolean[256];

    static {
        for (int block = 0; block < 82; block++) {
            transparent[block] = block != 0 && !TileTypes.liquid[block];
        }
    }

    private final World source;
    private final int width;
    private final int depth;
    private final float[] heights;       // top surface height per column, NaN where empty
    private final float[] shadowBottoms; // bottom of the see-through run under the top, or -1000
    private final int[] colors;          // packed top colors
    private final boolean[] isTree;      // columns topped by block 8

    /**
     * These come from the environment's sky when there is one, otherwise from the world options.
     * Only renderWaterView reads them.
     */
    private final int horizonColor;
    private final int zenithColor;
    private final int fogColor;

    public MapRenderer(World source) {
        this.source = source;
        width = source.width;
        depth = source.depth;
        heights = new float[width * depth];
        shadowBottoms = new float[width * depth];
        colors = new int[width * depth];
        isTree = new boolean[width * depth];

        LevelRegistry.Sky sky = source.environment.sky();
        horizonColor = sky != null ? sky.horizonColor() : source.options.horizon;
        zenithColor = sky != null ? sky.zenithColor() : source.options.zenith;
        fogColor = sky != null ? sky.fogColor() : source.options.fog;
        // Ids whose tileColors entry is null keep color 0.
        int[] tileRgb = new int[82];
        int[] tileRgbAlt = new int[82];
        for (int i = 0; i < 82; i++) {
            if (TileTypes.tileColors[i] != null) {
                tileRgb[i] = Palette.colorOf(TileTypes.tileColors[i][0]);
                tileRgbAlt[i] = Palette.colorOf(TileTypes.tileColors[i][1]);
            }
        }
        tileRgb[8] = 0x3CC6D6;
        final BlockStorage storage = source.storage();
        // Each parallel task owns one x and writes only slots x * depth + z, so no two tasks write
        // the same slot. For example, depth 64 puts (x=2, z=5) at index 133.
        IntStream.range(0, width).parallel().forEach(x -> { for (var z = 0; z < depth; z++) {
            final var index = x * depth + z;
            // A negative result marks the column empty, and an empty column gets a NaN height,
            // which both renderers draw as beyond the map.
            final var topY = storage.findLastMatch(x, source.height - 1, z, transparent);
            if (topY < 0) {
                heights[index] = Float.NaN;
                continue;
            }
            final var block = storage.getBlock(x, topY, z);
            // Heights count half a world unit per layer, measured to the top face: topY 9 gives (9
            // + 1) * 0.5 = 5.0.
            heights[index] = (topY + 1) * 0.5f;
            // Walk down through see-through blocks under the top, at most 96 cells.
            var shadowY = topY;
            // For example, topY 40 with see-through blocks at layers 30 through 39 under it stops
            // at shadowY 30, so shadowBottoms is 15.0.
            while (shadowY > 0 && topY - shadowY < 96
                    && transparent[storage.getBlock(x, shadowY - 1, z) & 0xff]) shadowY--;
            // renderWaterView detects -1000 with a < -100 test and then draws that column down to
            // its current bottom.
            shadowBottoms[index] = (shadowY == 0 || topY - shadowY >= 96) ? -1000 : shadowY * 0.5f;
            // This checks TileTypes.transparent, not this class's table.
            isTree[index] = TileTypes.transparent[block] && block == 8;
            // Only id 8 gets a depth-dependent shade; every other id takes its palette color.
            colors[index] = switch (block) {
                case 8 -> treeShade(source, x, topY, z, storage);
                default -> tileRgb[block];
            };
        }});

        // Must run after the parallel fill, because it compares against the finished heights and
        // isTree arrays.
        stampTrees();
    }

    /** Blends the color of block 8 by how many of them are stacked below the top (up to 24). */
    private static int treeShade(World world, int x, int topY, int z, BlockStorage storage) {
        // Counts block-8 layers directly under topY, stopping at 24, at layer 0 or at the first
        // other block. The blend saturates at 16, so 8 stacked layers give a 0.5 mix of the two
        // colors.
        var depth = 0;
        while (depth < 24 && topY - depth - 1 >= 0
                && storage.getBlock(x, topY - depth - 1, z) == 8) depth++;
        return blendColor(0x52D8DE, 0x2A86C0, Math.min(1, depth / 16f));
    }

    /**
     * Paints active props as domes into the height and color buffers.
     * A dome only raises a cell and skips empty cells and cells topped by block 8.
     */
    private void stampTrees() {
        // Inactive props and kinds not listed are skipped. A later prop replaces an earlier one
        // only where its dome stands higher.
        for (var prop : source.props) {
            if (!prop.active) continue;
            final float radius;
            final float height;
            final int color;
            switch (prop.kind) {
                case TREE_OAK -> { radius = 2.2f; height = 4.8f; color = 0x5AA846; }
                case TREE_PINE -> { radius = 1.6f; height = 6.5f; color = 0x2E7C4C; }
                case TREE_PALM -> { radius = 2.0f; height = 6.0f; color = 0x68B04C; }
                case TREE_DEAD -> { radius = 1.2f; height = 3.8f; color = 0x8A6A4A; }
                case BUSH -> { radius = 0.8f; height = 0.8f; color = 0x5AA846; }
                default -> { continue; }
            }
            // Offsets are measured in half-cell units below, so reach covers twice the scaled
            // radius. A scale-1 oak has radius 2.2 and reach ceil(4.4) = 5, so 11 by 11 cells are
            // tested.
            var scaled = radius * prop.scale;
            float tall = height * prop.scale;
            final int propColor = multiplyColors(color, prop.tint);
            var reach = (int) Math.ceil(scaled * 2);
            var cellX = World.toCell(prop.x);
            var cellZ = World.toCell(prop.z);
            for (var cx = -reach; cx <= reach; cx++) {
                for (var cz = -reach; cz <= reach; cz++) {
                    final var mapX = cellX + cx;
                    final var mapZ = cellZ + cz;
                    if (mapX < 0 || mapZ < 0 || mapX >= width || mapZ >= depth) continue;
                    // The distance is 0 at the prop's cell and 1 at the rim. For example, offset
                    // (3, 0) with radius 2.2 gives 1.5 / 2.2 ≈ 0.68.
                    final var dome = (float) Math.hypot(cx * 0.5f, cz * 0.5f) / scaled;
                    if (dome > 1) continue;
                    // The dome rises at most 2.6 above prop.y and follows a hemisphere profile. A
                    // scale-1 pine peaks at min(2.6, 2.6) = 2.6 and is about 1.9 at dome 0.68.
                    final var top = prop.y + Math.min(tall * 0.4f, 2.6f) * (float) Math.sqrt(1 - dome * dome);
                    final var index = mapX * depth + mapZ;
                    // The negated comparison also skips the cell when top is NaN.
                    if (Float.isNaN(heights[index]) || isTree[index] || !(top > heights[index])) continue;
                    heights[index] = top;
                    // Brightness falls from 1.05 at the center to 0.90 at the rim.
                    colors[index] = scaleColor(propColor, 1.05f - dome * 0.15f);
                }
            }
        }
    }

    /** Renders the whole map as a square. */
    public int[] renderSquare(int size) {
        // The crop starts at world origin and spans the larger radius along both axes.
        return renderShaded(size, 0, 0, Math.max(source.radiusX, source.radiusY));
    }

    /** Renders a square top-down crop with slope lighting, sampled at twice the size and downsampled. */
    public int[] renderShaded(int size, float centerX, float centerZ, float span) {
        // Renders at 2x size. span / width gives world units per pixel: size 256 with span 512
        // gives 1 unit per pixel.
        final var width = size * 2;
        final var height = width;
        final var pixels = new int[width * height];
        var cellX = span / width;
        var cellZ = cellX;
        // A fixed light vector, dotted below with the surface normal (-gradientX, 1, -gradientZ).
        final var lightX = -0.55f;
        final var lightY = 0.7f;
        final var lightZ = -0.45f;

        IntStream.range(0, height).parallel().forEach(y -> {
            for (var x = 0; x < width; x++) {
                var worldX = centerX + (x + 0.5f) * cellX;
                var worldZ = centerZ + (y + 0.5f) * cellZ;
                // Pixels that fall outside the grid or on an empty column get the beyond color.
                var index = cellIndex(worldX, worldZ);
                if (index < 0 || Float.isNaN(heights[index])) {
                    pixels[y * width + x] = beyondColor();
                    continue;
                }
                // Block-8 columns skip slope lighting. They are lightened 55% toward a pale color
                // when hasWaterNearby finds a match 1.5 pixels away.
                if (isTree[index]) {
                    var reached = colors[index];
                    if (hasWaterNearby(worldX, worldZ, cellX * 1.5f)) reached = blendColor(reached, 0xF4FBFF, 0.55f);
                    pixels[y * width + x] = reached;
                    continue;
                }
                final var floor = heights[index];
                // Central differences over one pixel each way. Missing neighbors fall back to this
                // cell's height, so map edges read as flat.
                var gradientX = (heightAt(worldX + cellX, worldZ, floor) - heightAt(worldX - cellX, worldZ, floor)) / (2 * cellX);
                var gradientZ = (heightAt(worldX, worldZ + cellZ, floor) - heightAt(worldX, worldZ - cellZ, floor)) / (2 * cellX);
                var normalLength = (float) Math.sqrt(gradientX * gradientX + 1 + gradientZ * gradientZ);
                // On flat ground this equals lightY, 0.7, which slopeShade maps to 0.90.
                var slope = (-gradientX * lightX + lightY + -gradientZ * lightZ) / normalLength;
                var color = colors[index];
                color = scaleColor(color, slopeShade(slope));
                // Only the +x and +z neighbors are compared. A step of more than 1.2 units, or 2.4
                // layers, darkens the pixel by a further 0.72.
                var nearbyRelief = Math.max(Math.abs(heightAt(worldX + cellX, worldZ, floor) - floor),
                    Math.abs(heightAt(worldX, worldZ + cellZ, floor) - floor));
                if (nearbyRelief > 1.2f) color = scaleColor(color, 0.72f);
                pixels[y * width + x] = color;
            }
        });

        return downsample(pixels, width, height);
    }

    private int beyondColor() {
        // One constant per option is mapped to a fixed color. Both renderers use it: renderShaded
        // for off-map pixels, renderWaterView for the band below the horizon.
        return switch (source.options.beyond) {
            case CLOUDS -> 0xF2EEF6;
            case VOID -> 0x1A1A44;
            case LAVA -> 0xFF7A2A;
            case WATER -> 0x2A86C0;
            case SAND -> 0xE8D8B0;
        };
    }

    /**
     * Samples eight points 45 degrees apart on a circle of the given radius. Returns true at the
     * first non-empty cell without the isTree flag whose height exceeds waterLevel - 0.2.
     */
    private boolean hasWaterNearby(float x, float z, float distance) {
        for (var neighbor = 0; neighbor < 8; neighbor++) {
            var angle = neighbor * Math.PI / 4;
            var sampleX = x + (float) Math.cos(angle) * distance;
            var sampleZ = z + (float) Math.sin(angle) * distance;
            var index = cellIndex(sampleX, sampleZ);
            if (index >= 0 && !Float.isNaN(heights[index]) && !isTree[index]
                    && heights[index] > source.waterLevel - 0.2f) return true;
        }
        return false;
    }

    /**
     * Returns -1 off-grid, and every caller tests for a negative index before touching the arrays.
     */
    private int cellIndex(float worldX, float worldZ) {
        var x = World.toCell(worldX);
        var z = World.toCell(worldZ);
        return x < 0 || z < 0 || x >= width || z >= depth ? -1 : x * depth + z;
    }

    /**
     * The caller's fallback is used off-grid and on empty columns, so gradients there come out
     * zero.
     */
    private float heightAt(float worldX, float worldZ, float fallback) {
        var index = cellIndex(worldX, worldZ);
        return index < 0 || Float.isNaN(heights[index]) ? fallback : heights[index];
    }

    /**
     * Three bands: slopes above 0.72 brighten by 8%, slopes above 0.35 scale to 0.90, and the rest
     * scale to 0.74.
     */
    private static float slopeShade(float slope) {
        return slope > 0.72f ? 1.08f : slope > 0.35f ? 0.90f : 0.74f;
    }

    /**
     * Eye-level perspective view: a sky gradient, then terrain columns
     * marched outward from the eye and drawn front to back.
     */
    public int[] renderWaterView(int baseWidth, int baseHeight) {
        final var width = baseWidth * 2;
        final var height = baseHeight * 2;
        final var pixels = new int[width * height];
        final var eyeX = source.eyeX;
        final var eyeY = source.eyeY;
        final var eyeZ = source.eyeZ;
        // viewRange * 2.3 is clamped into [150, 460]. The target is offset from the eye by 0.82
        // and 0.55 of that reach.
        final float reach = Math.clamp(source.viewRange * 2.3f, 150, 460);
        final var targetX = eyeX;
        final var targetY = eyeY + reach * 0.82f;
        final var targetZ = eyeZ + reach * 0.55f;
        final var fieldOfView = 0.62f;
        // The horizon sits 14% of the way down the doubled image. fadeFar ends the ray march, and
        // softFar sets the fog ramp.
        final var horizonRow = height * 0.14f;
        final var fadeFar = Math.max(source.radiusX, source.radiusY) * 1.1f;
        final var softFar = fadeFar * 0.90f;
        final var flatWater = source.options.hasHorizonBand();

        // Every pixel is filled with sky first. The terrain pass only overwrites rows it reaches,
        // so uncovered rows keep the sky.
        for (var y = 0; y < height; y++) {
            // The gradient factor reaches 1 at row 0.24 * height, which is 0.1 * height below the
            // horizon.
            var sky = blendColor(zenithColor, horizonColor,
                Math.min(1, Math.max(0, (y + height * 0.05f) / (horizonRow + height * 0.15f))));
            // When the options report a horizon band, rows below the horizon fade from the horizon
            // color to the beyond color over a quarter of the height.
            if (flatWater && y > horizonRow) sky = blendColor(horizonColor, beyondColor(),
                Math.min(1, (y - horizonRow) / (height * 0.25f)));
            for (var x = 0; x < width; x++) pixels[y * width + x] = sky;
        }

        var keyX = 0.45f;
        var keyY = 0.72f;
        var keyZ = 0.35f;
        var keyLength = (float) Math.sqrt(keyX * keyX + keyY * keyY + keyZ * keyZ);
        final var unitKeyX = keyX / keyLength;
        final var unitKeyY = keyY / keyLength;
        final var unitKeyZ = keyZ / keyLength;
        // Each parallel task owns one screen column x and its own covered array, and writes only
        // pixels in that column.
        IntStream.range(0, width).parallel().forEach(x -> {
            // screenX spans -0.62 to 0.62, and the ray is (screenX, -1) normalized, so the center
            // column marches along (0, -1).
            final var screenX = ((x + 0.5f) / width * 2 - 1) * fieldOfView;
            final var screenZ = -1f;
            final var length = (float) Math.sqrt(screenX * screenX + screenZ * screenZ);
            final var directionX = screenX / length;
            final var directionZ = screenZ / length;
            final var covered = new boolean[height];
            var bottom = height;
            var previous = Float.NaN;
            var previousDistance = 0f;
            // The step is 0.25 until distance 62.5 and 0.4% of the distance beyond that. The march
            // stops at fadeFar or once bottom reaches 0.
            for (var distance = 4f; distance < fadeFar && bottom > 0; distance += Math.max(0.25f, distance * 0.004f)) {
                final var sampleX = targetX + directionX * distance;
                final var sampleY = targetY + directionZ * distance;
                var index = cellIndex(sampleX, sampleY);
                if (index < 0 || Float.isNaN(heights[index])) {
                    previous = Float.NaN;
                    continue;
                }
                final var floor = heights[index];
                final var depth = -directionZ * distance;
                // The screen row is horizonRow plus (targetZ - floor) divided by forward distance,
                // scaled by width * fieldOfView. A row at or below bottom is hidden behind nearer
                // terrain.
                final var projected = (int) (horizonRow + (targetZ - floor) / depth * (width * fieldOfView));
                if (projected >= bottom) {
                    // Hidden samples still update previous, so the next ridge test compares
                    // against them.
                    previous = floor;
                    previousDistance = distance;
                    continue;
                }

                int sampled;
                if (isTree[index]) {
                    // The blend is 0.12 plus half the fraction of fadeFar travelled, capped at
                    // 0.5.
                    sampled = blendColor(colors[index], 0xF0FBFF, Math.min(0.5f, 0.12f + distance / fadeFar * 0.5f));
                } else {
                    final var step = 0.60f;
                    // Central differences 0.6 units apart; off-grid or empty neighbors fall back
                    // to floor.
                    var normalX = -(heightAt(sampleX + step, sampleY, floor) - heightAt(sampleX - step, sampleY, floor)) / (2 * step);
                    var normalZ = -(heightAt(sampleX, sampleY + step, floor) - heightAt(sampleX, sampleY - step, floor)) / (2 * step);
                    var normalLength = (float) Math.sqrt(normalX * normalX + 1 + normalZ * normalZ);
                    var slope = (normalX * unitKeyX + unitKeyY + normalZ * unitKeyZ) / normalLength;
                    // A ridge is a rise over the previous sample of more than 0.6 units or 1.2
                    // times the step length, whichever is larger. It darkens by 0.80, and by a
                    // further 0.92 when at least three rows will show.
                    var ridge = !Float.isNaN(previous) && floor - previous > Math.max(0.6f, (distance - previousDistance) * 1.2f);
                    sampled = scaleColor(colors[index], ridge ? 0.80f * slopeShade(slope) : slopeShade(slope));
                    if (ridge && bottom - projected > 2) sampled = scaleColor(sampled, 0.92f);
                }

                // Fog is zero until 35% of softFar, then ramps linearly and is capped at 0.75.
                // With softFar 400 it stays zero up to distance 140 and reaches 0.5 at 320.
                var fog = (float) Math.max(0.0, Math.min(0.75, (distance - softFar * 0.35f) / (softFar * 0.9f)));
                sampled = blendColor(sampled, fogColor, fog);
                var top = Math.max(0, projected);
                // The span runs from the projected top down to the projected see-through bottom
                // plus one row. With the sentinel set it runs to bottom, and it never extends past
                // bottom.
                var end = shadowBottoms[index] < -100 ? bottom
                    : Math.min(bottom, (int) (horizonRow + (targetZ - shadowBottoms[index]) / depth * (width * fieldOfView)) + 1);
                // edge marks a rise of more than 1.2 units, and its first row is drawn 0.70
                // darker.
                var edge = !Float.isNaN(previous) && floor - previous > 1.2f;
                for (var y = top; y < end; y++) {
                    // Rows already drawn by nearer samples are kept. After this loop, bottom
                    // shrinks past filled rows so that farther samples are clipped earlier.
                    if (covered[y]) continue;
                    pixels[y * width + x] = edge && y == top ? scaleColor(sampled, 0.70f) : sampled;
                    covered[y] = true;
                }
                while (bottom > 0 && covered[bottom - 1]) bottom--;
                previous = floor;
                previousDistance = distance;
            }
        });

        return downsample(pixels, width, height);
    }

    /**
     * Each output pixel averages a 2x2 block by integer division, with alpha forced opaque. Both
     * callers pass doubled sizes, so width and height are even.
     */
    private static int[] downsample(int[] source, int width, int height) {
        final var smallWidth = width / 2;
        final var smallHeight = height / 2;
        final var output = new int[smallWidth * smallHeight];
        for (var y = 0; y < smallHeight; y++) {
            for (var x = 0; x < smallWidth; x++) {
                var red = 0;
                var green = 0;
                var blue = 0;
                for (var sample = 0; sample < 4; sample++) {
                    var color = source[(y * 2 + sample / 2) * width + x * 2 + sample % 2];
                    red += color >> 16 & 0xFF;
                    green += color >> 8 & 0xFF;
                    blue += color & 0xFF;
                }
                output[y * smallWidth + x] = 0xFF000000 | (red / 4) << 16 | (green / 4) << 8 | blue / 4;
            }
        }
        return output;
    }

    /**
     * Truncating per-channel interpolation with no alpha byte: amount 0 gives first and 1 gives
     * second. For example, red 200 and 100 at amount 0.25 give 175.
     */
    static int blendColor(int first, int second, float amount) {
        return (int) ((first >> 16 & 0xFF) * (1 - amount) + (second >> 16 & 0xFF) * amount) << 16
            | (int) ((first >> 8 & 0xFF) * (1 - amount) + (second >> 8 & 0xFF) * amount) << 8
            | (int) ((first & 0xFF) * (1 - amount) + (second & 0xFF) * amount);
    }

    /**
     * Channels are clamped only at 255, which matters for factors above 1: 200 * 1.08 = 216, while
     * 250 * 1.08 clamps to 255.
     */
    static int scaleColor(int rgb, float factor) {
        return Math.min(255, (int) ((rgb >> 16 & 0xFF) * factor)) << 16
            | Math.min(255, (int) ((rgb >> 8 & 0xFF) * factor)) << 8
            | Math.min(255, (int) ((rgb & 0xFF) * factor));
    }

    /**
     * Per-channel product divided by 255, so tint 0xFFFFFF leaves the color unchanged. Tint
     * 0x808080 roughly halves it: 90 * 128 / 255 = 45.
     */
    private static int multiplyColors(int first, int second) {
        return (first >> 16 & 0xFF) * (second >> 16 & 0xFF) / 255 << 16
            | (first >> 8 & 0xFF) * (second >> 8 & 0xFF) / 255 << 8
            | (first & 0xFF) * (second & 0xFF) / 255;
    }
}
