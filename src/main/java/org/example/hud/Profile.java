package org.example.hud;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;

import org.example.game.Progression;

/**
 * The local player's hero progression across runs: each hero's XP and level (1 to
 * {@link #MAX_LEVEL}), its chosen talents and oaths, its elite-weapon and ultimate switches, the
 * sagas' progress and the ones finished, and the run counters the hero page shows. Kept in
 * {@code heroes.properties} in the settings folder, beside {@link StatsStore}'s file.
 */
final class Profile {
    static final int MAX_LEVEL = 30;
    static final int SAGAS = 10;
    /** Talent tiers per hero; each offers two talents. */
    static final int TIERS = 5;

    /** A gain of XP booked for one hero: its level before and after. */
    record Level(int heroIndex, int gained, int previousLevel, int level) {
        int from() { return previousLevel; }
        int to() { return level; }
    }

    /** Counts over every run. */
    static final class Lifetime {
        int games;
    }

    private static final int HEROES = Hero.ALL.length;

    final int[] xp = new int[HEROES], heroXp = xp;
    final int[] levels = new int[HEROES];
    final int[] wins = new int[HEROES], bestScore = new int[HEROES];
    private final int[] oaths = new int[HEROES];
    /** Chosen talent per hero and tier: -1 none, else 0 or 1. */
    private final int[][] talents = new int[HEROES][TIERS];
    private final boolean[] eliteWeapons = new boolean[HEROES], ultimates = new boolean[HEROES];
    /** Progress per saga, and one bit per finished saga. */
    final int[] progress = new int[SAGAS], sagaProgress = progress;
    int unlockedBits;
    /** Runs won in a row. */
    int streak;
    final Lifetime lifetime = new Lifetime();
    /** The file's modification time when this profile last read or wrote it. */
    private long stamp;

    Profile() {
        load();
    }

    static Path path() {
        return StatsStore.path().resolveSibling("heroes.properties");
    }

    /** XP a hero needs in total to reach a level (0 for level 1). */
    static long totalXpFor(int level) {
        return Progression.totalXpBefore(Math.min(level, MAX_LEVEL));
    }

    /**
     * XP of one run: the match gain of its new waves, kills and a first victory, half again on hard
     * mode, a tenth more per wrath level, and half again for a hero that another player has
     * outlevelled by ten or more (catching up).
     */
    static int computeXp(int newWaves, int kills, boolean firstVictory, boolean hardMode, int difficulty, boolean outleveled) {
        double xp = Progression.computeXpGain(true, kills, 0, newWaves, firstVictory, 0);
        if (hardMode) xp *= 1.5;
        xp *= 1.0 + 0.1 * Math.max(0, difficulty);
        if (outleveled) xp *= 1.5;
        return (int) Math.round(xp);
    }

    int levelOf(int hero) {
        return valid(hero) ? levels[hero] : 1;
    }

    int heroLevel(int hero) {
        return levelOf(hero);
    }

    /** Talents chosen by a hero so far. */
    int heroRank(int hero) {
        int rank = 0;
        if (valid(hero)) for (int choice : talents[hero]) if (choice >= 0) rank++;
        return rank;
    }

    int talentChoice(int hero, int tier) {
        return valid(hero) && tier >= 0 && tier < TIERS ? talents[hero][tier] : -1;
    }

    void chooseTalent(int hero, int tier, int pick) {
        if (valid(hero) && tier >= 0 && tier < TIERS) talents[hero][tier] = pick;
    }

    /** The oaths (traits) a hero has sworn, one bit per Trait. */
    int oathMask(int hero) {
        return valid(hero) ? oaths[hero] : 0;
    }

    int perkMask(int hero) {
        return oathMask(hero);
    }

    void toggleOath(int hero, Trait oath) {
        if (valid(hero)) oaths[hero] ^= 1 << oath.ordinal();
    }

    boolean weaponsEnabled(int hero) {
        return valid(hero) && eliteWeapons[hero];
    }

    void setWeaponsEnabled(int hero, boolean on) {
        if (valid(hero)) eliteWeapons[hero] = on;
    }

    /** The hero starts with its elite weapons (they also need level 7). */
    boolean isElite(int hero) {
        return weaponsEnabled(hero);
    }

    boolean ultEnabled(int hero) {
        return valid(hero) && ultimates[hero];
    }

    void setUltEnabled(int hero, boolean on) {
        if (valid(hero)) ultimates[hero] = on;
    }

    boolean sagaDone(int saga) {
        return (unlockedBits & 1 << saga) != 0;
    }

    /** A saga's reward is owned once the saga is done. */
    boolean hasUnlock(int saga) {
        return sagaDone(saga);
    }

