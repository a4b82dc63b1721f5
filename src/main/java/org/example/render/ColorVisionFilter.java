/*
 * Recolours hues that people with one of three colour-vision deficiencies confuse, by rotating
 * them in HSV space toward hues they can tell apart. The same model runs in two places: the GLSL
 * text in SHADER_SOURCE for shaded pixels, and correctColor for single sRGB colours on the CPU.
 * Both read one static mode. setMode sets that mode, and applyUniforms copies it into a shader's
 * uCvdMode uniform. Colours with low saturation or low value are gated out and pass through
 * unchanged.
 */
package org.example.render;

public final class ColorVisionFilter {
    public static final int MODE_NONE = 0;
    public static final int MODE_PROTANOPIA = 1;   // red-blind: red reads dark, red/green confused
    public static final int MODE_DEUTERANOPIA = 2; // green-blind: red/green confused
    public static final int MODE_TRITANOPIA = 3;   // blue-blind: blue/yellow confused

    /**
     * The mode is shared by every caller of this class and starts at MODE_NONE (0). setMode keeps
     * it within 0..3.
     */
    private static int mode;

    /**
     * GLSL helpers that read the mode as a float uniform. Mode 0 passes colours through unchanged.
     */
    public static final String SHADER_SOURCE = """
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
            """;

    private ColorVisionFilter() {
    }

    public static void setMode(int newMode) {
        // Out-of-range requests are clamped rather than rejected, so 7 becomes MODE_TRITANOPIA and
        // -1 becomes MODE_NONE.
        mode = Math.clamp(newMode, MODE_NONE, MODE_TRITANOPIA);
    }

    public static int getMode() {
        return mode;
    }

    public static void applyUniforms(ShaderProgram program, boolean enabled) {
        // When the filter is disabled, 0 is sent instead of the stored mode, so the shader's cvd()
        // returns its input unchanged because it tests uCvdMode < 0.5.
        program.setUniform1f("uCvdMode", enabled ? mode : 0.0f);
    }

    /**
     * Daltonize one sRGB colour (0xRRGGBB) for the active mode.
     * Same model as the shader: low-saturation colours pass through unchanged.
     */
    public static int correctColor(final int rgb) {
        if (mode == MODE_NONE) return rgb;
        // Unpacks the three low bytes to 0..1 floats. Bits above the low 24 are not read.
        final float r = ((rgb >> 16) & 255) / 255.0f;
        final float g = ((rgb >> 8) & 255) / 255.0f;
        final float b = (rgb & 255) / 255.0f;
        final float max = Math.max(r, Math.max(g, b));
        final float chroma = max - Math.min(r, Math.min(g, b));
        float h;
        // Greys get hue 0 here. Their saturation is then about 0, so the gate below is 0 and the
        // input is returned unchanged.
        if (chroma < 1.0e-6f) {
            h = 0.0f;
        } else if (max == r) {
            h = ((g - b) / chroma) / 6.0f;
        } else if (max == g) {
            h = (((b - r) / chroma) + 2.0f) / 6.0f;
        } else {
            h = (((r - g) / chroma) + 4.0f) / 6.0f;
        }
        // The red branch goes negative when b > g, for example magenta gives -1/6. This wraps such
        // a hue into 0..1, here 5/6.
        h = h - (float) Math.floor(h);
        // Guarded so that black gives saturation 0 instead of dividing by zero.
        final float s = max < 1.0e-6f ? 0.0f : chroma / max;
        float v = max;
        // The gate is 0 below saturation 0.32 or value 0.18 and 1 above 0.55 and 0.38, so muted or
        // dark colours are left alone.
        final float gate = smoothStep(0.32f, 0.55f, s) * smoothStep(0.18f, 0.38f, v);
        if (gate <= 0.0f) return rgb;
        final float shift;
        // Covers modes 1 and 2, because mode 0 already returned above.
        if (mode < MODE_TRITANOPIA) {
            final float red = hueArc(h, 0.0f, 0.08f);
            final float green = hueArc(h, 0.34f, 0.14f);
            shift = hueOffset(h, 0.115f) * red + hueOffset(h, 0.56f) * green;
            // Lerps value toward max(v, 0.95) for deuteranopia or max(v, 0.85) for protanopia,
            // weighted by the red arc, so value can only rise. Traced for 0xFF0000 in protanopia:
            // h=0, red=1, green=0, shift=0.115, v stays 1, and hueToRgb then gives about
            // (255,176,0).
            v += (Math.max(v, mode == MODE_DEUTERANOPIA ? 0.95f : 0.85f) - v) * red;
        } else {
            final float blue = hueArc(h, 0.62f, 0.1f);
            final float yellow = hueArc(h, 0.15f, 0.06f);
            shift = hueOffset(h, 0.9f) * blue + hueOffset(h, 0.03f) * yellow;
        }
        h = h + shift;
        h = h - (float) Math.floor(h);
        final int shifted = hueToRgb(h, s, v);
        final int shiftedR = (shifted >> 16) & 255;
        final int shiftedG = (shifted >> 8) & 255;
        final int shiftedB = shifted & 255;
        // Blends each channel from the original toward the shifted colour by the gate, so partly
        // saturated colours move only part of the way.
        final int outR = toByte(r + (shiftedR / 255.0f - r) * gate);
        final int outG = toByte(g + (shiftedG / 255.0f - g) * gate);
        final int outB = toByte(b + (shiftedB / 255.0f - b) * gate);
        return (outR << 16) | (outG << 8) | outB;
    }

