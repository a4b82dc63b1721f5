/*
 * Runs one hero's abilities as a PlayerState: a blink that teleports the local player, an escape
 * blink that can cancel a lethal hit, decoy and smoke orbs from onAttack, and from onSpawn either
 * six homing bolts or a ring of clones that also sets nearby enemies on each other. Every orb goes
 * into the owner's shared orbs list; onRecover moves them each tick and removes the expired ones,
 * exploding those with positive damage. The owner's expiringMarks map holds each caster's mirage
 * end time and pendingTimers holds bewitched enemy serials; update, getLook, onKnockback and
 * onTimeStep read them. onHitOther draws the effects for event codes 1, 2, 7 and 15, the same
 * numbers this class passes to onAbilityCast and fireAbility. The remaining hooks only draw
 * particles, orbs and HUD text.
 */
package org.example.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.example.audio.Effects;
import org.example.cloth.Pose;
import org.example.hud.Game.TrackedEntity;
import org.example.hud.HeroManager.Orb;
import org.example.terrain.World;
import org.joml.Vector3f;

// Loki: blink, decoys that shoot and burst, a mirage that spawns clones and turns nearby enemies
// on each other, and homing bolts.
final class LokiSkill extends PlayerState {
    /**
     * Blink reach in world units; FAR_BLINK_RANGE replaces it when the far-blink talent is held.
     */
    static final float BLINK_RANGE = 14f;
    static final float FAR_BLINK_RANGE = 20f;
    /**
     * Horizontal speed added along the blink direction after the teleport, on top of existing
     * velocity.
     */
    static final float BLINK_PUSH = 5f;
    /**
     * Returned by getSpeed: 8, or 5.6 with the trickster mask.
     */
    static final float BASE_RANGE = 8f;
    static final float MIRAGE_BONUS = 3f;
    static final float SPELL_BASE = 6f;
    /**
     * Total yaw fan in radians across the bolts from fireBolts; with six bolts they sit 0.5 rad
     * apart, from -1.25 to +1.25 around the aim.
     */
    static final float SPREAD = 2.5f;

    /**
     * Colour constants shared by particles, beams, tints and HUD text in this class.
     */
    private static final int COLOR_PRIMARY = 0x3EE07A;
    private static final int COLOR_SECONDARY = 0x9AFFC0;
    private static final int COLOR_ACCENT = 0xF2C649;

    /**
     * dashTimer as seen by the previous update; starting at 99 means the first update can never
     * see a rise and emit a stray puff. onEnd and onDeath restore it.
     */
    private float lastBlinkValue = 99f;
    /**
     * frameCount of the last escape attempt; -1 cannot equal any frame count from zero upward, so
     * the first lethal hit qualifies.
     */
    private float lastEscapeStamp = -1f;
    private boolean blinkedThisTick; // set by a blink so update() leaves no dash puff for it

    LokiSkill(HeroManager m) { super(m); }

    @Override Hero getAction() { return Hero.LOKI; }
    /**
     * 8 normally, 8 * 0.7 = 5.6 when the local player has the trickster mask.
     */
    @Override float getSpeed() { return BASE_RANGE * (owner.hasFlag(game.localPlayerId(), Item.TRICKSTER_MASK) ? 0.7f : 1f); }
    /**
     * Priority 2 with the twin-blink talent, otherwise 1.
     */
    @Override int getPriority() { return owner.hasEffect(game.localPlayerId(), Talent.LOKI_TWIN_BLINK) ? 2 : 1; }
    @Override void onHit(PlayerController local) {}

    @Override
    int getAnimIndex(boolean attack) {
        // Without attack this only plays a dry-fire sound and returns 0; with attack the index is
        // 1 only if the blink actually happened.
        if (!attack) { game.audio.play(Effects.SoundEvent.DRY_FIRE, 0.4f, 0.8f); return 0; }
        return tryBlink(game.player.getAimDirection(new Vector3f()), false) ? 1 : 0;
    }

