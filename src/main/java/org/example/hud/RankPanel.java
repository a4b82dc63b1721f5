/*
 * Draws the season leaderboard screen: a scrolling list of ranked players, a season picker, and a
 * card with the local player's rank and progress. render runs each frame. It asks the match state
 * for the chosen season once per opening, lays out the columns into columnX, and hands each
 * visible entry to drawRow. drawRow reads those columns, so it only works after render has set
 * them. reset must run when the screen opens, because openedAt drives the staggered slide-in of
 * the rows and the card's badge.
 */
package org.example.hud;

import java.util.Locale;

import org.example.Localization;
import org.example.game.Ranks;
import org.example.render.Canvas;

final class RankPanel {
    private final Game game;
    /**
     * -1 means no season was picked here, so whatever season the match holds is shown; otherwise
     * this is the one-based index the picker chose.
     */
    private int seasonId = -1;
    /**
     * First visible entry index, kept as a float so scrolling can move by fractions of a row;
     * render clamps it every frame.
     */
    private float scrollOffset;
    private float openedAt;
    /**
     * Set once a season request has gone out, so selectSeason is sent once per opening rather than
     * every frame.
     */
    private boolean seasonLoaded;
    /**
     * Left edges of the six columns, rebuilt by render before any drawRow call.
     */
    private float[] columnX;

    RankPanel(Game game) {
        this.game = game;
    }

    /**
     * Returns the choice to the current season and restarts the entrance animations from the
     * present game time.
     */
    void reset() {
        seasonId = -1;
        scrollOffset = 0.0f;
        openedAt = game.time;
        seasonLoaded = false;
    }

