/*
 * Generates a walled hillside town map into the world chunk. A Catmull-Rom path through fixed
 * control points and a rounded-square keep area are combined into a grid of signed distances,
 * which terrainHeight turns into terrain heights that paintColumn writes column by column.
 * generate then lays fixed structures over that terrain in a set order: stepped wall zones and
 * houses, walkways, a round tower, a raised deck, a channel, rocks and furnishings, followed by
 * vegetation scattered by surface block. Later passes read what earlier ones left through
 * surfaceHeight, surfaceBlock and findSurfaceY. All random placement draws from the one shared
 * random source, so reordering passes changes both the geometry and every later random result.
 */
package org.example.terrain;

import java.util.stream.IntStream;

final class CastleMapGenerator extends FeaturePlacer {
    /**
     * Becomes chunk.worldHeight in generate; paintColumn fills each column from its top up to that
     * level with block 8.
     */
    private static final float baseHeight = 16.0f;
    private static final float floorHeight = 18.5f;
    /**
     * The wall area spans x from 470 to 570 and z from wallMinY to wallMaxY, split along x into
     * four 22-unit zones whose floors rise by zoneHeightStep: 18.5, 23.5, 28.5 and 33.5.
     */
    private static final float zoneOriginX = 470.0f;
    private static final float wallMinY = 338.0f;
    private static final float wallMaxY = 512.0f;
    private static final float zoneWidth = 22.0f;
    private static final float zoneHeightStep = 5.0f;
    private static final float keepCenterX = 412.0f;
    private static final float keepCenterY = 425.0f;
    private static final float keepRadiusX = 86.0f;
    private static final float keepRadiusY = 86.0f;
    /**
     * Each row is x, z and a radius. pathDistance subtracts the radius interpolated along the
     * curve, so larger third values give a wider corridor at that point.
     */
    private static final float[][] controlPoints = {
            {372.0f, 820.0f, 130.0f},
            {380.0f, 700.0f, 72.0f},
            {356.0f, 612.0f, 48.0f},
            {378.0f, 526.0f, 42.0f},
            {400.0f, 425.0f, 56.0f},
            {374.0f, 344.0f, 36.0f},
            {340.0f, 282.0f, 31.0f},
            {322.0f, 206.0f, 34.0f},
            {338.0f, 150.0f, 27.0f},
            {352.0f, 112.0f, 16.0f}
    };
    private static final float towerX = 284.0f;
    private static final float cityOriginX = zoneOriginX;
    private static final float centerY = 300.0f;
    /**
     * Flat x, z, radius triples, one per sample; sample i starts at index i * 3.
     */
    private final float[] curvePoints;
    private final int curveLength;
    /**
     * Holds one sample per world unit, stored x-major at index x * gridDepth + z. Values are
     * negative inside the path corridor or the keep shape.
     */
    private float[] heightGrid;
    private int gridWidth;
    private int gridDepth;

    CastleMapGenerator(World world) {
        super(world);
        int samplesPerSegment = 12;
        // With 10 control points and 12 samples per segment this gives 9 * 12 + 1 = 109 samples,
        // or 327 floats.
        this.curveLength = (controlPoints.length - 1) * samplesPerSegment + 1;
        this.curvePoints = new float[this.curveLength * 3];
        for (int segment = 0; segment < controlPoints.length - 1; segment++) {
            for (int step = 0; step < samplesPerSegment; step++) {
                float t = (float) step / samplesPerSegment;
                // Clamping the neighbour indices repeats the first or last control point, so both
                // end segments still get the four inputs the spline needs.
                float[] before = controlPoints[Math.max(0, segment - 1)];
                float[] start = controlPoints[segment];
                float[] end = controlPoints[segment + 1];
                float[] after = controlPoints[Math.min(controlPoints.length - 1, segment + 2)];
                for (int axis = 0; axis < 3; axis++) {
                    this.curvePoints[(segment * samplesPerSegment + step) * 3 + axis] = cubicInterpolate(before[axis], start[axis], end[axis], after[axis], t);
                }
            }
        }
        // The loop stops at t = 11/12 on each segment, so the last control point is copied in to
        // end the curve exactly on it.
        System.arraycopy(controlPoints[controlPoints.length - 1], 0, this.curvePoints, (this.curveLength - 1) * 3, 3);
    }

    // Catmull-Rom spline segment between v1 and v2.
    private static float cubicInterpolate(float v0, float v1, float v2, float v3, float t) {
        // At t = 0 the sum reduces to v1, and at t = 1 the coefficients cancel to 2 * v2 / 2 = v2,
        // so each sampled segment starts and ends on its control points.
        return 0.5f * (2.0f * v1 + (v2 - v0) * t + (2.0f * v0 - 5.0f * v1 + 4.0f * v2 - v3) * t * t + (3.0f * v1 - v0 - 3.0f * v2 + v3) * t * t * t);
    }

