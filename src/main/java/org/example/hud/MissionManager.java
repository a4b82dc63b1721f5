package org.example.hud;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import org.example.audio.Effects;
import org.example.hud.Game.Weapon;
import org.example.hud.Missions.Mission;
import org.example.render.Canvas;

/**
 * Mission state for a run: the picked mission and its wrath level, the reward it grants,
 * and the rune effects of the equipped weapon.
 */
final class MissionManager {

    // --- Mission state ------------------------------------------------------------------
    /** The owning run. */
    final RunManager run;
    /** The game this run belongs to. */
    final Game game;
    /** Persistent meta progress. */
    final Progress stats = new Progress();
    /** Multiplayer state sync for the mission pick. */
    final BotSyncHandler progress;
    /** Notified whenever the mission pick changes. */
    final CoopLobby missionLog;

    /** The player's saved mission pick and wrath level. */
    Mission activeMission;
    int wrathLevel;
    /** Mission index used in place of the saved pick, or -1 for none. */
    int missionIndex = -1;
    /** Wrath level used together with {@link #missionIndex}. */
    int savedWrath;
    /** The mission currently in play, or {@code null}. */
    Mission mission;
    /** Whether a mission is in play this run. */
    boolean hasMission;
    /** Cached weapon ranks per world. */
    final Map<Integer, int[]> cachedRanks = new TreeMap<>();

    /** The reward of the most recently finished mission. */
    Progress.MissionResult reward;
    /** {@link Game#roundTime} when {@link #reward} was issued. */
    float rewardTime = -99f;

    /** Set once the current mission's reward has been issued, so it is granted exactly once. */
    private boolean rewarded;
    /** Time at which to show the goal banner, or negative once it has been shown. */
    private float nextHintTime = -99f;

    MissionManager(RunManager run) {
        this.run = run;
        // run and game are assigned before the handlers below are built with this, so the handlers
        // can already read them.
        this.game = run.game;
        this.progress = new BotSyncHandler(this);
        this.missionLog = new CoopLobby(this);
    }

    // --- Stats + mission lifecycle --------------------------------------------------------

    /** The persistent meta progress. */
    Progress getStats() {
        // Re-sync with the run's progression on every access.
        stats.refresh(run.progression);
        return stats;
    }

    /** Sets the saved mission pick and wrath level. */
    void setMission(Mission mission, int wrath) {
        // The listener is called before the fields change, so it receives both the old pick and
        // the new one. Wrath is clamped here the same way as in the stored value.
        missionLog.onPickChanged(activeMission, wrathLevel, mission, Math.max(0, wrath));
        activeMission = mission;
        wrathLevel = Math.max(0, wrath);
        game.updateParty(); // a run started at once plays the new pick
        if (mission != null) {
            // A null pick leaves the saved stats untouched.
            getStats().missionId = mission.id();
            stats.wrath = wrathLevel;
            stats.save();
        }
        if (game.isOnline() && !game.exploring) {
            progress.sendState();
        }
    }

    /** Highest wrath level unlocked for the next mission. */
    int getMaxWrath() {
        return getStats().maxWrath(run.progression);
    }

    /** Resolves the mission for this run and resets per-mission runtime state. */
    void refreshMission() {
        // The reset happens before the exploring return, so exploring runs carry no mission and no
        // stale reward.
        rewarded = false;
        reward = null;
        mission = null;
        if (game.exploring) {
            return;
        }
        if (game.isIndexedRun()) {
            mission = missionIndex >= 0 ? Missions.get(missionIndex) : null;
        } else {
            mission = activeMission;
        }
        // Drop the pick unless it matches the party's bonus and seed.
        if (mission != null
                && (game.party == null || game.party.bonus != mission.bonus()
                    || game.party.seed != mission.seed())) {
            mission = null;
        }
        // hasMission reflects the pick after the party bonus and seed check.
        hasMission = mission != null;
        if (mission != null) {
            run.hardMode = false;
            if (!game.isIndexedRun()) {
                // A DevTestHarness wrath of 0 or more overrides the saved level. The cast selects
                // Math.clamp(long, int, int), which returns an int. That call throws if
                // getMaxWrath() is below 0.
                run.difficulty = Math.clamp(DevTestHarness.wrath >= 0 ? (long) DevTestHarness.wrath : wrathLevel,
                        0, getMaxWrath());
            } else {
                // Indexed runs use savedWrath as it stands, without the clamp applied above.
                run.difficulty = savedWrath;
            }
            // announceGoal shows the banner once roundTime passes this point, 1.2 seconds after
            // the mission resolves.
            nextHintTime = game.gameTime + 1.2f;
            RunManager.log("mission " + mission.name() + " goal=" + mission.goal()
                    + " wrath=" + run.difficulty);
            MpTestBot.log("mission id=" + mission.id() + " goal=" + mission.goal()
                    + " wrath=" + run.difficulty);
        }
    }

