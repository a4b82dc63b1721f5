/*
 * Builds a walled town level into the world. Terrain columns are laid first: a flat square town
 * floor, a two-cell band around it, and lower sloping cliffs beyond. A fixed sequence of district
 * painters then stamps slabs, boxes, rings, paths, buildings and props onto that floor. Every
 * position is an offset from the layout's center, converted through toX and toZ, and every height
 * is measured from baseHeight. scatterDecor runs last because it reads the surface block that the
 * earlier painters leave behind. The level bounds are set at the end.
 */
package org.example.terrain;

/**
 * Generates the town level: the terrain, its districts, props and scattered decor.
 */
final class TownGenerator extends FeaturePlacer {
    /**
     * Supplies the town center plus per-slot world positions for columns, tiles, tables, statues
     * and banners; it is built from the same world the generator writes into.
     */
    private final Layout layout;
    /**
     * Town floor level in world units. The terrain surface cell and every district height are
     * derived from it, so changing it moves the whole town.
     */
    private final float baseHeight = 20F;

    TownGenerator(World world) {
        super(world);
        layout = new Layout(world);
    }

    /**
     * Local offsets are relative to the layout center; toX(10F) returns a point 10 units east of
     * centerX.
     */
    private float toX(float offset) {
        return layout.centerX + offset;
    }

    /**
     * The layout keeps its horizontal center as centerX/centerY, and centerY serves here as the z
     * origin.
     */
    private float toZ(float offset) {
        return layout.centerY + offset;
    }

    @Override
    void generate() {
        // The cliff columns below use worldHeight - 1 as the top of their fill, so it must be set
        // before forEachColumn runs.
        chunk.worldHeight = World.cellIndex(19F);
        // Inherited builders read trunkBlock and leafBlock as default materials; drawWestQuarter
        // swaps leafBlock briefly and restores this value.
        trunkBlock = 17;
        leafBlock = 23;
        // The top solid cell of the town floor sits one cell below the cell that contains
        // baseHeight.
        int surface = World.cellIndex(baseHeight) - 1;
        forEachColumn((ix, iz) -> {
            float dx = cellCenter(ix) - layout.centerX;
            float dz = cellCenter(iz) - layout.centerY;
            // Chebyshev distance, so every region is a square around the center; for example dx =
            // 100 and dz = -140 gives 140, which is still town floor.
            float radial = Math.max(Math.abs(dx), Math.abs(dz));
            // The town floor has block 3 below, two cells of block 2, and a top cell of block 1.
            // scatterDecor plants only where this top block 1 survives.
            if (radial <= 150F) {
                fillColumn(ix, iz, 0, surface - 3, (byte) 3);
                fillColumn(ix, iz, surface - 2, surface - 1, (byte) 2);
                setBlock(ix, surface, iz, (byte) 1);
            } else if (radial <= 152F) {
                fillColumn(ix, iz, 0, surface, (byte) 17);
            } else {
                // The cliff height falls 0.06 per unit past the band: radial 152 gives 13, radial
                // 200 gives 13 - 48 * 0.06 = 10.12, and from radial 252 onward it is clamped at 7,
                // still well below baseHeight.
                float cliffTop = Math.max(7F, 13F - (radial - 150F - 2F) * 0.06F);
                int cliffHeight = World.cellIndex(cliffTop);
                fillColumn(ix, iz, 0, cliffHeight - 1, (byte) 3);
                setBlock(ix, cliffHeight, iz, (byte) 4);
                // Everything above the cliff's block 4 cap, up to the world top, is filled with
                // block 8.
                fillColumn(ix, iz, cliffHeight + 1, chunk.worldHeight - 1, (byte) 8);
            }
        });

        // All district painters follow, with scatterDecor last. Where districts overlap, this
        // order decides which material is written last.
        drawCentralMonument();
        drawFences();
        drawWalls();
        drawFlowerBeds();
        drawProps();
        drawHouses();
        drawRoads();
        drawWestQuarter();
        drawEastQuarter();
        drawPlaza();
        scatterDecor();

        // The half extent of 135 lies inside the 146 limit that scatterDecor applies to decor
        // positions.
        setBounds(layout.centerX, layout.centerY, 135F, baseHeight);
    }

    /**
     * Covers the top half-unit below the floor with the block, flush with the surrounding ground
     * and not raised above it.
     */
    private void drawSlab(float startX, float startZ, float endX, float endZ, byte block) {
        fillBox(startX, baseHeight - 0.5F, startZ, endX, baseHeight, endZ, block);
    }

    /**
     * Square-footprint form of drawFramedBox, with the same half-size used on both axes.
     */
    private void drawTwoToneBox(float centerX, float centerZ, float radius, float height,
                                byte walls, byte top) {
        drawFramedBox(centerX, centerZ, radius, radius, height, walls, top);
    }

    /**
     * Fills the whole volume with walls, overwrites the top half-unit with top, and then refills
     * the inner part of that layer with walls when both half-sizes exceed 0.75. Example: half 1 by
     * 1 leaves a 0.5-wide rim of top around a walls center; half 1 by 0.5 keeps the whole top in
     * the top block.
     */
    private void drawFramedBox(float centerX, float centerZ, float halfX, float halfZ,
                               float height, byte walls, byte top) {
        fillBox(centerX - halfX, baseHeight, centerZ - halfZ, centerX + halfX,
                baseHeight + height, centerZ + halfZ, walls);
        fillBox(centerX - halfX, baseHeight + height - 0.5F, centerZ - halfZ, centerX + halfX,
                baseHeight + height, centerZ + halfZ, top);
        if (Math.min(halfX, halfZ) > 0.75F) {
            fillBox(centerX - halfX + 0.5F, baseHeight + height - 0.5F, centerZ - halfZ + 0.5F,
                    centerX + halfX - 0.5F, baseHeight + height, centerZ + halfZ - 0.5F, walls);
        }
    }

