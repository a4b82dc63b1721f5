/*
 * Runs the in-match heads-up overlays: it watches the game and session state each frame, turns
 * changes into queued call-outs, and draws downed-ally markers, pings, damage numbers, compass,
 * objective and wave panels, and a two-step confirmation hint. update() is the per-frame entry
 * point: it detects state transitions, ticks the sub-widgets, and runs the detectors that compare
 * current values with copies kept in private fields. render() stacks the panels through the shared
 * HudLayout offsets, so the draw order decides vertical placement. System properties set dev
 * overrides that seed settings, open screens, or disable the overlays entirely (uxOff).
 */
package org.example.hud;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.example.Localization;
import org.example.audio.Effects.SoundEvent;
import org.example.hud.Game.DeathInfo;
import org.example.hud.Game.GameState;
import org.example.hud.Mission.MissionInstance;
import org.example.terrain.LevelRegistry;
import org.example.render.Canvas;
import org.example.render.ParticleFader;
import org.joml.Vector4f;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.system.MemoryUtil;

/**
 * Drives the HUD overlays: event call-outs, ally down markers, personal records, declutter
 * parameters, the continue entry and developer UX overrides.
 */
final class HudController {
    final Game game;
    final EffectRenderer2 telegraphs;
    final CalloutQueue eventFeed;
    final CompassHud compass;
    final PingManager markers;
    final HitMarkers effects;
    final DamageNumbers damageNumbers;
    final AmmoWarning hitFlash;
    final KillSummary waveSummary;
    final ObjectiveBanner objectiveHud;
    /**
     * Pixel position written by isOnScreen and read right after it by renderAllyMarkers, so the
     * call and the read must stay paired.
     */
    float screenX;
    float screenY;
    /**
     * Reused scratch vector for projection, so isOnScreen allocates nothing per call.
     */
    private final Vector4f projected = new Vector4f();

    HudController(Game game) {
        this.game = game;
        telegraphs = new EffectRenderer2(game);
        eventFeed = new CalloutQueue(game);
        compass = new CompassHud(game);
        markers = new PingManager(game);
        effects = new HitMarkers(game);
        damageNumbers = new DamageNumbers(game);
        hitFlash = new AmmoWarning(game);
        waveSummary = new KillSummary(game);
        objectiveHud = new ObjectiveBanner(game);
    }

    /**
     * Projects a world point through the camera's view-projection into pixels and reports whether
     * it lies within a 40 px margin around the screen. A w of 0.1 or less means the point is
     * behind or almost at the camera, and screenX/screenY are then left unchanged. For example,
     * NDC x = 0 maps to width / 2, and NDC y = 1 maps to screen row 0, because the y axis is
     * flipped.
     */
    boolean isOnScreen(float x, float y, float z) {
        projected.set(x, y, z, 1f);
        org.example.render.Camera.viewProj.transform(projected);
        if (projected.w <= 0.1f) return false;
        screenX = (projected.x / projected.w + 1f) / 2f * game.width;
        screenY = (1f - projected.y / projected.w) / 2f * game.height;
        return screenX > -40 && screenX < game.width + 40 && screenY > -40 && screenY < game.height + 40;
    }

    /**
     * Last seen game state; starts at MENU so that the first PLAYING frame counts as a
     * MENU→PLAYING transition.
     */
    private GameState state = GameState.MENU;
    private boolean wasFinished;
    private boolean wasAlive = true;
    private int prevCount;
    /**
     * Last isAlive() value per player id; a player gets an entry only after being seen once, so
     * the first sighting never announces.
     */
    private final Map<Integer, Boolean> allyAlive = new HashMap<>();
    /**
     * Ids announced as down, so an "ally up" call-out only follows a matching "ally down".
     */
    private final Set<Integer> allyDown = new HashSet<>();
    /**
     * Game time of each enemy's last health drop, keyed by serialId; read by isThreatRevealed.
     */
    private final Map<Integer, Float> threatTime = new HashMap<>();
    private final Map<Integer, Float> lastHealth = new HashMap<>();
    /**
     * -1 never equals a boss stage, so the first frame always records the current stage.
     */
    private int lastBossStage = -1;
    /**
     * -2 marks "no leader yet", which lets the first clear lead be recorded without an
     * announcement.
     */
    private int leaderId = -2;
    /**
     * One-shot flags for the run; onStateChange resets them only on MENU→PLAYING.
     */
    private boolean huntAnnounced;
    private boolean waveRecordAnnounced;
    private boolean scoreRecordAnnounced;
    private boolean killRecordAnnounced;
    private boolean chainRecordAnnounced;
    private boolean initialized;

