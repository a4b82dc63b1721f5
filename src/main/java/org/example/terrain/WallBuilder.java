/*
 * Carves a tapered hull into the world along an axis. It then adds two end pieces, optionally an
 * upright with a crossbar and wavy accents, and shield props along both sides. carveWall drives
 * the rest: it fills and clears cells in a frame rotated to the axis, calls buildWallFace for each
 * end, calls buildPatternGrid when style is 0 or 1, and calls spawnShields last. Most placements
 * go through the local setBlock, which maps frame coordinates to a cell.
 */
package org.example.terrain;

final class WallBuilder {

    private static final int[] PALETTE = {0xD83A2A, 0xF0C040, 0x2C6AD0, 0xF4ECD8};

    /**
     * maj is the axis angle in radians; the method returns deckY, which is half a unit above
     * floor.
     */
    static float carveWall(FeaturePlacer p, float cx, float cz, double maj,
                           float floor, float len, float thickness,
                           int style, byte bA, byte bB) {
        float dx = (float) Math.cos(maj), dz = (float) Math.sin(maj);
        float nx = -dz, nz = dx;
        float half = len * 0.5f;
        float deckY = floor + 0.5f;
        int reach = (int) Math.ceil((half + 3f) * 2);
        int ox = World.floor(cx), oz = World.floor(cz);
        int yLo = World.floor(floor - 2), yHi = World.floor(floor + 4);
        for (int tx = -reach; tx <= reach; tx++) for (int tz = -reach; tz <= reach; tz++) {
            float wx = FeaturePlacer.cellCenter(ox + tx), wz = FeaturePlacer.cellCenter(oz + tz);
            float along = (wx - cx) * dx + (wz - cz) * dz;
            float side = (wx - cx) * nx + (wz - cz) * nz;
            if (Math.abs(along) > half) continue;
            // u is -1 at one end, 0 at the centre and 1 at the other end.
            float u = along / half;
            // hull narrows towards both ends
            float thick = thickness * 0.5f * (float) Math.pow(Math.max(0f, 1f - u * u), 0.55);
            // Example: thickness 4 at u = 0.6 gives 2·0.64^0.55 ≈ 1.56, so cells more than about
            // 1.56 to the side are skipped; at u = ±1 thick is 0.
            if (Math.abs(side) > thick) continue;
            // The solid band runs from zTop up to zBot. At the centre it spans floor - 1.4 to
            // floor + 1.1, and at the ends floor - 0.2 to floor + 2.4. zBot grows with u⁴, so it
            // stays near floor + 1.1 through the middle and climbs only close to the ends.
            float zTop = floor - 1.4f + 1.2f * u * u;
            float zBot = floor + 1.1f + 1.3f * u * u * u * u;
            // Cells within 0.55 of the side edge form the rim.
            boolean rim = Math.abs(side) > thick - 0.55f;
            for (int ty = yLo; ty <= yHi + 2; ty++) {
                float wy = FeaturePlacer.cellCenter(ty);
                if (wy < zTop || wy > zBot) {
                    // clear the space just above the hull interior
                    if (wy > zBot && wy < zBot + 3f && !rim && p.getBlock(ox + tx, ty, oz + tz) != 0 && wy > floor)
                        p.setBlock(ox + tx, ty, oz + tz, (byte) 0);
                    continue;
                }
                byte fill;
                // Rim cells and the band's lowest half unit get 6 or 30. They get 6 on the band's
                // top half unit and on the lower 0.34 of each 0.9-unit step above zTop, which
                // stripes the shell. Example: wy = zTop + 1.0 gives s0 ≈ 1.11, a fraction of 0.11,
                // so 6.
                if (rim || wy < zTop + 0.5f) {
                    float s0 = (wy - zTop) / 0.9f;
                    boolean road = wy > zBot - 0.5f || s0 - (float) Math.floor(s0) < 0.34f;
                    fill = road ? (byte) 6 : (byte) 30;
                } else {
                    // Interior cells are 30 below deckY and air above it, which hollows the hull
                    // over the deck.
                    fill = wy < deckY ? (byte) 30 : 0;
                }
                p.setBlock(ox + tx, ty, oz + tz, fill);
            }
        }
        // These calls run after carving so they overwrite hull cells. spawnShields goes last
        // because it tests the blocks already placed.
        buildWallFace(p, cx, cz, dx, dz, half, floor, true);
        buildWallFace(p, cx, cz, dx, dz, half, floor, false);
        if (style < 2) buildPatternGrid(p, cx, cz, dx, dz, nx, nz, deckY, thickness, style == 1, bA, bB);
        spawnShields(p, cx, cz, dx, dz, nx, nz, half, thickness, floor);
        return deckY;
    }

