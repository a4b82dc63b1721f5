/*
 * Runs a hero's two skills: a timed falcon flight and a grace zone guarded by spirit orbs.
 * getAnimIndex starts the flight, update steers it with gravity off, and endDive ends it,
 * sometimes with a forced dive. Touching ground afterwards casts ability 5. onSpawn adds a zone of
 * kind 1 and a ring of orbs in state 4 to the owner's shared lists, or, for remote spawns, queues
 * bursts on up to six nearest targets. onRecover ages zones and orbs, heals heroes inside zones
 * and steers the orbs, while onHitOther, onTimeStep, onReset, onLand and getLook draw effects from
 * the same lists. falconSightings links onHitOther, onTimeStep and renderWings.
 */
package org.example.hud;

import java.util.Map;
import java.util.TreeMap;

import org.example.Localization;
import org.example.audio.Effects;
import org.example.cloth.PlayerRig;
import org.example.cloth.Pose;
import org.example.render.BlockBatchRenderer;
import org.example.render.Canvas;
import org.example.render.SparkField;
import org.joml.Vector3f;

final class FalconSkill extends PlayerState
{

    FalconSkill(HeroManager hm)
    {
        super(hm);
    }

    /**
     * The hero this state belongs to.
     */
    @Override Hero getAction() { return Hero.FREYJA; }
    /**
     * The base value is 11, or 7.5 with QUICK_FLIGHT, and FALCON_FEATHER subtracts 2, so with both
     * upgrades the result is 5.5. Both checks use the local player's id.
     */
    @Override float getSpeed() { return (owner.hasEffect(game.localId(), Talent.FREYJA_QUICK_FLIGHT) ? 7.5f : 11.0f) - (owner.hasFlag(game.localId(), Item.FALCON_FEATHER) ? 2 : 0); }

    /** Remaining flight time; &lt; 0 when idle. */
    private float flightTime = -1.0f;
    /** How much gravity to restore once the flight ends. */
    private float savedGravity = 1.0f;
    /**
     * A countdown shared by update, which pulses offline, and onRecover, which pulses online. Each
     * pulse resets it to 0.5 s.
     */
    private float pulseTimer;
    /** Owner id to the time a falcon was last seen for that player. */
    private final Map<Integer, Float> falconSightings = new TreeMap<>();
    /**
     * The local player's flight length in seconds: 2.4, plus 1.1 with LONG_FLIGHT, plus 1 with
     * FALCON_FEATHER. The maximum is 4.5. getFlightHeightFor repeats this formula for any owner.
     */
    private float getFlightDuration()
    {
        return BASE_FLIGHT_HEIGHT
            + (owner.hasEffect(game.localId(), Talent.FREYJA_LONG_FLIGHT) ? 1.1f : 0.0f)
            + (owner.hasFlag(game.localId(), Item.FALCON_FEATHER) ? 1 : 0);
    }

    /**
     * The state stays locked for as long as flight time remains.
     */
    @Override
    boolean isLocked()
    {
        return flightTime > 0;
    }

    /**
     * Returns 2 when pressed during a flight, which ends the flight early through endDive. Returns
     * 0, with a dry-fire sound, when inTrap is false. Otherwise it launches and returns 1.
     */
    @Override
    int getAnimIndex(boolean inTrap)
    {
        if (flightTime > 0)
        {
            endDive();
            return 2;
        }
        if (!inTrap)
        {
            game.audio.play(Effects.SoundEvent.DRY_FIRE, 0.4f, 0.8f);
            return 0;
        }
        final PlayerController p = game.player;
        // Any active pull is stopped so it cannot fight the launch velocity.
        p.stopPull();
        flightTime = getFlightDuration();
        // Clearing awaitingLanding stops a landing left over from an earlier flight from firing
        // during this one. launched lets onEnd restore gravity later.
        awaitingLanding = false;
        launched = true;
        // The world gravity setting, or 1 without a world, is what endDive and onEnd write back to
        // gravityScale.
        savedGravity = game.world != null ? game.world.settings.gravity : 1.0f;
        p.onGround = false;
        p.crouching = false;
        // Upward speed becomes at least 9, and a faster existing rise is kept.
        p.velocity.y = Math.max(p.velocity.y, LAUNCH_MIN_Y);
        game.audio.play(Effects.SoundEvent.FALCON_TAKEOFF, 1.0f, 1.0f);
        game.cameraKick += 7f;
        game.shake += 0.3f;
        // Ability 4 carries the aim direction. onAttack answers phase 4 by firing event 5 with
        // this owner's flight duration.
        owner.onAbilityCast(4, p.position, p.getAimDirection(new Vector3f()), 0);
        HeroManager.log("hero_skill FALCON");
        return 1;
    }

    /**
     * Ends the flight, whether by timeout or by a second press, and restores gravity. A player
     * standing more than 2.5 above measurable ground is sent into a dive. For example, at y 20
     * over ground at 10 the gap is 10, so horizontal speed drops to 35% and vertical speed is set
     * to -48.
     */
    private void endDive()
    {
        final PlayerController p = game.player;
        flightTime = -1f;
        p.gravityScale = savedGravity;
        // high above the ground the flight ends in a fast dive
        final float ground = game.world != null
            ? game.world.groundHeight(p.position.x, p.position.y, p.position.z) : -100f;
        if (ground > -100f && p.position.y - ground > 2.5f)
        {
            p.crouching = true;
            p.velocity.x *= 0.35f;
            p.velocity.z *= 0.35f;
            p.velocity.y = -48f;
            game.audio.play(Effects.SoundEvent.DASH, 0.8f, 0.55f);
        }
        // This is set in both the dive and no-dive cases, so update casts ability 5 on the next
        // contact with ground or ceiling.
        awaitingLanding = true;
    }

    /** True after the flight ended until the player touches ground. */
    private boolean awaitingLanding;