    /**
     * Paints a strip of the given width into the surface layer between two points, sampled every
     * quarter block.
     */
    private void drawPath(float startX, float startZ, float endX, float endZ, float width, byte block) {
        // Samples along the unit direction (ux, uz) and across by its perpendicular (-uz, ux), so
        // a path of any angle keeps its width.
        float totalLength = distance2D(startX, startZ, endX, endZ);
        float ux = (endX - startX) / totalLength;
        float uz = (endZ - startZ) / totalLength;
        // A width of 4 gives across values from -2 to 2 in 0.25 steps, which is 17 samples per
        // row. Every sample writes the same surface cell row that the terrain pass topped with
        // block 1.
        for (float along = 0F; along <= totalLength; along += 0.25F) {
            for (float across = -width / 2F; across <= width / 2F; across += 0.25F) {
                int ix = World.cellIndex(startX + ux * along - uz * across);
                int iz = World.cellIndex(startZ + uz * along + ux * across);
                setBlock(ix, World.cellIndex(baseHeight) - 1, iz, block);
            }
        }
    }

    /**
     * Places one footprint-honouring feature with an explicit material color.
     */
    private Prop placeObject(ObjectType requestedType, float centerX, float centerZ,
                             float frontX, float frontZ, float requestedScale, int color) {
        // The arguments go to createProp in this order. Types with a positive footprint are then
        // shifted by that footprint times the scale, so larger props stay anchored to their cells.
        Prop prop = chunk.createProp(requestedType, centerX, centerZ, frontX, frontZ, requestedScale, color);
        float[] footprint = featureSize(requestedType);
        if (footprint[0] > 0F) {
            chunk.offsetProp(prop, footprint[0] * requestedScale, footprint[1] * requestedScale);
        }
        return prop;
    }

    /**
     * Builds steps running towards negative z, each {@code rise} higher and {@code run} deeper,
     * followed by a landing of {@code platformHeight}. Returns the z where the landing starts.
     */
    private float drawStairs(float centerX, float startZ, float rise, float run,
                             float platformHeight, byte block) {
        // The number of steps rounds the landing height to whole rises: 6 / 0.5 gives 12 steps.
        int stepCount = Math.round(platformHeight / rise);
        // Step k is solid from the floor up to (k + 1) * rise and covers z from startZ - (k + 1) *
        // run to startZ - k * run. Each step therefore stands directly behind the previous one.
        for (int step = 0; step < stepCount; step++) {
            fillBox(centerX - 2F, baseHeight, startZ - (step + 1) * run, centerX + 2F,
                    baseHeight + (step + 1) * rise, startZ - step * run, block);
        }
        // A run of 2 with 12 steps puts the landing 24 units north of startZ. The landing is 4
        // deep and 4 wide.
        float landingZ = startZ - stepCount * run;
        fillBox(centerX - 2F, baseHeight, landingZ - 4F, centerX + 2F, baseHeight + platformHeight,
                landingZ, block);
        // A half-unit strip of block 23 marks the far edge of the landing.
        fillBox(centerX - 2F, baseHeight + platformHeight - 0.5F, landingZ - 4F, centerX + 2F,
                baseHeight + platformHeight, landingZ - 3.5F, (byte) 23);
        return landingZ;
    }

    private void drawCentralMonument() {
        // Each smaller disc is drawn after the larger one, so only an outer band of the earlier
        // block remains. The result is a 23 ring from 9.4 to 10, block 16 inside it, and a 23 ring
        // from 2.5 to 3.1 around a block 16 core.
        fillCylinder(layout.centerX, layout.centerY, 10F, baseHeight - 0.5F, baseHeight, (byte) 23);
        fillCylinder(layout.centerX, layout.centerY, 9.4F, baseHeight - 0.5F, baseHeight, (byte) 16);
        fillCylinder(layout.centerX, layout.centerY, 3.1F, baseHeight - 0.5F, baseHeight, (byte) 23);
        fillCylinder(layout.centerX, layout.centerY, 2.5F, baseHeight - 0.5F, baseHeight, (byte) 16);
        // Four spokes cross the disc.
        fillBox(layout.centerX - 0.25F, baseHeight - 0.5F, layout.centerY - 10F, layout.centerX + 0.25F,
                baseHeight, layout.centerY - 3F, (byte) 23);
        fillBox(layout.centerX - 0.25F, baseHeight - 0.5F, layout.centerY + 3F, layout.centerX + 0.25F,
                baseHeight, layout.centerY + 10F, (byte) 23);
        fillBox(layout.centerX - 10F, baseHeight - 0.5F, layout.centerY - 0.25F, layout.centerX - 3F,
                baseHeight, layout.centerY + 0.25F, (byte) 23);
        fillBox(layout.centerX + 3F, baseHeight - 0.5F, layout.centerY - 0.25F, layout.centerX + 10F,
                baseHeight, layout.centerY + 0.25F, (byte) 23);

        int[] bannerColors = {0xD83A2A, 0x2C6AD0, 0xF0C040, 0x3A9A4A};
        for (int i = 0; i < 4; i++) {
            // Banners stand at 45, 135, 225 and 315 degrees. Radius 8.4 keeps them inside the 9.4
            // ring; for i = 0 the offset is about (5.94, 5.94).
            double angle = Math.PI / 4 + i * Math.PI / 2;
            float px = layout.centerX + (float) Math.cos(angle) * 8.4F;
            float pz = layout.centerY + (float) Math.sin(angle) * 8.4F;
            // -angle + PI/2 is passed as the facing value, and it differs for each banner.
            placeObject(ObjectType.BANNER, px, baseHeight, pz,
                    (float) (-angle + Math.PI / 2), 1F, bannerColors[i]);
        }
    }

