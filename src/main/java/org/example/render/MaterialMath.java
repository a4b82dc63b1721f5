/*
 * Builds each prop type's triangle mesh on first request, keeps it in a shared cache, and derives
 * measures such as size, centre, radius and main colour by rescanning that cached array. build()
 * picks a shape recipe per type: look() sets the per-vertex attributes, and box, cylinder and lump
 * append triangles. Each triangle becomes three vertices carrying its own flat normal. mesh() is
 * the only way into the cache, so every measure triggers the build if it has not run yet.
 */
package org.example.render;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;
import org.example.terrain.ObjectType;

/**
 * The prop models, one per ObjectType, built from boxes, cylinders and cones scaled to the type's
 * height, and the measures taken from them. A model is a triangle list of 14 floats a vertex:
 * position, normal, colour, attributes (tint by the instance colour, glow, sway) and material
 * (texture layer or -1, metres per texture repeat).
 */
public final class MaterialMath {
    /**
     * Vertex layout: 0-2 position, 3-5 normal, 6-8 colour, 9 tint, 10 glow, 11 sway, 12 layer, 13
     * always 1f. bounds, radius and color read offsets 0-2 and 6-8 in steps of STRIDE, so a layout
     * change must update them too.
     */
    static final int STRIDE = 14;
    /**
     * An EnumMap is not thread-safe on its own; it is only touched inside the synchronized mesh().
     */
    private static final Map<ObjectType, float[]> MESHES = new EnumMap<>(ObjectType.class);
    /**
     * These are indices into the Names layer list. CLOTH 96, STEEL 97, GOLD 98 and WOOD 102 follow
     * the MATERIALS order there; STONE is terrain layer 3, below TERRAIN_LAYERS.
     */
    private static final int WOOD = Names.TERRAIN_LAYERS + 6, STEEL = Names.TERRAIN_LAYERS + 1, CLOTH = Names.TERRAIN_LAYERS, STONE = 3, GOLD = Names.TERRAIN_LAYERS + 2;

    private MaterialMath() {
    }

    /** Collects the triangles of one model. */
    private static final class Builder {
        /**
         * Starts with room for 256 vertices; vertex() doubles the array whenever the next vertex
         * would not fit.
         */
        float[] data = new float[STRIDE * 256];
        int size;
        /**
         * The look fields stick: every vertex added uses the last look() values. So TREE_DEAD's
         * branch boxes stay WOOD without a new look call.
         */
        float tint, glow, sway, layer = -1;

        Builder look(float tint, float glow, float sway, float layer) {
            this.tint = tint;
            this.glow = glow;
            this.sway = sway;
            this.layer = layer;
            return this;
        }

        void vertex(float x, float y, float z, float nx, float ny, float nz, int color) {
            if (size + STRIDE > data.length) data = Arrays.copyOf(data, data.length * 2);
            // Colour is unpacked from 0xRRGGBB into 0..1 per channel. For example, 0x8A5A30 gives
            // 138/255, 90/255 and 48/255.
            float[] v = {x, y, z, nx, ny, nz, (color >> 16 & 255) / 255f, (color >> 8 & 255) / 255f, (color & 255) / 255f, tint, glow, sway, layer, 1f};
            System.arraycopy(v, 0, data, size, STRIDE);
            size += STRIDE;
        }

        void triangle(float[] a, float[] b, float[] c, int color) {
            // The normal is the cross product (b - a) x (c - a), so the vertex order decides which
            // way it faces.
            float ux = b[0] - a[0], uy = b[1] - a[1], uz = b[2] - a[2], vx = c[0] - a[0], vy = c[1] - a[1], vz = c[2] - a[2];
            float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
            // The length is floored at 1e-9, so a degenerate triangle produces a near-zero normal
            // instead of dividing by zero.
            float len = (float) Math.max(1e-9, Math.sqrt(nx * nx + ny * ny + nz * nz));
            for (float[] p : new float[][]{a, b, c}) vertex(p[0], p[1], p[2], nx / len, ny / len, nz / len, color);
        }

