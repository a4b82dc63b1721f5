/*
 * Draws a per-hero progression screen each frame in immediate-mode style and turns clicks into
 * profile and settings changes at once. render() calls open() on the first frame, then paints the
 * page through renderHeroPage. That method lays out the left column and hands the right column to
 * renderTrack and to one of three body panels, chosen by selectedTab. Input comes from the shared
 * WidgetRenderer clicked flag. While the how-to overlay is up, render() hides that flag from the
 * page beneath so only the overlay reacts. State kept across frames is the shown hero, the body
 * tab, the overlay flag and the fade-in timestamps.
 */
package org.example.hud;

import java.util.Locale;
import org.example.Localization;
import org.example.audio.Effects;
import org.example.render.Canvas;

/**
 * The hero page: one hero's level, XP and reward track, the pick and play
 * buttons, the loadout toggles, and the talent, oath and saga panels.
 * A how-to overlay sits on top on the first visit and whenever the help
 * button is pressed.
 */
final class HeroPage {
    /**
     * Source of the canvas, clock, settings, progression profile, audio and menus that the drawing
     * methods read on each frame.
     */
    private final Game game;

    /** {@link Hero} ordinal shown on the page; -1 until open() runs. */
    int selectedHero = -1;
    /** 0 = talents, 1 = oaths, 2 = sagas — the body panel below the track. */
    int selectedTab = 0;
    /** Whether the how-to overlay is showing over the page. */
    boolean helpOpen;
    /** Open-time stamps for the page and overlay fade-in animation. */
    private float openTime, helpOpenTime;
    /** Colour of detail and effect lines. */
    private static final int DETAIL_TEXT = 5069424;

    /**
     * Leaves selectedHero at -1, so the first render() call runs open() before anything is drawn.
     */
    HeroPage(Game game) {
        this.game = game;
    }

    /** Starts the page on the saved hero; runs on the first render. */
    void open() {
        // Starts on the hero stored in settings; clicking other cards later changes only
        // selectedHero, not the saved hero.
        selectedHero = game.settings.hero;
        // Stamping the time here restarts the 0.35 s eased fade-in that renderHeroPage computes
        // from openTime.
        openTime = game.time;
        // Runs before the first frame reads levels, XP, talent choices and oath masks from the
        // profile.
        game.match.progression.refresh();
        // The how-to overlay opens by itself until it has been seen once.
        if (!game.settings.heroPathSeen) openHelp();
    }

    /**
     * Records the open time so renderHelp's 0.3 s fade and slide start from zero.
     */
    private void openHelp() { helpOpen = true; helpOpenTime = game.time; }

    /**
     * Shorthand for Localization.translate with format arguments, used for the page's labels.
     */
    private static String t(String key, Object... args) {
        return Localization.translate(key, args);
    }

    /** The reward text for reaching a level with a hero. */
    static String rewardText(int hero, int kept) {
        // Lower-cased enum name of the hero, used to build the per-hero ultimate variant key,
        // ultvar.<name>.name.
        String glyph = Hero.fromIndex(hero).name().toLowerCase(Locale.ROOT);
        // Level 5 names the hero's first item, 11 its second, 10 the ultimate variant and 7 the
        // two unlocked weapons. Any other level uses its own reward.N key if one exists, and
        // otherwise the generic reward.star text.
        return switch (kept) {
            case 5  -> t("reward.5", findHeroEntryName(hero, 0));
            case 11 -> t("reward.11", findHeroEntryName(hero, 1));
            case 10 -> t("reward.10", t("ultvar." + glyph + ".name"));
            case 7 -> {
                // weaponsFor with true gives the set the level-7 toggle enables; indexes 0 and 1
                // are read, so the array must hold at least two entries.
                Game.Weapon[] w = Building.weaponsFor(hero, true);
                yield t("reward.7", w[0].displayName(), w[1].displayName());
            }
            default -> Localization.hasKey("reward." + kept) ? t("reward." + kept) : t("reward.star");
        };
    }

    /** The name of the n-th item belonging to a hero. */
    static String findHeroEntryName(int hero, int n) {
        // seen counts only items of this hero, in Item.ALL order, because seen++ runs only after
        // the hero check passes; n=1 therefore returns the hero's second item.
        int seen = 0;
        for (Item item : Item.ALL)
            if (item.hero == hero && seen++ == n) return item.displayName();
        // Reached when the hero owns fewer than n+1 items.
        return "";
    }

    /** The milestone kind at a level: 0 quiet step, 1 talent tier,
     *  2 oath slot, 3 relic step, 4 the ultimate. */
    private static int levelKind(int level) {
        // Checks run in priority order: a level listed in Talent.LEVEL is a talent tier even if it
        // also appears in SLOT_LEVEL or is 5, 7, 10 or 11.
        for (int l : Talent.LEVEL) if (l == level) return 1;
        for (int l : Trait.SLOT_LEVEL) if (l == level) return 2;
        // Levels 5, 7 and 11 are the relic steps that rewardText describes; 10 is the ultimate,
        // and any other level is a quiet step (kind 0).
        if (level == 5 || level == 11 || level == 7) return 3;
        return level == 10 ? 4 : 0;
    }

