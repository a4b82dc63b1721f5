/*
 * Draws an image as an alpha-blended rectangle in pixel coordinates and animates the parts whose
 * image alpha is low. There the shader offsets the sample, adds a rolling light swell and adds
 * glints, and it then passes the colour through a hue adjustment chosen by uCvdMode. The first
 * uploadPixels builds the shader and vertex array, and later calls replace the image in the same
 * texture. drawQuad does nothing until a texture exists. The animation clock starts when the
 * object is constructed.
 */
package org.example.render;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import org.lwjgl.opengl.GL33;
import org.lwjgl.system.MemoryUtil;

/**
 * Draws a background image as a screen-space quad; where the image's alpha is low
 * (the water) it ripples, swells and glints over time.
 */
public final class SeaBackground {
    /**
     * Stays null until the first uploadPixels, which creates the whole pipeline.
     */
    private ShaderProgram shader;
    private int vertexArray;
    private int vertexBuffer;
    /**
     * A value of -1 means no image has been uploaded; both hasTexture and drawQuad test for it.
     */
    private int texture = -1;
    private int width;
    private int height;
    /**
     * Off-heap vertex scratch space of 192 floats. The GL buffer is sized to match, but a quad
     * uses only 6 vertices of 4 floats, which is 24 floats.
     */
    private final FloatBuffer vertexData = MemoryUtil.memAllocFloat(192);
    /**
     * uTime is measured in seconds from this moment.
     */
    private final long startNanos = System.nanoTime();

