/*
 * Shapes a stage map: a pass over every column sets ground by its square distance from the map
 * centre, and then fixed features are filled into each Area of LayoutConfig. Feature coordinates
 * are area-local offsets that toX and toY map to world positions through the shared layout.
 * generate runs the ground pass first, then outlines every area, then calls the feature builders
 * in a fixed order. Many boxes overlap earlier ones or fill block 0 into them, so this order
 * decides which fill comes last. groundLevel is the height that every feature starts from.
 */
package org.example.terrain;

import org.example.terrain.LayoutConfig.Area;

final class StageBuilder extends FeaturePlacer {
    private final LayoutConfig layout;
    /**
     * Plateau height in world units: edges, walls and features are measured from here, and the
     * pool, hook pit and fire recess sink below it.
     */
    private final float groundLevel = 20;

    StageBuilder(World world) {
        super(world);
        // Built from the same world; toX and toY pass their offsets straight to it.
        layout = new LayoutConfig(world);
    }

    private float toX(Area area, float x) {
        return layout.areaX(area, x);
    }

    private float toY(Area area, float z) {
        return layout.areaY(area, z);
    }

    @Override
    void generate() {
        chunk.worldHeight = World.toCell(19);
        trunkBlock = 17;
        leafBlock = 23;
        // Highest cell below groundLevel, where each plateau column gets its surface block.
        final int top = World.toCell(groundLevel) - 1;
        // Layered ground up to the rim, a solid band on the rim, a lower sloping floor beyond it.
        forEachColumn((x, z) -> {
            float dx = cellCenter(x) - layout.halfWidth;
            float dz = cellCenter(z) - layout.halfHeight;
            // Chebyshev distance, so the bands are square rings: up to 166 is plateau, up to 168
            // is a rim band, and anything beyond is the outer floor.
            float square = Math.max(Math.abs(dx), Math.abs(dz));
            if (square <= 166) {
                // Plateau column: block 3 up to top-3, two cells of block 2, then block 1 at top.
                fillColumn(x, z, 0, top - 3, (byte) 3);
                fillColumn(x, z, top - 2, top - 1, (byte) 2);
                setBlock(x, top, z, (byte) 1);
            } else if (square <= 168) {
                fillColumn(x, z, 0, top, (byte) 17);
            } else {
                // Outer floor drops 0.06 per unit past distance 168, starting from 13 and clamped
                // at 7. For example, 218 gives 13 - 50*0.06 = 10, and from 268 outward it stays 7.
                int surface = World.toCell(Math.max(7,
                        13f - (square - 166 - 2) * 0.06f));
                fillColumn(x, z, 0, surface - 1, (byte) 3);
                setBlock(x, surface, z, (byte) 4);
                // The space from just above the surface up to the last cell of worldHeight is
                // filled with block 8.
                fillColumn(x, z, surface + 1, chunk.worldHeight - 1, (byte) 8);
            }
        });
        // Outlines every area before its own features are placed.
        for (Area area : Area.values()) buildAreaEdges(area);
        buildWalls();
        buildHook();
        buildGlide();
        buildPool();
        buildSlope();
        buildEnemy();
        buildBoss();
        buildDestruction();
        buildFire();
        setBounds(layout.areaX(Area.EVENTS, 0), layout.areaY(Area.EVENTS, 0), 60, 20);
    }

