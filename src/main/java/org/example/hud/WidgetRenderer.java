/*
 * Draws immediate-mode HUD widgets (tabs, selectable buttons, sliders, toggles, option pickers,
 * text fields, panels) on the game's canvas, and handles mouse and keyboard input for them. Each
 * frame must call begin first, then the widget draw calls, then end. Each widget reports its name
 * and rectangle through addOption or addHitOption. end turns that list into the focus map for the
 * next frame's keyboard navigation, and also runs hover sounds and tooltips. animationStates holds
 * per-name easing values, so a widget's animation continues across frames as long as the same name
 * is drawn each frame.
 */
package org.example.hud;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.example.audio.Effects;
import org.example.render.Canvas;

final class WidgetRenderer {
    static final int COLOR_GOLD = 0xE3AE55;
    static final int COLOR_IVORY = 0xF0E7D4;
    static final int COLOR_LAVENDER = 0xA39886;
    static final int COLOR_DARK_SLATE = 0x2C2824;
    static final int COLOR_CREAM = 0xF0B04A;
    static final int COLOR_LIGHT_GRAY = 0xD9573B;
    static final int COLOR_SAGE = 0x93CF5C;
    static final int COLOR_STEEL = 0x48433C;
    static final int COLOR_SAND = 0xAB7C3C;
    static final int COLOR_DEEP_TEAL = 0x24180B;
    static final int COLOR_PEARL = 0xA8A49A;
    static final int COLOR_OLIVE = 0x7A5418;

    private final Game context;
    Canvas drawer;
    float scale;

    /**
     * Cursor in canvas space for this frame; during keyboard navigation it is moved to the focused
     * widget's centre, so widgets hit-test it the same way either way.
     */
    double cursorX, cursorY;
    /**
     * clicked is a fresh press of mouse button 0 (or the confirm key while navigating), while
     * hovered is true for as long as button 0 is held down.
     */
    boolean clicked, hovered;
    /**
     * pressedName is the widget that captured the held button (only sliders set it); addHitOption
     * refuses hits on every other widget until begin sees the button released.
     */
    private String hoveredName, previousHoveredName, pressedName;
    private float hoverStartTime;
    private final HashMap<String, float[]> animationStates = new HashMap<>();
    private float smoothSpeed;

    /**
     * Layout is double-buffered: nextNames/nextBounds collect the widgets added this frame, and
     * names/bounds keep the previous frame's copy, which begin uses to place the cursor.
     */
    private final List<String> nextNames = new ArrayList<>();
    private final List<String> names = new ArrayList<>();
    private final List<float[]> nextBounds = new ArrayList<>();
    private final List<float[]> bounds = new ArrayList<>();
    private String focusedName;
    boolean keyboardActive;
    /**
     * Set when a focused slider or picker has used left/right this frame, so end does not also
     * move focus sideways.
     */
    private boolean navigationConsumed;
    boolean mouseLocked;

    WidgetRenderer(Game context) {
        this.context = context;
    }

    void begin(float scale) {
        drawer = context.canvas;
        this.scale = scale;
        // Easing step in delta units, capped at 0.05. If frameDelta is not positive, fallbackDelta
        // is used, so a stalled or first frame still animates.
        smoothSpeed = Math.min(0.05f, context.frameDelta > 0f ? context.frameDelta : context.fallbackDelta);
        double[] pos = context.cursorPosition();
        cursorX = pos[0];
        cursorY = pos[1];
        clicked = context.mouse.wasPressed(0);
        hovered = context.mouse.isDown(0);

        // Keyboard mode needs widgets from the last frame; with none, there is nothing to focus.
        keyboardActive = context.mouse.idle && !names.isEmpty();
        navigationConsumed = false;
        if (keyboardActive) {
            // If the focused widget vanished from the layout, focus falls back to the first widget
            // registered.
            int index = focusedName == null ? -1 : names.indexOf(focusedName);
            if (index < 0) {
                index = 0;
                focusedName = names.get(0);
            }
            float[] rect = bounds.get(index);
            cursorX = rect[0] + rect[2] / 2f;
            cursorY = rect[1] + rect[3] / 2f;
            // The confirm key acts as a click on whichever widget the cursor was just moved onto.
            clicked |= context.keys.confirm;
        }
        // Releasing button 0 ends any slider drag.
        if (!hovered) pressedName = null;
        hoveredName = null;

        // Park the cursor far off-screen so no widget reacts to it
        if (!mouseLocked && context.matchController.lobbyPanel.isBusy()) {
            hovered = false;
            clicked = false;
            cursorX = -1000000;
            cursorY = -1000000;
        }
    }

