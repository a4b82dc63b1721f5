package org.example.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.example.Localization;
import org.example.audio.Effects;
import org.example.render.Camera;
import org.example.terrain.Layout;
import org.example.terrain.LevelRegistry;
import org.example.terrain.World;
import org.example.terrain.WorldPreset;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

/**
 * Developer sandbox: a test map on which enemies, bosses, weapons, items, runes
 * and game systems (ragnarok, omens, waves) can be spawned and tuned through the
 * game's own code paths. The player's character selection is saved on entry and
 * restored on exit.
 * <p>
 * Work is shared with {@link SandboxPanel} (the dev panel), {@link SandboxEnemies}
 * (the enemy spawner), {@link DummySpawner} (training dummies) and
 * {@link ScenarioRunner}.
 */
final class Sandbox {

    /** When set ({@code -Dcragnarok.sandbox=<Section>}) boots straight into the
     *  sandbox at the named section. {@code sandboxPanel} preselects the dev
     *  panel's tab. */
    static final String sandboxMapName = System.getProperty("cragnarok.sandbox");
    static final int sandboxPanel = Integer.getInteger("cragnarok.sandboxPanel", -1);
    /** Value of {@code -Dcragnarok.sandboxTest}. */
    static final String sandboxTestName = System.getProperty("cragnarok.sandboxTest");

    /** Back-reference to the running game; the sandbox works on its live state. */
    final Game game;
    /** The dev panel. */
    final SandboxPanel zoneSpawner;
    /** The spawner for normal enemies. */
    final SandboxEnemies enemySpawner;
    /** The training dummies. */
    final DummySpawner playerEffects;
    /** Runs unattended scenarios when booted with {@code -Dcragnarok.sandbox}. */
    final ScenarioRunner bossController;

    /** Layout of the loaded sandbox world. */
    Layout zoneMap;

    /** The player-state flags; {@link #resetFlags} sets their defaults. */
    boolean active, refillStamina, refillAmmo, refillHealth, networked;
    boolean forced, noCooldowns, noClip, godMode, infiniteAmmo, aiEnabled, cheatsEnabled;

    boolean wavesOn;
    boolean noAutoSpawn;

    /** Frame-speed multipliers (index 3 = ×1.0). */
    static final float[] speedSteps = {0.1f, 0.25f, 0.5f, 1.0f, 1.5f, 2.0f};
    int speedIndex = 3;
    int zoneCursor;
    int weaponLevel = 1;
    int spawnCount = 1;

    /**
     * -1 marks that no character selection is saved.
     */
    private int savedSlot = -1;
    private int[] savedSlots;
    /** Set once the boot property has opened the sandbox. */
    private boolean booted;

    Sandbox(Game game) {
        this.game = game;
        this.zoneSpawner = new SandboxPanel(this);
        this.enemySpawner = new SandboxEnemies(this);
        this.playerEffects = new DummySpawner(this);
        this.bossController = new ScenarioRunner(this);
    }

    // ── State resets ────────────────────────────────────────────────────

    /**
     * Reset every flag and dev-panel setting to its default. Run when the
     * sandbox opens, closes or enters a match so no flag leaks into real play.
     */
    void resetFlags() {
        cheatsEnabled = true;
        aiEnabled = true;
        refillHealth = true;
        refillStamina = true;
        noAutoSpawn = false;
        wavesOn = false;
        forced = false;
        godMode = false;
        noClip = false;
        noCooldowns = false;
        networked = false;
        infiniteAmmo = false;
        refillAmmo = false;
        speedIndex = 3;
        zoneCursor = 0;
        spawnCount = 1;
        weaponLevel = 1;
        hitboxes = nav = perf = labels = numbers = freeze = hel = false;
    }

    // ── Lifecycle ───────────────────────────────────────────────────────

    /** Open the sandbox on its own fixed map. */
    void open() {
        openMap(6205607796199L);
    }

    /**
     * Open the sandbox on a specific map seed. Saves the player's character
     * selection on first entry, resets the flags, loads the world and drops the
     * player at the hub.
     */
    void openMap(long seed) {
        // Challenge and overlay are cleared before the world loads.
        game.challenge.select(null, 0);
        game.overlay.clear();

        // Save the selection only on first entry; a reopen or reseed while already active would
        // otherwise overwrite it with sandbox picks, and close could no longer restore the
        // player's own choice.
        if (!active) {
            savedSlot = game.settings.hero;
            savedSlots = game.settings.skins.clone();
        }
        active = true;
        resetFlags();

        // Reuse the loaded world when it already has this seed; otherwise generate it.
        if (game.world == null || game.world.seed != seed || !game.world.ready || game.actions.sandbox) {
            // A world already flagged as sandbox is always regenerated, never reloaded, so
            // reopening always rebuilds the map from the seed.
            game.actions.generateWorld(seed, 0);
        } else {
            game.actions.restartWorld();
        }
        // Set after generate/reload. This is also what makes the next openMap take the regenerate
        // branch.
        game.actions.sandbox = true;
        loadZone(Layout.Section.HUB);

        game.resumePlay();
        // Clear held input for a real-player session.
        if (game.input.isCaptured() && isManualPlay()) releaseKeys();
        log("open");
    }

