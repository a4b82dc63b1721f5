/*
 * Holds the fixed catalogue of equippable relics, each constant carrying its rarity, price, stack
 * limit, a star flag, an optional hero binding, an icon glyph and an RGB colour. Callers reach
 * items either directly or by position through byIndex. Display text comes from Localization,
 * using keys built from the lower-cased constant name.
 */
package org.example.hud;

import java.util.Locale;
import org.example.Localization;

/**
 * The equippable relics: rarity, price, stack limit, hero binding, glyph
 * and colour. Texts are keyed "item.<name>.name" / ".fx".
 */
enum Item {
    // common
    MEAD_HORN(0, 15, 0, false, -1, Glyph.HORN, 0xF0C060),
    CHAIN_LINKS(0, 18, 0, false, -1, Glyph.CHAIN, 0xC8D0DC),
    WOLF_BOOTS(0, 18, 0, false, -1, Glyph.BOOT, 0xC89A64),
    WHETSTONE(0, 20, 0, false, -1, Glyph.STONE, 0xB8C0C8),
    LEATHER_WRAP(0, 20, 0, false, -1, Glyph.WRAP, 0xD8A070),
    AMMO_BELT(0, 15, 0, false, -1, Glyph.BELT, 0xE0B050),
    FEHU_RUNE(0, 20, 0, false, -1, Glyph.RUNE, 0x8DFF7A),
    MAGNET_BROOCH(0, 15, 0, false, -1, Glyph.BROOCH, 0xD8E8F8),
    TROLL_BLOOD(0, 25, 0, false, -1, Glyph.DROP, 0x7ADF5A),
    HEALING_DRAUGHT(0, 10, 0, false, -1, Glyph.FLASK, 0xFF6A5A),
    // rare
    BLOOD_FANG(1, 40, 5, false, -1, Glyph.FANG, 0xFF5050),
    EAGLE_EYE(1, 40, 0, false, -1, Glyph.EYE, 0xFFD070),
    SHIELD_WALL(1, 45, 0, false, -1, Glyph.SHIELD, 0x8AB4FF),
    STORM_STEP(1, 45, 2, false, -1, Glyph.BOLT, 0x9AF0FF),
    SILVER_POUCH(1, 35, 0, false, -1, Glyph.POUCH, 0xE8E8F0),
    RAGE_RUNE(1, 45, 0, false, -1, Glyph.RUNE, 0xFF7A3A),
    WOLF_FANGS(1, 40, 0, false, -1, Glyph.FANG, 0xE8DCC0),
    EMBER_CORE(1, 50, 0, true, -1, Glyph.FLAME, 0xFF8A2A),
    // epic
    MJOLNIR_SHARD(2, 80, 1, false, -1, Glyph.HAMMER, 0x9AF0FF),
    GUNGNIR_TIP(2, 75, 1, true, -1, Glyph.SPEAR, 0xFFE0A0),
    DEAD_HAND(2, 80, 0, true, -1, Glyph.HAND, 0xB080FF),
    VALKYRIE_WINGS(2, 70, 1, false, -1, Glyph.WING, 0xF4F8FF),
    IDUNN_APPLE(2, 75, 0, false, -1, Glyph.APPLE, 0xFFD040),
    BERSERKER_PELT(2, 80, 1, true, -1, Glyph.PELT, 0xC06030),
    // legendary
    MEGINGJORD(3, 140, 1, true, -1, Glyph.BELT, 0xFFC040),
    SVALINN(3, 130, 1, true, -1, Glyph.SHIELD, 0xFFE890),
    BRISINGAMEN(3, 140, 1, true, -1, Glyph.RING, 0xFFB0E0),
    SLEIPNIR_SHOE(3, 130, 1, true, -1, Glyph.SHOE, 0xE0E8F0),
    YGGDRASIL_DROP(3, 150, 1, true, -1, Glyph.TREE, 0x7EE05A),
    DRAUPNIR(3, 120, 1, false, -1, Glyph.RING, 0xFFD040),
    // hero-bound
    ANVIL_CORE(2, 70, 1, false, 0, Glyph.HAMMER, 0xFF9A40),
    DWARF_JUG(1, 40, 1, false, 0, Glyph.FLASK, 0xD8A060),
    SWAN_FEATHER(2, 70, 1, false, 1, Glyph.WING, 0xEAF6FF),
    NORN_SPEAR(2, 65, 1, false, 1, Glyph.SPEAR, 0x6AB8FF),
    BEAR_CLAW(1, 45, 1, false, 2, Glyph.FANG, 0xC07A4A),
    BLOOD_MEAD(1, 40, 1, false, 2, Glyph.HORN, 0xD04040),
    RUNE_PEBBLE(1, 45, 1, false, 3, Glyph.STONE, 0xB48AFF),
    NORN_THREAD(2, 60, 1, false, 3, Glyph.RUNE, 0x6AF0FF),
    TRICKSTER_MASK(1, 45, 1, false, 4, Glyph.EYE, 0x3EE07A),
    SERPENT_FANG(2, 70, 1, false, 4, Glyph.FANG, 0x6AFFA0),
    ULLR_SKIS(1, 45, 1, false, 5, Glyph.SHOE, 0xBFF4FF),
    WINTER_HEART(2, 70, 1, false, 5, Glyph.DROP, 0x8AE8FF),
    FALCON_FEATHER(1, 40, 1, false, 6, Glyph.WING, 0xD8A070),
    GOLDEN_TEAR(2, 70, 1, false, 6, Glyph.DROP, 0xFFC85A);