    /** Blink in the aim direction; returns whether it happened. {@code free} is set for the escape
     *  blink and grants longer invulnerability. Stops short of walls, then steps back until it finds
     *  a clear landing. */
    private boolean tryBlink(Vector3f aim, boolean free) {
        PlayerController player = game.player;
        World world = game.world;
        float reach = owner.hasEffect(game.localPlayerId(), Talent.LOKI_FAR_BLINK) ? FAR_BLINK_RANGE : BLINK_RANGE;
        Vector3f dir = new Vector3f(aim);
        // Clamping y before normalizing pulls steep aims toward horizontal: (0.6, 0.8, 0) becomes
        // (0.6, 0.55, 0) and then about (0.74, 0.68, 0).
        if (dir.y < -0.3f) dir.y = -0.3f;
        if (dir.y > 0.55f) dir.y = 0.55f;
        dir.normalize();
        // The ray starts one unit above the feet so low floor bumps do not cut the blink short.
        Vector3f from = new Vector3f(player.position).add(0f, 1.0f, 0f);
        World.RayHit hit = world.castRay(from.x, from.y, from.z, dir.x, dir.y, dir.z, reach);
        // Lands 0.7 short of a hit so the body does not end inside the wall; a wall at 5 gives a
        // target of 4.3, and anything under 0.7 gives 0.
        float target = hit == null ? reach : Math.max(0f, (float) hit.distance() - 0.7f);
        Vector3f dest = new Vector3f();
        float resolved = target;
        // Steps back 0.5 per try, at most 24 tries (12 units), until the landing probe is clear.
        // On a break, resolved is the distance of dest; if the loop runs out, dest keeps the last
        // blocked point and the check below rejects it. With target 0 no try runs and resolved
        // stays 0.
        for (int i = 0; i < 24 && resolved > 0; i++, resolved -= 0.5f) {
            dest.set(player.position).fma(resolved, dir);
            float ledgeY = world.groundAt(dest.x, dest.y + 2.2f, dest.z);
            // Ground found from 2.2 above the point lifts dest onto a higher ledge; results at or
            // below -100 are taken as no ground.
            if (ledgeY > -100 && ledgeY > dest.y) dest.y = ledgeY + 0.02f;
            if (isPathClear(dest)) break;
        }
        // Rejects blinks shorter than 1.5 units as well as a landing that never cleared, and
        // returns false without moving the player.
        if (resolved < 1.5f || !isPathClear(dest)) {
            game.audio.play(Effects.SoundEvent.DRY_FIRE, 0.4f, 0.8f);
            return false;
        }
        // teleport
        Vector3f from2 = new Vector3f(player.position);
        player.stopPull();
        player.position.set(dest);
        player.velocity.x += dir.x * BLINK_PUSH;
        player.velocity.z += dir.z * BLINK_PUSH;
        // Vertical speed is raised to at least dir.y * 6, never lowered: dir.y 0.5 guarantees 3
        // upward.
        player.velocity.y = Math.max(player.velocity.y, dir.y * 6f);
        player.dashTimer = 0.18f;
        player.controlFactor = 1.0f;
        // Invulnerability is only ever extended: 1.2 s for the escape blink, 0.3 s otherwise.
        player.invulnerableTime = Math.max(player.invulnerableTime, free ? 1.2f : 0.3f);
        player.onGround = false;
        blinkedThisTick = true;
        game.fovKick += 9f;
        game.shake += 0.35f;
        game.audio.play(Effects.SoundEvent.HERO_BLINK, 0.9f, 1.0f);
        drawBeam(from2, dest);
        // Cast event 1 carries start and end; the last argument marks an escape blink with 1.
        owner.onAbilityCast(1, from2, dest, free ? 1f : 0f);
        HeroManager.log("hero_skill BLINK d=" + Math.round(resolved));
        // The debug line prints only while the test harness has skill frames set.
        if (DevTestHarness.skillTestFrames != null) {
            System.out.printf(Locale.ROOT, "skillTest BLINK frame %d from %.1f,%.1f,%.1f to %.1f,%.1f,%.1f%n",
                    game.frameCount, from2.x, from2.y, from2.z, dest.x, dest.y, dest.z);
        }
        return true;
    }

    /**
     * Probes 15 points: at heights 0.15, 0.9 and 1.7, the centre plus offsets of 0.28 along +x,
     * -x, +z and -z. Any blocked probe rejects the landing.
     */
    private boolean isPathClear(Vector3f point) {
        World world = game.world;
        for (float height : new float[]{0.15f, 0.9f, 1.7f}) {
            for (int i = 0; i < 5; i++) {
                float dx = (i == 1 ? 0.28f : i == 2 ? -0.28f : 0);
                float dz = (i == 3 ? 0.28f : i == 4 ? -0.28f : 0);
                if (world.isBlocked(point.x + dx, point.y + height, point.z + dz)) return false;
            }
        }
        return true;
    }

    @Override
    void update(float dt) {
        PlayerController local = game.player;
        // A rise of more than 0.05 in dashTimer since the last tick counts as a new dash.
        // blinkedThisTick is cleared only after this check, so the blink's own 0.18 does not also
        // leave a puff.
        if (local.dashTimer > lastBlinkValue + 0.05f && !blinkedThisTick) {
            // a dash that did not come from a blink leaves a smoke puff
            owner.onAbilityCast(2, local.position, local.velocity, 0f);
        }
        blinkedThisTick = false;
        lastBlinkValue = local.dashTimer;
        // Heals 8 * dt per tick, i.e. 8 health a second, while the local mirage lasts and the
        // cloak-heal talent is held.
        if (owner.hasEffect(game.localPlayerId(), Talent.LOKI_CLOAK_HEAL) && isMirageActive(game.localPlayerId())) game.match.heal(8f * dt);
    }

    /**
     * expiringMarks holds each caster's mirage end time; a missing entry means inactive, and the
     * mirage counts as active up to and including its end time. onSpawn sets 3 s, and event 7 in
     * onHitOther sets the length it receives.
     */
    private boolean isMirageActive(int peerId) {
        Float end = owner.expiringMarks.get(peerId);
        return end != null && game.gameTime <= end;
    }

    @Override
    float modifyDamage(Building threat, float dmg) {
        PlayerController local = game.player;
        // Fires only when this hit would empty the health, and at most once per frame,
        // so repeated calls for the same hit don't blink twice.
        if (threat != null && threat.hasTalent(Talent.LOKI_ESCAPE) && local.health - dmg <= 0f
                && lastEscapeStamp != game.frameCount) {
            // The stamp is set before blinking, so if the blink fails the hit goes through and no
            // retry happens in the same frame.
            lastEscapeStamp = game.frameCount;
            // Reverses the aim and flattens it to a slight upward tilt so the escape goes
            // backward; tryBlink then clamps and normalizes it again.
            Vector3f aim = local.getAimDirection(new Vector3f()).mul(-1f);
            aim.y = 0.1f;
            if (tryBlink(aim.normalize(), true)) {
                game.showPopup(org.example.Localization.rawText("popup.lokiEscape"), false);
                return 0f; // the escape blink cancels the hit
            }
        }
        return dmg;
    }

    /**
     * Clears both trackers so the next activation behaves like a fresh one.
     */
    @Override void onEnd() { lastBlinkValue = 99f; lastEscapeStamp = -1f; }

    @Override
    void onMove(Vector3f start, Vector3f attackSource, boolean flag) {
        PlayerController local = game.player;
        local.invulnerableTime = Math.max(local.invulnerableTime, 0.5f);
        game.shake += 0.5f;
        game.fovKick += 8f;
    }

    // every 40th tick, true for a point between 9 and 26 units away
    @Override
    boolean canTarget(int chunkTime, Vector3f muzzle, boolean flag) {
        // Needs flag set and a muzzle; chunkTime 51 passes the modulo test and 50 does not. Both
        // distance bounds are exclusive.
        if (!flag || muzzle == null || chunkTime % 40 != 11) return false;
        float distance = muzzle.distance(game.player.position);
        return distance > 9f && distance < 26f;
    }

