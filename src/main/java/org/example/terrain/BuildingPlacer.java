package org.example.terrain;

/**
 * Builds the shell of a house (foundation, floor, walls with doors and windows, roof) into the
 * world and returns its plan, which {@link BuildingDecorator} then furnishes.
 *
 * <p>A house is laid out in its own frame: local x runs along its length ({@code halfWidth} each
 * way), local z across it ({@code halfDepth} each way). A rotated plan has local x on world x,
 * an unrotated one on world z.
 */
final class BuildingPlacer {

    /** Wall height from floor to eaves, in world units. */
    private static final float WALL_HEIGHT = 3.0f;

    /**
     * The blocks of a house: foundation, floor, wall, corner post, sill course, roof, ridge and
     * window, and whether the roof is gabled (pitched) or flat.
     */
    record Style(byte foundation, byte floor, byte wall, byte post, byte sill, byte roof,
                 byte ridge, byte window, boolean gabled) {
    }

    static final Style DEFAULT_STYLE = new Style((byte) 17, (byte) 6, (byte) 6, (byte) 17, (byte) 17, (byte) 11, (byte) 23, (byte) 2, true);
    static final Style STYLE_A = new Style((byte) 17, (byte) 6, (byte) 11, (byte) 30, (byte) 17, (byte) 23, (byte) 30, (byte) 2, true);
    static final Style STYLE_B = new Style((byte) 17, (byte) 6, (byte) 6, (byte) 17, (byte) 17, (byte) 3, (byte) 23, (byte) 2, true);
    static final Style LONGHOUSE_STYLE = new Style((byte) 17, (byte) 6, (byte) 6, (byte) 17, (byte) 17, (byte) 3, (byte) 17, (byte) 2, true);
    static final Style SMITHY_STYLE = new Style((byte) 17, (byte) 6, (byte) 11, (byte) 17, (byte) 11, (byte) 11, (byte) 30, (byte) 2, false);
    /** Wall materials of the prefab structures. */
    static final Style WOOD = DEFAULT_STYLE;
    static final Style THATCH = STYLE_B;
    static final Style STONE = new Style((byte) 11, (byte) 11, (byte) 11, (byte) 30, (byte) 11, (byte) 11, (byte) 30, (byte) 2, false);

    /**
     * The plan of a placed house: its centre, floor height, orientation, half extents, the
     * height of its roof top and the local spots (doors) that furniture keeps clear of.
     */
    record HouseStyle(float centerX, float centerZ, float floorY, boolean rotated, float halfWidth,
                      float halfDepth, float roofY, float[][] footprints) {

        /** World x of a local point. */
        float toWorldX(float localX, float localZ) {
            return centerX + (rotated ? localX : localZ);
        }

        /** World z of a local point. */
        float toWorldZ(float localX, float localZ) {
            return centerZ + (rotated ? localZ : localX);
        }

        float worldX(float localX, float localZ) {
            return toWorldX(localX, localZ);
        }

        float worldZ(float localX, float localZ) {
            return toWorldZ(localX, localZ);
        }

        /** The ground the house stands on, half a unit under the floor. */
        float baseY() {
            return floorY - 0.5f;
        }

        /** Height of the roof top over the floor. */
        float roofHeight() {
            return roofY - floorY;
        }
    }

    /**
     * Builds a house centred on (x, z) standing on {@code baseY}: {@code length} long, its half
     * depth {@code halfDepth}, along world x when {@code rotated}.
     */
    static HouseStyle place(FeaturePlacer level, float x, float z, boolean rotated, float length,
                            float halfDepth, Style style, float baseY) {
        float hw = length / 2f, hd = halfDepth;
        float floorY = baseY + 0.5f;
        float eaves = floorY + WALL_HEIGHT;
        float roofY = style.gabled() ? eaves + hd * 0.75f + 0.5f : eaves + 0.5f;
        HouseStyle plan = new HouseStyle(x, z, floorY, rotated, hw, hd, roofY,
                new float[][] {{0f, hd - 0.8f}, {0f, -(hd - 0.8f)}});
        // Half-unit steps visit every cell of the footprint once or twice.
        for (float lx = -hw; lx <= hw; lx += 0.5f) {
            for (float lz = -hd; lz <= hd; lz += 0.5f) {
                float wx = plan.toWorldX(lx, lz), wz = plan.toWorldZ(lx, lz);
                int cx = World.toCell(wx), cz = World.toCell(wz);
                boolean edgeX = Math.abs(lx) > hw - 0.5f, edgeZ = Math.abs(lz) > hd - 0.5f;
                // Foundation down to the ground, then the floor.
                level.fillBelow(wx, wz, baseY, style.foundation());
                level.fillBox(wx - 0.25f, baseY, wz - 0.25f, wx + 0.25f, floorY, wz + 0.25f, style.floor());
                // Roof height over this cell: a gable falls off towards the long walls.
                float top = style.gabled() ? eaves + (hd - Math.abs(lz)) * 0.75f : eaves;
                for (int cy = World.toCell(floorY); cy < World.toCell(top); cy++) {
                    byte block = 0;
                    if (edgeX || edgeZ) {
                        float h = World.toWorld(cy) - floorY;
                        boolean door = edgeZ && Math.abs(lx) < 0.8f && h < 2.2f;
                        boolean window = !door && h > 1.0f && h < 2.0f && !(edgeX && edgeZ)
                                && Math.floorMod(Math.round(lx + lz), 3) == 1;
                        block = door ? 0 : edgeX && edgeZ ? style.post() : window ? style.window()
                                : h < 0.5f ? style.sill() : style.wall();
                    }
                    level.setBlock(cx, cy, cz, block);
                }
                // One roof layer, the ridge row along the middle.
                level.setBlock(cx, World.toCell(top), cz, Math.abs(lz) < 0.5f ? style.ridge() : style.roof());
            }
        }
        return plan;
    }

    static HouseStyle placeHouse(FeaturePlacer level, float x, float z, boolean rotated, float length,
                                 float halfDepth, Style style, float baseY) {
        return place(level, x, z, rotated, length, halfDepth, style, baseY);
    }

    static HouseStyle placeBuilding(FeaturePlacer level, float x, float z, boolean rotated, float length,
                                    float halfDepth, Style style, float baseY) {
        return place(level, x, z, rotated, length, halfDepth, style, baseY);
    }

    /** A house on the surface at (x, z). */
    static HouseStyle planHouse(FeaturePlacer level, float x, float z, boolean rotated, float length,
                                float halfDepth, Style style) {
        return place(level, x, z, rotated, length, halfDepth, style, level.surfaceHeight(x, z));
    }

    private BuildingPlacer() {}
}
