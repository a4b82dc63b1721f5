/*
 * Shapes a world chunk into a village. Terrain columns are raised around a flat rectangular panel,
 * the area near the panel is painted, and a round plaza is laid at the centre. Fifteen slots are
 * then built in turn: each gets a fence and a small plaza, plus the structure chosen for its
 * index. Some slots get furnished yards, and plants are scattered outside the panel. All slot
 * drawing goes through helpers that add the shared originX/originZ fields and a base height of 20.
 * Those fields must be set for a slot before any of its helpers run.
 */
package org.example.terrain;

/**
 * Generates a village: terrain columns, ground paint, a central plaza,
 * fifteen building slots and furnished yards.
 */
final class VillageGenerator3 extends FeaturePlacer {
    /** Clearance kept around the panel rectangle. */
    private static final float MARGIN = 12f;
    /**
     * Panel rectangle bounds in chunk units, fixed at construction; terrain flattening, ground
     * paint and vegetation exclusion are all measured from them.
     */
    private final float minX;
    private final float minZ;
    private final float maxX;
    private final float maxZ;

    // local composition origin
    private float originX;
    private float originZ;

    VillageGenerator3(World chunk) {
        super(chunk);
        minX = SlotLayout.panelX(chunk);
        minZ = SlotLayout.panelY(chunk);
        maxX = minX + SlotLayout.panelWidth(chunk);
        maxZ = minZ + SlotLayout.panelHeight(chunk);
    }

    /**
     * Steps run in a fixed order. Columns come first, so the later ground, plaza and slot passes
     * overwrite the cells they set. Yards and vegetation come last, after every slot structure is
     * in place.
     */
    @Override void generate() {
        // buildColumn fills every cell from a column's top up to this level with block 8, so it
        // must be set before forEachColumn runs.
        chunk.waterLevel = World.toCell(16.5);
        chunk.upperLevel = World.toCell(25.0);
        chunk.viewDistance = 60;
        trunkBlock = 17;
        leafBlock = 23;

        // Terrain columns, then ground paint and the central plaza.
        forEachColumn(this::buildColumn);
        paintGround();
        placeCenterpiece();

        // Each slot's mapped origin is set before its fence, plaza and building are drawn; slots 5
        // to 7 share one builder that takes the index.
        for (int c = 0; c < 15; c++) {
            originX = SlotLayout.mappedSlotX(chunk, c);
            originZ = SlotLayout.mappedSlotY(chunk, c);
            decorateBorder(c);
            paintPlaza(c);
            switch (c) {
                case 0 -> buildLongHouse();
                case 1 -> buildPalisade();
                case 2 -> buildPorch();
                case 3 -> buildHall();
                case 4 -> buildSmithy();
                case 5, 6, 7 -> buildForge(c);
                case 8 -> buildStall();
                case 9 -> buildGazebo();
                case 10 -> paintPlatform();
                case 11 -> buildWoodPile();
                case 12 -> buildWorkshop();
                case 13 -> buildRockPile();
                case 14 -> buildMarket();
                default -> { }
            }
        }
        // Yards use slotX/slotY directly, not the mapped origin, so they don't depend on the last
        // originX/originZ left by the loop.
        for (int c : SlotLayout.SPECIAL_SLOTS) decorateYard(c);
        scatterVegetation();
        setBounds(chunk.scaleX / 2f, chunk.scaleZ / 2f, 128f, 20f);
    }

    // ── base terrain ──────────────────────────────────────────────────────────