    @Override
    void onAttack(int attackerId, int attackAge, Vector3f spawnPos, Vector3f projectileVelocity, float fireInterval) {
        if (attackAge == 1) {
            // a decoy that runs off to one side of the aim direction
            owner.lastShadowStrike.put(attackerId, game.gameTime);
            Orb decoy = new Orb(owner.nextId(), attackerId, 1);
            decoy.position.set(spawnPos);
            decoy.origin.set(spawnPos);
            decoy.wanderTimer = 0.9f;
            // Heading is the horizontal vector from spawnPos to the point passed as
            // projectileVelocity; if the two coincide it falls back to -z.
            Vector3f heading = new Vector3f(projectileVelocity).sub(spawnPos);
            heading.y = 0f;
            if (heading.lengthSquared() < 0.0001f) heading.set(0f, 0f, -1f);
            heading.normalize();
            // Rotates the heading by ±0.9 rad in the xz plane at speed 6.5: heading (0, 0, -1)
            // with +0.9 gives about (5.09, 0, -4.04).
            float swerve = owner.random.nextBoolean() ? 0.9f : -0.9f;
            float cos = (float) Math.cos(swerve);
            float sin = (float) Math.sin(swerve);
            decoy.velocity.set((heading.x * cos - heading.z * sin) * 6.5f, 0f, (heading.x * sin + heading.z * cos) * 6.5f);
            // Yaw convention used throughout: atan2(x, -z), so yaw 0 faces -z, matching the sin /
            // -cos used to build velocities.
            decoy.angle = (float) Math.atan2(decoy.velocity.x, -decoy.velocity.z);
            // Decoys last 5 s, 7 s with the long-decoy talent.
            decoy.timeLeft = decoy.duration = 5f + (owner.hasEffect(attackerId, Talent.LOKI_LONG_DECOY) ? 2 : 0);
            // Damage 60, times 1.5 with decoy blast and times 2 with the serpent fang, up to 180;
            // blast also widens the radius from 4.5 to 5.85.
            decoy.damage = 60f * (owner.hasEffect(attackerId, Talent.LOKI_DECOY_BLAST) ? 1.5f : 1f)
                    * (owner.hasFlag(attackerId, Item.SERPENT_FANG) ? 2 : 1);
            decoy.radius = 4.5f * (owner.hasEffect(attackerId, Talent.LOKI_DECOY_BLAST) ? 1.3f : 1f);
            decoy.retargetTimer = 0.4f;
            owner.orbs.add(decoy);
            owner.fireAbility(1, attackerId, spawnPos, projectileVelocity, fireInterval);
        } else if (attackAge == 2) {
            // smoke puff left by a dash
            Orb smoke = new Orb(owner.nextId(), attackerId, 0);
            smoke.position.set(spawnPos);
            // The puff drifts at 30% of the given horizontal velocity and has no vertical speed.
            smoke.velocity.set(projectileVelocity.x * 0.3f, 0f, projectileVelocity.z * 0.3f);
            smoke.angle = (float) Math.atan2(projectileVelocity.x, -projectileVelocity.z);
            smoke.duration = smoke.timeLeft = 1.5f;
            // Only this talent gives the puff damage and a radius; onRecover explodes an expiring
            // orb only when its damage is above zero.
            if (owner.hasEffect(attackerId, Talent.LOKI_BURNING_IMAGES)) { smoke.damage = 30f; smoke.radius = 3f; }
            owner.orbs.add(smoke);
        }
    }

    @Override
    void onSpawn(int attackerId, boolean ultimateCast, Vector3f aim, Vector3f muzzle) {
        Vector3f muzzleLocal = owner.positionOf(attackerId);
        // When the attacker has no known position, the shooter point is the aim point lowered by
        // 1.6.
        Vector3f shooter = muzzleLocal != null ? new Vector3f(muzzleLocal) : new Vector3f(aim).sub(0f, 1.6f, 0f);
        if (ultimateCast) { fireBolts(attackerId, shooter, muzzle); return; }
        // clones spread out in a ring
        int count = owner.hasEffect(attackerId, Talent.LOKI_MORE_CLONES) ? 9 : 6;
        // Each clone's burst damage is 80, or 160 with the serpent fang.
        float clonePower = 80f * (owner.hasFlag(attackerId, Item.SERPENT_FANG) ? 2 : 1);
        float baseYaw = (float) Math.atan2(muzzle.x, -muzzle.z);
        for (int i = 0; i < count; i++) {
            float yaw = baseYaw + i * 3.1415927f * 2f / count;
            Orb clone = new Orb(owner.nextId(), attackerId, 2);
            // Clones start 1.2 units out on the ring and leave outward at 7.5 with 3 upward.
            clone.position.set(shooter).add((float) Math.sin(yaw) * 1.2f, 0.05f, -(float) Math.cos(yaw) * 1.2f);
            clone.origin.set(shooter);
            clone.velocity.set((float) Math.sin(yaw) * 7.5f, 3.0f, -(float) Math.cos(yaw) * 7.5f);
            clone.angle = yaw;
            clone.duration = clone.timeLeft = 8.0f;
            clone.damage = clonePower;
            clone.radius = 5.0f;
            clone.wanderTimer = 0.7f + owner.random.nextFloat() * 0.8f;
            // Staggers the first beam: clone 0 fires after 0.3 s, clone 5 after 0.8 s, so they do
            // not all shoot on one tick.
            clone.retargetTimer = 0.3f + 0.1f * i;
            owner.orbs.add(clone);
        }
        // nearby enemies chase their nearest neighbour
        float spellSeconds = 6f + (owner.hasEffect(attackerId, Talent.LOKI_LONG_SPELL) ? 3 : 0);
        int herded = 0;
        // For each living enemy within 30 units, searches every other living enemy for the nearest
        // under 26. Seekers and enemies with no neighbour are not redirected, yet still get a
        // pendingTimers entry and count toward herded.
        for (Enemy herd : game.enemies) {
            if (herd.dead || herd.position.distance(shooter) > 30f) continue;
            Enemy nearest = null;
            float nearestDistance = 26f;
            for (Enemy contender : game.enemies) {
                if (contender == herd || contender.dead) continue;
                float d = contender.position.distance(herd.position);
                if (d < nearestDistance) { nearestDistance = d; nearest = contender; }
            }
            if (nearest != null && herd.type != Enemy.Type.SEEKER) { herd.chaseTarget = nearest; herd.chaseTimer = spellSeconds; }
            owner.pendingTimers.put(herd.serialId, spellSeconds); // bewitch for the duration
            herded++;
        }
        // Every other remote player within 25 units gets damage feedback of 2.5.
        if (game.multiplayer != null) for (TrackedEntity peer : game.remotePlayers) {
            if (peer.id() == attackerId || peer.position().distance(shooter) > 25f) continue;
            owner.onDamageFeedback(peer.id(), 2.5f);
        }
        // The caster's mirage mark lasts 3 s; the same 3 goes out as the last argument of event 7.
        owner.expiringMarks.put(attackerId, game.gameTime + 3f);
        owner.fireAbility(7, attackerId, shooter, muzzle, 3f);
        HeroManager.log("hero_mirage owner=" + attackerId + " clones=" + count + " bewitched=" + herded);
    }

