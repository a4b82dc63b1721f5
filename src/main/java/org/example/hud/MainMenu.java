/*
 * Draws the main menu's crash-report screen, FPS-cap row, quick-play buttons, the social panel
 * with room-code entry and recent servers, and the room-code label above the session banner. The
 * crash screen keeps its own state: the report path is looked up once, and an error text replaces
 * the version line when opening the folder fails. typeCode builds roomCode from key input, and
 * drawSocialPanel shows and joins it; the code box counts as focused while game.menu.selectedField
 * equals CODE_LENGTH. Joins and other actions go through game.runLater instead of running during
 * the draw, and setting changes are saved as soon as they differ.
 */
package org.example.hud;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.example.Localization;
import org.example.VersionInfo;
import org.example.render.Canvas;

/**
 * Main-menu pieces: the quick play / social panel with room-code entry, the FPS-cap row,
 * the room-code label and the crash report screen shown after a previous session crashed.
 */
final class MainMenu {

    /**
     * Shared game state; every draw and action here reads or mutates it.
     */
    private final Game game;

    MainMenu(Game game) {
        this.game = game;
    }

    /** Pending crash report, looked up once on the first draw. */
    private Path crashFile;
    /**
     * Guards the one-time lookup, so a cleared report is not searched for again on later frames.
     */
    private boolean crashChecked;
    /**
     * Empty means no error; otherwise shown in place of the version line.
     */
    private String openError = "";

    /** Full-window "the last session crashed" screen. Returns false when there is nothing to show. */
    boolean drawCrashScreen(WidgetRenderer ui, float u) {
        // The report path is looked up only on the first call; later frames reuse crashFile.
        if (!crashChecked) {
            crashChecked = true;
            crashFile = CrashReporter.pendingCrashPath();
        }
        if (crashFile == null) return false;
        Canvas g = game.canvas;

        // Panel is 820u wide but keeps a 20u margin each side on narrow windows, e.g. u=1 and
        // width 800 gives min(820, 760) = 760.
        float w = Math.min(820f * u, game.width - 40f * u);
        float h = 330f * u;
        float x = (game.width - w) / 2f;
        float y = (game.height - h) / 2f;
        // Dims the whole window behind the panel.
        g.fillRect(0, 0, game.width, game.height, 0x0D0A07, 0.55f);
        ui.drawPanel(x, y, w, h, text("crash.title"));

        float pad = 30f * u;
        float tx = x + pad;
        float tw = w - pad * 2f;
        float ty = y + 78f * u;
        String body = text("crash.body");
        g.drawText(body, tx, ty, g.fitTextSize(body, 18f * u, tw, 1, 0.02f),
                0xF0E7D4, 1f, 1, 0.02f);
        ty += 34f * u;
        String send = text("crash.send");
        g.drawText(send, tx, ty, g.fitTextSize(send, 16f * u, tw, 1, 0.02f),
                0xA39886, 1f, 1, 0.02f);
        ty += 42f * u;

        String path = displayPath(crashFile.toString());
        g.drawFrame(tx, ty, tw, 46f * u, 1f);
        g.drawText(path, tx + 14f * u, ty + 13f * u,
                g.fitTextSize(path, 17f * u, tw - 28f * u, 1, 0.02f),
                0xE3AE55, 1f, 1, 0.02f);
        ty += 56f * u;

        // After a failed folder open the error message takes the slot where the version line is
        // drawn.
        if (!openError.isEmpty()) {
            g.drawText(openError, tx, ty, 14f * u, 0xF0B04A, 1f, 1, 0.05f);
        } else {
            g.drawText("Cragnarok " + VersionInfo.VERSION_STRING, tx, ty, 13f * u,
                    0xA39886, 1f, 1, 0.2f);
        }

        // Buttons sit 80u above the panel bottom; each gets half the inner width minus a 20u gap
        // between them.
        float by = y + h - 80f * u;
        float bw = (tw - 20f * u) / 2f;
        if (ui.drawTab("crashopen", tx, by, bw, 52f * u,
                text("crash.open"), 0xA8A49A, false)) {
            try {
                // Opens the folder holding the report, not the report file itself.
                java.awt.Desktop.getDesktop().open(crashFile.getParent().toFile());
            } catch (Exception | Error e) {
                // No AWT (headless) or no file manager: show a message instead of crashing.
                openError = text("crash.no_folder");
            }
        }
        if (ui.drawTab("crashok", tx + bw + 20f * u, by, bw, 52f * u,
                text("pa.ok"), 0xE3AE55, true)) {
            // Clearing the pending report and nulling crashFile makes the next call return false;
            // crashChecked stays true, so no new lookup happens.
            CrashReporter.clearPending();
            crashFile = null;
        }
        return true;
    }

