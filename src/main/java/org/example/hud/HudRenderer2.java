/*
 * Draws the training HUD each frame from a Game and a TrainingGround state. render adds the frame
 * delta to two age timers and draws hints first. Only while training is active and the game is
 * PLAYING or DEAD does it go on to draw: the current-station panel or the world medal summary, the
 * start prompt, a waypoint, a timed message, the medal popup, and a 15-cell overview while the
 * scoreboard key is held. showMessage and flashWeapon reset those ages to zero to restart their
 * fades. The private helpers read the canvas and scale fields, so render, or drawOffer for canvas,
 * must set them first.
 */
package org.example.hud;

import java.util.ArrayList;
import java.util.List;

import org.example.Localization;
import org.example.render.Canvas;
import org.joml.Vector3f;
import org.joml.Vector4f;

/** All training-ground HUD drawing: station panel, waypoint arrow, Huginn messages, medal popup and offer. */
final class HudRenderer2 {

    // Medal rendering (0=none, 1=bronze, 2=silver, 3=gold)
    static final int GOLD = 0xFFD257;
    static final int SILVER = 0xE4ECF6;
    static final int BRONZE = 0xE0A060;
    static final int WHITE = 0xFFFFFF;
    static final int TEXT_DIM = 0xCFC6B4;

    private final Game game;
    private final TrainingGround state;
    private Canvas canvas;
    private float scale;

    // Raven communication
    private String messageKey = "";
    /**
     * Starts at 99 so nothing shows until showMessage resets it; the empty key also suppresses
     * drawing.
     */
    private float messageAge = 99f;
    private float messageDuration;

    // Weapon highlight flash
    private Game.Weapon highlightWeapon;
    /**
     * Starts at 99 so no chip flashes until flashWeapon resets it; the flash lasts 0.5 s.
     */
    private float highlightAge = 99f;

    /**
     * drawOffer draws only while this is true and clears it when either offer button fires.
     */
    boolean offerVisible;

    /**
     * Reused by drawWaypointArrow every frame, so no vector is allocated per call.
     */
    private final Vector4f projected = new Vector4f();

    HudRenderer2(Game game, TrainingGround state) {
        this.game = game;
        this.state = state;
    }

    /**
     * Replaces any current message and restarts its fade-in; duration is in the same seconds that
     * render adds to messageAge.
     */
    void showMessage(String key, float duration) {
        this.messageKey = key;
        this.messageAge = 0f;
        this.messageDuration = duration;
    }

    void flashWeapon(Game.Weapon weapon) {
        this.highlightWeapon = weapon;
        this.highlightAge = 0f;
    }

    /**
     * Tiers 3, 2 and 1 map to the medal constants; 0 or any other value gets the dim fallback
     * colour.
     */
    static int medalColor(int tier) {
        return tier == 3 ? GOLD : tier == 2 ? SILVER : tier == 1 ? BRONZE : 0x6A6258;
    }

    /**
     * Rounds to tenths and splits into minutes, two-digit seconds and tenths: 83.46 gives t = 835,
     * so 835/600 = 1, (83)%60 = 23 and 835%10 = 5, giving "1:23.5"; 5.0 gives t = 50 and "0:05.0".
     */
    static String formatTime(float seconds) {
        int t = Math.round(seconds * 10);
        return (t / 600) + ":" + (((t / 10) % 60 < 10) ? "0" : "") + ((t / 10) % 60) + "." + (t % 10);
    }

    // =========================================================
    // TOP-LEVEL RENDER
    // =========================================================
    void render(Canvas c, float scale) {
        // Stored so every private helper draws on this canvas at this scale.
        canvas = c;
        this.scale = scale;
        // The ages advance before the early return, so message and flash timers keep running while
        // the panels are hidden.
        messageAge += game.frameDelta;
        highlightAge += game.frameDelta;
        // Hints are drawn before the state check, so they appear in every game state.
        state.hintSystem.render(canvas, scale);
        // && binds tighter than ||, so this returns when training is inactive or when the state is
        // neither PLAYING nor DEAD.
        if (!state.isActive() || game.state != Game.GameState.PLAYING && game.state != Game.GameState.DEAD) {
            return;
        }
        // A negative stationIndex means no station is running, so the world summary takes its
        // place.
        if (state.stationIndex >= 0) {
            drawStation();
        } else {
            drawWorldPanel();
        }
        drawStartPrompt();
        drawWaypointArrow();
        drawRavenMessage();
        drawMedalPanel();
        // Drawn last so the overview covers everything else.
        if (game.input.isActionDown(KeyBinding.SCOREBOARD)) {
            drawOverviewScreen();
        }
    }

    /**
     * Skips text below 0.01 alpha. Strings holding a "{key:" placeholder go through KeyRenderer;
     * others are drawn twice at one spot, first with drawPlainText at 85% of alpha, then with
     * drawTextStyled in the colour.
     */
    private void drawText(String s, float x, float y, float size, int color, float alpha, float spacing) {
        if (alpha <= 0.01f) {
            return;
        }
        if (s.contains("{key:")) {
            KeyRenderer.drawFormattedSized(canvas, game.input, s, x, y, size, color, alpha, 1, spacing, true);
        } else {
            canvas.drawPlainText(s, x, y, size, alpha * 0.85f, 1, spacing);
            canvas.drawTextStyled(s, x, y, size, color, alpha, 1, spacing);
        }
    }

