/*
 * Loads, rebuilds and resets game worlds, places the local player, and moves the game between
 * play, menus, lobby, hosting and joining. A new world goes from generateWorld or buildWorld
 * through unloadWorld and applyWorld, which wires the world into the renderers and systems, clears
 * per-world state and places the player. restartWorld then resets counters and ammo, places the
 * player again and starts the world store. The flags worldReady, spawnPending, awaitingSpawn,
 * sandbox and locked carry state between calls. Every method changes fields of the owning Game
 * rather than holding state of its own.
 */
package org.example.hud;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Supplier;

import org.example.Localization;
import org.example.audio.Effects;
import org.example.render.Camera;
import org.example.terrain.Finalizer;
import org.example.terrain.LevelRegistry;
import org.example.terrain.RegionFinder;
import org.example.terrain.World;
import org.example.terrain.WorldPreset;
import org.joml.Vector3f;

final class WorldFlow {
    final Game game;
    /**
     * Cleared by applyWorld and set true by the flows that load a world for play, after their
     * generateWorld call. rejoinLastWorld, resumeLastWorld and joinHostedWorld read it to choose
     * between regenerating and restarting in place.
     */
    boolean worldReady;
    static final int DEFAULT_PLAYER_SLOTS = 4;
    static final float INITIAL_ZOOM = 1.5F;
    static final float PLAYER_CLEARANCE = 10.0F;
    /**
     * Set by spawnPlayer and cleared by resetSpawnPoint or by the next chooseSpawnTarget. While it
     * is set, chooseSpawnTarget keeps the player where they are unless a threat is within 12
     * units.
     */
    private boolean spawnPending;
    /**
     * A one-shot request set by loadMatch and consumed by retryPendingSpawn. migrateEdits,
     * startNetworkWorld and returnToMenu clear it so a stale request is not carried over.
     */
    private boolean awaitingSpawn;

    WorldFlow(Game owner) {
        this.game = owner;
    }

    /**
     * The timing here covers only attaching and meshing; generation is timed separately by the
     * callers.
     */
    void applyWorld(World w) {
        long genStart = System.nanoTime();
        // The same world object backs all three Game references, so any of them can be used
        // interchangeably afterwards.
        game.world = game.terrain = game.level = w;
        locked = false;
        Camera.attachWorld(w);
        game.renderer.attach(w);
        game.propRenderer.setProps(w.props);
        System.out.printf("World %d (%s) meshed in %d ms, %d props%n", w.seed, w.theme, (System.nanoTime() - genStart) / 1_000_000, w.props.size());
        if (PropCheck.VERBOSE) {
            System.out.printf("WORLDHASH %016x seed %d variant %d site %d%n", PropCheck.hashWorld(w), w.seed, w.variant, w.site);
        }
        game.regionFinder = new RegionFinder(w);
        // Marks the world as remote when this game runs as a network client.
        w.remote = game.isClient();
        game.worldSim.attachHost(w);
        game.localPlayer.gravityScale = w.theme.gravity;
        // worldReady is cleared here, so callers that set it true must do so after this call
        // returns, as the load flows do.
        worldReady = false;
        resetWorldState();
        // This runs only after world, region finder and gravity are set, because spawn selection
        // reads game.world.
        spawnPlayer();
        // The intro plays only when the game is not idle.
        if (!game.isIdle()) {
            game.intro.start();
        }
    }

    /**
     * Clears everything that belongs to the current world but keeps the world itself; gameSession
     * is optional, hence the null check.
     */
    void resetWorldState() {
        game.enemies.clear();
        game.clearWaves();
        game.effects.stopAll();
        game.clearWorldSystems();
        game.sparks.reset();
        game.decals.clear();
        game.shoulderCamera.reset();
        if (game.gameSession != null) game.gameSession.reset();
    }

