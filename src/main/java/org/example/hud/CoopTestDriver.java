package org.example.hud;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.example.Localization;
import org.lwjgl.glfw.GLFW;

/**
 * A scripted co-op test run, switched on by the <code>cragnarok.coopTest</code> property.
 * <code>host</code> picks missions, waits for its guests, wins, goes back to the map and
 * later leaves a running mission; <code>friends</code> / <code>friends-online</code> opens
 * a co-op lobby from the campaign map; any other value plays the guest, which joins,
 * readies up on every pick and reports when the host is gone. Every step is logged with a
 * <code>COOPTEST</code> prefix and screenshots are taken at the interesting moments.
 */
final class CoopTestDriver {

    /** The role: <code>host</code>, <code>friends</code>, <code>friends-online</code>,
     *  or anything else for a guest. */
    static final String mode = System.getProperty("cragnarok.coopTest");
    static final boolean enabled = mode != null;

    /** The missions the host picks: first, and again once it is back on the map. */
    private static final String firstMap = System.getProperty("cragnarok.coopTest.first", "midgard.1");
    private static final String secondMap = System.getProperty("cragnarok.coopTest.second", "midgard.2");

    /** Seconds the host plays its second mission before it leaves. */
    private static final float patience = 25f;

    /** Seconds the host stays on the result before it goes back to the map. */
    private static final float holdVictorySeconds = Float.parseFloat(System.getProperty("cragnarok.coopTest.holdVictory", "10"));

    /** Where the host writes its flags: <code>.mission</code> at its first mission start,
     *  the plain path on a victory. Unset for none. */
    private static final String flagPath = System.getProperty("cragnarok.coopTest.flag");

    /** The guest does not try to join before this file exists. */
    private static final String waitFlagPath = System.getProperty("cragnarok.coopTest.waitFlag");

    /** The address a guest joins directly, or unset. */
    private static final String address = System.getProperty("cragnarok.coopTest.address");

    /** True when a direct-join address was given. */
    static final boolean hasAddress = address != null;

    /** Seconds the guest waits after the wait flag has appeared, and the time (counted at
     *  60 frames a second) after which it drops its connection in its first mission;
     *  0 drops never. */
    private static final float joinDelay = Float.parseFloat(System.getProperty("cragnarok.coopTest.joinDelay", "0"));
    private static final float dropAfter = Float.parseFloat(System.getProperty("cragnarok.coopTest.dropAfter", "0"));

    /** When the guest first saw the wait flag; < 0 before. */
    private float waitStartTime = -1f;
    private float dropTimer;
    private boolean dropped;
    private MultiplayerSession lastLobby;

    private final Game game;
    private int step;
    private int takenShots;
    private int completedMissions;
    private float elapsed;
    /** Counts down to closing the window; < 0 while the test runs. */
    private float exitTimer = -1f;
    /** Screenshots waiting for their delay: label and seconds left. */
    private final List<Object[]> pending = new ArrayList<>();

    private boolean savedBefore;
    private boolean joinLogged;
    /** Whether the host's early start press turned the button into "start anyway". */
    private boolean askedAgain;
    private boolean bossSeen, victorySeen, rewardSeen, readySent;
    private int lastPickId = -2;
    private RunManager.RunPhase lastState = RunManager.RunPhase.OFF;
    private boolean missionActive;
    /** Whether the host has logged being back on the map. */
    private boolean backOnMap;
    /** When the guest closes back to the lobby after its first ready press; < 0 for none. */
    private float guestLobbyDeadline = -1f;

    CoopTestDriver(Game game) {
        this.game = game;
    }

    static void log(String text) {
        if (enabled) System.out.println("COOPTEST " + text);
    }

    void update(float dt) {
        if (!enabled) return;
        elapsed += dt;

        // A screenshot is only requested once the previous one has been taken.
        for (int i = 0; i < pending.size(); i++) {
            // Each entry holds the label at [0] and the seconds left as a boxed Float at [1], so
            // both casts must match what schedule() stores.
            Object[] pen = pending.get(i);
            pen[1] = (float) pen[1] - dt;
            if ((float) pen[1] < 0 && game.screenshot.path == null) {
                // The i-- keeps the entry after the removed one from being skipped.
                pending.remove(i--);
                screenshot((String) pen[0]);
            }
        }

        // Once the exit countdown runs, no step and no state watching happens any more. The window
        // is told to close when the timer drops below zero, e.g. exitTimer = 2 closes it about 2 s
        // later.
        if (exitTimer >= 0) {
            exitTimer -= dt;
            if (exitTimer < 0) {
                log("done");
                GLFW.glfwSetWindowShouldClose(game.window, true);
            }
            return;
        }

        // Taken once, on the first update after the fifth frame.
        if (!savedBefore && game.frameCount > 5) {
            savedBefore = true;
            saveSnapshot("before");
        }
        watchState();

        // mode is non-null here because enabled was checked above. Both friends and friends-online
        // go to stepFriends, and any other value plays the guest.
        if (mode.equals("host")) stepHost();
        else if (mode.startsWith("friends")) stepFriends();
        else stepGuest();
    }

