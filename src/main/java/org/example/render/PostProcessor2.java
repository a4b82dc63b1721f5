/*
 * Renders each frame's 3D scene off-screen and turns it into the final image on the default
 * framebuffer. A frame runs in this order. First, begin sizes the multisampled and resolve targets
 * and binds the multisampled one for the caller's drawing. Optionally, resolve then gives a
 * readable depth texture mid-frame. Finally, composite resolves colour and depth, builds a
 * quarter-size bloom texture with a bright pass and four blur passes, and draws the composite
 * shader. Effects are driven by public static fields and addBlob; composite reads them once and
 * sets blobCount back to zero, so blobs last a single frame.
 */
package org.example.render;

import static org.lwjgl.opengl.GL33.*;

/**
 * Post-processing with MSAA. The scene is rendered into a multisampled framebuffer and resolved into
 * single-sample colour and depth textures. A composite pass then adds bloom, contours taken from the depth
 * buffer and screen distortions, and applies tone mapping, gamma, colour grading and a vignette.
 *
 * <p>All passes share one fullscreen triangle generated from {@code gl_VertexID}.
 *
 * <p>Depth structure: the depth buffer is split at {@link #depthSplit}; values below it belong to the
 * first-person viewmodel range, values above it to the world range, each linearised with its own near/far pair.
 */
public final class PostProcessor2 {

    /**
     * Sent as uGray; see composite for how it scales saturation.
     */
    public static float grayness = 0f;
    /**
     * Sent as uCine. Above zero it also raises saturation (see composite), and in the shader it
     * washes light tones with cineTint and darkens the corners, with the corner darkening clamped
     * to at most 1.3.
     */
    public static float cineAmount = 0f;
    /**
     * RGB of the cinematic wash, sent as uCineRgb in element order.
     */
    public static final float[] cineTint = {1f, 1f, 1f};

    /** The distortion objects active this frame (<= 4); cleared after every {@link #composite}. */
    public static final float[] blobs = new float[16];
    /**
     * Kind per blob as passed to addBlob. The shader treats values below 0.5 as heat haze and
     * anything else as a lens. Packed with blobDistance into blobKD before upload.
     */
    public static final float[] blobKind = new float[4];
    /** Eye distance of each blob, used to hide lenses behind nearer geometry. */
    public static final float[] blobDistance = new float[4];
    /**
     * Number of slots filled this frame, from 0 to maxBlobs. The shader loops only over the first
     * blobCount entries; values past it stay in the arrays from earlier frames.
     */
    public static int blobCount;

    /** Overall subtle heat haze for the current frame. */
    public static float haze = 0f;
    /** 1 = black-and-white inverted freeze frame. */
    public static float invert = 0f;
    /** Screen-wide colour wash {r,g,b,strength} (berserker rage). */
    public static final float[] tint = new float[4];

    /** Depth value below which the buffer holds the viewmodel range. */
    public static final float depthSplit = 0.03f;

    /**
     * Matches the uBlob[4] and uBlobKD[4] arrays declared in the composite shader.
     */
    private static final int maxBlobs = 4;

    /** Register a distortion blob for the current frame (kind 0 = heat haze, 1 = black-hole lens). */
    public static void addBlob(float x, float y, float radius, float strength, int kind, float z) {
        // A fifth blob in the same frame, or one with non-positive strength or radius, is dropped
        // without error.
        if (blobCount >= maxBlobs || strength <= 0f || radius <= 0f) return;
        // Layout per slot i: blobs[4i..4i+3] = x, y, radius, strength. The shader reads x and y as
        // texture coordinates and measures the radius with x scaled by the aspect ratio.
        int i = blobCount++;
        blobs[i * 4] = x;
        blobs[i * 4 + 1] = y;
        blobs[i * 4 + 2] = radius;
        blobs[i * 4 + 3] = strength;
        blobKind[i] = kind;
        blobDistance[i] = z;
    }
    /**
     * Interleaved kind and distance pairs for the uBlobKD vec2 array, rebuilt in composite from
     * blobKind and blobDistance.
     */
    private static final float[] blobKD = new float[2 * maxBlobs];
    /** Shader clock in seconds, advanced by 1/60 each unpaused frame and wrapped at 600. */
    private float time;
    /**
     * Restarts the dither frame counter and the shader clock at zero; buffers and blob arrays are
     * left as they are.
     */
    public void reset() {
        frame = 0;
        time = 0f;
    }
    /**
     * MSAA sample count used when the renderbuffers are allocated; a change only takes effect when
     * ensureBuffers rebuilds.
     */
    private int samples = 4;
    /**
     * -1 until setQuality first queries the driver, so the query runs once.
     */
    private int maxSamples = -1;
    /**
     * Fraction of the window size the scene is rendered at; begin applies it.
     */
    private float renderScale = 1f;

