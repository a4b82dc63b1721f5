package org.example.hud;

import org.example.terrain.VoxelLighter;
import org.example.terrain.World;

/**
 * A piece of the world that lost its support: its blocks, taken out of the world, falling as one
 * body until it lands and its blocks are set back where it came to rest.
 */
final class FallingStructure {
    /** Cells of the piece where it broke off, and their block ids. */
    final int[] xs, ys, zs;
    final byte[] types;
    /** The indices of the cells drawn (every cell). */
    final int[] cells;
    /** How far the piece has dropped, in world units (0 or below). */
    float yOffset;
    float velocity;
    /** Seconds of shaking left before the piece lets go. */
    float shake;
    private final VoxelLighter lighter;

    FallingStructure(long[] packed, World world, float shake) {
        int n = packed.length;
        xs = new int[n];
        ys = new int[n];
        zs = new int[n];
        types = new byte[n];
        cells = new int[n];
        for (int i = 0; i < n; i++) {
            xs[i] = org.example.terrain.RegionFinder.unpackX(packed[i]);
            ys[i] = org.example.terrain.RegionFinder.unpackY(packed[i]);
            zs[i] = org.example.terrain.RegionFinder.unpackZ(packed[i]);
            types[i] = world.blockAt(xs[i], ys[i], zs[i]);
            cells[i] = i;
        }
        this.shake = shake;
        this.lighter = world.lighter;
    }

    /** Whole cells dropped so far. */
    int dropCells() {
        return (int) Math.floor(yOffset / World.CELL_SIZE + 1e-4f);
    }

    /** The light of cell idx where it is now; full light in a world without a lighter. */
    int lightAt(int idx) {
        return lighter == null ? VoxelLighter.MAX_LEVEL : lighter.getLightLevel(xs[idx], ys[idx] + dropCells(), zs[idx]);
    }
}
