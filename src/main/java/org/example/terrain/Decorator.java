package org.example.terrain;

/** Readies the spawn area of a freshly generated world. */
final class Decorator {

    /**
     * Takes the spawn point {x, y, z} as the player start when the generator set none, and
     * clears prop colliders from the four cells over the ground there. With no start at all it
     * leaves the height to {@link Finalizer}, which picks the start later.
     */
    static void decorate(World world, float[] spawnPoint) {
        if (spawnPoint != null && world.spawnX == 0f && world.spawnZ == 0f) {
            world.spawnX = spawnPoint[0];
            world.spawnZ = spawnPoint[2];
        }
        int x = World.toCell(world.spawnX), z = World.toCell(world.spawnZ);
        int ground = world.surfaceY(x, z);
        if (ground < 0 || world.spawnX == 0f && world.spawnZ == 0f) return;
        world.spawnY = World.toWorld(ground + 1);
        for (int y = ground + 1; y <= ground + 4; y++) {
            if (world.getBlock(x, y, z) == 27) world.setBlock(x, y, z, (byte) 0);
        }
    }

    private Decorator() {}
}
