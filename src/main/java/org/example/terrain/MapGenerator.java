/*
 * Builds a world from a preset in passes over a shared set of per-column arrays, all laid out by
 * indexOf. The first pass samples the terrain once per column. The second pass fills ground,
 * liquid and floating islands from those cached samples, reading neighbour heights two cells away
 * for slope, so sampling must finish first. Caves, ores, trees, props and the arena then work on
 * the filled blocks. The static generate runs all of this, then adds cave structures, relocates
 * objects to get the spawn, adds fallback surface markers and finishes the map.
 */
package org.example.terrain;

/**
 * Fills a world from a {@link Preset}: terrain columns, caves, ores, plants, props and
 * the arena, all taken from the one {@link TerrainGenerator} for the preset.
 */
final class MapGenerator extends FeaturePlacer {

    private final Preset preset;
    /**
     * The single terrain sampler; its water level, centre, radius, snow line and size bounds feed
     * every later pass.
     */
    private final TerrainGenerator sampler;
    /** Per-column samples, indexed [x * sizeZ2 + z]. */
    private final float[] surfaceHeight;     // terrain top, -1000 = no land
    /**
     * Liquid surface height per column; columns whose liquid sits above the ground get filled with
     * liquid and are skipped by cave carving.
     */
    private final float[] liquidLevel;
    private final float[] baseHeight;        // floating-island top, same sentinel
    /**
     * Bottom of the floating island per column, used as the island's lowest filled cell.
     */
    private final float[] lowerBound;
    private final float[] density;           // tree density
    /**
     * Surface block id from the sample, which also picks the liquid block written above the
     * ground.
     */
    private final byte[] surfaceBlock;
    private final byte[] flags;
    /** Bit 0 = river, bit 1 = sandy. */
    private static final byte FLAG_BIT_ONE = 1;
    private static final byte FLAG_BIT_TWO = 2;
    /** Cached world dimensions in cells. */
    private final int sizeX2, sizeY2, sizeZ2;

    MapGenerator(World map, Preset preset) {
        super(map);
        this.preset = preset;
        this.sampler = new TerrainGenerator(preset);
        this.sizeX2 = map.sizeX;
        this.sizeY2 = map.sizeY;
        this.sizeZ2 = map.sizeZ;
        // One entry per column, shared by all seven per-column arrays.
        int area = map.sizeX * map.sizeZ;
        surfaceHeight = new float[area];
        liquidLevel = new float[area];
        baseHeight = new float[area];
        lowerBound = new float[area];
        density = new float[area];
        surfaceBlock = new byte[area];
        flags = new byte[area];
    }

    /** Generates the preset's world into the map. */
    static void generate(World map, Preset preset) {
        MapGenerator generator = new MapGenerator(map, preset);
        generator.generate();
        // Cave structures run only after terrain generation is complete, and never for flat or
        // void presets.
        if (preset.preset != WorldPreset2.FLAT && preset.preset != WorldPreset2.VOID) {
            CaveDecorator.placeCaveStructures(generator);
        }
        // The returned spawn is read as {x, z}.
        int[] spawn = ScenePlacer.relocateObjects(map);
        map.spawnX = spawn[0];
        map.spawnZ = spawn[1];
        // Without any surface points, add six on the arena ring.
        if (map.points.isEmpty()) {
            // Points sit 60 degrees apart on the arena ring: i = 0 gives (arenaX + r, arenaZ), and
            // i = 3 gives (arenaX - r, arenaZ).
            for (int i = 0; i < 6; i++) {
                double angle = i * Math.PI / 3;
                generator.addSurfaceMarker(map.arenaX + (float) Math.cos(angle) * map.arenaRadius,
                        map.arenaZ + (float) Math.sin(angle) * map.arenaRadius);
            }
        }
        // Finishing runs last, after the spawn and any fallback markers are set.
        Finalizer.finish(map);
    }

