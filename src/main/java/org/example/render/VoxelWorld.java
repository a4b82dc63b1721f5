package org.example.render;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Writes a prop model (MaterialMath's 14 floats a vertex) as Wavefront OBJ and reads it back
 * exactly: positions with vertex colours, normals, one face a triangle, and the remaining
 * per-vertex floats (attributes and material) on "#a" comment lines that other tools skip.
 */
public final class VoxelWorld {
    private VoxelWorld() {
    }

    public static String toObj(String name, float[] data) {
        StringBuilder sb = new StringBuilder("# prop model ").append(name).append('\n').append("o ").append(name).append('\n');
        int vertices = data.length / MaterialMath.STRIDE;
        for (int v = 0; v < vertices; v++) {
            int o = v * MaterialMath.STRIDE;
            sb.append("v ").append(data[o]).append(' ').append(data[o + 1]).append(' ').append(data[o + 2])
                    .append(' ').append(data[o + 6]).append(' ').append(data[o + 7]).append(' ').append(data[o + 8]).append('\n');
            sb.append("vn ").append(data[o + 3]).append(' ').append(data[o + 4]).append(' ').append(data[o + 5]).append('\n');
            sb.append("#a ").append(data[o + 9]).append(' ').append(data[o + 10]).append(' ').append(data[o + 11])
                    .append(' ').append(data[o + 12]).append(' ').append(data[o + 13]).append('\n');
        }
        for (int t = 0; t < vertices / 3; t++) {
            int a = t * 3 + 1;
            sb.append(String.format(Locale.ROOT, "f %d//%d %d//%d %d//%d%n", a, a, a + 1, a + 1, a + 2, a + 2));
        }
        return sb.toString();
    }

    /** The model floats of an OBJ written by toObj; null when the text holds none. */
    public static float[] decodeFloats(byte[] obj) {
        String[] lines = new String(obj, StandardCharsets.UTF_8).split("\n");
        int vertices = 0;
        for (String line : lines) if (line.startsWith("v ")) vertices++;
        if (vertices == 0) return null;
        float[] data = new float[vertices * MaterialMath.STRIDE];
        int v = -1, n = -1, a = -1;
        for (String line : lines) {
            String[] p = line.trim().split("\\s+");
            switch (p[0]) {
                case "v" -> put(data, ++v, new int[]{0, 1, 2, 6, 7, 8}, p);
                case "vn" -> put(data, ++n, new int[]{3, 4, 5}, p);
                case "#a" -> put(data, ++a, new int[]{9, 10, 11, 12, 13}, p);
                default -> {
                }
            }
        }
        return data;
    }

    private static void put(float[] data, int vertex, int[] slots, String[] parts) {
        if (vertex * MaterialMath.STRIDE >= data.length) return;
        for (int i = 0; i < slots.length && i + 1 < parts.length; i++) data[vertex * MaterialMath.STRIDE + slots[i]] = Float.parseFloat(parts[i + 1]);
    }
}
