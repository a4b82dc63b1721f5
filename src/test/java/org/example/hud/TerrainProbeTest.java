/*
 * Fills the lowest four layers of a 16-cube world and casts rays through TerrainProbe. The probe
 * reports no hit until a terrain is set, and after that it writes the hit point into the out
 * vector.
 */
package org.example.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.example.terrain.World;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class TerrainProbeTest {
    @Test
    void probesAnswerFromTheTerrain() {
        World world = new World(1L, 16, 16, 16);
        for (int x = 0; x < 16; x++)
            for (int z = 0; z < 16; z++)
                for (int y = 0; y < 4; y++) world.setBlock(x, y, z, (byte) 1);
        // The floor's top is read from the world itself rather than hard-coded.
        float top = world.groundHeightAt(4f, 6f, 4f);
        TerrainProbe probe = new TerrainProbe(null);
        Vector3f point = new Vector3f(), normal = new Vector3f();
        assertFalse(probe.probe(4f, 6f, 4f, 0f, -1f, 0f, 10f, point, normal));
        probe.setTerrain(world);

        assertTrue(probe.probe(4f, 6f, 4f, 0f, -1f, 0f, 10f, point, normal));
        assertEquals(new Vector3f(4f, top, 4f), point);
        // The direction is not normalised, so its length scales the reach. With dirY -0.1 and a
        // length of 10, the ray only gets down to about y 5, short of the floor.
        assertFalse(probe.probe(4f, 6f, 4f, 0f, -0.1f, 0f, 10f, point, normal), "reach scales with -dirY");

        assertTrue(probe.probe(4f, 1f, 4f, 1f, 0f, 0f, 10f, point, normal));
        // A ray starting inside a solid cell reports its start point as the hit, whatever its
        // direction.
        assertEquals(new Vector3f(4f, 1f, 4f), point, "inside solid the start is the hit");

        // A slanted unit direction (0.6 down, 0.8 along z) still lands on the floor's top.
        assertTrue(probe.probe(4f, top + 2f, 4f, 0f, -0.6f, 0.8f, 10f, point, normal));
        assertEquals(top, point.y, 0.01f);
    }
}
