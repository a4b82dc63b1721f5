/*
 * Advances every projectile in the shared Game state by one frame, choosing how it moves and
 * collides by its kind and its alive flag, then either resolving the nearest hit or moving it on.
 * updateProjectiles drives the whole step: it ages the projectile, raycasts terrain, tests
 * enemies, shields, players and barriers, and then hands off to an impact routine
 * (applyRockImpact, fireLaser, explosions or bursts) or to spawnTrailParticles. Impact routines
 * depend on world.caster, attackerId and hitKind being set just before them for attribution.
 * sweepAgainstBox and probeHitsBox are the sampled path tests used for player hits.
 */
package org.example.hud;

import java.util.Locale;

import org.example.audio.Effects;
import org.example.terrain.World;
import org.joml.Vector3f;

/**
 * Projectile simulation: stepping every live projectile along its ray, testing
 * terrain / shields / enemies / players, and resolving the impact (explosions,
 * rock-ball blasts with shatter effects, particle trails, lasers, the aura
 * pulse). Reads and mutates the game's live projectile/enemy/remote-player
 * state in place, spawning particles and sounds through it.
 */
final class ProjectileSystem {
    /**
     * The Game whose projectile, enemy, player and effect state is read and changed in place; its
     * own world field is the terrain used for raycasts and gravity.
     */
    private final Game world;

    ProjectileSystem(Game world) {
        this.world = world;
    }

