package org.example.terrain;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.stream.IntStream;

/**
 * Block IDs for the playfield, stored in 16*16*16 sections.
 *
 * A section is in one of three forms: a shared uniform array (one cached array per block id),
 * a palette section (2048 bytes of nibbles plus a 16-entry palette), or 4096 raw bytes.
 * Every section starts uniform; a write that the section can't hold widens it to raw bytes,
 * and {@link #compact()} packs raw sections back into the uniform or palette form where they fit.
 * Widening replaces the section with a compare-and-set.
 */
public final class BlockStorage {
    public static final int SECTION_SIZE = 16;
    public static final int SECTION_SHIFT = 4;
    public static final int SECTION_MASK = SECTION_SIZE - 1;
    public static final int BLOCKS_PER_SECTION = SECTION_SIZE * SECTION_SIZE * SECTION_SIZE;

    public static final int VOXELS_PER_SECTION = SECTION_SIZE * SECTION_SIZE * SECTION_SIZE;

    /**
     * Local index is (lx << 8) | (lz << 4) | ly, so one (x,z) column is 16 consecutive bytes
     * inside every section: bulk copies stream whole 16-wide slices instead of assembling one
     * block per iteration.
     */

    // Length of a palette section: 2048 bytes of nibbles followed by a 16-entry palette.
    public static final int PALETTE_SECTION_SIZE = 16 + BLOCKS_PER_SECTION / 2;

    // Length of a shared uniform section, which tells it apart from the other two forms.
    public static final int UNIFORM_MARKER = BLOCKS_PER_SECTION + 1;

    /**
     * The three forms are told apart only by array length: 4096 raw, 4097 uniform, 2064 palette
     * (2048 nibble bytes, with the palette starting at index 2048). These lengths must stay
     * distinct.
     */
    private static final int NIBBLE_DATA_SIZE = BLOCKS_PER_SECTION / 2;

    // -Dcragnarok.voxelPack=false keeps compact() from building palette sections.
    private static final boolean PACK_ENABLED = !"false".equals(
            System.getProperty("cragnarok.voxelPack"));

    // One shared array per uniform block id actually present. Read-only by contract: anything
    // that writes into a section gets a fresh array from expandSection first, so these are
    // never mutated in place.
    private static final byte[][] UNIFORM_CACHE = new byte[256][];

    // Element access on the section slot array, used when a section is widened.
    private static final VarHandle ARRAY_HANDLE = MethodHandles.arrayElementVarHandle(byte[][].class);

    // Little-endian long views for copying eight raw bytes per step in the bulk copies.
    private static final VarHandle LONG_VIEW_HANDLE = MethodHandles.byteArrayViewVarHandle(
            long[].class, ByteOrder.LITTLE_ENDIAN);

    // Grid dimensions
    public final int sizeX;
    public final int sizeY;
    public final int sizeZ;
    // Section counts together with the index shifts (x-major, z, then y inner: the
    // ascending y loop of a column is also an ascending section loop).
    public final int sectionsX;
    public final int sectionsY;
    public final int sectionsZ;
    private final byte[][] sections;
    private final int zShift;
    private final int xShift;

    // Everything starts as a shared uniform section of id 0.
    public BlockStorage(int sizeX, int sizeY, int sizeZ) {
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.sizeZ = sizeZ;
        // Ceiling division: sizeY 100 gives 7 y-sections, and the top one holds only 4 rows.
        this.sectionsX = (sizeX + SECTION_MASK) >> SECTION_SHIFT;
        this.sectionsY = (sizeY + SECTION_MASK) >> SECTION_SHIFT;
        this.sectionsZ = (sizeZ + SECTION_MASK) >> SECTION_SHIFT;
        // Bits needed for the largest section index, at least 1. sectionsY 7 needs 3 bits; with
        // sectionsZ 5, xShift is 6, so the slot array has sectionsX << 6 entries. Slots beyond the
        // real section counts are padding, filled by the constructor like the rest.
        this.zShift = 32 - Integer.numberOfLeadingZeros(Math.max(1, sectionsY - 1));
        this.xShift = zShift + 32 - Integer.numberOfLeadingZeros(Math.max(1, sectionsZ - 1));
        this.sections = new byte[sectionsX << xShift][];
        // Every slot shares one array. This holds up only because no path writes into a uniform
        // array: setBlock widens it first.
        Arrays.fill(this.sections, uniformSection(0));
    }

