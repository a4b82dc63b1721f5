package org.example.hud;

import java.util.ArrayList;
import java.util.List;

import org.example.Localization;
import org.example.render.Canvas;

/**
 * The running mode's share of the in-play HUD: the mode's objective markers under the HUD, the
 * vote for the next mode that takes the screen over once a round has ended, and the team
 * scoreboard that replaces the player table while a team mode runs.
 */
final class ModeHud {
    private final Game game;

    ModeHud(Game game) {
        this.game = game;
    }

    /** The round has ended and the host offers the next modes to vote on. */
    boolean isTakingOver() {
        return game.modes != null && game.modes.hasVoteOptions();
    }

    /** The vote: one row per offered mode with its votes so far; keys 1..n cast the local vote. */
    void renderTakeover(Canvas canvas, float s) {
        ModeController modes = game.modes;
        int[] options = modes.voteOptions;
        Integer mine = modes.votes.get(game.localId());
        float cx = game.width / 2f, rowH = 44 * s, w = 520 * s;
        float top = game.height / 2f - (options.length * rowH + 90 * s) / 2f;
        canvas.fillRect(0, 0, game.width, game.height, 0x0C0704, 0.55f);
        canvas.drawPanel(cx - w / 2, top, w, options.length * rowH + 90 * s, 1f);
        canvas.drawTitleCentered(Localization.translate("mode.vote.title"), cx, top + 18 * s, 24 * s, 0xF0E7D4, 1f, 0.2f);
        for (int i = 0; i < options.length; i++) {
            if (game.input.isPressed(49 + i)) modes.castVote(i);
            ModeCatalog.ModeInfo info = ModeCatalog.forId(options[i]);
            int count = 0;
            for (int vote : modes.votes.values()) if (vote == i) count++;
            float y = top + 62 * s + i * rowH;
            boolean chosen = mine != null && mine == i;
            if (chosen) canvas.fillRect(cx - w / 2 + 12 * s, y - 6 * s, w - 24 * s, rowH - 6 * s, info.color(), 0.25f);
            canvas.drawText((i + 1) + "  " + info.title(), cx - w / 2 + 28 * s, y, 19 * s, chosen ? 0xFFFFFF : info.color(), 1f, 1, 0.04f);
            canvas.drawTextRight(String.valueOf(count), cx + w / 2 - 28 * s, y, 19 * s, 0xF0E7D4, 1f, 1, 0.04f);
        }
        canvas.drawTextCentered(Localization.translate("mode.vote.hint", options.length), cx,
                top + 66 * s + options.length * rowH, 13 * s, 0xA39886, 0.9f, 1, 0.2f);
    }

    /** The mode's objective markers (flags, the ball, souls, the thing) where they are on screen. */
    void renderBackground(Canvas canvas, float s) {
        if (game.modes == null || !game.modes.isGameplayActive() || game.state != Game.GameState.PLAYING) return;
        game.modes.activeMode().attachMarkers((x, y, z, color, visible) -> {
            if (!game.overlay.isOnScreen(x, y, z)) return;
            float a = visible ? 0.9f : 0.35f, r = 9 * s;
            canvas.drawRing(game.overlay.screenX, game.overlay.screenY, r, 2.5f * s, color, a);
            canvas.fillCircle(game.overlay.screenX, game.overlay.screenY, r * 0.4f, color, a);
        });
    }

    /**
     * The team scoreboard: each team's name and score over its players and their mode scores.
     * Returns false outside a team mode, where the player table is drawn instead.
     */
    boolean renderScoreboard(Canvas canvas, float s) {
        ModeController modes = game.modes;
        if (modes == null || !modes.isModeRunning() || !modes.teams.active || game.session == null) return false;
        List<List<String[]>> columns = List.of(new ArrayList<>(), new ArrayList<>());
        int localTeam = modes.teams.teamOf(game.localId());
        if (localTeam == Teams.FIRST || localTeam == Teams.SECOND)
            columns.get(localTeam).add(new String[]{game.settings.playerName, String.valueOf(modes.scoreOf(game.localId()))});
        for (RemotePlayer rp : game.session.players.values()) {
            int team = modes.teams.teamOf(rp.id);
            if (rp.connected && (team == Teams.FIRST || team == Teams.SECOND))
                columns.get(team).add(new String[]{rp.name, String.valueOf(modes.scoreOf(rp.id))});
        }
        int rows = Math.max(columns.get(0).size(), columns.get(1).size());
        float colW = 300 * s, h = (rows + 2) * 36 * s, left = game.width / 2f - colW, top = game.height / 2f - h / 2;
        canvas.drawPanel(left, top, colW * 2, h, 1f);
        for (int team = 0; team < 2; team++) {
            float x = left + team * colW + 24 * s, right = left + (team + 1) * colW - 24 * s;
            int color = modes.teams.getColor(team);
            canvas.drawText(modes.teams.getTeamName(team), x, top + 16 * s, 18 * s, color, 1f, 1, 0.1f);
            canvas.drawTextRight(String.valueOf(modes.teamScores[team]), right, top + 16 * s, 18 * s, color, 1f, 1, 0.1f);
            for (int i = 0; i < columns.get(team).size(); i++) {
                String[] row = columns.get(team).get(i);
                float y = top + (56 + i * 36) * s;
                NameTagRenderer.drawTextLine(canvas, row[0], x, y, 18 * s, 0xF0E7D4, 1f);
                canvas.drawTextRight(row[1], right, y, 18 * s, 0xF0E7D4, 1f, 1, 0.02f);
            }
        }
        return true;
    }
}
