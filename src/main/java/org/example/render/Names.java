package org.example.render;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.IntBuffer;
import javax.imageio.ImageIO;
import org.lwjgl.opengl.GL33;
import org.lwjgl.system.MemoryUtil;

/**
 * The texture layers of terrain, props, debris and models: their names, their real-world sizes,
 * the generated 256x256 images (colour and surface) and the two GL texture arrays made of them.
 * Layers 0 to 95 are the terrain palette entries that TileTypes.tileColors names; the named model
 * materials follow.
 */
public final class Names {
    static final int TERRAIN_LAYERS = 96;
    private static final String[] MATERIALS = {"cloth", "steel", "gold", "gun", "mech", "mech_dark", "wood", "brass"};
    public static final String[] TEXTURE_NAMES = new String[TERRAIN_LAYERS + MATERIALS.length];
    /** The same list: a name's index is the layer a model box stores. */
    public static final String[] textureLayers = TEXTURE_NAMES;
    public static final int TEXTURE_COUNT = TEXTURE_NAMES.length;
    public static final int LAYER_COUNT = TEXTURE_COUNT;
    public static final int MATERIAL_COUNT = TEXTURE_COUNT;
    /** Metres per texture repeat; 0 lets a tile's own drop size decide (BlockBatchRenderer.fillCornerSizes). */
    public static final float[] LAYER_SCALES = new float[TEXTURE_COUNT];
    static final int SIZE = 256;
    /** How many files the last exportTextures wrote. */
    public static int exportedCount;
    private static int[][][] textures;
    private static int albedoArray, surfaceArray;

    static {
        for (int i = 0; i < TERRAIN_LAYERS; i++) TEXTURE_NAMES[i] = "terrain_%02d".formatted(i);
        for (int i = 0; i < MATERIALS.length; i++) {
            TEXTURE_NAMES[TERRAIN_LAYERS + i] = MATERIALS[i];
            LAYER_SCALES[TERRAIN_LAYERS + i] = 1f;
        }
    }

    private Names() {
    }

    /** The generated images, [0] colour and [1] surface (normal xy, metal, gloss), each [layer][y * 256 + x] ARGB. */
    public static synchronized int[][][] textures() {
        if (textures == null) {
            int[][][] t = new int[2][TEXTURE_COUNT][];
            for (int layer = 0; layer < TEXTURE_COUNT; layer++) {
                t[0][layer] = new int[SIZE * SIZE];
                t[1][layer] = new int[SIZE * SIZE];
                generate(layer, t[0][layer], t[1][layer]);
            }
            textures = t;
        }
        return textures;
    }

