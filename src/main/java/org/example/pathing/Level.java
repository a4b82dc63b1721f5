package org.example.pathing;

import java.lang.ref.WeakReference;
import java.util.Arrays;

import org.example.terrain.World;

/**
 * The ground navigation level: the spots where a body can stand, over a region of 1 m columns
 * (2 x 2 voxels), and the moves between them.
 * <p>
 * A column holds up to six nodes, stacked bottom up, each with its standing height in voxels
 * (0.5 m), the free space above it, and flags. Columns are stored in sectors of 8 x 8, one voxel
 * chunk; a sector keeps {@code stride} slots per column, always one more than its tallest column,
 * so the nodes of a column end at the first negative height. Sectors are allocated once they hold
 * a node, so node indices grow as sectors are added; a sector that needs more slots moves to a new
 * block, and the attached planners move their results with it.
 * <p>
 * Moves are stored on the node they lead to: walks and jumps from the eight neighbouring columns
 * ({@link #neighborLinks}, six bits per direction, one per slot), leaps over gaps
 * ({@link #diagonalLinks}, six bits per direction: slot + 1, distance - 1) and tunnels a digger
 * can dig ({@link #jumpLinks}, twelve bits per straight direction: slot + 1, distance - 1, dig
 * cost). Voxel edits are picked up per chunk and rebuilt sector by sector.
 */
public final class Level {
    /** Column steps of the eight directions: odd ones are diagonal, d + 4 & 7 is the reverse. */
    public static final int[] DIR_X = {1, 1, 0, -1, -1, -1, 0, 1};
    public static final int[] DIR_Z = {0, 1, 1, 1, 0, -1, -1, -1};
    public static final int[] DIRECTION_X = DIR_X;
    public static final int[] DIRECTION_Z = DIR_Z;

    /** Columns per sector side (indexAt shifts by 3). */
    static final int SECTOR = 8;
    static final int MAX_SLOTS = 6;
    /** Node flag: the node stands in shallow water. */
    static final int FLAG_WADING = 1;
    /** Node flag: a step to one side leads into nothing (void, lava or deep water). */
    static final int FLAG_RIM = 2;
    /** Longest tunnel move, in columns. */
    static final int MAX_DIG = 4;
    /** Extra cost of a step out of shallow water. */
    static final int WADING_COST = 8;
    /** Voxels read around a sector when it is scanned: room for the widest body. */
    static final int RING = 2;
    static final int SCAN = SECTOR * 2 + RING * 2;
    static final float[] AIM_OFFSET = {0f, 0.25f, -0.25f, 0f};

    /** The voxels this level is built over. */
    public final VoxelGrid voxels;
    public final VoxelGrid grid;
    public final VoxelGrid terrain;
    /** Region origin and size, in columns (metres). */
    public final int originX, originZ;
    public final int regionW, regionH;
    /** Free voxels a body needs above its feet. */
    public final int clearance;
    /** Extra voxels of width a body needs beside its column, per axis (0 fits a 1 m gap). */
    public final int body;
    /** Highest step up, in voxels. */
    public final int jump;
    /** Longest leap, in columns from take-off to landing. */
    public final int leap;

    private final int sectorsX, sectorsZ;
    private final int[] sectorBase;
    private final int[] sectorStride;
    private final boolean[] columnsDirty;
    private final boolean[] linksDirty;
    private int dirtyCount;
    private int dirtyCursor;
    private final int chunkX0, chunkZ0, chunksX, chunksZ;
    private final int[] chunkEdits;

    /** Standing height of each slot in voxels, -1 for an empty slot. */
    public short[] heights = new short[0];
    /** First voxel above each node where the body no longer fits. */
    public short[] headroom = new short[0];
    /** Column of each slot, x in the low and z in the high 16 bits, relative to the origin. */
    public int[] packedXZ = new int[0];
    public long[] neighborLinks = new long[0];
    public long[] diagonalLinks = new long[0];
    public long[] jumpLinks = new long[0];
    /** Extra cost of a step out of each node. */
    public byte[] slopes = new byte[0];
    private byte[] flags = new byte[0];
    /** Aim offsets: bits 0-1 along x, bits 2-3 along z (1 = +0.25 m, 2 = -0.25 m). */
    private byte[] aims = new byte[0];
    /** Slots in use; every node index is below it. */
    public int nodeCount;
    private int allocatedSectors;
    /** Rises with every rebuild step. */
    public int version;
    /** Columns touched by the latest update (relative, inclusive). */
    public int editMinX, editMinZ, editMaxX, editMaxZ;

    @SuppressWarnings("unchecked")
    private WeakReference<PathPlanner>[] planners = new WeakReference[4];
    private int plannerCount;
    private float[] pillars = new float[0];
    private int pillarCount;

    private final byte[] scanIds;
    private int scanX0, scanZ0;
    private boolean scanning;
    private final short[] scanHeights = new short[SECTOR * SECTOR * MAX_SLOTS];
    private final short[] scanRoom = new short[SECTOR * SECTOR * MAX_SLOTS];
    private final boolean[] scanWading = new boolean[SECTOR * SECTOR * MAX_SLOTS];
    private final int[] scanCounts = new int[SECTOR * SECTOR];

    public Level(VoxelGrid voxels, float minX, float minZ, float width, float depth, int clearance) {
        this(voxels, minX, minZ, width, depth, clearance, 1);
    }

    public Level(VoxelGrid voxels, float minX, float minZ, float width, float depth, int clearance, int body) {
        this(voxels, minX, minZ, width, depth, clearance, body, 3, 4);
    }