    /**
     * Each frame of a flight blends velocity toward aim times 20. Target y is clamp(aim.y*20 +
     * 1.5, -12, 14). Level aim gives 1.5, aim.y 0.6 gives 13.5, and straight up (21.5) is capped
     * at 14. The blend factor is min(1, dt*3.2), about 0.053 at 60 fps.
     */
    @Override
    void update(float dt)
    {
        final PlayerController p = game.player;
        if (flightTime > 0)
        {
            flightTime -= dt;
            // Gravity is zeroed every flight frame, in case something else changed gravityScale in
            // between.
            p.gravityScale = 0f;
            final Vector3f aim = p.getAimDirection(new Vector3f());
            final Vector3f dive = new Vector3f(aim).mul(PULL_SCALE);
            dive.y = Math.clamp(aim.y * PULL_SCALE + 1.5f, -12f, MAX_PULL_HEIGHT);
            p.velocity.lerp(dive, Math.min(1f, dt * 3.2f));
            p.crouching = false;
            // The check follows the decrement so the flight ends in the same frame its time runs
            // out.
            if (flightTime <= 0)
            {
                endDive();
            }
        }
        else if (awaitingLanding && (p.onGround || p.headBlocked))
        {
            awaitingLanding = false;
            owner.onAbilityCast(5,
                    p.position, new Vector3f(0f, 1f, 0f), 0);
        }
        // outside battle, standing in own grace zones charges periodically
        if (!game.isOnline() && p.health > 0f && (pulseTimer -= dt) <= 0f)
        {
            pulseTimer = 0.5f;
            float charge = 1f;
            for (final HeroManager.Zone grace : owner.zones)
            {
                if (grace.kind == 1 && isSelf(grace.owner)
                    && grace.center.distance(p.position) < grace.radius) charge += 6f;
            }
            game.ultimate.charge(charge);
        }
    }

    /** Adds charge for the local player if the given owner is us. */
    private void addCharge(int owner, float amount)
    {
        if (isSelf(owner) && !game.isOnline() && game.player.health > 0f)
            game.ultimate.charge(amount);
    }

    @Override
    void lateUpdate(float dt)
    {
        // The flag is only set here, never cleared.
        if (flightTime > 0f) game.player.diving = true;
    }

    @Override
    void onEnd()
    {
        // launched covers the case where the flight already ended but the state ends before the
        // player has landed.
        if (flightTime > 0 || launched) game.player.gravityScale =
            game.world != null ? game.world.settings.gravity : 1f;
        flightTime = -1f; awaitingLanding = false; launched = false;
    }

    private boolean launched;

    @Override
    void onMove(Vector3f from, Vector3f to, boolean select)
    {
        final PlayerController p = game.player;
        // Invulnerability is raised to at least 0.6 s, and a longer remaining time is kept.
        p.invulnerableTime = Math.max(p.invulnerableTime, 0.6f);
        game.shake += 0.4f;
    }

    @Override
    boolean canTarget(int id, Vector3f pos, boolean dead)
    {
        // During a flight this is true only once more than 1.5 s have passed and id is a multiple
        // of 10. With a 2.4 s flight, that means flightTime below 0.9. Outside a flight it needs
        // dead, a non-null pos, id % 60 == 23, and a distance under 30.
        return flightTime > 0
            ? flightTime < getFlightDuration() - 1.5f && id % 10 == 0
            : dead && pos != null && id % 60 == 23 && pos.distance(game.player.position) < 30f;
    }

    @Override
    void onAttack(int owner, int phase, Vector3f a, Vector3f b, float f)
    {
        // Phase 4 is re-sent as event 5 with the owner's flight duration in f. onHitOther case 5
        // turns that into a sighting expiry time.
        if (phase == 4)
        {
            this.owner.fireAbility(5, owner, a, b,
                    getFlightHeightFor(owner));
        }
        else if (phase == 5)
        {
            // Phase 5 strikes 0.5 above a with radius 7 for 40, or 80 with HARD_DIVE. It heals
            // heroes within 7 by 30, then fires event 6 with the radius in b.x, which case 6 uses
            // for its ring.
            final Vector3f strike = new Vector3f(a).add(0f, 0.5f, 0f);
            final int hits = this.owner.hasEffect(owner, Talent.FREYJA_HARD_DIVE) ? 2 : 1;
            this.owner.explodeAt(strike, TAKEOFF_RADIUS, 40 * hits, owner,
                104, 16f, 0.5f);
            damageInRadius(owner, a, TAKEOFF_RADIUS, 30f);
            this.owner.fireAbility(6, owner, a,
                new Vector3f(TAKEOFF_RADIUS, 0f, 0f), 0);
        }
    }

    /** Flight duration with the given player's upgrades. */
    private float getFlightHeightFor(int owner)
    {
        return BASE_FLIGHT_HEIGHT
            + (this.owner.hasEffect(owner, Talent.FREYJA_LONG_FLIGHT) ? 1.1f : 0f)
            + (this.owner.hasFlag(owner, Item.FALCON_FEATHER) ? 1 : 0);
    }

    /** Heals the run's heroes within the radius (Freyja's grace); only while a run is active. */
    private void damageInRadius(int source, Vector3f center, float radius, float damage)
    {
        if (game.match == null || !game.match.isActive()) return;
        for (final Building u : game.match.heroesById.values())
        {
            // Heroes without a position or already down are skipped. The edge is exclusive.
            final Vector3f p = owner.positionOf(u.id);
            if (p != null && !u.down && p.distance(center) < radius)
            {
                game.match.healHero(u, damage);
            }
        }
    }

