package org.example.hud;

import static org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.example.Localization;
import org.example.VersionInfo;
import org.example.audio.Effects;
import org.example.render.Canvas;

/**
 * Overlays that open over the main menu: the confirmation modal, the
 * patch-notes panel and the end credits, plus the hall button. {@link
 * #isBusy} reports that one of them is up so the menu beneath can lock its input;
 * {@link #consumeBack} lets a back action dismiss whichever is showing.
 */
final class MenuScreen {

    private final Game game;
    private final MatchController context;
    private final WidgetRenderer widgets;

    MenuScreen(Game game, MatchController context) {
        this.game = game;
        this.context = context;
        this.widgets = new WidgetRenderer(game);
        this.widgets.mouseLocked = true;
    }

    /**
     * Advances the confirmation modal's close animation and checks whether the
     * patch-notes panel should open on its own after an update.
     */
    void update(float dt) {
        // Only counts while non-negative; -1 means open.
        if (closeTimer >= 0f) closeTimer += dt;
        maybeShowChangelog();
    }

    /**
     * Whether the open confirmation modal, the credits or the changelog panel is
     * on screen.
     */
    boolean isBusy() {
        // A modal that is closing no longer counts, so the menu regains input while it animates
        // out.
        return (body != null && closeTimer < 0f) || showCredits || showChangelog;
    }

    /**
     * Dismisses the currently open overlay (confirmation modal, credits or
     * changelog panel), returning whether one was open and consumed the input.
     */
    boolean consumeBack() {
        // Dismissal goes top-most first: the modal, then the credits, then the changelog, matching
        // the draw order in render.
        if (body != null && closeTimer < 0f) { finishConfirm(false); return true; }
        if (showCredits) { showCredits = false; return true; }
        if (showChangelog) { closeChangelog(); return true; }
        return false;
    }

    // ---------- confirmation modal ----------

    private String title;
    private String body;
    private String confirmLabel;
    private Runnable onConfirm;
    /** Time at which the modal opened, for the scale-in animation. Set by {@link #showConfirm}. */
    private float openedAt;
    /**
     * Non-negative once the modal is closing: counts up while it scales/fades
     * out. Negative means it is fully open.
     */
    private float closeTimer = -1f;
    /** Whether the modal was confirmed ({@code true}) or cancelled. */
    private boolean confirmed;

    /**
     * Displays a modal asking the player to confirm an action, running
     * {@code onConfirm} only if they accept.
     */
    void showConfirm(String title, String body, String confirmLabel, Runnable onConfirm) {
        this.title = title;
        this.body = body;
        this.confirmLabel = confirmLabel;
        this.onConfirm = onConfirm;
        // Calling this while another modal is open replaces it. The earlier onConfirm is dropped
        // without running.
        this.openedAt = game.time;
        this.closeTimer = -1f;
        this.confirmed = false;
        game.audio.play(Effects.SoundEvent.UI_CLICK, 0.6f);
        MpTestBot.log("pb confirm " + title);
    }

    /**
     * Begins closing the confirmation modal, recording whether it was confirmed
     * and running the action right away in the {@code true} case. Cancelling
     * fires nothing.
     */
    private void finishConfirm(boolean confirmed) {
        this.closeTimer = 0f;
        this.confirmed = confirmed;
        if (confirmed && onConfirm != null) onConfirm.run();
        // Cleared after use so one modal's action runs at most once.
        onConfirm = null;
    }

