/*
 * Builds a flat test ground, spawns props on it, above it and in it, and checks that ScenePlacer
 * counts them and moves the misplaced ones onto the surface.
 */
package org.example.terrain;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ScenePlacerTest {
    @Test
    void propsAreCountedFloatingBuriedOrSeatedAndRelocatedOntoTheGround() {
        World world = new World(3L, 64, 48, 64);
        for (int x = 0; x < 64; x++) {
            for (int z = 0; z < 64; z++) {
                // Fills voxel layers 0 to 9, so the ground top is voxel 10, which at two voxels
                // per world unit is y 5.
                for (int y = 0; y < 10; y++) world.setBlock(x, y, z, (byte) 2);
            }
        }
        world.spawnObject(ObjectType.ROCK, 4.25f, 5f, 4.25f, 0f, 1f, 0xFFFFFF);   // seated on y 5
        world.spawnObject(ObjectType.ROCK, 8.25f, 9f, 8.25f, 0f, 1f, 0xFFFFFF);   // floating 4 above
        world.spawnObject(ObjectType.ROCK, 12.25f, 3f, 12.25f, 0f, 1f, 0xFFFFFF); // buried 2 deep
        world.spawnObject(ObjectType.TABLE, 16.25f, 9f, 16.25f, 0f, 1f, 0xFFFFFF); // furniture: never checked
        // The first entry is 3 both before and after, matching the three rocks, while the table is
        // left out.
        assertArrayEquals(new int[] {3, 1, 1}, ScenePlacer.countPlacements(world));
        // Two rocks moved, the floating one and the buried one.
        assertArrayEquals(new int[] {2, 0}, ScenePlacer.relocateObjects(world));
        assertArrayEquals(new int[] {3, 0, 0}, ScenePlacer.countPlacements(world));
        for (Prop prop : world.props) {
            if (prop.type == ObjectType.ROCK) assertEquals(5f, prop.y);
        }
    }
}
