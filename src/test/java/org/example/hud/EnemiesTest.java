/*
 * Drives the game's own enemy, boss, run and bot code on a hand-built world: gameInPlay makes a 96
 * × 96 stone floor with an arena and starts a run, and hostBots turns a game into a hosted round
 * with bots. The tests then step tickEnemies, run.tick, session.tick and bots.update in loops with
 * iteration caps, and assert on the state reached. Every test that hosts a session shuts its link
 * down in finally.
 */
package org.example.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.example.terrain.World;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The run's waves and the foes in them, through the game's own enemy tick on a flat stone arena. */
class EnemiesTest {

    /**
     * The world is fully set up and the player placed before initModes and startRun run.
     */
    private static Game gameInPlay() {
        Game game = new Game(new Game.GameOptions(5L, false, 0, null, false, null, null, null));
        World world = new World(5L, 96, 32, 96);
        // All five settings slots share the first preset's variant 0.
        world.settings = world.shape = world.environment = world.physics = world.rules =
                org.example.terrain.LevelRegistry.findVariant(org.example.terrain.WorldPreset.values()[0], 0);
        // Block 1 fills y 0 to 3 over the whole 96 × 96 area; four half-metre blocks make a 2 m
        // floor, where the player stands at y 2.
        for (int x = 0; x < 96; x++) for (int z = 0; z < 96; z++) for (int y = 0; y < 4; y++) world.setBlock(x, y, z, (byte) 1);
        world.built = true;
        world.preset = org.example.terrain.WorldPreset.values()[0];
        world.arenaX = world.centerX;
        world.arenaZ = world.centerZ;
        // A 40 m arena around the world's centre.
        world.arenaRadius = 40f;
        // One world serves as world, level and terrain.
        game.world = game.level = game.terrain = world;
        game.player.position.set(world.centerX, 2f, world.centerZ);
        game.state = Game.GameState.PLAYING;
        game.initModes();
        game.run.startRun();
        return game;
    }

    /** A hosted versus round (as the round's load sets it) with count - 1 bots in play; the bots' pings land on the overlay's markers. */
    private static void hostBots(Game game, int count) throws Exception {
        game.overlay = new HudController(game);
        // Hosts on port 0, a free port.
        game.setSession(MultiplayerSession.hostOnPort(game, true, 0));
        game.coop = game.pvpMode = game.session.creative;
        game.bots.targetCount = count;
        // Forty session ticks and 0.1 s bot updates, 4 s in all, let the bots join.
        for (int i = 0; i < 40; i++) { game.session.tick(); game.bots.update(0.1f); }
        // Leaving the lobby puts the round in play.
        game.session.inLobby = false;
    }

    @Test
    void aWaveOpensItsPortalsLetsItsFoesInAndIsClearedOnceTheyDie() {
        Game game = gameInPlay();
        // The first tick opens wave 1 with its portals active.
        game.tickEnemies(0.05f);
        assertEquals(1, game.wave);
        assertTrue(game.spawns.active);
        // The planned foes are those still to come plus those already out.
        int planned = game.spawns.incomingCount() + game.enemies.size();
        assertTrue(planned > 5, planned + " foes planned");

        // Up to 600 ticks of 0.05 s, 30 s, for the first hit on the player.
        for (int i = 0; i < 600 && game.player.health >= game.player.maxHealth; i++) game.tickEnemies(0.05f);
        assertTrue(game.player.health < game.player.maxHealth, "the foes reach the player and hit it");
        // Invulnerable from here, so the player outlives the rest of the wave.
        game.player.invulnerableTime = 1e6f;
        for (int i = 0; i < 600 && game.spawns.incomingCount() > 0; i++) game.tickEnemies(0.05f);
        assertEquals(0, game.spawns.incomingCount());
        // The living wave foes must number more than 5 but no more than were planned.
        long fromWave = game.enemies.stream().filter(e -> e.fromWave && !e.dead).count();
        assertTrue(fromWave > 5 && fromWave <= planned, fromWave + " of " + planned);
        assertTrue(game.spawns.active, "the wave holds while its foes live");
        // A copy is looped, so kills may change the live list without breaking the loop.
        for (Enemy e : new java.util.ArrayList<>(game.enemies)) game.combat.damageMob(e, 1e6f, new Vector3f(0f, 1f, 0f));
        for (int i = 0; i < 100 && game.spawns.active; i++) game.tickEnemies(0.05f);
        assertFalse(game.spawns.active, "a wave whose foes are dead is cleared");
        // Clearing wave 1 records it as the best wave.
        assertEquals(1, game.run.bestWave);

        // Runs the run manager alone until its intermission.
        for (int i = 0; i < 300 && !game.run.isIntermission(); i++) game.run.tick(0.05f);
        // 15 s of enemy ticks during the intermission must not start wave 2.
        for (int i = 0; i < 300; i++) game.tickEnemies(0.05f);
        assertEquals(1, game.wave, "the forge between two waves holds the next one");
        for (int i = 0; i < 300 && game.run.phase != RunManager.RunPhase.FORGE; i++) game.run.tick(0.05f);
        // Marking the current hero ready and one more run tick end the forge here.
        game.run.currentHero().ready = true;
        game.run.tick(0.05f);
        for (int i = 0; i < 100 && game.wave == 1; i++) game.tickEnemies(0.05f);
        assertEquals(2, game.wave, "the next wave follows the forge");
    }