    // =========================================================
    // STATION PANEL
    // =========================================================
    private void drawStation() {
        // Requires stationIndex to index STATIONS; render calls this only when it is non-negative.
        Attack station = TrainingGround.STATIONS[state.stationIndex];
        float left = 36 * scale;
        float y = 24 * scale;

        // header: station x/15 + title + color bar
        drawText(Localization.translate("tr.hud.station", station.index + 1, 15), left, y, 12f * scale, TEXT_DIM, 0.9f, 0.3f);
        y += 18 * scale;
        String title = station.title();
        // The title starts at 30 scaled px and fitSize shrinks it to fit 460 scaled px.
        float titleSize = canvas.fitSize(title, 30f * scale, 460f * scale, 1, 0.06f);
        drawText(title, left, y, titleSize, 0xFFFFFF, 1f, 0.06f);
        // Measured at the fitted size so the bar below matches the title's width.
        float titleWidth = canvas.measureWidth(title, titleSize, 1, 0.06f);
        y += titleSize * 1.06f;
        // This rectangle, 1 scaled px lower and drawn before the bar, sits beneath it as a shadow.
        canvas.fillRect(left, y + 1 * scale, titleWidth, 2.5f * scale, 0x0C0704, 0.35f);
        canvas.drawBar(left, y, titleWidth, 2.5f * scale, station.color(), 1f, station.color(), 0.2f);
        y += 12 * scale;

        // timer + medal thresholds
        float time = state.stationStarted ? state.stationTime : 0f;
        // The tier is taken from the time shown, which is 0 before the run starts.
        int tier = station.medalFor(time);
        drawText(formatTime(time), left, y, 26f * scale, state.stationStarted ? 0xFFFFFF : TEXT_DIM, 1f, 0.02f);
        // Medals start after the width of the "0:00.0" template, so their position does not depend
        // on the current digits.
        float medalX = left + canvas.measureWidth("0:00.0", 26f * scale, 1, 0.02f) + 18 * scale;
        // Indexed by 3 - t: t = 3 reads goals[0] (gold), t = 2 reads goals[1] (silver); bronze
        // shows no threshold.
        float[] goals = new float[]{station.goldTime, station.silverTime};
        for (int t = 3; t >= 1; t--) {
            // A tier counts as reached when the current tier is at least t, and bronze is always
            // drawn at full alpha.
            boolean reached = t <= tier || t == 1;
            float alpha = reached ? 1f : 0.35f;
            // The current tier's circle is larger, 8 instead of 6.5 scaled px.
            float r = ((t == tier) ? 8 : 6.5f) * scale;
            float cy = y + 13 * scale;
            canvas.fillCircle(medalX + r, cy, r + 1.5f * scale, 0x0C0704, 0.45f * alpha);
            canvas.fillCircle(medalX + r, cy, r, medalColor(t), alpha);
            // Only while running, a ring pulses around the current tier, its radius growing up to
            // 2 scaled px with |sin(4·time)|.
            if (t == tier && state.stationStarted) {
                canvas.drawRing(medalX + r, cy, r + 3 * scale + (float) Math.abs(Math.sin(game.time * 4)) * 2 * scale, 1.5f * scale, medalColor(t), 0.6f);
            }
            // Steps past the circle's diameter plus a 5 scaled px gap before the threshold text.
            medalX += r * 2 + 5 * scale;
            String goal = t == 1 ? "" : formatTime(goals[3 - t]);
            if (!goal.isEmpty()) {
                drawText(goal, medalX, y + 6 * scale, 13f * scale, reached ? TEXT_DIM : 0x8A8278, alpha, 0.02f);
                medalX += canvas.measureWidth(goal, 13f * scale, 1, 0.02f) + 14 * scale;
            }
        }
        y += 40 * scale;

        // step rows
        for (int i = 0; i < station.steps.length; i++) {
            // Each row returns the y for the next, so rows of different heights stack without
            // overlap.
            y = drawLoadoutRow(station, i, left, y);
        }

        // mechanic tip
        String tipKey = "tr." + station.key + ".tip";
        // The tip is shown only when a translation exists for this station's tip key.
        if (Localization.hasKey(tipKey)) {
            Object[] tipArgs = new Object[]{KeyBinding.FIRE, KeyBinding.ALT_FIRE, KeyBinding.JUMP};
            String tip = Localization.lookupFormatted(tipKey);
            float tipSize = 13f * scale;
            // The width returned here sets the size: if it passes 520 scaled px the size shrinks
            // in proportion, e.g. 650 at scale 1 gives 13 × 520 / 650 = 10.4.
            float tipWidth = KeyRenderer.drawFormattedAt(canvas, game.input, tip, tipArgs, tipSize, 0.02f);
            if (tipWidth > 520 * scale) {
                tipSize *= 520 * scale / tipWidth;
            }
            KeyRenderer.drawFormatted(canvas, game.input, tip, tipArgs, left, y + 8 * scale, tipSize, 0xB8E8F0, 0.8f, 0.02f, true);
        }
    }

