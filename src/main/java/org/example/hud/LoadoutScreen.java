/*
 * Draws a centred loadout panel every frame and turns clicks on its weapon cards into saved
 * loadout changes. render sets the shared fields ui, gfx and scale and then draws five slot groups
 * through renderGroup. renderGroup sizes its cards so four fit in a row and passes each card to
 * renderSlot. renderSlot records the hovered weapon and passes clicks on to onSlotClicked. Edits
 * are possible only while the economy has no mission. In that case each accepted toggle, or the
 * default button, writes the loadout to settings as CSV, saves it and reloads it into the game.
 * Refused clicks go through showHint, whose timestamp drives the red hint line at the bottom of
 * the panel.
 */
package org.example.hud;

import java.util.Locale;
import org.example.Localization;
import org.example.audio.Effects;
import org.example.render.Canvas;

/**
 * Loadout screen: one row of weapon cards per slot group. Clicking a card
 * toggles it in the saved loadout where that is allowed; otherwise a hint
 * explains why.
 */
final class LoadoutScreen {
    private static final int DIM_TEXT_COLOR = 0x4D5A70;
    private static final int ACCENT_COLOR = 0xFFC040;
    /**
     * Panel size at scale 1. render multiplies every layout length by the scale it is given.
     */
    private static final float PANEL_WIDTH = 1180;
    private static final float PANEL_HEIGHT = 790;
    private static final float GROUP_HEADER_WIDTH = 170;
    private static final float SLOT_HEIGHT = 94;
    private static final float GAP = 10;

    private final Game game;
    /**
     * ui, gfx and scale are set at the top of each render call and read by renderGroup and
     * renderSlot, so those helpers only work inside a render call.
     */
    private WidgetRenderer ui;
    private Canvas gfx;
    private float scale;
    /**
     * These start at -99 so that the first render restarts the intro animation and no hint appears
     * until showHint is called.
     */
    private float animStart = -99;
    private float errorTime = -99;
    private float lastFrameTime = -99;
    private String hintText = "";
    /**
     * Cleared at the start of each render and set by renderSlot for the card under the pointer, so
     * it only describes the current frame.
     */
    private Game.Weapon hoveredWeapon;

    LoadoutScreen(Game game) {
        this.game = game;
    }

    /**
     * True when the match economy has no mission. Only then can cards be toggled and the default
     * button be shown.
     */
    boolean isRunActive() {
        return !game.match.economy.hasMission;
    }