    /**
     * Renders the confirmation modal (see {@link #showConfirm}) and handles its
     * open/close animation and confirm/cancel buttons (Enter also accepts).
     * Skips drawing entirely once the close animation completes.
     */
    private void renderConfirm(float ui) {
        if (body == null) return;
        // Close progress goes from 0 to 1 over 0.18 s; for example, closeTimer 0.09 gives 0.5.
        float closing = closeTimer < 0f ? 0f : KillFeed.clamp(closeTimer / 0.18f);
        // Clearing body is what marks the modal as gone. isBusy already stops counting it as soon
        // as closeTimer goes non-negative.
        if (closing >= 1f) { body = null; return; }
        Canvas canvas = game.canvas;
        float p = game.time - openedAt;
        float begin = KillFeed.easeOut(KillFeed.clamp(p / 0.22f)) * (1f - closing);
        canvas.dim(0.55f * begin);
        float w = 620f * ui;
        float h = 250f * ui;
        float x = (game.width - w) / 2f;
        // The panel rises 20*ui px into place while opening and drops 12*ui px while closing.
        float y = (game.height - h) / 2f + 20f * ui * (1f - begin) + 12f * ui * closing;
        int save = canvas.save();
        widgets.begin(ui);
        // Clicks are discarded for the first 0.15 s after opening, so a click that arrives as the
        // modal appears cannot hit a button.
        if (p < 0.15f) widgets.clicked = false;
        widgets.drawPanel(x, y, w, h, title);
        HeroSelectMenu.drawWrappedText(canvas, body, x + 32f * ui, y + 80f * ui, w - 64f * ui,
                17f * ui, 0xF0E7D4);
        // Two buttons share the width between 32*ui margins, with a 16*ui gap; at ui 1 each is
        // (620-64-16)/2 = 270 px.
        float bw = (w - 64f * ui - 16f * ui) / 2f;
        float by = y + h - 76f * ui;
        // Buttons react only while the modal is fully open. During the close animation they are
        // drawn but ignored, so confirm or cancel cannot fire a second time.
        if (closeTimer < 0f) {
            // Enter also confirms.
            if (widgets.drawTab("cfyes", x + 32f * ui, by, bw, 52f * ui, confirmLabel, 0xD9573B, false)
                    || game.input.isPressed(GLFW_KEY_ENTER)) {
                finishConfirm(true);
            } else if (widgets.drawTab("cfno", x + 32f * ui + bw + 16f * ui, by, bw, 52f * ui,
                    Localization.translate("common.cancel"), 0xE3AE55, true)) {
                finishConfirm(false);
            }
        } else {
            widgets.drawTab("cfyes", x + 32f * ui, by, bw, 52f * ui, confirmLabel, 0xD9573B, false);
            widgets.drawTab("cfno", x + 32f * ui + bw + 16f * ui, by, bw, 52f * ui,
                    Localization.translate("common.cancel"), 0xE3AE55, true);
        }
        widgets.end();
        // The scale grows from 0.94 with a slight overshoot (easeOutBack, 1.4) over 0.25 s. The
        // layer's alpha follows the same open/close factor as the dim.
        float scale = KillFeed.lerp(0.94f, 1f, KillFeed.easeOutBack(KillFeed.clamp(p / 0.25f), 1.4f));
        canvas.composite(save, 0f, 0f, scale, game.width / 2f, game.height / 2f, begin);
    }

    // ---------- "what's new" changelog ----------

    private List<String[]> lines;
    /** Heading of the newest shown release, formatted for the panel. Set by buildChangelog. */
    private String changelogTitle = "";
    private float lastWidth = -1f;
    private float changelogStart;
    private boolean showChangelog;
    private boolean autoShown;
    private float scrollOffset;

    /**
     * Decides once, after the menu has been up for a few frames, whether to
     * surface the patch-notes panel: it opens when the recorded version differs
     * from VERSION_STRING. With no recorded version yet, the current one is just
     * recorded. Dev builds and quiet test runs open nothing.
     */
    private void maybeShowChangelog() {
        if (autoShown || game.state != Game.GameState.MENU || game.hasPendingWork()
                || game.menuFrames < 5) return;
        // Set before anything else so the decision is made once per MenuScreen, whatever follows.
        autoShown = true;
        context.matchStats.reload();
        String last = context.matchStats.lastVersion;
        String current = VersionInfo.VERSION_STRING;
        boolean dev = "dev".equals(current);
        // With a dev build nothing is recorded here. autoShown still prevents a retry this
        // session.
        if (last.isEmpty()) {
            // First run as a versioned build: just record it, nothing to show.
            if (!dev) context.matchStats.setLastVersion(current);
            return;
        }
        // Quiet test runs never open the panel, and nothing is recorded for them either.
        if (!dev && !last.equals(current) && !DevTestHarness.quiet) {
            openChangelog();
        }
    }

