/*
 * Draws the settings screen: a row of tabs, then the keys, pad, accessibility or HUD page for the
 * selected tab, plus a separate controls reference panel. The keys tab uses a capture flow that
 * spans frames. Clicking a slot stores the binding and the current frame. On a later frame
 * captureBindingKey reads the first input, writes it into the bindings, looks for clashes and
 * keeps the first one in pendingBinding. While that field is set, the footer offers swap, clear or
 * keep. While a capture is active, tab switching, back, reset and other slot clicks are ignored,
 * and each binding change is saved straight away.
 */
package org.example.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.example.Localization;
import org.example.audio.Effects;
import org.example.render.Canvas;
import org.lwjgl.glfw.GLFW;

/**
 * Holds state that lasts across render calls: the selected tab, the slot that is listening for
 * input and the clash from the last capture.
 */
final class SettingsMenu {
    /**
     * These indices are positions in TAB_LABELS. For TAB_GENERAL, render returns false without
     * drawing any tab content or a back button.
     */
    static final int TAB_GENERAL = 0;
    static final int TAB_KEYS = 1;
    static final int TAB_PAD = 2;
    static final int TAB_ACCESS = 3;
    static final int TAB_HUD = 4;
    /**
     * The length of this array sets the tab count, which is used both to wrap keyboard tab cycling
     * and to clamp the saved tab index.
     */
    private static final String[] TAB_LABELS = {
            "settings.tab.general", "settings.tab.keys", "settings.tab.pad", "settings.tab.access", "settings.tab.hud"};

    private final Game game;
    private final HudSettingsPanel hudPanel;
    /**
     * Written by render, by tab clicks and by handleCommand, and copied into cosmetics.settingsTab
     * on every frame so the choice persists.
     */
    int selectedTab;
    /**
     * Non-null only while a slot is waiting for input; isBinding reads this field, and the other
     * widgets use it to block their actions.
     */
    private KeyBinding bindingAction;
    /**
     * Slots 0 and 1 are the primary and secondary columns and slot 2 is the pad column, matching
     * the three headers drawn in renderKeysTab.
     */
    private int bindingSlot;
    /**
     * The frame on which capture began. captureBindingKey ignores input on that frame, so the
     * click that opened the slot is not taken as the new key.
     */
    private int bindStartTime;
    /**
     * Where the last captured key went: conflictAction and conflictSlot, plus conflictIndex, which
     * holds the code that slot had before setCode replaced it.
     */
    private KeyBinding conflictAction;
    private int conflictSlot;
    private int conflictIndex;
    /**
     * The first clash found after the last capture; while it is non-null and the captured slot
     * still holds a code, the footer shows the swap/clear/keep prompt.
     */
    private KeyBindings2.Clash pendingBinding;

    SettingsMenu(Game game) {
        this.game = game;
        this.hudPanel = new HudSettingsPanel(game);
        // Clamps the stored tab so an out-of-range saved value still selects a real tab; a stored
        // 7 becomes 4 and a stored -2 becomes 0.
        this.selectedTab = Math.clamp(game.settings.cosmetics.settingsTab, 0, TAB_LABELS.length - 1);
    }

    boolean isBinding() {
        return bindingAction != null;
    }

    /**
     * Drops only the listening slot. pendingBinding and the conflict fields keep their values.
     */
    void cancelBinding() {
        bindingAction = null;
    }

    private static String translate(String key, Object... args) {
        return Localization.translate(key, args);
    }

    private KeyBindings2 getBindings() {
        return game.settings.controls;
    }

    /**
     * Draws the settings tabs and the active tab. Returns true when it drew the
     * back button.
     */
    boolean render(WidgetRenderer ui, float x, float y, float width, float height, float scale) {
        Canvas canvas = game.canvas;
        // Virtual inputs 4 and 5 cycle the tabs only during keyboard navigation and not while a
        // slot is listening. floorMod wraps both ways, so going back from tab 0 gives (0 - 1) mod
        // 5 = 4.
        if (ui.keyboardActive && !isBinding()) {
            if (game.input.virtualPressed[4]) selectedTab = Math.floorMod(selectedTab - 1, TAB_LABELS.length);
            if (game.input.virtualPressed[5]) selectedTab = Math.floorMod(selectedTab + 1, TAB_LABELS.length);
        }

        // Each tab is at most 200 units wide, but all tabs together take no more than 62% of the
        // panel; at width 1000 and scale 1 that is min(200, 620/5) = 124.
        float tabWidth = Math.min(200F * scale, width * 0.62F / TAB_LABELS.length);
        float tabHeight = 36F * scale;
        // Right-aligns the tab row 26 units in from the edge. Each tab takes its width plus a
        // 6-unit gap, and one gap is added back because the last tab has none after it.
        float tabX = x + width - 26F * scale - TAB_LABELS.length * (tabWidth + 6F * scale) + 6F * scale;
        float tabY = y + 14F * scale;
        for (int i = 0; i < TAB_LABELS.length; i++) {
            boolean isSelected = selectedTab == i;
            if (ui.drawSelectable("tab" + i, tabX, tabY, tabWidth, tabHeight,
                    translate(TAB_LABELS[i]), isSelected ? 0xE3AE55 : 0xA8A49A)) {
                // Switching tabs is ignored while capturing; a real switch also drops any pending
                // clash prompt, so it cannot reappear on a later visit.
                if (!isBinding()) {
                    selectedTab = i;
                    bindingAction = null;
                    pendingBinding = null;
                }
            }
            if (isSelected) {
                canvas.fillRect(tabX + 6F * scale, tabY + tabHeight + 2F * scale, tabWidth - 12F * scale, 3F * scale,
                        0xE3AE55, 1F);
            }
            tabX += tabWidth + 6F * scale;
        }
        // Written on every frame, including frames where keyboard cycling changed the tab, so the
        // saved value always matches what is shown.
        game.settings.cosmetics.settingsTab = selectedTab;
        // The general tab returns here, before the back button, so the return value tells the
        // caller that nothing else was drawn.
        if (selectedTab == TAB_GENERAL) return false;

        // The default branch handles TAB_ACCESS, the only index left after the explicit cases.
        switch (selectedTab) {
            case TAB_KEYS -> renderKeysTab(ui, x, y, width, height, scale);
            case TAB_PAD -> renderPadTab(ui, x, y, width, height, scale);
            case TAB_HUD -> hudPanel.drawPanel(ui, x, y, width, height, scale);
            default -> renderAccessTab(ui, x, y, width, height, scale);
        }
        if (ui.drawTab("sback2", x + 26F * scale, y + height - 76F * scale, 240F * scale, 50F * scale,
                translate("common.back"), 0xE3AE55, true)) {
            // The back button still draws during capture but does nothing, so leaving the menu
            // cannot strand a listening slot.
            if (!isBinding()) game.menu.handleBack();
        }
        return true;
    }