    private void buildColumn(int x, int z) {
        float wx = cellCenter(x);
        float wz = cellCenter(z);
        // Distance from the cell centre to the panel rectangle grown by MARGIN on every side; zero
        // inside it. For example, a cell 20 units right of maxX and within the z range gives
        // max(0, 20 - 12) = 8 and 0, so a distance of 8.
        double distanceToPanel = Math.hypot(Math.max(0, Math.max(minX - MARGIN - wx, wx - maxX - MARGIN)),
                Math.max(0, Math.max(minZ - MARGIN - wz, wz - maxZ - MARGIN)));
        // Base height 20 plus a noisy hill term scaled by smoothstep of the panel distance, so the
        // hills build up over the first 22 units away from the panel.
        double gentle = 20 + smoothstep(0, 22, distanceToPanel)
            * (3.5 + 4 * noiseD.sample(wx / 38.0, wz / 38.0, 3) + 2.5 * noiseC.sample(wx / 90.0, wz / 90.0));
        // island is 1 within about 178 units of the chunk centre and 0 beyond 214. The noise term
        // shifts that edge by up to ten times the sample value, so the shore is not a perfect
        // circle.
        double island = 1 - smoothstep(178, 214,
            Math.hypot(wx - chunk.scaleX / 2f, wz - chunk.scaleZ / 2f) + noiseA.sample(wx / 45.0, wz / 45.0) * 10);
        // Blends from height 9.5 where island is 0 to the hill height where it is 1, so land falls
        // off toward the chunk edge.
        double believableHeight = lerp(9.5, gentle, island);
        // Height is doubled and floored into a cell index, then clamped to at least 2 and at most
        // sizeY - 16. For example, a height of 20 gives top cell 40.
        int top = (int) Math.max(2, Math.min(chunk.sizeY - 16, Math.floor(believableHeight * 2.0)));
        // Columns inside the panel rectangle are flattened to just below ground level.
        if (distanceToPanel <= 0) top = World.toCell(20.0) - 1;
        // Converts the top cell back to height by halving; with top 30, (31) * .5 = 15.5 ≤ 17.7,
        // so the column counts as basin. With top 40 it gives 20.5, which does not.
        boolean basin = (top + 1) * .5f <= 17.7f;
        for (int y = 0; y <= top; y++) {
            int depth = top - y;
            // The three lowest cells are always 9. Basin columns use 4 for the five cells below
            // the top and 3 deeper. Other columns put 1 on the surface, 2 for the next four cells
            // and 3 below.
            int block = y < 3 ? 9 : basin ? (depth < 5 ? 4 : 3) : depth == 0 ? 1 : depth < 5 ? 2 : 3;
            chunk.setBlock(x, y, z, (byte) block);
        }
        for (int y = top + 1; y < chunk.waterLevel; y++) chunk.setBlock(x, y, z, (byte) 8);
    }

    /** Paints the ground around the panel area, skipping building slots. */
    private void paintGround() {
        // Covers the panel plus six units on each side, and writes only the cell just under height
        // 20.
        for (int x = World.toCell(minX - 6); x <= World.toCell(maxX + 6); x++)
            for (int z = World.toCell(minZ - 6); z <= World.toCell(maxZ + 6); z++) {
                float wx = cellCenter(x);
                float wz = cellCenter(z);
                if (findBuildingAt(wx, wz) >= 0) continue;
                // Noise below .12 gives block 15, otherwise 14, which breaks the painted ground
                // into patches.
                boolean dirt = noiseAt(x, z, 3) < .12;
                setBlock(x, World.toCell(20.0) - 1, z, dirt ? (byte) 15 : (byte) 14);
            }
    }

    /** Returns the slot containing the given position, or -1 if none does. */
    private int findBuildingAt(float x, float z) {
        // Checks slot indices 0 to 19 in order and returns the first whose 40 by 44 footprint
        // contains the point. The footprint is half-open, so a point on the far x or z edge is
        // outside.
        for (int c = 0; c < 20; c++) {
            float sx = SlotLayout.slotX(chunk, c), sz = SlotLayout.slotY(chunk, c);
            if (x >= sx && x < sx + 40 && z >= sz && z < sz + 44) return c;
        }
        return -1;
    }

    // ── drawing primitives (composition-local coordinates) ───────────────────

    private void placeBox(float x0, float y0, float z0, float x1, float y1, float z1, byte block) {
        // Local y is offset by 20, so local 0 is the flattened panel ground height used
        // throughout.
        fillBox(originX + x0, 20 + y0, originZ + z0, originX + x1, 20 + y1, originZ + z1, block);
    }

    private void placeFlatBox(float x0, float z0, float x1, float z1, byte block) {
        // A half-unit layer sitting just below local ground, from y -.5 to 0.
        placeBox(x0, -.5f, z0, x1, 0, z1, block);
    }

    /** Clears a pit of the given depth and fills its bottom layer with water. */
    private void placeLayeredBox(float x0, float z0, float x1, float z1, float height) {
        // Clears from -height up to 0 first, then fills only the bottom one unit with block 8. For
        // example, a height of 6 leaves five clear units above a one-unit layer.
        placeBox(x0, -height, z0, x1, 0, z1, (byte) 0);
        placeBox(x0, -height, z0, x1, -height + 1, z1, (byte) 8);
    }

