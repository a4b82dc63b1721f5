package org.example.pathing;

import com.sun.management.ThreadMXBean;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Random;

import org.example.terrain.World;

/**
 * Self-test for the navigation code. Builds small test worlds and checks
 * fields, jump and leap edges, digging, incremental updates against a full
 * rebuild, sliced searches, steering, climbers, flyers, line-of-sight, cover
 * and high-ground queries, stuck detection, zero allocation while running,
 * plus timing on a generated world (skipped with --no-world).
 */
public final class AiSelfTest {

    static int failures;
    static int passes;
    /**
     * Metres per voxel. A column is 2 x 2 voxels, so one column is 1 m.
     */
    static final float VOXEL_SIZE = 0.5F;

    public static void main(String[] args) {
        long t0 = System.nanoTime();

        testFlatGround();
        testWall();
        testSteps();
        testGaps();
        testLava();
        testWater();
        testDig();
        testIncremental();
        testSlicing();
        testSteering();
        testClimber();
        testFlyer();
        testLineOfSight();
        testStuck();
        testStale();
        testLateSectors();
        testStackedDrops();
        testNotch();
        testRim();
        testJump();
        testLintel();
        testApproach();
        testClamp();
        testDigAside();
        testBodies();
        testGravity();
        testClimberBands();
        testNoAllocation();
        // Any first argument other than --no-world still runs the generated-world timing.
        if (args.length == 0 || !args[0].equals("--no-world")) testRealWorld();

        System.out.printf("AiSelfTest: %d passed, %d failed (%.1f s)%n",
            passes, failures, (System.nanoTime() - t0) / 1.0e9);
        // A non-zero exit status reports any failure.
        System.exit(failures == 0 ? 0 : 1);
    }

    static void check(boolean ok, String msg) {
        if (ok) passes++;
        else { failures++; System.out.println("FAILED: " + msg); }
    }

    // ---- fixture: 64 x 48 x 64 voxel world, ground up to voxel y = 7 ----

    static VoxelGrid createGrid() {
        VoxelGrid grid = VoxelGrid.createEmpty(64, 48, 64, true);
        grid.fillBox(0, 0, 0, 63, 7, 63, 3);
        return grid;
    }

    static Level createGraph(VoxelGrid grid) {
        // Region size is the voxel count times 0.5, e.g. 64 voxels give 32 m and 32 columns.
        return new Level(grid, 0, 0, grid.width * VOXEL_SIZE, grid.depth * VOXEL_SIZE, 5);
    }

    /** Index of the topmost node stacked at a column, or -1. */
    static int findNode(Level nav, int ix, int iz) {
        int col = nav.columnIndex(ix, iz);
        if (col < 0) return -1;
        int node = -1;
        // Nodes stacked in a column sit at consecutive indices from the column index, at most six.
        // The scan stops at the first negative height and keeps the last valid index, so a column
        // without nodes gives -1.
        for (int i = 0; i < 6 && nav.heightAt(col + i) >= 0; i++) node = col + i;
        return node;
    }

    /** Computes a full field towards the given column. */
    static PathPlanner buildField(Level nav, boolean dig, int targetX, int targetZ) {
        PathPlanner planner = new PathPlanner(nav, dig);
        int from = findNode(nav, targetX, targetZ);
        planner.setTarget(nav.columnX(targetX), Level.heightOf(nav.heightAt(from)), nav.columnZ(targetZ));
        planner.computeFully();
        return planner;
    }

    static int fieldCost(PathPlanner planner, int ix, int iz) {
        return planner.getCost(findNode(planner.grid, ix, iz));
    }

    static int fieldDirection(PathPlanner planner, int ix, int iz) {
        int packed = planner.getMoveCode(findNode(planner.grid, ix, iz));
        // A negative move code means the node is unreached.
        return packed < 0 ? -1 : PathPlanner.getKind(packed);
    }

    /** True when a move of the given kind lies on the route before the goal. */
    static boolean hasCellType(PathPlanner planner, int ix, int iz, int type) {
        int node = findNode(planner.grid, ix, iz);
        // The step bound ends the walk even if next-cell links form a loop.
        for (int steps = 0; steps < 10000 && node >= 0; steps++, node = planner.getNextCell(node)) {
            int packed = planner.getMoveCode(node);
            if (packed < 0) return false;
            if (PathPlanner.getKind(packed) == type) return true;
            // Kind 3 is the move the target cell carries, so reaching it ends the route without a
            // match.
            if (PathPlanner.getKind(packed) == 3) return false;
        }
        return false;
    }

    // ---- flat ground: wave front and cost values ----

    static void testFlatGround() {
        Level nav = createGraph(createGrid());
        PathPlanner planner = buildField(nav, false, 5, 5);

        check(fieldCost(planner, 5, 5) == 0 && fieldDirection(planner, 5, 5) == 3,
            "flat: target cell is the goal");
        // A straight step across one 1 m column costs 10, so 15 - 5 = 10 columns give 100.
        check(fieldCost(planner, 15, 5) == 100, "flat: 10 m straight costs 100, got " + fieldCost(planner, 15, 5));
        // A diagonal step costs 14, so ten of them give 140.
        check(fieldCost(planner, 15, 15) == 140, "flat: 10 diagonal cells cost 140, got " + fieldCost(planner, 15, 15));

        // every cell is a node and reached
        int reached = 0;
        for (int i = 0; i < nav.cellCount(); i++)
            if (nav.heightAt(i) >= 0 && planner.getCost(i) != Integer.MAX_VALUE) reached++;
        // 64 x 64 voxels at two voxels per column give 32 x 32 = 1024 columns, each holding
        // exactly one node.
        check(reached == nav.nodeCount() && nav.nodeCount() == 1024, "flat: every cell is a node and reached (" + reached + ")");
    }

    // ---- wall: closed, with a door, with a narrow slot ----

    static void testWall() {
        VoxelGrid grid = createGrid();
        // Voxels z 32..33 are column 16. y 8..13 is six voxels, 3 m above the ground top at voxel
        // 8.
        grid.fillBox(0, 8, 32, 63, 13, 33, 3); // closed 3 m wall
        Level nav = createGraph(grid);

        check(fieldCost(buildField(nav, false, 10, 5), 10, 25) == Integer.MAX_VALUE, "wall: no way through a closed 3 m wall");

        // knock in a 1.5 m door -> walkable again
        grid.fillBox(20, 8, 32, 22, 13, 33, 0);
        nav.markDirty(Integer.MAX_VALUE);
        // Start and target share column x 10, 20 columns apart, so the straight cost is 200. The
        // bound of 260 leaves room for the detour through the door at x 10..11.
        int door = fieldCost(buildField(nav, false, 10, 5), 10, 25);
        check(door != Integer.MAX_VALUE && door >= 200 && door < 260,
            "wall: a 1.5 m door lets walkers through (cost " + door + ")");

        // a 1 m slot is too narrow for enemy bodies
        VoxelGrid narrow = createGrid();
        narrow.fillBox(0, 8, 32, 63, 13, 33, 3);
        // x 20..21 is two voxels, a 1 m slot inside column 10.
        narrow.fillBox(20, 8, 32, 21, 13, 33, 0);
        check(fieldCost(buildField(createGraph(narrow), false, 10, 5), 10, 25) == Integer.MAX_VALUE,
            "wall: a 1 m slot is too narrow for enemy bodies");
        // ... but a grid for body 0 lets it through
        check(fieldCost(buildField(new Level(narrow, 0, 0, 32, 32, 5, 0), false, 10, 5), 10, 25) != Integer.MAX_VALUE,
            "wall: ... but fine for body = 0 grids");
    }

    // ---- steps: walking up/down, the jump edge, and the limit ----

    static void testSteps() {
        // raised ground of 1 to 4 voxels from x = 16 m on
        for (int height = 1; height <= 4; height++) {
            VoxelGrid grid = createGrid();
            // Each voxel is 0.5 m, so heights 1..4 give 0.5 m to 2 m, starting at column 16.
            grid.fillBox(32, 8, 0, 63, 8 + height - 1, 63, 3);
            Level nav = createGraph(grid);

            // from the top the drop always works
            PathPlanner upper = buildField(nav, false, 5, 16);
            PathPlanner lower = buildField(nav, false, 24, 16);
            check(fieldCost(upper, 24, 16) != Integer.MAX_VALUE, "steps " + height + ": drop down from the top");

            if (height <= 3) {
                check(fieldCost(lower, 5, 16) != Integer.MAX_VALUE, "steps " + height + ": climb up from below");
                // Column 15 is the last one before the ledge, so its move is the one that climbs
                // it.
                if (height <= 2)
                    check(fieldDirection(lower, 15, 16) == 0, "steps " + height + ": step up by walking");
                if (height == 3) {
                    // Kind 1 with level 1 is a jump up the 3-voxel ledge.
                    check(fieldDirection(lower, 15, 16) == 1
                            && PathPlanner.getLevel(lower.getMoveCode(findNode(nav, 15, 16))) == 1,
                        "steps 3: 1.5 m ledge needs a jump");
                }
            } else {
                check(fieldCost(lower, 5, 16) == Integer.MAX_VALUE, "steps 4: a 2 m ledge is too high");
            }
        }
    }

