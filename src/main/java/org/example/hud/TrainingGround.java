/*
 * Runs the training mode in the open world: fifteen stations, each on its own plot, each a list of
 * steps to finish against the clock for a medal. begin and setup fix the world seed, hand out a
 * loadout and snapshot every plot's blocks, and update then drives each frame: the start
 * countdown, the station clock, the abort and checkpoint rules, and the per-station logic for
 * rocks, waves, the boss and the forge. Player movement, hits, kills, runes and shop actions all
 * go through recordAchievement, which raises a per-flag counter and rechecks the current step. A
 * step compares those counters against baseCounts, a copy taken when the station starts and at
 * each step advance, so only events since then count. When the last step is done, completeStation
 * turns stationTime into a medal tier and stores it through plotTracker.
 */
package org.example.hud;

import java.util.ArrayList;
import java.util.List;

import org.example.Localization;
import org.example.audio.Effects;
import org.example.hud.Attack.AttackCategory;
import org.example.hud.Attack.AttackFlag;
import org.example.hud.Attack.AttackStep;
import org.example.hud.Game.GameState;
import org.example.hud.Game.Weapon;
import org.example.hud.RuneManager.RuneStone;
import org.example.hud.RuneManager.RuneType;
import org.example.render.Canvas;
import org.example.terrain.BlockEntity;
import org.example.terrain.ObjectType;
import org.example.terrain.Prop;
import org.example.terrain.SlotLayout;
import org.example.terrain.World;
import org.joml.Vector3f;

/**
 * Training ground: 15 stations on 40x44 plots of the open world. Holds the per-frame
 * training state: stations, steps, medals and the achievement counters the steps check.
 */
final class TrainingGround {
    final Game game;
    final HintController hintSystem;
    final TrainingDummies stationHud;
    final WeaponController markerController;
    final BirdAnimator rewardController;
    final HudRenderer2 messages;
    final TrainingBot tutorialController;
    final TrainingHeroDisplay reviveState;

    // ---- persistent state ----
    final TrainingProfile plotTracker = new TrainingProfile();
    /**
     * Set only by setup and cleared only by exit; update, tryInteract, handleKnockdown and the
     * shop hooks do nothing while it is false.
     */
    private boolean active;

    // ---- active paths ----
    static final Attack[] STATIONS = Attack.createAll();
    /**
     * -1 means no station is running. Only startStation sets it, and resetStation puts it back to
     * -1.
     */
    int stationIndex = -1;
    /**
     * Index into STATIONS[stationIndex].steps; when it reaches steps.length, advanceStep completes
     * the station.
     */
    int stepIndex;
    /**
     * Grows only after the countdown, sets the medal tier, and aborts the station past 600
     * seconds.
     */
    float stationTime;
    /**
     * Starts at START_COUNTDOWN and falls by dt in update; the station does not run until it
     * reaches zero.
     */
    float countdown;
    /**
     * Reset on each step advance; the boss fight uses it to wait 1.5 seconds before starting the
     * boss again.
     */
    float stepTime;
    /**
     * Grows by dt every frame and is set to 0 on each step advance; the 99 start value is far past
     * any short window.
     */
    float stepElapsed = 99f;
    boolean stationStarted;
    int lastMedalStation = -1;
    int lastMedalTier;
    float lastMedalTime;
    /**
     * Set to 0 in completeStation and grown by dt in update, so it holds the seconds since the
     * last medal; 99 before any medal.
     */
    float medalTimer = 99f;
    boolean lastMedalBest;

    // ---- achievement counters; steps compare them against baseCounts ----
    final int[] achievementCounts = new int[AttackFlag.values().length];
    /**
     * Example: JUMP stands at 12 when a step begins and the step needs 3, so it completes when the
     * count reaches 15.
     */
    private final int[] baseCounts = new int[AttackFlag.values().length];
    /**
     * One bit per Weapon ordinal (1L << ordinal). Cleared at station start and on each step
     * advance.
     */
    long collectedWeapons;
    /**
     * Same bit layout as collectedWeapons; only a release at full charge of the selected weapon
     * sets a bit.
     */
    long chargedWeapons;

    // ---- plot fixtures ----
    private World cachedWorld;
    /**
     * One array per plot, filled x-major, then z, then y, so a block sits at index (x * sz + z) *
     * sy + y.
     */
    private byte[][] plotVoxels;
    /**
     * Each entry is {x, y, z, rotation} of one barrel found when the plots were cached.
     */
    private final List<float[]> barrels = new ArrayList<>();   // barrel defaults of the demolition plot

    // ---- subsystem state ----
    private int playTicks;
    private boolean runesSpawned;
    /**
     * Last frame's values, so each action is recorded only on the frame it begins, not every frame
     * it lasts.
     */
    private boolean lastSlide, lastDash, lastHook, lastTear, lastGrab, lastUlt;
    private boolean chargeActive, lastUpdraft, forgeWasOpen;
    private float wallrunTime, outlineTime, chargeMax, pushCharge;
    /**
     * -99 stands for long ago, so windows such as game.time - lastHurlTime < 6 are false until a
     * real time is stored.
     */
    private float lastHurlTime  = -99f;
    private float lastThrowTime = -99f;
    private float lastUltTime   = -99f;
    private float lastRuneTime  = -99f;
    private Weapon chargeType;
    private boolean wallrunDone;
    /**
     * -1 makes the first boss state read count as a change.
     */
    private int lastBossPhase = -1;
    private int lastRuneCount;
    /**
     * -1 means no baseline yet, so the first reading in checkForge can never count as a purchase.
     */
    private int lastForgeGold = -1;
    private boolean bossIntroDone, bossSpawned, lastFoeGrab;
    /**
     * gruntWave goes 0, 1, 2 as the warm-up groups spawn; lastFoeHurl mirrors
     * game.force.throwCount.
     */
    private int gruntWave, lastFoeHurl;
    private float lastWaveTime = -99f;
    private boolean lastLaunch;

    // ---- tuning ----
    static final float START_COUNTDOWN = 2.2f;
    /**
     * update checks the player's distance outside the plot against the same value, 14.
     */
    static final float MAX_PLOT_DISTANCE = 14.0f;
    /**
     * onHit uses the same 12-second window after an ultimate ends.
     */
    static final float ULT_HIT_WINDOW = 12.0f;
    /**
     * Exactly this many entries are copied into game.loadout, and ensureLoadout caps the step's
     * weapon set at this count.
     */
    static final int LOADOUT_SIZE = 5;

    /**
     * Each helper is built with both the game and this instance, so it is created only once the
     * fields above exist.
     */
    TrainingGround(Game game) {
        this.game = game;
        hintSystem = new HintController(game, this);
        stationHud = new TrainingDummies(game, this);
        markerController = new WeaponController(game, this);
        rewardController = new BirdAnimator(game, this);
        messages = new HudRenderer2(game, this);
        tutorialController = new TrainingBot(game, this);
        reviveState = new TrainingHeroDisplay(game, this);
    }

