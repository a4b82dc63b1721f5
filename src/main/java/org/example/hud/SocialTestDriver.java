package org.example.hud;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.example.Localization;
import org.lwjgl.glfw.GLFW;

/**
 * Drives one client through the party and social flows chosen by the `cragnarok.socialTest`
 * property and writes a SOCIAL log line for each step.
 *
 *   quick-host & quick-client / invite-host & invite-client (+ socialTest.codeFile): the
 *     invite client first sends a bogus code and expects srv.no_such_code, then joins with the
 *     code the host wrote to the file.
 *   reconnect-host & reconnect-client: the client reports once it is back in the match after
 *     the scheduled drop (cragnarok.dropAt).
 *   migrate-host & migrate-client / migrate-member: the host leaves at leaveAt (socialTest.leave:
 *     quit, kill or vanish) and the others report once they are in a new match state.
 */
final class SocialTestDriver {
    static final String socialTest = System.getProperty("cragnarok.socialTest");
    static final boolean socialTestEnabled = socialTest != null;

    // Optional coordination file for the invite-code flow.
    private static final String codeFile = System.getProperty("cragnarok.socialTest.codeFile");

    // migrate-host: when to hand off, and how.
    private static final float leaveAt = Float.parseFloat(System.getProperty("cragnarok.socialTest.leaveAt", "20"));
    private static final String leaveMode = System.getProperty("cragnarok.socialTest.leave", "quit");
    // reconnect-client: the tick of the scheduled drop (-1 none).
    private static final int dropAt = Integer.getInteger("cragnarok.dropAt", -1);

    /**
     * True only when the property is "true", ignoring case.
     */
    private static final boolean coop = Boolean.getBoolean("cragnarok.socialTest.coop");
    private boolean coopMigrated;

    private final Game game;

    private boolean retrying;
    private boolean codeSent, codeRequested;
    private boolean startPressed, matchStarted, resultsLogged, lobbyLogged, reconnectLogged;

    /** Seconds since the driver started. */
    private float elapsed;

    // Current phase and the time spent in it.
    private float phaseTime;
    private float leaveTimer = -1f;
    private float matchTime;
    private int fragsSnapshot = -1;
    private int retries;
    private float retryTimer;
    private float connectTimer;
    private String phase = "";
    private boolean hostLeft, dropped;

    SocialTestDriver(Game game) {
        this.game = game;
    }

    /** SOCIAL / MPTEST log lines. */
    static void log(String message) {
        // When both tests are enabled, the SOCIAL prefix wins.
        if (socialTestEnabled || MpTestBot.mpTestEnabled)
            System.out.println((socialTestEnabled ? "SOCIAL " : "MPTEST ") + message);
    }

    static void writeInviteCode(String code) {
        if (socialTestEnabled && codeFile != null && socialTest.startsWith("invite-host"))
            try {
                // writeString truncates an existing file, so a reader can briefly see it empty.
                Files.writeString(Path.of(codeFile), code, StandardCharsets.UTF_8);
                log("code_written " + code);
            } catch (Exception e) {
                log("code_write_failed " + e);
            }
    }

    private boolean matchesMode(String mode) {
        return socialTest.equals(mode);
    }

    // Time since the match state's stamp changed during a match; negative until then.
    private float migrationTimer = -1f;