    /** Six homing spells fanned around the aim direction, aimed at the nearest targets within 35
     *  units. */
    private void fireBolts(int shooterId, Vector3f center, Vector3f direction) {
        // {distance, serialId | -2 - remoteId}
        List<float[]> prey = new ArrayList<>();
        // Enemy serials are stored as floats in slot 1 and read back with an int cast.
        for (Enemy enemy : game.enemies)
            if (!enemy.dead && enemy.position.distance(center) < 35f)
                prey.add(new float[]{enemy.position.distance(center), enemy.serialId});
        // Remote players are encoded as -2 - id, so id 0 becomes -2 and id 5 becomes -7;
        // resolveTarget reverses this.
        if (game.multiplayer != null) for (TrackedEntity peer : game.remotePlayers)
            if (peer.id() != shooterId && peer.position().distance(center) < 35f)
                prey.add(new float[]{peer.position().distance(center), -2 - peer.id()});
        // Sorts by distance, then by encoded id, so ties always resolve the same way.
        prey.sort((a, b) -> Float.compare(a[0], b[0]) != 0 ? Float.compare(a[0], b[0])
                : Float.compare(a[1], b[1]));
        int bolts = 6;
        // Bolt i goes to the i-th nearest target; with three targets, bolts 3 to 5 get no target.
        int targeted = Math.min(bolts, prey.size());
        for (int i = 0; i < bolts; i++) {
            Orb spell = new Orb(owner.nextId(), shooterId, 3);
            spell.position.set(center).add(0f, 0.2f, 0f);
            // Offset (i - 2.5) * 2.5 / 5 gives -1.25 rad for bolt 0 and +1.25 for bolt 5, in 0.5
            // steps.
            float yaw = (float) Math.atan2(direction.x, -direction.z) + (i - (bolts - 1) * 0.5f) * SPREAD / (bolts - 1);
            spell.velocity.set((float) Math.sin(yaw) * 18f, 1.0f, -(float) Math.cos(yaw) * 18f);
            spell.targetId = i < targeted ? (int) prey.get(i)[1] : Integer.MIN_VALUE; // surplus bolts fly straight
            spell.duration = spell.timeLeft = 1.6f;
            // Bolt damage 95, or 142.5 with the serpent fang; each lives 1.6 s.
            spell.damage = 95f * (owner.hasFlag(shooterId, Item.SERPENT_FANG) ? 1.5f : 1f);
            spell.radius = 3.6f;
            owner.orbs.add(spell);
        }
        owner.fireAbility(15, shooterId, center, direction, targeted);
    }

    /**
     * Decodes a bolt target: MIN_VALUE means none, values ≤ -2 are remote players aimed one unit
     * up, and anything else is a living enemy's serial. A dead or missing target gives null, and
     * the bolt keeps flying straight.
     */
    private Vector3f resolveTarget(int targetId) {
        if (targetId == Integer.MIN_VALUE) return null;
        if (targetId <= -2) { Vector3f foe = owner.positionOf(-2 - targetId); return foe == null ? null : new Vector3f(foe).add(0f, 1.0f, 0f); }
        // Returns the enemy's own position vector, not a copy; callers copy it before changing it.
        for (Enemy terror : game.enemies) if (terror.serialId == targetId && !terror.dead) return terror.position;
        return null;
    }

