package org.example.hud;

/** Easing curves of the model and menu animations: each maps 0 to 0 and 1 to 1. */
final class Easing {
    private Easing() {}

    /** Smoothstep: flat at both ends. */
    static float smooth(float t) {
        return t * t * (3f - 2f * t);
    }

    /** An ease-out that swings past 1 (further for a larger overshoot) and settles back at 1. */
    static float curve(float t, float overshoot) {
        float u = t - 1f;
        return 1f + (overshoot + 1f) * u * u * u + overshoot * u * u;
    }

    /** A cubic ease-out: fast at first, slowing into 1. */
    static float easeOut(float t) {
        float u = 1f - t;
        return 1f - u * u * u;
    }

    static float clamp01(float t) {
        return Math.clamp(t, 0f, 1f);
    }

    /** Smoothstep of t held to 0..1. */
    static float smooth01(float t) {
        return smooth(clamp01(t));
    }

    /** The cubic ease-out of t held to 0..1, so it rests at 1 once t passes 1. */
    static float easeOut01(float t) {
        return easeOut(clamp01(t));
    }
}