    /**
     * Order matters here: UX overrides are applied once before anything reads the settings; the
     * dev screen opens on frame 3; effects and the attention and state checks run even when dt is
     * 0 or less (paused), while timed widgets and the gameplay detectors are skipped.
     */
    void update(float dt) {
        if (!initialized) {
            initialized = true;
            applyUxOptions(game.settings.cosmetics);
        }
        if (game.frameCount == 3) applyUxScreen();
        if (uxQuickAt > 0 && game.frameCount == uxQuickAt && game.network.isConnected())
            game.chat.send(QuickChat.toTag(game.session != null && !game.session.remote ? 2 : 0));
        float frameDelta = game.frameDelta;
        effects.update(frameDelta);
        checkAttention();
        GameState current = game.state;
        // Transitions are handled before state is overwritten, so onStateChange sees both the old
        // and the new value.
        if (current != state) onStateChange(state, current);
        state = current;
        updateLighting();
        if (dt <= 0f) return;
        eventFeed.update(dt);
        markers.update(dt);
        damageNumbers.update(dt);
        hitFlash.update(dt);
        waveSummary.update(dt);
        objectiveHud.update(dt);
        // The detectors run only during PLAYING or DEAD, so the values they keep freeze while in
        // menus or paused.
        if (current == GameState.PLAYING || current == GameState.DEAD) {
            checkAllies();
            checkHunt();
            checkLead();
            checkRecords();
            trackThreats();
        }
    }

    /**
     * Only a fresh start from the menu resets the per-run announcements and the world-bound
     * markers, and records the continue entry. Returning to PLAYING from DEAD or PAUSED keeps
     * them. Any move into MENU saves the settings, which stores the records updated during the
     * run.
     */
    private void onStateChange(GameState from, GameState to) {
        if (to == GameState.PLAYING && from == GameState.MENU) {
            chainRecordAnnounced = killRecordAnnounced = scoreRecordAnnounced = waveRecordAnnounced = false;
            huntAnnounced = false;
            lastBossStage = -1;
            leaderId = -2;
            markers.clear();
            damageNumbers.clear();
            allyAlive.clear();
            allyDown.clear();
            recordContinue();
        }
        if (to == GameState.MENU && from != GameState.MENU) game.settings.save();
    }

    private void checkAllies() {
        // No ally tracking in PvP, solo play, or once the world is finished.
        if (game.session == null || game.pvpMode || game.session.worldState.finished) return;
        for (RemotePlayer remotePlayer : game.session.players.values()) {
            // Players whose alive field is false are skipped entirely, keeping their old allyAlive
            // entry.
            if (!remotePlayer.alive) continue;
            boolean alive = remotePlayer.isAlive();
            Boolean prev = allyAlive.put(remotePlayer.playerId, alive);
            if (prev == null) continue; // first sighting — nothing happened yet
            // Downs are announced only during active play with the results page closed; recoveries
            // are announced whenever the id is in allyDown.
            boolean active = game.state == GameState.PLAYING && game.match.isActive() && game.menu.page != MenuScreen2.Page.RESULTS;
            if (prev && !alive && active) {
                allyDown.add(remotePlayer.playerId);
                eventFeed.enqueue(Localization.encodeTemplate("event.ally_down", remotePlayer.name), 2);
                game.voice.play("allydown", 20);
                log("ally_down " + remotePlayer.name);
            } else if (!prev && alive && allyDown.remove(remotePlayer.playerId)) {
                eventFeed.enqueue(Localization.encodeTemplate("event.ally_up", remotePlayer.name), 1);
                game.voice.play("allyup", 20);
                log("ally_up " + remotePlayer.name);
            }
        }
        // Drops the entries of players who left the session, so a rejoining id starts again as a
        // first sighting.
        allyAlive.keySet().removeIf(id -> !game.session.players.containsKey(id));
        // The local "you are down" call-out fires on the frame the state enters DEAD, and only if
        // the match reports the player as down.
        boolean alive = game.state != GameState.DEAD;
        if (wasAlive && !alive && game.match.isPlayerDown())
            eventFeed.enqueue(Localization.rawText("event.you_down"), 2);
        wasAlive = alive;
    }