    /**
     * Window size from the last begin, used as the viewport of the final composite. sourceWidth
     * and sourceHeight hold the scaled render size.
     */
    private int width;
    private int height;
    /**
     * Fullscreen triangle with no vertex data: vertex IDs 0, 1, 2 give corners (0,0), (2,0), (0,2)
     * in texture space and (-1,-1), (3,-1), (-1,3) in clip space. One triangle therefore covers
     * the viewport, with vUV running 0 to 1 across it.
     */
    private static final String vertexSource = """
            out vec2 vUV;
            void main() {
                vec2 p = vec2((gl_VertexID << 1) & 2, gl_VertexID & 2);
                vUV = p;
                gl_Position = vec4(p * 2.0 - 1.0, 0.0, 1.0);
            }""";
    private final ShaderProgram compositeProgram;
    private final ShaderProgram brightProgram;
    private final ShaderProgram blurProgram;

    /**
     * Empty vertex array bound for every pass. It is created in a field initialiser, so a GL
     * context must be current when the object is constructed.
     */
    private final int vertexArray = glGenVertexArrays();
    /**
     * Two quarter-size targets the bloom passes ping-pong between; index 0 ends up holding the
     * finished bloom.
     */
    private final int[] bloomFramebuffers = new int[2];
    private final int[] bloomTextures = new int[2];

    /**
     * Zero until the first ensureBuffers, which uses that to tell whether there is anything to
     * delete.
     */
    private int sceneFramebuffer;
    private int msaaColorBuffer;
    private int msaaDepthBuffer;
    private int resolveFramebuffer;
    /**
     * Single-sample textures the blits copy into; these are what the bloom and composite shaders
     * sample.
     */
    private int sceneColor;
    private int sceneDepth;
    /**
     * Current size of all scene targets; -1 forces a rebuild at the next begin.
     */
    private int sourceWidth;
    private int sourceHeight;

