/*
 * Runs one hero's kit: thrown frost traps, a blizzard that moves with its caster, an icicle
 * ultimate and a faster slide. A trap launch (cast id 3) adds a Zone to owner.zones. Each
 * onRecover tick flies it under gravity, lands it, arms it after a settle delay and springs it
 * once something comes near. A non-ultimate spawn puts one kind-0 Trap per owner into owner.traps;
 * onRecover chills and freezes enemies around it on timers and shatters frozen ones when it
 * expires. Ability ids passed to fireAbility (3, 4, 8, 9, 10, 13) are the ids onHitOther turns
 * into sound and particles. The columns list is filled by spawnFrostBurst, aged in onTimeStep and
 * drawn in onReset; trapLaunchTimes links onHitOther to onPose.
 */
package org.example.hud;

import java.util.Map;
import java.util.TreeMap;

import org.example.audio.Effects.SoundEvent;
import org.example.audio.Voice;
import org.example.hud.HeroManager.Trap;
import org.example.hud.HeroManager.Zone;
import org.example.cloth.Pose.CameraPose;
import org.example.render.BlockBatchRenderer;
import org.example.render.Canvas;
import org.example.render.SparkField;
import org.example.terrain.World;
import org.example.terrain.World.RayHit;
import org.joml.Vector3f;

/**
 * SKADI. Launches hunter traps that freeze what walks into them, raises a
 * blizzard that follows her and shatters frozen enemies when it ends, rains
 * icicles as her ultimate and slides faster than other heroes.
 */
final class SkadiSkill extends PlayerState {
    SkadiSkill(HeroManager owner) { super(owner); }

    @Override Hero getAction() { return Hero.SKADI; }
    /**
     * The base of 8 drops to 5.6 with the quick-traps talent; the talent is looked up for the
     * local player only.
     */
    @Override float getSpeed() { return BASE_COOLDOWN * (owner.hasEffect(game.localPlayerIndex(), Talent.SKADI_QUICK_TRAPS) ? 0.7f : 1f); }
    /**
     * Two to start, plus one for the third-trap talent and one for the skis item, so 2 to 4;
     * onAttack separately caps traps on the field at 3 or 4.
     */
    @Override int getPriority() { int p = game.localPlayerIndex(); return 2 + (owner.hasEffect(p, Talent.SKADI_THIRD_TRAP) ? 1 : 0) + (owner.hasFlag(p, Item.ULLR_SKIS) ? 1 : 0); }

    /** Slide tuning: roll boost and speed, faster while her own blizzard is up. */
    @Override void onHit(PlayerController controller) {
        controller.rollBoost = 0.22f;
        // Product of hero speed, the match moveSpeed stat (1 when there is no active match) and
        // 1.25 while her own blizzard is up; e.g. speed 1 and stat 1.1 with a blizzard give 1.375.
        controller.moveScale = Hero.SKADI.speed * (game.match != null && game.match.isActive() ? game.match.currentStats().moveSpeed : 1f) * (hitsBuff() ? 1.25f : 1.0f);
    }
    /** Whether the local player has an active blizzard. */
    private boolean hitsBuff() {
        // Kind 0 marks a blizzard in owner.traps; any one owned by the local player counts, so
        // this also drives modifyDamage.
        for (Trap trap : owner.traps)
            if (trap.kind == 0 && trap.owner == game.localPlayerIndex()) return true;
        return false;
    }

    /** Fires a trap from the eye along the view; without a charge only a dry click. */
    @Override int getAnimIndex(boolean ready) {
        // Returns 0 for a failed cast and 1 for a launch; nothing is sent to the manager on the
        // dry path.
        if (!ready) {
            game.audio.play(SoundEvent.DRY_FIRE, 0.4f, 0.8f);
            return 0;
        }
        PlayerController player = game.localPlayer;
        // Fresh vectors, so the player's own position and view are not written to.
        Vector3f eye = player.eyePosition(new Vector3f());
        Vector3f look = player.lookDirection(new Vector3f());
        lastLaunchTime = game.gameTime;
        game.audio.play(SoundEvent.MINE_LAUNCH, 0.7f, 1.25f);
        // Id 3 is the same id onAttack treats as a trap launch; heat is passed as 0.
        owner.onAbilityCast(3, eye, look, 0f);
        HeroManager.log("hero_skill TRAP");
        return 1;
    }

    /**
     * Seconds between casts before talents, scaled in getSpeed.
     */
    static final float BASE_COOLDOWN = 8f;
    /**
     * This is the spring radius in springTrap, not the trigger distance; isTrapTriggered uses
     * CONTACT_RANGE instead.
     */
    static final float TRAP_RADIUS = 4.5f; // default trigger range
    /**
     * Added to each enemy's hitbox radius in isTrapTriggered; onReset draws the owner's perimeter
     * ring at this same 3 units.
     */
    static final float CONTACT_RANGE = 3f;
    /**
     * Counted down only after landing, so time in flight (up to 4 s) does not use it up.
     */
    static final float TRAP_LIFETIME = 40f;
    /**
     * Base blizzard radius; with both bonuses it becomes 20 × 1.3 × 1.25 = 32.5.
     */
    static final float BLIZZARD_RANGE = 20f;
    static final float SLIDE_STEP = 9f;
    /**
     * Per frozen enemy when a blizzard ends; 225 with the winter-heart item.
     */
    static final float SHATTER_DAMAGE = 150f;

    /**
     * Packed 0xRRGGBB colours handed to the particle and light calls.
     */
    private static final int ICE_BLUE = 0x8AE8FF, FROST_WHITE = 0xE8FBFF, SNOW_WHITE = 0xF4F8FF, DEEP_FROST = 0x6AD8FF;
    /** Game time of the local player's last trap launch. */
    private float lastLaunchTime = -9f;
    /**
     * Seconds until the next slide frost burst; update counts it down, and onDeath zeroes it so
     * the first fast slide after respawn fires at once.
     */
    private float slideFrostTimer;
    /** Game time of the last trap launch seen per player. */
    private final Map<Integer, Float> trapLaunchTimes = new TreeMap<>();

