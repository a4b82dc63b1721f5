package org.example.hud;

/**
 * Poses the developer lineup's creatures (-Dcragnarok.lineup): one of every type stands before the
 * camera and its animation clocks follow the game's time, so the walk and idle cycles can be compared.
 */
final class EnemyPoser {
    /** The lineup is on: the player stands idle while the creatures are posed. */
    static final boolean posing = System.getProperty("cragnarok.lineup") != null;

    private EnemyPoser() {
    }

    /** The lineup's types, in the enum's order. */
    static Enemy.Type[] lineupTypes() {
        return Enemy.Type.values();
    }

    /** Sets a lineup creature's animation clocks to the given time. */
    static void pose(Enemy enemy, float time) {
        enemy.animTime = time;
        enemy.stateTime = time;
    }
}
