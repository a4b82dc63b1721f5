package org.example.hud;

import org.example.Localization;
import org.example.audio.Effects;
import org.example.game.Progression;
import org.example.render.Canvas;

/**
 * The game-over page (backdrop, headline, run summary, hint line, mission
 * rewards and route buttons) and the XP tally shown after a run.
 */
final class RunOutcome {

    final RunManager run;
    final Game game;

    /** Button painter for the page. */
    private final WidgetRenderer buttons;

    /** The game-over page is showing. */
    boolean active;
    boolean won;
    /**
     * Starts far in the past so that elapsed() and the reveal timers read as long finished before
     * begin() is first called.
     */
    private float startTime = -99f;

    /** The last recorded XP gain; null until one is recorded. */
    private Profile.Level xpGain;
    /** When xpGain was set; the tally starts counting 0.6 s later. */
    private float gainTime = -99f;
    private long xpFrom;
    private long xpTo;
    private int level;
    /**
     * The -99 start also fails the levelUpTime > 0 test in drawXpBar, so no level-up banner shows
     * until a level is actually passed.
     */
    private float levelUpTime = -99f;
    private float xpTickTime;

    RunOutcome(RunManager run) {
        this.run = run;
        this.game = run.game;
        this.buttons = new WidgetRenderer(game);
    }

    void reset() {
        active = false;
        xpGain = null;
    }

    /** Enter the game-over page. */
    void begin(boolean victory) {
        won = victory;
        // Losses only get the page in co-op.
        active = victory || game.session != null;
        startTime = game.time;
        if (active) {
            // Play stays stopped for as long as the page is showing.
            game.setPlaying(false);
        }
    }

    /** Takes the hero's XP total again from the profile (it may have changed since the gain was shown). */
    void refresh() {
        if (xpGain != null) xpTo = run.progression.heroXp[xpGain.heroIndex()];
    }

    void end() {
        active = false;
        // Play only resumes if the game is still in the PLAYING state.
        if (game.state == Game.GameState.PLAYING) {
            game.setPlaying(true);
        }
    }

    /** A freshly recorded gain: the tally counts up from the total before
     * it; levels announce as they pass. */
    void gainXp(Profile.Level gain) {
        xpGain = gain;
        gainTime = game.time;
        xpTo = run.progression.heroXp[gain.heroIndex()];
        // Floored at zero so the tally never starts below nothing. For example, a total of 120
        // with 150 gained counts up from 0, not -30.
        xpFrom = Math.max(0, xpTo - gain.gained());
        // Starting from the previous level means the tally announces only the levels this gain
        // passes.
        level = gain.previousLevel();
    }

    void update(float delta) {
    }

    /** Seconds since this page was entered. */
    float elapsed() {
        return game.time - startTime;
    }

