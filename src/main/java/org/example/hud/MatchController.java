package org.example.hud;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.example.VersionInfo;
import org.example.portmap.PacketReader;
import org.example.portmap.PacketCodec.PacketWriter;
import org.example.render.Canvas;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

/**
 * Tracks the local match: books results and personal bests, reports
 * achievement events, keeps the spectator list in sync over the session
 * and runs the debug hooks driven by system properties.
 */
final class MatchController {
        /**
         * Packets are matched on this type; handlePacket and handlePacketForPlayer return false
         * for any other type, so the caller can try other handlers.
         */
        static final int PACKET_HEADER = 0x56;
        /**
         * The byte after the header is the sub-type that handlePacket switches on: 0 stats, 1
         * event credit, 2 spectator join, 3 spectator list.
         */
        static PacketWriter newPacket(int type) {
                return new PacketWriter(PACKET_HEADER).writeByte(type);
        }
    /**
     * These serve both as result codes (0 win, 1 loss, 2 final scoreboard, 3 abandoned) and as
     * resultMode values; MODE_NONE - 1 gives -1 for "no id".
     */
    static final int MODE_NONE = 0;
    static final int MODE_ONE = 1;
    static final int MODE_TWO = 2;
    static final int MODE_THREE = 3;

        final Game game;
    /** Local match records. */
        final StatsStore matchStats = new StatsStore();
        final AchievementTracker achievementTracker;
    final MatchStats scoreboard;
        final Scoreboard2 spectatorView;
    final ChronicleMenu chronicle;
        final Spectator spectator;
        final PhotoMode photoMode;
        final MenuScreen lobbyPanel;
    final UpdateChecker updateChecker;
        /**
         * Insertion order matters: the broadcast in updateSpectators sends only the first 64 ids
         * in join order.
         */
        final Set<Integer> spectatorIds = new LinkedHashSet<>();
    /** Spectator flag as last announced by the host. */
    private boolean spectatorsAllowed;
    private float spectatorTimer;
        private boolean matchActive;
    /** Result is known; it is booked once the short wait in updateResults ends. */
    private boolean resultShown;
    /** Snapshot of game.isOnline() at match start. */
    private boolean teamMode;
    private int resultMode;
    /** Whether stats are reported when the match ends; set at match start. */
    private boolean reportStats;
    private float resultTimer;
    private int resultCode;
    private long matchStartMillis;
        private Missions.Mission lastMission;
        private int killStreak;
        private int lastScore;
    private boolean wasInLobby;
    private boolean wasDead;
        private int startTick = -1;

    MatchController(Game game) {
        this.game = game;
        // The saved records are read at start: a run booked before any menu showed them kept only its own.
        matchStats.refresh();
        achievementTracker = new AchievementTracker(game, matchStats);
        scoreboard = new MatchStats(game, this);
        spectatorView = new Scoreboard2(game, this);
        chronicle = new ChronicleMenu(game, this);
        spectator = new Spectator(game, this);
        photoMode = new PhotoMode(game, this);
        lobbyPanel = new MenuScreen(game, this);
        updateChecker = new UpdateChecker(game, this);
    }

        /**
         * HUD, lobby and photo mode keep updating while paused; match time, results, kill stats
         * and spectators stop at the paused return.
         */
        void tick(float dt) {
        float frame = game.frameDelta;

        matchStats.update(frame);
        if (!game.input.isActionDown(KeyBinding.SCOREBOARD)) {
            spectatorView.reset();
        }
        achievementTracker.notifier.update(frame);

                updateChecker.tick(frame);
                        lobbyPanel.update(frame);
                        photoMode.update(frame);

        // A run's outcome page pauses the game: its result is booked all the same.
        if (game.paused) { updateResults(dt); return; }

        // Match time only advances outside the menu while a match is running.
        scoreboard.tick(game.state == Game.GameState.MENU || !isMatchRunning() ? 0f : dt);
                updateResults(dt);
        updateKillStats();
        spectator.update(dt);

        if (game.hasSession()) {
            updateSpectators();
        }

                // Debug hooks driven by system properties.
        runDebugHooks();
    }

