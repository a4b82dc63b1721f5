/*
 * Draws the match scoreboard in two ways: drawButton shows a toggle button (or reacts to the
 * scoreboard key) and draws the board under it while open, and drawBoard draws the board centred
 * whenever the match is tracked or finished. Both paths call drawPanel, which lays out a title bar
 * with the clock, a header row and up to 12 sorted player rows with leader highlights, and returns
 * the board's bottom edge. toggleTime anchors the fade and slide animation. drawBoard raises scale
 * for the length of its call so the same animation plays faster, and initialized keeps that
 * animation from restarting until reset is called.
 */
package org.example.hud;

import java.util.List;
import java.util.Locale;
import org.example.Localization;
import org.example.audio.Effects;
import org.example.render.Canvas;

/**
 * Scoreboard: an open/back toggle button plus the player table with per-player stats and
 * highlights for the leaders of each category.
 */
final class Scoreboard2 {
    private final Game game;
    private final MatchController match;

    boolean open;
    /**
     * Value of game.time at the last toggle or at the first drawBoard after a reset; drawPanel
     * measures the animation's elapsed time from it.
     */
    private float toggleTime;
    /** Bottom edge of the board drawn by the last {@link #drawButton}. */
    float bottomY;

    Scoreboard2(Game game, MatchController match) {
        this.game = game;
        this.match = match;
    }

    /**
     * Closes the board and reports whether it was open, so the caller learns that the close
     * happened; when already closed it changes nothing and returns false.
     */
    boolean consumeOpen() { if (!open) return false; open = false; return true; }

    /**
     * Resetting toggleTime on every flip replays the fade and slide each time the board opens.
     */
    private void toggle() { open = !open; toggleTime = game.time; game.sounds.play(Effects.SoundEvent.UI_CLICK, 0.7f); }

    /**
     * Draws the open/back toggle button and, when open, the board at ({@code x}, {@code y}) spanning
     * {@code w}. Returns {@code false} with no players or while the board is closed.
     */
    boolean drawButton(WidgetRenderer renderer, float x, float y, float w, float s) {
        // With no players it returns before the button is drawn, so the scoreboard key does
        // nothing either.
        if (match.scoreboard.players.isEmpty()) return false;
        String label = Localization.translate(open ? "board.back" : "board.open");
        // The button is at least 250*s wide and grows when the label plus 60*s of padding is
        // wider; it sits 40*s from the right edge.
        float btnW = Math.max(250 * s, game.canvas.textWidth(label, 15 * s, 1, 0.08f) + 60 * s);
        // The || short-circuits, so a click and a key press in the same frame toggle only once.
        if (renderer.drawSelectable("pbboard", game.width - btnW - 40 * s, 30 * s,
                btnW, 36 * s, label, 0xF2C060)
                || game.input.isActionPressed(KeyBinding.SCOREBOARD)) toggle();
        if (!open) return false;
        // bottomY holds the board's lower edge so callers can place content below it.
        bottomY = drawPanel(x, y, w, s);
        return true;
    }

    /** Speed factor of the open animation; {@link #drawBoard} plays it faster. */
    private float scale = 1f;
    /** Draws the full board centred on screen while the match is tracked or finished. */
    boolean drawBoard(float s) {
        if (match.scoreboard.players.isEmpty()) return false;
        if (!match.scoreboard.tracking && !match.scoreboard.finished) return false;
        // Only the first call after reset sets toggleTime; later frames keep it, so the animation
        // is not restarted every frame.
        if (!initialized) { initialized = true; toggleTime = game.time; }
        float w = Math.min(1180 * s, game.width - 60 * s);
        // scale multiplies the elapsed time, so at 2.2 the 0.30 s fade ends after about 0.14 s; it
        // goes back to 1 so drawButton keeps the normal speed.
        scale = 2.2f;
        drawPanel((game.width - w) / 2f, 180 * s, w, s);
        scale = 1f;
        return true;
    }

    private boolean initialized;
    void reset() { initialized = false; }

    /** {@link #drawButton} with the board centred horizontally. */
    boolean draw(WidgetRenderer renderer, float s) {
        float w = Math.min(1180 * s, game.width - 60 * s);
        return drawButton(renderer, (game.width - w) / 2f, 150 * s, w, s);
    }

