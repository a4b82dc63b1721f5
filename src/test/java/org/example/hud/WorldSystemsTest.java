/*
 * Runs fire spread, a blast and the collapse after it, minecarts on a track, longship mooring and
 * portal transport through a Game built by gameOnFloor. gameOnFloor fills the world's level
 * fields, lays four layers of stone, sets the game to PLAYING and attaches worldSim to the world.
 * Most tests advance time with tickWorldSystems in 0.05 s steps. The longship and portal tests
 * first create a GameSession on the game. Ticker.testName is static state, so the village test
 * clears it in a finally block to keep it out of later tests.
 */
package org.example.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.example.terrain.ObjectType;
import org.example.terrain.Prop;
import org.example.terrain.World;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/** Fire, blasts and carts in a running world, through the game's own world tick on a stone floor. */
class WorldSystemsTest {
    /**
     * Raw block ids. The fire test needs 6 to burn and 1 not to.
     */
    private static final byte STONE = 1, TIMBER = 6;

    private static Game gameOnFloor(World world) {
        Game game = new Game(new Game.GameOptions(1L, false, 0, null, false, null, null, null));
        world.settings = world.shape = world.environment = world.physics = world.rules =
                org.example.terrain.LevelRegistry.findVariant(org.example.terrain.WorldPreset.values()[0], 0);
        // Stone in layers 0..3 under every column, so everything built at height 4 stands on it.
        for (int x = 0; x < world.sizeX; x++) for (int z = 0; z < world.sizeZ; z++) for (int y = 0; y < 4; y++) world.setBlock(x, y, z, STONE);
        world.built = true;
        // The world and the level point at the same World object.
        game.world = game.level = world;
        game.state = Game.GameState.PLAYING;
        game.worldSim.attachHost(world);
        return game;
    }

    @Test
    void fireSpreadsOverTimberAndStopsAtStone() {
        World world = new World(2L, 64, 16, 64);
        Game game = gameOnFloor(world);
        // A timber floor of 8 by 8 walled in by stone, and a timber patch past the wall, further than fire leaps.
        for (int x = 10; x < 18; x++) for (int z = 10; z < 18; z++) world.setBlock(x, 4, z, TIMBER);
        // Stone rings, three cells high (4..6), at x 9 and 18 and at z 9 and 18, around the timber
        // that fills 10..17.
        for (int x = 9; x <= 18; x++) for (int y = 4; y < 7; y++) { world.setBlock(x, y, 9, STONE); world.setBlock(x, y, 18, STONE); world.setBlock(9, y, x, STONE); world.setBlock(18, y, x, STONE); }
        // This patch lies far outside the ring, so reaching it would take a leap the fire must not
        // make.
        for (int x = 40; x < 44; x++) for (int z = 40; z < 44; z++) world.setBlock(x, 4, z, TIMBER);

        // The fire starts at the corner timber (10,4,10).
        assertTrue(game.worldSim.cells.tryStartGrowth(10, 4, 10));
        int burning = 0;
        // 2400 steps of 0.05 s make 120 s. The sample taken at i == 200 comes after 201 steps,
        // just over 10 s.
        for (int i = 0; i < 2400; i++) {
            game.tickWorldSystems(0.05f);
            if (i == 200) burning = game.worldSim.cells.getActiveCount();
        }
        assertTrue(burning > 3, burning + " blocks alight after 10 s: the fire spread");
        int timberLeft = 0, stone = 0;
        // Over x and z 9..18, height 4 counts the timber left inside the ring, and height 5 counts
        // ring stone: 10 * 4 - 4 corners = 36.
        for (int x = 9; x <= 18; x++) for (int z = 9; z <= 18; z++) {
            if (world.getBlock(x, 4, z) == TIMBER) timberLeft++;
            if (world.getBlock(x, 5, z) == STONE) stone++;
        }
        // At least 48 of the 64 timbers must have burned.
        assertTrue(timberLeft < 16, timberLeft + " timbers left of 64");
        assertEquals(36, stone, "stone does not burn");
        assertEquals(0, game.worldSim.cells.getActiveCount(), "the fire burns out");
        for (int x = 40; x < 44; x++) for (int z = 40; z < 44; z++) assertEquals(TIMBER, world.getBlock(x, 4, z), "the fire stops at the stone");
    }

