/*
 * Runs a command-line test bench for navigation over generated worlds. For each seed it builds a
 * ground node grid, cost fields toward chosen targets, a grid for flying units and a climbing
 * graph, then measures, simulates and renders them. The full pass runs through runSeed: it picks
 * targets from gate reachability, simulates herds of walkers with stepWalker and moveWalker
 * against the voxels, and writes PNG renders. It then carves a crater and a box cut to compare
 * incremental updates with rebuilds, and ends with a frame-budget benchmark. The static report
 * writer and output directory are set in main before runSeed, and log and every render method read
 * them, so the probe and walk modes, which return earlier, print only to standard output. Ground
 * costs are in tenths of a metre, as the reports show when they multiply by 0.1 to get metres.
 */
package org.example.pathing;

import com.sun.management.OperatingSystemMXBean;
import com.sun.management.ThreadMXBean;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import javax.imageio.ImageIO;

import org.example.terrain.TileTypes;
import org.example.terrain.World;

/**
 * Navigation lab: generates Cragnarok worlds, builds the ground grid, the ground fields, the air
 * field and the climber graph, walks a herd of simulated walkers to several targets, edits the
 * terrain and compares the incremental updates with full rebuilds, runs a frame-budget benchmark
 * and renders PNGs plus report.txt.
 *
 * <pre>
 *   NavLab [output-dir] [seed ...]                      full pass, PNGs plus report.txt
 *   NavLab --probe &lt;seed&gt; &lt;x&gt; &lt;z&gt; [r]              print a field mini-map, r cells either side
 *   NavLab --walk &lt;seed&gt; &lt;x&gt; &lt;z&gt; &lt;seconds&gt;       trace one walker stepping through the planner
 * </pre>
 */
public final class NavLab {

    /**
     * Used when main gets no seed arguments; runSeed runs once per seed, and main sums its walker
     * counts over all seeds.
     */
    static final long[] DEFAULT_SEEDS = {1L, 129L, 257L, 385L, 513L, 641L};
    /**
     * Walkers per runWalkers call; they are handed out to the gates round-robin, so with four
     * gates each gate starts 15 walkers.
     */
    static final int WALKERS = 60;
    /**
     * Base downward acceleration in m/s²; walks multiply it by world.preset.gravity before use, so
     * worlds with a different preset fall faster or slower.
     */
    static final float GRAVITY = 30f;
    /** Fixed simulation step, 60 Hz. */
    static final float FRAME_DT = 1f / 60f;
    /**
     * Offset of the outer footprint samples in isBlocked (the footprint spans 2 × 0.54 = 1.08 m)
     * and the slack passed to findPathWithSlack.
     */
    static final float WALKER_WIDTH = 0.54f;
    /**
     * Walker.posY is eye level; subtracting this gives the feet height that field queries, arrival
     * checks and hazard checks use.
     */
    static final float EYE_HEIGHT = 1.14f;
    /**
     * Horizontal speed a walker eases toward, in m/s; stepWalker quarters it when the field
     * reports a drop ahead.
     */
    static final float WALK_SPEED = 7.5f;
    /** Vertical launch speed of a hop or leap. */
    static final float JUMP_SPEED = 10.5f;
    /** Air time below which a walker may still launch a leap. */
    static final float STALL_SPEED = 0.2f;

    /**
     * Opened only in the full pass in main, and written by log; the probe and walk modes return
     * before it is set and print directly instead.
     */
    static PrintWriter report;
    /**
     * Directory that every render writes into; main sets it before runSeed calls any render.
     */
    static File outDir;

    /**
     * Parses the mode from the first argument: --probe and --walk each run one diagnostic and
     * return, and anything else starts the full pass over the seeds.
     */
    public static void main(String[] args) throws Exception {
        // Headless mode lets BufferedImage and Graphics2D draw the PNGs with no display attached.
        System.setProperty("java.awt.headless", "true");
        // With the ROOT locale, String.format writes decimal points rather than commas in the
        // report, and preset names are lowercased the same way on every machine.
        Locale.setDefault(Locale.ROOT);

        // Probe arguments are seed, x, z and an optional radius; the default radius 2 prints a 5 ×
        // 5 block of columns.
        if (args.length > 0 && args[0].equals("--probe")) {
            probeSpot(Long.parseLong(args[1]), Float.parseFloat(args[2]), Float.parseFloat(args[3]),
                    args.length > 4 ? Integer.parseInt(args[4]) : 2);
            return;
        }
        if (args.length > 0 && args[0].equals("--walk")) {
            walkScenario(Long.parseLong(args[1]), Float.parseFloat(args[2]), Float.parseFloat(args[3]),
                    Float.parseFloat(args[4]));
            return;
        }

        // A single argument only names the output directory and keeps the default seeds; any
        // further arguments replace the seed list in order.
        outDir = new File(args.length > 0 ? args[0] : "nav-lab");
        outDir.mkdirs();
        long[] seeds = DEFAULT_SEEDS;
        if (args.length > 1) {
            seeds = new long[args.length - 1];
            for (int i = 1; i < args.length; i++) {
                seeds[i - 1] = Long.parseLong(args[i]);
            }
        }
        // The report is created after mkdirs so the directory exists; it stays open across all
        // seeds and main closes it at the end.
        report = new PrintWriter(new File(outDir, "report.txt"), "UTF-8");
        log("Cragnarok navigation lab  (" + LocalDateTime.now().withNano(0) + ", "
                + Runtime.getRuntime().availableProcessors() + " cpus)");
        log("World sizes: normal 960x176x960 voxels = 480.0 x 480.0 m");

        // Totals in the order of runSeed's result array: routed walkers, arrivals, stuck walkers
        // and walkers that started at gates with no route.
        int walked = 0;
        int arrived = 0;
        int stuck = 0;
        int unroutable = 0;
        for (long seed : seeds) {
            int[] stats = runSeed(seed);
            walked += stats[0];
            arrived += stats[1];
            stuck += stats[2];
            unroutable += stats[3];
            // Requests a collection between seeds, so garbage from the previous seed's world,
            // grids and fields is less likely to land inside the next seed's timings.
            System.gc();
        }
        // The arrival ratio counts only walkers whose gate has a route; walkers from gates with no
        // route are reported separately.
        log(String.format("%nALL: %d/%d walkers from gates with a route arrived, %d stuck > 5 s; " +
                        "%d walkers started at gates without any route", arrived, walked, stuck, unroutable));
        report.close();
    }

    // ---- probes -------------------------------------------------------------------------

    /** Prints a mini-map of the field around one spot and the raw voxel columns under it. */
    static void probeSpot(long seed, float px, float pz, int radius) {
        // Builds the same grid (parameter 12f) and the same arena-centre target as runSeed, so the
        // printed costs and moves match the centre field of the full pass.
        World world = new World(seed);
        Level grid = Level.build(VoxelGrid.fromSource(world), world, 12f);
        int targetNode = findNodeNear(grid, world.arenaX, world.arenaFloor, world.arenaZ, 14);
        float[] target = cellCentre(grid, targetNode);
        PathPlanner field = new PathPlanner(grid, false);
        field.setTarget(target[0], target[1], target[2]);
        field.computeFully();
        System.out.printf("target %.1f %.1f %.1f%n", target[0], target[1], target[2]);
        // Rows are printed with dz running from +radius down to -radius, so north is at the top,
        // as in the top-down renders.
        int cx = grid.toColumnX(px);
        int cz = grid.toColumnZ(pz);
        for (int dz = radius; dz >= -radius; dz--) {
            StringBuilder row = new StringBuilder();
            for (int dx = -radius; dx <= radius; dx++) {
                int base = grid.columnAt(cx + dx, cz + dz);
                row.append(String.format("[%5.1f,%5.1f:", grid.columnX(cx + dx), grid.columnZ(cz + dz)));
                if (base >= 0) {
                    // Each column holds at most six node slots, and the first slot with a negative
                    // height ends the list. Per node it prints h (height), t (tag), c (cost, or
                    // "-" when unreached) and m (direction, kind and level unpacked from the move
                    // code, or "-" when the code is negative).
                    for (int slot = 0; slot < 6; slot++) {
                        int node = base + slot;
                        if (grid.cellHeight(node) < 0) break;
                        int code = field.getMoveCode(node);
                        row.append(String.format(" h%d/t%d c%s m%s",
                                grid.cellHeight(node), grid.cellTag(node),
                                field.getCost(node) == Integer.MAX_VALUE ? "-" : "" + field.getCost(node),
                                code < 0 ? "-" : PathPlanner.getDirection(code) + "k"
                                        + PathPlanner.getKind(code) + "s" + PathPlanner.getLevel(code)));
                    }
                }
                row.append("] ");
            }
            System.out.println(row);
        }
        // Raw voxel columns around the spot, y descending.
        int bx = World.toVoxel(px);
        int bz = World.toVoxel(pz);
        for (int dz = 1; dz >= -2; dz--) {
            StringBuilder row = new StringBuilder("voxels x=" + (bx - 2) + ".." + (bx + 1)
                    + " z=" + (bz + dz) + ": ");
            for (int dx = -2; dx <= 1; dx++) {
                int top = -1;
                StringBuilder col = new StringBuilder();
                // Scans the whole column but keeps only the first non-air y found from the top;
                // top stays -1 when the column is all air.
                for (int y = world.height - 1; y >= 0; y--) {
                    if (world.blockAt(bx + dx, y, bz + dz) != 0 && top < 0) {
                        top = y;
                    }
                }
                // Prints from six voxels below the top to one above it, bottom first, one hex
                // digit per block; ids above 15 are capped so each block is one character.
                for (int y = Math.max(0, top - 6); y <= top + 1; y++) {
                    col.append(Integer.toHexString(Math.min(15, world.blockAt(bx + dx, y, bz + dz))));
                }
                row.append("top").append(top).append("[").append(col).append("] ");
            }
            System.out.println(row);
        }
    }

    /** Steps one walker through the field and planner, printing its state every sixth frame
     *  and on every leap. */
    static void walkScenario(long seed, float sx, float sz, float seconds) {
        // Uses the same grid and centre-target setup as probeSpot, so a walk traced here follows
        // the centre field of the full pass.
        World world = new World(seed);
        Level grid = Level.build(VoxelGrid.fromSource(world), world, 12f);
        int targetNode = findNodeNear(grid, world.arenaX, world.arenaFloor, world.arenaZ, 14);
        float[] target = cellCentre(grid, targetNode);
        PathPlanner field = new PathPlanner(grid, false);
        field.setTarget(target[0], target[1], target[2]);
        field.computeFully();
        Walker walker = new Walker();
        walker.posX = sx;
        walker.posZ = sz;
        // Starts with the eye 5 cm higher than standing height over the ground found from 200 m
        // up, so the first frame begins just clear of the floor and settles by gravity.
        walker.posY = world.groundBelow(sx, 200.0, sz) + EYE_HEIGHT + 0.05f;
        NavHit hit = new NavHit();
        // The bound is a float division; for example, 2 s gives 120 frames at 60 Hz.
        for (int frame = 0; frame < seconds / FRAME_DT; frame++) {
            boolean found = stepWalker(world, grid, field, walker, hit,
                    target[0], target[2], GRAVITY * world.preset.gravity);
            // A line every sixth frame gives ten per second, plus one on each frame where a leap
            // launched; the printed height is the feet, not the eye.
            if (frame % 6 == 0 || walker.leaping) {
                System.out.printf("t=%.2f pos %.2f %.2f %.2f v %.1f %.1f %.1f ground=%b " +
                                "steer ok=%b status=%d kind=%d span=%d dir %.2f %.2f wp %.1f %.1f %.1f dist %.1f slot %d%s%n",
                        frame * FRAME_DT, walker.posX, walker.posY - EYE_HEIGHT, walker.posZ,
                        walker.velX, walker.velY, walker.velZ, walker.onGround, found,
                        hit.status, hit.kind, hit.level, hit.dirX, hit.dirZ, hit.x, hit.y, hit.z,
                        hit.cost, hit.cell, walker.leaping ? "  LEAP" : "");
            }
        }
    }

    /**
     * Flushes after every line so the report stays current even if a later step throws.
     */
    static void log(String line) {
        System.out.println(line);
        report.println(line);
        report.flush();
    }

    /**
     * Converts System.nanoTime differences for display; for example, 2,500,000 ns gives 2.5 ms.
     */
    static double nanosToMillis(long nanos) {
        return nanos / 1e6;
    }

    // ---- one seed -----------------------------------------------------------------------

