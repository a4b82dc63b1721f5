/*
 * Applies hero talent and item effects during a run. A per-frame update watches the player's dash
 * timer, fall and overdrive state to fire effects, while the damage, kill, pulse, hole and beam
 * hooks scale or add to combat results. Effects go through triggerEffect, which broadcasts them in
 * multiplayer or plays them directly through playEffect, where the effect id picks the combat
 * action. The titan ultimate is spread over frames: tryUltimate arms a timer that updateAbilities
 * advances until three stomps have fired.
 */
package org.example.hud;

import org.example.Localization;
import org.example.audio.Effects;
import org.joml.Vector3f;

final class AbilityEffects2 {
    /**
     * Effect ids passed to triggerEffect, handed to broadcastEffect in multiplayer and matched by
     * the switch in playEffect.
     */
    static final int EFFECT_DASH = 1;
    static final int EFFECT_QUAKE = 2;
    static final int EFFECT_SHOCK = 3;
    static final int EFFECT_RAIN = 4;
    static final int EFFECT_BLAST = 5;
    static final int EFFECT_STOMP = 6;
    static final int EFFECT_SINGULARITY = 7;
    /**
     * These share their values with EFFECT_QUAKE and EFFECT_SHOCK, so playEffect's switch handles
     * them identically.
     */
    static final int EFFECT_QUAKE_ALT = 2;
    static final int EFFECT_SHOCK_ALT = 3;
    final RunManager run;
    final Game game;
    /**
     * Extra points soaked up before damage reaches the hero in absorbDamage; addOverhealShield
     * caps it at 25 and updateAbilities drains it at 1.5 per second.
     */
    float overhealShield;
    /**
     * Dash timer seen on the previous frame. Starting at 99 means the first frame counts as a dash
     * only if the timer exceeds 99.05.
     */
    private float previousDashTimer = 99.0f;
    /**
     * Overdrive time seen on the previous frame, compared each frame to find the frames where
     * overdrive starts or ends.
     */
    private float previousOverdrive;
    /**
     * Wave in which last stand last fired; -1 lets it fire in any wave at first, and the
     * comparison allows it only once per wave after that.
     */
    private int lastStandTurn = -1;
    /**
     * Seconds since the titan ultimate began, or negative while no stomp sequence is running.
     */
    private float titanTimer = -1.0f;
    /**
     * Number of stomps already fired in the current titan sequence.
     */
    private int titanStep;
    private final Vector3f titanOrigin = new Vector3f();
    private final Vector3f titanDirection = new Vector3f();
    private UltimateController.UltimateType activeUltimate;
    /**
     * Game time of the last blast charge; -9 lets the first call pass the 0.5 second gap when game
     * time starts at zero or later.
     */
    private float lastBlastTime = -9.0f;

    AbilityEffects2(RunManager run) {
        this.run = run;
        this.game = run.game;
    }

    /**
     * Must run every frame, because each edge check compares against values this method stored on
     * the previous frame.
     */
    void updateAbilities(Building hero, float dt) {
        PlayerController player = this.game.player;
        // Quake power grows with fall height: a 9 unit fall gives 9 / 18 = 0.5, and falls of 18 or
        // more cap at 1. Falls of 6 or less and crouched landings trigger nothing.
        if (hero.hasTalent(Talent.BROKK_LANDING_QUAKE) && player.landingSpeed > 0.0f && player.fallDistance > 6.0f && !player.landedCrouched) {
            this.triggerEffect(EFFECT_QUAKE, new Vector3f(player.position.x, player.position.y - 0.4f, player.position.z), new Vector3f(0.0f, 1.0f, 0.0f), Math.min(1.0f, player.fallDistance / 18.0f));
        }
        // A dash shows up as the timer jumping up by more than 0.05 since the last frame, for
        // example from 0.0 to 0.8; the timer counting down never counts.
        boolean dashed = player.dashTimer > this.previousDashTimer + 0.05f;
        if (dashed && hero.hasTalent(Talent.HILDA_FEATHERS)) {
            this.triggerEffect(EFFECT_DASH, player.getEyePosition(new Vector3f()), player.getAimDirection(new Vector3f()), 1.0f);
        }
        if (dashed && hero.hasItem(Item.STORM_STEP)) {
            this.triggerEffect(EFFECT_SHOCK, new Vector3f(player.position), new Vector3f(0.0f, 1.0f, 0.0f), 0.35f);
        }
        // Stored only after both dash checks, so the feathers and storm step effects react to the
        // same edge.
        this.previousDashTimer = player.dashTimer;
        player.slamScale = hero.hasTalent(Talent.HILDA_GLIDE) ? 1.3f : 1.0f;
        float overdrive = this.game.ultimate.overdriveTime;
        // Overdrive just started
        if (overdrive > 0.0f && this.previousOverdrive <= 0.0f && hero.hasTalent(Talent.ULF_LONG_OVERDRIVE)) {
            // The start edge is seen on one frame only, so the 2 second bonus is added once per
            // activation.
            this.game.ultimate.overdriveTime += 2.0f;
        }
        // Overdrive just ended
        if (overdrive <= 0.0f && this.previousOverdrive > 0.0f && hero.hasTalent(Talent.ULF_OVERDRIVE_SHOCK)) {
            this.triggerEffect(EFFECT_SHOCK, new Vector3f(player.position.x, player.position.y - 0.4f, player.position.z), new Vector3f(0.0f, 1.0f, 0.0f), 1.0f);
        }
        // Reads the timer again instead of using overdrive, so the bonus just added is part of
        // next frame's comparison and cannot look like a new start.
        this.previousOverdrive = this.game.ultimate.overdriveTime;
        if (this.overhealShield > 0.0f) {
            // Clamped at zero; a full 25 point shield is gone after about 16.7 seconds.
            this.overhealShield = Math.max(0.0f, this.overhealShield - dt * 1.5f);
        }
        if (this.titanTimer >= 0.0f) {
            this.advanceTitanStomps(dt);
        }
    }

