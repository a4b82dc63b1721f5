package org.example.hud;

import org.example.audio.Effects;
import org.joml.Vector3f;

/**
 * Thin routing layer for impact sounds: a per-frame budget (at most 3 impact sounds
 * a frame) with a small cooldown per kind.
 */
final class ImpactEffects {
    enum ImpactKind { KNOCK, HEAVY, WOOD, THUD, SHATTER }

    private static final int MAX_PER_FRAME = 3;
    private static final float COOLDOWN = 0.08f;

    private final Game game;
    /**
     * Indexed by ImpactKind ordinal.
     */
    private final float[] cooldowns = new float[ImpactKind.values().length];
    private int budget = MAX_PER_FRAME;

    ImpactEffects(Game game) {
        this.game = game;
    }

    /** Refreshes the per-frame budget and ticks down cooldowns (once per frame). */
    void tick(float deltaTime) {
        budget = MAX_PER_FRAME;
        // Cooldowns keep falling below zero; any value of zero or less means ready.
        for (int i = 0; i < cooldowns.length; i++) cooldowns[i] -= deltaTime;
    }

    /** Plays an impact sound, subject to the per-frame budget and per-kind cooldown.
     *  {@code intensity} (clamped to 1) raises the volume and lowers the pitch for heavier
     *  hits; with {@code culled} set and {@code game.isNearby()}, the sound is also played
     *  directly. */
    void play(ImpactKind kind, Vector3f position, float intensity, boolean culled) {
        int index = kind.ordinal();
        // Rejected calls, including intensity under 0.05, do not use up budget or start a
        // cooldown.
        if (budget <= 0 || cooldowns[index] > 0f || intensity < 0.05f) return;
        budget--;
        cooldowns[index] = COOLDOWN;

        // Clamped only from above; intensity is at least 0.05 here.
        intensity = Math.min(1f, intensity);
        Effects.SoundEvent event;
        float volume, pitch, range;
        switch (kind) {
            case KNOCK -> { event = Effects.SoundEvent.DEBRIS_KNOCK;
                // At intensity 1, volume is 0.40 and pitch 0.85; at 0.05 they are about 0.096 and
                // 1.325.
                volume = 0.08f + 0.32f * intensity; pitch = 1.35f - 0.5f * intensity; range = 45f; }
            case HEAVY -> { event = Effects.SoundEvent.DEBRIS_HEAVY;
                volume = 0.30f + 0.60f * intensity; pitch = 1.20f - 0.35f * intensity; range = 90f; }
            case WOOD -> { event = Effects.SoundEvent.PROP_WOOD;
                volume = 0.30f + 0.60f * intensity; pitch = 1.10f - 0.2f * intensity; range = 80f; }
            case THUD -> { event = Effects.SoundEvent.BODY_THUD;
                volume = 0.35f + 0.60f * intensity; pitch = 1.10f - 0.2f * intensity; range = 70f; }
            // Covers SHATTER.
            default -> { event = Effects.SoundEvent.VOXEL_SHATTER;
                volume = 0.50f + 0.40f * intensity; pitch = 1.05f - 0.15f * intensity; range = 110f; }
        }
        game.playSoundAt(event, position, volume, pitch, range, null);
        // Optionally also play the sound directly.
        if (culled && game.isNearby()) {
            // The sound may play here in addition to the emitted event.
            game.playSound(event, position, volume, pitch);
        }
    }
}