    /** Release the movement/action keys and mouse buttons and clear mouse motion. */
    private void releaseKeys() {
        for (int key : new int[]{GLFW.GLFW_KEY_W, GLFW.GLFW_KEY_A, GLFW.GLFW_KEY_S, GLFW.GLFW_KEY_D,
                GLFW.GLFW_KEY_SPACE, GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_KEY_LEFT_ALT,
                GLFW.GLFW_KEY_LEFT_CONTROL, GLFW.GLFW_KEY_X})
            game.input.setKey(key, false);
        // GLFW number-key codes are consecutive, so this covers keys 1 through 5.
        for (int c = 0; c < 5; c++) game.input.setKey(GLFW.GLFW_KEY_1 + c, false);
        game.input.setButton(GLFW.GLFW_MOUSE_BUTTON_LEFT, false);
        game.input.setButton(GLFW.GLFW_MOUSE_BUTTON_RIGHT, false);
        game.input.mouseDeltaY = 0.0f;
        game.input.mouseDeltaX = 0.0f;
    }

    /**
     * Rebuild the zone layout and the sandbox helpers for the live world, then
     * move the player to {@code section}.
     */
    void loadZone(Layout.Section section) {
        // The layout is built first, since teleportToSection reads zoneMap.
        zoneMap = new Layout(game.world);
        enemySpawner.reset();
        playerEffects.reset();
        zoneSpawner.resume();
        Camera.attachWorld(game.world);
        teleportToSection(section);
    }

    /** Tear down sandbox state and restore the player's saved character selection. */
    private void close() {
        active = false;
        // -1 means nothing is saved. Restoring clears it back to -1, so a second close leaves the
        // profile alone.
        if (savedSlot >= 0) {
            boolean changed = game.settings.hero != savedSlot
                    || !java.util.Arrays.equals(game.settings.skins, savedSlots);
            game.settings.hero = savedSlot;
            // Copies into the existing variants array in place, so anything holding that array
            // sees the restored values. It relies on variants being at least as long as the clone
            // taken on entry.
            System.arraycopy(savedSlots, 0, game.settings.skins, 0, savedSlots.length);
            savedSlot = -1;
            // The profile is written only when the sandbox changed the character or a variant.
            if (changed) game.settings.save();
        }
        resetFlags();
        zoneSpawner.resume();
        enemySpawner.reset();
        playerEffects.reset();
        game.overlay.clear();
        if (game.world != null) {
            Camera.attachWorld(game.world);
            game.skybox.apply(game.world.preset);
        }
        log("closed");
    }

    /** Regenerate the sandbox map and return to the hub. */
    void restart() {
        game.runLater(() -> {
            // Online and offline worlds regenerate from different fixed seeds.
            game.actions.generateWorld(game.world != null && game.isOnline() ? 6205607796200L : 6205607796199L, 0);
            game.actions.sandbox = true;
            loadZone(Layout.Section.HUB);
            game.resumePlay();
        });
    }

    // ── Teleport ─────────────────────────────────────────────────────────

    /**
     * Move the player to a section's spawn point with its yaw. Online worlds
     * respawn the player at a spawn point of the world instead.
     */
    void teleportToSection(Layout.Section section) {
        // Online worlds never move the player here; zoneMap is not read.
        if (game.isOnline()) { game.respawn.respawnPlayer(); return; }
        float[] pose = zoneMap.sectionPosition(section);
        if (section == Layout.Section.HARBOUR && game.gameSession.longship.moored) {
            // Land beside the docked boat.
            float bow = game.gameSession.longship.yaw;
            // The player lands 9 ahead along the boat's bow, facing a quarter turn from it. With
            // bow 0 that is x + 9, yaw -π/2.
            pose = new float[]{game.gameSession.longship.shipX + (float) Math.cos(bow) * 9.0f,
                    game.gameSession.longship.shipZ + (float) Math.sin(bow) * 9.0f, bow - (float) (Math.PI / 2.0)};
        }
        // With no ground under the spot, start from a safe height instead.
        float floor = game.world.groundHeight(pose[0], pose[1]);
        // With no ground the player starts at 20. The 0.05 lift keeps the feet above the surface.
        game.player.resetTo(pose[0], (floor < -100f ? 20f : floor) + 0.05f, pose[1]);
        game.player.yaw = pose[2];
        game.player.pitch = 0.05f;
        game.player.resetFall();
        // Brief grace period after arriving.
        game.player.invulnerableTime = 0.5f;
        log("teleport " + section + " to " + formatVector(game.player.position));
    }

