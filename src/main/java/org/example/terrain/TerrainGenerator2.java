/*
 * Builds a tilted terrain chunk in two passes over every column: computeCell fills the shared
 * heights and zones arrays, then paintCell turns them into block columns. The second pass must
 * wait for the first because it reads heights up to two cells away. generate then adds features
 * through the inherited placement helpers: houses and a hearth around the anchor, a deck between
 * two points found on a curved band, a ring of spires, and a random scatter of plants and rocks.
 * Positions given in the local frame are rotated by TILT about the chunk centre (halfX, halfZ)
 * through localToX and localToY.
 */
package org.example.terrain;

public final class TerrainGenerator2 extends FeaturePlacer {
    public static final float TILT = -0.77f;
    public static final float SPAWN_DISTANCE = 126f;
    static final float ROAD_WIDTH = 17f;
    static final float ROAD_HEIGHT = 21f;

    private static final float CAMP_OFFSET_X = 66f;
    private static final float CAMP_OFFSET_Y = -34f;
    private static final float RIVER_OFFSET_X = -78f;
    private static final float RIVER_OFFSET_Y = 62f;
    private static final float RUIN_OFFSET_X = 92f;
    private static final float RUIN_OFFSET_Y = 150f;
    private static final float RIDGE_OFFSET_Y = 34f;
    private static final float RIDGE_LIMIT = -178f;
    private static final float EDGE_SHARPNESS = 5.5f;

    // Rotation matrix for the tilted local frame
    private final float rotCos = (float) Math.cos(TILT);
    private final float rotSin = (float) Math.sin(TILT);
    private final float rotNegSin = -rotSin;
    private final float rotCosB = rotCos;

    private final float[] heights = new float[sizeX * sizeZ];
    private final byte[] zones = new byte[sizeX * sizeZ];

    private float anchorX, anchorY;

    TerrainGenerator2(World world) {
        super(world);
    }

    /**
     * Gives the same camp point as localToX/localToY, but from the world size alone, so it can be
     * called before a generator exists.
     */
    public static float[] computeCenter(World world) {
        float cos = (float) Math.cos(TILT);
        float sin = (float) Math.sin(TILT);
        return new float[]{
                world.width / 2f + cos * CAMP_OFFSET_X - sin * CAMP_OFFSET_Y,
                world.depth / 2f + sin * CAMP_OFFSET_X + cos * CAMP_OFFSET_Y
        };
    }

    @Override
    void generate() {
        // The anchor must be set before the first pass, because computeCell flattens the ground
        // around it.
        chunk.floorLevel = World.toBlock(8.0);
        anchorX = localToX(CAMP_OFFSET_X, CAMP_OFFSET_Y);
        anchorY = localToY(CAMP_OFFSET_X, CAMP_OFFSET_Y);

        forEachColumn(this::computeCell);
        forEachColumn(this::paintCell);

        trunkBlock = 17;
        leafBlock = 6;
        placeLandmarks();
        placeFence();
        placeRockSpires();
        scatterVegetation();

        // The bounds use the surface height at the chunk centre, so they reflect the blocks
        // already placed.
        float centerHeight = surfaceHeight(halfX, halfZ);
        setBounds(halfX, halfZ, 50f, centerHeight);
    }

    /**
     * Rotates a local offset by TILT and adds it to the chunk centre. distanceToRidge and
     * scatterVegetation apply the inverse of this rotation.
     */
    private float localToX(float lx, float lz) {
        return halfX + rotCos * lx + rotNegSin * lz;
    }

    private float localToY(float lx, float lz) {
        return halfZ + rotSin * lx + rotCosB * lz;
    }

    /**
     * Curve of the band's centre line, giving the local along coordinate as a function of across.
     * At across -34 the two sines give about -10.24 and +1.05, so the result is about 88.8.
     */
    private static float ridgeHeight(float along) {
        return 98f + 12f * (float) Math.sin(along / 47f - 0.3) + 5f * (float) Math.sin(along / 19f + 2.0);
    }

    // Derivative of ridgeHeight
    private static float ridgeSlope(float along) {
        return 0.25531915f * (float) Math.cos(along / 47f - 0.3)
                + 0.2631579f * (float) Math.cos(along / 19f + 2.0);
    }