    /** Advances the driver by dt seconds. */
    void tick(float dt) {
        if (!socialTestEnabled)
            return;
        elapsed += dt;
        // The scheduled drop: the link to the lobby server, which relays the match, is cut at tick dropAt.
        if (!dropped && dropAt >= 0 && game.tickCount > dropAt) {
            dropped = true;
            log("drop at tick " + game.tickCount);
            game.online.close();
        }
        MultiplayerSession session = game.session;
        MatchState matchState = game.matchState;

        // Log each phase change.
        String currentPhase = session == null ? "offline"
                : !session.joined ? "connecting"
                        : session.inLobby ? "lobby" : session.worldState.finished ? "results" : "match";
        if (!currentPhase.equals(phase)) {
            log("phase " + currentPhase + (session != null && !session.remote ? " (host)" : ""));
            phase = currentPhase;
            phaseTime = 0;
        } else {
            phaseTime += dt;
        }

        // A negative leaveTimer means no exit is scheduled. Once one is set, every later tick only
        // counts down and then closes the window. For example, 0.2f closes it after about 0.2 s.
        if (leaveTimer >= 0) {
            if ((leaveTimer -= dt) < 0) {
                log("done");
                GLFW.glfwSetWindowShouldClose(game.window, true);
            }
            return;
        }
        // Retry the connection every two seconds (at most 15 times) while no match state exists.
        boolean retry = retrying && matchState == null && game.lobby == null && !matchStarted
                && (retryTimer += dt) > 2f && retries < 15;
        // && binds tighter than ||, so the first connect fires once tickCount passes 20 and every
        // later attempt comes only from the retry condition. After 15 retries the driver stops
        // reconnecting.
        if (!retrying && game.tickCount > 20 || retry) {
            if (retrying)
                log("retry " + ++retries);
            retrying = true;
            retryTimer = 0;
            // The cragnarok.server property overrides the configured address, and the config value
            // is kept when the property is unset.
            game.settings.server = System.getProperty("cragnarok.server", game.settings.server);
            if (socialTest.startsWith("quick"))
                game.runLater(() -> game.actions.quickPlay(true));
            else
                game.runLater(game::connectOnline);
            return;
        }
        // Logged in at the lobby server (its WELCOME brought the profile); a lobby comes after.
        if (matchState == null || matchState.profile == null)
            return;

        // Outside a lobby every path returns below; a member of a lobby goes on to the lobby,
        // match and results handling like its host.
        if (!matchState.isHost()) {
            // Clients waiting for the host's "SOCIAL" entry join it once it shows up and poll
            // until then.
            if ((matchesMode("reconnect-client") || matchesMode("migrate-client") || matchesMode("migrate-member"))
                    && !codeSent) {
                // The host's entry: its lobby "SOCIAL" in the server's list of open lobbies.
                if (matchState.rooms.stream().anyMatch(room -> room.name().equals("SOCIAL"))) {
                    codeSent = true;
                    matchState.versus = !coop;
                    game.runLater(() -> matchState.join("SOCIAL", ""));
                } else if ((connectTimer += dt) > 1.5f) {
                    connectTimer = 0;
                    matchState.refresh();
                }
            }
            // Hosts create the "SOCIAL" room; only invite-host protects it with a code.
            else if ((matchesMode("invite-host") || matchesMode("reconnect-host")
                    || matchesMode("migrate-host")) && !codeSent) {
                codeSent = true;
                String code = matchesMode("invite-host") ? "secret" : "";
                game.runLater(
                        () -> matchState.createLobby("SOCIAL", !coop, -1, 6, code, false));
            } else if (matchesMode("invite-client") && codeFile != null) {
                // Send a bogus code first and expect it to be rejected, then join with the host's code.
                if (!codeRequested) {
                    codeRequested = true;
                    game.runLater(() -> game.online.join("ZZZZ22", ""));
                } else if ("srv.no_such_code".equals(matchState.error)) {
                    matchState.error = "";
                    log("bad_code rejected ok");
                } else if (!codeSent)
                    try {
                        Path path = Path.of(codeFile);
                        if (Files.exists(path)) {
                            String code = Files.readString(path, StandardCharsets.UTF_8).trim();
                            if (!code.isEmpty()) {
                                codeSent = true;
                                log("code_read " + code);
                                // Locale.ROOT keeps the lowercasing independent of the machine's
                                // locale.
                                game.runLater(() -> game.online.join(code.toLowerCase(Locale.ROOT), ""));
                            }
                            // An empty file (mid-write) just gets retried.
                        }
                    } catch (Exception ignored) {
                    }
            }
            if (!matchState.isJoined())
                return;
        }

        // Remember the stamp of the first match state seen here.
        if (sessionStamp < 0)
            sessionStamp = matchState.hostStamp();
        if (session != null && session.joined) {
            boolean host = !session.remote;
            switch (phase) {
                case "lobby":
                    if (coop && matchStarted && !coopMigrated && stampChanged()
                            && (matchesMode("migrate-client") || matchesMode("migrate-member"))) {
                        coopMigrated = true;
                        log("migration ok: co-op back in the lobby"
                                + (host ? " (hosting)" : "") + " status="
                                + Localization.decodeTemplate(game.network.statusText));
                        setScreenshotTag("coop-lobby");
                        // The host stays a little longer than members before closing.
                        leaveTimer = host ? 8f : 5f;
                        return;
                    }
                    if (!lobbyLogged && phaseTime > 1.5f) {
                        lobbyLogged = true;
                        log((host ? "lobby_host" : "lobby_member") + " lobby=" + matchState.lobbyName
                                + " code=" + game.online.roomCode + " members=" + matchState.members.size());
                        setScreenshotTag("lobby");
                    }
                    // Bots never press ready, so they don't hold up the start.
                    int startMembers = socialTest.startsWith("migrate") ? 3 : 2;
                    if (host && !startPressed && matchState.members.size() >= startMembers && phaseTime > 3f
                            && session.players.values().stream()
                            .allMatch(p -> p.ready || p.name.endsWith(" [BOT]"))) {
                        startPressed = true;
                        log("start_pressed players=" + matchState.members.size());
                        game.runLater(game.actions::joinHostedWorld);
                    }
                    break;
                case "match":
                    matchTime += dt;
                    if (!matchStarted) {
                        matchStarted = true;
                        log("match_start" + (host ? " (host)" : ""));
                    }
                    if (matchesMode("reconnect-client") && game.lobby != null)
                        fragsSnapshot = game.localFrags;
                    if (matchesMode("reconnect-client") && !reconnectLogged && elapsed > 5f
                            && phaseTime > 3f && shouldDrop()) {
                        reconnectLogged = true;
                        log("reconnect ok: back in the match, frags=" + game.localFrags
                                + " deaths=" + game.localDeaths);
                        setScreenshotTag("back");
                    }
                    // matchTime grows only during the "match" phase and is never reset. With the
                    // default leaveAt of 20, the host leaves after 20 s of total match time.
                    if (matchesMode("migrate-host") && matchTime > leaveAt && !hostLeft) {
                        hostLeft = true;
                        log("host_leaves how=" + leaveMode + " time_left="
                                + Math.round(session.worldState.timeLeft) + " wave=" + game.wave
                                + " at_ms=" + System.currentTimeMillis());
                        switch (leaveMode) {
                            case "kill":
                                // Exit at once without a clean disconnect.
                                System.out.flush();
                                Runtime.getRuntime().halt(0);
                                break;
                            case "vanish":
                                // Close the connection but keep the process running.
                                game.matchState.close();
                                leaveTimer = 8f;
                                break;
                            default:
                                setScreenshotTag("host-leaves");
                                leaveTimer = 0.2f;
                                break;
                        }
                    }
                    // The migration clock starts on the first tick the stamp differs from
                    // sessionStamp and then keeps running. Migration is reported only after more
                    // than 4 s of that and more than 4 s in the phase.
                    if (stampChanged() && migrationTimer < 0.0f)
                        migrationTimer = 0.0f;
                    if (migrationTimer >= 0.0f)
                        migrationTimer += dt;
                    if ((matchesMode("migrate-client") || matchesMode("migrate-member")) && !reconnectLogged
                            && phaseTime > 4f && stampChanged() && migrationTimer > 4f) {
                        reconnectLogged = true;
                        log((host ? "migration ok: hosting the match"
                                : "migration ok: back in the match")
                                + ", time_left=" + Math.round(session.worldState.timeLeft)
                                + " frags=" + game.localFrags + " others=" + session.players.size());
                        setScreenshotTag("migrated");
                        leaveTimer = host ? 12f : 8f;
                    }
                    break;
                case "results":
                    if (!resultsLogged) {
                        resultsLogged = true;
                        StringBuilder rows = new StringBuilder("match_end rows=");
                        for (Scoreboard.ScoreRow row : session.worldState.rows)
                            rows.append(row.name()).append(' ').append(row.kills()).append('/')
                                    .append(row.deaths()).append("; ");
                        log(rows.toString());
                        // The window closes 3 s after the scoreboard is logged.
                        leaveTimer = 3f;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /** Whether the scheduled drop (cragnarok.dropAt) lies more than 60 ticks back. */
    private boolean shouldDrop() {
        int at = Integer.getInteger("cragnarok.dropAt", -1);
        // A missing or unparsable property gives -1, which means no drop, so this returns false.
        // With dropAt=600, it is true from tick 661.
        return at >= 0 && game.tickCount > at + 60;
    }

    // Stamp of the first match state seen in a lobby or match.
    private int sessionStamp = -1;

    /** Whether the current match state's stamp differs from the remembered one. */
    private boolean stampChanged() {
        // A negative stamp on either side counts as unknown, never as a change.
        return game.matchState != null && sessionStamp >= 0 && game.matchState.hostStamp() >= 0
                && game.matchState.hostStamp() != sessionStamp;
    }

    /** Sets the pending screenshot path to the capture path with the tag appended. */
    private void setScreenshotTag(String tag) {
        String path = game.launchOptions.screenshotPath();
        if (path == null)
            return;
        // replace swaps every ".png" in the path, so "shot.png" becomes "shot-lobby.png". A path
        // without ".png" is used unchanged.
        game.screenshot.path = path.replace(".png", "-" + tag + ".png");
    }

}