    /**
     * The pass order is required: filling reads the cached samples, cave carving clears filled
     * cells, ores only replace solid ids that filling wrote, and decor and the arena come last.
     */
    @Override
    void generate() {
        // Water level in cells, 0 when there is none.
        chunk.waterLevel = sampler.waterLevel > 0 ? World.cellOf(sampler.waterLevel) : 0;
        if (preset.preset.isFloatingWorld()) {
            chunk.floorLevel = 0;
            chunk.voidDepth = 150;
        }
        if (preset.biome() == WorldPreset2.PresetBiome.DESERT) {
            chunk.minHeight = sampler.minHeight();
        }
        // The trunk and leaf blocks are set before any feature is placed.
        trunkBlock = preset.biome() == WorldPreset2.PresetBiome.ASH ? (byte) 22 : (byte) 17;
        leafBlock = 23;

        forEachColumn(this::sampleColumn);
        forEachColumn(this::fillColumn);
        // The CAVES value both gates this pass and widens the tunnel band in carveCaves.
        if (preset.getValue(WorldPreset2.PresetSetting.CAVES) > 0f) forEachColumn(this::carveCaves);
        placeOres();
        placeDecor();
        placeArena();
    }

    /**
     * Indexing is row-major by x: with sizeZ2 = 64, column (2, 5) maps to 2 * 64 + 5 = 133.
     */
    private int indexOf(int x, int z) {
        return x * sizeZ2 + z;
    }

    /**
     * Samples the column centre once into a fresh Sample and spreads its fields over the arrays;
     * tree density is stored here but read back only by placeDecor.
     */
    private void sampleColumn(int cellX, int cellZ) {
        TerrainGenerator.Sample terrain = sampler.sample(cellCenter(cellX), cellCenter(cellZ),
                new TerrainGenerator.Sample());
        int index = indexOf(cellX, cellZ);
        surfaceHeight[index] = terrain.height;
        liquidLevel[index] = terrain.waterLevel;
        surfaceBlock[index] = terrain.surface;
        baseHeight[index] = terrain.floatTop;
        lowerBound[index] = terrain.floatBase;
        density[index] = terrain.treeDensity;
        // A column that is both river and sandy stores 1 | 2 = 3.
        flags[index] = (byte) ((terrain.inRiver ? FLAG_BIT_ONE : 0) | (terrain.sandy ? FLAG_BIT_TWO : 0));
    }

    /** Cached surface height with edge clamping (slope probes reach past the border). */
    private float heightAt(int cellX, int cellZ) {
        // Clamping repeats the edge column, so heightAt(-2, z) reads column 0.
        float value = surfaceHeight[indexOf(Math.clamp(cellX, 0, sizeX2 - 1), Math.clamp(cellZ, 0, sizeZ2 - 1))];
        // Columns without land count as height 0 for slope purposes.
        return value <= -1000f ? 0f : value;
    }

    private float baseHeightAt(int cellX, int cellZ, float fallback) {
        float value = baseHeight[indexOf(Math.clamp(cellX, 0, sizeX2 - 1), Math.clamp(cellZ, 0, sizeZ2 - 1))];
        // A neighbour without an island reads as six below this island's top: with the top at 40,
        // it reads as 34.
        return value <= -1000f ? fallback - 6f : value;
    }

    /**
     * Rebuilds a Sample from the arrays with every cached field except tree density.
     */
    private TerrainGenerator.Sample readSample(int index, TerrainGenerator.Sample out) {
        out.height = surfaceHeight[index];
        out.waterLevel = liquidLevel[index];
        out.surface = surfaceBlock[index];
        out.floatTop = baseHeight[index];
        out.floatBase = lowerBound[index];
        out.inRiver = (flags[index] & FLAG_BIT_ONE) != 0;
        out.sandy = (flags[index] & FLAG_BIT_TWO) != 0;
        return out;
    }