    /** Cast handling: 3 launches a hunter trap, 6 is the slide frost burst. */
    @Override void onAttack(int playerId, int weaponId, Vector3f muzzle, Vector3f shootDir, float heat) {
        if (weaponId == 3) {
            Zone trap = new Zone(owner.nextId(), playerId);
            // A near-zero aim would normalize to NaN, so it falls back to straight ahead (-Z).
            Vector3f launchDir = shootDir.lengthSquared() > 1e-6f ? new Vector3f(shootDir).normalize() : new Vector3f(0, 0, -1);
            // Starts just ahead of the muzzle.
            trap.center.set(muzzle).fma(0.8f, launchDir);
            // 22 units/s along the aim plus 4 up; onRecover then pulls it down at 26 units/s².
            trap.velocity.set(launchDir).mul(22f).add(0, 4f, 0);
            trap.lifeTimer = TRAP_LIFETIME;
            // 4.5, or 6.3 with the big-traps talent.
            trap.radius = TRAP_RADIUS * (owner.hasEffect(playerId, Talent.SKADI_BIG_TRAPS) ? 1.4f : 1f);
            // Counts this player's traps, then removes their earliest ones (zones are appended, so
            // lower index means older) until there is room. E.g. cap 3 with 3 down: the first own
            // zone is removed, mine becomes 2, the loop stops and the new trap makes 3 again.
            // Removed traps vanish without springing.
            int cap = 3 + (owner.hasEffect(playerId, Talent.SKADI_THIRD_TRAP) ? 1 : 0);
            int mine = 0; for (Zone z : owner.zones) if (z.owner == playerId) mine++;
            for (int i = 0; i < owner.zones.size() && mine >= cap; i++)
                if (owner.zones.get(i).owner == playerId) { owner.zones.remove(i--); mine--; }
            owner.zones.add(trap);
            // Broadcast as id 3, which onHitOther handles as a laid trap.
            owner.fireAbility(3, playerId, muzzle, launchDir, 0f);
        } else if (weaponId == 6) { // slide frost: chill the mobs in reach
            // Damage in this loop sits between beginTargeting and endTargeting, the same bracket
            // used by blizzardPulse and shatterBlizzard.
            owner.beginTargeting(playerId, 103);
            for (Enemy enemy : game.enemies) {
                // Living enemies within 2.8 units of the slide position, the edge included.
                if (!enemy.dead && !(enemy.position.distance(muzzle) > 2.8f)) {
                    WeaponController3.TargetState state = game.weapons.getTargetState(enemy);
                    // Chill stops at 0.99, so it never reaches the full 1 that freezeTarget
                    // writes.
                    state.frost = Math.min(0.99f, state.frost + 0.3f);
                    // 10 damage pushed away from the slide position.
                    game.combat.damageMobScaled(enemy, 10f, CombatResolver.directionTo(muzzle, enemy.position), 1f);
                }
            }
            owner.endTargeting();
        }
    }

    /** Ultimate rains icicles at the aimed spot; otherwise a blizzard rises around the caster. */
    @Override void onSpawn(int playerId, boolean ultimate, Vector3f muzzle, Vector3f shootDir) {
        if (ultimate) {
            // Aims up to 120 units; a miss puts the centre 60 units along the view.
            RayHit hit = game.world.raycast(muzzle.x, muzzle.y, muzzle.z, shootDir.x, shootDir.y, shootDir.z, 120);
            Vector3f center = hit != null ? new Vector3f(muzzle).fma((float) hit.distance(), shootDir)
                    : new Vector3f(muzzle).fma(60f, shootDir);
            for (int i = 0; i < 12; i++) { // scattered icicles plunge from on high
                // Uniform angle and a square-root radius spread the 12 spots evenly over a disc of
                // radius 9, not bunched at the middle.
                float a = owner.random.nextFloat() * 6.283f,
                        r = (float) Math.sqrt(owner.random.nextFloat()) * 9f;
                Vector3f spot = new Vector3f(center).add((float) Math.cos(a) * r, 0, (float) Math.sin(a) * r);
                // Ground is searched from 12 above the centre; a height of -100 or lower means
                // none was found, and the spot keeps the centre's height.
                float ground = game.world.heightAt(spot.x, center.y + 12f, spot.z);
                if (ground > -100f) spot.y = ground;
                // Delays run 0.3, 0.5 … 2.5 s (i = 11), so the icicles land one after another.
                owner.addBurst(0.3f + i * 0.2f, 30, playerId, spot, 0f);
            }
            // Extra of -1 marks the ultimate's start; case 13 checks for a negative extra.
            owner.fireAbility(13, playerId, center, new Vector3f(0, 0, 0), -1f);
        } else {
            Vector3f owned = owner.positionOf(playerId);
            Trap trap = new Trap(0, playerId);
            // With no known position the storm starts 1.6 below the muzzle.
            trap.position.set(owned != null ? owned : new Vector3f(muzzle).sub(0, 1.6f, 0));
            // Lasts 9 s, or 12 s with the long-winter talent.
            trap.duration = 9f + (owner.hasEffect(playerId, Talent.SKADI_LONG_WINTER) ? 3f : 0f);
            trap.radius = BLIZZARD_RANGE
                    * (owner.hasEffect(playerId, Talent.SKADI_WIDE_WINTER) ? 1.3f : 1f)
                    * (owner.hasFlag(playerId, Item.WINTER_HEART) ? 1.25f : 1f);
            // First freezing pulse comes 2 s in; after that onRecover resets the timer to 2.
            trap.tickTimer = 2f;
            // The bit only rides along with the trap; modifyDamage checks the talent and hitsBuff,
            // not this flag.
            if (owner.hasEffect(playerId, Talent.SKADI_ICE_ARMOR)) trap.flags |= 2;
            // Each caster keeps at most one blizzard: an older one is cleared through the manager
            // before it leaves the list.
            owner.traps.removeIf(t -> {
                if (t.kind == 0 && t.owner == playerId) {
                    owner.clearTrap(t);
                    return true;
                }
                return false;
            });
            owner.traps.add(trap);
            // Radius and duration travel packed in the vector's x and y, which case 8 unpacks the
            // same way.
            owner.fireAbility(8, playerId, trap.position, new Vector3f(trap.radius, trap.duration, 0f), 0f);
            HeroManager.log("hero_blizzard owner=" + playerId + " r=" + Math.round(trap.radius));
        }
    }

