/*
 * Debug helpers that fill saved stats with made-up progress, drive the achievement tracker through
 * a scripted run, and act on named debug actions. seedProgress loads the stats before changing
 * them and saves them after. The scoreboard actions write demo rows into the match stats and the
 * session's scoreboard, then open the spectator view so the result shows on screen.
 */
package org.example.hud;

import org.example.Localization;
import org.example.hud.AchievementTracker.Achievement;
import org.example.hud.BossController.BossType;
import org.example.hud.Game.GameState;
import org.example.hud.Game.Weapon;
import org.example.hud.MatchStats.PlayerStats;
import org.example.hud.Scoreboard.Award;
import org.example.hud.Scoreboard.ScoreRow;
import org.lwjgl.glfw.GLFW;

final class DebugSetup {
    private DebugSetup() { }

    static void seedProgress(MatchController controller) {
        StatsStore stats = controller.matchStats;
        // Loading first lets putIfAbsent and the empty-history check see what is already stored,
        // so real data is kept.
        stats.load();
        long dayMs = 24L * 60 * 60 * 1000;
        long now = System.currentTimeMillis();
        String[] earlyAwards = {"first_blood", "souls_100", "death_above", "odins_throw",
                "thunder3", "jotunn", "fenrir", "shield_wall", "einherjer", "skald",
                "bragi", "berserker", "valkyrie", "gungnir"};
        for (int i = 0; i < earlyAwards.length; i++) {
            // Unlock times are spaced a third of a day apart, oldest first. For 14 awards, i=0
            // gives now minus 14*dayMs/3, about 4.7 days ago, and i=13 gives now minus dayMs/3.
            // Awards that already have a time keep it.
            stats.unlockTimes.putIfAbsent(earlyAwards[i], now - (earlyAwards.length - i) * dayMs / 3);
        }
        // Unlike the unlock times, these counters are overwritten on every run.
        stats.counters.put("kills", 612L);
        stats.counters.put("goblinPunch", 31L);
        stats.counters.put("headKills", 38L);
        stats.counters.put("kills.mjolnir", 17L);
        stats.counters.put("parries", 9L);
        stats.counters.put("glory", 25L);
        stats.counters.put("matches", 14L);
        stats.counters.put("worldsMask", 23L);
        stats.counters.put("damage", 71400L);
        stats.counters.put("kills.bifrost", 12L);
        stats.counters.put("deaths", 22L);
        stats.counters.put("spectateSec", 20L);
        stats.counters.put("kills.sniper", 19L);
        stats.counters.put("emotes", 20L);
        stats.submitRecord("best_wave", 17, false, now - 2 * dayMs);
        stats.submitRecord("fastest_boss", 48.3, true, now - dayMs);
        stats.submitRecord("longest_kill", 131, false, now - 3 * dayMs);
        stats.submitRecord("most_kills", 88, false, now - 2 * dayMs);
        stats.submitRecord("most_damage", 21640, false, now - 2 * dayMs);
        stats.submitRecord("best_multi", 4, false, now - 4 * dayMs);
        stats.submitRecord("best_streak", 14, false, now - 4 * dayMs);
        stats.submitRecord("best_score", 184220, false, now - 2 * dayMs);
        stats.submitRecord("most_frags", 27, false, now - dayMs);
        stats.submitRecord("most_assists", 11, false, now - dayMs);
        // History is only filled when it is empty, so running this again adds no duplicate
        // records.
        if (stats.history.isEmpty()) {
            String[] realms = {"world.island.title", "world.colosseum.title", "world.fortress.title",
                "world.hell.title", "world.asgard.title", "world.sky.title"};
            for (int i = 0; i < 12; i++) {
                // The mod-4 test comes first, so i=3 gives mode 2 even though 3%3 is 0. The
                // pattern runs i=0 gives 1, i=1 gives 0, i=3 gives 2, i=6 gives 1, i=7 gives 2.
                int mode = (i % 4 == 3) ? 2 : (i % 3 == 0) ? 1 : 0;
                // Result 2 only comes with mode 2. For example, i=7 has 7%5 = 2 and mode 2, so
                // result 2, while i=0 and i=5 give 0.
                int result = (i % 5 == 0) ? 0 : (i % 5 == 2 && mode == 2) ? 2 : 1;
                // Records are half a day apart: i=0 is six days ago and i=11 is half a day ago.
                // Several values depend on mode, so mode-2 entries get zero in two fields.
                stats.history.add(new StatsStore.StatRecord(now - (12 - i) * dayMs / 2,
                        mode, realms[i % realms.length], i % 4, result,
                        (mode == 2) ? 1 + (i % 4) : 0,
                        (mode == 0) ? 1 : 4, 20 + i * 7, 3 + (i % 5), i % 6,
                        4000 + i * 900, (mode == 2) ? 0 : 20000 + i * 7000,
                        (mode == 2) ? 0 : 5 + i, 240 + i * 37,
                        (i % 3 == 0) ? Weapon.MJOLNIR.ordinal() : Weapon.RIFLE.ordinal()));
            }
        }
        // Writes the seeded counters, records, unlock times and history back in one go.
        stats.save();
    }

