package org.example.hud;

import org.example.Localization;
import org.example.render.Canvas;

/**
 * The banner that names the held weapon's new tier when a forge upgrade raises it. While it
 * shows, it holds the place of the wave panel and the wave banner.
 */
final class TierBanner {
    private static final float DURATION = 3f;
    private final Game game;
    private Game.Weapon weapon;
    private int tier;
    private float shownAt = -99f;

    TierBanner(Game game) {
        this.game = game;
    }

    /** True for DURATION seconds after the held weapon's tier rose in a run. */
    boolean isShowing() {
        track();
        return game.time - shownAt < DURATION;
    }

    /** A rise of the same weapon's tier starts the banner; a weapon switch only takes the new tier. */
    private void track() {
        if (game.match == null || !game.match.isActive()) {
            weapon = null;
            return;
        }
        int now = game.match.currentHero().weaponTier(game.selectedWeapon);
        if (game.selectedWeapon == weapon && now > tier) shownAt = game.time;
        weapon = game.selectedWeapon;
        tier = now;
    }

    void render(Canvas canvas, float s) {
        if (!isShowing() || weapon == null) return;
        float t = game.time - shownAt;
        // Fades in over 0.25 s and out over the last 0.5 s.
        float a = Math.min(1f, t / 0.25f) * Math.min(1f, (DURATION - t) / 0.5f);
        float cx = game.width / 2f, y = 130 * s;
        canvas.drawTitleCentered(weapon.getName() + " " + WeaponEffects.toRoman(tier), cx, y, 30 * s,
                WeaponEffects.tierColor(tier), a, 0.2f);
        String label = tier >= 4 && WeaponEffects.tierCap(weapon) >= 4 ? WeaponEffects.tierLabel(weapon)
                : Localization.translate("arsenal.tier", tier);
        canvas.drawTextCentered(label, cx, y + 40 * s, 15 * s, 0xF0E7D4, 0.9f * a, 1, 0.2f);
    }
}
