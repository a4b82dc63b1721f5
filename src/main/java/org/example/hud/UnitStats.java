package org.example.hud;

/**
 * Per-run modifiers recomputed from a hero's items, deities, perks and
 * blessings. A few values are clamped at the end.
 */
final class UnitStats {
    static final float CAP_HEALTH = 300f;
    static final float MAX_SPEED = 1.5f;
    static final float MIN_REDUCTION = 0.15f;
    static final float MAX_REDUCTION = 0.6f;

    float maxHealth = 100f;
    float armor;
    float moveSpeed = 1f;
    float attackMult = 1f;
    float defenseMult = 1f;
    float staminaMult = 1f;
    float regen;
    float dashMult = 1f;
    float thornsFlat;
    float lifestealRate;
    float dodgeChance;
    float silverMult = 1f;
    int extraDashes;
    int extraJumps;
    float rageMult = 1f;
    float spawnMult = 2f;
    float odinMult = 1f;
    float thorMult = 1f;
    float anvilMult = 1f;
    float freyjaMult = 1f;
    float dwarfMult = 1f;
    int capacity = 10;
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

    void recalculate(Building player) {
        maxHealth = 100 + 15 * player.itemCount(Item.MEAD_HORN)
            + 40 * player.itemCount(Item.IDUNN_APPLE);
        armor = 2 * player.itemCount(Item.CHAIN_LINKS) + 6 * player.itemCount(Item.SHIELD_WALL);
        moveSpeed = 1f + 0.06f * player.itemCount(Item.WOLF_BOOTS)
            - 0.03f * player.itemCount(Item.SHIELD_WALL);
        attackMult = 1f + 0.08f * player.itemCount(Item.WHETSTONE);
        defenseMult = 1f + 0.10f * player.itemCount(Item.LEATHER_WRAP);
        staminaMult = 1f + 0.30f * player.itemCount(Item.AMMO_BELT);
        regen = 10 * player.itemCount(Item.FEHU_RUNE);
        dashMult = 1f + 0.60f * player.itemCount(Item.MAGNET_BROOCH);
        thornsFlat = 2 * player.itemCount(Item.TROLL_BLOOD);
        lifestealRate = 0.03f * player.itemCount(Item.BLOOD_FANG);
        dodgeChance = 0.08f * player.itemCount(Item.EAGLE_EYE);
        extraDashes = player.itemCount(Item.STORM_STEP);
        silverMult = 1f + 0.15f * player.itemCount(Item.SILVER_POUCH);
        rageMult = 1f + 0.20f * player.itemCount(Item.RAGE_RUNE);
        bleedDamage = 15 * player.itemCount(Item.WOLF_FANGS);
        emberRate = 0.10f * player.itemCount(Item.EMBER_CORE);
        mjolnirShard = player.hasItem(Item.MJOLNIR_SHARD);
        gungnirTip = player.itemCount(Item.GUNGNIR_TIP);
        deadHandMax = Math.min(0.80f, 0.20f * player.itemCount(Item.DEAD_HAND));
        extraJumps = player.itemCount(Item.VALKYRIE_WINGS);
        winged = player.hasItem(Item.VALKYRIE_WINGS);
        berserkerPelt = player.hasItem(Item.BERSERKER_PELT);
        meginjord = player.hasItem(Item.MEGINGJORD);
        if (meginjord) attackMult += 0.25f;
        svalinnShield = player.hasItem(Item.SVALINN);
        brisingamen = player.hasItem(Item.BRISINGAMEN);
        sleipnirBoots = player.hasItem(Item.SLEIPNIR_SHOE);
        if (sleipnirBoots) moveSpeed += 0.20f;
        capacity = player.hasItem(Item.DRAUPNIR) ? 30 : 10;
        extraCapacity = player.hasItem(Item.DRAUPNIR) ? 1 : 0;
        anvilMult = player.hasItem(Item.ANVIL_CORE) ? 1.30f : 1f;
        dwarfMult = player.hasItem(Item.DWARF_JUG) ? 2.0f : 1f;
        if (player.hasItem(Item.SWAN_FEATHER)) {
            extraJumps++; moveSpeed += 0.10f;
        }
        bearMult = player.hasItem(Item.BEAR_CLAW) ? 2.0f : 1f;
        bloodHeal = player.hasItem(Item.BLOOD_MEAD) ? 5f : 0f;
        if (player.hasItem(Item.RUNE_PEBBLE)) dodgeChance += 0.10f;
        if (player.hasItem(Item.NORN_THREAD)) regen += 20f;
        if (player.hasItem(Item.ULLR_SKIS)) moveSpeed += 0.05f;
        thorMult = player.hasDeity(GiftType.THOR) ? 1.4f : 1f;
        freyjaMult = player.hasDeity(GiftType.FREYJA) ? 1.5f : 1f;
        freyjaMult += player.hasItem(Item.GOLDEN_TEAR) ? 0.30f : 0f;
        odinMult = player.hasDeity(GiftType.ODIN) ? 1.5f : 1f;
        if (player.hasDeity(GiftType.TYR)) { maxHealth -= 30f; attackMult += 0.35f; }
        njordBonus = 0f;
        if (player.hasDeity(GiftType.NJORD)) { extraJumps++; njordBonus += 0.20f; }
        if (player.hasDeity(GiftType.BALDR)) maxHealth += 50f;
        if (player.hasDeity(GiftType.SKADI)) moveSpeed += 0.15f;
        freyrMult = player.hasDeity(GiftType.FREYR) ? 1.5f : 1f;
        if (player.hasDeity(GiftType.FREYR)) capacity += 10;
        spawnMult = player.hasDeity(GiftType.LOKI) ? 3f : 2f;
        if (player.hasTrait(Trait.HEALTH)) maxHealth += 15f;
        if (player.hasTrait(Trait.ARMOR)) armor += 2f;
        if (player.hasTalent(Talent.BROKK_ARMOR)) armor += 3f;
        if (player.hasTalent(Talent.BROKK_SILVER)) silverMult += 0.10f;
        if (player.hasTalent(Talent.HILDA_AIR_DAMAGE)) njordBonus += 0.15f;
        if (player.hasTalent(Talent.HILDA_EXTRA_DASH)) {
            extraDashes++; maxHealth -= 10f;
        }
        if (player.hasTalent(Talent.HILDA_HEADSHOT)) odinMult *= 1.25f;
        if (player.hasTalent(Talent.ULF_KILL_HEAL)) maxHealth -= 10f;
        if (player.hasTalent(Talent.ULF_LIFESTEAL)) lifestealRate *= 1.5f;
        if (player.hasTalent(Talent.SIGRUN_LUCK)) regen += 15f;
        knockback = player.hasItem(Item.BEAR_CLAW);
        damageTakenScale = 1f / defenseMult;
        maxHealth = Math.clamp(maxHealth, 30f, CAP_HEALTH);
        moveSpeed = Math.clamp(moveSpeed, 0.7f, MAX_SPEED);
        lifestealRate = Math.min(0.15f, lifestealRate);
        dodgeChance = Math.min(0.6f, dodgeChance);
    }

    /** Berserker Pelt. */
    boolean berserkerPelt;
    boolean meginjord;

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