    /**
     * The center is the owner's current position when known. Otherwise it is origin lowered by
     * 1.6, the same offset steerSpirit uses for tracked players.
     */
    @Override
    void onSpawn(int owner, boolean remote, Vector3f origin, Vector3f dir)
    {
        final Vector3f cP = this.owner.positionOf(owner);
        final Vector3f c = cP != null ? new Vector3f(cP) : new Vector3f(origin).sub(0f, 1.6f, 0f);
        // Targets are stored as {distance, id}. Tracked players are encoded as -2 - id, so id 3
        // becomes -5, and onSamples decodes any mark ≤ -2 back with -2 - mark. Ties in distance
        // sort by the encoded id, so the order is fixed. The six nearest get bursts delayed 0.35,
        // 0.53, 0.71 s and so on.
        if (remote)
        {
            // nearby targets sorted by distance; the closest six get a delayed strike
            final java.util.List<float[]> seen = new java.util.ArrayList<>();
            for (final Enemy e : game.enemies)
            {
                if (!e.dead && e.position.distance(c) < 35f)
                    seen.add(new float[] { e.position.distance(c), e.serialId });
            }
            if (game.pvpMode) for (final Game.TrackedEntity e : game.trackedEntities)
            {
                if (e.id() != owner && e.position().distance(c) < 35f)
                    seen.add(new float[] { e.position().distance(c), -2 - e.id() });
            }
            seen.sort((x, y) -> Float.compare(x[0], y[0]) != 0
                ? Float.compare(x[0], y[0]) : Float.compare(x[1], y[1]));
            for (int i = 0; i < Math.min(6, seen.size()); i++)
            {
                this.owner.addBurst(0.35f + i * 0.18f, 40, owner, c, seen.get(i)[1]);
            }
            // Heals within 20 by 30, then fires event 14 with f = -1. case 14 treats a negative f
            // as the cast announcement, not a strike.
            damageInRadius(owner, c, 20f, 30f);
            this.owner.fireAbility(14, owner, c, dir, -1);
            return;
        }
        // Local spawn: a zone of kind 1 lasting 10 s (14 with LONG_HOST) with radius 12.
        // MEADOW_WARD sets flag bit 1.
        final HeroManager.Zone z = new HeroManager.Zone(1, owner);
        z.center.set(c);
        z.duration = GRACE_TIME
            + (this.owner.hasEffect(owner, Talent.FREYJA_LONG_HOST) ? 4 : 0);
        z.radius = SPIRIT_RANGE;
        if (this.owner.hasEffect(owner, Talent.FREYJA_MEADOW_WARD)) z.flags |= 1;
        this.owner.zones.add(z);
        final int count = this.owner.hasEffect(owner, Talent.FREYJA_MORE_SPIRITS) ? 7 : 5;
        // atan2(dir.x, -dir.z) matches the sin/-cos placement below, so the first orb sits 3.2
        // ahead along dir. The rest are spaced evenly: 72° apart for 5 orbs, about 51.4° for 7.
        final float facing = (float) Math.atan2(dir.x, -dir.z);
        for (int i = 0; i < count; i++)
        {
            final float angle = facing + i * 3.1415927f * 2f / count;
            final HeroManager.Orb s = new HeroManager.Orb(
                this.owner.nextId(), owner, 4);
            s.position.set(c).add((float) Math.sin(angle) * 3.2f, 0, -(float) Math.cos(angle) * 3.2f);
            // snap to the ground when it is close to the zone's height
            final float gY = game.world.groundHeight(s.position.x, c.y + 3f, s.position.z);
            if (gY > -100f && Math.abs(gY - c.y) < 4f) s.position.y = gY;
            s.angle = angle;
            s.life = z.duration;
            s.maxLife = z.duration;
            // This value, 45 or 67.5 with FIERCE_SPIRITS, is the damage amount steerSpirit passes
            // to damageMobScaled.
            s.turnRate = 45f * (this.owner.hasEffect(owner, Talent.FREYJA_FIERCE_SPIRITS) ? 1.5f : 1f);
            // First strikes are staggered by 0.1 s per orb.
            s.cooldown = 0.6f + 0.1f * i;
            this.owner.orbs.add(s);
        }
        // Packs radius, duration and orb count into the vector. Online clients rebuild the zone
        // from b.x and b.y in onHitOther case 11.
        this.owner.fireAbility(11, owner,
            c, new Vector3f(z.radius, z.duration, count), 0);
        HeroManager.log("hero_folkvangr owner=" + owner + " spirits=" + count);
    }

    @Override
    void onSamples(float[] sample)
    {
        // Index 2 holds the owner and index 6 the target mark written by onSpawn. Both are stored
        // as floats and cast back to int.
        final int owner = (int) sample[2];
        final int mark = (int) sample[6];
        Vector3f at = null;
        // A negative mark names a tracked player. Otherwise the last living enemy with that serial
        // id is used.
        if (mark <= -2)
        {
            final Vector3f p = this.owner.positionOf(-2 - mark);
            if (p != null) at = new Vector3f(p);
        }
        else
        {
            for (final Enemy e : game.enemies)
            {
                if (e.serialId == mark && !e.dead) at = new Vector3f(e.position);
            }
        }
        // A target that has died or left yields no strike at all.
        if (at == null) return;
        // Explodes 0.5 above the target with radius 3.5 for 160. Event 14 with f = 1 then draws
        // the falling column in onHitOther.
        this.owner.explodeAt(new Vector3f(at).add(0f, 0.5f, 0f), 3.5f, 160f,
            owner, 104, 14f, 0.4f);
        this.owner.fireAbility(14, owner, at,
            new Vector3f(0f, 1f, 0f), 1);
    }

    /**
     * Online, the grace pulse runs here on the shared timer. Every zone of kind 1 heals heroes
     * inside it by 6 every 0.5 s. A zone past its duration is removed and announced with event 16.
     */
    @Override
    void onRecover(float dt)
    {
        if (game.isOnline() && (pulseTimer -= dt) <= 0f)
        {
            pulseTimer = 0.5f;
            pulseGrace();
        }
        for (int i = 0; i < owner.zones.size(); i++)
        {
            final HeroManager.Zone z = owner.zones.get(i);
            if (z.kind != 1) continue;
            z.age += dt;
            if ((z.tickTimer -= dt) <= 0f)
            {
                z.tickTimer = 0.5f;
                damageInRadius(z.owner, z.center, z.radius, 6f);
            }
            if (z.age >= z.duration)
            {
                // The i-- keeps the loop from skipping the element that shifts into the removed
                // slot. The same applies to the orb loop below.
                owner.zones.remove(i--);
                this.owner.fireAbility(16, z.owner,
                    z.center, new Vector3f(), 0);
            }
        }
        for (int i = 0; i < owner.orbs.size(); i++)
        {
            final HeroManager.Orb s = owner.orbs.get(i);
            // Only orbs in state 4 are aged, steered and expired here.
            if (s.state != 4) continue;
            s.life -= dt;
            s.age += dt;
            steerSpirit(s, dt);
            if (s.life <= 0)
            {
                // The orb leaves the list before clearOrb is told about it.
                owner.orbs.remove(i--);
                this.owner.clearOrb(s);
            }
        }
    }

    /** Damages battle units around every living Freyja player. */
    private void pulseGrace()
    {
        // Holders are the local player, if playing this hero and alive, plus every living remote
        // player on the same hero. Each entry wraps one id.
        final java.util.List<int[]> holders = new java.util.ArrayList<>();
        if (game.localHero() == Hero.FREYJA && game.isLocalAlive() && game.player.health > 0f)
            holders.add(new int[] { game.localId() });
        if (game.roster != null) for (final RemotePlayer r : game.roster.players.values())
        {
            if (r.alive && r.isAlive() && Hero.fromIndex(r.heroSlot) == Hero.FREYJA)
                holders.add(new int[] { r.playerId });
        }
        for (final int[] grant : holders)
        {
            final int holder = grant[0];
            final Vector3f pos = owner.positionOf(holder);
            // Holders without a known position get no pulse.
            if (pos == null) continue;
            // The radius is 14, or 20 with WIDE_GRACE, plus 5 with GOLDEN_TEAR. Healing per
            // half-second pulse is 1, or 1.5 with STRONG_GRACE.
            final float radius = (owner.hasEffect(holder, Talent.FREYJA_WIDE_GRACE) ? 20f : 14f)
                + (owner.hasFlag(holder, Item.GOLDEN_TEAR) ? 5 : 0);
            damageInRadius(holder, pos, radius, (owner.hasEffect(holder, Talent.FREYJA_STRONG_GRACE)
                ? 3f : 2f) * 0.5f);
        }
    }