    /**
     * Builds the level over the region (in metres) of the voxels for a body needing
     * {@code clearance} voxels of height and {@code body} voxels of extra width, that steps up
     * {@code jump} voxels and leaps {@code leap} columns.
     */
    public Level(VoxelGrid voxels, float minX, float minZ, float width, float depth,
                 int clearance, int body, int jump, int leap) {
        this.voxels = voxels;
        this.grid = voxels;
        this.terrain = voxels;
        this.clearance = clearance;
        this.body = body;
        this.jump = jump;
        // Leaps store their distance in three bits of the move code.
        this.leap = Math.min(7, leap);
        originX = Math.max(0, (int) Math.floor(minX));
        originZ = Math.max(0, (int) Math.floor(minZ));
        regionW = Math.max(1, Math.min(voxels.width / 2, (int) Math.ceil(minX + width)) - originX);
        regionH = Math.max(1, Math.min(voxels.depth / 2, (int) Math.ceil(minZ + depth)) - originZ);
        sectorsX = (regionW + SECTOR - 1) / SECTOR;
        sectorsZ = (regionH + SECTOR - 1) / SECTOR;
        sectorBase = new int[sectorsX * sectorsZ];
        sectorStride = new int[sectorsX * sectorsZ];
        Arrays.fill(sectorBase, -1);
        columnsDirty = new boolean[sectorsX * sectorsZ];
        linksDirty = new boolean[sectorsX * sectorsZ];
        chunkX0 = originX * 2 / VoxelGrid.blockSize;
        chunkZ0 = originZ * 2 / VoxelGrid.blockSize;
        chunksX = ((originX + regionW) * 2 - 1) / VoxelGrid.blockSize - chunkX0 + 1;
        chunksZ = ((originZ + regionH) * 2 - 1) / VoxelGrid.blockSize - chunkZ0 + 1;
        chunkEdits = new int[chunksX * chunksZ];
        for (int i = 0; i < chunkEdits.length; i++)
            chunkEdits[i] = voxels.getChunkEdits(chunkX0 + i % chunksX, chunkZ0 + i / chunksX);
        scanIds = new byte[SCAN * SCAN * voxels.height];
        rebuild();
    }

    /**
     * Level over a live world: the whole world, less a border of {@code margin} metres outside
     * the arena and the gates, for the world's enemies under its gravity; the gates are the
     * points the approach mode looks at.
     */
    public static Level build(VoxelGrid grid, World world, float margin) {
        float minX = world.arenaX - world.arenaRadius, maxX = world.arenaX + world.arenaRadius;
        float minZ = world.arenaZ - world.arenaRadius, maxZ = world.arenaZ + world.arenaRadius;
        float[] points = new float[world.gates.size() * 3];
        for (int i = 0; i < world.gates.size(); i++) {
            float[] gate = world.gates.get(i);
            minX = Math.min(minX, gate[0]);
            maxX = Math.max(maxX, gate[0]);
            minZ = Math.min(minZ, gate[2]);
            maxZ = Math.max(maxZ, gate[2]);
            System.arraycopy(gate, 0, points, i * 3, 3);
        }
        // A world built without a preset (sandbox, tests) has normal gravity.
        float gravity = 30f * (world.preset != null ? world.preset.gravity : 1f);
        Level level = new Level(grid, minX - margin, minZ - margin,
                maxX - minX + 2 * margin, maxZ - minZ + 2 * margin, 5, 1,
                jumpVoxels(10.5f, gravity), leapCells(10.5f, 10.5f, gravity));
        level.setPillars(points, world.gates.size());
        return level;
    }

    /** Another level over the same voxels and region, for other bodies. */
    public Level deriveLevel(int clearance, int body, int jump, int leap) {
        Level derived = new Level(voxels, originX, originZ, regionW, regionH, clearance, body, jump, leap);
        derived.setPillars(pillars, pillarCount);
        return derived;
    }

    /**
     * A full build from scratch of this level's region and rules, to compare the incremental
     * updates with; it reports the given edit bounds as its own.
     */
    public Level rebuildFrom(int minX, int minZ, int maxX, int maxZ) {
        Level full = deriveLevel(clearance, body, jump, leap);
        full.editMinX = minX;
        full.editMinZ = minZ;
        full.editMaxX = maxX;
        full.editMaxZ = maxZ;
        return full;
    }

    // ---- rules -----------------------------------------------------------------------------

    /** Voxels a jump at {@code jumpSpeed} rises under {@code gravity}: its apex height. */
    public static int jumpVoxels(float jumpSpeed, float gravity) {
        return (int) (jumpSpeed * jumpSpeed / (2f * gravity) / 0.5f);
    }

    public static int jumpCells(float jumpSpeed, float gravity) {
        return jumpVoxels(jumpSpeed, gravity);
    }

    /** Columns a leap covers: the distance run at {@code runSpeed} until the jump's apex. */
    public static int leapCells(float jumpSpeed, float runSpeed, float gravity) {
        return Math.round(jumpSpeed / gravity * runSpeed);
    }

    public static int gapCells(float jumpSpeed, float runSpeed, float gravity) {
        return leapCells(jumpSpeed, runSpeed, gravity);
    }

    /** Metres of a height in voxels. */
    public static float heightOf(int height) {
        return height * 0.5f;
    }

    public static float heightToY(int height) {
        return heightOf(height);
    }

    public static float floorHeight(int height) {
        return heightOf(height);
    }

    public static float levelHeight(int height) {
        return heightOf(height);
    }

    /** Cost of a walk or jump from a node at {@code from} to one at {@code to}. */
    public static int stepCost(boolean diagonal, int from, int to, int extra) {
        return (diagonal ? 14 : 10) + 2 * Math.max(0, to - from) + extra;
    }

    /** Cost of a leap over {@code steps} columns. */
    public static int climbCost(boolean diagonal, int steps) {
        return (diagonal ? 14 : 10) * steps + 20;
    }

    /** Cost of a tunnel over {@code steps} columns through blocks worth {@code units} to dig. */
    public static int dropCost(int steps, int units) {
        return 10 * steps + 30 + 6 * units;
    }

    // ---- columns and nodes --------------------------------------------------------------