    /**
     * The friends test: screenshots the solo card and the friends choice, starts a co-op
     * lobby (online for <code>friends-online</code>, against <code>cragnarok.server</code>
     * when given), logs the lobby and quits.
     */
    private void stepFriends() {
        MapRenderer map = game.menu.campaign;
        switch (step) {
            // advance() zeroes elapsed, so every wait in these cases counts from the start of its
            // own step.
            case 0 -> {
                if (elapsed < 3f) return;
                screenshot("solo-card");
                advance();
            }
            case 1 -> {
                if (elapsed < 1f) return;
                map.coopHelpOpen = true;
                schedule("friends-choice", 0.6f);
                advance();
            }
            case 2 -> {
                if (elapsed < 1.5f) return;
                if (mode.equals("friends-online")) {
                    // The property falls back to the current server, so without it the setting
                    // stays as it was.
                    game.settings.server = System.getProperty("cragnarok.server", game.settings.server);
                }
                game.match.economy.missionLog.playWithFriends(map.selectedNode, map.difficulty,
                        mode.equals("friends-online"));
                advance();
            }
            case 3 -> { // wait for the lobby, or give up after 25 s
                boolean lobbied = game.session != null && game.session.inLobby;
                // Without a lobby it still logs after 25 s, with in=false. With one it waits 2.5 s
                // so the lobby screen can settle before the log and the shot.
                if (!lobbied && elapsed < 25f) return;
                if (lobbied && elapsed < 2.5f) return;
                log("friends_lobby in=" + lobbied + " hosting=" + game.isHosting()
                        + " relayed=" + (game.session != null && game.session.isConnected())
                        + " screen=" + game.menu.page + " lobbyMap=" + map.lobby
                        + " pick=" + missionLabel(game.match.economy.missionLog.getPickedMission())
                        + " lobbyName=" + (game.online.isJoined() ? game.online.lobbyName : "-"));
                screenshot("friends-lobby");
                exitTimer = 2f;
                advance();
            }
        }
    }

