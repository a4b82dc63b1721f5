package org.example.hud;

import org.example.Localization;
import org.example.render.Canvas;
import org.joml.Vector3f;

/**
 * Лента компаса: стороны света, насечки и маркеры объектов мира относительно
 * направления взгляда. Объекты вне видимого сектора показываются
 * треугольниками у края ленты.
 */
final class CompassHud {

    /** Половина видимого сектора ленты в радианах (±100°). */
    private static final float VIEW_ARC = (float) Math.toRadians(100);

    private final Game game;

    /** Путевой маркер на ленте; null — маркера нет. */
    Vector3f target;
    /** Цвет путевого маркера. */
    int targetColor = 0xFFD257;

    CompassHud(Game game) {
        this.game = game;
    }

    /** Высота, занимаемая лентой компаса (0, если компас скрыт). */
    float hudOffset(float uiScale) {
        // The height other HUD parts should reserve below the compass.
        return game.settings.cosmetics.compass ? 34f * uiScale : 0f;
    }

    void render(Canvas canvas, float uiScale, float centerX, float compassY) {
        if (!game.settings.cosmetics.compass) return;
        float arcWidth = Math.min(560f * uiScale, game.width * 0.46f);
        float halfWidth = arcWidth / 2f, arc = VIEW_ARC;
        float ly = compassY + 14f * uiScale;
        float yaw = game.player.yaw;
        // Подложка под лентой с затуханием к краям.
        canvas.drawGradientRect(centerX - halfWidth - 50f * uiScale, compassY, halfWidth + 50f * uiScale, 28f * uiScale,
            0x0C0704, 0f, 0x0C0704, 0.4f);
        canvas.drawGradientRect(centerX, compassY, halfWidth + 50f * uiScale, 28f * uiScale,
            0x0C0704, 0.4f, 0x0C0704, 0f);
        String[] cardinals = {Localization.translate("compass.n"), Localization.translate("compass.e"),
            Localization.translate("compass.s"), Localization.translate("compass.w")};
        for (int deg = 0; deg < 24; deg++) {
            // 24 steps of 15°. Every 6th step is a cardinal, in the order N, E, S, W. Other even
            // steps get longer ticks.
            float worldAngle = deg * (float) Math.PI / 12f;
            float rel = normalizeAngle(worldAngle - yaw);  // 0 = смотрим туда
            if (Math.abs(rel) > arc) continue;
            // Linear mapping: rel = ±VIEW_ARC lands on the band edges. At 50° the mark sits
            // halfway to the right edge.
            float x = centerX + (rel / arc) * halfWidth;
            // Затухание к краям видимого сектора.
            float fade = KillFeed.clamp((1f - Math.abs(rel) / arc) * 2.2f);
            if (deg % 6 == 0) {
                String label = cardinals[deg / 6];
                float size = (game.settings.cosmetics.viewer ? 18f : 15f) * uiScale;
                float lw = canvas.measureText(label, size, 1, 0);
                canvas.drawTextAlpha(label, x - lw / 2f, ly - size * 0.55f, size, fade * 0.8f, 1, 0);
                canvas.drawTextCentered(label, x, ly - size * 0.55f, size,
                    deg == 0 ? 0xFFD257 : 0xF0E7D4, fade, 1, 0);
            } else {
                float t = (deg % 2 == 0) ? 7f * uiScale : 4f * uiScale;
                canvas.drawLine(x, ly - t / 2, x, ly + t / 2, Math.max(1f, 2.2f * uiScale), 0x0C0704, 0.45f * fade);
                canvas.drawLine(x, ly - t / 2, x, ly + t / 2, Math.max(1f, 1.3f * uiScale), 0xF0E7D4, 0.8f * fade);
            }
        }
        // Маркер направления взгляда — неподвижная метка по центру ленты.
        canvas.drawTriangle(centerX - 5f * uiScale, compassY + 1f * uiScale, centerX + 5f * uiScale, compassY + 1f * uiScale,
            centerX, compassY + 7f * uiScale, 0xFFD257, 0.9f);
        // Маркеры объектов мира.
        Vector3f me = game.cameraPos;
        // Объект в фокусе — крупнее остальных.
        if (game.spectateTarget != null && game.spectateTarget.alive) {
            drawMarker(canvas, uiScale, centerX, halfWidth, ly, game.spectateTarget.position,
                game.spectateTarget.heroType.color, 1.35f, MARKER_DOT, me, yaw);
        }
        // Активные точки спавна.
        for (Spawns.SpawnPoint point : game.spawns.points) {
            if (!point.isActive()) continue;
            drawMarker(canvas, uiScale, centerX, halfWidth, ly, point.position, 0xF2B048, 0.9f, MARKER_DOT, me, yaw);
        }
        // Путевой маркер.
        if (target != null) {
            drawMarker(canvas, uiScale, centerX, halfWidth, ly, target, targetColor, 1.3f, MARKER_DOT, me, yaw);
        }
        // Игроки; при скрытии тиммейтов остаются только помеченные alwaysShown.
        if (game.session != null) for (RemotePlayer player : game.session.players.values()) {
            if (!player.alive && (game.hideTeammates || player.isAlive())) continue;
            if (game.hideTeammates && !player.alwaysShown) continue;
            boolean deadAlly = !player.isAlive() && !game.hideTeammates;
            drawMarker(canvas, uiScale, centerX, halfWidth, ly, player.position,
                deadAlly ? 0xE8573B : RemotePlayer.heroColor(player.playerId),
                deadAlly ? 1.1f : 0.75f, deadAlly ? MARKER_STRIKE : MARKER_DOT, me, yaw);
        }
        // Пинги.
        for (PingManager.Ping ping : game.overlay.markers.getPings()) {
            drawMarker(canvas, uiScale, centerX, halfWidth, ly, ping.position,
                ping.getColor(), 1.15f, MARKER_PING, me, yaw);
        }
    }

