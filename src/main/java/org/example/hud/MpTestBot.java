/*
 * Drives a multiplayer test run when the cragnarok.mpTest property is set, and reports each step
 * as an "MPTEST" line on standard output. Each frame, update sorts the game's session into a phase
 * (offline, connecting, lobby, match or results) and clears the per-phase flags whenever that
 * phase changes. It then hands control to one of three flows: the online flow (login, create or
 * join a lobby by name, match, xp, rating and ranks), the offline host flow, or the offline client
 * flow. Screenshots and the final quit are single delayed slots counted down by update. Once a
 * quit is scheduled, the flows stop acting and the window is closed when the timer runs out.
 */
package org.example.hud;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.lwjgl.glfw.GLFW;

/** Headless-ish bot that drives a full multiplayer match through the real menu callbacks. */
final class MpTestBot {
    /**
     * When set, the offline client skips the forced death in its first co-op match.
     */
    static final boolean noDeath = Boolean.getBoolean("cragnarok.mpTest.noDeath");
    /**
     * Null turns the bot off. A value starting with "online" selects the online flow, and a value
     * ending in "host" makes this instance the host, so "online-host" is an online host and
     * "online-login" is an online non-host.
     */
    static final String testMode = System.getProperty("cragnarok.mpTest");
    static final boolean mpTestEnabled = testMode != null;
    static final boolean onlineMode = mpTestEnabled && testMode.startsWith("online");
    /**
     * The host creates a lobby under this name and the client joins it by the same name, so both
     * instances must see the same property value.
     */
    private static final String lobbyName = System.getProperty("cragnarok.mpTest.lobby", "MPTEST");
    // online flow state
    private boolean onlineStarted, browserOpened, lobbyJoinRequested, helloSent, ggSent;
    private boolean lobbyChatSeen, gameChatSeen, xpReported, hostMigrated;
    /**
     * searchTimer counts how long the client has been waiting to join and restarts after a
     * rejected password. migrationTimer counts how long the client has waited for host migration
     * after its xp report.
     */
    private float searchTimer, migrationTimer;
    /**
     * Stage 0 to 2 of the timed chat commands; host and client walk through separate sequences.
     */
    private int cmdStage;
    private boolean wrongPasswordTried, teamChatSeen;
    /**
     * Used as the lobby password when the host creates it, and as the client's second join attempt
     * after the deliberate wrong one.
     */
    private static final String defaultPassword = "odin";
    // cragnarok.mpTest.coop=true: the hosted lobby is co-op instead of pvp.
    // cragnarok.mpTest.ranked=true: the hosted lobby is ranked, ratings and
    // season ranks are checked.
    static final boolean coopTest = Boolean.getBoolean("cragnarok.mpTest.coop");
    static final boolean rankedTest = Boolean.getBoolean("cragnarok.mpTest.ranked");
    /**
     * 0 means waiting to open the ranks viewer, 1 means waiting for season data, and 2 means done,
     * either by success or by timeout.
     */
    private int ranksStage;
    private float ranksTimer;
    private boolean scoreboardShot;
    private boolean versionChecked;
    private boolean cmdDenied;
    private static final float defaultTimeout = 12f;

