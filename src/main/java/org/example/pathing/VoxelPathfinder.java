/*
 * Builds a coarse navigation grid from a VoxelGrid, with each cell summarising a 2x2x2 block of
 * source samples, and runs A* searches over it. The constructor classifies every cell once.
 * Afterwards refreshChunks marks 16-sample chunks whose edit value changed, and rebuildNextChunk
 * recomputes one 8x8-cell column per call and bumps version. Callers enqueue PathRequest objects
 * with requestPath, then call processRequests with an expansion budget. One search at a time lives
 * in the shared node, hash and heap arrays and may span several calls before finishPath copies the
 * route into the request.
 */
package org.example.pathing;

import java.util.Arrays;

import org.example.terrain.World;

/** A* pathfinding over a coarse voxel grid (2x2x2 source cells per cell), rebuilt
 *  per chunk as the source changes, with queued searches run under a budget. */
public final class VoxelPathfinder {
  /**
   * Value every cell starts with, and the value the border cells keep. It is also the stored
   * impassable classification and what getCell returns out of range, so it is never open.
   */
  public static final int STATE_UNKNOWN = 2;
  public static final float UNIT_SCALE = 1.0F;
  /** Longest jump, in cells. */
  public static final int MAX_DROP = 6;
  /** Height allowance above the world surface when bounding the grid. */
  public static final int HEIGHT_PAD = 30;
  /** Cost numerator (/10) for entering an open cell beside a wall. */
  public static final int DIAGONAL_PENALTY = 13;
  /** Cost numerator (/10) for entering an open cell with neither floor nor wall beside it. */
  public static final int OPEN_PENALTY = 20;
  public static final int FLAG_SOLID = 1;
  public static final int FLAG_IMPASSABLE = 2;
  public static final int FLAG_OPEN = 4;
  public static final int FLAG_FLOOR = 8;
  public static final int FLAG_CEILING = 16;
  public static final int FLAG_WALL = 32;
  /**
   * Size of the per-search node arrays; together with NODE_MARGIN it caps how many distinct cells
   * one search may touch.
   */
  public static final int MAX_NODES = 60000;
  /**
   * Headroom below MAX_NODES. Expansion stops once nodeCount reaches 59936, and one expansion adds
   * at most 18 neighbours plus 8 directions x 5 jump distances = 58 nodes, so 59935 + 58 stays
   * under 60000.
   */
  static final int NODE_MARGIN = 64;
  /**
   * Slot count of the node hash; with at most 60000 entries the table is under half full, so
   * linear probing always finds an empty slot.
   */
  static final int HASH_SIZE = 131072;
  static final int HASH_MASK = 131071;

  private final VoxelGrid source;
  /**
   * Grid dimensions are in cells and the origin is in source samples; one cell spans two samples
   * on each axis.
   */
  public final int sizeX, sizeY, sizeZ;
  public final int originX, originY, originZ;
  /**
   * Each axis gets a one-cell border on both sides, so neighbour lookups from any real cell stay
   * inside cells; border cells keep STATE_UNKNOWN and are never open.
   */
  private final int paddedSizeX, paddedSizeY, paddedSizeZ;
  /** One byte per cell: bit0 solid, bit1 impassable; open cells (bit2) also carry
   *  bit3 floor below, bit4 ceiling above, bit5 wall beside. */
  private final byte[] cells;
  /**
   * Chunk range in 16-sample units; each chunk covers 8x8 cells in x and z over the full height.
   */
  private final int chunkOriginX, chunkOriginZ, chunksX, chunksZ;
  /** Last seen per-chunk edit values and dirty marks, refreshed by {@link #refreshChunks()}. */
  private final int[] chunkIds;
  private final boolean[] chunkDirty;
  /**
   * dirtyCount tracks how many chunkDirty entries are true; dirtyCursor is where the next
   * round-robin scan begins.
   */
  private int dirtyCount, dirtyCursor;
  /**
   * Set when the running request's endpoints change, so processRequests restarts that search.
   */
  private boolean goalChanged;
  /**
   * Incremented by every rebuildRegion call, so it is 1 after construction; requests record it in
   * stamp.
   */
  public int version;

