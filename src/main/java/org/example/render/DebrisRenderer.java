/*
 * Draws chunks of broken material as instanced, beveled boxes that are rebuilt each frame. Three
 * chunk meshes are generated procedurally at construction and packed into one static vertex
 * buffer. Each added instance is appended as 17 floats to the record buffer of the shape its seed
 * selects. Before drawing, the per-shape records are concatenated into one streamed instance
 * buffer, and each shape is drawn with its own attribute base offset. A frame's calls run in this
 * order: add instances, optionally call renderDepth for a depth pass, then call render, which
 * draws with lighting and clears the batch; calling render first would leave renderDepth nothing
 * to draw.
 */
package org.example.render;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL33;
import org.lwjgl.system.MemoryUtil;

/**
 * The constructor issues GL calls, so it needs a current OpenGL context.
 */
public final class DebrisRenderer {
    private static final int SHAPE_COUNT = 3;
    /**
     * Floats per instance record: position 3, size 3, rotation 3, colour with emissive 4, then
     * three layers plus a texture offset 4. That gives 17 floats, which make the 68-byte stride
     * used in drawInstances.
     */
    private static final int INSTANCE_FLOATS = 17;
    private final ShaderProgram sceneShader;
    /**
     * Two floats per material, uploaded as the shader's uMat vec2 array. The fragment shader
     * divides texture coordinates by each entry's x component, and uses 1 instead when that value
     * is not positive.
     */
    private final float[] materialScales = new float[Names.MATERIAL_COUNT * 2];
    private final int vertexArray;
    private final int instanceBuffer;
    /**
     * Cap on the total across all shapes. addInstance drops anything past it, and the instance
     * buffer and the upload scratch are sized for exactly this many records (12000 × 17 = 204000
     * floats).
     */
    private static final int maxInstances = 12000;
    private static final int VERTEX_FLOATS = 7;
    private static final float GLOW_STRENGTH = 1.3F;
    /**
     * Per-shape instance records, not vertices. Each holds 204000 floats, so one shape alone can
     * take every instance, and its position is the write cursor that addInstance advances.
     */
    private final FloatBuffer[] vertexBuffers = new FloatBuffer[3];
    /**
     * Instances recorded per shape; their sum always equals instanceCount.
     */
    private final int[] instanceCounts = new int[3];
    /**
     * Vertex range of each shape inside the shared static vertex buffer, counted in vertices of 7
     * floats.
     */
    private final int[] firstVertices = new int[3];
    private final int[] vertexCounts = new int[3];
    /**
     * Staging buffer where uploadInstances concatenates the three per-shape buffers before a
     * single GL upload.
     */
    private final FloatBuffer uploadScratch = MemoryUtil.memAllocFloat(204000);
    private int instanceCount;
    /**
     * First instance index of each shape inside the uploaded buffer. uploadInstances sets it and
     * drawInstances reads it.
     */
    private final int[] bufferOffsets = new int[3];
    /**
     * Instance count at the last upload. clear sets it to -1, so the next draw always uploads,
     * even if the same count is added again.
     */
    private int uploadedCount = -1;
    /**
     * Compiled on the first renderDepth call that has instances.
     */
    private ShaderProgram depthShader;

