package org.example.terrain;

import java.util.Random;

/**
 * Second-pass furnishing for the specialized buildings. Given an existing house shell, this class
 * dresses the interior according to the building's role:
 *
 * <ul>
 *   <li>{@link BuildingType#LONGHOUSE} &mdash; central hearth, twin beds, tables with benches,
 *       chests, barrels and a tapestry.</li>
 *   <li>{@link BuildingType#SMITHY} &mdash; forge, anvils, a barrel, a crate, weapon racks, a shelf
 *       and a table with a lantern.</li>
 *   <li>{@link BuildingType#TAVERN} &mdash; a bar counter with shelves, barrels and horns, tables
 *       with stools and a hearth.</li>
 *   <li>{@link BuildingType#GOLDEN_HALL} &mdash; a throne beneath two tapestries, braziers, a rug,
 *       tables with benches and chests.</li>
 *   <li>{@link BuildingType#HUT} &mdash; bed, chest, shelf, hearth, stools, rug, table and barrel.</li>
 * </ul>
 *
 * <p>The long walls additionally get tapestries, paintings and shields.</p>
 */
final class BuildingDecorator {
    /** Colours for tapestries and shields. */
    private static final int[] TAPESTRY_COLORS = {
            0xD83A2A, 0x2C6AD0, 0xF0C040, 0x3A9A4A, 0xF4ECD8, 0xE07A2A
    };
    /** Colours for beds and rugs. */
    private static final int[] RUG_COLORS = {
            0xF0E6D4, 0xC89A6A, 0xA8784C, 0xE8D8C0, 0x8A6A4A
    };

    /** The building roles this decorator can furnish. */
    enum BuildingType { LONGHOUSE, SMITHY, TAVERN, GOLDEN_HALL, HUT }

    private final FeaturePlacer level;
    private final World region;
    private final BuildingPlacer.HouseStyle plan;
    private final Random random;

    private BuildingDecorator(FeaturePlacer level, BuildingPlacer.HouseStyle plan) {
        this.level = level;
        this.region = level.chunk;
        this.plan = plan;
        // Deterministic per building (seed + location) so a village always looks the same.
        this.random = new Random(level.seed * 7919L + Float.floatToIntBits(plan.centerX()) * 31L
                + Float.floatToIntBits(plan.centerZ()));
    }

    /** Furnishes the interior of one building shell according to its role. */
    static void decorate(FeaturePlacer level, BuildingPlacer.HouseStyle plan, BuildingType type) {
        // Each call builds a fresh decorator, so the random stream restarts from the same seed
        // every time the same building is decorated.
        BuildingDecorator decorator = new BuildingDecorator(level, plan);
        switch (type) {
            case LONGHOUSE -> decorator.buildLonghouse();
            case SMITHY -> decorator.buildSmithy();
            case TAVERN -> decorator.buildTavern();
            case GOLDEN_HALL -> decorator.buildGoldenHall();
            case HUT -> decorator.buildHut();
        }
    }

    /** Longhouse: central hearth, twin beds at the rear wall, tables with benches, chests and barrels. */
    private void buildLonghouse() {
        float hw = plan.halfWidth();
        float hd = plan.halfDepth();
        decorateWalls(0.34f);
        placeOnWall(ObjectType.TAPESTRY, -hw, 0.0f, 3, plan.floorY() + 0.55f, 1.0f, randomTapestryColor());

        for (int side = -1; side <= 1; side += 2) {
            placeAgainstWall(ObjectType.BED, -hw + 1.05f, side * (hd - 0.55f), 1.0f, 0.0f, 1.0f, randomRugColor());
        }
        placeAgainstWall(ObjectType.HEARTH, 0.0f, 0.0f, 1.0f, 0.0f, 1.0f, 0xFFFFFF);
        for (int side = -1; side <= 1; side += 2) {
            placeAgainstWall(ObjectType.RUG, side * 2.3f, 0.0f, 0.0f, 1.0f, 0.9f, randomRugColor());
        }
        placeTables(-hw + 3.3f, hw - 2.3f, hd * 0.5f, 1.8f, false);

        for (int side = -1; side <= 1; side += 2) {
            placeAgainstWall(ObjectType.CHEST, hw - 0.7f, side * (hd - 0.5f), -1.0f, 0.0f, 1.0f, 0xFFFFFF);
            placeAgainstWall(ObjectType.BARREL, hw - 1.8f, side * (hd - 0.45f), 0.0f, 1.0f, 0.9f, 0xFFFFFF);
        }
    }