    private void renderKeysTab(WidgetRenderer ui, float x, float y, float width, float height, float scale) {
        Canvas canvas = game.canvas;
        KeyBindings2 bindings = getBindings();
        // Capture runs before any row is drawn, so a key pressed on this frame already shows in
        // its slot on the same frame.
        captureBindingKey();
        // Clearing the click while listening keeps the reset button and every other slot below
        // from reacting to the same mouse press.
        if (isBinding()) ui.clicked = false;

        float lineH = 34F * scale;
        // Two columns fill the width minus the 26-unit margins, with a lineH-wide gutter between
        // them.
        float colW = (width - 52F * scale - lineH) / 2F;
        float hintY = y + 72F * scale;
        String hint = Localization.lookupFormatted("bind.hint");
        KeyRenderer.drawFormattedSized(canvas, game.input, hint, x + 26F * scale, hintY,
                KeyRenderer.fitFormattedWidth(canvas, game.input, hint, 14F * scale, width - 52F * scale, 1, 0.03F),
                0xA39886, 1F, 1, 0.03F, false);

        float rowY = hintY + 30F * scale;
        float rowH = 30F * scale;
        // Column 0 shows groups 0 and 1 and column 1 shows groups 2 and 3, each with a label row
        // followed by its bindings.
        for (int col = 0; col < 2; col++) {
            float colX = x + 26F * scale + col * (colW + lineH);
            float headY = rowY;
            // The label takes 36% of the column and the rest, minus 12 units, is split into three
            // slots; with colW 400 at scale 1 that is 144 and (400 - 144 - 12) / 3 ≈ 81.3 per
            // slot.
            float swatchW = colW * 0.36F;
            float swatchGap = (colW - swatchW - 12F * scale) / 3F;
            String[] headers = {translate("bind.col.primary"), translate("bind.col.secondary"), translate("bind.col.pad")};
            for (int k = 0; k < 3; k++) {
                // Each header is centred over its slot, using the same 3-unit step between slots
                // as drawBindRow so that headers and cells line up.
                canvas.drawTextCentered(headers[k],
                        colX + swatchW + 6F * scale + k * (swatchGap + 3F * scale) + swatchGap / 2F,
                        headY, 12F * scale, 0xA39886, 1F, 1, 0.2F);
            }
            float labelY = headY + 20F * scale;
            for (int group = col * 2; group < col * 2 + 2; group++) {
                ui.drawLabelRow(translate(KeyBinding.GROUPS[group]), colX, labelY + 6F * scale, colW);
                labelY += 30F * scale;
                // Bindings are listed in KeyBinding.ALL order and filtered by group, so the
                // position of a binding within its group comes from that list.
                for (KeyBinding binding : KeyBinding.ALL) {
                    if (binding.group != group) continue;
                    drawBindRow(ui, bindings, binding, colX, labelY, swatchW, swatchGap, rowH, scale);
                    labelY += rowH + 2F * scale;
                }
            }
        }

        float footerY = y + height - 76F * scale;
        float resetX = x + 26F * scale + 260F * scale;
        if (ui.drawTab("breset", resetX, footerY, 280F * scale, 50F * scale,
                translate("bind.reset"), 0xF0B04A, false)) {
            // Reset only opens a confirmation. The callback runs later and restores defaults,
            // clears any pending clash and saves, and nothing changes if the dialog is declined.
            if (!isBinding()) game.matchController.lobbyPanel.showConfirm(translate("confirm.reset.title"),
                    translate("confirm.reset"), translate("confirm.reset.yes"), () -> {
                        bindings.resetDefaults();
                        pendingBinding = null;
                        game.settings.save();
                    });
        }

        float clashX = resetX + 300F * scale;
        // The prompt needs both a pending clash and a code still in the captured slot; if that
        // slot has since been cleared to -1, the else branch drops the clash.
        if (pendingBinding != null && bindings.codeOf(conflictAction, conflictSlot) != -1) {
            int clashIndex = bindings.codeOf(conflictAction, conflictSlot);
            // The message names the captured key and the label of the action that already uses it.
            String clashText = translate("bind.clash", KeyBindings2.keyName(clashIndex), pendingBinding.action().getLabel());
            float clashW = x + width - 26F * scale - clashX;
            canvas.drawText(clashText, clashX, footerY - 2F * scale,
                    canvas.wrapHeight(clashText, 15F * scale, clashW, 1, 0.03F), 0xD9573B, 1F, 1, 0.03F);
            // Three buttons with two 8-unit gaps share the space right of the reset button, each
            // capped at 170 units.
            float btnW = Math.min(170F * scale, (clashW - 16F * scale) / 3F);
            float btnY = footerY + 22F * scale;
            // Swap passes the captured slot, the clash and the code the slot held before capture
            // to moveClash. The else-if chain means at most one of the three buttons acts per
            // frame.
            if (ui.drawSelectable("bswap", clashX, btnY, btnW, 28F * scale, translate("bind.swap"), 0x93CF5C)) {
                bindings.moveClash(conflictAction, conflictSlot, pendingBinding, conflictIndex);
                pendingBinding = null; game.settings.save();
            } else if (ui.drawSelectable("bclear", clashX + btnW + 8F * scale, btnY, btnW, 28F * scale,
                    translate("bind.clear_other"), 0xF0B04A)) {
                // Clear unbinds the clashing binding and leaves the newly captured key in place;
                // keep only dismisses the prompt and leaves both bindings as they are.
                bindings.unbind(pendingBinding);
                pendingBinding = null; game.settings.save();
            } else if (ui.drawSelectable("bkeep", clashX + 2F * (btnW + 8F * scale), btnY, btnW, 28F * scale,
                    translate("bind.keep"), 0xA8A49A)) {
                pendingBinding = null;
            }
        } else {
            // With no active prompt, the status line counts clashes across every binding: a
            // neutral "saved" line when there are none, and the count in red otherwise.
            pendingBinding = null;
            List<KeyBindings2.Clash> conflicts = bindings.clashes();
            String status = conflicts.isEmpty() ? translate("bind.saved") : translate("bind.clashes", conflicts.size());
            canvas.drawText(status, clashX, footerY + 16F * scale,
                    canvas.wrapHeight(status, 14F * scale, x + width - 26F * scale - clashX, 1, 0.03F),
                    conflicts.isEmpty() ? 0xA39886 : 0xD9573B, 1F, 1, 0.03F);
        }
    }