    private Prop spawnProp(ObjectType type, float x, float y, float z, float scale, int tint) {
        return spawnFeature(type, originX + x, 20 + y, originZ + z, scale, tint);
    }

    /** Fence perimeter with a gate gap, two banners and a lantern. */
    private void decorateBorder(int c) {
        // Posts every half unit along both z edges. Only the front edge at z .25 leaves a gate gap
        // for x strictly between 14 and 26, and the two banners at 13.2 and 26.8 stand just
        // outside that gap.
        for (float x = 0; x <= 40; x += .5f) {
            placeFencePost(x, .25f, x > 14 && x < 26);
            placeFencePost(x, 43.75f, false);
        }
        for (float z = 0; z <= 44; z += .5f) { placeFencePost(.25f, z, false); placeFencePost(39.75f, z, false); }
        spawnProp(ObjectType.BANNER, 13.2f, 0, .8f, 1.1f, SlotLayout.SLOT_COLORS[c]);
        spawnProp(ObjectType.BANNER, 26.8f, 0, .8f, 1.1f, SlotLayout.SLOT_COLORS[c]);
        spawnProp(ObjectType.LANTERN, 14.5f, 1.5f, .25f, 1.0f, 0xFFFFFF);
    }

    private void placeFencePost(float x, float z, boolean gate) {
        if (gate) return;
        // Sums the rounded doubled coordinates modulo 8, so a tall post comes every four units. On
        // the front edge, round(.5) is 1, so x = 3.5 gives 7 + 1 = 8 and a tall post. Other posts
        // are short rails in block 30.
        boolean tall = Math.floorMod(Math.round(x * 2) + Math.round(z * 2), 8) == 0;
        if (tall) placeBox(x - .25f, 0, z - .25f, x + .25f, 1.5f, z + .25f, (byte) 6);
        else placeBox(x - .25f, .5f, z - .25f, x + .25f, 1f, z + .25f, (byte) 30);
    }

    private void paintPlaza(int c) {
        // The small plaza sits at local (20, 4), just inside the gate gap.
        float cx = originX + 20, cz = originZ + 4;
        for (int x = World.toCell(cx - 3); x <= World.toCell(cx + 3); x++)
            for (int z = World.toCell(cz - 3); z <= World.toCell(cz + 3); z++) {
                float d = distance2D(cellCenter(x), cellCenter(z), cx, cz);
                if (d > 2.2f) continue;
                // Radius 2.2 disc: block 23 beyond 1.75 and inside .6, block 17 between them.
                setBlock(x, World.toCell(20.0) - 1, z, d > 1.75f ? (byte) 23 : d < .6f ? (byte) 23 : (byte) 17);
            }
    }

    // ── centre plaza ─────────────────────────────────────────────────────────

