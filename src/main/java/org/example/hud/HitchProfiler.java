package org.example.hud;

import com.sun.management.ThreadMXBean;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL33;

/**
 * Per-frame profiling of wall and stage timings, allocation, GC and GPU timer queries,
 * enabled with the {@code cragnarok.hitchLog} system property.
 *
 * <p>Every entry point opens with a {@code LOG_ENABLED} check, so the management bean calls
 * and {@link StackWalker} sampling are skipped when the property is absent.
 */
final class HitchProfiler {
    // Per-frame host and GPU timings with allocation and GC counters. Hitches are printed right away;
    // the summary at the end splits the frames into those around a kill (the kill frame and the two
    // after it) and all others, to see whether allocations, GC and hit-stops line up with hitches.
    static final boolean LOG_ENABLED = Boolean.getBoolean("cragnarok.hitchLog");
    /**
     * Read once at class load; a value that is not a number fails class initialization.
     */
    private static final double HITCH_MS = Double.parseDouble(System.getProperty("cragnarok.hitchMs", "20")); // Wall time above which a frame counts as a hitch

    /**
     * Stage indices select entries in STAGE_NAMES, stageNanos and stageAlloc, so the names list
     * must keep this order.
     */
    static final int UPDATE = 0, PLAY = 1, WORLD_SIM = 2, EFFECTS = 3, MESH = 4, RENDER = 5, R_WORLD = 6;
    static final int R_ENTITIES = 7, R_FLUSH = 8, R_FX = 9, R_POST = 10, R_HUD = 11, SWAP = 12;
    static final int KILL = 13, BURST = 14, CONFIRM = 15, EXPLODE = 16, DEBRIS = 17, PARTICLES = 18, LOOT = 19;
    static final int R_DEBRIS = 20, R_OUTLINE = 21, R_VIEW_MODEL = 22, STRUCTURE = 23;
    private static final String[] STAGE_NAMES = {"update", "play", "worldSim", "effects", "mesh", "render",
        "rWorld", "rEntities", "rFlush", "rFx", "rPost", "rHud", "swap", "kill", "burst", "confirm", "explode",
        "debris", "particles", "loot", "rDebris", "rOutline", "rViewModel", "structure"};
    /**
     * Sized from the names, so a new stage index needs a matching name or it runs past the arrays.
     */
    private static final long[] stageNanos = new long[STAGE_NAMES.length];

    private static int killCount; // Kills in the current frame
    private static String firstKill, killList; // Enemy kinds killed for the first time / all kills this frame

    // First kill per enemy type in the whole run.
    private static final boolean[] killSeen = new boolean[64];

    /**
     * The beans are only fetched when logging is on; otherwise the list is empty and threadBean is
     * null, so allocatedBytes reports 0.
     */
    private static final List<GarbageCollectorMXBean> gcBeans = LOG_ENABLED ? ManagementFactory.getGarbageCollectorMXBeans() : List.of();
    private static final ThreadMXBean threadBean = LOG_ENABLED ? (ThreadMXBean) ManagementFactory.getThreadMXBean() : null;
    private static long lastGcCount, lastGcTime;
    private static long lastFrameNanos, lastAlloc;
    /**
     * Index 9 stays -1 until the GPU query for that frame resolves; printGroup leaves such rows
     * out of the GPU figures.
     */
    private static final List<long[]> frames = new ArrayList<>(); // {frame, wallNs, updateNs, renderNs, swapNs, kills, gcΔcount, gcΔms, allocBytes, gpuNs(-1=none)}
    private static final List<String> killNotes = new ArrayList<>(); // First-kill notes (frame, enemy kinds, wall time, allocation), printed with the summary
    private HitchProfiler() {} // Group for static logging

    /**
     * Indices for countHitStop into hitStopCounts; these counters are cleared at every flushed
     * frame.
     */
    static final int DEBRIS_PLUS = 0, PARTICLES_PLUS = 1, REMESH = 2, HIT_STOP_MS = 3;
    private static final String[] counterNames = {"debris+", "particles+", "remesh", "hitStopMs"};
    private static final int[] hitStopCounts = new int[counterNames.length];

    // Hit-stop calls per caller and the total near-freeze time in milliseconds over the run.
    private static int hitStops;
    private static long hitStopNanos;
    private static final TreeMap<String, Integer> hitStopCallers = new TreeMap<>();