    void end() {
        drawer.reset(1f, 0f);
        // Navigation runs on this frame's freshly built layout, before the swap below. Up and down
        // take precedence; left and right move focus only if no widget used them through
        // navigationStep.
        if (keyboardActive && !nextNames.isEmpty()) {
            int direction = context.keys.up ? 0 : context.keys.down ? 1 : (context.keys.left && !navigationConsumed) ? 2 : (context.keys.right && !navigationConsumed) ? 3 : -1;
            if (direction >= 0) moveFocus(direction);
        }
        names.clear();
        names.addAll(nextNames);
        bounds.clear();
        bounds.addAll(nextBounds);
        nextNames.clear();
        nextBounds.clear();

        // Hover sound and tooltip timer restart only when the hovered widget changes, not on every
        // frame it stays hovered.
        if (hoveredName != null && !hoveredName.equals(previousHoveredName)) {
            context.audio.play(Effects.SoundEvent.UI_HOVER, 0.5f);
            hoverStartTime = context.time;
        }
        if (context.world != null) context.overlay.renderHoverHint();

        // Tooltips are hidden while navigating by keyboard or dragging a slider; their delay is
        // measured from hoverStartTime.
        if (!keyboardActive && pressedName == null) {
            TooltipRenderer.showTooltip(context, drawer, scale, hoveredName,
                hoveredName == null ? 0f : context.time - hoverStartTime, cursorX, cursorY);
        }
        previousHoveredName = hoveredName;
    }

    /**
     * Direction codes: 0 up, 1 down, 2 left, 3 right, with y growing downward. Each candidate is
     * scored as forward distance plus three times its sideways gap, where the gap is how far apart
     * the centres are beyond 90% of the two half-sizes. Example, moving up from a widget centred
     * at (100,100) with width 80: a widget at (130,40) of width 80 has forward 60 and gap max(0,
     * 30-72)=0, so it scores 60; one at (300,80) has forward 20 and gap 128, so it scores 404; the
     * first one wins.
     */
    private void moveFocus(int direction) {
        int focusIndex = focusedName == null ? -1 : nextNames.indexOf(focusedName);
        // Focus that is not in the new layout jumps to the first widget, whatever the direction.
        if (focusIndex < 0) {
            focusedName = nextNames.get(0);
            return;
        }
        float[] rect = nextBounds.get(focusIndex);
        float cx = rect[0] + rect[2] / 2f, cy = rect[1] + rect[3] / 2f;
        int bestIndex = -1;
        float bestScore = Float.MAX_VALUE;
        for (int i = 0; i < nextNames.size(); i++) {
            if (i == focusIndex) continue;
            float[] other = nextBounds.get(i);
            float ox = other[0] + other[2] / 2f, oy = other[1] + other[3] / 2f;
            float dx = ox - cx, dy = oy - cy;
            // Check if the item is actually in the pointed direction
            float forward = direction == 0 ? -dy : direction == 1 ? dy : direction == 2 ? -dx : dx;
            float lateral = direction < 2 ? Math.abs(dx) : Math.abs(dy);
            float gap;
            if (direction < 2)
                gap = Math.max(0f, lateral - (rect[2] + other[2]) / 2f * 0.9f);
            else
                gap = Math.max(0f, lateral - (rect[3] + other[3]) / 2f * 0.9f);

            // Candidates level with or behind the focused widget (forward of 2 or less) are
            // skipped; if no candidate is left, focus stays where it is.
            if (forward <= 2) continue;
            float score = forward + gap * 3f;
            if (score < bestScore) {
                bestScore = score;
                bestIndex = i;
            }
        }
        if (bestIndex >= 0) focusedName = nextNames.get(bestIndex);
    }

