/*
 * Grades the frame already drawn to the default framebuffer. Each call to applyEffects first has
 * ensureTargets make an owned colour texture and framebuffer match the requested size, then blits
 * the screen into that texture. It then draws one full-screen triangle through a shader that reads
 * the copy and a depth texture and writes the result back to the screen. That shader blurs by
 * depth, adds a glow, then applies exposure, one of the grade presets and a vignette. The
 * constructor and the vertex-array field initializer make GL calls, so a GL context must be
 * current when the object is built.
 */
package org.example.render;

import org.lwjgl.opengl.GL33;

/**
 * Full-screen post pass over the default framebuffer: depth-of-field blur from scene
 * depth, a soft glow, exposure, colour grade presets and vignette.
 */
public final class PostProcessor {
    /**
     * Compiled once in the constructor. The vertex stage needs no vertex data: gl_VertexID 0, 1
     * and 2 give p = (0,0), (2,0) and (0,2), which become clip positions (-1,-1), (3,-1) and
     * (-1,3). That single triangle covers the whole screen, and vUV runs 0..1 across it.
     */
    private final ShaderProgram shader;
    /**
     * Holds no buffers, since positions come from gl_VertexID, but one must still be bound for
     * glDrawArrays to draw.
     */
    private final int vertexArray = GL33.glGenVertexArrays();
    /**
     * Zero means the targets do not exist yet, which makes ensureTargets build them on the first
     * call even when the size fields match.
     */
    private int framebuffer;
    private int colorTexture;
    private int targetWidth;
    private int targetHeight;

    public PostProcessor() {
        this.shader = new ShaderProgram("""
                out vec2 vUV;
                void main() {
                    vec2 p = vec2((gl_VertexID << 1) & 2, gl_VertexID & 2);
                    vUV = p;
                    gl_Position = vec4(p * 2.0 - 1.0, 0.0, 1.0);
                }""", """
                uniform sampler2D uColor, uDepth;
                uniform vec2 uTexel;
                uniform float uSplit, uNear, uFar, uFocus, uAperture, uAspect;
                uniform float uSat, uContrast, uSepia, uMono, uSoft, uExposure, uVignette;
                uniform vec3 uTint, uLift;
                in vec2 vUV;
                out vec4 frag;

                float eyeDepth(vec2 uv) {
                    float d = texture(uDepth, uv).r;
                    if (d >= 0.99999) return 5000.0;
                    if (d < uSplit) return 0.3;
                    float z = (d - uSplit) / (1.0 - uSplit) * 2.0 - 1.0;
                    return 2.0 * uNear * uFar / (uFar + uNear - z * (uFar - uNear));
                }

                // How blurred a point at eye distance d is (0 sharp .. 1 fully).
                float coc(float d) {
                    float k = abs(1.0 / max(uFocus, 0.1) - 1.0 / max(d, 0.1)) * uFocus;
                    return clamp(k * 1.4, 0.0, 1.0) * uAperture;
                }

                void main() {
                    vec3 col = texture(uColor, vUV).rgb;
                    float c0 = coc(eyeDepth(vUV));
                    if (uAperture > 0.0 && c0 > 0.02) {
                        // Golden-angle gather: 40 taps in a disc; a sharper sample in front bleeds less.
                        float radius = c0 * 0.011;
                        vec3 sum = col;
                        float wsum = 1.0;
                        for (int i = 1; i < 40; i++) {
                            float r = sqrt(float(i) / 40.0) * radius;
                            float a = float(i) * 2.39996;
                            vec2 uv = vUV + vec2(cos(a) / uAspect, sin(a)) * r;
                            float cs = coc(eyeDepth(uv));
                            float wgt = mix(0.25, 1.0, smoothstep(0.0, 0.5, cs));
                            sum += texture(uColor, uv).rgb * wgt;
                            wsum += wgt;
                        }
                        col = sum / wsum;
                    }
                    if (uSoft > 0.0) {
                        vec3 glow = vec3(0.0);
                        for (int i = 0; i < 12; i++) {
                            float a = float(i) * 0.5236;
                            glow += texture(uColor, vUV + vec2(cos(a) / uAspect, sin(a)) * 0.012).rgb;
                        }
                        glow /= 12.0;
                        col = mix(col, max(col, glow), uSoft * 0.8) + glow * glow * uSoft * 0.25;
                    }
                    col *= uExposure;
                    float lum = dot(col, vec3(0.2126, 0.7152, 0.0722));
                    col = mix(vec3(lum), col, uSat);
                    col = (col - 0.5) * uContrast + 0.5;
                    col = col * uTint + uLift;
                    vec3 sepia = vec3(lum * 1.07 + 0.05, lum * 0.93 + 0.02, lum * 0.72);
                    col = mix(col, sepia, uSepia);
                    float l2 = dot(clamp(col, 0.0, 1.0), vec3(0.2126, 0.7152, 0.0722));
                    col = mix(col, vec3(smoothstep(0.02, 0.98, l2)), uMono);
                    vec2 q = vUV - 0.5;
                    col *= 1.0 - dot(q, q) * 1.8 * uVignette;
                    frag = vec4(clamp(col, 0.0, 1.0), 1.0);
                }""");
    }

