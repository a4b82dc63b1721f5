/*
 * Paints icons in software and packs them into one 1536×1536 ARGB sheet that is uploaded as a GL
 * texture. Each registered IconPainter fills a fresh IconCanvas with triangles from boxes, rings
 * or model meshes. renderTo rotates and fits those triangles into a 192 px buffer, z-buffers and
 * shades them, halves the buffer to 96 px, darkens the outline, adds a drop shadow and writes the
 * result into the cell for the icon's index (column i%16, row i/16), the same mapping getUvBounds
 * uses. startBakeAsync publishes the finished array through the volatile pixels field, and
 * getTexture later uploads it once on the GL thread and drops it.
 */
package org.example.render;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.example.terrain.ObjectType;
import org.example.terrain.TileTypes;

/**
 * Bakes all icons into a single RGBA icon sheet texture.
 *
 * Icon layout: {@link #GRID_COLUMNS}×{@link #GRID_COLUMNS} grid of
 * {@link #ICON_SIZE}-px icons = {@link #SHEET_SIZE}×{@link #SHEET_SIZE}.
 *
 * <p>{@link #getTexture()} uploads the sheet with
 * {@code GL_TEXTURE_MIN_FILTER = GL_LINEAR_MIPMAP_LINEAR}, generated mipmaps
 * and {@code GL_TEXTURE_MAX_LEVEL} set to {@link #MAX_MIPMAP_LEVEL}.</p>
 */
public final class IconSheet {
    public static final int ICON_SIZE = 96;
    public static final int GRID_COLUMNS = 16;
    public static final int SHEET_SIZE = ICON_SIZE * GRID_COLUMNS; // 1536
    /** Highest mip level sampled from the sheet texture. */
    private static final int MAX_MIPMAP_LEVEL = 2;

    private static final int EDGE_PADDING = 5;

    // Supersample by 2× so each 96 px icon is averaged from a 192 px buffer.
    private static final int SUPERSAMPLED_WIDTH = ICON_SIZE * 2;

    /**
     * Registration order fixes each icon's cell; addIcon caps the list at GRID_COLUMNS² = 256
     * entries.
     */
    private final List<IconPainter> icons = new ArrayList<>();
    /**
     * The bake thread assigns this only after every icon is written, so a non-null value is a
     * complete sheet; getTexture sets it back to null after uploading.
     */
    private volatile int[] pixels;       // background-produced, consumed by main thread
    /**
     * Zero means no texture has been uploaded yet, or it was deleted by dispose.
     */
    private int textureId;
    /**
     * Set on the first startBakeAsync call, under the method's lock, so every later call returns
     * at once.
     */
    private boolean painted;

    /**
     * Called once per bake with a new canvas; the painter only adds geometry and may adjust the
     * view through the canvas setters.
     */
    public interface IconPainter {
        void build(IconCanvas canvas);
    }

    /**
     * Collects triangles as flat records of 21 floats: three vertices of x, y, z, u, v (slots
     * 0–14), then texture index, r, g, b and emissive (slots 15–19). Slot 20 is never written.
     * renderTo turns the records into pixels.
     */
    public static final class IconCanvas {
        /**
         * Starts with room for 64 triangle records and doubles on demand.
         */
        private float[] vertices = new float[21 * 64];
        /**
         * Counts triangle records, not quads; each addQuadWithShade call adds two.
         */
        private int quadCount;
        /**
         * renderTo uses these two angles to rotate the geometry into view space. The light
         * direction is a fixed vector there, so these angles do not move the light.
         */
        private float lightYaw = 0.72f;
        private float lightPitch = 0.5f;
        /**
         * Multiplies the 172 px fit in renderTo; above 1 the shape grows past the fit and pixels
         * outside the 192 px buffer are clipped.
         */
        private float zoom = 1.0f;
        /**
         * Created lazily on the first renderTo that has geometry.
         */
        private Palette.Table palette;

        public IconCanvas setLightAngles(float yaw, float pitch) {
            this.lightYaw = yaw;
            this.lightPitch = pitch;
            return this;
        }

        public IconCanvas setZoom(float z) {
            this.zoom = z;
            return this;
        }

        private static float[] makeVertex(float x, float y, float z, float u, float v) {
            return new float[]{x, y, z, u, v};
        }

        /**
         * Splits quad a-b-c-d into triangles a-b-c and a-c-d. The colour is read as 0xRRGGBB and
         * any alpha bits are ignored; for example 0xFF8000 gives r=1, g≈0.502, b=0.
         */
        private void addQuadWithShade(float[] va, float[] vb, float[] vc, float[] vd,
                                      int texture, int color, float emissive) {
            float r = ((color >> 16) & 0xFF) / 255f;
            float g = ((color >> 8) & 0xFF) / 255f;
            float b = (color & 0xFF) / 255f;
            addTriangleVertices(va, vb, vc, texture, r, g, b, emissive);
            addTriangleVertices(va, vc, vd, texture, r, g, b, emissive);
        }