    static void recordHitStop(float seconds) {
        // Zero or negative durations are ignored; 0.05 s adds 50 to the per-frame hitStopMs
        // counter.
        if (!LOG_ENABLED || seconds <= 0) return;
        hitStopCounts[HIT_STOP_MS] += Math.round(seconds * 1000);
        hitStops++;
        hitStopNanos += Math.round(seconds * 1000);
        // skip(2) passes over this method and its direct caller, so the key names the code one
        // level further up, e.g. "Player.hit:120".
        String caller = StackWalker.getInstance().walk(stack -> stack.skip(2).findFirst()
                .map(f -> f.getClassName().replace("org.example.game.", "") + "." + f.getMethodName() + ":" + f.getLineNumber())
                .orElse("?"));
        // A TreeMap makes the summary list callers sorted by name.
        hitStopCallers.merge(caller, 1, Integer::sum);
    }

    static void countHitStop(int which, int strength) {
        if (LOG_ENABLED) hitStopCounts[which] += strength;
    }

    // GPU timer queries in a ring of slots, read back in later frames once their result is available.
    private static final int QUERY_SLOTS = 6;
    private static final int[] queryIds = new int[QUERY_SLOTS], queryFrames = new int[QUERY_SLOTS];
    private static final boolean[] queryPending = new boolean[QUERY_SLOTS];
    private static final Map<Integer, long[]> pendingFrames = new HashMap<>();
    private static final double GPU_HITCH_MS = Double.parseDouble(System.getProperty("cragnarok.hitchGpuMs", "12"));

    static void beginGpuQuery(int frame) {
        if (!LOG_ENABLED) return;
        // Six slots in a ring; frame 13 uses slot 1, which frame 7 used before.
        int slot = frame % QUERY_SLOTS;
        // Query names are generated on first use, which needs a current GL context; GL never hands
        // out 0 as a query name.
        if (queryIds[0] == 0) GL15.glGenQueries(queryIds);
        // A blocking read stalls until the GPU has finished the older query, so that slot can be
        // reused.
        if (queryPending[slot]) resolveGpuQuery(slot, true); // Slot reused before its result arrived: read it blocking
        // Only one GL_TIME_ELAPSED query can be active at a time, so every begin needs its
        // endGpuQuery before the next begin.
        GL15.glBeginQuery(GL33.GL_TIME_ELAPSED, queryIds[slot]);
        queryFrames[slot] = frame;
        queryPending[slot] = true;
    }

    static void endGpuQuery() {
        if (!LOG_ENABLED) return;
        GL15.glEndQuery(GL33.GL_TIME_ELAPSED);
        // All pending slots are polled without blocking; the query that was just ended is usually
        // not ready yet.
        for (int i = 0; i < QUERY_SLOTS; i++) if (queryPending[i]) resolveGpuQuery(i, false);
    }

    private static void resolveGpuQuery(int slot, boolean blocking) {
        // If the result is not ready, the slot stays pending and is retried after the next frame's
        // end.
        if (!blocking && GL15.glGetQueryObjecti(queryIds[slot], GL15.GL_QUERY_RESULT_AVAILABLE) == 0) return;
        long ns = GL33.glGetQueryObjecti64(queryIds[slot], GL15.GL_QUERY_RESULT);
        queryPending[slot] = false;
        // The row is missing for warm-up frames or for rows already pruned; the slot is freed
        // anyway and the timing is dropped.
        long[] row = pendingFrames.remove(queryFrames[slot]);
        if (row != null) row[9] = ns;
        if (row != null && (row[5] > 0 || ns / 1e6 > GPU_HITCH_MS))
            System.out.printf(Locale.ROOT, "hitch-gpu frame %d: gpu %.2f ms%s%n",
                queryFrames[slot], ns / 1e6, row[5] > 0 ? " (kill frame)" : "");
        // Rows more than 30 frames older than this result are dropped, e.g. a result for frame 100
        // removes frames below 70; they keep -1 for GPU.
        pendingFrames.keySet().removeIf(f -> f < queryFrames[slot] - 30);
    }

    // Per-stage allocation: the thread allocation counter is sampled on a stack, since stages can nest.
    private static final long[] allocStack = new long[64], stageAlloc = new long[STAGE_NAMES.length];
    private static int stageDepth;

    /**
     * Returns the start time for endStage, or 0 when disabled; every call must be paired with one
     * endStage.
     */
    static long beginStage() { if (!LOG_ENABLED) return 0; if (stageDepth < allocStack.length) allocStack[stageDepth] = allocatedBytes(); stageDepth++; return System.nanoTime(); }

    static void endStage(int stage, long start) {
        if (!LOG_ENABLED) return;
        long ns = System.nanoTime() - start;
        stageNanos[stage] += ns;
        // Bytes allocated in a nested stage also count toward every enclosing stage, the same as
        // its time.
        if (--stageDepth < allocStack.length && stageDepth >= 0) stageAlloc[stage] += allocatedBytes() - allocStack[stageDepth];
        if (stageDepth < 0) stageDepth = 0; // Unbalanced end calls: reset the depth
    }