    /**
     * Announces the boss stagger when the boss stage changes to 2, then checks the "hunt"
     * condition.
     */
    private void checkHunt() {
        int stage = game.boss.getState();
        if (stage != lastBossStage) {
            if (stage == 2) eventFeed.enqueue(Localization.encodeTemplate("event.boss_stagger", Localization.rawText(game.boss.getBossName())), 4);
            lastBossStage = stage;
        }
        if (game.pvpMode || game.boss.active) return;
        // The hunt condition holds with between 1 and 5 enemies left, no pending spawns, and the
        // boss idle. For example, with 4 enemies left it queues "event.hunt" with 4 once, and the
        // flag stays latched until spawning stops.
        boolean tie = game.spawns.active && game.wave > 0 && !game.enemies.isEmpty() && game.enemies.size() <= 5 && game.spawns.pending() == 0 && !game.boss.isBusy();
        if (tie && !huntAnnounced) eventFeed.enqueue(Localization.encodeTemplate("event.hunt", game.enemies.size()), 5);
        if (!game.spawns.active) huntAnnounced = false; else if (tie) huntAnnounced = true;
    }

    /**
     * Finds the player with the highest death count among the local player (game.leaderDeaths) and
     * remote players whose alive field is true. A later equal count sets tie, and a higher count
     * clears it. For example, counts 3, 4, 4 give a tie, so nothing is announced and leaderId
     * keeps its old value. A change of leader is announced only after a leader was recorded and at
     * 3 or more deaths.
     */
    private void checkLead() {
        if (!game.pvpMode || game.session == null || game.session.worldState.finished) return;
        int best = game.localPlayerId();
        int leadDeaths = game.leaderDeaths;
        boolean tie = false;
        for (RemotePlayer remotePlayer : game.session.players.values()) {
            if (!remotePlayer.alive) continue;
            if (remotePlayer.deaths > leadDeaths) {
                leadDeaths = remotePlayer.deaths;
                best = remotePlayer.playerId;
                tie = false;
            } else if (remotePlayer.deaths == leadDeaths) tie = true;
        }
        if (tie || leadDeaths < 3) return; // only a clear lead of at least 3
        if (leaderId != -2 && best != leaderId)
            eventFeed.enqueue(best == game.localPlayerId() ? Localization.rawText("event.you_lead") : Localization.encodeTemplate("event.lead", game.nameOf(best)),
                    best == game.localPlayerId() ? 3 : 0);
        leaderId = best;
    }

    /** Announces a beaten personal record once per run, only when the old record had reached a
     * minimum; the stored records always update. Skipped in multiplayer and while menus are open. */
    private void checkRecords() {
        UxSettings settings = game.settings.cosmetics;
        // && binds tighter than ||, so recordTest bypasses only the pause-menu check; the
        // spectator view, chat and PvP still block.
        if (game.pauseMenu.isOpen() && !recordTest || game.matchController.spectatorView.open || game.chat.isOpen() || game.pvpMode) return;
        // Each record is overwritten as soon as it is beaten, but it is announced only once per
        // run and only if the old value met the threshold. For example, with recordWave 2,
        // reaching wave 3 updates it silently; a later run that reaches wave 4 announces.
        if (game.wave > settings.recordWave) {
            if (!waveRecordAnnounced && settings.recordWave >= 3) {
                waveRecordAnnounced = true;
                eventFeed.enqueue(Localization.encodeTemplate("record.wave", game.wave), 3);
            }
            settings.recordWave = game.wave;
        }
        if (game.score > settings.recordScore) {
            if (!scoreRecordAnnounced && settings.recordScore >= 5000) {
                scoreRecordAnnounced = true;
                eventFeed.enqueue(Localization.encodeTemplate("record.score", game.score), 3);
            }
            settings.recordScore = game.score;
        }
        if (game.kills > settings.recordKills) {
            if (!killRecordAnnounced && settings.recordKills >= 25) {
                killRecordAnnounced = true;
                eventFeed.enqueue(Localization.encodeTemplate("record.kills", game.kills), 3);
            }
            settings.recordKills = game.kills;
        }
        int chain = waveSummary.getMaxChain();
        if (chain > settings.recordChain) {
            if (!chainRecordAnnounced && settings.recordChain >= 3) {
                chainRecordAnnounced = true;
                eventFeed.enqueue(Localization.encodeTemplate("record.chain", chain), 3);
            }
            settings.recordChain = chain;
        }
    }

