package org.example.hud;

import org.example.audio.Effects;

/**
 * The revive room of the training ground: a fallen friend lies there, and the forge offers the
 * revive. Buying it arms the revive; closing the forge then raises the friend, who stands again
 * after a short while. State 0 waits for the purchase, 1 is armed, 2 rises, 3 stands.
 */
final class AimGuide {
    /** Seconds the friend takes to stand up. */
    static final float RISE_TIME = 2.5f;

    private final Game game;
    int state;
    private float time;

    /** The room belongs to the given training ground, which drives it. */
    AimGuide(Game game, TrainingGround ground) {
        this.game = game;
    }

    /** The fallen friend: the hero after the player's own in the roster. */
    Hero getTarget() {
        return Hero.fromIndex((game.localHero().ordinal() + 1) % Hero.ALL.length);
    }

    void reset() {
        state = 0;
        time = 0f;
    }

    /** The revive was bought. */
    void arm() {
        if (state == 0) state = 1;
    }

    /** The forge closed: an armed revive raises the friend. */
    void fire() {
        if (state != 1) return;
        state = 2;
        time = 0f;
        game.audio.play(Effects.SoundEvent.UNLOCK, 0.8f, 0.9f);
    }

    void update(float dt) {
        if (state == 2 && (time += dt) >= RISE_TIME) {
            state = 3;
            TrainingGround.log("revive friend up: " + getTarget());
        }
    }
}
