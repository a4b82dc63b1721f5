/*
 * Lists the weapon enchants; each one is fixed to one of three slots and carries a golden flag and
 * a colour value. Their display strings resolve through localization keys built from the lowercase
 * constant name.
 */
package org.example.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.example.Localization;

/** Weapon enchant catalog, grouped into slots 0-2; some enchants are golden. */
enum Enchant {
    KEEN(0, false, 0xE8E0D0),
    SWIFT(0, false, 0x9AF0FF),
    DEEP(0, false, 0xC8A870),
    EMBER(1, false, 0xFF8A2A),
    THUNDER(1, false, 0x7AD8FF),
    LEECH(1, false, 0xE04A4A),
    EXECUTE(2, false, 0xB05AE0),
    GIANT(2, false, 0x6AC050),
    GREED(2, false, 0xF0C040),
    ODIN(2, true, 0xFFD24A),
    MJOLNIR(2, true, 0xFFE890);

    final int slot;
    final boolean golden;
    final int color;

    Enchant(int slot, boolean golden, int color) {
        this.slot = slot;
        this.golden = golden;
        this.color = color;
    }

    String getName() {
        return Localization.translate("enchant." + name().toLowerCase(Locale.ROOT) + ".name");
    }

    String getEffect() {
        return Localization.translate("enchant." + name().toLowerCase(Locale.ROOT) + ".fx");
    }

    /**
     * Ids are ordinals into ALL. Any id outside the range gives null instead of throwing, so
     * callers must handle null.
     */
    static Enchant byId(int id) {
        return id >= 0 && id < ALL.length ? ALL[id] : null;
    }

    static final Enchant[] ALL = values();
    /**
     * Both tables are indexed by slot 0-2; a slot 2 enchant reads price 160 and level 4.
     */
    static final int[] SLOT_PRICE = {40, 90, 160};
    static final int[] SLOT_LEVEL = {2, 3, 4};

    static List<Enchant> bySlot(int slot) {
        // Returns a fresh list in declaration order. An unknown slot gives an empty list.
        List<Enchant> out = new ArrayList<>();
        for (var e : ALL) if (e.slot == slot) out.add(e);
        return out;
    }

    /** Golden enchants */
    static List<Enchant> goldenEnchants() {
        List<Enchant> out = new ArrayList<>();
        for (var e : ALL) if (e.golden) out.add(e);
        return out;
    }
}
