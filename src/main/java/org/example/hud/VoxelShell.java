package org.example.hud;

import java.util.Arrays;
import java.util.HashSet;

import org.example.terrain.RegionFinder;
import org.example.terrain.TileTypes;
import org.example.terrain.World;

/**
 * a structure detached from the tile grid: it carries its own per-voxel
 * positions and type bytes, its surface and bottom voxels, and a lazily
 * computed shade per voxel.
 */
public final class VoxelShell {
    public final int[] xs, ys, zs;
    public final byte[] values;
    /** voxels with at least one face not covered by another voxel of the shell. */
    public final int[] surfaceIndices;
    /** voxels with nothing below. */
    public final int[] bottomIndices;
    /**
     * packed positions of every voxel; all neighbor tests use only these, so world tiles next to
     * the shell never count as cover.
     */
    public final HashSet<Long> keys = new HashSet<>();
    // vertical offset of the shell from the position it was taken from
    public float offsetY;
    public float shadeScale;

    /** center of the voxels, scaled by 0.5. */
    public final float centerX, centerY, centerZ;

    public float damping = 0.3f;

    public boolean visible;

    // per-voxel shade from TileTypes.tileColors, computed on first use
    private int[] shadeCache;

    /** copies the structure out of the world tiles and clears it. */
    public static VoxelShell fromKeys(World world, long[] packedBlocks) {
        int n = packedBlocks.length;
        int[] xs = new int[n], ys = new int[n], zs = new int[n];
        byte[] vals = new byte[n];
        for (int i = 0; i < n; i++) {
            xs[i] = RegionFinder.unpackX(packedBlocks[i]);
            ys[i] = RegionFinder.unpackY(packedBlocks[i]);
            zs[i] = RegionFinder.unpackZ(packedBlocks[i]);
            // the types are read before any tile is cleared, and the shell is built before
            // clearing.
            vals[i] = (byte) world.getBlock(xs[i], ys[i], zs[i]);
        }
        VoxelShell shell = new VoxelShell(xs, ys, zs, vals);
        for (int i = 0; i < n; i++) world.setBlock(xs[i], ys[i], zs[i], (byte) 0);
        return shell;
    }

    public VoxelShell(int[] xs, int[] ys, int[] zs, byte[] values) {
        this.xs = xs;
        this.ys = ys;
        this.zs = zs;
        this.values = values;
        int n = xs.length;
        double sx = 0, sy = 0, sz = 0;
        for (int i = 0; i < n; i++) {
            keys.add(RegionFinder.packPos(xs[i], ys[i], zs[i]));
            sx += xs[i];
            sy += ys[i];
            sz += zs[i];
        }
        // mean position plus half a voxel, then halved; voxels at x 0 and 2 give (1 + 0.5) * 0.5 =
        // 0.75. With no voxels the mean is 0/0, so the center is NaN.
        centerX = ((float) (sx / n) + 0.5f) * 0.5f;
        centerY = ((float) (sy / n) + 0.5f) * 0.5f;
        centerZ = ((float) (sz / n) + 0.5f) * 0.5f;

        int[] surface = new int[n], bottom = new int[n];
        int s = 0, b = 0;
        for (int i = 0; i < n; i++) {
            int x = xs[i], y = ys[i], z = zs[i];
            // a voxel is a bottom voxel when the shell has no voxel directly under it.
            if (!keys.contains(RegionFinder.packPos(x, y - 1, z))) bottom[b++] = i;
            if (!keys.contains(RegionFinder.packPos(x + 1, y, z))
                    || !keys.contains(RegionFinder.packPos(x - 1, y, z))
                    || !keys.contains(RegionFinder.packPos(x, y + 1, z))
                    || !keys.contains(RegionFinder.packPos(x, y - 1, z))
                    || !keys.contains(RegionFinder.packPos(x, y, z + 1))
                    || !keys.contains(RegionFinder.packPos(x, y, z - 1))) surface[s++] = i;
        }
        surfaceIndices = Arrays.copyOf(surface, s);
        bottomIndices = Arrays.copyOf(bottom, b);
    }

    public int size() {
        return xs.length;
    }

    public int getShade(int voxelIndex) {
        // all shades are filled on the first call, so later changes to values are not reflected.
        if (shadeCache == null) {
            shadeCache = new int[xs.length];
            for (int i = 0; i < shadeCache.length; i++) {
                shadeCache[i] = computeShade(i);
            }
        }
        return shadeCache[voxelIndex];
    }

    private static final int[][] NEIGHBOR_OFFSETS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    private int computeShade(int i) {
        int val = values[i] & 0xFF;
        int[] colors = TileTypes.tileColors[val];
        if (colors == null) return 0;
        // only types 1 and 5 choose between their two shades by their surroundings
        if (val != 1 && val != 5) return colors[1];

        int x = xs[i], y = ys[i], z = zs[i];
        int exposedSides = 0, coveredSides = 0;
        for (int[] o : NEIGHBOR_OFFSETS) {
            if (!keys.contains(RegionFinder.packPos(x + o[0], y, z + o[1]))) {
                exposedSides++;
                if (keys.contains(RegionFinder.packPos(x + o[0], y - 1, z + o[1]))) coveredSides++;
            }
        }
        // first shade when at least half of the open sides have a voxel below them
        return exposedSides > 0 && coveredSides * 2 >= exposedSides ? colors[0] : colors[1];
    }

    public boolean contains(float x, float y, float z) {
        int bx = World.blockCoord(x);
        int by = World.blockCoord(y - offsetY);
        int bz = World.blockCoord(z);
        // the point is shifted by offsetY into shell space; negative block heights never match.
        return by >= 0 && keys.contains(RegionFinder.packPos(bx, by, bz));
    }
}