    /**
     * Registers a widget for navigation and hit-tests it. Overlapping widgets registered later
     * take over hoveredName.
     */
    boolean addOption(String name, float x, float y, float w, float h) {
        nextNames.add(name);
        nextBounds.add(new float[]{x, y, w, h});
        boolean hit = contains(x, y, w, h);
        if (hit) hoveredName = name;
        return hit;
    }

    boolean isFocused(String name) {
        return keyboardActive && name.equals(focusedName);
    }

    /**
     * Returns -1 for left, +1 for right, or 0. Only the focused widget gets a step, and at most
     * one widget per frame.
     */
    private int navigationStep(String name) {
        if (!keyboardActive || !name.equals(focusedName) || navigationConsumed) return 0;
        int step = context.keys.left ? -1 : context.keys.right ? 1 : 0;
        if (step != 0) navigationConsumed = true;
        return step;
    }

    /**
     * Bounds are inclusive on all four edges.
     */
    boolean contains(float x, float y, float w, float h) {
        return cursorX >= x && cursorX <= x + w && cursorY >= y && cursorY <= y + h;
    }

    /**
     * Like addOption, but while another widget holds the press, this one cannot be hit.
     */
    private boolean addHitOption(String name, float x, float y, float w, float h) {
        nextNames.add(name);
        nextBounds.add(new float[]{x, y, w, h});
        boolean hit = contains(x, y, w, h) && (pressedName == null || pressedName.equals(name));
        if (hit) hoveredName = name;
        return hit;
    }

    private void playClick() {
        context.audio.play(Effects.SoundEvent.UI_CLICK, 0.7f);
    }

    /**
     * Puts text of the given height roughly centred in a row. Example: h=40, textHeight=16 gives
     * y+20-6.56 = y+13.44.
     */
    static float centerTextY(float y, float h, float textHeight) {
        return y + h / 2f - textHeight * 0.41f;
    }

    /**
     * Exponential easing toward target, stored per key. The first call starts at the target, so a
     * widget that appears does not animate in. Example: smoothSpeed 0.016, rate 14 gives a factor
     * of 1-exp(-0.224) ≈ 0.2, so a value moves from 0 to about 0.2 on a frame aiming at 1.
     */
    float smoothValue(String key, float target, float rate) {
        float[] state = animationStates.computeIfAbsent(key, k -> new float[]{target, -99f});
        state[0] = state[0] + (target - state[0]) * (1f - (float) Math.exp(-smoothSpeed * rate));
        return state[0];
    }

    /**
     * state[0] remembers whether the key was on last call, and state[1] stores the time it last
     * turned on. Off returns 99, large enough that drawFlash draws nothing.
     */
    private float timeSinceToggle(String key, boolean on) {
        float[] state = animationStates.computeIfAbsent(key + "#since", k -> new float[]{0f, -99f});
        if (on && state[0] == 0f) state[1] = context.time;
        state[0] = on ? 1f : 0f;
        return on ? context.time - state[1] : 99f;
    }

    /**
     * A light sweep that lasts 0.55 time units after hover starts. Its centre travels from sweepW
     * left of the widget to sweepW past its right edge as Easing.smooth(t) goes from 0 to 1. It is
     * clipped to the widget and skewed by capW at the top, and its alpha fades to zero at t=1.
     */
    private void drawFlash(float x, float y, float w, float h, float age, float alpha) {
        float t = age / 0.55f;
        if (t >= 1f) return;
        float sweepW = h * 0.9f;
        float sweepX = x - sweepW + (w + sweepW * 2f) * Easing.smooth(t);
        float capW = h * 0.5f;
        float left = Math.max(x, sweepX - sweepW / 2f);
        float right = Math.min(x + w - capW, sweepX + sweepW / 2f);
        if (right <= left) return;
        drawer.fillQuad(left + capW, y, left, y + h, right, y + h, right + capW, y, 0xFFFFFF, alpha * 0.22f * (1f - t));
    }

