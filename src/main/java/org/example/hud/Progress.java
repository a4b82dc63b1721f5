package org.example.hud;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Random;

/**
 * The campaign's meta progress of the local player, kept in {@code campaign.properties} beside the
 * stats: the gold, every mission's best (wrath won, score, wave reached), the wrath levels and realms
 * opened, the armory's weapon upgrades (Armory's packed states), the golden runes and weapon finishes
 * won, and the saved mission pick. A host's progress rebuilt from its mission ids
 * ({@link #fromIds}) only answers which missions are open and is never saved.
 */
final class Progress {

    /** A mission's outcome as completeMission booked it. */
    record MissionResult(Missions.Mission mission, boolean won, int wavesCleared, int gold, boolean firstWin,
                         boolean newBest, int bestWrath, List<Mission.Realm> openedRealms, int openedWrath,
                         Enchant rune, int finisher, int foundCount) {
        boolean completed() { return won; }
        int waves() { return wavesCleared; }
        int getWaves() { return wavesCleared; }
        int getGold() { return gold; }
        boolean firstWave() { return firstWin; }
        List<Mission.Realm> opened() { return openedRealms; }
    }

    /** Gold to spend in the armory. */
    int gold;
    /** The saved mission pick (-1 for none) and its wrath level. */
    int missionId = -1, wrath;
    /** The highest wrath level open: winning a mission on it opens the next. */
    int tierCap;
    /** Realms whose opening the campaign map has announced, one bit per realm. */
    int seenRealms;
    /** The weapon finish in use, the finishes owned (finish 0 always) and the finish tiers won (bits 1 to 3). */
    int finish, finishMask = 1, finishRewards;
    /** Golden runes won, one bit per Enchant ordinal. */
    int runeMask;
    /** Every weapon's armory state (Armory's packed level, open sockets and runes), by weapon ordinal. */
    final int[] weaponRanks = new int[Game.Weapon.values().length];

    private final int count = Mission.all().size();
    /** Per mission id: the best wrath won (-1 never won), the best score of a win, the furthest wave reached. */
    private final int[] bestWrath = new int[count], bestScore = new int[count], bestWave = new int[count];
    /** Set for a progress rebuilt from a host's open missions. */
    private boolean[] open;
    private long loadedStamp = Long.MIN_VALUE;

    Progress() {
        load();
    }

    private Progress(boolean[] open) {
        this.open = open;
        java.util.Arrays.fill(bestWrath, -1);
    }

    /** A host's open missions as a progress a guest's map can show (no wins of its own); it is not saved. */
    static Progress fromIds(int[] ids) {
        Progress p = new Progress(new boolean[Mission.all().size()]);
        for (int id : ids) if (id >= 0 && id < p.count) p.open[id] = true;
        return p;
    }

    static Path path() {
        return StatsStore.path().resolveSibling("campaign.properties");
    }

    // ---- the campaign

    boolean isCompleted(Missions.Mission m) {
        return m != null && bestWrath[m.id()] >= 0;
    }

    boolean hasWon(Missions.Mission m) {
        return isCompleted(m);
    }

    int bestDifficulty(Missions.Mission m) {
        return Math.max(0, bestWrath[m.id()]);
    }

    int bestScore(Missions.Mission m) {
        return bestScore[m.id()];
    }

    int bestWave(Missions.Mission m) {
        return bestWave[m.id()];
    }

    /** Missions won. */
    int completedCount() {
        int n = 0;
        for (int w : bestWrath) if (w >= 0) n++;
        return n;
    }

    int wins() {
        return completedCount();
    }

    /** A realm is open from the start (the first), once the realms before it are cleared, or (the secret one) once its source mission is won. */
    boolean isUnlocked(Mission.Realm realm) {
        if (open != null) {
            for (Missions.Mission m : Mission.inRealm(realm)) if (open[m.id()]) return true;
            return false;
        }
        if (realm.secret) return isCompleted(Mission.secretSource());
        for (Mission.Realm prior : realm.prerequisites()) if (!isCompleted(Mission.exit(prior))) return false;
        return true;
    }

    boolean hasRealm(Mission.Realm realm) {
        return isUnlocked(realm);
    }

    /** A mission can be played once its realm is open and the mission before it is won. */
    boolean isAvailable(Missions.Mission m) {
        if (open != null) return open[m.id()];
        return isUnlocked(m.realm()) && (m.prerequisite() == null || isCompleted(m.prerequisite()));
    }

    boolean isUnlocked(Missions.Mission m) {
        return isAvailable(m);
    }

    boolean isOpenFor(Missions.Mission m) {
        return isAvailable(m);
    }

    /** The ids of the missions that can be played. */
    int[] getUnlockedIds() {
        List<Integer> ids = new ArrayList<>();
        for (Missions.Mission m : Mission.all()) if (isAvailable(m)) ids.add(m.id());
        return ids.stream().mapToInt(Integer::intValue).toArray();
    }