    @Override
    void generate() {
        this.chunk.worldHeight = World.toCell(baseHeight);
        this.chunk.seaLevel = World.toCell(70.0);
        this.trunkBlock = 17;
        this.leafBlock = 23;
        // The extra sample on each axis lets interpolateHeight read ix + 1 at the far edge.
        this.gridWidth = (int) this.scaleX + 1;
        this.gridDepth = (int) this.scaleZ + 1;
        this.heightGrid = new float[this.gridWidth * this.gridDepth];
        // Running x in parallel works because each x writes only its own run of gridDepth entries,
        // and both distance functions read only static or constructor-built data. Taking the
        // minimum of the two signed distances joins the corridor and the keep into one low region.
        IntStream.range(0, this.gridWidth).parallel().forEach(x -> {
            for (int z = 0; z < this.gridDepth; z++) {
                this.heightGrid[x * this.gridDepth + z] = Math.min(pathDistance(x, z), keepDistance(x, z));
            }
        });
        // The grid must be filled first, because paintColumn reaches it through terrainHeight.
        // Each later pass builds on the blocks written by the ones before it.
        forEachColumn(this::paintColumn);
        paintWalls();
        paintBuildings();
        paintTowers();
        paintKeep();
        paintGate();
        paintMoat();
        paintRocks();
        paintFurnishings();
        scatterVegetation();
        setBounds(cityOriginX - 18.0f, keepCenterY, 150.0f, floorHeight);
        // A marker is added only at those fixed points whose final surface lies between 17 and
        // floorHeight + 6 (24.5) and whose surface block is not 8.
        for (float[] point : new float[][]{
                {478.0f, 348.0f}, {478.0f, 502.0f},
                {500.0f, 522.0f}, {510.0f, 330.0f}, {440.0f, 552.0f}, {424.0f, 300.0f},
                {312.0f, 430.0f}, {424.0f, 330.0f},
                {300.0f, 300.0f}, {560.0f, 520.0f},
                {566.0f, 330.0f}, {446.0f, 540.0f}, {318.0f, 386.0f}
        }) {
            float height = surfaceHeight(point[0], point[1]);
            if (height > 17.0f && height < floorHeight + 6.0f && surfaceBlock(point[0], point[1]) != 8) {
                addSurfaceMarker(point[0], point[1]);
            }
        }
    }

    // Distance to the sampled curve minus its interpolated radius.
    private float pathDistance(float x, float z) {
        // Projects the point onto every polyline segment between consecutive samples and keeps the
        // closest one, along with the radius at that projection.
        float minDistSq = Float.MAX_VALUE;
        float bestHeight = 0.0f;
        for (int i = 0; i < this.curveLength - 1; i++) {
            float x0 = this.curvePoints[i * 3];
            float z0 = this.curvePoints[i * 3 + 1];
            float x1 = this.curvePoints[i * 3 + 3];
            float z1 = this.curvePoints[i * 3 + 4];
            float dx = x1 - x0;
            float dz = z1 - z0;
            float lenSq = dx * dx + dz * dz;
            // Clamping t keeps the projection on the segment. A zero-length segment uses its start
            // point.
            float t = lenSq > 0.0f ? Math.clamp(((x - x0) * dx + (z - z0) * dz) / lenSq, 0.0f, 1.0f) : 0.0f;
            float px = x0 + dx * t - x;
            float pz = z0 + dz * t - z;
            float distSq = px * px + pz * pz;
            if (distSq < minDistSq) {
                minDistSq = distSq;
                // The radius is blended between the segment's two samples at the same t as the
                // closest point.
                bestHeight = this.curvePoints[i * 3 + 2] + (this.curvePoints[i * 3 + 5] - this.curvePoints[i * 3 + 2]) * t;
            }
        }
        // A point lying exactly on a sample with radius 56 returns 0 - 56 = -56; a point 70 units
        // from it returns 14.
        return (float) Math.sqrt(minDistSq) - bestHeight;
    }

    private static float keepDistance(float x, float z) {
        // Measures signed distance to a power-4 superellipse around the keep center, scaled by the
        // radius, and takes its maximum with x - cityOriginX, which cuts the shape off at x = 470.
        // At (412, 425) this gives max(-86, -58) = -58. At (498, 425) it gives max(0, 28) = 28.
        return Math.max(((float) Math.pow(Math.pow(Math.abs((double) ((x - keepCenterX) / keepRadiusX)), 4.0) + Math.pow(Math.abs((double) ((z - keepCenterY) / keepRadiusY)), 4.0), 0.25) - 1.0f) * Math.min(keepRadiusX, keepRadiusY), x - cityOriginX);
    }

    private static boolean inWallArea(float x, float z) {
        // The x bound is half-open and the z bounds are inclusive: z = 512 counts as inside, x =
        // 570 does not.
        return x >= cityOriginX && z >= wallMinY && z <= wallMaxY && x < 570.0f;
    }

    private static int zoneIndex(float x) {
        // For example, x = 520 gives floor(50 / 22) = 2. Any x west of 470 clamps to zone 0 and
        // any x from 558 onward clamps to zone 3.
        return Math.clamp((int) Math.floor((x - cityOriginX) / zoneWidth), 0, 3);
    }

    private static float zoneHeight(int zone) {
        return floorHeight + zone * zoneHeightStep;
    }

    private float interpolateHeight(float x, float z) {
        // Clamping to size - 1.001 keeps ix + 1 and iz + 1 inside the grid. Positions outside the
        // map take the nearest edge values.
        float gx = Math.clamp(x, 0.0f, this.gridWidth - 1.001f);
        float gz = Math.clamp(z, 0.0f, this.gridDepth - 1.001f);
        int ix = (int) gx;
        int iz = (int) gz;
        float fx = gx - ix;
        float fz = gz - iz;
        return (this.heightGrid[ix * this.gridDepth + iz] * (1.0f - fx) + this.heightGrid[(ix + 1) * this.gridDepth + iz] * fx) * (1.0f - fz)
                + (this.heightGrid[ix * this.gridDepth + iz + 1] * (1.0f - fx) + this.heightGrid[(ix + 1) * this.gridDepth + iz + 1] * fx) * fz;
    }

