/*
 * Builds an oval arena map in ordered passes over one block grid. Every column first gets
 * noise-driven hills. buildWalls then overwrites the oval with a flat floor, tiered seating, an
 * outer wall and a ridge, and cuts four arched openings along the axes. buildGate adds the central
 * walkway, trenches, mounds, platforms and paths, and the two scatter passes place props last
 * because they test surfaceBlock. Rings and outer-field filters are located with edgeFactor, and
 * all random choices draw in sequence from the shared random field, so adding or reordering draws
 * changes the whole layout for a given seed.
 */
package org.example.terrain;

/**
 * A wide oval arena: sunken floor, stepped seating ring with a ridge wall,
 * a raised central walkway, and hills and props in the field around it.
 */
final class ArenaMapBuilder extends FeaturePlacer {

    private static final float CENTER = 240f;
    /**
     * Center of the arena on both horizontal axes; every ellipse, ring and axis placement is
     * offset from it.
     */
    private static final float ORIGIN = 240f;
    /** Inner crest ellipse radii. */
    private static final float INNER_RADIUS_X = 58f, INNER_RADIUS_Y = 42f;
    /** Outer slab ellipse radii. */
    private static final float OUTER_RADIUS_X = 100f, OUTER_RADIUS_Y = 84f;
    /** Terrain height the surrounding hills flatten to near the wall. */
    private static final float WALL_BASE = 17f;
    /**
     * Only passed to setBounds, together with the center and the floor height.
     */
    private static final float GATE_RADIUS = 52f;
    private static final float STEP = 5f;
    private static final float BAND_MARGIN = 20f;
    /** Height of the outer wall above the arena floor. */
    private static final float BAND_SPAN = 28f;

    ArenaMapBuilder(World world) { super(world); }

    /** Normalized position between the inner (0) and outer (1) ellipse. */
    private static float edgeFactor(float x, float z) {
        // Uses the polar form of each ellipse, r = ab / sqrt(b²cos²t + a²sin²t), to get the inner
        // and outer radius along the ray through the point, then places the point's distance
        // between them. On the +x axis rInner is 58 and rOuter is 100, so a point 79 out gives (79
        // - 58) / 42 = 0.5. Points inside the inner ellipse give negatives (the center gives about
        // -1.38), and points past the outer one give more than 1.
        float nx = x - ORIGIN, nz = z - ORIGIN;
        double t = Math.atan2(nz, nx);
        double cosT = Math.cos(t), sinT = Math.sin(t);
        double rInner = (INNER_RADIUS_X * INNER_RADIUS_Y)
                / Math.sqrt(INNER_RADIUS_Y * INNER_RADIUS_Y * cosT * cosT
                        + INNER_RADIUS_X * INNER_RADIUS_X * sinT * sinT);
        double rOuter = (OUTER_RADIUS_X * OUTER_RADIUS_Y)
                / Math.sqrt(OUTER_RADIUS_Y * OUTER_RADIUS_Y * cosT * cosT
                        + OUTER_RADIUS_X * OUTER_RADIUS_X * sinT * sinT);
        return (float) ((Math.hypot(nx, nz) - rInner) / (rOuter - rInner));
    }

    @Override
    void generate() {
        // fillTop is also read by paintColumn as the height the map border blends to.
        chunk.floorY = 0;
        chunk.fillTop = 15f;
        trunkBlock = 15;
        leafBlock = 23;

        // Order matters: walls overwrite the painted columns, the gate carves into the finished
        // floor, and the scatter passes read surface blocks, so they must come last.
        forEachColumn(this::paintColumn);
        // Floor height W for every later builder; the floor's top cell is World.toCell(W) - 1.
        float arenaFloor = 17.5f;
        buildWalls(arenaFloor);
        buildGate(arenaFloor);
        scatterDebris();
        scatterFeatures();

        setBounds(ORIGIN, ORIGIN, GATE_RADIUS, arenaFloor);
        // one spawn point on each axis, just outside the crest ring
        for (int k = 0; k < 4; k++) {
            double a = k * Math.PI / 2;
            // These are the same four axes along which buildWalls cuts its openings, so each spawn
            // lands inside a carved passage. For example, k = 0 gives (ORIGIN + 59.5, ORIGIN),
            // where edgeFactor is about 0.036.
            float x = ORIGIN + (float) Math.cos(a) * (INNER_RADIUS_X + 1.5f);
            float z = ORIGIN + (float) Math.sin(a) * (INNER_RADIUS_Y + 1.5f);
            chunk.spawnPoints.add(new float[] { x, arenaFloor, z });
        }
        // eight surface points between the spawn axes, outside the crest
        for (int i = 0; i < 8; i++) {
            // Angles π/8 + iπ/4 fall halfway between the spawn axes, on an ellipse with radii 67
            // and 51.
            double ia = i * Math.PI / 4 + Math.PI / 8;
            addSurfaceMarker(ORIGIN + (float) Math.cos(ia) * (INNER_RADIUS_X + 9f),
                    ORIGIN + (float) Math.sin(ia) * (INNER_RADIUS_Y + 9f));
        }
    }

