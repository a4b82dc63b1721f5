/*
 * Draws a full-screen panel with three tabs (achievements, records, match history) and a footer
 * with back, credits, changelog and share controls. open() makes it visible, picks the tab, resets
 * animation and scroll, and calls refresh on the match stats. render() is then called every frame:
 * it lays out the panel and tabs, hands the body area to one of three private tab renderers, and
 * handles the footer buttons. tabStartTime drives the staggered fade-ins of all three tabs, scroll
 * belongs to the history tab, and selectedIndex is rebuilt by the achievement grid on each frame.
 */
package org.example.hud;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import org.example.Localization;
import org.example.render.Canvas;

/**
 * «Хроника» — полноэкранное меню с тремя вкладками: достижения, рекорды и
 * история матчей. Данные берёт из {@link MatchController#matchStats}, а
 * переключатель "Поделиться" меняет его флаг {@code shared}.
 */
final class ChronicleMenu {

    /**
     * Uses the system default zone, so stored epoch-millisecond stamps appear in local time as
     * day.month.two-digit-year hour:minute.
     */
    private static final DateTimeFormatter dateFormat =
        DateTimeFormatter.ofPattern("dd.MM.yy HH:mm").withZone(ZoneId.systemDefault());

    private final Game game;
    private final MatchController context;

    /**
     * When false, render returns at once and draws nothing; the back button clears it.
     */
    boolean visible;
    /** Активная вкладка: 0 — достижения, 1 — рекорды, 2 — история. */
    int tab;

    /** Момент открытия вкладки — от него считаются анимации появления. */
    private float tabStartTime;
    /**
     * Reset to -1 at the start of each achievement-grid pass and set to the hovered tile, so it
     * never outlives a single frame.
     */
    private int selectedIndex = -1;
    /**
     * A fractional row offset into the history list; clamped in renderHistory and reset to 0 on
     * open and on each tab switch.
     */
    private float scroll;

    ChronicleMenu(Game game, MatchController context) {
        this.game = game;
        this.context = context;
    }

    /** Открывает меню на заданной вкладке, сбрасывая анимации. */
    void open(int tab) {
        this.visible = true;
        this.tab = tab;
        // Animations measure elapsed time from this moment, so every tile or row starts its
        // fade-in from zero.
        this.tabStartTime = game.time;
        this.scroll = 0;
        // Runs before any tab reads matchStats, so the first frame drawn after opening uses the
        // refreshed data.
        context.matchStats.refresh();
    }