    // ---- gaps: leap distance ----

    static void testGaps() {
        // two platforms with a gap of 2 * step voxels between them
        for (int step = 1; step <= 4; step++) {
            VoxelGrid grid = VoxelGrid.createEmpty(64, 48, 64, false);
            grid.fillBox(0, 10, 0, 19, 19, 63, 3);
            // The gap spans voxels 20 .. 19 + 2 * step, i.e. step columns of 1 m. The left
            // platform ends at column 9.
            grid.fillBox(20 + 2 * step, 10, 0, 63, 19, 63, 3);

            Level nav = createGraph(grid);
            PathPlanner planner = buildField(nav, false, 28, 16);
            int cost = fieldCost(planner, 5, 16);

            if (step <= 3) {
                // launch point at the edge column 9
                int node = findNode(nav, 9, 16);
                int packed = planner.getMoveCode(node);
                // The leap level is the column distance from launch to landing. From column 9 over
                // a 2 m gap the landing is column 12, so level 3 = step + 1.
                check(cost != Integer.MAX_VALUE && packed >= 0
                        && PathPlanner.getKind(packed) == 1
                        && PathPlanner.getLevel(packed) == step + 1,
                    "gap " + step + " m: leap from the edge (cost " + cost + ", move " + packed + ")");
            } else {
                // A 4 m gap would need level 5, above the default leapCells of 4.
                check(cost == Integer.MAX_VALUE, "gap 4 m: too wide to leap");
            }
        }
    }

    static void testLava() {
        VoxelGrid grid = createGrid();
        // lava river across the map
        grid.fillBox(28, 6, 0, 35, 7, 63, 21);
        // Lava at voxels x 28..35 covers columns 14..17 and replaces the top two ground voxels.
        // Column 15, checked below, lies inside.
        Level nav = createGraph(grid);

        // no nodes over lava -> no field through it
        check(findNode(nav, 15, 5) < 0, "lava: no node over lava");
        check(fieldCost(buildField(nav, false, 25, 16), 5, 16) == Integer.MAX_VALUE,
            "lava: a lava river blocks walkers");

        // a stone bridge makes it crossable again
        grid.fillBox(28, 7, 30, 35, 7, 37, 3);
        nav.markDirty(Integer.MAX_VALUE);
        PathPlanner planner = buildField(nav, false, 25, 16);
        check(fieldCost(planner, 5, 16) != Integer.MAX_VALUE, "lava: walkers use the bridge");

        // ... and the path never stands on lava
        int node = findNode(nav, 5, 16);
        boolean onBridge = true;
        for (int steps = 0; steps < 1000 && node >= 0; steps++) {
            int packed = planner.getMoveCode(node);
            if (PathPlanner.getKind(packed) == 3) break;
            int packedXZ = nav.packedXZ(node);
            // packedXZ holds the column x in the low 16 bits and z in the high 16, relative to the
            // origin. Times 2 gives the first voxel of the 2 x 2 column.
            int origX = (nav.originX + (packedXZ & 0xffff)) * 2;
            int origZ = (nav.originZ + (packedXZ >>> 16)) * 2;
            for (int i = 0; i < 4; i++) {
                // heightAt serves here as the first air voxel above the floor, so heightAt - 1 is
                // the floor block under each of the four voxels.
                if (grid.getBlock(origX + (i & 1), nav.heightAt(node) - 1, origZ + (i >> 1))
                        == 21) onBridge = false;
            }
            node = planner.getNextCell(node);
        }
        check(onBridge, "lava: the path stays off lava");
    }

    // ---- water: shallow walks (slower), deep blocks ----

    static void testWater() {
        VoxelGrid grid = createGrid();
        grid.fillBox(10, 8, 0, 19, 8, 63, 8);  // shallow water on the ground
        grid.fillBox(30, 5, 0, 39, 7, 63, 8);  // deep water
        Level nav = createGraph(grid);

        // shallow water carries the wading flag
        int shallow = findNode(nav, 7, 16);
        // Column 7 covers voxels 14..15, inside the shallow strip at x 10..19. Flag bit 1 marks
        // wading.
        check(shallow >= 0 && (nav.flagsAt(shallow) & 1) != 0,
            "water: shallow water is walkable (wading)");
        // Column 17 is in the deep strip at voxels 30..39, which replaces the ground top.
        check(findNode(nav, 17, 16) < 0, "water: deep water has no node");

        PathPlanner planner = buildField(nav, false, 2, 16);
        check(fieldCost(planner, 25, 16) == Integer.MAX_VALUE, "water: deep water blocks walkers");

        // crossing the shallow water costs more than the pure distance (wading)
        int across = fieldCost(planner, 7, 16);
        // From the target column 2 to column 7 is 5 columns, 50 at plain walking cost, so any
        // value above 50 shows the wading surcharge.
        check(across > 50 && across != Integer.MAX_VALUE, "water: wading costs extra (" + across + ")");
    }

    // ---- dig: diggers tunnel through walls ----

    static void testDig() {
        // closed yard with a 1 m wall, first of stone, then of bedrock
        for (int i = 0; i < 2; i++) {
            int ring = i == 0 ? 3 : 9;
            VoxelGrid grid = createGrid();
            // The ring from voxel 20 to 43, with its inside cleared, leaves a 1 m wall in columns
            // 10 and 21, 4 m high. The target column 16 is inside the yard.
            grid.fillBox(20, 8, 20, 43, 15, 43, ring);
            grid.fillBox(22, 8, 22, 41, 15, 41, 0); // yard
            Level nav = createGraph(grid);

            check(fieldCost(buildField(nav, false, 16, 16), 3, 3) == Integer.MAX_VALUE,
                "dig: walkers can't enter a closed yard");

            PathPlanner bot = buildField(nav, true, 16, 16);
            if (i == 0) {
                // Kind 2 is a dig move.
                check(fieldCost(bot, 3, 3) != Integer.MAX_VALUE && hasCellType(bot, 3, 3, 2),
                    "dig: diggers tunnel through the wall");
                // target outside the yard: no dig needed
                PathPlanner outside = buildField(nav, true, 3, 16);
                // Both (3, 3) and the target at (3, 16) lie outside the yard.
                check(!hasCellType(outside, 3, 3, 2), "dig: no digging where walking works");
            } else {
                check(fieldCost(bot, 3, 3) == Integer.MAX_VALUE, "dig: bedrock can't be dug");
            }
        }
    }

    // ---- deterministic random world: terrain + obstacles ----

    static VoxelGrid generateWorld(long seed) {
        // A fixed seed keeps the terrain and wall stubs the same on every run, so a failure
        // reproduces.
        Random rnd = new Random(seed);
        VoxelGrid grid = VoxelGrid.createEmpty(128, 64, 128, true);
        // hilly ground
        for (int ix = 0; ix < 128; ix++) {
            for (int iz = 0; iz < 128; iz++) {
                // The three terms stay within -8..8, so the ground top lies between voxels 0 and
                // 16.
                int top = 8 + (int) (3 * Math.sin(ix * 0.11) + 3 * Math.cos(iz * 0.07) + 2 * Math.sin((ix + iz) * 0.05));
                for (int y = 0; y <= top; y++) grid.setBlock(ix, y, iz, 3);
            }
        }
        // wall stubs
        for (int i = 0; i < 12; i++) {
            int x = rnd.nextInt(110), z = rnd.nextInt(110);
            int top = 10 + rnd.nextInt(8);
            if (rnd.nextBoolean()) grid.fillBox(x, 4, z, x + 1 + rnd.nextInt(12), top, z + 1, 3);
            else grid.fillBox(x, 4, z, x + 1, top, z + 1 + rnd.nextInt(12), 3);
        }
        // a pond
        grid.fillBox(90, 3, 90, 105, 9, 105, 0);
        // Water fills only voxels 3..5 of the basin cleared above, leaving air up to voxel 9.
        grid.fillBox(90, 3, 90, 105, 5, 105, 8);
        return grid;
    }

