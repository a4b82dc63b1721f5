/*
 * Draws the armory screen and handles its clicks, once per frame. A grid of weapon cards in two
 * columns picks a weapon, and a forge panel on the right shows that weapon's level ladder, its
 * upgrade button, three rune sockets and a row of finishes. render caches the widget renderer,
 * canvas, scale and centring offset in fields that every helper reads, so the helpers only work
 * during a render call. Purchases and equips go through Progress, and the screen only reacts with
 * sounds, sparks and shake timers measured against g.time. Layout uses a virtual width of 1600
 * units, mapped to the screen by px and ps.
 */
package org.example.hud;

import java.util.ArrayList;
import java.util.List;
import org.example.Localization;
import org.example.audio.Effects;
import org.example.render.Canvas;

final class ArmoryScreen {
    /**
     * Colours are packed 0xRRGGBB values, and each draw call takes its alpha as a separate
     * argument.
     */
    private static final int CARD_FACE = 0xF8F3E9;
    private static final int CARD_EDGE = 0xEBE1CF;
    private static final int TEXT_GOOD = 0x1B2840;
    private static final int TEXT_DARK = 0x4D5A70;
    private static final int GOLD = 0xFFC040;

    /**
     * Source of the clock, canvas, screen size, audio, random numbers and match progress used
     * throughout.
     */
    private final Game g;
    /**
     * These four fields are overwritten at the start of every render, and all drawing helpers
     * below depend on them.
     */
    private WidgetRenderer ui;
    private Canvas cv;
    private float scale;
    private float off;

    Game.Weapon selectedWeapon = Game.Weapon.RIFLE;
    /**
     * These timestamps start far in the past so effects stay idle until first triggered: for
     * example, g.time - forgeAt is at least 99, so the forge shake test against 0.5 s fails.
     */
    private float openedAt = -99f;
    private float forgeAt = -99f;
    private float dryAt = -99f;
    /**
     * Records which socket the last forge action carved, or -1 when it was a weapon upgrade.
     */
    private int forgedSlot = -1;
    /**
     * Storing the colour as a float is exact, because every 0xRRGGBB value fits in a float's
     * 24-bit mantissa, so the later (int) cast gets it back unchanged.
     */
    private final List<float[]> sparks = new ArrayList<>(); // x, y, vx, vy, timeLeft, color

    ArmoryScreen(Game g) {
        this.g = g;
    }

    /**
     * Restarts the entry animation clock, so cards fade and stagger in again, and drops any sparks
     * left from the last visit.
     */
    void reset() {
        openedAt = g.time;
        g.match.economy.getStats();
        sparks.clear();
    }

    /**
     * px maps a virtual x to the screen, centring included, while ps scales only a length. With
     * width 1920 and scale 1, off is (1920-1600)/2 = 160, so px(40) = 200.
     */
    private float px(float x) { return off + x * scale; }
    private float ps(float v) { return v * scale; }

