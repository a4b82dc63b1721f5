/*
 * Clips a generated world to a circular playable area of radius getHeight() around a center taken
 * from the registry overrides or from the world's current center. Any backdrop other than SAND
 * empties or floods the columns past the edge. SAND instead raises a ring of trunk blocks and
 * posts and seals a band just outside it. Entities, points and world entries past the edge are
 * then dropped, and the world's center, floor and last surface are updated.
 */
package org.example.terrain;

final class WorldShaper {
    private static final float SHORE_MARGIN = 7.0F;

    private WorldShaper() {
    }

    static void applyShape(FeaturePlacer placer, LevelRegistry level) {
        World world = placer.chunk;
        // An override of exactly zero counts as unset, so the world's current center is kept on
        // that axis.
        float cx = level.getOverrideX() != 0.0F ? level.getOverrideX() : world.centerX;
        float cz = level.getOverrideZ() != 0.0F ? level.getOverrideZ() : world.centerZ;
        float top = level.getHeight();
        WorldPreset.Backdrop beyond = world.preset.beyond;
        boolean useBackdrop = beyond != WorldPreset.Backdrop.SAND;
        if (useBackdrop) {
            fillLiquid(placer, cx, cz, top, beyond);
        } else {
            buildRing(placer, cx, cz, top);
        }

        // Drop everything that now lies outside the playable radius
        float cutoff = top - 2.0F;
        // With top 40 the cutoff is 38. A jump stone goes if either its start or its end lies past
        // that.
        world.entities.removeIf((entity) -> FeaturePlacer.distance2D(entity.getX(), entity.getZ(), cx, cz) > cutoff
                || entity.getType() == BlockEntity.ObjectType.JUMP_STONE
                && FeaturePlacer.distance2D(entity.getEndX(), entity.getEndZ(), cx, cz) > cutoff);
        // Points get a tighter limit of top minus 6.
        world.points.removeIf((point) -> FeaturePlacer.distance2D(point[0], point[2], cx, cz) > cutoff - 4.0F);
        if (useBackdrop) {
            // An entry within top minus 4 stays, and one past top plus 7 always goes. Between the
            // two, it stays only if the tile just below it has a hasColors entry.
            world.removeIf((p) -> FeaturePlacer.distance2D(p.x, p.z, cx, cz) > top - 4.0F
                    && (FeaturePlacer.distance2D(p.x, p.z, cx, cz) > top + 7.0F
                    || !TileTypes.hasColors[placer.getBlock(World.toCell(p.x), World.toCell(p.y - 0.01F), World.toCell(p.z))]));
        }

        // Old center 3 away, floorY 10 and top 40 give min(37, 13) = 13.
        float minimum = Math.min(top - 3.0F, FeaturePlacer.distance2D(world.centerX, world.centerZ, cx, cz) + world.floorY);
        world.centerX = cx;
        world.centerZ = cz;
        world.floorY = Math.min(minimum, top - 3.0F);
        float groundY = placer.surfaceHeight(cx, cz);
        // A surface at -100 or below means no ground was found. Smaller changes of 8 or less leave
        // lastSurface as it was.
        if (groundY > -100.0F && Math.abs(groundY - world.lastSurface) > 8.0F) {
            world.lastSurface = groundY;
        }
    }