    /**
     * Chooses one of three row styles by comparing i with stepIndex: finished steps get a check
     * and dim label, later steps only a fainter label, and the current step an accent bar, key
     * cells, label, counter and weapon chips. Returns the y where the next row starts; finished
     * and later rows advance by textSize plus 9 scaled px.
     */
    private float drawLoadoutRow(Attack station, int i, float left, float y) {
        Attack.AttackStep step = station.steps[i];
        boolean done = i < state.stepIndex;
        boolean current = i == state.stepIndex;
        String label = slotLabel(station, i);
        float textSize = (current ? 17 : 14) * scale;

        // step progress as {done, needed}
        int[] prog = state.getStepProgress(station.index, i);

        if (done) {
            // drawCross draws the check mark for a finished step.
            drawCross(left + 7 * scale, y + textSize * 0.45f, 6 * scale, 0x93CF5C, 0.9f);
            drawText(label, left + 20 * scale, y, textSize, TEXT_DIM, 0.55f, 0.02f);
            return y + textSize + 9 * scale;
        }
        if (!current) {
            drawText(label, left + 20 * scale, y, textSize, TEXT_DIM, 0.35f, 0.02f);
            return y + textSize + 9 * scale;
        }

        // Pulses between 0.75 and 1 with |sin(3·time)|.
        float glowAlpha = 0.75f + 0.25f * (float) Math.abs(Math.sin(game.time * 3));
        // Eased over the first 0.35 s of the step; before the run starts it stays at 1, so there
        // is no slide.
        float slideIndent = state.stationStarted ? KillFeed.easeOut(Math.min(1f, state.stepTime / 0.35f)) : 1f;
        // The indent is (1 - slideIndent) × 14 scaled px and reaches 0 when slideIndent reaches 1.
        float indent = (1f - slideIndent) * 14 * scale;
        canvas.fillRect(left + indent, y - 2 * scale, 3 * scale, textSize + 10 * scale, station.color(), slideIndent);

        float x = left + 14 * scale + indent;
        float keySize = textSize * 1.45f;

        // Key cells appear only while the run is going or counting down.
        if (state.stationStarted || state.countdown > 0) {
            // previous drawn key, so repeated jumps get a "+" between them
            KeyBinding prev = null;
            // switch icon (if needed)
            if (step.weapons() != null && step.category() != Attack.AttackCategory.WEAPONS) {
                // The slot key is shown only when the selected weapon differs from the step's
                // first weapon.
                if (game.selectedWeapon != step.weapons()[0]) {
                    // slotOf's result is reduced by one before fromSlot; a resolved code of -1
                    // means no key, and nothing is drawn.
                    int slotKey = KeyRenderer.resolveKeyCode(game.input, KeyBinding.fromSlot(Loadout.slotOf(step.weapons()[0]) - 1));
                    if (slotKey != -1) {
                        // Centres a cell of keySize on y + 0.41 × textSize, i.e. 0.36 + 0.05 of
                        // the text size, in line with the label.
                        x += KeyRenderer.drawKeyCell(canvas, slotKey, x, y + textSize * 0.36f - keySize / 2 + textSize*0.05f, keySize, glowAlpha * slideIndent) + 6 * scale;
                    }
                }
            }
            for (KeyBinding key : step.keys()) {
                int code = KeyRenderer.resolveKeyCode(game.input, key);
                if (code != -1) {
                    // Two JUMP keys in a row get a "+" between them.
                    if (key == prev && key == KeyBinding.JUMP) {
                        drawText("+", x, y, textSize, 0xFFFFFF, slideIndent, 0f);
                        x += canvas.measureWidth("+", textSize) + 4 * scale;
                    }
                    x += KeyRenderer.drawKeyCell(canvas, code, x, y + textSize * 0.36f - keySize / 2 + textSize*0.05f, keySize, glowAlpha * slideIndent) + 6 * scale;
                    // prev changes only when a key is drawn, so an unresolved key between two
                    // jumps still yields the "+".
                    prev = key;
                }
            }
        }
        drawText(label, x + 4 * scale, y, textSize, 0xFFFFFF, slideIndent, 0.02f);
        // x moves past the label by the width drawFormattedStart returns, with 4 and 12 scaled px
        // gaps around it.
        x = x + 4 * scale + KeyRenderer.drawFormattedStart(canvas, game.input, label, textSize, 1, 0.02f) + 12 * scale;

        // hit / kill counter
        if (prog[1] > 1 && step.category() != Attack.AttackCategory.REACH) {
            drawText(prog[0] + "/" + prog[1], x, y + 1 * scale, textSize * 0.9f, GOLD, slideIndent, 0.04f);
        }

        y += textSize + 10 * scale;

        // weapon chips for weapon steps
        if (step.category() == Attack.AttackCategory.WEAPONS) {
            float ix = left + 20 * scale;
            for (Game.Weapon weapon : step.weapons()) {
                // collectedWeapons is a bitmask keyed by weapon ordinal, so it covers ordinals 0
                // to 63.
                boolean have = (state.collectedWeapons & (1L << weapon.ordinal())) != 0;
                String name = weapon.label();
                float chipW = canvas.measureWidth(name, 12.5f * scale, 1, 0.04f) + 22 * scale;
                if (ix + chipW > 600 * scale) {
                    ix = left + 20 * scale;
                    y += 22 * scale;
                }
                // For 0.5 s after flashWeapon, the ring grows 30 scaled px per second while its
                // alpha 1 - 2·age falls to 0.
                boolean flash = weapon == highlightWeapon && highlightAge < 0.5f;
                canvas.fillCircle(ix + 6 * scale, y + 12.5f * scale * 0.45f, 4.5f * scale, have ? 0x93CF5C : weapon.color, have ? 1f : 0.7f);
                if (flash) {
                    canvas.drawRing(ix + 6 * scale, y + 12.5f * scale * 0.45f, 5 * scale + highlightAge * 30 * scale, 1.5f * scale, 0x93CF5C, 1f - highlightAge * 2);
                }
                drawText(name, ix + 14 * scale, y, 12.5f * scale, have ? 0x93CF5C : 0xFFFFFF, have ? 0.75f : 0.95f, 0.04f);
                // The selected weapon is underlined only while it is still uncollected.
                if (weapon == game.selectedWeapon && !have) {
                    canvas.fillRect(ix + 14 * scale, y + 12.5f * scale * 1.15f, chipW - 22 * scale, 1.5f * scale, weapon.color, 0.9f);
                }
                ix += chipW;
            }
            y += 24 * scale;
        }
        return y;
    }