    /**
     * Returns the drawTab result of the back button. Sparks are updated after both columns so they
     * draw on top of the cards.
     */
    boolean render(WidgetRenderer ui, float scale) {
        this.ui = ui;
        this.cv = g.canvas;
        this.scale = scale;
        this.off = (g.width - ps(1600f)) / 2f;
        Progress p = g.match.economy.getStats();
        // Entry fade over 0.4 s, and nearly every alpha on the screen is multiplied by it.
        float in = KillFeed.easeOut((g.time - openedAt) / 0.4f);

        // Background
        cv.fillGradient(0, 0, g.width, g.height * 0.6f, 0xF7F2E8, 0.90f * in, 0xEEE4D0, 0.90f * in);
        // Three stacked gradients: an upper wash, a lower wash, and a faint warm glow along the
        // bottom quarter.
        cv.fillGradient(0, g.height * 0.6f, g.width, g.height * 0.4f, 0xEEE4D0, 0.90f * in, 0xE8D4B0, 0.93f * in);
        cv.fillGradient(0, g.height * 0.75f, g.width, g.height * 0.25f, 0xFFA040, 0, 0xFF9030, 0.12f * in);

        // Header
        String title = Localization.translate("armory.title");
        // The header slides down 16 scaled pixels into place as the entry fade completes.
        float headerY = ps(24f) - 16f * scale * (1f - in);
        cv.drawText(title, px(40f), headerY, 60f * scale, 0xFFF8E8, 0xD08A3A, in, 0.06f);
        // The title width is measured so the subtitle starts 24 units to the right of wherever the
        // title ends.
        float titleW = cv.measureText(title, 60f * scale, 1, 0.06f);
        cv.drawText(Localization.translate("armory.sub"), px(40f) + titleW + 24f * scale, headerY + 24f * scale,
                16f * scale, TEXT_DARK, in, 1, 0.12f);

        // Gold counter — shakes after a refused action.
        String goldText = String.valueOf(p.gold);
        float goldSize = 40f * scale;
        float goldW = cv.measureText(goldText, goldSize, 1, 0);
        // shake is 1 at the moment of a refused action and falls linearly to 0 over 0.4 s; 0.1 s
        // later it is 0.75. sin(t*60) gives a fast jitter of 5 scaled pixels times that factor.
        float shake = KillFeed.clamp(1f - (g.time - dryAt) / 0.4f);
        float shakeX = (float) Math.sin(g.time * 60) * 5f * scale * shake;
        cv.drawText(goldText, px(1560f) - goldW + shakeX, ps(26f), goldSize, 0xE0A020, in, 0f);
        // The coin sits just left of the right-aligned number and takes the same shakeX, so both
        // move together.
        MapRenderer.drawCoin(cv, px(1560f) - goldW - 28f * scale + shakeX, ps(26f) + goldSize * 0.42f,
                17f * scale, in);
        int power = p.powerOf(g.loadout);
        cv.drawCenteredText(Localization.translate("map.power", power), px(1560f), ps(76f),
                15f * scale, TEXT_DARK, in, 1, 0.2f);

        // Order matters: the list registers its hover areas and draws first, the forge panel
        // second, and sparks last.
        renderWeaponList(p, in);
        renderDetails(p, in);
        updateSparks();

        cv.drawText(Localization.translate("armory.fair"), px(40f), g.height - 30f * scale,
                13f * scale, TEXT_DARK, in, 1, 0.05f);
        // The back tab is placed from the bottom edge, so it stays on screen whatever the height.
        return ui.drawTab("armback", px(40f), g.height - 96f * scale, 300f * scale, 54f * scale,
                Localization.translate("common.back"), 0xA8A49A, true);
    }