    private float terrainHeight(float x, float z) {
        // The plateau mask runs from 0 to 1. It suppresses the large noiseD bumps and the terrace
        // steps, and it enables the small plateau rise.
        float plateau = plateauMask(x, z);
        float base = interpolateHeight(x, z)
                + ((float) this.noiseF.sample(x / 23.0, z / 23.0) * 3.0f
                + (float) this.noiseD.sample(x / 70.0, z / 70.0) * 9.0f * (1.0f - plateau));
        // edge is 1 away from the border and drops to 0 as the larger normalized distance from the
        // map center goes from 0.9 to 0.99, with slight noise on that distance. It is the blend
        // weight passed to lerp with 2.0.
        float edge = 1.0f - (float) smoothstep(0.9, 0.99, Math.max(Math.abs(x - this.halfX) / this.halfX, Math.abs(z - this.halfZ) / this.halfZ) + (float) this.noiseE.sample(x / 60.0, z / 60.0) * 0.03f);
        // Inside the corridor or keep, the height sinks with depth, capped at 9 below 13.5. For
        // example, base = -10 gives 13.5 - 3 = 10.5, and base = -40 or lower gives 4.5. This
        // branch returns before the edge blend is applied.
        if (base < 0.0f) {
            return 13.5f - Math.min(9.0f, -base * 0.3f) + (float) this.noiseE.sample(x / 9.0, z / 9.0) * 0.6f;
        }
        // Ridge factor: it peaks at 1 where noiseB is near 0 and reaches 0 once |noiseB| is at
        // least 1/2.4.
        double pow = Math.pow(Math.max(0.0, 1.0 - Math.abs(this.noiseB.sample(x / 110.0, z / 110.0, 4)) * 2.4), 2.0);
        // The height sums several terms: a low rise of up to 1.8; a plateau bump; terraces of
        // about 8.5 units whose step count comes from floor(smoothstep * 3.6 + noise + 0.35),
        // clamped at 0 and damped by the plateau; and mountains that start to grow past base 16
        // and are lifted by the ridge factor.
        return (float) lerp(2.0, 16.6f + Math.min(base, 6.0f) * 0.3f
                + (float) (smoothstep(4.0, 40.0, base) * (4.0 + this.noiseA.sample(x / 45.0, z / 45.0, 3) * 3.0) * plateau)
                + Math.max(0.0f, (float) Math.floor(smoothstep(5.0, 46.0, base) * 3.6 + this.noiseC.sample(x / 34.0, z / 34.0) * 0.7 + 0.35))
                * (8.5f + (float) this.noiseD.sample(x / 50.0, z / 50.0) * 1.5f) * (1.0f - plateau)
                + (float) (smoothstep(16.0, 130.0, base) * (22.0 + pow * 30.0 + this.noiseA.sample(x / 90.0, z / 90.0, 3) * 8.0) * (0.55f + 0.45f * plateau)), edge);
    }

    private static float plateauMask(float x, float z) {
        // Combines, by maximum, a large rectangle over the wall area, a smaller rectangle around
        // the tower site, and a band that ramps up between z 600 and 660.
        return Math.max(softRectMask(x, z, 410.0f, 288.0f, 620.0f, 572.0f, 30.0f),
                Math.max(softRectMask(x, z, 282.0f, 372.0f, 336.0f, 448.0f, 14.0f),
                        (float) smoothstep(600.0, 660.0, z)));
    }

    private static float softRectMask(float x, float z, float left, float top, float right, float bottom, float feather) {
        // Uses the Euclidean distance from the point to the rectangle, which is 0 inside it, so
        // the mask is 1 inside and falls off across feather units outside.
        return 1.0f - (float) smoothstep(0.0, feather, Math.hypot(Math.max(0.0f, Math.max(left - x, x - right)), Math.max(0.0f, Math.max(top - z, z - bottom))));
    }

    private void paintColumn(int x, int z) {
        float wx = cellCenter(x);
        float wz = cellCenter(z);
        boolean inWall = inWallArea(wx, wz);
        int top;
        int topBlock;
        int sideBlock;
        int wallFlag = 0;
        int sideFlag = 0;
        float height;
        if (inWall) {
            int zone = zoneIndex(wx);
            height = zoneHeight(zone);
            // sideFlag marks an exposed face when the zone to the west (wx - 1), or the terrain
            // 1.2 units outward in z at the wall area's north or south edge, sits more than 0.5
            // below this floor. For example, wx = 492.25 is in zone 1 (23.5) while 491.25 is in
            // zone 0 (18.5), so the column is flagged.
            sideFlag = Math.min(zoneHeight(zoneIndex(wx - 1.0f)),
                    inWallArea(wx, wz - 1.0f) && inWallArea(wx, wz + 1.0f) ? height
                    : Math.min(height, terrainHeight(wx, wz + (wz < keepCenterY ? -1.2f : 1.2f)))) < height - 0.5f ? 1 : 0;
            // offset is the position within the current zone, from 0 to 22.
            float offset = wx - cityOriginX - zone * zoneWidth;
            // Zone 0 is flagged whole. In other zones only the first 6 units, and the last 3 units
            // of zones 1 and 2, get block 17 tops instead of 1.
            wallFlag = (zone == 0 || offset < 6.0f || (offset > 19.0f && zone < 3)) ? 1 : 0;
            topBlock = wallFlag != 0 ? 17 : 1;
            sideBlock = 2;
        } else {
            height = terrainHeight(wx, wz);
            float hx = terrainHeight(wx + 1.0f, wz);
            float hz = terrainHeight(wx, wz + 1.0f);
            float slope = Math.max(Math.abs(hx - height), Math.abs(hz - height));
            // The highland threshold varies with noise, between about 68 and 80.
            int highland = (height > 74.0f + (float) this.noiseC.sample(wx / 30.0, wz / 30.0) * 6.0f) ? 1 : 0;
            // The checks run in order: low ground below 17.6 wins over steep ground, and steep
            // ground (a neighbour more than 1.1 apart) wins over highland.
            if (height < floorHeight - 0.9f) {
                topBlock = 4;
                sideBlock = 4;
            } else if (slope > 1.1f) {
                topBlock = 3;
                sideBlock = 3;
            } else if (highland != 0) {
                topBlock = 5;
                sideBlock = 3;
            } else {
                topBlock = 1;
                sideBlock = 2;
            }
        }
        // Heights are doubled into cell rows and kept between 2 and sizeY - 12. For example,
        // height 18.5 gives top 37.
        top = (int) Math.max(2.0, Math.min(this.sizeY - 12, Math.floor(height * 2.0f)));
        for (int y = 0; y <= top; y++) {
            int depth = top - y;
            int block;
            // Rows 0 and 1 are always block 9. Flagged faces are solid 17 with noisy 18 on top.
            // Otherwise the column is a top block, then three side blocks, then block 3.
            if (y < 2) {
                block = 9;
            } else if (sideFlag != 0) {
                block = (depth == 0 && noiseAt(x, z, 9) < 0.3) ? 18 : 17;
            } else if (depth == 0) {
                block = (wallFlag != 0 && noiseAt(x, z, 7) < 0.1) ? 18 : topBlock;
            } else if (depth < 4) {
                block = sideBlock;
            } else {
                block = 3;
            }
            this.chunk.setBlock(x, y, z, (byte) block);
        }
        // Columns whose top is below chunk.worldHeight are filled with block 8 up to that level. Later
        // passes treat 8 like empty space.
        for (int y = top + 1; y < this.chunk.worldHeight; y++) {
            this.chunk.setBlock(x, y, z, (byte) 8);
        }
    }