    // ── Activation + per-frame step ─────────────────────────────────────

    float getSpeedMultiplier() { return active && game.net == null ? speedSteps[speedIndex] : 1.0f; }

    boolean isActive() { return active; }

    /** True while organic enemy spawning runs, i.e. while waves are off. */
    boolean isNormalSpawning() { return active && !wavesOn; }

    /** False when automatic enemy spawning is switched off. */
    boolean canSpawnEnemies() { return active && !noAutoSpawn; }

    boolean isForced() { return active && forced; }

    /** True when a real player drives the sandbox: offline and not running as a bot. */
    boolean isManualPlay() { return active && game.net == null && !Boolean.getBoolean("cragnarok.sandboxBot"); }

    int getSelectedSlot() { return active ? playerEffects.selectedSlot() : 0; }

    /** Apply {@code rawDamage} directly to a dummy, or to any enemy while forced.
     *  Returns true when the damage was handled here. */
    boolean applyDrain(Enemy enemy, float rawDamage) {
        if (!active) return false;
        boolean zapped = playerEffects.isDummy(enemy);
        // Dummies always take the damage; other enemies take it only while forced.
        if (!zapped && !forced) return false;
        enemy.health -= rawDamage;
        enemy.shownHealth -= rawDamage;
        // Knockback is dropped so drained targets stay in place.
        enemy.knockback.zero();
        if (zapped) playerEffects.onDrained(enemy);
        return true;
    }

    /** Per-entity update for sandbox enemies and dummies. */
    void updateEntity(Enemy enemy, float dt, float bodyY, boolean grounded) {
        if (!active) return;
        enemySpawner.updateEnemy(enemy, dt, bodyY, grounded);
        playerEffects.simulate(enemy, dt);
    }

    /** Start playing on the sandbox map with full health and return to the hub.
     *  Offline only; returns false otherwise. */
    boolean startMatch() {
        if (!active || game.net != null) return false;
        game.state = Game.GameState.PLAYING;
        game.player.health = game.player.maxHealth;
        game.deathCamera.age = 0.0f;
        game.pauseMenu.close();
        teleportToSection(Layout.Section.HUB);
        game.resumePlay();
        return true;
    }
    /** True when previewing with remote (co-op) players placed in the scene. */
    boolean isNetworked() { return active && networked; }

    /**
     * WASD fly movement along the look vector plus strafe; dash triples the
     * speed. Height stays between 1 and 20 above the world's top.
     */
    void applyMovement(float dt) {
        PlayerController player = game.player;
        InputHandler input = game.input;
        float forward = input.actionAxis(KeyBinding.FORWARD, KeyBinding.BACK);
        float strafe = input.actionAxis(KeyBinding.RIGHT, KeyBinding.LEFT);
        float rise = (input.isActionDown(KeyBinding.JUMP) ? 1 : 0) - (input.isActionDown(KeyBinding.CROUCH) ? 1 : 0);
        float speed = input.isActionDown(KeyBinding.DASH) ? 54.0f : 18.0f;

        Vector3f look = player.lookDirection(new Vector3f());
        float yaw = player.yaw;
        float rx = (float) Math.cos(yaw), rz = (float) Math.sin(yaw);
        Vector3f move = new Vector3f(look).mul(forward).add(rx * strafe, rise, rz * strafe);
        // Normalized only above unit length, so diagonal input is not faster and partial input
        // keeps its magnitude. Diagonal speed is 18, or 54 with dash.
        if (move.lengthSquared() > 1.0f) move.normalize();
        move.mul(speed);
        player.position.fma(dt, move);
        // Height is held between 1 and maxHeight + 20.
        player.position.y = Math.clamp(player.position.y, 1.0f, game.world.maxHeight + 20.0f);
        player.velocity.set(move).mul(0.2f);
        player.onGround = false;
    }