    /** @return true, если меню открыто и отрисовано в этом кадре */
    boolean render(WidgetRenderer ui, float uiScale) {
        if (!visible) return false;
        Canvas canvas = game.canvas;
        canvas.setAlpha(0.45f);
        // Caps the panel at 1400 scaled pixels but keeps a 40-pixel margin on each side; at
        // uiScale 1 on a 1920-wide screen, min(1400, 1840) gives 1400 and panelX is 260.
        float width = Math.min(1400f * uiScale, game.width - 80f * uiScale);
        float height = game.height - 110f * uiScale;
        float panelX = (game.width - width) / 2f;
        float panelY = 50f * uiScale;
        ui.drawPanel(panelX, panelY, width, height, Localization.translate("chron.title"));
        String[] tabLabels = {Localization.translate("chron.tab.ach"), Localization.translate("chron.tab.rec"), Localization.translate("chron.tab.hist")};
        float tabWidth = 220f * uiScale;
        // Right-aligns the tab strip: three tabs of width 220 with 10-pixel gaps take 690 pixels,
        // so at uiScale 1 the strip starts 716 pixels left of the panel's right edge.
        float tabStartX = panelX + width - 26f * uiScale - tabLabels.length * (tabWidth + 10f * uiScale);
        for (int i = 0; i < tabLabels.length; i++) {
            float tabX = tabStartX + i * (tabWidth + 10f * uiScale);
            // When drawSelectable returns true, the tab switches and restarts the appear animation
            // and scroll like open does, but without refreshing stats.
            if (ui.drawSelectable("chtab" + i, tabX, panelY + 16f * uiScale, tabWidth, 32f * uiScale,
                tabLabels[i], tab == i ? 0xF2C060 : 0xA8A49A)) {
                tab = i;
                tabStartTime = game.time;
                scroll = 0;
            }
            if (tab == i) {
                canvas.fillRectColor(tabX + 10f * uiScale, panelY + 50f * uiScale, tabWidth - 20f * uiScale, 2f * uiScale, 0xF2C060, 1f);
            }
        }
        float bodyX = panelX + 26f * uiScale;
        float bodyY = panelY + 72f * uiScale;
        float bodyWidth = width - 52f * uiScale;
        // Leaves 72 scaled pixels for the title and tab strip and 86 for the footer row.
        float bodyHeight = height - 72f * uiScale - 86f * uiScale;
        // The default branch catches 2 and any other value, so an out-of-range tab shows history.
        switch (tab) {
            case 0 -> renderAchievements(ui, bodyX, bodyY, bodyWidth, bodyHeight, uiScale);
            case 1 -> renderRecords(bodyX, bodyY, bodyWidth, uiScale);
            default -> renderHistory(bodyX, bodyY, bodyWidth, bodyHeight, uiScale);
        }
        float footerY = panelY + height - 70f * uiScale;
        float buttonHeight = 50f * uiScale;
        // Clearing visible only takes effect next frame; the rest of this frame still draws and
        // render still returns true.
        if (ui.drawTab("chback", panelX + 26f * uiScale, footerY, 240f * uiScale, buttonHeight,
            Localization.translate("common.back"), 0xE3AE55, true)) visible = false;
        float sideButtonWidth = 240f * uiScale;
        if (ui.drawTab("chcredits", panelX + width - 26f * uiScale - sideButtonWidth, footerY, sideButtonWidth, buttonHeight,
            Localization.translate("menu.credits"), 0xA8A49A, false)) {
            context.lobbyPanel.openCredits();
        }
        if (ui.drawTab("chnew", panelX + width - 26f * uiScale - 2f * sideButtonWidth - 12f * uiScale, footerY, sideButtonWidth, buttonHeight,
            Localization.translate("menu.whatsnew"), 0x93CF5C, false)) {
            context.lobbyPanel.openChangelog();
        }
        // Переключатель «Поделиться» между левой и правыми кнопками.
        float toggleX = panelX + 26f * uiScale + 240f * uiScale + 24f * uiScale;
        // Fills the gap between the back button and the two right buttons. At uiScale 1 and width
        // 1400 the toggle starts 290 pixels in, the right buttons take 518, leaving 592; 1400 -
        // 480 - 352 = 568 keeps a 24-pixel gap before the changelog button.
        float toggleWidth = width - 2f * sideButtonWidth - 352f * uiScale;
        boolean shareValue = ui.drawToggle("chshare", toggleX, footerY + 6f * uiScale, toggleWidth, 38f * uiScale,
            Localization.translate("chron.share"), context.matchStats.shared);
        // setShared is called only on an actual change, not on every frame the toggle is drawn.
        if (shareValue != context.matchStats.shared) context.matchStats.setShared(shareValue);
        // The hint is drawn just above the footer while the pointer is over the toggle's
        // rectangle.
        if (ui.contains(toggleX, footerY + 6f * uiScale, toggleWidth, 38f * uiScale)) {
            game.canvas.drawTextCentered(Localization.translate("chron.share_hint"), toggleX + toggleWidth / 2f,
                footerY - 22f * uiScale, 13f * uiScale, 0xA39886, 1f, 1, 0.04f);
        }
        return true;
    }

    // ---------- вкладка достижений ----------

