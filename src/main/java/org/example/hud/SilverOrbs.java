/*
 * Manages silver pickups in a run. On the authoritative side spawn splits a weight into up to five
 * flying orbs, update steers each toward the nearest player allowed to attract it or lets it fall
 * and bounce, and catches award silver through collectOrb; the spawned and collected lists record
 * these events for others to read. Remote clients instead get orbs through addOrb and drop them
 * through collect. Local catches build a streak that update turns into batched chimes.
 */
package org.example.hud;

import java.util.ArrayList;
import java.util.List;

import org.example.audio.Effects;
import org.joml.Vector3f;

final class SilverOrbs {

    final RunManager host;
    final Game g;
    final List<Orb> orbs = new ArrayList<>();

    /**
     * Pre-incremented, so ids start at 1; reset leaves it alone, so ids stay distinct across
     * resets.
     */
    private int nextId;

    SilverOrbs(RunManager host) {
        this.host = host;
        this.g = host.game;
    }

    /** Clears all orbs, the pending spawn and collect records and the chime streak. */
    void reset() {
        orbs.clear();
        spawned.clear();
        collectors.clear();
        collected.clear();
        streak = 0;
    }

    int count() {
        return orbs.size();
    }

    /** Silver dropped by an enemy of this type. */
    static int weightOf(Enemy.Type type) {
        return switch (type) {
            case BRUTE -> 5;
            case CHARGER -> 3;
            default -> 1;
        };
    }

    void spawnDrops(Enemy enemy) {
        // Drops are made only while host.isActive() and not on a remote client.
        if (!host.isActive() || g.isRemoteClient()) {
            return;
        }
        spawn(enemy.pos, weightOf(enemy.type));
    }

    void spawn(Vector3f at, int weight) {
        if (!host.isActive() || g.isRemoteClient() || weight <= 0) {
            return;
        }
        // Weight 7 makes five orbs: 7/5 is 1 and the remainder 2 adds 1 to the first two, giving
        // 2+2+1+1+1; the counts always sum to the weight.
        int drops = Math.min(5, weight);
        for (int i = 0; i < drops; i++) {
            Orb o = new Orb();
            o.orbId = ++nextId;
            o.count = weight / drops + (i < weight % drops ? 1 : 0);
            // Orbs pop from 0.4 above the point, 2.5 to 6 units per second outward in a random
            // direction and 6.5 to 10.5 upward.
            o.pos.set(at).add(0f, 0.4f, 0f);
            double ang = g.random.nextDouble() * Math.PI * 2;
            float pop = 2.5f + g.random.nextFloat() * 3.5f;
            o.vel.set((float) Math.cos(ang) * pop, 6.5f + g.random.nextFloat() * 4f,
                    (float) Math.sin(ang) * pop);
            o.bobPhase = g.random.nextFloat() * 6f;
            o.angle = g.random.nextFloat() * 6f;
            orbs.add(o);
            spawned.add(o);
        }
    }

    void pullAll() {
        for (Orb o : orbs) {
            o.pulled = true;
        }
        drained = true;
    }

    private float radiusFor(int pid, boolean airborne) {
        Building hero = host.heroById(pid);
        // With pickupRadius 1 this is 6.5, or 19.5 for an airborne hero with HILDA_GLIDE_MAGNET;
        // an unknown id falls back to the current stats.
        float radius = BASE_HEIGHT * (hero != null ? hero.stats.pickupRadius : host.currentStats().pickupRadius);
        if (hero != null && hero.hasEffect(Talent.HILDA_GLIDE_MAGNET) && airborne) {
            radius *= 3f;
        }
        return radius;
    }

