package org.example.hud;

import org.joml.Vector3f;

/**
 * The boss as shots, thrown weapons and blasts strike it: a ray finds the part it crosses
 * (BossController.rayDistance), and a hit on that part or a blast that reaches the boss deals its
 * damage through BossController.tryAbility. The weapons read it as blast, barriers and walls.
 */
final class BossHits {
    /** Damage of a traced hit whose weapon names none (a thrown hammer, blade or axe striking through). */
    static final float TRACED_HIT = 30f;

    private final Game game;
    /** A boss fight is on, so traces and blasts can reach it (refreshed each frame). */
    boolean active;
    /** Where the last trace struck, the part it struck and whether that part is the weak spot, and the damage it deals. */
    final Vector3f lastPoint = new Vector3f();
    int hitOwner, wallPower;
    boolean hitKind, wallFlag;
    float lastStrength;

    BossHits(Game game) {
        this.game = game;
    }

    void update() {
        active = game.boss != null && game.boss.isFighting();
    }

    /** Distance along dir at which a ray of the given radius meets the boss within maxDistance, else -1. */
    float trace(Vector3f origin, Vector3f dir, float maxDistance, float radius) {
        if (!active) return -1f;
        float t = game.boss.rayDistance(origin, dir, maxDistance, radius);
        if (t < 0f) return -1f;
        lastPoint.set(origin).fma(t, dir);
        hitOwner = wallPower = game.boss.attackPhase;
        hitKind = wallFlag = game.boss.attackFlag;
        lastStrength = TRACED_HIT;
        return t;
    }

    float raycast(Vector3f origin, Vector3f dir, float maxDistance, float radius) {
        return trace(origin, dir, maxDistance, radius);
    }

    float castRay(Vector3f origin, Vector3f dir, float maxDistance, float radius) {
        return trace(origin, dir, maxDistance, radius);
    }

    /** A hit on part with damage; weak marks the weak spot. */
    void impact(int part, float damage, boolean weak) {
        if (active) game.boss.tryAbility(part, damage, weak);
    }

    void onHit(int part, float damage, boolean weak) {
        impact(part, damage, weak);
    }

    /** A blast at center: when it reaches the boss within radius, the part nearest it takes the damage. */
    void spawn(Vector3f center, float radius, float damage) {
        if (!active || damage <= 0f) return;
        Vector3f toward = game.boss.getPosition(new Vector3f()).sub(center);
        if (toward.lengthSquared() < 1e-6f) toward.set(0f, 1f, 0f);
        if (trace(center, toward.normalize(), radius, radius * 0.5f) >= 0f) impact(hitOwner, damage, hitKind);
    }

    void blast(Vector3f center, float radius, float damage) {
        spawn(center, radius, damage);
    }
}