    /**
     * Frame-step: while the dev panel is open, advance exactly one frame of
     * gameplay with mouse input suppressed. Returns true when it owns this
     * frame.
     */
    boolean stepFrame(float rawDelta) {
        if (!active || !zoneSpawner.paused) return false;
        zoneSpawner.closeOnKey();
        // Returning true while not playing still claims the frame, so the caller skips its normal
        // tick whenever the panel is paused.
        if (game.state != Game.GameState.PLAYING) return true;
        // Mouse motion and scroll are held aside and zeroed for the single stepped tick, so look
        // input does not apply while paused. They are put back afterwards, so the motion is still
        // there once stepping stops.
        float mx = game.input.mouseDeltaX, my = game.input.mouseDeltaY, dash = game.input.scrollDelta;
        game.input.scrollDelta = game.input.mouseDeltaY = game.input.mouseDeltaX = 0.0f;
        game.input.stepping = true;
        // The finally clears the stepping flag even when tick throws, so input never stays in
        // stepping mode.
        try {
            game.tick(rawDelta);
        } finally {
            game.input.stepping = false;
        }
        game.input.mouseDeltaX = mx;
        game.input.mouseDeltaY = my;
        game.input.scrollDelta = dash;
        return true;
    }

    /** Per-frame draw hook for the enemy spawner and the dev panel. */
    void render() {
        if (!active) return;
        enemySpawner.render();
        zoneSpawner.render();
    }

    /** Per-frame pass: boot properties, match entry/exit, player upkeep, the
     *  dev panel toggle and the spawners. */
    void update(float dt) {
        // Boot property: open the sandbox at the named section once startup
        // has its first world ready, optionally preselecting a dev panel tab.
        if (sandboxMapName != null && !booted && !active && game.world != null) {
            booted = true;
            open();
            // The name match is case-insensitive. An unmatched name leaves the player at the hub.
            for (Layout.Section s : Layout.Section.values()) {
                if (s.name().equalsIgnoreCase(sandboxMapName)) teleportToSection(s);
            }
            if (sandboxPanel >= 0) {
                zoneSpawner.updatePause();
                // An out-of-range tab from the property is clamped to a valid one.
                zoneSpawner.tab = Math.clamp(sandboxPanel,
                        0, SandboxPanel.TAB_NAMES.length - 1);
            }
        }
        // The scenario runner updates on every frame while the boot property is set, even before
        // the sandbox opens.
        if (sandboxMapName != null) bossController.tick();
        // A live networked match on a ready world enters the sandbox.
        boolean liveMatch = game.net != null && game.net.isConnected()
                && game.world != null && game.world.ready;
        // Entry happens only from play or death with a connected, non-closing net and a ready
        // world. startPracticeMatch can therefore save the selection unconditionally.
        if (!active && liveMatch
                && (game.state == Game.GameState.PLAYING || game.state == Game.GameState.DEAD)) {
            startPracticeMatch();
        }
        if (!active) return;
        // Leave on the menu offline, or once the networked match ends (a host on a port stays while it hosts).
        if (game.net == null ? game.state == Game.GameState.MENU : !liveMatch && !game.isHosting()) {
            close();
            return;
        }
        if (game.world == null || !game.world.ready) return;

        // Built lazily when the layout is missing on an active, ready world.
        if (zoneMap == null) zoneMap = new Layout(game.world);

        if (game.state == Game.GameState.PLAYING && !zoneSpawner.paused
                && game.input.wasPressed(KeyBinding.DEV_PANEL)) {
            zoneSpawner.updatePause();
        }
        if (game.state == Game.GameState.PLAYING || game.state == Game.GameState.DEAD) {
            applyPlayerCheats();
            if (!game.isOnline()) {
                updateBoard();
                playerEffects.update(dt);
            }
            enemySpawner.update(dt);
        }
        // Hold the wave countdown while waves are off.
        if (isAuthority() && !wavesOn && !game.spawns.active) {
            // The host or offline instance holds the countdown at 0 every frame while waves are
            // off. Clients never touch it.
            game.waveTimer = 0.0f;
        }
    }

    /** True offline or when this instance hosts the session. */
    boolean isAuthority() {
        return game.net == null || game.isHost();
    }

    /**
     * Enter the sandbox for a live networked match on the sandbox map: saves
     * the character selection, resets the flags and places each player at the
     * hub, spread apart on X by player id.
     */
    private void startPracticeMatch() {
        savedSlot = game.settings.hero;
        savedSlots = game.settings.skins.clone();
        active = true;
        resetFlags();
        zoneMap = new Layout(game.world);
        enemySpawner.reset();
        playerEffects.reset();
        zoneSpawner.resume();
        teleportToSection(Layout.Section.HUB);
        // Up to four spots spread 2.5 apart around the hub. Slots 0..3 are offset by -3.75, -1.25,
        // 1.25 and 3.75 on X.
        int slot = game.localPlayerId() % 4;
        game.player.position.x += (slot - 1.5f) * 2.5f;
        log("match on the sandbox map (" + (game.isHost() ? "host" : "client") + ")");
    }