    /** @return {walkers from gates with a route, arrived, stuck, walkers from gates without a route} */
    static int[] runSeed(long seed) throws Exception {
        // The order matters: targets depend on the grid and on gate connectivity, walkers and
        // renders use the unedited world, the edit tests then change the world and grid, and the
        // benchmark runs last because it carves more craters.
        long t0 = System.nanoTime();
        World world = new World(seed);
        long worldGenNanos = System.nanoTime() - t0;
        String tag = world.preset.name().toLowerCase(Locale.ROOT);
        log("\n==== " + world.preset + "  seed " + seed + "  (generated in "
                + String.format("%.0f", nanosToMillis(worldGenNanos)) + " ms)");

        // ----- ground level grid: cold build, then a rebuild -----
        VoxelGrid snapshot = VoxelGrid.fromSource(world);
        // The snapshot is taken once before the grid build, and is also passed to runEditTests and
        // runBenchmark as their baseline.
        long t1 = System.nanoTime();
        Level grid = Level.build(snapshot, world, 12f);
        long coldBuildNanos = System.nanoTime() - t1;
        long t2 = System.nanoTime();
        // The rebuild is timed after the cold build, so the "build" figure in the log is the
        // rebuild and the cold time appears in parentheses.
        grid.rebuild();
        long streamNanos = System.nanoTime() - t2;
        log(String.format("grid: region %dx%d m at (%d,%d), %d nodes in %d sectors (%d slots), "
                        + "build %.1f ms (cold %.1f)",
                grid.regionW, grid.regionH, grid.originX, grid.originZ, grid.nodeCount(),
                grid.sectorCount(), grid.cellCount(), nanosToMillis(streamNanos),
                nanosToMillis(coldBuildNanos)));
        log("gates: " + world.gates.size() + ", arena r=" + world.arenaRadius + " floor=" + world.arenaFloor);

        // ----- field over the centre -----
        int centreNode = findNodeNear(grid, world.arenaX, world.arenaFloor, world.arenaZ, 14);
        // The centre target is the centre and standing height of the node found within 14 rings of
        // the arena centre, so the target always lies on a node.
        float[] centre = cellCentre(grid, centreNode);
        PathPlanner field = new PathPlanner(grid, false);
        field.setTarget(centre[0], centre[1], centre[2]);
        // Computed twice; lastNanos then holds the second, warm run, which is the figure logged.
        field.computeFully();
        field.computeFully();
        log(String.format("field to centre (%.1f, %.1f, %.1f): %.2f ms, %d nodes expanded",
                centre[0], centre[1], centre[2], nanosToMillis(field.lastNanos), field.lastExpanded));

        // ----- digger variant, same target -----
        PathPlanner diggers = new PathPlanner(grid, true);
        // The second constructor argument, true, selects the digger variant; it gets the same
        // target and is rendered later as the digger image.
        diggers.setTarget(centre[0], centre[1], centre[2]);
        diggers.computeFully();
        diggers.computeFully();
        log(String.format("digger field to centre: %.2f ms", nanosToMillis(diggers.lastNanos)));

        // ----- reachability from the gates -----
        int[] connectivity = reachableMask(grid, world);
        // Counts nodes reached by the flood fill from at least one gate.
        int stockNodes = 0;
        for (int c : connectivity) {
            if (c > 0) stockNodes++;
        }
        log(String.format("walkable from some gate: %d of %d nodes (%.0f%%)",
                stockNodes, grid.nodeCount(), 100f * stockNodes / grid.nodeCount()));

        // ----- high spot -----
        int highNode = pickHighSpot(grid, connectivity, world, connectivity[centreNode]);
        // Passing connectivity[centreNode] limits the high spot to nodes reached by at least as
        // many gates as the centre; with no such node the centre itself is used.
        if (highNode < 0) {
            highNode = centreNode;
        }
        float[] high = cellCentre(grid, highNode);
        PathPlanner fieldHigh = new PathPlanner(grid, false);
        fieldHigh.setTarget(high[0], high[1], high[2]);
        fieldHigh.computeFully();
        log(String.format("high spot (%.1f, %.1f, %.1f), %.1f m above the floor: field %.2f ms",
                high[0], high[1], high[2], high[1] - world.arenaFloor, nanosToMillis(fieldHigh.lastNanos)));

        // ----- gate-to-target reachability -----
        reportGates(world, grid, field, "centre");
        reportGates(world, grid, fieldHigh, "high");
        reportGates(world, grid, diggers, "centre, diggers");

        // ----- approach mode: the highest node within the arena radius that no gate reaches -----
        int unreachableNode = pickUnreachable(grid, connectivity, world);
        // When no unreachable node lies inside the arena radius, every approach-mode step is
        // skipped: the field, the walkers and the render.
        float[] unreachable = unreachableNode >= 0 ? cellCentre(grid, unreachableNode) : null;
        PathPlanner fieldUnreachable = null;
        if (unreachable != null) {
            fieldUnreachable = new PathPlanner(grid, false);
            fieldUnreachable.setTarget(unreachable[0], unreachable[1], unreachable[2]);
            fieldUnreachable.computeFully();
            log(String.format("unreachable spot (%.1f, %.1f, %.1f), %.1f m above the floor: " +
                            "field %.2f ms, approach mode %s",
                    unreachable[0], unreachable[1], unreachable[2], unreachable[1] - world.arenaFloor,
                    nanosToMillis(fieldUnreachable.lastNanos),
                    fieldUnreachable.spreadApplied ? "on" : "OFF"));
            reportGates(world, grid, fieldUnreachable, "the unreachable spot (approach)");
        }

        // ----- flyer field (2 m cells), cold build and search -----
        t1 = System.nanoTime();
        // Built with parameter 32f; the log reports its cells as 2 m. The source is set 1.6 m
        // above the centre node.
        PathGrid flyerGrid = PathGrid.create(grid, world, 32f);
        long flyerBuildNanos = System.nanoTime() - t1;
        flyerGrid.setSource(centre[0], centre[1] + 1.6f, centre[2]);
        // The search runs twice, and elapsedNanos and iterations reflect the second run.
        flyerGrid.computeAll();
        flyerGrid.computeAll();
        log(String.format("air field: %dx%dx%d cells (2 m), build %.1f ms, search %.2f ms (%d cells)",
                flyerGrid.gridWidth, flyerGrid.gridHeight, flyerGrid.gridDepth,
                nanosToMillis(flyerBuildNanos), nanosToMillis(flyerGrid.elapsedNanos), flyerGrid.iterations));

        // ----- voxel pathfinder (1 m), cold build and one climb query -----
        t1 = System.nanoTime();
        VoxelPathfinder climber = VoxelPathfinder.create(grid, world);
        long climberBuildNanos = System.nanoTime() - t1;
        // From the gate farthest from the centre to a high climbable cell near the arena.
        int viaCell = pickClimbStart(climber, grid, connectivity, world);
        // Filled by cellCenter with the centre of the cell that pickClimbStart returned.
        float[] via = new float[3];
        climber.cellCenter(viaCell, via);
        float[] farGate = farthestGate(world, centre);
        // A single request of capacity 2048 is reused by both findPath calls; the counters logged
        // afterwards come from the second call.
        VoxelPathfinder.PathRequest query = new VoxelPathfinder.PathRequest(climber, 2048);
        // The query starts 0.5 m above the farthest gate's position.
        climber.findPath(query, farGate[0], farGate[1] + 0.5f, farGate[2], via[0], via[1], via[2]);
        climber.findPath(query, farGate[0], farGate[1] + 0.5f, farGate[2], via[0], via[1], via[2]);
        int[] flavours = pathStats(climber, query);
        log(String.format("climber graph: %dx%dx%d cells (1 m), build %.1f ms; path gate->spire " +
                        "(%.1f, %.1f, %.1f): %s, %d cells (floor %d, wall %d, ceiling %d, leaps %d), " +
                        "%d cells searched, %.2f ms",
                climber.sizeX, climber.sizeY, climber.sizeZ, nanosToMillis(climberBuildNanos),
                via[0], via[1], via[2], query.partial ? "found" : "NOT found", query.pathLength,
                flavours[0], flavours[1], flavours[2], flavours[3], climber.lastNodeCount,
                nanosToMillis(climber.lastSearchNanos)));

        // ----- walkers -----
        WalkStats walked = runWalkers(world, grid, field, centre, "centre");
        // The high-spot walk is the second of up to three runs; only the centre and high runs go
        // into the returned counts, while the approach run is only logged and rendered.
        WalkStats walkedHigh = runWalkers(world, grid, fieldHigh, high, "high");
        WalkStats walkedUnreachable = fieldUnreachable == null ? null
                : runWalkers(world, grid, fieldUnreachable, unreachable, "the unreachable spot");

        // ----- renders -----
        renderField(world, grid, field, centre, walked, tag + "-1-centre.png", "field to the arena centre");
        renderField(world, grid, fieldHigh, high, walkedHigh, tag + "-2-high.png", "field to the high spot");
        renderField(world, grid, diggers, centre, null, tag + "-3-diggers.png",
                "digger field to the centre (magenta = dig here)");
        renderSideSlices(world, grid, field, centre, tag + "-4-side.png");
        renderClimber(world, grid, climber, query, farGate, via, tag + "-5-climber.png");
        renderFlyers(world, grid, flyerGrid, centre, tag + "-6-flyers.png");
        if (fieldUnreachable != null) {
            renderField(world, grid, fieldUnreachable, unreachable, walkedUnreachable,
                    tag + "-8-approach.png", "approach mode: field to a spot walkers can't reach (they gather below)");
        }

        // ----- edits -----
        runEditTests(world, snapshot, grid, field, centre, flyerGrid, climber, tag);

        // ----- benchmark -----
        runBenchmark(world, snapshot);

        // The first entry is routed walkers: each run's total minus its walkers that started at
        // gates with no route.
        return new int[]{
                walked.total + walkedHigh.total - walked.noRoute - walkedHigh.noRoute,
                walked.arrived + walkedHigh.arrived,
                walked.stuck + walkedHigh.stuck,
                walked.noRoute + walkedHigh.noRoute,
        };
    }

    // ---- helpers ------------------------------------------------------------------------

    /** World position of a node: its column centre and its standing height. */
    static float[] cellCentre(Level grid, int node) {
        // cellCoords packs the column x into the low 16 bits and the column z into the high bits;
        // heightOf turns the stored cell height into a world y.
        int coords = grid.cellCoords(node);
        return new float[]{grid.columnX(coords & 0xFFFF), Level.heightOf(grid.cellHeight(node)),
                grid.columnZ(coords >>> 16)};
    }

    /** Searches rings of columns out to {@code maxRing} for the node closest to the point whose
     *  height is within 6 voxels of it; falls back to a node lookup from 100 m above. */
    static int findNodeNear(Level grid, float x, float y, float z, int maxRing) {
        // Scans rings outward from the point's column; ring r holds the columns whose larger
        // offset on either axis is exactly r.
        int cx = grid.toColumnX(x);
        int cz = grid.toColumnZ(z);
        int targetVoxel = World.toVoxel(y);
        // The first ring with any candidate wins, so a nearer column beats a farther one even if
        // the farther one matches the height better.
        for (int ring = 0; ring <= maxRing; ring++) {
            int best = -1;
            float bestScore = Float.MAX_VALUE;
            for (int dz = -ring; dz <= ring; dz++) {
                for (int dx = -ring; dx <= ring; dx++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;
                    int base = grid.columnAt(cx + dx, cz + dz);
                    if (base < 0) continue;
                    for (int slot = 0; slot < 6; slot++) {
                        int node = base + slot;
                        int h = grid.cellHeight(node);
                        if (h < 0) break;
                        // Nodes more than 6 voxels from the target height are skipped.
                        if (Math.abs(h - targetVoxel) > 6) continue;
                        // Score is the squared column offset plus the height difference; for
                        // example, dx=1, dz=2 and a height off by 3 scores 1+4+3 = 8.
                        float score = dx * dx + dz * dz + Math.abs(h - targetVoxel);
                        if (score < bestScore) {
                            bestScore = score;
                            best = node;
                        }
                    }
                }
            }
            if (best >= 0) return best;
        }
        // Fallback when no ring within maxRing has a candidate: a nodeAt lookup from 100 m above
        // with search argument 3, which may return a negative index.
        return grid.nodeAt(x, y + 100f, z, 3);
    }

    /**
     * Returns the highest node that no gate reaches and whose column lies within the arena radius
     * of the arena centre, or -1 when there is none; the strict height test keeps the first of
     * equal heights.
     */
    static int pickUnreachable(Level grid, int[] connectivity, World world) {
        int best = -1;
        float radius = world.arenaRadius;
        for (int node = 0; node < grid.cellCount(); node++) {
            int h = grid.cellHeight(node);
            // A negative height marks an unused slot; any nonzero connectivity means some gate
            // reaches the node.
            if (h < 0 || connectivity[node] > 0) continue;
            if (best >= 0 && h <= grid.cellHeight(best)) continue;
            int crd = grid.cellCoords(node);
            float dx = grid.columnX(crd & 0xFFFF) - world.arenaX;
            float dz = grid.columnZ(crd >>> 16) - world.arenaZ;
            if (dx * dx + dz * dz > radius * radius) continue;
            best = node;
        }
        return best;
    }

    /**
     * Compares horizontal squared distances and returns the gate's own array from the list; with
     * no gates it returns a point on the arena edge, radius metres east of the centre.
     */
    static float[] farthestGate(World world, float[] from) {
        float[] best = null;
        float bestDistance = -1f;
        for (float[] gate : world.gates) {
            float d = (gate[0] - from[0]) * (gate[0] - from[0]) + (gate[2] - from[2]) * (gate[2] - from[2]);
            if (d > bestDistance) {
                bestDistance = d;
                best = gate;
            }
        }
        return best == null ? new float[]{world.arenaX + world.arenaRadius, world.arenaFloor, world.arenaZ} : best;
    }

    /**
     * Returns the highest node whose connectivity is at least centreScore, whose column is at
     * least 8 columns inside every edge of the region, and which lies within 1.6 arena radii of
     * the centre; -1 when none qualifies.
     */
    static int pickHighSpot(Level grid, int[] connectivity, World world, int centreScore) {
        int best = -1;
        // For example, an arena radius of 30 m allows columns up to 48 m from the centre.
        float maxDistance = world.arenaRadius * 1.6f;
        for (int node = 0; node < grid.cellCount(); node++) {
            int h = grid.cellHeight(node);
            if (h < 0 || connectivity[node] < centreScore) continue;
            if (best >= 0 && h <= grid.cellHeight(best)) continue;
            int crd = grid.cellCoords(node);
            int cx = crd & 0xFFFF;
            int cz = crd >>> 16;
            if (cx < 8 || cz < 8 || cx >= grid.regionW - 8 || cz >= grid.regionH - 8) continue;
            float dx = grid.columnX(cx) - world.arenaX;
            float dz = grid.columnZ(cz) - world.arenaZ;
            if (dx * dx + dz * dz > maxDistance * maxDistance) continue;
            best = node;
        }
        return best;
    }