        /** An axis-aligned box, faces wound outward. */
        Builder box(float x0, float y0, float z0, float x1, float y1, float z1, int color) {
            float[][] p = new float[8][];
            // Corner index bits pick the coordinates: bit 0 picks x, bit 1 picks y, bit 2 picks z.
            // Corner 5 (binary 101) is (x1, y0, z1).
            for (int i = 0; i < 8; i++) p[i] = new float[]{(i & 1) == 0 ? x0 : x1, (i & 2) == 0 ? y0 : y1, (i & 4) == 0 ? z0 : z1};
            // Each quad is split into (f0, f1, f2) and (f0, f2, f3), with the order chosen so the
            // cross product points out. Face {0,2,3,1} yields normal -z on the z0 side. A box
            // costs 12 triangles, 36 vertices.
            int[][] faces = {{0, 2, 3, 1}, {4, 5, 7, 6}, {0, 4, 6, 2}, {1, 3, 7, 5}, {0, 1, 5, 4}, {2, 6, 7, 3}};
            for (int[] f : faces) {
                triangle(p[f[0]], p[f[1]], p[f[2]], color);
                triangle(p[f[0]], p[f[2]], p[f[3]], color);
            }
            return this;
        }

        /** A cylinder, cone (r1 = 0) or frustum around the vertical axis through (cx, cz), capped. */
        Builder cylinder(float cx, float cz, float y0, float y1, float r0, float r1, int sides, int color) {
            // Each slice adds one or two wall triangles plus a bottom-cap triangle fanned from the
            // axis. For a cone (r1 = 0), q0 and q1 meet at the apex, so the second wall triangle
            // and the top cap would be degenerate and are skipped.
            for (int i = 0; i < sides; i++) {
                // Angles a and b bound one slice; with 8 sides each slice spans 45 degrees.
                double a = 2 * Math.PI * i / sides, b = 2 * Math.PI * (i + 1) / sides;
                float ca = (float) Math.cos(a), sa = (float) Math.sin(a), cb = (float) Math.cos(b), sb = (float) Math.sin(b);
                float[] p0 = {cx + ca * r0, y0, cz + sa * r0}, p1 = {cx + cb * r0, y0, cz + sb * r0};
                float[] q0 = {cx + ca * r1, y1, cz + sa * r1}, q1 = {cx + cb * r1, y1, cz + sb * r1};
                triangle(p0, q1, p1, color);
                if (r1 > 0) triangle(p0, q0, q1, color);
                triangle(new float[]{cx, y0, cz}, p0, p1, color);
                if (r1 > 0) triangle(new float[]{cx, y1, cz}, q1, q0, color);
            }
            return this;
        }

        /** A rounded lump: two cones base to base. */
        Builder lump(float cx, float cy, float cz, float r, float h, int color) {
            // Lower half is a frustum widening from 0.7r to r, upper half a cone to the apex. With
            // r = 1 and h = 2, the frustum spans y 0..1 and the cone y 1..2.
            cylinder(cx, cz, cy, cy + h / 2, r * 0.7f, r, 7, color);
            return cylinder(cx, cz, cy + h / 2, cy + h, r, 0f, 7, color);
        }

        float[] build() {
            // Trimming makes the length exactly vertices times STRIDE, which the measuring loops
            // rely on.
            return Arrays.copyOf(data, size);
        }
    }

    /** The model of a type (shared; don't change it). */
    public static synchronized float[] mesh(ObjectType type) {
        // Under the class lock each type is built once, and every caller receives that same cached
        // array.
        return MESHES.computeIfAbsent(type, MaterialMath::build);
    }

    public static float[] modelData(ObjectType type) {
        return mesh(type);
    }

    public static String modelPath(ObjectType type) {
        // Locale.ROOT keeps the lower-casing independent of the default locale: TREE_OAK becomes
        // models/props/tree_oak.obj.
        return "models/props/" + type.name().toLowerCase(java.util.Locale.ROOT) + ".obj";
    }