    /**
     * Computes one terrain height per column and fills the column from v = 0 up to it in layered
     * blocks.
     */
    private void paintColumn(int gx, int gz) {
        float x = cellCenter(gx), z = cellCenter(gz);
        // rolling hills from ridged and layered noise
        double toothNd = Math.abs(Math.sin((x * 0.7 + z * 0.45) / 11.0
                + 3.0 * noiseB.fbm(x / 60.0, z / 60.0, 2)));
        // (1 - |sin|)² is 3.2 where the sine crosses zero and 0 at its peaks, giving narrow ridges
        // along bands that the fbm term bends.
        double toothH = (1 - toothNd) * (1 - toothNd) * 3.2;
        double base = 15.0 + toothH + 7.0 * noiseA.fbm(x / 120.0, z / 120.0, 3);
        base += 0.4 * noiseC.sample(x / 8.0, z / 8.0);
        double td = edgeFactor(x, z);
        // Up to td 1.05 the height is exactly WALL_BASE, blending to full noise by td 1.9, so the
        // ground meets the outer wall at a fixed level.
        base = lerp(WALL_BASE, base, smoothstep(1.05, 1.9, td));
        // Distance to the nearest map border: within 2 units the height is fillTop - 0.5 (14.5),
        // and full terrain returns by 34 units.
        double edge = Math.min(Math.min(x, z), Math.min(sizeX - x, sizeZ - z));
        base = lerp(chunk.fillTop - 0.5, base, smoothstep(2.0, 34.0, edge));
        // Two layers per unit of height, with a minimum of 4; base 17.3 gives topV 34.
        int topV = (int) Math.max(4, Math.floor(base * 2));
        for (int v = 0; v <= topV; v++) {
            int fromTop = topV - v;
            byte blk;
            // For topV 34: v 0-1 get 9, 2-12 get 3, 13-28 get 14, and the top six (29-34) get 4.
            if (v < 2) blk = (byte) 9;
            else if (fromTop < 6) blk = (byte) 4;
            else if (fromTop < 22) blk = (byte) 14;
            else blk = (byte) 3;
            chunk.setBlock(gx, v, gz, blk);
        }
    }

