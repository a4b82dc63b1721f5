package org.example.hud;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The record of the run now played: the heroes in it, the waves cleared, whether cheats touched
 * it, and its submission (the best wave the profile and its XP may count). A run played with
 * cheats on is flagged and counts nothing.
 */
final class RunStats {
    private final Game game;
    final Run current = new Run();

    RunStats(Game game) {
        this.game = game;
    }

    final class Run {
        boolean submitted;
        private boolean flagged;
        int wavesCleared, bestSubmitted;
        /** Player ids of the heroes that took part. */
        final Set<Integer> heroes = new LinkedHashSet<>();

        void reset() {
            submitted = false;
            flagged = game.cheats.enabled;
            wavesCleared = 0;
            bestSubmitted = 0;
            heroes.clear();
        }

        void addHero(Building hero) {
            if (hero != null) heroes.add(hero.id);
        }

        void removeHero(Building hero) {
            if (hero != null) heroes.remove(hero.id);
        }

        void onWaveCleared() {
            wavesCleared++;
            if (game.cheats.enabled) flagged = true;
        }

        /** Cheats were on at some point of the run. */
        boolean isFlagged() {
            return flagged || game.cheats.enabled;
        }

        /** Submits the run's best wave; returns the waves it counts (0 for a flagged run). */
        int submit(int waves) {
            submitted = true;
            if (isFlagged()) return 0;
            bestSubmitted = Math.max(bestSubmitted, waves);
            return bestSubmitted;
        }
    }
}