    private final Game game;
    /**
     * Starts empty so the first update always sees a phase change and runs onPhaseEntered.
     */
    private String phase = "";
    private float phaseTime;
    /**
     * A negative value means no quit is pending; a value of zero or more counts down to closing
     * the window.
     */
    private float quitTimer = -1;
    /**
     * A single pending screenshot: a negative value means idle, and scheduling a new shot
     * overwrites both the delay and the reason of any pending one.
     */
    private float screenshotTimer = -1;
    private String screenshotReason;
    /**
     * Incremented on every match entry, so 1 is the first match and 2 is the rematch; many
     * conditions below key off these two values.
     */
    private int matchCount;
    private int screenshotCount;
    private int lastFrags;
    /**
     * Caps reconnect attempts at 20. The online and offline flows share this counter.
     */
    private int retryCount;
    private boolean joinedLogged;
    /**
     * actionDone and phaseStarted are reset on every phase change, so each guards one action per
     * phase visit.
     */
    private boolean actionDone;
    private boolean readyPressed;
    private boolean forceDeathDone;
    private boolean phaseStarted;
    /**
     * victorySeen records that award shots were pending on some earlier frame; victoryLogged makes
     * the follow-up victory shot happen once per results phase. Both are reset when results are
     * entered.
     */
    private boolean victorySeen;
    private boolean victoryLogged;
    /**
     * Seconds since the award shots were last pending; the host's rematch press waits on it.
     */
    private float resultsTimer;
    /**
     * The game state from the previous frame, used to detect the edges into and out of DEAD.
     */
    private Game.GameState lastState;
    /**
     * The host's record of remote player ids and names, kept in insertion order. It is diffed
     * against the session each frame to log joins and leaves.
     */
    private final Map<Integer, String> knownPlayers = new LinkedHashMap<>();

    /** The test's knobs: how many levels a seeded theme pick chooses from, and the seconds a co-op match is played (-Dcragnarok.mpTest.coopTime, 0 the default). */
    static final class Tuning {
        /**
         * The number of level ids, used as the bound for a seeded theme index.
         */
        static final int themeCount = org.example.terrain.LevelRegistry.allIds().length;
        /**
         * Parsed once when the class is initialised; 0 means the 30-second default is used. A
         * non-numeric value makes Float.parseFloat throw during initialisation.
         */
        static final float coopTime = Float.parseFloat(System.getProperty("cragnarok.mpTest.coopTime", "0"));

        private Tuning() {}
    }

    MpTestBot(Game game) {
        this.game = game;
    }

    /**
     * Prints only when the mpTest or cmdTest property is set, so the command test can reuse the
     * same log format.
     */
    static void log(String message) {
        if (mpTestEnabled || System.getProperty("cragnarok.cmdTest") != null) System.out.println("MPTEST " + message);
    }

    /**
     * Called once per frame with the frame's elapsed seconds. The order matters: phase detection,
     * player tracking, the screenshot countdown, the quit countdown (which returns early), chat,
     * commands, and then the active flow.
     */
    void update(float dt) {
        if (!mpTestEnabled) return;
        MultiplayerSession session = game.session;
        boolean host = testMode.endsWith("host");
        // Checks run in order, so a session that is joined and not in the lobby counts as results
        // only once worldState.finished is set, and as match otherwise.
        String current = session == null ? "offline" : !session.joined ? "connecting"
            : session.inLobby ? "lobby" : session.worldState.finished ? "results" : "match";
        // On the first frame of a new phase, phaseTime stays 0 and no dt is added; the phase's
        // timers start counting on the next frame.
        if (!current.equals(phase)) {
            phase = current;
            phaseTime = 0;
            phaseStarted = false;
            actionDone = false;
            onPhaseEntered(session, host);
        } else phaseTime += dt;

        // Runs before the quit check, so deaths, joins and leaves are still logged while the
        // window is waiting to close.
        if (session != null) trackPlayers(session, host);
        // Fires on the frame the timer drops below zero; the timer then stays negative until the
        // next scheduleScreenshot.
        if (screenshotTimer >= 0 && (screenshotTimer -= dt) < 0) takeScreenshot(screenshotReason);
        if (quitTimer >= 0) {
            if ((quitTimer -= dt) < 0) {
                log("done");
                GLFW.glfwSetWindowShouldClose(game.window, true);
            }
            return;
        }

        // hello chat in the lobby or in the match; the host waits until another player is in
        if (!onlineMode && session != null && session.joined) checkChat();
        if (!onlineMode && session != null && session.joined && (phase.equals("lobby") || phase.equals("match"))
            && !helloSent && phaseTime > 0.5f && (!host
            || session.players.values().stream().anyMatch(p -> p.id != game.localPlayerId()))) {
            helloSent = true;
            game.chat.say("hello from " + game.settings.playerName + " in the lobby");
            // The same greeting is also sent with the team flag set, so the other side can confirm
            // team chat through teamChatSeen.
            game.chat.send("team hello from " + game.settings.playerName, true);
        }

        // chat commands are tried during the first match
        if (session != null && session.joined && phase.equals("match") && matchCount == 1
            && !Boolean.getBoolean("cragnarok.mpTest.noCmds")) {
            handleCommands(session, host);
        }

        if (onlineMode) handleOnlineFlow(session, host, dt);
        else if (host) handlePhaseActions(session);
        else handleOfflineFlow(session);
    }

