/*
 * Builds a goal-distance field over the grid's walkable nodes and answers steering queries from
 * it. A build starts with prepare, which snaps each target to a node and seeds it at cost 0.
 * advance then pops cells from a 1024-bucket queue and relaxes their links, optionally seeding
 * extra goal cells around the targets. Work arrays fill during the build and are swapped into the
 * committed costs, move codes and height snapshot only when the queue empties. Queries follow each
 * cell's move code toward the goal, and relocateBlock moves committed data when the grid
 * reorganises its storage.
 */
package org.example.pathing;

import java.util.Arrays;

public final class PathPlanner {

	/**
	 * Move kinds stored in bits 3-4 of a move code: expand writes 0 or 1 for neighbour links (1
	 * when the step drops more than 2 height units), 1 for diagonalLinks moves and 2 for jumpLinks
	 * moves; 3 marks a goal cell.
	 */
	public static final int MOVE_STRAIGHT = 0;
	public static final int MOVE_DIAGONAL = 1;
	public static final int MOVE_CLIMB = 2;
	public static final int MOVE_TARGET = 3;

	/**
	 * Cost of a cell the search has not reached; getCost also returns it for cells that fail
	 * isValid.
	 */
	public static final int INFINITE_COST = Integer.MAX_VALUE;

	public static final int MAX_WAYPOINTS = 8;

	/**
	 * Bucket count for the cost queue; it must stay a power of two so that BUCKET_MASK works as a
	 * modulus.
	 */
	static final int BUCKET_COUNT = 1024;
	static final int BUCKET_MASK = BUCKET_COUNT - 1;
	static final int SUBCELL_COUNT = 4;
	/**
	 * Radius used by spreadCosts: both the square scan of cells and the squared-distance cut-off
	 * around each target.
	 */
	public static final int LOOKUP_RADIUS = 16;
	public static final int BASE_STEP_COST = 100;
	public static final int SLOPE_COST_SCALE = 20;
	public static final int LONG_SEARCH_RANGE = 48;

	/**
	 * bucketPrev value for a cell already popped from the queue, so relax knows not to unlink it
	 * again.
	 */
	private static final int REMOVED_LINK = -2;

	public final Level grid;
	public final boolean jumpEnabled;

	public float reachThreshold = 0.5f;

	/**
	 * Committed results read by queries; heightSnapshot keeps the grid heights they were built on,
	 * so isValid can still trust unchanged cells after the map changes.
	 */
	private int[] costs = new int[0];
	private short[] moveCodes = new short[0];
	private short[] heightSnapshot = new short[0];
	private int cellCount;
	/**
	 * Grid version the committed results belong to; -1 before the first commit.
	 */
	private int mapVersion = -1;

	/**
	 * Build-time buffers, grown in prepare and swapped with the committed arrays in commitResults.
	 */
	private int[] workCosts = new int[0];
	private int[] bucketNext = new int[0];
	private int[] bucketPrev = new int[0];
	private short[] workMoves = new short[0];
	private short[] workHeights = new short[0];

	// Open cells are kept in doubly linked lists, bucketed by the low 10 bits of their cost.
	private final int[] bucketHeads = new int[BUCKET_COUNT];
	private int queuedCount;
	/**
	 * Running index into bucketHeads; only its low 10 bits are used, so it wraps around the
	 * buckets.
	 */
	private int bucketCursor;
	private int activeCellCount;
	private boolean isBuilding;
	private boolean spreadDone;
	private boolean goalSnapped;

	/**
	 * Targets as x,y,z triples; lastTargetPoints is the copy taken at the last prepare and
	 * resolvedPoints holds the snapped positions actually seeded.
	 */
	private final float[] targetPoints = new float[MAX_WAYPOINTS * 3];
	private final float[] lastTargetPoints = new float[MAX_WAYPOINTS * 3];
	private final float[] resolvedPoints = new float[MAX_WAYPOINTS * 3];
	private int targetCount;
	/**
	 * -1 forces targetsMoved to report true until the first prepare.
	 */
	private int builtTargetCount = -1;
	private int resolvedCount;
	/**
	 * Grid version captured by prepare and moved to mapVersion on commit.
	 */
	private int pendingMapVersion = -1;

	public boolean isReady;

	public boolean spreadApplied;

	public boolean committedGoalSnapped;

	/**
	 * Reset to 0 on each commit; isStale only reports moved targets once this reaches
	 * reachThreshold.
	 */
	public float staleness;

	/**
	 * Statistics of the last committed build, copied from the private counters below.
	 */
	public int lastExpanded;
	public int lastRuns;
	public long lastNanos;
	private int expandedCount;
	private int runCount;
	private long searchNanos;

