/*
 * Checks block storage, bounds handling and ray casting in small worlds whose sizes are given in
 * voxels.
 */
package org.example.terrain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class WorldTest {
    @Test
    void blocksRoundTripThroughStorageAndDropOutsideTheWorld() {
        World world = new World(1L, 40, 33, 20);
        // The far corner, one below each size, is the last valid cell.
        world.setBlock(39, 32, 19, (byte) 77);
        world.setBlock(17, 5, 3, (byte) 4);
        world.setBlock(17, 6, 3, (byte) 9);
        // x 40 equals the width, so this write is dropped.
        world.setBlock(40, 0, 0, (byte) 5);
        assertEquals(77, world.getBlock(39, 32, 19));
        assertEquals(9, world.getBlock(17, 6, 3));
        // World coordinates are half the voxel index: 8.9, 2.7 and 1.6 doubled floor to 17, 5 and
        // 3.
        assertEquals(4, world.blockAt(8.9f, 2.7f, 1.6f));
        assertEquals(0, world.getBlock(40, 0, 0));
        assertEquals(0, world.getBlock(-1, 0, 0));
        // Only the three in-bounds writes are counted.
        assertEquals(3, world.voxelCount());
    }

    @Test
    void rayStopsAtTheFirstSolidCellAndPassesWater() {
        World world = new World(1L, 32, 32, 32);
        world.setBlock(10, 4, 4, (byte) 8);
        world.setBlock(12, 4, 4, (byte) 2);
        // The ray starts at voxel 2.5 on x, passes the cell holding 8 at x 10 and stops at x 12,
        // whose face lies 6 units out, giving 6 - 1.25 = 4.75 even though the direction has length
        // 3.
        World.RayHit hit = world.raycast(1.25, 2.25, 2.25, 3, 0, 0, 20);
        assertNotNull(hit);
        assertEquals(12, hit.x());
        assertEquals(-1, hit.nx());
        assertEquals(4.75f, hit.distance(), 1e-4f);
        // A 4.5-unit limit ends before the hit at 4.75.
        assertNull(world.raycast(1.25, 2.25, 2.25, 1, 0, 0, 4.5));
        // Toward negative x the ray meets nothing solid.
        assertNull(world.raycast(1.25, 2.25, 2.25, -1, 0, 0, 20));
    }
}