    /**
     * Approximate normal distance to the band curve: the gap along the axis divided by sqrt(1 +
     * slope²). Below across -178 the curve stops, and the overshoot is added as a second leg, so
     * the band ends instead of running on.
     */
    private float distanceToRidge(float worldX, float worldZ) {
        float dx = worldX - halfX;
        float dz = worldZ - halfZ;
        float along = dx * rotCos + dz * rotSin;
        float across = dx * rotNegSin + dz * rotCosB;
        float slope = ridgeSlope(across);
        float dist = Math.abs(along - ridgeHeight(across)) / (float) Math.sqrt(1f + slope * slope);
        if (across < RIDGE_LIMIT) dist = (float) Math.hypot(dist, RIDGE_LIMIT - across);
        return dist;
    }

    private void computeCell(int cellX, int cellZ) {
        float cx = cellCenter(cellX);
        float cz = cellCenter(cellZ);
        float dx = cx - halfX;
        float dz = cz - halfZ;
        float dist = (float) Math.hypot(dx, dz);

        // Base ground of about 21.5 plus three octaves of noise. The outer blend pulls cells
        // within about 24 of the anchor toward a flat 20.5, and the inner blend pulls cells within
        // about 34 of the centre toward a gentler noise.
        double height = 21.5 + EDGE_SHARPNESS * noiseA.fractal(cx / 110.0, cz / 110.0, 3)
                + 3.2 * noiseD.fractal(cx / 38.0, cz / 38.0, 3)
                + 0.35 * noiseE.sample(cx / 6.0, cz / 6.0);
        height = lerp(20.5, lerp(21.0 + 0.8 * noiseD.fractal(cx / 30.0, cz / 30.0, 2),
                height, smoothstep(34.0, 80.0, dist)), smoothstep(24.0, 40.0, distance2D(cx, cz, anchorX, anchorY)));

        float craterDist = distance2D(cx, cz, localToX(RIVER_OFFSET_X, RIVER_OFFSET_Y), localToY(RIVER_OFFSET_X, RIVER_OFFSET_Y));
        // Gaussian bump under the spire ring: +5 at its centre, and at distance 16 it adds
        // 5·exp(-0.5) ≈ 3.03.
        height += 5.0 * Math.exp(-(craterDist * craterDist) / 512f);

        // Mixes square and round distance so that mountains start farther out along the axes than
        // at the corners. At dx=dz=150 the input is 0.55·150 + 0.45·212.1 ≈ 177.9, which is inside
        // the 150–228 ramp.
        double reach = smoothstep(150.0, 228.0, 0.55 * Math.max(Math.abs(dx), Math.abs(dz)) + 0.45 * dist
                + 22.0 * noiseF.fractal(cx / 70.0, cz / 70.0, 2));
        float ridgeDist = distanceToRidge(cx, cz);
        float ruinDist = distance2D(cx, cz, localToX(RUIN_OFFSET_X, RUIN_OFFSET_Y), localToY(RUIN_OFFSET_X, RUIN_OFFSET_Y)) - 5f * (float) noiseF.sample(cx / 20.0, cz / 20.0);
        // The footprint drops to zero near the band and near the noisy ruin circle, so mountains
        // keep clear of both.
        double footprint = reach * (smoothstep(11.5, 51.5, ridgeDist) * smoothstep(38.0, 84.0, ruinDist));
        // Peaks are sharpest where noiseB is near zero. The middle term adds up to 42 and vanishes
        // once |noiseB| ≥ about 0.526.
        double mountainHeight = footprint * (20.0 + 42.0 * Math.pow(Math.max(0.0,
                1.0 - 1.9 * Math.abs(noiseB.fractal(cx / 85.0, cz / 85.0, 4))), 2.0)
                + 12.0 * noiseC.fractal(cx / 40.0, cz / 40.0, 3));
        height += mountainHeight;

        int zone = 0;
        if (footprint > 0.35 && mountainHeight > 14.0) zone = 3;

        // A negative value means the cell is inside the band (with a noisy edge) or within 34 of
        // the ruin point. Such cells are lowered to between 13.8 and 16.4, using whichever
        // constraint is nearer to set the depth scale. Example: on the band side with
        // minConstraint -2.75, the result is 16.4 - 2.6·sqrt(0.5) ≈ 14.56.
        float minConstraint = Math.min(ridgeDist - EDGE_SHARPNESS - 1.2f * (float) noiseE.sample(cx / 25.0, cz / 25.0), ruinDist - 34f);
        if (minConstraint < 0f) {
            zone = 1;
            height = 16.4 - 2.6 * Math.sqrt(ridgeDist - EDGE_SHARPNESS < ruinDist - 34f
                    ? Math.min(1f, -minConstraint / EDGE_SHARPNESS) : Math.min(1f, -minConstraint / 14f));
        } else if (minConstraint < 16f) {
            // A 16-wide shoulder outside that zone rises from 17.5 back to the full height. Zone 3
            // takes priority over the zone 2 mark.
            height = lerp(17.5, Math.max(height, 17.5), smoothstep(0.0, 16.0, minConstraint));
            if (zone == 0) zone = 2;
        }

        // Soft cap on peak heights
        if (height > 58.0) height = 58.0 + 21.0 * Math.tanh((height - 58.0) / 21.0);
        height = Math.max(3.0, Math.min(79.0, height));
        // Column-major index with Z varying fastest. heightAt and paintCell rely on the same
        // layout.
        int index = cellX * sizeZ + cellZ;
        heights[index] = (float) height;
        zones[index] = (byte) zone;
    }

