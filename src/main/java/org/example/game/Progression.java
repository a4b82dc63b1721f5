/*
 * Sets the shared rules for XP and unlocks: the XP cost of each level, how match results turn into
 * XP, and how account and character levels map to bits of an unlock mask. Profile calls these to
 * level up, to validate loadouts and to derive the masks it serializes. Everything here is static
 * and keeps no state; the only outside input is the system clock in currentEpochDay.
 */
package org.example.game;

import java.time.LocalDate;

public final class Progression {
    private Progression() {
    }

    public static final int maxLevel = 99;

    public static final String[] characterNames = {"Brokk", "Hilda", "Ulf", "Sigrun"};
    public static final int brokkIndex = 0;
    public static final int hildaIndex = 1;
    public static final int ulfIndex = 2;
    public static final int sigrunIndex = 3;
    public static final int characterCount = 4;

    public static final int[] unlockWaveThresholds = {1, 1, 5, 10, 15};
    public static final int[] upgradeLevelThresholds = {1, 2, 4, 6};
    public static final int[] emoteLevelThresholds = {1, 3, 5};

    public static final int xpCap = 100;
    public static final int xpMaxLevelCap = 1000;

    private static final int unlockBitBase = 8;
    private static final int unlockBitsPerCharacter = 5;

    /**
     * The cost grows by 40 per level from 100: level 1 costs 100 and level 5 costs 260. Levels
     * below 1 cost the same as level 1, and from maxLevel on the cost is 0, which stops the
     * level-up loops.
     */
    public static int xpForLevel(int level) {
        if (level >= maxLevel) return 0;
        return xpCap + 40 * (Math.max(1, level) - 1);
    }

    /**
     * Sums the costs of every level below the given one, capped at maxLevel; for example, level 3
     * gives 100 + 140 = 240.
     */
    public static long totalXpBefore(int level) {
        long total = 0;
        for (int lv = 1; lv < Math.min(level, maxLevel); lv++) {
            total += xpForLevel(lv);
        }
        return total;
    }

    /**
     * Example: 3 kills, 1250 damage, counted wave 4, a win and a streak of 2 give 25 + 30 + 36 +
     * 120 + 60 + 30 = 301. Damage counts per full 100, at most 100 of them, and the sum is done in
     * long and capped at Integer.MAX_VALUE.
     */
    public static int computeXpGain(boolean waveCounted, int kills, int damage, int wave, boolean won, int streak) {
        long xp = 25
                + 10L * Math.max(0, kills)
                + 3L * Math.min(Math.max(0, damage) / 100, 100)
                + (waveCounted ? 30L * Math.max(0, wave) : 0)
                + (won ? 60 : 0)
                + 15L * Math.max(0, streak);
        return (int) Math.min(xp, Integer.MAX_VALUE);
    }

    /**
     * Uses the system default time zone, so the day rolls over at local midnight.
     */
    public static long currentEpochDay() {
        return LocalDate.now().toEpochDay();
    }

    // Low bits hold the level tiers; from bit 8 on, each character owns a block of
    // five bits for its upgrade and emote unlocks.
    public static int computeUnlockMask(int level, int[] upgradeLevels) {
        int mask = 0;
        // Tier bit t is set once the level reaches threshold t. isCharacterUnlocked reads bit c
        // for character c, so characters 0 and 1 are open from level 1, character 2 from level 5
        // and character 3 from level 10.
        for (int tier = 0; tier < unlockWaveThresholds.length; tier++) {
            if (level >= unlockWaveThresholds[tier]) {
                mask |= 1 << tier;
            }
        }
        for (int character = 0; character < characterNames.length; character++) {
            // Missing entries count as level 1, which unlocks nothing.
            int upgradeLevel = character < upgradeLevels.length ? upgradeLevels[character] : 1;
            int base = unlockBitBase + unlockBitsPerCharacter * character;
            // Tier 0 has no bit, and the checkers always allow index 0. For character 2 at level 4
            // the block starts at bit 18: upgrade tiers 1 and 2 set bits 18 and 19, and emote tier
            // 1 sets bit 21.
            for (int tier = 1; tier < upgradeLevelThresholds.length; tier++) {
                if (upgradeLevel >= upgradeLevelThresholds[tier]) {
                    mask |= 1 << (base + tier - 1);
                }
            }
            for (int tier = 1; tier < emoteLevelThresholds.length; tier++) {
                if (upgradeLevel >= emoteLevelThresholds[tier]) {
                    mask |= 1 << (base + 2 + tier);
                }
            }
        }
        return mask;
    }

    public static boolean isCharacterUnlocked(int mask, int character) {
        return character >= 0 && character < characterNames.length && (mask & (1 << character)) != 0;
    }

    public static boolean isUpgradeUnlocked(int mask, int character, int upgrade) {
        if (character < 0 || character >= characterNames.length || upgrade < 0 || upgrade >= upgradeLevelThresholds.length) {
            return false;
        }
        // Bit positions mirror computeUnlockMask: upgrade u sits at the block start plus u - 1.
        return upgrade == 0 || (mask & (1 << (unlockBitBase + unlockBitsPerCharacter * character + upgrade - 1))) != 0;
    }

    public static boolean isEmoteUnlocked(int mask, int character, int emote) {
        if (character < 0 || character >= characterNames.length || emote < 0 || emote >= emoteLevelThresholds.length) {
            return false;
        }
        // Emote e sits at the block start plus 2 + e, after the three upgrade bits.
        return emote == 0 || (mask & (1 << (unlockBitBase + unlockBitsPerCharacter * character + 2 + emote))) != 0;
    }
}