    /** Books a run's XP for a hero (its level follows) and counts the run, its win and the streak. */
    Level addXp(int hero, int gained, boolean victory, int difficulty, boolean hardMode) {
        if (!valid(hero)) return new Level(hero, 0, 1, 1);
        int before = levels[hero];
        xp[hero] += Math.max(0, gained);
        while (levels[hero] < MAX_LEVEL && xp[hero] >= totalXpFor(levels[hero] + 1)) levels[hero]++;
        lifetime.games++;
        bestScore[hero] = Math.max(bestScore[hero], gained);
        if (victory) {
            wins[hero]++;
            streak++;
        } else {
            streak = 0;
        }
        return new Level(hero, Math.max(0, gained), before, levels[hero]);
    }

    private static boolean valid(int hero) {
        return hero >= 0 && hero < HEROES;
    }

    private void clear() {
        Arrays.fill(xp, 0);
        Arrays.fill(levels, 1);
        Arrays.fill(wins, 0);
        Arrays.fill(bestScore, 0);
        Arrays.fill(oaths, 0);
        for (int[] tiers : talents) Arrays.fill(tiers, -1);
        Arrays.fill(eliteWeapons, true);
        Arrays.fill(ultimates, true);
        Arrays.fill(progress, 0);
        unlockedBits = 0;
        streak = 0;
        lifetime.games = 0;
    }

    /** Reads the saved state again when another profile saved it since this one last read or wrote it. */
    void refresh() {
        if (stamp(path()) != stamp) load();
    }

    /** The file's modification time in milliseconds; 0 when there is none. */
    private static long stamp(Path file) {
        try {
            return Files.isRegularFile(file) ? Files.getLastModifiedTime(file).toMillis() : 0L;
        } catch (IOException e) {
            return 0L;
        }
    }

    void load() {
        clear();
        Path file = path();
        stamp = stamp(file);
        if (!Files.isRegularFile(file)) return;
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            p.load(in);
        } catch (IOException e) {
            System.err.println("Could not read " + file + ": " + e);
            stamp = -1L;
            return;
        }
        for (int h = 0; h < HEROES; h++) {
            String key = "hero." + h + ".";
            xp[h] = Math.max(0, intOf(p, key + "xp", 0));
            levels[h] = Math.clamp(intOf(p, key + "level", 1), 1, MAX_LEVEL);
            wins[h] = intOf(p, key + "wins", 0);
            bestScore[h] = intOf(p, key + "best", 0);
            oaths[h] = intOf(p, key + "oaths", 0);
            eliteWeapons[h] = intOf(p, key + "elite", 1) != 0;
            ultimates[h] = intOf(p, key + "ult", 1) != 0;
            for (int t = 0; t < TIERS; t++) talents[h][t] = intOf(p, key + "talent." + t, -1);
        }
        for (int s = 0; s < SAGAS; s++) progress[s] = intOf(p, "saga." + s, 0);
        unlockedBits = intOf(p, "sagas", 0);
        streak = intOf(p, "streak", 0);
        lifetime.games = intOf(p, "games", 0);
    }

    void save() {
        if (stamp < 0) return;
        Properties p = new Properties();
        for (int h = 0; h < HEROES; h++) {
            String key = "hero." + h + ".";
            p.setProperty(key + "xp", Integer.toString(xp[h]));
            p.setProperty(key + "level", Integer.toString(levels[h]));
            p.setProperty(key + "wins", Integer.toString(wins[h]));
            p.setProperty(key + "best", Integer.toString(bestScore[h]));
            p.setProperty(key + "oaths", Integer.toString(oaths[h]));
            p.setProperty(key + "elite", eliteWeapons[h] ? "1" : "0");
            p.setProperty(key + "ult", ultimates[h] ? "1" : "0");
            for (int t = 0; t < TIERS; t++) p.setProperty(key + "talent." + t, Integer.toString(talents[h][t]));
        }
        for (int s = 0; s < SAGAS; s++) p.setProperty("saga." + s, Integer.toString(progress[s]));
        p.setProperty("sagas", Integer.toString(unlockedBits));
        p.setProperty("streak", Integer.toString(streak));
        p.setProperty("games", Integer.toString(lifetime.games));
        Path file = path();
        try {
            Files.createDirectories(file.getParent());
            try (OutputStream out = Files.newOutputStream(file)) {
                p.store(out, "hero progression");
            }
            stamp = stamp(file);
        } catch (IOException e) {
            System.err.println("Could not write " + file + ": " + e);
        }
    }

    /** The whole number stored under key, or fallback where it is missing or not a number. */
    static int intOf(Properties p, String key, int fallback) {
        try {
            return Integer.parseInt(p.getProperty(key, Integer.toString(fallback)).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    // The hero page's XP bar

    /** A hero's XP into its level and the XP the level spans; {0, 0} at the top level. */
    int[] xpOf(int hero) {
        int level = levelOf(hero);
        if (level >= MAX_LEVEL) return new int[]{0, 0};
        long start = totalXpFor(level);
        return new int[]{(int) Math.max(0, (valid(hero) ? xp[hero] : 0) - start), (int) (totalXpFor(level + 1) - start)};
    }
}
