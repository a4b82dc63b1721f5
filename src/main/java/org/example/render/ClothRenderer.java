/*
 * Draws rope-simulated cloth pieces with OpenGL in two passes: a shadow depth pass and an eye
 * pass. Each frame, callers enqueue pieces, with an optional dissolve fade, and may add up to two
 * depth-only pending pieces. They then call renderDepth before render. Both passes sort the queue
 * nearest first, cull by distance, claim a Slot from a fixed pool through findSlot, stream one
 * mesh level through uploadLod and draw it. The frame counter links the passes: renderDepth stamps
 * slots with frame + 1, and render uses that value after incrementing frame, so a shadow upload is
 * reused and its slot is not stolen. render empties the queue, while remove and dispose free GPU
 * and native memory.
 */
package org.example.render;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.Locale;

import org.example.cloth.ClothTextures;
import org.example.cloth.HeroProfile;
import org.example.cloth.RopeSim;
import org.example.cloth.SurfaceMesh;
import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL33;
import org.lwjgl.system.MemoryUtil;

/**
 * Draws cloth pieces (capes) from the rope solve.
 *
 * Each piece gets a GPU slot holding a fine and a coarse surface mesh; shading samples a shared texture array
 * and takes its colours, cut, trim and styles from the piece's profile. The lighting functions come from the
 * camera's shader prefix.
 */
public final class ClothRenderer {

    /**
     * Size of the slot pool, and also the most pieces one eye pass will draw.
     */
    public static final int MAX_SLOTS = 40;
    /**
     * Capacity of the queue arrays; enqueue stops accepting pieces once 64 are queued.
     */
    public static final int MAX_QUEUE = 64;

    /** Beyond this the cloth is not drawn. */
    public float cullDistance = 90.0f;

    /** Beyond this the coarse surface mesh is drawn. */
    public float lodDistance = 22.0f;

    /** Global kill-switch for the pieces. */
    public boolean enabled = true;

    private static final int LOD_COUNT = 2;
    /**
     * Index of the mesh used beyond lodDistance, built with SurfaceMesh(body, 1) in createSlot.
     */
    private static final int NEAR_LOD = 1;

    /**
     * Its uniforms are set per pass in render and per piece in bindMaterial.
     */
    private final ShaderProgram shader;
    private final int textureId;

    /**
     * Fixed pool: findSlot fills empty entries first, then reuses the least recently drawn slot.
     */
    private final Slot[] slots = new Slot[MAX_SLOTS];
    private final RopeSim[] queue = new RopeSim[MAX_QUEUE];
    private final float[] fades = new float[MAX_QUEUE];   // 1 = full; <1 dissolves
    /**
     * Squared distances, parallel to queue and fades, written by sortByDistance.
     */
    private final float[] distances = new float[MAX_QUEUE];
    private int queueSize;
    /**
     * Incremented at the start of every render call; slot stamps are compared against it.
     */
    private int frame;
    private int drawnCount;

    private final FrustumIntersection frustum = new FrustumIntersection();
    /**
     * Scratch output of computeBounds, reused on every call: centre x, y, z, then radius.
     */
    private final float[] sphere = new float[4];
    /**
     * Linear colours written by bindMaterial before each draw.
     */
    private final float[] colorOuter = new float[3];
    private final float[] colorInner = new float[3];
    private final float[] colorTrim = new float[3];
    private final float[] colorCollar = new float[3];

    /** One GPU slot per piece of cloth, holding both LODs, assigned by entity. */
    private static final class Slot {
        RopeSim entity;
        /**
         * Starts far below any real frame, so a fresh slot never looks drawn or uploaded in the
         * current frame.
         */
        int lastFrame = -1_000_000;
        int uploadFrame = -1_000_000;
        /**
         * -1 matches no LOD, so the first uploadLod call can never be skipped.
         */
        int lod = -1;
        final SurfaceMesh[] lodMeshes = new SurfaceMesh[LOD_COUNT];
        final int[] vaos = new int[LOD_COUNT];
        final int[] indexBuffers = new int[LOD_COUNT];
        final int[] indexCounts = new int[LOD_COUNT];
        int vbo;
        int vertexCount;           // floats, at the LOD that has the most
        /**
         * Native float buffer of vertexCount floats, reused for every upload and freed in
         * releaseSlot.
         */
        FloatBuffer stagingBuffer;
    }

