package org.example.hud;

import org.example.Localization;
import org.example.audio.Effects;
import org.example.game.Ranks;
import org.example.render.Canvas;

/** Rank-update panel below the scoreboard after a ranked match: the rank badge, the rating change
 *  and the rank word (number first, rank word after a wide gap), revealed in stages, plus a
 *  subtitle whose colour carries the verdict. */
final class RankedPanel {
    private final Game gameView;
    
    /**
     * Compared by reference: a new curve object re-arms both one-shot sounds.
     */
    private MatchState.RankCurve shownRank;                 // which curve the sounds below already fired for
    private boolean xpTickPlayed, levelUpPlayed;            // one shot per curve: the count-up finishing / the rank crossing
    
    RankedPanel(Game gameView) {
        this.gameView = gameView;
    }
    
    /** Vertical room the rank panel needs below the scoreboard. */
    float panelHeight(float scale) {
        MatchState match = gameView.online;
        if (match == null) return 0;
        if (match.curve == null) {
            // The message takes priority over the waiting label, the same order drawPanel uses.
            // The result is 40 for a message, 104 while waiting, and 0 otherwise.
            if (!match.waiting || !match.message.isEmpty()) return !match.message.isEmpty() ? 40 * scale : 0;
            return 104 * scale;  // the waiting label
        }
        return 104 * scale;
    }
    
