/*
 * Builds a whole map. generate first gives every column a layered terrain profile: a flat plain at
 * height 18 near the center, hills and ridges on a ring farther out, and low ground under water at
 * the rim. It then stamps the walled village onto that plain. Every builder works from the one
 * ground height read back at the center, so all of them assume fillColumn has already run. Later
 * builders overwrite blocks from earlier ones, so the call order in generate decides which shape
 * wins where they overlap. Walls and scattering draw from the shared random generator, so adding,
 * removing or reordering any draw shifts every later placement.
 */
package org.example.terrain;

/**
 * Walled village on a flat plain in the middle of the map, surrounded by hills and water.
 */
final class VillageGenerator extends FeaturePlacer {
    private static final float WALL_HEIGHT = 10.0F;
    private static final float BASE_HEIGHT = 18.0F;
    /**
     * Inner radius of the ring wall. The wall fills the band from 60 to 63, and gates, towers and
     * many interior features are placed as offsets from this radius.
     */
    private static final float VILLAGE_RADIUS = 60.0F;
    /**
     * Wall height above ground. Gatehouses rise 3 units more, and the inner ramps climb exactly
     * this far.
     */
    private static final float LAYER_HEIGHT = WALL_HEIGHT;
    /**
     * Cells within this distance of either axis through the center count as the two cross streets
     * and are paved.
     */
    private static final float GATE_HALF_WIDTH = 3.0F;
    /**
     * Height above ground of the tower-top pickups. The diagonal platforms sit 4 units higher, at
     * ground + 26.
     */
    private static final float ROOF_HEIGHT = 22.0F;
    /**
     * Used only as the radius passed to setBounds, which is smaller than the wall radius.
     */
    private static final float HALL_RADIUS = 56.0F;

    /**
     * True when the settings mode is 1. It changes the exposed surface blocks, the top water layer
     * and where pines are scattered.
     */
    private final boolean hardMode;

    VillageGenerator(World world) {
        super(world);
        hardMode = world.settings.mode() == 1;
    }

    @Override
    void generate() {
        // Must precede forEachColumn, because fillColumn reads chunk.worldHeight.
        chunk.worldHeight = World.toCell(10.0);
        trunkBlock = 17;
        leafBlock = 23;
        forEachColumn(this::fillColumn);
        // Samples the plain at the center. There fillColumn sets the height to exactly 18, because
        // smoothstep(68, 80, radial) is 0 while the warped radial stays below 68. Every structure
        // below sits on this one level.
        float groundHeight = surfaceHeight(halfX, halfZ);
        buildWalls(groundHeight);
        buildChurch(groundHeight);
        buildCastle(groundHeight);
        buildHalls(groundHeight);
        scatterVegetation(groundHeight);
        setBounds(halfX, halfZ, HALL_RADIUS, groundHeight);
        // One marker per gate, 4.5 units inside the wall on each axis, which is 55.5 from the
        // center.
        for (int i = 0; i < 4; i++) {
            double angle = i * Math.PI / 2.0;
            addSurfaceMarker(halfX + (float) Math.cos(angle) * (VILLAGE_RADIUS - 4.5F),
                    halfZ + (float) Math.sin(angle) * (VILLAGE_RADIUS - 4.5F));
        }
        // A second set of markers on the diagonals, at 47 units from the center.
        for (int i = 0; i < 4; i++) {
            double angle = i * Math.PI / 2.0 + Math.PI / 4.0;
            addSurfaceMarker(halfX + (float) Math.cos(angle) * 47.0F,
                    halfZ + (float) Math.sin(angle) * 47.0F);
        }
    }