    /** Lair fights won so far in a crawl. */
    int fightsDone() {
        return Integer.bitCount(run.revives.clearedMask);
    }

    /** The furthest wave the run reached: its best cleared wave or the wave now running. */
    int getReachedWave() {
        return Math.max(run.bestWave, run.currentWave());
    }

    /** Waves the player must survive to win the current mission. */
    int getGoal(boolean endless) {
        // Without a mission the goal is 20 waves, or 10 in endless.
        return mission != null ? mission.goal() : (endless ? 10 : 20);
    }

    /**
     * The active mission's bonus when its seed and variant match the given ones, 0 otherwise
     * (also 0 while exploring or while a challenge is active).
     */
    int getMissionBonus(long seed, int variant) {
        if (game.exploring || (game.challenge != null && game.challenge.active)) {
            return 0;
        }
        // This resolves the pick the same way refreshMission does, but skips the party check and
        // ignores the current mission field.
        Mission active = game.isIndexedRun()
                ? (missionIndex >= 0 ? Missions.get(missionIndex) : null)
                : activeMission;
        if (active == null
                || active.seed() != seed
                || active.variant() != variant) {
            return 0;
        }
        return active.bonus();
    }

    /** Lairs with a rune whose bit is set in the cleared mask. */
    int countActiveRunes() {
        CrawlDirector revives = run.revives;
        if (revives.layout == null) {
            return 0;
        }
        int n = 0;
        for (int i = 0; i < revives.layout.lairCount; i++) {
            if (revives.layout.lair(i).hasRune && CrawlDirector.isSet(revives.clearedMask, i)) {
                n++;
            }
        }
        return n;
    }

    /** Grants the current mission's reward exactly once when it resolves. */
    void claimReward(boolean won) {
        if (mission == null || rewarded) {
            return;
        }
        // rewarded is set before granting, so any second call returns early, even one made while
        // the reward is being granted.
        rewarded = true;

        // A remote verdict never counts as a local win here.
        boolean optimisticWin = won & !game.isClient();
        reward = getStats().completeMission(mission, run.difficulty, run.bestWave,
                optimisticWin, run.progression,
                game.party != null ? game.party.seed : 0L, 0);
        rewardTime = game.gameTime;
        RunManager.log("reward gold=" + reward.gold() + " first=" + reward.firstWin()
                + " opened=" + reward.openedRealms() + " rune=" + reward.rune());
        MpTestBot.log("mission_reward won=" + optimisticWin
                + " gold=" + reward.gold() + " total=" + stats.gold
                + " first=" + reward.firstWin());
    }

    // --- Mission runtime effects --------------------------------------------------------

    /** Band-boss for {@code wave} (every 5th wave during a mission), or {@code null}. */
    BossController.BossType getWaveEvent(int wave) {
        if (mission == null || !run.bossesEnabled() || wave % 5 != 0) {
            return null;
        }
        // A mission's final band is its finale boss; earlier bands draw from the mission's pool.
        if (wave >= mission.goal()) {
            return finaleBoss(mission);
        }
        // Wave 5 maps to band 0, wave 10 to band 1, wave 15 to band 2. With a goal of 20, waves 5
        // to 15 draw from the pool. Wave 20 and every later 5th wave get the finale boss.
        return bandBoss(mission, wave / 5 - 1);
    }

    /** A realm's finale boss: the bosses follow the realms in turn along the campaign. */
    private static BossController.BossType finaleBoss(Mission mission) {
        BossController.BossType[] all = BossController.BossType.values();
        return all[mission.world().ordinal() % all.length];
    }

    /** The boss of an earlier band: the other bosses in turn, starting after the finale's. */
    private static BossController.BossType bandBoss(Mission mission, int band) {
        BossController.BossType[] all = BossController.BossType.values();
        return all[(mission.world().ordinal() + 1 + Math.floorMod(band, all.length - 1)) % all.length];
    }

