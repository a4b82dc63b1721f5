package org.example.terrain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.IntStream;

/**
 * Per-voxel skylight and coloured block light for a {@link World}. Light is packed per voxel into sparse
 * 8x8x8 sections and computed by flood fill: skylight spreads sideways from each column's open sky and
 * from deep caverns, and block and prop emitters spread red, green and blue light. Block edits are queued
 * and applied incrementally by {@link #update}.
 */
public final class VoxelLighter {
    /** Light level returned for voxels above the world. */
    public static final int MAX_LEVEL = 15;
    /** Edge length of a light section. */
    private static final int SECTION_SIZE = 8;
    /**
     * These are the bit offsets of red, green and blue in a stored light value. Skylight uses the
     * low four bits.
     */
    public static final int RED_SHIFT = 12;
    public static final int GREEN_SHIFT = 8;
    public static final int BLUE_SHIFT = 4;
    public static final int NO_LIGHT = 0;
    public static final int MAX_SKY_LEVEL = 15;
    /** Depth below a roof from which a cavern receives skylight again. */
    public static final int FALLOFF_THRESHOLD = 12;

    private final World chunk;
    private final BlockStorage storage;
    private final int width, height, depth;
    private final int sectionsX, sectionsY, sectionsZ;
    private final int regionWidth, regionDepth;
    /** Packed light per voxel in sparse 8x8x8 sections, allocated on first non-zero write. */
    private final short[][] sections;

    /**
     * Per column (x * depth + z): the y of the topmost opaque block (-1 if none), the lowest y of the solid
     * layer that block belongs to, and the y of the topmost opaque block below the gap under that layer
     * (-1 if none).
     */
    private final short[] topSkyY, fullDarkY, lightBaseY;

    /** Whether each 16x16 region holds prop or jump stone light, so lookups can skip the map. */
    private final boolean[] regionHasEmitter;
    private final HashMap<Integer, Integer> emitterLight = new HashMap<>();
    /** Light-emitting props with their cell index and colour, dropped once the prop is no longer alive. */
    private final List<Object[]> sources = new ArrayList<>();
    private final IntQueue lightQueue = new IntQueue(), decreaseQueue = new IntQueue();
    private final IntQueue decreaseLevels = new IntQueue(), pendingEdits = new IntQueue();
    private final boolean[] dirtyRegions;
    private boolean dirty;
    private int steps;
    /** Flood-fill steps taken to build the initial light. */
    public long totalSteps;

    /** Light colour (0xRGB) emitted by each block id. */
    private static final int[] OPACITY = new int[128];

    static {
        OPACITY[21] = packNibbles(14, 7, 2);
        OPACITY[28] = packNibbles(12, 5, 1);
        OPACITY[26] = packNibbles(6, 10, 12);
        OPACITY[10] = packNibbles(7, 10, 14);
        OPACITY[36] = packNibbles(14, 7, 2);
        OPACITY[37] = packNibbles(9, 3, 1);
        OPACITY[80] = packNibbles(14, 9, 4);
        OPACITY[81] = packNibbles(4, 12, 11);
        OPACITY[69] = packNibbles(1, 4, 4);
    }

    private static int packNibbles(int r, int g, int b) {
        return (r << 8) | (g << 4) | b;
    }

    /** Emitted red/green/blue for a block id, each 0..15. */
    public static int getOpacity(int id) {
        return id < 0 || id >= OPACITY.length ? NO_LIGHT : OPACITY[id];
    }

    private static final boolean[] OPAQUE = new boolean[256];
    private static final boolean[] NOT_OPAQUE = new boolean[256];
    private static final boolean[] HAS_OPACITY = new boolean[256];

    static {
        for (int id = 0; id < 256; id++) {
            OPAQUE[id] = id < TileTypes.visible.length && TileTypes.visible[id];
            NOT_OPAQUE[id] = !OPAQUE[id];
            HAS_OPACITY[id] = id > 0 && id < OPACITY.length && OPACITY[id] != 0;
        }
    }

    private static final int[] DX = {1, -1, 0, 0, 0, 0}, DY = {0, 0, 1, -1, 0, 0}, DZ = {0, 0, 0, 0, 1, -1};