    // ---------- Left column: weapon cards in two columns ----------
    private void renderWeaponList(Progress p, float in) {
        // rows is the ceiling of half the weapon count; 7 weapons give 4 rows.
        Game.Weapon[] all = Loadout.ALL_WEAPONS;
        int rows = (all.length + 1) / 2;
        float left = px(40f);
        float top = ps(116f);
        float cellW = ps(300f);
        float gap = ps(7f);
        // Card height is capped at 118 units and shrinks so every row fits above a 112-unit bottom
        // margin. At height 1080 and scale 1: (1080-112-116)/4 - 7 = 206, so the cap of 118 wins.
        float cellH = Math.min(ps(118f), (g.height - ps(112f) - top) / rows - gap);

        for (int i = 0; i < all.length; i++) {
            Game.Weapon w = all[i];
            // Each card begins 0.1 s plus 0.03 s per index after opening, ramps over 0.35 s, and
            // easeOutBack with 1.5 gives a small overshoot.
            float stagger = KillFeed.easeOutBack(KillFeed.clamp((g.time - openedAt - 0.1f - i * 0.03f) / 0.35f), 1.5f);
            // Even indices go to the left column and odd ones to the right; i / 2 picks the row.
            float cx = left + (i % 2) * (cellW + gap);
            // Cards rise 30 units into place as stagger reaches 1.
            float cy = top + (i / 2) * (cellH + gap) + (1f - stagger) * ps(30f);
            int level = p.weaponLevel(w);
            // The raw level from Progress is kept for Armory.modAt below, while displayLevel
            // drives every visual choice.
            int displayLevel = Armory.level(level);
            // addOption registers the card's hit area and reports whether it is hovered.
            boolean hovered = ui.addOption("armw" + i, cx, cy, cellW, cellH);
            boolean selected = w == selectedWeapon;
            float lift = hovered || selected ? ps(4f) : 0f;

            // Frame colour priority: gold at level 5 or above, then the selection colour, then
            // unlocked, then a grey for locked.
            drawWeaponCard(cx, cy - lift, cellW, cellH, displayLevel >= 5 ? GOLD : selected ? 0xE3AE55 : displayLevel > 0 ? 0xD8C8A8 : 0xB8B0A0, stagger * in, selected);

            float modelCx = cx + ps(60f);
            float modelCy = cy - lift + cellH / 2f;
            // The model scales relative to a 66-unit card height, and its drawn size is capped at
            // 34 before the screen scale is applied.
            float modelScale = (cellH / ps(66f));
            float titleX = cx + ps(116f);
            float titleMaxW = cellW - ps(130f);
            float textY = cy - lift + cellH / 2f - ps(22f);

            // Cards from level 2 up get a glow in the finish colour.
            if (displayLevel >= 2) cv.drawGlowDot(modelCx, modelCy, ps(30f) * modelScale, Armory.rankColor(p.finish), 0.18f * stagger);
            WeaponModels.drawWeaponAt(cv, w, modelCx, modelCy, Math.min(34f, 23f * modelScale) * scale,
                    stagger, displayLevel <= 0);

            String name = w.label();
            cv.drawText(name, titleX, textY,
                    cv.fitTextSize(name, 18f * scale, titleMaxW, 1, 0.03f),
                    displayLevel > 0 ? TEXT_GOOD : TEXT_DARK, stagger, 1, 0.03f);
            // Locked cards show the base price and a shadow bar where unlocked cards show star
            // pips.
            if (displayLevel <= 0) {
                String bait = Localization.translate("armory.locked_price", Armory.baseCost(w));
                cv.drawText(bait, titleX, textY + ps(26f),
                        cv.fitTextSize(bait, 13f * scale, titleMaxW, 1, 0.06f),
                        TEXT_DARK, stagger, 1, 0.06f);
                drawShadowBar(modelCx + ps(24f), modelCy + ps(12f), ps(7f), stagger);
            } else {
                drawStarPips(titleX, textY + ps(32f), displayLevel, ps(7f), stagger);
            }
            int slotsFilled = 0;
            // Counts the sockets holding a rune among the three, using the raw level.
            for (int k = 0; k < 3; k++) if (Armory.modAt(level, k) != null) slotsFilled++;
            if (slotsFilled > 0) {
                cv.drawCenteredText(Localization.translate("armory.runes_count", slotsFilled), cx + cellW - ps(12f),
                        textY + ps(26f), 12f * scale, 0x7A5A20, stagger, 1, 0.08f);
            }

            // Clicking the card that is already selected does nothing, so it plays no repeated
            // click sound.
            if (hovered && ui.clicked && !selected) {
                selectedWeapon = w;
                g.audio.play(Effects.SoundEvent.UI_CLICK, 0.7f);
            }
        }
    }

    /**
     * Layers, back to front: a drop shadow whose depth grows when selected, a bevelled face, a
     * white sheen over the top 30%, a 3-unit frame strip in the given colour, an outline, and a
     * border.
     */
    private void drawWeaponCard(float cx, float cy, float cw, float ch, int frame, float in, boolean selected) {
        float r = ps(5f);
        cv.fillRoundRect(cx, cy, cw, ch, r, (selected ? 4f : 3f) * scale, in);
        cv.drawBevelRect(cx, cy, cw, ch, r, selected ? 0xFFFDF6 : CARD_FACE, selected ? 0xF7E9CB : CARD_EDGE, in, 8);
        cv.fillGradient(cx + r, cy + 1.5f * scale, cw - 2 * r, ch * 0.3f, 0xFFFFFF, 0.4f * in, 0xFFFFFF, 0);
        cv.fillRect(cx + r, cy, cw - 2 * r, ps(3f), frame, in);
        cv.drawRoundRectOutline(cx, cy, cw, ch, r, (selected ? 2f : 1.2f) * scale, selected ? 0xC9A14E : Canvas.lerp(frame, 0xC9A14E, 0.5f), (selected ? 1f : 0.7f) * in);
        cv.drawBorder(cx, cy, cw, ch);
    }