    /** Track colours: quiet step, talent tier, oath slot, relic, ultimate. */
    private static final int[] TIER_COLORS = {13154464, 16760896, 8050943, 10157946, 16743088};
    /**
     * Legend label keys, indexed by the same kind values as TIER_COLORS.
     */
    private static final String[] KIND_KEYS = {"heropage.kind_looks", "heropage.kind_talent", "heropage.kind_oath",
        "heropage.kind_relic", "heropage.kind_ult"};

    /**
     * Paint the page for this frame and report whether the player left
     * it. Draws the how-to overlay on top when open and freezes
     * underlying controls beneath it while it is visible.
     */
    boolean render(WidgetRenderer gui, float s) {
        // First-frame setup: selectedHero stays -1 until open() copies it from settings.
        if (selectedHero < 0) open();

        boolean press = gui.clicked;
        // The page underneath is still drawn while the overlay is up, but with clicked forced
        // false so none of its widgets act. The real value is put back before the overlay draws,
        // so the overlay's own button still responds.
        if (helpOpen) gui.clicked = false;
        boolean leave = renderHeroPage(gui, s);
        gui.clicked = press;
        if (helpOpen) renderHelp(gui, s);
        // Leaving needs both the back tab's result and a closed overlay.
        return leave && !helpOpen;
    }