    /**
     * Draws one binding's label and its three slot cells, and handles the start of capture and the
     * clearing of a slot. Pause bindings are drawn dimmed, cannot be pressed, show no clash marks
     * and never start capture.
     */
    private void drawBindRow(WidgetRenderer ui, KeyBindings2 bindings, KeyBinding binding,
                             float x, float y, float swatchW, float swatchGap, float rowH, float scale) {
        Canvas canvas = game.canvas;
        boolean locked = binding.isPause();
        String label = binding.getLabel();
        canvas.drawText(label, x + 8F * scale, WidgetRenderer.centerTextY(y, rowH, 15F * scale),
                canvas.wrapHeight(label, 15F * scale, swatchW - 12F * scale, 1, 0.02F), locked ? 0xA39886 : 0xD9CFBD,
                1F, 1, 0.02F);
        for (int slot = 0; slot < 3; slot++) {
            float slotX = x + swatchW + 6F * scale + slot * (swatchGap + 3F * scale);
            String slotId = "b" + binding.id + slot;
            // On its own, this result only adds the faint hover tint; starting capture below also
            // needs ui.clicked.
            boolean pressed = !locked && ui.addOption(slotId, slotX, y, swatchGap, rowH);
            boolean selected = bindingAction == binding && bindingSlot == slot;
            // Clash marks come from the bindings, so every slot that takes part in a clash is
            // tinted red, not just the one most recently captured.
            boolean conflicting = !locked && bindings.isMarked(binding, slot);
            canvas.dimRect(slotX, y, swatchGap, rowH, locked ? 0.5F : 1F);
            if (pressed && !selected) canvas.fillRect(slotX, y, swatchGap, rowH, 0xFFB060, 0.08F);
            if (conflicting) {
                canvas.fillRect(slotX, y, swatchGap, rowH, 0xD9573B, 0.22F);
                canvas.fillRect(slotX, y + rowH - 2F * scale, swatchGap, 2F * scale, 0xD9573B, 1F);
            }
            int key = bindings.codeOf(binding, slot);
            if (selected) {
                // The highlight pulses between 0.55 and 1.0 alpha, since |sin(5t)| runs from 0 to
                // 1 about 1.6 times per unit of game.time.
                float pulse = 0.55F + 0.45F * (float) Math.abs(Math.sin(game.time * 5F));
                canvas.fillRect(slotX, y, swatchGap, rowH, 0xE3AE55, 0.18F * pulse);
                canvas.fillRect(slotX, y + rowH - 2F * scale, swatchGap, 2F * scale, 0xE3AE55, pulse);
                // The listening prompt uses different text for the pad column (slot 2) than for
                // the keyboard columns.
                String pressText = translate(slot == 2 ? "bind.press_pad" : "bind.press");
                canvas.drawTextCentered(pressText, slotX + swatchGap / 2F, WidgetRenderer.centerTextY(y, rowH, 13F * scale),
                        canvas.wrapHeight(pressText, 13F * scale, swatchGap - 8F * scale, 1, 0.05F),
                        0xE3AE55, pulse, 1, 0.05F);
            } else if (key == -1) {
                canvas.drawTextCentered("-", slotX + swatchGap / 2F, WidgetRenderer.centerTextY(y, rowH, 14F * scale),
                        14F * scale, 0x6A6258, 1F, 1, 0F);
            } else {
                // The key cap is sized at 74% of the row height. When the cap is wider than the
                // slot minus 6 units, the key name is drawn as wrapped text instead.
                float keySize = rowH * 0.74F;
                float keyWidth = KeyRenderer.getKeyWidth(canvas, key, keySize);
                if (keyWidth > swatchGap - 6F * scale) {
                    String keyName = KeyBindings2.keyName(key);
                    canvas.drawTextCentered(keyName, slotX + swatchGap / 2F,
                            WidgetRenderer.centerTextY(y, rowH, 13F * scale),
                            canvas.wrapHeight(keyName, 13F * scale, swatchGap - 8F * scale, 1, 0.02F),
                            0xF0E7D4, 1F, 1, 0.02F);
                } else {
                    KeyRenderer.drawKeyCell(canvas, key, slotX + (swatchGap - keyWidth) / 2F,
                            y + (rowH - keySize) / 2F, keySize, locked ? 0.5F : 1F);
                }
            }
            // No slot accepts input while it is locked or while any slot is listening, so only one
            // capture can run at a time.
            if (locked || isBinding()) continue;
            if (pressed && ui.clicked) {
                // Starting capture records the frame so the next captureBindingKey call skips this
                // frame. It also clears any pending clash so the old prompt goes away.
                bindingAction = binding; bindingSlot = slot; bindStartTime = game.frameCount; pendingBinding = null;
                game.audio.play(Effects.SoundEvent.UI_CLICK, 0.7F);
            } else if (pressed && (game.input.isMousePressed(1)
                    || (ui.isFocused(slotId) && game.input.virtualPressed[2]))) {
                bindings.setCode(binding, slot, -1);
                game.settings.save();
            }
        }
    }

