/*
 * Draws the world's static props and per-frame held props as instanced meshes, with up to three
 * levels of detail per prop type. setInstances sorts the world props into a grid of 32-unit cells
 * and fills per-instance float records and culling spheres; reload uploads each type's near mesh
 * and starts a background task whose simplified models applyFarModels later uploads from the
 * render thread. Each frame, renderScene culls cells and then props by distance and frustum, and
 * packs the survivors into one shared instance buffer split into per-type, per-level slot ranges.
 * The near shader draws each range and cross-fades neighbouring levels with a dithered screen-door
 * pattern. Props added through addInstance wait in pendingData until the next renderScene, which
 * draws them and clears them; drawShadowPass and drawBatched write the same buffer with a
 * depth-only shader.
 */
package org.example.render;

import static org.lwjgl.opengl.GL33.*;
import static org.lwjgl.system.MemoryUtil.memAddress;
import static org.lwjgl.system.MemoryUtil.memAllocFloat;
import static org.lwjgl.system.MemoryUtil.memFree;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.IntStream;

import org.example.terrain.Prop;
import org.example.terrain.ObjectType;
import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Every method here issues OpenGL calls, so it must run on the thread that owns the context; the
 * only exception is the far-model task that reload starts, which touches plain arrays only.
 */
public final class PropRenderer {

    /**
     * All per-type arrays below are indexed by ObjectType ordinal, and instanceTypes stores that
     * ordinal as a byte.
     */
    private static final ObjectType[] TYPES = ObjectType.values();
    private static final int TYPE_COUNT = TYPES.length;
    /**
     * One instance record holds 15 floats: position (0-2), yaw (3), scale (4), desaturated tint
     * (5-7), wind phase (8), wind flag (9), rotation quaternion (10-13) and charring (14). That
     * makes 60 bytes per record, which matches the attribute offsets in configureInstanceAttribs.
     */
    private static final int INSTANCE_FLOATS = 15;
    private static final int INSTANCE_STRIDE = INSTANCE_FLOATS * 4;
    /**
     * Per cell: minimum x, y, z, then maximum x, y, z of its props' culling spheres, and the
     * largest MAX_DISTANCE among the types in the cell.
     */
    private static final int CELL_FLOATS = 7;

    /**
     * Caps how many props of one type addInstance accepts between two renderScene calls. The same
     * count of extra near slots is reserved per type in the instance buffer so those props fit
     * next to the world props.
     */
    public static final int SLOTS_PER_TYPE = 48;

    private static final float CELL_SIZE = 32f;
    private static final float[] MAX_DISTANCE = new float[TYPE_COUNT];
    /**
     * Fraction of the draw distance at which the fade-out starts; the fade ends at the full draw
     * distance.
     */
    private static final float[] FADE_FACTOR = new float[TYPE_COUNT];

    private static final int LOD_LEVELS = 3;
    /**
     * Row index is the level. Row 0 is never written; rows 1 and 2 hold the switch distance per
     * unit of prop scale, and 0 there means the type has no model at that level yet.
     */
    private final float[][] lodDistances = new float[LOD_LEVELS][TYPE_COUNT];
    /**
     * Width of each cross-fade band: a level's band runs from its switch distance d to d * 1.3,
     * and inside that band an instance is drawn by both neighbouring levels.
     */
    private static final float LOD_SCALE = 1.3f;

    /**
     * Read once from the system property cragnarok.propLod (default 1) and multiplies both LOD
     * distance bases. For example, 1.5 gives a base of 24 per unit radius and a minimum of 45.
     */
    private static final float PROP_LOD = Float.parseFloat(System.getProperty("cragnarok.propLod", "1"));
    private static final float BASE_LOD_DISTANCE = 16f * PROP_LOD;
    /**
     * Level 2 switches at this multiple of the level-1 distance, for example 30 becomes 72.
     */
    private static final float FAR_SCALE = 2.4f;
    /**
     * Per type: wind amplitude, wind speed, cloth ripple strength and flame strength. renderScene
     * passes the first pair as uSway and the second as uFx.
     */
    private static final float[][] swayParams = new float[TYPE_COUNT][];

    /**
     * Multiplies the vertex colour where the mesh is emissive (aAttr.y), so glowing parts can
     * exceed 1 before fog.
     */
    private static final float GLOW = 1.8f;

    private final ShaderProgram nearShader;
    /**
     * Position-only program with an empty fragment stage; it writes depth only and is used by
     * drawShadowPass and drawBatched.
     */
    private final ShaderProgram farShader;

    private final int[] nearVaos = new int[TYPE_COUNT];
    private final int[] nearVbos = new int[TYPE_COUNT];
    private final int[] vertexCounts = new int[TYPE_COUNT];
    /**
     * Row 0 of each of these level tables is the matching near array, set in the constructor, so
     * loops over levels 0..2 also cover the near model.
     */
    private final int[][] lodVaos = new int[LOD_LEVELS][];
    private final int[][] lodVbos = new int[LOD_LEVELS][];
    private final int[][] lodVertexCounts = new int[LOD_LEVELS][];
    /**
     * The single GL buffer that holds every instance range. Each VAO's instance attributes point
     * into it at its own type and level offset.
     */
    private final int instanceBuffer;
    /**
     * Average colour per texture layer, three floats each. The fragment shader divides the texture
     * sample by it so the texture adds detail around the vertex colour instead of replacing it.
     */
    private final float[] avgColors = new float[Names.LAYER_COUNT * 3];
    /**
     * Number of visible props seen in the last renderScene. The per-instance visibility scan only
     * runs when this count changes.
     */
    private int lastVisibleCount = -1;
    /**
     * Per type: the height of the mesh centre above its origin, and its radius, both from
     * MaterialMath at unit scale. Together they make the culling spheres.
     */
    private final float[] yOffsets = new float[TYPE_COUNT];
    private final float[] radii = new float[TYPE_COUNT];
    private final FrustumIntersection frustum = new FrustumIntersection();
    /**
     * CPU staging copy of the instance buffer, in native memory so its address can go straight to
     * nglBufferSubData. 3840 floats hold 256 records; setInstances grows it when needed but never
     * shrinks it.
     */
    private FloatBuffer instanceData = memAllocFloat(3840);
    private List<Prop> instances = List.of();
    /**
     * The following arrays run in parallel and are ordered by cell, so each cell's props form one
     * contiguous run [cellStarts[c], cellStarts[c+1]).
     */
    private Prop[] sortedInstances = new Prop[0];
    private byte[] instanceTypes = new byte[0];
    private float[] instanceFloats = new float[0];
    private float[] instanceSpheres = new float[0];
    private float[] cellBounds = new float[0];
    /**
     * Visibility flag of each sorted prop as last reported to GraphicsSettings.invalidateBox.
     */
    private boolean[] instanceWasVisible = new boolean[0];
    private int[] cellStarts = {0};
    /**
     * Holds three different things at different times: per-type totals of world props right after
     * setInstances (used to size the slot ranges), the shadow-pass counts during drawShadowPass,
     * and the near-level draw counts during renderScene.
     */
    private final int[] nearOffsets = new int[TYPE_COUNT];
    private final int[] nearCounts = new int[TYPE_COUNT];
    private final int[][] lodOffsets = new int[LOD_LEVELS][];
    private final int[][] lodCounts = new int[LOD_LEVELS][];
    /**
     * Fixed storage for props added through addInstance: 48 records per type, starting at ordinal
     * * 48 * 15 floats.
     */
    private final float[] pendingData = new float[TYPE_COUNT * SLOTS_PER_TYPE * INSTANCE_FLOATS];
    private final int[] pendingCounts = new int[TYPE_COUNT];
    /**
     * Squared draw distance per type for the current frame: the smaller of the view distance and
     * MAX_DISTANCE.
     */
    private final float[] cullDistSq = new float[TYPE_COUNT];
    private int totalSlots;
    private int drawnCount;
    /**
     * Result of the latest background far-model build. It stays non-null until applyFarModels has
     * consumed it.
     */
    private CompletableFuture<float[][]> farModelsFuture;

    /**
     * The ratio and the error bound are passed to MeshDecimator.decimate. The error bound is
     * multiplied by the type's radius, so larger props tolerate larger absolute deviations.
     */
    private static final float SIMPLIFY_RATIO_NEAR = 0.30f;
    private static final float SIMPLIFY_ERROR_NEAR = 0.12f;
    private static final float SIMPLIFY_RATIO_FAR = 0.35f;
    private static final float SIMPLIFY_ERROR_FAR = 0.30f;
    /**
     * Lower bound on the level-1 switch distance, so props with a small radius do not switch right
     * in front of the camera.
     */
    private static final float MIN_LOD_DISTANCE = 30f * PROP_LOD;
    /**
     * 14 source floats per vertex plus 3 for the smooth normal and 3 for the smooth colour
     * appended by computeSmoothNormals; configureVao reads the same 80-byte layout.
     */
    private static final int FLOATS_PER_VERTEX = 20;
    /**
     * About 0.4226; neighbouring faces whose normals differ by more than 65 degrees keep a hard
     * edge.
     */
    private static final float SMOOTH_COS_LIMIT = (float) Math.cos(Math.toRadians(65.0));