    /** Random single edit: sphere hole, stone wall, trench, lava patch or single block. */
    static void carveObstacle(VoxelGrid grid, Random rnd) {
        // x and z are 0..119 and r is 1..6, so edits stay below voxel 126 horizontally.
        int x = rnd.nextInt(120), z = rnd.nextInt(120);
        int y = 4 + rnd.nextInt(12);
        int r = 1 + rnd.nextInt(6);
        switch (rnd.nextInt(5)) {
            case 0: { // sphere hole
                for (int dx = -r; dx <= r; dx++)
                    for (int dy = -r; dy <= r; dy++)
                        for (int dz = -r; dz <= r; dz++)
                            if (dx * dx + dy * dy + dz * dz <= r * r)
                                grid.setBlock(x + dx, y + dy, z + dz, 0);
                break;
            }
            case 1: { // stone wall
                grid.fillBox(x, y, z, x + r, y + r, z + 1, 3);
                break;
            }
            case 2: { // trench
                // The trench cuts from voxel 2 up to 9, through most of the ground.
                grid.fillBox(x, 2, z, x + r, 9, z + r, 0);
                break;
            }
            case 3: { // lava patch
                grid.fillBox(x, 6, z, x + r, 7, z + r, 21);
                break;
            }
            default: { // single block (stone or air)
                grid.setBlock(x, y, z, rnd.nextBoolean() ? 3 : 0);
                break;
            }
        }
    }

    // ---- incremental updates after small edits against a full rebuild ----

    static void testIncremental() {
        // Both the world and the edit sequence are seeded, so any mismatch reproduces.
        VoxelGrid grid = generateWorld(7);
        Random rnd = new Random(11);

        Level nav = createGraph(grid);
        PathGrid air = new PathGrid(grid, 0, 0, 64, 64, 0, 16);
        VoxelPathfinder climbNav = new VoxelPathfinder(grid, 0, 0, 64, 64, 0, 16);

        boolean navOk = true, fieldOk = true, digOk = true, airOk = true, climbOk = true;

        for (int round = 0; round < 25; round++) {
            // several small edits per round
            int edits = 1 + rnd.nextInt(3);
            for (int i = 0; i < edits; i++) carveObstacle(grid, rnd);
            // All three structures are updated after the edits, and each is compared with one
            // built fresh from the same grid.
            nav.markDirty(Integer.MAX_VALUE);
            air.refreshAll();
            climbNav.updateAll();

            // reference with a fresh full build
            Level reference = createGraph(grid);
            navOk &= nav.matches(reference);

            // field from a random goal: walker and digger
            int gx = 5 + rnd.nextInt(50), gz = 5 + rnd.nextInt(50);
            // buildField needs a node at the goal column. Rounds whose goal falls on no node skip
            // the field, flyer and climber comparisons alike.
            if (findNode(nav, gx, gz) >= 0) {
                PathPlanner live = buildField(nav, false, gx, gz);
                fieldOk &= live.hasSameCosts(buildField(reference, false, gx, gz));

                PathPlanner dig = buildField(nav, true, gx, gz);
                digOk &= dig.hasSameCosts(buildField(reference, true, gx, gz));

                airOk &= air.contentHash() == new PathGrid(grid, 0, 0, 64, 64, 0, 16).contentHash();

                climbOk &= climbNav.cellsHash() == new VoxelPathfinder(grid, 0, 0, 64, 64, 0, 16).cellsHash();
            }
        }
        check(navOk, "incremental: grid after local updates equals a full rebuild");
        check(fieldOk, "incremental: walker fields on both grids are equal");
        check(digOk, "incremental: digger fields on both grids are equal");
        check(airOk, "incremental: flyer cells equal a full rebuild");
        check(climbOk, "incremental: climber cells equal a full rebuild");
    }

    static void testSlicing() {
        VoxelGrid grid = generateWorld(3);
        Level nav = createGraph(grid);

        // one go
        PathPlanner whole = buildField(nav, true, 30, 30);

        // sliced
        PathPlanner sliced = new PathPlanner(nav, true);
        sliced.setTarget(nav.columnX(30), Level.heightOf(nav.heightAt(findNode(nav, 30, 30))), nav.columnZ(30));
        sliced.prepare();
        // advance returns true once the search is complete, with 37 as the budget of each call.
        int slices = 1;
        while (!sliced.advance(37)) slices++;

        boolean same = whole.hasSameCosts(sliced);
        for (int i = 0; i < nav.cellCount() && same; i++) same = whole.getMoveCode(i) == sliced.getMoveCode(i);
        // More than 10 slices shows the search was really split. Equality covers both the costs
        // and the move codes of every cell.
        check(same && slices > 10, "slicing: a search in " + slices + " slices equals one in one go");
    }

    // ---- steering: follow the field ----