    private void captureBindingKey() {
        // Does nothing while idle and on the frame the capture began; a firstInputCode of -1 means
        // no input arrived, so listening goes on.
        if (bindingAction == null || game.frameCount <= bindStartTime) return;
        int key = game.input.firstInputCode;
        if (key == -1) return;
        // Escape always cancels. Code 501 also cancels, but only in the two keyboard slots; in
        // slot 2 it goes on to the fitsSlot check like any other code.
        if (key == GLFW.GLFW_KEY_ESCAPE || (key == 501 && bindingSlot != 2)) {
            bindingAction = null; return;
        }
        // A code that fitsSlot rejects for this slot is ignored, and the slot keeps listening
        // instead of cancelling.
        if (!KeyBindings2.fitsSlot(bindingSlot, key)) return;
        KeyBinding action = bindingAction;
        // setCode returns the code the slot held before, which is kept in conflictIndex for a
        // later swap.
        int previous = getBindings().setCode(action, bindingSlot, key);
        List<KeyBindings2.Clash> conflicts = getBindings().clashesWith(action, key);
        // Only the first clash is offered in the prompt; the footer status line shows the total
        // count once the prompt is gone.
        pendingBinding = conflicts.isEmpty() ? null : conflicts.getFirst();
        conflictAction = action; conflictSlot = bindingSlot; conflictIndex = previous;
        // Capture ends before saving, so isBinding is already false when the clash prompt draws on
        // this frame.
        bindingAction = null;
        game.settings.save();
        game.audio.play(Effects.SoundEvent.UI_CLICK, 0.8F);
    }

    /**
     * Runs named commands. "pausekeys" writes three fixed codes, resets input and pauses the game,
     * then returns without opening the settings page. Every other command opens the settings page
     * on a tab chosen by name.
     */
    void handleCommand(String command) {
        MenuScreen2 menu = game.menu;
        if (command.equals("pausekeys")) {
            getBindings().setCode(KeyBinding.JUMP, 1, 320);
            getBindings().setCode(KeyBinding.ROLL, 0, 404);
            getBindings().setCode(KeyBinding.MELEE, 1, 82);
            game.input.resetAll();
            game.state = Game.GameState.PAUSED;
            return;
        }
        menu.page = MenuScreen2.Page.SETTINGS;
        // "pad" picks tab 2 and "access" picks tab 3, and any other text, including unknown
        // commands, picks the keys tab (1).
        selectedTab = command.equals("pad") ? 2 : command.equals("access") ? 3 : 1;
        // Sets up the same state as a real capture of code 81 into MELEE slot 0. It needs at least
        // one clash to exist, because getFirst throws on an empty list.
        if (command.equals("keysclash")) {
            bindingAction = KeyBinding.MELEE; bindingSlot = 0;
            int previous = getBindings().setCode(KeyBinding.MELEE, 0, 81);
            pendingBinding = getBindings().clashesWith(KeyBinding.MELEE, 81).getFirst();
            conflictAction = KeyBinding.MELEE; conflictSlot = 0; conflictIndex = previous;
            bindingAction = null;
        }
        if (command.equals("keyslisten")) {
            // Puts DASH slot 1 into listening mode without a click, so the pulsing prompt shows
            // until Escape or the back path clears it.
            bindingAction = KeyBinding.DASH; bindingSlot = 1;
            bindStartTime = Integer.MAX_VALUE; // the tick count never passes this, so the slot stays listening
        }
    }

    /** Applies {@code -Dcragnarok.colorBlind=N | -Dcragnarok.captions=true | -Dcragnarok.reduceFlashing=true}. */
    static void applyAccessibilityProperties(HudOptions access) {
        // The value is trimmed and clamped to 0..3, the four colour-vision choices on the
        // accessibility tab; "7" becomes 3. A value that is not a number is skipped and leaves the
        // current setting in place.
        String colorBlind = System.getProperty("cragnarok.colorBlind");
        if (colorBlind != null) {
            try {
                access.colorBlind = Math.clamp(Integer.parseInt(colorBlind.trim()), 0, 3);
            } catch (NumberFormatException ignored) {
            }
        }
        // Boolean.getBoolean is true only when the property equals "true", ignoring case. These
        // two properties can switch a feature on but never off.
        if (Boolean.getBoolean("cragnarok.captions")) access.captions = true;
        if (Boolean.getBoolean("cragnarok.reduceFlashing")) access.reduceFlashing = true;
    }

