/*
 * Draws the victory overlay every frame through render, which lays out rows from top to bottom.
 * The rows are a gradient, a title card, an optional ranked panel, the match label and the XP bar,
 * then two columns with the ranking on the left and either the bonus bar or the awards and rank
 * panel on the right, and the buttons below the taller column. The layout values are multiplied by
 * scale. renderButtons stores the button extent in fields each time it runs. The static awardName
 * and showOutcome helpers work without an instance.
 */
package org.example.hud;

import java.util.Locale;

import org.example.Localization;
import org.example.audio.Effects;
import org.example.game.Profile;
import org.example.game.Progression;
import org.example.render.Canvas;

/**
 * The match-end victory overlay: headline and subtitle, the XP bar, the ranking on the left, the
 * awards and rank panel on the right, and the post-match buttons at the bottom. The vertical extent
 * of the buttons is kept in {@link #buttonY} and {@link #buttonBottom}.
 */
final class VictoryScreen {

    /**
     * An award kind indexes this array and awardColors. Each key builds the localization keys
     * "award.<key>.name" and "award.<key>.desc". There are twenty entries, the same count as
     * awardColors.
     */
    private static final String[] awardKeys = {
        "carnage", "berserker", "lokisHelper", "eagleEye", "skyRider",
        "valhalla", "thorsHammer", "bannerThief", "bannerGuard", "lastHuman",
        "plagueBringer", "hammerKeeper", "bearerSlayer", "bridgeBreaker", "skyDancer",
        "thorsChosen", "humiliator", "soulReaper", "soulKeeper", "thingHolder"
    };

    /**
     * The colour of the inner icon disc for each award kind, in the same order as awardKeys.
     * renderAwards only bounds-checks against awardKeys, so both arrays must stay the same length.
     */
    private static final int[] awardColors = {
        0xE8744A, 0xF0A040, 0x7CCF6A, 0xE070D8, 0x8DD860,
        0x9AB8E0, 0xF2C860, 0x4AA8FF, 0xFFD060, 0xFFCF5A,
        0x7DFF9A, 0x7AD8FF, 0xFF6A3A, 0x9FE6FF, 0xFFE08A,
        0xFFB43A, 0xC47AFF, 0xB8F0FF, 0x9FE6C8, 0xFFE08A
    };

    private final Game game;
    private final WidgetRenderer ui;
    private final RankedPanel banner;

    /** The vertical extent of the post-match buttons, updated whenever {@link #render} draws them. */
    float buttonY;
    /**
     * When the ranks button is drawn, this covers it as well as the main row.
     */
    float buttonBottom;
    /**
     * Becomes true the first time renderButtons runs.
     */
    boolean buttonsShown;

    VictoryScreen(Game game, WidgetRenderer ui) {
        this.game = game;
        this.ui = ui;
        this.banner = new RankedPanel(game);
    }

    /** The English name of one award, or its key when the bundle has no name for it. */
    static String awardName(int kind) {
        // An out-of-range kind yields "?" instead of throwing.
        if (kind < 0 || kind >= awardKeys.length) {
            return "?";
        }
        // Always reads the English bundle, whatever the current language is, and falls back to the
        // bare award key.
        String name = (String) Localization.loadBundle("en").get("award." + awardKeys[kind] + ".name");
        return name != null ? name : awardKeys[kind];
    }

    /** Plays the victory or defeat sound for the local player. */
    static void showOutcome(Game game) {
        // A flag from the game session for the current mode takes precedence over the winner id.
        // With no session both are skipped, won is false, and the defeat sound plays.
        Boolean outcome = game.session != null ? game.gameSession.getLabelFlag(game.session.worldState.mode) : null;
        boolean won = outcome != null ? outcome : game.session != null && game.session.worldState.winnerId() == game.session.localId;
        game.audio.play(won ? Effects.SoundEvent.VICTORY : Effects.SoundEvent.DEFEAT, 0.9f);
    }