    /** Round central plaza with a pillar, braziers and a ring of banners. */
    private void placeCenterpiece() {
        // Disc of radius 16 around the button position, written at the same ground cell as
        // paintGround, which it overwrites.
        float cx = SlotLayout.buttonX(chunk), cz = SlotLayout.buttonY(chunk);
        for (int x = World.toCell(cx - 17); x <= World.toCell(cx + 17); x++)
            for (int z = World.toCell(cz - 17); z <= World.toCell(cz + 17); z++) {
                float d = distance2D(cellCenter(x), cellCenter(z), cx, cz);
                if (d > 16) continue;
                // Rim beyond 14.5 is 18, a thin 6 to 6.6 ring is 23, and inside the bands are
                // chosen by (int)(d * 1.4) % 5. For example, d = 3 gives 4 and block 17, d = 3.6
                // gives 5 and block 18, and d = .5 gives 0 and block 18.
                int block = d > 14.5f ? 18 : d > 6 && d < 6.6f ? 23 : ((int) (d * 1.4f) % 5 == 0 ? 18 : 17);
                setBlock(x, World.toCell(20.0) - 1, z, (byte) block);
            }
        // A radius 2.6 cylinder of block 16 rises from 20 by ICON_OFFSET[1]. Beside it, a post and
        // crossbar of block 6 are placed from ICON_ANCHOR.
        fillCylinder(cx + SlotLayout.ICON_OFFSET[0], cz + SlotLayout.ICON_OFFSET[2],
                2.6f, 20f, 20f + SlotLayout.ICON_OFFSET[1], (byte) 16);
        fillBox(cx + SlotLayout.ICON_ANCHOR[0] - .25f, 20, cz + SlotLayout.ICON_ANCHOR[2] - .25f,
                cx + SlotLayout.ICON_ANCHOR[0] + .25f, 20 + SlotLayout.ICON_ANCHOR[1] - .5f,
                cz + SlotLayout.ICON_ANCHOR[2] + .25f, (byte) 6);
        fillBox(cx + SlotLayout.ICON_ANCHOR[0] - .75f, 20 + SlotLayout.ICON_ANCHOR[1] - .5f,
                cz + SlotLayout.ICON_ANCHOR[2] - .25f, cx + SlotLayout.ICON_ANCHOR[0] + 1.25f,
                20 + SlotLayout.ICON_ANCHOR[1], cz + SlotLayout.ICON_ANCHOR[2] + .25f, (byte) 6);
        for (int i = 0; i < 4; i++) {
            // Angles start at 45° and step by 90°, putting the four braziers on the diagonals at
            // radius 10.5.
            double a = Math.PI * i / 2 + Math.PI / 4;
            spawnFeature(ObjectType.BRAZIER, cx + (float) Math.cos(a) * 10.5f, 20, cz + (float) Math.sin(a) * 10.5f,
                    1.0f, 0xFFFFFF);
        }
        for (int c = 0; c < 15; c++) {
            // Fifteen banners at 24° steps on radius 15.2, inside the 14.5 to 16 rim, coloured by
            // slot index.
            double a = 2 * Math.PI * c / 15;
            spawnFeature(ObjectType.BANNER, cx + (float) Math.cos(a) * 15.2f, 20, cz + (float) Math.sin(a) * 15.2f,
                    .8f, SlotLayout.SLOT_COLORS[c]);
        }
        spawnFeature(ObjectType.WEAPON_RACK, cx - 6, 20, cz + 6, 1.0f, 0xFFFFFF);
        spawnFeature(ObjectType.CHEST, cx - 7.5f, 20, cz + 4.5f, 1.0f, 0xFFFFFF);
    }

    // ── slot buildings ───────────────────────────────────────────────────────

    private void buildLongHouse() {
        // Two walls at x 10 to 12 and 28 to 30, a low beam between them and a raised band of block
        // 30. A block-17 house at the back has a half-unit cap of 18.
        placeBox(10, 0, 8, 12, 3f, 26, (byte) 17); placeBox(28, 0, 8, 30, 3f, 26, (byte) 17);
        placeBox(12, 0, 11, 28, 1, 11.5f, (byte) 6);
        placeBox(10, 1.5f, 18, 30, 6, 21, (byte) 30);
        placeBox(10, 0, 18, 12, 1.5f, 21, (byte) 17); placeBox(28, 0, 18, 30, 1.5f, 21, (byte) 17);
        placeBox(14, 0, 32, 26, 4.5f, 40, (byte) 17); placeBox(14, 4, 32, 26, 4.5f, 40, (byte) 18);
        placeBox(19, 4.5f, 38, 21, 5, 39, (byte) 23); placeFlatBox(12, 6, 28, 8, (byte) 30);
    }

    private void buildPalisade() {
        // Water pit across most of the slot, with a tall block-30 wall behind it and flat block-18
        // strips along both pit edges.
        placeLayeredBox(1, 12, 39, 26, 6); placeBox(1, 0, 32, 39, 6, 32.5f, (byte) 30);
        placeFlatBox(1, 26, 39, 27, (byte) 18); placeFlatBox(1, 11, 39, 12, (byte) 18);
    }

    private void buildPorch() {
        for (int i = 0; i < 4; i++) {
            // Four posts at x 8, 16, 24 and 32, each topped with a half-unit of block 23.
            float x = 8 + i * 8;
            placeBox(x - .5f, 0, 30, x + .5f, 1.5f, 31, (byte) 17);
            placeBox(x - .5f, 1.5f, 30, x + .5f, 2, 31, (byte) 23);
        }
        placeFlatBox(6, 14, 34, 16, (byte) 30); placeFlatBox(6, 22, 34, 24, (byte) 30);
    }