    public ClothRenderer() {
        // The vertex stage passes the 14-float vertex through unchanged in world space. The
        // fragment stage starts with the dissolve: each pixel in a 4x4 block gets the threshold
        // (((index * 11) & 15) + 0.5) / 16. Because 11 is odd, this hits all sixteen steps once,
        // so uFade 0.5 keeps exactly the eight pixels whose threshold is below 0.5. When vEdge.z
        // is above 0.5 the fragment is collar geometry. Otherwise vEdge.xy, scaled by the cut
        // uniforms, gives metres to the bottom, side and top edges, which drive the ragged-hem
        // discards and the trim band.
        shader = new ShaderProgram(
            "layout(location=0) in vec3 aPos;\n" +
            "layout(location=1) in vec3 aNormal;\n" +
            "layout(location=2) in vec3 aTangent;\n" +
            "layout(location=3) in vec2 aUV;\n" +
            "layout(location=4) in vec3 aEdge;\n" +
            "uniform mat4 uViewProj;\n" +
            "out vec3 vWorld, vN, vT, vEdge;\n" +
            "out vec2 vUV;\n" +
            "void main() {\n" +
            "    vWorld = aPos;\n" +
            "    vN = aNormal;\n" +
            "    vT = aTangent;\n" +
            "    vUV = aUV;\n" +
            "    vEdge = aEdge;\n" +
            "    gl_Position = uViewProj * vec4(aPos, 1.0);\n" +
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
            "uniform sampler2DArray uCloth;\n" +
            "uniform vec3 uCam, uOuter, uInner, uTrim, uCollar;\n" +
            "// cut: top width, flare - 1, ease; length, metres per texture repeat\n" +
            "uniform vec3 uCut;\n" +
            "uniform vec2 uCut2;\n" +
            "// trim: band width (m), glow, ragged hem depth (m), edge mask (1 bottom, 2 sides, 4 top)\n" +
            "uniform vec4 uTrimP;\n" +
            "// material layer, trim style, collar style (ClothPreset enums: NONE 0 PLAIN 1 STITCH 2 RUNES 3 FEATHERS 4 FUR 5)\n" +
            "uniform vec3 uStyle;\n" +
            "uniform float uGlow;\n" +
            "in vec3 vWorld, vN, vT, vEdge;\n" +
            "in vec2 vUV;\n" +
            "out vec4 frag;\n" +
            "const float L_LEATHER = 2.0, L_FUR = 3.0, L_STITCH = 4.0, L_FEATHERS = 5.0, L_RUNES = 6.0;\n" +
            "float smooth01(float e0, float e1, float x) { float t = clamp((x - e0) / (e1 - e0), 0.0, 1.0); return t * t * (3.0 - 2.0 * t); }\n" +
            "// the same tufts as ClothTextures.edgeNoise\n" +
            "float edgeNoise(float u) {\n" +
            "    float t = u * 13.0 + 0.35 * sin(u * 4.1);\n" +
            "    t -= floor(t);\n" +
            "    float tuft = 1.0 - abs(2.0 * t - 1.0);\n" +
            "    float small = 0.5 + 0.5 * sin(u * 47.0 + 1.3);\n" +
            "    return 0.3 + 0.7 * pow(tuft, 0.8) * (0.75 + 0.25 * small);\n" +
            "}\n" +
            "// explicit gradients: the lookups below sit in branches and after a discard, where implicit derivatives are\n" +
            "// undefined; every layer is sampled at the scale of the cloth's own uv\n" +
            "vec2 gx, gy;\n" +
            "vec4 tex(float layer, vec2 uv, float k) { return textureGrad(uCloth, vec3(uv, layer), gx * k, gy * k); }\n" +
            "uniform float uFade;\n" +
            "void main() {\n" +
            "    // a camera pressing in close: the cape dissolves in a fine 4x4 screen-door pattern\n" +
            "    if (uFade < 0.999) {\n" +
            "        ivec2 dp = ivec2(gl_FragCoord.xy) & 3;\n" +
            "        int bi = dp.x + dp.y * 4;\n" +
            "        float th = (float((bi * 11) & 15) + 0.5) / 16.0;\n" +
            "        if (th >= uFade) discard;\n" +
            "    }\n" +
            "    gx = dFdx(vUV);\n" +
            "    gy = dFdy(vUV);\n" +
            "    bool front = gl_FrontFacing;\n" +
            "    vec3 n = normalize(vN);\n" +
            "    vec3 t = vT - n * dot(vT, n);\n" +
            "    t = dot(t, t) > 1e-8 ? normalize(t) : vec3(1.0, 0.0, 0.0);\n" +
            "    vec3 b = cross(n, t);\n" +
            "    vec3 base;\n" +
            "    vec4 tx;\n" +
            "    float glow = 0.0, gloss = 0.12, metal = 0.0, bump = 0.8;\n" +
            "    if (vEdge.z > 0.5) {\n" +
            "        // the rolled collar\n" +
            "        base = uCollar;\n" +
            "        float st = uStyle.z;\n" +
            "        if (st > 3.5) tx = tex(st > 4.5 ? L_FUR : L_FEATHERS, vUV / 0.22, 1.0 / 0.22);\n" +
            "        else { tx = vec4(0.5, 0.5, 0.5, 0.0); gloss = 0.55; metal = 0.7; bump = 0.0; }\n" +
            "    } else {\n" +
            "        float layer = uStyle.x;\n" +
            "        vec2 uv = vUV / uCut2.y;\n" +
            "        float k = 1.0 / uCut2.y;\n" +
            "        tx = tex(layer, uv, k);\n" +
            "        base = front ? uOuter : uInner;\n" +
            "        // the pelt's inside is its tanned hide\n" +
            "        if (!front && layer > 2.5) tx = tex(L_LEATHER, uv, k);\n" +
            "        if (layer == L_LEATHER) gloss = 0.3;\n" +
            "        float width = uCut.x * (1.0 + uCut.y * vEdge.y + uCut.z * smooth01(0.0, 0.15, vEdge.y));\n" +
            "        float dBottom = (1.0 - vEdge.y) * uCut2.x, dSide = min(vEdge.x, 1.0 - vEdge.x) * width, dTop = vEdge.y * uCut2.x;\n" +
            "        float ragged = uTrimP.z;\n" +
            "        if (ragged > 0.0) {\n" +
            "            if (dBottom < ragged * edgeNoise(vUV.x)) discard;\n" +
            "            if (dSide < ragged * 0.6 * edgeNoise(vUV.y + 7.3) && dBottom < uCut2.x * 0.97) discard;\n" +
            "        }\n" +
            "        float style = uStyle.y, tw = uTrimP.x, mask = uTrimP.w;\n" +
            "        if (front && style > 0.5) {\n" +
            "            float band = 1e9, along = 0.0;\n" +
            "            if (mod(mask, 2.0) > 0.5 && dBottom < band) { band = dBottom; along = vUV.x; }\n" +
            "            if (mod(floor(mask / 2.0), 2.0) > 0.5 && dSide < band) { band = dSide; along = vUV.y; }\n" +
            "            if (mask > 3.5 && dTop < band) { band = dTop; along = vUV.x; }\n" +
            "            if (band < tw) {\n" +
            "                float bv = band / tw;\n" +
            "                if (style < 1.5 || style > 3.5) base = uTrim;\n" +
            "                else if (style < 2.5) {\n" +
            "                    vec4 st = tex(L_STITCH, vec2(along / 0.16, bv), 1.0 / 0.16);\n" +
            "                    if (st.a > 0.5) { base = uTrim; tx = st; }\n" +
            "                } else {\n" +
            "                    // embroidered runes: one glyph per 0.55 band widths, rows alternate every four\n" +
            "                    float s = along / (tw * 0.55);\n" +
            "                    float tile = floor(s / 4.0);\n" +
            "                    vec4 rn = tex(L_RUNES, vec2(s / 4.0, (mod(tile, 2.0) + clamp(1.0 - bv, 0.01, 0.99)) * 0.5), 0.25 / (tw * 0.55));\n" +
            "                    float on = smoothstep(0.35, 0.65, rn.a);\n" +
            "                    base = mix(uOuter * 0.5, uTrim, on);\n" +
            "                    tx = mix(tx, rn, on);\n" +
            "                    glow = uTrimP.y * on;\n" +
            "                    gloss = mix(gloss, 0.5, on);\n" +
            "                }\n" +
            "            }\n" +
            "        }\n" +
            "    }\n" +
            "    // two-sided: the lining is lit from its own side\n" +
            "    // (the lining, mostly seen in shade, keeps only a hint of the weave: no busy pattern in the folds)\n" +
            "    if (!front) { n = -n; b = -b; bump *= 0.35; }\n" +
            "    vec2 nt = tx.gb * 2.0 - 1.0;\n" +
            "    vec3 ns = normalize(n + (t * nt.x + b * nt.y) * bump);\n" +
            "    vec3 albedo = base * (tx.r * 2.0);\n" +
            "    vec3 toEye = uCam - vWorld;\n" +
            "    float dist = length(toEye);\n" +
            "    toEye /= max(dist, 1e-4);\n" +
            "    float sun = sunVisibility(vWorld, n);\n" +
            "    vec3 c = shade(albedo, ns, toEye, 1.0, sun, metal, gloss);\n" +
            "    // thin cloth glows through when the sun is behind it\n" +
            "    c += albedo * uSunLight * max(-dot(n, uSun), 0.0) * sun * 0.22;\n" +
            "    c += uTrim * glow * uGlow;\n" +
            "    frag = vec4(fogged(c, dist, toEye, 1.0 - glow * 0.5), 1.0);\n" +
            "}");
        // One texture array serves every piece; the shader chooses a layer by index through uStyle
        // and its L_ constants, so nothing is rebound per piece.
        textureId = createTextureArray();
    }