    /** Smithy: forge, anvils, quench barrel, ore crate, weapon racks, a shelf and a table with a lantern. */
    private void buildSmithy() {
        float hw = plan.halfWidth();
        float hd = plan.halfDepth();
        decorateWalls(0.2f);
        // The forge result is kept because the hearth at the end of this method is only placed
        // when the forge could not be.
        Prop forge = placeFreestanding(ObjectType.FORGE, -hw, 0.0f, 3, 0.62f, 1.0f, 0xFFFFFF);
        placeAgainstWall(ObjectType.ANVIL, -hw + 2.7f, 0.3f, 0.0f, 1.0f, 1.0f, 0xFFFFFF);
        // The second anvil fits only in wider smithies, when the half-width is above 5.
        if (hw > 5.0f) placeAgainstWall(ObjectType.ANVIL, -hw + 4.6f, -0.5f, 1.0f, 0.3f, 1.0f, 0xFFFFFF);
        placeAgainstWall(ObjectType.BARREL, -hw + 1.3f, hd - 0.6f, 0.0f, 1.0f, 0.9f, 0xFFFFFF);     // quench barrel
        placeAgainstWall(ObjectType.CRATE, -hw + 1.3f, -(hd - 0.6f), 0.0f, 1.0f, 1.0f, 0xFFFFFF);   // ore crate
        placeFreestanding(ObjectType.WEAPON_RACK, -hw + 5.2f, hd, 0, 0.0f, 1.0f, 0xFFFFFF);
        placeFreestanding(ObjectType.SHELF, hw * 0.2f, -hd, 1, 0.0f, 1.0f, 0xFFFFFF);
        placeFreestanding(ObjectType.WEAPON_RACK, hw * 0.55f, -hd, 1, 0.0f, 1.0f, 0xFFFFFF);
        Prop table = placeAgainstWall(ObjectType.TABLE, hw * 0.45f, hd - 0.6f, 0.0f, -1.0f, 0.8f, 0xFFFFFF);
        placeOnTopOf(table, ObjectType.LANTERN, 0.4f, 0.0f);
        placeAgainstWall(ObjectType.CHEST, hw - 0.8f, -(hd - 0.6f), -1.0f, 0.0f, 1.0f, 0xFFFFFF);
        placeAgainstWall(ObjectType.STOOL, -hw + 3.4f, 1.3f, 0.0f, 1.0f, 1.0f, 0xFFFFFF);
        // Fallback hearth when the forge could not be placed.
        if (forge == null) placeAgainstWall(ObjectType.HEARTH, -hw + 1.2f, 0.0f, 1.0f, 0.0f, 0.9f, 0xFFFFFF);
    }