    public DebrisRenderer() {
        // The vertex stage scales each mesh vertex by the instance size, rotates it about z by
        // roll, then about x by pitch, then about y by yaw, and finally translates it. Normals are
        // divided by the size before rotating, so stretched faces keep correct normals. The
        // fragment stage shades the plain colour, or, when the side layer is 0 or more, samples
        // the albedo and surface texture arrays in the face's plane. It takes the top or bottom
        // layer where the object-space normal's y is above 0.6 or below -0.6. uMat is sized to
        // Names.MATERIAL_COUNT so it matches materialScales.
        this.sceneShader = new ShaderProgram(
                "layout(location=0) in vec3 aPos;\nlayout(location=1) in vec3 aNormal;\nlayout(location=2) in float aCavity;\nlayout(location=3) in vec3 iPos;\nlayout(location=4) in vec3 iSize;\nlayout(location=5) in vec3 iRot;\nlayout(location=6) in vec4 iColor;\nlayout(location=7) in vec4 iLayers;\nuniform mat4 uViewProj;\nout vec3 vWorld, vN, vColor, vLocal; out float vEmissive;\nflat out vec3 vLayers, vObjN, vT, vB; flat out float vAxis;\nvec3 turn(vec3 v, vec2 y, vec2 p, vec2 r) {\n    v = vec3(v.x * r.x - v.y * r.y, v.x * r.y + v.y * r.x, v.z);\n    v = vec3(v.x, v.y * p.x - v.z * p.y, v.y * p.y + v.z * p.x);\n    return vec3(y.x * v.x - y.y * v.z, v.y, y.y * v.x + y.x * v.z);\n}\nvoid main() {\n    vec2 y = vec2(cos(iRot.x), sin(iRot.x)), p = vec2(cos(iRot.y), sin(iRot.y)), r = vec2(cos(iRot.z), sin(iRot.z));\n    vec3 wp = turn(aPos * iSize, y, p, r) + iPos;\n    // (normals of a stretched piece: scaled by the inverse size)\n    vN = turn(normalize(aNormal / max(iSize, vec3(1e-3))), y, p, r);\n    vObjN = aNormal;\n    vLayers = iLayers.xyz;\n    // The chunk's own metres (plus a piece of the texture picked by its seed), textured in the plane of\n    // its face like the terrain: a chunk shows the stone it was broken from, and it turns with it.\n    vLocal = aPos * iSize + iLayers.w * vec3(0.37, 0.61, 0.23);\n    vec3 an = abs(aNormal);\n    int d = an.x > an.y && an.x > an.z ? 0 : an.y > an.z ? 1 : 2;\n    vAxis = float(d);\n    vT = turn(d == 0 ? vec3(0.0, 0.0, 1.0) : vec3(1.0, 0.0, 0.0), y, p, r);\n    vB = turn(d == 1 ? vec3(0.0, 0.0, 1.0) : vec3(0.0, -1.0, 0.0), y, p, r);\n    vColor = pow(max(iColor.rgb, vec3(0.0)), vec3(2.2));\n    vEmissive = iColor.a;\n    vWorld = wp;\n    gl_Position = uViewProj * vec4(wp, 1.0);\n}",
                Camera.SHADER_COMMON
                        + "uniform sampler2DShadow uShadow, uEntShadow;\nuniform mat4 uShadowMat, uEntShadowMat;\nuniform float uShadowOn, uEntShadowOn;\nfloat sunVisibility(vec3 p, vec3 n) {\n    if (uShadowOn < 0.5) return 1.0;\n    float v = 1.0;\n    vec3 q = (uShadowMat * vec4(p + n * 0.07, 1.0)).xyz;\n    if (q.x > 0.0 && q.y > 0.0 && q.x < 1.0 && q.y < 1.0 && q.z < 1.0) {\n        float t = 1.2 / float(textureSize(uShadow, 0).x);\n        float s = texture(uShadow, q + vec3(-t, -t, 0.0)) + texture(uShadow, q + vec3(t, -t, 0.0))\n                + texture(uShadow, q + vec3(-t, t, 0.0)) + texture(uShadow, q + vec3(t, t, 0.0));\n        v = s * 0.25;\n    }\n    if (uEntShadowOn > 0.5) {\n        vec3 e = (uEntShadowMat * vec4(p + n * 0.035, 1.0)).xyz;\n        vec2 edge = min(e.xy, 1.0 - e.xy);\n        if (min(edge.x, edge.y) > 0.0 && e.z < 1.0) {                        // crisp: the taps sit less than a texel apart, the cel step does the rest\n            float t = 0.7 / float(textureSize(uEntShadow, 0).x);\n            float s = texture(uEntShadow, e + vec3(-t, -t, 0.0)) + texture(uEntShadow, e + vec3(t, -t, 0.0))\n                    + texture(uEntShadow, e + vec3(-t, t, 0.0)) + texture(uEntShadow, e + vec3(t, t, 0.0));\n            v = min(v, mix(1.0, s * 0.25, smoothstep(0.0, 0.08, min(edge.x, edge.y))));\n        }\n    }\n    return v;\n}\n"
                        + ("uniform sampler2DArray uTex, uSurf;\n"
                + "uniform vec3 uCam;\n"
                + "uniform float uGlow, uCave, uNoise;\n"
                + "uniform vec2 uMat[%d];\n".formatted(Integer.valueOf(Names.MATERIAL_COUNT)))
                + "in vec3 vWorld, vN, vColor, vLocal; in float vEmissive;\n"
                + "flat in vec3 vLayers, vObjN, vT, vB; flat in float vAxis;\n"
                + "out vec4 frag;\n"
                + "vec3 saturate3(vec3 c, float k) { float l = dot(c, vec3(0.2126, 0.7152, 0.0722)); return max(mix(vec3(l), c, k), vec3(0.0)); }\n"
                + "vec3 cel(vec3 albedo, vec3 n, vec3 v, float ao, float sunVis, float metal, float gloss, float open) {\n"
                + "    float ndl = dot(n, uSun);\n"
                + "    float lit = smoothstep(0.0, 0.05, ndl) * smoothstep(0.35, 0.65, sunVis) * smoothstep(0.0, 0.35, open);\n"
                + "    float top = smoothstep(0.52, 0.58, ndl) * lit;\n"
                + "    // Shadow: the sky's colour, a little more saturated, faces turned down catch some bounce.\n"
                + "    float up = n.y * 0.5 + 0.5;\n"
                + "    vec3 shadow = saturate3(uSkyLight, 0.9) * mix(0.92, 1.12, up) + uGroundLight * 0.3 * (1.0 - up);\n"
                + "    shadow *= mix(uCave, 1.0, open);\n"
                + "    vec3 light = mix(shadow, uSunLight * 0.72 + uSkyLight * 0.5, lit) + uSunLight * 0.2 * top;\n"
                + "    // Occlusion as clear colour steps into the world's shadow hue: a hard band where a wall meets the\n"
                + "    // floor or a ledge overhangs, a second step deep in the corners (cel contact shadows, no soft smudge).\n"
                + "    float aw = max(fwidth(ao), 1e-3);\n"
                + "    float o1 = smoothstep(0.905 + aw, 0.905 - aw, ao), o2 = smoothstep(0.75 + aw, 0.75 - aw, ao);\n"
                + "    vec3 occ = mix(vec3(1.0), occlusion(0.7), 0.42 * o1 + 0.26 * o2);\n"
                + "    vec3 c = albedo * (1.0 - metal * 0.6) * (light * occ + pointLights(gP, n));\n"
                + "    float nv = clamp(dot(n, v), 0.0, 1.0);\n"
                + "    c += albedo * saturate3(uSkyLight, 1.2) * pow(1.0 - nv, 4.0) * 0.35 * (0.3 + 0.7 * lit);\n"
                + "    float h = pow(max(dot(n, normalize(uSun + v)), 0.0), exp2(3.0 + gloss * 7.0));\n"
                + "    c += uSunLight * smoothstep(0.45, 0.55, h) * gloss * lit * (0.2 + metal * 0.8);\n"
                + "    return c;\n"
                + "}\n"
                + "void main() {\n"
                + "    gP = vWorld;\n"
                + "    vec3 toEye = uCam - vWorld;\n"
                + "    float dist = max(length(toEye), 1e-4);\n"
                + "    toEye /= dist;\n"
                + "    vec3 N = normalize(vN), n = N;\n"
                + "    vec3 albedo = vColor;\n"
                + "    float glow = vEmissive, metal = 0.0, gloss = 0.18;\n"
                + "    if (vLayers.x > -0.5) {\n"
                + "        // The block's own texture at its real scale, its top and bottom on the chunk's top and bottom\n"
                + "        // (turf keeps its grass): the same material as in the ground, in the terrain's light.\n"
                + "        float layer = vObjN.y > 0.6 ? vLayers.y : vObjN.y < -0.6 ? vLayers.z : vLayers.x;\n"
                + "        int d = int(vAxis + 0.5);\n"
                + "        vec2 plane = d == 1 ? vLocal.xz : d == 0 ? vec2(vLocal.z, -vLocal.y) : vec2(vLocal.x, -vLocal.y);\n"
                + "        float scale = uMat[int(layer + 0.5)].x;\n"
                + "        vec3 L = vec3(plane / (scale > 0.0 ? scale : 1.0), layer);\n"
                + "        vec4 t = texture(uTex, L), s = texture(uSurf, L);\n"
                + "        vec2 nt = s.rg * 2.0 - 1.0;\n"
                + "        n = normalize(N * sqrt(max(1.0 - dot(nt, nt), 0.0)) + vT * nt.x + vB * nt.y);\n"
                + "        albedo *= t.rgb;\n"
                + "        glow = max(glow, (1.0 - t.a) * 0.8);\n"
                + "        metal = s.b;\n"
                + "        gloss = s.a;\n"
                + "    }\n"
                + "    vec3 lit = cel(albedo, n, toEye, 1.0, sunVisibility(vWorld, N), metal, gloss, 1.0);\n"
                + "    vec3 c = mix(lit, albedo * uGlow, clamp(glow, 0.0, 1.0));\n"
                + "    frag = vec4(fogged(c, dist, toEye, 1.0 - glow * 0.5), 1.0);\n"
                + "}");
        // Fills the scale pairs that render uploads as uMat.
        BlockBatchRenderer.fillCornerSizes(this.materialScales);
        for (int shape = 0; shape < 3; shape++) {
            // Each per-shape record buffer gets room for the full 12000 × 17 floats.
            this.vertexBuffers[shape] = MemoryUtil.memAllocFloat(204000);
        }

        ArrayList<float[]> shapes = new ArrayList();
        int vertexTotal = 0;

        // Builds the three meshes and records where each starts in the shared buffer. For example,
        // if shape 0 has 120 vertices, shape 1 starts at vertex 120.
        for (int shape = 0; shape < 3; shape++) {
            float[] shapeVertices = buildShape(shape);
            this.firstVertices[shape] = vertexTotal;
            this.vertexCounts[shape] = shapeVertices.length / 7;
            vertexTotal += this.vertexCounts[shape];
            shapes.add(shapeVertices);
        }

        // Concatenates the meshes in shape order, matching the recorded firstVertices.
        float[] vertices = new float[vertexTotal * 7];
        int offset = 0;

        for (float[] shapeVertices : shapes) {
            System.arraycopy(shapeVertices, 0, vertices, offset, shapeVertices.length);
            offset += shapeVertices.length;
        }

        // The vertex array captures the mesh attributes 0 to 2 now. Instance attributes 3 to 7 are
        // only enabled here and given a divisor; their pointers are set per shape at draw time.
        this.vertexArray = GL33.glGenVertexArrays();
        GL33.glBindVertexArray(this.vertexArray);
        int vertexBuffer = GL33.glGenBuffers();
        // 34962 is GL_ARRAY_BUFFER and 35044 is GL_STATIC_DRAW: the meshes never change after this
        // upload.
        GL33.glBindBuffer(34962, vertexBuffer);
        GL33.glBufferData(34962, vertices, 35044);
        // Per vertex: position, normal, cavity flag.
        int stride = 28;
        // Stride of 28 bytes = 7 floats: position at byte 0, normal at byte 12, cavity flag at
        // byte 24. 5126 is GL_FLOAT.
        GL33.glVertexAttribPointer(0, 3, 5126, false, stride, 0L);
        GL33.glVertexAttribPointer(1, 3, 5126, false, stride, 12L);
        GL33.glVertexAttribPointer(2, 1, 5126, false, stride, 24L);

        for (int attribute = 0; attribute < 3; attribute++) {
            GL33.glEnableVertexAttribArray(attribute);
        }

        this.instanceBuffer = GL33.glGenBuffers();
        GL33.glBindBuffer(34962, this.instanceBuffer);
        // Allocates 12000 × 17 × 4 = 816000 bytes without data, as GL_STREAM_DRAW (35040), because
        // uploadInstances replaces the contents every frame.
        GL33.glBufferData(34962, 12000 * 17 * 4, 35040);

        // A divisor of 1 advances attributes 3 to 7 once per instance rather than once per vertex.
        for (int attribute = 3; attribute <= 7; attribute++) {
            GL33.glEnableVertexAttribArray(attribute);
            GL33.glVertexAttribDivisor(attribute, 1);
        }

        GL33.glBindVertexArray(0);
    }

