package org.example.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.example.Localization;
import org.example.audio.Effects;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The HUD's layout anchors, the quick-chat tags as the chat shows them, the kill streak's count, a sniper shot's kills and the creative inventory's key. */
class HudRulesTest {
    private static final Game.GameOptions OPTIONS = new Game.GameOptions(1L, false, 0, null, false, null, null, null);

    @Test
    void claimsStackAlongTheirColumnAndAReleasedClaimEasesAway() {
        Game game = new Game(OPTIONS);
        game.width = 1600;
        game.height = 900;
        HudLayout layout = new HudLayout(game);
        layout.update(1f, 1f / 60f);
        layout.addOffset(HudLayout.HudElement.COMPASS, 40f);
        layout.addOffset(HudLayout.HudElement.VITALS, 50f);
        // Top columns grow down from their base (8), bottom columns up from theirs (900 - 26); a gap of 12 between.
        assertEquals(8f + 40f + 12f, layout.stackOffset(HudLayout.HudElement.MODE_SCORES));
        assertEquals(874f - 50f - 12f, layout.stackOffset(HudLayout.HudElement.CHAT));
        // Another column is not pushed.
        assertEquals(20f, layout.stackOffset(HudLayout.HudElement.OBJECTIVE));
        // A block appended to a claim starts past it.
        assertEquals(8f + 40f + 6f, layout.appendOffset(HudLayout.HudElement.COMPASS, 20f));

        // The compass stops claiming: its room shrinks by 900 px/s, it does not vanish at once.
        layout.update(1f, 1f / 60f);
        layout.update(1f, 1f / 60f);
        float below = layout.stackOffset(HudLayout.HudElement.MODE_SCORES);
        assertTrue(below > 8f && below < 8f + 66f + 12f, "" + below);
        for (int i = 0; i < 10; i++) layout.update(1f, 1f / 60f);
        assertEquals(8f, layout.stackOffset(HudLayout.HudElement.MODE_SCORES));
    }

    @Test
    void aQuickChatTagShowsAsItsPhraseAndOtherTextStaysAsTyped() {
        Localization.setLanguage("en");
        Game game = new Game(OPTIONS);
        game.chat.addLine("Astrid", QuickChat.toTag(2), false, false);
        game.chat.addLine("Bjorn", "#q99#", false, false);
        game.chat.addLine("Bjorn", "#quit", false, false);
        assertEquals(Localization.translate("qchat.gg"), game.chat.messages.get(0).text());
        assertEquals("#q99#", game.chat.messages.get(1).text());
        assertEquals("#quit", game.chat.messages.get(2).text());
    }

    @Test
    void killsWithinTheWindowCallAMultiKillOnceEachAndAPauseStartsTheStreakAfresh() {
        Game game = PlayerCombatTest.soloGame();
        float[][] samples = new float[Effects.SoundEvent.values().length][];
        Arrays.fill(samples, new float[64]);
        game.audio = Effects.create(samples);
        List<Effects.SoundEvent> heard = new ArrayList<>();
        Effects.SoundListener captions = Effects.soundListener;
        Effects.soundListener = (event, positional, x, y, z, gain, bucket) -> heard.add(event);
        try {
            float[] left = new float[4096], right = new float[4096];
            int[] multiKills = new int[4];
            for (int i = 0; i < 4; i++) {
                // Half a second between the first three kills; two seconds before the fourth.
                game.tickHud(i == 3 ? 2f : 0.5f);
                heard.clear();
                game.combat.damageMob(PlayerCombatTest.enemyAt(game, 8f, 8f - i), 1000f, new Vector3f());
                game.audio.render(left, right, left.length);
                multiKills[i] = (int) heard.stream().filter(e -> e == Effects.SoundEvent.MULTI_KILL).count();
                assertEquals(1, heard.stream().filter(e -> e == Effects.SoundEvent.KILL_CRUNCH).count(), "kill " + i);
            }
            assertEquals("[0, 1, 1, 0]", Arrays.toString(multiKills));
        } finally {
            Effects.soundListener = captions;
        }
    }

    @Test
    void aSniperShotThroughTwoFoesCountsBothKillsForItsBonus() {
        Game game = PlayerCombatTest.soloGame();
        Enemy near = PlayerCombatTest.enemyAt(game, 20f, 8f), far = PlayerCombatTest.enemyAt(game, 30f, 8f);
        game.eyePos.set(8f, near.position.y, 8f);
        game.aimDir.set(1f, 0f, 0f);
        int before = game.score;
        // A full charge flies straight; without steady aim each kill of the shot is worth 2 x 250 beside the kills' own score.
        game.weaponCtl.fireSniper(new Vector3f(game.eyePos), 1f);
        assertTrue(near.dead && far.dead);
        assertTrue(game.score - before > 2 * 2 * 250, "score " + (game.score - before));
    }

    @Test
    void eOpensTheCreativeInventoryInPlay() {
        Game game = PlayerCombatTest.soloGame();
        WorldSession creative = new WorldSession(game);
        creative.active = true;
        game.input.setKey(GLFW.GLFW_KEY_E, true);
        creative.update(1f / 60f);
        assertTrue(creative.inventory.open);
    }
}
