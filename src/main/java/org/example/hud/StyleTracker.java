package org.example.hud;

import org.example.Localization;

/** Flow/style accounting: detects airborne/slide/swing/dash/speed flags and awards style points. */
final class StyleTracker {

    /**
     * Bit i pairs with styleNames[i], and the label lists the flags in that order.
     */
    static final int airFlag = 1, slideFlag = 2, swingFlag = 4, dashFlag = 8, speedFlag = 16;
    static final float speedThreshold = 22f;
    private static final String[] styleNames = {"air", "slide", "swing", "dash", "speed"};

    final Game game;
    private String label = "";
    private int points;
    private int lastSeenCount;

    StyleTracker(Game game) { this.game = game; }

    /**
     * Detect style flags from the player's movement state. Airborne requires more than
     * 0.3 s in the air.
     */
    int computeFlags() {
        PlayerController p = game.controller;
        int flags = 0;
        // Knockback counts as swing and suppresses the airborne flag in the same frame.
        if (p.knockedBack) flags |= swingFlag;
        else if (!p.onGround && p.airTime > 0.3f) flags |= airFlag;
        if (p.sliding) flags |= slideFlag;
        if (p.dashTimer > -0.4f) flags |= dashFlag;
        if (p.getHorizontalSpeed() > speedThreshold) flags |= speedFlag;
        return flags;
    }

    /** Detect flags, compute and apply points, and set the style label. Returns flag count. */
    int updateStyle() {
        int flags = computeFlags();
        int count = Integer.bitCount(flags);
        // With no flags, points and label keep their values from the previous award.
        if (count == 0) return 0;
        // More flags on a higher wave give more points
        points = 40 * count * Math.max(1, game.wave);
        game.score += points;
        game.combo.add(2.5f * count);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < styleNames.length; i++) {
            if ((flags & (1 << i)) != 0) {
                if (sb.length() > 0) sb.append(" + ");
                sb.append(Localization.translate("style." + styleNames[i]));
            }
        }
        label = sb.toString();
        return count;
    }

    String getLabel() { return label; }

    int getPoints() { return points; }

    /** Detects new kills and files a styled kill-feed entry for them. */
    void tick() {
        // Several kills in one tick produce a single entry. Kills made outside a playing match are
        // never awarded later, because the count is synced every tick.
        if (game.killCount > lastSeenCount && game.isInMatch() && game.state == Game.GameState.PLAYING) {
            int flags = updateStyle();
            // The style label is only passed when at least one flag was set.
            game.hud.killFeed.onKill(0, game.killPending, flags > 0 ? label : "");
            game.killPending = false;
        }
        lastSeenCount = game.killCount;
    }
}