    /** Host a co-op session on the sandbox map. Does nothing while already in a
     *  session. */
    void hostCoop() {
        if (game.net != null) return;                        // already in a session
        game.match.hostMap = new MapData();
        game.match.hostMap.title = Localization.translate("sandbox.title");
        game.match.hostMap.layoutHash = game.profile.layoutHash;
        game.match.hostMap.seed = 6205607796199L;
        game.profile.autostart = false;
        game.worldStore.state.disconnect.resetSession();
        game.setMenuActive(false);
        game.launchOptions.coop = false;
        game.actions.hostGame();
        log("hosting co-op on the sandbox map");
    }

    /** Lay out one rune stone per rune type along the zone (rebuilt when the
     *  layout moved) and, as authority, keep unclaimed stones typed by their
     *  index with their timers capped. */
    private void updateBoard() {
        List<RuneManager.RuneStone> stones = game.runes.stones;
        RuneManager.RuneType[] types = RuneManager.RuneType.values();
        float bz = zoneMap.offsetY(-68f);
        // Float equality against the computed spots: any layout shift rebuilds all stones.
        if (stones.isEmpty() || stones.getFirst().posX != zoneMap.tableX(2)
                || stones.getFirst().posZ != bz) {
            stones.clear();
            // At most six stones, at table positions 2..7, even when there are more rune types.
            for (int t = 0; t < types.length && t + 2 < 8; t++) {
                RuneManager.RuneStone stone = new RuneManager.RuneStone(
                        zoneMap.tableX(t + 2), 20.0f, bz, t);
                stone.type = types[t];
                // Respawn timers are staggered 0.15 apart: 0.3, 0.45, 0.6 and so on.
                stone.respawnTimer = 0.3f + t * 0.15f;
                stones.add(stone);
            }
        }
        if (!isAuthority()) return;
        for (RuneManager.RuneStone stone : stones) {
            if (!stone.taken) {
                // Unclaimed stones are re-typed by index every frame (clamped into the type
                // range), and their timers are held to at most 5.
                stone.type = types[Math.clamp(stone.index, 0, types.length - 1)];
                stone.respawnTimer = Math.min(stone.respawnTimer, 5.0f);
            }
        }
    }

    // ── Per-frame player regen ──────────────────────────────────────────

    private void applyPlayerCheats() {
        PlayerController player = game.player;
        if (game.state != Game.GameState.PLAYING) return;
        if (refillHealth) {
            // Max keeps any health above maxHealth, and keeps at least 0.2 invulnerability every
            // frame.
            player.health = Math.max(player.health, player.maxHealth);
            player.invulnerableTime = Math.max(player.invulnerableTime, 0.2f);
            game.healthRegen = 1.0f;
        }
        if (refillStamina) {
            for (Game.Weapon w : Game.Weapon.values()) if (w.usesCharge()) {
                game.weaponCharge[w.ordinal()] = Math.max(game.weaponCharge[w.ordinal()], game.weaponCtl.ammoFraction(w));
            }
        }
        if (refillAmmo) {
            game.ultimate.charge = UltimateController.MAX_CHARGE;
            player.health = player.maxHealth;
            // The timer is only lowered to 0, never raised.
            game.fireCooldown = Math.min(game.fireCooldown, 0.0f);
            game.overheat = 0.0f;
        }
    }

    // ── Enemy spawning ───────────────────────────────────────────────────

    /** A ground point ahead of the player for spawn/boss/chest placement: at
     *  least {@code minDistance} away, short of the first surface hit within
     *  60 m, and kept within 140 m of the zone origin. */
    Vector3f findSpawnPoint(float minDistance) {
        Vector3f eye = game.player.eyePosition(new Vector3f());
        Vector3f look = game.player.lookDirection(new Vector3f());
        World.RayHit hit = game.world.raycast(eye.x, eye.y, eye.z, look.x, look.y, look.z,
                60.0);
        // The point stops 1.5 short of the first hit, but never nearer than minDistance. For
        // example, a hit at 10 with minDistance 4 gives 8.5, and a hit at 3 gives 4, past the
        // surface. With no hit within 60, the distance is max(minDistance, 14).
        float distance = hit == null ? Math.max(minDistance, 14.0f) : Math.max(minDistance, (float) hit.distance() - 1.5f);
        Vector3f point = new Vector3f(eye).fma(distance, look);
        float radius = 140.0f;
        // Clamped to a 280-wide square centred on the zone origin, so looking far away cannot
        // spawn outside the zone.
        point.x = Math.clamp(point.x, zoneMap.centerX - radius, zoneMap.centerX + radius);
        point.z = Math.clamp(point.z, zoneMap.centerY - radius, zoneMap.centerY + radius);
        // Probe from 1 above the point for the surface beneath it, then fall back to terrain
        // height. Anything below -100 counts as no ground, and the point is then placed at height
        // 20.
        float ground = game.world.heightAt(point.x, point.y + 1.0f, point.z);
        if (ground < -100.0f) {
            ground = game.world.groundHeight(point.x, point.z);
        }
        point.y = ground < -100.0f ? 20.0f : ground;
        return point;
    }

