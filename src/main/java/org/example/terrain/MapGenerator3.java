/*
 * Builds one terrain map around a walled central court. generate first fills every column with
 * buildColumn: a noisy floor, terraced outskirts past roughly radius 188, water channels on arcs
 * of the two sectors, and a rock ceiling from placeSupportBlock wherever that returns a finite
 * height. It then stamps structures and props in a fixed order, and later steps read what earlier
 * ones wrote through groundHeight, getBlock and spawnEntity. Every step shares the inherited
 * chunk, the noise samplers, the random source and the centre point halfX/halfZ.
 */
package org.example.terrain;

import java.util.Iterator;

/**
 * The chunk, the noise samplers, random, halfX/halfZ, sizeY and the helpers used below are not
 * declared here, so they come from FeaturePlacer.
 */
final class MapGenerator3 extends FeaturePlacer {
    // Walled central court with a ring of buildings, water channels crossed by bridges and terraced outskirts.
    private static final float baseHeight = 16.0f, outerRadius = 40.0f, wallRadius = 46.0f, wallThickness = 1.3f, groundLevel = 118.0f, mapRadius = 206.0f;
    /**
     * Angles lie in [0, 2π) and are compared with an atan2 result shifted into that range.
     * buildBridges refers to these rows by index, so reordering them moves the bridges.
     */
    private static final float[][] sectors = {{70, 4.5f, .85f, 2.35f}, {150, 5.0f, 3.55f, 5.35f}}; // [radius, half-width, min angle, max angle] of the water channels
    /**
     * Each row is {x, z, radius} in absolute map coordinates, not offsets from the centre, and
     * describes a hillock that keeps open sky and gets plants.
     */
    private static final float[][] villages = {{400, 280, 6}, {180, 398, 7}, {90, 170, 6}, {280, 75, 7}, {358, 122, 5}, {122, 358, 5.5f}};
    /**
     * Compact mode (settings mode 1) raises the crystal, stack and boulder densities.
     */
    private final boolean compact;

    MapGenerator3(World world) {
        super(world);
        compact = chunk.settings.mode() == 1;
    }

    @Override
    void generate() {
        chunk.weather = 0;
        chunk.fogDistance = 60.0f;
        trunkBlock = 15;
        leafBlock = 23;
        // Every column is filled before anything else, because all later steps read these blocks
        // through groundHeight or getBlock.
        forEachColumn(this::buildColumn);
        // The court floor sits half a unit above baseHeight, at 16.5.
        float courtY = baseHeight + 0.5f;
        buildCourtyardWall(courtY);
        buildGate(courtY);
        // Wall sculptures stand on the diagonals (45°, 135°, 225°, 315°) at radius 46, just
        // outside the court lip.
        for (int i = 0; i < 4; i++) buildWallSegment(wallRadius, Math.PI / 4 + i * Math.PI / 2, courtY);
        placeBuildings();
        buildPalisade();
        buildBridges();
        buildStakes();
        scatterDecor();
        TrackBuilder.buildTrack(this, courtY);
        buildEntrances(courtY);
        scatterRocks(courtY);
        // Spawn points are collected last, after all terrain edits, so groundHeight sees the final
        // blocks.
        setBounds(halfX, halfZ, 112.0f, courtY);
        // Spawn points on a ring of radius 88 where the ground is near court level
        for (int i = 0; i < 6; i++) {
            // The six angles are 0.5 rad plus multiples of 60°.
            double angle = Math.PI * i / 3 + 0.5;
            float px = halfX + (float) Math.cos(angle) * 88, pz = halfZ + (float) Math.sin(angle) * 88;
            float py = groundHeight(px, pz);
            // py > -100 rejects the -1000 sentinel, and the 6-unit window keeps only points that
            // are roughly level with the court.
            if (py > -100 && Math.abs(py - courtY) < 6) chunk.spawnPoints.add(new float[]{px, py, pz});
        }
    }

    /**
     * Returns the height of the rock ceiling over a column, or positive infinity for open sky;
     * radialDistance is the noisy distance from buildColumn.
     */
    private float placeSupportBlock(float px, float pz, float radialDistance) {
        // Despite its name this is a radius threshold, 118 ± 9 units, not a height.
        float terrainHeight = groundLevel + (float) noiseB.sample(px / 26.0, pz / 26.0) * 9;
        if (radialDistance < terrainHeight) return Float.POSITIVE_INFINITY; // no ceiling inside the terrain radius
        for (float[] village : villages) // no ceiling over the hillocks
            if (distance2D(px, pz, village[0], village[1]) < village[2] + (float) noiseC.sample(px / 4.0, pz / 4.0) * 1.2f)
                return Float.POSITIVE_INFINITY;
        // Starts at 72 and sinks by up to 14 between the threshold radius and 205, wobbles by ±4
        // of fractal noise, and is pitted downward by up to 20 where noiseC is positive. For
        // example, past radius 205 with both noise terms at zero, the ceiling is 16 + 56 - 14 =
        // 58.
        float cap = baseHeight + 56 - (float) smoothstep(terrainHeight, 205.0, radialDistance) * 14
            + (float) noiseB.fractal(px / 30.0, pz / 30.0, 3) * 4
            - (float) (Math.pow(Math.max(0, noiseC.sample(px / 6.0, pz / 6.0)), 3) * 20 * smoothstep(terrainHeight + 3, terrainHeight + 25, radialDistance));
        // The 50-unit floor keeps every ceiling above groundHeight's 46-unit scan start.
        return Math.max(cap, 50.0f);
    }