    private static float[] build(ObjectType type) {
        // Most parts scale with h, but some sizes are fixed metres, such as the 0.3 oak trunk
        // radius and the 2 m rope.
        float h = type.height;
        Builder m = new Builder();
        // The switch has no default, so a type without a case yields an empty mesh, whose bounds
        // keep their initial MAX_VALUE values.
        switch (type) {
            case GRASS, FLOWERS, FERN -> {
                m.look(1f, 0f, 1f, -1);
                for (int i = 0; i < 5; i++) {
                    // Five thin blades on a 0.15 circle, spaced 1.3 rad apart, with heights rising
                    // from 0.70h to 0.94h.
                    float a = i * 1.3f, x = (float) Math.cos(a) * 0.15f, z = (float) Math.sin(a) * 0.15f;
                    m.box(x - 0.03f, 0, z - 0.03f, x + 0.03f, h * (0.7f + 0.06f * i), z + 0.03f, type == ObjectType.FERN ? 0x3E7A2E : 0x6BA83A);
                }
                if (type == ObjectType.FLOWERS) m.look(0f, 0.2f, 1f, -1).box(-0.06f, h * 0.9f, -0.06f, 0.06f, h, 0.06f, 0xE8D040);
            }
            case BUSH -> m.look(1f, 0f, 0.5f, -1).lump(0, 0, 0, h * 0.6f, h, 0x3F7A30);
            case ROCK_SMALL, ROCK, LAVA_ROCK, ASTEROID -> m.look(0f, type == ObjectType.LAVA_ROCK ? 0.3f : 0f, 0f, STONE)
                    .lump(0, 0, 0, h * 0.8f, h, type == ObjectType.LAVA_ROCK ? 0x5A2A1A : 0x8A8680);
            case ROCK_SPIRE -> m.look(0f, 0f, 0f, STONE).cylinder(0, 0, 0, h, h * 0.25f, 0f, 6, 0x7C7870);
            case TREE_OAK -> {
                m.look(0f, 0f, 0.1f, WOOD).cylinder(0, 0, 0, h * 0.5f, 0.3f, 0.22f, 7, 0x6A4A2A);
                m.look(1f, 0f, 0.6f, -1).lump(0, h * 0.35f, 0, h * 0.4f, h * 0.65f, 0x3C7A2C);
            }
            case TREE_PINE -> {
                m.look(0f, 0f, 0.1f, WOOD).cylinder(0, 0, 0, h * 0.3f, 0.25f, 0.18f, 7, 0x5A3A22);
                // Three stacked cones, each higher and narrower. Cone 0 spans 0.2h to 0.55h with
                // radius 0.28h; cone 2 spans 0.7h to 0.95h with radius 0.14h.
                for (int i = 0; i < 3; i++) m.look(1f, 0f, 0.5f, -1).cylinder(0, 0, h * (0.2f + 0.25f * i), h * (0.55f + 0.2f * i), h * (0.28f - 0.07f * i), 0f, 8, 0x2E5E2A);
            }
            case TREE_PALM -> {
                m.look(0f, 0f, 0.2f, WOOD).cylinder(0, 0, 0, h * 0.9f, 0.22f, 0.15f, 6, 0x8A6A40);
                for (int i = 0; i < 5; i++) {
                    // Five fronds roughly evenly spaced around a 0.2h circle, lying flat near the
                    // top between 0.94h and h.
                    float a = i * 1.256f, x = (float) Math.cos(a) * h * 0.2f, z = (float) Math.sin(a) * h * 0.2f;
                    m.look(1f, 0f, 0.8f, -1).box(x - h * 0.16f, h * 0.94f, z - 0.15f, x + h * 0.16f, h, z + 0.15f, 0x4A8A30);
                }
            }
            case TREE_DEAD -> {
                m.look(0f, 0f, 0f, WOOD).cylinder(0, 0, 0, h, 0.25f, 0.08f, 6, 0x5A4A3A);
                m.box(0, h * 0.6f, -0.06f, h * 0.3f, h * 0.65f, 0.06f, 0x5A4A3A).box(-h * 0.25f, h * 0.75f, -0.05f, 0, h * 0.8f, 0.05f, 0x5A4A3A);
            }
            case CACTUS -> m.look(1f, 0f, 0f, -1).cylinder(0, 0, 0, h, 0.25f, 0.22f, 8, 0x4A8A3A).cylinder(0.4f, 0, h * 0.4f, h * 0.75f, 0.12f, 0.1f, 6, 0x4A8A3A);
            case CRYSTAL -> m.look(1f, 0.8f, 0f, -1).cylinder(0, 0, 0, h * 0.7f, 0.25f, 0.3f, 5, 0x80D0FF).cylinder(0, 0, h * 0.7f, h, 0.3f, 0f, 5, 0xA0E0FF);
            case SKULLS -> m.look(0f, 0f, 0f, -1).box(-0.2f, 0, -0.15f, 0.05f, h * 0.5f, 0.1f, 0xE8E0C8).box(0.05f, 0, -0.05f, 0.3f, h, 0.2f, 0xE0D8C0);
            case BRAZIER, HEARTH, FORGE -> {
                // The bowl is STEEL for BRAZIER and STONE for the others; the cone above it has
                // glow 1.
                m.look(0f, 0f, 0f, type == ObjectType.BRAZIER ? STEEL : STONE).cylinder(0, 0, 0, h * 0.6f, h * 0.2f, h * 0.3f, 8, 0x4A4440);
                m.look(0f, 1f, 1f, -1).cylinder(0, 0, h * 0.6f, h, h * 0.22f, 0f, 6, 0xFF9A30);
            }
            case BANNER, TAPESTRY -> {
                m.look(0f, 0f, 0f, WOOD).box(-0.05f, 0, -0.05f, 0.05f, h, 0.05f, 0x6A4A2A);
                m.look(1f, 0f, 1f, CLOTH).box(0.05f, h * 0.35f, -0.02f, 0.05f + h * 0.3f, h * 0.95f, 0.02f, 0xB03030);
            }
            case BARREL -> m.look(0f, 0f, 0f, WOOD).cylinder(0, 0, 0, h, 0.35f, 0.35f, 10, 0x8A5A30);
            case CRATE, CHEST -> m.look(0f, 0f, 0f, WOOD).box(-h * 0.5f, 0, -h * 0.4f, h * 0.5f, h, h * 0.4f, 0x9A6A38);
            case COLUMN -> m.look(0f, 0f, 0f, STONE).cylinder(0, 0, 0, h, 0.45f, 0.4f, 10, 0xC8C0B0);
            case STATUE -> m.look(0f, 0f, 0f, STONE).box(-0.6f, 0, -0.6f, 0.6f, h * 0.2f, 0.6f, 0xA8A498).box(-0.35f, h * 0.2f, -0.25f, 0.35f, h * 0.8f, 0.25f, 0xB8B4A8)
                    .box(-0.2f, h * 0.8f, -0.2f, 0.2f, h, 0.2f, 0xB8B4A8);
            case LAMP_POST, LANTERN -> {
                m.look(0f, 0f, 0f, STEEL).box(-0.06f, 0, -0.06f, 0.06f, h * 0.8f, 0.06f, 0x3A3A3A);
                m.look(0f, 1f, 0f, -1).box(-0.15f, h * 0.8f, -0.15f, 0.15f, h, 0.15f, 0xFFD080);
            }
            case TABLE, BENCH, STOOL, BED -> {
                // w and d are half-sizes: STOOL 0.4 by 0.4, BED 1.0 by 1.9, TABLE and BENCH 0.8 by
                // 0.5.
                float w = type == ObjectType.STOOL ? 0.4f : type == ObjectType.BED ? 1.0f : 0.8f, d = type == ObjectType.BED ? 1.9f : type == ObjectType.STOOL ? 0.4f : 0.5f;
                m.look(0f, 0f, 0f, WOOD).box(-w, h * 0.85f, -d, w, h, d, 0x8A5A30);
                // Bit 0 of i picks the x side and bit 1 the z side. Each leg is 0.08 square, flush
                // with a corner, reaching up to the top slab at 0.85h.
                for (int i = 0; i < 4; i++) m.box((i & 1) == 0 ? -w : w - 0.08f, 0, (i & 2) == 0 ? -d : d - 0.08f, ((i & 1) == 0 ? -w : w - 0.08f) + 0.08f, h * 0.85f, ((i & 2) == 0 ? -d : d - 0.08f) + 0.08f, 0x6A4424);
            }
            case CHAIR, THRONE -> m.look(0f, 0f, 0f, type == ObjectType.THRONE ? GOLD : WOOD).box(-0.25f, 0, -0.25f, 0.25f, h * 0.45f, 0.25f, 0x8A5A30)
                    .box(-0.25f, h * 0.45f, 0.18f, 0.25f, h, 0.25f, 0x7A4A28);
            case SHELF, WEAPON_RACK -> m.look(0f, 0f, 0f, WOOD).box(-0.6f, 0, -0.2f, 0.6f, h, -0.15f, 0x7A4A28)
                    .box(-0.6f, h * 0.3f, -0.2f, 0.6f, h * 0.34f, 0.15f, 0x8A5A30).box(-0.6f, h * 0.65f, -0.2f, 0.6f, h * 0.69f, 0.15f, 0x8A5A30);
            case PAINTING_SHIP, PAINTING_TREE -> m.look(0f, 0f, 0f, -1).box(-h * 0.6f, 0, -0.03f, h * 0.6f, h, 0.03f, 0x6A4A20)
                    .box(-h * 0.5f, h * 0.1f, 0.03f, h * 0.5f, h * 0.9f, 0.04f, type == ObjectType.PAINTING_SHIP ? 0x4A6A9A : 0x5A8A4A);
            case SHIELD -> m.look(1f, 0f, 0f, WOOD).box(-h * 0.4f, 0, -0.03f, h * 0.4f, h, 0.03f, 0xA04030).box(-0.1f, h * 0.4f, 0.03f, 0.1f, h * 0.6f, 0.08f, 0xB8913F);
            case HORNS -> m.look(0f, 0f, 0f, -1).cylinder(-0.2f, 0, 0, h, 0.06f, 0f, 5, 0xE8DCC0).cylinder(0.2f, 0, 0, h, 0.06f, 0f, 5, 0xE8DCC0);
            case RUG -> m.look(1f, 0f, 0f, CLOTH).box(-1f, 0, -0.7f, 1f, h, 0.7f, 0x9A3A2A);
            case ANVIL -> m.look(0f, 0f, 0f, STEEL).box(-0.2f, 0, -0.15f, 0.2f, h * 0.6f, 0.15f, 0x3A3C40).box(-0.45f, h * 0.6f, -0.18f, 0.45f, h, 0.18f, 0x4A4C52);
            case TRACK -> m.look(0f, 0f, 0f, STEEL).box(-0.5f, 0, -0.6f, -0.4f, h, 0.6f, 0x5A5A60).box(0.4f, 0, -0.6f, 0.5f, h, 0.6f, 0x5A5A60);
            case MINECART -> m.look(0f, 0f, 0f, STEEL).box(-0.5f, 0.2f, -0.7f, 0.5f, h, 0.7f, 0x5A4A3A).box(-0.55f, 0, -0.5f, 0.55f, 0.2f, 0.5f, 0x2A2A2E);
            // Height is fixed at 2 here, and h sets only the width and depth.
            case ROPE -> m.look(0f, 0f, 0.5f, -1).box(-h / 2, 0, -h / 2, h / 2, 2f, h / 2, 0xA08060);
        }
        return m.build();
    }