    /** Moves one spirit toward the nearest target around its zone and strikes it at close range. */
    private void steerSpirit(HeroManager.Orb s, float dt)
    {
        HeroManager.Zone home = null;
        for (final HeroManager.Zone z : owner.zones)
        {
            if (z.kind == 1 && z.owner == s.owner) home = z;
        }
        final Vector3f mark = home != null ? home.center : s.position;
        Enemy target = null;
        Vector3f targetPos = null;
        int trackedVictim = -1;
        // Enemies count only within 30. A tracked player in pvp replaces the choice only if
        // strictly nearer and within 18.
        float best = 30f;
        // nearest enemy…
        for (final Enemy e : game.enemies)
        {
            if (e.dead) continue;
            final float d = e.position.distance(mark);
            if (d < best)
            {
                best = d;
                target = e;
                targetPos = e.position;
            }
        }
        // …or a nearer tracked player within a shorter range
        if (game.pvpMode) for (final Game.TrackedEntity e : game.trackedEntities)
        {
            if (e.id() == s.owner) continue;
            final float d = e.position().distance(mark);
            if (d < Math.min(best, 18f))
            {
                best = d;
                target = null;
                trackedVictim = e.id();
                // Lowered by 1.6 so the target point is near the tracked player's feet.
                targetPos = new Vector3f(e.position()).sub(0f, 1.6f, 0f);
            }
        }
        // The cooldown keeps running even while the orb has no target.
        s.cooldown -= dt;
        if (targetPos == null)
        {
            // no target: slow down
            s.velocity.x *= Math.max(0f, 1f - 4f * dt);
            s.velocity.z *= Math.max(0f, 1f - 4f * dt);
            moveBody(s, dt);
            return;
        }
        // Reach is measured on the ground plane only, so height differences don't stop a strike.
        final Vector3f to = new Vector3f(targetPos).sub(s.position);
        to.y = 0f;
        final float d = to.length();
        if (d > 2.1f)
        {
            // Far targets are chased at speed 11 with a blend of min(1, 6dt). The max guard is
            // only defensive, since d is above 2.1 here.
            to.div(Math.max(d, 1e-3f)).mul(11f);
            s.velocity.x += (to.x - s.velocity.x) * Math.min(1f, dt * 6f);
            s.velocity.z += (to.z - s.velocity.z) * Math.min(1f, dt * 6f);
            // jump up to a target standing higher
            if (s.grounded && targetPos.y - s.position.y > 1.8f && s.age > 0.6f)
            {
                s.velocity.y = 12f;
            }
        }
        else
        {
            // in reach: stop, face the target and strike when ready
            s.velocity.x *= Math.max(0f, 1f - 8f * dt);
            s.velocity.z *= Math.max(0f, 1f - 8f * dt);
            s.angle = (float) Math.atan2(targetPos.x - s.position.x, -(targetPos.z - s.position.z));
            // A strike needs the cooldown expired and the orb older than 0.9 s. Afterwards the
            // cooldown resets to 0.8 s.
            if (s.cooldown <= 0f && s.age > 0.9f)
            {
                s.cooldown = 0.8f;
                s.struck = true;
                final Vector3f blow = new Vector3f(targetPos).sub(s.position).normalize();
                // Damage calls are bracketed by beginTargeting and endTargeting, so they are
                // tagged to the orb's owner.
                owner.beginTargeting(s.owner, 104);
                if (target != null)
                {
                    game.combat.damageMobScaled(target, s.turnRate, blow, 1.4f);
                    // Knockback is 7 / sqrt(packAngle(mass)) along the blow, plus 3 upward.
                    target.velocity.fma(7f / (float) Math.sqrt(
                        CreatureController.packAngle(target.mass)), blow).add(0f, 3f, 0f);
                }
                else if (trackedVictim >= 0)
                {
                    game.combat.applyDamageTo(trackedVictim, 9f,
                        new Vector3f(blow).mul(6f).add(0f, 4f, 0f), s.owner, s.position);
                }
                owner.endTargeting();
                // With KILL_BLOOM, a kill heals heroes within 14 of the victim by 10.
                if (target != null && target.dead
                    && owner.hasEffect(s.owner, Talent.FREYJA_KILL_BLOOM))
                {
                    damageInRadius(s.owner, target.position, 14f, 10f);
                }
                // Event 12 runs from 1.2 above the orb to 0.6 above the target, and case 12 draws
                // an arc between these points.
                owner.fireAbility(12,
                    s.owner,
                    new Vector3f(s.position).add(0f, 1.2f, 0f), new Vector3f(targetPos).add(0f, 0.6f, 0f), 0);
            }
        }
        moveBody(s, dt);
        // facing: aim at the target
        if (d <= 2.1f)
        {
            s.angle = (float) Math.atan2(targetPos.x - s.position.x, -(targetPos.z - s.position.z));
        }
    }