    private static void generate(int layer, int[] albedo, int[] surface) {
        int base = Palette.colorOf(layer);
        boolean metal = layer >= TERRAIN_LAYERS + 1 && layer != TERRAIN_LAYERS + 6;
        int cells = 8 + layer % 3 * 8;
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                float n = noise(layer, x, y, cells) * 0.65f + noise(layer + 97, x, y, cells * 4) * 0.35f;
                float k = 0.78f + 0.4f * n;
                int r = Math.min(255, (int) ((base >> 16 & 255) * k));
                int g = Math.min(255, (int) ((base >> 8 & 255) * k));
                int b = Math.min(255, (int) ((base & 255) * k));
                albedo[y * SIZE + x] = 0xFF000000 | r << 16 | g << 8 | b;
                float dx = noise(layer, x + 1, y, cells) - noise(layer, x - 1, y, cells);
                float dy = noise(layer, x, y + 1, cells) - noise(layer, x, y - 1, cells);
                int nx = Math.clamp(Math.round(128 - dx * 600), 0, 255), ny = Math.clamp(Math.round(128 - dy * 600), 0, 255);
                surface[y * SIZE + x] = (metal ? 0xB0 : 0x60) << 24 | nx << 16 | ny << 8 | (metal ? 200 : 0);
            }
        }
    }

    /** Value noise on a grid of cells x cells that wraps at the texture's edge, 0..1. */
    static float noise(int seed, int x, int y, int cells) {
        float fx = Math.floorMod(x, SIZE) * cells / (float) SIZE, fy = Math.floorMod(y, SIZE) * cells / (float) SIZE;
        int x0 = (int) fx, y0 = (int) fy;
        float tx = fx - x0, ty = fy - y0;
        tx = tx * tx * (3 - 2 * tx);
        ty = ty * ty * (3 - 2 * ty);
        float a = hash(seed, x0 % cells, y0 % cells), b = hash(seed, (x0 + 1) % cells, y0 % cells);
        float c = hash(seed, x0 % cells, (y0 + 1) % cells), d = hash(seed, (x0 + 1) % cells, (y0 + 1) % cells);
        return (a + (b - a) * tx) + ((c + (d - c) * tx) - (a + (b - a) * tx)) * ty;
    }

    static float hash(int seed, int x, int y) {
        int h = seed * 374761393 + x * 668265263 + y * 2147483647;
        h = (h ^ h >>> 13) * 1274126177;
        return ((h ^ h >>> 16) & 0xFFFF) / 65535f;
    }

    /** The colour texture array (GL_TEXTURE_2D_ARRAY, one layer per name), made on first use; needs a current GL context. */
    public static int albedoArray() {
        if (albedoArray == 0) albedoArray = upload(textures()[0]);
        return albedoArray;
    }

    /** The surface texture array: normal x and y in red and green, metal in blue, gloss in alpha. */
    public static int surfaceArray() {
        if (surfaceArray == 0) surfaceArray = upload(textures()[1]);
        return surfaceArray;
    }

    private static int upload(int[][] layers) {
        int id = GL33.glGenTextures();
        GL33.glBindTexture(GL33.GL_TEXTURE_2D_ARRAY, id);
        GL33.glTexImage3D(GL33.GL_TEXTURE_2D_ARRAY, 0, GL33.GL_RGBA8, SIZE, SIZE, layers.length, 0,
                GL33.GL_BGRA, GL33.GL_UNSIGNED_INT_8_8_8_8_REV, (IntBuffer) null);
        IntBuffer buffer = MemoryUtil.memAllocInt(SIZE * SIZE);
        for (int layer = 0; layer < layers.length; layer++) {
            buffer.clear();
            buffer.put(layers[layer]).flip();
            GL33.glTexSubImage3D(GL33.GL_TEXTURE_2D_ARRAY, 0, 0, 0, layer, SIZE, SIZE, 1,
                    GL33.GL_BGRA, GL33.GL_UNSIGNED_INT_8_8_8_8_REV, buffer);
        }
        MemoryUtil.memFree(buffer);
        GL33.glGenerateMipmap(GL33.GL_TEXTURE_2D_ARRAY);
        GL33.glTexParameteri(GL33.GL_TEXTURE_2D_ARRAY, GL33.GL_TEXTURE_MIN_FILTER, GL33.GL_LINEAR_MIPMAP_LINEAR);
        GL33.glTexParameteri(GL33.GL_TEXTURE_2D_ARRAY, GL33.GL_TEXTURE_MAG_FILTER, GL33.GL_LINEAR);
        GL33.glTexParameteri(GL33.GL_TEXTURE_2D_ARRAY, GL33.GL_TEXTURE_WRAP_S, GL33.GL_REPEAT);
        GL33.glTexParameteri(GL33.GL_TEXTURE_2D_ARRAY, GL33.GL_TEXTURE_WRAP_T, GL33.GL_REPEAT);
        GL33.glBindTexture(GL33.GL_TEXTURE_2D_ARRAY, 0);
        return id;
    }

    /** Writes every colour and surface image as a PNG into dir (made if missing) and counts them in exportedCount. */
    public static void exportTextures(File dir) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
        int[][][] t = textures();
        int count = 0;
        for (int set = 0; set < 2; set++) {
            for (int layer = 0; layer < TEXTURE_COUNT; layer++) {
                BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
                image.setRGB(0, 0, SIZE, SIZE, t[set][layer], 0, SIZE);
                ImageIO.write(image, "png", new File(dir, new File(Palette.fileName(layer, set == 1)).getName()));
                count++;
            }
        }
        exportedCount = count;
    }
}