    /**
     * Writes one full column bottom to top: ground surface, optional channel cut, then the fill
     * pattern against the ceiling.
     */
    private void buildColumn(int bx, int bz) {
        float px = cellCenter(bx), pz = cellCenter(bz);
        // The noisy distance shapes the terraces and the ceiling, while the water test below uses
        // the exact distance.
        float outward = distance2D(px, pz, halfX, halfZ) + (float) noiseF.sample(px / 40.0, pz / 40.0) * 6;

        // Ground height: a noisy floor that rises into terraces further out.
        double floorHeight = baseHeight + noiseA.fractal(px / 60.0, pz / 60.0, 3) * 2.5 * smoothstep(outerRadius, 90, outward) + noiseE.sample(px / 7.0, pz / 7.0) * 0.4 * smoothstep(outerRadius, 60, outward);
        // Ramps from 0 at noisy radius 188 to 80 at 228, and is zero across the whole inner map.
        double mountainSpan = smoothstep(188.0, 228.0, outward) * 80.0;
        double mountainHeight = mountainSpan / 12.0;
        // Splits the ramp into 12-unit terraces and lets each step rise only in the last 38% of
        // its interval. For example, span 30 gives 2.5, which adds 24; span 36 gives 3.0, which
        // adds 36; so flat shelves alternate with short slopes.
        double lowerTerrace = Math.floor(mountainHeight), surfaceHeight = floorHeight + ((lowerTerrace + smoothstep(0.62, 1.0, mountainHeight - lowerTerrace)) * 12.0
            + noiseD.sample(px / 9.0, pz / 9.0) * 0.8 * Math.min(1, mountainSpan));
        // Surface height times two gives the cell index (16 → 32), clamped so that at least three
        // cells stay solid and the index stays inside the chunk.
        int topCell = (int) Math.max(3, Math.min(sizeY - 1, Math.floor(surfaceHeight * 2.0)));

        // Water channels: rings around the centre limited to angle ranges.
        double angle = Math.atan2(pz - halfZ, px - halfX);
        // atan2 returns values in (-π, π]; shifting them into [0, 2π) makes the comparison with
        // the sector bounds work.
        if (angle < 0) angle += Math.PI * 2;
        boolean water = false;
        for (float[] sector : sectors) {
            if (angle < sector[2] || angle > sector[3]) continue;
            // Arc length from the nearer end of the sector, used to taper the channel so its ends
            // close off.
            double angularDistance = Math.min(angle - sector[2], sector[3] - angle) * sector[0];
            // The half-width reaches full size 12 units of arc from an end. For example, 6 units
            // from the end of sector 0 gives 4.5 × 0.5 = 2.25, plus or minus noise.
            float width = sector[1] * (float) Math.min(1, angularDistance / 12) + (float) noiseE.sample(px / 5.0, pz / 5.0) * 1.2f;
            if (Math.abs(distance2D(px, pz, halfX, halfZ) - sector[0] - noiseD.sample(px / 30.0, pz / 30.0) * 4) < width) {
                // The two sector angle ranges do not overlap, so at most one channel can cut a
                // given column.
                topCell = World.toCell(3.0); // dig the channel bed down
                water = true;
            }
        }

        // Fill the column: solid below the surface and above the ceiling, air or water between.
        float supportCeiling = placeSupportBlock(px, pz, outward);
        // Open sky is shown by letting the air or water gap run to the top of the chunk.
        int ceilingCell = supportCeiling == Float.POSITIVE_INFINITY ? sizeY : World.toCell(supportCeiling);
        for (int by = 0; by < sizeY; by++) {
            byte block;
            // Water (21) fills gap cells below height 5, which covers a channel bed cut down to 3;
            // every other gap cell is air.
            if (by > topCell && by < ceilingCell) block = water && by * .5f < 5.0f ? (byte) 21 : (byte) 0;
            else if (by < 2) block = 9;
            else {
                // Alternating strata about 3.2 units thick, bent by noise; floorMod keeps the band
                // in 0..4 even for negative values.
                int band = Math.floorMod((int) Math.floor(by * .5f / 3.2 + noiseD.sample(px / 20.0, pz / 20.0) * .8), 5);
                block = (band == 3 || band == 1) ? (byte) 3 : (byte) 14;
                // Only the top three solid cells below height 20 get the surface mix, chosen by
                // thresholds on noiseC.
                if (by > topCell - 3 && by * .5f < 20.0f) { double tone = noiseC.sample(px / 16.0, pz / 16.0); block = tone > .25 ? (byte) 14 : tone < -.45 ? (byte) 22 : (byte) 3; }
                // Boulders only replace rock in the ceiling or above height 20, so the walkable
                // ground near the floor stays unchanged.
                if ((by >= ceilingCell || by * .5f > 20.0f) && isInsideBoulder(bx, by, bz)) block = 10; // boulders in the solid rock
            }
            chunk.setBlock(bx, by, bz, block);
        }
    }

    /**
     * Returns the top of the first solid cell, found from height 46 downward, that has air
     * directly above it. A water cell with air above counts as a surface, so callers must check
     * the material themselves.
     */
    float groundHeight(float px, float pz) {
        // Top walkable surface below the scan height, or -1000 outside the map.
        int bx = World.toCell(px), bz = World.toCell(pz);

        if (!chunk.inBounds(bx, 0, bz)) return -1000;
        // Starting at 46 stays below every ceiling, since placeSupportBlock never returns less
        // than 50.
        for (int by = World.toCell(46.0); by >= 0; by--) {
            int material = chunk.blockAt(bx, by, bz);

            // Block 27 is treated as passable, like air. The cell index plus one, times 0.5, turns
            // the cell into the height of its top face.
            if (material != 0 && material != 27 && chunk.blockAt(bx, by + 1, bz) == 0) return (by + 1) * 0.5f;
            if (material != 0 && material != 27) break;
        }
        // Reached when the first non-passable cell has something other than air above it; the
        // fallback is surfaceHeight when findSurfaceY lies below the scan start, or else the
        // sentinel.
        return findSurfaceY(bx, bz) < World.toCell(46.0) ? surfaceHeight(px, pz) : -1000;
    }

