/*
 * Draws one map-selection card: a titled panel, a 16:9 preview with a square top image, and a
 * caption band. The square image is either inset in the preview's lower-right corner or stacked
 * below it. Images come from the MapPreviews cache held in thumbnails; until a preview has an
 * image, a spinning arc and a status line are drawn instead. For a level index the registry
 * doesn't know, the card acts as the random slot. It rotates through registered levels that
 * already have a preview, holds each for 3.2 seconds of game time and fades from the previous one
 * over 0.6 seconds. That rotation lives in three fields, so every random card drawn through one
 * instance shows the same rotation.
 */
package org.example.hud;

import org.example.Localization;
import org.example.hud.MapPreviews.PreviewState;
import org.example.render.Canvas;
import org.example.render.ScreenFilter;
import org.example.terrain.LevelRegistry;

final class LevelCardRenderer
{
    final MapPreviews thumbnails = new MapPreviews();
    private final Game game;
    /**
     * Level the random slot currently shows, or -1 before any level with a preview has been found;
     * previousIndex is the one being faded out.
     */
    private int currentIndex = -1;
    private int previousIndex = -1;
    /**
     * Time of the last rotation step, compared against game.time for both the 3.2-second hold and
     * the 0.6-second crossfade.
     */
    private float lastChangeTime = -100f;

    LevelCardRenderer(final Game game)
    {
        this.game = game;
    }

    /**
     * Top band of 72, a 16:9 image over the width less 26 on each side, an optional 10 gap plus
     * square image when stacked, then a 76 caption band, all scaled by ui. Example: width 400, ui
     * 1 gives inner 348, image height 195.75 and height 343.75; stacked adds 358 for 701.75.
     */
    static float computeCardHeight(final float width, final float ui, final boolean stacked)
    {
        final float inner = width - 52f * ui;
        return 72f * ui + inner * 9f / 16f + (stacked ? 10f * ui + inner : 0f) + 76f * ui;
    }