        private void addTriangleVertices(float[] va, float[] vb, float[] vc,
                                         int texture, float r, float g, float b, float emissive) {
            // Growth check: at 64 records, needed = 65·21 = 1365 > 1344, so the array doubles to
            // 2688 floats.
            int needed = (quadCount + 1) * 21;
            if (needed > vertices.length) {
                vertices = Arrays.copyOf(vertices, vertices.length * 2);
            }
            // The offset uses the count before it is incremented, so records are packed back to
            // back with no gaps.
            int off = quadCount++ * 21;
            System.arraycopy(va, 0, vertices, off, 5);
            System.arraycopy(vb, 0, vertices, off + 5, 5);
            System.arraycopy(vc, 0, vertices, off + 10, 5);
            // The texture index is stored as a float and cast back to int in renderTo; -1 marks an
            // untextured triangle.
            vertices[off + 15] = texture;
            vertices[off + 16] = r;
            vertices[off + 17] = g;
            vertices[off + 18] = b;
            vertices[off + 19] = emissive;
        }

        /**
         * Emits all six faces of the box, not a single face, textured with the tile's three
         * texture ids (top, side, bottom). If the tile has no colour entry nothing is drawn. The
         * base colour is white so the palette ramp alone gives the colour. Solid tiles get
         * emissive 0.6, which is above renderTo's 0.5 threshold.
         */
        public IconCanvas drawBlockFace(float ax, float ay, float az,
                                        float bx, float by, float bz, int tileId) {
            int[] colors = TileTypes.tileColors[tileId];
            if (colors == null) return this;
            float uScale = TileTypes.dropRate[tileId];
            float vScale = TileTypes.dropRateAlt[tileId];
            float emissive = TileTypes.solid[tileId] ? 0.6f : 0.0f;
            rasterizeQuad(ax, ay, az, bx, by, bz,
                    colors[0], colors[1], colors[2], uScale, vScale, 0xFFFFFF, emissive);
            return this;
        }

        public IconCanvas drawColoredBox(float ax, float ay, float az,
                                         float bx, float by, float bz, int color, float emissive) {
            // Texture -1 on every face, so renderTo uses only the flat colour.
            rasterizeQuad(ax, ay, az, bx, by, bz, -1, -1, -1, 1f, 1f, color, emissive);
            return this;
        }

        /**
         * Emits the six faces of the axis-aligned box spanning corners a and b. The top face sits
         * at y=by and the bottom at y=ay, followed by the faces at z=bz, z=az, x=bx and x=ax. Top
         * and bottom UVs come from x and z, while side faces use height for v.
         */
        private void rasterizeQuad(float ax, float ay, float az,
                                   float bx, float by, float bz,
                                   int topTex, int sideTex, int bottomTex,
                                   float uScale, float vScale, int color, float emissive) {
            // Both u and v are divided by uScale; for example ax=0, bx=2 with uScale 2 gives u
            // from 0 to 1. renderTo wraps larger values with floorMod, so the texture tiles across
            // the face.
            float u0 = ax / uScale, u1 = bx / uScale;
            float v0 = az / uScale, v1 = bz / uScale;
            float vt0 = 0f;
            // Side v runs from 0 at the top to the height divided by vScale at the bottom.
            float vt1 = (by - ay) / vScale;
            addQuadWithShade(
                    makeVertex(ax, by, az, u0, v0),
                    makeVertex(ax, by, bz, u0, v1),
                    makeVertex(bx, by, bz, u1, v1),
                    makeVertex(bx, by, az, u1, v0), topTex, color, emissive);
            addQuadWithShade(
                    makeVertex(ax, ay, az, u0, v0),
                    makeVertex(bx, ay, az, u1, v0),
                    makeVertex(bx, ay, bz, u1, v1),
                    makeVertex(ax, ay, bz, u0, v1), bottomTex, color, emissive);
            addQuadWithShade(
                    makeVertex(ax, by, bz, u0, vt0),
                    makeVertex(ax, ay, bz, u0, vt1),
                    makeVertex(bx, ay, bz, u1, vt1),
                    makeVertex(bx, by, bz, u1, vt0), sideTex, color, emissive);
            addQuadWithShade(
                    makeVertex(bx, by, az, u1, vt0),
                    makeVertex(bx, ay, az, u1, vt1),
                    makeVertex(ax, ay, az, u0, vt1),
                    makeVertex(ax, by, az, u0, vt0), sideTex, color, emissive);
            // The x-facing sides reuse the z-based v0/v1 as their horizontal texture coordinate,
            // so the texture runs along z on those faces.
            addQuadWithShade(
                    makeVertex(bx, by, bz, v1, vt0),
                    makeVertex(bx, ay, bz, v1, vt1),
                    makeVertex(bx, ay, az, v0, vt1),
                    makeVertex(bx, by, az, v0, vt0), sideTex, color, emissive);
            addQuadWithShade(
                    makeVertex(ax, by, az, v0, vt0),
                    makeVertex(ax, ay, az, v0, vt1),
                    makeVertex(ax, ay, bz, v1, vt1),
                    makeVertex(ax, by, bz, v1, vt0), sideTex, color, emissive);
        }

