/*
 * Runs a hold-to-open emote selector. Each frame, update reads the held emote action and the
 * accumulated mouse motion to pick one of four slots. Releasing the key starts the chosen emote if
 * that slot is unlocked. The running emote id and its countdown live in activeEmote and cooldown:
 * update ticks them down, and firing or a positive invulnerableTime cancels them. getActiveEmote
 * reports the emote only while time remains. render draws the wheel only while it is open, using
 * the same selected slot and unlock check.
 */
package org.example.hud;

import org.example.Localization;
import org.example.game.Progression;
import org.example.render.Canvas;

/**
 * Hero emote wheel: holding the emote key opens it and the mouse direction selects a slot. Each hero has 4 emote slots.
 */
final class EmoteWheel {

    /**
     * Slots are indexed 0 left, 1 right, 2 for negative vertical drag and 3 for positive, matching
     * both the direction test in update and the panel layout in render.
     */
    static final int SLOT_COUNT = 4;

    static final float SHORT_EMOTE_TIME = 2.5f;
    static final float LONG_EMOTE_TIME = 3.0f;

    private final Game game;
    boolean emoteOpen;
    private float dragX;
    private float dragY;
    /**
     * -1 means no slot. It is reset to -1 when the wheel opens and whenever the drag stays inside
     * the dead zone.
     */
    private int selected = -1;
    /**
     * Seconds left on the running emote. Once it reaches zero or below, update clears activeEmote.
     */
    private float cooldown;
    private int activeEmote;

    // [hero ordinal][slot] => emote id
    private static final int[][] EMOTE_TABLE = {
            {3, 2, 4, 5},
            {1, 2, 6, 7},
            {3, 1, 8, 9},
            {1, 2, 10, 11},
            {3, 1, 12, 13},
            {1, 3, 14, 15},
            {1, 2, 16, 17},
    };

    // slot index => unlock group
    private static final int[] SLOT_GROUP = {0, 1, 0, 2};

    /**
     * The slot is clamped to 0..3, so an out-of-range slot picks the nearest edge slot instead of
     * throwing. The hero ordinal is not clamped and must index one of the seven rows.
     */
    static int emoteFor(Hero hero, int slot) {
        return EMOTE_TABLE[hero.ordinal()][Math.clamp(slot, 0, 3)];
    }

    static String emoteLabel(Hero hero, int slot) {
        return Localization.translate(hero.lookupKey() + ".emote" + slot);
    }

    /**
     * Ids 4 and above last 3.0, lower ids 2.5. For example, slot 2 of the first hero maps to id 4
     * and gets 3.0.
     */
    static float cooldownFor(int emoteId) {
        return emoteId >= 4 ? 3.0f : 2.5f;
    }

    EmoteWheel(Game game) {
        this.game = game;
    }

    /**
     * Clamps the slot like emoteFor, then maps it through SLOT_GROUP. For a hero with a skill,
     * group 0 (slots 0 and 2) is open, and groups 1 and 2 need the hero level to reach that
     * group's threshold. Any other hero defers every group to the profile unlock mask.
     */
    boolean isUnlocked(int slot) {
        int group = SLOT_GROUP[Math.clamp(slot, 0, 3)];
        if (game.getHero().hasSkill()) {
            return group == 0 || game.match.progression.heroLevel(game.getHero().ordinal()) >= Progression.emoteLevelThresholds[group];
        }
        return Progression.isEmoteUnlocked(game.profile.getUnlockMask(), game.getHero().ordinal(), group);
    }

