/*
 * Draws and drives the lobby's mode-picker overlay. The host uses it to choose a game mode, and
 * clients can only browse. Each call to render rebuilds the id list, handles keyboard, mouse and
 * confirm input, and draws a three-column card grid next to a preview card; picking a mode goes
 * through applyMode into the session and the controller. The lobby's mode buttons use a second
 * path: drawModeButton records the hovered mode with setHoverTarget, and a later drawHoverPreview
 * in the same frame reads and clears it. System-property hooks can auto-open the picker, draw a
 * contact sheet, force a hover preview or toggle mode flags once.
 */
package org.example.hud;

import org.example.Localization;
import org.example.audio.Effects;
import org.example.render.Canvas;

final class ModeSelectScreen {
    private final ModeController controller;
    private final Game game;

    /**
     * Set by open and cleared when a pick is applied, on back or close, on leaving the lobby, on
     * the idle timeout in render, and by consumeOpen.
     */
    boolean           visible;
    /**
     * An index into the array from buildModeIds, not a mode id; render clamps it because the array
     * length depends on whether ranked entries are present.
     */
    private int       selectedIndex;

    // --- preview and open-animation state ---
    final SceneRenderer cardBg;   // scene renderer behind every card frame
    /**
     * Mode id currently shown in the preview card; a change restarts previewSince so the preview
     * fades and staggers in again.
     */
    private int       previewId  = Integer.MIN_VALUE;
    private float     previewSince;
    /**
     * Time of the last open; it drives the entry animations and the half-second grace before the
     * idle close can fire.
     */
    private float     openedAt;
    /**
     * Starts negative so the idle-close check in render, which requires lastFrame > 0, cannot fire
     * on the very first rendered frame.
     */
    private float     lastFrame   = -99f;

    // test hooks
    static final String pickerMode = System.getProperty("cragnarok.modePicker");

    static final String hoverMode = System.getProperty("cragnarok.modeHover"); // mode to hover (debug)
    /**
     * Makes the auto-open hook act only once, so the user can close the overlay afterwards without
     * it reopening.
     */
    private boolean     pickApplied;
    // `-Dcragnarok.modeSheet=true` draws every mode card as a contact sheet;
    // a comma-separated mode list draws just those tiles.
    static final String sheetMode = System.getProperty("cragnarok.modeSheet");
    static final boolean sheetModeSet = sheetMode != null;

    /**
     * Lays the requested cards out in a square-ish grid that fills the screen. Both tile width and
     * height divide by cols, and rows never exceed cols, so every tile fits on screen.
     */
    private void drawGrid(float s) {
        int[] lobby = {-1, -2,
            0,1,2,3,4,5,6,7,8,9,10,11, -3,-4};
        // The value true draws the full 16-entry list, including both ranked entries; any other
        // value is parsed as comma-separated mode names.
        int[] ids = sheetMode.equals("true") ? lobby
                : java.util.Arrays.stream(sheetMode.split(","))
                    .mapToInt(t -> parseMode(t)).toArray();
        // For 16 ids this gives cols = 4, a 4x4 sheet; for 5 ids, ceil(2.236) = 3, so three
        // columns and two rows.
        int cols = (int) Math.ceil(Math.sqrt(ids.length));
        game.canvas.dimScreen(0.8f);
        float pad = 8f * s;
        float cw = (game.width - pad * (cols + 1)) / cols;
        float ch = (game.height - pad * (cols + 1)) / cols;
        for (int k = 0; k < ids.length; k++) {
            float gx = pad + (k % cols) * (cw + pad);
            float gy = pad + (k / cols) * (ch + pad);
            ModeCatalog.ModeInfo d = ModeCatalog.forId(ids[k]);
            drawCardFrame(d, gx, gy, cw, ch, game.time - openedAt, 1f, s);
            // mode title
            game.canvas.drawText(d.title(), gx + 10f * s, gy + ch - 22f * s, 13f * s, 0xFFFFFF, 1f, 1, 0.10f);
        }
    }

    ModeSelectScreen(ModeController controller) {
        this.controller = controller;
        game = controller.game;
        cardBg = new SceneRenderer(game);
    }

    private static String localize(String key, Object... args) {
        return Localization.translate(key, args);
    }

    /** Modes-screen id for a mode name (-1/-2 are the playlist/coop sentinels, -3/-4 ranked). */
    static int parseMode(String s) {
        if (s == null) return Integer.MIN_VALUE;
        // Matching ignores case and surrounding whitespace. The sentinel names are checked before
        // the controller's mode table, and anything unknown (or null) yields Integer.MIN_VALUE,
        // which no list entry uses.
        return switch (s.trim().toLowerCase(java.util.Locale.ROOT)) {
            case "party", "playlist" -> -1;
            case "coop" -> -2;
            case "ranked" -> -3;
            case "rankedtdm" -> -4;
            default -> ModeController.findModeIndex(s.trim().toLowerCase(java.util.Locale.ROOT)) >= 0
                    ? ModeController.findModeIndex(s.trim().toLowerCase(java.util.Locale.ROOT))
                    : Integer.MIN_VALUE;
        };
    }

