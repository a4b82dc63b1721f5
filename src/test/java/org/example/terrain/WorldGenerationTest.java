/*
 * Generates a full COLOSSEUM world from a fixed seed and pins its voxel and prop counts, so any
 * change to generation for this seed fails the test.
 */
package org.example.terrain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class WorldGenerationTest {
    @Test
    void worldFromFixedSeedHasItsVoxelsAndPropsOnSolidGround() {
        World world = new World(12345L, WorldPreset.COLOSSEUM, 0);
        assertEquals(960, world.sizeX);
        assertEquals(VOXELS, world.voxelCount());
        assertEquals(PROPS, world.props.size());
        int[] placement = ScenePlacer.countPlacements(world);
        assertTrue(placement[0] > 0);
        assertEquals(0, placement[1], "floating props");
        assertEquals(0, placement[2], "buried props");
        assertTrue(world.built);
        assertNotNull(world.lighter);
        // A quarter unit, half a voxel, below the spawn point must be solid, so the player starts
        // on ground.
        assertTrue(world.isSolid(world.spawnX, world.spawnY - 0.25f, world.spawnZ));
        // Each point has one marker.
        assertEquals(world.points.size(), world.markers.size());
    }

    /**
     * Exact totals for seed 12345; they change with any change to terrain or prop generation.
     */
    private static final int VOXELS = 33_506_382;
    private static final int PROPS = 1629;
}