    /**
     * A tab that lifts by up to 1.5*scale as hover eases in and sinks by 1.5*scale while hovered
     * with the button held. The active tab draws a filled, framed style with dots flanking the
     * label; an inactive tab shows the accent dot and an arrow that fades in. It returns true on
     * the frame it is clicked.
     */
    boolean drawTab(String name, float x, float y, float w, float h, String label, int accent, boolean active) {
        boolean hit = addHitOption(name, x, y, w, h);
        float a1 = smoothValue(name, hit ? 1f : 0f, 14f);
        float a2 = timeSinceToggle(name, hit);
        float rowY = y + (hit && hovered ? 1.5f * scale : -a1 * 1.5f * scale);
        float radius = Math.min(h * 0.22f, 7f * scale);

        drawer.drawShadow(x, rowY, w, h, radius, (2.6f + 1.6f * a1) * scale, 1f);
        if (active) {
            float labelSize = drawer.fitTextSize(label, h * 0.4f, w - 60f * scale, 1, 0.14f);

            drawer.fillRoundedGradient(x, rowY, w, h, radius, Canvas.blend(0x2A5D8F, 0x4A88C4, 0.35f * a1), 0x173A62, 1f, 8);
            drawer.fillGradientV(x + radius, rowY + 2 * scale, w - 2f * radius, h * 0.45f, 0xFFFFFF, 0.16f + 0.06f * a1, 0xFFFFFF, 0f);
            drawFlash(x, rowY, w, h, a2, 1f);
            drawer.strokeRounded(x, rowY, w, h, radius, 2.4f * scale, 0x8A6120, 1f);
            drawer.strokeRounded(x, rowY, w, h, radius, 1.1f * scale, Canvas.blend(0xF3D98F, 0xFFFFFF, 0.3f * a1), 1f);
            drawer.strokeRounded(x + 5 * scale, rowY + 5 * scale, w - 10 * scale, h - 10 * scale, radius * 0.6f, Math.max(1f, 0.8f * scale), 0xC9A14E, 0.45f + 0.3f * a1);

            drawer.drawActiveTexture(x, rowY, w, h);
            float labelWidth = drawer.textWidth(label, labelSize, 1, 0.14f);
            float centerX = x + w / 2f, centerY = rowY + h / 2f;

            drawer.drawTextCentered(label, centerX, centerTextY(rowY, h, labelSize), labelSize, 0xFFF6E2, 1f, 1, 0.14f);
            float gap = labelWidth / 2f + (16f + 5f * a1) * scale;
            // The flanking dots are drawn only while they fit inside the tab with a 12*scale
            // margin.
            for (int side = -1; side <= 1 && gap < w / 2f - 12f * scale; side += 2) {
                drawer.fillDot(centerX + side * gap, centerY, 4.5f * scale, 0x8A6120, 1f);
                drawer.fillDot(centerX + side * gap, centerY - 0.5f * scale, 3f * scale, 0xF3D98F, 1f);
            }
        } else {
            float labelSize = drawer.fitTextSize(label, h * 0.42f, w - 64f * scale, 1, 0.06f);

            drawer.fillRoundedGradient(x, rowY, w, h, radius, Canvas.blend(0xF8F3E9, 0xFFFFFF, 0.5f * a1), Canvas.blend(0xEBE1CF, 0xF8F3E9, 0.4f * a1), 1f, 8);
            drawer.fillGradientH(x + 2 * scale, rowY + 2 * scale, w * 0.75f, h - 4 * scale, accent, 0.16f * a1, accent, 0f);
            drawer.fillGradientV(x + radius, rowY + 1.5f * scale, w - 2f * radius, h * 0.4f, 0xFFFFFF, 0.45f, 0xFFFFFF, 0f);
            drawFlash(x, rowY, w, h, a2, 1f);
            drawer.strokeRounded(x, rowY, w, h, radius, Math.max(1f, 1.3f * scale), Canvas.blend(0xC9A14E, 0x8A6120, 0.3f - 0.3f * a1), 0.6f + 0.4f * a1);

            drawer.drawTexture(x, rowY, w, h);
            float iconX = x + 24f * scale, iconY = rowY + h / 2f;
            drawGlowDot(iconX, iconY, (6.5f * scale) * (1f + 0.12f * a1), accent, 1f);

            int labelColor = Canvas.blend(0x1B2840, Canvas.deepen(accent), 0.55f * a1);
            drawer.drawText(label, x + (42f + 3f * a1) * scale, centerTextY(rowY, h, labelSize), labelSize, labelColor, 1f, 1, 0.06f);
            if (a1 > 0.02f) {
                float iconRight = x + w - (20f - 3f * a1) * scale;
                drawer.fillTriangle(iconRight - 4f * scale, iconY - 6f * scale, iconRight - 4f * scale, iconY + 6f * scale, iconRight + 3f * scale, iconY, 0x8A6120, a1);
            }
        }
        if (hit && clicked) {
            playClick();
            return true;
        }
        return false;
    }