    private void buildAreaEdges(Area area) {
        // Area extent is ±hx by ±hz around its local origin.
        float minX = toX(area, -area.hx), maxX = toX(area, area.hx);
        float minZ = toY(area, -area.hz), maxZ = toY(area, area.hz);
        // Half-unit slab of block 4 just under groundLevel. The four block 23 strips that follow
        // overwrite a half-unit border on each side.
        fillBox(minX, groundLevel - 0.5f, minZ, maxX, groundLevel, maxZ, (byte) 4);
        fillBox(minX, groundLevel - 0.5f, minZ, maxX, groundLevel, minZ + 0.5f, (byte) 23);
        fillBox(minX, groundLevel - 0.5f, maxZ - 0.5f, maxX, groundLevel, maxZ, (byte) 23);
        fillBox(minX, groundLevel - 0.5f, minZ, minX + 0.5f, groundLevel, maxZ, (byte) 23);
        fillBox(maxX - 0.5f, groundLevel - 0.5f, minZ, maxX, groundLevel, maxZ, (byte) 23);
        // A wall of 0 or less means no walls. Otherwise walls go only along the minZ and minX
        // sides, one unit outside the area, and reach one unit past the far corner so the two
        // sections meet.
        if (area.wall <= 0) return;
        float h = area.wall;
        drawWallSection(minX - 1, minZ - 1, maxX + 1, minZ, h);
        drawWallSection(minX - 1, minZ - 1, minX, maxZ + 1, h);
    }

    private void drawWallSection(float minX, float minZ, float maxX, float maxZ, float h) {
        // Body of block 16 at height h, then block 17 over the lowest unit and block 23 over the
        // top half unit.
        fillBox(minX, groundLevel, minZ, maxX, groundLevel + h, maxZ, (byte) 16);
        fillBox(minX, groundLevel, minZ, maxX, groundLevel + 1, maxZ, (byte) 17);
        fillBox(minX, groundLevel + h - 0.5f, minZ, maxX, groundLevel + h, maxZ, (byte) 23);
    }

    private void buildWalls() {
        Area area = Area.WALLS;
        fillBox(toX(area, -18), groundLevel, toY(area, -13), toX(area, 12), 26, toY(area, -12), (byte) 17);
        fillBox(toX(area, -18), 25.5f, toY(area, -13), toX(area, 12), 26, toY(area, -12), (byte) 23);
        fillBox(toX(area, -12), groundLevel, toY(area, -1), toX(area, 16), 27, toY(area, 0), (byte) 17);
        fillBox(toX(area, -12), groundLevel, toY(area, 4.5f), toX(area, 16), 27, toY(area, 5.5f), (byte) 17);
        fillBox(toX(area, -12), 26.5f, toY(area, -1), toX(area, 16), 27, toY(area, 0), (byte) 23);
        fillBox(toX(area, -12), 26.5f, toY(area, 4.5f), toX(area, 16), 27, toY(area, 5.5f), (byte) 23);
        // Two pins: pin i spans HOOK_OFFSETS[2i] to HOOK_OFFSETS[2i+1] in x and 11 to 17 in z. Its
        // height is PIN_SIZES[i], and it has a half-unit cap of block 15.
        for (int i = 0; i < 2; i++) {
            float h = LayoutConfig.PIN_SIZES[i];
            fillBox(toX(area, LayoutConfig.HOOK_OFFSETS[i * 2]), groundLevel, toY(area, 11),
                    toX(area, LayoutConfig.HOOK_OFFSETS[i * 2 + 1]), groundLevel + h, toY(area, 17), (byte) 14);
            fillBox(toX(area, LayoutConfig.HOOK_OFFSETS[i * 2]), groundLevel + h - 0.5f, toY(area, 11),
                    toX(area, LayoutConfig.HOOK_OFFSETS[i * 2 + 1]), groundLevel + h, toY(area, 17), (byte) 15);
        }
    }

