/*
 * Draws the timed intro card for the current mode. reset stamps the start time, then render fades
 * in a headline, blurb, up to three cue lines, a team line and a countdown bar. When 5.5 s pass or
 * the player skips, the card slides out and fades; once the close finishes, render shows a go
 * banner once, unless the player skipped. introAlpha gives an opacity from the same clock and skip
 * state, and the cragnarok.introHold property pins the elapsed time at 2.5 s and disables
 * skipping.
 */
package org.example.hud;

import org.example.Localization;
import org.example.render.Canvas;

final class IntroRenderer {
    private final Game world;
    private final ModeController session;

    /**
     * Starting at -99 makes elapsed exceed 6.7 s at any non-negative world time, so nothing is
     * drawn before reset.
     */
    private float startTime = -99f;
    /**
     * -1 while not skipped; otherwise the time of the skip, which starts a 0.3 s close.
     */
    private float holdStart = -1f;
    /**
     * A skip sets this true as well, so the go banner only appears when the intro runs to its end.
     */
    private boolean promptShown;

    static final float INTRO_DURATION = 5.5f;
    private static final boolean INTRO_HOLD = Boolean.getBoolean("cragnarok.introHold");

    IntroRenderer(ModeController session) {
        this.session = session;
        this.world = session.game;
    }

    void reset() {
        startTime = world.time;
        holdStart = -1f;
        promptShown = false;
    }

    private float elapsed() {
        return world.time - startTime;
    }

    float introAlpha() {
        float e = elapsed();
        // Fades in over 0.4 s and out over the last 0.6 s of a 6.5 s window: at e = 6.2 the
        // fade-out factor is 0.5. After a skip it drops to 0 after 0.3 s.
        if (e < 0f || e > INTRO_DURATION + 1f) return 0f;
        if (holdStart >= 0f && world.time - holdStart > 0.3f) return 0f;
        return Easing.clamp01(e / 0.4f) * Easing.clamp01((INTRO_DURATION + 1f - e) / 0.6f);
    }