    private static int createTextureArray() {
        byte[][] layers = ClothTextures.toPackedBytes();
        // Each layer from ClothTextures is assumed to hold 128 x 128 RGBA bytes, because the
        // buffer is sized from that; a longer layer overflows the put.
        int size = 128;
        ByteBuffer buffer = MemoryUtil.memAlloc(size * size * 4 * layers.length);
        for (byte[] layer : layers) buffer.put(layer);
        buffer.flip();
        int texture = GL33.glGenTextures();
        GL33.glBindTexture(GL33.GL_TEXTURE_2D_ARRAY, texture);
        GL33.glTexImage3D(GL33.GL_TEXTURE_2D_ARRAY, 0, GL33.GL_RGBA8, size, size, layers.length,
            0, GL33.GL_RGBA, GL33.GL_UNSIGNED_BYTE, buffer);
        // The mipmaps back the shader's textureGrad lookups, and REPEAT wrap lets uv divided by
        // metres-per-repeat tile across the whole cape.
        GL33.glGenerateMipmap(GL33.GL_TEXTURE_2D_ARRAY);
        GL33.glTexParameteri(GL33.GL_TEXTURE_2D_ARRAY, GL33.GL_TEXTURE_MIN_FILTER, GL33.GL_LINEAR_MIPMAP_LINEAR);
        GL33.glTexParameteri(GL33.GL_TEXTURE_2D_ARRAY, GL33.GL_TEXTURE_MAG_FILTER, GL33.GL_LINEAR);
        GL33.glTexParameteri(GL33.GL_TEXTURE_2D_ARRAY, GL33.GL_TEXTURE_WRAP_S, GL33.GL_REPEAT);
        GL33.glTexParameteri(GL33.GL_TEXTURE_2D_ARRAY, GL33.GL_TEXTURE_WRAP_T, GL33.GL_REPEAT);
        GL33.glBindTexture(GL33.GL_TEXTURE_2D_ARRAY, 0);
        // glTexImage3D has copied the pixels by the time it returns, so the native buffer can be
        // freed here.
        MemoryUtil.memFree(buffer);
        return texture;
    }

