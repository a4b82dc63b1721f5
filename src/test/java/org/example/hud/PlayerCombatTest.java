/*
 * Builds a solo game on a flat 64-cell world and steps it with its own tick methods in the loop's
 * order. Mouse and key state go through the game's input. Through these, the tests check weapon
 * fire and ammo, dry fire, rockets and ammo drops, forge trades, seeds, the horn's deflection,
 * hero skills and ultimates, glory moves, rune durations and a boss finisher. `soloGame`,
 * `enemyAt`, `play` and `pull` are reused by the multiplayer tests in this package.
 */
package org.example.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumSet;
import java.util.Set;

import org.example.audio.Effects;
import org.example.terrain.World;
import org.junit.jupiter.api.Test;

/** The weapons, the ammo and forge rules and the heroes' skills, as the game's own tick runs them on a small solo world. */
class PlayerCombatTest {
    /**
     * One tick at 60 frames per second. The frame counts below convert to seconds with it, so 90
     * frames is 1.5 s.
     */
    static final float DT = 1f / 60f;
    /**
     * Mouse button indices for the two triggers, and the key code the skill tests press.
     */
    static final int FIRE = 0, ALT_FIRE = 1, SKILL_KEY = 81;

    /** A solo game in play on a flat world (64 x 64 x 64 cells, the floor's top at y = 2), the player at (8, 2, 16) looking down -z. */
    static Game soloGame() {
        World world = new World(1L, 64, 64, 64);
        // Fills layers y 0 to 3 with block 1 across the whole 64 × 64 area, giving a solid floor
        // everywhere.
        for (int x = 0; x < 64; x++)
            for (int z = 0; z < 64; z++)
                for (int y = 0; y < 4; y++) world.setBlock(x, y, z, (byte) 1);
        // Every world configuration field is set to the same variant 0 of the first preset.
        world.settings = world.shape = world.environment = world.physics = world.rules =
                org.example.terrain.LevelRegistry.findVariant(org.example.terrain.WorldPreset.values()[0], 0);
        Game game = new Game(new Game.GameOptions(1L, false, 0, null, false, null, null, null));
        game.world = game.terrain = game.level = world;
        // The HUD, the modes and the menu screens are attached before the state turns to PLAYING.
        game.hud = new HudRenderer(game);
        game.initModes();
        game.menu = game.menus = game.screens = game.ui = new MenuScreen2(game);
        game.state = Game.GameState.PLAYING;
        game.player.resetTo(8f, 2f, 16f);
        game.player.health = 100f;
        return game;
    }

    static Enemy enemyAt(Game game, float x, float z) {
        Enemy.Type type = Enemy.Type.values()[0];
        // Raised by half the type's height above y 2, so the enemy's feet rest on the floor.
        Enemy enemy = new Enemy(type, x, 2f + type.halfHeight, z, 0f);
        game.enemies.add(enemy);
        return enemy;
    }

    /** Frames of play: the player moves, then the heroes, weapons and modes step, as the loop runs them. */
    static void play(Game game, int frames) {
        for (int i = 0; i < frames; i++) {
            // The steps follow the loop's order: the clocks advance, the player moves, heroes,
            // weapons and modes tick, and only then does the input end its frame, so presses made
            // before `play` are seen in the first frame.
            game.time += DT;
            game.gameTime += DT;
            game.frameDelta = DT;
            game.frameCount++;
            // Disabled effects keep the player's tick silent.
            game.player.tick(DT, game.input, game.world, Effects.disabled());
            game.tickHeroes(DT);
            game.tickWeapons(DT);
            game.tickModes(DT);
            game.input.endFrame();
        }
    }

    /** Holds a mouse button for the given frames, then lets go and plays on. */
    static void pull(Game game, int button, int held, int after) {
        // The button is held for `held` frames and released, then `after` frames let shots and
        // projectiles finish.
        game.input.setMouseButton(button, true);
        play(game, held);
        game.input.setMouseButton(button, false);
        play(game, after);
    }