        /**
         * Builds the eight corners of a box with the given half extents, rotates them about Z by
         * pitch and then about Y by yaw, moves them to the centre, and emits six untextured faces.
         */
        public IconCanvas drawRotatedBox(float cx, float cy, float cz,
                                         float halfX, float halfY, float halfZ,
                                         float yawRadians, float pitch,
                                         int color, float emissive) {
            float cosY = (float) Math.cos(yawRadians);
            float sinY = (float) Math.sin(yawRadians);
            float cosP = (float) Math.cos(pitch);
            float sinP = (float) Math.sin(pitch);
            float[][] corners = new float[8][];
            for (int i = 0; i < 8; i++) {
                // Bits of i choose the corner signs: bit 0 for x, bit 1 for y, bit 2 for z. For
                // example i=5 (binary 101) gives +halfX, -halfY, +halfZ.
                float sx = (i & 1) == 0 ? -halfX : halfX;
                float sy = (i & 2) == 0 ? -halfY : halfY;
                float sz = (i & 4) == 0 ? -halfZ : halfZ;
                float rx = sx * cosP - sy * sinP;
                float ry = sx * sinP + sy * cosP;
                corners[i] = makeVertex(cx + rx * cosY - sz * sinY, cy + ry,
                        cz + rx * sinY + sz * cosY, 0f, 0f);
            }
            // Each row lists the four corners of one face. renderTo flips any normal that points
            // away from the view, so face winding does not change shading.
            for (int[] face : new int[][] {
                    {0, 1, 3, 2}, {4, 6, 7, 5}, {0, 4, 5, 1},
                    {2, 3, 7, 6}, {0, 2, 6, 4}, {1, 5, 7, 3}
            }) {
                addQuadWithShade(corners[face[0]], corners[face[1]],
                        corners[face[2]], corners[face[3]], -1, color, emissive);
            }
            return this;
        }

        /**
         * Approximates a ring with 16 boxes centred at half-step angles on a circle. A vertical
         * ring lies in the XY plane and uses pitch as the box angle; otherwise the ring lies in XZ
         * and uses yaw. Each box's long axis is turned to follow the tangent.
         */
        public IconCanvas drawRing(float cx, float cy, float cz, float radius,
                                   float thickness, boolean vertical,
                                   int color, float emissive) {
            int segments = 16;
            for (int i = 0; i < segments; i++) {
                double t = (i + 0.5) * Math.PI * 2.0 / segments;
                float ox = (float) Math.cos(t) * radius;
                float oy = (float) Math.sin(t) * radius;
                // arcLen is half of one segment's arc, because the box sizes are half extents. The
                // 0.4·thickness extra makes neighbouring boxes overlap. For example radius 1 gives
                // arcLen ≈ 0.196, a full length of about 0.393 plus 0.8·thickness, against a chord
                // of about 0.390.
                float arcLen = (float) (Math.PI * radius / segments);
                float along = arcLen + thickness * 0.4f;
                if (vertical) {
                    drawRotatedBox(cx + ox, cy + oy, cz, thickness, along, thickness,
                            0f, (float) t, color, emissive);
                } else {
                    drawRotatedBox(cx + ox, cy, cz + oy, thickness, thickness, along,
                            (float) t, 0f, color, emissive);
                }
            }
            return this;
        }