    /**
     * Writes one column from its cached sample: ground up to the surface, liquid above it up to
     * the water level, a single liquid cell where there is no land, and then any floating island.
     */
    private void fillColumn(int cellX, int cellZ) {
        TerrainGenerator.Sample terrain = readSample(indexOf(cellX, cellZ), new TerrainGenerator.Sample());
        boolean flatLike = preset.preset == WorldPreset2.FLAT || preset.preset == WorldPreset2.VOID;
        // Floating worlds leave the bottom cell open.
        boolean wall = preset.preset.isFloatingWorld();
        if (terrain.height > -1000f) {
            // The top solid cell is one below the cell holding the height, capped at sizeY2 - 2 so
            // at least one cell stays above it.
            int top = Math.clamp(World.cellOf(terrain.height) - 1, 0, sizeY2 - 2);
            // Slope from the larger of the two axis differences.
            float slope = Math.max(
                    Math.abs(heightAt(cellX + 2, cellZ) - heightAt(cellX - 2, cellZ)),
                    Math.abs(heightAt(cellX, cellZ + 2) - heightAt(cellX, cellZ - 2))) / 2f;
            // Example: heights of 10 and 14 two cells either side on x, with a flat z axis, give a
            // slope of |14 - 10| / 2 = 2. The last argument is false here and true in the island
            // pass below.
            byte top_ = sampler.surfaceType(terrain, terrain.height, slope, false);
            // Flat and void worlds use the configured layer depths; void only fills a few
            // layers below them.
            int topLayer = flatLike ? preset.getRounded(WorldPreset2.PresetSetting.TOP_LAYER) : 1;
            int earth = flatLike ? preset.getRounded(WorldPreset2.PresetSetting.EARTH_LAYER) : 3;
            // Void columns start three cells below the configured layers: top 20, topLayer 1 and
            // earth 3 give 20 - 1 - 3 - 3 = 13. Other presets fill from cell 0.
            int bottom = preset.preset == WorldPreset2.VOID ? Math.max(0, top - topLayer - earth - 3) : 0;
            for (int y = bottom; y <= top; y++) {
                int depth = top - y;
                byte block;
                if (y == 0 && !wall) block = 9; // bottom cell
                else if (depth < topLayer) block = top_; // top strata
                else if (flatLike) {
                    // Flat-like worlds pass a fixed depth of 1 for the earth band and 9 below it,
                    // so their layers stay uniform rather than following the true depth.
                    block = depth < topLayer + earth
                            ? sampler.subsurfaceType(top_, 1, (y + 0.5f) * 0.5f, terrain)
                            : sampler.subsurfaceType(top_, 9, (y + 0.5f) * 0.5f, terrain);
                } else block = sampler.subsurfaceType(top_, depth, (y + 0.5f) * 0.5f, terrain);
                chunk.setBlock(cellX, y, cellZ, block);
            }
            // This runs after the fill and overwrites the lowest cells. The bound below top -
            // topLayer keeps it out of the top layer on short columns.
            if (preset.preset == WorldPreset2.VOID) {
                // Two layers of block 3 at the bottom of the column.
                for (int y = bottom; y < bottom + 2 && y < top - topLayer; y++) chunk.setBlock(cellX, y, cellZ, (byte) 3);
            }
            // Liquid is written only where the water level lies above the ground, starting one
            // cell above the top solid cell.
            if (terrain.waterLevel > 0f && terrain.waterLevel > terrain.height) {
                // The last liquid cell is the one below the cell containing the water level,
                // capped at the world top.
                int ceiling = Math.min(sizeY2 - 1, World.cellOf(terrain.waterLevel) - 1);
                for (int y = top + 1; y <= ceiling; y++) {
                    // Block 29 only tops the liquid; the cells below it get block 8.
                    byte fluid = terrain.surface == 29
                            ? (y == ceiling ? (byte) 29 : (byte) 8)
                            : terrain.surface;
                    chunk.setBlock(cellX, y, cellZ, fluid);
                }
            }
        } else if (terrain.waterLevel > 0f) {
            // Where there is no land but there is water, only cell 0 holds liquid.
            chunk.setBlock(cellX, 0, cellZ, terrain.surface == 21 ? (byte) 21 : (byte) 8);
        }
        // The island is filled independently of the ground, so a column can have both. Its cells
        // are written after the ground pass.
        if (terrain.floatTop > -1000f) {
            // The clamps keep the island off cell 0 and keep its base no higher than its top.
            int top = Math.clamp(World.cellOf(terrain.floatTop) - 1, 1, sizeY2 - 2);
            int base = Math.clamp(World.cellOf(terrain.floatBase), 1, top);
            float slope = Math.max(
                    Math.abs(baseHeightAt(cellX + 2, cellZ, terrain.floatTop) - baseHeightAt(cellX - 2, cellZ, terrain.floatTop)),
                    Math.abs(baseHeightAt(cellX, cellZ + 2, terrain.floatTop) - baseHeightAt(cellX, cellZ - 2, terrain.floatTop))) / 2f;
            byte top_ = sampler.surfaceType(terrain, terrain.floatTop, slope, true);
            for (int y = base; y <= top; y++) {
                int depth = top - y;
                // The top cell is checked first, so even a one-cell island gets the surface block.
                // Otherwise the two lowest cells get block 3 and the rest follow depth.
                chunk.setBlock(cellX, y, cellZ, depth == 0 ? top_
                        : y - base < 2 ? (byte) 3 : sampler.subsurfaceType(top_, depth, (y + 0.5f) * 0.5f, terrain));
            }
        }
    }

