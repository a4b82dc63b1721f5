package org.example.render;

import static org.lwjgl.opengl.GL33.*;
import static org.lwjgl.system.MemoryUtil.memAllocFloat;

import java.nio.FloatBuffer;

import org.example.terrain.TileTypes;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Instanced drawer for boxes. One unit cube lives in GPU memory; every box is a per-instance record
 * streamed into one buffer, and all of them are drawn in a single instanced draw call.
 * Each record carries
 * - the box's position
 * - its size along each local axis
 * - its three rotation angles (yaw, pitch, roll)
 * - an RGB colour plus an alpha slot holding the emissive amount
 * - four material layer ids (sides, top, bottom, front; -1 for none)
 *
 * Records whose alpha is 2 or more are loose world voxels: their colour slot holds the voxel's grid cell,
 * their front layer its block, and the shader textures them in the terrain's own plane and tile.
 *
 * Method overview
 * buildCubeVertices / buildCubeIndices ...generate the unit cube geometry once (24 verts, 12 triangles)
 * addBox / addBoxTextured / addSegment / addColoredCube / addVoxelRaw / addHotVoxel ...append one instance record
 * drawScene / drawDistant / drawFromView ...upload, draw with a chosen view and fog, then clear the records
 * drawOutlines / drawTranslucent ...outline hull pass and x-ray silhouette pass
 * drawDepthOnly ...depth-only pass that keeps the records
 * drawSaved ...re-draw the records of the last flush from the still-filled instance buffer
 */