    void update(float dt) {
        // Pickup chimes are batched into one sound whose volume grows with the streak.
        chimeTimer -= dt;
        // At most one chime per 0.07 s: streak 3 plays at volume 0.81, streak 5 or more at 1, and
        // each pickup lowers the pitch by 0.02, down to 0.12 in all.
        if (streak > 0 && chimeTimer <= 0) {
            float pitch = 0.92f + g.random.nextFloat() * 0.16f - Math.min(0.12f, streak * 0.02f);
            g.sounds.play(Effects.SoundEvent.HACKSILVER, Math.min(1f, 0.45f + 0.12f * streak), pitch);
            streak = 0;
            chimeTimer = 0.07f;
        }

        boolean authority = !g.isRemoteClient();
        float gravity = 22f * g.world.settings.gravity;
        for (Orb o : orbs) {
            o.age += dt;
            o.bobPhase += dt * (o.target >= 0 ? 16f : 5f);

            // Nearest player that attracts this orb.
            int target = -1;
            Vector3f tp = null;
            float bestD = Float.MAX_VALUE;
            // The local player attracts only while alive, in a match and not rolling, aiming at
            // 0.9 above its position.
            if (g.player.health > 0f && g.isInMatch() && !g.player.isRolling()) {
                Vector3f p = new Vector3f(g.player.position).add(0, 0.9f, 0);
                float d = p.distance(o.pos);
                // Since && binds tighter than ||, the orb follows when pulled, when older than
                // 0.35 s and inside the pickup radius, or when a bubble draws it; strict < leaves
                // ties with the earlier candidate.
                if (d < bestD && (o.pulled || o.age > 0.35f && d < radiusFor(g.localPlayerId(), !g.player.onGround) || isAttractedTo(o, g.localPlayerId()))) {
                    bestD = d;
                    target = g.localPlayerId();
                    tp = p;
                }
            }
            if (g.session != null) {
                for (RemotePlayer rp : g.session.players.values()) {
                    if (!rp.alive || !rp.isAlive()) {
                        continue;
                    }
                    Vector3f p = rp.getCenterPosition(new Vector3f());
                    float d = p.distance(o.pos);
                    if (d < bestD && (o.pulled || o.age > 0.35f && d < radiusFor(rp.playerId, !rp.hasFlag(1)) || isAttractedTo(o, rp.playerId))) {
                        bestD = d;
                        target = rp.playerId;
                        tp = p;
                    }
                }
            }
            o.target = target;

            if (tp != null) {
                Vector3f dir = new Vector3f(tp).sub(o.pos);
                float dist = dir.length();
                // Target speed is 9 + 28/max(0.6, dist), plus 16 when pulled, capped at 40: dist 4
                // gives 16, or 32 when pulled, while dist 0.6 would give about 55.7 and is capped
                // to 40.
                dir.normalize(Math.min(40f, 9f + 28f / Math.max(0.6f, dist) + (o.pulled ? 16f : 0f)));
                // Velocity eases toward that vector rather than snapping, blending at 9 per second
                // capped at 1.
                o.vel.lerp(dir, Math.min(1f, dt * 9f));
                o.pos.fma(dt, o.vel);
                // Within CATCH_RADIUS the orb dies on every side, but only the authority awards
                // silver; continue skips gravity and expiry for attracted orbs.
                if (dist < CATCH_RADIUS) {
                    o.dead = true;
                    if (authority) {
                        collectOrb(o, target);
                    }
                }
                continue;
            }

            // Unattracted orbs fall and bounce on the terrain.
            o.vel.y -= gravity * dt;
            float nx = o.pos.x + o.vel.x * dt;
            float ny = o.pos.y + o.vel.y * dt;
            float nz = o.pos.z + o.vel.z * dt;
            // Ground is tested 0.08 below the next position; on contact the orb does not advance
            // this step.
            if (g.world.isSolid(nx, ny - 0.08f, nz)) {
                // The landing sound plays at most once per orb, on the first impact faster than 3
                // downward, within 18 of the anchor and with even odds.
                if (o.vel.y < -3f && !o.landed) {
                    o.landed = true;
                    if (g.anchor.distance(o.pos) < 18f && g.random.nextFloat() < 0.5f) {
                        g.playSound(Effects.SoundEvent.HACKSILVER, o.pos, 0.18f, 1.25f + g.random.nextFloat() * 0.2f);
                    }
                }
                // A fall at -5 bounces back at 1.6; at -2 it would bounce at 0.64, under 0.8, so
                // it stops.
                o.vel.y = Math.abs(o.vel.y) * 0.32f;
                o.vel.x *= 0.55f;
                o.vel.z *= 0.55f;
                if (Math.abs(o.vel.y) < 0.8f) {
                    o.vel.y = 0;
                }
            } else {
                o.pos.set(nx, ny, nz);
            }
            // Falling below -30 removes an orb on every side; the 40 s lifetime applies only on
            // the authority.
            if (o.pos.y < -30f || (authority && o.age > 40f)) {
                o.dead = true;
                if (authority && o.age > 40f) {
                    // Expired orbs are reported with no collector (-1).
                    collected.add(new int[] {o.orbId, -1});
                }
            }
        }
        // Removal waits until after the loop, because removing during the for-each would throw
        // ConcurrentModificationException.
        orbs.removeIf(o -> o.dead);
    }

    /** True if a live Horn bubble owned by {@code pid} is within 12 units of the orb. */
    private boolean isAttractedTo(Orb o, int pid) {
        if (!host.isActive()) {
            return false;
        }
        for (Projectile p : g.projectiles) {
            if (p.kind != 6 || p.hidden || p.owner != pid
                    || !(p.position.distance(o.pos) < 12f)) {
                continue;
            }
            // A remote client honours only its own bubbles and only while its current hero's HORN
            // tier is 4 or more; the authority requires pid to be targetable.
            if (g.isRemoteClient()) {
                if (host.currentHero().weaponTier(Game.Weapon.HORN) < 4 || pid != g.localPlayerId()) {
                    continue;
                }
            } else if (!host.combat.isTargetable(pid)) {
                continue;
            }
            return true;
        }
        return false;
    }