    boolean isActive() { return active; }

    /**
     * Sums the first three entries of countMedals.
     */
    int getPlotProgressTotal() {
        int[] m = plotTracker.countMedals(); return m[0] + m[1] + m[2];
    }

    boolean isInTraining() { return active; }

    /**
     * Returns after the reset calls when match results are showing, so setup never runs and active
     * keeps its previous value.
     */
    void begin() {
        plotTracker.load();
        if (!plotTracker.offered) { plotTracker.offered = true; plotTracker.save(); }
        game.runStats.current.reset();
        game.cues.clear();
        if (game.match.results.active) return;

        // The lock matters: update calls exit on the first frame that seedControl.locked is false.
        game.seedControl.apply(33850253749L, 0);
        game.seedControl.locked = true;
        setup();
        game.enterWorld();
    }

    /**
     * Order matters: the loadout and plot snapshot come before the player is placed, and the
     * snapshot records the world as it stands now, which later rebuilds restore.
     */
    private void setup() {
        active = true;
        stationIndex = -1;
        stationStarted = false;
        medalTimer = 99f;
        lastMedalStation = -1;
        playTicks = 0;
        runesSpawned = false;
        game.match.drops.reset();

        // choose loadout + give good ammo
        Loadout.loadLoadout(game);
        // Every weapon gets at least 1 ammo, even one whose maxAmmo is 0.
        for (Weapon w : Weapon.values()) game.ammo[w.ordinal()] = Math.max(1, w.maxAmmo);

        // Must run before any station starts, since resetPlot and rebuildPlot return early without
        // a snapshot of the current world.
        cachePlots();

        Vector3f spawn = getSpawnPoint();
        game.player.resetTo(spawn.x, spawn.y, spawn.z);
        game.player.yaw = (float) Math.PI;
        game.player.pitch = 0.05f;
        // Ground snapping is skipped while the training bot runs.
        if (Config.groundSnap && !TrainingBot.trainingEnabled) game.player.dropToGround(game.world, 1.25f);

        stationHud.clearDummies();
        markerController.reset();
        rewardController.resetStarted();
        reviveState.reset();
        messages.showMessage("tr.raven.welcome", 7f);
        System.out.println("Training ground: " + STATIONS.length + " stations");
    }

    /**
     * resetStation runs first so shop and enemy state from the old station is cleared before
     * setup.
     */
    void restart() {
        resetStation();
        begin();
    }

    /**
     * Does not release the seed lock; the station is reset while stationIndex is still known.
     */
    private void exit() {
        resetStation();
        active = false;
        stationHud.clearDummies();
    }

    /**
     * Reads stationIndex before clearing it, so it must run before a new index is written. Index
     * 12 is the forge station and indexes 9 and 13 spawn enemies.
     */
    private void resetStation() {
        // leave shop flow / enemies in a clean state
        if (stationIndex == 12 || game.match.isActive())
            game.match.drops.reset();
        // For the demolition and boss stations, enemies are removed before the index is dropped.
        if (stationIndex == 13 || stationIndex == 9) clearEnemies();
        stationIndex = -1;
        stationStarted = false;
    }

    /**
     * Training dummies survive; every other enemy, the boss and pending waves go.
     */
    private void clearEnemies() {
        game.enemies.removeIf(e -> !e.dummy);
        game.boss.reset();
        game.waves.clear();
    }

    /**
     * Height 20 is the plot floor height used throughout; the spawn sits 8 units back from the
     * layout's button position.
     */
    Vector3f getSpawnPoint() {
        return new Vector3f(SlotLayout.buttonX(game.world), 20f,
            SlotLayout.buttonY(game.world) - 8f);
    }

    /**
     * Reloads the profile so offerVisible reflects the saved offered flag.
     */
    void onWorldChanged(boolean nowActive) {
        plotTracker.load();
        if (nowActive && !plotTracker.offered) messages.offerVisible = true;
    }

    // --- plot geometry ---

    /** Plot footprint block bounds [x0,y0,z0,sx,sy,sz]. */
    private int[] getPlotBounds(int s) {
        // Covers the 40 by 44 plot plus one unit each side, from height 13 to 47.
        World w = game.world;
        int x0 = World.toBlock(SlotLayout.mappedSlotX(w, s) - 1);
        int z0 = World.toBlock(SlotLayout.mappedSlotY(w, s) - 1);
        int y0 = World.toBlock(13.0);
        int x1 = World.toBlock(SlotLayout.mappedSlotX(w, s) + 40 + 1);
        int z1 = World.toBlock(SlotLayout.mappedSlotY(w, s) + 44 + 1);
        int y1 = World.toBlock(47.0);
        // Sizes are inclusive counts: x1 - x0 + 1 counts both end blocks.
        return new int[] { x0, y0, z0, x1 - x0 + 1, y1 - y0 + 1, z1 - z0 + 1 };
    }

    /**
     * Writes every voxel of all 15 plots and the barrel list, replacing any earlier snapshot.
     */
    private void cachePlots() {
        World w = game.world;
        cachedWorld = w;
        plotVoxels = new byte[15][];
        for (int s = 0; s < 15; s++) {
            int[] b = getPlotBounds(s);
            byte[] vox = new byte[b[3] * b[4] * b[5]];
            int i = 0;
            // Loop order x, z, y must match rebuildPlot, which walks the same arrays with a single
            // running index.
            for (int x = 0; x < b[3]; x++) for (int z = 0; z < b[5]; z++)
                for (int y = 0; y < b[4]; y++)
                    vox[i++] = (byte) w.getBlock(b[0] + x, b[1] + y, b[2] + z);
            plotVoxels[s] = vox;
        }
        // Barrel props in the demolition plot = the reset defaults.
        barrels.clear();
        // Plot 9 is the demolition plot; only barrels strictly inside its 40 by 44 area are saved.
        float bx = SlotLayout.mappedSlotX(w, 9), bz = SlotLayout.mappedSlotY(w, 9);
        for (Prop o : w.props)
            if (o.type == ObjectType.BARREL &&
                o.x > bx && o.x < bx + 40 && o.z > bz && o.z < bz + 44)
                barrels.add(new float[] { o.x, o.y, o.z, o.rotation });
    }

    /**
     * minY of -99 puts the height threshold at 20 - 99 = -79, below this plot's lower bound at
     * height 13, so the whole footprint is restored.
     */
    private void resetPlot(int s) { rebuildPlot(s, -99f); }