    private boolean renderHeroPage(WidgetRenderer gui, float s) {
        Canvas canvas = game.canvas;
        Profile profile = game.match.progression;
        float W = game.width, H = game.height;
        // Centres a 1600-unit-wide layout; for example W=1920 and s=1 give left=160.
        float left = (W - 1600 * s) / 2;
        // open ramps from 0 to 1 over 0.35 s after openTime, eased, and scales the opacity of most
        // of the page's drawing.
        float open = KillFeed.easeOut(KillFeed.clamp((game.time - openTime) / 0.35f));
        canvas.setAlpha(0.5f * open);

        Hero hero = Hero.fromIndex(selectedHero);
        int lv = profile.levelOf(selectedHero);
        // Left column 500 units wide, then a 30-unit gap, then the right column up to left+1550;
        // at s=1 that gives rx=left+580 and rw=970.
        float colW = 500 * s, gap = 30 * s;
        float lx = left + 50 * s, rx = lx + colW + gap;
        float rw = left + 1550 * s - rx;

        // ── left column: identity ──
        String title = t("heropage.title");
        canvas.drawText(title, lx, 26 * s, 44 * s, open, 1, 0.08f);
        canvas.drawText(title, lx, 26 * s, 44 * s, 15124106, open, 0.08f);
        String purpose = t("heropage.purpose");
        // This measureText overload takes a maximum width, and its result is passed as the text
        // size. Long translations therefore shrink to fit rather than run under the help button;
        // the same pattern recurs throughout the page.
        float pw = canvas.measureText(purpose, 17 * s, rw + colW - 220 * s, 1, 0.02f);
        canvas.drawText(purpose, lx, 80 * s, pw, open, 1, 0.02f);
        canvas.drawText(purpose, lx, 80 * s, pw, 16051420, open, 1, 0.02f);
        // The help button re-opens the how-to overlay.
        if (gui.drawSelectable("hphelp", left + 1550 * s - 190 * s, 30 * s, 190 * s, 40 * s,
                t("heropage.how"), 14921301))
            openHelp();

        // ── hero selector ──
        float tabY = 118 * s, tabW = (colW - 24 * s) / 4, tabH = 44 * s;
        // Hero cards are placed by their display index, not by ordinal.
        for (Hero card : Hero.DISPLAY) {
            boolean cur = card.ordinal() == selectedHero;
            int slot = card.indexInDisplay();
            // Four cards per row; at s=1 tabW=(500-24)/4=119, so slot 5 lands in column 1 of the
            // second row at y=118+50.
            float x = lx + (slot % 4) * (tabW + 8 * s), y = tabY + (slot / 4) * (tabH + 6 * s);
            boolean hit = gui.addOption("hptab" + card.ordinal(), x, y, tabW, tabH);
            // Card fill is the hero colour blended 62% toward the light base for the shown hero, a
            // light tint under the pointer, or the idle fill.
            canvas.fillRoundRect(x, y, tabW, tabH, cur ? Canvas.lerpColor(card.color, 16315369, 0.62f)
                    : hit ? 16315369 : 15458767, 0.97f * open, 8, 2 * s);
            if (cur) canvas.strokeRoundRect(x, y, tabW, tabH, 3.6f * s, 2 * s, 13214030, open);
            canvas.fillRect(x + 3 * s, y + 3 * s, tabW - 6 * s, 4 * s, card.color, open);
            canvas.drawText(card.getName(), x + 12 * s, y + 9 * s,
                    canvas.measureText(card.getName(), 17 * s, tabW - 20 * s, 1, 0.04f),
                    15787988, open, 1, 0.04f);
            canvas.drawText(t("hero.level_short", profile.levelOf(card.ordinal())), x + 12 * s, y + 28 * s,
                    11 * s, cur ? 14921301 : 10721414, open, 1, 0.1f);
            // Clicking a card changes only which hero the page shows; the saved pick changes
            // through the pick button further down.
            if (hit && gui.clicked && !cur) {
                selectedHero = card.ordinal();
                game.audio.play(Effects.SoundEvent.UI_CLICK, 0.7f);
            }
        }

        // ── level + XP ──
        float py = tabY + 2 * tabH + 20 * s, ph = 292 * s;
        gui.drawPanel(lx, py, colW, ph, null);
        String numText = String.valueOf(lv);
        float nh = 74 * s;
        canvas.drawText(numText, lx + 26 * s, py + 18 * s, nh,
                Canvas.lerpColor(hero.color, 1779776, 0.35f),
                Canvas.lerpColor(hero.color, 1779776, 0.65f), open, 0);
        // The big level number's width pushes the label and the XP bar to the right, so two-digit
        // levels shift them further.
        float nw = canvas.measureText(numText, nh, 1, 0);
        float bx = lx + 44 * s + nw;
        canvas.drawText(t("heropage.level", hero.getName()), bx, py + 22 * s, 15 * s,
                10721414, open, 1, 0.2f);
        // xp holds {progress, needed}; needed <= 0 marks the top level, which draws a full bar and
        // the max text.
        int[] xp = profile.xpOf(selectedHero);
        float barW = lx + colW - 26 * s - bx;
        // For example 120 of 300 gives frac 0.4; the zero check also avoids dividing by zero at
        // the top level.
        float frac = xp[1] <= 0 ? 1 : (float) xp[0] / xp[1];
        canvas.fillBar(bx, py + 48 * s, barW, 16 * s, open);
        canvas.fillBar(bx + s, py + 49 * s, (barW - 2 * s) * frac, 14 * s,
                Canvas.lerpColor(hero.color, 16777215, 0.4f), open, hero.color, open);
        String xpText = xp[1] <= 0 ? t("heropage.max")
                : t("heropage.xp", xp[0], xp[1], lv + 1);
        canvas.drawText(xpText, bx, py + 72 * s,
                canvas.measureText(xpText, 14 * s, barW, 1, 0.04f), 15787988, open, 1, 0.04f);

        // ── next level reward ──
        float ny = py + 112 * s, nww = colW - 44 * s;
        gui.drawLabelRow(t("heropage.next_title"), lx + 22 * s, ny, nww);
        // Level 30 is the end of the track, so there is no next reward and the stars text is shown
        // instead.
        if (lv < 30) {
            // The next level's kind picks the marker colour, matching its dot on the track.
            int kind = levelKind(lv + 1);
            canvas.fillCircle(lx + 32 * s, ny + 33 * s, 9 * s, 9068832, open);
            canvas.fillCircle(lx + 32 * s, ny + 33 * s, 7 * s, TIER_COLORS[kind], open);
            String line = t("heropage.next", lv + 1, rewardText(selectedHero, lv + 1));
            canvas.drawText(line, lx + 48 * s, ny + 24 * s,
                    canvas.measureText(line, 17 * s, nww - 30 * s, 1, 0.02f), 15787988, open, 1, 0.02f);
        } else canvas.drawText(t("heropage.stars"), lx + 26 * s, ny + 24 * s, 16 * s, 15787988, open, 1, 0.02f);

        // ── what this hero earns ──
        float ey = ny + 62 * s;
        gui.drawLabelRow(t("heropage.earn_title"), lx + 22 * s, ey, nww);
        // 30, 3 and 150 are passed as fixed format arguments to the earn text, alongside the hero
        // name.
        String earn = t("heropage.earn",
                hero.getName(), 30, 3, 150);
        canvas.drawText(earn, lx + 26 * s, ey + 24 * s,
                canvas.measureText(earn, 14 * s, nww - 8 * s, 1, 0.01f), 15787988, open, 1, 0.01f);
        String prof = t("heropage.profile",
                profile.lifetime.games, profile.bestScore[selectedHero], profile.wins[selectedHero]);
        canvas.drawText(prof, lx + 26 * s, ey + 48 * s,
                canvas.measureText(prof, 13 * s, nww - 8 * s, 1, 0.03f), 10721414, open, 1, 0.03f);

        // ── pick / play / loadout toggles ──
        float fy = py + ph + 12 * s;
        float fw = (colW - 12 * s) / 2;
        // picked means the saved hero is the one on screen; earned asks the hero manager whether
        // this hero may be chosen.
        boolean picked = game.settings.hero == selectedHero;
        boolean earned = game.heroes.canSelect(hero);
        // Button label: already picked, pickable, or what unlocks the hero.
        String pickName;
        if (picked) pickName = t("heropage.picked", hero.getName());
        else if (earned) pickName = t("heropage.pick", hero.getName());
        else pickName = hero.hasSkill()
                ? t("hero.locked_new", HeroManager.realmOf(hero).getLabel(), hero.getIconIndex())
                : t("hero.locked", hero.getIconIndex());
        // The pick tab is drawn in every case, but selects only when the hero is earned and not
        // already picked.
        if (gui.drawTab("hpselect", lx, fy, fw, 52 * s, pickName, hero.color, false)
                && !picked && earned) game.menu.heroSelect.select(hero);
        // Play is offered only while no run is active.
        if (!game.match.isActive()
                && gui.drawTab("hpplay", lx + fw + 12 * s, fy, fw, 52 * s,
                t("heropage.play"), 14921301, true)) {
            // The shown hero is selected first only when earned; otherwise select is skipped and
            // freePlay runs with whatever hero is already set.
            if (earned) game.menu.heroSelect.select(hero);
            // freePlay is queued through runLater rather than called during this draw pass.
            // Returning false here skips the rest of the page for this frame and reports no
            // leaving.
            game.runLater(game.menu::freePlay);
            return false;
        }

        float ty = fy + 66 * s, th = 148 * s;
        gui.drawPanel(lx, ty, colW, th, null);
        gui.drawLabelRow(t("heropage.start_title"), lx + 22 * s, ty + 16 * s, nww);
        // The weapon toggle works from level 7 and the ultimate variant from level 10, the same
        // levels rewardText names for those rewards.
        boolean wUnlock = lv >= 7;
        boolean pUnlock = lv >= 10;
        Game.Weapon[] unlocked = Building.weaponsFor(selectedHero, true);
        Game.Weapon[] locked = Building.weaponsFor(selectedHero, false);
        // Below level 7 the toggle is still shown, labelled with the locked weapon pair and the
        // required level.
        boolean altOn = gui.drawToggle("hpalt", lx + 12 * s, ty + 42 * s,
                colW - 24 * s, 40 * s,
                wUnlock ? t("heropage.weapons", unlocked[0].displayName(), unlocked[1].displayName())
                        : t("heropage.weapons_locked", 7, locked[0].displayName(), locked[1].displayName()),
                profile.weaponsEnabled(selectedHero));
        // Writes only on an actual change and only once unlocked, so clicking a locked toggle
        // never stores a value.
        if (wUnlock && altOn != profile.weaponsEnabled(selectedHero))
            profile.setWeaponsEnabled(selectedHero, altOn);

        String ultName = t("ultvar." + hero.name().toLowerCase(Locale.ROOT) + ".name");
        boolean ultOn = gui.drawToggle("hpult", lx + 12 * s, ty + 84 * s,
                colW - 24 * s, 40 * s,
                pUnlock ? t("heropage.ultvar", ultName) : t("heropage.ultvar_locked", 10, ultName),
                profile.ultEnabled(selectedHero));
        // Same rule as the weapon toggle, gated at level 10.
        if (pUnlock && ultOn != profile.ultEnabled(selectedHero))
            profile.setUltEnabled(selectedHero, ultOn);

        float back_y = H - 76 * s;
        // Fair-play note above the back button.
        String fair = t("heropage.fair");
        canvas.drawText(fair, lx, back_y - 26 * s, canvas.measureText(fair, 13 * s, colW, 0, 0.02f),
                open, 0, 0.02f);
        canvas.drawText(fair, lx, back_y - 26 * s, canvas.measureText(fair, 13 * s, colW, 0, 0.02f),
                14867663, open, 0, 0.02f);
        // The back result is held and returned at the end so the right column still draws this
        // frame.
        boolean back = gui.drawTab("hpback", lx, back_y, colW, 52 * s, t("common.back"), 11052186, false);

        // ── right column: level track + content panels ──
        renderTrack(gui, s, rx, tabY, rw, lv, open);

        // The tab strip sits 206 units below the card row top, 12 under the 194-unit track panel.
        float my = tabY + 206 * s;
        String[] tabNames = {t("heropage.tab_talents"), t("heropage.tab_oaths"),
            t("heropage.tab_sagas")};
        float mw = 230 * s;
        for (int i = 0; i < tabNames.length; i++) {
            float x = rx + i * (mw + 8 * s);
            boolean on = selectedTab == i, hit = gui.addOption("hpt" + i, x, my, mw, 50 * s);
            // Fill is light for the active tab, half-blended under the pointer, and idle
            // otherwise.
            canvas.fillRoundRect(x, my, mw, 50 * s, on ? 16315369
                    : hit ? Canvas.lerpColor(15458767, 16315369, 0.5f) : 15458767, (on ? 1.0f : 0.9f) * open, 8, 2 * s);
            if (on) {
                canvas.strokeRoundRect(x, my, mw, 50 * s, 3.6f * s, 2 * s, 13214030, open);
                canvas.fillRect(x + 3 * s, my + 3 * s, mw - 6 * s, 4 * s, 13214030, open);
            }
            canvas.drawTextCentered(tabNames[i], x + mw / 2, WidgetRenderer.centerTextY(my, 50 * s, 17 * s),
                    canvas.measureText(tabNames[i], 17 * s, mw - 20 * s, 1, 0.12f),
                    on ? 15787988 : 10721414, open, 1, 0.12f);
            // Clicking the already active tab does nothing and plays no sound.
            if (hit && gui.clicked && !on) {
                selectedTab = i;
                game.audio.play(Effects.SoundEvent.UI_CLICK, 0.7f);
            }
        }
        // The body fills from 8 units under the tabs to 28 units above the screen bottom.
        float bodyY = my + 58 * s, bodyH = H - 28 * s - bodyY;
        gui.drawPanel(rx, bodyY, rw, bodyH, null);
        // Any selectedTab other than 0 or 1 falls through to the sagas panel.
        switch (selectedTab) {
            case 0 -> renderTalents(gui, s, rx, bodyY, rw, hero, open);
            case 1 -> renderOaths(gui, s, rx, bodyY, rw, lv, open);
            default -> renderSagas(gui, s, rx, bodyY, rw, bodyH, open);
        }
        return back;
    }