    /**
     * Without ranked the order is -1, -2, then 0..11, 14 ids in all; ranked appends -3 and -4 for
     * 16. The grid, the keyboard steps and selectedIndex all index this order.
     */
    int[] buildModeIds(boolean ranked) {
        java.util.List<Integer> ids = new java.util.ArrayList<>(java.util.List.of(-1, -2));
        for (int i = 0; i < 12; i++) ids.add(i);
        if (ranked) { ids.add(-3); ids.add(-4); }
        return ids.stream().mapToInt(Integer::intValue).toArray();
    }

    int currentModeId(boolean ranked) {
        var s = game.session;
        // The ranked ids count as current only when ranked play is offered, the session is
        // creative and ranking is enabled online.
        boolean rankedActive = ranked && s.creative && game.online.rankEnabled;
        // An unset requested mode (Integer.MIN_VALUE) is treated as mode 0.
        int flag = controller.requestedMode == Integer.MIN_VALUE ? 0 : controller.requestedMode;
        // A non-creative session always reports -2. Under active ranked play, a requested mode of
        // 1 maps to -4 and any other value to -3; otherwise the requested mode itself is the id.
        return !s.creative ? -2 : rankedActive ? (flag == 1 ? -4 : -3) : flag;
    }

    /** Store a modes-screen selection; only the host may change it. */
    void applyMode(int id, boolean ranked) {
        var s = game.session;
        // Clients and a missing session leave every field untouched.
        if (s == null || s.remote) return;          // only the host picks
        // Every id except -2 makes the session creative, and pvp in the settings follows the same
        // flag.
        s.creative = (id != -2);
        game.settings.pvp = s.creative;    // local baseline
        // The ranked switch is written only when ranked entries were offered, so a pick made
        // without them leaves the online ranking state as it was.
        if (ranked) game.online.rankEnabled = (id == -3 || id == -4);
        // Ranked ids are stored as plain modes 0 and 1, which currentModeId maps back to -3 and -4
        // while ranking is enabled.
        if (id == -3) controller.setRequestedMode(0);      // ranked uses mode 0
        else if (id == -4) controller.setRequestedMode(1); // ranked TDM uses mode 1
        else if (id != -2) controller.setRequestedMode(id); // coop keeps the last standard flag
        s.clearSyncTimer();
    }

    /** Open the modes overlay with the current mode selected. */
    void open(boolean ranked) {
        visible       = true;
        openedAt   = game.time;
        int[] ids = buildModeIds(ranked);
        int cur = currentModeId(ranked);
        selectedIndex = 0;
        // The loop keeps the last match, and it falls back to the first card when the current id
        // is missing from the list.
        for (int i = 0; i < ids.length; i++) if (ids[i] == cur) selectedIndex = i;
    }

    /** Consume a pending mode-screen open request. */
    boolean consumeOpen() {
        // Reads the visible flag and clears it; it returns true only if the overlay was showing.
        if (!visible) return false;
        visible = false;
        return true;
    }