    /** Spawn {@code spawnCount} enemies of a type in a grid ahead of the player,
     *  each facing the player. */
    void spawnEnemies(Enemy.Type type) {
        Vector3f center = findSpawnPoint(4.0f);
        // Forward is (sin yaw, -cos yaw), and the side vector is forward turned a quarter turn,
        // (cos yaw, sin yaw).
        float forwardX = (float) Math.sin(game.player.yaw);
        float forwardZ = -(float) Math.cos(game.player.yaw);
        float sideX = -forwardZ;
        float sideZ = forwardX;
        for (int i = 0; i < spawnCount; i++) {
            // Spawns are spread 2.2 apart across the view, centred on the spawn point, and
            // staggered in depth in rows 0, 1.4 and 2.8 repeating. For example, spawnCount 4 gives
            // across -3.3, -1.1, 1.1, 3.3 and depth 0, 1.4, 2.8, 0.
            float across = (i - (spawnCount - 1) / 2.0f) * 2.2f;
            float depth = i % 3 * 1.4f;
            float x = center.x + sideX * across + forwardX * depth;
            float z = center.z + sideZ * across + forwardZ * depth;
            float ground = game.world.heightAt(x, center.y + 3.0f, z);
            if (ground < -100.0f) {
                ground = center.y;
            }
            // Ground types stand half their height plus 0.05 above the surface; other types start
            // 3.5 above it.
            Enemy enemy = new Enemy(type, x, ground + (type.ground ? type.halfHeight + 0.05f : 3.5f), z, 0.0f);
            game.enemyAi.register(enemy);
            // Registered first, then pushed out of geometry only when the spawn spot overlaps it.
            if (game.enemyAi.overlapsSolid(enemy, enemy.position.x, enemy.position.y, enemy.position.z)) {
                game.enemyAi.findFreeSpot(enemy);
            }
            // Yaw faces the player, using the same atan2(-dx, dz) convention as forward above.
            enemy.yaw = (float) Math.atan2(-(game.player.position.x - x), game.player.position.z - z);
            enemy.shownHealth = 0.6f;
            game.enemies.add(enemy);
        }
        game.playSound(Effects.SoundEvent.PORTAL_OPEN, center, 0.6f, 1.2f);
        log("spawned " + spawnCount + " x " + type);
    }

    /** Spawn a boss ahead of the player, replacing any active one. */
    void spawnBoss(BossController.BossType type) {
        // Only one boss at a time.
        if (game.boss.active) {
            game.boss.discard();
        }
        Vector3f spot = findSpawnPoint(22.0f);
        game.boss.startAt(spot, type, 1.0f);
        log("boss " + type + " at " + formatVector(spot) + " active=" + game.boss.active);
    }

    /** Skip the active boss's phase 1. */
    void skipBossIntro() {
        if (game.boss.active && game.boss.activeBoss != null && game.boss.getState() == 1) {
            game.boss.triggerStagger();
        }
    }

    /** Skip phase 1 if needed, then start the tower stage when in phase 2. */
    void endBossSection() {
        if (game.boss.active && game.boss.activeBoss != null) {
            if (game.boss.getState() == 1) {
                game.boss.triggerStagger();
            }
            // The tower is started once; a running one is left alone.
            if (game.boss.getState() == 2 && !game.boss.finisher.isActive()) {
                game.boss.finisher.tryStart(game.localPlayerId(), game.boss.activeBoss);
            }
        }
    }

    void finishBoss() {
        game.boss.killIfActive();
    }

    /** Turn waves on and pull the next wave's countdown forward. */
    void enableWaves() {
        wavesOn = true;
        // Pulls the next wave to at most 0.2 away unless the arena is locked.
        if (!game.spawns.active) game.waveTimer = Math.min(game.waveTimer, 0.2f);
        log("waves on, next " + (game.wave + 1));
    }

    /** Start a ragnarok phase, stopping any running one first. */
    void castRagnarok(Hitches.RagnarokPhase phase) {
        Hitches ragnarok = game.gameSession.ragnarok;
        if (ragnarok.isRunning()) ragnarok.stop();
        ragnarok.start(phase);
        log("ragnarok " + phase);
    }

    /** Start an omen, clearing any current one first. */
    void castOmen(OmenController.OmenType type) {
        OmenController omens = game.gameSession.omens;
        if (omens.current != null) omens.clear();
        omens.start(type);
        log("omen " + type);
    }