    /** The highest wrath the next mission may be played on. */
    int maxWrath(Profile profile) {
        return Math.min(tierCap, Mission.MAX_WRATH);
    }

    /**
     * Books a played mission: gold (Mission.goldReward, doubled for a first win), the bests, a wrath
     * level opened by a win on the highest one, the realms it opens, and for a won finale or arena a
     * weapon finish (its tier by the wrath: 1 to 4, 5 to 7, 8) not won before and from wrath 3 a golden
     * rune not yet owned (picked by the party's seed, so every player of the party gets the same).
     */
    MissionResult completeMission(Missions.Mission m, int wrathLevel, int score, boolean won, Profile profile, long seed, int found) {
        int id = m.id(), level = Math.clamp(wrathLevel, 0, Mission.MAX_WRATH);
        int waves = won ? m.goal() : Math.clamp(score, 0, m.goal());
        List<Mission.Realm> closed = new ArrayList<>();
        for (Mission.Realm realm : Mission.Realm.values()) if (!isUnlocked(realm)) closed.add(realm);
        boolean first = won && bestWrath[id] < 0, newBest = won && !first && level > bestWrath[id];
        int earned = Mission.goldReward(m, level, waves, won) * (first ? 2 : 1);
        gold += earned;
        bestWave[id] = Math.max(bestWave[id], waves);
        int openedWrath = 0, finisher = 0;
        Enchant rune = null;
        if (won) {
            bestWrath[id] = Math.max(bestWrath[id], level);
            bestScore[id] = Math.max(bestScore[id], score);
            if (level >= tierCap && tierCap < Mission.MAX_WRATH) openedWrath = tierCap = level + 1;
            if (m.isFinale() || m.isArena()) {
                int tier = level >= 8 ? 3 : level >= 5 ? 2 : level >= 1 ? 1 : 0;
                if (tier > 0 && (finishRewards & 1 << tier) == 0) {
                    finishRewards |= 1 << tier;
                    finishMask |= 1 << tier;
                    finisher = tier;
                }
                if (level >= 3) rune = rollRune(seed ^ id);
            }
        }
        List<Mission.Realm> opened = new ArrayList<>();
        for (Mission.Realm realm : closed) if (isUnlocked(realm)) opened.add(realm);
        save();
        return new MissionResult(m, won, waves, earned, first, newBest, Math.max(0, bestWrath[id]), opened, openedWrath,
                rune, finisher, found);
    }

    /** A golden rune not owned yet, now owned; null when all are owned. */
    private Enchant rollRune(long seed) {
        List<Enchant> missing = new ArrayList<>();
        for (Enchant e : Enchant.ALL) if (e.golden && !hasRune(e)) missing.add(e);
        if (missing.isEmpty()) return null;
        Enchant rune = missing.get(new Random(seed).nextInt(missing.size()));
        runeMask |= 1 << rune.ordinal();
        return rune;
    }

    // ---- the armory

    /** The armory power of a loadout: the sum of its weapons' ratings (Armory.rating of their upgrades). */
    int power(Game.Weapon[] loadout) {
        int power = 0;
        if (loadout != null) for (Game.Weapon w : loadout) if (w != null) power += Armory.rating(weaponRanks[w.ordinal()]);
        return power;
    }

    int powerOf(Game.Weapon[] loadout) {
        return power(loadout);
    }

    int weaponLevel(Game.Weapon w) {
        return Armory.level(weaponRanks[w.ordinal()]);
    }

    boolean hasRune(Enchant rune) {
        return rune != null && (runeMask & 1 << rune.ordinal()) != 0;
    }

    /** Buys the weapon's next level (Armory.upgradeCost); false at the top or short of gold. */
    boolean tryUpgrade(Game.Weapon w) {
        int level = weaponLevel(w), cost = Armory.upgradeCost(w, level);
        if (cost < 0 || gold < cost) return false;
        gold -= cost;
        weaponRanks[w.ordinal()] = Armory.withLevel(weaponRanks[w.ordinal()], level + 1);
        save();
        return true;
    }

    /** Carves a rune socket the weapon's level reaches (Enchant.SLOT_PRICE); false if it is open already or short of gold. */
    boolean tryCarve(Game.Weapon w, int slot) {
        int state = weaponRanks[w.ordinal()];
        if (slot < 0 || slot >= Armory.slotsForLevel(Armory.level(state)) || Armory.isSlotOpen(state, slot)) return false;
        int price = Enchant.SLOT_PRICE[slot];
        if (gold < price) return false;
        gold -= price;
        weaponRanks[w.ordinal()] = Armory.withSlotOpen(state, slot);
        save();
        return true;
    }