    /** The level track: 30 milestones, hover-revealed rewards. */
    private void renderTrack(WidgetRenderer gui, float s, float rx, float py, float w, int lv, float open) {
        Canvas canvas = game.canvas;
        gui.drawPanel(rx, py, w, 194 * s, t("heropage.track"));
        // Fifteen dots per line: cs divides the inner width into 14 gaps, so positions 0 to 14
        // span it exactly.
        float tx = rx + 34 * s, cs = (w - 68 * s) / 14;
        String hoverText = null;
        float hx = 0, hy = 0;
        for (int i = 1; i <= 30; i++) {
            // Levels 1-15 form the first line and 16-30 the second; here col picks the line and
            // row the position along it, so level 17 gives col 1, row 1.
            int col = (i - 1) / 15, row = (i - 1) % 15;
            float cx = tx + row * cs, cy = py + 80 * s + col * 44 * s;
            // No connector follows the last dot on a line. A segment is dark only when the level
            // after it is also reached (i < lv).
            if (row < 14)
                canvas.fillRect(cx, cy - 1.5f * s, cs, 3 * s, i < lv ? 13214030 : 14076594, open);
            int kind = levelKind(i);
            boolean done = i <= lv;
            // Milestones get a 10-unit dot and quiet steps a 7-unit one.
            float r = (kind == 0 ? 7 : 10) * s;
            canvas.fillCircle(cx, cy, r + 2.5f * s, 9068832, 0.8f * open);
            // Unreached dots blend 70% toward the pale base colour.
            canvas.fillCircle(cx, cy, r, done ? TIER_COLORS[kind]
                    : Canvas.lerpColor(TIER_COLORS[kind], 15458767, 0.7f), open);
            if (i == lv + 1) // pulse the next level to reach
                canvas.fillCircle(cx, cy, r + 6 * s, TIER_COLORS[kind], 0.3f * (0.6f + 0.4f * (float) Math.sin(game.time * 4)));
            // Numbers label level 1, every fifth level and the current level.
            if (i % 5 == 0 || i == 1 || i == lv)
                canvas.drawTextCentered(String.valueOf(i), cx, cy + 13 * s, 12 * s,
                        done ? 15787988 : 10721414, open, 1, 0);
            // The hit test is a 24-unit square around each dot; if squares overlap, the later
            // level wins because the loop keeps overwriting hoverText.
            if (gui.contains(cx - 12 * s, cy - 12 * s, 24 * s, 24 * s)) {
                hoverText = t("hero.level_short", i) + ":  " + HeroPage.rewardText(selectedHero, i);
                hx = cx; hy = cy;
            }
        }
        // Legend row under the grid.
        float lgx = rx + 34 * s, lgy = py + 160 * s;
        // The legend shows talent, oath, relic and ultimate first, then quiet last; each call
        // returns the x where the next pip starts.
        for (int k = 1; k <= 4; k++) lgx = drawKindPip(lgx, lgy, k, s, open);
        drawKindPip(lgx, lgy, 0, s, open);
        canvas.drawTextRight(t("heropage.track_hover"), rx + w - 28 * s, lgy - 6 * s,
                12 * s, 10721414, open, 0, 0.01f);
        if (hoverText != null) {
            float tw = canvas.measureText(hoverText, 15 * s, 1, 0.03f) + 24 * s;
            // The tooltip is centred over the hovered dot, then clamped so it stays inside the
            // track panel horizontally, 46 units above the dot.
            float bx = Math.clamp(hx - tw / 2, rx, rx + w - tw), by = hy - 46 * s;
            // The tooltip ignores the page fade and draws after the grid so it sits on top.
            canvas.fillRoundRect(bx, by, tw, 30 * s, 1522274, 0.97f, 4, 2 * s);
            canvas.fillRect(bx, by, tw, 2 * s, 15980943, 1.0f);
            canvas.drawText(hoverText, bx + 12 * s, hy - 40 * s, 15 * s, 15787988, 1.0f, 1, 0.03f);
        }
    }