    @Override
    void onRecover(float dt) {
        // Index loop because expired orbs are removed mid-iteration; the i-- keeps the following
        // orb from being skipped.
        for (int i = 0; i < owner.orbs.size(); i++) {
            Orb orb = owner.orbs.get(i);
            if (!orb.isAlive()) continue;
            orb.timeLeft -= dt;
            orb.age += dt;
            switch (orb.kind) {
                case 3 -> {
                    Vector3f seek = resolveTarget(orb.targetId);
                    if (seek != null) {
                        Vector3f want = new Vector3f(seek).sub(orb.position);
                        float left = want.length();
                        // Within 1.6 units the bolt ends at once; otherwise velocity blends toward
                        // 24 units/s at the target with factor min(1, 6dt), about 0.1 at 60 fps.
                        if (left < 1.6f) orb.timeLeft = 0f; // close enough: the spell bursts
                        else orb.velocity.lerp(want.div(left).mul(24f), Math.min(1f, dt * 6f)); // homing
                    }
                    orb.position.fma(dt, orb.velocity);
                    orb.angle = (float) Math.atan2(orb.velocity.x, -orb.velocity.z);
                    // A bolt whose point 0.8 above its position is blocked ends on that tick and
                    // bursts.
                    if (game.world.isBlocked(orb.position.x, orb.position.y + 0.8f, orb.position.z)) orb.timeLeft = 0;
                }
                case 0 -> { // smoke puff slows down horizontally
                    // Horizontal speed is multiplied by max(0, 1 - 2dt) each tick, about 0.967 at
                    // 60 fps; steps of 0.5 s or more stop it outright.
                    orb.velocity.x *= Math.max(0f, 1f - dt * 2f);
                    orb.velocity.z *= Math.max(0f, 1f - dt * 2f);
                    moveBody(orb, dt);
                }
                // Decoys (kind 1), clones and any other kind wander, leashed to their origin, and
                // fire beams on their own timer.
                default -> {
                    moveBody(orb, dt);
                    orb.wanderTimer -= dt;
                    if (orb.wanderTimer <= 0) {
                        orb.wanderTimer = 0.7f + owner.random.nextFloat() * 0.9f;
                        // Decoys stay within 7 units of the origin at speed 5.5, other kinds
                        // within 13 at 7.5.
                        float leash = orb.kind == 1 ? 7f : 13f;
                        float homeX = orb.origin.x - orb.position.x, homeZ = orb.origin.z - orb.position.z;
                        float homing = (float) Math.hypot(homeX, homeZ);
                        float pace = orb.kind == 1 ? 5.5f : 7.5f;
                        float turn;
                        // Past the leash the orb turns back toward the origin, ±0.4 rad of jitter;
                        // inside it, the current heading turns by up to ±1.3 rad.
                        if (homing > leash) // head back toward the origin
                            turn = (float) Math.atan2(homeX, -homeZ) + (owner.random.nextFloat() - 0.5f) * 0.8f;
                        else // wander
                            turn = (float) Math.atan2(orb.velocity.x, -orb.velocity.z) + (owner.random.nextFloat() - 0.5f) * 2.6f;
                        orb.velocity.x = (float) Math.sin(turn) * pace;
                        orb.velocity.z = -(float) Math.cos(turn) * pace;
                        // Bouncy orbs jump with 9 upward on 30% of their turns.
                        if (orb.bouncy && owner.random.nextFloat() < 0.3f) orb.velocity.y = 9f;
                    }
                    orb.retargetTimer -= dt;
                    if (orb.retargetTimer <= 0) retarget(orb);
                }
            }
            // Removes the orb and clears it before exploding; only orbs with positive damage
            // explode.
            if (orb.timeLeft <= 0) {
                owner.orbs.remove(i--);
                owner.clearOrb(orb);
                if (orb.damage > 0) explode(orb);
            }
        }
    }

    /** A decoy or clone fires a beam at the nearest visible target within 26 units; only enemies
     *  take damage here. */
    private void retarget(Orb clone) {
        // Next beam in 0.5 to 0.85 s, whether or not this one finds a target.
        clone.retargetTimer = 0.5f + owner.random.nextFloat() * 0.35f;
        Vector3f muzzle = new Vector3f(clone.position).add(0f, 1.35f, 0f);
        Vector3f bestPoint = null;
        Enemy bestFoe = null;
        float bestDistance = 26f;
        for (Enemy foe : game.enemies) {
            if (foe.dead) continue;
            float d = foe.position.distance(muzzle);
            if (d < bestDistance && hasLineOfSight(muzzle, foe.position)) {
                bestDistance = d; bestFoe = foe; bestPoint = foe.position;
            }
        }
        // A remote player replaces the chosen enemy only if strictly closer and visible; bestFoe
        // is then null, so the beam is drawn but no damage is applied here.
        if (game.multiplayer != null) for (TrackedEntity peer : game.remotePlayers) {
            if (peer.id() == clone.ownerId) continue;
            float d = peer.position().distance(muzzle);
            if (d < bestDistance && hasLineOfSight(muzzle, peer.position())) {
                // Remote players are aimed 0.4 below their reported position.
                bestDistance = d; bestFoe = null; bestPoint = new Vector3f(peer.position()).add(0f, -0.4f, 0f);
            }
        }
        if (bestPoint == null) return;
        Vector3f shot = new Vector3f(bestPoint).sub(muzzle);
        clone.angle = (float) Math.atan2(shot.x, -shot.z);
        game.tracerRenderer.draw(muzzle, bestPoint, COLOR_SECONDARY, 0.07f);
        if (game.isOnline()) game.net.sendBeam(muzzle, bestPoint, COLOR_SECONDARY, 0.07f, null);
        game.playShotSoundAt(Effects.SoundEvent.RIFLE, muzzle, 0.22f, 1.15f);
        if (bestFoe != null) {
            // The 7 damage is wrapped between beginTargeting and endTargeting with the clone's
            // owner and code 102, the same code explode passes to explodeAt.
            owner.beginTargeting(clone.ownerId, 102);
            game.combat.damageMob(bestFoe, 7f, shot.normalize());
            owner.endTargeting();
        }
    }

    private boolean hasLineOfSight(Vector3f from, Vector3f to) {
        float d = from.distance(to);
        // Targets under one unit away always count as visible.
        if (d < 1f) return true;
        Vector3f dir = new Vector3f(to).sub(from).div(d);
        World.RayHit wall = game.world.castRay(from.x, from.y, from.z, dir.x, dir.y, dir.z, d);
        // A hit within the last unit still counts as clear: at d = 10 a wall at 9.5 passes and one
        // at 8 blocks.
        return wall == null || wall.distance() > d - 1f;
    }

    private void explode(Orb orb) {
        Vector3f blast = new Vector3f(orb.position).add(0f, 0.9f, 0f);
        // Bursts 0.9 above the orb using its radius, damage and owner.
        owner.explodeAt(blast, orb.radius, orb.damage, orb.ownerId, 102, 14f, 0.45f);
        // Packs radius and kind into the event vector; onHitOther event 2 reads them back as burst
        // power and style.
        owner.fireAbility(2, orb.ownerId, blast, new Vector3f(orb.radius, orb.kind, 0), orb.damage);
    }