    public void addInstance(
            int seed,
            float x,
            float y,
            float z,
            float sizeX,
            float sizeY,
            float sizeZ,
            float yaw,
            float pitch,
            float roll,
            float red,
            float green,
            float blue,
            float emissive,
            int sideLayer,
            int topLayer,
            int bottomLayer
    ) {
        // The seed picks one of the three chunk shapes and a texture offset.
        int shape = (seed * -1640531535 >>> 16) % 3;
        // Example: seed 1 gives 1 × -1640531535, which read as unsigned is 2654435761. Shifted
        // right by 16 that becomes 40503, and 40503 % 3 = 0, so shape 0. The unsigned shift keeps
        // the remainder in 0..2. The shape is picked before the capacity check.
        FloatBuffer buffer = this.vertexBuffers[shape];
        // Once 12000 instances are held across all shapes, further calls are dropped silently.
        if (this.instanceCount >= 12000) {
            return;
        } else {
            this.instanceCount++;
            // The put order must match the attribute offsets in drawInstances: position, size,
            // rotation, colour plus emissive, then the three layer indices stored as floats. Last
            // comes a texture offset from 0 to 1023/128 (about 7.99), which the shader uses to
            // shift the sampled region.
            buffer.put(x)
                    .put(y)
                    .put(z)
                    .put(sizeX)
                    .put(sizeY)
                    .put(sizeZ)
                    .put(yaw)
                    .put(pitch)
                    .put(roll)
                    .put(red)
                    .put(green)
                    .put(blue)
                    .put(emissive)
                    .put(sideLayer)
                    .put(topLayer)
                    .put(bottomLayer)
                    .put((seed * -2048144789 >>> 8 & 1023) / 128.0F);
            // Keeps the per-shape count in step with the floats just written; bufferOffsets and
            // the draw count depend on it.
            this.instanceCounts[shape]++;
        }
    }

