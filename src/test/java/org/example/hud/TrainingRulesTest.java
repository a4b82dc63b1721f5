package org.example.hud;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.example.terrain.SlotLayout;
import org.example.terrain.World;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The arsenal station's rules as the game's own hits run them on its training dummies; the forge, revive and boss stations' ends; the glory and force stations' moves. */
class TrainingRulesTest {
    @Test
    void theArsenalsDummiesTakeEachWeaponsHitCountHeadshotsOnTheHeadAndComeBackAfterAKnockout() {
        Game game = PlayerCombatTest.soloGame();
        TrainingGround ground = game.training;
        // 5 on the keyboard takes the grapple of the hook station's loadout in hand (the bot switches weapons so).
        game.loadout[0] = Game.Weapon.RIFLE;
        game.loadout[1] = Game.Weapon.GRAPPLE;
        game.input.setKey(org.lwjgl.glfw.GLFW.GLFW_KEY_5, true);
        PlayerCombatTest.play(game, 1);
        assertEquals(Game.Weapon.GRAPPLE, game.selectedWeapon);

        ground.startStation(5);
        ground.stationStarted = true;
        List<Enemy> dummies = game.enemies.stream().filter(e -> e.dummy).toList();
        assertEquals(3, dummies.size());
        Enemy dummy = dummies.get(0);
        assertEquals(TrainingDummies.DUMMY_MAX_HEALTH, dummy.health, 0.001f, "a dummy stands a weapon's hit");
        // Each weapon's hit counts for the first step; a body hit is no headshot.
        for (Game.Weapon weapon : new Game.Weapon[] {Game.Weapon.RIFLE, Game.Weapon.SHOTGUN, Game.Weapon.ROCKET, Game.Weapon.SNIPER}) {
            game.selectedWeapon = weapon;
            game.combat.damageMob(dummy, 10f, new Vector3f(0f, 0f, 1f));
        }
        assertEquals(1, ground.stepIndex, "the four weapons used");
        assertEquals(0, ground.achievementCounts[Attack.AttackFlag.HEADSHOT.ordinal()]);
        // Three hits on the head (the critical sphere the hitscan marks) finish the station.
        game.critical = true;
        for (int i = 0; i < 3; i++) game.combat.damageMob(dummy, 10f, new Vector3f(0f, 0f, 1f));
        game.critical = false;
        assertEquals(-1, ground.stationIndex, "the arsenal is done");
        assertEquals(3, ground.lastMedalTier);

        // A knocked out dummy leaves the plot and a new one stands there after the respawn delay.
        ground.stationHud.setStation(5, true);
        dummy = game.enemies.stream().filter(e -> e.dummy).findFirst().orElseThrow();
        game.combat.damageMob(dummy, 1000f, new Vector3f(0f, 0f, 1f));
        assertTrue(dummy.dead && dummy.removed, "the knocked out dummy is taken off");
        for (int i = 0; i < (int) (TrainingDummies.RESPAWN_DELAY * 60) + 2; i++) {
            game.frameDelta = PlayerCombatTest.DT;
            ground.stationHud.setStation(5, false);
        }
        game.enemies.removeIf(e -> e.removed);
        assertEquals(3, game.enemies.stream().filter(e -> e.dummy && !e.dead).count(), "the dummy is back");
        assertFalse(game.enemies.contains(dummy));
    }

    @Test
    void theAnvilsForgeSellsTakesTheReviveAndIsLeftWithBackAndMeleeFinishesTheStaggeredBoss() throws Exception {
        System.setProperty("cragnarok.nosound", "true"); // a developer session: the forge bot plays an open forge
        Game game = PlayerCombatTest.soloGame();
        TrainingGround ground = game.training;
        game.world.preset = org.example.terrain.WorldPreset.ISLAND;
        game.match.startRun(); // the demo's free play runs a run under the training ground
        var active = TrainingGround.class.getDeclaredField("active");
        active.setAccessible(true);
        active.setBoolean(ground, true);
        game.seedControl.locked = true;

        // The forge: the anvil opens it, two clicks on its cards buy through the forge's rules, back leaves it.
        ground.startStation(12);
        ground.stationStarted = true;
        ground.placePlayer(12, 20, 0, 19, 180);
        assertTrue(ground.tryInteract());
        assertTrue(game.match.forge.open);
        for (int card = 0; card < 4 && ground.stepIndex < 2; card++) {
            game.match.screen.handleInput(RunManager.ACTION_BUY, card, 0);
            ground.update(PlayerCombatTest.DT);
        }
        assertEquals(2, ground.stepIndex, "two cards bought");
        game.input.setKey(org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE, true);
        game.handleBackKey();
        game.input.endFrame();
        ground.update(PlayerCombatTest.DT);
        assertFalse(game.match.forge.open);
        assertEquals(Game.GameState.PLAYING, game.state, "back left the forge, it paused nothing");
        assertEquals(3, ground.lastMedalTier);

        // The revive room: the forge bot buys the room's fallen hero back (its row the training ground adds).
        ground.startStation(14);
        ground.stationStarted = true;
        ground.placePlayer(14, 20, 0, 20, 180);
        ground.update(PlayerCombatTest.DT);
        ground.placePlayer(14, org.example.terrain.SlotLayout.TOOLTIP_OFFSET[0], 0, org.example.terrain.SlotLayout.TOOLTIP_OFFSET[1] - 1.6f, 180);
        assertTrue(ground.tryInteract());
        game.time += 1f;
        DevTestHarness.driveForgeBot(game.match);
        assertEquals(3, ground.stepIndex, "the revive bought");

        // The boss: melee in reach of the staggered giant starts its finisher.
        game.boss.startAt(new Vector3f(8f, 2f, 24f), BossController.BossType.JOTUNN, 0.09f);
        game.boss.triggerStagger();
        game.player.resetTo(game.boss.bossPos.x + 6f, game.boss.bossPos.y, game.boss.bossPos.z);
        game.input.setKey(org.lwjgl.glfw.GLFW.GLFW_KEY_F, true);
        game.tickWeapons(PlayerCombatTest.DT);
        assertTrue(game.boss.finisher.isActive(), "the finisher runs");
    }

