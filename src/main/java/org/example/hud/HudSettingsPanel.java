/*
 * Draws the HUD settings panel as two columns inside the given rectangle, with every size
 * multiplied by the UI scale. Each widget call both draws its row and returns the value, which is
 * written straight back into the shared cosmetic settings object, so the next frame already draws
 * with the changed setting. The left column holds the readability options. The right column holds
 * the crosshair options and ends with a preview bar. That preview draws sample weapon icons in the
 * current crosshair color and shows a sample damage number whenever damage numbers are not off.
 */
package org.example.hud;

import org.example.Localization;
import org.example.render.Canvas;

/**
 * The HUD settings panel — readability and crosshair controls, rendered as panel
 * drawing so they track the responsive UI scale.
 */
final class HudSettingsPanel {
    private final Game game;

    /** Draws the weapon icons of the preview bar. */
    private final WeaponIconRenderer weaponIcons;

    HudSettingsPanel(Game game) {
        this.game = game;
        this.weaponIcons = new WeaponIconRenderer(game);
    }

    private static String localize(String key, Object... args) {
        return Localization.translate(key, args);
    }

    /** Two columns: readability toggles (left) and the crosshair designer (right) with a
     *  live weapon bar preview below it. */
    void drawPanel(WidgetRenderer ui, float x, float y, float w, float h, float scale) {
        Canvas canvas = game.canvas;
        UxSettings ux = game.settings.cosmetics;
        float colGap = 34f * scale;
        // Each column gets half of what is left after the 26*scale margins on both sides (52 in
        // total) and the gap between them. For example, w=800 at scale 1 gives (800-52-34)/2 =
        // 357, so the right column starts at x+26+357+34 = x+417.
        float colW = (w - 52f * scale - colGap) / 2f;
        float rowH = 38f * scale;
        float leftX = x + 26f * scale;
        float rightX = leftX + colW + colGap;
        float top = y + 72f * scale;

        // --- Left column: readability ---
        float ySection = top;
        // The header is narrowed by 100*scale so it does not run under the 92*scale reset button
        // at the column's right edge.
        ui.drawLabelRow(localize("hudset.readability"), leftX, ySection, colW - 100f * scale);
        // A true result resets section 1, the readability settings drawn in this column; the
        // crosshair column's button resets section 0.
        if (ui.drawSelectable("ux_reset1", leftX + colW - 92f * scale, ySection - 5f * scale,
                92f * scale, 24f * scale, localize("settings.reset"), 11052186)) {
            ux.resetSection(1);
        }
        float yy = ySection + 28f * scale;
        // The picker receives the stored index and returns the chosen one, so the option order is
        // the stored value: 0 off, 1 simple, 2 detailed. drawWeaponBar treats any value above 0 as
        // on.
        ux.damageNumbers = ui.drawOptionPicker("ux_dmg", leftX, yy, colW, rowH,
                localize("hudset.dmg"), new String[]{localize("hudset.dmg.off"),
                        localize("hudset.dmg.simple"), localize("hudset.dmg.detailed")},
                ux.damageNumbers, true);
        // Every row moves the cursor down by exactly one row height, so inserting a row shifts all
        // rows below it.
        yy += rowH;
        ux.waveSummary = ui.drawToggle("ux_summary", leftX, yy, colW, rowH,
                localize("hudset.summary"), ux.waveSummary);
        yy += rowH;
        ux.objectiveHints = ui.drawToggle("ux_objective", leftX, yy, colW, rowH,
                localize("hudset.objective"), ux.objectiveHints);
        yy += rowH;
        ux.compass = ui.drawToggle("ux_compass", leftX, yy, colW, rowH,
                localize("hudset.compass"), ux.compass);
        yy += rowH;
        ux.ammoTicks = ui.drawToggle("ux_ammo", leftX, yy, colW, rowH,
                localize("hudset.ammo"), ux.ammoTicks);
        yy += rowH;
        ux.declutter = ui.drawOptionPicker("ux_declutter", leftX, yy, colW, rowH,
                localize("hudset.declutter"),
                new String[]{localize("hudset.declutter.off"),
                        localize("hudset.declutter.normal"),
                        localize("hudset.declutter.strong")},
                ux.declutter, true);
        // Adds 10*scale of space before the viewer sub-header to set it apart from the options
        // above.
        yy += rowH + 10f * scale;
        ui.drawLabelRow(localize("hudset.viewer_head"), leftX, yy, colW);
        yy += 28f * scale;
        ux.viewer = ui.drawToggle("ux_viewer", leftX, yy, colW, rowH,
                localize("hudset.viewer"), ux.viewer);
        yy += rowH + 4f * scale;
        String hint = localize("hudset.viewer_hint");
        // Measures the hint wrapped to the column width less a 24*scale indent, matching the
        // 12*scale inset it is drawn at.
        float lh = canvas.wrapHeight(hint, 13f * scale, colW - 24f * scale, 1, 0.02f);
        canvas.drawText(hint, leftX + 12f * scale, yy, lh,
                10721414, 0.9f, 1, 0.02f);

        // --- Right column: crosshair designer ---
        float ySectionR = top;
        ui.drawLabelRow(localize("hudset.crosshair"), rightX, ySectionR, colW - 100f * scale);
        if (ui.drawSelectable("ux_reset0", rightX + colW - 92f * scale, ySectionR - 5f * scale,
                92f * scale, 24f * scale, localize("settings.reset"), 11052186)) {
            ux.resetSection(0);
        }
        float yr = ySectionR + 28f * scale;
        // Builds one localized name per crosshair color, keyed by its index, so the picker index
        // is the color index.
        String[] colorNames = new String[UxSettings.CROSS_COLORS.length];
        for (int i = 0; i < colorNames.length; i++) colorNames[i] = localize("hudset.color." + i);
        ux.crossColor = ui.drawOptionPicker("ux_chcolor", rightX, yr, colW, rowH,
                localize("hudset.color"), colorNames, ux.crossColor, true);
        // Swatch chip shows the current crosshair color beside the row.
        float chipX = rightX + 12f * scale + canvas.measureTextSpaced(localize("hudset.color"), rowH * 0.42f,
                1, 0.06f) + 16f * scale;
        // A slightly larger, semi-transparent dot goes down first and acts as a ring behind the
        // 5.5*scale dot in the current color.
        canvas.drawDot(chipX, yr + rowH / 2f, 7f * scale, 788228, 0.6f);
        canvas.drawDot(chipX, yr + rowH / 2f, 5.5f * scale, ux.currentCrossColor(), 1f);
        yr += rowH;
        // Size ranges from 0.6 to 1.8, shown as a rounded percentage; for example 1.25 reads
        // "125%".
        ux.crossSize = ui.drawSlider("ux_chsize", rightX, yr, colW, rowH,
                localize("hudset.size"), ux.crossSize, 0.6f, 1.8f,
                Math.round(ux.crossSize * 100f) + "%");
        yr += rowH;
        // Thickness ranges from 0.6 to 2.2, shown as a percentage in the same way as size.
        ux.crossThickness = ui.drawSlider("ux_chthick", rightX, yr, colW, rowH,
                localize("hudset.thickness"), ux.crossThickness, 0.6f, 2.2f,
                Math.round(ux.crossThickness * 100f) + "%");
        yr += rowH;
        ux.crossDot = ui.drawOptionPicker("ux_chdot", rightX, yr, colW, rowH,
                localize("hudset.dot"),
                new String[]{localize("hudset.dot.auto"),
                        localize("hudset.dot.always"), localize("hudset.dot.never")},
                ux.crossDot, true);
        yr += rowH + 12f * scale;
        // The preview ends 96*scale above the panel bottom and is at most 250*scale tall. For
        // example, y=0, h=700, yr=400 at scale 1 gives min(604, 650)-400 = 204.
        float previewH = Math.min(y + h - 96f * scale, yr + 250f * scale) - yr;
        drawWeaponBar(canvas, rightX, yr, colW, previewH, scale);
    }

