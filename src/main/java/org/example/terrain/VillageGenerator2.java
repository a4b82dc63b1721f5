/*
 * Builds a valley level in three stages: carve terrain, add structures, then scatter decorations.
 * The terrain is carved column by column around a winding valley centre line, with a noise-shaped
 * ridge profile on either side. The structures follow: mounds, a central plaza, a village centre,
 * tunnels into the ridges, a shrine, a gate and pillars. Nearly every placement is measured from
 * valleyCenter and distanceToSurface. Carving runs first so that the surface height and block
 * queries used by later steps see the valley, and decorations run last so they sample the finished
 * surface.
 */
package org.example.terrain;

final class VillageGenerator2 extends FeaturePlacer {
    /**
     * GROUND_Y and PLATFORM_Y both equal the 14.0 that generate() assigns to chunk.groundY.
     * Structures use these floats while carving uses the chunk field, so the three must stay in
     * step.
     */
    private static final float GROUND_Y = 14.0f;
    private static final float PLATFORM_Y = 14.0f;
    private static final float HILL_BASE = 23.0f;
    /**
     * Base half-width of the valley band in distanceToSurface. The shrine and gate are also placed
     * relative to it, 34 and 30 units beyond it.
     */
    private static final float MOUNTAIN_OFFSET = 118.0f;
    private static final float ARCH_OFFSET = 9.0f;
    private static final float RING_RADIUS = 24.0f;

    VillageGenerator2(World world) {
        super(world);
    }

    @Override
    void generate() {
        // This must be set before forEachColumn, because carveColumn reads chunk.groundY as the
        // level that the valley is filled up to.
        chunk.groundY = World.floor(14.0);
        chunk.ceilingY = World.floor(60.0);
        trunkBlock = 17;
        leafBlock = 23;
        forEachColumn(this::carveColumn);
        scatterMounds();
        buildPlaza();
        // The village centre sits 52 units off the valley line at x=262. scatterMounds runs
        // earlier and cannot see it, so it keeps out of a fixed 40-unit circle near this spot
        // instead.
        buildVillageCenter(262f, valleyCenter(262f) + 52f);
        buildRidgeRoads();
        buildRidgeHouse(470f, true);
        buildShrine(560f, valleyCenter(560f) - MOUNTAIN_OFFSET - 34f);
        buildGate(250f, valleyCenter(250f) + MOUNTAIN_OFFSET + 30f);
        buildPillars();
        scatterDecorations();

        setBounds(halfX, valleyCenter(halfX), 165f, GROUND_Y);
        // Twelve candidate spots step 26 units in x from 240 and alternate sides of the valley at
        // 84 to 102 units from its centre. Island 3, for example, lands at x 318 to 326 on the
        // negative side.
        for (int island = 0; island < 12; island++) {
            float x = 240f + island * 26f + random.nextFloat() * 8f;
            float side = island % 2 == 0 ? 1f : -1f;
            float z = valleyCenter(x) + side * (102f - random.nextFloat() * 18f);
            float top = surfaceHeight(x, z);
            // A marker is added only where the surface top lies strictly between 13 and 17 and the
            // surface block is not 8.
            if (top > PLATFORM_Y - 1f && top < PLATFORM_Y + 3f && surfaceBlock(x, z) != 8) {
                addSurfaceMarker(x, z);
            }
        }
    }

    // Z position of the valley's centre line at the given X.
    private float valleyCenter(float x) {
        // The sine has amplitude 46 (twice HILL_BASE) and a period of about 1068 units (2π·170),
        // and it crosses halfZ at x=110. Noise shifts the line by up to 14 times the sample value.
        return halfZ + HILL_BASE * 2f * (float) Math.sin((x - 110f) / 170.0) + (float) noiseE.sample(x / 140.0, 3.7) * 14f;
    }

    // Distance from the edge of the valley band; negative inside the valley.
    private float distanceToSurface(float x, float z) {
        // The half-width is 118, varied by a slow noise along x and a finer noise over x and z. A
        // point 100 units from the centre line at the base width therefore gets -18.
        float width = MOUNTAIN_OFFSET + (float) noiseF.sample(x / 55.0, 1.3) * 14f
                + (float) noiseD.sample(x / 21.0, z / 21.0) * 3f;
        return Math.abs(z - valleyCenter(x)) - width;
    }