    /**
     * Places a feature on the ground, or returns null when the spot is off the map, on water (21),
     * on block 8 or 27, near an anchor, or near an obstacle box. The callers in this class ignore
     * the result.
     */
    Prop spawnEntity(ObjectType type, float px, float pz, float radius, int color) {
        float supportY = groundHeight(px, pz);

        if (supportY < -100) return null;
        // Samples a quarter unit below the surface, which is the supporting cell.
        int supportMaterial = chunk.blockAt(World.toCell(px), World.toCell(supportY - .25f), World.toCell(pz));

        if (supportMaterial == 21 || supportMaterial == 8 || supportMaterial == 27 || isNearAnchor(px, pz, 1.2f)) return null;
        // Each obstacle entry is cast to an array of boxes whose first three values are x, y and
        // z; the candidate is rejected within 2.2 units horizontally and 3 units vertically of any
        // box.
        for (Iterator<?> iterator = chunk.obstacles.iterator(); iterator.hasNext(); )
            for (float[] box : (float[][]) iterator.next()) if (Math.abs(box[0] - px) < 2.2f && Math.abs(box[2] - pz) < 2.2f && Math.abs(box[1] - supportY) < 3) return null;
        return spawnFeature(type, px, supportY, pz, radius, color);
    }

    /**
     * Paves the court floor, one cell below floorY, inside radius 41.5 and clears the space above
     * it.
     */
    private void buildCourtyardWall(float floorY) {
        int baseCell = World.toCell(floorY) - 1;

        for (int bx = World.toCell(halfX - outerRadius - 2); bx <= World.toCell(halfX + outerRadius + 2); bx++) {
            for (int bz = World.toCell(halfZ - outerRadius - 2); bz <= World.toCell(halfZ + outerRadius + 2); bz++) {
                float px = cellCenter(bx), pz = cellCenter(bz);
                float radialDistance = distance2D(px, pz, halfX, halfZ);
                if (radialDistance > outerRadius + 1.5f) continue;
                // The lip band runs from radius 39 to 41.5.
                boolean lip = radialDistance > outerRadius - 1;
                // Joint rings sit at radius 14 and 30. Outside 30, atan2 × 12/π splits the circle
                // into 24 sectors of 15°, and every other sector gets block 17.
                boolean acidJoint = Math.abs(radialDistance - 14.0f) < .5f || Math.abs(radialDistance - outerRadius * .75f) < .5f, alternateStone = Math.floorMod((int) Math.floor(Math.atan2(pz - halfZ, px - halfX) * 12 / Math.PI), 2) == 0 && radialDistance > outerRadius * .75f;
                setBlock(bx, baseCell, bz, lip ? (byte) 22 : acidJoint ? (byte) 23 : alternateStone ? (byte) 17 : (byte) 15);
                // Clears 11 cells above the floor inside radius 40, so the lip between 40 and 41.5
                // keeps whatever the terrain put there.
                for (int by = baseCell + 1; by < baseCell + 12; by++)
                    if (getBlock(bx, by, bz) != 0 && radialDistance < outerRadius) setBlock(bx, by, bz, (byte) 0);
                fillBelow(cellCenter(bx), cellCenter(bz), floorY - 1, (byte) 14);
            }
        }
    }

    /**
     * Layered discs where each later call overwrites the previous ones. The result is a 6.5-radius
     * plinth of 22 with a half-unit rim of 23 on top, and a 3-radius basin of 21 whose top is
     * block 21 and whose lower layer is block 28.
     */
    private void buildGate(float floorY) {
        fillCylinder(halfX, halfZ, 6.5f, floorY - 0.5f, floorY + 1.5f, (byte) 22);
        fillCylinder(halfX, halfZ, 6.5f, floorY + 1.0f, floorY + 1.5f, (byte) 23);
        fillCylinder(halfX, halfZ, 6.0f, floorY + 1.0f, floorY + 1.5f, (byte) 22);
        fillCylinder(halfX, halfZ, 3.0f, floorY + 1.0f, floorY + 1.5f, (byte) 21);
        fillCylinder(halfX, halfZ, 3.0f, floorY + 0.5f, floorY + 1.0f, (byte) 28);

        for (int i = 0; i < 4; i++) {
            double gateArm = Math.PI / 2 * i + Math.PI / 4;
            float chainX = halfX + (float) Math.cos(gateArm) * 4.6f, chainZ = halfZ + (float) Math.sin(gateArm) * 4.6f;
            // The props sit on the diagonals at radius 4.6, and gateArm + π/2 turns each one
            // tangent to the circle.
            Prop chain = chunk.spawnProp(ObjectType.ANVIL, chainX, floorY + 1.5f, chainZ, (float) (gateArm + Math.PI / 2), 1.2f, 0xffffff);
            chunk.setAnimation(chain, 0.3f, 0.7f);
            // Rotating by another 45° places the braziers on the four axes at radius 9.
            float lampX = halfX + (float) Math.cos(gateArm + Math.PI / 4) * 9, lampZ = halfZ + (float) Math.sin(gateArm + Math.PI / 4) * 9;
            spawnFeature(ObjectType.BRAZIER, lampX, floorY, lampZ, 1.2f, 0xffffff);
        }
    }

    /**
     * Stamps the pickBlock sculpture at one point on the circle, facing the centre.
     */
    private void buildWallSegment(float radialDistance, double worldAngle, float floorY) {
        float px = halfX + (float) Math.cos(worldAngle) * radialDistance, pz = halfZ + (float) Math.sin(worldAngle) * radialDistance;
        // The unit vector toward the centre defines the sculpture's forward axis. Its ramp top is
        // 3 units above the floor.
        float towardCentreX = (halfX - px) / radialDistance, towardCentreZ = (halfZ - pz) / radialDistance, rampTop = floorY + 3;
        // Multiplying world offsets by 10/13 makes each sculpture unit 1.3 world units.
        float blocksPerPaintCell = 10.0f / 13;
        int searchCell = (int) Math.ceil(20.8f);

        for (int localX = -searchCell; localX <= searchCell; localX++)
            for (int localZ = -searchCell; localZ <= searchCell; localZ++) {
                float sampleRight = cellCenter(World.toCell(px) + localX) - px, sampleForward = cellCenter(World.toCell(pz) + localZ) - pz;
                // Rotates the cell offset into the sculpture frame: the local x axis is
                // perpendicular to the centre direction, and the local z axis points toward the
                // centre.
                float sampleLocalX = sampleRight * -towardCentreZ + sampleForward * towardCentreX, sampleLocalZ = sampleRight * towardCentreX + sampleForward * towardCentreZ;
                // The loop runs up to 23.4 world units above the ramp top, which scales to 18
                // sculpture units and covers the tallest shapes in pickBlock.
                for (int by = World.toCell(floorY - 1); by < World.toCell(rampTop + 23.4f); by++) {
                    byte block = pickBlock(sampleLocalX * blocksPerPaintCell, sampleLocalZ * blocksPerPaintCell, (cellCenter(by) - rampTop) * blocksPerPaintCell);
                    // Air results are skipped, so the sculpture never carves into the terrain
                    // around it.
                    if (block != 0) setBlock(World.toCell(px) + localX, by, World.toCell(pz) + localZ, block);
                }
            }
        fillBelow(px, pz, floorY - 1, (byte) 22);
    }