    VoxelLighter(World chunk) {
        this.chunk = chunk;
        this.storage = chunk.getStorage();
        this.width = chunk.sizeX;
        this.height = chunk.sizeY;
        this.depth = chunk.sizeZ;
        this.sectionsX = width / SECTION_SIZE;
        this.sectionsY = height / SECTION_SIZE;
        this.sectionsZ = depth / SECTION_SIZE;
        this.regionWidth = chunk.regionsX;
        this.regionDepth = chunk.regionsZ;
        this.sections = new short[sectionsX * sectionsY * sectionsZ][];

        this.topSkyY = new short[width * depth];
        this.fullDarkY = new short[width * depth];
        this.lightBaseY = new short[width * depth];
        this.regionHasEmitter = new boolean[regionWidth * regionDepth];
        this.dirtyRegions = new boolean[regionWidth * regionDepth];

        long start = System.nanoTime();
        IntStream.range(0, width).parallel().forEach(x -> {
            // Each x fills only its own columns, so the parallel tasks write disjoint entries.
            for (int z = 0; z < depth; z++) computeColumn(x, z);
        });

        for (Prop prop : chunk.props) {
            int color = emitterColor(prop);
            if (color != NO_LIGHT) {
                // Prop light sits at 60% of the prop's scaled height, clamped into the world.
                int ey = Math.clamp(World.toCell(prop.y + prop.type.height * prop.scale * 0.6f),
                        0, height - 1);
                sources.add(new Object[]{prop, indexOf(World.toCell(prop.x), ey,
                        World.toCell(prop.z)), color});
            }
        }
        for (Object[] source : sources) {
            emitterLight.merge((Integer) source[1], (Integer) source[2], VoxelLighter::mergeLevels);
        }
        // Jump stones light the cell above them when it is clear.
        for (BlockEntity blockEntity : chunk.blockEntities) {
            if (blockEntity.type() == BlockEntity.ObjectType.JUMP_STONE) {
                int x = World.toCell(blockEntity.getX()), y = World.toCell(blockEntity.getY()) + 1,
                        z = World.toCell(blockEntity.getZ());
                if (chunk.isClearAt(x, y, z)) {
                    emitterLight.merge(indexOf(x, y, z), packNibbles(5, 12, 10), VoxelLighter::mergeLevels);
                }
            }
        }
        for (Integer emitter : emitterLight.keySet()) {
            // Emitter keys are indexOf values, so dividing by height gives the column x * depth +
            // z. From that, index / depth is x and index % depth is z, and >> 4 turns each into a
            // 16-wide region.
            int index = emitter / height;
            regionHasEmitter[(index / depth >> 4) * regionDepth + (index % depth >> 4)] = true;
        }

        seedSkylight();
        // Skylight is built before coloured light, and steps is reset between them so each phase
        // is counted separately.
        propagate(true);
        long skySteps = steps;
        long propagationEnd = System.nanoTime();
        int skySections = 0;
        for (short[] section : this.sections) if (section != null) skySections++;
        steps = 0;
        seedEmitters();
        propagate(false);
        int sections = 0;
        for (short[] section : this.sections) if (section != null) sections++;
        boolean log = Boolean.getBoolean("cragnarok.lightLog");
        if (log) System.out.printf("Voxel light for %d built in %d ms (sky %d ms, %d steps, %d sections): "
                        + "%d of %d sections (%.1f MB), %d flood steps%n", chunk.ticks,
                (System.nanoTime() - start) / 1_000_000, (propagationEnd - start) / 1_000_000,
                skySteps, skySections, sections, this.sections.length,
                sections * SECTION_SIZE * SECTION_SIZE * SECTION_SIZE * 2 / 1_048_576.0d, skySteps + steps);
        totalSteps = skySteps + steps;
        steps = 0;
        // Building the initial light marked regions dirty through setPacked. Those flags are
        // dropped so the first update does not rebuild every region.
        java.util.Arrays.fill(dirtyRegions, false);
        dirty = false;
    }

    /** Channel-wise maximum of two packed 0xRGB colours. */
    private static int mergeLevels(int a, int b) {
        // For example, merging 0xE72 and 0x6AC gives 0xEAC.
        return (Math.max(a & 0xF00, b & 0xF00) | Math.max(a & 0xF0, b & 0xF0)
                | Math.max(a & 0xF, b & 0xF));
    }

    /** The coloured light a prop emits, as packed 4-bit levels, or 0 when it emits none. */
    private static int emitterColor(Prop prop) {
        int color = prop.color;
        return switch (prop.type) {
            case LAMP_POST -> packNibbles(9, 11, 12);
            case BRAZIER -> packNibbles(13, 8, 3);
            // Each byte of the prop colour scales from 0-255 to 0-12, with a floor of 3. For
            // example, 0x80FF20 gives red 6, green 12 and blue 3.
            case CRYSTAL -> packNibbles(Math.max(3, ((color >> 16) & 0xFF) * 12 / 255),
                    Math.max(3, ((color >> 8) & 0xFF) * 12 / 255), Math.max(3, (color & 0xFF) * 12 / 255));
            case LAVA_ROCK -> packNibbles(11, 5, 1);
            default -> NO_LIGHT;
        };
    }

    private int sectionIndex(int x, int y, int z) {
        // Sections are laid out [x][z][y], as hasSectionsInColumn assumes.
        return ((x >> 3) * sectionsZ + (z >> 3)) * sectionsY + (y >> 3);
    }

    private int indexOf(int x, int y, int z) {
        return (x * depth + z) * height + y;
    }

    private static int localIndex(int x, int y, int z) {
        // Within a section, x takes bits 6-8, z bits 3-5 and y bits 0-2, giving 512 entries.
        return (((x & (SECTION_SIZE - 1)) << 6)
                | ((z & (SECTION_SIZE - 1)) << 3) | (y & (SECTION_SIZE - 1)));
    }