    /** One legend swatch; returns the next pip's x. */
    private float drawKindPip(float x, float y, int kind, float s, float open) {
        Canvas canvas = game.canvas;
        String name = t(KIND_KEYS[kind]);
        canvas.fillCircle(x + 6 * s, y, 7 * s, 9068832, 0.8f * open);
        canvas.fillCircle(x + 6 * s, y, 5 * s, TIER_COLORS[kind], open);
        canvas.drawText(name, x + 18 * s, y - 7 * s, 13 * s, 10721414, open, 1, 0.05f);
        // Returns x plus the 18-unit label offset, the label width and a 22-unit gap, so pips
        // chain left to right.
        return x + 18 * s + canvas.measureText(name, 13 * s, 1, 0.05f) + 22 * s;
    }

    /** The talent tiers: one pick per tier. */
    private void renderTalents(WidgetRenderer gui, float s, float rx, float py, float w, Hero hero, float open) {
        Canvas canvas = game.canvas;
        Profile profile = game.match.progression;
        String lead = t("heropage.talents_how");
        canvas.drawText(lead, rx + 28 * s, py + 22 * s,
                canvas.measureText(lead, 15 * s, w - 56 * s, 1, 0.02f), 15787988, open, 1, 0.02f);
        float tw = w - 56 * s;
        // The two talent cards share the width left after a 150-unit tier label column and a
        // 12-unit gap between them.
        float cardW = (tw - 150 * s - 12 * s) / 2, cardH = 80 * s;
        for (int tier = 0; tier < Talent.TIERS; tier++) {
            float cy = py + 58 * s + tier * cardH;
            // A negative result is treated as a locked tier; otherwise the value is compared to
            // each pick to mark the chosen card.
            int got = profile.talentChoice(selectedHero, tier);
            boolean open_band = got >= 0;
            canvas.drawText(t("heropage.tier", romanNumeral(tier + 1)),
                    rx + 28 * s, cy + 12 * s, 16 * s, open_band ? 14921301 : 10721414,
                    open, 1, 0.08f);
            String state = open_band ? t("heropage.tier_open")
                    : t("heropage.tier_locked", Talent.LEVEL[tier]);
            canvas.drawText(state, rx + 28 * s, cy + 38 * s,
                    canvas.measureText(state, 12 * s, 140 * s, 1, 0.1f),
                    open_band ? 10721414 : 15773770, open, 1, 0.1f);
            // Each tier offers two talents, pick 0 and pick 1.
            for (int pick = 0; pick < 2; pick++) {
                Talent talent = Talent.of(selectedHero, tier, pick);
                float x = rx + 28 * s + 150 * s + pick * (cardW + 12 * s), h = 68 * s;
                boolean on = open_band && got == pick;
                // Bar brightness steps down from chosen (1) to open (0.7) to locked (0.4).
                canvas.fillBar(x, cy, cardW, h, on ? 1 : open_band ? 0.7f : 0.4f);
                if (on) {
                    canvas.fillRect(x, cy, cardW, h, Canvas.lerpColor(hero.color, 16760896, 0.5f), 0.16f);
                    canvas.fillRect(x, cy, 5 * s, h, Canvas.lerpColor(hero.color, 16760896, 0.5f), 1);
                }
                float bw = 108 * s;
                float textX = x + 16 * s, textW = cardW - 32 * s - bw;
                canvas.drawText(talent.getName(), textX, cy + 10 * s,
                        canvas.measureText(talent.getName(), 17 * s, textW, 1, 0.03f),
                        open_band ? 15787988 : 10721414, open, 1, 0.03f);
                drawWrappedText(talent.getFx(), textX, cy + 33 * s, 13 * s, textW,
                        open_band ? DETAIL_TEXT : 10721414, open);
                float bx = x + cardW - bw - 12 * s, by = cy + (h - 34 * s) / 2;
                // The chosen card shows a static banner in place of a button; in an open tier the
                // other card offers a choose button that passes tier and pick to chooseTalent.
                if (on) drawBanner(t("heropage.chosen"), bx, by, bw, 34 * s, s, open);
                else if (open_band && gui.drawSelectable("hptal" + tier + pick, bx, by, bw, 34 * s, t("heropage.choose"), 14921301))
                    profile.chooseTalent(selectedHero, tier, pick);
            }
        }
    }

