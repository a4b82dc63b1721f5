package org.example.hud;

/**
 * The held weapon's lag behind the look: turning pushes the hand against the turn and it eases
 * back. Steps once per frame on first read.
 */
final class HandSway {
    private final Game game;
    private int frame = -1;
    private float lastYaw, lastPitch, x, y;

    HandSway(Game game) {
        this.game = game;
    }

    private void step() {
        if (frame == game.frameCount) return;
        frame = game.frameCount;
        float dYaw = game.player.yaw - lastYaw, dPitch = game.player.pitch - lastPitch;
        lastYaw = game.player.yaw;
        lastPitch = game.player.pitch;
        // Eases at 10 per second toward an offset against this frame's turn, capped at 4 cm
        // sideways and 3 cm up or down.
        float k = Math.min(1f, game.frameDelta * 10f);
        x += (Math.clamp(-dYaw * 0.6f, -0.04f, 0.04f) - x) * k;
        y += (Math.clamp(dPitch * 0.6f, -0.03f, 0.03f) - y) * k;
    }

    float offsetX() {
        step();
        return x;
    }

    float offsetY() {
        step();
        return y;
    }
}
