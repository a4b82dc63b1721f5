package org.example.hud;

/**
 * The moves and events the training ground's stations ask for and the hints learn from: a step of
 * a station is done when its flag was raised often enough ({@link AttackCategory#EVENT}), its
 * weapons were collected ({@link AttackCategory#WEAPONS}) or its spot was reached
 * ({@link AttackCategory#REACH}).
 */
final class Attack {

    /** One move or event; TrainingGround counts each by its ordinal. */
    enum AttackFlag {
        // Movement.
        JUMP, DOUBLE_JUMP, SUPER_JUMP, WALLJUMP, WALLRUN, MANTLE, DASH, AIR_DASH, ROLL, BACK_ROLL, SIDE_ROLL,
        SLIDE, LAUNCH, UPDRAFT, HOOK, HOOK_RING,
        // Combat.
        CHARGED, HEADSHOT, KILL, DUMMY_HIT, MELEE_HIT, PUSH, GRAB, TEAR, THROW_HIT, HURL_HIT, FOE_GRAB, FOE_HURL,
        RUNE, RUNE_HIT, ULT, ULT_HIT, GLORY, OUTLINE, REVIVE,
        // The boss and the forge.
        BOSS_STAGGER, BOSS_FINISH, FORGE_OPEN, BUY, FORGE_CLOSE
    }

    /** What completes a station's step. */
    enum AttackCategory { EVENT, WEAPONS, REACH }

    private Attack() {}
}
