package org.example.render;

/**
 * Point lights of the scene (a boss's glowing heart, a thrown ember). A light lasts one short
 * moment unless it is added again, so the per-frame addLights passes need no clear call.
 */
public final class Lights {
    static final int MAX_LIGHTS = 16;
    private static final long LIFETIME_NANOS = 100_000_000L;
    private static final float[] positions = new float[MAX_LIGHTS * 4];
    private static final float[] colors = new float[MAX_LIGHTS * 4];
    private static final long[] added = new long[MAX_LIGHTS];
    private static int next;

    private Lights() {
    }

    /** Adds a light at (x, y, z) reaching radius, colour 0xRRGGBB at the given intensity. */
    public static synchronized void add(float x, float y, float z, float radius, int color, float intensity) {
        int i = next;
        next = (next + 1) % MAX_LIGHTS;
        positions[i * 4] = x;
        positions[i * 4 + 1] = y;
        positions[i * 4 + 2] = z;
        positions[i * 4 + 3] = radius;
        colors[i * 4] = (color >> 16 & 255) / 255f;
        colors[i * 4 + 1] = (color >> 8 & 255) / 255f;
        colors[i * 4 + 2] = (color & 255) / 255f;
        colors[i * 4 + 3] = intensity;
        added[i] = System.nanoTime();
    }

    /** Uploads the live lights to uLightPos, uLightColor and uLightCount of Camera.SHADER_COMMON. */
    static synchronized void apply(ShaderProgram shader) {
        float[] pos = new float[MAX_LIGHTS * 4], col = new float[MAX_LIGHTS * 4];
        long now = System.nanoTime();
        int count = 0;
        for (int i = 0; i < MAX_LIGHTS; i++) {
            if (added[i] == 0 || now - added[i] > LIFETIME_NANOS) continue;
            System.arraycopy(positions, i * 4, pos, count * 4, 4);
            System.arraycopy(colors, i * 4, col, count * 4, 4);
            count++;
        }
        shader.setUniform4fv("uLightPos", pos);
        shader.setUniform4fv("uLightColor", col);
        shader.setUniform1i("uLightCount", count);
    }
}