    /**
     * The host script: picks the first mission once every guest is ready, starts it, wins
     * it, goes back to the map, picks the second mission, starts it and leaves it after a
     * while.
     */
    private void stepHost() {
        MultiplayerSession session = game.session;
        // With no session the host script does nothing, and the step does not move.
        if (session == null) return;
        CoopLobby lobby = game.match.economy.missionLog;
        switch (step) {
            case 0 -> { // the guests are in the lobby and ready
                // allMatch is true on an empty map, so the isEmpty check keeps the host waiting
                // until at least one guest is present.
                if (!session.inLobby || session.players.isEmpty()
                        || !session.players.values().stream().allMatch(player -> player.ready)) break;
                if (elapsed < 1.5f) break;
                pickMission(DevTestHarness.parseMission(firstMap));
                advance();
            }
            case 1 -> {
                if (elapsed < 2.5f) break;
                screenshot("host-map-pick");
                if (!lobby.allReady()) {
                    // Pressing start while not everybody is ready should ask again.
                    lobby.requestStart();
                    // True only if the host is still in the lobby and the start label has turned
                    // into the translated "start anyway" text.
                    askedAgain = game.session.inLobby && lobby.getStartLabel().equals(
                            Localization.translate("coop.start_anyway"));
                    log("start_while_not_ready asked_again=" + askedAgain
                            + " label=" + lobby.getStartLabel());
                }
                game.menu.closeToLobby();
                schedule("host-lobby", 0.8f);
                advance();
            }
            case 2, 6 -> { // start once everybody has been ready for 2.5 s
                // Zeroing elapsed while anyone is unready makes the 2.5 s count from the moment
                // everyone is ready, not from the step start.
                if (!lobby.allReady()) elapsed = 0f;
                if (!lobby.allReady() || elapsed < 2.5f) break;
                log("all_ready " + lobby.countReady() + "/" + session.buildScoreboard().size());
                // Step 2 starts the first mission and step 6 the second; only the screenshot name
                // tells them apart.
                screenshot(step == 2 ? "host-all-ready" : "host-all-ready-2");
                lobby.requestStart();
                advance();
            }
            case 3 -> { // win the mission after five cleared waves or four minutes
                RunManager match = game.match;
                if (session.inLobby || !match.isActive()) break;
                // Both 5 and 240 are checked only during the FIGHT phase, so a mission is never
                // completed between fights.
                if (match.phase == RunManager.RunPhase.FIGHT && (match.bestWave >= 5 || elapsed > 240f)) {
                    log("dev_victory cleared=" + match.bestWave + " wave=" + game.wave
                            + " t=" + Math.round(elapsed));
                    match.completeRun();
                    advance();
                }
            }
            case 4 -> {
                // holdVictorySeconds defaults to 10, so the host stays on the result for 10 s.
                if (elapsed < holdVictorySeconds) break;
                log("to_map_pressed");
                game.match.screen.handleInput(12, 0, 0);
                advance();
            }
            case 5 -> { // back in the lobby: log the map, then pick the second mission
                if (!session.inLobby || elapsed < 2.5f) break;
                // This takes two passes. The first logs and screenshots at 2.5 s; elapsed is not
                // reset, so the pick follows on a later frame at 3.5 s, about a second after the
                // log.
                if (!backOnMap) {
                    backOnMap = true;
                    log("back_on_map screen=" + game.menu.page + " lobbyMap=" + game.menu.campaign.lobby
                            + " pick=" + missionLabel(lobby.getPickedMission()));
                    screenshot("host-map-after");
                    break;
                }
                if (elapsed < 3.5f) break;
                pickMission(DevTestHarness.parseMission(secondMap));
                advance();
            }
            case 7 -> { // leave the running second mission
                RunManager match = game.match;
                // patience is 25, so the host plays about 25 s of the second mission before it
                // leaves.
                if (session.inLobby || !match.isActive() || elapsed < patience) break;
                log("host_leaves wave=" + game.wave + " cleared=" + match.bestWave);
                game.runLater(game.actions::leaveGame);
                // 3 s after leaving, the window closes.
                exitTimer = 3f;
                advance();
            }
        }
    }

    /** Opens the campaign lobby map if needed, selects the mission there and picks it. */
    private void pickMission(Missions.Mission mission) {
        if (game.menu.page != MenuScreen2.Page.CAMPAIGN || !game.menu.campaign.lobby)
            game.menu.openCampaign(true);
        MapRenderer map = game.menu.campaign;
        map.select(mission);
        // Read before startMission so the log shows the state at the moment of the pick.
        boolean openForHost = game.match.economy.missionLog.getFormation().isOpenFor(mission);
        game.match.economy.setMission(mission, 0);
        log("picked " + mission.key() + " open_for_host=" + openForHost);
    }