    /** The oath matrix. */
    private void renderOaths(WidgetRenderer gui, float s, float rx, float py, float w, int lv, float open) {
        Canvas canvas = game.canvas;
        Profile profile = game.match.progression;
        // slots is how many oath slots the level has reached; owned counts set bits in the oath
        // mask, one bit per Trait ordinal.
        int slots = Trait.countReached(lv), owned = Integer.bitCount(profile.oathMask(selectedHero));
        String lead = t("heropage.oaths_how");
        canvas.drawText(lead, rx + 28 * s, py + 22 * s,
                canvas.measureText(lead, 15 * s, w - 56 * s, 1, 0.02f), 15787988, open, 1, 0.02f);
        // Occupancy plus the level of the next slot.
        String state;
        // With no slot reached, the text names the first slot level.
        if (slots == 0) state = t("heropage.oaths_locked", Trait.SLOT_LEVEL[0]);
        else {
            int next = -1;
            for (int nl : Trait.SLOT_LEVEL) // first slot level above the current one
                if (nl > lv) { next = nl; break; }
            // The next-slot suffix is left off once the level is past every slot level.
            state = t("heropage.oaths_state", owned, slots)
                    + (next > 0 ? "  –  " + t("heropage.oaths_next", next) : "");
        }
        canvas.drawText(state, rx + 28 * s, py + 46 * s,
                canvas.measureText(state, 14 * s, w - 56 * s, 1, 0.03f),
                slots == 0 ? 15773770 : 14921301, open, 1, 0.03f);
        float cardW = (w - 56 * s - 12 * s) / 2, cardH = 78 * s;
        for (Trait oath : Trait.ALL) {
            int i = oath.ordinal();
            // Two cards per row by ordinal, so ordinal 3 sits in column 1 of the second row.
            float cx = rx + 28 * s + (i % 2) * (cardW + 12 * s);
            float cy = py + 76 * s + (i / 2) * (cardH + 8 * s);
            boolean mine = (profile.oathMask(selectedHero) & (1 << i)) != 0;
            // A card can be toggled when it is already owned, to remove it, or while a slot is
            // still free; with every slot full, the rest show the full notice.
            boolean can = slots > 0 && (mine || owned < slots);
            canvas.fillBar(cx, cy, cardW, cardH, mine ? 1 : slots > 0 ? 0.7f : 0.4f);
            if (mine) {
                canvas.fillRect(cx, cy, cardW, cardH, 2064262, 0.12f);
                canvas.fillRect(cx, cy, 5 * s, cardH, 2064262, 1);
            }
            float bw = 118 * s;
            float textW = cardW - 32 * s - bw;
            canvas.drawText(oath.displayName(), cx + 16 * s, cy + 12 * s,
                    canvas.measureText(oath.displayName(), 17 * s, textW, 1, 0.03f),
                    slots > 0 ? 15787988 : 10721414, open, 1, 0.03f);
            drawWrappedText(oath.effectText(), cx + 16 * s, cy + 36 * s, 13 * s, textW,
                    slots > 0 ? DETAIL_TEXT : 10721414, open);
            float bx = cx + cardW - bw - 12 * s, by = cy + (cardH - 34 * s) / 2;
            // The owned card's button removes the oath and a free card's button adds it; both go
            // through toggleOath.
            if (mine) {
                if (gui.drawSelectable("hpoath" + i, bx, by, bw, 34 * s, t("heropage.oath_off"), 14243643))
                    profile.toggleOath(selectedHero, oath);
            } else if (can) {
                if (gui.drawSelectable("hpoath" + i, bx, by, bw, 34 * s, t("heropage.oath_on"), 2064262))
                    profile.toggleOath(selectedHero, oath);
            } else if (slots > 0)
                canvas.drawTextCentered(t("heropage.oath_full"), bx + bw / 2, WidgetRenderer.centerTextY(by, 34 * s, 12 * s),
                        12 * s, 10721414, open, 1, 0.1f);
        }
    }