    /**
     * Returns the damage left after every reduction. Example: 40 damage during last stand cooldown
     * and unstoppable overdrive becomes 40 * 0.5 * 0.7 = 14 before modifyDamage; if modifyDamage
     * keeps 14, a 10 point shield leaves 4.
     */
    float absorbDamage(Building hero, float damage) {
        PlayerController player = this.game.player;
        // Fires at most once per wave, only when health is under 30% of max, and starts a 3 second
        // cooldown that halves damage.
        if (hero.hasTalent(Talent.BROKK_LAST_STAND) && player.health < player.maxHealth * 0.3f && this.lastStandTurn != this.game.wave) {
            this.lastStandTurn = this.game.wave;
            this.run.cooldown = 3.0f;
            this.game.showNotice(Localization.rawText("run.lastStand"));
        }
        if (this.run.cooldown > 0.0f) {
            damage *= 0.5f;
        }
        if (hero.hasTalent(Talent.ULF_UNSTOPPABLE) && this.game.ultimate.overdriveTime > 0.0f) {
            damage *= 0.7f;
        }
        float absorbed = this.game.heroes.modifyDamage(hero, damage);
        // The shield absorbs up to its whole value; anything beyond it passes through.
        if (this.overhealShield > 0.0f) {
            float min = Math.min(this.overhealShield, absorbed);
            this.overhealShield -= min;
            absorbed -= min;
        }
        return absorbed;
    }

    /**
     * Adds 5 ultimate charge, at most once per 0.5 seconds of game time, and only for a hero with
     * the blast charge talent during an active run.
     */
    void tryBlastCharge() {
        if (!this.run.isActive() || !this.run.currentHero().hasTalent(Talent.BROKK_BLAST_CHARGE) || this.game.time - this.lastBlastTime < 0.5f) {
            return;
        }
        this.lastBlastTime = this.game.time;
        this.game.ultimate.charge(5.0f);
    }

    void addOverhealShield(float amount) {
        if (this.run.currentHero().hasTalent(Talent.ULF_OVERHEAL_SHIELD) && amount > 0.0f) {
            // Non-positive amounts are ignored; a shield of 20 plus 10 ends at the cap of 25.
            this.overhealShield = Math.min(25.0f, this.overhealShield + amount);
        }
    }

    /**
     * Like the pulse getters below, this returns the base value whenever the run is inactive,
     * whatever talents the hero has.
     */
    float getOverhealCap() {
        return this.run.isActive() && this.run.currentHero().hasTalent(Talent.ULF_KILL_HEAL) ? 20.0f : 15.0f;
    }

    float getPulseInterval() {
        return this.run.isActive() && this.run.currentHero().hasTalent(Talent.SIGRUN_FAST_PULSE) ? 10.0f : 12.0f;
    }

    float getPulseRadius() {
        return this.run.isActive() && this.run.currentHero().hasTalent(Talent.SIGRUN_LONG_PULSE) ? 2.5f : 1.5f;
    }

