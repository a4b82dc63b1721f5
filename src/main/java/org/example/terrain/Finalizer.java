package org.example.terrain;

/**
 * The last step of every world build: turns the surface points into markers, puts the player
 * start on the ground, points the map views at the centre of play, lights the world with
 * {@link VoxelLighter} and marks it built.
 */
public final class Finalizer {

    /**
     * A surface point: its position, its distance from the centre in spawn radii, how level the
     * ground round it is (1 level, 0 a drop of a metre or more) and the free height above it.
     */
    public record Marker(float x, float y, float z, float distance, float flatness, float clearance) {
        public float getX() { return x; }
        public float getZ() { return z; }
    }

    public static void finish(World world) {
        boolean arena = world.arenaRadius > 0f;
        float cx = arena ? world.arenaX : world.centerX, cz = arena ? world.arenaZ : world.centerZ;
        if (world.spawnRadius <= 0f) {
            world.spawnRadius = arena ? world.arenaRadius : Math.min(world.scaleX, world.scaleZ) / 2f;
        }
        world.markers.clear();
        for (float[] p : world.points) {
            float d = (float) Math.hypot(p[0] - cx, p[2] - cz);
            world.markers.add(new Marker(p[0], p[1], p[2], d / world.spawnRadius, flatness(world, p), clearance(world, p)));
        }
        // A generator that set no start gets the first marker, or the centre.
        if (world.spawnX == 0f && world.spawnZ == 0f) {
            world.spawnX = world.markers.isEmpty() ? cx : world.markers.get(0).x();
            world.spawnZ = world.markers.isEmpty() ? cz : world.markers.get(0).z();
        }
        if (world.spawnY <= 0f) world.spawnY = world.heightAt(world.spawnX, world.spawnZ);
        // The map views look at the centre of play.
        world.eyeX = cx;
        world.eyeY = cz;
        world.eyeZ = world.heightAt(cx, cz);
        world.viewRange = world.spawnRadius;
        world.getStorage().compact();
        world.lighter = new VoxelLighter(world);
        world.built = true;
    }

    private Finalizer() {}

    /** 1 minus the largest height step to the ground 1.5 units away on four sides, in metres (0 to 1). */
    static float flatness(World world, float[] p) {
        float step = 0f;
        for (int i = 0; i < 4; i++) {
            float h = world.heightAt(p[0] + (i == 0 ? 1.5f : i == 1 ? -1.5f : 0f), p[1] + 2f, p[2] + (i == 2 ? 1.5f : i == 3 ? -1.5f : 0f));
            step = Math.max(step, h < -100f ? 1f : Math.abs(h - p[1]));
        }
        return 1f - Math.min(1f, step);
    }

    /** Free height above the point up to 8 units: the empty cells before the first solid one. */
    static float clearance(World world, float[] p) {
        int x = World.toCell(p[0]), z = World.toCell(p[2]), y0 = World.toCell(p[1] + 0.01f);
        int free = 0;
        while (free < 8f / World.CELL_SIZE && !world.isSolid(x, y0 + free, z)) free++;
        return free * World.CELL_SIZE;
    }

    // The world flow's start pick

    /**
     * The best start marker of a world for playerCount players at a level site: with 2 m of head
     * room, as flat as can be, near a third of the spawn radius out alone and farther out with
     * more players; null when the world is of another site or has no fitting marker.
     */
    public static Marker find(World world, int site, int playerCount) {
        if (site >= 0 && world.site != site) return null;
        float want = playerCount > 1 ? 0.6f : 0.3f;
        Marker best = null;
        float bestScore = -Float.MAX_VALUE;
        for (Marker m : world.markers) {
            if (m.clearance() < 2f) continue;
            float score = m.flatness() - Math.abs(m.distance() - want);
            if (score > bestScore) {
                bestScore = score;
                best = m;
            }
        }
        return best;
    }
}