    boolean render(WidgetRenderer ui, float s) {
        var lobby             = game.session;
        // Outside a lobby the overlay is hidden as well, so it does not come back later from a
        // stale visible flag.
        if (lobby == null || !lobby.inLobby) {
            visible = false;
            return false;
        }

        // Ranked entries are offered only while online and connected to the lobby session.
        boolean ranked = (game.online.isOnline() && lobby.isConnected());
        // test hook: auto-open the overlay on the requested mode
        if (!pickApplied && pickerMode != null) {
            pickApplied = true;
            open(ranked);
            int want = parseMode(pickerMode);
            int[] ids = buildModeIds(ranked);
            for (int i = 0; i < ids.length; i++) if (ids[i] == want) selectedIndex = i;
        }
        // close when the overlay went unrendered for more than half a second
        if (game.time - lastFrame > 0.5f && visible && lastFrame > 0f
            && game.time - openedAt > 0.5f) visible = false;
        // Updated only after the idle check, so a render gap of more than 0.5 s closes an overlay
        // that has been open longer than 0.5 s, for example 2 s from the previous frame.
        lastFrame = game.time;
        if (!visible) return false;
        // Controls which title, hint and action row are shown, and whether clicks apply a mode.
        boolean host = !lobby.remote; // host-ness, not ranked-ness

        // contact-sheet hook
        if (sheetModeSet) { drawGrid(s); return true; }

        Canvas canvas = game.canvas;
        int[] ids = buildModeIds(ranked);
        int cur = currentModeId(ranked);
        // Needed when the list shrinks from 16 to 14 ids, for example after ranked entries vanish
        // while index 15 was selected.
        selectedIndex = Math.clamp(selectedIndex, 0, ids.length - 1);

        float sw = game.width, sh = game.height;

        canvas.dimScreen(0.55f);
        // Modal: a fixed card grid + a preview card, clamped so smaller windows still fit.
        float pw = Math.min(sw - 60f * s, 1480.0f * s);
        // The panel is at most 1480x830 scaled units and leaves 60 and 50 units of margin on
        // smaller windows.
        float ph = Math.min(sh - 50f * s, 830.0f * s);
        float px = (sw - pw) * 0.5f;
        float py = (sh - ph) * 0.5f;

        // The panel draws lower by up to 20 scaled units and rises as the eased value ps grows; py
        // is then moved by the same offset so its contents travel with it.
        float ps = KillFeed.easeOut((game.time - openedAt) / 0.35f);
        ui.drawPanel(px, py + (1.0f - ps) * 20f * s, pw, ph, host ? localize("ms.title_host") : localize("ms.title_client"));
        py += (1.0f - ps) * 20f * s;

        String hint = host ? localize("ms.hint_host") : localize("ms.hint_client");
        float hs = 13.0f * s;
        // The hint's font is shrunk until it fits within 45% of the panel width.
        float hw = canvas.fitTextSize(hint, hs, pw * 0.45f, 1, 0.12f);
        canvas.drawTextRight(hint, px + pw - 32f * s, py + 30f * s, hw, 0xA39886, 1f, 1, 0.12f);

        // keyNav becomes 0 on any key step. This plays the hover sound once and stops mouse hover
        // from overriding the key choice in the same frame.
        int keyNav = -1;
        if (game.input.isPressed(263)) { keyNav = 0; selectedIndex = Math.max(0, selectedIndex - 1); }
        if (game.input.isPressed(262)) { keyNav = 0; selectedIndex = Math.min(ids.length - 1, selectedIndex + 1); }
        // Vertical steps move by three, the grid's column count, and only when the target row
        // exists: from index 1, a row up is refused.
        if (game.input.isPressed(265) && selectedIndex >= 3)            { keyNav = 0; selectedIndex -= 3; }
        if (game.input.isPressed(264) && selectedIndex + 3 < ids.length) { keyNav = 0; selectedIndex += 3; }
        if (keyNav == 0) game.audio.play(Effects.SoundEvent.UI_HOVER, 0.5f);
        // Confirm is read now and acted on after the grid loop, once the hover selection is
        // settled.
        boolean confirm  = game.input.isPressed(257) || game.input.isPressed(335);

        // --- left: 3-column card grid -------------------------------------------
        float gx = px + 30f * s;
        float gy = py + 80f * s;
        float gw = pw * 0.56f;
        float gh = ph - 80f * s - 30f * s;
        int gcols = 3;
        // Ceiling division: 14 ids give 5 rows and 16 give 6.
        int grows = (ids.length + gcols - 1) / gcols;
        float gap = 12f * s;
        float cw = (gw - gap * (gcols - 1)) / gcols;
        // Cards are capped at 132 scaled units high; shorter windows split the grid height evenly
        // among the rows.
        float ch = Math.min(132f * s, (gh - gap * (grows - 1)) / grows);
        int hoverHit = -1;
        for (int i = 0; i < ids.length; i++) {
            float cx = gx + (i % gcols) * (cw + gap);
            float cy = gy + (i / gcols) * (ch + gap);
            // Each card starts its ease 30 ms after the previous one, so the grid ripples in by
            // index.
            float cs = KillFeed.easeOut((game.time - openedAt - 0.03f * i) / 0.30f);
            float ccy = cy + (1.0f - cs) * 14f * s;
            boolean hoverHit2 = ui.addOption("mscard" + i, cx, ccy, cw, ch);
            // Mouse hover chooses the selection only on frames without a key step.
            if (hoverHit2 && keyNav == -1) hoverHit = i;
            drawCard(ui, ModeCatalog.forId(ids[i]), cx, ccy, cw, ch, s, hoverHit2 || i == selectedIndex, ids[i] == cur, cs);
            // A client's click only selects, which updates the preview; a host's click also
            // applies the mode and closes the overlay.
            if (hoverHit2 && ui.clicked) {
                selectedIndex = i;
                if (host) {
                    game.audio.play(Effects.SoundEvent.UI_CLICK, 0.7f);
                    if (ids[i] != cur) applyMode(ids[i], ranked);
                    visible = false;
                }
            }
        }
        // The last hovered card wins, and it becomes the preview after the loop.
        if (hoverHit >= 0) selectedIndex = hoverHit;
        // The visible check stops the confirm from applying again after a card click already
        // closed the overlay this frame.
        if (confirm && host && visible) {
            game.audio.play(Effects.SoundEvent.UI_CLICK, 0.7f);
            if (ids[selectedIndex] != cur) applyMode(ids[selectedIndex], ranked);
            visible = false;
        }

        // --- right: sticky preview card -----------------------------------------
        int fid = ids[selectedIndex];
        // previewSince restarts each time the selection changes, so the detail card's fade and cue
        // stagger replay.
        if (fid != previewId) { previewId = fid; previewSince = game.time; }
        float rx = gx + gw + 26f * s;
        float rw = (px + pw - 30f * s) - rx;
        float footH = 50f * s;           // reserved action row
        // The detail card stops above the action row, leaving 14 units of spacing.
        drawDetailCard(ModeCatalog.forId(fid), rx, gy, rw, gh - footH - 14f * s, s, game.time - previewSince,
                fid == cur, 1.0f);
        float fy = gy + gh - footH;
        float ph2 = footH;
        if (host) {
            float play = (rw - 12f * s) * 0.62f;
            // When the previewed mode is already current, the play tab is drawn but not enabled
            // and its result is ignored.
            if (fid != cur) {
                if (ui.drawTab("mspick", rx, fy, play, ph2, localize("ms.play_this"), 0x93CF5C, true)) {
                    applyMode(fid, ranked);
                    visible = false;
                }
            } else {
                ui.drawTab("mspick", rx, fy, play, ph2, localize("ms.chosen"), 0x93CF5C, false);
            }
            if (ui.drawTab("msback", rx + play + 12f * s, fy, rw - play - 12f * s, ph2, localize("common.back"), 0xA8A49A, false))
                visible = false;
        } else {
            // On clients, the back tab takes 38% of the row and the note fits into the rest.
            float backw = (rw - 12f * s) * 0.38f;
            String note = localize("ms.host_picks");
            float ns = 15f * s;
            canvas.drawText(note, rx, WidgetRenderer.centerTextY(fy, ph2, ns),
                         canvas.fitTextSize(note, ns, rw - backw - 24f * s, 1, 0.04f), 0xA39886, 1f, 1, 0.04f);
            if (ui.drawTab("msback", rx + rw - backw, fy, backw, ph2, localize("common.back"), 0xA8A49A, false))
                visible = false;
        }
        return true;
    }