    /**
     * Builds "tr.<station key>.s<n>" with n one-based, so step 0 uses ".s1".
     */
    private String slotLabel(Attack station, int index) {
        String key = "tr." + station.key + ".s" + (index + 1);
        // This one step gets the current hero's ult arguments for its format placeholders.
        if (station.index == 10 && index == 0) {
            return Localization.lookupFormatted(key, game.currentHero().ult.args());
        }
        return Localization.lookupFormatted(key);
    }

    /**
     * The two strokes form a check: down from the left to a low middle point, then up to the upper
     * right.
     */
    private void drawCross(float cx, float cy, float size, int color, float alpha) {
        canvas.drawLine(cx - size, cy, cx - size * 0.3f, cy + size * 0.7f, 2.2f * scale, color, alpha);
        canvas.drawLine(cx - size * 0.3f, cy + size * 0.7f, cx + size, cy - size * 0.8f, 2.2f * scale, color, alpha);
    }

    // =========================================================
    // WORLD PANEL (medal count + next plot)
    // =========================================================
    private void drawWorldPanel() {
        float left = 36 * scale;
        float y = 24 * scale;
        drawText(Localization.translate("tr.world.title"), left, y, 13f * scale, TEXT_DIM, 0.9f, 0.3f);
        y += 20 * scale;

        // medal counters
        int[] counts = state.plotTracker.countMedals();
        // The count array is read in the same gold, silver, bronze order as these colours.
        int[] colors = {GOLD, SILVER, BRONZE};
        float x = left;
        for (int t = 0; t < 3; t++) {
            canvas.fillCircle(x + 8 * scale, y + 10 * scale, 9.5f * scale, 0x0C0704, 0.45f);
            canvas.fillCircle(x + 8 * scale, y + 10 * scale, 8 * scale, colors[t], 1f);
            String count = String.valueOf(counts[t]);
            drawText(count, x + 21 * scale, y, 20f * scale, 0xFFFFFF, 1f, 0.02f);
            // x moves past the circle, the number's width and a 16 scaled px gap, so multi-digit
            // counts keep their spacing.
            x += 21 * scale + canvas.measureWidth(count, 20f * scale) + 16 * scale;
        }
        drawText("/ 15", x, y + 3 * scale, 16f * scale, TEXT_DIM, 0.8f, 0.02f);
        y += 34 * scale;

        // next free plot hint
        int next = state.findFreePlot();
        // findFreePlot returns a negative value when no plot is free, and the hint is then
        // skipped.
        if (next >= 0) {
            drawText(Localization.translate("tr.hud.next", TrainingGround.STATIONS[next].title()), left, y, 15f * scale, 0xF2D27A, 0.95f, 0.02f);
            y += 24 * scale;
        }

        KeyRenderer.drawKeyCell(canvas, KeyRenderer.resolveKeyCode(game.input, KeyBinding.SCOREBOARD), left, y - 3 * scale, 21 * scale, 0.9f);
        // The label starts after the key cell's measured width plus 8 scaled px.
        drawText(Localization.translate("tr.hud.overview"), left + KeyRenderer.getKeyWidth(canvas, KeyRenderer.resolveKeyCode(game.input, KeyBinding.SCOREBOARD), 21 * scale) + 8 * scale, y, 13f * scale, TEXT_DIM, 0.85f, 0.1f);

        // Shown while medalTimer is under 10. The fade is min(1, (10 - t) / 1.5), so at t = 9.25
        // it is 0.5, fading out over the last 1.5 s.
        if (state.lastMedalStation >= 0 && state.medalTimer < 10f) {
            float fade = Math.min(1f, (10 - state.medalTimer) / 1.5f);
            String text = Localization.translate("tr.hud.last", TrainingGround.STATIONS[state.lastMedalStation].title(), formatTime(state.lastMedalTime));
            drawText(text, left, y + 28 * scale, 13f * scale, medalColor(state.lastMedalTier), fade, 0.04f);
        }
    }