    static void runFeatureTest(MatchController controller) {
        AchievementTracker tracker = controller.achievementTracker;
        Weapon[] weapons = Weapon.values();
        // Event kind 0 is sent 1000 times, cycling through every weapon ordinal in turn.
        for (int i = 0; i < 1000; i++) tracker.recordEvent(0, weapons[i % weapons.length].ordinal());
        for (int i = 0; i < 60; i++) tracker.recordEvent(1, 0);
        tracker.recordEvent(2, 0);
        tracker.recordEvent(3, 95);
        tracker.recordEvent(4, 5);
        tracker.recordEvent(5, 12);
        tracker.recordEvent(6, 0);
        tracker.recordEvent(7, 0);
        for (int i = 0; i < 50; i++) tracker.recordEvent(8, 0);
        for (int i = 0; i < 25; i++) tracker.recordEvent(9, 0);
        for (int i = 0; i < 25; i++) tracker.recordEvent(10, 0);
        for (BossType type : BossType.values()) tracker.recordEvent(11, type.ordinal());
        tracker.recordEvent(12, 480);
        tracker.recordEvent(13, 5);
        for (int i = 0; i < 20; i++) tracker.recordEvent(14, 1);
        tracker.recordEvent(15, 0);
        tracker.recordEvent(16, 60);
        tracker.recordEvent(17, 0);
        tracker.recordEvent(18, 20);
        tracker.recordEvent(19, 3);
        tracker.recordEvent(20, 0);
        tracker.recordEvent(21, 0);
        for (int i = 0; i < 25; i++) tracker.recordEvent(22, 0);
        for (int i = 0; i < 6; i++) tracker.recordEvent(23, i);
        for (int i = 0; i < 50; i++) tracker.recordEvent(24, 0);
        tracker.recordEvent(25, 100_000);
        // Each realm's ordinal is sent with bit 0x100 set, then one more kind-26 event follows
        // with a plain 0.
        for (Mission.Realm realm : Mission.Realm.values()) tracker.recordEvent(26, realm.ordinal() | 0x100);
        tracker.recordEvent(26, 0);
        for (Hero hero : Hero.values()) tracker.recordEvent(27, hero.ordinal());
        tracker.recordEvent(28, 0);
        // Reports the tracker's own unlock count, while the locked list below is checked against
        // the saved match stats.
        int unlocked = tracker.countUnlocked();
        int total = Achievement.values().length;
        System.out.println("PB feat test: " + unlocked + " of " + total + " achievements unlocked");
        for (Achievement a : Achievement.values()) {
            // Each still-locked achievement is printed with its progress and its target.
            if (!controller.matchStats.isUnlocked(a.id)) {
                System.out.println("PB feat test: still locked " + a.id
                        + " (" + tracker.getProgress(a) + "/" + a.target + ")");
            }
        }
    }

    static void runDebugAction(MatchController controller, String action) {
        Game game = controller.game;
        // An unknown action string matches the empty default case and does nothing.
        switch (action) {
            case "achievements" -> controller.chronicle.open(0);
            case "records" -> controller.chronicle.open(1);
            case "history" -> controller.chronicle.open(2);
            case "credits" -> controller.lobbyPanel.openCredits();
            case "whatsnew" -> controller.lobbyPanel.openChangelog();
            // Closes open screens and pauses before showing the leave prompt. Its confirm action
            // is an empty lambda, so answering yes changes nothing.
            case "confirm" -> {
                game.screens.dismiss();
                game.state = GameState.PAUSED;
                controller.lobbyPanel.showConfirm(Localization.translate("confirm.leave.title"),
                        Localization.translate("confirm.leave_solo"),
                        Localization.translate("confirm.leave.yes"), () -> { });
            }
            // Fills the update checker by hand and marks it AVAILABLE, so the update notice can be
            // seen without any network check.
            case "update" -> {
                controller.updateChecker.latestVersion = "1.0.31";
                controller.updateChecker.downloadUrl = "https://example.invalid/Cragnarok-windows-1.0.31.zip";
                controller.updateChecker.releaseNotes = "Neue Helden, Zuschauermodus, Fotomodus";
                controller.updateChecker.state = UpdateChecker.Status.AVAILABLE;
            }
            case "scoreboard" -> showScoreboardDemo(controller);
            case "scoreboardrun" -> {
                // Show the solo scoreboard while the match keeps running
                game.screens.dismiss();
                game.state = GameState.PLAYING;
                seedScoreboard(controller, false);
                game.refreshHud();
                controller.spectatorView.open = true;
            }
            // Turns spectating on in the match stats and closes the pause menu.
            case "lobbyspec" -> {
                controller.matchStats.setSpectating(true);
                game.screens.closePauseMenu();
            }
            default -> { }
        }
    }