    void render(float scale) {
        Canvas canvas = game.canvas;
        MultiplayerSession session = game.session;
        Scoreboard worldState = session.worldState;
        float centerX = game.width / 2f;

        canvas.fillGradient(0f, 0f, game.width, 240f * scale + banner.panelHeight(scale),
            0x14233A, 0.35f, 0x14233A, 0f);

        int winner = worldState.winnerId();
        // A negative winner id means a draw. Otherwise the headline depends on whether the local
        // player won.
        String headline = winner < 0 ? Localization.translate("victory.draw")
            : winner == session.localId ? Localization.translate("victory.win")
            : Localization.translate("victory.wins", worldState.nameOf(winner));
        String subline = Localization.translate(worldState.mode == 1 ? "victory.fragLimit" : "victory.timeUp")
            + "   –   " + worldState.clockText();
        // Mode-specific labels replace both lines. Index 0 is the headline and index 1 is the
        // subline, and the clock text is still appended.
        String[] modeText = game.gameSession.getLabels(worldState.mode);
        if (modeText != null) {
            headline = modeText[0];
            subline = modeText[1] + "   –   " + worldState.clockText();
        }
        KillFeed killFeed = game.hud.killFeed;
        killFeed.setCanvas(canvas, scale);
        // setCanvas must come first so the kill feed draws onto this canvas at this scale.
        killFeed.drawTitleCard(headline, subline, centerX, 40f * scale, 78f * scale, killFeed.elapsedSinceFrame(1), 0f, 0xF2C060, 1f);

        // Starts just under the title card: at scale 1 that is 46 + 78 × 1.1 = 131.8.
        float y = 46f * scale + 78f * scale * 1.1f;
        float panelHeight = banner.panelHeight(scale);
        if (panelHeight > 0f) {
            banner.drawPanel(canvas, centerX, y + 22f * scale, scale);
        }
        // Advances by the panel height even when nothing was drawn, in which case the height is
        // zero.
        y += panelHeight;

        String matchLabel = game.online != null ? game.online.label() : null;
        if (matchLabel != null) {
            float size = 17f * scale;
            float boxWidth = canvas.measureText(matchLabel, size, 1, 0.15f) + 44f * scale;
            float boxY = y + 38f * scale;
            canvas.fillRoundRect(centerX - boxWidth / 2f, boxY, boxWidth, 30f * scale, 0xE8CD8A, 1f, 4, 2f * scale);
            canvas.drawTextCentered(matchLabel, centerX, WidgetRenderer.centerTextY(boxY, 30f * scale, size), size, 0x24180B, 1f, 1, 0.15f);
        }
        // The profile is read only once the lobby client has one.
        boolean hasXp = matchLabel != null && game.online.profile != null && game.online.profile.lastGained > 0;
        if (hasXp) {
            renderXpBar(centerX, y + 76f * scale, scale);
        }

        float leftWidth = 620f * scale;
        float rightWidth = 380f * scale;
        float gap = 24f * scale;
        // The two columns and the gap are centred as one block: at scale 1 it is 620 + 24 + 380 =
        // 1024 wide, so leftX = centerX − 512.
        float leftX = centerX - (leftWidth + gap + rightWidth) / 2f;
        // Pushes the columns down for each optional row above them. At scale 1 with no panel, a
        // label and an XP bar, this gives 196 + 30 + 34 = 260.
        float topY = 196f * scale + panelHeight + (matchLabel != null ? 30f * scale : 0f) + (hasXp ? 34f * scale : 0f);
        // The bonus bar spans both columns. When it draws, it replaces both the awards and the
        // ranking table.
        boolean hasBonus = game.menus.bonusBar.drawBar(ui, leftX, topY, leftWidth + gap + rightWidth, scale);
        float rankY = hasBonus ? game.menus.bonusBar.barHeight
            : renderAwards(leftX + leftWidth + gap, topY, rightWidth, scale);
        float rank = banner.renderPanel(ui, leftX + leftWidth + gap,
            rankY + (worldState.awards.isEmpty() ? 0f : 22f * scale), rightWidth, scale);
        // The buttons go below whichever column ends lower. With the bonus bar, only the rank
        // panel counts.
        float nextY = hasBonus ? rank : Math.max(renderRanking(leftX, topY, leftWidth, scale), rank);
        renderButtons(centerX, nextY + 26f * scale, scale);
    }