    /** Spawn-count scale for {@code wave}: 0.5 plus 0.1 per 5 waves until the mission goal. */
    float getSpawnScale(int wave) {
        if (mission == null || wave >= mission.goal()) {
            return 1f;
        }
        // Integer division steps the scale every 5 waves. Waves 0 to 4 give 0.5, wave 12 gives
        // 0.7, and wave 19 gives 0.8. From the goal onward the scale is 1.
        return 0.5f + 0.1f * (wave / 5);
    }

    /** Difficulty tier from the realm level, the mission's world tier and the wrath level. */
    int getTier() {
        if (mission == null) {
            return 0;
        }
        int lvl = Math.max(1, mission.number()); // the mission's place in its realm
        // Levels below 1 count as 1. Level 1 maps to tier 0, levels 2 and 3 to tier 1, and level 4
        // and up to tier 2.
        int realmTier = lvl <= 1 ? 0 : lvl <= 3 ? 1 : 2;
        return realmTier + mission.world().tier
                + Missions.wrathTier(run.difficulty);
    }

    /** Whether regular mobs spawn on {@code wave}: every even and every 5th wave during a mission. */
    boolean isSpawnRound(int wave) {
        if (mission == null) {
            return true;
        }
        // On odd waves that are not multiples of 5 (1, 3, 7, 9) no regular mobs spawn. Waves 5 and
        // 15 still spawn.
        return wave % 2 == 0 || wave % 5 == 0;
    }

    /** The mission's rule-change twist ({@link Missions.MissionModifier#NONE} outside missions). */
    Missions.MissionModifier getMissionType() {
        return mission == null ? Missions.MissionModifier.NONE : mission.modifier();
    }

    /** Gold payout multiplier for the mission's world and modifier. */
    float getGoldMultiplier() {
        if (mission == null) {
            return 1f;
        }
        float m = Missions.goldMultiplier(mission.world());
        // Each mission has a single modifier, so at most one of these factors applies on top of
        // the world multiplier.
        if (getMissionType() == Missions.MissionModifier.GOLDRUSH) {
            m *= 1.15f;
        }
        if (getMissionType() == Missions.MissionModifier.TRIAL) {
            m *= 1.25f;
        }
        return m;
    }

    /** Equipment EXP multiplier for the mission's world and modifier. */
    float getXpMultiplier() {
        if (mission == null) {
            return 1f;
        }
        float m = Missions.xpMultiplier(mission.world());
        if (getMissionType() == Missions.MissionModifier.TRIAL) {
            m *= 1.25f;
        }
        return m;
    }

    /** 1.5 under the Gold Rush modifier, 1 otherwise. */
    float getGoldRushBonus() {
        return getMissionType() == Missions.MissionModifier.GOLDRUSH ? 1.5f : 1f;
    }

    /** Rarity shift (percentage points) that item rolls get under the Gold Rush modifier: 5, else 0. */
    float luckBonus() {
        return (getGoldRushBonus() - 1f) * 10f;
    }

    /** 1.5 under the Glass modifier, 1 otherwise. */
    float getGlassBonus() {
        return getMissionType() == Missions.MissionModifier.GLASS ? 1.5f : 1f;
    }

    /** Wrath scale of the current mission, 0 outside missions. */
    float getWrathScale() {
        return mission == null ? 0f : Missions.wrathScale(run.difficulty);
    }

    // --- Loadout helpers (per-hero upgrade queries + mission-rune triggers) -------------

    /**
     * Weapon ranks for {@code world}: the live stats for the current world, else the cached
     * ranks, else a default rank for every weapon.
     */
    int[] getRealmCounts(int world) {
        if (world == game.localPlayerId()) {
            // A copy is returned so callers cannot change the live or cached ranks.
            return getStats().weaponRanks.clone();
        }
        int[] cached = cachedRanks.get(world);
        if (cached != null) {
            return cached.clone();
        }
        // No live or cached ranks exist for this world, so every weapon gets Armory.pack(0, 1).
        int[] counts = new int[Weapon.values().length];
        Arrays.fill(counts, Armory.pack(0, 1));
        return counts;
    }

    /** Level of {@code wpn} in {@code hero}'s loadout (0 = not owned). */
    static int getLevelOf(Building hero, Weapon wpn) {
        // A levels array shorter than the Weapon enum reads missing weapons as level 0 instead of
        // throwing.
        return wpn.ordinal() < hero.weaponLevels.length ? hero.weaponLevels[wpn.ordinal()] : 0;
    }