    /** Grid card: icon badge, title, blurb and the playstyle chips. */
    private void drawCard(WidgetRenderer ui, ModeCatalog.ModeInfo d, float x, float y, float w, float h, float s, boolean hover, boolean cur, float a) {
        Canvas canvas = game.canvas;
        // A hover weight that is smoothed per mode id; it drives the lift, the wash, the outline
        // and the badge scale together.
        float e = ui.smoothValue("mscardhv" + d.id(), hover ? 1f : 0f, 14f);
        float r = Math.min(h * 0.14f, 8f * s);
        float ly = y - e * 2f * s;        // subtle lift on hover

        canvas.drawShadow(x, ly, w, h, r, (2.4f + 2f * e) * s, a);
        canvas.fillRoundRect(x, ly, w, h, r,
                cur ? Canvas.lerpColor(0xE8CD8A, 0xFFFFFF, 0.45f) : Canvas.lerpColor(0xF8F3E9, 0xFFFFFF, 0.50f * e),
                cur ? 0xE8CD8A : Canvas.lerpColor(0xEBE1CF, 0xF8F3E9, 0.4f * e), a, 8);

        // mode-colour wash, only while hovered
        canvas.fillGradientH(x + 2f * s, ly + 2f * s, w * 0.6f, h - 4f * s,
                   d.color(), 0.14f * e, d.color(), 0.0f);

        // outline, heavier with an inner keyline on the applied mode
        canvas.strokeRoundRect(x, ly, w, h, r, (cur ? 2.6f : 1.3f) * s,
                   cur ? 0x8A6120 : Canvas.lerpColor(0xC9A14E, 0x8A6120, 0.4f * e),
                   (0.6f + 0.4f * Math.max(e, cur ? 1f : 0f)) * a);
        if (cur) canvas.strokeRoundRect(x + 4f * s, ly + 4f * s, w - 8f * s, h - 8f * s, r * 0.6f,
                               Math.max(1f, 0.9f * s), 0xC9A14E, 0.7f * a);
        canvas.clipRect(x, ly, w, h);            // content clipped to the tile

        // mode badge
        float iconS = Math.min(h * 0.26f, 24.0f * s);
        float ix = x + 14f * s + iconS;
        float iy = ly + 16f * s + iconS;
        WeatherIconPainter.drawBadge(canvas, d, ix, iy, iconS * (1f + 0.06f * e), a, true);

        // title + an "active" dot on the applied card
        float tx = ix + iconS + 12f * s;
        float tw = (x + w) - tx - 10f * s;
        float ts = 17.0f * s;
        // On the applied card the title loses 18 units of width so it cannot run under the active
        // dot.
        float tH = canvas.fitTextSize(d.title(), ts, tw - (cur ? 18f * s : 0f), 1, 0.05f);
        canvas.drawText(d.title(), tx, ly + 14f * s, tH, 0x1B2840, a, 1, 0.05f);
        if (cur) {
            float dx = x + w - 16f * s, dy = ly + 14f * s + tH * 0.4f;
            canvas.fillCircle(dx, dy, 6.0f * s, 0x8A6120, a);
            canvas.fillCircle(dx, dy, 4.0f * s, 0x93CF5C, a);
        }

        // blurb (up to 3 lines)
        float bs = Math.min(13.5f * s, h * 0.105f);
        // The blurb's font is capped at 10.5% of the card height, so short cards get smaller text.
        java.util.List<String> lines = wrapText(canvas, d.blurb(), bs, tw, 3);
        float by = ly + 14f * s + tH + 7f * s;
        for (String ln : lines) {
            canvas.drawText(ln, tx, by, bs, 0x4A4436, a, 1, 0.02f);
            by += bs * 1.25f;
        }

        // playstyle chips pinned to the bottom edge at a fixed size, so every card's
        // row keeps identical geometry
        float chipS = 10.5f * s;
        // Chips anchor to the bottom edge, not to where the blurb ends, so chip rows line up
        // across the grid.
        float chipY = ly + h - 10f * s - chipS;
        drawChipRow(canvas, ModeCatalog.chipsFor(d, game), x + 14f * s, chipY, chipS, w - 28f * s, a * 0.95f, s);
        // The clip is reset to the whole screen, not restored, so this call must come after all of
        // the card's content.
        canvas.clipRect(0f, 0f, game.width, game.height);   // the tile's clip ends with it
    }

