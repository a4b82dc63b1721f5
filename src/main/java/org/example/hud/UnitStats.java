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

    void recalculate(Player3 player) {
        maxHealth = 100 + 15 * player.itemCount(Artifact.MEAD_HORN)
            + 40 * player.itemCount(Artifact.IDUNN_APPLE);
        armor = 2 * player.itemCount(Artifact.CHAIN_LINKS) + 6 * player.itemCount(Artifact.SHIELD_WALL);
        moveSpeed = 1f + 0.06f * player.itemCount(Artifact.WOLF_BOOTS)
            - 0.03f * player.itemCount(Artifact.SHIELD_WALL);
        attackMult = 1f + 0.08f * player.itemCount(Artifact.WHETSTONE);
        defenseMult = 1f + 0.10f * player.itemCount(Artifact.LEATHER_WRAP);
        staminaMult = 1f + 0.30f * player.itemCount(Artifact.AMMO_BELT);
        regen = 10 * player.itemCount(Artifact.FEHU_RUNE);
        dashMult = 1f + 0.60f * player.itemCount(Artifact.MAGNET_BROOCH);
        thornsFlat = 2 * player.itemCount(Artifact.TROLL_BLOOD);
        lifestealRate = 0.03f * player.itemCount(Artifact.BLOOD_FANG);
        dodgeChance = 0.08f * player.itemCount(Artifact.EAGLE_EYE);
        extraDashes = player.itemCount(Artifact.STORM_STEP);
        silverMult = 1f + 0.15f * player.itemCount(Artifact.SILVER_POUCH);
        rageMult = 1f + 0.20f * player.itemCount(Artifact.RAGE_RUNE);
        bleedDamage = 15 * player.itemCount(Artifact.WOLF_FANGS);
        emberRate = 0.10f * player.itemCount(Artifact.EMBER_CORE);
        mjolnirShard = player.hasItem(Artifact.MJOLNIR_SHARD);
        gungnirTip = player.itemCount(Artifact.GUNGNIR_TIP);
        deadHandMax = Math.min(0.80f, 0.20f * player.itemCount(Artifact.DEAD_HAND));
        extraJumps = player.itemCount(Artifact.VALKYRIE_WINGS);
        winged = player.hasItem(Artifact.VALKYRIE_WINGS);
        berserkerPelt = player.hasItem(Artifact.BERSERKER_PELT);
        meginjord = player.hasItem(Artifact.MEGINGJORD);
        if (meginjord) attackMult += 0.25f;
        svalinnShield = player.hasItem(Artifact.SVALINN);
        brisingamen = player.hasItem(Artifact.BRISINGAMEN);
        sleipnirBoots = player.hasItem(Artifact.SLEIPNIR_SHOE);
        if (sleipnirBoots) moveSpeed += 0.20f;
        capacity = player.hasItem(Artifact.DRAUPNIR) ? 30 : 10;
        extraCapacity = player.hasItem(Artifact.DRAUPNIR) ? 1 : 0;
        anvilMult = player.hasItem(Artifact.ANVIL_CORE) ? 1.30f : 1f;
        dwarfMult = player.hasItem(Artifact.DWARF_JUG) ? 2.0f : 1f;
        if (player.hasItem(Artifact.SWAN_FEATHER)) {
            extraJumps++; moveSpeed += 0.10f;
        }
        bearMult = player.hasItem(Artifact.BEAR_CLAW) ? 2.0f : 1f;
        bloodHeal = player.hasItem(Artifact.BLOOD_MEAD) ? 5f : 0f;
        if (player.hasItem(Artifact.RUNE_PEBBLE)) dodgeChance += 0.10f;
        if (player.hasItem(Artifact.NORN_THREAD)) regen += 20f;
        if (player.hasItem(Artifact.ULLR_SKIS)) moveSpeed += 0.05f;
        thorMult = player.hasDeity(Deity.THOR) ? 1.4f : 1f;
        freyjaMult = player.hasDeity(Deity.FREYJA) ? 1.5f : 1f;
        freyjaMult += player.hasItem(Artifact.GOLDEN_TEAR) ? 0.30f : 0f;
        odinMult = player.hasDeity(Deity.ODIN) ? 1.5f : 1f;
        if (player.hasDeity(Deity.TYR)) { maxHealth -= 30f; attackMult += 0.35f; }
        njordBonus = 0f;
        if (player.hasDeity(Deity.NJORD)) { extraJumps++; njordBonus += 0.20f; }
        if (player.hasDeity(Deity.BALDR)) maxHealth += 50f;
        if (player.hasDeity(Deity.SKADI)) moveSpeed += 0.15f;
        freyrMult = player.hasDeity(Deity.FREYR) ? 1.5f : 1f;
        if (player.hasDeity(Deity.FREYR)) capacity += 10;
        spawnMult = player.hasDeity(Deity.LOKI) ? 3f : 2f;
        if (player.hasPerk(Perk.HEALTH)) maxHealth += 15f;
        if (player.hasPerk(Perk.ARMOR)) armor += 2f;
        if (player.hasBlessing(Blessing.BROKK_ARMOR)) armor += 3f;
        if (player.hasBlessing(Blessing.BROKK_SILVER)) silverMult += 0.10f;
        if (player.hasBlessing(Blessing.HILDA_AIR_DAMAGE)) njordBonus += 0.15f;
        if (player.hasBlessing(Blessing.HILDA_EXTRA_DASH)) {
            extraDashes++; maxHealth -= 10f;
        }
        if (player.hasBlessing(Blessing.HILDA_HEADSHOT)) odinMult *= 1.25f;
        if (player.hasBlessing(Blessing.ULF_KILL_HEAL)) maxHealth -= 10f;
        if (player.hasBlessing(Blessing.ULF_LIFESTEAL)) lifestealRate *= 1.5f;
        if (player.hasBlessing(Blessing.SIGRUN_LUCK)) regen += 15f;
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
}
