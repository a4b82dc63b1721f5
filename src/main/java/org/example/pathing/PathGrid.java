package org.example.pathing;

import java.util.Arrays;

import org.example.terrain.World;

/**
 * Voxel navigation grid used for pathfinding, fixed to the 0.5u walkability scale.
 *
 * <p>Cells are 4x4x4 terrain voxels.
 */
public final class PathGrid {

    /** One navigation cell spans BLOCK_SIZE terrain voxels per axis. */
    public static final int BLOCK_SIZE = 4;

    /** Terrain voxels per world unit. */
    public static final float VOXELS_PER_UNIT = 2.0F;

    /** Added to the cost of entering a boundary cell. */
    public static final int BOUNDARY_PENALTY = 6;

    // Costs are BLOCK_SIZE-voxel cells at 0.5u scale: ortho = 10, diagonal = 14.
    static final int QUEUE_LENGTH = 64;
    /**
     * Buckets are chosen by cost & QUEUE_MASK, so QUEUE_LENGTH must stay a power of two and exceed
     * the largest single step, 17 + BOUNDARY_PENALTY = 23. Queued costs then span fewer than 64
     * values, and no bucket holds two different costs.
     */
    static final int QUEUE_MASK = QUEUE_LENGTH - 1;

    static final int NEIGHBOR_COUNT = 26;

    private final VoxelGrid terrain;

    public final int gridWidth;   // cells per axis (excluding the 1-cell pad ring)
    public final int gridHeight;
    public final int gridDepth;

    /** World-voxel coordinate of cell x = 0. Always a multiple of 16. */
    public final int originX;
    public final int originY;
    public final int originZ;

    private final int paddedWidth;
    private final int paddedHeight;
    private final int paddedDepth;

    // Per-cell state: 0 open, 1 blocked, 2 open next to a blocked cell.
    // The padded ring stays blocked.
    private final byte[] cellState;
    /**
     * These are flat index deltas into the padded arrays. The pad ring keeps index + offset in
     * range for every interior cell.
     */
    private final int[] neighborOffset = new int[NEIGHBOR_COUNT];
    private final int[] neighborCost   = new int[NEIGHBOR_COUNT];
    private final int[] neighborDx = new int[NEIGHBOR_COUNT];
    private final int[] neighborDy = new int[NEIGHBOR_COUNT];
    private final int[] neighborDz = new int[NEIGHBOR_COUNT];

    // 16-voxel chunk edit heights, dirtied per 16x16 column.
    private final int coarseOriginX, coarseOriginZ, coarseWidth, coarseDepth;
    private final int[] coarseHeights;
    private final boolean[] coarseDirty;
    private int dirtyCount;
    private int scanCursor;

    private int[] costField;
    private int[] scratchCost;
    private int[] queueNext;
    private int[] queuePrev;
    private byte[] dirField;
    private byte[] dirScratch;

    private final int[] bucketHeads = new int[QUEUE_LENGTH];
    private int queueSize;
    private int bucketCursor;
    private boolean dirty;

    // Source tracking for incremental change detection.
    private final float[] sourcePoints     = new float[24];
    private final float[] lastSourcePoints = new float[24];
    private int sourceCount;
    private int lastSourceCount = -1;
    private int version;
    private int lastVersion = -1;

    // Public progress state, sampled by frame budgets while decomposing.
    public boolean hasField;
    public float progress;        // readiness estimate [0, 1]
    public float threshold = 1f;  // no rebuild is requested before progress reaches this
    public int iterations;        // queue pops in the last decomposition
    public long elapsedNanos;     // time spent on the last full decomposition
    public long lastStepNanos;    // time spent on the last incremental update
    private int stepCount;
    private long totalNanos;