    /**
     * Returns true when the point lies inside the axis-aligned ellipsoid; each offset is divided
     * by its semi-axis before the squared sum is compared with 1.
     */
    private static boolean isInsideEllipsoid(float sx, float sy, float sz, float cx, float cy, float cz, float rx, float ry, float rz) {
        float x = (sx - cx) / rx, y = (sy - cy) / ry, z = (sz - cz) / rz;
        return x * x + y * y + z * z <= 1;
    }

    /**
     * Projects the point onto segment a–b, clamps the projection to the endpoints, and returns the
     * distance to that closest point.
     */
    private static float distanceToSegment(float sx, float sy, float sz, float[] a, float[] b) {
        float dx = b[0] - a[0], dy = b[1] - a[1], dz = b[2] - a[2];
        float amount = Math.max(0, Math.min(1, ((sx - a[0]) * dx + (sy - a[1]) * dy + (sz - a[2]) * dz) / (dx * dx + dy * dy + dz * dz)));
        float px = sx - a[0] - dx * amount, py = sy - a[1] - dy * amount, pz = sz - a[2] - dz * amount;
        return (float) Math.sqrt(px * px + py * py + pz * pz);
    }

    /**
     * Endpoints in sculpture space (x, z, height). The right array mirrors the left in x.
     */
    private static final float[][] leftPillars = {{-3.1f, -0.2f, 10.6f}, {-2.6f, 1.2f, 8.2f}, {-1.0f, 2.8f, 7.4f}};
    private static final float[][] rightPillars = {{3.1f, -0.2f, 10.6f}, {2.6f, 1.2f, 8.2f}, {1.0f, 2.8f, 7.4f}};

    // Block of the wall-segment sculpture at a local point; sy is the height above the ramp top.
    private static byte pickBlock(float sx, float sz, float sy) {
        // The shapes are tested in order and the first match wins, so earlier shapes take
        // precedence where they overlap. Tests on width (|sx|) draw a mirrored pair at once.
        float width = Math.abs(sx);
        // Below the ramp top there is a 9 × 9 plinth, 4 units deep, with a half-unit rim of 23
        // around its top edge.
        if (sy < 0) return width > 4.5f || Math.abs(sz) > 4.5f || sy < -4 ? (byte) 0 : sy > -0.5f && (width > 4 || Math.abs(sz) > 4) ? (byte) 23 : (byte) 22;
        if (isInsideEllipsoid(width, sz, sy, 0.7f, 1.75f, 13.4f, 0.35f, 0.35f, 0.3f)) return 10;
        if (sy > 13.5f && isInsideEllipsoid(sx, sz, sy, 0, 0.2f, 13.5f, 2.15f, 2.15f, 2.3f)) return sy < 14.1f ? (byte) 23 : (byte) 16;
        if (distanceToSegment(width, sz, sy, new float[]{1.8f, 0.2f, 14.4f}, new float[]{3.2f, 0.2f, 16.2f}) < 0.5f) return 23;
        if (distanceToSegment(width, sz, sy, new float[]{3.2f, 0.2f, 16.2f}, new float[]{3.3f, 0.6f, 17.4f}) < 0.3f) return 23;
        if (isInsideEllipsoid(sx, sz, sy, 0, 1.9f, 13, 0.4f, 0.5f, 0.6f)) return 14;
        if (isInsideEllipsoid(sx, sz, sy, 0, 0.3f, 13.2f, 1.9f, 1.8f, 1.9f)) return 14;
        // This ellipsoid is kept only on its front side (sz > 0.8), and floorMod stripes it into
        // layers that repeat every 4/1.2 units of height.
        if (isInsideEllipsoid(sx, sz, sy, 0, 1.6f, 10.2f, 2.1f, 1.2f, 3.1f) && sz > 0.8f) return Math.floorMod((int) Math.floor(sy * 1.2f), 4) == 0 ? (byte) 23 : (byte) 11;
        if (Math.abs(width - 0.8f) < 0.35f && Math.abs(sz - 2.1f) < 0.35f && sy > 6.4f && sy < 8.6f) return sy < 7 ? (byte) 23 : (byte) 11;
        // The pillar chains use a thicker lower segment (0.95) and a thinner upper one (0.85).
        if (distanceToSegment(sx, sz, sy, leftPillars[0], leftPillars[1]) < 0.95f || distanceToSegment(sx, sz, sy, leftPillars[1], leftPillars[2]) < 0.85f) return 15;
        if (distanceToSegment(sx, sz, sy, rightPillars[0], rightPillars[1]) < 0.95f || distanceToSegment(sx, sz, sy, rightPillars[1], rightPillars[2]) < 0.85f) return 15;
        if (isInsideEllipsoid(width, sz, sy, 0.9f, 2.9f, 7.5f, 0.8f, 0.8f, 0.8f)) return 14;
        if (Math.hypot(sx, sz - 3) < 0.45f && sy < 8.6f) return 6;
        if (width < 2.2f && Math.abs(sz - 3) < 1.25f && sy < 1.9f) return width > 1.8f || sy > 1.5f ? (byte) 23 : (byte) 12;
        if (sy > 5.4f && sy < 6.2f && isInsideEllipsoid(sx, sz, sy, 0, 0, 7.8f, 3.3f, 2.5f, 3.8f)) return sz > 2 && width < 0.8f ? (byte) 23 : (byte) 22;
        if (isInsideEllipsoid(sx, sz, sy, 0, 0, 7.8f, 3.2f, 2.4f, 3.7f)) return sz < -1.2f ? (byte) 11 : (byte) 15;
        if (sz < -1.6f && sz > -2.9f && width < 3.2f && sy > 3 && sy < 11) return 11;
        if (Math.hypot(width - 1.35f, sz) < 1.15f && sy < 5.6f) return sy < 1.6f ? (byte) 22 : (byte) 3;
        if (isInsideEllipsoid(width, sz, sy, 1.35f, 0.7f, 0.6f, 1.1f, 1.7f, 0.8f)) return 22;
        return 0;
    }