    /** Online flow: login, lobby browser, join, match, xp and ranks. */
    private void handleOnlineFlow(MultiplayerSession session, boolean host, float dt) {
        MatchState online = game.online;
        // Waits more than 20 frames before the first connect. The connect is posted rather than
        // called directly and this frame returns, so later steps see the result on a later frame.
        if (!onlineStarted && game.frameCount > 20) {
            onlineStarted = true;
            game.settings.server = System.getProperty("cragnarok.server", game.settings.server);
            log("online_start server=" + game.settings.server);
            game.post(game::connectOnline);
            return;
        }
        // Version mode ends in one of two ways: no MatchState exists after more than a second (a
        // rejection before any login), or a MatchState exists and is logged in.
        if (testMode.equals("online-version")) {
            if (versionChecked) return;
            if (online == null && onlineStarted && phaseTime > 1f) {
                versionChecked = true;                  // rejected before any login
                log("online_version_screen status=" + org.example.Localization.decodeTemplate(game.menu.message));
                scheduleScreenshot("rejected", 2.5f);
                quitTimer = 4f;
            } else if (online != null && online.isLoggedIn()) {
                versionChecked = true;
                log("online_version_login ok");
                quitTimer = 1f;
            }
            return;
        }
        // Without a MatchState, the first retry fires on the very next frame (retryCount is 0) and
        // later retries fire every 2 seconds, up to 20 retries. Resetting phaseTime reuses it as
        // the retry clock. Once xp has been reported, no retries are made.
        if (online == null) {
            if (onlineStarted && retryCount < 20
                && (phaseTime > 2f || retryCount == 0) && !xpReported) {
                retryCount++;
                phaseTime = 0;
                log("online_retry " + retryCount);
                game.post(game::connectOnline);
            }
            return;
        }
        // Chat is scanned even before login, so the flags can be set as soon as messages arrive.
        checkChat();
        if (!online.isLoggedIn()) return;

        // Login mode waits for the profile, logs its figures and quits about a second later;
        // quitTimer < 0 keeps this to one report.
        if (testMode.equals("online-login")) {
            if (quitTimer < 0 && online.profile != null) {
                log("online_profile name=" + online.profile.name + " level=" + online.profile.level
                    + " xp=" + online.profile.xp + " matches=" + online.profile.matches
                    + " wins=" + online.profile.wins);
                scheduleScreenshot("profile", 0.3f);
                quitTimer = 1f;
            }
            return;
        }
        // After its xp report, the client only waits to become lobby host, giving up after 25
        // seconds.
        if (!host && xpReported) {
            // host-migration test: after xp the client must take the lobby over
            migrationTimer += dt;
            if (!hostMigrated && online.isHost()) {
                hostMigrated = true;
                log("host_migration ok: now hosting lobby " + online.lobbyId);
                scheduleScreenshot("new-host", 0.8f);
                quitTimer = 2.5f;
            } else if (!hostMigrated && migrationTimer > 25f) {
                log("host_migration timeout");
                quitTimer = 0.5f;
            }
            return;
        }
        // A negative lobbyId means this instance is in no lobby yet: the host creates one, and the
        // client joins one by name.
        if (online.lobbyId < 0) {
            if (host && !browserOpened) {
                browserOpened = true;
                takeScreenshot("browser");
                // -1 means no theme is locked. With a seed, this draws the first nextInt of a
                // fresh Random, just as onPhaseEntered does for roundId, so the same seed picks
                // the same theme index in both places.
                int lockedTheme = game.launchOptions.themeSeed() == null ? -1
                    : new java.util.Random(game.launchOptions.themeSeed()).nextInt(Tuning.themeCount);
                game.post(() -> online.createLobby(lobbyName, !coopTest, lockedTheme, 4, defaultPassword, rankedTest));
            } else if (!host && lobbyJoinRequested && "srv.wrong_password".equals(online.error)) {
                // wrong password rejected by the server; retry with the right one next tick
                online.error = "";
                log("online_wrong_password rejected ok");
                lobbyJoinRequested = false;
                searchTimer = 0;
            } else if (!host && !lobbyJoinRequested) {
                searchTimer += dt;
                // The lobby server keeps no lobby list to browse: after a short wait the lobby is
                // joined by its name (the server answers a wrong password with srv.wrong_password).
                if (searchTimer > 1.5f) {
                    lobbyJoinRequested = true;
                    takeScreenshot("browser");
                    log("online_found lobby=" + lobbyName + " (joined by name, no lobby list)");
                    // password-protected lobbies: first a wrong attempt (must be rejected),
                    // then the real password
                    String password = !wrongPasswordTried ? "wrong" : defaultPassword;
                    wrongPasswordTried = true;
                    game.post(() -> online.join(lobbyName, password));
                }
            }
            return;
        }
        // Everything below needs the match session to be joined as well as the online lobby.
        if (session == null || !session.joined) return;

        switch (phase) {
            case "lobby" -> {
                // Requires at least one player other than the local one, and every player ready,
                // the local player included.
                boolean allReady = session.players.values().stream()
                    .anyMatch(p -> p.id != game.localPlayerId())
                    && session.players.values().stream().allMatch(p -> p.ready);
                // the host waits until another player is in and everyone is ready
                if (!helloSent && phaseTime > 1f && (!host || allReady)) {
                    helloSent = true;
                    game.chat.say("hello from " + game.settings.playerName + " in the lobby");
                    game.chat.send("team hello from " + game.settings.playerName, true);
                }
                // The lobby screenshot is taken once, after chat from the other side was seen and
                // 3 seconds have passed.
                if (host && allReady && !phaseStarted && lobbyChatSeen && phaseTime > 3f) {
                    phaseStarted = true;
                    takeScreenshot("lobby-chat");
                }
                // The host starts the first match 4 seconds into the lobby once chat was seen, or
                // after 15 seconds regardless; a later lobby visit never starts another.
                if (host && allReady && !actionDone && matchCount == 0
                    && ((lobbyChatSeen && phaseTime > 4f) || phaseTime > 15f)) {
                    actionDone = true;
                    log("start_pressed");
                    game.post(game.actions::joinHostedWorld);
                }
                // Back in the lobby after the co-op match ends, the xp report may arrive here
                // rather than on a results page.
                if (matchCount > 0) handleXp(online, host);
            }
            case "match" -> {
                maybeStartFight();
                if (rankedTest) handleScoreboard(host);
                // the host backs out of a co-op match after a while
                if (host && !session.creative && !actionDone
                    && phaseTime > Math.max(30, Tuning.coopTime)) {
                    actionDone = true;
                    log("back_to_lobby_pressed (co-op match over)");
                    game.post(game.actions::stopHosting);
                }
                // The host says gg at 8 seconds and the client at 10, so each side can receive the
                // other's message.
                if (!ggSent && phaseTime > (host ? 8 : 10)) {
                    ggSent = true;
                    game.chat.say("gg from " + game.settings.playerName);
                    scheduleScreenshot("game-chat", 0.5f);
                }
            }
            case "results" -> {
                handleXp(online, host);
                // Only the ranked host opens the ranks viewer, and only after its own rating
                // report.
                if (host && rankedTest && xpReported) handleRanks(dt);
            }
            default -> { }
        }
    }