    /** Opens the patch-notes screen. */
    void openChangelog() {
        showChangelog = true;
        changelogStart = game.time;
        scrollOffset = 0f;
        // Clearing lines and lastWidth forces renderChangelog to rebuild the rows on the next
        // frame.
        lines = null;
        lastWidth = -1f;
    }

    /**
     * Closes the patch-notes panel and records the current version as seen so it
     * is not shown again automatically. Skipped on dev builds so the stored
     * seen-version is not overwritten with the literal string "dev".
     */
    private void closeChangelog() {
        showChangelog = false;
        if ("dev".equals(VersionInfo.VERSION_STRING)) return;
        context.matchStats.setLastVersion(VersionInfo.VERSION_STRING);
    }

    /**
     * Returns the full CHANGELOG.md contents: the bundled classpath resource
     * first, with a working-directory fallback. Empty if neither is found.
     */
    static String readChangelog() {
        // Bundled classpath resource — the normal case.
        try (InputStream in = MenuScreen.class.getResourceAsStream("/CHANGELOG.md")) {
            // getResourceAsStream returns null when the resource is absent. Any read failure is
            // swallowed and the file paths are tried next.
            if (in != null) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception ignored) {}
        // Fallback for running from the working directory.
        for (Path p : new Path[] {Path.of("CHANGELOG.md"), Path.of("app", "CHANGELOG.md")}) {
            try {
                if (Files.isRegularFile(p)) return Files.readString(p, StandardCharsets.UTF_8);
            } catch (Exception ignored) {}
        }
        return "";
    }

    /**
     * Given the full CHANGELOG.md text, returns the releases the patch-notes
     * panel should show: starting at the release whose heading begins with {@code
     * version} (or the first one if none matches) and taking up to {@code count}
     * releases from there. Each release is its heading followed by its
     * bullets/paragraphs with hard-wrapped continuation lines joined back together.
     */
    static List<List<String>> pickReleases(String md, String version, int count) {
        List<List<String>> all = new ArrayList<>();
        List<String> cur = null;
        // \R splits on any line break, including CRLF.
        for (String raw : md.split("\\R")) {
            // Lines before the first "## " heading belong to no release and are ignored.
            if (raw.startsWith("## ")) {
                cur = new ArrayList<>();
                cur.add(raw.substring(3).trim());
                all.add(cur);
            } else if (cur != null) {
                String stripped = raw.strip();
                if (stripped.isEmpty()) continue; // skip blank lines
                // Only an unindented "- " opens an entry, so an indented bullet is joined onto the
                // previous entry. Text after a heading but before its first bullet is dropped,
                // because the list then holds only the heading.
                if (raw.startsWith("- ")) {
                    cur.add(stripped.substring(2));                // new entry (bullet)
                } else if (cur.size() > 1) {
                    // Hard-wrapped continuation of the previous entry: join with a space.
                    cur.set(cur.size() - 1, cur.getLast() + " " + stripped);
                }
            }
        }
        int start = 0;
        for (int i = 0; i < all.size(); i++) {
            // Requires the version followed by a space. Version "1.2" matches "1.2 (x)" but not
            // "1.2.1 (x)" or a bare "1.2". With no match, start stays 0 and the newest release is
            // shown first.
            if (all.get(i).getFirst().startsWith(version + " ")) { start = i; break; }
        }
        start = Math.min(start, all.size());
        // With 5 releases, start 3 and count 3, this returns releases 3 and 4 only.
        int end = Math.min(all.size(), start + count);
        return all.subList(start, end);
    }

