/*
 * Draws player name text, and for bot names draws the stripped name followed by a drawn BOT badge.
 * BotManager decides which names are bots and strips the suffix; measureBot sizes the badge so
 * layout and drawing agree.
 */
package org.example.hud;

import org.example.render.Canvas;

final class NameTagRenderer {
   private static final int BOT_TAG_COLOR = 9413560;

   private NameTagRenderer() {
      super();
   }

   /**
    * Returns the horizontal space used so callers can place what follows. A bot name adds a gap of
    * 0.35 * size plus the badge width; the badge is 0.62 of the text size and sits 0.14 * size
    * lower.
    */
   static float drawTextLine(Canvas canvas, String text, float x, float y, float size, int color, float alpha) {
      if (!BotManager.isBotName(text)) {
         canvas.drawText(text, x, y, size, color, alpha, 1, 0.02F);
         float width = canvas.measureText(text, size, 1, 0.02F);
         return width;
      } else {
         String name = BotManager.stripSuffix(text);
         canvas.drawText(name, x, y, size, color, alpha, 1, 0.02F);
         float nameWidth = canvas.measureText(name, size, 1, 0.02F) + size * 0.35F;
         float badgeSize = size * 0.62F;
         float badgeWidth = drawBotBadge(canvas, x + nameWidth, y + size * 0.14F, badgeSize, alpha);
         return nameWidth + badgeWidth;
      }
   }

   /**
    * Centers name, gap and badge as one block: with centerX 100, name width 40, size 10 (gap 3)
    * and badge width 20, left is 100 - 63 / 2 = 68.5.
    */
   static void drawCentered(Canvas canvas, String text, float centerX, float y, float size, int color, float alpha) {
      if (!BotManager.isBotName(text)) {
         canvas.drawTextCentered(text, centerX, y, size, color, alpha, 1, 0.06F);
      } else {
         String name = BotManager.stripSuffix(text);
         float badgeSize = size * 0.62F;
         float nameWidth = canvas.measureText(name, size, 1, 0.06F);
         float badgeWidth = measureBot(canvas, badgeSize);
         float gap = size * 0.3F;
         float left = centerX - (nameWidth + gap + badgeWidth) / 2.0F;
         canvas.drawText(name, left, y, size, color, alpha, 1, 0.06F);
         drawBotBadge(canvas, left + nameWidth + gap, y + size * 0.14F, badgeSize, alpha);
      }
   }

   private static float measureBot(Canvas canvas, float size) {
      // Text width plus 0.45 * size of padding on each side; drawBotBadge starts the text at that
      // offset.
      return canvas.measureText("BOT", size, 1, 0.2F) + size * 0.9F;
   }

   private static float drawBotBadge(Canvas canvas, float x, float y, float size, float alpha) {
      float width = measureBot(canvas, size);
      // The badge is 1.45 times the text size tall with a bottom strip at least 1 unit thick, and
      // the text is centered vertically by (height - size) / 2.
      float height = size * 1.45F;
      canvas.fillRect(x, y, width, height, 9413560, 0.9F * alpha);
      canvas.fillRect(x, y + height - Math.max(1.0F, size * 0.12F), width, Math.max(1.0F, size * 0.12F), 4872296, 0.9F * alpha);
      canvas.drawText("BOT", x + size * 0.45F, y + (height - size) / 2.0F, size, 1844272, alpha, 1, 0.2F);
      return width;
   }
}