    /** Records when each enemy last took damage — a threat icon is shown while recently engaged. */
    private void trackThreats() {
        // A drop of more than 0.01 counts as damage, which ignores tiny float changes; the first
        // sighting only stores the health.
        for (Enemy enemy : game.enemies) {
            Float previous = lastHealth.put(enemy.serialId, enemy.health);
            if (previous != null && enemy.health < previous - 0.01f) threatTime.put(enemy.serialId, game.time);
        }
        // Trimming waits until the maps exceed the live count by 64 entries (for example 75
        // entries with 10 enemies), so the set rebuild does not run every frame.
        if (lastHealth.size() > game.enemies.size() + 64) { // trim dead entries from the maps
            Set<Integer> alive = new HashSet<>();
            for (Enemy enemy : game.enemies) alive.add(enemy.serialId);
            lastHealth.keySet().retainAll(alive);
            threatTime.keySet().retainAll(alive);
        }
    }

    /** Whether the enemy's threat icon is shown. */
    boolean isThreatRevealed(Enemy enemy) {
        // The icon always shows with uxOff, for inactive or stunned enemies, and for the listed
        // types; other enemies show it for 2 seconds after their last recorded damage.
        if (uxOff) return true;
        if (enemy.inactive || enemy.isStunned()) return true;
        switch (enemy.type) {
            case BRUTE, TROLL, CHARGER, SHIELD, LEADER, HEALER: return true;
            default:
                Float engaged = threatTime.get(enemy.serialId);
                return engaged != null && game.time - engaged < 2f;
        }
    }

    /** Publishes the declutter parameters for the particle fader and the chunk fade. */
    private void updateLighting() {
        // The declutter quality is forced to 0 outside play, during boss lockdown or cutscenes, or
        // with uxOff.
        boolean zone = (game.state == GameState.PLAYING || game.state == GameState.DEAD)
                && !game.boss.isLockedDown() && !game.cameraRig.isCutscene();
        int quality = zone && !uxOff ? game.settings.cosmetics.declutter : 0;
        ParticleFader.quality = quality;
        ParticleFader.centerX = game.cameraPos.x;
        ParticleFader.centerY = game.cameraPos.y;
        ParticleFader.centerZ = game.cameraPos.z;
        float heading = game.player.yaw, tilt = game.camera.getPitch();
        // Unit look vector from yaw and pitch; yaw 0, pitch 0 gives (0, 0, -1).
        ParticleFader.lookX = (float) (Math.sin(heading) * Math.cos(tilt));
        ParticleFader.lookY = (float) -Math.sin(tilt);
        ParticleFader.lookZ = (float) (-Math.cos(heading) * Math.cos(tilt));
        // With the crosshair showing and no zoom, a 1.7 radius zone sits around the aim, and the
        // near fade is wider but weaker (5.5 and 0.3 instead of 3.5 and 0.6).
        boolean poseReticle = game.showCrosshair && game.state == GameState.PLAYING && !game.zoomed;
        ParticleFader.zoneRadius = poseReticle ? 1.7f : 0f;
        ParticleFader.nearRadius = poseReticle ? 5.5f : 3.5f;
        ParticleFader.nearStrength = poseReticle ? 0.3f : 0.6f;
        // Fade distances scale with the declutter level.
        int fade = zone && poseReticle && !uxOff ? game.settings.cosmetics.declutter : 0;
        // Declutter level 1 gives 2.6 / 0.45; any other non-zero level gives 3.4 / 0.8.
        ChunkUtil.fadeNear = fade == 0 ? 0f : fade == 1 ? 2.6f : 3.4f;
        ChunkUtil.fadeFar = fade == 0 ? 0f : fade == 1 ? 0.45f : 0.8f;
        ParticleFader.zoneX = game.eyePos.x;
        // The zone center sits 1.1 units above the eye position.
        ParticleFader.zoneY = game.eyePos.y + 1.1f;
        ParticleFader.zoneZ = game.eyePos.z;
    }