    /** Queue a piece for this frame. Cheap enough to call for everything; culling and sorting happen in {@link #render}. */
    public void enqueue(RopeSim body) { enqueue(body, 1.0f); }

    /**
     * Queue a piece that dissolves by {@code fade}: 1 draws it solid, smaller values dissolve it; at or below
     * 0.01 it is not queued, and below 0.5 it casts no shadow.
     */
    public void enqueue(RopeSim body, float fade) {
        // This only counts misses for the cloth log; the actual rejection happens on the next
        // line.
        if (CLOTH_LOG && body != null && enabled && queueSize >= 64) {
            queueFullCount++;
            if (body == watched) watchedMissed[0]++;
        }
        // Once 64 pieces are queued, later pieces in the frame are dropped rather than evicting
        // earlier ones.
        if (!enabled || body == null || queueSize >= 64) return;
        // Written as a negation so a NaN fade is rejected along with small and negative ones.
        if (!(fade > 0.01f)) return;
        // A piece queued twice keeps one entry with the stronger fade; for example, 0.3 followed
        // by 0.8 leaves 0.8.
        for (int i = 0; i < queueSize; i++) if (queue[i] == body) {
            fades[i] = Math.max(fades[i], Math.min(1.0f, fade));   // two callers, one piece
            return;
        }
        // Fades above 1 are clamped to 1, meaning solid.
        fades[queueSize] = Math.min(1.0f, fade);
        queue[queueSize++] = body;
    }

    /** Sorts the queue nearest first. */
    private void sortByDistance(Vector3f eye) {
        // Squared distance from the eye to each bounding-sphere centre; squares sort in the same
        // order as distances, so no square root is needed.
        for (int i = 0; i < queueSize; i++) {
            queue[i].computeBounds(sphere);
            float dx = sphere[0] - eye.x, dy = sphere[1] - eye.y, dz = sphere[2] - eye.z;
            distances[i] = dx * dx + dy * dy + dz * dz;
        }
        // Insertion sort, stable for equal distances. Fades and distances move with their piece,
        // so index i keeps describing one piece across all three arrays.
        for (int i = 1; i < queueSize; i++) {
            RopeSim body = queue[i];
            float dist = distances[i];
            float fade = fades[i];
            int k = i - 1;
            while (k >= 0 && distances[k] > dist) {
                queue[k + 1] = queue[k];
                distances[k + 1] = distances[k];
                fades[k + 1] = fades[k];
                k--;
            }
            queue[k + 1] = body;
            distances[k + 1] = dist;
            fades[k + 1] = fade;
        }
    }

    /** Extra pieces for the depth pass only; the eye pass never draws these. */
    private final RopeSim[] pendingQueue = new RopeSim[2];
    /**
     * Reset at the end of every renderDepth, so pending pieces must be added again each frame.
     */
    private int pendingCount;

    public void enqueuePending(RopeSim body) {
        // Holds at most two pieces; any extras are dropped.
        if (!enabled || body == null || pendingCount >= pendingQueue.length) return;
        // A piece already in the eye queue is skipped, because renderDepth draws the queue too and
        // would otherwise draw it into the depth map twice.
        for (int i = 0; i < queueSize; i++) if (queue[i] == body) return;
        pendingQueue[pendingCount++] = body;
    }