    static {
        for (ObjectType type : TYPES) {
            // Distance beyond which a type is no longer drawn (unlimited for large props).
            MAX_DISTANCE[type.ordinal()] = switch (type) {
                case GRASS, FLOWERS, FERN, ROCK_SMALL -> 76f;
                case BUSH, SKULLS -> 118f;
                case HORNS -> 55f;
                case STOOL, CHAIR, BENCH, SHIELD, LANTERN, SHELF, CHEST, RUG, PAINTING_SHIP, PAINTING_TREE -> 80f;
                case TABLE, BED, TAPESTRY, WEAPON_RACK, ANVIL, HEARTH -> 105f;
                default -> Float.MAX_VALUE;
            };
            // Limited types start fading at 70% of their range, for example grass from 53.2 to 76.
            // Unlimited types start at 88% of the view distance, for example 176 to 200.
            FADE_FACTOR[type.ordinal()] = MAX_DISTANCE[type.ordinal()] < Float.MAX_VALUE ? 0.7f : 0.88f;
            // Wind sway amplitude and speed, cloth ripple, flame flicker.
            swayParams[type.ordinal()] = switch (type) {
                case GRASS, FLOWERS -> new float[]{1f, 1f, 0f, 0f};
                case FERN -> new float[]{0.9f, 0.9f, 0f, 0f};
                case BUSH -> new float[]{0.8f, 0.8f, 0f, 0f};
                case LANTERN -> new float[]{0f, 1f, 0f, 1f};
                case HEARTH, BRAZIER, FORGE -> new float[]{1f, 2f, 0f, 1f};
                case TREE_OAK -> new float[]{1.6f, 0.6f, 0f, 0f};
                case TREE_PINE -> new float[]{1.8f, 0.55f, 0f, 0f};
                case TREE_PALM -> new float[]{2.2f, 0.6f, 0f, 0f};
                case TREE_DEAD -> new float[]{1f, 0.5f, 0f, 0f};
                case BANNER -> new float[]{1f, 1.2f, 1f, 0f};
                default -> new float[]{0f, 1f, 0f, 0f};
            };
        }
    }