    /** Requests window attention when an open session starts or a new player joins while the
     * window is not focused. */
    private void checkAttention() {
        // Two triggers: the session's finished flag dropping while the tally shows, or the player
        // count rising after it was already non-zero while finished and alive. prevCount > 0 keeps
        // the first fill of the count from counting as a join.
        boolean finished = game.session != null && game.session.worldState.finished;
        int count = game.session == null ? 0 : game.session.playerCount();
        boolean waitForPlayers = game.session != null && wasFinished && !finished && game.session.worldState.showingTally;
        boolean newPlayer = finished && !game.player.isDead() && count > prevCount && prevCount > 0;
        // canRequestAttention returns true when focused, so the request goes out only when the
        // window is not focused.
        if ((waitForPlayers || newPlayer) && !canRequestAttention()) {
            if (game.window != MemoryUtil.NULL && !DevTestHarness.quiet)
                GLFW.glfwRequestWindowAttention(game.window); // blinks the taskbar entry
            game.audio.play(SoundEvent.ALERT, 0.8f);
            log("attention " + (waitForPlayers ? "start" : "join"));
        }
        // Both copies update every frame, so each trigger fires only on the frame of the change.
        wasFinished = finished;
        prevCount = count;
    }

    /** Whether the window counts as focused; the unfocused dev flag forces false. */
    private boolean canRequestAttention() {
        if (unfocused) return false;
        // With no window handle (NULL), the window counts as focused, so no request is made.
        return game.window == MemoryUtil.NULL || GLFW.glfwGetWindowAttrib(game.window, GLFW.GLFW_FOCUSED) == GLFW.GLFW_TRUE;
    }

    /** Grep-able plain-text event log for the co-op test bot. */
    static void log(String line) {
        // Prints only when one of the test-bot flags is set; otherwise the call does nothing.
        if (MpTestBot.mpTestEnabled || CoopTestDriver.enabled) System.out.println("UXTEST " + line);
    }

    static final boolean switchLog = Boolean.getBoolean("cragnarok.switchLog");
    /** Dev: sends a quick-chat message at this frame index. */
    static final int uxQuickAt = Integer.getInteger("cragnarok.uxQuickAt", -1);
    static final boolean uxScores = Boolean.getBoolean("cragnarok.uxScores");
    /**
     * Opens a dev screen from "name" or "name:arg" once, on frame 3. The confirm cases call
     * clickOnce once to arm the prompt, so renderHoverHint shows it as pending; deadtip fills in
     * run stats and enters DEAD with an optional numeric killer code.
     */
    private void applyUxScreen() {
        String arg = System.getProperty("cragnarok.uxScreen");
        if (arg == null) return;
        String[] parts = arg.split(":");
        switch (parts[0]) {
            case "hud" -> {
                game.menu.page = MenuScreen2.Page.SETTINGS;
                game.menu.modalPanel.selectedTab = 4;
            }
            case "deadtip" -> {
                int killerCode = parts.length > 1 ? Integer.parseInt(parts[1]) : EntityIcons.enemyCode(Enemy.Type.TROLL);
                game.menu.returnToHub();
                game.wave = 7; game.score = 48210; game.kills = 93;
                game.recoil = 0;
                game.deathInfo = new DeathInfo(-1, "", 0, 0, killerCode, false, 0, 0);
                game.state = GameState.DEAD;
            }
            case "pauseconfirm" -> { game.menu.returnToHub(); game.state = GameState.PAUSED; clickOnce("leave_game"); }
            case "quitconfirm" -> clickOnce("quit");
            case "lobbyconfirm" -> clickOnce("leave_lobby");
            default -> System.err.println("cragnarok.uxScreen: unknown " + arg);
        }
    }

