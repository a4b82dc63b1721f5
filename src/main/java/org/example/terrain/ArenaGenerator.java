/*
 * Builds an arena map on the inherited chunk: a circular walled floor in the middle, a raised ring
 * of six platforms above it, four diagonal causeways running outward, and scattered props in the
 * terrain beyond the wall. generate fills every column with noise-based terrain first, then writes
 * the dome, crown and causeways over it, then adds block-21 streaks down steep drops, and places
 * decorations last. That order matters because later steps read what earlier ones wrote: causeways
 * and tunnels call findSurfaceY, and decorations filter on surfaceBlock and surfaceHeight.
 * Geometry comes from the map centre (halfX, halfZ) and angles around it.
 */
package org.example.terrain;

/**
 * Arena map: a walled circular floor with a raised crown of platforms and four causeways.
 */
final class ArenaGenerator extends FeaturePlacer {

    /**
     * BASE_HEIGHT sets the block-21 fill level through chunk.topY, MID_HEIGHT plus 0.5 is the
     * arena floor height, and WALL_BASE is the mean wall radius that the causeways also start
     * from.
     */
    private static final float BASE_HEIGHT = 12.0f;
    private static final float MID_HEIGHT = 22.0f;
    private static final float WALL_BASE = 56.0f;
    private static final float CROWN_RADIUS = 34.0f;

    ArenaGenerator(World world) {
        super(world);
    }

    @Override
    void generate() {
        // topY must be set before forEachColumn because fillColumn fills every gap above the
        // ground up to this level; difficulty 1 raises it by 3.5 units.
        chunk.topY = World.toBlock(BASE_HEIGHT + (chunk.settings.difficulty() == 1 ? 3.5f : 0.0f));
        trunkBlock = 22;
        leafBlock = 28;

        // Terrain comes first because every later builder overwrites or samples these columns.
        forEachColumn(this::fillColumn);

        float arenaFloor = MID_HEIGHT + 0.5f;
        buildDome(arenaFloor);
        buildCrown(arenaFloor);
        buildRays(arenaFloor);
        carveTunnels();
        placeDecorations(arenaFloor);
        setBounds(halfX, halfZ, 52.0f, arenaFloor);

        // Angles are 45, 135, 225 and 315 degrees, the same directions as the causeways, at radius
        // 50 just inside the wall.
        for (int f = 0; f < 4; f++) {
            double a = f * Math.PI / 2.0 + Math.PI / 4.0;
            addSurfaceMarker(halfX + (float) Math.cos(a) * 50.0f, halfZ + (float) Math.sin(a) * 50.0f);
        }
    }

    /**
     * Works out one column's ground height in world units, converts it to a block index by
     * doubling, and writes solid blocks up to that height, then block 21 from just above the
     * ground up to chunk.topY.
     */
    private void fillColumn(int ix, int iz) {
        float x = cellCenter(ix);
        float z = cellCenter(iz);
        double r = Math.hypot(x - halfX, z - halfZ);

        double mass = noiseA.sample(x / 60.0, z / 60.0, 4);
        // Folding the noise about zero and cubing the clamped result leaves sharp peaks only where
        // noiseB is near zero; at |n| of about 0.42 or more the value is already 0.
        double ridged = 1.0 - Math.abs(noiseB.sample(x / 45.0, z / 45.0, 4)) * 2.4;
        ridged = Math.pow(Math.max(0.0, ridged), 3.0);
        double ridges = Math.pow(Math.max(0.0, noiseC.sample(x / 9.0, z / 9.0)), 3.0) * 30.0;

        double inland = smoothstep(-0.05, 0.25, mass);
        // edge is the distance to the nearest map border; the smoothstep over 4 to 30 pulls the
        // ground down to about 6 near the borders.
        double edge = Math.min(Math.min(x, z), Math.min(scaleX - x, scaleZ - z));
        double amplitude = 10.0 + ridged * 34.0 + ridges * smoothstep(0.1, 0.4, mass);
        double groundRaw = 6.0 + inland * smoothstep(4.0, 30.0, edge) * amplitude
                + noiseE.sample(x / 5.0, z / 5.0) * 0.8;

        // Flatten the terrain towards the arena centre.
        double blend = smoothstep(62.0, 86.0, r);
        // Inside radius 62 blend is 0, so topE is 6 and the floor sits at block 12; past radius 86
        // the raw noise height is used unchanged.
        double topE = lerp(6.0, groundRaw, blend);

        // Doubling converts units to blocks, and the clamp keeps at least blocks 0 to 2 solid and
        // leaves 8 layers free at the top; for example, topE 6.3 gives floor(12.6) = 12.
        int top = (int) Math.max(2.0, Math.min(sizeY - 8, Math.floor(topE * 2.0)));
        for (int y = 0; y <= top; y++) {
            int depth = top - y;
            int blockVal;
            // The two lowest layers are always block 9; the three layers nearest the surface turn
            // into block 22 where the column noise is below 0.15.
            if (y < 2) {
                blockVal = 9;
            } else {
                blockVal = depth < 3 && noiseAt(ix, iz, 91) < 0.15 ? 22 : 19;
            }
            chunk.setBlock(ix, y, iz, (byte) blockVal);
        }
        for (int y = top + 1; y < chunk.topY; y++) {
            chunk.setBlock(ix, y, iz, (byte) 21);
        }
    }

