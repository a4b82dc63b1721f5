/*
 * Derives a hero's combat modifiers from its items, deities, traits and talents. recalculate
 * rebuilds each field it assigns on every call, item-based values first, then deity, trait and
 * talent changes on top, then clamps on health, speed, lifesteal and crit. Order matters: talent
 * multipliers scale values already built, and the clamps see the summed totals. Fields recalculate
 * never assigns keep their initial values, and damageReduction turns armor into a multiplier, 15 /
 * (15 + armor), so armor 15 gives 0.5.
 */
package org.example.hud;

/**
 * Per-run modifiers recomputed from a hero's items, deities, perks and
 * blessings. A few values are clamped at the end.
 */
final class UnitStats {
    /**
     * CAP_HEALTH and MAX_SPEED are the upper bounds applied at the end of recalculate.
     */
    static final float CAP_HEALTH = 300f;
    static final float MAX_SPEED = 1.5f;
    static final float MIN_REDUCTION = 0.15f;
    static final float MAX_REDUCTION = 0.6f;

    /**
     * Initial values are neutral, multipliers 1 and bonuses 0, until the first recalculate.
     */
    float maxHealth = 100f;
    float armor;
    float moveSpeed = 1f;
    float attackMult = 1f;
    float defenseMult = 1f;
    float ammoMult = 1f;
    float luck;
    float pickupRadius = 1f;
    float regen;
    float lifestealRate;
    float critChance;
    float silverMult = 1f;
    int extraDashes;
    int extraJumps;
    float rageMult = 1f;
    float critMult = 2f;
    float odinMult = 1f;
    float thorMult = 1f;
    float anvilMult = 1f;
    float freyjaMult = 1f;
    float dwarfMult = 1f;
    int interestCap = 10;
    int extraCapacity;
    float bleedDamage;     // Wolf Fangs

    float bearMult = 1f;   // Bear Claw
    float bloodHeal;       // Blood Mead
    float emberRate;       // Ember Core
    float deadHandMax;     // Dead Hand
    int gungnirTip;        // Gungnir Tip
    boolean mjolnirShard;  // Mjolnir Shard
    boolean winged;        // Valkyrie Wings
    boolean sleipnirBoots; // Sleipnir's Shoe
    boolean svalinnShield; // Svalinn
    boolean brisingamen;   // Brisingamen
    float njordBonus;
    float freyrMult = 1f;