    /** Dev: HUD setting overrides from a system property, e.g. {@code dmg=1,viewer=1,best=999}. */
    static void applyUxOptions(UxSettings settings) {
        String opts = System.getProperty("cragnarok.ux");
        if (opts == null) return;
        for (String pair : opts.split(",")) {
            String[] keyVal = pair.split("=");
            if (keyVal.length != 2) continue;
            String key = keyVal[0].trim(), val = keyVal[1].trim();
            try {
                switch (key) {
                    case "viewer" -> settings.viewer = !val.equals("0");
                    case "declutter" -> settings.declutter = Integer.parseInt(val);
                    case "dmg" -> settings.damageNumbers = Integer.parseInt(val);
                    case "summary" -> settings.waveSummary = !val.equals("0");
                    case "objective" -> settings.objectiveHints = !val.equals("0");
                    case "compass" -> settings.compass = !val.equals("0");
                    case "chColor" -> settings.crossColor = Integer.parseInt(val);
                    case "chSize" -> settings.crossSize = Float.parseFloat(val);
                    case "chThick" -> settings.crossThickness = Float.parseFloat(val);
                    case "chDot" -> settings.crossDot = Integer.parseInt(val);
                    case "best" -> settings.recordWave = settings.recordScore = settings.recordKills = settings.recordChain = Integer.parseInt(val);
                    case "last" -> { settings.lastMode = 1; settings.lastArena = Integer.parseInt(val); }
                    default -> System.err.println("cragnarok.ux: unknown option " + key);
                }
            } catch (NumberFormatException e) {
                System.err.println("cragnarok.ux: bad value " + pair);
            }
        }
    }

    /**
     * When set, render() draws nothing, threat icons always show, and declutter stays at 0.
     */
    static final boolean uxOff = Boolean.getBoolean("cragnarok.uxOff");

    /** Dev: record tracking ignores the pause-menu check. */
    static final boolean recordTest = Boolean.getBoolean("cragnarok.recordTest");

    /** Dev: treat the window as unfocused. */
    static final boolean unfocused = Boolean.getBoolean("cragnarok.unfocused");

    /**
     * Stores what "continue" should relaunch: the mission, its id and missionIndex (mode 2), or
     * the current arena (mode 1). This happens only in single-player with no overlay open, and it
     * is saved right away.
     */
    private void recordContinue() {
        if (game.session != null || game.pauseMenu.isOpen() || game.matchController.spectatorView.open || game.chat.isOpen()) return;
        UxSettings settings = game.settings.cosmetics;
        MissionInstance mission = game.match.economy.activeMission;
        if (mission != null) { settings.lastMode = 2; settings.lastMission = mission.getId(); settings.lastWrath = game.match.economy.missionIndex; }
        else { settings.lastMode = 1; settings.lastArena = game.settings.arena; }
        game.settings.save();
    }

    /**
     * Returns an empty string when no mode is stored or the stored mission no longer exists; an
     * arena below 0 is labelled as random.
     */
    String getContinueLabel() {
        UxSettings settings = game.settings.cosmetics;
        if (settings.lastMode == 2) {
            MissionInstance mission = Mission.find(settings.lastMission);
            return mission == null ? "" : Localization.translate("continue.mission", mission.getName(), Mission.nameOf(settings.lastWrath));
        }
        if (settings.lastMode == 1) return Localization.translate("continue.free", settings.lastArena < 0 ? Localization.translate("world.random") : LevelRegistry.nameOf(settings.lastArena));
        return "";
    }