    /**
     * Builds both programs, then one VAO and one VBO per type and level. reload then uploads the
     * meshes, and its setInstances call attaches the instance attributes, so the VAOs are drawable
     * only after reload has run.
     */
    public PropRenderer() {
        // Vertex inputs 4, 5, 6, 8 and 9 come from the instance buffer and the rest come from the
        // mesh. The %d in uAvg is filled with Names.LAYER_COUNT, which has to match the size of
        // avgColors.
        nearShader = new ShaderProgram("""
                layout(location=0) in vec3 aPos;
                layout(location=1) in vec3 aNormal;
                layout(location=2) in vec3 aColor;
                layout(location=3) in vec3 aAttr;
                layout(location=4) in vec4 iPosYaw;
                layout(location=5) in vec4 iScaleTint;
                layout(location=6) in vec2 iPhaseSway;
                layout(location=7) in vec2 aMat;
                layout(location=8) in vec4 iRot;
                layout(location=9) in float iChar;
                layout(location=10) in vec3 aSmooth;
                layout(location=11) in vec3 aSmoothColor;
                uniform mat4 uViewProj;
                uniform vec3 uCam;
                uniform float uTime;
                uniform vec2 uSway, uFx, uFade;
                uniform vec4 uLod;
                out vec3 vColor; out vec3 vWorld; out float vEmissive; out vec2 vUV; out float vChar; out vec3 vS;
                out vec3 vN, vT, vB; flat out float vLayer;
                // Per instance: how much of it is there (fading out towards its end), the dither thresholds this
                // level's model covers [vLo, vHi), and its dither offset.
                flat out float vExist, vLo, vHi, vHash;
                uniform float uLevel;
                // Rotation by a unit quaternion (identity for props standing in the world).
                vec3 qrot(vec4 q, vec3 v) { return v + 2.0 * cross(q.xyz, cross(q.xyz, v) + q.w * v); }
                void main() {
                    float ph = iPhaseSway.x, sw = aAttr.z, t = uTime;
                    vec3 p = aPos;
                    // Banner cloth: ripple travelling down the cloth. Flames: lick sideways and stretch.
                    p.z += sw * uFx.x * (sin(t * 3.4 + ph - aPos.y * 2.3 + aPos.x * 1.6) * 0.14 + sin(t * 5.3 + ph * 1.7 - aPos.y * 3.7) * 0.05);
                    p.xz += sw * uFx.y * 0.06 * vec2(sin(t * 8.3 + ph + aPos.y * 7.0), cos(t * 7.1 + ph * 1.3 + aPos.y * 6.0));
                    p.y += sw * uFx.y * 0.08 * sin(t * 10.7 + ph * 2.1 + aPos.x * 11.0);
                    float s = iScaleTint.x, dist = length(iPosYaw.xyz - uCam);
                    vExist = 1.0 - smoothstep(uFade.x, uFade.y, dist);
                    // How far into the first and second cross-fade (props flying loose, no wind: always the near model).
                    bool fixedProp = iPhaseSway.y > 0.5;
                    float c1 = uLod.x > 0.0 && fixedProp ? smoothstep(uLod.x * s, uLod.y * s, dist) : 0.0;
                    float c2 = uLod.z > 0.0 && fixedProp ? smoothstep(uLod.z * s, uLod.w * s, dist) : 0.0;
                    vLo = uLevel < 0.5 ? 0.0 : uLevel < 1.5 ? 1.0 - c1 : 1.0 - c2;
                    vHi = uLevel < 0.5 ? 1.0 - c1 : uLevel < 1.5 ? 1.0 - c2 : 1.0;
                    vHash = fract(sin(dot(iPosYaw.xz, vec2(12.9898, 78.233))) * 43758.5453);
                    float c = cos(iPosYaw.w), sn = sin(iPosYaw.w);
                    vec3 r = qrot(iRot, vec3(c * p.x - sn * p.z, p.y, sn * p.x + c * p.z));
                    vec3 n = qrot(iRot, vec3(c * aNormal.x - sn * aNormal.z, aNormal.y, sn * aNormal.x + c * aNormal.z));
                    vS = qrot(iRot, vec3(c * aSmooth.x - sn * aSmooth.z, aSmooth.y, sn * aSmooth.x + c * aSmooth.z));
                    vec3 wp = iPosYaw.xyz + r * s;
                    // Wind: slow sway plus a quicker flutter, phase-shifted per instance so gusts roll across fields.
                    float wt = t * uSway.y;
                    float gust = sin(wt * 1.7 + ph) * 0.07 + sin(wt * 3.1 + ph * 1.3) * 0.03;
                    float side = sin(wt * 2.3 + ph * 0.7) * 0.03;
                    wp.xz += sw * uSway.x * iPhaseSway.y * s * vec2(gust + 0.02, side + gust * 0.35);
                    float flicker = sin(t * 17.0 + ph * 3.0 + aPos.y * 9.0) * 0.5 + sin(t * 11.3 + ph + aPos.x * 7.0) * 0.5;
                    vEmissive = aAttr.y * (1.0 - uFx.y * 0.12 * (flicker + 1.0));
                    vColor = pow(aSmoothColor * mix(vec3(1.0), iScaleTint.yzw, aAttr.x), vec3(2.2)) * (1.0 + aAttr.y * uFx.y * 0.12 * flicker);
                    // Material: projected along the face's main axis in model space, so it sticks to the prop.
                    vec3 an = abs(aNormal), op = aPos * iScaleTint.x / max(aMat.y, 0.01), mt, mb;
                    if (an.x > an.y && an.x > an.z) { vUV = vec2(op.z, -op.y); mt = vec3(0.0, 0.0, 1.0); mb = vec3(0.0, -1.0, 0.0); }
                    else if (an.y > an.z) { vUV = op.xz; mt = vec3(1.0, 0.0, 0.0); mb = vec3(0.0, 0.0, 1.0); }
                    else { vUV = vec2(op.x, -op.y); mt = vec3(1.0, 0.0, 0.0); mb = vec3(0.0, -1.0, 0.0); }
                    vT = qrot(iRot, vec3(c * mt.x - sn * mt.z, mt.y, sn * mt.x + c * mt.z));
                    vB = qrot(iRot, vec3(c * mb.x - sn * mb.z, mb.y, sn * mb.x + c * mb.z));
                    vN = n;
                    vLayer = aMat.x;
                    vChar = iChar;
                    vWorld = wp;
                    gl_Position = uViewProj * vec4(wp, 1.0);
                }""", Camera.SHADER_COMMON + """
                uniform sampler2DShadow uShadow, uEntShadow;
                uniform mat4 uShadowMat, uEntShadowMat;
                uniform float uShadowOn, uEntShadowOn;
                float sunVisibility(vec3 p, vec3 n) {
                    if (uShadowOn < 0.5) return 1.0;
                    float v = 1.0;
                    vec3 q = (uShadowMat * vec4(p + n * 0.07, 1.0)).xyz;
                    if (q.x > 0.0 && q.y > 0.0 && q.x < 1.0 && q.y < 1.0 && q.z < 1.0) {
                        float t = 1.2 / float(textureSize(uShadow, 0).x);
                        float s = texture(uShadow, q + vec3(-t, -t, 0.0)) + texture(uShadow, q + vec3(t, -t, 0.0))
                                + texture(uShadow, q + vec3(-t, t, 0.0)) + texture(uShadow, q + vec3(t, t, 0.0));
                        v = s * 0.25;
                    }
                    if (uEntShadowOn > 0.5) {
                        vec3 e = (uEntShadowMat * vec4(p + n * 0.035, 1.0)).xyz;
                        vec2 edge = min(e.xy, 1.0 - e.xy);
                        if (min(edge.x, edge.y) > 0.0 && e.z < 1.0) {                        // crisp: the taps sit less than a texel apart, the cel step does the rest
                            float t = 0.7 / float(textureSize(uEntShadow, 0).x);
                            float s = texture(uEntShadow, e + vec3(-t, -t, 0.0)) + texture(uEntShadow, e + vec3(t, -t, 0.0))
                                    + texture(uEntShadow, e + vec3(-t, t, 0.0)) + texture(uEntShadow, e + vec3(t, t, 0.0));
                            v = min(v, mix(1.0, s * 0.25, smoothstep(0.0, 0.08, min(edge.x, edge.y))));
                        }
                    }
                    return v;
                }
                """ + """
                uniform sampler2DArray uTex, uSurf;
                uniform vec3 uCam, uAvg[%d];
                uniform float uGlow;
                uniform vec4 uCut;
                uniform float uTime;
                in vec3 vColor; in vec3 vWorld; in float vEmissive; in vec2 vUV; in float vChar; in vec3 vS;
                in vec3 vN, vT, vB; flat in float vLayer;
                flat in float vExist, vLo, vHi, vHash;
                out vec4 frag;
                float charHash(vec3 p) { p = fract(p * 0.3183099 + vec3(0.11, 0.23, 0.37)); p *= 17.0; return fract(p.x * p.y * p.z * (p.x + p.y + p.z)); }
                void main() {
                    if (vExist < 1.0 || vLo > 0.0 || vHi < 1.0) {
                        // Screen-door fade: a fixed screen pattern shifted per instance (no shimmer, and two fading
                        // props in front of each other don't punch the same holes). The model levels share the
                        // threshold and cover disjoint ranges of it, so every pixel shows exactly one of them.
                        float t = fract(52.9829189 * fract(dot(gl_FragCoord.xy, vec2(0.06711056, 0.00583715))) + vHash);
                        if (t >= vExist || t < vLo || t >= vHi) discard;
                    }
                    if (uCut.w > 0.5) {
                        // Third person: leaves and props right at the camera, or between it and the player, dissolve
                        // (screen-door dither) instead of filling the view.
                        vec3 rel = vWorld - uCam, seg = uCut.xyz - uCam;
                        float len = max(length(seg), 1e-3), along = dot(rel, seg) / len;
                        float keep = smoothstep(1.7, 3.0, length(rel));
                        if (along > 0.0 && along < len - 0.5) keep = min(keep, smoothstep(0.8, 1.5, length(rel - seg * (along / len))));
                        float dither = fract(52.9829189 * fract(dot(gl_FragCoord.xy, vec2(0.06711056, 0.00583715))));
                        if (keep < dither) discard;
                    }
                    gP = vWorld;
                    vec3 toEye = uCam - vWorld;
                    float dist = length(toEye);
                    toEye /= dist;
                    vec3 sn = normalize(vS), albedo = vColor, n = sn;
                    float metal = 0.0, gloss = 0.15;
                    if (vLayer > -0.5) {
                        vec4 t = texture(uTex, vec3(vUV, vLayer));
                        vec4 s = texture(uSurf, vec3(vUV, vLayer));
                        albedo *= mix(vec3(1.0), t.rgb / uAvg[int(vLayer + 0.5)], 0.6);
                        vec2 nt = s.rg * 2.0 - 1.0;
                        n = normalize(sn + (vT * nt.x + vB * nt.y) * 0.9);
                        metal = s.b;
                        gloss = s.a;
                    }
                    // Burning and burnt: the model chars to black, and while it burns glowing embers flicker in it.
                    float glowing = 0.0;
                    if (vChar > 0.0) {
                        float ch = smoothstep(0.0, 0.75, vChar);
                        albedo = mix(albedo, vec3(0.03, 0.026, 0.024) + albedo * 0.08, ch);
                        gloss = mix(gloss, 0.3, ch);
                        float cell = charHash(floor(vWorld * 5.0));
                        float live = smoothstep(0.05, 0.3, vChar) * (1.0 - smoothstep(0.85, 1.0, vChar));
                        // (Charred through, only a few embers are left glowing in the black wood.)
                        glowing = step(mix(0.72, 0.94, smoothstep(0.42, 0.6, vChar)), cell) * live * (0.55 + 0.45 * sin(uTime * (5.0 + cell * 7.0) + cell * 40.0));
                    }
                    vec3 c = mix(shade(albedo, n, toEye, 1.0, sunVisibility(vWorld, vN), metal, gloss), vColor * uGlow, vEmissive);
                    c = mix(c, vec3(1.0, 0.36, 0.07) * 2.4, max(glowing, 0.0) * 0.8);
                    frag = vec4(fogged(c, dist, toEye, 1.0 - vEmissive * 0.5), 1.0);
                }""".formatted(Names.LAYER_COUNT));
        // Applies only yaw, quaternion rotation and scale, with no wind or effects, so the depth
        // it writes follows the undisplaced mesh.
        farShader = new ShaderProgram("""
                layout(location=0) in vec3 aPos;
                layout(location=4) in vec4 iPosYaw;
                layout(location=5) in vec4 iScaleTint;
                layout(location=8) in vec4 iRot;
                uniform mat4 uViewProj;
                vec3 qrot(vec4 q, vec3 v) { return v + 2.0 * cross(q.xyz, cross(q.xyz, v) + q.w * v); }
                void main() {
                    float c = cos(iPosYaw.w), s = sin(iPosYaw.w);
                    vec3 p = aPos * iScaleTint.x;
                    gl_Position = uViewProj * vec4(iPosYaw.xyz + qrot(iRot, vec3(c * p.x - s * p.z, p.y, s * p.x + c * p.z)), 1.0);
                }""", "void main() {}");
        instanceBuffer = glGenBuffers();
        // These aliases tie level 0 to the near fields, so writing lodCounts[0] or lodOffsets[0]
        // changes nearCounts or nearOffsets.
        lodVaos[0] = nearVaos;
        lodVbos[0] = nearVbos;
        lodVertexCounts[0] = vertexCounts;
        lodOffsets[0] = nearOffsets;
        lodCounts[0] = nearCounts;
        for (int i = 1; i < LOD_LEVELS; i++) {
            lodVaos[i] = new int[TYPE_COUNT];
            lodVbos[i] = new int[TYPE_COUNT];
            lodVertexCounts[i] = new int[TYPE_COUNT];
            lodOffsets[i] = new int[TYPE_COUNT];
            lodCounts[i] = new int[TYPE_COUNT];
        }
        for (ObjectType type : TYPES) {
            int ordinal = type.ordinal();
            nearVaos[ordinal] = glGenVertexArrays();
            nearVbos[ordinal] = glGenBuffers();
            configureVao(nearVaos[ordinal], nearVbos[ordinal]);
            for (int i = 1; i < LOD_LEVELS; i++) {
                lodVaos[i][ordinal] = glGenVertexArrays();
                lodVbos[i][ordinal] = glGenBuffers();
                configureVao(lodVaos[i][ordinal], lodVbos[i][ordinal]);
            }
        }
        glBindVertexArray(0);
        reload();
    }