    // ranked match: hold tab for the scoreboard and take a screenshot of it
    private void handleScoreboard(boolean host) {
        // Once the shot is taken, tab (GLFW key code 258) is released again on every later call.
        if (scoreboardShot) {
            // shot taken: release tab
            game.input.setKeyDown(258, false);
            return;
        }
        // Tab is held from 18 seconds for the host (20 for the client), and the shot is taken half
        // a second later, so the scoreboard has frames to appear.
        if (phaseTime < (host ? 18 : 20)) return;
        game.input.setKeyDown(258, true); // tab: scoreboard
        if (phaseTime > (host ? 18.5f : 20.5f)) {
            scoreboardShot = true;
            takeScreenshot("scoreboard");
            log("scoreboard_shot");
        }
    }

    // ranks viewer: open it, wait for the season rankings, screenshot
    private void handleRanks(float dt) {
        // The viewer opens 3.5 seconds after xp, then waits 1.5 seconds once season data is
        // present. With no data, it gives up 8 seconds after opening.
        ranksTimer += dt;
        if (ranksStage == 0 && ranksTimer > 3.5f) {
            ranksStage = 1;
            ranksTimer = 0;
            log("ranks_open");
            game.menu.openRanks();
        } else if (ranksStage == 1 && game.online.season != null && ranksTimer > 1.5f) {
            ranksStage = 2;
            MatchState.Season s = game.online.season;
            log("ranks ok season=" + s.seasonIndex() + " rows=" + s.entries().size()
                + " me=" + s.place() + " rating=" + s.rating()
                + " tier=" + s.rank() + " matches=" + s.played());
            takeScreenshot("ranks");
            quitTimer = 1.5f;
        } else if (ranksStage == 1 && ranksTimer > 8f) {
            ranksStage = 2;
            log("ranks timeout");
            quitTimer = 0.5f;
        }
    }