	/**
	 * Written into snapshot slots that hold no copied data, so isValid accepts them only when
	 * versions match or the grid height equals this value.
	 */
	private static final short EMPTY_HEIGHT = -32768;

	static final float WALL_PUSH_GAIN = 6f;
	/**
	 * Output of pushFromWalls; wallPushY holds the z component of the push.
	 */
	private float wallPushX;
	private float wallPushY;

	public PathPlanner(Level grid, boolean jumpEnabled) {
		this.grid = grid;
		this.jumpEnabled = jumpEnabled;
		grid.attach(this);
	}

	/**
	 * Moves committed data from a layout of 64 rows with stride srcStride to one of 64 rows of
	 * width width. Arrays grow to fit, slots past the old cellCount start empty, and each source
	 * slot is emptied once copied. With srcStride 3 and width 4, destination column 3 has no
	 * source and is marked empty.
	 */
	void relocateBlock(int srcBase, int srcStride, int dstBase, int width) {
		if (!this.isReady) return;
		int dstEnd = dstBase + width * 64;
		int oldCount = this.cellCount;

		if (this.heightSnapshot.length < dstEnd) {
			this.costs = Arrays.copyOf(this.costs, dstEnd);
			this.moveCodes = Arrays.copyOf(this.moveCodes, dstEnd);
			this.heightSnapshot = Arrays.copyOf(this.heightSnapshot, dstEnd);
		}

		if (dstEnd > oldCount) {
			Arrays.fill(this.heightSnapshot, oldCount, dstEnd, EMPTY_HEIGHT);
			this.cellCount = dstEnd;
		}

		for (int row = 0; row < 64; row++) {
			for (int col = 0; col < width; col++) {
				int src = srcBase + row * srcStride + col;
				int dst = dstBase + row * width + col;
				if (col < srcStride && src < oldCount) {
					this.costs[dst] = this.costs[src];
					this.moveCodes[dst] = this.moveCodes[src];
					this.heightSnapshot[dst] = this.heightSnapshot[src];
					this.heightSnapshot[src] = EMPTY_HEIGHT;
				} else {
					this.heightSnapshot[dst] = EMPTY_HEIGHT;
				}
			}
		}
	}

	public void setTargets(float[] points, int count) {
		// Counts above MAX_WAYPOINTS are clamped to 8 targets.
		this.targetCount = Math.min(count, MAX_WAYPOINTS);
		System.arraycopy(points, 0, this.targetPoints, 0, this.targetCount * 3);
	}

	public void setTarget(float x, float y, float z) {
		this.targetPoints[0] = x;
		this.targetPoints[1] = y;
		this.targetPoints[2] = z;
		this.targetCount = 1;
	}

	public int getTargetCount() {
		return this.targetCount;
	}

	public boolean targetsMoved() {
		// A different target count from the last build counts as moved.
		if (this.targetCount != this.builtTargetCount) return true;
		for (int i = 0; i < this.targetCount * 3; i += 3) {
			float dx = this.targetPoints[i] - this.lastTargetPoints[i];
			float dy = this.targetPoints[i + 1] - this.lastTargetPoints[i + 1];
			float dz = this.targetPoints[i + 2] - this.lastTargetPoints[i + 2];
			// Squared compare: a target must move more than 0.75 units (0.5625 squared) to count.
			if (dx * dx + dy * dy + dz * dz > 0.75f * 0.75f) return true;
		}

		return false;
	}

	public boolean isStale() {
		// Results mid-build are never stale; a missing result or a grid change since the last
		// prepare always is.
		if (this.isBuilding) return false;
		if (!this.isReady || this.pendingMapVersion != this.grid.version) return true;
		return this.staleness >= this.reachThreshold && this.targetsMoved();
	}

	public boolean isMapChanged() {
		return this.isReady && this.mapVersion != this.grid.version;
	}

	public boolean isBuilding() {
		return this.isBuilding;
	}