    /** Rebuilds changed voxels back to the cached snapshot. minY: blocks below height
     *  20 + minY are left as they are. */
    private void rebuildPlot(int s, float minY) {
        World w = game.world;
        // Returns without a snapshot or when the world has been replaced, since the saved bytes
        // would not match its blocks.
        if (cachedWorld != w || plotVoxels == null) return;
        int[] b = getPlotBounds(s);
        byte[] vox = plotVoxels[s];
        int i = 0, changes = 0;
        for (int x = 0; x < b[3]; x++) for (int z = 0; z < b[5]; z++)
            for (int y = 0; y < b[4]; y++) {
                // The index advances before the height test, so skipped rows keep the array
                // position aligned with x, y and z.
                byte plant = vox[i++];
                int X = b[0] + x, Y = b[1] + y, Z = b[2] + z;
                // Example: checkRocks passes minY 4, so only blocks at height 24 and up are
                // restored and the floor is left alone.
                if (World.toBlock(Y) < 20 + minY) continue;
                int cur = w.getBlock(X, Y, Z);
                // block id 27 is neither restored nor overwritten
                if (cur != plant && plant != 27 && cur != 27) {
                    w.setBlock(X, Y, Z, plant);
                    changes++;
                }
            }
        // barrels respawn at their saved positions when missing
        if (s == 9) {
            boolean spawned = false;
            for (float[] bd : barrels) {
                boolean alive = false;
                for (Prop o : w.props) if (o.alive && o.type == ObjectType.BARREL &&
                    Math.abs(o.x - bd[0]) < 0.4f && Math.abs(o.z - bd[2]) < 0.4f) alive = true;
                if (!alive) { SlotLayout.addBarrel(w, bd[0], bd[1], bd[2], bd[3]); spawned = true; }
            }
            // The prop renderer is rebuilt once, after all missing barrels are added.
            if (spawned) game.propRenderer.rebuild(w.props);
        }
        if (changes > 0) System.out.println("Training: plot " + s + " rebuilt (" + changes + " voxels)");
    }

    // --- shared geometry helpers (used by the station system) ---

    float getPlotX(int s) { return SlotLayout.mappedSlotX(game.world, s); }

    float getPlotZ(int s) { return SlotLayout.mappedSlotY(game.world, s); }

    /**
     * Converts plot-local coordinates to world coordinates; local y is measured from the floor
     * height 20.
     */
    Vector3f getPlotPoint(int s, float lx, float ly, float lz) {
        return new Vector3f(getPlotX(s) + lx, 20f + ly, getPlotZ(s) + lz);
    }

    /**
     * bnd is {minX, minY, minZ, maxX, maxY, maxZ} in plot-local units, and each limit is
     * inclusive.
     */
    boolean isInBounds(int s, float[] bnd, Vector3f pos) {
        float x = pos.x - getPlotX(s);
        float y = pos.y - 20f;
        float z = pos.z - getPlotZ(s);
        return x >= bnd[0] && x <= bnd[3] && y >= bnd[1] && y <= bnd[4] && z >= bnd[2] && z <= bnd[5];
    }

    /** Station index whose start point the player stands at, else -1. */
    int findNearbyStation() {
        Vector3f pp = game.player.position;
        // The player must be within 1.6 units of the floor height.
        if (Math.abs(pp.y - 20f) > 1.6f) return -1;
        int s = SlotLayout.slotIndexAt(game.world, pp.x, pp.z, 1.0f);
        if (s < 0) return -1;
        // start point: local (20, 4) of the plot
        double d = Math.hypot(pp.x - getPlotX(s) - 20f,
            pp.z - getPlotZ(s) - 4f);
        // Example: the player 2 units right and 2 units back from local (20, 4) is about 2.83
        // away, under 2.9, so the plot counts.
        return d < 2.9f ? s : -1;
    }

    /** Station plot the player stands in (within margin), else -1. */
    int findStationNear(float margin) {
        return SlotLayout.slotIndexAt(game.world, game.player.position.x, game.player.position.z, margin);
    }

    /** First plot without a medal, else the first without the top medal. -1 none left. */
    int findFreePlot() {
        // Loads the profile first so medals reflect the saved state.
        plotTracker.load();
        for (int s = 0; s < 15; s++)
            if (plotTracker.medals[s] == 0) return s;
        // Example: medals {3, 2, 3, ...} with none at 0 returns 1, the first below 3.
        for (int s = 0; s < 15; s++)
            if (plotTracker.medals[s] < 3) return s;
        return -1;
    }

    // --- station system ---

    void startStation(int s) {
        Attack a = STATIONS[s];
        // Resetting here clears the previous station's shop or enemies before the index changes.
        if (stationIndex >= 0) resetStation();

        stationIndex = s;
        stepIndex = 0;
        stationStarted = false;
        countdown = START_COUNTDOWN;
        stepTime = 0;
        stationTime = 0;
        stepElapsed = 99f;
        chargedWeapons = collectedWeapons = 0;
        lastBossPhase = -1;
        bossSpawned = bossIntroDone = false;
        gruntWave = 0;
        lastForgeGold = -1;

        game.clearTransients();
        game.force.reset();
        game.outline.reset();
        game.projectiles.clear();
        game.decals.clear();
        game.player.resetMotion();

        // Restores the plot's blocks and barrels from the snapshot before the player is placed on
        // it.
        resetPlot(s);
        placePlayer(s, 20f, 0, 4f, 180f);
        game.player.health = game.player.maxHealth;
        game.whiteout = 0;

        applyLoadout(a, a.loadout);
        stationHud.setStation(s, true);
        if (s == 10) game.ultimate.charge = 100f; // full ultimate meter
        if (s == 11) spawnRunes();
        if (s == 13) clearEnemies();
        if (s == 14) reviveState.reset();

        lastWaveTime = -99f;
        // Events recorded during the countdown still raise the counts after this copy, so they
        // count toward the first step once checking begins.
        System.arraycopy(achievementCounts, 0, baseCounts, 0, achievementCounts.length);
        // The banner shows the station one-based, so index 0 reads as 1 of 15.
        game.hud.banner.show(a.title(), Localization.translate("tr.hud.station", s + 1, 15), 1.9f, 0);
        game.audio.play(Effects.SoundEvent.WAVE_START, 0.45f);
        messages.showMessage("tr." + a.id + ".intro", 7f);
        markerController.reset();
        game.cues.markFor("tr_" + a.id + "_1", 150);
        log("start " + a.id);
    }

    void placePlayer(int s, float lx, float ly, float lz, float yawDeg) {
        Vector3f p = getPlotPoint(s, lx, ly, lz);
        // The 0.05 lift keeps the player from being placed inside the floor surface.
        game.player.resetTo(p.x, p.y + 0.05f, p.z);
        game.player.yaw = (float) Math.toRadians(yawDeg);
        game.player.pitch = 0.05f;
        game.player.invulnerableTime = 0.5f;
        // Max keeps a longer grace already set elsewhere from being shortened.
        game.teleportGrace = Math.max(game.teleportGrace, 0.25f);
    }