public final class BlockBatchRenderer {
    public BlockBatchRenderer() {
        // Needs a current GL context. The uMat array has Names.LAYER_COUNT entries to match
        // materialSizes, and uVTile holds 128 vec2 to match tileScales' 256 floats.
        voxelShader = new ShaderProgram(
                "layout(location=0) in vec3 aDir;\n" +
                "layout(location=1) in vec3 aNormal;\n" +
                "layout(location=2) in vec3 aCorner;\n" +
                "layout(location=3) in vec3 iPos;\n" +
                "layout(location=4) in vec3 iSize;\n" +
                "layout(location=5) in vec3 iRot;\n" +
                "layout(location=6) in vec4 iColor;\n" +
                "layout(location=7) in vec4 iLayers;\n" +
                "layout(location=8) in vec3 aTangent;\n" +
                "layout(location=9) in vec3 aBitangent;\n" +
                "uniform mat4 uViewProj, uModel;\n" +
                "uniform vec3 uCam;\n" +
                "uniform float uPush, uVS;\n" +
                "out vec3 vWorld; out vec3 vColor; out vec2 vUV; out float vEmissive; out vec3 vN; out vec3 vGrid;\n" +
                "flat out vec3 vT, vB; flat out vec2 vFace; flat out float vLayer, vBlock, vAxis;\n" +
                "// Roll (about z), then pitch (about x), then yaw (about y).\n" +
                "vec3 turn(vec3 v, vec2 y, vec2 p, vec2 r) {\n" +
                "    v = vec3(v.x * r.x - v.y * r.y, v.x * r.y + v.y * r.x, v.z);\n" +
                "    v = vec3(v.x, v.y * p.x - v.z * p.y, v.y * p.y + v.z * p.x);\n" +
                "    return vec3(y.x * v.x - y.y * v.z, v.y, y.y * v.x + y.x * v.z);\n" +
                "}\n" +
                "void main() {\n" +
                "    vec2 y = vec2(cos(iRot.x), sin(iRot.x)), p = vec2(cos(iRot.y), sin(iRot.y)), r = vec2(cos(iRot.z), sin(iRot.z));\n" +
                "    mat3 m = mat3(uModel);\n" +
                "    // Crisp voxel box: every corner at half the size along its signs, flat face normals.\n" +
                "    vec3 ha = abs(iSize) * 0.5, sg = sign(iSize);\n" +
                "    vec3 lp = aCorner * ha;\n" +
                "    vec3 q = aCorner * 0.5;\n" +
                "    vec3 wp = (uModel * vec4(turn(lp * sg, y, p, r) + iPos, 1.0)).xyz;\n" +
                "    // Outline hulls sit a little further back along the view ray (same place on screen): the body's\n" +
                "    // own blocks cover them, so only the silhouette against what lies behind gets the line.\n" +
                "    if (uPush > 0.0) wp += normalize(wp - uCam) * uPush;\n" +
                "    vN = m * turn(aDir * sg, y, p, r);\n" +
                "    vUV = vec2(dot(q, aTangent), dot(q, aBitangent)) + 0.5;\n" +
                "    vT = m * turn(aTangent, y, p, r);\n" +
                "    vB = m * turn(aBitangent, y, p, r);\n" +
                "    float layer = iLayers.x;\n" +
                "    if (aNormal.y > 0.5) layer = iLayers.y;\n" +
                "    else if (aNormal.y < -0.5) layer = iLayers.z;\n" +
                "    else if (aNormal.z > 0.5) layer = iLayers.w;\n" +
                "    vLayer = layer;\n" +
                "    vFace = abs(aNormal.y) > 0.5 ? abs(iSize.xz) : abs(aNormal.x) > 0.5 ? abs(iSize.zy) : abs(iSize.xy);\n" +
                "    vColor = pow(max(iColor.rgb, vec3(0.0)), vec3(2.2));\n" +
                "    vEmissive = iColor.a;\n" +
                "    vBlock = -1.0;\n" +
                "    vAxis = 0.0;\n" +
                "    vGrid = vec3(0.0);\n" +
                "    if (iColor.a >= 1.5) {\n" +
                "        // A voxel of the world moving loose (addVoxel): the colour holds its grid cell, the front layer\n" +
                "        // its block. Textured in the terrain's own plane and tile, the frame turning with the piece.\n" +
                "        vEmissive = iColor.a - 2.0;\n" +
                "        vColor = vec3(1.0);\n" +
                "        vBlock = iLayers.w;\n" +
                "        if (aNormal.z > 0.5) vLayer = iLayers.x;\n" +
                "        vGrid = (iColor.rgb + aCorner * 0.5 + 0.5) * uVS;\n" +
                "        int d = abs(aNormal.x) > 0.5 ? 0 : abs(aNormal.y) > 0.5 ? 1 : 2;\n" +
                "        vAxis = float(d);\n" +
                "        vT = m * turn(d == 0 ? vec3(0.0, 0.0, 1.0) : vec3(1.0, 0.0, 0.0), y, p, r);\n" +
                "        vB = m * turn(d == 1 ? vec3(0.0, 0.0, 1.0) : vec3(0.0, -1.0, 0.0), y, p, r);\n" +
                "    }\n" +
                "    vWorld = wp;\n" +
                "    gl_Position = uViewProj * vec4(wp, 1.0);\n" +
                "}",
                Camera.SHADER_COMMON +
                "uniform sampler2DShadow uShadow, uEntShadow;\n" +
                "uniform mat4 uShadowMat, uEntShadowMat;\n" +
                "uniform float uShadowOn, uEntShadowOn;\n" +
                "float sunVisibility(vec3 p, vec3 n) {\n" +
                "    if (uShadowOn < 0.5) return 1.0;\n" +
                "    float v = 1.0;\n" +
                "    vec3 q = (uShadowMat * vec4(p + n * 0.07, 1.0)).xyz;\n" +
                "    if (q.x > 0.0 && q.y > 0.0 && q.x < 1.0 && q.y < 1.0 && q.z < 1.0) {\n" +
                "        float t = 1.2 / float(textureSize(uShadow, 0).x);\n" +
                "        float s = texture(uShadow, q + vec3(-t, -t, 0.0)) + texture(uShadow, q + vec3(t, -t, 0.0))\n" +
                "                + texture(uShadow, q + vec3(-t, t, 0.0)) + texture(uShadow, q + vec3(t, t, 0.0));\n" +
                "        v = s * 0.25;\n" +
                "    }\n" +
                "    if (uEntShadowOn > 0.5) {\n" +
                "        vec3 e = (uEntShadowMat * vec4(p + n * 0.035, 1.0)).xyz;\n" +
                "        vec2 edge = min(e.xy, 1.0 - e.xy);\n" +
                "        if (min(edge.x, edge.y) > 0.0 && e.z < 1.0) {                        // crisp: the taps sit less than a texel apart, the cel step does the rest\n" +
                "            float t = 0.7 / float(textureSize(uEntShadow, 0).x);\n" +
                "            float s = texture(uEntShadow, e + vec3(-t, -t, 0.0)) + texture(uEntShadow, e + vec3(t, -t, 0.0))\n" +
                "                    + texture(uEntShadow, e + vec3(-t, t, 0.0)) + texture(uEntShadow, e + vec3(t, t, 0.0));\n" +
                "            v = min(v, mix(1.0, s * 0.25, smoothstep(0.0, 0.08, min(edge.x, edge.y))));\n" +
                "        }\n" +
                "    }\n" +
                "    return v;\n" +
                "}\n" +
                "uniform float uCvdMode;\n" +
                "vec3 cvdHsv(vec3 c) {\n" +
                "    vec4 k = vec4(0.0, -1.0 / 3.0, 2.0 / 3.0, -1.0);\n" +
                "    vec4 p = mix(vec4(c.bg, k.wz), vec4(c.gb, k.xy), step(c.b, c.g));\n" +
                "    vec4 q = mix(vec4(p.xyw, c.r), vec4(c.r, p.yzx), step(p.x, c.r));\n" +
                "    float d = q.x - min(q.w, q.y);\n" +
                "    return vec3(abs(q.z + (q.w - q.y) / (6.0 * d + 1e-10)), d / (q.x + 1e-10), q.x);\n" +
                "}\n" +
                "vec3 cvdRgb(vec3 c) {\n" +
                "    vec3 p = abs(fract(c.xxx + vec3(1.0, 2.0 / 3.0, 1.0 / 3.0)) * 6.0 - 3.0);\n" +
                "    return c.z * mix(vec3(1.0), clamp(p - 1.0, 0.0, 1.0), c.y);\n" +
                "}\n" +
                "// How close hue h is to centre (both 0..1, wrapping), 1 inside half the width, 0 beyond it.\n" +
                "float cvdArc(float h, float centre, float width) {\n" +
                "    float d = abs(fract(h - centre + 0.5) - 0.5);\n" +
                "    return 1.0 - smoothstep(width * 0.55, width, d);\n" +
                "}\n" +
                "float cvdToward(float h, float target) { return fract(target - h + 0.5) - 0.5; }\n" +
                "vec3 cvd(vec3 c) {\n" +
                "    if (uCvdMode < 0.5) return c;\n" +
                "    vec3 hsv = cvdHsv(clamp(c, 0.0, 1.0));\n" +
                "    float gate = smoothstep(0.32, 0.55, hsv.y) * smoothstep(0.18, 0.38, hsv.z);\n" +
                "    if (gate <= 0.0) return c;\n" +
                "    float h = hsv.x, shift = 0.0;\n" +
                "    if (uCvdMode < 2.5) {\n" +
                "        float red = cvdArc(h, 0.0, 0.08), green = cvdArc(h, 0.34, 0.14);\n" +
                "        shift = cvdToward(h, 0.115) * red + cvdToward(h, 0.56) * green;\n" +
                "        // (red looks dark to protanopes: lift it)\n" +
                "        hsv.z = mix(hsv.z, max(hsv.z, uCvdMode > 1.5 ? 0.95 : 0.85), red);\n" +
                "    } else {\n" +
                "        float blue = cvdArc(h, 0.62, 0.1), yellow = cvdArc(h, 0.15, 0.06);\n" +
                "        shift = cvdToward(h, 0.9) * blue + cvdToward(h, 0.03) * yellow;\n" +
                "    }\n" +
                "    hsv.x = fract(h + shift);\n" +
                "    return mix(c, cvdRgb(hsv), gate);\n" +
                "}\n" +
                "vec3 cvdLinear(vec3 c) {\n" +
                "    if (uCvdMode < 0.5) return c;\n" +
                "    return pow(cvd(pow(max(c, vec3(0.0)), vec3(1.0 / 2.2))), vec3(2.2));\n" +
                "}\n" +
                ("uniform sampler2DArray uTex, uSurf;\n" +
                "uniform vec3 uCam;\n" +
                "uniform vec2 uMat[%d];\n" +
                "uniform float uNoise, uGlow, uFlat, uPaint, uEmit, uCave;\n" +
                "uniform vec2 uVTile[128];\n" +
                "in vec3 vWorld; in vec3 vColor; in vec2 vUV; in float vEmissive; in vec3 vN; in vec3 vGrid;\n" +
                "flat in vec3 vT, vB; flat in vec2 vFace; flat in float vLayer, vBlock, vAxis;\n" +
                "out vec4 frag;\n").formatted(Names.LAYER_COUNT) +
                "vec3 saturate3(vec3 c, float k) { float l = dot(c, vec3(0.2126, 0.7152, 0.0722)); return max(mix(vec3(l), c, k), vec3(0.0)); }\n" +
                "vec3 cel(vec3 albedo, vec3 n, vec3 v, float ao, float sunVis, float metal, float gloss, float open) {\n" +
                "    float ndl = dot(n, uSun);\n" +
                "    float lit = smoothstep(0.0, 0.05, ndl) * smoothstep(0.35, 0.65, sunVis) * smoothstep(0.0, 0.35, open);\n" +
                "    float top = smoothstep(0.52, 0.58, ndl) * lit;\n" +
                "    // Shadow: the sky's colour, a little more saturated, faces turned down catch some bounce.\n" +
                "    float up = n.y * 0.5 + 0.5;\n" +
                "    vec3 shadow = saturate3(uSkyLight, 0.9) * mix(0.92, 1.12, up) + uGroundLight * 0.3 * (1.0 - up);\n" +
                "    shadow *= mix(uCave, 1.0, open);\n" +
                "    vec3 light = mix(shadow, uSunLight * 0.72 + uSkyLight * 0.5, lit) + uSunLight * 0.2 * top;\n" +
                "    // Occlusion as clear colour steps into the world's shadow hue: a hard band where a wall meets the\n" +
                "    // floor or a ledge overhangs, a second step deep in the corners (cel contact shadows, no soft smudge).\n" +
                "    float aw = max(fwidth(ao), 1e-3);\n" +
                "    float o1 = smoothstep(0.905 + aw, 0.905 - aw, ao), o2 = smoothstep(0.75 + aw, 0.75 - aw, ao);\n" +
                "    vec3 occ = mix(vec3(1.0), occlusion(0.7), 0.42 * o1 + 0.26 * o2);\n" +
                "    vec3 c = albedo * (1.0 - metal * 0.6) * (light * occ + pointLights(gP, n));\n" +
                "    float nv = clamp(dot(n, v), 0.0, 1.0);\n" +
                "    c += albedo * saturate3(uSkyLight, 1.2) * pow(1.0 - nv, 4.0) * 0.35 * (0.3 + 0.7 * lit);\n" +
                "    float h = pow(max(dot(n, normalize(uSun + v)), 0.0), exp2(3.0 + gloss * 7.0));\n" +
                "    c += uSunLight * smoothstep(0.45, 0.55, h) * gloss * lit * (0.2 + metal * 0.8);\n" +
                "    return c;\n" +
                "}\n" +
                "// A loose voxel, shaded exactly as the terrain shades it in the ground (WorldRenderer's terrain shader,\n" +
                "// without the voxel light and occlusion a single flying block has no neighbours for).\n" +
                "vec4 voxel(vec3 N, vec3 toEye, float dist) {\n" +
                "    int d = int(vAxis + 0.5);\n" +
                "    vec2 plane = d == 1 ? vGrid.xz : d == 0 ? vec2(vGrid.z, -vGrid.y) : vec2(vGrid.x, -vGrid.y);\n" +
                "    vec2 tile = uVTile[int(vBlock + 0.5)];\n" +
                "    vec3 L = vec3(plane / (d == 1 ? tile.xx : tile), vLayer);\n" +
                "    vec4 t = texture(uTex, L);\n" +
                "    // A cooling voxel (addHotVoxel): emissive 2 + heat step (0..200) + a fraction for char / coverage.\n" +
                "    float heat = 0.0, charA = 0.0;\n" +
                "    if (vEmissive >= 1.5) {\n" +
                "        float hv = vEmissive - 2.0, fr = fract(hv);\n" +
                "        heat = floor(hv) / 200.0;\n" +
                "        charA = max(fr - 0.5, 0.0) * 2.0;\n" +
                "        float cover = min(fr * 2.0, 1.0);\n" +
                "        // the last of it flakes away cell by cell (the terrain under it is the same block)\n" +
                "        if (cover < 0.999) {\n" +
                "            vec2 cell = floor(plane * 8.0) + vec2(vAxis * 17.0, 3.0);\n" +
                "            if (fract(sin(dot(cell, vec2(12.9898, 78.233))) * 43758.5453) >= cover) discard;\n" +
                "        }\n" +
                "    } else if (vEmissive > 0.5) return vec4(fogged(t.rgb * uEmit, dist, toEye, 0.5), 1.0);\n" +
                "    vec4 s = texture(uSurf, L);\n" +
                "    vec2 nt = s.rg * 2.0 - 1.0;\n" +
                "    vec3 n = normalize(N * sqrt(max(1.0 - dot(nt, nt), 0.0)) + normalize(vT) * nt.x + normalize(vB) * nt.y);\n" +
                "    float m1 = pow(texture(uTex, vec3(plane / 29.0, uNoise)).r, 0.4545);\n" +
                "    vec3 albedo = t.rgb * (0.93 + 0.14 * m1) * vec3(1.0 + (m1 - 0.5) * 0.08, 1.0, 1.0 - (m1 - 0.5) * 0.08);\n" +
                "    // scorched: a sooty brown over the block's own pattern (grass to burnt earth, stone to dark stone)\n" +
                "    float lum = dot(albedo, vec3(0.2126, 0.7152, 0.0722));\n" +
                "    albedo = mix(albedo, vec3(0.06, 0.045, 0.035) + lum * vec3(0.3, 0.24, 0.2), charA);\n" +
                "    vec3 c = cel(albedo, n, toEye, 1.0, sunVisibility(vWorld, N), s.b, s.a, 1.0);\n" +
                "    c += t.rgb * (1.0 - t.a) * uEmit;\n" +
                "    if (heat > 0.0) {\n" +
                "        // white-yellow through orange and red to a dull ember; the texture's light parts stay hot longest\n" +
                "        vec3 hc = heat > 0.6 ? mix(vec3(1.8, 0.95, 0.05), vec3(2.2, 1.85, 0.3), (heat - 0.6) / 0.4)\n" +
                "                : heat > 0.25 ? mix(vec3(0.95, 0.22, 0.02), vec3(1.8, 0.95, 0.05), (heat - 0.25) / 0.35)\n" +
                "                : mix(vec3(0.35, 0.06, 0.02), vec3(0.95, 0.22, 0.02), heat / 0.25);\n" +
                "        // the block's own pattern shows through the glow: its light parts burn brighter, its seams darker\n" +
                "        float pat = clamp(0.55 + 1.1 * (lum - 0.3) + 0.25 * (m1 - 0.5), 0.35, 1.35);\n" +
                "        float g = smoothstep(0.0, 0.3, heat) * 0.92;\n" +
                "        c = mix(c, pow(hc * pat, vec3(2.2)) * 1.3, g);\n" +
                "        return vec4(fogged(c, dist, toEye, 1.0 - 0.5 * clamp(g, 0.0, 1.0)), 1.0);\n" +
                "    }\n" +
                "    // (embers: a partial glow)\n" +
                "    c = mix(c, t.rgb * uEmit, vEmissive >= 1.5 ? 0.0 : clamp(vEmissive, 0.0, 1.0));\n" +
                "    return vec4(fogged(c, dist, toEye, 1.0), 1.0);\n" +
                "}\n" +
                "// Wind Waker cel light: three flat bands with crisp edges. The lit side takes the full sun, a middle\n" +
                "// band a little less; the shadow is the colour under the cool sky light, pushed more saturated so it\n" +
                "// reads blue-violet and rich, never grey. Cast shadows snap to the same crisp step. The highlight on\n" +
                "// glossy and metal parts is one clean painted spot.\n" +
                "vec3 celShade(vec3 albedo, vec3 n, vec3 v, float sun, float metal, float gloss) {\n" +
                "    float ndl = dot(n, uSun);\n" +
                "    float sunCast = smoothstep(0.3, 0.7, sun);\n" +
                "    float diff = (smoothstep(-0.02, 0.03, ndl) * 0.68 + smoothstep(0.4, 0.45, ndl) * 0.32) * sunCast;\n" +
                "    vec3 f0 = mix(vec3(0.04), albedo, metal);\n" +
                "    float nv = clamp(dot(n, v), 0.0, 1.0);\n" +
                "    vec3 fres = f0 + (1.0 - f0) * pow(1.0 - nv, 5.0) * gloss * gloss;\n" +
                "    float p = exp2(2.0 + gloss * 8.0);\n" +
                "    float nh = max(dot(n, normalize(uSun + v)), 0.0);\n" +
                "    float spot = smoothstep(0.4, 0.45, pow(nh, p)) * gloss * gloss * 1.4;\n" +
                "    vec3 r = reflect(-v, n);\n" +
                "    vec3 bounce = mix(vec3(dot(uGroundLight, vec3(0.2126, 0.7152, 0.0722))), uGroundLight, 0.35);\n" +
                "    vec3 env = mix(bounce, uSkyLight * 1.3, step(0.0, r.y));\n" +
                "    vec3 base = albedo * (1.0 - metal * 0.85);\n" +
                "    vec3 shadow = base * ambient(n) * vec3(0.93, 0.95, 1.0);\n" +
                "    float sl = dot(shadow, vec3(0.2126, 0.7152, 0.0722));\n" +
                "    shadow = max(mix(vec3(sl), shadow, 1.12 - 0.12 * diff), vec3(0.0));\n" +
                "    vec3 lit = shadow + base * (uSunLight * diff + pointLights(gP, n));\n" +
                "    return lit + mix(vec3(0.5), f0 + 0.5, metal) * uSunLight * spot * step(0.0, ndl) * sunCast\n" +
                "            + fres * env * mix(gloss * 0.45, 0.3 + gloss * 0.6, metal);\n" +
                "}\n" +
                "void main() {\n" +
                "    gP = vWorld;\n" +
                "    vec3 toEye = uCam - vWorld;\n" +
                "    float dist = max(length(toEye), 1e-4);\n" +
                "    toEye /= dist;\n" +
                "    vec3 N = normalize(vN);\n" +
                "    if (uFlat > 0.5) {\n" +
                "        // X-ray silhouette (player ESP): flat translucent colour with a bright rim, no textures or light.\n" +
                "        float rim = 1.0 - abs(dot(N, toEye));\n" +
                "        vec2 fe = min(vUV, 1.0 - vUV) * vFace;\n" +
                "        float edge = 1.0 - smoothstep(0.0, 0.035, min(fe.x, fe.y));\n" +
                "        float k = max(rim * rim, edge);\n" +
                "        frag = vec4(cvdLinear(vColor) * (0.7 + 1.6 * k), (0.28 + 0.55 * k) * vEmissive);\n" +
                "        return;\n" +
                "    }\n" +
                "    if (vBlock > -0.5) { frag = voxel(N, toEye, dist); return; }\n" +
                "    // Distance to the face edges (m) drives a small bevel on every box.\n" +
                "    vec2 ed = min(vUV, 1.0 - vUV) * vFace;\n" +
                "    float bw = clamp(min(vFace.x, vFace.y) * 0.1, 0.003, 0.025);\n" +
                "    float ex = 1.0 - smoothstep(0.0, bw, ed.x), ey = 1.0 - smoothstep(0.0, bw, ed.y);\n" +
                "    vec3 n = N, albedo = cvdLinear(vColor);\n" +
                "    float metal = 0.0, gloss = 0.25, glow = vEmissive;\n" +
                "    if (vLayer > -0.5) {\n" +
                "        vec2 mat = uMat[int(vLayer + 0.5)];\n" +
                "        vec2 uv = vUV;\n" +
                "        vec3 T = vT, B = vB;\n" +
                "        if (mat.x > 0.0) {\n" +
                "            // Real-world scale, grain running along the longer side of the face.\n" +
                "            uv *= vFace / mat.x;\n" +
                "            if (vFace.y > vFace.x) { uv = uv.yx; T = vB; B = vT; }\n" +
                "        }\n" +
                "        vec4 t = texture(uTex, vec3(uv, vLayer));\n" +
                "        vec4 s = texture(uSurf, vec3(uv, vLayer));\n" +
                "        vec2 nt = s.rg * 2.0 - 1.0;\n" +
                "        T = normalize(T - N * dot(N, T));\n" +
                "        B = normalize(B - N * dot(N, B));\n" +
                "        n = normalize(N * sqrt(max(1.0 - dot(nt, nt), 0.0)) + T * nt.x + B * nt.y);\n" +
                "        albedo *= t.rgb;\n" +
                "        metal = s.b;\n" +
                "        gloss = s.a;\n" +
                "        glow = max(glow, 1.0 - t.a);\n" +
                "    }\n" +
                "    // Every box edge keeps a small painted bevel: a thin line of light (or shade) along it, like a\n" +
                "    // chiselled voxel edge.\n" +
                "    n = normalize(n + (vT * sign(vUV.x - 0.5) * ex + vB * sign(vUV.y - 0.5) * ey) * 0.9);\n" +
                "    vec3 lit = celShade(albedo, n, toEye, sunVisibility(vWorld, N), metal, gloss);\n" +
                "    // Cel rim: a thin clean band of sky light on faces turned away from the eye, warmer where the sun\n" +
                "    // reaches, so a silhouette lifts off the background without a glow.\n" +
                "    float nv = 1.0 - max(dot(N, toEye), 0.0);\n" +
                "    float rimBand = smoothstep(0.72, 0.78, nv) * uPaint;\n" +
                "    lit += albedo * (uSkyLight * 0.4 + uSunLight * 0.25 * step(0.0, dot(N, uSun))) * rimBand;\n" +
                "    vec3 c = mix(lit, albedo * uGlow, clamp(glow, 0.0, 1.0));\n" +
                "    frag = vec4(fogged(c, dist, toEye, 1.0 - glow * 0.5), 1.0);\n" +
                "}");
        fillCornerSizes(materialSizes);
        // Tiles 0..81 get two scales each, floored at 0.25, so a loose voxel's texture tile is
        // never smaller than a quarter unit.
        for (int i = 0; i < 82; i++) {
            tileScales[i * 2] = Math.max(0.25f, TileTypes.dropRate[i]);
            tileScales[i * 2 + 1] = Math.max(0.25f, TileTypes.dropRateAlt[i]);
        }

        final float[] v = buildCubeVertices();
        final short[] idx = buildCubeIndices();
        indexCount = idx.length;

        vao = glGenVertexArrays();
        glBindVertexArray(vao);
        int vbo = glGenBuffers();
        glBindBuffer(GL_ARRAY_BUFFER, vbo);
        glBufferData(GL_ARRAY_BUFFER, v, GL_STATIC_DRAW);

        int ebo = glGenBuffers();
        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, ebo);
        // The element buffer binding is stored in the VAO, so it is bound while vao is bound.
        glBufferData(GL_ELEMENT_ARRAY_BUFFER, idx, GL_STATIC_DRAW);

