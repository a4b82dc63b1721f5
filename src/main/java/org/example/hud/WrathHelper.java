package org.example.hud;

import org.example.Localization;

/**
 * The wrath level readout colors and descriptions - pure functions of the level.
 */
final class WrathHelper {
    /** The top of the wrath ladder. */
    static final int MAX_LEVEL = 8;

    /**
     * Holds only static helpers and is never instantiated.
     */
    private WrathHelper() {}

    /** "off" at zero, otherwise the level's description line. */
    static String describeLevel(int level) {
        return level <= 0
                ? Localization.translate("wrath.off")
                : Localization.translate("wrath.level", level);
    }

    /** The effect line for a wrath level, clamped to 1..MAX_LEVEL. */
    static String effectKey(int level) {
        // Levels at or below zero read level one's effect line, and levels above MAX_LEVEL read
        // the top line.
        return Localization.translate("wrath." + Math.clamp(level, 1, MAX_LEVEL) + ".fx");
    }

    /** The readout color as the level climbs. */
    static int levelColor(int level) {
        int[] colors = {0x8A7A64, 0xB07A40, 0xC08A50, 0xC8A060, 0xD0B070, 0xE0C070,
                0xF0C860, 0xFFD050, 0xFFE070};
        // Nine colors cover levels 0..MAX_LEVEL, so the clamp keeps the index in range.
        return colors[Math.clamp(level, 0, MAX_LEVEL)];
    }
}