    // =========================================================
    // START PROMPT
    // =========================================================
    private void drawStartPrompt() {
        // Hidden when no station is near, or when the near one is the active station and it is
        // running or counting down.
        int near = state.findNearbyStation();
        if (near < 0 || state.stationIndex == near && (state.stationStarted || state.countdown > 0)) {
            return;
        }
        float cx = game.width / 2f;
        float y = game.height * 0.64f;
        Attack station = TrainingGround.STATIONS[near];
        float alpha = 0.85f + 0.15f * (float) Math.abs(Math.sin(game.time * 3));
        KeyRenderer.drawBindingLabel(canvas, game.input, KeyBinding.INTERACT, Localization.translate("tr.hud.start", station.title()), cx, y, 19f * scale, 0xFFFFFF, alpha);

        // Tier 0 shows the no-medal text; otherwise the tier name and the best time.
        int tier = state.plotTracker.medals[near];
        String medalText = tier == 0 ? Localization.translate("tr.hud.nomedal") : Localization.translate("tr.hud.best", Localization.translate("tr.medal." + tier), formatTime(state.plotTracker.bestTimes[near]));
        String targets = Localization.translate("tr.hud.targets", formatTime(station.goldTime), formatTime(station.silverTime));
        // Each centred line is drawn twice: the plain pass is placed at cx minus half the measured
        // width, and drawTextOutlined gets cx directly.
        canvas.drawPlainText(medalText, cx - canvas.measureWidth(medalText, 14f * scale, 1, 0.06f) / 2, y + 34 * scale, 14f * scale, 0.8f, 1, 0.06f);
        canvas.drawTextOutlined(medalText, cx, y + 34 * scale, 14f * scale, medalColor(tier), 0.95f, 1, 0.06f);
        canvas.drawPlainText(targets, cx - canvas.measureWidth(targets, 12f * scale, 1, 0.06f) / 2, y + 54 * scale, 12f * scale, 0.7f, 1, 0.06f);
        canvas.drawTextOutlined(targets, cx, y + 54 * scale, 12f * scale, TEXT_DIM, 0.85f, 1, 0.06f);
    }

    // =========================================================
    // WAYPOINT ARROW
    // =========================================================
    private void drawWaypointArrow() {
        // Only shown away from stations.
        if (state.stationIndex >= 0) {
            return;
        }
        Vector3f spawn = state.rewardController.anchor;
        float distance = game.playerPos.distance(spawn);
        // Hidden within 9 units. Alpha rises from 0 at 9 to 1 at 15 and pulses between 0.75 and 1;
        // at 12 units it is 0.5 times the pulse.
        if (distance < 9f) {
            return;
        }
        float alpha = Math.min(1f, (distance - 9f) / 6f) * (0.75f + 0.25f * (float) Math.abs(Math.sin(game.time * 2.5f)));

        // compute on-screen projection
        projected.set(spawn.x, spawn.y + 1f, spawn.z, 1f);
        // Projects a point 1 unit above the anchor with the camera's view-projection.
        org.example.render.Camera.viewProj.transform(projected);
        float cx = game.width / 2f, cy = game.height / 2f;
        // Only a point with w above 0.1 is projected to pixels. The divide by w maps -1..1 to
        // 0..width, and y is flipped, so NDC (0, 0) lands at the screen centre.
        if (projected.w > 0.1f) {
            float screenX = (projected.x / projected.w * 0.5f + 0.5f) * game.width;
            float screenY = (1f - (projected.y / projected.w * 0.5f + 0.5f)) * game.height;
            // A target at least 40 scaled px inside every edge gets a ring marker; anything else
            // falls through to the edge arrow.
            if (screenX > 40 * scale && screenX < game.width - 40 * scale && screenY > 40 * scale && screenY < game.height - 40 * scale) {
                canvas.strokeCircle(screenX, screenY, 9f * scale, 0x0C0704, 0.5f * alpha);
                canvas.strokeCircle(screenX, screenY, 7f * scale, GOLD, alpha);
                canvas.strokeCircle(screenX, screenY, 3f * scale, 0x1C2233, alpha);
                return;
            }
        }
        // arrow around the screen center pointing toward the target
        float dx = spawn.x - game.playerPos.x, dz = spawn.z - game.playerPos.z;
        // Turns the world direction to the target into a screen angle by subtracting the player's
        // yaw and π/2, then places the arrow 150 scaled px from the centre.
        float angle = (float) Math.atan2(dx, -dz) - game.player.yaw - (float) Math.PI / 2;
        float ex = cx + (float) Math.cos(angle) * (150 * scale);
        float ey = cy + (float) Math.sin(angle) * (150 * scale);
        Canvas o = canvas;
        float sx = (float) Math.cos(angle), sy = (float) Math.sin(angle);
        // (px, py) is perpendicular to the direction. The triangle's tip lies 10 scaled px ahead,
        // and its base corners sit 7 scaled px to each side.
        float px = -sy, py = sx;
        float arrow = 10 * scale;
        o.fillTriangle(
                ex + sx * arrow, ey + sy * arrow,
                ex + px * arrow * 0.7f, ey + py * arrow * 0.7f,
                ex - px * arrow * 0.7f, ey - py * arrow * 0.7f,
                GOLD, alpha);
    }

