/*
 * Builds one fixed landscape on the shared grid. It first sets the chunk's water, height and sky
 * levels and shapes every column from noise and an elliptical distance field centred at x 390,
 * cutting a winding river channel through the middle. Then it stamps structures at hard-coded
 * coordinates: twin towers with an arched passage, rows of mounds and ramps, a rising stair on the
 * east side, a shrine, tower, obelisk and raised temple, followed by jump stones, updrafts and
 * pickups. Last it scatters features by surface block, sets bounds and adds markers at sample
 * points. Order matters because later steps read surface heights left by the column pass and
 * overwrite cells placed before them.
 */
package org.example.terrain;

final class TerrainBuilder2 extends FeaturePlacer {
    private static final float BASE_HEIGHT = 30.0F;
    private static final float LAYER_HEIGHT = 21.0F;
    private static final float CENTER_X = 300.0F;
    private static final float SINE_PHASE_X = 150.0F;
    private static final float COLONNADE_X = 548.0F;
    private static final float EAST_EDGE_X = 640.0F;
    private static final float ARCH_SPAN = 60.0F;

    TerrainBuilder2(World grid) {
        super(grid);
    }

    @Override
    void generate() {
        this.chunk.waterLevel = World.toCell(LAYER_HEIGHT);
        this.chunk.maxHeight = World.toCell(90.0);
        this.chunk.skyHeight = 72.0F;
        this.trunkBlock = 17;
        this.leafBlock = 23;
        // Every column must be filled before the second pass starts, because placePillar reads
        // surface heights two cells away in every direction.
        this.forEachColumn(this::fillColumn);
        this.forEachColumn(this::placePillar);
        this.buildGate(170.0F);
        this.buildLanterns();
        this.buildColonnade();
        this.buildShrine(ARCH_SPAN);
        this.buildTower(318.0F, 318.0F);
        this.buildObelisk(452.0F, 452.0F);
        this.buildTemple(372.0F, this.halfZ - 128.0F);
        this.placeBuildings();
        this.scatterVegetation();
        this.setBounds(390.0F, this.halfZ, 165.0F, 30.0F);

        // Of the ten fixed sample points, only those whose surface lies strictly between 28.5 and
        // 35 get a marker, a band around BASE_HEIGHT 30, so points on terraces, in the river or
        // under structures are skipped.
        for (float[] point : new float[][]{{190.0F, 340.0F}, {190.0F, 430.0F}, {260.0F, 290.0F}, {270.0F, 480.0F}, {380.0F, 270.0F}, {380.0F, 500.0F}, {500.0F, 280.0F}, {500.0F, 490.0F}, {540.0F, 350.0F}, {540.0F, 420.0F}}) {
            float height = this.surfaceHeight(point[0], point[1]);
            if (height > 28.5F && height < 35.0F) {
                this.addSurfaceMarker(point[0], point[1]);
            }
        }

    }

    /**
     * Returns a z position, not a height: the river's centre line winds around halfZ by up to 58
     * units with a period of about 597 units in x (2π·95). The fixed 2.1 argument makes the noise
     * vary with x only, adding up to 8 units of wobble; at x 150 the sine term is zero.
     */
    private float terrainHeight(float x) {
        return this.halfZ + 58.0F * (float) Math.sin((x - SINE_PHASE_X) / 95.0) + (float) this.noiseB.sample(x / 60.0, 2.1) * 8.0F;
    }

    /**
     * Elliptical distance from (390, halfZ), normalised so 1.0 is reached 300 units away along x
     * or 150 along z; for example x 690, z halfZ gives 1.0 before the noise jitter, which is
     * scaled by 0.06.
     */
    private float radialDistance(float x, float z) {
        float dx = (x - 390.0F) / 300.0F;
        float dz = (z - this.halfZ) / 150.0F;
        return (float) Math.sqrt(dx * dx + dz * dz)
                + (float) this.noiseF.sample(x / 70.0, z / 70.0) * 0.06F;
    }