    /** The packed light of a voxel: red, green and blue in bits 12, 8 and 4, skylight in the low four bits. */
    private int getPacked(int x, int y, int z) {
        short[] section = sections[sectionIndex(x, y, z)];
        return section == null ? NO_LIGHT : section[localIndex(x, y, z)] & 0xFFFF;
    }

    private void setPacked(int x, int y, int z, int packed) {
        int sectionIndex = sectionIndex(x, y, z);
        short[] section = sections[sectionIndex];
        if (section == null) {
            // Writing zero into an absent section does nothing, so unlit space never allocates.
            if (packed == NO_LIGHT) return;
            section = sections[sectionIndex] = new short[512];
        }
        section[localIndex(x, y, z)] = (short) packed;
        // A write on the first or last voxel row of a 16x16 region also marks the adjacent region
        // dirty. This matches the one-voxel border that hasSectionsInColumn checks.
        int region = (x >> 4) * regionDepth + (z >> 4);
        markRegionDirty(region);
        int lx = x & 15, lz = z & 15;
        if (lx == 0 && x > 0) markRegionDirty(region - regionDepth);
        if (lx == 15 && x < width - 1) markRegionDirty(region + regionDepth);
        if (lz == 0 && z > 0) markRegionDirty(region - 1);
        if (lz == 15 && z < depth - 1) markRegionDirty(region + 1);
    }

    private void markRegionDirty(int region) {
        if (!dirtyRegions[region]) {
            dirtyRegions[region] = true;
            dirty = true;
        }
    }

    private int getSkyFalloff(int x, int y, int z) {
        int column = x * depth + z;
        return skyFalloff(y, topSkyY[column], fullDarkY[column], lightBaseY[column]);
    }

    private boolean isOpaqueAt(int x, int y, int z) {
        return TileTypes.visible[storage.getBlock(x, y, z)];
    }

    /** The packed light at a voxel: its colour light plus the stronger of stored and column skylight. */
    public int getLightLevel(int x, int y, int z) {
        if (y >= height) return MAX_LEVEL;            // above the world is open sky
        // Below the world is dark, and beside it counts as open sky. MAX_LEVEL lands in the
        // skylight nibble.
        if (y < 0 || x < 0 || z < 0 || x >= width || z >= depth) return y < 0 ? NO_LIGHT : MAX_LEVEL;

        int dye = getPacked(x, y, z);
        return (dye & 0xFFF0) | Math.max(dye & 0xF, getSkyFalloff(x, y, z));
    }

    /**
     * Skylight a column gives at height y: full above its topmost opaque block, and in a cavern under the
     * roof layer it grows with depth once at least {@link #FALLOFF_THRESHOLD} below the roof's bottom.
     *
     * @param y    the height to evaluate
     * @param top  the y of the column's topmost opaque block
     * @param full the lowest y of the roof layer
     * @param base the y of the topmost opaque block below the roof layer
     * @return the sky light level, 0-15
     */
    public static int skyFalloff(int y, int top, int full, int base) {
        if (y > top) return MAX_SKY_LEVEL;
        if (y < full && y > base && (full - y) >= FALLOFF_THRESHOLD) {
            // With a roof bottom at 40, y = 28 gets 4 + 12 / 3 = 8 and y = 10 gets 4 + 30 / 3 =
            // 14, the cap. y = 29, only 11 below, gets none.
            return Math.min(MAX_SKY_LEVEL - 1, 4 + (full - y) / 3);
        }
        return NO_LIGHT;
    }

    /** Whether any stored section touches the 16x16 region {@code (x, z)} or its one-voxel border. */
    public boolean hasSectionsInColumn(int x, int z) {
        // x and z are region coordinates. Region 2 spans voxels 32-47, which with the border is
        // 31-48, covering sections 3-6.
        int minSx = Math.max(0, (x * 16 - 1) >> 3), maxSx = Math.min(sectionsX - 1, (x * 16 + 16) >> 3);
        int minSz = Math.max(0, (z * 16 - 1) >> 3), maxSz = Math.min(sectionsZ - 1, (z * 16 + 16) >> 3);
        for (int sx = minSx; sx <= maxSx; sx++) {
            for (int sz = minSz; sz <= maxSz; sz++) {
                for (int sy = 0; sy < sectionsY; sy++) {
                    if (sections[(sx * sectionsZ + sz) * sectionsY + sy] != null) return true;
                }
            }
        }
        return false;
    }

    /**
     * Copies the packed light of a {@code sizeX * sizeY * sizeZ} block starting at {@code (x, y, z)}.
     *
     * @param out length {@code sizeX * sizeZ * sizeY}, laid out {@code [x][z][y]}.
     */
    public void fillBlock(int x, int y, int z, int sizeX, int sizeY, int sizeZ, short[] out) {
        for (int dx = 0; dx < sizeX; dx++) {
            for (int dz = 0; dz < sizeZ; dz++) {
                int outIdx = (dx * sizeZ + dz) * sizeY;
                for (int dy = 0; dy < sizeY; dy++) out[outIdx + dy] = (short) getLightLevel(x + dx, y + dy, z + dz);
            }
        }
    }

