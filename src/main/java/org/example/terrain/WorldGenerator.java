/*
 * Builds a fixed arena into the inherited grid. generate sets the spawn values and the two block
 * ids, then calls buildStructures, buildPillars and scatterFeatures in that order, before it sets
 * the bounds and adds spawn points. buildStructures lays an octagonal floor with four cardinal
 * spans that end in round pads. buildPillars adds four raised decks on the diagonals, joined by
 * slopes and jump stones. scatterFeatures uses the inherited random source to place noise-shaped
 * blobs and asteroids away from the centre. One groundY, computed in generate and passed down,
 * keeps every stage on the same surface height.
 */
package org.example.terrain;

final class WorldGenerator extends FeaturePlacer {

    private static final float baseHeight = 30f;
    private static final float outerRadius = 60f;
    /**
     * Sets where the cardinal spans end and the cross pads are centred, and how far out the outer
     * spawn points sit.
     */
    private static final float ringRadius = 100f;
    private static final float pillarRadius = 34f;
    private static final float pillarOffset = 9f;

    WorldGenerator(World grid) {
        super(grid);
    }

    @Override
    void generate() {
        chunk.spawnX = 0;
        chunk.spawnZ = 0;
        chunk.spawnY = 150;
        trunkBlock = 12;
        leafBlock = 26;
        // This is 30.5. It is computed once so that all three stages and the bounds share the same
        // surface height.
        final float groundY = baseHeight + 0.5f;
        buildStructures(groundY);
        buildPillars(groundY);
        scatterFeatures();
        setBounds(halfX, halfZ, outerRadius - 6f, groundY);
        // Each pass adds two points. For i = 0 the first is at (halfX + 100, halfZ) on a cardinal
        // axis. The angle then moves on by 45 degrees and the radius halves, giving about (halfX +
        // 35.36, halfZ + 35.36).
        for (int i = 0; i < 4; i++) {
            double a = i * Math.PI / 2.0;
            chunk.spawnPoints.add(new float[]{
                    halfX + (float) Math.cos(a) * (ringRadius), groundY, halfZ + (float) Math.sin(a) * (ringRadius)});
            a += Math.PI / 4.0;
            chunk.spawnPoints.add(new float[]{
                    halfX + (float) Math.cos(a) * (ringRadius / 2f), groundY, halfZ + (float) Math.sin(a) * (ringRadius / 2f)});
        }
    }

    // Distance on an octagonal metric: the larger of the axis distance and the scaled diagonal distance.
    private static float octagonalDistance(float x, float z) {
        // For x = 10, z = 10 the result is max(10, 14.14) = 14.14, while for x = 10, z = 0 it is
        // max(10, 7.07) = 10, so equal distances trace an octagon.
        return Math.max(Math.max(Math.abs(x), Math.abs(z)), (Math.abs(x) + Math.abs(z)) * 0.7071f);
    }

    /**
     * Writes four cells. The top cell sits one below toCell(groundY) and takes 26 or 24 from the
     * flag, and three cells of 12 go beneath it.
     */
    private void buildColumn(int cx, int cz, float groundY, boolean gold) {
        int topY = World.toCell(groundY) - 1;
        setBlock(cx, topY, cz, gold ? (byte) 26 : (byte) 24);
        for (int y = 1; y <= 3; y++) setBlock(cx, topY - y, cz, (byte) 12);
    }