    private void paintWalls() {
        // Builds a two-cell-thick wall on the cells at and just west of cityOriginX, from row 2 up
        // to the row below the floor.
        for (int z = World.toCell(wallMinY); z <= World.toCell(wallMaxY); z++) {
            for (int x = World.toCell(cityOriginX) - 1; x <= World.toCell(cityOriginX); x++) {
                int top = World.toCell(floorHeight) - 1;
                for (int y = 2; y <= top; y++) {
                    setBlock(x, y, z, noiseAt(x, z * 3 + y, 12) < 0.15 ? (byte) 18 : (byte) 17);
                }
            }
        }
        // Places small block-6 boxes every 9 units along the wall top.
        for (float z = wallMinY + 6.0f; z < wallMaxY - 4.0f; z += 9.0f) {
            fillBox(cityOriginX + 0.5f, floorHeight, z, cityOriginX + 1.0f, floorHeight + 0.5f, z + 0.5f, (byte) 6);
        }
    }

    private void paintBuildings() {
        // Ramps climb from the lower zone's floor to the next zone's floor over the last 11 units
        // before each zone boundary (492, 514, 536), at the listed z positions.
        for (int tier = 1; tier <= 3; tier++) {
            float x = cityOriginX + tier * zoneWidth;
            float lowerBase = zoneHeight(tier - 1);
            float upperBase = zoneHeight(tier);
            for (float z : tier == 1 ? new float[]{wallMinY + 12.0f, keepCenterY - 5.0f, wallMaxY - 12.0f}
                    : tier == 2 ? new float[]{wallMinY + 26.0f, keepCenterY, wallMaxY - 26.0f}
                    : new float[]{keepCenterY - 20.0f, keepCenterY + 20.0f}) {
                buildSlope(x - 11.0f, z, lowerBase, x + 0.2f, z, upperBase, 4.0f, (byte) 17, true, 0.0f);
            }
        }
        // Puts houses along zone 0 at x = 485; those at even indices get the HUT decoration.
        float[] zs3 = {wallMinY + 28.0f, wallMinY + 50.0f, wallMinY + 66.0f, keepCenterY + 15.0f, keepCenterY + 37.0f, keepCenterY + 59.0f};
        for (int i = 0; i < zs3.length; i++) {
            BuildingPlacer.HouseStyle house = BuildingPlacer.placeHouse(this, cityOriginX + 15.0f, zs3[i], true, 11.0f, 3.4f, BuildingPlacer.STYLE_B, floorHeight);
            if (i % 2 == 0) {
                BuildingDecorator.decorate(this, house, BuildingDecorator.BuildingType.HUT);
            }
        }
        BuildingDecorator.BuildingType[] types = {BuildingDecorator.BuildingType.LONGHOUSE, BuildingDecorator.BuildingType.TAVERN,
                BuildingDecorator.BuildingType.SMITHY, BuildingDecorator.BuildingType.HUT};
        int i = 0;
        for (int tier = 1; tier <= 2; tier++) {
            float x = cityOriginX + tier * zoneWidth + 14.0f;
            float base = zoneHeight(tier);
            // Houses step every 17 units along z in zones 1 and 2. The skip tests keep them clear
            // of the ramp positions used above: 350, 420 and 500 in tier 1, and 364, 425 and 486
            // in tier 2, with a wider gap at the center of tier 2.
            for (float z = wallMinY + 8.0f; z <= wallMaxY - 8.0f; z += 17.0f) {
                if (Math.abs(z - (tier == 1 ? keepCenterY - 5.0f : keepCenterY)) < 9.0f) continue;
                if (Math.abs(z - (tier == 1 ? wallMinY + 12.0f : wallMinY + 26.0f)) < 7.0f) continue;
                if (Math.abs(z - (tier == 1 ? keepCenterY + 75.0f : keepCenterY + 61.0f)) < 7.0f) continue;
                if (tier == 2 && Math.abs(z - keepCenterY) < 26.0f) continue;
                // For example, z = 346 gives 20 % 3 = 2, so the house is gabled; z = 363 gives 21
                // % 3 = 0, so it is flat.
                boolean gabled = (int) (z / 17.0f) % 3 != 0;
                BuildingPlacer.HouseStyle house = gabled
                        ? BuildingPlacer.placeHouse(this, x, z, true, 12.0f + i % 3 * 1.5f, 3.6f, (i % 4 == 3 ? BuildingPlacer.STYLE_A : BuildingPlacer.STYLE_B), base)
                        : BuildingPlacer.placeHouse(this, x, z, false, 11.0f, 3.3f, BuildingPlacer.STYLE_B, base);
                // i is shared across both tiers, so the building type keeps cycling through all
                // four from one tier into the next.
                BuildingDecorator.decorate(this, house, types[i++ % types.length]);
            }
        }
        placeSupportBlock(527.0f, keepCenterY, zoneHeight(2));
        paintGoldenHall(552.0f, keepCenterY, zoneHeight(3));
    }