    /**
     * Rewrites each column in a box around the outer ellipse according to its edgeFactor zone,
     * then cuts the openings and places banners and braziers.
     */
    private void buildWalls(float W) {
        // ---- inner wall slab + ridge, straddling the playable oval's edge ----
        int iG0 = World.toCell(ORIGIN - INNER_RADIUS_X - 44), iG1 = World.toCell(ORIGIN + INNER_RADIUS_X + 44);
        int iG2 = World.toCell(ORIGIN - INNER_RADIUS_Y - 44), iG3 = World.toCell(ORIGIN + INNER_RADIUS_Y + 44);
        int wTopG = World.toCell(W) - 1;
        for (int bx = iG0; bx <= iG1; bx++) {
            for (int bz = iG2; bz <= iG3; bz++) {
                float x = cellCenter(bx), z = cellCenter(bz);
                float td = edgeFactor(x, z);
                double ang = Math.atan2(z - ORIGIN, x - ORIGIN);
                if (td > 1) {
                    // (td - 1) * ellipseSpan equals the distance past the outer ellipse along the
                    // ray, so the ridge fills the first 0.6 units outside it.
                    if ((td - 1) * ellipseSpan(ang) <= 0.6f) paintRidge(bx, bz, ang, W);
                    continue;
                }
                if (td < 0) {
                    // Inside the inner ellipse the hills are erased and the column is leveled to
                    // the floor: solid up to wTopG, a cap of 15 for td between -0.05 and 0 and 4
                    // elsewhere, air above.
                    fillColumn(bx, bz, 0, wTopG, (byte) 14);
                    setBlock(bx, wTopG, bz, td > -0.05f ? (byte) 15 : (byte) 4);
                    fillColumn(bx, bz, wTopG + 1, sizeY - 1, (byte) 0);
                    continue;
                }
                int topV;
                byte capBlk;
                // Three rings: a slab 5 above the floor for td < 0.07, tiers rising from 6 to 26
                // up to td 0.86, and the outer wall at BAND_SPAN.
                if (td < 0.07f) { topV = World.toCell(W + 5); capBlk = td < 0.035f ? (byte) 23 : (byte) 15; }
                else if (td < 0.86f) {
                    // Height grows linearly across the tier ring and rounds to half units; td
                    // 0.465 gives 6 + 0.5 * 20 = 16.
                    float h = 6f + (td - 0.07f) / 0.79f * 20f;
                    topV = World.toCell(W + Math.round(h * 2) / 2f);
                    // col is how far the angle sits from the middle of its 30° sector. Below 0.05,
                    // a thin radial seam is capped with 16 and lowered one cell.
                    double col = Math.abs((((ang / (Math.PI / 6)) % 1.0) + 1) % 1 - 0.5);
                    capBlk = col < 0.05 ? (byte) 16 : (byte) 14;
                    if (col < 0.05) topV--;
                } else { topV = World.toCell(W + BAND_SPAN); capBlk = (byte) 16; }
                for (int v = 0; v <= topV; v++) {
                    int cur = getBlock(bx, v, bz);
                    byte use;
                    // Outer-wall columns get 16 on the band layers, and slab and tier columns get
                    // 15 just under the cap. Other cells keep the painted block, except that air
                    // and 4 become 14.
                    if (v == topV) use = capBlk;
                    else if (td >= 0.86f && isInBand(v, W)) use = (byte) 16;
                    else if (v > topV - 2 && td < 0.86f) use = (byte) 15;
                    else use = (cur == 0 || cur == 4) ? (byte) 14 : (byte) cur;
                    setBlock(bx, v, bz, use);
                }
                // Clears hill terrain that rose above the new top.
                for (int v = topV + 1; v < sizeY; v++) setBlock(bx, v, bz, (byte) 0);
                // Runs after the column is finished because it carves into the wall and writes
                // above topV.
                if (td >= 0.86f) paintStripes(bx, bz, td, ang, W, topV);
            }
        }

        // ---- four arched openings through the wall, one per axis, each
        //      flanked by statues and braziers ----
        for (int k = 0; k < 4; k++) {
            double a = k * Math.PI / 2;
            float dd = (float) Math.cos(a), dz = (float) Math.sin(a);
            // Marches out from the center in 0.4 steps, skipping points well inside the floor and
            // stopping 0.15 past the outer ellipse, so the cut runs through the slab, the tiers
            // and the wall.
            for (float t = 0; t < 120f; t += 0.4f) {
                float cx = ORIGIN + dd * t, cz = ORIGIN + dz * t;
                float td = edgeFactor(cx, cz);
                if (td < -0.08f) continue;
                if (td > 1.15f) break;
                // arched cross-section: tallest in the middle, jambs at the sides
                float half = 3.6f;
                for (float s = -half; s <= half; s += 0.4f) {
                    // (-dz, dd) is perpendicular to the axis, so s sweeps a 7.2-wide
                    // cross-section.
                    float tx = cx - dz * s, tz = cz + dd * s;
                    boolean jamb = Math.abs(s) > 3.2f;
                    float frac = 1 - (s / half) * (s / half);
                    // sqrt(1 - (s/half)²) gives a half-ellipse arch, clear to 5 at the sides and
                    // 7.4 in the middle. Jamb cells beyond |s| 3.2 stay solid above 4.5, and a 15
                    // lintel caps each slice.
                    float shape = (float) Math.sqrt(Math.max(0, frac));
                    int tbx = World.toCell(tx), tbz = World.toCell(tz);
                    // Re-floors the passage on the floor's top cell, keeping it level with the
                    // arena.
                    setBlock(tbx, World.toCell(W) - 1, tbz, (byte) 15);
                    for (int v = World.toCell(W); v < World.toCell(W + 5.0f + 2.4f * shape); v++) {
                        byte blk = jamb && v > World.toCell(W + 4.5f) ? (byte) 15 : (byte) 0;
                        setBlock(tbx, v, tbz, blk);
                    }
                    setBlock(tbx, World.toCell(W + 5.0f + 2.4f * shape), tbz, (byte) 15);
                }
            }
            // With dd and dz near ±1 and 0, the radius is 56.5 on the x axis and 40.5 on the z
            // axis, just inside the inner ellipse at the opening's mouth.
            float slitX = ORIGIN + dd * (INNER_RADIUS_X * Math.abs(dd) + INNER_RADIUS_Y * Math.abs(dz) - 1.5f);
            float slitZ = ORIGIN + dz * (INNER_RADIUS_X * Math.abs(dd) + INNER_RADIUS_Y * Math.abs(dz) - 1.5f);
            // statues and torch brackets framing the opening
            for (int side = -1; side <= 1; side += 2) {
                // Statues stand 5.8 to each side and 1.5 toward the center; braziers stand 4.2 to
                // the side and 3 toward the center.
                float jx = slitX - dz * 5.8f * side + dd * -1.5f;
                float jz = slitZ + dd * 5.8f * side + dz * -1.5f;
                spawnFeature(ObjectType.STATUE, jx, W, jz, 0.9f, 0xFFF0D8);
                float bx = slitX - dz * 4.2f * side - dd * 3;
                float bz = slitZ + dd * 4.2f * side - dz * 3;
                spawnFeature(ObjectType.BRAZIER, bx, W, bz, 1.0f, 0xFFFFFF);
            }
        }

        // ---- banners around the outer slab, alternating colours ----
        for (int k = 0; k < 44; k++) {
            // 44 evenly spaced angles offset by 0.05 rad, placed 1.5 inside the outer radii; even
            // and odd k alternate colours.
            double a = k * Math.PI * 2 / 44 + 0.05;
            float x = ORIGIN + (float) Math.cos(a) * (OUTER_RADIUS_X - 1.5f);
            float z = ORIGIN + (float) Math.sin(a) * (OUTER_RADIUS_Y - 1.5f);
            placeFeature(ObjectType.BANNER, x, z, 1.2f, k % 2 == 0 ? 0xC02828 : 0xF4EFE6);
        }

        // ---- perimeter firepits, skipped near the openings ----
        for (int k = 0; k < 24; k++) {
            double a = k * Math.PI * 2 / 24;
            float x = ORIGIN + (float) Math.cos(a) * (INNER_RADIUS_X + 1.4f);
            float z = ORIGIN + (float) Math.sin(a) * (INNER_RADIUS_Y + 1.4f);
            // sin(2a) is zero on the axes, so k = 0, 6, 12 and 18 are skipped, which keeps the
            // openings clear and leaves 20 braziers.
            if (Math.abs(Math.sin(a * 2)) < 0.12) continue;
            placeFeature(ObjectType.BRAZIER, x, z, 0.8f, 0xFFFFFF);
        }
    }

