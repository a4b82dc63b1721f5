/*
 * Gives enemies elite affixes and runs what those affixes do each frame: stat boosts, timed
 * abilities, damage mitigation and on-death effects, plus the particles, meshes and HUD labels
 * that show them. pickAffixes rolls a bitmask, and applyEliteAffixes or applyAffixes stores it on
 * the enemy and scales its stats. After that, updateAffixes drives the gameplay timers and
 * updateEffects drives the visuals. Enemy.statusBits carries each ability's phase between the two:
 * bit 1 reflect phase, bit 2 blink wind-up, bit 4 storm charge, bit 8 enrage. updateEffects reacts
 * to changes in those bits, and reduceDamage reads bit 1. Trails, bolts and frostAmount are filled
 * by updateEffects, then read by the render methods and by the trail damage tick.
 */
package org.example.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.example.Localization;
import org.example.audio.Effects;
import org.example.pathing.Steering;
import org.example.render.Canvas;
import org.example.render.SparkField;
import org.joml.Vector3f;

/**
 * Elite-affix behavior: rolling and applying affixes, running their timed
 * abilities (blink teleport, death splits, lightning strikes, reflect phases,
 * frost chill) and drawing their effects: molten trails, lightning arcs,
 * aura rings and the aimed-at elite's labels.
 */
final class AffixManager {
    /**
     * Each constant's bit is its ordinal, so declaration order fixes the bitmask layout, the order
     * describe and the glyph rows list affixes in, and which affix firstAffix returns. The nine
     * constants fill bits 0 to 8, which is why countAffixes masks with 0x1FF.
     */
    enum Affix {
        // Each affix carries its tint color and the level at which it unlocks.
        MOLTEN    (0xFF8A1E, 25),
        FROST     (0x8FE4FF, 25),
        VAMPIRIC  (0xE0409A, 30),
        WARDED    (0xFFD850, 35),
        BLINK     (0xA66AFF, 40),
        SPLITTING (0x9ADE48, 30),
        REFLECT   (0x3EF0D0, 55),
        BERSERK   (0xE8262A, 25),
        STORM     (0x5A8CFF, 50);

        final int color;
        final int unlock;

        Affix(int color, int unlock) {
            this.color = color;
            this.unlock = unlock;
        }

        /**
         * MOLTEN is 1, FROST 2, VAMPIRIC 4, and so on up to STORM at 256.
         */
        int bit() {
            return 1 << ordinal();
        }

        String translationKey() {
            return "affix." + name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * The values() array is cached once because every mask walk below loops over it in ordinal
     * order.
     */
    static final Affix[] AFFIXES = Affix.values();

    static final int FLAG_BLINK    = 1;
    static final int FLAG_FROST    = 2;
    static final int FLAG_ARMORED  = 4;
    static final int FLAG_WARDED   = 8;

    static final float ELITE_SIZE       = 8f;
    static final float TRAIL_RADIUS     = 9f;
    static final float BOLT_RANGE       = 13f;
    static final float TRAIL_LIFETIME   = 5.5f;
    static final float SPLIT_RADIUS     = 1.35f;

    static final float STORM_RANGE      = 18f;

    static final float SPAWN_RANGE      = 10f;
    static final float BOLT_DELAY       = 0.75f;
    static final float SPEED_SCALE      = 1.1f;
    static final float CHARGE_TIME      = 2.6f;

    /**
     * One molten ground patch. ownerId holds the owning enemy's serialId, so the trail damage tick
     * can look the owner up for its damage scale. age grows in updateEffects until the patch
     * expires at TRAIL_LIFETIME.
     */
    static final class Trail {
        final float x;
        final float y;
        final float z;
        float age;
        final int ownerId;

        Trail(float x, float y, float z, int ownerId) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.ownerId = ownerId;
        }
    }

    /**
     * These lists and counters live until clear() and are shared by the update and render passes.
     */
    final List<Trail> trails = new ArrayList<>();
    /**
     * Each entry is {serialId, x, z}: where one molten enemy last dropped a trail, so the next
     * patch is only laid after it has moved far enough.
     */
    private final List<float[]> recentSamples = new ArrayList<>();
    /**
     * Each entry is {startX, startY, startZ, endX, endY, endZ, age}. Index 6 is aged in
     * updateEffects, and the bolt is dropped after 0.35 s.
     */
    private final List<float[]> bolts = new ArrayList<>();
    /**
     * Counts down to the next trail damage tick, which fires every 0.5 s.
     */
    private float pulseTimer;
    /**
     * Eases toward the frost strength near the local player; slowFactor turns it into a movement
     * multiplier.
     */
    float frostAmount;
    /**
     * Incremented in onKilled for every dead enemy that carried any affix.
     */
    int kills;

    /** Union of every elite affix bit that has been applied since the last clear. */
    int appliedFlags;

    private final Game world;

    AffixManager(Game world) {
        this.world = world;
    }

    void clear() {
        trails.clear();
        recentSamples.clear();
        bolts.clear();
        frostAmount = 0f;
        kills = 0;
        appliedFlags = 0;
    }

    static int countAffixes(int mask) {
        // Only the nine affix bits are counted, so stray higher bits do not inflate the count.
        return Integer.bitCount(mask & 0x1FF);
    }

    static Affix firstAffix(int mask) {
        // Returns the lowest-ordinal affix present, or null when no affix bit is set.
        for (Affix affix : AFFIXES) {
            if ((mask & affix.bit()) != 0) {
                return affix;
            }
        }

        return null;
    }

    static boolean hasAffix(Enemy enemy, Affix affix) {
        return (enemy.affixes & affix.bit()) != 0;
    }

    /** "FROST+VAMPIRIC" style summary of an affix bitmask. */
    static String describe(int mask) {
        // Names are joined in ordinal order, and a mask with no affix bits yields an empty string.
        // For example, mask 6 (FROST bit 2 plus VAMPIRIC bit 4) gives "FROST+VAMPIRIC".
        StringBuilder sb = new StringBuilder();
        for (Affix affix : AFFIXES) {
            if ((mask & affix.bit()) != 0) {
                sb.append(sb.isEmpty() ? "" : "+").append(affix.name());
            }
        }
        return sb.toString();
    }

    static int pickAffixes(Random random, int level, int count, Enemy.Type type, boolean elite) {
        // The pool is built in two ways. A non-elite roll takes every affix unlocked at this
        // level. An elite roll ignores level and keeps only the unlock-25 affixes (MOLTEN, FROST,
        // BERSERK). MOLTEN is then dropped for non-ground types. SPLITTING is dropped for TROLL,
        // BANNER and WORM below level 60. For example, a non-elite ground enemy at level 40 gets
        // seven candidates, because REFLECT (55) and STORM (50) are still locked.
        List<Affix> pool = new ArrayList<>();
        for (Affix affix : AFFIXES) {
            if ((elite || affix.unlock <= level)
                && (!elite || affix.unlock <= 25)
                && (affix != Affix.MOLTEN || type.ground)
                && (affix != Affix.SPLITTING
                    || (type != Enemy.Type.TROLL && type != Enemy.Type.BANNER
                        && type != Enemy.Type.WORM) || level >= 60)) {
                pool.add(affix);
            }
        }

        int mask = 0;
        // Draws without replacement, so no affix repeats. It stops early once the pool runs dry,
        // so the mask can hold fewer than count bits, or none.
        for (int n = 0; n < count && !pool.isEmpty(); n++) {
            Affix picked = pool.remove(random.nextInt(pool.size()));
            mask |= picked.bit();
            // Blink and Warded never roll together.
            if (picked == Affix.BLINK) {
                // remove(Object) here is a no-op when WARDED was already drawn or filtered out.
                pool.remove(Affix.WARDED);
            }
            if (picked == Affix.WARDED) {
                pool.remove(Affix.BLINK);
            }
        }

        return mask;
    }