    /** Scene-backed frame shared by the cards and the previews. */
    void drawCardFrame(ModeCatalog.ModeInfo d, float x, float y, float w, float h, float tm, float a, float s) {
        Canvas canvas = game.canvas;
        // drop shadow, then the mode scene
        canvas.drawShadow(x, y, w, h, 6.0f * s, 3.0f * s, a);
        // The shared scene renderer draws the mode's backdrop at time tm, which sets where its
        // animation is.
        cardBg.draw(canvas, d.id(), x, y, w, h, tm, a);

        // double keyline
        canvas.strokeRoundRect(x, y, w, h, 3f * s, 3.0f * s, 0xF8F3E9, a);
        canvas.strokeRoundRect(x, y, w, h, 3f * s, 1.6f * s, 0x8A6120, a);
        canvas.strokeRoundRect(x + 5f * s, y + 5f * s, w - 10f * s, h - 10f * s, 2f * s, Math.max(1f, 0.8f * s), 0xF3D98F, 0.6f * a);
        // corner studs in the keyline colour
        for (int c = 0; c < 4; c++) {
            // Even c is the left side and c < 2 the top, giving the four corners in order:
            // top-left, top-right, bottom-left, bottom-right.
            float cx = (c % 2 == 0) ? x + 3f * s : x + w - 3f * s;
            float cy = (c < 2) ? y + 3f * s : y + h - 3f * s;
            canvas.fillCircle(cx, cy, 5f * s, 0x8A6120, a);
            canvas.fillCircle(cx, cy, 3f * s, 0xF3D98F, a);
        }
    }

    /** Sticky mode preview: scene frame, title, chips, how-to-play, cues, how to win and a tip. */
    void drawDetailCard(ModeCatalog.ModeInfo d, float x, float y, float w, float h, float s, float tm, boolean cur, float a) {
        Canvas canvas = game.canvas;
        // Alpha rises from 35% to full over 0.25 s after the previewed mode changes.
        a *= 0.35f + 0.65f * KillFeed.easeOut(tm / 0.25f);    // fade in when the previewed mode changes

        // The picture takes 46% of the height, but no more than 56% of the width, which keeps wide
        // panels from getting a very tall frame.
        float ph = Math.min(h * 0.46f, w * 0.56f);    // big picture, bounded height
        drawCardFrame(d, x, y, w, ph, tm, a, s);

        float ty = y + ph + 16f * s;
        float ts = 26.0f * s;
        float tH = canvas.fitTextSize(d.title(), ts, w * 0.75f, 1, 0.06f);
        canvas.drawText(d.title(), x, ty, tH, 0x1B2840, a, 1, 0.06f);
        String sigL = d.signatureLabel();
        // The signature label is placed right after the title's measured width; it is skipped when
        // empty.
        if (!sigL.isEmpty()) {
            float sx = x + canvas.textWidth(d.title(), tH, 1, 0.06f) + 14f * s;
            canvas.fillCircle(sx, ty + tH * 0.42f, 3.0f * s, 0xC9A14E, a);
            canvas.drawText(sigL, sx + 10f * s, ty + tH * 0.5f - 7f * s,
                           canvas.fitTextSize(sigL, 14f * s, x + w - sx - 10f * s, 0, 0.04f), 0x7A5418, a, 0, 0.04f);
        }

        float cy2 = ty + (tH + 8f * s);
        drawChipRow(canvas, ModeCatalog.chipsFor(d, game), x, cy2, 12f * s, w, a, s);

        // how-to-play text
        float by = cy2 + 26f * s;
        java.util.List<String> blurb = wrapText(canvas, d.howToPlay(), 15.0f * s, w, 3);
        for (String ln : blurb) {
            canvas.drawText(ln, x, by, 15.0f * s, 0x1B2840, a, 1, 0.02f);
            by += 20f * s;
        }
        by += 10f * s;
        int[] cues = d.cues();
        float cs = 14.0f * s;
        for (int i = 0; i < cues.length; i++) {
            // Cue i starts at 0.08 + 0.06·i s, so the third cue starts at 0.20 s. Alpha and a
            // 10-unit slide ease together.
            float ca = KillFeed.easeOut((tm - 0.08f - 0.06f * i) / 0.25f);   // staggered cue pop-in
            float cav = a * ca;
            float cox = x + 11f * s + (1.0f - ca) * 10f * s;
            // light disc behind the cue glyph
            canvas.fillCircle(cox, by + cs * 0.5f, 11f * s,
                       Canvas.lerpColor(d.color(), 0xFFFFFF, 0.7f), cav);
            WeatherIconPainter.drawGlyph(canvas, cues[i], cox, by + cs * 0.5f,
                    6.5f * s, Canvas.scaleColor(d.color(), 0.62f), cav);
            java.util.List<String> cl = wrapText(canvas, d.cueText(i), cs, w - 30f * s, 2);
            for (String ln : cl) {
                canvas.drawText(ln, x + 30f * s + (1.0f - ca) * 10f * s, by, cs, 0x2A3040, cav, 1, 0.02f);
                by += 18f * s;
            }
            by += 6f * s;
        }

        // how to win
        by = drawSection(canvas, localize("ms.how_to_win"), d.howToWin(), x, by + 6f * s, w, s, a) + 8f * s;
        // The tip is drawn only if more than 34 scaled units remain above the card's bottom. It is
        // not clipped, so a long tip can extend past the card.
        if (by < y + h - 34f * s) drawSection(canvas, localize("ms.tip"), d.tip(), x, by, w, s, a * 0.95f);
    }

