/*
 * Spawns and moves collectible drops kept in game.particleList: ammo drops from a point, sparks,
 * and pickups that respawn on the level's pickup spots. update runs per frame. It first refreshes
 * the spot pickups, then for each drop ages it, finds the nearest eligible collector among the
 * local player and live remote players, and awards it on contact. Otherwise the drop is pulled
 * toward that collector inside a radius, or falls and bounces. A drop with visible set grants ammo
 * of weapon ordinal kind in amount tier; any other drop heals by radius. Drops marked landed are
 * removed at the end of update, and the spot slots still holding them read that flag to start
 * their respawn timer.
 */
package org.example.hud;

import java.util.Arrays;

import org.example.audio.Effects;
import org.example.hud.Game.Weapon;
import org.example.terrain.BlockEntity;
import org.example.terrain.World;
import org.joml.Vector3f;

final class PickupManager
{
    /**
     * Cached once and indexed by each drop's kind, an enum ordinal.
     */
    private static final Weapon[] WEAPONS = Weapon.values();

    /* Respawn delays of a pickup spot, in seconds. */
    static final float LARGE_DELAY = 16f;
    static final float MEDIUM_DELAY = 12f;
    /* Lifetime of a health pickup spawned at a spot. */
    static final float BIG_LIFETIME = 25f;
    /**
     * Respawn delay of an ammo spot when bonus pickups are on, used instead of MEDIUM_DELAY.
     */
    static final float SMALL_DELAY = 7f;
    /* Ammo multipliers for pickups spawned at a spot. */
    static final int SHORT_BOX_MULT = 2;
    /**
     * Bonus pickups fill three times a weapon's refill amount instead of two.
     */
    static final int LONG_BOX_MULT = SHORT_BOX_MULT + 1;

    final Game game;

    /**
     * The slot and timer arrays hold one entry per PICKUP entity, in level.entities order, and are
     * rebuilt when the world or that count changes.
     */
    private World lastLevel;
    private Particle[] pickupSlots = new Particle[0];
    private float[] respawnTimers = new float[0];
    /**
     * Keeps growing with each ammo spot spawn so the weapon chosen at a spot rotates.
     */
    private int spawnCounter;

    PickupManager(final Game game)
    {
        this.game = game;
    }

    void spawnWeaponDrops(final Vector3f origin, final int count, final boolean roundRobin)
    {
        // Only loadout weapons with a positive refill amount can drop.
        final Weapon[] options = Arrays.stream(game.loadout)
            .filter(weapon -> weapon != null && AmmoRules.refillAmount(weapon) > 0)
            .toArray(Weapon[]::new);
        if (options.length == 0)
        {
            return;
        }
        for (int s = 0; s < count; s++)
        {
            Weapon weapon;
            if (!roundRobin)
            {
                /* Weighted random pick: the emptier a weapon's ammo, the likelier it drops. */
                float totalWeight = 0f;
                final float[] weights = new float[options.length];
                for (int i = 0; i < options.length; i++)
                {
                    // Weight is 1.15 minus the filled fraction of the cap. Example: empty gives
                    // 1.15, half gives 0.65, full gives 0.15, so full weapons still drop now and
                    // then.
                    weights[i] = 1.15f - Math.min(1f, game.ammo[options[i].ordinal()] / (float) game.rules.ammoCap(options[i]));
                    totalWeight += weights[i];
                }
                float roll = game.random.nextFloat() * totalWeight;
                // The last option is the fallback in case rounding leaves the roll slightly above
                // zero after the loop.
                weapon = options[options.length - 1];
                for (int i = 0; i < options.length; i++)
                {
                    roll -= weights[i];
                    if (roll <= 0f)
                    {
                        weapon = options[i];
                        break;
                    }
                }
            }
            else
            {
                weapon = options[s % options.length];
            }
            final Particle drop = new Particle(origin, 0f);
            drop.visible = true;
            drop.kind = weapon.ordinal();
            drop.tier = AmmoRules.refillAmount(weapon);
            drop.group = weapon.color;
            game.particleList.add(drop);
        }
    }

    void addAmmo(final int weapon, int amount)
    {
        // Out-of-range weapon indexes are ignored.
        if (weapon >= 0 && weapon < Weapon.values().length)
        {
            final Weapon w = Weapon.values()[weapon];
            final int before = game.ammo[weapon];
            game.ammo[weapon] = Math.min(game.rules.ammoCap(w), game.ammo[weapon] + amount);
            // The HUD's pickup line for the rounds actually gained
            if (game.ammo[weapon] > before) game.pickupMessages.add("+" + (game.ammo[weapon] - before) + " " + w.getName());
        }
    }