    /** A single icicle impact: damage and a freeze around it. */
    @Override void onSamples(float[] event) {
        // Event layout as read here: [2] is the player id cast back to int, [3..5] the impact
        // point.
        int playerId = (int) event[2];
        Vector3f center = new Vector3f(event[3], event[4], event[5]);
        // Blast is centred 0.6 above the impact with radius 3.2 and 70 damage; the freeze below
        // measures the same 3.2 from the impact point itself.
        owner.explodeAt(new Vector3f(center).add(0, 0.6f, 0), 3.2f, 70f, playerId,
                103, 10f, 0.35f);
        for (Enemy enemy : game.enemies)
            if (!enemy.dead && enemy.position.distance(center) < 3.2f) freezeTarget(enemy, 1.5f);
        // Extra 0 sends case 13 down its single-impact branch.
        owner.fireAbility(13, playerId, center, new Vector3f(0, 1, 0), 0f);
    }

    /**
     * Full frost with stagger cleared; frozenTime only grows, so a 1.1 s pulse on an enemy with
     * 2.5 s left leaves 2.5.
     */
    private void freezeTarget(Enemy enemy, float duration) {
        WeaponController3.TargetState state = game.weapons.getTargetState(enemy);
        state.stagger = 0f;
        state.frost = 1f;
        state.frozenTime = Math.max(state.frozenTime, duration);
    }

    @Override void onRecover(float dt) {
        World world = game.world;
        // Index loop so zones can be removed mid-pass; i-- after a removal keeps the next zone
        // from being skipped.
        for (int i = 0; i < owner.zones.size(); i++) {
            Zone trap = owner.zones.get(i);
            trap.age += dt;
            if (!trap.landed) {
                // Gravity is applied before the move, so the ray follows this tick's updated
                // velocity.
                trap.velocity.y -= 26f * dt;
                Vector3f step = new Vector3f(trap.velocity);
                // Casts only as far as the trap travels this tick, catching any surface it would
                // pass through.
                float distance = step.length() * dt;
                step.normalize();
                RayHit hit = world.raycast(trap.center.x, trap.center.y, trap.center.z, step.x,
                        step.y, step.z, distance);
                // A hit lands the trap; so does 4 s of flight, wherever it is.
                if (hit != null || trap.age > 4f) {
                    // Stops 0.1 short of the surface, never moving backward past its start.
                    if (hit != null) trap.center.fma(Math.max(0, (float) hit.distance() - 0.1f), step);
                    float ground = world.heightAt(trap.center.x, trap.center.y + 0.3f, trap.center.z);
                    // Snaps to ground that is found less than 3 below, so a trap stopped by a wall
                    // settles on the floor under it.
                    if (ground > -100f && trap.center.y - ground < 3f) trap.center.y = ground + 0.05f;
                    trap.landed = true;
                    // Arms 0.6 s after landing; until then isTrapTriggered is not checked.
                    trap.settleTimer = 0.6f;
                    trap.velocity.zero();
                } else trap.center.fma(dt, trap.velocity);
                // Below -20 the trap is removed at the end of this iteration.
                if (trap.center.y < -20f) trap.lifeTimer = 0; // fell out of the world
            } else {
                trap.settleTimer -= dt;
                trap.lifeTimer -= dt;
                // A trap springs only once: lifeTimer is zeroed and the removal below runs in the
                // same tick.
                if (trap.settleTimer <= 0f && isTrapTriggered(trap)) {
                    springTrap(trap);
                    trap.lifeTimer = 0;
                }
            }
            if (trap.lifeTimer <= 0) owner.zones.remove(i--);
        }
        for (int i = 0; i < owner.traps.size(); i++) {
            Trap trap = owner.traps.get(i);
            if (trap.kind != 0) continue;
            trap.age += dt;
            // When positionOf returns null the storm stays where it last was.
            Vector3f held = owner.positionOf(trap.owner); // the storm follows its owner
            if (held != null) trap.position.set(held);
            // Chill every 0.25 s; the compound assignment counts the timer down in place.
            if ((trap.pulseTimer -= dt) <= 0) { trap.pulseTimer = 0.25f; blizzardPulse(trap, false); }
            // Every 2 s a freezing pulse, plus id 9 with the radius in x for the ring effect.
            if ((trap.tickTimer -= dt) <= 0) {
                trap.tickTimer = 2f;
                blizzardPulse(trap, true);
                owner.fireAbility(9, trap.owner, trap.position, new Vector3f(trap.radius, 0, 0), 0f);
            }
            // Shatter runs before clearTrap and removal, while the trap's position and radius are
            // still in place.
            if (trap.age >= trap.duration) { shatterBlizzard(trap); owner.clearTrap(trap); owner.traps.remove(i--); }
        }
    }

    /** Is there an enemy or (in a session) a player nearby. */
    private boolean isTrapTriggered(Zone trap) {
        for (Enemy enemy : game.enemies)
            if (!enemy.dead && enemy.position.distance(trap.center) < CONTACT_RANGE + enemy.hitbox.radius) return true;
        // In a session, any tracked entity except the trap's owner whose point 1.4 below its
        // position is within 2.5 units also triggers it.
        if (game.multiplayer != null)
            for (Game.TrackedEntity entity : game.trackedEntities)
                if (entity.id() != trap.owner
                        && new Vector3f(entity.position()).sub(0, 1.4f, 0).distance(trap.center) < 2.5f) return true;
        return false;
    }

