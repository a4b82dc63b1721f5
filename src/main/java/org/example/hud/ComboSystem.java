package org.example.hud;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.example.render.Canvas;
import org.example.render.ParticleEmitter;
import org.example.render.PostProcessor2;
import org.joml.Vector3f;

/**
 * Strike chains of the spectacle: each player's strikes (the spectacle's strike action) count up a
 * chain that breaks after a pause, and its flag action switches a player's chain mode on and off.
 * The local chain charges the spectacle and speeds it up; every strike leaves a short flash drawn
 * into the particles, a fresh one warms the screen, and the overlay shows the local count.
 */
final class ComboSystem {
    /** Seconds a chain waits for its next strike, and the strikes that fill the charge. */
    static final float WINDOW = 1.5f;
    static final int FULL = 10;
    /** Seconds a strike's flash lasts. */
    static final float FLASH_TIME = 0.25f;

    private final Game game;
    /** Chains by owner: strikes, seconds left to extend. */
    private final Map<Integer, float[]> chains = new HashMap<>();
    /** Owners whose chain mode is on. */
    private final Map<Integer, Boolean> active = new HashMap<>();
    /** Strike flashes: x, y, z, direction x, y, z, age, power. */
    private final List<float[]> flashes = new ArrayList<>();
    /** The screen warmth gathered from this frame's fresh flashes. */
    private float warmth;

    ComboSystem(Game game) {
        this.game = game;
    }

    void reset() {
        chains.clear();
        active.clear();
        flashes.clear();
        warmth = 0f;
    }

    /** A strike of owner at origin along dir; param is its power. */
    void recordHit(int owner, Vector3f origin, Vector3f dir, float param) {
        float[] chain = chains.computeIfAbsent(owner, k -> new float[2]);
        chain[0]++;
        chain[1] = WINDOW;
        flashes.add(new float[]{origin.x, origin.y, origin.z, dir.x, dir.y, dir.z, 0f, Math.max(0f, param)});
    }

    void setActive(int owner, boolean on) {
        active.put(owner, on);
    }

    /** Chains break once their window runs out. */
    void update(float dt) {
        chains.values().removeIf(chain -> (chain[1] -= dt) <= 0f);
    }

    /** Ages the strike flashes. */
    void updateEffects(float dt) {
        flashes.removeIf(f -> (f[6] += dt) >= FLASH_TIME);
    }

    /** The local player's chain mode is on. */
    boolean isActive() {
        return active.getOrDefault(game.localPlayerId(), false);
    }

    private int localCount() {
        float[] chain = chains.get(game.localPlayerId());
        return chain == null ? 0 : (int) chain[0];
    }

    /** The local chain's charge, 0..1. */
    float getCharge() {
        return Math.min(1f, localCount() / (float) FULL);
    }

    /** The local chain's speed factor: 1 with no chain, up to 1.5 at full charge. */
    float getScale() {
        return 1f + 0.5f * getCharge();
    }

    /** Starts a frame's drawing: no warmth gathered yet. */
    void beginFrame() {
        warmth = 0f;
    }

    /** Draws the strike flashes into the particles, gathering the warmth of the fresh ones. */
    void setSource(ParticleEmitter particles) {
        for (float[] f : flashes) {
            float fade = 1f - f[6] / FLASH_TIME, power = Math.min(1f, 0.3f + f[7] * 0.05f);
            particles.addStreak(f[0], f[1], f[2], f[3] * 1.5f, f[4] * 1.5f, f[5] * 1.5f, 0.15f, 0xFFE0A0, power * fade);
            particles.addGlow(f[0], f[1], f[2], 0.6f + 0.6f * power, 0xFFC070, fade, 0f);
            warmth = Math.max(warmth, power * fade);
        }
    }

    /** Ends the frame: the gathered warmth lifts the screen's haze. */
    void endFrame() {
        PostProcessor2.haze = Math.max(PostProcessor2.haze, 0.12f * warmth);
    }

    /** Draws the local chain's count on the overlay from its second strike. */
    void setSource(Canvas canvas) {
        int count = localCount();
        if (count < 2) return;
        String text = count + "x";
        float size = 28f + 10f * getCharge();
        canvas.drawText(text, canvas.width() * 0.5f - canvas.textWidth(text, size, 700, 0f) * 0.5f,
                canvas.height() * 0.3f, size, 0xFFD070, 0.9f, 700, 0f);
    }
}