    private void placeSupportBlock(float x, float z, float base) {
        // Lays a floor one cell below base across 18 by 36 units, speckled with block 18.
        for (int cx = World.toCell(x - 9.0f); cx <= World.toCell(x + 9.0f); cx++) {
            for (int cz = World.toCell(z - 18.0f); cz <= World.toCell(z + 18.0f); cz++) {
                setBlock(cx, World.toCell(base) - 1, cz, noiseAt(cx, cz, 21) < 0.14 ? (byte) 18 : (byte) 17);
            }
        }
        fillCylinder(x, z, 2.0f, base, base + 1.0f, (byte) 17);
        // Hollows the inner radius of the 2-unit cylinder from half a unit up with block 8,
        // leaving a rim.
        fillCylinder(x, z, 1.3f, base + 0.5f, base + 1.0f, (byte) 8);
        for (int side = -1; side <= 1; side += 2) {
            fillBox(x - 1.8f, base + 1.0f, z + side * 1.8f - 0.25f, x - 1.3f, base + 3.2f, z + side * 1.8f + 0.25f, (byte) 6);
            fillBox(x + 1.3f, base + 1.0f, z + side * 1.8f - 0.25f, x + 1.8f, base + 3.2f, z + side * 1.8f + 0.25f, (byte) 6);
        }
        fillBox(x - 2.0f, base + 3.2f, z - 2.2f, x + 2.0f, base + 3.7f, z + 2.2f, (byte) 32);
        // Places six rows, 6 units apart, alternating between x - 6 and x + 6. Banner colours
        // cycle through three values.
        for (int i = 0; i < 6; i++) {
            float rowZ = z - 15.0f + i * 6;
            float crateX = x + (i % 2 == 0 ? -6 : 6);
            placeFeature(ObjectType.CRATE, crateX, rowZ, 1.0f, 16777215);
            placeFeature(ObjectType.BARREL, crateX + 1.2f, rowZ + 0.5f, 1.0f, 16777215);
            placeFeature(ObjectType.BANNER, crateX + (i % 2 == 0 ? -1.5f : 1.5f), rowZ - 1.5f, 1.0f, new int[]{14170666, 15777856, 2910928}[i % 3]);
        }
        spawnFeature(ObjectType.HEARTH, x - 6.0f, base, z + 17.0f, 1.1f, 16777215);
    }

    private void paintGoldenHall(float x, float z, float base) {
        // Writes floor cells only where the noise is below 0.5, giving a patchy floor.
        for (int cx = World.toCell(x - 12.0f); cx <= World.toCell(x + 12.0f); cx++) {
            for (int cz = World.toCell(z - 28.0f); cz <= World.toCell(z + 28.0f); cz++) {
                if (noiseAt(cx, cz, 5) < 0.5) {
                    setBlock(cx, World.toCell(base) - 1, cz, (byte) 17);
                }
            }
        }
        BuildingDecorator.decorate(this, BuildingPlacer.placeHouse(this, x, z, false, 40.0f, 7.5f, BuildingPlacer.STYLE_B, base), BuildingDecorator.BuildingType.GOLDEN_HALL);
        // Mirrors the braziers, banners and statues across z with side = -1 and +1.
        for (int side = -1; side <= 1; side += 2) {
            placeFeature(ObjectType.BRAZIER, x - 9.0f, z + side * 6, 1.2f, 16777215);
            spawnFeature(ObjectType.BANNER, x - 10.5f, base, z + side * 3, 1.5f, side < 0 ? 14170666 : 2910928);
            placeFeature(ObjectType.STATUE, x - 10.0f, z + side * 22, 1.1f, 16777215);
        }
    }