    /**
     * Each row is {angle in radians, street radius, size, building type}.
     */
    private void placeBuildings() {
        Object[][] estate = {{.25, 96f, 16f, BuildingDecorator.BuildingType.SMITHY}, {1.45, 97f, 14f, BuildingDecorator.BuildingType.TAVERN}, {2.75, 96f, 20f, BuildingDecorator.BuildingType.GOLDEN_HALL}, {3.55, 97f, 16f, BuildingDecorator.BuildingType.SMITHY}, {4.45, 96f, 12f, BuildingDecorator.BuildingType.HUT}, {5.4, 97f, 12f, BuildingDecorator.BuildingType.HUT}};
        for (Object[] plot : estate) {
            double angle = (double) plot[0]; float streetRadius = (float) plot[1], size = (float) plot[2];
            float px = halfX + (float) Math.cos(angle) * streetRadius, pz = halfZ + (float) Math.sin(angle) * streetRadius;
            // True where the plot lies mostly along the z axis from the centre (|sin| > √2/2),
            // such as the rows at angles 1.45, 4.45 and 5.4; it decides the building's orientation
            // and which way the banner offsets run.
            boolean optionA = Math.abs(Math.sin(angle)) > 0.7071;
            float baseHeight = groundHeight(px, pz);
            // This local baseHeight shadows the class constant; a plot is skipped when its ground
            // is the off-map sentinel.
            if (baseHeight < -100) continue;
            // Larger buildings (size over 15) get 4.5 instead of 4.0 as that argument.
            BuildingPlacer.HouseStyle building = BuildingPlacer.place(this, px, pz, optionA, size, size > 15 ? 4.5f : 4.0f, BuildingPlacer.DEFAULT_STYLE, baseHeight);
            BuildingDecorator.decorate(this, building, (BuildingDecorator.BuildingType) plot[3]);
            if (plot[3] == BuildingDecorator.BuildingType.SMITHY) { // chimney on the rear wall
                // 0.8 units inside the rear wall, on the building's centre line.
                float localZ = -building.halfDepth() + 0.8f;
                float fx = building.worldX(localZ, 0), fz = building.worldZ(localZ, 0);
                // A 1.5-wide stack from 3 to 11 units above the building base, capped with a
                // half-unit of block 28.
                fillBox(fx - .75f, building.baseY() + 3f, fz - .75f, fx + .75f, building.baseY() + 11f, fz + .75f, (byte) 22);
                fillBox(fx - .75f, building.baseY() + 11f, fz - .75f, fx + .75f, building.baseY() + 11.5f, fz + .75f, (byte) 28);
            }
            float siteX = building.worldX(0, building.roofHeight() + 2.5f), siteZ = building.worldZ(0, building.roofHeight() + 2.5f);
            // Banner and brazier sit 1.8 units to either side of the site, along x or z depending
            // on optionA.
            spawnEntity(ObjectType.BANNER, siteX + (optionA ? 1.8f : 0), siteZ + (optionA ? 0 : 1.8f), .8f, 0xD83A2A);
            spawnEntity(ObjectType.BRAZIER, siteX - (optionA ? 1.8f : 0), siteZ - (optionA ? 0 : 1.8f), .8f, 0xffffff);
        }
    }

    /**
     * Cuts six straight passages through the outer terraces at floor height, running 50 units from
     * radius 186, with posts, crossbeams and a spawn point in each.
     */
    private void buildPalisade() {
        float width = 2.5f, height = 5, start = 186, step = 0.25f; int spacing = 4;
        for (int v = 0; v < 6; v++) {
            double angle = Math.PI * v / 3 + .2;
            float runX = (float) Math.cos(angle), runZ = (float) Math.sin(angle);
            float deckHeight = baseHeight;
            // With a 0.25 step, every cell along the passage is hit several times; the writes
            // repeat the same result, so this costs time but changes nothing.
            for (float distance = start; distance < start + 50; distance += step) {
                float px = halfX + runX * distance, pz = halfZ + runZ * distance;
                for (float d = -width; d <= width; d += step) {
                    float qx = px - runZ * d, qz = pz + runX * d;
                    for (float by = deckHeight; by < deckHeight + height; by += .5f) // clear the passage
                        setBlock(World.toCell(qx), World.toCell(by), World.toCell(qz), (byte) 0);
                    // The floor goes one cell under the deck, with a 30 strip within 0.6 of the
                    // passage's centre line.
                    setBlock(World.toCell(qx), World.toCell(deckHeight) - 1, World.toCell(qz), Math.abs(d) < 0.6f ? (byte) 30 : (byte) 3); // floor with a centre strip
                }
                // Posts start only beyond radius 198; since four consecutive distances share the
                // same floor value, each post is written four times.
                if (Math.floorMod((int) Math.floor(distance), spacing) == 0 && distance > start + 12) { // posts and a crossbeam every few units
                    for (int side = -1; side <= 1; side += 2) fillBox(px - runZ * side * width - .25f, deckHeight, pz + runX * side * width - .25f, px - runZ * side * width + .25f, deckHeight + height, pz + runX * side * width + .25f, (byte) 6);
                    for (float d = -width; d <= width; d += step) setBlock(World.toCell(px - runZ * d), World.toCell(deckHeight + height * .95f), World.toCell(pz + runX * d), (byte) 6);
                }
            }
            // The spawn point sits 6 units into the passage, where the floor has just been
            // cleared.
            float spawnDistance = start + 6;
            float spawnX = halfX + runX * spawnDistance, spawnZ = halfZ + runZ * spawnDistance;
            float spawnY = groundHeight(spawnX, spawnZ);
            if (spawnY > -100) chunk.spawnPoints.add(new float[]{spawnX, spawnY, spawnZ});
        }
    }