    /**
     * Outer minus inner polar radius at the angle, using the same radii as edgeFactor: 42 on both
     * axes and about 42.9 at 45°.
     */
    private static float ellipseSpan(double ang) {
        double cosA = Math.cos(ang), sinA = Math.sin(ang);
        return (float) ((OUTER_RADIUS_X * OUTER_RADIUS_Y) / Math.sqrt(
                OUTER_RADIUS_Y * OUTER_RADIUS_Y * cosA * cosA
                        + OUTER_RADIUS_X * OUTER_RADIUS_X * sinA * sinA)
                - (INNER_RADIUS_X * INNER_RADIUS_Y) / Math.sqrt(
                INNER_RADIUS_Y * INNER_RADIUS_Y * cosA * cosA
                        + INNER_RADIUS_X * INNER_RADIUS_X * sinA * sinA));
    }

    /**
     * True only for the layer just below W + 1, 8.5, 16 or 23.5; both the wall and the ridge paint
     * these rows with 16.
     */
    private static boolean isInBand(int v, float W) {
        for (int n = 0; n < 4; n++) {
            if (v == World.toCell(W + 1f + n * 7.5f) - 1) return true;
        }
        return false;
    }

    /**
     * Fills the band just outside the outer ellipse from the floor up to W + BAND_SPAN, writing
     * only non-air blocks so terrain in the gaps stays.
     */
    private void paintRidge(int bx, int bz, double ang, float W) {
        // 20 ridge columns per turn
        double frac = ((ang / (2 * Math.PI) * 125.66370614359172) % 1.0 + 1) % 1;
        double ridgeT = (frac - 1.5 / 20) + 0.5;
        // Shifting by 0.425 and measuring from 0.5 flags frac within about -0.025..0.175 (mod 1),
        // a fifth of each period, as a post column.
        double col = Math.abs(Math.floorMod((long) Math.floor(ridgeT * 1000), 1000L) / 1000.0 - 0.5);
        boolean cyber = col < 0.10;
        int topV = World.toCell(W + BAND_SPAN);
        for (int v = World.toCell(W); v <= topV; v++) {
            float vis = (v - World.toCell(W)) / 2f;
            byte blk = 0;
            // Band rows and the top get 16, the lowest two cells get 15 as a base, and post
            // columns get 15 while vis is below 23.
            if (isInBand(v, W) || v == topV) blk = (byte) 16;
            else if (vis < 1.0) blk = (byte) 15;
            else if (cyber && vis < 23.0) blk = (byte) 15;
            if (blk != 0) setBlock(bx, v, bz, blk);
        }
    }