    /**
     * Draws the whole loadout screen and reports whether the back button
     * was pressed.
     */
    boolean render(WidgetRenderer ui, float scale) {
        this.ui = ui;
        this.gfx = game.canvas;
        this.scale = scale;
        // A gap of more than 0.25 s since the last drawn frame is taken to mean the screen was
        // reopened, so the intro animation starts again.
        if (game.time - lastFrameTime > 0.25f) {
            animStart = game.time;
        }
        lastFrameTime = game.time;
        // anim eases from 0 to 1 over 0.35 s. The panel slides up by 14*scale while it rises and
        // every element fades in with it.
        float anim = KillFeed.easeOut(KillFeed.clamp((game.time - animStart) / 0.35f));
        float panelW = PANEL_WIDTH * scale;
        float panelH = PANEL_HEIGHT * scale;
        float panelX = (game.width - panelW) / 2;
        float panelY = (game.height - panelH) / 2 + 14 * scale * (1 - anim);
        boolean runActive = isRunActive();
        ui.drawPanel(panelX, panelY, panelW, panelH, Localization.translate("loadout.title"));
        String subtitle = Localization.translate(runActive ? "arsenal.sub_pvp" : "arsenal.sub_run");
        gfx.drawText(subtitle, panelX + 32 * scale, panelY + 72 * scale,
                gfx.measureText(subtitle, 15 * scale, panelW - 64 * scale, 1, 0.02f),
                DIM_TEXT_COLOR, anim, 1, 0.02f);
        // While editing is allowed, the cards are matched against a sorted, de-duplicated copy of
        // the loadout, the same form that onSlotClicked edits.
        var loadout = runActive ? Loadout.sortedUnique(game.loadout) : game.loadout;
        hoveredWeapon = null;
        float slotY = panelY + 106 * scale;
        // Groups are numbered 1 to 5 and stacked 104*scale apart. Each starts its fade 0.05 s
        // after the one above it.
        for (int slot = 1; slot <= 5; slot++) {
            renderGroup(slot, loadout, runActive, panelX + 32 * scale, slotY, panelW - 64 * scale,
                    anim, (slot - 1) * 0.05f);
            slotY += 104 * scale;
        }
        float bottomY = panelY + panelH - 128 * scale;
        gfx.fillRect(panelX + 32 * scale, bottomY - 8 * scale, panelW - 64 * scale, Math.max(1, 1.2f * scale), anim);
        // The raw value exceeds 1 for up to 1.6 s after showHint, then falls to 0 at 2.0 s. For
        // example, 1.8 s gives 1 - 0.2/0.4 = 0.5. While it is positive, the red hint replaces the
        // hover description.
        float hintAlpha = KillFeed.clamp(1 - (game.time - errorTime - 1.6f) / 0.4f);
        if (hoveredWeapon != null && hintAlpha <= 0) {
            String name = hoveredWeapon.displayName();
            String blurb = Localization.lookupFormatted(
                    "arsenal.role." + hoveredWeapon.name().toLowerCase(Locale.ROOT));
            float nameW = gfx.measureText(name, 17 * scale, 1, 0.06f);
            gfx.drawText(name, panelX + 32 * scale, bottomY + 6 * scale, 17 * scale, 0x1B2840, anim, 1, 0.06f);
            // The role blurb starts 18*scale to the right of the measured name and is sized to fit
            // the rest of the row.
            KeyRenderer.drawFormattedSized(gfx, game.font, blurb,
                    panelX + 32 * scale + nameW + 18 * scale, bottomY + 8 * scale,
                    KeyRenderer.fitFormattedWidth(gfx, game.font, blurb, 15 * scale,
                            panelW - 90 * scale - nameW, 1, 0.02f),
                    DIM_TEXT_COLOR, anim, 1, 0.02f, false);
        } else {
            String hint = hintAlpha > 0 ? hintText
                    : Localization.translate(runActive ? "arsenal.hint_pvp" : "arsenal.run_locked");
            gfx.drawText(hint, panelX + 32 * scale, bottomY + 8 * scale,
                    gfx.measureText(hint, 15 * scale, panelW - 64 * scale, 1, 0.02f),
                    hintAlpha > 0 ? 0xB0402A : DIM_TEXT_COLOR, anim, 1, 0.02f);
        }
        float footerY = panelY + panelH - 82 * scale;
        // The count of equipped weapons is shown against a fixed maximum of 4.
        String count = Localization.translate("arsenal.count",
                Loadout.countEquipped(loadout), 4);
        gfx.drawTextRight(count, panelX + panelW - 36 * scale, footerY + 16 * scale,
                18 * scale, 0x1B2840, anim, 1, 0.12f);
        boolean clickedBack = ui.drawTab("lback", panelX + 32 * scale, footerY, 260 * scale, 52 * scale,
                Localization.translate("common.back"), 0xE3AE55, true);
        // The default button is only drawn, and can only be clicked, while editing is allowed. It
        // overwrites the saved loadout with DEFAULT_LOADOUT and reloads it, the same way a card
        // toggle does.
        if (runActive && ui.drawTab("ldefault", panelX + 310 * scale, footerY, 260 * scale, 52 * scale,
                Localization.translate("loadout.default"), 0xA8A49A, false)) {
            game.settings.loadout = Loadout.toCsv(Loadout.DEFAULT_LOADOUT);
            game.settings.save();
            Loadout.reloadLoadout(game);
        }
        return clickedBack;
    }