    /**
     * Writes the roof top, roof bottom and lower-solid heights of voxel column {@code (x, z)} into
     * {@code out[off..off+2]}, or -1 for each outside the world.
     */
    public void fillColumn(int x, int z, short[] out, int off) {
        if (x < 0 || z < 0 || x >= width || z >= depth) {
            out[off] = out[off + 1] = out[off + 2] = -1;
            return;
        }
        int column = x * depth + z;
        out[off] = topSkyY[column];
        out[off + 1] = fullDarkY[column];
        out[off + 2] = lightBaseY[column];
    }

    private void computeColumn(int x, int z) {
        int column = x * depth + z;
        int top = storage.findLastMatch(x, height - 1, z, OPAQUE);
        topSkyY[column] = (short) top;
        if (top < 0) {
            fullDarkY[column] = -1;
            lightBaseY[column] = -1;
            return;
        }
        // The first non-opaque voxel below the top, plus one, is the bottom of the solid layer the
        // top belongs to.
        int base = storage.findLastMatch(x, top - 1, z, NOT_OPAQUE) + 1;
        fullDarkY[column] = (short) base;
        lightBaseY[column] = (short) storage.findLastMatch(x, base - 1, z, OPAQUE);
    }

    private static int packPos(int x, int y, int z) {
        // Positions pack into one int with x from bit 20 up, z in bits 9-19 and y in bits 0-8, so
        // y must stay below 512 and z below 2048. For example, (3, 70, 5) packs to 3145728 + 2560
        // + 70 = 3148358.
        return x << 20 | z << 9 | y;
    }

    private static int unpackX(int packed) {
        // The unsigned shift lets x up to 4095 read back even when it reaches the sign bit.
        return packed >>> 20;
    }

    private static int unpackZ(int packed) {
        return (packed >>> 9) & 0x7FF;
    }

    private static int unpackY(int packed) {
        return packed & 0x1FF;
    }

    /**
     * Queues the voxels from which skylight can spread: open voxels of a column between its own roof and
     * the highest neighbouring roof, and the lit part of deep caverns under a roof.
     */
    private void seedSkylight() {
        for (int x = 0; x < width; x++) {
            for (int z = 0; z < depth; z++) {
                int column = x * depth + z;
                short top = topSkyY[column];
                int maxTop = top;
                if (x > 0) maxTop = Math.max(maxTop, topSkyY[column - depth]);
                if (x < width - 1) maxTop = Math.max(maxTop, topSkyY[column + depth]);
                if (z > 0) maxTop = Math.max(maxTop, topSkyY[column - 1]);
                if (z < depth - 1) maxTop = Math.max(maxTop, topSkyY[column + 1]);
                // Voxels above this column's roof but below a neighbour's roof get full column sky
                // while the neighbour at the same height gets none. These are where skylight
                // starts spreading sideways.
                for (int y = top + 1; y <= Math.min(maxTop, height - 1); y++) {
                    if (needsSkyPropagation(x, y, z)) {
                        lightQueue.push(packPos(x, y, z));
                    }
                }
                short low = fullDarkY[column];
                // These are the cavern voxels from just above the lower solid up to
                // FALLOFF_THRESHOLD below the roof bottom, the range skyFalloff lights.
                for (int y = lightBaseY[column] + 1; y <= low - FALLOFF_THRESHOLD; y++) {
                    if (y >= 0 && needsSkyPropagation(x, y, z)) {
                        lightQueue.push(packPos(x, y, z));
                    }
                }
            }
        }
    }

    private boolean needsSkyPropagation(int x, int y, int z) {
        int falloff = getSkyFalloff(x, y, z);
        // Each step costs at least 2, so a voxel at 1 or less cannot light a neighbour.
        if (falloff <= 1) return false;
        for (int i = 0; i < DX.length; i++) {
            int nx = x + DX[i], ny = y + DY[i], nz = z + DZ[i];
            if (nx >= 0 && ny >= 0 && nz >= 0 && nx < width && ny < height && nz < depth) {
                int neighbour = storage.getBlock(nx, ny, nz);
                // A voxel is seeded only when some open neighbour's column skylight is below
                // falloff - 1, that is, when spreading could still raise it.
                if (!TileTypes.visible[neighbour] && neighbour != 21
                        && getSkyFalloff(nx, ny, nz) < falloff - 1) return true;
            }
        }
        return false;
    }