    /**
     * Fills one column from the bottom up to its surface, then fills it with water. Heights are in
     * world units and are doubled into cells, so each cell here is half a unit.
     */
    private void fillColumn(int cx, int cz) {
        float wx = cellCenter(cx);
        float wz = cellCenter(cz);
        // Distance from the center, warped by up to 8 times noiseF's amplitude, so the zone
        // borders below wobble instead of forming perfect circles.
        double radial = Math.hypot(wx - halfX, wz - halfZ) + noiseF.sample(wx / 30.0, wz / 30.0) * 8.0;
        // Ridge strength is 1 where noiseB is 0 and drops to 0 once |noiseB| reaches 1/2.2, about
        // 0.45. Squaring sharpens the crests: noise 0.2 gives (1 − 0.44)² ≈ 0.31.
        double ridge = Math.pow(Math.max(0.0, 1.0 - Math.abs(noiseB.sample(wx / 70.0, wz / 70.0, 4)) * 2.2), 2.0);
        // Goes from 0 inside radial 84 to 1 at radial 170; this is the hill ring.
        double plateauZone = smoothstep(84.0, 170.0, radial);
        // Stays 1 inside radial 200 and falls to 0 at 236, where the terrain sinks toward height
        // 4.
        double edgeZone = 1.0 - smoothstep(200.0, 236.0, radial);
        double baseHeight = 18.0 + noiseA.sample(wx / 50.0, wz / 50.0, 3) * 4.0 * plateauZone;
        // Full hill height adds 18, plus up to 38 from the ridge, plus ±12 of noise. With
        // plateauZone 1, ridge 1 and zero noise the height is 18 + 18 + 38 = 74.
        double height = baseHeight + plateauZone * (18.0 + ridge * 38.0
                + noiseA.sample(wx / 90.0, wz / 90.0, 3) * 12.0);
        // At the rim the height becomes 4. That is cell 8, which lands in the low branch below and
        // so gets water above it.
        height = lerp(4.0, height, edgeZone);
        // Inside radial 80 the plain is forced flat at 18, with a ripple of at most 0.3 times
        // noiseE that only fades in between 68 and 80. From 80 to 84 plateauZone is still 0, so
        // the formula above also gives 18 and the two regions join without a step.
        if (radial < 80.0) {
            height = 18.0 + noiseE.sample(wx / 12.0, wz / 12.0) * 0.3 * smoothstep(68.0, 80.0, radial);
        }
        // Clamped so the surface is at least cell 3 and at least 10 cells below sizeY. Height 18
        // gives cell 36 and a surfaceHeight of 18.0.
        int surfaceCell = (int) Math.max(3.0, Math.min(sizeY - 10, Math.floor(height * 2.0)));
        float surfaceHeight = surfaceCell * 0.5F;
        // Highland means a strong ridge inside the hill ring or any surface above 48. Mountain,
        // above 62, is tested first in the layer choice below, so it takes precedence.
        boolean highland = ridge * plateauZone > 0.5 || surfaceHeight > 48.0F;
        boolean mountain = surfaceHeight > 62.0F;
        for (int cy = 0; cy <= surfaceCell; cy++) {
            int fromTop = surfaceCell - cy;
            byte block;
            // The two bottom cells of every column are block 9 whatever the height. The surface is
            // never below cell 3, so the top cell never falls in this case.
            if (cy < 2) {
                block = 9;
            } else if (surfaceHeight < 11.5F) {
                block = fromTop < 5 ? (byte) 4 : (byte) 3;
            } else if (mountain) {
                block = fromTop == 0 ? (byte) 5 : (byte) 3;
            } else if (highland) {
                block = (byte) 3;
            } else {
                // Ordinary ground gets one top cell of 1 (5 in hard mode), five cells of 2 under
                // it, and 3 below that.
                block = fromTop == 0 ? (hardMode ? (byte) 5 : (byte) 1)
                        : (fromTop < 6 ? (byte) 2 : (byte) 3);
            }
            // Turns low-ground tops to 5 as well, so in hard mode every column top is 5 except
            // highland columns, which stay 3.
            if (hardMode && fromTop == 0 && block == 4) block = 5;
            chunk.setBlock(cx, cy, cz, block);
        }
        // This reads chunk.worldHeight, so generate must set it before the columns are filled. Columns
        // already at or above it get nothing here.
        for (int cy = surfaceCell + 1; cy < chunk.worldHeight; cy++) {
            // In hard mode the topmost water cell is 29 instead of 8.
            chunk.setBlock(cx, cy, cz, (hardMode && cy == chunk.worldHeight - 1) ? (byte) 29 : (byte) 8);
        }
    }