    private void springTrap(Zone trap) {
        Vector3f burst = new Vector3f(trap.center).add(0, 0.6f, 0);
        // Blast is lifted 0.6 above the trap, with the trap's radius and 50 damage.
        owner.explodeAt(burst, trap.radius, 50f, trap.owner, 103, 8f, 0.5f);
        for (Enemy enemy : game.enemies)
            if (!enemy.dead && enemy.position.distance(trap.center) < trap.radius + enemy.hitbox.radius) freezeTarget(enemy, 2.5f);
        if (game.multiplayer != null)
            for (Game.TrackedEntity entity : game.trackedEntities)
                if (entity.id() != trap.owner
                        && new Vector3f(entity.position()).sub(0, 1, 0).distance(burst) < trap.radius)
                    game.weapons.applyFrost(entity.id(), 1f);
        // Id 4 with the radius in x, which case 4 uses as the burst radius.
        owner.fireAbility(4, trap.owner, trap.center, new Vector3f(trap.radius, 0, 0), 0f);
        HeroManager.log("hero_trap_sprung owner=" + trap.owner);
    }

    /** Blizzard pulse: explode=true is the periodic freezing pulse, false is
     *  the frequent chill. */
    private void blizzardPulse(Trap trap, boolean explode) {
        owner.beginTargeting(trap.owner, 103);
        for (Enemy enemy : game.enemies) {
            // Enemies exactly on the edge are still hit, since only a greater distance is skipped.
            if (enemy.dead || enemy.position.distance(trap.position) > trap.radius) continue;
            WeaponController3.TargetState state = game.weapons.getTargetState(enemy);
            if (explode) freezeTarget(enemy, 1.1f);
            else state.frost = Math.min(0.99f, state.frost + 0.2f);
            // 16 damage on a freezing pulse and 5 on a chill, pushed outward on the horizontal
            // plane.
            game.combat.damageMobScaled(enemy, explode ? 16f : 5f,
                    CombatResolver.horizontalDirectionTo(trap.position, enemy.position), 1f);
        }
        if (game.shockwaves.enabled) game.shockwaves.spawn(trap.position, trap.radius, explode ? 20f : 4f);
        if (game.multiplayer != null)
            for (Game.TrackedEntity entity : game.trackedEntities) {
                if (entity.id() == trap.owner || entity.position().distance(trap.position) > trap.radius) continue;
                // Players other than the owner get frost 0.35 and 6 damage on freezing pulses,
                // 0.06 and 1 on chills.
                game.weapons.applyFrost(entity.id(), explode ? 0.35f : 0.06f);
                game.combat.applyDamageTo(entity.id(), explode ? 6f : 1f, new Vector3f(), trap.owner, trap.position);
            }
        owner.endTargeting();
    }

    /** Blizzard expiry: everyone still frozen in it shatters. */
    private void shatterBlizzard(Trap trap) {
        float damage = SHATTER_DAMAGE * (owner.hasFlag(trap.owner, Item.WINTER_HEART) ? 1.5f : 1f);
        int broke = 0;
        owner.beginTargeting(trap.owner, 103);
        for (Enemy enemy : game.enemies) {
            if (enemy.dead || enemy.position.distance(trap.position) > trap.radius) continue;
            // Reads the map directly; an enemy with no entry is skipped.
            WeaponController3.TargetState state = game.weapons.targets.get(enemy.serialId);
            // Shatters only an enemy with freeze time left or frost of at least 0.5; e.g. three
            // chill pulses (0.6) are enough.
            if (state == null || (state.frozenTime <= 0 && state.frost < 0.5f)) continue;
            // Zeroing both values keeps the same enemy from counting again.
            state.frozenTime = 0;
            state.frost = 0;
            game.combat.damageMobScaled(enemy, damage, new Vector3f(0, 1, 0), 2f);
            game.weapons.playShatterEffect(new Vector3f(enemy.position), enemy.hitbox.scale);
            broke++;
        }
        if (game.multiplayer != null)
            for (Game.TrackedEntity entity : game.trackedEntities) {
                if (entity.id() == trap.owner) continue;
                // Players in range take 30 regardless of frost, knocked 8 outward and 6 up.
                if (entity.position().distance(trap.position) < trap.radius)
                    game.combat.applyDamageTo(entity.id(), 30f,
                            new Vector3f(CombatResolver.horizontalDirectionTo(trap.position, entity.position())).mul(8f).add(0, 6f, 0),
                            trap.owner, trap.position);
            }
        owner.endTargeting();
        // Heals 10 per shattered enemy, e.g. 4 shattered gives 40, and only with the shatter-heal
        // talent.
        if (broke > 0 && owner.hasEffect(trap.owner, Talent.SKADI_SHATTER_HEAL)) {
            Building skadi = owner.unitAt(trap.owner);
            if (skadi != null) game.match.healHero(skadi, broke * 10f);
        }
        // Radius in x and the shatter count in y; case 10 reads only x.
        owner.fireAbility(10, trap.owner, trap.position, new Vector3f(trap.radius, broke, 0), 0f);
        HeroManager.log("hero_shatter owner=" + trap.owner + " broke=" + broke);
    }

