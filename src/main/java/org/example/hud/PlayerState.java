/*
 * Serves as the base of a hero's ability states, tied to one HeroManager whose game and random
 * generator it reuses; subclasses supply action, speed and animation index and override the no-op
 * hooks they need. Per-player samples are timestamped, pruned to a window and passed to onReplay
 * by replaySamples. Helpers draw ground rings, shape fades and read per-player data, while
 * moveBody and then buildPose advance an Orb body against the terrain and derive its pose and
 * optional rig.
 */
package org.example.hud;

import java.util.Map;
import java.util.TreeMap;

import org.example.cloth.Pose;
import org.joml.Vector3f;

/** Base for a hero's ability state: movement overrides, event hooks, sample replay,
 *  ground rings and body physics. */
abstract class PlayerState {
    final HeroManager owner;
    /**
     * Both names hold the same reference, owner.game.
     */
    final Game g, game;

    /**
     * Compared against an Orb's mode in buildPose, where only ACTIVE and LOCKED get a rig.
     */
    static final int MODE_NONE = 0;
    static final int MODE_ACTIVE = 1;
    static final int MODE_LOCKED = 2;

    PlayerState(HeroManager owner) {
        this.owner = owner;
        this.g = this.game = owner.game;
    }

    abstract Hero getAction();

    /** Movement speed used while this state is active. */
    abstract float getSpeed();

    int getPriority() { return 1; }

    abstract int getAnimIndex(boolean isSliding);

    boolean isLocked() { return false; }
    void update(float deltaTime) {}
    void lateUpdate(float dt) {}

    /* ---- event hooks, no-ops by default ---- */

    void onHit(PlayerController pc) {}
    float modifyDamage(Building attacker, float result) { return result; }
    void onMove(Vector3f pos, Vector3f vel, boolean onGround) {}
    void onEnd() {}
    boolean canTarget(int pid, Vector3f pos, boolean alive) { return false; }
    void onKnockback(org.example.render.Canvas canvas, float x, float y, float m) {}
    void onAttack(int pid, int owner, Vector3f position, Vector3f velocity, float range) {}
    void onSpawn(int pid, boolean mirror, Vector3f pose, Vector3f side) {}
    void onRecover(float dt) {}
    void onSamples(float[] samples) {}
    void onHitOther(int target, int attacker, Vector3f damage, Vector3f knockback, float damage2) {}
    void onProjectile(int kind, Vector3f initialPosition, Vector3f initialVelocity, boolean hostAuthority) {}
    void onPose(int pid, Pose.CameraPose camera) {}
    void onTimeStep(float dt) {}
    void onReset() {}
    void onLand() {}
    float[] getLook() { return null; }
    void onDeath() {}

    void recordSample(int pid, Vector3f position, Vector3f rotation) {
        // Replaces any earlier sample for the player; yaw is atan2(x, -z), so a rotation of (0, 0,
        // -1) gives 0 and (1, 0, 0) gives about 1.57.
        samples.put(pid, new float[] {position.x, position.y, position.z, g.time, (float) Math.atan2(rotation.x, -rotation.z)});
    }

    /** Per player id: x, y, z, time recorded and yaw. */
    final Map<Integer, float[]> samples = new TreeMap<>();

    float getSampleWindow() { return 2f; }

    void replaySamples() {
        // Pruning first means onReplay never sees stale entries; with the default window of 2, a
        // sample taken at time 10 is dropped once g.time passes 12.
        samples.values().removeIf(s -> g.time - s[3] > getSampleWindow());
        for (java.util.Map.Entry<Integer, float[]> e : samples.entrySet()) {
            float[] s = e.getValue();
            onReplay(e.getKey(), new Vector3f(s[0], s[1], s[2]), g.time - s[3], s[4]);
        }
    }

    void onReplay(int pid, Vector3f muzzle, float age, float yaw) {}