    private void buildHook() {
        Area area = Area.HOOK;
        float minX = toX(area, -area.hx), maxX = toX(area, area.hx);
        // Carves a trench across the full area width from 13 up to groundLevel between z -5 and 5,
        // over a half-unit floor of block 15.
        fillBox(minX, 13, toY(area, -5), maxX, groundLevel, toY(area, 5), (byte) 0);
        fillBox(minX, 12.5f, toY(area, -5), maxX, 13, toY(area, 5), (byte) 15);
        // Half-unit block 17 walls just outside the trench, at -5.5 and 5.5.
        fillBox(minX, 13, toY(area, -5.5f), maxX, groundLevel, toY(area, -5), (byte) 17);
        fillBox(minX, 13, toY(area, 5), maxX, groundLevel, toY(area, 5.5f), (byte) 17);
        // One platform per STEP_OFFSETS entry, each running from z -10 to 0 at height 31.
        for (float x : LayoutConfig.STEP_OFFSETS) {
            buildPlatform(toX(area, x), toY(area, -10), 31,
                    toX(area, x), toY(area, 0), (byte) 17);
        }
        // 5 by 5 tower rising to 33, with a half-unit cap of block 23.
        fillBox(toX(area, 11.5f), groundLevel, toY(area, 11.5f),
                toX(area, 16.5f), 33, toY(area, 16.5f), (byte) 17);
        fillBox(toX(area, 11.5f), 32.5f, toY(area, 11.5f),
                toX(area, 16.5f), 33, toY(area, 16.5f), (byte) 23);
    }

    private void buildGlide() {
        Area area = Area.GLIDE;
        float cx = toX(area, 12), cz = toY(area, -12);
        float r = 3;
        fillBox(cx - r, groundLevel, cz - r, cx + r, 36, cz + r, (byte) 17);
        fillBox(cx - r, 35.5f, cz - r, cx + r, 36, cz + r, (byte) 23);
        // Inset by 0.5, so block 23 stays only as a half-unit rim around a block 16 top.
        fillBox(cx - r + 0.5f, 35.5f, cz - r + 0.5f,
                cx + r - 0.5f, 36, cz + r - 0.5f, (byte) 16);
        buildUpdraft(toX(area, -12), toY(area, 8), 38);
        float px = toX(area, -8), pz = toY(area, -12);
        fillBox(px - 3, groundLevel, pz - 3, px + 3, 26, pz + 3, (byte) 16);
        fillBox(px - 3, 25.5f, pz - 3, px + 3, 26, pz + 3, (byte) 23);
        // Jump stone at local (10, 14), aimed at the top centre of the pillar, height 26.
        placeJumpStone(toX(area, 10), toY(area, 14), px, 26, pz);
    }

    private void buildPool() {
        Area area = Area.POOL;
        // CORNER_OFFSETS is read as minX, minZ, maxX, maxZ.
        float minX = toX(area, LayoutConfig.CORNER_OFFSETS[0]), minZ = toY(area, LayoutConfig.CORNER_OFFSETS[1]);
        float maxX = toX(area, LayoutConfig.CORNER_OFFSETS[2]), maxZ = toY(area, LayoutConfig.CORNER_OFFSETS[3]);
        // Shell half a unit wider than the basin, from 14.5 to groundLevel. Its inside from 15 to
        // groundLevel-0.5 becomes block 8, and the top half unit is cleared to 0.
        fillBox(minX - 0.5f, 14.5f, minZ - 0.5f, maxX + 0.5f, groundLevel, maxZ + 0.5f, (byte) 17);
        fillBox(minX, 15, minZ, maxX, groundLevel - 0.5f, maxZ, (byte) 8);
        fillBox(minX, groundLevel - 0.5f, minZ, maxX, groundLevel, maxZ, (byte) 0);
        // Rim strips go only along the minZ and maxZ edges.
        fillBox(minX - 0.5f, groundLevel - 0.5f, minZ - 0.5f, maxX + 0.5f, groundLevel, minZ, (byte) 23);
        fillBox(minX - 0.5f, groundLevel - 0.5f, maxZ, maxX + 0.5f, groundLevel, maxZ + 0.5f, (byte) 23);
    }

