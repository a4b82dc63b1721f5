package org.example.hud;

import java.util.Locale;

/** Numbers as the menus show them. */
final class TextFormat {
    private TextFormat() {
    }

    /** Digits in groups of three: 1250 shows as "1,250". */
    static String number(int value) {
        return String.format(Locale.ROOT, "%,d", value);
    }
}