    private void fillColumn(int x, int z) {
        float px = this.cellCenter(x);
        float pz = this.cellCenter(z);
        float dist = this.radialDistance(px, pz);
        // Ridge factor: 1 minus 2.3 times |fbm|, clamped at zero and squared, so it is 1 where the
        // fbm crosses zero and vanishes once |fbm| reaches about 0.435, giving narrow crests.
        double shape = Math.pow(Math.max(0.0, 1.0 - Math.abs(this.noiseC.fbm(px / 95.0, pz / 95.0, 4)) * 2.3), 2.0);
        float base = BASE_HEIGHT + (float) this.noiseA.fbm(px / 40.0, pz / 40.0, 3) * 1.2F;
        float ring = (float) this.smoothstep(0.72, 1.12, dist);
        // Quantises the ring into terraces, each adding 7.5 units in the top sum; with ring 1 and
        // zero noise this gives 5 steps, 37.5 units above base. Negative values are clamped to
        // zero when used.
        float steps = (float) Math.floor(ring * 5.0F + this.noiseE.sample(px / 30.0, pz / 30.0) * 0.6);
        float lift = (float) this.smoothstep(1.05, 1.5, dist);
        // Inside dist 1.05 only the terraces count; beyond it lift blends in 22 to 56 units from
        // the ridge factor plus up to 10 more from fbm.
        float top = base + (Math.max(0.0F, steps) * 7.5F + lift * (22.0F + (float) shape * 34.0F + (float) this.noiseA.fbm(px / 80.0, pz / 80.0, 3) * 10.0F));
        // In this band the result is exactly 60 for x up to 690 even where the terrain was higher,
        // and beyond 690 lower ground is still raised to 60; the band's |z − halfZ| < 70 contains
        // the colonnade and shrine.
        if (px > 636.0F && Math.abs(pz - this.halfZ) < 70.0F) {
            // flat shelf at height 60; beyond x 690 higher ground is kept
            top = Math.max(top, 60.0F) == top && px > 690.0F ? top : 60.0F;
        }

        float offset = Math.abs(pz - this.terrainHeight(px));
        // River cells lie within about 6 units (±1.5 by noise) of the winding centre line and only
        // inside dist 0.9, so the channel stops short of the terraced rim.
        boolean river = dist < 0.9F && offset < 6.0F + (float) this.noiseD.sample(px / 20.0, 1.0) * 1.5F;
        if (river) {
            // 18.5 is below the 21.0 water level set in generate, so the loop after the column
            // fill floods every river cell.
            top = 18.5F;
        }

        // The floor of top·2 is clamped to at least 2 and at most sizeY − 16; for example top 30.3
        // gives 60.
        int columnTop = (int) Math.max(2.0, Math.min(this.sizeY - 16, Math.floor(top * 2.0F)));
        boolean peak = top > 76.0F + (float) this.noiseE.sample(px / 26.0, pz / 26.0) * 6.0F;
        // Because && binds tighter than ||, a column is bare when it is on a terrace with ring
        // above 0.05 and coarse noise below 0.9, or when it is river, and never when it is a peak.
        boolean bare = !peak && (steps > 0.0F && ring > 0.05F && this.noiseAt(x >> 2, z >> 2, 3) < 0.9 || river);

        for (int y = 0; y <= columnTop; ++y) {
            int depth = columnTop - y;
            int block;
            // The lowest two layers are block 9 in every column, whatever the surface type.
            if (y < 2) {
                block = 9;
            } else if (depth == 0) {
                block = peak ? 5 : (bare ? 3 : 1);
            } else if (depth < 4 && !bare && !peak) {
                block = 2;
            } else {
                block = 3;
            }

            this.chunk.setCell(x, y, z, (byte) block);
        }

        // water up to the water level
        for (int y = columnTop + 1; y < this.chunk.waterLevel; ++y) {
            this.chunk.setCell(x, y, z, (byte) 8);
        }

    }