    /** Stacked section: left-aligned header + wrapped body; returns the body's end y. */
    private float drawSection(Canvas canvas, String header, String body, float x, float y, float w, float s, float a) {
        canvas.fillCircle(x + 3f * s, y + 5f * s, 3.2f * s, 0xC9A14E, a);   // section mark
        canvas.drawText(header, x + 12f * s, y, 12.0f * s, 0x7A5418, a, 1, 0.20f);
        // The body starts 19 units below the header; up to two lines are drawn, 18 units apart.
        float by = y + 19f * s;
        java.util.List<String> bl = wrapText(canvas, body, 14.0f * s, w, 2);
        for (String ln : bl) {
            canvas.drawText(ln, x, by, 14.0f * s, 0x3A3A44, a, 1, 0.02f);
            by += 18f * s;
        }
        return by;
    }

    /** One row of dot-separated playstyle chips. Squeezes its font + gap to the available
     *  width so a long chip set never runs off the card edge. */
    static void drawChipRow(Canvas canvas, String[] chips, float x, float y, float size, float maxW, float a, float s) {
        // The gap between chips is 1.6 times the font size, and a dot is centred in it.
        float gap = size * 1.6f;
        float track = 0.12f;
        float natural = 0;
        for (String chip : chips) natural += canvas.textWidth(chip, size, 1, track);
        // One factor scales both the font and the gaps: with size 10 (gap 16), three chips with a
        // natural width of 200 need 232; with maxW 174 the squeeze is 0.75.
        float squeeze = Math.min(1f, maxW / (natural + gap * (chips.length - 1)));
        float fs = size * squeeze;
        float cx = x;
        for (int i = 0; i < chips.length; i++) {
            if (i > 0) {
                // small DOT separator at mid-gap: tracks the squeeze
                canvas.fillCircle(cx + gap * squeeze / 2f, y + fs * 0.36f,
                           2.4f * s * squeeze + 0.5f, 0xC9A14E, a);
                // Advances by the squeezed gap, and then by the width measured at the squeezed
                // font, so the row keeps to maxW.
                cx += gap * squeeze;
            }
            canvas.drawText(chips[i], cx, y, fs, 0x7A5418, a, 1, track);
            cx += canvas.textWidth(chips[i], fs, 1, track);
        }
    }

    /** Word-wrap into at most {@code maxLines} lines; overflow words are folded into the last line. */
    static java.util.List<String> wrapText(Canvas canvas, String text, float fs, float maxW, int maxLines) {
        java.util.List<String> lines = new java.util.ArrayList<>();
        String[] words = text.split(" ");
        StringBuilder line = new StringBuilder();
        for (String word : words) {
            String trial = line.isEmpty() ? word : line + " " + word;
            // A word always goes onto an empty line, even when the word alone is wider than maxW,
            // so a long word is never dropped.
            if (canvas.textWidth(trial, fs, 1, 0.02f) <= maxW || line.isEmpty()) {
                line.setLength(0);
                line.append(trial);
            } else {
                lines.add(line.toString());
                line.setLength(0);
                line.append(word);
            }
        }
        if (!line.isEmpty()) lines.add(line.toString());
        // Joins the trailing lines until maxLines remain; with 4 wrapped lines and maxLines 3, the
        // last two become one line that may be too wide.
        while (lines.size() > maxLines) {   // fold overflow words into the last line
            String overflow = lines.removeLast();
            lines.set(lines.size() - 1, lines.getLast() + " " + overflow);
        }
        return lines;
    }