    /**
     * Sets the per-vertex pointers for the 20-float layout and enables the per-instance locations
     * with divisor 1. Their pointers are set later by configureInstanceAttribs, once the instance
     * offsets are known.
     */
    private static void configureVao(int vao, int vbo) {
        // 20 floats: position, normal, colour, attributes, material (layer and texture scale),
        // smooth normal and smooth colour, at 80 bytes.
        int stride = (3 + 3 + 3 + 3 + 2 + 3 + 3) * 4;
        glBindVertexArray(vao);
        glBindBuffer(GL_ARRAY_BUFFER, vbo);
        glVertexAttribPointer(0, 3, GL_FLOAT, false, stride, 0);
        glVertexAttribPointer(1, 3, GL_FLOAT, false, stride, 3 * 4);
        glVertexAttribPointer(2, 3, GL_FLOAT, false, stride, 6 * 4);
        glVertexAttribPointer(3, 3, GL_FLOAT, false, stride, 9 * 4);
        glVertexAttribPointer(7, 2, GL_FLOAT, false, stride, 12 * 4);
        glVertexAttribPointer(10, 3, GL_FLOAT, false, stride, 14 * 4);
        glVertexAttribPointer(11, 3, GL_FLOAT, false, stride, 17 * 4);
        for (int attrib = 0; attrib <= 3; attrib++) glEnableVertexAttribArray(attrib);
        glEnableVertexAttribArray(7);
        glEnableVertexAttribArray(10);
        glEnableVertexAttribArray(11);
        // A divisor of 1 advances these attributes once per instance rather than once per vertex.
        for (int attrib : new int[]{4, 5, 6, 8, 9}) {
            glEnableVertexAttribArray(attrib);
            glVertexAttribDivisor(attrib, 1);
        }
    }

    /**
     * Re-uploads every near mesh and the layer averages, then throws away all far levels.
     * lodVertexCounts and lodDistances are set to 0, so renderScene uses only near models until
     * applyFarModels installs the new build.
     */
    public void reload() {
        System.arraycopy(Palette.averageColors(), 0, avgColors, 0, avgColors.length);
        float[][] meshes = new float[TYPE_COUNT][];
        for (ObjectType type : TYPES) {
            int ordinal = type.ordinal();
            // The near VBO gets the 20-float mesh. meshes keeps a fresh raw copy from
            // MaterialMath, and the decimated results get their smooth data computed afterwards.
            float[] verts = computeSmoothNormals(MaterialMath.mesh(type));
            vertexCounts[ordinal] = verts.length / FLOATS_PER_VERTEX;
            yOffsets[ordinal] = MaterialMath.centerHeight(type);
            radii[ordinal] = MaterialMath.radius(type);
            glBindBuffer(GL_ARRAY_BUFFER, nearVbos[ordinal]);
            glBufferData(GL_ARRAY_BUFFER, verts, GL_STATIC_DRAW);
            meshes[ordinal] = MaterialMath.mesh(type);
            for (int i = 1; i < LOD_LEVELS; i++) {
                lodVertexCounts[i][ordinal] = 0;
                lodDistances[i][ordinal] = 0;
            }
        }
        // The background task reads this copy, so later writes to radii cannot change a build that
        // is in progress.
        final float[] radiiCopy = radii.clone();
        // Simplified far models are built in the background; until they are ready the near models are used.
        farModelsFuture = CompletableFuture.supplyAsync(() -> {
            long startNanos = System.nanoTime();
            // Index level * TYPE_COUNT + type; level 0 entries stay null. Each parallel task
            // writes only its own type's two entries, so no locking is needed.
            float[][] farMeshes = new float[LOD_LEVELS * TYPE_COUNT][];
            IntStream.range(0, TYPE_COUNT).parallel().forEach(typeIndex -> {
                float[] reduced = MeshDecimator.decimate(meshes[typeIndex],
                        SIMPLIFY_RATIO_NEAR, SIMPLIFY_ERROR_NEAR * radiiCopy[typeIndex]);
                // A null result leaves the type without levels 1 and 2. A null from the second
                // pass leaves it with level 1 only.
                if (reduced == null) return;
                farMeshes[TYPE_COUNT + typeIndex] = computeSmoothNormals(reduced);
                float[] reducedFar = MeshDecimator.decimate(reduced,
                        SIMPLIFY_RATIO_FAR, SIMPLIFY_ERROR_FAR * radiiCopy[typeIndex]);
                if (reducedFar != null)
                    farMeshes[2 * TYPE_COUNT + typeIndex] = computeSmoothNormals(reducedFar);
            });
            int built = 0;
            for (float[] mesh : farMeshes) if (mesh != null) built++;
            System.out.printf("Prop far models made in %d ms (%d for %d types)%n",
                    (System.nanoTime() - startNanos) / 1_000_000, built, TYPE_COUNT);
            return farMeshes;
        });
        // Re-sorts the current props so their spheres and cell bounds use the refreshed yOffsets
        // and radii.
        setInstances(instances);
    }

    /**
     * Polls once per frame and never blocks. The uploads must run here on the GL thread rather
     * than inside the task.
     */
    private void applyFarModels() {
        if (farModelsFuture == null || !farModelsFuture.isDone()) return;
        float[][] farMeshes;
        try {
            // isDone was checked first, so join returns at once. A failure inside the task reaches
            // here as a RuntimeException, and the near models then stay in use for every type.
            farMeshes = farModelsFuture.join();
        } catch (RuntimeException e) {
            System.err.println("Prop far models failed (near models everywhere): " + e);
            farMeshes = null;
        }
        farModelsFuture = null;
        if (farMeshes == null) return;
        for (int i = 1; i < LOD_LEVELS; i++) {
            for (int type = 0; type < TYPE_COUNT; type++) {
                float[] mesh = farMeshes[i * TYPE_COUNT + type];
                if (mesh == null) continue;
                lodVertexCounts[i][type] = mesh.length / FLOATS_PER_VERTEX;
                // For radius 1 at PROP_LOD 1: max(30, 16) = 30, so level 2 switches at 72. For
                // radius 3: 48 and 115.2. Both are later multiplied by each instance's scale.
                float distance = Math.max(Math.max(MIN_LOD_DISTANCE, BASE_LOD_DISTANCE * radii[type]), 0.001f);
                lodDistances[i][type] = i == 1 ? distance : distance * FAR_SCALE;
                glBindBuffer(GL_ARRAY_BUFFER, lodVbos[i][type]);
                glBufferData(GL_ARRAY_BUFFER, mesh, GL_STATIC_DRAW);
            }
        }
    }