    /**
     * Draws five pips 2.6 radii apart, starting one radius in; with r = 7 the centres fall at x+7,
     * x+25.2, x+43.4 and so on. Filled pips turn gold only when all five are earned.
     */
    private void drawStarPips(float x, float y, int filled, float r, float in) {
        for (int i = 1; i <= 5; i++) {
            float px = x + (i - 1) * r * 2.6f + r;
            boolean on = i <= filled;
            int fill = on ? (filled >= 5 ? GOLD : 0xE0A030) : 0xD0C4AC;
            cv.fillCircle(px, y, r + ps(1.5f), 0x1B2840, in * (on ? 1f : 0.4f));
            cv.fillCircle(px, y, r, fill, in);
            if (on) cv.fillCircle(px - r * 0.3f, y - r * 0.3f, r * 0.3f, 0xFFFFFF, 0.6f * in);
        }
    }

    /**
     * Draws a small rectangle with an arc from π to 2π on its top edge, in the muted text colour.
     */
    private void drawShadowBar(float x, float y, float r, float in) {
        cv.fillRect(x - r, y - r * 0.1f, r * 2, r * 1.5f, 0x4D5A70, in);
        cv.fillArc(x, y - r * 0.1f, r * 0.7f, r * 0.35f, (float) Math.PI, (float) (2 * Math.PI), 0x4D5A70, in);
    }

