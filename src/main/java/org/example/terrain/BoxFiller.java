package org.example.terrain;

/** Square counterparts of {@link ArcDrawer}: the top of a square tower or wall. */
final class BoxFiller {

    enum FillMode {
        /** A cap course on the square's rim with merlons above it. */
        TOWER
    }

    /** Tops the square of half size {@code half} around (x, z) rising from y0 to y1. */
    static void fill(FeaturePlacer p, float x, float z, float half, float y0, float y1, byte wall, byte cap, FillMode mode) {
        // The rim is the outer half unit of the square.
        for (float a = -half; a < half; a += 0.5f) {
            for (int side = 0; side < 4; side++) {
                float px = side < 2 ? x + a : x + (side == 2 ? -half : half - 0.5f);
                float pz = side < 2 ? z + (side == 0 ? -half : half - 0.5f) : z + a;
                p.fillBox(px, y1 - 0.5f, pz, px + 0.5f, y1, pz + 0.5f, cap);
                // Merlons on every other 1.5-unit stretch.
                if (Math.floorMod((int) Math.floor((a + half) / 1.5f), 2) == 0) {
                    p.fillBox(px, y1, pz, px + 0.5f, y1 + 1f, pz + 0.5f, wall);
                }
            }
        }
    }

    private BoxFiller() {}
}