    /**
     * Adds time measured elsewhere; no allocation is recorded.
     */
    static void addStageNanos(int stage, long ns) { if (LOG_ENABLED) stageNanos[stage] += ns; }

    static void recordKill(Enemy enemy) {
        if (!LOG_ENABLED) return;
        killCount++;
        killList = killList == null ? enemy.type.name() : killList + "," + enemy.type.name();
        int k = enemy.type.ordinal();
        // Only kind ordinals below 64 can count as a first kill, and each kind is reported as
        // first only once per run.
        if (k < killSeen.length && !killSeen[k]) {
            killSeen[k] = true;
            firstKill = firstKill == null ? enemy.type.name() : firstKill + "," + enemy.type.name();
        }
    }

    private static long allocatedBytes() { return threadBean == null ? 0 : threadBean.getThreadAllocatedBytes(Thread.currentThread().threadId()); }

    /** Flushes the finished host frame and starts a new one. */
    static void endFrame(int frame) {
        if (!LOG_ENABLED) return;
        long now = System.nanoTime(), alloc = allocatedBytes();
        if (lastFrameNanos != 0) flushFrame(frame - 1, now - lastFrameNanos, alloc - lastAlloc);
        lastFrameNanos = now;
        lastAlloc = alloc;
    }

    private static void flushFrame(int frame, long wallNs, long allocBytes) {
        long gcCount = 0, gcTime = 0;
        for (GarbageCollectorMXBean bean : gcBeans) {
            // The collector beans report -1 when a value is undefined, so such values count as 0.
            gcCount += Math.max(0, bean.getCollectionCount());
            gcTime += Math.max(0, bean.getCollectionTime());
        }
        // The baselines also advance during warm-up frames, so each delta covers exactly one
        // frame.
        long dGc = gcCount - lastGcCount, dTime = gcTime - lastGcTime;
        lastGcCount = gcCount;
        lastGcTime = gcTime;
        // The first 60 frames are neither stored nor printed, but their counters are still reset
        // below.
        if (frame > 60) { // The GPU timer result of this frame lands in the same row later via pendingFrames.
            long[] row = {frame, wallNs, stageNanos[UPDATE], stageNanos[RENDER], stageNanos[SWAP], killCount, dGc, dTime, allocBytes, -1};
            frames.add(row);
            pendingFrames.put(frame, row);
            if (firstKill != null) killNotes.add(String.format(Locale.ROOT, "frame %d first kill of %s: wall %.2f ms, alloc %d KB",
                frame, firstKill, wallNs / 1e6, allocBytes >> 10));
            // Printed when the frame is slow, has a kill or had a GC; a slow frame gets no suffix,
            // otherwise "-kill" takes precedence over "-gc".
            if (wallNs / 1e6 > HITCH_MS || killCount > 0 || dGc > 0) {
                StringBuilder line = new StringBuilder(String.format(Locale.ROOT, "hitch%s frame %d: wall %.2f ms",
                    wallNs / 1e6 > HITCH_MS ? "" : killCount > 0 ? "-kill" : "-gc", frame, wallNs / 1e6));
                // Only stages above 0.2 ms or 64 KB are listed; 150000 bytes shows as "/146K".
                for (int stage = 0; stage< STAGE_NAMES.length; stage++)
                    if (stageNanos[stage] > 200_000 || stageAlloc[stage] > 64 * 1024)
                        line.append(String.format(Locale.ROOT, " %s %.2f", STAGE_NAMES[stage], stageNanos[stage] / 1e6))
                            .append(stageAlloc[stage] > 64 * 1024 ? "/" + (stageAlloc[stage] >> 10) + "K" : "");
                line.append(String.format(Locale.ROOT, " | gc +%d (%d ms) alloc %d KB kills %d", dGc, dTime, allocBytes >> 10, killCount));
                for (int i = 0; i < counterNames.length; i++)
                    if (hitStopCounts[i] > 0) line.append(' ').append(counterNames[i]).append(' ').append(hitStopCounts[i]);
                if (killList != null) line.append(" [").append(killList).append(']');
                if (firstKill != null) line.append(" FIRST ").append(firstKill); // First kill of an enemy type marked explicitly
                System.out.println(line);
            }
        }
        // Reset for every frame, including skipped ones, so the next row starts from zero.
        Arrays.fill(stageNanos, 0);
        Arrays.fill(stageAlloc, 0);
        Arrays.fill(hitStopCounts, 0);
        // A stage still open at the frame boundary loses its allocation sample when it ends.
        stageDepth = 0;
        killCount = 0;
        killList = firstKill = null;
    }