    /** Preview of the weapon bar with the current crosshair color, plus a sample "86"
     *  damage number when damage numbers are on. */
    private void drawWeaponBar(Canvas canvas, float x, float y, float w, float h, float scale) {
        // Under 80*scale of height the method returns before drawing any part of the preview,
        // including its caption.
        if (h < 80f * scale) return; // not enough room for the panel
        // Backdrop panel.
        canvas.fillRect(x, y, w, h, 1f);
        // The backdrop is inset 3*scale and split into two gradients covering 55% and 45% of the
        // height.
        canvas.fillGradient(x + 3f * scale, y + 3f * scale, w - 6f * scale, h * 0.55f,
                6990056, 1f, 11063536, 1f);
        canvas.fillGradient(x + 3f * scale, y + 3f * scale + h * 0.55f, w - 6f * scale,
                h * 0.45f - 6f * scale, 15255688, 1f, 13148256, 1f);
        canvas.strokeRect(x, y, w, h);
        // Sample loadout; camera shake is zeroed while drawing so the icons stay put.
        Game.Weapon[] brewed = {Game.Weapon.RIFLE, Game.Weapon.SHOTGUN, Game.Weapon.ROCKET,
                Game.Weapon.SNIPER, Game.Weapon.GRAPPLE};
        // Splits the width into five equal cells, one per sample weapon, with the icons centered
        // vertically.
        float cellW = w / brewed.length;
        float cy = y + h * 0.5f;
        // Camera shake is global game state, so it is saved before the icons are drawn. The
        // finally block restores it even if drawing throws, so the live shake values are never
        // lost.
        float savedSx = game.shakeX;
        float savedSy = game.shakeY;
        game.shakeX = 0f;
        game.shakeY = 0f;
        try {
            for (int i = 0; i < brewed.length; i++) {
                float cx = x + cellW * (i + 0.5f);
                // Mixes 35% of a fixed tint into the weapon's own color to get the icon accent.
                int accent = Canvas.blend(brewed[i].color, 15260864, 0.35f);
                weaponIcons.drawWeaponIcon(canvas, scale, cx, cy, brewed[i], game.settings.cosmetics.currentCrossColor(), accent);
                String name = brewed[i].label();
                // The weapon label is measured against the cell width less an 8*scale margin.
                float nameW = canvas.measureText(name, 11f * scale, cellW - 8f * scale);
                canvas.drawOutlinedText(name, cx,
                        y + h - 22f * scale, nameW, 2759696,
                        0.85f, 1, 0.04f);
            }
        } finally {
            game.shakeX = savedSx;
            game.shakeY = savedSy;
        }
        // Sample damage number, shown when damage numbers are on.
        if (game.settings.cosmetics.damageNumbers > 0) {
            // The sample number sits 28*scale right of and 44*scale above the first cell's icon.
            String pip = "86";
            float pipSize = 18f * scale;
            float px = x + cellW * 0.5f + 28f * scale, py = cy - 44f * scale;
            // The shadow is drawn first so the colored text lands on top of it.
            canvas.drawTextShadow(pip, px, py, pipSize, 0.85f, 1, 0.02f);
            canvas.drawText(pip, px, py, pipSize, 16765527, 1f, 1, 0.02f);
        }
        // Puts the preview caption in the top-left corner of the preview, inset 10*scale by
        // 8*scale.
        canvas.drawText(localize("hudset.preview"), x + 10f * scale,
                y + 8f * scale, 11f * scale, 1714752, 0.8f, 1, 0.25f);
    }
}
