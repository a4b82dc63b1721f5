package org.example.hud;

import org.example.render.ScreenFilter;
import org.example.terrain.WorldPreset;

/**
 * The picture in the campaign map's preview hole: the selected node's level as MapPreviews shows it
 * (read from the preview cache, else made in the background the first time), faded in once ready.
 */
final class LevelPreview {

    private final Game game;
    private final MapPreviews previews = new MapPreviews();
    private int level = -1;
    /** How far the ready picture has faded in, 0 to 1. */
    private float shown;

    LevelPreview(Game game) {
        this.game = game;
    }

    /** Shows the level's picture from now on; a level's picture comes from its own seed and preset. */
    void load(int level, long seed, WorldPreset theme) {
        if (level != this.level) {
            this.level = level;
            shown = 0f;
        }
    }

    private MapPreviews.PreviewState state() {
        return level < 0 ? null : previews.getPreview(level, true);
    }

    /** How much the "loading" cover still shows: 1 while the picture is being made, fading out as it appears. */
    float loadingAlpha() {
        MapPreviews.PreviewState s = state();
        return s == null || s.failed ? 0f : 1f - shown;
    }

    /** Draws the picture into the rectangle (screen pixels), fading it in over a third of a second. */
    void draw(float x, float y, float w, float h) {
        MapPreviews.PreviewState s = state();
        if (s == null || !s.hasImage()) return;
        shown = Math.min(1f, shown + game.frameDelta * 3f);
        ScreenFilter.drawTexture(s.viewImage, x, y, x + w, y + h, game.width, game.height, shown);
    }
}