    void generateWorld(long seed, int preset) {
        long genStart = System.nanoTime();
        // The variant is chosen by the store's state from seed and preset before generation, and
        // the world built here is cached for later spawn lookups.
        int variant = game.worldStore.state.pickVariant(seed, preset);
        World w = game.loadingScreen.generate(() -> new World(seed, preset, variant));
        game.worldStore.cache.store(w);
        System.out.printf("World %d variant %d generated in %d ms%n", seed, w.variant, (System.nanoTime() - genStart) / 1_000_000);
        // The voxel count is logged in hex, and only when logging is enabled.
        if (Log.enabled) Log.info("world seed=" + seed + " variant=" + w.variant + " theme=" + w.theme + " voxels=" + Integer.toHexString(w.voxelCount()) + " props=" + w.props.size() + " features=" + w.features.size() + " tracks=" + w.tracks.size());
        // The old world and its audio are released before the new one is applied. spawnPlayer then
        // runs once inside applyWorld and again in restartWorld.
        game.unloadWorld();
        game.audio.stopAll();
        this.applyWorld(w);
        this.restartWorld();
    }

    /**
     * Works like generateWorld, but the caller's factory builds the world, with no variant pick
     * and no caching; the log falls back to the theme when the world has no preset.
     */
    void buildWorld(Supplier<World> factory) {
        long genStart = System.nanoTime();
        World w = game.loadingScreen.generate(factory);
        System.out.printf("World %d (%s) generated in %d ms%n", w.seed, w.preset != null ? w.preset.name() : w.theme, (System.nanoTime() - genStart) / 1_000_000);
        game.unloadWorld();
        game.audio.stopAll();
        this.applyWorld(w);
        this.restartWorld();
    }

    /**
     * Resets scores, hit counts, round and phase, gives every weapon its starting ammo, reloads
     * the loadout and clears input, effects and camera shake before placing the player.
     * worldStore.start runs last, once the player is placed.
     */
    void restartWorld() {
        Game owner = game;
        this.resetWorldState();
        owner.fragsLeft = 0;
        owner.pendingDeaths = 0;
        owner.roundIndex = 0;
        owner.hits = 0;
        owner.misses = 0;
        // Ammo is overwritten with the starting amount here, unlike restartRound, which keeps any
        // larger current count.
        for (Game.Weapon w : Game.Weapon.values())
            owner.ammo[w.ordinal()] = AmmoRules.startAmmoFor(owner, w);
        Loadout.loadLoadout(owner);
        owner.input.resetAll();
        owner.particles.clear();
        owner.projectiles.clear();
        owner.sounds.stopAll();
        owner.phaseIndex = 1;
        owner.gameSpeed = 1.0F;
        owner.lastSpawn = -1;
        owner.pendingKill = -1;
        owner.ambientVolume = 0.9F;
        owner.shakeX = 0.0F;
        owner.shakeY = 0.0F;
        owner.shoulderCamera.reset();
        owner.refreshHud();
        this.spawnPlayer();
        owner.worldStore.start();
    }

    /**
     * A registered level gets a seed from its preset, any other site a generic one; both draw from
     * game.random, so repeated calls can return different seeds.
     */
    long seedForSite(int site) {
        WorldPreset preset = org.example.terrain.LevelRegistry.find(site);
        return preset != null ? org.example.terrain.WorldPreset.seedForPreset(preset, game.random) : org.example.terrain.WorldPreset.seedForNonRaceWorld(game.random);
    }