    private void placePillar(int x, int z) {
        int surfaceY = this.findSurfaceY(x, z);
        // surfaceY·0.5 turns the cell index back into world height, so only block-3 surfaces
        // between 31 and 74 units qualify.
        if (surfaceY < 0 || this.chunk.getCell(x, surfaceY, z) != 3 || surfaceY * 0.5F > 74.0F || surfaceY * 0.5F < 31.0F) {
            return;
        }

        // only on flat ground
        for (int[] offset : new int[][]{{2, 0}, {-2, 0}, {0, 2}, {0, -2}, {2, 2}, {-2, -2}}) {
            int neighbourY = this.findSurfaceY(x + offset[0], z + offset[1]);
            if (neighbourY < surfaceY - 1 || neighbourY > surfaceY + 1) {
                return;
            }
        }

        // When it passes, the surface block changes from 3 to 1; the method places nothing on top.
        if (this.noiseAt(x, z, 8) < 0.85) {
            this.chunk.setCell(x, surfaceY, z, (byte) 1);
        }

    }

    private void buildGate(float x) {
        float z = this.halfZ;
        float halfWidth = 20.0F;
        float towerHeight = 44.0F;

        for (int side = -1; side <= 1; side += 2) {
            // Towers sit at z ± 30, ten units outside the 20-unit half-width of the passage.
            float towerZ = z + side * (halfWidth + 10.0F);
            this.fillCylinder(x, towerZ, 10.0F, 24.0F, 30.0F + towerHeight, (byte) 17);

            // Rings start at 30 every 8 units while below 74, giving six at 30, 38 up to 70.
            for (float ringY = 30.0F; ringY < 30.0F + towerHeight; ringY += 8.0F) {
                this.fillBox(x - 10.5F, ringY, towerZ - 10.5F, x + 10.5F, ringY + 1.0F, towerZ + 10.5F, (byte) 17);
            }

            ArcDrawer.draw(this, x, towerZ, 10.4F, 30.0F, 30.0F + towerHeight, (byte) 17, (byte) 17, ArcDrawer.ArcStyle.TOWER);
            // A wall runs outward from each tower, from 8 to 140 units past its centre on its own
            // side.
            this.fillBox(x - 5.0F, 26.0F, towerZ + side * 8, x + 5.0F, 56.0F, towerZ + side * 140, (byte) 17);
        }

        float roofY = 48.0F;
        float radius = halfWidth - 2.0F;

        // arched passage between the towers
        for (int cx = World.toCell(x - 5.0F); cx <= World.toCell(x + 5.0F); ++cx) {
            for (int cz = World.toCell(z - halfWidth); cz <= World.toCell(z + halfWidth); ++cz) {
                for (int cy = World.toCell(28.0); cy < World.toCell(62.0); ++cy) {
                    float offsetZ = Math.abs(this.cellCenter(cz) - z);
                    float dy = World.fromCell(cy) - roofY;
                    float archDist = dy > 0.0F ? (float) Math.hypot(offsetZ, dy * 1.2F) : offsetZ;
                    boolean archEdge = archDist >= radius && archDist < radius + 1.5F && dy > -1.0F;
                    byte block;
                    if (archDist < radius && cy >= World.toCell(BASE_HEIGHT)) {
                        block = 0;
                    } else if (archEdge && Math.abs(this.cellCenter(cx) - x) > 4.0F) {
                        block = offsetZ < 1.0F ? (byte) 23 : (byte) 17;
                    } else {
                        block = 17;
                    }

                    this.setBlock(cx, cy, cz, block);
                }
            }
        }

        ArcDrawer.draw(this, x, z, 6.0F, 56.0F, 62.0F, (byte) 17, (byte) 17, ArcDrawer.ArcStyle.CROWN);
        // The hook ring height is roofY + 18·0.83 ≈ 62.9, near the top of the arch.
        this.addHookRing(x, 44.0F, z, World.toCell(roofY + radius * 0.83F));

        for (int side = -1; side <= 1; side += 2) {
            this.spawnFeature(ObjectType.BANNER, x, 62.0F, z + side * 12, 2.0F, 3832024);
        }

    }