    private void buildDome(float floorY) {
        // R is 118 blocks in each direction; cells beyond the noisy wall radius are skipped on the
        // next lines.
        int R = (int) Math.ceil(118.0);
        int ox = World.toBlock(halfX);
        int oz = World.toBlock(halfZ);
        for (int dx = -R; dx <= R; dx++) {
            for (int dz = -R; dz <= R; dz++) {
                float x = cellCenter(ox + dx);
                float z = cellCenter(oz + dz);
                double a = Math.atan2(z - halfZ, x - halfX);
                // The noise is sampled at a point on a circle rather than at the raw angle, so the
                // radius changes smoothly and agrees at minus and plus pi; it varies around 56 by
                // a noise-scaled 2.5.
                float wallR = WALL_BASE + (float) noiseF.sample(Math.cos(a) * 4.0, Math.sin(a) * 4.0) * 2.5f;
                float dist = distance2D(x, z, halfX, halfZ);
                if (dist > wallR) {
                    continue;
                }
                // Floor slab.
                int floorTop = World.toBlock(floorY) - 1;
                for (int y = 0; y < floorTop; y++) {
                    // Solid slab below the floor surface, with patches of block 22 within 2 units
                    // inside the wall.
                    setBlock(ox + dx, y, oz + dz, dist > wallR - 2.0f && noiseAt(ox + dx, oz + dz, 3) < 0.4
                            ? (byte) 22
                            : (byte) 19);
                }
                // Alternating ring stripes on floor.
                boolean ring = Math.abs(dist - 18.0f) < 0.35f || Math.abs(dist - 44.0f) < 0.35f;
                // Outside radius 13 the floor alternates in 5-unit bands and 30-degree sectors;
                // for example, dist 20 at angle 0 gives index 4, so block 22, and dist 25 gives 5,
                // so block 20. Negative sums leave a remainder of minus one, which also picks
                // block 20.
                setBlock(ox + dx, floorTop, oz + dz, ring ? (byte) 28
                        : (dist < 13.0f ? (byte) 20 : ((int) (dist / 5.0f + a * 6.0 / Math.PI) % 2 == 0
                                ? (byte) 22 : (byte) 20)));
                if (ring) {
                    setBlock(ox + dx, floorTop - 1, oz + dz, (byte) 20);
                }
                // Wall rim with crenellations (higher bands).
                if (dist > wallR - 1.4f && Math.abs(Math.sin(a * 4.0)) > 0.22) {
                    float band = 0.5f + (float) Math.max(0, noiseD.sample(a * 12.0, 1.5)) * 5.0f;
                    int yT = World.toBlock(floorY + band);
                    for (int y = floorTop + 1; y <= yT; y++) {
                        setBlock(ox + dx, y, oz + dz, (byte) 20);
                    }
                }
            }
        }
        // Stepped platform in the centre.
        fillCylinder(halfX, halfZ, 10.0f, floorY, floorY + 1.5f, (byte) 20);
        // The tiers step up 1.5 units each with radii 10, 7 and 4, so the platform top is floorY +
        // 4.5, where the central pickup is later placed.
        fillCylinder(halfX, halfZ, 7.0f, floorY + 1.5f, floorY + 3.0f, (byte) 22);
        fillCylinder(halfX, halfZ, 4.0f, floorY + 3.0f, floorY + 4.5f, (byte) 20);
        fillCylinder(halfX, halfZ, 1.2f, floorY + 4.0f, floorY + 4.5f, (byte) 28);
        // Ramps up to the central platform.
        for (int f = 0; f < 4; f++) {
            double br = f * Math.PI / 2.0 + Math.PI / 4.0;
            float[] bot = pointOnCircle(br, 13.5f);
            float[] top = pointOnCircle(br, 9.5f);
            // Each diagonal ramp runs from radius 13.5 to 9.5, rising 1.5 units to the top of the
            // lowest tier.
            buildSlope(bot[0], bot[1], floorY, top[0], top[1], floorY + 1.5f, 2.5f, (byte) 20, true, 0.0f);
        }
        // Three sunken cylinders near the wall.
        for (int p = 0; p < 3; p++) {
            double pa = p * Math.PI * 2.0 / 3.0;
            float px = halfX + (float) Math.cos(pa) * 47.0f;
            float pz = halfZ + (float) Math.sin(pa) * 47.0f;
            // A disc of block 21 1.5 units deep, laid over a slightly wider layer of block 20 at
            // 0, 120 and 240 degrees, radius 47.
            fillCylinder(px, pz, 3.4f, floorY - 1.5f, floorY, (byte) 21);
            fillCylinder(px, pz, 4.0f, floorY - 2.0f, floorY - 1.5f, (byte) 20);
        }
        // Short floor paths around the centre.
        for (int k = 0; k < 6; k++) {
            double ka = k * Math.PI / 3.0;
            float ax = halfX + (float) Math.cos(ka) * 15.0f;
            float az = halfZ + (float) Math.sin(ka) * 15.0f;
            // (px, pz) is the tangent at angle ka, so each path is a 5-unit segment across the
            // radius-15 point.
            float px = (float) -Math.sin(ka) * 2.5f;
            float pz = (float) Math.cos(ka) * 2.5f;
            buildPath(ax - px, az - pz, ax + px, az + pz, floorY, 1.6f, 1.0f, (byte) 22, 0.4f);
        }
    }