    // Prefers a surface marker within range; otherwise samples random dry, open ground near the center.
    Vector3f findSpawnPoint(float targetDistance, Random rng) {
        java.util.List<Finalizer.Marker> ring = new java.util.ArrayList<>();
        // A marker qualifies when its distance scaled by spawnRadius is within the target. For
        // example, distance 0.3 with radius 100 gives 30, which passes a target of 35.
        for (Finalizer.Marker m : game.world.surfacePoints) {
            if (m.distance() * game.world.spawnRadius <= targetDistance) ring.add(m);
        }
        if (!ring.isEmpty()) {
            Finalizer.Marker pick = ring.get(rng.nextInt(ring.size()));
            return new Vector3f(pick.x(), pick.y(), pick.z());
        }
        // Fallback of up to 600 random tries whose radius grows each pass. With a target of 35, r
        // starts at 7 and reaches about 41.9 on the last try.
        for (int i = 0; i < 600; i++) {
            float r = targetDistance * (0.2F + i / 600.0F);
            double angle = rng.nextDouble() * Math.PI * 2.0;
            // Taking the square root of a uniform sample spreads the points evenly over the disc's
            // area rather than bunching them at the center.
            double rawDist = Math.sqrt(rng.nextDouble()) * r;
            float x = game.world.centerX + (float) (Math.cos(angle) * rawDist);
            float z = game.world.centerZ + (float) (Math.sin(angle) * rawDist);
            float gy = game.world.heightAt(x, z);
            // Columns whose ground height is below -100 are skipped as having no usable ground.
            if (gy < -100.0F) continue;
            int underGround = game.world.blockIdAt(x, gy - 0.1F, z);
            // Rejects three particular block ids directly under the ground point.
            if (underGround == 8 || underGround == 21 || underGround == 27) continue;
            // Candidates must lie within 6 units of the arena floor height.
            if (Math.abs(gy - game.world.arenaFloor) > 6.0F) continue;
            // Both probe heights above the ground, 0.2 and 1.7, must be free of solid blocks.
            if (game.world.isSolidAt(x, gy + 0.2F, z) || game.world.isSolidAt(x, gy + 1.7F, z)) continue;
            return new Vector3f(x, gy, z);
        }
        // When all 600 tries fail, the player is placed one unit above the arena floor at the
        // world center.
        return new Vector3f(game.world.centerX, game.world.arenaFloor + 1.0F, game.world.centerZ);
    }

    /**
     * Outside co-op, a cached world supplies both the spawn point and the yaw from slot 0,
     * replacing the yaw that placeCamera computed. Otherwise a prop spawn is looked up for 1
     * player in co-op or 4 otherwise.
     */
    void spawnPlayer() {
        if (game.worldStore.cache.hasCachedWorld() && !game.coop) {
            this.placeCamera(game.worldStore.cache.spawnFor(game.currentSite()));
            game.localPlayer.yaw = game.worldStore.cache.yawFor(0);
        } else this.placeCamera(this.findPropSpawn(game.currentSite(), game.coop ? 1 : 4));
        game.localPlayer.pitch = 0.1F;
        // This marks the spawn as fresh for chooseSpawnTarget.
        spawnPending = true;
    }

    private void placeCamera(Vector3f spot) {
        game.localPlayer.resetTo(spot.x, spot.y, spot.z);
        // Face the world center from the spawn spot.
        game.localPlayer.yaw = (float) Math.atan2(game.world.centerX - spot.x, -(game.world.centerZ - spot.z));
        // In the dev harness's meteor-drop mode, the player is dropped to the ground, but not
        // while a cinematic plays.
        if (DevTestHarness.meteorDrop && !game.cinematic.isPlaying()) game.localPlayer.dropToGround(game.world, 1.25F);
    }

    /**
     * Falls back to random ground within 35% of spawnRadius. The RNG is seeded with the world
     * seed, so the fallback spot is the same every time for a given world.
     */
    Vector3f findPropSpawn(int site, int playerCount) {
        Finalizer.Marker pick = org.example.terrain.Finalizer.find(game.world, site, playerCount);
        return pick != null ? new Vector3f(pick.x(), pick.y(), pick.z()) : this.findSpawnPoint(game.world.spawnRadius * 0.35F, new Random(game.world.seed));
    }