    /** Paved courtyard, ring wall with gate towers on the axes, round towers on the diagonals and inner details. */
    private void buildWalls(float groundHeight) {
        // Square around the village disc. The distance test below trims it to the disc.
        for (int cx = World.toCell(halfX - VILLAGE_RADIUS); cx <= World.toCell(halfX + VILLAGE_RADIUS); cx++) {
            for (int cz = World.toCell(halfZ - VILLAGE_RADIUS); cz <= World.toCell(halfZ + VILLAGE_RADIUS); cz++) {
                float wx = cellCenter(cx);
                float wz = cellCenter(cz);
                float fromCenter = distance2D(wx, wz, halfX, halfZ);
                if (fromCenter > VILLAGE_RADIUS) continue;
                int foundationCell = World.toCell(groundHeight) - 1;
                boolean nearGate = Math.abs(wx - halfX) < GATE_HALF_WIDTH
                        || Math.abs(wz - halfZ) < GATE_HALF_WIDTH;
                // Only the central disc of radius 20 and the two 6-unit-wide cross streets are
                // paved. Cells where noiseAt is below 0.2 get block 18; the rest get 17.
                if (fromCenter < 20.0F || nearGate) {
                    setBlock(cx, foundationCell, cz, noiseAt(cx, cz, 3) < 0.2 ? (byte) 18 : (byte) 17);
                }
            }
        }
        // The loop bounds reach past the wall band. The distance test keeps only the 3-unit-thick
        // ring from 60 to 63.
        for (int cx = World.toCell(halfX - VILLAGE_RADIUS - GATE_HALF_WIDTH - 1.0F);
             cx <= World.toCell(halfX + VILLAGE_RADIUS + GATE_HALF_WIDTH + 1.0F); cx++) {
            for (int cz = World.toCell(halfZ - VILLAGE_RADIUS - GATE_HALF_WIDTH - 1.0F);
                 cz <= World.toCell(halfZ + VILLAGE_RADIUS + GATE_HALF_WIDTH + 1.0F); cz++) {
                float wx = cellCenter(cx);
                float wz = cellCenter(cz);
                float fromCenter = distance2D(wx, wz, halfX, halfZ);
                if (fromCenter < VILLAGE_RADIUS || fromCenter > VILLAGE_RADIUS + 3.0F) continue;
                fillBelow(wx, wz, groundHeight, (byte) 17);
                float wallTop = groundHeight + LAYER_HEIGHT;
                int base = World.toCell(groundHeight) - 1;
                int top = World.toCell(wallTop);
                for (int cy = base; cy < top; cy++) {
                    // The noise key mixes cz and cy, so the mossy cells (where noiseAt < 0.12)
                    // differ from layer to layer up the wall, which runs up to ground + 10.
                    boolean mossy = noiseAt(cx, cz * 7 + cy, 11) < 0.12;
                    setBlock(cx, cy, cz, mossy ? (byte) 18 : (byte) 17);
                }
            }
        }
        float wallRidgeHeight = groundHeight + LAYER_HEIGHT;
        ArcDrawer.draw(this, halfX, halfZ, VILLAGE_RADIUS + 3.2F, VILLAGE_RADIUS + 1.0F, groundHeight, wallRidgeHeight, (byte) 17, (byte) 17,
                ArcDrawer.ArcStyle.WALL_RING);
        for (int i = 0; i < 4; i++) {
            double angle = i * Math.PI / 2.0;
            float absCos = (float) Math.abs(Math.cos(angle));
            float absSin = (float) Math.abs(Math.sin(angle));
            float cornerX = halfX + (float) Math.cos(angle) * (VILLAGE_RADIUS + 1.5F);
            float cornerZ = halfZ + (float) Math.sin(angle) * (VILLAGE_RADIUS + 1.5F);
            // With angle 0, absCos is 1 and absSin is 0, so the box spans 3 units either side
            // radially and 6 either side along the wall: 6 by 12, and 13 units tall. On the z axis
            // the two extents swap.
            fillBox(cornerX - absSin * 2 * 3.0F - absCos * 3.0F, groundHeight,
                    cornerZ - absCos * 2 * 3.0F - absSin * 3.0F,
                    cornerX + absSin * 2 * 3.0F + absCos * 3.0F, groundHeight + LAYER_HEIGHT + 3.0F,
                    cornerZ + absCos * 2 * 3.0F + absSin * 3.0F, (byte) 17);
            ArcDrawer.draw(this, cornerX, cornerZ, 3.0F * 2.0F + 0.8F, groundHeight, groundHeight + LAYER_HEIGHT + 3.0F, (byte) 17, (byte) 17, ArcDrawer.ArcStyle.CAP);
            // These unit vectors point outward from the center through the gate, so the carved
            // passage runs radially through the wall.
            float toCenterX = (float) Math.cos(angle);
            float toCenterZ = (float) Math.sin(angle);
            buildWallSegment(cornerX, cornerZ, toCenterX, toCenterZ, groundHeight);
            // Two braziers, each 5.5 units inward from the gate center and 4 units to either side
            // of the passage.
            for (int side = -1; side <= 1; side += 2) {
                placeFeature(ObjectType.BRAZIER, cornerX - toCenterX * 5.5F - toCenterZ * 4.0F * side,
                        cornerZ - toCenterZ * 5.5F + toCenterX * 4.0F * side, 1.0F, 0xFFFFFF);
            }
            // Banner on the gatehouse roof at ground + 13.
            spawnFeature(ObjectType.BANNER, cornerX, groundHeight + LAYER_HEIGHT + 3.0F, cornerZ, 1.2F, 0x2850B8);
        }
        // round towers on the diagonals
        for (int i = 0; i < 4; i++) {
            double angle = i * Math.PI / 2.0 + Math.PI / 4.0;
            float sideX = halfX + (float) Math.cos(angle) * (VILLAGE_RADIUS + 1.5F);
            float sideZ = halfZ + (float) Math.sin(angle) * (VILLAGE_RADIUS + 1.5F);
            placeSupportBlock(sideX, sideZ, groundHeight);
        }

        // ramps along the inside of the wall up to the wall top
        for (int i = 0; i < 4; i++) {
            double angle = i * Math.PI / 2.0 + 0.18;
            double curve = 0.38;
            float[] inner = pointOnCircle(angle, VILLAGE_RADIUS - 3.0F);
            float[] outer = pointOnCircle(angle + curve, VILLAGE_RADIUS - 3.0F);
            float[] mound = pointOnCircle(angle + curve + 0.03, VILLAGE_RADIUS - 1.8F);
            buildSlope(inner[0], inner[1], groundHeight, outer[0], outer[1],
                    groundHeight + LAYER_HEIGHT, 3.5F, (byte) 17, true, 0.0F);
            buildMound(mound[0], mound[1], 2.6F, groundHeight + LAYER_HEIGHT, 12.0F, (byte) 17, (byte) 17, true);
        }
        // short stone strips scattered around the courtyard
        for (int i = 0; i < 9; i++) {
            // Nine strips spaced 40 degrees apart, with up to 0.3 rad jitter, placed 26 to 40
            // units out. A skipped strip never makes its remaining random draws, which changes the
            // values later strips receive.
            double angle = (Math.PI * 2 * i / 9.0) + random.nextDouble() * 0.3;
            float reach = 26.0F + random.nextFloat() * 14.0F;
            float futureX = halfX + (float) Math.cos(angle) * reach;
            float futureZ = halfZ + (float) Math.sin(angle) * reach;
            if (Math.abs(futureX - halfX) < 5.0F || Math.abs(futureZ - halfZ) < 5.0F) continue; // keep cross streets clear
            double heading = random.nextDouble() * Math.PI;
            float length = 3.0F + random.nextFloat() * 3.0F;
            float spanX = (float) Math.cos(heading) * length;
            float spanZ = (float) Math.sin(heading) * length;
            buildPath(futureX - spanX, futureZ - spanZ, futureX + spanX, futureZ + spanZ,
                    groundHeight, 2.2F + random.nextFloat() * 1.5F, 1.0F,
                    random.nextBoolean() ? (byte) 18 : (byte) 17, 0.55F);
        }
        // Six posts, 1.5 units square and 4 to 7 units tall, on a circle of radius 32, offset 0.5
        // rad from the axes.
        for (int i = 0; i < 6; i++) {
            double angle = i * Math.PI * 2.0 / 6 + 0.5;
            float reach = 32.0F;
            float futureX = halfX + (float) Math.cos(angle) * reach;
            float futureZ = halfZ + (float) Math.sin(angle) * reach;
            fillBox(futureX - 0.75F, groundHeight, futureZ - 0.75F, futureX + 0.75F,
                    groundHeight + 4.0F + random.nextFloat() * 3.0F, futureZ + 0.75F, (byte) 17);
        }
    }