    /** Applies the given weapons (the default loadout when null) and tops every weapon's
     *  ammo up to its maximum. */
    private void applyLoadout(Attack a, Weapon[] target) {
        // The old selection is kept so onWeaponSwitched fires only when the selection really
        // changes.
        Weapon prev = game.selectedWeapon;
        if (target == null) {
            Loadout.loadLoadout(game);
        } else {
            Weapon[] slots = Loadout.sortedUnique(target);
            // Copies exactly LOADOUT_SIZE slots, so sortedUnique must return at least that many
            // entries.
            System.arraycopy(slots, 0, game.loadout, 0, LOADOUT_SIZE);
        }
        // A selection no longer in the loadout falls back to the first slot.
        if (!Loadout.contains(game.loadout, game.selectedWeapon)) game.selectedWeapon = game.loadout[0];
        if (game.selectedWeapon != prev) game.onWeaponSwitched(prev);
        // Max keeps any ammo already above the maximum.
        for (Weapon w : Weapon.values())
            game.ammo[w.ordinal()] = Math.max(game.ammo[w.ordinal()], w.maxAmmo);
    }

    private AttackStep currentStep() {
        // Null when no station runs or stepIndex is past the last step.
        return stationIndex >= 0 && stepIndex < STATIONS[stationIndex].steps.length
            ? STATIONS[stationIndex].steps[stepIndex] : null;
    }

    /** Progress toward a step as {done, needed}. */
    int[] getStepProgress(int s, int i) {
        AttackStep step = STATIONS[s].steps[i];
        // For a station that is not running, every step reads as 0 done.
        if (stationIndex != s) return new int[] { 0, step.count() };
        // Earlier steps read as full and later steps as empty.
        if (i != stepIndex) return new int[] { i < stepIndex ? step.count() : 0, step.count() };
        return switch (step.category()) {
            // Example: a step needs weapons {A, B, C} and A and C have been used, giving {2, 3}.
            case WEAPONS -> new int[] { Long.bitCount(collectedWeapons & maskOf(step.weapons())), step.weapons().length };
            // chargedWeapons is a one-step latch not part of the baseCounts delta
            case EVENT -> step.flag() == AttackFlag.CHARGED
                ? new int[] { (chargedWeapons & maskOf(step.weapons())) != 0 ? 1 : 0, 1 }
                : new int[] { Math.min(step.count(), achievementCounts[step.flag().ordinal()] - baseCounts[step.flag().ordinal()]), step.count() };
            // A REACH step completes on arrival, so while it is current it always shows 0 of 1.
            case REACH -> new int[] { 0, 1 };
        };
    }

    /**
     * Duplicate weapons collapse into one bit; ordinals must stay below 64, since a long shift
     * uses only the low six bits.
     */
    static long maskOf(Weapon[] mask) {
        long m = 0;
        for (Weapon w : mask) m |= 1L << w.ordinal();
        return m;
    }

    private void checkStepComplete() {
        AttackStep step = currentStep();
        // No step can complete during the countdown.
        if (step == null || !stationStarted) return;
        boolean complete = switch (step.category()) {
            // Every weapon of the step must have been used since the step began.
            case WEAPONS -> (collectedWeapons & maskOf(step.weapons())) == maskOf(step.weapons());
            case EVENT -> step.flag() == AttackFlag.CHARGED
                ? (chargedWeapons & maskOf(step.weapons())) != 0
                : achievementCounts[step.flag().ordinal()] - baseCounts[step.flag().ordinal()] >= step.count();
            // The optional flag must have fired at least once since the step began, and the player
            // must stand inside the step's bounds and meet its requirement.
            case REACH ->
                (step.flag() == null || achievementCounts[step.flag().ordinal()] - baseCounts[step.flag().ordinal()] >= 1)
                && isInBounds(stationIndex, step.bounds(), game.player.position)
                && meetsRequirement(step.requirement());
        };
        if (complete) advanceStep();
    }

    private boolean meetsRequirement(int sub) {
        // Requirement 1 needs the player sliding or crouching; any other value passes.
        return sub != 1 || game.player.sliding || game.player.crouching;
    }

    private void advanceStep() {
        // The counters and baseline are reset before the end-of-station check, so completion
        // starts from a clean state too.
        stepIndex++;
        stepTime = 0;
        stepElapsed = 0;
        chargedWeapons = 0;
        collectedWeapons = 0;
        // Taking the new baseline here stops the event that finished one step from also counting
        // toward the next.
        System.arraycopy(achievementCounts, 0, baseCounts, 0, achievementCounts.length);
        Attack a = STATIONS[stationIndex];
        log("step " + a.id + " " + stepIndex + "/" + a.steps.length + " t=" + String.format(java.util.Locale.ROOT, "%.1f", stationTime));

        // Reaching steps.length finishes the station, with no sounds or cue for a next step.
        if (stepIndex >= a.steps.length) {
            completeStation();
            return;
        }
        // Cue keys are one-based, so the second step's cue is tr_<id>_2.
        game.cues.markFor("tr_" + a.id + "_" + (stepIndex + 1), 45);
        game.audio.play(Effects.SoundEvent.XP_TICK, 0.7f);
        game.audio.play(Effects.SoundEvent.ANVIL, 0.35f, 1.5f);
        AttackStep next = a.steps[stepIndex];
        if (next.category() == AttackCategory.WEAPONS) ensureLoadout(next);
    }

    private void completeStation() {
        Attack a = STATIONS[stationIndex];
        float time = stationTime;
        // The tier comes from the station's own time table; 3 is the top tier and gets extra sound
        // and its own particle colour.
        int tier = a.medalFor(time);
        // recordResult reports whether this result became the stored best.
        lastMedalBest = plotTracker.recordResult(stationIndex, tier, time);
        lastMedalStation = stationIndex;
        lastMedalTier = tier;
        lastMedalTime = time;
        medalTimer = 0;

        game.audio.play(Effects.SoundEvent.UNLOCK, 0.9f);
        game.audio.play(Effects.SoundEvent.ANVIL, 0.7f, tier == 3 ? 1.15f : 0.95f);
        if (tier == 3) game.audio.play(Effects.SoundEvent.LEVEL_UP, 0.55f);
        int col = tier == 3 ? 0xFFD257 : tier == 2 ? 0xE8EEF8 : 0xE0A060;
        Vector3f c = game.player.position;
        game.particles.burst(c.x, c.y + 1.6f, c.z, 60, 9f, 1.4f, 0.12f, col, 1f, 5f);
        game.particles.burst(c.x, c.y + 1.6f, c.z, 40, 7f, 1.6f, 0.1f, a.color(), 1f, 5f);
        messages.showMessage("tr.raven.medal" + tier, 5f);
        game.cues.markFor("tr_" + a.id + "_medal", 20);
        log("medal " + a.id + " " + tier + " t=" + String.format(java.util.Locale.ROOT, "%.2f", time) + (lastMedalBest ? " best" : ""));
        // The index is kept because resetStation sets it to -1 while the boss check below still
        // needs it.
        int finished = stationIndex;
        resetStation();
        if (finished == 13) game.player.health = game.player.maxHealth; // boss victory heals
        rewardController.resetChase();
    }

    private void abortStation(String reasonKey) {
        if (stationIndex < 0) return;
        log("abort " + STATIONS[stationIndex].id);
        resetStation();
        game.showNotice(Localization.rawText(reasonKey));
    }

    // --- main update ---