    private void buildLanterns() {
        int index = 0;

        // Columns fall at x 236, 283, 330, 377, 424, 471 and 518, with one mound on each side at z
        // ± 62 plus up to 4 units of noise.
        for (float x = 236.0F; x <= 520.0F; x += 47.0F) {
            for (int side = -1; side <= 1; side += 2) {
                float z = this.halfZ + side * 62 + (float) this.noiseB.sample(x / 50.0, side) * 4.0F;
                // The +1 for the positive side staggers short mounds: column 0 has one on the
                // positive side, column 1 on the negative side, column 2 none, and the pattern
                // repeats every three columns.
                boolean isShort = ((index + (side > 0 ? 1 : 0)) % 3) == 1;
                if (isShort) {
                    this.buildMound(x, z, 5.0F, 36.0F, false);
                    // Each short mound gets a ramp that runs 52 units back toward the centre line.
                    this.buildRamp(x + 4.0F, z - side * 8, x + 4.0F, z - side * 60, 4.2F);
                } else {
                    // Tall open mounds cycle their top through 64, 72 and 80 by column.
                    this.buildMound(x, z, 5.0F, 64.0F + index % 3 * 8, true);
                }
            }

            ++index;
        }

        float rampX = 300.0F;
        float riverZ = this.terrainHeight(rampX);
        // The ramp spans 24 units on each side of the river centre line at x 300, wider than the
        // roughly 6-unit half-width of the channel.
        this.buildRamp(rampX, riverZ - 24.0F, rampX + 6.0F, riverZ + 24.0F, 4.0F);
    }

    private void buildMound(float x, float z, float radius, float top, boolean open) {
        float ground = this.surfaceHeight(x, z);
        // A square skirt from height 24 to one unit above the ground (never lower than 31) and a
        // one-unit ledge above it seat the mound on uneven ground.
        this.fillBox(x - radius - 2.0F, 24.0F, z - radius - 2.0F, x + radius + 2.0F, Math.max(ground, BASE_HEIGHT) + 1.0F, z + radius + 2.0F, (byte) 17);
        this.fillBox(x - radius - 1.0F, Math.max(ground, BASE_HEIGHT) + 1.0F, z - radius - 1.0F, x + radius + 1.0F, Math.max(ground, BASE_HEIGHT) + 2.0F, z + radius + 1.0F, (byte) 17);

        for (int dx = -(int) ((radius + 1.0F) * 2.0F); dx <= (int) ((radius + 1.0F) * 2.0F); ++dx) {
            for (int dz = -(int) ((radius + 1.0F) * 2.0F); dz <= (int) ((radius + 1.0F) * 2.0F); ++dz) {
                int cx = World.toCell(x) + dx;
                int cz = World.toCell(z) + dz;
                if (!(this.distance2D(this.cellCenter(cx), this.cellCenter(cz), x, z) > radius)) {
                    // Open mounds lower their top by noise scaled by 5, sampled once per 2×2 cell
                    // patch, so the rim is ragged.
                    float height = open ? top - (float) (this.noiseAt(cx >> 1, cz >> 1, 30) * 5.0) : top;

                    for (int cy = World.toCell(32.0); cy < World.toCell(height); ++cy) {
                        float rel = World.fromCell(cy) - BASE_HEIGHT;
                        byte block;
                        if (!open && top - World.fromCell(cy) > 2.0F && top - World.fromCell(cy) < 3.5F) {
                            block = 23;
                        } else if ((int) (rel / 9.0F) % 2 == 1 && rel % 9.0F < 1.0F) {
                            block = 18;
                        } else {
                            block = 17;
                        }

                        this.setBlock(cx, cy, cz, block);
                    }
                }
            }
        }

        if (!open) {
            this.fillBox(x - radius - 1.0F, top, z - radius - 1.0F, x + radius + 1.0F, top + 2.0F, z + radius + 1.0F, (byte) 17);
        }

    }