    // Draws one map card and returns its height; when stacked, the square image sits
    // below the preview instead of in its corner.
    float drawCard(final WidgetRenderer ui, final int levelIndex, final float x, final float y,
                   final float width, final float scale, final boolean stacked)
    {
        final Canvas canvas = game.canvas;
        final float height = computeCardHeight(width, scale, stacked);
        // Any index the registry can't find is drawn as the random slot.
        final boolean randomSlot = LevelRegistry.findLevel(levelIndex) == null;
        ui.drawPanel(x, y, width, height, randomSlot ? Localization.translate("map.random") : LevelRegistry.levelName(levelIndex));

        final float imageX = x + 26f * scale;
        final float imageY = y + 72f * scale;
        final float imageW = width - 52f * scale;
        final float imageH = imageW * 9f / 16f;
        // The inset square is 62% of the preview height and sits 6 in from the preview's
        // lower-right corner.
        final float levelSize = stacked ? imageW : imageH * 0.62f;
        final float levelX = stacked ? imageX : imageX + imageW - levelSize - 6f * scale;
        final float levelY = stacked
            ? imageY + imageH + 10f * scale
            : imageY + imageH - levelSize - 6f * scale;

        // -1 here means the random slot has no level with a ready preview yet, so preview stays
        // null and the placeholder is drawn.
        final int shownLevel = randomSlot ? advanceSelection() : levelIndex;
        final PreviewState preview = shownLevel >= 0 ? thumbnails.getPreview(shownLevel, !randomSlot) : null;

        // The frame behind the preview is drawn whether or not the image is ready.
        canvas.drawRect(imageX - 2f * scale, imageY - 2f * scale, imageW + 4f * scale, imageH + 4f * scale, 1f);
        if (stacked)
        {
            canvas.drawRect(levelX - 2f * scale, levelY - 2f * scale, levelSize + 4f * scale, levelSize + 4f * scale, 1f);
        }
        if (preview != null && preview.hasImage())
        {
            // The canvas batch is ended before ScreenFilter draws textures, so the panel and
            // frames already queued come first.
            canvas.endBatch();
            // Example: 0.3 seconds after a rotation step the new images draw at alpha 0.5; real
            // levels always draw at 1.
            final float crossfade = randomSlot ? Math.min(1f, (game.time - lastChangeTime) / 0.6f) : 1f;
            // During a fade the outgoing level is drawn fully opaque first, and the incoming one
            // is blended over it at the crossfade alpha.
            final PreviewState outgoing = randomSlot && crossfade < 1f && previousIndex >= 0 ? thumbnails.getPreview(previousIndex, false) : null;
            if (outgoing != null && outgoing.hasImage())
            {
                ScreenFilter.drawTexture(outgoing.viewImage, imageX, imageY, imageX + imageW, imageY + imageH, game.width, game.height, 1f);
                ScreenFilter.drawTexture(outgoing.topImage, levelX, levelY, levelX + levelSize, levelY + levelSize, game.width, game.height, 1f);
            }
            ScreenFilter.drawTexture(preview.viewImage, imageX, imageY, imageX + imageW, imageY + imageH, game.width, game.height, crossfade);
            ScreenFilter.drawTexture(preview.topImage, levelX, levelY, levelX + levelSize, levelY + levelSize, game.width, game.height, crossfade);
            canvas.drawOutline(imageX, imageY, imageW, imageH, Math.max(1f, 1.5f * scale), 0xC9A14E, 0.9f);
            canvas.drawOutline(levelX, levelY, levelSize, levelSize, Math.max(1f, 2f * scale), 0xC9A14E, 1f);
            if (!stacked)
            {
                canvas.drawOutline(levelX - 1.5f * scale, levelY - 1.5f * scale, levelSize + 3f * scale, levelSize + 3f * scale, Math.max(1f, 1.2f * scale), 0xFFFFFF, 0.8f);
            }
            // The badge only goes on real levels that MapPreviews marks as duel maps, never on the
            // random slot.
            if (!randomSlot && MapPreviews.isDuelMap(levelIndex))
            {
                final String tag = Localization.translate("map.large_tag");
                final float tagWidth = canvas.measureText(tag, 12f * scale, 1, 0.2f) + 20f * scale;
                canvas.drawBadge(imageX + 8f * scale, imageY + 8f * scale, tagWidth, 22f * scale,
                    0xF5C542, 1f, 4, 1.5f * scale);
                canvas.drawText(tag, imageX + 18f * scale, WidgetRenderer.centerTextY(imageY + 8f * scale, 22f * scale, 12f * scale),
                    12f * scale, 0x24180B, 1f, 1, 0.2f);
            }
        }
        else
        {
            // The placeholder arc turns with game.time, its start growing by 3 per second and
            // spanning 4.2. The text reads "no preview" only when the cache reports a failure.
            final float cx = imageX + imageW / 2f;
            final float cy = imageY + imageH / 2f - 8f * scale;
            final float sweep = game.time * 3f;
            canvas.drawFrame(cx, cy, 16f * scale, 3f * scale, sweep, sweep + 4.2f, 0xC9A14E, 0.9f);
            canvas.drawTextCentered(Localization.translate(preview != null && preview.failed ? "map.no_preview" : "map.preview_painting"),
                cx, cy + 26f * scale, 14f * scale, 0xA39886, 1f, 1, 0.08f);
        }

        // The caption text starts 72 above the card's bottom edge, inside the 76 band reserved by
        // computeCardHeight.
        final float textY = y + height - 72f * scale;
        if (randomSlot)
        {
            final String blurb = Localization.translate("map.random_blurb");
            // The text size comes from measureWrapped against the image width instead of being
            // fixed, so the blurb fits under the preview.
            canvas.drawText(blurb, imageX, textY + 6f * scale, canvas.measureWrapped(blurb, 16f * scale, imageW, 1, 0.03f), 0xF0E7D4, 1f, 1, 0.03f);
            if (shownLevel >= 0)
            {
                canvas.drawText(LevelRegistry.levelName(shownLevel), imageX, textY + 32f * scale,
                    canvas.measureWrapped(LevelRegistry.levelName(shownLevel), 14f * scale, imageW, 1, 0.08f),
                    0xA39886, 1f, 1, 0.08f);
            }
        }
        else
        {
            canvas.drawText(MapPreviews.sizeLabel(levelIndex), imageX, textY + 4f * scale, 18f * scale, 0xF0E7D4, 1f, 1, 0.04f);
            final String detail = MapPreviews.modesLabel(levelIndex) + "  –  " + MapPreviews.playersLabel(levelIndex);
            canvas.drawText(detail, imageX, textY + 32f * scale, canvas.measureWrapped(detail, 15f * scale, imageW, 1, 0.05f), 0xA39886, 1f, 1, 0.05f);
        }
        return height;
    }

    private int advanceSelection()
    {
        final int[] candidates = LevelRegistry.levelIds();
        // A new level is looked for only when none is picked yet or the current one has been shown
        // for more than 3.2 seconds.
        if (currentIndex < 0 || game.time - lastChangeTime > 3.2f)
        {
            // The search starts just after the current level and wraps. Example: ids [3, 5, 8]
            // with 5 shown checks 8, 3, then 5. A current id missing from the list gives -1 + 1 =
            // 0.
            final int start = currentIndex < 0 ? 0 : indexOfValue(candidates, currentIndex) + 1;
            for (int o = 0; o < candidates.length; o++)
            {
                final int candidate = candidates[(start + o) % candidates.length];
                final PreviewState state = thumbnails.getPreview(candidate, false);
                if (state != null && state.hasImage())
                {
                    // If only the current level has an image, the loop comes back to it and
                    // nothing changes. The timer is not reset, so the search runs again on the
                    // next call.
                    if (candidate != currentIndex)
                    {
                        previousIndex = currentIndex;
                        currentIndex = candidate;
                        lastChangeTime = game.time;
                    }
                    break;
                }
            }
        }
        return currentIndex;
    }

    /**
     * Returns -1 when target is absent; the caller relies on that to restart from the first id.
     */
    private static int indexOfValue(final int[] values, final int target)
    {
        for (int i = 0; i < values.length; i++)
        {
            if (values[i] == target)
            {
                return i;
            }
        }
        return -1;
    }
}