    /**
     * Queues the coloured light sources: emitting blocks with an open neighbour, found by a parallel scan
     * across x, and the cells of prop and jump stone light.
     */
    private void seedEmitters() {
        int[][] found = new int[width][];
        IntStream.range(0, width).parallel().forEach(x -> {
            IntQueue queue = new IntQueue();
            byte[] column = new byte[height];
            for (int z = 0; z < depth; z++) {
                if (!storage.containsAny(x, z, 0, height, HAS_OPACITY)) continue;
                storage.copyColumn(x, z, column, 0);
                for (int y = 0; y < height; y++) {
                    byte block = column[y];
                    // The column is a byte array, so ids of 128 and up read as negative and are
                    // skipped by block <= 0.
                    if (block <= 0 || block >= OPACITY.length || OPACITY[block] == 0 || !hasOpenNeighbour(x, y, z)) continue;
                    // Block 21 only emits near a block flagged in TileTypes.hasColors.
                    if (block == 21 && !nearLightBlock(x, y, z)) continue;
                    queue.push(packPos(x, y, z));
                }
            }
            // Each x writes only its own slot, and the slots are queued below in x order, so the
            // seed order does not depend on thread scheduling.
            found[x] = queue.toArray();
        });
        for (int[] section : found) {
            for (int pos : section) lightQueue.push(pos);
        }
        // Emitter cells are queued in sorted order unless the block there is opaque.
        java.util.List<Integer> sorted = new java.util.ArrayList<>(emitterLight.keySet());
        // Sorting makes the seed order independent of the hash map's iteration order.
        sorted.sort(Integer::compareTo);
        for (int emitter : sorted) {
            int y = emitter % height, z = (emitter / height) % depth, x = emitter / height / depth;
            if (!isOpaqueAt(x, y, z)) lightQueue.push(packPos(x, y, z));
        }
    }

    private boolean hasOpenNeighbour(int x, int y, int z) {
        for (int i = 0; i < DX.length; i++) {
            int nx = x + DX[i], ny = y + DY[i], nz = z + DZ[i];
            if (nx >= 0 && ny >= 0 && nz >= 0 && nx < width && ny < height && nz < depth) {
                int neighbour = storage.getBlock(nx, ny, nz);
                if (!TileTypes.visible[neighbour] && neighbour != 21) return true;
            }
        }
        return false;
    }

    /**
     * Whether a block flagged in TileTypes.hasColors lies on the 3x3 grid (spacing 3) around {@code (x, z)},
     * from {@code y} up to two blocks above.
     */
    private boolean nearLightBlock(int x, int y, int z) {
        for (int dx = -3; dx <= 3; dx += 3) {
            for (int dz = -3; dz <= 3; dz += 3) {
                int nx = x + dx, nz = z + dz;
                if (nx < 0 || nz < 0 || nx >= width || nz >= depth) continue;
                for (int ny = y; ny <= Math.min(height - 1, y + 2); ny++) {
                    if (TileTypes.hasColors[storage.getBlock(nx, ny, nz)]) return true;
                }
            }
        }
        return false;
    }

    /** The light a block emits, merged with any prop or jump stone light at that cell. */
    private int blockLevel(int x, int y, int z, int block) {
        int opacity = block > 0 && block < OPACITY.length ? OPACITY[block] : NO_LIGHT;
        if (block == 21 && !nearLightBlock(x, y, z)) opacity = NO_LIGHT;
        if (regionHasEmitter[(x >> 4) * regionDepth + (z >> 4)]) {
            Integer emitter = emitterLight.get(indexOf(x, y, z));
            if (emitter != null) opacity = mergeLevels(opacity, emitter);
        }
        return opacity;
    }

    /** A voxel's own emission merged with its stored colour light (none for opaque blocks). */
    private int combinedLevel(int x, int y, int z) {
        int block = storage.getBlock(x, y, z);
        // Shifting the stored value right by 4 drops the skylight nibble and puts the stored red,
        // green and blue into the same 0xRGB form as block emission, so the two can be merged.
        int light = TileTypes.visible[block] ? NO_LIGHT : (getPacked(x, y, z) >> 4) & 0xFFF;
        return mergeLevels(blockLevel(x, y, z, block), light);
    }