    private void buildStructures(float groundY) {
        // This is 224 cells each way, so a 449 by 449 square is scanned. Cells outside the
        // octagon, the spans and the pads write nothing.
        int rimOuter = (int) Math.ceil(224.0);
        int cx = World.toCell(halfX), cz = World.toCell(halfZ);
        for (int gx = -rimOuter; gx <= rimOuter; gx++) {
            for (int gz = -rimOuter; gz <= rimOuter; gz++) {
                float x = cellCenter(cx + gx) - halfX, z = cellCenter(cz + gz) - halfZ;
                float d = octagonalDistance(x, z);
                if (d <= outerRadius) {
                    // The flag is true in the outer band past 59.5 and in two thin rings within
                    // 0.25 of 18.5 and 40.
                    buildColumn(cx + gx, cz + gz, groundY, d > outerRadius - 0.5f
                            || Math.abs(d - 18.5f) < 0.25f
                            || Math.abs(d - 40f) < 0.25f);
                    // Where the noise is under 0.02, four more cells of 12 go at depths 4 to 7,
                    // directly below the column's three.
                    if (noiseAt(cx + gx, cz + gz, 5) < 0.02) {
                        for (int depth = 4; depth < 8; depth++) setBlock(cx + gx, World.toCell(groundY) - 1 - depth, cz + gz, (byte) 12);
                    }
                    if (d > outerRadius - 0.5f) {
                        // Adding 4 keeps the atan2 result (minus pi to pi) positive before it is
                        // multiplied by 14 and truncated. Two of every three angular steps are
                        // raised, giving a notched rim. At angle 0, 56 % 3 = 2, so that cell is
                        // raised.
                        int bite = (int) ((Math.atan2(z, x) + 4.0) * 14.0) % 3;
                        if (bite != 0) { setBlock(cx + gx, World.toCell(groundY), cz + gz, (byte) 12); setBlock(cx + gx, World.toCell(groundY) + 1, cz + gz, (byte) 26); }
                    }
                } else {
                    // Bands 9 wide run along each axis out to 94 from the centre. Cells more than
                    // 4 across get the gold top, which lines the edges.
                    boolean spanX = Math.abs(z) < 4.5f && Math.abs(x) < ringRadius - 6;
                    boolean spanZ = Math.abs(x) < 4.5f && Math.abs(z) < ringRadius - 6;
                    // Takes the distance to the nearest of the four cardinal points at ringRadius.
                    // Cells within 10 of it form a round pad, edged past 9.5 and ringed at 5.
                    float dCross = Math.min(Math.min(distance2D(x, z, ringRadius, 0), distance2D(x, z, -ringRadius, 0)), Math.min(distance2D(x, z, 0, ringRadius), distance2D(x, z, 0, -ringRadius)));
                    if (spanX || spanZ) {
                        float across = spanX ? Math.abs(z) : Math.abs(x);
                        buildColumn(cx + gx, cz + gz, groundY, across > 4f);
                    } else if (dCross < 10f) {
                        buildColumn(cx + gx, cz + gz, groundY, dCross > 9.5f || Math.abs(dCross - 5f) < 0.25f);
                    }
                }
            }
        }
        final float cutY = 2.5f;
        final int rimInner = 32;
        // Scans 65 by 65 cells but fills only octagonal distance 14 or less, raising a dais of
        // height cutY over the floor. Its edge past 13.5 is capped with 26.
        for (int gx = -rimInner; gx <= rimInner; gx++) {
            for (int gz = -rimInner; gz <= rimInner; gz++) {
                float d = octagonalDistance(cellCenter(cx + gx) - halfX, cellCenter(cz + gz) - halfZ);
                if (d > 14f) continue;
                for (int y = World.toCell(groundY); y < World.toCell(groundY + cutY); y++) setBlock(cx + gx, y, cz + gz, (byte) 12);
                setBlock(cx + gx, World.toCell(groundY + cutY) - 1, cz + gz, d > 13.5f ? (byte) 26 : (byte) 24);
            }
        }
        // One slope per cardinal axis runs from a foot at 13.8, at the dais top, down to 21 at
        // floor height, 4 wide.
        for (int side = 0; side < 4; side++) {
            double a = side * Math.PI / 2.0;
            float[] foot = pointOnCircle(a, 14f - 0.2f), top = pointOnCircle(a, 21f);
            buildSlope(foot[0], foot[1], groundY + cutY, top[0], top[1], groundY, 4f, (byte) 24, false, cutY);
        }
        spawnFeature(ObjectType.LAMP_POST, halfX, groundY + cutY, halfZ, 1.6f, 0x7AE8FF);
        final float cushion = 5f;
        // Eight 4 by 4 blocks, 4 tall, sit at radius 47 on odd multiples of 22.5 degrees. Each has
        // a band of 26 between heights 1.5 and 2 and a cap of 24.
        for (int i = 0; i < 8; i++) {
            double a = i * Math.PI / 4.0 + Math.PI / 8.0;
            float px = halfX + (float) Math.cos(a) * 47f;
            float pz = halfZ + (float) Math.sin(a) * 47f;
            fillBox(px - 2f, groundY, pz - 2f, px + 2f, groundY + 4f, pz + 2f, (byte) 12);
            fillBox(px - 2.01f, groundY + 1.5f, pz - 2.01f, px + 2.01f, groundY + 2f, pz + 2.01f, (byte) 26);
            fillBox(px - 2f, groundY + 4f, pz - 2f, px + 2f, groundY + 4.5f, pz + 2f, (byte) 24);
        }
        // At radius 25 (cushion times 5), each path runs 7 long across the radial direction,
        // centred on the same angles as the blocks.
        for (int i = 0; i < 8; i++) {
            double a = i * Math.PI / 4.0 + Math.PI / 8.0;
            float px = halfX + (float) Math.cos(a) * (cushion * 5f);
            float pz = halfZ + (float) Math.sin(a) * (cushion * 5f);
            float perpX = (float) -Math.sin(a) * 3.5f, perpZ = (float) Math.cos(a) * 3.5f;
            buildPath(px - perpX, pz - perpZ, px + perpX, pz + perpZ, groundY, 1.5f, 1f, (byte) 12, 0f);
        }
        // 24 lamps stand at radius 57.5, offset half a step (7.5 degrees) from the axes.
        for (int i = 0; i < 24; i++) {
            double a = i * Math.PI * 2.0 / 24 + Math.PI / 24.0;
            placeFeature(ObjectType.LAMP_POST, halfX + (float) Math.cos(a) * (outerRadius - 2.5f), halfZ + (float) Math.sin(a) * (outerRadius - 2.5f), 1f, 0x7AE8FF);
        }
        // These four stand at radius 106, just beyond each cross pad.
        for (int i = 0; i < 4; i++) {
            double a = i * Math.PI / 2.0;
            placeFeature(ObjectType.LAMP_POST, halfX + (float) Math.cos(a) * (ringRadius + 6f), halfZ + (float) Math.sin(a) * (ringRadius + 6f), 1.3f, 0xFF8A3A);
        }
    }