    void update(float dt) {
        if (cooldown > 0) {
            // Subtracts dt in place and ends the emote once the countdown crosses zero.
            if ((cooldown -= dt) <= 0) activeEmote = 0;
        }
        // The wheel opens or keeps tracking only while playing, grounded and not rolling. Losing
        // any of these closes it through the release branch below, without starting an emote.
        boolean canOpen = game.state == Game.GameState.PLAYING && game.localPlayer.onGround && !game.localPlayer.isRolling();
        if (canOpen && game.input.isActionDown(KeyBinding.EMOTE)) {
            if (!emoteOpen) {
                // Opening starts from a centred drag and no selection, so motion from an earlier
                // opening does not carry over.
                emoteOpen = true;
                dragX = dragY = 0;
                selected = -1;
            }
            // Drag accumulates mouse motion clamped to ±200 per axis, so a long push one way stops
            // piling up and a return still comes back near centre.
            dragX = Math.clamp(dragX + game.input.mouseDeltaX, -200.0f, 200.0f);
            dragY = Math.clamp(dragY + game.input.mouseDeltaY, -200.0f, 200.0f);
            // Zeroing the shared deltas consumes this frame's motion, so later readers of
            // game.input see none.
            game.input.mouseDeltaX = game.input.mouseDeltaY = 0;

            // Inside a 25-unit radius nothing is selected. Otherwise the larger axis wins and ties
            // go horizontal. For example, a drag of (30, -40) has |30| < |-40|, so the vertical
            // test picks slot 2.
            if (dragX * dragX + dragY * dragY < 25.0f * 25.0f) {
                selected = -1;
            } else if (Math.abs(dragX) >= Math.abs(dragY)) {
                selected = dragX < 0 ? 0 : 1;
            } else {
                selected = dragY < 0 ? 2 : 3;
            }
        } else if (emoteOpen) {
            emoteOpen = false;
            // On release, the emote starts only if the wheel could still open, a slot was selected
            // and that slot is unlocked.
            if (canOpen && selected >= 0 && isUnlocked(selected)) {
                activeEmote = emoteFor(game.getHero(), selected);
                cooldown = cooldownFor(activeEmote);
            }
        }

        // Interrupt active emote if player fires or is interrupted
        if (activeEmote != 0 && (game.input.isActionDown(KeyBinding.FIRE) || game.localPlayer.invulnerableTime > 0)) {
            activeEmote = 0;
            // Clearing cooldown as well makes getActiveEmote return 0 immediately.
            cooldown = 0;
        }
    }

    // Instant trigger by slot
    void startEmote(int slot) {
        // Skips the wheel, the unlock check and the canOpen conditions. Only the clamp in emoteFor
        // applies.
        activeEmote = emoteFor(game.getHero(), slot);
        cooldown = cooldownFor(activeEmote);
    }

    int getActiveEmote() {
        // Returns 0 once the countdown has run out, even before update has cleared activeEmote.
        return cooldown > 0 ? activeEmote : 0;
    }

    void close() {
        emoteOpen = false;
        activeEmote = 0;
        cooldown = 0;
    }

    /**
     * ui scales every size and offset. At ui 1, a side panel is 220 wide with its near edge 90
     * from centre.
     */
    void render(Canvas canvas, float ui) {
        if (!emoteOpen) return;
        float cx = game.width / 2.0f, cy = game.height / 2.0f;
        Hero hero = game.getHero();

        // Center circle
        canvas.fillCircle(cx, cy, 70.0f * ui, 854535, 0.45f);

        // 4 slots: left, right, top, bottom
        for (int i = 0; i < 4; i++) {
            float w = 220.0f * ui, h = 56.0f * ui;
            float x = switch (i) {
                case 0 -> cx - 90.0f * ui - w;
                case 1 -> cx + 90.0f * ui;
                default -> cx - w / 2.0f;
            };
            float y = switch (i) {
                case 2 -> cy - 96.0f * ui - h;
                case 3 -> cy + 96.0f * ui;
                default -> cy - h / 2.0f;
            };
            boolean sel = selected == i;
            boolean unlocked = isUnlocked(i);
            int bg = sel ? 13145676 : 4735804;
            canvas.drawPanel(x, y, w, h, bg, 0.95f, 4, 3.0f * ui);

            // Hero-colored bar on the top and bottom slots
            if (i >= 2) {
                canvas.fillRoundRect(x + 4.0f * ui, y + h - 7.0f * ui, w - 8.0f * ui, 3.0f * ui,
                        hero.color, unlocked ? 0.9f : 0.35f, 4);
            }

            String text = unlocked ? emoteLabel(hero, i) : Localization.translate("emote.locked");
            float textSize = 20.0f * ui, maxW = w - 24.0f * ui;
            // The returned size is the one that fits within the panel width less 24 scaled units;
            // it is used for both vertical placement and drawing.
            float tw = canvas.fitTextSize(text, textSize, maxW, 1, 0.06f);
            canvas.drawText(text, x + w / 2.0f, WidgetRenderer.centerTextY(y, h, tw), tw,
                    sel ? 2365451 : (unlocked ? 15787988 : 10721414), 1.0f, 1, 0.06f);
        }

        String hint = Localization.lookupFormatted(game.input.clickable ? "emote.hint.pad" : "emote.hint");
        Object[] hintArgs = {KeyBinding.EMOTE};
        // The returned width is used by the second call to centre the hint horizontally, 172
        // scaled units above centre.
        float hintW = KeyRenderer.drawFormattedAt(canvas, game.input, hint, hintArgs, 13.0f * ui, 0.15f);
        KeyRenderer.drawFormatted(canvas, game.input, hint, hintArgs,
                cx - hintW / 2.0f, cy - 172.0f * ui, 13.0f * ui, 15787988, 1.0f, 0.15f, false);
    }

}