    // ---------- Right column: the forge ----------
    private void renderDetails(Progress p, float in) {
        Game.Weapon w = selectedWeapon;
        int level = p.weaponLevel(w);
        int displayLevel = Armory.level(level);
        float a = in;
        float cx = px(680f);
        float cy = ps(120f);
        // The panel spans virtual x 680 to 1560, which is 880 units times scale.
        float cw = px(1560f) - cx;
        float ch = g.height - cy - ps(120f);
        drawWeaponCard(cx, cy, cw, ch, displayLevel >= 5 ? GOLD : 0xE3AE55, a, true);

        // The pedestal: the weapon model, with the finish aura behind it.
        float mx = cx + ps(110f);
        float my = cy + ps(100f);
        float shake = 0f;
        float sinceForge = g.time - forgeAt;
        // After a forge the model jitters for 0.5 s, with an amplitude of 4 units fading linearly;
        // 0.25 s in, the factor is 0.5.
        if (sinceForge < 0.5f) shake = (float) Math.sin(sinceForge * 60) * ps(4f) * (1f - sinceForge * 2f);
        mx += shake;
        int finishTint = Armory.rankColor(p.finish);
        if (displayLevel >= 2) {
            // The pulse swings between 0.4 and 1.0. It runs twice as fast, and its glow is nearly
            // twice as strong, at level 5 or above.
            float pulse = 0.7f + 0.3f * (float) Math.sin(g.time * (displayLevel >= 5 ? 5 : 2.5f));
            cv.drawGlowDot(mx, my, ps(76f), finishTint, pulse * (displayLevel >= 5 ? 0.3f : 0.16f) * a);
        }
        cv.drawGlowDot(mx, my, ps(60f), 0xFFFFFF, 0.5f * a);
        WeaponModels.drawWeaponAt(cv, w, mx, my, ps(58f), a, displayLevel <= 0);

        float textX = cx + ps(220f);
        // Name
        cv.drawText(w.label(), textX, cy + ps(34f),
                cv.fitTextSize(w.label(), 34f * scale, cw - ps(250f), 1, 0.04f), TEXT_GOOD, a, 1, 0.04f);
        String levelText = displayLevel > 0 ? Localization.translate("armory.level", Armory.levelText(displayLevel))
                : Localization.translate("armory.not_unlocked");
        cv.drawText(levelText, textX, cy + ps(80f), 16f * scale,
                displayLevel >= 5 ? 0xB07A10 : TEXT_DARK, a, 1, 0.25f);
        if (displayLevel > 0) {
            // The pips start 20 units past the measured end of the level label, so they never
            // overlap it, whatever its translated length.
            drawStarPips(textX + cv.measureText(levelText, 16f * scale, 1, 0.25f) + ps(20f),
                    cy + ps(90f), displayLevel, ps(8f), a);
        }
        String stats = statsText(w, level);
        cv.drawText(stats, textX, cy + ps(112f),
                cv.fitTextSize(stats, 14f * scale, cw - ps(250f), 1, 0.03f), 0x4A6A2A, a, 1, 0.03f);

        // The five steps up the ladder.
        float stepY = cy + ps(170f);
        // Five equal columns across the panel, leaving 30 units of margin on each side.
        float stepW = (cw - ps(60f)) / 5f;
        for (int i = 1; i <= 5; i++) {
            float sx = cx + ps(30f) + (i - 1) * stepW;
            boolean earned = i <= displayLevel;
            boolean next = i == displayLevel + 1;
            // Earned steps are orange (gold for the fifth), the next step gets a pale highlight,
            // and the rest stay muted.
            int plank = earned ? (i == 5 ? GOLD : 0xE0A030) : (next ? 0xFFE0A0 : 0xE4D8C0);
            cv.fillRect(sx + ps(4f), stepY, stepW - ps(8f), ps(100f), plank, (earned ? 0.45f : next ? 0.5f : 0.35f) * a);
            cv.fillRect(sx + ps(4f), stepY, stepW - ps(8f), ps(3f),
                    earned ? Canvas.lerp(plank, 0x1B2840, 0.3f) : 0xC8B898, a);
            cv.drawText(Armory.levelText(i), sx + ps(14f), stepY + ps(10f), 20f * scale,
                    earned ? TEXT_GOOD : TEXT_DARK, a, 1, 0.05f);
            // Each step's description is word-wrapped to its column and cut off after 5 lines.
            drawWrappedText(Armory.levelDescription(w, i), sx + ps(14f), stepY + ps(36f), stepW - ps(26f),
                    11.5f * scale, earned ? TEXT_GOOD : TEXT_DARK, a, 5);
        }

        // Upgrade action
        float actionY = stepY + ps(114f);
        // A negative cost means there is no further level, so the max label replaces the button.
        int cost = Armory.upgradeCost(w, displayLevel);
        if (cost >= 0) {
            // canBuy only colours and enables the tab. tryUpgrade still decides the purchase, and
            // a failure plays the dry-fire feedback.
            boolean canBuy = p.gold >= cost;
            String buyText = Localization.translate(displayLevel == 0 ? "armory.unlock" : "armory.upgrade",
                    Armory.levelText(displayLevel + 1), cost);
            if (ui.drawTab("armup", cx + ps(30f), actionY, ps(440f), ps(54f), buyText,
                    canBuy ? 0x93CF5C : 0xA8A49A, canBuy)) {
                // The forge effect is centred on the pedestal, and the max flag is set when this
                // upgrade reaches level 5.
                if (p.tryUpgrade(w)) triggerForge(cx + ps(110f), cy + ps(100f), -1, displayLevel + 1 >= 5);
                else playDryFire();
            }
            if (!canBuy) {
                // Shows the shortfall; with cost 300 and 120 gold it reads 180.
                cv.drawText(Localization.translate("armory.need_gold", cost - p.gold), cx + ps(490f),
                        actionY + ps(18f), 14f * scale, 0xC03020, a, 1, 0.05f);
            }
        } else {
            cv.drawText(Localization.translate("armory.max"), cx + ps(30f), actionY + ps(16f), 18f * scale,
                    0xB07A10, a, 1, 0.2f);
        }

        // Three sockets
        float slotTop = actionY + ps(74f);
        float slotGap = ps(12f);
        // Three equal sockets separated by two gaps, inside the same 30-unit margins as the
        // ladder.
        float slotW = (cw - ps(60f) - slotGap * 2) / 3f;
        float slotH = ch - (slotTop - cy) - ps(90f);
        // Sockets below this count are drawn locked; this uses the display level, not the raw one.
        int unlocked = Armory.slotsForLevel(displayLevel);
        for (int slot = 0; slot < 3; slot++) {
            renderSlot(p, w, level, slot, slot < unlocked, cx + ps(30f) + slot * (slotW + slotGap), slotTop, slotW, slotH, a);
        }

        // Finish row
        float finishY = cy + ch - ps(70f);
        cv.drawText(Localization.translate("armory.finish"), cx + ps(30f), finishY + ps(8f), 13f * scale,
                TEXT_DARK, a, 1, 0.25f);
        for (int f = 0; f < 4; f++) {
            // Bit f of finishMask marks finish f as owned; a mask of 0b0101 owns finishes 0 and 2.
            boolean has = (p.finishMask & (1 << f)) != 0;
            boolean active = p.finish == f;
            // Swatches are 150 units apart, and each hit area covers the swatch and its label.
            float fx = cx + ps(200f) + f * 150 * scale;
            float fy = finishY + ps(14f);
            boolean hovered = ui.addOption("armfin" + f, fx - ps(14f), fy - ps(14f), ps(140f), ps(28f));
            cv.fillCircle(fx, fy, (active ? 12f : 10f) * scale, TEXT_GOOD, a);
            cv.fillCircle(fx, fy, (active ? 10f : 8f) * scale, has ? Armory.rankColor(f) : 0xC8C0B0, a);
            cv.drawText(Armory.finishName(f), fx + ps(18f), fy - ps(8f), 13f * scale,
                    has ? (active ? TEXT_GOOD : TEXT_DARK) : 0xA89880, a, 1, 0.05f);
            if (hovered && ui.clicked) {
                // An owned, inactive finish is selected and applied; clicking the active one does
                // nothing; an unowned one plays dry fire.
                if (has && !active) {
                    p.finish = f;
                    p.applyFinish();
                    g.audio.play(Effects.SoundEvent.UI_CLICK, 0.8f);
                } else if (!has) {
                    playDryFire();
                }
            }
            // The tooltip appears only while an unowned finish is hovered and sits 40 units above
            // its swatch.
            if (hovered && !has) drawTooltip(Localization.translate("armory.finish_how", Armory.finishName(f)), fx, fy - ps(40f));
        }
    }