  /**
   * Polls the source's edit value for every chunk and marks changed ones dirty without rebuilding;
   * the return counts this call's changes, including chunks that were already dirty.
   */
  public int refreshChunks() {
    int changed = 0;
    for (int i = 0; i < chunksX * chunksZ; i++) {
      int id = source.getChunkEdits(chunkOriginX + i % chunksX, chunkOriginZ + i / chunksX);
      if (id != chunkIds[i]) { chunkIds[i] = id; if (!chunkDirty[i]) { chunkDirty[i] = true; dirtyCount++; } changed++; }
    }
    return changed;
  }
  public boolean hasDirtyChunks() { return dirtyCount > 0; }
  /**
   * Rebuilds at most one dirty chunk, scanning from the cursor and wrapping, so repeated calls
   * visit dirty chunks in rotation. For chunk index 5 with chunksX 3 it rebuilds cells x 16..23, z
   * 8..15, clipped to the grid.
   */
  public boolean rebuildNextChunk() {
    if (dirtyCount == 0) return false;
    int total = chunksX * chunksZ;
    int span = 8;
    for (int n = 0; n < total; n++) {
      int i = (dirtyCursor + n) % total;
      if (!chunkDirty[i]) continue;
      dirtyCursor = i + 1;
      chunkDirty[i] = false; dirtyCount--;
      int minX = (i % chunksX) * span, minZ = (i / chunksX) * span;
      rebuildRegion(minX, minZ, Math.min(sizeX - 1, minX + span - 1), Math.min(sizeZ - 1, minZ + span - 1));
      return true;
    }
    return false;
  }
  /**
   * Picks up all pending edits and rebuilds every dirty chunk before returning.
   */
  public int updateAll() { int changed = refreshChunks(); while (rebuildNextChunk()); return changed; }

  /**
   * Index offsets and step costs for the 18 face and edge neighbours in the padded layout;
   * three-axis corner moves are excluded. For an edge move, cornerOffsetA and cornerOffsetB are
   * the two single-axis steps that compose it.
   */
  private final int[] neighborOffsets = new int[18];
  private final int[] neighborCosts = new int[18];
  private final int[] cornerOffsetA = new int[18];
  private final int[] cornerOffsetB = new int[18];

  /**
   * Caller-owned request and result buffer; path holds cell indices from the start onward, and its
   * capacity limits how many are kept.
   */
  public static final class PathRequest {
    public final int[] path;
    public int pathLength;
    /** Whether the finished search reached the goal cell. */
    public boolean partial;
    /** Set once the request has finished, including immediate failures. */
    public boolean done;
    /** Grid version the result was computed or validated against. */
    public int stamp;
    final VoxelPathfinder owner;
    /**
     * Snapped endpoint cells, -1 when no open cell was found nearby.
     */
    int startNode, goalNode;
    /**
     * True while the request waits in the queue or is being searched.
     */
    boolean queued;
    public PathRequest(VoxelPathfinder owner, int capacity) { this.owner = owner; path = new int[capacity]; }
    /**
     * Writes the world-space centre of the path's index-th cell into out[0..2].
     */
    public void pointAt(int index, float[] out) { owner.cellCenter(path[index], out); }
  }

  /**
   * World coordinates are divided by 0.5 to get source samples. X and z bounds snap outward to
   * multiples of 16 and are clamped to the source, and y snaps down to an even sample. Example:
   * minX 3.2 gives sample 6, snapped to 0; maxX 20 gives 40, rounded up to 48; sizeX is then 24
   * cells and chunksX 3.
   */
  public VoxelPathfinder(VoxelGrid source, float worldMinX, float worldMinZ, float worldMaxX,
      float worldMaxZ, float worldMinY, float worldMaxY) {
    this.source = source;
    int minCellX = Math.max(0, (int) Math.floor(worldMinX / 0.5f) / 16 * 16);
    int minCellZ = Math.max(0, (int) Math.floor(worldMinZ / 0.5f) / 16 * 16);
    int maxCellX = Math.min(source.width, ((int) Math.ceil(worldMaxX / 0.5f) + 16 - 1)
        / 16 * 16);
    int maxCellZ = Math.min(source.depth, ((int) Math.ceil(worldMaxZ / 0.5f) + 16 - 1)
        / 16 * 16);
    originX = minCellX; originZ = minCellZ;
    // The lower y limit is 0 when the source reports solidBelow, otherwise -8.
    originY = Math.max(source.solidBelow ? 0 : -8, (int) Math.floor(worldMinY / 0.5f) / 2 * 2);
    sizeX = (maxCellX - minCellX) / 2; sizeZ = (maxCellZ - minCellZ) / 2;
    // Rounds the y span up to whole cells, with at least two layers.
    sizeY = Math.max(2, ((int) Math.ceil(worldMaxY / 0.5f) - originY + 2 - 1) / 2);
    paddedSizeX = sizeX + 2; paddedSizeY = sizeY + 2; paddedSizeZ = sizeZ + 2;
    cells = new byte[paddedSizeX * paddedSizeY * paddedSizeZ];
    Arrays.fill(cells, (byte) STATE_UNKNOWN);

    int count = 0;
    // Enumerates the 26 surrounding offsets and keeps the 6 with one non-zero axis (cost 10) and
    // the 12 with two (cost 14).
    for (int cellY = -1; cellY <= 1; cellY++)
      for (int cellZ = -1; cellZ <= 1; cellZ++)
        for (int cellX = -1; cellX <= 1; cellX++) {
          int axes = Math.abs(cellX) + Math.abs(cellZ) + Math.abs(cellY);
          if (axes == 0 || axes == 3) continue;
          neighborOffsets[count] = cellX + cellZ * paddedSizeX + cellY * paddedSizeX * paddedSizeY;
          neighborCosts[count] = axes == 1 ? 10 : 14;
          if (axes == 2) {
            int a = 0, b = 0;
            // Each edge move splits into two single-axis offsets; expandNodes refuses the move
            // only when both are solid.
            if (cellX != 0 && cellZ != 0) { a = cellX; b = cellZ * paddedSizeX; }
            else if (cellX != 0) { a = cellX; b = cellY * paddedSizeX * paddedSizeY; }
            else { a = cellZ * paddedSizeX; b = cellY * paddedSizeX * paddedSizeY; }
            cornerOffsetA[count] = a; cornerOffsetB[count] = b;
          }
          count++;
        }

    // Seeds chunkIds with the current edit values so the first refreshChunks reports only later
    // edits.
    chunkOriginX = minCellX / 16; chunkOriginZ = minCellZ / 16;
    chunksX = Math.max(1, (maxCellX - minCellX) / 16);
    chunksZ = Math.max(1, (maxCellZ - minCellZ) / 16);
    chunkIds = new int[chunksX * chunksZ];
    chunkDirty = new boolean[chunksX * chunksZ];
    for (int i = 0; i < chunkIds.length; i++) chunkIds[i] = source.getChunkEdits(chunkOriginX + i % chunksX, chunkOriginZ + i / chunksX);
    // Classifies the whole grid once; later rebuilds are per chunk.
    rebuildRegion(0, 0, sizeX - 1, sizeZ - 1);
  }