    private void buildCrown(float floorY) {
        float cr = CROWN_RADIUS;
        // The six dock centres are at 30 plus multiples of 60 degrees on the radius-34 ring; their
        // heights go in dockH.
        float[][] dock = new float[6][];
        float[] dockH = new float[6];
        for (int i = 0; i < 6; i++) {
            double a = i * Math.PI / 3.0 + Math.PI / 6.0;
            dock[i] = pointOnCircle(a, cr);
            // Even docks sit 8 units above the floor and odd docks 11, so every bridge climbs 3
            // units.
            dockH[i] = floorY + (i % 2 == 0 ? 8 : 11);
            buildMound(dock[i][0], dock[i][1], 3.6f, dockH[i], 30.0f, (byte) 19, (byte) 22, true);
        }
        for (int i = 0; i < 6; i++) {
            double a = i * Math.PI / 3.0 + Math.PI / 6.0;
            if (0 == i % 2) {
                // Bridge from each even dock to the following one.
                int next = i + 1;
                // i is at most 4 here, so next is at most 5 and never wraps.
                float bx = dock[next][0], bz = dock[next][1];
                float len = distance2D(dock[i][0], dock[i][1], bx, bz);
                // Adjacent docks 60 degrees apart on radius 34 are 34 units apart; pulling each
                // end in by 3 leaves a 28-unit bridge that starts and ends just inside the
                // 3.6-radius mounds.
                float ux = (bx - dock[i][0]) / len, uz = (bz - dock[i][1]) / len;
                buildSlope(dock[i][0] + ux * 3.0f, dock[i][1] + uz * 3.0f, dockH[i],
                        bx - ux * 3.0f, bz - uz * 3.0f, dockH[next], 3.0f, (byte) 22, false, 1.0f);
                float[] lift = pointOnCircle(a, 26.5f);
                buildUpdraft(lift[0], lift[1], dockH[i] + 5.0f);
                float[] cannon = pointOnCircle(a, 35.5f);
                float[] muzzle = pointOnCircle(a, 44.0f);
                buildPlatform(cannon[0], cannon[1], dockH[i] + 5.0f, muzzle[0], muzzle[1], (byte) 20);
                // The pickup sits 1.5 units toward the centre from the dock; the last flag is
                // false only for dock 2.
                buildPickup(dock[i][0] - (float) Math.cos(a) * 1.5f, dockH[i], dock[i][1] - (float) Math.sin(a) * 1.5f, i != 2);
            } else {
                // Ramp from each odd dock down to the arena floor.
                float[] deck = pointOnCircle(a, 30.6f);
                float[] arena = pointOnCircle(a, 14.0f);
                // Odd docks at 90, 210 and 330 degrees each get a ramp from radius 30.6 down to
                // radius 14 on the floor.
                buildSlope(deck[0], deck[1], dockH[i], arena[0], arena[1], floorY, 3.0f, (byte) 22, true, 0.0f);
                // The stone sits 30 degrees past its dock at radius 23 and is given that dock's
                // centre and height as its target.
                float[] cir = pointOnCircle(a + Math.PI / 6.0, 23.0f);
                placeJumpStone(cir[0], cir[1], dock[i][0], dockH[i], dock[i][1]);
            }
        }
        buildPickup(halfX + 2.0f, floorY + 4.5f, halfZ + 2.0f, true);
    }