    /**
     * Each widget returns the edited value, which is written straight back into HudOptions on
     * every frame, so a change takes effect without any confirm step.
     */
    private void renderPadTab(WidgetRenderer ui, float x, float y, float width, float height, float scale) {
        Canvas canvas = game.canvas;
        HudOptions access = game.settings.hud;
        float lineH = 34F * scale;
        float colW = (width - 52F * scale - lineH) / 2F;
        float col1X = x + 26F * scale;
        float rowH = 38F * scale;

        // Left column: gamepad look options
        float y0 = y + 72F * scale;
        // Name and colour follow the live connection check, so the line updates as soon as a pad
        // is plugged in or removed.
        String status = game.gamepad.isConnected() ? translate("pad.connected", game.gamepad.getGamepadName())
                : translate("pad.none");
        canvas.drawText(status, col1X, y0, canvas.wrapHeight(status, 16F * scale, colW, 1, 0.03F),
                game.gamepad.isConnected() ? 0x93CF5C : 0xF0B04A, 1F, 1, 0.03F);
        float y1 = y0 + 34F * scale;
        ui.drawLabelRow(translate("pad.look"), col1X, y1, colW);
        float y2 = y1 + 26F * scale;
        // Sensitivity runs from 0.3 to 3. Locale.ROOT keeps a dot as the decimal mark in any
        // locale, so 1.5 shows as "1.50x".
        access.sensitivity = ui.drawSlider("psens", col1X, y2, colW, rowH, translate("pad.sensitivity"),
                access.sensitivity, 0.3F, 3F, String.format(Locale.ROOT, "%.2fx", access.sensitivity));
        float y3 = y2 + rowH;
        String[] curves = {translate("pad.curve.linear"), translate("pad.curve.classic"), translate("pad.curve.precise")};
        access.curve = ui.drawOptionPicker("pcurve", col1X, y3, colW, rowH, translate("pad.curve"), curves, access.curve, true);
        float y4 = y3 + rowH;
        access.accel = ui.drawToggle("paccel", col1X, y4, colW, rowH, translate("pad.accel"), access.accel);
        float y5 = y4 + rowH;
        // The deadzone runs from 0.03 to 0.35 and is shown rounded to a whole percent; 0.154 shows
        // as "15%".
        access.deadzone = ui.drawSlider("pdead", col1X, y5, colW, rowH, translate("pad.deadzone"), access.deadzone,
                0.03F, 0.35F, Math.round(access.deadzone * 100) + "%");
        float y6 = y5 + rowH;
        access.invert = ui.drawToggle("pinv", col1X, y6, colW, rowH, translate("pad.invert"), access.invert);

        // Aim assist
        float y7 = y6 + rowH + 14F * scale;
        ui.drawLabelRow(translate("pad.assist"), col1X, y7, colW);
        float y8 = y7 + 26F * scale;
        access.assistCoop = ui.drawToggle("passist", col1X, y8, colW, rowH, translate("pad.assist.coop"), access.assistCoop);
        float y9 = y8 + rowH;
        access.assistPvp = ui.drawToggle("passistpvp", col1X, y9, colW, rowH, translate("pad.assist.pvp"), access.assistPvp);
        float y10 = y9 + rowH;
        access.assistStrength = ui.drawSlider("pstrength", col1X, y10, colW, rowH, translate("pad.assist.strength"),
                access.assistStrength, 0F, 1F, Math.round(access.assistStrength * 100) + "%");
        float y11 = y10 + rowH + 8F * scale;
        String note = translate("pad.assist.note");
        canvas.drawText(note, col1X + 12F * scale, y11,
                canvas.wrapHeight(note, 13F * scale, colW - 24F * scale, 1, 0.02F), 0xA39886, 0.9F, 1, 0.02F);

        float y12 = y11 + 26F * scale;
        String menusHint = Localization.lookupFormatted("pad.menus");
        KeyRenderer.drawFormattedSized(canvas, game.input, menusHint, col1X + 12F * scale, y12,
                KeyRenderer.fitFormattedWidth(canvas, game.input, menusHint, 13F * scale, colW - 24F * scale, 1, 0.02F),
                0xA39886, 0.9F, 1, 0.02F, false);

        // Right column: controller layout reference
        float col2X = col1X + colW + lineH;
        float layoutY = y + 72F * scale;
        ui.drawLabelRow(translate("pad.layout"), col2X, layoutY, colW);
        float keysY = layoutY + 34F * scale;
        float keyW = (colW - 20F * scale) / 2F;
        float keyH = 26F * scale;
        int shown = 0;
        // Only bindings with a code in slot 2 are listed. shown counts the placed entries and
        // fills two columns row by row: entry 3 lands in column 1 of row 1.
        for (KeyBinding binding : KeyBinding.ALL) {
            int key = getBindings().codeOf(binding, 2);
            if (key == -1) continue;
            float kx = col2X + (shown % 2) * (keyW + 20F * scale);
            float ky = keysY + (shown / 2) * (keyH + 12F * scale);
            float keyCellW = KeyRenderer.drawKeyCell(canvas, key, kx, ky, keyH, 1F);
            String bindingLabel = binding.getLabel();
            // Labels start at least 1.4 key heights to the right, so a narrow cap still leaves
            // them aligned with the others.
            canvas.drawText(bindingLabel, kx + Math.max(keyCellW, keyH * 1.4F) + 10F * scale,
                    ky + keyH / 2F - 6.15F * scale,
                    canvas.wrapHeight(bindingLabel, 15F * scale, keyW - keyH * 1.4F - 14F * scale, 1, 0.02F),
                    0xD9CFBD, 1F, 1, 0.02F);
            shown++;
        }
        // (shown + 1) / 2 rounds the row count up, so five entries take three rows and the
        // look-stick entry goes below the last row.
        float stickY = keysY + ((shown + 1) / 2) * (keyH + 12F * scale) + 6F * scale;
        KeyRenderer.drawKeyCell(canvas, KeyBindings2.STICK_RIGHT, col2X, stickY, keyH, 1F);
        canvas.drawText(translate("pad.look_stick"), col2X + keyH * 1.4F + 10F * scale,
                stickY + keyH / 2F - 6.15F * scale, 15F * scale, 0xD9CFBD, 1F, 1, 0.02F);
        float rebindY = stickY + keyH + 16F * scale;
        String rebind = translate("pad.rebind");
        canvas.drawText(rebind, col2X, rebindY, canvas.wrapHeight(rebind, 13F * scale, colW, 1, 0.02F),
                0xA39886, 0.9F, 1, 0.02F);
    }

