/*
 * Runs a cooperative team siege: team 0 defends a core and team 1 attacks it, under a time limit
 * of 2 and at least 4 players. Spawns, range scaling and the camera are taken from the Siege
 * object that host.siege holds. A kill of a player on another team scores one point. At reset the
 * attackers win if the core's hp is at or below 0, and the defenders win in every other case.
 */
package org.example.hud;

import org.example.Localization;
import org.joml.Vector3f;

/**
 * Осада: команда 0 защищает ядро, команда 1 атакует. Состояние осады хранит {@link Siege}.
 */
final class SiegeMode implements GameMode {

    private final ModeController host;

    SiegeMode(ModeController host) {
        this.host = host;
    }

    /**
     * Read from host.siege on each call, so a replaced Siege object is used at once.
     */
    private Siege siegeState() {
        return host.siege;
    }

    @Override
    public int getModeId() {
        return 8;
    }

    @Override
    public String getName() {
        return "siege";
    }

    @Override
    public boolean hasTimer() {
        return true;
    }

    @Override
    public int getTimeLimit() {
        return 2;
    }

    @Override
    public int getMinPlayers() {
        return 4;
    }

    @Override
    public boolean isCoop() {
        return true;
    }

    @Override
    public String getScoreLabelKey() {
        return null;
    }

    @Override
    public String getSubtitle() {
        return Localization.translate("mode.siege.goal");
    }

    @Override
    public Vector3f getSpawnPoint(int playerId) {
        return siegeState().findSpawnPoint(host.teams.teamOf(playerId));
    }

    @Override
    public float scaleValue(int playerId, float value) {
        return siegeState().scaleRange(value);
    }

    @Override
    public void onEvent(int victim, int killer, int hits, boolean permanent) {
        // Scores only kills of a player on another team; self-kills and negative killer ids score
        // nothing.
        if (killer >= 0 && killer != victim && !host.teams.sameTeam(killer, victim)) host.addScore(killer, 1);
    }

    @Override
    public void onReset() {
        host.winnerTeam = siegeState().coreHp <= 0F ? 1 : 0;
    }

    @Override
    public Vector3f getCameraPosition() {
        // Returns a copy of the goal position.
        return new Vector3f(siegeState().goal);
    }

    @Override
    public Vector3f getPositionFor(int playerId) {
        Siege siege = siegeState();
        if (host.teams.teamOf(playerId) == 0) {
            // Defenders spread around the goal: playerId % 3 - 1 gives an x offset of -4, 0 or 4,
            // and even ids go 4 along z, odd ids -4; id 5 gives (+4, -4).
            return new Vector3f(siege.goal.x + (playerId % 3 - 1) * 4,
                    siege.floorY, siege.goal.z + (playerId % 2 == 0 ? 4 : -4));
        }
        // Once the ram is destroyed, attackers spawn at a copy of rampStart.
        if (!siege.ramAlive) return new Vector3f(siege.rampStart);
        // рядом с тараном, со сдвигом по направлению yaw
        float cos = (float) Math.cos(siege.yaw), sin = (float) Math.sin(siege.yaw);
        // rampSpot fills a new vector, and the spawn is moved 4.6 units along the yaw direction
        // from it.
        return siege.rampSpot(new Vector3f()).add(cos * 4.6F, 0F, sin * 4.6F);
    }
}
