package org.example.hud;

import org.example.terrain.World;

/**
 * Seeded hashes for effects that must look the same every time (a tuft always sprays the same
 * bits), colour tweaks for dust, and the axis sweep that debris moves through the voxel world by.
 */
final class ChunkUtil {

    private ChunkUtil() {}

    /** A line that wind blows along: its segment ends and the air's velocity. */
    static final class Sampler {
        final float ax, ay, az, bx, by, bz;
        final float vx, vy, vz;

        Sampler(float ax, float ay, float az, float bx, float by, float bz, float vx, float vy, float vz) {
            this.ax = ax; this.ay = ay; this.az = az;
            this.bx = bx; this.by = by; this.bz = bz;
            this.vx = vx; this.vy = vy; this.vz = vz;
        }

        /** Distance from (x, y, z) to the segment; the nearest point is written to out. */
        float distanceTo(float x, float y, float z, float[] out) {
            float dx = bx - ax, dy = by - ay, dz = bz - az;
            float len2 = dx * dx + dy * dy + dz * dz;
            float t = len2 > 0f ? Math.clamp(((x - ax) * dx + (y - ay) * dy + (z - az) * dz) / len2, 0f, 1f) : 0f;
            out[0] = ax + dx * t;
            out[1] = ay + dy * t;
            out[2] = az + dz * t;
            float ex = x - out[0], ey = y - out[1], ez = z - out[2];
            return (float) Math.sqrt(ex * ex + ey * ey + ez * ez);
        }
    }

    /** Scrambles all 64 bits of v (the splitmix64 finaliser). */
    static long mix(long v) {
        v = (v ^ (v >>> 30)) * 0xBF58476D1CE4E5B9L;
        v = (v ^ (v >>> 27)) * 0x94D049BB133111EBL;
        return v ^ (v >>> 31);
    }

    static long hash(long v) {
        return mix(v);
    }

    static long hash(int x, int y, int z) {
        return mix(x * 73856093L ^ y * 19349663L ^ z * 83492791L);
    }

    /** Value i of the stream of seed, in [0, 1). */
    static float hash(int seed, int i) {
        return unitFloat(seed, i);
    }

    /** Value i of the stream of seed, in [0, 1): the same seed and index always give the same value. */
    static float unitFloat(long seed, int i) {
        return (mix(seed + i * 0x9E3779B97F4A7C15L) >>> 40) / (float) (1 << 24);
    }

    static float noise(long seed, int i) {
        return unitFloat(seed, i);
    }

    static float unit(long seed, int i) {
        return unitFloat(seed, i);
    }

    static float unitAt(long seed, int i) {
        return unitFloat(seed, i);
    }

    static float hashUnit(long seed, int i) {
        return unitFloat(seed, i);
    }

    static float hashFloat(long seed, int i) {
        return unitFloat(seed, i);
    }

    /** Near and far fade of see-through effects in front of the camera, as the HUD settings pick them. */
    static float fadeNear, fadeFar;
    /** The effect resolution the quality preset picks (QualityPresets.RESOLUTIONS). */
    static int resolution = 100;

    /** A map colour as a particle colour (opaque). */
    static int toArgb(int rgb) {
        return 0xFF000000 | rgb & 0xFFFFFF;
    }

    static int mapColorValue(int rgb) {
        return rgb & 0xFFFFFF;
    }

    /** Each channel a quarter brighter, capped at 255. */
    static int brighten(int rgb) {
        return Math.min(255, (rgb >> 16 & 0xFF) * 5 / 4) << 16 | Math.min(255, (rgb >> 8 & 0xFF) * 5 / 4) << 8
                | Math.min(255, (rgb & 0xFF) * 5 / 4);
    }

    /** Each channel a third of the way to white. */
    static int lighten(int rgb) {
        int r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, b = rgb & 0xFF;
        return (r + (255 - r) / 3) << 16 | (g + (255 - g) / 3) << 8 | (b + (255 - b) / 3);
    }

    /** A material colour darkened and greyed a little, as dust kicked off it looks. */
    static int dustColor(int rgb) {
        int r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, b = rgb & 0xFF;
        int grey = (r + g + b) / 3;
        r = (r + grey) / 2 * 85 / 100;
        g = (g + grey) / 2 * 85 / 100;
        b = (b + grey) / 2 * 85 / 100;
        return r << 16 | g << 8 | b;
    }

    /**
     * How far a box centred at (x, y, z) with half sizes (rx, ry, rz) can move along axis (0 x,
     * 1 y, 2 z) by delta before a solid cell stops it: delta itself when nothing is in the way.
     */
    static float sweep(World w, int axis, float x, float y, float z, float rx, float ry, float rz, float delta) {
        if (delta == 0f) return 0f;
        float[] c = {x, y, z}, r = {rx, ry, rz};
        float lead = c[axis] + Math.signum(delta) * r[axis];
        int from = World.toCell(lead - (delta > 0 ? 1e-4f : -1e-4f)), to = World.toCell(lead + delta);
        int step = delta > 0 ? 1 : -1;
        int a1 = (axis + 1) % 3, a2 = (axis + 2) % 3;
        int lo1 = World.toCell(c[a1] - r[a1] + 1e-4f), hi1 = World.toCell(c[a1] + r[a1] - 1e-4f);
        int lo2 = World.toCell(c[a2] - r[a2] + 1e-4f), hi2 = World.toCell(c[a2] + r[a2] - 1e-4f);
        int[] cell = new int[3];
        for (int i = from + step; step > 0 ? i <= to : i >= to; i += step) {
            cell[axis] = i;
            for (int u = lo1; u <= hi1; u++) {
                for (int v = lo2; v <= hi2; v++) {
                    cell[a1] = u;
                    cell[a2] = v;
                    if (w.isSolid(cell[0], cell[1], cell[2])) {
                        // Stop flush against the face of the blocking cell.
                        float face = delta > 0 ? World.toWorld(i) : World.toWorld(i + 1);
                        float moved = face - lead;
                        return delta > 0 ? Math.max(0f, moved) : Math.min(0f, moved);
                    }
                }
            }
        }
        return delta;
    }

    // Which voxels of a landed shell are written back into the world
    /** Whether voxel i of a shell has a face not covered by another voxel of the shell (it lies on its surface). */
    static boolean isExposedAt(VoxelShell shell, int i) {
        int x = shell.xs[i], y = shell.ys[i], z = shell.zs[i];
        return !shell.keys.contains(org.example.terrain.RegionFinder.packPos(x + 1, y, z))
                || !shell.keys.contains(org.example.terrain.RegionFinder.packPos(x - 1, y, z))
                || !shell.keys.contains(org.example.terrain.RegionFinder.packPos(x, y + 1, z))
                || !shell.keys.contains(org.example.terrain.RegionFinder.packPos(x, y - 1, z))
                || !shell.keys.contains(org.example.terrain.RegionFinder.packPos(x, y, z + 1))
                || !shell.keys.contains(org.example.terrain.RegionFinder.packPos(x, y, z - 1));
    }
}