    /** Carves an arched gateway through the wall at the given point, running along the given direction. */
    private void buildWallSegment(float postX, float postZ, float dirX, float dirZ, float groundHeight) {
        // (sideX, sideZ) is dir rotated 90 degrees, so it points across the passage.
        float sideX = -dirZ;
        float sideZ = dirX;
        final float skyOffset = 3.5F;
        final float minimumOpen = 3.0F;
        final float maximumOpen = 8.5F;
        // The opening has straight sides 3 units from the middle up to ground + 3.5, then a half
        // circle of radius 3 on top. It is 6 wide and peaks at ground + 6.5; the scan stops at
        // ground + 8.5.
        float archCenter = groundHeight + skyOffset;

        int cornerX = World.toCell(postX - 5.0F);
        int cornerX2 = World.toCell(postX + 5.0F);
        int cornerZ = World.toCell(postZ - 5.0F);
        int cornerZ2 = World.toCell(postZ + 5.0F);
        for (int cx = cornerX; cx <= cornerX2; cx++) {
            for (int cz = cornerZ; cz <= cornerZ2; cz++) {
                float wx = cellCenter(cx);
                float wz = cellCenter(cz);
                // inPlane is depth along the passage; minLocalX is distance across it.
                float inPlane = Math.abs((wx - postX) * dirX + (wz - postZ) * dirZ);
                float minLocalX = Math.abs((wx - postX) * sideX + (wz - postZ) * sideZ);
                // Cells up to 3.6 deep are touched. The gatehouse box is 3 deep on each side, so
                // the outer 0.6 layer sits just past each face.
                if (inPlane > 3.6F) continue;
                // the outermost layer on each face gets a stone arch frame
                boolean nearGate = inPlane > 3.0F;
                for (int cy = World.toCell(groundHeight); cy < World.toCell(groundHeight + maximumOpen); cy++) {
                    float vertical = World.cellToWorld(cy) - archCenter;
                    // Below the arch center the distance is just the sideways offset, which gives
                    // vertical sides. Above it, the distance is measured to the arch center. For
                    // example, offset 2 at 2.5 above the center gives about 3.2, which is outside
                    // the opening.
                    float distance = vertical > 0.0F ? (float) Math.hypot(minLocalX, vertical) : minLocalX;

                    boolean opening = distance < minimumOpen;
                    if (!nearGate) {
                        if (opening) {
                            setBlock(cx, cy, cz, (byte) 0);
                        }
                    } else if (distance >= minimumOpen && distance < minimumOpen + 1.0F
                            && (vertical > 0.0F || minLocalX < minimumOpen + 1.0F)) {
                        setBlock(cx, cy, cz, vertical > 0.0F && minLocalX < 0.5F ? (byte) 23 : (byte) 17);
                    } else if (opening) {
                        setBlock(cx, cy, cz, (byte) 0);
                    }
                }
            }
        }
    }