    private void buildHall() {
        // Each structure here is a block-17 body with a half-unit block-18 layer over its top; the
        // last box pairs 3 with a cap of 1 instead.
        placeBox(7, 0, 6, 8, 5, 34, (byte) 17); placeBox(7, 4.5f, 6, 8, 5, 34, (byte) 18);
        placeLayeredBox(8, 12, 14, 30, 2.5f);
        placeBox(19.5f, 0, 8, 20, 8, 36, (byte) 17); placeBox(24.5f, 0, 8, 25, 8, 36, (byte) 17);
        placeBox(19.5f, 7.5f, 8, 20, 8, 36, (byte) 18); placeBox(24.5f, 7.5f, 8, 25, 8, 36, (byte) 18);
        placeBox(30, 0, 26, 38, 3, 34, (byte) 3); placeBox(30, 2.5f, 26, 38, 3, 34, (byte) 1);
    }

    private void buildSmithy() {
        placeLayeredBox(15, 26, 28, 44, 3);
        placeBox(16, 0, 16, 24, 6, 24, (byte) 17); placeBox(16, 5.5f, 16, 24, 6, 24, (byte) 18);
        placeBox(6, 0, 16, 15, 16, 26, (byte) 17); placeBox(6, 15.5f, 16, 15, 16, 26, (byte) 18);
        placeBox(27, 0, 33, 37, 8, 42, (byte) 17); placeBox(27, 7.5f, 33, 37, 8, 42, (byte) 18);
        // These world-coordinate calls add originX/originZ themselves, unlike the local helpers.
        buildSlope(originX + 20, originZ + 8, 20, originX + 20, originZ + 19, 26, 3f, trunkBlock, true, 1f);
        buildUpdraft(originX + 20, originZ + 21, 38.5f);
        buildRamp(originX + 26, originZ + 29, 39.5f, originX + 20.5f, originZ + 32, (byte) 17);
        buildRamp(originX + 38.5f, originZ + 30, 36, originX + 31.5f, originZ + 36, (byte) 17);
    }

    private void buildForge(int c) {
        placeFlatBox(4, 5, 36, 7.5f, (byte) 30);
        placeBox(2, 0, 41, 38, 5, 42, (byte) 17); placeBox(2, 4.5f, 41, 38, 5, 42, (byte) 18);
        spawnProp(ObjectType.WEAPON_RACK, 3, 0, 9, 1.0f, 0xFFFFFF);
        spawnProp(ObjectType.WEAPON_RACK, 37, 0, 9, 1.0f, 0xFFFFFF);
        spawnProp(ObjectType.BARREL, 36, 0, 12, 1.0f, 0xFFFFFF);
        // Only slot 7 of the three forge slots gets an anvil.
        if (c == 7) spawnProp(ObjectType.ANVIL, 4, 0, 12, 1.0f, 0xFFFFFF);
    }

    private void buildStall() {
        placeFlatBox(8, 12, 32, 22, (byte) 30);
        spawnProp(ObjectType.WEAPON_RACK, 4, 0, 10, 1.0f, 0xFFFFFF);
        spawnProp(ObjectType.SHIELD, 36, 1.2f, 10, 1.0f, 0xD83A2A);
    }

    private void buildGazebo() {
        // Each PANEL_RECTS row supplies centre x, y and z, radius and height to placeSphere, all
        // in slot-local coordinates.
        for (float[] r : SlotLayout.PANEL_RECTS)
            placeSphere(r[0], r[1], r[2], r[3], r[4]);
        // Rounded mound whose top layer uses a different block.
        float r = SlotLayout.SHADOW_OFFSET[2];
        for (int x = World.toCell(originX + SlotLayout.SHADOW_OFFSET[0] - r - 1); x <= World.toCell(originX + SlotLayout.SHADOW_OFFSET[0] + r + 1); x++)
            for (int z = World.toCell(originZ + SlotLayout.SHADOW_OFFSET[1] - r - 1); z <= World.toCell(originZ + SlotLayout.SHADOW_OFFSET[1] + r + 1); z++) {
                float d = distance2D(cellCenter(x), cellCenter(z), originX + SlotLayout.SHADOW_OFFSET[0],
                        originZ + SlotLayout.SHADOW_OFFSET[1]);
                if (d > r) continue;
                // Mound height is 0.6 of the sphere height at each distance. For example, r = 5
                // and d = 3 give sqrt(16) * .6 = 2.4 units. The top cell of each column is 18 and
                // the rest are 3.
                float dy = (float) Math.sqrt(Math.max(0, r * r - d * d)) * .6f;
                for (int y = World.toCell(20.0); y < World.toCell(20 + dy); y++)
                    setBlock(x, y, z, y == World.toCell(20 + dy) - 1 ? (byte) 18 : (byte) 3);
            }
        for (int i = 0; i < 6; i++) {
            // Three barrels from x 5 and three from x 30, 1.6 units apart. Odd indices sit .8
            // further in z, and rotation grows by 1.3 per barrel.
            float x = i < 3 ? 5 + i * 1.6f : 30 + (i - 3) * 1.6f;
            SlotLayout.addBarrel(chunk, originX + x, 20, originZ + 9 + (i % 2) * .8f, i * 1.3f);
        }
    }

