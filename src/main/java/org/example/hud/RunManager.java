/*
 * Drives a roguelike run on top of the shooter: it moves through fight, forge, victory and lost
 * phases, builds and tracks the heroes, and scales damage, healing, ammo and silver from each
 * hero's stats. On the host, tick advances timers, checks for wipes and opens or closes the forge,
 * while onWaveCleared, startForge and endForge hand control between fighting and shopping. A
 * client builds only its own hero as activeHero, while the host keeps every hero in heroesById and
 * routes effects meant for remote heroes through BattleSync as action codes. finishRun books waves
 * and experience into the profile at most once per new wave reached and once per victory.
 */
package org.example.hud;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.example.Localization;
import org.example.audio.Effects;
import org.example.render.SparkField;
import org.joml.Vector3f;

final class RunManager {

    /**
     * Seconds the forge stays open in a session before it closes on its own; a solo forge waits
     * for the hero to be ready instead.
     */
    static final float FORGE_DURATION = 25.0f;
    /**
     * Pause in seconds between clearing a forge wave and opening the forge, counted down by
     * pauseTimer in tick.
     */
    static final float FORGE_DELAY = 1.9f;
    /**
     * Default wave count to win; startRun replaces waveGoal with the mission's goal.
     */
    static final int WAVE_GOAL = 20;
    /**
     * Interest is one silver per this much banked silver, capped per hero by interestCap: 85
     * silver gives 8 before the cap.
     */
    static final int INTEREST_STEP = 10;
    /**
     * Seconds without damage before passive regen starts in updateStats.
     */
    static final float REGEN_DELAY = 3.0f;

    // Action codes handled by applyEffect, also sent over the network.
    static final int ACTION_BUY = 1;
    static final int ACTION_SELL = 2;
    static final int ACTION_BOUGHT_BACK = 3;
    static final int ACTION_SELL_UPGRADE = 4;
    static final int ACTION_RELOAD = 5;
    static final int ACTION_PUMP = 6;
    static final int ACTION_INTERACT = 7;
    static final int ACTION_BOUGHT_PLAYER = 8;
    static final int ACTION_SET_SHIELD = 9;
    static final int ACTION_QUICK_DASH = 10;
    static final int ACTION_CHARGE = 11;
    static final int ACTION_BRAGI_HEAL = 12;
    static final int ACTION_SET_ULT = 13;
    static final int ACTION_REVIVE = 14;
    static final int ACTION_NO_AMMO = 15;
    static final int ACTION_USE_ULT = 16;
    static final int ACTION_HOVER_CARD = 17;
    static final int ACTION_HOVER_POWER = 18;

    /**
     * Collaborators below are built once in the constructor and each receives this manager, so
     * they share its phase, heroes and seed.
     */
    final Game game;
    final BattleSync screen;
    final SilverOrbs spawner;
    final WeaponEffects combat;
    final ForgeScreen drops;
    final SagaTracker passives;
    final Profile progression;
    final RunOutcome results;
    final AbilityEffects2 effects;
    final MissionManager economy;
    final CrawlDirector revives;

    /**
     * OFF means no run. FIGHT and FORGE alternate during play, and VICTORY and LOST come at the
     * end. isActive treats every phase other than OFF as a live run.
     */
    enum RunPhase { OFF, FIGHT, FORGE, VICTORY, LOST }

    RunPhase phase = RunPhase.OFF;

    /**
     * Wave at which onWaveCleared declares victory unless endless is set.
     */
    int waveGoal = WAVE_GOAL;
    /**
     * hardMode and difficulty are chosen only on the host or in solo, in startRun; a client keeps
     * whatever values it already holds.
     */
    boolean hardMode;
    boolean endless;
    int difficulty;
    /**
     * Run seed from startRun; createHero and rollOffer draw their picks from it with floorMod, so
     * the same seed gives the same picks.
     */
    long seed;
    /**
     * Stack count raised by addStack. Above one it lifts the XP multiplier, and when it is
     * positive a late joiner during a fifth-wave forge is offered blessings.
     */
    int stacks;
    /**
     * Highest wave cleared. finishRun books it, doubled when the mission asks for that.
     */
    int bestWave;
    /**
     * forgeTimer counts the forge down. pauseTimer, when positive, counts down to startForge.
     */
    float forgeTimer;
    float pauseTimer;
    /**
     * Set at run start from profile unlock 9.
     */
    boolean luckyRoll;
    /**
     * Set by queueUpgrade. The next startForge gives each hero one rare offer and then clears it.
     */
    boolean upgradeQueued;

    /**
     * Host-side heroes by player id. A TreeMap keeps iteration in id order, so loops over heroes
     * run in the same order on every call.
     */
    final Map<Integer, Building> heroesById = new TreeMap<>();
    /**
     * Client-side copies of other heroes as int arrays: index 0 is the id, 4 the max health and 5
     * is compared as a level in hasOutleveled.
     */
    final List<int[]> remoteHeroes = new ArrayList<>();
    final Map<Integer, int[]> savedStats = new HashMap<>();

    /**
     * Set only on a client, where heroesById stays empty. currentHero prefers it.
     */
    Building activeHero;
    /**
     * Seconds since the local hero last took damage. It starts high so regen is not held back at
     * the start of a run.
     */
    float sinceDamage = 99f;
    float bragiTimer;
    /**
     * Seconds left of the speed boost from a rally heal; while it is positive, updateStats adds
     * 0.2 to the speed factor.
     */
    float cooldown;
    /**
     * Kill counter shared by all heroes with the Hel gift: every tenth such kill heals everyone.
     */
    int helTicks;
    /**
     * While set, crit rolls and on-hit and on-kill procs are skipped, but the base damage scaling
     * still applies.
     */
    boolean suppressProcs;
    boolean surtrActive;
    /**
     * Whether the last computeShotDamage call rolled a crit; onHit reads it to draw the crit
     * burst.
     */
    boolean lastCrit;

    /**
     * Constructs every collaborator with a back reference to this manager. The forge screen is
     * stored under two fields, drops and forge, which point to the same object.
     */
    RunManager(Game game) {
        this.game = game;
        screen = new BattleSync(this);
        spawner = new SilverOrbs(this);
        combat = new WeaponEffects(this);
        drops = forge = new ForgeScreen(this);
        passives = new SagaTracker(this);
        progression = new Profile();
        results = new RunOutcome(this);
        effects = new AbilityEffects2(this);
        economy = new MissionManager(this);
        revives = new CrawlDirector(this);
    }

    /**
     * A run counts as live only if its phase is not OFF and runs are not disabled globally, so
     * disabling runs mid-run switches off every run hook at once.
     */
    boolean isActive() {
        return phase != RunPhase.OFF && !game.runsDisabled;
    }

    /**
     * Clamps negative wave numbers to 0, so wave-based formulas never see a negative value.
     */
    int currentWave() {
        return Math.max(0, game.wave);
    }

    int localHeroId() {
        return game.localPlayerId();
    }

    /**
     * On a client this is activeHero. On the host it is the entry for the local id. If neither
     * exists, a shared placeholder hero with id -1 is returned, so callers never get null.
     */
    Building currentHero() {
        if (activeHero != null) return activeHero;
        Building hero = heroesById.get(localHeroId());
        return hero != null ? hero : fallbackHero;
    }

    /**
     * One static placeholder shared by all managers; anything written to it persists across runs.
     */
    private static final Building fallbackHero = new Building(-1);

    Building heroById(int id) {
        return heroesById.get(id);
    }

    /**
     * Picks the hero who fired the current shot, from the shot source's player id or else
     * shotOwnerId. It returns null on a client, outside a run, or with no owner, and outgoing
     * damage is then left unscaled.
     */
    Building focusedHero() {
        if (!isActive() || game.isClient()) return null;
        int id = game.shotSource != null ? game.shotSource.playerId : (game.shotOwnerId >= 0 ? game.shotOwnerId : -1);
        return id < 0 ? null : heroesById.get(id);
    }