    /** Rank-update strip below the scoreboard. */
    void drawPanel(Canvas canvas, float cx, float top, float scale) {
        MatchState match = gameView.online;
        if (match == null) return;
        if (match.curve == null) {
            if (!match.message.isEmpty()) {
                // the match message, decoded and upper-cased
                String message = Localization.decodeTemplate(match.message).toUpperCase(java.util.Locale.ROOT);
                canvas.drawText(message, cx, top + 8 * scale, canvas.fitTextSize(message, 16 * scale, 900 * scale, 1, 0.15f), 0xE8E2D6, 1f, 1, 0.15f);
            } else if (match.waiting) {
                // pulsing waiting label
                float alpha = 0.45f + 0.35f * (float) Math.abs(Math.sin(gameView.time * 3f));
                String label = Localization.translate("ranked.waiting");
                canvas.drawText(label, cx, top + 30 * scale, 18 * scale, 0xF2C060, alpha, 1, 0.3f);
            }
            return;
        }
        MatchState.RankCurve curve = match.curve;
        
        // timeline: seconds since match.startedAt
        float t = gameView.time - match.startedAt;
        if (shownRank != curve) {
            shownRank = curve;
            levelUpPlayed = false;
            xpTickPlayed = false;
        }
        // A negative rank means not yet placed. A first placement also counts as a promotion.
        boolean placed = curve.previousRank() < 0 && curve.currentRank() >= 0;              // first placement
        boolean promoted = placed || curve.currentRank() > curve.previousRank() && curve.previousRank() >= 0;
        // Falling back to a negative rank is not a demotion. That change still crosses, but it
        // plays no sound and gets no rank-down subtitle.
        boolean demoted = curve.currentRank() < curve.previousRank() && curve.currentRank() >= 0;
        float badgeAt = 1.35f; // when the badge lands
        boolean crossing = curve.currentRank() != curve.previousRank();
        
        // on a rank change the old badge shrinks away just before badgeAt, then the new one pops in
        int display = crossing && t < badgeAt ? curve.previousRank() : curve.currentRank();
        // Between 1.17s and 1.35s the old badge scales from 1 to 0. Before that it is full size.
        float swapOut = crossing && t >= badgeAt - 0.18f && t < badgeAt ? 1f - KillFeed.clamp((t - (badgeAt - 0.18f)) / 0.18f) : 1f;
        float swapIn = crossing && t >= badgeAt ? KillFeed.easeOutBack((t - badgeAt) / 0.3f, 2.2f) : 1f;
        float fade = crossing && t < badgeAt ? swapOut : swapIn;
        
        // This check runs every frame, so the flag keeps the sound to once per curve.
        if (crossing && t >= badgeAt && !levelUpPlayed) {
            levelUpPlayed = true;
            if (promoted) gameView.audio.play(Effects.SoundEvent.LEVEL_UP, 0.9f);
            else if (demoted) gameView.audio.play(Effects.SoundEvent.DEFEAT, 0.35f);
        }
        
        // staged reveal: the badge scales in, the panel fades in
        float landing = KillFeed.easeOutBack(t / 0.35f, 1.9f);
        float reveal = KillFeed.clamp(t / 0.15f);
        
        // the delta counts up between 0.30s and 1.10s; a tick sounds once it has settled
        float gained = KillFeed.easeOut((t - 0.30f) / 0.80f);
        if (gained >= 1f && !xpTickPlayed) {
            xpTickPlayed = true;
            gameView.audio.play(Effects.SoundEvent.XP_TICK, 0.7f);
        }
        // The rounded count-up, e.g. delta 25 at gained 0.5 shows 13.
        int displayDelta = Math.round(curve.delta() * gained);
        // A negative delta shows an en dash before its absolute value.
        String gainText = curve.isRated() ? (curve.delta() >= 0 ? "+" : "\u2013") + Math.abs(displayDelta)
                : Localization.translate("ranked.not_rated");
        // The placement progress is capped at 5, matching the five badge dots.
        String rankWord = display < 0
                ? Localization.translate("ranked.placement", Math.min(curve.placementCount(), 5), 5).toUpperCase(java.util.Locale.ROOT)
                : BadgeRenderer.rankLabel(display);
        
        // layout: badge, number, gap, rank word; widths are measured first so the whole block
        // centres on `cx`
        String gap = "      ";
        float xpSize = 46 * scale;
        // The scale is 1 until 1.1s, jumps to about 1.12, then decays (about 1.013 by 1.35s).
        float xpLand = 1f + 0.12f * (float) Math.exp(-Math.max(0, t - 1.1f) * 9f) * (t > 1.1f ? 1 : 0); // the number pops once after 1.1s
        // The number is measured at its popped size, so the whole block re-centres while it pops.
        float numW = canvas.measureText(gainText, xpSize * xpLand, 1, 0.04f), gapW = canvas.measureText(gap, xpSize * 0.7f, 1, 0.0f), wordW = canvas.measureText(rankWord, xpSize * 0.7f, 1, 0.12f);
        
        float badgeSize = 34 * scale;
        // Two badge sizes plus 22 units of padding reserve the badge slot before the text.
        float blockW = badgeSize * 2f + 22 * scale + numW + gapW + wordW;
        float blockX0 = cx - blockW / 2f;
        float textX0 = blockX0 + badgeSize * 2f + 22 * scale; // badge block, then the number, then the word
        float cy = top + 44 * scale;
        
        // Background band fading out to both sides, and a shine line sweeping outwards under the block
        float spread = blockW / 2f + 110 * scale;
        // Mirrored halves with opposite gradients: alpha peaks at 0.32 under cx and reaches 0 at
        // both ends.
        canvas.fillGradientRect(cx - spread, cy - 42 * scale, spread, 108 * scale, 0x1A120A, 0, 0x1A120A, 0.32f * reveal);
        canvas.fillGradientRect(cx, cy - 42 * scale, spread, 108 * scale, 0x1A120A, 0.32f * reveal, 0x1A120A, 0);
        float shineSweep = KillFeed.easeOut((t - 0.15f) / 0.45f);
        // The shine starts at 0.15s and reaches full width at 0.60s.
        float shineHalf = (blockW / 2f + 60 * scale) * shineSweep;
        int shineColor = promoted ? 0xFFD257 : demoted ? 0xB9C4CF : 0xF2C060;
        canvas.fillGradientRect(cx - shineHalf, cy + 36 * scale, shineHalf, 2 * scale, shineColor, 0, shineColor, 0.9f * reveal);
        canvas.fillGradientRect(cx, cy + 36 * scale, shineHalf, 2 * scale, shineColor, 0.9f * reveal, shineColor, 0);
        
        // promotion: an expanding bar and a fading flash behind the new badge
        if (promoted && t > badgeAt) {
            float ring = KillFeed.clamp((t - badgeAt) / 0.6f);
            // Over 0.6s after badgeAt the bar widens from 1.1 to 2.5 badge sizes while thinning
            // and fading to nothing.
            canvas.fillBar(blockX0 + badgeSize, cy, badgeSize * (1.1f + ring * 1.4f), 4 * scale * (1f - ring), Ranks.rankAccent(display), 1f - ring);
            canvas.fillDot(blockX0 + badgeSize, cy, badgeSize * 1.3f, 0xFFFFFF, 0.5f * (1f - ring) * (1f - ring));
        }
        // The size combines the landing bounce with the swap scale. The placement count drives the
        // dots only for ranks outside 0-5.
        BadgeRenderer.drawBadgeLevel(canvas, blockX0 + badgeSize, cy - 2 * scale, badgeSize * 0.95f * landing * fade, display, Math.min(curve.placementCount(), 5), reveal, gameView.time);
        float numAlpha = reveal;
        canvas.drawTextSpaced(gainText, textX0, cy - xpSize * xpLand * 0.45f, xpSize * xpLand, !curve.isRated() ? 0xE8E2D6 : (curve.delta() >= 0 ? 0x8DFF5A : 0xFF8A66), numAlpha, 0.04f);
        
        // rank word fades and slides in, separated from the number by a dot
        float wordAt = KillFeed.clamp((t - 0.55f) / 0.35f);
        float wordIn = KillFeed.easeOut((t - 0.55f) / 0.35f);
        float wordAlpha = wordAt, wordSlide = (1f - wordIn) * 30 * scale;
        canvas.fillDot(textX0 + numW + gapW / 2f, cy - 2 * scale, 4.5f * scale, 0xFFF4E0, wordAt);
        canvas.drawTextSpaced(rankWord, textX0 + numW + gapW + wordSlide, cy - xpSize * 0.7f * 0.45f, xpSize * 0.7f, Ranks.rankAccent(display), wordAlpha, 0.12f);
        
        // subtitle: the verdict, or the points change and place
        String sub;
        // Priority: unrated, placed, promoted, demoted, then the points range. The rank verdicts
        // appear only once the new badge has landed.
        if (!curve.isRated()) sub = Localization.translate("ranked.capped");
        else if (placed && t >= badgeAt) sub = Localization.translate("ranked.placed", BadgeRenderer.rankLabel(curve.currentRank()));
        else if (promoted && t >= badgeAt) sub = Localization.translate("ranked.rank_up");
        else if (demoted && t >= badgeAt) sub = Localization.translate("ranked.rank_down");
        else sub = Localization.translate("ranked.from_to", curve.fromPoints(), curve.toPoints()) + (curve.placeNumber() > 0 ? "   " + Localization.translate("ranks.place", curve.placeNumber()) : "");
        // The subtitle fades in between 0.7s and 1.0s.
        float subAlpha = KillFeed.clamp((t - 0.7f) / 0.3f);
        // on a rank change the subtitle is larger and pops briefly
        boolean celebrating = (promoted || demoted) && t >= badgeAt;
        // The verdict subtitle starts 25% larger and settles back with an e^-8t decay.
        float subPop = celebrating ? 1f + 0.25f * (float) Math.exp(-(t - badgeAt) * 8f) : 1f;
        float subSize = (celebrating ? 21 : 16) * scale * subPop;
        canvas.drawTextCentered(sub.toUpperCase(java.util.Locale.ROOT), cx, cy + 44 * scale, subSize, promoted && t >= badgeAt ? 0xFFE08A : 0xF0E7D4, subAlpha, 0.2f);
    }