    /**
     * When a stored mission is no longer found, control falls through to the free-play branch with
     * lastArena. The menu actions are deferred through runLater.
     */
    void continueGame() {
        UxSettings settings = game.settings.cosmetics;
        if (settings.lastMode == 2) {
            MissionInstance mission = Mission.find(settings.lastMission);
            if (mission != null) { game.match.economy.setMission(Mission.byId(mission.getId()), settings.lastWrath); game.runLater(() -> game.menu.openCampaign(false)); return; }
        }
        if (settings.lastMode >= 1) {
            game.match.economy.setMission(null, 0);
            game.settings.arena = settings.lastArena;
            game.runLater(game.menu::freePlay);
        }
    }

    /** Two-step confirmation: a second call with the same key within 2.5 s confirms. */
    private String hoverKey = "";
    /**
     * -99 makes the hint start out expired.
     */
    private float hoverTime = -99;
    /**
     * The first call arms the key, plays the hover sound and returns false; a second call with the
     * same key within 2.5 s returns true and disarms it. For example, arming at 10.0 confirms at
     * 11.9, but a call at 12.6 arms again. Another key replaces the armed one.
     */
    boolean clickOnce(String key) {
        final float window = 2.5f;
        if (key.equals(hoverKey) && game.time - hoverTime < window) { hoverKey = ""; return true; }
        hoverKey = key; hoverTime = game.time;
        game.audio.play(SoundEvent.UI_HOVER, 0.7f, 0.8f);
        return false;
    }
    boolean isHovered(String key) { return key.equals(hoverKey) && game.time - hoverTime < 2.5f; }

    /** Draws the HUD overlays and reserves their layout offsets. */
    void render(Canvas canvas, float gameTime, float cx, float consoleTop, boolean paused) {
        if (uxOff) return;
        float contentLeft = cx;
        if (game.state == GameState.PLAYING) {
            renderAllyMarkers(canvas, gameTime);
            markers.renderPings(canvas, gameTime);
            damageNumbers.render(canvas, gameTime);
        }
        HudLayout layout = game.hud.layout;
        float stack = layout.smoothedOffset(HudLayout.HudElement.COMPASS);
        compass.render(canvas, gameTime, cx, stack);

        // The compass reserves its reported height minus 6 scaled pixels.
        layout.addOffset(HudLayout.HudElement.COMPASS, compass.hudOffset(gameTime) - 6f * gameTime);

        // Left column: objective hints and wave summary, placed clear of reserved areas.
        float leftX = 36f * gameTime;
        if (!game.boss.active) {
            stack = layout.smoothedOffset(HudLayout.HudElement.OBJECTIVE);
            // avoidRects may push the panel below reserved areas; adding placed - stack reserves
            // that shift as well as the panel's height.
            float placed = layout.avoidRects(leftX, leftX + 360 * gameTime, stack, 20f * gameTime);
            float extra = objectiveHud.drawBanner(canvas, gameTime, leftX, placed);
            if (extra > 0) layout.addOffset(HudLayout.HudElement.OBJECTIVE, extra + placed - stack);

            stack = layout.smoothedOffset(HudLayout.HudElement.WAVE_SUMMARY);
            placed = layout.avoidRects(leftX, leftX + 360 * gameTime, stack, 36f * gameTime);
            extra = waveSummary.draw(canvas, gameTime, leftX, placed);
            if (extra > 0) layout.addOffset(HudLayout.HudElement.WAVE_SUMMARY, extra + placed - stack);
        }
        stack = layout.smoothedOffset(HudLayout.HudElement.EVENT_BANNER) + 10 * gameTime;
        if (eventFeed.render(canvas, gameTime, contentLeft, stack))
            layout.addOffset(HudLayout.HudElement.EVENT_BANNER, 34 * gameTime * (game.settings.cosmetics.viewer ? 1.3f : 1.0f));
    }

    /** Vertical offset just below the boss bar. */
    float getHudBottom(float gameTime) {
        // At least 20 scaled pixels even when no boss bar offset is reserved, plus a 32 px gap.
        return Math.max(game.hud.layout.smoothedOffset(HudLayout.HudElement.BOSS_BAR), 20f * gameTime) + 32f * gameTime;
    }