    /**
     * The match-end XP bar, animated from the profile's progress before the match. A level-up plays
     * in two acts: the bar fills to the top of the starting level, then clears and climbs to the
     * progress within the new level while the level-up text is shown.
     */
    private void renderXpBar(float centerX, float y, float scale) {
        Canvas canvas = game.canvas;
        Profile profile = game.online.profile;
        // Animation time counts from game.online.startedAt.
        float t = game.time - game.online.startedAt;
        int level = profile.level;
        int levelUps = Math.max(0, profile.lastLevelUps);
        int startLevel = Math.max(1, level - levelUps);
        // Rebuilds the pre-match progress within the starting level. Take current xp 30, a gain of
        // 100, one level-up into level 5, and suppose xpForLevel(4) were 200. Then startXp = 30 −
        // 100 + 200 = 130.
        long startXp = (long) profile.xp - profile.lastGained;
        for (int lvl = startLevel; lvl < level; lvl++) {
            startXp += Progression.xpForLevel(lvl);
        }
        // The Math.max guard avoids dividing by zero, and the clamp keeps the fill in [0, 1].
        float oldFill = Math.clamp(startXp / (float) Math.max(1, Progression.xpForLevel(startLevel)), 0f, 1f);
        float endFill = Math.clamp(profile.xp / (float) Math.max(1, profile.getLevelUnlockMask()), 0f, 1f);

        float fill;
        int shownLevel;
        boolean flash = false;
        // With no level-up, the bar eases from the old fill to the new one over 1.6 s.
        if (levelUps == 0) {
            fill = oldFill + (endFill - oldFill) * easeOut(t / 1.6f);
            shownLevel = level;
        } else if (t < 1.1f) {
            // Act 1: fill up to the first level's top, then flash.
            fill = oldFill + (1f - oldFill) * easeOut(t / 1.1f);
            shownLevel = startLevel;
        } else {
            // The second act starts at 1.4 s. Between 1.1 and 1.4 s the eased input clamps to 0,
            // so the bar sits empty. It then climbs to endFill, which it reaches at 2.6 s.
            float u = easeOut((t - 1.4f) / 1.2f);
            fill = endFill * u;
            shownLevel = level;
            flash = true;
        }

        float width = 520f * scale;
        float height = 12f * scale;
        float x = centerX - width / 2f;
        // The frame is 6 units taller than the fill, and the fills are offset by 3, leaving a
        // 3-unit border all round.
        canvas.fillRect(x, y, width, height + 6f * scale, 0.9f);
        float fillW = (width - 6f * scale) * fill;
        canvas.fillRectColor(x + 3f * scale, y + 3f * scale, fillW, height, 0xE3AE55, 1f);
        // A translucent strip over the top 35% of the fill acts as a highlight.
        canvas.fillRectColor(x + 3f * scale, y + 3f * scale, fillW, height * 0.35f, 0xFFE7B8, 0.5f);

        canvas.drawText(Localization.translate("online.xp_level", shownLevel).toUpperCase(Locale.ROOT),
            x - 150f * scale, y + 1f * scale, 15f * scale, 0xF0E7D4, 1f, 1, 0.15f);

        if (flash && t < 5f) {
            // The text fades in over 0.25 s from 1.1 s and fades out over the last 0.8 s. At t =
            // 4.6 the fade is 0.5.
            float appear = Math.min(1f, (t - 1.1f) / 0.25f);
            float fade = t > 4.2f ? (5f - t) / 0.8f : 1f;
            float alpha = appear * fade;
            // The size pulses by up to 12%, and the pulse decays to nothing 1.5 s after the flash
            // begins.
            float pulse = 1f + 0.12f * (float) Math.abs(Math.sin((t - 1.1f) * 6f)) * Math.max(0f, 1f - (t - 1.1f) / 1.5f);
            String text = Localization.translate("victory.level_up", level);
            // Name each role unlocked by the levels gained.
            for (int i = 0; i < Progression.characterNames.length; i++) {
                int threshold = Progression.unlockWaveThresholds[i];
                // Counts thresholds in (startLevel, level]. Going from level 3 to level 5 includes
                // a threshold of 5 but not one of 3, which was already reached.
                if (threshold > startLevel && threshold <= level) {
                    text += "   " + Localization.translate("victory.unlocked",
                        Hero.fromIndex(i).getName());
                }
            }
            canvas.drawText(text, x + width + 16f * scale, y - 2f * scale,
                18f * scale * pulse, 0xFFE08A, alpha, 1, 0.15f);
        }
    }