    private float edgeNoise(float x, float z) {
        // Each bank gets its own phase offset of ±1.9, so the two sides of the valley form
        // different patterns.
        float side = z > valleyCenter(x) ? 1f : -1f;
        double edge = Math.cos(x / 36.0 + side * 1.9 + noiseC.sample(x / 90.0, side) * 1.5);
        // Along x the cosine repeats about every 226 units (2π·36). Only its crests, between 0.84
        // and 0.94 and above, produce a non-zero result, so most of each bank returns 0 and short
        // stretches return up to 1.
        return (float) smoothstep(0.84, 0.94, edge);
    }

    private void carveColumn(int x, int z) {
        float px = cellCenter(x);
        float pz = cellCenter(z);
        float distance = distanceToSurface(px, pz);
        // Chebyshev distance from the map centre, normalised so it is 0 at the centre and 1 at the
        // edge of the halfX by halfZ box.
        float boundary = Math.max(Math.abs(px - halfX) / halfX, Math.abs(pz - halfZ) / halfZ);
        // Fade drops from 1 to 0 as the boundary value goes from 0.9 to 0.99, with ±0.03 noise
        // jitter. This flattens all terrain toward zero at the map border.
        float fade = 1f - (float) smoothstep(0.9, 0.99, boundary + (float) noiseE.sample(px / 60.0, pz / 60.0) * 0.03f);
        int base = chunk.groundY;

        // Valley floor: submerged bed with an optional cap and raised patches.
        if (distance < 0f && fade > 0.5f) {
            // Distance is negative here, so the bed sinks toward the centre. At -40 the floor is
            // 5-2=3. At -120 or deeper the min clamps to 6, giving a floor of -1, so the loop
            // below places nothing.
            int floor = World.floor(5f - Math.min(6f, -distance * 0.05f));
            for (int y = 0; y <= floor; y++) {
                // The two lowest cells get block 9, the top three cells of the bed get block 4,
                // and block 3 goes in between. With a floor of 3, y 0 and 1 get 9 and y 2 and 3
                // get 4, so block 3 is absent.
                chunk.setBlock(x, y, z, y < 2 ? (byte) 9 : y > floor - 3 ? (byte) 4 : (byte) 3);
            }
            for (int y = floor + 1; y < base; y++) {
                chunk.setBlock(x, y, z, (byte) 8);
            }
            // Requiring the noise to be within 0.022 of zero selects thin contour lines. Holes
            // also stay more than 18 units from the centre line and leave the column as plain
            // block 8 with no cap.
            boolean hole = Math.abs(noiseB.sample(px / 64.0, pz / 64.0)) < 0.022
                    && noiseC.sample(px / 120.0, pz / 120.0) > -0.1
                    && Math.abs(pz - valleyCenter(px)) > 18f;
            if (!hole) {
                // These overwrite the top two block-8 cells. The bed reaches at most y=5, well
                // below base-2 with a base of 14, so the bed is never touched.
                chunk.setBlock(x, base - 1, z, (byte) 5);
                chunk.setBlock(x, base - 2, z, (byte) 29);
                double pond = Math.abs(noiseD.sample(px / 52.0, pz / 52.0));
                if (pond < 0.02 && noiseE.sample(px / 80.0, pz / 80.0) > 0.15) {
                    // The ratio pond/0.02 lies in [0,1), so the depth is largest at the centre of
                    // a pond contour. For example, pond 0.01 and a noiseA of 0.5 give
                    // int(4·0.5·0.8)=1, so depth is 3: block 29 at base and base+1, and block 5 at
                    // base+2.
                    int depth = 2 + (int) (4.0 * (1.0 - pond / 0.02) * (0.6 + 0.4 * noiseA.sample(px / 9.0, pz / 9.0)));
                    for (int y = base; y < base + depth; y++) {
                        chunk.setBlock(x, y, z, y == base + depth - 1 ? (byte) 5 : (byte) 29);
                    }
                }
            }
            // The return keeps valley columns out of the hillside code below.
            return;
        }

        float depth = columnDensity(px, pz, distance, fade);
        // This uses the same 50-to-230 ramp as the mountain term in columnDensity, so 'side'
        // measures how far the column has climbed into the mountains.
        float side = (float) smoothstep(50.0, 230.0, Math.max(0f, distance));
        // Heights are sampled half a unit along +x and +z. A change above 0.45 over that step
        // marks the column as a cliff.
        float rightEdge = columnDensity(px + 0.5f, pz, distanceToSurface(px + 0.5f, pz), fade);
        float sideEdge = columnDensity(px, pz + 0.5f, distanceToSurface(px, pz + 0.5f), fade);
        boolean cliff = Math.max(Math.abs(rightEdge - depth), Math.abs(sideEdge - depth)) > 0.45f;
        // This repeats the cave term of columnDensity. It is 1 where the noise is zero and falls
        // to 0 once |sample| reaches 1/2.4, about 0.42.
        double cave = Math.pow(Math.max(0.0, 1.0 - Math.abs(noiseB.sample(px / 100.0, pz / 100.0, 4)) * 2.4), 2.0);
        // Narrow channels appear where the noise is within 0.018 of zero. They occur only more
        // than 8 units outside the valley and on the lower slopes.
        boolean open = distance > 8f && side < 0.4f && Math.abs(noiseF.sample(px / 30.0, pz / 90.0)) < 0.018;
        // The height is doubled and clamped to [2, sizeY-12]. A bank at density 14 gives groundY
        // 28, well above base. Only faded border columns, below density 7, end up under base.
        int groundY = (int) Math.max(2.0, Math.min(sizeY - 12, Math.floor(depth * 2.0f)));
        // Grass is allowed only on the mountain ramp, where the cave term is strong or the height
        // exceeds 63.
        boolean grass = side > 0.35f && (cave > 0.35 || depth > 63f);

        for (int y = 0; y <= groundY; y++) {
            int up = groundY - y;
            int block;
            if (y < 2) {
                block = 9;
            } else if (up == 0) {
                // For the top cell, grassy columns below height 75 get block 3, low cliffs get
                // block 29, and everything else gets block 5.
                block = grass && depth < 75f ? 3 : cliff && side < 0.5f ? 29 : 5;
            } else if (side > 0.5f || y < base - 3) {
                block = 3;
            } else {
                block = 29;
            }
            chunk.setBlock(x, y, z, (byte) block);
        }

        if (open) {
            // The channel clears up to 18 cells downward, starting with the surface cell itself,
            // and always stops above base.
            for (int y = groundY; y > groundY - 18 && y > base; y--) {
                chunk.setBlock(x, y, z, (byte) 0);
            }
        }
        // This runs only when groundY < base-1. For example, fade 0.3 on a bank of 14 gives a
        // density of 4.2 and a groundY of 8, so block 8 fills y 9 to 13.
        for (int y = groundY + 1; y < base; y++) {
            chunk.setBlock(x, y, z, (byte) 8);
        }
    }

