/*
 * Turns CPU-built pixel arrays into mipmapped RGBA8 textures and draws them as quads placed in
 * pixel coordinates. The drawing shader can shift hues for color-vision deficiency before the
 * result is alpha-blended. The shader, vertex array and buffer are static and are created on the
 * first draw that passes the argument checks. Each draw rewrites one shared six-vertex buffer, and
 * every method issues GL calls, so a current GL context is needed.
 */
package org.example.render;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL33;
import org.lwjgl.system.MemoryUtil;

/**
 * Draws a texture in pixel coordinates through the color-vision-deficiency
 * filter, with the same hue logic as the HUD (ColorVisionFilter).
 */
public final class ScreenFilter {
    private static ShaderProgram shader;
    private static int vao, vbo;
    /**
     * Off-heap room for six vertices of (x, y, u, v), reused by every drawTexture call.
     */
    private static final FloatBuffer quadBuffer = MemoryUtil.memAllocFloat(24);

    /** Uploads one CPU-built frame (row-major, 0x00RRGGBB), reusing the texture when one is given. */
    public static int createTexture(int textureId, int[] rgb, int width, int height) {
        // Four bytes per pixel; rgb must hold width × height entries, and any more would overflow
        // this buffer.
        ByteBuffer bytes = MemoryUtil.memAlloc(width * height * 4);
        for (int c : rgb) {
            // The byte casts keep the low 8 bits, so 0x00FF8000 becomes FF 80 00 with alpha forced
            // to FF; the top byte of each int is ignored.
            bytes.put((byte) (c >> 16)).put((byte) (c >> 8)).put((byte) c).put((byte) 0xFF);
        }
        bytes.flip();
        // A non-positive id means there is no texture yet. A given id is respecified in place, so
        // its size may change.
        if (textureId <= 0) textureId = GL33.glGenTextures();
        GL33.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
        // RGBA8 rows are always multiples of 4 bytes, so alignment 4 never pads them.
        GL33.glPixelStorei(GL33.GL_UNPACK_ALIGNMENT, 4);
        GL33.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, width, height, 0,
                GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, bytes);
        // The mip chain is rebuilt after every upload, which the trilinear minifying filter below
        // needs.
        GL33.glGenerateMipmap(GL11.GL_TEXTURE_2D);
        GL33.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR_MIPMAP_LINEAR);
        GL33.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        GL33.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL33.GL_CLAMP_TO_EDGE);
        GL33.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL33.GL_CLAMP_TO_EDGE);
        MemoryUtil.memFree(bytes);
        return textureId;
    }

    /**
     * Non-positive ids follow createTexture's no-texture convention and are ignored.
     */
    public static void deleteTexture(int textureId) {
        if (textureId > 0) GL33.glDeleteTextures(textureId);
    }

    /** The texture stretched over [x0,x1] x [y0,y1] in the current viewport. */
    public static void drawTexture(int textureId, float x0, float y0, float x1, float y1,
                                   int width, int height, float alpha) {
        // Returns before initGl, so skipped calls create no GL objects.
        if (textureId <= 0 || x1 <= x0 || y1 <= y0 || alpha <= 0) return;
        if (shader == null) initGl();

        quadBuffer.clear();
        // Two triangles, with v = 0 at y0. Uploads start with rgb's first row, and the vertex
        // shader makes y grow downward, so that first row appears at the top edge.
        putQuadVertex(x0, y0, 0f, 0f);
        putQuadVertex(x0, y1, 0f, 1f);
        putQuadVertex(x1, y1, 1f, 1f);
        putQuadVertex(x1, y1, 1f, 1f);
        putQuadVertex(x1, y0, 1f, 0f);
        putQuadVertex(x0, y0, 0f, 0f);
        quadBuffer.flip();

        // Turns the depth test off and blending on for the overlay. On return, blending is
        // disabled and the depth test enabled, whatever their earlier state.
        GL33.glDisable(GL11.GL_DEPTH_TEST);
        GL33.glEnable(GL11.GL_BLEND);
        GL33.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);

        shader.use();
        // width and height map pixels to clip space: x = 0 goes to −1, x = width to +1, and y = 0
        // to +1 (the top).
        shader.setUniform2f("uScreen", width, height);
        shader.setUniform1i("uTex", 0);
        shader.setUniform1f("uAlpha", alpha);
        // applyUniforms is given this shader to set its filter uniform, uCvdMode.
        ColorVisionFilter.applyUniforms(shader, true);
        GL33.glActiveTexture(GL33.GL_TEXTURE0);
        GL33.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
        GL33.glBindVertexArray(vao);
        GL33.glBindBuffer(GL33.GL_ARRAY_BUFFER, vbo);
        // Overwrites the whole 96-byte buffer that initGl allocated with the 24 floats just
        // flipped.
        GL33.glBufferSubData(GL33.GL_ARRAY_BUFFER, 0, quadBuffer);
        GL33.glDrawArrays(GL11.GL_TRIANGLES, 0, 6);
        GL33.glBindVertexArray(0);

        GL33.glDisable(GL11.GL_BLEND);
        GL33.glEnable(GL11.GL_DEPTH_TEST);
    }

    private static void initGl() {
        // cvd passes a color through unchanged when uCvdMode < 0.5 or its gate, built from
        // saturation and value, is 0, so grays and dark colors keep their hue. Modes up to 2.5
        // push red toward hue 0.115 and green toward 0.56, and brighten reds to at least 0.95
        // above mode 1.5, else 0.85. Higher modes push blue toward 0.9 and yellow toward 0.03.
        // Example: pure red (h = 0, gate 1) has red weight 1 and cvdToward(0, 0.115) = 0.115, so
        // its hue becomes 0.115.
        shader = new ShaderProgram(
                "layout(location=0) in vec2 aPos;\n"
                        + "layout(location=1) in vec2 aUV;\n"
                        + "uniform vec2 uScreen;\n"
                        + "out vec2 vUV;\n"
                        + "void main() {\n"
                        + "    vUV = aUV;\n"
                        + "    gl_Position = vec4(aPos.x / uScreen.x * 2.0 - 1.0, "
                        + "1.0 - aPos.y / uScreen.y * 2.0, 0.0, 1.0);\n"
                        + "}",
                "uniform sampler2D uTex;\n"
                        + "uniform float uAlpha;\n"
                        + "in vec2 vUV;\n"
                        + "out vec4 frag;\n"
                        + "uniform float uCvdMode;\n"
                        + "vec3 cvdHsv(vec3 c) {\n"
                        + "    vec4 k = vec4(0.0, -1.0 / 3.0, 2.0 / 3.0, -1.0);\n"
                        + "    vec4 p = mix(vec4(c.bg, k.wz), vec4(c.gb, k.xy), step(c.b, c.g));\n"
                        + "    vec4 q = mix(vec4(p.xyw, c.r), vec4(c.r, p.yzx), step(p.x, c.r));\n"
                        + "    float d = q.x - min(q.w, q.y);\n"
                        + "    return vec3(abs(q.z + (q.w - q.y) / (6.0 * d + 1e-10)), d / (q.x + 1e-10), q.x);\n"
                        + "}\n"
                        + "vec3 cvdRgb(vec3 c) {\n"
                        + "    vec3 p = abs(fract(c.xxx + vec3(1.0, 2.0 / 3.0, 1.0 / 3.0)) * 6.0 - 3.0);\n"
                        + "    return c.z * mix(vec3(1.0), clamp(p - 1.0, 0.0, 1.0), c.y);\n"
                        + "}\n"
                        + "// How close hue h is to centre (both 0..1, wrapping), 1 inside half the width, 0 beyond it.\n"
                        + "float cvdArc(float h, float centre, float width) {\n"
                        + "    float d = abs(fract(h - centre + 0.5) - 0.5);\n"
                        + "    return 1.0 - smoothstep(width * 0.55, width, d);\n"
                        + "}\n"
                        + "float cvdToward(float h, float target) { return fract(target - h + 0.5) - 0.5; }\n"
                        + "vec3 cvd(vec3 c) {\n"
                        + "    if (uCvdMode < 0.5) return c;\n"
                        + "    vec3 hsv = cvdHsv(clamp(c, 0.0, 1.0));\n"
                        + "    float gate = smoothstep(0.32, 0.55, hsv.y) * smoothstep(0.18, 0.38, hsv.z);\n"
                        + "    if (gate <= 0.0) return c;\n"
                        + "    float h = hsv.x, shift = 0.0;\n"
                        + "    if (uCvdMode < 2.5) {\n"
                        + "        float red = cvdArc(h, 0.0, 0.08), green = cvdArc(h, 0.34, 0.14);\n"
                        + "        shift = cvdToward(h, 0.115) * red + cvdToward(h, 0.56) * green;\n"
                        + "        // (red looks dark to protanopes: lift it)\n"
                        + "        hsv.z = mix(hsv.z, max(hsv.z, uCvdMode > 1.5 ? 0.95 : 0.85), red);\n"
                        + "    } else {\n"
                        + "        float blue = cvdArc(h, 0.62, 0.1), yellow = cvdArc(h, 0.15, 0.06);\n"
                        + "        shift = cvdToward(h, 0.9) * blue + cvdToward(h, 0.03) * yellow;\n"
                        + "    }\n"
                        + "    hsv.x = fract(h + shift);\n"
                        + "    return mix(c, cvdRgb(hsv), gate);\n"
                        + "}\n"
                        + "vec3 cvdLinear(vec3 c) {\n"
                        + "    if (uCvdMode < 0.5) return c;\n"
                        + "    return pow(cvd(pow(max(c, vec3(0.0)), vec3(1.0 / 2.2))), vec3(2.2));\n"
                        + "}\n"
                        + "void main() {\n"
                        + "    vec4 c = texture(uTex, vUV);\n"
                        + "    frag = vec4(cvd(c.rgb), c.a * uAlpha);\n"
                        + "}");
        vao = GL33.glGenVertexArrays();
        vbo = GL33.glGenBuffers();
        GL33.glBindVertexArray(vao);
        GL33.glBindBuffer(GL33.GL_ARRAY_BUFFER, vbo);
        // Allocates storage only, sized to the quad buffer (24 floats, 96 bytes), with dynamic
        // usage because drawTexture refills it on each call.
        GL33.glBufferData(GL33.GL_ARRAY_BUFFER, (long) quadBuffer.capacity() * Float.BYTES, GL33.GL_DYNAMIC_DRAW);
        // Interleaved layout with a 16-byte stride: the position at offset 0 and the UV at offset
        // 8.
        GL33.glVertexAttribPointer(0, 2, GL33.GL_FLOAT, false, 4 * Float.BYTES, 0L);
        GL33.glEnableVertexAttribArray(0);
        GL33.glVertexAttribPointer(1, 2, GL33.GL_FLOAT, false, 4 * Float.BYTES, 2L * Float.BYTES);
        GL33.glEnableVertexAttribArray(1);
        GL33.glBindVertexArray(0);
    }

    private static void putQuadVertex(float x, float y, float u, float v) {
        quadBuffer.put(x).put(y).put(u).put(v);
    }

    /**
     * No instances; every member is static.
     */
    private ScreenFilter() {
    }
}
