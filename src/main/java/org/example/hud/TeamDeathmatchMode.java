/*
 * Scores team deathmatch: each kill of a non-ally credits both the killer and the killer's team,
 * and the first team to reach the goal wins. At reset the higher of teams 0 and 1 wins, or neither
 * on a tie.
 */
package org.example.hud;

import org.example.Localization;
import org.example.render.Canvas;

final class TeamDeathmatchMode implements GameMode
{
    private final ModeController game;
    TeamDeathmatchMode(ModeController game) { this.game = game; }

    @Override public int getModeId() { return 1; }
    @Override public String getName() { return "tdm"; }
    @Override public int getMinPlayers() { return 4; }
    @Override public boolean hasTimer() { return true; }
    @Override public String getScoreLabelKey() { return null; }
    int getGoal() {
        // The goal is 25 offline or the session's kill limit, doubled with four or more players; a
        // limit of 0 or less means no limit and returns 0. Example: a limit of 20 with 6 players
        // gives 40.
        int base = game.game.session == null ? 25 : game.game.session.scoreboard.killLimit;
        if (base <= 0) return 0;
        return game.getPlayerCount() >= 4 ? base * 2 : base;
    }
    @Override public String getSubtitle() {
        int goal = getGoal();
        return goal > 0 ? Localization.translate("mode.tdm.goal", goal) : Localization.translate("lobby.no_limit");
    }
    @Override public void onEvent(int victimId, int killerId, int cause, boolean friendlyFire) {
        if (killerId < 0 || killerId == victimId || game.teams.areAllies(killerId, victimId)) return;
        int cell = game.teams.teamOf(killerId);
        if (cell < 0) return;
        game.addTeamScore(cell, 1);
        game.addScore(killerId, 1);
        int goal = getGoal();
        if (goal > 0 && game.teamScores[cell] >= goal) game.setWinner(3, cell, -1);
    }
    @Override public void onReset() {
        game.winnerTeam = game.teamScores[0] == game.teamScores[1] ? -1 : game.teamScores[0] > game.teamScores[1] ? 0 : 1;
    }
    @Override public boolean canInteract(Canvas c, float ui, float x, float y) {
        game.hudRenderer.drawBanner(c, ui, getGoal(), "mode.tdm.unit");
        return false;
    }
}