    private float columnDensity(float px, float pz, float distance, float fade) {
        double cave = Math.pow(Math.max(0.0, 1.0 - Math.abs(noiseB.sample(px / 100.0, pz / 100.0, 4)) * 2.4), 2.0);
        float slope = Math.max(0f, distance);
        // Height of the flat table beyond the bank: 23, plus ±3 noise, plus a slow 0.1 rise per
        // unit of distance.
        float tableTop = HILL_BASE + (float) noiseA.sample(px / 50.0, pz / 50.0, 3) * 3f + slope * 0.1f;
        // Within the first 3 units outside the valley the height climbs from PLATFORM_Y to
        // tableTop, so banks are steep by default.
        float delta = (float) smoothstep(0.0, 3.0, slope);
        float slopeNoise = edgeNoise(px, pz);
        float density = PLATFORM_Y + (tableTop - PLATFORM_Y) * delta;
        if (slopeNoise > 0f) {
            // On the edgeNoise crests the bank is blended toward a gentler ramp of 0.42 per unit.
            // Ignoring noise, this ramp meets tableTop at 14+0.42s = 23+0.1s, so s ≈ 28 units out.
            density = (float) lerp(density, Math.min(tableTop, PLATFORM_Y + slope * 0.42f), slopeNoise);
        }
        float mountain = (float) smoothstep(50.0, 230.0, slope);
        // Far from the valley (full weight by 230 units) the height gains 26, plus up to 34 more
        // where caves are strong, plus ±8 noise.
        density += mountain * (26f + (float) cave * 34f + (float) noiseA.sample(px / 80.0, pz / 80.0, 3) * 8f);
        return (float) lerp(0.0, density, fade);
    }