    boolean hasPulseLoot() {
        return this.run.isActive() && this.run.currentHero().hasTalent(Talent.SIGRUN_PULSE_LOOT);
    }

    /**
     * Bonuses add rather than multiply. With rooted, marked damage and 10 frenzy stacks all active
     * the result is 1 + 0.1 + 0.1 + 0.02 * 10 = 1.4.
     */
    float getDamageMultiplier(Building hero, boolean crit) {
        float multiplier = 1.0f;
        if (hero.hasTalent(Talent.BROKK_ROOTED)) {
            // While playEffect runs for a remote player, game.caster is set and that player's
            // horizontal velocity is used; otherwise the local player's speed is.
            float speed = this.game.caster != null ? (float)Math.hypot(this.game.caster.velocity.x, this.game.caster.velocity.z) : this.game.player.getHorizontalSpeed();
            if (speed < 1.0f) {
                multiplier += 0.1f;
            }
        }
        // Active for the first 1.5 seconds of every 12 second cycle of game time.
        if (hero.hasTalent(Talent.SIGRUN_MARKED_DAMAGE) && this.game.time % 12.0f < 1.5f) {
            multiplier += 0.1f;
        }
        if (hero.hasTalent(Talent.ULF_KILL_FRENZY) && hero.frenzyUntil > this.game.time) {
            multiplier += 0.02f * (float)hero.frenzyStacks;
        }
        return multiplier;
    }

    void applyKillEffects(Building hero, Enemy enemy) {
        if (hero.hasTalent(Talent.HILDA_AIR_KILL_DASH)) {
            this.run.applyAction(hero, 10, 0);
        }
        if (hero.hasTalent(Talent.ULF_OVERDRIVE_KILLS)) {
            this.run.applyAction(hero, 11, 5);
        }
        if (hero.hasTalent(Talent.ULF_KILL_FRENZY)) {
            // A kill inside the 5 second window adds a stack up to 10; a kill after the window has
            // closed restarts at 1. Every kill renews the window.
            hero.frenzyStacks = hero.frenzyUntil > this.game.time ? Math.min(10, hero.frenzyStacks + 1) : 1;
            hero.frenzyUntil = this.game.time + 5.0f;
        }
    }

    float getSlamRadiusScale(int heroId) {
        Building hero = this.run.heroById(heroId);
        // An unknown hero id or an inactive run gives the base scale 1.
        return (hero != null && this.run.isActive() && hero.hasTalent(Talent.BROKK_SLAM_RADIUS)) ? 1.25f : 1.0f;
    }

    void applyAftershock(Vector3f origin, int heroId, float power) {
        Building hero = this.run.heroById(heroId);
        // Needs power of at least 1, so weaker slams never leave an aftershock.
        if (hero == null || !this.run.isActive() || power < 1.0f || !hero.hasTalent(Talent.BROKK_AFTERSHOCK)) {
            return;
        }
        // Queues a follow-up 0.6 seconds later that carries the origin coordinates and the hero
        // id.
        this.run.scheduleTimer(0.6f, 2, origin.x, origin.y, origin.z, heroId);
    }

    float getHoleScale(int heroId) {
        Building hero = this.run.heroById(heroId);
        return (hero != null && this.run.isActive() && hero.hasTalent(Talent.SIGRUN_STRONG_HOLE)) ? 1.4f : 1.0f;
    }

    void healAlliesInHole(Vector3f center, int heroId, float power) {
        Building hero = this.run.heroById(heroId);
        if (hero == null || !this.run.isActive() || !hero.hasTalent(Talent.SIGRUN_HEALING_HOLE)) {
            return;
        }
        // Each ally's position comes from the local player or the network player list. Allies with
        // no known position, downed allies and those 9 or more units from the center are skipped.
        // The heal is 6 per unit of power, so power 0.5 heals 3.
        for (Building ally : this.run.heroesById.values()) {
            Vector3f allyPos = ally.heroId == this.run.localHeroId()
                    ? this.game.player.position
                    : (this.game.net != null && this.game.net.playerById(ally.heroId) != null ? this.game.net.playerById(ally.heroId).position : null);
            if (allyPos == null || ally.down || !(allyPos.distance(center) < 9.0f)) {
                continue;
            }
            this.run.healHero(ally, 6.0f * power);
        }
    }