    /**
     * Untextured chunk: layers of -1 make the fragment shader skip texture sampling and shade the
     * packed 0xRRGGBB colour directly.
     */
    public void addDebris(int seed, float x, float y, float z, float size, float yaw, float pitch, int color, float emissive) {
        // stretch lies in 0.75..1.25. At 1.25, a size of 1 gives an x extent of 1.25 and a y
        // extent of (2 - 1.25) × 0.7 = 0.525. At 0.75 it gives 0.75 and 0.875, while z always
        // stays at size.
        float stretch = 0.75F + 0.5F * (float) (seed * -1640531535 >>> 20 & 255) / 255.0F;
        // Roll comes from the seed itself (seed × 0.7 radians), so equal seeds and inputs give
        // identical chunks.
        this.addInstance(
                seed,
                x,
                y,
                z,
                size * stretch,
                size * (2.0F - stretch) * 0.7F,
                size,
                yaw,
                pitch,
                seed * 0.7F,
                (float) (color >> 16 & 255) / 255.0F,
                (float) (color >> 8 & 255) / 255.0F,
                (float) (color & 255) / 255.0F,
                emissive,
                -1,
                -1,
                -1
        );
    }

    public int getInstanceCount() {
        return this.instanceCount;
    }

    /**
     * Empties the per-shape buffers for the next batch; render calls this after drawing.
     */
    public void clear() {
        for (int shape = 0; shape < 3; shape++) {
            this.vertexBuffers[shape].clear();
            this.instanceCounts[shape] = 0;
        }

        this.instanceCount = 0;
        // Forces uploadInstances to upload again even if the next batch has the same count.
        this.uploadedCount = -1;
    }