    static byte[] uniformSection(int id) {
        // & 0xFF maps negative bytes to 128..255, so a byte id passed by compact and the same int
        // id share one cache entry.
        byte[] section = UNIFORM_CACHE[id & 0xFF];
        if (section != null) {
            return section;
        }
        synchronized (UNIFORM_CACHE) {
            section = UNIFORM_CACHE[id & 0xFF];
            if (section == null) {
                byte[] fresh = new byte[UNIFORM_MARKER];
                Arrays.fill(fresh, (byte) id);
                UNIFORM_CACHE[id & 0xFF] = fresh;
                section = fresh;
            }
            return section;
        }
    }

    private int sectionIndex(int x, int y, int z) {
        // OR-ing the three fields works only while each section coordinate fits its bit width, so
        // coordinates must lie inside the grid.
        return ((x >> SECTION_SHIFT) << xShift)
                | ((z >> SECTION_SHIFT) << zShift)
                | (y >> SECTION_SHIFT);
    }

    private static int localIndex(int x, int y, int z) {
        // Putting y lowest keeps a column contiguous. (x=3, y=5, z=2) gives 768 + 32 + 5 = 805,
        // and y 0..15 of that column are bytes 800..815.
        return ((x & SECTION_MASK) << 8) | ((z & SECTION_MASK) << 4) | (y & SECTION_MASK);
    }

    // Reads one block id out of whichever representation the section is in.
    private static int readLocal(byte[] data, int local) {
        // In palette form, byte local>>1 holds two voxels, the even one in the low nibble, and the
        // nibble selects the palette byte at 2048 + nibble. Uniform and raw forms read data[local]
        // directly, since a uniform array is filled with its id. The result is the signed byte, so
        // ids above 127 come back negative and callers mask with 0xFF.
        return data.length == PALETTE_SECTION_SIZE
                ? data[NIBBLE_DATA_SIZE + ((data[local >> 1] >> ((local & 1) << 2)) & 0xF)]
                : data[local];
    }

    public int getBlock(int x, int y, int z) {
        byte[] data = sections[sectionIndex(x, y, z)];
        int local = localIndex(x, y, z);
        boolean packed = data.length == PALETTE_SECTION_SIZE;
        int slot = packed ? local >> 1 : local;
        byte b = data[slot];
        return packed ? data[NIBBLE_DATA_SIZE + ((b >> ((local & 1) << 2)) & 0xF)] : b;
    }

    public void setBlock(int x, int y, int z, byte id) {
        int sectionIndex = sectionIndex(x, y, z);
        int local = localIndex(x, y, z);
        byte[] data = sections[sectionIndex];
        if (data.length == BLOCKS_PER_SECTION) {
            data[local] = id;
            return;
        }
        // Writing the current id returns here, so no-op writes leave uniform and palette sections
        // untouched.
        if (readLocal(data, local) == id) {
            return;
        }
        if (data.length == PALETTE_SECTION_SIZE && trySetPalette(data, local, id)) {
            return;
        }
        expandSection(sectionIndex, data)[local] = id;
    }

    // Writes stay nibble-backed while they can reuse a palette entry or take an unused one
    // (including the one this write frees). Returning false widens only this section.
    private static boolean trySetPalette(byte[] data, int local, byte id) {
        int slot = -1;
        for (int i = 0; i < 16; i++) {
            if (data[NIBBLE_DATA_SIZE + i] == id) {
                slot = i;
                break;
            }
        }
        if (slot < 0) {
            int[] counts = new int[16];
            for (int i = 0; i < NIBBLE_DATA_SIZE; i++) {
                counts[data[i] & 15]++;
                counts[(data[i] >> 4) & 15]++;
            }
            // Discounts the voxel being overwritten, so a palette slot used only by that voxel
            // counts as free and the new id can take it over.
            counts[(data[local >> 1] >> ((local & 1) << 2)) & 15]--;
            for (int i = 0; i < 16; i++) {
                if (counts[i] == 0) {
                    slot = i;
                    break;
                }
            }
            if (slot < 0) {
                return false;
            }
            data[NIBBLE_DATA_SIZE + slot] = id;
        }
        int shift = (local & 1) << 2;
        data[local >> 1] = (byte) ((data[local >> 1] & ~(15 << shift)) | (slot << shift));
        return true;
    }