    @Test
    void theGloryStationsHeldMeleeStrikesADummyItsFirstHitStaggersItAndATapFinishesIt() {
        Game game = PlayerCombatTest.soloGame();
        TrainingGround ground = game.training;
        ground.startStation(8);
        ground.stationStarted = true;
        // Its rifle and greataxe share the key 1: a press takes the other in hand (it took both in turn).
        game.selectedWeapon = Game.Weapon.GREATAXE;
        game.input.setKey(org.lwjgl.glfw.GLFW.GLFW_KEY_1, true);
        game.tickWeapons(PlayerCombatTest.DT);
        game.input.setKey(org.lwjgl.glfw.GLFW.GLFW_KEY_1, false);
        game.input.endFrame();
        assertEquals(Game.Weapon.RIFLE, game.selectedWeapon);
        Enemy dummy = game.enemies.stream().filter(e -> e.dummy).findFirst().orElseThrow();
        game.player.resetTo(dummy.position.x, 20.05f, dummy.position.z - 3f);
        game.player.yaw = (float) Math.PI; // facing the dummy (+z)
        // Melee held half a second and let go: its blow strikes the dummy in front.
        game.input.setKey(org.lwjgl.glfw.GLFW.GLFW_KEY_F, true);
        for (int i = 0; i < 30; i++) { game.tickWeapons(PlayerCombatTest.DT); game.input.endFrame(); }
        game.input.setKey(org.lwjgl.glfw.GLFW.GLFW_KEY_F, false);
        game.tickWeapons(PlayerCombatTest.DT);
        game.input.endFrame();
        assertEquals(1, ground.achievementCounts[Attack.AttackFlag.MELEE_HIT.ordinal()], "the held melee's blow");
        // Its first hit staggers the dummy, and a tap of melee is the lunge kill: the glory.
        game.tickEnemies(PlayerCombatTest.DT);
        assertTrue(dummy.isStunned(), "staggered");
        game.input.setKey(org.lwjgl.glfw.GLFW.GLFW_KEY_F, true);
        game.tickWeapons(PlayerCombatTest.DT);
        assertTrue(dummy.dead);
        assertEquals(1, ground.achievementCounts[Attack.AttackFlag.GLORY.ordinal()]);
    }

    @Test
    void theForceHeldAtARockTearsAStoneOutOfItAndAStationEndedByABlastsKillEndsCleanly() throws Exception {
        Game game = PlayerCombatTest.soloGame();
        game.world = new World(1L, 600, 80, 600);
        TrainingGround ground = game.training;
        game.loadout[0] = game.selectedWeapon = Game.Weapon.FORCE;
        game.player.resetTo(20.25f, 20f, 20.25f);
        game.player.yaw = (float) Math.PI;
        game.player.pitch = 0f;
        // A rock's block 20 ahead, as the force plot's rocks stand from its start; fire is held from
        // before the force is ready, as the training bot holds it.
        Vector3f eye = game.player.getEyePosition(new Vector3f());
        int bx = World.toBlock(eye.x), by = World.toBlock(eye.y), bz = World.toBlock(eye.z + 20f);
        game.world.setBlock(bx, by, bz, (byte) 3);
        game.fireCooldown = 0.1f;
        game.input.setMouseButton(0, true);
        for (int i = 0; i < 12; i++) {
            game.tickWeapons(PlayerCombatTest.DT);
            ground.checkPlayerActions(PlayerCombatTest.DT);
            game.input.endFrame();
        }
        assertEquals(0, game.world.getBlock(bx, by, bz), "torn out");
        assertTrue(game.force.tearing && game.force.isHolding());
        assertEquals(1, ground.achievementCounts[Attack.AttackFlag.TEAR.ordinal()]);
        assertEquals(0, game.stones.count, "the torn stone is the one held");
        assertEquals(Game.Weapon.FORCE, game.chargingWeapon, "fire held on charges the throw (the HUD's ring reads its weapon)");

        // The station's last throw hit, a thrown body's blast on its two dummies, ends it (and clears
        // its foes) while the blast goes on over them.
        forceStationAtItsLastThrowHit(ground);
        ground.checkPlayerActions(PlayerCombatTest.DT); // the held stone let go: a throw's window
        PlayerCombatTest.enemyAt(game, 0f, 0f);
        ground.stationHud.setStation(9, true);
        Vector3f at = ground.getPlotPoint(9, 23, 1, 30);
        Projectile rock = new Projectile(5, true, at, new Vector3f(0f, 0f, 30f), 0f, 30f);
        rock.speed = 0.5f;
        game.projectileSystem.applyRockImpact(rock, new Vector3f(0f, 0f, 1f), null, -1);
        assertEquals(-1, ground.stationIndex, "the force station is done");
    }