    /**
     * Bounds are in world units, with one voxel per 0.5 units. Example: X from 3.2 to 20.1 gives
     * voxels 6..41, aligned to 0..48, so gridWidth is 12 cells and coarseWidth is 3 chunks, unless
     * the terrain is narrower.
     */
    public PathGrid(VoxelGrid terrain, float minWorldX, float minWorldZ,
                    float maxWorldX, float maxWorldZ, float minWorldY, float maxWorldY) {
        this.terrain = terrain;

        int minVoxelX = (int)Math.floor(minWorldX / 0.5F);
        int minVoxelZ = (int)Math.floor(minWorldZ / 0.5F);
        int maxVoxelX = (int)Math.ceil(maxWorldX / 0.5F);
        int maxVoxelZ = (int)Math.ceil(maxWorldZ / 0.5F);

        // Align to 16-voxel chunk edges.
        int alignedMinX = Math.max(0,            (minVoxelX / 16) * 16);
        int alignedMinZ = Math.max(0,            (minVoxelZ / 16) * 16);
        int alignedMaxX = Math.min(terrain.width, ((maxVoxelX + 15) / 16) * 16);
        int alignedMaxZ = Math.min(terrain.depth, ((maxVoxelZ + 15) / 16) * 16);

        originX = alignedMinX;
        originZ = alignedMinZ;
        // Allow cells below zero when the terrain has no solid floor.
        int minVoxelY = (int)Math.floor(minWorldY / 0.5F);
        // Without a solid floor, cells may start up to 8 voxels below zero.
        int searchFloor = terrain.solidBelow ? 0 : -8;
        originY = Math.max(searchFloor, Math.floorDiv(minVoxelY, BLOCK_SIZE) * BLOCK_SIZE);

        gridWidth = Math.max(1, (alignedMaxX - alignedMinX) / BLOCK_SIZE);
        gridDepth = Math.max(1, (alignedMaxZ - alignedMinZ) / BLOCK_SIZE);
        int maxVoxelY = (int)Math.ceil(maxWorldY / 0.5F);
        // There are at least two cell layers, even for a flat height range.
        gridHeight = Math.max(2, (maxVoxelY - originY + BLOCK_SIZE - 1) / BLOCK_SIZE);

        paddedWidth  = gridWidth + 2;
        paddedHeight = gridHeight + 2;
        paddedDepth  = gridDepth + 2;

        cellState = new byte[paddedWidth * paddedHeight * paddedDepth];

        // Neighbor offsets and costs: 10 orthogonal, 14 edge diagonal, 17 corner diagonal.
        int i = 0;
        for (int dz = -1; dz <= 1; dz++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dx = -1; dx <= 1; dx++) {
                    if (dx == 0 && dy == 0 && dz == 0) continue;
                    int axesMoved = Math.abs(dx) + Math.abs(dy) + Math.abs(dz);
                    neighborDx[i] = dx;
                    neighborDy[i] = dy;
                    neighborDz[i] = dz;
                    neighborOffset[i] = dx + dy * paddedWidth + dz * paddedWidth * paddedHeight;
                    // 10, 14 and 17 approximate 10, 10*sqrt(2) and 10*sqrt(3), which keeps every
                    // cost an integer for the bucket queue.
                    neighborCost[i] = axesMoved == 1
                            ? 10
                            : (axesMoved == 2 ? 14 : 17);
                    i++;
                }
            }
        }

        // These are chunk coordinates; one 16-voxel chunk covers 4x4 cells in XZ.
        coarseOriginX = alignedMinX / 16;
        coarseOriginZ = alignedMinZ / 16;
        coarseWidth   = Math.max(1, (alignedMaxX - alignedMinX) / 16);
        coarseDepth   = Math.max(1, (alignedMaxZ - alignedMinZ) / 16);
        coarseHeights = new int[coarseWidth * coarseDepth];
        coarseDirty   = new boolean[coarseWidth * coarseDepth];

        int total = paddedWidth * paddedHeight * paddedDepth;
        costField    = new int[total];
        scratchCost  = new int[total];
        queueNext    = new int[total];
        queuePrev    = new int[total];
        dirField     = new byte[total];
        dirScratch   = new byte[total];

        Arrays.fill(costField, Integer.MAX_VALUE);
        // Pad ring stays blocked forever.
        Arrays.fill(cellState, (byte) 1);

        // Snapshot the edit values so refreshHeights flags only later changes.
        for (int cIdx = 0; cIdx < coarseWidth * coarseDepth; cIdx++) {
            int cx = coarseOriginX + cIdx % coarseWidth;
            int cz = coarseOriginZ + cIdx / coarseWidth;
            coarseHeights[cIdx] = terrain.getChunkEdits(cx, cz);
        }

        // This fills every interior cell and raises version to 1.
        fillRegion(0, 0, gridWidth - 1, gridDepth - 1);
    }

    /**
     * Builds a navigation grid around the player within the given radius,
     * clamped to the level bounds.
     */
    public static PathGrid create(Level level, World player, float pathRadius) {
        // The range is the player's radius plus the path radius on each side, clamped to the
        // level's extent.
        float minX = Math.max(player.arenaX - player.arenaRadius - pathRadius, level.originX * 1f);
        float minZ = Math.max(player.arenaZ - player.arenaRadius - pathRadius, level.originZ * 1f);
        float maxX = Math.min(player.arenaX + player.arenaRadius + pathRadius, (level.originX + level.regionW) * 1f);
        float maxZ = Math.min(player.arenaZ + player.arenaRadius + pathRadius, (level.originZ + level.regionH) * 1f);

        // Height range from the level's non-negative floor entries.
        int minLevel = Integer.MAX_VALUE;
        int maxLevel = Integer.MIN_VALUE;
        for (int i = 0; i < level.floorCount(); i++) {
            int levelY = level.floorAt(i);
            // Negative entries are skipped. When none remain, the player's own floor is used for
            // both ends.
            if (levelY < 0) continue;
            minLevel = Math.min(minLevel, levelY);
            maxLevel = Math.max(maxLevel, levelY);
        }
        if (minLevel > maxLevel) {
            minLevel = World.toVoxel(player.arenaFloor);
            maxLevel = minLevel;
        }
        // The range is clamped to 12 below and 20 above the player, then padded by 4 below and 10
        // above.
        float minFloorY = Math.max(Level.floorHeight(minLevel), player.arenaFloor - 12f);
        float maxFloorY = Math.min(Level.floorHeight(maxLevel),  player.arenaFloor + 20f);
        float minY = minFloorY - 4f;
        float maxY = maxFloorY + 10f;

        return new PathGrid(level.terrain, minX, minZ, maxX, maxZ, minY, maxY);
    }

    public static PathGrid build(Level level, World player, float pathRadius) {
        return create(level, player, pathRadius);
    }

    public int cellCount() {
        return paddedWidth * paddedHeight * paddedDepth;
    }

    /** Content hash of the cell state grid. */
    public long contentHash() {
        return Arrays.hashCode(cellState);
    }

    // Neighbor storage

    private int cellIndex(int gridX, int gridY, int gridZ) {
        // X varies fastest, then Y, then Z. The +1 skips the pad ring, so a grid coordinate of -1
        // addresses the pad.
        return ((gridZ + 1) * paddedHeight + (gridY + 1)) * paddedWidth + (gridX + 1);
    }

    // Cell state

    /**
     * Re-samples the given cell rectangle over all heights, then reclassifies
     * the open cells in and around it as free or boundary.
     */
    private void fillRegion(int minX, int minZ, int maxX, int maxZ) {
        long start = System.nanoTime();
        for (int cz = minZ; cz <= maxZ; cz++) {
            for (int cx = minX; cx <= maxX; cx++) {
                for (int cy = 0; cy < gridHeight; cy++) {
                    cellState[cellIndex(cx, cy, cz)] = (byte)
                            (hasGeometry(cx, cy, cz) ? 1 : 0);
                }
            }
        }

        // Boundary pass: open cells next to a blocked cell.
        for (int cz = Math.max(0, minZ - 1); cz <= Math.min(gridDepth - 1, maxZ + 1); cz++) {
            for (int cx = Math.max(0, minX - 1); cx <= Math.min(gridWidth - 1, maxX + 1); cx++) {
                for (int cy = 0; cy < gridHeight; cy++) {
                    int index = cellIndex(cx, cy, cz);
                    if (cellState[index] == 1) continue;
                    boolean nearBlocked = false;
                    for (int i = 0; i < NEIGHBOR_COUNT && !nearBlocked; i++) {
                        nearBlocked = cellState[index + neighborOffset[i]] == 1;
                    }
                    cellState[index] = (byte) (nearBlocked ? 2 : 0);
                }
            }
        }
        // A new version makes needsRebuild request a fresh field.
        version++;
        lastStepNanos = System.nanoTime() - start;
    }

    /** True when any voxel of the cell's BLOCK_SIZE^3 block is occupied. */
    private boolean hasGeometry(int cx, int cy, int cz) {
        int baseX = originX + cx * BLOCK_SIZE;
        int baseY = originY + cy * BLOCK_SIZE;
        int baseZ = originZ + cz * BLOCK_SIZE;
        // Any one of the 64 voxels with flag bit 0 set blocks the whole cell.
        for (int localX = 0; localX < BLOCK_SIZE; localX++) {
            for (int localZ = 0; localZ < BLOCK_SIZE; localZ++) {
                for (int localY = 0; localY < BLOCK_SIZE; localY++) {
                    if ((terrain.getFlags(baseX + localX, baseY + localY, baseZ + localZ)
                            & 1) != 0) return true;
                }
            }
        }
        return false;
    }

    /** Marks chunks whose edit height changed as dirty. O(chunks). */
    public int refreshHeights() {
        int changed = 0;
        for (int cIdx = 0; cIdx < coarseWidth * coarseDepth; cIdx++) {
            int cx = coarseOriginX + cIdx % coarseWidth;
            int cz = coarseOriginZ + cIdx / coarseWidth;
            int height = terrain.getChunkEdits(cx, cz);
            if (height == coarseHeights[cIdx]) continue;
            coarseHeights[cIdx] = height;
            // dirtyCount counts each chunk once, however often it changes before being processed.
            // The return value counts only the changes found in this call.
            if (!coarseDirty[cIdx]) {
                coarseDirty[cIdx] = true;
                dirtyCount++;
            }
            changed++;
        }
        return changed;
    }

    public boolean hasPendingWork() {
        return dirtyCount > 0;
    }

    /**
     * Re-samples the cells of the next dirty chunk. Returns false when no
     * chunk is dirty.
     */
    public boolean updateNextRegion() {
        if (dirtyCount == 0) return false;

        int chunkCount = coarseWidth * coarseDepth;
        // The scan is round-robin from scanCursor, so repeatedly edited chunks cannot starve later
        // ones. scanCursor may equal chunkCount; the modulo wraps it.
        for (int step = 0; step < chunkCount; step++) {
            int cIdx = (scanCursor + step) % chunkCount;
            if (!coarseDirty[cIdx]) continue;
            scanCursor = cIdx + 1;
            coarseDirty[cIdx] = false;
            dirtyCount--;

            int regionCells = 4; // cells per chunk side
            int cellX = (cIdx % coarseWidth) * regionCells;
            int cellZ = (cIdx / coarseWidth) * regionCells;
            // The region is clamped where the grid ends partway through a chunk. Every height
            // layer is re-sampled.
            fillRegion(cellX, cellZ,
                    Math.min(gridWidth - 1, cellX + regionCells - 1),
                    Math.min(gridDepth - 1, cellZ + regionCells - 1));
            return true;
        }
        return false;
    }

    /** Drains all dirty regions immediately. */
    public int refreshAll() {
        int changed = refreshHeights();
        while (updateNextRegion()) {}
        return changed;
    }

    // Decomposition

    public void setSources(float[] positions, int count) {
        // At most 8 sources fit the 24-float buffers, and extra positions are dropped. positions
        // must hold at least sourceCount * 3 floats.
        sourceCount = Math.min(count, 8);
        System.arraycopy(positions, 0, sourcePoints, 0, sourceCount * 3);
    }

    public void setTargets(float[] positions, int count) {
        setSources(positions, count);
    }

    public void setSource(float x, float y, float z) {
        sourcePoints[0] = x;
        sourcePoints[1] = y;
        sourcePoints[2] = z;
        sourceCount = 1;
    }

    public boolean isDirty() {
        return dirty;
    }

    /**
     * True when the current sources (or terrain version) no longer match the
     * last published field.
     */
    public boolean needsRebuild() {
        // The order matters. A decomposition in progress is never restarted, and a grid without a
        // field always rebuilds. Otherwise nothing is requested until progress reaches threshold.
        if (dirty) return false;
        if (!hasField) return true;
        if (progress < threshold) return false;
        if (sourceCount != lastSourceCount || lastVersion != version) return true;
        for (int i = 0, len = sourceCount * 3; i < len; i += 3) {
            float dx = sourcePoints[i]     - lastSourcePoints[i];
            float dy = sourcePoints[i + 1] - lastSourcePoints[i + 1];
            float dz = sourcePoints[i + 2] - lastSourcePoints[i + 2];
            // A source moving more than 1.5 world units triggers a rebuild; squared distances are
            // compared against 2.25.
            if (dx*dx + dy*dy + dz*dz > 1.5f * 1.5f) return true;
        }
        return false;
    }

    /**
     * Flat cell index under a world position, or -1 outside the grid's XZ range.
     * Heights outside the grid clamp to the top or bottom cell layer.
     */
    public int indexAt(float worldX, float worldY, float worldZ) {
        // Example: worldX 10.3 with originX 16 gives voxel 20.6, and (20.6 - 16) / 4 = 1.15, which
        // is cell 1. floor sends positions just left of the origin to -1 rather than 0.
        int cx = (int)Math.floor(((worldX / 0.5F) - originX) / BLOCK_SIZE);
        int cz = (int)Math.floor(((worldZ / 0.5F) - originZ) / BLOCK_SIZE);
        if (cx < 0 || cz < 0 || cx >= gridWidth || cz >= gridDepth) return -1;
        // Y is clamped to the grid rather than rejected.
        int cy = (int)Math.floor(((worldY / 0.5F) - originY) / BLOCK_SIZE);
        return cellIndex(cx, Math.max(0, Math.min(gridHeight - 1, cy)), cz);
    }

    /** Clears the scratch field, queue, and progress; enqueues the source cells. */
    public void seedSources() {
        Arrays.fill(scratchCost, Integer.MAX_VALUE);
        Arrays.fill(dirScratch,  (byte) -1);
        Arrays.fill(bucketHeads, -1);
        queueSize = 0;
        bucketCursor = 0;

        // Sources outside the XZ range are dropped. If every source is dropped, propagate
        // publishes a field where every cell is unreached.
        for (int i = 0; i < sourceCount; i++) {
            float sx = sourcePoints[i * 3], sy = sourcePoints[i * 3 + 1], sz = sourcePoints[i * 3 + 2];
            int index = indexAt(sx, sy, sz);
            if (index < 0) continue;
            if (cellState[index] == 1) {
                // Entity inside blocked geometry: start from the nearest open neighbor.
                index = nearestOpenNeighbor(index, sx, sy, sz);
                if (index < 0) continue;
            }
            // Two sources may land on one cell, including after relocation. Enqueuing that cell
            // twice would corrupt its bucket list.
            if (scratchCost[index] == 0) continue; // duplicate source
            scratchCost[index] = 0;
            dirScratch[index] = (byte) NEIGHBOR_COUNT;
            enqueue(index, 0);
        }

        // The snapshot is taken at seed time, so source moves or terrain edits during propagation
        // show up in the next needsRebuild.
        System.arraycopy(sourcePoints, 0, lastSourcePoints, 0, sourceCount * 3);
        lastSourceCount = sourceCount;
        lastVersion = version;
        dirty = true;
        stepCount = 0;
        totalNanos = 0;
    }

    /**
     * Returns the unblocked neighbor whose center is closest to the given position, or -1 when all
     * 26 neighbors are blocked.
     */
    private int nearestOpenNeighbor(int index, float worldX, float worldY, float worldZ) {
        int best = -1;
        float bestDistance = Float.MAX_VALUE;
        for (int i = 0; i < NEIGHBOR_COUNT; i++) {
            int neighbor = index + neighborOffset[i];
            if (neighbor < 0 || neighbor >= cellState.length) continue;
            if (cellState[neighbor] == 1) continue;
            cellCenter(neighbor, tmpPoint);
            float dx = tmpPoint[0] - worldX, dy = tmpPoint[1] - worldY, dz = tmpPoint[2] - worldZ;
            float distance = dx*dx + dy*dy + dz*dz;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = neighbor;
            }
        }
        return best;
    }

    /**
     * Pops and expands up to `budget` cells. Returns true once the field is
     * complete and published, false while still propagating.
     */
    public boolean propagate(int budget) {
        if (!dirty) return true;
        long start = System.nanoTime();

        // budget is post-decremented, so at most budget cells are popped per call.
        while (queueSize > 0 && budget-- > 0) {
            // The loop ends because queueSize > 0. The cursor only moves forward because pops come
            // in nondecreasing cost. The head is taken without checking its cost; the 64-bucket
            // window guarantees it holds the minimum.
            while (bucketHeads[bucketCursor & QUEUE_MASK] < 0) {
                bucketCursor++;
            }
            int current = bucketHeads[bucketCursor & QUEUE_MASK];
            unlink(current);
            stepCount++;

            int currentCost = scratchCost[current];
            for (int i = 0; i < NEIGHBOR_COUNT; i++) {
                // Expansion runs in reverse: neighbor reaches current by moving
                // +neighborOffset[i]. Storing i lets queryPath walk toward a source with end +=
                // neighborOffset[dir]. current is an open interior cell, so neighbor stays inside
                // the padded array.
                int neighbor = current - neighborOffset[i];
                byte source = cellState[neighbor];
                if (source == 1) continue;
                // Only a boundary cell can have a blocked orthogonal cell beside a diagonal step,
                // because state 0 cells have no blocked neighbor at all.
                if (source == 2
                        && neighborCost[i] > 10
                        && !canMoveDiagonal(neighbor, i)) {
                    continue;
                }

                // The penalty is charged on entering a boundary cell. Example: an orthogonal step
                // into a boundary cell from cost 20 gives 20 + 10 + 6 = 36.
                int newCost = currentCost + neighborCost[i]
                        + (source == 2 ? BOUNDARY_PENALTY : 0);
                int knownCost = scratchCost[neighbor];
                // On equal cost, the first direction found is kept.
                if (newCost >= knownCost) continue;

                // unlink finds the bucket from scratchCost, so it must run before the cost
                // changes. Popped cells never reach this line, because pops come in nondecreasing
                // cost and steps are positive. A finite knownCost therefore means the cell is
                // still queued.
                if (knownCost != Integer.MAX_VALUE) unlink(neighbor);
                scratchCost[neighbor] = newCost;
                dirScratch[neighbor] = (byte) i;
                enqueue(neighbor, newCost);
            }
        }

        totalNanos += System.nanoTime() - start;
        // The published field stays untouched until the queue drains.
        if (queueSize > 0) return false;

        // Field complete: swap it in (the old costField/dirField become the scratch pair).
        int[] costSwap = costField; costField = scratchCost; scratchCost = costSwap;
        byte[] dirSwap = dirField; dirField = dirScratch; dirScratch = dirSwap;
        dirty = false;
        hasField = true;
        // progress restarts at 0, which holds off needsRebuild until callers raise it to
        // threshold.
        progress = 0f;
        // These totals cover every propagate call since the last seedSources.
        iterations = stepCount;
        elapsedNanos = totalNanos;
        return true;
    }

    /**
     * For each moving axis, this checks the orthogonal cell from from in the +offset direction,
     * toward the cell being expanded. Any blocked one forbids cutting the corner.
     */
    private boolean canMoveDiagonal(int from, int neighborDirection) {
        if (neighborDx[neighborDirection] != 0
                && cellState[from + neighborDx[neighborDirection]] == 1) return false;
        if (neighborDy[neighborDirection] != 0
                && cellState[from + neighborDy[neighborDirection] * paddedWidth] == 1) {
            return false;
        }
        if (neighborDz[neighborDirection] != 0
                && cellState[from + neighborDz[neighborDirection] * paddedWidth * paddedHeight] == 1) {
            return false;
        }
        return true;
    }

    /** Seeds, then propagates to completion. */
    public void computeAll() {
        seedSources();
        while (!propagate(Integer.MAX_VALUE)) {}
    }

    // Bucket-queue internals

    private void enqueue(int index, int cost) {
        // Pushes onto the front of the cost's bucket. index must not already be queued.
        int bucket = cost & QUEUE_MASK;
        int head = bucketHeads[bucket];
        queuePrev[index] = -1;
        queueNext[index] = head;
        if (head >= 0) queuePrev[head] = index;
        bucketHeads[bucket] = index;
        queueSize++;
    }

    private void unlink(int index) {
        int previous = queuePrev[index];
        int next = queueNext[index];
        if (previous >= 0) {
            queueNext[previous] = next;
        } else {
            // index was a bucket head, and its bucket is found from its current cost.
            bucketHeads[scratchCost[index] & QUEUE_MASK] = next;
        }
        if (next >= 0) {
            queuePrev[next] = previous;
        }
        queueSize--;
    }

    // Sampling

    public int costAt(int index) {
        // A -1 from indexAt reads as unreachable.
        return (index < 0) ? Integer.MAX_VALUE : costField[index];
    }

    public int getCost(int index) {
        return costAt(index);
    }

    public boolean isBlocked(int index) {
        return index < 0 || cellState[index] == 1;
    }

    public boolean isBoundary(int index) {
        return index >= 0 && cellState[index] == 2;
    }

    /** World-unit center of a cell (the units walk in, not voxels). */
    public void cellCenter(int index, float[] out) {
        // This is the inverse of cellIndex. Example: originX 16 and gridX 1 give (16 + 4 + 2) *
        // 0.5 = 11.0 world units.
        int gridX = index % paddedWidth - 1;
        int gridY = (index / paddedWidth) % paddedHeight - 1;
        int gridZ = index / (paddedWidth * paddedHeight) - 1;
        out[0] = (originX + gridX * BLOCK_SIZE + BLOCK_SIZE * 0.5f) * 0.5F;
        out[1] = (originY + gridY * BLOCK_SIZE + BLOCK_SIZE * 0.5f) * 0.5F;
        out[2] = (originZ + gridZ * BLOCK_SIZE + BLOCK_SIZE * 0.5f) * 0.5F;
    }

    private final float[] tmpPoint = new float[3];

    /**
     * Follows the direction field up to two cells from the cell under the
     * position and writes the normalized direction toward that cell into
     * {@code out}. Returns false when no field exists or no cell is usable.
     */
    public boolean findPath(float worldX, float worldY, float worldZ, NavHit out) {
        return queryPath(worldX, worldY, worldZ, out);
    }

    public boolean queryPath(float worldX, float worldY, float worldZ, NavHit out) {
        out.valid = false;
        out.cell = -1;
        out.stallCount = 0;
        out.arrived = false;
        out.blocked = false;
        // status values: 1 means no field, 2 means the position is outside the XZ range, 3 means
        // no reachable cell at or around it, and 0 means success.
        out.status = hasField ? 2 : 1;
        if (!hasField) return false;

        int current = indexAt(worldX, worldY, worldZ);
        if (current < 0) return false;
        out.status = 3;
        // Blocked and unreached cells both hold MAX. The comparison is strict, so only a neighbor
        // with a finite cost can be chosen.
        if (costField[current] == Integer.MAX_VALUE) {
            // Agent inside an unreachable cell: fall back to the nearest known-cost neighbor.
            int best = -1;
            int bestCost = Integer.MAX_VALUE;
            for (int i = 0; i < NEIGHBOR_COUNT; i++) {
                int neighbor = current + neighborOffset[i];
                if (neighbor < 0 || neighbor >= costField.length) continue;
                if (costField[neighbor] < bestCost) {
                    bestCost = costField[neighbor];
                    best = neighbor;
                }
            }
            if (best < 0) return false;
            current = best;
        }

        out.cell = current;
        // Cost 10 is one 2-unit cell, so cost * 0.2 gives world units; for example, 10 + 10 + 14 =
        // 34 gives 6.8. Boundary penalties are included.
        out.distance = costField[current] * 0.1F * 2.0F;

        byte initialDirection = dirField[current];
        // Kind 3 marks a source cell.
        out.kind = (initialDirection == NEIGHBOR_COUNT) ? 3 : 0;

        int end = current, steps = 0;
        // The walk takes at most two cells along the field and stops at a source (26) or an
        // unreached cell (-1). The target is the center of the last cell reached.
        while (steps < 2 && initialDirection >= 0
                && initialDirection != NEIGHBOR_COUNT) {
            end += neighborOffset[initialDirection];
            initialDirection = dirField[end];
            steps++;
        }
        cellCenter(end, tmpPoint);
        float dx = tmpPoint[0] - worldX;
        float dy = tmpPoint[1] - worldY, dz = tmpPoint[2] - worldZ;
        float distance = (float) Math.sqrt(dx*dx + dy*dy + dz*dz);
        out.targetX = tmpPoint[0];
        out.targetY = tmpPoint[1]; out.targetZ = tmpPoint[2];

        // This avoids dividing by almost zero when the position already sits at the target center.
        if (distance < 1e-3f) {
            out.dirX = out.dirY = out.dirZ = 0f;
        } else {
            out.dirX = dx / distance;
            out.dirY = dy / distance;
            out.dirZ = dz / distance;
        }
        out.status = 0;
        out.valid = true;
        return true;
    }
}