    private float heightAt(int cellX, int cellZ) {
        // Clamping repeats edge cells, so border columns still get a slope estimate from their
        // neighbours.
        cellX = Math.clamp(cellX, 0, sizeX - 1);
        cellZ = Math.clamp(cellZ, 0, sizeZ - 1);
        return heights[cellX * sizeZ + cellZ];
    }

    private void paintCell(int cellX, int cellZ) {
        int index = cellX * sizeZ + cellZ;
        int top = World.toBlock(heights[index]) - 1;
        byte zone = zones[index];
        float height = heights[index];
        float cx = cellCenter(cellX);
        float cz = cellCenter(cellZ);

        // The steeper of the two central differences taken over four cells, halved.
        float slope = Math.max(
                Math.abs(heightAt(cellX + 2, cellZ) - heightAt(cellX - 2, cellZ)),
                Math.abs(heightAt(cellX, cellZ + 2) - heightAt(cellX, cellZ - 2))) / 2f;
        double snowLine = 57.0 + 5.0 * noiseC.sample(cx / 30.0, cz / 30.0);

        int surface;
        // Rules are tested in order and the first match wins. Example: a zone 0 cell at height 60
        // with snowLine 57 gets 5 when its slope is 1.0, and 3 when its slope is 2.0.
        if (zone == 1) surface = height < 15.4f ? 2 : 4;
        else if (zone == 2 && height < 18.1f) surface = 4;
        else if (height > snowLine && slope < 1.6f) surface = 5;
        else if (slope > 1.05f || (zone == 3 && height > 44f && slope > 0.6f)) surface = 3;
        else surface = 1;

        for (int y = 0; y <= top; y++) {
            int fromTop = top - y;
            int block;
            // Layer 0 is always 9. Layers 1–3 become 9 wherever noiseAt is below 0.5.
            if (y == 0 || (y < 4 && noiseAt(cellX, cellZ, y) < 0.5)) block = 9;
            else if (fromTop == 0) block = surface;
            else if (surface == 3 || fromTop > 5) block = 3;
            else block = surface == 4 ? 4 : 2;
            chunk.setBlock(cellX, y, cellZ, (byte) block);
        }

        // Zone 1 heights never exceed 16.4, so this fills the space between the column top and
        // block 17.0 with 8.
        if (zone == 1) for (int y = top + 1; y < World.toBlock(17.0); y++) chunk.setBlock(cellX, y, cellZ, (byte) 8);
    }