  /** Builds a grid covering the level's bounds and the height range of its terrain. */
  public static VoxelPathfinder fromLevel(Level level, World world) {
    // Collects the lowest and highest non-negative terrain level; when none exists, both fall back
    // to the arena floor.
    int minTerrain = Integer.MAX_VALUE, maxTerrain = Integer.MIN_VALUE;
    for (int i = 0; i < level.terrainCount(); i++) { int ring = level.terrainLevel(i); if (ring >= 0) { minTerrain = Math.min(minTerrain, ring); maxTerrain = Math.max(maxTerrain, ring); } }
    if (minTerrain > maxTerrain) minTerrain = maxTerrain = World.toVoxel(world.arenaFloor);
    // The top is capped at HEIGHT_PAD above the arena floor before the extra 12 is added; the
    // bottom extends 4 below the lowest terrain.
    float high = Math.min(Level.levelHeight(maxTerrain), world.arenaFloor + HEIGHT_PAD) + 12f;
    float low = Level.levelHeight(minTerrain) - 4f;
    return new VoxelPathfinder(level.grid, level.originX * UNIT_SCALE, level.originZ * UNIT_SCALE,
        (level.originX + level.regionW) * UNIT_SCALE, (level.originZ + level.regionH) * UNIT_SCALE, low, high);
  }

  /**
   * Alias for fromLevel.
   */
  public static VoxelPathfinder build(Level level, World world) { return fromLevel(level, world); }
  public static VoxelPathfinder create(Level level, World world) { return fromLevel(level, world); }

  public int cellCount() { return cells.length; }
  /** Cheap content identity for deterministic terrain round-trip validation. */
  public long cellsHash() { return Arrays.hashCode(cells); }
  /**
   * Padded layout: x stride 1, y stride paddedSizeX, z stride paddedSizeX*paddedSizeY, with the
   * +1s skipping the border. Cell (0,0,0) maps to paddedSizeX*paddedSizeY + paddedSizeX + 1.
   */
  int cellIndex(int cellX, int cellY, int cellZ) {
    return ((cellZ + 1) * paddedSizeY + (cellY + 1)) * paddedSizeX + cellX + 1;
  }
  /**
   * Out-of-range indices read as STATE_UNKNOWN, the same value the border holds.
   */
  public int getCell(int index) {
    return index >= 0 && index < cells.length ? cells[index] : STATE_UNKNOWN;
  }