    private void handleXp(MatchState online, boolean host) {
        // Returns until an xp report exists; ranked runs also wait for the rating curve, so both
        // are logged together.
        if (xpReported || online.xpReport() == null) return;
        if (rankedTest && online.curve == null) return;  // wait for the rating report too
        xpReported = true;
        log("xp ok: " + online.xpReport());
        if (rankedTest) {
            MatchState.RankCurve r = online.curve;
            log("rating ok: " + r.fromPoints() + " -> " + r.toPoints()
                + " tier " + r.previousRank() + " -> " + r.currentRank()
                + " matches=" + r.placementCount() + " rated=" + r.isRated());
            scheduleScreenshot("rating", 3f);
        } else {
            scheduleScreenshot("xp", 0.6f);
        }
        // Only the non-ranked host quits here. The ranked host quits from handleRanks, and the
        // client moves on to the host-migration wait.
        if (host && !rankedTest) quitTimer = 4f;
    }

    // timed chat commands: the host opens commands to everyone, the client tries them
    private void handleCommands(MultiplayerSession session, boolean host) {
        // Host timeline: at 7 seconds it sets gameMode to 2 (logged as cmd_mode everyone), and at
        // 12 seconds it runs /moon itself. Client timeline: /moon at 4 seconds, before the switch,
        // so a denial is expected, then /bighead at 9.5 seconds, after it.
        if (host) {
            if (cmdStage == 0 && phaseTime > 7f) {
                cmdStage = 1;
                session.gameMode = 2;
                session.clearSyncTimer();
                log("cmd_mode everyone");
            } else if (cmdStage == 1 && phaseTime > 12f) {
                cmdStage = 2;
                game.chat.say("/moon");
                scheduleScreenshot("cmd-moon", 1.5f);
            }
        } else {
            if (cmdStage == 0 && phaseTime > 4f) {
                cmdStage = 1;
                log("cmd_try /moon (not permitted yet)");
                game.chat.say("/moon");
            } else if (cmdStage == 1 && phaseTime > 9.5f) {
                cmdStage = 2;
                log("cmd_try /bighead (permitted)");
                game.chat.say("/bighead");
            }
        }
    }

