/*
 * Hero talents are declared in a fixed order so that each ordinal encodes hero, tier and side. The
 * accessors decode an ordinal into those three indices, and `of` rebuilds the ordinal from them.
 * Each constant's name also yields its localization keys. Constants must therefore be added in
 * complete groups of ten, in tier order, or every later talent shifts.
 */
package org.example.hud;

import java.util.Locale;

import org.example.Localization;

/** Hero talents: ten per hero, laid out as five tiers of two. */
enum Talent {
    /* -- BROKK ----------------------------------------------- */
    BROKK_ARMOR,
    BROKK_BLAST_CHARGE,
    BROKK_CHEAP_TIERS,
    BROKK_LANDING_QUAKE,
    BROKK_SLAM_RADIUS,
    BROKK_AFTERSHOCK,
    BROKK_SILVER,
    BROKK_ROOTED,
    BROKK_START_TIER,
    BROKK_LAST_STAND,

    /* -- HILDA ----------------------------------------------- */
    HILDA_GLIDE,
    HILDA_FEATHERS,
    HILDA_AIR_DAMAGE,
    HILDA_AIR_KILL_DASH,
    HILDA_LONG_BEAM,
    HILDA_TWIN_BEAM,
    HILDA_HEADSHOT,
    HILDA_EXTRA_DASH,
    HILDA_REVIVE,
    HILDA_GLIDE_MAGNET,

    /* -- ULF ------------------------------------------------- */
    ULF_KILL_HEAL,
    ULF_OVERHEAL_SHIELD,
    ULF_GLORY_SILVER,
    ULF_KILL_FRENZY,
    ULF_LONG_OVERDRIVE,
    ULF_OVERDRIVE_KILLS,
    ULF_LIFESTEAL,
    ULF_LOW_HP_FIRE,
    ULF_UNSTOPPABLE,
    ULF_OVERDRIVE_SHOCK,

    /* -- SIGRUN ---------------------------------------------- */
    SIGRUN_FAST_PULSE,
    SIGRUN_LONG_PULSE,
    SIGRUN_MARKED_DAMAGE,
    SIGRUN_PULSE_LOOT,
    SIGRUN_STRONG_HOLE,
    SIGRUN_TWIN_HOLE,
    SIGRUN_LUCK,
    SIGRUN_FREE_REROLL,
    SIGRUN_FREE_LOCKS,
    SIGRUN_HEALING_HOLE,

    /* -- LOKI ------------------------------------------------ */
    LOKI_LONG_DECOY,
    LOKI_DECOY_BLAST,
    LOKI_FAR_BLINK,
    LOKI_TWIN_BLINK,
    LOKI_LONG_SPELL,
    LOKI_MORE_CLONES,
    LOKI_SHADOW_STRIKE,
    LOKI_BURNING_IMAGES,
    LOKI_CLOAK_HEAL,
    LOKI_ESCAPE,

    /* -- SKADI ----------------------------------------------- */
    SKADI_THIRD_TRAP,
    SKADI_BIG_TRAPS,
    SKADI_FAST_SLIDE,
    SKADI_SLIDE_FROST,
    SKADI_LONG_WINTER,
    SKADI_WIDE_WINTER,
    SKADI_COLD_KILLER,
    SKADI_QUICK_TRAPS,
    SKADI_SHATTER_HEAL,
    SKADI_ICE_ARMOR,

    /* -- FREYJA ---------------------------------------------- */
    FREYJA_WIDE_GRACE,
    FREYJA_STRONG_GRACE,
    FREYJA_LONG_FLIGHT,
    FREYJA_HARD_DIVE,
    FREYJA_MORE_SPIRITS,
    FREYJA_LONG_HOST,
    FREYJA_KILL_BLOOM,
    FREYJA_QUICK_FLIGHT,
    FREYJA_MEADOW_WARD,
    FREYJA_FIERCE_SPIRITS;

    /**
     * `values()` builds a new array on each call, so `of` indexes this cached copy instead.
     */
    static final Talent[] ALL = values();
    /** Level for each tier. */
    static final int[] LEVEL = {3, 6, 9, 12, 15};
    /**
     * With five tiers, each hero spans ten ordinals, so this length drives all of the index
     * arithmetic below.
     */
    static final int TIERS = LEVEL.length;

    /** Index of the talent's hero (ten talents per hero). */
    int getTier() { return ordinal() / (TIERS * 2); }
    /** Tier within the hero, 0..4. */
    int getLevel() { return ordinal() / 2 % TIERS; }
    /** Which of the tier's two talents, 0 or 1. */
    int getSide() { return ordinal() % 2; }

    static Talent of(int tier, int level, int side) {
        // Worked example: `of(2, 1, 1)` gives 2*10 + 2 + 1 = 23, which is `ULF_KILL_FRENZY`, and
        // decoding 23 gives back 2, 1 and 1. Only the sum is checked: `of(0, 5, 0)` lands on
        // ordinal 10, `HILDA_GLIDE`, and only sums outside 0..69 throw.
        return ALL[tier * TIERS * 2 + level * 2 + side];
    }

    /**
     * For example, this gives "talent.ulf_kill_frenzy". `Locale.ROOT` keeps the lowercasing the
     * same under any default locale, and renaming a constant changes its keys.
     */
    String getKey() { return "talent." + name().toLowerCase(Locale.ROOT); }
    String getName() { return Localization.translate(getKey() + ".name"); }
    String getFx() { return Localization.translate(getKey() + ".fx"); }
}