        /**
         * Reads the type's mesh as flat floats, 14 per vertex and three vertices per triangle. If
         * there is no mesh nothing is drawn, and trailing floats that do not fill a whole triangle
         * are ignored. Vertices are scaled, turned about Y by yaw and moved to the centre. Colour,
         * tint flag and emissive are taken from the first vertex of each triangle only.
         */
        public IconCanvas drawModel(ObjectType type, int color,
                                    float cx, float cy, float cz,
                                    float yawRadians, float scale) {
            float[] model = MaterialMath.mesh(type);
            if (model == null) return this;
            float cr = ((color >> 16) & 0xFF) / 255f;
            float cg = ((color >> 8) & 0xFF) / 255f;
            float cb = (color & 0xFF) / 255f;
            float cosY = (float) Math.cos(yawRadians);
            float sinY = (float) Math.sin(yawRadians);
            int vertexStride = 14;
            int idx = 0;
            while (idx + 3 * vertexStride <= model.length) {
                float[][] v = new float[3][];
                for (int tri = 0; tri < 3; tri++) {
                    int off = idx + tri * vertexStride;
                    float sx = model[off] * scale;
                    float sy = model[off + 1] * scale;
                    float sz = model[off + 2] * scale;
                    v[tri] = makeVertex(cx + sx * cosY - sz * sinY, cy + sy,
                            cz + sx * sinY + sz * cosY, 0f, 0f);
                }
                // The tint flag blends between the mesh colour (0) and the mesh colour multiplied
                // by the given colour (1). For example, a flag of 0.5 with cr=0 halves the red.
                float tintFlag = model[idx + 9];
                float r = model[idx + 6] * (1f - tintFlag + tintFlag * cr);
                float g = model[idx + 7] * (1f - tintFlag + tintFlag * cg);
                float b = model[idx + 8] * (1f - tintFlag + tintFlag * cb);
                addTriangleVertices(v[0], v[1], v[2], -1, r, g, b,
                        Math.min(1f, model[idx + 10]));
                idx += vertexStride * 3;
            }
            return this;
        }