    /** Tavern: a bar counter along the back wall, barrels, horns, tables with stools and a hearth. */
    private void buildTavern() {
        float hw = plan.halfWidth();
        float hd = plan.halfDepth();
        decorateWalls(0.5f);
        // Shelves on the back wall behind the bar.
        placeFreestanding(ObjectType.SHELF, -hw, -0.9f, 3, 0.0f, 1.0f, 0xFFFFFF);
        placeFreestanding(ObjectType.SHELF, -hw, 0.9f, 3, 0.0f, 1.0f, 0xFFFFFF);
        float barX = -hw + 1.7f;
        // The counter runs along local Z from the back-left corner and stops 1.2 short of the +Z
        // wall, leaving a way behind the bar.
        for (float z = -hd + 0.25f; z < hd - 1.2f; z += 0.5f) {
            // Bar counter: two stacked blocks in every free floor cell.
            for (float x = barX - 0.25f; x <= barX + 0.25f; x += 0.5f) {
                int cx = region.cellOf(plan.toWorldX(x, z));
                int cz = region.cellOf(plan.toWorldZ(x, z));
                int cy = region.cellOf(plan.floorY());
                // Only empty cells are filled, so walls and anything already built survive.
                if (region.blockAt(cx, cy, cz) == 0) {
                    level.setBlock(cx, cy, cz, (byte) 30);
                    level.setBlock(cx, cy + 1, cz, (byte) 23);
                }
            }
        }
        // Barrels stand between the back wall and the counter at -hw + 0.55.
        for (int i = 0; i < 3; i++) {
            placeAgainstWall(ObjectType.BARREL, -hw + 0.55f, -hd + 0.6f + i * 0.95f, 0.0f, 1.0f, 0.85f, 0xFFFFFF);
        }
        // Horns must come after the counter: placeWallHanging only places them where block 23 sits
        // just under floor + 1.0, and the loop above is what puts it there.
        for (int i = 0; i < 3; i++) {
            float z = -hd + 0.8f + i * 1.2f;
            if (z > hd - 1.5f) break;
            placeWallHanging(ObjectType.HORNS, barX, z);
        }
        // Tables with stools for the guests.
        placeTables(-hw + 3.6f, hw - 1.8f, hd * 0.48f, 2.4f, true);
        // Main fire hearth at the far end.
        placeAgainstWall(ObjectType.HEARTH, hw - 1.3f, -(hd - 1.1f), 1.0f, 0.0f, 0.8f, 0xFFFFFF);
        placeAgainstWall(ObjectType.RUG, hw - 1.6f, 0.0f, 0.0f, 1.0f, 0.8f, randomRugColor());
    }

    /** Golden hall: throne beneath two tapestries, braziers and a rug, tables with benches and chests. */
    private void buildGoldenHall() {
        float hw = plan.halfWidth();
        float hd = plan.halfDepth();
        decorateWalls(0.25f);
        for (int side = -1; side <= 1; side += 2) {
            // Left tapestry is red and right is blue, fixed rather than random.
            placeOnWall(ObjectType.TAPESTRY, -hw, side * 1.5f, 3, plan.floorY() + 0.6f, 1.0f,
                    side < 0 ? 0xC8302C : 0x2C5AC8);
        }
        // Ruler's seat against the back wall.
        placeAgainstWall(ObjectType.THRONE, -hw + 0.95f, 0.0f, 1.0f, 0.0f, 1.0f, 0xFFFFFF);
        placeAgainstWall(ObjectType.RUG, -hw + 3.2f, 0.0f, 1.0f, 0.0f, 1.3f, 0xD83A2A);
        for (int side = -1; side <= 1; side += 2) {
            placeAgainstWall(ObjectType.BRAZIER, -hw + 2.2f, side * 1.7f, 1.0f, 0.0f, 0.8f, 0xFFFFFF);
        }
        // Tables between the throne area and the far end.
        placeTables(-hw + 4.6f, hw - 2.0f, hd * 0.5f, 1.8f, false);
        for (int side = -1; side <= 1; side += 2) {
            placeAgainstWall(ObjectType.CHEST, hw - 0.8f, side * (hd - 0.55f), -1.0f, 0.0f, 1.0f, 0xFFFFFF);
        }
    }