    /**
     * Layers filled circles, from a drop shadow up to a small white highlight, to form a beveled
     * dot in the given colour.
     */
    void drawGlowDot(float x, float y, float r, int color, float alpha) {
        drawer.fillDot(x + 0.4f * scale, y + 1.2f * scale, r * 1.2f, 0x1A2233, 0.25f * alpha);
        drawer.fillDot(x, y, r * 1.22f, 0x8A6120, alpha);
        drawer.fillDot(x, y, r * 1.05f, 0xF3D98F, alpha);
        drawer.fillDot(x, y, r * 0.82f, Canvas.shade(color, 0.85f), alpha);
        drawer.fillDot(x - r * 0.12f, y - r * 0.12f, r * 0.5f, Canvas.blend(color, 0xFFFFFF, 0.35f), alpha);
        drawer.fillDot(x - r * 0.3f, y - r * 0.3f, r * 0.2f, 0xFFFFFF, 0.8f * alpha);
    }

    /**
     * A smaller button that eases its fill and border toward the accent colour on hover and
     * returns true when clicked.
     */
    boolean drawSelectable(String name, float x, float y, float w, float h, String label, int accent) {
        boolean hit = addHitOption(name, x, y, w, h);
        float a1 = smoothValue(name, hit ? 1f : 0f, 14f);
        float min = Math.min(h * 0.25f, 4f * scale);

        // Shadow
        drawer.drawShadow(x, y, w, h, min, (1.5f + a1) * scale, 1f);
        // Light fill
        drawer.fillRoundedGradient(x, y, w, h, min, Canvas.blend(0xF8F3E9, accent, 0.12f * a1), Canvas.blend(0xEBE1CF, accent, 0.2f * a1), 1f, 8);
        drawer.strokeRounded(x, y, w, h, min, Math.max(1f, scale), Canvas.blend(0xC9A14E, Canvas.deepen(accent), 0.6f * a1), 0.7f + 0.3f * a1);

        drawer.drawTexture(x, y, w, h);
        float a2 = drawer.fitTextSize(label, h * 0.48f, w - 10f * scale, 1, 0.08f);
        drawer.drawTextCentered(label, x + w / 2f, centerTextY(y, h, a2), a2, Canvas.deepen(accent), 1f, 1, 0.08f);
        if (hit && clicked) {
            playClick();
            return true;
        }
        return false;
    }

    void drawStatus(String text, float x, float y, float w, int color) {
        drawer.drawText(text, x, y, w, color, 1f, 1, 0.12f);
    }

    void drawLabelRow(String text, float x, float y, float w) {
        float a1 = drawer.fitTextSize(text, 14f * scale, w * 0.8f, 1, 0.2f);
        drawer.fillDot(x + 3f * scale, y + a1 * 0.36f, 3.2f * scale, 0xC9A14E, 1f);
        drawer.drawText(text, x + 12f * scale, y, a1, COLOR_OLIVE, 1f, 1, 0.2f);
        float textWidth = drawer.textWidth(text, a1, 1, 0.2f) + 12f * scale;
        drawer.drawDivider(x + textWidth + 12f * scale, y + a1 * 0.36f, w - textWidth - 12f * scale, Math.max(1f, 1.2f * scale), 1f);
    }

    void drawPanel(float x, float y, float w, float h, String title) {
        drawer.drawPanelBackground(x, y, w, h, 1f);
        if (title != null) {
            float titleSize = drawer.fitTextSize(title, 24f * scale, w - 64f * scale, 1, 0.14f);
            drawer.drawText(title, x + 32f * scale, y + 22f * scale + (24f * scale - titleSize) * 0.5f, titleSize, 0x1B2840, 1f, 1, 0.14f);
            drawer.fillDot(x + 30f * scale, y + 57f * scale, 3.4f * scale, 0xC9A14E, 1f);
            drawer.drawDivider(x + 36f * scale, y + 56.5f * scale, w - 62f * scale, Math.max(1f, 1.2f * scale), 1f);
        }
    }