    /** Sets a rune of that socket (null empties it) into an open socket; a golden rune only once won. */
    boolean tryEquipRune(Game.Weapon w, int slot, Enchant rune) {
        int state = weaponRanks[w.ordinal()];
        if (!Armory.isSlotOpen(state, slot)) return false;
        if (rune != null && (rune.slot != slot || rune.golden && !hasRune(rune))) return false;
        weaponRanks[w.ordinal()] = Armory.withMod(state, slot, rune);
        save();
        return true;
    }

    /** Keeps the finish just chosen (one that is owned). */
    void applyFinish() {
        if ((finishMask & 1 << finish) == 0) finish = 0;
        save();
    }

    // ---- the save

    /** Reads the save again if it changed since it was read (the armory or another screen may have saved). */
    void refresh(Profile profile) {
        if (open == null) {
            try {
                Path file = path();
                long stamp = Files.isRegularFile(file) ? Files.getLastModifiedTime(file).toMillis() : -1L;
                if (stamp != loadedStamp) load();
            } catch (IOException e) {
                System.err.println("Could not read " + path() + ": " + e);
            }
        }
    }

    void setProfile(Profile profile) {
        refresh(profile);
    }

    void load() {
        gold = 0;
        missionId = -1;
        wrath = tierCap = seenRealms = finish = finishRewards = runeMask = 0;
        finishMask = 1;
        java.util.Arrays.fill(weaponRanks, 0);
        // The rifle is the weapon every player starts with.
        weaponRanks[Game.Weapon.RIFLE.ordinal()] = Armory.withLevel(0, 1);
        java.util.Arrays.fill(bestWrath, -1);
        java.util.Arrays.fill(bestScore, 0);
        java.util.Arrays.fill(bestWave, 0);
        Path file = path();
        loadedStamp = -1L;
        if (!Files.isRegularFile(file)) return;
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            p.load(in);
            loadedStamp = Files.getLastModifiedTime(file).toMillis();
        } catch (IOException e) {
            System.err.println("Could not read " + file + ": " + e);
            return;
        }
        gold = Math.max(0, intOf(p, "gold", 0));
        missionId = intOf(p, "mission", -1);
        wrath = Math.clamp(intOf(p, "wrath", 0), 0, Mission.MAX_WRATH);
        tierCap = Math.clamp(intOf(p, "tier", 0), 0, Mission.MAX_WRATH);
        seenRealms = intOf(p, "seen", 0);
        finish = Math.clamp(intOf(p, "finish", 0), 0, 3);
        finishMask = intOf(p, "finishes", 1) | 1;
        finishRewards = intOf(p, "finishRewards", 0);
        runeMask = intOf(p, "runes", 0);
        for (Game.Weapon w : Game.Weapon.values()) weaponRanks[w.ordinal()] = intOf(p, "weapon." + w.ordinal(), weaponRanks[w.ordinal()]);
        for (int id = 0; id < count; id++) {
            bestWrath[id] = intOf(p, "mission." + id + ".wrath", -1);
            bestScore[id] = intOf(p, "mission." + id + ".score", 0);
            bestWave[id] = intOf(p, "mission." + id + ".wave", 0);
        }
    }

    void save() {
        if (open != null) return;
        Properties p = new Properties();
        p.setProperty("gold", Integer.toString(gold));
        p.setProperty("mission", Integer.toString(missionId));
        p.setProperty("wrath", Integer.toString(wrath));
        p.setProperty("tier", Integer.toString(tierCap));
        p.setProperty("seen", Integer.toString(seenRealms));
        p.setProperty("finish", Integer.toString(finish));
        p.setProperty("finishes", Integer.toString(finishMask));
        p.setProperty("finishRewards", Integer.toString(finishRewards));
        p.setProperty("runes", Integer.toString(runeMask));
        for (Game.Weapon w : Game.Weapon.values()) p.setProperty("weapon." + w.ordinal(), Integer.toString(weaponRanks[w.ordinal()]));
        for (int id = 0; id < count; id++) {
            if (bestWrath[id] < 0 && bestWave[id] == 0) continue;
            p.setProperty("mission." + id + ".wrath", Integer.toString(bestWrath[id]));
            p.setProperty("mission." + id + ".score", Integer.toString(bestScore[id]));
            p.setProperty("mission." + id + ".wave", Integer.toString(bestWave[id]));
        }
        Path file = path();
        try {
            Files.createDirectories(file.getParent());
            try (OutputStream out = Files.newOutputStream(file)) {
                p.store(out, "campaign progress");
            }
            loadedStamp = Files.getLastModifiedTime(file).toMillis();
        } catch (IOException e) {
            System.err.println("Could not write " + file + ": " + e);
        }
    }

    private static int intOf(Properties p, String key, int fallback) {
        return Profile.intOf(p, key, fallback);
    }
}