    private static void showScoreboardDemo(MatchController controller) {
        Game game = controller.game;
        game.screens.closePauseMenu();
        MultiplayerSession session = game.session;
        // Without a session the demo stops before any state is changed.
        if (session == null) return;
        game.setSession(session);
        // The session is put into creative mode and taken out of the lobby before the match is
        // started.
        session.creative = true;
        session.inLobby = false;
        controller.startMatch();
        seedScoreboard(controller, true);
        Scoreboard sb = session.worldState;
        // These rows repeat the names and kill/death numbers of the seeded stats. The local
        // player's row is added second, which is why selectedRow is 1.
        sb.rows.add(new ScoreRow(2, "Brynhild", 25, 9));
        sb.rows.add(new ScoreRow(0, game.settings.playerName, 21, 14));
        sb.rows.add(new ScoreRow(1, "Eirik the Red", 17, 18));
        sb.rows.add(new ScoreRow(3, "Loki", 6, 23));
        sb.awards.add(new Award(0, 2, 3));
        sb.selectedRow = 1;
        sb.visible = true;
        game.input.setKey(GLFW.GLFW_KEY_TAB, true); // Tab held: the scoreboard shows (as the holdTab hook does)
        controller.spectatorView.open = true;
    }

    private static void seedScoreboard(MatchController controller, boolean multiplayer) {
        MatchStats stats = controller.scoreboard;
        // The local player's id goes into its row, so the demo numbers appear as the player's own.
        int local = controller.game.localPlayerId();
        Object[][] data = multiplayer ? new Object[][]{
            // id, name, team, kills, deaths, assists, damage, headshots, streak, best streak, best multi-kill, longest shot, weapon, score
            {2, "Brynhild",     1, 25, 9, 6, 4310f, 11, 3, 4, 7,  92.5f,
                Weapon.SNIPER.ordinal(), 0},
            {local, controller.game.settings.playerName, 0, 21, 14, 9, 3980f, 6, 2, 3, 5, 64f,
                Weapon.MJOLNIR.ordinal(), 0},
            {1, "Eirik the Red", 2, 17, 18, 4, 3120f, 3, 1, 2, 4,  41f,
                Weapon.ROCKET.ordinal(), 0},
            {3, "Loki",          3,  6, 23, 12, 1880f, 1, 0, 1, 2,  18f,
                Weapon.SHOTGUN.ordinal(), 0},
        } : new Object[][]{
            {local, controller.game.settings.playerName, 0, 214, 2, 31, 48210f, 44, 12, 5, 38,
                112f, Weapon.MJOLNIR.ordinal(), 6250},
        };
        // Clearing first makes each call replace the players rather than add to them.
        stats.players.clear();
        for (Object[] d : data) {
            // Each column is cast to the type it holds. Damage and longest shot are unboxed as
            // float, so those cells must be float literals; a boxed Integer there throws
            // ClassCastException.
            PlayerStats ps = new PlayerStats((int) d[0], (String) d[1]);
            ps.team = (int) d[2];
            ps.kills = (int) d[3];
            ps.deaths = (int) d[4];
            ps.assists = (int) d[5];
            ps.damage = (float) d[6];
            ps.headshots = (int) d[7];
            ps.streakCount = (int) d[8];
            ps.bestStreak = (int) d[9];
            ps.bestMultiKill = (int) d[10];
            ps.longestShot = (float) d[11];
            ps.forcedWeapon = (int) d[12];
            ps.score = (int) d[13];
            // Players are keyed by id, so a repeated id keeps only the last row.
            stats.players.put(ps.id, ps);
        }
        // The elapsed time differs by mode: 412 for the multiplayer demo and 1655 for solo.
        stats.elapsed = multiplayer ? 412f : 1655f;
    }
}