    @Test
    void theVillageSimTestViewsItsSiteFromTheCameraItPicked() {
        World world = new World(8L, 64, 16, 64);
        Game game = gameOnFloor(world);
        for (int x = 30; x < 36; x++) for (int z = 30; z < 36; z++) world.setBlock(x, 4, z, TIMBER);
        // The ticker reads testName and testFrames during the tick, and this one tick is enough
        // for it to pick its camera.
        Ticker.testName = "village";
        Ticker.testFrames = 1000;
        try {
            game.tickWorldSystems(0.05f);
        } finally {
            Ticker.testName = null;
        }
        float[] camera = game.worldSim.ticker.camera;
        // The ticker's pose must be the same array the camera override draws from, not a copy of
        // it.
        assertTrue(camera != null && camera == game.camera.override.pose, "the frame is drawn from the test's camera");
        // Entries 3 and 4 of the pose give the view direction. All three of its components must be
        // negative: it points down and toward lower x and z.
        Vector3f look = ShoulderCamera.direction(camera[3], camera[4], new Vector3f());
        assertTrue(look.x < 0f && look.z < 0f && look.y < 0f, "it looks down at the timbers: " + look);
    }

    @Test
    void aRocketBlastBreaksBlocksIntoDebrisAndWhatLostItsSupportFalls() {
        World world = new World(3L, 48, 32, 48);
        Game game = gameOnFloor(world);
        // A pillar with a beam on it, then a blast at the pillar's foot.
        for (int y = 4; y < 14; y++) world.setBlock(20, y, 20, STONE);
        for (int x = 20; x < 25; x++) world.setBlock(x, 14, 20, STONE);
        game.worldSim.attachHost(world);
        // World.toWorld turns the cell indices into world coordinates, so the blast sits at the
        // pillar's cell 5.
        game.combat.explode(new Vector3f(World.toWorld(20), World.toWorld(5), World.toWorld(20)), 1.5f, 0f, true);
        int broken = 0;
        // Counts the gaps the blast made in pillar cells 4..7.
        for (int y = 4; y < 8; y++) if (world.getBlock(20, y, 20) == 0) broken++;
        assertTrue(broken > 0, "the blast breaks the pillar's foot");
        assertTrue(game.particles.getCount() > 0, "broken blocks throw debris bits");
        int stoneAfterBlast = stoneCount(world);

        // 200 steps make 10 s, enough for the cut-off part to fall and land and for the debris to
        // fade.
        for (int i = 0; i < 200; i++) game.tickWorldSystems(0.05f);
        assertEquals(0, world.getBlock(24, 14, 20), "the beam that lost its support broke off");
        assertEquals(0, world.getBlock(20, 13, 20));
        // At most 3 more stone blocks may go missing beyond the blast, so the fallen piece must be
        // written back into the world.
        assertTrue(stoneCount(world) >= stoneAfterBlast - 3, "the piece is set back as blocks where it landed");
        assertEquals(0, game.particles.getCount(), "the debris bits fade out");
    }

    private static int stoneCount(World world) {
        int n = 0;
        // Scans every cell of the world, which is enough for these small test worlds.
        for (int x = 0; x < world.sizeX; x++) for (int z = 0; z < world.sizeZ; z++) for (int y = 0; y < world.sizeY; y++) if (world.getBlock(x, y, z) == STONE) n++;
        return n;
    }

    @Test
    void aMinecartFollowsItsTrackAndIsThrownOffWhereTheRailIsBroken() {
        World world = new World(4L, 96, 16, 96);
        Game game = gameOnFloor(world);
        float y = World.toWorld(4);
        // A square loop with corners at 10 and 30 on x and z, at floor height.
        float[][] loop = {{10f, y, 10f}, {30f, y, 10f}, {30f, y, 30f}, {10f, y, 30f}};
        Prop[] rails = new Prop[loop.length];
        // One rail prop per corner, using the first ObjectType.
        for (int i = 0; i < rails.length; i++) rails[i] = new Prop(ObjectType.values()[0], loop[i][0], y, loop[i][2], 0f, 1f, 0);
        world.trackPoints.add(loop);
        world.trackProps.add(rails);

        // The cart is read from carts.get(0) after this first tick, so the tick must have set it
        // up from the track.
        game.tickWorldSystems(0.05f);
        MinecartSystem.Cart cart = game.minecarts.carts.get(0);
        Vector3f start = new Vector3f(cart.position);
        for (int i = 0; i < 20; i++) {
            game.tickWorldSystems(0.05f);
            // The cart counts as on the rails if its x is within 1e-3 of 10 or 30, or its z is,
            // which puts it on one of the square's edge lines.
            float dx = Math.min(Math.abs(cart.position.x - 10f), Math.abs(cart.position.x - 30f));
            float dz = Math.min(Math.abs(cart.position.z - 10f), Math.abs(cart.position.z - 30f));
            assertTrue(Math.min(dx, dz) < 1e-3f, "on the rails: " + cart.position);
        }
        assertTrue(cart.position.distance(start) > 5f, "it rides along");

        // Every rail is marked broken, and a single tick must throw the cart off.
        for (Prop rail : rails) rail.intact = false;
        game.tickWorldSystems(0.05f);
        assertTrue(cart.airborne, "a broken rail throws the cart off");
    }