    /**
     * Paths leading out from the monument circle.
     */
    private void drawFences() {
        // The four 4-wide strips start at radius 9.5, just inside the monument's edge at 10, and
        // head north, east, south and west.
        byte fenceBlock = 15;
        drawPath(toX(0F), toZ(-9.5F), toX(0F), toZ(-16F), 4F, fenceBlock);
        drawPath(toX(9.5F), toZ(0F), toX(24F), toZ(0F), 4F, fenceBlock);
        drawPath(toX(0F), toZ(9.5F), toX(0F), toZ(18F), 4F, fenceBlock);
        drawPath(toX(-9.5F), toZ(0F), toX(-24F), toZ(0F), 4F, fenceBlock);
        // The three 3-wide strips form an east-west line at local z 14, with branches south from
        // its two ends to z 58 and z 68.
        drawPath(toX(-50F), toZ(14F), toX(34.5F), toZ(14F), 3F, fenceBlock);
        drawPath(toX(34.5F), toZ(14F), toX(34.5F), toZ(58F), 3F, fenceBlock);
        drawPath(toX(-50F), toZ(14F), toX(-50F), toZ(68F), 3F, fenceBlock);
    }

    /**
     * Scatters countryside trees, bushes, rocks and flowers around a few groves.
     */
    private void scatterDecor() {
        // {local x, local z, count} per grove.
        float[][] groves = {{-110F, -110F, 28F}, {110F, -95F, 24F}, {-128F, 108F, 16F},
                {70F, -130F, 14F}, {-40F, -135F, 14F}, {128F, 50F, 10F}};
        // Each grove row gives local x, local z and a try count, read as a float.
        for (float[] grove : groves) {
            for (int planted = 0; planted < grove[2]; planted++) {
                // The disc radius grows with the count; the first grove gets 9 + 28 * 0.6 = 25.8.
                float[] spot = randomPointInDisc(toX(grove[0]), toZ(grove[1]), 9F + grove[2] * 0.6F);
                // Spots beyond 146 on either axis are dropped, keeping decor inside the 150-unit
                // town floor square.
                if (Math.abs(spot[0] - layout.centerX) > 146F || Math.abs(spot[1] - layout.centerY) > 146F) {
                    continue;
                }
                // Spots near an anchor, or on a top block other than grass block 1, are skipped.
                // Painted districts are therefore avoided, and skipped tries still count, so a
                // grove can end up with fewer items than its count.
                if (isNearAnchor(spot[0], spot[1], 3F) || surfaceBlock(spot[0], spot[1]) != 1) {
                    continue;
                }
                float roll = random.nextFloat();
                // Chances are 45% oak, 30% pine, 12% bush, 7% rock and 6% flowers.
                ObjectType type = roll < 0.45F ? ObjectType.TREE_OAK
                        : roll < 0.75F ? ObjectType.TREE_PINE
                        : roll < 0.87F ? ObjectType.BUSH
                        : roll < 0.94F ? ObjectType.ROCK : ObjectType.FLOWERS;
                // Flowers are pink or yellow with equal odds; every other type gets 0xFFFFFF.
                int tint = type == ObjectType.FLOWERS ? (random.nextBoolean() ? 0xFF7AB0 : 0xFFE060) : 0xFFFFFF;
                // Scale is between 0.85 and 1.25.
                placeFeature(type, spot[0], spot[1], 0.85F + random.nextFloat() * 0.4F, tint);
            }
        }
    }

