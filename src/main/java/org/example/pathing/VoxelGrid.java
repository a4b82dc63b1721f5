package org.example.pathing;

import org.example.terrain.BlockStorage;
import org.example.terrain.TileTypes;
import org.example.terrain.World;

/**
 * The voxel volume the pathfinding runs against.
 * <p>
 * Two modes, same API:
 * <ul>
 *   <li><b>Backed by a live {@link World}:</b> reads its block data; edits
 *       and edit counters go through the world.</li>
 *   <li><b>Standalone volume:</b> allocated blank; edits are counted per
 *       16x16 xz chunk here.</li>
 * </ul>
 */
public final class VoxelGrid {
    public static final int blockSize = 16;

    static final int FLAG_SOLID   = 1;
    static final int FLAG_LADDER  = 2;
    static final int FLAG_WATER   = 4;
    static final int FLAG_TALL    = 8;

    static final byte[] flagsByType = new byte[256];
    /** Step value for blocks that are solid but not tall; else 0. */
    static final byte[] heightSteps  = new byte [256];
    /** Derived from {@link #flagsByType}: solid, and solid or ladder. */
    static final boolean[] solidTable   = new boolean[256];
    static final boolean[] blockingTable = new boolean[256];

    static {
        // Only ids 0..81 are classified. Every other id keeps flags 0 and reads as non-solid.
        for (int i = 0; i < 82; i++) {
            int flags = 0;
            if (TileTypes.hasColors [i]) flags |= FLAG_SOLID;
            if (i == 21)                         flags |= FLAG_LADDER;
            if (i == 8)                          flags |= FLAG_WATER;
            // Solid blocks with hardness 1 or more are tall; only the other solid blocks get a
            // step value.
            if (TileTypes.hasColors [i] && TileTypes.hardness[i] >= 1f)
                flags |= FLAG_TALL;
            flagsByType[i] = (byte) flags;
            solidTable[i]  = (flags & FLAG_SOLID) != 0;
            // Mask 3 means solid or ladder.
            blockingTable[i] = (flags & 3) != 0;
            // Step value for solid, non-tall blocks: hardness 0.5 gives 2 + 4 = 6, and any
            // hardness below 1 keeps it at 10 or less.
            if ((flags & (FLAG_SOLID | FLAG_TALL)) == FLAG_SOLID)
                heightSteps[i] = (byte) (2 + Math.round(TileTypes.hardness[i] * 8));
        }
    }

    public final int width;
    public final int height;
    public final int depth;
    public final int chunksX;
    public final int chunksZ;
    /** Block ids of the volume (see {@link BlockStorage}). */
    final BlockStorage data;
    /** When true, cells below the volume count as solid. */
    public final boolean solidBelow;

    private final World externalStore;
    /** Per-chunk edit counters (standalone mode only; a live world counts its own). */
    private final int[] chunkEdits;

    private VoxelGrid(World source, BlockStorage data, int width, int height, int depth, boolean solidBelow) {
        this.externalStore = source;
        this.data      = data;
        this.width       = width;
        this.height      = height;
        this.depth       = depth;
        // Truncating division. createEmpty demands whole chunks, and only a standalone volume uses
        // the counters.
        this.chunksX  = width  / blockSize;
        this.chunksZ  = depth  / blockSize;
        this.solidBelow = solidBelow;
        // Null for a live world, whose counters are read through the world instead.
        this.chunkEdits = source == null ? new int[chunksX * chunksZ] : null;
    }

    /** Grid over a live world's block data. */
    public static VoxelGrid fromSource(World source) {
        return new VoxelGrid(source, source.getBlockStorage(),
                source.width, source.height, source.depth,
                !source.settings.isBottomless());
    }

    /** A blank standalone volume. Width and depth must be whole chunks. */
    public static VoxelGrid createEmpty(int width, int height, int depth, boolean solidBelow) {
        if (width % blockSize != 0 || depth % blockSize != 0)
            throw new IllegalArgumentException("size must be a multiple of " + blockSize);
        return new VoxelGrid(null, new BlockStorage(width, height, depth), width, height, depth, solidBelow);
    }

    /** Live world this grid views, or null for a standalone volume. */
    public World getSource() { return externalStore; }

    /** Block ids of one xz column. */
    public void readColumn(int x, int z, byte[] target, int targetOffset) {
        data.copyColumn(x, z, target, targetOffset);
    }

    /** Raw block at in-bounds coordinates, without bounds checks. */
    int readRaw(int x, int y, int z) {
        // No bounds or floor handling; callers must pass in-bounds coordinates.
        return data.getBlock(x, y, z);
    }

    /** True when the given range of the column contains a block of a flagged class. */
    boolean anyFlagIn(int lx, int lz, int bottom,
                              int midY, boolean[] classes) {
        return data.containsAny(lx, lz, bottom, midY, classes);
    }

    public boolean inBounds(int x, int y, int z) {
        return x >= 0 && y >= 0 && z >= 0
                && x < width && y < height && z < depth;
    }

    /** Block at (x, y, z); below-floor cells follow {@link #solidBelow},
     *  out-of-bounds cells are air. */
    public int getBlock(int x, int y, int z) {
        if (y < 0) return solidBelow ? 9 : 0;
        if (!inBounds(x, y, z)) return 0;
        return data.getBlock(x, y, z);
    }

    /** Flags of the block at (x, y, z), with the same edge rules as {@link #getBlock}. */
    int getFlags(int x, int y, int z) {
        // The floor is checked before bounds, so any x/z below y = 0 follows solidBelow. Cells off
        // the sides or above the top are air.
        if (y < 0) return solidBelow ? FLAG_SOLID | FLAG_TALL : 0;
        if (!inBounds(x, y, z)) return 0;
        // The mask keeps the table index in 0..255 even if the id comes back sign-extended from a
        // byte.
        return flagsByType[data.getBlock(x, y, z) & 0xFF];
    }

    public boolean isSolid(int x, int y, int z) {
        return (getFlags(x, y, z) & FLAG_SOLID) != 0;
    }

    /** Set a block; a live world is edited through the world itself. */
    public void setBlock(int x, int y, int z, int id) {
        // Out-of-bounds writes are dropped silently, which clips fillBox at the volume edge.
        if (!inBounds(x, y, z)) return;
        // A live world keeps its own edit counters; nothing is counted here.
        if (externalStore != null) {
            externalStore.setBlock(x, y, z, (byte) id);
            return;
        }
        // Rewriting the same id is a no-op, so the counter ticks only on real changes.
        if (data.getBlock(x, y, z) == id) return;
        data.setBlock(x, y, z, (byte) id);
        // Same chunk order as getChunkEdits: x chunk major, z chunk minor.
        chunkEdits[(x / blockSize) * chunksZ + z / blockSize]++;
    }

    /** Fill an inclusive box with a block id. */
    public void fillBox(int x0, int y0, int z0, int x1, int y1, int z1, int id) {
        // Both corners are inclusive. A box whose lower corner exceeds the upper one on any axis
        // sets nothing.
        for (int x = x0; x <= x1; x++)
            for (int z = z0; z <= z1; z++)
                for (int y = y0; y <= y1; y++)
                    setBlock(x, y, z, id);
    }

    /** Edit counter of one xz chunk - ticks on every block change in it. */
    public int getChunkEdits(int cx, int cz) {
        return externalStore != null
                ? externalStore.getChunkEdits(cx, cz)
                : chunkEdits[cx * chunksZ + cz];
    }

}
