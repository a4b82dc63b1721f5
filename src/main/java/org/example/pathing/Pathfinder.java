package org.example.pathing;

import java.util.Arrays;

/**
 * Position queries over a {@link Level}: a flood fill over walkable neighbours,
 * a voxel line-of-sight test, and two target pickers built on them. Buffers are
 * reused between calls.
 */
public final class Pathfinder {
    /** Height added to one end of a line-of-sight ray. */
    public static final float eyeHeight = 1.6f;
    /** Height added to the other end of a line-of-sight ray. */
    public static final float stepHeight = 1.1f;

    private final Level level;
    private final VoxelGrid grid;

    private final int[] neighbors = new int[512];

    /** Visit stamp per node; a node is visited iff {@code visitStamps[n] == stamp}. */
    private int[] visitStamps = new int[0];
    /** Frontier of {@link #floodFill}; afterwards holds the visited nodes in visit order. */
    private int[] queue = new int[0];
    private int stamp;
    /** Nodes visited by the most recent {@link #floodFill}. */
    public int visitedCount;

    public Pathfinder(Level level) {
        this.level = level;
        this.grid = level.grid;
    }

    /**
     * Voxel line-of-sight between two points: true when the ray from {@code a}
     * to {@code b} passes only through non-solid cells. Traversed with a voxel
     * DDA over half-block cells.
     */
    public boolean hasLineOfSight(float ax, float ay, float az, float bx, float by, float bz) {
        // Work in half-block cells: world coordinates are doubled, so a point at x = 3.3 starts in
        // cell 6.
        double ox = ax * 2f, oy = ay * 2f, oz = az * 2f;
        double dx = (bx - ax) * 2f;
        double dy = (by - ay) * 2f;
        double dz = (bz - az) * 2f;
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Reset before the early return, so a zero-length call reports 0 cells.
        steps = 0;
        // A zero-length ray counts as clear without testing any cell.
        if (dist < 1e-6) return true;
        double sx = dx / dist, sy = dy / dist, sz = dz / dist;

        int x = (int) Math.floor(ox), y = (int) Math.floor(oy), z = (int) Math.floor(oz);
        int ex = (int) Math.floor(bx * 2f), ey = (int) Math.floor(by * 2f), ez = (int) Math.floor(bz * 2f);
        int stepX = sx > 0 ? 1 : -1, stepY = sy > 0 ? 1 : -1, stepZ = sz > 0 ? 1 : -1;
        double tDx = sx == 0 ? Double.MAX_VALUE : Math.abs(1.0 / sx);
        double tDy = sy == 0 ? Double.MAX_VALUE : Math.abs(1.0 / sy);
        double tDz = sz == 0 ? Double.MAX_VALUE : Math.abs(1.0 / sz);
        // This is the ray length to the first cell boundary on each axis, in half-block units
        // because the direction is normalized. From 6.6 heading +x it is 0.4 * tDx. An axis with
        // no motion never steps.
        double tMaxX = sx == 0 ? Double.MAX_VALUE : ((sx > 0 ? (x + 1 - ox) : (ox - x)) * tDx);
        double tMaxY = sy == 0 ? Double.MAX_VALUE : ((sy > 0 ? (y + 1 - oy) : (oy - y)) * tDy);
        double tMaxZ = sz == 0 ? Double.MAX_VALUE : ((sz > 0 ? (z + 1 - oz) : (oz - z)) * tDz);
        // One cell is entered per loop turn, so the start cell plus the Manhattan cell distance to
        // the end cell bounds the walk. Ends in cells (0,0,0) and (3,1,0) allow 5 cells.
        int maxSteps = Math.abs(ex - x) + Math.abs(ey - y) + Math.abs(ez - z) + 1;
        for (int i = 0; i < maxSteps; i++) {
            steps++;
            if ((grid.getFlags(x, y, z) & VoxelGrid.FLAG_SOLID) != 0) return false;
            // Ties fall through to the y or z step, so a ray crossing an edge exactly moves along
            // one axis at a time.
            if (tMaxX < tMaxY && tMaxX < tMaxZ) {
                x += stepX; tMaxX += tDx;
            } else if (tMaxY < tMaxZ) {
                y += stepY; tMaxY += tDy;
            } else {
                z += stepZ; tMaxZ += tDz;
            }
        }
        return true;
    }

    public boolean pushFromWalls(float ax, float ay, float az, float bx, float by, float bz) {
        return hasLineOfSight(ax, ay, az, bx, by, bz);
    }

    /** Cells the most recent {@link #hasLineOfSight} call visited. */
    public int steps;

    /**
     * Flood-fill the nodes reachable over neighbour links from the node nearest
     * {@code (sx,sy,sz)}, keeping to a horizontal {@code radius}. Leaves the
     * visited node indices in {@link #queue} and returns the count.
     */
    private int floodFill(float sx, float sy, float sz, float radius) {
        int start = level.findNode(sx, sy, sz, 2);
        if (start < 0) return 0;
        int n = level.getNodeCount();
        // The arrays only ever grow. Fresh arrays are all zero, so the stamp restarts and the
        // first fill uses 1.
        if (visitStamps.length < n) {
            visitStamps = new int[n];
            queue = new int[n];
            stamp = 0;
        }
        // Stamp 0 is never used by a fill, so wiping every entry to 0 on wrap makes all nodes
        // unvisited again.
        if (++stamp == Integer.MAX_VALUE) {
            Arrays.fill(visitStamps, 0);
            stamp = 1;
        }
        // Breadth-first over the adjacency; stamps mark visited nodes, the
        // queue is both the frontier and the result.
        int head = 0, tail = 0;
        // Each node is stamped when it is queued, so it is queued at most once and tail never
        // exceeds the node count.
        queue[tail++] = start;
        visitStamps[start] = stamp;
        float limitSq = radius * radius;
        while (head < tail) {
            int node = queue[head++];
            int count = level.getNeighbors(node, neighbors);
            for (int i = 0; i < count; i++) {
                int nb = neighbors[i];
                if (visitStamps[nb] == stamp) continue;
                // Node cells pack x in the low 16 bits and z in the high 16 bits.
                int k = level.packedXZ[nb];
                float nx = level.cellToX(k & 0xFFFF);
                float nz = level.cellToZ(k >>> 16);
                // The radius is horizontal only and is measured from the query point, not the
                // start node. The start node itself is never checked against it.
                if ((nx - sx) * (nx - sx) + (nz - sz) * (nz - sz) > limitSq) continue;
                visitStamps[nb] = stamp;
                queue[tail++] = nb;
            }
        }
        visitedCount = tail;
        return tail;
    }