    /** Two independent noise bands kept near zero carve tunnels. */
    private void carveCaves(int cellX, int cellZ) {
        int index = indexOf(cellX, cellZ);
        // Skips columns without land and columns under liquid, so tunnels never open beneath
        // water.
        if (surfaceHeight[index] <= -1000f || liquidLevel[index] > surfaceHeight[index] + 0.1f) return;
        // With CAVES at 0.5 the band is 0.035 + 0.035 = 0.07. A cell is cleared only when both
        // noise values lie within that band.
        double scale = 0.035 + preset.getValue(WorldPreset2.PresetSetting.CAVES) * 0.07;
        // With the surface at cell 30, y runs from 3 to 25, so cells 0 to 2 and the top five cells
        // stay solid.
        int surface = World.cellOf(surfaceHeight[index]) - 1;
        double worldX = cellCenter(cellX);
        double worldZ = cellCenter(cellZ);
        for (int y = 3; y < surface - 4; y++) { // keep a floor and a roof
            double worldY = cellCenter(y);
            // The y axis is divided by 11 rather than 22, so the noise varies twice as fast
            // vertically. The second field samples at an offset point.
            double first = noiseE.evaluate(worldX / 22.0, worldY / 11.0, worldZ / 22.0);
            double second = noiseF.evaluate(worldX / 22.0 + 31.7, worldY / 11.0, worldZ / 22.0 - 12.4);
            if (Math.abs(first) < scale && Math.abs(second) < scale) {
                chunk.setBlock(cellX, y, cellZ, (byte) 0);
            }
        }
    }