    private void buildPillars(float groundY) {
        // The decks sit pillarOffset (9) above the floor, at 39.5.
        float deckY = groundY + pillarOffset;
        float[][] base = new float[4][];
        for (int i = 0; i < 4; i++) {
            // The decks sit at 45, 135, 225 and 315 degrees, 34 out. base keeps their centres for
            // the bridge loop below.
            double a = Math.PI / 4.0 + i * Math.PI / 2.0;
            base[i] = pointOnCircle(a, pillarRadius);
            float x = base[i][0], z = base[i][1];
            // The deck is 12 by 12: a 0.5-thick underside of 12, a top layer of 24, then four
            // 0.5-wide edge strips of 26. The strips must come after the top layer so they
            // overwrite its rim.
            fillBox(x - 6f, deckY - 1f, z - 6f, x + 6f, deckY - 0.5f, z + 6f, (byte) 12);
            fillBox(x - 6f, deckY - 0.5f, z - 6f, x + 6f, deckY, z + 6f, (byte) 24);
            fillBox(x - 6f, deckY - 0.5f, z - 6f, x + 6f, deckY, z - 5.5f, (byte) 26);
            fillBox(x - 6f, deckY - 0.5f, z + 5.5f, x + 6f, deckY, z + 6f, (byte) 26);
            fillBox(x - 6f, deckY - 0.5f, z - 6f, x - 5.5f, deckY, z + 6f, (byte) 26);
            fillBox(x + 5.5f, deckY - 0.5f, z - 6f, x + 6f, deckY, z + 6f, (byte) 26);
            for (int k = 0; k < 4; k++) {
                // Four 1.5-wide supports sit at the ±4.5 corners and rise from the floor to deckY
                // - 1, where the underside begins.
                float sx = x + (k % 2 == 0 ? -4.5f : 4.5f), sz = z + (k < 2 ? -4.5f : 4.5f);
                fillBox(sx - 0.75f, groundY, sz - 0.75f, sx + 0.75f, deckY - 1f, sz + 0.75f, (byte) 12);
            }
            float[] rim = pointOnCircle(a, 21.5f);
            buildUpdraft(rim[0], rim[1], deckY + 5f);
            // The ground end lies at radius 50, 45 degrees back toward the cardinal axis, and the
            // stone leads to the deck centre.
            float[] far = pointOnCircle(a - Math.PI / 4.0, 50f);
            buildJumpStone(far[0], groundY, far[1], x, deckY, z);
            float[] rimNear = pointOnCircle(a, 37f),
                    rimFar = pointOnCircle(a, 45f);
            buildPlatform(rimNear[0], rimNear[1], deckY + 5f, rimFar[0], rimFar[1], (byte) 12);
            buildPickup(x - (float) Math.cos(a) * 2f, deckY, z - (float) Math.sin(a) * 2f, i % 2 == 0);
            // axis is the cardinal angle for this i. The second jump stone links radius 103,
            // beyond the pad, with 52, inside the floor octagon.
            double axis = i * Math.PI / 2.0;
            float[] bridgeFar = pointOnCircle(axis, ringRadius + 3f), bridgeNear = pointOnCircle(axis, 52f);
            buildJumpStone(bridgeFar[0], groundY, bridgeFar[1], bridgeNear[0], groundY, bridgeNear[1]);
            float[] apron = pointOnCircle(axis, ringRadius - 3f);
            buildPickup(apron[0], groundY, apron[1], i % 2 == 1);
        }
        // Only i = 0 and 2 run, so the pairs are base[0]–base[1] and base[2]–base[3]. Two of the
        // four neighbouring deck pairs get a slope.
        for (int i = 0; i < 4; i += 2) {
            float[] a = base[i], b = base[i + 1];
            float dist = distance2D(a[0], a[1], b[0], b[1]);
            // Each end moves 5.5 toward the other deck, just inside its half-width of 6. For 45
            // and 135 degrees the centres are about 48.08 apart.
            float mx = (b[0] - a[0]) / dist * 5.5f, mz = (b[1] - a[1]) / dist * 5.5f;
            buildSlope(a[0] + mx, a[1] + mz, deckY, b[0] - mx, b[1] - mz, deckY, 3f, (byte) 12, false, 1f);
            addHookRing((a[0] + b[0]) / 2f, deckY - 4f, (a[1] + b[1]) / 2f, World.toCell(deckY - 1f));
        }
        buildPickup(halfX + 3f, groundY + 2.5f, halfZ + 3f, true);
    }