    private void buildSlope() {
        Area area = Area.SLOPE;
        float top = 33;
        float startX = toX(area, -area.hx + 1);
        float topX = toX(area, -44);
        float topEnd = toX(area, 30);
        float minZ = toY(area, -9), maxZ = toY(area, 9);
        // Solid block from startX to topX up to height 33, topped with block 5. The ramp then
        // descends from topX to topEnd.
        fillBox(startX, groundLevel, minZ, topX, top, maxZ, (byte) 17);
        fillBox(startX, top - 0.5f, minZ, topX, top, maxZ, (byte) 5);
        for (int x = World.toCell(topX); x <= World.toCell(topEnd); x++) {
            float t = (cellCenter(x) - topX) / (topEnd - topX);
            // t runs from 0 at topX to 1 at topEnd. Surface = 20 + 13(1-t)(1-0.35t), so t=0 gives
            // 33 (matching the top), t=0.5 gives about 25.36, and t=1 gives 20.
            float driveSurface = groundLevel + 13f * (1 - t) * (1 - t * 0.35f);
            for (int z = World.toCell(minZ); z < World.toCell(maxZ); z++) {
                for (int y = World.toCell(groundLevel); y < World.toCell(driveSurface); y++) {
                    // The top cell of each ramp column is block 5 and the cells below are block
                    // 17.
                    setBlock(x, y, z, y == World.toCell(driveSurface) - 1 ? (byte) 5 : (byte) 17);
                }
                // Where the surface rounds down to ground level the loop places nothing, so the
                // cell under ground becomes block 5 to keep the surface continuous.
                if (World.toCell(driveSurface) <= World.toCell(groundLevel)) {
                    setBlock(x, World.toCell(groundLevel) - 1, z, (byte) 5);
                }
            }
        }
        // Flat half-unit strip of block 5 from the ramp end to one unit before the area edge.
        fillBox(topEnd, groundLevel - 0.5f, minZ, toX(area, area.hx - 1), groundLevel, maxZ, (byte) 5);
    }

    private void buildEnemy() {
        Area area = Area.ENEMY;
        // BUTTON_OFFSETS is read as minX, minZ, maxX, maxZ. The block rises to 24.5 with a
        // half-unit block 23 cap.
        fillBox(toX(area, LayoutConfig.BUTTON_OFFSETS[0]), groundLevel, toY(area, LayoutConfig.BUTTON_OFFSETS[1]),
                toX(area, LayoutConfig.BUTTON_OFFSETS[2]), 24.5f, toY(area, LayoutConfig.BUTTON_OFFSETS[3]), (byte) 16);
        fillBox(toX(area, LayoutConfig.BUTTON_OFFSETS[0]), 24, toY(area, LayoutConfig.BUTTON_OFFSETS[1]),
                toX(area, LayoutConfig.BUTTON_OFFSETS[2]), 24.5f, toY(area, LayoutConfig.BUTTON_OFFSETS[3]), (byte) 23);
    }

    private void buildBoss() {
        Area area = Area.BOSS;
        for (int i = 0; i < 4; i++) {
            // Even i picks x -36 and i below 2 picks z -30, giving pillars at all four (±36, ±30)
            // corners, each 4 by 4 and up to 22.
            float px = i % 2 == 0 ? -36 : 36;
            float pz = i < 2 ? -30 : 30;
            fillBox(toX(area, px - 2), groundLevel, toY(area, pz - 2),
                    toX(area, px + 2), 22, toY(area, pz + 2), (byte) 16);
            fillBox(toX(area, px - 2), 21.5f, toY(area, pz - 2),
                    toX(area, px + 2), 22, toY(area, pz + 2), (byte) 23);
        }
    }