        /**
         * If nothing was drawn the method returns early and the cell keeps its existing contents,
         * which are zeros in a freshly allocated sheet.
         */
        void renderTo(int[] sheet, int originX, int originY) {
            if (quadCount == 0) return;
            if (palette == null) palette = Palette.create();

            // The vertices are turned about Y by yaw and then about X by pitch. There is no
            // perspective divide, so the projection is orthographic.
            float cosYaw = (float) Math.cos(lightYaw);
            float sinYaw = (float) Math.sin(lightYaw);
            float cosPitch = (float) Math.cos(lightPitch);
            float sinPitch = (float) Math.sin(lightPitch);

            // Screen y is the negated camera y, so y grows downward as in the sheet.
            float[] px = new float[quadCount * 3];
            float[] py = new float[quadCount * 3];
            float[] pz = new float[quadCount * 3];
            float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE;
            float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
            for (int i = 0; i < quadCount * 3; i++) {
                int tri = i / 3, corner = i % 3;
                int base = tri * 21 + corner * 5;
                float wx = vertices[base], wy = vertices[base + 1], wz = vertices[base + 2];
                float camX = wx * cosYaw - wz * sinYaw;
                float camZ0 = wx * sinYaw + wz * cosYaw;
                float camY = wy * cosPitch - camZ0 * sinPitch;
                float camZ = wy * sinPitch + camZ0 * cosPitch;
                px[i] = camX; py[i] = -camY; pz[i] = camZ;
                minX = Math.min(minX, camX); maxX = Math.max(maxX, camX);
                minY = Math.min(minY, -camY); maxY = Math.max(maxY, -camY);
            }
            // The larger of the width and height spans is fitted to 172 px and centred in the 192
            // px buffer. At zoom 1 this leaves a 10 px margin on each side; for example an extent
            // of 2 gives a scale of 86. The 1e-4 floor prevents a divide by zero when all vertices
            // project to one point.
            float extent = Math.max(1e-4f, Math.max(maxX - minX, maxY - minY));
            float scale = 172f * zoom / extent;
            float offX = SUPERSAMPLED_WIDTH / 2f - (minX + maxX) / 2f * scale;
            float offY = SUPERSAMPLED_WIDTH / 2f - (minY + maxY) / 2f * scale;

            int shade = SUPERSAMPLED_WIDTH;
            float[] rgbBuf = new float[shade * shade * 4];
            float[] zBuf = new float[shade * shade];
            // Larger camera z counts as nearer, so the buffer starts at the lowest value and keeps
            // the maximum depth.
            Arrays.fill(zBuf, -Float.MAX_VALUE);

            // The lighting direction is fixed in world space and normalised.
            float lx = -0.35f, ly = 0.88f, lz = 0.45f;
            float ll = (float) Math.sqrt(lx * lx + ly * ly + lz * lz);
            lx /= ll; ly /= ll; lz /= ll;

            for (int tri = 0; tri < quadCount; tri++) {
                int i0 = tri * 21, i1 = i0 + 5, i2 = i0 + 10;
                float abx = vertices[i1] - vertices[i0];
                float aby = vertices[i1 + 1] - vertices[i0 + 1];
                float abz = vertices[i1 + 2] - vertices[i0 + 2];
                float acx = vertices[i2] - vertices[i0];
                float acy = vertices[i2 + 1] - vertices[i0 + 1];
                float acz = vertices[i2 + 2] - vertices[i0 + 2];
                // The face normal is the cross product of two edges. Zero-area triangles are
                // skipped here and again after projection.
                float nx = aby * acz - abz * acy;
                float ny = abz * acx - abx * acz;
                float nz = abx * acy - aby * acx;
                float nLen = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
                if (nLen < 1e-9f) continue;
                nx /= nLen; ny /= nLen; nz /= nLen;
                // The test applies the same view rotation to the normal, giving its camera-space
                // z. A negative value means the face points away, and flipping it lets both sides
                // be lit the same way.
                float eYaw = nx * sinYaw + nz * cosYaw;
                // Flip normals that face away from the camera.
                if (ny * sinPitch + eYaw * cosPitch < 0f) {
                    nx = -nx; ny = -ny; nz = -nz;
                }
                // Toon shading in three bands: facing above 0.55 gives 1.08, above 0.2 gives 0.9,
                // otherwise 0.72. Faces in the darkest band also scale red by 0.86 and green by
                // 0.9 unless the surface counts as metal.
                float facing = Math.max(0f, nx * lx + ny * ly + nz * lz);
                float raw = facing > 0.55f ? 1.08f : facing > 0.2f ? 0.9f : 0.72f;
                float chroma = facing > 0.2f ? 1f : 0.86f;
                float cGreen = facing > 0.2f ? 1f : 0.9f;

                int texIdx = (int) vertices[i0 + 15];
                float cr = vertices[i0 + 16], cg = vertices[i0 + 17];
                float cb = vertices[i0 + 18];
                float emissive = vertices[i0 + 19];

                int vi = tri * 3;
                float x0 = px[vi] * scale + offX, y0 = py[vi] * scale + offY;
                float x1 = px[vi + 1] * scale + offX, y1 = py[vi + 1] * scale + offY;
                float x2 = px[vi + 2] * scale + offX, y2 = py[vi + 2] * scale + offY;
                // det is twice the signed screen area and is used to normalise the barycentric
                // weights below.
                float det = (x1 - x0) * (y2 - y0) - (x2 - x0) * (y1 - y0);
                if (Math.abs(det) < 1e-6f) continue;

                // The bounding box is clamped to the buffer, so any parts outside are clipped.
                int minSX = Math.max(0, (int) Math.floor(Math.min(x0, Math.min(x1, x2))));
                int maxSX = Math.min(shade - 1, (int) Math.ceil(Math.max(x0, Math.max(x1, x2))));
                int minSY = Math.max(0, (int) Math.floor(Math.min(y0, Math.min(y1, y2))));
                int maxSY = Math.min(shade - 1, (int) Math.ceil(Math.max(y0, Math.max(y1, y2))));

                int[] ramp = (texIdx >= 0 && texIdx < palette.getRamps().length)
                        ? palette.getRamps()[texIdx] : null;
                int texSize = palette.getSize();

                for (int sy = minSY; sy <= maxSY; sy++) {
                    for (int sx = minSX; sx <= maxSX; sx++) {
                        float cx = sx + 0.5f, cy = sy + 0.5f;
                        // Barycentric weights are taken at pixel centres. The small negative
                        // tolerance lets a pixel on an edge shared by two triangles be covered by
                        // both, which avoids cracks between them.
                        float w0 = ((x1 - cx) * (y2 - cy) - (x2 - cx) * (y1 - cy)) / det;
                        float w1 = ((x2 - cx) * (y0 - cy) - (x0 - cx) * (y2 - cy)) / det;
                        float w2 = 1f - w0 - w1;
                        if (w0 < -1e-4f || w1 < -1e-4f || w2 < -1e-4f) continue;
                        float depth = w0 * pz[vi] + w1 * pz[vi + 1] + w2 * pz[vi + 2];
                        int zi = sy * shade + sx;
                        // Because the test uses <=, the first triangle drawn wins when depths are
                        // equal.
                        if (depth <= zBuf[zi]) continue;
                        zBuf[zi] = depth;

                        float r = cr, g = cg, b = cb;
                        if (ramp != null) {
                            float u = w0 * vertices[i0 + 3] + w1 * vertices[i0 + 8] + w2 * vertices[i0 + 13];
                            float v = w0 * vertices[i0 + 4] + w1 * vertices[i0 + 9] + w2 * vertices[i0 + 14];
                            // floorMod wraps UVs so textures tile. For example, with texSize 16,
                            // u=1.25 gives floor(20)=20, which wraps to column 4; negative values
                            // wrap the same way.
                            int tx = Math.floorMod((int) Math.floor(u * texSize), texSize);
                            int ty = Math.floorMod((int) Math.floor(v * texSize), texSize);
                            int texel = ramp[ty * texSize + tx];
                            r *= ((texel >> 16) & 0xFF) / 255f;
                            g *= ((texel >> 8) & 0xFF) / 255f;
                            b *= (texel & 0xFF) / 255f;
                        }

                        // Emissive blends the band shade toward 1.15. For example raw 0.72 with
                        // emissive 0.6 gives 0.288 + 0.69 = 0.978.
                        float lit = raw * (1f - emissive) + 1.15f * emissive;
                        // When emissive is above 0.5 the red and green reductions of the dark band
                        // are skipped. Each channel is capped at 1, and alpha 1 marks the pixel as
                        // covered.
                        float metal = emissive > 0.5f ? 1f : 0f;
                        int pi = zi * 4;
                        rgbBuf[pi] = Math.min(1f, r * lit * (metal + (1f - metal) * chroma));
                        rgbBuf[pi + 1] = Math.min(1f, g * lit * (metal + (1f - metal) * cGreen));
                        rgbBuf[pi + 2] = Math.min(1f, b * lit);
                        rgbBuf[pi + 3] = 1f;
                    }
                }
            }

            // Downsample with alpha weight:
            //   sum_rgb += r·a ; sum_a += a ; final_rgb = sum_rgb / sum_a
            float[] a96 = new float[ICON_SIZE * ICON_SIZE];
            // Holds the colour of each 96 px pixel; the buffer above holds its coverage.
            float[] r96 = new float[a96.length * 3];
            for (int y = 0; y < ICON_SIZE; y++) {
                for (int x = 0; x < ICON_SIZE; x++) {
                    float sr = 0, sg = 0, sb = 0, sa = 0;
                    for (int dy = 0; dy < 2; dy++) {
                        for (int dx = 0; dx < 2; dx++) {
                            int i = ((y * 2 + dy) * shade + x * 2 + dx) * 4;
                            float al = rgbBuf[i + 3];
                            sr += rgbBuf[i] * al;
                            sg += rgbBuf[i + 1] * al;
                            sb += rgbBuf[i + 2] * al;
                            // Uncovered samples have alpha 0, so they add nothing to the colour
                            // sum and do not darken the edges.
                            sa += al;
                        }
                    }
                    int idx = y * ICON_SIZE + x;
                    // Alpha is the covered fraction of the four samples; three covered samples
                    // give 0.75. A pixel with no coverage keeps colour 0.
                    a96[idx] = sa / 4f;
                    if (sa > 0f) {
                        r96[idx * 3] = sr / sa;
                        r96[idx * 3 + 1] = sg / sa;
                        r96[idx * 3 + 2] = sb / sa;
                    }
                }
            }

            // Darken opaque pixels that touch a transparent neighbour to
            // outline the silhouette.
            float[] rim = r96.clone();
            // The outermost row and column of the cell are never rimmed. Opacity is judged at the
            // 0.5 threshold on the four direct neighbours.
            for (int y = 1; y < ICON_SIZE - 1; y++) {
                for (int x = 1; x < ICON_SIZE - 1; x++) {
                    int i = y * ICON_SIZE + x;
                    if (a96[i] < 0.5f) continue;
                    boolean edge = a96[i - 1] < 0.5f || a96[i + 1] < 0.5f
                            || a96[i - ICON_SIZE] < 0.5f || a96[i + ICON_SIZE] < 0.5f;
                    if (edge) {
                        for (int c = 0; c < 3; c++) {
                            rim[i * 3 + c] = r96[i * 3 + c] * 0.5f;
                        }
                    }
                }
            }
            // The darkened copy replaces the colours used for the final write.
            System.arraycopy(rim, 0, r96, 0, r96.length);

            // 5×5 blurred drop shadow + final write with shadow-under compositing.
            for (int y = 0; y < ICON_SIZE; y++) {
                // The shadow is a 25-tap box blur of alpha sampled one pixel left and three up, so
                // it appears down and to the right. Taps outside the cell add zero but still count
                // toward the 25.
                for (int x = 0; x < ICON_SIZE; x++) {
                    int i = y * ICON_SIZE + x;
                    float coverage = 0f;
                    int taps = 0;
                    for (int sy = -2; sy <= 2; sy++) {
                        for (int sx = -2; sx <= 2; sx++) {
                            // Sample up-left so the shadow falls down and to the right.
                            int sampleX = x + sx - 1;
                            int sampleY = y + sy - 3;
                            if (sampleX >= 0 && sampleY >= 0
                                    && sampleX < ICON_SIZE && sampleY < ICON_SIZE) {
                                coverage += a96[sampleY * ICON_SIZE + sampleX];
                            }
                            taps++;
                        }
                    }
                    coverage /= taps;
                    // shadowA max ~38%.
                    float shadowA = coverage * 0.38f;
                    float pixelA = a96[i];
                    // The icon is composited over the shadow. For example, a fully empty pixel
                    // with full shadow coverage gives alpha 0.38 in the shadow's dark brown, while
                    // a fully opaque pixel keeps its own colour.
                    float outA = pixelA + shadowA * (1f - pixelA);
                    float shadR = 0.16f, shadG = 0.11f, shadB = 0.06f;
                    float outR = shadR, outG = shadG, outB = shadB;
                    // With zero output alpha the colour stays at the shadow colour, but it is
                    // written fully transparent.
                    if (outA > 0f) {
                        outR = (r96[i * 3] * pixelA + shadR * shadowA * (1f - pixelA)) / outA;
                        outG = (r96[i * 3 + 1] * pixelA + shadG * shadowA * (1f - pixelA)) / outA;
                        outB = (r96[i * 3 + 2] * pixelA + shadB * shadowA * (1f - pixelA)) / outA;
                    }
                    int ri = (originY + y) * SHEET_SIZE + originX + x;
                    int a = Math.round(Math.clamp(outA, 0f, 1f) * 255f);
                    int rr = Math.round(Math.clamp(outR, 0f, 1f) * 255f);
                    int gg = Math.round(Math.clamp(outG, 0f, 1f) * 255f);
                    int bb = Math.round(Math.clamp(outB, 0f, 1f) * 255f);
                    // The packed value is straight (not premultiplied) ARGB; getTexture reorders
                    // it to RGBA bytes.
                    sheet[ri] = (a << 24) | (rr << 16) | (gg << 8) | bb;
                }
            }
        }
    }

