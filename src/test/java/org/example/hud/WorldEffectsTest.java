/*
 * Drives the particle pool, the hot-block tracker and the static-support simulation through a Game
 * whose world is installed by gameOn, checking lifetimes, pool capacity, merging of reheats and a
 * collapse followed by a landing. Each test builds its own World, so nothing carries between them.
 * The first two tests advance time only through tickWorldSystems. The third creates its own
 * StaticSim, attaches it to the world and steps it with simulate.
 */
package org.example.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.example.terrain.World;
import org.junit.jupiter.api.Test;

/** The world systems the game ticks each frame: its particles, falling pieces of the world and the blocks that cool after a fire. */
class WorldEffectsTest {

    private static Game gameOn(World world) {
        // Fixed options with seed 1, so no test depends on the player's saved settings or on
        // chance.
        Game game = new Game(new Game.GameOptions(1L, false, 0, null, false, null, null, null));
        // A world as the game loads it carries its level (gravity and rules); a bare one gets the first.
        world.settings = world.shape = world.environment = world.physics = world.rules =
                org.example.terrain.LevelRegistry.findVariant(org.example.terrain.WorldPreset.values()[0], 0);
        game.world = world;
        return game;
    }

    @Test
    void particlesFadeOutThroughTheGameTickAndAFullPoolReusesItsSlots() {
        Game game = gameOn(new World(3L, 32, 32, 32));
        // The burst has 40 pieces. The asserts below show they all live through 0.4 s and are all
        // gone by 0.4 + 0.7 = 1.1 s.
        game.particles.spawnBurst(8f, 8f, 8f, 40, 3f, 1f, 0.2f, 0xFF8030, 1f, 0f);
        assertEquals(40, game.particles.getCount());
        game.tickWorldSystems(0.4f);
        assertEquals(40, game.particles.getCount(), "a burst lives at least half its life");
        game.tickWorldSystems(0.7f);
        assertEquals(0, game.particles.getCount(), "each piece is gone once its life has run out");

        // 9100 spawns leave a count of 9000, so the pool has 9000 slots and the last 100 spawns
        // land in slots that were still live.
        for (int i = 0; i < 9100; i++) game.particles.spawn(8f, 8f, 8f, 0f, 0f, 0f, 1f, 0.1f, 0xFFFFFF, 0f, 0f, 0f);
        assertEquals(9000, game.particles.getCount(), "a full pool overwrites live slots instead of growing");
        game.clearWorldSystems();
        assertEquals(0, game.particles.getCount());
    }

    @Test
    void hotBlocksCoolOffAndForgetBlocksThatChanged() {
        World world = new World(3L, 32, 32, 32);
        Game game = gameOn(world);
        // Scans up from id 1 for the first id the tracker accepts, so the test holds whichever
        // block id is burnable.
        int burnable = 1;
        while (!HotBlockTracker.isBurnable(burnable)) burnable++;
        world.setBlock(4, 4, 4, (byte) burnable);
        world.setBlock(10, 4, 10, (byte) burnable);

        // The two heats on (4,4,4) merge into one entry, and (20,4,20) was never set, so it is air
        // and is not added: the count is 2, not 4.
        game.hotBlocks.addHotBlock(4, 4, 4, 1f);
        game.hotBlocks.addHotBlock(4, 4, 4, 0.5f);
        game.hotBlocks.addHotBlock(10, 4, 10, 0.2f);
        game.hotBlocks.addHotBlock(20, 4, 20, 1f);
        assertEquals(2, game.hotBlocks.getCount(), "reheating keeps one entry and air never heats");

        // Clearing (10,4,10) means the next tick finds a different block there and removes that
        // entry.
        world.setBlock(10, 4, 10, (byte) 0);
        game.tickWorldSystems(1f);
        assertEquals(1, game.hotBlocks.getCount(), "a block that changed is dropped");

        // The remaining entry has already had 1 s of ticking. Ticking life - 1.5 more brings it to
        // life - 0.5, still alive; one more second brings it to life + 0.5, past its end.
        float life = HotBlockTracker.computeHeat(4, 4, 4, 1f);
        assertTrue(life > HotBlockTracker.HEAT_BASE && life <= HotBlockTracker.MAX_HEAT + 1f);
        game.tickWorldSystems(life - 1.5f);
        assertEquals(1, game.hotBlocks.getCount());
        game.tickWorldSystems(1f);
        assertEquals(0, game.hotBlocks.getCount(), "a block cools off at the end of its heat");
    }

    @Test
    void aPieceThatLostItsSupportFallsAndSettlesOnTheGround() {
        World world = new World(3L, 32, 32, 32);
        Game game = gameOn(world);
        byte stone = 1;
        while (!StaticSim.isStaticBlock(stone)) stone++;
        // A stone floor in layers 0..3 across all 32 by 32 columns.
        for (int x = 0; x < 32; x++) for (int z = 0; z < 32; z++) for (int y = 0; y < 4; y++) world.setBlock(x, y, z, stone);
        // A pillar at (10, 4..9, 10) with a beam along x 10..13 at height 10 on top of it.
        for (int y = 4; y < 10; y++) world.setBlock(10, y, 10, stone);
        for (int x = 10; x < 14; x++) world.setBlock(x, 10, 10, stone);
        world.built = true;
        StaticSim statics = new StaticSim(game);
        statics.attachHost(world);

        // Removing cell 6 leaves a stub at heights 4..5. StaticSim is told of the change through
        // onBlockUpdate, with the old id and the new id 0.
        world.setBlock(10, 6, 10, (byte) 0);
        statics.onBlockUpdate(10, 6, 10, stone, 0);
        statics.simulate(1 / 60f);
        assertEquals(1, statics.collapses(), "the pillar's top and the beam on it break off as one piece");
        assertEquals(1, game.fallingStructures.size());
        // The piece's blocks are taken out of the world while it falls, so the beam's far end
        // reads as air.
        assertEquals(0, world.getBlock(13, 10, 10));
        // At most 120 steps of 1/60 s, two seconds in all, stopping as soon as the piece has
        // landed.
        for (int i = 0; i < 120 && !game.fallingStructures.isEmpty(); i++) statics.simulate(1 / 60f);

        assertTrue(game.fallingStructures.isEmpty(), "the piece has landed");
        // The piece dropped one cell to close the gap at 6: the pillar part now spans 6..8 and the
        // beam end moved from (13,10,10) to (13,9,10).
        assertEquals(stone, world.getBlock(10, 6, 10), "it rests on what is left of the pillar");
        assertEquals(stone, world.getBlock(13, 9, 10));
        assertEquals(0, world.getBlock(13, 10, 10));
        assertEquals(stone, world.getBlock(10, 5, 10), "the standing stub stays");
        // One more step with nothing left unsupported must not start a second collapse.
        statics.simulate(1 / 60f);
        assertEquals(1, statics.collapses(), "a piece that landed stays put");
    }
}
