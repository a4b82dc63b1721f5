/*
 * Plays hosted rounds in one process: a local RelayHub stands in for the network, and its
 * endpoints stand in for joined players. Kills reported to the MultiplayerSession reach the
 * ModeController's current mode, which scores them and may end the round on the session's
 * Scoreboard. hostRound sets the session up in a fixed order: attach it, add the players, set the
 * kill limit, leave the lobby, then request, prepare and start the mode. Further tests drive
 * modifiers, waves, the sandbox, bots over a real port and the siege meteor on both host and
 * client.
 */
package org.example.hud;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.example.portmap.Controls;
import org.example.terrain.Finalizer;
import org.example.terrain.World;
import org.example.portmap.RelayHub;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/** The modes' rules as a hosted round plays them: the session's kills go to the mode, which ends the round. */
class ModeRulesTest {

    /** A host (id 0) with three joined players (ids 1 to 3) whose round of the given mode has started. */
    private static Game hostRound(int mode) {
        Game game = PlayerCombatTest.soloGame();
        // The hub's send and id callbacks discard everything, so nothing leaves the process.
        RelayHub hub = RelayHub.createLocal(bytes -> { }, id -> { });
        MultiplayerSession session = MultiplayerSession.openLocal(game, true, hub);
        game.setSession(session);
        // Each endpoint's id becomes the key and name suffix of a RemotePlayer, giving ids 1 to 3
        // beside the host's 0.
        for (int i = 0; i < 3; i++) {
            Controls link = hub.createEndpoint(bytes -> { });
            session.players.put(link.id, new RemotePlayer(link.id, "p" + link.id, link));
        }
        // A frag limit of 2 ends free-for-all; the team deathmatch test shows it does not end that
        // mode.
        session.worldState.killLimit = 2;
        session.inLobby = false;
        // Request, prepare, start: the same order as the hosted tests in ModeRespawnTest.
        game.modes.setRequestedMode(mode);
        game.modes.prepareMatch();
        game.modes.startMatch();
        return game;
    }

    /**
     * Killer -1 stands for a death without a killer, as the gun game test uses it; the remaining
     * arguments stay fixed.
     */
    private static void kill(Game game, int victim, int killer) {
        game.session.reportKill(victim, killer, null, false, 0, false);
    }

    @Test
    void teamDeathmatchScoresForTheTeamAndEndsAtTheTeamGoalNotAPlayersFragLimit() {
        Game game = hostRound(ModeController.TDM_ID);
        ModeController modes = game.modes;
        Teams teams = modes.teams;
        // Four players split into two teams, so the first team holds two.
        assertEquals(2, teams.countTeam(Teams.FIRST));
        // Searches from id 1 for the host's one teammate.
        int mate = 1;
        while (!teams.sameTeam(0, mate)) mate++;
        // The host's team is {0, mate}, so if mate is 2 or 3, id 1 is a foe; only mate 1 makes 2
        // the foe.
        int foe = mate == 1 ? 2 : 1;
        kill(game, mate, 0);
        assertEquals(0, modes.teamScores[teams.teamOf(0)], "a teammate's kill scores nothing");
        // Two foe kills give the team 2, and with the teammate kill the host holds three frags.
        kill(game, foe, 0);
        kill(game, foe, 0);
        // Three frags for the host, above the frag limit of 2; the team goal with four players is 4.
        assertFalse(game.session.worldState.finished);
        assertEquals(2, modes.teamScores[teams.teamOf(0)]);
        // The mate's two foe kills lift the team to 4, the goal, and the board finishes.
        kill(game, foe, mate);
        kill(game, foe, mate);
        Scoreboard board = game.session.worldState;
        assertTrue(board.finished);
        assertEquals(teams.teamOf(0), modes.winnerTeam);
        assertEquals(teams.teamOf(0), teams.teamOf(board.winnerId()), "the winner is of the winning team");
    }