    private void buildRamp(float x1, float z1, float x2, float z2, float radius) {
        float length = this.distance2D(x1, z1, x2, z2);
        float dirX = (x2 - x1) / length;
        float dirZ = (z2 - z1) / length;
        // The ramp is level: its axis sits radius − 0.5 above the lower endpoint's ground, or
        // above 29.5 if that is lower, so the bottom sits 0.5 under it.
        float centerY = Math.max(Math.min(this.surfaceHeight(x1, z1), this.surfaceHeight(x2, z2)), 29.5F) + radius - 0.5F;

        // Sampling every 0.4 units in three directions covers the cylinder densely, with many
        // samples landing in the same cell; banding repeats the mound pattern along the length, at
        // 9–10, 27–28 units and so on.
        for (float along = 0.0F; along <= length; along += 0.4F) {
            for (float across = -radius; across <= radius; across += 0.4F) {
                for (float up = -radius; up <= radius; up += 0.4F) {
                    if (!(across * across + up * up > radius * radius)) {
                        int cx = World.toCell(x1 + dirX * along - dirZ * across);
                        int cz = World.toCell(z1 + dirZ * along + dirX * across);
                        this.setBlock(cx, World.toCell(centerY + up), cz, (int) (along / 9.0F) % 2 == 1 && along % 9.0F < 1.0F ? (byte) 18 : (byte) 17);
                    }
                }
            }
        }

    }

    private void buildColonnade() {
        int stepCount = 20;
        // Twenty treads of 4.6 units span x 548 to 640, and the last reaches 30 + 20·1.5 = 60,
        // level with the flat shelf set in fillColumn.
        float stepWidth = 92.0F / stepCount;
        float halfWidth = 26.0F;

        for (int step = 0; step < stepCount; ++step) {
            float stepX = COLONNADE_X + step * stepWidth;
            float stepY = 30.0F + (step + 1) * 1.5F;
            // The extra 0.01 in x makes each tread overlap the next so no cell column is left out
            // between them.
            this.fillBox(stepX, 26.0F, this.halfZ - halfWidth, stepX + stepWidth + 0.01F, stepY, this.halfZ + halfWidth, (byte) 17);
            this.fillBox(stepX, stepY, this.halfZ - halfWidth, stepX + stepWidth, stepY + 10.0F, this.halfZ + halfWidth);

            for (int side = -1; side <= 1; side += 2) {
                this.fillBox(stepX, 26.0F, this.halfZ + side * halfWidth, stepX + stepWidth, stepY + 3.0F, this.halfZ + side * (halfWidth + 3.0F), (byte) 17);
            }
        }

        for (int side = -1; side <= 1; side += 2) {
            // Each slope rises from height 30 at x 538 to 60 at x 640, the same climb as the
            // treads, at 23.5 units from the centre line.
            this.buildSlope(538.0F, this.halfZ + side * (halfWidth - 2.5F), BASE_HEIGHT, 640.0F, this.halfZ + side * (halfWidth - 2.5F), 60.0F, 3.2F, (byte) 17, true, 0.0F);
        }

        for (int index = 0; index < 4; ++index) {
            // Four braziers sit at z offsets −21, −7, 7 and 21.
            this.placeFeature(ObjectType.BRAZIER, 544.0F, this.halfZ + (index - 1.5F) * 14.0F, 1.3F, 16777215);
        }

    }