    private byte[] expandSection(int index, byte[] snapshot) {
        byte[] raw = new byte[BLOCKS_PER_SECTION];
        if (snapshot.length == PALETTE_SECTION_SIZE) {
            for (int local = 0; local < BLOCKS_PER_SECTION; local++) {
                raw[local] = (byte) readLocal(snapshot, local);
            }
        } else {
            System.arraycopy(snapshot, 0, raw, 0, BLOCKS_PER_SECTION);
        }
        // Succeeds only if the slot still holds the array setBlock read. Otherwise the raw copy is
        // dropped and the write goes into the array that replaced it.
        if (ARRAY_HANDLE.compareAndSet(sections, index, snapshot, raw)) {
            return raw;
        }
        // Another writer replaced the section first: write into its array instead.
        return (byte[]) ARRAY_HANDLE.getVolatile(sections, index);
    }

    // ============================================================
    // BULK ACCESSORS
    // ============================================================

    // Copies the whole (x,z) column, index = y + offset. bytes.length >= offset + sizeY.
    public void copyColumn(int x, int z, byte[] bytes, int offset) {
        int base = ((x >> SECTION_SHIFT) << xShift) | ((z >> SECTION_SHIFT) << zShift);
        int within = ((x & SECTION_MASK) << 8) | ((z & SECTION_MASK) << 4);
        for (int sy = 0; sy < sectionsY; sy++) {
            byte[] data = sections[base + sy];
            // The top y-section may be partial: with sizeY 100, section 6 holds 4 rows, so only
            // those are copied and bytes needs only offset + sizeY.
            int height = Math.min(SECTION_SIZE, sizeY - (sy << SECTION_SHIFT));
            int dst = offset + (sy << SECTION_SHIFT);
            if (data.length != PALETTE_SECTION_SIZE) {
                if (height == SECTION_SIZE) {
                    // Voxels are contiguous from within: one 16-byte strip is two longs.
                    LONG_VIEW_HANDLE.set(bytes, dst, (long) LONG_VIEW_HANDLE.get(data, within));
                    // Uniform arrays take this path too, since every byte from within onward
                    // equals their id.
                    LONG_VIEW_HANDLE.set(bytes, dst + 8, (long) LONG_VIEW_HANDLE.get(data, within + 8));
                } else {
                    System.arraycopy(data, within, bytes, dst, height);
                }
            } else if (height == SECTION_SIZE) {
                // A full column is 8 nibble bytes starting at within/2, low nibble first.
                int nibbleOffset = within >> 1;
                for (int i = 0; i < SECTION_SIZE; i += 2, nibbleOffset++) {
                    byte real = data[nibbleOffset];
                    bytes[dst + i] = data[NIBBLE_DATA_SIZE + (real & 15)];
                    bytes[dst + i + 1] = data[NIBBLE_DATA_SIZE + ((real >> 4) & 15)];
                }
            } else {
                for (int i = 0; i < height; i++) {
                    bytes[dst + i] = (byte) readLocal(data, within + i);
                }
            }
        }
    }