    @Test
    void freeForAllEndsAtTheFragLimitWithTheTopFragger() {
        Game game = hostRound(ModeController.FFA_ID);
        // Player 2 reaches the kill limit of 2 with these two kills.
        kill(game, 1, 2);
        kill(game, 3, 2);
        assertTrue(game.session.worldState.finished);
        assertEquals(2, game.session.worldState.winnerId());
    }

    @Test
    void gunGameAdvancesTheKillersWeaponDemotesOnSuicideAndTheLastLevelWins() {
        Game game = hostRound(ModeController.GUNGAME_ID);
        ModeController modes = game.modes;
        kill(game, 1, 2);
        // One kill moves killer 2 from level 0 to level 1, whose weapon is then its only choice.
        assertArrayEquals(new Game.Weapon[] {GunGameMode.LEVEL_WEAPONS[1]}, modes.gunGameMode.getWeaponChoices(2));
        // Player 2 drops from level 1 to 0.
        kill(game, 2, -1);
        assertEquals(0, modes.scoreOf(2), "a death without a killer drops a level");
        // Player 3 climbs to the last level; its frags are far over the limit of 2, yet the round
        // goes on.
        for (int i = 0; i < GunGameMode.LEVEL_WEAPONS.length - 1; i++) kill(game, 1, 3);
        assertFalse(game.session.worldState.finished, "frags alone do not end gun game");
        // A kill made at the last level wins.
        kill(game, 1, 3);
        assertTrue(game.session.worldState.finished);
        assertEquals(3, game.session.worldState.winnerId());
    }

    @Test
    void lokisModifiersAlsoComeFromTheHostsTypedCommand() {
        Game game = hostRound(ModeController.LOKI_ID);
        // The host's chat command turns the modifier on as Loki's rules would.
        game.chat.submit("/hyper");
        assertTrue(game.modifiers.isActive(ModifierManager.Modifier.HYPER));
        // The game's tick plays it (twice the speed) and counts its 25 s down.
        game.menu = new MenuScreen2(game);
        game.tickModes(0.5f);
        assertEquals(2f, PlayerController.speedMultiplier);
        // Another 50 × 0.5 s = 25 s, with the first 0.5 s making 25.5 s, so the 25 s modifier has
        // run out and the speed is back to 1.
        for (int i = 0; i < 50; i++) game.tickModes(0.5f);
        assertFalse(game.modifiers.isActive(ModifierManager.Modifier.HYPER));
        assertEquals(1f, PlayerController.speedMultiplier);
    }

    @Test
    void aMeteorOfTheModifierDropsAPodFromTheSky() {
        Game game = PlayerCombatTest.soloGame();
        game.modifiers.activateFor(ModifierManager.Modifier.METEORS, 5f);
        // One update of the meteor modifier places a single spawn point of kind POD.
        game.modifiers.update(PlayerCombatTest.DT);
        assertEquals(1, game.spawns.points.size());
        assertEquals(Spawns.SpawnKind.POD, game.spawns.points.get(0).kind);
    }

    @Test
    void aRunsLastStandStillStandingWhenItsWaveIsClearedIsHeld() {
        Game game = PlayerCombatTest.soloGame();
        game.world.preset = org.example.terrain.WorldPreset.values()[0];
        game.match.startRun();
        // With wave 4 running and the flyers active, one wave tick holds one flyer.
        game.spawns.startWave(4);
        game.ai.flyers.active = true;
        game.tickWaves(PlayerCombatTest.DT);
        assertEquals(1, game.ai.flyers.heldCount);
        // autoClear and a felled boss end a wave by finish alone: the same clear.
        game.spawns.startWave(6);
        game.ai.flyers.active = true;
        game.spawner.finish();
        assertEquals(2, game.ai.flyers.heldCount);
    }

    @Test
    void aNetworkedMatchEntersTheSandboxWithoutCountingAsCheats() {
        Game game = PlayerCombatTest.soloGame();
        // A client session (false) on a local relay is the live match.
        game.setSession(MultiplayerSession.openLocal(game, false, RelayHub.createLocal(bytes -> { }, id -> { })));
        // A single sandbox update enters the sandbox because a session is set.
        game.sandbox.update(PlayerCombatTest.DT);
        assertTrue(game.sandbox.active, "the live match runs as the sandbox's match");
        assertFalse(game.cheats.isBlocked(), "achievements and the run count");
    }