    // Appends an area-weighted smooth normal and a blended smooth colour to every vertex; corners at the
    // same position and material are averaged over faces within the crease angle.
    static float[] computeSmoothNormals(float[] verts) {
        // Input vertices hold 14 floats: position, normal, colour, attributes and material, where
        // float 12 is the material layer. The array is read as a plain triangle list, three
        // vertices per triangle.
        int stride = (3 + 3 + 3 + 3 + 2) * 4;
        int floats = stride / 4;
        int vertexCount = verts.length / floats;
        int triCount = vertexCount / 3;
        float[] faceNormals = new float[triCount * 3];
        float[] faceAreas = new float[triCount];
        for (int tri = 0; tri < triCount; tri++) {
            int base0 = tri * 3 * floats;
            int base1 = base0 + floats;
            int base2 = base1 + floats;
            float ux = verts[base1] - verts[base0];
            float uy = verts[base1 + 1] - verts[base0 + 1];
            float uz = verts[base1 + 2] - verts[base0 + 2];
            float vx = verts[base2] - verts[base0];
            float vy = verts[base2 + 1] - verts[base0 + 1];
            float vz = verts[base2 + 2] - verts[base0 + 2];
            float cx = uy * vz - uz * vy;
            float cy = uz * vx - ux * vz;
            float cz = ux * vy - uy * vx;
            float len = (float) Math.sqrt(cx * cx + cy * cy + cz * cz);
            // The cross product's length is twice the triangle's area; the area weights this
            // face's normal and colour in the averages below.
            faceAreas[tri] = len * 0.5f;
            float refX = verts[base0 + 3], refY = verts[base0 + 4], refZ = verts[base0 + 5];
            // A degenerate triangle has no usable cross product, so the stored normal of its first
            // vertex stands in.
            if (len < 1e-9f) {
                faceNormals[tri * 3] = refX;
                faceNormals[tri * 3 + 1] = refY;
                faceNormals[tri * 3 + 2] = refZ;
            } else {
                // Flips the geometric normal to the side of the stored normal, so mixed winding
                // orders still average in the same direction.
                float sign = (cx * refX + cy * refY + cz * refZ) < 0f ? -1f / len : 1f / len;
                faceNormals[tri * 3] = cx * sign;
                faceNormals[tri * 3 + 1] = cy * sign;
                faceNormals[tri * 3 + 2] = cz * sign;
            }
        }
        // Corners match when their positions agree after rounding to 1/2000 of a unit and they
        // have the same material layer, so separate materials keep separate normals.
        Map<String, List<Integer>> cornerGroups = new HashMap<>();
        for (int v = 0; v < vertexCount; v++) {
            int base = v * floats;
            cornerGroups.computeIfAbsent(
                    Math.round(verts[base] * 2000) + "," + Math.round(verts[base + 1] * 2000) + ","
                    + Math.round(verts[base + 2] * 2000) + "," + verts[base + 12],
                    key -> new ArrayList<>()).add(v);
        }
        float[] out = new float[vertexCount * FLOATS_PER_VERTEX];
        for (List<Integer> group : cornerGroups.values()) {
            for (int v : group) {
                // The vertex index divided by 3 gives its triangle, which relies on the
                // triangle-list layout.
                int tri = v / 3;
                int base = v * floats;
                float sumNx = 0, sumNy = 0, sumNz = 0;
                float sumCx = 0, sumCy = 0, sumCz = 0, sumW = 0;
                for (int other : group) {
                    int otherTri = other / 3;
                    // Each corner averages only over faces within the crease limit of its own
                    // face. At a box corner, the three faces at 90 degrees are skipped, so the
                    // faces stay flat-shaded.
                    if (faceNormals[tri * 3] * faceNormals[otherTri * 3]
                            + faceNormals[tri * 3 + 1] * faceNormals[otherTri * 3 + 1]
                            + faceNormals[tri * 3 + 2] * faceNormals[otherTri * 3 + 2] < SMOOTH_COS_LIMIT) continue;
                    // The tiny extra weight keeps zero-area faces from dropping out completely.
                    float w = faceAreas[otherTri] + 1e-7f;
                    sumNx += faceNormals[otherTri * 3] * w;
                    sumNy += faceNormals[otherTri * 3 + 1] * w;
                    sumNz += faceNormals[otherTri * 3 + 2] * w;
                    int otherBase = other * floats;
                    sumCx += verts[otherBase + 6] * w;
                    sumCy += verts[otherBase + 7] * w;
                    sumCz += verts[otherBase + 8] * w;
                    sumW += w;
                }
                float nLen = (float) Math.sqrt(sumNx * sumNx + sumNy * sumNy + sumNz * sumNz);
                int outBase = v * FLOATS_PER_VERTEX;
                System.arraycopy(verts, base, out, outBase, floats);
                // If the normals cancel out, the corner keeps its own stored normal and colour
                // unchanged.
                if (nLen < 1e-9f || sumW <= 0) {
                    out[outBase + floats] = verts[base + 3];
                    out[outBase + floats + 1] = verts[base + 4];
                    out[outBase + floats + 2] = verts[base + 5];
                    out[outBase + floats + 3] = verts[base + 6];
                    out[outBase + floats + 4] = verts[base + 7];
                    out[outBase + floats + 5] = verts[base + 8];
                    continue;
                }
                out[outBase + floats] = sumNx / nLen;
                out[outBase + floats + 1] = sumNy / nLen;
                out[outBase + floats + 2] = sumNz / nLen;
                // 30% own colour and 70% weighted neighbourhood colour softens colour seams
                // without fully erasing them.
                out[outBase + floats + 3] = verts[base + 6] * 0.3f + (sumCx / sumW) * 0.7f;
                out[outBase + floats + 4] = verts[base + 7] * 0.3f + (sumCy / sumW) * 0.7f;
                out[outBase + floats + 5] = verts[base + 8] * 0.3f + (sumCz / sumW) * 0.7f;
            }
        }
        return out;
    }

    /**
     * Moves one 8-bit channel 72% of the way from grey to its own value. For pure red, lum = 0.3,
     * so red becomes 0.804 and green and blue 0.084.
     */
    private static float mixChannel(int color, int shift, float luminance) {
        return luminance + (((color >> shift) & 0xff) / 255f - luminance) * 0.72f;
    }

    /** setInstances under the names the world flow and the training ground use. */
    public void setProps(List<Prop> list) {
        setInstances(list);
    }

    /**
     * Same as setInstances.
     */
    public void rebuild(List<Prop> list) {
        setInstances(list);
    }

    /**
     * Stores the list, rebuilds the cell sort, the per-instance records and the bounds, and then
     * resizes and relays the instance buffer. The props' position, type, scale, tint and rotation
     * are read only here, so changing them later has no effect until this is called again; only
     * visible and charring are read each frame.
     */
    public void setInstances(List<Prop> list) {
        instances = list;
        int size = list.size();
        // An empty list leaves all bounds at 0, which gives a single empty cell with cellStarts =
        // {0, 0}.
        float minX = 0, minZ = 0, maxX = 0, maxZ = 0;
        for (int i = 0; i < size; i++) {
            Prop prop = list.get(i);
            if (i == 0) minX = maxX = prop.x;
            minX = Math.min(minX, prop.x);
            maxX = Math.max(maxX, prop.x);
            if (i == 0) minZ = maxZ = prop.z;
            minZ = Math.min(minZ, prop.z);
            maxZ = Math.max(maxZ, prop.z);
        }
        // Props are sorted into a grid of cells so whole cells can be culled at once.
        int cellsX = (int) ((maxX - minX) / CELL_SIZE) + 1;
        // For x spanning 0 to 70: (70 / 32) + 1 = 3 columns. The Math.min below keeps the exact
        // maximum inside the last column.
        int cellsZ = (int) ((maxZ - minZ) / CELL_SIZE) + 1;
        int cellTotal = cellsX * cellsZ;
        int[] cellOf = new int[size];
        // Counting sort: count each cell into entry c+1, take prefix sums to get start indices,
        // then hand out slots with cellCursor.
        cellStarts = new int[cellTotal + 1];
        for (int i = 0; i < size; i++) {
            Prop prop = list.get(i);
            // Column-major index: x column * cellsZ + z row.
            cellOf[i] = Math.min(cellsX - 1, (int) ((prop.x - minX) / CELL_SIZE)) * cellsZ
                    + Math.min(cellsZ - 1, (int) ((prop.z - minZ) / CELL_SIZE));
            cellStarts[cellOf[i] + 1]++;
        }
        for (int i = 0; i < cellTotal; i++) cellStarts[i + 1] += cellStarts[i];
        int[] cellCursor = Arrays.copyOf(cellStarts, cellTotal);
        sortedInstances = new Prop[size];
        instanceWasVisible = new boolean[size];
        // Starts with every prop taken as visible, matching lastVisibleCount = size below, so
        // hiding one later triggers the invalidation scan.
        Arrays.fill(instanceWasVisible, true);
        instanceTypes = new byte[size];
        instanceFloats = new float[size * INSTANCE_FLOATS];
        instanceSpheres = new float[size * 4];
        cellBounds = new float[cellTotal * CELL_FLOATS];
        // Empty cells keep inverted bounds. Entry 6 starts at 0 and only grows.
        for (int i = 0; i < cellTotal; i++) {
            int cellBase = i * CELL_FLOATS;
            cellBounds[cellBase] = cellBounds[cellBase + 1] = cellBounds[cellBase + 2] = Float.MAX_VALUE;
            cellBounds[cellBase + 3] = cellBounds[cellBase + 4] = cellBounds[cellBase + 5] = -Float.MAX_VALUE;
        }
        // Here nearCounts counts world props per type, so the slot ranges below can be sized.
        Arrays.fill(nearCounts, 0);
        for (int i = 0; i < size; i++) {
            Prop prop = list.get(i);
            int slot = cellCursor[cellOf[i]]++;
            int ordinal = prop.type.ordinal();
            sortedInstances[slot] = prop;
            instanceTypes[slot] = (byte) ordinal;
            nearCounts[ordinal]++;
            int f = slot * INSTANCE_FLOATS;
            // Per-instance pseudo-random value in [0, 1) from the position; it spreads the wind
            // phase.
            float hash = (float) (Math.abs(Math.sin(prop.x * 12.9898 + prop.z * 78.233) * 43758.5453) % 1.0);
            instanceFloats[f] = prop.x;
            instanceFloats[f + 1] = prop.y;
            instanceFloats[f + 2] = prop.z;
            instanceFloats[f + 3] = prop.yaw;
            instanceFloats[f + 4] = prop.scale;
            // Weighted luminance of the tint, from 0 to 1, that mixChannel pulls each channel
            // towards.
            float lum = (((prop.tint >> 16) & 0xff) * 0.3f + ((prop.tint >> 8) & 0xff) * 0.59f + (prop.tint & 0xff) * 0.11f) / 255f;
            instanceFloats[f + 5] = mixChannel(prop.tint, 16, lum);
            instanceFloats[f + 6] = mixChannel(prop.tint, 8, lum);
            instanceFloats[f + 7] = mixChannel(prop.tint, 0, lum);
            // The phase falls off along x and z, which makes gusts travel across a field, and the
            // hash adds up to 2.5 radians of jitter.
            instanceFloats[f + 8] = -(prop.x * 0.3f + prop.z * 0.12f) + hash * 2.5f;
            // Wind flag 1: the shader applies wind and LOD cross-fades only when this is above
            // 0.5. Props from addInstance get 0.
            instanceFloats[f + 9] = 1f;
            instanceFloats[f + 10] = prop.rotX;
            instanceFloats[f + 11] = prop.rotY;
            instanceFloats[f + 12] = prop.rotZ;
            instanceFloats[f + 13] = prop.rotW;
            // The sphere is centred at the mesh centre rather than the base, and the same sphere
            // is used for culling and invalidation.
            float topY = prop.y + yOffsets[ordinal] * prop.scale;
            float radius = radii[ordinal] * prop.scale;
            int sph = slot * 4;
            instanceSpheres[sph] = prop.x;
            instanceSpheres[sph + 1] = topY;
            instanceSpheres[sph + 2] = prop.z;
            instanceSpheres[sph + 3] = radius;
            int cb = cellOf[i] * CELL_FLOATS;
            cellBounds[cb] = Math.min(cellBounds[cb], prop.x - radius);
            cellBounds[cb + 1] = Math.min(cellBounds[cb + 1], topY - radius);
            cellBounds[cb + 2] = Math.min(cellBounds[cb + 2], prop.z - radius);
            cellBounds[cb + 3] = Math.max(cellBounds[cb + 3], prop.x + radius);
            cellBounds[cb + 4] = Math.max(cellBounds[cb + 4], topY + radius);
            cellBounds[cb + 5] = Math.max(cellBounds[cb + 5], prop.z + radius);
            cellBounds[cb + 6] = Math.max(cellBounds[cb + 6], MAX_DISTANCE[ordinal]);
        }
        // Per type: the near range is count + 48 slots, then levels 1 and 2 get count slots each.
        // A type with 10 props gets near 0-57, level 1 58-67 and level 2 68-77, and the next type
        // starts at 78.
        int offset = 0;
        for (int type = 0; type < TYPE_COUNT; type++) {
            nearOffsets[type] = offset;
            offset += nearCounts[type] + SLOTS_PER_TYPE;
            for (int lod = 1; lod < LOD_LEVELS; lod++) {
                lodOffsets[lod][type] = offset;
                offset += nearCounts[type];
            }
        }
        totalSlots = Math.max(offset, 1);
        // Only grows; a larger existing buffer is kept.
        if (instanceData.capacity() < totalSlots * INSTANCE_FLOATS) {
            memFree(instanceData);
            instanceData = memAllocFloat(totalSlots * INSTANCE_FLOATS);
        }
        glBindBuffer(GL_ARRAY_BUFFER, instanceBuffer);
        // Allocates storage only; the data is uploaded by each draw method after it fills
        // instanceData.
        glBufferData(GL_ARRAY_BUFFER, totalSlots * (long) INSTANCE_STRIDE, GL_STREAM_DRAW);
        for (int type = 0; type < TYPE_COUNT; type++) {
            // Baking each range's byte offset into its VAO makes every draw start at instance 0 of
            // its own range.
            configureInstanceAttribs(nearVaos[type], (long) nearOffsets[type] * INSTANCE_STRIDE);
            for (int lod = 1; lod < LOD_LEVELS; lod++)
                configureInstanceAttribs(lodVaos[lod][type], (long) lodOffsets[lod][type] * INSTANCE_STRIDE);
        }
        glBindVertexArray(0);
        // Matches the all-true instanceWasVisible filled above.
        lastVisibleCount = size;
        org.example.render.GraphicsSettings.setProps(this);
    }