    void render(Canvas canvas, float uiScale) {
        float e = elapsed();
        // Nothing is drawn past 6.7 s, without a session, after the session is finished, or
        // outside the playing state.
        if (e < 0f || e > 6.7f
                || world.session == null || world.session.worldState.finished
                || world.state != Game.GameState.PLAYING) return;
        if (INTRO_HOLD) {
            // Moving startTime back holds elapsed at no more than 2.5 s for as long as the
            // property is set.
            startTime = world.time - Math.min(e, 2.5f);
            e = elapsed();
        }
        // Fire, Enter or keypad Enter skips the intro.
        if (holdStart < 0f && e > 0.6f
                && (world.input.isActionPressed(KeyBinding.FIRE) || world.input.isPressed(257)
                || world.input.isPressed(335)) && !INTRO_HOLD) {
            // Skipping is only accepted after 0.6 s and only once.
            holdStart = world.time;
            promptShown = true;
        }
        // Close progress runs over 0.3 s after a skip, or over 0.45 s once the intro passes 5.5 s.
        float closeProgress = holdStart >= 0f
                ? Easing.clamp01((world.time - holdStart) / 0.3f)
                : Easing.clamp01((e - INTRO_DURATION) / 0.45f);
        if (closeProgress >= 1f) {
            if (!promptShown) {
                promptShown = true;
                world.hud.banner.show(Localization.translate("ms.intro.go"), "", 1.4f, 0);
            }
            return;
        }

        ModeCatalog.ModeInfo info = ModeCatalog.forId(session.currentMode);
        float x = 36f * uiScale;
        float y = world.height * 0.30f;
        float contentWidth = 480f * uiScale;
        // The whole card's opacity follows the eased close; slide moves it up to 40 scaled pixels
        // left.
        float fade = 1f - Easing.easeOut(closeProgress);

        int dark = 0x0C1422;
        canvas.fillGradientRect(0f, y - 24f * uiScale, contentWidth + 140f * uiScale, 330f * uiScale,
                dark, 0.30f * fade * Easing.clamp01(e / 0.4f),
                dark, 0f);
        // Headline and body start 0.15 s and 0.3 s in, each taking 0.35 s to reach full opacity
        // and sliding in from 30 scaled pixels left.
        float headA = fade(e, 0.15f);
        float bodyA = fade(e, 0.3f);
        float slide = -closeProgress * 40f * uiScale;

        // Badge and headline.
        WeatherIconPainter.drawBadge(canvas, info, x + 20f * uiScale + slide - (1f - headA) * 30f * uiScale,
                y + 20f * uiScale, 20f * uiScale, fade * headA, true);
        float tx = x + 40f * uiScale + 14f * uiScale + slide - (1f - headA) * 30f * uiScale;
        ModeController.drawShadowedText(canvas, Localization.translate("ms.intro.objective"), tx, y - 2f * uiScale,
                11f * uiScale, 0xE6C68A, fade * headA, 0.30f);
        ModeController.drawShadowedText(canvas, info.title(), tx, y + 12f * uiScale, 26f * uiScale, 0xFFF4DC,
                fade * headA, 0.06f);

        float dy = y + (40f * uiScale + 18f * uiScale);
        // The blurb is wrapped to at most two lines.
        for (String line : ModeSelectScreen.wrapText(canvas, info.blurb(), 17f * uiScale, contentWidth, 2)) {
            ModeController.drawShadowedText(canvas, line, x + slide - (1f - bodyA) * 30f * uiScale, dy,
                    17f * uiScale, 0xF4EAD4, fade * bodyA, 0.02f);
            dy += 22f * uiScale;
        }
        dy += 10f * uiScale;

        int[] lineIcons = info.cues();
        // Up to three cues are drawn, each starting 0.15 s after the previous one, and each cue
        // text takes up to two lines.
        for (int i = 0; i < Math.min(3, lineIcons.length); i++) {
            float itemA = fade(e, 0.5f + i * 0.15f);
            float itemX = x + slide - (1f - itemA) * 30f * uiScale;
            canvas.fillCircle(itemX + 10f * uiScale, dy + 8f * uiScale, 11f * uiScale, 0x0C1422, 0.50f * fade * itemA);
            canvas.fillCircle(itemX + 10f * uiScale, dy + 8f * uiScale, 9.5f * uiScale,
                    Canvas.blendColor(info.color(), 0xFFFFFF, 0.15f), fade * itemA);
            WeatherIconPainter.drawGlyph(canvas, lineIcons[i], itemX + 10f * uiScale, dy + 8f * uiScale,
                    5.5f * uiScale, 0xFFFFFF, fade * itemA);
            for (String line : ModeSelectScreen.wrapText(canvas, info.cueText(i), 15f * uiScale,
                    contentWidth - 30f * uiScale, 2)) {
                ModeController.drawShadowedText(canvas, line, itemX + 28f * uiScale, dy, 15f * uiScale, 0xE8E0CC,
                        fade * itemA, 0.02f);
                dy += 19f * uiScale;
            }
            dy += 7f * uiScale;
        }

        int myTeam = session.teams.active ? session.teams.teamOf(world.localPlayerId()) : -1;
        // The team line is left out for mode 5, the id InfectionMode reports, and when teams are
        // inactive.
        if (myTeam >= 0 && session.currentMode != 5) {
            float teamA = fade(e, 1.0f);
            String teamText = Localization.translate("mode.your_team",
                    session.teams.teamName(myTeam));
            int teamColor = session.teams.teamColor(myTeam);
            float tbx = x + slide - (1f - teamA) * 30f * uiScale;
            canvas.fillRect(tbx, dy + 4f * uiScale, 4f * uiScale, 20f * uiScale,
                    teamColor, fade * teamA);
            ModeController.drawShadowedText(canvas, teamText, tbx + 14f * uiScale, dy + 4f * uiScale,
                    17f * uiScale, Canvas.blendColor(teamColor, 0xFFFFFF, 0.35f), fade * teamA, 0.10f);
            dy += 34f * uiScale;
        }

        float hintA = fade(e, 1.2f);
        // The bar shrinks from full width at e = 0 to empty at 5.5 s: at 2.75 s it is 90 of the
        // 180 scaled pixels.
        float autoRemain = Easing.clamp01(1f - e / INTRO_DURATION);
        float cardW = 180f * uiScale;
        canvas.fillRect(x + slide, dy + 6f * uiScale, cardW, Math.max(1f, 2f * uiScale), 0xFFFFFF, 0.20f * fade * hintA);
        canvas.fillRect(x + slide, dy + 6f * uiScale, cardW * autoRemain, Math.max(1f, 2f * uiScale), 0xE6C68A, 0.9f * fade * hintA);
        ModeController.drawShadowedText(canvas, Localization.translate("ms.intro.skip"), x + slide,
                dy + 14f * uiScale, 11f * uiScale, 0xC8B898, 0.8f * fade * hintA, 0.2f);
    }

    /**
     * 0 before the delay, rising smoothly to 1 over the next 0.35 s.
     */
    private static float fade(float elapsed, float delay) {
        return Easing.smooth01((elapsed - delay) / 0.35f);
    }
}