    void update(float dt) {
        // Hints update even while training is inactive.
        hintSystem.update(dt);
        if (!active) return;
        // Only run while the player is in the free world
        if (game.world == null || !game.seedControl.locked || game.match.results.active || game.state == GameState.MENU) {
            exit();
            return;
        }
        // Paused or other non-playing states freeze everything without leaving training.
        if (game.state != GameState.PLAYING) return;

        playTicks++;
        // Runes first spawn on the third playing frame, not in setup.
        if (playTicks >= 3 && !runesSpawned) spawnRunes();

        tutorialController.update(dt);

        // Outside a station, the HUD shows the plot within 8 units of the player.
        int hud = stationIndex >= 0 ? stationIndex : findStationNear(8f);
        stationHud.setStation(hud, false);

        medalTimer += dt;
        stepElapsed += dt;

        // free shots: any ammo weapon except force is refilled once it drops below half
        for (Weapon w : game.loadout)
            if (w != null && w.usesAmmo() && w != Weapon.FORCE
                    && game.ammo[w.ordinal()] < w.maxAmmo / 2)
                game.ammo[w.ordinal()] = w.maxAmmo;

        updateRunes();
        checkWeaponPickup();

        // The ammo refill, runes and weapon use checks above run whether or not a station is
        // active.
        if (stationIndex < 0) return;

        // During the countdown nothing below runs, and the station clock does not start.
        if (!stationStarted) {
            countdown -= dt;
            if (countdown <= 0) {
                stationStarted = true;
                game.hud.banner.show(Localization.translate("tr.hud.go"), "", 0.8f, 1);
                game.audio.play(Effects.SoundEvent.COUNTDOWN, 0.8f);
            }
            return;
        }

        stationTime += dt;
        stepTime += dt;
        Vector3f pp = game.player.position;
        // straying too far from the plot = abort
        float ox = Math.max(0, Math.max(getPlotX(stationIndex) - pp.x, pp.x - getPlotX(stationIndex) - 40));
        float oz = Math.max(0, Math.max(getPlotZ(stationIndex) - pp.z, pp.z - getPlotZ(stationIndex) - 44));
        // The abort returns at once, so no station logic or step check runs on that frame.
        if (Math.hypot(ox, oz) > 14) { abortStation("tr.hud.abort"); return; }
        // falling inside the plot restarts at the checkpoint instead of an abort
        if ((stationIndex == 1 || stationIndex == 3 || stationIndex == 4)
                && pp.y < 18.4f && ox == 0 && oz == 0)
            failStation("tr.hud.fell");

        // Per-station logic runs only after the countdown, on the running station's index.
        switch (stationIndex) {
            case 9 -> { checkRocks(); checkWave(); }
            case 13 -> updateBossFight(dt);
            case 12, 14 -> checkForge();
            default -> {}
        }

        AttackStep step = currentStep();
        // Weapon steps recheck the loadout every frame, since weapons used during the step change
        // what is missing.
        if (step != null && step.category() == AttackCategory.WEAPONS) ensureLoadout(step);

        checkStepComplete();

        // Rechecks the index, since an earlier call this frame may have ended the station.
        if (stationIndex >= 0 && stationTime > 600) abortStation("tr.hud.abort");
    }

    /** Teleports back to the current step's checkpoint (or the start point) and shows the
     *  message; the attempt continues and the clock keeps running. */
    private void failStation(String key) {
        AttackStep step = currentStep();
        // A checkpoint is {lx, ly, lz, yawDeg}; without one, the player goes back to the start
        // point facing 180 degrees.
        float[] cp = step != null && step.checkpoint() != null ? step.checkpoint()
            : new float[] { 20, 0, 4, 180 };
        placePlayer(stationIndex, cp[0], cp[1], cp[2], cp[3]);
        game.showNotice(Localization.rawText(key));
        game.audio.play(Effects.SoundEvent.VOID_WARP, 0.5f, 1.2f);
    }

    /** Revives the player in training when the damage would drop health below 1: back to the
     *  station checkpoint, or to the spawn point outside a station. Returns true when handled. */
    boolean handleKnockdown(float dt) {
        // Predicts this frame's damage. Example: health 3 and damageTaken 40 with dt 0.05 leaves
        // exactly 1, so nothing happens; with dt 0.06 it leaves 0.6 and the player is revived.
        if (!active || game.player.health - dt * game.currentHero().damageTaken >= 1f) return false;
        game.player.health = game.player.maxHealth;
        game.player.invulnerableTime = 1.5f;
        game.whiteout = 1f;
        if (stationIndex >= 0) failStation("tr.hud.knocked");
        else {
            Vector3f sp = getSpawnPoint();
            game.player.resetTo(sp.x, sp.y, sp.z);
            game.showNotice(Localization.rawText("tr.hud.knocked"));
        }
        return true;
    }

    /** When a step needs more weapons than fit in the loadout, fills the loadout with the
     *  weapons not yet used (others only while slots are left). No-op when it already matches. */
    private void ensureLoadout(AttackStep step) {
        java.util.List<Weapon> missing = new ArrayList<>();
        for (Weapon w : step.weapons())
            if ((collectedWeapons & (1L << w.ordinal())) == 0) missing.add(w);
        // everything fits: nothing to swap
        if (missing.size() <= LOADOUT_SIZE && step.weapons().length <= LOADOUT_SIZE) return;
        java.util.List<Weapon> set = new ArrayList<>();
        int others = 0;
        // Unused weapons always get a slot; weapons already used fill only the slots the unused
        // ones leave. Example: a 7-weapon step with 4 used leaves 3 missing, so 2 used weapons are
        // added, then the 3 missing, for 5.
        for (Weapon w : step.weapons())
            if (set.size() < LOADOUT_SIZE
                    && (missing.contains(w) || missing.size() + others < LOADOUT_SIZE)) {
                if (!missing.contains(w)) others++;
                set.add(w);
            }
        Weapon[] want = Loadout.sortedUnique(set.toArray(new Weapon[0]));
        boolean same = true;
        // Both sides are sorted, so a different slot order alone does not trigger a swap.
        for (int i = 0; i < LOADOUT_SIZE; i++) if (game.loadout[i] != want[i]) same = false;
        // applyLoadout sorts the set again, so the unsorted list is enough here.
        if (!same) applyLoadout(STATIONS[stationIndex], set.toArray(new Weapon[0]));
    }