    private void placeSphere(float cx, float cy, float cz, float r, float height) {
        // Moves the centre into chunk coordinates; the upper half of the ellipsoid spans .6 ×
        // height and the lower 1.6 × height.
        cx += originX; cy += 20; cz += originZ;
        for (int x = World.toCell(cx - r - 1); x <= World.toCell(cx + r + 1); x++)
            for (int z = World.toCell(cz - r - 1); z <= World.toCell(cz + r + 1); z++)
                for (int y = World.toCell(cy - height * 1.6f); y <= World.toCell(cy + height * .6f); y++) {
                    float dx = (cellCenter(x) - cx) / r, dz = (cellCenter(z) - cz) / r;
                    float dy = cellCenter(y) - cy;
                    float sy = dy > 0 ? dy / (height * .6f) : -dy / (height * 1.6f);
                    // Noise scales the inclusion threshold by up to 12 percent either way, so the
                    // outline is uneven.
                    float distortion = 1 + (float) noiseB.sample(cellCenter(x) / 2, cellCenter(z) / 2) * .12f;
                    if (dx * dx + dz * dz + sy * sy > distortion) continue;
                    float nextY = cellCenter(y + 1) - cy;
                    // Cells above the centre whose next cell up falls outside the shape become
                    // block 1. Other cells are 2 above -.3 × height and 3 below it.
                    boolean hollow = nextY > 0 && (nextY / (height * .6f)) * (nextY / (height * .6f)) + dx * dx + dz * dz > distortion;
                    setBlock(x, y, z, (byte) (hollow ? 1 : dy > -height * .3f ? 2 : 3));
                }
    }

    private void paintPlatform() {
        for (int x = World.toCell(originX + 12); x <= World.toCell(originX + 28); x++)
            for (int z = World.toCell(originZ + 18); z <= World.toCell(originZ + 34); z++) {
                float d = distance2D(cellCenter(x), cellCenter(z), originX + 20, originZ + 26);
                // Writes only the ring between radius 7 and 7.6 around local (20, 26), leaving the
                // inside as painted before.
                if (d > 7.6f || d < 7) continue;
                setBlock(x, World.toCell(20.0) - 1, z, (byte) 23);
            }
    }

    private void buildWoodPile() {
        for (float[] p : SlotLayout.LABEL_POSITIONS) {
            // Each LABEL_POSITIONS entry gives local x and z for a 1.5 unit block-17 base with a
            // smaller block-23 top.
            placeBox(p[0] - .75f, 0, p[1] - .75f, p[0] + .75f, .5f, p[1] + .75f, (byte) 17);
            placeBox(p[0] - .5f, .5f, p[1] - .5f, p[0] + .5f, 1, p[1] + .5f, (byte) 23);
        }
    }

    private void buildWorkshop() {
        for (int x = World.toCell(originX + 12); x <= World.toCell(originX + 28); x++)
            for (int z = World.toCell(originZ + 14); z <= World.toCell(originZ + 32); z++) {
                float d = distance2D(cellCenter(x), cellCenter(z), originX + 20, originZ + 23);
                // Disc of radius 8 around local (20, 23), with a rim of 23 beyond 7.4 and 17
                // inside.
                if (d < 8) setBlock(x, World.toCell(20.0) - 1, z, d > 7.4f ? (byte) 23 : (byte) 17);
            }
        spawnProp(ObjectType.FORGE, 20, 0, 27, 1.2f, 0xFFFFFF);
        spawnProp(ObjectType.ANVIL, 20, 0, 21, 1.1f, 0xFFFFFF);
        spawnProp(ObjectType.WEAPON_RACK, 14, 0, 26, 1, 0xFFFFFF);
        spawnProp(ObjectType.CHEST, 26, 0, 25, 1, 0xFFFFFF);
        spawnProp(ObjectType.BARREL, 27, 0, 28, 1, 0xFFFFFF);
    }