  /**
   * Works in two passes. The first stores the raw 0/1/2 class for every column in the region. The
   * second recomputes open, floor, ceiling and wall bits for the region plus a one-cell ring,
   * because those bits depend on neighbours that may have just changed.
   */
  private void rebuildRegion(int minX, int minZ, int maxX, int maxZ) {
    long start = System.nanoTime();
    for (int z = minZ; z <= maxZ; z++)
      for (int x = minX; x <= maxX; x++)
        for (int y = 0; y < sizeY; y++) cells[cellIndex(x, y, z)] = (byte) computeCell(x, y, z);
    int layerSize = paddedSizeX * paddedSizeY;
    for (int z = Math.max(0, minZ - 1); z <= Math.min(sizeZ - 1, maxZ + 1); z++)
      for (int x = Math.max(0, minX - 1); x <= Math.min(sizeX - 1, maxX + 1); x++)
        for (int y = 0; y < sizeY; y++) {
          // Masking drops previously derived bits, so ring cells outside the region are recomputed
          // from their raw class.
          int i = cellIndex(x, y, z), flags = cells[i] & (FLAG_SOLID | FLAG_IMPASSABLE);
          if (flags == 0) {
            // Below and above are the y neighbours at stride paddedSizeX; walls are the four x and
            // z face neighbours.
            boolean below = (cells[i - paddedSizeX] & FLAG_SOLID) != 0;
            boolean above = (cells[i + paddedSizeX] & FLAG_SOLID) != 0;
            boolean wall = ((cells[i - 1] | cells[i + 1] | cells[i - layerSize]
                | cells[i + layerSize]) & FLAG_SOLID) != 0;
            if (below) flags |= 8;
            if (above) flags |= 16;
            if (wall) flags |= 32;
            // A free cell is marked open only when it touches solid somewhere; a cell with nothing
            // solid around it stays 0 and the search never enters it.
            if (flags != 0) flags |= 4;
          }
          cells[i] = (byte) flags;
        }
    version++;
    lastBuildNanos = System.nanoTime() - start;
  }

  /** Classifies a cell from its 2x2x2 source samples: 1 if any sample is solid,
   *  2 if any carries source flag 2 or at least four carry source flag 4, else 0. */
  private int computeCell(int cellX, int cellY, int cellZ) {
    // Maps a cell to its lowest source sample; cell (3,0,0) with origin 0 reads samples x 6..7.
    int sourceX = originX + cellX * 2, sourceY = originY + cellY * 2, sourceZ = originZ + cellZ * 2;
    int flags = 0, traversable = 0;
    for (int x = 0; x < 2; x++)
      for (int z = 0; z < 2; z++)
        for (int y = 0; y < 2; y++) {
          int cell = source.getFlags(sourceX + x, sourceY + y, sourceZ + z);
          flags |= cell;
          if ((cell & 4) != 0) traversable++;
        }
    if ((flags & 1) != 0) return 1;
    // Solid wins over impassable. Example: three samples with bit 4 and none with bit 1 or 2 gives
    // 0.
    if ((flags & 2) != 0 || traversable >= 4) return 2;
    return 0;
  }

  /** Returns the cell index containing the world position, or -1 outside the grid. */
  public int cellAt(float x, float y, float z) {
    // Converts world units to samples (/0.5), subtracts the origin, then halves to cells. Floor
    // sends positions just below the origin to -1, so they fail the bounds test. Example: x 5.3
    // with originX 0 gives 10.6, then cell 5.
    int cellX = (int) Math.floor((x / 0.5f - originX) / 2f);
    int cellY = (int) Math.floor((y / 0.5f - originY) / 2f);
    int cellZ = (int) Math.floor((z / 0.5f - originZ) / 2f);
    if (cellX >= 0 && cellY >= 0 && cellZ >= 0 && cellX < sizeX && cellY < sizeY && cellZ < sizeZ)
      return cellIndex(cellX, cellY, cellZ);
    return -1;
  }

  /** Finds the closest open cell within the radius, weighting upward offsets
   *  three times as heavily; returns -1 if there is none. */
  public int nearestWalkable(float x, float y, float z, int radius) {
    int index = cellAt(x, y, z);
    if (index < 0) return -1;
    // A cell that is already open is returned without searching.
    if ((cells[index] & FLAG_OPEN) != 0) return index;
    int best = -1, bestDistance = Integer.MAX_VALUE, layerSize = paddedSizeX * paddedSizeY;
    int baseX = cellX(index), baseY = cellY(index), baseZ = cellZ(index);
    // Scans the whole (2r+1)^3 cube, 343 cells for radius 3; the strict comparison keeps the first
    // of equal candidates in z, y, x order.
    for (int dz = -radius; dz <= radius; dz++)
      for (int dy = -radius; dy <= radius; dy++)
        for (int dx = -radius; dx <= radius; dx++) {
          if (baseX + dx < 0 || baseX + dx >= sizeX || baseY + dy < 0 || baseY + dy >= sizeY
              || baseZ + dz < 0 || baseZ + dz >= sizeZ) continue;
          int candidate = index + dx + dy * paddedSizeX + dz * layerSize;
          if ((cells[candidate] & FLAG_OPEN) == 0) continue;
          // Example: one up scores 3, one down scores 1, and one diagonal step in x and z scores
          // 2, so a cell below is preferred.
          int distance = dx * dx + dz * dz + (dy > 0 ? 3 : 1) * dy * dy;
          if (distance < bestDistance) { bestDistance = distance; best = candidate; }
        }
    return best;
  }