    /**
     * Scans the whole chat log on every call; the flags make each success line appear only once.
     */
    private void checkChat() {
        // a system line denying a command
        if (!cmdDenied) {
            // A denial is recognised by substring, either by a message key or by English text.
            for (ChatLog.Message msg : game.chat.messages) {
                if (msg.isSystem() && (msg.text().contains("cmd.denied")
                    || msg.text().contains("not allowed")
                    || msg.text().contains("ranked.no_commands")
                    || msg.text().contains("no fun commands"))) {
                    cmdDenied = true;
                    log("cmd denied ok");
                }
            }
        }
        for (ChatLog.Message msg : game.chat.messages) {
            // Skips system lines and lines whose sender matches the local player name, so both
            // instances need different names for these checks to pass.
            if (msg.isSystem() || msg.sender().equals(game.settings.playerName)) continue;
            if (!teamChatSeen && msg.isTeam()) {
                teamChatSeen = true;
                log("team chat ok from=" + msg.sender());
            }
            if (!lobbyChatSeen && msg.text().contains("lobby")) {
                lobbyChatSeen = true;
                log("chat ok (lobby) from=" + msg.sender());
            }
            if (!gameChatSeen && msg.text().startsWith("gg")) {
                gameChatSeen = true;
                log("chat ok (game) from=" + msg.sender());
            }
        }
    }

    private void onPhaseEntered(MultiplayerSession session, boolean host) {
        switch (phase) {
            case "connecting" -> log("connecting " + game.launchOptions.joinAddress());
            case "lobby" -> {
                if (host && matchCount == 0) {
                    if (game.launchOptions.themeSeed() != null)
                        session.roundId = new java.util.Random(game.launchOptions.themeSeed()).nextInt(Tuning.themeCount);
                    log("lobby port=" + session.port()
                        + " mode=" + (session.creative ? "pvp" : "coop")
                        + " time=" + session.worldState.timeLimit
                        + " frags=" + session.worldState.killLimit);
                } else log("lobby");
            }
            case "match" -> {
                matchCount++;
                var state = session.worldState;
                if (matchCount > 1) log("rematch");
                log(String.format(Locale.ROOT,
                    "match_start n=%d mode=%s theme=%s time=%d frags=%d",
                    matchCount, session.creative ? "pvp" : "coop",
                    game.world.theme,
                    state.timeLimit, state.killLimit));
                // Restarting the frag baseline keeps a new match from logging a frag jump carried
                // over from the last one.
                lastFrags = 0;
            }
            case "results" -> {
                var state = session.worldState;
                // Mode 1 is reported as a frag-limit end and every other mode as a time end; a
                // negative winner id is reported as a draw.
                StringBuilder line = new StringBuilder("match_end reason=")
                    .append(state.mode == 1 ? "frags" : "time")
                    .append(" winner=")
                    .append(state.winnerId() < 0 ? "draw" : state.nameOf(state.winnerId()))
                    .append(" ranking=");
                for (var row : state.rows) {
                    line.append(row.name()).append(' ').append(row.kills()).append('/')
                        .append(row.deaths()).append("; ");
                }
                line.append("awards=");
                for (var award : state.awards) {
                    line.append(VictoryScreen.awardName(award.kind())).append(':')
                        .append(state.nameOf(award.playerId())).append('=')
                        .append(award.value()).append("; ");
                }
                log(line.toString());
                // The results page readies nobody by itself, so the bot's own ready press is what is tested.
                log("results auto_ready=none");
                victoryLogged = false;
                victorySeen = false;
                resultsTimer = 0;
                // The awards show on the results page at once (there is no award ceremony to wait for).
                scheduleScreenshot("victory", 2.2f);
            }
            case "offline" -> {
                // Quitting needs an earlier join (the lobby server sends no invites to wait for).
                if (joinedLogged) {
                    log("left");
                    quitTimer = 1.5f;
                }
            }
            default -> { }
        }
    }