    /**
     * The guest script: joins (after the wait flag and the join delay, when set), readies
     * up on every pick the host makes, and optionally drops out of its first mission.
     */
    private void stepGuest() {
        MultiplayerSession session = game.session;
        CoopLobby lobby = game.match.economy.missionLog;
        // Before joining, the guest waits for the flag file and then joinDelay seconds from the
        // first time it saw the file. The retry holds during the first tenth of every even second
        // past 2 s (e.g. at 4.05 s, (int) 40.5 % 20 == 0), and only while no task is active and no
        // join has been logged.
        if (session == null) {
            if (waitFlagPath != null) {
                if (!Files.exists(Path.of(waitFlagPath))) return;
                if (waitStartTime < 0) waitStartTime = elapsed;
                if (elapsed - waitStartTime < joinDelay) return;
            }
            if (address != null) game.settings.address = address;
            // Retry the join every two seconds while not connected.
            if (step == 0 && elapsed > 2f && (int) (elapsed * 10) % 20 == 0 && !joinLogged
                    && !game.hasPendingWork()) game.runLater(game.menu::openHeroPage);
            return;
        }
        // A session that has not finished joining is ignored entirely.
        if (!session.joined) return;
        // A different session object means the guest joined again. Clearing readySent and
        // lastPickId makes it ready up for the current pick once more.
        if (session != lastLobby) {
            if (lastLobby != null) {
                readySent = false;
                lastPickId = -2;
                log("rejoined inLobby=" + session.inLobby + " wave=" + game.wave);
            }
            lastLobby = session;
        }
        // dropTimer grows by 1/60 per update, not by real time; dropAfter = 5 drops after 300
        // updates. Thanks to short-circuiting it only counts during the first mission on the
        // field, and the drop happens at most once.
        if (dropAfter > 0 && !dropped && completedMissions == 1 && !session.inLobby
                && game.match.isActive() && (dropTimer += 1 / 60f) > dropAfter) {
            dropped = true;
            log("dev_drop_mission wave=" + game.wave
                    + " silver=" + game.match.currentHero().silver
                    + " items=" + Arrays.stream(game.match.currentHero().items).sum());
            session.closePeer();
            return;
        }
        // joinLogged is set once and never cleared, which also stops the join retries after a
        // later disconnect.
        if (!joinLogged) {
            joinLogged = true;
            Missions.Mission current = game.match.economy.mission;
            if (session.inLobby) log("joined lobby id=" + session.localId);
            else {
                log("joined_mid_mission id=" + session.localId + " wave=" + game.wave
                        + " mission=" + missionLabel(current) + " netMission=" + game.match.economy.activeMission);
                schedule("late-join", 4f);
            }
        }

        if (session.inLobby) {
            Missions.Mission picked = lobby.getPickedMission();
            int pickId = picked == null ? -1 : picked.index();
            // A new pick, or the pick going away (-1), resets readySent and elapsed, so the 4 s
            // wait and the single ready press apply to each pick.
            if (pickId != lastPickId) {
                lastPickId = pickId;
                readySent = false;
                elapsed = 0f;
            }
            // Only set after the first-mission ready press, at elapsed + 1.4 s. It then runs once
            // and is cleared.
            if (guestLobbyDeadline > 0 && elapsed > guestLobbyDeadline) {
                guestLobbyDeadline = -1f;
                game.menu.closeToLobby();
                schedule("guest-lobby", 0.6f);
            }
            // Ready up once per pick, after the pick has stood for 4 s.
            if (picked == null || readySent || elapsed < 4f) return;
            boolean sameMap = game.menu.page == MenuScreen2.Page.CAMPAIGN && game.menu.campaign.lobby
                    && game.menu.campaign.selectedNode == picked;
            log("sees_pick " + picked.key() + " wrath=" + lobby.getDifficulty()
                    + " map=" + sameMap
                    + " host_missions_won=" + (lobby.formation != null
                        ? lobby.formation.wins() : -1)
                    + " own_open=" + game.match.economy.getStats().isOpenFor(picked));
            screenshot(completedMissions == 0 ? "guest-map-pick" : "guest-map-pick-2");
            lobby.toggleReady();
            schedule(completedMissions == 0 ? "guest-ready" : "guest-ready-2", 0.8f);
            readySent = true;
            // The ready press happens at elapsed >= 4, so the lobby closes no earlier than 5.4 s
            // into the pick.
            if (completedMissions == 0) guestLobbyDeadline = elapsed + 1.4f;
        }
    }