    private void placeLandmarks() {
        float ox = anchorX;
        float oz = anchorY;

        // Each row holds an X and Z offset from the anchor, a flag, and two sizes, passed in that
        // order to planHouse.
        Object[][] specs = {
                {15f, 0f, false, 15f, 3.8f},
                {0f, 15f, true, 13f, 3.4f},
                {-15f, 1f, false, 12f, 3.4f},
                {1f, -15f, true, 11f, 3.2f},
                {15f, 18f, true, 8f, 2.8f}
        };

        // findRoadEnd is run again in placeFence. This call uses the start end to link the anchor
        // to the band.
        float[] start = findRoadEnd(true);
        carveRiver(ox, oz, start[0], start[1], 2.4f);
        carveRiver(ox, oz, localToX(24f, -20f), localToY(24f, -20f), 2.2f);

        for (Object[] spec : specs) {
            BuildingPlacer.planHouse(this, ox + (float) spec[0], oz + (float) spec[1],
                    (boolean) spec[2], (float) spec[3], (float) spec[4], BuildingPlacer.DEFAULT_STYLE);
        }

        float groundY = surfaceHeight(ox, oz);
        fillCylinder(ox, oz, 2.2f, groundY - 0.5f, groundY, (byte) 17);
        spawnFeature(ObjectType.HEARTH, ox, groundY, oz, 1.3f, 0xFFFFFF);

        for (int i = 0; i < 4; i++) {
            // Four spots at 45°, 135°, 225° and 315°, radius 6.5. The even ones, at 45° and 225°,
            // get banners.
            double angle = i * Math.PI / 2.0 + Math.PI / 4.0;
            float px = ox + (float) Math.cos(angle) * 6.5f;
            float pz = oz + (float) Math.sin(angle) * 6.5f;
            if (i % 2 == 0) placeFeature(ObjectType.BANNER, px, pz, 1f, i == 0 ? 0xD83A2A : 0x2C6AD0);
            else {
                placeFeature(ObjectType.BARREL, px, pz, 1f, 0xFFFFFF);
                placeFeature(ObjectType.CRATE, px + 1.1f, pz + 0.3f, 1f, 0xFFFFFF);
            }
        }

        // Ten attempts, each skipped inside radius 8 or off surface 1, so at most ten props are
        // placed.
        for (int i = 0; i < 10; i++) {
            float[] spot = randomPointInDisc(ox, oz, 26f);
            if (distance2D(spot[0], spot[1], ox, oz) < 8f) continue;
            if (surfaceBlock(spot[0], spot[1]) != 1) continue;
            placeFeature(i % 3 == 0 ? ObjectType.CRATE : ObjectType.BARREL,
                    spot[0], spot[1], 0.9f + random.nextFloat() * 0.2f, 0xFFFFFF);
        }
    }

    private void carveRiver(float startX, float startZ, float endX, float endZ, float width) {
        float len = distance2D(startX, startZ, endX, endZ);
        // Steps of 0.3 along the segment. At each step the centre is pushed sideways along the
        // unit normal (-dz/len, dx/len) by a noise-driven amount.
        for (float s = 0f; s <= len; s += 0.3f) {
            float t = s / len;
            // Sideways offset perpendicular to the path
            float bend = 1.2f * (float) noiseE.sample(s / 9.0, 3.3);
            float cx = startX + (endX - startX) * t - (endZ - startZ) / len * bend;
            float cz = startZ + (endZ - startZ) * t + (endX - startX) / len * bend;
            for (float dx = -width / 2; dx <= width / 2; dx += 0.3f) {
                for (float dz = -width / 2; dz <= width / 2; dz += 0.3f) {
                    // The square grid of offsets is trimmed to a disc of diameter width.
                    if (dx * dx + dz * dz > width * width / 4f) continue;
                    int bx = World.toBlock(cx + dx);
                    int bz = World.toBlock(cz + dz);
                    int by = findSurfaceY(bx, bz);
                    // Only surface blocks equal to 1 are rewritten to 2, so overlapping passes and
                    // repeated calls change nothing further.
                    if (by >= 0 && getBlock(bx, by, bz) == 1) setBlock(bx, by, bz, (byte) 2);
                }
            }
        }
    }

    /**
     * Walks along the local axis at a fixed across coordinate, starting at the band's centre line.
     * It returns the first point, 6.5 to 39.5 away, whose surface reaches 18.1. With the centre
     * line near 88.8, the true direction searches from about 82.3 down to 49.3. If no point
     * qualifies, it falls back to 20 away.
     */
    private float[] findRoadEnd(boolean towardStart) {
        float lateral = CAMP_OFFSET_Y;
        float ridgeAt = ridgeHeight(lateral);
        float threshold = 18.4f;
        for (float step = 6.5f; step < 40f; step += 0.5f) {
            float along = towardStart ? ridgeAt - step : ridgeAt + step;
            if (surfaceHeight(localToX(along, lateral), localToY(along, lateral)) >= threshold - 0.3f) {
                return new float[]{localToX(along, lateral), localToY(along, lateral)};
            }
        }
        float fallback = towardStart ? ridgeAt - 20f : ridgeAt + 20f;
        return new float[]{localToX(fallback, lateral), localToY(fallback, lateral)};
    }