    /**
     * The byte offsets 0, 16, 32, 40 and 56 follow the record layout: position and yaw, scale and
     * tint, phase and wind flag, quaternion, charring.
     */
    private static void configureInstanceAttribs(int vao, long offset) {
        glBindVertexArray(vao);
        glVertexAttribPointer(4, 4, GL_FLOAT, false, INSTANCE_STRIDE, offset);
        glVertexAttribPointer(5, 4, GL_FLOAT, false, INSTANCE_STRIDE, offset + 16);
        glVertexAttribPointer(6, 2, GL_FLOAT, false, INSTANCE_STRIDE, offset + 32);
        glVertexAttribPointer(8, 4, GL_FLOAT, false, INSTANCE_STRIDE, offset + 40);
        glVertexAttribPointer(9, 1, GL_FLOAT, false, INSTANCE_STRIDE, offset + 56);
    }

    /**
     * Depth-only pass over the visible world props, always using the near model; props from
     * addInstance are not included. When bounds is non-null, each prop's sphere box is projected
     * and dropped if it falls outside that rectangle. The comparisons treat both rectangles as
     * minimum x, minimum y, maximum x, maximum y.
     */
    void drawShadowPass(Matrix4f viewProj, float[] bounds) {
        if (sortedInstances.length == 0) return;
        // Reuses nearCounts as this pass's counters; renderScene clears them again before its own
        // packing.
        Arrays.fill(nearCounts, 0);
        FloatBuffer buffer = instanceData;
        float[] projected = new float[4];
        for (int i = 0; i < sortedInstances.length; i++) {
            if (!sortedInstances[i].visible) continue;
            if (bounds != null) {
                int sph = i * 4;
                float cx = instanceSpheres[sph], cy = instanceSpheres[sph + 1];
                float cz = instanceSpheres[sph + 2], r = instanceSpheres[sph + 3];
                GraphicsSettings.projectBox(viewProj, cx - r, cy - r, cz - r, cx + r, cy + r, cz + r,
                        projected);
                if (projected[2] < bounds[0] || projected[0] > bounds[2]
                        || projected[3] < bounds[1] || projected[1] > bounds[3]) continue;
            }
            byte type = instanceTypes[i];
            // Packs the records contiguously into each type's near range in the staging buffer.
            buffer.put((nearOffsets[type] + nearCounts[type]++) * INSTANCE_FLOATS,
                    instanceFloats, i * INSTANCE_FLOATS, INSTANCE_FLOATS);
        }
        glBindBuffer(GL_ARRAY_BUFFER, instanceBuffer);
        // Re-specifying the whole store before the partial uploads lets the driver supply fresh
        // memory instead of waiting for earlier draws that still read the old data.
        glBufferData(GL_ARRAY_BUFFER, totalSlots * (long) INSTANCE_STRIDE, GL_STREAM_DRAW);
        long address = memAddress(buffer);
        for (int i = 0; i < TYPE_COUNT; i++)
            if (nearCounts[i] > 0)
                nglBufferSubData(GL_ARRAY_BUFFER, nearOffsets[i] * (long) INSTANCE_STRIDE,
                        nearCounts[i] * (long) INSTANCE_STRIDE,
                        address + nearOffsets[i] * (long) INSTANCE_STRIDE);
        farShader.use();
        farShader.setUniformMatrix4("uViewProj", viewProj);
        for (int i = 0; i < TYPE_COUNT; i++) {
            if (nearCounts[i] == 0) continue;
            glBindVertexArray(nearVaos[i]);
            glDrawArraysInstanced(GL_TRIANGLES, 0, vertexCounts[i], nearCounts[i]);
        }
        glBindVertexArray(0);
    }

    /**
     * Draws the props waiting from addInstance with the depth-only program and the near models. It
     * leaves pendingCounts unchanged, so it must run before renderScene in a frame, because
     * renderScene draws those props and then clears them.
     */
    public void drawBatched(Matrix4f viewProj) {
        int pending = 0;
        for (int count : pendingCounts) pending += count;
        if (pending == 0 || totalSlots == 0) return;
        FloatBuffer buffer = instanceData;
        glBindBuffer(GL_ARRAY_BUFFER, instanceBuffer);
        glBufferData(GL_ARRAY_BUFFER, totalSlots * (long) INSTANCE_STRIDE, GL_STREAM_DRAW);
        long address = memAddress(buffer);
        farShader.use();
        farShader.setUniformMatrix4("uViewProj", viewProj);
        for (int type = 0; type < TYPE_COUNT; type++) {
            // Never writes more than the type's slot span, so the copy stays inside the type's own
            // region.
            int count = Math.min(pendingCounts[type], slotSpan(type));
            if (count == 0) continue;
            buffer.put(nearOffsets[type] * INSTANCE_FLOATS,
                    pendingData, type * (SLOTS_PER_TYPE * INSTANCE_FLOATS), count * INSTANCE_FLOATS);
            nglBufferSubData(GL_ARRAY_BUFFER, nearOffsets[type] * (long) INSTANCE_STRIDE,
                    count * (long) INSTANCE_STRIDE,
                    address + nearOffsets[type] * (long) INSTANCE_STRIDE);
            glBindVertexArray(nearVaos[type]);
            glDrawArraysInstanced(GL_TRIANGLES, 0, vertexCounts[type], count);
        }
        glBindVertexArray(0);
    }