    /** Cubic ease-out, with the input clamped to [0, 1]. */
    private static float easeOut(float t) {
        float c = Math.clamp(t, 0f, 1f);
        return 1f - (1f - c) * (1f - c) * (1f - c);
    }

    private float renderRanking(float x, float y, float width, float scale) {
        // A NaN result means the banner drew nothing, so the built-in table is drawn instead.
        float strip = banner.tryRenderRanking(ui, x, y, width, scale);
        if (!Float.isNaN(strip)) {
            return strip;
        }
        Canvas canvas = game.canvas;
        Scoreboard worldState = game.session.worldState;
        // Shows at most ten rows.
        int rowCount = Math.min(worldState.rows.size(), 10);
        float rowHeight = 44f * scale;
        // The table has 112 units of title and header plus one row height per row: at scale 1,
        // four rows give 112 + 176 = 288.
        float panelHeight = 112f * scale + rowCount * rowHeight;
        ui.drawPanel(x, y, width, panelHeight, Localization.translate("victory.ranking"));

        float fragColumn = x + width - 150f * scale;
        float deathColumn = x + width - 34f * scale;
        float headerY = y + 70f * scale;
        canvas.drawText(Localization.translate("victory.pilot"), x + 90f * scale, headerY, 13f * scale, 0xA39886, 1f, 1, 0.25f);
        canvas.drawTextRight(Localization.translate("victory.frags"), fragColumn, headerY, 13f * scale, 0xA39886, 1f, 1, 0.25f);
        canvas.drawTextRight(Localization.translate("victory.deaths"), deathColumn, headerY, 13f * scale, 0xA39886, 1f, 1, 0.25f);

        float rowY = headerY + 26f * scale;
        int place = 0;
        int winner = worldState.winnerId();
        for (int i = 0; i < rowCount; i++) {
            Scoreboard.ScoreRow row = worldState.rows.get(i);
            Scoreboard.ScoreRow above = i > 0 ? worldState.rows.get(i - 1) : null;
            // A row with the same kills and deaths as the row above keeps the earlier place. Rows
            // at 5/1, 5/1 and 3/2 show places 1, 1 and 3.
            if (above == null || above.kills() != row.kills() || above.deaths() != row.deaths()) {
                place = i;
            }
            boolean isWinner = row.playerId() == winner;
            boolean isLocal = row.playerId() == game.session.localId;
            float textY = WidgetRenderer.centerTextY(rowY, rowHeight - 6f * scale, 20f * scale);
            if (isWinner) {
                canvas.fillRoundRect(x + 20f * scale, rowY, width - 40f * scale, rowHeight - 6f * scale, 0xE8CD8A, 1f, 8, 2f * scale);
            } else {
                canvas.fillRect(x + 20f * scale, rowY, width - 40f * scale, rowHeight - 6f * scale, isLocal ? 0.9f : 0.55f);
            }
            int nameColor = isWinner ? 0x24180B : isLocal ? 0xE3AE55 : 0xF0E7D4;
            // The first three places each have their own key. Later places share "victory.placeN",
            // which takes the number.
            canvas.drawText(Localization.translate(place < 3 ? "victory.place" + (place + 1) : "victory.placeN", place + 1),
                x + 34f * scale, textY, 20f * scale, isWinner ? 0x24180B : 0xA39886, 1f, 1, 0.04f);
            float nameX = x + 90f * scale;
            // The tier badge is shown only while online and either connected or logged in, and it
            // shifts the name 38 units right.
            if (game.online != null && (game.session.isConnected() || game.online.isLoggedIn())) {
                BadgeRenderer.drawBadge(canvas, nameX + 16f * scale, rowY + (rowHeight - 6f * scale) / 2f, 12f * scale,
                    game.online.tierOf(row.name()), 1f);
                nameX += 38f * scale;
            }
            canvas.drawText(row.name(), nameX, textY, 20f * scale, nameColor, 1f, 1, 0.02f);
            if (worldState.readyIds.contains(row.playerId())) {
                // The ready tag is placed 14 units after the measured end of the name.
                float badgeX = nameX + canvas.measureText(row.name(), 20f * scale, 1, 0.02f) + 14f * scale;
                canvas.drawText(Localization.translate("victory.ready"), badgeX,
                    WidgetRenderer.centerTextY(rowY, rowHeight - 6f * scale, 13f * scale), 13f * scale,
                    isWinner ? 0x24180B : 0x93CF5C, 1f, 1, 0.2f);
            }
            canvas.drawTextRight(String.valueOf(row.kills()), fragColumn, textY, 20f * scale, nameColor, 1f, 1, 0.02f);
            canvas.drawTextRight(String.valueOf(row.deaths()), deathColumn, textY, 20f * scale, isWinner ? 0x24180B : 0xA39886, 1f, 1, 0.02f);
            rowY += rowHeight;
        }
        return y + panelHeight;
    }