    // The results' rank columns (VictoryScreen): the ranked match's table and this player's season card

    /** The ranked match's table (each player's frags, deaths, rating and its change) in place of the plain one; its bottom, or NaN without a ranked result. */
    float tryRenderRanking(WidgetRenderer ui, float x, float y, float width, float scale) {
        MatchState match = gameView.online;
        if (match == null || match.rankRecords.isEmpty()) return Float.NaN;
        Canvas canvas = gameView.canvas;
        int rowCount = Math.min(match.rankRecords.size(), 10);
        float rowHeight = 44f * scale;
        float panelHeight = 112f * scale + rowCount * rowHeight;
        ui.drawPanel(x, y, width, panelHeight, Localization.translate("victory.ranking"));
        float ratingColumn = x + width - 34f * scale, deathColumn = x + width - 190f * scale, fragColumn = x + width - 270f * scale;
        float headerY = y + 70f * scale;
        canvas.drawText(Localization.translate("victory.pilot"), x + 90f * scale, headerY, 13f * scale, 0xA39886, 1f, 1, 0.25f);
        canvas.drawTextRight(Localization.translate("victory.frags"), fragColumn, headerY, 13f * scale, 0xA39886, 1f, 1, 0.25f);
        canvas.drawTextRight(Localization.translate("victory.deaths"), deathColumn, headerY, 13f * scale, 0xA39886, 1f, 1, 0.25f);
        canvas.drawTextRight(Localization.translate("ranks.col_rating"), ratingColumn, headerY, 13f * scale, 0xA39886, 1f, 1, 0.25f);
        float rowY = headerY + 26f * scale;
        for (int i = 0; i < rowCount; i++) {
            MatchState.RankRecord row = match.rankRecords.get(i);
            boolean isLocal = row.playerId() == match.playerId;
            float textY = WidgetRenderer.centerTextY(rowY, rowHeight - 6f * scale, 20f * scale);
            canvas.fillRect(x + 20f * scale, rowY, width - 40f * scale, rowHeight - 6f * scale, isLocal ? 0.9f : 0.55f);
            canvas.drawText(Localization.translate(i < 3 ? "victory.place" + (i + 1) : "victory.placeN", i + 1), x + 34f * scale, textY, 20f * scale, 0xA39886, 1f, 1, 0.04f);
            BadgeRenderer.drawBadge(canvas, x + 106f * scale, rowY + (rowHeight - 6f * scale) / 2f, 12f * scale, row.rank(), 1f);
            int nameColor = isLocal ? 0xE3AE55 : 0xF0E7D4;
            canvas.drawText(row.name(), x + 128f * scale, textY, 20f * scale, nameColor, 1f, 1, 0.02f);
            canvas.drawTextRight(String.valueOf(row.kills()), fragColumn, textY, 20f * scale, nameColor, 1f, 1, 0.02f);
            canvas.drawTextRight(String.valueOf(row.deaths()), deathColumn, textY, 20f * scale, 0xA39886, 1f, 1, 0.02f);
            String change = (row.ratingChange() >= 0 ? " +" : " \u2013") + Math.abs(row.ratingChange());
            float changeWidth = canvas.measureText(change, 15f * scale, 1, 0.04f);
            canvas.drawTextRight(change, ratingColumn, textY + 3f * scale, 15f * scale, row.ratingChange() >= 0 ? 0x8DFF5A : 0xFF8A66, 1f, 1, 0.04f);
            canvas.drawTextRight(String.valueOf(row.rating()), ratingColumn - changeWidth, textY, 20f * scale, nameColor, 1f, 1, 0.02f);
            rowY += rowHeight;
        }
        return y + panelHeight;
    }