    private void placeFence() {
        float[] start = findRoadEnd(true);
        float[] end = findRoadEnd(false);
        float deckY = 18.4f;
        // Builds a level deck of width 3 at 18.4 between the two found points.
        buildSlope(start[0], start[1], deckY, end[0], end[1], deckY, 3f, (byte) 30, false, 0.5f);
        float len = distance2D(start[0], start[1], end[0], end[1]);
        float dirX = (end[0] - start[0]) / len;
        float dirZ = (end[1] - start[1]) / len;
        // Posts stand every 2.5 on both sides, 1.7 off the centre line, each extended down to the
        // ground. The next loop lays a rail one unit above the deck in 0.25 steps, dense enough to
        // leave no gaps.
        for (float s = 0f; s <= len; s += 2.5f) {
            for (int i = -1; i <= 1; i += 2) {
                float px = start[0] + dirX * s - dirZ * 1.7f * i;
                float pz = start[1] + dirZ * s + dirX * 1.7f * i;
                fillBox(px - 0.25f, deckY - 0.5f, pz - 0.25f, px + 0.25f, deckY + 1.1f, pz + 0.25f, (byte) 6);
                fillBelow(px, pz, deckY - 0.5f, (byte) 6);
            }
        }
        for (float s = 0f; s <= len; s += 0.25f) {
            for (int i = -1; i <= 1; i += 2) {
                float px = start[0] + dirX * s - dirZ * 1.7f * i;
                float pz = start[1] + dirZ * s + dirX * 1.7f * i;
                setBlock(World.toBlock(px), World.toBlock(deckY + 1f), World.toBlock(pz), (byte) 6);
            }
        }
        // Extends a carved path 30 ahead from the far end, bent 6 to one side by the normal (dirZ,
        // -dirX).
        carveRiver(end[0], end[1], end[0] + dirX * 30f + dirZ * 6f, end[1] + dirZ * 30f - dirX * 6f, 2.2f);
    }

    private void placeRockSpires() {
        float cx = localToX(RIVER_OFFSET_X, RIVER_OFFSET_Y);
        float cz = localToY(RIVER_OFFSET_X, RIVER_OFFSET_Y);
        for (int i = 0; i < 9; i++) {
            // Nine spires spaced 2π/9 apart on radius 8, rotated by 0.2 rad, around the same point
            // as the height bump in computeCell.
            double angle = i * Math.PI * 2.0 / 9.0 + 0.2;
            placeFeature(ObjectType.ROCK_SPIRE, cx + (float) Math.cos(angle) * 8f,
                    cz + (float) Math.sin(angle) * 8f, 1.1f + random.nextFloat() * 0.35f, 0xF2EEE6);
        }
        placeFeature(ObjectType.ROCK, cx, cz, 1.4f, 0xF2EEE6);
    }