    // --- Ability effects seen by every client. ---
    @Override void onHitOther(int id, int ownerId, Vector3f center, Vector3f dir, float extra) {
        // Each case is keyed by the ability id passed to fireAbility; ids with no case do nothing.
        switch (id) {
            case 3 -> { // a trap laid - a "launch" beat
                // Launch times feed onPose. The caster already heard the launch sound in
                // getAnimIndex, so it is played here only for others.
                trapLaunchTimes.put(ownerId, game.gameTime);
                if (!isSelf(ownerId)) game.playAt(SoundEvent.MINE_LAUNCH, center, 0.6f, 1.25f);
            }
            case 4 -> { // a trap went off
                game.playAt(SoundEvent.HERO_TRAP_SPRING, center, 1f, 1f);
                spawnFrostBurst(center, dir.x, 1f);
                HeroManager.log("hero_trap_seen owner=" + ownerId);
            }
            case 8 -> { // a blizzard covered the area
                // Only the host copies the announced storm into owner.traps, replacing that
                // owner's previous one the same way onSpawn does.
                if (game.isHost()) {
                    Trap snowfield = new Trap(0, ownerId);
                    snowfield.position.set(center);
                    snowfield.radius = dir.x;
                    snowfield.duration = dir.y;
                    owner.traps.removeIf(t -> {
                        if (t.kind == 0 && t.owner == ownerId) {
                            owner.clearTrap(t);
                            return true;
                        }
                        return false;
                    });
                    owner.traps.add(snowfield);
                }
                spawnFrostBurst(center, 6f, 1.4f);
                SparkField.spawnBurst(center.x, center.y + 3f, center.z, 40f, FROST_WHITE, 6f, 0.6f);
                // Closeness is 1 at the blast and 0 from 80 units away; at 40 units it is 0.5,
                // adding 1.2 tension.
                float near = Math.clamp(1f - game.playerPos.distance(center) / 80f, 0f, 1f);
                game.tension += 0.5f + 1.4f * near;
                game.shakeAt(center, 20f, 0.5f);
                HeroManager.log("hero_blizzard_seen owner=" + ownerId);
            }
            case 9 -> { // a damage pulse
                // 64 particles in an evenly spaced ring, moving outward at 1.6 × the radius sent
                // in dir.x, colours alternating.
                for (int i = 0; i < 64; i++) {
                    float a = i * 6.283f / 64;
                    game.particles.spawn(center.x, center.y + 0.3f, center.z,
                            (float) Math.cos(a) * dir.x * 1.6f, 0.4f, (float) Math.sin(a) * dir.x * 1.6f, 0.6f,
                            0.3f, i % 2 == 0 ? FROST_WHITE : ICE_BLUE, 1f, 0f, 1.2f);
                }
                game.playAt(SoundEvent.FROST_BLAST, center, 0.7f, 0.8f);
            }
            case 10 -> { // the blizzard's shatter explosion
                game.playAt(SoundEvent.ULT_SHATTER, center, 1f, 1f);
                // Frost spread is 0.6 of the storm radius; sparks cover 1.8 of it.
                spawnFrostBurst(center, dir.x * 0.6f, 1.6f);
                SparkField.spawnBurst(center.x, center.y + 2f, center.z, dir.x * 1.8f, FROST_WHITE, 7f, 0.5f);
                float near = Math.clamp(1f - game.playerPos.distance(center) / 80f, 0f, 1f);
                game.tension += 0.6f + 1.6f * near;
            }
            case 13 -> { // icicles: the ultimate's start or a single impact
                if (extra < 0f) {
                    SparkField.spawnBurst(center.x, center.y + 12f, center.z, 30f, FROST_WHITE, 4f, 0.8f);
                    game.playAt(SoundEvent.ULT_BLIZZARD, center, 0.8f, 1.1f);
                } else {
                    spawnFallingShards(center);
                    // Pitch varies between 0.9 and 1.1 per impact.
                    game.playAt(SoundEvent.HERO_TRAP_SPRING, center, 0.8f, 0.9f + nextRandom() * 0.2f);
                }
            }
        }
    }

    /** A burst of frost: ice columns on the ground + a white cloud +
     *  a flash. */
    private void spawnFrostBurst(Vector3f center, float radius, float scale) {
        // Column count grows with radius: 10 + 4r, so radius 6 gives 34.
        int columns = (int) (10 + radius * 4);
        for (int i = 0; i < columns; i++) {
            float a = nextRandom() * 6.283f, r = (float) Math.sqrt(nextRandom()) * radius;
            float sx = center.x + (float) Math.cos(a) * r, sz = center.z + (float) Math.sin(a) * r;
            float ground = game.world.heightAt(sx, center.y + 2f, sz);
            // Ground more than 4 away from the centre height is ignored, and the column stands at
            // the centre height.
            float sy = ground > -100f && Math.abs(ground - center.y) < 4f ? ground : center.y;
            float height = (0.6f + nextRandom() * 1.4f) * scale;
            // The last argument sets a life of 2 to 5 s, which onTimeStep counts down.
            spawnColumn(sx, sy + height * 0.4f, sz, 0.18f + nextRandom() * 0.2f, height,
                    0.18f + nextRandom() * 0.2f, a, (nextRandom() - 0.5f) * 0.6f, (nextRandom() - 0.5f) * 0.6f,
                    0.95f, 1.1f, 1.25f, 0.45f, 2f + nextRandom() * 3f);
        }
        game.particles.spawn(center.x, center.y + 0.6f, center.z, (int) (20 + radius * 6), 6f + radius, 0.7f,
                0.14f, FROST_WHITE, 1f, 6f);
        game.particles.spawn(center.x, center.y + 0.4f, center.z, (int) (8 + radius * 2), 3f, 1.2f, 0.5f,
                SNOW_WHITE, 0.3f, -1f);
        SparkField.spawnBurst(center.x, center.y + 1f, center.z, 6f + radius * 2.5f, ICE_BLUE, 4f, 0.3f);
    }

    /** Icicles: a streak of shards pours from on high. */
    private void spawnFallingShards(Vector3f center) {
        // Shards fall along a line from a point 38 up and offset sideways; 14 steps at i/13 put
        // the first at the sky point and the last at the centre.
        Vector3f sky = new Vector3f(center).add(3f, 38f, -2f);
        for (int i = 0; i < 14; i++) {
            Vector3f spot = new Vector3f(sky).lerp(center, i / 13f);
            game.particles.spawn(spot.x, spot.y, spot.z, 0, -6f, 0, 0.25f + i * 0.01f, 0.35f,
                    i % 2 == 0 ? FROST_WHITE : ICE_BLUE, 1f, 0f, 1f);
        }
        spawnFrostBurst(center, 2.5f, 1.2f);
    }