    public boolean hasTexture() {
        return texture >= 0;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Uploads the image (ARGB pixels); later calls reuse the same texture. */
    public void uploadPixels(int[] pixels, int w, int h) {
        // Because the pipeline is created here, drawQuad can rely on the shader existing whenever
        // a texture does.
        if (shader == null) {
            createPipeline();
        }
        width = w;
        height = h;
        // The pixels array must hold at least w*h entries, and each one becomes 4 bytes.
        ByteBuffer buffer = MemoryUtil.memAlloc(w * h * 4);
        for (int i = 0; i < w * h; i++) {
            int argb = pixels[i];
            // Repacks each ARGB int into RGBA byte order. For example, 0x80FF2010 becomes the
            // bytes FF, 20, 10, 80.
            buffer.put((byte) (argb >> 16))
                    .put((byte) (argb >> 8))
                    .put((byte) argb)
                    .put((byte) (argb >>> 24));
        }
        // Flipping rewinds the position to 0 with the limit at w*h*4, so GL reads from the start
        // of the buffer.
        buffer.flip();
        // The texture id is reused, and glTexImage2D below reallocates its storage for the new
        // size.
        if (texture < 0) {
            texture = GL33.glGenTextures();
        }
        GL33.glBindTexture(GL33.GL_TEXTURE_2D, texture);
        GL33.glTexImage2D(GL33.GL_TEXTURE_2D, 0, GL33.GL_RGBA8, w, h, 0,
                GL33.GL_RGBA, GL33.GL_UNSIGNED_BYTE, buffer);
        // Mipmaps are regenerated after every upload, because the LINEAR_MIPMAP_LINEAR
        // minification filter needs current levels.
        GL33.glGenerateMipmap(GL33.GL_TEXTURE_2D);
        GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_MIN_FILTER, GL33.GL_LINEAR_MIPMAP_LINEAR);
        GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_MAG_FILTER, GL33.GL_LINEAR);
        // Clamping keeps ripple offsets near the image border from sampling the opposite edge.
        GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_WRAP_S, GL33.GL_CLAMP_TO_EDGE);
        GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_WRAP_T, GL33.GL_CLAMP_TO_EDGE);
        // Freeing here is possible because glTexImage2D has consumed the client data by the time
        // it returns.
        MemoryUtil.memFree(buffer);
    }

    private void createPipeline() {
        // The vertex stage maps pixels to clip space with y flipped, so (0,0) is the top-left
        // corner. In the fragment stage, sea = 1 - smoothstep(0.1, 0.6, alpha): alpha at or below
        // 0.1 counts fully as water and alpha at or above 0.6 not at all. The ripple offset
        // reaches about 1.4 pixels per axis, and glints appear only where w1*w2 exceeds 0.86.
        // Output alpha is uAlpha, so the image's own alpha serves only as the water mask.
        shader = new ShaderProgram("""
                layout(location=0) in vec2 aPos;
                layout(location=1) in vec2 aUV;
                uniform vec2 uScreen;
                out vec2 vUV;
                void main() {
                    vUV = aUV;
                    gl_Position = vec4(aPos.x / uScreen.x * 2.0 - 1.0, 1.0 - aPos.y / uScreen.y * 2.0, 0.0, 1.0);
                }""", """
                uniform sampler2D uTex;
                uniform float uTime, uAlpha;
                uniform vec2 uSize;
                in vec2 vUV;
                out vec4 frag;
                uniform float uCvdMode;
                vec3 cvdHsv(vec3 c) {
                    vec4 k = vec4(0.0, -1.0 / 3.0, 2.0 / 3.0, -1.0);
                    vec4 p = mix(vec4(c.bg, k.wz), vec4(c.gb, k.xy), step(c.b, c.g));
                    vec4 q = mix(vec4(p.xyw, c.r), vec4(c.r, p.yzx), step(p.x, c.r));
                    float d = q.x - min(q.w, q.y);
                    return vec3(abs(q.z + (q.w - q.y) / (6.0 * d + 1e-10)), d / (q.x + 1e-10), q.x);
                }
                vec3 cvdRgb(vec3 c) {
                    vec3 p = abs(fract(c.xxx + vec3(1.0, 2.0 / 3.0, 1.0 / 3.0)) * 6.0 - 3.0);
                    return c.z * mix(vec3(1.0), clamp(p - 1.0, 0.0, 1.0), c.y);
                }
                // How close hue h is to centre (both 0..1, wrapping), 1 inside half the width, 0 beyond it.
                float cvdArc(float h, float centre, float width) {
                    float d = abs(fract(h - centre + 0.5) - 0.5);
                    return 1.0 - smoothstep(width * 0.55, width, d);
                }
                float cvdToward(float h, float target) { return fract(target - h + 0.5) - 0.5; }
                vec3 cvd(vec3 c) {
                    if (uCvdMode < 0.5) return c;
                    vec3 hsv = cvdHsv(clamp(c, 0.0, 1.0));
                    float gate = smoothstep(0.32, 0.55, hsv.y) * smoothstep(0.18, 0.38, hsv.z);
                    if (gate <= 0.0) return c;
                    float h = hsv.x, shift = 0.0;
                    if (uCvdMode < 2.5) {
                        float red = cvdArc(h, 0.0, 0.08), green = cvdArc(h, 0.34, 0.14);
                        shift = cvdToward(h, 0.115) * red + cvdToward(h, 0.56) * green;
                        // (red looks dark to protanopes: lift it)
                        hsv.z = mix(hsv.z, max(hsv.z, uCvdMode > 1.5 ? 0.95 : 0.85), red);
                    } else {
                        float blue = cvdArc(h, 0.62, 0.1), yellow = cvdArc(h, 0.15, 0.06);
                        shift = cvdToward(h, 0.9) * blue + cvdToward(h, 0.03) * yellow;
                    }
                    hsv.x = fract(h + shift);
                    return mix(c, cvdRgb(hsv), gate);
                }
                vec3 cvdLinear(vec3 c) {
                    if (uCvdMode < 0.5) return c;
                    return pow(cvd(pow(max(c, vec3(0.0)), vec3(1.0 / 2.2))), vec3(2.2));
                }
                void main() {
                    vec2 p = vUV * uSize;
                    // The sea moves: its painted strokes ripple gently (the picture sampled a little off, only on water).
                    float sea = 1.0 - smoothstep(0.1, 0.6, texture(uTex, vUV).a);
                    vec2 wob = vec2(sin(p.y * 0.045 + uTime * 1.1) + sin(p.x * 0.021 - uTime * 0.6),
                                    cos(p.x * 0.05 + uTime * 0.9) + sin(p.y * 0.017 + uTime * 0.5)) * 0.7 / uSize;
                    vec4 c = texture(uTex, vUV + wob * sea);
                    // A slow swell of light and shade rolling over the water.
                    float swell = sin(p.x * 0.012 + p.y * 0.008 + uTime * 0.5) * sin(p.x * 0.006 - p.y * 0.015 - uTime * 0.35);
                    vec3 rgb = c.rgb * (1.0 + 0.06 * swell * sea);
                    // Glints on the water: two slow wave patterns crossing, only their brightest crests.
                    float w1 = sin(p.x * 0.11 + uTime * 0.9 + sin(p.y * 0.05 + uTime * 0.4) * 2.2);
                    float w2 = sin(p.y * 0.16 - uTime * 0.7 + sin(p.x * 0.04 - uTime * 0.3) * 2.0);
                    float glint = smoothstep(0.86, 1.0, w1 * w2) * sea;
                    rgb += vec3(0.9, 0.97, 1.0) * glint * 0.3;
                    frag = vec4(cvd(rgb), uAlpha);
                }""");
        vertexArray = GL33.glGenVertexArrays();
        vertexBuffer = GL33.glGenBuffers();
        // The interleaved layout is x, y, u, v with a 16-byte stride: position at offset 0 goes to
        // location 0 and UV at offset 8 goes to location 1.
        GL33.glBindVertexArray(vertexArray);
        GL33.glBindBuffer(GL33.GL_ARRAY_BUFFER, vertexBuffer);
        // Storage is allocated without data, because drawQuad rewrites it on every draw.
        GL33.glBufferData(GL33.GL_ARRAY_BUFFER, (long) vertexData.capacity() * Float.BYTES, GL33.GL_DYNAMIC_DRAW);
        GL33.glVertexAttribPointer(0, 2, GL33.GL_FLOAT, false, 4 * Float.BYTES, 0L);
        GL33.glEnableVertexAttribArray(0);
        GL33.glVertexAttribPointer(1, 2, GL33.GL_FLOAT, false, 4 * Float.BYTES, 2L * Float.BYTES);
        GL33.glEnableVertexAttribArray(1);
        GL33.glBindVertexArray(0);
    }

    /**
     * Draws the image over the screen rectangle, sampling the source UV sub-rect.
     * Does nothing without a texture or for an empty rectangle.
     */
    public void drawQuad(float x0, float y0, float x1, float y1, float u0, float v0, float u1, float v1,
                          int screenWidth, int screenHeight, float alpha) {
        // Testing the texture also guards the shader, since both are created in the same upload.
        // An empty or inverted rectangle draws nothing.
        if (texture < 0 || (x1 <= x0) || (y1 <= y0)) {
            return;
        }
        // Two triangles cover the rectangle: (x0,y0)-(x0,y1)-(x1,y1) and (x1,y1)-(x1,y0)-(x0,y0).
        vertexData.clear();
        putVertex(x0, y0, u0, v0);
        putVertex(x0, y1, u0, v1);
        putVertex(x1, y1, u1, v1);
        putVertex(x1, y1, u1, v1);
        putVertex(x1, y0, u1, v0);
        putVertex(x0, y0, u0, v0);
        // After the flip the limit is 24 floats, so glBufferSubData uploads only this quad.
        vertexData.flip();

        GL33.glDisable(GL33.GL_DEPTH_TEST);
        GL33.glEnable(GL33.GL_BLEND);
        // Standard alpha blending makes uAlpha fade the whole image over what is already drawn.
        GL33.glBlendFunc(GL33.GL_SRC_ALPHA, GL33.GL_ONE_MINUS_SRC_ALPHA);
        shader.use();
        shader.setUniform2f("uScreen", screenWidth, screenHeight);
        shader.setUniform1i("uTex", 0);
        // The time wraps every 1000 seconds, which keeps the float small for the sine arguments.
        // The animation jumps once at each wrap.
        shader.setUniform1f("uTime", ((System.nanoTime() - startNanos) / 1e9f) % 1000f);
        shader.setUniform1f("uAlpha", alpha);
        // The image size in pixels converts vUV into pixel units for the wave frequencies and
        // converts the ripple back into UV.
        shader.setUniform2f("uSize", width, height);
        // Hands the shader to ColorVisionFilter before drawing, for the uniforms its
        // hue-adjustment pass reads.
        ColorVisionFilter.applyUniforms(shader, true);
        GL33.glActiveTexture(GL33.GL_TEXTURE0);
        GL33.glBindTexture(GL33.GL_TEXTURE_2D, texture);
        GL33.glBindVertexArray(vertexArray);
        // The array-buffer binding is not part of vertex-array state, so it must be bound
        // explicitly before the sub-data upload.
        GL33.glBindBuffer(GL33.GL_ARRAY_BUFFER, vertexBuffer);
        GL33.glBufferSubData(GL33.GL_ARRAY_BUFFER, 0, vertexData);
        GL33.glDrawArrays(GL33.GL_TRIANGLES, 0, 6);
        GL33.glBindVertexArray(0);
        // Restores the state this method changed: blending off and depth testing back on.
        GL33.glDisable(GL33.GL_BLEND);
        GL33.glEnable(GL33.GL_DEPTH_TEST);
    }

    /**
     * Appends one vertex in the attribute order the vertex array expects.
     */
    private void putVertex(float x, float y, float u, float v) {
        vertexData.put(x).put(y).put(u).put(v);
    }
}