    /** The highest climber cell with flags 8 and 4 set within 10 m of the arena radius, preferring
     *  one with no gate-reachable ground node below it. */
    static int pickClimbStart(VoxelPathfinder climber, Level ground, int[] connectivity, World world) {
        // Two candidates are tracked: best is the highest qualifying cell overall, and
        // reachableBest is the highest one whose ground below passes the connectivity test.
        int best = -1;
        int bestVs = -1;
        int reachableBest = -1;
        int reachableBestVs = -1;
        float maxDistance = world.arenaRadius + 10;
        float[] point = new float[3];
        for (int z = 0; z < climber.sizeZ; z++) {
            for (int x = 0; x < climber.sizeX; x++) {
                // Scans each column from the top down and stops above the lower of the two best
                // heights, since a cell at or below it cannot improve either pick. While
                // reachableBest is still -1 the bound stays -1, so whole columns are scanned.
                for (int y = climber.sizeY - 1; y > Math.min(bestVs, reachableBestVs); y--) {
                    int node = climber.cellIndex(x, y, z);
                    // A cell qualifies only when both bits 4 and 8 are set (mask 0xC).
                    if ((climber.getCell(node) & 0xC) != 0xC) {
                        continue;
                    }
                    climber.cellCenter(node, point);
                    float dx = point[0] - world.arenaX;
                    float dz = point[2] - world.arenaZ;
                    // The distance depends only on the column, so break abandons the whole column
                    // once it is too far from the arena.
                    if (dx * dx + dz * dz > maxDistance * maxDistance) break;
                    if (y > bestVs) {
                        bestVs = y;
                        best = node;
                    }
                    // Looks for a ground node 0.9 m below the cell centre with search argument 1;
                    // no node, or a node no gate reaches, makes the cell a reachableBest
                    // candidate.
                    int below = ground.nodeAt(point[0], point[1] - 0.9f, point[2], 1);
                    if (y > reachableBestVs && (below < 0 || connectivity[below] == 0)) {
                        reachableBestVs = y;
                        reachableBest = node;
                    }
                    // Only the highest qualifying cell of each column is considered; lower cells
                    // in the same column are never examined.
                    break;
                }
            }
        }
        // Prefers reachableBest and otherwise falls back to best, which is -1 when no cell
        // qualified.
        return reachableBest >= 0 ? reachableBest : best;
    }

    /** For every node, the number of gates whose flood fill reaches it. */
    static int[] reachableMask(Level grid, World world) {
        // Runs one breadth-first flood over grid.neighbors from the node at each gate.
        int total = grid.cellCount();
        int[] count = new int[total];
        // Sized to the node count: each node is enqueued at most once per gate, because it is
        // marked before it is queued.
        int[] queue = new int[total];
        // Holds the number of the walk that last saw each node, so the marks never need clearing
        // between gates; a node counts as seen only when seenAt equals the current walk.
        int[] seenAt = new int[total];
        int[] neighbours = new int[512];
        int walk = 0;
        for (float[] gate : world.gates) {
            int seed = grid.nodeAt(gate[0], gate[1] + 0.05f, gate[2], 3);
            // Gates with no node are skipped without advancing walk and add nothing to any count.
            if (seed < 0) continue;
            walk++;
            int head = 0;
            int tail = 0;
            queue[tail++] = seed;
            seenAt[seed] = walk;
            while (head < tail) {
                int node = queue[head++];
                // Counting at dequeue adds at most one per gate to a node, so count[node] ends up
                // as the number of gates whose flood reaches it.
                count[node]++;
                int neighbourCount = grid.neighbors(node, neighbours);
                for (int i = 0; i < neighbourCount; i++) {
                    int next = neighbours[i];
                    if (seenAt[next] != walk) {
                        seenAt[next] = walk;
                        queue[tail++] = next;
                    }
                }
            }
        }
        return count;
    }

    /** Follows the field's next-node chain from {@code start} and returns the centre of the first
     *  node whose cost is at most {@code (1 - floor)} times the start cost, or null. */
    static float[] descendTo(Level grid, PathPlanner field, int start, float floor) {
        // Returns null for a negative start or a start with no route.
        if (start < 0 || field.getCost(start) == Integer.MAX_VALUE) return null;
        int startCost = field.getCost(start);
        int node = start;
        // The walk stops after 4000 steps or when the next-node chain ends with a negative index;
        // in both cases the result is null.
        for (int steps = 0; steps < 4000 && node >= 0; steps++) {
            // Example: start cost 1000 with floor 0.4 stops at the first node costing 600 or less;
            // floor 0 returns the start node itself.
            if (field.getCost(node) <= startCost * (1f - floor)) return cellCentre(grid, node);
            node = field.getNextCell(node);
        }
        return null;
    }

    /** Follows the route from each gate to the target and returns the first node more than 6 m
     *  outside the arena radius that {@link #isLandable} accepts (a thin span over a drop). */
    static float[] findRouteExit(World world, Level grid, PathPlanner field, float[] target) {
        // Gates are tried in list order, and the first qualifying spot on any gate's route is
        // returned.
        for (float[] gate : world.gates) {
            int node = grid.nodeAt(gate[0], gate[1] + 0.05f, gate[2], 3);
            // The walk along the route stops at a node with no cost, at the end of the chain, or
            // after 4000 steps.
            for (int steps = 0; steps < 4000 && node >= 0 && field.getCost(node) != Integer.MAX_VALUE; steps++) {
                float[] spot = cellCentre(grid, node);
                float dx = spot[0] - target[0];
                float dz = spot[2] - target[2];
                // Measured horizontally from the target; for example, a 30 m arena radius requires
                // the spot to be more than 36 m away.
                if (dx * dx + dz * dz > (world.arenaRadius + 6) * (world.arenaRadius + 6)
                        && isLandable(world, spot)) {
                    return spot;
                }
                node = field.getNextCell(node);
            }
        }
        return null;
    }

    /** True where the column under the spot is at most 8 blocks of {@code hasColors} blocks over
     *  more than 12 other blocks, the bottom of the world or lava (block 21). */
    static boolean isLandable(World world, float[] spot) {
        // Probing starts one voxel below the voxel that holds the spot's height.
        int x = World.toVoxel(spot[0]);
        int z = World.toVoxel(spot[2]);
        int y = World.toVoxel(spot[1]) - 1;
        int gap = 0;
        // gap counts consecutive blocks with hasColors set, going down.
        while (y >= 0 && TileTypes.hasColors[world.blockAt(x, y, z)]) {
            y--;
            gap++;
        }
        if (gap > 8) return false;
        int depth = 0;
        // depth then counts the blocks below them that neither have hasColors set nor are lava.
        while (y >= 0 && !TileTypes.hasColors[world.blockAt(x, y, z)]
                && world.blockAt(x, y, z) != 21) {
            y--;
            depth++;
        }
        // Example: 3 hasColors blocks over 20 other blocks gives gap 3 and depth 13, so it returns
        // true; 3 over 5 and then a hasColors block gives false.
        return depth > 12 || y < 0 || world.blockAt(x, y, z) == 21;
    }

    /** The dig move of a digger field to the target closest to it: the midpoint between the
     *  digging node and its next node. */
    static float[] findRidge(World world, Level grid, float[] target) {
        // Builds and fully computes a new digger field on each call, then scans every node.
        PathPlanner field = new PathPlanner(grid, true);
        field.setTarget(target[0], target[1], target[2]);
        field.computeFully();
        float[] best = null;
        float bestDistance = Float.MAX_VALUE;
        for (int node = 0; node < grid.cellCount(); node++) {
            int code = field.getMoveCode(node);
            // Only move kind 2 counts, the kind the field render colours magenta as dig moves.
            if (code < 0 || PathPlanner.getKind(code) != 2) continue;
            float[] a = cellCentre(grid, node);
            float[] b = cellCentre(grid, field.getNextCell(node));
            float mx = (a[0] + b[0]) / 2;
            float mz = (a[2] + b[2]) / 2;
            float d = (mx - target[0]) * (mx - target[0]) + (mz - target[2]) * (mz - target[2]);
            if (d < bestDistance) {
                bestDistance = d;
                // The midpoint closest horizontally to the target wins; its height is that of the
                // digging node.
                best = new float[]{mx, a[1], mz};
            }
        }
        return best;
    }