    /**
     * Ten saga plaques in two columns, then the wrath selector.
     */
    private void renderSagas(WidgetRenderer gui, float s, float rx, float py, float w, float bodyH, float open) {
        Canvas canvas = game.canvas;
        Profile profile = game.match.progression;

        String lead = t("heropage.sagas_how");
        canvas.drawText(lead, rx + 28 * s, py + 22 * s,
                canvas.measureText(lead, 15 * s, w - 56 * s, 1, 0.02f), 15787988, open, 1, 0.02f);
        // The low ten bits of unlockedBits give the completed count shown against 10.
        int completed = Integer.bitCount(profile.unlockedBits & 0x3ff);
        gui.drawLabelRow(t("heropage.sagas", completed, 10),
                rx + 28 * s, py + 52 * s, w - 56 * s);

        float cardGap = 16 * s, flagW = (w - 56 * s - cardGap) / 2;
        for (int i = 0; i < 10; i++) {
            boolean done = profile.sagaDone(i);
            // Two plaques per row, each row 44 units tall, so saga 9 sits in column 1 of the fifth
            // row.
            float x = rx + 28 * s + (i % 2) * (flagW + cardGap), y = py + 78 * s + (i / 2) * 44 * s;
            String name = Localization.translate("saga." + i + ".name");
            int goal = SagaTracker.SAGA_GOALS[i];
            // Multi-step sagas show their progress toward the goal.
            String progress = done ? t("heropage.saga_done") : goal > 1
                    ? Math.min(profile.sagaProgress[i], goal) + " / " + goal
                    : "";
            canvas.fillCircle(x + 6 * s, y + 9 * s, 6 * s, done ? 13214030 : 13616043, open);
            canvas.drawText(name, x + 20 * s, y,
                    canvas.measureText(name, 15 * s, flagW - 110 * s, 1, 0.03f),
                    done ? 14921301 : 15787988, open, 1, 0.03f);
            if (!progress.isEmpty())
                canvas.drawTextRight(progress, x + flagW, y + 2 * s, 13 * s, done ? 14921301 : 10721414,
                        open, 1, 0.05f);
            // The saga's objective line.
            String task = SagaTracker.sagaTask(i);
            canvas.drawText(task, x + 20 * s, y + 20 * s,
                    canvas.measureText(task, 13 * s, flagW - 24 * s, 1, 0.01f),
                    DETAIL_TEXT, open, 1, 0.01f);
        }

        // The wrath level selector.
        float wy = py + 78 * s + 220 * s + 10 * s;
        gui.drawLabelRow(t("heropage.wrath"), rx + 28 * s, wy, w - 56 * s);
        // The option list runs from 0 to top inclusive; top 0 leaves a single option and the
        // picker disabled.
        int top = game.match.economy.getMaxWrath();
        String[] levels = new String[top + 1];
        for (int i = 0; i <= top; i++) levels[i] = WrathHelper.describeLevel(i);
        float selW = 300 * s;
        int chosen = gui.drawOptionPicker("hpwrath", rx + 28 * s, wy + 26 * s,
                selW, 38 * s, "", levels,
                Math.min(game.settings.wrath, top), top > 0);
        // Saves only on change and only while the picker is enabled. If the saved value exceeds
        // top and the picker returns the clamped index it was given, that index differs and is
        // saved back.
        if (chosen != game.settings.wrath && top > 0) {
            game.settings.wrath = chosen;
            game.settings.save();
        }
        // The note says locked when top is 0, the effect text when a level above 0 is set, and off
        // otherwise.
        String note = top == 0 ? t("heropage.wrath_locked")
                : game.settings.wrath > 0 ? WrathHelper.effectKey(game.settings.wrath)
                : t("heropage.wrath_off");
        canvas.drawText(note, rx + 28 * s + selW + 20 * s, wy + 36 * s,
                canvas.measureText(note, 13 * s, w - 56 * s - selW - 20 * s, 1, 0.01f),
                DETAIL_TEXT, open, 1, 0.01f);
    }