    /**
     * finger true builds at the +axis end and false at the -axis end. Both start at floor + 2.4,
     * the band's top at the ends, and rise 0.5 per pass for nine passes, placing two id-6 cells
     * each time.
     */
    private static void buildWallFace(FeaturePlacer p, float cx, float cz,
                                      float dx, float dz, float half, float floor, boolean finger) {
        float sign = finger ? 1f : -1f;
        float nx = -dz, nz = dx;
        float rise = floor + 1.1f + 1.3f, run = half - 0.4f;
        for (int i = 0; i < 9; i++) {
            setBlock(p, cx, cz, dx, dz, sign * run, 0, rise, (byte) 6);
            setBlock(p, cx, cz, dx, dz, sign * run, 0, rise - 0.5f, (byte) 6);
            rise += 0.5f;
            // After nine passes rise is floor + 6.9. run ends at half + 2.15 when finger is true
            // (four steps of 0.2, then five of 0.35) and at half - 0.15 otherwise (five steps out
            // by 0.25, then four back).
            run += !finger ? (i < 5 ? 0.25f : -0.25f) : (i < 4 ? 0.2f : 0.35f);
        }
        if (finger) {
            // The cap sits beyond the last step; the two id-23 cells go half a unit to either side
            // across the axis.
            for (int i = 0; i < 3; i++) setBlock(p, cx, cz, dx, dz, run + 0.5f * i, 0, rise, (byte) 6);
            setBlock(p, cx, cz, dx, dz, run + 0.5f, 0, rise + 0.5f, (byte) 6);
            setBlock(p, cx, cz, dx, dz, run, 0, rise + 1f, (byte) 6);
            setBlock(p, cx, cz, dx, dz, run + 0.25f, 0.5f, rise + 0.25f, (byte) 23);
            setBlock(p, cx, cz, dx, dz, run + 0.25f, -0.5f, rise + 0.25f, (byte) 23);
            setBlock(p, cx, cz, dx, dz, run + 1.25f, 0, rise - 0.5f, (byte) 11);
        } else {
            // Three cells step 0.35 further out and 0.5 lower each time.
            for (int i = 0; i < 3; i++)
                setBlock(p, cx, cz, dx, dz, -(run + 0.4f + 0.35f * i), 0, rise - 0.5f * i, (byte) 6);
        }
    }

    private static void buildPatternGrid(FeaturePlacer p, float cx, float cz,
                                         float dx, float dz, float nx, float nz,
                                         float deckY, float thickness, boolean accents,
                                         byte bA, byte bB) {
        // The upright runs from deckY up to deckY + 9 in 19 half-unit steps; the crossbar sits at
        // deckY + 8.5, half a unit along the axis.
        float yTop = deckY + 9.5f, tail = deckY + 8.5f;
        float reach = thickness * 0.75f + 0.8f;
        for (float y = deckY; y < yTop; y += 0.5f) setBlock(p, cx, cz, dx, dz, 0, 0, y, (byte) 6);
        // The +0.01 keeps a step that lands on reach, up to float rounding, inside the loop.
        for (float s = -reach; s <= reach + 0.01f; s += 0.5f) setBlock(p, cx, cz, dx, dz, 0.5f, s, tail, (byte) 6);
        if (!accents) return;
        for (float s = -reach + 0.25f; s <= reach - 0.2f; s += 0.5f) {
            // Lanes are one unit wide, counted from -reach, and alternate bA and bB. With reach
            // 2.3 the first s, -2.05, falls in lane 0 (bA) and -1.05 falls in lane 1 (bB).
            int lane = (int) Math.floor((s + reach) / 1f);
            float swell = 0.5f + 0.5f * (1f - (s / reach) * (s / reach));
            for (float y = deckY + 3.5f; y < tail; y += 0.5f) {
                // swell is 1 on the axis and 0.5 at the edges. The sine goes 0, 1, 0 between deckY
                // + 3.5 and the crossbar, so accents push furthest along the axis at mid height
                // near the centre.
                float wave = swell * (float) Math.sin((y - deckY - 3.5f) / (tail - deckY - 3.5f) * Math.PI);
                // alternate the two materials lane by lane
                setBlock(p, cx, cz, dx, dz, 0.5f + wave, s, y, (lane % 2 == 0) ? bA : bB);
            }
        }
    }

    private static void spawnShields(FeaturePlacer p, float cx, float cz,
                                     float dx, float dz, float nx, float nz,
                                     float half, float thickness, float floor) {
        World w = p.chunk;
        int k = 0;
        // Steps every 1.15 units over the middle 55% of the length in each direction and handles
        // both sides per step; k counts the steps for the colour choice.
        for (float along = -half * 0.55f; along <= half * 0.55f; along += 1.15f, k++)
            for (int s = -1; s <= 1; s += 2) {
                float u = along / half;
                float thick = thickness * 0.5f * (float) Math.pow(Math.max(0f, 1f - u * u), 0.55f);
                float ox = nx * s, oz = nz * s;
                // Uses the same taper as the carved hull, placed 0.04 outside the side edge.
                float x = cx + dx * along + ox * (thick + 0.04f);
                float z = cz + dz * along + oz * (thick + 0.04f);
                float y = floor + 0.35f;
                // The tested cell lies 0.3 back toward the hull, so a shield is placed only where
                // a coloured tile sits behind it.
                int cxi = World.floor(x - ox * 0.3f), czi = World.floor(z - oz * 0.3f);
                if (TileTypes.hasColors[p.getBlock(cxi, World.floor(y + 0.4f), czi)]) {
                    // The angle comes from atan2 of the side normal. Opposite sides take palette
                    // indices two apart: k = 1 gives 1 on the + side and 3 on the - side.
                    Prop s2 = new Prop(ObjectType.SHIELD, x, y, z,
                            (float) Math.atan2(-ox, oz), 0.95f, PALETTE[(k + (s > 0 ? 0 : 2)) % PALETTE.length]);
                    w.props.add(s2);
                    // Registered at the same cell that was tested.
                    w.registerEntity(s2, cxi, World.floor(y + 0.4f), czi);
                }
            }
    }

    // places a block at (lon, lat) in the wall's rotated frame
    private static void setBlock(FeaturePlacer p, float cx, float cz,
                                 float dx, float dz, float lon, float lat,
                                 float wy, byte v) {
        // lon runs along (dx, dz) and lat along the normal (-dz, dx). Each coordinate is floored
        // on its own, so nearby positions can map to one cell, and the later write wins.
        float nx = -dz, nz = dx;
        p.setBlock(World.floor(cx + dx * lon + nx * lat),
                   World.floor(wy),
                   World.floor(cz + dz * lon + nz * lat), v);
    }

    private WallBuilder() {}
}
