package org.example.hud;

/**
 * The world's hazards acting on a foe before its AI runs: a walker sunk under water floats back up
 * (slowed by the water) and its AI waits until its head is above the surface again.
 */
final class EnemyHazards {
    private final Game game;

    EnemyHazards(Game game) {
        this.game = game;
    }

    /** True while a hazard holds the foe this frame (its AI is skipped). */
    boolean check(Enemy e, float dt) {
        if (!e.type.ground || game.world == null) return false;
        float head = e.position.y + e.type.halfHeight;
        if (!game.world.isWaterAt(e.position.x, head, e.position.z)) return false;
        float drag = Math.max(0f, 1f - 3f * dt);
        e.velocity.x *= drag;
        e.velocity.z *= drag;
        e.velocity.y = Math.min(e.velocity.y + 12f * dt, 2f);
        e.position.fma(dt, e.velocity);
        return true;
    }
}