    /** Blink trail: particle bursts at both ends and a line of particles between them. */
    private void drawBeam(Vector3f a, Vector3f b) {
        // Each end gets 26 outward particles and a spark burst one unit up.
        for (int end = 0; end < 2; end++) { // departure and arrival bursts
            Vector3f o = end == 0 ? a : b;
            for (int i = 0; i < 26; i++) {
                float angle = nextRandom() * 6.283f, speed = 2f + nextRandom() * 5f;
                game.particles.spawnParticle(o.x + (float) Math.cos(angle) * 0.3f, o.y + 0.2f + nextRandom() * 1.7f,
                        o.z + (float) Math.sin(angle) * 0.3f, (float) Math.cos(angle) * speed, 1f + nextRandom() * 4f,
                        (float) Math.sin(angle) * speed, 0.45f + nextRandom() * 0.3f, 0.12f + nextRandom() * 0.16f,
                        nextRandom() < 0.6f ? COLOR_PRIMARY : COLOR_SECONDARY, 1f, -3f, 2.5f);
            }
            org.example.render.SparkField.spawnBurst(o.x, o.y + 1.0f, o.z, 9f, COLOR_PRIMARY, 3.5f, 0.35f);
        }
        float length = a.distance(b);
        // Trail particles every 0.4 units; a zero-length blink skips the loop, so t / length never
        // divides by zero.
        for (float t = 0; t < length; t += 0.4f) {
            Vector3f p = new Vector3f(a).lerp(b, t / length).add(0f, 0.9f + (nextRandom() - 0.5f) * 0.8f, 0f);
            game.particles.spawnParticle(p.x, p.y, p.z, 0, 0.5f, 0, 0.35f + nextRandom() * 0.2f, 0.09f, COLOR_SECONDARY, 1f, 0, 1.0f);
        }
    }

    /** Orb burst particles; {@code style} 0 (a smoke puff) gives a half-size burst, {@code power}
     *  scales the speeds. */
    private void emitBurst(Vector3f center, float power, int style) {
        // Style 0 halves both particle count and size: 30 bits instead of 60.
        float size = style == 0 ? 0.5f : 1f;
        int bits = (int) (60 * size);
        for (int i = 0; i < bits; i++) {
            float dx = nextRandom() * 2 - 1, dy = nextRandom() * 1.4f - 0.2f, dz = nextRandom() * 2 - 1;
            // The 0.001 added keeps the division finite when the random direction is near zero.
            float l = (float) Math.sqrt(dx * dx + dy * dy + dz * dz) + 0.001f;
            float speed = power * (1.5f + nextRandom() * 2.5f);
            game.particles.spawnParticle(center.x, center.y, center.z, dx / l * speed, dy / l * speed + 2.0f,
                    dz / l * speed, 0.6f + nextRandom() * 0.4f, (0.25f + nextRandom() * 0.3f) * size,
                    nextRandom() < 0.5f ? COLOR_PRIMARY : (nextRandom() < 0.5f ? COLOR_SECONDARY : COLOR_ACCENT), 1f, -2.0f, 2.2f);
        }
        for (int i = 0; i < 36; i++) {
            float yaw = i * 6.283f / 36;
            game.particles.spawnParticle(center.x, center.y - 0.7f, center.z, (float) Math.cos(yaw) * power * 3f, 0.6f,
                    (float) Math.sin(yaw) * power * 3f, 0.45f, 0.22f * size, COLOR_PRIMARY, 1f, 0.0f, 2.5f);
        }
        org.example.render.SparkField.spawnBurst(center.x, center.y, center.z, power * 4f, COLOR_PRIMARY, 5f * size, 0.4f);
        // Shake falls off linearly to zero at 40 units: at 20 units a full-size burst adds 0.6 *
        // 0.5 = 0.3.
        float close = Math.clamp(1f - game.playerPos.distance(center) / 40f, 0f, 1f);
        game.shake += 0.6f * close * size;
    }

    /** Mirage cast effect: an expanding ring and a rising column of particles. */
    private void emitMirageBurst(Vector3f at) {
        for (int i = 0; i < 90; i++) {
            float yaw = i * 6.283f / 90;
            float speed = 16f + nextRandom() * 6f;
            game.particles.spawnParticle(at.x, at.y + 0.3f, at.z, (float) Math.cos(yaw) * speed,
                    1f + nextRandom() * 2f, (float) Math.sin(yaw) * speed, 0.8f, 0.3f + nextRandom() * 0.25f,
                    i % 3 == 0 ? COLOR_ACCENT : COLOR_PRIMARY, 1f, 1f, 2.2f);
        }
        for (int i = 0; i < 50; i++) { // rising column
            game.particles.spawnParticle(at.x + (nextRandom() - 0.5f) * 1.2f, at.y + nextRandom(), at.z + (nextRandom() - 0.5f) * 1.2f,
                    (nextRandom() - 0.5f) * 2f, 8f + nextRandom() * 10f, (nextRandom() - 0.5f) * 2f, 0.9f,
                    0.3f + nextRandom() * 0.3f, nextRandom() < 0.5f ? COLOR_PRIMARY : COLOR_SECONDARY, 1f, 2.0f, 1.0f);
        }
        org.example.render.SparkField.spawnBurst(at.x, at.y + 2.0f, at.z, 30f, COLOR_PRIMARY, 7f, 0.6f);
        // Falloff reaches 70 units; shake is at least 0.4 at any distance and 1.6 at the centre.
        float close = Math.clamp(1f - game.playerPos.distance(at) / 70f, 0f, 1f);
        game.shake += 0.4f + 1.2f * close;
        game.shakeAt(at, 18f, 0.4f);
    }