    void loadMatch(long seed, int preset, int round, int[][] edits, boolean migrateInPlace) {
        // coop and pvpMode are both taken from the session's creative flag.
        game.coop = game.pvpMode = game.session.creative;
        // An in-place migration leaves the world and skips generation, so the edits passed in are
        // not applied.
        if (migrateInPlace) {
            this.returnToMenu();
            return;
        }
        this.generateWorld(seed, preset);
        // Each edit is {x, y, z, block}. The edits go in after generation, and changedBlocks is
        // then cleared so they are not kept in the changed list.
        for (int[] e : edits) game.world.setBlock(e[0], e[1], e[2], (byte) e[3]);
        game.world.changedBlocks.clear();
        game.particleList.clear();
        game.roundIndex = round;
        // The spawn is deferred until retryPendingSpawn runs.
        awaitingSpawn = true;
        game.shoulderCamera.reset();
        game.resumePlay();
        game.refreshHud();
    }

    void migrateEdits(int incomingRound, int[][] blockEdits) {
        int applied = 0;
        for (int[] e : blockEdits) {
            // Only in-bounds edits that differ from the stored value are written. The mask
            // compares the edit's low byte unsigned, so e[3] = 200 matches a stored 200 even
            // though the cast writes it as the byte -56.
            if (game.world.inBounds(e[0], e[1], e[2]) && game.world.blockData(e[0], e[1], e[2]) != (e[3] & 255)) {
                game.world.setBlock(e[0], e[1], e[2], (byte) e[3]);
                ++applied;
            }
        }
        game.roundIndex = incomingRound;
        awaitingSpawn = false;
        // The HUD is refreshed here only when the game is not in the PLAYING state.
        if (game.state != Game.GameState.PLAYING) game.refreshHud();
        SocialTestDriver.log("migrated_in_place edits=" + blockEdits.length + " changed=" + applied);
    }

    void retryPendingSpawn() {
        if (!awaitingSpawn) return;
        // The flag is cleared before the loading-screen check, so a request that arrives during
        // loading is dropped rather than retried later.
        awaitingSpawn = false;
        if (game.loadingScreen.isVisible()) return;
        this.resetSpawnPoint();
        game.shoulderCamera.reset();
    }

    void startNetworkWorld(long seed, int site, boolean pvp) {
        awaitingSpawn = false;
        game.coop = game.pvpMode = pvp;
        this.generateWorld(seed, site);
        // Only a non-pvp world starts the match run; the spawn choice and the start sound are for
        // co-op only.
        if (!pvp) game.match.startRun(); // the host's co-op run, on the mission it sent
        if (game.coop) this.chooseSpawnTarget();
        if (game.coop) game.audio.play(Effects.SoundEvent.MATCH_START, 0.9F);
        game.resumePlay();
        game.refreshHud();
    }

    void returnToMenu() {
        // The run is ended before the world is unloaded, and the disconnect session state is reset
        // last, after the lobby page is set.
        game.worldStore.clear();
        awaitingSpawn = false;
        if (game.match != null) game.match.endRun(); // no run goes on without its world
        game.unloadWorld();
        game.audio.stopAll();
        game.localPlayer.resetAbilities();
        this.resetWorldState();
        game.state = Game.GameState.MENU;
        game.menu.page = MenuScreen2.Page.LOBBY;
        game.setMenuActive(false);
        game.worldStore.state.disconnect.resetSession();
    }

    /**
     * Unloads the world, switches the menu to the results page without settings, then hands off to
     * the victory screen.
     */
    void showResults() {
        game.unloadWorld();
        game.localPlayer.resetAbilities();
        game.state = Game.GameState.MENU;
        game.menu.page = MenuScreen2.Page.RESULTS;
        game.menu.inSettings = false;
        game.setMenuActive(false);
        leaveToTitle();
    }

    void leaveToTitle() {
        VictoryScreen.showOutcome(game);
    }

    /**
     * A host starts its hosted world; a client that is showing the tally only marks itself ready.
     */
    void syncNetworkSession() {
        if (game.isHosting()) this.joinHostedWorld();
        else if (game.session != null && game.session.worldState.showingTally)
            game.session.setReady(true);
    }