    /**
     * The walled corner area with its grid, rows of boxes, pickups, a beam and four towers.
     */
    private void drawWalls() {
        // The corner bounds are read as {minX, minZ, maxX, maxZ} local offsets.
        float[] gym = Layout.CORNER_BOUNDS;
        drawSlab(toX(gym[0]), toZ(gym[1]), toX(gym[2]), toZ(gym[3]), (byte) 16);
        // Four half-unit borders of block 23 frame the block 16 floor slab.
        drawSlab(toX(gym[0]), toZ(gym[1]), toX(gym[2]), toZ(gym[1] + 0.5F), (byte) 23);
        drawSlab(toX(gym[0]), toZ(gym[3] - 0.5F), toX(gym[2]), toZ(gym[3]), (byte) 23);
        drawSlab(toX(gym[0]), toZ(gym[1]), toX(gym[0] + 0.5F), toZ(gym[3]), (byte) 23);
        drawSlab(toX(gym[2] - 0.5F), toZ(gym[1]), toX(gym[2]), toZ(gym[3]), (byte) 23);
        // Grid lines fall every 4 units from the min edge. The condition below max - 1 keeps a
        // line from landing on the far border, and the lines span only between the inner border
        // edges.
        for (float dx = gym[0] + 4F; dx < gym[2] - 1F; dx += 4F) {
            drawSlab(toX(dx - 0.25F), toZ(gym[1] + 0.5F), toX(dx + 0.25F), toZ(gym[3] - 0.5F),
                    (byte) 15);
        }
        for (float dz = gym[1] + 4F; dz < gym[3] - 1F; dz += 4F) {
            drawSlab(toX(gym[0] + 0.5F), toZ(dz - 0.25F), toX(gym[2] - 0.5F), toZ(dz + 0.25F),
                    (byte) 15);
        }

        for (int i = 0; i < 10; i++) {
            float[] box = Layout.columnBounds(i);
            // columnX and the other layout slot methods already return world x, so they are not
            // passed through toX.
            drawFramedBox(layout.columnX(i), toZ(-27F), box[0], box[1], 0.5F,
                    (byte) 17, (byte) 23);
        }
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 4; col++) {
                // All 28 tiles share local z -42 and differ only in the x that tileX gives. Each
                // is 2 by 2 and half a unit high.
                drawTwoToneBox(layout.tileX(row, col), toZ(-42F), 1F, 0.5F, (byte) 15, (byte) 23);
            }
        }
        for (int i = 0; i < 18; i++) {
            // With half-size 0.5, drawFramedBox skips the inset, so each of these 18 posts has a
            // plain block 23 top.
            drawTwoToneBox(layout.shelfX(i), toZ(-56F), 0.5F, 1F, (byte) 17, (byte) 23);
        }

        // Only the first two tables get pickups, with flags true and false. The other six are flat
        // 2 by 2 slabs of block 17.
        buildPickup(layout.tableX(0), baseHeight, toZ(-68F), true);
        buildPickup(layout.tableX(1), baseHeight, toZ(-68F), false);
        for (int i = 2; i < 8; i++) {
            fillBox(layout.tableX(i) - 1F, baseHeight - 0.5F, toZ(-68F) - 1F,
                    layout.tableX(i) + 1F, baseHeight, toZ(-68F) + 1F, (byte) 17);
        }

        float beamZ = toZ(-82F);
        // The wall is 88 long, 1 thick and 6 high. Base and cap strips of block 23 are 2 thick and
        // extend half a unit past each end.
        fillBox(toX(-44F), baseHeight, beamZ - 0.5F, toX(44F), baseHeight + 6F, beamZ + 0.5F, (byte) 16);
        fillBox(toX(-44.5F), baseHeight, beamZ - 1F, toX(44.5F), baseHeight + 0.5F, beamZ + 1F, (byte) 23);
        fillBox(toX(-44.5F), baseHeight + 6F, beamZ - 1F, toX(44.5F), baseHeight + 6.5F, beamZ + 1F, (byte) 23);

        for (int tower = 0; tower < 4; tower++) {
            float[] box = Layout.wallBounds(tower);
            drawFramedBox(layout.stripX(tower), toZ(-108F), box[0], box[1], 1F, (byte) 17, (byte) 23);
        }

    }

    /**
     * One pedestal per placeable tile; transparent tiles sit on a taller base.
     */
    private void drawFlowerBeds() {
        // The base grows by 6 units for each row of 8 tiles. Integer division happens before the
        // float multiply: 20 tiles give 19 / 8 = 2, so the far edge is at -92 + 12 + 4 = -76.
        drawSlab(toX(54F), toZ(-96F), toX(104F), toZ(-92F + (Layout.PLACEABLE_TILE_IDS.length - 1) / 8
                * 6F + 4F), (byte) 17);

        for (int i = 0; i < Layout.PLACEABLE_TILE_IDS.length; i++) {
            float[] slot = layout.slotPosition(i);
            float px = slot[0];
            float pz = slot[1];
            float half = 1F;
            byte block = Layout.PLACEABLE_TILE_IDS[i];
            // Transparent tiles sit inside a 3 by 3 block 17 pedestal as tall as the tile, so the
            // pedestal surrounds them. Opaque tiles stand on a half-unit base. Both kinds reach
            // baseHeight + 2.5.
            if (TileTypes.transparent[block]) {
                fillBox(px - half - 0.5F, baseHeight, pz - half - 0.5F, px + half + 0.5F,
                        baseHeight + 2.5F, pz + half + 0.5F, (byte) 17);
                fillBox(px - half, baseHeight + 1F, pz - half, px + half, baseHeight + 2.5F, pz + half, block);
            } else {
                fillBox(px - half - 0.5F, baseHeight, pz - half - 0.5F, px + half + 0.5F,
                        baseHeight + 0.5F, pz + half + 0.5F, (byte) 17);
                fillBox(px - half, baseHeight + 0.5F, pz - half, px + half, baseHeight + 2.5F, pz + half, block);
            }
        }
    }

    /**
     * One pedestal per object type, with that object shown on it.
     */
    private void drawProps() {
        // There is one pedestal per enum constant, in declaration order, so adding a constant adds
        // a slot that navPosition must place.
        ObjectType[] showcaseTypes = ObjectType.values();
        final float tilePadding = 1.75F;
        for (int i = 0; i < showcaseTypes.length; i++) {
            ObjectType type = showcaseTypes[i];
            float[] slot = layout.navPosition(i);
            float px = slot[0];
            float pz = slot[1];
            // A 3.5-unit square of block 23 is laid first, then a 2.5-unit square of block 17
            // inside it, giving a border. Both are flush with the floor.
            fillBox(px - tilePadding, baseHeight - 0.5F, pz - tilePadding,
                    px + tilePadding, baseHeight, pz + tilePadding, (byte) 23);
            fillBox(px - 1.25F, baseHeight - 0.5F, pz - 1.25F,
                    px + 1.25F, baseHeight, pz + 1.25F, (byte) 17);

            // This is PI/2 as a float, passed as the facing value. The shade of 1 is passed as the
            // scale.
            float frontX = 1.5707964F;
            float shade = 1F;
            int color = switch (type) {
                case FLOWERS -> 0xFF7AB0;
                case BANNER -> 0xD83A2A;
                case SHIELD -> 0x2C6AD0;
                case CRYSTAL -> 0x6AF0FF;
                case RUG -> 0xB08A60;
                case TAPESTRY -> 0xD83A2A;
                case MINECART -> 0xFFD040;
                default -> 0xFFFFFF;
            };
            switch (type) {
                case TAPESTRY:
                case SHIELD:
                case PAINTING_SHIP:
                case PAINTING_TREE: {
                    // Wall-mounted types hang on a panel and are anchored to its cell.
                    fillBox(px + 0.5F, baseHeight, pz - 1.5F,
                            px + 1F, baseHeight + 3F,
                            pz + 1.5F, (byte) 16);
                    // This prop is built directly, so no footprint offset applies. It sits at px +
                    // 0.48, just west of the panel face, and tapestries hang lower than the other
                    // types.
                    Prop painting = new Prop(type, px + 0.48F,
                            baseHeight + (type == ObjectType.TAPESTRY ? 0.6F : 1.2F),
                            pz, frontX, shade, color);
                    chunk.props.add(painting);
                    // The attached cell at (px + 0.75, baseHeight + 1.5, pz) lies inside the
                    // panel.
                    chunk.attachProp(painting, World.cellIndex(px + 0.75F),
                            World.cellIndex(baseHeight + 1.5F), World.cellIndex(pz));
                    break;
                }
                case SHELF: {
                    fillBox(px + 0.5F, baseHeight, pz - 1.5F,
                            px + 1F, baseHeight + 3F,
                            pz + 1.5F, (byte) 16);
                    // Shelves use the same panel but go through placeObject, so their footprint
                    // offset applies.
                    placeObject(type, px + 0.2F, baseHeight, pz,
                            frontX, shade, color);
                    break;
                }
                default:
                    placeObject(type, px, baseHeight, pz, frontX, shade, color);
                    break;
            }
        }
    }

    /**
     * Three buildings in a row, each decorated for its building type.
     */
    private void drawHouses() {
        // Only the middle building uses this custom style; the other two use predefined ones.
        BuildingPlacer.Style tavern = new BuildingPlacer.Style(
                (byte) 1, (byte) 6, (byte) 17,
                (byte) 1, (byte) 6, (byte) 23,
                (byte) 11, (byte) 2, true);
        BuildingPlacer.Style[] styles = {BuildingPlacer.LONGHOUSE_STYLE, tavern, BuildingPlacer.SMITHY_STYLE};
        BuildingDecorator.BuildingType[] kinds = {BuildingDecorator.BuildingType.LONGHOUSE,
                BuildingDecorator.BuildingType.TAVERN, BuildingDecorator.BuildingType.SMITHY};
        // The styles, kinds and BANNER_X_POSITIONS arrays are matched by index, and each placed
        // building's HouseStyle feeds its decorator.
        for (int i = 0; i < 3; i++) {
            BuildingPlacer.HouseStyle hall = BuildingPlacer.placeBuilding(
                    this, toX(Layout.BANNER_X_POSITIONS[i]), toZ(-26F), false, 14F, 3.5F, styles[i], baseHeight);
            BuildingDecorator.decorate(this, hall, kinds[i]);
        }
    }

    /**
     * The southern road with its strips, pads and the wall at its far end.
     */
    private void drawRoads() {
        // A 60-wide strip of block 30 runs from z 18 to 24. A 50-wide block 4 road starts there
        // and runs to z 128.
        drawSlab(toX(-30F), toZ(18F), toX(30F), toZ(24F), (byte) 30);
        drawSlab(toX(-25F), toZ(24F), toX(25F), toZ(128F), (byte) 4);

        // A half-unit kerb of block 30 is topped by block 6, which extends a quarter unit back.
        fillBox(toX(-25F), baseHeight, toZ(24F), toX(25F), baseHeight + 0.5F, toZ(24.5F), (byte) 30);
        fillBox(toX(-25F), baseHeight + 0.5F, toZ(24F - 0.25F), toX(25F), baseHeight + 1F, toZ(24.5F), (byte) 6);
        // The loop runs length + 1 times, one more than the array; only the length is used, not
        // the offsets. With 5 offsets the lines fall at -25, -15, ... 25, so both road edges get
        // one.
        for (int i = 0; i <= Layout.LAMP_X_OFFSETS.length; i++) {
            float lampX = toX(-25 + i * 10F);
            fillBox(lampX - 0.25F, baseHeight, toZ(25F), lampX + 0.25F, baseHeight + 0.5F, toZ(128F), (byte) 15);
        }
        // Each offset is measured from the road's start at z 24.
        for (float cz : Layout.STATUE_Y_OFFSETS) {
            drawSlab(toX(-25f), toZ(24f + cz - 0.25f), toX(25f),
                    toZ(24f + cz + 0.25f), (byte) 23);
        }
        for (int i = 0; i < Layout.LAMP_X_OFFSETS.length; i++) {
            float[] banner = layout.bannerPosition(i);
            // bannerPosition returns world coordinates and lays a 3 by 3 pad.
            drawSlab(banner[0] - 1.5F, banner[1] - 1.5F, banner[0] + 1.5F, banner[1] + 1.5F, (byte) 17);
        }

        // The end wall is 60 wide, 10 tall and 2 thick, with a block 23 cap that overhangs half a
        // unit on each z side.
        fillBox(toX(-30F), baseHeight, toZ(128F), toX(30F), baseHeight + 10F, toZ(130F), (byte) 15);
        fillBox(toX(-30F), baseHeight + 10F, toZ(127.5F), toX(30F), baseHeight + 10.5F, toZ(130.5F), (byte) 23);
    }

    /**
     * West district: steps, stairs, towers, carved pools, bridges and jump stones.
     */
    private void drawWestQuarter() {
        fillBox(toX(-70F), baseHeight, toZ(-10F), toX(-30F), baseHeight + 6F, toZ(-9F), (byte) 17);
        fillBox(toX(-70F), baseHeight + 5.5F, toZ(-10F), toX(-30F), baseHeight + 6F, toZ(-9F), (byte) 23);
        // Two 14-high walls of block 18 leave a 4.5-wide corridor between z -24.5 and -20.
        fillBox(toX(-84F), baseHeight, toZ(-20F), toX(-58F), baseHeight + 14F, toZ(-19F), (byte) 18);
        fillBox(toX(-84F), baseHeight, toZ(-25.5F), toX(-58F), baseHeight + 14F, toZ(-24.5F), (byte) 18);

        // A row of blocks of rising height.
        float[] stepHeights = {1F, 1.5F, 2F, 2.5F, 3F, 3.5F, 4F, 5F};
        for (int i = 0; i < stepHeights.length; i++) {
            // Each block is 2.5 wide on a 4.5 pitch, which leaves a 2-unit gap between blocks.
            float stepX = toX(-58F - i * 4.5F);
            fillBox(stepX - 2.5F, baseHeight, toZ(-34F), stepX, baseHeight + stepHeights[i], toZ(-30F), (byte) 14);
            fillBox(stepX - 2.5F, baseHeight + stepHeights[i] - 0.5F, toZ(-34F), stepX,
                    baseHeight + stepHeights[i], toZ(-30F), (byte) 15);
        }
        float[] stairRuns = {2F, 1F, 0.7F, 0.5F};
        for (int i = 0; i < stairRuns.length; i++) {
            // Each staircase climbs to 6 in 0.5 rises, 12 steps. With runs of 2, 1, 0.7 and 0.5
            // they are 24, 12, 8.4 and 6 deep before the landing; the returned z is not used.
            drawStairs(toX((float) (-64 - i * 7)), toZ(-40F), 0.5F, stairRuns[i], 6F, (byte) 17);
        }

        fillBox(toX(-120F), baseHeight, toZ(-54F), toX(-112F), baseHeight + 10F, toZ(-46F), (byte) 16);
        fillBox(toX(-120F), baseHeight + 9.5F, toZ(-54F), toX(-112F), baseHeight + 10F, toZ(-46F), (byte) 23);
        // The last three arguments are the tower's center x, its top height and its center z: -116
        // and -50 are the midpoints of the tower box.
        placeJumpStone(toX(-100F), toZ(-50F), toX(-116F), baseHeight + 10F, toZ(-50F));
        fillBox(toX(-120F), baseHeight, toZ(-30F), toX(-112F), baseHeight + 16F, toZ(-22F), (byte) 17);
        fillBox(toX(-120F), baseHeight + 15.5F, toZ(-30F), toX(-112F), baseHeight + 16F, toZ(-22F), (byte) 23);
        // The updraft shares z -26 with the center of the taller tower next to it.
        buildUpdraft(toX(-100F), toZ(-26F), 44F);

        // A sunken basin below the surface, spanned by beams.
        fillBox(toX(-132F), 13F, toZ(-4F), toX(-96F), baseHeight, toZ(10F), (byte) 0);
        // The basin is cleared with block 0 down to height 13, and a half-unit floor of block 2 is
        // laid under it.
        fillBox(toX(-132F), 12.5F, toZ(-4F), toX(-96F), 13F, toZ(10F), (byte) 2);
        for (float beamX : new float[]{-126F, -114F, -102F}) {
            buildRamp(toX(beamX), toZ(-9F), 31F, toX(beamX), toZ(3F), (byte) 17);
        }
        // The path starts at the basin floor height of 13 and ends at baseHeight, forming a way
        // out of the basin.
        buildPath(toX(-112F), toZ(7.5F), 13F, toX(-96F), toZ(7.5F), baseHeight, 4F, (byte) 17, true, 1F);

        // A block 17 shell is filled with block 8 to 19.5, and the rest is cleared to air, leaving
        // the surface half a unit below the town floor inside a half-unit rim.
        fillBox(toX(-78F), 14F, toZ(18F), toX(-58F), baseHeight, toZ(38F), (byte) 17);
        fillBox(toX(-77.5F), 14.5F, toZ(18.5F), toX(-58.5F), 19.5F, toZ(37.5F), (byte) 8);
        fillBox(toX(-77.5F), 19.5F, toZ(18.5F), toX(-58.5F), baseHeight, toZ(37.5F), (byte) 0);
        fillBox(toX(-68.5F), baseHeight, toZ(15F), toX(-67.5F), baseHeight + 3F, toZ(16F), (byte) 6);
        // The board sits on a 3-high post and reaches from z 15 to 22, past the pool's inner edge
        // at 18.5.
        fillBox(toX(-69F), baseHeight + 3F, toZ(15F), toX(-67F), baseHeight + 3.5F, toZ(22F), (byte) 30);

        // This shell rises half a unit above the floor. A one-unit layer of block 21 lies at its
        // bottom, with air above it.
        fillBox(toX(-98F), 18F, toZ(20F), toX(-84F), baseHeight + 0.5F, toZ(34F), (byte) 17);
        fillBox(toX(-97.5F), 18.5F, toZ(20.5F), toX(-84.5F), 19.5F, toZ(33.5F), (byte) 21);
        fillBox(toX(-97.5F), 19.5F, toZ(20.5F), toX(-84.5F), baseHeight + 0.5F, toZ(33.5F), (byte) 0);
        drawSlab(toX(-136F), toZ(18F), toX(-104F), toZ(36F), (byte) 29);

        fillBox(toX(-140F), baseHeight, toZ(42F), toX(-130F), baseHeight + 12F, toZ(54F), (byte) 17);
        fillBox(toX(-140F), baseHeight + 11.5F, toZ(42F), toX(-130F), baseHeight + 12F, toZ(54F), (byte) 5);
        // Use block 5 as the default for this path only.
        byte savedLeafBlock = leafBlock;
        // leafBlock is saved beforehand and restored afterwards so that later builders, such as
        // the plaza trees, use block 23 again.
        leafBlock = 5;
        // The path descends from the 12-high tower top at -130 to the floor at -80.
        buildPath(toX(-130F), toZ(48F), baseHeight + 12F, toX(-80F), toZ(48F), baseHeight, 8F, (byte) 5, true, 1F);
        leafBlock = savedLeafBlock;
        // The target (-135, top, 48) is the center and top of the 12-high tower.
        placeJumpStone(toX(-72F), toZ(48F), toX(-135F), baseHeight + 12F, toZ(48F));

        // Blocks spaced ever further apart.
        float blockX = toX(-30F);
        for (int i = 0; i < 6; i++) {
            fillBox(blockX - 3F, baseHeight, toZ(56F), blockX, baseHeight + 2F, toZ(60F), (byte) 15);
            // Each block is 3 wide and the shift grows from 5 to 9 between blocks, so the gaps are
            // 2, 3, 4, 5 and 6 units; the last shift of 10 is never used.
            blockX -= (float) (5 + i);
        }
    }

    /** East district: yard, pillars, a building, a dome and rows of props. */
    private void drawEastQuarter() {
        drawSlab(toX(Layout.DESTRUCTION_BOUNDS[0]), toZ(Layout.DESTRUCTION_BOUNDS[1]), toX(Layout.DESTRUCTION_BOUNDS[2]),
                toZ(Layout.DESTRUCTION_BOUNDS[3]), (byte) 2);
        // The features here are a 4 by 4 pillar 16 high, a 3 by 3 block 11 pillar 12 high, two
        // 7-high posts joined at the top by a bar from x 80 to 104, and a thin pole 14 high.
        fillBox(toX(52F), baseHeight, toZ(70F), toX(56F), baseHeight + 16F, toZ(74F), (byte) 17);
        fillBox(toX(64F), baseHeight, toZ(70F), toX(67F), baseHeight + 12F, toZ(73F), (byte) 11);
        fillBox(toX(80F), baseHeight, toZ(70F), toX(82F), baseHeight + 7F, toZ(74F), (byte) 15);
        fillBox(toX(102F), baseHeight, toZ(70F), toX(104F), baseHeight + 7F, toZ(74F), (byte) 15);
        fillBox(toX(80F), baseHeight + 7F, toZ(70.5F), toX(104F), baseHeight + 8F, toZ(73.5F), (byte) 15);
        fillBox(toX(118F), baseHeight, toZ(71F), toX(119F), baseHeight + 14F, toZ(72F), (byte) 16);
        BuildingPlacer.placeBuilding(this, toX(64F), toZ(104F), true, 12F, 3.2F, BuildingPlacer.LONGHOUSE_STYLE, baseHeight);
        for (int i = 0; i < 5; i++) {
            // Five spheres rise 0.9 each, alternate x between 130 and 132.5, drift 1.3 in z and
            // shrink from 1.4 to 0.8 in radius.
            fillSphere(toX(130F + i % 2 * 2.5F), baseHeight + 0.8F + i * 0.9F, toZ(96F + i * 1.3F),
                    1.4F - i * 0.15F, (byte) 10);
        }
        // A low dome of radius 13 around (100, 108).
        for (int mappedX = World.cellIndex(toX(86F)); mappedX <= World.cellIndex(toX(114F)); mappedX++) {
            for (int mappedZ = World.cellIndex(toZ(94F)); mappedZ <= World.cellIndex(toZ(122F)); mappedZ++) {
                float ring = distance2D(cellCenter(mappedX), cellCenter(mappedZ), toX(100F), toZ(108F));
                if (ring > 13F) {
                    continue;
                }
                // 169 is 13 squared, so the height reaches zero at the rim. At the center it is 20
                // + 7.15 - 1 = 26.15; at radius 12 it is 20 + 2.75 - 1 = 21.75. Near the rim the
                // height falls below baseHeight, so no cells are filled.
                float dome = baseHeight + (float) Math.sqrt(169F - ring * ring) * 0.55F - 1F;
                for (int y = World.cellIndex(baseHeight); y < World.cellIndex(dome); y++) {
                    // The top cell of each column is block 1 and the cells beneath it are block 2.
                    setBlock(mappedX, y, mappedZ, y == World.cellIndex(dome) - 1 ? (byte) 1 : (byte) 2);
                }
            }
        }
        for (int i = 0; i < 6; i++) {
            // Six barrels are laid out 3 by 2, spaced 1.4 apart, and the index i is passed as the
            // facing value.
            placeObject(ObjectType.BARREL, toX(84F + i % 3 * 1.4F), baseHeight, toZ(128F + i / 3 * 1.4F), i, 1F, 0xFFFFFF);
        }
        for (int i = 0; i < Layout.SOLID_TILE_IDS.length; i++) {
            float[] slot = layout.statuePosition(i);
            // One 3 by 1 block, 3 high, per solid tile id.
            fillBox(slot[0] - 1.5F, baseHeight, slot[1] - 0.5F, slot[0] + 1.5F, baseHeight + 3F, slot[1] + 0.5F, Layout.SOLID_TILE_IDS[i]);
        }
    }

    /**
     * Town square: ringed discs, mounds with paths, trees, a gapped ring wall, corner posts and
     * crates.
     */
    private void drawPlaza() {
        // The plaza centers on the midpoint of FIGHT_BOUNDS, read as {minX, minZ, maxX, maxZ}.
        float centerX = toX((Layout.FIGHT_BOUNDS[0] + Layout.FIGHT_BOUNDS[2]) / 2F);
        float centerZ = toZ((Layout.FIGHT_BOUNDS[1] + Layout.FIGHT_BOUNDS[3]) / 2F);

        // The same nesting as the monument gives a block 23 band from 37.4 to 38, block 15 out to
        // 25, a block 23 band from 24.4 to 25, and a block 14 core.
        fillCylinder(centerX, centerZ, 38F, baseHeight - 0.5F, baseHeight, (byte) 23);
        fillCylinder(centerX, centerZ, 37.4F, baseHeight - 0.5F, baseHeight, (byte) 15);
        fillCylinder(centerX, centerZ, 25F, baseHeight - 0.5F, baseHeight, (byte) 23);
        fillCylinder(centerX, centerZ, 24.4F, baseHeight - 0.5F, baseHeight, (byte) 14);
        // A lower mound of radius 9 rises to baseHeight + 2.5, and a smaller one offset by (1, 1)
        // rises to baseHeight + 5.
        buildMound(centerX, centerZ, 9F, baseHeight + 2.5F, 3F, (byte) 17, (byte) 17, false);
        buildMound(centerX + 1F, centerZ + 1F, 4f, baseHeight + 5F, 3f,
                (byte) 16, (byte) 16, false);

        for (int i = 0; i < 4; i++) {
            // i = 0 to 3 gives +x, -x, +z and -z. Each ramp climbs from radius 17 on the floor to
            // radius 9.2 at the lower mound's top height.
            float dx = i == 0 ? 1F : i == 1 ? -1F : 0F;
            float dz = i == 2 ? 1F : i == 3 ? -1F : 0F;
            buildPath(centerX + dx * 17F, centerZ + dz * 17F, baseHeight, centerX + dx * 9.2F,
                    centerZ + dz * 9.2F, baseHeight + 2.5F, 3F, (byte) 17, true, 1F);
        }
        // This ramp climbs from the lower mound's height to the upper mound's height.
        buildPath(centerX - 4F, centerZ - 5.5F, baseHeight + 2.5F, centerX - 4F, centerZ - 3.2F,
                baseHeight + 5F, 2.5F, (byte) 16, true, 1F);

        // Trees inside the ring wall.
        for (int i = 0; i < 10; i++) {
            // Ten trees 36 degrees apart, offset by 18 degrees (PI/10), at radius 19. For i = 1, 4
            // and 7 the last flag is true.
            double angle = i * Math.PI / 5 + 0.3141592653589793;
            buildTree(centerX + (float) Math.cos(angle) * 19F, centerZ + (float) Math.sin(angle) * 19F,
                    baseHeight, 5.5F, 0.9F, (byte) 16, (byte) 23, i % 3 == 1);
        }

        // Low ring wall with gaps at each 45-degree boundary and one extra gap in every other segment.
        for (int cellX = World.cellIndex(centerX - 32F); cellX <= World.cellIndex(centerX + 32F); cellX++) {
            for (int cellZ = World.cellIndex(centerZ - 32F); cellZ <= World.cellIndex(centerZ + 32F); cellZ++) {
                float radial = distance2D(cellCenter(cellX), cellCenter(cellZ), centerX, centerZ);
                // Only cells whose centers lie between 30.5 and 31.5 from the center form the
                // wall.
                if (radial >= 30.5F && radial <= 31.5F) {
                    double ringAngle = Math.toDegrees(Math.atan2(
                            cellCenter(cellZ) - centerZ, cellCenter(cellX) - centerX));
                    // The angle is rounded to tenths of a degree and wrapped to [0, 360) with
                    // floorMod on the tenths; -90 degrees becomes -900, then 2700, then 270.0.
                    double segment = Math.floorMod(Math.round(ringAngle * 10.0), 3600) / 10.0;
                    double withinSegment = segment % 45.0;
                    // Each 45-degree boundary gets a 12-degree opening: 6 degrees on either side.
                    boolean nearHoleEdge = withinSegment < 6.0 || withinSegment > 39.0;
                    // Even segments (0-45, 90-135 and so on) also open between 19 and 26 degrees
                    // into the segment; 112 degrees lies in segment 2 at 22 and is left open.
                    boolean ruinGap = (int) (segment / 45.0) % 2 == 0 && withinSegment > 19.0 && withinSegment < 26.0;
                    if (!nearHoleEdge && !ruinGap) {
                        // The wall's top cell is block 23 and the cells below are block 15.
                        for (int y = World.cellIndex(baseHeight); y < World.cellIndex(baseHeight + 1.5F); y++) {
                            setBlock(cellX, y, cellZ, y == World.cellIndex(baseHeight + 1.5F) - 1 ? (byte) 23 : (byte) 15);
                        }
                    }
                }
            }
        }

        // Corner posts.
        for (int i = 0; i < 4; i++) {
            double angle = i * Math.PI / 2 + Math.PI / 4;
            // Radius 34 puts the posts between the wall at 31 and the outer ring at 38, on the
            // diagonals.
            float x = centerX + (float) Math.cos(angle) * 34F;
            float z = centerZ + (float) Math.sin(angle) * 34F;
            fillBox(x - 2F, baseHeight, z - 2F, x + 2F, baseHeight + 5F, z + 2F, (byte) 17);
            fillBox(x - 2F, baseHeight + 4.5F, z - 2F, x + 2F, baseHeight + 5F, z + 2F, (byte) 23);
            fillBox(x - 1.5F, baseHeight + 5F, z - 1.5F, x + 1.5F, baseHeight + 6F, z + 1.5F, (byte) 17);
            // A 3 by 3 rim one unit tall sits on the post's cap, and its 2 by 2 center is cleared
            // to air.
            fillBox(x - 1F, baseHeight + 5F, z - 1F, x + 1F, baseHeight + 6F, z + 1F, (byte) 0);
        }

        // Crate and barrel ring between trees and wall.
        for (int i = 0; i < 6; i++) {
            double angle = i * Math.PI / 3;
            // Radius 27.5 falls between the tree ring at 19 and the wall. Even slots hold crates
            // and odd slots barrels, each with a smaller crate beside it turned 0.4 further.
            float x = centerX + (float) Math.cos(angle) * 27.5F;
            float z = centerZ + (float) Math.sin(angle) * 27.5F;
            placeObject(i % 2 == 0 ? ObjectType.CRATE : ObjectType.BARREL, x, baseHeight, z, (float) angle, 1.3F, 0xFFFFFF);
            placeObject(ObjectType.CRATE, x + 1.3F, baseHeight, z + 0.4F, (float) angle + 0.4F, 1.1F, 0xFFFFFF);
        }

        // The target is the upper mound's center (+1, +1) at its height of baseHeight + 5.
        placeJumpStone(centerX + 12F, centerZ + 12F, centerX + 1F, baseHeight + 5F, centerZ + 1F);
        // This pickup is raised to the lower mound's height. The other two stand on the floor at
        // positions mirrored through the center.
        buildPickup(centerX - 7F, baseHeight + 2.5F, centerZ + 6F, true);
        buildPickup(centerX + 22F, baseHeight, centerZ - 8F, false);
        buildPickup(centerX - 22F, baseHeight, centerZ + 8F, false);
    }
}