    /**
     * Returns the icon's cell index, which is also the index for getUvBounds. Throws once 256
     * icons exist. Icons added after startBakeAsync are not in its snapshot.
     */
    public int addIcon(IconPainter painter) {
        if (icons.size() >= GRID_COLUMNS * GRID_COLUMNS) {
            throw new IllegalStateException("icon sheet full");
        }
        icons.add(painter);
        return icons.size() - 1;
    }

    public int getIconCount() { return icons.size(); }

    /** Starts painting all icons on a background thread; runs only once. */
    public synchronized void startBakeAsync() {
        // The flag is set before the thread starts, so repeated calls do nothing even while the
        // first bake is still running, and a later re-bake is not possible.
        if (painted) return;
        painted = true;
        // An immutable copy of the list, so later addIcon calls do not affect the running bake.
        List<IconPainter> snapshot = List.copyOf(icons);
        Thread bg = new Thread(() -> {
            long started = System.nanoTime();
            int[] out = new int[SHEET_SIZE * SHEET_SIZE];
            // A RuntimeException from one icon is logged and the remaining icons are still
            // painted. Any other throwable ends the thread before pixels is set, so isReady stays
            // false.
            for (int i = 0; i < snapshot.size(); i++) {
                try {
                    IconCanvas canvas = new IconCanvas();
                    snapshot.get(i).build(canvas);
                    canvas.renderTo(out, (i % GRID_COLUMNS) * ICON_SIZE,
                            (i / GRID_COLUMNS) * ICON_SIZE);
                } catch (RuntimeException e) {
                    System.err.println("Icon " + i + ": " + e);
                }
            }
            // Assigning the volatile field after the loop makes the fully written array visible to
            // the thread that calls getTexture.
            pixels = out;
            Palette.clearCache();
            long ms = (System.nanoTime() - started) / 1_000_000L;
            System.out.printf("Icons painted in %d ms (%d)%n", ms, snapshot.size());
        }, "icon-sheet");
        // A daemon thread, so an unfinished bake does not keep the JVM running.
        bg.setDaemon(true);
        bg.start();
    }