    /** A horizontal ring of {@code count} particles; strength above 1 brightens it further. */
    void spawnRing(Vector3f pos, float radius, int count, float size, int col, float strength, float amp) {
        if (strength <= 0.01f) return;
        // Strength 0.5 gives boost 1.5 and alpha 0.5; strength 2 gives boost 2.5 and alpha 1.
        // Alpha scales two of the box dimensions, not its colour.
        float boost = 1f + Math.max(0f, strength - 1f) + 0.5f;
        float alpha = Math.min(1f, strength);
        for (int i = 0; i < count; i++) {
            // amp rotates the whole ring and each box is turned by its own angle; a count of zero
            // draws nothing.
            double a = i * Math.PI * 2 / count + amp;
            float ex = pos.x + (float) Math.cos(a) * radius, ez = pos.z + (float) Math.sin(a) * radius;
            g.blockRenderer.addBox(ex, pos.y + 0.08f, ez, size * alpha, 0.08f, size * 2.2f * alpha, (float) a,
                    Game.red(col) * boost, Game.green(col) * boost, Game.blue(col) * boost, 1f);
        }
    }

    /** Smoothstep attack, hold, then smoothstep release. */
    static float envelope(float frames, float attack, float hold, float decay) {
        if (frames <= 0) {
            return 0f;
        }
        if (frames < attack) {
            return smoothstep(frames / attack);
        }
        if (frames < attack + hold) {
            return 1f;
        }
        // With attack 4, hold 6 and decay 10: frame 2 gives 0.5, frame 8 gives 1, frame 15 gives
        // 0.5 and frame 20 onward gives 0.
        return 1f - smoothstep((frames - attack - hold) / decay);
    }

    static float smoothstep(float x) {
        x = Math.clamp(x, 0f, 1f);
        return x * x * (3f - 2f * x);
    }

    boolean isSelf(int pid) { return pid == g.localPlayerId(); }
    float nextRandom() { return owner.random.nextFloat(); }

    /**
     * Mixes sources: the local player returns the frame count, a remote player its loadout bits,
     * and an unknown player or a missing session 0.
     */
    int getCount(int pid) {
        if (isSelf(pid)) return g.frameCount;
        RemotePlayer rp = g.session != null ? g.session.getPlayer(pid) : null;
        return rp != null ? rp.getLoadoutBits() : 0;
    }

    float[] getColor(int pid) {
        if (isSelf(pid)) return Game.WHITE_TINT;
        RemotePlayer rp = g.session != null ? g.session.getPlayer(pid) : null;
        return rp != null ? rp.getTintColor() : Game.WHITE_TINT;
    }

    /** Ground height below (x, y + 1.2, z), or NaN when there is none. */
    float groundHeight(float x, float y, float z) {
        // Probing from 1.2 above y finds ground slightly above the feet; a result below -100 means
        // none.
        float g2 = g.world.groundAt(x, y + 1.2f, z);
        return g2 < -100f ? Float.NaN : g2;
    }