    private void paintTowers() {
        // Each entry is a z position and how far the walkway reaches west from the wall.
        float[][] towers = {{wallMinY + 27.0f, 24.0f}, {wallMinY + 67.0f, 30.0f}, {wallMinY + 107.0f, 40.0f}, {wallMinY + 147.0f, 26.0f}};
        for (int i = 0; i < towers.length; i++) {
            float z = towers[i][0];
            float length = towers[i][1];
            float x = cityOriginX;
            float xStart = cityOriginX - length;
            float topY = floorHeight - 0.5f;
            // Lays a slab from topY - 0.5 to topY, 3 units wide.
            fillBox(xStart, topY - 0.5f, z - 1.5f, x, topY, z + 1.5f, (byte) 30);
            for (float stepX = xStart + 0.5f; stepX < x; stepX += 4.0f) {
                for (int side = -1; side <= 1; side += 2) {
                    float colX = stepX;
                    float colZ = z + side * 1.25f;
                    // Each post is drawn downward from just above the slab and stops once it meets
                    // a block other than 0 or 8 below the slab, so posts end at the ground.
                    for (int y = World.toCell(topY) + 1; y >= 2; y--) {
                        int block = getBlock(World.toCell(colX), y, World.toCell(colZ));
                        if (y < World.toCell(topY) - 1 && block != 8 && block != 0) break;
                        setBlock(World.toCell(colX), y, World.toCell(colZ), (byte) 6);
                    }
                }
            }
            placeFeature(ObjectType.LANTERN, xStart + 1.0f, z, 1.0f, 16777215);
            if (i != 2) {
                // Every walkway except the third gets a wall, set 5.4 units to alternating sides.
                WallBuilder.carveWall(this, xStart + length / 2.0f, z + (i % 2 == 0 ? 1.0f : -1.0f) * 5.4f, Math.PI, 16.0f, Math.min(18.0f, length - 4.0f), 4.6f, i == 1 ? 1 : 0, (byte) 11, (byte) 5);
            }
        }
        this.chunk.spawnArea = new float[]{cityOriginX - 30.0f, 451.5f, (float) (Math.PI / 2.0)};
        // Every iteration draws two floats before the anchor check, so skipped spots still advance
        // the random sequence used by later passes.
        for (int i = 0; i < 16; i++) {
            float z = wallMinY + 6.0f + i * 11 + this.random.nextFloat() * 4.0f;
            float x = cityOriginX + 3.0f + this.random.nextFloat() * 5.0f;
            if (isNearAnchor(x, z, 3.0f)) continue;
            placeFeature(ObjectType.CRATE, x, z, 1.0f, 16777215);
            if (this.random.nextBoolean()) {
                placeFeature(ObjectType.BARREL, x + 1.1f, z + 0.3f, 1.0f, 16777215);
            }
            if (this.random.nextFloat() < 0.3f) {
                spawnFeature(ObjectType.CRATE, x, floorHeight + 0.9f, z, 0.8f, 16777215);
            }
        }
        // Braziers stand every 30 units, just inside the wall line.
        for (float z = wallMinY + 4.0f; z < wallMaxY; z += 30.0f) {
            placeFeature(ObjectType.BRAZIER, 471.8f, z, 1.0f, 16777215);
        }
    }

    private void paintKeep() {
        // The tower stands on at least floorHeight + 6, or on higher ground if the surface there
        // is higher.
        float baseY = Math.max(surfaceHeight(towerX, 470.0f), floorHeight + 6.0f);
        buildMound(towerX, 470.0f, 12.0f, baseY, 30.0f, (byte) 3, (byte) 1, true);
        float halfSize = 5.5f;
        float keepHeight = 24.0f;
        for (int x = World.toCell(towerX - halfSize); x <= World.toCell(towerX + halfSize); x++) {
            for (int z = World.toCell(470.0f - halfSize); z <= World.toCell(470.0f + halfSize); z++) {
                float dist = distance2D(cellCenter(x), cellCenter(z), towerX, 470.0f);
                if (dist > halfSize) continue;
                fillBelow(cellCenter(x), cellCenter(z), baseY, (byte) 17);
                int inner = dist > halfSize - 1.0f ? 1 : 0;
                // offset is the height above baseY, since rows convert to height as y * 0.5. Cells
                // 1 unit or more inside the rim are cleared, except for block-30 floor stripes at
                // every 6 units above 1. Rim cells are solid, except slots at offsets 3 to 4.5 on
                // the cells aligned with the center in x or z.
                for (int y = World.toCell(baseY); y < World.toCell(baseY + keepHeight); y++) {
                    float offset = y * 0.5f - baseY;
                    boolean stripe = inner == 0 && (offset % 6.0f) < 0.5f && offset > 1.0f;
                    boolean trim = inner != 0 && (offset % 6.0f) > 3.0f && (offset % 6.0f) < 4.5f && (Math.abs(cellCenter(x) - towerX) < 0.6f || Math.abs(cellCenter(z) - 470.0f) < 0.6f);
                    setBlock(x, y, z, inner != 0 && !trim ? (noiseAt(x, z + y, 17) < 0.12 ? (byte) 18 : (byte) 17) : (stripe ? (byte) 30 : (byte) 0));
                }
                setBlock(x, World.toCell(baseY + keepHeight) - 1, z, (byte) 17);
            }
        }
        // The box spans the east side of the rim, from baseY up 2.5 units.
        fillBox(towerX + halfSize - 1.2f, baseY, 469.1f, towerX + halfSize + 0.3f, baseY + 2.5f, 470.9f);
        BoxFiller.fill(this, towerX, 470.0f, halfSize + 0.3f, baseY, baseY + keepHeight, (byte) 17, (byte) 17, BoxFiller.FillMode.TOWER);
        spawnFeature(ObjectType.BRAZIER, towerX, baseY + keepHeight, 470.0f, 1.6f, 16777215);
        spawnFeature(ObjectType.BANNER, towerX + 3.0f, baseY + keepHeight, 473.0f, 1.4f, 14170666);
        // A ramp runs from the wall-area floor up to the tower base.
        buildSlope(towerX + 32.0f, keepCenterY + 13.0f, floorHeight, towerX + 7.0f, keepCenterY + 36.0f, baseY, 4.0f, (byte) 17, true, 0.0f);
        // Any column in this area whose surface is above floorHeight + 1 is cut down to
        // floorHeight, and block 4 is set one row below.
        for (int x = World.toCell(290.0); x <= World.toCell(328.0); x++) {
            for (int z = World.toCell(keepCenterY - 45.0f); z <= World.toCell(keepCenterY + 15.0f); z++) {
                int surface = findSurfaceY(x, z);
                if (surface * 0.5f > floorHeight + 1.0f) {
                    for (int y = World.toCell(floorHeight); y <= surface; y++) {
                        setBlock(x, y, z, (byte) 0);
                    }
                    setBlock(x, World.toCell(floorHeight) - 1, z, (byte) 4);
                }
            }
        }
        for (int i = 0; i < 2; i++) {
            BuildingDecorator.decorate(this, BuildingPlacer.placeHouse(this, 303.0f, keepCenterY - 33 + i * 26, true, 14.0f, 4.0f, BuildingPlacer.STYLE_A, floorHeight), i == 0 ? BuildingDecorator.BuildingType.SMITHY : BuildingDecorator.BuildingType.LONGHOUSE);
        }
        WallBuilder.carveWall(this, 317.0f, keepCenterY - 20.0f, 0.0, 17.3f, 15.0f, 4.2f, 2, (byte) 30, (byte) 30);
        for (int i = 0; i < 5; i++) {
            placeFeature(ObjectType.CRATE, 312.0f + this.random.nextFloat() * 8.0f, keepCenterY + 1.0f + this.random.nextFloat() * 8.0f, 1.0f, 16777215);
        }
    }