        // 15 floats × 4 bytes = 60 bytes per vertex (CHUNK_SIZE). Offsets 0, 12, 24, 36 and 48
        // follow the order buildCubeVertices writes.
        int stride = 15 * 4;
        glVertexAttribPointer(0, 3, GL_FLOAT, false, stride, 0);  // aDir (face normal axis)
        glVertexAttribPointer(1, 3, GL_FLOAT, false, stride, 12); // aNormal (object space)
        glVertexAttribPointer(2, 3, GL_FLOAT, false, stride, 24); // aCorner (±1)
        glVertexAttribPointer(8, 3, GL_FLOAT, false, stride, 36); // aTangent
        glVertexAttribPointer(9, 3, GL_FLOAT, false, stride, 48); // aBitangent
        int[] vertexAttribs = {0, 1, 2, 8, 9};
        for (final int a : vertexAttribs) glEnableVertexAttribArray(a);

        instanceVbo = glGenBuffers();
        glBindBuffer(GL_ARRAY_BUFFER, instanceVbo);
        // Sized once for MAX_RECORDS (60,000 × 68 bytes = 4,080,000). Every upload is a
        // glBufferSubData at offset 0 within it.
        glBufferData(GL_ARRAY_BUFFER, (long) MAX_RECORDS * RECORD_FLOATS * 4, GL_STREAM_DRAW);