    /** Visual and sound effects of the fired ability events. */
    @Override
    void onHitOther(int phase, int owner, Vector3f a, Vector3f b, float f)
    {
        switch (phase)
        {
            // Sighting expiry is game.time plus the flight duration from onAttack. Only other
            // players hear the takeoff here, since the local cast plays its own sound in
            // getAnimIndex.
            case 5 ->
            {
                falconSightings.put(owner, game.time + f);
                emitSparks(a, 30, 6f);
                if (!isSelf(owner)) game.playAt(Effects.SoundEvent.FALCON_TAKEOFF, a, 1f, 1f);
                HeroManager.log("hero_falcon_seen owner=" + owner);
            }
            // The shake scales with proximity: near = 1 - distance/50, clamped. At a distance of
            // 25 that gives 0.5, adding 0.4 shake, and beyond 50 it adds nothing.
            case 6 ->
            {
                falconSightings.remove(owner);
                addCharge(owner, 30f);
                game.playAt(Effects.SoundEvent.HERO_HEAL_BURST, a, 1f, 1f);
                emitRing(a, b.x);
                final float near = Math.clamp(1f - game.playerPos.distance(a) / 50f, 0f, 1f);
                game.shake += 0.8f * near;
            }
            case 12 ->
            {
                game.playAt(Effects.SoundEvent.HERO_SPIRIT_HIT, b, 0.8f, 0.92f + nextRandom() * 0.16f);
                for (int i = 0; i < 12; i++)
                {
                    // Twelve points run from a to b, lifted by a sine bump of up to 0.8 in the
                    // middle to form an arc.
                    final Vector3f p = new Vector3f(a).lerp(b, i / 11f);
                    game.particles.spawnParticle(p.x, p.y + (float) Math.sin(i / 11f * 3.141592653589793) * 0.8f,
                        p.z, 0f, 0.5f, 0f, 0.3f, 0.12f, 0xFFF0B0, 1f, 0f, 1f);
                }
                game.particles.spawnParticle(b.x, b.y, b.z, 16, 7f, 0.35f, 0.12f,
                    0xFFC85A, 1f, 2f);
                SparkField.spawnBurst(b.x, b.y, b.z, 7f, 0xFFC85A, 3f, 0.2f);
            }
            case 11 ->
            {
                // online clients create the zone from the event
                if (game.isOnline())
                {
                    final HeroManager.Zone grace = new HeroManager.Zone(1, owner);
                    grace.center.set(a);
                    grace.radius = b.x;
                    grace.duration = b.y;
                    this.owner.zones.add(grace);
                }
                emitRing(a, b.x);
                SparkField.spawnBurst(a.x, a.y + 6f, a.z, 45f, 0xFFF0B0, 7f, 0.9f);
                // The shake adds 0.5 at any distance, plus up to 1.2 more fading out by 80.
                final float near = Math.clamp(1f - game.playerPos.distance(a) / 80f, 0f, 1f);
                game.shake += 0.5f + 1.2f * near;
                game.shakeAt(a, 16f, 0.35f);
                HeroManager.log("hero_folkvangr_seen owner=" + owner);
            }
            case 16 ->
            {
                // Every orb of the zone's owner bursts in 20 particles.
                for (final HeroManager.Orb s : this.owner.orbs)
                    if (s.state == 4 && s.owner == owner)
                {
                    for (int i = 0; i < 20; i++)
                    {
                        game.particles.spawnParticle(
                            s.position.x + (nextRandom() - 0.5f) * 0.6f,
                            s.position.y + nextRandom() * 1.9f,
                            s.position.z + (nextRandom() - 0.5f) * 0.6f,
                            0f, 8f + nextRandom() * 8f, 0f,
                            1.2f, 0.12f + nextRandom() * 0.1f,
                            nextRandom() < 0.5f ? 0xFFC85A : 0xFFF0B0, 1f, -2f, 0.5f);
                    }
                }
                // Only zones of this owner within 0.3 s of their end are removed, so newer zones
                // of the same owner survive.
                this.owner.zones.removeIf(z -> z.kind == 1
                    && z.owner == owner && z.age >= z.duration - 0.3f);
            }
            case 14 ->
            {
                // A negative f marks the remote cast announcement from onSpawn, which charges and
                // flashes only.
                if (f < 0)
                {
                    addCharge(owner, 30f);
                    SparkField.spawnBurst(a.x, a.y + 10f, a.z, 40f, 0xFFF0B0, 6f, 0.8f);
                    game.playAt(Effects.SoundEvent.ULT_FOLKVANGR, a, 0.8f, 1.15f);
                    break;
                }
                // a column of particles falling onto the target
                final Vector3f base = new Vector3f(a).add(-2, 40f, 1f);
                for (int i = 0; i < 16; i++)
                {
                    final Vector3f p = new Vector3f(base).lerp(a, i / 15f);
                    game.particles.spawnParticle(p.x, p.y, p.z, 0f, -8f, 0f,
                        0.25f + i * 0.01f, 0.4f, i % 2 == 0 ? 0xFFF0B0 : 0xFFC85A, 1f, 0f, 1f);
                }
                emitRing(a, 3.5f);
                game.playAt(Effects.SoundEvent.HERO_SPIRIT_HIT, a, 1f, 0.8f);
            }
            default -> {}
        }
    }

    /** Sparks rising around a point and spreading outward. */
    private void emitSparks(Vector3f center, int count, float spread)
    {
        for (int i = 0; i < count; i++)
        {
            // Each spark gets a random heading and a horizontal speed between 40% and 100% of
            // spread.
            final float a = nextRandom() * 6.283f;
            final float r = spread * (0.4f + nextRandom() * 0.6f);
            game.particles.spawnParticle(center.x, center.y + 0.8f + nextRandom() * 1.2f, center.z,
                (float) Math.cos(a) * r, 1f + nextRandom() * 3f,
                (float) Math.sin(a) * r, 1f + nextRandom() * 0.6f,
                0.08f + nextRandom() * 0.06f,
                nextRandom() < 0.4f ? 0xF8F0E0 : (nextRandom() < 0.5f ? 0xFFC85A : 0xC8884A),
                nextRandom() < 0.3f ? 1f : 0f, 0.6f, 2.5f);
        }
    }

    /** A flat ring of particles expanding over the ground plus rising motes inside it. */
    private void emitRing(Vector3f center, float radius)
    {
        for (int i = 0; i < 72; i++)
        {
            // The 72 ring particles are evenly spaced at 5° and move outward at radius*3, so the
            // ring grows with the zone size.
            final float a = i * 6.283f / 72f;
            game.particles.spawnParticle(center.x, center.y + 0.25f, center.z,
                (float) Math.cos(a) * radius * 3f, 0.8f,
                (float) Math.sin(a) * radius * 3f, 0.5f, 0.24f,
                i % 3 == 0 ? 0xFF9AB8 : 0xFFC85A, 1f, 0f, 2.5f);
        }
        for (int i = 0; i < 40; i++)
        {
            final float a = nextRandom() * 6.283f;
            // Motes are spread uniformly in radius, so they cluster toward the center.
            final float r = nextRandom() * radius;
            game.particles.spawnParticle(center.x + (float) Math.cos(a) * r,
                center.y + 0.2f, center.z + (float) Math.sin(a) * r,
                0f, 2f + nextRandom() * 5f, 0f,
                1.1f + nextRandom() * 0.6f, 0.08f + nextRandom() * 0.08f,
                nextRandom() < 0.5f ? 0xFFF0B0 : 0xFF9AB8, 1f, -0.5f, 1f);
        }
        SparkField.spawnBurst(center.x, center.y + 1f, center.z,
            radius * 3f, 0xFFC85A, 5f, 0.45f);
    }