    UnitStats currentStats() {
        return currentHero().stats;
    }

    /**
     * Saga items need the hero to own their saga. Hero-bound items need the matching hero type and
     * level 5 if the item is the first one in Item.ALL for that hero, otherwise level 11. Any
     * other item is always allowed.
     */
    boolean meetsRequirements(Building hero, Item item) {
        if (item.star && !passives.ownsSagaItem(hero, item)) return false;
        if (item.hero >= 0) {
            if (item.hero != hero.heroType) return false;
            int need = item == Item.ALL[itemIndexForHero(item.hero)] ? 5 : 11;
            return hero.level >= need;
        }
        return true;
    }

    /**
     * Index of the first item bound to the hero, or 0 if none is, so the level-5 rule then applies
     * only to Item.ALL[0].
     */
    private static int itemIndexForHero(int hero) {
        for (Item item : Item.ALL) if (item.hero == hero) return item.ordinal();
        return 0;
    }

    /**
     * Books any live, unsubmitted run as a loss before resetting, so switching runs does not lose
     * earned progress.
     */
    void startRun() {
        if (isActive() && !game.runStats.current.submitted) finishRun(false);
        game.runStats.current.reset();

        finished = false;
        heroesById.clear();
        remoteHeroes.clear();
        activeHero = null;
        spawner.reset();
        pendingTimers.clear();
        results.reset();
        drops.reset();

        // Resets finishRun's booking state, so the new run books its waves from zero.
        syncTimer = -1;
        victoryLatched = false;
        helTicks = 0;
        bestWave = 0;
        stacks = 0;
        lostFlag = 0f;
        forgeTimer = 0f;
        pauseTimer = 0f;
        upgradeQueued = false;
        endless = false;
        game.player.maxHealth = 100f;

        // With runs disabled, everything is reset but the phase stays OFF, and no hero is built.
        if (game.runsDisabled) {
            phase = RunPhase.OFF;
            return;
        }

        phase = RunPhase.FIGHT;
        // The seed must be set before createHero, which uses it to pick the bonus weapon. For
        // example, a world seed of 2 gives 2*7919+17 = 15855.
        seed = game.world.seed * 7919L + 17L;

        // Only the host or a solo game reads the quick-run and wrath settings; dev harness
        // overrides win when they are set, and wrath is clamped to the economy's maximum.
        if (!game.isClient()) {
            hardMode = DevTestHarness.quickRun != null ? DevTestHarness.quickRun : game.settings.quickRun;
            difficulty = Math.clamp(DevTestHarness.wrath >= 0 ? DevTestHarness.wrath : game.settings.wrath,
                    0, economy.getMaxWrath());
        }

        economy.refreshMission();
        // The goal depends on the mission and hardMode, so refreshMission has to run first.
        waveGoal = economy.getGoal(hardMode);
        revives.start();
        luckyRoll = progression.hasUnlock(9);

        Building hero = createHero(
                localHeroId(),
                game.settings.playerName,
                game.settings.hero,
                progression.heroLevel(game.settings.hero),
                progression.heroRank(game.settings.hero),
                progression.perkMask(game.settings.hero),
                progression.isElite(game.settings.hero));

        // A client keeps its hero as activeHero and reports it to the host. The host or a solo
        // game stores it by id like any other hero.
        if (game.isClient()) {
            activeHero = hero;
            economy.progress.reset();
            screen.sendPlayerState();
        } else {
            heroesById.put(hero.id, hero);
        }

        // Heroes with the ULT trait start at half charge; everyone else starts empty.
        game.ultimate.charge = hero.hasTrait(Trait.ULT) ? 50f : 0f;
        // The forced loadout tops up starting ammo; the health is filled only after it, from the
        // final stats.
        applyLoadout(true);
        game.player.health = game.player.maxHealth = hero.stats.maxHealth;
        DevTestHarness.applyRunStart(this);
        game.matchController.startMatch(); // the run's stats are tracked and booked when it ends
    }

    /**
     * Builds a hero from profile data. Level is clamped to 1..30 and hero type to a valid index.
     * Realm counts are copied up to the shorter of the two arrays.
     */
    Building createHero(int id, String name, int heroIndex, int level, int rank, int perkMask, boolean elite) {
        Building hero = new Building(id);
        int[] realmCounts = economy.getRealmCounts(id);
        System.arraycopy(realmCounts, 0, hero.realmCounts, 0,
                Math.min(realmCounts.length, hero.realmCounts.length));
        hero.name = name;
        hero.heroType = Math.clamp(heroIndex, 0, Hero.ALL.length - 1);
        hero.level = Math.clamp(level, 1, 30);
        hero.rank = rank;

        // Keeps the lowest set bits of perkMask, up to the slots the level unlocks. With mask
        // 0b1011 and 2 slots, bits 0 and 1 are kept and bit 3 is dropped.
        int perkSlots = Trait.countReached(hero.level);
        int picked = 0;
        for (int bit = 0; bit < Trait.ALL.length; bit++) {
            if ((perkMask & (1 << bit)) != 0 && picked < perkSlots) {
                hero.perks |= 1 << bit;
                picked++;
            }
        }

        // The elite starting set is used only if the hero is elite and at least level 7. Slot 2 is
        // always the grapple.
        Game.Weapon[] weapons = Building.startingWeapons(hero.heroType, elite && hero.level >= 7);
        hero.weapons[0] = weapons[0];
        hero.weapons[1] = weapons[1];
        hero.weapons[2] = Game.Weapon.GRAPPLE;

        for (Game.Weapon weapon : hero.weapons) {
            if (weapon != null) hero.weaponTiers[weapon.ordinal()] = MissionManager.getCapacity(hero, weapon);
        }
        // Either the TIER trait or the Brokk talent raises the primary weapon to at least tier 2.
        // Only having both does the same for the secondary.
        if (hero.hasTrait(Trait.TIER) || hero.hasTalent(Talent.BROKK_START_TIER))
            hero.weaponTiers[weapons[0].ordinal()] = Math.max(2, hero.weaponTiers[weapons[0].ordinal()]);
        if (hero.hasTrait(Trait.TIER) && hero.hasTalent(Talent.BROKK_START_TIER))
            hero.weaponTiers[weapons[1].ordinal()] = Math.max(2, hero.weaponTiers[weapons[1].ordinal()]);

        // The WEAPON trait adds a fourth weapon from the upgraded ones the hero lacks. The pick
        // uses floorMod, so the index stays in range even if seed + id*31 is negative; with no
        // candidate, slot 3 stays empty.
        if (hero.hasTrait(Trait.WEAPON)) {
            List<Game.Weapon> options = new ArrayList<>();
            for (Game.Weapon weapon : Game.Weapon.values())
                if (weapon != Game.Weapon.GRAPPLE && !hero.hasWeapon(weapon) && MissionManager.isUpgraded(hero, weapon))
                    options.add(weapon);
            if (!options.isEmpty()) {
                Game.Weapon weapon = options.get((int) Math.floorMod(seed + id * 31L, options.size()));
                hero.weapons[3] = weapon;
                hero.weaponTiers[weapon.ordinal()] = MissionManager.getCapacity(hero, weapon);
            }
        }

        if (hero.hasTrait(Trait.SILVER)) hero.silver += 40;
        hero.freeLocks = hero.hasTalent(Talent.SIGRUN_FREE_LOCKS) ? 2 : 0;
        // Stats are recalculated last, after perks, weapons and silver are set.
        hero.stats.recalculate(hero);
        return hero;
    }

