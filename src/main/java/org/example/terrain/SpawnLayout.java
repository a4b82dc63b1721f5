package org.example.terrain;

/**
 * Layout constants for sites placed around the world centre, and the spawn point.
 */
public final class SpawnLayout {
    public static final float PLATEAU_RADIUS = 40, PLATEAU_DISTANCE = 108;
    /**
     * The squared components sum to about 1 (0.521 + 0.479), so multiplying by a distance gives
     * that many world units.
     */
    public static final float PLATEAU_DIR_X = -0.722f, PLATEAU_DIR_Z = 0.692f;      // unit direction
    public static final float CLEARING_RADIUS = 70, CLEARING_DISTANCE = 102, CLEARING_MARGIN = 15, CLEARING_DEPTH = 10;

    public static final float SECOND_SITE_RADIUS = 24, SECOND_SITE_DIR_X = -0.951f, SECOND_SITE_DIR_Z = -0.309f;      // unit direction
    public static final float SECOND_SITE_DISTANCE = 92,  SECOND_SITE_HEIGHT = 6.5f;
    public static final float SPAWN_DIR_X = -0.469f, SPAWN_DIR_Z = 0.883f;                      // unit direction
    public static final float SPAWN_DISTANCE = 100, OPEN_GROUND_DIR_X = -0.985f, OPEN_GROUND_DIR_Z = -0.174f;        // unit direction

    public static final float RUN_BOX_SIZE = 260, RUN_BOX_SCALE = 3.4f;

    private SpawnLayout() {}

    /** Spawn position {x, y, z} inside {@code world}, offset from the centre. */
    public static float[] spawnPoint(World world) {
        // The height is fixed at 41.5 whatever the terrain. For a 480 by 480 world, x = 240 - 46.9
        // = 193.1 and z = 240 + 88.3 = 328.3.
        return new float[] { world.sizeX / 2f + SPAWN_DIR_X * SPAWN_DISTANCE, 41.5f, world.sizeZ / 2f + SPAWN_DIR_Z * SPAWN_DISTANCE };
    }
}