    @Override
    void onProjectile(int owner, Vector3f a, Vector3f b, boolean local)
    {
        // The local caster gets unpositioned sound and camera shake. Others hear it positioned at
        // a.
        if (local)
        {
            game.audio.play(Effects.SoundEvent.ULT_FOLKVANGR, 1f, 1f);
            game.camera.shake(1f);
        }
        else
        {
            game.playAt(Effects.SoundEvent.ULT_FOLKVANGR, a, 1f, 1f);
        }
        recordSample(owner, a, b);
        // falling motes above the cast point
        for (int i = 0; i < 50; i++)
        {
            // Motes start anywhere up to 30 above the cast point and fall at 14 to 22 per second.
            final float t = a.y + nextRandom() * 30f;
            game.particles.spawnParticle(a.x + (nextRandom() - 0.5f) * 1.4f, t,
                a.z + (nextRandom() - 0.5f) * 1.4f,
                0f, -14f - nextRandom() * 8f, 0f,
                0.5f + nextRandom() * 0.4f, 0.14f + nextRandom() * 0.12f,
                nextRandom() < 0.5f ? 0xFFF0B0 : 0xFFC85A, 1f, 0f, 0.5f);
        }
        SparkField.spawnBurst(a.x, a.y + 3f, a.z, 18f, 0xFFF0B0, 5f, 0.9f);
    }

    /**
     * Returns 2.3.
     */
    @Override float getSampleWindow() { return 2.3f; }

    @Override
    void onReplay(int owner, Vector3f head, float age, float lean)
    {
        final BlockBatchRenderer b = game.blockRenderer;
        // the opening: a light beam from the sky and expanding arcs
        {
            // The beam and ground disc scale with envelope(age, 0.10, 0.50, 0.50) and are skipped
            // below 0.01. The beam width flickers by ±10% at 50 rad/s.
            final float flare = envelope(age, 0.10f, 0.50f, 0.50f);
            if (flare > 0.01f)
            {
                final float len = 0.32f * flare * (0.9f + 0.1f * (float) Math.sin(age * 50f));
                b.addBox(head.x, head.y + 61.5f, head.z, len, 120f, len, age * 2f, 3.6f, 3.3f, 2.4f, 1f);
                b.addBox(head.x, head.y + 62f, head.z, len * 1.8f, 120f, len * 1.8f,
                    -age * 1.5f, 2.2f, 1.6f, 0.55f, 1f);
                b.addBox(head.x, head.y + 0.1f, head.z, 3.2f * flare, 0.12f, 3.2f * flare,
                    age, 2.4f, 2f, 1f, 1f);
            }
            for (int w = 0; w < 2; w++)
            {
                // There are two ring waves, starting at 0.3 s and 0.52 s, each lasting 0.9 s.
                // Spread grows from 1 to 13 while width shrinks from 2.4 to 0. For example, rt
                // 0.45 gives spread 7 and width 1.2.
                final float rt = age - 0.3f - w * 0.22f;
                if (rt < 0f || rt > 0.9f) continue;
                final float spread = 1f + rt / 0.9f * 12f;
                spawnRing(head, spread, 56, 0.45f, w == 0 ? 0xFFF0B0 : 0xFF9AB8,
                    2.4f * (1f - rt / 0.9f), w);
            }
        }

        // The wings use an envelope shifted 0.15 s later than the beam. Nothing more is drawn
        // while it is near zero.
        final float fly = envelope(age - 0.15f, 0.35f, 0.90f, 0.70f);
        if (fly < 0.01f) return;
        // The heading comes from lean with the same sin/-cos convention as orb facing. (rx, rz) is
        // the heading turned sideways.
        final float hx = (float) Math.sin(lean), hz = -(float) Math.cos(lean);
        final float rx = -hz, rz = hx;
        final Vector3f shoulders = new Vector3f(head).add(-hx * 0.30f, 1.55f, -hz * 0.30f);
        for (int sgn = -1; sgn <= 1; sgn += 2)
        {
            for (int i = 0; i < 9; i++)
            {
                // Nine feathers per side fan from 8° to 96° in 11° steps, squeezed by the
                // envelope. Lengths grow by 0.4 per feather and shrink 0.6 per index past 5. For
                // example, i = 8 gives 1.9 + 3.2 - 1.8 = 3.3 before scaling.
                final double a = Math.toRadians(8 + i * 11) * (0.55f + 0.45f * fly);
                final float len = (1.9f + i * 0.4f - (i > 5 ? (i - 5) * 0.6f : 0f)) * (0.3f + 0.7f * fly);
                final float ca = (float) Math.cos(a), sa = (float) Math.sin(a);
                final Vector3f base = new Vector3f(shoulders).add(rx * sgn * 0.25f, 0f, rz * sgn * 0.25f);
                final Vector3f tip = new Vector3f(base).add((rx * sgn * ca - hx * 0.35f) * len,
                    sa * len, (rz * sgn * ca - hz * 0.35f) * len);
                // every other feather is slightly darker
                final float bright = fly * (i % 2 == 0 ? 1f : 0.8f);
                b.addSegmentDefault(base.x, base.y, base.z, tip.x, tip.y, tip.z, 0.12f * (0.5f + 0.5f * fly),
                    2.4f * bright + 0.3f, 1.8f * bright + 0.25f, 0.7f * bright + 0.2f, 1f);
            }
        }
    }

    @Override
    void onPose(int owner, Pose.CameraPose state) {}

    @Override
    void onTimeStep(float dt)
    {
        // A sighting is kept 0.3 s past its expiry time.
        falconSightings.values().removeIf(until -> game.time > until + 0.3f);
        for (final HeroManager.Zone z : owner.zones)
        {
            if (z.kind != 1) continue;
            // motes rising inside the zone, fading in and out with its lifetime
            final float sealed = Math.clamp(Math.min(z.age / 0.4f,
                (z.duration - z.age) / 0.6f), 0f, 1f);
            // Mote count is radius*1.2*sealed*dt*60/4, truncated. With radius 12, sealed 1 and dt
            // 1/60 that is 3.6, giving 3 per frame. At dt 1/120 it is 1.8, giving 1.
            final int motes = (int) (z.radius * 1.2f * sealed * dt * 60f / 4f);
            for (int i = 0; i < motes; i++)
            {
                final float a = nextRandom() * 6.283f;
                // The square root spreads the motes evenly over the disc's area rather than
                // bunching them at the center.
                final float r = (float) Math.sqrt(nextRandom()) * z.radius;
                final float x = z.center.x + (float) Math.cos(a) * r,
                    zz = z.center.z + (float) Math.sin(a) * r;
                game.particles.spawnParticle(x, z.center.y + 0.2f, zz, 0f,
                    1f + nextRandom() * 2.5f, 0f, 1.2f + nextRandom() * 0.6f,
                    0.06f + nextRandom() * 0.07f,
                    nextRandom() < 0.5f ? 0xFFF0B0 : (nextRandom() < 0.5f ? 0xFFC85A : 0xFF9AB8),
                    1f, -0.3f, 1f);
            }
        }
        // motes over players whose falcon was recently seen
        for (final var seen : falconSightings.entrySet())
        {
            final Vector3f p = owner.positionOf(seen.getKey());
            // Each frame spawns a mote with probability 25*dt, about 0.42 at 60 fps, so about 25
            // per second.
            if (p == null || nextRandom() > 25f * dt) continue;
            game.particles.spawnParticle(p.x + (nextRandom() - 0.5f) * 1.2f,
                p.y + 1f + nextRandom(),
                p.z + (nextRandom() - 0.5f) * 1.2f, 0f, -0.5f, 0f,
                1f, 0.08f, nextRandom() < 0.5f ? 0xF8F0E0 : 0xFFC85A, 0.6f, 0.8f, 2f);
        }
    }