    void applyEliteAffixes(Enemy enemy, int mask, boolean elite) {
        // An empty mask only changes a non-elite enemy's stats when the elite flag is set;
        // otherwise the enemy is left untouched.
        if (mask == 0 && !elite) {
            return;
        }

        enemy.affixes = mask;

        // The health multiplier grows with the affix count, and elites add 3.5 on top. For
        // example, an elite with two affixes gets 2.2 + 0.9 + 3.5 = 6.6, so a 100 max health enemy
        // ends at 660. The chained assignment also refills current health to the new maximum.
        float scale = 2.2f + 0.45f * countAffixes(mask);
        enemy.health = enemy.maxHealth *= scale + (elite ? 3.5f : 0f);
        enemy.damageScale *= elite ? 1.35f : 1.2f;

        if (enemy.type.armor > 0f || elite) {
            // The 60 points are added to max shield, and current shield is filled to match.
            enemy.shield = enemy.maxShield += 60f;
        }

        // serialId staggers the first ability and cooldown timers: abilityTimer falls in 1 to 3.4
        // s and cooldown in 2 to 4 s, so elites spawned together do not act in lockstep.
        enemy.abilityTimer = 1f + (enemy.serialId % 7) * 0.4f;
        enemy.cooldown = 2f + (enemy.serialId % 5) * 0.5f;
        appliedFlags |= mask;
    }

    void applyAffixes(Enemy enemy, int mask) {
        // A lighter variant with only a 1.25x health boost and no change to damage or shield. It
        // still seeds the same staggered timers and records the mask.
        enemy.affixes = mask;
        enemy.health = enemy.maxHealth *= 1.25f;

        enemy.abilityTimer = 1f + (enemy.serialId % 7) * 0.4f;
        enemy.cooldown = 2f + (enemy.serialId % 5) * 0.5f;
        appliedFlags |= mask;
    }

    void updateAffixes(float dt) {
        for (Enemy e : world.enemies) {
            // Dead, despawned and plain enemies are skipped, so none of their timers advance.
            if (e.dead || e.affixes == 0 || e.despawned) {
                continue;
            }

            if (hasAffix(e, Affix.BLINK)) {
                updateBlink(e, dt);
            }

            if (hasAffix(e, Affix.REFLECT)) {
                updatePulse(e, dt);
            }

            if (hasAffix(e, Affix.STORM)) {
                updateStorm(e, dt);
            }

            // Bit 8 latches enrage. It triggers once when health first drops under 45 %, and the
            // 1.5x damage boost is never applied twice.
            if (hasAffix(e, Affix.BERSERK)
                && (e.statusBits & 8) == 0
                && e.health < e.maxHealth * 0.45f) {
                e.statusBits |= 8;
                e.damageScale *= 1.5f;
                world.playSound(Effects.SoundEvent.BOSS_ROAR, e.pos, 0.7f, 1.9f);
            }

            // While enraged, an extra 0.6 * dt is taken off the attack and move timers on every
            // update.
            if ((e.statusBits & 8) != 0) {
                e.attackTimer -= dt * 0.6f;
                e.moveTimer -= dt * 0.6f;
            }

            if (hasAffix(e, Affix.VAMPIRIC) && e.health < e.maxHealth) {
                // Regenerates 1.2 % of max health per second, capped at max. A 1000 max health
                // elite heals 12 per second.
                e.health = Math.min(e.maxHealth, e.health + e.maxHealth * 0.012f * dt);
            }
        }

        pulseTimer -= dt;
        if (pulseTimer <= 0f) {
            pulseTimer = 0.5f;

            // Elite molten trails sear players over time.
            for (Game.TrackedEntity player : world.players) {
                Vector3f playerPos = player.getPosition();

                for (Trail trail : trails) {
                    // Patches in their last 0.3 s before the 5.5 s expiry no longer burn.
                    if (trail.age > 5.2f) {
                        continue;
                    }

                    float dx = playerPos.x - trail.x;
                    float dz = playerPos.z - trail.z;
                    // The player's height is lowered by 1.6 before comparing. A hit needs the
                    // patch within 1.35 units horizontally and this adjusted height between 0.6
                    // below and 1.4 above the patch.
                    float dy = playerPos.y - 1.6f - trail.y;

                    if (dx * dx + dz * dz > 1.35f * 1.35f || dy < -0.6f || dy > 1.4f) {
                        continue;
                    }

                    // The owner may be dead or gone. In that case the hit falls back to a damage
                    // scale of 1 and icon code 116.
                    Enemy source = findMonster(trail.ownerId);

                    world.creatureBrain.sendHit(player.getId(),
                        6f * (source != null ? source.damageScale : 1f),
                        new Vector3f(0f, 1.5f, 0f),
                        source != null ? EntityIcons.enemyCode(source.type) : 116,
                        new Vector3f(trail.x, trail.y, trail.z));
                    // At most one patch damages a given player per tick, however many overlap.
                    break;
                }
            }
        }
    }

    private Enemy findMonster(int id) {
        return Steering.findById(world.enemies, id);
    }

    private Game.TrackedEntity nearestTarget(Vector3f origin, float radius) {
        Game.TrackedEntity nearest = null;
        // Squared distances avoid square roots. A player counts only when strictly inside the
        // radius, and null comes back when none is.
        float bestSq = radius * radius;

        for (Game.TrackedEntity player : world.players) {
            float distanceSquared = player.getPosition().distanceSquared(origin);
            if (distanceSquared < bestSq) {
                bestSq = distanceSquared;
                nearest = player;
            }
        }

        return nearest;
    }