    /**
     * Cuts windows and adds merlons on the outer-wall columns, using the same 20·ang fraction as
     * paintRidge.
     */
    private void paintStripes(int bx, int bz, float td, double ang, float W, int topV) {
        double stripeT = ((ang / (2 * Math.PI) * 125.66370614359172) % 1.0 + 1) % 1;
        // Fractions from 0.30 to 0.85 form window runs; the rest stay solid.
        boolean dark = stripeT < 0.30 || stripeT > 0.85;
        for (int n = 0; n < 3; n++) {
            float bandVis = 1f + n * 7.5f;
            if (!dark) {
                // rt maps the run to -1..1, so gap is 1.6 at 0.575 and 0 at the ends, rounding the
                // window tops. Each of the three windows starts at W + 1, 8.5 or 16 and is 4.2 +
                // gap tall, and is cut only where td > 0.93.
                double rt = (stripeT - 0.575) / 0.275;
                float gap = 1.6f * (float) Math.sqrt(Math.max(0, 1 - rt * rt));
                if (td > 0.93f) {
                    for (int v = World.toCell(W + bandVis); v < World.toCell(W + bandVis + 4.2f + gap); v++) setBlock(bx, v, bz, (byte) 0);
                }
            }
        }
        // Even tenths of the fraction (0-0.1, 0.2-0.3, ...) add two 15 cells above the top near
        // the outer face.
        if ((int) (stripeT * 10) % 2 == 0 && td > 0.95f) {
            setBlock(bx, topV + 1, bz, (byte) 15);
            setBlock(bx, topV + 2, bz, (byte) 15);
        }
    }