    /** Rune rank of {@code wpn} in {@code hero}'s loadout. */
    static int getRuneRank(Building hero, Weapon wpn) {
        return Armory.level(getLevelOf(hero, wpn));
    }

    /** Whether {@code wpn} is equippable and has a rune rank above 0. */
    static boolean isUpgraded(Building hero, Weapon wpn) {
        return Loadout.isEquippable(wpn) && getRuneRank(hero, wpn) > 0;
    }

    /** Tiers {@code wpn}'s loadout may spend: min(weapon depth cap, rune tier). */
    static int getCapacity(Building hero, Weapon wpn) {
        return Math.min(WeaponEffects.tierCap(wpn), Armory.rank(getRuneRank(hero, wpn)));
    }

    /** Nothing left to unlock: four tiers learned, or rune maxed with a depth cap of at least four. */
    static boolean isMaxed(Building hero, Weapon wpn) {
        // && binds tighter than ||. The rule reads: four tiers learned, or both a maxed rune and a
        // depth cap of at least 4.
        return hero.learnedTiers(wpn) >= 4
                || Armory.isMaxLevel(getRuneRank(hero, wpn))
                && WeaponEffects.tierCap(wpn) >= 4;
    }

    /** Attack multiplier from the equipped weapon's runes, including the Glass modifier. */
    float getAttackMultiplier(Building hero, Enemy boss, boolean mobility) {
        // The Glass factor applies even when no valid weapon is selected. Rune factors multiply:
        // Keen with Execute gives 1.08 * 1.25 = 1.35 times the rate multiplier.
        float m = getMissionType() == Missions.MissionModifier.GLASS ? 1.3f : 1f;

        int idx = game.weaponIndex;
        if (idx < 0 || idx >= Weapon.values().length) {
            return m;
        }
        int mod = getLevelOf(hero, Weapon.values()[idx]);
        m *= Armory.levelBonus(Armory.level(mod));
        if (Armory.hasMod(mod, Enchant.KEEN)) {
            m *= 1.08f;
        }
        if (Armory.hasMod(mod, Enchant.EXECUTE)
                && boss != null && boss.maxHealth > 0f && boss.health < boss.maxHealth * 0.3f) {
            m *= 1.25f;
        }
        if (Armory.hasMod(mod, Enchant.GIANT)
                && (mobility || boss != null && (boss.boss || boss.type == Enemy.Type.BRUTE
                        || boss.type == Enemy.Type.CHARGER || boss.type == Enemy.Type.TROLL))) {
            m *= 1.15f;
        }
        return m;
    }

    /** Chance of the Odin rune triggering for the equipped weapon. */
    float getOdinChance(Building hero) {
        int idx = game.weaponIndex;
        if (idx < 0 || idx >= Weapon.values().length) {
            return 0f;
        }
        return Armory.hasMod(getLevelOf(hero, Weapon.values()[idx]), Enchant.ODIN)
                ? 0.10f : 0f;
    }

    /** Fires on-hit runes (Ember burn, Thunder strike every 7th hit) for the equipped weapon. */
    void applyAttackRunes(Building hero, Enemy target) {
        int idx = game.weaponIndex;
        if (idx < 0 || idx >= Weapon.values().length
                || target.immune) {
            return;
        }
        int mod = getLevelOf(hero, Weapon.values()[idx]);
        // The random draw happens only when Ember is equipped. The RNG sequence therefore depends
        // on the loadout.
        if (Armory.hasMod(mod, Enchant.EMBER) && game.random.nextFloat() < 0.12f) {
            run.combat.markTarget(target, hero.owner, 2f);
        }
        // hitCount only goes up while Thunder is equipped, because && short-circuits. The strike
        // fires on every 7th such hit: 7, 14, 21.
        if (Armory.hasMod(mod, Enchant.THUNDER) && ++hero.hitCount % 7 == 0) {
            // Flag the strike so kill runes it triggers skip Mjolnir.
            run.suppressProcs = true;
            try {
                run.combat.chainLightning(target, hero.owner, 20f, 1, 10f, 0x7AD8FF);
            } finally {
                run.suppressProcs = false;
            }
        }
    }