    /**
     * True when one of the four diagonal neighbour columns of the node has at
     * least 6 of its 8 cells solid in the two half-block layers 2 and 3 above
     * the node's surface.
     */
    private boolean isBlockedAt(int node) {
        int k = level.packedXZ[node];
        // Column position in half-block grid coordinates.
        int lx = 2 * (level.originX + (k & 0xFFFF));
        int lz = 2 * (level.originZ + (k >>> 16));
        short prev = level.heights[node];
        int y0 = 2, y1 = 3;
        for (int side = 0; side < 8; side += 2) {
            // Only even direction indices are tested. The neighbour column starts one block over
            // and spans 2x2 half-block cells.
            int vx = lx + Level.DIR_X[side] * 2;
            int vz = lz + Level.DIR_Z[side] * 2;
            int solid = 0;
            for (int s = 0; s < 4; s++) {
                // The node height is used directly as a grid y. Layers prev+2 and prev+3, with 4
                // cells each, give the 8 cells of which 6 must be solid.
                for (int y = prev + y0; y <= prev + y1; y++) {
                    if (grid.isSolid(vx + (s & 1), y, vz + (s >> 1))) solid++;
                }
            }
            if (solid >= 6) return true;
        }
        return false;
    }

    /**
     * Find a node, reachable from {@code (ox,oy,oz)} within {@code radius},
     * that is next to a solid column and cannot be seen from
     * {@code eyeHeight} above {@code (ex,ey,ez)} at {@code stepHeight} above
     * its surface. Nodes the planner rates unreachable are skipped; the first
     * match in flood order wins. Writes the surface point into
     * {@code out[0..2]} and returns true when one was found.
     */
    public boolean findClearTarget(float ox, float oy, float oz, float ex, float ey, float ez,
                                   float radius, PathPlanner direct, float[] out) {
        int n = floodFill(ox, oy, oz, radius);
        float vx = ex;
        float vy = ey + eyeHeight;
        float vz = ez;
        for (int i = 0; i < n; i++) {
            int node = queue[i];
            // A null planner skips the reachability check. The cheaper column test runs before the
            // ray.
            if ((direct == null || direct.costTo(node) != Integer.MAX_VALUE) && isBlockedAt(node)) {
                float x = level.nodeX(node);
                float y = Level.heightToY(level.heights[node]);
                float z = level.nodeZ(node);
                // The ray runs from the viewer's eye to the candidate's step height, so the result
                // is the first node in flood order hidden from the viewer.
                if (!hasLineOfSight(vx, vy, vz, x, y + stepHeight, z)) {
                    out[0] = x;
                    out[1] = y;
                    out[2] = z;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Among the nodes reachable from {@code (ox,oy,oz)} within {@code radius}
     * and at least {@code minWander} above {@code ey}, pick the one with the
     * best score (height gain minus half the horizontal distance to the origin)
     * that sees {@code stepHeight} above {@code (ex,ey,ez)} from
     * {@code eyeHeight} above itself. At most 64 candidates are ray-tested.
     * Writes the surface point into {@code out[0..2]} and returns true when a
     * candidate was found.
     */
    public boolean findBestTarget(float ox, float oy, float oz, float ex, float ey, float ez,
                                  float radius, float minWander,
                                  PathPlanner direct, float[] out) {
        int n = floodFill(ox, oy, oz, radius);
        float bestScore = -Float.MAX_VALUE;
        boolean found = false;
        int budget = 64;
        for (int i = 0; i < n; i++) {
            int node = queue[i];
            float y = Level.heightToY(level.heights[node]);
            float dy = y - ey;
            if (dy < minWander) continue;
            float x = level.nodeX(node), z = level.nodeZ(node);
            // Distance is measured from the query origin, not from the start node.
            float dist = (float) Math.sqrt((x - ox) * (x - ox) + (z - oz) * (z - oz));
            // For example, 4 blocks of gain at 6 blocks away scores 4 - 3 = 1.
            float score = dy - 0.5f * dist;
            // Candidates that can't beat the current best are dropped before the ray test, so the
            // budget is spent only on improvements. Equal scores keep the earlier node.
            if (score <= bestScore) continue;
            if (direct != null && direct.costTo(node) == Integer.MAX_VALUE) continue;
            // The 65th candidate that would need a ray ends the search; the best found so far is
            // kept.
            if (--budget < 0) break;
            // Here the ray runs from the candidate's eye to the target's step height, the reverse
            // of findClearTarget.
            if (hasLineOfSight(x, y + eyeHeight, z, ex, ey + stepHeight, ez)) {
                bestScore = score;
                out[0] = x;
                out[1] = y;
                out[2] = z;
                found = true;
            }
        }
        return found;
    }
}