    /**
     * Created lazily by the first depth pass that has something to draw; it writes depth only, so
     * its fragment stage is empty.
     */
    private ShaderProgram depthShader;

    /**
     * Draw the queued and pending pieces into a depth (shadow) map, front and back faces, taking the budget out
     * of the very slots the eye pass uses.
     */
    public void renderDepth(Matrix4f viewProj, Vector3f eye) {
        if (queueSize + pendingCount == 0) return;
        if (depthShader == null) {
            depthShader = new ShaderProgram(
                "layout(location=0) in vec3 aPos;\n" +
                "uniform mat4 uViewProj;\n" +
                "void main() { gl_Position = uViewProj * vec4(aPos, 1.0); }",
                "void main() {}");
        }
        depthShader.use();
        depthShader.setUniformMatrix4("uViewProj", viewProj);
        // Culling is off so both faces of the thin cloth write depth; it is re-enabled at the end.
        GL33.glDisable(GL33.GL_CULL_FACE);
        sortByDistance(eye);       // nearest first, so the budget goes to the closest pieces
        // Equal to MAX_SLOTS, so this pass never asks for more slots than the pool holds.
        int budget = 40;
        // Pending pieces are not sorted and come after the whole queue, so they only get whatever
        // budget is left.
        for (int i = 0; i < queueSize + pendingCount; i++) {
            RopeSim body = i < queueSize ? queue[i] : pendingQueue[i - queueSize];
            if (i < queueSize && fades[i] < 0.5f) continue;   // mostly dissolved: casts no shadow
            // Checked after the fade skip, so dissolved pieces never use up budget; pending pieces
            // are never skipped for fade.
            if (budget <= 0) break;
            body.computeBounds(sphere);
            float dx = sphere[0] - eye.x, dy = sphere[1] - eye.y, dz = sphere[2] - eye.z;
            float distSq = dx * dx + dy * dy + dz * dz;
            // Only the distance from the eye culls in this pass; there is no frustum test here.
            if (distSq > cullDistance * cullDistance) continue;
            Slot slot = findSlot(body);
            if (slot == null) continue;
            slot.lastFrame = frame + 1;   // the eye pass that follows runs as frame + 1
            budget--;
            // Uses the same threshold as the eye pass, so with the same eye both passes pick the
            // same LOD and uploadLod rebuilds once per frame.
            int lod = distSq > lodDistance * lodDistance ? 1 : 0;
            uploadLod(slot, lod, frame + 1);
            GL33.glBindVertexArray(slot.vaos[lod]);
            GL33.glDrawElements(GL33.GL_TRIANGLES, slot.indexCounts[lod], GL33.GL_UNSIGNED_INT, 0);
        }
        // The references are nulled so the pending array does not keep removed pieces alive.
        for (int i = 0; i < pendingCount; i++) pendingQueue[i] = null;
        pendingCount = 0;
        GL33.glBindVertexArray(0);
        GL33.glEnable(GL33.GL_CULL_FACE);
    }

    /** Skip the rebuild when this slot already holds this LOD from this frame (depth pass, then opaque pass). */
    private void uploadLod(Slot slot, int lod, int frameNumber) {
        // Example: renderDepth uploads LOD 0 with frame + 1 = 8, and render then increments frame
        // to 8 and picks LOD 0 again, so it returns here. Picking the other LOD in the same frame
        // rebuilds and overwrites the shared VBO.
        if (slot.uploadFrame == frameNumber && slot.lod == lod) return;
        slot.uploadFrame = frameNumber;
        slot.lod = lod;
        SurfaceMesh mesh = slot.lodMeshes[lod];
        mesh.rebuild();
        // 14 floats per vertex: position 3, normal 3, tangent 3, uv 2 and edge 3, matching the
        // attribute layout in createSlot.
        int floatCount = mesh.totalVertexCount * 14;
        // clear, then flip, sets the limit to floatCount, so only this LOD's vertices are sent
        // even though the buffer is sized for the larger LOD.
        slot.stagingBuffer.clear();
        slot.stagingBuffer.put(mesh.vertices, 0, floatCount).flip();
        GL33.glBindBuffer(GL33.GL_ARRAY_BUFFER, slot.vbo);
        // Re-specifying the store with no data before the sub-upload orphans the previous store,
        // so draws still reading it are not overwritten. The size stays vertexCount floats, so
        // either LOD fits.
        GL33.glBufferData(GL33.GL_ARRAY_BUFFER, (long) slot.vertexCount * Float.BYTES, GL33.GL_STREAM_DRAW);
        GL33.glBufferSubData(GL33.GL_ARRAY_BUFFER, 0, slot.stagingBuffer);
    }

    /** Pieces drawn by the last render pass. */
    public int getDrawnCount() { return drawnCount; }