    // =========================================================
    // RAVEN MESSAGES
    // =========================================================
    private void drawRavenMessage() {
        // Nothing is drawn without a key or once the age passes the duration.
        if (messageKey.isEmpty() || messageAge > messageDuration) {
            return;
        }
        // Fades in over 0.3 s and out over the last 0.6 s: with duration 3 and age 2.7 it is 1 ×
        // 0.3 / 0.6 = 0.5.
        float alpha = Math.min(1f, messageAge / 0.3f) * Math.min(1f, (messageDuration - messageAge) / 0.6f);
        String text = Localization.lookupFormatted(messageKey);
        float centerX = game.width / 2f;
        float textSize = 17 * scale;
        // Lines wrap at 46% of the screen width or 760 scaled px, whichever is smaller.
        List<String> lines = wrapText(text, textSize, Math.min(game.width * 0.46f, 760 * scale));
        // The block's bottom sits 150 scaled px above the screen bottom, so extra lines grow it
        // upward.
        float y = game.height - 150 * scale - lines.size() * (textSize + 6 * scale);

        String name = Localization.translate("tr.raven.name");
        // Starts 8 scaled px lower and eases up to 0 over 0.35 s.
        float slide = (1f - KillFeed.easeOut(Math.min(1f, messageAge / 0.35f))) * 8 * scale;
        canvas.drawPlainText(name, centerX - canvas.measureWidth(name, 12f * scale, 1, 0.3f) / 2, y - 20 * scale + slide, 12f * scale, 0.7f * alpha, 1, 0.3f);
        canvas.drawTextOutlined(name, centerX, y - 20 * scale + slide, 12f * scale, GOLD, alpha, 1, 0.3f);

        for (String line : lines) {
            KeyRenderer.drawFormattedCentered(canvas, game.input, line, centerX, y + slide, textSize, 0xFFFFFF, alpha, 1, 0.02f, true);
            y += textSize + 6 * scale;
        }
    }