    // Виды маркеров: точка, перечёркнутый и пинг со штрихом вниз.
    private static final int MARKER_DOT = 0;
    private static final int MARKER_STRIKE = 1;
    private static final int MARKER_PING = 2;

    /** Маркер объекта мира: в видимом секторе — кружок с акцентом вида {@code kind},
     *  вне сектора — треугольник у края ленты, указывающий, в какую сторону повернуть.
     *  {@code sizeScale} задаёт размер маркера. */
    private void drawMarker(Canvas canvas, float uiScale, float centerX, float halfWidth, float ly,
            Vector3f point, int color, float sizeScale, int kind, Vector3f me, float yaw) {
        // Bearing 0 points toward -z and grows toward +x, matching deg 0 = north above. playerYaw
        // is compared in the same convention.
        float bearing = (float) Math.atan2(point.x - me.x, -(point.z - me.z));
        float rel = normalizeAngle(bearing - yaw);
        boolean edge = Math.abs(rel) > VIEW_ARC;
        // Out-of-sector objects are pinned to the band edge. The sign of rel picks left or right.
        float x = centerX + Math.clamp(rel / VIEW_ARC, -1f, 1f) * halfWidth;
        float size = 5.5f * uiScale * sizeScale * (game.settings.cosmetics.viewer ? 1.2f : 1f);
        float a = edge ? 0.55f : 1f;
        if (edge) {
            // Указатель-треугольник у соответствующего края ленты.
            float sign = Math.signum(rel);
            // A dark, slightly larger triangle underneath acts as the outline for the coloured
            // one.
            canvas.drawTriangle(x + sign * size, ly, x, ly - size, x, ly + size, 0x0C0704, 0.45f * a);
            canvas.drawTriangle(x + sign * size * 0.8f, ly, x, ly - size * 0.8f, x, ly + size * 0.8f, color, a);
            return;
        }
        canvas.drawDot(x, ly, size + 1.6f * uiScale, 0x0C0704, 0.5f);  // тёмный оутлайн
        canvas.drawDot(x, ly, size, color, a);
        if (kind == MARKER_STRIKE) {
            canvas.fillRectColor(x - size * 0.5f, ly - size * 0.15f, size, size * 0.3f, 0x1A0804, 0.9f);
        } else if (kind == MARKER_PING) {
            canvas.drawDot(x, ly, size * 0.4f, 0xFFFFFF, 0.95f);
            // Штрих вниз от маркера пинга.
            canvas.drawLine(x, ly + size, x, ly + size + 5f * uiScale, Math.max(1f, 1.4f * uiScale), color, 0.8f);
        } else {
            canvas.drawDot(x, ly, size * 0.35f, 0xFFFFFF, 0.7f);
        }
    }

    /** Нормализация угла в диапазон [-pi, pi]. */
    static float normalizeAngle(float a) {
        while (a > Math.PI) a -= 2f * (float) Math.PI;
        while (a < -Math.PI) a += 2f * (float) Math.PI;
        return a;
    }
}