    /** Shows paths under %APPDATA% with the variable instead of the resolved prefix. */
    static String displayPath(String path) {
        // Null when the variable is unset, and then the path is returned unchanged.
        String appdata = System.getenv("APPDATA");
        // Plain case-sensitive prefix test; only the leading APPDATA part is replaced and the rest
        // of the path is kept as is.
        if (appdata != null && path.startsWith(appdata)) {
            return "%APPDATA%" + path.substring(appdata.length());
        }
        return path;
    }

    /** Localized lookup that keeps every label call site short. */
    private static String text(String key, Object... args) {
        return Localization.translate(key, args);
    }

    /**
     * FPS-cap row: offers every entry of {@link PolishSettings#FPS_LIMITS} and saves the
     * settings on change.
     */
    float drawFpsSetting(WidgetRenderer ui, float row, float y, float pw, float u) {
        int[] options = PolishSettings.FPS_LIMITS;
        String[] labels = new String[options.length];
        for (int i = 0; i < options.length; i++) {
            // A limit of 0 is shown as "off"; other entries get a formatted cap label.
            labels[i] = options[i] == 0
                    ? text("settings.off")
                    : text("settings.fps_cap", options[i]);
        }
        // Stays 0 when the current limit matches no option; if several match, the last one wins.
        int choice = 0;
        for (int i = 0; i < options.length; i++) if (options[i] == game.frameConfig.fpsLimit) choice = i;
        int picked = ui.drawOptionPicker("fpslimit", row, y, pw, u, text("settings.fps_limit"), labels, choice, true);
        // Settings are written only when the picker returns a different index.
        if (picked != choice) {
            game.frameConfig.fpsLimit = options[picked];
            game.frameConfig.save();
        }
        return u;
    }
    // ---- Quick join + server browser

    /** Length of a room code. */
    static final int CODE_LENGTH = 6;

    private String roomCode = "";

    /** Typing and backspace edits for the code box. Filters to the room-code alphabet. */
    void typeCode(String chars, boolean backspace, boolean enter) {
        // Upper-casing with Locale.ROOT keeps letters independent of the user's locale; characters
        // outside the alphabet (which leaves out I, O, 0 and 1) are dropped, as is anything past
        // CODE_LENGTH.
        for (char c : chars.toUpperCase(java.util.Locale.ROOT).toCharArray()) {
            if ("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".indexOf(c) >= 0
                    && roomCode.length() < CODE_LENGTH) {
                roomCode = roomCode + c;
            }
        }
        // Backspace is applied after any typed characters in the same call.
        if (backspace && !roomCode.isEmpty()) {
            roomCode = roomCode.substring(0, roomCode.length() - 1);
        }
        // Enter joins only with a full six-character code.
        if (enter && roomCode.length() == CODE_LENGTH) joinByCode();
    }

    private void joinByCode() {
        // Copied into a final local so the deferred lambda captures the code as it was at this
        // moment.
        final String code = roomCode;
        // -1 takes focus away from the code box.
        game.menu.selectedField = -1;
        game.runLater(() -> game.online.join(code, ""));
    }