    private void buildRockPile() {
        placeBox(10, 0, 22, 16, 1.5f, 23, (byte) 17); placeBox(24, 0, 28, 30, 1.5f, 29, (byte) 17);
        spawnProp(ObjectType.ROCK, 8, 0, 34, 1.4f, 0xFFFFFF);
        spawnProp(ObjectType.ROCK, 33, 0, 16, 1.2f, 0xFFFFFF);
        spawnProp(ObjectType.ROCK, 30, 0, 38, 1.1f, 0xFFFFFF);
    }

    private void buildMarket() {
        // The first two ANIMATION_TIMES entries are used as the local centre x and z of the
        // market.
        float cx = SlotLayout.ANIMATION_TIMES[0], cz = SlotLayout.ANIMATION_TIMES[1];
        for (int x = World.toCell(originX + cx - 6); x <= World.toCell(originX + cx + 6); x++)
            for (int z = World.toCell(originZ + cz - 6); z <= World.toCell(originZ + cz + 6); z++) {
                float d = distance2D(cellCenter(x), cellCenter(z), originX + cx, originZ + cz);
                // Disc radius 5.2: 23 beyond 4.6, 16 inside 1.6, 18 between.
                if (d < 5.2f) setBlock(x, World.toCell(20.0) - 1, z,
                    d > 4.6f ? (byte) 23 : d < 1.6f ? (byte) 16 : (byte) 18);
            }
        for (int i = 0; i < 10; i++) { // ring of shields
            // Ten shields 36° apart starting at .3 radians on radius 6.2, just outside the disc.
            // Each is rotated by PI/2 - a and colours alternate by parity.
            double a = Math.PI * 2 * i / 10 + .3;
            float x = cx + (float) Math.cos(a) * 6.2f, z = cz + (float) Math.sin(a) * 6.2f;
            chunk.spawnObject(ObjectType.SHIELD, originX + x, 20, originZ + z,
                (float) (Math.PI / 2 - a), 1.1f, i % 2 == 0 ? 0xD83A2A : 0x3A78D8);
        }
        placeFlatBox(14, 11, 26, 20, (byte) 17); placeFlatBox(14, 11, 26, 11.5f, (byte) 23);
        spawnProp(ObjectType.ANVIL, SlotLayout.TOOLTIP_OFFSET[0], 0,
            SlotLayout.TOOLTIP_OFFSET[1], 1.1f, 0xFFFFFF);
        spawnProp(ObjectType.FORGE, 24.5f, 0, 17.5f, 1.0f, 0xFFFFFF);
        spawnProp(ObjectType.BRAZIER, 15, 0, 18.5f, 1.0f, 0xFFFFFF);
        spawnProp(ObjectType.BANNER, 8, 0, 38, 1.0f, SlotLayout.SLOT_COLORS[14]);
        spawnProp(ObjectType.BANNER, 32, 0, 38, 1.0f, SlotLayout.SLOT_COLORS[14]);
        spawnProp(ObjectType.WEAPON_RACK, 4, 0, 26, 1.0f, 0xFFFFFF);
    }