    /** Draw the queued pieces and empty the queue. */
    public void render(Matrix4f viewProj, Vector3f eye) {
        // frame advances even when nothing is queued, which keeps it in step with the frame + 1
        // stamps written by renderDepth.
        frame++;
        drawnCount = 0;
        if (queueSize == 0) return;
        // The frustum planes come from the same matrix the shader projects with, so the sphere
        // test matches what would be rasterised.
        frustum.set(viewProj);
        shader.use();
        shader.setUniformMatrix4("uViewProj", viewProj);
        shader.setUniform3f("uCam", eye.x, eye.y, eye.z);
        // Sampler unit 0 matches the glActiveTexture binding below.
        shader.setUniform1i("uCloth", 0);
        shader.setUniform1f("uGlow", 1.4f);
        // These supply the uniforms that the shade, fogged and sun functions from
        // Camera.SHADER_COMMON read.
        Camera.applyUniforms(shader, true);
        GraphicsSettings.applyUniforms(shader, true);
        GL33.glActiveTexture(GL33.GL_TEXTURE0);
        GL33.glBindTexture(GL33.GL_TEXTURE_2D_ARRAY, textureId);
        GL33.glDisable(GL33.GL_CULL_FACE);   // two-sided: the lining is drawn too

        sortByDistance(eye);
        for (int i = 0; i < queueSize; i++) {
            RopeSim body = queue[i];
            queue[i] = null;      // dropped whatever happens below

            // Each drawn piece holds its own slot, so once MAX_SLOTS pieces are drawn the
            // remaining, farther pieces are counted and skipped.
            if (drawnCount >= MAX_SLOTS) {
                if (CLOTH_LOG) { noSlotCount++; if (body == watched) watchedMissed[3]++; }
                continue;
            }
            body.computeBounds(sphere);
            float dx = sphere[0] - eye.x, dy = sphere[1] - eye.y, dz = sphere[2] - eye.z;
            float distSq = dx * dx + dy * dy + dz * dz;
            if (distSq > cullDistance * cullDistance) {
                if (CLOTH_LOG) { farCount++; if (body == watched) watchedMissed[1]++; }
                continue;
            }
            // Sphere test against the view frustum, with sphere[3] as the radius from
            // computeBounds.
            if (!frustum.testSphere(sphere[0], sphere[1], sphere[2], sphere[3])) {
                if (CLOTH_LOG) { frustumCount++; if (body == watched) watchedMissed[2]++; }
                continue;
            }

            // A slot claimed here gets lastFrame = frame, and findSlot will not steal such a slot
            // for the rest of this pass.
            Slot slot = findSlot(body);
            if (slot == null) { if (CLOTH_LOG) { noSlotCount++; if (body == watched) watchedMissed[3]++; } continue; }
            if (CLOTH_LOG && body == watched) watchedDrawn++;
            slot.lastFrame = frame;

            // With the default 22 m, a piece 30 m away has distSq 900 > 484 and draws index 1,
            // NEAR_LOD.
            int lod = distSq > lodDistance * lodDistance ? NEAR_LOD : 0;
            uploadLod(slot, lod, frame);
            bindMaterial(body);
            // Set per piece because fades differ; the sort kept fades[i] aligned with queue[i].
            shader.setUniform1f("uFade", fades[i]);
            GL33.glBindVertexArray(slot.vaos[lod]);
            GL33.glDrawElements(GL33.GL_TRIANGLES, slot.indexCounts[lod], GL33.GL_UNSIGNED_INT, 0);
            drawnCount++;
        }
        // The queue is emptied here, so renderDepth has to run before render within a frame to see
        // the queued pieces.
        queueSize = 0;

        GL33.glBindVertexArray(0);
        GL33.glBindBuffer(GL33.GL_ARRAY_BUFFER, 0);
        // Every 120 frames the counters are printed and then reset, so each line covers the counts
        // since the previous print.
        if (CLOTH_LOG && frame % 120 == 0) {
            System.out.printf(Locale.ROOT,
                "CLOTHLOG frame=%d drawn=%d queueFull=%d far=%d frustum=%d noSlot=%d slotRebuilds=%d | "
                    + "watched cape drawn=%d hiddenClose=%d missed: queueFull=%d far=%d frustum=%d noSlot=%d "
                    + "resets=%d%n",
                frame, drawnCount, queueFullCount, farCount, frustumCount, noSlotCount, slotRebuilds,
                watchedDrawn, watchedHiddenClose, watchedMissed[0], watchedMissed[1], watchedMissed[2],
                watchedMissed[3], watched != null ? watched.getFrameCount() : -1);
            watchedHiddenClose = 0;
            watchedDrawn = 0;
            slotRebuilds = 0;
            noSlotCount = frustumCount = farCount = queueFullCount = 0;
            Arrays.fill(watchedMissed, 0);
        }
    }