    /**
     * Runs every frame that has a session. The client logs its join once; the host diffs
     * knownPlayers against the session to log joins and leaves; then death, respawn, frag and
     * award edges are logged for the local player.
     */
    private void trackPlayers(MultiplayerSession session, boolean host) {
        if (!host && !joinedLogged && session.joined) {
            joinedLogged = true;
            log("joined id=" + session.localId + (session.inLobby ? " (lobby)" : " (match running)"));
        }
        if (host) {
            for (RemotePlayer remote : session.players.values()) {
                if (!knownPlayers.containsKey(remote.id)) {
                    knownPlayers.put(remote.id, remote.name);
                    log("joined " + remote.name);
                }
            }
            // Removes entries whose ids left the session and logs each of them once.
            knownPlayers.entrySet().removeIf(entry -> {
                if (session.players.containsKey(entry.getKey())) return false;
                log("left " + entry.getValue());
                return true;
            });
        }
        // Logs only on the frame the state enters DEAD. A negative killerId is reported as
        // "world".
        if (game.state == Game.GameState.DEAD && lastState != Game.GameState.DEAD) {
            log("died by=" + (game.killerId >= 0 ? game.playerName(game.killerId) : "world")
                + " frags=" + game.localFrags + " deaths=" + game.localDeaths);
            scheduleScreenshot("dead", 0.8f);
        }
        if (lastState == Game.GameState.DEAD && game.state == Game.GameState.PLAYING) log("respawned");
        lastState = game.state;
        // Any rise is logged with the new total; a drop, such as a reset, just moves the baseline.
        if (game.localFrags > lastFrags) log("frag total=" + game.localFrags);
        lastFrags = game.localFrags;
        // At most one new award name per frame. Scheduling it replaces any shot still pending,
        // including an earlier award's.
        String award = pollAwardShot();
        if (award != null) {
            scheduleScreenshot(award, 2.45f);
        }
        // victorySeen is set after this check. So the shot needs the awards showing on an
        // earlier frame and gone now, and it is taken once per results phase.
        if (!awardShotsPending() && victorySeen && !victoryLogged) {
            // the awards page has closed: take the victory shot once
            victoryLogged = true;
            scheduleScreenshot("victory-after-potm", 2.2f);
        }
        if (awardShotsPending()) victorySeen = true;
    }

    /** The results page is up with the round's awards (the session's tally). */
    private boolean awardsShowing() {
        // True only while the results tally is showing and has at least one award.
        return game.session != null && game.session.worldState.showingTally && !game.session.worldState.awards.isEmpty();
    }

    /** Awards of the results page still wait for their screenshot (the bot's award round). */
    private boolean awardShotsPending() {
        // Compares the count of award kinds already handed out as shots with the number of awards;
        // it is false whenever the awards are not showing.
        return awardsShowing() && shotAwards.size() < game.session.worldState.awards.size();
    }

    /** One screenshot name per award while the results show ("award-<kind>"), each once per results page; null otherwise. */
    private String pollAwardShot() {
        // Clearing here means the next results page hands out every award kind again.
        if (!awardsShowing()) {
            shotAwards.clear();
            return null;
        }
        for (Scoreboard.Award award : game.session.worldState.awards)
            if (shotAwards.add(award.kind())) return "award-" + award.kind();
        return null;
    }

    private final java.util.Set<Integer> shotAwards = new java.util.HashSet<>();