    private void paintGate() {
        // The deck runs at floorHeight + 8 from x = 292 to 418, centered on z = 300.
        float height = floorHeight + 8.0f;
        float startX = cityOriginX - 178.0f;
        float endX = cityOriginX - 52.0f;
        fillBox(startX - 6.0f, height, centerY - 3.0f, endX + 6.0f, height + 4.0f, centerY + 3.0f);
        // The outer rows (|dz| = 2.5) get block 6 and the rest block 30. Railing posts stand where
        // (int) (x * 2) % 6 is 0: x = 294.0 gives 588 % 6 = 0 and gets a post, while x = 294.5
        // gives 1 and the cell is cleared.
        for (float x = startX; x <= endX; x += 0.5f) {
            for (float dz = -2.5f; dz <= 2.5f; dz += 0.5f) {
                int cx = World.toCell(x);
                int cz = World.toCell(centerY + dz);
                int y = World.toCell(height) - 1;
                setBlock(cx, y, cz, Math.abs(dz) > 2.2f ? (byte) 6 : (byte) 30);
                if (Math.abs(dz) > 2.2f) {
                    setBlock(cx, y + 1, cz, (int) (x * 2.0f) % 6 == 0 ? (byte) 6 : (byte) 0);
                }
                if (Math.abs(dz) > 2.2f && (int) (x * 2.0f) % 6 == 0) {
                    setBlock(cx, y + 2, cz, (byte) 6);
                }
            }
        }
        for (int i = -1; i <= 1; i += 2) {
            buildPath(startX, centerY + i * 2.6f, endX, centerY + i * 2.6f, height + 1.0f, 0.5f, 0.4f, (byte) 6, 0.0f);
        }
        // Piers are placed every 18 units, but only where the ground is more than 3 below the
        // deck. Each runs from row 2 up to the deck and ends in a wider cap.
        for (float x = startX + 14.0f; x < endX - 8.0f; x += 18.0f) {
            if (surfaceHeight(x, centerY) > height - 3.0f) continue;
            fillBox(x - 1.6f, 2.0f, centerY - 3.2f, x + 1.6f, height - 0.5f, centerY + 3.2f, (byte) 17);
            fillBox(x - 2.1f, height - 1.5f, centerY - 3.7f, x + 2.1f, height - 1.0f, centerY + 3.7f, (byte) 17);
        }
        // An end ramp is added only where the ground 14 units out is more than 1 below the deck.
        // It slopes down to that ground, never below floorHeight.
        float rightHeight = surfaceHeight(endX + 14.0f, centerY);
        float leftHeight = surfaceHeight(startX - 14.0f, centerY);
        if (rightHeight < height - 1.0f) {
            buildSlope(endX, centerY, height, endX + 16.0f, centerY, Math.max(rightHeight, floorHeight), 5.0f, (byte) 17, true, 0.0f);
        }
        if (leftHeight < height - 1.0f) {
            buildSlope(startX, centerY, height, startX - 16.0f, centerY, Math.max(leftHeight, floorHeight), 5.0f, (byte) 17, true, 0.0f);
        }
        addHookRing(355.0f, height - 3.5f, centerY + 2.6f, World.toCell(height) - 1);
    }

    private void paintMoat() {
        // Steps north in 0.5-unit steps from z = 104 to the first point whose surface reaches 28.
        // If none is found before z = 30, nothing is built.
        float x = cityOriginX - 118.0f;
        float z = 104.0f;
        while (z > 30.0f && surfaceHeight(x, z) < 28.0f) {
            z -= 0.5f;
        }
        if (z <= 30.0f) return;
        int surface = findSurfaceY(World.toCell(x), World.toCell(z));
        int top = World.toCell(z) + 1;
        // For seven columns, the surface block of 24 cells running north is replaced with 8 and
        // the block beneath with 3. Columns with a negative surface result are skipped.
        for (int dx = -3; dx <= 3; dx++) {
            int cx = World.toCell(x) + dx;
            for (int step = 0; step < 24; step++) {
                int cz = World.toCell(z) - step;
                int surf = findSurfaceY(cx, cz);
                if (surf >= 0) {
                    setBlock(cx, surf, cz, (byte) 8);
                    setBlock(cx, surf - 1, cz, (byte) 3);
                }
            }
            // Fills the empty cells of the row just south of the start, from the center column's
            // surface down to worldHeight - 1, with block 8.
            for (int y = surface; y >= this.chunk.worldHeight - 1; y--) {
                if (getBlock(cx, y, top) == 0) {
                    setBlock(cx, y, top, (byte) 8);
                }
            }
        }
    }