    /**
     * Each row is {sector index, angle}. Every angle lies inside its sector's range, so each
     * bridge crosses a channel.
     */
    private void buildBridges() {
        double[][] walkways = {{0, 1.15}, {0, 2.1}, {1, 3.9}, {1, 4.5}, {1, 5.05}};
        for (double[] link : walkways) {
            float[] channel = sectors[(int) link[0]];
            double angle = link[1];
            float planX = (float) Math.cos(angle), planZ = (float) Math.sin(angle), crossX = -planZ, crossZ = planX;
            // The bridge overshoots each bank by 4 units. For sector 0 it runs from 61.5 to 78.5,
            // a span of 17.
            float startDistance = channel[0] - channel[1] - 4, endDistance = channel[0] + channel[1] + 4;
            float startX = halfX + planX * startDistance, startZ = halfZ + planZ * startDistance;
            float endX = halfX + planX * endDistance, endZ = halfZ + planZ * endDistance;
            float startY = groundHeight(startX, startZ), endY = groundHeight(endX, endZ);
            if (startY < -100 || endY < -100) continue;
            // The deck uses the higher bank, rounded to the half-unit grid.
            float deckY = Math.round(Math.max(startY, endY) * 2.0f) / 2.0f;
            float span = endDistance - startDistance;
            for (float d = 0; d <= span; d += 0.25f) { // deck following a slight arch
                float cx = startX + planX * d, cz = startZ + planZ * d;
                // Sags by 0.9 × sin at mid-span, rounded to half units, which gives a dip of 1
                // unit in the middle.
                float archY = deckY - Math.round((float) Math.sin(Math.PI * d / span) * .9f * 2.0f) / 2.0f;
                for (float side = -1; side <= 1; side += 0.25f) {
                    int bx = World.toCell(cx + crossX * side), bz = World.toCell(cz + crossZ * side);
                    setBlock(bx, World.toCell(archY) - 1, bz, (byte) 30);
                    // Clears five cells of headroom above the deck but leaves water blocks in
                    // place.
                    for (int by = World.toCell(archY); by < World.toCell(archY) + 5; by++)
                        if (getBlock(bx, by, bz) != 21) setBlock(bx, by, bz, (byte) 0);
                }
                // Fills short gaps under each deck step; see buildPillar for when it stops.
                buildPillar(cx, cz, archY - 1);
            }
            for (int side = -1; side <= 1; side += 2) { // posts at both ends
                for (float d : new float[]{0, span}) {
                    float ex = startX + planX * d + crossX * side * 1.25f, ez = startZ + planZ * d + crossZ * side * 1.25f;
                    fillBox(ex - 0.25f, deckY - 1, ez - 0.25f, ex + 0.25f, deckY + 1.5f, ez + 0.25f, (byte) 6);
                }
            }
            // About one rope per 2 units of span, with at least 2; a span of 17 gives
            // Math.round(8.5) = 9.
            int ropes = Math.max(2, Math.round(span / 2));
            for (int side = -1; side <= 1; side += 2) { // rope handrails, each segment attached to the nearer end
                for (int s = 0; s < ropes; s++) {
                    // a and bParam are the segment's start and end as fractions of the span, with
                    // midA at its centre.
                    float a = (float) s / ropes, bParam = (float) (s + 1) / ropes, midA = (a + bParam) / 2;
                    float heightA = deckY + 1.3f - (float) Math.sin(Math.PI * a) * 1.1f, heightB = deckY + 1.3f - (float) Math.sin(Math.PI * bParam) * 1.1f;
                    float cx = startX + planX * span * midA + crossX * side * 1.25f, cz = startZ + planZ * span * midA + crossZ * side * 1.25f;
                    // Despite its name this is the horizontal length of one segment; half of it is
                    // passed as the prop's size, and with the height difference it gives the
                    // pitch.
                    float height = span / ropes;
                    Prop segment = new Prop(ObjectType.ROPE, cx, (heightA + heightB) / 2, cz, (float) Math.atan2(-planX, planZ), height / 2, 0xffffff);
                    segment.setPitch((float) Math.atan2(heightB - heightA, height));
                    chunk.props.add(segment);
                    // Each segment is attached at the cell of the end post on its own half of the
                    // bridge.
                    chunk.attachProp(segment, World.toCell(startX + planX * (midA < .5f ? 0 : span) + crossX * side * 1.25f), World.toCell(deckY), World.toCell(startZ + planZ * (midA < .5f ? 0 : span) + crossZ * side * 1.25f));
                }
            }
        }
    }

    /**
     * Extends a support down from one cell below topY, at most three cells, but never through
     * solid blocks.
     */
    private void buildPillar(float px, float pz, float topY) {
        int cx = World.toCell(px), cz = World.toCell(pz);
        for (int y = World.toCell(topY) - 1; y > World.toCell(topY) - 4 && y >= 0; y--) {
            // Because && binds tighter than ||, the column also stops when both of the next two
            // cells down are air, so it only bridges gaps of one cell and never hangs into a deep
            // drop.
            if (getBlock(cx, y, cz) != 0 || getBlock(cx, y - 1, cz) == 0 && getBlock(cx, y - 2, cz) == 0) break;
            setBlock(cx, y, cz, (byte) 30);
        }
    }