  /**
   * Inverse of cellAt: the centre is (origin + 2c + 1) * 0.5 in world units, so x cell 5 with
   * originX 0 gives 5.5.
   */
  public void cellCenter(int index, float[] out) {
    int cellX = index % paddedSizeX - 1, cellY = index / paddedSizeX % paddedSizeY - 1,
        cellZ = index / (paddedSizeX * paddedSizeY) - 1;
    out[0] = (originX + cellX * 2 + 1f) * 0.5f;
    out[1] = (originY + cellY * 2 + 1f) * 0.5f;
    out[2] = (originZ + cellZ * 2 + 1f) * 0.5f;
  }

  /** Estimates a unit surface normal from nearby solid cells; returns world-up
   *  when no neighbour is solid. */
  public void cellNormal(int index, float[] out) {
    int layerSize = paddedSizeX * paddedSizeY;
    float nx = 0f, ny = 0f, nz = 0f;
    // Each solid face neighbour adds a unit vector pointing away from it, and opposite solids
    // cancel. Solid below and at -x gives (1,1,0)/sqrt2.
    if ((cells[index - 1] & FLAG_SOLID) != 0) nx += 1f;
    if ((cells[index + 1] & FLAG_SOLID) != 0) nx -= 1f;
    if ((cells[index - paddedSizeX] & FLAG_SOLID) != 0) ny += 1f;
    if ((cells[index + paddedSizeX] & FLAG_SOLID) != 0) ny -= 1f;
    if ((cells[index - layerSize] & FLAG_SOLID) != 0) nz += 1f;
    if ((cells[index + layerSize] & FLAG_SOLID) != 0) nz -= 1f;
    float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
    if (length < .001f) { out[0] = 0f; out[1] = 1f; out[2] = 0f; }
    else { out[0] = nx / length; out[1] = ny / length; out[2] = nz / length; }
  }

  /**
   * Inverse of cellIndex; the -1 removes the border offset.
   */
  public int cellX(int index) { return index % paddedSizeX - 1; }
  public int cellY(int index) { return index / paddedSizeX % paddedSizeY - 1; }
  public int cellZ(int index) { return index / (paddedSizeX * paddedSizeY) - 1; }

  /** Revalidates a completed request against the current grid geometry and edits. */
  public boolean validatePath(PathRequest request) {
    // Checks that each cell is still open and each consecutive pair is still a move canStep
    // accepts; an empty path passes and is restamped with the current version.
    for (int i = 0; i < request.pathLength; i++) {
      if ((cells[request.path[i]] & FLAG_OPEN) == 0) return false;
      if (i > 0 && !canStep(request.path[i - 1], request.path[i])) return false;
    }
    request.stamp = version;
    return true;
  }

  /**
   * Accepts single-axis steps, two-axis steps unless both corner cells are solid, and straight or
   * 45-degree jumps. Three-axis moves and a zero move return false.
   */
  boolean canStep(int from, int to) {
    int dx = cellX(to) - cellX(from), dy = cellY(to) - cellY(from), dz = cellZ(to) - cellZ(from);
    int ax = Math.abs(dx), ay = Math.abs(dy), az = Math.abs(dz);
    if (ax > 1 || ay > 1 || az > 1) {
      // Jump edge: a straight or diagonal run between floored cells with a clear path.
      int span = Math.max(ax, az);
      // Jumps need floor under both ends, at most MAX_DROP cells horizontally, and a rise of at
      // most 1 or a drop of at most 4.
      if ((cells[from] & FLAG_FLOOR) == 0 || (cells[to] & FLAG_FLOOR) == 0
          || span > MAX_DROP || dy > 1 || dy < -(MAX_DROP - 2)) return false;
      // Horizontal offsets must be straight or equal in magnitude; dx 3, dz 2 is rejected.
      if ((ax != 0 && ax != span) || (az != 0 && az != span)) return false;
      int step = Integer.signum(dx) + Integer.signum(dz) * paddedSizeX * paddedSizeY;
      // Every intermediate cell at the start height, and the cell above it, must be free of solid.
      for (int i = 1; i < span; i++)
        if ((cells[from + i * step] & FLAG_SOLID) != 0
            || (cells[from + i * step + paddedSizeX] & FLAG_SOLID) != 0) return false;
      return true;
    }
    int axes = ax + ay + az;
    if (axes == 1) return true;
    if (axes != 2) return false;
    // Picks the two single-axis offsets the move combines; the step is allowed if either is not
    // solid.
    int corner1 = ax != 0 ? dx : dy * paddedSizeX, corner2 = az != 0 ? dz * paddedSizeX * paddedSizeY : dy * paddedSizeX;
    return (cells[from + corner1] & FLAG_SOLID) == 0
        || (cells[from + corner2] & FLAG_SOLID) == 0;
  }