    /** Bounds of the model: min x, y, z, max x, y, z. */
    private static float[] bounds(ObjectType type) {
        // Bounds are rescanned from the mesh on every call; nothing here is cached.
        float[] m = mesh(type), b = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (int i = 0; i < m.length; i += STRIDE)
            for (int k = 0; k < 3; k++) {
                b[k] = Math.min(b[k], m[i + k]);
                b[k + 3] = Math.max(b[k + 3], m[i + k]);
            }
        return b;
    }

    /** Width, height and depth of the model. */
    public static float[] sizesOf(ObjectType type) {
        float[] b = bounds(type);
        return new float[]{b[3] - b[0], b[4] - b[1], b[5] - b[2]};
    }

    public static float[] halfExtents(ObjectType type) {
        float[] s = sizesOf(type);
        return new float[]{s[0] / 2, s[1] / 2, s[2] / 2};
    }

    /** Height of the model's centre above its base point. */
    public static float centerHeight(ObjectType type) {
        float[] b = bounds(type);
        // Midpoint of lowest and highest y. A model spanning y 0 to 2 gives 1.
        return (b[1] + b[4]) / 2;
    }

    public static float baseHeight(ObjectType type) {
        return bounds(type)[1];
    }

    /** Radius of the sphere around the model's centre that holds every vertex. */
    public static float radius(ObjectType type) {
        // r holds the squared distance until the single sqrt at the end. The centre is the bounds
        // midpoint, not the vertex average.
        float[] m = mesh(type), b = bounds(type);
        float cx = (b[0] + b[3]) / 2, cy = (b[1] + b[4]) / 2, cz = (b[2] + b[5]) / 2, r = 0f;
        for (int i = 0; i < m.length; i += STRIDE)
            r = Math.max(r, (m[i] - cx) * (m[i] - cx) + (m[i + 1] - cy) * (m[i + 1] - cy) + (m[i + 2] - cz) * (m[i + 2] - cz));
        return (float) Math.sqrt(r);
    }

    /** How far in from the edge a falling prop tips over: the trunk's radius for trees, 0 (the caller's default) for the rest. */
    public static float pivotInset(ObjectType type) {
        return switch (type) {
            // A fixed 0.25 for these six types, not measured from the mesh; COLUMN and LAMP_POST
            // share the trees' value.
            case TREE_OAK, TREE_PINE, TREE_PALM, TREE_DEAD, COLUMN, LAMP_POST -> 0.25f;
            default -> 0f;
        };
    }

    /** The colour most of the model is made of (by vertex count), 0xRRGGBB. */
    public static int color(ObjectType type) {
        float[] m = mesh(type);
        Map<Integer, Integer> counts = new java.util.HashMap<>();
        for (int i = 0; i < m.length; i += STRIDE)
            counts.merge(Math.round(m[i + 6] * 255) << 16 | Math.round(m[i + 7] * 255) << 8 | Math.round(m[i + 8] * 255), 1, Integer::sum);
        // Only an empty mesh falls back to 0x808080. A single-colour model such as BARREL returns
        // 0x8A5A30.
        return counts.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse(0x808080);
    }
}