    void recalculate(Building hero) {
        // Example: two Mead Horns and one Idunn Apple give 100 + 30 + 40 = 170 before deity, trait
        // and talent changes.
        maxHealth = 100 + 15 * hero.itemCount(Item.MEAD_HORN)
            + 40 * hero.itemCount(Item.IDUNN_APPLE);
        armor = 2 * hero.itemCount(Item.CHAIN_LINKS) + 6 * hero.itemCount(Item.SHIELD_WALL);
        // One Wolf Boots with two Shield Walls gives 1 + 0.06 - 0.06 = 1.0.
        moveSpeed = 1f + 0.06f * hero.itemCount(Item.WOLF_BOOTS)
            - 0.03f * hero.itemCount(Item.SHIELD_WALL);
        attackMult = 1f + 0.08f * hero.itemCount(Item.WHETSTONE);
        defenseMult = 1f + 0.10f * hero.itemCount(Item.LEATHER_WRAP);
        ammoMult = 1f + 0.30f * hero.itemCount(Item.AMMO_BELT);
        luck = 10 * hero.itemCount(Item.FEHU_RUNE);
        pickupRadius = 1f + 0.60f * hero.itemCount(Item.MAGNET_BROOCH);
        regen = 2 * hero.itemCount(Item.TROLL_BLOOD);
        lifestealRate = 0.03f * hero.itemCount(Item.BLOOD_FANG);
        critChance = 0.08f * hero.itemCount(Item.EAGLE_EYE);
        extraDashes = hero.itemCount(Item.STORM_STEP);
        silverMult = 1f + 0.15f * hero.itemCount(Item.SILVER_POUCH);
        rageMult = 1f + 0.20f * hero.itemCount(Item.RAGE_RUNE);
        bleedDamage = 15 * hero.itemCount(Item.WOLF_FANGS);
        emberRate = 0.10f * hero.itemCount(Item.EMBER_CORE);
        mjolnirShard = hero.hasItem(Item.MJOLNIR_SHARD);
        gungnirTip = hero.itemCount(Item.GUNGNIR_TIP);
        // Capped at 0.80, which four Dead Hands reach.
        deadHandMax = Math.min(0.80f, 0.20f * hero.itemCount(Item.DEAD_HAND));
        // Starts at the wings count; Swan Feather and Njord each add one more below.
        extraJumps = hero.itemCount(Item.VALKYRIE_WINGS);
        winged = hero.hasItem(Item.VALKYRIE_WINGS);
        berserkerPelt = hero.hasItem(Item.BERSERKER_PELT);
        megingjord = hero.hasItem(Item.MEGINGJORD);
        // attackMult is additive: two Whetstones with Megingjord give 1.16 + 0.25 = 1.41, and Tyr
        // adds 0.35 more.
        if (megingjord) attackMult += 0.25f;
        svalinnShield = hero.hasItem(Item.SVALINN);
        brisingamen = hero.hasItem(Item.BRISINGAMEN);
        sleipnirBoots = hero.hasItem(Item.SLEIPNIR_SHOE);
        if (sleipnirBoots) moveSpeed += 0.20f;
        // Draupnir sets 30 and Freyr adds 10 later, so both together give 40.
        interestCap = hero.hasItem(Item.DRAUPNIR) ? 30 : 10;
        extraCapacity = hero.hasItem(Item.DRAUPNIR) ? 1 : 0;
        anvilMult = hero.hasItem(Item.ANVIL_CORE) ? 1.30f : 1f;
        dwarfMult = hero.hasItem(Item.DWARF_JUG) ? 2.0f : 1f;
        if (hero.hasItem(Item.SWAN_FEATHER)) {
            extraJumps++; moveSpeed += 0.10f;
        }
        bearMult = hero.hasItem(Item.BEAR_CLAW) ? 2.0f : 1f;
        bloodHeal = hero.hasItem(Item.BLOOD_MEAD) ? 5f : 0f;
        if (hero.hasItem(Item.RUNE_PEBBLE)) critChance += 0.10f;
        if (hero.hasItem(Item.NORN_THREAD)) luck += 20f;
        if (hero.hasItem(Item.ULLR_SKIS)) moveSpeed += 0.05f;
        thorMult = hero.hasDeity(GiftType.THOR) ? 1.4f : 1f;
        freyjaMult = hero.hasDeity(GiftType.FREYJA) ? 1.5f : 1f;
        // Golden Tear adds whether or not Freyja is taken: 1.8 with her, 1.3 without.
        freyjaMult += hero.hasItem(Item.GOLDEN_TEAR) ? 0.30f : 0f;
        odinMult = hero.hasDeity(GiftType.ODIN) ? 1.5f : 1f;
        if (hero.hasDeity(GiftType.TYR)) { maxHealth -= 30f; attackMult += 0.35f; }
        // Reset first because njordBonus is built only from additions below.
        njordBonus = 0f;
        if (hero.hasDeity(GiftType.NJORD)) { extraJumps++; njordBonus += 0.20f; }
        if (hero.hasDeity(GiftType.BALDR)) maxHealth += 50f;
        if (hero.hasDeity(GiftType.SKADI)) moveSpeed += 0.15f;
        freyrMult = hero.hasDeity(GiftType.FREYR) ? 1.5f : 1f;
        if (hero.hasDeity(GiftType.FREYR)) interestCap += 10;
        critMult = hero.hasDeity(GiftType.LOKI) ? 3f : 2f;
        if (hero.hasTrait(Trait.HEALTH)) maxHealth += 15f;
        if (hero.hasTrait(Trait.ARMOR)) armor += 2f;
        if (hero.hasTalent(Talent.BROKK_ARMOR)) armor += 3f;
        if (hero.hasTalent(Talent.BROKK_SILVER)) silverMult += 0.10f;
        if (hero.hasTalent(Talent.HILDA_AIR_DAMAGE)) njordBonus += 0.15f;
        if (hero.hasTalent(Talent.HILDA_EXTRA_DASH)) {
            extraDashes++; maxHealth -= 10f;
        }
        // Multiplies the deity value, so Odin with this talent gives 1.5 × 1.25 = 1.875; it must
        // follow the line that sets odinMult.
        if (hero.hasTalent(Talent.HILDA_HEADSHOT)) odinMult *= 1.25f;
        if (hero.hasTalent(Talent.ULF_KILL_HEAL)) maxHealth -= 10f;
        // Scales the item total before the cap: three Blood Fangs give 0.09 × 1.5 = 0.135, four
        // give 0.18, cut to 0.15 below.
        if (hero.hasTalent(Talent.ULF_LIFESTEAL)) lifestealRate *= 1.5f;
        if (hero.hasTalent(Talent.SIGRUN_LUCK)) luck += 15f;
        knockback = hero.hasItem(Item.BEAR_CLAW);
        // Example: two Leather Wraps give defenseMult 1.2 and so a scale of about 0.833.
        damageTakenScale = 1f / defenseMult;
        // Tyr's -30 on the base 100 gives 70, inside 30..300; a bare hero with many penalties
        // still keeps 30.
        maxHealth = Math.clamp(maxHealth, 30f, CAP_HEALTH);
        moveSpeed = Math.clamp(moveSpeed, 0.7f, MAX_SPEED);
        lifestealRate = Math.min(0.15f, lifestealRate);
        // Four Eagle Eyes plus Rune Pebble give 0.42; eight Eagle Eyes would give 0.64, cut to
        // 0.6.
        critChance = Math.min(0.6f, critChance);
    }

    /** Berserker Pelt. */
    boolean berserkerPelt;
    /**
     * Also adds 0.25 to attackMult in recalculate.
     */
    boolean megingjord;

    /** Damage multiplier from armor; more armor gives diminishing returns. */
    float damageReduction() { return 15f / (15f + Math.max(0f, armor)); }

    // The run modifiers the run code reads that no item, gift, oath or talent changes yet keep
    // their neutral values; Bear Claw's knockback and Leather Wrap's damage taken are set above.
    boolean knockback;
    float damageTakenScale = 1f;
    float unshieldedBonus, rallyHeal;
    float surtrDamage = 1f, waveSilverScale = 1f, potionScale = 1f, healScale = 1f, shotScale = 1f;
    int silverOnKill;
}