    private void updateBlink(Enemy enemy, float dt) {
        // Blink runs in two phases. After the cooldown, bit 2 starts a 0.75 s wind-up; when
        // abilityTimer runs out, the teleport happens here.
        if ((enemy.statusBits & 2) != 0) {
            if ((enemy.abilityTimer -= dt) > 0f) {
                return;
            }

            enemy.statusBits &= ~2;

            Game.TrackedEntity target = nearestTarget(enemy.pos, 60f);
            // With no target within 60, the wind-up ends without teleporting and the cooldown
            // stays spent, so the next update can start a new wind-up right away.
            if (target == null) {
                return;
            }

            Vector3f targetPos = target.getPosition();
            // atan2 gives the direction from the target to the enemy. Adding a quarter or three
            // quarter turn, chosen by serialId parity, puts the landing spot beside the target
            // rather than in front of or behind it.
            double baseAngle = Math.atan2(enemy.pos.z - targetPos.z, enemy.pos.x - targetPos.x)
                + Math.PI * (0.5 + (enemy.serialId & 1));

            for (int attempt = 0; attempt < 10; attempt++) {
                // Tries alternate sides with a widening swing: offsets 0, -0.45, +0.9, -1.35
                // radians and so on. The radius cycles through 5 to 8 units.
                double angle = baseAngle + (attempt % 2 == 0 ? 1 : -1) * attempt * 0.45;
                float radius = 5 + ((enemy.serialId + attempt) % 4);

                float x = targetPos.x + (float) Math.cos(angle) * radius;
                float z = targetPos.z + (float) Math.sin(angle) * radius;
                // Ground enemies are snapped onto the terrain under the spot, probed from just
                // above the target's height. Flyers hover 3 units above the target.
                float y = enemy.type.ground
                    ? world.terrain.heightAt(x, targetPos.y + 1f, z) + enemy.type.halfHeight + 0.05f
                    : targetPos.y + 3f;

                // A spot is rejected when the height probe found no floor above -50, when it lies
                // more than 6 units above or below the target, or when the body would overlap
                // solid blocks.
                if (y < -50f || Math.abs(y - targetPos.y) > 6f || world.enemyAi.overlapsSolid(enemy, x, y, z)) {
                    continue;
                }

                // Particles are spawned at the old position before the move so the burst marks
                // where the enemy left.
                world.particles.spawnParticle(enemy.pos.x, enemy.pos.y, enemy.pos.z, 22, 7f, 0.5f, 0.2f,
                    Affix.BLINK.color, 1f, 0f);
                enemy.pos.set(x, y, z);
                enemy.vel.zero();
                enemy.knockbackTime = 0.35f;
                world.playSound(Effects.SoundEvent.HERO_BLINK, enemy.pos, 0.85f, 0.8f);
                break;
            }

            // Set after the loop, so even when all ten spots fail the enemy waits 6 to 8 s before
            // trying again.
            enemy.cooldown = 6 + (enemy.serialId % 3);
            return;
        }

        // The cooldown is decremented before the stun test, so it keeps running while stunned; a
        // stun only delays the trigger.
        if (!((enemy.cooldown -= dt) > 0f) && !enemy.isStunned()) {
            Game.TrackedEntity target = nearestTarget(enemy.pos, 40f);

            // Blinking is skipped when the nearest player is already within 6 units or none is
            // within 40, and checked again in 1 s.
            if (target == null || target.getPosition().distance(enemy.pos) < 6f) {
                enemy.cooldown = 1f;
                return;
            }

            enemy.statusBits |= 2;
            enemy.abilityTimer = 0.75f;
        }
    }

    private void updatePulse(Enemy enemy, float dt) {
        enemy.cycleTime += dt;
        // The enemy's cycle is 7 s long and the reflect phase covers its last 2.6 s (4.4 to 7).
        boolean on = (enemy.cycleTime % 7f) > 4.4f;

        // Bit 1 only changes on a phase edge, so the power sound plays once per phase.
        if (on != ((enemy.statusBits & 1) != 0)) {
            if (on) {
                enemy.statusBits |= 1;
                world.playSound(Effects.SoundEvent.RUNE_POWER, enemy.pos, 0.6f, 1.3f);
            } else {
                enemy.statusBits &= ~1;
            }
        }
    }

    private void updateStorm(Enemy enemy, float dt) {
        // Storm runs the same two phases as blink: bit 4 marks a 1.1 s charge, and the strike
        // happens here once abilityTimer expires.
        if ((enemy.statusBits & 4) != 0) {
            if ((enemy.abilityTimer -= dt) > 0f) {
                return;
            }

            // Clearing bit 4 is the falling edge that updateEffects turns into a drawn bolt. That
            // bolt picks its own target, so it is drawn even when the return below skips the
            // strike.
            enemy.statusBits &= ~4;

            Game.TrackedEntity target = nearestTarget(enemy.pos, STORM_RANGE);
            if (target == null) {
                return;
            }

            int code = EntityIcons.enemyCode(enemy.type);
            Vector3f targetPos = target.getPosition();

            world.creatureBrain.sendHit(target.getId(), 12f * enemy.damageScale, new Vector3f(0f, 3f, 0f), code, enemy.pos);

            // Chains to the first other player in list order within 10 units of the struck player,
            // not the nearest one. The hit's origin is the struck player's position.
            for (Game.TrackedEntity other : world.players) {
                if (other != target && other.getPosition().distance(targetPos) < 10f) {
                    world.creatureBrain.sendHit(other.getId(), 8f * enemy.damageScale, new Vector3f(0f, 2f, 0f), code, targetPos);
                    break;
                }
            }

            world.playSound(Effects.SoundEvent.THUNDER, enemy.pos, 0.9f, 1.25f);
            // The next charge starts after 5, 5.5 or 6 s, chosen by serialId.
            enemy.cooldown = 5f + (enemy.serialId % 3) * 0.5f;
            return;
        }

        if (!((enemy.cooldown -= dt) > 0f) && !enemy.isStunned()) {
            // With nobody within range the enemy rechecks every 0.5 s instead of charging at empty
            // air.
            if (nearestTarget(enemy.pos, STORM_RANGE) == null) {
                enemy.cooldown = 0.5f;
                return;
            }

            enemy.statusBits |= 4;
            enemy.abilityTimer = 1.1f;
            world.playSound(Effects.SoundEvent.BOLT_CHARGE, enemy.pos, 0.55f, 1.2f);
        }
    }

    /** Returns the (possibly adjusted) incoming damage, applying warded/reflect mitigation. */
    float reduceDamage(Enemy enemy, float damage, boolean sourceIsPlayer) {
        // Zero or negative damage, and damage to plain enemies, pass through unchanged.
        if (enemy.affixes == 0 || damage <= 0f) {
            return damage;
        }

        // Warding needs at least one living, unaffixed enemy within 9 units, and cuts damage to 33
        // %. The particle puff is thinned to every third frame.
        if (hasAffix(enemy, Affix.WARDED) && countNearbyAllies(enemy, 9f, 1) > 0) {
            damage *= 0.33f;

            if (world.frameCount % 3 == 0) {
                world.particles.spawnParticle(enemy.pos.x, enemy.pos.y + 0.3f, enemy.pos.z, 4, 5f, 0.25f, 0.1f,
                    Affix.WARDED.color, 1f, 0f);
            }
        }

        if ((enemy.statusBits & 1) != 0) {
            // The reflect share is taken after warding. For example, 100 damage to a warded elite
            // in its reflect phase becomes 33; 11.55 is reflected and 4.95 gets through.
            float reflected = damage * 0.35f;
            damage *= 0.15f;

            // Only player-sourced hits over 0.5 reflect, and a reflected hit is capped at 20.
            if (sourceIsPlayer && reflected > 0.5f) {
                int id = world.nextId();
                // The world's current-attacker fields are saved here and restored after sendHit.
                // Whatever that call writes to them is undone, so the hit being processed keeps
                // its own attacker context.
                int savedAttackerId = world.attackerId;
                int savedAttackerTeam = world.attackType;
                int savedAttackerTag = world.hitCause;
                RemotePlayer savedAttackerUnit = world.caster;
                boolean savedAttackerFlag = world.sideHit;

                world.creatureBrain.sendHit(id, Math.min(20f, reflected), new Vector3f(0f, 1f, 0f),
                    EntityIcons.enemyCode(enemy.type), new Vector3f(enemy.pos));

                world.attackerId = savedAttackerId;
                world.attackType = savedAttackerTeam;
                world.hitCause = savedAttackerTag;
                world.caster = savedAttackerUnit;
                world.sideHit = savedAttackerFlag;
                world.particles.spawnParticle(enemy.pos.x, enemy.pos.y + 0.5f, enemy.pos.z, 6, 8f, 0.25f, 0.1f,
                    Affix.REFLECT.color, 1f, 0f);
            }
        }

        return damage;
    }