    /**
     * Host only. A hero joining after wave 0 gets at least the average silver of the heroes
     * already present: with 100 and 300 already in, it starts with 200.
     */
    void addHero(int id, String name, int heroIndex, int level, int rank, int perkMask, boolean elite) {
        if (!isActive() || game.isClient()) return;
        Building hero = createHero(id, name, heroIndex, level, rank, perkMask, elite);
        if (currentWave() > 0 && !heroesById.isEmpty()) {
            long total = 0L;
            for (Building other : heroesById.values()) total += other.silver;
            hero.silver = Math.max(hero.silver, (int) (total / heroesById.size()));
        }
        game.runStats.current.addHero(hero);
        heroesById.put(id, hero);

        // A hero joining during the forge gets its offers right away, plus blessings if the stacks
        // are positive and the wave is a multiple of 5, just as startForge would give them.
        if (phase == RunPhase.FORGE) {
            ForgeRules.fillOffers(this, hero, 0);
            if (stacks > 0 && game.wave % 5 == 0) ForgeRules.rollBlessings(this, hero);
        }
        screen.sendUnitState(hero);
    }

    void removeHero(int id) {
        game.runStats.current.removeHero(heroesById.remove(id));
    }

    /**
     * Copies the hero's sorted, unique weapons into the five loadout slots. Ammo is topped up to
     * the lower of max and start ammo, and never reduced, for weapons new to the loadout or for
     * all of them when forced.
     */
    void applyLoadout(boolean forced) {
        Building hero = currentHero();
        if (!isActive()) return;

        Game.Weapon[] slots = Loadout.sortedUnique(hero.weapons);
        for (int i = 0; i < 5; i++) {
            Game.Weapon weapon = slots[i];
            if (weapon != null && (forced || !Loadout.contains(game.loadout, weapon)) && weapon.usesAmmo())
                game.ammo[weapon.ordinal()] = Math.max(game.ammo[weapon.ordinal()],
                        Math.min(getMaxAmmo(weapon), weapon.startAmmo));
            game.loadout[i] = weapon;
        }

        // If the held weapon left the loadout, the first non-null slot becomes the selected weapon
        // and the swap animation is restarted.
        if (!Loadout.contains(game.loadout, game.selectedWeapon)) {
            for (Game.Weapon weapon : game.loadout) if (weapon != null) {
                game.selectedWeapon = weapon;
                break;
            }
            game.weaponSwapTimer = 1f;
        }

        float oldMax = game.player.maxHealth;
        game.player.maxHealth = hero.stats.maxHealth;
        // The health grows with the max when the hero is alive, e.g. 60/100 becomes 80/120; it is
        // then clamped to the new max.
        if (!forced && game.player.maxHealth > oldMax && game.player.health > 0) game.player.health += game.player.maxHealth - oldMax;
        game.player.health = Math.min(game.player.health, game.player.maxHealth);
    }

    /**
     * Books the run if it is live, then clears heroes and spawner and restores the plain max
     * health of 100.
     */
    void endRun() {
        if (isActive()) finishRun(false);
        phase = RunPhase.OFF;
        heroesById.clear();
        activeHero = null;
        remoteHeroes.clear();
        spawner.reset();
        game.player.maxHealth = 100f;
    }

    /**
     * Clients run only the spawner, sync, results and revive updates before returning. Everything
     * below drives the run itself on the host or in solo.
     */
    void tick(float dt) {
        if (!isActive()) return;
        spawner.update(dt);
        screen.sendPendingUpdates(spawner);
        results.update(dt);
        revives.tick(dt);
        DevTestHarness.driveForgeBot(this);

        if (game.isClient()) return;

        DevTestHarness.applyRunTimers(this);
        revives.hostTick();

        // The pause started by onWaveCleared or continueAfterVictory counts down here; startForge
        // runs on the frame it reaches zero.
        if (pauseTimer > 0f && (pauseTimer -= dt) <= 0f) startForge();

        if (phase == RunPhase.FORGE) {
            forgeTimer -= dt;
            boolean allReady = true;
            for (Building hero : heroesById.values()) allReady &= hero.ready;
            // Solo waits for the local hero to be ready and ignores the timer. A session closes
            // the forge once every hero is ready or the timer runs out.
            if (game.session == null ? currentHero().ready : allReady || forgeTimer <= 0f) endForge();
        }

        // A session loses when no hero is standing, unless the crawl mode still has kills banked
        // for revives.
        if (phase == RunPhase.FIGHT && game.session != null && !heroesById.isEmpty()) {
            int alive = 0;
            for (Building hero : heroesById.values()) alive |= hero.down ? 0 : 1;
            if (alive == 0 && (!revives.isCrawl() || revives.kills <= 0)) startDefeat();
        }

        // Nine seconds after a lost session, the host sends everyone back to the lobby. lostFlag
        // keeps growing afterwards, so the return is scheduled again on each frame from then on.
        if (phase == RunPhase.LOST && game.session != null && (lostFlag += dt) > 9f && game.isHost())
            game.schedule(game.menus::toLobby);
        tickTimers(dt);
        combat.update(dt);
        combat.tickBlasts(dt);

        // Full state goes to clients every half second, on top of the pending updates sent each
        // frame.
        syncFlag -= dt;
        if (syncFlag <= 0f) {
            syncFlag = 0.5f;
            screen.sendFullState();
        }

        // Healing and silver earned by remote heroes are sent out once per tick rather than per
        // event.
        for (Building hero : heroesById.values()) if (hero.id != localHeroId()) flushHeroRewards(hero);
    }

    /**
     * Outside a run, the extra jump and glide abilities are switched off so they do not carry
     * over.
     */
    void updateStats(float dt) {
        if (!isActive()) {
            game.player.extraJumps = 0;
            game.player.canGlide = false;
            return;
        }

        Building hero = currentHero();
        UnitStats stats = hero.stats;
        PlayerController player = game.player;

        player.maxHealth = stats.maxHealth;
        player.shielded = effects.overhealShield > 0f;

        // For example, a base move speed of 1.0 with the pelt below 35% health and an active rally
        // cooldown gives 1.35, under the 1.85 cap.
        float speedScale = stats.moveSpeed;
        if (stats.berserkerPelt && player.health < player.maxHealth * 0.35f) speedScale += 0.15f;
        if (cooldown > 0f) {
            cooldown -= dt;
            speedScale += 0.2f;
        }
        // The speed factor is capped at 1.85; the cooldown started by the Bragi heal adds 0.2
        // while it runs.
        // moveScale is the player's movement factor; combat.updateGuard sets its base on the same play frames.
        if (game.state == Game.GameState.PLAYING && !game.paused && player.health > 0f) player.moveScale *= Math.min(1.85f, speedScale);

        player.maxDashes = Hero.fromIndex(hero.heroType).dashes + stats.extraDashes;
        player.extraJumps = stats.extraJumps;
        player.canGlide = stats.winged;

        sinceDamage += dt;
        if (bragiTimer > 0f) bragiTimer -= dt;
        // Regen waits REGEN_DELAY seconds after damage and never acts on a dead or full health.
        if (stats.regen > 0f && sinceDamage > REGEN_DELAY && player.health > 0f && player.health < player.maxHealth)
            heal(stats.regen * dt);
        // The Skadi gift regains dash charges at 0.5/1.10, about 0.45 charges per second, and
        // stops at maxDashes.
        if (hero.hasDeity(GiftType.SKADI) && player.dashCharges < player.maxDashes)
            player.dashCharges = Math.min(player.maxDashes, player.dashCharges + dt / 1.10f * 0.50f);

        effects.updateAbilities(hero, dt);
        combat.updateGrapple();
    }

    /**
     * The rage multiplier plus the weapon's swift bonus, plus 0.2 more for the Ulf talent below
     * 30% health.
     */
    float getCooldownScale() {
        if (!isActive()) return 1f;
        Building hero = currentHero();
        float scale = hero.stats.rageMult + economy.getSwiftBonus(game.selectedWeapon);
        if (hero.hasTalent(Talent.ULF_LOW_HP_FIRE)
                && game.player.health < game.player.maxHealth * 0.30f) scale += 0.20f;
        return scale;
    }