    /** Hut: bed, chest, shelf, small hearth, stools, rug, a table with horns and a barrel. */
    private void buildHut() {
        float hw = plan.halfWidth();
        float hd = plan.halfDepth();
        decorateWalls(0.5f);
        placeAgainstWall(ObjectType.BED, -hw + 1.05f, hd - 0.6f, 1.0f, 0.0f, 1.0f, randomRugColor());
        placeAgainstWall(ObjectType.CHEST, -hw + 2.5f, hd - 0.55f, 0.0f, -1.0f, 0.9f, 0xFFFFFF);
        placeFreestanding(ObjectType.SHELF, -hw + 1.2f, -hd, 1, 0.0f, 1.0f, 0xFFFFFF);
        placeAgainstWall(ObjectType.HEARTH, 0.4f, -0.5f, 1.0f, 0.0f, 0.8f, 0xFFFFFF);
        placeAgainstWall(ObjectType.STOOL, 1.7f, -0.2f, 0.0f, 1.0f, 1.0f, 0xFFFFFF);
        placeAgainstWall(ObjectType.STOOL, -0.9f, 0.6f, 0.0f, 1.0f, 1.0f, 0xFFFFFF);
        placeAgainstWall(ObjectType.RUG, -1.2f, 0.9f, 1.0f, 0.0f, 0.7f, randomRugColor());
        Prop table = placeAgainstWall(ObjectType.TABLE, hw - 1.6f, -(hd - 0.6f), 0.0f, 1.0f, 0.6f, 0xFFFFFF);
        placeOnTopOf(table, ObjectType.HORNS, 0.0f, 0.0f);
        placeAgainstWall(ObjectType.BARREL, hw - 0.6f, hd - 0.6f, 0.0f, 1.0f, 0.8f, 0xFFFFFF);
    }

    /**
     * Lays out dining: one table plus seating (benches or stools) on each length side,
     * with the occasional horns and lantern on top.
     */
    private void placeTables(float startX, float endX, float offsetZ, float spacing, boolean banquet) {
        int placed = 0;
        // Tables are spaced 2 + spacing/2 apart, e.g. 2.9 for spacing 1.8.
        for (float x = startX; x <= endX; x += 2.0f + spacing * 0.5f) {
            if (Math.abs(x) < 1.9f && !banquet) continue; // keep the centre clear unless banquet seating
            for (int side = -1; side <= 1; side += 2) {
                float z = side * offsetZ;
                // Skips table spots within 2.0 of a footprint; the tighter 1.3 check in
                // placeAgainstWall alone would allow closer tables.
                if (isNearExistingSpot(x, z, 2.0f)) continue;
                Prop table = placeAgainstWall(ObjectType.TABLE, x, z, 0.0f, 1.0f, banquet ? 0.75f : 1.0f, 0xFFFFFF);
                if (table == null) continue;
                placed++;
                // Seating: benches normally, a stool pair per side for banquets.
                for (int seat = -1; seat <= 1; seat += 2) {
                    if (banquet) {
                        placeAgainstWall(ObjectType.STOOL, x - 0.4f, z + seat * 0.6f, 0.0f, 1.0f, 1.0f, 0xFFFFFF);
                        placeAgainstWall(ObjectType.STOOL, x + 0.4f, z + seat * 0.6f, 0.0f, 1.0f, 1.0f, 0xFFFFFF);
                    } else {
                        placeAgainstWall(ObjectType.BENCH, x, z + seat * 0.62f, 0.0f, 1.0f, 1.0f, 0xFFFFFF);
                    }
                }
                if (random.nextFloat() < 0.75f) {
                    placeOnTopOf(table, ObjectType.HORNS, (random.nextFloat() - 0.5f) * 0.8f, 0.0f);
                }
                // A lantern goes on the 1st, 3rd, 5th... table that was actually placed, so
                // skipped spots do not break the pattern.
                if (placed % 2 == 1) placeOnTopOf(table, ObjectType.LANTERN, banquet ? 0.2f : -0.6f, 0.1f);
            }
        }
    }

    /** Tapestry, painting and shield dressing along both long walls, skipping spots already used. */
    private void decorateWalls(float tapestryChance) {
        float hw = plan.halfWidth();
        int step = 0;
        // Walks the long walls every 2.3 units; step counts columns so front and back patterns are
        // offset by one.
        for (float x = -hw + 1.4f; x <= hw - 1.2f; x += 2.3f, step++) {
            for (int wall = 0; wall < 2; wall++) { // 0 = front (+Z), 1 = back (-Z)
                float z = wall == 0 ? plan.halfDepth() : -plan.halfDepth();
                if (isNearExistingSpot(x, z, 1.6f)) continue;
                // The tapestry chance is scaled down, e.g. 0.34 becomes about 10% per spot.
                if (random.nextFloat() < tapestryChance * 0.3f) {
                    placeOnWall(ObjectType.TAPESTRY, x, z, wall, plan.floorY() + 0.5f, 0.85f, randomTapestryColor());
                } else if ((step + wall) % 3 == 1) {
                    placeOnWall(random.nextBoolean() ? ObjectType.PAINTING_SHIP : ObjectType.PAINTING_TREE,
                            x, z, wall, plan.floorY() + 1.55f, 1.0f, 0xFFFFFF);
                } else {
                    placeOnWall(ObjectType.SHIELD, x, z, wall, plan.floorY() + 1.55f, 1.0f, randomTapestryColor());
                }
            }
        }
    }

