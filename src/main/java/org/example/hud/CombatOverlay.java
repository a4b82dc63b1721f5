package org.example.hud;

import org.example.render.Canvas;

/**
 * The guard's share of the HUD: the guard stamina arc under the crosshair while guarding or
 * recovering, red while the guard is broken, with a ring while the parry window is open; and which
 * foes get a health bar (not those kept hidden before they surface).
 */
final class CombatOverlay {
    private final Game game;

    CombatOverlay(Game game) {
        this.game = game;
    }

    void render(Canvas canvas, float s, float cx, float cy, boolean alive) {
        if (!alive || game.state != Game.GameState.PLAYING) return;
        boolean broken = game.guardBrokenTimer > 0f;
        if (game.guarding || broken || game.guardStamina < 1f) {
            float r = 30 * s, y = cy + 6 * s;
            float fill = Math.clamp(game.guardStamina, 0f, 1f);
            canvas.drawArc(cx, y, r, 3 * s, 0.6f, (float) Math.PI - 0.6f, 0x0C0704, 0.35f);
            // The arc under the crosshair shrinks from both ends toward its middle as stamina drains.
            float half = ((float) Math.PI / 2f - 0.6f) * fill;
            canvas.drawArc(cx, y, r, 3 * s, (float) Math.PI / 2f - half, (float) Math.PI / 2f + half,
                    broken ? 0xD9573B : 0xE8F0FF, game.guarding ? 0.95f : 0.5f);
        }
        if (game.parryTimer > 0f) {
            float a = Math.min(1f, game.parryTimer * 4f);
            canvas.drawRing(cx, cy, (22 + 18 * (1f - a)) * s, 2.5f * s, 0xFFD257, a);
        }
    }

    boolean showsHealthBar(Enemy e) {
        return !game.hiddenEnemies.contains(e);
    }
}