    /**
     * Read once when the class loads; false unless the JVM is started with this system property
     * set to true.
     */
    public static final boolean CLOTH_LOG = Boolean.getBoolean("cragnarok.clothLog");
    /** The one piece whose misses are logged. */
    public static RopeSim watched;
    /** Counted by callers; printed and reset with the cloth log. */
    public int watchedHiddenClose;
    /**
     * Miss counters by cause, zeroed after each log print.
     */
    private int queueFullCount, farCount, frustumCount, noSlotCount, slotRebuilds, watchedDrawn;
    /**
     * Indices: 0 queue full, 1 too far, 2 outside the frustum, 3 no slot.
     */
    private final int[] watchedMissed = new int[4];

    /**
     * uOuter comes from clothColor, uInner from skinColor, uTrim from hairColor and uCollar from
     * accessoryColor, each converted to linear first.
     */
    private void bindMaterial(RopeSim body) {
        HeroProfile profile = body.settings;
        toLinear(profile.clothColor, colorOuter);
        toLinear(profile.skinColor, colorInner);
        toLinear(profile.hairColor, colorTrim);
        toLinear(profile.accessoryColor, colorCollar);
        shader.setUniform3f("uOuter", colorOuter[0], colorOuter[1], colorOuter[2]);
        shader.setUniform3f("uInner", colorInner[0], colorInner[1], colorInner[2]);
        shader.setUniform3f("uTrim", colorTrim[0], colorTrim[1], colorTrim[2]);
        shader.setUniform3f("uCollar", colorCollar[0], colorCollar[1], colorCollar[2]);
        // The shader reads uCut as top width, flare - 1 and ease; here those are body.totalLength,
        // stanceWidth - 1 and armSpan.
        shader.setUniform3f("uCut", body.totalLength, profile.stanceWidth - 1.0f, profile.armSpan);
        // Enum ordinals are sent as floats and compared against half-steps in the shader; for
        // example, a collar style above 3.5 samples fur or feathers. Reordering these enums
        // therefore changes the shading.
        shader.setUniform3f("uStyle", profile.fabric.ordinal(), profile.trimStyle.ordinal(),
            profile.accentTrimStyle.ordinal());
        // uTrimP.w is read as a bit mask (1 bottom, 2 sides, 4 top), so ornamentCount 5 puts trim
        // on the bottom and top but not the sides.
        shader.setUniform4f("uTrimP", profile.trimWidth, profile.shoulderDrop, profile.bellySize, profile.ornamentCount);
        // The repeat length is floored at 0.05 because the shader divides uv by it; trimDensity 0
        // becomes 0.05 m per texture repeat.
        shader.setUniform2f("uCut2", profile.heightMeters, Math.max(0.05f, profile.trimDensity));
    }

    /**
     * Unpacks 0xRRGGBB and raises each channel to the power 2.2 to get linear values; a channel of
     * 0x80 gives (128 / 255)^2.2 ≈ 0.22. Bits above the low 24 are masked off.
     */
    private static void toLinear(int color, float[] out) {
        out[0] = (float) Math.pow(((color >> 16) & 0xFF) / 255.0, 2.2);
        out[1] = (float) Math.pow(((color >> 8) & 0xFF) / 255.0, 2.2);
        out[2] = (float) Math.pow((color & 0xFF) / 255.0, 2.2);
    }

    /** The same piece keeps its slot (no reallocation); otherwise an empty slot, otherwise the least recently
     *  drawn slot that is not in use this frame. */
    private Slot findSlot(RopeSim body) {
        // free keeps the first empty index; stalest keeps the occupied slot with the smallest
        // lastFrame among slots not stamped with the current frame.
        int free = -1, stalest = -1;
        for (int i = 0; i < MAX_SLOTS; i++) {
            Slot slot = slots[i];
            // A piece's existing slot is returned even if an empty slot came earlier in the scan,
            // so a piece never ends up with two slots.
            if (slot != null && slot.entity == body) return slot;
            if (slot == null || slot.entity == null) {
                if (free < 0) free = i;
            } else if (slot.lastFrame != frame && (stalest < 0 || slot.lastFrame < slots[stalest].lastFrame)) {
                stalest = i;
            }
        }
        // Example: with no empty slot and slots last drawn at frames 5, 9 and the current frame
        // 10, the frame-5 slot is rebuilt for this piece. If every slot carries the current frame,
        // the result is null.
        int index = free >= 0 ? free : stalest;
        if (index < 0) return null;
        // The previous owner's buffers are freed first; if that piece returns, it gets a new slot
        // and a full rebuild.
        if (slots[index] != null && slots[index].entity != null) releaseSlot(slots[index]);
        if (CLOTH_LOG) slotRebuilds++;
        slots[index] = createSlot(body);
        return slots[index];
    }