    /**
     * Builds the patch-notes lines from CHANGELOG.md (see {@link #readChangelog}):
     * up to three releases starting at {@code VERSION_STRING}. The first one names
     * the panel title, later ones get a separator row. Bold lead-ins become tag
     * rows, body text is word-wrapped to the panel width, and the entries are
     * revealed one after another by {@link #renderChangelog}.
     */
    private void buildChangelog(float width, float s) {
        // Rows are {text, kind}: "0" bold tag, "1" body, "2" date, "3" older-release separator.
        // height and renderChangelog both switch on these kinds.
        lines = new ArrayList<>();
        lastWidth = width;
        List<List<String>> releases = pickReleases(readChangelog(), VersionInfo.VERSION_STRING, 3);
        // An empty or unreadable changelog still opens the panel, showing a single "new.none" body
        // row.
        if (releases.isEmpty()) {
            changelogTitle = Localization.translate("new.title", VersionInfo.VERSION_STRING);
            lines.add(new String[] {Localization.translate("new.none"), "1"});
            return;
        }
        for (int r = 0; r < releases.size(); r++) {
            List<String> rel = releases.get(r);
            String head = rel.getFirst();
            // The tag is the heading's first word and the date is the trailing parenthesised part;
            // "1.4 (beta)" gives tag "1.4" and date "beta". A '(' at index 0 yields no date.
            String tag = head.contains(" ") ? head.substring(0, head.indexOf(' ')) : head;
            int open = head.indexOf('(');
            String date = open > 0 && head.endsWith(")") ? head.substring(open + 1, head.length() - 1) : "";
            if (r == 0) {
                changelogTitle = Localization.translate("new.title", tag); // names the version pulled from the changelog
                if (!date.isEmpty()) lines.add(new String[] {date, "2"});
            } else {
                lines.add(new String[] {Localization.translate("new.earlier", tag)
                    + (date.isEmpty() ? "" : "  -  " + date), "3"});
            }
            addChangelogLines(rel, width, s);
        }
    }

    /** Adds one release's entries (the first entry is the heading) to {@link #lines} as tag/body rows. */
    private void addChangelogLines(List<String> rel, float width, float s) {
        for (int i = 1; i < rel.size(); i++) { // skip the "## version (date)" heading
            String e = rel.get(i).replace("`", "");
            String tag = "";
            // entries open with a bold lead-in like "**Font**: ..."
            if (e.startsWith("**")) {
                int end = e.indexOf("**", 2);
                // end must be past 2 so the tag is non-empty; "****x" leaves no tag, and the stray
                // markers are removed below.
                if (end > 2) {
                    tag = e.substring(2, end).trim();
                    e = e.substring(end + 2).trim();
                }
            }
            e = e.replace("**", "");
            // "**Font:** text" yields the tag "Font".
            if (tag.endsWith(":")) tag = tag.substring(0, tag.length() - 1);
            if (!tag.isEmpty()) lines.add(new String[] {tag, "0"});
            // measure with a scale-space size, not an absolute pixel font size
            for (String row : wrapText(e, width, 16f * s))
                lines.add(new String[] {row, "1"});
        }
    }

