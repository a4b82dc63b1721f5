/*
 * Lists the gift kinds, each with a color value and localized name and effect text looked up
 * through keys such as "gift.thor.name". byIndex returns null for an out-of-range index.
 */
package org.example.hud;

import java.util.Locale;

import org.example.Localization;

enum GiftType {
    THOR(0xFFD040), FREYJA(0xFF9AD0), ODIN(0x9AF0FF), TYR(0xFF6A4A),
    NJORD(0x7AD8FF), HEL(0xB080FF), BALDR(0xFFF0B0), SKADI(0xD8F0FF),
    FREYR(0x9AFF7A), LOKI(0x7AFF9A), SURTR(0xFF7A2A), BRAGI(0xE0C080);

    static final GiftType[] ALL = values();
    /**
     * Equals 9; it marks the ordinal position of LOKI in the declaration order, so reordering the
     * constants changes it.
     */
    static final int SAGA_FROM = LOKI.ordinal();
    final int color;

    GiftType(int color) { this.color = color; }

    static GiftType byIndex(int index) {
        return index < 0 || index >= ALL.length ? null : ALL[index];
    }

    String getKey() { return "gift." + name().toLowerCase(Locale.ROOT); }

    String getName() { return Localization.translate(getKey() + ".name"); }

    String getEffect() { return Localization.translate(getKey() + ".fx"); }
}