    /**
     * Compiles the three shader programs. The bright and blur programs only feed the composite
     * program's bloom input.
     */
    public PostProcessor2() {
        // eyeDepth maps each half of the split depth range back to [-1,1] and inverts the
        // perspective depth with 2nf/(f+n-z(f-n)), so z = -1 gives the near plane and z = 1 the
        // far plane. Example with uSplit 0.03: a stored 0.015 is the viewmodel midpoint, z = 0.
        // Depths at or above 0.99999 count as empty and return 5000. Inverse eye depth changes
        // linearly across a flat plane, which is why the contour Laplacian cancels there.
        compositeProgram = new ShaderProgram(vertexSource, """
                uniform sampler2D uColor, uDepth, uBloom;
                uniform vec2 uTexel;
                uniform vec2 uWorldNF, uViewNF;
                uniform float uSplit, uExposure, uSaturation, uBloomStrength, uFrame, uGray;
                uniform vec3 uGrade, uLift;
                uniform float uCine;
                uniform vec3 uCineRgb;
                uniform vec4 uBlob[4], uTint;
                uniform vec2 uBlobKD[4];
                uniform int uBlobN;
                uniform float uHaze, uTime, uAspect, uInvert;
                in vec2 vUV;
                out vec4 frag;

                // Linear eye distance from the split depth buffer (world or viewmodel range).
                float eyeDepth(vec2 uv) {
                    float d = texture(uDepth, uv).r;
                    if (d >= 0.99999) return 5000.0;
                    vec2 nf = uWorldNF;
                    float z;
                    if (d < uSplit) { nf = uViewNF; z = d / uSplit * 2.0 - 1.0; }
                    else z = (d - uSplit) / (1.0 - uSplit) * 2.0 - 1.0;
                    return 2.0 * nf.x * nf.y / (nf.y + nf.x - z * (nf.y - nf.x));
                }

                // Khronos PBR Neutral: keeps colours faithful below the shoulder, rolls highlights off towards white.
                vec3 toneMap(vec3 c) {
                    float x = min(c.r, min(c.g, c.b));
                    c -= x < 0.08 ? x - 6.25 * x * x : 0.04;
                    float peak = max(c.r, max(c.g, c.b));
                    if (peak < 0.76) return c;
                    float np = 1.0 - 0.0576 / (peak - 0.52);
                    c *= np / peak;
                    return mix(c, vec3(np), 1.0 - 1.0 / (0.15 * (peak - np) + 1.0));
                }

                float hash(vec2 p) { return fract(sin(dot(p, vec2(12.9898, 78.233))) * 43758.5453); }

                vec3 rgb2hsv(vec3 c) {
                    vec4 k = vec4(0.0, -1.0 / 3.0, 2.0 / 3.0, -1.0);
                    vec4 p = mix(vec4(c.bg, k.wz), vec4(c.gb, k.xy), step(c.b, c.g));
                    vec4 q = mix(vec4(p.xyw, c.r), vec4(c.r, p.yzx), step(p.x, c.r));
                    float d = q.x - min(q.w, q.y);
                    return vec3(abs(q.z + (q.w - q.y) / (6.0 * d + 1e-10)), d / (q.x + 1e-10), q.x);
                }

                vec3 hsv2rgb(vec3 c) {
                    vec3 p = abs(fract(c.xxx + vec3(1.0, 2.0 / 3.0, 1.0 / 3.0)) * 6.0 - 3.0);
                    return c.z * mix(vec3(1.0), clamp(p - 1.0, 0.0, 1.0), c.y);
                }

                // Edge strength at eye distance c from the neighbours o away: the Laplacian of inverse depth (zero on
                // flat planes, spikes on silhouettes and creases), and a firmer line against much farther geometry.
                float contour(float c, vec2 o) {
                    float l = eyeDepth(vUV - vec2(o.x, 0.0)), r = eyeDepth(vUV + vec2(o.x, 0.0));
                    float u = eyeDepth(vUV + vec2(0.0, o.y)), d = eyeDepth(vUV - vec2(0.0, o.y));
                    float ic = 1.0 / c;
                    float lap = abs(1.0 / l + 1.0 / r - 2.0 * ic) + abs(1.0 / u + 1.0 / d - 2.0 * ic);
                    float e = smoothstep(0.05, 0.14, lap / ic) * 0.5;
                    float far = max(max(l, r), max(u, d));
                    return max(e, smoothstep(0.1, 0.35, (far - c) / c) * 0.8);
                }

                void main() {
                    // Distortions: heat shimmer and black-hole lenses bend where the frame is read from.
                    vec2 uv = vUV;
                    float dark = 0.0, ring = 0.0;
                    for (int i = 0; i < uBlobN; i++) {
                        vec4 b = uBlob[i];
                        vec2 d = uv - b.xy;
                        d.x *= uAspect;
                        float r = length(d);
                        if (uBlobKD[i].x < 0.5) {
                            float k = b.w * (1.0 - smoothstep(b.z * 0.4, b.z, r));
                            uv += vec2(sin(uv.y * 90.0 + uTime * 11.0) + 0.5 * sin(uv.y * 37.0 - uTime * 7.0),
                                       cos(uv.x * 75.0 + uTime * 9.0)) * 0.0022 * k;
                        } else {
                            // The lens hides behind walls: the scene at its centre is nearer than the hole.
                            float w = b.w * smoothstep(uBlobKD[i].y - 5.0, uBlobKD[i].y - 1.5, eyeDepth(b.xy));
                            if (w <= 0.001) continue;
                            float rs = b.z * w, rr = max(r, 1e-4);
                            // Einstein ring: the sky behind is pulled round the edge; a swirl drags it along.
                            float pull = rs * rs / rr;
                            float ang = 1.6 * w * rs * rs / (rr * rr + rs * rs * 0.4);
                            vec2 dir = d / rr, rot = vec2(dir.x * cos(ang) - dir.y * sin(ang), dir.x * sin(ang) + dir.y * cos(ang));
                            vec2 src = rot * (rr - pull * 0.85);
                            src.x /= uAspect;
                            uv = mix(uv, b.xy + src, smoothstep(b.z * 3.5, b.z * 1.2, r) * w);
                            dark = max(dark, smoothstep(rs * 0.62, rs * 0.48, r) * w);
                            ring += exp(-pow((r - rs * 0.7) / (rs * 0.12), 2.0)) * w;
                        }
                    }
                    if (uHaze > 0.0) {
                        vec2 q0 = vUV - 0.5;
                        float k = uHaze * smoothstep(0.18, 0.62, length(q0 * vec2(uAspect, 1.0)));
                        uv += vec2(sin(uv.y * 70.0 + uTime * 13.0), cos(uv.x * 60.0 - uTime * 10.0)) * 0.003 * k;
                    }
                    uv = clamp(uv, vec2(0.001), vec2(0.999));
                    vec4 scene = texture(uColor, uv);
                    vec3 col = scene.rgb;
                    col = mix(col, vec3(0.004, 0.0, 0.012), dark);
                    col += vec3(1.1, 0.75, 1.6) * ring * 0.9;
                    float c = eyeDepth(vUV);
                    // Contours: one texel wide far away, a bolder two texels close up (not on the first-person gun),
                    // so lines get thinner with distance.
                    float edge = contour(c, uTexel);
                    float bold = (1.0 - smoothstep(5.0, 22.0, c)) * step(1.5, c);
                    if (bold > 0.0) edge = max(edge, contour(c, uTexel * 2.0) * bold * 0.85);
                    // Lines fade out with distance (thinner, lighter), so far scenery stays soft.
                    edge *= 1.0 - smoothstep(25.0, 140.0, c);
                    // Smoke and dust in front hide the lines behind them (FxBatch leaves 1 - its cover in alpha). The ink
                    // darkens the whole pixel, dust included, so it has to go faster than the cover: seen through a veil
                    // of dust a body is washed out while a line kept in proportion stood out as a dark outline floating
                    // in the haze. Light haze and water (its alpha stays near 0.8) keep nearly all of their lines.
                    float open = clamp(scene.a, 0.0, 1.0);
                    edge *= open * smoothstep(0.3, 0.9, open);
                    // Ink in a darker, richer shade of the surface's own colour instead of grey or black.
                    vec3 ink = max(mix(vec3(dot(col, vec3(0.2126, 0.7152, 0.0722))), col, 1.35), vec3(0.0)) * 0.5;
                    col = mix(col, ink, edge);

                    col += texture(uBloom, uv).rgb * uBloomStrength;
                    col = pow(max(toneMap(col * uExposure), vec3(0.0)), vec3(1.0 / 2.2));
                    // Grade in display space: painted, saturated colours. Muted colours get the full boost, already
                    // vivid ones (lava, glow) less, so nothing clips into flat patches. Then the world's colour balance.
                    float mx = max(col.r, max(col.g, col.b)), vivid = mx > 1e-4 ? (mx - min(col.r, min(col.g, col.b))) / mx : 0.0;
                    col = mix(vec3(dot(col, vec3(0.2126, 0.7152, 0.0722))), col, mix(uSaturation, 1.0 + (uSaturation - 1.0) * 0.35, vivid) * (1.0 - uGray));
                    // Painted greens: olive and yellow-green foliage leans towards a fresh leaf green (hue about 55-100
                    // degrees moves up to 12 degrees towards green); sand, gold and greys stay as they are.
                    vec3 hsv = rgb2hsv(max(col, vec3(0.0)));
                    hsv.x += 0.034 * smoothstep(0.133, 0.172, hsv.x) * (1.0 - smoothstep(0.222, 0.292, hsv.x)) * smoothstep(0.1, 0.35, hsv.y);
                    col = hsv2rgb(hsv);
                    col = max(col, vec3(0.0)) * uGrade;
                    // Soft contrast with slightly lifted blacks; the darkest tones lift towards the world's shadow colour, so
                    // nothing goes pitch black (a painter's darkest dark still has colour in it).
                    col = mix(col, col * col * (3.0 - 2.0 * clamp(col, 0.0, 1.0)), 0.15) * 0.97 + 0.012;
                    col += uLift * (1.0 - smoothstep(0.0, 0.35, dot(col, vec3(0.2126, 0.7152, 0.0722))));
                    vec2 q = vUV - 0.5;
                    if (uCine > 0.0) {
                        // Cinematic: the energy colour washes over the light parts, the edges sink into shadow.
                        float lum = dot(col, vec3(0.2126, 0.7152, 0.0722));
                        col = mix(col, col * mix(vec3(1.0), uCineRgb * 1.3, 0.3) + uCineRgb * 0.025, clamp(uCine, 0.0, 1.0) * smoothstep(0.2, 0.85, lum));
                        col *= 1.0 - dot(q, q) * 1.6 * clamp(uCine, 0.0, 1.3);
                    }
                    col *= 1.0 - dot(q, q) * 0.22;
                    // Colour wash (berserker rage): tinted, strongest at the edges.
                    col = mix(col, col * uTint.rgb * 1.15 + uTint.rgb * 0.06, uTint.a * (0.45 + 1.4 * dot(q, q)));
                    // (A faint dither against banding in the sky gradients, not a film grain: the picture stays clean.)
                    col += (hash(gl_FragCoord.xy + vec2(uFrame * 17.0, uFrame * 31.0)) - 0.5) * 0.006;
                    if (uInvert > 0.0) {
                        // (black and white, inverted and hard, the way a manga panel freezes the hit)
                        float l = 1.0 - dot(clamp(col, 0.0, 1.0), vec3(0.2126, 0.7152, 0.0722));
                        col = mix(col, vec3(smoothstep(0.38, 0.62, l)) * vec3(1.0, 0.96, 0.92), uInvert);
                    }
                    frag = vec4(clamp(col, 0.0, 1.0), 1.0);
                }""");
        // Bright pass: four bilinear taps one source texel off on each diagonal average the
        // full-size scene into each quarter-size pixel. Only the part of the brightest channel
        // above 0.9 is kept, by scaling the colour by (peak - 0.9)/peak. Example: peak 1.5 gives
        // factor 0.4, so the output peak is 0.6; a pixel with peak 0.8 gives black.
        brightProgram = new ShaderProgram(vertexSource, """
                uniform sampler2D uColor;
                uniform vec2 uTexel;
                in vec2 vUV;
                out vec4 frag;
                void main() {
                    vec3 c = texture(uColor, vUV + uTexel * vec2(-1.0, -1.0)).rgb + texture(uColor, vUV + uTexel * vec2(1.0, -1.0)).rgb
                           + texture(uColor, vUV + uTexel * vec2(-1.0, 1.0)).rgb + texture(uColor, vUV + uTexel * vec2(1.0, 1.0)).rgb;
                    c *= 0.25;
                    float peak = max(c.r, max(c.g, c.b));
                    frag = vec4(c * (max(peak - 0.9, 0.0) / max(peak, 1e-4)), 1.0);
                }""");
        // Separable Gaussian along uStep: the outer taps sit between texels, so linear filtering
        // blends two texels per read, giving a wider kernel from five reads. Weights 0.227 +
        // 2·0.316 + 2·0.07 sum to 0.999, so brightness is kept.
        blurProgram = new ShaderProgram(vertexSource, """
                uniform sampler2D uColor;
                uniform vec2 uStep;
                in vec2 vUV;
                out vec4 frag;
                void main() {
                    vec3 c = texture(uColor, vUV).rgb * 0.227;
                    c += (texture(uColor, vUV + uStep * 1.385).rgb + texture(uColor, vUV - uStep * 1.385).rgb) * 0.316;
                    c += (texture(uColor, vUV + uStep * 3.231).rgb + texture(uColor, vUV - uStep * 3.231).rgb) * 0.07;
                    frag = vec4(c, 1.0);
                }""");
    }