    /**
     * Builds one line joined by dashes: the damage bonus as a percent (a bonus of 1.25 reads 25),
     * then the tier in Roman numerals when above 1, the ammo bonus for ammo weapons, and a tier-4
     * note at max level for weapons whose cap reaches 4.
     */
    private String statsText(Game.Weapon w, int level) {
        int l = Armory.level(level);
        if (l <= 0) return Localization.translate("armory.stats_locked");
        StringBuilder sb = new StringBuilder(Localization.translate("armory.stat_damage", Math.round((Armory.levelBonus(l) - 1f) * 100)));
        int tier = Armory.rank(l);
        if (tier > 1) sb.append("  –  ").append(Localization.translate("armory.stat_tier", WeaponEffects.toRoman(tier)));
        float range = Armory.powerScale(level);
        // The 1.001 threshold ignores a scale that differs from 1 only by float error.
        if (range > 1.001f && w.usesAmmo()) sb.append("  –  ").append(Localization.translate("armory.stat_ammo", Math.round((range - 1f) * 100)));
        if (Armory.isMaxLevel(l) && WeaponEffects.tierCap(w) >= 4) sb.append("  –  ").append(Localization.translate("armory.stat_tier4"));
        return sb.toString();
    }

    /**
     * A socket has three states: locked by weapon level, unlocked but blank with a carve button,
     * or open with a list of runes to choose from.
     */
    private void renderSlot(Progress p, Game.Weapon w, int level, int slot, boolean unlocked, float sx, float sy, float sw, float sh, float a) {
        cv.fillBox(sx, sy, sw, sh, a);
        cv.drawText(Localization.translate("armory.slot", HeroPage.romanNumeral(slot + 1)), sx + ps(12f), sy + ps(10f), 15f * scale,
                unlocked ? TEXT_GOOD : TEXT_DARK, a, 1, 0.15f);

        if (!unlocked) {
            drawShadowBar(sx + sw / 2f, sy + sh / 2f - ps(6f), ps(10f), a);
            // The level a locked socket needs comes from Enchant.SLOT_LEVEL at the same index.
            cv.drawLabelText(Localization.translate("armory.slot_at", Armory.levelText(Enchant.SLOT_LEVEL[slot])),
                    sx + sw / 2f, sy + sh / 2f + ps(18f), 13f * scale, TEXT_DARK, a, 1, 0.1f);
            return;
        }

        if (!Armory.isSlotOpen(level, slot)) {
            int price = Enchant.SLOT_PRICE[slot];
            boolean canBuy = p.gold >= price;
            cv.drawLabelText(Localization.translate("armory.slot_blank"), sx + sw / 2f, sy + ps(48f), 13f * scale,
                    TEXT_DARK, a, 0, 0.02f);
            if (ui.drawSelectable("armcarve" + slot, sx + ps(14f), sy + sh - ps(46f), sw - ps(28f), ps(34f),
                    Localization.translate("armory.carve", price), canBuy ? 0x93CF5C : 0xA39886)) {
                // tryCarve decides the purchase; a success forges sparks at the socket centre and
                // records the slot in forgedSlot.
                if (p.tryCarve(w, slot)) triggerForge(sx + sw / 2f, sy + sh / 2f, slot, false);
                else playDryFire();
            }
            return;
        }

        Enchant equipped = Armory.modAt(level, slot);
        List<Enchant> options = Enchant.bySlot(slot);
        float rowTop = sy + ps(38f);
        // Rows share the socket height evenly after a 48-unit header; with sh = 300, scale 1 and 3
        // runes, each row is (300-48)/3 - 6 = 78.
        float rowH = (sh - ps(48f)) / options.size() - ps(6f);
        for (int i = 0; i < options.size(); i++) {
            Enchant rune = options.get(i);
            float ry = rowTop + i * (rowH + ps(6f));
            // Non-golden runes are always available, and golden ones only once Progress reports
            // them owned.
            boolean won = !rune.golden || p.hasRune(rune);
            boolean on = rune == equipped;
            boolean hovered = ui.addOption("armrune" + slot + "_" + i, sx + ps(8f), ry, sw - ps(16f), rowH);

            int tone = rune.color;
            cv.fillRect(sx + ps(8f), ry, sw - ps(16f), rowH,
                    on ? Canvas.lerp(tone, 0xFFFFFF, 0.55f) : (hovered && won ? 0xFFF4DC : CARD_FACE),
                    (won ? 0.95f : 0.5f) * a);
            cv.fillRect(sx + ps(8f), ry, ps(5f), rowH, won ? tone : 0xC8C0B0, a);
            if (rune.golden) {
                cv.fillRect(sx + ps(8f), ry, sw - ps(16f), ps(2f), GOLD, a);
            }
            cv.drawText(rune.getName(), sx + ps(22f), ry + ps(6f),
                    cv.fitTextSize(rune.getName(), 15f * scale, sw - ps(44f), 1, 0.03f),
                    won ? TEXT_GOOD : 0xA89880, a, 1, 0.03f);
            String flavor = won ? rune.getEffect() : Localization.translate("armory.golden_missing");
            cv.drawText(flavor, sx + ps(22f), ry + ps(26f),
                    cv.fitTextSize(flavor, 12f * scale, sw - ps(44f), 1, 0.01f),
                    won ? TEXT_DARK : 0xA89880, a, 1, 0.01f);
            if (on) cv.fillCircle(sx + sw - ps(22f), ry + rowH / 2f, ps(6f), tone, a);

            if (hovered && ui.clicked) {
                if (!won) {
                    playDryFire();
                } else if (p.tryEquipRune(w, slot, on ? null : rune)) {
                    g.audio.play(Effects.SoundEvent.UNLOCK, 0.6f, 1.2f + i * 0.1f);
                    spawnSparks(sx + sw / 2f, ry + rowH / 2f, 14, tone);
                }
            }
        }
    }