    private void uploadInstances() {
        // Skips the upload when the count has not changed since the last one. This lets render
        // reuse what renderDepth already uploaded in the same frame.
        if (this.uploadedCount != this.instanceCount) {
            this.uploadScratch.clear();
            int firstInstance = 0;

            // Packs shapes back to back. For example, counts 5, 0, 7 give offsets 0, 5, 5 and 12
            // records in total.
            for (int shape = 0; shape < 3; shape++) {
                this.bufferOffsets[shape] = firstInstance;
                // Flipping a duplicate reads the written records without moving the original
                // buffer's write position, so more instances can still be appended.
                FloatBuffer source = this.vertexBuffers[shape].duplicate();
                source.flip();
                this.uploadScratch.put(source);
                firstInstance += this.instanceCounts[shape];
            }

            this.uploadScratch.flip();
            GL33.glBindBuffer(34962, this.instanceBuffer);
            // Overwrites only the start of the instance buffer with the records packed here; the
            // rest of its storage is left as it was.
            GL33.glBufferSubData(34962, 0L, this.uploadScratch);
            this.uploadedCount = this.instanceCount;
        }
    }

    private void drawInstances() {
        GL33.glBindVertexArray(this.vertexArray);
        // glVertexAttribPointer reads from the buffer bound to GL_ARRAY_BUFFER at call time, so
        // the instance buffer must be bound before the per-shape pointers are set.
        GL33.glBindBuffer(34962, this.instanceBuffer);
        // 68 bytes = 17 floats per instance record.
        int stride = 68;

        for (int shape = 0; shape < 3; shape++) {
            if (this.instanceCounts[shape] != 0) {
                // Byte offset of this shape's first record; for example, offset 5 gives base 340.
                long base = (long) this.bufferOffsets[shape] * stride;
                GL33.glVertexAttribPointer(3, 3, 5126, false, stride, base);
                GL33.glVertexAttribPointer(4, 3, 5126, false, stride, base + 12L);
                GL33.glVertexAttribPointer(5, 3, 5126, false, stride, base + 24L);
                // Colour rgb plus emissive start at byte 36. Side, top and bottom layers and the
                // texture offset start at byte 52, and the record ends at byte 68.
                GL33.glVertexAttribPointer(6, 4, 5126, false, stride, base + 36L);
                GL33.glVertexAttribPointer(7, 4, 5126, false, stride, base + 52L);
                // Mode 4 is GL_TRIANGLES. This draws the shape's vertex range once per instance of
                // that shape.
                GL33.glDrawArraysInstanced(4, this.firstVertices[shape], this.vertexCounts[shape], this.instanceCounts[shape]);
            }
        }

        GL33.glBindVertexArray(0);
    }

    /**
     * Depth pass with positions only. It does not clear the batch, so render must follow it in the
     * same frame.
     */
    public void renderDepth(Matrix4f viewProj) {
        if (this.instanceCount != 0) {
            if (this.depthShader == null) {
                // Instances with emissive above 0.9 are moved to clip position (2, 2, 2), outside
                // the view volume, so glowing chunks write no depth. The fragment stage writes
                // nothing beyond depth.
                this.depthShader = new ShaderProgram(
                        "layout(location=0) in vec3 aPos;\nlayout(location=3) in vec3 iPos;\nlayout(location=4) in vec3 iSize;\nlayout(location=5) in vec3 iRot;\nlayout(location=6) in vec4 iColor;\nuniform mat4 uViewProj;\nvec3 turn(vec3 v, vec2 y, vec2 p, vec2 r) {\n    v = vec3(v.x * r.x - v.y * r.y, v.x * r.y + v.y * r.x, v.z);\n    v = vec3(v.x, v.y * p.x - v.z * p.y, v.y * p.y + v.z * p.x);\n    return vec3(y.x * v.x - y.y * v.z, v.y, y.y * v.x + y.x * v.z);\n}\nvoid main() {\n    if (iColor.a > 0.9) { gl_Position = vec4(2.0, 2.0, 2.0, 1.0); return; }\n    vec2 y = vec2(cos(iRot.x), sin(iRot.x)), p = vec2(cos(iRot.y), sin(iRot.y)), r = vec2(cos(iRot.z), sin(iRot.z));\n    gl_Position = uViewProj * vec4(turn(aPos * iSize, y, p, r) + iPos, 1.0);\n}",
                        "void main() {}"
                );
            }

            this.uploadInstances();
            this.depthShader.use();
            this.depthShader.setUniformMatrix4("uViewProj", viewProj);
            this.drawInstances();
        }
    }

