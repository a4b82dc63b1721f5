package org.example.hud;

import org.example.audio.Effects;
import org.example.render.Camera;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * The aim's lock on enemies. A stunned enemy close along the local player's aim is the glory lock:
 * a hitscan shot that reaches it finishes it with the lunge kill, and stunned enemies are hit
 * through a wider body. It also picks the enemy under the crosshair, answers where the targeted
 * player stands, and gives the melee swing its miss and whiff feedback.
 */
final class Targeting {
    /** How much wider than the body a stunned enemy can be hit; the extra damage a marked enemy takes. */
    static final float ASSIST = 0.5F, MARK_BONUS = 1.25F;
    /** Screen distance in pixels and range in metres within which the crosshair picks an enemy. */
    static final float PICK_PIXELS = 48F, PICK_RANGE = 60F;

    private final Game game;
    /** The stunned enemy the last shot locked, or null. */
    Enemy lockedTarget;
    /** Frames left before a new lock may be taken. */
    private int holdFrames;
    private final Vector3f origin = new Vector3f(), direction = new Vector3f();

    Targeting(Game game) {
        this.game = game;
    }

    Enemy lockedTarget() {
        return lockedTarget != null && !lockedTarget.dead ? lockedTarget : null;
    }

    /** Drops the lock and takes no new one for the given frames. */
    void drop(int frames) {
        lockedTarget = null;
        holdFrames = frames;
    }

    /** Distance along dir at which the ray meets a stunned enemy's widened body, else -1. */
    float hitDistance(Enemy enemy, Vector3f origin, Vector3f dir) {
        if (!enemy.isStunned()) return -1F;
        return WeaponController2.raySphere(origin, dir, enemy.position, enemy.hitbox.radius * 1.15F + ASSIST);
    }

    /** Locks the stunned enemy the local player aims at within maxDist; its distance, else -1. */
    float hitDistance(Vector3f origin, Vector3f dir, float maxDist) {
        if (holdFrames > 0) {
            holdFrames--;
            lockedTarget = null;
            return -1F;
        }
        lockedTarget = game.caster == null ? game.combat.findMobAlong(origin, dir) : null;
        if (lockedTarget == null) return -1F;
        float distance = origin.distance(lockedTarget.position);
        if (distance > maxDist) {
            lockedTarget = null;
            return -1F;
        }
        this.origin.set(origin);
        this.direction.set(dir);
        return distance;
    }

    /** A stunned enemy struck through its widened body is marked. */
    void markHit(Enemy enemy) {
        enemy.marked = true;
    }

    /** The shot reached the locked enemy: the lunge kill finishes it. */
    void onImpact(Vector3f impact) {
        if (lockedTarget != null && !lockedTarget.dead) {
            game.attackerId = game.localPlayerId();
            game.combat.performLunge(origin, direction);
            game.attackerId = -1;
        }
        lockedTarget = null;
    }

    /** Damage factor of the player's hits on an enemy: marked enemies take more. */
    float damageMultiplier(Enemy enemy) {
        return enemy.marked ? MARK_BONUS : 1F;
    }

    /** The live enemy nearest the screen point (pixels) within reach, or null. */
    Enemy findTarget(float screenX, float screenY) {
        Enemy best = null;
        float bestPixels = PICK_PIXELS;
        Vector4f clip = new Vector4f();
        for (Enemy enemy : game.enemies) {
            if (enemy.dead || enemy.position.distance(game.player.position) > PICK_RANGE) continue;
            Camera.viewProj.transform(clip.set(enemy.position.x, enemy.position.y + enemy.type.halfHeight, enemy.position.z, 1F));
            if (clip.w <= 0F) continue;
            float x = (clip.x / clip.w * 0.5F + 0.5F) * game.width, y = (0.5F - clip.y / clip.w * 0.5F) * game.height;
            float pixels = (float) Math.hypot(x - screenX, y - screenY);
            if (pixels < bestPixels) {
                bestPixels = pixels;
                best = enemy;
            }
        }
        return best;
    }

    /** Where the targeted player stands: the local player, written into out. */
    Vector3f nearestPoint(Vector3f out) {
        return out.set(game.player.position);
    }

    /** The melee swing's feedback when it meets nothing. */
    final Swing swing = new Swing();

    final class Swing {
        /** A swing at nothing in reach: a whoosh. */
        void miss() {
            if (game.audio != null) game.audio.play(Effects.SoundEvent.DASH, 0.35F, 1.3F);
        }

        /** A lunge that found no stunned enemy: a whoosh and a puff of dust along the lunge. */
        void whiff(Vector3f from, Vector3f dir) {
            miss();
            Vector3f at = new Vector3f(from).fma(2F, dir);
            game.particles.spawnBurst(at.x, at.y - 1F, at.z, 6, 3F, 0.4F, 0.12F, 0xA89F92, 0F, 4F);
        }
    }
}