    // ---------- Forge feedback ----------
    private void triggerForge(float cx, float cy, int slot, boolean max) {
        forgeAt = g.time;
        forgedSlot = slot;
        g.audio.play(Effects.SoundEvent.ANVIL, 1f, max ? 0.8f : 1f);
        if (max) g.audio.play(Effects.SoundEvent.LEVEL_UP, 0.8f, 1f);
        spawnSparks(cx, cy, max ? 60 : 30, max ? GOLD : 0xFFA040);
    }

    private void playDryFire() {
        // Setting dryAt starts the 0.4 s shake of the gold counter in render.
        dryAt = g.time;
        g.audio.play(Effects.SoundEvent.DRY_FIRE, 0.7f, 0.8f);
    }

    private void drawTooltip(String text, float cx, float y) {
        float targetW = cv.measureText(text, 13f * scale, 1, 0.03f) + ps(24f);
        // Keeps the tooltip at least 8 scaled units inside both screen edges, centring it on cx
        // when there is room.
        float x = Math.clamp(cx - targetW / 2f, ps(8f), g.width - targetW - ps(8f));
        cv.fillRect(x, y, targetW, ps(26f), 0x173A62, 0.95f);
        cv.strokeRect(x, y, targetW, ps(26f));
        cv.fillRect(x, y, targetW, ps(2f), GOLD, 0.9f);
        cv.drawText(text, x + ps(12f), y + ps(6f), 13f * scale, 0xFFF0D0, 1f, 1, 0.03f);
    }