    /** The force station (9) running at its last step, with the throw hit that step counts. */
    private static void forceStationAtItsLastThrowHit(TrainingGround ground) throws Exception {
        var active = TrainingGround.class.getDeclaredField("active");
        active.setAccessible(true);
        active.setBoolean(ground, true);
        ground.startStation(9);
        ground.stationStarted = true;
        ground.stepIndex = 4;
        ground.achievementCounts[Attack.AttackFlag.THROW_HIT.ordinal()]++;
    }

    @Test
    void anAuraPulseWhoseHitEndsTheForceStationGoesOnOverTheClearedFoes() throws Exception {
        Game game = PlayerCombatTest.soloGame();
        game.world = new World(1L, 600, 80, 600);
        TrainingGround ground = game.training;
        game.loadout[0] = game.selectedWeapon = Game.Weapon.FORCE;
        forceStationAtItsLastThrowHit(ground);
        // A throw's window is open, so the pulse's hit on a dummy is the station's last throw hit.
        var thrown = TrainingGround.class.getDeclaredField("lastThrowTime");
        thrown.setAccessible(true);
        thrown.setFloat(ground, game.time);
        ground.stationHud.setStation(9, true);
        PlayerCombatTest.enemyAt(game, 0f, 0f);
        Enemy dummy = game.enemies.stream().filter(e -> e.dummy).findFirst().orElseThrow();
        Projectile aura = new Projectile(3, true, dummy.position, new Vector3f(), 0f, 30f);
        game.projectileSystem.pulseAura(aura, PlayerCombatTest.DT);
        assertEquals(-1, ground.stationIndex, "the force station is done");
    }

    @Test
    void theForceStationsRockSpawnIsARockThatStandsAndNoneIsLeftOnceTheyAreGone() {
        Game game = PlayerCombatTest.soloGame();
        game.world = new World(1L, 600, 80, 600);
        // No rock stands on the force's plot: none is left to tear, so the station lays them again.
        assertNull(game.training.findRockSpawn());
        // A standing rock at the first spawn is the one the bot aims at and tears.
        float[] rock = SlotLayout.PANEL_RECTS[0];
        Vector3f spot = game.training.getPlotPoint(9, rock[0], rock[1], rock[2]);
        game.world.setBlock(World.toBlock(spot.x), World.toBlock(spot.y), World.toBlock(spot.z), (byte) 3);
        assertEquals(spot, game.training.findRockSpawn());
    }

    @Test
    void anUntouchedDummyKeepsItsHealth() {
        Game game = PlayerCombatTest.soloGame();
        game.training.startStation(5);
        Enemy dummy = game.enemies.stream().filter(e -> e.dummy).findFirst().orElseThrow();
        for (int i = 0; i < 120; i++) game.training.stationHud.settleDummy(dummy, PlayerCombatTest.DT);
        assertEquals(TrainingDummies.DUMMY_MAX_HEALTH, dummy.health, 0.001f, "no hit, no loss");
    }

    @Test
    void aRecordedRunLeavesAnUnreadableProfileFileAsItIs(@TempDir Path home) throws Exception {
        String old = System.getProperty("cragnarok.home");
        System.setProperty("cragnarok.home", home.toString());
        try {
            Path file = home.resolve("training.properties");
            byte[] stored = "station.0.medal=3\nstation.0.best=12.50\nbroken=\\uZZZZ\n".getBytes(StandardCharsets.UTF_8);
            Files.write(file, stored);
            new TrainingProfile().recordResult(1, TrainingProfile.MEDAL_BRONZE, 30f);
            assertArrayEquals(stored, Files.readAllBytes(file), "the stored medals stay");
        } finally {
            if (old == null) System.clearProperty("cragnarok.home"); else System.setProperty("cragnarok.home", old);
        }
    }
}