    // ---- station 14 boss fight runtime ----
    private void updateBossFight(float dt) {
        Vector3f arena = getPlotPoint(13, 20, 0, 24);
        // Step 0 is the warm-up: grunt groups spawn at 0.4 and 2.2 seconds of station time, on
        // either side of the arena.
        if (stepIndex == 0) {
            // warm-up: two rounds of grunts
            if (gruntWave == 0 && stationTime > 0.4f) {
                gruntWave = 1;
                game.waves.spawnGroup(new Vector3f(arena.x - 7, arena.y, arena.z + 4),
                    List.of(Enemy.Type.GRUNT, Enemy.Type.GRUNT, Enemy.Type.GRUNT));
            }
            if (gruntWave == 1 && stationTime > 2.2f) {
                gruntWave = 2;
                game.waves.spawnGroup(new Vector3f(arena.x + 7, arena.y, arena.z + 8),
                    List.of(Enemy.Type.GRUNT, Enemy.Type.GRUNT, Enemy.Type.CHARGER));
            }
            return;
        }
        // If the boss is gone before its intro has passed, it is started again once the step is
        // 1.5 seconds old.
        if (!game.boss.active && !bossIntroDone && (!bossSpawned || stepTime > 1.5f)) {
            bossSpawned = true;
            game.boss.startAt(getPlotPoint(13, 20, 0, 34), BossController.BossType.JOTUNN, 0.09f);
        }
        int ph = game.boss.getState();
        // Entering state 2 records BOSS_STAGGER once per entry.
        if (ph == 2 && lastBossPhase != 2) recordAchievement(AttackFlag.BOSS_STAGGER);
        // The finish below counts only after the boss has gone past its intro state.
        if (game.boss.getState() > BossController.STATE_INTRO) bossIntroDone = true;
        if (ph == 4 && lastBossPhase != 4 && bossIntroDone)
            recordAchievement(AttackFlag.BOSS_FINISH);
        lastBossPhase = ph;
    }

    // ---- station 10 rocks ----
    /** First rock spawn point of the demolition plot whose rock still stands, or null. */
    Vector3f findRockSpawn() {
        // The first three values of each rectangle give the plot-local point to test for a solid
        // block.
        for (float[] rect : SlotLayout.PANEL_RECTS) {
            Vector3f b = getPlotPoint(9, rect[0], rect[1], rect[2]);
            if (game.world.isSolid(b.x, b.y, b.z)) return b;
        }
        // The fallback point tests height 0.6 at the shadow offset.
        Vector3f b = getPlotPoint(9, SlotLayout.SHADOW_OFFSET[0], 0.6f, SlotLayout.SHADOW_OFFSET[1]);
        return game.world.isSolid(b.x, b.y, b.z) ? b : null;
    }

    private void checkRocks() {
        // Only the first three steps rebuild rocks, and never while the force is tearing or
        // lifting.
        if (stepIndex > 2 || game.force.tearing || game.force.lifting) return;
        if (findRockSpawn() == null) {
            // Only blocks at height 24 and up are restored.
            rebuildPlot(9, 4f);
            game.showNotice(Localization.rawText("tr.hud.rocks"));
            game.audio.play(Effects.SoundEvent.PORTAL_OPEN, 0.5f, 1.3f);
        }
    }

    // ---- station 10 waves ----
    private void checkWave() {
        // Wave spawning runs only on step index 5 and at most once every 4 seconds.
        if (stepIndex != 5 || stationTime - lastWaveTime < 4f) return;
        // Dead enemies and dummies do not hold back the next wave.
        for (Enemy e : game.enemies) if (!e.dead && !e.dummy) return; // wait until no live enemy is left
        lastWaveTime = stationTime;
        game.waves.spawnGroup(getPlotPoint(9, 20, 0, 26), List.of(Enemy.Type.GRUNT, Enemy.Type.GRUNT));
    }

    private void checkForge() {
        if (!game.match.isActive()) return;
        int gold = game.match.currentHero().silver;
        // Any fall in silver since the last frame counts as one purchase.
        if (lastForgeGold >= 0 && gold < lastForgeGold) recordAchievement(AttackFlag.BUY);
        lastForgeGold = gold;
        boolean anvil = game.match.drops.open;
        // Closing the shop after it was open records FORGE_CLOSE and fires the revive state.
        if (forgeWasOpen && !anvil) {
            recordAchievement(AttackFlag.FORGE_CLOSE);
            reviveState.fire();
        }
        forgeWasOpen = anvil;
    }

    private void openForge() {
        game.match.startForge();
        // The baseline is taken after the 320-silver grant, so later spending is measured from the
        // new total.
        game.match.currentHero().silver += 320;
        lastForgeGold = game.match.currentHero().silver;
        ForgeRules.fillOffers(game.match, game.match.currentHero(), 0);
        forgeWasOpen = game.match.drops.open;
        recordAchievement(AttackFlag.FORGE_OPEN);
    }

    /** True when the player stands at the anvil (in station 15's plot, else in station 13's). */
    boolean isNearAnvil() {
        // Away from index 14 this always tests the anvil point on plot 12, with a 3.6-unit radius.
        Vector3f anvil = stationIndex == 14
            ? getPlotPoint(14, SlotLayout.TOOLTIP_OFFSET[0], 0, SlotLayout.TOOLTIP_OFFSET[1])
            : getPlotPoint(12, 20, 0, 21);
        return game.player.position.distance(anvil) < 3.6f;
    }

    // ---- station 15 revive room ----

    /** Shop item id of the revive item. */
    static final int REVIVE_ITEM_ID = 250;

    /** Revive room: adds the revive item to the open shop's items. */
    List<int[]> augmentShopItems(List<int[]> base) {
        // Null means no change to the shop: outside the revive station or with the shop closed.
        if (!active || stationIndex != 14 || !game.match.drops.open) return null;
        List<int[]> out = new ArrayList<>();
        // Rows are cloned so the caller's list is left as it was.
        for (int[] it : base) out.add(it.clone());
        // The seventh field is 0 when the item can be bought and 1 otherwise; the last holds the
        // revive target's ordinal.
        boolean canBuy = reviveState.state == 0;
        out.add(new int[] { REVIVE_ITEM_ID, 0, 0, 1, 100, 1, canBuy ? 0 : 1,
            reviveState.getTarget().ordinal() });
        return out;
    }

    boolean tryReviveItem(int id, int price) {
        if (!active || id != REVIVE_ITEM_ID) return false;
        Building p = game.match.currentHero();
        // A failed purchase still returns true, so the main shop does not handle this id.
        if (p == null || p.silver < price || reviveState.state != 0) {
            game.audio.play(Effects.SoundEvent.DRY_FIRE, 0.7f, 0.8f);
            return true; // consumed: never the main shop's message
        }
        p.silver -= price;
        lastForgeGold = p.silver; // don't read the purchase as BUY progress
        reviveState.arm();
        game.audio.play(Effects.SoundEvent.UNLOCK, 0.7f, 1.1f);
        recordAchievement(AttackFlag.REVIVE);
        return true;
    }

    // ---- station 12 rune field ----
    private void spawnRunes() {
        // Each stone takes its type from types[i], so LABEL_POSITIONS may hold at most three
        // positions.
        runesSpawned = true;
        game.runes.stones.clear();
        RuneType[] types = { RuneType.THOR, RuneType.TYR, RuneType.SLEIPNIR };
        // Start timers are staggered at 0.5, 0.8 and 1.1 seconds.
        for (int i = 0; i < SlotLayout.LABEL_POSITIONS.length; i++) {
            Vector3f p = getPlotPoint(11, SlotLayout.LABEL_POSITIONS[i][0], 1f, SlotLayout.LABEL_POSITIONS[i][1]);
            RuneStone st = new RuneStone(p.x, p.y, p.z, i);
            st.type = types[i];
            // staggered start timers
            st.respawnTimer = 0.5f + i * 0.3f;
            game.runes.stones.add(st);
        }
    }