    /**
     * Greedy word wrap: words join the line while it fits, and an overflowing word flushes the
     * line and starts the next one. A single word wider than maxWidth still gets a line of its
     * own. Words after maxLines lines are dropped, and lines are spaced 1.3 times the text size.
     */
    private void drawWrappedText(String text, float x, float y, float maxWidth, float size, int color, float a, int maxLines) {
        StringBuilder line = new StringBuilder();
        int lines = 0;
        for (String word : text.split(" ")) {
            String trial = line.isEmpty() ? word : line + " " + word;
            if (!line.isEmpty() && cv.measureText(trial, size, 1, 0.01f) > maxWidth) {
                cv.drawText(line.toString(), x, y + lines * size * 1.3f, size, color, a, 1, 0.01f);
                lines++;
                if (lines >= maxLines) return;
                line.setLength(0);
                line.append(word);
            } else {
                line.setLength(0);
                line.append(trial);
            }
        }
        if (!line.isEmpty()) cv.drawText(line.toString(), x, y + lines * size * 1.3f, size, color, a, 1, 0.01f);
    }

    private void spawnSparks(float x, float y, int count, int color) {
        for (int i = 0; i < count; i++) {
            // Each spark gets a random direction and a speed of 120 to 440 units per second, with
            // 160 upward added so bursts fountain up. Each lives 0.4 to 0.8 s.
            double ang = g.random.nextDouble() * Math.PI * 2;
            float speed = (120f + g.random.nextFloat() * 320f) * scale;
            sparks.add(new float[]{x, y, (float) Math.cos(ang) * speed, (float) Math.sin(ang) * speed - ps(160f),
                    0.4f + g.random.nextFloat() * 0.4f, color});
        }
    }

    private void updateSparks() {
        // The step is capped at 0.05 s so a long frame cannot throw sparks far off.
        float dt = Math.min(0.05f, g.frameDelta);
        // Removing at i and then decrementing i keeps the loop from skipping the spark that slides
        // into the freed index.
        for (int i = 0; i < sparks.size(); i++) {
            float[] p = sparks.get(i);
            p[4] -= dt;
            if (p[4] <= 0) {
                sparks.remove(i--);
                continue;
            }
            // Position moves with the old velocity, then gravity of 900 units per second squared
            // is added to the vertical speed.
            p[0] += p[2] * dt;
            p[1] += p[3] * dt;
            p[3] += ps(900f) * dt;
            // The streak trails 0.02 s behind along the velocity. Its width fades over the last
            // third of a second and its alpha over the last 0.4 s.
            cv.drawLine(p[0], p[1], p[0] - p[2] * 0.02f, p[1] - p[3] * 0.02f,
                    ps(2.2f) * Math.min(1f, p[4] * 3f), (int) p[5], Math.min(1f, p[4] * 2.5f));
        }
    }
}