    /**
     * True if a body at (x, y, z) overlaps a solid voxel, sampled on a 3 x 3
     * grid of columns around it at several heights.
     */
    static boolean hasLineOfSight(VoxelGrid grid, float x0, float y0, float z0) {
        // Five sample heights from 0.05 m to 1.85 m above y0, at offsets of ±0.54 m, the radius
        // passed to findPathWithSlack. Returns true when any sample is solid, so callers read true
        // as blocked.
        for (float y = y0 + 0.05f; y < y0 + 2.25f; y += 0.45f) {
            for (int ox = -1; ox <= 1; ox++) {
                for (int oz = -1; oz <= 1; oz++) {
                    int bx = (int) Math.floor((x0 + ox * 0.54f) / VOXEL_SIZE);
                    int by = (int) Math.floor(y / VOXEL_SIZE);
                    int bz = (int) Math.floor((z0 + oz * 0.54f) / VOXEL_SIZE);
                    if (grid.isSolid(bx, by, bz)) return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true if a body walking along the field from (x, z) reaches the
     * target column within 4000 steps.
     */
    static boolean reachesTarget(PathPlanner planner, float x, float z, int targetX, int targetZ) {
        VoxelGrid grid = planner.grid.voxels;
        NavHit hit = new NavHit();
        float y = Level.heightOf(planner.grid.heightAt(planner.grid.nearestWalkable(x, 20, z, 2)));
        // 4000 steps of 0.05 m allow at most 200 m of travel.
        for (int step = 0; step < 4000; step++) {
            if (planner.grid.indexX(x) == targetX && planner.grid.indexZ(z) == targetZ) return true;
            if (!planner.findPathWithSlack(x, y, z, 0.54f, hit)) return false;
            if (hit.kind == 3) return true;
            // simple body physics: horizontal with collision, stepping up half a metre
            float nx = x + hit.dirX * 0.05f;
            float nz = z + hit.dirZ * 0.05f;
            // x and z move separately, so a blocked axis still lets the body slide along a wall.
            // Each axis may step up one voxel (0.5 m).
            if (!hasLineOfSight(grid, nx, y, z)) x = nx;
            else if (!hasLineOfSight(grid, nx, y + 0.5f, z)) { x = nx; y += 0.5f; }
            if (!hasLineOfSight(grid, x, y, nz)) z = nz;
            else if (!hasLineOfSight(grid, x, y + 0.5f, nz)) { z = nz; y += 0.5f; }
            // fall back down to the next block top
            while (!hasLineOfSight(grid, x, y - 0.5f, z) && y > 0) y -= 0.5f;
        }
        return false;
    }

    static void testSteering() {
        // 3 m wall with a 1.5 m door and two posts near it
        VoxelGrid grid = createGrid();
        grid.fillBox(0, 8, 32, 63, 13, 33, 3);
        grid.fillBox(20, 8, 32, 22, 13, 33, 0);
        grid.fillBox(24, 8, 24, 25, 13, 27, 3);
        grid.fillBox(14, 8, 44, 14, 13, 44, 3);
        check(reachesTarget(buildField(createGraph(grid), false, 10, 5), 25.2f, 28.7f, 10, 5),
            "steering: a wide body follows the field through the door");

        // also reaches the goal on a random world
        VoxelGrid world = generateWorld(5);
        check(reachesTarget(buildField(createGraph(world), false, 40, 40), 5.5f, 58.5f, 40, 40),
            "steering: ... and across rough ground");
    }

    // a climber scales a 6 m tower and leaps a gap
    static void testClimber() {
        VoxelGrid grid = createGrid();
        // The tower spans 20..24 m, and y 8..19 puts its top at 10 m, 6 m above the 4 m ground.
        grid.fillBox(40, 8, 40, 47, 19, 47, 3);
        VoxelPathfinder nav = new VoxelPathfinder(grid, 0, 0, 32, 32, 0, 16);

        VoxelPathfinder.PathRequest request = new VoxelPathfinder.PathRequest(nav, 1024);
        // from the ground to the top of the tower
        nav.findPath(request, 5.0f, 4.5f, 5.0f, 22.0f, 10.5f, 22.0f);
        int wallCells = 0;
        // Cells without bit 8 count as wall cells.
        for (int i = 0; i < request.pathLength; i++)
            if ((nav.getCell(request.path[i]) & 8) == 0) wallCells++;
        check(request.done && wallCells >= 4,
            "climber: climbs a 6 m tower wall (" + request.pathLength + " cells, " + wallCells + " on the wall)");

        // normal of a wall cell points away from the wall
        float[] normal = new float[3];
        // 19.5 m lies half a metre west of the tower face at 20 m, so the normal must point to -x.
        nav.cellNormal(nav.cellAt(19.5f, 6.5f, 22.0f), normal);
        check(normal[0] < -0.9f && Math.abs(normal[1]) < 0.1f, "climber: wall normal points away from the wall");

        // remove the tower: the old path is no longer valid
        grid.fillBox(40, 8, 40, 47, 19, 47, 0);
        nav.updateAll();
        check(!nav.validatePath(request), "climber: a path over a removed tower is no longer valid");

        // a 3 m gap between two platforms
        VoxelGrid leap = VoxelGrid.createEmpty(64, 48, 64, false);
        leap.fillBox(0, 10, 0, 23, 13, 63, 3);   // gap of 6 air cols (x 24..29)
        leap.fillBox(30, 10, 0, 63, 13, 63, 3);
        VoxelPathfinder leapNav = new VoxelPathfinder(leap, 0, 0, 32, 32, 0, 16);
        // The request from the tower search is reused.
        leapNav.findPath(request, 4.0f, 7.5f, 16.0f, 28.0f, 7.5f, 16.0f);
        boolean leaps = false;
        // A leap shows as consecutive path cells more than one cell apart in x.
        for (int i = 1; i < request.pathLength; i++)
            leaps |= Math.abs(leapNav.cellX(request.path[i]) - leapNav.cellX(request.path[i - 1])) > 1;
        check(request.done && leaps, "climber: leaps a 3 m gap");
    }

    // a flyer: around the wall, through the hole
    static void testFlyer() {
        VoxelGrid grid = VoxelGrid.createEmpty(64, 64, 64, true);
        grid.fillBox(0, 0, 0, 63, 3, 63, 3);     // floor
        // The wall spans x 16..18 m. The hole is 8..12 m high and spans z 14..18 m.
        grid.fillBox(32, 0, 0, 35, 63, 63, 3);   // wall across the whole map
        grid.fillBox(32, 16, 28, 35, 23, 35, 0); // hole in the wall

        PathGrid nav = new PathGrid(grid, 0, 0, 32, 32, 0, 30);
        nav.setSource(8, 10, 16);
        nav.computeAll();

        // a point on the far side of the wall is reached through the hole
        check(nav.getCost(nav.indexAt(26, 10, 16)) != Integer.MAX_VALUE,
            "air: flyers get through the hole in the wall");
        check(nav.isBlocked(nav.indexAt(16.9f, 20.0f, 5.0f)), "air: the wall is blocked");

        // follow the field in fine steps; check that no block is touched
        NavHit hit = new NavHit();
        // The start is on the far side of the wall from the source, 11 m along z from the hole.
        // 2000 steps of 0.1 m allow 200 m.
        float x = 26, y = 20, z = 5;
        boolean hitWall = false;
        for (int step = 0; step < 2000 && nav.queryPath(x, y, z, hit); step++) {
            if (hit.kind == 3) break;
            x += hit.dirX * 0.1f; y += hit.dirY * 0.1f; z += hit.dirZ * 0.1f;
            hitWall |= grid.isSolid((int) Math.floor(x / VOXEL_SIZE), (int) Math.floor(y / VOXEL_SIZE), (int) Math.floor(z / VOXEL_SIZE));
        }
        // Success means ending within 4 m of the source at (8, 10, 16) with no step inside a solid
        // voxel.
        float dist = (float) Math.sqrt((x - 8) * (x - 8) + (y - 10) * (y - 10) + (z - 16) * (z - 16));
        check(dist < 4 && !hitWall, "air: a flyer follows the field around the wall without touching it "
                + "(ends " + dist + " m away)");
    }

    // ---- line of sight, cover and high ground ----

    /**
     * Line of sight, cover and high-ground queries. The map has a 3 m wall at
     * x = 15 m from z = 5 m to 25 m, and a 3 m platform at x, z 25..30 m with
     * stairs up to it from the west.
     */
    static void testLineOfSight() {
        VoxelGrid grid = createGrid();
        // Voxels x 30..31 and z 10..50 match the javadoc: x 15 m, z 5..25 m.
        grid.fillBox(30, 8, 10, 31, 13, 50, 3);  // wall
        grid.fillBox(50, 8, 50, 59, 13, 59, 3);  // platform
        // Step i tops out at voxel 8 + i, so each stair is 0.5 m higher, up to the platform top at
        // 7 m.
        for (int i = 0; i < 6; i++)              // stairs up to the platform
            grid.fillBox(44 + i, 8, 52, 44 + i, 8 + i, 57, 3);

        Level nav = createGraph(grid);
        Pathfinder queries = new Pathfinder(nav);

        // line of sight: the wall blocks, the way past its end is clear
        check(!queries.hasLineOfSight(5, 5.6f, 15, 25, 5.6f, 15), "los: the wall blocks sight");
        // 5.6 m is 1.6 m above the 4 m ground.
        check(queries.hasLineOfSight(5, 5.6f, 3, 25, 5.6f, 3), "los: clear past the wall's end");

        // cover from a threat at x = 8 m: the spot lies behind the wall
        float[] target = new float[3];
        // Hiding is checked from the threat's eye at 5.6 m to the spot's height plus 1.1 m.
        // target[1] >= 6.9 below means the 7 m platform top.
        check(queries.findClearTarget(20, 4, 15, 8, 4, 15, 8, null, target)
                && target[0] > 16 && !queries.hasLineOfSight(8, 5.6f, 15, target[0], target[1] + 1.1f, target[2]),
            "cover: finds a spot behind the wall, hidden from the threat (" + target[0] + ", " + target[2] + ")");

        // high ground: the platform is reached by the stairs
        check(queries.findBestTarget(20, 4, 20, 24, 4, 24, 16, 2, null, target)
                && target[1] >= 6.9f && target[0] >= 24,
            "high ground: finds the platform up the stairs (" + target[0] + ", " + target[1] + ", " + target[2] + ")");

        // without the stairs
        grid.fillBox(44, 8, 52, 49, 13, 57, 0);
        nav.markDirty(Integer.MAX_VALUE);
        check(!queries.findBestTarget(20, 4, 20, 24, 4, 24, 16, 2, null, target),
            "high ground: not without the stairs (wall tops can't be climbed)");
    }

    // ---- stuck detection ----

    /** Five agents tracked for 8 s at 60 frames per second. */
    static void testStuck() {
        // update takes the agent, dt, x, z and the distance to the target, and returns whether
        // that agent is stuck. Only the values after the last frame (8 s) are checked.
        PointTracker tracker = new PointTracker(5);
        boolean still = false, forward = false, chasing = false, retrying = false, fighting = false;
        int retriedEarly = 0;
        for (int frame = 0; frame < 480; frame++) {
            float t = frame / 60f;
            // standing still, 30 m from the target
            still = tracker.update(0, 1 / 60f, 10, 10, 30);

            // walking towards the target
            forward = tracker.update(1, 1 / 60f, 10 + 2 * t, 10, 30 - 2 * t);

            // chasing a target that keeps its distance
            chasing = tracker.update(2, 1 / 60f, 10 + 5 * t, 10, 30);

            // swaying back and forth without getting closer: a leap retried over and over
            float sway = (float) Math.sin(t * Math.PI * 2 / 3);
            // The sway has a 3 s period and 3 m reach, and the distance stays between 20 and 23 m:
            // the agent moves but never gets closer.
            retrying = tracker.update(3, 1 / 60f, 10 + 3 * sway, 10, 21.5f + 1.5f * sway);
            if (t < 4.5f) retriedEarly |= retrying && !tracker.isHolding(3) ? 1 : 0;

            // fighting at the target
            fighting = tracker.update(4, 1 / 60f, 10 + sway, 10, 1.5f);
        }
        check(still && tracker.getHoldScore(0) > 2.5f, "stuck: an agent that doesn't move is stuck after 2 s");
        check(!forward && !chasing, "stuck: walking towards the goal or chasing a runaway target is not stuck");
        check(retrying && tracker.isDwelling(3), "stuck: an agent retrying a missed leap over and over (moving, no progress) is stuck");
        check(!fighting, "stuck: an agent fighting at its target is never stuck");
    }

    // ---- map changes while fields are published ----

    // corridor of 32 m x 8 m with a floor
    static VoxelGrid makeCorridor() {
        VoxelGrid grid = VoxelGrid.createEmpty(64, 32, 16, false);
        grid.fillBox(0, 0, 0, 63, 3, 15, 3);
        return grid;
    }

    static void testStale() {
        // Floor voxels 0..3 put the walking height at 2 m, hence y = 2 throughout.
        VoxelGrid grid = makeCorridor();
        Level nav = new Level(grid, 0, 0, 32, 8, 5, 1);
        Simulator sim = new Simulator(nav, new PathGrid(grid, 0, 0, 32, 8, 0, 14),
            new VoxelPathfinder(grid, 0, 0, 32, 8, 0, 14));
        PathPlanner planner = sim.addAgent(false);
        planner.setTarget(30, 2, 4);
        sim.reset();

        // a trench blown across the whole corridor
        grid.fillBox(24, 0, 0, 35, 3, 15, 0);

        // an agent walks the published route at 7.5 m/s and must stop at the trench
        NavHit hit = new NavHit();
        // The trench covers x 12..18 m through the whole floor and is cut after reset. At 7.5 m/s
        // an agent starting at 11.2 m reaches its edge within about 7 frames.
        float x = 11.2f, z = 4.2f;
        boolean reached = false, lost = false;
        for (int frame = 0; frame < 60; frame++) {
            sim.update(1 / 60f, 300_000);
            if (planner.findPathWithSlack(x, 2, z, 0.54f, hit)) {
                x += hit.dirX * 7.5f / 60f;
                z += hit.dirZ * 7.5f / 60f;
            } else {
                // Status 3 or 4 counts as having stopped at the break.
                reached |= hit.status == 4 || hit.status == 3;
            }
            // lost means the agent left every node, i.e. walked into the trench.
            lost |= nav.cellIndexAt(x, 2, z) < 0;
        }
        check(!lost && reached, "stale: an agent on a published route stops at a trench blown into it "
                + "(status " + hit.status + ")");
        // The cell at x 10 must have no route to the target at x 30 across the trench.
        check(!planner.isMapChanged() && planner.getCost(nav.cellIndexAt(10, 2, 4)) == Integer.MAX_VALUE,
            "stale: the field is recomputed at once after the edit");

        // ground and a deck above it; removing the ground shifts the layers of the columns
        VoxelGrid deckGrid = VoxelGrid.createEmpty(32, 48, 16, false);
        deckGrid.fillBox(0, 0, 0, 31, 3, 15, 3);   // ground
        deckGrid.fillBox(0, 14, 0, 31, 15, 15, 3); // deck
        Level deckNav = new Level(deckGrid, 0, 0, 16, 8, 5, 1);
        PathPlanner deckField = new PathPlanner(deckNav, false);
        deckField.setTarget(14, 2, 4);
        deckField.computeFully();
        deckGrid.fillBox(0, 0, 0, 15, 3, 15, 0);
        deckNav.markDirty(Integer.MAX_VALUE);
        // No planner update runs between the edit and this query, so the deck must report no route
        // at once.
        boolean ok = deckField.findPath(3, 8, 4, hit);
        check(!ok && deckField.getCost(deckNav.columnIndex(
                deckNav.indexX(3), deckNav.indexZ(4))) == Integer.MAX_VALUE,
            "stale: after the layers shift, the deck doesn't inherit the ground's route "
            + "(valid " + ok + ", status " + hit.status + ")");
        check(deckField.isStale(), "stale: a field is due at once when the terrain changed");
    }

    // ---- nodes in sectors added after the search ----

    static void testLateSectors() {
        VoxelGrid lateGrid = VoxelGrid.createEmpty(64, 32, 64, false);
        lateGrid.fillBox(0, 0, 0, 15, 3, 15, 3);
        Level lateNav = new Level(lateGrid, 0, 0, 32, 32, 5, 1);
        PathPlanner latePlanner = new PathPlanner(lateNav, false);
        latePlanner.setTarget(4, 2, 4);
        latePlanner.computeFully();
        // a second patch of floor added after the search
        lateGrid.fillBox(24, 0, 0, 31, 3, 15, 3);
        lateNav.markDirty(Integer.MAX_VALUE);
        int freshCell = lateNav.cellIndexAt(14, 2, 4);
        boolean seen = latePlanner.findPathWithSlack(14, 2, 4, 0.54f, new NavHit());
        // Cell indices grow as sectors are added, so the new cell's index lies at or past the
        // planner's cell count. getCost and getMoveCode must still accept it and report it as
        // unreached.
        check(freshCell >= latePlanner.getCellCount() && latePlanner.getCost(freshCell) == Integer.MAX_VALUE
                && latePlanner.getMoveCode(freshCell) == -1 && !seen,
            "late sectors: a node in a sector allocated after the search is unreached "
            + "(cost " + latePlanner.getCost(freshCell) + ", steer " + seen + ")");
    }

    // ---- stacked drops: all 3 storeys into the pit ----

    static void testStackedDrops() {
        VoxelGrid grid = createGrid();
        // a pit from x = 20 m on, two decks over the columns west of it
        grid.fillBox(40, 2, 0, 63, 7, 63, 0);
        // The pit floor is at 1 m. Decks at voxels 15 and 23 over columns 10..19 give column 19
        // three storeys: ground, deck, deck.
        grid.fillBox(20, 15, 0, 39, 15, 63, 3);
        grid.fillBox(20, 23, 0, 39, 23, 63, 3);

        Level nav = createGraph(grid);
        // columnIndex is the first of the column's consecutive layers. The two decks above the
        // ground are top + 1 and top + 2.
        int top = nav.columnIndex(19, 16);
        int pit = findNode(nav, 20, 16);

        int buffer[] = new int[64];
        int drops = 0;
        int count = nav.collectEdges(pit, buffer, false);
        // Counts the edges listed for the pit node whose other end lies in column 19; one is
        // expected per storey.
        for (int i = 0; i < count; i++)
            if (nav.packedXZ(buffer[i]) == nav.packedXZ(top)) drops++;

        PathPlanner planner = buildField(nav, false, 25, 16);
        // The pit column has a single layer, so its node index equals its column index.
        check(drops == 3 && planner.getNextCell(top + 2) == nav.columnIndex(20, 16),
            "stacked drops: all 3 storeys drop straight into the pit (" + drops + " edges, top storey cost "
                + planner.getCost(top + 2) + ")");
    }

    // ---- notch: holes too narrow for a body ----

    static void testNotch() {
        VoxelGrid grid = createGrid();
        // The platform floor is at voxel 24 (12 m), the raw height the edge check below looks for.
        grid.fillBox(0, 20, 0, 63, 23, 63, 3); // platform (top 24)
        // The 1 m hole is column 10; the 3 m hole covers columns 20..22.
        grid.fillBox(20, 20, 20, 21, 23, 21, 0); // 1 m hole
        grid.fillBox(40, 20, 40, 45, 23, 45, 0); // 3 m hole

        Level nav = createGraph(grid);
        // hole is the ground node below the 1 m hole, where the target lies.
        int hole = nav.columnIndex(10, 10);

        PathPlanner planner = new PathPlanner(nav, false);
        planner.setTarget(10.5f, 4, 10.5f);
        planner.computeFully();

        int node = findNode(nav, 9, 10);
        int firstStep = planner.getNextCell(node);
        // From the platform at column 9, the first step must not drop into the 1 m hole next to
        // it, and the route must include walk moves.
        check(planner.getCost(node) != Integer.MAX_VALUE && firstStep != hole && hasCellType(planner, 9, 10, 0),
            "notch: no drop through a 1 m hole; the route goes via the 3 m hole (cost "
                + planner.getCost(node) + ")");

        // the ground in the 3 m hole has an edge to the platform
        int[] buffer = new int[64];
        boolean holeDrop = false;
        // Column (20, 21) is ground below the 3 m hole.
        int count = nav.collectEdges(nav.columnIndex(20, 21), buffer, false);
        for (int i = 0; i < count; i++) holeDrop |= nav.heightAt(buffer[i]) == 24;
        check(holeDrop, "notch: bodies drop through the 3 m hole");
    }

    // ---- rim cells at the edge of an abyss ----

    static void testRim() {
        // platform over columns 8..23, void around it
        VoxelGrid grid = VoxelGrid.createEmpty(64, 32, 64, false);
        // Floor voxels 16..47 are columns 8..23. Beyond them there is no ground at all.
        grid.fillBox(16, 0, 0, 47, 3, 63, 3);

        Level nav = createGraph(grid);
        int rim = findNode(nav, 8, 16);    // west rim
        int inner = findNode(nav, 16, 16);
        int other = findNode(nav, 23, 16); // east rim

        // Flag bit 2 marks a rim cell.
        check((nav.flagsAt(rim) & 2) != 0 && (nav.flagsAt(inner) & 2) == 0,
            "rim: cells at the edge of an abyss are rim cells, inner ones not");

        // Aim points move inward: the west rim aims east of its centre, the east rim west of its
        // own.
        check(nav.aimX(rim) > nav.columnX(8) && nav.aimX(other) < nav.columnX(23),
            "rim: rim cells aim away from the drop (" + nav.aimX(rim) + ", " + nav.aimX(other) + ")");
    }

    // ---- jump steering ----

    static void testJump() {
        // a 1.5 m ledge from x = 16 m on
        VoxelGrid grid = createGrid();
        // Voxels 8..10 form a 1.5 m step from x 16 m, so the target at 5.5 m sits on top of it.
        grid.fillBox(32, 8, 0, 63, 10, 63, 3);

        Level nav = createGraph(grid);
        PathPlanner planner = new PathPlanner(nav, false);
        planner.setTarget(25, 5.5f, 16.5f);
        planner.computeFully();

        // an agent off the cell centre jumps towards the aim point
        NavHit hit = new NavHit();
        // z 15.1 is 0.4 m off the column centre 15.5. The jump must steer towards +z and aim
        // within 0.3 m of the centre.
        check(planner.findPathWithSlack(15.5f, 4, 15.1f, 0.54f, hit)
                && hit.kind == 1 && hit.level == 1 && hit.dirZ > 0.1f
                && Math.abs(hit.z - 15.5f) < 0.3f,
            "jump: an off-centre agent jumps towards the aim point (dir " + hit.dirX + ", " + hit.dirZ + ")");
    }

    // ---- low lintel next to a raised floor ----

    static void testLintel() {
        VoxelGrid grid = createGrid();
        // The raised floor tops out at 5 m for z below 16 m; beyond it the ground is at 4 m.
        grid.fillBox(0, 8, 0, 63, 9, 31, 3);      // raised floor for z < 16 m
        // The lintel spans columns x 10..12, z 16..17, the area the check below rejects.
        grid.fillBox(20, 13, 32, 25, 13, 35, 3);  // low lintel beyond its edge
        Level nav = createGraph(grid);

        PathPlanner planner = new PathPlanner(nav, false);
        planner.setTarget(11.5f, 4, 22.5f);
        planner.computeFully();

        // no steering line from the raised floor may pass under the lintel
        NavHit hit = new NavHit();
        boolean aimed = false;
        boolean clear = true;
        // Agents start on the raised floor 0.5 m before its edge, and each aim line is sampled at
        // 40 points.
        for (float x = 9.2f; x <= 13.8f; x += 0.3f) {
            if (!planner.findPathWithSlack(x, 5, 15.5f, 0.54f, hit)) continue;
            aimed = true;
            float stepX = hit.x - x;
            float stepZ = hit.z - 15.5f;
            for (int i = 1; i <= 40; i++) {
                float px = x + stepX * i / 40;
                float pz = 15.5f + stepZ * i / 40;
                int gx = nav.indexX(px), gz = nav.indexZ(pz);
                if (gx >= 10 && gx <= 12 && gz >= 16 && gz <= 17) clear = false;
            }
        }
        check(aimed && clear, "lintel: steering from a raised floor never aims under a low lintel");
    }

    // ---- approach and escape ----

    static void testApproach() {
        // a 6 m pillar; the target stands on top of it
        VoxelGrid grid = createGrid();
        // The pillar spans 20..24 m with its top at 10 m.
        grid.fillBox(40, 8, 40, 47, 19, 47, 3);
        Level nav = createGraph(grid);
        // Twelve floats are four x, y, z triples, with the count as the last argument: corners at
        // 3 m and 28 m.
        nav.setPillars(new float[]{3.0F, 4.0F, 3.0F, 28.0F, 4.0F, 3.0F, 3.0F, 4.0F, 28.0F, 28.0F, 4.0F, 28.0F}, 4);

        PathPlanner planner = new PathPlanner(nav, false);
        planner.setTarget(22, 10, 22);
        planner.computeFully();

        // follow the route from (3, 3) to its end
        int node = findNode(nav, 3, 3);
        for (int steps = 0; steps < 1000 && planner.getMoveCode(node) >= 0
                && PathPlanner.getKind(planner.getMoveCode(node)) != 3; node = planner.getNextCell(node), steps++) {
        }
        int packedXZ = nav.packedXZ(node);
        float endX = nav.columnX(packedXZ & 0xffff);
        float endZ = nav.columnZ(packedXZ >>> 16);
        // The route must end within 17..26 m, around the pillar foot at 20..24 m.
        check(planner.spreadApplied && planner.getCost(findNode(nav, 3, 3)) != Integer.MAX_VALUE
                && endX >= 17.0F && endZ >= 17.0F && endX <= 26.0F && endZ <= 26.0F,
            "approach: walkers are led to the foot of the pillar the target stands on (ends at "
                + endX + ", " + endZ + ")");
        check(planner.getCost(findNode(nav, 22, 22)) == 0, "approach: the target itself still costs 0");

        // escape from a pit without a route
        VoxelGrid pit = createGrid();
        // The pit covers columns 10..12 with its floor at 2 m, 2 m below the surrounding ground.
        pit.fillBox(20, 4, 20, 25, 7, 25, 0);
        PathPlanner escape = buildField(createGraph(pit), false, 3, 3);
        NavHit hit = new NavHit();
        boolean direct = escape.findPathWithSlack(11.5f, 2, 11.5f, 0.54f, hit);
        boolean found = escape.findNearest(11.5f, 2, 11.5f, 4, hit);
        // The escape aim must lie at the 4 m ground level, within 2.6 m of the start.
        check(!direct && found && hit.y == 4.0F
                && Math.abs(hit.x - 11.5f) <= 2.6f && Math.abs(hit.z - 11.5f) <= 2.6f,
            "escape: from a pit without a route, escape points at the rim (" + hit.x + ", " + hit.y + ", " + hit.z + ")");

        planner.setTarget(10, 4, 10);
        planner.computeFully();
        check(!planner.spreadApplied, "approach: not for a target the horde can walk to");
    }

    // ---- target clamp ----

    static void testClamp() {
        // a target high above the ground
        Level nav = createGraph(createGrid());
        PathPlanner planner = new PathPlanner(nav, false);
        // The ground top is at 4 m, so 14 m is 10 m up in the air.
        planner.setTarget(16, 14, 16);
        planner.computeFully();
        check(planner.getCost(findNode(nav, 3, 3)) != Integer.MAX_VALUE,
            "clamp: a target high in the air still gives a field");

        // a target over the void next to the end of the floor
        VoxelGrid void1 = makeCorridor();
        // The floor now exists only for x below 20 m, so the target at 26 m is over the void.
        void1.fillBox(40, 0, 0, 63, 3, 15, 0);
        Level voidNav = createGraph(void1);
        PathPlanner snapped = new PathPlanner(voidNav, false);
        snapped.setTarget(26, 2, 4);
        snapped.computeFully();
        check(snapped.committedGoalSnapped && snapped.getCost(findNode(voidNav, 3, 3)) != Integer.MAX_VALUE,
            "clamp: a target over the void next to the ground is moved onto it");

        // a target outside the region
        Level regionNav = new Level(createGrid(), 0, 0, 16, 16, 5);
        PathPlanner clamped = new PathPlanner(regionNav, false);
        // The region is 16 x 16 m, so x 28 m lies outside it. Columns run 0..15, so x >= 14 below
        // means the route ends at the east edge.
        clamped.setTarget(28, 4, 8);
        clamped.computeFully();
        int node = findNode(regionNav, 2, 2);
        for (int steps = 0; steps < 1000 && clamped.getMoveCode(node) >= 0
                && PathPlanner.getKind(clamped.getMoveCode(node)) != 3; node = clamped.getNextCell(node), steps++) {
        }
        check(clamped.committedGoalSnapped && clamped.getCost(findNode(regionNav, 2, 2)) != Integer.MAX_VALUE
                && (regionNav.packedXZ(node) & 0xffff) >= 14,
            "clamp: a target outside the region leads to the region's edge next to it");
    }

    // ---- diggers take a nearby ordinary wall instead of metal ----

    static void testDigAside() {
        // a wall of metal west of x = 16 m, of stone east of it
        VoxelGrid grid = createGrid();
        // Metal covers columns 0..15; stone starts at column 16.
        grid.fillBox(0, 8, 32, 31, 13, 33, 12);
        grid.fillBox(32, 8, 32, 63, 13, 33, 3);
        Level nav = createGraph(grid);

        // The target in column 15 is right behind the metal. digX >= 16 means the dig moved one
        // column aside into stone.
        PathPlanner bot = buildField(nav, true, 15, 27);
        int node = findNode(nav, 15, 5);
        int digX = -1;
        for (int steps = 0; steps < 1000 && bot.getMoveCode(node) >= 0
                && PathPlanner.getKind(bot.getMoveCode(node)) != 3; node = bot.getNextCell(node), steps++) {
            if (PathPlanner.getKind(bot.getMoveCode(node)) == 2)
                digX = nav.packedXZ(node) & 0xffff;
        }
        check(digX >= 16, "dig: diggers take the stone wall a step aside rather than the metal "
                + "right ahead (dig at x " + digX + ")");
    }

    // ---- bodies: grids for different body sizes ----

    static void testBodies() {
        // 1 m slot in a stone wall
        VoxelGrid grid = createGrid();
        grid.fillBox(0, 8, 32, 63, 13, 33, 3);
        grid.fillBox(20, 8, 32, 21, 13, 33, 0);
        Level nav = createGraph(grid);
        Simulator sim = new Simulator(nav, new PathGrid(grid, 0, 0, 32, 32, 0, 14),
            new VoxelPathfinder(grid, 0, 0, 32, 32, 0, 14));
        // small uses the simulator's own level, which cannot pass a 1 m slot (testWall). brute
        // uses the level added here.
        Level big = sim.addLevel(4, 0, 3, 4);
        PathPlanner small = sim.addAgent(false);
        PathPlanner brute = sim.addAgent(big, false);
        small.setTarget(10, 4, 5);
        brute.setTarget(10, 4, 5);
        sim.reset();

        check(small.getCost(findNode(nav, 10, 25)) == Integer.MAX_VALUE
                && brute.getCost(findNode(big, 10, 25)) != Integer.MAX_VALUE,
            "bodies: bots squeeze through a 1 m slot, enemies don't");

        // close the slot: the other grid follows
        grid.fillBox(20, 8, 32, 21, 13, 33, 3);
        // Two seconds of updates carry the closing edit to the added level.
        for (int frame = 0; frame < 120; frame++) sim.update(1 / 60f, 300_000);
        check(brute.getCost(findNode(big, 10, 25)) == Integer.MAX_VALUE,
            "bodies: edits reach the bots' grid too");

        Level heavy = new Level(createGrid(), 0, 0, 32, 32, 6, 2);
        check(heavy.nodeCount() > 0 && heavy.rawHeight(findNode(heavy, 16, 16)) == 15,
            "bodies: a body-2 grid (heavy walkers) builds");
    }

    // ---- gravity ----

    static void testGravity() {
        VoxelGrid grid = createGrid();
        grid.fillBox(32, 8, 0, 63, 12, 63, 3); // 2.5 m ledge from x = 16 m on

        // 18.6 against the default 30 is the 0.62 g in the message. It gives 5 voxels up and 6
        // cells across, against 3 and 4 at 30. The defaults match testSteps (3 voxels climb, 4
        // fail) and testGaps (3 m leaps, 4 m fails).
        int jump = Level.jumpVoxels(10.5f, 18.6f);
        int leap = Level.leapCells(10.5f, 10.5f, 18.6f);
        Level weak = new Level(grid, 0, 0, 32, 32, 5, 1, jump, leap);
        Level normal = createGraph(grid);
        check(jump == 5 && leap == 6 && Level.jumpVoxels(10.5f, 30) == 3 && Level.leapCells(10.5f, 10.5f, 30) == 4,
            "gravity: rules follow gravity (jump up " + jump + " voxels, leap " + leap
            + " cells at 0.62 g; defaults at 1 g)");

        // The ledge is 5 voxels (2.5 m). Only the level with a jump of 5 climbs it.
        check(fieldCost(buildField(weak, false, 24, 16), 5, 16) != Integer.MAX_VALUE
                && fieldCost(buildField(normal, false, 24, 16), 5, 16) == Integer.MAX_VALUE,
            "gravity: at low gravity enemies jump up a 2.5 m ledge");
    }

    // ---- climber: band limits and re-planning ----

    /**
     * A slab at the top of the climber grid's band must not be reached by a
     * leap that wraps below the band; queued and running requests are
     * re-planned correctly; paths through new rock become invalid.
     */
    static void testClimberBands() {
        VoxelGrid grid = VoxelGrid.createEmpty(32, 40, 32, true);
        grid.fillBox(4, 0, 10, 5, 1, 11, 3);
        // top converts cell row sizeY - 2 to voxels at two voxels per cell. The goal height below
        // converts it back at 0.5 m per voxel.
        int top = (new VoxelPathfinder(grid, 0, 0, 16, 16, 0, 19.9f).sizeY - 2) * 2;
        grid.fillBox(8, top, 8, 17, top + 1, 9, 3); // slab at the top of the band

        VoxelPathfinder nav = new VoxelPathfinder(grid, 0, 0, 16, 16, 0, 19.9f);
        VoxelPathfinder.PathRequest request = new VoxelPathfinder.PathRequest(nav, 256);
        nav.findPath(request, 2.5f, 1.2f, 5.5f, 6.5f, top * 0.5f + 1.2f, 4.5f);

        boolean valid = true;
        for (int i = 1; i < request.pathLength; i++)
            valid &= nav.canStep(request.path[i - 1], request.path[i]);
        // The slab must stay unreached, yet every step of the partial path must still pass
        // canStep.
        check(!request.partial && valid, "climber: no leap wraps below the band into the next slab (found " + request.partial + ")");

        // planning the same path twice while queued
        VoxelGrid open = VoxelGrid.createEmpty(64, 32, 64, true);
        open.fillBox(0, 0, 0, 63, 3, 63, 3);
        VoxelPathfinder openNav = new VoxelPathfinder(open, 0, 0, 32, 32, 0, 12);
        VoxelPathfinder.PathRequest fresh = new VoxelPathfinder.PathRequest(openNav, 256);
        openNav.findPath(fresh, 2.5f, 2.2f, 2.5f, 28.5f, 2.2f, 28.5f);
        int fullLength = fresh.pathLength;
        // The same request is queued twice after a direct search of the same route, and it must
        // still end at the full length.
        openNav.requestPath(fresh, 2.5f, 2.2f, 2.5f, 28.5f, 2.2f, 28.5f);
        openNav.requestPath(fresh, 2.5f, 2.2f, 2.5f, 28.5f, 2.2f, 28.5f);
        // processRequests returns true once the queue is drained.
        while (!openNav.processRequests(100)) { }
        check(fresh.done && fresh.pathLength == fullLength && fullLength > 20,
            "climber: planning the same path twice while queued gives the full path (" + fresh.pathLength + " cells)");

        // re-planning a request in progress starts the search over with the new goal
        openNav.requestPath(fresh, 2.5f, 2.2f, 2.5f, 28.5f, 2.2f, 28.5f);
        // Five units leave the first search unfinished before the goal changes.
        openNav.processRequests(5); // partially processed
        openNav.requestPath(fresh, 2.5f, 2.2f, 2.5f, 20.5f, 2.2f, 20.5f);
        while (!openNav.processRequests(100)) { }
        float[] end = new float[3];
        fresh.pointAt(fresh.pathLength - 1, end);
        check(fresh.done && Math.abs(end[0] - 20.5f) < 1 && Math.abs(end[2] - 20.5f) < 1,
            "climber: re-planning a running search starts it over with the new goal");

        // a path through new rock is no longer valid
        open.fillBox(20, 4, 20, 27, 11, 27, 3);
        openNav.updateAll();
        // After updateAll, the path's stamp must no longer equal buildVersion.
        check(fresh.stamp != openNav.version && !openNav.validatePath(fresh),
            "climber: a path through new rock is no longer valid");
    }

    // ---- steady state: no allocation while the game runs ----

    /**
     * Four moving targets, 60 walkers, flyer sources, occasional edits and
     * climber requests. After 4000 warm-up frames the thread must not
     * allocate during the next 2000 frames.
     */
    static void testNoAllocation() {
        VoxelGrid grid = generateWorld(9);
        Level nav = createGraph(grid);
        Simulator sim = new Simulator(nav, new PathGrid(grid, 0, 0, 64, 64, 0, 20),
            new VoxelPathfinder(grid, 0, 0, 64, 64, 0, 16));

        PathPlanner[] agents = new PathPlanner[4];
        for (int i = 0; i < 4; i++) agents[i] = sim.addAgent(i == 3);
        float[] targets = new float[12];
        float[] bots = new float[180];
        Random rnd = new Random(1L);
        for (int i = 0; i < 60; i++) {
            bots[i * 3] = 2 + rnd.nextFloat() * 60; bots[i * 3 + 1] = 8; bots[i * 3 + 2] = 2 + rnd.nextFloat() * 60;
        }
        NavHit hit = new NavHit();
        PointTracker tracker = new PointTracker(60);
        VoxelPathfinder.PathRequest request = new VoxelPathfinder.PathRequest(sim.tasks, 512);

        // The com.sun.management variant is needed for getThreadAllocatedBytes, which reports the
        // heap bytes allocated by one thread.
        ThreadMXBean beans = (ThreadMXBean) ManagementFactory.getThreadMXBean();
        long thread = Thread.currentThread().threadId();
        long measured = 0;
        int edits = 0;
        // 4000 warm-up frames let one-off allocations (growing buffers, first-call setup) happen
        // before frame 0 takes the baseline. After that, every byte this thread allocates counts,
        // the test loop's own included, so the loop reuses hit, targets and bots. In the edit
        // line, frame & 31 is non-negative even for negative frames, so the edited x stays within
        // 10..41. frame % 97 is also 0 for negative multiples, so edits run during warm-up too.
        for (int frame = -4000; frame < 2000; frame++) {
            if (frame == 0) measured = beans.getThreadAllocatedBytes(thread);

            float time = frame * 0.01f;
            for (int i = 0; i < 4; i++) {
                targets[i * 3] = 32 + (float) Math.cos(time + i) * (5 + 5 * i);
                targets[i * 3 + 1] = 8;
                targets[i * 3 + 2] = 32 + (float) Math.sin(time + i) * (5 + 5 * i);
                agents[i].setTarget(targets[i * 3], targets[i * 3 + 1], targets[i * 3 + 2]);
            }
            sim.spatialIndex.setSources(targets, 4);

            // occasional single-block edits
            if (frame % 97 == 0) { grid.setBlock(10 + (frame & 31), 12, 20, (frame & 1) == 0 ? 3 : 0); edits++; }
            // Frame 0 itself issues a climber request, so the measured window opens with one.
            if (frame % 240 == 0) sim.tasks.requestPath(request, 5, 6, 5, targets[0], targets[1] + 1, targets[2]);

            sim.update(1 / 60f, 400_000);
            for (int i = 0; i < 60; i++) {
                // The 60 bots share four fields through i & 3, and agent 3 is the digger. A bot
                // moves only on a walk move (kind 0).
                if (agents[i & 3].findPathWithSlack(bots[i * 3], bots[i * 3 + 1], bots[i * 3 + 2], 0.54f, hit)
                        && hit.kind == 0) { bots[i * 3] += hit.dirX * 0.1f; bots[i * 3 + 2] += hit.dirZ * 0.1f; }
                tracker.update(i, 1 / 60f, bots[i * 3], bots[i * 3 + 2], hit.cost);
                sim.spatialIndex.queryPath(bots[i * 3], bots[i * 3 + 1] + 6, bots[i * 3 + 2], hit);
                if (i % 10 == 0) sim.pathfinder.hasLineOfSight(bots[i * 3], 10, bots[i * 3 + 2], targets[0], 10, targets[2]);
            }
        }
        long allocated = beans.getThreadAllocatedBytes(thread) - measured;
        check(allocated == 0, "no allocation: 2000 frames of navigation work allocated " + allocated
                + " bytes (" + edits + " edits)");
        check(agents[0].isReady && agents[3].isReady && sim.spatialIndex.hasField, "no allocation: fields were computed");
    }

    // ---- generated world: timing ----

    static void testRealWorld() {
        World world = new World(1L);
        VoxelGrid grid = VoxelGrid.fromSource(world);

        long built = System.nanoTime();
        Simulator sim = new Simulator(grid, world);
        long buildNanos = System.nanoTime() - built;

        PathPlanner[] agents = new PathPlanner[4];
        for (int i = 0; i < 4; i++) agents[i] = sim.addAgent(false);
        float[] targets = new float[12];
        NavHit hit = new NavHit();
        long totalNanos = 0, worstFrame = 0;
        long[] frameTimes = new long[1200];
        int measured = 0;
        // frames with a garbage collection are left out of the timing
        GarbageCollectorMXBean[] gcBeans = ManagementFactory.getGarbageCollectorMXBeans()
            .toArray(new GarbageCollectorMXBean[0]);
        // 15 s warm-up, 20 s measurement
        for (int frame = -900; frame < 1200; frame++) {
            boolean measure = frame >= 0;
            float t = frame / 60f;

            // all 4 agents pursue a moving target on ground level
            for (int i = 0; i < 4; i++) {
                float angle = t * 0.4f + i, distance = 4 + 5 * i;
                float x = world.centerX + (float) Math.cos(angle) * distance;
                float z = world.centerZ + (float) Math.sin(angle) * distance;
                int cell = sim.level.nearestWalkable(x, world.arenaFloor + 3, z, 2);
                targets[i * 3] = x;
                targets[i * 3 + 1] = cell >= 0 ? Level.heightOf(sim.level.heightAt(cell)) : world.arenaFloor;
                targets[i * 3 + 2] = z;
                agents[i].setTarget(x, targets[i * 3 + 1], z);
            }
            sim.spatialIndex.setSources(targets, 4);

            long gcBefore = 0;
            for (GarbageCollectorMXBean bean : gcBeans) gcBefore += bean.getCollectionCount();
            long start = System.nanoTime();

            sim.update(1 / 60f, 300_000);
            // 60 lookups at the world's walk points
            for (int i = 0; i < 60; i++) {
                float[] point = world.walkPoints.get(i % world.walkPoints.size());
                agents[i & 3].findPathWithSlack(point[0] + i % 7 * 0.3f, point[1], point[2], 0.54f, hit);
            }

            long nanos = System.nanoTime() - start;
            long gcAfter = 0;
            for (GarbageCollectorMXBean bean : gcBeans) gcAfter += bean.getCollectionCount();
            // Frames in which any collector ran are left out of the average, worst and percentile.
            if (measure && gcBefore == gcAfter) {
                worstFrame = Math.max(worstFrame, nanos);
                totalNanos += nanos;
                frameTimes[measured++] = nanos;
            }
        }

        double brutesMs = totalNanos / 1.0e6 / Math.max(1, measured);
        // A full field on agent 0, whose lastNanos feeds the 20 ms check.
        agents[0].computeFully();
        double nearestMs = agents[0].lastNanos / 1.0e6;
        Arrays.sort(frameTimes, 0, measured);
        // The element at 90 % of the sorted times: 1200 measured frames give index 1080. With
        // measured == 0 it reports 0 instead of indexing an empty range.
        double p90Ms = measured == 0 ? 0 : frameTimes[measured * 9 / 10] / 1.0e6;
        System.out.printf("real world: build %.0f ms, full field %.2f ms, per frame avg %.3f ms, p90 %.3f ms, worst %.3f ms "
            + "(worst frames suffer from other load on the machine)%n",
            buildNanos / 1.0e6, nearestMs, brutesMs, p90Ms, worstFrame / 1.0e6);

        check(buildNanos < 600_000_000L, "time: grid + flyer field + climber graph built in " + buildNanos / 1.0e6 + " ms (< 600)");
        check(nearestMs < 20, "time: a full ground field in " + nearestMs + " ms (< 20)");
        check(brutesMs < 0.5, "time: 4 fields + flyers + 60 lookups average " + brutesMs + " ms per frame (< 0.5)");
        check(p90Ms < 0.6, "time: 90 % of frames under 0.6 ms (" + p90Ms + " ms; budget 0.3 ms plus one slice)");

        // crater: carve an 8 m sphere twice and time the 120 frames after the second
        long[] craterFrames = new long[120];
        int craterMeasured = 0, craterUnits = 0;
        // The first crater warms the rebuild path; only the 120 frames after the second, 16 m
        // further along x, are timed. That makes p95 element 114 and the last element the worst
        // frame.
        for (int pass = 0; pass < 2; pass++) {
            NavLab.carveSphere(world, world.centerX - 10 + pass * 16, world.arenaFloor, world.centerZ - 10, 8);
            for (int frame = 0; frame < 120; frame++) {
                long start = System.nanoTime();
                sim.update(1 / 60f, 300_000);
                long nanos = System.nanoTime() - start;
                if (pass == 1) {
                    craterFrames[craterMeasured++] = nanos;
                    craterUnits += sim.lastIterations;
                }
            }
        }
        Arrays.sort(craterFrames, 0, craterMeasured);
        double craterP95Ms = craterFrames[craterMeasured * 95 / 100] / 1.0e6;
        double craterMaxMs = craterFrames[craterMeasured - 1] / 1.0e6;
        System.out.printf("real world, 8 m crater: %d rebuild units spread over the frames, "
            + "per frame p95 %.3f ms, worst %.3f ms%n", craterUnits, craterP95Ms, craterMaxMs);
        check(craterUnits > 0 && craterP95Ms < 1.0 && agents[0].isReady && !agents[0].isMapChanged(),
            "time: after an 8 m crater 95 % of frames stay under 1 ms (" + craterP95Ms
                + " ms) and the fields are fresh again within 2 s");
    }
}