    @Override
    void onProjectile(int wearerId, Vector3f at, Vector3f centerLocal, boolean local) {
        // The local caster hears a flat sound and ducks other audio; others hear it positioned at
        // the cast point.
        if (local) { game.audio.play(Effects.SoundEvent.ULT_MIRAGE, 1.0f, 1.0f); game.audio.getDirector().queueDuck(0.95f, 3.9f); }
        else game.playSoundAt(Effects.SoundEvent.ULT_MIRAGE, at, 1.0f, 1.0f);
        recordSample(wearerId, at, centerLocal);
        for (int i = 0; i < 30; i++) { // rising particles around the feet
            float yaw = nextRandom() * 6.283f, drift = 0.6f + nextRandom() * 0.8f;
            game.particles.spawnParticle(at.x + (float) Math.cos(yaw) * drift, at.y + 0.1f, at.z + (float) Math.sin(yaw) * drift,
                    0f, 3f + nextRandom() * 4f, 0f, 0.5f, 0.15f + nextRandom() * 0.1f,
                    nextRandom() < 0.5f ? COLOR_PRIMARY : COLOR_SECONDARY, 1f, -2f, 1.0f);
        }
    }

    @Override
    void onTimeStep(float dt) {
        if (owner.pendingTimers.isEmpty()) return;
        // Serials are matched against pendingTimers keys filled by onSpawn; dead enemies are
        // skipped.
        for (Enemy charmed : game.enemies) {
            if (charmed.dead || !owner.pendingTimers.containsKey(charmed.serialId)) continue;
            if (nextRandom() > 12f * dt) continue; // about 12/s a head
            // Adding the serial offsets each enemy's swirl phase so neighbours do not orbit in
            // sync.
            float swirl = game.gameTime * 5f + charmed.serialId;
            float crown = charmed.position.y + charmed.type.halfHeight + 0.4f;
            game.particles.spawnParticle(
                    charmed.position.x + (float) Math.cos(swirl) * 0.45f, crown,
                    charmed.position.z + (float) Math.sin(swirl) * 0.45f,
                    0f, 0.6f, 0f, 0.6f, 0.1f, nextRandom() < 0.5f ? COLOR_PRIMARY : COLOR_SECONDARY, 1f, 0.0f, 1.0f);
        }
    }

    @Override
    void onReset() {
        // draws the skill's orbs: spells, smoke puffs, decoys and clones
        float now = game.gameTime;
        for (Orb orb : owner.orbs) {
            if (!orb.isAlive()) continue;
            int skin = getCount(orb.ownerId);
            // Kind 3 bolts render with a fixed green glow overlay and a particle trail on about
            // 80% of frames.
            if (orb.kind == 3) {
                Pose pose = buildPose(orb, Hero.LOKI, skin, now, true);
                RobotRenderer effect = game.rendererPool.acquire();
                effect.overlayBatch = game.blockBatch;
                effect.glowColor[0] = 0.12f; effect.glowColor[1] = 0.55f; effect.glowColor[2] = 0.28f;
                effect.overlayAlpha = 0.35f; effect.overlaySpread = 0.0f;
                effect.renderWithTint(pose, Hero.LOKI, Hero.LOKI.tint, COLOR_PRIMARY, false, 0, 1, game.gameTime);
                effect.overlayBatch = null;
                if (nextRandom() < 0.8f)
                    game.particles.spawnParticle(orb.position.x, orb.position.y + 0.4f + nextRandom() * 1.4f, orb.position.z,
                            -orb.velocity.x * 0.1f, 1.0f, -orb.velocity.z * 0.1f, 0.4f, 0.14f, COLOR_PRIMARY, 1f, 0.0f, 1.0f);
            } else {
                Pose pose = buildPose(orb, Hero.LOKI, skin, now, false);
                if (orb.kind == 0) {
                    // Smoke fades with remaining life: halfway through, fade is 0.5. The 0.1 floor
                    // on duration avoids dividing by zero.
                    float fade = Math.clamp(orb.timeLeft / Math.max(0.1f, orb.duration), 0f, 1f);
                    RobotRenderer effect = game.rendererPool.acquire();
                    effect.overlayBatch = game.blockBatch;
                    effect.glowColor[0] = 0.20f + 0.45f * fade; effect.glowColor[1] = 0.30f + 1.1f * fade;
                    effect.glowColor[2] = 0.25f + 0.60f * fade;
                    effect.overlayAlpha = 0.55f * fade; effect.overlaySpread = 0.0f;
                    effect.renderWithTint(pose, Hero.LOKI, Hero.LOKI.tint, COLOR_PRIMARY, false, 0, 0, game.gameTime);
                    effect.overlayBatch = null;
                } else {
                    // Decoys and clones render with the owner's skin and colour and sparkle during
                    // their final second.
                    game.rendererPool.acquire().withHidden(skin, 0L).renderWithTint(pose, Hero.LOKI,
                            getColor(orb.ownerId), Game.Weapon.RIFLE.color, false, 0, 0, game.gameTime);
                    if (orb.fx != null) game.effects.play(orb.fx);
                    if (orb.timeLeft < 1.0f && nextRandom() < 0.7f)
                        game.particles.spawnParticle(orb.position.x + (nextRandom() - 0.5f) * 0.6f,
                                orb.position.y + nextRandom() * 1.8f, orb.position.z + (nextRandom() - 0.5f) * 0.6f,
                                0f, 2.0f, 0f, 0.35f, 0.12f, COLOR_PRIMARY, 1f, -1f, 1.0f);
                }
            }
        }
        // particles around nearby marked remote players
        if (game.net != null) for (RemotePlayer peer : game.net.players.values()) {
            // Only living remote players marked by the owner within 12 units of the player get
            // particles, on about half the frames.
            if (!peer.alive || !peer.isAlive() || !owner.isMarkedExpired(peer.playerId)
                    || peer.position.distance(game.playerPos) >= 12f || nextRandom() >= 0.5f) continue;
            game.particles.spawnParticle(peer.position.x + (nextRandom() - 0.5f) * 0.5f, peer.position.y + nextRandom() * 1.8f,
                    peer.position.z + (nextRandom() - 0.5f) * 0.5f, 0, 0.4f, 0, 0.3f, 0.05f, COLOR_SECONDARY, 1f, 0f, 1.0f);
        }
    }

