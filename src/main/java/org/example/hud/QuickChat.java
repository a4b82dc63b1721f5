package org.example.hud;

import org.example.Localization;

/** Quick phrases: a phrase is sent as a short "#q<index>#" tag; on render the tag maps back to the
 *  local language. */
final class QuickChat {
    private QuickChat() {}
    
    // Keys into Localization ("qchat.<key>").
    static final String[] PHRASES = {"ready", "minute", "gg", "go", "wait", "thanks", "rematch", "brb", "help", "flag_taken", "flag_dropped", "defend_base", "enemy_left", "enemy_right", "nice", "taunt"};
    
    // Indices of individual phrases in PHRASES.
    static final int HELP_INDEX = 8;
    /**
     * These indices must match positions in PHRASES. A tag carries only the index, so reordering
     * PHRASES changes which phrase every tag resolves to.
     */
    static final int FLAG_TAKEN_INDEX = 9;
    static final int FLAG_DROPPED_INDEX = 10;
    static final int DEFEND_BASE_INDEX = 11;
    static final int ENEMY_LEFT_INDEX = 12;
    static final int ENEMY_RIGHT_INDEX = 13;
    static final int NICE_INDEX = 14;
    static final int TAUNT_INDEX = 15;
    
    private static final String QUICK_PREFIX = "#q";
    private static final String QUICK_SUFFIX = "#";

    static String toTag(int index) {
        return QUICK_PREFIX + index + QUICK_SUFFIX;
    }
    
    /** Returns the local-language phrase for a quick-chat tag, or the text unchanged if it isn't one. */
    static String resolve(String text) {
        // Longest accepted tag is 6 characters ("#q" plus three characters plus "#"), so long text
        // never reaches parseInt. "#q#" reaches it with an empty string and is returned unchanged
        // through NumberFormatException.
        if (text == null || !text.startsWith(QUICK_PREFIX) || !text.endsWith(QUICK_SUFFIX) || text.length() > 6) return text;
        try {
            int index = Integer.parseInt(text.substring(QUICK_PREFIX.length(), text.length() - QUICK_SUFFIX.length()));
            // parseInt accepts a sign, so "#q-1#" parses; the range check rejects it.
            if (index < 0 || index >= PHRASES.length) return text;
            return Localization.translate("qchat." + PHRASES[index]);
        } catch (NumberFormatException ignored) { return text; }
    }

    /** The quick-chat phrase grid. Returns the height consumed (0 when quick chat is closed). */
    static float drawMenu(Game game, WidgetRenderer ui, float x, float y, float width, float scale) {
        if (!game.chat.isOpen()) return 0;
        int cols = 4;
        float gap = 6 * scale;
        float cellW = (width - gap * (cols - 1)) / cols;
        float cellH = 26 * scale;
        // Ceiling division: 16 phrases in 4 columns give 4 rows, and 17 would give 5.
        int rows = (PHRASES.length + cols - 1) / cols;
        for (int i = 0; i < PHRASES.length; i++) {
            float cx = x + (i % cols) * (cellW + gap);
            float cy = y + (i / cols) * (cellH + gap);
            // Index 0 ("ready") and index 2 ("gg") get their own colours; all others share one.
            if (ui.drawSelectable("qchat" + i, cx, cy, cellW, cellH, Localization.translate("qchat." + PHRASES[i]), i == 0 ? 0x93CF5C : i == 2 ? 0xE3AE55 : 0xA8A49A)) {
                game.chat.send(toTag(i));
            }
        }
        // The height includes a trailing gap below the last row.
        return rows * (cellH + gap);
    }
}