    /**
     * Called with baseY 60 at x 678, which lies inside the 636–690 band flattened to 60, so the
     * shrine stands on the shelf.
     */
    private void buildShrine(float baseY) {
        float x = 678.0F;
        float z = this.halfZ;
        this.fillBox(x - 12.0F, baseY, z - 16.0F, x + 4.0F, baseY + 10.0F, z + 16.0F, (byte) 17);
        this.fillBox(x + 4.0F, baseY, z - 16.0F, x + 12.0F, baseY + 44.0F, z + 16.0F, (byte) 17);

        for (int side = -1; side <= 1; side += 2) {
            this.fillBox(x - 12.0F, baseY, z + side * 16 - 4.0F, x + 12.0F, baseY + 18.0F, z + side * 16 + 4.0F, (byte) 17);
        }

        for (int side = -1; side <= 1; side += 2) {
            this.fillBox(x - 12.5F, baseY + 18.0F, z + side * 16 - 4.0F, x - 11.5F, baseY + 19.0F, z + side * 16 + 4.0F, (byte) 23);
        }

        this.fillBox(x + 3.5F, baseY + 42.0F, z - 16.0F, x + 12.0F, baseY + 44.0F, z + 16.0F, (byte) 23);

        // Five blocks of block 23 sit at z offsets −12 to 12, 6 apart, on the 44-unit back wall.
        for (int index = -2; index <= 2; ++index) {
            this.fillBox(x + 4.0F, baseY + 44.0F, z + index * 6 - 1.5F, x + 8.0F, baseY + 49.0F, z + index * 6 + 1.5F, (byte) 23);
        }

        this.fillBox(x - 12.0F, baseY + 10.0F, z - 12.0F, x + 4.0F, baseY + 30.0F, z + 12.0F);
        this.spawnFeature(ObjectType.STATUE, x - 18.0F, baseY, z - 22.0F, 1.6F, 16777215);
        this.spawnFeature(ObjectType.STATUE, x - 18.0F, baseY, z + 22.0F, 1.6F, 16777215);
        this.buildPickup(x - 6.0F, baseY + 10.0F, z, true);
        // The jump stone runs from 30 units in front at ground height up to the 10-unit platform.
        this.buildJumpStone(x - 30.0F, baseY, z, x - 6.0F, baseY + 10.0F, z + 4.0F);
    }

    private void buildTower(float x, float z) {
        // baseY 27 is below BASE_HEIGHT, so the lower courses sit partly in the ground.
        float baseY = 27.0F;
        float inset = 1.0F;
        this.fillBox(x - 9.0F, baseY, z - 8.0F, x + 9.0F, baseY + 14.0F, z + 8.0F, (byte) 3);
        this.fillBox(x - 10.0F, baseY + 8.0F, z - 9.0F, x + 10.0F, baseY + 17.0F, z + 9.0F, (byte) 23);
        this.fillBox(x - 10.5F, baseY + 8.0F, z - 9.5F, x + 10.5F, baseY + 9.0F, z + 9.5F, (byte) 11);

        for (int side = -1; side <= 1; side += 2) {
            this.fillBox(x + side * 10, baseY + 12.0F, z - 2.0F, x + side * 16, baseY + 15.0F, z + 2.0F, (byte) 5);
            this.fillBox(x + side * 14, baseY + 15.0F, z - 1.5F, x + side * 17, baseY + 22.0F, z + 1.5F, (byte) 5);
        }

        this.fillBox(x - 7.0F, baseY - 2.0F, z - 11.0F, x + 7.0F, baseY + 5.0F, z - 8.0F, (byte) 11);
        this.fillBox(x - 2.0F, baseY + 5.0F, z - 10.0F, x + 2.0F, baseY + 9.0F, z - 8.0F, (byte) 3);

        for (int side = -1; side <= 1; side += 2) {
            this.fillBox(x + side * 4 - 1.5F, baseY + 9.0F, z - 8.5F, x + side * 4 + 1.5F, baseY + 11.0F, z - 7.9F, (byte) 10);
        }

        this.fillBox(x - 3.0F, baseY + 3.0F, z - 6.0F, x + 3.0F, baseY + 8.0F, z + 6.0F);
        // The pickup sits at 44, the top of the block-23 layer.
        this.buildPickup(x, baseY + 17.0F, z, false);
    }