    final List<Orb> spawned = new ArrayList<>();
    /**
     * Entries are {orbId, collector id}, with -1 for expiry.
     */
    final List<int[]> collected = new ArrayList<>();
    private float chimeTimer;
    private int streak;

    /**
     * Set by pullAll only; reset does not clear it.
     */
    boolean drained;

    private void collectOrb(Orb o, int target) {
        // Silver goes through host.addSilverToAll with the orb's count, whoever caught it; only
        // local catches extend the streak.
        host.addSilverToAll(o.count);
        collected.add(new int[] {o.orbId, target});
        if (target == g.localPlayerId()) {
            streak++;
        }
    }

    /** Adds an orb with an externally assigned id. */
    void addOrb(int id, Vector3f at, Vector3f vel, int weight) {
        Orb o = new Orb();
        o.orbId = id;
        o.count = weight;
        o.pos.set(at);
        o.vel.set(vel);
        // Phase and angle come from the id instead of the random generator.
        o.bobPhase = id * 1.7f;
        o.angle = id * 2.3f;
        orbs.add(o);
    }

    /** Removes the orb with this id; unlike {@link #collectOrb} it awards no silver. */
    void collect(int id, int target) {
        // Every orb with that id is marked; nothing goes into collected.
        for (Orb o : orbs) {
            if (o.orbId == id) {
                o.dead = true;
            }
        }
        orbs.removeIf(o -> o.dead);
        if (target == g.localPlayerId()) {
            streak++;
        }
    }

    /** Marks every orb as pulled without setting {@link #drained}. */
    void attractAll() {
        for (Orb o : orbs) {
            o.pulled = true;
        }
    }

    void render() {
        if (!host.isActive()) {
            return;
        }
        for (Orb o : orbs) {
            // One silver gives size 0.13, four or more 0.235.
            float stack = Math.min(3, o.count - 1);
            float size = 0.13f + 0.035f * stack;
            boolean resting = o.target < 0 && o.vel.lengthSquared() < 0.5f;
            float bobAmp = resting ? 0f : o.bobPhase;
            float bobShift = resting ? 0.2f : o.bobPhase * 0.7f;
            // A slow brightness breath, with rare sharp glints.
            float glint = 0.5f + 0.5f * (float) Math.sin(g.time * 3.1f + o.orbId * 1.3f);
            // The id offsets the phase so orbs glint at different times; above 0.92 the brightness
            // jumps from 0.12 to 0.9.
            float bright = glint > 0.92f ? 0.9f : 0.12f;

            g.blockBatch.addBoxTextured(o.pos.x, o.pos.y + (resting ? 0.04f : 0f), o.pos.z, size * 1.35f, size * 0.28f, size, o.angle,
                    bobAmp, bobShift, 0.86f, 0.88f, 0.94f, bright, -1, -1, -1, -1);
            // A smaller, darker second box sits 0.45 size along the orb's angle, turned 0.6
            // further.
            g.blockBatch.addBoxTextured(o.pos.x + size * 0.45f * (float) Math.cos(o.angle), o.pos.y + (resting ? 0.07f : 0f) + size * 0.12f, o.pos.z + size * 0.45f * (float) Math.sin(o.angle),
                    size * 0.55f, size * 0.26f, size * 0.8f, o.angle + 0.6f, bobAmp, bobShift + 0.4f, 0.72f, 0.74f, 0.8f,
                    bright * 0.7f, -1, -1, -1, -1);
            // Targeted orbs shed a trail particle on about 30% of frames.
            if (o.target >= 0 && g.random.nextFloat() < 0.3f) {
                g.particles.addParticle(o.pos.x, o.pos.y, o.pos.z, 0, 0, 0, 0.25f, 0.05f,
                        0xF4F8FF, 1, 0, 0);
            }
        }
    }

    static final float CATCH_RADIUS = 1.1f;

    static final float BASE_HEIGHT = 6.5f;

    static final float MAX_SPEED = 40f;

    static final class Orb {
        int orbId;
        int count;
        final Vector3f pos = new Vector3f();
        final Vector3f vel = new Vector3f();
        float age;
        float bobPhase;
        float angle;
        /** The player currently attracting this orb, or -1. */
        int target = -1;
        boolean pulled;
        boolean dead;
        /** Set on the first hard landing, so the landing sound plays only once. */
        boolean landed;
    }

    // The bots' heroes that the match controller hands to the orbs
    /** Heroes of bots that collect silver like players; cleared with the run. */
    final List<Building> collectors = new ArrayList<>();

    void register(Building hero) {
        // Registering the same hero again is ignored.
        if (!collectors.contains(hero)) collectors.add(hero);
    }
}