    private void paintRocks() {
        float[][] rocks = {{322.0f, 668.0f, 9.0f}, {430.0f, 690.0f, 7.0f}};
        for (float[] rock : rocks) {
            // The mound heights are 19 + r * 0.2, which gives 20.8 and 20.4.
            buildMound(rock[0], rock[1], rock[2], 19.0f + rock[2] * 0.2f, 20.0f, (byte) 3, (byte) 1, true);
            placeFeature(ObjectType.ROCK, rock[0] + 2.0f, rock[1] - 1.0f, 1.6f, 16777215);
        }
        float x = rocks[0][0];
        float z = rocks[0][1];
        // The height is read after the mounds are built, so the pillar and brazier sit on top of
        // the first mound.
        float top = surfaceHeight(x, z);
        fillBox(x - 1.5f, top, z - 1.5f, x + 1.5f, top + 6.0f, z + 1.5f, (byte) 17);
        spawnFeature(ObjectType.BRAZIER, x, top + 6.0f, z, 1.3f, 16777215);
    }

    private void paintFurnishings() {
        // Two jump stones lead from just inside the wall to the zone-2 floor, one 53 units north
        // of the keep center line and one 53 units south.
        placeJumpStone(cityOriginX + 6.0f, keepCenterY - 53.0f, cityOriginX + zoneWidth + 26.0f, zoneHeight(2), keepCenterY - 53.0f);
        placeJumpStone(cityOriginX + 6.0f, keepCenterY + 53.0f, cityOriginX + zoneWidth + 26.0f, zoneHeight(2), keepCenterY + 53.0f);
        buildUpdraft(522.0f, keepCenterY - 79.0f, zoneHeight(3) + 16.0f);
        buildUpdraft(522.0f, keepCenterY + 79.0f, zoneHeight(3) + 16.0f);
        buildUpdraft(towerX + 9.0f, keepCenterY + 51.0f, surfaceHeight(towerX, 470.0f) + 6.0f);
        buildPickupAtSurface(cityOriginX + 4.0f, keepCenterY, true);
        buildPickupAtSurface(cityOriginX + 25.0f, keepCenterY - 30.0f, false);
        buildPickupAtSurface(cityOriginX + 25.0f, keepCenterY + 30.0f, false);
        buildPickupAtSurface(540.0f, keepCenterY, true);
        buildPickupAtSurface(towerX + 7.0f, keepCenterY + 41.0f, true);
        buildPickupAtSurface(towerX + 28.0f, keepCenterY - 15.0f, false);
        float top = 25.0f;
        addHookRing(keepCenterY + 32.5f, top - 2.6f, 372.6f, World.toCell(top));
        addHookRing(keepCenterY + 29.5f, top - 2.6f, 397.4f, World.toCell(top));
    }

    private void scatterVegetation() {
        // The count scales with volumeScale. Positions keep a 4-unit margin from the map edges.
        int count = Math.round(36000.0f * this.volumeScale);
        for (int i = 0; i < count; i++) {
            float x = 4.0f + this.random.nextFloat() * (this.scaleX - 8.0f);
            float z = 4.0f + this.random.nextFloat() * (this.scaleZ - 8.0f);
            int surfaceKind = surfaceBlock(x, z);
            float roll = this.random.nextFloat();
            float height = surfaceHeight(x, z);
            boolean wall = inWallArea(x, z);
            // Inside the wall area the tree, bush and fern branches are skipped, so rolls below
            // 0.28 give flowers, rolls from 0.28 to 0.36 give small rocks, and the rest give
            // grass. Outside it, trees need ground above 21; lower rolls below 0.16 become bushes.
            if (surfaceKind == 1) {
                if (!wall && roll < 0.16f && height > floorHeight + 2.5f) {
                    placeFeature(roll < 0.13f ? ObjectType.TREE_PINE : ObjectType.TREE_OAK, x, z, 0.8f + this.random.nextFloat() * 0.6f, 16777215);
                } else if (roll < 0.2f && !wall) {
                    placeFeature(ObjectType.BUSH, x, z, 0.8f + this.random.nextFloat() * 0.5f, 16777215);
                } else if (roll < 0.28f) {
                    placeFeature(ObjectType.FLOWERS, x, z, 0.9f, new int[]{16734830, 16765500, 16053503, 11563263}[this.random.nextInt(4)]);
                } else if (roll < 0.33f && !wall) {
                    placeFeature(ObjectType.FERN, x, z, 1.0f, 16777215);
                } else if (roll < 0.36f) {
                    placeFeature(ObjectType.ROCK_SMALL, x, z, 1.0f, 16777215);
                } else {
                    placeFeature(ObjectType.GRASS, x, z, 0.8f + this.random.nextFloat() * 0.6f, 16777215);
                }
            } else if (surfaceKind == 3) {
                // Kinds 3, 5 and 4 are the steep, highland and low tops that paintColumn assigns.
                // Rolls past the last threshold place nothing.
                if (roll < 0.03f) {
                    placeFeature(ObjectType.ROCK_SPIRE, x, z, 0.7f + this.random.nextFloat() * 0.7f, 16777215);
                } else if (roll < 0.1f) {
                    placeFeature(ObjectType.ROCK, x, z, 0.8f + this.random.nextFloat(), 16777215);
                } else if (roll < 0.14f) {
                    placeFeature(ObjectType.TREE_PINE, x, z, 0.7f + this.random.nextFloat() * 0.3f, 16777215);
                }
            } else if (surfaceKind == 5) {
                if (roll < 0.1f) {
                    placeFeature(ObjectType.TREE_PINE, x, z, 0.7f + this.random.nextFloat() * 0.3f, 14215423);
                } else if (roll < 0.14f) {
                    placeFeature(ObjectType.ROCK, x, z, 0.8f, 14739700);
                }
            } else if (surfaceKind == 4) {
                if (roll < 0.05f) {
                    placeFeature(ObjectType.ROCK_SMALL, x, z, 1.0f, 16773336);
                }
            }
        }
    }
}