    /** One or two lines, wrapped on a word boundary. */
    private void drawWrappedText(String text, float x, float y, float size, float width,
                                 int color, float dim) {
        Canvas canvas = game.canvas;
        // When the text fits on one line it is drawn at full size, nudged down 0.3 of the size so
        // it sits where two lines would be centred.
        if (canvas.measureText(text, size, 1, 0.01f) <= width) {
            canvas.drawText(text, x, y + size * 0.3f, size, color, dim, 1, 0.01f);
            return;
        }
        int best = -1;
        // Scans spaces left to right, keeping the last one whose prefix still fits; it stops at
        // the first that doesn't, since prefixes only grow. A space at index 0 ends the scan at
        // once.
        for (int i = text.indexOf(' '); i > 0; i = text.indexOf(' ', i + 1))
            if (canvas.measureText(text.substring(0, i), size, 1, 0.01f) <= width)
                best = i; else break;
        // No break point fits, so the whole string goes on one line at a size shrunk to the width.
        if (best < 0) {
            canvas.drawText(text, x, y + size * 0.3f,
                    canvas.measureText(text, size, width, 1, 0.01f), color, dim, 1, 0.01f);
            return;
        }
        // Two lines straddle y. The remainder is shrunk to fit rather than wrapped again, so the
        // text never goes past two lines.
        canvas.drawText(text.substring(0, best), x, y - size * 0.15f, size, color, dim, 1, 0.01f);
        canvas.drawText(text.substring(best + 1), x, y + size * 1.05f,
                canvas.measureText(text.substring(best + 1), size, width, 1, 0.01f),
                color, dim, 1, 0.01f);
    }

    /**
     * Static "chosen" plate: gold blended toward light, with a dark outline and centred dark text.
     */
    private void drawBanner(String text, float x, float y, float w, float h, float s, float open) {
        Canvas canvas = game.canvas;
        canvas.fillRoundRect(x, y, w, h, Canvas.lerpColor(16760896, 16315369, 0.35f),
                open, 8, 1.5f * s);
        canvas.strokeRoundRect(x, y, w, h, 3 * s, 1.5f * s, 9068832, open);
        canvas.drawTextCentered(text, x + w / 2, WidgetRenderer.centerTextY(y, h, 13 * s), 13 * s,
                1779776, open, 1, 0.1f);
    }

    // ───────── the how-to overlay ─────────

    private void renderHelp(WidgetRenderer gui, float s) {
        Canvas canvas = game.canvas;
        // Eased 0.3 s ramp from helpOpenTime, separate from the page's own fade.
        float open = KillFeed.easeOut(KillFeed.clamp((game.time - helpOpenTime) / 0.3f));
        canvas.setAlpha(0.55f * open);

        float pw = 760 * s, ph = 400 * s;
        float px = (game.width - pw) / 2, py = (game.height - ph) / 2;
        // The vertical offset drops from 18 units to 0 as open reaches 1, sliding the panel into
        // place; translate(1, 0) at the end resets it for later drawing.
        canvas.translate(open, (1 - open) * 18 * s);
        gui.drawPanel(px, py, pw, ph, t("heropage.help_title"));
        // Four numbered steps 58 units apart, read from the keys heropage.help1 to help4.
        for (int i = 0; i < 4; i++) {
            float y = py + 86 * s + i * 58 * s;
            canvas.fillCircle(px + 44 * s, y + 10 * s, 13 * s, 9068832, 1.0f);
            canvas.fillCircle(px + 44 * s, y + 10 * s, 11 * s, Canvas.lerpColor(16760896, 16315369, 0.3f), 1.0f);
            canvas.drawTextCentered(String.valueOf(i + 1), px + 44 * s, y + 3 * s, 14 * s,
                    1779776, 1.0f, 1, 0);
            String text = t("heropage.help" + (i + 1));
            canvas.drawText(text, px + 72 * s, y,
                    canvas.measureText(text, 16 * s, pw - 104 * s, 1, 0.01f),
                    15787988, 1.0f, 1, 0.01f);
        }
        // The overlay's only exit; it still sees real clicks because render() restored the flag
        // first.
        if (gui.drawTab("hpgotit", px + (pw - 300 * s) / 2, py + ph - 78 * s, 300 * s, 54 * s,
                t("heropage.got_it"), 14921301, true))
            closeHelp();
        canvas.translate(1, 0);
    }

    /** Close the overlay and persist the seen flag, so it shows once. */
    void closeHelp() {
        // Saves settings only the first time, so later closes after pressing the help button cause
        // no writes.
        helpOpen = false;
        if (!game.settings.heroPathSeen) {
            game.settings.heroPathSeen = true;
            game.settings.save();
        }
    }

    /** Roman numerals for 1 to 4; anything else reads V. */
    static String romanNumeral(int n) {
        return n == 1 ? "I" : n == 2 ? "II" : n == 3 ? "III" : n == 4 ? "IV" : "V";
    }
}