    /** Whether a match is currently running. */

    boolean isMatchRunning() {
        // && binds tighter than ||, so this is false with no run, or in the menu when there is no
        // live session.
        if (game.run == null || game.state == Game.GameState.MENU && (game.session == null || game.session.ended())) {
            return false;
        }
        // Without a session, a run counts as running whenever the game is not in the menu.
        if (game.session == null) {
            return game.state != Game.GameState.MENU;
        }
                return game.session.isActive() && !game.session.ended() && !game.session.scoreboard.finished;
        }
    /** Starts tracking a new match, closing a still running one as a draw first. */

    void startMatch() {
        // Only the first start is kept; the holdTab debug hook counts ticks from it.
        if (startTick < 0) startTick = game.tickCount;
        if (matchActive) finishMatch(MODE_THREE);

        // In spectator mode the previous match is still closed, but no new one starts and
        // matchActive stays false.
        if (isSpectatorMode()) return;

        scoreboard.reset();
        matchActive = true;
        teamMode = game.isOnline();
                reportStats = !game.inLobby();
        // Without a session 0, offline session 1, online first person 3, other online 2.
        resultMode = game.session == null ? MODE_NONE
                                                : !game.isOnline() ? MODE_ONE
                : !game.thirdPerson ? MODE_THREE : MODE_TWO;
                resultShown = false;
        matchStartMillis = System.currentTimeMillis();
        // Clears the cheat start time, so sendBossStats reports no time until cheats are switched
        // on again.
        lastHealthSample = -1f;
        // Baseline so XP gained before this match is not reported as event 18.
        lastScore = game.xp;
        wasInLobby = false;
        wasDead = false;
                spectator.reset();
        // A session clears the list and zeroes the timer, so the next update broadcasts at once; a
        // lobby only clears the list.
        if (game.hasSession()) {
                        spectatorIds.clear();
            spectatorTimer = 0f;
        } else if (game.inLobby()) {
            spectatorIds.clear();
        }
        // Both branches require game.run, so run.lastPos is only read on a non-null run.
        if ((game.run != null && game.screenshot.path == null
                                            || game.run != null && DevTestHarness.quiet)
                && game.run.lastPos == null) {
            sendStat(23, game.world.preset.ordinal());
        }
    }

    private void updateResults(float dt) {
        if (!matchActive) return;

        // Result already known: book it after a short wait.
        if (resultShown) {
            resultTimer += game.frameDelta;
            // Outside a lobby the result is booked on the next frame; in a lobby it waits for the
            // scoreboard to finish or 1.5 time units of frameDelta.
            if (!game.inLobby() || scoreboard.finished || resultTimer > 1.5f) {
                finishMatch(resultCode);
            }
            return;
        }

        // -1 means no result yet. Checks run in order: finished online scoreboard, victory, loss,
        // offline return to menu, ended session.
        int code = -1;
        if (game.session != null && game.isOnline() && game.session.scoreboard.finished) {
            code = computeResultCode();
        } else if (game.match.phase == RunManager.RunPhase.VICTORY) {
            code = MODE_NONE;
        } else if (game.match.phase == RunManager.RunPhase.LOST) {
            code = MODE_ONE;
        } else if (game.session == null && game.state == Game.GameState.MENU) {
            code = MODE_THREE;
        } else if (game.session != null && game.session.ended()) {
            code = MODE_THREE;
        }
        if (code < 0) return;

        // Kept here because finishMatch runs later, by which time the match config may have
        // changed.
        lastMission = game.match.economy.mission;
        // Stats are pushed unless this is an online session whose scoreboard is already over.
        if (game.hasSession() && (!game.isOnline() || !game.session.scoreboard.finished)) {
            game.session.send(scoreboard.toPacket(true));
        }
        resultShown = true;
        resultTimer = 0f;
        resultCode = code;
    }