    /** Hollow round tower with a floor every seven units, wall slits, a doorway toward the center and a banner on top. */
    private void placeSupportBlock(float sideX, float sideZ, float groundHeight) {
        float ringRadius = 7.0F;
        float ringLayers = 22.0F;
        // Scan half-width in cells: ceil(14) + 1 = 15.
        int reach = (int) Math.ceil(ringRadius * 2) + 1;
        int hubX = World.toCell(sideX);
        int hubZ = World.toCell(sideZ);
        for (int cx = -reach; cx <= reach; cx++) {
            for (int cz = -reach; cz <= reach; cz++) {
                float wx = cellCenter(hubX + cx);
                float wz = cellCenter(hubZ + cz);
                float fromCenter = distance2D(wx, wz, sideX, sideZ);
                if (fromCenter > ringRadius) continue;
                fillBelow(wx, wz, groundHeight, (byte) 17);
                double facing = Math.atan2(wz - sideZ, wx - sideX);
                boolean rim = fromCenter > ringRadius - 1.0F;
                for (int cy = World.toCell(groundHeight) - 1; cy < World.toCell(groundHeight + ringLayers); cy++) {
                    // Height above ground in world units, using the half-unit cell size.
                    float wy = cy * 0.5F - groundHeight;
                    // Slits are 1.5-unit-tall gaps on the rim in each 5-unit band. They appear
                    // only where |sin 2θ| < 0.25, that is, within about 7 degrees of the four axis
                    // directions.
                    boolean crenel = rim && wy % 5.0F > 2.0F && wy % 5.0F < 3.5F
                            && Math.abs(Math.sin(facing * 2)) < 0.25;
                    // The inside is hollow except where wy ≤ 0.5, where wy mod 7 ≤ 0.5 (solid at
                    // 7–7.5 and 14–14.5), and from 21.5 up.
                    boolean interior = !rim && wy > 0.5F && wy < ringLayers - 0.5F && wy % 7.0F > 0.5F;
                    setBlock(hubX + cx, cy, hubZ + cz, (crenel || interior) ? (byte) 0
                            : (noiseAt(hubX + cx, hubZ + cz + cy * 3, 13) < 0.1 ? (byte) 18 : (byte) 17));
                }
            }
        }
        // Unit vector from the tower toward the village center. The tower sits 61.5 from the
        // center, so the length is never zero.
        float awayX = halfX - sideX;
        float awayZ = halfZ - sideZ;
        float awayDistance = (float) Math.hypot(awayX, awayZ);
        float unitX = awayX / awayDistance;
        float unitZ = awayZ / awayDistance;
        // The doorway box runs from 5.5 to 7.2 units toward the center, is padded by 1 unit on
        // each side and is 2.5 high, cutting through the rim that faces the village.
        fillBox(sideX + unitX * (ringRadius - 1.5F) - 1, groundHeight, sideZ + unitZ * (ringRadius - 1.5F) - 1,
                sideX + unitX * (ringRadius + 0.2F) + 1, groundHeight + 2.5F,
                sideZ + unitZ * (ringRadius + 0.2F) + 1);
        ArcDrawer.draw(this, sideX, sideZ, (float) (ringRadius + 0.3F), groundHeight, groundHeight + ringLayers,
                (byte) 17, (byte) 17, ArcDrawer.ArcStyle.PEAK);
        // The banner stands 4.5 units from the tower axis on the side away from the center, at the
        // tower's top height.
        spawnFeature(ObjectType.BANNER, sideX - unitX * (ringRadius - 2.5F), groundHeight + ringLayers,
                sideZ - unitZ * (ringRadius - 2.5F), 1.3F, 0x2850B8);
    }