    private void buildObelisk(float x, float z) {
        float ground = this.surfaceHeight(x, z);
        // The two crossed slabs start 8 units below ground so the obelisk stays anchored where the
        // ground dips.
        this.fillBox(x - 3.0F, ground - 8.0F, z - 0.75F, x + 3.0F, ground + 34.0F, z + 0.75F, (byte) 12);
        this.fillBox(x - 1.0F, ground - 8.0F, z - 1.25F, x + 1.0F, ground + 34.0F, z + 1.25F, (byte) 12);
        this.fillBox(x - 10.0F, ground + 34.0F, z - 2.0F, x + 10.0F, ground + 37.0F, z + 2.0F, (byte) 23);
        this.fillBox(x - 1.5F, ground + 37.0F, z - 1.5F, x + 1.5F, ground + 46.0F, z + 1.5F, (byte) 6);
        this.fillBox(x - 2.5F, ground + 46.0F, z - 2.5F, x + 2.5F, ground + 49.0F, z + 2.5F, (byte) 23);

        // Ten draws give at most ten rocks: any point closer than 4 units to the centre is
        // skipped, not redrawn.
        for (int index = 0; index < 10; ++index) {
            float[] point = this.randomPointInDisc(x, z, 9.0F);
            if (!(this.distance2D(point[0], point[1], x, z) < 4.0F)) {
                this.placeFeature(ObjectType.ROCK, point[0], point[1], 1.2F + this.random.nextFloat(), 16777215);
            }
        }

        // The hook rings hang 3 units under the crossbar, near its ends at x ± 8.
        this.addHookRing(x + 8.0F, ground + 31.0F, z, World.toCell(ground + 34.0F));
        this.addHookRing(x - 8.0F, ground + 31.0F, z, World.toCell(ground + 34.0F));
    }

    private void buildTemple(float x, float z) {
        float wallTop = 52.0F;
        this.buildMound(x, z, 24.0F, wallTop, 40.0F, (byte) 3, (byte) 1, false);

        // switchback stairs up the south face
        for (int flight = 0; flight < 4; ++flight) {
            // Flights alternate direction in x, and each starts 5 units closer in z than the last
            // while rising 5.5: 30→35.5, 35.5→41, 41→46.5, 46.5→52, ending level with wallTop.
            float startX = x - 20.0F + (flight % 2) * 40;
            float endX = x + 20.0F - (flight % 2) * 40;
            float stairZ = z + 30.0F + flight * 0.01F;
            this.buildSlope(startX, stairZ + 8.0F - flight * 5, BASE_HEIGHT + flight * 5.5F, endX, stairZ + 8.0F - flight * 5 - 5.0F, Math.min(wallTop, BASE_HEIGHT + (flight + 1) * 5.5F), 4.0F, (byte) 17, true, 0.0F);
        }

        for (int side = -1; side <= 1; side += 2) {
            this.buildPath(x - 18.0F, z + side * 10, x - 3.0F, z + side * 10, wallTop, 9.0F, 2.0F, (byte) 17, 0.45F);
            this.buildPath(x + 3.0F, z + side * 10, x + 18.0F, z + side * 10, wallTop, 9.0F, 2.0F, (byte) 17, 0.45F);
            this.buildPath(x + side * 18, z - 10.0F, x + side * 18, z + 10.0F, wallTop, 9.0F, 2.0F, (byte) 17, 0.35F);
        }

        for (int offset = -1; offset <= 1; ++offset) {
            // Three trees stand 9 apart; only the middle one gets the last flag true.
            this.buildTree(x + offset * 9, z, wallTop, 8.0F, 1.2F, (byte) 17, (byte) 18, offset == 0);
        }

        BuildingDecorator.decorate(this, new BuildingPlacer.HouseStyle(x, z, wallTop, true, 14.0F, 7.0F, wallTop + 9.0F, new float[][]{{0.0F, 10.0F}, {0.0F, -10.0F}}), BuildingDecorator.BuildingType.GOLDEN_HALL);
        this.buildPickup(x - 12.0F, wallTop, z - 5.0F, true);
    }