    void spawnSparks(final Vector3f origin, final int count)
    {
        for (int i = 0; i < count; i++)
        {
            // Spark particles get a lifetime of 7 and no visible flag set.
            game.particleList.add(new Particle(origin, 7f));
        }
    }

    /* Respawns a pickup at each pickup spot once its previous one was collected and the
       spot's timer has run out. */
    private void updatePickupSpawns(final float dt)
    {
        final World level = game.world;
        int pickupCount = 0;
        // Counting first lets the arrays be sized before any slot is indexed.
        for (final BlockEntity entity : level.entities)
        {
            if (entity.getType() == BlockEntity.ObjectType.PICKUP)
            {
                pickupCount++;
            }
        }
        // Rebuilt arrays start with zero timers, so every spot spawns on the first update of a new
        // level.
        if (lastLevel != level || pickupSlots.length != pickupCount)
        {
            lastLevel = level;
            pickupSlots = new Particle[pickupCount];
            respawnTimers = new float[pickupCount];
        }

        final Weapon[] options = Arrays.stream(game.loadout)
            .filter(weapon -> weapon != null && AmmoRules.refillAmount(weapon) > 0)
            .toArray(Weapon[]::new);
        // Without an eligible loadout weapon no spot spawns or counts down at all, health spots
        // included.
        if (options.length == 0)
        {
            return;
        }

        int index = 0;
        for (final BlockEntity entity : level.entities)
        {
            if (entity.getType() != BlockEntity.ObjectType.PICKUP)
            {
                continue;
            }
            final int slot = index++;
            final Particle old = pickupSlots[slot];
            // A positive entity value marks a long-variant spot, which spawns a health pickup;
            // others spawn ammo boxes.
            final boolean longVariant = entity.getValue() > 0f;

            // The pickup is still in the list and not collected, so the spot waits.
            if (old != null && !old.landed && game.particleList.contains(old))
            {
                continue;
            }
            if (old != null && old.landed)
            {
                // Set once, when collection is first seen, since the slot is cleared right after.
                // Ammo spots wait 12 s, or 7 with bonus pickups; health spots wait 16, doubled to
                // 32 in hard mode at difficulty 6 or more.
                respawnTimers[slot] = (longVariant ? LARGE_DELAY : (game.bonusPickups ? SMALL_DELAY : MEDIUM_DELAY)) * (game.rules.isHardMode() && game.rules.difficulty >= 6 && longVariant ? 2 : 1);
            }
            pickupSlots[slot] = null;
            // A pickup that left the list without being marked landed skips the reset and just
            // keeps counting down from the old value.
            respawnTimers[slot] -= dt;
            if (respawnTimers[slot] > 0)
            {
                continue;
            }

            final Vector3f drop = new Vector3f(entity.getX(), entity.getY() + 0.8f, entity.getZ());
            final Particle pickup = new Particle(drop, longVariant ? BIG_LIFETIME : 0f);
            if (!longVariant)
            {
                // Spot index plus counter spreads different loadout weapons across spots and over
                // time.
                final Weapon weapon = options[(slot + spawnCounter++) % options.length];
                pickup.visible = true;
                pickup.kind = weapon.ordinal();
                pickup.tier = AmmoRules.refillAmount(weapon) * (game.bonusPickups ? LONG_BOX_MULT : SHORT_BOX_MULT);
                pickup.group = weapon.color;
            }
            // Spot pickups stay anchored at their spawn point.
            pickup.hidden = true;
            // scratch keeps the anchor that hidden pickups drift back to in update.
            pickup.scratch.set(drop);
            pickup.velocity.zero();
            game.particleList.add(pickup);
            pickupSlots[slot] = pickup;
        }
    }