    @Test
    void eachWeaponFiresThroughItsTriggerSpendsItsAmmoAndItsHitsKillWithCredit() {
        // These weapons are not expected to hurt the target, so only their ammo and, for the
        // chain, a projectile are checked.
        Set<Game.Weapon> harmless = EnumSet.of(Game.Weapon.GRAPPLE, Game.Weapon.FORCE, Game.Weapon.STONE,
                Game.Weapon.CHAIN, Game.Weapon.SEED);
        Set<Game.Weapon> melee = EnumSet.of(Game.Weapon.GREATAXE, Game.Weapon.TWINAXES);
        for (Game.Weapon weapon : Game.Weapon.values()) {
            Game game = soloGame();
            // Melee weapons need the target 2 units ahead of the player at z 16. The others shoot
            // at 8 units.
            Enemy target = enemyAt(game, 8f, melee.contains(weapon) ? 14f : 8f);
            float health = target.health;
            game.selectedWeapon = weapon;
            game.ammo[weapon.ordinal()] = weapon.maxAmmo;
            // Held for 40 frames and followed by 80 more, about 2 s in all.
            pull(game, FIRE, 40, 80);
            // FORCE is left out of the ammo check even though it uses ammo.
            if (weapon.usesAmmo() && weapon != Game.Weapon.FORCE)
                assertTrue(game.ammo[weapon.ordinal()] < weapon.maxAmmo, weapon + " spent no ammo");
            if (weapon == Game.Weapon.CHAIN) assertFalse(game.projectiles.isEmpty(), "the chain is out");
            if (harmless.contains(weapon)) continue;
            assertTrue(target.health < health, weapon + " did not hurt the target");
            // Exactly one kill when the target died and none otherwise, so a kill counted twice
            // fails.
            assertEquals(target.dead ? 1 : 0, game.kills, weapon + ": a kill is credited once");
            if (target.dead) assertTrue(game.score > 0, weapon + ": the kill scores");
        }
    }

    @Test
    void anEmptyMagazineDryFiresARocketHitsWhereTheLevelAimPointsAndKillsDropRounds() {
        Game game = soloGame();
        Enemy target = enemyAt(game, 8f, 8f);
        game.selectedWeapon = Game.Weapon.SHOTGUN;
        game.ammo[Game.Weapon.SHOTGUN.ordinal()] = 0;
        // With zero shells the target keeps its 30 health and the count stays at 0.
        pull(game, FIRE, 20, 20);
        assertEquals(30f, target.health, 0.001f, "no pellets without shells");
        assertEquals(0, game.ammo[Game.Weapon.SHOTGUN.ordinal()]);
        assertTrue(game.dryFireFlash > 0f || game.dryFireCooldown > 0f, "the trigger clicks");

        // A rocket fired at a level aim (pitch 0) flies to the target and blows it up there.
        game.selectedWeapon = Game.Weapon.ROCKET;
        game.ammo[Game.Weapon.ROCKET.ordinal()] = 1;
        // Pitch 0 aims level, along -z at the target 8 units ahead.
        game.player.pitch = 0f;
        pull(game, FIRE, 2, 60);
        assertTrue(target.dead, "the rocket's blast kills the target, health " + target.health);
        assertEquals(0, game.ammo[Game.Weapon.ROCKET.ordinal()]);
        assertTrue(game.projectiles.isEmpty(), "the rocket is spent");

        // A third of the starting rounds, rounded, gives 12 for the rifle. The horn's share rounds
        // up to a minimum of 1, and FORCE and the grapple get none.
        assertEquals(12, AmmoRules.refillAmount(Game.Weapon.RIFLE), "a third of the starting rounds, rounded");
        assertEquals(1, AmmoRules.refillAmount(Game.Weapon.HORN), "at least one");
        assertEquals(0, AmmoRules.refillAmount(Game.Weapon.FORCE));
        assertEquals(0, AmmoRules.refillAmount(Game.Weapon.GRAPPLE));
        assertEquals(Game.Weapon.RIFLE.maxAmmo, AmmoRules.maxAmmoFor(game, Game.Weapon.RIFLE), "solo keeps the magazine");

        // A kill drops rounds for the loadout's weapons; they fly to the player, who takes them.
        game.loadout[0] = Game.Weapon.RIFLE;
        game.ammo[Game.Weapon.RIFLE.ordinal()] = 5;
        Enemy dropper = enemyAt(game, 8f, 13f);
        // 1000 damage kills at once. The single particle is the drop.
        game.combat.damageMob(dropper, 1000f, new org.joml.Vector3f());
        assertTrue(dropper.dead);
        assertEquals(1, game.particleList.size());
        // 90 frames, 1.5 s, give the drop time to fly to the player, so the rifle goes from 5 to 5
        // + 12 = 17.
        play(game, 90);
        assertEquals(5 + AmmoRules.refillAmount(Game.Weapon.RIFLE), game.ammo[Game.Weapon.RIFLE.ordinal()]);
        assertTrue(game.particleList.isEmpty(), "the drop is taken");
    }