    private void scatterFeatures() {
        int scattered = 0;
        // Stops after 90 placements or 900 tries. dist spans 95 to 230, and multiplying two random
        // floats skews radius toward 3 out of 3 to 14.
        for (int t = 0; t < 900 && scattered < 90; t++) {
            double a = random.nextDouble() * Math.PI * 2.0;
            float dist = 95f + random.nextFloat() * (ringRadius + 35f);
            float x = halfX + (float) Math.cos(a) * dist, z = halfZ + (float) Math.sin(a) * dist;
            float radius = 3f + random.nextFloat() * random.nextFloat() * 11f;
            float y = 6f + radius + random.nextFloat() * (scaleY - 16f - radius * 2f);
            // Keeps each blob at least radius + 4 inside the horizontal world limits.
            if (x < radius + 4 || z < radius + 4 || x > scaleX - radius - 4 || z > scaleZ - radius - 4) continue;
            // Keep blobs out of the space around the central platform at deck height.
            if (Math.abs(y - baseHeight) < radius + 6f
                    && (Math.abs(x - halfX) < 16f + radius || Math.abs(z - halfZ) < 16f + radius)
                    && dist < outerRadius + 56f + radius) continue;
            placeBlob(x, y, z, radius);
            scattered++;
            if (random.nextFloat() < 0.5f) {
                // A feature is placed only if surfaceHeight here lies above the blob centre.
                float standY = surfaceHeight(x, z);
                if (standY > y) placeFeature(random.nextBoolean() ? ObjectType.CRYSTAL : ObjectType.ROCK, x, z, 1f + random.nextFloat(), 0x8AD8FF);
            }
        }
        for (int belt = 0; belt < 240; belt++) {
            // y runs from 4 to scaleY + 34. Samples inside radius 72 and within 16 of baseHeight
            // are skipped, which keeps the arena clear.
            float x = 5f + random.nextFloat() * (scaleX - 10f), z = 5f + random.nextFloat() * (scaleZ - 10f), y = 4f + random.nextFloat() * (scaleY + 30f);
            if (distance2D(x, z, halfX, halfZ) < outerRadius + 12f && Math.abs(y - baseHeight) < outerRadius - 44f) continue;
            createFeature(ObjectType.ASTEROID, x, y, z, 0.6f + random.nextFloat() * random.nextFloat() * 4f, 0xFFFFFF);
        }
    }

    private void placeBlob(float cx, float cy, float cz, float radius) {
        // For radius 5 this is ceil(14.0) = 14 cells each way. The d > 1.5 test then drops most
        // cells before any noise is sampled.
        int reach = (int) Math.ceil(radius * 1.4f * 2.0);
        int bx = World.toCell(cx), by = World.toCell(cy), bz = World.toCell(cz);
        for (int gx = -reach; gx <= reach; gx++) {
            for (int gy = -reach; gy <= reach; gy++) {
                for (int gz = -reach; gz <= reach; gz++) {
                    float wx = cellCenter(bx + gx), wy = cellCenter(by + gy), wz = cellCenter(bz + gz);
                    // The vertical term is weighted by 1.4, which flattens the blob vertically.
                    double d = Math.sqrt((wx - cx) * (wx - cx) + (wy - cy) * (wy - cy) * 1.4 + (wz - cz) * (wz - cz)) / radius;
                    if (d > 1.5) continue;
                    double wobble = noiseA.sample(wx / 6.0, wy / 6.0, wz / 6.0, 3) * 0.45;
                    // The noise scaled by 0.45 shifts the cut-off at 1.0, so the surface is lumpy
                    // rather than a smooth ellipsoid.
                    if (d + wobble > 1.0) continue;
                    // Cells where noiseB is within 0.03 of zero get 10, forming thin veins; all
                    // other cells get 25.
                    setBlock(bx + gx, by + gy, bz + gz, Math.abs(noiseB.sample(wx / 5.0, wy / 5.0, wz / 5.0)) < 0.03 ? (byte) 10 : (byte) 25);
                }
            }
        }
    }
}