    /**
     * Outside a run, the plain ammo rules apply. In a run, the weapon's max ammo is scaled by its
     * tier rate, the hero's ammo multiplier and the economy bonus, then rounded.
     */
    int getMaxAmmo(Game.Weapon weapon) {
        if (!isActive()) return AmmoRules.maxAmmoFor(game, weapon);
        Building hero = currentHero();
        return Math.round(weapon.maxAmmo * WeaponEffects.levelRate(hero.weaponTier(weapon))
                * hero.stats.ammoMult * economy.getMoveBonus(weapon));
    }

    /**
     * A 30% bonus only for the sniper, with the Norn Spear item, at weapon tier 3 or higher.
     */
    float getSniperBonus(Game.Weapon weapon) {
        return isActive() && weapon == Game.Weapon.SNIPER
                && currentHero().hasItem(Item.NORN_SPEAR)
                && currentHero().weaponTier(weapon) >= 3 ? 1.30f : 1f;
    }

    float getDamageTakenScale() {
        return isActive() ? currentHero().stats.damageTakenScale : 1f;
    }

    float getCritScale() {
        return isActive() ? currentHero().stats.odinMult : 1f;
    }

    /**
     * Returns the health actually gained after healScale and the max cap: at 90/100, healing 20 at
     * scale 1 returns 10. Dead heroes and non-positive amounts gain nothing.
     */
    float heal(float amount) {
        PlayerController player = game.player;
        if (player.health <= 0f || amount <= 0f) return 0f;
        float healScale = isActive() ? currentHero().stats.healScale : 1f;
        float oldShield = player.health;
        player.health = Math.min(player.maxHealth, player.health + amount * healScale);
        return player.health - oldShield;
    }

    /**
     * The local id always reads the player's max health, even outside a run. Remote entries hold
     * the id in [0] and max health in [4]; anything unknown reads 100.
     */
    float getHealthOf(int id) {
        if (id == localHeroId()) return game.player.maxHealth;
        if (!isActive()) return 100f;
        Building hero = heroesById.get(id);
        if (hero != null) return hero.stats.maxHealth;
        for (int[] entry : remoteHeroes) if (entry[0] == id) return entry[4];
        return 100f;
    }

    /**
     * Returns the damage left to apply. A return of 0 means the hit was cancelled by one of the
     * rescues below, tried in this order: Svalinn, then an extra life, then, in solo only, the
     * Hilda revive.
     */
    float takeDamage(float amount, boolean pierce) {
        if (!isActive() || amount <= 0f) return amount;

        Building hero = currentHero();
        UnitStats stats = hero.stats;
        PlayerController player = game.player;

        if (game.damageCause != 96) amount *= stats.damageReduction();

        float taken = effects.absorbDamage(hero, amount) * getSpecialBonus(pierce);
        // The regen delay restarts on every hit that gets this far, even when the hit is then
        // cancelled.
        sinceDamage = 0f;

        // Only a hit that would take health to zero or below reaches the rescues.
        if (player.health - taken > 0f) return taken;

        // Svalinn saves once per wave, since onWaveCleared clears svalinnUsed, and leaves the hero
        // at 1 health.
        if (stats.svalinnShield && !hero.svalinnUsed) {
            hero.svalinnUsed = true;
            screen.sendAction(1);
            triggerRevive(1f, 2f, 0xFFE890);
            game.showMessage(Localization.rawText("run.svalinn"), true);
            return 0f;
        }
        // An extra life restores 60% of max health and gives 2.5 seconds of invulnerability.
        if (hero.extraLives > 0) {
            hero.extraLives--;
            screen.sendAction(2);
            triggerRevive(player.maxHealth * 0.60f, 2.5f, 0x7EE05A);
            game.showMessage(Localization.rawText("run.extraLife"), true);
            return 0f;
        }
        if (game.session == null && hero.hasTalent(Talent.HILDA_REVIVE) && !hero.valkyrieUsed) {
            hero.valkyrieUsed = true;
            triggerRevive(30f, 2f, 0x9AF0FF);
            game.showMessage(Localization.rawText("run.valkyrie"), true);
            return 0f;
        }
        return taken;
    }

    /**
     * Returns only the economy's glass bonus; the pierce flag plays no part.
     */
    private float getSpecialBonus(boolean pierce) {
        return economy.getGlassBonus();
    }

    /**
     * Health is set rather than added, at least 1. Invulnerability keeps whichever is longer, the
     * time already left or the new value.
     */
    private void triggerRevive(float health, float invulnerable, int color) {
        PlayerController player = game.player;
        player.health = Math.max(1f, health);
        player.invulnerableTime = Math.max(player.invulnerableTime, invulnerable);
        game.shake += 0.8f;
        game.particles.burst(player.position.x, player.position.y + 1f, player.position.z, 40, 10f, 0.8f, 0.2f, color, 1f, 0f);
        game.sound.play(Effects.SoundEvent.UNLOCK, 0.8f, 1.2f);
    }

    /**
     * Clears lastCrit before rolling, so a crit from an earlier shot cannot show on this hit.
     * Damage is scaled by the shot multiplier, the economy's attack multiplier and the bounty
     * multiplier.
     */
    float applyOutgoingDamage(Enemy enemy, float amount) {
        lastCrit = false;
        Building hero = focusedHero();
        if (hero == null) return amount;
        return amount * computeShotDamage(hero, true)
                * economy.getAttackMultiplier(hero, enemy, false)
                * game.bounties.damageMultiplier(hero, enemy);
    }

    float scaleDamage(float amount) {
        lastCrit = false;
        Building hero = focusedHero();
        return hero == null ? amount : amount * computeShotDamage(hero, true)
                * economy.getAttackMultiplier(hero, null, true);
    }

    /**
     * Starts from attackMult times the tier scale of the held weapon. Flat bonuses are then added
     * before the multipliers apply: with attackMult 1.2, tier scale 1 and unshieldedBonus 0.1, the
     * base is 1.3 before Thor, Surtr and ability multipliers.
     */
    private float computeShotDamage(Building hero, boolean rollCrit) {
        UnitStats stats = hero.stats;
        float damage = stats.attackMult;

        int weaponIndex = game.weaponIndex;
        if (weaponIndex >= 0 && weaponIndex < Game.Weapon.values().length)
            damage *= WeaponEffects.levelScale(hero.weaponTier(Game.Weapon.values()[weaponIndex]));

        float maxHealth = stats.maxHealth;
        boolean unshielded;
        float current;
        // A remote shot judges the shield and health by its own source. A local shot uses the
        // player's own state.
        if (game.shotSource != null) {
            unshielded = !game.shotSource.hasFlag(1);
            current = game.shotSource.health;
        } else {
            unshielded = !game.player.shielded;
            current = game.player.health;
        }
        if (unshielded) damage += stats.unshieldedBonus;
        if (stats.berserkerPelt && current < maxHealth * 0.35f) damage += 0.3f;
        if (isBoosted()) damage *= stats.thorMult;
        if (surtrActive) damage *= stats.surtrDamage;
        damage *= effects.getDamageMultiplier(hero, unshielded);

        // The crit chance is the stat plus the economy's Odin chance, rolled once per shot. A crit
        // multiplies the whole result by critMult.
        float chance = stats.critChance + economy.getOdinChance(hero);
        if (rollCrit && !suppressProcs && chance > 0f && game.random.nextFloat() < chance) {
            damage *= stats.critMult;
            lastCrit = true;
        }
        return damage;
    }

    private boolean isBoosted() {
        return game.combat.quadDamage;
    }