    /** Fires on-kill runes (Leech, Greed, Mjolnir) for the equipped weapon. */
    void applyKillRunes(Building hero, Enemy killed) {
        int idx = game.weaponIndex;
        if (idx < 0 || idx >= Weapon.values().length) {
            return;
        }
        int mod = getLevelOf(hero, Weapon.values()[idx]);
        if (Armory.hasMod(mod, Enchant.LEECH)) {
            run.healHero(hero, 4f);
        }
        if (Armory.hasMod(mod, Enchant.GREED) && game.random.nextFloat() < 0.25f) {
            run.spawner.spawn(killed.position, 1);
        }
        if (Armory.hasMod(mod, Enchant.MJOLNIR) && !run.suppressProcs
                && game.random.nextFloat() < 0.15f) {
            run.combat.thunderStrike(killed, hero.owner, 60f);
        }
    }

    /** Bonus from the Swift rune on {@code wpn} for the current hero. */
    float getSwiftBonus(Weapon wpn) {
        if (wpn == null) {
            return 0f;
        }
        return Armory.hasMod(getLevelOf(run.currentHero(), wpn), Enchant.SWIFT) ? 0.08f : 0f;
    }

    /** Range multiplier from {@code wpn}'s level for the current hero. */
    float getMoveBonus(Weapon wpn) {
        return Armory.powerScale(getLevelOf(run.currentHero(), wpn));
    }

    // --- Reward presentation + UX hints ----------------------------------------------------

    /** Shows the mission goal banner once its time has come. */
    void announceGoal() {
        if (mission == null || nextHintTime < 0 || game.gameTime < nextHintTime) {
            return;
        }
        // A negative value marks the banner as shown until refreshMission sets a new time.
        nextHintTime = -99f;
        String boss = mission.world().displayName();
        String goal = org.example.Localization.translate("mission.goal_short", mission.goal());
        String power = Missions.nameOf(run.difficulty);
        game.hud.banner.show(mission.title(),
                boss + "  –  " + goal + "  –  " + power, 4.2f, 0);
    }

    /**
     * Draws the mission reward (gold plus any first win, new best, found items, rune,
     * finisher, opened realms and wrath) as a staggered card. Returns the consumed height so
     * callers can lay out follow-up rows beneath it.
     */
    float drawReward(float cx, float y, float s, float alpha, boolean victory) {
        Progress.MissionResult r = reward;
        if (r == null) {
            return 0f;
        }
        Canvas g = game.canvas;
        // The card stays hidden, and takes no height, for 2.4 seconds after the reward is issued.
        float t = game.gameTime - rewardTime - 2.4f;
        if (t < 0) {
            return 0f;
        }
        // The card fades in over 0.4 seconds, while the gold count rolls up over 1.2 seconds.
        float a = KillFeed.easeOut(KillFeed.clamp(t / 0.4f)) * alpha;
        int gold = victory ? 0x3A2410 : 0xFFF0D8;
        int dim = victory ? 0x6A4A22 : 0xE0CCA8;

        float roll = KillFeed.easeOut(KillFeed.clamp(t / 1.2f));
        String goldText = "+" + Math.round(r.gold() * roll);
        float goldTextSoze = 30 * s;
        float goldTextW = g.measure(goldText, goldTextSoze, 1, 0.02f);
        String goldLabel = org.example.Localization.translate("meta.gold");
        float goldLabelSize = 14 * s;
        float goldLabelW = g.measure(goldLabel, goldLabelSize, 1, 0.25f);
        float goldRowW = 30 * s + goldTextW + 12 * s + goldLabelW;
        float startX = cx - goldRowW / 2f;
        // The row slides up 8 * s as it fades in.
        float cy = y + 8 * s * (1f - a);
        MapRenderer.drawCoin(g, startX + 12 * s, cy + goldTextSoze * 0.42f, 13 * s, a);
        g.drawText(goldText, startX + 30 * s, cy, goldTextSoze, 0xFFD060, a, 0.02f);
        g.drawAlignedText(goldLabel, startX + 30 * s + goldTextW + 12 * s, cy + 11 * s,
                goldLabelSize, dim, a, 1, 0.25f);
        float rowY = cy + 42 * s;

        float lineSize = 15 * s;
        StringBuilder firstBuilder = new StringBuilder();
        if (r.firstWin()) {
            firstBuilder.append(org.example.Localization.translate("meta.first_win"));
        } else if (r.newBest()) {
            firstBuilder.append(org.example.Localization.translate("meta.new_best",
                    Missions.nameOf(r.bestWrath())));
        }
        if (!r.completed()) {
            firstBuilder.append(org.example.Localization.translate("meta.partial", r.wavesCleared(), r.mission().goal()));
        }
        if (r.foundCount() > 0) {
            firstBuilder.append(firstBuilder.isEmpty() ? "" : "  –  ");
            firstBuilder.append(org.example.Localization.translate("meta.found", r.foundCount()));
        }
        String firstLine = firstBuilder.toString();
        if (!firstLine.isEmpty()) {
            g.drawFittedText(firstLine, cx, rowY, lineSize, dim, a, 1, 0.12f);
            rowY += 24 * s;
        }

        int idx = 0;
        if (r.rune() != null) {
            // Reward lines start 0.8 seconds after the card and then stagger by index.
            idx = drawRewardLine(cx, rowY, s, t - 0.8f, idx,
                    org.example.Localization.translate("meta.rune_found",
                            r.rune().getName()), r.rune().color, gold);
        }
        if (r.finisher() > 0) {
            idx = drawRewardLine(cx, rowY, s, t - 0.8f, idx,
                    org.example.Localization.translate("meta.finish_won", Armory.finishName(r.finisher())), Armory.rankColor(r.finisher()), gold);
        }
        for (Missions.Realm w : r.openedRealms()) {
            idx = drawRewardLine(cx, rowY, s, t - 0.8f, idx,
                    org.example.Localization.translate("meta.realm_open",
                    w.displayName()), w.accent, gold);
        }
        if (r.openedWrath() > 0) {
            idx = drawRewardLine(cx, rowY, s, t - 0.8f, idx,
                    org.example.Localization.translate("meta.wrath_open",
                    Missions.nameOf(r.openedWrath())), Missions.difficultyColor(r.openedWrath()), gold);
        }
        // Every reward line adds 34 * s, including lines whose stagger has not started yet. This
        // reserves the full card height from the first frame.
        return rowY - y + idx * 34 * s;
    }