    /**
     * Caching values() once lets byIndex avoid copying the array on every call. Indices follow
     * declaration order, so inserting or reordering constants changes which item each index maps
     * to.
     */
    static final Item[] ALL = values();

    /**
     * These values match the first constructor argument and are listed in the same order as the
     * four entries of RARITY_COLOR.
     */
    static final int COMMON = 0;
    static final int RARE = 1;
    static final int EPIC = 2;
    static final int LEGENDARY = 3;

    /** Display colour per rarity. */
    static final int[] RARITY_COLOR = {0xE8E2D4, 0x4AA8FF, 0xB070FF, 0xFFC040};

    /** Icon shape drawn for an item. */
    enum Glyph {
        HORN, CHAIN, BOOT, STONE, WRAP, BELT, RUNE, BROOCH, DROP, FLASK,
        FANG, EYE, SHIELD, BOLT, POUCH, FLAME, HAMMER, SPEAR, HAND, WING,
        APPLE, PELT, RING, SHOE, TREE
    }

    /** One of COMMON, RARE, EPIC, LEGENDARY. */
    final int rarity;
    final int price;
    final int maxStack;
    final boolean star;
    /** -1 = any hero; otherwise the index of the hero it belongs to. */
    final int hero;
    final Glyph glyph;
    /** The icon's key colour. */
    final int color;

    /**
     * Stores the arguments without checking them, so the table above must keep rarity within 0..3
     * and hero at -1 or a valid hero index.
     */
    Item(int rarity, int price, int maxStack, boolean star, int hero,
         Glyph glyph, int color) {
        this.rarity = rarity;
        this.price = price;
        this.maxStack = maxStack;
        this.star = star;
        this.hero = hero;
        this.glyph = glyph;
        this.color = color;
    }

    /**
     * Bounds-checks instead of throwing: with 44 constants, byIndex(0) gives MEAD_HORN, while
     * byIndex(-1) or byIndex(44) gives null, so callers must handle null.
     */
    static Item byIndex(int index) {
        return index >= 0 && index < ALL.length ? ALL[index] : null;
    }

    String itemKey() {
        return "item." + name().toLowerCase(Locale.ROOT);
    }

    String displayName() {
        return Localization.translate(itemKey() + ".name");
    }

    String fxKey() {
        // Returns the translated effect text for "<key>.fx", not the key itself.
        return Localization.translate(itemKey() + ".fx");
    }

    /**
     * Enum constants are singletons, so the identity comparison is exact.
     */
    boolean isHealingDraught() {
        return this == HEALING_DRAUGHT;
    }
}