    /** Quick play button, a PvP / co-op toggle and the online button. */
    float drawQuickButtons(WidgetRenderer ui, float px, float y, float pw, float row,
                                   float gap, float u) {
        // Read once for the labels and picker; the quick-play lambda reads the setting again when
        // it runs.
        boolean pvp = game.settings.pvp;
        if (ui.drawTab("quick", px, y, pw, row,
                text("social.quick_play",
                        pvp ? text("common.pvp") : text("common.coop")),
                0x93CF5C, true)) {
            game.runLater(() -> game.actions.quickPlay(game.settings.pvp));
        }
        y += row + gap * 0.6f;
        float half = (pw - gap) / 2f;
        float small = 44f * u;
        // Index 0 is PvP and 1 is co-op.
        int sel = ui.drawOptionPicker("quickmode", px, y, half, small, "",
                new String[]{text("common.pvp"), text("common.coop")},
                pvp ? 0 : 1, true);
        // Saves only when the picked mode differs from the stored one.
        if ((sel == 0) != pvp) {
            game.settings.pvp = (sel == 0);
            game.settings.save();
        }
        if (ui.drawTab("online", px + half + gap, y, half, small,
                text("menu.online"), 0xA8A49A, false)) {
            game.runLater(game.actions::openBrowser);
        }
        // Returns the y just below the second row, for the caller's next widget.
        return y + small + gap;
    }