    /**
     * The result code of a finished session: 0 win, 1 loss, 2 when the
     * scoreboard reports {@link Scoreboard#isFinal()}.
     */
    private int computeResultCode() {
        Scoreboard row = game.session.scoreboard;
        // A settings override for this player wins over whatever the scoreboard says.
        Boolean mine = game.settings.override(row.playerKey);
        if (mine != null) return mine ? MODE_NONE : MODE_ONE;
        if (row.isFinal()) return MODE_TWO;
        // Any winner other than the local player, including none, counts as a loss.
        return row.winnerId() == game.localId() ? MODE_NONE : MODE_ONE;
    }

    /** Sends the current match stats to the session. */
        void refreshRewards() {
        if (game.hasSession()) game.session.send(scoreboard.toPacket(true));
    }

    private void finishMatch(int result) {
        // Flags are cleared before the early returns, so a skipped match still ends.
        matchActive = false;
        resultShown = false;
        scoreboard.tracking = false;
        MatchStats.PlayerStats local = scoreboard.localStats();
        boolean spectating = spectatorIds.contains(game.localId());
        // Rounded, so 29.6 seconds becomes 30 and passes the 30 second filter.
        int seconds = Math.round(scoreboard.elapsed);

        // A draw under 30 seconds without kills or deaths is not booked.
        if (result == MODE_THREE && local.kills == 0 && local.deaths == 0
                && seconds < 30) {
            return;
        }
        // Spectated without kills or deaths: not booked either.
        if (spectating && local.kills == 0 && local.deaths == 0) {
            return;
        }

        int mode = resultMode;
        boolean team = teamMode;
        int rank = 0;
        // At least 1, so a record never has zero entrants.
        int entrants = Math.max(1, scoreboard.players.size());
        // rank stays 0 when unranked; otherwise it is 1-based, and the last matching row decides
        // it.
        if (game.session != null && team) {
            List<Scoreboard.ScoreRow> rows = game.session.scoreboard.rows;
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i).playerId() == game.localId()) rank = Scoreboard.rankOf(rows, i) + 1;
            }
            entrants = Math.max(entrants, rows.size());
        }

        // Team matches book a peak of 0, which also skips event 18 below.
        int peak = team ? 0 : Math.max(game.xp, game.match.bestWave);
                String map = game.run == null ? "" : game.world.preset.getKeyPrefix() + ".title";
                StatsStore.StatRecord record = new StatsStore.StatRecord(System.currentTimeMillis(),
                                                mode, map, game.world.levelId(), result, rank, entrants,
                local.kills, local.deaths, local.assists,
                Math.round(local.damage), team ? 0 : game.score, peak, seconds, local.favoriteWeapon());

        matchStats.add(record);
                MpTestBot.log("pb match_booked mode=" + mode + " result=" + result
                        + " kills=" + local.kills + " deaths=" + local.deaths
                        + " assists=" + local.assists);
        achievementTracker.recordBest(AchievementTracker.RecordType.MOST_KILLS, local.kills);
        achievementTracker.recordBest(AchievementTracker.RecordType.MOST_DAMAGE, Math.round(local.damage));
        achievementTracker.recordBest(AchievementTracker.RecordType.MOST_ASSISTS, local.assists);
        achievementTracker.recordBest(AchievementTracker.RecordType.LONGEST_KILL, Math.round(local.longestShot));
        if (!team) achievementTracker.recordBest(AchievementTracker.RecordType.BEST_SCORE, game.score);
        if (team) achievementTracker.recordBest(AchievementTracker.RecordType.MOST_FRAGS, local.kills);
        if (!team && peak > 0) achievementTracker.recordEvent(18, peak);
        sendStat(25, Math.round(local.damage));
        sendStat(22, 0);
        if (result == MODE_NONE && !team) sendStat(19, game.match.difficulty);
        // Wins, losses and final results report the map; abandoned matches (3) do not.
        if (result <= MODE_TWO) sendStat(27, game.world.levelId());
        if (result == MODE_NONE && !team && lastMission != null) {
            // Low bits hold the kind ordinal, 0x100 flags a bonus; kind 3 with bonus gives 259.
            sendStat(26, lastMission.kind().ordinal()
                    | (lastMission.hasBonus() ? 0x100 : 0));
        }
        if (result == MODE_NONE && mode == MODE_THREE) {
            sendStat(28, 0);
        }
        if (result == MODE_NONE && team) {
            sendStat(20, 0);
            // Won without dying.
            if (local.deaths == 0) sendStat(21, 0);
        }
        matchStats.flush();
        // reportStats was fixed at match start, so leaving the lobby mid-match does not change it.
        if (reportStats) updateChecker.reportWeaponStats(mode, scoreboard);
    }

    private float lastHealthSample = -1f;
        private void updateKillStats() {
        if (!matchActive) return;

        int combo = game.combo.level();
        // Reported when a combo first appears, not again until it drops back to zero.
        if (combo != 0 && killStreak == MODE_NONE) sendStat(14, combo);
        killStreak = combo;

        boolean held = game.input.isActionDown(KeyBinding.SKILL);
        // Event 17 fires when the hero key is released while alive and playing in a running match.
        if (wasInLobby && !held && isMatchRunning()
                && game.player.health > 0 && game.state == Game.GameState.PLAYING) {
            sendStat(17, 0);
        }
        wasInLobby = held;
        // Offline only; each XP rise during an active match reports the new total.
        if (!game.isOnline() && game.xp > lastScore && game.match.isActive()) {
            sendStat(18, game.xp);
        }
        lastScore = game.xp;

        // Game time at which cheats were switched on, -1 while they are off.
        if (game.cheats.enabled && lastHealthSample < 0) {
            lastHealthSample = game.gameTime;
        }
        if (!game.cheats.enabled) lastHealthSample = -1f;

        // Count a local death once, on the transition into DEAD, and only without a session.
        boolean dead = game.state == Game.GameState.DEAD && game.player.health <= 0;
        if (dead && !wasDead && game.session == null && game.hudVisible) {
            Game.DeathInfo d = game.deathInfo;
            // Source and killer are -1 when no death info is available.
            scoreboard.recordDeath(game.localId(), MODE_NONE - 1,
                    d == null ? MODE_NONE - 1 : d.killerId(),
                    d != null && d.headshot(), game.player.position);
        }
        wasDead = dead;
    }

    void sendStat(int event, int value) {
        if (isSpectatorMode()) return;
        achievementTracker.recordEvent(event, value);
    }

    /** Credits an event to a player: the local one directly, others over the session. */
    void sendPlayerStat(int playerId, int event, int value) {
        if (isSpectatorMode()) return;
        if (playerId == game.localId()) {
            achievementTracker.recordEvent(event, value);
        } else if (game.hasSession()) {
            RemotePlayer player = game.session.playerById(playerId);
            if (player != null && player.input != null) {
                // The receiver books this in handlePacket case 1. Players without input get
                // nothing.
                player.input.send(newPacket(1).writeByte(event).writeInt(value));
            }
        }
    }

    void onEnemyHit(Enemy enemy, int playerId, float amount) {
        if (isSuppressed(enemy)) return;
        scoreboard.recordDamage(enemy, playerId, amount);
    }

    void recordEnemyKill(Enemy enemy, int playerId, boolean headshot) {
        if (isSuppressed(enemy)) return;
        scoreboard.recordKill(enemy, playerId, headshot, game.weaponIndex);
    }

    /**
     * Wave-spawned enemies never count toward stats.
     */
    private boolean isSuppressed(Enemy enemy) {
        return enemy.fromWave || isSpectatorMode();
    }

    private boolean isSpectatorMode() {
        return game.cinematic.isActive() || game.run != null && game.run.finished;
    }

    void onEnemyDown(Enemy enemy, int playerId) {
        if (isSuppressed(enemy)) return;
        // Down counts as a non-headshot kill plus a flat 50 score.
        scoreboard.recordKill(enemy, playerId, false, 64);
        scoreboard.recordScore(playerId, 50f);
        sendPlayerStat(playerId, 9, MODE_NONE);
    }

    void onGruntDown(Enemy enemy, int playerId) {
        if (enemy.type == Enemy.Type.GRUNT) sendPlayerStat(playerId, 8, MODE_NONE);
    }

    void sendRoundStart() {
        sendStat(10, 0);
    }

    /** Credits a boss kill to the local player and every session player. */
    void sendBossStats(BossController.BossType bossType) {
        if (bossType == null) return;
        // Ten per unit of game time since cheats came on: 4.27 gives 43. It is 0 with cheats off,
        // and then event 12 is not sent.
        int seconds = lastHealthSample >= 0 ? Math.round((game.gameTime - lastHealthSample) * 10) : 0;
        sendPlayerStat(game.localId(), 11, bossType.ordinal());
        if (seconds > 0) sendPlayerStat(game.localId(), 12, seconds);
        if (game.hasSession()) {
            // Players without input are skipped inside sendPlayerStat.
            for (RemotePlayer player : game.session.players.values()) {
                sendPlayerStat(player.playerId, 11, bossType.ordinal());
                if (seconds > 0) sendPlayerStat(player.playerId, 12, seconds);
            }
        }
    }



    void recordScore(int playerId, float amount) {
        if (isSpectatorMode()) return;
        scoreboard.recordScore(playerId, amount);
    }

    void recordAssist(int playerId, int targetId, float amount) {
        scoreboard.recordAssist(playerId, targetId, amount);
    }

    /** Records a death; without a position the player's current one is used. */
    void recordDeath(int playerId, int sourceId, int killerId, boolean headshot, Vector3f position) {
        Vector3f pos = position;
        if (pos == null) {
            // A remote player's position is only found through a session; otherwise the death is
            // recorded without one.
            pos = playerId == game.localId() ? game.player.position
                    : game.session != null && game.session.playerById(playerId) != null
                    ? game.session.playerById(playerId).position : null;
        }
        // Source ids are only kept online; offline they become -1.
        scoreboard.recordDeath(playerId, game.isOnline() ? sourceId : MODE_NONE - 1, killerId, headshot, pos);
    }

        void onSpectatorJoined(RemotePlayer player) {
        if (player.input == null) return;
        // game.session must be non-null here; it is dereferenced without a check.
        if (matchStats.enabled && !game.session.ended()
                && !game.session.scoreboard.finished) {
            spectatorIds.add(player.playerId);
            player.input.send(newPacket(2).writeBoolean(true));
            MpTestBot.log("pb spectator_joined id=" + player.playerId);
        }
                // The stats snapshot goes out while tracking even when the player was not added as
                // a spectator.
                if (scoreboard.tracking) player.input.send(scoreboard.toPacket(false));
        spectatorTimer = 0f;
    }

    private void updateSpectators() {
        spectatorTimer -= game.frameDelta;

                // Ids of players who left are dropped before they are marked or broadcast.
                spectatorIds.removeIf(id -> game.session.getPlayer(id) == null);

        for (int id : spectatorIds) {
            scoreboard.playerStats(id).bot = true;
            Building b = game.match.heroById(id);
            // alerted stops a building from being registered with the spawner twice.
            if (b != null && !b.alerted && !b.counted
                    && game.match.phase == RunManager.RunPhase.FIGHT) {
                b.alerted = true;
                game.match.spawner.register(b);
            }
        }

                // The spectator list goes out once per second, at most 64 ids.
                if (spectatorTimer <= 0f) {
            spectatorTimer = 1.0f;
            PacketWriter packet = newPacket(3).writeByte(matchStats.enabled ? 1 : 0)
                    .writeByte(Math.min(64, spectatorIds.size()));
            int count = 0;
            for (int id : spectatorIds) {
                if (count++ < 64) packet.writeByte(id);
            }
            game.session.send(packet);
        }
    }

        boolean isTeamVisible() {
        // While the session locks the flag, the host's announced value wins over the local
        // setting.
        return game.session != null && game.session.remote
                ? spectatorsAllowed : matchStats.enabled;
    }

    /** Sets the local spectator flag; ignored while the session locks it. */
    void setSpectatorsAllowed(boolean enabled) {
        if (game.session != null && game.session.remote) return;
        matchStats.setEnabled(enabled);
        spectatorTimer = 0f;
    }

    /** A player (the local one included) watches the match as a spectator. */
    boolean isSpectator(int playerId) {
        return spectatorIds.contains(playerId);
    }

        boolean isSpectatorOf(RemotePlayer player) {
        return spectatorIds.contains(player.playerId) || spectator.isViewingTarget(player);
    }

    /** Consumes a packet of this controller's type coming from a player. */
        boolean handlePacketForPlayer(RemotePlayer player, PacketReader reader) {
                        if (reader.type != PACKET_HEADER) return false;
        // Only the sub-type byte is consumed; the payload is ignored.
        reader.readUnsignedByte();
        return true;
    }

        boolean handlePacket(PacketReader reader) {
                        if (reader.type != PACKET_HEADER) return false;
        switch (reader.readUnsignedByte()) {
            case 0 -> scoreboard.load(reader);
            case 1 -> { // event credited to this player
                int event = reader.readUnsignedByte();
                int value = reader.readInt();
                                // Event numbers from 29 up that arrive over the wire are ignored.
                                if (event < 29) {
                    achievementTracker.recordEvent(event, value);
                }
            }
            case 2 -> { // joined as spectator
                if (reader.readBoolean()) {
                    spectatorIds.add(game.localId());
                    spectator.beginSpectate();
                }
            }
            case 3 -> { // host: spectator flag and spectator list
                                // Only bit 0 of the flag byte is used.
                                spectatorsAllowed = (reader.readUnsignedByte() & 1) != 0;
                int count = reader.readUnsignedByte();
                                // The host's list replaces the local one entirely.
                                spectatorIds.clear();
                for (int i = 0; i < count; i++) spectatorIds.add(reader.readUnsignedByte());
                for (int id : spectatorIds) scoreboard.playerStats(id).bot = true;
            }
            default -> {
            }
        }
        return true;
    }

        float[] sampleHeight(Vector3f pos, boolean skip) {
        if (skip) return null;
        float[] cam = photoMode.getCameraState(pos);
        // The photo mode camera wins; the spectator camera is the fallback.
        if (cam != null) return cam;
        return spectator.computeCamera(pos);
    }

        void resetHud() {
                photoMode.applyEffects();
            }

        void renderOverlay() {
        float partial = game.height / 900f;
                photoMode.render(partial);
        lobbyPanel.render(partial);
        if (game.session == null && game.state == Game.GameState.PLAYING
                && game.input.isActionDown(KeyBinding.SCOREBOARD) && isMatchRunning()) {
            spectatorView.drawBoard(partial);
        }
        // Achievement notices are hidden while a photo preview is ready.
        if (!photoMode.isPreviewReady()) achievementTracker.notifier.render(game.canvas, partial);
    }


    /** Handles a back press; true when something consumed it. */
        boolean handleBack() {
        // Back presses go to the lobby panel first, then photo mode, the chronicle, and finally
        // the scoreboard overlay.
        if (lobbyPanel.consumeBack()) return true;
        if (photoMode.isActive()) {
            photoMode.close();
            return true;
        }
        if (chronicle.visible) {
            chronicle.visible = false;
            return true;
        }
        return spectatorView.consumeOpen();
    }



    // -------------------------------------------------------------------
    // Debug hooks driven by system properties.
    // -------------------------------------------------------------------

    /** Passed to DebugSetup.runDebugAction on the first tick. */
    static final String pbScreenOverride = System.getProperty("cragnarok.pbScreen", "");

    /** From this tick on, unlocks one achievement every 100 ticks, at most six. */
    static final int achTestTarget = Integer.getInteger("cragnarok.achTest", -1);

    static final boolean achSample = Boolean.getBoolean("cragnarok.achSample");

    /** Tick on which DebugSetup.runFeatureTest runs. */
    static final int featTestTarget = Integer.getInteger("cragnarok.featTest", -1);

    /** Ticks after the first match start at which Tab is pressed. */
    static final int holdTabTarget = Integer.getInteger("cragnarok.holdTab", -1);
    private boolean debugHooksDone;

    private void runDebugHooks() {
        // With a target of 1000, ticks 1000 to 1500 unlock indices 0 to 5; with ten achievements
        // the picks are 0, 7, 4, 1, 8, 5.
        if (achTestTarget >= 0 && game.tickCount >= achTestTarget && (game.tickCount - achTestTarget) % 100 == 0) {
            int index = (game.tickCount - achTestTarget) / 100;
            AchievementTracker.Achievement[] list = AchievementTracker.Achievement.values();
            if (index < list.length && index < 6) {
                achievementTracker.unlock(list[(index * 7) % list.length]); // Spreads the picks across the set
            }
        }

        if (featTestTarget >= 0 && game.tickCount == featTestTarget) {
                        DebugSetup.runFeatureTest(this);
                    }
        // 258 is the GLFW key code for Tab.
        if (holdTabTarget >= 0 && startTick >= 0 && game.tickCount == startTick + holdTabTarget) {
            // The key is only pressed here; nothing in this class releases it.
            game.input.setKey(GLFW.GLFW_KEY_TAB, true);
        }
        // Forty ticks later the last screenshot path is reused for the tab capture.
        if (holdTabTarget >= 0 && startTick >= 0 && game.tickCount == startTick + holdTabTarget + 40
                && game.launchOptions.screenshotPath() != null) {
            game.screenshot.path = game.launchOptions.screenshotPath().replace(".png", "-tab.png");
        }

        // Everything below runs only once.
        if (debugHooksDone) return;
        // Set before the actions run, so they are not retried on a later tick.
        debugHooksDone = true;

        // Read on the first tick rather than cached with the other properties.
        if (Boolean.getBoolean("cragnarok.joinSpectator")) matchStats.setEnabled(true);

        if (achSample) {
                        DebugSetup.seedProgress(this);
                    }
                // Runs even when the property is unset, with the empty default.
                DebugSetup.runDebugAction(this, pbScreenOverride);
    }

    /**
     * Debug menu actions: 0 shows the next achievement notice, 1 refreshes
     * and opens the photo view when no session is active.
     */
    void handleMenuAction(int action) {
        if (action == 0) {
            AchievementTracker.Achievement[] list = AchievementTracker.Achievement.values();
            // The index keeps growing across calls and wraps through the list.
            achievementTracker.notifier.show(list[(tabCycleIndex++) % list.length]);
        } else if (action == 1 && game.session == null) {
            // Deferred through runLater instead of running during the current tick.
            game.runLater(() -> {
                game.debug.hooks.flush();
                game.refreshAll();
                photoMode.open();
            });
        }
    }

    private int tabCycleIndex;


    /** Version string of this build. */
    static String getBuildId() {
        return VersionInfo.VERSION_STRING;
    }

    Canvas getStatsSource() {
        return game.canvas;
    }
}