    private void updateRunes() {
        if (!runesSpawned) return;
        // Sums the activations of all stones and caps the respawn timer of any inactive stone at
        // 3.5 seconds.
        int activated = 0;
        for (RuneStone st : game.runes.stones) {
            activated += st.activations;
            if (!st.active) st.respawnTimer = Math.min(st.respawnTimer, 3.5f);
        }
        // A rise of more than one in a single frame still records only one RUNE.
        if (activated > lastRuneCount) {
            lastRuneCount = activated;
            lastRuneTime = game.time;
            recordAchievement(AttackFlag.RUNE);
        }
        lastRuneCount = activated;
    }

    // --- achievement dispatch ---

    void recordAchievement(AttackFlag flag) {
        // Rechecking right away completes a step on the same call as its final event.
        achievementCounts[flag.ordinal()]++;
        hintSystem.onEvent(flag);
        // Counts keep rising outside a station, but only a running station checks steps.
        if (stationIndex >= 0) checkStepComplete();
    }

    /** Turns this frame's player movement and force states into achievement events. */
    void checkPlayerActions(float dt) {
        PlayerController p = game.player;
        // During the countdown the player is held within 1.2 units of the start point
        // horizontally, and horizontal speed is zeroed; height is left free.
        if (active && stationIndex >= 0 && !stationStarted) {
            // hold the player at the start point during the countdown
            Vector3f spawn = getPlotPoint(stationIndex, 20, 0, 4);
            if (p.position.distance(spawn) > 1.2f) {
                p.position.set(spawn.x, p.position.y, spawn.z);
                p.velocity.x = p.velocity.z = 0;
            }
        }
        // Bit 4 records JUMP and bit 8 DOUBLE_JUMP on every frame the bit is set.
        int bm = p.animator.flags;
        if ((bm & 4) != 0) recordAchievement(AttackFlag.JUMP);
        if ((bm & 8) != 0) recordAchievement(AttackFlag.DOUBLE_JUMP);
        if (p.jumpCharged) recordAchievement(AttackFlag.SUPER_JUMP);
        if (p.sliding && !lastSlide) recordAchievement(AttackFlag.SLIDE);
        lastSlide = p.sliding;

        boolean dash = p.dashTimer > 0;
        // One dash records DASH, plus AIR_DASH when it starts off the ground.
        if (dash && !lastDash) {
            recordAchievement(AttackFlag.DASH);
            if (!p.onGround) recordAchievement(AttackFlag.AIR_DASH);
        }
        lastDash = dash;
        if (p.rollStarted) {
            recordAchievement(AttackFlag.ROLL);
            float fx = (float) Math.sin(p.yaw), fz = -(float) Math.cos(p.yaw);
            // Example with yaw 0: facing is (0, -1), so a roll toward (0, 1) gives -1 and
            // BACK_ROLL, a roll toward (1, 0) gives 0 and SIDE_ROLL, and a forward roll records
            // only ROLL.
            float rel = p.rollDirection.x * fx + p.rollDirection.z * fz; // < 0 = against the facing
            if (rel < -0.5f) recordAchievement(AttackFlag.BACK_ROLL);
            else if (rel < 0.5f) recordAchievement(AttackFlag.SIDE_ROLL);
        }
        if (p.lunging) { // the wall run
            wallrunTime += dt;
            // A wall run must last over 0.35 seconds and counts once per run.
            if (wallrunTime > 0.35f && !wallrunDone) { wallrunDone = true; recordAchievement(AttackFlag.WALLRUN); }
        } else { wallrunTime = 0; wallrunDone = false; }
        if (p.bounced) recordAchievement(AttackFlag.WALLJUMP); // the kick off a wall
        if (p.mantleStarted) recordAchievement(AttackFlag.MANTLE);
        // Recorded on the frame launched turns on.
        if (p.launched && !lastLaunch) recordAchievement(AttackFlag.LAUNCH);
        lastLaunch = p.launched;

        boolean up = isInUpdraft(p);
        // Recorded on the frame the player enters an updraft.
        if (up && !lastUpdraft) recordAchievement(AttackFlag.UPDRAFT);
        lastUpdraft = up;

        // a hook that latches near a hook ring also counts the ring, once
        if (p.pulling && !lastHook) {
            recordAchievement(AttackFlag.HOOK);
            for (BlockEntity pt : game.world.blockEntities) {
                if (pt.kind() != BlockEntity.ObjectType.HOOK_RING) continue;
                // Only the first ring within 2 units of the hook target counts.
                if (p.pullTarget.distance(pt.x(), pt.y(), pt.z()) < 2f) {
                    recordAchievement(AttackFlag.HOOK_RING);
                    break;
                }
            }
        }
        lastHook = p.pulling;

        // outline on a prop
        boolean casting = game.selectedWeapon == Weapon.FORCE;
        if (casting && game.outline.getTarget() != null && !game.force.tearing && !game.force.grabbing) {
            outlineTime += dt;
            // Fires only on the frame that crosses 0.35 seconds. Example with dt 0.1: going from
            // 0.3 to 0.4 records it, 0.4 to 0.5 does not.
            if (outlineTime > 0.35f && outlineTime - dt <= 0.35f) recordAchievement(AttackFlag.OUTLINE);
        } else outlineTime = 0;

        if (game.force.tearing && !lastTear) recordAchievement(AttackFlag.TEAR);
        // Release times feed onHit's windows: 6 seconds for a hurl, 4 for a throw.
        if (!game.force.tearing && lastTear) lastHurlTime = game.time;
        lastTear = game.force.tearing;

        if (game.force.grabbing && !lastGrab) recordAchievement(AttackFlag.GRAB);
        if (!game.force.grabbing && lastGrab) lastThrowTime = game.time;
        lastGrab = game.force.grabbing;
        boolean fg = game.force.grabbing && game.force.isHolding();
        if (fg && !lastFoeGrab) recordAchievement(AttackFlag.FOE_GRAB);
        lastFoeGrab = fg;
        // Any change in throwCount records one FOE_HURL, however large the change.
        if (game.force.throwCount != lastFoeHurl) { lastFoeHurl = game.force.throwCount; recordAchievement(AttackFlag.FOE_HURL); }

        // push = a force cast released at 0.9+ charge; charged = any weapon released at 0.97+ charge
        boolean casting2 = casting && !game.force.grabbing && !game.force.tearing;
        // Tracks the peak charge while the force charges; the first frame without charging decides
        // the push.
        if (casting2 && game.chargingWeapon == Weapon.FORCE && game.chargeAmount > 0f) pushCharge = Math.max(pushCharge, game.chargeAmount);
        else {
            // Example: a peak of 0.92 with the force still selected records PUSH; a peak of 0.85
            // does not.
            if (pushCharge >= 0.9f && casting) recordAchievement(AttackFlag.PUSH);
            pushCharge = 0;
        }
        // A peak of 0.97 or more for the selected weapon, once the charge drops to 0.02 or below,
        // marks that weapon charged.
        if (game.chargeAmount > 0.02f) {
            chargeType = game.chargingWeapon;
            chargeMax = Math.max(chargeMax, game.chargeAmount);
            chargeActive = true;
        } else if (chargeActive) {
            // The weapon must still be selected when the charge ends, or nothing is recorded.
            if (chargeMax >= 0.97f && chargeType == game.selectedWeapon) {
                chargedWeapons |= 1L << chargeType.ordinal();
                recordAchievement(AttackFlag.CHARGED);
            }
            chargeActive = false;
            chargeMax = 0;
        }

        boolean ult = game.ultimate.isActive();
        // Recorded when the ultimate ends with less than 50 charge left, and the end time starts
        // the ULT_HIT window.
        if (lastUlt && !ult && game.ultimate.charge < 50f) {
            lastUltTime = game.time;
            recordAchievement(AttackFlag.ULT);
        }
        lastUlt = ult;

        // re-check the step so REACH steps complete on the frame the player arrives
        if (active && stationIndex >= 0) checkStepComplete();
    }