    /** Host drives the whole flow through the same callbacks the GUI buttons call. */
    private void handlePhaseActions(MultiplayerSession session) {
        // The host's offline flow: start the match once everyone is ready, back out of co-op,
        // press ready for the rematch, and quit once alone in the second match.
        if (session == null) return;
        switch (phase) {
            case "lobby" -> {
                boolean allReady = session.players.values().stream()
                    .anyMatch(p -> p.id != game.localPlayerId())
                    && session.players.values().stream().allMatch(p -> p.ready);
                // Lobby actions stop after two matches, so returning to the lobby a third time
                // starts nothing.
                if (allReady && phaseTime > 1f && matchCount < 2 && !phaseStarted) {
                    phaseStarted = true;
                    takeScreenshot("lobby");
                }
                if (allReady && phaseTime > 1.8f && matchCount < 2 && !actionDone) {
                    actionDone = true;
                    log(matchCount == 0 ? "start_pressed" : "restart_pressed");
                    game.post(game.actions::joinHostedWorld);
                }
            }
            case "match" -> {
                maybeStartFight();
                // co-op: fight a while, then back out
                float coopLimit = Tuning.coopTime > 0 ? Tuning.coopTime : 30;
                if (!session.creative && matchCount == 1 && phaseTime > coopLimit && !actionDone) {
                    actionDone = true;
                    log("back_to_lobby_pressed");
                    game.post(game.actions::stopHosting);
                }
                // In the second match, once every remaining player is the host itself and 2
                // seconds have passed, the host takes a shot and quits.
                if (matchCount >= 2
                    && session.players.values().stream().allMatch(p -> p.id == game.localPlayerId())
                    && phaseTime > 2f) {
                    takeScreenshot("left");
                    quitTimer = 1.5f;
                }
            }
            case "results" -> {
                // rematch once the ceremony has been gone for a moment
                if (awardShotsPending()) resultsTimer = 0;
                else resultsTimer += game.frameDelta;
                if (phaseTime > 3.5f && resultsTimer > 3.5f && !actionDone) {
                    actionDone = true;
                    log("rematch_pressed ready=" + session.worldState.readyIds.size()
                        + "/" + session.players.size());
                    // Reads game.session when the posted task runs rather than capturing the
                    // current one.
                    game.post(() -> game.session.setReady(true));
                }
            }
            default -> { }
        }
    }

    /**
     * The client's offline flow: reconnect until joined, force one death in co-op, ready up on
     * results, and leave during the rematch.
     */
    private void handleOfflineFlow(MultiplayerSession session) {
        switch (phase) {
            case "offline" -> {
                // Retries the host connection every 1.5 seconds, up to 20 times, until a join has
                // been logged.
                if (!joinedLogged && phaseTime > 1.5f && retryCount < 20) {
                    retryCount++;
                    phaseTime = 0;
                    log("retry " + retryCount);
                    game.post(game.actions::connectToHost);
                }
            }
            case "match" -> {
                maybeStartFight();
                // The forced death runs once, 10 seconds into the first co-op match, only while
                // playing and only when noDeath is off.
                if (!session.creative && matchCount == 1 && !forceDeathDone && !noDeath
                    && phaseTime > 10f && game.state == Game.GameState.PLAYING) {
                    forceDeathDone = true;
                    log("force_death");
                    game.lastAttacker = -1;
                    // Zeroing invulnerability lets the 1000 damage land even if a spawn grace
                    // period is still running.
                    game.player.invulnerableTime = 0;
                    game.combat.takeDamage(1000);
                }
                // after the rematch the client leaves
                if (matchCount >= 2 && phaseTime > 12f && !actionDone) {
                    actionDone = true;
                    log("leave_pressed");
                    game.post(game.actions::leaveGame);
                }
            }
            case "results" -> {
                // readyPressed is never reset, so the client presses ready only on its first
                // results page.
                if (phaseTime > 1.2f && !readyPressed) {
                    readyPressed = true;
                    log("ready_pressed");
                    game.post(() -> game.session.setReady(true));
                }
            }
            default -> { }
        }
    }

    private void maybeStartFight() {
        // the first match waits longer before its screenshot than later ones
        if (phaseTime > (matchCount == 1 ? 14 : 5) && !phaseStarted) {
            phaseStarted = true;
            takeScreenshot(matchCount == 1 ? "fight" : "rematch");
        }
    }

    private void scheduleScreenshot(String reason, float delay) {
        screenshotReason = reason;
        screenshotTimer = delay;
    }

    private void takeScreenshot(String reason) {
        // Only sets the path for game.screenshot to pick up, and does nothing without a screenshot
        // path. For a base of "out/shot.PNG" and the third shot with reason "lobby", the path
        // becomes "out/shot-3-lobby.png".
        String base = game.launchOptions.screenshotPath();
        if (base == null) return;
        if (base.toLowerCase(Locale.ROOT).endsWith(".png")) base = base.substring(0, base.length() - 4);
        // The pre-increment numbers the first shot 1, and the number keeps shots with the same
        // reason from sharing a name.
        game.screenshot.path = base + "-" + ++screenshotCount + "-" + reason + ".png";
        log("screenshot " + game.screenshot.path);
    }
}