    private void placeBuildings() {
        this.placeJumpStone(330.0F, this.halfZ - 20.0F, 348.0F, 52.0F, this.halfZ - 112.0F);
        this.placeJumpStone(420.0F, this.halfZ + 20.0F, 424.0F, 38.0F, this.halfZ + 62.0F - 30.0F);
        this.buildUpdraft(275.0F, this.halfZ - 62.0F, 80.0F);
        this.buildUpdraft(385.0F, this.halfZ + 62.0F, 80.0F);
        this.buildUpdraft(534.0F, this.halfZ + 32.0F, 68.0F);
        this.buildPickupAtSurface(390.0F, this.halfZ, true);
        this.buildPickupAtSurface(250.0F, this.halfZ + 20.0F, false);
        this.buildPickupAtSurface(500.0F, this.halfZ - 30.0F, false);
        this.buildPickupAtSurface(210.0F, this.halfZ, true);
    }

    private void scatterVegetation() {
        // The number of samples scales with volumeScale; each sample keeps a 4-unit margin from
        // the grid edges and places at most one feature.
        int count = Math.round(32000.0F * this.volumeScale);

        for (int index = 0; index < count; ++index) {
            float x = 4.0F + this.random.nextFloat() * (this.scaleX - 8.0F);
            float z = 4.0F + this.random.nextFloat() * (this.scaleZ - 8.0F);
            int surface = this.surfaceBlock(x, z);
            float roll = this.random.nextFloat();
            boolean lowland = this.surfaceHeight(x, z) < BASE_HEIGHT + 3.0F;
            if (surface == 1) {
                // Roll thresholds are cumulative: above lowland, ground of block 1 gets a pine for
                // roll under 0.22 and grass otherwise, since every later threshold is below 0.22.
                // Lowland gets pine below 0.02, rock to 0.06, flowers to 0.1, ferns to 0.14, then
                // grass.
                if (!lowland && roll < 0.22F) {
                    this.placeFeature(ObjectType.TREE_PINE, x, z, 0.8F + this.random.nextFloat() * 0.6F, 16777215);
                } else if (lowland && roll < 0.02F) {
                    this.placeFeature(ObjectType.TREE_PINE, x, z, 0.9F + this.random.nextFloat() * 0.5F, 16777215);
                } else if (roll < 0.06F) {
                    this.placeFeature(ObjectType.ROCK, x, z, 0.8F + this.random.nextFloat(), 16777215);
                } else if (roll < 0.1F) {
                    this.placeFeature(ObjectType.FLOWERS, x, z, 0.9F, new int[]{16053503, 11563263, 16765500}[this.random.nextInt(3)]);
                } else if (roll < 0.14F) {
                    this.placeFeature(ObjectType.FERN, x, z, 1.0F, 16777215);
                } else {
                    this.placeFeature(ObjectType.GRASS, x, z, 0.8F + this.random.nextFloat() * 0.6F, 16777215);
                }
            } else if (surface == 3) {
                // Block-3 ground gets a spire at 3%, a rock at 5% more, and nothing the rest of
                // the time.
                if (roll < 0.03F) {
                    this.placeFeature(ObjectType.ROCK_SPIRE, x, z, 0.8F + this.random.nextFloat(), 16777215);
                } else if (roll < 0.08F) {
                    this.placeFeature(ObjectType.ROCK, x, z, 0.8F + this.random.nextFloat(), 16777215);
                }
            } else if (surface == 5 && roll < 0.06F) {
                this.placeFeature(ObjectType.TREE_PINE, x, z, 0.7F + this.random.nextFloat() * 0.3F, 14215423);
            }
        }

    }
}
