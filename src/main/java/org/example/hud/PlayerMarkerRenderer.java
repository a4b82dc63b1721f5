/*
 * Draws arrows on a ring around the screen centre that point toward living remote players outside
 * the view, up to MAX_MARKERS of the nearest. The fireTimer field of each player holds the arrow's
 * 0 to 1 appearance level, and reloadTimer holds its smoothed bearing in radians, so both are read
 * and written every frame. renderMarkers finds off-screen players with isOnScreen and the
 * view-projection matrix, sorts them by distance, ramps each level up or down, then turns and
 * draws every visible arrow. setLeader and reset choose which player id is always drawn in the
 * alert colour.
 */
package org.example.hud;

import java.util.ArrayList;
import java.util.List;

import org.example.render.Canvas;
import org.joml.Vector3f;
import org.joml.Vector4f;

final class PlayerMarkerRenderer {
    static final int MAX_MARKERS = 5;
    static final float MAX_DISTANCE = 90.0f;
    static final int COLOR_ALERT = 0xF0543C;
    static final int COLOR_NORMAL = 0x4FD8B8;

    private final Game game;
    /**
     * Scratch vector reused by isOnScreen, so no vector is allocated per player.
     */
    private final Vector4f clipPos = new Vector4f();

    PlayerMarkerRenderer(Game game) {
        this.game = game;
    }

    void renderMarkers(Canvas canvas, float uiScale, float centerX, float centerY) {
        MultiplayerSession session = game.session;
        // Outside play the method returns before the levels are touched, so they keep their last
        // values.
        if (session == null || session.inLobby || game.state != Game.GameState.PLAYING) {
            return;
        }
        float deltaTime = game.frameDelta;
        Vector3f eyePosition = game.eyePos;
        List<RemotePlayer> candidates = new ArrayList<>();
        for (RemotePlayer player : session.players.values()) {
            // Players who are on screen or dead fade at 5 per second, from full to zero in 0.2 s.
            boolean eligible = player.alive && player.isAlive() && !isOnScreen(player);
            if (eligible) {
                candidates.add(player);
            } else {
                player.fireTimer = Math.max(0.0f, player.fireTimer - deltaTime * 5.0f);
            }
        }
        // Only the nearest off-screen players get a marker.
        candidates.sort((a, b) -> Float.compare(
                a.position.distanceSquared(eyePosition),
                b.position.distanceSquared(eyePosition)));
        // The nearest MAX_MARKERS rise at 4 per second, taking 0.25 s from 0 to 1; at dt 0.016 a
        // level gains 0.064.
        for (int i = 0; i < candidates.size(); i++) {
            RemotePlayer player = candidates.get(i);
            player.fireTimer = i < MAX_MARKERS
                    ? Math.min(1.0f, player.fireTimer + deltaTime * 4.0f)
                    : Math.max(0.0f, player.fireTimer - deltaTime * 5.0f);
        }
        // Radius of the ring the arrows sit on, in unscaled pixels times uiScale.
        float markerRadius = 142.0f * uiScale;
        for (RemotePlayer player : session.players.values()) {
            // Players whose level is at or below 0.01 draw nothing.
            if (player.fireTimer <= 0.01f || !player.alive) {
                continue;
            }
            // Smoothly rotate the stored bearing towards the current one along the shortest arc.
            float targetBearing = bearingTo(player.position.x, player.position.z);
            // The remainder falls between -π and π, so the arrow turns the short way; a target of
            // 3.0 from a stored -3.0 gives about -0.28.
            float angleDelta = (float) Math.IEEEremainder(
                    targetBearing - player.reloadTimer, Math.PI * 2.0);
            // Snaps while almost invisible or on the first frame after being hidden, so the arrow
            // does not sweep in. Otherwise it closes 14
            // × dt of the gap each frame, capped at the full gap on long frames.
            player.reloadTimer = player.fireTimer < 0.05f || player.fireTimer - deltaTime * 4.0f <= 0.01f
                    ? targetBearing
                    : player.reloadTimer + angleDelta * Math.min(1.0f, deltaTime * 14.0f);
            // proximity is 1 at the eye and 0 at MAX_DISTANCE or beyond; at 45 units it is 0.5.
            float proximity = 1.0f - Math.min(1.0f, eyePosition.distance(player.position) / MAX_DISTANCE);
            float grow = KillFeed.easeOut(player.fireTimer);
            float alpha = (0.62f + 0.38f * proximity) * grow;
            // Arrow length runs from 17 to 26 px times uiScale and shrinks to 70 % while grow is
            // 0.
            float arrowSize = (17.0f + 9.0f * proximity) * uiScale * (0.7f + 0.3f * grow);
            float arrowWidth = arrowSize * 0.5f;
            // A bearing of 0 means straight ahead; subtracting π/2 turns it to screen up, since
            // screen y grows downward.
            float markerAngle = player.reloadTimer - (float) (Math.PI * 0.5);
            float dirX = (float) Math.cos(markerAngle);
            float dirY = (float) Math.sin(markerAngle);
            float perpX = -dirY;
            float perpY = dirX;
            // A new arrow starts 14 px further out and slides in as grow reaches 1.
            float popRadius = markerRadius + (1.0f - grow) * 14.0f * uiScale;
            float anchorX = centerX + dirX * popRadius;
            float anchorY = centerY + dirY * popRadius;
            // The alert colour marks the leader, and in PvP any player who is not an ally.
            int color = player.playerId == leader || (game.pvpMode && !game.modes.teams.areAllies(game.localId(), player.playerId))
                    ? COLOR_ALERT
                    : COLOR_NORMAL;
            // The tip is 0.6 of the size ahead of the anchor and the tail points 0.4 and 0.12
            // behind it, which gives a notched shape.
            float tipX = anchorX + dirX * arrowSize * 0.6f;
            float tipY = anchorY + dirY * arrowSize * 0.6f;
            float tailLeftX = anchorX - dirX * arrowSize * 0.4f;
            float tailLeftY = anchorY - dirY * arrowSize * 0.4f;
            float tailRightX = anchorX - dirX * arrowSize * 0.12f;
            float tailRightY = anchorY - dirY * arrowSize * 0.12f;
            float outline = 1.8f * uiScale;
            // Two dark halves, widened by outline, form the shadow; then the two coloured halves
            // are drawn, the second 25 % lighter.
            canvas.fillTriangle(tipX + dirX * outline, tipY + dirY * outline,
                    tailLeftX + perpX * (arrowWidth + outline),
                    tailLeftY + perpY * (arrowWidth + outline),
                    tailRightX, tailRightY, 0x0C0704, 0.5f * alpha);
            canvas.fillTriangle(tipX + dirX * outline, tipY + dirY * outline,
                    tailRightX, tailRightY,
                    tailLeftX - perpX * (arrowWidth + outline),
                    tailLeftY - perpY * (arrowWidth + outline), 0x0C0704, 0.5f * alpha);
            canvas.fillTriangle(tipX, tipY, tailLeftX + perpX * arrowWidth, tailLeftY + perpY * arrowWidth,
                    tailRightX, tailRightY, color, alpha);
            canvas.fillTriangle(tipX, tipY, tailRightX, tailRightY,
                    tailLeftX - perpX * arrowWidth, tailLeftY - perpY * arrowWidth,
                    Canvas.lerpColor(color, 0xFFFFFF, 0.25f), alpha);
            // A team-coloured bar sits behind the tail, as wide as arrowWidth.
            float barCenterX = anchorX - dirX * arrowSize * 0.62f;
            float barCenterY = anchorY - dirY * arrowSize * 0.62f;
            canvas.drawLine(barCenterX - perpX * arrowWidth * 0.5f, barCenterY - perpY * arrowWidth * 0.5f,
                    barCenterX + perpX * arrowWidth * 0.5f, barCenterY + perpY * arrowWidth * 0.5f,
                    2.0f * uiScale,
                    game.modes.teams.colorFor(player.playerId, RemotePlayer.heroColor(player.playerId)),
                    0.9f * alpha);
        }
    }

