/*
 * Picks the background music state each frame and fires one-shot stingers when game conditions
 * change, both through the AudioDirector. In update, chooseTrack works out the state, and
 * applyTrack compares this frame with saved previous-frame flags to play stingers. The director
 * only receives setState when the chosen state differs from currentState. play clears currentState
 * and the transition history, so the next update re-sends the track and no stinger fires for the
 * jump.
 */
package org.example.hud;

import org.example.audio.AudioDirector;
import org.example.audio.AudioDirector.MusicState;
import org.example.audio.AudioDirector.Stinger;
import org.joml.Vector3f;

final class MusicDirector {
    private final Game game;
    boolean inShop;
    private MusicState overrideState;
    private float overrideTimer;
    private MusicState currentState;
    private boolean inCombat;
    private float combatTimer;
    private float combatTime;
    private boolean hadPrevious;
    private boolean prevHostile;
    private boolean prevBoss;
    private boolean prevPvp;
    private boolean prevDefeat;
    private int prevWave;
    private float lastVictoryTime = -99f;
    private float time;
    private final Vector3f playerPosition = new Vector3f();

    MusicDirector(Game game) { this.game = game; }

    /**
     * Negative durations become 0, so the override only takes effect with a positive time.
     */
    void setOverride(MusicState state, float duration) {
        overrideState = state;
        overrideTimer = Math.max(0f, duration);
    }

    void update(float delta) {
        if (game.audio == null) return;
        time += delta;
        if (overrideTimer > 0f) overrideTimer -= delta;

        AudioDirector director = game.audio.getDirector();
        MusicState next = chooseTrack(delta);
        applyTrack(director);
        // The state is sent only on change, so the director is not told the same state every
        // frame.
        if (next != currentState) {
            currentState = next;
            director.setState(next);
        }
    }

    private boolean isPvpActive() {
        // True only for a PvP session whose scoreboard is finished; the music goes silent then and
        // the result stinger plays.
        return game.pvpMode && game.session != null && game.session.scoreboard.finished;
    }

    private boolean isMenuActive() {
        return !isPvpActive() && (game.state == Game.GameState.MENU
                || game.session != null && (game.session.inLobby || !game.session.running()));
    }

    /**
     * Checks run in priority order: loading, finished PvP, menu, live PvP, solo death, timed
     * override, Ragnarok modifier, boss, then wave combat. An earlier match hides all later ones.
     */
    private MusicState chooseTrack(float delta) {
        if (game.loadingScreen.isVisible()) return MusicState.SILENT;
        if (isPvpActive()) return MusicState.SILENT;
        if (isMenuActive()) return MusicState.MENU;
        if (game.pvpMode && game.session != null) {
            Scoreboard board = game.session.scoreboard;
            // The final-minute track applies only to matches longer than 60 seconds.
            return board.timeLimit > 60 && board.timeLeft <= 60f ? MusicState.PVP_FINAL : MusicState.PVP;
        }
        if (game.session == null && game.state == Game.GameState.DEAD) return MusicState.SILENT;
        if (overrideTimer > 0f && overrideState != null) return overrideState;
        if (game.modifiers.isActive(ModifierManager.Modifier.RAGNAROK)) return MusicState.RAGNAROK;
        if (game.boss.active) return MusicState.BOSS;

        if (game.wave > 0 && !game.enemies.isEmpty()) {
            combatTime += delta;
            game.player.getEyePosition(playerPosition);
            int nearby = 0;
            for (Enemy enemy : game.enemies) {
                // 900 is 30 squared, so an enemy counts as nearby within 30 units of the player's
                // eye.
                if (!enemy.dead && !enemy.despawning && enemy.position.distanceSquared(playerPosition) < 900f) nearby++;
            }
            float aimRay = game.cameraClearance(playerPosition, game.player.getLookDirection(new Vector3f()), 250f);
            boolean surrounded = nearby >= 3 && aimRay > 0f && aimRay < 35f;
            // Sustained fights need 10 seconds of combat and either 9 nearby enemies, or 6 from
            // wave 3 onward.
            boolean longFight = combatTime > 10f && (nearby >= 9 || game.wave >= 3 && nearby >= 6);
            // Intense music holds for 8 seconds after the trigger conditions stop
            if (surrounded || longFight) {
                inCombat = true;
                combatTimer = 0f;
            } else if (inCombat && (combatTimer += delta) > 8f) {
                inCombat = false;
            }
            return inCombat ? MusicState.INTENSE : MusicState.COMBAT;
        }
        // Leaving combat resets the intensity tracking, so the next wave starts from normal combat
        // music.
        inCombat = false;
        combatTime = 0f;
        return inShop ? MusicState.SHOP : MusicState.EXPLORE;
    }

    private void applyTrack(AudioDirector director) {
        boolean hostile = game.wave > 0 && !game.enemies.isEmpty();
        boolean boss = game.boss.active;
        boolean pvp = isPvpActive();
        boolean defeat = game.session == null && game.state == Game.GameState.DEAD;
        int waves = game.wave;
        // A falling wave count, such as a new run, clears history as menus and loading do. This
        // stops the next frame from seeing a false transition.
        if (isMenuActive() || game.loadingScreen.isVisible() || waves < prevWave) {
            prevWave = waves;
            hadPrevious = false;
            inCombat = false;
            return;
        }
        // Stingers fire only on transitions, so a previous frame's state is required
        if (hadPrevious) {
            if (!game.pvpMode) {
                if (waves > prevWave && waves > 0) director.playStinger(Stinger.WAVE_START);
                if (boss && !prevBoss) director.playStinger(Stinger.BOSS);
                if (!boss && prevBoss && !defeat) {
                    director.playStinger(Stinger.VICTORY);
                    lastVictoryTime = time;
                }
                // A clear is muted within 6 seconds of a victory stinger; lastVictoryTime starts
                // at -99 so the first clear is never muted.
                if (!hostile && prevHostile && !defeat && time - lastVictoryTime > 6f) {
                    director.playStinger(Stinger.WAVE_CLEAR);
                }
            }
            if (defeat && !prevDefeat) director.playStinger(Stinger.DEFEAT);
            if (pvp && !prevPvp) {
                int winnerIndex = game.session.scoreboard.winnerId();
                // VICTORY needs a valid winner index equal to the local player's; a negative
                // index, or any other winner, gives DEFEAT.
                director.playStinger(winnerIndex >= 0 && winnerIndex == game.localPlayerIndex()
                        ? Stinger.VICTORY : Stinger.DEFEAT);
            }
        }
        hadPrevious = true;
        prevHostile = hostile;
        prevBoss = boss;
        prevPvp = pvp;
        prevDefeat = defeat;
        prevWave = waves;
    }

    // The menus restart the music when they go back to the lobby
    /** Starts the music afresh: the next update picks the track again and hands it on (no track depends on the arena). */
    void play(int arena) {
        currentState = null;
        hadPrevious = false;
    }
}