    @Test
    void infectionTurnsTheSlainIntoDraugrAndTheDraugrTakeTheRoundWhenNoneAreLeft() {
        Game game = hostRound(ModeController.INFECTION_ID);
        ModeController modes = game.modes;
        InfectionMode infection = modes.infectionMode;
        Scoreboard board = game.session.worldState;
        // A 10 s limit, shorter than an infection round.
        board.timeLimit = 10;
        // Waits up to 20 × 0.1 s = 2 s for the first round to begin.
        for (int i = 0; i < 20 && infection.round == 0; i++) modes.update(0.1f);
        assertEquals(1, infection.round);
        int draugr = infection.firstDraugr;
        // Of ids 0 to 3, only firstDraugr starts as draugr.
        for (int id = 0; id < 4; id++) assertEquals(id == draugr, infection.isDraugr(id));
        // The first victim is 1 when the host is the draugr, else the host.
        int first = draugr == 0 ? 1 : 0;
        kill(game, first, draugr);
        assertTrue(infection.isDraugr(first));
        // After this one infecting kill, the draugr's score reads 2.
        assertEquals(2, modes.scoreOf(draugr));
        // The new draugr slays everyone left.
        for (int id = 0; id < 4; id++) if (!infection.isDraugr(id)) kill(game, id, first);
        // One update notices no Einherjar remain and moves to phase 1.
        modes.update(0.1f);
        assertEquals(1, infection.phase, "the round ends once every Einherjar has turned");
        // Its rounds outlast the shorter lobby time (10 s): the round raised the limit, the clock plays on.
        for (int i = 0; i < 120; i++) { modes.update(0.1f); board.update(0.1f); }
        assertFalse(board.finished);
        assertEquals(2, infection.round);
    }

    @Test
    void aFlagCarrierAloneIsTheBotsFirstTargetAndTheHostComesBackOnItsTeamsSide() {
        Game game = hostRound(ModeController.CTF_ID);
        ModeController modes = game.modes;
        CaptureTheFlagMode ctf = modes.ctfMode;
        BotTactics tactics = new BotTactics(game);
        // Teams are 0 and 1, so this is the team player 1 is not on.
        int foes = 1 - modes.teams.teamOf(1);
        RemotePlayer thief = game.session.players.get(1);
        thief.alive = true;
        // Standing alive on the foes' base, one mode update hands player 1 their flag.
        thief.position.set(ctf.basePositions[foes]);
        modes.update(0.1f);
        assertEquals(1, ctf.carriers[foes], "it took the flag off the foes' base");
        // The carrier costs 2.5 for the bots' tactics; an ordinary player costs 1.
        assertEquals(2.5f, tactics.getCost(1));
        assertEquals(1f, tactics.getCost(2), "a player without a flag is no special target");
        // The finalizer's pick (open and flat) lies on the foes' side of the host, the host's own side has another.
        float side = modes.teams.teamOf(0) == 0 ? -12f : 12f;
        float dirX = (float) Math.cos(modes.cameraAngle) * side, dirZ = (float) Math.sin(modes.cameraAngle) * side;
        World world = game.world;
        // The two markers sit mirrored about the spawn; the respawn is expected at the second.
        world.markers.add(new Finalizer.Marker(world.spawnX - dirX, 4f, world.spawnZ - dirZ, 0.6f, 1f, 3f));
        world.markers.add(new Finalizer.Marker(world.spawnX + dirX, 4f, world.spawnZ + dirZ, 0f, 0f, 3f));
        // A lethal hit, then up to 1000 multiplayer ticks until the respawn leaves DEAD.
        game.combat.takeDamage(game.player.health + 1000f);
        for (int i = 0; i < 1000 && game.state == Game.GameState.DEAD; i++) game.tickMultiplayer(PlayerCombatTest.DT);
        assertEquals(world.spawnX + dirX, game.player.position.x, 0.01f);
        assertEquals(world.spawnZ + dirZ, game.player.position.z, 0.01f);
    }