    /** Ore veins under solid ground. */
    private void placeOres() {
        float ores = preset.getValue(WorldPreset2.PresetSetting.ORES);
        if (ores <= 0f) return;
        // The probe count scales with area: a 128 by 128 map with ORES at 1 gives 16384 * 0.0006,
        // truncated to 9.
        int probes = (int) (sizeX2 * sizeZ2 * ores * 0.0006f);
        for (int n = 0; n < probes; n++) {
            // Vein centres stay two cells from each edge and the radius is at most 2, so every
            // touched cell lies inside the map.
            int ox = 2 + random.nextInt(sizeX2 - 4);
            int oz = 2 + random.nextInt(sizeZ2 - 4);
            float surface = surfaceHeight[indexOf(ox, oz)];
            if (surface <= -1000f) continue;
            // The vein centre is at least cell 2 and at most two below the surface cell. The
            // max(1, ...) keeps nextInt valid on low ground, where the centre becomes 2.
            int oy = 2 + random.nextInt(Math.max(1, World.cellOf(surface) - 3));
            int ore = random.nextFloat() < 0.6f ? 10 : 23;
            int radius = 1 + random.nextInt(2);
            for (int dx = -radius; dx <= radius; dx++)
                for (int dy = -radius; dy <= radius; dy++)
                    for (int dz = -radius; dz <= radius; dz++) {
                        // For radius 1 the limit is a squared distance of 2, which admits edge
                        // neighbours but excludes the corners (squared distance 3).
                        if (dx * dx + dy * dy + dz * dz > radius * radius + 1) continue;
                        if (random.nextFloat() < 0.3f) continue; // veins stay irregular
                        int existing = getBlock(ox + dx, oy + dy, oz + dz);
                        // Only these five ids are replaced, so air, carved cells and liquid are
                        // left alone.
                        if (existing == 3 || existing == 14 || existing == 22
                                || existing == 19 || existing == 16) {
                            setBlock(ox + dx, oy + dy, oz + dz, (byte) ore);
                        }
                    }
        }
    }

    /** Biome flora and surface props from the shared feature vocabulary. */
    private void placeDecor() {
        float trees = preset.getValue(WorldPreset2.PresetSetting.TREES);
        float props = preset.getValue(WorldPreset2.PresetSetting.PROPS);
        WorldPreset2.PresetBiome biome = preset.biome();
        // Tree and prop positions are drawn from the square of side 2 * radius around the sampler
        // centre.
        float radius = sampler.radius;
        float minX = sampler.centerX - radius;
        float minZ = sampler.centerZ - radius;

        // TREES only switches trees on; with radius 50 there are 50 * 50 * 4 * 0.06 = 600
        // attempts, which density then thins.
        int treeBudget = trees > 0 ? (int) (radius * radius * 4f * 0.06f) : 0;
        for (int n = 0; n < treeBudget; n++) {
            float px = minX + random.nextFloat() * radius * 2f;
            float pz = minZ + random.nextFloat() * radius * 2f;
            float roll = random.nextFloat();      // draws stay put even when skipped below
            float scale = 0.8f + random.nextFloat() * 0.6f;
            int cx = World.cellOf(px), cz = World.cellOf(pz);
            // Skips the outermost ring of cells.
            if (cx < 1 || cz < 1 || cx >= sizeX2 - 1 || cz >= sizeZ2 - 1) continue;
            // The keep chance is density / 0.06: a density of 0.03 keeps half, and 0.06 or more
            // keeps every attempt.
            if (roll >= density[indexOf(cx, cz)] / 0.06f) continue;

            // Surface worlds keep a clearing around the map centre.
            if (!preset.preset.isFloatingWorld()
                    && distance2D(px, pz, sampler.centerX, sampler.centerZ) < Math.min(22f, radius * 0.4f)) {
                continue;
            }
            int surface = surfaceBlock(px, pz);
            float height = surfaceHeight(px, pz);
            // Rejects points with no land and the liquid surfaces 8, 21 and 29.
            if (height < -100f || surface == 8 || surface == 21 || surface == 29) continue;

            placeTree(biome, surface, px, pz, height, scale);
        }

        // Prop attempts scale with PROPS: radius 50 with PROPS at 1 gives 1400.
        int propBudget = (int) (radius * radius * 4f * 0.14f * props);
        for (int n = 0; n < propBudget; n++) {
            float px = minX + random.nextFloat() * radius * 2f;
            float pz = minZ + random.nextFloat() * radius * 2f;
            // The roll is passed to placeRock, where it picks the prop by band.
            float roll = random.nextFloat();
            float scale = 0.8f + random.nextFloat() * 0.6f;
            int cx = World.cellOf(px), cz = World.cellOf(pz);
            if (cx < 1 || cz < 1 || cx >= sizeX2 - 1 || cz >= sizeZ2 - 1) continue;
            int surface = surfaceBlock(px, pz);
            if (surface == 0 || surface == 8 || surface == 21 || surface == 29) continue;
            placeRock(biome, surface, px, pz, scale, roll);
        }
    }

