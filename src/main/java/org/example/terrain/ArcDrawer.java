package org.example.terrain;

/**
 * Round walls: a ring shell between an inner and an outer radius from {@code y0} to {@code y1},
 * with openings at the given angles and a top that depends on the {@link ArcStyle}.
 */
final class ArcDrawer {

    /** What tops the ring. */
    enum ArcStyle {
        /** A plain shell with a cap course. */
        DEFAULT,
        /** A low ring with a cap course. */
        RING,
        /** A tower shell crowned with merlons. */
        TOWER,
        /** Merlons only, on a ring of the given height. */
        CROWN,
        /** A thick town wall with merlons. */
        WALL_RING,
        /** A closed round cap (a floor at the top) with merlons. */
        CAP,
        /** A pointed cone roof above the ring. */
        PEAK,
        /** A ring with passages at the given angles and merlons. */
        RADIAL
    }

    /** Width of an opening, and its height. */
    private static final float GATE_WIDTH = 3f, GATE_HEIGHT = 3.5f;

    /** A ring one unit thick at {@code radius}. */
    static void draw(FeaturePlacer p, float x, float z, float radius, float y0, float y1,
                     byte wall, byte cap, ArcStyle style, double... gates) {
        draw(p, x, z, radius, radius - 1f, y0, y1, wall, cap, style, gates);
    }

    static void drawArc(FeaturePlacer p, float x, float z, float radius, float y0, float y1,
                        byte wall, byte cap, ArcStyle style, double... gates) {
        draw(p, x, z, radius, y0, y1, wall, cap, style, gates);
    }

    /** A ring between {@code inner} and {@code outer} radius. */
    static void draw(FeaturePlacer p, float x, float z, float outer, float inner, float y0, float y1,
                     byte wall, byte cap, ArcStyle style, double... gates) {
        boolean merlons = style == ArcStyle.TOWER || style == ArcStyle.CROWN || style == ArcStyle.WALL_RING
                || style == ArcStyle.CAP || style == ArcStyle.RADIAL;
        int reach = (int) Math.ceil(outer * 2) + 1;
        int cx = World.toCell(x), cz = World.toCell(z);
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                float px = FeaturePlacer.cellCenter(cx + dx) - x, pz = FeaturePlacer.cellCenter(cz + dz) - z;
                float d = (float) Math.hypot(px, pz);
                if (d > outer) continue;
                boolean shell = d >= inner;
                double angle = Math.atan2(pz, px);
                if (shell) {
                    boolean gate = false;
                    for (double g : gates) {
                        // Distance along the ring from the gate's centre line.
                        double off = Math.abs(Math.IEEEremainder(angle - g, Math.PI * 2)) * d;
                        if (off < GATE_WIDTH / 2) gate = true;
                    }
                    // CROWN draws merlons only; the others the whole shell.
                    if (style != ArcStyle.CROWN) {
                        for (int y = World.toCell(y0); y < World.toCell(y1); y++) {
                            boolean open = gate && World.toWorld(y) < y0 + GATE_HEIGHT;
                            p.setBlock(cx + dx, y, cz + dz, open ? 0 : y == World.toCell(y1) - 1 ? cap : wall);
                        }
                    }
                    // Merlons one unit high on every other 1.5-unit stretch of the rim.
                    if (merlons && Math.floorMod((int) Math.floor(angle * d / 1.5), 2) == 0) {
                        p.fillBox(FeaturePlacer.cellCenter(cx + dx) - 0.25f, y1, FeaturePlacer.cellCenter(cz + dz) - 0.25f,
                                FeaturePlacer.cellCenter(cx + dx) + 0.25f, y1 + 1f, FeaturePlacer.cellCenter(cz + dz) + 0.25f, cap);
                    }
                } else if (style == ArcStyle.CAP) {
                    p.setBlock(cx + dx, World.toCell(y1) - 1, cz + dz, cap);
                }
                if (style == ArcStyle.PEAK) {
                    // A cone rising 0.8 per unit towards the centre.
                    float top = y1 + (outer - d) * 0.8f;
                    p.setBlock(cx + dx, World.toCell(top), cz + dz, d < 0.6f ? cap : wall);
                }
            }
        }
    }

    private ArcDrawer() {}
}
