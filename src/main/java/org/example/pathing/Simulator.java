package org.example.pathing;

import org.example.terrain.World;

/**
 * Owns the navigation levels, the region grid, the voxel pathfinder and the
 * path planners, and spends a per-frame time budget on their queued work.
 */
public final class Simulator {
    /** The voxel pathfinder over {@link #level}. */
    public final VoxelPathfinder tasks;
    /** The base navigation level. */
    public final Level level;
    public final Level collider;
    /** The base level's voxel grid. */
    public final VoxelGrid grid;
    /** The region grid over {@link #level}. */
    public final PathGrid spatialIndex;
    /** The pathfinder (line-of-sight rays, flood fills) over {@link #level}. */
    public final Pathfinder pathfinder;
    /** All navigation levels; index 0 is the base {@link #level}. */
    private Level[] levels = new Level[4];
    private int levelCount;
    private PathPlanner[] agents = new PathPlanner[16];

    private int agentCount;
    private PathPlanner activeAgent;
    private boolean stalled;
    private boolean alternate;

    /** Work passed to each agent or region propagation slice. */
    public int agentStepBudget = 1024;
    /** Request budget when the frame's time was not used up, or a step limit is set. */
    public int frameBudget = 1500;
    /** Request budget when the frame's time ran out. */
    public int idleFrameBudget = 300;
    /**
     * Fixed number of work units per {@link #update} instead of a time budget,
     * or 0 for time-based budgeting (the default).
     */
    public int stepLimit;
    public long lastFrameNanos;

    public long totalNanos, maxFrameNanos;
    public int  frameCount, lastIterations;

    public Simulator(World world) {
        this(VoxelGrid.fromSource(world), world);
    }

    /** Build over an existing voxel volume (e.g. {@link VoxelGrid#createEmpty}). */
    public Simulator(VoxelGrid grid, World structure) {
        this(Level.build(grid, structure, 12f), structure);
    }

    /** Build the region grid and voxel pathfinder over an existing {@link Level}. */
    private Simulator(Level level, World structure) {
        this(level, PathGrid.build(level, structure, 32f),
                VoxelPathfinder.build(level, structure));
    }

    public Simulator(Level level, PathGrid spatialIndex, VoxelPathfinder tasks) {
        this.grid = level.grid;
        this.level = level;
        this.collider = level;
        this.pathfinder = new Pathfinder(level);
        this.spatialIndex = spatialIndex;
        this.tasks = tasks;
        levels[levelCount++] = level;
    }

    /**
     * Derive an extra navigation level from the base {@link #level} and
     * register it. See {@link Level#deriveLevel}.
     */
    public Level addLevel(int middle, int bottom, int bodyHeight, int maxFall) {
        Level derived = level.deriveLevel(middle, bottom, bodyHeight, maxFall);
        // Index 0 always stays the base level; the array doubles when full.
        if (levelCount == levels.length) levels = java.util.Arrays.copyOf(levels, levelCount * 2);
        levels[levelCount++] = derived;
        return derived;
    }
    public int   getLevelCount()     { return levelCount; }
    public Level getLevel(int i)     { return levels[i]; }

    /** Register an agent navigating over the base level. */
    public PathPlanner addAgent(boolean isFlying) { return addAgent(level, isFlying); }

    /** Register an agent over the given navigation level. */
    public PathPlanner addAgent(Level nav, boolean isFlying) {
        PathPlanner newAgent = new PathPlanner(nav, isFlying);
        if (agentCount == agents.length) agents = java.util.Arrays.copyOf(agents, agentCount * 2);
        agents[agentCount++] = newAgent;
        return newAgent;
    }
    public void removeAgent(PathPlanner agentAgent) {
        for (int i = 0; i < agentCount; i++) {
            if (agents[i] == agentAgent) {
                // Shift rather than swap, so that registration order, which breaks selection ties,
                // is kept.
                System.arraycopy(agents, i + 1, agents, i, agentCount - i - 1);
                agents[--agentCount] = null;
                // A removed agent must not be advanced again.
                if (activeAgent == agentAgent) activeAgent = null;
                return;
            }
        }
    }