    void spawnTwinHole(Vector3f center, int heroId, float power) {
        Building hero = this.run.heroById(heroId);
        // Power below 0.9 never spawns the twin blast.
        if (hero == null || !this.run.isActive() || !hero.hasTalent(Talent.SIGRUN_TWIN_HOLE) || power < 0.9f) {
            return;
        }
        this.run.combat.queueBlast(new Vector3f(center), heroId, 4.0f, 160.0f, 1.0f);
    }

    void fireTwinBeam(Vector3f origin, int heroId) {
        Building hero = this.run.heroById(heroId);
        if (hero == null || !this.run.isActive() || !hero.hasTalent(Talent.HILDA_TWIN_BEAM)) {
            return;
        }
        // Strikes the first 6 living enemies within 26 units in list order, not the closest 6;
        // after that every enemy is skipped.
        int hit = 0;
        for (Enemy enemy : this.game.enemies) {
            if (enemy.dead || enemy.position.distance(origin) > 26.0f || hit >= 6) {
                continue;
            }
            ++hit;
            this.run.combat.thunderStrike(enemy, heroId, 60.0f);
        }
    }

    float getLongBeamScale() {
        return this.run.isActive() && this.run.currentHero().hasTalent(Talent.HILDA_LONG_BEAM) ? 1.2f : 1.0f;
    }

    /**
     * Plays an effect attributed to heroId. The caster fields and run.suppressProcs are set before
     * the switch and reset after it, so every case must reach the reset.
     */
    void playEffect(int heroId, int effect, Vector3f origin, Vector3f dir, float power) {
        // Null for the local hero or when there is no network, so game.caster names a remote
        // player only for remote casts.
        RemotePlayer caster = this.game.net != null && heroId != this.game.localId() ? this.game.net.playerById(heroId) : null;
        this.game.caster = caster;
        this.game.casterId = heroId;
        this.game.beginAttack();
        this.run.suppressProcs = true;
        switch (effect) {
            case EFFECT_DASH: {
                this.dashStrike(origin, dir);
                break;
            }
            case EFFECT_QUAKE: {
                this.game.damageSource = 65;
                // Power is clamped to 0.3 through 1 and then scaled by 0.7, so power 0.5 gives
                // 0.35.
                this.game.combat.spawnExplosionEffects(origin, Math.clamp(power, 0.3f, 1.0f) * 0.7f, 1f);
                break;
            }
            case EFFECT_SHOCK: {
                this.game.damageSource = 68;
                // Every term grows with power: power 1 gives 4.5, 140 and 0.9, while storm step's
                // 0.35 gives 3.525, 49 and 0.64.
                this.game.combat.explodeWithScale(origin, 3.0f + 1.5f * power, 140.0f * power, true, 0.5f + 0.4f * power);
                break;
            }
            case EFFECT_RAIN: {
                // Twenty delayed timers 0.4 seconds apart, from 0.3 to 7.9 seconds, each carrying
                // the hero id.
                for (int i1 = 0; i1 < 20; ++i1) {
                    this.run.scheduleTimer(0.3f + (float)i1 * 0.4f, 3, new float[]{heroId});
                }
                break;
            }
            case EFFECT_BLAST: {
                this.game.ultimate.addOrbital(origin, heroId);
                break;
            }
            case EFFECT_STOMP: {
                this.game.ultimate.slamTitan(origin, heroId, 0.55f);
                break;
            }
            case EFFECT_SINGULARITY: {
                // The side vector is dir turned 90 degrees in the horizontal plane; the three
                // singularities fan out at offsets of -0.18, 0 and +0.18 along it.
                Vector3f side = new Vector3f(-dir.z, 0.0f, dir.x).normalize();
                for (int i1 = -1; i1 <= 1; ++i1) {
                    this.game.ultimate.createSingularity(origin, new Vector3f(dir).fma(0.18f * (float)i1, side).normalize(), heroId, 0.45f);
                }
                break;
            }
        }
        this.run.suppressProcs = false;
        this.game.caster = null;
        this.game.casterId = -1;
    }