    /** Grant a rune effect to the local player for its full duration. */
    void grantRune(RuneManager.RuneType type) {
        game.runes.addPower(game.localPlayerId(), type, type.seconds);
    }

    /** Drop a chest ahead of the player, as a normal or a hidden chest. */
    void spawnChest(boolean near) {
        // The spot is taken at least 3 ahead of the player.
        Vector3f spot = findSpawnPoint(3.0f).add(0, 1, 0);   // lift it clear of the floor
        if (near) game.loot.spawnWeaponDrops(spot, 3, false);
        else game.loot.spawnWeaponDrops(spot, 3, true);
    }

    // ── Forge control (all through the real equip path) ──────────────────

    /** Select a loadout slot through the session. */
    void equipSlot(int slot) {
        if (!game.match.hasLocalPlayer()) return;
        game.match.selectSlot(game.match.localLoadout(), slot);
    }

    /** Grant a weapon at the chosen level and switch to it. A weapon not yet
     *  held replaces the current weapon's slot, or a free slot when the current
     *  one is missing or is slot 2 (kept for the grapple). */
    void giveWeapon(Game.Weapon weapon) {
        Building loadout = game.match.localLoadout();
        if (!game.match.hasLocalPlayer() || loadout.id < 0) return;
        if (!loadout.hasWeapon(weapon)) {
            int slot = Loadout.indexOf(loadout.slots, game.selectedWeapon);
            // Reads as slot < 0 || (slot == 2 && not GRAPPLE): slot 2 gets only the grapple, and
            // anything else goes to a free slot.
            if (slot < 0 || slot == 2 && weapon != Game.Weapon.GRAPPLE) {
                slot = loadout.freeSlot();
            }
            if (slot < 0) {
                // With no free slot, slot 0 is overwritten.
                slot = 0;
            }
            loadout.slots[slot] = weapon;
        }
        // The level is clamped to 1..maxLevel for this weapon, whatever weaponLevel holds.
        loadout.weaponTiers[weapon.ordinal()] = Math.clamp(weaponLevel, 1, WeaponEffects.tierCap(weapon));
        game.match.screen.sendUnitState(loadout);
        game.match.commit(false);
        game.selectedWeapon = weapon;
        game.weaponSwapTimer = 1.0f;
        if (weapon.usesCharge()) {
            game.weaponCharge[weapon.ordinal()] = game.weaponCtl.ammoFraction(weapon);
        }
    }

    /** Give the local hero silver (the dev panel's pickups). */
    void giveItemSlot(int silver) {
        if (!game.match.hasLocalPlayer()) return;
        game.match.addSilver(game.match.localLoadout(), silver);
    }

    /** Grant an item through the real equip path. */
    void giveItem(Item item) {
        var player = game.match.localLoadout();
        if (!game.match.hasLocalPlayer() || player.id < 0) return;
        ForgeRules.grantItem(game.match, player, item, 0);
        game.match.screen.sendUnitState(player);
        game.match.commit(false);
    }

    /** Grant a perk by setting its bit in the loadout. */
    void givePerk(Trait perk) {
        Building loadout = game.match.localLoadout();
        if (!game.match.hasLocalPlayer() || loadout.id < 0) return;
        // One bit per perk ordinal. Java masks an int shift count to 0..31, so distinct bits exist
        // only for ordinals below 32.
        loadout.perks |= 1 << perk.ordinal();
        game.match.screen.sendUnitState(loadout);
        game.match.commit(false);
    }

    /** Grant a god's gift by setting its bit on the local hero. */
    void addPerk(GiftType gift) {
        Building hero = game.match.localLoadout();
        if (!game.match.hasLocalPlayer() || hero.id < 0) return;
        hero.giftMask |= 1 << gift.ordinal();
        game.match.screen.sendUnitState(hero);
        game.match.commit(false);
    }

    /** Select a character, clamped to the known ones. */
    void setCharacter(int index) {
        game.settings.hero = Math.clamp(index, 0, Hero.ALL.length - 1);
        Building loadout = game.match.localLoadout();
        // The profile changes even without a loadout. The loadout is synced only when it has a
        // valid id.
        if (loadout.id >= 0) {
            loadout.heroType = game.settings.hero;
            game.match.screen.sendUnitState(loadout);
            game.match.commit(false);
        }
    }

    /** Set the selected character's variant, wrapped to 0..3. */
    void setVariant(int variant) {
        // Wraps into 0..3; for example -1 becomes 3 and 5 becomes 1.
        game.settings.skins[game.settings.hero] = Math.floorMod(variant, 4);
    }

    /** Fill the special meter and release it. */
    void fillSpecial() {
        game.ultimate.charge = UltimateController.MAX_CHARGE;
        game.ultimate.activate();
    }

