package org.example.terrain;

/**
 * The last step of every world build: turns the surface points into markers, puts the player
 * start on the ground, points the map views at the centre of play, lights the world with
 * {@link VoxelLighter} and marks it built.
 */
public final class Finalizer {

    /** A surface point: its position and its distance from the centre in spawn radii. */
    public record Marker(float x, float y, float z, float distance) {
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
            world.markers.add(new Marker(p[0], p[1], p[2], d / world.spawnRadius));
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
}