    private float renderAwards(float x, float y, float width, float scale) {
        Canvas canvas = game.canvas;
        Scoreboard worldState = game.session.worldState;
        float rowHeight = 104f * scale;
        float gap = 14f * scale;
        for (Scoreboard.Award award : worldState.awards) {
            if (award.kind() < 0 || award.kind() >= awardKeys.length) {
                continue;
            }
            canvas.fillPanel(x, y, width, rowHeight, 1f);
            float iconX = x + 52f * scale;
            float iconY = y + rowHeight / 2f;
            canvas.drawCircle(iconX + 1f * scale, iconY + 3f * scale, 27f * scale, 0x1A2233, 0.22f);
            canvas.drawCircle(iconX, iconY, 26f * scale, 0x8A6120, 1f);
            canvas.drawCircle(iconX, iconY, 20f * scale, 0xE8C07A, 1f);
            canvas.drawCircle(iconX, iconY, 14f * scale, awardColors[award.kind()], 1f);
            canvas.drawCircle(iconX - 4f * scale, iconY - 4f * scale, 4f * scale, 0xFFFFFF, 0.5f);

            float textX = x + 96f * scale;
            float textWidth = x + width - 24f * scale - textX;
            String title = Localization.translate("award." + awardKeys[award.kind()] + ".name");
            // Measuring at size 1 gives the width per unit of size, so dividing the available
            // width by it gives the largest size that fits, capped at 22. Math.max avoids division
            // by zero.
            float titleScale = Math.min(22f * scale, textWidth / Math.max(0.001f, canvas.measureText(title, 1f, 1, 0.05f)));
            // Centres a shrunken title vertically within the 22-unit slot.
            canvas.drawLabel(title, textX, y + 16f * scale + (22f * scale - titleScale) * 0.5f, titleScale, 0xE6C68A, 1f, 0.05f);
            boolean isLocal = award.playerId() == game.session.localId;
            canvas.drawText(worldState.nameOf(award.playerId()), textX, y + 46f * scale, 18f * scale,
                isLocal ? 0xE3AE55 : 0xF0E7D4, 1f, 1, 0.02f);
            String description = Localization.translate("award." + awardKeys[award.kind()] + ".desc", award.value());
            canvas.drawText(description, textX, y + 72f * scale,
                canvas.measureText(description, 13f * scale, textWidth, 1, 0.15f), 0xA39886, 1f, 1, 0.15f);
            y += rowHeight + gap;
        }
        // Removes the gap added after the last card, so the result is that card's bottom edge.
        return y - gap;
    }