    private static Slot createSlot(RopeSim body) {
        Slot slot = new Slot();
        slot.entity = body;
        slot.lodMeshes[0] = new SurfaceMesh(body, 2);
        slot.lodMeshes[NEAR_LOD] = new SurfaceMesh(body, 1);
        // Sized for whichever LOD has more vertices, so one VBO and one staging buffer serve both
        // LODs.
        slot.vertexCount = Math.max(slot.lodMeshes[0].totalVertexCount, slot.lodMeshes[NEAR_LOD].totalVertexCount)
            * 14;
        slot.stagingBuffer = MemoryUtil.memAllocFloat(slot.vertexCount);
        slot.vbo = GL33.glGenBuffers();
        GL33.glBindBuffer(GL33.GL_ARRAY_BUFFER, slot.vbo);
        GL33.glBufferData(GL33.GL_ARRAY_BUFFER, (long) slot.vertexCount * Float.BYTES, GL33.GL_STREAM_DRAW);
        int stride = 14 * Float.BYTES;
        // The two VAOs share one VBO and differ only in their element buffer. Binding
        // GL_ELEMENT_ARRAY_BUFFER while a VAO is bound records it in that VAO, so a draw only
        // needs the VAO.
        for (int lod = 0; lod < LOD_COUNT; lod++) {
            slot.vaos[lod] = GL33.glGenVertexArrays();
            GL33.glBindVertexArray(slot.vaos[lod]);
            GL33.glBindBuffer(GL33.GL_ARRAY_BUFFER, slot.vbo);
            GL33.glVertexAttribPointer(0, 3, GL33.GL_FLOAT, false, stride, 0);
            GL33.glVertexAttribPointer(1, 3, GL33.GL_FLOAT, false, stride, 3 * Float.BYTES);
            GL33.glVertexAttribPointer(2, 3, GL33.GL_FLOAT, false, stride, 6 * Float.BYTES);
            GL33.glVertexAttribPointer(3, 2, GL33.GL_FLOAT, false, stride, 9 * Float.BYTES);
            GL33.glVertexAttribPointer(4, 3, GL33.GL_FLOAT, false, stride, 11 * Float.BYTES);
            // Locations 0 to 4 match both shaders; the depth shader reads only location 0.
            for (int attr = 0; attr <= 4; attr++) GL33.glEnableVertexAttribArray(attr);
            int[] indices = slot.lodMeshes[lod].indices;
            IntBuffer indexBuffer = MemoryUtil.memAllocInt(indices.length);
            indexBuffer.put(indices).flip();
            slot.indexBuffers[lod] = GL33.glGenBuffers();
            GL33.glBindBuffer(GL33.GL_ELEMENT_ARRAY_BUFFER, slot.indexBuffers[lod]);
            // Indices are uploaded once as static data; only the vertex data is streamed each
            // frame.
            GL33.glBufferData(GL33.GL_ELEMENT_ARRAY_BUFFER, indexBuffer, GL33.GL_STATIC_DRAW);
            MemoryUtil.memFree(indexBuffer);
            slot.indexCounts[lod] = indices.length;
        }
        GL33.glBindVertexArray(0);
        GL33.glBindBuffer(GL33.GL_ARRAY_BUFFER, 0);
        return slot;
    }

    private static void releaseSlot(Slot slot) {
        for (int lod = 0; lod < LOD_COUNT; lod++) {
            GL33.glDeleteVertexArrays(slot.vaos[lod]);
            GL33.glDeleteBuffers(slot.indexBuffers[lod]);
        }
        GL33.glDeleteBuffers(slot.vbo);
        MemoryUtil.memFree(slot.stagingBuffer);
        // A null entity marks the slot as free, which findSlot checks.
        slot.entity = null;
    }

    /** Drop a piece whose entity is gone, now, rather than waiting to be stolen later. */
    public void remove(RopeSim body) {
        // The array entry is nulled as well as released, so findSlot sees it as empty rather than
        // stale.
        for (int i = 0; i < MAX_SLOTS; i++) if (slots[i] != null && slots[i].entity == body) {
            releaseSlot(slots[i]);
            slots[i] = null;
        }
        int kept = 0;
        // Compacts in place, keeping order and the matching fades; distances are recomputed by the
        // next sort.
        for (int i = 0; i < queueSize; i++) if (queue[i] != body) { fades[kept] = fades[i]; queue[kept++] = queue[i]; }
        for (int i = kept; i < queueSize; i++) queue[i] = null;
        queueSize = kept;
        int keptPending = 0;
        for (int i = 0; i < pendingCount; i++) if (pendingQueue[i] != body) pendingQueue[keptPending++] = pendingQueue[i];
        for (int i = keptPending; i < pendingCount; i++) pendingQueue[i] = null;
        pendingCount = keptPending;
    }

    public void dispose() {
        for (int i = 0; i < MAX_SLOTS; i++) {
            // Only slots that still hold a piece own GPU buffers and native memory.
            if (slots[i] != null && slots[i].entity != null) releaseSlot(slots[i]);
            slots[i] = null;
        }
        GL33.glDeleteTextures(textureId);
        // The program is unbound before it is deleted.
        GL33.glUseProgram(0);
        shader.delete();
        if (depthShader != null) depthShader.delete();
    }
}