    /** Grade presets as {sat, contrast, tint r,g,b, lift r,g,b, sepia, mono, soft}. */
    private static final float[][] GRADE_PRESETS = {
            {1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0f, 0f, 0f, 0f, 0f, 0f},          // neutral
            {1.12f, 1.04f, 1.1f, 1.0f, 0.84f, 0.02f, 0.01f, 0f, 0f, 0f, 0f},
            {1.05f, 1.06f, 0.90f, 1.0f, 1.14f, 0f, 0.015f, 0.03f, 0f, 0f, 0f},
            {1.10f, 1.02f, 1.06f, 0.98f, 1.02f, 0.04f, 0.015f, 0.05f, 0f, 0f, 0.2f},
            {1.15f, 1.05f, 1.12f, 0.96f, 0.86f, 0.03f, 0f, 0.04f, 0f, 0f, 0f},
            {1.38f, 1.10f, 1.02f, 1.0f, 0.98f, 0f, 0f, 0f, 0f, 0f, 0f},
            {1.10f, 0.92f, 1.04f, 0.98f, 1.06f, 0.03f, 0.02f, 0.04f, 0f, 0f, 0.55f},
    };
    /**
     * applyEffects wraps any preset index with floorMod, so with 7 presets an index of -1 selects
     * 6 and 7 selects 0.
     */
    public static final int PRESET_COUNT = GRADE_PRESETS.length;