    /** Gravity, step-up, wall deflection and ground snapping for one body. */
    void moveBody(HeroManager.Orb p, float deltaTime) {
        org.example.terrain.World w = g.world;
        // Gravity is 32 scaled by g.player's gravityScale, not by anything on the body.
        p.vel.y -= 32f * g.player.gravityScale * deltaTime;
        float nx = p.pos.x + p.vel.x * deltaTime, nz = p.pos.z + p.vel.z * deltaTime, ny = p.pos.y + p.vel.y * deltaTime;
        float run = (float) Math.hypot(p.vel.x, p.vel.z);
        if (run > 0.1f) {
            float dx = p.vel.x / run, dz = p.vel.z / run;
            // Probes 0.35 ahead of the next position, at 0.6 and 1.5 above the current feet.
            if (w.isSolid(nx + dx * 0.35f, p.pos.y + 0.6f, nz + dz * 0.35f)
                    || w.isSolid(nx + dx * 0.35f, p.pos.y + 1.5f, nz + dz * 0.35f)) {
                // Ground within step height and with headroom above it is stepped onto.
                float curb = w.groundAt(nx + dx * 0.35f, p.pos.y + 1.3f, nz + dz * 0.35f);
                // Feet at 10 and a curb at 10.8, with air at 11.4 and 12.4, lift ny to 10.8; a
                // curb at 11.2 is too high and deflects instead.
                boolean mount = curb > p.pos.y && curb - p.pos.y <= 1.1f
                        && !w.isSolid(nx + dx * 0.35f, curb + 0.6f, nz + dz * 0.35f)
                        && !w.isSolid(nx + dx * 0.35f, curb + 1.6f, nz + dz * 0.35f);
                if (mount) {
                    ny = Math.max(ny, curb);
                } else {
                    /* Wall: rotate the horizontal velocity by a random 1.6-2.5 rad to either side
                       and stay in place horizontally this step. */
                    float instA = (owner.random.nextBoolean() ? 1f : -1f) * (1.6f + owner.random.nextFloat() * 0.9f);
                    float ca = (float) Math.cos(instA), sa = (float) Math.sin(instA);
                    float deflX = p.vel.x * ca - p.vel.z * sa;
                    float deflZ = p.vel.x * sa + p.vel.z * ca;
                    p.vel.x = deflX;
                    p.vel.z = deflZ;
                    nx = p.pos.x;
                    nz = p.pos.z;
                }
            }
        }
        // Probing from the higher of old and new height plus 0.6 still finds ground the body fell
        // through during this step.
        float g0 = w.groundAt(nx, Math.max(ny, p.pos.y) + 0.6f, nz);
        // Landing snaps to the ground and zeroes vertical speed; otherwise the body counts as
        // grounded only within 0.08 above the ground.
        if (g0 > -100f && ny <= g0) {
            ny = g0;
            p.vel.y = 0f;
            p.grounded = true;
        } else
            p.grounded = g0 > -100f && ny - g0 < 0.08f;
        p.pos.set(nx, ny, nz);
        // Yaw follows velocity only above 0.5, so a nearly stopped body keeps its heading.
        if (run > 0.5f) {
            p.yaw = (float) Math.atan2(p.vel.x, -p.vel.z);
        }
        if (p.pos.y < -30f) {
            p.fallTime = 0f;
        }
    }

    /** Updates the body's pose for this frame and, when rendering is enabled, its weapon rig. */
    Pose buildPose(HeroManager.Orb p, Hero orb, int bones, float deltaTime, boolean sneaking) {
        // The pose is created and primed on first use, with the camera starting at the body.
        if (p.pose == null) {
            p.pose = new Pose();
            p.pose.bobbing = false;
            p.pose.fov = 18f;
            Pose.CameraPose c = p.pose.camera;
            c.position.set(p.pos);
            c.yaw = p.yaw;
            p.pose.prime(new TerrainProbe(g.world));
        }
        Pose.CameraPose c = p.pose.camera;
        c.position.set(p.pos);
        c.velocity.set(p.vel);
        c.yaw = p.yaw;
        c.drop = 0.08f;
        float g2 = groundHeight(p.pos.x, p.pos.y, p.pos.z);
        // True within 0.25 above the ground; no ground (NaN) gives false.
        c.injured = !Float.isNaN(g2) && p.pos.y - g2 < 0.25f;
        c.sneaking = sneaking;
        c.gripOffset = Game.Weapon.RIFLE.grip;
        c.scale = 1f;
        c.flipped = false;

        // Flash once per charge cycle; re-armed only after the charge empties.
        if (p.charge > 0.3f && !p.chargeFlashShown) {
            c.chargeFlash = true;
            p.chargeFlashShown = true;
        }
        if (p.charge <= 0f) {
            p.chargeFlashShown = false;
        }
        p.pose.update(deltaTime, new TerrainProbe(g.world));
        // Without an enabled cape renderer, or in another mode, any existing rig is left as it is.
        if ((g.capeRenderer() != null && g.capeRenderer().enabled) && (p.mode == MODE_ACTIVE || p.mode == MODE_LOCKED)) {
            // The rig is rebuilt only when the hero changes.
            if (p.rig == null || p.rigHero != orb) {
                // The old rig leaves the renderer before its replacement is built.
                if (p.rig != null) {
                    g.capeRenderer().remove(p.rig);
                }
                p.rig = CraftRenderer.ropeFor(orb, null, null);
                p.rigHero = orb;
            }
            // Skin settings are reapplied, and the rig simulated and enqueued, every frame.
            SkinDraw.apply(p.rig.settings, orb, bones);
            p.rig.simulate(deltaTime, p.pose.rigPose, new TerrainProbe(g.world), c.velocity, CraftRenderer.LIGHT_DIR);
            g.capeRenderer().enqueue(p.rig);
        }
        return p.pose;
    }
}