    /**
     * Hermite smoothstep, as in GLSL. Every caller passes edge0 < edge1, so the division is
     * defined.
     */
    private static float smoothStep(final float edge0, final float edge1, final float x) {
        final float clamp = Math.clamp((x - edge0) / (edge1 - edge0), 0.0f, 1.0f);
        return clamp * clamp * (3.0f - 2.0f * clamp);
    }

    /**
     * Weight 1 when the wrapped hue distance is at most 0.55*width, 0 at width or beyond, and
     * smooth in between. The distance wraps around the hue circle, so hue 0.98 is 0.02 from centre
     * 0.
     */
    private static float hueArc(final float hue, final float centre, final float width) {
        return 1.0f - smoothStep(width * 0.55f, width, Math.abs(fract(hue - centre + 0.5f) - 0.5f));
    }

    /**
     * Signed shortest hue step from hue to target, in [-0.5, 0.5). For example, hue 0.9 and target
     * 0.1 give +0.2, not -0.8.
     */
    private static float hueOffset(final float hue, final float target) {
        return fract(target - hue + 0.5f) - 0.5f;
    }

    private static float fract(final float x) {
        return x - (float) Math.floor(x);
    }

    /**
     * HSV to packed RGB, the same formula as the shader's cvdRgb. fract(h + 1) equals fract(h) for
     * the red channel.
     */
    private static int hueToRgb(final float h, final float s, final float v) {
        final float kr = Math.clamp(Math.abs(fract(h + 1.0f) * 6.0f - 3.0f) - 1.0f, 0.0f, 1.0f);
        final float kg = Math.clamp(Math.abs(fract(h + 2.0f / 3.0f) * 6.0f - 3.0f) - 1.0f, 0.0f, 1.0f);
        final float kb = Math.clamp(Math.abs(fract(h + 1.0f / 3.0f) * 6.0f - 3.0f) - 1.0f, 0.0f, 1.0f);
        return (toByte(v * (1.0f + (kr - 1.0f) * s)) << 16)
            | (toByte(v * (1.0f + (kg - 1.0f) * s)) << 8)
            | toByte(v * (1.0f + (kb - 1.0f) * s));
    }

    private static int toByte(final float value) {
        // Clamps to 0..1 before scaling, so overshoot from blending cannot spill into a
        // neighbouring byte.
        return Math.round(Math.clamp(value, 0.0f, 1.0f) * 255.0f);
    }
}