    /**
     * Slots from this type's near offset up to the next type's near offset, or up to totalSlots
     * for the last type; the span includes the type's level ranges.
     */
    private int slotSpan(int type) {
        return (type + 1 < TYPE_COUNT ? nearOffsets[type + 1] : totalSlots) - nearOffsets[type];
    }

    /** addInstance under the name a held prop is drawn with. */
    public void draw(ObjectType type, float x, float y, float z, float rotX, float rotY, float rotZ, float rotW, float scale, int tint) {
        addInstance(type, x, y, z, rotX, rotY, rotZ, rotW, scale, tint);
    }

    public void addInstance(ObjectType type, float x, float y, float z,
                            float rotX, float rotY, float rotZ, float rotW, float scale,
                            int tint) {
        addInstanceWithGlow(type, x, y, z, rotX, rotY, rotZ, rotW, scale, tint, 0f);
    }

    /**
     * Queues one prop for the next frame with charring as its char amount; addInstance passes 0.
     */
    public void addInstanceWithGlow(ObjectType type, float x, float y, float z,
                                    float rotX, float rotY, float rotZ, float rotW, float scale,
                                    int tint, float charring) {
        int ordinal = type.ordinal();
        // Extra props beyond 48 of one type in a frame are dropped without notice.
        if (pendingCounts[ordinal] >= SLOTS_PER_TYPE) return;
        int base = (ordinal * SLOTS_PER_TYPE + pendingCounts[ordinal]++) * INSTANCE_FLOATS;
        float lum = (((tint >> 16) & 0xff) * 0.3f
                + ((tint >> 8) & 0xff) * 0.59f
                + (tint & 0xff) * 0.11f) / 255f;
        float[] data = pendingData;
        data[base] = x;
        data[base + 1] = y;
        data[base + 2] = z;
        // These props get yaw 0, phase 0 and wind flag 0, so their orientation comes only from the
        // quaternion, and the shader applies no wind and no LOD fade to them.
        data[base + 3] = 0f;
        data[base + 4] = scale;
        data[base + 5] = mixChannel(tint, 16, lum);
        data[base + 6] = mixChannel(tint, 8, lum);
        data[base + 7] = mixChannel(tint, 0, lum);
        data[base + 8] = 0f;
        data[base + 9] = 0f;
        data[base + 10] = rotX;
        data[base + 11] = rotY;
        data[base + 12] = rotZ;
        data[base + 13] = rotW;
        data[base + 14] = charring;
    }

    private final float[] cutParams = new float[4];

    /**
     * Sets the uCut uniform: the point the camera looks at (used as the player position) and
     * whether third-person dissolving is on. The values are kept until they are changed.
     */
    public void setCutaway(boolean enabled, float x, float y, float z) {
        cutParams[0] = x;
        cutParams[1] = y;
        cutParams[2] = z;
        cutParams[3] = enabled ? 1f : 0f;
    }

    /**
     * A ring of four GPU timer queries, created on the first timed frame.
     */
    private final int[] queries = new int[4];
    private int frameCounter;
    private long gpuTimeSum, frameSamples, instanceSum, vertexSum;
    private final long[] levelInstanceSums = new long[3];
    private long frameVertexSum;
    private final int[] frameLevelCounts = new int[3];

    private static final boolean frameStats = Boolean.getBoolean("cragnarok.frameStats");

    /**
     * Returns null until at least one frame has been sampled. The means are integer divisions,
     * except the GPU time, which is converted from nanoseconds to milliseconds.
     */
    public String statsString() {
        return frameSamples == 0 ? null : String.format(Locale.ROOT,
                "props GPU: frames %d  mean %.3f ms  mean instances %d (near %d, far %d, distant %d)  mean vertices %dk",
                frameSamples, gpuTimeSum / 1e6 / frameSamples, instanceSum / frameSamples,
                levelInstanceSums[0] / frameSamples, levelInstanceSums[1] / frameSamples,
                levelInstanceSums[2] / frameSamples, vertexSum / frameSamples / 1000);
    }

    /**
     * Without cragnarok.frameStats this only calls renderScene. Otherwise each frame reuses query
     * frameCounter & 3, so the result read here belongs to the frame four frames earlier, which is
     * usually already available.
     */
    public void render(Matrix4f viewProj, Vector3f cameraPos, float time, float viewDistance) {
        if (!frameStats) { renderScene(viewProj, cameraPos, time, viewDistance); return; }
        if (queries[0] == 0) glGenQueries(queries);
        // GPU timer queries are read back four frames later; the first frames are left out of the means.
        int query = queries[frameCounter & 3];
        if (frameCounter >= 4) {
            long elapsed = glGetQueryObjecti64(query, GL_QUERY_RESULT);
            // Only frames after the 120th are added to the means.
            if (frameCounter > 120) {
                gpuTimeSum += elapsed;
                frameSamples++;
                instanceSum += drawnCount;
                vertexSum += frameVertexSum;
                for (int lod = 0; lod < 3; lod++) levelInstanceSums[lod] += frameLevelCounts[lod];
            }
        }
        glBeginQuery(GL_TIME_ELAPSED, query);
        renderScene(viewProj, cameraPos, time, viewDistance);
        glEndQuery(GL_TIME_ELAPSED);
        frameCounter++;
    }

