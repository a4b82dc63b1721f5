package org.example.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.example.Localization;
import org.junit.jupiter.api.Test;

/** The HUD's layout anchors and the quick-chat tags as the chat shows them. */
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
}