    /** Kill the player as if by the nearest live non-dummy enemy (a brute when
     *  there is none), knocked away from it, with health refill suspended. */
    void devDeath() {
        Enemy nearest = null;
        for (Enemy enemy : game.enemies) {
            if (!enemy.dead && !playerEffects.isDummy(enemy) && (nearest == null
                    || enemy.position.distance(game.player.position) < nearest.position.distance(game.player.position))) {
                nearest = enemy;
            }
        }
        Vector3f source = nearest != null ? nearest.position
                : new Vector3f(game.player.position)
                .add((float) Math.sin(game.player.yaw) * 5.0f, 0.0f, (float) -Math.cos(game.player.yaw) * 5.0f);
        Vector3f push = new Vector3f(game.player.position).sub(source).setComponent(1, 0.0f);
        // When the source sits on the player horizontally, push along +X instead of normalizing a
        // zero vector.
        if (push.lengthSquared() < 0.0001f) {
            push.set(1.0f, 0.0f, 0.0f);
        }
        push.normalize();
        game.player.launchTo(push.x * 14.0f, 6.0f, push.z * 14.0f);
        game.deathCause = nearest != null ? EntityIcons.enemyCode(nearest.type) : EntityIcons.enemyCode(Enemy.Type.BRUTE);
        // Clear invulnerability so the lethal damage applies.
        game.player.invulnerableTime = 0.0f;
        // Refill is switched off around the damage so the per-frame refill cannot undo the death.
        // Its prior value is put back afterwards.
        boolean refill = this.refillHealth;
        this.refillHealth = false;
        DevTestHarness.introTime = true;
        game.combat.takeDamage(10000.0f);
        DevTestHarness.introTime = false;
        this.refillHealth = refill;
        // The death cause is set only for this one damage call.
        game.deathCause = -1;
        log("dev death");
    }

    /** Remove all enemies except dummies, projectiles of kinds 1, 2 and 5,
     *  the arena state and any active boss. */
    void clearArea() {
        game.enemies.removeIf(enemy -> !playerEffects.isDummy(enemy));
        game.projectiles.removeIf(object -> object.kind == 2 || object.kind == 1 || object.kind == 5);
        game.spawns.clear();
        if (game.boss.active) {
            game.boss.discard();
        }
        log("cleared");
    }

    /** Preview a zone stop: bind its preset and its level's sky and apply that sky. */
    void jumpToZone(int z) {
        // Wraps any index into range; for example -1 selects the last stop. With no stops,
        // floorMod throws ArithmeticException.
        zoneCursor = Math.floorMod(z, zoneStops.size());
        int[] stop = zoneStops.get(zoneCursor);
        WorldPreset preset = WorldPreset.values()[stop[0]];
        Camera.bindPreset(preset, LevelRegistry.resolve(preset, stop[1]).sky());
        game.skybox.apply(preset);
    }

    // ── Diagnostics ──────────────────────────────────────────────────────

    static void log(String what) { System.out.println("[sandbox] " + what); }

    /**
     * Locale.ROOT keeps the decimal separator a dot regardless of the default locale.
     */
    static String formatVector(Vector3f v) { return String.format(Locale.ROOT, "%.1f,%.1f,%.1f", v.x, v.y, v.z); }

    static String zoneLabel(Layout.Section section) {
        return Localization.translate("sandbox.zone." + section.name().toLowerCase(Locale.ROOT));
    }

    /** Zone stops as (preset ordinal, level index) pairs, built from the preset
     *  enum and the level registry. */
    static final List<int[]> zoneStops = buildZoneStops();

    private static List<int[]> buildZoneStops() {
        List<int[]> stops = new ArrayList<>();
        for (WorldPreset wp : WorldPreset.values()) {
            if (wp.isInterior()) continue;
            List<LevelRegistry> presets = LevelRegistry.levelsOf(wp);
            for (int i = 0; i < presets.size(); i++) {
                // Index 0 is always a stop; later levels only when they have a sky of their own.
                if (i != 0 && presets.get(i).sky() == null) continue;
                stops.add(new int[]{wp.ordinal(), i});
            }
        }
        return stops;
    }

    /** The title of a zone stop, read from its level registry entry. */
    static String zoneName(int z) {
        int[] stop = zoneStops.get(z);
        return LevelRegistry.titleOf(LevelRegistry.levelAt(WorldPreset.values()[stop[0]], stop[1]));
    }

    // The panel's display switches (hitboxes, navigation, performance, labels, numbers,
    // frozen enemies, Hel); the panel sets and shows them, resetFlags turns them off.
    boolean hitboxes, nav, perf, labels, numbers, freeze, hel;
}