    private static void fillLiquid(FeaturePlacer placer, float cx, float cz, float level, WorldPreset.Backdrop backdrop) {
        World world = placer.chunk;
        // Backdrops other than WATER and LAVA simply clear every block of a column past the edge.
        boolean liquid = backdrop == WorldPreset.Backdrop.WATER || backdrop == WorldPreset.Backdrop.LAVA;
        int liquidId = backdrop == WorldPreset.Backdrop.LAVA ? 21 : 8;
        int surfaceTileId = backdrop == WorldPreset.Backdrop.LAVA ? 22 : 4;
        int seaLevel = world.seaLevel;
        placer.forEachColumn((x, z) -> {
            float worldX = FeaturePlacer.cellCenter(x);
            float worldZ = FeaturePlacer.cellCenter(z);
            // Distance from the center, roughened by noise so the edge is not a perfect circle
            float surfaceY = FeaturePlacer.distance2D(worldX, worldZ, cx, cz) + (float) placer.noiseF.sample(worldX / 11.0D, worldZ / 11.0D) * 3.5F;
            if (surfaceY > level) {
                if (!liquid) {
                    for (int y = 0; y < world.height; ++y) {
                        world.setBlock(x, y, z, (byte) 0);
                    }
                } else {
                    // fill ramps from 0 at the edge to 1 at 7 units beyond it.
                    float fill = Math.min(1.0F, (surfaceY - level) / 7.0F);
                    int liquidTop = -1;

                    // liquidTop is the highest block that is neither air nor this liquid, or -1
                    // when the column holds nothing else.
                    for (int k = world.height - 1; k >= 0; --k) {
                        if (world.blockAt(x, k, z) != 0 && world.blockAt(x, k, z) != (byte) liquidId) {
                            liquidTop = k;
                            break;
                        }
                    }

                    int target = seaLevel - 3 - (int) (fill * 4.0F);
                    // fillTop moves toward target 1.6 times faster than fill and never rises above
                    // liquidTop. Take liquidTop 20, seaLevel 16 and fill 0.5: target is 11, the
                    // factor is 0.8, and round(12.8) gives 13.
                    int fillTop = Math.min(liquidTop, Math.round(liquidTop + (target - liquidTop) * Math.min(1.0F, fill * 1.6F)));
                    if (fill >= 1.0F) {
                        fillTop = Math.min(liquidTop, target);
                    }

                    // Cells above fillTop become liquid below sea level and air from sea level up.
                    for (int start = Math.max(0, fillTop + 1); start < world.height; ++start) {
                        world.setBlock(x, start, z, start < seaLevel ? (byte) liquidId : (byte) 0);
                    }

                    // A surface tile is placed only once the column is more than 30% into the
                    // ramp.
                    if (fillTop >= 0 && fillTop < seaLevel && fill > 0.3F) {
                        world.setBlock(x, fillTop, z, (byte) surfaceTileId);
                    }

                }
            }
        });
    }

    private static void buildRing(FeaturePlacer placer, float cx, float cz, float radius) {
        World world = placer.chunk;
        // An angle step of 0.5/radius spaces the samples about half a cell apart along the arc.
        double step = 0.5D / radius;

        for (double angle = 0.0D; angle < 6.283185307179586D; angle += step) {
            float x = cx + (float) Math.cos(angle) * (radius - 0.5F);
            float z = cz + (float) Math.sin(angle) * (radius - 0.5F);
            int ix = World.toCell(x);
            int iz = World.toCell(z);
            int sy = placer.findSurfaceY(ix, iz);
            // Checking the height keeps sy + 1 inside the world.
            if (sy >= 0 && sy < world.height - 2) {
                placer.setBlock(ix, sy + 1, iz, placer.trunkBlock);
            }
        }

        // One post for about every 9 units of circumference, and at least 12. Radius 40 gives 27.
        int count = Math.max(12, (int) (6.283185307179586D * (double) radius / 9.0D));

        int k;
        for (k = 0; k < count; ++k) {
            double angle = (double) k * 3.141592653589793D * 2.0D / (double) count;
            float x = cx + (float) Math.cos(angle) * (radius - 0.6F);
            float z = cz + (float) Math.sin(angle) * (radius - 0.6F);
            float y = placer.surfaceHeight(x, z) - 0.5F;
            if (!(y < -100.0F)) {
                // A trunk column from y - 1 to y + 2.5 is capped with a half-unit leaf slab.
                placer.fillBox(x - 0.5F, y - 1.0F, z - 0.5F, x + 0.5F, y + 2.5F, z + 0.5F, placer.trunkBlock);
                placer.fillBox(x - 0.5F, y + 2.5F, z - 0.5F, x + 0.5F, y + 3.0F, z + 0.5F, placer.leafBlock);
            }
        }

        // Seal the band just outside the ring, replacing air and passable tiles
        for (double angle = 0.0D; angle < 6.283185307179586D; angle += step) {
            for (float off = 0.0F; off <= 1.0F; off += 0.5F) {
                float x = cx + (float) Math.cos(angle) * (radius + off);
                float z = cz + (float) Math.sin(angle) * (radius + off);
                int ix = World.toCell(x);
                int iz = World.toCell(z);
                // At offsets up to a full unit past the radius, cells can fall outside the world.
                if (world.inBounds(ix, 0, iz)) {
                    for (int y = 0; y < world.height; ++y) {
                        int id = world.blockAt(ix, y, iz);
                        if (id == 0 || id == 27 || id == 7 || TileTypes.transparent[id]) {
                            world.setBlock(ix, y, iz, (byte) 31);
                        }
                    }
                }
            }
        }
    }
}