    /** Counts nearby living enemies without affixes, stopping once the requested count is reached. */
    int countNearbyAllies(Enemy elite, float radius, int required) {
        // Returns at most required when required is positive. reduceDamage passes 1, which turns
        // this into an "any ally nearby" test.
        int count = 0;
        for (Enemy other : world.enemies) {
            if (other == elite || other.dead || other.affixes != 0 || other.despawned) {
                continue;
            }

            if (other.pos.distanceSquared(elite.pos) > radius * radius) {
                continue;
            }

            if (++count >= required) {
                break;
            }
        }

        return count;
    }

    void onKilled(Enemy enemy) {
        if (enemy.affixes != 0) {
            kills++;
        }

        for (Enemy other : world.enemies) {
            // The 13-unit test is written as a negated greater-than, so an enemy exactly on the
            // edge still counts. Every vampiric enemy in range, affixed or not, heals 18 % of its
            // max health.
            if (other != enemy && !other.dead && hasAffix(other, Affix.VAMPIRIC)
                && !(other.pos.distanceSquared(enemy.pos) > 13f * 13f)) {
                other.health = Math.min(other.maxHealth, other.health + other.maxHealth * 0.18f);
            }
        }

        if (hasAffix(enemy, Affix.SPLITTING)) {
            spawnSplits(enemy);
        }
    }

    private void spawnSplits(Enemy enemy) {
        // These four large types split into grunts, and the same types cannot roll SPLITTING below
        // level 60 in pickAffixes. Other types split into copies of themselves.
        boolean special = enemy.type == Enemy.Type.TROLL || enemy.type == Enemy.Type.BANNER
            || enemy.type == Enemy.Type.WORM || enemy.type == Enemy.Type.BRUTE;
        Enemy.Type splitType = special ? Enemy.Type.GRUNT : enemy.type;
        // Special types always give 3 children. Other types give 2, or 3 once the world's
        // spawnCount reaches 100.
        int count = special ? 3 : (world.spawnCount >= 100 ? 3 : 2);

        for (int i = 0; i < count; i++) {
            // Children are spread evenly around a 1.2-unit circle. serialId rotates the starting
            // angle: with 3 children the angles are 120 degrees apart.
            double angle = enemy.serialId * 1.3 + i * Math.PI * 2.0 / count;

            float sx = enemy.pos.x + (float) Math.cos(angle) * 1.2f;
            float sz = enemy.pos.z + (float) Math.sin(angle) * 1.2f;

            Enemy child = new Enemy(splitType, sx, enemy.pos.y + (splitType.ground ? 0.3f : 0f), sz, 0f);

            // Children start at 45 % of their type's max health and are flung outward at 6 and
            // upward at 5. The 0.5 s knockback time goes with that launch.
            child.health = child.maxHealth *= 0.45f;
            child.vel.set((float) Math.cos(angle) * 6f, 5f, (float) Math.sin(angle) * 6f);
            child.knockbackTime = 0.5f;

            // When the launch point is inside solid blocks, findFreeSpot moves the child before it
            // is registered.
            if (world.enemyAi.overlapsSolid(child, child.pos.x, child.pos.y, child.pos.z)) {
                world.enemyAi.findFreeSpot(child);
            }

            world.enemyRegistry.track(child);
        }

        world.playSound(Effects.SoundEvent.HERO_DECOY_BURST, enemy.pos, 0.8f, 0.8f);
    }

    static float sizeMultiplier(Enemy enemy) {
        // Enraged enemies are drawn 45 % larger.
        return (enemy.statusBits & 8) != 0 ? 1.45f : 1f;
    }

    void updateEffects(float dt) {
        float targetFrost = 0f;
        Vector3f aimPoint = world.localTracked.position();
        // Frost and the bolt fallback only apply while a round is running and the local player is
        // alive.
        boolean aiming = world.isRoundActive() && world.localPlayer.health > 0f;

        for (Enemy enemy : world.enemies) {
            if (enemy.dead || enemy.affixes == 0) {
                continue;
            }

            if (hasAffix(enemy, Affix.MOLTEN)) {
                recordTrail(enemy);
            }

            if (hasAffix(enemy, Affix.FROST) && aiming) {
                // Distance is measured from a point 1 unit above the local player's position.
                float distance = enemy.pos.distance(aimPoint.x, aimPoint.y + 1f, aimPoint.z);
                if (distance < 8f) {
                    // Frost strength falls linearly from 1 at contact to 0.4 at the 8-unit edge,
                    // and the strongest frost elite wins. At 4 units it is 1 - 0.5 * 0.6 = 0.7.
                    targetFrost = Math.max(targetFrost, 1f - distance / 8f * 0.6f);
                }
            }

            if (enemy.statusBits != enemy.prevStatusBits) {
                // prevStatusBits is only updated here, so each state edge is seen once. A falling bit 4
                // (storm release) draws a bolt, and a rising bit 2 (blink wind-up) plays a sound.
                int newBits = enemy.statusBits & ~enemy.prevStatusBits;

                if ((enemy.prevStatusBits & ~enemy.statusBits & 4) != 0) {
                    spawnBolt(enemy);
                }

                if ((newBits & 2) != 0) {
                    world.playSound(Effects.SoundEvent.HERO_BLINK, enemy.pos, 0.45f, 1.4f);
                }

                enemy.prevStatusBits = enemy.statusBits;
            }

            spawnParticles(enemy);
        }

        // Closes a dt * 4 share of the gap each frame, capped at the full gap. At 60 fps that is
        // about 6.7 % per frame.
        frostAmount += (targetFrost - frostAmount) * Math.min(1f, dt * 4f);

        for (Trail trail : trails) {
            trail.age += dt;
        }

        // Trails are aged before removal, so each one is drawn for its full lifetime.
        trails.removeIf(trail -> trail.age > TRAIL_LIFETIME);

        for (float[] bolt : bolts) {
            bolt[6] += dt;
        }

        bolts.removeIf(bolt -> bolt[6] > 0.35f);
    }

    float slowFactor() {
        // The 1.3 factor makes the slow reach its full 30 % once frost passes about 0.77. At frost
        // 0.7 the factor is 1 - 0.3 * 0.91 = 0.727.
        return 1f - 0.30f * Math.min(1f, frostAmount * 1.3f);
    }

