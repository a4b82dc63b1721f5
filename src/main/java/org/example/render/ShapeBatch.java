package org.example.render;

import java.nio.FloatBuffer;
import org.lwjgl.opengl.GL33;
import org.lwjgl.system.MemoryUtil;

/**
 * Unlit see-through world shapes queued during a frame (markers on the ground, lightning beams,
 * particle sprites) and drawn by flush() through Camera.viewProj, with depth test but no depth
 * writes. A sprite's corners carry uv -1..1 and a mode: 0 solid, 1 soft disc, 2 hard disc.
 */
public final class ShapeBatch {
    private static final int FLOATS = 10;
    private static ShaderProgram shader;
    private static int vao, vbo;
    private float[] verts = new float[FLOATS * 1024];
    private int count;
    private FloatBuffer upload;

    private void vertex(float x, float y, float z, float u, float v, float r, float g, float b, float a, float mode) {
        if ((count + 1) * FLOATS > verts.length) verts = java.util.Arrays.copyOf(verts, verts.length * 2);
        int i = count++ * FLOATS;
        verts[i] = x;
        verts[i + 1] = y;
        verts[i + 2] = z;
        verts[i + 3] = u;
        verts[i + 4] = v;
        verts[i + 5] = r;
        verts[i + 6] = g;
        verts[i + 7] = b;
        verts[i + 8] = a;
        verts[i + 9] = mode;
    }

    /** A quad of corners p0..p3 (twelve floats) with uv -1..1 across it. */
    void quad(float[] p, float r, float g, float b, float a, float mode) {
        float[] uv = {-1, -1, 1, -1, 1, 1, -1, 1};
        int[] order = {0, 1, 2, 0, 2, 3};
        for (int k : order) vertex(p[k * 3], p[k * 3 + 1], p[k * 3 + 2], uv[k * 2], uv[k * 2 + 1], r, g, b, a, mode);
    }

    /** A box of half extents (hx, hy, hz) turned by yaw about its centre (x, y, z), colour r, g, b, a (0..1). */
    public void box(float x, float y, float z, float hx, float hy, float hz, float yaw, float r, float g, float b, float a) {
        float c = (float) Math.cos(yaw), s = (float) Math.sin(yaw);
        float[] corner = new float[24];
        for (int i = 0; i < 8; i++) {
            float lx = (i & 1) == 0 ? -hx : hx, ly = (i & 2) == 0 ? -hy : hy, lz = (i & 4) == 0 ? -hz : hz;
            corner[i * 3] = x + lx * c - lz * s;
            corner[i * 3 + 1] = y + ly;
            corner[i * 3 + 2] = z + lx * s + lz * c;
        }
        int[][] faces = {{0, 1, 3, 2}, {4, 6, 7, 5}, {0, 2, 6, 4}, {1, 5, 7, 3}, {0, 4, 5, 1}, {2, 3, 7, 6}};
        for (int[] f : faces) {
            float[] p = new float[12];
            for (int k = 0; k < 4; k++) System.arraycopy(corner, f[k] * 3, p, k * 3, 3);
            quad(p, r, g, b, a, 0f);
        }
    }

    /** A flat beam of the given width from (x1, y1, z1) to (x2, y2, z2), turned to face the camera. */
    public void beam(float x1, float y1, float z1, float x2, float y2, float z2, float width, float r, float g, float b, float a) {
        float[] eye = Camera.eye();
        float dx = x2 - x1, dy = y2 - y1, dz = z2 - z1;
        float tx = (x1 + x2) / 2 - eye[0], ty = (y1 + y2) / 2 - eye[1], tz = (z1 + z2) / 2 - eye[2];
        // Side vector: across the beam and across the line of sight.
        float sx = dy * tz - dz * ty, sy = dz * tx - dx * tz, sz = dx * ty - dy * tx;
        float len = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
        if (len < 1e-6f) return;
        float k = width / 2 / len;
        sx *= k;
        sy *= k;
        sz *= k;
        quad(new float[]{x1 - sx, y1 - sy, z1 - sz, x2 - sx, y2 - sy, z2 - sz, x2 + sx, y2 + sy, z2 + sz, x1 + sx, y1 + sy, z1 + sz},
                r, g, b, a, 1f);
    }

    /** Draws the queued shapes, blended normally or added as light, and empties the batch. */
    public void flush(boolean additive) {
        if (count == 0) return;
        if (shader == null) {
            shader = new ShaderProgram("""
                    layout(location=0) in vec3 aPos;
                    layout(location=1) in vec2 aUV;
                    layout(location=2) in vec4 aColor;
                    layout(location=3) in float aMode;
                    uniform mat4 uViewProj;
                    out vec2 vUV; out vec4 vColor; flat out float vMode;
                    void main() { vUV = aUV; vColor = aColor; vMode = aMode; gl_Position = uViewProj * vec4(aPos, 1.0); }""", """
                    in vec2 vUV; in vec4 vColor; flat in float vMode;
                    out vec4 frag;
                    void main() {
                        float d = vMode > 1.5 ? length(vUV) : vMode > 0.5 ? length(vUV) : 0.0;
                        float k = vMode > 1.5 ? 1.0 - smoothstep(0.8, 1.0, d) : vMode > 0.5 ? pow(max(1.0 - d, 0.0), 1.6) : 1.0;
                        frag = vec4(vColor.rgb, vColor.a * k);
                    }""");
            vao = GL33.glGenVertexArrays();
            vbo = GL33.glGenBuffers();
            GL33.glBindVertexArray(vao);
            GL33.glBindBuffer(GL33.GL_ARRAY_BUFFER, vbo);
            int[] sizes = {3, 2, 4, 1};
            long offset = 0;
            for (int i = 0; i < 4; i++) {
                GL33.glEnableVertexAttribArray(i);
                GL33.glVertexAttribPointer(i, sizes[i], GL33.GL_FLOAT, false, FLOATS * 4, offset);
                offset += sizes[i] * 4L;
            }
            GL33.glBindVertexArray(0);
        }
        if (upload == null || upload.capacity() < count * FLOATS) {
            if (upload != null) MemoryUtil.memFree(upload);
            upload = MemoryUtil.memAllocFloat(verts.length);
        }
        upload.clear();
        upload.put(verts, 0, count * FLOATS).flip();
        shader.use();
        shader.setUniformMatrix4("uViewProj", Camera.viewProj);
        GL33.glEnable(GL33.GL_BLEND);
        GL33.glBlendFunc(GL33.GL_SRC_ALPHA, additive ? GL33.GL_ONE : GL33.GL_ONE_MINUS_SRC_ALPHA);
        GL33.glDepthMask(false);
        GL33.glBindVertexArray(vao);
        GL33.glBindBuffer(GL33.GL_ARRAY_BUFFER, vbo);
        GL33.glBufferData(GL33.GL_ARRAY_BUFFER, upload, GL33.GL_STREAM_DRAW);
        GL33.glDrawArrays(GL33.GL_TRIANGLES, 0, count);
        GL33.glBindVertexArray(0);
        GL33.glDepthMask(true);
        GL33.glBlendFunc(GL33.GL_SRC_ALPHA, GL33.GL_ONE_MINUS_SRC_ALPHA);
        count = 0;
    }

    public void flush() {
        flush(false);
    }
}