    /**
     * Gold left-edge bar and fading fill behind a settings row, eased under its own "#row" key and
     * skipped once nearly invisible.
     */
    private void drawRowHighlight(String name, float x, float y, float w, float h, boolean on) {
        float a1 = smoothValue(name + "#row", on ? 1f : 0f, 12f);
        if (a1 < 0.01f) return;
        drawer.fillGradientH(x, y, w * 0.6f, h, 0xC9A14E, 0.16f * a1, 0xC9A14E, 0.05f * a1);
        drawer.fillGradientH(x + w * 0.6f, y, w * 0.4f, h, 0xC9A14E, 0.05f * a1, 0xC9A14E, 0f);
        drawer.fillRect(x, y + 3f * scale, 2f * scale, h - 6f * scale, 0xC9A14E, a1);
    }

    /**
     * Returns the possibly changed value, which the caller must store. A click (when not in
     * keyboard mode) captures the press; while the button stays held, the cursor's position along
     * the track sets the value. Example: trackX 100, trackW 200, cursor at 150 gives 0.25, so
     * range 0..10 yields 2.5.
     */
    float drawSlider(String name, float x, float y, float w, float h, String label, float value, float min, float max, String valueText) {
        float labelSize = h * 0.42f;
        float a1 = drawer.fitTextSize(label, labelSize, w * 0.45f - 20f * scale, 1, 0.03f);
        boolean hit = addHitOption(name, x, y, w, h);
        drawRowHighlight(name, x, y, w, h, hit);
        drawer.drawText(label, x + 12f * scale, centerTextY(y, h, a1), a1, hit ? COLOR_IVORY : 0xD9CFBD, 1f, 1, 0.03f);

        float trackX = x + w * 0.45f, trackW = w * 0.42f, trackY = y + h / 2f;
        if (hit && clicked && !keyboardActive) pressedName = name;
        if (name.equals(pressedName) && hovered) {
            value = min + (max - min) * Math.clamp((float) ((cursorX - trackX) / trackW), 0f, 1f);
        }
        int step = navigationStep(name);
        // Left and right keys step by one twentieth of the range, clamped to [min, max].
        if (step != 0) value = Math.clamp(value + step * (max - min) / 20f, min, max);
        float fraction = (value - min) / (max - min);
        float a2 = smoothValue(name + "#knob", (hit || name.equals(pressedName)) ? 1f : 0f, 14f);

        drawer.drawInset(trackX, trackY - 3.5f * scale, trackW, 7f * scale, 1f); // Track
        drawer.fillGradientV(trackX + scale, trackY - 2.5f * scale, (trackW - 2f * scale) * fraction, 5f * scale, 0xF3D98F, 1f, 0xC9A14E, 1f); // Fill

        float knobX = trackX + trackW * fraction, knobR = (8f + 2f * a2) * scale;
        drawer.fillCircle(knobX + 0.5f * scale, trackY + 1.5f * scale, knobR * 1.1f, 0x1A2233, 0.25f); // Knob Shadow
        drawer.fillCircle(knobX, trackY, knobR, 0x8A6120, 1f);
        drawer.fillCircle(knobX, trackY, knobR - 1.6f * scale, Canvas.blend(0xF8F3E9, 0xFFFFFF, 0.5f), 1f);
        drawer.fillCircle(knobX, trackY, knobR * 0.38f, name.equals(pressedName) ? 0x1F7F86 : 0xC9A14E, 1f);
        drawer.fillCircle(knobX - knobR * 0.35f, trackY - knobR * 0.38f, knobR * 0.22f, 0xFFFFFF, 0.9f);

        drawer.drawTextRight(valueText, x + w - 12f * scale, centerTextY(y, h, labelSize), labelSize, COLOR_LAVENDER, 1f, 1, 0.03f);
        return value;
    }