    /**
     * Spreads light from the queued voxels. Skylight drops by 2 per step (3 into blocks flagged
     * transparent); coloured light drops by 1 per channel (2 into transparent blocks). Opaque blocks and
     * block 21 take neither.
     */
    private void propagate(boolean sky) {
        while (!lightQueue.isEmpty()) {
            int packed = lightQueue.pop(), x = unpackX(packed), y = unpackY(packed), z = unpackZ(packed);
            steps++;
            if (sky) {
                if (isOpaqueAt(x, y, z)) continue;  // opaque voxels take no skylight
                // This takes the stronger of column and stored skylight, so voxels in full column
                // sky also spread.
                int level = Math.max(getSkyFalloff(x, y, z), getPacked(x, y, z) & 0xF);
                if (level <= 1) continue;
                for (int i = 0; i < 6; i++) {
                    int nx = x + DX[i], ny = y + DY[i], nz = z + DZ[i];
                    if (nx >= 0 && ny >= 0 && nz >= 0 && nx < width && ny < height && nz < depth) {
                        int neighbour = storage.getBlock(nx, ny, nz);
                        if (TileTypes.visible[neighbour] || neighbour == 21) continue;
                        // Skylight loses 2 per step, or 3 into transparent blocks. 15 goes 13, 11
                        // and so on down to 1, which spreads no further.
                        int falloff = level - (TileTypes.transparent[neighbour] ? 3 : 2);
                        // Column skylight is never stored. A neighbour is written only when both
                        // its column value and its stored nibble are below the new level, and
                        // getLightLevel takes the larger of the two.
                        if (falloff > 0 && getSkyFalloff(nx, ny, nz) < falloff
                                && (getPacked(nx, ny, nz) & 0xF) < falloff) {
                            setPacked(nx, ny, nz, getPacked(nx, ny, nz) & 0xFFF0 | falloff);
                            lightQueue.push(packPos(nx, ny, nz));
                        }
                    }
                }
                continue;
            }
            int level = combinedLevel(x, y, z);
            if (level == NO_LIGHT) continue;
            for (int i = 0; i < 6; i++) {
                int nx = x + DX[i], ny = y + DY[i], nz = z + DZ[i];
                if (nx >= 0 && ny >= 0 && nz >= 0 && nx < width && ny < height && nz < depth) {
                    int neighbour = storage.getBlock(nx, ny, nz);
                    if (TileTypes.visible[neighbour] || neighbour == 21) continue;
                    int cost = TileTypes.transparent[neighbour] ? 2 : 1;
                    // Each channel drops on its own and floors at 0. For example, 0xE72 spreading
                    // into open air offers the neighbour 0xD61.
                    int maxRed = Math.max(0, ((level >> 8) & 0xF) - cost);
                    int maxGreen = Math.max(0, ((level >> 4) & 0xF) - cost);
                    int maxBlue = Math.max(0, (level & 0xF) - cost);
                    int neighbourLight = getPacked(nx, ny, nz);
                    int nRed = (neighbourLight >> 12) & 0xF, nGreen = (neighbourLight >> 8) & 0xF,
                            nBlue = (neighbourLight >> 4) & 0xF;
                    if (maxRed > nRed || maxGreen > nGreen || maxBlue > nBlue) {
                        // This is the channel-wise maximum with what the neighbour holds, and it
                        // keeps the neighbour's skylight nibble.
                        setPacked(nx, ny, nz, Math.max(maxRed, nRed) << 12 | Math.max(maxGreen, nGreen) << 8
                                | Math.max(maxBlue, nBlue) << 4 | (neighbourLight & 0xF));
                        lightQueue.push(packPos(nx, ny, nz));
                    }
                }
            }
        }
    }

    /**
     * Clears light in one channel (shift 0 for sky, 12, 8 or 4 for red, green or blue) outward from the
     * queued voxels. Voxels holding light at least as bright as the removed level, or that are lit by their
     * own source, are queued to flood back.
     */
    private void floodChannel(int channel) {
        boolean sky = channel == 0;        // channel 0 is skylight
        while (!decreaseQueue.isEmpty()) {
            int packed = decreaseQueue.pop();
            // decreaseLevels moves in lockstep with decreaseQueue: every push to one is paired
            // with a push to the other.
            int srcLevel = decreaseLevels.pop();
            int x = unpackX(packed), y = unpackY(packed), z = unpackZ(packed);
            steps++;

            for (int i = 0; i < 6; i++) {
                int nx = x + DX[i], ny = y + DY[i], nz = z + DZ[i];
                if (nx < 0 || ny < 0 || nz < 0 || nx >= width || ny >= height || nz >= depth) continue;
                int neighbour = storage.getBlock(nx, ny, nz);
                boolean dim;
                if (sky) {
                    if (TileTypes.visible[neighbour] || neighbour == 21) continue;
                    // For skylight, dim means the neighbour's column gives it skylight, which
                    // clearing the nibble does not remove, so it is queued to spread again.
                    dim = getSkyFalloff(nx, ny, nz) > 0;
                } else {
                    // Here dim means the neighbour emits in this channel itself, so it is always
                    // refilled after clearing. Opaque and block 21 neighbours take no light but
                    // are still queued to re-emit their own.
                    dim = channelOf(blockLevel(nx, ny, nz, neighbour), channel) > 0;
                    if (TileTypes.visible[neighbour] || neighbour == 21) {
                        if (dim) lightQueue.push(packPos(nx, ny, nz));
                        continue;
                    }
                }

                int neighbourLight = getPacked(nx, ny, nz);
                int nChannel = (neighbourLight >> channel) & 0xF;
                // A neighbour dimmer than the removed level was lit along this path, so it is
                // cleared and removal continues through it. A neighbour at least as bright has
                // another source and is queued to spread back.
                if (nChannel != NO_LIGHT && nChannel < srcLevel) {
                    setPacked(nx, ny, nz, neighbourLight & ~(0xF << channel));
                    decreaseQueue.push(packPos(nx, ny, nz));
                    decreaseLevels.push(nChannel);
                    if (dim) lightQueue.push(packPos(nx, ny, nz));
                } else if (nChannel >= srcLevel && nChannel != NO_LIGHT || dim) {
                    lightQueue.push(packPos(nx, ny, nz));
                }
            }
        }
    }