    /**
     * Expects buildWalls to have already leveled the inner ellipse to W, since the trenches and
     * walkway are measured from that floor.
     */
    private void buildGate(float W) {
        float canyon = 4.5f;
        // Walkway 48 long on x and 7 wide on z: solid 15 from W - 1 to W + 4, topped by a
        // half-unit layer of 16 ending at W + canyon.
        fillBox(ORIGIN - 24, W - 1, ORIGIN - 3.5f, ORIGIN + 24, W + canyon - 0.5f, ORIGIN + 3.5f, (byte) 15);
        fillBox(ORIGIN - 24, W + canyon - 0.5f, ORIGIN - 3.5f, ORIGIN + 24, W + canyon, ORIGIN + 3.5f, (byte) 16);

        // Ramp ribs along the gate axis
        for (int i = -1; i <= 1; i += 2) {
            // Each ramp runs from a walkway end (x ±24, height W + 4.5) down to the floor at x
            // ±36, 7 wide.
            buildSlope(ORIGIN + 24 * i, ORIGIN, W + canyon, ORIGIN + 36 * i, ORIGIN, W, 7.0f, (byte) 15, true, 0f);
        }

        // ---- pedestals on the central walkway ----
        buildPedestal(ORIGIN, ORIGIN, W + canyon, 10.0f);
        // Side pedestals, 6 tall, stand 16 along x on each side of the 10-tall center one.
        for (int i = -1; i <= 1; i += 2) {
            float dz = ORIGIN + 16 * i;
            buildPedestal(dz, ORIGIN, W + canyon, 6.0f);
        }

        // Sunken trenches on either side of the walkway.
        for (int side = -1; side <= 1; side += 2) {
            float zc = ORIGIN + 21 * side;
            for (int x = World.toCell(ORIGIN - 22); x <= World.toCell(ORIGIN + 22); x++)
                for (int z = World.toCell(zc - 4.5f); z <= World.toCell(zc + 4.5f); z++) {
                    float dx = Math.abs(cellCenter(x) - ORIGIN), dz = Math.abs(cellCenter(z) - zc);
                    // drop is 3.5 while dx is 14 or less and tapers to 0 at dx 22; dx 18 gives w =
                    // 0.5 and drop 1.75.
                    float w = 1 - (float) smoothstep(14, 22, dx);
                    float drop = 3.5f * w;
                    // The outer 0.6 on each side (dz > 3.9) is filled with 15 down to just above
                    // surfV, forming a rim. The inside is cleared and floored with 4 where drop >
                    // 3, and with 15 on the sloped ends.
                    boolean canyonStrip = dz > 3.9f;
                    int surfV = World.toCell(W - drop) - 1;
                    for (int v = World.toCell(W) - 1; v > surfV; v--) setBlock(x, v, z, canyonStrip ? (byte) 15 : (byte) 0);
                    if (!canyonStrip) setBlock(x, surfV, z, drop > 3.0f ? (byte) 4 : (byte) 15);
                }
            buildUpdraft(ORIGIN, zc, W + 16.0f);
            // The pickup sits on the trench floor at W - 3.5, eight units off center along x.
            buildPickup(ORIGIN + 8 * side, W - 3.5f, zc, side > 0);
        }

        // ---- corner mounds with a statue or pickup, each with a jump stone ----
        for (int side = 0; side < 4; side++) {
            // Sides 0..3 give signs (+,+), (-,+), (+,-), (-,-); sides 0 and 3 get pickups, 1 and 2
            // get statues.
            float sx = (side % 2 == 0) ? 1f : -1f;
            float sz = (side < 2) ? 1f : -1f;
            float tpx = ORIGIN + 31 * sx, tpz = ORIGIN + 19 * sz;
            buildMound(tpx, tpz, 3.5f, W + 4.5f, 8f, (byte) 15, (byte) 23, true);
            if (side == 0 || side == 3) {
                buildPickup(tpx, W + 4.5f, tpz, side == 0);
            } else {
                spawnFeature(ObjectType.STATUE, tpx, W + 4.5f, tpz, 1f, 0xFFF0D8);
            }
            float jx = ORIGIN + 17 * sx, jz = ORIGIN + 10 * sz;
            float len = distance2D(jx, jz, tpx, tpz);
            // The stone's target is 2 units short of the mound center, stepping along the unit
            // vector toward the stone; len is about 16.6, so the division is safe from zero.
            placeJumpStone(jx, jz, tpx + (jx - tpx) / len * 2f, W + 4.5f, tpz + (jz - tpz) / len * 2f);
        }

        // ---- eight raised platforms around the crest, and trees inside it ----
        for (int side = 0; side < 8; side++) {
            double ang = side * Math.PI / 4 + Math.PI / 8;
            float cosA = (float) Math.cos(ang), sinA = (float) Math.sin(ang);
            float pcx = ORIGIN + cosA * (INNER_RADIUS_X + 2.2f);
            float pcz = ORIGIN + sinA * (INNER_RADIUS_Y + 2.2f);
            // Platforms start 2.2 past the inner radii at W + 18 and run toward the point (53
            // cosA, 37 sinA) from the center.
            float h = W + 5f;
            buildPlatform(pcx, pcz, h + 13f, ORIGIN + cosA * 53f, ORIGIN + sinA * 37f, (byte) 6);
        }
        for (int side = 0; side < 8; side++) {
            double ang = side * Math.PI / 4 + Math.PI / 8;
            float tbx = ORIGIN + (float) Math.cos(ang) * INNER_RADIUS_X * 0.84f;
            float tbz = ORIGIN + (float) Math.sin(ang) * INNER_RADIUS_Y * 0.84f;
            // Trees sit at 0.84 of the inner radii, 5 to 8 tall; the last flag is true about 60%
            // of the time.
            buildTree(tbx, tbz, W, 5.0f + random.nextFloat() * 3.0f, 0.8f, (byte) 16, (byte) 15, random.nextFloat() < 0.6f);
        }

        // ---- short paths across the arena floor ----
        for (int side = -1; side <= 1; side += 2) {
            // Two paths cross the floor at z ±11 from x -7 to 7, and at x ±46 two short segments
            // flank z 0, leaving a 6-wide gap on the axis.
            buildPath(ORIGIN - 7, ORIGIN + 11 * side, ORIGIN + 7, ORIGIN + 11 * side, W, 1.6f, 1.0f, (byte) 15, 0.35f);
            buildPath(ORIGIN + 46 * side, ORIGIN - 8, ORIGIN + 46 * side, ORIGIN - 3, W, 1.6f, 1.0f, (byte) 15, 0.35f);
            buildPath(ORIGIN + 46 * side, ORIGIN + 3, ORIGIN + 46 * side, ORIGIN + 8, W, 1.6f, 1.0f, (byte) 15, 0.35f);
        }

        // ---- pickups on the walkway ----
        buildPickup(ORIGIN + 12, W + canyon, ORIGIN, false);
        buildPickup(ORIGIN - 12, W + canyon, ORIGIN, true);
    }