    /**
     * Lit pass. It does nothing when there are no instances, and it clears the batch after
     * drawing, so instances must be added again every frame.
     */
    public void render(Matrix4f viewProj, Vector3f camera) {
        if (this.getInstanceCount() != 0) {
            this.uploadInstances();
            this.sceneShader.use();
            this.sceneShader.setUniformMatrix4("uViewProj", viewProj);
            this.sceneShader.setUniform3f("uCam", camera.x, camera.y, camera.z);
            // Texture units: the albedo array goes on unit 0 and the surface array (normal xy,
            // metal, gloss) on unit 1, matching the binds below.
            this.sceneShader.setUniform1i("uTex", 0);
            this.sceneShader.setUniform1i("uSurf", 1);
            this.sceneShader.setUniform1f("uCave", 1.0F);
            this.sceneShader.setUniform1f("uNoise", 53.0F);
            this.sceneShader.setUniform2fv("uMat", this.materialScales);
            // GLOW_STRENGTH: glowing chunks are blended toward albedo × 1.3.
            this.sceneShader.setUniform1f("uGlow", 1.3F);
            GraphicsSettings.applyShadows(this.sceneShader, true, true);
            Camera.applyUniforms(this.sceneShader, true);
            // 33985 and 33984 are GL_TEXTURE1 and GL_TEXTURE0, and 35866 is GL_TEXTURE_2D_ARRAY.
            // Unit 0 is bound last, so it stays the active unit afterwards.
            GL33.glActiveTexture(33985);
            GL33.glBindTexture(35866, Names.surfaceArray());
            GL33.glActiveTexture(33984);
            GL33.glBindTexture(35866, Names.albedoArray());
            // 2884 is GL_CULL_FACE. Back faces are culled only for this draw, which relies on the
            // meshes' counter-clockwise outward winding.
            GL33.glEnable(2884);
            this.drawInstances();
            GL33.glDisable(2884);
            this.clear();
        }
    }

    // A unit cube with its edges and corners cut off by seeded planes, as triangles normalized to the unit cube.
    private static float[] buildShape(int shape) {
        // Fixed seed per shape, so the three meshes come out the same on every run.
        Random random = new Random(371486L + shape * 7919L);
        // Box extents before normalization; the cut depths below are relative to this unit size.
        float[] size = new float[]{1.0F, 1.0F, 1.0F};
        List<double[][]> faces = new ArrayList<>();
        List<Boolean> cutFaces = new ArrayList<>();

        for (int face = 0; face < 6; face++) {
            int axis = face >> 1;
            int uAxis = (axis + 1) % 3;
            int vAxis = (axis + 2) % 3;
            double sign = (face & 1) == 0 ? 1.0 : -1.0;
            double[][] corners = new double[4][];
            // This corner order makes each face counter-clockwise when seen from outside. The
            // normal sum in the output depends on that winding, and the cap faces are built with
            // the same winding.
            int[][] order = sign > 0.0 ? new int[][]{{-1, -1}, {1, -1}, {1, 1}, {-1, 1}} : new int[][]{{-1, -1}, {-1, 1}, {1, 1}, {1, -1}};

            for (int corner = 0; corner < 4; corner++) {
                double[] point = new double[3];
                point[axis] = sign * size[axis] / 2.0;
                point[uAxis] = order[corner][0] * size[uAxis] / 2.0F;
                point[vAxis] = order[corner][1] * size[vAxis] / 2.0F;
                corners[corner] = point;
            }

            faces.add(corners);
            cutFaces.add(false);
        }

        // Bevel depth grows with the shape index: 0.035, 0.05, 0.065.
        float bevel = 0.035F + 0.015F * shape;

        // Cuts all 12 edges. For each axis it cuts the four edges parallel to it, with the plane
        // normal in the other two axes, each cut 0.7 to 1.3 times the bevel deep.
        for (int axis = 0; axis < 3; axis++) {
            for (int u = -1; u <= 1; u += 2) {
                for (int v = -1; v <= 1; v += 2) {
                    double[] normal = new double[3];
                    normal[(axis + 1) % 3] = u;
                    normal[(axis + 2) % 3] = v;
                    addNormalizedFace(faces, cutFaces, normal, size, bevel * (0.7 + random.nextDouble() * 0.6));
                }
            }
        }

        // Then cuts the 8 corners along (±1, ±1, ±1), with bits 0, 1 and 2 of the index giving the
        // x, y and z signs. These cuts are deeper, at 1.25 to 1.55 times the bevel.
        for (int corner = 0; corner < 8; corner++) {
            addNormalizedFace(
                    faces,
                    cutFaces,
                    new double[]{(corner & 1) * 2 - 1, (corner >> 1 & 1) * 2 - 1, (corner >> 2) * 2 - 1},
                    size,
                    bevel * (1.25 + random.nextDouble() * 0.3)
            );
        }

        // Bounding box of the cut shape, used to recentre and rescale it.
        double[] min = new double[]{1.0E9, 1.0E9, 1.0E9};
        double[] max = new double[]{-1.0E9, -1.0E9, -1.0E9};

        for (double[][] polygon : faces) {
            for (double[] point : polygon) {
                for (int axis = 0; axis < 3; axis++) {
                    min[axis] = Math.min(min[axis], point[axis]);
                    max[axis] = Math.max(max[axis], point[axis]);
                }
            }
        }

        List<Float> vertexData = new ArrayList<>();

        for (int index = 0; index < faces.size(); index++) {
            double[][] polygon = faces.get(index);
            if (polygon.length >= 3) {
                double[][] points = new double[polygon.length][];

                for (int p = 0; p < polygon.length; p++) {
                    // Normalizes each axis separately to span -0.5..0.5, so the mesh fills the
                    // unit box that the vertex shader scales by iSize. Normals are computed after
                    // this step so they match the rescaled points.
                    points[p] = toUnitCube(polygon[p], min, max);
                }

                double normalX = 0.0;
                double normalY = 0.0;
                double normalZ = 0.0;

                // Polygon normal from the summed edge cross products.
                for (int p = 0; p < points.length; p++) {
                    double[] current = points[p];
                    double[] next = points[(p + 1) % points.length];
                    normalX += (current[1] - next[1]) * (current[2] + next[2]);
                    normalY += (current[2] - next[2]) * (current[0] + next[0]);
                    normalZ += (current[0] - next[0]) * (current[1] + next[1]);
                }

                // Polygons whose summed normal is near zero (collinear or collapsed points) are
                // dropped.
                double length = Math.sqrt(normalX * normalX + normalY * normalY + normalZ * normalZ);
                if (!(length < 1.0E-9)) {
                    double nx = normalX / length;
                    double ny = normalY / length;
                    double nz = normalZ / length;
                    // 1 for cap faces made by cuts, 0 for what remains of the six cube faces.
                    float cavity = cutFaces.get(index) ? 1.0F : 0.0F;

                    // Fan triangulation from the first point, which works because every polygon
                    // here is convex. A polygon of n points becomes n - 2 triangles, with 7 floats
                    // per vertex.
                    for (int p = 1; p + 1 < points.length; p++) {
                        for (double[] point : new double[][]{points[0], points[p], points[p + 1]}) {
                            vertexData.add((float) point[0]);
                            vertexData.add((float) point[1]);
                            vertexData.add((float) point[2]);
                            vertexData.add((float) nx);
                            vertexData.add((float) ny);
                            vertexData.add((float) nz);
                            vertexData.add(cavity);
                        }
                    }
                }
            }
        }

        float[] result = new float[vertexData.size()];

        for (int i = 0; i < result.length; i++) {
            result[i] = vertexData.get(i);
        }

        return result;
    }