    private void buildRays(float floorY) {
        for (int ray = 0; ray < 4; ray++) {
            double RAA = ray * Math.PI / 2.0 + Math.PI / 4.0;
            float ddx = (float) Math.cos(RAA);
            float ddz = (float) Math.sin(RAA);
            // Each causeway starts 3 units inside the wall's mean radius and runs out to radius
            // 116 in 0.4-unit steps.
            float r = WALL_BASE - 3.0f;
            while (r < 116.0f) {
                float cx = halfX + ddx * r;
                float cz = halfZ + ddz * r;
                float span = 3.5f;
                // Causeway arches slightly downward along its length.
                float lift = (float) Math.sin(Math.min(1.0f, (r - WALL_BASE + 3.0f) / 36.0f) * Math.PI) * 2.0f;
                for (float q = -span; q <= span; q += 0.4f) {
                    float x = cx + (-ddz * q);
                    float z = cz + (ddx * q);
                    int ix = World.toBlock(x);
                    int iz = World.toBlock(z);
                    // lift is 0 at radius 53, reaches 2 at radius 71, is back to 0 by 89 and stays
                    // there; at radius 71 the deck top is toBlock(floorY - 2) - 1.
                    int top = World.toBlock(floorY - lift) - 1;
                    // Only columns whose surface is lower than the deck get filled, so the
                    // causeway never cuts into higher terrain.
                    if (findSurfaceY(ix, iz) < top) {
                        int depth = 3 + (int) (noiseAt(ix, iz, 7) * 4.0);
                        for (int y = top - depth; y <= top; y++) {
                            setBlock(ix, y, iz, y == top ? (byte) 22 : (byte) 19);
                        }
                        // Only the outermost samples across the width (q = -3.5 and 3.3) can get a
                        // block-20 kerb, and only where the noise is below 0.5.
                        if (Math.abs(q) > span - 0.4f && noiseAt(ix, iz, 8) < 0.5) {
                            setBlock(ix, top + 1, iz, (byte) 20);
                        }
                    }
                }
                r += 0.4f;
            }
            // Radius 64 lies along the same causeway, on the rising part of the hump.
            float[] tip = pointOnCircle(ray * Math.PI / 2.0 + Math.PI / 4.0, 64.0f);
            buildPickupAtSurface(tip[0], tip[1], false);
        }
    }

    private void carveTunnels() {
        int placed = 0;
        // Gives up after 8000 random tries or once 24 sites have been placed.
        for (int t = 0; t < 8000 && placed < 24; t++) {
            int ix = 20 + random.nextInt(sizeX - 40);
            int iz = 20 + random.nextInt(sizeZ - 40);
            int groundY = findSurfaceY(ix, iz);
            // Needs ground at block 40 or higher, which is 20 units at 2 blocks per unit.
            if (groundY * 0.5f < 20.0f) {
                continue;
            }
            if (getBlock(ix, groundY, iz) == 21) {
                continue;
            }
            float worldRadius = distance2D(cellCenter(ix), cellCenter(iz), halfX, halfZ);
            if (worldRadius < 62.0f) {
                continue;
            }

            int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
            for (int[] d : dirs) {
                int ex = ix + d[0] * 2;
                int ez = iz + d[1] * 2;
                // The neighbour two blocks away must be at least 8 blocks lower, so only steep
                // drops are used.
                if (findSurfaceY(ex, ez) > groundY - 8) {
                    continue;
                }
                // Walks down from groundY and fills only empty or block-21 cells, stopping at the
                // first other block, so solid ground is never replaced.
                for (int y = groundY; y >= chunk.topY - 1; y--) {
                    if (getBlock(ex, y, ez) == 0 || getBlock(ex, y, ez) == 21) {
                        setBlock(ex, y, ez, (byte) 21);
                        // Swapping the direction components offsets sideways, which makes the
                        // streak two blocks wide.
                        setBlock(ex + d[1], y, ez + d[0], (byte) 21);
                    } else {
                        break;
                    }
                }
                // Marks the source cell on top of the drop and stops after the first direction
                // that qualifies.
                setBlock(ix, groundY, iz, (byte) 21);
                placed++;
                break;
            }
        }
    }