    void draw() {
        // The page is drawn only while it is active, and only during a live run or after a loss.
        if (!active || (!run.isActive() && run.phase != RunManager.RunPhase.LOST)) {
            return;
        }
        Canvas canvas = game.canvas;
        // Layout is authored for a 900-pixel-high screen. A 1800-pixel screen gives s = 2,
        // doubling every size and offset.
        float s = game.height / 900f;
        float cx = game.width / 2f;
        float cy = game.height / 2f;
        buttons.begin(s);
        float age = game.time - startTime;
        // Fed 1 at 0.5 s, so the fade-in input is complete half a second after entry.
        float entry = KillFeed.easeOut(age / 0.5f);
        // An open menu on top takes over the page.
        if (age > 0.6f && game.matchController.spectatorView.draw(buttons, s)) {
            buttons.end();
            return;
        }

        // Backdrop: warm glow with rays on a win, a dark gradient on a loss.
        if (won) {
            canvas.fillGradient(0, 0, game.width, game.height,
                    0xFFF0C8, 0.45f * entry, 0xFFC860, 0.35f * entry);
            for (int i = 0; i < 16; i++) {
                // Sixteen rays spaced PI/8 apart cover the full circle, and the whole fan turns
                // 0.08 radians per second of clock.
                double ang = (i * Math.PI / 8.0) + game.time * 0.08f;
                canvas.drawRay(cx, cy - 150 * s,
                        cx + (float) Math.cos(ang) * game.width,
                        cy - 150 * s + (float) Math.sin(ang) * game.width,
                        40 * s, 0xFFF4D0, 0.08f * entry);
            }
        } else {
            canvas.fillGradient(0, 0, game.width, game.height,
                    0x4A1A24, 0.3f * entry, 0x14233A, 0.6f * entry);
        }

        // Headline and subtitle.
        KillFeed titles = game.hud.banner;
        titles.setCanvas(canvas, s);
        Missions.Mission mission = run.economy.mission;
        String headline = mission != null
                ? Localization.translate(won ? "run.mission_won" : "run.lost") : Localization.translate(won ? "run.victory" : "run.lost");
        String sub = mission != null
                ? mission.title() + "  –  " + Mission.nameOf(run.difficulty)
                : Localization.translate(won ? "run.victory_sub" : "run.lost_sub", run.bestWave);
        titles.drawTitleCard(headline, sub, cx, cy - 290 * s, 84 * s,
                age, 0, won ? 0xF2C060 : 0xD9573B, 1f);

        float statsY = cy - 140 * s;
        // The panel slides up 14*s while entry goes from 0 to 1.
        float panelRise = 14 * s * (1f - entry);
        canvas.drawPanel(cx - 470 * s, statsY - 24 * s + panelRise, 940 * s, 200 * s, entry);
        drawStats(canvas, cx, statsY, s, entry);

        int hintColor = won ? 0x6A4A20 : 0xA39886;
        drawHint(canvas, cx, statsY + 78 * s, s, entry, hintColor);
        // XP tally.
        drawXpBar(canvas, cx, statsY + 100 * s, s, entry);
        if (won && game.network != null && !game.network.isConnected()) {
            canvas.drawText(Localization.translate("late.no_share"), cx,
                    statsY + 112 * s, 18 * s, 0x6A4A20, entry, 1, 0.08f);
        }
        // Mission rewards.
        run.economy.drawReward(cx, statsY + 176 * s, s, entry, won);

        // Route buttons appear 0.8 s after entry, once the page has faded in.
        if (won && age > 0.8f) {
            // Route buttons after a win.
            float bw = 330 * s;
            float bh = 58 * s;
            float by = cy + 300 * s;
            if (game.isClient()) {
                // Only the host picks the route.
                canvas.drawText(Localization.translate(mission != null
                                ? "coop.host_to_map" : "run.host_decides"),
                        cx, by + 16 * s, 18 * s, 0x5A3A18, entry, 1, 0.15f);
            } else if (mission != null) {
                String label = game.session == null
                        ? Localization.translate("run.to_map") : Localization.translate("coop.to_map");
                if (buttons.drawTab("rmap", cx - bw - 12 * s, by, bw, bh, label, 0x93CF5C, true)) {
                    // Posts the same action as the finish button below. Only the endless button
                    // passes 1 as the second value.
                    run.screen.handleInput(12, 0, 0);
                }
                // Solo players can replay the mission.
                if (game.session == null && buttons.drawTab("ragain",
                        cx + 12 * s, by, bw, bh,
                        Localization.translate("run.again"), 0xA8A49A, false)) {
                    // Leaving the page first resumes play before the restart (the world and a fresh
                    // run) is queued for the next frame.
                    end();
                    game.runLater(() -> { game.actions.restartWorld(); run.startRun(); });
                }
            } else {
                if (buttons.drawTab("rendless", cx - bw - 12 * s, by, bw, bh,
                        Localization.translate("run.endless"), 0xF0B04A, true)) {
                    run.screen.handleInput(12, 1, 0);
                }
                if (buttons.drawTab("rend", cx + 12 * s, by, bw, bh,
                        Localization.translate("run.finish"), 0xA8A49A, false)) {
                    run.screen.handleInput(12, 0, 0);
                }
            }
        } else if (!won && game.session != null) {
            canvas.drawText(Localization.translate(mission != null
                            ? "coop.to_map_soon" : "run.to_lobby"),
                    cx, cy + 270 * s, 17 * s, 0xFFE0C0, entry, 1, 0.2f);
        }
        buttons.end();
    }