    /**
     * A 2x2 column of 15 from surfaceY to surfaceY + height, capped by a 1x1, one-unit block of
     * 23.
     */
    private void buildPedestal(float px, float pz, float surfaceY, float height) {
        fillBox(px - 1, surfaceY, pz - 1, px + 1, surfaceY + height, pz + 1, (byte) 15);
        fillBox(px - 0.5f, surfaceY + height, pz - 0.5f, px + 0.5f, surfaceY + height + 1f, pz + 0.5f, (byte) 23);
    }

    private void scatterDebris() {
        // Rejected attempts are simply lost, so at most 60 props appear.
        for (int attempt = 0; attempt < 60; attempt++) {
            float[] p = randomPointInDisc(ORIGIN, ORIGIN, INNER_RADIUS_X);
            float scale = edgeFactor(p[0], p[1]);
            // The disc radius (58) is wider than the floor on z, so td > -0.1 rejects points near
            // or past the inner edge; the block-4 test keeps props off cells that later builders
            // covered.
            if (scale > -0.1f || isNearAnchor(p[0], p[1], 3) || surfaceBlock(p[0], p[1]) != 4) continue;
            float r = random.nextFloat();
            // Shares: 30% skulls, 20% crate, 15% barrel, 15% column, 20% small rock.
            if (r < 0.30f) placeFeature(ObjectType.SKULLS, p[0], p[1], 1.0f, 0xFFFFFF);
            else if (r < 0.50f) placeFeature(ObjectType.CRATE, p[0], p[1], 1.0f, 0xFFFFFF);
            else if (r < 0.65f) placeFeature(ObjectType.BARREL, p[0], p[1], 1.0f, 0xFFFFFF);
            else if (r < 0.80f) placeFeature(ObjectType.COLUMN, p[0], p[1], 0.6f, 0xFFF4E0);
            else placeFeature(ObjectType.ROCK_SMALL, p[0], p[1], 1.2f, 0xF0D8B0);
        }
    }