    // --- Presentation. ---
    @Override void onProjectile(int id, Vector3f origin, Vector3f direction, boolean ultimate) {
        // The ultimate plays unplaced at full volume and shakes the camera; otherwise the sound is
        // placed at the origin.
        if (ultimate) {
            game.audio.play(SoundEvent.ULT_BLIZZARD, 1f, 1f);
            game.camera.shake(1f);
        } else game.playAt(SoundEvent.ULT_BLIZZARD, origin, 1f, 1f);
        recordSample(id, origin, direction);
        for (int i = 0; i < 40; i++) {
            // 40 particles on a ring 3 to 7 units out, each moving inward at 2.2 × its offset.
            float a = nextRandom() * 6.283f, r = 3 + nextRandom() * 4;
            float dx = (float) Math.cos(a) * r, dz = (float) Math.sin(a) * r;
            game.particles.spawn(origin.x + dx, origin.y + 0.3f + nextRandom(), origin.z + dz,
                    -dx * 2.2f, 0.5f, -dz * 2.2f, 0.4f, 0.12f + nextRandom() * 0.1f,
                    nextRandom() < 0.5f ? SNOW_WHITE : FROST_WHITE, 1f, 0f, 0.5f);
        }
    }

    /** Length of the ultimate's replayed effect. */
    @Override float getSampleWindow() { return 2.2f; }

    @Override void onReplay(int id, Vector3f pos, float t, float k) {
        BlockBatchRenderer rb = game.blockRenderer;
        // A crown of ice crystals that grows in and fades out.
        {
            // The first factor's argument goes from 0 to 1 over t 0.30–0.44 s and the second's
            // over 1.50–2.10 s, giving a grow-in and fade-out.
            float ph = smoothstep((t - 0.30f) / 0.14f) * (1f - smoothstep((t - 1.50f) / 0.6f));
            if (ph > 0.01f) {
                    for (int s = 0; s < 9; s++) {
                    double a = s * Math.PI * 2 / 9 + 0.3f;
                    // Radii cycle 1.3, 1.75, 2.2; (s × 7) % 5 varies the heights without a random
                    // source, so every replay looks the same.
                    float rr = 1.3f + (s % 3) * 0.45f, H = (1.8f + (s * 7 % 5) * 0.55f) * ph;
                    float bx = pos.x + (float) Math.cos(a) * rr, bz = pos.z + (float) Math.sin(a) * rr;
                    // Neighbouring crystals tilt in opposite directions.
                    float tw = 0.28f * (s % 2 == 0 ? 1 : -1);
                    rb.addBoxTextured(bx, pos.y + H * 0.45f - 0.1f, bz, 0.42f, H, 0.42f, (float) a, tw, 0.82f, 0.97f, 1.12f, 0.45f);
                    // A thinner, brighter tip sits near the top of each crystal.
                    rb.addBoxTextured(bx, pos.y + H * 0.9f, bz, 0.2f, H * 0.35f, 0.2f, (float) a + 0.4f, tw, 1.3f, 1.5f, 1.7f, 1f);
                }
            }
        }
        { float wt = t - 0.32f;
            // For 0.9 s the ring grows from 1 to 20 units, fast at first because of the square
            // root, while its strength falls linearly from 2.6; at wt = 0.225 it is 10.5 units at
            // 1.95.
            if (wt > 0 && wt < 0.9f) spawnRing(pos, 1f + (float) Math.sqrt(wt / 0.9f) * 19f, 110, 0.55f, FROST_WHITE, 2.6f * (1f - wt / 0.9f), 0f); }
        // A rising spiral of ice crystals.
        {
            float ph = envelope(t - 0.3f, 0.2f, 1.1f, 0.6f);
            if (ph > 0.01f)
                    for (int s = 0; s < 40; s++) {
                        // 40 cubes turn at 7 rad/s, 0.55 rad apart; higher cubes sit further out,
                        // rise up to 14 units and fade to 40 % alpha at the top.
                        float q = s / 40f; double a = t * 7f + s * 0.55f;
                        float rr = 1.6f + q * 2.6f;
                        float cy = pos.y + 0.3f + q * 14f * ph;
                        rb.addBox(pos.x + (float) Math.cos(a) * rr, cy, pos.z + (float) Math.sin(a) * rr, 0.16f, 0.16f, 0.16f, (float) a, 1.6f, 1.8f, 2f, ph * (1f - q * 0.6f));
                    }
        }
    }

    /** Plays the launch pose for half a second after a trap is thrown. */
    @Override void onPose(int id, CameraPose pose) {
        Float launch = trapLaunchTimes.get(id);
        // Only an idle pose (state 0) is replaced, and only for half a second after the launch
        // time.
        if (launch != null && pose.state == 0) {
            float age = game.gameTime - launch;
            if (age >= 0 && age < 0.5f) { pose.state = 3; pose.elapsed = age; }
        }
    }