    /**
     * Host-side on-hit procs. The crit burst is drawn even when procs are suppressed, but
     * lifesteal and the effects after it are not.
     */
    void onHit(Enemy enemy, float amount, Vector3f dir) {
        Building hero = focusedHero();
        if (hero == null || amount <= 0f) return;
        if (lastCrit) game.particles.burst(enemy.position.x, enemy.position.y + 0.4f, enemy.position.z, 10, 7f, 0.30f, 0.12f, 0xFFD257, 1f, 0f);
        if (suppressProcs) return;

        UnitStats stats = hero.stats;
        // Lifesteal heals at most 12 per hit.
        if (stats.lifestealRate > 0f) healHero(hero, Math.min(12f, amount * stats.lifestealRate));
        if (stats.emberRate > 0f && game.random.nextFloat() < stats.emberRate) combat.markTarget(enemy, hero.id, 3f);
        if (surtrActive && hero.hasDeity(GiftType.SURTR)) combat.markTarget(enemy, hero.id, 2f);
        // Knockback is amount*0.12, capped at 14, then divided by 5 for brutes and 3 for chargers.
        // A 50-damage hit pushes a normal enemy 6 and a brute 1.2.
        if (stats.knockback && !enemy.dying)
            enemy.velocity.fma(Math.min(14f, amount * 0.12f
                    / (enemy.type == Enemy.Type.BRUTE ? 5 : enemy.type == Enemy.Type.CHARGER ? 3 : 1)), dir);
        // The Mjolnir shard chains on every 8th hit, counted per hero.
        if (stats.mjolnirShard && ++hero.hitCounter % 8 == 0) combat.chain(enemy, hero.id);
        economy.applyAttackRunes(hero, enemy);
        combat.fire(hero, enemy, amount, dir);
    }

    /**
     * Kill rewards for one hero. Kills by ids not in heroesById are ignored. The flag argument is
     * not read.
     */
    void onEnemyKilled(Enemy enemy, int heroId, boolean flag) {
        if (!isActive() || game.isClient()) return;
        Building hero = heroesById.get(heroId);
        if (hero == null) return;
        hero.killCount++;

        UnitStats stats = hero.stats;
        if (stats.silverOnKill > 0) addSilver(hero, stats.silverOnKill);
        if (stats.deadHandMax > 0f && !suppressProcs && game.random.nextFloat() < stats.deadHandMax) combat.blastAt(enemy, heroId);
        if (stats.bloodHeal > 0f) healHero(hero, stats.bloodHeal);
        effects.applyKillEffects(hero, enemy);
        if (!suppressProcs) economy.applyKillRunes(hero, enemy);
        if (hero.hasDeity(GiftType.HEL) && ++helTicks % 10 == 0) healAll(0.10f);
        passives.onHitSaga(hero, enemy);
    }

    /**
     * Also spawns one orb at the enemy's position before the hero check, so an orb drops even for
     * kills with no known hero; the kill rewards then follow through onEnemyKilled.
     */
    void onEnemyDied(Enemy enemy, int heroId) {
        if (!isActive() || game.isClient()) return;
        spawner.spawn(enemy.position, 1);
        Building hero = heroesById.get(heroId);
        if (hero == null) return;
        if (hero.stats.rallyHeal > 0f || hero.hasDeity(GiftType.BRAGI)) applyAction(hero, ACTION_BRAGI_HEAL, 0);
        if (hero.hasTalent(Talent.ULF_GLORY_SILVER)) addSilver(hero, 2);
        onEnemyKilled(enemy, heroId, false);
    }

    /**
     * Every hero gets 60 silver before the scaling in addSilver.
     */
    void rewardAllHeroes() {
        if (!isActive() || game.isClient()) return;
        for (Building hero : heroesById.values()) addSilver(hero, 60);
        passives.onBattleTick();
    }

    /**
     * The first standing hero with an extra life spends one to queue a revive for every downed
     * hero, not only this one. Separately, a standing Hilda hero schedules a revive three seconds
     * later.
     */
    void onHeroDown(int heroId) {
        if (!isActive() || game.isClient() || game.killCamActive) return;
        Building hero = heroesById.get(heroId);
        if (hero == null) return;

        hero.down = true;
        hero.reviving = false;
        hero.downedWaves = 0;

        for (Building other : heroesById.values()) {
            if (other != hero && !other.down && other.extraLives > 0) {
                other.extraLives--;
                for (Building down : heroesById.values()) if (down.down) queueRevive(down);
                game.showMessage(Localization.rawText("run.extraLife"), true);
                break;
            }
        }
        for (Building other : heroesById.values()) {
            if (other != hero && !other.down && other.hasTalent(Talent.HILDA_REVIVE) && !other.valkyrieUsed && hero.down) {
                other.valkyrieUsed = true;
                // A timer of kind 1 with the downed hero's id in slot 2; tickTimers carries out
                // the revive.
                pendingTimers.add(new float[]{3.0f, 1f, hero.id});
                break;
            }
        }
        revives.onHeroDown(hero);
        screen.sendUnitState(hero);
    }

    /** The local hero as the sandbox's forge controls drive it: there is one while the run is on. */
    boolean hasLocalPlayer() {
        return isActive();
    }

    Building localLoadout() {
        return currentHero();
    }

    /** The hero takes the weapon of one of its slots in hand (the local hero only). */
    void selectSlot(Building hero, int slot) {
        if (hero.id != localHeroId() || slot < 0 || slot >= Building.SLOTS || hero.weapons[slot] == null) return;
        game.selectedWeapon = hero.weapons[slot];
        game.weaponSwapTimer = 1f;
    }

    /** Puts the local hero's changed slots into the loadout (forced: every weapon's ammo topped up). */
    void commit(boolean forced) {
        applyLoadout(forced);
    }

    /** Bosses come (mission bands, the BOSS modifier) only while a run is on. */
    boolean bossesEnabled() {
        return isActive();
    }

    /** The local hero is down and waits for the run to revive it or to end. */
    boolean isPlayerDown() {
        return isActive() && currentHero().down;
    }

    /**
     * makeInvulnerable parks respawnTimer at 1e9; any value above 1e8 while dead in a session is
     * read here as a full wipe.
     */
    boolean isTotalWipe() {
        return isActive() && game.session != null
                && game.state == Game.GameState.DEAD && game.respawnTimer > 1e8f;
    }

    void makeInvulnerable() {
        if (!isActive() || game.session == null || game.killCamActive) return;
        game.respawnTimer = 1e9f;
    }

    /**
     * Marks the hero as reviving and sends or applies the revive action; the caller clears down
     * where needed.
     */
    private void queueRevive(Building hero) {
        hero.reviving = true;
        applyAction(hero, ACTION_REVIVE, 0);
    }

    /**
     * Enemy health scale: 7% per wave up to wave 20, then compounded by 4.5% per wave beyond. Wave
     * 25 gives (1 + 0.07*19) * (1 + 0.045*5) = 2.33 * 1.225 ≈ 2.85, before difficulty and gold
     * scaling.
     */
    float getLevelHealthScale(int count) {
        int max = Math.max(1, count);
        float scale = 1f + 0.07f * (Math.min(max, 20) - 1);
        if (max > 20) scale *= 1f + 0.045f * (max - 20);
        return scale * getDifficultyScale() * economy.getGoldMultiplier();
    }

    /**
     * Enemy damage scale: 3% per wave up to 20, then 1.5% per wave beyond, added rather than
     * compounded. Wave 25 gives 1.645 before difficulty and XP scaling.
     */
    float getLevelDamageScale(int count) {
        int max = Math.max(1, count);
        return (1f + 0.03f * (Math.min(max, 20) - 1) + 0.015f * Math.max(0, max - 20))
                * getDifficultyScale() * economy.getXpMultiplier();
    }

    /**
     * Difficulty bands: 0 gives 1.0, 1–4 give 1.1, 5–7 give 1.25, and 8 and up give 1.4.
     */
    float getDifficultyScale() {
        return difficulty >= 8 ? 1.4f : difficulty >= 5 ? 1.25f : difficulty >= 1 ? 1.1f : 1f;
    }

    void initEnemyStats(Enemy enemy) {
        if (!isActive()) return;
        float scale = getLevelHealthScale(game.wave);
        enemy.health = enemy.maxHealth = enemy.type.hp * scale;
        enemy.damageScale = getLevelDamageScale(game.wave);
    }

    /**
     * Triples the current max health and refills health to it, so the scaling from initEnemyStats
     * must already be in place.
     */
    void makeElite(Enemy enemy) {
        enemy.elite = true;
        enemy.health = enemy.maxHealth *= 3f;
    }

