/*
 * Builds a Building as a run hero, sets its item counts and its gift, perk and talent bit masks,
 * and checks what stats.recalculate derives from them. Every change is followed by another
 * recalculate before the values are read.
 */
package org.example.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** A run hero's stats as UnitStats recomputes them from items, gifts, oaths and talents. */
class RunHeroStatsTest {

    @Test
    void itemsGiftsAndOathsAddUpAndClamp() {
        Building hero = new Building(3);
        // Item counts are indexed by the item's ordinal. Gifts, perks and talents are bit masks
        // with one bit per ordinal.
        hero.itemCounts[Item.MEAD_HORN.ordinal()] = 2;
        hero.itemCounts[Item.IDUNN_APPLE.ordinal()] = 1;
        hero.giftMask |= 1 << GiftType.TYR.ordinal();
        hero.perks |= 1 << Trait.HEALTH.ordinal();
        hero.stats.recalculate(hero);
        // 100 + 2 * 15 + 40, Tyr takes 30 and gives +35 % attack, the oath adds 15.
        assertEquals(155f, hero.stats.maxHealth, 1e-4f);
        assertEquals(1.35f, hero.stats.attackMult, 1e-4f);

        // Twenty of each item push the stats past their limits. The asserted values are where
        // recalculate clamps them: the health cap, a move speed of 0.7 and lifesteal of 0.15.
        hero.itemCounts[Item.IDUNN_APPLE.ordinal()] = 20;
        hero.itemCounts[Item.SHIELD_WALL.ordinal()] = 20;
        hero.itemCounts[Item.BLOOD_FANG.ordinal()] = 20;
        hero.stats.recalculate(hero);
        assertEquals(UnitStats.CAP_HEALTH, hero.stats.maxHealth, 1e-4f);
        assertEquals(0.7f, hero.stats.moveSpeed, 1e-4f);
        assertEquals(0.15f, hero.stats.lifestealRate, 1e-4f);
        // Armor 120 from the shield walls: 15 / (15 + 120).
        assertEquals(15f / 135f, hero.stats.damageReduction(), 1e-4f);
    }

    @Test
    void talentsCountOnlyWhenTaken() {
        Building hero = new Building(0);
        hero.stats.recalculate(hero);
        assertEquals(0f, hero.stats.armor, 1e-4f);
        // The talent mask is a long, so the shift uses 1L. An int shift would wrap for ordinals of
        // 32 and up.
        hero.talents |= 1L << Talent.BROKK_ARMOR.ordinal();
        hero.stats.recalculate(hero);
        assertEquals(3f, hero.stats.armor, 1e-4f);
    }
}