    /**
     * Returns the flipped state on the frame it is clicked, otherwise the given state. The knob
     * slides from trackH/2 into the track to trackW-trackH/2 as onAnim eases toward on.
     */
    boolean drawToggle(String name, float x, float y, float w, float h, String label, boolean on) {
        float labelSize = drawer.fitTextSize(label, h * 0.42f, w - 50f * scale - 36f * scale, 1, 0.03f);
        boolean hit = addHitOption(name, x, y, w, h);
        drawRowHighlight(name, x, y, w, h, hit);
        drawer.drawText(label, x + 12f * scale, centerTextY(y, h, labelSize), labelSize, hit ? COLOR_IVORY : 0xD9CFBD, 1f, 1, 0.03f);

        float onAnim = smoothValue(name + "#on", on ? 1f : 0f, 16f);
        float knobAnim = smoothValue(name + "#knob", hit ? 1f : 0f, 14f);
        float trackW = 46f * scale, trackH = 24f * scale;
        float trackX = x + w - trackW - 12f * scale, trackY = y + (h - trackH) / 2f;

        drawer.fillPill(trackX - 1.2f * scale, trackY - 1.2f * scale, trackW + 2.4f * scale, trackH + 2.4f * scale, Canvas.blend(0xC9A14E, 0x8A6120, 0.3f), 0.8f);
        drawer.fillPill(trackX, trackY, trackW, trackH, Canvas.blend(0xE2D8C5, 0x1F7F86, onAnim), 1f);
        drawer.fillPill(trackX + 3f * scale, trackY + 2f * scale, trackW - 6f * scale, trackH * 0.36f, 0xFFFFFF, 0.14f + 0.08f * onAnim);

        float knobR = trackH / 2f - 2.5f * scale;
        float knobX = trackX + trackH / 2f + (trackW - trackH) * onAnim;
        float knobY = trackY + trackH / 2f;

        drawer.fillCircle(knobX + 0.5f * scale, knobY + 1.5f * scale, knobR * 1.08f, 0x1A2233, 0.3f);
        drawer.fillCircle(knobX, knobY, knobR + 0.8f * scale * knobAnim, 0xC9A14E, 1f);
        drawer.fillCircle(knobX, knobY, knobR - 1.3f * scale + 0.8f * scale * knobAnim, 0xFFFCF4, 1f);
        drawer.fillCircle(knobX - knobR * 0.3f, knobY - knobR * 0.34f, knobR * 0.3f, 0xFFFFFF, 1f);

        if (hit && clicked) {
            playClick();
            return !on;
        }
        return on;
    }

    /**
     * Returns the new option index, wrapped with floorMod: index -1 with 3 options shows option 2.
     * options must be non-empty, since floorMod by zero throws ArithmeticException. When inactive,
     * the widget is never registered, so it can be neither hovered nor focused.
     */
    int drawOptionPicker(String name, float x, float y, float w, float h, String label, String[] options, int index, boolean active) {
        float labelSize = h * 0.42f;
        boolean hit = active && addHitOption(name, x, y, w, h);
        drawRowHighlight(name, x, y, w, h, hit);

        if (!label.isEmpty()) {
            float a1 = drawer.fitTextSize(label, labelSize, w * 0.45f - 20f * scale, 1, 0.06f);
            drawer.drawText(label, x + 12f * scale, centerTextY(y, h, a1), a1, hit ? COLOR_IVORY : 0xD9CFBD, 1f, 1, 0.06f);
        }

        float leftX = label.isEmpty() ? x + 16f * scale : x + w * 0.45f, rightX = x + w - 16f * scale;
        float centerY = y + h / 2f, arrowW = 6f * scale, textCenterX = (leftX + rightX) / 2f;

        drawer.drawInset(leftX + arrowW + 5f * scale, y + 5f * scale, rightX - leftX - 2f * arrowW - 10f * scale, h - 10f * scale, active ? 1f : 0.6f);
        String option = options[Math.floorMod(index, options.length)];

        float optionSize = drawer.fitTextSize(option, labelSize, rightX - leftX - 2f * arrowW - 26f * scale, 1, 0.05f);
        drawer.drawTextCentered(option, textCenterX, centerTextY(y, h, optionSize), optionSize, active ? COLOR_IVORY : COLOR_LAVENDER, active ? 1f : 0.7f, 1, 0.05f);

        if (active) {
            // Each half of the row lights the chevron on its side.
            int leftHit = hit && cursorX < textCenterX ? 1 : 0, rightHit = hit && cursorX >= textCenterX ? 1 : 0;
            float leftAnim = smoothValue(name + "#l", leftHit != 0 ? 1f : 0f, 16f);
            float rightAnim = smoothValue(name + "#r", rightHit != 0 ? 1f : 0f, 16f);

            drawChevron(leftX - leftAnim * 2f * scale, centerY, arrowW * (1f + 0.2f * leftAnim), -1, Canvas.blend(0xC9A14E, 0x8A6120, 0.4f + 0.6f * leftAnim));
            drawChevron(rightX + rightAnim * 2f * scale, centerY, arrowW * (1f + 0.2f * rightAnim), 1, Canvas.blend(0xC9A14E, 0x8A6120, 0.4f + 0.6f * rightAnim));

            int step = navigationStep(name);
            if (step != 0) {
                playClick();
                return Math.floorMod(index + step, options.length);
            }
            if (hit && clicked) {
                playClick();
                // Clicking left of the text centre steps back, and right steps forward. In
                // keyboard mode the cursor sits at the row centre, which is left of textCenterX
                // whenever there is a label, so confirm is forced to step forward.
                return Math.floorMod(index + (cursorX < textCenterX && !keyboardActive ? -1 : 1), options.length);
            }
        }
        return index;
    }