    static void printSummary() {
        // Prints nothing unless at least one frame past warm-up was stored.
        if (!LOG_ENABLED || frames.isEmpty()) return;
        int n = frames.size();
        boolean[] killFrame = new boolean[n];
        int kills = 0, killFrames = 0;
        for (int i = 0; i < n; i++) {
            kills += frames.get(i)[5];
            if (frames.get(i)[5] > 0) {
                killFrames++;
                // Marks the kill frame and the next two, e.g. a kill at row 10 marks rows 10–12,
                // clipped at the last row.
                for (int j = i; j < Math.min(n, i + 3); j++) killFrame[j] = true;
            }
        }
        long gcCountSum = 0, gcTimeSum = 0, allocSum = 0, allocKill = 0, allocOther = 0;
        int allocKillFrames = 0;
        for (int i = 0; i < n; i++) {
            long[] row = frames.get(i);
            gcCountSum += row[6];
            gcTimeSum += row[7];
            allocSum += row[8];
            // This allocation split counts only the kill frames themselves, not the three-frame
            // window that printGroup uses.
            if (row[5] > 0) {
                allocKill += row[8];
                allocKillFrames++;
            } else allocOther += row[8];
        }
        System.out.printf(Locale.ROOT, "hitchStats frames %d, kills %d in %d frames, GC %d collections %d ms, main-thread alloc %.1f MB (%.0f KB per kill frame, %.0f KB per other frame)%n",
            n, kills, killFrames, gcCountSum, gcTimeSum, allocSum / 1048576.0,
            allocKillFrames == 0 ? 0 : allocKill / 1024.0 / allocKillFrames, n == allocKillFrames ? 0 : allocOther / 1024.0 / (n - allocKillFrames));
        System.out.printf(Locale.ROOT, "hitchStats hit-stops %d, %d ms of near-freeze in total%n", hitStops, hitStopNanos);
        System.out.println("hitchStats hit-stops by caller: " + hitStopCallers);
        printGroup("around kills", frames, killFrame, true);
        printGroup("other frames", frames, killFrame, false);
        for (String note : killNotes) System.out.println("hitchStats " + note);
    }

    private static void printGroup(String label, List<long[]> frames, boolean[] killFrame, boolean wantKill) {
        // Sized for every frame; only the first n (or gpuN) entries are filled.
        long[] wall = new long[frames.size()], host = new long[frames.size()], gpu = new long[frames.size()];
        int n = 0, slow = 0, gpuN = 0;
        double sum = 0;
        for (int i = 0; i < frames.size(); i++) {
            if (killFrame[i] != wantKill) continue;
            long[] row = frames.get(i);
            wall[n] = row[1];
            host[n] = row[2] + row[3];
            // Only rows with a resolved GPU time count, so gpuN can be smaller than n.
            if (row[9] >= 0) gpu[gpuN++] = row[9];
            sum += row[1];
            if (row[1] / 1e6 > HITCH_MS) slow++;
            n++;
        }
        // A group with no frames prints nothing.
        if (n == 0) return;
        long[] sorted = Arrays.copyOf(wall, n), sortedHost = Arrays.copyOf(host, n);
        Arrays.sort(sorted);
        Arrays.sort(sortedHost);
        long[] sortedGpu = Arrays.copyOf(gpu, gpuN);
        Arrays.sort(sortedGpu);
        // p99 index is min(n - 1, n * 0.99): 50 frames give index 49 (the max), 1000 frames give
        // index 990.
        System.out.printf(Locale.ROOT, "hitchStats %s: %d frames  wall mean %.2f  p99 %.2f  max %.2f ms  (update+render p99 %.2f  max %.2f)  >%.0f ms: %d%n",
            label, n, sum / n / 1e6, sorted[Math.min(n - 1, (int)(n * 0.99))] / 1e6, sorted[n - 1] / 1e6,
            sortedHost[Math.min(n - 1, (int)(n * 0.99))] / 1e6, sortedHost[n - 1] / 1e6, HITCH_MS, slow);
        // For an even count the median is the upper of the two middle values.
        if (gpuN > 0) System.out.printf(Locale.ROOT, "hitchStats %s: gpu mean %.2f  median %.2f  p99 %.2f  max %.2f ms%n",
            label, java.util.Arrays.stream(sortedGpu).average().orElse(0) / 1e6, sortedGpu[gpuN / 2] / 1e6,
            sortedGpu[Math.min(gpuN - 1, (int)(gpuN * 0.99))] / 1e6, sortedGpu[gpuN - 1] / 1e6);
    }
}