	public void prepare() {
		// Drains the grid's pending build steps so node counts and heights are final before they
		// are copied.
		while (this.grid.stepBuild()) {
		}

		int capacity = this.grid.nodeCapacity();
		// Work arrays only grow, and their contents are reset below for the first count nodes.
		if (this.workCosts.length < capacity) {
			this.workCosts = new int[capacity];
			this.workMoves = new short[capacity];
			this.bucketNext = new int[capacity];
			this.bucketPrev = new int[capacity];
			this.workHeights = new short[capacity];
		}

		int count = this.grid.nodeCount;
		System.arraycopy(this.grid.heights, 0, this.workHeights, 0, count);
		Arrays.fill(this.workCosts, 0, count, INFINITE_COST);
		Arrays.fill(this.workMoves, 0, count, (short) -1);
		Arrays.fill(this.bucketHeads, -1);
		this.queuedCount = 0;
		this.bucketCursor = 0;
		this.activeCellCount = count;
		this.resolvedCount = 0;
		this.goalSnapped = false;
		this.spreadDone = false;

		for (int t = 0; t < this.targetCount; t++) {
			float x = this.targetPoints[t * 3];
			float y = this.targetPoints[t * 3 + 1];
			float z = this.targetPoints[t * 3 + 2];
			// Looks for a node within 3 first; failing that, a far search up to LONG_SEARCH_RANGE
			// snaps the target to that node's position and flags goalSnapped. Targets with no node
			// at all are skipped, so resolvedCount may end below targetCount.
			int node = this.grid.nearestNode(x, y, z, 3);
			if (node < 0) {
				node = this.grid.nearestNodeFar(x, y, z, LONG_SEARCH_RANGE);
				if (node < 0) continue;
				this.goalSnapped = true;
				x = this.grid.nodeX(node);
				y = Level.heightOf(this.grid.heights[node]);
				z = this.grid.nodeZ(node);
			}

			this.resolvedPoints[this.resolvedCount * 3] = x;
			this.resolvedPoints[this.resolvedCount * 3 + 1] = y;
			this.resolvedPoints[this.resolvedCount * 3 + 2] = z;
			this.resolvedCount++;
			// Two targets on the same node seed it only once.
			if (this.workCosts[node] != 0) {
				this.workCosts[node] = 0;
				this.workMoves[node] = (short) (MOVE_TARGET << 3);
				this.enqueue(node, 0);
			}
		}

		System.arraycopy(this.targetPoints, 0, this.lastTargetPoints, 0, this.targetCount * 3);
		this.builtTargetCount = this.targetCount;
		this.pendingMapVersion = this.grid.version;
		this.isBuilding = true;
		this.expandedCount = 0;
		this.runCount = 0;
		this.searchNanos = 0L;
	}

	/**
	 * Pops up to budget cells, returning false while work remains and true once results are
	 * committed. The short-circuit in the test means budget is only spent while the queue is
	 * non-empty.
	 */
	public boolean advance(int budget) {
		if (!this.isBuilding) return true;
		long start = System.nanoTime();

		while (true) {
			if (this.queuedCount > 0 && budget-- > 0) {
				int[] bucket = this.bucketHeads;

				// Terminates because queuedCount > 0 guarantees some bucket is non-empty.
				while (bucket[this.bucketCursor & BUCKET_MASK] < 0) {
					this.bucketCursor++;
				}

				int cell = bucket[this.bucketCursor & BUCKET_MASK];
				this.unlink(cell);
				this.expand(cell);
				this.expandedCount++;
				continue;
			}

			// Once the queue drains, spreadCosts may run once; it refills the queue, so the loop
			// goes on expanding those cells.
			if (this.queuedCount <= 0 && !this.spreadDone && this.shouldSpread()) {
				this.spreadDone = true;
				this.spreadCosts();
				continue;
			}

			break;
		}

		this.searchNanos += System.nanoTime() - start;
		this.runCount++;
		if (this.queuedCount > 0) {
			return false;
		}

		this.commitResults();
		return true;
	}

	public void computeFully() {
		this.prepare();

		// Blocking build: one prepare, then advance with an unlimited budget until it commits.
		while (!this.advance(Integer.MAX_VALUE)) {
		}
	}

	/**
	 * Swaps rather than copies, so the previous committed arrays become the next build's work
	 * buffers without new allocation.
	 */
	private void commitResults() {
		int[] oldCosts = this.costs;
		this.costs = this.workCosts;
		this.workCosts = oldCosts;

		short[] oldMoves = this.moveCodes;
		this.moveCodes = this.workMoves;
		this.workMoves = oldMoves;

		short[] oldHeights = this.heightSnapshot;
		this.heightSnapshot = this.workHeights;
		this.workHeights = oldHeights;

		this.cellCount = this.activeCellCount;
		this.mapVersion = this.pendingMapVersion;
		this.spreadApplied = this.spreadDone;
		this.committedGoalSnapped = this.goalSnapped;
		this.isBuilding = false;
		this.isReady = true;
		this.staleness = 0f;
		this.lastExpanded = this.expandedCount;
		this.lastRuns = this.runCount;
		this.lastNanos = this.searchNanos;
	}

	private void enqueue(int cell, int cost) {
		// Pushes the cell at the head of bucket cost & 1023; a cost of 1124 lands in bucket 100.
		int bucket = cost & BUCKET_MASK;
		int head = this.bucketHeads[bucket];
		this.bucketPrev[cell] = -1;
		this.bucketNext[cell] = head;
		if (head >= 0) {
			this.bucketPrev[head] = cell;
		}

		this.bucketHeads[bucket] = cell;
		this.queuedCount++;
	}