    void onDisconnected(String reason) {
        System.out.println("Disconnected: " + Localization.decodeTemplate(reason));
        // Both resumeCampaign and refreshLobby are read before the store is cleared and the
        // session is left, because both checks depend on that state.
        boolean resumeCampaign = game.worldStore.isLoaded() && game.worldStore.state.savedSeed != null;
        game.worldStore.clear();
        String feed = game.worldStore.state.disconnect.message(reason, resumeCampaign);
        boolean refreshLobby = game.session != null && game.session.isConnected() && game.lobby != null;
        // The session is left and detached before pending work runs, so the lobby refresh sees no
        // session.
        if (game.session != null) game.session.leave();
        game.setSession(null);
        game.coop = game.pvpMode = false;
        game.runPending();
        if (refreshLobby) game.lobby.refresh();
        this.showDisconnect(feed);
        // The campaign reopens only when no lobby refresh took place.
        if (resumeCampaign && !refreshLobby) game.menu.openCampaign(false);
    }

    void showDisconnect(String reason) {
        game.menu.message = reason;
        // The page is BROWSER when a lobby exists and MAIN otherwise, and it is set before
        // returnToMainMenu, which does not choose a page.
        game.menu.page = game.lobby != null ? MenuScreen2.Page.BROWSER : MenuScreen2.Page.MAIN;
        this.returnToMainMenu();
    }

    void openBrowser() {
        // Any session is left and the old lobby closed before a fresh lobby object replaces it.
        game.launchOptions.consume();
        if (game.session != null) {
            game.session.leave();
            game.setSession(null);
        }
        if (game.lobby != null) game.lobby.close();
        game.lobby = new Lobby(game);
        game.menu.page = MenuScreen2.Page.BROWSER;
        game.menu.message = "";
        game.lobby.open();
    }

    /** Quick play (the main menu, the social test): goes through the browser's lobby connection, made here while the browser is closed. */
    void quickPlay(boolean pvp) {
        if (game.lobby == null) game.lobby = new Lobby(game);
        game.lobby.quickPlay(pvp);
    }

    void closeBrowser() {
        // The session is left only when it is still connected; the lobby is always closed and
        // dropped.
        if (game.session != null && game.session.isConnected()) {
            game.session.leave();
            game.setSession(null);
            game.coop = game.pvpMode = false;
        }
        if (game.lobby != null) game.lobby.close();
        game.lobby = null;
        game.menu.page = MenuScreen2.Page.MAIN;
        game.menu.message = "";
    }

    /**
     * Does not set a menu page, so callers set one before calling it.
     */
    private void returnToMainMenu() {
        if (game.match != null) game.match.endRun();
        game.unloadWorld();
        game.audio.stopAll();
        game.state = Game.GameState.MENU;
        game.setMenuActive(false);
    }

    void rejoinLastWorld() {
        // The stored selection is cleared first.
        game.worldStore.state.select(null, 0);
        game.launchOptions.consume();
        // A picked mission plays its own level from the seed fixed for it
        Missions.Mission picked = game.match != null ? game.match.economy.activeMission : null;
        int targetSite = picked != null ? picked.site() : game.launchOptions.levelId;
        // && binds tighter than ||, so reload is true when a registered level differs from the
        // loaded level id, or when a picked mission's seed differs from the world's seed.
        boolean reload = LevelRegistry.find(targetSite) != null && game.world.levelId() != targetSite || picked != null && game.world.seed != picked.seed();
        game.runPending();
        // Regenerates when a different registered level (or mission world) is requested or a world was already
        // played. Otherwise it restarts in place.
        if (reload || this.worldReady) this.generateWorld(picked != null ? picked.seed() : this.seedForSite(targetSite), LevelRegistry.variantFor(targetSite));
        else this.restartWorld();
        // This is set after generation, because applyWorld clears it.
        this.worldReady = true;
        game.refreshHud();
    }