  /**
   * Per-search state reused by every search: an open-addressed map from cell to node id; per-node
   * cell, best cost and parent; and a binary min-heap whose position for each node is in heapIndex
   * (-1 never queued, -2 popped).
   */
  private final int[] hashKeys = new int[1 << 17], hashValues = new int[1 << 17];
  private final int[] nodeCell = new int[MAX_NODES], nodeCost = new int[MAX_NODES], nodeParent = new int[MAX_NODES];
  private final int[] heapIndex = new int[MAX_NODES], heapNodes = new int[MAX_NODES], heapCost = new int[MAX_NODES];
  /**
   * bestNode is the expanded node with the lowest heuristic so far, used as the endpoint when the
   * goal is not reached.
   */
  private int nodeCount, heapSize, goalCell, bestNode, bestHeuristic, goalX, goalY, goalZ;
  private PathRequest activeRequest;
  /**
   * Ring buffer of up to 32 waiting requests, read from queueHead.
   */
  private final PathRequest[] requestQueue = new PathRequest[32];
  private int queueHead, queueSize;
  public int lastNodeCount;
  /**
   * Timing and node count of the last finished search; searchNanos accumulates over all calls of
   * the running search.
   */
  public long lastSearchNanos;
  public long lastBuildNanos;
  private long searchNanos;
  private boolean goalReached;
  private int goalNode;
  /**
   * Grid version when the running search began, copied into the result stamp.
   */
  private int startVersion;

  /**
   * Snaps the start within 2 cells and the goal within 3 to open cells. A request already queued
   * keeps its slot and just gets new endpoints. If it is the running one, a valid update restarts
   * its search and an invalid one ends it with an empty result. Returns false only when a new
   * request finds all 32 slots taken; a missing endpoint completes the request at once with an
   * empty path.
   */
  public boolean requestPath(PathRequest request, float sx, float sy, float sz, float gx, float gy, float gz) {
    int startNode = nearestWalkable(sx, sy, sz, 2);
    int endNode = nearestWalkable(gx, gy, gz, 3);
    if (request.queued) {
      request.startNode = startNode;
      request.goalNode = endNode;
      request.done = false;
      if (request == activeRequest) {
        if (startNode >= 0 && endNode >= 0) goalChanged = true;
        else { activeRequest = null; goalChanged = false; resetRequest(request); }
      }
      return true;
    }
    if (startNode < 0 || endNode < 0) { resetRequest(request); return true; }
    if (queueSize == requestQueue.length) return false;
    request.startNode = startNode; request.goalNode = endNode;
    request.queued = true; request.done = false;
    requestQueue[(queueHead + queueSize) % requestQueue.length] = request; queueSize++;
    return true;
  }

  private void resetRequest(PathRequest request) {
    request.pathLength = 0;
    request.partial = false;
    request.done = true;
    request.queued = false;
    request.stamp = version;
  }

  public boolean hasPendingRequests() { return activeRequest != null || queueSize > 0; }

  /** Advances queued jobs cooperatively. Returns true when no work remains. */
  public boolean processRequests(int budget) {
    // Budget is counted in node expansions. Requests whose endpoints became invalid while waiting
    // are finished empty when dequeued, without using budget.
    while (budget > 0) {
      if (activeRequest == null) {
        if (queueSize == 0) break;
        PathRequest next = requestQueue[queueHead]; requestQueue[queueHead] = null;
        queueHead = (queueHead + 1) % requestQueue.length; queueSize--;
        if (next.startNode < 0 || next.goalNode < 0) { resetRequest(next); continue; }
        activeRequest = next; goalChanged = false; startSearch(next.startNode, next.goalNode);
      } else if (goalChanged) {
        // Restarting discards the partial search for the old endpoints.
        goalChanged = false; startSearch(activeRequest.startNode, activeRequest.goalNode);
      }
      long start = System.nanoTime();
      int used = expandNodes(budget); searchNanos += System.nanoTime() - start; budget -= used;
      // Keep the search across calls; finish on reaching the goal, exhausting the heap or the node limit.
      if (activeRequest != null && (heapSize == 0 || nodeCount >= MAX_NODES - NODE_MARGIN || goalReached))
        finishPath();
    }
    return activeRequest == null && queueSize == 0;
  }

