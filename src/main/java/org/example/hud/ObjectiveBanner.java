/*
 * Picks a one-line objective for the HUD from the game's state and fades it in and out on screen.
 * update must run before drawBanner: it refreshes currentText and restarts the age clock only when
 * the part of the text before its first code-2 character changes, so a change that lies only after
 * that character keeps the banner's age and does not replay the fade-in. drawBanner returns the
 * height it used, or zero while hidden.
 */
package org.example.hud;

import org.example.Localization;
import org.example.render.Canvas;

final class ObjectiveBanner {

   private static final float SPAN = 6f;

   private final Game game;

   private String lastText = "";
   private String currentText = "";

   /**
    * Time since the text last changed; 99 marks the hidden state, and update sets it back to 99
    * whenever the text turns empty.
    */
   private float age = 99f;

   private String overrideText = "";
   /**
    * Counted down by delta on every update and allowed to go negative; resolveText uses the
    * override only while this stays above zero.
    */
   private float overrideTime;

   ObjectiveBanner(Game game) {
      this.game = game;
   }

   /**
    * A null text clears the override; otherwise it wins over every other rule in resolveText for
    * 1.2 seconds of accumulated delta.
    */
   void setOverride(String text) {
      overrideText = text == null ? "" : text;
      overrideTime = 1.2f;
   }

   void update(float delta) {
      age += delta;
      overrideTime -= delta;
      String raw = resolveText();
      String core = raw.isEmpty() ? "" : trimAtControl(raw);
      if (!core.equals(lastText)) {
         lastText = core;
         // Example: the text goes from empty to the survive line, so age becomes 0 and the fade-in
         // starts; later it goes empty, so age becomes 99.
         age = raw.isEmpty() ? 99f : 0f;
      }
      currentText = raw;
   }

   // cut the text at the first control character (code 2), if any
   private static String trimAtControl(String text) {
      int cut = text.indexOf(2);
      return cut < 0 ? text : text.substring(0, cut);
   }

   /**
    * The order of checks sets priority: override, then the states that hide the banner, then the
    * PvP frag goal, then a live boss (only stages 1 and 2 give text), then the countdown before a
    * wave, then the hunt line, else survive.
    */
   private String resolveText() {
      if (overrideTime > 0f && !overrideText.isEmpty()) return overrideText;
      if (game.state != Game.GameState.PLAYING || game.menu.isOpen() || game.hud.killFeed.hasPending()
            || game.loadingScreen.isVisible()) return "";
      if (game.pvpMode) {
         Scoreboard board = game.session == null ? null : game.session.scoreboard;
         if (board == null) return "";
         return board.killLimit > 0
               ? Localization.encodeTemplate("obj.frags", board.killLimit)
               : Localization.rawText("obj.frags_time");
      }
      if (game.boss.active && game.boss.activeBoss != null && !game.boss.activeBoss.dead) {
         int stage = game.boss.getState();
         if (stage == 2) {
            return Localization.rawText("obj.boss_finish");
         }
         if (stage == 1) {
            return Localization.encodeTemplate("obj.boss", Localization.rawText(game.boss.activeBoss.type.nameKey()));
         }
         return "";
      }
      if (game.wave <= 0) return "";
      if (!game.waves.active) {
         return game.waves.countdown > 0f
               ? Localization.encodeTemplate("obj.prepare", game.wave + 1) : "";
      }
      int enemies = game.enemies.size();
      // Example: 3 enemies left with none pending gives the hunt line with 3; 6 enemies, or any
      // still pending, gives survive.
      if (enemies > 0 && enemies <= 5 && game.waves.pending() == 0) {
         return Localization.encodeTemplate("obj.hunt", enemies);
      }
      return Localization.rawText("obj.survive");
   }

   float drawBanner(Canvas canvas, float scale, float x, float y) {
      if (!game.settings.cosmetics.objectiveHints || currentText.isEmpty()) return 0f;
      float p = KillFeed.easeOut(KillFeed.progress(age, 0f, 0.35f));
      float out = 1f - KillFeed.easeIn(KillFeed.progress(age, SPAN, 0.8f));
      float alpha = p * out;
      // p eases in over the first 0.35 of age and out eases down over 0.8 starting at SPAN; below
      // 0.01 the banner counts as hidden and reserves no space.
      if (alpha <= 0.01f) return 0f;
      String text = Localization.decodeTemplate(currentText);
      float fsize = (game.settings.cosmetics.viewer ? 16 : 13) * scale;
      // The text slides in from 10 * scale to the right while p goes from 0 to 1.
      float dx = 10f * scale * (1f - p);
      canvas.fillCircle(x + 4f * scale + dx, y + fsize * 0.4f, 3.5f * scale, 0xFFD257, alpha);
      canvas.drawTextShadow(text, x + 14f * scale + dx, y, fsize, alpha * 0.75f, 1, 0.1f);
      canvas.drawText(text, x + 14f * scale + dx, y, fsize, 0xF4EAD4, alpha * 0.92f, 1, 0.1f);
      return fsize * 1.3f;
   }
}