    /** Clears every block whose voxel centre lies inside the sphere; air and block types 9,
     *  8 (water) and 21 (lava) are left alone. */
    static void carveSphere(World world, float cx, float cy, float cz, float radius) {
        // Scans the axis-aligned voxel box around the sphere and tests each voxel.
        int x0 = World.toVoxel(cx - radius);
        int x1 = World.toVoxel(cx + radius);
        int y0 = World.toVoxel(cy - radius);
        int y1 = World.toVoxel(cy + radius);
        int z0 = World.toVoxel(cz - radius);
        int z1 = World.toVoxel(cz + radius);
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    // A voxel is cleared only when its centre lies inside the radius, so a voxel
                    // cut by the surface but centred outside it stays.
                    float dx = World.voxelCentre(x) - cx;
                    float dy = World.voxelCentre(y) - cy;
                    float dz = World.voxelCentre(z) - cz;
                    if (dx * dx + dy * dy + dz * dz > radius * radius) continue;
                    int block = world.blockAt(x, y, z);
                    if (block == 0 || block == 9 || block == 8 || block == 21) {
                        continue;
                    }
                    // Callers count the cleared voxels from the change in world.editCount across
                    // the call.
                    world.setBlock(x, y, z, (byte) 0);
                }
            }
        }
    }

    /** Clears a square box from 6 m below to 12 m above {@code floorY}, with the same exceptions
     *  as {@link #carveSphere}. */
    static void carveColumn(World world, float cx, float floorY, float cz, float radius) {
        // The box spans radius metres either side of the centre in x and z; 3.5 gives the 7 × 7 m
        // cut that runEditTests logs.
        int x0 = World.toVoxel(cx - radius);
        int x1 = World.toVoxel(cx + radius);
        int z0 = World.toVoxel(cz - radius);
        int z1 = World.toVoxel(cz + radius);
        // Only y is clamped to the world; the x and z bounds are passed to blockAt and setBlock as
        // computed.
        int y0 = Math.max(0, World.toVoxel(floorY - 6.0f));
        int y1 = Math.min(world.height - 1, World.toVoxel(floorY + 12.0f));
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                for (int y = y0; y <= y1; y++) {
                    int block = world.blockAt(x, y, z);
                    if (block == 0 || block == 9 || block == 8 || block == 21) {
                        continue;
                    }
                    world.setBlock(x, y, z, (byte) 0);
                }
            }
        }
    }

    // ---- benchmark ----------------------------------------------------------------------

    /**
     * Runs the nav system for 1500 warm-up and 1800 measured frames at 60 Hz per budget: four
     * probe targets orbit the arena centre, 60 agents query the fields and walk, and a 3 m
     * crater is carved every 2.5 s. Reports frame times, allocation, field refresh rates and
     * machine load.
     */
    static void runBenchmark(World world, VoxelGrid baseline) {
        // The boot time covers only the Simulator construction and is logged once after both
        // budgets.
        long t0 = System.nanoTime();
        Simulator sim = new Simulator(baseline, world);
        long bootNanos = System.nanoTime() - t0;
        final int probes = 4;
        PathPlanner[] planners = new PathPlanner[probes];
        for (int i = 0; i < probes; i++) {
            // The four planners come from sim.addAgent; this loop only sets their targets, and
            // later reads staleness and timings from them.
            planners[i] = sim.addAgent(false);
        }
        float[] positions = new float[probes * 3];
        // The probes start 1.5 rad apart on circles of 4, 9, 14 and 19 m around the arena centre.
        float[] angles = {0.0f, 1.5f, 3.0f, 4.5f};
        float[] radii = {4.0f, 9.0f, 14.0f, 19.0f};
        placeProbes(world, sim.level, positions, angles, radii);
        for (int i = 0; i < probes; i++) {
            planners[i].setTarget(positions[3 * i], positions[3 * i + 1], positions[3 * i + 2]);
        }
        // Sources are passed as a flat x,y,z array with a count of 4; reset follows once the
        // targets and sources are set.
        sim.spatialIndex.setSources(positions, probes);
        sim.reset();

        // Agent start points: a point part-way down the route from a gate.
        final int agents = 60;
        // Each agent gets its own start point, which the timed loop later moves along the route.
        float[][] targets = new float[agents][];
        List<float[]> gates = world.gates;
        for (int i = 0; i < agents; i++) {
            float[] gate = gates.isEmpty() ? new float[]{world.arenaX, world.arenaFloor, world.arenaZ}
                    : gates.get(i % gates.size());
            int node = sim.level.nodeAt(gate[0], gate[1] + 0.05f, gate[2], 3);
            PathPlanner field = planners[i % probes];
            // Agent i starts i/60 of the way down its route's cost: agent 0 at the gate node
            // (floor 0), agent 30 at half the cost. Gates cycle by i mod the gate count, fields by
            // i mod 4.
            float[] dip = descendTo(sim.level, field, node, i / 60f);
            // A missing route or node falls back to the gate's own position.
            targets[i] = dip != null ? dip : new float[]{gate[0], gate[1], gate[2]};
        }

        NavHit hit = new NavHit();
        // Fed every agent's point and cost each frame.
        PointTracker stuck = new PointTracker(agents);
        // Frame times are wall clock; frames during which a GC ran are left out of the sample.
        final float simDt = 1f / 60f;
        // Budgets are in nanoseconds per frame (0.3 and 0.5 ms); each budget gets its own warm-up
        // and measured run on the same simulator.
        long[] budgets = {300_000L, 500_000L};
        // 150 frames is 2.5 s at 60 Hz.
        int carveEvery = 150;
        int carves = 0;
        long maxBacklog = 0L;
        GarbageCollectorMXBean[] gcBeans = ManagementFactory.getGarbageCollectorMXBeans()
                .toArray(new GarbageCollectorMXBean[0]);
        ThreadMXBean threads = (ThreadMXBean) ManagementFactory.getThreadMXBean();
        OperatingSystemMXBean os = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        // The allocation counters are per thread, so only allocation on this thread is measured.
        long me = Thread.currentThread().threadId();
        for (long budget : budgets) {
            os.getCpuLoad();                 // prime the counter
            final int measured = 1800;
            int pausedFrames = 0;
            final int warmup = 1500;
            long[] frameTimes = new long[measured];
            float maxStale = 0;
            int staleSamples = 0;
            int idleFrames = 0;
            long carveAlloc = 0;
            long heapBefore = 0;
            // f runs from -1500 to 1799; negative frames are warm-up, and only frames 0 to 1799
            // are recorded.
            for (int f = -warmup; f < measured; f++) {
                // At the first measured frame it requests a collection and snapshots the
                // allocation counter.
                if (f == 0) {
                    System.gc();
                    heapBefore = threads.getThreadAllocatedBytes(me);
                }
                // Sums the collection counts before and after the frame; any change marks the
                // frame as paused.
                long gcsBefore = 0;
                for (GarbageCollectorMXBean gc : gcBeans) {
                    gcsBefore += gc.getCollectionCount();
                }
                for (int p = 0; p < probes; p++) {
                    // Angular speed 6/r rad/s moves every probe at 6 m/s along its circle; for
                    // example, r=4 turns 0.025 rad per frame. Even probes turn one way and odd
                    // ones the other, and the angles carry over between budgets.
                    angles[p] += (6.0f / radii[p]) * simDt * (p % 2 == 0 ? 1 : -1);
                }
                placeProbes(world, sim.level, positions, angles, radii);
                // Carves only in measured frames, at the middle of each 150-frame interval (12
                // craters per 1800 frames). The carve runs before the tick starts, so it is
                // outside the frame time.
                if (f >= 0 && f % carveEvery == carveEvery / 2) {
                    long atc = threads.getThreadAllocatedBytes(me);
                    // Each carve steps 7 agents further through the list and carves a 3 m sphere
                    // offset 2 m in x and z from that agent's current point.
                    float[] gate = targets[(f / carveEvery * 7) % agents];
                    carveSphere(world, gate[0] + 2f, gate[1], gate[2] + 2f, 3f);
                    carves++;
                    carveAlloc += threads.getThreadAllocatedBytes(me) - atc;
                }

                // The timed section is the target updates, the simulator update and the 60 agent
                // lookups.
                long tick = System.nanoTime();
                for (int p = 0; p < probes; p++) {
                    planners[p].setTarget(positions[3 * p], positions[3 * p + 1], positions[3 * p + 2]);
                }
                sim.spatialIndex.setSources(positions, probes);
                sim.update(simDt, budget);
                for (int a = 0; a < agents; a++) {
                    float[] target = targets[a];
                    boolean found = planners[a % probes].findPathWithSlack(target[0], target[1], target[2],
                            WALKER_WIDTH, hit);
                    stuck.update(a, simDt, target[0], target[2], found ? hit.cost : 0f);
                    // Only walk moves (kind 0) advance the point, at 7 m/s along the returned
                    // direction; other kinds leave it where it is.
                    if (found && hit.kind == 0) {
                        target[0] += hit.dirX * 7.0f * simDt;
                        target[2] += hit.dirZ * 7.0f * simDt;
                        // Height snaps to the node found from 1 m above, and is kept when there is
                        // none.
                        int node = sim.level.nodeAt(target[0], target[1] + 1.0f, target[2], 1);
                        if (node >= 0) target[1] = Level.heightOf(sim.level.cellHeight(node));
                    }
                }
                long tock = System.nanoTime() - tick;
                if (f >= 0) {
                    // maxBacklog is declared outside the budget loop, so it keeps the peak of both
                    // budgets.
                    maxBacklog = Math.max(maxBacklog, sim.lastIterations);
                }

                long gcsAfter = 0;
                for (GarbageCollectorMXBean gc : gcBeans) {
                    gcsAfter += gc.getCollectionCount();
                }
                if (f >= 0) {
                    // Paused frames are stored as 0 ns.
                    if (gcsAfter != gcsBefore) {
                        pausedFrames++;
                        tock = 0;
                    }
                    frameTimes[f] = tock;
                    for (int p = 0; p < probes; p++) {
                        maxStale = Math.max(maxStale, planners[p].staleness);
                        // Counts probe-frames whose staleness is zero; these counts become the
                        // reported refresh rate.
                        if (planners[p].staleness == 0f) staleSamples++;
                    }
                    // Frames in which the spatial index reports zero progress are counted as
                    // flyer-field refreshes per second.
                    if (sim.spatialIndex.progress == 0f) idleFrames++;
                }
            }
            // Allocation over the measured frames, minus what the carving allocated.
            long cost = threads.getThreadAllocatedBytes(me) - heapBefore - carveAlloc;
            double machine = os.getCpuLoad();
            // Percentiles come from a sorted copy: index 900 for p50, 1782 for p99 and 1799 for
            // the maximum.
            long[] sorted = frameTimes.clone();
            Arrays.sort(sorted);
            long sum = Arrays.stream(frameTimes).sum();
            // Refresh example: 1800 frames is 30 s, so 600 zero-staleness samples over 4 probes
            // gives 600 / 30 / 4 = 5 refreshes per second each.
            log(String.format(
                    "budget %.1f ms/frame, a 3 m crater every 2.5 s (%d so far, up to %d rebuild units " +
                            "in a frame): nav + 60 agent lookups per frame avg %.3f ms, p50 %.3f, p99 %.3f, " +
                            "max %.3f ms (wall clock; %d frames with a GC pause left out); allocated %d bytes " +
                            "in %d frames; field refreshes %.1f/s each (max age %.2f s), flyer field %.1f/s; " +
                            "last ground search %.2f ms CPU in %d slices, flyer search %.2f ms; whole machine " +
                            "busy %.0f%%",
                    budget / 1.0e6, carves, maxBacklog,
                    (double) sum / Math.max(1, measured - pausedFrames) / 1.0e6,
                    sorted[measured / 2] / 1.0e6, sorted[measured * 99 / 100] / 1.0e6,
                    sorted[measured - 1] / 1.0e6, pausedFrames,
                    cost, measured, staleSamples / (measured * simDt) / probes, maxStale,
                    idleFrames / (measured * simDt), nanosToMillis(planners[0].lastNanos),
                    planners[0].lastRuns, nanosToMillis(sim.spatialIndex.elapsedNanos), machine * 100.0));
        }
        log(String.format("nav system build (grid + air + climber) %.0f ms", nanosToMillis(bootNanos)));
    }

    /** Places the four probe targets on circles around the arena centre, at the height of the
     *  ground node found from 3 m above the floor (the floor height when there is none). */
    static void placeProbes(World world, Level grid, float[] positions, float[] angles, float[] radii) {
        // Assumes four probes: positions holds x,y,z for each and is read by both setTarget and
        // setSources.
        for (int p = 0; p < 4; p++) {
            float x = world.arenaX + (float) Math.cos(angles[p]) * radii[p];
            float z = world.arenaZ + (float) Math.sin(angles[p]) * radii[p];
            int node = grid.nodeAt(x, world.arenaFloor + 3.0f, z, 2);
            positions[3 * p] = x;
            positions[3 * p + 1] = node >= 0 ? Level.heightOf(grid.cellHeight(node)) : world.arenaFloor;
            positions[3 * p + 2] = z;
        }
    }

    // ---- rendering ----------------------------------------------------------------------

    /** Yellow-to-purple ramp for path length. */
    static final int[] HEAT_RAMP = {0xFFF08A, 0x9FE07A, 0x4FC4B0, 0x4A86D6, 0x7A4FB0, 0x4A2A6A};
    /**
     * Pixel height of the band under each image; drawLegend fills exactly this height.
     */
    static final int LEGEND_HEIGHT = 92;

    /**
     * Example: value 0.5 gives t 2.5, so the colour is halfway between ramp entries 2 and 3; value
     * 1 gives t 5, and index is capped at 4 so the result is the last entry.
     */
    static int heatColour(float value) {
        float t = Math.max(0f, Math.min(1f, value)) * (HEAT_RAMP.length - 1);
        int index = Math.min(HEAT_RAMP.length - 2, (int) t);
        return lerpColour(HEAT_RAMP[index], HEAT_RAMP[index + 1], t - index);
    }

    /**
     * Blends each channel linearly and truncates; for example, a red channel of 0 to 255 at t 0.5
     * gives 127.
     */
    static int lerpColour(int a, int b, float t) {
        return (int) ((a >> 16 & 0xFF) * (1 - t) + (b >> 16 & 0xFF) * t) << 16
                | (int) ((a >> 8 & 0xFF) * (1 - t) + (b >> 8 & 0xFF) * t) << 8
                | (int) ((a & 0xFF) * (1 - t) + (b & 0xFF) * t);
    }

    /**
     * Clamps each channel to 0..255 so factors above 1 brighten without overflow; for example,
     * 0xC8C2B8 × 1.2 gives channels 240, 232 and 220.
     */
    static int scaleColour(int rgb, float k) {
        return Math.min(255, Math.max(0, (int) ((rgb >> 16 & 0xFF) * k))) << 16
                | Math.min(255, Math.max(0, (int) ((rgb >> 8 & 0xFF) * k))) << 8
                | Math.min(255, Math.max(0, (int) ((rgb & 0xFF) * k)));
    }

    /** Topmost node of a column, or -1 when the column has none. */
    static int topCellIndex(Level grid, int cx, int cz) {
        // Scans the slots in order; the last slot before the first negative height is the top
        // node.
        int base = grid.columnAt(cx, cz);
        if (base < 0) {
            return -1;
        }
        int top = -1;
        for (int slot = 0; slot < 6; slot++) {
            if (grid.cellHeight(base + slot) < 0) {
                break;
            }
            top = base + slot;
        }
        return top;
    }

    /** Top-down colour of a column without a node, from its topmost block. */
    static int surfaceColour(World world, Level grid, int cx, int cz) {
        // Column index × 2 gives the column's first voxel (two voxels per 1 m column), and only
        // that voxel column is sampled.
        int vx = (grid.originX + cx) * 2;   // global voxel coordinates
        int vz = (grid.originZ + cz) * 2;
        for (int y = world.height - 1; y >= 0; y--) {
            int block = world.blockAt(vx, y, vz);
            if (block == 0) continue;
            if (block == 21) return 0xD2461E; // lava
            if (block == 8) return 0x2C5AA0;  // water
            // Stone grey brightens from 0.55 at the bottom of the world to 1.0 at the top, by the
            // height of the topmost block.
            return scaleColour(0x8A8A8A, 0.55f + 0.45f * y / world.height);
        }
        // Colour for an all-air column.
        return 0x121626;
    }

    /**
     * Fits the larger region side into about 1100 px, clamped to 2..5 px per column; for example,
     * 480 columns give 2 and 200 give 5.
     */
    static int imageScale(Level grid) {
        return Math.max(2, Math.min(5, 1100 / Math.max(grid.regionW, grid.regionH)));
    }

    /** Top-down field render: heat colours by path length, slope shading, rings every 10 m,
     *  jump and dig overlays, first-move arrows, walker trails, gates and the target. Each
     *  column shows its cheapest reached node, else its top node. */
    static void renderField(World world, Level grid, PathPlanner field, float[] target, WalkStats walks,
                            String fileName, String subtitle) throws Exception {
        // Each grid column is a scale × scale pixel block, and the legend band is added under the
        // map.
        int scale = imageScale(grid);
        int twoD = grid.regionW * scale;
        int height = grid.regionH * scale + LEGEND_HEIGHT;
        BufferedImage image = new BufferedImage(twoD, height, BufferedImage.TYPE_INT_RGB);

        // Starts at 1 so the cost division stays defined when nothing is reached.
        int maxCost = 1;
        for (int node = 0; node < grid.cellCount(); node++) {
            if (field.getCost(node) != Integer.MAX_VALUE) {
                maxCost = Math.max(maxCost, field.getCost(node));
            }
        }

        // Per column: the cheapest reached node or the top node, plus a hatch flag for an
        // unreached node above the reached one.
        int[] displayed = new int[grid.regionW * grid.regionH];
        boolean[] covered = new boolean[grid.regionW * grid.regionH];
        for (int cz = 0; cz < grid.regionH; cz++) {
            for (int cx = 0; cx < grid.regionW; cx++) {
                int base = grid.columnAt(cx, cz);
                int best = -1;
                int top = -1;
                if (base >= 0) {
                    for (int slot = 0; slot < 6; slot++) {
                        int node = base + slot;
                        if (grid.cellHeight(node) < 0) break;
                        top = node;
                        if (field.getCost(node) != Integer.MAX_VALUE
                                && (best < 0 || field.getCost(node) < field.getCost(best))) {
                            best = node;
                        }
                    }
                }
                // A column shows -1 only when it has no nodes at all; it is then coloured from its
                // surface blocks.
                displayed[cz * grid.regionW + cx] = best >= 0 ? best : top;
                // Hatched when a reached node lies under an unreached top node, for example
                // reachable ground under a floating island or a roof.
                covered[cz * grid.regionW + cx] = best >= 0 && top > best
                        && field.getCost(top) == Integer.MAX_VALUE;
            }
        }

        for (int cz = 0; cz < grid.regionH; cz++) {
            for (int cx = 0; cx < grid.regionW; cx++) {
                int node = displayed[cz * grid.regionW + cx];
                int colour;
                if (node < 0) {
                    colour = surfaceColour(world, grid, cx, cz);
                } else {
                    // Shade by slope toward the neighbouring columns.
                    float west = cx > 0 && displayed[cz * grid.regionW + cx - 1] >= 0
                            ? grid.cellHeight(displayed[cz * grid.regionW + cx - 1]) : grid.cellHeight(node);
                    float east = cx < grid.regionW - 1 && displayed[cz * grid.regionW + cx + 1] >= 0
                            ? grid.cellHeight(displayed[cz * grid.regionW + cx + 1]) : grid.cellHeight(node);
                    float south = cz > 0 && displayed[(cz - 1) * grid.regionW + cx] >= 0
                            ? grid.cellHeight(displayed[(cz - 1) * grid.regionW + cx]) : grid.cellHeight(node);
                    // Example: west 40, east 36, south 38 and own height 38 give (4 + 0) × 0.05 =
                    // 0.2, so the colour is brightened by a factor of 1.2.
                    float slope = ((west - east) + (south - grid.cellHeight(node))) * 0.05f;
                    // Clamped so shading changes brightness by at most 35% either way.
                    slope = Math.max(-0.35f, Math.min(0.35f, slope));
                    int cost = field.getCost(node);
                    if (cost == Integer.MAX_VALUE) {
                        colour = scaleColour(0xC8C2B8, 1.0f + slope);
                    } else {
                        colour = scaleColour(heatColour(cost / (float) maxCost), 1.0f + slope);
                        // 10 m rings.
                        int west2 = cx > 0 && displayed[cz * grid.regionW + cx - 1] >= 0
                                ? field.getCost(displayed[cz * grid.regionW + cx - 1]) : cost;
                        int south2 = cz > 0 && displayed[(cz - 1) * grid.regionW + cx] >= 0
                                ? field.getCost(displayed[(cz - 1) * grid.regionW + cx]) : cost;
                        // Darkens a column whose cost crosses a multiple of 100 relative to its
                        // west or south neighbour; for example, 395 next to 405. With costs in 0.1
                        // m units, the rings are 10 m apart.
                        if ((west2 != Integer.MAX_VALUE && west2 / 100 != cost / 100)
                                || (south2 != Integer.MAX_VALUE && south2 / 100 != cost / 100)) {
                            colour = scaleColour(colour, 0.80f);
                        }
                    }
                }
                boolean hatch = covered[cz * grid.regionW + cx];
                for (int dy = 0; dy < scale; dy++) {
                    for (int dx = 0; dx < scale; dx++) {
                        int px = cx * scale + dx;
                        int py = (grid.regionH - 1 - cz) * scale + dy;   // north up
                        // Darkens every fourth pixel along a diagonal to draw the hatch.
                        image.setRGB(px, py, hatch && ((px + py) % 4 == 0) ? scaleColour(colour, 0.7f) : colour);
                    }
                }
            }
        }

        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Move-code overlays: orange jumps, magenta digs.
        for (int cz = 0; cz < grid.regionH; cz++) {
            for (int cx = 0; cx < grid.regionW; cx++) {
                int base = grid.columnAt(cx, cz);
                if (base < 0) continue;
                for (int slot = 0; slot < 6; slot++) {
                    int node = base + slot;
                    if (grid.cellHeight(node) < 0) break;
                    int code = field.getMoveCode(node);
                    if (code < 0) continue;
                    int kind = PathPlanner.getKind(code);
                    if (kind != 1 && kind != 2) continue;
                    int dir = PathPlanner.getDirection(code);
                    int span = PathPlanner.getLevel(code);
                    // Pixel centre of the column; the overlay line runs span columns in the move
                    // direction, with z subtracted because image y grows downward.
                    float px = (cx + 0.5f) * scale;
                    float py = (grid.regionH - 1 - cz + 0.5f) * scale;
                    g.setColor(kind == 1 ? new Color(0xFF8C00) : new Color(0xE600C8));
                    g.setStroke(new BasicStroke(Math.max(1f, scale / 2f)));
                    g.draw(new Line2D.Float(px, py,
                            px + Level.DIR_X[dir] * span * scale, py - Level.DIR_Z[dir] * span * scale));
                    g.fillOval((int) px - scale / 2 - 1, (int) py - scale / 2 - 1, scale + 2, scale + 2);
                }
            }
        }

        // Direction arrows on a coarse grid.
        int arrowStep = 6;
        g.setStroke(new BasicStroke(1f));
        g.setColor(new Color(20, 20, 30, 170));
        // Samples every sixth column starting at column 3 and uses the node shown in that column;
        // kind 3, which stepWalker uses for the at-goal case, gets no arrow.
        for (int cz = arrowStep / 2; cz < grid.regionH; cz += arrowStep) {
            for (int cx = arrowStep / 2; cx < grid.regionW; cx += arrowStep) {
                int node = displayed[cz * grid.regionW + cx];
                if (node < 0) continue;
                int code = field.getMoveCode(node);
                if (code < 0 || PathPlanner.getKind(code) == 3) continue;
                int dir = PathPlanner.getDirection(code);
                float ldx = Level.DIR_X[dir];
                float ldz = -Level.DIR_Z[dir];
                // Normalising gives diagonal and straight arrows the same length, 6 × scale × 0.42
                // px; for example, 5.04 px at scale 2.
                float norm = (float) Math.sqrt(ldx * ldx + ldz * ldz);
                ldx /= norm;
                ldz /= norm;
                float len = arrowStep * scale * 0.42f;
                float x = (cx + 0.5f) * scale;
                float y = (grid.regionH - 1 - cz + 0.5f) * scale;
                g.draw(new Line2D.Float(x - ldx * len * 0.5f, y - ldz * len * 0.5f, x + ldx * len, y + ldz * len));
                float headX = x + ldx * len;
                float headY = y + ldz * len;
                // Each head stroke runs 3 px back along the arrow and 2.5 px to one side.
                g.draw(new Line2D.Float(headX, headY, headX - ldx * 3 - ldz * 2.5f, headY - ldz * 3 + ldx * 2.5f));
                g.draw(new Line2D.Float(headX, headY, headX - ldx * 3 + ldz * 2.5f, headY - ldz * 3 - ldx * 2.5f));
            }
        }

        // Walker trails, falls and stuck marks.
        if (walks != null) {
            g.setColor(new Color(255, 255, 255, 120));
            for (float[] trail : walks.trails) {
                // A trail is flat x,z pairs; each step draws one segment between consecutive
                // points.
                for (int i = 2; i + 1 < trail.length; i += 2) {
                    float[] a = toPixel(grid, scale, trail[i - 2], trail[i - 1]);
                    float[] b = toPixel(grid, scale, trail[i], trail[i + 1]);
                    g.draw(new Line2D.Float(a[0], a[1], b[0], b[1]));
                }
            }
            g.setStroke(new BasicStroke(2.5f));
            g.setColor(new Color(0x5A0000));
            // fallAt holds both falls and burns, and both are drawn as dark rings.
            for (float[] spot : walks.fallAt) {
                float[] p = toPixel(grid, scale, spot[0], spot[1]);
                g.drawOval((int) p[0] - 4, (int) p[1] - 4, 8, 8);
            }
            g.setColor(new Color(0xE60000));
            for (float[] spot : walks.stuckAt) {
                float[] p = toPixel(grid, scale, spot[0], spot[1]);
                g.draw(new Line2D.Float(p[0] - 6, p[1] - 6, p[0] + 6, p[1] + 6));
                g.draw(new Line2D.Float(p[0] - 6, p[1] + 6, p[0] + 6, p[1] - 6));
            }
        }

        // Gates and target.
        g.setStroke(new BasicStroke(2f));
        for (float[] gate : world.gates) {
            float[] p = toPixel(grid, scale, gate[0], gate[2]);
            g.setColor(Color.WHITE);
            g.fillOval((int) p[0] - 6, (int) p[1] - 6, 12, 12);
            g.setColor(Color.BLACK);
            g.drawOval((int) p[0] - 6, (int) p[1] - 6, 12, 12);
        }
        // The target is drawn as a red circle with a cross.
        float[] goal = toPixel(grid, scale, target[0], target[2]);
        g.setColor(new Color(0xDC0000));
        g.setStroke(new BasicStroke(3f));
        g.drawOval((int) goal[0] - 9, (int) goal[1] - 9, 18, 18);
        g.draw(new Line2D.Float(goal[0] - 13, goal[1], goal[0] + 13, goal[1]));
        g.draw(new Line2D.Float(goal[0], goal[1] - 13, goal[0], goal[1] + 13));

        // maxCost × 0.1 is the length in metres at the purple end of the ramp.
        String line1 = String.format("Colour = path length (yellow near, purple %.0f m); grey = no "
                + "route; dark = no footing (void, wall); red = lava, blue = water; hatched = unreached "
                + "layer above (floating island, roof). Orange = jump here, magenta = dig here; arrows = "
                + "first move; white dots = gates, red cross = target.", maxCost * 0.1f);
        // The walker line is left empty for renders that have no walk statistics.
        String line2 = walks == null ? "" : String.format(
                "Walkers (enemy movement rules, 30 s): %d of %d from gates with a route arrived, %d stuck " +
                        "> 5 s (red X), %d fell or burned (dark rings); %d started at gates with no route. " +
                        "White lines = trails.", walks.arrived, walks.total - walks.noRoute, walks.stuck,
                walks.fell + walks.burned, walks.noRoute);
        drawLegend(g, grid.regionH * scale, twoD, world.preset + " - " + subtitle, line1, line2);
        g.dispose();
        ImageIO.write(image, "png", new File(outDir, fileName));
    }

    /** Wrapped legend block under the map: title, then the description lines. */
    static void drawLegend(Graphics2D g, int top, int width, String title, String... lines) {
        // Draws the title in bold, then wraps each description line to the image width at 13 px
        // line spacing.
        g.setColor(new Color(0x181A22));
        g.fillRect(0, top, width, LEGEND_HEIGHT);
        g.setColor(Color.WHITE);
        g.setFont(new Font("SansSerif", Font.BOLD, 13));
        g.drawString(title, 8, top + 16);
        g.setFont(new Font("SansSerif", Font.PLAIN, 11));
        FontMetrics fm = g.getFontMetrics();
        int y = top + 31;
        for (String raw : lines) {
            StringBuilder line = new StringBuilder();
            // Greedy word wrap with an 8 px margin on each side; a word wider than the whole line
            // is still drawn on a line of its own.
            for (String word : raw.split(" ")) {
                if (line.length() > 0 && fm.stringWidth(line + " " + word) > width - 16) {
                    g.drawString(line.toString(), 8, y);
                    y += 13;
                    line.setLength(0);
                }
                if (line.length() > 0) line.append(' ');
                line.append(word);
            }
            if (line.length() > 0) {
                g.drawString(line.toString(), 8, y);
                y += 13;
            }
        }
    }

    static float[] toPixel(Level grid, int scale, float wx, float wz) {
        // Subtracts the region origin from world metres (one column per metre), scales, and flips
        // z so north is up.
        return new float[]{(wx / 1.0f - grid.originX) * scale,
                (grid.regionH - (wz / 1.0f - grid.originZ)) * scale};
    }

    /** Two vertical voxel slices through the target (west-east and south-north) with the ground
     *  nodes on them, coloured by path length, and each node's first move. */
    static void renderSideSlices(World world, Level grid, PathPlanner field, float[] target,
                                 String fileName) throws Exception {
        // Fixed at 3 px per voxel; the image width follows the larger region side.
        final int scale = 3;
        int minNodeY = Integer.MAX_VALUE;
        int maxNodeY = 0;
        for (int node = 0; node < grid.cellCount(); node++) {
            if (grid.cellHeight(node) < 0) continue;
            minNodeY = Math.min(minNodeY, grid.cellHeight(node));
            maxNodeY = Math.max(maxNodeY, grid.cellHeight(node));
        }
        // Pads 16 voxels below the lowest node and 20 above the highest, clamped to the world.
        int yLow = Math.max(0, minNodeY - 16);
        int yHigh = Math.min(world.height, maxNodeY + 20);
        // Sized by the larger region dimension, so the shorter slice leaves the background showing
        // to its right.
        int span = Math.max(grid.regionW, grid.regionH) * 2;   // voxel columns along the slice
        int rows = yHigh - yLow;
        int sliceHeight = rows * scale + 20;
        // The legend sits under both slices; each slice adds 20 px for its caption.
        int legendY = sliceHeight * 2 + 24;
        BufferedImage image = new BufferedImage(span * scale, legendY + LEGEND_HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(0xF2F2EE));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());

        int maxCost = 1;
        for (int node = 0; node < grid.cellCount(); node++) {
            if (field.getCost(node) != Integer.MAX_VALUE) {
                maxCost = Math.max(maxCost, field.getCost(node));
            }
        }

        for (int slice = 0; slice < 2; slice++) {
            int sliceTop = slice * sliceHeight + 20;
            // Fixed voxel coordinate of the slice; slice 0 = W-E, slice 1 = S-N.
            int fixed = slice == 0 ? World.toVoxel(target[2]) : World.toVoxel(target[0]);
            // Runs along x for the west-east slice and along z for the south-north slice, in
            // voxels (two per column).
            int alongLen = slice == 0 ? grid.regionW * 2 : grid.regionH * 2;
            int alongOrigin = slice == 0 ? grid.originX * 2 : grid.originZ * 2;
            for (int i = 0; i < alongLen; i++) {
                for (int y = yLow; y < yHigh; y++) {
                    // The varying voxel coordinate is alongOrigin + i, and fixed is the target's
                    // voxel on the other axis.
                    int block = slice == 0 ? world.blockAt(alongOrigin + i, y, fixed)
                            : world.blockAt(fixed, y, alongOrigin + i);
                    int colour = block == 0 ? 0xDBE8F2
                            : block == 21 ? 0xE0561E
                            : block == 8 ? 0x5A8AD0
                            : scaleColour(TileTypes.mapColor[block], 0.9f);
                    g.setColor(new Color(colour));
                    // Rows are flipped so higher voxels appear higher in the image.
                    g.fillRect(i * scale, sliceTop + (yHigh - 1 - y) * scale, scale, scale);
                }
            }
            g.setColor(Color.BLACK);
            g.setFont(new Font("SansSerif", Font.BOLD, 12));
            g.drawString(slice == 0 ? "west - east through the centre (z = " + (int) target[2] + " m)"
                    : "south - north through the centre (x = " + (int) target[0] + " m)", 6, sliceTop - 5);

            // Ground-graph nodes along the grid row at this fixed coordinate.
            int fixedCell = slice == 0 ? grid.toColumnZ(target[2]) : grid.toColumnX(target[0]);
            int gridAlong = slice == 0 ? grid.regionW : grid.regionH;
            // Nodes come from the grid row or column through the target; each grid column is two
            // voxels wide, so the dot's x is (along + 0.5) × 2 × scale.
            for (int along = 0; along < gridAlong; along++) {
                int cx = slice == 0 ? along : fixedCell;
                int cz = slice == 0 ? fixedCell : along;
                int base = grid.columnAt(cx, cz);
                if (base < 0) continue;
                for (int slot = 0; slot < 6; slot++) {
                    int node = base + slot;
                    int h = grid.cellHeight(node);
                    if (h < 0) break;
                    int cost = field.getCost(node);
                    float px = (along + 0.5f) * 2 * scale;
                    // The dot sits at the row for the node's standing height.
                    float py = sliceTop + (yHigh - h) * scale;
                    // First move: dark = walk, orange = jump, magenta = dig.
                    int code = field.getMoveCode(node);
                    if (code >= 0 && PathPlanner.getKind(code) != 3) {
                        int nextRow = field.getNextCell(node);
                        if (nextRow >= 0) {
                            int nc = grid.cellCoords(nextRow);
                            // The next node's position along the slice axis is taken from its
                            // packed coordinates; a next node off the slice line is still drawn at
                            // that coordinate.
                            int naxial = (slice == 0 ? (nc & 0xFFFF) : (nc >>> 16));
                            float nx = (naxial + 0.5f) * 2 * scale;
                            float ny = sliceTop + (yHigh - grid.cellHeight(nextRow)) * scale;
                            int kind = PathPlanner.getKind(code);
                            g.setColor(kind == 1 ? new Color(0xFF7800)
                                    : kind == 2 ? new Color(0xDC00C8) : new Color(0x1E1E28));
                            g.setStroke(new BasicStroke(kind == 0 ? 1f : 2f));
                            g.draw(new Line2D.Float(px, py - 2, nx, ny - 2));
                        }
                    }
                    g.setColor(cost == Integer.MAX_VALUE ? new Color(0x787878) : new Color(heatColour(cost / (float) maxCost)));
                    g.fillOval((int) px - 3, (int) py - 5, 6, 6);
                }
            }
        }

        drawLegend(g, image.getHeight() - LEGEND_HEIGHT, image.getWidth(),
                world.preset + " - side slices of the ground graph (field to the centre)",
                "Voxels in their block colour (orange = lava, blue = water). Dots = nodes where a " +
                        "body stands, coloured by path length (grey = no route); lines = each node's " +
                        "first move (dark = walk, orange = jump, magenta = dig).");
        g.dispose();
        ImageIO.write(image, "png", new File(outDir, fileName));
    }

    /** Top view of the climber graph per column (floor cells green, lighter = higher; wall cells
     *  blue; overhangs purple; void dark) with the path from {@code source} to {@code target}
     *  drawn over it, and the path's height profile in a band below. */
    static void renderClimber(World world, Level grid, VoxelPathfinder finder,
                              VoxelPathfinder.PathRequest query, float[] source, float[] target,
                              String fileName) throws Exception {
        // Uses the same fit-to-1100-px, 2..5 px rule as imageScale, but on the climber graph's
        // size.
        int scale = Math.max(2, Math.min(5, 1100 / Math.max(finder.sizeX, finder.sizeZ)));
        int width = finder.sizeX * scale;
        int mapHeight = finder.sizeZ * scale;
        int bandHeight = 220;
        BufferedImage image = new BufferedImage(width, mapHeight + bandHeight + LEGEND_HEIGHT, BufferedImage.TYPE_INT_RGB);

        for (int cz = 0; cz < finder.sizeZ; cz++) {
            for (int cx = 0; cx < finder.sizeX; cx++) {
                int overhangs = 0;
                int topWall = -1;
                int ceilings = 0;
                boolean hasFloor = false;
                // Classifies the column bottom-up by bits. Cells without bit 4 only set hasFloor
                // when bit 2 is set and no bit-8 cell has been seen yet. Cells with bit 4 raise
                // topWall when bit 8 is set, else count as overhangs when bit 0x20 is set, else as
                // ceilings.
                for (int cy = 0; cy < finder.sizeY; cy++) {
                    int flags = finder.getCell(finder.cellIndex(cx, cy, cz));
                    if ((flags & 4) == 0) {
                        if ((flags & 2) != 0 && topWall < 0) hasFloor = true;
                        continue;
                    }
                    if ((flags & 8) != 0) topWall = cy;
                    else if ((flags & 0x20) != 0) overhangs++;
                    else ceilings++;
                }
                int colour;
                // Columns with neither a bit-8 cell nor a bit-0x20 cell are orange-brown when
                // hasFloor was set, otherwise dark.
                if (topWall < 0 && overhangs == 0) {
                    colour = hasFloor ? 0xB0461E : 0x121626;
                } else {
                    // Green lightens with the height of the highest bit-8 cell relative to sizeY.
                    float t = topWall < 0 ? 0f : (topWall / (float) finder.sizeY);
                    colour = lerpColour(0x7FB069, 0xE8F0D0, t);
                    // Overhangs blend toward blue, fully at 12 (for example, 3 give 0.25);
                    // ceilings blend toward purple by up to 0.6, reached at 6.
                    if (overhangs > 0) colour = lerpColour(colour, 0x3A6FD8, Math.min(1f, overhangs / 12f));
                    if (ceilings > 0) colour = lerpColour(colour, 0x9A4FD0, Math.min(0.6f, ceilings / 6f));
                }
                for (int dy = 0; dy < scale; dy++) {
                    for (int dx = 0; dx < scale; dx++) {
                        image.setRGB(cx * scale + dx, (finder.sizeZ - 1 - cz) * scale + dy, colour);
                    }
                }
            }
        }

        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setStroke(new BasicStroke(2.5f));
        for (int i = 1; i < query.pathLength; i++) {
            int a = query.path[i - 1];
            int b = query.path[i];
            int ground = finder.getCell(b);
            // A step of more than 2 cells of Manhattan distance in x and z counts as a leap, the
            // same rule pathStats uses.
            boolean longJump = Math.abs(finder.cellX(a) - finder.cellX(b))
                    + Math.abs(finder.cellZ(a) - finder.cellZ(b)) > 2;
            g.setColor(longJump ? new Color(0xFF8C00)
                    : (ground & 8) != 0 ? new Color(0xFAFAFA)
                    : (ground & 0x20) != 0 ? new Color(0x00E6FF) : new Color(0xE650FF));
            g.draw(new Line2D.Float((finder.cellX(a) + 0.5f) * scale, (finder.sizeZ - finder.cellZ(a) - 0.5f) * scale,
                    (finder.cellX(b) + 0.5f) * scale, (finder.sizeZ - finder.cellZ(b) - 0.5f) * scale));
        }
        // The finder origin is halved before being subtracted from the metre coordinates of the
        // endpoints.
        float sourceX = (source[0] / 1.0f - finder.originX / 2.0f) * scale;
        float sourceY = (finder.sizeZ - (source[2] / 1.0f - finder.originZ / 2.0f)) * scale;
        float targetX = (target[0] / 1.0f - finder.originX / 2.0f) * scale;
        float targetY = (finder.sizeZ - (target[2] / 1.0f - finder.originZ / 2.0f)) * scale;
        g.setColor(Color.WHITE);
        g.fillOval((int) sourceX - 6, (int) sourceY - 6, 12, 12);
        g.setColor(Color.RED);
        g.fillOval((int) targetX - 6, (int) targetY - 6, 12, 12);

        // Profile band: x along the path, y by cell height.
        int bandPixelTop = mapHeight;
        g.setColor(new Color(0x282A34));
        g.fillRect(0, mapHeight, width, bandHeight);
        // The profile band is drawn only for paths of at least two cells.
        if (query.pathLength > 1) {
            int minY = Integer.MAX_VALUE;
            int maxY = Integer.MIN_VALUE;
            for (int i = 0; i < query.pathLength; i++) {
                minY = Math.min(minY, finder.cellY(query.path[i]));
                maxY = Math.max(maxY, finder.cellY(query.path[i]));
            }
            // Points are spaced evenly by path index, not by distance; Math.max keeps a flat path
            // from dividing by zero.
            float stepX = (width - 20f) / (query.pathLength - 1);
            float stepY = (bandHeight - 20f) / Math.max(1, maxY - minY);
            for (int i = 1; i < query.pathLength; i++) {
                int a = query.path[i - 1];
                int b = query.path[i];
                int ground = finder.getCell(b);
                g.setColor((Math.abs(finder.cellX(a) - finder.cellX(b)) + Math.abs(finder.cellZ(a) - finder.cellZ(b)) > 2)
                        ? new Color(0xFF8C00)
                        : (ground & 8) != 0 ? new Color(0xA0DC8C)
                        : (ground & 0x20) != 0 ? new Color(0x00C8FF) : new Color(0xE650FF));
                g.draw(new Line2D.Float(10 + (i - 1) * stepX, bandPixelTop + bandHeight - 10 - (finder.cellY(a) - minY) * stepY,
                        10 + i * stepX, bandPixelTop + bandHeight - 10 - (finder.cellY(b) - minY) * stepY));
            }
        }

        // The title gets the partial-path text when query.partial is false.
        drawLegend(g, mapHeight + bandHeight, width,
                world.preset + " - rock spider surface graph" + (query.partial ? "" : " (path NOT found: partial)"),
                "Top: green = floor cells (lighter = higher), blue = wall cells (stronger = taller " +
                        "walls), purple = overhangs, dark = void.",
                "Path from the farthest gate (white) to the highest spot near the arena (red): white = " +
                        "floor, cyan = wall, purple = ceiling, orange = leap. Bottom band: the path's " +
                        "height profile.");
        g.dispose();
        ImageIO.write(image, "png", new File(outDir, fileName));
    }

    /** Two horizontal slices of the flyer field, 3 m and 10 m above the target, coloured by path
     *  length, with the horizontal flight direction on every third cell. */
    static void renderFlyers(World world, Level grid, PathGrid ground, float[] target,
                             String fileName) throws Exception {
        // Fits the larger grid side into about 540 px per slice, clamped to 3..8 px per cell.
        int scale = Math.max(3, Math.min(8, 540 / Math.max(ground.gridWidth, ground.gridDepth)));
        int sliceWidth = ground.gridWidth * scale;
        int sliceHeight = ground.gridDepth * scale;
        BufferedImage image = new BufferedImage(sliceWidth * 2 + 10, sliceHeight + LEGEND_HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // maxCost is sampled only on the 3 m slice at cell centres, so costlier cells in the 10 m
        // slice clamp to the purple end of heatColour.
        int maxCost = 1;
        for (int cz = 0; cz < ground.gridDepth; cz++) {
            for (int cx = 0; cx < ground.gridWidth; cx++) {
                int index = ground.indexAt(cx * 2.0f + ground.originX * 0.5f + 1f,
                        target[1] + 3f, cz * 2.0f + ground.originZ * 0.5f + 1f);
                if (ground.costAt(index) != Integer.MAX_VALUE) {
                    maxCost = Math.max(maxCost, ground.costAt(index));
                }
            }
        }

        NavHit hit = new NavHit();
        float[] sliceAltitudes = {3f, 10f};
        for (int slice = 0; slice < 2; slice++) {
            int dx0 = slice * (sliceWidth + 10);
            float probeY = target[1] + sliceAltitudes[slice];
            for (int cz = 0; cz < ground.gridDepth; cz++) {
                for (int cx = 0; cx < ground.gridWidth; cx++) {
                    // The 2 m cell centre in world metres, with the grid origin halved.
                    float wx = ground.originX * 0.5f + (cx + 0.5f) * 2.0f;
                    float wz = ground.originZ * 0.5f + (cz + 0.5f) * 2.0f;
                    int cell = ground.indexAt(wx, probeY, wz);
                    // Priority: blocked cells are dark, unreached cells grey, all others
                    // heat-coloured; cells that isBoundary reports are darkened by 15%.
                    int colour = ground.isBlocked(cell) ? 0x3A3A44
                            : ground.costAt(cell) == Integer.MAX_VALUE ? 0xC8C2B8
                            : heatColour(ground.costAt(cell) / (float) maxCost);
                    if (ground.isBoundary(cell)) colour = scaleColour(colour, 0.85f);
                    g.setColor(new Color(colour));
                    g.fillRect(dx0 + cx * scale, (ground.gridDepth - 1 - cz) * scale, scale, scale);
                    // Every third cell in each direction queries the field at its centre; no arrow
                    // is drawn when the query fails or returns kind 3.
                    if (cx % 3 == 1 && cz % 3 == 1 && !ground.isBlocked(cell)
                            && ground.queryPath(wx, probeY, wz, hit) && hit.kind != 3) {
                        float px = dx0 + (cx + 0.5f) * scale;
                        float py = (ground.gridDepth - 1 - cz + 0.5f) * scale;
                        float hdx = hit.dirX;
                        float hdz = hit.dirZ;
                        float norm = (float) Math.sqrt(hdx * hdx + hdz * hdz);
                        g.setColor(new Color(20, 20, 30, 170));
                        // A horizontal component below 0.2 is drawn as a dot instead of a line.
                        if (norm > 0.2f) {
                            g.draw(new Line2D.Float(px, py, px + hdx / norm * scale * 1.3f, py - hdz / norm * scale * 1.3f));
                        } else {
                            g.fillOval((int) px - 2, (int) py - 2, 4, 4);
                        }
                    }
                }
            }
        }

        drawLegend(g, sliceHeight, image.getWidth(),
                world.preset + " - flyer field (2 m cells): slices 3 m (left) and 10 m (right) over the arena floor",
                "Colour = flight path length to a target over the centre; dark = rock, grey = closed air " +
                        "(no way in); darker tint = next to rock (costs more). Lines = horizontal flight " +
                        "direction, dots = mostly climbing or sinking.");
        g.dispose();
        ImageIO.write(image, "png", new File(outDir, fileName));
    }

    // ---- edit tests ---------------------------------------------------------------------

    /** Carves a crater on the route from the farthest gate and then a box cut (a bridge on a
     *  route, else a dig spot, else a point on the first gate's route), updates the grid, air
     *  field and climber graph after each edit, compares the incremental grid and field with a
     *  rebuild, and renders the field after both edits. */
    static void runEditTests(World world, VoxelGrid baseline, Level grid, PathPlanner field,
                             float[] guardedSpot, PathGrid ground, VoxelPathfinder climber,
                             String tag) throws Exception {
        // Crater where the route from the farthest gate has covered 40% of its cost.
        float[] spawn = farthestGate(world, guardedSpot);
        // Example: a farthest-gate route costing 1000 puts the crater at its first node costing
        // 600 or less.
        float[] craterAt = descendTo(grid, field, grid.nodeAt(spawn[0], spawn[1] + 0.05f, spawn[2], 3), 0.4f);
        if (craterAt == null) {
            // Fallback 8 m east of the target when that route has no node or no cost.
            craterAt = new float[]{guardedSpot[0] + 8f, guardedSpot[1], guardedSpot[2]};
        }
        // The change in editCount across the carve is logged as voxels changed.
        int editsBefore = world.editCount;
        carveSphere(world, craterAt[0], craterAt[1], craterAt[2], 4f);
        int voxelsChanged = world.editCount - editsBefore;
        long t1 = System.nanoTime();
        // With an unlimited budget, rebuildSome handles every pending change in one call and
        // returns the count logged as sectors.
        int touched = grid.rebuildSome(Integer.MAX_VALUE);
        long levelNanos = System.nanoTime() - t1;
        long t2 = System.nanoTime();
        // The air field and the climber graph are refreshed after the grid, each timed on its own.
        ground.refreshAll();
        long flyerNanos = System.nanoTime() - t2;
        long t3 = System.nanoTime();
        climber.updateAll();
        long climbNanos = System.nanoTime() - t3;
        long t4 = System.nanoTime();
        // A reference grid rebuilt from the edit bounds; sameAs compares it with the incrementally
        // updated grid.
        Level full = grid.rebuildFrom(grid.editMinX, grid.editMinZ, grid.editMaxX, grid.editMaxZ);
        long fullNanos = System.nanoTime() - t4;
        // The field is recomputed on the updated grid, and a fresh field with the same target on
        // the reference grid; hasSameCosts compares the two.
        field.computeFully();
        PathPlanner fullField = new PathPlanner(full, false);
        fullField.setTarget(guardedSpot[0], guardedSpot[1], guardedSpot[2]);
        fullField.computeFully();
        log(String.format("crater r=4 m at (%.1f, %.1f, %.1f): %d voxels, grid update %.2f ms (%d " +
                        "sectors) vs full %.1f ms; air %.2f ms, climber %.2f ms; field %.2f ms; " +
                        "incremental == full: grid %s, field %s",
                craterAt[0], craterAt[1], craterAt[2], voxelsChanged,
                nanosToMillis(levelNanos), touched, nanosToMillis(fullNanos),
                nanosToMillis(flyerNanos), nanosToMillis(climbNanos), nanosToMillis(field.lastNanos),
                grid.sameAs(full), field.hasSameCosts(fullField)));

        // Cut: a bridge on a gate route first, the nearest dig spot next, a point on the first
        // gate's route last.
        float[] cutAt = findRouteExit(world, grid, field, guardedSpot);
        String cutLabel = "bridge";
        if (cutAt == null) {
            cutAt = findRidge(world, grid, guardedSpot);
            cutLabel = "wall";
        }
        if (cutAt == null) {
            // Last fallback: halfway down the first gate's route, or the route from the target
            // itself when there are no gates.
            cutAt = descendTo(grid, field,
                    grid.nodeAt(world.gates.isEmpty() ? guardedSpot[0] : world.gates.get(0)[0],
                            world.gates.isEmpty() ? guardedSpot[1] : world.gates.get(0)[1] + 0.05f,
                            world.gates.isEmpty() ? guardedSpot[2] : world.gates.get(0)[2], 3), 0.5f);
            cutLabel = "path";
        }
        // Without a cut spot it returns before the second edit, the gate report and the
        // after-edits render.
        if (cutAt == null) {
            return;
        }
        editsBefore = world.editCount;
        // Half-width 3.5 gives a 7 × 7 m box from 6 m below to 12 m above the spot's height.
        carveColumn(world, cutAt[0], cutAt[1], cutAt[2], 3.5f);
        int cutVoxels = world.editCount - editsBefore;
        t1 = System.nanoTime();
        touched = grid.rebuildSome(Integer.MAX_VALUE);
        levelNanos = System.nanoTime() - t1;
        t2 = System.nanoTime();
        ground.refreshAll();
        flyerNanos = System.nanoTime() - t2;
        t3 = System.nanoTime();
        climber.updateAll();
        climbNanos = System.nanoTime() - t3;
        full = grid.rebuildFrom(grid.editMinX, grid.editMinZ, grid.editMaxX, grid.editMaxZ);
        field.computeFully();
        fullField = new PathPlanner(full, false);
        fullField.setTarget(guardedSpot[0], guardedSpot[1], guardedSpot[2]);
        fullField.computeFully();
        log(String.format("cut %s (7x7 m, 6 m down to 12 m up) at (%.1f, %.1f, %.1f): %d voxels, " +
                        "grid update %.2f ms (%d sectors); air %.2f ms, climber %.2f ms; field %.2f ms; " +
                        "incremental == full: grid %s, field %s",
                cutLabel, cutAt[0], cutAt[1], cutAt[2], cutVoxels,
                nanosToMillis(levelNanos), touched, nanosToMillis(flyerNanos),
                nanosToMillis(climbNanos), nanosToMillis(field.lastNanos),
                grid.sameAs(full), field.hasSameCosts(fullField)));
        // Gate costs after both edits, in the same format as the earlier reports.
        reportGates(world, grid, field, "centre after the edits");
        renderField(world, grid, field, guardedSpot, null, tag + "-7-after-edits.png",
                "after a crater (" + (int) craterAt[0] + "," + (int) craterAt[2]
                        + ") and a cut " + cutLabel + " (" + (int) cutAt[0] + "," + (int) cutAt[2] + ")");
    }

    // ---- walkers ------------------------------------------------------------------------

    static final class Walker {
        /**
         * Position in metres; posY is eye height, and the feet are EYE_HEIGHT lower.
         */
        float posX;
        float posY;     // eye
        float posZ;
        float velX;
        float velY;
        float velZ;
        /**
         * Seconds left during which velocity is not eased toward the desired move; set to the
         * flight time on a leap and cleared on landing.
         */
        float cooldown;
        /**
         * Seconds since the walker last stood on ground; zero while grounded.
         */
        float stallTime;
        /**
         * The value fed to PointTracker: the field cost, or the straight distance when there is no
         * route.
         */
        float pathCost;
        boolean onGround;
        boolean finished;
        /**
         * Ensures a walker adds to stuck or waiting at most once per run.
         */
        boolean stuckCounted;
        boolean noRoute;
        boolean leaping;
        boolean atGoal;
        /** Whether a wall that stops the walker on the ground makes it hop. */
        boolean canSteer = true;
        /**
         * Points stored in trail; 256 floats hold 128 points, and at four points per second for 30
         * s at most 120 are used.
         */
        int trailLen;
        final float[] trail = new float[256];
    }

    static final class WalkStats {
        /**
         * Set to WALKERS; noRoute walkers are included and subtracted where the ratios are formed.
         */
        int total;
        int arrived;
        int stuck;
        int fell;
        int burned;
        int noRoute;
        int waiting;        // held still over 5 s without a route or at the goal
        int gathered;       // unfinished walkers within 16 m of the target at the end
        float timeSum;      // seconds to arrive, summed
        /**
         * Each entry is an x,z pair, or a full x,z trail for trails.
         */
        final List<float[]> stuckAt = new ArrayList<>();
        final List<float[]> trails = new ArrayList<>();
        final List<float[]> fallAt = new ArrayList<>();
    }

    /** Flight time of a jump at {@code jumpSpeed} that lands {@code height} above the take-off
     *  on the way down; {@code jumpSpeed / gravity} when that height is out of reach. */
    static float solveLaunchSpeed(float jumpSpeed, float gravity, float height) {
        // Example with jump 10.5 m/s and gravity 30: for a 1 m rise, d = 110.25 − 60 = 50.25, so
        // the time is (10.5 + 7.09) / 30 ≈ 0.59 s. The apex is 10.5² / 60 ≈ 1.84 m, so a 2 m rise
        // gives d < 0 and the apex time 0.35 s.
        float d = jumpSpeed * jumpSpeed - 2f * gravity * height;
        if (d < 0f) {
            return jumpSpeed / gravity;
        }
        return (jumpSpeed + (float) Math.sqrt(d)) / gravity;
    }

    /** Body versus blocks: samples a 3x3 footprint over the body height. */
    static boolean isBlocked(World world, float x, float eyeY, float z) {
        // Sampling starts 5 cm above the feet; samples evaluates to 6, so heights are tested at
        // seven levels spread evenly over 2.18 m.
        float feet = eyeY - EYE_HEIGHT + 0.05f;
        int samples = Math.max(2, (int) Math.ceil(5.066666603088379));
        for (int i = 0; i <= samples; i++) {
            float y = feet + 2.18f * i / samples;
            for (int ix = -1; ix <= 1; ix++) {
                for (int iz = -1; iz <= 1; iz++) {
                    // The centre column is tested only at the bottom and top levels; the eight
                    // outer points are tested at every level.
                    if (ix == 0 && iz == 0 && i > 0 && i < samples) continue;
                    if (world.solidAt(x + ix * WALKER_WIDTH, y, z + iz * WALKER_WIDTH)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Step-up: a grounded walker climbs a low ledge instead of stopping. */
    static boolean tryRaise(World world, Walker walker, float x, float z) {
        // Tries raises of 0.51 m and then 1.01 m, and keeps the first at which the body fits; the
        // next step, 1.51, exceeds 1.1 and ends the loop.
        if (!walker.onGround) return false;
        for (float raise = 0.51f; raise <= 1.1f; raise += 0.5f) {
            if (!isBlocked(world, x, walker.posY + raise, z)) {
                walker.posY += raise;
                return true;
            }
        }
        return false;
    }

    /** Per-axis move with step-up and landing snap; a grounded walker stopped by a wall hops
     *  when {@link Walker#canSteer} allows it. */
    static void moveWalker(World world, Walker walker) {
        boolean hitWall = false;
        // Moves X first, then Z from the updated X, then Y; each horizontal axis is resolved on
        // its own, so a walker can slide along a wall.
        float x = walker.posX + walker.velX * FRAME_DT;
        if (isBlocked(world, x, walker.posY, walker.posZ)) {
            if (!tryRaise(world, walker, x, walker.posZ)) {
                x = walker.posX;
                walker.velX = 0f;
                hitWall = true;
            }
        }
        walker.posX = x;
        float z = walker.posZ + walker.velZ * FRAME_DT;
        if (isBlocked(world, walker.posX, walker.posY, z)) {
            if (!tryRaise(world, walker, walker.posX, z)) {
                z = walker.posZ;
                walker.velZ = 0f;
                hitWall = true;
            }
        }
        walker.posZ = z;
        float y = walker.posY + walker.velY * FRAME_DT;
        if (isBlocked(world, walker.posX, y, walker.posZ)) {
            if (walker.velY < 0f) {
                // Land with the feet on top of the voxel below.
                walker.posY = (World.toVoxel(y - EYE_HEIGHT) + 1) * 0.5f + EYE_HEIGHT;
                if (isBlocked(world, walker.posX, walker.posY, walker.posZ)) {
                    walker.posY = y - walker.velY * FRAME_DT;   // no room there: keep the previous height
                }
                walker.onGround = true;
                walker.cooldown = 0f;
            }
            // Hitting something while moving up also zeroes velY, but does not ground the walker.
            walker.velY = 0f;
        } else {
            walker.posY = y;
            // Any free vertical move clears onGround; a standing walker is grounded again on each
            // frame because gravity pushes it into the floor.
            walker.onGround = false;
        }
        // Hops only when grounded after the vertical step and only when canSteer is set.
        if (hitWall && walker.onGround && walker.canSteer) {
            walker.velY = JUMP_SPEED;
            walker.onGround = false;
        }
    }

    static void recordTrail(Walker walker, WalkStats stats) {
        // Copies the recorded points and appends the current position as the final point.
        float[] done = Arrays.copyOf(walker.trail, walker.trailLen * 2 + 2);
        done[walker.trailLen * 2] = walker.posX;
        done[walker.trailLen * 2 + 1] = walker.posZ;
        stats.trails.add(done);
    }

    /**
     * Steps one walker one frame: asks the field for a move, steers toward it (launching a leap
     * on a jump move of span 2 or more), eases the velocity, applies gravity and water lift, and
     * moves the body.
     *
     * @return whether the field returned a route for the walker's position
     */
    static boolean stepWalker(World world, Level grid, PathPlanner field,
                              Walker walker, NavHit hit, float targetX, float targetZ, float gravity) {
        // Feet height is used for the field query and the leap rise; the offsets drive the
        // straight-line fallback.
        float groundY = walker.posY - EYE_HEIGHT;
        float offsetX = targetX - walker.posX;
        float offsetZ = targetZ - walker.posZ;
        boolean routed = field.findPathWithSlack(walker.posX, groundY, walker.posZ, WALKER_WIDTH, hit);
        walker.leaping = false;
        // atGoal needs both hit.found and kind 3; kind 3 without found falls through to the
        // straight-line branch below.
        walker.atGoal = routed && hit.found && hit.kind == 3;
        // Hopping is disabled only when the route is a walk move (kind 0) and bit 2 of the flags
        // at hit.cell is set.
        walker.canSteer = !routed || hit.kind != 0 || (grid.flagsAt(hit.cell) & 2) == 0;
        float desiredX;
        float desiredZ;
        if (walker.atGoal) {
            desiredX = 0f;
            desiredZ = 0f;
            walker.pathCost = hit.cost;
        } else if (routed && hit.kind != 3) {
            // A drop ahead cuts speed to a quarter, 1.875 m/s.
            float speed = hit.dropAhead ? WALK_SPEED * 0.25f : WALK_SPEED;
            desiredX = hit.dirX * speed;
            desiredZ = hit.dirZ * speed;
            walker.pathCost = hit.cost;
            // A jump move (kind 1) spanning 2 or more launches a leap when grounded, or when the
            // walker has been airborne briefly and is not rising.
            if (hit.kind == 1 && hit.level >= 2
                    && (walker.onGround || (walker.stallTime < STALL_SPEED && walker.velY <= 0f))) {
                // Leap to the waypoint: horizontal speed covers the gap in the flight time.
                float gapX = hit.x - walker.posX;
                float gapZ = hit.z - walker.posZ;
                float gap = (float) Math.sqrt(gapX * gapX + gapZ * gapZ) + 1.0e-4f;
                float flight = solveLaunchSpeed(JUMP_SPEED, gravity, hit.y - groundY);
                // Horizontal speed covers the gap within the flight time, clamped to 2.5..10.5
                // m/s; for example, a 6 m gap with a 0.59 s flight needs about 10.2 m/s.
                float horizontal = Math.min(JUMP_SPEED, Math.max(2.5f, gap / flight));
                walker.velX = gapX / gap * horizontal;
                walker.velZ = gapZ / gap * horizontal;
                walker.velY = JUMP_SPEED;
                walker.onGround = false;
                // stallTime jumps to STALL_SPEED, so no second leap can launch until the walker
                // lands.
                walker.cooldown = flight;
                walker.stallTime = STALL_SPEED;
                walker.leaping = true;
            }
        } else {
            float gap = (float) Math.sqrt(offsetX * offsetX + offsetZ * offsetZ) + 1.0e-4f;
            // Reached when there is no route, or when a route returns kind 3 without found. An
            // unrouted walker stands still when isClearLine returns true; otherwise it walks
            // straight at the target.
            boolean halt = !routed && grid.isClearLine(walker.posX, groundY, walker.posZ,
                    offsetX, offsetZ, 2f);
            desiredX = halt ? 0f : offsetX / gap * WALK_SPEED;
            desiredZ = halt ? 0f : offsetZ / gap * WALK_SPEED;
            walker.pathCost = routed ? hit.cost : gap;
        }
        if (walker.cooldown > 0f) {
            walker.cooldown -= FRAME_DT;    // a leap keeps its velocity until it lands
        } else {
            // Easing rate is 10/s on ground (1/6 of the gap per frame) and 1.5/s in the air (0.025
            // per frame).
            float rate = Math.min(1f, (walker.onGround ? 10.0f : 1.5f) * FRAME_DT);
            walker.velX += (desiredX - walker.velX) * rate;
            walker.velZ += (desiredZ - walker.velZ) * rate;
        }
        walker.velY -= gravity * FRAME_DT;
        if (world.isWaterAt(walker.posX, walker.posY, walker.posZ)) {
            // In water, the vertical speed is held at 3 m/s upward or more.
            walker.velY = Math.max(walker.velY, 3f);
        }
        moveWalker(world, walker);
        // Updated after the move, so a leap launched this frame already counts one frame of air
        // time.
        walker.stallTime = walker.onGround ? 0f : walker.stallTime + FRAME_DT;
        return routed;
    }

    /**
     * Walks 60 walkers from the gates to the target for 30 s at a 60 Hz fixed step. A walker
     * arrives within 2.5 m and 2 m of height of the target, falls below y = -5 or burns in a
     * hazard; a walker held in place over 5 s counts as stuck once.
     */
    static WalkStats runWalkers(World world, Level grid, PathPlanner field, float[] target,
                                String label) {
        WalkStats stats = new WalkStats();
        // With no gates, all walkers start from one point on the arena edge.
        List<float[]> gates = world.gates.isEmpty()
                ? List.of(new float[]{world.arenaX + world.arenaRadius, world.arenaFloor, world.arenaZ})
                : world.gates;
        // A fixed seed gives every run the same start jitter.
        Random random = new Random(42);
        Walker[] walkers = new Walker[WALKERS];
        PointTracker tracker = new PointTracker(WALKERS);
        float gatherRadius = 16f;
        for (int i = 0; i < WALKERS; i++) {
            float[] gate = gates.get(i % gates.size());
            Walker walker = new Walker();
            // Jitter of up to ±1 m on each horizontal axis.
            walker.posX = gate[0] + (random.nextFloat() - 0.5f) * 2f;
            walker.posZ = gate[2] + (random.nextFloat() - 0.5f) * 2f;
            int node = grid.nodeAt(gate[0], gate[1] + 0.05f, gate[2], 3);
            // Snaps to the gate node's column when the jittered spot has no node of its own.
            if (grid.exactNodeAt(walker.posX, gate[1] + 0.05f, walker.posZ) < 0 && node >= 0) {
                walker.posX = grid.cellX(node);
                walker.posZ = grid.cellZ(node);
            }
            // Starts 1.7 m above the gate, then is lifted in 0.5 m steps, up to 10 m, until the
            // body fits.
            walker.posY = gate[1] + 1.7f;
            for (int lift = 0; lift < 20 && isBlocked(world, walker.posX, walker.posY, walker.posZ); lift++) {
                walker.posY += 0.5f;
            }
            // Route status is read at the gate's node, not at the jittered start position.
            walker.noRoute = field.getCost(grid.nodeAt(gate[0], gate[1] + 0.05f, gate[2], 3)) == Integer.MAX_VALUE;
            if (walker.noRoute) {
                stats.noRoute++;
            }
            walkers[i] = walker;
        }
        stats.total = WALKERS;

        NavHit hit = new NavHit();
        float gravity = GRAVITY * world.preset.gravity;
        // 30 s at 60 Hz is 1800 frames.
        int totalFrames = Math.round(30f / FRAME_DT);
        for (int frame = 0; frame < totalFrames; frame++) {
            float time = frame * FRAME_DT;
            for (int a = 0; a < WALKERS; a++) {
                Walker walker = walkers[a];
                if (walker.finished) {
                    continue;
                }
                float groundY = walker.posY - EYE_HEIGHT;
                float dx = target[0] - walker.posX;
                float dz = target[2] - walker.posZ;
                // Arrival needs the walker within 2.5 m horizontally (6.25 = 2.5²) and within 2 m
                // vertically; it is checked before falls and hazards.
                if (dx * dx + dz * dz < 6.25f
                        && Math.abs(groundY - target[1]) < 2f) {
                    walker.finished = true;
                    stats.arrived++;
                    stats.timeSum += time;
                    recordTrail(walker, stats);
                    continue;
                }
                if (walker.posY < -5f) {
                    walker.finished = true;
                    stats.fell++;
                    stats.fallAt.add(new float[]{walker.posX, walker.posZ});
                    recordTrail(walker, stats);
                    continue;
                }
                // The hazard is probed 10 cm above the feet; a walker in a hazard stops and is
                // drawn with the falls.
                if (world.isHazardAt(walker.posX, groundY + 0.1f, walker.posZ)) {
                    walker.finished = true;
                    stats.burned++;
                    stats.fallAt.add(new float[]{walker.posX, walker.posZ});
                    recordTrail(walker, stats);
                    continue;
                }
                // Records a trail point every 15 frames, four per second, until the buffer is
                // full.
                if (frame % 15 == 0 && walker.trailLen < walker.trail.length / 2) {
                    walker.trail[walker.trailLen * 2] = walker.posX;
                    walker.trail[walker.trailLen * 2 + 1] = walker.posZ;
                    walker.trailLen++;
                }
                stepWalker(world, grid, field, walker, hit, target[0], target[2], gravity);
                // Counted once a walker's hold score passes 5 s; walkers with no route or at the
                // goal count as waiting, the rest as stuck with their position recorded.
                if (tracker.update(a, FRAME_DT, walker.posX, walker.posZ, walker.pathCost)
                        && tracker.getHoldScore(a) > 5f && !walker.stuckCounted) {
                    walker.stuckCounted = true;
                    if (walker.noRoute || walker.atGoal) {
                        stats.waiting++;
                    } else {
                        stats.stuck++;
                        stats.stuckAt.add(new float[]{walker.posX, walker.posZ});
                    }
                }
            }
        }
        // Unfinished walkers get their trail recorded, and those within 16 m of the target count
        // as gathered.
        for (Walker walker : walkers) {
            if (!walker.finished) {
                recordTrail(walker, stats);
                if (Math.hypot(walker.posX - target[0], walker.posZ - target[2]) < gatherRadius) {
                    stats.gathered++;
                }
            }
        }
        // Stuck walkers never finish, so they are still included in the walking count.
        int stillWalking = WALKERS - stats.arrived - stats.fell - stats.burned - stats.waiting;
        log(String.format("walkers to %s: %d/%d arrived (mean %.1f s), %d stuck > 5 s, %d fell, " +
                        "%d burned, %d still walking; %d started where no route exists; %d wait for " +
                        "a builder (at an edge or below an unreachable target), %d gathered within " +
                        "%d m",
                label, stats.arrived, WALKERS - stats.noRoute,
                stats.arrived > 0 ? stats.timeSum / stats.arrived : 0f, stats.stuck, stats.fell,
                stats.burned, stillWalking, stats.noRoute, stats.waiting, stats.gathered,
                (int) gatherRadius));
        for (float[] spot : stats.stuckAt) {
            log(String.format("   stuck at (%.1f, %.1f)", spot[0], spot[1]));
        }
        return stats;
    }

    /**
     * Gate cost is read at the gate's node and shown in metres (cost × 0.1); the label tells a
     * gate with no node apart from one with a node but no route.
     */
    static void reportGates(World world, Level grid, PathPlanner field, String label) {
        StringBuilder line = new StringBuilder();
        int reachable = 0;
        for (float[] gate : world.gates) {
            int node = grid.nodeAt(gate[0], gate[1] + 0.05f, gate[2], 3);
            int cost = field.getCost(node);
            if (cost != Integer.MAX_VALUE) {
                reachable++;
            }
            line.append(cost == Integer.MAX_VALUE
                    ? (node < 0 ? " no-node" : " UNREACHABLE")
                    : String.format(" %.0fm", cost * 0.1f));
        }
        log(String.format("gates reaching %s: %d/%d%s:%s",
                label, reachable, world.gates.size(),
                field.spreadApplied ? " (approach mode: routes end below the target)" : "", line));
    }

    /** Composition of a climber path: floor / wall / ceiling cell counts and leap count. */
    static int[] pathStats(VoxelPathfinder climber, VoxelPathfinder.PathRequest query) {
        // Sorts each cell into one of three slots by its bits: bit 8 first, then bit 0x20, then
        // neither. A step of more than 2 cells in x plus z also adds one to the leap count.
        int[] counts = new int[4];
        for (int i = 0; i < query.pathLength; i++) {
            int ground = climber.getCell(query.path[i]);
            if ((ground & 8) != 0) {
                counts[0]++;
            } else if ((ground & 0x20) != 0) {
                counts[1]++;
            } else {
                counts[2]++;
            }
            if (i > 0) {
                int a = query.path[i - 1];
                int b = query.path[i];
                if (Math.abs(climber.cellX(a) - climber.cellX(b)) + Math.abs(climber.cellZ(a) - climber.cellZ(b)) > 2) {
                    counts[3]++;
                }
            }
        }
        return counts;
    }
}