    /**
     * dir -1 points the tip left and +1 right; the tip is 0.55*size from x and the two arms meet
     * it from 0.45*size behind.
     */
    private void drawChevron(float x, float y, float size, int dir, int color) {
        float lineW = Math.max(1.5f, 2.4f * scale);
        float tipX = x + dir * size * 0.55f, baseX = x - dir * size * 0.45f;
        drawer.drawLine(baseX, y - size, tipX, y, lineW, color, 1f);
        drawer.drawLine(tipX, y, baseX, y + size, lineW, color, 1f);
        drawer.fillCircle(tipX, y, lineW * 0.5f, color, 1f);
    }

    /**
     * Only draws the field and reports clicks; the caller owns the focus flag and the text.
     */
    boolean drawTextField(String name, float x, float y, float w, float h, String label, String text, boolean focused) {
        boolean hit = addHitOption(name, x, y, w, h);
        float focusAnim = smoothValue(name + "#focus", focused ? 1f : 0f, 12f);
        float hoverAnim = smoothValue(name, hit ? 1f : 0f, 12f);

        drawer.drawText(label, x, y - 22f * scale, drawer.fitTextSize(label, 14f * scale, w, 1, 0.2f), COLOR_LAVENDER, 1f, 1, 0.2f);

        if (focusAnim > 0.01f) drawer.drawShadow(x - 2 * scale, y - 2 * scale, w + 4 * scale, h + 4 * scale, 3f * scale, 3f * scale * focusAnim, focusAnim);
        drawer.drawInset(x, y, w, h, 1f);

        if (hoverAnim > 0.01f) drawer.fillRect(x, y, w, h, 0xC9A14E, 0.08f * hoverAnim * (1f - focusAnim));
        if (focusAnim > 0.01f) {
            drawer.fillGradientV(x, y + h * 0.4f, w, h * 0.6f, 0x1F7F86, 0f, 0x1F7F86, 0.1f * focusAnim);
            // The focus underline grows outward from the middle: at focusAnim 0.5 it covers the
            // central half.
            drawer.fillRect(x + (w / 2f) * (1f - focusAnim), y + h - 2f * scale, w * focusAnim, 2f * scale, 0x1F7F86, 1f);
        }

        // The "_" caret shows while the integer part of time*2 is even, so it blinks every half
        // unit of context.time.
        String cursorMark = focused && (int) (context.time * 2f) % 2 == 0 ? "_" : "";
        float textSize = h * 0.5f;
        drawer.drawText(text + cursorMark, x + 14f * scale, centerTextY(y, h, textSize), textSize, COLOR_IVORY, 1f, 1, 0.02f);

        if (hit && clicked) {
            playClick();
            return true;
        }
        return false;
    }
}