    /**
     * Turns a direction into a unit plane normal and clips at depth below the box's farthest point
     * along it. For example, the edge direction (0, 1, 1) gives a support of 0.7071, so a depth of
     * 0.035 places the plane at 0.6721.
     */
    private static void addNormalizedFace(List<double[][]> faces, List<Boolean> cutFaces, double[] direction, float[] size, double depth) {
        double length = Math.sqrt(direction[0] * direction[0] + direction[1] * direction[1] + direction[2] * direction[2]);
        double[] normal = new double[]{direction[0] / length, direction[1] / length, direction[2] / length};
        clipPolygons(faces, cutFaces, normal, supportRadius(normal, size) - depth);
    }

    /**
     * Largest dot product of the normal with any corner of the centred box, which is its
     * half-extent along that normal.
     */
    private static double supportRadius(double[] normal, float[] size) {
        return Math.abs(normal[0]) * size[0] / 2.0
                + Math.abs(normal[1]) * size[1] / 2.0
                + Math.abs(normal[2]) * size[2] / 2.0;
    }

    private static double[] toUnitCube(double[] point, double[] min, double[] max) {
        double[] result = new double[3];

        for (int axis = 0; axis < 3; axis++) {
            // Maps min to -0.5 and max to 0.5 on each axis. For example, with min -0.5 and max 0.5
            // a point is left unchanged.
            result[axis] = (point[axis] - (min[axis] + max[axis]) / 2.0) / (max[axis] - min[axis]);
        }

        return result;
    }