    /**
     * Simulate every live projectile: integrate motion, test world geometry, mobs
     * and players, and apply impacts.
     */
    void updateProjectiles(float dt) {
        // One scratch vector shared by every projectile this frame, overwritten by
        // set(...).normalize() before each use.
        Vector3f dir = new Vector3f();
        for (Projectile proj : world.projectiles) {
            // Setting hidden is how every branch below retires a projectile; hidden ones are
            // skipped, not removed here.
            if (proj.hidden) continue;

            // mass is a countdown of remaining lifetime in seconds: 1.5 with dt 0.016 reaches zero
            // after about 94 frames, and the impact check at the end treats that as an expiry
            // impact.
            proj.mass -= dt; // lifetime
            // Explosive kinds only age here and are never moved or collided by this method.
            if (Projectile.isExplosive(proj.kind)) continue;
            // Kind 7 waits out its lifetime without moving and is hidden once it runs out.
            if (proj.kind == 7) { if (proj.mass <= 0) proj.hidden = true; continue; }
            // Kind 8 gets gravity scaled by 30 and then carries on through the normal collision
            // path, unlike kinds 7 and 6.
            if (proj.kind == 8) proj.velocity.y -= 30.0f * world.world.physics.gravity * dt;
            if (proj.kind == 6) {
                if (proj.mass <= 0) proj.hidden = true;
                continue;
            }
            // Kind 4 hands its entire step to the ultimate controller.
            if (proj.kind == 4) { world.ultimate.updateProjectile(proj, dt); continue; }

            // Kind 3 pulses its aura each frame and then still flies and collides like a normal
            // projectile.
            if (proj.kind == 3) pulseAura(proj, dt);
            // Only kind 5 sets this padding, which widens the enemy, tracked-player and barrier
            // tests; for other kinds it stays zero.
            float rockRadius = 0.0f;
            if (proj.kind == 5) {
                if (proj.visible) {
                    // A visible rock is held in place, and clamping its lifetime to at least 1
                    // keeps it from expiring while held.
                    proj.mass = Math.max(proj.mass, 1.0f);
                    continue;
                }
                proj.velocity.y -= 30.0f * world.world.physics.gravity * dt;
                // proj.speed is a separate field from the velocity magnitude below; the rock's
                // collision padding is 80% of its scale.
                rockRadius = Projectile.scaleFor(proj.speed) * 0.8f;
            }

            // This frame's travel distance; every hit distance is compared against it, so a
            // farther hit is left for a later frame.
            float maxDist = proj.velocity.length() * dt;
            dir.set(proj.velocity).normalize();

            // First the world geometry, so the closest of world / enemies / player wins.
            World.RayHit hit = world.world.raycast(proj.position.x, proj.position.y, proj.position.z, dir.x, dir.y, dir.z, maxDist);
            // With no terrain hit the distance becomes Float.MAX_VALUE, so any enemy or player
            // wins and the final within-reach check fails unless something nearer is found.
            float hitDist = hit != null ? (float) hit.distance() : Float.MAX_VALUE;

            Enemy hitEnemy = null;
            int hitPlayerId = -1;
            // Projectiles with alive false are tested here against enemies, the local player and
            // remote players, and each of those hits retires the projectile at once instead of
            // going through the shared impact code.
            if (!proj.alive) {
                // A shield may deflect the rock back first.
                if (proj.kind == 5
                        && world.shields.deflect(proj, dir, maxDist, hitDist, dt)) {
                    // A deflected rock skips the rest of its step this frame.
                    continue;
                }
                Enemy barrierHitEnemy = null;
                // Starting from the nearer of the terrain hit and the travel distance means only
                // an enemy in front of the terrain counts; with <= a later enemy at an equal
                // distance replaces an earlier one.
                float best = Math.min(hitDist, maxDist);
                for (Enemy e : world.enemies) {
                    // The enemy stored in proj.model is skipped here and is also passed as the
                    // damage source below.
                    if (e.dead || e == proj.model) continue;
                    float ed = WeaponController2.raySphere(proj.position, dir, e.position, e.profile.radius);
                    if (ed >= 0 && ed <= best) { best = ed; barrierHitEnemy = e; }
                }
                if (barrierHitEnemy != null) {
                    // Damage is 2.5 times proj.radius, so a radius of 8 deals 20.
                    world.combat.damageMobBy(barrierHitEnemy, proj.radius * 2.5f, dir, proj.model);
                    proj.hidden = true;
                    // The burst is orange for kind 2 and magenta for every other kind, the same
                    // choice as the other hit bursts.
                    world.particles.spawnBurst(barrierHitEnemy.position.x, barrierHitEnemy.position.y, barrierHitEnemy.position.z, 8, 5, 0.3f, 0.12f,
                            proj.kind == 2 ? 0xFF7020 : 0xFF50FF, 1.0f, 0.0f);
                    continue;
                }

                // Local player test: sample the path against the player's box.
                float plrRadius = 0.55f;
                // Time goes 0, 0.34, 0.68 and then 1.02 ends the loop, so three points along the
                // step are tested.
                for (float time = 0; time <= 1.0f; time += 0.34f) {
                    // Outside a match, or with the local player dead, the projectile passes
                    // through.
                    if (!world.isInMatch() || world.localPlayer.health <= 0.0f) break;
                    float sx = proj.position.x + dir.x * maxDist * time;
                    float sy = proj.position.y + dir.y * maxDist * time;
                    float sz = proj.position.z + dir.z * maxDist * time;
                    if (Math.abs(sx - world.localPlayer.position.x) < plrRadius
                            && Math.abs(sz - world.localPlayer.position.z) < plrRadius
                            && sy > world.localPlayer.position.y - 0.2f
                            && sy < world.localPlayer.position.y + world.localPlayer.getHeight() + 0.2f) {
                        // While reflectTimer is positive the projectile goes to launchEntity
                        // instead of dealing damage, and it is not hidden.
                        if (world.reflectTimer > 0) world.combat.launchEntity(proj);
                        else {
                            world.attackerId = -1;
                            // causeCode is only set around the damage call so it is credited to
                            // this source, and it is reset to -1 right after.
                            world.causeCode = proj.model != null ? org.example.hud.EntityIcons.enemyCode(proj.model.profile) : (proj.hits == 124 ? 124 : org.example.hud.EntityIcons.enemyCode(Enemy.Type.GRUNT));
                            // While guarding, the damage goes through blockDamage before it is
                            // taken.
                            world.combat.takeDamage(world.guarding ? world.combat.blockDamage(proj.radius) : proj.radius);
                            world.causeCode = -1;
                            proj.hidden = true;
                            world.particles.spawnBurst(sx, sy, sz, 8, 5, 0.3f, 0.12f, proj.kind == 2 ? 0xFF7020 : 0xFF50FF, 1.0f, 0.0f);
                        }
                        // Only the first overlapping sample is acted on.
                        break;
                    }
                }
                // Remote players: the first one whose box the path crosses takes the hit.
                if (!proj.hidden && !proj.stuck && world.network != null) {
                    for (RemotePlayer rp : world.network.players.values()) {
                        if (!rp.alive || !rp.isAlive()) continue;
                        if (!probeHitsBox(proj.position, dir, maxDist, rp.position, rp.eyeHeight)) continue;
                        // A player with flag 16 set sends the projectile back through
                        // launchEntityAt and takes no damage.
                        if (rp.hasFlag(16)) {
                            world.combat.launchEntityAt(proj, rp);
                        } else {
                            world.causeCode = proj.model != null ? org.example.hud.EntityIcons.enemyCode(proj.model.profile) : (proj.hits == 124 ? 124 : org.example.hud.EntityIcons.enemyCode(Enemy.Type.GRUNT));
                            // The damage and a push of dir times 2 are sent over the network
                            // rather than applied locally.
                            world.network.sendProjectileFire(rp, proj.radius, new Vector3f(dir).mul(2.0f), -1, proj.position);
                            world.causeCode = -1;
                            proj.hidden = true;
                            world.particles.spawnBurst(rp.position.x, rp.position.y + 1, rp.position.z, 8, 5, 0.3f, 0.12f,
                                    proj.kind == 2 ? 0xFF7020 : 0xFF50FF, 1.0f, 0.0f);
                        }
                        // Only the first remote player whose box the path crosses is handled,
                        // whether hit or sent back.
                        break;
                    }
                }
                // Otherwise the projectile goes on to the terrain-hit and expiry check below, with
                // hitEnemy still null.
                if (proj.hidden || proj.stuck) continue;
            } else {
                // Alive projectiles let targets compete by distance: enemies, then the shield,
                // tracked players and barriers, each later test winning only if strictly nearer
                // and clearing the earlier target.
                for (Enemy e : world.enemies) {
                    if (e.dead) continue;
                    // The sphere is padded by 0.25 plus the rock padding: a profile radius of 1.0
                    // with a rock padding of 0.4 gives 1.65.
                    float bodyR = e.profile.radius + 0.25f + rockRadius;
                    float ed = WeaponController2.raySphere(proj.position, dir, e.position, bodyR);
                    // The strict < means terrain wins a tie with an enemy.
                    if (ed >= 0 && ed <= maxDist && ed < hitDist) { hitDist = ed; hitEnemy = e; }
                }
                // Shield hull blocks projectiles before they reach the wearer.
                float sd = world.shields.shieldHitDistance(proj.position, dir, Math.min(maxDist, hitDist));
                // A shield hit clears hitEnemy so the hull takes the hit in place of the wearer.
                if (sd >= 0) { hitDist = sd; hitEnemy = null; }
                // Tracked players, skipping the projectile's owner.
                if (world.remoteEnabled) {
                    for (Game.TrackedEntity te : world.trackedEntities) {
                        if (te.id() == proj.owner) continue;
                        // Rocks use the swept capsule test; other kinds use a 0.7-radius sphere
                        // centred 0.7 below the tracked position.
                        float td = proj.kind == 5
                                ? sweepAgainstBox(proj.position, dir, maxDist, te.position(), 0.5f + rockRadius)
                                : WeaponController2.raySphere(proj.position, dir, new Vector3f(te.position()).add(0, -0.7f, 0), 0.7f + rockRadius);
                        if (td >= 0 && td <= maxDist && td < hitDist) { hitDist = td; hitEnemy = null; hitPlayerId = te.id(); }
                    }
                }
                // Barriers stop projectiles; most kinds also damage them on contact.
                float barrierDist = world.barriers.raycast(proj.position, dir, Math.min(maxDist, hitDist), rockRadius);
                if (barrierDist >= 0 && barrierDist <= maxDist && barrierDist < hitDist) {
                    hitDist = barrierDist; hitEnemy = null; hitPlayerId = -1;
                    // Kinds 0 and 5 are stopped here without damaging the barrier; rocks with
                    // alive set damage barriers through blast in applyRockImpact.
                    if (proj.kind != 0 && proj.kind != 5) {
                        world.attackerId = proj.owner;
                        world.caster = (world.network != null && proj.owner > 0 && proj.owner != world.localPlayerId())
                                ? world.network.playerById(proj.owner) : null;
                        world.hitKind = proj.hits;
                        // Attribution fields are set only around this call and cleared right
                        // after, except hitKind.
                        world.barriers.impact(world.barriers.hitOwner, proj.radius, world.barriers.hitKind);
                        world.caster = null; world.attackerId = -1;
                    }
                }
            }

            // Impact happens on a hit within this step or when the lifetime runs out; an expired
            // projectile resolves where it is.
            if (hitDist <= maxDist || proj.mass <= 0) {
                // Backing off 0.05 from the surface, clamped at 0, puts the effects just in front
                // of what was hit; a hit at 0.03 leaves the position unchanged.
                if (hitDist <= maxDist) proj.position.fma(Math.max(0.0f, hitDist - 0.05f), dir);
                proj.hidden = true;
                // These attribution fields hold through the dispatch below; caster and attackerId
                // are cleared afterwards, hitKind is not.
                world.hitKind = proj.stuck ? 67 : proj.hits;
                world.caster = (world.network != null && proj.owner > 0 && proj.owner != world.localPlayerId()) 
                        ? world.network.playerById(proj.owner) : null;
                world.attackerId = proj.owner;
                if (proj.kind == 0) {
                    world.combat.explode(new Vector3f(proj.position), 3.6f, proj.radius, true);
                    world.hud.killFeed.recordHit(new Vector3f(proj.position), proj.owner);
                    // Match hooks run only when a match is present.
                    if (world.match != null) world.match.combat.fireRockets(proj.position, proj.owner);
                } else if (proj.kind == 5) {
                    applyRockImpact(proj, dir, hitEnemy, hitPlayerId);
                    if (world.match != null) world.match.combat.fireStones(proj.position, proj.owner, proj.weaponIndex);
                    if (world.match != null && proj.hits == Game.Weapon.FORCE.ordinal()) world.match.combat.applyForce(hitEnemy, proj.owner);
                } else if (proj.kind == 8) {
                    // The terrain hit is passed only when nothing else was hit and hitDist still
                    // equals the raycast distance, meaning terrain was nearest; on expiry or on a
                    // mob or player hit it gets null.
                    world.chainController.growSeed(proj, proj.position, hitEnemy == null && hitPlayerId < 0 && hit != null && hitDist <= maxDist && hitDist == (float) hit.distance() ? hit : null);
                    if (world.match != null) world.match.combat.plantSeed(proj.position, proj.owner);
                } else if (proj.kind == 3) {
                    fireLaser(proj);
                } else if (proj.stuck) {
                    if (hitEnemy != null) world.combat.damageMob(hitEnemy, proj.radius, dir);
                    if (hitPlayerId >= 0) world.combat.applyDamageTo(hitPlayerId, proj.radius,
                            new Vector3f(dir).mul(6.0f), proj.owner, proj.position);
                    world.combat.explodeWithScale(new Vector3f(proj.position), 2.2f, proj.radius * 0.6f, true, 0.4f);
                } else {
                    world.particles.spawnBurst(proj.position.x, proj.position.y, proj.position.z, 8, 4, 0.3f, 0.14f, proj.kind == 2 ? 0xFF7020 : 0xFF50FF, 1.0f, 0.0f);
                }
                // Kind 2 leaves a cell source where it lands unless it is stuck.
                if (proj.kind == 2 && !proj.stuck) world.worldSim.addCellSource(proj.position, 1.2f, true);
                world.caster = null; world.attackerId = -1;
            } else {
                // With no hit the projectile moves its full velocity times dt, the same maxDist
                // along dir that was tested.
                proj.position.fma(dt, proj.velocity);
                spawnTrailParticles(proj);
            }
        }
    }