    @Test
    void aSlainBotsSoulLiesForTheFoesAndIsNotItsOwnPickup() throws Exception {
        Game game = PlayerCombatTest.soloGame();
        game.overlay = new HudController(game); // the bots' pings land there
        // Port 0 lets the system choose a free port; finally shuts the link down even when an
        // assertion fails.
        game.setSession(MultiplayerSession.hostOnPort(game, true, 0));
        try {
            game.bots.targetCount = 2; // the host and the bot, alone in the round
            // 40 steps of 0.1 s let the bot join before the round.
            for (int i = 0; i < 40; i++) { game.session.tick(); game.bots.update(0.1f); }
            game.session.inLobby = false;
            game.modes.setRequestedMode(ModeController.SOULS_ID);
            game.modes.prepareMatch();
            game.modes.startMatch();
            Bot bot = game.bots.bots.get(0);
            RemotePlayer victim = game.session.players.get(bot.botId);
            // Up to 40 rounds of a 1000-damage shot at the victim's own position, stopping at its
            // first death.
            for (int i = 0; i < 40 && victim.deaths == 0; i++) {
                bot.physics.invulnerableTime = 0f; // past its spawn's grace
                game.session.sendProjectileFire(victim, 1000f, new Vector3f(), 0, new Vector3f(victim.position));
                game.bots.update(0.05f);
                game.session.tick();
                game.modes.update(0.05f);
            }
            assertEquals(1, victim.deaths);
            assertEquals(1, game.modes.soulsMode.souls.size(), "its soul lies where it fell");
        } finally {
            game.session.getLink().shutdown();
        }
    }

    @Test
    void aSiegeAttackerLookingDownCallsTheMeteorOnTheFloorBelow() {
        Game game = hostRound(ModeController.SIEGE_ID);
        // Puts the host on the attacking team, which the meteor needs.
        game.modes.teams.teamByPlayer.put(0, Siege.TEAM_ATTACK);
        lookDownAndCallTheMeteor(game);
        assertEquals(1, game.spawns.points.size(), "the ray down hits the floor and a pod drops there");
    }

    @Test
    void aSiegeAttackerOnAClientSendsItsMeteorToTheHost() {
        Game game = PlayerCombatTest.soloGame();
        List<byte[]> sent = new ArrayList<>();
        // A relay client whose outgoing messages are collected in sent.
        game.setSession(MultiplayerSession.joinRelay(game, sent::add, "attacker"));
        game.session.inLobby = false;
        // The siege state is set by hand, as no mode was started on this client.
        game.modes.currentMode = ModeController.SIEGE_ID;
        game.modes.siege.enabled = true;
        game.modes.teams.active = true;
        game.modes.siege.update(PlayerCombatTest.DT, true);
        // The team is assigned after the first siege update.
        game.modes.teams.teamByPlayer.put(game.getLocalPlayerId(), Siege.TEAM_ATTACK);
        lookDownAndCallTheMeteor(game);
        byte[] last = sent.get(sent.size() - 1);
        // Byte 5 of the last message carries its type, 11.
        assertEquals(11, last[5], "the meteor wish goes to the host as message 11");
        assertEquals(0, game.spawns.points.size(), "and only the host drops it");
    }

    /** Far from the fortress at the world's origin, the local attacker looks straight down and presses the meteor key. */
    private static void lookDownAndCallTheMeteor(Game game) {
        // Away from the fortress at the origin, at (28, 2, 28).
        game.player.resetTo(28f, 2f, 28f);
        // A pitch of π/2 looks straight down.
        game.player.pitch = (float) (Math.PI / 2);
        game.input.markPressed(78);
        // One siege update reads the pressed key and calls the meteor.
        game.modes.siege.update(PlayerCombatTest.DT, true);
    }
}