    /** The four result cells under the headline, revealed one after another. */
    private void drawStats(Canvas canvas, float cx, float y, float s, float entry) {
        Building p = run.currentHero();
        // True only for crawl missions. Other missions show the wave like a free run.
        boolean mission = run.economy.mission != null && run.economy.mission.isCrawl();
        String[][] cells = {
                {Localization.translate(mission ? "crawl.fights" : "dead.wave"),
                        mission ? run.economy.fightsDone() + " / " + run.economy.mission.fightCount()
                                : String.valueOf(run.bestWave)},
                {Localization.translate("run.silver_earned"), String.valueOf(p.silver)},
                {Localization.translate("dead.kills"), String.valueOf(game.kills)},
                {Localization.translate("dead.score"), String.valueOf(game.score)}
        };
        float col = 210 * s;
        for (int i = 0; i < cells.length; i++) {
            // Each cell waits 0.3 s plus 0.08 s per index, then takes 0.3 s. The fourth cell
            // starts at 0.54 s and is full at 0.84 s.
            float reveal = KillFeed.easeOut(KillFeed.clamp(
                    (game.time - startTime - 0.3f - i * 0.08f) / 0.3f));
            // The offsets -1.5, -0.5, 0.5 and 1.5 columns centre the four cells on cx, at -315s,
            // -105s, 105s and 315s.
            float cx2 = cx + (i - 1.5f) * col;
            canvas.drawValueText(cells[i][1], cx2, y + 10 * s * (1f - reveal), 44 * s,
                    won ? 0xFFF4E0 : 0xF0E7D4, reveal * entry, 0.02f);
            canvas.drawText(cells[i][0], cx2, y + 56 * s, 13 * s,
                    won ? 0x6A4A20 : 0xA39886, reveal * entry,
                    1, 0.3f);
        }
    }

    /** The tip for how the local player last died (DeathTips), or null without a death or a tip for it. */
    private String pickTip() {
        Game.DeathInfo death = game.deathInfo;
        if (death == null) return null;
        // As the death screen reads it: a kill by another player counts as PvP.
        boolean pvp = death.getKillerId() >= 0 && death.getKillerId() != game.localPlayerId();
        String key = DeathTips.getDeathTip(death.getCause(), pvp);
        return key == null || !Localization.hasKey(key) ? null : Localization.translate(key);
    }

    /** The hint line, shown only outside missions. */
    private void drawHint(Canvas canvas, float cx, float y, float s,
                          float entry, int color) {
        String tip = run.economy.mission == null ? pickTip() : null;
        if (tip == null) {
            return;
        }
        float hintReveal = KillFeed.easeOut(KillFeed.clamp(
                (game.time - startTime - 0.7f) / 0.4f));
        canvas.drawText(tip, cx, y, 14 * s, color, hintReveal * entry, 1, 0.12f);
    }

    /** Hint, XP tally and mission rewards drawn over another page once a
     * gain was recorded. */
    void drawOverlay(float cx, float y, float s, float entry) {
        if (xpGain == null) {
            return;
        }
        drawHint(game.canvas, cx, game.height - 34 * s, s, entry, 0xE8D8C0);
        drawXpBar(game.canvas, cx, y, s, entry);
        run.economy.drawReward(cx, y + 64 * s, s, entry, false);
    }