    /**
     * Rock-ball detonation: direct-hit damage, area damage and knockback to mobs
     * and tracked players within reach, barrier damage, shockwave, debris and
     * shatter effects, camera shake and the networked shatter sound.
     */
    void applyRockImpact(Projectile proj, Vector3f dir, Enemy hitEnemy, int hitPlayerId) {
        // Worked example: speed 0.5, velocity length 35 and radius 1 give energy 1.0 and damage
        // 220; the direct enemy takes 220 at scale 1.5, other enemies 132 times falloff, the
        // direct player 88, other players 55 times falloff.
        float scale = Projectile.scaleFor(proj.speed);
        float speed = proj.velocity.length();
        // Velocity beyond 56 adds nothing, since 1.6 times 35 is the cap; very slow rocks still
        // deal 40% of the base.
        float energy = Math.clamp(speed / 35.0f, 0.4f, 1.6f);
        // A radius below 1 never lowers the damage.
        float damage = (40.0f + 360.0f * proj.speed) * energy * Math.max(1.0f, proj.radius);
        float areaRadius = scale + 2.2f + 2.0f * proj.speed;
        if (hitEnemy != null) world.combat.damageMobScaled(hitEnemy, damage, dir, 1.5f);
        // Clear force-field domes in reach.
        if (proj.alive) world.barriers.blast(proj.position, areaRadius, damage * 0.8f);
        // Over a copy: a kill may end a training station, which clears its foes from the list.
        for (Enemy e : new java.util.ArrayList<>(world.enemies)) {
            if (e.dead || e == hitEnemy) continue;
            float surface = e.position.distance(proj.position) - e.profile.radius;
            if (surface > areaRadius) continue;
            // Falloff uses distance to the enemy's surface, so an enemy overlapping the centre
            // gets the full factor; with areaRadius 4 and a surface distance of 1 the factor is
            // 0.75.
            float f = 1.0f - Math.max(0.0f, surface) / areaRadius;
            world.combat.damageMobScaled(e, damage * 0.6f * f, CombatResolver.directionTo(proj.position, e.position), 1.2f);
            // Knockback adds 12 times the factor outward and 6 times the factor upward to the
            // enemy's velocity.
            e.velocity.fma(12.0f * f, CombatResolver.directionTo(proj.position, e.position)).add(0, 6.0f * f, 0);
        }
        if (world.remoteEnabled) {
            if (MpTestBot.mpTestEnabled && proj.hits == Game.Weapon.FORCE.ordinal()) {
                MpTestBot.log(String.format(Locale.ROOT, "force_rock landed direct=%d dmg=%.0f", hitPlayerId, damage * 0.4f));
            }
            if (hitPlayerId >= 0) {
                // The directly hit player takes 40% of the damage and a push along dir of 10 plus
                // 8 times speed, plus 4 upward.
                world.combat.applyDamageTo(hitPlayerId, damage * 0.4f, new Vector3f(dir).mul(10.0f + 8.0f * proj.speed).add(0, 4.0f, 0), proj.owner, proj.position);
            }
            for (Game.TrackedEntity te : world.trackedEntities) {
                if (te.id() == proj.owner || te.id() == hitPlayerId) continue;
                // Distance is measured from 0.7 below the tracked position, the same offset the
                // sphere test uses, and to the centre rather than a surface.
                Vector3f fromEgg = new Vector3f(te.position()).add(0, -0.7f, 0).sub(proj.position);
                float eggSurface = fromEgg.length();
                if (eggSurface > areaRadius) continue;
                float f = 1.0f - eggSurface / areaRadius;
                world.combat.applyDamageTo(te.id(), damage * 0.25f * f, fromEgg.normalize().mul(10.0f * f).add(0, 4.0f * f, 0), proj.owner, proj.position);
            }
        }
        // The shockwave grows from 0.7 to 1.1 times scale as the velocity rises to 40.
        world.shockwaves.spawn(proj.position, scale * (0.7f + 0.4f * Math.clamp(speed / 40.0f, 0f, 1f)), 2);
        world.debris.spawn(proj.position, areaRadius + 2.0f, 12.0f + 10.0f * proj.speed);
        spawnShatterEffects(proj);
        world.hud.killFeed.recordHit(new Vector3f(proj.position), proj.owner, proj.hits);
        // Camera shake, stronger the closer the blast.
        float prox = Math.clamp(1.0f - world.cameraPos.distance(proj.position) / 40.0f, 0f, 1f);
        // prox is 1 at the camera and 0 at 40 units or more, so every rock adds at least 0.2
        // shake.
        world.shake += 0.2f + 0.5f * proj.speed * prox;
        // The shatter sound is also played locally in spawnShatterEffects; this copy goes to other
        // players.
        if (world.isNetworked()) world.network.playSound(Effects.SoundEvent.STONE_BALL_SHATTER, proj.position, 1.0f, 1.1f - 0.4f * proj.speed, null);
    }

