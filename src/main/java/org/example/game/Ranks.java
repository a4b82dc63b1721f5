/*
 * Maps a player's XP and level to one of six ranks, and a rank to its text key and two colors.
 * Players below level 5 get NO_RANK. Each lookup falls back to an unranked value for indices
 * outside the table.
 */
package org.example.game;

public final class Ranks {
    private Ranks() {
    }

    public static final int MIN_RANK_LEVEL = 5;
    public static final int NO_RANK = -1;

    public static final int RANK_THRALL = 0;
    public static final int RANK_KARL = 1;
    public static final int RANK_JARL = 2;
    public static final int RANK_EINHERJER = 3;
    public static final int RANK_VALKYRIE = 4;
    public static final int RANK_VALHALLA = 5;
    public static final int RANK_COUNT = 6;

    public static final int[] rankXpThresholds = {0, 1350, 1500, 1650, 1850, 2050};

    private static final String[] rankKeys = {"thrall", "karl", "jarl", "einherjer", "valkyrie", "valhalla"};
    public static final int[] rankColors = {0xD9894A, 0x7FC4EF, 0xF5C542, 0x4FD88C, 0xB68CFF, 0xFF7A52};
    public static final int[] rankAccents = {0xFFC79A, 0xD4EFFF, 0xFFF0A8, 0xB8FFD6, 0xE8D8FF, 0xFFE27A};

    /**
     * Keeps the highest rank whose threshold xp reaches, which relies on the thresholds rising;
     * for example, xp 1600 at level 10 gives RANK_JARL.
     */
    public static int rankFor(int xp, int level) {
        if (level < MIN_RANK_LEVEL) return NO_RANK;
        int rank = RANK_THRALL;
        for (int index = 1; index < RANK_COUNT; index++) {
            if (xp >= rankXpThresholds[index]) rank = index;
        }
        return rank;
    }

    public static String rankKey(int rank) {
        // NO_RANK and any other out-of-range index map to "rank.unranked".
        return (rank < 0 || rank >= RANK_COUNT) ? "rank.unranked" : "rank." + rankKeys[rank];
    }

    public static int rankColor(int rank) {
        return (rank < 0 || rank >= RANK_COUNT) ? 0xB9C4CF : rankColors[rank];
    }

    public static int rankAccent(int rank) {
        return (rank < 0 || rank >= RANK_COUNT) ? 0xEEF3F7 : rankAccents[rank];
    }

    /**
     * Example: level 2 gives 3, and level 5 or above gives 0.
     */
    public static int levelsUntilRank(int level) {
        return Math.max(0, MIN_RANK_LEVEL - level);
    }
}