    /** First slot of a column, or -1 outside the region or in a sector without nodes. */
    public int indexAt(int cx, int cz) {
        if (cx < 0 || cz < 0 || cx >= regionW || cz >= regionH) return -1;
        int s = (cz >> 3) * sectorsX + (cx >> 3);
        int base = sectorBase[s];
        return base < 0 ? -1 : base + ((cz & 7) << 3 | cx & 7) * sectorStride[s];
    }

    public int columnIndex(int cx, int cz) {
        return indexAt(cx, cz);
    }

    public int columnAt(int cx, int cz) {
        return indexAt(cx, cz);
    }

    /** Nodes of a column. */
    public int columnCount(int cx, int cz) {
        int base = indexAt(cx, cz);
        int count = 0;
        while (base >= 0 && count < MAX_SLOTS && heights[base + count] >= 0) count++;
        return count;
    }

    /** Column under a position. */
    public int toCellX(float x) {
        return (int) Math.floor(x) - originX;
    }

    public int toCellZ(float z) {
        return (int) Math.floor(z) - originZ;
    }

    public int toColumnX(float x) {
        return toCellX(x);
    }

    public int toColumnZ(float z) {
        return toCellZ(z);
    }

    public int indexX(float x) {
        return toCellX(x);
    }

    public int indexZ(float z) {
        return toCellZ(z);
    }

    /** Centre of a column. */
    public float columnX(int cx) {
        return originX + cx + 0.5f;
    }

    public float columnZ(int cz) {
        return originZ + cz + 0.5f;
    }

    public float cellCenterX(int cx) {
        return columnX(cx);
    }

    public float cellCenterZ(int cz) {
        return columnZ(cz);
    }

    public float cellToX(int cx) {
        return columnX(cx);
    }

    public float cellToZ(int cz) {
        return columnZ(cz);
    }

    /** Point a body aims at on a node: its column centre, moved away from walls and drops. */
    public float nodeX(int node) {
        return columnX(packedXZ[node] & 0xFFFF) + AIM_OFFSET[aims[node] & 3];
    }

    public float nodeZ(int node) {
        return columnZ(packedXZ[node] >>> 16) + AIM_OFFSET[aims[node] >> 2 & 3];
    }

    public float aimX(int node) {
        return nodeX(node);
    }

    public float cellX(int node) {
        return nodeX(node);
    }

    public float cellZ(int node) {
        return nodeZ(node);
    }

    public int packedXZ(int node) {
        return packedXZ[node];
    }

    public int cellCoords(int node) {
        return packedXZ[node];
    }

    /** Standing height of a slot in voxels, negative for an empty slot. */
    public int heightAt(int node) {
        return heights[node];
    }

    public int cellHeight(int node) {
        return heights[node];
    }

    public int floorAt(int node) {
        return heights[node];
    }

    public int terrainLevel(int node) {
        return heights[node];
    }

    /** Top of the free space over a node, counted to one voxel above the body. */
    public int rawHeight(int node) {
        return heights[node] + Math.min(headroom[node] - heights[node], clearance + 1);
    }

    public int flagsAt(int node) {
        return flags[node];
    }

    public int cellTag(int node) {
        return flags[node];
    }

    /** Slots in use (the bound of every node index). */
    public int cellCount() {
        return nodeCount;
    }

    public int getNodeCount() {
        return nodeCount;
    }

    public int floorCount() {
        return nodeCount;
    }

    public int terrainCount() {
        return nodeCount;
    }

    public int nodeCapacity() {
        return heights.length;
    }

    /** Nodes, empty slots left out. */
    public int nodeCount() {
        int count = 0;
        for (int i = 0; i < nodeCount; i++) if (heights[i] >= 0) count++;
        return count;
    }

    public int sectorCount() {
        return allocatedSectors;
    }

    private int slotOf(int node) {
        int packed = packedXZ[node];
        return node - indexAt(packed & 0xFFFF, packed >>> 16);
    }

    private static int toLevel(float y) {
        return (int) Math.floor(y / 0.5f + 0.01f);
    }

    /** Highest node of a column at most two voxels above {@code level}, or -1. */
    private int nodeBelow(int cx, int cz, int level) {
        int base = indexAt(cx, cz);
        int best = -1;
        for (int k = 0; base >= 0 && k < MAX_SLOTS; k++) {
            int h = heights[base + k];
            if (h < 0 || h > level + 2) break;
            best = base + k;
        }
        return best;
    }

    /**
     * The node a body at the position stands on or falls to: in its own column, else the closest
     * within {@code radius} columns. -1 when there is none.
     */
    public int nearestNode(float x, float y, float z, int radius) {
        return search(x, y, z, radius, false);
    }

    public int nodeAt(float x, float y, float z, int radius) {
        return search(x, y, z, radius, false);
    }

    public int findNode(float x, float y, float z, int radius) {
        return search(x, y, z, radius, false);
    }

    public int nearestWalkable(float x, float y, float z, int radius) {
        return search(x, y, z, radius, false);
    }

    /** Like {@link #nearestNode}, but any node of a column counts, above the position too. */
    public int nearestNodeFar(float x, float y, float z, int radius) {
        return search(x, y, z, radius, true);
    }