    @Test
    void eachBossArrivesIsStaggeredAtItsHealthMarkAndFallsThroughItsDefeat() {
        for (BossController.BossType type : BossController.BossType.values()) {
            Game game = gameInPlay();
            game.runsDisabled = true;
            game.player.invulnerableTime = 1e6f;
            game.boss.start(type);
            assertTrue(game.boss.isFighting(), type + " fights");
            // State 0 lasts until the boss arrives, at most 200 × 0.05 = 10 s.
            for (int i = 0; i < 200 && game.boss.getState() == 0; i++) game.tickEnemies(0.05f);
            assertEquals(1, game.boss.getState(), type + " has arrived");
            float before = game.boss.activeBoss.getHealthRatio();
            for (int i = 0; i < 400 && game.boss.getState() == 1; i++) {
                // tryAbility is called every tick while the boss is in state 1, for up to 20 s,
                // until its health mark moves it on.
                game.boss.tryAbility(0, 400f, false);
                game.tickEnemies(0.05f);
            }
            assertTrue(game.boss.activeBoss.getHealthRatio() < before, type + " takes hits");
            assertTrue(game.boss.getState() >= 2, type + " is staggered or falls at its health mark, state " + game.boss.getState());
            // kill(null) puts the boss straight into state 4; the ticks after it carry it through
            // its defeat, up to 30 s.
            game.boss.kill(null);
            assertEquals(4, game.boss.getState(), type + " dies");
            for (int i = 0; i < 600 && game.boss.active; i++) game.tickEnemies(0.05f);
            // isFighting turns false once the defeat has played through.
            assertFalse(game.boss.isFighting(), type + " is defeated");
        }
    }

    @Test
    void theBossStuckRunWithAnEmptyRoundsFieldPlaysOneRound(@TempDir Path dir) throws Exception {
        // A child JVM as GameRunTest: -Dcragnarok.bossStuck is read once, when its class loads.
        String out = ChildGame.run(120, dir, List.of("-Dcragnarok.arrival=off", "-Dcragnarok.fixedStep=10", "-Dcragnarok.bossStuck=1,,J"),
                "--demo", "--seed", "7", "--frames", "40");
        // The log line shows the boss run starting at round 0 with the rounds field left empty.
        assertTrue(out.contains("BOSSSTUCK start JOTUNN round 0"), out);
    }

    @Test
    void aHostFillsItsLobbyWithBotsOfItsSkill() throws Exception {
        Game game = new Game(new Game.GameOptions(5L, false, 0, null, false, "coop", null, null));
        game.initModes();
        game.setSession(MultiplayerSession.hostOnPort(game, true, 0));
        try {
            game.bots.targetCount = 3;
            // Every bot takes the skill set on the manager.
            game.bots.skill = BotSkill.HARD;
            for (int i = 0; i < 40; i++) game.bots.update(0.1f);
            assertEquals(2, game.bots.bots.size(), "three players: the host and two bots");
            for (Bot bot : game.bots.bots) assertEquals(BotSkill.HARD, bot.profile);
            game.bots.targetCount = 1;
            // One update after lowering the target removes both bots.
            game.bots.update(0.1f);
            assertTrue(game.bots.bots.isEmpty(), "bots leave when the target drops");
        } finally {
            // The hosted link is shut in finally, so its port is freed even on failure.
            game.session.getLink().shutdown();
        }
    }

    @Test
    void hostedBotsSeeEachOtherShootAndHit() throws Exception {
        Game game = gameInPlay();
        game.state = Game.GameState.MENU; // the host's own player is out of play: the bots can only fight each other
        hostBots(game, 3);
        try {
            // Up to 3000 steps of 0.05 s, 150 s, until a bot that has shot records a hit; the
            // session, the player list and the bots advance together each step.
            for (int i = 0; i < 3000 && game.bots.bots.stream().mapToInt(b -> b.shotCount > 0 ? b.hits : 0).sum() == 0; i++) {
                game.session.tick();
                game.refreshPlayers();
                game.bots.update(0.05f);
            }
            // Both bots are still in the round after the fighting.
            assertEquals(2, game.bots.bots.size());
            assertTrue(game.bots.bots.stream().mapToInt(b -> b.shotCount).sum() > 0, "the bots shoot at each other");
            assertTrue(game.bots.bots.stream().mapToInt(b -> b.shotCount > 0 ? b.hits : 0).sum() > 0, "and strike");
        } finally {
            game.session.getLink().shutdown();
        }
    }

