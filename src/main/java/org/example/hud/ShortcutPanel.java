package org.example.hud;

import org.example.Localization;
import org.example.render.Canvas;

/**
 * The access tab's key shortcuts: the keys that its hold-or-toggle options act on (crouch and aim),
 * each with the key it is bound to now.
 */
final class ShortcutPanel {
    private static final KeyBinding[] BINDINGS = {KeyBinding.CROUCH, KeyBinding.ALT_FIRE};
    private static final String[] LABELS = {"access.crouch", "access.aim"};
    private final Game game;

    ShortcutPanel(Game game) {
        this.game = game;
    }

    /** Draws one row per shortcut from y down, rowH apart, across the column x..x+w. */
    void render(WidgetRenderer ui, float x, float y, float w, float rowH, float scale) {
        Canvas canvas = game.canvas;
        for (int i = 0; i < BINDINGS.length; i++) {
            float rowY = y + i * rowH;
            float textY = WidgetRenderer.centerTextY(rowY, rowH, 15F * scale);
            canvas.drawText(Localization.translate(LABELS[i]), x + 12F * scale, textY, 15F * scale, 0xF0E7D4, 1F, 1, 0.02F);
            String key = KeyBindings2.keyName(game.input.keybinds.getCode(BINDINGS[i], false));
            canvas.drawTextRight(key, x + w - 12F * scale, textY, 15F * scale, 0xE3AE55, 1F, 1, 0.02F);
        }
    }
}