    /**
     * Per frame: install finished far models, update visibility invalidation, cull and pack the
     * world props and then the pending props, upload the filled ranges, and draw each type level
     * by level.
     */
    private void renderScene(Matrix4f viewProj, Vector3f cameraPos, float time, float viewDistance) {
        applyFarModels();
        drawnCount = 0;
        frameVertexSum = 0;
        Arrays.fill(frameLevelCounts, 0);
        int pending = 0;
        for (int count : pendingCounts) pending += count;
        if (sortedInstances.length == 0 && pending == 0) return;
        int visibleNow = 0;
        for (Prop prop : sortedInstances) if (prop.visible) visibleNow++;
        // A cheap filter: counting visible props is enough to skip the per-instance comparison in
        // frames where nothing changed.
        if (visibleNow != lastVisibleCount) {
            lastVisibleCount = visibleNow;
            for (int i = 0; i < sortedInstances.length; i++) {
                if (sortedInstances[i].visible == instanceWasVisible[i]) continue;
                instanceWasVisible[i] = sortedInstances[i].visible;
                int sph = i * 4;
                float r = instanceSpheres[sph + 3];
                // Reports the changed prop's sphere box to GraphicsSettings.
                org.example.render.GraphicsSettings.invalidateBox(instanceSpheres[sph] - r, instanceSpheres[sph + 1] - r, instanceSpheres[sph + 2] - r,
                        instanceSpheres[sph] + r, instanceSpheres[sph + 1] + r, instanceSpheres[sph + 2] + r);
            }
        }
        frustum.set(viewProj);
        for (int type = 0; type < TYPE_COUNT; type++) {
            // lodCounts[0] is nearCounts, so this also clears the near counters.
            for (int lod = 0; lod < LOD_LEVELS; lod++) lodCounts[lod][type] = 0;
            float clamped = Math.min(viewDistance, MAX_DISTANCE[type]);
            cullDistSq[type] = clamped * clamped;
        }
        float camX = cameraPos.x, camY = cameraPos.y, camZ = cameraPos.z;
        Prop[] propsRef = sortedInstances;
        float[] instFloats = instanceFloats;
        float[] instSpheres = instanceSpheres;
        float[] cells = cellBounds;
        FloatBuffer buffer = instanceData;
        int cellCount = cellStarts.length - 1;
        for (int cell = 0; cell < cellCount; cell++) {
            int cellBegin = cellStarts[cell], cellEnd = cellStarts[cell + 1];
            if (cellBegin == cellEnd) continue;
            int cb = cell * CELL_FLOATS;
            // Distance per axis from the camera to the cell box, 0 inside it. For a box with x
            // from 0 to 32 and the camera at x 40: dx = 8.
            float dx = Math.max(Math.max(cells[cb] - camX, camX - cells[cb + 3]), 0);
            float dy = Math.max(Math.max(cells[cb + 1] - camY, camY - cells[cb + 4]), 0);
            float dz = Math.max(Math.max(cells[cb + 2] - camZ, camZ - cells[cb + 5]), 0);
            float cellMax = Math.min(viewDistance, cells[cb + 6]);
            if (dx * dx + dy * dy + dz * dz > cellMax * cellMax) continue;
            // JOML returns a plane index of 0 or more when the box is outside, and the negative
            // INSIDE or INTERSECT otherwise.
            int intersection = frustum.intersectAab(cells[cb], cells[cb + 1], cells[cb + 2], cells[cb + 3], cells[cb + 4], cells[cb + 5]);
            if (intersection < 0) {
                // When the whole cell is inside the frustum, the per-prop sphere test is skipped.
                boolean inside = intersection == FrustumIntersection.INSIDE;
                for (int p = cellBegin; p < cellEnd; p++) {
                    if (!propsRef[p].visible) continue;
                    byte type = instanceTypes[p];
                    int fBase = p * INSTANCE_FLOATS, sBase = p * 4;
                    float ddx = instFloats[fBase] - camX, ddy = instFloats[fBase + 1] - camY, ddz = instFloats[fBase + 2] - camZ;
                    float distSq = ddx * ddx + ddy * ddy + ddz * ddz;
                    // Per-prop distance is measured to the base position, while the cell test
                    // above used the box.
                    if (distSq > cullDistSq[type]) continue;
                    if (!inside && !frustum.testSphere(instSpheres[sBase], instSpheres[sBase + 1], instSpheres[sBase + 2], instSpheres[sBase + 3])) continue;
                    // Charring is refreshed every frame from the prop; the other record fields are
                    // fixed when setInstances runs.
                    instFloats[fBase + 14] = propsRef[p].charring;
                    float scale = instFloats[fBase + 4];
                    float lod1Dist = lodDistances[1][type] * scale;
                    float lod2Dist = lodDistances[2][type] * scale;
                    // Within a cross-fade band an instance goes into both neighbouring levels.
                    if (lod1Dist <= 0 || distSq < lod1Dist * lod1Dist * (LOD_SCALE * LOD_SCALE))
                        buffer.put((nearOffsets[type] + nearCounts[type]++) * INSTANCE_FLOATS, instFloats, fBase, INSTANCE_FLOATS);
                    // Level 1 takes distances beyond its switch distance, up to 1.3 times the
                    // level-2 distance. For switch distances 30 and 72 at scale 1, a prop at 35
                    // goes into near and level 1, at 80 into levels 1 and 2, and at 100 into level
                    // 2 only.
                    if (lod1Dist > 0 && distSq > lod1Dist * lod1Dist
                            && (lod2Dist <= 0 || distSq < lod2Dist * lod2Dist * (LOD_SCALE * LOD_SCALE)))
                        buffer.put((lodOffsets[1][type] + lodCounts[1][type]++) * INSTANCE_FLOATS, instFloats, fBase, INSTANCE_FLOATS);
                    if (lod2Dist > 0 && distSq > lod2Dist * lod2Dist)
                        buffer.put((lodOffsets[2][type] + lodCounts[2][type]++) * INSTANCE_FLOATS, instFloats, fBase, INSTANCE_FLOATS);
                }
            }
        }
        // Props from addInstance always go into the near range after the world props, within the
        // 48 extra slots reserved there.
        for (int type = 0; type < TYPE_COUNT && pending > 0; type++) {
            for (int p = 0; p < pendingCounts[type]; p++) {
                int pBase = (type * SLOTS_PER_TYPE + p) * INSTANCE_FLOATS;
                float scale = pendingData[pBase + 4];
                float dx = pendingData[pBase] - camX, dy = pendingData[pBase + 1] - camY, dz = pendingData[pBase + 2] - camZ;
                if (dx * dx + dy * dy + dz * dz > cullDistSq[type]) continue;
                // The culling sphere is centred on the base with radius (center height + radius) *
                // scale, so it covers the mesh without needing the rotation.
                if (!frustum.testSphere(pendingData[pBase], pendingData[pBase + 1], pendingData[pBase + 2],
                        (yOffsets[type] + radii[type]) * scale)) continue;
                buffer.put((nearOffsets[type] + nearCounts[type]++) * INSTANCE_FLOATS,
                        pendingData, pBase, INSTANCE_FLOATS);
            }
            // Clears the queue even for types whose props were all culled.
            pendingCounts[type] = 0;
        }
        glBindBuffer(GL_ARRAY_BUFFER, instanceBuffer);
        // Orphans the previous storage before the partial uploads, as in the other draw paths.
        glBufferData(GL_ARRAY_BUFFER, totalSlots * (long) INSTANCE_STRIDE, GL_STREAM_DRAW);
        long address = memAddress(buffer);
        // Only the filled part of each range is uploaded.
        for (int lod = 0; lod < LOD_LEVELS; lod++)
            for (int type = 0; type < TYPE_COUNT; type++) {
                if (lodCounts[lod][type] <= 0) continue;
                long off = lodOffsets[lod][type] * (long) INSTANCE_STRIDE;
                nglBufferSubData(GL_ARRAY_BUFFER, off, lodCounts[lod][type] * (long) INSTANCE_STRIDE,
                        address + off);
            }
        nearShader.use();
        nearShader.setUniformMatrix4("uViewProj", viewProj);
        nearShader.setUniform3f("uCam", camX, camY, camZ);
        nearShader.setUniform1f("uTime", time);
        nearShader.setUniform1i("uTex", 0);
        nearShader.setUniform1i("uSurf", 1);
        nearShader.setUniform1f("uGlow", GLOW);
        nearShader.setUniform4f("uCut", cutParams[0], cutParams[1], cutParams[2], cutParams[3]);
        // Assumes avgColors holds LAYER_COUNT RGB triples, matching the array size declared in the
        // shader.
        nearShader.setUniform3fv("uAvg", avgColors);
        Camera.applyUniforms(nearShader, true);
        org.example.render.GraphicsSettings.applyUniforms(nearShader, true);
        glActiveTexture(GL_TEXTURE1);
        glBindTexture(GL_TEXTURE_2D_ARRAY, Names.surfaceArray());
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D_ARRAY, Names.albedoArray());
        // Back-face culling is on only for these draws and is turned off again afterwards.
        glEnable(GL_CULL_FACE);
        for (int type = 0; type < TYPE_COUNT; type++) {
            // A type without instances at any level sets no uniforms at all.
            if (nearCounts[type] == 0 && lodCounts[1][type] == 0 && lodCounts[2][type] == 0) continue;
            float[] sway = swayParams[type];
            float cellMax = Math.min(viewDistance, MAX_DISTANCE[type]);
            float lod1 = lodDistances[1][type], lod2 = lodDistances[2][type];
            nearShader.setUniform2f("uSway", sway[0], sway[1]);
            nearShader.setUniform2f("uFx", sway[2], sway[3]);
            // The fade ends at the smaller of the view distance and the type's range; with a view
            // distance of 60, grass fades from 42 to 60.
            nearShader.setUniform2f("uFade", cellMax * FADE_FACTOR[type], cellMax);
            // Bands in units of prop scale: (level-1 start, end, level-2 start, end). A zero start
            // makes the shader skip that cross-fade.
            nearShader.setUniform4f("uLod", lod1, lod1 * LOD_SCALE, lod2, lod2 * LOD_SCALE);
            for (int lod = 0; lod < LOD_LEVELS; lod++) {
                if (lodCounts[lod][type] == 0) continue;
                // Tells the shader which dither range this draw covers. Neighbouring levels take
                // complementary ranges of the same threshold, so each pixel comes from exactly one
                // of them.
                nearShader.setUniform1f("uLevel", (float) lod);
                glBindVertexArray(lodVaos[lod][type]);
                glDrawArraysInstanced(GL_TRIANGLES, 0, lodVertexCounts[lod][type], lodCounts[lod][type]);
                drawnCount += lodCounts[lod][type];
                frameLevelCounts[lod] += lodCounts[lod][type];
                frameVertexSum += (long) lodCounts[lod][type] * lodVertexCounts[lod][type];
            }
        }
        glDisable(GL_CULL_FACE);
        glBindVertexArray(0);
    }

    public int getDrawnCount() {
        return drawnCount;
    }

    /**
     * Frees the GL objects and the native staging buffer. instanceData is set to null, so this
     * renderer must not draw or call setInstances again afterwards.
     */
    public void dispose() {
        for (int i = 0; i < TYPE_COUNT; i++) {
            glDeleteBuffers(nearVbos[i]);
            glDeleteVertexArrays(nearVaos[i]);
            for (int lod = 1; lod < LOD_LEVELS; lod++) {
                glDeleteBuffers(lodVbos[lod][i]);
                glDeleteVertexArrays(lodVaos[lod][i]);
            }
        }
        glDeleteBuffers(instanceBuffer);
        nearShader.use();
        // The program id is read back from GL_CURRENT_PROGRAM after binding the near program, and
        // then deleted.
        int program = glGetInteger(GL_CURRENT_PROGRAM);
        glUseProgram(0);
        glDeleteProgram(program);
        memFree(instanceData);
        instanceData = null;
        sortedInstances = new Prop[0];
    }
}
