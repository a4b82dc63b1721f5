/*
 * Points the home system property at a temp folder and records bests, maximums, counters and a
 * history row through one StatsStore. It then flushes and loads a second instance to compare.
 * Next, a fresh Game books a run win and flushes, and the reload shows the game added to the
 * stored values. The old property is restored in finally so later tests keep their own home.
 */
package org.example.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StatsStoreTest {
    @Test
    void bestsKeepTheirDirectionAndSurviveASaveAndLoadAndARestart(@TempDir Path home) {
        String old = System.getProperty("cragnarok.home");
        System.setProperty("cragnarok.home", home.toString());
        try {
            StatsStore stats = new StatsStore();
            // The boolean gives the direction: true keeps the lower value, so 45.2 beats 50. false
            // keeps the higher, so 80 beats 60. The last argument is the stamp stored with a best,
            // so longest_kill keeps stamp 3.
            assertTrue(stats.submitRecord("fastest_boss", 45.2, true, 1L));
            assertFalse(stats.submitRecord("fastest_boss", 50.0, true, 2L));
            assertTrue(stats.submitRecord("longest_kill", 80, false, 3L));
            assertFalse(stats.submitRecord("longest_kill", 60, false, 4L));
            // keepMax ignores the 7 and keeps 12.
            stats.keepMax("bestWave", 12);
            stats.keepMax("bestWave", 7);
            stats.add("kills", 3);
            stats.add(new StatsStore.StatRecord(5L, 1, "world.island.title", 0, 0, 1, 4, 9, 2, 1, 900, 0, 0, 240, 3));
            stats.flush();

            StatsStore loaded = new StatsStore();
            loaded.load();
            assertEquals(45.2, loaded.bests.get("fastest_boss"));
            assertEquals(3L, loaded.stamps.get("longest_kill"));
            assertEquals(12L, loaded.get("bestWave"));
            assertEquals(3L, loaded.get("kills"));
            assertEquals(stats.history, loaded.history);

            // A new game (a restart) reads them back before it books: a won run adds to them, valhalla stays unlocked once.
            stats.setUnlocked("valhalla", 6L);
            // The unlock is flushed before the Game is built, so the game reads it at start.
            stats.flush();
            Game game = new Game(new Game.GameOptions(1L, false, 0, null, false, null, null, null));
            game.initModes();
            game.matchController.achievementTracker.recordEvent(AchievementTracker.RUN_WIN, 0);
            game.matchController.matchStats.flush();
            loaded.load();
            // The 3 stored kills plus one booked run win give 4. A flush that dropped the stored
            // counts would give less.
            assertEquals(4L, loaded.get("kills") + loaded.get("runWins"));
            // valhalla keeps its first unlock stamp, 6.
            assertEquals(6L, loaded.unlockTimes.get("valhalla"));
            assertEquals(stats.history, loaded.history);
        } finally {
            if (old == null) System.clearProperty("cragnarok.home"); else System.setProperty("cragnarok.home", old);
        }
    }
}