    private boolean isInUpdraft(PlayerController p) {
        // The player must be airborne and rising at 4 or more.
        if (p.onGround || p.velocity.y < 4f) return false;
        for (BlockEntity pt : game.world.blockEntities) {
            if (pt.kind() != BlockEntity.ObjectType.UPDRAFT) continue;
            float dx = p.position.x - pt.x(), dz = p.position.z - pt.z();
            // Inside the horizontal radius, and from one unit below the updraft's base up to its
            // top.
            if (dx * dx + dz * dz < pt.radius() * pt.radius()
                && p.position.y > pt.y() - 1f && p.position.y < pt.top()) return true;
        }
        return false;
    }

    /** Firing one of these weapons counts it as used. */
    private void checkWeaponPickup() {
        // Only a running station past its countdown counts weapon use by firing.
        if (stationIndex < 0 || !stationStarted) return;
        // Bit 1 of the animator flags is the fire signal checked here.
        if ((game.player.animator.flags & 1) == 0) return;
        Weapon w = game.selectedWeapon;
        if (w == Weapon.SEED || w == Weapon.CHAIN
            || w == Weapon.HORN || w == Weapon.RUNEMINE) collectWeapon(w);
    }

    private void collectWeapon(Weapon w) {
        long bit = 1L << w.ordinal();
        // A weapon already used is ignored, so the feedback plays once per weapon per step.
        if ((collectedWeapons & bit) != 0) return;
        collectedWeapons |= bit;
        // Sound and flash play only when the weapon belongs to the current weapons step.
        if (currentStep() != null && currentStep().category() == AttackCategory.WEAPONS
            && (maskOf(currentStep().weapons()) & bit) != 0) {
            game.audio.play(Effects.SoundEvent.XP_TICK, 0.5f, 1.3f);
            messages.flashWeapon(w);
        }
        checkStepComplete();
    }

    /** Called for every hit on an enemy. */
    void onHit(Enemy e, float amount, boolean headshot) {
        // The weapon in hand, unless the hit is the melee's (64) or the ultimate's (68) by its damage source.
        int wk = game.damageSource != null && (game.damageSource == 64 || game.damageSource == 68) ? game.damageSource : game.selectedWeapon.ordinal();
        // Every hit counts as DUMMY_HIT, whether or not the enemy is a dummy.
        recordAchievement(AttackFlag.DUMMY_HIT);
        if (headshot) recordAchievement(AttackFlag.HEADSHOT);
        // The range check keeps the Weapon.values() lookup inside the array.
        if (wk >= 0 && wk < Weapon.values().length) collectWeapon(Weapon.values()[wk]);
        if (wk == 64) recordAchievement(AttackFlag.MELEE_HIT);
        if (wk == Weapon.FORCE.ordinal()) {
            // A hurl hit takes priority; each window is used up by one hit.
            if (game.time - lastHurlTime < 6f) { lastHurlTime = -99f; recordAchievement(AttackFlag.HURL_HIT); }
            else if (game.time - lastThrowTime < 4f) { lastThrowTime = -99f; recordAchievement(AttackFlag.THROW_HIT); }
        }
        // Any hit within 12 seconds of the ultimate ending, or one from the ultimate's source,
        // counts.
        if (game.time - lastUltTime < 12f || wk == 68) recordAchievement(AttackFlag.ULT_HIT);
        boolean onRune = false;
        // Any active rune power of the local player makes the hit a rune hit.
        for (RuneType rt : RuneType.values()) onRune |= game.runes.hasPower(game.localPlayerId(), rt);
        if (onRune) recordAchievement(AttackFlag.RUNE_HIT);
    }

    /** Returns true if the kill was a training dummy (caller skips normal loot). */
    boolean onEnemyKilled(Enemy e) {
        // Real kills record KILL only while training is active; non-dummies return false so normal
        // loot follows.
        if (!e.dummy) { if (active) recordAchievement(AttackFlag.KILL); return false; }
        // A melee kill on an enemy that allows it records GLORY.
        if (game.damageSource != null && game.damageSource == 64 && e.canGlory()) recordAchievement(AttackFlag.GLORY);
        stationHud.killDummy(e);
        return true;
    }

    /** Interact: opens the forge at the anvil, or starts the station at the nearby start point. */
    boolean tryInteract() {
        if (!active) return false;
        // stations 13/15: interacting at the anvil opens the shop
        if (stationStarted && ((stationIndex == 12 && stepIndex == 0) || (stationIndex == 14 && stepIndex == 1))) {
            // The anvil takes priority over starting a station while its step is current.
            if (isNearAnvil()) { openForge(); return true; }
        }
        // The player must stand at a plot's start point to start its station.
        int s = findNearbyStation();
        // Pressing again at the same start point during its countdown does nothing; after the
        // countdown it restarts the station.
        if (s >= 0 && (stationIndex != s || stationStarted)) {
            startStation(s);
            return true;
        }
        return false;
    }

    // -------------------- EFFECTS --------------------

    void renderOverlays() {
        if (!active || game.state == GameState.MENU) return;
        // The helpers tick by frame time here, even while no station runs.
        markerController.update(game.frameDelta);
        rewardController.update(game.frameDelta);
        reviveState.update(game.frameDelta);
    }

    void showEffect(Canvas ui, float a) {
        messages.render(ui, a);
    }

    static void log(String msg) {
        // Output appears only while the training bot or the multiplayer test bot is enabled.
        if (TrainingBot.trainingEnabled || MpTestBot.mpTestEnabled) System.out.println("TRAINING " + msg);
    }
}