    private void renderAchievements(WidgetRenderer ui, float bodyX, float bodyY, float bodyWidth, float bodyHeight, float uiScale) {
        Canvas canvas = game.canvas;
        AchievementTracker.Achievement[] list = AchievementTracker.Achievement.values();
        // The header count comes from achievementTracker, while each tile's unlocked state below
        // comes from matchStats.isUnlocked.
        int unlocked = context.achievementTracker.countUnlocked();
        // Заголовок со счётчиком и полоской общего прогресса.
        String summary = Localization.translate("chron.unlocked", unlocked, list.length);
        canvas.drawText(summary, bodyX, bodyY, 16f * uiScale, 0xF0E7D4, 1f, 1, 0.1f);
        float barWidth = 320f * uiScale;
        float barX = bodyX + canvas.measureText(summary, 16f * uiScale, 1, 0.1f) + 20f * uiScale;
        float barY = bodyY + 3f * uiScale;
        canvas.fillRect(barX, barY, barWidth, 12f * uiScale, 1f);
        // The fill width is proportional to the unlocked share; with 5 of 20 unlocked and a
        // 320-pixel bar, (320 - 4) * 5 / 20 = 79 pixels.
        canvas.fillRectColor(barX + 2f * uiScale, barY + 2f * uiScale, (barWidth - 4f * uiScale) * unlocked / list.length, 8f * uiScale, 0xF2C060, 1f);
        // Плитки достижений по 10 в ряд.
        int perRow = 10;
        // Ceiling division; 23 achievements give (23 + 9) / 10 = 3 rows.
        int rows = (list.length + perRow - 1) / perRow;
        float gridY = bodyY + 34f * uiScale;
        float gridHeight = bodyHeight - 34f * uiScale - 90f * uiScale;
        float tileWidth = bodyWidth / perRow;
        // Rows share the grid height evenly, leaving 90 scaled pixels under the grid for the
        // detail strip.
        float tileHeight = gridHeight / rows;
        // The icon is sized by whichever tile dimension is tighter, so the badge plus its title
        // fits in both wide and tall tiles.
        float iconSize = Math.min(tileWidth * 0.26f, tileHeight * 0.3f);
        selectedIndex = -1;
        float animTime = game.time - tabStartTime;
        for (int i = 0; i < list.length; i++) {
            AchievementTracker.Achievement achievement = list[i];
            int col = i % perRow;
            int row = i / perRow;
            float cellCenterX = bodyX + col * tileWidth + tileWidth / 2f;
            float cellCenterY = gridY + row * tileHeight + iconSize + 6f * uiScale;
            // Каскадное появление: плитки «выстреливают» по очереди.
            float appear = KillFeed.clamp((animTime - 0.02f * i) / 0.25f);
            float scale = KillFeed.easeOutBack(appear, 1.4f);
            boolean isUnlocked = context.matchStats.isUnlocked(achievement.id);
            // addOption registers the tile's hit area and reports whether it is hovered; the last
            // hovered tile wins selectedIndex.
            boolean hovered = ui.addOption("ach" + i, cellCenterX - tileWidth / 2f,
                gridY + row * tileHeight, tileWidth, tileHeight);
            if (hovered) {
                selectedIndex = i;
                canvas.fillRectColor(cellCenterX - tileWidth / 2f + 4f * uiScale, gridY + row * tileHeight + 2f * uiScale,
                    tileWidth - 8f * uiScale, tileHeight - 4f * uiScale, 0xFFB060, 0.07f);
            }
            if (isUnlocked) {
                // Glow opacity swings between 0.07 and 0.17; adding i to the phase keeps
                // neighbouring tiles from pulsing in step.
                canvas.drawGlow(cellCenterX, cellCenterY, iconSize * 1.3f, achievement.color, 0.12f + 0.05f * (float) Math.sin(game.time * 2f + i));
            }
            float animatedSize = iconSize * (hovered ? 1.08f : 1f) * scale;
            IconDrawer.drawBadge(canvas, cellCenterX, cellCenterY, animatedSize, achievement.glyph, achievement.color,
                !isUnlocked, Math.min(1f, scale), isUnlocked ? (game.time * 0.25f + i * 0.37f) % 3f : 0f);
            String title = achievement.getTitle();
            // Shrinks the title from 12 scaled pixels as needed to fit the tile minus a 10-pixel
            // margin.
            float titleSize = canvas.fitTextSize(title, 12f * uiScale, tileWidth - 10f * uiScale, 1, 0.04f);
            canvas.drawTextCentered(title, cellCenterX, cellCenterY + iconSize + 8f * uiScale, titleSize,
                isUnlocked ? 0xF0E7D4 : 0xA39886, Math.min(1f, scale), 1, 0.04f);
            // Полоска прогресса для неоткрытых многошаговых достижений.
            if (!isUnlocked && achievement.target > 1) {
                float progressWidth = tileWidth * 0.55f;
                float progressX = cellCenterX - progressWidth / 2f;
                float progressY = cellCenterY + iconSize + 26f * uiScale;
                // The float cast avoids integer division; 3 of 10 steps gives 0.3 of the bar.
                float fraction = (float) context.achievementTracker.getProgress(achievement) / achievement.target;
                canvas.fillRectColor(progressX, progressY, progressWidth, 3f * uiScale, 0x000000, 0.45f);
                canvas.fillRectColor(progressX, progressY, progressWidth * fraction, 3f * uiScale, achievement.color, 0.85f);
            }
        }
        // Под сеткой: подсказка или название и описание выбранного достижения.
        int selection = selectedIndex >= 0 ? selectedIndex : -1;
        float detailY = bodyY + bodyHeight - 80f * uiScale;
        canvas.fillBar(bodyX, detailY - 8f * uiScale, bodyWidth, Math.max(1f, 1.5f * uiScale), 1f);
        // With nothing hovered, only the hint is drawn and the method returns before touching
        // list.
        if (selection < 0) {
            canvas.drawText(Localization.translate("chron.hint"), bodyX, detailY + 20f * uiScale, 15f * uiScale,
                0xA39886, 1f, 1, 0.08f);
            return;
        }
        AchievementTracker.Achievement selected = list[selection];
        boolean selectedUnlocked = context.matchStats.isUnlocked(selected.id);
        IconDrawer.drawBadge(canvas, bodyX + 34f * uiScale, detailY + 34f * uiScale, 30f * uiScale, selected.glyph,
            selected.color, !selectedUnlocked, 1f, 0f);
        canvas.drawHeading(selected.getTitle().toUpperCase(Locale.ROOT), bodyX + 80f * uiScale, detailY + 6f * uiScale, 24f * uiScale,
            selectedUnlocked ? 0xFFE7B8 : 0xF0E7D4, 1f, 0.06f);
        canvas.drawText(selected.getDescription(), bodyX + 80f * uiScale, detailY + 40f * uiScale, 15f * uiScale,
            0xF0E7D4, 0.9f, 1, 0.04f);
        // Three cases: unlocked shows the unlock time from unlockTimes; locked with target > 1
        // shows progress/target; otherwise a plain locked label.
        String status = selectedUnlocked
            ? Localization.translate("chron.unlocked_on", dateFormat.format(Instant.ofEpochMilli(context.matchStats.unlockTimes.get(selected.id))))
            : selected.target > 1 ? Localization.translate("chron.progress", context.achievementTracker.getProgress(selected), selected.target)
            : Localization.translate("chron.locked");
        canvas.drawTextRightAligned(status, bodyX + bodyWidth, detailY + 22f * uiScale, 16f * uiScale,
            selectedUnlocked ? 0xF2C060 : 0xA39886, 1f, 1, 0.08f);
    }

