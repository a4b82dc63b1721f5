package org.example.hud;

/**
 * The force weapon's cast on the view model: the windup while a grab charges, and the flare and
 * forward strike of each throw. Steps once per frame on first read.
 */
final class ForceCastAnim {
    private final Game game;
    private int frame = -1, throwsSeen;
    /** Runs from 1 down to 0 over 0.35 s after a throw; the strike peaks half way. */
    float slamTimer;
    private float flare;

    ForceCastAnim(Game game) {
        this.game = game;
    }

    private void step() {
        if (frame == game.frameCount) return;
        frame = game.frameCount;
        ForceWeapon force = game.forceWeapon;
        if (force.throwCount > throwsSeen) {
            slamTimer = 1f;
            flare = 1f;
        }
        throwsSeen = force.throwCount;
        slamTimer = Math.max(0f, slamTimer - game.frameDelta / 0.35f);
        flare = Math.max(0f, flare - game.frameDelta * 3f);
    }

    /** A grab is held (until the throw). */
    boolean isActive() {
        step();
        return game.forceWeapon.grabbing;
    }

    /** The grab's charge, 0..1. */
    float windup() {
        step();
        return game.forceWeapon.level();
    }

    /** The throw's flare, 1 at the throw and gone after a third of a second. */
    float glow() {
        step();
        return flare;
    }
}