    /**
     * Draws one slot group as a numbered badge and a row of weapon cards.
     */
    private void renderGroup(int group, Game.Weapon[] loadout, boolean runActive,
                             float x, float y, float width, float alpha, float delay) {
        // Each group fades in over 0.3 s, starting 0.05 s plus its own delay after animStart,
        // scaled by the panel's alpha.
        float ga = KillFeed.easeOut(KillFeed.clamp((game.time - animStart - 0.05f - delay) / 0.3f)) * alpha;
        float h = SLOT_HEIGHT * scale;
        float badgeX = x + 34 * scale, badgeY = y + 34 * scale;
        // Three stacked circles form the badge rim, ring and face. The smaller offset circle at
        // half alpha adds a highlight.
        gfx.fillCircle(badgeX, badgeY, 31 * scale, 0x8A6120, ga);
        gfx.fillCircle(badgeX, badgeY, 28 * scale, 0xF3D98F, ga);
        gfx.fillCircle(badgeX, badgeY, 25 * scale, 0x2A5D8F, ga);
        gfx.fillCircle(badgeX - 6 * scale, badgeY - 6 * scale, 10 * scale, 0x4A88C4, 0.5f * ga);
        gfx.drawSizedText(String.valueOf(group), badgeX,
                WidgetRenderer.centerTextY(badgeY - 20 * scale, 40 * scale, 30 * scale),
                30 * scale, 0xFFF6E2, ga, 1, 0);
        String label = Localization.translate("arsenal.group." + group);
        gfx.drawText(label, badgeX + 36 * scale, y + 72 * scale,
                gfx.measureText(label, 11 * scale, GROUP_HEADER_WIDTH * scale - 8 * scale, 1, 0.12f),
                0x7A5418, ga, 1, 0.12f);
        Game.Weapon[] weapons = Loadout.weaponsInSlot(group);
        float slotsX = x + GROUP_HEADER_WIDTH * scale;
        // Card width is what remains after the group header and three gaps, divided by four. At
        // scale 1 the row is 1116 wide, so (1116 - 170 - 30) / 4 = 229.
        float slotW = (width - GROUP_HEADER_WIDTH * scale - 3 * GAP * scale) / 4;
        for (int i = 0; i < weapons.length; i++) {
            // Cards sit 8*scale lower while the group is still fading and settle as ga reaches 1.
            renderSlot(weapons[i], loadout, runActive, slotsX + i * (slotW + GAP * scale),
                    y + 8 * scale * (1 - ga), slotW, h, ga);
        }
        // The note for group 5 is placed just right of the first card's column and fitted to the
        // remaining row width.
        if (group == 5) {
            String note = Localization.lookupFormatted("arsenal.hook_always");
            KeyRenderer.drawFormattedSized(gfx, game.font, note,
                    slotsX + slotW + 24 * scale, y + h / 2 - 9 * scale,
                    KeyRenderer.fitFormattedWidth(gfx, game.font, note, 15 * scale,
                            width - GROUP_HEADER_WIDTH * scale - slotW - 40 * scale, 1, 0.03f),
                    DIM_TEXT_COLOR, ga, 1, 0.03f, false);
        }
    }

    /**
     * Draws one weapon card: accent stripe, gradient fill, weapon pose,
     * name, and the "carried" or tier badge.
     */
    private void renderSlot(Game.Weapon weapon, Game.Weapon[] loadout, boolean runActive,
                            float x, float y, float w, float h, float alpha) {
        boolean on = Loadout.contains(loadout, weapon);
        // The key includes the weapon ordinal, so it stays distinct across all groups. addOption
        // and smoothValue use it to keep each card's hover state.
        String key = "ars" + weapon.ordinal();
        boolean hit = ui.addOption(key, x, y, w, h);
        // lift eases toward 1 while hovered and back to 0 otherwise. At full lift the card rises
        // 3*scale and gets a thicker border and lighter colours.
        float lift = ui.smoothValue(key, hit ? 1 : 0, 14);
        float inset = lift * 3 * scale;
        if (hit) {
            hoveredWeapon = weapon;
        }
        float r = 5 * scale, yy = y - inset;
        gfx.strokeRoundRect(x, yy, w, h, r, (on ? 4 : 2.5f) * scale + lift * scale, alpha);
        int bg0 = on ? 0xFFFAF0 : Canvas.lerpColor(0xEBE1CF, 0xFFFFFF, 0.3f * lift);
        int bg1 = on ? 0xF6E2B8 : Canvas.lerpColor(0xE2D8C5, 0xEBE1CF, 0.5f * lift);
        gfx.fillGradientRoundRect(x, yy, w, h, r, bg0, bg1, alpha, 8);
        gfx.fillGradient(x + r, yy + 1.5f * scale, w - 2 * r, h * 0.3f, 0xFFFFFF, 0.4f * alpha, 0xFFFFFF, 0);
        if (on) {
            gfx.fillRect(x + r, yy, w - 2 * r, 3 * scale, weapon.color, alpha);
        }
        gfx.drawRoundRectGlow(x, yy, w, h, r, (on ? 2.2f : 1.1f) * scale,
                on ? 0xC9A14E : Canvas.lerpColor(0xC9A14E, 0xE2D8C5, 0.4f),
                (on ? 1 : 0.7f) * alpha);
        gfx.drawFrame(x, yy, w, h);
        float iconX = x + 50 * scale, iconY = yy + h / 2;
        gfx.fillSoftCircle(iconX, iconY, 36 * scale,
                on ? weapon.color : Canvas.lerpColor(weapon.color, 0xFFFFFF, 0.7f),
                (on ? 0.22f : 0.3f + 0.15f * lift) * alpha);
        WeaponModels.drawWeaponAt(gfx, weapon, iconX, iconY, 30 * scale,
                alpha * (on ? 1 : 0.6f + 0.4f * lift), false);
        String name = weapon.displayName();
        float nameX = x + 96 * scale, nameW = w - 104 * scale;
        // measureText returns the font size that fits the name in nameW, and that size is then
        // passed to drawText.
        float nameLen = gfx.measureText(name, 16 * scale, nameW, 1, 0.03f);
        int color = on ? 0x1B2840 : DIM_TEXT_COLOR;
        int space = name.indexOf(' ');
        // If the fitted size drops below 14*scale and the name has a space after its first
        // character, the name is split at the first space. Both lines use the smaller of their two
        // fitted sizes so they match.
        if (nameLen < 14 * scale && space > 0) {
            String line1 = name.substring(0, space), line2 = name.substring(space + 1);
            float textLen = Math.min(gfx.measureText(line1, 15 * scale, nameW, 1, 0.03f),
                    gfx.measureText(line2, 15 * scale, nameW, 1, 0.03f));
            gfx.drawText(line1, nameX, yy + h / 2 - 32 * scale, textLen, color, alpha, 1, 0.03f);
            gfx.drawText(line2, nameX, yy + h / 2 - 14 * scale, textLen, color, alpha, 1, 0.03f);
        } else {
            gfx.drawText(name, nameX, yy + h / 2 - 22 * scale, nameLen, color, alpha, 1, 0.03f);
        }
        String note = null;
        int noteColor = DIM_TEXT_COLOR;
        // An equipped weapon shows its tier as a Roman numeral while a mission is active, except
        // for GRAPPLE. Tier 4 or more is gold, tiers 2 and 3 are blue, and lower tiers are dim.
        // Any other equipped card says carried.
        if (on && !runActive && game.match.economy.hasMission && weapon != Game.Weapon.GRAPPLE) {
            int tier = game.match.economy.getStats().weaponLevel(weapon);
            note = Localization.translate("arsenal.tier", WeaponEffects.toRoman(tier));
            noteColor = tier >= 4 ? 0xB07A10 : (tier > 1 ? 0x3A5AC8 : DIM_TEXT_COLOR);
        } else if (on) {
            note = Localization.translate("arsenal.carried");
            noteColor = 0x5A7A2A;
        }
        if (note != null) {
            gfx.drawText(note, nameX, yy + h / 2 + 8 * scale,
                    gfx.measureText(note, 12 * scale, nameW, 1, 0.2f), noteColor, alpha, 1, 0.2f);
        }
        if (on) {
            ui.drawGlowDot(x + w - 16 * scale, yy + 16 * scale, 6 * scale, weapon.color, alpha);
        }
        // Clicks are handled after the card is drawn, so a toggle first shows up on the next
        // frame.
        if (hit && ui.clicked) {
            onSlotClicked(weapon, runActive);
        }
    }