    /** Extracts the red (shift 12), green (shift 8) or blue (shift 4) component of a packed colour. */
    private static int channelOf(int packed, int shift) {
        // Emission colours are 0xRGB with red at bit 8, while stored light keeps red at bit 12, so
        // each component is read 4 bits lower than its stored shift. Shift 12 reads bits 8-11.
        return (packed >> (shift - 4)) & 0xF;
    }

    /**
     * Records a block change at {@code (x, y, z)} for {@link #update} to process later. Changes that cannot
     * affect light are ignored.
     */
    void propagateChange(int x, int y, int z, int oldBlock, int newBlock) {
        boolean alphaChanged = TileTypes.visible[oldBlock] != TileTypes.visible[newBlock] ||
                getOpacity(oldBlock) != getOpacity(newBlock) ||
                TileTypes.transparent[oldBlock] != TileTypes.transparent[newBlock] ||
                (oldBlock == 21) != (newBlock == 21);
        if (!alphaChanged) return;
        pendingEdits.push(packPos(x, y, z));
        // The old id goes in bits 8 and up and the new id in the low 8 bits. update reads the new
        // id back with & 0xFF, so ids must stay below 256.
        pendingEdits.push(oldBlock << 8 | newBlock);
    }

    /**
     * Processes pending block edits within a work budget. Light of props that died is removed first. The
     * regions whose light changed are then passed to the world to rebuild.
     *
     * @return the number of flood-fill steps taken.
     */
    public int update(int budget) {
        steps = 0;
        flushEmitters();
        while (!pendingEdits.isEmpty() && steps < budget) {
            // Entries come in pairs, position then ids, as pushed by propagateChange. The budget
            // is checked only between edits, so one edit can run past it.
            int key = pendingEdits.pop(), change = pendingEdits.pop();
            applyChange(unpackX(key), unpackY(key), unpackZ(key), change >> 8, change & 0xFF);
        }
        if (dirty) {
            dirty = false;
            for (int i = 0; i < dirtyRegions.length; i++) {
                if (dirtyRegions[i]) {
                    dirtyRegions[i] = false;
                    // Region indexes turn back into the voxel coordinates of the region's corner.
                    chunk.markDirty((i / regionDepth) * 16, (i % regionDepth) * 16);
                }
            }
        }
        return steps;
    }

    public int pendingCount() {
        // Each edit takes two queue entries.
        return pendingEdits.size() / 2;
    }

    private void applyChange(int x, int y, int z, int oldBlock, int newBlock) {
        int currentBlock = storage.getBlock(x, y, z);
        boolean opaque = TileTypes.visible[currentBlock];

        int column = x * depth + z;
        short oldTop = topSkyY[column], oldFull = fullDarkY[column], oldBase = lightBaseY[column];
        // Brightness is taken from the column heights before they are recomputed, so it reflects
        // the light the voxel had before the edit.
        int brightness = Math.max(skyFalloff(y, oldTop, oldFull, oldBase), getPacked(x, y, z) & 0xF);
        computeColumn(x, z);
        short newTop = topSkyY[column], newFull = fullDarkY[column], newBase = lightBaseY[column];
        // The whole column is rechecked only when its heights moved. Voxels whose column skylight
        // dropped have their stored sky cleared and removal queued at the old level. Voxels that
        // gained are queued to spread.
        if (newTop != oldTop || newFull != oldFull || newBase != oldBase) {
            // The scan starts at the lowest y that either the old or new heights could light. That
            // is one above the smaller of the lower bases and the lower roof bottom minus
            // FALLOFF_THRESHOLD, and never below 0.
            for (int yy = Math.max(0, Math.min(Math.min(oldBase, newBase), Math.min(oldFull, newFull) - FALLOFF_THRESHOLD) + 1); yy < height; yy++) {
                int oldLevel = skyFalloff(yy, oldTop, oldFull, oldBase);
                int newLevel = skyFalloff(yy, newTop, newFull, newBase);
                if (oldLevel != newLevel && !isOpaqueAt(x, yy, z)) {
                    if (newLevel < oldLevel) {
                        setPacked(x, yy, z, getPacked(x, yy, z) & 0xFFF0);
                        decreaseQueue.push(packPos(x, yy, z));
                        decreaseLevels.push(oldLevel);
                    } else {
                        lightQueue.push(packPos(x, yy, z));
                    }
                }
            }
        }

        if (opaque) {
            if (brightness > 0) {
                setPacked(x, y, z, getPacked(x, y, z) & 0xFFF0);
                decreaseQueue.push(packPos(x, y, z));
                decreaseLevels.push(brightness);
            }
        } else {
            // A voxel that opened up is filled from its neighbours, so they are queued to spread
            // into it.
            markNeighbours(x, y, z);
        }
        // Removal runs before refill. floodChannel leaves the voxels that still hold light on
        // lightQueue, and propagate(true) then spreads from them into the cleared area.
        floodChannel(0);
        propagate(true);

        // Clear each colour channel the old block emitted, or all lit channels when the voxel now blocks
        // light, before flooding back in.
        int oldEmission = getOpacity(oldBlock), dyePacked = getPacked(x, y, z);
        // All three colour channels are cleared first and then refilled by the single
        // propagate(false) below, so the refill spreads from every surviving source at once.
        for (int shift : new int[]{12, 8, 4}) {
            int brightness2 = Math.max((dyePacked >> shift) & 0xF, channelOf(oldEmission, shift));
            // A channel is cleared when the voxel now blocks light (opaque or block 21) or when
            // the old block emitted in it. Otherwise light passing through stays.
            if (brightness2 != 0 && (opaque || currentBlock == 21 || channelOf(oldEmission, shift) > 0)) {
                setPacked(x, y, z, getPacked(x, y, z) & ~(0xF << shift));
                decreaseQueue.push(packPos(x, y, z));
                decreaseLevels.push(brightness2);
                floodChannel(shift);
            }
        }

        // Queue the voxel if it emits now, and its neighbours if it lets light through.
        if (blockLevel(x, y, z, currentBlock) != NO_LIGHT) lightQueue.push(packPos(x, y, z));
        if (!opaque && currentBlock != 21) markNeighbours(x, y, z);
        propagate(false);
    }