    /**
     * Each stack above the first adds 40%: 3 stacks give 1.8 before the difficulty, gold and spawn
     * scaling.
     */
    float getXpMultiplier() {
        return isActive()
                ? (1f + 0.4f * Math.max(0, stacks - 1)) * getDifficultyScale()
                * economy.getGoldMultiplier() * economy.getSpawnScale(game.wave)
                : 1f;
    }

    void addStack() {
        if (isActive()) stacks++;
    }

    void queueUpgrade() {
        upgradeQueued = true;
    }

    boolean isIntermission() {
        return isActive() && (phase != RunPhase.FIGHT || pauseTimer > 0f);
    }

    static void log(String message) {
        if (ForgeRules.RUN_LOG_ENABLED || MpTestBot.mpTestEnabled) System.out.println("RUN " + message);
    }

    /**
     * Host only. Wave rewards are given before the victory check, so the final wave still pays
     * out.
     */
    void onWaveCleared() {
        if (!isActive() || game.isClient()) return;

        int wave = currentWave();
        log("wave_cleared " + wave + " silver=" + currentHero().silver + " kills=" + game.kills);
        game.runStats.current.onWaveCleared();
        bestWave = Math.max(bestWave, wave);

        for (Building hero : heroesById.values()) {
            // Interest is taken from silver before the wave reward is added. With 85 silver, wave
            // 4, scale 1 and a cap of 5: the interest is min(5, 8) = 5, so the reward is 18 + 5 =
            // 23.
            int cap = Math.min(hero.stats.interestCap, hero.silver / INTEREST_STEP);
            addSilver(hero, Math.round((10 + 2 * wave) * hero.stats.waveSilverScale) + cap);
            hero.svalinnUsed = false;
            hero.usedWaveBonus = false;
            passives.onKillCount(hero);
        }

        spawner.pullAll();

        if (wave >= waveGoal && !endless) {
            onVictory();
            return;
        }

        // A spawn round leads into the forge after FORGE_DELAY. Downed heroes are then handled by
        // startForge and endForge instead of the loop below.
        if (economy.isSpawnRound(wave)) {
            pauseTimer = FORGE_DELAY;
            return;
        }

        // On other waves, a downed hero stands up by itself on the second wave it stays down.
        for (Building hero : heroesById.values()) if (hero.down && ++hero.downedWaves >= 2) {
            hero.reviving = false;
            hero.down = false;
            hero.downedWaves = 0;
            applyAction(hero, ACTION_REVIVE, 0);
            screen.sendUnitState(hero);
        }
    }

    /**
     * Resets each hero's ready flag and rerolls, and grants free rerolls from the trait and the
     * talent. Offers are filled before the queued upgrade and the blessings, which build on them.
     */
    void startForge() {
        pauseTimer = 0f;
        phase = RunPhase.FORGE;
        forgeTimer = FORGE_DURATION;
        // Blessings appear on every fifth wave, but never on wave 0.
        boolean offerBlessings = currentWave() % 5 == 0 && currentWave() > 0;

        for (Building hero : heroesById.values()) {
            hero.ready = false;
            hero.rerollsUsed = 0;
            hero.freeRerolls = (hero.hasTrait(Trait.REROLL) ? 1 : 0) + (hero.hasTalent(Talent.SIGRUN_FREE_REROLL) ? 1 : 0);
            ForgeRules.fillOffers(this, hero, 0);
            if (upgradeQueued) rollOffer(hero);
            if (offerBlessings) ForgeRules.rollBlessings(this, hero);
            // A hero down for at least one wave is marked reviving here and stood up by endForge.
            if (hero.down && hero.downedWaves >= 1) hero.reviving = true;
        }

        upgradeQueued = false;
        screen.refreshState();
        for (Building hero : heroesById.values()) screen.sendUnitState(hero);
        drops.open();
    }

    /**
     * Replaces the first unlocked offer slot with a rarity-2 item the hero can use and has not
     * stacked to the limit. The pick depends on seed, hero id and wave, and if no item qualifies
     * the offers stay as they were.
     */
    private void rollOffer(Building hero) {
        for (int i = 0; i < 4; i++) {
            if (hero.lockedOffers[i]) continue;
            List<Item> candidates = new ArrayList<>();
            for (Item item : Item.ALL)
                if (item.rarity == 2 && meetsRequirements(hero, item)
                        && (item.maxStack == 0 || hero.itemCount(item) < item.maxStack))
                    candidates.add(item);
            if (candidates.isEmpty()) return;
            Item item = candidates.get((int) Math.floorMod(seed + hero.id + currentWave(), candidates.size()));
            hero.offers[i] = new Building.CardOffer(0, item.ordinal(),
                    ForgeRules.forgeCost(this, item.price, currentWave()));
            return;
        }
    }

    /**
     * Does nothing outside the forge, so a second call cannot restart the fight. The crawl mode
     * starts the next wave at once; otherwise the wave begins after 3.2 seconds.
     */
    void endForge() {
        if (phase != RunPhase.FORGE) return;
        phase = RunPhase.FIGHT;
        game.waveTimer = revives.isCrawl() ? 0f : 3.2f;

        for (Building hero : heroesById.values()) {
            if (hero.boughtBack) ForgeRules.applyAction(this, hero, ACTION_BOUGHT_PLAYER, 0, 0);
            hero.ready = false;
            // A hero still down and not reviving counts one more downed wave.
            if (hero.down && !hero.reviving) hero.downedWaves++;
            if (hero.reviving) {
                hero.reviving = false;
                hero.down = false;
                hero.downedWaves = 0;
                applyAction(hero, ACTION_REVIVE, 0);
            }
            // ULT heroes get their meter raised to at least half charge at each forge exit.
            if (hero.hasTrait(Trait.ULT)) applyAction(hero, ACTION_SET_ULT, -1);
        }

        screen.refreshState();
        for (Building hero : heroesById.values()) screen.sendUnitState(hero);
        drops.close();
    }

    void onVictory() {
        log("victory wave=" + currentWave());
        phase = RunPhase.VICTORY;
        screen.refreshState();
        finishVictory();
    }

    void finishVictory() {
        game.sound.play(Effects.SoundEvent.VICTORY, 0.9f);
        finishRun(true);
        results.begin(true);
    }

    private void startDefeat() {
        phase = RunPhase.LOST;
        lostFlag = 0f;
        screen.refreshState();
        finishDefeat();
    }

    void finishDefeat() {
        game.sound.play(Effects.SoundEvent.DEFEAT, 0.8f);
        finishRun(false);
        results.begin(false);
    }

    /**
     * Solo only: the crawl mode can rescue the hero first; otherwise the run is lost and booked on
     * the spot.
     */
    void checkDefeat() {
        if (!isActive() || game.session != null || game.killCamActive) return;
        if (revives.tryRescue()) return;
        phase = RunPhase.LOST;
        finishRun(false);
        results.begin(false);
    }

    /**
     * Host only, and only after a win. An active mission always leaves the run. Keeping on sets
     * endless, so waveGoal stops ending the run, and the short pause opens the forge on a coming
     * tick.
     */
    void continueAfterVictory(boolean keep) {
        if (phase != RunPhase.VICTORY || game.isClient()) return;
        if (economy.mission != null) keep = false;
        if (keep) {
            endless = true;
            results.end();
            pauseTimer = 0.1f;
            phase = RunPhase.FIGHT;
            screen.refreshState();
        } else if (game.session == null) {
            results.end();
            finished = true;
            endRun(); // back at the title no run goes on
            game.schedule(game.menus::toTitle);
        } else {
            game.schedule(game.menus::toLobby);
        }
    }

