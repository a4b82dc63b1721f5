package org.example.hud;

import org.example.render.Canvas;

/**
 * The hunt's marks: once a wave has sent all its foes and only a few (five or fewer) are still
 * alive, each of them is marked - a ring where it stands on screen, else an arrow on a circle round
 * the crosshair pointing the way to it.
 */
final class HunterMarks {
    /** The hunt is marked from this many live foes down. */
    static final int MAX_MARKED = 5;
    private static final int MARK_COLOR = 0xE8573B;

    private final Game game;

    HunterMarks(Game game) {
        this.game = game;
    }

    void render(Canvas canvas, float scale, float cx, float cy) {
        int alive = 0;
        for (Enemy enemy : game.enemies) if (!enemy.dead) alive++;
        if (!game.spawns.active || game.spawns.pending() > 0 || alive == 0 || alive > MAX_MARKED) return;
        float pulse = 0.7f + 0.3f * (float) Math.sin(game.time * 4f);
        float fwdX = (float) Math.sin(game.player.yaw), fwdZ = -(float) Math.cos(game.player.yaw);
        float radius = 120f * scale;
        for (Enemy enemy : game.enemies) {
            if (enemy.dead) continue;
            float topY = enemy.position.y + enemy.type.halfHeight * 2f + 0.4f;
            if (game.overlay.isOnScreen(enemy.position.x, topY, enemy.position.z)) {
                canvas.drawRing(game.overlay.screenX, game.overlay.screenY, 9f * scale, 2.5f * scale, MARK_COLOR, pulse);
                continue;
            }
            // Bearing from the view direction: 0 ahead, positive to the right.
            float toX = enemy.position.x - game.cameraPos.x, toZ = enemy.position.z - game.cameraPos.z;
            float angle = (float) Math.atan2(fwdX * toZ - fwdZ * toX, fwdX * toX + fwdZ * toZ);
            float dirX = (float) Math.sin(angle), dirY = -(float) Math.cos(angle);
            float tipX = cx + dirX * (radius + 14f * scale), tipY = cy + dirY * (radius + 14f * scale);
            float baseX = cx + dirX * radius, baseY = cy + dirY * radius;
            float side = 7f * scale;
            canvas.fillTriangle(tipX, tipY, baseX - dirY * side, baseY + dirX * side, baseX + dirY * side, baseY - dirX * side,
                    MARK_COLOR, pulse);
        }
    }
}