    private int randomTapestryColor() {
        return TAPESTRY_COLORS[random.nextInt(TAPESTRY_COLORS.length)];
    }

    private int randomRugColor() {
        return RUG_COLORS[random.nextInt(RUG_COLORS.length)];
    }

    /** True when the building-local point is closer than {@code minDistance} to one of the plan's footprints. */
    private boolean isNearExistingSpot(float x, float z, float minDistance) {
        for (float[] spot : plan.footprints()) {
            if (Math.hypot(x - spot[0], z - spot[1]) < minDistance) return true;
        }
        return false;
    }

    private float facingAngle(float localDx, float localDz) {
        // Turns a building-local direction into a yaw, swapping axes for rotated plans. Unrotated,
        // (1, 0) gives 0 and (0, 1) gives -π/2.
        return (float) Math.atan2(-(plan.rotated() ? localDx : localDz), plan.rotated() ? localDz : localDx);
    }

    /**
     * Places a floor prop at a building-local position, facing along (facingX, facingZ), when the
     * cell has solid ground and is free at foot and head level. Returns null otherwise.
     */
    private Prop placeAgainstWall(ObjectType type, float localX, float localZ, float facingX, float facingZ,
                                  float scale, int paletteColor) {
        // Refuses spots within 1.3 of a plan footprint before any world lookup.
        if (isNearExistingSpot(localX, localZ, 1.3f)) return null;
        float x = plan.toWorldX(localX, localZ);
        float z = plan.toWorldZ(localX, localZ);
        float y = plan.floorY();
        int cx = region.cellOf(x);
        int cy = region.cellOf(y);
        int cz = region.cellOf(z);
        // Needs a coloured block directly under the floor cell as support.
        if (!region.inBounds(cx, cy, cz) || !TileTypes.hasColors[region.blockAt(cx, cy - 1, cz)]) return null;
        // Open space at foot and head level.
        if (region.blockAt(cx, cy, cz) != 0 || region.blockAt(cx, cy + 1, cz) != 0) return null;
        Prop prop = region.addProp(type, x, y, z, facingAngle(facingX, facingZ), scale, paletteColor);
        float[] size = FeaturePlacer.featureSize(type);
        // Only types with a positive size are nudged, using their footprint scaled like the prop.
        if (size[0] > 0f) {
            region.nudgeProp(prop, size[0] * scale, size[1] * scale);
        }
        return prop;
    }

    /**
     * Finds the wall behind a building-local position and stands the prop on the floor in front of
     * it, pushed inward by the scaled {@code wallInset} and facing into the room. Returns null when
     * there is no wall or the floor cell is occupied or unsupported.
     */
    private Prop placeFreestanding(ObjectType type, float localX, float localZ, int wall, float wallInset, float scale,
                                   int paletteColor) {
        // Distance from the wall face to the prop, e.g. forge inset 0.62 at scale 1 gives 0.65.
        float reach = wallInset * scale + 0.03f;
        // The wall is probed a quarter unit above the floor, the height of floor-standing props.
        float y = plan.floorY() + 0.25f;
        float[] spot = findWallSpot(localX, localZ, wall, y);
        if (spot == null) return null;
        // These are inward normals, the negation of the outward march direction used in
        // findWallSpot.
        float wnx = wall == 2 ? -1.0f : wall == 3 ? 1.0f : 0.0f;
        float wnz = wall == 0 ? -1.0f : wall == 1 ? 1.0f : 0.0f;
        float inwardX = plan.rotated() ? wnx : wnz;
        float inwardZ = plan.rotated() ? wnz : wnx;
        float x = spot[0] + inwardX * reach;
        float z = spot[1] + inwardZ * reach;
        int cx = region.cellOf(x);
        int cz = region.cellOf(z);
        int cy = region.cellOf(plan.floorY());
        // Only the foot cell and the support below are checked, not the head cell as in
        // placeAgainstWall.
        if (region.blockAt(cx, cy, cz) != 0
                || !TileTypes.hasColors[region.blockAt(cx, cy - 1, cz)]) return null;
        Prop prop = region.addProp(type, x, plan.floorY(), z, facingAngle(wnx, wnz), scale, paletteColor);
        float[] size = FeaturePlacer.featureSize(type);
        if (size[0] > 0f) {
            region.nudgeProp(prop, size[0] * scale, size[1] * scale);
        }
        return prop;
    }

