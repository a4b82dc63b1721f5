/*
 * Collects statistics for each wave and shows them in a short HUD panel after the wave ends. Other
 * code feeds kills in through recordKill, and update is meant to run every frame. update watches
 * g.waves.active: when a wave starts it resets the counters, and when the same wave ends during
 * play it builds the title and details text and restarts timer. draw reads that text and timer to
 * animate the panel, and returns the vertical space it used. setText can also start the panel.
 */
package org.example.hud;

import org.example.Localization;
import org.example.render.Canvas;

final class KillSummary {
    private static final float FADE_TIME = 3.2f;
    private final Game g;
    private boolean wasActive;
    private int killsAtStart, headshots, lastKillChain, maxChain;
    private int waveAtStart;
    /**
     * lastProgress starts at -1 so the first health sample is not counted as damage.
     */
    private float elapsed, damageTaken, lastProgress = -1f;
    private String title = "", details = "";
    private float timer = 99f;

    KillSummary(Game g) {
        this.g = g;
    }

    void recordKill(boolean headshot, int chainCount) {
        if (headshot) headshots++;
        lastKillChain = chainCount;
        maxChain = Math.max(maxChain, chainCount);
    }

    void update(float dt) {
        timer += dt;
        // timer keeps running while paused, so a panel already showing can still fade out.
        if (g.paused || (g.net != null && g.net.loading)) {
            // Loading clears wasActive, so a wave already running when loading ends counts as a
            // fresh start, not an end.
            if (g.net != null && g.net.loading) wasActive = false;
            return;
        }

        boolean active = g.waves.active;
        if (active && !wasActive) {
            killsAtStart = g.kills;
            headshots = 0;
            maxChain = 0;
            elapsed = 0f;
            damageTaken = 0f;
            waveAtStart = g.wave;
        }

        if (active) {
            elapsed += dt;
            // Only drops in health add to damageTaken; healing is ignored.
            if (lastProgress >= 0f && g.localPlayer.health < lastProgress)
                damageTaken += lastProgress - g.localPlayer.health;
        }
        lastProgress = g.localPlayer.health;

        // The summary is built only on the frame a wave goes from active to inactive, and only if
        // the wave number has not changed since it started.
        if (!active && wasActive && g.wave > 0 && g.wave == waveAtStart
                && g.state == Game.GameState.PLAYING) {
            // For example, elapsed 125.4 rounds to 125 s, which gives mins 2 and secs 5, shown as
            // "2:05".
            int seconds = Math.round(elapsed);
            int mins = seconds / 60;
            int secs = seconds % 60;
            title = Localization.translate("summary.title", waveAtStart,
                    mins + ":" + (secs < 10 ? "0" : "") + secs);
            String line = Localization.translate("summary.kills", g.kills - killsAtStart)
                    + "   " + Localization.translate("summary.heads", headshots);
            if (maxChain >= 2)
                line += "   " + Localization.translate("summary.chain", maxChain);
            if (damageTaken >= 1f)
                line += "   " + Localization.translate("summary.hurt", Math.round(damageTaken));
            details = line;
            timer = 0f;
        }

        wasActive = active;
    }

    void setText(String summaryTitle, String summaryDetails) {
        title = summaryTitle;
        details = summaryDetails;
        timer = 0f;
    }

    int getMaxChain() {
        return maxChain;
    }

    float draw(Canvas cv, float slump, float cx, float y) {
        // Returning 0 tells the caller that no space was used.
        if (!g.settings.cosmetics.waveSummary || timer >= FADE_TIME || title.isEmpty()) return 0f;
        float rise = KillFeed.easeOut(KillFeed.progress(timer, 0f, 0.30f));
        float fade = 1f - KillFeed.easeIn(KillFeed.progress(timer, 2.6f, 0.6f));
        float a = rise * fade;
        if (a <= 0.01f) return 0f;

        // The panel slides in from -16·slump to 0 as rise goes from 0 to 1.
        float slide = -16f * slump * (1f - rise);
        float textSize = 13f * slump;
        float detailSize = 12f * slump;
        cv.a(cx + slide, y + 2f * slump, 2f * slump,
                textSize + detailSize + 8f * slump, 0x93E05C, 0.9f * a);
        cv.a(title, cx + 10f * slump + slide, y, textSize, a * 0.75f, 1, 0.14f);
        cv.a(title, cx + 10f * slump + slide, y, textSize, 0x93E05C, a, 1, 0.14f);
        cv.a(details, cx + 10f * slump + slide, y + textSize + 6f * slump, detailSize,
                a * 0.70f, 1, 0.06f);
        cv.a(details, cx + 10f * slump + slide, y + textSize + 6f * slump, detailSize,
                0xE8DCC0, a * 0.9f, 1, 0.06f);
        // With slump 1 this returns 13 + 12 + 10 = 35.
        return textSize + detailSize + 10f * slump;
    }
}