    private void recordTrail(Enemy enemy) {
        float[] sample = null;

        for (float[] candidate : recentSamples) {
            if ((int) candidate[0] == enemy.serialId) {
                sample = candidate;
                break;
            }
        }

        float groundY = enemy.pos.y - enemy.type.halfHeight;

        // An enemy's first visit only records a sample; no trail is laid until it has moved.
        if (sample == null) {
            recentSamples.add(new float[] {enemy.serialId, enemy.pos.x, enemy.pos.z});
            return;
        }

        float dx = enemy.pos.x - sample[1];
        float dz = enemy.pos.z - sample[2];
        // A new patch is laid after each 0.9 units of horizontal movement.
        if (dx * dx + dz * dz < 0.9f * 0.9f) {
            return;
        }

        // The sample moves before the floor and cap checks, so a skipped spot is not retried on
        // the next frame.
        sample[1] = enemy.pos.x;
        sample[2] = enemy.pos.z;

        float floorY = world.terrain.heightAt(enemy.pos.x, groundY + 0.6f, enemy.pos.z);
        // The floor is probed from 0.6 above the feet. No patch is laid when it lies more than 1.2
        // below the feet, as when the enemy is airborne, or once more than 160 patches exist.
        if (floorY < groundY - 1.2f || trails.size() > 160) {
            return;
        }

        trails.add(new Trail(enemy.pos.x, floorY, enemy.pos.z, enemy.serialId));

        // Only one oldest sample is dropped per patch laid. An evicted enemy just starts again
        // with a fresh sample.
        if (recentSamples.size() > 64) {
            recentSamples.removeFirst();
        }
    }

    private void spawnBolt(Enemy enemy) {
        Game.TrackedEntity nearest = null;
        // Repeats nearestTarget's search at STORM_RANGE.
        float bestSq = STORM_RANGE * STORM_RANGE;

        for (Game.TrackedEntity player : world.players) {
            float distanceSquared = player.getPosition().distanceSquared(enemy.pos);
            if (distanceSquared < bestSq) {
                bestSq = distanceSquared;
                nearest = player;
            }
        }

        int boltCount = bolts.size();

        // With no tracked player in range, the bolt aims at the local player's eyes, but only
        // during an active round and when within STORM_RANGE. Otherwise no bolt is drawn.
        if (nearest == null && world.isRoundActive()
            && world.localTracked.position().distance(enemy.pos) < STORM_RANGE) {
            Vector3f target = world.localPlayer.getEyePosition(new Vector3f());
            bolts.add(new float[] {enemy.pos.x, enemy.pos.y + 0.8f, enemy.pos.z,
                target.x, target.y - 0.4f, target.z, 0f});
        } else if (nearest != null) {
            bolts.add(new float[] {enemy.pos.x, enemy.pos.y + 0.8f, enemy.pos.z,
                nearest.getPosition().x, nearest.getPosition().y - 0.4f, nearest.getPosition().z, 0f});
        }

        // The size comparison tells whether either branch added a bolt; only then is the impact
        // flash and thunder played at its end point.
        if (bolts.size() > boltCount) {
            float[] last = bolts.getLast();
            world.particles.spawnParticle(last[3], last[4], last[5], 18, 8f, 0.35f, 0.12f, 0xD8ECFF, 1f, 0f);
            world.playSound(Effects.SoundEvent.THUNDER, enemy.pos, 0.4f, 1.4f);
        }
    }

    private void spawnParticles(Enemy enemy) {
        // Half of the calls emit nothing, which halves the particle count per affixed enemy.
        if (world.random.nextFloat() > 0.5f) {
            return;
        }

        float radius = enemy.type.radius * enemy.type.scale + 0.4f;
        double angle = world.random.nextDouble() * Math.PI * 2.0;
        float x = enemy.pos.x + (float) Math.cos(angle) * radius;
        float z = enemy.pos.z + (float) Math.sin(angle) * radius;
        // A random height between the body's bottom and top, scaled by the type's size.
        float y = enemy.pos.y - enemy.type.halfHeight * enemy.type.scale
            + world.random.nextFloat() * enemy.type.halfHeight * 2f * enemy.type.scale;

        // Only one affix is shown at a time, rotating through the enemy's affixes. WARDED and
        // REFLECT fall to the empty default.
        switch (AFFIXES[currentAffixIndex(enemy)]) {
            case MOLTEN -> world.particles.spawnParticle(x, y, z, 0f, 2.4f, 0f, 0.6f, 0.16f,
                world.random.nextBoolean() ? 0xFF8A1E : 0xFFD040, 1f, -2f, 1f);

            case FROST -> world.particles.spawnParticle(x, y, z, 0f, -0.6f, 0f, 1.1f, 0.12f,
                world.random.nextBoolean() ? 0xE8F8FF : 0x8FE4FF, 1f, 0.3f, 1f);

            case VAMPIRIC -> world.particles.spawnParticle(x, y, z,
                (enemy.pos.x - x) * 1.2f, 0.6f, (enemy.pos.z - z) * 1.2f,
                0.7f, 0.12f, 0xE0409A, 1f, 0f, 1f);

            case BLINK -> world.particles.spawnParticle(x, y, z, 0f, 0.8f, 0f, 0.5f, 0.1f, 0xC8A0FF, 1f, 0f, 1f);

            case SPLITTING -> world.particles.spawnParticle(x, y, z, 0f, 0.5f, 0f, 0.6f, 0.1f, 0xC8F080, 0.6f, 0.5f, 1f);

            case BERSERK -> {
                if ((enemy.statusBits & 8) != 0) {
                    world.particles.spawnParticle(x, y + 0.5f, z, 0f, 3f, 0f, 0.5f, 0.22f, 0xFF6A4A, 0.6f, -1f, 1f);
                }
            }

            case STORM -> {
                if ((enemy.statusBits & 4) != 0 || world.random.nextFloat() < 0.3f) {
                    world.particles.spawnParticle(x, y, z, 0f, 0f, 0f, 0.15f, 0.10f, 0xD8ECFF, 1f, 0f, 0f);
                }
            }

            default -> { }
        }

        if ((enemy.statusBits & 2) != 0) {
            // Blink wind-up particles are scattered up to 1 unit either way horizontally, at the
            // same random height.
            world.particles.spawnParticle(enemy.pos.x + (world.random.nextFloat() - 0.5f) * 2f, y,
                enemy.pos.z + (world.random.nextFloat() - 0.5f) * 2f, 0f, 0f, 0f, 0.3f, 0.2f, 0xD0B0FF, 1f, 0f, 0f);
        }
    }

    private int currentAffixIndex(Enemy enemy) {
        int count = countAffixes(enemy.affixes);
        // The cast truncates before the modulo, so each affix shows for a third of a second,
        // offset by serialId. For example, with FROST and STORM, time 1.0 and serialId 4: (int) 7
        // % 2 = 1, so the second set bit, STORM, is chosen.
        int index = (int) (world.time * 3f + enemy.serialId) % Math.max(1, count);

        for (Affix affix : AFFIXES) {
            if ((enemy.affixes & affix.bit()) != 0 && index-- == 0) {
                return affix.ordinal();
            }
        }

        // Reached only when no affix bit is set; callers skip such enemies.
        return 0;
    }

    static int colorOf(Enemy enemy) {
        // -1 marks a plain enemy. 0xFFF0C0 covers a non-zero mask that has no affix bit in it.
        if (enemy.affixes == 0) {
            return -1;
        }

        Affix affix = firstAffix(enemy.affixes);
        return affix == null ? 0xFFF0C0 : affix.color;
    }

