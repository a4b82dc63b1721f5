/*
 * Adds support blocks beside evenly spaced rows of a world's support material. A parallel pass
 * over the interior x columns records every air cell next to a support cell that has support
 * directly above it and two support cells below it. A sequential pass then fills each recorded
 * cell that is still air, with air below it, using a neighbouring support id. The parallel pass
 * only reads the world and writes its own slot of the column array, so every write happens in the
 * second pass.
 */
package org.example.terrain;

import java.util.Arrays;
import java.util.stream.IntStream;

final class CaveDecorator {

    private static final int STRIDE = 7;

    static void placeCaveStructures(FeaturePlacer p) {

        World w = p.chunk;

        // Indexed by block id, so every id the world returns must be below 82; 19 and 3 always
        // count as support, and 14 counts only in that realm.
        boolean[] support = new boolean[82];
        support[19] = true;
        support[3] = true;
        if (w.realm == WorldPreset.SVARTALFHEIM) support[14] = true;

        // One slot per x; the first and last slots stay null because the parallel range skips
        // them, and the placing loop skips nulls.
        int[][] cols = new int[w.sizeX][];

        // collect candidate positions per x column in parallel, then place them sequentially
        IntStream.range(1, w.sizeX - 1).parallel().forEach(x -> {

            // Holds flat (x, y, z) triples and doubles whenever another triple would not fit.
            int[] col = new int[64];
            int n = 0;

            for (int z = 1; z < w.sizeZ - 1; z++) {
                double wx = FeaturePlacer.cellCenter(x), wz = FeaturePlacer.cellCenter(z);

                int phase = (int) Math.round(p.noiseC.sample(wx / 37.0, wz / 37.0) * 4.0);
                boolean rib = p.noiseD.sample(wx / 6.5, wz / 6.5) > -0.25;
                if (!rib) continue;
                // Rows fall where y + phase is a multiple of 7: phase 0 gives 7, 14, ... and phase
                // 2 gives 5, 12, .... Starting at 3 or higher keeps y - 2 inside the world.
                for (int y = 3 + Math.floorMod(-3 - phase, STRIDE); y < w.sizeY - 3; y += STRIDE) {

                    if (!support[w.blockAt(x, y, z)]) continue;

                    boolean openAbove = support[w.blockAt(x, y + 1, z)];

                    boolean openBelow = support[w.blockAt(x, y - 1, z)] && support[w.blockAt(x, y - 2, z)];
                    if (!openAbove || !openBelow) continue;

                    for (int s = 0; s < 4; s++) {
                        int nx = x + (s == 0 ? 1 : s == 1 ? -1 : 0), nz = z + (s == 2 ? 1 : s == 3 ? -1 : 0);
                        if (w.blockAt(nx, y, nz) != 0 || w.blockAt(nx, y - 1, nz) != 0
                                || w.blockAt(nx, y - 2, nz) != 0 || w.blockAt(nx, y + 1, nz) != 0) continue;
                        if (n + 3 > col.length) col = Arrays.copyOf(col, col.length * 2);
                        col[n++] = nx; col[n++] = y; col[n++] = nz;
                    }
                }
            }
            cols[x] = Arrays.copyOf(col, n);
        });

        for (int[] col : cols) if (col != null)
            for (int i = 0; i < col.length; i += 3) {

                // This check and the next run against the current blocks, because earlier
                // placements in this loop may have filled the cell or the cell below it. A cell
                // recorded from two sources is placed only once, since every id placed here is
                // nonzero.
                if (w.blockAt(col[i], col[i + 1] - 1, col[i + 2]) != 0) continue;

                if (w.blockAt(col[i], col[i + 1], col[i + 2]) != 0) continue;
                w.setBlock(col[i], col[i + 1], col[i + 2], pickSupportBlock(w, col[i], col[i + 1], col[i + 2], support));
            }
    }

    /**
     * Tries +x, -x, +z, -z and returns the first support id it finds, or 3 if there is none. The
     * cell that produced the candidate is one of these neighbours, but an earlier one in this
     * order can win.
     */
    private static byte pickSupportBlock(World w, int x, int y, int z, boolean[] support) {

        for (int s = 0; s < 4; s++) {
            int nx = x + (s == 0 ? 1 : s == 1 ? -1 : 0), nz = z + (s == 2 ? 1 : s == 3 ? -1 : 0);

            if (nx < 0 || nz < 0 || nx >= w.sizeX || nz >= w.sizeZ) continue;
            int neighbor = w.blockAt(nx, y, nz);
            if (support[neighbor]) return (byte) neighbor;
        }

        return 3;
    }

    private CaveDecorator() {}
}