    boolean render(WidgetRenderer widgets, float scale) {
        MatchState match = game.online;
        Canvas canvas = game.canvas;

        // Requests only once the match is loading or already holds a season; seasonLoaded then
        // stops repeat requests until reset.
        if (match != null && !seasonLoaded && (match.isLoading() || match.season != null)) {
            seasonLoaded = true;
            match.selectSeason(seasonId);
        }

        MatchState.Season season = match == null ? null : match.season;
        // A season other than the one picked counts as not there yet, so the status line is drawn
        // instead of a stale list while the new season loads.
        boolean showSeason = season != null && (seasonId == -1 || season.seasonIndex() == seasonId);

        float x = 80.0f * scale;
        float y = 150.0f * scale;
        // Panel width leaves room on the right for the card: at scale 1 on a 1280-wide screen,
        // min(900, 1280 - 620) = 660.
        float width = Math.min(900.0f * scale, game.width - 620.0f * scale);
        float height = Math.min(700.0f * scale, game.height - y - 130.0f * scale);
        widgets.drawPanel(x, y, width, height, Localization.translate("ranks.title"));

        float padding = 26.0f * scale;
        float contentX = x + padding;
        float contentWidth = width - padding * 2.0f;
        float contentY = y + 70.0f * scale;

        if (showSeason) {
            String[] seasons = new String[season.seasonCount()];
            for (int i = 0; i < seasons.length; i++) seasons[i] = Localization.translate("ranks.season", i + 1);
            // The picker uses zero-based positions and the season uses one-based indexes, hence
            // the minus one here and the plus one below; the picker is only enabled when there is
            // more than one season.
            int selected = widgets.drawOptionPicker("rseason", x + width - 360.0f * scale, y + 14.0f * scale,
                    330.0f * scale, 36.0f * scale, "", seasons, season.seasonIndex() - 1, season.seasonCount() > 1);
            // A new pick resets scrolling and requests that season; until it arrives showSeason is
            // false and the loading text is drawn.
            if (selected != season.seasonIndex() - 1) {
                seasonId = selected + 1;
                scrollOffset = 0.0f;
                match.selectSeason(seasonId);
            }
            // Only the last season (index equal to the count) shows days left; earlier seasons
            // show as over.
            String left = season.seasonIndex() == season.seasonCount()
                    ? Localization.translate("ranks.days_left", season.daysLeft())
                    : Localization.translate("ranks.season_over");
            canvas.drawText(left, contentX, contentY, 13.0f * scale, 0xA39886, 1.0f, 1, 0.2f);
        }

        float listY = contentY + 26.0f * scale;
        float rowHeight = 44.0f * scale;
        float listHeight = y + height - 24.0f * scale - listY;
        float headerY = listY + 22.0f * scale;
        listHeight -= 22.0f * scale;

        // Columns are place, badge, name, hero (at 48% of the width), rating and wins; the last
        // two are measured back from the right edge, so they stay aligned when the panel narrows.
        columnX = new float[] {
                contentX + 44.0f * scale,
                contentX + 78.0f * scale,
                contentX + 108.0f * scale,
                contentX + contentWidth * 0.48f,
                contentX + contentWidth - 210.0f * scale,
                contentX + contentWidth - 14.0f * scale
        };

        canvas.drawTextShadowed(Localization.translate("ranks.col_place"), columnX[0], listY, 12.0f * scale,
                0xA39886, 1.0f, 1, 0.25f);
        canvas.drawText(Localization.translate("ranks.col_name"), columnX[2], listY, 12.0f * scale,
                0xA39886, 1.0f, 1, 0.25f);
        canvas.drawText(Localization.translate("ranks.col_hero"), columnX[3], listY, 12.0f * scale,
                0xA39886, 1.0f, 1, 0.25f);
        canvas.drawTextShadowed(Localization.translate("ranks.col_rating"), columnX[4], listY, 12.0f * scale,
                0xA39886, 1.0f, 1, 0.25f);
        canvas.drawTextShadowed(Localization.translate("ranks.col_wins"), columnX[5], listY, 12.0f * scale,
                0xA39886, 1.0f, 1, 0.25f);

        if (!showSeason) {
            float pulse = 0.6f + 0.4f * (float) Math.abs(Math.sin(game.time * 3.0f));
            String status = match != null && match.isLoading()
                    ? Localization.translate("ranks.loading")
                    : Localization.translate("browser.connecting");
            canvas.drawText(status, contentX, headerY + 10.0f * scale, 18.0f * scale,
                    0xF0E7D4, pulse, 1, 0.05f);
        } else if (season.entries().isEmpty()) {
            canvas.drawText(Localization.translate("ranks.empty"), contentX, headerY + 10.0f * scale,
                    18.0f * scale, 0xA39886, 1.0f, 1, 0.05f);
            String placementLine = Localization.translate("ranks.how", 5);
            canvas.drawText(placementLine, contentX, headerY + 40.0f * scale,
                    canvas.measureText(placementLine, 14.0f * scale, contentWidth, 1, 0.03f),
                    0xA39886, 1.0f, 1, 0.03f);
        } else {
            // The local player is found by name. The loop does not stop at a match, so duplicate
            // names leave selfIndex on the last one, and -1 means the player is not in the list.
            String person = match.profile != null ? match.profile.name : game.settings.playerName;
            // Keeps at least one row even when the list area is shorter than a row; a 440-unit
            // area with 44-unit rows gives 10.
            int rows = Math.max(1, (int) (listHeight / rowHeight));
            int selfIndex = -1;
            for (int i = 0; i < season.entries().size(); i++) {
                if (season.entries().get(i).name().equals(person)) selfIndex = i;
            }
            // A ranked player scrolled out of view gets the last row pinned to their own entry.
            boolean prependSelf = season.place() > 0;
            // With a known place, the last row is first reserved for the pinned entry.
            int visibleRows = prependSelf ? rows - 1 : rows;
            // While widgets.contains reports the panel rectangle, the offset moves by three times
            // game.frameDelta each frame.
            if (widgets.contains(x, y, width, height)) scrollOffset -= game.frameDelta * 3.0f;
            // Clamped so the window never runs past the end: 30 entries with 9 free rows allow
            // offsets from 0 to 21.
            scrollOffset = Math.clamp(scrollOffset, 0.0f, Math.max(0, season.entries().size() - visibleRows));
            int firstRow = (int) scrollOffset;
            // If the player's own entry already falls inside the window, no pin is needed.
            if (prependSelf && selfIndex >= firstRow && selfIndex < firstRow + visibleRows) prependSelf = false;
            if (!prependSelf) {
                // Without a pin the reserved row comes back, so the limit is recomputed; in the
                // example above it drops to 20, and an offset of 21 is pulled back to 20.
                visibleRows = rows;
                scrollOffset = Math.clamp(scrollOffset, 0.0f, Math.max(0, season.entries().size() - visibleRows));
                firstRow = (int) scrollOffset;
            }
            for (int i = firstRow; i < Math.min(season.entries().size(), firstRow + visibleRows); i++) {
                // slot counts from the top of the window, so the slide-in stagger always starts
                // with the first row shown.
                drawRow(season.entries().get(i), i, headerY + (i - firstRow) * rowHeight, rowHeight, contentWidth,
                        i - firstRow, i == selfIndex, scale);
            }
            if (prependSelf) {
                // When the name is not in the list, a row is built from the season's own rating,
                // rank, played and wins.
                MatchState.RankEntry mine = selfIndex >= 0 ? season.entries().get(selfIndex)
                        : new MatchState.RankEntry(person, season.rating(), season.rank(),
                                game.localPlayerId(), season.played(), season.wins());
                float rowY = headerY + (rows - 1) * rowHeight;
                canvas.drawSeparator(contentX + 40.0f * scale, rowY - 4.0f * scale, contentWidth - 80.0f * scale,
                        Math.max(1.0f, 1.5f * scale), 1.0f);
                // Passing place - 1 as the index makes drawRow print the real place and use metal
                // colours for places 1 to 3; slot rows - 1 makes the row slide in last.
                drawRow(mine, season.place() - 1, rowY + 2.0f * scale, rowHeight, contentWidth, rows - 1, true, scale);
            }
            if (season.entries().size() > visibleRows) {
                float barX = x + width - 14.0f * scale;
                float barHeight = visibleRows * rowHeight - 6.0f * scale;
                // Handle length is the visible share of the list: a 390-unit bar with 9 of 30 rows
                // shown gives 117.
                float handle = barHeight * visibleRows / season.entries().size();
                canvas.fillRect(barX, headerY, 4.0f * scale, barHeight, 0, 0.3f);
                // The handle travels over barHeight - handle in proportion to the offset over its
                // maximum; that maximum is held at 1 or more so the division never uses zero.
                canvas.fillRect(barX, headerY + (barHeight - handle) * scrollOffset
                                / Math.max(1, season.entries().size() - visibleRows),
                        4.0f * scale, handle, 0xE3AE55, 0.9f);
            }
        }

        if (showSeason) {
            float cardX = x + width + 30.0f * scale;
            float cardWidth = Math.min(440.0f * scale, game.width - x - width - 70.0f * scale);
            drawYourCard(season, cardX, y, cardWidth, height, scale);
        }
        return widgets.drawTab("rback", x, y + height + 20.0f * scale, 220.0f * scale, 50.0f * scale,
                Localization.translate("common.back"), 0xD9573B, false);
    }