    @Test
    void aMountedMinecartCarriesThePlayerAndAJumpThrowsThemOff() {
        World world = new World(5L, 96, 16, 96);
        Game game = gameOnFloor(world);
        float y = World.toWorld(4);
        world.trackPoints.add(new float[][]{{10f, y, 10f}, {30f, y, 10f}, {30f, y, 30f}, {10f, y, 30f}});
        Prop[] rails = new Prop[4];
        for (int i = 0; i < 4; i++) rails[i] = new Prop(ObjectType.values()[0], 10f, y, 10f, 0f, 1f, 0);
        world.trackProps.add(rails);
        game.tickWorldSystems(0.05f);
        MinecartSystem.Cart cart = game.minecarts.carts.get(0);
        // Placing the player on the cart puts it in reach for tryMount.
        game.player.position.set(cart.position);
        assertTrue(game.minecarts.tryMount(), "a cart in reach is mounted");
        for (int i = 0; i < 20; i++) {
            game.tickWorldSystems(0.05f);
            // Riding is advanced after each world tick with jump false. The call with true below
            // steps off.
            game.minecarts.updateRiding(0.05f, false);
        }
        assertTrue(game.minecarts.isRiding());
        // After 20 steps the player's x and z must match the cart's to within 1e-3.
        assertEquals(cart.position.x, game.player.position.x, 1e-3f, "the cart carries the player");
        assertEquals(cart.position.z, game.player.position.z, 1e-3f);
        game.minecarts.updateRiding(0.05f, true);
        assertTrue(!game.minecarts.isRiding(), "a jump steps off");
    }

    @Test
    void theLongshipMoorsOnTheWorldsWaterAndItsSeatCarriesThePlayer() {
        World world = new World(6L, 64, 24, 64);
        Game game = gameOnFloor(world);
        // Water over the floor up to cell 10 (5 m), land from x cell 48 on.
        world.waterLevel = 10;
        for (int x = 0; x < 64; x++) for (int z = 0; z < 64; z++) for (int y = 4; y < 12; y++)
            world.setBlock(x, y, z, x >= 48 ? STONE : y < 10 ? (byte) 8 : 0);
        world.mooringSite = new float[]{12f, 16f, 0f};
        world.preset = org.example.terrain.WorldPreset.ISLAND;
        game.gameSession = new GameSession(game);
        Longship ship = game.gameSession.longship;
        // A single update is enough to moor the ship and set its water level to 5.
        ship.update(0.05f, true);
        assertTrue(ship.moored, "open water by the shore takes the ship");
        assertTrue(ship.getWaterLevel() == 5f, "it floats on the water line: " + ship.getWaterLevel());
        // With seatIndex set to NO_SEAT, the asserts expect advanceEffects still to hold the
        // player within 1 of x 12 and above the water.
        ship.seatIndex = Longship.NO_SEAT;
        game.gameSession.advanceEffects(0.05f);
        assertEquals(12f, game.player.position.x, 1f, "the helm holds the player on board");
        assertTrue(game.player.position.y > 5f, "above the water: " + game.player.position);
    }

    @Test
    void aPortalMovesThePlayerWhoStepsInToItsPartner() {
        World world = new World(7L, 96, 16, 96);
        Game game = gameOnFloor(world);
        game.gameSession = new GameSession(game);
        PortalManager portals = game.gameSession.portals;
        // Both portals get the same normal (0,1,0) and the same up vector (0,0,1), so both lie
        // flat like floors.
        Vector3f up = new Vector3f(0f, 0f, 1f), floor = new Vector3f(0f, 1f, 0f);
        portals.portals.add(new PortalManager.Portal(0, 0, new Vector3f(10f, 2f, 10f), floor, up));
        portals.portals.add(new PortalManager.Portal(0, 1, new Vector3f(40f, 2f, 40f), floor, up));
        // Updating the portals for 0.5 s before the player steps in. One session tick of 0.02 s
        // must then carry the player from (10,2,10) to within 0.5 of (40,·,40).
        portals.update(0.5f, true);
        game.player.position.set(10f, 2f, 10f);
        game.gameSession.tick(0.02f);
        assertEquals(40f, game.player.position.x, 0.5f, "through to the other portal: " + game.player.position);
        assertEquals(40f, game.player.position.z, 0.5f);
        // Leaving through the floor portal must give an upward speed of at least 7.
        assertTrue(game.player.velocity.y >= 7f, "thrown out of the floor portal");
    }
}