	private void unlink(int cell) {
		int prev = this.bucketPrev[cell];
		int next = this.bucketNext[cell];
		if (prev >= 0) {
			this.bucketNext[prev] = next;
		} else {
			// The bucket is found from the cell's current cost, so unlink must run before that
			// cost is overwritten, as relax does.
			this.bucketHeads[this.workCosts[cell] & BUCKET_MASK] = next;
		}

		if (next >= 0) {
			this.bucketPrev[next] = prev;
		}

		this.bucketPrev[cell] = REMOVED_LINK;
		this.queuedCount--;
	}

	/**
	 * Only lowers a cost. A queued cell is unlinked before being re-queued under its new cost,
	 * while a popped (REMOVED_LINK) or unreached cell is just enqueued.
	 */
	private void relax(int cell, int cost, int move) {
		int old = this.workCosts[cell];
		if (cost >= old) return;
		if (old != INFINITE_COST && this.bucketPrev[cell] != REMOVED_LINK) {
			this.unlink(cell);
		}

		this.workCosts[cell] = cost;
		this.workMoves[cell] = (short) move;
		this.enqueue(cell, cost);
	}

	/**
	 * packedXZ holds x in the low 16 bits and z in the high 16; offset is this cell's slot within
	 * its column. Each relaxed neighbour gets a code pointing back here: reversed direction, step
	 * count, and this slot in bits 8+.
	 */
	private void expand(int cell) {
		int packed = this.grid.packedXZ[cell];
		int x = packed & 65535;
		int z = packed >>> 16;
		int offset = cell - this.grid.indexAt(x, z);
		short height = this.grid.heights[cell];
		int costHere = this.workCosts[cell];

		long neighborLinks = this.grid.neighborLinks[cell];
		if (neighborLinks != 0L) {
			for (int dir = 0; dir < 8; dir++) {
				// Six bits per direction, one per slot of the neighbour column; bit k links to
				// slot k. Odd directions are diagonal, and (dir + 4) & 7 reverses them, so dir 2
				// is stored as 6.
				int bits = (int) (neighborLinks >>> dir * 6) & 0x3f;
				if (bits != 0) {
					int neighborBase = this.grid.indexAt(x + Level.DIR_X[dir], z + Level.DIR_Z[dir]);
					boolean diagonal = (dir & 1) != 0;
					int reverseDir = dir + 4 & 7;
					int k = 0;

					while (bits != 0) {
						if ((bits & 1) != 0) {
							int target = neighborBase + k;
							short otherHeight = this.grid.heights[target];
							int falling = height - otherHeight > 2 ? 1 : 0;
							this.relax(
								target,
								costHere + Level.stepCost(diagonal, otherHeight, height, this.grid.slopes[target]),
								reverseDir | falling << 3 | 1 << 5 | offset << 8
							);
						}

						k++;
						bits >>= 1;
					}
				}
			}
		}

		long diagonalLinks = this.grid.diagonalLinks[cell];
		if (diagonalLinks != 0L) {
			for (int dir = 0; dir < 8; dir++) {
				// Per direction, the low 3 bits give target slot + 1 and the bits above give step
				// count - 1, so a value of 0b010011 reaches slot 2 three cells away.
				int bits = (int) (diagonalLinks >>> dir * 6) & 0x3f;
				if (bits != 0) {
					int steps = (bits >> 3) + 1;
					this.relax(
						this.grid.indexAt(x + steps * Level.DIR_X[dir], z + steps * Level.DIR_Z[dir]) + ((bits & 7) - 1),
						costHere + Level.climbCost((dir & 1) != 0, steps),
						dir + 4 & 7 | 1 << 3 | steps << 5 | offset << 8
					);
				}
			}
		}

		if (this.jumpEnabled) {
			long jumpLinks = this.grid.jumpLinks[cell];
			if (jumpLinks != 0L) {
				for (int dir = 0; dir < 4; dir++) {
					// Twelve bits for each of the four even directions: slot + 1 in bits 0-2, step
					// count - 1 in bits 3-5, and bits 6-11 passed to dropCost.
					int bits = (int) (jumpLinks >>> dir * 12) & 0xfff;
					if (bits != 0) {
						int dirIndex = dir * 2;
						int steps = (bits >> 3 & 7) + 1;
						this.relax(
							this.grid.indexAt(x + steps * Level.DIR_X[dirIndex], z + steps * Level.DIR_Z[dirIndex])
								+ ((bits & 7) - 1),
							costHere + Level.dropCost(steps, bits >> 6),
							dirIndex + 4 & 7 | 2 << 3 | steps << 5 | offset << 8
						);
					}
				}
			}
		}
	}