    /** Golden hall at the center plus a smaller building inside each diagonal tower. */
    private void buildHalls(float groundHeight) {
        // Same height as the mound top in buildChurch. The roof at platformHeight + 12 equals the
        // keep's towerTop, and the entrances at z ±4.5 line up with the keep's doors.
        float platformHeight = groundHeight + 3.0F;
        BuildingDecorator.decorate(this, new BuildingPlacer.HouseStyle(halfX, halfZ, platformHeight, true, 4.0F, 4.0F,
                platformHeight + 12.0F, new float[][]{{0, 4.5F}, {0, -4.5F}}),
                BuildingDecorator.BuildingType.GOLDEN_HALL);
        BuildingDecorator.BuildingType[] axialLayout = {
                BuildingDecorator.BuildingType.SMITHY, BuildingDecorator.BuildingType.LONGHOUSE,
                BuildingDecorator.BuildingType.TAVERN, BuildingDecorator.BuildingType.HUT
        };
        // One building inside each diagonal tower at the towers' 61.5 radius. The type follows
        // index i: 45 degrees gets SMITHY, then 135, 225 and 315 degrees take the rest in array
        // order.
        for (int i = 0; i < 4; i++) {
            double angle = i * Math.PI / 2.0 + Math.PI / 4.0;
            float anchorX = halfX + (float) Math.cos(angle) * 61.5F;
            float anchorZ = halfZ + (float) Math.sin(angle) * 61.5F;
            // Dividing by 61.5 gives a unit vector toward the center, so each door sits 6 units
            // out on the village side.
            float toCenterX = (halfX - anchorX) / 61.5F;
            float toCenterZ = (halfZ - anchorZ) / 61.5F;
            BuildingDecorator.decorate(this, new BuildingPlacer.HouseStyle(anchorX, anchorZ, groundHeight + 1.0F,
                    true, 3.8F, 3.8F,
                    groundHeight + 7.0F,
                    new float[][]{{toCenterX * 6.0F, toCenterZ * 6.0F}}), axialLayout[i]);
        }
    }

    /** Central keep on a raised mound, with ramps on four sides and door and window openings. */
    private void buildChurch(float groundHeight) {
        float buildingLevel = groundHeight + 3.0F;
        // Mound of radius 16 raised to ground + 3. Its four ramps run along the axes, lining up
        // with the cross streets.
        buildMound(halfX, halfZ, 16.0F, buildingLevel, 8.0F, (byte) 17, (byte) 17, true);
        for (int i = 0; i < 4; i++) {
            double angle = i * Math.PI / 2.0;
            // Each ramp runs from radius 15.5 at the top down to radius 24 on the plain.
            float[] inner = pointOnCircle(angle, 15.5F);
            float[] outer = pointOnCircle(angle, 24.0F);
            buildSlope(inner[0], inner[1], buildingLevel, outer[0], outer[1], groundHeight,
                    4.0F, (byte) 17, true, 0.0F);
        }
        ArcDrawer.draw(this, halfX, halfZ, 16.6F, groundHeight, buildingLevel, (byte) 17, (byte) 17,
                ArcDrawer.ArcStyle.RADIAL, new double[]{0, Math.PI / 2, Math.PI, -Math.PI / 2});

        float towerTop = groundHeight + 15.0F;
        // A solid 10×10 box from just below the mound top to ground + 15. The next call hollows
        // it, leaving 1-unit walls.
        fillBox(halfX - 5.0F, buildingLevel - 0.5F, halfZ - 5.0F, halfX + 5.0F, towerTop, halfZ + 5.0F, (byte) 17);
        fillBox(halfX - 4.0F, buildingLevel, halfZ - 4.0F, halfX + 4.0F, towerTop - 0.5F, halfZ + 4.0F);
        ArcDrawer.draw(this, halfX, halfZ, 7.4F, buildingLevel, towerTop, (byte) 17, (byte) 17, ArcDrawer.ArcStyle.CAP, new double[]{0});

        // Doors 2.4 wide and 3 high through the walls facing ±z, and windows 2 high at
        // buildingLevel + 6 through the walls facing ±x.
        for (int side = -1; side <= 1; side += 2) {
            fillBox(halfX - 1.2F, buildingLevel, halfZ + side * 5.2F, halfX + 1.2F, buildingLevel + 3.0F, halfZ + side * 3.8F);
            fillBox(halfX + side * 5.2F, buildingLevel + 6.0F, halfZ - 0.6F, halfX + side * 3.8F, buildingLevel + 8.0F, halfZ + 0.6F);
        }
        spawnFeature(ObjectType.BANNER, halfX, towerTop, halfZ - 3.0F, 1.3F, 0x2850B8);
        // Statues on opposite diagonals, about 12.7 from the center, inside the mound's radius of
        // 16.
        placeFeature(ObjectType.STATUE, halfX + 9.0F, halfZ + 9.0F, 0.9F, 0xFFFFFF);
        placeFeature(ObjectType.STATUE, halfX - 9.0F, halfZ - 9.0F, 0.9F, 0xFFFFFF);
    }