    /** Spend up to {@code budgetNanos} on queued geometry and pathfinding work. */
    public void update(float dt, long budgetNanos) {
        long start = System.nanoTime(), deadline = start + budgetNanos;
        // Staleness and progress accumulate every frame, whether or not any work runs.
        for (int i = 0; i < agentCount; i++) agents[i].staleness += dt;
        spatialIndex.progress += dt;
        for (int i = 0; i < levelCount; i++) levels[i].refresh();
        spatialIndex.refreshHeights();
        tasks.refreshChunks();
        int iterations = 0;
        // Geometry work comes first: dirty levels, then region updates (held back while
        // propagation is stalled), then chunk rebuilds. Agents and propagation run only on a spin
        // where none of these had work.
        for (int spins = 0; ; ) {
            boolean worked = levelsHaveWork();
            if (!worked && !stalled) worked = spatialIndex.updateNextRegion();
            if (!worked) worked = tasks.rebuildNextChunk();
            if (worked) {
                iterations++;
            } else {
                if (activeAgent == null) {
                    activeAgent = selectNextAgent();
                    if (activeAgent != null) activeAgent.prepare();
                }
                if (!stalled && spatialIndex.needsRebuild() && !spatialIndex.hasPendingWork()) {
                    spatialIndex.seedSources();
                    // While stalled, region updates are skipped until propagate reports
                    // completion.
                    stalled = true;
                }
                // With both an active agent and pending propagation, spins alternate between them.
                // With only propagation pending, it runs every spin. The loop ends once nothing at
                // all is left.
                if (activeAgent != null || stalled) {
                    alternate = !alternate;
                    if (activeAgent == null || (!alternate && stalled)) {
                        if (spatialIndex.propagate(agentStepBudget)) stalled = false;
                    } else {
                        // An agent stays active across spins and frames until advance reports it
                        // finished.
                        if (activeAgent.advance(agentStepBudget)) activeAgent = null;
                    }
                } else break;
            }
            // A step limit counts every spin, productive or not, and replaces the deadline
            // entirely.
            if (stepLimit > 0) {
                if (++spins >= stepLimit) break;
            } else if (System.nanoTime() >= deadline) break;
        }
        this.lastIterations = iterations;
        // Pending path requests get the smaller budget once the frame's time is spent.
        if (tasks.hasPendingRequests())
            tasks.processRequests(stepLimit <= 0 && System.nanoTime() >= deadline
                    ? idleFrameBudget : frameBudget);
        lastFrameNanos = System.nanoTime() - start;
        totalNanos += lastFrameNanos;
        maxFrameNanos = Math.max(maxFrameNanos, lastFrameNanos);
        frameCount++;
    }

    /** A level's dirty work is processed only when it isn't in use by the active agent. */
    private boolean levelsHaveWork() {
        for (int i = 0; i < levelCount; i++) {
            Level nav = levels[i];
            // The active agent's own level is not rebuilt while its search is in progress. A level
            // whose step reports no work doesn't stop the scan.
            if (nav.isDirty()
                    && (activeAgent == null || activeAgent.grid != nav)
                    && nav.rebuildStep())
                return true;
        }
        return false;
    }

    /**
     * Selection priority: agents that are not ready first, then agents whose
     * map changed (by staleness), then the rest by staleness minus threshold.
     */
    private static float priority(PathPlanner agent) {
        // The tier constants sit far apart. A lower tier outranks a higher one only once its
        // staleness exceeds the gap.
        if (!agent.isReady) return 1_000_000_000f;
        if (agent.isMapChanged())
            return 1_000_000f + agent.staleness;
        return agent.staleness - agent.reachThreshold;
    }

    private PathPlanner selectNextAgent() {
        PathPlanner chosen = null;
        for (int i = 0; i < agentCount; i++) {
            PathPlanner agent = agents[i];
            if (!agent.isStale() || agent.grid.isDirty()) continue;
            // Strict comparison keeps the earliest registered agent on ties. Agents whose level is
            // dirty wait.
            if (chosen == null || priority(agent) > priority(chosen)) chosen = agent;
        }
        return chosen;
    }

    /** Completes all pending work of the levels, grids and every agent at once. */
    public void reset() {
        // Levels are completed before the grids, chunks and agents that are built over them.
        for (int i = 0; i < levelCount; i++) levels[i].rebuild(Integer.MAX_VALUE);
        spatialIndex.refreshAll();
        tasks.updateAll();
        for (int i = 0; i < agentCount; i++) agents[i].computeFully();
        spatialIndex.computeAll();
        // Cleared so the next update selects afresh instead of resuming work that is already
        // complete.
        activeAgent = null;
        stalled = false;
    }

    public int   getAgentCount()   { return agentCount; }
    public PathPlanner getAgent(int i) { return agents[i]; }
}