    void resumeLastWorld() {
        Missions.Mission last = game.worldStore.state.lastWorld;
        if (last == null) {
            this.rejoinLastWorld();
            return;
        }
        game.launchOptions.consume();
        game.runPending();
        // A matching world is restarted in place only if it was not already marked ready;
        // otherwise it is regenerated. The stored variant is passed as the preset argument.
        boolean sameState = game.world.seed == last.seed() && game.world.variant == last.variant() && game.world.site == last.site() && !this.worldReady;
        if (sameState) this.restartWorld();
        else this.generateWorld(last.seed(), last.variant());
        this.worldReady = true;
        game.refreshHud();
    }

    void updateQueuedJoin() {
        // If the pause menu is open, this call only closes it, so a second call is needed to load.
        if (game.pauseMenu.isOpen()) {
            game.pauseMenu.close();
            return;
        }
        // Nothing loads while the death or loading screen is up.
        if (game.deathScreen.active || game.loadingScreen.isVisible()) return;
        // A remembered world takes precedence; otherwise the launch options' level is generated
        // from a fresh seed.
        if (game.worldStore.state.lastWorld != null) {
            game.runPending();
            this.generateWorld(game.worldStore.state.lastWorld.seed(), game.worldStore.state.lastWorld.variant());
            this.worldReady = true;
            game.refreshHud();
            return;
        }
        game.runPending();
        this.generateWorld(this.seedForSite(game.launchOptions.levelId), LevelRegistry.variantFor(game.launchOptions.levelId));
        this.worldReady = true;
        game.refreshHud();
    }

    void hostGame() {
        game.launchOptions.consume();
        if (game.session != null) game.session.leave();
        // Any previous session is detached before hosting. If hosting fails with an IOException,
        // the menu shows the error and the session stays null.
        game.setSession(null);
        try {
            game.setSession(MultiplayerSession.hostOnPort(game, game.launchOptions.coop, DevTestHarness.port));
            game.session.roundId = game.launchOptions.levelId;
            // A non-negative harness value overrides the launch default for the time limit and the
            // frag limit alike.
            game.session.worldState.timeLimit = DevTestHarness.matchTime >= 0 ? DevTestHarness.matchTime : game.launchOptions.defaultTime;
            game.session.worldState.killLimit = DevTestHarness.fragLimit >= 0 ? DevTestHarness.fragLimit : game.launchOptions.defaultFrags;
            game.coop = game.pvpMode = game.launchOptions.coop;
            game.menu.page = MenuScreen2.Page.LOBBY;
            game.menu.message = "";
            game.state = Game.GameState.MENU;
            game.worldStore.state.disconnect.resetSession();
        } catch (IOException err) {
            game.menu.message = Localization.encodeTemplate("net.could_not_host", err.getMessage());
            game.setSession(null);
        }
    }

