/*
 * Flood-fills connected solid cells around seeds polled from the world's frontier queue. It
 * returns the regions whose fill finished without hitting any stop condition. Positions are packed
 * into longs and tracked in LongSet, a hash set that also keeps insertion order. Across calls,
 * seen holds the cells of every region that hit a stop or was large and shallow, so later fills
 * that touch them stop at once. done holds this call's returned regions, and region and stack are
 * scratch state that each fill reuses.
 */
package org.example.terrain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class RegionFinder {

    public static final int MAX_REGION_SIZE = 14000;

    private static final int[][] NEIGHBOUR_OFFSETS =
            {{1,0,0},{-1,0,0},{0,0,1},{0,0,-1},{0,1,0},{0,-1,0}};

    private final World world;

    private final LongSet seen   = new LongSet();

    private final LongSet done   = new LongSet();

    private final LongSet region = new LongSet();

    private long[] stack = new long[1024];

    public RegionFinder(World world) {
        this.world = world;
    }

    // packs x, y and z into 21-bit fields of one long
    public static long packPos(int x, int y, int z) {
        // Coordinates must lie in 0..2^21-1 (x may use one more bit), or one field spills into
        // another. Example: packPos(1, 2, 3) = 2^42 + 2·2^21 + 3 = 4398050705411.
        return ((long) x << 42) | ((long) y << 21) | (long) z;
    }
    public static int unpackX(long packed) { return (int) (packed >>> 42); }
    public static int unpackY(long packed) { return (int) ((packed >>> 21) & 0x1FFFFFL); }
    public static int unpackZ(long packed) { return (int) (packed & 0x1FFFFFL); }

    /**
     * A cell counts as solid when TileTypes.hasColors is true for its id.
     */
    private static boolean isSolidId(int id) { return TileTypes.hasColors[id]; }

    public List<long[]> collectRegions(int maxRegions) {
        List<long[]> out = new ArrayList<>();
        done.clear();
        int totalFound = 0;
        // When minY is 0 or less, every fill stops as soon as it reaches minSize, so the only
        // regions returned are complete ones smaller than minSize.
        boolean noDepthFloor = world.minY <= 0;

        // maxRegions is compared with totalFound, which sums the cells of every fill, kept or not,
        // so it bounds work in cells.
        while (!world.frontier.isEmpty() && totalFound < maxRegions) {

            long seed = world.frontier.poll();

            int sx = unpackX(seed), sy = unpackY(seed), sz = unpackZ(seed);

            for (int[] d : NEIGHBOUR_OFFSETS) {

                int nx = sx + d[0], ny = sy + d[1], nz = sz + d[2];

                if (!world.inBounds(nx, ny, nz) || !isSolidId(world.blockIdAt(nx, ny, nz))) continue;
                long key = packPos(nx, ny, nz);
                // A neighbour already in seen or done belongs to an earlier fill, so no new fill
                // starts from it.
                if (seen.contains(key) || done.contains(key)) continue;

                region.clear();

                int sp = 0;
                stack[sp++] = key;
                region.add(key);

                boolean reachedGoal = false;

                int minYFound = Integer.MAX_VALUE;

                growRegion:
                while (sp > 0) {

                    long cur  = stack[--sp];
                    int  cx   = unpackX(cur), cy = unpackY(cur), cz = unpackZ(cur);

                    if (cy < minYFound) minYFound = cy;

                    if (world.goal != null && world.goal.holds(cx, cy, cz)) { reachedGoal = true; break; }
                    // Any stop marks the fill as reached: meeting the goal, reaching y 1 or lower,
                    // or growing past MAX_REGION_SIZE.
                    if (cy <= 1 || region.size() > MAX_REGION_SIZE) { reachedGoal = true; break; }

                    if (noDepthFloor && region.size() >= world.minSize) { reachedGoal = true; break; }

                    for (int[] e : NEIGHBOUR_OFFSETS) {

                        int mx = cx + e[0], my = cy + e[1], mz = cz + e[2];

                        if (!world.inBounds(mx, my, mz) || !isSolidId(world.blockIdAt(mx, my, mz))) continue;
                        long nKey = packPos(mx, my, mz);

                        // Touching a seen cell joins this fill to a region that already stopped,
                        // so this fill stops as well.
                        if (seen.contains(nKey)) { reachedGoal = true; break growRegion; }

                        // add returns false for cells already in the region, so each cell is
                        // pushed once per fill; the stack doubles when full and never shrinks.
                        if (region.add(nKey)) {
                            if (sp == stack.length) stack = Arrays.copyOf(stack, sp * 2);
                            stack[sp++] = nKey;
                        }
                    }
                }

                totalFound += region.size();

                // Example with minY 10 and minSize 50: a complete 80-cell fill whose lowest y is
                // 12 goes to seen. An 80-cell fill that reaches y 8, or a 30-cell fill at any
                // depth, is returned.
                boolean tooSmall = (minYFound >= world.minY && region.size() >= world.minSize);
                if (reachedGoal || tooSmall) {

                    seen.addAll(region);
                } else {

                    done.addAll(region);
                    out.add(region.toArray());
                }
            }
        }

        // seen carries over between calls until the frontier is drained or it holds more than a
        // million entries.
        if (world.frontier.isEmpty() || seen.size() > 1_000_000) seen.clear();
        return out;
    }

    // open-addressing hash set of longs that also keeps its entries in insertion order
    static final class LongSet {

        /**
         * These sentinels are negative, so keys must be nonnegative (as packPos gives for in-range
         * coordinates) to never match them.
         */
        private static final long EMPTY_SLOT   = -1L;

        private static final long REMOVED_SLOT = -2L;

        /**
         * The size stays a power of two so slotIndex and the probes can mask instead of taking a
         * remainder.
         */
        private long[] slots   = new long[1024];

        /**
         * Keeps keys in insertion order; addAll, toArray, clear and grow walk it.
         */
        private long[] entries = new long[256];

        private int count;

        private int tombstones;

        LongSet() { Arrays.fill(slots, EMPTY_SLOT); }

        int size() { return count; }

        private int slotIndex(long key) {
            // Multiplicative hash: keeps the upper 32 bits of the product and masks them to the
            // table size.
            return (int) (key * -7046029254386353131L >>> 32) & (slots.length - 1);
        }

        boolean contains(long key) {
            // Linear probing passes over REMOVED slots and stops at the first EMPTY one. It always
            // finds one, because keys plus tombstones never fill more than half the table.
            for (int i = slotIndex(key); ; i = (i + 1) & (slots.length - 1)) {
                long s = slots[i];
                if (s == key)        return true;
                if (s == EMPTY_SLOT) return false;
            }
        }

        boolean add(long key) {
            // Tombstones count toward the load because add never reuses them. Example: 1024 slots
            // with 300 keys and 212 tombstones grows on the next add, since (300 + 212 + 1)·2 =
            // 1026 > 1024.
            if ((count + tombstones + 1) * 2 > slots.length) grow();
            for (int i = slotIndex(key); ; i = (i + 1) & (slots.length - 1)) {
                long s = slots[i];
                if (s == key) return false;
                if (s == EMPTY_SLOT) {
                    slots[i] = key;
                    if (count == entries.length) entries = Arrays.copyOf(entries, count * 2);
                    entries[count++] = key;
                    return true;
                }
            }
        }

        void addAll(LongSet other) {
            for (int i = 0; i < other.count; i++) add(other.entries[i]);
        }

        long[] toArray() { return Arrays.copyOf(entries, count); }

        void clear() {
            if (count == 0) return;
            // With few entries, marking each entry's slot REMOVED costs less than refilling the
            // table. For example, 100 keys in 1024 slots leaves 100 tombstones, and the table is
            // wiped once tombstones exceed a quarter of it.
            if (count * 8 < slots.length) {
                for (int i = 0; i < count; i++) {
                    long key = entries[i];
                    // Probes to the key's own slot; every entry is present, so this loop ends.
                    int idx = slotIndex(key);
                    while (slots[idx] != key) idx = (idx + 1) & (slots.length - 1);

                    slots[idx] = REMOVED_SLOT;
                }

                tombstones += count;

                if (tombstones * 4 > slots.length) { Arrays.fill(slots, EMPTY_SLOT); tombstones = 0; }
            } else {
                Arrays.fill(slots, EMPTY_SLOT);
                tombstones = 0;
            }
            count = 0;
        }

        private void grow() {
            long[] old = slots;
            // Doubles only when the keys alone would pass half the old size; otherwise it rehashes
            // at the same size just to drop tombstones. With 1024 slots, 300 keys gives 602 > 512
            // and a 2048-slot table, while 100 keys gives 202 and stays at 1024.
            slots = new long[count * 2 + 2 > old.length / 2 ? old.length * 2 : old.length];
            Arrays.fill(slots, EMPTY_SLOT);
            tombstones = 0;
            for (int i = 0; i < count; i++) {
                long key = entries[i];
                // The fresh table holds only EMPTY slots and keys are nonnegative, so a negative
                // slot is free.
                int idx = slotIndex(key);
                while (slots[idx] >= 0) idx = (idx + 1) & (slots.length - 1);
                slots[idx] = key;
            }
        }
    }
}