    private void markNeighbours(int x, int y, int z) {
        for (int i = 0; i < 6; i++) {
            int nx = x + DX[i], ny = y + DY[i], nz = z + DZ[i];
            if (nx >= 0 && ny >= 0 && nz >= 0 && nx < width && ny < height && nz < depth) {
                lightQueue.push(packPos(nx, ny, nz));
            }
        }
    }

    private int tickCounter;

    /** Every 12th call, removes the light of props that are no longer alive. */
    private void flushEmitters() {
        // The counter advances only while there are sources, since the || skips the increment on
        // an empty list.
        if (sources.isEmpty() || ++tickCounter % 12 != 0) return;
        // The loop walks backwards so remove(i) does not shift entries not yet visited.
        for (int i = sources.size() - 1; i >= 0; i--) {
            Object[] source = sources.get(i);
            if (!((Prop) source[0]).alive) {
                sources.remove(i);
                int cell = (Integer) source[1];
                int y = cell % height, z = (cell / height) % depth, x = cell / height / depth;
                // Another source may still sit on the same cell (the light is merged per cell).
                int stillLit = 0;
                for (Object[] other : sources) {
                    if ((Integer) other[1] == cell) stillLit = mergeLevels(stillLit, (Integer) other[2]);
                }
                // Other sources on the same cell keep their merged colour in the map, so the cell
                // can flood back from it below.
                if (stillLit == 0) emitterLight.remove(cell); else emitterLight.put(cell, stillLit);
                int removedLevel = (Integer) source[2];
                int dye0 = getPacked(x, y, z);
                for (int shift : new int[]{12, 8, 4}) {
                    int brightness = Math.max((dye0 >> shift) & 0xF, channelOf(removedLevel, shift));
                    if (brightness != 0) {
                        setPacked(x, y, z, getPacked(x, y, z) & ~(0xF << shift));
                        decreaseQueue.push(packPos(x, y, z));
                        decreaseLevels.push(brightness);
                        floodChannel(shift);
                    }
                }
                // The cell is requeued after clearing so whatever still emits there, a block or a
                // remaining source, spreads back.
                lightQueue.push(packPos(x, y, z));
                propagate(false);
            }
        }
    }

    /** A growable int FIFO. */
    static final class IntQueue {
        private int[] buffer = new int[1024];
        private int head, tail;

        void push(int value) {
            if (tail == buffer.length) {
                // When full, the unread part moves to the front if more than half the buffer is
                // already consumed. Otherwise the buffer doubles.
                if (head > buffer.length / 2) {
                    System.arraycopy(buffer, head, buffer, 0, tail - head);
                    tail -= head; head = 0;
                } else buffer = java.util.Arrays.copyOf(buffer, buffer.length * 2);
            }
            buffer[tail++] = value;
        }

        int pop() {
            // Callers test isEmpty before popping.
            int value = buffer[head++];
            if (head == tail) {
                head = tail = 0;         // reuse the buffer from the start once drained
            }
            return value;
        }

        boolean isEmpty() {
            return head == tail;
        }

        int size() {
            return tail - head;
        }

        int[] toArray() {
            return java.util.Arrays.copyOfRange(buffer, head, tail);
        }
    }

    // Whether a block gives light of its own (lava, embers...), as the developer voxel test tints them
    public static boolean emitsLight(int block) {
        return block > 0 && block < OPACITY.length && OPACITY[block] != NO_LIGHT;
    }
}