	/**
	 * True when fewer than half of the grid's in-range active nodes were reached. For example, 10
	 * in range and 4 settled gives 8 < 10. It returns false with no active nodes or no resolved
	 * targets.
	 */
	private boolean shouldSpread() {
		int count = this.grid.activeCount();
		if (count == 0 || this.resolvedCount == 0) {
			return false;
		}

		int inRange = 0;
		int settled = 0;

		for (int i = 0; i < count; i++) {
			int node = this.grid.activeAt(i);
			if (node >= 0 && node < this.activeCellCount) {
				inRange++;
				if (this.workCosts[node] != INFINITE_COST) {
					settled++;
				}
			}
		}

		return inRange > 0 && settled * 2 < inRange;
	}

	/**
	 * Seeds every slot near each resolved target as an extra goal cell costing 100 plus 20 times
	 * its 3D distance. A cell 3 away horizontally and 4 vertically costs 100 + 20*5 = 200. The
	 * cost is capped at BUCKET_MASK, and the cursor restarts at bucket 0 so these seeds are found.
	 */
	private void spreadCosts() {
		this.bucketCursor = 0;
		float maxDistSq = LOOKUP_RADIUS * LOOKUP_RADIUS;

		for (int t = 0; t < this.resolvedCount; t++) {
			float tx = this.resolvedPoints[t * 3];
			float ty = this.resolvedPoints[t * 3 + 1];
			float tz = this.resolvedPoints[t * 3 + 2];
			int cx = this.grid.toCellX(tx);
			int cz = this.grid.toCellZ(tz);

			for (int dz = -LOOKUP_RADIUS; dz <= LOOKUP_RADIUS; dz++) {
				for (int dx = -LOOKUP_RADIUS; dx <= LOOKUP_RADIUS; dx++) {
					float ddx = this.grid.cellCenterX(cx + dx) - tx;
					float ddz = this.grid.cellCenterZ(cz + dz) - tz;
					float distSq = ddx * ddx + ddz * ddz;
					if (!(distSq > maxDistSq)) {
						int node = this.grid.indexAt(cx + dx, cz + dz);
						if (node >= 0) {
							for (int k = 0; k < 6; k++) {
								short h = this.grid.heights[node + k];
								// Column slots are read in order until a negative height marks the
								// end, with at most 6 per column.
								if (h < 0) break;
								float dh = Level.heightOf(h) - ty;
								this.relax(
									node + k,
									Math.min(BUCKET_MASK, BASE_STEP_COST + (int) (SLOPE_COST_SCALE * Math.sqrt(distSq + dh * dh))),
									MOVE_TARGET << 3
								);
							}
						}
					}
				}
			}
		}
	}

	public int getCellCount() {
		return this.cellCount;
	}

	public int getCost(int cell) {
		return this.isValid(cell) ? this.costs[cell] : INFINITE_COST;
	}

	public int costTo(int cell) {
		return this.getCost(cell);
	}

	public int getMoveCode(int cell) {
		return this.isValid(cell) ? this.moveCodes[cell] : -1;
	}

	/**
	 * A cell is usable when it is in range and either the map is unchanged since the commit or its
	 * height still matches the snapshot.
	 */
	private boolean isValid(int cell) {
		return cell >= 0
			&& cell < this.cellCount
			&& (this.mapVersion == this.grid.version || this.heightSnapshot[cell] == this.grid.heights[cell]);
	}

	// Move codes: bits 0-2 direction, bits 3-4 kind, bits 5-7 step count, bits 8+ slot offset in the column.
	public static int getDirection(int code) {
		return code & 7;
	}

	public static int getKind(int code) {
		return code >> 3 & 3;
	}

	public static int getLevel(int code) {
		return code >> 5 & 7;
	}

	/**
	 * Follows a cell's code back to the cell it was reached from: step count times the direction,
	 * plus the slot from bits 8-10. Goal cells and invalid codes give -1.
	 */
	public int getNextCell(int cell) {
		int code = this.getMoveCode(cell);
		if (code >= 0 && getKind(code) != MOVE_TARGET) {
			int packed = this.grid.packedXZ[cell];
			int dir = code & 7;
			int stepLevel = code >> 5 & 7;
			int next = this.grid
				.indexAt((packed & 65535) + stepLevel * Level.DIR_X[dir], (packed >>> 16) + stepLevel * Level.DIR_Z[dir]);
			return next < 0 ? -1 : next + (code >> 8 & 7);
		}

		return -1;
	}

	/**
	 * With checkMove false the committed link is taken on trust; otherwise the next cell must be
	 * valid and the grid must allow the move.
	 */
	private boolean canTraverse(int cell, int code, int next, boolean checkMove) {
		return !checkMove
			|| this.isValid(next)
				&& this.grid.moveAllowed(cell, next, code & 7, getLevel(code), getKind(code));
	}

