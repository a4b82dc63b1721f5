package org.example.hud;

import org.joml.Vector3f;

/** A thrown or fired projectile; {@link #kind} is one of the kind constants below. */
public final class Projectile {
    public static final int NONE = 0;
    public static final int PLAYER = 1;
    public static final int ENEMY = 2;
    public static final int KIND_3 = 3;
    public static final int KIND_4 = 4;
    public static final int KIND_5 = 5;
    public static final int KIND_6 = 6;
    public static final int KIND_7 = 7;
    public static final int KIND_8 = 8;
    public static final int KIND_9 = 9;
    public static final int KIND_10 = 10;
    public static final int KIND_11 = 11;
    public static final int KIND_12 = 12;
    public static final int KIND_13 = 13;
    public static final int KIND_14 = 14;

    /** True for kinds 9 to 14. */
    public static boolean isExplosive(int kind) {
        // Inclusive range: kinds 9 to 14 count, 8 and 15 do not.
        return kind >= KIND_9 && kind <= KIND_14;
    }

    /** Size factor: 0.45 at {@code life} 0, growing to 1.4 at 1. */
    public static float scaleFor(float life) {
        // Square-root curve, so most of the growth happens early. Example: life 0.25 gives 0.45 +
        // 0.95 × 0.5 = 0.925. Values outside 0..1 are clamped.
        return 0.45f + 0.95f * (float) Math.sqrt(Math.clamp(life, 0f, 1f));
    }

    public int lifeFrames = 3;

    /**
     * One counter shared by all instances, so the first id is 1.
     */
    private static int nextId;
    /** Sequential id, unique per instance. */
    public int id = ++nextId;

    public int owner = -1;
    public final int kind;
    public boolean alive;
    public final Vector3f position = new Vector3f();
    public final Vector3f velocity = new Vector3f();
    public float radius;
    public int hits;
    public boolean stuck;
    public float  mass;
    public boolean hidden;
    public Enemy model;
    public float speed;
    public float drag;
    public boolean visible;

    public int target = -1;

    /** 0xRRGGBB colour. */
    public int color = 0xFFFFFF;

    public float scale = 1f;

    public boolean active;
    public int age;
    public float timer;
    public Enemy trail;

    public int level;

    /** Hero weapons' stage of this projectile (thrown, returning, armed...), set and read by the weapon that fired it. */
    public int count;
    /** The enemy the projectile sticks in or last struck; null for none. */
    public Enemy hitEnemy;
    /** Set once the projectile has burst or come to rest. */
    public boolean explodedFlag;
    /** A shield or gust turned it back; then it flies for its new owner. */
    public boolean deflected, redirected;
    /** Weapon (ordinal) that threw it, and the tile a thrown stone is made of (0 none). */
    public int weaponIndex, material;

    public Projectile(int kind, boolean alive, Vector3f position, Vector3f velocity, float radius, float mass) {
        this.kind = kind;
        this.alive = alive;
        // The vectors are copied into this projectile's own fields, so the caller can reuse its
        // vectors.
        this.position.set(position);
        this.velocity.set(velocity);
        this.radius = radius;
        this.mass = mass;
    }
}