    private void buildStakes() {
        // March outward to the first solid cell at height 36, then build a column there up from the ground
        for (int v = 0; v < 5; v++) {
            // Five directions 72° apart, offset by 0.7 rad.
            double angle = Math.PI * 2 * v / 5 + .7;
            float dirX = (float) Math.cos(angle), dirZ = (float) Math.sin(angle);
            float bankX = 0, bankZ = 0, topY = 0;
            for (float distance = 150; distance < 226; distance += .5f) {
                float px = halfX + dirX * distance, pz = halfZ + dirZ * distance;
                // The base point is stepped back 1 unit toward the centre from the first solid
                // cell at height 36; a topY still at 0 means nothing was found before radius 226.
                if (getBlock(World.toCell(px), World.toCell(36.0), World.toCell(pz)) != 0) { bankX = px - dirX; bankZ = pz - dirZ; topY = 36; break; }
            }
            if (topY == 0) continue;
            float baseY = groundHeight(bankX, bankZ);
            if (baseY < -100) continue;
            for (int i = -8; i <= 8; i++)
                for (int j = -8; j <= 8; j++) {
                    // A 17 × 17 grid at half-unit spacing, centred 2.5 units further in toward the
                    // centre.
                    float cx = bankX - dirX * 2.5f + i * .5f, cz = bankZ - dirZ * 2.5f + j * .5f;
                    float radius = distance2D(cx, cz, bankX - dirX * 2.5f, bankZ - dirZ * 2.5f);
                    if (radius > 3.8f) continue;
                    int bx = World.toCell(cx), bz = World.toCell(cz), by = World.toCell(baseY);
                    // A ring of 22 from radius 3.1 to 3.8 at ground level; inside it, block 21
                    // goes one cell below the ground and block 28 two cells below.
                    if (radius > 3.1f) setBlock(bx, by, bz, (byte) 22);
                    else { setBlock(bx, by - 1, bz, (byte) 21); setBlock(bx, by - 2, bz, (byte) 28); }
                }
            // A two-cell-wide column from just below the ground up to height 37, written only into
            // air cells and using block 21.
            for (float y = baseY - .5f; y < topY + 1; y += .5f) // column up to the found height
                for (int w = 0; w < 2; w++) {
                    int bx = World.toCell(bankX - dirZ * w * .5f), bz = World.toCell(bankZ + dirX * w * .5f), by = World.toCell(y);
                    if (getBlock(bx, by, bz) == 0) setBlock(bx, by, bz, (byte) 21);
                }
        }
    }

    /**
     * Props and rock stacks spread over the map, each placement going through spawnEntity or
     * groundHeight so it sits on the final terrain.
     */
    private void scatterDecor() {
        int[] palette = {0x7AE8FF, 0xD890FF, 0xFFD870, 0x80FFC8};
        int crystalCount = compact ? 900 : 320;
        for (int i = 0; i < crystalCount; i++) {
            // Distance is uniform over 60–216, so crystals are denser per area near the inner
            // radius.
            double angle = random.nextDouble() * Math.PI * 2; float distance = 60 + random.nextFloat() * 156;
            float px = halfX + (float) Math.cos(angle) * distance, pz = halfZ + (float) Math.sin(angle) * distance;
            spawnEntity(ObjectType.CRYSTAL, px, pz, 0.8f + random.nextFloat() * (compact ? 2.2f : 1.2f), palette[random.nextInt(palette.length)]);
        }
        for (float[] village : villages) // plants around each hillock
            for (int i = 0; i < 12; i++) {
                float[] hillSpot = randomPointInDisc(village[0], village[1], village[2] + 3);
                // The types cycle crystal, fern, flowers; crystals take palette[i % 4], which is
                // indices 0, 3, 2, 1 for i = 0, 3, 6, 9.
                spawnEntity(i % 3 == 0 ? ObjectType.CRYSTAL : i % 3 == 1 ? ObjectType.FERN : ObjectType.FLOWERS, hillSpot[0], hillSpot[1], 1, i % 3 == 0 ? palette[i % 4] : 0xffffff);
            }
        int stacks = compact ? 14 : 4; // tall leaning columns away from the channels
        for (int i = 0; i < stacks; i++) {
            double angle = random.nextDouble() * Math.PI * 2; float distance = 128 + random.nextFloat() * 60;
            float px = halfX + (float) Math.cos(angle) * distance, pz = halfZ + (float) Math.sin(angle) * distance;
            float baseY = groundHeight(px, pz);
            if (baseY < -100 || isNearBuilding(px, pz, 10)) continue;
            // Height is 8–16 units, or 8–22 in compact mode; lean is within ±0.15 units of offset
            // per unit of height.
            float trunkHeight = 8 + random.nextFloat() * (compact ? 14 : 8), lean = (random.nextFloat() - .5f) * .3f;
            // One half-unit slice per step, with the radius tapering from 1.85 at the base to 0.25
            // at the top and the centre drifting by lean × y.
            for (float y = 0; y < trunkHeight; y += .5f)
                fillCylinder(px + lean * y, pz + lean * y * .6f, 1.6f * (1 - y / trunkHeight) + .25f, baseY - 1 + y, baseY - .5f + y, (byte) 10);
        }
    }

    /**
     * Despite its name this only tests the channel sectors: the angle range is widened by 0.1 rad
     * on each side, and the radial band by radius beyond the half-width.
     */
    private boolean isNearBuilding(float px, float pz, float radius) {
        float radialDistance = distance2D(px, pz, halfX, halfZ);
        double angle = Math.atan2(pz - halfZ, px - halfX);
        if (angle < 0) angle += Math.PI * 2;
        for (float[] sector : sectors)
            if (angle > sector[2] - .1 && angle < sector[3] + .1 && Math.abs(radialDistance - sector[0]) < sector[1] + radius) return true;
        return false;
    }