	public boolean findPath(float x, float y, float z, NavHit hit) {
		return this.findPathWithSlack(x, y, z, 0f, hit);
	}

	/**
	 * Fills hit with a steering direction toward the goal. Status 1 means not built, 2 no node
	 * near the point, 3 no reachable cell nearby, 4 the next move is blocked, and 0 success. A
	 * positive slack adds a wall push on straight moves.
	 */
	public boolean findPathWithSlack(float x, float y, float z, float slack, NavHit hit) {
		hit.found = false;
		hit.cell = -1;
		hit.kind = MOVE_STRAIGHT;
		hit.clearance = 0f;
		hit.level = 0;
		hit.dropAhead = false;
		hit.spreadApplied = this.spreadApplied;
		if (!this.isReady) {
			hit.status = 1;
			return false;
		}

		int cell = this.grid.nearestNode(x, y, z, 2);
		// An unknown or unreached snap falls back to the cheapest reachable slot in the
		// surrounding 3x3 columns.
		if (cell < 0 || this.getCost(cell) == INFINITE_COST) {
			int nearest = this.findNearestCell(x, y, z);
			if (nearest < 0) {
				hit.status = cell < 0 ? 2 : 3;
				hit.cell = cell;
				return false;
			}

			cell = nearest;
		}

		boolean checkMove = this.mapVersion != this.grid.version;
		hit.cell = cell;
		// Costs are stored at ten times the reported scale, so one BASE_STEP_COST of 100 reports
		// as 10.
		hit.cost = this.costs[cell] * 0.1f;
		short code = this.moveCodes[cell];
		int kind = getKind(code);
		hit.kind = kind;
		if (kind == MOVE_TARGET) {
			hit.x = this.grid.nodeX(cell);
			hit.z = this.grid.nodeZ(cell);
			hit.y = Level.heightOf(this.grid.heights[cell]);
			hit.dirZ = 0f;
			hit.dirX = 0f;
			hit.status = 0;
			hit.found = true;
			return true;
		}

		int dir = code & 7;
		int next = this.getNextCell(cell);
		if (next >= 0 && this.canTraverse(cell, code, next, checkMove)) {
			hit.level = getLevel(code);
			hit.dropAhead = this.isLedge(cell, checkMove);
			int target = next;
			// On level straight moves, looks up to four more straight steps ahead, keeping each
			// within 2 height units of the start cell and in clear line from the query point, so
			// the aim point is farther along.
			if (kind == MOVE_STRAIGHT && Math.abs(this.grid.heights[next] - this.grid.heights[cell]) <= 2) {
				int walker = next;

				for (int step = 0; step < 4; step++) {
					int walkerCode = this.getMoveCode(walker);
					if (walkerCode < 0 || getKind(walkerCode) != MOVE_STRAIGHT) break;
					int following = this.getNextCell(walker);
					if (following < 0
						|| Math.abs(this.grid.heights[following] - this.grid.heights[cell]) > 2
						|| !this.canTraverse(walker, walkerCode, following, checkMove)
						|| !this.hasClearLine(x, z, this.grid.nodeX(following), this.grid.nodeZ(following), this.grid.heights[cell]))
					{
						break;
					}

					walker = following;
					target = walker;
				}
			}

			hit.x = this.grid.nodeX(target);
			hit.z = this.grid.nodeZ(target);
			hit.y = Level.heightOf(this.grid.heights[target]);
			int nextPacked = this.grid.packedXZ[next];
			int atNextCell = target == next
				&& this.grid.toCellX(x) == (nextPacked & 65535)
				&& this.grid.toCellZ(z) == nextPacked >>> 16
				? 1
				: 0;
			float dirX;
			float dirZ;
			// Climb moves, and a query point already in the next cell's column, steer by the
			// stored direction rather than toward the aim point.
			if (kind == MOVE_CLIMB || atNextCell != 0) {
				dirX = Level.DIR_X[dir];
				dirZ = Level.DIR_Z[dir];
			} else {
				dirX = hit.x - x;
				dirZ = hit.z - z;
			}

			float len = (float)Math.sqrt(dirX * dirX + dirZ * dirZ);
			// Falls back to the stored direction when the aim point is almost under the query
			// point, avoiding division by near zero.
			if (len < 0.05f) {
				dirX = Level.DIR_X[dir];
				dirZ = Level.DIR_Z[dir];
				len = (float)Math.sqrt(dirX * dirX + dirZ * dirZ);
			}

			float nx = dirX / len;
			float nz = dirZ / len;
			if (slack > 0f && kind == MOVE_STRAIGHT && this.pushFromWalls(x, y, z, slack, nx, nz)) {
				float along = this.wallPushX * nx + this.wallPushY * nz;
				// Drops the part of the wall push that opposes the travel direction, so walls
				// deflect sideways but never stop progress.
				if (along < 0f) {
					this.wallPushX -= along * nx;
					this.wallPushY -= along * nz;
				}

				nx += this.wallPushX * WALL_PUSH_GAIN;
				nz += this.wallPushY * WALL_PUSH_GAIN;
				float nlen = (float)Math.sqrt(nx * nx + nz * nz);
				if (nlen > 1.0E-4f) {
					nx /= nlen;
					nz /= nlen;
				}
			}

			hit.dirX = nx;
			hit.dirZ = nz;
			hit.status = 0;
			hit.found = true;
			return true;
		}

		hit.status = 4;
		return false;
	}