    /** This player's card of the running season (rank, rating, place, record) while ranked play is on; its bottom, or y when none is drawn. */
    float renderPanel(WidgetRenderer ui, float x, float y, float width, float scale) {
        MatchState match = gameView.online;
        MatchState.Season season = match != null && match.rankEnabled ? match.season : null;
        if (season == null) return y;
        Canvas canvas = gameView.canvas;
        float panelHeight = 150f * scale;
        ui.drawPanel(x, y, width, panelHeight, Localization.translate("ranks.yours"));
        float textX = x + 96f * scale;
        BadgeRenderer.drawBadge(canvas, x + 52f * scale, y + 92f * scale, 22f * scale, season.rank(), 1f);
        canvas.drawText(Localization.translate("ranks.rating", season.rating()), textX, y + 62f * scale, 20f * scale, 0xF0E7D4, 1f, 1, 0.02f);
        String place = season.place() > 0 ? Localization.translate("ranks.place", season.place()) : Localization.translate("ranks.not_played");
        canvas.drawText(place, textX, y + 90f * scale, 15f * scale, 0xE6C68A, 1f, 1, 0.1f);
        canvas.drawText(Localization.translate("ranks.record", season.wins(), season.played()), textX, y + 114f * scale, 13f * scale, 0xA39886, 1f, 1, 0.15f);
        return y + panelHeight;
    }
}