        // 17 floats = 68 bytes per record. The offsets follow the put order in addBoxTextured: pos
        // at 0, size at 3, rot at 6, colour at 9, layers at 13.
        int instStride = RECORD_FLOATS * 4;
        glVertexAttribPointer(3, 3, GL_FLOAT, false, instStride, 0);                 // iPos
        glVertexAttribPointer(4, 3, GL_FLOAT, false, instStride, 3 * 4);             // iSize
        glVertexAttribPointer(5, 3, GL_FLOAT, false, instStride, 6 * 4);             // iRot
        glVertexAttribPointer(6, 4, GL_FLOAT, false, instStride, 9 * 4);             // iColor
        glVertexAttribPointer(7, 4, GL_FLOAT, false, instStride, 13 * 4);            // iLayers
        final int[] vertexAttribs1 = new int[]{3, 4, 5, 6, 7};
        // Divisor 1 advances these once per instance, so every box reads one record for all 24 of
        // its vertices.
        for (final int a : vertexAttribs1) { glEnableVertexAttribArray(a); glVertexAttribDivisor(a, 1); }
    }

    /** Fill the per-layer texture sizes (every second float) the shader uses to scale a layer to real-world size. */
    static void fillCornerSizes(final float[] out) {
        // The layers' own sizes go in first, so the tile loop below only fills layers still at 0.
        // Only the x of each vec2 is written.
        for (int i = 0; i < Names.LAYER_COUNT; i++) out[i * 2] = Names.LAYER_SCALES[i];
        // Layers of a tile that have no size of their own take the tile's (the second one its alternate size).
        for (int m = 1; m < 82; m++) {
            final int[] c = TileTypes.tileColors[m];
            // Tiles with no colours (null) are skipped and tile 0 is never read. When several
            // tiles share a layer, the lowest tile number wins, because later ones see a non-zero
            // size. Layer c[1] takes the alternate size.
            for (int i = 0; c != null && i < 3; i++)
                if (out[c[i] * 2] == 0) out[c[i] * 2] = i == 1 ? TileTypes.dropRateAlt[m] : TileTypes.dropRate[m];
        }
    }

    /** Pos(vec3) + size(vec3) + rot(vec3) + colour(vec4, .a = emissive) + layers(vec4). */
    private static final int RECORD_FLOATS = 3 + 3 + 3 + 4 + 4;
    /**
     * Adds past this many records are dropped without notice.
     */
    private static final int MAX_RECORDS = 60_000;
    // Floats per cube vertex.
    private static final int CHUNK_SIZE = 15;
    private static final float SCENE_GLOW = 1.3f;
    // Fog start far enough away that nothing is fogged.
    private static final float FAR_FADE = 1e6f;
    private static final int VEC2_FLOATS = 2;

    /** The box shader. */
    private final ShaderProgram voxelShader;
    private final int vao;
    private final int instanceVbo;
    private final int indexCount;
    /**
     * Off-heap buffer of 60,000 × 17 = 1,020,000 floats. Its position is always count × 17, which
     * setCount relies on.
     */
    private final FloatBuffer recordBuffer = memAllocFloat(MAX_RECORDS * RECORD_FLOATS);
    private int count;
    /** Per material layer a vec2 whose x is the layer's real-world texture size (uMat). */
    private final float[] materialSizes = new float[Names.LAYER_COUNT * 2];
    /** Per tile the two texture tile sizes (at least 0.25) a loose voxel of that tile is textured with (uVTile). */
    private final float[] tileScales = new float[256];
    // Model matrix of the unscaled passes; never changed, so always identity.
    private final Matrix4f identityMatrix = new Matrix4f();

    /**
     * Scratch for drawFromView: it holds the inverse of scale, which becomes uModel.
     */
    private final Matrix4f inverseMatrix = new Matrix4f();
    // First record skipped by drawDepthOnly (-1: none), set by markSplit.
    private int splitIndex = -1;
    // Record count when markSplit was called: drawDepthOnly resumes there.
    private int splitCount = -1;
    /**
     * The world distance the hull corners move away from the camera (uPush). Only the outline pass
     * sets it; otherwise it is 0.
     */
    private static final float OUTLINE_PUSH = 0.45f;
    // How far the outline hulls are pushed back along the view ray (uPush).
    private float outlinePush;
    // 1 while drawing the x-ray silhouettes (uFlat).
    private float flatAmount;
    // Passed to the colour vision uniforms; true during the outline and silhouette passes.
    private boolean shadowPass;

    /** Mark the records from glassStart up to the current count as skipped by drawDepthOnly. */
    public void markSplit(final int glassStart) {
        // Records [glassStart, count) are skipped; records added after this call are drawn again.
        this.splitIndex = glassStart;
        this.splitCount = count;
    }

    /**
     * Depth-only pass over the current records (uploaded, but kept for the later passes).
     * Glowing records and glowing loose voxels write no depth, nor do the records marked by markSplit.
     */
    public void drawDepthOnly(final Matrix4f view) {
        if (count == 0) return;
        // Static, so it is shared by all renderers and built on the first depth pass with a GL
        // context current. Its empty fragment stage writes depth only. A glowing record (emissive
        // above 0.9, after taking the 2 off a loose voxel) gets every corner at (2,2,2,1), outside
        // the clip volume, so its triangles are dropped. Every addHotVoxel record lands there,
        // because its slot minus 2 is at least 2.
        if (hullShader == null) hullShader = new ShaderProgram( // position only
                "layout(location=2) in vec3 aCorner;\n" +
               "layout(location=3) in vec3 iPos;\n" +
               "layout(location=4) in vec3 iSize;\n" +
               "layout(location=5) in vec3 iRot;\n" +
               "layout(location=6) in vec4 iColor;\n" +
                "uniform mat4 uViewProj;\n" +
                "vec3 turn(vec3 v, vec2 y, vec2 p, vec2 r) {\n" +
                "    v = vec3(v.x * r.x - v.y * r.y, v.x * r.y + v.y * r.x, v.z);\n" +
                "    v = vec3(v.x, v.y * p.x - v.z * p.y, v.y * p.y + v.z * p.x);\n" +
                "    return vec3(y.x * v.x - y.y * v.z, v.y, y.y * v.x + y.x * v.z);\n" +
                 "}\n" +
                "void main() {\n" +
                "    // (emissive + 2: a loose voxel, see addVoxel)\n" +
               "    if ((iColor.a >= 1.5 ? iColor.a - 2.0 : iColor.a) > 0.9) { gl_Position = vec4(2.0, 2.0, 2.0, 1.0); return; }\n" +
               "    vec2 y = vec2(cos(iRot.x), sin(iRot.x)), p = vec2(cos(iRot.y), sin(iRot.y)), r = vec2(cos(iRot.z), sin(iRot.z));\n" +
               "    vec3 wp = turn(aCorner * iSize * 0.5, y, p, r) + iPos;\n" +
               "    gl_Position = uViewProj * vec4(wp, 1.0);\n" +
                "}",
                "void main() {}");
        // A duplicate shares the data but has its own position and limit. Flipping it uploads the
        // records while recordBuffer stays open for appends; the later flush flips the original.
        final FloatBuffer dup = recordBuffer.duplicate(); dup.flip();
        glBindBuffer(GL_ARRAY_BUFFER, instanceVbo);
        glBufferSubData(GL_ARRAY_BUFFER, 0, dup);
        // flush compares this with count and skips its own upload when no record was added or
        // dropped in between.
        uploadedCount = count;
        hullShader.use();
        hullShader.setUniformMatrix4("uViewProj", view);
        glBindVertexArray(vao);
        // Records [splitIndex, splitCount) are skipped. Math.min keeps the first range inside
        // count if setCount truncated below the mark. The second range is empty when count has not
        // grown past splitCount.
        if (splitIndex >= 0 && splitCount > splitIndex) { // skip the marked records
            drawRange(0, Math.min(splitIndex, count));
            drawRange(splitCount, count);
            // drawRange moved the per-instance pointers, and that state lives in the bound VAO.
            // submitDraw draws from record 0 and relies on offset 0.
            bindInstanceOffset(0); // restore the attribute offsets for the other passes
        } else drawRange(0, count);
        glBindVertexArray(0);
    }
    private static ShaderProgram hullShader;

    // Draw instances [first, limit) from the bound (already-uploaded) instance buffer.
    private void drawRange(final int first, final int limit) {
        // GL 3.3 has no base-instance draw, so a range starts by offsetting the per-instance
        // attribute pointers instead.
        if (limit <= first) return;
        bindInstanceOffset(first);
        glDrawElementsInstanced(GL_TRIANGLES, indexCount, GL_UNSIGNED_SHORT, 0, limit - first);
    }

    // Point the per-instance attributes at the record firstInstance.
    private void bindInstanceOffset(final int firstInstance) {
        final int stride = RECORD_FLOATS * 4;
        // The byte offset is a long: record 100 starts at 100 × 68 = 6,800 bytes.
        final long off = (long) firstInstance * stride;
        glBindBuffer(GL_ARRAY_BUFFER, instanceVbo);
        // These pointers are recorded in whichever VAO is bound, so call this only with vao bound,
        // as drawDepthOnly does.
        glVertexAttribPointer(3, 3, GL_FLOAT, false, stride, off);
        glVertexAttribPointer(4, 3, GL_FLOAT, false, stride, off + 3 * 4);
        glVertexAttribPointer(5, 3, GL_FLOAT, false, stride, off + 6 * 4);
        glVertexAttribPointer(6, 4, GL_FLOAT, false, stride, off + 9 * 4);
        glVertexAttribPointer(7, 4, GL_FLOAT, false, stride, off + 13 * 4);
        // Divisors persist on attributes 3-7 already (set once in the constructor).
    }

    /** Draw all records as outline hulls: back faces, pushed back along the view ray, without fog. Clears the records. */
    public void drawOutlines(final Matrix4f view, final Vector3f camPos) {
        if (count == 0) return;
        // submitDraw enables culling with the current cull face. Culling front faces leaves each
        // box's inner back faces, which uPush moves further back so only a rim around the body
        // shows. The cull face goes back to BACK afterwards.
        glCullFace(GL_FRONT);
        shadowPass = true;
        outlinePush = OUTLINE_PUSH;
        flush(view, identityMatrix, camPos, FAR_FADE, FAR_FADE * 2f, 1.f);
        outlinePush = 0f;
        shadowPass = false;
        glCullFace(GL_BACK);
    }

    /**
     * Draw all records as flat, alpha-blended x-ray silhouettes where they lie behind what is already drawn
     * (depth test GREATER, no depth write). Clears the records.
     */
    public void drawTranslucent(final Matrix4f view, final Vector3f camPos) {
        if (count == 0) return;
        // GREATER lets only fragments behind the depth already drawn pass. With depth writes off,
        // silhouettes do not hide each other.
        glDepthFunc(GL_GREATER);
        glDepthMask(false);
        glEnable(GL_BLEND);
        // Colour blends by source alpha, while destination alpha is kept (ZERO, ONE).
        glBlendFuncSeparate(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA, GL_ZERO, GL_ONE);
        // In this pass the emissive slot scales the silhouette's alpha, as (0.28 + 0.55k) ×
        // emissive. Records added with emissive 0 therefore draw nothing visible.
        flatAmount = 1.f;
        shadowPass = true;
        flush(view, identityMatrix, camPos, FAR_FADE, FAR_FADE * 2f, 1.f);
        shadowPass = false;
        flatAmount = 0.f;
        glDisable(GL_BLEND);
        glDepthMask(true);
        // This leaves the depth test at LESS with writes on and blending off, whatever the state
        // was before.
        glDepthFunc(GL_LESS);
    }

    /** Draw all records with the near fog, or without fog when near is false. Clears the records. */
    public void drawScene(final Matrix4f view, final Vector3f camPos, final boolean near) {
        flush(view, identityMatrix, camPos, near ? Camera.fogStart : FAR_FADE,
                near ? Camera.fogEnd : FAR_FADE * 2f, SCENE_GLOW);
    }

    /** Draw all records with the distant fog. Clears the records. */
    public void drawDistant(final Matrix4f view, final Vector3f camPos) {
        // Fog fades from 0.6 to 4 times fogEnd: a fogEnd of 100 gives 60 to 400.
        flush(view, identityMatrix, camPos, Camera.fogEnd * 0.6f, Camera.fogEnd * 4f, SCENE_GLOW);
    }

    /**
     * Draw all records through view * scale, with the inverse of scale as model matrix, without fog and
     * without the entity shadow. Clears the records.
     */
    public void drawFromView(final Matrix4f normalView, final Matrix4f scale, final Vector3f camPos) {
        // uModel is the inverse of scale and uViewProj is normalView × scale, so clip positions
        // equal normalView applied to the records. vWorld, normals and tangents come out in the
        // inverse-scaled space, while uCam is camPos as given.
        scale.invert(inverseMatrix);
        normalView.mul(scale, combinedMatrix);
        // Restored right after; every other pass hands applyShadows true.
        entityShadows = false;
        flush(combinedMatrix, inverseMatrix, camPos, FAR_FADE, FAR_FADE * 2f, SCENE_GLOW);
        entityShadows = true;
    }
    private final Matrix4f combinedMatrix = new Matrix4f();
    private boolean entityShadows = true;

    // Record count of the last flush; its records stay in the instance buffer.
    private int savedCount;

    /** Re-draw the records of the last flush, with the near fog. */
    public void drawSaved(final Matrix4f view, final Vector3f camPos) {
        // submitDraw draws count instances from record 0, so count is swapped for the last flush's
        // count and then put back. The instance buffer must not have been uploaded to since that
        // flush, because drawDepthOnly writes at offset 0. The current records are kept.
        final int live = count;
        count = savedCount;
        submitDraw(view, identityMatrix, camPos, Camera.fogStart, Camera.fogEnd, SCENE_GLOW);
        count = live;
    }

    private void flush(final Matrix4f view, final Matrix4f world, final Vector3f camPos,
               final float fadeS, final float fadeE, final float glow) {
        if (count == 0) return;
        // The flip puts the position at 0 and the limit at the last written float, so the upload
        // covers exactly count records.
        recordBuffer.flip();
        // drawDepthOnly may have uploaded these records already.
        if (uploadedCount != count) {
            glBindBuffer(GL_ARRAY_BUFFER, instanceVbo);
            glBufferSubData(GL_ARRAY_BUFFER, 0, recordBuffer);
        }
        // Kept for drawSaved; the instance buffer keeps these records until the next upload.
        savedCount = count;
        submitDraw(view, world, camPos, fadeS, fadeE, glow);
        // Split marks belong to one batch and are dropped with it.
        recordBuffer.clear(); count = 0; splitCount = -1; splitIndex = -1;
        uploadedCount = -1;
    }

    private void submitDraw(final Matrix4f view, final Matrix4f world, final Vector3f camPos,
            final float fadeS, final float fadeE, final float glow) {
        if (count == 0) return;
        voxelShader.use();
        voxelShader.setUniformMatrix4("uViewProj", view);
        voxelShader.setUniformMatrix4("uModel", world);
        voxelShader.setUniform3f("uCam", camPos.x, camPos.y, camPos.z);
        voxelShader.setUniform1f("uPush", outlinePush);
        // Units 0 and 1 match the binds below: the colour array goes on unit 0, the surface array
        // on unit 1.
        voxelShader.setUniform1i("uTex", 0);
        voxelShader.setUniform1i("uSurf", 1);
        voxelShader.setUniform1f("uNoise", 53f);
        voxelShader.setUniform1f("uGlow", glow);
        voxelShader.setUniform1f("uFlat", flatAmount);
        voxelShader.setUniform1f("uPaint", 1.f);
        ColorVisionFilter.applyUniforms(voxelShader, shadowPass);
        voxelShader.setUniform2fv("uMat", materialSizes);
        voxelShader.setUniform2fv("uVTile", tileScales);
        // Grid cell to world: cell 3 on its +1 side gives (3 + 0.5 + 0.5) × 0.5 = 2.0, the same
        // half-unit grid addHotVoxel centres on.
        voxelShader.setUniform1f("uVS", 1.f / 2f); // (half-metre voxels)
        voxelShader.setUniform1f("uEmit", Camera.emitStrength);
        voxelShader.setUniform1f("uCave", 1.f);
        Camera.applyFog(voxelShader, fadeS, fadeE);
        GraphicsSettings.applyShadows(voxelShader, true, entityShadows);
        glActiveTexture(GL_TEXTURE1);
        glBindTexture(GL_TEXTURE_2D_ARRAY, Names.surfaceArray());
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D_ARRAY, Names.albedoArray());
        // Culling is on only for this draw and uses the caller's cull face (front for outlines,
        // back otherwise). It is left off afterwards.
        glEnable(GL_CULL_FACE);
        glBindVertexArray(vao);
        // Draws every record from instance 0, so the per-instance pointers must be at offset 0.
        glDrawElementsInstanced(GL_TRIANGLES, indexCount, GL_UNSIGNED_SHORT, 0, count);
        glDisable(GL_CULL_FACE);
    }

    /**
     * Layer -1: the shader treats any layer below -0.5 as untextured flat colour.
     */
    public static final int NONE = -1;

    /**
     * 6 faces × 4 vertices × 15 floats = 360 floats. Each face has its own vertices, so normals,
     * tangents and layers stay per face.
     */
    private static float[] buildCubeVertices() {
        // Each face: 4 verts × (aDir + aNormal + aCorner + aTangent + aBitangent) = 15 floats.
        float[] out = new float[6 * 4 * 15];
        int p = 0;
        for (int f = 0; f < 6; f++) {
            // Faces come in the order +X, -X, +Y, -Y, +Z, -Z; buildCubeIndices depends on the even
            // faces being the positive ones.
            int axis = f >> 1;              // 0=±X, 1=±Y, 2=±Z
            int sign = (f & 1) == 0 ? 1 : -1;
            // The two free corner axes of the face.
            int ta = (axis + 1) % 3, tb = (axis + 2) % 3;
            float[] normal = new float[3]; // aTangent
            float[] tangVec = new float[3]; // aBitangent
            if (axis == 1) {
                // +Y / -Y: tangent along X, bitangent along Z.
                normal[0] = 1f; tangVec[2] = 1f;
            } else if (axis == 0) {
                // +X / -X: tangent along -Z (flipped with the face's sign), bitangent down.
                normal[2] = -sign; tangVec[1] = -1f;
            } else {
                // +Z / -Z: tangent along X (flipped with the face's sign), bitangent down.
                normal[0] = sign; tangVec[1] = -1f;
            }
            // Vertex vy × 2 + vx of face f sits at f × 4 + vy × 2 + vx.
            for (int vy = 0; vy < 2; vy++) {
                for (int vx = 0; vx < 2; vx++) {
                    float[] corner = new float[3]; // ±1 position
                    float[] dir = new float[3];    // ±1 along the face's axis
                    corner[axis] = sign;
                    dir[axis] = sign;
                    // Same (vx,vy) order as the indices expect.
                    corner[ta] = vx == 0 ? -1 : 1;
                    corner[tb] = vy == 0 ? -1 : 1;
                    out[p++] = dir[0];    // aDir
                    out[p++] = dir[1];
                    out[p++] = dir[2];
                    // aNormal repeats aDir. The shader mirrors aDir by the sign of the box size
                    // for lighting, but picks the face's layer from aNormal unmirrored.
                    out[p++] = dir[0];    // aNormal (object space)
                    out[p++] = dir[1];
                    out[p++] = dir[2];
                    out[p++] = corner[0];
                    out[p++] = corner[1];
                    out[p++] = corner[2];
                    out[p++] = normal[0];
                    out[p++] = normal[1];
                    out[p++] = normal[2];
                    out[p++] = tangVec[0];
                    out[p++] = tangVec[1];
                    out[p++] = tangVec[2];
                }
            }
        }
        return out;
    }

    /**
     * With n = 1 this gives 6 faces × 2 triangles × 3 = 36 indices, drawn as GL_UNSIGNED_SHORT.
     */
    private static short[] buildCubeIndices() {
        // Per face: N×N quad subdivision, winding flipped on every second face
        // so that all faces wind the same way seen from outside.
        int n = 1;
        short[] out = new short[6 * n * n * 6];
        int p = 0;
        for (int f = 0; f < 6; f++) {
            // Even faces are the positive ones (sign +1 in buildCubeVertices). Their corner order
            // runs counter-clockwise seen from outside, and the negative faces take the reverse.
            boolean ccwInner = (f & 1) == 0;
            int base = f * 2 * 2;
            for (int j = 0; j < n; j++) {
                for (int i = 0; i < n; i++) {
                    // With n = 1, the row width of 2 matches the 2 × 2 vertices per face from
                    // buildCubeVertices. That gives i00 = base, i10 = base+1, i01 = base+2 and i11
                    // = base+3.
                    short i00 = (short)(base + j * 2 + i);
                    short i10 = (short)(i00 + 1);
                    short i11 = (short)(i00 + 2 + 1);
                    short i01 = (short)(i00 + 2);
                    if (ccwInner) {
                        out[p++] = i00; out[p++] = i10; out[p++] = i11;
                        out[p++] = i11; out[p++] = i01; out[p++] = i00;
                    } else {
                        out[p++] = i00; out[p++] = i01; out[p++] = i11;
                        out[p++] = i11; out[p++] = i10; out[p++] = i00;
                    }
                }
            }
        }
        return out;
    }

    // ── Instanced batch path ──────────────────────────────────

    /** A flat-coloured box centred on (x,y,z) with size (sx,sy,sz), turned by yaw. */
    public void addBox(final float x, final float y, final float z,
               final float sx, final float sy, final float sz, final float yaw,
               final float r, final float g, final float b, final float emissive) {
        addBox(x, y, z, sx, sy, sz, yaw, 0f, r, g, b, emissive);
    }

    /** A flat-coloured box centred on (x,y,z) with size (sx,sy,sz), turned by yaw and pitch. */
    public void addBox(final float x, final float y, final float z,
               final float sx, final float sy, final float sz, final float yaw, final float pitch,
               final float r, final float g, final float b, final float emissive) {
        addBoxTextured(x, y, z, sx, sy, sz, yaw, pitch, r, g, b, emissive, NONE, NONE, NONE, NONE);
    }

    /** A box turned by yaw and pitch, with material layers for its sides, top, bottom and front (NONE: flat colour). */
    public void addBoxTextured(final float x, final float y, final float z,
               final float sx, final float sy, final float sz, final float yaw, final float pitch,
               final float r, final float g, final float b, final float emissive,
               final int l0, final int l1, final int l2, final int l3) {
        addBoxTextured(x, y, z, sx, sy, sz, yaw, pitch, 0f, r, g, b, emissive, l0, l1, l2, l3);
    }

    /** A flat-coloured box turned by yaw and pitch (addBox under the name some callers use). */
    public void addBoxTextured(final float x, final float y, final float z,
               final float sx, final float sy, final float sz, final float yaw, final float pitch,
               final float r, final float g, final float b, final float emissive) {
        addBox(x, y, z, sx, sy, sz, yaw, pitch, r, g, b, emissive);
    }

    /** One box record turned by yaw, pitch and roll (addBoxTextured under the name the voxel callers use). */
    public void putVoxel(final float x, final float y, final float z,
               final float sx, final float sy, final float sz,
               final float yaw, final float pitch, final float roll,
               final float r, final float g, final float b, final float emissive,
               final int l0, final int l1, final int l2, final int l3) {
        addBoxTextured(x, y, z, sx, sy, sz, yaw, pitch, roll, r, g, b, emissive, l0, l1, l2, l3);
    }

    public void addSegment(final float x, final float y, final float z,
               final float sx, final float sy, final float sz,
               final float yaw, final float pitch, final float roll,
               final float r, final float g, final float b, final float emissive,
               final int l0, final int l1, final int l2, final int l3) {
        addBoxTextured(x, y, z, sx, sy, sz, yaw, pitch, roll, r, g, b, emissive, l0, l1, l2, l3);
    }

    /** Append one box record; ignored once the batch is full. */
    public void addBoxTextured(final float x, final float y, final float z,
               final float sx, final float sy, final float sz,
               final float yaw, final float pitch, final float roll,
               final float r, final float g, final float b, final float emissive,
               final int l0, final int l1, final int l2, final int l3) {
        // When the batch is full the record is dropped and nothing is reported.
        if (count >= MAX_RECORDS) return;

        recordBuffer.put(x).put(y).put(z);
        recordBuffer.put(sx).put(sy).put(sz);
        recordBuffer.put(yaw).put(pitch).put(roll);
        recordBuffer.put(r).put(g).put(b).put(emissive);
        // Layer ids travel as floats (-1 exactly), and the shader rounds them back with +0.5.
        recordBuffer.put(l0).put(l1).put(l2).put(l3);

        count++;
    }

    /** Write the 3x3 rotation for the given yaw, pitch and roll into out (9 floats). */
    public static void writeRotationMatrix(final float rotX, final float rotY, final float rotZ, final float[] out) {
        final float cx = (float) Math.cos(rotX), sx = (float) Math.sin(rotX);
        final float cy = (float) Math.cos(rotY), sy = (float) Math.sin(rotY);
        final float cz = (float) Math.cos(rotZ), sz = (float) Math.sin(rotZ);
        out[0] =  cx * cz - sx * sy * sz; out[1] = -cx * sz - sx * sy * cz; out[2] = -sx * cy;
        out[3] =  cy * sz; out[4] =  cy * cz; out[5] = -sy;
        out[6] =  sx * cz + cx * sy * sz; out[7] = -sx * sz + cx * sy * cz; out[8] =  cx * cy;
    }

    /**
     * A thin box strut from (x1,y1,z1) to (x2,y2,z2) with square cross section {@code t}.
     * Zero length records nothing.
     */
    public void addSegmentDefault(final float x1, final float y1, final float z1,
                  final float x2, final float y2, final float z2,
                  final float t, final float r, final float g, final float b, final float emissive) {
        addSegment(x1, y1, z1, x2, y2, z2, t, r, g, b, emissive, NONE);
    }

    /** As addSegmentDefault, with one material layer on every face.*/
    public void addSegment(final float x1, final float y1, final float z1,
                 final float x2, final float y2, final float z2,
                 final float t, final float r, final float g, final float b, final float emissive, final int layer) {
        final float dx = x2 - x1, dy = y2 - y1, dz = z2 - z1;
        final float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Below 1e-4 the direction is undefined, and dy / len would divide by almost zero.
        if (len < 1e-4f) return;
        // The box's long side is its local z (size t, t, len). yaw = atan2(-dx, dz) and pitch =
        // -asin(dy / len) turn local +z onto the segment through the shader's turn(). The clamp
        // keeps rounding from pushing the ratio past ±1. Example: (0,0,0) to (0,3,0) gives len 3,
        // pitch -π/2 and centre (0,1.5,0).
        final float yaw = (float) Math.atan2(-dx, dz);
        final float pitch = (float) -Math.asin(Math.clamp(dy / len, -1f, 1f));
        addBoxTextured((x1 + x2) * 0.5f, (y1 + y2) * 0.5f, (z1 + z2) * 0.5f, t, t, len, yaw, pitch, r, g, b, emissive, layer, layer, layer, layer);
    }

    /** A loose world voxel: a cube of the given size whose colour slot holds its grid cell (gx,gy,gz). */
    public void addVoxelRaw(final float cx, final float cy, final float cz, final float size,
                final float yaw, final float pitch, final float roll,
                final int l0, final int l1, final int l2, final int l3,
                final int gx, final int gy, final int gz, final float emissive) {
        if (count >= MAX_RECORDS) return;
        recordBuffer.put(cx).put(cy).put(cz);
        recordBuffer.put(size).put(size).put(size);
        // The slot holds 2 + emissive, and 2 or more marks the voxel path in both shaders. A plain
        // voxel's emissive must stay below 1.5, or the fragment shader reads it as a cooling
        // voxel; addHotVoxel passes 2 + step to reach that path. The grid cell travels as floats
        // and stays exact up to 16,777,216 in magnitude.
        recordBuffer.put(yaw).put(pitch).put(roll).put(gx).put(gy).put(gz).put(2f + emissive); // (+2: the voxel-path marker)
        // The shader reads l3 as the block index into uVTile (0..127), not as a texture layer. On
        // loose voxels the front face takes l0 instead.
        recordBuffer.put(l0).put(l1).put(l2).put(l3);
        count++;
    }

    /**
     * A cooling voxel: a {@code sz} cube centred on the half-unit grid cell (kx,ky,kz).
     * Its emissive slot carries a heat step (0..200) plus a fraction: below 0.5 the coverage left while
     * coverage is under 1, else 0.5 plus the ember (char) amount.
     */
    public void addHotVoxel(final int kx, final int ky, final int kz, final float sz,
                final int l0, final int l1, final int l2, final int l3,
                final float heat, final float ember, final float coverage) {
        // The heat step fills the whole part and the fraction always stays below 1 (ember is
        // capped at 0.499), so the shader's floor() and fract() can split them apart again.
        // Example: heat 0.37, ember 0.5 and coverage 1 give step 74 and frac 0.7495. After
        // addVoxelRaw adds its own 2, the slot reads 4 + 74.7495 = 78.7495.
        final float step = java.lang.Math.round(Math.clamp(heat, 0f, 1f) * 200f);
        // Coverage under 1 takes precedence over ember. A frac of 0..0.5 reads back as coverage
        // (0.6 gives 0.3, which the shader turns back into 0.6), and the char amount is then 0.
        final float frac = coverage < 1f ? Math.clamp(coverage, 0f, 1f) * 0.5f
                : 0.5f + Math.clamp(ember, 0f, 1f) * 0.499f;
        // Centre of a half-unit cell: cell 3 is centred at 1.75.
        final float unit = 0.5f;
        addVoxelRaw((kx + 0.5f) * unit, (ky + 0.5f) * unit, (kz + 0.5f) * unit, sz,
                0, 0, 0, l0, l1, l2, l3, kx, ky, kz, 2f + step + frac);
    }

    public void addColoredCube(final float cx, final float cy, final float cz,
                   final float size, final int rgb, final float emissive) {
        // Packed as 0xRRGGBB, and bits above 24 are ignored. 0xFF8000 gives (1, 0.502, 0).
        addBox(cx, cy, cz, size, size, size, 0f,
                ((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f, emissive);
    }

    public int getCount() { return count; }

    /** Copy out records [from, count) for later re-appending.*/
    public float[] copyRecords(final int from) {
        // An absolute get leaves the position alone. A from at or past count gives an empty array.
        final int n = java.lang.Math.max(0, count - from) * RECORD_FLOATS;
        final float[] out = new float[n];
        for (int i = 0; i < n; i++) out[i] = recordBuffer.get(from * RECORD_FLOATS + i);
        return out;
    }

    /**
     * Re-append copied records with their size scaled by (1 - shrink) and grown by pad,
     * in a new flat colour and without material layers.
     */
    public void appendRecords(final float[] records, final float pad, final float shrink,
                  final float cr, final float cg, final float cb, final float emissive) {
        // Stops when the batch is full, and a trailing partial record is ignored. Position and
        // rotation are kept; colour, emissive and layers are replaced, so a loose voxel record
        // comes back as a plain box. Example: size 1, shrink 0.1 and pad 0.02 give 0.92.
        for (int i = 0; i + RECORD_FLOATS <= records.length && count < MAX_RECORDS; i += RECORD_FLOATS) {
            final float keep = 1f - shrink;
            addBoxTextured(records[i], records[i + 1], records[i + 2],
                    records[i + 3] * keep + pad, records[i + 4] * keep + pad, records[i + 5] * keep + pad,
                    records[i + 6], records[i + 7], records[i + 8], cr, cg, cb, emissive, NONE, NONE, NONE, NONE);
        }
    }

    /** Truncate the current record buffer back to a saved mark below the current count. */
    public void setCount(final int n) {
        // Only shrinks: an n at or above count, or a negative n, changes nothing. The position
        // moves back so the next put overwrites from record n.
        if (n >= 0 && n < count) { count = n; recordBuffer.position(n * RECORD_FLOATS); uploadedCount = -1; }
    }

    /** Drop all records. */
    public void clear() {
        // Also drops the split marks and the upload count, so the next flush uploads again.
        recordBuffer.clear(); count = 0; splitCount = -1; splitIndex = -1;
        uploadedCount = -1;
    }

    // Record count already uploaded to the instance buffer (-1: none); flush skips the upload when it matches.
    private int uploadedCount = -1;

    // The box records under the names the entity pass (hud CraftRenderer) calls them by.

    /** addBox: a flat box turned by yaw. */
    public void emit(final float x, final float y, final float z, final float sx, final float sy, final float sz, final float yaw,
                     final float r, final float g, final float b, final float emissive) {
        addBox(x, y, z, sx, sy, sz, yaw, r, g, b, emissive);
    }

    /** addSegment: a strut from one point to another with a material layer. */
    public void emit(final float x1, final float y1, final float z1, final float x2, final float y2, final float z2, final float t,
                     final float r, final float g, final float b, final float emissive, final int layer) {
        addSegment(x1, y1, z1, x2, y2, z2, t, r, g, b, emissive, layer);
    }

    /** addBoxTextured: a box turned by yaw and pitch with four material layers. */
    public void emit(final float x, final float y, final float z, final float sx, final float sy, final float sz, final float yaw, final float pitch,
                     final float r, final float g, final float b, final float emissive, final int l0, final int l1, final int l2, final int l3) {
        addBoxTextured(x, y, z, sx, sy, sz, yaw, pitch, r, g, b, emissive, l0, l1, l2, l3);
    }

    /** addBoxTextured: a box turned by yaw, pitch and roll with four material layers. */
    public void emit(final float x, final float y, final float z, final float sx, final float sy, final float sz,
                     final float yaw, final float pitch, final float roll, final float r, final float g, final float b, final float emissive,
                     final int l0, final int l1, final int l2, final int l3) {
        addBoxTextured(x, y, z, sx, sy, sz, yaw, pitch, roll, r, g, b, emissive, l0, l1, l2, l3);
    }

    /** addColoredCube: a cube in a 0xRRGGBB colour. */
    public void emit(final float x, final float y, final float z, final float size, final int rgb, final float emissive) {
        addColoredCube(x, y, z, size, rgb, emissive);
    }

    /** addVoxelRaw: a loose world voxel of grid cell (gx, gy, gz). */
    public void emit(final float x, final float y, final float z, final float size, final float yaw, final float pitch, final float roll,
                     final int l0, final int l1, final int l2, final int l3, final int gx, final int gy, final int gz, final float emissive) {
        addVoxelRaw(x, y, z, size, yaw, pitch, roll, l0, l1, l2, l3, gx, gy, gz, emissive);
    }

    /** addSegmentDefault: a flat strut from one point to another. */
    public void emitLine(final float x1, final float y1, final float z1, final float x2, final float y2, final float z2, final float t,
                         final float r, final float g, final float b, final float emissive) {
        addSegmentDefault(x1, y1, z1, x2, y2, z2, t, r, g, b, emissive);
    }

    /** getCount: records in the batch. */
    public int count() {
        return getCount();
    }
}