    // ---------- вкладка рекордов ----------

    private void renderRecords(float bodyX, float bodyY, float bodyWidth, float uiScale) {
        Canvas canvas = game.canvas;
        AchievementTracker.RecordType[] types = AchievementTracker.RecordType.values();
        // Two columns split the body width with a 40-pixel gap between them.
        float columnWidth = (bodyWidth - 40f * uiScale) / 2f;
        float rowHeight = 64f * uiScale;
        float animTime = game.time - tabStartTime;
        for (int i = 0; i < types.length; i++) {
            AchievementTracker.RecordType record = types[i];
            // Even indices go left and odd indices go right, and i / 2 picks the row; record 3
            // lands in the right column of the second row, 10 + 76 scaled pixels below bodyY.
            float x = bodyX + (i % 2) * (columnWidth + 40f * uiScale);
            float y = bodyY + 10f * uiScale + (i / 2) * (rowHeight + 12f * uiScale);
            // Each card fades in over 0.3 s, starting 0.04 s after the one before it.
            float alpha = KillFeed.easeOut(KillFeed.clamp((animTime - i * 0.04f) / 0.3f));
            canvas.fillRect(x, y, columnWidth, rowHeight, 0.7f * alpha);
            // A null best means no value has been recorded; the card then shows a dash in the dim
            // colour.
            Double value = context.matchStats.bests.get(record.id);
            canvas.drawText(record.getLabel().toUpperCase(Locale.ROOT), x + 20f * uiScale, y + 12f * uiScale, 14f * uiScale,
                0xA39886, alpha, 1, 0.2f);
            // The date line is optional and only drawn when a timestamp exists for this record id.
            Long when = context.matchStats.stamps.get(record.id);
            if (when != null) {
                canvas.drawText(dateFormat.format(Instant.ofEpochMilli(when)), x + 20f * uiScale, y + 36f * uiScale,
                    13f * uiScale, 0x8A8070, alpha, 1, 0.1f);
            }
            canvas.drawTextRight(value == null ? "–" : record.formatValue(value), x + columnWidth - 22f * uiScale,
                y + 14f * uiScale, 32f * uiScale, value == null ? 0xA39886 : 0xFFE7B8, alpha, 0.04f);
        }
    }