    private void scatterVegetation() {
        float cx = localToX(SPAWN_DISTANCE, 0f);
        float cz = localToY(SPAWN_DISTANCE, 0f);
        // Each sample draws one roll for a cascade of thresholds. Trees may only appear in the
        // first 60000 samples and grass in the first 70000, so later samples add sparser cover.
        for (int i = 0; i < 90000; i++) {
            float px = 4f + random.nextFloat() * (scaleX - 8f);
            float pz = 4f + random.nextFloat() * (scaleZ - 8f);
            int surface = surfaceBlock(px, pz);
            float roll = random.nextFloat();
            float fromCenter = distance2D(px, pz, halfX, halfZ);
            float altitude = surfaceHeight(px, pz);
            float dx = px - halfX;
            float dz = pz - halfZ;
            float along = dx * rotCos + dz * rotSin;
            float across = dx * rotNegSin + dz * rotCosB;
            // A strip in the local frame that widens with distance: at along 126 its half-width is
            // 10 + 7.56 = 17.56.
            boolean onRoad = along > -10f && along < 156f && Math.abs(across) < 10f + along * 0.06f;
            boolean blocked = fromCenter < 48f || distance2D(px, pz, anchorX, anchorY) < 30f || onRoad
                    || distance2D(px, pz, cx, cz) < 18f;

            if (surface == 1) {
                double density = noiseC.fractal(px / 75.0, pz / 75.0, 3) + (altitude > 30f ? 0.25 : 0.0);
                // On dense, unblocked ground the cascade gives trees below 0.12, shrubs below
                // 0.17, flowers below 0.30, small rocks below 0.33, and grass otherwise. Blocked
                // cells still get shrubs below 0.05, except on the strip beyond 20 from the
                // centre.
                float treeChance = blocked ? 0f : density > 0.08 ? 0.12f : fromCenter < 75f ? 0.004f : 0.012f;
                // The extra random draw only happens between altitudes 27 and 33, so whether it
                // occurs shifts every later draw in the sequence.
                boolean pine = altitude > 33f || (altitude > 27f && random.nextFloat() < 0.5f);
                if (i < 60000 && roll < treeChance) {
                    if (pine) placeDeadTree(ObjectType.TREE_PINE, px, pz, 0.85f + random.nextFloat() * 0.55f, 0xFFFFFF);
                    else placeDeadTree(ObjectType.TREE_OAK, px, pz, 0.85f + random.nextFloat() * 0.6f, pickLeafColor());
                } else if (roll < treeChance + (density > 0.08 ? 0.05f : 0.012f) && !(onRoad && fromCenter > 20f)) {
                    placeFeature(density > 0.08 && random.nextBoolean() ? ObjectType.FERN : ObjectType.BUSH,
                            px, pz, 0.8f + random.nextFloat() * 0.6f, pickLeafColor());
                } else if (roll < 0.30f) {
                    placeFeature(ObjectType.FLOWERS, px, pz, 0.8f + random.nextFloat() * 0.5f, pickFlowerColor());
                } else if (roll < 0.33f) {
                    placeFeature(ObjectType.ROCK_SMALL, px, pz, 0.8f + random.nextFloat(), 0xFFFFFF);
                } else if (i < 70000) {
                    placeFeature(ObjectType.GRASS, px, pz, 0.8f + random.nextFloat() * 0.7f, 0xFFFFFF);
                }
            } else if (surface == 3) {
                if (roll < 0.03f) placeFeature(ObjectType.ROCK, px, pz, 0.8f + random.nextFloat(), 0xF4F0EA);
                else if (roll < 0.04f) placeFeature(ObjectType.ROCK_SPIRE, px, pz, 0.8f + random.nextFloat() * 0.6f, 0xECE8E4);
                else if (roll < 0.08f && altitude < 50f) placeDeadTree(ObjectType.TREE_PINE, px, pz, 0.75f + random.nextFloat() * 0.45f, 0xFFFFFF);
            } else if (surface == 5) {
                if (roll < 0.04f && altitude < 64f) placeDeadTree(ObjectType.TREE_PINE, px, pz, 0.7f + random.nextFloat() * 0.4f, 0xE4F0FF);
            } else if (surface == 4) {
                if (roll < 0.04f) placeFeature(ObjectType.ROCK_SMALL, px, pz, 1f, 0xFFF0D8);
            }
        }
    }

    // Places a tree and a hidden dead variant at the same spot
    private void placeDeadTree(ObjectType type, float x, float z, float scale, int color) {
        // When placeFeature returns null, no hidden copy is added.
        Prop placed = placeFeature(type, x, z, scale, color);
        if (placed == null) return;
        // The copy reuses the placed position, takes a random yaw of roughly 0 to 2π, and is
        // scaled up by 1.3 for pines or 1.15 for other trees.
        Prop dead = new Prop(ObjectType.TREE_DEAD, placed.x, placed.y, placed.z,
                random.nextFloat() * 6.2832f, scale * (type == ObjectType.TREE_PINE ? 1.3f : 1.15f), 0xFFFFFF);
        dead.visible = false;
        chunk.props.add(dead);
    }

    private int pickLeafColor() {
        // Each call builds the array and picks one entry with equal odds.
        int[] colors = {0xFFFFFF, 0xE8FFD8, 0xFFF4C8, 0xD8F0C8};
        return colors[random.nextInt(colors.length)];
    }

    private int pickFlowerColor() {
        int[] colors = {0xFF5A6E, 0xFFD23C, 0xF4F4FF, 0xB070FF, 0xFF9A3C};
        return colors[random.nextInt(colors.length)];
    }
}