    // The columns (x, z) for z in [minZ, minZ + countZ) copied into bytes[p + y], with `stride`
    // between neighbouring z. Section-blocked so each section is read in one pass.
    public void copyRegion(int x, int minZ, int countZ, byte[] bytes, int p, int stride) {
        int xBase = (x >> SECTION_SHIFT) << xShift;
        int within = (x & SECTION_MASK) << 8;
        int maxZ = minZ + countZ;
        for (int sy = 0; sy < sectionsY; sy++) {
            int yStart = sy << SECTION_SHIFT;
            int height = Math.min(SECTION_SIZE, sizeY - yStart);
            // dst is reset for each y-section and advances by stride for each z, so column z lands
            // at p + (z - minZ) * stride + y. A countZ of 0 or less copies nothing.
            int dst = p + yStart;
            int z = minZ;
            while (z < maxZ) {
                int sectionZ = z >> SECTION_SHIFT;
                byte[] data = sections[xBase | (sectionZ << zShift) | sy];
                // Clamps to the end of the current z-section: z = 20 runs to 32 or maxZ, whichever
                // is smaller.
                int zEnd = Math.min(maxZ, (sectionZ << SECTION_SHIFT) + SECTION_SIZE);
                if (height == SECTION_SIZE) {
                    if (data.length != PALETTE_SECTION_SIZE) {
                        for (; z < zEnd; z++, dst += stride) {
                            int src = within | ((z & SECTION_MASK) << 4);
                            LONG_VIEW_HANDLE.set(bytes, dst, (long) LONG_VIEW_HANDLE.get(data, src));
                            LONG_VIEW_HANDLE.set(bytes, dst + 8, (long) LONG_VIEW_HANDLE.get(data, src + 8));
                        }
                    } else {
                        for (; z < zEnd; z++, dst += stride) {
                            int nibbleOffset = (within | ((z & SECTION_MASK) << 4)) >> 1;
                            for (int i = 0; i < SECTION_SIZE; i += 2, nibbleOffset++) {
                                byte real = data[nibbleOffset];
                                bytes[dst + i] = data[NIBBLE_DATA_SIZE + (real & 15)];
                                bytes[dst + i + 1] = data[NIBBLE_DATA_SIZE + ((real >> 4) & 15)];
                            }
                        }
                    }
                } else {
                    for (; z < zEnd; z++, dst += stride) {
                        int src = within | ((z & SECTION_MASK) << 4);
                        for (int i = 0; i < height; i++) {
                            bytes[dst + i] = (byte) readLocal(data, src + i);
                        }
                    }
                }
            }
        }
    }

    public boolean containsAny(int x, int z, int fromY, int toY, boolean[] idSet) {
        // The range is [fromY, toY), clamped to the grid. An empty range returns false.
        int minY = Math.max(fromY, 0);
        int maxY = Math.min(toY, sizeY);
        int base = ((x >> SECTION_SHIFT) << xShift) | ((z >> SECTION_SHIFT) << zShift);
        int within = ((x & SECTION_MASK) << 8) | ((z & SECTION_MASK) << 4);
        int y = minY;
        while (y < maxY) {
            byte[] data = sections[base + (y >> SECTION_SHIFT)];
            // Next section boundary: y = 20 gives 32.
            int sliceEnd = Math.min(maxY, (y | SECTION_MASK) + 1);
            if (data.length == UNIFORM_MARKER) {
                // A uniform section answers the whole slice with one lookup.
                if (idSet[data[0] & 0xFF]) {
                    return true;
                }
            } else if (data.length == BLOCKS_PER_SECTION) {
                for (int j = y; j < sliceEnd; j++) {
                    if (idSet[data[within | (j & SECTION_MASK)] & 0xFF]) {
                        return true;
                    }
                }
            } else {
                for (int j = y; j < sliceEnd; j++) {
                    if (idSet[readLocal(data, within | (j & SECTION_MASK)) & 0xFF]) {
                        return true;
                    }
                }
            }
            y = sliceEnd;
        }
        return false;
    }