    /** The counting-up XP tally: the hero's level, the gain, the bar, and a
     * sound plus a banner whenever the count passes a level. */
    void drawXpBar(Canvas canvas, float cx, float y, float s, float entry) {
        if (xpGain == null) {
            return;
        }
        Hero hero = Hero.fromIndex(xpGain.heroIndex());
        // This is negative for the first 0.6 s after the gain, so the count holds at its start
        // until then.
        float counted = game.time - gainTime - 0.6f;
        float prog = KillFeed.easeOut(KillFeed.clamp(counted / 1.8f));
        // For example, counting from 100 to 400 at prog 0.5 shows 250.
        long total = xpFrom + Math.round((double) (xpTo - xpFrom) * prog);
        int lvl = 1;
        // The level is found by scanning thresholds and is capped at 30.
        while (lvl < 30 && total >= Profile.totalXpFor(lvl + 1)) {
            lvl++;
        }
        // level only ever rises, so each level sounds once. Several levels passed in one frame
        // give a single sound.
        if (lvl > level) {
            level = lvl;
            levelUpTime = game.time;
            game.sound.play(Effects.SoundEvent.LEVEL_UP, 0.9f);
        } else if (counted > 0f && prog < 1f && game.time - xpTickTime > 0.07f) {
            xpTickTime = game.time;
            game.sound.playPitched(Effects.SoundEvent.XP_TICK,
                    0.25f, 1.1f + prog * 0.4f);
        }
        long rungBase = Profile.totalXpFor(lvl);
        // At the cap, a span of 1 avoids dividing by zero, and the bar is drawn full.
        int rungSpan = lvl >= 30
                ? 1 : Progression.xpForLevel(lvl);
        float frac = lvl >= 30 ? 1f
                : Math.clamp((float) (total - rungBase) / rungSpan, 0f, 1f);
        float bw = 560 * s;
        float left = cx - bw / 2f;
        canvas.drawTextLeft(hero.getName() + "   "
                        + Localization.translate("hero.level_short", lvl),
                left, y, 20 * s, Canvas.mix(hero.color, 0xFFFFFF, 0.3f), entry,
                1, 0.12f);
        canvas.drawTextRight("+" + Math.round(xpGain.gained() * prog)
                        + " " + Localization.translate("run.xp"),
                left + bw, y, 20 * s, 0xFFE08A, entry, 1, 0.05f);
        float barY = y + 30 * s;
        // If the canvas has no bar frame, a plain translucent rectangle is drawn instead.
        if (canvas.hasBarFrame(left, barY)) {
            canvas.drawBarFrame(left - s, barY - s, bw + 2 * s, 12 * s, entry);
        } else {
            canvas.fillRect(left - s, barY - s, bw + 2 * s, 12 * s, 0x14233A, 0.55f * entry);
        }
        canvas.fillGradient(left, barY, bw * frac, 10 * s,
                Canvas.mix(hero.color, 0xFFFFFF, 0.45f), entry, hero.color, entry);
        canvas.fillRect(left, barY, bw * frac, 3 * s, 0xFFFFFF, 0.35f * entry);
        // The numeric progress is hidden at the level cap.
        if (lvl < 30) {
            canvas.drawTextRight((total - rungBase) + " / " + rungSpan, left + bw,
                    barY + 16 * s, 13 * s, 0xD8C8A8, entry, 1, 0.05f);
        }
        // Level-up banner above the bar.
        float sinceUp = game.time - levelUpTime;
        // The levelUpTime > 0 test excludes the initial -99. Once a level is passed, the banner
        // lasts 4.5 s.
        if (sinceUp < 4.5f && levelUpTime > 0f) {
            KillFeed titles = game.hud.banner;
            titles.setCanvas(canvas, s);
            titles.drawTitleCard(Localization.translate(
                            "run.levelup", hero.getName(), lvl),
                    HeroPage.rewardText(xpGain.heroIndex(), lvl),
                    cx, barY + 44 * s, 40 * s, sinceUp, 4.5f,
                    0xF2C060, entry);
        }
    }
}