    /**
     * Copies the default framebuffer's colour at {@code width} x {@code height} and draws
     * it back graded, using {@code sourceTexture} as the scene depth.
     */
    public void applyEffects(int width, int height, int sourceTexture, float near, float far,
                             float focus, float aperture, int preset, float exposure, float vignette) {
        // This must run before the blit so the texture has exactly width x height texels to
        // receive it.
        ensureTargets(width, height);

        // Copy the default framebuffer's colour into our texture, then draw the graded
        // result back onto the default framebuffer.
        GL33.glBindFramebuffer(GL33.GL_READ_FRAMEBUFFER, 0);
        // Blitting the screen into our texture lets the shader sample the frame while it writes to
        // framebuffer 0, instead of reading and writing the same surface.
        GL33.glBindFramebuffer(GL33.GL_DRAW_FRAMEBUFFER, framebuffer);
        // The source and destination rectangles are equal and GL_NEAREST is used, so the copy is
        // texel for texel.
        GL33.glBlitFramebuffer(0, 0, width, height, 0, 0, width, height,
                GL33.GL_COLOR_BUFFER_BIT, GL33.GL_NEAREST);
        // Rebinds both read and draw targets to the default framebuffer, so the triangle lands on
        // screen.
        GL33.glBindFramebuffer(GL33.GL_FRAMEBUFFER, 0);

        GL33.glViewport(0, 0, width, height);
        // The full-screen triangle would otherwise be rejected by the scene's depth buffer.
        // Blending is turned off so the graded colour replaces the pixel rather than mixing with
        // it.
        GL33.glDisable(GL33.GL_DEPTH_TEST);
        GL33.glDisable(GL33.GL_BLEND);
        shader.use();
        shader.setUniform1i("uColor", 0);
        shader.setUniform1i("uDepth", 1);
        shader.setUniform2f("uTexel", 1.0f / width, 1.0f / height);
        // Depth below the split counts as very near (always sharp).
        shader.setUniform1f("uSplit", 0.03f);
        shader.setUniform1f("uNear", near);
        shader.setUniform1f("uFar", far);
        // Keeps focus at 0.2 or more. In the shader coc(d) = |1/focus - 1/d| * focus * 1.4,
        // clamped to 1 and scaled by aperture. For example, focus 10 and d 20 give |0.1 - 0.05| *
        // 10 * 1.4 = 0.7.
        shader.setUniform1f("uFocus", Math.max(0.2f, focus));
        // An aperture of 0 makes every coc zero and skips the 40-tap blur branch entirely.
        shader.setUniform1f("uAperture", Math.clamp(aperture, 0f, 1f));
        // Dividing the tap offsets' x by this aspect keeps the blur and glow discs round on
        // screen. Math.max avoids dividing by zero when height is 0.
        shader.setUniform1f("uAspect", (float) width / Math.max(1, height));
        float[] grade = GRADE_PRESETS[Math.floorMod(preset, GRADE_PRESETS.length)];
        // These indices follow the layout in the GRADE_PRESETS comment: sat, contrast, tint, lift,
        // sepia, mono, soft.
        shader.setUniform1f("uSat", grade[0]);
        shader.setUniform1f("uContrast", grade[1]);
        shader.setUniform3f("uTint", grade[2], grade[3], grade[4]);
        shader.setUniform3f("uLift", grade[5], grade[6], grade[7]);
        shader.setUniform1f("uSepia", grade[8]);
        shader.setUniform1f("uMono", grade[9]);
        shader.setUniform1f("uSoft", grade[10]);
        // Exposure is in stops: 0 gives 1x, 1 gives 2x and -1 gives 0.5x.
        shader.setUniform1f("uExposure", (float) Math.pow(2.0, exposure));
        // The shader scales colour by 1 - |uv - 0.5|² * 1.8 * vignette. At a corner the squared
        // length is 0.5, so vignette 1 leaves 0.1 of the brightness.
        shader.setUniform1f("uVignette", Math.clamp(vignette, 0f, 1f));
        // Unit 1 gets depth and unit 0 the copied colour, matching the uDepth=1 and uColor=0
        // sampler settings. Unit 0 is bound last, so it stays the active unit afterwards.
        GL33.glActiveTexture(GL33.GL_TEXTURE1);
        GL33.glBindTexture(GL33.GL_TEXTURE_2D, sourceTexture);
        GL33.glActiveTexture(GL33.GL_TEXTURE0);
        GL33.glBindTexture(GL33.GL_TEXTURE_2D, colorTexture);
        GL33.glBindVertexArray(vertexArray);
        GL33.glDrawArrays(GL33.GL_TRIANGLES, 0, 3);
        // Only depth testing is restored, and blending is left disabled.
        GL33.glEnable(GL33.GL_DEPTH_TEST);
    }

    private void ensureTargets(int width, int height) {
        // The texture and framebuffer are rebuilt only when the size changes or they do not exist
        // yet.
        if (width == targetWidth && height == targetHeight && framebuffer != 0) {
            return;
        }
        // Frees the old pair before replacing it, so a resize does not leak GL objects.
        if (framebuffer != 0) {
            GL33.glDeleteFramebuffers(framebuffer);
            GL33.glDeleteTextures(colorTexture);
        }
        targetWidth = width;
        targetHeight = height;
        colorTexture = GL33.glGenTextures();
        GL33.glBindTexture(GL33.GL_TEXTURE_2D, colorTexture);
        // Allocates storage with no initial data, since the blit fills it on every call.
        GL33.glTexImage2D(GL33.GL_TEXTURE_2D, 0, GL33.GL_RGBA8, targetWidth, targetHeight, 0,
                GL33.GL_RGBA, GL33.GL_UNSIGNED_BYTE, 0L);
        GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_MIN_FILTER, GL33.GL_LINEAR);
        GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_MAG_FILTER, GL33.GL_LINEAR);
        // Clamping to the edge makes blur and glow taps that fall past the border repeat the edge
        // pixels instead of wrapping to the opposite side.
        GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_WRAP_S, GL33.GL_CLAMP_TO_EDGE);
        GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_WRAP_T, GL33.GL_CLAMP_TO_EDGE);
        framebuffer = GL33.glGenFramebuffers();
        GL33.glBindFramebuffer(GL33.GL_FRAMEBUFFER, framebuffer);
        GL33.glFramebufferTexture2D(GL33.GL_FRAMEBUFFER, GL33.GL_COLOR_ATTACHMENT0,
                GL33.GL_TEXTURE_2D, colorTexture, 0);
        GL33.glBindFramebuffer(GL33.GL_FRAMEBUFFER, 0);
    }
}