    /**
     * Fires five rays 0.12 side units apart around dir. Each ray damages only the nearest living
     * enemy in its path, and its particle trail and beam stop at that enemy, or at 14 units on a
     * miss.
     */
    private void dashStrike(Vector3f origin, Vector3f dir) {
        this.game.damageSource = 64;
        Vector3f side = new Vector3f(-dir.z, 0.0f, dir.x).normalize();
        // Five rays fanned out around the aim direction, each hitting the nearest enemy in its path
        for (int step = -2; step <= 2; ++step) {
            Vector3f aim = new Vector3f(dir).fma(step * 0.12f, side).normalize();
            Enemy hit = null;
            float reach = 14.0f;
            for (Enemy enemy : this.game.enemies) {
                if (enemy.dead) continue;
                Vector3f offset = new Vector3f(enemy.position).sub(origin);
                float dot = offset.dot(aim);
                // An enemy lies on the ray when its projection falls between 0 and the current
                // reach and its distance from the ray is within hitbox radius plus 0.6. Shrinking
                // reach to each hit leaves only the nearest enemy.
                if (dot < 0.0f || dot > reach || offset.fma(-dot, aim).length() > enemy.hitbox.radius + 0.6f) continue;
                reach = dot;
                hit = enemy;
            }
            Vector3f end = new Vector3f(origin).fma(hit != null ? reach : 14.0f, aim);
            if (hit != null) {
                this.game.combat.damageMob(hit, 20.0f, aim);
            }
            // One particle every 0.5 units, so a full 14 unit miss draws 27 particles.
            for (float dist = 0.5f; dist < origin.distance(end); dist += 0.5f) {
                Vector3f p = new Vector3f(origin).fma(dist, aim);
                this.game.particles.spawnParticle(p.x, p.y - 0.3f, p.z, aim.x * 4.0f, 0.0f, aim.z * 4.0f, 0.35f, 0.09f, 16054527, 1.0f, 0.0f, 0.0f);
            }
            if (this.game.isOnline()) {
                // Sent with game.caster as playEffect set it, so the beam is tied to the remote
                // player for remote casts.
                this.game.net.sendBeam(new Vector3f(origin).add(0.0f, -0.3f, 0.0f), end, 16054527, 0.05f, this.game.caster);
            }
        }
        this.game.playSound(Effects.SoundEvent.DASH, origin, 0.6f, 1.8f);
    }

    /**
     * In multiplayer the effect is only broadcast and not played here; in single player it is
     * played at once under the local id.
     */
    void triggerEffect(int effect, Vector3f origin, Vector3f dir, float power) {
        if (this.game.isMultiplayer()) {
            this.run.screen.broadcastEffect(effect, origin, dir, power);
        } else {
            this.playEffect(this.game.localId(), effect, origin, dir, power);
        }
    }

    /**
     * data[1] picks the kind. Kind 2 reads a position from data[2] to data[4] and a hero id from
     * data[5] and slams a titan. Kind 3 reads a hero id from data[2] and hits the enemy closest to
     * that hero. Any other kind does nothing.
     */
    void applyRemoteEffect(float[] data) {
        int effect = (int)data[1];
        if (effect == 2) {
            int cycleCursor = (int)data[5];
            this.game.ultimate.slamTitan(new Vector3f(data[2], data[3], data[4]), cycleCursor, 0.6f);
            return;
        }
        if (effect == 3) {
            int cycleCursor = (int)data[2];
            Vector3f origin = cycleCursor == this.game.localId()
                    ? this.game.player.position
                    : (this.game.net != null && this.game.net.playerById(cycleCursor) != null ? this.game.net.playerById(cycleCursor).position : null);
            if (origin == null) {
                return;
            }
            Enemy target = null;
            // Finds the nearest living enemy strictly within 18 units; if there is none, no
            // damage, particles, beam or sound follow.
            float best = 18.0f;
            for (Enemy enemy : this.game.enemies) {
                if (enemy.dead || !(enemy.position.distance(origin) < best)) continue;
                best = enemy.position.distance(origin);
                target = enemy;
            }
            if (target == null) {
                return;
            }
            RemotePlayer caster = this.game.net != null && cycleCursor != this.game.localId() ? this.game.net.playerById(cycleCursor) : null;
            this.game.caster = caster;
            this.game.casterId = cycleCursor;
            this.game.damageSource = 68;
            // Caster fields and suppressProcs are set only around the damage call and are reset
            // before the visuals, in the same way as in playEffect.
            this.run.suppressProcs = true;
            Vector3f head = new Vector3f(origin).add(0.0f, 0.8f, 0.0f);
            this.game.combat.damageMob(target, 30.0f, CombatResolver.directionTo(origin, target.position));
            this.run.suppressProcs = false;
            this.game.caster = null;
            this.game.casterId = -1;
            // Arc of particles from the caster to the target
            for (int i2 = 0; i2 < 18; ++i2) {
                // Each point moves from 0.8 above the caster toward the target and rises by a sine
                // bump that peaks at 1.2 units halfway along.
                Vector3f p = new Vector3f(head).lerp(target.position, (float)i2 / 17.0f).add(0.0f, (float)Math.sin((float)i2 / 17.0f * Math.PI) * 1.2f, 0.0f);
                this.game.particles.spawnParticle(p.x, p.y, p.z, 0.0f, 0.5f, 0.0f, 0.5f, 0.2f, i2 % 2 == 0 ? 10148095 : 15267583, 1.0f, 0.0f, 0.0f);
            }
            if (this.game.isOnline()) {
                this.game.net.sendBeam(head, target.position, 10148095, 0.15f, null);
            }
            this.game.playSound(Effects.SoundEvent.HIT, target.position, 0.7f, 0.6f);
        }
    }