    private void buildDestruction() {
        Area area = Area.DESTRUCTION;
        float tx = toX(area, -14), tz = toY(area, -12);
        // 6 by 6 tower to 38, hollowed 4 by 4 up to 37. The 7 by 7 cap seals the top and overhangs
        // by half a unit.
        fillBox(tx - 3, groundLevel, tz - 3, tx + 3, 38, tz + 3, (byte) 17);
        fillBox(tx - 2, groundLevel, tz - 2, tx + 2, 37, tz + 2, (byte) 0);
        fillBox(tx - 3.5f, 37, tz - 3.5f, tx + 3.5f, 38, tz + 3.5f, (byte) 23);
        // Doorway one unit deep, two wide and three high, through the tower's minX wall.
        fillBox(tx - 3, groundLevel, tz - 1, tx - 2, groundLevel + 3, tz + 1, (byte) 0);
        float wx = toX(area, 12), wz = toY(area, -18);
        // Wall 20 long, 2 thick and 8 high with a 6-wide, 5-high opening. Its top half unit at
        // 27.5 to 28 becomes block 15.
        fillBox(wx - 10, groundLevel, wz - 1, wx + 10, groundLevel + 8, wz + 1, (byte) 11);
        fillBox(wx - 3, groundLevel, wz - 1, wx + 3, groundLevel + 5, wz + 1, (byte) 0);
        fillBox(wx - 10, 27.5f, wz - 1, wx + 10, 28, wz + 1, (byte) 15);
        BuildingPlacer.placeBuilding(this, toX(area, -6), toY(area, 16),
                true, 14, 3.4f, BuildingPlacer.DEFAULT_STYLE, groundLevel);
    }

    private void buildFire() {
        Area area = Area.FIRE;
        float cx = toX(area, 8), cz = toY(area, -6);
        // 10 by 8 box 4 high of block 6, hollowed with a 0.5 inset so walls and roof are half a
        // unit thick.
        fillBox(cx - 5, groundLevel, cz - 4, cx + 5, groundLevel + 4, cz + 4, (byte) 6);
        fillBox(cx - 4.5f, groundLevel, cz - 3.5f, cx + 4.5f, groundLevel + 3.5f, cz + 3.5f, (byte) 0);
        for (int i = 0; i < 4; i++) {
            // 1 by 1 posts on the four corners, each rising to 4.5.
            float ix = i % 2 == 0 ? cx - 5 : cx + 4;
            float iz = i < 2 ? cz - 4 : cz + 3;
            fillBox(ix, groundLevel, iz, ix + 1, groundLevel + 4.5f, iz + 1, (byte) 6);
        }
        // Opening 2 wide and 2.5 high through the maxZ wall.
        fillBox(cx - 1, groundLevel, cz + 3.5f, cx + 1, groundLevel + 2.5f, cz + 4, (byte) 0);
        for (int i = 0; i < 4; i++) {
            // Four roof layers, each one unit higher and 0.5 narrower per side. Layer 0 spans ±5.5
            // by ±4.5 at 24 to 24.5, and layer 3 spans ±4 by ±3 at 27 to 27.5.
            fillBox(cx - 5.5f + i * 0.5f, groundLevel + 4 + i, cz - 4.5f + i * 0.5f,
                    cx + 5.5f - i * 0.5f, groundLevel + 4.5f + i, cz + 4.5f - i * 0.5f, (byte) 32);
        }
        // BUTTON_POSITIONS holds two corners, x then z for each.
        float bx1 = toX(area, LayoutConfig.BUTTON_POSITIONS[0]), bz1 = toY(area, LayoutConfig.BUTTON_POSITIONS[1]);
        float bx2 = toX(area, LayoutConfig.BUTTON_POSITIONS[2]), bz2 = toY(area, LayoutConfig.BUTTON_POSITIONS[3]);
        // Recess below ground: a block 22 shell from groundLevel-2, block 21 inside from -1.5 to
        // -0.5, and the top half unit cleared.
        fillBox(bx1 - 0.5f, groundLevel - 2, bz1 - 0.5f, bx2 + 0.5f, groundLevel, bz2 + 0.5f, (byte) 22);
        fillBox(bx1, groundLevel - 1.5f, bz1, bx2, groundLevel - 0.5f, bz2, (byte) 21);
        fillBox(bx1, groundLevel - 0.5f, bz1, bx2, groundLevel, bz2, (byte) 0);
    }
}