    /** The rock ball's shell coming apart at its landing site: debris fragments,
     *  a burst of stone dust and the shatter / debris sounds. */
    void spawnShatterEffects(Projectile proj) {
        float scale = Projectile.scaleFor(proj.speed);
        // Without a positive lifeFrames the fragments last 3.
        int lifetime = proj.lifeFrames > 0 ? proj.lifeFrames : 3;
        // The fragment count is 4 plus round(22 times speed), so speed 0.5 gives 15.
        world.debris.spawn(new Vector3f(proj.position), scale, 7.0f + 5.0f * proj.speed,
                lifetime, 4 + Math.round(22.0f * proj.speed));
        // Stone dust.
        world.particles.spawnBurst(proj.position.x, proj.position.y, proj.position.z, 22, 6.0f, 1.2f, 0.4f + 0.3f * proj.speed, 0xCFC2AD, 0.0f, -1.5f);
        // Pitch drops as speed rises: speed 1 gives 0.7.
        world.playSound(Effects.SoundEvent.STONE_BALL_SHATTER, proj.position, 1.0f, 1.1f - 0.4f * proj.speed);
        world.playSound(Effects.SoundEvent.DEBRIS_HEAVY, proj.position, 0.8f, 0.8f);
    }

    /**
     * Swept sphere-vs-box test: how far (0..{@code length}) along {@code dir} a
     * point travels from {@code start} before coming within {@code radius} of the
     * vertical segment below {@code box}, or -1. Samples the path every 0.15 units
     * so fast projectiles don't tunnel through.
     */
    static float sweepAgainstBox(Vector3f start, Vector3f dir, float length,
                                 Vector3f box, float radius) {
        // The vertical segment runs from 1.2 below to 0.05 below the box point; inside that span
        // dy is zero and only horizontal distance counts.
        float yLo = box.y - 1.2f, yHi = box.y - 0.05f;
        float r2 = radius * radius;
        // At least 2 steps; length 0.9 gives 6 steps and samples at 0, 0.15 up to 0.9, so the
        // reported distance can lag the true contact by up to one step.
        int steps = Math.max(2, (int) Math.ceil(length / 0.15f));
        for (int i = 0; i <= steps; i++) {
            float dist = length * i / steps;
            float px = start.x + dir.x * dist;
            float py = start.y + dir.y * dist;
            float pz = start.z + dir.z * dist;
            float dx = px - box.x;
            float dy = py < yLo ? yLo - py : (py > yHi ? py - yHi : 0f);
            float dz = pz - box.z;
            if (dx * dx + dy * dy + dz * dz < r2) return dist;
        }
        return -1f;
    }