    boolean tryUltimate(UltimateController.UltimateType ultimate, Vector3f origin, Vector3f dir) {
        // Fails when the run is inactive, a test ult is set, the hero's ultimate variant is switched off, or the ult is
        // not the hero's own. Every other path returns true.
        if (!this.run.isActive() || DevTestHarness.ultTest != null || !this.run.progression.ultEnabled(this.game.settings.hero) || ultimate != this.game.localHero().ult) {
            return false;
        }
        PlayerController player = this.game.player;
        switch (ultimate) {
            case TITAN: {
                // Only arms the sequence here; advanceTitanStomps fires the stomps on later frames
                // from updateAbilities.
                this.activeUltimate = ultimate;
                this.titanTimer = 0.0f;
                this.titanStep = 0;
                this.titanOrigin.set(player.position);
                // The direction is flattened to the horizontal plane before normalizing, so the
                // stomps march along the ground.
                this.titanDirection.set(dir.x, 0.0f, dir.z).normalize();
                this.game.shake += 0.8f;
                this.game.audio.playSound(Effects.SoundEvent.STOMP, 1.0f, 0.7f);
                break;
            }
            case SINGULARITY: {
                this.triggerEffect(EFFECT_SINGULARITY, origin, dir, 1.0f);
                this.game.audio.playSound(Effects.SoundEvent.LAUNCH, 0.8f, 0.8f);
                break;
            }
            case ORBITAL: {
                // Copied before the launch changes velocity, so the blast starts where the player
                // stood; the player is thrown up at 32 and back against the aim by 6, with at
                // least 2.5 seconds of invulnerability.
                Vector3f launch = new Vector3f(player.position);
                player.velocity.y = 32.0f;
                player.velocity.x -= dir.x * 6.0f;
                player.velocity.z -= dir.z * 6.0f;
                player.onGround = false;
                player.invulnerableTime = Math.max(player.invulnerableTime, 2.5f);
                this.triggerEffect(EFFECT_BLAST, launch, dir, 1.0f);
                this.game.audio.playSound(Effects.SoundEvent.SUPER_JUMP, 1.0f, 1.1f);
                break;
            }
            case OVERDRIVE: {
                this.triggerEffect(EFFECT_RAIN, player.position, dir, 1.0f);
                this.game.audio.playSound(Effects.SoundEvent.ULT_OVERDRIVE, 0.8f, 1.3f);
                break;
            }
            default: {
                // Any other ultimate is handed to the hero controller.
                this.game.heroes.triggerUltimate(ultimate, origin, dir, true);
            }
        }
        return true;
    }

    /**
     * Stomp n fires once the timer reaches n * 0.28 seconds, at 0, 0.28 and 0.56, and lands 4 + 5n
     * units ahead, at 4, 9 and 14. After the third, the negative timer stops updateAbilities from
     * calling this.
     */
    private void advanceTitanStomps(float dt) {
        this.titanTimer += dt;
        if (this.activeUltimate != UltimateController.UltimateType.TITAN || this.titanTimer < (float)this.titanStep * 0.28f) {
            return;
        }
        Vector3f stomp = new Vector3f(this.titanOrigin).fma(4 + 5 * this.titanStep, this.titanDirection);
        // Height is sampled from 3 units above the stomp point. Results of -100 or lower are
        // ignored and the stomp keeps the origin's height.
        float ground = this.game.world.heightAt(stomp.x, stomp.y + 3.0f, stomp.z);
        if (ground > -100.0f) {
            stomp.y = ground - 0.4f;
        }
        this.triggerEffect(EFFECT_STOMP, stomp, this.titanDirection, 0.55f);
        this.game.shake += 0.6f;
        ++this.titanStep;
        if (this.titanStep >= 3) {
            this.titanTimer = -1.0f;
        }
    }
}