    /** Greedy word-wrap into lines no wider than maxWidth at the given font size. */
    private List<String> wrapText(String text, float maxWidth, float fontSize) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        for (String word : text.split(" ")) {
            // Consecutive spaces produce empty pieces from split; they are skipped.
            if (word.isEmpty()) continue;
            String test = cur.isEmpty() ? word : cur + " " + word;
            // The first word on a line is never broken, so a single word wider than maxWidth gets
            // a line of its own and overflows. Text with no words returns an empty list and adds
            // no rows.
            boolean tooWide = !cur.isEmpty()
                && game.canvas.measureText(test, fontSize, 0, 0.02f) > maxWidth;
            if (tooWide) { out.add(cur.toString()); cur.setLength(0); cur.append(word); }
            else { cur.setLength(0); cur.append(test); }
        }
        if (!cur.isEmpty()) out.add(cur.toString());
        return out;
    }

    /**
     * Draws the patch-notes modal over the menu: scrollable entries (bold tags,
     * wrapped body, version rulers) that fade at the edges of the view, a scroll
     * cue, and an OK button that marks the version seen.
     */
    private void renderChangelog(float ui) {
        if (!showChangelog) return;
        Canvas canvas = game.canvas;
        float p = game.time - changelogStart;
        float e = KillFeed.easeOut(KillFeed.clamp(p / 0.35f));
        canvas.dim(0.5f * e);
        // Capped at 980*ui but always leaves 40*ui px of margin per side on small windows.
        float w = Math.min(980f * ui, game.width - 80f * ui);
        float h = Math.min(780f * ui, game.height - 80f * ui);
        float x = (game.width - w) / 2f;
        float y = (game.height - h) / 2f + 24f * ui * (1f - e);
        float contentWidth = w - 90f * ui;
        // Rebuild whenever the wrap width changes (resized window, UI scale).
        if (lines == null || Math.abs(lastWidth - contentWidth) > 1f) buildChangelog(contentWidth, ui);
        int save = canvas.save();
        widgets.begin(ui);
        widgets.drawPanel(x, y, w, h, changelogTitle);
        float viewTop = y + 76f * ui;
        float viewBottom = y + h - 96f * ui; // keep clear of the OK button + scroll cue
        float total = 0;
        for (String[] ln : lines) total += height(ln, ui);
        // Zero when everything fits, which pins scrollOffset at 0. Each wheel step moves 40*ui px.
        float maxScroll = Math.max(0f, total - (viewBottom - viewTop));
        scrollOffset = Math.clamp(scrollOffset - game.input.scrollDelta * 40f * ui, 0f, maxScroll);
        float ty = viewTop - scrollOffset;
        int i = 0;
        for (String[] ln : lines) {
            float lh = height(ln, ui);
            // Only rows overlapping the view are drawn, but i still counts every row, so the
            // reveal order follows list position.
            if (ty + lh > viewTop - 2f && ty < viewBottom) {
                // Row i starts fading in at 0.15 + 0.025*i s and takes 0.3 s; row 10 starts at 0.4
                // s and is full at 0.7 s.
                float reveal = KillFeed.easeOut(KillFeed.clamp((p - 0.15f - i * 0.025f) / 0.3f))
                    * lineAlpha(ty, viewTop, viewBottom, ui);
                switch (ln[1]) {
                    case "2" -> canvas.drawText(ln[0], x + 45f * ui, ty, 20f * ui,
                        0xE6C68A, reveal, 0.04f);
                    case "3" -> {
                        // Rule and caption heading an older release.
                        canvas.drawRule(x + 45f * ui, ty + 8f * ui, contentWidth, Math.max(1f, 1.5f * ui), reveal);
                        canvas.drawTextStyled(ln[0].toUpperCase(Locale.ROOT), x + 45f * ui, ty + 22f * ui,
                            14f * ui, 0xF2C060, reveal, 1, 0.2f);
                    }
                    case "0" -> {
                        // bullet dot, then the bold tag, then the body text on the next line
                        canvas.drawDot(x + 52f * ui, ty + 11f * ui, 5f * ui, 0xF2C060, reveal);
                        canvas.drawTextStyled(ln[0], x + 66f * ui, ty + 2f * ui, 17f * ui,
                            0xFFE7B8, reveal, 1, 0.05f);
                    }
                    default -> canvas.drawTextStyled(ln[0], x + 66f * ui, ty + 2f * ui, 16f * ui,
                        0xF0E7D4, reveal * 0.92f, 0, 0.02f);
                }
            }
            ty += lh;
            i++;
        }
        // Cue that there is more below.
        if (maxScroll > 0f && scrollOffset < maxScroll - 1f) {
            KeyRenderer.drawFormattedCentered(canvas, game.input, Localization.lookupFormatted("new.more"),
                x + w / 2f, viewBottom + 6f * ui, 13f * ui, 0xA39886,
                0.6f + 0.4f * (float) Math.abs(Math.sin(game.time * 3f)),
                1, 0.2f, false);
        }
        if (widgets.drawTab("wnok", x + w / 2f - 170f * ui, y + h - 72f * ui, 340f * ui, 54f * ui,
            Localization.translate("new.ok"), 0xE3AE55, true)) {
            // Closing through OK records the version as seen, the same as a back action.
            closeChangelog();
        }
        widgets.end();
        float zoom = KillFeed.lerp(0.97f, 1f, e); // zoom tracks the fade
        canvas.composite(save, 0f, 0f, zoom, game.width / 2f, game.height / 2f, e);
    }

    /**
     * These heights must match the spacing drawn in renderChangelog, since their sum sets
     * maxScroll.
     */
    private static float height(String[] ln, float s) {
        return switch (ln[1]) {
            case "2" -> 36f * s;
            case "3" -> 54f * s; // larger gap so a caption clears the previous bullet
            case "0" -> 28f * s;
            default -> 23f * s;
        };
    }

    /**
     * Rows fade in over 18*s px, starting 8*s above the view top. Toward the bottom they fade out
     * across 24*s px, reaching zero 14*s px above the bottom edge.
     */
    private static float lineAlpha(float y, float top, float bottom, float s) {
        return KillFeed.clamp((y - top + 8f * s) / (18f * s))
            * KillFeed.clamp((bottom - y - 14f * s) / (24f * s));
    }

    // ---------- end credits ----------

    private float creditsScroll;
    private float creditsStart;
    private boolean showCredits;

    void openCredits() {
        showCredits = true;
        creditsStart = game.time;
    }

    /** Line kinds: 0 gold heading, 1 big name, 2 small grey text, 3 spacer, 4 spinner logo, 5 wrapped paragraph.
     *  Entries starting with "credits." are localization keys resolved via Localization.translate at draw
     *  time; other entries are shown as written. */
    private static final String[][] creditLines = {
        {"", "4"},
        {"", "3"},
        {"credits.a_game_by", "0"},
        {"Lantern Forge Games", "1"},
        {"", "3"},
        {"credits.design", "0"},
        {"Lantern Forge Games", "1"},
        {"", "3"},
        {"credits.music", "0"},
        {"credits.composer", "1"},
        {"credits.composer_small", "2"},
        {"", "3"},
        {"credits.sound", "0"},
        {"credits.sound_body", "5"},
        {"", "3"},
        {"credits.art", "0"},
        {"credits.art_body", "5"},
        {"", "3"},
        {"credits.libs", "0"},
        {"LWJGL 3", "1"},
        {"credits.lwjgl", "2"},
        {"JOML", "1"},
        {"credits.joml", "2"},
        {"sqlite-jdbc", "1"},
        {"credits.sqlite", "2"},
        {"", "3"},
        {"credits.tech", "0"},
        {"credits.tech_body", "5"},
        {"", "3"},
        {"credits.thanks", "0"},
        {"credits.thanks_body", "5"},
        {"", "3"},
        {"", "3"},
        {"credits.end", "5"},
    };

    private void renderCredits(float ui) {
        if (!showCredits) return;
        Canvas canvas = game.canvas;
        float p = game.time - creditsStart;
        float e = KillFeed.easeOut(KillFeed.clamp(p / 0.5f));
        canvas.dim(0.5f * e);
        float w = Math.min(980f * ui, game.width - 80f * ui);
        float h = game.height - 80f * ui;
        float x = (game.width - w) / 2f;
        float y = 40f * ui + 20f * ui * (1f - e);
        canvas.drawBackdrop(x, y, w, h, e);
        float cx = game.width / 2f;
        float top = y + 30f * ui;
        float bottom = y + h - 100f * ui;
        float lineH = 42f * ui;
        float total = 0f;
        for (String[] line : creditLines) total += creditHeight(line, ui);
        // Auto-scroll runs at one line height (42*ui px) per second, plus whatever the wheel has
        // added to creditsScroll.
        float scroll = p * lineH + creditsScroll;
        float range = total + (bottom - top);
        // The modulo makes the credits loop forever. The range is the list height plus the view
        // height, so the last line fully leaves before the first returns. The 0.88 offset puts the
        // first line about 12% below the top at open.
        float off = ((scroll + (bottom - top) * 0.88f) % range + range) % range;
        float ty = bottom - off;
        // Wheel input is applied after this frame's positions are computed, so it shows from the
        // next frame.
        creditsScroll -= game.input.scrollDelta * 40f * ui;
        for (String[] line : creditLines) {
            float h2 = creditHeight(line, ui);
            if (ty > top - h2 && ty < bottom + h2) {
                // Lines fade over 60*ui px at both the top and bottom edges of the scroll area.
                float fade = e * KillFeed.clamp((ty - top) / (60f * ui))
                    * KillFeed.clamp((bottom - ty) / (60f * ui));
                // Translate keys at draw time; other entries are literal text.
                String shown = line[0].startsWith("credits.") ? Localization.translate(line[0]) : line[0];
                switch (line[1]) {
                    case "4" -> {
                        float logo = 70f * ui;
                        float logoW = TextLayouts.measureWidth(canvas, logo);
                        int m = canvas.save();
                        TextLayouts.drawLogo(canvas, cx - logoW / 2f, ty, logo, game.time, 1f);
                        // The logo is drawn on its own layer so the fade can be applied to it as a
                        // whole.
                        canvas.composite(m, 0f, 0f, 1f, cx, ty, fade);
                    }
                    case "0" -> canvas.drawCenteredTextStyled(shown.toUpperCase(Locale.ROOT), cx, ty, 14f * ui,
                        0xF2C060, fade, 1, 0.35f);
                    case "1" -> canvas.drawCenteredText(shown, cx, ty, 30f * ui, 0xFFF4E0, fade,
                        0.04f);
                    case "2" -> canvas.drawCenteredTextStyled(shown, cx, ty, 13f * ui, 0xA39886, fade, 1,
                        0.08f);
                    case "5" -> {
                        float pw = 760f * ui;
                        float ly = ty;
                        for (String row : wrapText(shown, pw, 18f * ui)) {
                            canvas.drawCenteredTextStyled(row, cx, ly, 18f * ui, 0xF0E7D4, fade,
                                0, 0.02f);
                            ly += 25f * ui;
                        }
                    }
                    default -> {
                    }
                }
            }
            ty += h2;
        }
        widgets.begin(ui);
        canvas.drawRule(x + 40f * ui, bottom + 8f * ui, w - 80f * ui, Math.max(1f, 1.5f * ui), e);
        if (widgets.drawTab("crback", cx - 150f * ui, y + h - 76f * ui, 300f * ui, 52f * ui,
            Localization.translate("common.back"), 0xE3AE55, true)) {
            showCredits = false;
        }
        widgets.end();
    }

    private float creditHeight(String[] line, float s) {
        return switch (line[1]) {
            case "4" -> 130f * s;
            case "0" -> 30f * s;
            case "1" -> 44f * s;
            case "2" -> 24f * s;
            case "3" -> 30f * s;
            default -> {
                String shown = line[0].startsWith("credits.") ? Localization.translate(line[0]) : line[0];
                // Must use the same 760 width, 18 font size and 25-unit row step as the "5" case
                // in renderCredits. Three wrapped rows at s = 1 give 81.
                yield wrapText(shown, 760f * s, 18f * s).size() * 25 * s + 6f * s;
            }
        };
    }

    void renderHall(WidgetRenderer ui, float cx, float y, float width, float s) {
        int unlocked = context.achievementTracker.countUnlocked();
        String title = Localization.translate("menu.hall",
            unlocked, AchievementTracker.Achievement.values().length);
        if (ui.drawSelectable("pbhall", cx, y, width, 38f * s, title, 0xF2C060)) {
            context.chronicle.open(0);
        }
        context.updateChecker.render(ui, s);
    }

    void render(float ui) {
        // While a replay is recording, none of the overlays are drawn, though update still runs.
        if (context.photoMode.isActive()) return;
        // Drawn in z-order: changelog, credits, then the confirm modal on top.
        renderChangelog(ui);
        renderCredits(ui);
        // Drawn last so the modal sits above the credits and the changelog.
        renderConfirm(ui);
    }
}
