/*
 * Decides whether ranked rules apply and forces a session onto them. The two limits use the
 * DevTestHarness overrides when those are non-negative, otherwise 300 and 25, and are written into
 * the world's time and kill limits.
 */
package org.example.hud;

final class RankSettings {

    private RankSettings() {}

    static int maxRankEntries() {
        return DevTestHarness.matchTime >= 0 ? DevTestHarness.matchTime : 300;
    }
    static int rankPageSize() {
        return DevTestHarness.fragLimit >= 0 ? DevTestHarness.fragLimit : 25;
    }

    static boolean isRankingActive(Game game) {
        MatchState match = game.online;
        return match != null && match.isOnline() && match.rankEnabled
                && game.multiplayer != null && game.multiplayer.isConnected();
    }

    static void applyRankSettings(Game game, MultiplayerSession session) {
        boolean dirty = false;
        if (session.gameMode != 0 || !session.hiddenIds.isEmpty()) {
            session.gameMode = 0;
            session.hiddenIds.clear();
            dirty = true;
        }
        if (session.espMode != 2) {
            session.espMode = 2;
            dirty = true;
        }
        if (session.worldState.timeLimit != maxRankEntries()
                || session.worldState.killLimit != rankPageSize()) {
            session.worldState.timeLimit = maxRankEntries();
            session.worldState.killLimit = rankPageSize();
            dirty = true;
        }
        // Only an actual change marks modes dirty and clears the sync timer, so repeat calls on a
        // session that already has these settings do nothing.
        if (dirty) {
            game.modes.markDirty();
            session.clearSyncTimer();
        }
    }
}
