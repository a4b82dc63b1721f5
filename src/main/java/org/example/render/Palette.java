package org.example.render;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/** The base colour of each texture layer, the layers' averages, small ramps for the software icon renderer, and texture file names. */
public final class Palette {
    private static final int[] MATERIAL_COLORS = {0xD8CDB8, 0x9AA3AD, 0xD9A83A, 0x4A4E55, 0x7C8590, 0x3C4148, 0x8A5A34, 0xB8913F};
    private static final int RAMP_SIZE = 16;
    private static Table cached;

    /** An ARGB image read back from a file. */
    public record Image(int width, int height, int[] pixels) {
    }

    /** Every layer's colour image scaled down to getSize() x getSize() ARGB texels. */
    public static final class Table {
        private final int[][] ramps;

        Table(int[][] ramps) {
            this.ramps = ramps;
        }

        public int[][] getRamps() {
            return ramps;
        }

        public int getSize() {
            return RAMP_SIZE;
        }
    }

    private Palette() {
    }

    /**
     * The base colour of layer index as 0xRRGGBB. Terrain layers get earthy hues spread by a hash
     * (greens, browns, greys), the named materials their own colour.
     */
    public static int colorOf(int index) {
        if (index >= Names.TERRAIN_LAYERS) return MATERIAL_COLORS[(index - Names.TERRAIN_LAYERS) % MATERIAL_COLORS.length];
        float hue = 0.05f + 0.3f * Names.hash(index, 1, 7);
        float sat = 0.2f + 0.4f * Names.hash(index, 2, 7);
        float val = 0.35f + 0.45f * Names.hash(index, 3, 7);
        return java.awt.Color.HSBtoRGB(hue, sat, val) & 0xFFFFFF;
    }

    /** Mean colour of each layer's colour image, three floats (0..1) per layer. */
    public static float[] averageColors() {
        int[][] albedo = Names.textures()[0];
        float[] out = new float[Names.LAYER_COUNT * 3];
        for (int layer = 0; layer < albedo.length; layer++) {
            long r = 0, g = 0, b = 0;
            for (int p : albedo[layer]) {
                r += p >> 16 & 255;
                g += p >> 8 & 255;
                b += p & 255;
            }
            float n = albedo[layer].length * 255f;
            out[layer * 3] = r / n;
            out[layer * 3 + 1] = g / n;
            out[layer * 3 + 2] = b / n;
        }
        return out;
    }

    /** The ramps table, built once from the colour images (nearest texel). */
    public static synchronized Table create() {
        if (cached == null) {
            int[][] albedo = Names.textures()[0];
            int[][] ramps = new int[albedo.length][RAMP_SIZE * RAMP_SIZE];
            int step = Names.SIZE / RAMP_SIZE;
            for (int layer = 0; layer < albedo.length; layer++)
                for (int y = 0; y < RAMP_SIZE; y++)
                    for (int x = 0; x < RAMP_SIZE; x++) ramps[layer][y * RAMP_SIZE + x] = albedo[layer][y * step * Names.SIZE + x * step];
            cached = new Table(ramps);
        }
        return cached;
    }

    public static synchronized void clearCache() {
        cached = null;
    }

    /** File of a layer's colour image, or of its surface image: textures/NAME.png or textures/NAME_surface.png. */
    public static String fileName(int index, boolean surface) {
        return "textures/" + Names.TEXTURE_NAMES[index] + (surface ? "_surface" : "") + ".png";
    }

    /** Reads an image file's bytes; null when they are no readable image. */
    public static Image decode(byte[] data) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
        if (image == null) return null;
        int w = image.getWidth(), h = image.getHeight();
        return new Image(w, h, image.getRGB(0, 0, w, h, null, 0, w));
    }
}