    // ---- environment outside the arena: stepped mounds, scattered
    //      clusters, one palm-ringed patch and loose props ----
    private void scatterFeatures() {
        // 1. three stepped mounds out in the field
        for (int c = 0; c < 3; c++) {
            // Three mounds in any direction, 165 to 200 from the center and 14 to 22 tall.
            double ha = random.nextDouble() * Math.PI * 2;
            float dist = 165f + random.nextFloat() * 35;
            float hx = ORIGIN + (float) Math.cos(ha) * dist, hz = ORIGIN + (float) Math.sin(ha) * dist;
            float h = 14f + random.nextFloat() * 8f;
            placeSupportBlock(hx, hz, h);
        }

        // 2. clusters and short walls outside the arena
        int treeClusters = 27;
        for (int c = 0; c < treeClusters; c++) {
            float cx = 20 + random.nextFloat() * (sizeX - 40), cz = 20 + random.nextFloat() * (sizeZ - 40);
            // Candidates stay 20 from the border and beyond td 1.3. Half become trees sunk 1.5
            // below the surface, and half become short walls 4 to 10 long, aimed within a
            // half-turn.
            if (edgeFactor(cx, cz) < 1.3f) continue;
            float surfY = surfaceHeight(cx, cz);
            if (random.nextBoolean()) {
                buildTree(cx, cz, surfY - 1.5f, 3f + random.nextFloat() * 5f, 0.8f, (byte) 15, (byte) 14, true);
            } else {
                double dir = random.nextDouble() * Math.PI;
                float rem = 4f + random.nextFloat() * 6f;
                buildPath(cx, cz, cx + (float) Math.cos(dir) * rem, cz + (float) Math.sin(dir) * rem, surfY - 1.0f, 3.0f, 1.0f, (byte) 15, 0.7f);
            }
        }

        // 3. one flattened round patch far out, ringed with palms
        {
            float iCx = 390, iCz = 130, iW = 9;
            float iSurf = surfaceHeight(iCx, iCz);
            for (int gx = World.toCell(iCx - iW); gx <= World.toCell(iCx + iW); gx++)
                for (int gz = World.toCell(iCz - iW); gz <= World.toCell(iCz + iW); gz++) {
                    float dist = distance2D(cellCenter(gx), cellCenter(gz), iCx, iCz);
                    if (dist > 8.5f) continue;
                    // Every cell uses the center's height, so the disc is level. The bottom three
                    // layers become 8 within 7 units and 4 in the outer ring, and everything above
                    // is air.
                    int surf = World.toCell(iSurf) - 1;
                    for (int v = surf - 2; v < sizeY; v++)
                        setBlock(gx, v, gz, v <= surf ? dist > 7.0f ? (byte) 4 : (byte) 8 : (byte) 0);
                }
            for (int p = 0; p < 9; p++) {
                double pa = random.nextDouble() * 2 * Math.PI;
                // x and z draw separate random radii, so palms land in a band 9.5 to 12.5 out
                // rather than on one circle.
                placeFeature(ObjectType.TREE_PALM, iCx + (float) Math.cos(pa) * (iW + 0.5f + random.nextFloat() * 3.0f),
                        iCz + (float) Math.sin(pa) * (iW + 0.5f + random.nextFloat() * 3.0f), 0.8f + random.nextFloat() * 0.4f, 0xFFFFFF);
            }
        }

        // 4. loose props scattered over the grass outside the arena
        int density = 20_000;
        // 20,000 tries over the map minus a 4-unit border, kept only beyond td 1.08 on block-4
        // surfaces. Kept tries split into 4% cactus, 2% dead tree, 6% rock, 8% small rock, 4%
        // skulls, 10% grass and 1% palm; the other 65% place nothing.
        for (int i = 0; i < density; i++) {
            float x = 4 + random.nextFloat() * (sizeX - 8), z = 4 + random.nextFloat() * (sizeZ - 8);
            if (edgeFactor(x, z) < 1.08f) continue;
            if (surfaceBlock(x, z) != 4) continue;
            float r = random.nextFloat();
            if (r < 0.04f) placeFeature(ObjectType.CACTUS, x, z, 0.7f + random.nextFloat() * 0.6f, 0xFFFFFF);
            else if (r < 0.06f) placeFeature(ObjectType.TREE_DEAD, x, z, 0.6f + random.nextFloat() * 0.4f, 0xF0E0C8);
            else if (r < 0.12f) placeFeature(ObjectType.ROCK, x, z, 0.6f + random.nextFloat() * 0.9f, 0xF0D0A0);
            else if (r < 0.20f) placeFeature(ObjectType.ROCK_SMALL, x, z, 1.0f, 0xF0D8B0);
            else if (r < 0.24f) placeFeature(ObjectType.SKULLS, x, z, 0.8f, 0xFFF4E0);
            else if (r < 0.34f) placeFeature(ObjectType.GRASS, x, z, 0.8f, 0xD8C070);
            else if (r < 0.35f) placeFeature(ObjectType.TREE_PALM, x, z, 0.7f + random.nextFloat() * 0.5f, 0xFFFFFF);
        }
    }

    private void placeSupportBlock(float cx, float cz, float h) {
        // Starts 2 below the surface so the mound's base sinks into the terrain.
        float baseY = surfaceHeight(cx, cz) - 2f;
        for (float f = 0; f < h; f += 0.5f) {
            // Half-width shrinks as f rises, so a mound of height 20 starts 22 wide on each side
            // and narrows to 0.55 at its top slab.
            float w = (h - f) * 1.1f;
            // f % 2 < 0.6 holds for f = 0 and 0.5 in each 2 units, so two slabs of 15 alternate
            // with two of 14.
            byte blk = (byte) (f % 2f < 0.6f ? 15 : 14);
            fillBox(cx - w, baseY + f, cz - w, cx + w, baseY + f + 0.5f, cz + w, blk);
        }
        fillBox(cx - 1, baseY + h, cz - 1, cx + 1, baseY + h + 1f, cz + 1, (byte) 23);
        fillBox(cx - 1.5f, baseY + 2.0f, cz - h * 1.1f - 1f, cx + 1.5f, baseY + 6.0f, cz - h * 0.7f);
    }
}