    /** Paints all icons synchronously and returns the sheet pixels. */
    public int[] bakeIcons() {
        // Works on the live list with no error handling, so a failing painter throws to the
        // caller. It does not touch pixels, painted or the texture.
        int[] out = new int[SHEET_SIZE * SHEET_SIZE];
        for (int i = 0; i < icons.size(); i++) {
            IconCanvas canvas = new IconCanvas();
            icons.get(i).build(canvas);
            canvas.renderTo(out, (i % GRID_COLUMNS) * ICON_SIZE,
                    (i / GRID_COLUMNS) * ICON_SIZE);
        }
        return out;
    }

    /**
     * Stays true after upload even though pixels is cleared, because textureId is then non-zero.
     */
    public boolean isReady() { return pixels != null || textureId != 0; }

    /** Uploads the painted pixels to a single RGBA texture once they are ready; returns its id (0 until then). */
    public int getTexture() {
        // Must run on a thread with a current GL context. Each ARGB int becomes R, G, B, A bytes;
        // for example 0x80FF0000 becomes FF, 00, 00, 80.
        if (textureId == 0 && pixels != null) {
            int[] src = pixels;
            // Off-heap buffer for the upload, 1536·1536·4 bytes, freed right after glTexImage2D
            // has copied it.
            java.nio.ByteBuffer buf = org.lwjgl.system.MemoryUtil.memAlloc(src.length * 4);
            for (int p : src) {
                buf.put((byte) (p >> 16)).put((byte) (p >> 8))
                        .put((byte) p).put((byte) (p >>> 24));
            }
            // Flipping resets the position to 0, so GL reads from the start of the buffer.
            buf.flip();
            textureId = org.lwjgl.opengl.GL33.glGenTextures();
            org.lwjgl.opengl.GL33.glBindTexture(org.lwjgl.opengl.GL33.GL_TEXTURE_2D, textureId);
            org.lwjgl.opengl.GL33.glTexImage2D(org.lwjgl.opengl.GL33.GL_TEXTURE_2D, 0,
                    org.lwjgl.opengl.GL33.GL_RGBA8, SHEET_SIZE, SHEET_SIZE, 0,
                    org.lwjgl.opengl.GL33.GL_RGBA, org.lwjgl.opengl.GL33.GL_UNSIGNED_BYTE, buf);
            // Mipmaps so minified icons sample pre-filtered levels.
            org.lwjgl.opengl.GL33.glGenerateMipmap(org.lwjgl.opengl.GL33.GL_TEXTURE_2D);
            org.lwjgl.opengl.GL33.glTexParameteri(org.lwjgl.opengl.GL33.GL_TEXTURE_2D,
                    org.lwjgl.opengl.GL33.GL_TEXTURE_MIN_FILTER,
                    org.lwjgl.opengl.GL33.GL_LINEAR_MIPMAP_LINEAR);
            org.lwjgl.opengl.GL33.glTexParameteri(org.lwjgl.opengl.GL33.GL_TEXTURE_2D,
                    org.lwjgl.opengl.GL33.GL_TEXTURE_MAG_FILTER,
                    org.lwjgl.opengl.GL33.GL_LINEAR);
            // Limit sampling to mip levels 0..MAX_MIPMAP_LEVEL.
            org.lwjgl.opengl.GL33.glTexParameteri(org.lwjgl.opengl.GL33.GL_TEXTURE_2D,
                    org.lwjgl.opengl.GL33.GL_TEXTURE_MAX_LEVEL,
                    MAX_MIPMAP_LEVEL);
            // Clamping keeps sampling at the sheet border from wrapping to the opposite edge.
            org.lwjgl.opengl.GL33.glTexParameteri(org.lwjgl.opengl.GL33.GL_TEXTURE_2D,
                    org.lwjgl.opengl.GL33.GL_TEXTURE_WRAP_S, org.lwjgl.opengl.GL33.GL_CLAMP_TO_EDGE);
            org.lwjgl.opengl.GL33.glTexParameteri(org.lwjgl.opengl.GL33.GL_TEXTURE_2D,
                    org.lwjgl.opengl.GL33.GL_TEXTURE_WRAP_T, org.lwjgl.opengl.GL33.GL_CLAMP_TO_EDGE);
            org.lwjgl.system.MemoryUtil.memFree(buf);
            // Dropping the array frees the CPU copy. After this, only the texture holds the sheet.
            pixels = null;
            // Publishes the id through Canvas's static field for code that reads it there.
            Canvas.iconTexture = textureId;
        }
        return textureId;
    }

    /** UV bounds for {@code index}: [uMin, vMin, uMax, vMax] in 0-1. */
    public static float[] getUvBounds(int index) {
        // Row 0 of the sheet is the first row uploaded, so it sits at v=0. For example index 17 is
        // column 1, row 1, giving [0.0625, 0.0625, 0.125, 0.125].
        float u0 = (index % GRID_COLUMNS) * ICON_SIZE / (float) SHEET_SIZE;
        float v0 = (index / GRID_COLUMNS) * ICON_SIZE / (float) SHEET_SIZE;
        float u1 = u0 + ICON_SIZE / (float) SHEET_SIZE;
        float v1 = v0 + ICON_SIZE / (float) SHEET_SIZE;
        return new float[] { u0, v0, u1, v1 };
    }

    /**
     * The pixels were dropped at upload, so after dispose getTexture returns 0 and does not upload
     * again.
     */
    public void dispose() {
        if (textureId != 0) org.lwjgl.opengl.GL33.glDeleteTextures(textureId);
        textureId = 0;
    }
}