    void renderAuras() {
        for (Enemy enemy : world.enemies) {
            if (enemy.dead || enemy.affixes == 0) {
                continue;
            }

            Affix affix = firstAffix(enemy.affixes);
            // The glow pulses between 1.1 and 2.1 intensity, phase-shifted by serialId.
            SparkField.queueTintedPoint(enemy.pos.x, enemy.pos.y + 0.5f, enemy.pos.z,
                6f, affix.color, 1.6f + 0.5f * (float) Math.sin(world.time * 4f + enemy.serialId));
        }

        for (Trail trail : trails) {
            // Keeps only patches whose truncated x * 7 + z * 3 is divisible by 4, so fewer glow
            // lights are queued. At x = 2, z = 2 the sum is 20 and the patch is kept.
            if ((int) (trail.x * 7f + trail.z * 3f) % 4 != 0) {
                continue;
            }

            SparkField.queueTintedPoint(trail.x, trail.y + 0.5f, trail.z,
                3.5f, 0xFF7A20, 1.2f * (1f - trail.age / TRAIL_LIFETIME));
        }
    }

    void renderEffects() {
        for (Enemy enemy : world.enemies) {
            if (enemy.dead || enemy.affixes == 0) {
                continue;
            }

            float scale = enemy.type.scale;
            float baseY = enemy.pos.y - enemy.type.halfHeight * scale + 0.08f;
            float ringRadius = enemy.type.radius * scale + 0.55f;
            // firstAffix is not null here because the enemy has affix bits; a mask with only stray
            // bits would fail here.
            int color = firstAffix(enemy.affixes).color;

            int segments = 20;
            for (int segment = 0; segment < segments; segment++) {
                double angle = world.time * 0.8f + segment * Math.PI * 2.0 / segments;
                // Skipping every fifth of the 20 dashes leaves 16 dashes in four groups. The
                // groups rotate with time at 0.8 rad/s.
                if (segment % 5 == 4) {
                    continue;
                }

                world.shapes.box(enemy.pos.x + (float) Math.cos(angle) * ringRadius,
                    baseY, enemy.pos.z + (float) Math.sin(angle) * ringRadius,
                    0.34f, 0.06f, 0.12f, (float) -angle,
                    Game.redOf(color), Game.greenOf(color), Game.blueOf(color), 1f);
            }

            float bobY = enemy.pos.y + enemy.type.halfHeight * scale + 0.75f
                + (float) Math.sin(world.time * 2f + enemy.serialId) * 0.06f;
            int count = countAffixes(enemy.affixes);
            int slot = 0;
            float spin = world.time * 0.9f + enemy.serialId;
            float spinCos = (float) Math.cos(spin);
            float spinSin = (float) Math.sin(spin);

            for (Affix affix : AFFIXES) {
                if ((enemy.affixes & affix.bit()) == 0) {
                    continue;
                }

                // Centers the glyph row: with three affixes the offsets are -0.42, 0 and 0.42. The
                // row turns about the vertical axis through the enemy.
                float offset = (slot - (count - 1) / 2f) * 0.42f;
                drawAffixGlyph(affix,
                    enemy.pos.x + spinCos * offset, bobY, enemy.pos.z + spinSin * offset, -spin);
                slot++;
            }

            if (hasAffix(enemy, Affix.WARDED)) {
                drawWardLinks(enemy);
            }

            if ((enemy.statusBits & 1) != 0) {
                drawAuraRing(enemy, Affix.REFLECT.color, 1f);
            }

            if ((enemy.statusBits & 4) != 0) {
                drawBoltCharge(enemy);
            }
        }

        for (Trail trail : trails) {
            float fade = 1f - trail.age / TRAIL_LIFETIME;
            // Width swells from zero over the first 0.25 s, then shrinks toward 60 % as the patch
            // fades. The widest it gets is 1.755.
            float width = 1.755f * Math.min(1f, trail.age * 4f) * (0.6f + 0.4f * fade);
            float shimmer = (float) Math.sin(world.time * 9f + trail.x * 3f) * 0.1f;

            // An orange base layer with a brighter core at 55 % width above it. The patch's x
            // seeds the rotation, so neighbouring patches sit at different angles.
            world.shapes.box(trail.x, trail.y + 0.03f, trail.z, width, 0.05f, width,
                trail.x * 0.7f, 1f, 0.42f + shimmer, 0.08f, 1f);
            world.shapes.box(trail.x, trail.y + 0.06f, trail.z, width * 0.55f, 0.05f, width * 0.55f,
                trail.x * 0.7f + 0.6f, 1f, 0.82f, 0.30f, 1f);

            // Embers get rarer as the patch fades, starting at 12 % per frame.
            if (world.random.nextFloat() < 0.12f * fade) {
                world.particles.spawnParticle(trail.x + (world.random.nextFloat() - 0.5f) * width, trail.y + 0.1f,
                    trail.z + (world.random.nextFloat() - 0.5f) * width, 0f, 2.5f, 0f,
                    0.5f, 0.2f, 0xFF9A2A, 1f, -2f, 1f);
            }
        }

        for (float[] bolt : bolts) {
            float fade = 1f - bolt[6] / 0.35f;
            float startX = bolt[0];
            float startY = bolt[1];
            float startZ = bolt[2];
            int segments = 7;

            // Seven segments run from start to target. The last segment has zero jitter so the
            // bolt ends exactly on its target.
            for (int seg = 1; seg <= segments; seg++) {
                float t = (float) seg / segments;
                float jitterAmp = (seg == segments ? 0f : 0.5f);
                // Jitter moves each inner point up to 0.25 units per axis. It is hashed from the
                // bolt's start point and the segment index, so the zigzag keeps its shape across
                // frames.
                float nx = bolt[0] + (bolt[3] - bolt[0]) * t + (hashJitter(bolt, seg, 1) - 0.5f) * jitterAmp;
                float ny = bolt[1] + (bolt[4] - bolt[1]) * t + (hashJitter(bolt, seg, 2) - 0.5f) * jitterAmp;
                float nz = bolt[2] + (bolt[5] - bolt[2]) * t + (hashJitter(bolt, seg, 3) - 0.5f) * jitterAmp;

                // An outer glow that thins from 0.15 to 0.03 as the bolt ages, then a thin white
                // core on the same path.
                world.shapes.beam(startX, startY, startZ, nx, ny, nz,
                    0.12f * fade + 0.03f, 0.75f, 0.88f, 1f, 1f);
                world.shapes.beam(startX, startY, startZ, nx, ny, nz,
                    0.05f, 1f, 1f, 1f, 1f);
                startX = nx;
                startY = ny;
                startZ = nz;
            }
        }
    }

    private static float hashJitter(float[] sample, int index, int salt) {
        // Mixes the start x and z bits with the index and salt. Java int multiplication wraps
        // around, which is part of the scramble.
        int hash = Float.floatToIntBits(sample[0] * 31f + sample[2]) * 0x9E3779B1
            + index * 0x85EBCA6B + salt * 0xC2B2AE35;
        // Folds the high bits down and keeps 16 bits, giving a value from 0 to 1 inclusive.
        return ((hash ^ (hash >>> 15)) & 0xFFFF) / 65535f;
    }