    /**
     * Draws one leaderboard line sliding in from 40 units to the right. The ease argument reaches
     * 0 at openedAt + slot × 0.035 s and 1 at 0.35 s later, so slot 4 starts 0.14 s after opening.
     * Rows whose ease is still 0 or below are skipped.
     */
    private void drawRow(MatchState.RankEntry entry, int index, float y, float rowHeight, float rowWidth,
                         int slot, boolean highlight, float scale) {
        Canvas canvas = game.canvas;
        float t = KillFeed.easeOut((game.time - openedAt - slot * 0.035f) / 0.35f);
        if (t <= 0.0f) return;
        float slide = (1.0f - t) * 40.0f * scale;
        float left = columnX[0] - 44.0f * scale;
        float height = rowHeight - 6.0f * scale;
        float textY = WidgetRenderer.centerTextY(y, height, 19.0f * scale);
        float smallY = WidgetRenderer.centerTextY(y, height, 15.0f * scale);
        // index is the zero-based place, so the first three rows get gold, silver and bronze
        // backings picked by that index.
        boolean top = index < 3;
        if (top) {
            int[] metal = {0xD9A441, 0xB9C3CC, 0xC8844E};
            canvas.fillRoundRect(left + slide, y, rowWidth, height, metal[index], t, 4, 2.0f * scale);
        } else {
            canvas.fillRect(left + slide, y, rowWidth, height, (highlight ? 0.95f : 0.55f) * t);
        }
        if (highlight) canvas.fillRect(left + slide, y, 5.0f * scale, height, 0xE3AE55, t);
        // Text is dark on metal backings; otherwise the player's own row is picked out in gold.
        int nameColor = top ? 0x24180B : highlight ? 0xE3AE55 : 0xF0E7D4;
        int sub = top ? 0x24180B : 0xA39886;

        canvas.drawTextShadowed(String.valueOf(index + 1), columnX[0] + slide, textY, 19.0f * scale,
                sub, t, 1, 0.02f);
        BadgeRenderer.drawBadge(canvas, columnX[1] + slide, y + height / 2.0f, 13.0f * scale, entry.rank(), t);
        canvas.drawText(entry.name(), columnX[2] + slide, textY, 19.0f * scale, nameColor, t, 1, 0.02f);
        Hero hero = Hero.fromIndex(entry.hero());
        canvas.fillRect(columnX[3] + slide, y + 11.0f * scale, 5.0f * scale, height - 22.0f * scale, hero.color, t);
        canvas.drawText(hero.getName(), columnX[3] + 12.0f * scale + slide, smallY, 15.0f * scale,
                sub, t, 1, 0.06f);
        canvas.drawTextShadowed(String.valueOf(entry.rating()), columnX[4] + slide, textY, 20.0f * scale,
                nameColor, t, 1, 0.02f);
        canvas.drawTextShadowed(entry.wins() + " / " + entry.matches(), columnX[5] + slide, smallY, 15.0f * scale,
                sub, t, 1, 0.04f);
    }

