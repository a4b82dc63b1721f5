package org.example.terrain;

/**
 * Quick pictures of a {@link Preset} without building its world: a top-down map and a side
 * profile through the centre, both sampled straight from the {@link TerrainGenerator}; and a
 * top-down picture of a built {@link World}.
 */
public final class PreviewRenderer {

    /** Both views as 0xRRGGBB pixels, row by row. */
    public record Result(int[] topView, int[] sideView) {}

    private static final int SKY = 0x9CC8E8, VOID = 0x141420, WATER = 0x2E6AB0;

    /**
     * Renders the preset's whole map square into a {@code topSize}² top view and the east-west
     * profile through its centre into a {@code sideWidth} x {@code sideHeight} side view.
     */
    public static Result render(Preset preset, int topSize, int sideWidth, int sideHeight) {
        TerrainGenerator generator = new TerrainGenerator(preset);
        TerrainGenerator.Sample sample = new TerrainGenerator.Sample();
        float span = TerrainGenerator.MAP_SIZE;
        int[] top = new int[topSize * topSize];
        for (int py = 0; py < topSize; py++) {
            for (int px = 0; px < topSize; px++) {
                generator.sample((px + 0.5f) * span / topSize, (py + 0.5f) * span / topSize, sample);
                top[py * topSize + px] = columnColor(generator, sample);
            }
        }
        int[] side = new int[sideWidth * sideHeight];
        // One unit of height per pixel row up to the generator's ceiling.
        float unitsPerRow = TerrainGenerator.MAX_HEIGHT / sideHeight;
        for (int px = 0; px < sideWidth; px++) {
            generator.sample((px + 0.5f) * span / sideWidth, generator.centerZ, sample);
            for (int row = 0; row < sideHeight; row++) {
                float y = (sideHeight - row - 0.5f) * unitsPerRow;
                int color = SKY;
                if (y < sample.height) {
                    color = MapRenderer.scaleColor(TileTypes.mapColor[generator.surfaceType(sample, sample.height, 0f, false)],
                            0.55f + 0.45f * y / TerrainGenerator.MAX_HEIGHT);
                } else if (y < sample.waterLevel) {
                    color = liquidColor(sample);
                } else if (sample.floatTop != TerrainGenerator.NO_HEIGHT && y >= sample.floatBase && y < sample.floatTop) {
                    color = MapRenderer.scaleColor(TileTypes.mapColor[generator.surfaceType(sample, sample.floatTop, 0f, true)], 0.8f);
                }
                side[row * sideWidth + px] = color;
            }
        }
        return new Result(top, side);
    }

    /** Colour of one sampled column seen from above, shaded by its height. */
    private static int columnColor(TerrainGenerator generator, TerrainGenerator.Sample sample) {
        boolean floating = sample.floatTop != TerrainGenerator.NO_HEIGHT && sample.floatTop > sample.height;
        float height = floating ? sample.floatTop : sample.height;
        if (height == TerrainGenerator.NO_HEIGHT) return VOID;
        if (!floating && sample.waterLevel > height) return liquidColor(sample);
        int top = generator.surfaceType(sample, height, 0f, floating);
        // Seen from above: the block's top colour.
        return MapRenderer.scaleColor(TileTypes.mapColorAlt[top], 0.6f + 0.4f * height / TerrainGenerator.MAX_HEIGHT);
    }

    /** Lava (block 21) in its own colour, any other liquid as water. */
    private static int liquidColor(TerrainGenerator.Sample sample) {
        return sample.surface == 21 ? TileTypes.mapColor[21] : WATER;
    }

    /**
     * Renders a built world from above: the square of side {@code footprint} units around
     * (centerX, centerZ) into {@code size}² pixels, each the colour of its column's top block
     * (its top colour) shaded by height.
     */
    public static int[] renderWorld(World world, float centerX, float centerZ, float footprint, int size) {
        int[] pixels = new int[size * size];
        for (int py = 0; py < size; py++) {
            for (int px = 0; px < size; px++) {
                int x = World.toCell(centerX - footprint / 2 + (px + 0.5f) * footprint / size);
                int z = World.toCell(centerZ - footprint / 2 + (py + 0.5f) * footprint / size);
                int top = world.surfaceY(x, z);
                int color = VOID;
                if (top >= 0) {
                    int block = world.getBlock(x, top, z);
                    color = MapRenderer.scaleColor(TileTypes.mapColorAlt[block], 0.55f + 0.45f * top / world.sizeY);
                    // Water over the ground tints it.
                    if (world.getBlock(x, top + 1, z) == 8) color = MapRenderer.blendColor(color, WATER, 0.6f);
                }
                pixels[py * size + px] = color;
            }
        }
        return pixels;
    }

    private PreviewRenderer() {}
}