    private int search(float x, float y, float z, int radius, boolean anyHeight) {
        int cx = toCellX(x), cz = toCellZ(z), level = toLevel(y);
        int own = nodeBelow(cx, cz, level);
        if (own >= 0) return own;
        int best = -1;
        float bestDistance = Float.MAX_VALUE;
        for (int dz = -radius; dz <= radius; dz++) {
            for (int dx = -radius; dx <= radius; dx++) {
                int base = indexAt(cx + dx, cz + dz);
                for (int k = 0; base >= 0 && k < MAX_SLOTS; k++) {
                    int h = heights[base + k];
                    if (h < 0 || !anyHeight && h > level + 2) break;
                    float ex = columnX(cx + dx) - x, ez = columnZ(cz + dz) - z, ey = heightOf(h) - y;
                    float distance = ex * ex + ez * ez + ey * ey;
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        best = base + k;
                    }
                }
            }
        }
        return best;
    }

    /** The node of the column under the position within two voxels of its height, or -1. */
    public int cellIndexAt(float x, float y, float z) {
        int level = toLevel(y);
        int node = nodeBelow(toCellX(x), toCellZ(z), level);
        return node >= 0 && heights[node] >= level - 2 ? node : -1;
    }

    public int exactNodeAt(float x, float y, float z) {
        return cellIndexAt(x, y, z);
    }

    /**
     * True when the line from the position along the direction ends over a drop: no node there
     * within 30 m below.
     */
    public boolean isClearLine(float x, float y, float z, float dirX, float dirZ, float distance) {
        float length = (float) Math.sqrt(dirX * dirX + dirZ * dirZ);
        if (length < 1e-4f) return false;
        int level = toLevel(y);
        int node = nodeBelow(toCellX(x + dirX / length * distance), toCellZ(z + dirZ / length * distance), level);
        return node < 0 || heights[node] < level - 60;
    }

    /** As the bots read it (BotNavGrid.hasClearLine's own test without a level): a drop, where ground rising ahead (a step, a wall) is none. */
    public boolean clearLineTo(float x, float y, float z, float dirX, float dirZ, float distance) {
        float length = Math.max(1e-4f, (float) Math.sqrt(dirX * dirX + dirZ * dirZ));
        int base = indexAt(toCellX(x + dirX / length * distance), toCellZ(z + dirZ / length * distance));
        return isClearLine(x, y, z, dirX, dirZ, distance) && !(base >= 0 && heights[base] > toLevel(y) + 2);
    }

    public boolean sweep(float x, float y, float z, float dirX, float dirZ, float distance) {
        return isClearLine(x, y, z, dirX, dirZ, distance);
    }

    public boolean isBlocked(float x, float y, float z, float dirX, float dirZ, float distance) {
        return isClearLine(x, y, z, dirX, dirZ, distance);
    }

    /**
     * True when the point of the node's column keeps a quarter metre off the sides its aim point
     * moves away from (a wall or a drop).
     */
    public boolean clearAt(int node, float x, float z) {
        float fx = x - (float) Math.floor(x), fz = z - (float) Math.floor(z);
        int aim = aims[node];
        return !((aim & 3) == 1 && fx < 0.25f || (aim & 3) == 2 && fx > 0.75f
                || (aim >> 2 & 3) == 1 && fz < 0.25f || (aim >> 2 & 3) == 2 && fz > 0.75f);
    }

    /** Whether the move a planner stored from {@code cell} to {@code next} still exists. */
    public boolean moveAllowed(int cell, int next, int dir, int steps, int kind) {
        if (heights[cell] < 0 || heights[next] < 0) return false;
        int back = dir + 4 & 7;
        int slot = slotOf(cell);
        if (kind == PathPlanner.MOVE_CLIMB)
            return (back & 1) == 0 && (jumpLinks[next] >>> back / 2 * 12 & 63) == (slot + 1 | steps - 1 << 3);
        if (steps >= 2)
            return (diagonalLinks[next] >>> back * 6 & 63) == (slot + 1 | steps - 1 << 3);
        return (neighborLinks[next] >>> back * 6 + slot & 1) != 0;
    }

    /**
     * Walk and leap moves of a node: those leading out of it ({@code outgoing}) or into it.
     * Returns the count written to {@code out}.
     */
    public int collectEdges(int node, int[] out, boolean outgoing) {
        int packed = packedXZ[node];
        int cx = packed & 0xFFFF, cz = packed >>> 16;
        int n = 0;
        if (!outgoing) {
            for (int dir = 0; dir < 8; dir++) {
                int bits = (int) (neighborLinks[node] >>> dir * 6) & 63;
                int base = indexAt(cx + DIR_X[dir], cz + DIR_Z[dir]);
                for (int k = 0; bits != 0; k++, bits >>= 1) if ((bits & 1) != 0) out[n++] = base + k;
                bits = (int) (diagonalLinks[node] >>> dir * 6) & 63;
                if (bits != 0) {
                    int steps = (bits >> 3) + 1;
                    out[n++] = indexAt(cx + steps * DIR_X[dir], cz + steps * DIR_Z[dir]) + (bits & 7) - 1;
                }
            }
            return n;
        }
        int slot = slotOf(node), h = heights[node];
        for (int dir = 0; dir < 8; dir++) {
            int back = dir + 4 & 7;
            int base = indexAt(cx + DIR_X[dir], cz + DIR_Z[dir]);
            boolean gap = true;
            for (int k = 0; base >= 0 && k < MAX_SLOTS && heights[base + k] >= 0; k++) {
                if ((neighborLinks[base + k] >>> back * 6 + slot & 1) != 0) out[n++] = base + k;
                gap &= heights[base + k] < h - 2 * jump || heights[base + k] > h + 1;
            }
            // A leap starts only over a column with nothing to land on.
            for (int steps = 2; gap && steps <= maxLeap(dir); steps++) {
                int far = indexAt(cx + steps * DIR_X[dir], cz + steps * DIR_Z[dir]);
                for (int k = 0; far >= 0 && k < MAX_SLOTS && heights[far + k] >= 0; k++)
                    if ((diagonalLinks[far + k] >>> back * 6 & 63) == (slot + 1 | steps - 1 << 3)) out[n++] = far + k;
            }
        }
        return n;
    }

    public int neighbors(int node, int[] out) {
        return collectEdges(node, out, true);
    }

    public int getNeighbors(int node, int[] out) {
        return collectEdges(node, out, true);
    }

    private int maxLeap(int dir) {
        return (dir & 1) == 0 ? leap : (int) (leap / 1.4142f);
    }

    // ---- planners and active points ----------------------------------------------------

    /** Registers a planner, so its results move along when a sector moves. */
    @SuppressWarnings("unchecked")
    public void attach(PathPlanner planner) {
        int live = 0;
        for (int i = 0; i < plannerCount; i++) if (planners[i].get() != null) planners[live++] = planners[i];
        plannerCount = live;
        if (plannerCount == planners.length) planners = Arrays.copyOf(planners, plannerCount * 2);
        planners[plannerCount++] = new WeakReference<>(planner);
    }

    /** Points the horde comes from (x, y, z triples); the approach mode looks at their nodes. */
    public void setPillars(float[] points, int count) {
        pillars = Arrays.copyOf(points, count * 3);
        pillarCount = count;
    }

    public int activeCount() {
        return pillarCount;
    }

    public int activeAt(int i) {
        return nearestNode(pillars[i * 3], pillars[i * 3 + 1], pillars[i * 3 + 2], 3);
    }

    // ---- comparing -----------------------------------------------------------------------

    /** True when both levels hold the same nodes and moves, column by column. */
    public boolean matches(Level other) {
        if (other.regionW != regionW || other.regionH != regionH) return false;
        for (int cz = 0; cz < regionH; cz++) {
            for (int cx = 0; cx < regionW; cx++) {
                int count = columnCount(cx, cz);
                if (other.columnCount(cx, cz) != count) return false;
                int a = indexAt(cx, cz), b = other.indexAt(cx, cz);
                for (int k = 0; k < count; k++) {
                    if (heights[a + k] != other.heights[b + k] || headroom[a + k] != other.headroom[b + k]
                            || flags[a + k] != other.flags[b + k] || aims[a + k] != other.aims[b + k]
                            || slopes[a + k] != other.slopes[b + k]
                            || neighborLinks[a + k] != other.neighborLinks[b + k]
                            || diagonalLinks[a + k] != other.diagonalLinks[b + k]
                            || jumpLinks[a + k] != other.jumpLinks[b + k]) return false;
                }
            }
        }
        return true;
    }

    public boolean sameAs(Level other) {
        return matches(other);
    }

    // ---- updates -------------------------------------------------------------------------

    /** Marks the sectors near every voxel chunk edited since the last look. */
    public void refresh() {
        for (int i = 0; i < chunkEdits.length; i++) {
            int kx = chunkX0 + i % chunksX, kz = chunkZ0 + i / chunksX;
            int edits = voxels.getChunkEdits(kx, kz);
            if (edits == chunkEdits[i]) continue;
            chunkEdits[i] = edits;
            // Body margins reach one column into the next chunk, moves reach up to a leap further.
            int columns = VoxelGrid.blockSize / 2;
            markColumns(kx * columns - originX - 1, kz * columns - originZ - 1,
                    kx * columns + columns - originX, kz * columns + columns - originZ);
        }
    }

    private void markColumns(int minX, int minZ, int maxX, int maxZ) {
        if (dirtyCount == 0) {
            editMinX = minX;
            editMinZ = minZ;
            editMaxX = maxX;
            editMaxZ = maxZ;
        } else {
            editMinX = Math.min(editMinX, minX);
            editMinZ = Math.min(editMinZ, minZ);
            editMaxX = Math.max(editMaxX, maxX);
            editMaxZ = Math.max(editMaxZ, maxZ);
        }
        int reach = Math.max(leap, MAX_DIG) + 1;
        for (int sz = Math.max(0, (minZ - reach) / SECTOR); sz <= Math.min(sectorsZ - 1, (maxZ + reach) / SECTOR); sz++) {
            for (int sx = Math.max(0, (minX - reach) / SECTOR); sx <= Math.min(sectorsX - 1, (maxX + reach) / SECTOR); sx++) {
                int s = sz * sectorsX + sx;
                boolean columns = sx >= minX / SECTOR && sx <= maxX / SECTOR && sz >= minZ / SECTOR && sz <= maxZ / SECTOR;
                if (!columnsDirty[s] && !linksDirty[s]) dirtyCount++;
                columnsDirty[s] |= columns;
                linksDirty[s] = true;
            }
        }
    }

    public boolean isDirty() {
        return dirtyCount > 0;
    }

    /**
     * Does one unit of pending work: scans the columns of one sector, or once no sector waits for
     * that, relinks one. Returns false when nothing was left.
     */
    public boolean rebuildStep() {
        if (dirtyCount == 0) return false;
        int total = columnsDirty.length;
        for (int n = 0; n < total; n++) {
            int s = (dirtyCursor + n) % total;
            if (!columnsDirty[s]) continue;
            dirtyCursor = s + 1;
            columnsDirty[s] = false;
            scanSector(s);
            version++;
            return true;
        }
        for (int s = 0; s < total; s++) {
            if (!linksDirty[s]) continue;
            linksDirty[s] = false;
            dirtyCount--;
            linkSector(s);
            version++;
            return true;
        }
        return false;
    }

    public boolean stepBuild() {
        return rebuildStep();
    }

    /** Picks up voxel edits and does up to {@code budget} units of work; returns the units done. */
    public int rebuild(int budget) {
        refresh();
        int done = 0;
        while (done < budget && rebuildStep()) done++;
        return done;
    }

    public int rebuildSome(int budget) {
        return rebuild(budget);
    }

    public int markDirty(int budget) {
        return rebuild(budget);
    }

    /** Rebuilds every sector from the voxels. */
    public void rebuild() {
        markColumns(0, 0, regionW - 1, regionH - 1);
        rebuild(Integer.MAX_VALUE);
    }

    // ---- building ------------------------------------------------------------------------

    /** Voxel flags, read from the scanned block while a sector is scanned. */
    private int flags(int x, int y, int z) {
        int lx = x - scanX0, lz = z - scanZ0;
        if (!scanning || lx < 0 || lz < 0 || lx >= SCAN || lz >= SCAN || y < 0 || y >= voxels.height)
            return voxels.getFlags(x, y, z);
        return VoxelGrid.flagsByType[scanIds[(lx * SCAN + lz) * voxels.height + y] & 0xFF];
    }

    /** True when none of the four voxels of the column at voxel (x, z) blocks over [y0, y1). */
    private boolean open(int x, int z, int y0, int y1) {
        for (int y = y0; y < y1; y++)
            if ((flags(x, y, z) & 3) != 0 || (flags(x + 1, y, z) & 3) != 0
                    || (flags(x, y, z + 1) & 3) != 0 || (flags(x + 1, y, z + 1) & 3) != 0) return false;
        return true;
    }

    /** True when the body's extra width fits beside the column at voxel (x, z), height y. */
    private boolean sidesClear(int x, int z, int y) {
        return body == 0 || axisClear(x, z, 1, 0, y) && axisClear(x, z, 0, 1, y);
    }

    private boolean axisClear(int x, int z, int ax, int az, int y) {
        int free = 0;
        for (int i = 1; i <= body && lineClear(x - ax * i, z - az * i, az, ax, y); i++) free++;
        for (int i = 2; i <= body + 1 && free < body && lineClear(x + ax * i, z + az * i, az, ax, y); i++) free++;
        return free >= body;
    }

    private boolean lineClear(int x, int z, int dx, int dz, int y) {
        return ((flags(x, y, z) | flags(x + dx, y, z + dz)) & 3) == 0;
    }

    /** Scans the nodes of one sector's columns from the voxels and stores them. */
    private void scanSector(int s) {
        int cx0 = s % sectorsX * SECTOR, cz0 = s / sectorsX * SECTOR;
        int height = voxels.height;
        scanX0 = (originX + cx0) * 2 - RING;
        scanZ0 = (originZ + cz0) * 2 - RING;
        int top = -1;
        for (int lx = 0; lx < SCAN; lx++) {
            for (int lz = 0; lz < SCAN; lz++) {
                int x = scanX0 + lx, z = scanZ0 + lz, at = (lx * SCAN + lz) * height;
                if (x < 0 || z < 0 || x >= voxels.width || z >= voxels.depth) {
                    Arrays.fill(scanIds, at, at + height, (byte) 0);
                    continue;
                }
                voxels.readColumn(x, z, scanIds, at);
                top = Math.max(top, voxels.data.findLastMatch(x, height - 1, z, VoxelGrid.blockingTable));
            }
        }
        scanning = true;
        int most = 0;
        for (int local = 0; local < SECTOR * SECTOR; local++) {
            int cx = cx0 + local % SECTOR, cz = cz0 + local / SECTOR;
            scanCounts[local] = cx < regionW && cz < regionH ? scanColumn(cx, cz, top, local * MAX_SLOTS) : 0;
            most = Math.max(most, scanCounts[local]);
        }
        scanning = false;
        if (sectorBase[s] < 0 && most == 0) return;
        int stride = Math.max(2, most + 1);
        if (sectorBase[s] < 0) {
            sectorBase[s] = allocate(s, stride);
            sectorStride[s] = stride;
            allocatedSectors++;
        } else if (stride > sectorStride[s]) {
            move(s, stride);
        }
        int base = sectorBase[s];
        stride = sectorStride[s];
        for (int local = 0; local < SECTOR * SECTOR; local++) {
            for (int k = 0; k < stride; k++) {
                int node = base + local * stride + k;
                int from = local * MAX_SLOTS + k;
                boolean used = k < scanCounts[local];
                heights[node] = used ? scanHeights[from] : -1;
                headroom[node] = used ? scanRoom[from] : 0;
                flags[node] = (byte) (used && scanWading[from] ? FLAG_WADING : 0);
                if (!used) {
                    neighborLinks[node] = diagonalLinks[node] = jumpLinks[node] = 0L;
                    aims[node] = slopes[node] = 0;
                }
            }
        }
    }

    /** Finds the nodes of one column; returns how many. */
    private int scanColumn(int cx, int cz, int top, int at) {
        int x = (originX + cx) * 2, z = (originZ + cz) * 2;
        // Free up to the sky: room for any node of any column.
        int sky = voxels.height + clearance;
        int count = 0;
        // The column's own voxels lie inside the scanned block: underground is skipped fast.
        int height = voxels.height, at0 = ((x - scanX0) * SCAN + z - scanZ0) * height, at1 = at0 + SCAN * height;
        boolean[] blocking = VoxelGrid.blockingTable;
        for (int h = voxels.solidBelow ? 0 : 1; h <= top + 1 && count < MAX_SLOTS; h++) {
            if (h < height && (blocking[scanIds[at0 + h] & 0xFF] || blocking[scanIds[at1 + h] & 0xFF]
                    || blocking[scanIds[at0 + height + h] & 0xFF] || blocking[scanIds[at1 + height + h] & 0xFF])) continue;
            if (!supported(x, z, h - 1) || !open(x, z, h + 1, h + clearance)) continue;
            boolean fits = true;
            for (int y = h + 2; y < h + clearance && fits; y++) fits = sidesClear(x, z, y);
            // Water up to the knee is waded; deeper water has no footing.
            int water = flags(x, h + 1, z) | flags(x + 1, h + 1, z) | flags(x, h + 1, z + 1) | flags(x + 1, h + 1, z + 1);
            if (!fits || (water & VoxelGrid.FLAG_WATER) != 0) continue;
            int room = h + clearance;
            while (room <= top && open(x, z, room, room + 1) && sidesClear(x, z, room)) room++;
            int wade = flags(x, h, z) | flags(x + 1, h, z) | flags(x, h, z + 1) | flags(x + 1, h, z + 1);
            scanHeights[at + count] = (short) h;
            scanRoom[at + count] = (short) (room > top ? sky : room);
            scanWading[at + count] = (wade & VoxelGrid.FLAG_WATER) != 0;
            count++;
            h += clearance;
        }
        return count;
    }

    /** A solid voxel under the column and no lava in the way. */
    private boolean supported(int x, int z, int y) {
        boolean solid = false;
        for (int i = 0; i < 4; i++) {
            int f = flags(x + (i & 1), y, z + (i >> 1));
            if ((f & 3) == VoxelGrid.FLAG_LADDER) return false;
            solid |= (f & VoxelGrid.FLAG_SOLID) != 0;
        }
        return solid;
    }

    /** Reserves a block of 64 columns at the end of the node arrays. */
    private int allocate(int s, int stride) {
        int base = nodeCount;
        nodeCount += SECTOR * SECTOR * stride;
        if (nodeCount > heights.length) {
            int capacity = Math.max(nodeCount, heights.length * 2);
            heights = Arrays.copyOf(heights, capacity);
            headroom = Arrays.copyOf(headroom, capacity);
            packedXZ = Arrays.copyOf(packedXZ, capacity);
            neighborLinks = Arrays.copyOf(neighborLinks, capacity);
            diagonalLinks = Arrays.copyOf(diagonalLinks, capacity);
            jumpLinks = Arrays.copyOf(jumpLinks, capacity);
            slopes = Arrays.copyOf(slopes, capacity);
            flags = Arrays.copyOf(flags, capacity);
            aims = Arrays.copyOf(aims, capacity);
            Arrays.fill(heights, base, capacity, (short) -1);
        }
        int cx0 = s % sectorsX * SECTOR, cz0 = s / sectorsX * SECTOR;
        for (int local = 0; local < SECTOR * SECTOR; local++)
            Arrays.fill(packedXZ, base + local * stride, base + (local + 1) * stride,
                    cx0 + local % SECTOR | cz0 + local / SECTOR << 16);
        return base;
    }

    /** Moves a sector to a new block with more slots per column; planners follow. */
    private void move(int s, int stride) {
        int oldBase = sectorBase[s], oldStride = sectorStride[s];
        int base = allocate(s, stride);
        for (int local = 0; local < SECTOR * SECTOR; local++) {
            for (int k = 0; k < oldStride; k++) {
                int from = oldBase + local * oldStride + k, to = base + local * stride + k;
                heights[to] = heights[from];
                headroom[to] = headroom[from];
                neighborLinks[to] = neighborLinks[from];
                diagonalLinks[to] = diagonalLinks[from];
                jumpLinks[to] = jumpLinks[from];
                slopes[to] = slopes[from];
                flags[to] = flags[from];
                aims[to] = aims[from];
                heights[from] = -1;
                neighborLinks[from] = diagonalLinks[from] = jumpLinks[from] = 0L;
            }
        }
        sectorBase[s] = base;
        sectorStride[s] = stride;
        for (int i = 0; i < plannerCount; i++) {
            PathPlanner planner = planners[i].get();
            if (planner != null) planner.relocateBlock(oldBase, oldStride, base, stride);
        }
    }

    /** Recomputes the moves into, the flags and the aim points of one sector's nodes. */
    private void linkSector(int s) {
        int base = sectorBase[s];
        if (base < 0) return;
        int stride = sectorStride[s];
        int cx0 = s % sectorsX * SECTOR, cz0 = s / sectorsX * SECTOR;
        for (int local = 0; local < SECTOR * SECTOR; local++) {
            for (int k = 0; k < stride && heights[base + local * stride + k] >= 0; k++)
                linkNode(base + local * stride + k, cx0 + local % SECTOR, cz0 + local / SECTOR);
        }
    }

    private void linkNode(int c, int cx, int cz) {
        int hc = heights[c], rc = headroom[c];
        long walks = 0L, leaps = 0L, digs = 0L;
        for (int dir = 0; dir < 8; dir++) {
            int base = indexAt(cx + DIR_X[dir], cz + DIR_Z[dir]);
            boolean level = false;
            for (int j = 0; base >= 0 && j < MAX_SLOTS && heights[base + j] >= 0; j++) {
                int hn = heights[base + j];
                level |= hn == hc;
                int top = Math.max(hn, hc) + clearance;
                if (hc - hn > jump || headroom[base + j] < top || rc < top) continue;
                // A diagonal move passes both corner columns, clear from step height over the
                // lower end: no jumping across a corner.
                int low = Math.min(hn, hc) + 2;
                if ((dir & 1) != 0 && !(columnOpen(cx + DIR_X[dir], cz, low, top)
                        && columnOpen(cx, cz + DIR_Z[dir], low, top))) continue;
                walks |= 1L << dir * 6 + j;
            }
            // Ground level with this node next to it leaves no gap to leap and nothing to dig.
            if (level) continue;
            leaps |= (long) findLeap(cx, cz, hc, rc, dir) << dir * 6;
            if ((dir & 1) == 0) digs |= (long) findDig(cx, cz, hc, dir) << dir / 2 * 12;
        }
        neighborLinks[c] = walks;
        diagonalLinks[c] = leaps;
        jumpLinks[c] = digs;

        int flag = flags[c] & FLAG_WADING, aim = 0;
        for (int dir = 0; dir < 8; dir += 2) {
            boolean abyss = isAbyss(cx + DIR_X[dir], cz + DIR_Z[dir], hc);
            if (abyss) flag |= FLAG_RIM;
            if (abyss || wallBeside(cx, cz, hc, dir)) {
                // A drop or wall on one side moves the aim point a quarter metre away from it.
                int shift = dir == 0 || dir == 4 ? 0 : 2;
                aim ^= (DIR_X[dir] + DIR_Z[dir] > 0 ? 2 : 1) << shift;
            }
        }
        // Walls on both sides of an axis cancel out.
        if ((aim & 3) == 3) aim &= ~3;
        if ((aim & 12) == 12) aim &= ~12;
        flags[c] = (byte) flag;
        aims[c] = (byte) aim;
        slopes[c] = (byte) ((flag & FLAG_WADING) != 0 ? WADING_COST : 0);
    }

    private boolean columnOpen(int cx, int cz, int y0, int y1) {
        // A node at or under y0 whose free space reaches y1 answers without reading voxels.
        int base = indexAt(cx, cz);
        for (int k = 0; base >= 0 && k < MAX_SLOTS && heights[base + k] >= 0 && heights[base + k] <= y0; k++)
            if (headroom[base + k] >= y1) return true;
        return open((originX + cx) * 2, (originZ + cz) * 2, y0, y1);
    }

    /** Whether a body flies through the column with its feet at height h. */
    private boolean columnFits(int cx, int cz, int h) {
        int x = (originX + cx) * 2, z = (originZ + cz) * 2;
        if (!open(x, z, h, h + clearance + 1)) return false;
        for (int y = h + 2; y < h + clearance; y++) if (!sidesClear(x, z, y)) return false;
        return true;
    }

    /** A column in the region that is open at the height but has nothing to stand on near it. */
    private boolean isAbyss(int cx, int cz, int h) {
        if (cx < 0 || cz < 0 || cx >= regionW || cz >= regionH) return false;
        int base = indexAt(cx, cz);
        return (base < 0 || heights[base] < 0 || heights[base] > h + jump) && columnOpen(cx, cz, h, h + clearance);
    }

    /** A blocking voxel right beside the column, above step height. */
    private boolean wallBeside(int cx, int cz, int h, int dir) {
        if (columnOpen(cx + DIR_X[dir], cz + DIR_Z[dir], h + 2, h + clearance)) return false;
        int x = (originX + cx) * 2 + (DIR_X[dir] > 0 ? 2 : DIR_X[dir]);
        int z = (originZ + cz) * 2 + (DIR_Z[dir] > 0 ? 2 : DIR_Z[dir]);
        for (int y = h + 2; y < h + clearance; y++)
            if (!lineClear(x, z, DIR_Z[dir] != 0 ? 1 : 0, DIR_X[dir] != 0 ? 1 : 0, y)) return true;
        return false;
    }

    /** Whether a column has a node within the landing window of a take-off at height h. */
    private boolean landable(int cx, int cz, int h) {
        int base = indexAt(cx, cz);
        for (int k = 0; base >= 0 && k < MAX_SLOTS && heights[base + k] >= 0; k++)
            if (heights[base + k] >= h - 2 * jump && heights[base + k] <= h + 1) return true;
        return false;
    }

    /**
     * The leap into the node at column (cx, cz), height hc, from the direction: the nearest
     * take-off whose first landing over a gap is this node. Returns slot + 1 | distance - 1 << 3,
     * or 0.
     */
    private int findLeap(int cx, int cz, int hc, int rc, int dir) {
        for (int steps = 2; steps <= maxLeap(dir); steps++) {
            int base = indexAt(cx + steps * DIR_X[dir], cz + steps * DIR_Z[dir]);
            for (int j = 0; base >= 0 && j < MAX_SLOTS && heights[base + j] >= 0; j++) {
                int ha = heights[base + j];
                if (hc < ha - 2 * jump || hc > ha + 1) continue;
                int top = Math.max(ha, hc) + clearance;
                if (headroom[base + j] < top || rc < top || !highestLanding(cx, cz, hc, ha)) continue;
                boolean gap = true;
                for (int t = 1; t < steps && gap; t++) {
                    int gx = cx + t * DIR_X[dir], gz = cz + t * DIR_Z[dir];
                    gap = !landable(gx, gz, ha) && columnFits(gx, gz, ha);
                }
                if (gap) return j + 1 | steps - 1 << 3;
            }
        }
        return 0;
    }

    private boolean highestLanding(int cx, int cz, int hc, int ha) {
        int base = indexAt(cx, cz);
        for (int k = 0; k < MAX_SLOTS && heights[base + k] >= 0; k++)
            if (heights[base + k] > hc && heights[base + k] <= ha + 1) return false;
        return true;
    }

    /**
     * The tunnel into the node from the straight direction: the nearest digger at about the same
     * height behind diggable blocks. Returns slot + 1 | distance - 1 << 3 | cost << 6, or 0.
     */
    private int findDig(int cx, int cz, int hc, int dir) {
        for (int steps = 2; steps <= MAX_DIG; steps++) {
            int base = indexAt(cx + steps * DIR_X[dir], cz + steps * DIR_Z[dir]);
            for (int j = 0; base >= 0 && j < MAX_SLOTS && heights[base + j] >= 0; j++) {
                int ha = heights[base + j];
                if (Math.abs(ha - hc) > 2) continue;
                int units = 0;
                boolean solid = false;
                for (int t = 1; t < steps && units >= 0; t++) {
                    int gx = cx + t * DIR_X[dir], gz = cz + t * DIR_Z[dir];
                    int cost = hasNodeNear(gx, gz, ha) ? -1 : digUnits(gx, gz, ha);
                    units = cost < 0 ? -1 : units + cost;
                    solid |= cost > 0;
                }
                if (units >= 0 && solid) return j + 1 | steps - 1 << 3 | Math.min(63, units) << 6;
            }
        }
        return 0;
    }

    private boolean hasNodeNear(int cx, int cz, int h) {
        int base = indexAt(cx, cz);
        for (int k = 0; base >= 0 && k < MAX_SLOTS && heights[base + k] >= 0; k++)
            if (Math.abs(heights[base + k] - h) <= 2) return true;
        return false;
    }

    /**
     * Cost to dig a body-high tunnel through a column at height h: the hardest block's step value,
     * or -1 when it holds lava or an undiggable block or has no floor.
     */
    private int digUnits(int cx, int cz, int h) {
        int x = (originX + cx) * 2, z = (originZ + cz) * 2;
        if (!supported(x, z, h - 1)) return -1;
        int units = 0;
        for (int y = h; y < h + clearance; y++) {
            for (int i = 0; i < 4; i++) {
                int f = flags(x + (i & 1), y, z + (i >> 1));
                if ((f & 3) == VoxelGrid.FLAG_LADDER || (f & VoxelGrid.FLAG_TALL) != 0) return -1;
                if ((f & VoxelGrid.FLAG_SOLID) != 0)
                    units = Math.max(units, VoxelGrid.heightSteps[voxels.getBlock(x + (i & 1), y, z + (i >> 1)) & 0xFF]);
            }
        }
        return units;
    }
}
