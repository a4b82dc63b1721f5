package org.example.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The death screen's tip follows what killed the player. */
class DeathTipsTest {
    @Test
    void aFoesProjectileThatKillsThePlayerGivesThatFoesTip() {
        Game game = PlayerCombatTest.soloGame();
        // As ProjectileSystem hits the player: no attacker, the thrower's code for this one hit.
        game.attackerId = -1;
        game.causeCode = EntityIcons.enemyCode(Enemy.Type.GRUNT);
        game.combat.takeDamage(1000f);
        game.causeCode = -1;
        assertEquals(Game.GameState.DEAD, game.state);
        assertEquals("tip.death.grunt", DeathTips.getDeathTip(game.deathInfo.getCause(), false));
    }
}