    /**
     * Whether the projectile's sampled path overlaps a player's box: ±0.55
     * horizontally, from 0.2 below the feet to 0.2 above eye height.
     */
    boolean probeHitsBox(Vector3f start, Vector3f dir, float length, Vector3f feet, float eyeHeight) {
        // Fixed half-width 0.55, the same box as the local player test.
        float half = 0.55f;
        // Same three samples as the local player test: 0, 0.34 and 0.68 of the length.
        for (float time = 0; time <= 1.0f; time += 0.34f) {
            float x = start.x + dir.x * length * time;
            float y = start.y + dir.y * length * time;
            float z = start.z + dir.z * length * time;
            if (Math.abs(x - feet.x) < half && Math.abs(z - feet.z) < half
                    && y > feet.y - 0.2f && y < feet.y + eyeHeight + 0.2f) {
                return true;
            }
        }
        return false;
    }

    /**
     * Aura pulse: every 0.2s, tethers and damages up to 3 mobs within 5.5 units.
     */
    void pulseAura(Projectile proj, float dt) {
        // drag doubles as this projectile's countdown to its next pulse.
        proj.drag -= dt;
        if (proj.drag > 0) return;
        // The timer is reset to 0.2 rather than carrying over the remainder, so pulses run
        // slightly slower than every 0.2 seconds.
        proj.drag = 0.2f;
        world.caster = (world.network != null && proj.owner > 0 && proj.owner != world.localPlayerId()) 
                ? world.network.playerById(proj.owner) : null;
        world.attackerId = proj.owner;
        world.hitKind = 69;
        int pulsed = 0;
        // Over a copy: a hit may end a training station, which clears its foes from the list.
        for (Enemy e : new java.util.ArrayList<>(world.enemies)) {
            if (e.dead || e.position.distance(proj.position) > 5.5f) continue;
            // The first three in-range enemies in list order are pulsed, not the nearest three;
            // the fourth ends the loop.
            if (pulsed++ >= 3) break;
            world.weaponCtl.drawTracer(proj.position, e.position, 0x9AF0FF, 0.05f);
            if (world.isNetworked()) world.network.sendBeam(proj.position, e.position, 0x9AF0FF, 0.05f, null);
            // Damage is 10 plus 10 times speed, so speed 1 deals 20.
            world.combat.damageMob(e, 10.0f + 10.0f * proj.speed, CombatResolver.directionTo(proj.position, e.position));
        }
        // hitKind stays set after the pulse; only caster and attackerId are cleared.
        world.caster = null; world.attackerId = -1;
    }