    /** Logs mission starts, bosses, victories, rewards and the host leaving, and schedules screenshots. */
    private void watchState() {
        RunManager match = game.match;
        // Only true with a session, outside the lobby and during an active match.
        boolean onTheField = game.session != null && !game.session.inLobby && match.isActive();
        // This counts on the rising edge only: missionActive is updated every frame below.
        // completedMissions counts mission starts, and the per-mission flags reset here.
        if (onTheField && !missionActive && match.economy.mission != null) {
            completedMissions++;
            rewardSeen = false;
            victorySeen = false;
            bossSeen = false;
            // The .mission flag is written once, by the host, at its first mission start.
            boolean first = flagPath != null && mode.equals("host") && completedMissions == 1;
            if (first) {
                try {
                    Files.writeString(Path.of(flagPath + ".mission"), "mission");
                } catch (IOException e) {
                    log("flag_failed " + e);
                }
            }
            log("mission_start n=" + completedMissions + " mission=" + match.economy.mission.key()
                    + " wrath=" + match.difficulty + " goal=" + match.waveGoal
                    + " players=" + game.session.getPlayerCount());
            schedule(mode.equals("host") ? "host-mission-" + completedMissions : "guest-mission-" + completedMissions, 3f);
        }
        missionActive = onTheField;
        if (onTheField && game.bossController.active && !bossSeen) {
            bossSeen = true;
            log("boss wave=" + game.wave + " kind=" + game.bossController.describe());
            if (!mode.equals("host")) schedule("guest-boss", 3.5f);
        }
        // Victory is checked only when the phase changes, and logged at most once per mission.
        if (match.phase != lastState) {
            if (match.phase == RunManager.RunPhase.VICTORY && !victorySeen) {
                victorySeen = true;
                log("victory mission=" + missionLabel(match.economy.mission)
                        + " wave=" + game.wave + " cleared=" + match.bestWave);
                if (flagPath != null && mode.equals("host")) {
                    try {
                        Files.writeString(Path.of(flagPath), "victory");
                    } catch (IOException e) {
                        log("flag_failed " + e);
                    }
                }
                schedule(mode.equals("host") ? "host-reward" : "guest-reward", 6f);
            }
            lastState = match.phase;
        }
        Progress.MissionResult result = match.economy.reward;
        // A reward is logged only if it was granted less than 1 s ago on game.clock, and at most
        // once per mission.
        if (result != null && !rewardSeen && game.time - match.economy.rewardTime < 1f) {
            rewardSeen = true;
            log("reward mission=" + result.mission().key() + " won=" + result.won()
                    + " gold=" + result.gold() + " first=" + result.firstWave()
                    + " waves=" + result.waves() + " opened=" + result.opened() + " rune=" + result.rune());
            saveSnapshot("after-" + result.mission().key());
        }
        // A guest that has played a mission and lost its session: the host has left.
        if (!mode.equals("host") && game.session == null && completedMissions > 0
                && exitTimer < 0 && !game.hasPendingWork()) {
            log("disconnected status=\"" + Localization.decodeTemplate(game.menu.message)
                    + "\" screen=" + game.menu.page + " lobbyMap=" + game.menu.campaign.lobby);
            saveSnapshot("after-host-left");
            schedule("guest-host-left", 1.5f);
            exitTimer = 3.5f;
        }
    }

    /** Logs a one-line summary of the saved progress and the current hero. */
    private void saveSnapshot(String label) {
        Progress progress = new Progress();
        progress.setProfile(null);
        StringBuilder won = new StringBuilder();
        StringBuilder realms = new StringBuilder();
        for (Missions.Mission mission : Missions.all()) {
            if (!progress.hasWon(mission)) continue;
            // This skips the first "mission.".length() = 8 characters of the key, so "mission.x"
            // is logged as "x".
            won.append(mission.key(), "mission.".length(), mission.key().length()).append(' ');
        }
        for (Missions.Realm realm : Missions.Realm.values())
            if (progress.hasRealm(realm)) realms.append(realm.id()).append(' ');
        StringBuilder waves = new StringBuilder();
        for (Missions.Mission mission : Missions.all()) {
            // Missions with no recorded wave above zero are left out.
            if (progress.bestWave(mission) <= 0) continue;
            waves.append(mission.key(), "mission.".length(), mission.key().length()).append('=')
                    .append(progress.bestWave(mission)).append(' ');
        }
        Profile profile = new Profile();
        profile.load();
        int hero = game.settings.hero;
        log("save " + label
                + " name=" + game.settings.playerName
                + " gold=" + progress.gold
                + " won=[" + won.toString().trim() + "]"
                + " realms=[" + realms.toString().trim() + "]"
                + " bestWaves=[" + waves.toString().trim() + "]"
                + " hero=" + Hero.fromIndex(hero)
                + " level=" + profile.levelOf(hero) + " xp=" + profile.xp[hero]);
    }

    private static String missionLabel(Missions.Mission mission) {
        return mission == null ? "none" : mission.key();
    }

    private void advance() {
        step++;
        elapsed = 0f;
    }

    private void schedule(String name, float delay) {
        pending.add(new Object[]{name, delay});
    }

    private void screenshot(String label) {
        String screen = game.launchOptions.screenshotPath();
        if (screen == null) return;
        // ".png" is stripped in any case, so "shot.PNG" with label "host-lobby" as the third shot
        // becomes "shot-3-host-lobby.png".
        String base = screen.toLowerCase(Locale.ROOT).endsWith(".png")
                ? screen.substring(0, screen.length() - 4) : screen;
        // takenShots only grows when a path is actually set, so the numbers run without gaps.
        game.screenshot.path = base + "-" + (++takenShots) + "-" + label + ".png";
        log("screenshot " + game.screenshot.path);
    }
}