    @Override
    void onReset()
    {
        final BlockBatchRenderer b = game.blockRenderer;
        final float now = game.gameTime;
        for (final HeroManager.Zone z : owner.zones)
        {
            if (z.kind != 1) continue;
            // This uses the same fade as onTimeStep, so stakes and flowers grow and shrink with
            // the zone.
            final float build = Math.clamp(Math.min(z.age / 0.4f,
                (z.duration - z.age) / 0.6f), 0f, 1f);
            // a ring of swaying stakes along the zone's edge
            final int stakes = 36;
            for (int i = 0; i < stakes; i++)
            {
                // The 36 stakes slowly rotate around the edge at 0.2 rad per second of zone age.
                final double a = 2 * Math.PI * i / stakes + z.age * 0.2f;
                final float x = z.center.x + (float) Math.cos(a) * z.radius,
                    zz = z.center.z + (float) Math.sin(a) * z.radius;
                final float top = game.world.groundHeight(x, z.center.y + 4f, zz);
                // A stake stands on the ground only if the ground is within 5 of the zone height.
                // Otherwise it stands at the zone height.
                final float base = (top > -100f && Math.abs(top - z.center.y) <= 5f) ? top : z.center.y;
                final float h = (1.2f + 0.8f * (float) Math.sin(i * 2.3f + z.age * 3f)) * build;
                b.addBox(x, base + h * 0.5f, zz, 0.12f, h, 0.12f, (float) a,
                    1.2f * build, 1.0f * build, 0.55f * build, 1.4f * build);
                b.addBox(x, base + 0.04f, zz, 0.9f, 0.04f, 0.2f, (float) -a, 1.1f, 0.85f, 0.45f, 0.9f * build);
            }
            // flowers growing outward from the center, placed by a stable hash
            final long wash = ChunkUtil.hash(z.owner * 131L + Float.floatToIntBits(z.center.x));
            for (int i = 0; i < 40; i++)
            {
                final long h = ChunkUtil.hash(wash + i);
                final float a = ChunkUtil.hashUnit(h, 1) * 6.283f;
                final float r = (float) Math.sqrt(ChunkUtil.hashUnit(h, 2)) * z.radius * 0.95f;
                final float x = z.center.x + (float) Math.cos(a) * r,
                    zz = z.center.z + (float) Math.sin(a) * r;
                final float gy = game.world.groundHeight(x, z.center.y + 3f, zz);
                // Flowers with no ground, or ground more than 4 off the zone height, are not
                // drawn.
                if (gy < -100f || Math.abs(gy - z.center.y) > 4f) continue;
                // Flowers sprout later the farther they are from the center. One at half radius
                // starts at 0.25 s and is full grown at 0.65 s, scaled by the build fade.
                final float rise = Math.clamp((z.age - r / z.radius * 0.5f) / 0.4f, 0f, 1f) * build;
                final int c = ChunkUtil.hashUnit(h, 3) < 0.5f ? 0xFFF0B0 : 0xFF9AB8;
                b.addBox(x, gy + 0.18f * rise, zz, 0.05f, 0.36f * rise, 0.05f, a, 0.4f, 0.8f, 0.3f, 0.2f);
                b.addBox(x, gy + 0.38f * rise, zz, 0.2f * rise, 0.08f * rise, 0.2f * rise, a + z.age,
                    Game.redOf(c) * 1.3f, Game.greenOf(c) * 1.3f, Game.blueOf(c) * 1.3f, 1f);
            }
        }
        // the spirits, drawn with a glowing tint and a spear
        final RobotRenderer robot = game.robotPool.current();
        for (final HeroManager.Orb s : owner.orbs)
        {
            if (s.state != 4) continue;
            // Orbs are posed and drawn as the ULF hero with a golden glow that pulses with the orb
            // id.
            final Pose pose = buildPose(s, Hero.ULF, 0, now, false);
            final float appear = Math.min(1f, s.age / 0.6f);
            final float vanish = Math.min(1f, s.life / 0.5f);
            robot.overlayBatch = game.blockRenderer;
            robot.glowColor[0] = 1.35f; robot.glowColor[1] = 0.95f; robot.glowColor[2] = 0.35f;
            robot.overlayAlpha = 0.6f + 0.3f * (float) Math.sin(game.time * 4f + s.id);
            robot.overlaySpread = 0f;
            // The body is hidden near spawn or expiry, but the spear below is still drawn.
            if (appear > 0.05f && vanish > 0.05f)
            {
                robot.renderWithTint(pose, Hero.ULF, Game.WHITE_TINT, 0xFFC85A, false, 0f, 0f, game.time);
            }
            // The overlay batch is cleared so later renders with this robot don't keep drawing
            // into it.
            robot.overlayBatch = null;
            final Vector3f grip = pose.jointPosition(1, new Vector3f());
            // The spear runs 0.75 from the grip, continuing the direction from the right forearm
            // to the grip.
            final Vector3f out = new Vector3f(grip).sub(pose.rig.worldPositions[PlayerRig.BONE_FOREARM_R]).normalize();
            final Vector3f tip = new Vector3f(grip).fma(0.75f, out);
            b.addSegmentDefault(grip.x, grip.y, grip.z, tip.x, tip.y, tip.z, 0.06f, 1.2f, 1.0f, 0.55f, 1.2f);
            b.addBox(tip.x, tip.y, tip.z, 0.08f, 0.32f, 0.26f, s.angle, 1.4f, 1.2f, 0.7f, 1.6f);
            if (nextRandom() < 0.7f)
            {
                game.particles.spawnParticle(s.position.x + (nextRandom() - 0.5f) * 0.6f,
                    s.position.y + nextRandom() * 1.8f,
                    s.position.z + (nextRandom() - 0.5f) * 0.6f,
                    0f, 1.2f, 0f, 0.6f, 0.07f,
                    nextRandom() < 0.5f ? 0xFFF0B0 : 0xFFC85A, 1f, -0.5f, 1f);
            }
        }
        renderWings();
    }