  /**
   * Runs every pending request, not only this one, until the queue is empty.
   */
  public void findPath(PathRequest request, float sx, float sy, float sz, float gx, float gy, float gz) {
    requestPath(request, sx, sy, sz, gx, gy, gz);
    while (!processRequests(Integer.MAX_VALUE)) { }
  }

  private void startSearch(int start, int goal) {
    // Clearing the hash keys forgets every node from the previous search; the node arrays are
    // overwritten as ids are reissued.
    Arrays.fill(hashKeys, 0); nodeCount = heapSize = 0; goalCell = goal;
    goalX = cellX(goal); goalY = cellY(goal); goalZ = cellZ(goal);
    goalReached = false; searchNanos = 0; startVersion = version;
    int startNode = nodeIndex(start);
    nodeCost[startNode] = 0; nodeParent[startNode] = -1; bestNode = startNode;
    bestHeuristic = heuristic(start); heapPush(startNode, bestHeuristic);
  }

  private int heuristic(int cell) {
    int dx = cellX(cell) - goalX, dy = cellY(cell) - goalY, dz = cellZ(cell) - goalZ;
    // Straight-line distance in tenths of a cell, truncated: offsets 3, 0, 4 give 50, matching the
    // 10 per axis step cost.
    return (int) (10.0 * Math.sqrt(dx * dx + dy * dy + dz * dz));
  }

  private int nodeIndex(int cell) {
    // Keys are stored as cell + 1 so 0 can mark an empty slot, since index 0 is a valid border
    // index. New ids start at cost Integer.MAX_VALUE so any real cost replaces it.
    int slot = (cell * 0x9E3779B1) >>> 15 & HASH_MASK;
    while (true) {
      int key = hashKeys[slot];
      if (key == 0) { int id = nodeCount++; hashKeys[slot] = cell + 1; hashValues[slot] = id;
        nodeCell[id] = cell; nodeCost[id] = Integer.MAX_VALUE; heapIndex[id] = -1; return id; }
      if (key == cell + 1) return hashValues[slot];
      slot = (slot + 1) & hashKeys.length - 1;
    }
  }

  private int expandNodes(int budget) {
    int done = 0, sliceSize = paddedSizeX * paddedSizeY;
    // Stops at the budget, an empty heap or the node margin; reaching the goal returns at once
    // with goalReached set.
    while (heapSize > 0 && done < budget && nodeCount < MAX_NODES - NODE_MARGIN) {
      int node = heapPop(); done++; int cell = nodeCell[node];
      if (cell == goalCell) { goalReached = true; goalNode = node; return done; }
      int heuristic = heuristic(cell);
      if (heuristic < bestHeuristic) { bestHeuristic = heuristic; bestNode = node; }
      int cost = nodeCost[node];
      for (int i = 0; i < 18; i++) {
        int neighbour = cell + neighborOffsets[i];
        int flags = cells[neighbour];
        if ((flags & FLAG_OPEN) == 0) continue;
        // A two-axis move is refused only when both corner cells are solid.
        if (neighborCosts[i] == 14 && (cells[cell + cornerOffsetA[i]] & FLAG_SOLID) != 0
            && (cells[cell + cornerOffsetB[i]] & FLAG_SOLID) != 0) continue;
        int move = neighborCosts[i];
        // Entry cost depends on the target cell: the full move cost over a floor, x1.3 beside a
        // wall (integer division, so 14 becomes 18), otherwise doubled (10 becomes 20, 14 becomes
        // 28).
        int stepCost = (flags & FLAG_FLOOR) != 0 ? move
            : (flags & FLAG_WALL) != 0 ? move * DIAGONAL_PENALTY / 10
            : move * 2;
        relaxNode(node, neighbour, cost + stepCost);
      }
      // Jump edges from a floored cell across a gap with no floor next to it.
      if ((cells[cell] & FLAG_FLOOR) != 0) {
        for (int direction = 0; direction < 8; direction++) {
          // Direction pairs come from Level's tables; each step moves in x and z only.
          int dx = Level.DIRECTION_X[direction], dz = Level.DIRECTION_Z[direction], step = dx + dz * sliceSize,
              next = cell + step;
          // The first cell over must be a gap: not solid, not floored, and with no solid under it.
          if ((cells[next] & (FLAG_SOLID | FLAG_FLOOR)) != 0
              || (cells[next - paddedSizeX] & FLAG_SOLID) != 0) continue;
          // Tries every distance from 2 to MAX_DROP, so one direction may add several landings; a
          // blocked midpoint or the grid edge stops it.
          for (int distance = 2; distance <= MAX_DROP; distance++) {
            int mid = cell + (distance - 1) * step;
            if ((cells[mid] & FLAG_SOLID) != 0
                || (cells[mid + paddedSizeX] & FLAG_SOLID) != 0) break;
            int target = cell + distance * step;
            int targetX = cellX(cell) + distance * dx, targetZ = cellZ(cell) + distance * dz, y = cellY(cell);
            if (targetX < 0 || targetZ < 0 || targetX >= sizeX || targetZ >= sizeZ) break;
            // Land on the highest open, floored cell from one up to four down.
            for (int deltaY = 1; deltaY >= -(MAX_DROP - 2); deltaY--) {
              if (y + deltaY < 0 || y + deltaY >= sizeY) continue;
              int deposit = target + deltaY * paddedSizeX;
              if ((cells[deposit] & (FLAG_OPEN | FLAG_FLOOR)) == (FLAG_OPEN | FLAG_FLOOR)) {
                // Jump cost is 10 per cell, a flat 30, and 3 per level of height change: distance
                // 3 landing 2 down costs 66.
                relaxNode(node, deposit, cost + 10 * distance + 30 + 3 * Math.abs(deltaY));
                break;
              }
            }
          }
        }
      }
    }
    return done;
  }