    /**
     * Like the pad tab, each control writes its result straight back into GameSettings, HudOptions
     * or the bindings on every frame.
     */
    private void renderAccessTab(WidgetRenderer ui, float x, float y, float width, float height, float scale) {
        Canvas canvas = game.canvas;
        GameSettings settings = game.settings;
        HudOptions access = settings.hud;
        float lineH = 34F * scale;
        float colW = (width - 52F * scale - lineH) / 2F;
        float col1X = x + 26F * scale;
        float rowH = 38F * scale;

        // Left column: view + input
        float y0 = y + 72F * scale;
        ui.drawLabelRow(translate("access.view"), col1X, y0, colW);
        float y1 = y0 + 26F * scale;
        // The field of view runs from 55 to 100 and is shown rounded to whole degrees through the
        // "settings.deg" pattern.
        settings.fov = ui.drawSlider("afov", col1X, y1, colW, rowH, translate("settings.fov"), settings.fov, 55F, 100F,
                translate("settings.deg", Math.round(settings.fov)));
        float y2 = y1 + rowH;
        settings.mouseSensitivity = ui.drawSlider("asens", col1X, y2, colW, rowH, translate("settings.sensitivity"),
                settings.mouseSensitivity, 0.2F, 3F, String.format(Locale.ROOT, "%.2fx", settings.mouseSensitivity));
        float y3 = y2 + rowH;
        access.adsScale = ui.drawSlider("aads", col1X, y3, colW, rowH, translate("access.ads"), access.adsScale,
                0.2F, 2F, String.format(Locale.ROOT, "%.2fx", access.adsScale));
        float y4 = y3 + rowH;
        settings.invertY = ui.drawToggle("ainv", col1X, y4, colW, rowH, translate("settings.invert"), settings.invertY);
        float y5 = y4 + rowH;
        settings.hudScale = ui.drawSlider("ascale", col1X, y5, colW, rowH, translate("access.ui_scale"), settings.hudScale,
                0.75F, 1.6F, Math.round(settings.hudScale * 100) + "%");

        float y6 = y5 + rowH + 14F * scale;
        ui.drawLabelRow(translate("access.hold"), col1X, y6, colW);
        float y7 = y6 + 26F * scale;
        String[] modes = {translate("access.mode.hold"), translate("access.mode.toggle")};
        KeyBindings2 bindings = getBindings();
        // Picker index 0 means hold and index 1 means toggle, and the result is stored as a
        // boolean by comparing it with 1.
        bindings.crouchToggle = ui.drawOptionPicker("acrouch", col1X, y7, colW, rowH, translate("access.crouch"),
                modes, bindings.crouchToggle ? 1 : 0, true) == 1;
        float y8 = y7 + rowH;
        bindings.altFireToggle = ui.drawOptionPicker("aaim", col1X, y8, colW, rowH, translate("access.aim"),
                modes, bindings.altFireToggle ? 1 : 0, true) == 1;

        float y9 = y8 + rowH + 14F * scale;
        ui.drawLabelRow(translate("access.screen"), col1X, y9, colW);
        float y10 = y9 + 26F * scale;
        // Shake runs from 0 to 1.5, and shake / 1.5 * 150 equals shake * 100, so 1.5 shows as
        // "150%" and 0.75 as "75%".
        settings.shake = ui.drawSlider("ashake", col1X, y10, colW, rowH, translate("settings.shake"), settings.shake,
                0F, 1.5F, Math.round(settings.shake / 1.5F * 150) + "%");
        float y11 = y10 + rowH;
        access.reduceFlashing = ui.drawToggle("aflash", col1X, y11, colW, rowH, translate("access.flashing"),
                access.reduceFlashing);

        // Right column: color vision + captions
        float col2X = col1X + colW + lineH;
        float colorY = y + 72F * scale;
        ui.drawLabelRow(translate("access.colors"), col2X, colorY, colW);
        float cbY = colorY + 26F * scale;
        String[] cbModes = {translate("settings.off"), translate("access.cb.deut"),
                translate("access.cb.prot"), translate("access.cb.trit")};
        // The index lines up with the four entries in cbModes, which fits the 0..3 clamp applied
        // to the system property.
        access.colorBlind = ui.drawOptionPicker("acb", col2X, cbY, colW, rowH, translate("access.cb"),
                cbModes, access.colorBlind, true);
        // refresh is called on every frame, after the picker has had a chance to change
        // colorBlind.
        access.refresh();
        float hintY = cbY + rowH + 10F * scale;
        String cbHint = translate("access.cb.hint");
        canvas.drawText(cbHint, col2X + 12F * scale, hintY,
                canvas.wrapHeight(cbHint, 13F * scale, colW - 24F * scale, 1, 0.02F), 0xA39886, 0.9F, 1, 0.02F);

        // Colour-key reference swatches
        float swatchY = hintY + 26F * scale;
        drawColorSwatches(col2X, swatchY, colW, scale);

        // The 96-unit step clears the 44-unit swatches and their labels, which start 52 units
        // below the swatch top.
        float capLabelY = swatchY + 96F * scale;
        ui.drawLabelRow(translate("access.sound"), col2X, capLabelY, colW);
        float captionY = capLabelY + 26F * scale;
        access.captions = ui.drawToggle("acap", col2X, captionY, colW, rowH, translate("access.captions"), access.captions);
        float sampleY = captionY + rowH + 10F * scale;
        float boxW = colW;
        float boxH = 44F * scale;
        canvas.fillPanel(col2X, sampleY, boxW, boxH, 0x2A4468, 1F, 0x14233A, 1F);
        canvas.outlineRect(col2X, sampleY, boxW, boxH, Math.max(1F, scale), 0xC9A14E, 0.7F);
        canvas.drawBorder(col2X, sampleY, boxW, boxH);
        float roarX = col2X + 30F * scale;
        float roarSize = 19F * scale;
        float roarY = sampleY + 6F * scale;
        // The sample caption is drawn at full alpha when captions are on and at 0.4 when they are
        // off, so the preview follows the toggle.
        canvas.fillCircle(roarX + roarSize * 0.5F, roarY + roarSize * 0.42F, roarSize * 0.6F, 0x0C0704, 0.45F);
        KeyRenderer.drawWedge(canvas, roarX + roarSize * 0.5F, roarY + roarSize * 0.42F,
                roarSize * 0.46F, (float) Math.PI, 0xFFD27A, access.captions ? 1F : 0.4F);
        canvas.drawText(translate("cap.boss_roar"), roarX + roarSize * 1.3F, roarY, roarSize, 0xF6EEDC,
                access.captions ? 1F : 0.4F, 1, 0.06F);
        float capHintY = sampleY + boxH + 10F * scale;
        String capHint = translate("access.captions.hint");
        canvas.drawText(capHint, col2X + 12F * scale, capHintY,
                canvas.wrapHeight(capHint, 13F * scale, colW - 24F * scale, 1, 0.02F), 0xA39886, 0.9F, 1, 0.02F);

        // The shortcut panel is placed below the caption hint, in the same column width and row
        // height.
        game.shortcutPanel.render(ui, col2X, capHintY + 34F * scale, colW, rowH, scale);
    }

    /**
     * Eight labelled colour swatches, one per hue the HUD relies on.
     */
    private void drawColorSwatches(float x, float y, float width, float scale) {
        // The colour and label arrays pair up by index and have equal length. Swatches are drawn
        // over the base colour with an 18% white band along the top.
        Canvas canvas = game.canvas;
        int[] colors = {0xFF2A1A, 0x5CE05C, 0x7AE6FF, 0xFF7A5E,
                0xFFD84A, 0xD684FF, 0x3A9BFF, 0xFF4A4A};
        String[] labels = {"access.sw.enemy", "access.sw.ally", "access.sw.esp", "access.sw.foe",
                "access.sw.gold", "access.sw.epic", "access.sw.shield", "access.sw.health"};
        // Eight swatches share the width minus seven 8-unit gaps (56); at width 400 and scale 1
        // each is 43 wide and the last ends at 7 × 51 + 43 = 400.
        float swatchW = (width - 56F * scale) / 8F;
        for (int i = 0; i < colors.length; i++) {
            float swatchX = x + i * (swatchW + 8F * scale);
            canvas.fillRect(swatchX, y, swatchW, 44F * scale, colors[i], 1F);
            canvas.fillRect(swatchX, y, swatchW, 10F * scale, 0xFFFFFF, 0.18F);
            String label = translate(labels[i]);
            canvas.drawTextCentered(label, swatchX + swatchW / 2F, y + 52F * scale,
                    canvas.wrapHeight(label, 11F * scale, swatchW, 1, 0.02F), 0xA39886, 1F, 1, 0.02F);
        }
    }