    /** Attaches a face-hugging trinket to a wall at a known local position. */
    private Prop placeOnWall(ObjectType type, float localX, float localZ, int wall, float centerY, float scale,
                             int paletteColor) {
        // The wall is searched 0.4 above the item's centre height.
        float[] spot = findWallSpot(localX, localZ, wall, centerY + 0.4f);
        if (spot == null) return null;
        // Half of the wall width the item needs: 0.65 for tapestries, 0.45 for shields, 0.6
        // otherwise, all scaled.
        float halfSpan = (type == ObjectType.TAPESTRY ? 0.65f : type == ObjectType.SHIELD ? 0.45f : 0.6f) * scale;
        if (!isWallSpaceClear(spot, wall, centerY, centerY + type.height * scale, halfSpan)) return null;
        float wnx = wall == 2 ? -1.0f : wall == 3 ? 1.0f : 0.0f;
        float wnz = wall == 0 ? -1.0f : wall == 1 ? 1.0f : 0.0f;
        float px = plan.rotated() ? wnx : wnz;
        float pz = plan.rotated() ? wnz : wnx;
        // Sits 0.02 in front of the wall face so it does not sit inside the wall.
        Prop prop = new Prop(type, spot[0] + px * 0.02f, centerY, spot[1] + pz * 0.02f,
                facingAngle(wnx, wnz), scale, paletteColor);
        region.props.add(prop);
        // Attached to the wall cell that was hit, not the air cell in front of it.
        region.attachProp(prop, (int) spot[2], region.cellOf(centerY + 0.4f), (int) spot[3]);
        return prop;
    }

    /**
     * Sets a prop one metre above the floor at a building-local position, only where the block
     * just below that height is the bar counter top (block 23).
     */
    private void placeWallHanging(ObjectType type, float localX, float localZ) {
        float x = plan.toWorldX(localX, localZ);
        float z = plan.toWorldZ(localX, localZ);
        float y = plan.floorY() + 1.0f;
        int cx = region.cellOf(x);
        int cz = region.cellOf(z);
        if (region.blockAt(cx, region.cellOf(y - 0.1f), cz) != 23) return;
        region.addProp(type, x, y, z, facingAngle(1.0f, 0.0f), 1.0f, 0xFFFFFF);
    }

    /** Drops a small item onto the top surface of an existing prop (e.g. a tabletop). */
    private void placeOnTopOf(Prop base, ObjectType type, float localX, float localZ) {
        if (base == null) return;
        // Rotates the local offset by the base's yaw and scales it with the base, so offsets
        // follow the tabletop.
        float cos = (float) Math.cos(base.angle);
        float sin = (float) Math.sin(base.angle);
        float s = base.scale;
        float x = base.x + (cos * localX - sin * localZ) * s;
        float z = base.z + (sin * localX + cos * localZ) * s;
        // Top surface is 0.78 × base scale, e.g. a 0.8 table gives 0.624 above its base. Yaw is
        // jittered by up to ±0.4 rad.
        Prop prop = new Prop(type, x, base.y + 0.78f * s, z, base.angle + (random.nextFloat() - 0.5f) * 0.8f,
                1.0f, 0xFFFFFF);
        region.props.add(prop);
        region.attachProp(prop, region.cellOf(base.x), region.cellOf(base.y + 0.1f), region.cellOf(base.z));
    }