    /** Per frame: the blizzard's looping sound, swirling snow and sparkles. */
    @Override void onTimeStep(float dt) {
        // Ice columns of the frost bursts melt away: seconds left in [13].
        columns.removeIf(c -> (c[13] -= dt) <= 0f);
        for (Trap trap : owner.traps) {
            if (trap.kind != 0) continue;
            // The loop sound is started once per storm and kept on the trap.
            if (trap.voice == null && game.audio != null)
                trap.voice = game.audio.play(SoundEvent.BLIZZARD_LOOP, trap.position.x, trap.position.y + 1f, trap.position.z, 1f, 1f, 0f, -1);
            if (trap.voice instanceof Voice storm) storm.setPosition(trap.position.x, trap.position.y + 1f, trap.position.z);
            // Snow density fades in and out with the storm.
            float fade = Math.min(1f, Math.min(trap.age / 0.5f, (trap.duration - trap.age) / 0.6f));
            // Scales with frame time: radius 20 hits the 90 cap, so at dt = 1/60 and full fade 90
            // × 1/60 × 60 / 10 = 9 flakes per frame.
            int snow = (int) (Math.min(90f, trap.radius * 5f) * fade * dt * 60f / 10f);
            for (int i = 0; i < snow; i++) {
                float a = nextRandom() * 6.283f, r = (float) Math.sqrt(nextRandom()) * trap.radius;
                float px = trap.position.x + (float) Math.cos(a) * r, pz = trap.position.z + (float) Math.sin(a) * r;
                // Flakes start from 1 below to 8 above the storm centre.
                float py = trap.position.y + nextRandom() * 9f - 1f;
                // 14 units/s at the centre, down to 9 at the edge.
                float speed = 9f + (1f - r / trap.radius) * 5f; // tangential swirl, faster near the center
                // (-sin a, cos a) is tangent to the circle, so flakes swirl around the centre
                // while falling at 1.5 to 3.5.
                game.particles.spawn(px, py, pz, -(float) Math.sin(a) * speed, -1.5f - nextRandom() * 2f,
                        (float) Math.cos(a) * speed, 1.1f, 0.07f + nextRandom() * 0.08f,
                        nextRandom() < 0.6f ? SNOW_WHITE : FROST_WHITE, 0.7f, 0.5f, 0.2f);
            }
            // A chance of 6 × dt per frame gives about six sparkles a second while dt stays below
            // 1/6.
            if (nextRandom() < 6f * dt) { // storm sparkles (silvery)
                float a = nextRandom() * 6.283f, r = trap.radius * (0.3f + nextRandom() * 0.7f);
                game.particles.spawn(trap.position.x + (float) Math.cos(a) * r, trap.position.y + 0.5f,
                        trap.position.z + (float) Math.sin(a) * r, 0, 0.6f, 0, 2.2f, 1.2f + nextRandom(), 0xF0F6FB, 0.1f, -0.6f, 0.4f);
            }
        }
    }

    /** Hunter traps: frost discs with radial prisms; ice columns around
     *  blizzards. */
    @Override void onReset() {
        BlockBatchRenderer rb = game.blockRenderer;
        for (float[] c : columns) {
            // A column sinks into the ground over its last half second.
            float k = Math.min(1f, c[13] / 0.5f);
            // Height is multiplied by k and the centre dropped by half the lost height, so the
            // base stays put while the top sinks.
            rb.addBoxTextured(c[0], c[1] - c[4] * 0.5f * (1f - k), c[2], c[3], c[4] * k, c[5], c[6], c[7], c[8] * k, c[9], c[10], c[11], c[12],
                    BlockBatchRenderer.NONE, BlockBatchRenderer.NONE, BlockBatchRenderer.NONE, BlockBatchRenderer.NONE);
        }
        for (Zone trap : owner.zones) {
            // Full strength once armed, 0.35 before; spin is 9 rad/s in flight and 1.2 after
            // landing.
            float live = trap.landed && trap.settleTimer <= 0 ? 1f : 0.35f, spin = trap.age * (trap.landed ? 1.2f : 9f);
            // Glow swings between 0.6 and 1.0.
            float glow = 0.8f + 0.2f * (float) Math.sin(trap.age * 5f);
            rb.addBox(trap.center.x, trap.center.y + 0.05f, trap.center.z, 0.72f, 0.08f, 0.72f, spin, 0.85f, 0.97f, 1.1f, 0.25f);
            rb.addBox(trap.center.x, trap.center.y + 0.08f, trap.center.z, 0.5f, 0.06f, 0.5f, -spin, 0.42f * live * glow, 0.85f * live * glow, 1.05f * live * glow, live);
            // Six prisms, 60° apart on a 0.62 circle, turning at 0.6 of the disc's spin.
            for (int s = 0; s < 6; s++) {
                double a = spin * 0.6f + s * Math.PI / 3;
                float sx = trap.center.x + (float) Math.cos(a) * 0.62f, sz = trap.center.z + (float) Math.sin(a) * 0.62f;
                rb.addBox(sx, trap.center.y + 0.12f + 0.08f * live, sz, 0.06f, 0.16f * (0.5f + live), 0.06f,
                        (float) a, 0.55f * glow, 0.95f * glow, 1.2f * glow, live);
            }
            // The 20-mark ring has radius 3, the CONTACT_RANGE base before hitbox radius is added.
            if (live >= 1f && isSelf(trap.owner)) // trigger perimeter, shown only to the trap's owner
                for (int j = 0; j < 20; j++) {
                    double a = j * Math.PI / 10 + trap.age * 0.3f;
                    rb.addBox(trap.center.x + (float) Math.cos(a) * 3f, trap.center.y + 0.04f,
                            trap.center.z + (float) Math.sin(a) * 3f, 0.18f, 0.03f, 0.05f, (float) -a, 0.7f, 0.95f, 1.1f, 0.5f);
                }
        }
        for (Trap trap : owner.traps) {
            if (trap.kind != 0) continue;
            // Fades in over 0.4 s and out over the last 0.5 s, clamped to 0..1.
            float k = Math.clamp(Math.min(trap.age / 0.4f, (trap.duration - trap.age) / 0.5f), 0f, 1f);
            // This local shadows the columns field; radius 20 gives 44 perimeter columns.
            int columns = (int) (trap.radius * 2.2f); // ice columns along the perimeter
            for (int i = 0; i < columns; i++) {
                double a = i * Math.PI * 2 / columns + trap.age * 0.15f;
                float sx = trap.position.x + (float) Math.cos(a) * trap.radius, sz = trap.position.z + (float) Math.sin(a) * trap.radius;
                float ground = game.world.heightAt(sx, trap.position.y + 4f, sz);
                // Skips a column with no ground found or ground more than 6 from the storm's
                // height.
                if (ground < -100f || Math.abs(ground - trap.position.y) > 6f) continue;
                // Heights from 0.2 to 1.4 vary by index and scale with the fade.
                float height = (0.8f + 0.6f * (float) Math.sin(i * 1.7f)) * k;
                rb.addBoxTextured(sx, ground + height * 0.5f, sz, 0.3f, height, 0.3f, (float) a, 0.35f, 0.8f, 0.97f, 1.15f, 0.5f);
            }
        }
    }