    private void placeDecorations(float floorY) {
        int total = 27000;
        // Random samples keep a 4-unit margin from the map edge, and each one must land on block
        // 19 or 22 outside radius 58.
        for (int i = 0; i < total; i++) {
            float x = 4.0f + random.nextFloat() * (scaleX - 8.0f);
            float z = 4.0f + random.nextFloat() * (scaleZ - 8.0f);
            int block = surfaceBlock(x, z);
            if (block != 19 && block != 22) {
                continue;
            }
            if (distance2D(x, z, halfX, halfZ) < 58.0f) {
                continue;
            }
            float v = random.nextFloat();
            // The thresholds give 3% spires, 4% lava rocks, 3% dead trees, 3% skulls, 2% crystals
            // and 10% small rocks; the other 75% of samples place nothing.
            if (v < 0.03f) {
                placeFeature(ObjectType.ROCK_SPIRE, x, z, 0.8f + random.nextFloat() * 1.2f, 0x9A4A3A);
            } else if (v < 0.07f) {
                placeFeature(ObjectType.LAVA_ROCK, x, z, 0.7f + random.nextFloat(), 0xFFFFFF);
            } else if (v < 0.10f) {
                placeFeature(ObjectType.TREE_DEAD, x, z, 0.7f + random.nextFloat() * 0.5f, 0x7A5A48);
            } else if (v < 0.13f) {
                placeFeature(ObjectType.SKULLS, x, z, 1.0f, 0xE8D8C8);
            } else if (v < 0.15f) {
                placeFeature(ObjectType.CRYSTAL, x, z, 0.8f + random.nextFloat() * 0.5f, 0xFF3A20);
            } else if (v < 0.25f) {
                placeFeature(ObjectType.ROCK_SMALL, x, z, 1.0f, 0x8A3A30);
            }
        }

        for (int b = 0; b < 8; b++) {
            // Eight braziers 45 degrees apart, offset by 0.39 radians, at radius 21.5, which lies
            // between the floor rings at 18 and 44.
            double a = b * Math.PI / 4.0 + 0.39;
            float r = 21.5f;
            placeFeature(ObjectType.BRAZIER, halfX + (float) Math.cos(a) * r, halfZ + (float) Math.sin(a) * r, 1.1f, 0xFFFFFF);
        }

        for (int i = 0; i < 60; i++) {
            float[] pt = randomPointInDisc(halfX, halfZ, 53.0f);
            float x = pt[0], z = pt[1];
            // Keeps only points on the open floor: outside radius 16, no higher than floorY + 0.5,
            // so off every platform and wall, and at least 3 units from any anchor.
            if (distance2D(x, z, halfX, halfZ) < 16.0f
                    || surfaceHeight(x, z) > floorY + 0.5f
                    || isNearAnchor(x, z, 3.0f)) {
                continue;
            }
            float v = random.nextFloat();
            if (v < 0.45f) {
                placeFeature(ObjectType.SKULLS, x, z, 0.8f + random.nextFloat() * 0.5f, 0xE8D8C8);
            } else if (v < 0.70f) {
                placeFeature(ObjectType.LAVA_ROCK, x, z, 0.6f + random.nextFloat() * 0.5f, 0xFFFFFF);
            } else if (v < 0.85f) {
                placeFeature(ObjectType.CRYSTAL, x, z, 0.7f, 0xFF4020);
            } else {
                placeFeature(ObjectType.TREE_DEAD, x, z, 0.8f, 0x6A4C3C);
            }
        }

        // A pair of banners flanking each causeway entrance.
        for (int t = 0; t < 4; t++) {
            double a = t * Math.PI / 2.0 + Math.PI / 4.0;
            float tx = halfX + (float) Math.cos(a) * 54.5f;
            float tz = halfZ + (float) Math.sin(a) * 54.5f;
            for (int side = -1; side <= 1; side += 2) {
                // (-sin a, cos a) is across the causeway, so the banners stand 5 units either side
                // of its centre line, just beyond its 3.5-unit half width.
                placeFeature(ObjectType.BANNER, tx - (float) Math.sin(a) * 5.0f * side, tz + (float) Math.cos(a) * 5.0f * side, 1.0f, 0xA82418);
            }
        }
    }

}