    // ---------- вкладка истории ----------

    private void renderHistory(float bodyX, float bodyY, float bodyWidth, float bodyHeight, float uiScale) {
        Canvas canvas = game.canvas;
        List<StatsStore.StatRecord> records = context.matchStats.history;
        // An empty history shows a single message and skips the table and scrollbar.
        if (records.isEmpty()) {
            canvas.drawText(Localization.translate("chron.no_history"), bodyX, bodyY + 20f * uiScale, 18f * uiScale,
                0xA39886, 1f, 1, 0.08f);
            return;
        }
        // Колонки таблицы: подпись и относительная ширина.
        String[] headerKeys = {"chron.h.when", "chron.h.mode", "chron.h.world", "chron.h.hero", "chron.h.result",
            "chron.h.kda", "chron.h.damage", "chron.h.score", "chron.h.time"};
        // The shares add up to 1.00, so the nine columns span the body width minus 14 pixels of
        // padding on each side.
        float[] widthShares = {0.13f, 0.10f, 0.18f, 0.10f, 0.12f, 0.12f, 0.09f, 0.08f, 0.08f};
        float[] columnX = new float[headerKeys.length];
        float colX = bodyX + 14f * uiScale;
        // Running sum: each column starts where the previous one's share of the width ended.
        for (int i = 0; i < headerKeys.length; i++) {
            columnX[i] = colX;
            colX += (bodyWidth - 28f * uiScale) * widthShares[i];
        }
        for (int i = 0; i < headerKeys.length; i++) {
            canvas.drawText(Localization.translate(headerKeys[i]), columnX[i], bodyY, 12f * uiScale,
                0xA39886, 1f, 1, 0.2f);
        }
        // Строки истории: от новых к старым, со скроллом.
        float rowHeight = 38f * uiScale;
        float listY = bodyY + 24f * uiScale;
        // At least one row is always shown; with bodyHeight 600 at uiScale 1, 570 / 38 gives 15
        // rows.
        int visibleRows = Math.max(1, (int) ((bodyHeight - 30f * uiScale) / rowHeight));
        // With 40 records and 15 visible rows, the scroll can go up to 25; with 15 or fewer
        // records it stays 0.
        int maxScroll = Math.max(0, records.size() - visibleRows);
        // Each wheel step moves two rows, and clamping keeps the first visible row within [0,
        // maxScroll].
        scroll = Math.clamp(scroll - game.input.scrollDelta * 2f, 0, maxScroll);
        // Rounding turns the fractional scroll into a whole starting row.
        int scrollOffset = Math.round(scroll);
        float animTime = game.time - tabStartTime;
        for (int i = 0; i < visibleRows && scrollOffset + i < records.size(); i++) {
            // Indexes from the end of the list so the newest record is on top; at offset 0 the
            // first row shows the last element.
            StatsStore.StatRecord record = records.get(records.size() - 1 - (scrollOffset + i));
            float y = listY + i * rowHeight;
            // The stagger is keyed to the on-screen row, not the record, so scrolling never
            // re-delays rows.
            float alpha = KillFeed.easeOut(KillFeed.clamp((animTime - i * 0.03f) / 0.25f));
            canvas.fillRect(bodyX, y, bodyWidth, rowHeight - 5f * uiScale, ((i % 2 == 0) ? 0.6f : 0.45f) * alpha);
            float rowTextY = WidgetRenderer.centerTextY(y, rowHeight - 5f * uiScale, 15f * uiScale);
            // Result 0 is green, 1 is red and any other value is grey; the colour is used by the
            // side stripe and the result text.
            int resultColor = record.result() == 0 ? 0x93CF5C : record.result() == 1 ? 0xD9573B : 0xA39886;
            canvas.drawBar(bodyX + 2f * uiScale, y + 2f * uiScale, 5f * uiScale, rowHeight - 9f * uiScale, resultColor, alpha, 4);
            canvas.drawText(dateFormat.format(Instant.ofEpochMilli(record.timestamp())), columnX[0], rowTextY, 14f * uiScale,
                0xA39886, alpha, 1, 0.05f);
            // Clamping keeps the key within mode 0–3 even for unexpected stored values.
            canvas.drawText(Localization.translate("chron.mode." + Math.clamp(record.mode(), 0, 3)), columnX[1], rowTextY, 15f * uiScale,
                0xF0E7D4, alpha, 1, 0.05f);
            // A non-empty world string is itself passed to translate as a key; an empty one
            // becomes a dash.
            String worldName = record.world().isEmpty() ? "–" : Localization.translate(record.world());
            float worldColumnWidth = (bodyWidth - 28f * uiScale) * widthShares[2] - 8f * uiScale;
            canvas.drawText(worldName, columnX[2], rowTextY, canvas.fitTextSize(worldName, 15f * uiScale, worldColumnWidth, 1, 0.03f), 0xF0E7D4, alpha, 1, 0.03f);
            Hero hero = Hero.fromIndex(record.hero());
            canvas.drawText(hero.getName(), columnX[3], rowTextY, 15f * uiScale, hero.color, alpha, 1, 0.05f);
            String result = Localization.translate("chron.result." + Math.clamp(record.result(), 0, 3));
            // For mode 2 and above, a positive place with a non-zero result replaces the result
            // label with place and participant count.
            if (record.mode() >= 2 && record.place() > 0 && record.result() != 0) {
                result = Localization.translate("chron.place", record.place(), record.participants());
            }
            canvas.drawText(result, columnX[4], rowTextY, 15f * uiScale, resultColor, alpha, 1, 0.05f);
            canvas.drawText(record.kills() + " / " + record.deaths() + " / " + record.assists(), columnX[5], rowTextY, 15f * uiScale,
                0xF0E7D4, alpha, 1, 0.05f);
            canvas.drawText(Scoreboard2.formatScore(record.damage()), columnX[6], rowTextY, 15f * uiScale, 0xF0E7D4, alpha, 1, 0.05f);
            // Mode 2 and above shows a dash; otherwise a positive wave is shown as a wave label,
            // else the raw score.
            String score = record.mode() >= 2 ? "–"
                : record.wave() > 0 ? Localization.translate("chron.wave", record.wave()) : String.valueOf(record.score());
            canvas.drawText(score, columnX[7], rowTextY, 15f * uiScale, 0xF0E7D4, alpha, 1, 0.05f);
            // Duration in seconds is shown as minutes:seconds; 125 gives "2:05".
            canvas.drawText((record.duration() / 60) + ":" + String.format(Locale.ROOT, "%02d", record.duration() % 60), columnX[8], rowTextY,
                15f * uiScale, 0xA39886, alpha, 1, 0.05f);
        }
        // Ползунок скролла — только когда записей больше, чем строк на экране.
        if (maxScroll > 0) {
            float trackHeight = bodyHeight - 40f * uiScale;
            // The thumb is sized by the visible fraction; 15 of 40 records gives 37.5% of the
            // track.
            float thumbHeight = trackHeight * visibleRows / records.size();
            // scroll / maxScroll runs from 0 to 1, moving the thumb from the top to the bottom of
            // the track.
            float thumbY = listY + (trackHeight - thumbHeight) * (scroll / maxScroll);
            canvas.fillRectColor(bodyX + bodyWidth + 8f * uiScale, listY, 4f * uiScale, trackHeight, 0x000000, 0.35f);
            canvas.fillRectColor(bodyX + bodyWidth + 8f * uiScale, thumbY, 4f * uiScale, thumbHeight, 0xF2C060, 0.8f);
        }
    }
}