    /** Updrafts, jump stones, pickups, ramps and platforms around the keep and the wall towers. */
    private void buildCastle(float groundHeight) {
        // Ground + 15, the keep roof height.
        float topFloor = groundHeight + LAYER_HEIGHT * 1.5F;
        // An updraft beside the keep's +x wall rising 4 above the roof, a jump stone aimed at a
        // roof corner, a roof pickup, and two ramps from roof corners out to the mound.
        buildUpdraft(halfX + 9.5F, halfZ, topFloor + 4);
        placeJumpStone(halfX - 10.0F, halfZ + 3.0F, halfX - 2, topFloor, halfZ - 2);
        buildPickup(halfX + 2.0F, topFloor, halfZ + 2.0F, true);
        buildRamp(halfX - 4.5F, halfZ + 4.5F, topFloor + 0.5F, halfX - 10.0F, halfZ + 10.0F, (byte) 17);
        buildRamp(halfX + 4.5F, halfZ - 4.5F, topFloor + 0.5F, halfX + 10.0F, halfZ - 10.0F, (byte) 17);
        // For each diagonal tower: a platform at ground + 26 running inward, a pickup at ground +
        // 22 two units outside the tower axis, and then either an updraft (even i) or a jump stone
        // from radius 46 onto the wall top.
        for (int i = 0; i < 4; i++) {
            double angle = i * Math.PI / 2.0 + Math.PI / 4.0;
            float[] balcony = pointOnCircle(angle, VILLAGE_RADIUS - 2.0F);
            float[] roof = pointOnCircle(angle, VILLAGE_RADIUS - 11.0F);
            buildPlatform(balcony[0], balcony[1], groundHeight + ROOF_HEIGHT + 4.0F, roof[0], roof[1], (byte) 6);
            float[] pickupAt = pointOnCircle(angle, VILLAGE_RADIUS + 3.5F);
            buildPickup(pickupAt[0], groundHeight + ROOF_HEIGHT, pickupAt[1], i % 2 == 0);
            if (i % 2 == 0) {
                float[] liftAt = pointOnCircle(angle + 0.12, VILLAGE_RADIUS - 6.0F);
                buildUpdraft(liftAt[0], liftAt[1], groundHeight + ROOF_HEIGHT + 4.0F);
            } else {
                float[] stone = pointOnCircle(angle - 0.3, VILLAGE_RADIUS - 14.0F);
                float[] target = pointOnCircle(angle - 0.3, VILLAGE_RADIUS + 1.5F);
                placeJumpStone(stone[0], stone[1], target[0], groundHeight + LAYER_HEIGHT, target[1]);
            }
        }
        for (int i = 0; i < 2; i++) {
            // Pickups on the roofs of the two z-axis gatehouses at ground + 13, 0.05 rad off
            // center.
            float[] wallTop = pointOnCircle(Math.PI * i + Math.PI / 2 + 0.05, VILLAGE_RADIUS + 1.5F);
            buildPickup(wallTop[0], groundHeight + LAYER_HEIGHT + 3.0F, wallTop[1], false);
        }
        // On the keep's mound top.
        buildPickup(halfX + 10.0F, groundHeight + 3.0F, halfZ - 10.0F, false);
    }