    // Draws one affix emblem: a dark backing plate, the emblem on both faces,
    // and gold trim above and below.
    private void drawAffixGlyph(Affix affix, float x, float y, float z, float angle) {
        int color = affix.color;
        float red = Game.redOf(color);
        float green = Game.greenOf(color);
        float blue = Game.blueOf(color);

        world.shapes.box(x, y, z, 0.34f, 0.40f, 0.07f, angle, 0.2f, 0.17f, 0.22f, 0.15f);

        for (int side = -1; side <= 1; side += 2) {
            // (-sin, cos) is the plate's facing direction. Offsetting by 0.045 either way puts
            // each emblem just outside one face of the 0.07-thick plate.
            float px = x - (float) Math.sin(angle) * 0.045f * side;
            float pz = z + (float) Math.cos(angle) * 0.045f * side;

            switch (affix) {
                case MOLTEN -> {
                    // Flame: two tiers in the affix color with a pale tip.
                    world.shapes.box(px, y - 0.08f, pz, 0.2f, 0.1f, 0.02f, angle, red, green, blue, 1f);
                    world.shapes.box(px, y + 0.02f, pz, 0.13f, 0.1f, 0.02f, angle, red, green, blue, 1f);
                    world.shapes.box(px, y + 0.11f, pz, 0.06f, 0.08f, 0.02f, angle, 1f, 0.9f, 0.5f, 1f);
                }

                case FROST -> {
                    // Snowflake: two crossed bars with a white center.
                    world.shapes.box(px, y, pz, 0.24f, 0.05f, 0.02f, angle, red, green, blue, 1f);
                    world.shapes.box(px, y, pz, 0.05f, 0.24f, 0.02f, angle, red, green, blue, 1f);
                    world.shapes.box(px, y, pz, 0.1f, 0.1f, 0.02f, angle, 1f, 1f, 1f, 1f);
                }

                case VAMPIRIC -> {
                    // Fang: a wide block under a narrow one.
                    world.shapes.box(px, y - 0.05f, pz, 0.16f, 0.14f, 0.02f, angle, red, green, blue, 1f);
                    world.shapes.box(px, y + 0.06f, pz, 0.08f, 0.1f, 0.02f, angle, red, green, blue, 1f);
                }

                case WARDED -> {
                    // Shield: a frame of four bars.
                    world.shapes.box(px, y + 0.1f, pz, 0.22f, 0.04f, 0.02f, angle, red, green, blue, 1f);
                    world.shapes.box(px, y - 0.1f, pz, 0.22f, 0.04f, 0.02f, angle, red, green, blue, 1f);
                    world.shapes.box(px - (float) Math.cos(angle) * 0.09f, y,
                        pz - (float) Math.sin(angle) * 0.09f, 0.04f, 0.2f, 0.02f, angle, red, green, blue, 1f);
                    world.shapes.box(px + (float) Math.cos(angle) * 0.09f, y,
                        pz + (float) Math.sin(angle) * 0.09f, 0.04f, 0.2f, 0.02f, angle, red, green, blue, 1f);
                }

                case BLINK -> {
                    // Two offset squares, the second faded.
                    world.shapes.box(px - (float) Math.cos(angle) * 0.05f, y + 0.06f,
                        pz - (float) Math.sin(angle) * 0.05f, 0.1f, 0.1f, 0.02f, angle, red, green, blue, 1f);
                    world.shapes.box(px + (float) Math.cos(angle) * 0.05f, y - 0.06f,
                        pz + (float) Math.sin(angle) * 0.05f, 0.1f, 0.1f, 0.02f, angle, red, green, blue, 0.6f);
                }

                case SPLITTING -> {
                    // Twin pillars.
                    world.shapes.box(px - (float) Math.cos(angle) * 0.065f, y,
                        pz - (float) Math.sin(angle) * 0.065f, 0.09f, 0.2f, 0.02f, angle, red, green, blue, 1f);
                    world.shapes.box(px + (float) Math.cos(angle) * 0.065f, y,
                        pz + (float) Math.sin(angle) * 0.065f, 0.09f, 0.2f, 0.02f, angle, red, green, blue, 1f);
                }

                case REFLECT -> {
                    // Mirror: a square with a white center.
                    world.shapes.box(px, y, pz, 0.16f, 0.16f, 0.02f, angle, red, green, blue, 1f);
                    world.shapes.box(px, y, pz, 0.06f, 0.06f, 0.025f, angle, 1f, 1f, 1f, 1f);
                }

                case BERSERK -> {
                    // Cross of two bars.
                    world.shapes.box(px, y, pz, 0.26f, 0.05f, 0.02f, angle, red, green, blue, 1f);
                    world.shapes.box(px, y, pz, 0.05f, 0.26f, 0.02f, angle, red, green, blue, 1f);
                }

                case STORM -> {
                    // Lightning: a zigzag of three bars.
                    world.shapes.box(px - (float) Math.cos(angle) * 0.03f, y + 0.08f,
                        pz - (float) Math.sin(angle) * 0.03f, 0.1f, 0.08f, 0.02f, angle, red, green, blue, 1f);
                    world.shapes.box(px, y, pz, 0.14f, 0.06f, 0.02f, angle, 1f, 1f, 1f, 1f);
                    world.shapes.box(px + (float) Math.cos(angle) * 0.03f, y - 0.08f,
                        pz + (float) Math.sin(angle) * 0.03f, 0.1f, 0.08f, 0.02f, angle, red, green, blue, 1f);
                }

                default -> { }
            }
        }

        // Gold trim above and below the emblem.
        world.shapes.box(x, y + 0.21f, z, 0.38f, 0.035f, 0.09f, angle, 0.95f, 0.78f, 0.35f, 0.4f);
        world.shapes.box(x, y - 0.21f, z, 0.38f, 0.035f, 0.09f, angle, 0.95f, 0.78f, 0.35f, 0.4f);
    }

    /** Draws links to up to four nearby enemies without affixes. */
    private void drawWardLinks(Enemy enemy) {
        // Counts only links actually drawn, so the cap of four stops the loop early.
        int linked = 0;

        for (Enemy other : world.enemies) {
            if (other == enemy || other.dead || other.affixes != 0) {
                continue;
            }

            if (other.pos.distanceSquared(enemy.pos) > 9f * 9f) {
                continue;
            }

            float wobble = (float) Math.sin(world.time * 6f + other.serialId) * 0.15f;
            float midX = (enemy.pos.x + other.pos.x) / 2f;
            // Each link bends through a midpoint raised 0.6 units. The midpoint bobs by up to
            // 0.15, phased by the linked enemy's serialId.
            float midY = (enemy.pos.y + other.pos.y) / 2f + 0.6f + wobble;
            float midZ = (enemy.pos.z + other.pos.z) / 2f;

            world.shapes.beam(other.pos.x, other.pos.y + 0.2f, other.pos.z, midX, midY, midZ,
                0.05f, 1f, 0.85f, 0.35f, 1f);
            world.shapes.beam(midX, midY, midZ, enemy.pos.x, enemy.pos.y + 0.4f, enemy.pos.z,
                0.05f, 1f, 0.85f, 0.35f, 1f);

            if (++linked >= 4) {
                break;
            }
        }

        // The ring uses the same 9-unit radius as the warding check in reduceDamage and is drawn
        // only when at least one link was drawn.
        if (linked > 0) {
            drawAuraRing(enemy, Affix.WARDED.color, 0.45f);
        }
    }