	/**
	 * Searches a square of radius columns for the reachable slot nearest in 3D, within 8 half-unit
	 * levels of y. The result cost adds the straight distance to the scaled path cost.
	 */
	public boolean findNearest(float x, float y, float z, int radius, NavHit hit) {
		hit.found = false;
		hit.cell = -1;
		hit.kind = MOVE_STRAIGHT;
		hit.level = 0;
		hit.dropAhead = false;
		hit.clearance = 0f;
		hit.spreadApplied = this.spreadApplied;
		hit.status = this.isReady ? 3 : 1;
		if (!this.isReady) return false;

		int cx = this.grid.toCellX(x);
		int cz = this.grid.toCellZ(z);
		// Converts y to half-unit levels; the 0.01 keeps values just under a level boundary from
		// flooring one level down.
		int yLevel = (int)Math.floor(y / 0.5f + 0.01f);
		int best = -1;
		float bestDistSq = Float.MAX_VALUE;

		for (int dz = -radius; dz <= radius; dz++) {
			for (int dx = -radius; dx <= radius; dx++) {
				int node = this.grid.indexAt(cx + dx, cz + dz);
				if (node >= 0) {
					for (int k = 0; k < 6; k++) {
						short h = this.grid.heights[node + k];
						if (h < 0) break;
						if (Math.abs(h - yLevel) <= 8 && this.getCost(node + k) != INFINITE_COST) {
							float ddx = this.grid.nodeX(node + k) - x;
							float ddz = this.grid.nodeZ(node + k) - z;
							float dy = (h - yLevel) * 0.5f;
							float distSq = ddx * ddx + ddz * ddz + dy * dy;
							if (distSq < bestDistSq) {
								bestDistSq = distSq;
								best = node + k;
							}
						}
					}
				}
			}
		}

		if (best < 0) return false;
		float dist = (float)Math.sqrt(bestDistSq);
		hit.cell = best;
		hit.x = this.grid.nodeX(best);
		hit.z = this.grid.nodeZ(best);
		hit.y = Level.heightOf(this.grid.heights[best]);
		float dx = hit.x - x;
		float dz = hit.z - z;
		float len = (float)Math.sqrt(dx * dx + dz * dz);
		hit.dirX = len < 0.001f ? 0f : dx / len;
		hit.dirZ = len < 0.001f ? 0f : dz / len;
		hit.cost = this.getCost(best) * 0.1f + dist;
		hit.status = 0;
		hit.found = true;
		return true;
	}

	/**
	 * Follows up to three straight moves from cell. It reports a ledge when one of them drops more
	 * than 2 height units onto a cell whose code has kind 1 and level at least 2.
	 */
	private boolean isLedge(int cell, boolean checkMove) {
		int current = cell;

		for (int step = 0; step < 3; step++) {
			int code = this.getMoveCode(current);
			if (code < 0 || getKind(code) != MOVE_STRAIGHT) {
				return false;
			}

			int next = this.getNextCell(current);
			if (next < 0 || !this.canTraverse(current, code, next, checkMove)) {
				return false;
			}

			if (this.grid.heights[next] < this.grid.heights[current] - 2) {
				int nextCode = this.getMoveCode(next);
				return nextCode >= 0 && getKind(nextCode) == MOVE_DIAGONAL && getLevel(nextCode) >= 2;
			}

			current = next;
		}

		return false;
	}

