package org.example.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.example.audio.Effects;
import org.example.terrain.World;
import org.junit.jupiter.api.Test;

import static org.lwjgl.glfw.GLFW.GLFW_KEY_SPACE;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_W;

/** The player walks, jumps and meets a wall through its own tick, on a small voxel world. */
class PlayerMoveTest {
    static final float DT = 1f / 60f;

    /** 64 x 32 x 64 cells of 0.5: four cells of ground, so the floor's top is at y = 2. */
    static World flatWorld() {
        World world = new World(1L, 64, 32, 64);
        for (int x = 0; x < 64; x++)
            for (int z = 0; z < 64; z++)
                for (int y = 0; y < 4; y++) world.setBlock(x, y, z, (byte) 1);
        return world;
    }

    static void run(PlayerController player, InputHandler in, World world, int ticks) {
        for (int i = 0; i < ticks; i++) {
            player.tick(DT, in, world, Effects.disabled());
            in.endFrame();
        }
    }

    @Test
    void walksForwardOnTheGroundAndJumps() {
        World world = flatWorld();
        InputHandler in = new InputHandler();
        PlayerController player = new PlayerController();
        player.resetTo(8f, 2f, 12f);
        run(player, in, world, 10);
        assertTrue(player.onGround);
        assertEquals(2f, player.position.y, 0.01f);

        // Yaw 0 looks down -z: holding W for half a second runs that way and keeps the feet on the floor.
        in.setKey(GLFW_KEY_W, true);
        run(player, in, world, 30);
        in.setKey(GLFW_KEY_W, false);
        assertTrue(player.position.z < 8f, "walked " + (12f - player.position.z));
        assertEquals(8f, player.position.x, 0.01f);
        assertEquals(2f, player.position.y, 0.01f);
        // Let go: the ground's friction stops the run.
        run(player, in, world, 40);
        assertEquals(0f, player.getHorizontalSpeed(), 0.05f);

        // Held jump: the full jump rises about 1.6 (10.2 up against gravity 32).
        in.setKey(GLFW_KEY_SPACE, true);
        float top = player.position.y;
        for (int i = 0; i < 30; i++) {
            run(player, in, world, 1);
            top = Math.max(top, player.position.y);
        }
        in.setKey(GLFW_KEY_SPACE, false);
        assertTrue(top > 3.3f, "jump peak " + top);
        run(player, in, world, 120);
        assertTrue(player.onGround);
        assertEquals(2f, player.position.y, 0.01f);
    }

    @Test
    void aWallStopsTheWalk() {
        World world = flatWorld();
        // A wall three cells high across the world at z = 3 (cells 6, world 3 to 3.5).
        for (int x = 0; x < 64; x++)
            for (int y = 4; y < 12; y++) world.setBlock(x, y, 6, (byte) 1);
        InputHandler in = new InputHandler();
        PlayerController player = new PlayerController();
        player.resetTo(8f, 2f, 8f);
        in.setKey(GLFW_KEY_W, true);
        run(player, in, world, 180);
        assertTrue(player.position.z >= 3.5f + 0.3f - 0.01f, "went through the wall to z " + player.position.z);
        assertFalse(world.isSolid(player.position.x, player.position.y + 0.5f, player.position.z));
    }
}