    private void placeTree(WorldPreset2.PresetBiome biome, int surface,
                           float px, float pz, float height, float scale) {
        switch (biome) {
            // The default arm covers every biome not listed below, even though it is written
            // first.
            default -> {
                if (surface != 1 && surface != 5) return;
                // A conifer is chosen on surface 5, within 14 of the snow line, or by chance: 45%
                // in FOREST and 25% otherwise.
                boolean conifer = surface == 5 || height > sampler.snowLine - 14f
                        || random.nextFloat() < (biome == WorldPreset2.PresetBiome.FOREST ? 0.45f : 0.25f);
                if (conifer) placeFeature(ObjectType.TREE_PINE, px, pz, scale,
                        surface == 5 ? 0xE4F0FF : 0xFFFFFF);
                else placeFeature(ObjectType.TREE_OAK, px, pz, scale, randomLeafColor());
            }
            case DESERT -> {
                // Palms grow only on surface 4 near water: with water at 20, that means heights
                // below 23. Drier surface-4 points get a cactus instead.
                if (surface == 4 && sampler.waterLevel > 0f && height < sampler.waterLevel + 3f) {
                    placeFeature(ObjectType.TREE_PALM, px, pz, scale, 0xFFFFFF);
                } else if (surface == 4) placeFeature(ObjectType.CACTUS, px, pz, scale * 0.9f, 0xFFFFFF);
            }
            case SNOW -> {
                if (surface == 5 || surface == 3) placeFeature(ObjectType.TREE_PINE, px, pz, scale, 0xE4F0FF);
            }
            case ASH -> {
                if (surface == 22 || surface == 19) placeFeature(ObjectType.TREE_DEAD, px, pz, scale, 0x9A8A80);
            }
            case ALFHEIM -> {
                if (surface != 1) return;
                // Alfheim trees are 75% oak, and each takes one of two tints at 60/40.
                placeFeature(random.nextFloat() < 0.75f ? ObjectType.TREE_OAK : ObjectType.TREE_PINE,
                        px, pz, scale, random.nextFloat() < 0.6f ? 0xFFC8E6 : 0xFFF0C8);
            }
        }
    }

    private void placeRock(WorldPreset2.PresetBiome biome, int surface,
                           float px, float pz, float scale, float roll) {
        // Each arm splits the roll into cumulative bands, and rolls past the last band place
        // nothing. The one exception is default surface 1, where every roll places something.
        switch (biome) {
            case SNOW -> {
                if (roll < 0.20f) placeFeature(ObjectType.ROCK_SMALL, px, pz, scale, 0xEEF4FF);
                else if (roll < 0.26f) placeFeature(ObjectType.ROCK, px, pz, scale, 0xEEF4FF);
            }
            case DESERT -> {
                if (roll < 0.30f) placeFeature(ObjectType.ROCK_SMALL, px, pz, scale, 0xFFF0D8);
                else if (roll < 0.36f) placeFeature(ObjectType.ROCK, px, pz, scale, 0xFFE8C8);
                else if (roll < 0.45f && surface == 4) placeFeature(ObjectType.GRASS, px, pz, scale * 0.8f, 0xE8D890);
            }
            case ASH -> {
                if (roll < 0.25f) placeFeature(ObjectType.LAVA_ROCK, px, pz, scale, 0xFFFFFF);
                else if (roll < 0.40f) placeFeature(ObjectType.ROCK_SMALL, px, pz, scale, 0x8A8290);
            }
            default -> {
                if (surface == 1) {
                    if (roll < 0.45f) placeFeature(ObjectType.GRASS, px, pz, scale, 0xFFFFFF);
                    else if (roll < 0.75f) placeFeature(ObjectType.FLOWERS, px, pz, scale, flowerColor(biome));
                    else if (roll < 0.88f) placeFeature(ObjectType.BUSH, px, pz, scale, randomLeafColor());
                    else if (roll < 0.95f) placeFeature(ObjectType.ROCK_SMALL, px, pz, scale, 0xFFFFFF);
                    else placeFeature(ObjectType.ROCK, px, pz, scale, 0xF4F0EA);
                } else if (surface == 3 || surface == 16) {
                    if (roll < 0.30f) placeFeature(ObjectType.ROCK, px, pz, scale, 0xF4F0EA);
                    else if (roll < 0.40f) placeFeature(ObjectType.ROCK_SPIRE, px, pz, scale * 0.8f, 0xECE8E4);
                } else if (surface == 4 && roll < 0.20f) {
                    placeFeature(ObjectType.ROCK_SMALL, px, pz, scale, 0xFFF0D8);
                }
            }
        }
    }