    /**
     * The "get into a match" panel: quick play, quick-join by code, and the
     * recently played servers. Not drawn when there isn't room for it.
     */
    void drawSocialPanel(WidgetRenderer ui, float px, float py, float ph, float u, MatchState bp) {
        // Panel is 330u wide, shrunk to keep 30u from the right window edge.
        float w = Math.min(330f * u, game.width - px - 30f * u);
        // Skipped entirely when less than 230u would remain.
        if (w < 230f * u) return;
        Canvas g = game.canvas;
        ui.drawPanel(px, py, w, ph, text("social.title"));

        float pad = 20f * u;
        float x = px + pad;
        float iw = w - pad * 2f;
        float y = py + 76f * u;
        boolean pvp = game.settings.pvp;
        // Joining is offered only while online and not busy.
        boolean idle = bp.isOnline() && !bp.isBusy();

        if (ui.drawTab("bquick", x, y, iw, 52f * u,
                text("social.quick_play",
                        pvp ? text("common.pvp") : text("common.coop")),
                0x93CF5C, idle) && idle) {
            game.runLater(() -> game.lobby.quickPlay(game.settings.pvp));
        }
        y += 58f * u;
        int sel = ui.drawOptionPicker("bquickmode", x, y, iw, 38f * u, "",
                new String[]{text("common.pvp"), text("common.coop")},
                pvp ? 0 : 1, true);
        if ((sel == 0) != pvp) {
            game.settings.pvp = (sel == 0);
            game.settings.save();
        }
        y += 78f * u;

        // Room code: a box you type the code into; Enter or the join button joins.
        boolean typing = game.menu.selectedField == CODE_LENGTH;
        // Unfocused and empty shows nothing; focused pads with underscores to six, e.g. "AB"
        // becomes "AB____".
        String shown = roomCode.isEmpty() && !typing ? ""
                : roomCode + (typing && roomCode.length() < CODE_LENGTH
                        ? "_".repeat(CODE_LENGTH - roomCode.length()) : "");
        if (ui.drawTextField("bcode", x, y, iw * 0.5f, 44f * u, text("social.code_title"), shown, typing)) {
            // Clicking the box gives it focus, which routes typing to typeCode.
            game.menu.selectedField = CODE_LENGTH;
        }
        boolean full = roomCode.length() == CODE_LENGTH;
        // The join button is highlighted and works only with a full code while idle.
        if (ui.drawSelectable("bcodejoin", x + iw * 0.54f, y + 6f * u, iw * 0.46f, 32f * u,
                text("common.join"), full && idle ? 0xF0B04A : 0xA8A49A) && full && idle) {
            joinByCode();
        }
        y += 64f * u;

        // ---- Recent servers
        ui.drawLabelRow(text("social.recent"), x, y, iw);
        y += 30f * u;
        List<Map.Entry<String, Long>> recent = game.lobby.recentServers();
        if (recent.isEmpty()) {
            String none = text("social.recent_none");
            g.drawText(none, x, y, g.fitTextSize(none, 13f * u, iw, 1, 0.05f),
                    0xA39886, 1f, 1, 0.05f);
        }
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Long> e : recent) {
            // Stops listing once a row would run into the bottom 40u of the panel.
            if (y > py + ph - 40f * u) break;
            // Offer a join button when an open, unstarted room of this version has the same name.
            String serverName = e.getKey();
            MatchState.RoomEntry live = null;
            // Scans every listed room; if several match, the last one is used.
            for (MatchState.RoomEntry r : bp.rooms) {
                if (r.name().equals(serverName)
                        && r.players() < r.maxPlayers() && !r.isLocked() && !r.isStarted()
                        && r.version().equals(VersionInfo.VERSION_STRING)) {
                    live = r;
                }
            }
            g.drawText(serverName, x, y, 16f * u, 0xF0E7D4, 1f, 1, 0.02f);
            g.drawText(formatAge(now - e.getValue()), x, y + 19f * u, 11f * u, 0xA39886, 1f, 1, 0.1f);
            if (live != null && idle) {
                final int roomId = live.id();
                // Widget id includes room id and name so each row's button is distinct.
                if (ui.drawSelectable("rjoin" + roomId + serverName, x + iw - 96f * u, y + 2f * u,
                        96f * u, 28f * u, text("common.join"), 0x93CF5C)) {
                    // Joins through the match state by room id, not by room code.
                    game.runLater(() -> bp.joinRoom(roomId, ""));
                }
            }
            y += 40f * u;
        }
    }

    /** Short relative age ("3 h ago") for the recent-servers list. */
    private static String formatAge(long ms) {
        // Negative ages clamp to 0 minutes.
        long min = Math.max(0, ms / 60_000L);
        // Under an hour shows at least "1 min"; under 48 hours shows whole hours (150 min gives
        // 2); beyond that whole days (3000 min gives 2).
        if (min < 60) return text("social.ago_min", Math.max(1, min));
        if (min < 48 * 60) return text("social.ago_h", min / 60);
        return text("social.ago_days", min / (24 * 60));
    }

    /** Height taken by the session banner and the room-code label. */
    float codeOffset(float u, boolean inSession) {
        // Adds the banner height when one is visible, plus 34u whenever a room code is set; e.g. a
        // code with no banner gives 34u.
        MultiplayerSession s = game.session;
        float bs = s != null && s.bannerVisible ? game.sessionBanner.height(u) : 0;
        if (!game.online.roomCode.isEmpty()) bs += 34f * u;
        return bs;
    }

    void drawCodeLabel(WidgetRenderer ui, float px, float y, float pw, float row, float u, boolean inSession) {
        MultiplayerSession s = game.session;
        float bx = px + 26f * u;
        float bw = pw - 52f * u;
        float by = y + row - 58f * u;
        float bh = 44f * u;
        if (!game.online.roomCode.isEmpty()) {
            float bs = s != null && s.bannerVisible ? game.sessionBanner.height(u) : 0;
            // With a visible banner the label is lifted by the banner height; otherwise it sits 8u
            // below the button row.
            float lastY = s != null && s.bannerVisible ? by + 18f * u - bs : by + 8f * u;
            game.canvas.drawText(text("social.code_label"), bx, lastY + 6f * u, 13f * u, 0xA39886, 1f, 1,
                    0.25f);
            // Label width positions the code heading 14u after the label.
            float lw = game.canvas.textWidth(text("social.code_label"), 13f * u, 1, 0.25f);
            game.canvas.drawHeading(game.online.roomCode, bx + lw + 14f * u, lastY,
                    24f * u, 0xE3AE55, 1f, 0.3f);
        }
        // The banner is drawn whether or not a room code is set.
        game.sessionBanner.draw(bx, y + row - 6f * u, bw, u);

    }

}