    /**
     * Click handling for a weapon card: toggle the weapon in the loadout,
     * or show why the click did nothing (loadout locked, fixed hook,
     * full loadout, last weapon).
     */
    private void onSlotClicked(Game.Weapon weapon, boolean runActive) {
        // The checks run in order: loadout locked, fixed grapple, then the toggle itself. Each
        // refusal shows its own hint and skips saving.
        if (!runActive) {
            showHint(Localization.translate("arsenal.run_locked"));
            return;
        }
        if (weapon == Game.Weapon.GRAPPLE) {
            showHint(Localization.translate("arsenal.hook_fixed"));
            return;
        }
        // A fresh sorted, de-duplicated copy is taken from game.loadout rather than the copy used
        // for drawing, so the toggle works on the current saved state.
        var loadout = Loadout.sortedUnique(game.loadout);
        boolean on = Loadout.contains(loadout, weapon);
        if (!Loadout.toggleWeapon(loadout, weapon)) {
            // The toggle was refused. If the weapon was equipped, removing it was refused (last
            // weapon); if it was not, adding it was refused (loadout full).
            showHint(Localization.translate(on ? "arsenal.last" : "arsenal.full"));
            return;
        }
        // The change is saved to settings and then reloaded, which updates game.loadout for the
        // next frame.
        game.settings.loadout = Loadout.toCsv(loadout);
        game.settings.save();
        Loadout.reloadLoadout(game);
        // Removing a weapon plays a click at pitch 0.9; adding one plays the unlock sound at pitch
        // 1.25.
        game.audio.play(on ? Effects.SoundEvent.UI_CLICK : Effects.SoundEvent.UNLOCK, 0.7f, on ? 0.9f : 1.25f);
    }

    private void showHint(String message) {
        // Recording the time starts the hint window that render reads through hintAlpha: fully
        // shown for 1.6 s, then fading out over 0.4 s.
        errorTime = game.time;
        hintText = message;
        game.audio.play(Effects.SoundEvent.DRY_FIRE, 0.6f, 0.8f);
    }
}