    /**
     * Places updrafts, pickups, platforms and jump stones relative to the court, the wall segments
     * and outer rings.
     */
    private void buildEntrances(float floorY) {
        for (int i = 0; i < 4; i++) { // updrafts on the four axes
            // Updraft pads sit on the four axes at radius 24, reaching 30 units above the floor.
            float[] pad = pointOnCircle(Math.PI / 2 * i, 24);
            buildUpdraft(pad[0], pad[1], floorY + 30);
            double toward = Math.PI / 4 + Math.PI / 2 * i;
            float gx = halfX + (float) Math.cos(toward) * wallRadius, gz = halfZ + (float) Math.sin(toward) * wallRadius;
            float nxT = (float) -Math.cos(toward), nzT = (float) -Math.sin(toward);
            // The point is 3.1 × 1.3 ≈ 4.03 units sideways from the wall segment, perpendicular to
            // the inward normal (nxT, nzT).
            float px = gx + nzT * 3.1f * wallThickness, pz = gz - nxT * 3.1f * wallThickness;
            float py = surfaceHeight(px, pz);
            // A pickup is placed only if the surface there stands more than 10 units above the
            // floor.
            if (py > floorY + 10) buildPickup(px, py, pz, i % 2 == 0);
            float[] platformFar = pointOnCircle(Math.PI / 2 * i, 37), platformNear = pointOnCircle(Math.PI / 2 * i, 30);
            // A platform from radius 37 to 30 on each axis, 13 units above the floor.
            buildPlatform(platformFar[0], platformFar[1], floorY + 13, platformNear[0], platformNear[1], (byte) 6);
            // Launch and landing points lie 0.35 rad past the diagonal, at radius 30 and 58.
            float[] launch = pointOnCircle(toward + 0.35, 30), landing = pointOnCircle(toward + 0.35, 58);
            float landingY = groundHeight(landing[0], landing[1]);
            if (landingY > -100) placeJumpStone(launch[0], launch[1], landing[0], landingY, landing[1]);
        }
        buildPickup(halfX + 10, floorY, halfZ + 10, true);
        buildPickup(halfX - 10, floorY, halfZ - 10, false);
        // Five points on radius 84, 72° apart; points within 3 units of a channel band are
        // skipped.
        for (int i = 0; i < 5; i++) { // pickups on a ring away from the channels
            float[] perch = pointOnCircle(Math.PI * 2 * i / 5 + 0.9, 84);
            float perchY = groundHeight(perch[0], perch[1]);
            if (perchY > -100 && !isNearBuilding(perch[0], perch[1], 3)) buildPickup(perch[0], perchY, perch[1], i % 2 == 1);
        }
        for (int i = 0; i < 3; i++) { // updrafts far out
            float[] column = pointOnCircle(Math.PI * 2 * i / 3 + 1.1, 178);
            float columnY = groundHeight(column[0], column[1]);
            if (columnY > -100) buildUpdraft(column[0], column[1], columnY + 28);
        }
    }

    /**
     * 26000 random rolls over the map, inset 4 units from the edges, then 12 spots on a ring just
     * outside the court lip.
     */
    private void scatterRocks(float courtY) {
        int[] crates = {0};
        for (int i = 0; i < 26000; i++) {
            float px = 4 + random.nextFloat() * (scaleX - 8), pz = 4 + random.nextFloat() * (scaleZ - 8);
            float radialDistance = distance2D(px, pz, halfX, halfZ);
            // Keeps only the ring from radius 43, just past the court lip, out to 206.
            if (radialDistance < 43.0f || radialDistance > mapRadius) continue;
            // Bands of roll: spire under 0.4%, rock up to 1.4%, small rock up to 3%, crate or
            // barrel up to 3.2%, lantern up to 3.35%. The counter is only advanced for rolls in
            // the crate band, and it counts attempts rather than successful spawns. Once it passes
            // 90, rolls in that band fall through to the lantern test.
            float roll = random.nextFloat();
            if (roll < 0.004f) spawnEntity(ObjectType.ROCK_SPIRE, px, pz, 0.8f + random.nextFloat() * 1.4f, 0xFFE0C0);
            else if (roll < 0.014f) spawnEntity(ObjectType.ROCK, px, pz, 0.7f + random.nextFloat() * 0.9f, 0xFFE8D0);
            else if (roll < 0.03f) spawnEntity(ObjectType.ROCK_SMALL, px, pz, 1, 0xFFE8D0);
            else if (roll < 0.032f && crates[0]++ < 90) spawnEntity(random.nextBoolean() ? ObjectType.CRATE : ObjectType.BARREL, px, pz, 1, 0xffffff);
            else if (roll < 0.0335f) spawnEntity(ObjectType.LANTERN, px, pz, 1.4f, 0xffffff);
        }
        for (int i = 0; i < 12; i++) {
            // Twelve angles 30° apart, offset by 15°, at radius 41.5.
            float[] banner = pointOnCircle(i * Math.PI / 6 + Math.PI / 12, outerRadius + 1.5f);
            // Indices with i % 3 == 1 stay empty; the remaining eight alternate between banners (i
            // = 0, 3, 6, 9) and braziers (i = 2, 5, 8, 11).
            if (i % 3 == 1) continue;
            // Banner colours follow i % 2: i = 0 and 6 get the red value, i = 3 and 9 the gold
            // one.
            if (i % 3 == 0) spawnEntity(ObjectType.BANNER, banner[0], banner[1], 1.1f, i % 2 == 0 ? 0xD83A2A : 0xF0C040);
            else spawnEntity(ObjectType.BRAZIER, banner[0], banner[1], 1, 0xffffff);
        }
    }

    private boolean isInsideBoulder(int bx, int by, int bz) {
        // Each 12-cell block may hold one boulder
        int cellX = Math.floorDiv(bx, 12), cellY = Math.floorDiv(by, 12), cellZ = Math.floorDiv(bz, 12);
        // The cell's x and y indices are folded into one seed, and z is passed separately to
        // noiseAt.
        int cellSeed = cellX * 131 + cellY * 7919;
        // A cell gets no boulder when its noise value is above the threshold; compact mode's
        // higher threshold keeps more of them.
        if (noiseAt(cellSeed, cellZ, 37) > (compact ? 0.18 : 0.08)) return false;
        // The last argument to noiseAt gives each quantity its own noise value: centre x, y and z,
        // and radius.
        double rockX = cellX * 12 + 2 + noiseAt(cellSeed, cellZ, 38) * 8;
        double rockY = cellY * 12 + 2 + noiseAt(cellSeed, cellZ, 39) * 8;
        double rockZ = cellZ * 12 + 2 + noiseAt(cellSeed, cellZ, 40) * 8;
        // The radius is 1.5 plus up to 1.5 times the noise value.
        double radius = 1.5 + noiseAt(cellSeed, cellZ, 41) * 1.5;
        // Scaling the vertical offset by 0.7 stretches each boulder to about 1.43 times its radius
        // in height.
        double distanceX = bx + 0.5 - rockX, distanceY = (by + 0.5 - rockY) * 0.7, distanceZ = bz + 0.5 - rockZ;
        // Only the boulder of the cell that contains the point is tested.
        return distanceX * distanceX + distanceY * distanceY + distanceZ * distanceZ < radius * radius;
    }
}