    /** Draws wings on the flying local player in third person and on remote Freyja players with a recent sighting. */
    private void renderWings()
    {
        // The local wings show only in third person during an active flight.
        if (game.localHero() == Hero.FREYJA && flightTime > 0 && game.thirdPerson)
        {
            renderFeathers(game.bodyRenderer.modelState);
        }
        if (game.roster == null) return;
        for (final RemotePlayer r : game.roster.players.values())
        {
            if (!r.alive || !r.isAlive() || Hero.fromIndex(r.heroSlot) != Hero.FREYJA) continue;
            // Remote wings need a live sighting and a visible camera pose.
            if (!falconSightings.containsKey(r.playerId) || r.camera.hidden) continue;
            renderFeathers(r.camera);
        }
    }

    /**
     * Draws the wings on both sides of the pose's chest as one bone and seven feathers each.
     */
    private void renderFeathers(Pose pose)
    {
        final BlockBatchRenderer b = game.blockRenderer;
        final Vector3f torso = pose.rig.worldPositions[PlayerRig.BONE_CHEST];
        for (int sgn = -1; sgn <= 1; sgn += 2)
        {
            final Vector3f clav = pose.rig.worldPositions[sgn < 0 ? PlayerRig.BONE_CLAV_L : PlayerRig.BONE_CLAV_R];
            // The outward direction runs flat from chest to clavicle. A side with a degenerate
            // offset is skipped before normalizing.
            final Vector3f out = new Vector3f(clav).sub(torso);
            out.y = 0f;
            if (out.lengthSquared() < 1e-6f) continue;
            out.normalize();
            // The flap swings ±0.3 at 7 rad/s. Its lift grows with distance along the wing.
            final float flap = 0.3f * (float) Math.sin(game.time * 7f);
            // sideways direction from the heading rather than from the clavicle axis
            final float yaw = pose.camera.yaw;
            final Vector3f side = new Vector3f(-(float) Math.sin(yaw), 0f, (float) Math.cos(yaw));
            final Vector3f root = new Vector3f(clav).fma(1.35f, out).add(0f, 0.15f + flap * 1.35f, 0f);
            b.addSegmentDefault(clav.x, clav.y + 0.05f, clav.z, root.x, root.y, root.z, 0.11f,
                Game.redOf(0xF8F0E0) * 1.1f, Game.greenOf(0xF8F0E0) * 1.1f, Game.blueOf(0xF8F0E0) * 1.05f, 0.25f);
            for (int i = 0; i < 7; i++)
            {
                final float back = 0.12f + i * 0.20f;
                final float len = 0.55f + i * 0.07f;
                final Vector3f r = new Vector3f(clav).fma(back, out).add(0f, 0.10f + flap * back, 0f);
                final Vector3f lean = new Vector3f(out).mul(0.15f + i * 0.13f).add(side).add(0f, -0.18f, 0f).normalize();
                final Vector3f t = new Vector3f(r).fma(len, lean);
                final int c = (i % 2 == 0) ? 0xC8884A : 0xE8B878;
                b.addSegmentDefault(r.x, r.y, r.z, t.x, t.y, t.z, 0.08f,
                    Game.redOf(c) * 1.1f, Game.greenOf(c) * 1.1f, Game.blueOf(c) * 1.1f, 0.2f);
            }
        }
    }

    @Override
    void onLand()
    {
        for (final HeroManager.Zone z : owner.zones)
            if (z.kind == 1)
        {
            // Each zone and each live orb queues a warm tinted point, sized to the zone or a fixed
            // 5 for orbs.
            SparkField.queueTintedPoint(z.center.x, z.center.y + 3.0f, z.center.z, z.radius * 1.3f, 0xFFC85A, 2.5f);
        }
        for (final HeroManager.Orb s : owner.orbs)
            if (s.state == 4)
            {
                SparkField.queueTintedPoint(s.position.x, s.position.y + 1.2f, s.position.z, 5f, 0xFFC85A, 1.4f);
            }
    }

    /** Warm tint while the local player stands inside a grace zone. */
    @Override
    float[] getLook()
    {
        for (final HeroManager.Zone z : owner.zones)
        {
            if (z.kind != 1
                || z.center.distance(game.playerPos) >= z.radius) continue;
            // Only the first zone containing the player is used. Its tint alpha reaches 0.12 after
            // 0.5 s and fades over the last 0.6 s.
            final float build = Math.clamp(Math.min(z.age / 0.5f,
                (z.duration - z.age) / 0.6f), 0f, 1f);
            return new float[] { 1.3f, 1.15f, 0.8f, 0.12f * build };
        }
        return null;
    }

    @Override
    void onDeath()
    {
        // launched is left unchanged, so a later onEnd still restores gravity.
        falconSightings.clear();
        if (flightTime > 0 && game.world != null) game.player.gravityScale = game.world.settings.gravity;
        flightTime = -1f; awaitingLanding = false;
    }

    /** Shows the falcon hint while flying. */
    @Override
    void onKnockback(Canvas ctx, float s, float cx, float at)
    {
        // The hint is shown only during a flight.
        if (flightTime <= 0f) return;
        final String line = Localization.lookupFormatted("hud.falcon");
        final Object[] args = { HeroManager.DEFAULT_ACTION };
        // The text is measured first, then drawn centered on cx and 22*s above at.
        final float width = KeyRenderer.drawFormattedAt(ctx, game.font, line, args, 13f * s, 0.2f);
        KeyRenderer.drawFormatted(ctx, game.font, line, args,
            cx - width * 0.5f, at - 22f * s, 13f * s, 0xFFF0B0, 1f, 0.2f, true);
    }

    private static final int _AMBER = 0xFFC85A;
    private static final int _GOLD = 0xFFF0B0;
    private static final int _SOFT = 0xFF9AB8;
    private static final int _CREAM = 0xF8F0E0;
    /** base duration of the falcon flight */
    static final float BASE_FLIGHT_HEIGHT = 2.4f;
    /**
     * Aim is multiplied by this to get the flight target velocity in update.
     */
    static final float PULL_SCALE = 20f;
    /**
     * The radius of the dive impact's explosion and heal, also sent as the ring radius.
     */
    static final float TAKEOFF_RADIUS = 7f;
    /**
     * The grace zone radius used by onSpawn.
     */
    static final float SPIRIT_RANGE = 12f;
    /**
     * The base zone lifetime in seconds. LONG_HOST adds 4.
     */
    static final float GRACE_TIME = 10f;
    /**
     * The upper clamp on the flight target's vertical speed.
     */
    static final float MAX_PULL_HEIGHT = 14f;
    /**
     * The minimum upward speed at launch.
     */
    static final float LAUNCH_MIN_Y = 9f;
}