    /** Mode toggle button: badge, title and a strike-through when off. Hovering feeds the
     *  inline preview; returns true when clicked. */
    boolean drawModeButton(WidgetRenderer ui, String key, float x, float y, float w, float bh, int modeId, boolean isSel, float s, float hx, float hw) {
        Canvas canvas = game.canvas;
        boolean hover = ui.addOption(key, x, y, w, bh);
        // Hover and selected weights are smoothed under separate keys, so their transitions run at
        // different rates (14 and 12).
        float hov = ui.smoothValue(key + "#hv", hover ? 1.0f : 0.0f, 14.0f);
        float act = ui.smoothValue(key + "#on", isSel ? 1.0f : 0.0f, 12.0f);
        float r = Math.min(bh * 0.25f, 5.0f * s);
        ModeCatalog.ModeInfo d = ModeCatalog.forId(modeId);
        // drop shadow + face; hover lift; selected mode wash + keyline
        float liftY = y - (act * 1.5f * s + hov * 1.0f * s);
        // The shadow and the mode-colour wash appear only once the selected weight passes 0.02.
        if (act > 0.02f) canvas.drawShadow(x, liftY, w, bh, r, (1.6f + hov) * s, act);
        canvas.fillRoundRect(x, liftY, w, bh, r,
                   Canvas.lerpColor(Canvas.lerpColor(0xE2D8C5, 0xD6CCB8, 0.5f),
                              Canvas.lerpColor(0xF8F3E9, 0xFFFFFF, 0.40f + 0.30f * hov), act),
                   Canvas.lerpColor(Canvas.lerpColor(0xE2D8C5, 0xD6CCB8, 0.3f), 0xEBE1CF, act), 1.0f, 8);
        if (act < 0.98f) canvas.fillGradientV(x + r, liftY, w - 2f * r, Math.min(bh * 0.4f, 6f * s),
                                    0x4A3A20, 0.14f * (1.0f - act), 0x4A3A20, 0.0f);
        if (act > 0.02f)
            canvas.fillGradientH(x + 2f * s, liftY + 2f * s, w * 0.5f, bh - 4f * s, d.color(), 0.18f * act, d.color(), 0.0f);
        // outline blends toward the accent while active
        int edge = Canvas.lerpColor(0xB8AB90, Canvas.lerpColor(0xC9A14E, 0x8A6120, 0.3f + 0.4f * hov), act);
        canvas.strokeRoundRect(x, liftY, w, bh, r, Math.max(1.0f, (1.0f + 0.4f * act) * s), edge,
                   0.55f + 0.45f * Math.max(act, hov));
        canvas.clipRect(x, liftY, w, bh);   // content clipped to the control
        float pd = bh * 0.30f;
        // The badge sits at 30% of the button height and is dimmed to half alpha when off.
        WeatherIconPainter.drawBadge(canvas, d, x + 8f * s + pd, liftY + bh * 0.5f, pd, 0.5f + 0.5f * act, isSel);
        String ti = d.title();
        float tx = x + 14f * s + 2f * pd;
        float tw = x + w - tx - 6f * s;
        // The title's font starts at 44% of the button height and is fitted to the space after the
        // badge.
        float ts = bh * 0.44f;
        float tW = canvas.fitTextSize(ti, ts, tw, 1, 0.04f);
        int tc = isSel ? 0x1B2840 : 0x8A8272;
        canvas.drawText(ti, tx, WidgetRenderer.centerTextY(liftY, bh, tW), tW, tc,
                   isSel ? 1.0f : 0.85f, 1, 0.04f);
        // The strike line's width is capped to the text width, or to the available width if that
        // is smaller.
        if (!isSel) { // Off state: slash
            canvas.fillRect(tx - 2f * s, liftY + bh * 0.5f - 0.5f * s,
                       Math.min(tw, canvas.textWidth(ti, tW, 1, 0.04f)) + 4f * s, Math.max(1f, 1.2f * s), 0x8A8272, 0.7f);
        }

        canvas.clipRect(0f, 0f, game.width, game.height);   // the control's clip ends with it
        // Passes the caller's hx and hw, not the button's own x and width, as the preview's anchor
        // column, with the button's lifted y and height.
        if (hover) setHoverTarget(modeId, hx, liftY, hw, bh, false);
        if (hover && ui.clicked) {
            game.audio.play(Effects.SoundEvent.UI_CLICK, 0.7f);
            return true;
        }
        return false;
    }

    // --- lobby-main inline mode preview ---------------------------------------
    // Hovering a mode button pops a preview card beside it.
    private int   hoverId = Integer.MIN_VALUE;   // modeId the cursor is over this frame
    /**
     * Mode whose preview is on screen, used to see when the hover target changes between frames.
     */
    private int   shownHoverId = Integer.MIN_VALUE;
    private float hoverX, hoverY, hoverW, hoverH; // hovered button's rect
    private float hoverSince;                    // when this button was first hovered (delay + fade)
    /**
     * When true, the preview first tries the left of the anchor; drawModeButton always passes
     * false.
     */
    private boolean hoverOnRight;