    @Override
    void onLand() {
        for (Orb spell : owner.orbs) // light around each spell in flight
            if (spell.kind == 3)
                org.example.render.SparkField.queueTintedPoint(spell.position.x, spell.position.y + 1.0f,
                        spell.position.z, 6f, COLOR_PRIMARY, 2.0f);
    }

    @Override float[] getLook() {
        // Null unless the local mirage is active while this hero is current.
        if (!isMirageActive(game.localPlayerId()) || game.currentHero() != Hero.LOKI) return null;
        // isMirageActive has just confirmed the entry exists, so the unboxing has a value.
        float left = owner.expiringMarks.get(game.localPlayerId()) - game.gameTime;
        // The last value fades over the final half second: 0.25 s left gives 0.14 * 0.5 = 0.07.
        return new float[]{0.6f, 1.35f, 0.75f, 0.14f * Math.min(1f, left / 0.5f)};
    }

    @Override float getSampleWindow() { return 1.8f; }

    @Override
    void onReplay(int shooterId, Vector3f center, float t, float intensity) {
        org.example.render.BlockBatchRenderer batch = game.blockBatch;
        float vortex = envelope(t, 0.1f, 0.55f, 0.5f);
        if (vortex > 0.01f) {
            for (int i = 0; i < 12; i++) {
                // Multiplication binds before %, so this is i * 0.85 plus (3t mod 0.85).
                float cone = i * 0.85f + t * 3f % 0.85f; // rising churn
                float scale = (1.5f - i * 0.1f) * vortex * (0.85f + 0.15f * (float) Math.sin(t * 30f + i));
                if (scale <= 0.05f) continue;
                float whirl = 0.25f * (float) Math.sin(t * 9f + i * 0.8f);
                boolean accent = i % 3 == 0;
                batch.addSegmentDefault(center.x + whirl, center.y + 0.4f + cone, center.z - whirl,
                        scale, scale * 0.7f, scale, t * (accent ? 5 : -4) + i,
                        accent ? 1.5f : 0.45f, accent ? 2.6f : 1.9f, accent ? 1.3f : 0.8f, 1f);
            }
        }
        // Two rings start at t = 0.15 and 0.27 and live 0.85 s each. The radius grows from 1 to 30
        // along a square root (a quarter of the way gives 15.5), and thickness shrinks to zero.
        for (int i = 0; i < 2; i++) { // expanding rings
            float age = t - 0.15f - i * 0.12f;
            if (age < 0 || age > 0.85f) continue;
            spawnRing(center, 1.0f + (float) Math.sqrt(age / 0.85f) * 29f, 120, 0.55f,
                    i == 0 ? COLOR_PRIMARY : COLOR_ACCENT, 2.6f * (1 - age / 0.85f), i * 0.3f);
        }
    }

    @Override
    void onPose(int wearerId, Pose.CameraPose t) {}

    /**
     * Clears the dash tracker so a respawn cannot produce a puff or skip one.
     */
    @Override void onDeath() { lastBlinkValue = 99f; blinkedThisTick = false; }

    // seconds left hidden, drawn above the given position
    @Override
    void onKnockback(org.example.render.Canvas kb, float s, float x, float y) {
        if (!isMirageActive(game.localPlayerId())) return;
        Float end = owner.expiringMarks.get(game.localPlayerId());
        // Seconds are rounded up: 1.2 s left shows 2.
        kb.drawText(org.example.Localization.translate("hud.hidden", (int) Math.ceil(end - game.gameTime)), x, y - 22f * s, 13f * s, COLOR_SECONDARY, 1f, 1, 0.2f);
    }

    @Override
    void onHitOther(int event, int ownerId, Vector3f at, Vector3f legBase, float legScale) {
        switch (event) {
            case 1 -> { // blink trail
                // Owners that isSelf accepts get no trail or sound here; tryBlink draws the local
                // blink's trail itself.
                if (!isSelf(ownerId)) {
                    drawBeam(at, legBase);
                    game.playSoundAt(Effects.SoundEvent.HERO_BLINK, legBase, 0.9f, 1.0f);
                }
                HeroManager.log("hero_blink_seen owner=" + ownerId);
            }
            case 7 -> { // mirage cast
                // legScale is the mark's length in seconds; onSpawn sends 3.
                owner.expiringMarks.put(ownerId, game.gameTime + legScale);
                emitMirageBurst(at);
                HeroManager.log("hero_mirage_seen owner=" + ownerId);
            }
            case 2 -> { // orb burst; kind 0 = a smoke puff's small pop
                emitBurst(at, legBase.x, (int) legBase.y);
                // Smoke pops (style 0) sound quieter and higher than decoy or clone bursts.
                game.playSoundAt(Effects.SoundEvent.HERO_DECOY_BURST, at,
                        (int) legBase.y == 0 ? 0.5f : 0.95f, (int) legBase.y == 0 ? 1.25f : 1.0f);
            }
            case 15 -> { // spell burst
                game.playSoundAt(Effects.SoundEvent.HERO_BLINK, at, 1.0f, 0.8f);
                for (int i = 0; i < 40; i++) {
                    float yaw = nextRandom() * 6.283f;
                    game.particles.spawnParticle(at.x, at.y + 0.5f + nextRandom() * 1.5f, at.z, (float) Math.cos(yaw) * 9f,
                            nextRandom() * 3f, (float) Math.sin(yaw) * 9f, 0.5f, 0.2f + nextRandom() * 0.15f,
                            nextRandom() < 0.5f ? COLOR_PRIMARY : 0x1A4A2A, nextRandom() < 0.5f ? 1.0f : 0.0f, -1.0f, 2.0f);
                }
            }
            default -> {}
        }
    }
}