    @Test
    void theForgeSellsUpgradesStashesAndMeltsForSilverAndRefusesWhatCannotBePaid() {
        Game game = soloGame();
        RunManager run = game.run;
        Building hero = run.createHero(0, "test", Hero.BROKK.ordinal(), 1, 0, 0, false);
        run.phase = RunManager.RunPhase.FORGE;
        Game.Weapon first = hero.weaponSlots[0];
        hero.silver = 60;

        int cost = ForgeRules.upgradeCost(hero, first);
        // The price is the table entry for the next tier, one above the weapon's current tier.
        assertEquals(ForgeRules.UPGRADE_COST_BY_TIER[hero.weaponTier(first) + 1], cost);
        assertTrue(ForgeRules.applyAction(run, hero, ForgeRules.ACTION_UPGRADE_WEAPON, 0, 0));
        assertEquals(60 - cost, hero.silver);
        int tier = hero.weaponTier(first);
        hero.silver = 0;
        // With 0 silver the upgrade is refused and the tier stays as it was.
        assertFalse(ForgeRules.applyAction(run, hero, ForgeRules.ACTION_UPGRADE_WEAPON, 0, 0), "no silver, no upgrade");
        assertEquals(tier, hero.weaponTier(first));

        assertTrue(ForgeRules.applyAction(run, hero, ForgeRules.ACTION_STASH_WEAPON, 0, 0));
        assertTrue(hero.isStashed(first));
        assertTrue(ForgeRules.applyAction(run, hero, ForgeRules.ACTION_MELT_WEAPON, first.ordinal(), 0));
        // The refund is round(max(10, cost) × MELT_REFUND_RATIO), and melting resets the tier to
        // 0.
        assertEquals(Math.round(Math.max(10, cost) * ForgeRules.MELT_REFUND_RATIO), hero.silver, "melting refunds part of what was paid");
        assertEquals(0, hero.weaponTier(first));

        run.phase = RunManager.RunPhase.FIGHT;
        hero.silver = 1000;
        // Outside the FORGE phase every action is refused, and the 1000 silver stays untouched.
        assertFalse(ForgeRules.applyAction(run, hero, ForgeRules.ACTION_REROLL, 0, 0), "the forge only trades at the forge");
        assertEquals(1000, hero.silver);
    }

    @Test
    void helpingADownedAllyAtTheForgeCostsTheRevivePrice() {
        Game game = soloGame();
        RunManager run = game.run;
        Building hero = run.createHero(0, "test", Hero.BROKK.ordinal(), 1, 0, 0, false);
        Building ally = run.createHero(1, "ally", Hero.BROKK.ordinal(), 1, 0, 0, false);
        // The ally is registered so the help action can find it by id.
        run.heroesById.put(ally.id, ally);
        run.phase = RunManager.RunPhase.FORGE;
        game.wave = 4;
        ally.down = true;
        hero.silver = 1000;
        assertTrue(ForgeRules.applyAction(run, hero, ForgeRules.ACTION_HELP_PLAYER, ally.id, 0));
        // Exactly the revive price is taken, as computed for this run.
        assertEquals(1000 - ForgeRules.reviveCost(run), hero.silver);
    }

    @Test
    void aSeedGrowsATreeWhereItLands() {
        Game game = soloGame();
        game.selectedWeapon = Game.Weapon.SEED;
        game.ammo[Game.Weapon.SEED.ordinal()] = Game.Weapon.SEED.maxAmmo;
        // Pitch 0.9 aims the seed down at the floor ahead.
        game.player.pitch = 0.9f;
        pull(game, FIRE, 2, 120);
        int grown = 0;
        // Counts solid cells from y 4 up, above the four floor layers.
        for (int x = 0; x < 64; x++)
            for (int z = 0; z < 64; z++)
                for (int y = 4; y < 64; y++) if (game.world.getBlock(x, y, z) != 0) grown++;
        assertTrue(grown > 0, "no cell grew above the floor");
    }

    @Test
    void aHornBlastTurnsAShotAwayAtItsOwnSpeed() {
        Game game = soloGame();
        game.selectedWeapon = Game.Weapon.HORN;
        game.ammo[Game.Weapon.HORN.ordinal()] = Game.Weapon.HORN.maxAmmo;
        play(game, 1);
        // A shot at (8, 3.5, 10) moving +z at 12 units per second, toward the player at z 16.
        Projectile shot = new Projectile(1, true, new org.joml.Vector3f(8f, 3.5f, 10f),
                new org.joml.Vector3f(0f, 0f, 12f), 0.1f, 5f);
        game.projectiles.add(shot);
        // A single frame of fire is enough, with the horn already selected by the frame before.
        pull(game, FIRE, 1, 0);
        assertTrue(shot.deflected, "the blast caught the shot");
        // Deflection turns the shot but keeps its speed of 12.
        assertEquals(12f, shot.velocity.length(), 0.01f);
    }