    /**
     * Draws the local player's card: a badge that grows in over 0.5 s, the rank name, and then
     * either placement hints or the rating, place, record and a progress bar to the next rank.
     */
    private void drawYourCard(MatchState.Season season, float x, float y, float width, float height, float scale) {
        Canvas canvas = game.canvas;
        game.menu.menuUi.drawPanel(x, y, width, height, Localization.translate("ranks.yours"));
        float center = x + width / 2.0f;
        float badgeY = y + 190.0f * scale;
        float opened = game.time - openedAt;
        // 1.70158 is the usual back-ease constant, so the badge briefly grows past its 70-unit
        // size.
        float maxBadge = 70.0f * scale * KillFeed.easeOutBack(opened / 0.5f, 1.70158f);
        BadgeRenderer.drawBadgeLevel(canvas, center, badgeY, maxBadge, season.rank(), season.played(),
                KillFeed.clamp(opened / 0.2f), game.time);
        float nameY = badgeY + 100.0f * scale;
        // A negative rank means unranked; Locale.ROOT keeps the upper-casing the same whatever the
        // default locale is.
        String rank = season.rank() < 0 ? Localization.translate("rank.unranked").toUpperCase(Locale.ROOT)
                : BadgeRenderer.rankLabel(season.rank());
        canvas.drawTextCentered(rank, center, nameY,
                canvas.measureText(rank, 40.0f * scale, width - 40.0f * scale, 1, 0.08f),
                Ranks.rankAccent(season.rank()), 1.0f, 0.08f);

        float infoY = nameY + 56.0f * scale;
        // Unranked players see either a not-played line or the count from Ranks.levelsUntilRank,
        // then the card ends with no rating or bar.
        if (season.rank() < 0) {
            String line = season.played() == 0 ? Localization.translate("ranks.not_played")
                    : Localization.translate("ranks.placement_left",
                    Ranks.levelsUntilRank(season.played()));
            canvas.drawTextCentered(line, center, infoY,
                    canvas.measureText(line, 18.0f * scale, width - 40.0f * scale, 1, 0.06f),
                    0xF0E7D4, 1.0f, 1, 0.06f);
            String hint = Localization.translate("ranks.how", 5);
            canvas.drawTextCentered(hint, center, infoY + 30.0f * scale,
                    canvas.measureText(hint, 13.0f * scale, width - 40.0f * scale, 1, 0.03f),
                    0xA39886, 1.0f, 1, 0.03f);
            return;
        }

        canvas.drawTextCentered(Localization.translate("ranks.rating", season.rating()), center, infoY,
                22.0f * scale, 0xF0E7D4, 1.0f, 1, 0.06f);
        float placeY = infoY + 34.0f * scale;
        // Without a positive place nothing is drawn here, but the record line keeps its position
        // below.
        String place = season.place() > 0 ? Localization.translate("ranks.place", season.place()) : "";
        if (!place.isEmpty()) {
            canvas.drawTextCentered(place, center, placeY, 18.0f * scale, 0xE3AE55, 1.0f, 1, 0.06f);
        }
        float recordY = placeY + 30.0f * scale;
        canvas.drawTextCentered(Localization.translate("ranks.record", season.wins(), season.played()), center, recordY,
                15.0f * scale, 0xA39886, 1.0f, 1, 0.1f);

        float barY = recordY + 40.0f * scale;
        int here = season.rank();
        // Ranks below 5 get a bar between this rank's threshold and the next, so rankXpThresholds
        // needs entries at here and here + 1; rank 5 and above get the top text instead.
        if (here < 5) {
            int low = Ranks.rankXpThresholds[here];
            int high = Ranks.rankXpThresholds[here + 1];
            // Thresholds 1500 and 1700 with a rating of 1530 fill 0.15 of the bar, scaled by an
            // ease that starts 0.3 s after opening and lasts 1 s.
            float progress = Math.clamp((float) (season.rating() - low) / (high - low), 0.0f, 1.0f)
                    * KillFeed.easeOut((opened - 0.3f) / 1.0f);
            float barWidth = width - 80.0f * scale;
            float barX = center - barWidth / 2.0f;
            canvas.fillRect(barX, barY, barWidth, 14.0f * scale, 1.0f);
            canvas.fillRect(barX + 2.0f * scale, barY + 2.0f * scale,
                    (barWidth - 4.0f * scale) * progress, 10.0f * scale, Ranks.rankColor(here), 1.0f);
            canvas.fillRect(barX + 2.0f * scale, barY + 2.0f * scale,
                    (barWidth - 4.0f * scale) * progress, 3.0f * scale, 0xFFFFFF, 0.35f);
            BadgeRenderer.drawBadge(canvas, barX - 18.0f * scale, barY + 7.0f * scale, 11.0f * scale, here, 1.0f);
            BadgeRenderer.drawBadge(canvas, barX + barWidth + 18.0f * scale, barY + 7.0f * scale,
                    11.0f * scale, here + 1, 1.0f);
            // Points still needed, 170 in that example, together with the next rank's label.
            String next = Localization.translate("ranks.to_next", high - season.rating(),
                    BadgeRenderer.rankLabel(here + 1));
            canvas.drawTextCentered(next, center, barY + 24.0f * scale,
                    canvas.measureText(next, 13.0f * scale, width - 40.0f * scale, 1, 0.08f),
                    0xA39886, 1.0f, 1, 0.08f);
        } else {
            canvas.drawTextCentered(Localization.translate("ranks.top"), center, barY,
                    15.0f * scale, Ranks.rankAccent(here), 1.0f, 1, 0.1f);
        }
    }
}