    private void scatterMounds() {
        int count = 0;
        // At most 600 random tries are made to place 16 mounds, so fewer may appear. Spots lie
        // between x 150 and 620 and within 88.5 units (0.75·118) of the centre line.
        for (int attempts = 0; attempts < 600 && count < 16; attempts++) {
            float x = 150f + random.nextFloat() * 470f;
            float z = valleyCenter(x) + (random.nextFloat() - 0.5f) * 1.5f * MOUNTAIN_OFFSET;
            // Spots are rejected near the plaza, near the village centre, or less than 20 units
            // inside the valley edge.
            if (distance2D(x, z, halfX, valleyCenter(halfX)) < 48f
                    || distanceToSurface(x, z) > -20f
                    || distance2D(x, z, 280f, valleyCenter(262f) + 48f) < 40f) {
                continue;
            }
            boolean crowded = false;
            // Every entity already in the chunk is checked, with no early exit. One within 16
            // units rejects the spot.
            for (BlockEntity entity : chunk.entities) {
                if (distance2D(x, z, entity.x(), entity.z()) < 16f) {
                    crowded = true;
                }
            }
            if (!crowded) {
                buildMound(x, z, 7f + random.nextFloat() * 10f, 7f + random.nextFloat() * 13f,
                        random.nextFloat() * 6.28f, count % 4 == 1);
                count++;
            }
        }
    }