    /**
     * Scales by the silver multiplier and gold rush bonus and carries the fraction to the next
     * call. With a 1.5 multiplier, 3 silver gives 4 with 0.5 carried, and the next 3 gives 5.0, so
     * 5.
     */
    void addSilver(Building hero, int amount) {
        if (amount <= 0) return;
        float value = amount * hero.stats.silverMult * economy.getGoldRushBonus() + hero.silverRemainder;
        int whole = (int) value;
        hero.silverRemainder = value - whole;
        hero.silver += whole;
        hero.silverEarned += whole;
        // The local hero's silver shows on the forge screen. Remote heroes' silver is flagged for
        // the next flushHeroRewards.
        if (hero.id == localHeroId()) drops.onSilver(whole);
        else hero.pendingSilver += whole;
    }

    void addSilverToAll(int amount) {
        for (Building hero : heroesById.values()) addSilver(hero, amount);
    }

    /**
     * Local heals apply at once. Remote heals add up until flushHeroRewards sends them.
     */
    void healHero(Building hero, float amount) {
        if (amount <= 0f) return;
        if (hero.id == localHeroId()) heal(amount);
        else hero.pendingHeal += amount;
    }

    /**
     * Heals below 1 keep adding up, and in solo nothing is sent or cleared. healScale is applied
     * when the heal is sent, not when it is earned.
     */
    private void flushHeroRewards(Building hero) {
        if (hero.pendingHeal >= 1f && game.session != null) {
            RemotePlayer remote = game.session.findPlayer(hero.id);
            if (remote != null) game.session.sendHealth(remote, hero.pendingHeal * hero.stats.healScale);
            hero.pendingHeal = 0f;
        }
        if (hero.pendingSilver > 0) {
            hero.pendingSilver = 0;
            screen.sendUnitState(hero);
        }
    }

    void healAll(float portion) {
        for (Building hero : heroesById.values())
            if (!hero.down) healHero(hero, hero.stats.maxHealth * portion);
    }

    /**
     * A remote hero in a session gets the action as a network event. Otherwise the effect applies
     * here to the local hero, whatever hero was passed.
     */
    void applyAction(Building hero, int kind, int value) {
        if (hero.id != localHeroId() && game.session != null) screen.sendEvent(hero, kind, value);
        else applyEffect(kind, value);
    }

    /**
     * Carries out an action code on the local hero. Codes with no case are ignored.
     */
    void applyEffect(int kind, int value) {
        Building hero = currentHero();

        switch (kind) {
            case ACTION_BUY -> {
                Item item = Item.byIndex(value);
                if (item == Item.HEALING_DRAUGHT) heal(50f * hero.stats.potionScale);
                // The Idunn apple refills health to the hero's max health.
                if (item == Item.IDUNN_APPLE) game.player.health = game.player.maxHealth = hero.stats.maxHealth;
                drops.onBuy(kind, value);
            }
            case ACTION_SELL, ACTION_BOUGHT_BACK, ACTION_SELL_UPGRADE -> drops.onBuy(kind, value);
            case ACTION_RELOAD -> game.sound.play(Effects.SoundEvent.PICKUP_AMMO, 0.7f, 0.8f);
            case ACTION_PUMP -> drops.onPump();
            case ACTION_INTERACT -> game.sound.play(Effects.SoundEvent.UNLOCK, 0.7f, 1.1f);
            case ACTION_BOUGHT_PLAYER -> game.showMessage(Localization.encodeTemplate("run.bought_back_by", game.playerName(value)), true);
            case ACTION_SET_SHIELD -> heal(value);
            // A quick dash adds one dash charge, up to the max, and only while not shielded.
            case ACTION_QUICK_DASH -> {
                if (!game.player.shielded)
                    game.player.dashCharges = Math.min(game.player.maxDashes, game.player.dashCharges + 1f);
            }
            // Adds value/10 seconds to overdrive, and only while overdrive is running.
            case ACTION_CHARGE -> {
                if (game.ultimate.overdriveTime > 0f) game.ultimate.overdriveTime += value / 10.0f;
            }
            case ACTION_BRAGI_HEAL -> {
                if (hero.stats.rallyHeal > 0f) {
                    heal(hero.stats.rallyHeal);
                    cooldown = 3f;
                }
                // The Bragi gift refills a third of max ammo to each ammo weapon in the loadout,
                // up to the max.
                if (hero.hasDeity(GiftType.BRAGI))
                    for (Game.Weapon weapon : game.loadout)
                        if (weapon != null && weapon.usesAmmo())
                            game.ammo[weapon.ordinal()] = Math.min(getMaxAmmo(weapon),
                                    game.ammo[weapon.ordinal()] + getMaxAmmo(weapon) / 3);
            }
            case ACTION_SET_ULT -> {
                if (value == -1) game.ultimate.charge = Math.max(game.ultimate.charge, 50f);
            }
            case ACTION_REVIVE -> {
                if (game.state == Game.GameState.DEAD && game.session != null) game.respawnTimer = 0.3f;
            }
            case ACTION_NO_AMMO -> game.sound.play(Effects.SoundEvent.DRY_FIRE, 0.7f, 0.8f);
            // Each use adds a third of the full 100 meter.
            case ACTION_USE_ULT -> game.ultimate.charge = Math.min(100f, game.ultimate.charge + 33.333332f);
            case ACTION_HOVER_CARD, ACTION_HOVER_POWER ->
                    drops.onUpgradeHover(kind == ACTION_HOVER_POWER, value);
        }
    }

    /**
     * Delayed effects; see the layout comment on tickTimers.
     */
    private final List<float[]> pendingTimers = new ArrayList<>();

    /**
     * Packs the delay, the kind and any payload into one float array. Ids stored as floats are
     * read back with an int cast.
     */
    void scheduleTimer(float delay, int kind, float... values) {
        float[] entry = new float[2 + values.length];
        entry[0] = delay;
        entry[1] = kind;
        System.arraycopy(values, 0, entry, 2, values.length);
        pendingTimers.add(entry);
    }

    // Entry layout: [remaining time, kind, payload...]; kind 1 revives the hero whose id is in slot 2.
    private void tickTimers(float dt) {
        // Removing an entry moves the later ones down, so i is stepped back to avoid skipping the
        // next entry.
        for (int i = 0; i < pendingTimers.size(); i++) {
            float[] entry = pendingTimers.get(i);
            if ((entry[0] -= dt) <= 0f) {
                pendingTimers.remove(i--);
                if (entry[1] == 1f) {
                    // A kind-1 revive uses up one banked crawl kill, if any are left, even when
                    // its hero is no longer down.
                    if (revives.kills > 0) revives.kills--;
                    Building hero = heroesById.get((int) entry[2]);
                    if (hero != null && hero.down) {
                        queueRevive(hero);
                        hero.reviving = false;
                        hero.down = false;
                        screen.sendUnitState(hero);
                    }
                } else {
                    // Any other kind hands the whole entry, timer and kind included, to the
                    // ability effects.
                    effects.applyRemoteEffect(entry);
                }
            }
        }
    }

    /**
     * syncTimer holds the wave count already booked this run (-1 before the first booking).
     * victoryLatched makes sure a victory is booked only once.
     */
    private int syncTimer = -1;
    private boolean victoryLatched;

