package org.example.hud;

import java.util.HashMap;
import java.util.Map;

import org.example.render.Canvas;

/**
 * Names over allies within 60 units: every other player in co-op, teammates in versus (hidden
 * with the teammates). A plate near the crosshair grows a little; its eased size is also the
 * scale of that player's locator marker.
 */
final class NamePlates {
    private final Game game;
    /** Eased plate scale per player id, 1 to 1.25. */
    private final Map<Integer, Float> scales = new HashMap<>();

    NamePlates(Game game) {
        this.game = game;
    }

    float getScale(int playerId) {
        return scales.getOrDefault(playerId, 1f);
    }

    void render(Canvas canvas, float s, float cx, float cy) {
        MultiplayerSession session = game.session;
        if (session == null || game.hideTeammates || game.state != Game.GameState.PLAYING) return;
        for (RemotePlayer rp : session.players.values()) {
            boolean ally = game.pvpMode ? game.modes != null && game.modes.isLocalTeammate(rp.id) : true;
            float dist = game.cameraPos.distance(rp.position);
            if (!rp.connected || !rp.isAlive() || !ally || dist > 60f
                    || !game.overlay.isOnScreen(rp.position.x, rp.position.y + rp.eyeHeight + 0.6f, rp.position.z)) {
                scales.remove(rp.id);
                continue;
            }
            float x = game.overlay.screenX, y = game.overlay.screenY;
            // Eases toward 1.25 within 80 px of the crosshair at 8 per second.
            boolean near = Math.abs(x - cx) < 80 * s && Math.abs(y - cy) < 80 * s;
            float scale = getScale(rp.id);
            scale += ((near ? 1.25f : 1f) - scale) * Math.min(1f, game.frameDelta * 8f);
            scales.put(rp.id, scale);
            float alpha = Math.clamp(1.2f - dist / 60f, 0.35f, 1f);
            NameTagRenderer.drawCentered(canvas, rp.name, x, y - 14 * s * scale, 13 * s * scale,
                    game.modes != null ? game.modes.teams.colorFor(rp.id, 0xE6C68A) : 0xE6C68A, alpha);
        }
    }
}