    /**
     * Draws a panel with one row per control. When input.clickable is set, each row shows caps
     * from getCode(key, true). Otherwise describeBinding builds the text, and the row shows icons
     * when they fit, or else the text.
     */
    void renderControls(float x, float y, float width, float scale) {
        Canvas canvas = game.canvas;
        InputHandler input = game.input;
        KeyBindings2 bindings = getBindings();
        boolean clickable = input.clickable;
        // {actions shown, label key}
        Object[][] rows = {
                {new KeyBinding[]{KeyBinding.FORWARD, KeyBinding.LEFT, KeyBinding.BACK, KeyBinding.RIGHT}, "move"},
                {new KeyBinding[]{KeyBinding.JUMP}, "jump"},
                {new KeyBinding[]{KeyBinding.DASH}, "dash"},
                {new KeyBinding[]{KeyBinding.ROLL}, "roll"},
                {new KeyBinding[]{KeyBinding.CROUCH}, "crouch"},
                {new KeyBinding[]{KeyBinding.CROUCH}, "super"},
                {new KeyBinding[]{KeyBinding.FIRE}, "fire"},
                {new KeyBinding[]{KeyBinding.ALT_FIRE}, "alt"},
                {new KeyBinding[]{}, "alt2"},
                {new KeyBinding[]{KeyBinding.SLOT1, KeyBinding.NEXT_WEAPON, KeyBinding.PREV_WEAPON}, "weapons"},
                {new KeyBinding[]{KeyBinding.HOOK}, "hook"},
                {new KeyBinding[]{KeyBinding.PARRY}, "parry"},
                {new KeyBinding[]{KeyBinding.MELEE}, "melee"},
                {new KeyBinding[]{KeyBinding.INTERACT}, "mount"},
                {new KeyBinding[]{KeyBinding.ULTIMATE}, "ult"},
                {new KeyBinding[]{KeyBinding.VIEW, KeyBinding.SCREENSHOT}, "view"},
                {new KeyBinding[]{KeyBinding.SHOULDER}, "shoulder"}
        };
        // The panel grows by 32 units per row on top of 110; the 17 rows give 110 + 544 = 654 at
        // scale 1.
        float panelH = 110F * scale + rows.length * 32 * scale;
        game.menu.menuUi.drawPanel(x, y, width, panelH, translate("controls.title"));
        float rowY = y + 72F * scale;
        float keyColW = 230F * scale;
        float textW = width - keyColW - 30F * scale;
        for (Object[] row : rows) {
            KeyBinding[] keys = (KeyBinding[]) row[0];
            String id = (String) row[1];
            String label = translate("controls." + id);
            // In clickable mode text stays empty, so the icon-or-text block further down is
            // skipped.
            String text = clickable ? "" : describeBinding(bindings, keys, clickable, id);
            if (clickable) {
                // Render the bound key caps.
                float iconX = x + 30F * scale;
                float iconH = 24F * scale;
                float iconY = rowY - 4F * scale;
                // The move row always draws the two stick caps, whatever the move bindings hold.
                if ("move".equals(id)) {
                    float secondX = iconX + KeyRenderer.drawKeyCell(canvas,
                            KeyBindings2.STICK_LEFT, iconX, iconY, iconH, 1F) + 8F * scale;
                    KeyRenderer.drawKeyCell(canvas, KeyBindings2.STICK_RIGHT, secondX, iconY, iconH, 1F);
                } else {
                    // The super row puts the "hold" word before each cap.
                    for (KeyBinding key : keys) {
                        int code = bindings.getCode(key, true);
                        if (code == -1) continue;
                        if ("super".equals(id)) {
                            // Formatting the hold pattern with an empty argument and trimming it
                            // leaves just the hold word, which is then measured so the caps start
                            // after it.
                            String hold = translate("controls.hold", "");
                            canvas.drawText(hold.trim(), iconX, rowY, 15F * scale, 0xE3AE55, 1F, 1, 0.04F);
                            iconX += canvas.measureText(hold.trim(), 15F * scale, 1, 0.04F) + 8F * scale;
                        }
                        iconX += KeyRenderer.drawKeyCell(canvas, code, iconX, iconY, iconH, 1F) + 8F * scale;
                    }
                }
            }
            if (!text.isEmpty()) {
                // Tokens are first measured with draw set to false. The real draw happens only
                // when the hold word plus the tokens fit within keyColW minus 40.
                List<Object> tokens = collectKeyIcons(bindings, keys, id);
                float tokenH = 24F * scale;
                float tokensWidth = drawIconRow(canvas, tokens, 0F, 0F, tokenH, scale, false);
                String hold = "super".equals(id) ? translate("controls.hold", "").trim() : "";
                float holdW = hold.isEmpty() ? 0F : canvas.measureText(hold, 15F * scale, 1, 0.04F) + 8F * scale;
                if (tokens.isEmpty() || holdW + tokensWidth > keyColW - 40F * scale) {
                    // Fall back to the plain description when the icons do not fit.
                    if ("super".equals(id)) text = translate("controls.hold", text);
                    canvas.drawText(text, x + 30F * scale, rowY,
                            canvas.wrapHeight(text, 15F * scale, keyColW - 40F * scale, 1, 0.04F),
                            0xE3AE55, 1F, 1, 0.04F);
                } else {
                    if (holdW > 0F) {
                        canvas.drawText(hold, x + 30F * scale, rowY, 15F * scale, 0xE3AE55, 1F, 1, 0.04F);
                    }
                    drawIconRow(canvas, tokens, x + 30F * scale + holdW, rowY - 4F * scale, tokenH, scale, true);
                }
            }
            canvas.drawText(label, x + keyColW, rowY,
                    canvas.wrapHeight(label, 15F * scale, textW, 0, 0.01F), 0xD9CFBD, 1F, 0, 0.01F);
            rowY += 32F * scale;
        }
        String rebind = translate("controls.rebind");
        canvas.drawText(rebind, x + 30F * scale, rowY + 6F * scale,
                canvas.wrapHeight(rebind, 13F * scale, width - 60F * scale, 1, 0.03F),
                0xA39886, 0.9F, 1, 0.03F);
    }