    /**
     * Books only new progress. The first call with 5 waves books 5. A repeat with 5 returns early.
     * A later victory at 5 books the win with 0 new waves. A flagged run never counts as a
     * victory.
     */
    void finishRun(boolean victory) {
        if (game.killCamActive) return;
        int waves = economy.mission != null && economy.mission.doublesWaves() ? bestWave * 2 : bestWave;
        int reached = game.runStats.current.submit(waves);
        boolean victoryNow = victory & !game.runStats.current.isFlagged();
        // A run that reached no wave and did not win books nothing, and the booking state is left
        // as it was.
        if (reached == 0 && !victoryNow) return;

        if (syncTimer < 0) syncTimer = 0;
        int newWaves = Math.max(0, reached - syncTimer);
        boolean firstVictory = victoryNow && !victoryLatched;
        if (newWaves == 0 && !firstVictory && syncTimer > 0) return;

        syncTimer = reached;
        if (firstVictory) victoryLatched = true;

        Building hero = currentHero();
        // Kills count up to 50 for XP, and the hero's kill counter is cleared once they are
        // counted.
        int xp = Profile.computeXp(newWaves, Math.min(50, hero.killCount), firstVictory, hardMode, difficulty, hasOutleveled());
        hero.killCount = 0;
        if (reached == 0 && !firstVictory) xp = 0;

        int heroType = game.settings.hero;
        // The bounty state is saved before the profile and mission updates and restored after
        // them, so those calls cannot change it.
        int camera = game.bounties.save();
        Profile.Level level = progression.addXp(heroType, xp, firstVictory, difficulty, hardMode);
        passives.onTurnEnd(hero, firstVictory);
        progression.save();
        economy.claimReward(firstVictory);
        game.bounties.restore(camera);
        results.gainXp(level);
        log("xp " + xp + " level " + level.from() + " -> " + level.to());
        MpTestBot.log("run_end victory=" + firstVictory + " waves=" + reached + " xp=" + xp
                + " hero=" + Hero.fromIndex(heroType) + " level=" + level.to());
    }

    /**
     * True if any other hero is at least 10 levels above the local hero's profile level. A client
     * checks the remote entries' index 5, and the host checks the hero levels.
     */
    private boolean hasOutleveled() {
        int need = progression.heroLevel(game.settings.hero);
        if (game.isClient()) {
            for (int[] entry : remoteHeroes)
                if (entry[0] != localHeroId() && entry[5] >= need + 10) return true;
        } else for (Building hero : heroesById.values())
            if (hero.id != localHeroId() && hero.level >= need + 10) return true;
        return false;
    }

    /**
     * The panel is shown only in solo, while the forge or the results screen is open.
     */
    boolean canShowPanel() {
        return game.session == null && isActive() && (drops.open || results.active);
    }

    void refreshState() {
        // Still refreshes in the LOST phase, so the results screen stays current after a defeat.
        if (!isActive() && phase != RunPhase.LOST) return;
        drops.refresh();
        results.refresh();
        if (isActive()) economy.announceGoal();
    }

    void renderEffects() {
        if (!isActive()) return;
        combat.renderAura();
        revives.render();
        // Elite enemies glow with a light that pulses between 1.6 and 2.8 and emit sparks on about
        // 60% of frames.
        for (Enemy enemy : game.enemies) if (enemy.elite && !enemy.dying) {
            SparkField.queueTintedPoint(enemy.position.x, enemy.position.y + 1f, enemy.position.z, 7f, 0xFFB030,
                    2.2f + 0.6f * (float) Math.sin(game.time * 5f + enemy.phase));
            if (game.fxRandom.nextFloat() < 0.6f)
                game.particles.emit(enemy.position.x + (game.fxRandom.nextFloat() - 0.5f) * 2.4f, enemy.position.y + game.fxRandom.nextFloat() * 2f,
                        enemy.position.z + (game.fxRandom.nextFloat() - 0.5f) * 2.4f, 0f, 2.2f, 0f, 0.70f, 0.14f,
                        game.fxRandom.nextBoolean() ? 0xFFC040 : 0xFFF0A0, 1f, -1f, 0f);
        }
        // Clients draw burn flames on any burning enemy on about half of the frames.
        if (game.isClient()) for (Enemy enemy : game.enemies)
            if (enemy.burnTime > 0f && game.fxRandom.nextFloat() < 0.5f)
                game.particles.emit(enemy.position.x + (game.fxRandom.nextFloat() - 0.5f) * enemy.type.radius,
                        enemy.position.y + game.fxRandom.nextFloat() * enemy.type.halfHeight,
                        enemy.position.z + (game.fxRandom.nextFloat() - 0.5f) * enemy.type.radius, 0f, 2.5f, 0f, 0.45f, 0.16f,
                        game.fxRandom.nextBoolean() ? 0xFF8A2A : 0xFFD040, 1f, -2f, 0f);
    }

    /**
     * Both getters read the shot owner's stats and fall back to neutral values (1 and 0) when
     * there is no focused hero.
     */
    float getActiveHeroScale() {
        Building hero = focusedHero();
        return hero == null ? 1f : hero.stats.shotScale;
    }

    int getActiveHeroCharges() {
        Building hero = focusedHero();
        return hero == null ? 0 : hero.stats.extraDashes;
    }

    /**
     * Test hooks follow: each needs a live run on the host or in solo, and some also need the
     * fight phase.
     */
    void skipToForge() {
        if (!isActive() || game.isClient() || phase != RunPhase.FIGHT) return;
        startForge();
    }

    /**
     * Pays the same wave reward as onWaveCleared for the given wave, but does not check for
     * victory or open the forge.
     */
    void advanceWave(int value) {
        if (!isActive() || game.isClient()) return;
        bestWave = economy.getReachedWave();
        for (Building hero : heroesById.values()) {
            int cap = Math.min(hero.stats.interestCap, hero.silver / INTEREST_STEP);
            addSilver(hero, Math.round((10 + 2 * value) * hero.stats.waveSilverScale) + cap);
            hero.svalinnUsed = false;
            hero.usedWaveBonus = false;
            passives.onKillCount(hero);
        }
        spawner.pullAll();
    }

    void forceVictory() {
        if (!isActive() || game.isClient() || phase != RunPhase.FIGHT) return;
        bestWave = economy.getReachedWave();
        onVictory();
    }

    void forceForge() {
        if (!isActive() || game.isClient()) return;
        startForge();
    }

    /**
     * Makes sure the wave and bestWave reach the goal (in the crawl mode, bestWave is the reached
     * wave), clears any pending forge pause, and wins at once.
     */
    void completeRun() {
        if (!isActive() || game.isClient()) return;
        bestWave = Math.max(bestWave, revives.isCrawl() ? economy.getReachedWave() : waveGoal);
        game.wave = Math.max(game.wave, waveGoal);
        pauseTimer = 0f;
        onVictory();
    }

    /**
     * A short state string: the phase, the silver, the spawner count and a hash over items and
     * weapons, where an empty weapon slot counts as -1. Two equal strings suggest the same
     * loadout.
     */
    String describeState() {
        if (!isActive()) return "off";
        Building hero = currentHero();
        long hash = 17L;
        for (int value : hero.items) hash = hash * 31L + value;
        for (Game.Weapon weapon : hero.weapons) hash = hash * 31L + (weapon == null ? -1 : weapon.ordinal());
        return phase + " s" + hero.silver + " c" + spawner.count() + " i" + Long.toHexString(hash);
    }

    /**
     * syncFlag counts down to the next full state send. lostFlag counts seconds since a defeat.
     */
    private float syncFlag;
    private float lostFlag;

    // The run's part in the ultimate meter
    /** How fast the local hero's ultimate charges: Brisingamen speeds it up by half. */
    float chargeRate() {
        // Brisingamen speeds charging up by half, and only during a live run.
        return isActive() && currentStats().brisingamen ? 1.5f : 1f;
    }

    // The forge screen under the name the dev hooks read it by (the same object as drops)
    final ForgeScreen forge;

    // The hero picker switches the local hero's class mid-run (its stats recalculated, the change sent on)
    void switchHero(int heroIndex) {
        // A client changes its activeHero and a host its stored local hero. Nothing happens if
        // there is no such hero yet.
        Building hero = game.isClient() ? activeHero : heroesById.get(localHeroId());
        if (hero == null) return;
        hero.heroType = Math.clamp(heroIndex, 0, Hero.ALL.length - 1);
        hero.stats.recalculate(hero);
        if (game.isClient()) screen.sendPlayerState();
        else screen.sendUnitState(hero);
    }

    // The run's state the match controller reads
    /** Where the run was resumed from (null for a fresh run, which reports its world). */
    Vector3f lastPos;
    /** The run is over and left for the menus: the match controller counts nothing more. */
    boolean finished;
    /** The map the host offers its next session (the sandbox's co-op map); null for the picked world. */
    MapData hostMap;
}