    /**
     * STAT_COLUMNS and COLUMN_WEIGHTS are parallel arrays: index i gives a header key and its
     * share of the statistics width. The weights sum to 1.00, so the columns fill statTotal
     * exactly. Index 5 is the left-aligned favourite-weapon column.
     */
    private static final String[] STAT_COLUMNS = {
            "board.k", "board.d", "board.a", "board.damage", "board.hs",
            "board.fav", "board.longest", "board.multi", "board.obj" };
    private static final float[] COLUMN_WEIGHTS = { 0.07f, 0.07f, 0.07f, 0.11f, 0.08f, 0.27f, 0.12f, 0.10f, 0.11f };

    /** Draws the board at ({@code x}, {@code y}) spanning {@code w}; returns its bottom edge. */
    float drawPanel(float x, float y, float w, float s) {
        Canvas g = game.canvas;
        List<MatchStats.PlayerStats> players = match.scoreboard.sortedPlayers();
        // At most 12 rows are drawn; for example 5 players at s=1 give h = 132 + 5*42 = 342.
        int shown = Math.min(players.size(), 12);
        float rowH = 42 * s;
        float h = 132 * s + Math.max(1, shown) * rowH;
        // Open animation: fade + slide up.
        float animTime = (game.time - toggleTime) * scale;
        // appear eases from 0 to 1 over 0.30 s of scaled time while yOff shrinks from 18*s to 0,
        // so the panel fades in and slides up.
        float appear = Easing.easeOut(Easing.clamp01(animTime / 0.30f));
        float yOff = 18 * s * (1f - appear);
        g.drawPanelBackground(x, y + yOff, w, h, appear);

        g.drawHeading(Localization.translate("board.title"), x + 32 * s, y + yOff + 20 * s,
                26 * s, 0xF0E7D4, appear, 0.10f);
        // Match clock on the right of the title bar.
        int elapsedSec = Math.round(match.scoreboard.elapsed);
        // elapsed is rounded to whole seconds, so 125.4 shows minutes 2 and seconds "05"; when
        // there is no online label, nothing follows the dash.
        g.drawTextRight(Localization.translate("board.time", elapsedSec / 60, String.format(Locale.ROOT, "%02d", elapsedSec % 60))
                        + "   -   " + (game.online != null && game.online.label() != null ? game.online.label() : ""),
                x + w - 32 * s, y + yOff + 28 * s, 14 * s, 0xA39886, appear, 1, 0.12f);

        // Column geometry: player info column first, then the statistics columns packed to the right.
        float pad = 26 * s;
        float sepY = y + yOff + 56 * s;
        g.drawSeparator(x + pad, sepY, w - pad * 2f, Math.max(1f, 1.5f * s), appear);
        float playerColW = w * 0.24f;
        float statTotal = w - pad * 2f - playerColW;
        float[] colX = new float[STAT_COLUMNS.length];
        float sx = x + pad + playerColW;
        // Each column's start is accumulated. For w=1000, s=1: pad 26, playerColW 240, statTotal
        // 708, colX[0] = x+266 and column 0 is about 49.6 wide.
        for (int i = 0; i < STAT_COLUMNS.length; i++) { colX[i] = sx; sx += statTotal * COLUMN_WEIGHTS[i]; }

        float headY = y + yOff + 72 * s;
        g.drawText(Localization.translate("board.pilot"), x + 44 * s, headY, 12 * s, 0xA39886, appear, 1, 0.25f);
        for (int i = 0; i < STAT_COLUMNS.length; i++) {
            float colW = statTotal * COLUMN_WEIGHTS[i];
            String hdr = Localization.translate(STAT_COLUMNS[i]);
            // Headers are shrunk to fit their column minus 6*s of margin.
            float hdrSi = game.canvas.fitTextSize(hdr, 12 * s, colW - 6 * s, 1, 0.20f);
            if (i == 5) g.drawText(hdr, colX[i] + 8 * s, headY, hdrSi, 0xA39886, appear, 1, 0.20f);
            else g.drawTextCentered(hdr, colX[i] + colW / 2f, headY, hdrSi, 0xA39886, appear, 1, 0.20f);
        }

        // Highlight the leaders of the numeric categories (ties colour all co-leaders).
        int topKills = 0, topAssists = 0, topStreak = 0, topScore = 0, topHs = 0;
        float topDamage = 0, topLongest = 0;
        // Bots are skipped so they never set a leader value. Only players with at least 3 kills
        // count toward the headshot leader, so 1 kill with 1 headshot (100%) cannot take it.
        for (MatchStats.PlayerStats s2 : players) {
            if (s2.bot) continue;
            topKills = Math.max(topKills, s2.kills);
            topAssists = Math.max(topAssists, s2.assists);
            topStreak = Math.max(topStreak, s2.bestStreak);
            topScore = Math.max(topScore, s2.score);
            topDamage = Math.max(topDamage, s2.damage);
            topLongest = Math.max(topLongest, s2.longestShot);
            if (s2.kills >= 3) topHs = Math.max(topHs, s2.headshotPercent());
        }
        // Highlights appear only when more than one player is listed, bots included.
        boolean multi = players.size() > 1;

        float rowY = headY + 24 * s;
        for (int i = 0; i < shown; i++) {
            MatchStats.PlayerStats p = players.get(i);
            // Rows stagger in: row i starts 0.12 + 0.05*i scaled seconds after the toggle and
            // takes 0.25, so row 0 is done at 0.37 and row 11 at 0.92. Each row also slides in
            // from 30*s to the right.
            float rowAppear = Easing.easeOut(Easing.clamp01((animTime - 0.12f - i * 0.05f) / 0.25f));
            float a = rowAppear * appear;
            float xOff = 30 * s * (1f - rowAppear);
            boolean self = p.id == game.localPlayerId();
            if (self) g.drawBorderedRect(x + 20 * s + xOff, rowY, w - 40 * s, rowH - 6 * s, 0x5A4A30, 0.85f * a, 4, 2 * s);
            else g.drawShade(x + 20 * s + xOff, rowY, w - 40 * s, rowH - 6 * s, 0.55f * a);
            g.fillRect(x + 22 * s + xOff, rowY + 2 * s, 6 * s, rowH - 10 * s,
                    Hero.fromIndex(p.team).color, a, 4);

            // Player info: name with the badge between the team bar and the name.
            float cy = WidgetRenderer.centerTextY(rowY, rowH - 6 * s, 18 * s);
            String name = p.name == null ? "?" : p.name;
            float nx = x + 40 * s + xOff;
            // The tier badge shows only when hosting, logged in and in an active session; it
            // shifts the name 28*s right, and nameWidth shrinks by the same amount.
            if (game.isHosting() && game.online.isLoggedIn() && game.session != null && game.session.isActive()) {
                BadgeRenderer.drawBadge(g, nx + 10 * s, cy + 9 * s, 11 * s, game.online.tierOf(name), a);
                nx += 28 * s;
            }
            float nameWidth = playerColW - 30 * s - (nx - x - 40 * s - xOff);
            g.drawText(name, nx, cy, g.fitTextSize(name, 18 * s, nameWidth, 1, 0.02f),
                    self ? 0xE3AE55 : 0xF0E7D4, a, 1, 0.02f);

            // Bot rows show a spectator label in the first stat column and skip every statistic.
            if (p.bot) {
                g.drawText(Localization.translate("board.spectator"), colX[0] + xOff, cy + 2 * s, 14 * s,
                        0xA39886, a, 1, 0.20f);
                rowY += rowH;
                continue;
            }
            // A highlight needs the value to equal the leader value and that value to be above
            // zero, so all-zero columns stay plain and every tied co-leader is marked. Deaths are
            // never highlighted.
            drawStat(colX[0] + xOff, statTotal * COLUMN_WEIGHTS[0], cy, String.valueOf(p.kills),
                    multi && p.kills == topKills && topKills > 0, a, s);
            drawStat(colX[1] + xOff, statTotal * COLUMN_WEIGHTS[1], cy, String.valueOf(p.deaths), false, a, s);
            drawStat(colX[2] + xOff, statTotal * COLUMN_WEIGHTS[2], cy, String.valueOf(p.assists),
                    multi && p.assists == topAssists && topAssists > 0, a, s);
            drawStat(colX[3] + xOff, statTotal * COLUMN_WEIGHTS[3], cy, formatScore(p.damage),
                    multi && p.damage == topDamage && topDamage > 0, a, s);
            // Without kills the headshot cell shows a dash instead of a percentage.
            drawStat(colX[4] + xOff, statTotal * COLUMN_WEIGHTS[4], cy,
                    p.kills > 0 ? p.headshotPercent() + "%" : "\u2013",
                    multi && p.kills >= 3 && p.headshotPercent() == topHs && topHs > 0, a, s);
            // Favourite weapon: icon + name.
            int fav = p.favoriteWeapon();
            float favX = colX[5] + xOff + 8 * s;
            float favColW = statTotal * COLUMN_WEIGHTS[5] - 12 * s;
            // A negative favourite index means there is none, and a dash is drawn.
            if (fav >= 0) {
                float iconS = 18 * s;
                // The weapon name starts after the icon's scaled width plus 8*s and is fitted to
                // the rest of the column.
                float iconW = EntityIcons.iconScale(fav, iconS);
                EntityIcons.drawCauseIcon(g, fav, favX + iconW / 2f, cy + 9 * s, iconS, EntityIcons.causeColor(fav), a);
                String fname = EntityIcons.displayName(fav);
                g.drawText(fname, favX + iconW + 8 * s, cy + 2 * s,
                        g.fitTextSize(fname, 14 * s, favColW - iconW - 8 * s, 1, 0.05f),
                        0xF0E7D4, a, 1, 0.05f);
            } else {
                g.drawText("\u2013", favX, cy, 18 * s, 0xA39886, a, 1, 0f);
            }
            // Longest shot shows only from 1 and up, rounded in metres; streak shows from 2 as
            // e.g. "x3". Below those values the cell shows a dash and is not highlighted.
            drawStat(colX[6] + xOff, statTotal * COLUMN_WEIGHTS[6], cy,
                    p.longestShot >= 1 ? Localization.translate("rec.unit.m", Math.round(p.longestShot)) : "\u2013",
                    multi && p.longestShot == topLongest && p.longestShot >= 1, a, s);
            drawStat(colX[7] + xOff, statTotal * COLUMN_WEIGHTS[7], cy,
                    p.bestStreak >= 2 ? "x" + p.bestStreak : "\u2013",
                    multi && p.bestStreak == topStreak && p.bestStreak >= 2, a, s);
            drawStat(colX[8] + xOff, statTotal * COLUMN_WEIGHTS[8], cy,
                    p.score > 0 ? formatScore(p.score) : "\u2013",
                    multi && p.score == topScore && topScore > 0, a, s);
            rowY += rowH;
        }

        // Combat summary line for the local player.
        MatchStats.PlayerStats me = match.scoreboard.players.get(game.localPlayerId());
        // The summary line is drawn only when the local player's id is in the scoreboard and is
        // not a bot, 34*s above the panel's bottom.
        if (me != null && !me.bot) {
            g.drawTextCentered(Localization.translate("board.summary", me.bestMultiKill, me.streakCount, me.headshots),
                    x + w / 2f, y + yOff + h - 34 * s, 14 * s, 0xA39886, appear, 1, 0.10f);
        }
        // The return value leaves out yOff, so callers get the settled position even
        // mid-animation.
        return y + h;
    }

    private void drawStat(float cellX, float cellW, float y, String text, boolean highlight,
                          float alpha, float s) {
        // A highlighted value is gold and underlined by a 16*s bar drawn 22*s below the text.
        game.canvas.drawTextCentered(text, cellX + cellW / 2f, y, 18 * s, highlight ? 0xF2C060 : 0xF0E7D4, alpha, 1, 0.02f);
        if (highlight) {
            game.canvas.fillRect(cellX + cellW / 2f - 8 * s, y + 22 * s, 16 * s, Math.max(1f, 1.5f * s), 0xF2C060, 0.80f * alpha);
        }
    }

    /** Compact score: large values are abbreviated ({@code 38731} -> {@code 38.7k}). */
    static String formatScore(float v) {
        // From 100 000 the value is rounded to whole thousands (250 400 -> "250k"); from 10 000 it
        // keeps one decimal. Below that it is a rounded integer, so 9 999.6 prints as "10000".
        if (v >= 100_000) return Math.round(v / 1000f) + "k";
        if (v >= 10_000) return String.format(Locale.ROOT, "%.1fk", v / 1000f);
        return String.valueOf(Math.round(v));
    }
}