    /** Sets the MSAA sample count (capped at the driver's maximum) and the 3D render scale (clamped to 0.25-1). */
    public void setQuality(int antialiasing, float quality) {
        // Needs a current GL context; the result is cached for later calls.
        if (maxSamples < 0) maxSamples = glGetInteger(GL_MAX_SAMPLES);
        // Example: asking for 8 with a driver maximum of 4 gives 4.
        int requested = Math.min(antialiasing, maxSamples);
        // Only a change in sample count invalidates the targets here. A new render scale reaches
        // ensureBuffers through the changed size computed in begin.
        if (requested != samples) {
            samples = requested;
            sourceWidth = -1; // rebuild at the next begin()
        }
        // Example: 0.1 becomes 0.25 and 1.5 becomes 1.
        renderScale = Math.clamp(quality, 0.25f, 1f);
    }

    private void ensureBuffers(int width, int height) {
        // Keeps the targets when the size matches; the sceneFramebuffer != 0 test makes the first
        // call build them.
        if (width == sourceWidth && height == sourceHeight && sceneFramebuffer != 0) return;
        // Every target is freed before reallocating, including the bloom pair, whose size depends
        // on the source size.
        if (sceneFramebuffer != 0) {
            glDeleteFramebuffers(sceneFramebuffer);
            glDeleteFramebuffers(resolveFramebuffer);
            glDeleteRenderbuffers(msaaColorBuffer);
            glDeleteRenderbuffers(msaaDepthBuffer);
            glDeleteTextures(sceneColor);
            glDeleteTextures(sceneDepth);
            glDeleteFramebuffers(bloomFramebuffers);
            glDeleteTextures(bloomTextures);
        }
        // Must be set before the bloom loop below, because bloomWidth and bloomHeight are derived
        // from these fields.
        sourceWidth = width;
        sourceHeight = height;
        sceneFramebuffer = glGenFramebuffers();
        glBindFramebuffer(GL_FRAMEBUFFER, sceneFramebuffer);
        msaaColorBuffer = glGenRenderbuffers();
        glBindRenderbuffer(GL_RENDERBUFFER, msaaColorBuffer);
        // A float format keeps values above 1, so the bright pass and tone mapping have highlights
        // to work with. The alpha channel is read by the composite shader as scene.a to fade
        // contours.
        glRenderbufferStorageMultisample(GL_RENDERBUFFER, samples, GL_RGBA16F, width, height);
        glFramebufferRenderbuffer(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_RENDERBUFFER, msaaColorBuffer);
        msaaDepthBuffer = glGenRenderbuffers();
        glBindRenderbuffer(GL_RENDERBUFFER, msaaDepthBuffer);
        glRenderbufferStorageMultisample(GL_RENDERBUFFER, samples, GL_DEPTH_COMPONENT24, width, height);
        glFramebufferRenderbuffer(GL_FRAMEBUFFER, GL_DEPTH_ATTACHMENT, GL_RENDERBUFFER, msaaDepthBuffer);
        resolveFramebuffer = glGenFramebuffers();
        glBindFramebuffer(GL_FRAMEBUFFER, resolveFramebuffer);
        // Linear filtering lets the distorted reads and the bright pass's offset taps sample
        // between texels.
        sceneColor = createTexture(GL_RGBA16F, GL_RGBA, GL_FLOAT, width, height, GL_LINEAR);
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, sceneColor, 0);
        // Nearest filtering so depth values are never blended across a silhouette, which would
        // smear the contour detection.
        sceneDepth = createTexture(GL_DEPTH_COMPONENT24, GL_DEPTH_COMPONENT, GL_UNSIGNED_INT, width, height, GL_NEAREST);
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_DEPTH_ATTACHMENT, GL_TEXTURE_2D, sceneDepth, 0);
        // The status check applies to the framebuffer bound at this point, the resolve target.
        if (glCheckFramebufferStatus(GL_FRAMEBUFFER) != GL_FRAMEBUFFER_COMPLETE) {
            throw new IllegalStateException("Post-process framebuffer incomplete");
        }
        // Both bloom buffers use a packed float format without alpha, at a quarter of the source
        // size in each direction.
        for (int i = 0; i < 2; i++) {
            bloomFramebuffers[i] = glGenFramebuffers();
            glBindFramebuffer(GL_FRAMEBUFFER, bloomFramebuffers[i]);
            bloomTextures[i] = createTexture(GL_R11F_G11F_B10F, GL_RGB, GL_FLOAT, bloomWidth(), bloomHeight(), GL_LINEAR);
            glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, bloomTextures[i], 0);
        }
        // Leaves the default framebuffer bound; begin binds the scene framebuffer itself
        // afterwards.
        glBindFramebuffer(GL_FRAMEBUFFER, 0);
    }

    /**
     * Allocates storage with no initial data and clamps sampling at the edges. Offset taps near
     * the border therefore repeat the edge texel instead of wrapping to the opposite side.
     */
    private static int createTexture(int internalFormat, int format, int type, int width, int height, int filter) {
        int texture = glGenTextures();
        glBindTexture(GL_TEXTURE_2D, texture);
        glTexImage2D(GL_TEXTURE_2D, 0, internalFormat, width, height, 0, format, type, 0L);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, filter);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, filter);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        return texture;
    }

    /**
     * Texture id of the resolved depth. It holds this frame's depth only after resolve or
     * composite has blitted it, and the id changes whenever the targets are rebuilt.
     */
    public int getSceneDepth() {
        return sceneDepth;
    }

    private int bloomWidth() {
        // Quarter of the render width, at least 1 so tiny windows still get a valid texture.
        // Example: 1920 gives 480.
        return Math.max(1, sourceWidth / 4);
    }

    private int bloomHeight() {
        return Math.max(1, sourceHeight / 4);
    }

    /**
     * Must run before the scene is drawn each frame; it leaves the multisampled framebuffer bound
     * with a matching viewport.
     */
    public void begin(int width, int height) {
        // Keeps the unscaled size for the final composite viewport.
        this.width = width;
        this.height = height;
        // 3D renders at a fraction of the window (see setQuality); the composite stretches it back up.
        if (renderScale < 1f) {
            // Example: 1920x1080 at 0.5 renders at 960x540, with 240x135 bloom buffers.
            width = Math.max(1, Math.round(width * renderScale));
            height = Math.max(1, Math.round(height * renderScale));
        }
        ensureBuffers(width, height);
        glBindFramebuffer(GL_FRAMEBUFFER, sceneFramebuffer);
        glViewport(0, 0, width, height);
    }

    /** Resolves the MSAA depth into the single-sample depth texture and rebinds the scene; returns the depth texture. */
    public int resolve() {
        // Only the depth bit is copied, and a depth blit must use GL_NEAREST; colour waits for
        // composite.
        glBindFramebuffer(GL_READ_FRAMEBUFFER, sceneFramebuffer);
        glBindFramebuffer(GL_DRAW_FRAMEBUFFER, resolveFramebuffer);
        glBlitFramebuffer(0, 0, sourceWidth, sourceHeight, 0, 0, sourceWidth, sourceHeight, GL_DEPTH_BUFFER_BIT, GL_NEAREST);
        // Binds the multisampled framebuffer for both reading and drawing so the caller can keep
        // rendering into the scene.
        glBindFramebuffer(GL_FRAMEBUFFER, sceneFramebuffer);
        return sceneDepth;
    }

    public boolean paused;
    private int frame;

    /** Resolves the scene, builds the bloom chain and draws the full composite to the default framebuffer. */
    public void composite(float worldNear, float worldFar, float viewNear, float viewFar) {
        // Resolves the multisampled scene into the single-sample textures the shaders sample; both
        // blits use the source size, which matches both targets.
        glBindFramebuffer(GL_READ_FRAMEBUFFER, sceneFramebuffer);
        glBindFramebuffer(GL_DRAW_FRAMEBUFFER, resolveFramebuffer);
        glBlitFramebuffer(0, 0, sourceWidth, sourceHeight, 0, 0, sourceWidth, sourceHeight, GL_COLOR_BUFFER_BIT, GL_NEAREST);
        glBlitFramebuffer(0, 0, sourceWidth, sourceHeight, 0, 0, sourceWidth, sourceHeight, GL_DEPTH_BUFFER_BIT, GL_NEAREST);

        // Off for the fullscreen passes; turned back on at the end.
        glDisable(GL_DEPTH_TEST);
        glBindVertexArray(vertexArray);

        // Bright pass writes into bloom buffer 0 at quarter size, reading the full-size scene
        // colour.
        glViewport(0, 0, bloomWidth(), bloomHeight());
        glBindFramebuffer(GL_FRAMEBUFFER, bloomFramebuffers[0]);
        brightProgram.use();
        brightProgram.setUniform1i("uColor", 0);
        brightProgram.setUniform2f("uTexel", 1f / sourceWidth, 1f / sourceHeight);
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D, sceneColor);
        glDrawArrays(GL_TRIANGLES, 0, 3);

        blurProgram.use();
        blurProgram.setUniform1i("uColor", 0);
        // Alternating horizontal and vertical passes between the two bloom buffers; the last two spread wider.
        for (int i = 0; i < 4; i++) {
            // Even passes write buffer 1 horizontally from 0, and odd passes write buffer 0
            // vertically from 1. The last two passes repeat this at 2.5 texels spread, so the
            // result ends in bloomTextures[0].
            int target = i % 2 == 0 ? 1 : 0;
            float spread = i < 2 ? 1f : 2.5f;
            glBindFramebuffer(GL_FRAMEBUFFER, bloomFramebuffers[target]);
            // Texture unit 0 is still active from the bright pass, so this binds the blur input to
            // the sampler set to 0.
            glBindTexture(GL_TEXTURE_2D, bloomTextures[1 - target]);
            // uStep is in bloom texture coordinates. Example: at a 1920-wide source, spread 2.5
            // gives 2.5/480 horizontally.
            blurProgram.setUniform2f("uStep", target != 0 ? spread / bloomWidth() : 0f, target != 0 ? 0f : spread / bloomHeight());
            glDrawArrays(GL_TRIANGLES, 0, 3);
        }

        // The composite draws to the default framebuffer at full window size, stretching the
        // scaled scene back up.
        glBindFramebuffer(GL_FRAMEBUFFER, 0);
        glViewport(0, 0, width, height);

        compositeProgram.use();
        // Sampler units are colour 0, depth 1 and bloom 2, matching the bindings made just before
        // the draw.
        compositeProgram.setUniform1i("uColor", 0);
        // The shader compares eyeDepth at four neighbours. lap/ic between 0.05 and 0.14 ramps ink
        // up to 0.5, and a neighbour 10 to 35 percent farther ramps it up to 0.8. Bold two-texel
        // lines apply from depth 1.5 to 22 (full below 5), and all lines fade out between 25 and
        // 140. Scene alpha 0.5 keeps about 13 percent of a line; alpha 0.8 keeps about 74 percent.
        compositeProgram.setUniform1i("uDepth", 1);
        compositeProgram.setUniform1i("uBloom", 2);
        // Contour taps step one or two source texels by this.
        compositeProgram.setUniform2f("uTexel", 1f / sourceWidth, 1f / sourceHeight);
        compositeProgram.setUniform2f("uWorldNF", worldNear, worldFar);
        compositeProgram.setUniform2f("uViewNF", viewNear, viewFar);
        // The shader reads depths below this value as viewmodel range and depths above it as world
        // range.
        compositeProgram.setUniform1f("uSplit", depthSplit);
        // Exposure scales colour, bloom included, before tone mapping; gamma 1/2.2 follows.
        compositeProgram.setUniform1f("uExposure", Camera.exposure);
        // Example: a cineAmount of 1 or more multiplies by 1.28. Grayness scales the final saturation
        // in the shader, so grayness 1 gives full grey.
        compositeProgram.setUniform1f("uSaturation", Camera.saturation * (1f + 0.28f * Math.min(1f, cineAmount)));
        // Muted pixels get the full uSaturation, and fully saturated ones get 1 + 0.35(uSaturation
        // - 1), before the factor is multiplied by (1 - grayness). Example: 1.4 gives 1.4 for
        // greyish colours and 1.14 for pure ones.
        compositeProgram.setUniform1f("uGray", grayness);
        compositeProgram.setUniform1f("uCine", cineAmount);
        compositeProgram.setUniform3f("uCineRgb", cineTint[0], cineTint[1], cineTint[2]);
        compositeProgram.setUniform1f("uBloomStrength", Camera.bloomStrength);
        compositeProgram.setUniform3f("uGrade", Camera.grade[0], Camera.grade[1], Camera.grade[2]);
        // After grading, the contrast step maps 0 to 0.012 and 1 to 0.982. uLift is then added in
        // full at luminance 0, fading to nothing by luminance 0.35.
        compositeProgram.setUniform3f("uLift", Camera.lift[0], Camera.lift[1], Camera.lift[2]);
        // frame counts unpaused composites, and % 997 keeps the dither seed small. While paused
        // the value repeats, so the dither of at most ±0.003 per channel stays still.
        compositeProgram.setUniform1f("uFrame", (paused ? frame : frame++) % 997);
        // At 1/60 per call the clock wraps after 36000 frames, where the shader's sin and cos of
        // uTime jump.
        if (!paused) time = (time + 1f / 60f) % 600f;
        compositeProgram.setUniform1f("uTime", time);
        // Aspect of the render target, so blob radii measured with x scaled by it stay round on
        // screen; max(1, ...) avoids dividing by a zero height.
        compositeProgram.setUniform1f("uAspect", (float) sourceWidth / Math.max(1, sourceHeight));
        // Global haze is zero within 0.18 of the screen centre (aspect-corrected) and full from
        // 0.62 outward. It offsets reads by up to 0.003·uHaze in texture coordinates.
        compositeProgram.setUniform1f("uHaze", haze);
        // At 1 the output is inverted luminance, cut hard between 0.38 and 0.62 and tinted
        // slightly warm; values between 0 and 1 blend towards it.
        compositeProgram.setUniform1f("uInvert", invert);
        // Wash strength is tint[3] times 0.45 at the centre, rising to 1.15 at the corners, where
        // dot(q,q) is 0.5.
        compositeProgram.setUniform4f("uTint", tint[0], tint[1], tint[2], tint[3]);
        // Heat haze blobs shift reads by up to 0.0022·strength inside 40 percent of the radius,
        // fading to nothing at the radius. Each blob bends the coordinates already bent by the
        // ones before it, so array order matters.
        compositeProgram.setUniform1i("uBlobN", blobCount);
        // With rs = radius times weight, lens blobs pull source points inward by 0.85·rs²/r and
        // rotate them by a swirl angle. The blend is full inside 1.2 radii and absent beyond 3.5.
        // The core darkens inside about 0.48 to 0.62 rs, and a bright ring peaks at 0.7 rs.
        compositeProgram.setUniform4fv("uBlob", blobs);
        for (int i = 0; i < maxBlobs; i++) {
            blobKD[i * 2] = blobKind[i];
            blobKD[i * 2 + 1] = blobDistance[i];
        }
        // Lens weight ramps from 0, when the scene at the blob centre is 5 or more units nearer
        // than blobDistance, to full at 1.5 nearer. All maxBlobs pairs are uploaded; the shader
        // loop ignores those past blobCount.
        compositeProgram.setUniform2fv("uBlobKD", blobKD);
        // Reset after upload so addBlob starts at slot 0 next frame; the arrays keep their old
        // contents.
        blobCount = 0;
        // Units are bound 2, 1, then 0, leaving unit 0 active after the draw.
        glActiveTexture(GL_TEXTURE2);
        glBindTexture(GL_TEXTURE_2D, bloomTextures[0]);
        glActiveTexture(GL_TEXTURE1);
        glBindTexture(GL_TEXTURE_2D, sceneDepth);
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D, sceneColor);
        glDrawArrays(GL_TRIANGLES, 0, 3);
        // Restores depth testing for the next frame's scene pass.
        glEnable(GL_DEPTH_TEST);
    }
}