    private void renderButtons(float centerX, float y, float scale) {
        MultiplayerSession session = game.session;
        float buttonHeight = 56f * scale;
        // The stored extent is refreshed on every draw to match what is on screen.
        buttonY = y;
        buttonBottom = y + buttonHeight;
        buttonsShown = true;
        if (game.online != null && game.online.rankEnabled) {
            // Ranked matches get an extra button below the row that opens the ranks.
            buttonBottom = y + buttonHeight + 46f * scale;
            if (ui.drawSelectable("vranks", centerX - 120f * scale, y + buttonHeight + 14f * scale, 240f * scale, 32f * scale,
                    Localization.translate("ranks.button"), 0xF5C542)) {
                game.menu.openRanks();
            }
        }
        // A local host gets rematch, lobby and end buttons. A remote client gets ready and leave
        // buttons.
        if (!session.remote) {
            int humans = session.players.size();
            // While there are players, the label shows the ready count against the player count.
            String rematchLabel = humans > 0
                ? Localization.translate("victory.rematchCount", session.worldState.readyIds.size(), humans)
                : Localization.translate("victory.rematch");
            float width = (humans > 0 ? 380f : 300f) * scale;
            float leaveWidth = 300f * scale;
            float endWidth = 230f * scale;
            float gap = 14f * scale;
            // Centres the three buttons and two gaps: at scale 1 with players, 380 + 300 + 230 +
            // 28 = 938 wide.
            float buttonX = centerX - (width + leaveWidth + endWidth + gap * 2f) / 2f;
            if (ui.drawTab("rematch", buttonX, y, width, buttonHeight, rematchLabel, 0x93CF5C, true)) {
                // Actions go through game.runLater instead of being called inside the draw pass.
                game.runLater(game.actions::syncNetworkSession);
            }
            if (ui.drawTab("vlobby", buttonX + width + gap, y, leaveWidth, buttonHeight, Localization.translate("victory.lobby"), 0xF0B04A, false)) {
                game.runLater(game.actions::stopHosting);
            }
            if (ui.drawTab("vend", buttonX + width + leaveWidth + gap * 2f, y, endWidth, buttonHeight, Localization.translate("victory.end"), 0xD9573B, false)) {
                game.runLater(game.actions::leaveGame);
            }
        } else {
            // Once the local id is in readyIds, the rematch button reads as waiting.
            boolean ready = session.worldState.readyIds.contains(session.localId);
            float width = 360f * scale;
            float leaveWidth = 220f * scale;
            float gap = 14f * scale;
            float buttonX = centerX - (width + leaveWidth + gap) / 2f;
            if (ui.drawTab("rematch", buttonX, y, width, buttonHeight,
                    Localization.translate(ready ? "victory.waiting" : "victory.readyRematch"), 0x93CF5C, !ready)) {
                game.runLater(game.actions::syncNetworkSession);
            }
            if (ui.drawTab("vleave", buttonX + width + gap, y, leaveWidth, buttonHeight, Localization.translate("victory.leave"), 0xD9573B, false)) {
                game.runLater(game.actions::leaveGame);
            }
        }
    }
}