    @Test
    void aBotsShotResolvedByTheHostKillsTheOtherBotAndEachDeathIsItsFrag() throws Exception {
        Game game = gameInPlay();
        game.state = Game.GameState.MENU;
        hostBots(game, 3);
        try {
            // Each bot's RemotePlayer is looked up by its botId in the session's players.
            RemotePlayer shooter = game.session.players.get(game.bots.bots.get(0).botId);
            RemotePlayer victim = game.session.players.get(game.bots.bots.get(1).botId);
            for (int i = 0; i < 400 && victim.deaths == 0; i++) {
                game.session.tick();
                game.refreshPlayers();
                game.bots.update(0.05f);
                // the shooter's rifle shot as its fire packet reaches the host, from 3 m beside the victim's body
                Vector3f body = victim.getEyePosition(new Vector3f()).sub(0f, 0.7f, 0f);
                // Fired from 3 m along +x heading towards -x, and only while the victim is alive,
                // so no shot lands on the dead body.
                if (victim.alive) game.weaponCtl.fireWeapon(shooter, Game.Weapon.RIFLE.ordinal(), new Vector3f(body).add(3f, 0f, 0f),
                        new Vector3f(-1f, 0f, 0f), 0f, false, false);
            }
            assertEquals(1, victim.deaths, "the struck bot dies");
            assertEquals(1, shooter.kills, "the host books the kill for the bot that shot, not for itself or no one");
            // back after its respawn it dies again (a landing blast in the shooter's name), and that death is booked too
            for (int i = 0; i < 400 && victim.deaths == 1; i++) {
                game.session.tick();
                game.refreshPlayers();
                game.bots.update(0.05f);
                // The shockwave is centred 1.6 m below the victim's eye and is given in the
                // shooter's name.
                if (victim.alive) game.craters.shockwaveFrom(shooter, victim.getEyePosition(new Vector3f()).sub(0f, 1.6f, 0f), 1f);
            }
            // The second death adds the shooter's second kill.
            assertEquals(2, shooter.kills);
        } finally {
            game.session.getLink().shutdown();
        }
    }

    @Test
    void aHostedBotAimsAtTheHostsOwnPlayerAndStrikesIt() throws Exception {
        Game game = gameInPlay();
        hostBots(game, 2);
        try {
            Bot bot = game.bots.bots.get(0);
            // Up to 150 s for the bot's first hit on the host's player, which stays in PLAYING
            // here.
            for (int i = 0; i < 3000 && bot.hits == 0; i++) {
                game.session.tick();
                game.refreshPlayers();
                game.bots.update(0.05f);
            }
            assertTrue(bot.hits > 0, "the bot aims at the host's player where it stands (its feet, as at the other players') and strikes it");
        } finally {
            game.session.getLink().shutdown();
        }
    }

    @Test
    void aBotReadsGroundRisingAheadAsNoDropAndTheWorldsEdgeAsOne() {
        Game game = gameInPlay();
        World world = game.world;
        // a 1.5 m step (three blocks) from 2 m east of the player on
        int x0 = World.toCell(world.centerX + 2f);
        // Cells x0 to x0 + 7 across the whole world get blocks at y 4 to 6 on top of the floor.
        for (int x = x0; x < x0 + 8; x++) for (int z = 0; z < 96; z++) for (int y = 4; y < 7; y++) world.setBlock(x, y, z, (byte) 1);
        // Navigation is rebuilt so the new step is taken into account.
        game.enemyAi.rebuildIfMapChanged();
        // the bots' way ahead 2.5 m along the navigation level (a bot with no path field yet walks straight where this holds no drop)
        assertFalse(game.bots.movement.hasClearLine(new Vector3f(world.centerX, 2f, world.centerZ), 1f, 0f, 2.5f), "a step up is no drop: the bot walks on");
        // From x 1 towards -x, 2.5 m runs past x 0 and off the world, which counts as a drop.
        assertTrue(game.bots.movement.hasClearLine(new Vector3f(1f, 2f, world.centerZ), -1f, 0f, 2.5f), "past the world's edge is one");
    }

    @Test
    void aBotsShotResolvedByTheHostStrikesTheHostsOwnPlayerAndItsDeathIsTheBotsFrag() throws Exception {
        Game game = gameInPlay();
        hostBots(game, 2);
        try {
            RemotePlayer shooter = game.session.players.get(game.bots.bots.get(0).botId);
            // Up to 200 shots, one per session tick, until the host's player dies.
            for (int i = 0; i < 200 && game.localDeaths == 0; i++) {
                // the bot's rifle shot as its fire packet reaches the host, from 3 m beside the host's player
                Vector3f body = game.player.getEyePosition(new Vector3f()).sub(0f, 0.7f, 0f);
                game.weaponCtl.fireWeapon(shooter, Game.Weapon.RIFLE.ordinal(), new Vector3f(body).add(3f, 0f, 0f),
                        new Vector3f(-1f, 0f, 0f), 0f, false, false);
                game.session.tick();
            }
            assertEquals(1, game.localDeaths, "the host's own player falls to the bot's shots");
            // killerId holds the shooter's playerId.
            assertEquals(shooter.playerId, game.killerId, "its death is booked for the bot that shot");
            assertEquals(1, shooter.kills);
        } finally {
            game.session.getLink().shutdown();
        }
    }
}