	/**
	 * Sums the push away from every solid voxel column, from two cells above the body up to the
	 * clearance, that overlaps the square of half-size radius + 0.05 around the point. Returns
	 * whether any did.
	 */
	private boolean pushFromWalls(float px, float py, float pz, float radius, float sideX, float sideZ) {
		VoxelGrid voxels = this.grid.voxels;
		float cellSize = 0.5f;
		float reach = radius + 0.05f;
		int minX = (int)Math.floor((px - reach) / cellSize);
		int maxX = (int)Math.floor((px + reach) / cellSize);
		int minZ = (int)Math.floor((pz - reach) / cellSize);
		int maxZ = (int)Math.floor((pz + reach) / cellSize);
		int bodyCell = Math.round(py / cellSize);
		int lowY = bodyCell + 2;
		int highY = bodyCell + this.grid.clearance;
		this.wallPushY = 0f;
		this.wallPushX = 0f;
		boolean hit = false;

		for (int vx = minX; vx <= maxX; vx++) {
			for (int vz = minZ; vz <= maxZ; vz++) {
				boolean solid = false;

				for (int vy = lowY; vy < highY && !solid; vy++) {
					solid = voxels.isSolid(vx, vy, vz);
				}

				if (solid) {
					float cellX = (vx + 0.5f) * cellSize;
					float cellZ = (vz + 0.5f) * cellSize;
					float nearX = Math.max(0f, Math.abs(px - cellX) - cellSize * 0.5f);
					float nearZ = Math.max(0f, Math.abs(pz - cellZ) - cellSize * 0.5f);
					if (!(nearX >= reach) && !(nearZ >= reach)) {
						float pushX = px >= cellX ? reach - nearX : nearX - reach;
						float pushZ = pz >= cellZ ? reach - nearZ : nearZ - reach;
						int slideX = (pushX > 0f ? sideX : -sideX) < -0.3f ? 1 : 0;
						int slideZ = (pushZ > 0f ? sideZ : -sideZ) < -0.3f ? 1 : 0;
						// Each voxel pushes along one axis. If exactly one axis push would oppose
						// the travel side by more than 0.3, the other axis is used; otherwise the
						// axis with the smaller push wins.
						if (slideX != slideZ ? slideZ != 0 : Math.abs(pushX) < Math.abs(pushZ)) {
							this.wallPushX += pushX;
						} else {
							this.wallPushY += pushZ;
						}

						hit = true;
					}
				}
			}
		}

		return hit;
	}

	private int findNearestCell(float x, float y, float z) {
		int cx = this.grid.toCellX(x);
		int cz = this.grid.toCellZ(z);
		int yLevel = (int)Math.floor(y / 0.5f + 0.01f);
		int best = -1;
		int bestCost = INFINITE_COST;

		for (int dz = -1; dz <= 1; dz++) {
			for (int dx = -1; dx <= 1; dx++) {
				int node = this.grid.indexAt(cx + dx, cz + dz);
				if (node >= 0) {
					for (int k = 0; k < 6; k++) {
						short h = this.grid.heights[node + k];
						// Slots above yLevel + 2 end the column scan, and slots more than 4 levels
						// below are ignored. The strict compare means unreachable slots never win,
						// giving -1.
						if (h < 0 || h > yLevel + 2) break;
						if (yLevel - h <= 4 && this.getCost(node + k) < bestCost) {
							bestCost = this.getCost(node + k);
							best = node + k;
						}
					}
				}
			}
		}

		return best;
	}

	/**
	 * Samples the segment every quarter unit after its start; a length of 1.0 gives 5 samples.
	 * Each sample needs a slot within 2 height units with enough headroom that the grid reports
	 * clear at that point.
	 */
	private boolean hasClearLine(float x1, float z1, float x2, float z2, int height) {
		float dx = x2 - x1;
		float dz = z2 - z1;
		int steps = (int)(Math.sqrt(dx * dx + dz * dz) * 4.0) + 1;

		for (int s = 1; s <= steps; s++) {
			float t = s / (float)steps;
			float sx = x1 + dx * t;
			float sz = z1 + dz * t;
			int node = this.grid.indexAt(this.grid.toCellX(sx), this.grid.toCellZ(sz));
			if (node < 0) return false;
			boolean found = false;

			for (int k = 0; k < 6 && !found; k++) {
				short h = this.grid.heights[node + k];
				if (h < 0) break;
				found = Math.abs(h - height) <= 2
					&& this.grid.headroom[node + k] - Math.max(h, height) >= this.grid.clearance
					&& this.grid.clearAt(node + k, sx, sz);
			}

			if (!found) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Compares costs slot by slot over this grid's region, treating missing columns and slots past
	 * a column's count as INFINITE_COST.
	 */
	public boolean hasSameCosts(PathPlanner other) {
		for (int z = 0; z < this.grid.regionH; z++) {
			for (int x = 0; x < this.grid.regionW; x++) {
				int cellA = this.grid.indexAt(x, z);
				int cellB = other.grid.indexAt(x, z);
				int countA = this.grid.columnCount(x, z);
				int countB = other.grid.columnCount(x, z);

				for (int y = 0; y < 6; y++) {
					int costA = cellA >= 0 && y < countA ? this.getCost(cellA + y) : INFINITE_COST;
					int costB = cellB >= 0 && y < countB ? other.getCost(cellB + y) : INFINITE_COST;
					if (costA != costB) {
						return false;
					}
				}
			}
		}

		return true;
	}
}
