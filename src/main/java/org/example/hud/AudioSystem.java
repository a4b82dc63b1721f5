package org.example.hud;

import java.util.ArrayList;
import java.util.List;

import org.example.audio.Effects;
import org.joml.Vector3f;

/**
 * The hero weapons' sound cues heard from other players: a quake reported by a peer plays its
 * rumble and dust where it struck. The same quake echoed twice within a short window (host relay
 * and direct packet) plays once.
 */
final class AudioSystem {
    /** Seconds a played cue blocks repeats within ECHO_RANGE of it. */
    static final float ECHO_WINDOW = 0.25f, ECHO_RANGE = 2f;

    private final Game game;
    /** Recent cues: x, y, z, seconds since played. */
    private final List<float[]> recent = new ArrayList<>();

    AudioSystem(Game game) {
        this.game = game;
    }

    void reset() {
        recent.clear();
    }

    /** Ages the recent cues (every frame). */
    void advance(float dt) {
        for (float[] cue : recent) cue[3] += dt;
    }

    /** Forgets cues past their window (with the hero weapons' simulation step). */
    void update(float dt) {
        recent.removeIf(cue -> cue[3] > ECHO_WINDOW);
    }

    /** A remote player's quake at origin, rolling along direction. */
    void playRemoteEffect(Vector3f origin, Vector3f direction) {
        update(0f);
        for (float[] cue : recent)
            if (origin.distance(cue[0], cue[1], cue[2]) < ECHO_RANGE) return;
        recent.add(new float[]{origin.x, origin.y, origin.z, 0f});
        game.playSound(Effects.SoundEvent.AXE_QUAKE, origin, 1f, 1f);
        Vector3f ahead = new Vector3f(origin).fma(2f, direction);
        game.particles.spawnBurst(ahead.x, ahead.y + 0.3f, ahead.z, 16, 7f, 0.8f, 0.2f, 0x9a8a70, 0f, 18f);
    }
}