    /** The keys a row has, in display order, as key codes and "/" or "-" separators. */
    private static List<Object> collectKeyIcons(KeyBindings2 bindings, KeyBinding[] keys, String id) {
        // Reads slot codes through getCode(key, false). The move row lists the bound move keys and
        // then a fixed "/" and code -100. The weapons row uses SLOT1 to SLOT5 as a range and
        // either the single code -103 or the bound prev/next codes.
        List<Object> list = new ArrayList<>();
        if ("move".equals(id)) {
            for (KeyBinding key : keys)
                if (bindings.getCode(key, false) != -1) list.add(bindings.getCode(key, false));
            list.add("/"); list.add(-100);
            return list;
        }
        if ("weapons".equals(id)) {
            int slot1 = bindings.getCode(KeyBinding.SLOT1, false), slot5 = bindings.getCode(KeyBinding.SLOT5, false);
            // The range appears only when both SLOT1 and SLOT5 are bound, as first, "-" and last.
            if (slot1 != -1 && slot5 != -1) {
                list.add(slot1); list.add("-"); list.add(slot5);
            }
            int next = bindings.getCode(KeyBinding.NEXT_WEAPON, false), prev = bindings.getCode(KeyBinding.PREV_WEAPON, false);
            // When both next and prev are wheel codes they collapse into one -103 token; otherwise
            // prev comes before next, and unbound codes are skipped.
            if (KeyBindings2.isWheel(next) && KeyBindings2.isWheel(prev)) {
                if (!list.isEmpty()) list.add("/");
                list.add(-103);
            } else {
                for (int code : new int[]{prev, next}) {
                    if (code != -1) {
                        if (!list.isEmpty()) list.add("/");
                        list.add(code);
                    }
                }
            }
            return list;
        }
        // Other rows take slots 0 and 1 of each binding and skip repeats, so a key bound in both
        // slots shows once; tokens are separated by "/".
        for (KeyBinding key : keys)
            for (int slot = 0; slot < 2; slot++) {
                int code = bindings.codeOf(key, slot);
                if (code != -1 && !list.contains(code)) {
                    if (!list.isEmpty()) list.add("/");
                    list.add(code);
                }
            }
        return list;
    }

    /** Draws (or, with {@code draw == false}, only measures) an icon row - caps and "/"
     *  glyphs - and returns its width. */
    private static float drawIconRow(Canvas canvas, List<Object> tokens,
                                     float x, float y, float size, float scale, boolean draw) {
        // Key codes advance the cursor by the cap width plus 4 units. Text tokens advance by their
        // measured width plus 10 and are drawn 5 units in, centred by eye on the cap height.
        float cursor = x;
        for (Object token : tokens) {
            if (token instanceof Integer code) {
                cursor += (draw ? KeyRenderer.drawKeyCell(canvas, code, cursor, y, size, 1F)
                        : KeyRenderer.getKeyWidth(canvas, code, size)) + 4F * scale;
            } else {
                String text = (String) token;
                float fontSize = 14F * scale;
                if (draw) {
                    canvas.drawText(text, cursor + 5F * scale, y + size / 2F - fontSize * 0.45F,
                            fontSize, 0xA39886, 1F, 1, 0);
                }
                cursor += canvas.measureText(text, fontSize, 1, 0) + 10F * scale;
            }
        }
        // Returning cursor - x makes a measuring pass at x = 0 give the same width as the drawing
        // pass later.
        return cursor - x;
    }

    /** Describes the keys bound to a row as text for the controls reference panel. */
    private static String describeBinding(KeyBindings2 bindings, KeyBinding[] keys, boolean console, String id) {
        // A row with no bindings, such as "alt2", gets empty text and so shows nothing in the key
        // column.
        if (keys.length == 0) return "";
        if ("move".equals(id)) {
            // Move keys are joined by spaces, with "-" for an unbound key; outside console mode
            // the mouse word is appended after " / ".
            StringBuilder s = new StringBuilder();
            for (KeyBinding key : keys)
                s.append(s.isEmpty() ? "" : " ").append(bindings.getCode(key, console) == -1 ? "-" : KeyBindings2.keyName(bindings.getCode(key, console)));
            return s + (console ? "" : " / " + Localization.translate("controls.mouse"));
        }
        if ("weapons".equals(id)) {
            // The slot range is left out in console mode. Outside it, the range is built even when
            // a slot is unbound.
            String left = console ? "" : KeyBindings2.keyName(bindings.getCode(KeyBinding.SLOT1, false))
                    + "-" + KeyBindings2.keyName(bindings.getCode(KeyBinding.SLOT5, false));
            int next = bindings.getCode(KeyBinding.NEXT_WEAPON, console), prev = bindings.getCode(KeyBinding.PREV_WEAPON, console);
            String right = KeyBindings2.isWheel(next) && KeyBindings2.isWheel(prev)
                    ? Localization.translate("controls.wheel")
                    : (prev == -1 ? "" : KeyBindings2.keyName(prev)) + (next == -1 ? "" : " " + KeyBindings2.keyName(next));
            // Joins the parts: "1-5" and "Q E" give "1-5 / Q E", a blank right side gives just the
            // range, and an empty left side gives the trimmed right side.
            return left.isEmpty() ? right.trim() : right.isBlank() ? left : left + " / " + right.trim();
        }
        StringBuilder s = new StringBuilder();
        for (KeyBinding key : keys) {
            String label = bindings.getCode(key, console) == -1 ? "" : KeyBindings2.keyName(bindings.getCode(key, console));
            // Unbound keys are skipped and the others are joined with " / "; in console mode a key
            // is also skipped when its console code is -1.
            if (label.isEmpty() || (console && bindings.getCode(key, true) == -1)) continue;
            s.append(s.isEmpty() ? "" : " / ").append(label);
        }
        return s.toString();
    }
}