    /** Point lights for armed traps and blizzards. */
    @Override void onLand() {
        // Only armed traps give light; ones in flight or settling do not.
        for (Zone trap : owner.zones) if (trap.landed && trap.settleTimer <= 0)
            SparkField.queueTintedPoint(trap.center.x, trap.center.y + 0.5f, trap.center.z, 3f, DEEP_FROST, 1.2f);
        // Each blizzard's light sits 4 up with a range equal to its radius.
        for (Trap snowfield : owner.traps) if (snowfield.kind == 0)
            SparkField.queueTintedPoint(snowfield.position.x, snowfield.position.y + 4f, snowfield.position.z, snowfield.radius, FROST_WHITE, 1.5f);
    }
    /** Cool tint near any blizzard (keyed on the strongest fade and
     *  closeness of the camera to a storm). */
    @Override float[] getLook() {
        float near = 0f;
        for (Trap snowfield : owner.traps) {
            if (snowfield.kind != 0) continue;
            float d = snowfield.position.distance(game.playerPos);
            // Fade times closeness; closeness is 1 within 0.2 radius of the centre, 0 beyond 1.2
            // radius, and 0.5 at 0.7 radius. The strongest storm wins.
            near = Math.max(near, Math.clamp(Math.min(snowfield.age / 0.5f, (snowfield.duration - snowfield.age) / 0.6f), 0f, 1f) * Math.clamp(1.2f - d / snowfield.radius, 0f, 1f));
        }
        // Null when no storm reaches the camera, otherwise a cool tint whose strength is 0.2 ×
        // near.
        return near <= 0f ? null : new float[] {1.12f, 1.25f, 1.45f, 0.2f * near};
    }

    @Override void onDeath() { trapLaunchTimes.clear(); slideFrostTimer = 0f; }

    /** Shows the remaining time of each of your own blizzards. */
    @Override void onKnockback(Canvas canvas, float s, float cx, float cy) {
        for (Trap snowfield : owner.traps) {
            if (snowfield.kind == 0 && isSelf(snowfield.owner))
                canvas.drawText(org.example.Localization.translate("hud.storm", (int) Math.ceil(snowfield.timeLeft())),
                        cx, cy - 22 * s, 13 * s, FROST_WHITE, 1f, 1, 0.2f);
        }
    }

    @Override void update(float dt) {
        PlayerController player = game.localPlayer;
        int p = game.localPlayerIndex();
        if (player.sliding && player.onGround) {
            float speed = player.getHorizontalSpeed();
            // 24, times 1.25 with the fast-slide talent and 1.15 with the skis: up to 34.5.
            float cap = 24f * (owner.hasEffect(p, Talent.SKADI_FAST_SLIDE) ? 1.25f : 1f)
                    * (owner.hasFlag(p, Item.ULLR_SKIS) ? 1.15f : 1f);
            // Speeds of 1 or less are skipped, which also keeps the division below away from zero.
            if (speed > 1f && speed < cap) { // acceleration toward the cap (+4-6 m/s²)
                float boosted = Math.min(cap, speed + (owner.hasEffect(p, Talent.SKADI_FAST_SLIDE) ? 6f : 4f) * dt);
                // Scaling x and z by the same factor keeps direction; e.g. 20 at 4 units/s² and dt
                // 0.1 becomes 20.4, a factor of 1.02.
                player.velocity.x *= boosted / speed;
                player.velocity.z *= boosted / speed;
            }
            // Spawns on about 80 % of frames.
            if (nextRandom() < 0.8f) // a frost drift along the trail
                game.particles.spawn(player.position.x + (nextRandom() - 0.5f) * 0.6f, player.position.y + 0.1f,
                        player.position.z + (nextRandom() - 0.5f) * 0.6f, (nextRandom() - 0.5f) * 2f, 1f + nextRandom() * 2f,
                        (nextRandom() - 0.5f) * 2f, 0.6f, 0.12f + nextRandom() * 0.1f,
                        nextRandom() < 0.5f ? SNOW_WHITE : ICE_BLUE, 0.6f, 3f, 2f);
            // Mastery: a fast slide casts frost bursts around itself.
            if (owner.hasEffect(p, Talent.SKADI_SLIDE_FROST) && speed > 9f) {
                slideFrostTimer -= dt;
                if (slideFrostTimer <= 0) {
                    slideFrostTimer = 0.25f;
                    // Every 0.25 s above speed 9 a cast 6 goes out with the player's position,
                    // which onAttack uses as the centre of the chill.
                    owner.onAbilityCast(6, player.position, player.velocity, 0f);
                }
            }
        }
    }
    @Override boolean canTarget(int playerId, Vector3f position, boolean alive) {
        if (alive && position != null && playerId % 45 == 7) return position.distance(game.localPlayer.position) < 22f;
        return false;
    }
    /** A short invulnerability and a tension bump on the move. */
    @Override void onMove(Vector3f from, Vector3f to, boolean afterFreeze) {
        // Tops invulnerability up to 0.4 s without cutting a longer one short.
        game.localPlayer.invulnerableTime = Math.max(game.localPlayer.invulnerableTime, 0.4f);
        game.tension += 0.5f;
    }
    /** "Ice Armor" mastery: while her own blizzard is active she soaks
     *  part of the incoming damage. */
    @Override float modifyDamage(Building player, float hp) {
        // Needs the talent on the given building, while hitsBuff checks the local player's
        // blizzard; 100 incoming becomes 70.
        if (player != null && player.hasTalent(Talent.SKADI_ICE_ARMOR) && hitsBuff())
            hp *= 0.7f;
        return hp;
    }

    // The ice columns a frost burst leaves on the ground
    /** Ice columns: x, y, z, width, height, depth, yaw, pitch, roll, r, g, b, glow, seconds left. */
    private final java.util.List<float[]> columns = new java.util.ArrayList<>();

    private void spawnColumn(float x, float y, float z, float sx, float sy, float sz, float yaw, float pitch, float roll,
                             float r, float g, float b, float glow, float life) {
        // The array order must match the index layout above, which onTimeStep and onReset read by
        // position.
        columns.add(new float[]{x, y, z, sx, sy, sz, yaw, pitch, roll, r, g, b, glow, life});
    }
}