  /**
   * Updates only on a strictly cheaper cost. A node already popped (-2) is pushed again and so can
   * be reopened; a queued node is only sifted up, since its priority can only fall.
   */
  private void relaxNode(int parent, int cell, int newCost) {
    int node = nodeIndex(cell);
    if (newCost >= nodeCost[node]) return;
    nodeCost[node] = newCost; nodeParent[node] = parent;
    int priority = newCost + heuristic(cell);
    if (heapIndex[node] < 0) heapPush(node, priority); else heapDecrease(node, priority);
  }

  /**
   * Walks parent links from the goal, or from bestNode when the goal was not reached, counting the
   * chain, then writes it back to front. If the chain is longer than path, the cells nearest the
   * end are dropped: 10 cells into capacity 6 keeps the start and the next five.
   */
  private void finishPath() {
    PathRequest request = activeRequest;
    int target = goalReached ? goalNode : bestNode, count = 0;
    for (int node = target; node >= 0; node = nodeParent[node]) count++;
    int skipped = Math.max(0, count - request.path.length), written = count - skipped, ring = count - 1;
    for (int node = target; node >= 0; node = nodeParent[node], ring--) if (ring < written) request.path[ring] = nodeCell[node];
    request.pathLength = written;
    request.partial = goalReached;
    request.done = true;
    request.queued = false;
    // Stamped with the version at search start; validatePath can restamp it after later rebuilds.
    request.stamp = startVersion;
    lastNodeCount = nodeCount; lastSearchNanos = searchNanos; activeRequest = null;
  }

  private void heapPush(int node, int priority) {
    int index = heapSize++; heapNodes[index] = node; heapCost[index] = priority;
    heapIndex[node] = index; siftUp(index);
  }

  private void heapDecrease(int node, int priority) {
    int index = heapIndex[node]; heapCost[index] = priority; siftUp(index);
  }

  /**
   * Marks the popped node -2 and moves the last entry to the root before sifting down.
   */
  private int heapPop() {
    int node = heapNodes[0]; heapIndex[node] = -2; heapSize--;
    if (heapSize > 0) { heapNodes[0] = heapNodes[heapSize]; heapCost[0] = heapCost[heapSize];
      heapIndex[heapNodes[0]] = 0; siftDown(0); }
    return node;
  }

  private void siftUp(int index) {
    int node = heapNodes[index], cost = heapCost[index];
    while (index > 0) {
      // The parent of index i is (i - 1) / 2; an equal priority does not move the entry up.
      int parent = index - 1 >> 1; if (heapCost[parent] <= cost) break;
      heapNodes[index] = heapNodes[parent]; heapCost[index] = heapCost[parent];
      heapIndex[heapNodes[index]] = index; index = parent;
    }
    heapNodes[index] = node; heapCost[index] = cost; heapIndex[node] = index;
  }

  private void siftDown(int index) {
    int node = heapNodes[index], cost = heapCost[index];
    while (true) {
      int child = (index << 1) + 1; if (child >= heapSize) break;
      // Picks the cheaper child; the children of i are 2i + 1 and 2i + 2.
      if (child + 1 < heapSize && heapCost[child + 1] < heapCost[child]) child++;
      if (heapCost[child] >= cost) break;
      heapNodes[index] = heapNodes[child]; heapCost[index] = heapCost[child];
      heapIndex[heapNodes[index]] = index; index = child;
    }
    heapNodes[index] = node; heapCost[index] = cost; heapIndex[node] = index;
  }

}
