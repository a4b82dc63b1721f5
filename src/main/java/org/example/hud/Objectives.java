package org.example.hud;

/**
 * The run's side objectives the omens make way for. A delivery runs while it has time left; no
 * mode starts one yet, so it stays inactive until one does (setting timeLeft).
 */
final class Objectives {
    final Delivery delivery = new Delivery();

    static final class Delivery {
        /** Seconds left to deliver; 0 when none runs. */
        float timeLeft;

        boolean isActive() {
            return timeLeft > 0f;
        }
    }
}