    /**
     * Greedy word wrap on single spaces. Each candidate is measured with drawFormattedStart on the
     * current canvas, so canvas must be set first. A word too wide for an empty line stays alone
     * on it, and an empty text yields an empty list.
     */
    private List<String> wrapText(String text, float size, float maxWidth) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            String candidate = line.isEmpty() ? word : line + " " + word;
            if (KeyRenderer.drawFormattedStart(canvas, game.input, candidate, size, 1, 0.02f) > maxWidth && !line.isEmpty()) {
                lines.add(line.toString());
                line = new StringBuilder(word);
            } else {
                line = new StringBuilder(candidate);
            }
        }
        if (!line.isEmpty()) {
            lines.add(line.toString());
        }
        return lines;
    }

    // =========================================================
    // MEDAL CELEBRATION (big centered popup)
    // =========================================================
    private void drawMedalPanel() {
        float elapsed = state.medalTimer;
        // The popup lasts 4.2 s after a medal. Its fade and rise come from the (3.7, 0.5) progress
        // window, which ends at that same 4.2 s.
        if (state.lastMedalStation < 0 || elapsed > 4.2f) {
            return;
        }
        float cx = game.width / 2f;
        float baseY = game.height / 2f - 170 * scale;
        float appear = KillFeed.progress(elapsed, 0f, 0.3f);
        float disappear = KillFeed.easeIn(KillFeed.progress(elapsed, 3.7f, 0.5f));
        float alpha = KillFeed.easeOut(KillFeed.progress(elapsed, 0f, 0.1f)) * (1f - disappear);
        // The medal starts at 1.4 times size and settles at 1 over the 0.3 s appear window, with
        // an eased overshoot.
        float punch = KillFeed.lerp(1.4f, 1f, KillFeed.easeOutBack(appear, 1.6f));
        float size = 40 * scale * punch;
        // The medal rises up to 30 scaled px while it fades.
        float rise = disappear * 30 * scale;

        int medalColor = medalColor(state.lastMedalTier);
        // ribbon
        canvas.fillQuad(cx - 16 * scale, baseY - rise + size * 0.2f, cx - 4 * scale, baseY - rise + size * 0.2f, cx - 12 * scale, baseY - rise + size * 1.9f, cx - 26 * scale, baseY - rise + size * 1.6f, TrainingGround.STATIONS[state.lastMedalStation].color(), alpha);
        canvas.fillQuad(cx + 4 * scale, baseY - rise + size * 0.2f, cx + 16 * scale, baseY - rise + size * 0.2f, cx + 26 * scale, baseY - rise + size * 1.6f, cx + 12 * scale, baseY - rise + size * 1.9f, TrainingGround.STATIONS[state.lastMedalStation].color(), alpha * 0.85f);

        // medal
        canvas.fillCircle(cx, baseY - rise + 3 * scale, size + 4 * scale, 0x0C0704, 0.45f * alpha);
        // The outer disc is the medal colour mixed 25% toward black; the inner disc at 82% size
        // uses the pure colour.
        canvas.fillCircle(cx, baseY - rise, size, Canvas.mix(medalColor, 0, 0.25f), alpha);
        canvas.fillCircle(cx, baseY - rise, size * 0.82f, medalColor, alpha);
        // Eight rays 45° apart rotate at 0.4 rad/s, alternating between 0.62 and 0.42 of the size.
        for (int r = 0; r < 8; r++) {
            float spin = r * (float) Math.PI / 4 + game.time * 0.4f;
            float r1 = size * 0.2f;
            float r2 = size * (r % 2 == 0 ? 0.62f : 0.42f);
            canvas.drawLine(cx + (float) Math.cos(spin) * r1, baseY - rise + (float) Math.sin(spin) * r1,
                    cx + (float) Math.cos(spin) * r2, baseY - rise + (float) Math.sin(spin) * r2,
                    2.5f * scale, Canvas.mix(medalColor, 0, 0.35f), alpha);
        }
        // A white flash over the face fades out along the (0.05, 0.25) window.
        float flash = 1f - KillFeed.progress(elapsed, 0.05f, 0.25f);
        if (flash > 0) {
            canvas.fillCircle(cx, baseY - rise, size * 0.84f, 0xFFFFFF, alpha * flash * 0.8f);
        }

        // shine sweep
        float sweep = KillFeed.progress(elapsed, 0.35f, 0.5f);
        if (sweep > 0 && sweep < 1) {
            // The sweep line crosses from the medal's left edge to its right. Its alpha peaks
            // mid-way: at sweep 0.5 it is 0.5 × alpha, at 0.25 half that.
            float sx2 = cx - size + sweep * size * 2;
            canvas.drawLine(sx2 - 6 * scale, baseY - rise - size * 0.6f, sx2 + 6 * scale, baseY - rise + size * 0.6f, 5 * scale, 0xFFFFFF, alpha * 0.5f * (1 - Math.abs(sweep - 0.5f) * 2));
        }

        // text
        float tA = alpha * KillFeed.easeOut(KillFeed.progress(elapsed, 0.18f, 0.25f));
        String name = Localization.translate("tr.medal." + state.lastMedalTier);
        String time = formatTime(state.lastMedalTime);
        float textY = baseY - rise + size + 16 * scale;
        canvas.drawPlainText(name, cx - canvas.measureWidth(name, 30f * scale, 1, 0.12f) / 2, textY, 30f * scale, tA * 0.8f, 1, 0.12f);
        canvas.drawTextOutlined(name, cx, textY, 30f * scale, medalColor, tA, 1, 0.12f);
        String line2 = TrainingGround.STATIONS[state.lastMedalStation].title() + "  –  " + time;
        float tA2 = alpha * KillFeed.easeOut(KillFeed.progress(elapsed, 0.4f, 0.25f));
        canvas.drawPlainText(line2, cx - canvas.measureWidth(line2, 15f * scale, 1, 0.1f) / 2, textY + 38 * scale, 15f * scale, tA2 * 0.8f, 1, 0.1f);
        canvas.drawTextOutlined(line2, cx, textY + 38 * scale, 15f * scale, 0xFFFFFF, tA2, 1, 0.1f);
        // The pulsing new-best tag is shown only when lastMedalBest is set.
        if (state.lastMedalBest) {
            String tag = Localization.translate("tr.medal.new");
            float tA3 = alpha * KillFeed.easeOut(KillFeed.progress(elapsed, 0.7f, 0.2f)) * (0.8f + 0.2f * (float) Math.abs(Math.sin(game.time * 6)));
            canvas.drawPlainText(tag, cx - canvas.measureWidth(tag, 13f * scale, 1, 0.3f) / 2, textY + 62 * scale, 13f * scale, tA3 * 0.8f, 1, 0.3f);
            canvas.drawTextOutlined(tag, cx, textY + 62 * scale, 13f * scale, GOLD, tA3, 1, 0.3f);
        }
    }

    // =========================================================
    // OVERVIEW (while the scoreboard key is held)
    // =========================================================
    private void drawOverviewScreen() {
        int sw = game.width, sh = game.height;
        // 3 columns by 5 rows hold all 15 stations. At scale 1 the panel is 3·330 + 2·12 + 48 =
        // 1062 wide and 5·54 + 4·12 + 110 = 428 tall, centred on the screen.
        int cols = 3, rows = 5;
        float cellW = 330 * scale, cellH = 54 * scale, gap = 12 * scale, pad = 24 * scale;
        float pw = cols * cellW + (cols - 1) * gap + pad * 2;
        float ph = rows * cellH + (rows - 1) * gap + 110 * scale;
        float px = (sw - pw) / 2, py = (sh - ph) / 2;

        canvas.fillRect(0, 0, sw, sh, 0x0C0704, 0.35f);
        canvas.fillPanel(px, py, pw, ph, 0.92f);
        String heading = Localization.translate("tr.hud.overview.title");
        canvas.drawHeadingCentered(heading, sw / 2f, py + 20 * scale, 26f * scale, 0xF0E7D4, 1f, 0.2f);
        int next = state.findFreePlot();

        for (int i = 0; i < 15; i++) {
            Attack station = TrainingGround.STATIONS[i];
            // Cell i sits at column i % 3 and row i / 3; i = 7 gives column 1, row 2.
            float cx = px + pad + (i % cols) * (cellW + gap);
            float cy = py + 72 * scale + (i / cols) * (cellH + gap);
            canvas.fillRectAlpha(cx, cy, cellW, cellH, 0.8f);
            canvas.fillRect(cx, cy, 4 * scale, cellH, station.color(), 1f);

            int tier = state.plotTracker.medals[i];
            // A tier-0 circle is drawn at 0.35 alpha, and the station number on top switches
            // colour to stay readable.
            canvas.fillCircle(cx + 26 * scale, cy + cellH / 2, 12 * scale, medalColor(tier), tier == 0 ? 0.35f : 1f);
            canvas.drawTextStyled(String.valueOf(i + 1), cx + 26 * scale - canvas.measureWidth(String.valueOf(i + 1), 12f * scale) / 2, cy + cellH / 2 - 7 * scale, 12f * scale, tier == 0 ? 0xF0E7D4 : 0x2A1C10, 1f, 1, 0f);
            String title = station.title();
            // The next free plot's title is drawn in GOLD.
            canvas.drawTextStyled(title, cx + 48 * scale, cy + 9 * scale, canvas.fitSize(title, 16f * scale, cellW - 60 * scale, 1, 0.04f), i == next ? GOLD : 0xF0E7D4, 1f, 1, 0.04f);
            String info = tier == 0 ? (i == next ? Localization.translate("tr.hud.huginn_here") : "–") : Localization.translate("tr.medal." + tier) + "  " + formatTime(state.plotTracker.bestTimes[i]);
            canvas.drawTextStyled(info, cx + 48 * scale, cy + 31 * scale, 12f * scale, tier == 0 ? 0xA39886 : medalColor(tier), 0.95f, 1, 0.06f);

            // The active station gets a white ring around its circle.
            if (state.stationIndex == i) {
                canvas.drawRing(cx + 26 * scale, cy + cellH / 2, 15 * scale, 2 * scale, 0xFFFFFF, 0.8f);
            }
        }

        String footer = Localization.lookupFormatted("tr.hud.overview.foot");
        KeyRenderer.drawFormattedCentered(canvas, game.input, footer, sw / 2f, py + ph - 32 * scale, 13f * scale, 0xA39886, 0.95f, 1, 0.06f, false);
    }

    // =========================================================
    // TRAINING OFFER
    // =========================================================
    void drawOffer(WidgetRenderer ui, float scale) {
        if (!offerVisible) {
            return;
        }
        // Draws on game.canvas rather than the field, since this runs outside render.
        Canvas o = game.canvas;
        float pw = 460 * scale, ph = 250 * scale;
        float px = game.width - pw - 70 * scale, py = game.height * 0.36f;
        o.fillPanel(px, py, pw, ph, 1f);
        o.fillRect(px, py, pw, 4 * scale, GOLD, 0.9f);
        o.drawHeading(Localization.translate("tr.offer.title"), px + 26 * scale, py + 24 * scale, 26f * scale, 0xF0E7D4, 1f, 0.12f);
        String body = Localization.translate("tr.offer.text");
        float textY = py + 70 * scale;
        // wrapText measures with the current canvas
        canvas = o;
        for (String line : wrapText(body, 15 * scale, pw - 52 * scale)) {
            o.drawTextStyled(line, px + 26 * scale, textY, 15f * scale, 0xA39886, 1f, 1, 0.02f);
            textY += 21 * scale;
        }
        float bw = (pw - 64 * scale) / 2, by = py + ph - 70 * scale;
        // Clicking go hides the offer and defers state.begin through game.runLater.
        if (ui.drawTab("tr_go", px + 26 * scale, by, bw, 48 * scale, Localization.translate("tr.offer.go"), 0x93CF5C, true)) {
            offerVisible = false;
            game.runLater(state::begin);
        }
        // Clicking later hides the offer, resets the plot tracker, marks it dirty and saves it.
        if (ui.drawTab("tr_later", px + 38 * scale + bw, by, bw, 48 * scale, Localization.translate("tr.offer.later"), 0xA8A49A, false)) {
            offerVisible = false;
            state.plotTracker.reset();
            state.plotTracker.dirty = true;
            state.plotTracker.save();
        }
    }
}