    private void drawAuraRing(Enemy enemy, int color, float alpha) {
        // The alpha argument scales the panel size, not opacity: at 1 a panel is 0.44 by 0.6, and
        // at 0.45 it is about 0.24 by 0.33.
        float radius = enemy.type.radius * enemy.type.scale + 0.35f;
        float halfHeight = enemy.type.halfHeight * enemy.type.scale;

        for (int i = 0; i < 8; i++) {
            double angle = world.time * 1.6f + i * Math.PI / 4.0;
            // Eight panels, 45 degrees apart and orbiting at 1.6 rad/s, alternate between above
            // and below the body's middle.
            float y = enemy.pos.y + (i % 2 == 0 ? halfHeight * 0.35f : -halfHeight * 0.25f);

            world.shapes.box(enemy.pos.x + (float) Math.cos(angle) * radius, y,
                enemy.pos.z + (float) Math.sin(angle) * radius,
                0.36f * alpha + 0.08f, 0.5f * alpha + 0.1f, 0.04f,
                (float) (-angle + Math.PI / 2.0), Game.redOf(color), Game.greenOf(color),
                Game.blueOf(color), 1f);
        }
    }

    private void drawBoltCharge(Enemy enemy) {
        float halfHeight = enemy.type.halfHeight * enemy.type.scale;
        float phase = world.time * 30f;

        for (int i = 0; i < 3; i++) {
            // Three arcs sit about 2.1 rad (120 degrees) apart and sweep at 11.1 rad/s. Each runs
            // from 0.6 out near the lower body to 0.9 out near the top, 1.3 rad further round.
            float angle = phase * 0.37f + i * 2.1f;
            float x1 = enemy.pos.x + (float) Math.cos(angle) * 0.6f;
            float z1 = enemy.pos.z + (float) Math.sin(angle) * 0.6f;
            float x2 = enemy.pos.x + (float) Math.cos(angle + 1.3f) * 0.9f;
            float z2 = enemy.pos.z + (float) Math.sin(angle + 1.3f) * 0.9f;

            world.shapes.beam(x1, enemy.pos.y - halfHeight * 0.5f, z1,
                x2, enemy.pos.y + halfHeight * 0.9f, z2, 0.05f, 0.8f, 0.9f, 1f, 1f);
        }

        world.shapes.box(enemy.pos.x, enemy.pos.y + halfHeight + 0.5f, enemy.pos.z, 0.5f, 0.06f, 0.5f,
            world.time * 5f, 0.6f, 0.75f, 1f, 1f);
    }

    void drawAffixLabels(Canvas canvas, float scale, float centerX, float topY) {
        Enemy enemy = findAimedMonster();
        if (enemy == null) {
            return;
        }

        String elite = Localization.translate("affix.elite");
        float fontSize = 15f * scale;
        // The total width is measured before drawing so the line can be centered. Each affix adds
        // 26 * scale, matching the 12 * scale icon gap plus 14 * scale text gap used below.
        float totalWidth = canvas.measureText(elite, fontSize, 1, 0.2f);
        List<String> labels = new ArrayList<>();

        for (Affix affix : AFFIXES) {
            if ((enemy.affixes & affix.bit()) != 0) {
                String label = Localization.translate(affix.translationKey());
                // Translations are kept in a list. The second loop walks the same mask in the same
                // order, so labelIndex picks up each string again.
                labels.add(label);
                totalWidth += 26f * scale + canvas.measureText(label, fontSize, 1, 0.08f);
            }
        }

        float startX = centerX - totalWidth / 2f;
        // A dark copy offset by one scale unit is drawn first as a drop shadow.
        canvas.drawText(elite, startX + scale, topY + scale, fontSize, 0x140C08, 0.55f, 1, 0.2f);
        canvas.drawText(elite, startX, topY, fontSize, 0xFFF0D8, 0.95f, 1, 0.2f);
        float cursor = startX + canvas.measureText(elite, fontSize, 1, 0.2f);
        int labelIndex = 0;

        for (Affix affix : AFFIXES) {
            if ((enemy.affixes & affix.bit()) != 0) {
                float iconX = cursor + 12f * scale;
                // The dark rectangle is 2 pixels larger than the icon, giving the colored square a
                // 1-pixel border.
                canvas.fillRect(iconX - 1f, topY + fontSize * 0.35f - 1f,
                    7f * scale + 2f, 7f * scale + 2f, 0x140C08, 0.5f);
                canvas.fillRect(iconX, topY + fontSize * 0.35f, 7f * scale, 7f * scale, affix.color, 1f);

                float textX = iconX + 14f * scale;
                String label = labels.get(labelIndex++);
                canvas.drawText(label, textX + scale, topY + scale, fontSize, 0x140C08, 0.55f, 1, 0.08f);
                canvas.drawText(label, textX, topY, fontSize, affix.color, 1f, 1, 0.08f);
                cursor = textX + canvas.measureText(label, fontSize, 1, 0.08f);
            }
        }
    }

    /**
     * Reused by findAimedMonster on every call instead of allocating new vectors.
     */
    private final Vector3f scratchEye = new Vector3f();
    private final Vector3f scratchDelta = new Vector3f();

    /** Finds the closest elite whose body the view ray passes through, up to 70 units away. */
    private Enemy findAimedMonster() {
        // Nothing is shown outside an active round or while the local player is dead.
        if (!world.isRoundActive() || world.localPlayer.health <= 0f) {
            return null;
        }

        Vector3f eye = world.localPlayer.getEyePosition(scratchEye);
        float yaw = world.localPlayer.yaw;
        float pitch = world.localPlayer.pitch;
        // A unit view direction built from yaw and pitch. Yaw 0 and pitch 0 face -Z, and positive
        // pitch tilts the view down.
        float dirX = (float) (Math.sin(yaw) * Math.cos(pitch));
        float dirY = (float) -Math.sin(pitch);
        float dirZ = (float) (-Math.cos(yaw) * Math.cos(pitch));

        Enemy best = null;
        float bestDist = 70f;

        for (Enemy enemy : world.enemies) {
            if (enemy.dead || enemy.affixes == 0) {
                continue;
            }

            scratchDelta.set(enemy.pos).sub(eye);
            float along = scratchDelta.x * dirX + scratchDelta.y * dirY + scratchDelta.z * dirZ;
            // Enemies behind the eye, or farther along the ray than the current best, are skipped.
            // bestDist starts at 70 and shrinks to each hit, so the closest hit along the ray
            // wins.
            if (along < 0 || along > bestDist) {
                continue;
            }

            // Subtracting the along-ray part leaves the enemy's perpendicular offset from the ray.
            float px = scratchDelta.x - dirX * along;
            float py = scratchDelta.y - dirY * along;
            float pz = scratchDelta.z - dirZ * along;
            // The hit radius widens the body by half its half-height plus 0.4. For example, radius
            // 0.5, scale 1 and half-height 1 give a reach of 1.4.
            float reach = enemy.type.radius * enemy.type.scale + enemy.type.halfHeight * 0.5f + 0.4f;

            if (!(px * px + py * py + pz * pz > reach * reach)) {
                best = enemy;
                bestDist = along;
            }
        }

        return best;

    }

}