    /**
     * One reward line on the win/lose card: a colored pill that springs in with an overshoot
     * and plays {@link Effects.SoundEvent#UNLOCK} on its first frame.  Returns the next line
     * index (lines stagger 0.35 seconds apart).
     */
    private int drawRewardLine(float cx, float y, float s, float t, int idx, String text,
                               int color, int gold) {
        float lt = t - idx * 0.35f;
        // A line that has not started yet still returns idx + 1. Later lines keep their slots, and
        // drawReward's returned height stays the same from frame to frame.
        if (lt < 0) {
            return idx + 1;
        }
        Canvas cv = game.canvas;
        float e = KillFeed.easeOutBack(KillFeed.clamp(lt / 0.35f), 1.6f);
        float a = KillFeed.clamp(lt / 0.2f);
        // This is true only during the first frame after the line's start time, when lt is less
        // than one frame's delta. The 0.001 slack covers float rounding. The pitch rises by 0.08
        // for each later line.
        if (lt < game.frameDelta + 0.001f) {
            // Play the unlock chime on the line's first frame.
            game.sounds.play(Effects.SoundEvent.UNLOCK, 0.7f, 1f + idx * 0.08f);
        }
        float txtSize = 17 * s;
        float tw = cv.measure(text, txtSize, 1, 0.1f)
                + 60 * s;
        float h = 30 * s, py = y + idx * 34 * s;
        // The back easing overshoots, so the pill is briefly wider than its text before it
        // settles.
        float w = tw * e;
        // Drop shadow, filled pill, top highlight and accent dot.
        cv.fillRect(cx - w / 2f + 2 * s, py + 3 * s, w, h, 0x000000, 0.15f * a);
        cv.drawPill(cx - w / 2f, py, w, h, Canvas.blend(color, 0xFFFFFF, 0.35f),
                0.95f * a, color, 0.95f * a);
        cv.fillRect(cx - w / 2f, py, w, 1.5f * s, 0xFFFFFF, 0.7f * a);
        cv.fillCircle(cx - w / 2f + 16 * s, py + h / 2f, 6 * s, 0xFFFFFF, 0.9f * a);
        if (e > 0.9f) {
            // Text appears once the pill has nearly settled.
            cv.drawFittedText(text, cx + 8 * s, WidgetRenderer.centerTextY(py, h, txtSize),
                    txtSize, 0x2A1808, a, 1, 0.1f);
        }
        return idx + 1;
    }
}