    /** Furnishes a yard with a hearth, tables, props, banners and plants. */
    private void decorateYard(int c) {
        // The yard centre is the middle of the 40×44 footprint, in chunk coordinates from slotX
        // and slotY rather than originX and originZ.
        float cx = SlotLayout.slotX(chunk, c) + 20, cz = SlotLayout.slotY(chunk, c) + 22;
        // Two table rows at seven units either side of the hearth, each with a bench 1.3 units
        // before and after and horns on the table.
        spawnFeature(ObjectType.HEARTH, cx, 20, cz, 1.3f, 0xFFFFFF);
        for (int row = -1; row <= 1; row += 2) {
            float z = cz + row * 7;
            chunk.spawnObject(ObjectType.TABLE, cx, 20, z, 0, 1.2f, 0xFFFFFF);
            chunk.spawnObject(ObjectType.BENCH, cx, 20, z - 1.3f, 0, 1.2f, 0xFFFFFF);
            chunk.spawnObject(ObjectType.BENCH, cx, 20, z + 1.3f, 0, 1.2f, 0xFFFFFF);
            chunk.spawnObject(ObjectType.HORNS, cx - .8f, 20.96f, z, 0, 1.0f, 0xFFFFFF);
        }
        spawnFeature(ObjectType.BARREL, cx + 12, 20, cz - 9, 1.0f, 0xFFFFFF);
        spawnFeature(ObjectType.BARREL, cx + 13.2f, 20, cz - 8.4f, 1.0f, 0xFFFFFF);
        spawnFeature(ObjectType.CRATE, cx - 12.5f, 20, cz + 9, 1.0f, 0xFFFFFF);
        spawnFeature(ObjectType.WEAPON_RACK, cx - 13, 20, cz - 8, 1.0f, 0xFFFFFF);
        int[] colors = { 0xFFD23A, 0x4AC0FF, 0xFF5A4A, 0x7AE05A };
        // Banners at the four corners (±17, ±19); the colour index (c + i) % 4 shifts the palette
        // start by slot.
        for (int i = 0; i < 4; i++) spawnFeature(ObjectType.BANNER, cx + (i % 2 == 0 ? -17 : 17), 20,
            cz + (i < 2 ? -19 : 19), 1.0f, colors[(c + i) % 4]);
        // Scattered plants, keeping the centre of the yard clear.
        for (int i = 0; i < 40; i++) {
            float x = cx + (random.nextFloat() - .5f) * 36, z = cz + (random.nextFloat() - .5f) * 40;
            if (Math.abs(x - cx) < 9 && Math.abs(z - cz) < 11) continue;
            placeFeature(random.nextFloat() < .5f ? ObjectType.FLOWERS : ObjectType.GRASS,
                x, z, .9f, random.nextBoolean() ? 0xFFE060 : 0xFF9AC8);
        }
        placeFeature(ObjectType.TREE_OAK, cx + 15, cz + 4, 1.0f, 0xFFFFFF);
        placeFeature(ObjectType.TREE_OAK, cx - 15, cz - 3, .9f, 0xFFFFFF);
    }

    private void scatterVegetation() {
        int placed = 0;
        // Stops after 2600 tries or 700 placements, whichever comes first. Only non-null results
        // from placeFeature count toward the 700.
        for (int i = 0; i < 2600 && placed < 700; i++) {
            float x = random.nextFloat() * chunk.scaleX, z = random.nextFloat() * chunk.scaleZ;
            // Rejects the panel plus MARGIN + 2 on each side, a 14 unit band.
            if (x > minX - MARGIN - 2 && x < maxX + MARGIN + 2 && z > minZ - MARGIN - 2 && z < maxZ + MARGIN + 2) continue;
            // Only surface block 1 is accepted, the top block buildColumn gives non-basin land;
            // basin and painted cells are skipped.
            if (surfaceBlock(x, z) != 1) continue;
            float roll = random.nextFloat();
            // Roll bands give 12 percent oak, 8 percent pine, 14 percent bush, 28 percent flowers,
            // 28 percent grass and 10 percent rock.
            ObjectType type = roll < .12f ? ObjectType.TREE_OAK : roll < .20f ? ObjectType.TREE_PINE
                : roll < .34f ? ObjectType.BUSH : roll < .62f ? ObjectType.FLOWERS
                : roll < .90f ? ObjectType.GRASS : ObjectType.ROCK;
            int color = type == ObjectType.FLOWERS
                ? new int[] { 0xFFE060, 0xFF7AB0, 0xFFFFFF, 0x9AD0FF }[random.nextInt(4)] : 0xFFFFFF;
            if (placeFeature(type, x, z, .8f + random.nextFloat() * .5f, color) != null) placed++;
        }
        // Extra plants in the margin around the panel rectangle.
        for (int i = 0; i < 260; i++) {
            // Samples the panel grown by MARGIN. Points within two units of the panel are
            // rejected, so only the band two to twelve units outside it can receive plants.
            float x = minX - MARGIN + random.nextFloat() * (SlotLayout.panelWidth(chunk) + MARGIN * 2);
            float z = minZ - MARGIN + random.nextFloat() * (SlotLayout.panelHeight(chunk) + MARGIN * 2);
            if (x > minX - 2 && x < maxX + 2 && z > minZ - 2 && z < maxZ + 2) continue;
            if (surfaceBlock(x, z) == 1) placeFeature(random.nextFloat() < .5f ? ObjectType.GRASS : ObjectType.FLOWERS,
                x, z, .9f, random.nextBoolean() ? 0xFFE060 : 0xFF9AC8);
        }
    }
}