    /**
     * Detonates the laser at its landing point, then starts chain lightning from the nearest
     * living enemy within 10 plus 6 times speed; at speed 1 the range is 16 and the chain values
     * are 70, 6 and 18.
     */
    void fireLaser(Projectile proj) {
        Vector3f origin = new Vector3f(proj.position);
        world.combat.explodeWithScale(origin, 2.2f + 1.6f * proj.speed, proj.radius, true, 0.6f);
        Enemy nearest = null; 
        float closest = 10.0f + 6.0f * proj.speed;
        for (Enemy e : world.enemies) {
            // closest shrinks each time a nearer enemy is found, so the loop ends holding the
            // nearest one in range.
            if (!e.dead && e.position.distance(origin) < closest) { closest = e.position.distance(origin); nearest = e; }
        }
        if (nearest != null) world.weaponCtl.chainLightning(nearest, 35 + 35 * proj.speed, 3 + (int)(3 * proj.speed), 12 + 6 * proj.speed);
        world.particles.spawnBurst(origin.x, origin.y, origin.z, 30, 12, 0.5f, 0.2f, 0x9AF0FF, 1.0f, 0.0f);
        world.playSound(Effects.SoundEvent.LASER, origin, 0.6f, 2.0f);
    }

    /**
     * Adds this frame's trail for a moving projectile by kind: random cyan or white sparks for
     * kind 3, rising grey smoke plus a still orange spark for kind 0, jittered orange for kind 2,
     * a ring pulse for explosive kinds, and magenta specks otherwise.
     */
    void spawnTrailParticles(Projectile proj) {
        if (proj.kind == 3) {
            world.particles.addParticle(proj.position.x, proj.position.y, proj.position.z, (world.random.nextFloat() - 0.5f) * 2, (world.random.nextFloat() - 0.5f) * 2, (world.random.nextFloat() - 0.5f) * 2, 0.3f, 0.25f, world.random.nextBoolean() ? 0x46E0FF : 0xFFFFFF, 1.0f, 0.0f, 1.0f);
        } else if (proj.kind == 0) {
            world.particles.addParticle(proj.position.x, proj.position.y, proj.position.z, world.random.nextFloat() - 0.5f, world.random.nextFloat() + 0.5f, world.random.nextFloat() - 0.5f, 0.9f, 0.3f, 0x8A8680, 0.0f, -1.0f, 1.0f);
            world.particles.addParticle(proj.position.x, proj.position.y, proj.position.z, 0, 0, 0, 0.12f, 0.22f, 0xFFA030, 1.0f, 0.0f, 0.0f);
        } else if (proj.kind == 2) {
            world.particles.addParticle(proj.position.x, proj.position.y, proj.position.z, world.random.nextFloat() - 0.5f, world.random.nextFloat() + 0.3f, world.random.nextFloat() - 0.5f, 0.3f, 0.22f, ParticleSystem.jitterColor(0xFF6A1A, 0.2f), 1.0f, -1.0f, 0.0f);
        } else if (Projectile.isExplosive(proj.kind)) {
            world.weapons.drawRingPulse(proj);
        } else if (proj.kind != 7 && proj.kind != 8 && world.frameCount % 2 == 0) {
            world.particles.addParticle(proj.position.x, proj.position.y, proj.position.z, 0, 0, 0, 0.2f, 0.16f, 0xD040FF, 1.0f, 0.0f, 0.0f);
        }
    }

}