    /**
     * Tests a point 1 unit above the player; a clip w of 0.1 or less counts as off screen, and so
     * does anything past 94 % of the view.
     */
    private boolean isOnScreen(RemotePlayer player) {
        clipPos.set(player.position.x, player.position.y + 1.0f, player.position.z, 1.0f);
        game.viewProjection.transform(clipPos);
        if (clipPos.w <= 0.1f) {
            return false;
        }
        float ndcX = clipPos.x / clipPos.w;
        float ndcY = clipPos.y / clipPos.w;
        return Math.abs(ndcX) < 0.94f && Math.abs(ndcY) < 0.94f;
    }

    /**
     * Gives the signed horizontal angle from facing to target using a cross and dot product; at
     * yaw 0 a target one unit along +x gives π/2, so the arrow points to screen right.
     */
    private float bearingTo(float targetX, float targetZ) {
        float forwardX = (float) Math.sin(game.player.yaw);
        float forwardZ = -(float) Math.cos(game.player.yaw);
        float deltaX = targetX - game.eyePos.x;
        float deltaZ = targetZ - game.eyePos.z;
        return (float) Math.atan2(
                forwardX * deltaZ - forwardZ * deltaX,
                forwardX * deltaX + forwardZ * deltaZ);
    }

    // The player a mode marks for everyone (InfectionMode's last survivor): its arrow shows in the alert colour
    private int leader = -1;

    /**
     * The chosen player id is drawn in COLOR_ALERT until reset or another call.
     */
    void setLeader(int playerId) {
        leader = playerId;
    }

    /**
     * Sets the leader back to -1, its starting value.
     */
    void reset() {
        leader = -1;
    }
}
