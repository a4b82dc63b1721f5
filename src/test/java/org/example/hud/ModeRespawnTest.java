package org.example.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.example.portmap.RelayHub;
import org.junit.jupiter.api.Test;

/** A hosted round's death and respawn, and the bots' state as the host reads it, through the game's own ticks. */
class ModeRespawnTest {

    /** The solo test world hosting a started round of the given mode over a local relay. */
    private static Game hostRound(int mode) {
        Game game = PlayerCombatTest.soloGame();
        game.setSession(MultiplayerSession.openLocal(game, true, RelayHub.createLocal(bytes -> { }, id -> { })));
        game.session.inLobby = false;
        game.modes.setRequestedMode(mode);
        game.modes.prepareMatch();
        game.modes.startMatch();
        return game;
    }

    /** Kills the local player with a lethal hit and steps the multiplayer tick for the given seconds; the seconds it stayed dead. */
    private static float dieAndWait(Game game, float seconds) {
        game.combat.takeDamage(game.player.health + 1000f);
        assertEquals(Game.GameState.DEAD, game.state);
        float dead = 0f;
        for (; dead < seconds && game.state == Game.GameState.DEAD; dead += PlayerCombatTest.DT) game.tickMultiplayer(PlayerCombatTest.DT);
        return dead;
    }

    @Test
    void aFreeForAllDeathCountsDownAndRespawnsButSpleefKeepsTheFallenOut() {
        Game game = hostRound(ModeController.FFA_ID);
        float dead = dieAndWait(game, 10f);
        assertEquals(Game.GameState.PLAYING, game.state, "the countdown ran out and brought the player back");
        assertTrue(dead > 4.5f && dead < 5.5f, "after the five seconds' delay: " + dead);
        assertEquals(game.player.maxHealth, game.player.health);

        Game spleef = hostRound(ModeController.SPLEEF_ID);
        dieAndWait(spleef, 10f);
        assertEquals(Game.GameState.DEAD, spleef.state, "spleef has no respawn: the spectator takes over");
    }

    @Test
    void aSpleefPlayerWhoFallsBelowTheFloorIsOut() {
        Game game = hostRound(ModeController.SPLEEF_ID);
        // The round starts 1.2 s in; a fall counts from 1.5 s into it, and a lone player's round ends 3 s in.
        for (float t = 0f; t < 2f; t += PlayerCombatTest.DT) game.tickModes(PlayerCombatTest.DT);
        game.player.position.y = game.modes.spleefMode.getFloorY() - 10f;
        for (float t = 0f; t < 2f && game.state == Game.GameState.PLAYING; t += PlayerCombatTest.DT) game.tickModes(PlayerCombatTest.DT);
        assertEquals(Game.GameState.DEAD, game.state, "fallen out of the arena: " + game.player.position);
    }

    @Test
    void thePauseMenusSelfRespawnKillsTheHostsPlayerOnline() {
        Game game = hostRound(ModeController.FFA_ID);
        game.pause();
        // Paused online, the player rests (zen) and is held invulnerable.
        for (int i = 0; i < 90; i++) game.zen.update(PlayerCombatTest.DT);
        assertTrue(game.player.invulnerableTime > 0f);
        assertTrue(game.extras.canRespawn(), "offered while paused");
        game.extras.respawn();
        assertEquals(Game.GameState.DEAD, game.state);
        assertEquals(1, game.localDeaths, "the host booked the death");
    }

    @Test
    void aBotsStatePacketGivesTheHostItsHealth() throws Exception {
        Game game = PlayerCombatTest.soloGame();
        game.setSession(MultiplayerSession.hostOnPort(game, true, 0));
        try {
            game.bots.targetCount = 2;
            for (int i = 0; i < 40; i++) { game.session.tick(); game.bots.update(0.1f); }
            game.session.inLobby = false;
            Bot bot = game.bots.bots.get(0);
            for (int i = 0; i < 20; i++) { game.session.tick(); game.bots.update(0.05f); }
            assertTrue(bot.physics.health > 0f, "the bot is in the round");
            assertEquals(Math.round(bot.physics.health), Math.round(game.session.players.get(bot.botId).health));
        } finally {
            game.session.getLink().shutdown();
        }
    }
}