    private int randomLeafColor() {
        // A uniform pick from four tints using one random draw.
        int[] palette = {0xFFFFFF, 0xE8FFD8, 0xFFF4C8, 0xD8F0C8};
        return palette[random.nextInt(palette.length)];
    }

    private int flowerColor(WorldPreset2.PresetBiome biome) {
        // Alfheim picks from four flower tints, and every other biome from five.
        int[] palette = biome == WorldPreset2.PresetBiome.ALFHEIM
                ? new int[] {0xFF8AC8, 0xF4F4FF, 0xC890FF, 0xFFD0E8}
                : new int[] {0xFF5A6E, 0xFFD23C, 0xF4F4FF, 0xB070FF, 0xFF9A3C};
        return palette[random.nextInt(palette.length)];
    }

    /**
     * Places the arena on the first dry land found on rings spreading out from the map
     * centre, falling back to the centre itself.
     */
    private void placeArena() {
        // A bestY of -1 marks that no dry point has been found yet.
        float bestX = sampler.centerX, bestZ = sampler.centerZ, bestY = -1f;
        float search = 0f;
        search:
        while (search < sampler.radius) {
            // The number of points grows with the ring radius: radius 30 gives 24 points, and
            // radius 0 gives a single point at the centre.
            int samples = Math.max(1, (int) (search * 0.8f));
            for (int i = 0; i < samples; i++) {
                double angle = i * Math.PI * 2 / samples;
                float px = sampler.centerX + (float) Math.cos(angle) * search;
                float pz = sampler.centerZ + (float) Math.sin(angle) * search;
                int cx = World.cellOf(px), cz = World.cellOf(pz);
                if (cx < 0 || cz < 0 || cx >= sizeX2 || cz >= sizeZ2) continue;
                int surface = surfaceBlock(px, pz);
                float height = surfaceHeight(px, pz);
                // Writing !(height > -100) also rejects NaN heights along with missing land and
                // the liquid surfaces.
                if (!(height > -100f) || surface == 8 || surface == 21 || surface == 29) continue;
                bestX = px;
                bestZ = pz;
                bestY = height;
                // The first accepted point ends the search. Rings are 3 apart and stop before the
                // sampler radius.
                break search;
            }
            search += 3f;
        }
        // If nothing is found, the arena stays at the centre with its floor at the water level or
        // at 20, whichever is higher.
        if (bestY < 0f) bestY = Math.max(sampler.waterLevel, 20f);
        // The size is 0.45 of the radius within 14 to 60: radius 100 gives 45, and radius 20 gives
        // 14. Floating and void presets override it below.
        float size = Math.clamp(sampler.radius * 0.45f, 14f, 60f);
        if (preset.preset == WorldPreset2.FLOATING) {
            size = Math.clamp(preset.getValue(WorldPreset2.PresetSetting.FLOAT_SIZE) * 0.6f, 10f, 40f);
        }
        if (preset.preset == WorldPreset2.VOID) {
            size = Math.clamp(sampler.radius * 0.80f, 8f, 40f);
        }
        setBounds(bestX, bestZ, size, bestY);
    }
}