    // Highest y <= maxY whose id is in idSet, or -1.
    public int findLastMatch(int x, int maxY, int z, boolean[] idSet) {
        int base = ((x >> SECTION_SHIFT) << xShift) | ((z >> SECTION_SHIFT) << zShift);
        int within = ((x & SECTION_MASK) << 8) | ((z & SECTION_MASK) << 4);
        // A maxY below 0 gives a negative sy, so the loop never runs and -1 comes back. A maxY of
        // 37 scans 37 down to 32 in section 2, then each full section below.
        int y = Math.min(maxY, sizeY - 1);
        for (int sy = y >> SECTION_SHIFT; sy >= 0; sy--) {
            byte[] data = sections[base + sy];
            int top = Math.min(y, (sy << SECTION_SHIFT) + SECTION_MASK) & SECTION_MASK;
            if (data.length == UNIFORM_MARKER) {
                if (idSet[data[0] & 0xFF]) {
                    // The whole slice matches, so its top row is the highest hit.
                    return (sy << SECTION_SHIFT) + top;
                }
                continue;
            }
            for (int j = top; j >= 0; j--) {
                if (idSet[readLocal(data, within | j) & 0xFF]) {
                    return (sy << SECTION_SHIFT) + j;
                }
            }
        }
        return -1;
    }

    // Repacks raw sections into the shared uniform form or a nibble palette where they fit,
    // one independent section per parallel iteration.
    public void compact() {
        // Each iteration reads and replaces only its own slot. Only raw sections are examined;
        // palette sections are left as they are.
        IntStream.range(0, sections.length).parallel().forEach(slot -> {
            byte[] data = sections[slot];
            if (data.length != BLOCKS_PER_SECTION) {
                return;
            }
            byte[] palette = new byte[16];
            int distinct = 0;
            boolean[] seen = new boolean[256];
            for (int i = 0; i < BLOCKS_PER_SECTION; i++) {
                int id = data[i] & 0xFF;
                if (!seen[id]) {
                    seen[id] = true;
                    if (distinct == 16) {
                        // Too many ids for a nibble: stays raw.
                        distinct = 17;
                        break;
                    }
                    palette[distinct++] = (byte) id;
                }
            }
            if (distinct == 1) {
                sections[slot] = uniformSection(palette[0]);
                return;
            }
            // With packing disabled, sections holding 2 to 16 ids stay raw.
            if (distinct <= 16 && PACK_ENABLED) {
                byte[] packed = new byte[PALETTE_SECTION_SIZE];
                // All 16 palette bytes are copied. Entries past distinct stay 0 and no nibble
                // refers to them.
                System.arraycopy(palette, 0, packed, NIBBLE_DATA_SIZE, palette.length);
                int[] lookup = new int[256];
                for (int i = 0; i < distinct; i++) {
                    lookup[palette[i] & 0xFF] = i;
                }
                // Even local indexes are the low nibble: two voxels per target byte.
                for (int local = 0; local < BLOCKS_PER_SECTION; local += 2) {
                    // The even local goes in the low nibble and the odd one in the high nibble,
                    // matching readLocal.
                    packed[local >> 1] = (byte) (lookup[data[local] & 0xFF]
                            | (lookup[data[local + 1] & 0xFF] << 4));
                }
                sections[slot] = packed;
            }
        });
    }

    // Heap footprint estimate: the slot references plus every non-uniform section's array.
    public long estimateSizeBytes() {
        // Counts 16 plus 4 bytes per slot, padding slots included, and 16 plus the length of each
        // non-uniform array. Shared uniform arrays are not counted.
        long total = 16L + 4L * sections.length;
        for (byte[] data : sections) {
            if (data.length != UNIFORM_MARKER) {
                total += 16 + data.length;
            }
        }
        return total;
    }

    // Number of uniform, palette and raw sections, in that order.
    public int[] countSectionTypes() {
        int[] counts = new int[3];
        // Only real sections are visited, so padding slots never count and the three totals sum to
        // sectionsX * sectionsY * sectionsZ.
        for (int sx = 0; sx < sectionsX; sx++) {
            for (int sz = 0; sz < sectionsZ; sz++) {
                for (int sy = 0; sy < sectionsY; sy++) {
                    byte[] data = sections[(sx << xShift) | (sz << zShift) | sy];
                    counts[data.length == UNIFORM_MARKER ? 0
                            : data.length == PALETTE_SECTION_SIZE ? 1 : 2]++;
                }
            }
        }
        return counts;
    }
}