    void joinHostedWorld() {
        if (!game.isHosting()) return;
        game.launchOptions.consume();
        // Later overrides win in this order. The launch seed is used only before any world is
        // ready in round 0, otherwise the site seed; a pending menu-camera seed replaces seed and
        // preset; the host map replaces only the seed; an assigned mission outside creative mode
        // replaces both.
        boolean reuseOverrides = game.launchOptions.seed() != null && game.roundIndex == 0 && !this.worldReady;
        long levelSeed = reuseOverrides ? game.launchOptions.seed() : this.seedForSite(game.session.roundId);
        int levelPreset = reuseOverrides ? DevTestHarness.variant : LevelRegistry.variantFor(game.session.roundId);
        Long pending = game.menuCamera.pendingSeed();
        if (pending != null) {
            levelSeed = pending;
            levelPreset = game.menuCamera.pendingVariant();
        }
        if (game.match != null && game.match.hostMap != null) levelSeed = game.match.hostMap.seed; // the host's offered map
        Missions.Mission assigned = game.session.creative ? null : game.worldStore.state.lastWorld;
        if (assigned != null) {
            levelSeed = assigned.seed();
            levelPreset = assigned.variant();
        }
        game.runPending();
        game.coop = game.pvpMode = game.session.creative;
        game.shoulderCamera.reset();
        this.generateWorld(levelSeed, levelPreset);
        this.worldReady = true;
        // The round is started with the world's actual variant, which generateWorld picked, not
        // with levelPreset.
        game.session.startRound(levelSeed, game.world.variant);
        game.modes.prepareMatch(); // the round's mode and teams, then the mode starts
        // The modes start, then the match controller, then the run, and only then does the player
        // enter the world and the menu camera commit.
        game.modes.startMatch();
        game.matchController.startMatch();
        if (!game.session.creative) game.match.startRun(); // a co-op round plays the picked mission's run
        game.enterWorld();
        game.menuCamera.commit();
        if (game.coop) this.chooseSpawnTarget();
        if (game.coop) game.audio.play(Effects.SoundEvent.MATCH_START, 0.9F);
        game.addFeed(Localization.encodeTemplate(game.coop ? "feed.match_pvp" : "feed.match_coop", Localization.rawText(game.world.theme.getKeyPrefix() + ".title")));
        // the round is on: out of the lobby's menu into play
        game.resumePlay();
        game.modes.updateSpectatorCamera(); // the host starts at the mode's spawn point (a team's own side)
        game.refreshHud();
    }

    void stopHosting() {
        if (!game.isHosting()) return;
        // The round is ended before the offered map is dropped and the game returns to the menu.
        game.session.endRound();
        if (game.match != null) game.match.hostMap = null; // the offered map ends with the hosting
        this.returnToMenu();
    }

    void connectToHost() {
        // The command line's --connect, else the address typed on the join page.
        String address = game.launchOptions.joinAddress() != null
                ? game.launchOptions.joinHost + ":" + game.launchOptions.joinPort : game.settings.address;
        game.launchOptions.consume();
        if (game.session != null) game.session.leave();
        try {
            game.setSession(MultiplayerSession.joinAddress(game, address, game.launchOptions.name() != null ? game.launchOptions.name() : game.settings.playerName));
            game.menu.message = "";
        } catch (Exception err) {
            game.setSession(null);
            game.menu.message = Localization.encodeTemplate("net.could_not_connect", Localization.decodeTemplate(err.getMessage()));
        }
    }

    void leaveGame() {
        game.worldStore.clear();
        if (game.session != null) {
            // With a session, leaving goes through the disconnect path, whose message depends on
            // whether this game hosted.
            this.onDisconnected(game.isHosting() ? Localization.encodeTemplate("net.you_closed") : Localization.encodeTemplate("net.left_game"));
        } else {
            game.menu.page = MenuScreen2.Page.MAIN;
            this.returnToMainMenu();
            if (game.worldStore.state.openCampaignOnExit) game.menu.openCampaign(false);
        }
    }

    /**
     * Re-places the player and resets phase, speed and lastSpawn without regenerating the world or
     * clearing scores.
     */
    void restartRound() {
        this.resetSpawnPoint();
        game.shoulderCamera.reset();
        for (Game.Weapon w : Game.Weapon.values())
            game.ammo[w.ordinal()] = Math.max(game.ammo[w.ordinal()], AmmoRules.startAmmoFor(game, w));
        game.phaseIndex = 1;
        game.gameSpeed = 1.0F;
        game.shakeY = 0.0F;
        game.lastSpawn = -1;
        game.refreshHud();
    }