    void update(final float dt)
    {
        updatePickupSpawns(dt);

        // Collectors are measured from 0.9 above the local player's position.
        final Vector3f guidePoint = new Vector3f(game.player.position).add(0f, 0.9f, 0f);
        for (final Particle drop : game.particleList)
        {
            if (!drop.hidden)
            {
                // Anchored spot pickups never age, so only their fall below -20 can expire them.
                drop.lifetime -= dt;
            }
            drop.spinPhase += dt * 3f;
            final Weapon weapon = WEAPONS[drop.kind];

            Vector3f best = guidePoint;
            RemotePlayer bestPlayer = null;
            float bestDist = Float.MAX_VALUE;
            // The local player claims a drop only when active, alive and in need: below the ammo
            // cap for ammo, below max health for health.
            final boolean pullBoss = game.isPlayerActive() && game.player.health > 0f
                && (drop.visible ? game.ammo[weapon.ordinal()] < game.rules.ammoCap(weapon) : game.player.health < game.player.maxHealth);
            if (pullBoss)
            {
                // The local distance becomes the bound; a remote player wins only by being
                // strictly closer.
                bestDist = drop.position.distance(guidePoint);
            }

            if (game.session != null)
            {
                for (final RemotePlayer player : game.session.players.values())
                {
                    if (!player.alive || !player.isAlive())
                    {
                        continue;
                    }
                    // Remote players take ammo drops regardless of their ammo, but health drops
                    // only when below their max health.
                    if (!drop.visible && player.health >= game.rules.maxHealth(player.playerId))
                    {
                        continue;
                    }
                    final Vector3f center = player.getCenterPosition(new Vector3f());
                    final float d = drop.position.distance(center);
                    if (d < bestDist)
                    {
                        bestDist = d;
                        best = center;
                        bestPlayer = player;
                    }
                }
            }

            final boolean playerHasClaim = bestPlayer != null || pullBoss;
            // Contact within 1.4 awards the drop. A remote winner is served through the session,
            // while the local player is credited here without a pickup message.
            if (bestDist < 1.4f && playerHasClaim)
            {
                if (bestPlayer != null)
                {
                    if (drop.visible)
                    {
                        game.session.sendAmmo(bestPlayer, weapon.ordinal(), drop.tier);
                    }
                    else
                    {
                        game.session.sendHealth(bestPlayer, drop.radius);
                    }
                }
                else
                {
                    if (drop.visible)
                    {
                        game.ammo[weapon.ordinal()] = Math.min(game.rules.ammoCap(weapon), game.ammo[weapon.ordinal()] + drop.tier);
                    }
                    else
                    {
                        game.rules.heal(drop.radius);
                    }
                    game.effects.play(drop.visible ? Effects.SoundEvent.PICKUP_AMMO : Effects.SoundEvent.PICKUP_HEALTH, 0.5f, 1f);
                }
                drop.landed = true;
                continue;
            }

            // Spot pickups pull from 2.5, ammo from 7, health from 7 or 11 when the local player
            // claims it under 40 health. Local claims also scale by magnetScale. Example:
            // magnetScale 1.5 and local health 30 gives 16.5 for health.
            float pullRadius = (drop.hidden ? 2.5f : (drop.visible ? 7f : (bestPlayer == null && game.player.health < 40f ? 11f : 7f)))*(bestPlayer==null?game.rules.magnetProfile().magnetScale:1f);
            if (bestDist < pullRadius && playerHasClaim)
            {
                /* Steer toward whoever can take the drop. */
                final Vector3f steer = new Vector3f(best).sub(drop.position).normalize(22f);
                drop.velocity.lerp(steer, Math.min(1f, 6f * dt));
            }
            else if (drop.hidden)
            {
                // Anchored pickups drift back to their spawn point.
                drop.velocity.zero();
                // Anchored pickups outside a pull glide back home, and the continue skips the
                // movement and expiry steps below.
                drop.position.lerp(drop.scratch, Math.min(1f, 3f * dt));
                continue;
            }
            else
            {
                // Free drops fall at 20 times world gravity and lose horizontal speed at 1.5 per
                // second.
                drop.velocity.y -= 20f * game.world.physics.gravity * dt;
                drop.velocity.x *= 1f - Math.min(1f, 1.5f * dt);
                drop.velocity.z *= 1f - Math.min(1f, 1.5f * dt);
            }

            final float nx = drop.position.x + drop.velocity.x * dt;
            final float ny = drop.position.y + drop.velocity.y * dt;
            final float nz = drop.position.z + drop.velocity.z * dt;
            // The ground test probes 0.15 below the next position and applies only outside the
            // pull radius. Within it, the position moves without the solid check.
            if (game.world.isSolid(nx, ny - 0.15f, nz) && bestDist >= pullRadius)
            {
                // A bounce sends the drop upward at 35% of its vertical speed and keeps 60% of its
                // horizontal speed.
                drop.velocity.y = Math.abs(drop.velocity.y) * 0.35f;
                drop.velocity.x *= 0.6f;
                drop.velocity.z *= 0.6f;
            }
            else
            {
                drop.position.set(nx, ny, nz);
            }

            // Expired drops and drops below y -20 are marked for removal like collected ones.
            if (drop.lifetime <= 0f || drop.position.y < -20f)
            {
                drop.landed = true;
            }
        }
        // Removal happens after the loop so the list is not changed while it is being iterated.
        game.particleList.removeIf(drop -> drop.landed);
    }
}