    @Test
    void theHeroSkillsUltimatesAndGloryMovesActOnTheWorld() {
        // Loki's skill key blinks him ahead along his look.
        Game loki = soloGame();
        // The hero is chosen before the first frames so the skill runs as that hero.
        loki.settings.hero = Hero.LOKI.ordinal();
        play(loki, 2);
        loki.input.setKey(SKILL_KEY, true);
        play(loki, 30);
        // Starting at z 16, the blink must carry him more than 2 units along -z.
        assertTrue(loki.player.position.z < 14f, "blinked to z " + loki.player.position.z);

        // Skadi's skill lays a zone.
        Game skadi = soloGame();
        skadi.settings.hero = Hero.SKADI.ordinal();
        play(skadi, 2);
        skadi.input.setKey(SKILL_KEY, true);
        play(skadi, 30);
        assertEquals(1, skadi.heroes.zones.size());

        // Skadi's full ultimate meter, spent on the ultimate key: the blizzard kills the enemies around her.
        Game winter = soloGame();
        winter.settings.hero = Hero.SKADI.ordinal();
        // The near enemy is about 4.5 units from the player (√(2² + 4²)). The far one is over 40
        // away and must survive.
        Enemy near = enemyAt(winter, 6f, 12f), far = enemyAt(winter, 30f, 60f);
        winter.ultimate.charge = UltimateController.MAX_CHARGE;
        // The ultimate key, held through 240 frames, 4 s of play.
        winter.input.setKey(88, true);
        play(winter, 240);
        assertTrue(winter.ultimate.charge < UltimateController.MAX_CHARGE, "the meter is spent");
        assertTrue(near.dead, "health " + near.health);
        assertFalse(far.dead);
        assertEquals(1, winter.kills);

        // The melee key on a stunned enemy: the lunge kills it and a glory move takes its body.
        Game glory = soloGame();
        // The spectacle controller is not ticked by `play`, so the loop below updates it after
        // each frame.
        glory.spectacle = new SpectacleController(glory);
        Enemy stunned = enemyAt(glory, 8f, 13f);
        // The 2 s stun outlasts the 30 frames (0.5 s) the lunge is given.
        stunned.stunTimer = 2f;
        // The melee key is held down through every frame of the loop.
        glory.input.setKey(70, true);
        for (int i = 0; i < 30; i++) {
            play(glory, 1);
            glory.spectacle.update(DT);
        }
        assertTrue(stunned.dead);
        assertEquals(1, glory.kills);
        assertEquals(1, glory.spectacle.attackSystem.bodies.size(), "the glory move runs");
    }

    @Test
    void aRunePowerLastsItsSecondsOfPlay() {
        Game game = soloGame();
        // Two seconds of TYR power. After 90 frames, 1.5 s, half a second is left.
        game.runes.addPower(game.localPlayerId(), RuneManager.RuneType.TYR, 2f);
        play(game, 90);
        assertTrue(game.runes.hasPower(game.localPlayerId(), RuneManager.RuneType.TYR), "half a second of its two is left");
    }

    @Test
    void aStaggeredBossFallsToTheFinisher() {
        Game game = soloGame();
        game.loadout[0] = Game.Weapon.RIFLE;
        game.boss.startAt(new org.joml.Vector3f(16f, 2f, 8f), BossController.BossType.JOTUNN, 1f);
        boolean finisherRan = false;
        // Up to 700 frames, stopping as soon as the boss is no longer active.
        for (int i = 0; i < 700 && game.boss.active; i++) {
            // Past its entrance (state 1) the boss is staggered; staggered (state 2), the finisher starts.
            if (game.boss.getState() == 1) game.boss.triggerStagger();
            if (game.boss.getState() == 2 && !game.boss.finisher.isActive())
                game.boss.finisher.tryStart(game.localPlayerId(), game.boss.activeBoss);
            finisherRan |= game.boss.finisher.isActive();
            play(game, 1);
            // `play` does not tick enemies, so the boss's enemy body steps here.
            game.tickEnemies(DT);
        }
        assertTrue(finisherRan);
        assertFalse(game.boss.active, "the boss is gone after its defeat");
        assertEquals(1, game.kills);
    }
}