    // Cuts every face by the plane (normal, distance) and closes the opening with a new, flagged face.
    private static void clipPolygons(List<double[][]> faces, List<Boolean> cutFaces, double[] normal, double distance) {
        // Crossing points from every face. Each cut edge is shared by two faces, so most crossings
        // arrive twice and are merged after sorting.
        List<double[]> capPoints = new ArrayList<>();

        // Walks backwards so that removing a face does not shift the indices still to be visited;
        // faces and cutFaces stay index-aligned.
        for (int index = faces.size() - 1; index >= 0; index--) {
            double[][] polygon = faces.get(index);
            List<double[]> kept = new ArrayList<>();

            for (int p = 0; p < polygon.length; p++) {
                double[] current = polygon[p];
                double[] next = polygon[(p + 1) % polygon.length];
                // Signed distance to the plane: zero or negative is the kept side.
                double currentSide = current[0] * normal[0] + current[1] * normal[1] + current[2] * normal[2] - distance;
                double nextSide = next[0] * normal[0] + next[1] * normal[1] + next[2] * normal[2] - distance;
                if (currentSide <= 0.0) {
                    kept.add(current);
                }

                // An edge that changes sides gets its intersection point. For example, sides -0.02
                // and 0.03 give t = 0.4, a point 40% along the edge. The 1e-12 test avoids
                // dividing by a near-zero difference.
                if ((currentSide < 0.0) != nextSide < 0.0 && Math.abs(currentSide - nextSide) > 1.0E-12) {
                    double t = currentSide / (currentSide - nextSide);
                    double[] crossing = new double[]{
                            current[0] + (next[0] - current[0]) * t, current[1] + (next[1] - current[1]) * t, current[2] + (next[2] - current[2]) * t
                    };
                    kept.add(crossing);
                    capPoints.add(crossing);
                }
            }

            // A face lying entirely beyond the plane, or cut down to fewer than three points, is
            // removed together with its flag.
            if (kept.size() < 3) {
                faces.remove(index);
                cutFaces.remove(index);
            } else {
                faces.set(index, kept.toArray(new double[0][]));
            }
        }

        // Fewer than three crossings means the plane missed the solid or only touched it, so no
        // cap is made.
        if (capPoints.size() < 3) {
            return;
        } else {
            double sumX = 0.0;
            double sumY = 0.0;
            double sumZ = 0.0;

            for (double[] point : capPoints) {
                sumX += point[0];
                sumY += point[1];
                sumZ += point[2];
            }

            double centerX = sumX / capPoints.size();
            double centerY = sumY / capPoints.size();
            double centerZ = sumZ / capPoints.size();
            // The helper axis is x unless the normal is within about 26 degrees of x, so the cross
            // product never comes close to zero.
            double[] helper = Math.abs(normal[0]) < 0.9 ? new double[]{1.0, 0.0, 0.0} : new double[]{0.0, 1.0, 0.0};
            double[] tangent = new double[]{
                    normal[1] * helper[2] - normal[2] * helper[1],
                    normal[2] * helper[0] - normal[0] * helper[2],
                    normal[0] * helper[1] - normal[1] * helper[0]
            };
            double tangentLength = Math.sqrt(tangent[0] * tangent[0] + tangent[1] * tangent[1] + tangent[2] * tangent[2]);
            tangent[0] /= tangentLength;
            tangent[1] /= tangentLength;
            tangent[2] /= tangentLength;
            // With bitangent = normal × tangent, tangent × bitangent equals the normal. Sorting by
            // increasing angle therefore orders the cap counter-clockwise as seen from the side
            // the normal points to, which is the cut-away outside.
            double[] bitangent = new double[]{
                    normal[1] * tangent[2] - normal[2] * tangent[1],
                    normal[2] * tangent[0] - normal[0] * tangent[2],
                    normal[0] * tangent[1] - normal[1] * tangent[0]
            };
            // Order the cap's points by angle around their centre in the cutting plane.
            capPoints.sort(
                    Comparator.comparingDouble(
                            point -> Math.atan2(
                                    (point[0] - centerX) * bitangent[0] + (point[1] - centerY) * bitangent[1] + (point[2] - centerZ) * bitangent[2],
                                    (point[0] - centerX) * tangent[0] + (point[1] - centerY) * tangent[1] + (point[2] - centerZ) * tangent[2]
                            )
                    )
            );
            List<double[]> cap = new ArrayList<>();

            for (double[] point : capPoints) {
                // Duplicates sort next to each other because they share an angle. A point within
                // 1e-7 of the previous kept point is skipped.
                if (!cap.isEmpty() && samePoint(cap.get(cap.size() - 1), point)) {
                    continue;
                }
                cap.add(point);
            }

            // Removes a duplicate split across the ±π seam of atan2, where one copy lands at each
            // end of the order.
            if (cap.size() > 2 && samePoint(cap.get(0), cap.get(cap.size() - 1))) {
                cap.remove(cap.size() - 1);
            }

            // Only a cap of at least three distinct points is added, and it is flagged as a cut
            // face.
            if (cap.size() < 3) {
                return;
            } else {
                faces.add(cap.toArray(new double[0][]));
                cutFaces.add(true);
            }
        }
    }

    /**
     * Manhattan distance within 1e-7, which absorbs the rounding between the same crossing
     * computed from opposite edge directions.
     */
    private static boolean samePoint(double[] first, double[] second) {
        return Math.abs(first[0] - second[0]) + Math.abs(first[1] - second[1]) + Math.abs(first[2] - second[2]) <= 1.0E-7;
    }
}