    private void buildMound(float cx, float cz, float half, float height, float rotation, boolean spire) {
        // The scan radius is generous enough to cover the 1.3-times-longer axis plus the noise. A
        // half-size of 7 gives 20.
        int radius = (int) Math.ceil((half + 3f) * 2f);
        int ix = World.floor(cx);
        int iz = World.floor(cz);
        float cosw = (float) Math.cos(rotation);
        float sinw = (float) Math.sin(rotation);
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                float dx = cellCenter(ix + x) - cx;
                float dz = cellCenter(iz + z) - cz;
                // The offset is rotated into the mound's own frame, with the long axis along
                // 'along'.
                float along = dx * cosw + dz * sinw;
                float across = -dx * sinw + dz * cosw;
                // This is a superellipse with exponent 3, a rounded rectangle whose long axis is
                // 1.3·half. Noise roughens the edge by up to 0.12, and shape ≤ 1 means inside.
                float shape = (float) Math.pow(
                        Math.pow(Math.abs(along / (half * 1.3f)), 3.0) + Math.pow(Math.abs(across / half), 3.0),
                        1.0 / 3.0) + (float) noiseF.sample((cx + dx) / 5.0, (cz + dz) / 5.0) * 0.12f;
                if (shape > 1f) {
                    continue;
                }
                // The height reaches full value once shape is under about 0.857, so mounds have
                // steep rims and flat tops. At shape 0.95 the height is 0.35·height, before the
                // noise dip of up to 3.
                int top = World.floor(GROUND_Y
                        + height * Math.min(1f, (1f - shape) * 7f)
                        - (float) Math.max(0.0, noiseE.sample((cx + dx) / 7.0, (cz + dz) / 7.0)) * 3f);
                // Filling starts 3 below ground so the mound is sunk into the terrain. The top
                // cell is block 5 only in the interior (shape < 0.8), and block 29 everywhere
                // else.
                for (int y = chunk.groundY - 3; y <= top; y++) {
                    setBlock(ix + x, y, iz + z, (byte) (y == top && shape < 0.8f ? 5 : 29));
                }
            }
        }

        if (spire) {
            float ground = GROUND_Y;
            // A 4-by-4, 4-high box is swept along the long axis in 0.5 steps out to 1.5 times the
            // half-length, so it runs past both ends of the mound.
            for (float p = -half * 1.5f; p <= half * 1.5f; p += 0.5f) {
                fillBox(cx + cosw * p - 2f, ground, cz + sinw * p - 2f,
                        cx + cosw * p + 2f, ground + 4f, cz + sinw * p + 2f);
            }
            addHookRing(cx, ground + 1.8f, cz, World.floor(ground + 4f));
        }

        // This point lies just beyond the mound on its across axis. The ramp starts 12 units
        // further out.
        float slideX = cx - sinw * (half + 1f);
        float slideZ = cz + cosw * (half + 1f);
        float backSurface = surfaceHeight(cx, cz);
        // The height is sampled at the mound centre after the mound is built. A ramp of block 29
        // is added only when that point stands more than 5 above ground.
        if (backSurface > GROUND_Y + 5f) {
            buildSlope(slideX - sinw * 12f, slideZ + cosw * 12f, GROUND_Y,
                    cx - sinw * half * 0.4f, cz + cosw * half * 0.4f, backSurface,
                    3.5f, (byte) 29, true, 0f);
        }
    }

    private void buildPlaza() {
        float cx = halfX;
        float cz = valleyCenter(halfX);
        float floor = 24f;
        int near = World.floor(cx - floor - 6f);
        int far = World.floor(cx + floor + 6f);
        // The scan covers a square 30 units around the plaza centre. The rings below depend only
        // on distance from that centre.
        for (int x = near; x <= far; x++) {
            int minZ = World.floor(cz - floor - 6f);
            int maxZ = World.floor(cz + floor + 6f);
            for (int z = minZ; z <= maxZ; z++) {
                float distance = distance2D(cellCenter(x), cellCenter(z), cx, cz);
                int top = chunk.groundY;
                // Inside radius 9 this digs a basin: block 8 in the two cells below ground level
                // and empty cells for four above.
                if (distance < 9f) {
                    for (int y = top - 2; y < top + 4; y++) {
                        setBlock(x, y, z, (byte) (y < top ? 8 : 0));
                    }
                } else if (distance < 10.2f) {
                    setBlock(x, top - 1, z, (byte) 17);
                    setBlock(x, top, z, (byte) (noiseAt(x, z, 3) < 0.3 ? 23 : 17));
                } else if (distance < 28f) {
                    setBlock(x, top - 1, z, (byte) (noiseAt(x, z, 4) < 0.55 ? 5 : 17));
                    for (int y = top; y < top + 4; y++) {
                        if (getBlock(x, y, z) == 29 || getBlock(x, y, z) == 5) {
                            setBlock(x, y, z, (byte) 0);
                        }
                    }
                }
            }
        }

        fillCylinder(cx, cz, 3.2f, GROUND_Y - 1f, GROUND_Y, (byte) 17);
        buildUpdraft(cx, cz, PLATFORM_Y + 30f);
        int spokes = 12;
        for (int spoke = 0; spoke < spokes; spoke++) {
            // Twelve spokes are spaced 30° apart with a 0.13 rad offset. Their heights cycle
            // through 8, 9.5 and 11.
            double angle = spoke * Math.PI * 2.0 / spokes + 0.13;
            float x = cx + (float) Math.cos(angle) * floor;
            float z = cz + (float) Math.sin(angle) * floor;
            float height = 8f + (spoke % 3) * 1.5f;
            // (sideX, sideZ) is the tangent direction, so s runs along the ring and t runs
            // radially.
            float sideX = -(float) Math.sin(angle);
            float sideZ = (float) Math.cos(angle);
            // In 0.5 steps s takes -1.2, -0.7, -0.2, 0.3 and 0.8, and t takes -0.7, -0.2 and 0.3.
            // Only the s=-1.2 row is shortened by the corner rule, and only t=-0.7, the face
            // toward the centre, can carry runes.
            for (float s = -1.2f; s <= 1.2f; s += 0.5f) {
                for (float t = -0.7f; t <= 0.7f; t += 0.5f) {
                    float px = x + sideX * s + (float) Math.cos(angle) * t;
                    float pz = z + sideZ * s + (float) Math.sin(angle) * t;
                    fillBelow(px, pz, GROUND_Y, (byte) 3);
                    for (float y = GROUND_Y; y < GROUND_Y + height - (Math.abs(s) > 0.9f ? 0.5f : 0f); y += 0.5f) {
                        // Runes sit on every third half-step row, starting 0.5 above ground (0.5,
                        // 2, 3.5, and so on), and never in the top 2 units.
                        boolean rune = Math.abs(s) < 0.3f && t < -0.5f
                                && (int) ((y - GROUND_Y) * 2f) % 3 == 1 && y < GROUND_Y + height - 2f;
                        setBlock(World.floor(px), World.floor(y), World.floor(pz),
                                (byte) (rune ? 23 : noiseAt(World.floor(px), World.floor(pz), World.floor(y)) < 0.12 ? 18 : 17));
                    }
                }
            }
            // Even spokes bridge to the next odd spoke at height 22, giving six bridges, each with
            // a hook ring under its midpoint.
            if (spoke % 2 == 0) {
                double nextAngle = (spoke + 1) * Math.PI * 2.0 / spokes + 0.13;
                float nextX = cx + (float) Math.cos(nextAngle) * floor;
                float nextZ = cz + (float) Math.sin(nextAngle) * floor;
                float bridgeY = PLATFORM_Y + 8f;
                buildPath(x, z, nextX, nextZ, bridgeY, 1.5f, 1.6f, (byte) 17, 0f);
                addHookRing((x + nextX) / 2f, 19.4f, (z + nextZ) / 2f, World.floor(22.0));
            }
        }

        for (int p = 0; p < 6; p++) {
            double angle = p * Math.PI / 3.0;
            placeFeature(ObjectType.CRYSTAL, cx + (float) Math.cos(angle) * 12f,
                    cz + (float) Math.sin(angle) * 12f, 1.3f, 0x8ae8ff);
        }
        for (int b = 0; b < 4; b++) {
            double angle = b * Math.PI / 2.0 + 0.4;
            placeFeature(ObjectType.BRAZIER, cx + (float) Math.cos(angle) * 19f,
                    cz + (float) Math.sin(angle) * 19f, 1.1f, 0xffffff);
        }
    }

    private void buildVillageCenter(float cx, float cz) {
        WallBuilder.carveWall(this, cx, cz, 0.35, 12.8f,
                19f, 5f, 0, (byte) 5, (byte) 5);
        // Within 12 units of the centre, any surface cell holding block 30 gets block 5 on top
        // where the noise is below 0.35.
        for (int x = World.floor(cx - 12f); x <= World.floor(cx + 12f); x++) {
            for (int z = World.floor(cz - 12f); z <= World.floor(cz + 12f); z++) {
                int y = findSurfaceY(x, z);
                if (y >= 0 && getBlock(x, y, z) == 30 && noiseAt(x, z, 51) < 0.35) {
                    setBlock(x, y + 1, z, (byte) 5);
                }
            }
        }
        placeFeature(ObjectType.SKULLS, cx + 1f, cz + 1f, 1f, 0xffffff);
        placeFeature(ObjectType.CHEST, cx - 3f, cz - 1f, 1f, 0xffffff);

        float houseCenter = cx + 26f;
        float houseZ = cz - 6f;
        // Slot 0 is a hut at (cx+26, cz-15) with the placer flag true. Slot 1 is a smithy at
        // (cx+42, cz+3).
        for (int slot = 0; slot < 2; slot++) {
            BuildingDecorator.decorate(this,
                    BuildingPlacer.place(this, houseCenter + slot * 16, houseZ + (slot == 0 ? -9 : 9),
                            slot == 0, 11f, 3.4f, BuildingPlacer.DEFAULT_STYLE, GROUND_Y),
                    slot == 0 ? BuildingDecorator.BuildingType.HUT : BuildingDecorator.BuildingType.SMITHY);
        }
        spawnFeature(ObjectType.HEARTH, houseCenter + 8f, GROUND_Y, houseZ, 1.2f, 0xffffff);
        // The banner, barrel and crate are mirrored for side -1 and +1. Only the banner colour
        // differs between the two sides.
        for (int side = -1; side <= 1; side += 2) {
            placeFeature(ObjectType.BANNER, houseCenter + 8f + side * 5, houseZ + side * 2f,
                    1.1f, side < 0 ? 0xd83a2a : 0xf0c040);
            placeFeature(ObjectType.BARREL, houseCenter + 8f + side * 3, houseZ - side * 4f, 1.0f, 0xffffff);
            placeFeature(ObjectType.CRATE, houseCenter + 9f + side * 3, houseZ - side * 4.5f, 1.0f, 0xffffff);
        }
    }

    private void buildRidgeRoads() {
        float[] roads = {330f, 452f, 598f};
        for (int r = 0; r < roads.length; r++) {
            float x = roads[r];
            // Roads alternate sides: x=330 and x=598 go to the negative side, and x=452 goes to
            // the positive side.
            float side = r % 2 == 0 ? -1f : 1f;
            float startZ = valleyCenter(x) + side * 112f;
            float length = 26f;
            float nearZ = startZ;
            // Step outward until the terrain is high enough to tunnel into.
            for (int step = 0; step < 60 && surfaceHeight(x, nearZ) < PLATFORM_Y + 8f; step++) {
                nearZ += side;
            }
            float baseY = GROUND_Y;
            // Thin 0.6-deep boxes are stacked every 0.5 units, from 4 units before the point found
            // above to 26 beyond it. Their half-width varies 3.2±0.8 and their height 4.5±1.
            for (float t = -4f; t <= length; t += 0.5f) {
                float z = nearZ + side * t;
                float half = 3.2f + (float) Math.sin(t * 0.3f) * 0.8f;
                fillBox(x - half, baseY, z - 0.3f, x + half, baseY + 4.5f + (float) Math.sin(t * 0.2f), z + 0.3f);
                // Past t=2 a noise-chosen slice gets block 10 at height 2 on one side wall, with
                // the side picked by a second noise.
                if (t > 2f && noiseAt(World.floor(x), World.floor(z), 60) < 0.25) {
                    float edge = x + (noiseAt(World.floor(z), 1, 61) < 0.5 ? -half : half);
                    setBlock(World.floor(edge), World.floor(baseY + 2f), World.floor(z), (byte) 10);
                }
            }

            float endZ = nearZ + side * length;
            fillBox(x - 5f, baseY, endZ - 5f, x + 5f, baseY + 6f, endZ + 5f);
            placeFeature(ObjectType.CRYSTAL, x + 2f, endZ, 1.5f, 0x8ae8ff);
            // Only the middle road gets a shaft, running from the chamber ceiling up to the
            // surface 8 units further out, with an updraft rising above it. The other two roads
            // get a pickup.
            if (r == 1) {
                float summitY = surfaceHeight(x, endZ + side * 8f);
                fillCylinder(x, endZ, 3f, baseY + 5f, summitY + 1f, (byte) 0);
                buildUpdraft(x, endZ, summitY + 6f);
            } else {
                buildPickupAtSurface(x - 2f, endZ - side * 2f, r == 0);
            }
        }
    }

    private void buildRidgeHouse(float cx, boolean south) {
        float side = south ? -1f : 1f;
        // Starting 108 units out, this walks up to 60 units outward until the surface reaches 22.
        float nearZ = valleyCenter(cx) + side * 108f;
        int step = 0;
        while (step < 60 && surfaceHeight(cx, nearZ) < PLATFORM_Y + 8f) {
            nearZ += side;
            step++;
        }
        int groundY = findSurfaceY(World.floor(cx), World.floor(nearZ + side * 3f));
        for (int x = -5; x <= 5; x++) {
            // The noise is keyed on the local x offset, so the wall profile is the same wherever
            // it is placed. The three middle columns always reach the full height.
            int hill = (int) ((groundY - chunk.groundY) * (0.55 + 0.45 * noiseAt(x, 3, 70)));
            if (Math.abs(x) < 2) {
                hill = groundY - chunk.groundY;
            }
            for (int y = 0; y <= hill; y++) {
                int surfaceY = groundY - y;
                // The wall goes one cell back toward the valley. Only empty cells are filled, so
                // existing terrain is kept.
                if (getBlock(World.floor(cx) + x, surfaceY, World.floor(nearZ) - (int) side) == 0) {
                    setBlock(World.floor(cx) + x, surfaceY, World.floor(nearZ) - (int) side, (byte) 29);
                }
                // The top three rows get a second, partial layer one more cell toward the valley.
                if (y > hill - 3 && noiseAt(x, y, 71) < 0.5) {
                    setBlock(World.floor(cx) + x, surfaceY, World.floor(nearZ) - 2 * (int) side, (byte) 29);
                }
            }
        }
    }

    private void buildShrine(float cx, float cz) {
        float baseY = surfaceHeight(cx, cz);
        float shrineH = 22f;
        // A 10-by-10 shell of block 17 runs from 6 below the surface to 22 above it, and the box
        // after it hollows an 8-by-8 interior.
        fillBox(cx - 5f, baseY - 6f, cz - 5f, cx + 5f, baseY + shrineH, cz + 5f, (byte) 17);
        fillBox(cx - 4f, baseY, cz - 4f, cx + 4f, baseY + shrineH - 0.5f, cz + 4f);
        for (float y = baseY + 6f; y < baseY + shrineH - 1f; y += 6f) {
            fillBox(cx - 4f, y - 0.5f, cz - 4f, cx + 4f, y, cz + 4f, (byte) 30);
        }
        // The 2-by-2 openings must come after the floors at +6, +12 and +18, or the floors would
        // close them again.
        for (float y = baseY + 6f; y < baseY + shrineH - 1f; y += 6f) {
            fillBox(cx - 1f, y - 0.5f, cz - 1f, cx + 1f, y, cz + 1f);
        }
        // This opening on the +z face is 2 wide and 3 high.
        fillBox(cx - 1f, baseY, cz + 4f, cx + 1f, baseY + 3f, cz + 5.2f);
        ArcDrawer.draw(this, cx, cz, 5.4f, baseY, baseY + shrineH, (byte) 17, (byte) 17, ArcDrawer.ArcStyle.DEFAULT);
        fillBox(cx - 5f, baseY + shrineH, cz - 5f, cx + 5f, baseY + shrineH + 0.5f, cz + 5f, (byte) 5);
        spawnFeature(ObjectType.BANNER, cx + 3f, baseY + shrineH + 0.5f, cz + 3f, 1.4f, 0x3a78d8);
        spawnFeature(ObjectType.BRAZIER, cx - 3f, baseY + shrineH + 0.5f, cz - 3f, 1.2f, 0xffffff);
        // The updraft stands 9 units out on +z and rises to 6 above the roof.
        buildUpdraft(cx, cz + 9f, baseY + shrineH + 6f);
    }

    private void buildGate(float cx, float cz) {
        float baseY = surfaceHeight(cx, cz);
        // The two path segments stop 5 units short of the centre on each side, leaving the gap
        // between the pillars.
        buildPath(cx - 26f, cz, cx - 5f, cz, baseY - 1f, 9f, 2.5f, (byte) 17, 0.4f);
        buildPath(cx + 5f, cz, cx + 26f, cz, baseY - 1f, 9f, 2.5f, (byte) 17, 0.4f);
        for (int side = -1; side <= 1; side += 2) {
            fillBox(cx + side * 5 - 1.5f, baseY - 1f, cz - 1.5f, cx + side * 5 + 1.5f, baseY + 12f, cz + 1.5f, (byte) 17);
        }
        // The lintel spans 13 units across both pillars, from 12 to 13.5 above the base. The hook
        // ring below it sits at 9.
        fillBox(cx - 6.5f, baseY + 12f, cz - 1.5f, cx + 6.5f, baseY + 13.5f, cz + 1.5f, (byte) 17);
        addHookRing(cx, baseY + 9f, cz, World.floor(baseY + 12f));
        buildPickupAtSurface(cx, cz + 4f, true);
    }

    private void buildPillars() {
        float centerY = valleyCenter(halfX);
        for (int side = -1; side <= 1; side += 2) {
            // Each side gets a jump stone 70 units along x. It receives a point 88 units off the
            // valley line and the surface height 130 units off.
            float pillarX = halfX + 70f * side;
            float surface = valleyCenter(pillarX);
            float pillarZ = surface + 130f * side;
            placeJumpStone(pillarX, surface + 88f * side, pillarX, surfaceHeight(pillarX, pillarZ), pillarZ);
            buildPickupAtSurface(halfX + 36f * side, centerY + 30f * side, side > 0);
            buildPickupAtSurface(halfX - 110f * side, valleyCenter(halfX - 110f * side), false);
        }
        // This pickup sits 17 units off the plaza centre, inside the flattened ring between 10.2
        // and 28.
        buildPickupAtSurface(halfX, centerY + 24f - 7f, true);
    }

    private void scatterDecorations() {
        // The sample count scales with volumeScale. Samples keep a 4-unit margin from each map
        // edge.
        int count = Math.round(30000f * volumeScale);
        for (int i = 0; i < count; i++) {
            float x = 4f + random.nextFloat() * (scaleX - 8f);
            float z = 4f + random.nextFloat() * (scaleZ - 8f);
            int surface = surfaceBlock(x, z);
            float roll = random.nextFloat();
            float y = surfaceHeight(x, z);
            float distance = distanceToSurface(x, z);
            // Block-5 surfaces more than 30 units outside the valley and below 73 get a 10% pine,
            // a 4% rock and a 1% dead tree. Rolls above 0.15 place nothing and skip the later
            // branches.
            if (surface == 5 && distance > 30f && y < 73f) {
                if (roll < 0.1f) {
                    placeFeature(ObjectType.TREE_PINE, x, z, 0.7f + random.nextFloat() * 0.5f, 0xd8e8ff);
                } else if (roll < 0.14f) {
                    placeFeature(ObjectType.ROCK, x, z, 0.7f + random.nextFloat() * 0.6f, 0xe0e8f4);
                } else if (roll < 0.15f) {
                    placeFeature(ObjectType.TREE_DEAD, x, z, 0.8f, 0xe8f0ff);
                }
            } else if (surface == 5 && distance > 4f && roll < 0.012f) {
                placeFeature(ObjectType.CRYSTAL, x, z, 0.8f + random.nextFloat() * 0.6f, 0x8ae8ff);
            } else if (surface == 3) {
                if (roll < 0.05f) {
                    placeFeature(ObjectType.ROCK_SPIRE, x, z, 0.7f + random.nextFloat() * 0.7f, 0xe8eef8);
                } else if (roll < 0.12f) {
                    placeFeature(ObjectType.ROCK, x, z, 0.8f + random.nextFloat(), 0xe8eef8);
                }
            } else if ((surface == 5 || surface == 29) && distance < 0f && roll < 0.006f && y < PLATFORM_Y + 1f) {
                placeFeature(ObjectType.ROCK_SMALL, x, z, 1.0f, 0xe8f0ff);
            }
        }
    }
}