    /**
     * Marks players whose alive field is true but whose isAlive() is false, 1.2 units above their
     * position. The alpha pulses between 0.5 and 1.0, and a dark ring 2.5 px wider sits behind a
     * bar across the disc.
     */
    private void renderAllyMarkers(Canvas canvas, float gameTime) {
        if (game.session == null || game.pvpMode) return;
        for (RemotePlayer remotePlayer : game.session.players.values()) {
            if (!remotePlayer.alive || remotePlayer.isAlive() || !isOnScreen(remotePlayer.position.x, remotePlayer.position.y + 1.2f, remotePlayer.position.z)) continue;
            float pulse = 0.75f + 0.25f * (float) Math.sin(game.time * 5f);
            float size = 11f * gameTime * (game.settings.cosmetics.viewer ? 1.25f : 1.0f);
            canvas.fillCircle(screenX, screenY, size + 2.5f * gameTime, 0x1A0804, 0.55f);
            canvas.fillCircle(screenX, screenY, size, 0xE8573B, pulse);
            canvas.fillRect(screenX - size * 0.5f, screenY - size * 0.14f, size, size * 0.28f, 0x1A0804, 0.9f);
        }
    }

    /** Draws the pending confirmation hint, fading in and out. */
    void renderHoverHint() {
        // Alpha eases in over the first 0.15 s and out over the last 0.4 s of the 2.5 s window,
        // and the text slides up to 8 px as it fades.
        final float window = 2.5f;
        if (hoverKey.isEmpty() || game.time - hoverTime >= window) return;
        Canvas canvas = game.canvas;
        // Sizes scale against a 900 px tall reference screen.
        float scale = game.height / 900f;
        float age = game.time - hoverTime;
        float alpha = KillFeed.easeOut(KillFeed.progress(age, 0f, 0.15f))
                * (1f - KillFeed.easeIn(KillFeed.progress(age, window - 0.4f, 0.4f)));
        String message = Localization.lookupFormatted("esc." + hoverKey);
        float fontSize = 20 * scale;
        float textWidth = KeyRenderer.drawFormattedStart(canvas, game.font, message, fontSize, 1, 0.08f);
        float baseline = game.height - 120 * scale - 8 * scale * (1f - alpha);
        HudLayout layout = game.hud.layout;
        if (layout.wasActiveRecently() && game.state != GameState.MENU) // keep above the confirm prompt
            baseline = Math.min(baseline, layout.smoothedOffset(HudLayout.HudElement.CONFIRM) - fontSize - 12 * scale - 8f * scale * (1f - alpha));
        int shade = 0x0C0704;
        // Two gradient halves meet at the center, opaque in the middle and fading outward, so the
        // backdrop frames the text.
        canvas.fillGradientRect(game.width / 2f - textWidth / 2f - 80 * scale, baseline - 12 * scale,
                textWidth / 2f + 80 * scale, fontSize + 24 * scale, shade, 0f, shade, 0.55f * alpha);
        canvas.fillGradientRect(game.width / 2f, baseline - 12 * scale,
                textWidth / 2f + 80 * scale, fontSize + 24 * scale, shade, 0.55f * alpha, shade, 0f);
        KeyRenderer.drawFormattedSized(canvas, game.font, message, game.width / 2f - textWidth / 2f, baseline,
                fontSize, 0xFFD257, alpha, 1, 0.08f, true);
    }

    void clearHud() {
        // Telegraphs are kept in the menu, and nothing is cleared when uxOff is set.
        if (game.state != GameState.MENU && !uxOff) telegraphs.clear();
    }

    // The overlay drawn over the HUD is the scoreboard (PingManager blocks new pings while it is open, the co-op menu closes it)
    boolean isOpen() { return game.matchController.spectatorView.open; }

    /**
     * Opens or closes the same spectator-view flag that isOpen reads.
     */
    void setVisible(boolean visible) { game.matchController.spectatorView.open = visible; }

    // The sandbox clears the overlay before a world loads
    /** Forgets the overlay's world-bound pieces: the pings and the damage numbers. */
    void clear() {
        markers.clear();
        damageNumbers.clear();
    }
}