    private void resetSpawnPoint() {
        // The flag is cleared first, so a later chooseSpawnTarget always relocates the player.
        spawnPending = false;
        // A spawn cache wins; after that, a non-co-op session spawns next to the first living
        // remote player or falls back to spawnPlayer, and co-op or no session picks the safest
        // marker.
        if (game.worldStore.cache.hasSpawnCache()) {
            this.placeCamera(game.worldStore.cache.eyeFor(game.currentSite()));
            game.localPlayer.yaw = game.worldStore.cache.yawFor(0);
            return;
        }
        if (!game.coop && game.session != null) {
            RemotePlayer partner = game.session == null ? null : game.session.players.values().stream().filter(p -> p.alive && p.isAlive()).findFirst().orElse(null);
            if (partner != null) this.placeCamera(this.findFreeSpot(partner.position));
            else this.spawnPlayer();
        } else this.chooseSpawnTarget();
    }

    // Closest marker to the ally that is not too close and not crowded by enemies.
    private Vector3f findFreeSpot(Vector3f ally) {
        Finalizer.Marker best = null;
        float bestScore = Float.MAX_VALUE;
        for (Finalizer.Marker m : game.world.surfacePoints) {
            // The score starts as the distance to the ally, and markers closer than 2.5 are
            // skipped. Each enemy within 10 units adds 40, so a marker 5 away with two nearby
            // enemies scores 85.
            float score = ally.distance(m.x(), m.y(), m.z());
            if (score < 2.5F) continue;
            for (Enemy enemy : game.enemies)
                if (enemy.position.distance(m.x(), m.y(), m.z()) < 10.0F) score += 40.0F;
            if (score < bestScore) {
                bestScore = score;
                best = m;
            }
        }
        // With no marker, the ally's position raised by 0.5 is used.
        return best != null ? new Vector3f(best.x(), best.y(), best.z()) : new Vector3f(ally).add(0.0F, 0.5F, 0.0F);
    }

    // Picks the marker farthest from other players and enemies, with some random jitter.
    void chooseSpawnTarget() {
        List<Vector3f> threats = new ArrayList<>();
        if (game.session != null) {
            for (RemotePlayer p : game.session.players.values())
                if (p.alive && p.isAlive()) threats.add(p.position);
        }
        for (Enemy enemy : game.enemies) threats.add(enemy.position);
        // Right after spawnPlayer, the player stays put unless some threat is within 12 units.
        if (spawnPending) {
            spawnPending = false;
            boolean anyClose = false;
            for (Vector3f t : threats)
                if (t.distance(game.localPlayer.position) < 12.0F) anyClose = true;
            if (!anyClose) return;
        }
        Finalizer.Marker best = null;
        float bestScore = -1.0F;
        for (Finalizer.Marker m : game.world.surfacePoints) {
            // The score is the distance to the nearest threat, capped at 80, so with no threats
            // every marker starts at 80.
            float score = 80.0F;
            for (Vector3f t : threats) score = Math.min(score, t.distance(m.x(), m.y(), m.z()));
            // Jitter scales the score by 0.7 to 1.3; a marker 50 from its nearest threat scores
            // between 35 and 65.
            score *= (0.7F + 0.6F * game.random.nextFloat());
            if (score > bestScore) {
                bestScore = score;
                best = m;
            }
        }
        // Without markers, the spot comes from random ground within the full spawnRadius.
        this.placeCamera(best != null ? new Vector3f(best.x(), best.y(), best.z()) : this.findSpawnPoint(game.world.spawnRadius, game.random));
    }

    // The world on screen was built for the sandbox (its next opening builds it afresh)
    boolean sandbox;

    // A world of a fixed seed (the training ground's): apply builds it unless it is on screen already; locked holds until another world is applied
    boolean locked;

    void apply(long seed, int preset) {
        // The world is regenerated when none is loaded, the seed differs, the world is not ready,
        // or it was built for the sandbox; otherwise it is restarted in place. Either way sandbox
        // is cleared afterwards.
        if (game.world == null || game.world.seed != seed || !game.world.ready || sandbox) generateWorld(seed, preset);
        else restartWorld();
        sandbox = false;
    }
}