    /**
     * Must be called during the frame before drawHoverPreview, which reads the target and then
     * clears it.
     */
    void setHoverTarget(int modeId, float lx, float ly, float lw, float lh, boolean onRight) {
        hoverId = modeId; hoverX = lx; hoverY = ly; hoverW = lw; hoverH = lh; hoverOnRight = onRight;
    }
    private static final String outMode = System.getProperty("cragnarok.modeOut");
    private boolean outApplied;

    void applyOutMode() {
        // Runs at most once, and only on the host, once a session exists.
        if (outApplied || outMode == null || game.session == null || game.session.remote) return;
        outApplied = true;
        for (String t : outMode.split(",")) {
            int id = parseMode(t);
            // Sentinel ids are negative and are skipped, so only ordinary modes toggle.
            if (id >= 0) controller.toggleModeFlag(id);
        }
    }

    /** True when the -Dcragnarok.modeHover hook targets this mode. */
    boolean isHoverMode(int modeId) {
        // Also true for any mode id of Integer.MIN_VALUE when the hook names an unknown mode.
        return hoverMode != null && parseMode(hoverMode) == modeId;
    }

    /** Draws the preview for the mode hovered this frame, after a short hover delay. */
    void drawHoverPreview(WidgetRenderer ui) {
        int hid = hoverId;
        // Cleared each frame, so the preview disappears as soon as no button reports a hover.
        hoverId = Integer.MIN_VALUE;
        // A new target, including no target, restarts the hover delay and the fade.
        if (hid != shownHoverId) { shownHoverId = hid; hoverSince = game.time; }
        if (hid == Integer.MIN_VALUE) return;
        // 250 ms hover delay, skipped under the hover hook
        float age = game.time - hoverSince - (hoverMode != null ? -1.0f : 0.25f);
        // Normally age passes zero 0.25 s after hover starts. Under the hover hook the offset is
        // -1, so age is already positive and the preview shows at once.
        if (age <= 0f) return;
        float s = ui.scale;
        float fade = KillFeed.easeOut(age / 0.22f);
        Canvas canvas = game.canvas;
        canvas.beginOverlay(1f, 0f);
        ModeCatalog.ModeInfo d = ModeCatalog.forId(hid);
        float pw = 340f * s;
        float art = 170f * s;
        float inset = 14f * s;
        // The card height is the sum of fixed bands: 14+170+12+24+18+34+10+16+14 = 312 scaled
        // units.
        float ph = inset + art + 12f * s + 24f * s + 18f * s + 34f * s + 10f * s + 16f * s + inset;
        float px = hoverOnRight ? hoverX - pw - 16f * s : hoverX + hoverW + 16f * s;
        // Flips to the left when the right side would cross the screen margin, then back to the
        // right if the left would also go off screen.
        if (px + pw > game.width - 10f * s) px = hoverX - pw - 16f * s;   // flip to the left
        if (px < 10f * s) px = hoverX + hoverW + 16f * s;           // no room on the left either: back to the right
        // The upper bound is raised to at least 10s because Math.clamp throws when min exceeds
        // max, which happens on windows shorter than the card.
        float py = Math.clamp(hoverY + hoverH * 0.5f - ph * 0.5f,
                                         10f * s, Math.max(10f * s, game.height - ph - 10f * s));
        py += (1.0f - fade) * 10f * s;                               // little lift while settling
        float a = fade;
        // backing plate
        canvas.drawPlate(px, py, pw, ph, a);

        drawCardFrame(d, px + inset, py + inset, pw - 2f * inset, art - inset, game.time - hoverSince, a, s);

        float cy = py + art + 12f * s;
        float ts = 19.0f * s;
        float tH = canvas.fitTextSize(d.title(), ts, pw - 2f * inset, 1, 0.05f);
        canvas.drawText(d.title(), px + inset, cy, tH, 0x1B2840, a, 1, 0.05f);
        String sigL = d.signatureLabel();
        float sigW = sigL.isEmpty() ? 0f : canvas.textWidth(sigL, 12.0f * s, 0, 0.04f);
        if (!sigL.isEmpty() && canvas.textWidth(d.title(), tH, 1, 0.05f) + 16f * s + sigW <= pw - 2f * inset)
            canvas.drawTextRight(sigL, px + pw - inset, cy + tH - 14f * s, 12.0f * s,
                        0x7A5418, a, 0, 0.04f);

        float chipY = cy + 26f * s;
        drawChipRow(canvas, ModeCatalog.chipsFor(d, game), px + inset, chipY, 10.5f * s, pw - 2f * inset, a, s);

        float by = chipY + 20f * s;
        java.util.List<String> blurb = wrapText(canvas, d.howToPlay(), 13.0f * s, pw - 2f * inset, 3);
        for (String ln : blurb) {
            canvas.drawText(ln, px + inset, by, 13.0f * s, 0x2A3040, a, 1, 0.02f);
            by += 17f * s;
        }
    }
}
