package org.example.hud;

import org.example.Localization;

/**
 * What the mode picker and the mode intro show of each mode: its texts ("mode.KEY", ".intro",
 * ".play", ".win", ".tip", ".cue1".. in the bundles), its colour, badge symbol and picture. The
 * ids are the picker's: -1 party, -2 co-op waves, 0..11 the modes of {@link ModeController}, -3
 * and -4 ranked free for all and ranked team deathmatch.
 */
final class ModeCatalog {
    private ModeCatalog() {}

    /**
     * One mode: id, text key, colour (0xRRGGBB), badge symbol, picture (SceneRenderer's scene,
     * -1 the spinner), a ranked mode, played in teams, and the glyphs of its cue lines.
     */
    record ModeInfo(int id, String key, int color, int symbol, int slot, boolean isHeadline, boolean teams, int[] cues) {
        String title() { return text("mode." + key); }
        String blurb() { return text("mode." + key + ".intro"); }
        String howToPlay() { return text("mode." + key + ".play"); }
        String howToWin() { return text("mode." + key + ".win"); }
        String tip() { return text("mode." + key + ".tip"); }
        /** The tag beside the title: ranked modes say so; others have none. */
        String signatureLabel() { return isHeadline ? text("ranked.tag") : ""; }
        /** The text of cue line i (its glyph is cues()[i]). */
        String cueText(int i) { return text("mode." + key + ".cue" + (i + 1)); }
    }

    private static String text(String key) {
        return Localization.translate(key);
    }

    // Cue glyphs of WeatherIconPainter.drawGlyph.
    private static final int SWORDS = 0, TEAM = 1, TIME = 2, PLUS = 3, EYE = 4, NONE = 5, DROP = 6, LEVELS = 7, FLAG = 8, PODIUM = 9;

    private static final ModeInfo PARTY = new ModeInfo(-1, "party", 0xC9A14E, -1, -1, false, false, new int[]{LEVELS, PODIUM});
    private static final ModeInfo COOP = new ModeInfo(-2, "coop", 0x6FA86A, -2, -2, false, true, new int[]{LEVELS, PLUS});
    private static final ModeInfo RANKED_FFA = new ModeInfo(-3, "ranked_ffa", 0xF5C542, 0, 0, true, false, new int[]{TEAM, PODIUM});
    private static final ModeInfo RANKED_TDM = new ModeInfo(-4, "ranked_tdm", 0xF5C542, 1, 1, true, true, new int[]{TEAM, PODIUM});
    /** The modes 0..11, in ModeController's order (MODE_NAMES). */
    private static final ModeInfo[] MODES = {
        new ModeInfo(0, "ffa", 0xD9573B, 0, 0, false, false, new int[]{SWORDS, NONE}),
        new ModeInfo(1, "tdm", 0x4A8FD9, 1, 1, false, true, new int[]{TEAM, SWORDS}),
        new ModeInfo(2, "gungame", 0xE3AE55, 2, 2, false, false, new int[]{LEVELS, SWORDS}),
        new ModeInfo(3, "oddball", 0xB8B0A0, 3, 3, false, false, new int[]{EYE, TIME}),
        new ModeInfo(4, "oddballteam", 0x9AA8B8, 4, 4, false, true, new int[]{TEAM, TIME}),
        new ModeInfo(5, "infection", 0x6FBF6A, 5, 5, false, true, new int[]{DROP, TIME}),
        new ModeInfo(6, "spleef", 0x8FC7E8, 6, 6, false, false, new int[]{DROP, NONE}),
        new ModeInfo(7, "ctf", 0xD94A4A, 7, 7, false, true, new int[]{FLAG, FLAG}),
        new ModeInfo(8, "siege", 0xA0724A, 8, 8, false, true, new int[]{SWORDS, TIME}),
        new ModeInfo(9, "souls", 0x8F7AD9, 9, 9, false, false, new int[]{DROP, PLUS}),
        new ModeInfo(10, "thing", 0xC98A4E, -3, 10, false, false, new int[]{EYE, TIME}),
        new ModeInfo(11, "loki", 0x3EE07A, -4, 11, false, false, new int[]{EYE, PODIUM}),
    };

    /** The mode of a picker id; an unknown id reads as free for all. */
    static ModeInfo forId(int id) {
        return switch (id) {
            case -1 -> PARTY;
            case -2 -> COOP;
            case -3 -> RANKED_FFA;
            case -4 -> RANKED_TDM;
            default -> id >= 0 && id < MODES.length ? MODES[id] : MODES[0];
        };
    }

    /**
     * The playstyle chips of a card: co-op, teams or solo; for the versus modes the lobby's time
     * limit; and the ranked tag.
     */
    static String[] chipsFor(ModeInfo mode, Game game) {
        java.util.List<String> chips = new java.util.ArrayList<>();
        chips.add(mode.id() == -2 ? text("common.coop") : text(mode.teams() ? "ms.chip.teams" : "ms.chip.solo"));
        if (mode.id() != -2) {
            int seconds = game.settings.matchTime;
            chips.add(seconds > 0 ? Localization.translate("lobby.min", Math.max(1, seconds / 60)) : text("lobby.no_limit"));
        }
        if (mode.isHeadline()) chips.add(text("ranked.tag"));
        return chips.toArray(new String[0]);
    }
}