    /** Trees, bushes, flowers and rocks across the map, crates and barrels along the inside of the wall. */
    private void scatterVegetation(float groundHeight) {
        // 67000 uniform samples over the map, minus a 4-unit margin. What is placed depends on the
        // surface block and a single roll.
        for (int i = 0; i < 67000; i++) {
            float x = 4.0F + random.nextFloat() * (scaleX - 8.0F);
            float z = 4.0F + random.nextFloat() * (scaleZ - 8.0F);
            float radial = distance2D(x, z, halfX, halfZ);
            int block = surfaceBlock(x, z);
            float roll = random.nextFloat();
            boolean insideVillage = radial < VILLAGE_RADIUS - 1.0F;
            // Outside hard mode, fillColumn's ordinary tops are 1. In hard mode they are 5 and go
            // to the last branch.
            if (block == 1) { // grass
                // Trees beyond radius 70 appear only in the first 20000 samples, which caps their
                // count. Rolls below 0.25 give pines; 0.25 to 0.35 give oaks.
                if (!insideVillage && radial > VILLAGE_RADIUS + 10.0F && i < 20000 && roll < 0.35F) {
                    placeFeature(roll < 0.25F ? ObjectType.TREE_PINE : ObjectType.TREE_OAK, x, z, 0.8F + random.nextFloat() * 0.5F, 0xFFFFFF);
                } else if (insideVillage && roll < 0.01F && radial > 44.0F) {
                    placeFeature(ObjectType.TREE_OAK, x, z, 0.8F, 0xFFFFFF);
                } else if (roll < 0.05F && !insideVillage) {
                    placeFeature(ObjectType.BUSH, x, z, 0.8F + random.nextFloat() * 0.5F, 0xFFFFFF);
                } else if (roll < 0.12F) {
                    placeFeature(ObjectType.FLOWERS, x, z, 1.0F, new int[]{0xFF5A6E, 0xFFD23C, 0xF4F4FF, 0xB070FF}[random.nextInt(4)]);
                } else if (roll < 0.15F) {
                    placeFeature(ObjectType.ROCK_SMALL, x, z, 1.0F, 0xFFFFFF);
                } else if (roll < 0.19F && !insideVillage) {
                    placeFeature(ObjectType.FERN, x, z, 1.0F, 0xFFFFFF);
                } else {
                    placeFeature(ObjectType.GRASS, x, z, 0.8F + random.nextFloat() * 0.6F, 0xFFFFFF);
                }
            } else if (block == 3) { // stone
                if (roll < 0.04F) {
                    placeFeature(ObjectType.ROCK_SPIRE, x, z, 0.8F + random.nextFloat(), 0xFFFFFF);
                } else if (roll < 0.12F) {
                    placeFeature(ObjectType.ROCK, x, z, 0.8F + random.nextFloat(), 0xFFFFFF);
                } else if (roll < 0.16F) {
                    placeFeature(ObjectType.TREE_PINE, x, z, 0.7F, 0xFFFFFF);
                }
            } else if (block == 5 && roll < (hardMode ? 0.14F : 0.1F) && !insideVillage && (!hardMode || radial > VILLAGE_RADIUS + 10.0F)) {
                placeFeature(ObjectType.TREE_PINE, x, z, 0.7F + random.nextFloat() * 0.3F, 0xD8E8FF);
            }
        }
        // Up to 14 crate-and-barrel groups on a circle 2.5 units inside the wall. Tries near the
        // gate axes, near an anchor or on raised ground are dropped, not retried.
        for (int i = 0; i < 14; i++) {
            double angle = random.nextDouble() * Math.PI * 2;
            float x = halfX + (float) Math.cos(angle) * 57.5F;
            float z = halfZ + (float) Math.sin(angle) * 57.5F;
            if (Math.abs(x - halfX) < 6.0F || Math.abs(z - halfZ) < 6.0F) continue;
            if (isNearAnchor(x, z, 3.0F) || surfaceHeight(x, z) > groundHeight + 0.5F) continue;
            placeFeature(ObjectType.CRATE, x, z, 1.0F, 0xFFFFFF);
            placeFeature(ObjectType.BARREL, x + 1.2F, z, 1.0F, 0xFFFFFF);
            // Half of the groups get a smaller crate stacked at ground + 0.9.
            if (random.nextBoolean()) spawnFeature(ObjectType.CRATE, x, groundHeight + 0.9F, z, 0.8F, 0xFFFFFF);
        }
    }
}