    /**
     * Marches from a known local position toward the given wall and returns the face-hugging spot
     * {@code {x, z, wallCellX, wallCellZ}} at the first solid cell, or null when there is no wall there.
     */
    private float[] findWallSpot(float localX, float localZ, int wall, float centerY) {
        // Outward march directions: walls 0/1 are local ±Z and walls 2/3 local ±X.
        float wnx = wall == 2 ? 1.0f : wall == 3 ? -1.0f : 0.0f;
        float wnz = wall == 0 ? 1.0f : wall == 1 ? -1.0f : 0.0f;
        // The march starts on the building's centre line, so it begins inside the room whatever
        // the given coordinate on the normal axis.
        float axisLocalX = wall >= 2 ? 0.0f : localX;
        float axisLocalZ = wall >= 2 ? localZ : 0.0f;
        float dirX = plan.rotated() ? wnx : wnz;
        float dirZ = plan.rotated() ? wnz : wnx;
        float startX = plan.toWorldX(axisLocalX, axisLocalZ);
        float startZ = plan.toWorldZ(axisLocalX, axisLocalZ);
        int cy = region.cellOf(centerY);
        // Searches three units past the nominal half extent to allow for thick or offset walls.
        float wallReach = (wall >= 2 ? plan.halfWidth() : plan.halfDepth()) + 3.0f;
        for (float march = 0.0f; march < wallReach; march += 0.25f) {
            float px = startX + dirX * march;
            float pz = startZ + dirZ * march;
            int cx = region.cellOf(px);
            int cz = region.cellOf(pz);
            if (!region.inBounds(cx, cy, cz)) return null;
            int block = region.blockAt(cx, cy, cz);
            // Block 27 is never accepted as a wall, even though coloured.
            if (block != 0 && TileTypes.hasColors[block] && block != 27) {
                // Snaps to the face of the hit cell (cells are 0.5 wide). Marching +X into cell 10
                // gives 5.0, marching -X gives 5.5. The axis not marched keeps the sampled
                // position.
                float hx = dirX > 0.0f ? cx * 0.5f : dirX < 0.0f ? (cx + 1) * 0.5f : px;
                float hz = dirZ > 0.0f ? cz * 0.5f : dirZ < 0.0f ? (cz + 1) * 0.5f : pz;
                return new float[]{hx, hz, cx, cz};
            }
        }
        return null;
    }

    /**
     * Verifies that the wall behind a spot is solid over the item's whole span
     * ({@code spotHalfSpan} to each side) and height (y0 to y1).
     */
    private boolean isWallSpaceClear(float[] spot, int wall, float y0, float y1, float spotHalfSpan) {
        float spanX = plan.rotated() ? (wall >= 2 ? 0.0f : 1.0f) : (wall >= 2 ? 1.0f : 0.0f);
        float spanZ = 1.0f - spanX;
        float normalX = plan.rotated() ? (wall == 2 ? 1.0f : wall == 3 ? -1.0f : 0.0f) : (wall == 0 ? 1.0f : wall == 1 ? -1.0f : 0.0f);
        float normalZ = plan.rotated() ? (wall == 0 ? 1.0f : wall == 1 ? -1.0f : 0.0f) : (wall == 2 ? 1.0f : wall == 3 ? -1.0f : 0.0f);
        // Samples -halfSpan, 0 and +halfSpan. The 1e-3 slack keeps the last sample despite float
        // rounding.
        for (float lateral = -spotHalfSpan; lateral <= spotHalfSpan + 1e-3f; lateral += spotHalfSpan) {
            for (float y = y0 + 0.1f; y <= y1; y += 0.4f) {
                // Probes 0.25 behind the face, inside the wall cell, every 0.4 in height from y0 +
                // 0.1 up to y1.
                int b = region.blockAt(region.cellOf(spot[0] + spanX * lateral + normalX * 0.25f),
                        region.cellOf(y), region.cellOf(spot[1] + spanZ * lateral + normalZ * 0.25f));
                if (b == 0 || !TileTypes.hasColors[b] || b == 27) return false;
            }
        }
        return true;
    }
}
