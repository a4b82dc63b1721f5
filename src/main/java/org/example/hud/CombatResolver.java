package org.example.hud;

import org.example.Localization;
import org.example.audio.Effects;
import org.joml.Vector3f;

final class CombatResolver {
    final Game game;
    float lavaTimer;

    static final float BLOCK_FACTOR = 0.3f;
    private boolean inVoidWarp;
    static final float DOUBLE_SCALE = 2.0f;

    CombatResolver(Game game) {
        this.game = game;
    }

    void applyHazards(float dt) {
        if (game.player.health <= 0) return;
        lavaTimer -= dt;
        if (game.player.inBlock) {
            // Upward velocity is floored at 9 while inside the block; it is never lowered.
            game.player.velocity.y = Math.max(game.player.velocity.y, 9f);
            // Lava contact: periodic damage ticks while the player is pushed upward.
            if (lavaTimer <= 0f) {
                // One tick every 0.25s at 9 damage gives up to 36 damage per second, before hero
                // scaling.
                lavaTimer = 0.25f;
                // A negative attacker makes takeDamage treat the tick as environment damage.
                // Zeroing invulnerability keeps the tick from being skipped.
                game.attackerId = -1;
                game.player.invulnerableTime = 0;
                // damageCause returns hitCause whenever it is 0 or more, so it must be set before
                // takeDamage and cleared to -1 afterwards.
                game.hitCause = 95;
                takeDamage(9);
                game.hitCause = -1;
                game.audio.play(Effects.SoundEvent.LAVA, 0.8f, 1f);
                game.sparks.burst(game.player.position.x, game.player.position.y + 0.3f, game.player.position.z,
                        12, 5f, 0.6f, 0.2f, 0xff7a20, 1f, -3f);
                game.dust.burst(game.player.position, 1f, 8);
            }
        }
        // Compact worlds count a fall below y -10 as falling out; other worlds use -30.
        boolean fellOut = game.world.settings != null && game.world.settings.mode() == 1
                ? game.player.position.y < -10f
                : game.player.position.y < -30f;
        if (fellOut) {
            // Fell out of the world: warp back near spawn keeping the health value,
            // then apply the fall damage (the whole health in hard mode).
            float saved = game.player.health;
            Vector3f s = game.spawns.pick(game.world.arenaRadius * 0.6f, game.random);
            game.player.resetTo(s.x, s.y + 0.5f, s.z);
            // Written back after resetTo, so the fall damage below is taken from the pre-warp
            // health.
            game.player.health = saved;
            game.fovKick = 0.9f;
            game.audio.play(Effects.SoundEvent.VOID_WARP, 0.9f, 1f);
            game.attackerId = -1;
            game.player.invulnerableTime = 0;
            // Stays true only for the duration of takeDamage. A death there reports the warp,
            // sends a null position in reportKill and clears the death screen.
            inVoidWarp = true;
            game.hitCause = 96;
            // Hard mode passes the whole saved health as damage, before hero scaling. Otherwise a
            // flat 20.
            takeDamage(game.hardMode ? saved : 20f);
            game.hitCause = -1;
            inVoidWarp = false;
        }
    }

    static org.joml.Vector3f directionTo(org.joml.Vector3f from, org.joml.Vector3f to) {
        org.joml.Vector3f d = new org.joml.Vector3f(to).sub(from);
        // A zero-length offset falls back to straight up rather than normalising to NaN.
        return d.lengthSquared() > 1e-8f ? d.normalize() : d.set(0, 1, 0);
    }

    /** Direction from a point to an entity, flattened onto the horizontal plane. */
    static org.joml.Vector3f horizontalDirectionTo(org.joml.Vector3f from, org.joml.Vector3f to) {
        org.joml.Vector3f d = new org.joml.Vector3f(to).sub(from).setComponent(1, 0);
        // Height is zeroed before the check. A zero offset falls back to +X.
        return d.lengthSquared() > 1e-8f ? d.normalize() : d.set(1, 0, 0);
    }

    void markHit(boolean critical, boolean killing) {
        game.hitPause = 0.12f;
        game.hitLanded = critical;
        game.hitSpecial = false;
        game.hitHeavy = killing;
        game.feedback.onHit();
        game.audio.play(Effects.SoundEvent.HIT, 0.45f, 0.9f + game.random.nextFloat() * 0.2f);
    }

    /** Hit received from an identified attacker, using the current cause and side flag. */
    void applyHit(float dmg, org.joml.Vector3f kb, int attacker, org.joml.Vector3f from) {
        applyHitAs(dmg, kb, attacker, from, game.hitCause, game.sideHit);
    }

    /** Hit route with an explicit death cause and side flag, restored afterwards. */
    void applyHitAs(float dmg, org.joml.Vector3f kb, int attacker,
                    org.joml.Vector3f from, int cause, boolean side) {
        // The previous cause and side flag are restored even if doHit throws.
        int savedCause = game.hitCause;
        boolean savedSide = game.sideHit;
        game.hitCause = cause; game.sideHit = side;
        try { doHit(dmg, kb, attacker, from); }
        finally { game.hitCause = savedCause; game.sideHit = savedSide; }
    }

    private void doHit(float dmg, org.joml.Vector3f kb, int attacker,
                       org.joml.Vector3f from) {
        // A time freeze blocks all incoming hits.
        if (!game.isPlayerActive() || game.player.health <= 0 || game.timeFreeze.isActive()) return;
        // Knockback is applied before the damage check, so zero-damage hits still push.
        game.player.addImpulse(kb.x, kb.y, kb.z);
        if (dmg <= 0) return;
        if (from != null) game.camera.kickFrom(from);
        if (from != null) {
            float dx = game.player.position.x - from.x, dz = game.player.position.z - from.z;
            // Flinch mode: 1 for a side hit, 2 when the source lies within the arc, else 0.
            int dir = game.sideHit ? 1 : isWithinArc(from, kb) ? 2 : 0;
            // The flinch is skipped when the source is directly above or below, since there is no
            // horizontal direction.
            if (dx * dx + dz * dz > 0.0001f)
                game.player.animator.flinch((float) Math.atan2(dx, -dz), dir, dmg);
        }
        triggerAggro(attacker);
        // Attribute the hit to the attacker while it is applied.
        int savedAtk = game.attackerId;
        game.attackerId = attacker;
        // An open parry window replaces the damage entirely. Otherwise guarding passes 30% through
        // blockDamage.
        if (game.parryTimer > 0f) {
            onParry(from);
        } else {
            takeDamage(game.guarding ? blockDamage(dmg) : dmg);
        }
        game.attackerId = savedAtk;
    }

    /**
     * True when the line from the source along the knockback direction passes
     * close to the player horizontally and within a chest-height band.
     */
    private boolean isWithinArc(org.joml.Vector3f source, org.joml.Vector3f kb) {
        float kl = kb.length();
        if (kl < 0.1f) return false;                 // too little knockback to track a source
        float nx = kb.x / kl, ny = kb.y / kl, nz = kb.z / kl;
        float horiz2 = nx * nx + nz * nz;
        if (horiz2 < 0.0001f) return false;
        Vector3f pos = game.player.position;
        // Projection of the player onto the knockback line. The division by horiz2 is needed
        // because nx and nz are not unit length on the horizontal plane once ny is nonzero.
        float t = ((pos.x - source.x) * nx + (pos.z - source.z) * nz) / horiz2;
        if (t < 0f) return false;                    // player lies behind the source
        float dx = source.x + nx * t - pos.x, dz = source.z + nz * t - pos.z;
        if (dx * dx + dz * dz > 0.64000005f) return false; // 0.8-unit tolerance
        float miss = source.y + ny * t - pos.y;      // chest-height band
        // Band is measured from player position.y: from 0.2 below it to 0.85 above it.
        return miss > -0.2f && miss < 0.85f;
    }

    /** Make the attacking remote player lean for 2s. */
    void triggerAggro(int attackerId) {
        // Solo games, environment hits and the local player never trigger a lean.
        if (game.net == null || attackerId < 0 || attackerId == game.localPlayerId()) return;
        RemotePlayer ap = game.net.getPlayer(attackerId);
        if (ap != null) ap.lean = 2f;
    }

    /**
     * Damage against a player, local or remote, after difficulty and PvP scaling.
     *
     * @param shooterId  who dealt the hit
     * @param hitPoint   where it struck, or null if unknown
     */
    void applyDamageTo(int targetId, float dmg, org.joml.Vector3f hitPoint,
                       int shooterId, org.joml.Vector3f from) {
        // Difficulty scaling is skipped for self-damage.
        if (shooterId != targetId) dmg *= game.damageScale.multiplierFor(shooterId);
        // Scaling works on a copy, so hitPoint is unchanged. A null hit point becomes the zero
        // vector.
        org.joml.Vector3f point = hitPoint != null
                ? new org.joml.Vector3f(hitPoint) : new org.joml.Vector3f();
        dmg = game.rules.pvp.scaleDamage(shooterId, targetId, dmg, point);
        int rewindCause = game.rules.pvp.causeFor(shooterId, targetId);
        int savedCause = game.hitCause;
        // A negative cause from the PvP rules leaves the current cause in place. The finally block
        // restores it either way.
        if (rewindCause >= 0) game.hitCause = rewindCause;
        try {
            dispatchHit(targetId, dmg, point, shooterId, from);
        } finally {
            game.hitCause = savedCause;
        }
    }

    private void dispatchHit(int targetId, float dmg, org.joml.Vector3f point,
                             int shooterId, org.joml.Vector3f from) {
        if (game.isNetworked()) {
            // Networked hits are reported with rollDamage before any local application. The
            // rollout flag is true here, so an active parry reports 0.
            game.net.setKillCam(targetId, game.critical);
            game.net.damageSync.report(
                    targetId, shooterId, rollDamage(targetId, dmg, true),
                    game.attackType, from);
        }

        // Local player: routed through the regular hit path.
        if (targetId == game.localPlayerId()) {
            // The hit point vector goes in as the knockback argument. A critical hit also sets the
            // side flag.
            applyHitAs(dmg, point, shooterId, from, game.hitCause,
                    game.sideHit || game.critical);
            if (game.caster != null && dmg > 0) game.net.sendHitFeedback(game.caster, false, game.critical);
            return;
        }
        if (!game.isNetworked()) return;
        RemotePlayer remote = game.net.getPlayer(targetId);
        if (remote == null) return;

        game.net.sendProjectileFire(remote, dmg, point, shooterId, from);

        if (dmg > 0) {
            if (game.caster != null) {
                game.net.sendHitFeedbackOn(game.caster, false, game.critical, targetId);
            } else if (shooterId == game.localPlayerId()) {
                markHit(false, game.critical);
                triggerAggro(targetId);
            }
        }
    }

    /** Damage a player would actually take from a hit; 0 when it cannot be damaged right now. */
    private float rollDamage(int targetId, float amount, boolean rollout) {
        if (targetId == game.localPlayerId()) {
            // Mirrors the local damage gates: 0 when inactive, dead or invulnerable. Guarding
            // reports 30%, the same factor blockDamage returns.
            return !game.isPlayerActive() || game.player.health <= 0
                    || game.player.invulnerableTime > 0
                    || (rollout && game.parryTimer > 0) ? 0
                    : game.guarding ? amount * 0.3f : amount;
        }
        RemotePlayer remote = game.net.getPlayer(targetId);
        if (remote != null
                && (game.time < remote.rollUntil) && PlayerController.DEBUG_ROLL_LOG) {
            System.out.printf("rollTest host: hit on rolling %d ignored%n",
                    targetId);
        }
        // A remote target reports 0 when missing, dead, rolling, or carrying flag 16 or effect 64.
        // Flag 32 reports 30%.
        return remote == null || !remote.isAlive()
                || remote.hasFlag(16)
                || remote.hasEffect(64)
                || game.time < remote.rollUntil ? 0
                : remote.hasFlag(32) ? amount * 0.3f : amount;
    }

    /** Melee impact from a remote attacker, resolved as its lunge. */
    void knockbackMob(RemotePlayer attacker, org.joml.Vector3f origin,
                      org.joml.Vector3f direction) {
        knockbackMobBy(attacker, origin, direction, 0f);
    }

    /** Like knockbackMob; a facing value of 0.22 or more runs the impact strike instead. */
    void knockbackMobBy(RemotePlayer attacker, org.joml.Vector3f origin,
                         org.joml.Vector3f direction, float facingDot) {
        game.caster = attacker;
        // Routes the damage and kill feedback to the remote attacker. Both fields are cleared
        // afterwards, not restored.
        game.attackerId = attacker.playerId;
        game.attackType = 64;
        if (facingDot >= 0.22f)
            game.enemyHooks.impact.strike(
                    origin, direction.normalize(), Math.min(1f, facingDot));
        else performLunge(origin, direction.normalize());
        game.caster = null;
        game.attackerId = -1;
    }

    /** Kill bookkeeping and effects for a mob, with kill type 0. */
    void killMob(Enemy e) {
        killMobWith(e, 0);
    }

    void killMobWith(Enemy e, int killType) {
        // When the override returns true, kill stats, score and effects are all skipped.
        if (game.enemyHooks.overrideKill(e, killType)) return;
        long t0 = HitchProfiler.beginStage();
        game.killStats.record(e);
        HitchProfiler.endStage(14, t0);
        game.scoreBoard.recordKill(e, killType);
        game.sparks.burst(e.position.x, e.position.y, e.position.z,
                14, 8f, 1.0f, 0.1f, 0x8a1010, 0f, 20f);
        game.sparks.burst(e.position.x, e.position.y, e.position.z,
                14, 9f, 0.35f, 0.25f, 0xffd070, 1f, 0f);
        game.playSound(Effects.SoundEvent.KILL, e.position, 0.6f, 1f);
    }

    /** Player hit on a mob with the default shield factor. */
    void damageMob(Enemy e, float dmg, org.joml.Vector3f kb) {
        damageMobScaled(e, dmg, kb, 1f);
    }

    /** Player hit on a mob; shieldFactor scales how much the shield absorbs. */
    void damageMobScaled(Enemy e, float dmg, org.joml.Vector3f kb, float shieldFactor) {
        damageMobCore(e, dmg, kb, shieldFactor, true);
    }

    /**
     * Mob hit dealt by another mob: records the attacker for revenge targeting
     * and runs the shared damage core without player bonuses.
     */
    void damageMobBy(Enemy e, float dmg, org.joml.Vector3f kb, Enemy attacker) {
        if (e.dead) return;
        // Seekers never record an attacker, and neither do self-hits or dead attackers. Revenge
        // lasts 7s.
        if (attacker != null && attacker != e && !attacker.dead
                && e.type != Enemy.Type.SEEKER) {
            e.lastHitBy = attacker;
            e.lastHitTimer = 7f;
        }
        damageMobCore(e, dmg, kb, 1f, false);
        if (e.dead && game.messageTimer <= 0)
            game.showMessage(Localization.get("popup.infighting"), false);
    }

    void damageMobCore(Enemy e, float dmg, org.joml.Vector3f kb, float shieldFactor, boolean fromPlayer) {
        if (e.dead || game.paused || game.isSpectating()) return;
        if (fromPlayer) {
            // Variety multiplier (+15% per step in the chain) and a 2x critical window.
            int chain = game.caster != null ? game.caster.varietyCount : game.varietyCount;
            // Chain 1 gives x1.0 and chain 4 gives x1.45. A critical window doubles it to x2.9.
            float mult = 1f + 0.15f * (chain - 1);
            boolean projectileCritical = (game.caster != null
                    ? game.caster.hasEffect(8)
                    : game.attackerId == game.localPlayerId()
                    && game.feedback.critWindow > 0f);
            if (projectileCritical) {
                mult *= 2.0f;
            }
            dmg *= mult;
            dmg = game.heroStats.modifyOutgoing(e, dmg)
                    * (game.damageScale.multiplierFor(game.damageScale.localIndex())
                    * game.targeting.damageMultiplier(e));
        }
        boolean critical = fromPlayer && game.critical;
        // The critical multiplier stacks on top of the variety and critical-window multipliers.
        if (critical) dmg *= 1.5f;
        if (fromPlayer && game.modifiers.isActive(ModifierManager.Modifier.INSTAGIB)) {
            // Instagib zeroes the shield first, so the full 100000 goes past the shield step.
            dmg = 100000f;
            e.shield = 0f;
        }
        // Captured before shield and armor, so knockback, logs, boss reactions and momentum all
        // use the pre-absorption amount.
        final float rawDamage = dmg;
        e.knockback.set(kb).mul(rawDamage);
        // hitLanded means the shield was up when the hit arrived, even if this hit breaks it.
        game.hitLanded = e.shield > 0;
        if (e.shield > 0) {
            float absorbed = dmg * shieldFactor;
            if (absorbed < e.shield) {
                e.shield -= absorbed;
                dmg = 0;
                game.sparks.burst(e.position.x, e.position.y, e.position.z,
                        3, 6f, 0.20f, 0.06f, 0xdde6ff, 1f, 0f);
            } else {
                // Shield overflow is scaled back by shieldFactor and then halved. With dmg 30,
                // shieldFactor 1.6 (explosions) and shield 20: absorbed 48, overflow 28, 28 / 1.6
                // = 17.5, halved to 8.75 reaching hit points.
                dmg = (absorbed - e.shield) / shieldFactor * 0.5f; // penetration penalty
                e.shield = 0;
                game.sparks.burst(e.position.x, e.position.y, e.position.z, 20, 10f, 1.2f, 0.18f, 0x9aa3ad, 0f, 20f);
                game.sparks.burst(e.position.x, e.position.y, e.position.z, 12, 12f, 0.3f, 0.08f, 0xfff0c0, 1f, 0f);
                game.playSoundAt(Effects.SoundEvent.ARMOR_BREAK, e.position, 0.8f, 1f);
            }
        }
        dmg = game.armor.absorb(e, dmg, fromPlayer);
        e.health -= dmg;
        if (fromPlayer) game.assists.addDamage(e, game.currentAttackerKey(), dmg);
        if (fromPlayer && game.caster == null && game.overlay != null) {
            game.overlay.damageNumbers.addDamage(
                    e, rawDamage, Math.max(0f, rawDamage - dmg),
                    critical, e.health <= 0);
        }
        game.hitLog.record(e, rawDamage, dmg, critical);
        if (e.dummy) game.training.stationHud.applyHit(e, rawDamage, kb, fromPlayer);

        if (fromPlayer) {
            game.heroStats.onDamageDealt(e, dmg, kb);
        }
        e.flashTimer = 0.08f;
        e.hitThisTick = true; // a training dummy's first hit staggers it (TrainingDummies.settleDummy)
        if (e.boss)
            bossHit(e, kb);
        // Momentum gain example: rawDamage 50 on mass 2 adds 3 times kb.
        e.momentum.fma(rawDamage * 0.12f / e.type.mass(), kb);
        game.threatTracker.addThreat(e, dmg);

        // Below 30% health an enemy enrages once (seekers excepted).
        if (e.health > 0 && !e.enraged && e.type != Enemy.Type.SEEKER
                && e.health <= e.maxHealth * 0.30f) {
            e.enraged = true;
            e.enrageTimer = 3.5f;
            e.enrageElapsed = 0;
        }

        if (fromPlayer) {
            if (game.caster != null) {
                // Remote shooter: hit feedback goes to their client.
                game.net.sendHitFeedback(game.caster, game.hitLanded, critical);
            } else {
                markHit(game.hitLanded, critical);
            }
        }

        if (e.health <= 0) {
            // handleDeath marks the enemy dead, so later hits stop at the first check in this
            // method.
            handleDeath(e);
            if (fromPlayer) {
                game.assists.onKill(e, game.currentAttackerKey(), critical);
                game.heroStats.onKill(e, game.currentAttackerKey(), critical);
                // A score multiplier of 0 or below still counts as 1.
                int killScore = e.type.score * Math.max(1, game.varietyCount);
                if (game.caster != null) {
                    game.net.sendKill(game.caster, game.attackType, critical, killScore);
                } else {
                    registerCombo(critical, killScore);
                    game.killStreak.recordKill(critical);
                }
            }
        }
        if (fromPlayer && rawDamage > 0) {
            game.damageScale.recordHit(e);
        }
    }

    /** Register one dealt hit: combo frame, kill score and variety chain. */
    void registerCombo(boolean critical, int killScore) {
        long t0 = HitchProfiler.beginStage();
        applyCombo(critical, killScore);
        HitchProfiler.endStage(15, t0);
    }

    private void applyCombo(boolean critical, int killScore) {
        game.comboTracker.refresh();
        int t = game.attackType;
        // A negative attack type still refreshes the combo tracker but adds no chain, score or
        // popup.
        if (t < 0) return;
        int vb = game.variety.bonusCount();
        // Repeating the attack type without a variety bonus lowers the chain by one, never below
        // 1. A new type raises it by one, capped at 4.
        if (t == game.lastAttackType) {
            // Repeating the same attack without a bonus costs one step of the chain.
            if (vb == 0) game.varietyCount = Math.max(1, game.varietyCount - 1);
        } else {
            int before = game.varietyCount;
            game.varietyCount = Math.min(4, game.varietyCount + 1);
            if (game.varietyCount > before) game.varietyFlash = 0.6f;
            // Shown only on the step that reaches 4, not while the chain stays there.
            if (game.varietyCount == 4 && before < 4)
                game.showMessage(Localization.get("popup.variety4"), false);
        }
        game.lastAttackType = t;
        game.comboTimer = 7f;
        // Bonus is 0, 50, 100 or 150 for chains 1 to 4. Charge adds 3 at chain 3 and 6 at chain 4.
        addScore(50 * (game.varietyCount - 1));
        if (game.varietyCount >= 3) game.heroStats.addCharge(3f * (game.varietyCount - 2));
        game.feedback.onCombo();
        game.modifiers.applyVampireHeal();
        game.hitPause = 0.25f;
        game.hitSpecial = true;
        game.hitHeavy = critical;
        game.scoreBoard.onCombo(critical);
        if (game.hud != null) game.hud.killFeed.onKill(
                killScore + 50 * (game.varietyCount - 1) + (vb > 0 ? game.variety.bonusScore() : 0), critical,
                vb > 0 ? game.variety.bonusLabel() : "");
    }

    void addScore(int amount) {
        if (amount <= 0) return;
        if (!game.isSpectating()) {
            game.score += amount;
            return;
        }
        // Spectating: outside hard mode the score goes to the network session.
        if (game.hardMode) return;
        game.net.sendScore(amount);
    }

    void handleDeath(Enemy e) {
        long t0 = HitchProfiler.beginStage();
        HitchProfiler.recordKill(e);
        awardKill(e);
        HitchProfiler.endStage(13, t0);
    }

    private void awardKill(Enemy e) {
        // Set before the boss intercept, so an intercepted kill still leaves the enemy dead.
        e.dead = true;
        if (bossKill(e)) return;
        // A training dummy falls without score or loot and comes back (TrainingDummies).
        if (game.training.onEnemyKilled(e)) return;
        game.score += e.type.score * Math.max(1, game.varietyCount);
        game.kills++;
        int killerId = game.scoreBoard.killerOf(e);
        // The killer id is passed as the kill type.
        killMobWith(e, killerId);
        game.heroStats.killTracker.record(e);
        if (e.elite) {
            game.heroStats.onEliteKill();
        }
        if (game.isNetworked()) {
            game.net.sendEnemyKilled(e, killerId);
        }

        // Heavier enemy types drop more loot.
        boolean overdensity = (e.type == Enemy.Type.BRUTE
                || e.type == Enemy.Type.CHARGER
                || e.type == Enemy.Type.SHIELD);
        long t0 = HitchProfiler.beginStage();
        // Troll drops 6 and 4. Brute, charger and shield drop 4 and 3. Every other type drops 2
        // and 1.
        game.lootSpawner.spawnDrops(e.position, (
                e.type == Enemy.Type.TROLL) ? 6 : overdensity ? 4 : 2);
        game.lootSpawner.spawnPickups(e.position, (
                e.type == Enemy.Type.TROLL) ? 4 : overdensity ? 3 : 1, false);
        game.threatTracker.clear(e);
        game.armor.clear(e);
        HitchProfiler.endStage(19, t0);
        // Seekers always explode on death; brutes unless disarmed.
        if (e.type == Enemy.Type.SEEKER)
            explode(e.position, 2.6f, 45f, true);
        if (e.type == Enemy.Type.BRUTE
                && !game.enemyHooks.ordnance.isDisarmed(e))
            explode(e.position, 3.8f, 60f, true);
        game.modifiers.applyHitEffects(e.position, ModifierManager.NO_TARGET);
    }

    // -- Player combat ------------------------------------------------------

    void takeDamage(float dmg) {
        if (!game.isPlayerActive() || game.player.health <= 0 || game.player.invulnerableTime > 0) return;
        // God mode keeps the solo player from dropping below 20 health.
        if (game.sandbox.godMode && game.net == null && !DebugFlags.enabled
                && game.player.health - dmg < 20f) return;
        // The training ground revives a knocked-down player at the station's checkpoint instead.
        if (game.training.handleKnockdown(dmg)) return;
        final boolean fromEnv = game.attackerId < 0;
        int cause = damageCause();
        float dealt;
        // Hard-mode instagib from a real attacker sets dealt to 1000 and skips boss absorption and
        // hero modifiers.
        if (!fromEnv && game.hardMode && game.modifiers.isActive(ModifierManager.Modifier.INSTAGIB))
            dealt = 1000f;
        else {
            if (game.boss.isLockedDown()) return;
            dmg *= game.currentHero().damageTaken;
            dealt = game.heroStats.modifyIncoming(dmg, fromEnv);
            if (dealt <= 0f) return;
        }
        game.heroStats.hurtTracker.onHurt();
        if (game.ultimate != null) game.ultimate.onHitTaken();
        // Remember the last real attacker; environment damage forgets it after 5s.
        if (!fromEnv) {
            game.lastAttacker = game.attackerId;
            game.lastAttackTime = game.time;
        } else if (game.time - game.lastAttackTime > 5f) {
            game.lastAttacker = -1;
        }
        game.player.health -= dealt;
        CameraDelta lm = game.player.animator;
        // With bit 0x20 clear, a new flinch starts from the last hit direction, falling back to
        // behind the player's yaw. With it set, only the strength rises.
        if ((lm.flags & 0x20) == 0) {
            org.joml.Vector3f t = lm.hitDirection;
            float h2 = t.x * t.x + t.z * t.z;
            float dir = h2 > 1e-4f ? (float) Math.atan2(t.x, -t.z)
                    : game.player.yaw + (float) Math.PI;
            lm.flinch(dir, 0, dealt);
        } else {
            lm.range = Math.max(lm.range, dealt);
        }
        // 30 dealt damage fills rage from 0 to 1.
        game.rage = Math.min(1f, game.rage + dealt / 30f);
        game.adrenaline += dealt * 0.02f;
        game.audio.play(Effects.SoundEvent.HURT, 0.7f, 1f);
        if (game.player.health <= 0) {
            game.endRun();
            float finisherRes = Math.min(1f,
                    game.gameRules.finisherBonus);
            if (finisherRes > 0f) {
                game.audio.setGain(
                        8.0F * finisherRes, 1.2F);
                game.audio.concuss(0.6f * finisherRes);
            }
            game.feedback.visible = false;
            game.player.health = 0;
            game.state = Game.GameState.DEAD;
            recordDeath(cause, fromEnv);
            if (game.net != null) {
                game.respawnTimer = game.rules.respawnTime(
                        game.hardMode ? 3f : 5f);
                game.heroStats.onDeath();
                game.player.stopPull();
                // True when environment damage finished the player shortly after a real attacker
                // hit them.
                boolean ps = fromEnv && game.lastAttacker >= 0;
                boolean ui = game.deathInfo.canSkip();
                if (game.net.remote) {
                    game.net.sendDeath(game.lastAttacker, ps, inVoidWarp, cause, ui);
                } else {
                    game.net.reportKill(
                            0, game.lastAttacker, inVoidWarp ? null : new Vector3f(game.player.position), ps,
                            cause, ui);
                }
            } else {
                game.showDeath(false);
                game.heroStats.onSoloDeath();
            }
        }
    }

    /** Death cause code for the hit currently being applied. */
    int damageCause() {
        if (game.hitCause >= 0) return game.hitCause;
        // A foe's projectile names its thrower for the one hit (ProjectileSystem), as the death tip reads it.
        if (game.causeCode >= 0) return game.causeCode;
        final int weapon = game.attackType;
        if (game.attackerId >= 0) {
            // Checked in order: an explicit hitCause wins; then a local rocket not fired through a
            // remote aim; then weapons in the Weapon enum range or 64 to 69, returned as their own
            // code; anything else gives 100.
            if (game.attackerId == game.localPlayerId()
                    && game.caster == null
                    && weapon == Game.Weapon.ROCKET.ordinal())
                return 98;
            boolean ranged = weapon >= 0 && (weapon < Game.Weapon.values().length
                    || weapon >= 64
                    && weapon <= 69);
            return ranged ? weapon : 100;
        }
        // Without an attacker, attack type 66 maps to 93 and everything else to 100.
        return weapon == 66 ? 93
                : 100;
    }

    /** Populate the death info and death screen from the killing blow. */
    private void recordDeath(int cause, boolean fromEnv) {
        int attacker = game.lastAttacker;
        boolean head = game.sideHit
                || (!fromEnv && game.critical
                && game.caster != null);

        org.joml.Vector3f origin = null;
        RemotePlayer rp = (attacker >= 0 && game.net != null)
                ? game.net.getPlayer(attacker) : null;
        if (rp != null) {
            Hero ah = Hero.fromIndex(rp.heroSlot);
            game.deathInfo = new Game.DeathInfo(
                    attacker, rp.name, ah.color, rp.heroSlot, cause, head, rp.position.distance(game.player.position),
                    rp.health);
            origin = rp.position;
        } else {
            game.deathInfo = new Game.DeathInfo(-1, "", 0, 0, cause, head, 0, 0);
        }
        if (origin == null) {
            // No known attacker: place the source opposite the last hit direction.
            org.joml.Vector3f d = game.player.animator.hitDirection;
            float d2 = d.x * d.x + d.z * d.z;
            // Places the source one hitDirection length behind the player on the horizontal plane.
            // If that direction is near zero, origin stays null.
            if (d2 > 0.0001f) origin = new Vector3f(game.player.position).sub(d.x, 0, d.z);
        }
        // A void warp shows no death screen.
        if (inVoidWarp) {
            game.deathScreen.deactivate();
            return;
        }
        org.joml.Vector3f eye = new Vector3f();
        game.player.getEyePosition(eye);
        game.deathScreen.spawn(eye, game.player.velocity, origin, game.player.yaw, game.player.pitch,
                game.world.seed * 31L + game.seed * 7919L + (long) (game.time * 10));
    }

    /** Hero of a player by id. */
    Hero heroOf(int id) {
        if (id == game.localPlayerId()) return game.currentHero();
        RemotePlayer rp = game.net != null ? game.net.getPlayer(id) : null;
        // Unknown ids, and all remote ids when offline, fall back to BROKK.
        return rp != null ? Hero.fromIndex(rp.heroSlot) : Hero.BROKK;
    }

    // -- Explosions ---------------------------------------------------------

    /**
     * Explosion at a point: damages mobs and players in range and plays its effects.
     *
     * @param damage base damage at the centre
     * @param owned  whether the blast counts as the player's own
     */
    void explode(org.joml.Vector3f center, float radius, float damage, boolean owned) {
        explodeWithScale(center, radius, damage, owned, 1f);
    }

    void explodeWithScale(org.joml.Vector3f center, float radius, float damage,
                          boolean owned, float blastScale) {
        if (game.paused || game.isSpectating()) return;
        // Scaled first, so the carve, the reach and the player blast radius all use the scaled
        // value.
        radius *= game.heroStats.blastRadiusScale();
        long t0 = HitchProfiler.beginStage();
        game.craters
                .blastBlocks(center, radius * 0.7f * (game.modifiers.isActive(ModifierManager.Modifier.GLASS) ? 2 : 1),
                        2);
        game.worldSim.addCellSource(center, radius, false);
        HitchProfiler.endStage(16, t0);
        // Mobs are caught in a wider radius than players.
        float reach = radius * 1.7f;
        // Mob damage counts as the player's when any attacker or aim target is set, or the attack
        // type is not 66. Player damage uses the owned argument instead.
        boolean owned2 = game.attackerId >= 0 || game.caster != null
                || game.attackType != 66;
        if (owned2)
            game.shockwaves.spawn(center, reach, damage);
        // areaHit is saved and restored so nested calls do not leave it set.
        boolean wasLocal = game.heroStats.areaHit;
        game.heroStats.areaHit = true;
        for (Enemy m : game.enemies) {
            if (m.dead) continue;
            // Distance is measured from the mob's surface and clamped at 0. With reach 10 and d 4,
            // the mob takes 60% of the damage.
            float d = Math.max(0, m.position.distance(center) - m.type.radius);
            if (d < reach) {
                org.joml.Vector3f dir = directionTo(center, m.position);
                // A shield factor of 1.6 makes blasts drain shields faster than direct hits.
                damageMobCore(m, damage * (1f - d / reach), dir, 1.6f, owned2);
                m.momentum.fma(12.0f * (1.0f - d / reach), dir);
            }
        }
        game.heroStats.areaHit = wasLocal;
        // Local player
        if (game.isPlayerActive()) spawnBlastTo(game.localPlayerId(), game.player.position, game.player.getHeight(), center, radius, damage, owned);
        // Remote players
        if (game.net != null && !game.net.remote) {
            for (RemotePlayer rp : game.net.players.values()) {
                if (!rp.isSpawned() || !rp.isAlive()) continue;
                spawnBlastTo(rp.playerId, rp.position, rp.eyeHeight, center, radius, damage, owned);
            }
        }
        spawnExplosionEffects(center, radius, blastScale);
        if (game.isNetworked()) game.net.sendBlast(center, radius, blastScale);
    }

    private void spawnBlastTo(int tid, org.joml.Vector3f origin, float eyeHeight, org.joml.Vector3f center,
                              float radius, float damage, boolean killMarks) {
        org.joml.Vector3f chest = new Vector3f(origin).add(0, eyeHeight * 0.5f, 0);
        float dist = chest.distance(center);
        // Owned blasts reach 2.4 times the radius with quadratic falloff; other blasts reach 1.9
        // times with linear falloff. At t 0.5 that is 0.75 against 0.5.
        float R = radius * (killMarks ? 2.4f : 1.9f);
        if (dist >= R) return;
        float t = dist / R;
        float falloff = killMarks ? 1f - t * t : 1f - t;
        org.joml.Vector3f off = new org.joml.Vector3f(chest).sub(center);
        if (off.lengthSquared() < 1e-4f) off.set(0, 1, 0);
        // The push direction is tilted upward by 0.35 before renormalising. Owned blasts also push
        // 1.35 times harder horizontally.
        off.normalize().add(0, 0.35f, 0).normalize();
        // The player caught in their own blast: rocket jump.
        boolean rocketJump = killMarks && game.attackerId == tid;
        // Owned blasts deal damage only in hard mode, and never to the player who set them off.
        // Unowned blasts always deal damage.
        boolean selfDamage = !(killMarks && (!game.hardMode || rocketJump));
        org.joml.Vector3f impulse = killMarks ? new org.joml.Vector3f(off.x * (34f * falloff) * 1.35f,
                off.y * (34f * falloff), off.z * (34f * falloff) * 1.35f)
                : new org.joml.Vector3f(off).mul(11f * falloff);
        float dealt = selfDamage ? damage * falloff * (killMarks ? 0.5f : 0.8f) : 0f;
        if (killMarks && !rocketJump)
            dealt = game.rules.pvp.scaleDamage(game.attackerId, tid, dealt, impulse);
        dealt *= heroOf(tid).blastTaken;
        if (game.isNetworked()) {
            game.net.damageSync.report(
                    tid, game.attackerId, rollDamage(tid, dealt, tid != game.localPlayerId() || !killMarks),
                    game.attackType, center);
        }
        if (tid == game.localPlayerId()) {
            game.heroStats.blastTracker.trigger();
            // Downward speed is cancelled before the impulse, so a rocket jump is not damped by
            // falling.
            if (rocketJump && game.player.velocity.y < 0) game.player.velocity.y = 0;
            game.player.addImpulse(impulse.x, impulse.y, impulse.z);
            if (dealt > 0)
                if (game.parryTimer > 0f && !killMarks) onParry(center);
                else takeDamage(game.guarding ? blockDamage(dealt) : dealt);
        } else {
            RemotePlayer rp = game.net.getPlayer(tid);
            if (rp != null) game.net.sendProjectileFire(
                    rp, dealt, impulse, game.attackerId, center);
        }
    }

    /** Explosion sound and camera shake, picked by size and distance. */
    void playExplosionSound(org.joml.Vector3f center, float sizeFactor,
                            float powerFactor, float distFromSpawn) {
        int tier = sizeFactor < 3f ? 0 : sizeFactor < 4.3f ? 1 : 2;
        Effects.SoundEvent se = distFromSpawn > 120f ? Effects.SoundEvent.EXPLOSION_FAR
                : tier == 0 ? Effects.SoundEvent.EXPLOSION_SMALL
                : tier == 1 ? Effects.SoundEvent.EXPLOSION : Effects.SoundEvent.EXPLOSION_BIG;
        float vol = se == Effects.SoundEvent.EXPLOSION_FAR
                ? 0.9f * Math.min(1f, powerFactor + 0.3f) : Math.clamp(0.55f + 0.45f * powerFactor, 0.5f, 1f);
        game.playSound(se, center, vol, 0.94f + game.random.nextFloat() * 0.12f);
        // Larger blasts at mid distance add the distant boom.
        if (tier >= 1 && distFromSpawn > 45f && distFromSpawn <= 120f)
            game.playSound(Effects.SoundEvent.EXPLOSION_FAR, center,
                    0.75f * vol * Math.min(1f, (distFromSpawn - 45f) / 60f), 1f);
        // Camera shake scales with size and power; damped for close blasts shortly after the arena start.
        float shake = (tier == 0 ? 0.4f : tier == 1 ? 0.7f : 1.0f) * Math.min(1f, powerFactor + 0.2f);
        // Shake is cut to 30% for blasts within 8 units of spawn during the first 3s of the arena.
        if (game.time - game.spawnTime < 3f
                && game.spawnPos.distance(center) < 8f) shake *= 0.3f;
        game.shakeAt(center, 6f + sizeFactor * 0.5f, shake);
    }

    /** Explosion visuals: debris, fire and smoke sparks, dust, then the sound. */
    void spawnExplosionEffects(org.joml.Vector3f at, float power, float mult) {
        game.debris.spawn(at, power);
        game.sparks.burst(at.x, at.y, at.z,
                30, 15f, 0.55f, 0.38f, 0xff8a20, 1f, -2f);
        game.sparks.burst(at.x, at.y, at.z,
                20, 11f, 0.4f, 0.32f, 0xffd050, 1f, -1f);
        game.sparks.burst(at.x, at.y, at.z,
                10, 5f, 0.25f, 0.5f, 0xfff4c0, 1f, 0f);
        game.sparks.burst(at.x, at.y, at.z,
                22, 5f, 1.8f, 0.55f, 0xa89f92, 0f, -2.5f);
        game.dust.explosion(at, power);
        game.flashAt(at, power, 1f);
        float dist = game.spawnPos.distance(at);
        // Blasts of power 4.5 or more within 40 units of spawn trigger the alarms.
        if (power >= 4.5f && dist < 40f) game.enemyHooks.alarms.trigger(24, 0.5f);
        // Adrenaline gain is 1.2 at spawn and falls to 0 at 48 units.
        game.adrenaline += Math.max(0.0f, 1.2f - dist / 40f);
        // power is passed as the size factor and mult as the power factor.
        playExplosionSound(at, power, mult, dist);
    }

    /** Per-frame guard update: timers, the guard-press parry window, stamina and move speed. */
    void updateGuard(float dt) {
        game.parryTimer -= dt;
        game.dashCooldown -= dt;
        game.guardBrokenTimer -= dt;
        game.blockTimer -= dt;
        KeyBinding action = HeroManager.actionFor(game.currentHero());
        boolean held = game.input.isHeld(action);
        // A press opens a 0.22s parry window and a 0.45s cooldown, but not while the guard is
        // broken.
        if (game.input.wasPressed(action) && game.dashCooldown <= 0f && game.guardBrokenTimer <= 0f) {
            game.parryTimer = 0.22f;
            game.dashCooldown = 0.45f;
            game.audio.play(Effects.SoundEvent.DASH, 0.35f, 1.6f);
        }
        game.guarding = held && game.guardBrokenTimer <= 0f && game.guardStamina > 0f;
        if (!game.guarding) {
            // Stamina refills only while not guarding, at 0.3 per second. From empty that takes
            // about 3.3s.
            game.guardStamina = Math.min(1f, game.guardStamina + dt * 0.3f);
        }
        game.player.moveScale = (game.guarding ? 0.6f : 1f) * game.currentHero().speed;
    }

    /** Blocked hit: drains guard stamina (breaking the guard at zero) and returns the reduced damage. */
    float blockDamage(float dmg) {
        // 55 blocked damage drains a full stamina bar.
        game.guardStamina -= dmg / 55f;
        game.blockTimer = 0.12f;
        game.audio.play(Effects.SoundEvent.BLOCK, 0.7f, 1f);
        if (game.guardStamina <= 0f) {
            game.guardStamina = 0f;
            game.guardBrokenTimer = 1.5f;
            game.showNotice(Localization.get("popup.guardBroken"));
            game.audio.play(Effects.SoundEvent.CRASH, 0.5f, 1.5f);
        }
        return dmg * 0.3f;
    }

    /** Successful parry: brief invulnerability, resource and feedback. */
    void onParry(org.joml.Vector3f from) {
        game.blockTimer = 0.35f;
        // A successful parry leaves a short parry window open and resets the dash cooldown, so the
        // player can parry again straight away.
        game.parryTimer = 0.12f;
        game.dashCooldown = 0f;
        game.player.invulnerableTime = Math.max(game.player.invulnerableTime, 0.25f);
        game.heroStats.addCharge(5f);
        game.adrenaline += 0.35f;
        game.audio.play(Effects.SoundEvent.PARRY, 0.9f, 1f);
        if (from != null) game.sparks.burst(from.x, from.y, from.z,
                18, 10f, 0.35f, 0.12f, 0x9af0ff, 1f, 0f);
        if (game.messageTimer <= 0.6f)
            game.showMessage(Localization.get("popup.parry"), false);
        game.assists.onParry();
    }

    /** Parried projectile: sent back along the player's aim, now owned by the player. */
    void launchEntity(Projectile p) {
        org.joml.Vector3f dir = game.player.getAimDirection(new Vector3f());
        // Returned at 1.8 times its speed, with a floor of 45, from 1.2 units in front of the eye.
        float speed = Math.max(p.velocity.length() * 1.8f, 45f);
        p.velocity.set(dir).mul(speed);
        p.position.set(game.player.getEyePosition(new Vector3f())).fma(1.2f, dir);
        p.alive = true;
        p.stuck = true;
        p.model = null;
        // The radius triples on every parry of the same projectile.
        p.radius *= 3f;
        p.mass = 4f;
        p.owner = game.localPlayerId();
        onParry(p.position);
    }

    /** Projectile parried by a remote player: sent back along their look direction. */
    void launchEntityAt(Projectile p, RemotePlayer attacker) {
        org.joml.Vector3f dir = attacker.getLookDirection(new Vector3f());
        float speed = Math.max(p.velocity.length() * 1.8f, 45f);
        p.velocity.set(dir).mul(speed);
        p.position.set(attacker.getEyePosition(new Vector3f())).fma(1.2f, dir);
        p.alive = true;
        p.stuck = true;
        p.model = null;
        p.radius *= 3f;
        p.mass = 4f;
        p.owner = attacker.playerId;
        game.net.sendParry(attacker, p.position);
    }

    /** The stunned mob the player is aiming at, if any. */
    Enemy findAimedMob() {
        return findMobAlong(game.player.getEyePosition(new Vector3f()), game.player.getAimDirection(new Vector3f()));
    }

    /** Aim-assist target search: the nearest stunned mob along an aim line. */
    Enemy findMobAlong(org.joml.Vector3f from, org.joml.Vector3f dir) {
        Enemy best = null;
        float bestDist = Float.MAX_VALUE;
        for (Enemy e : game.enemies) {
            if (e.dead || !e.isStunned()) continue;
            org.joml.Vector3f to = new Vector3f(e.position).sub(from);
            float dist = to.length() - e.type.radius;
            // Range is measured from the mob's surface and scales with the hero's area scale.
            if (dist > 5.5f * game.heroStats.areaScale()) continue;
            // Within 2 units any direction counts. Beyond that the mob must lie within the aim
            // cone (dot 0.55).
            if (dist > 2f && to.normalize().dot(dir) < 0.55f) continue;
            if (dist < bestDist) {
                bestDist = dist;
                best = e;
            }
        }
        return best;
    }

    /**
     * Attack button: a miss swing when nothing is aimed at, otherwise the
     * lunge (or, while spectating, the pull of the aimed mob).
     */
    void performAttack() {
        org.joml.Vector3f from = game.player.getEyePosition(new Vector3f());
        org.joml.Vector3f dir = game.player.getAimDirection(new Vector3f());
        boolean aiming = findMobAlong(from, dir) != null || game.shockwaves.covers(from);
        if (!aiming) {
            game.targeting.swing.miss();
            return;
        }
        game.attackType = 64;
        game.aimTime = 1.0F;
        game.player.animator.flags |= 2;
        game.aimLock = 0.45f;
        if (game.isSpectating()) {
            if (game.shockwaves.covers(from)) return;
            Enemy tid = findMobAlong(from, dir);
            if (tid != null) {
                game.enemyHooks.pull(tid);
                game.feedback.onLunge();
                game.adrenaline += 0.4f;
            } else
                game.audio.play(
                        Effects.SoundEvent.LAND, 0.8f, 0.7f);
            return;
        }
        // The attacker is set only for the local lunge and cleared to -1 afterwards.
        game.attackerId = game.localPlayerId();
        performLunge(from, dir);
        game.attackerId = -1;
    }

    /**
     * A held melee let go: from 0.22 of charge (seconds held, at most 1) its blow strikes what stands
     * in front, as a remote player's charged melee does (knockbackMobBy); a tap only lunges.
     */
    void releaseMelee(float charge) {
        if (charge < 0.22f) return;
        game.attackType = 64;
        game.damageSource = 64;
        game.enemyHooks.impact.strike(game.player.getEyePosition(new Vector3f()),
                game.player.getAimDirection(new Vector3f()).normalize(), Math.min(1f, charge));
        game.damageSource = null;
    }

    /** Lunge kill: a stunned mob along the aim line is killed outright. */
    void performLunge(org.joml.Vector3f from, org.joml.Vector3f dir) {
        game.beginLunge();
        // beginLunge has already run when the shockwave check aborts the lunge.
        if (game.shockwaves.blocks(game.currentAttackerKey(), from)) return;
        Enemy t = findMobAlong(from, dir);
        if (t != null) {
            org.joml.Vector3f d = new Vector3f(t.position).sub(from).normalize();
            int rt = game.enemyHooks.lungeTint(
                    t, game.currentAttackerKey(), from);
            if (game.caster == null) {
                // The lunge bonus and feedback apply only when no remote shooter is set.
                game.score += 200;
                game.adrenaline += 0.4f;
                game.feedback.onLunge();
            }
            // The kill goes straight to handleDeath and bypasses shields, armor and the damage
            // bookkeeping in damageMobCore.
            t.health = 0.0F;
            t.momentum.set(d).mul(400.0F);
            // The glory move's kind holds only for the effects spawned by this death.
            game.enemyHooks.spawnTint = rt;
            // The kill is the melee's (64) for those who read the damage source (the training ground's glory).
            game.damageSource = 64;
            handleDeath(t);
            game.damageSource = null;
            game.enemyHooks.spawnTint = 0;
            game.assists.onLungeKill(t, game.currentAttackerKey());
            game.heroStats.onLungeKill(t, game.currentAttackerKey());
            return;
        }
        game.targeting.swing.whiff(from, dir);
    }


    // -- The multiplayer session's entry points (host: a client's shots; client: the host's verdicts) --

    /** A hit on a boss's body: the boss in the fight flinches away from it. */
    private void bossHit(Enemy e, org.joml.Vector3f kb) {
        BossBase boss = game.boss.activeBoss;
        if (boss != null && game.boss.isFighting()) boss.beginHit(new Vector3f(e.position).sub(kb), 0);
    }

    /** A boss's body dying ends the fight through the boss controller, which scores it once. */
    private boolean bossKill(Enemy e) {
        if (!e.boss || !game.boss.isFighting()) return false;
        game.boss.kill(new Vector3f(e.position));
        return true;
    }

    /** The local player is in a fight: its hit chain is running, or an attacker hurt it within the last 5 s. */
    boolean isEngaged() {
        return game.comboTimer > 0f || game.lastAttacker >= 0 && game.time - game.lastAttackTime < 5f;
    }

    /** Powerups of the local player the host granted (quad damage, haste) and the player carrying the match's flag (-1 none). */
    boolean quadDamage, haste;
    int bearerId = -1;

    /** Host: a client's hitscan shot from origin towards end, resolved as its weapon in hand. */
    void trace(RemotePlayer shooter, org.joml.Vector3f origin, org.joml.Vector3f end, float distance) {
        org.joml.Vector3f dir = new org.joml.Vector3f(end).sub(origin);
        if (dir.lengthSquared() < 1e-8f) return;
        game.weaponCtl.fireWeapon(shooter, shooter.weaponIndex, origin, dir.normalize(), 0f, false, false);
    }

    /** Rounds left in the local player's weapon in hand; -1 for a weapon without ammo. */
    int ammo() {
        return game.selectedWeapon.usesAmmo() ? game.ammo[game.selectedWeapon.ordinal()] : -1;
    }

    /** Client: the host's verdict that the local player was hit by attacker (-1 none), taken as a hit here. */
    void hit(float damage, org.joml.Vector3f knockback, int attacker, org.joml.Vector3f from, int ammoLeft, boolean unlimited) {
        applyHit(damage, new org.joml.Vector3f(knockback), attacker, from);
    }

    /** Client: the host moves the local player (the session's teleport). */
    void knockback(org.joml.Vector3f position) {
        game.player.resetTo(position.x, position.y, position.z);
    }

    /** Client: an explosion the host resolved, shown here. */
    void blast(org.joml.Vector3f center, float radius, float scale) {
        spawnExplosionEffects(center, radius, scale);
    }

    /** Client: an enemy the host killed: the kill's tallies and effects. */
    void enemyKilled(Enemy e, int cause) {
        e.dead = true;
        killMobWith(e, cause);
    }

    void setPowerups(boolean quad, boolean haste) {
        this.quadDamage = quad;
        this.haste = haste;
    }

    void setBearer(int playerId) {
        bearerId = playerId;
    }

    /** Client: the host gave the local player the weapon game.grantedWeapon with ammo rounds (a heavy grant fills it). */
    void grantWeapon(boolean heavy, int ammo) {
        Game.Weapon w = Game.Weapon.byIndex(game.grantedWeapon);
        if (w == null) return;
        if (!Loadout.contains(game.loadout, w)) {
            // A free slot, else the slot of the weapon in hand, else the first.
            int slot = java.util.Arrays.asList(game.loadout).indexOf(null);
            if (slot < 0) slot = Math.max(0, java.util.Arrays.asList(game.loadout).indexOf(game.selectedWeapon));
            game.loadout[slot] = w;
        }
        if (w.usesAmmo())
            game.ammo[w.ordinal()] = heavy ? AmmoRules.maxAmmoFor(game, w) : Math.min(AmmoRules.maxAmmoFor(game, w), game.ammo[w.ordinal()] + ammo);
        Game.Weapon previous = game.selectedWeapon;
        game.selectedWeapon = w;
        game.onWeaponSwitched(previous);
    }

    // -- The parts of the game that hits and kills report to (the hub fields of the same names) --

    /** Debug switches: -Dcragnarok.debug=true lets god mode drop the player below its floor. */
    static final class DebugFlags {
        static final boolean enabled = Boolean.getBoolean("cragnarok.debug");
    }

    /** Counts one kind of event and the game time it last happened. */
    static final class Tally {
        private final Game game;
        int count;
        float lastTime = -1f;

        Tally(Game game) { this.game = game; }

        void record(Enemy e) { mark(); }
        void onHurt() { mark(); }
        void trigger() { mark(); }

        private void mark() {
            count++;
            lastTime = game.time;
        }
    }

    /** The local hero's combat modifiers and procs (the run's, while one is on) and its tallies. */
    static final class HeroStats {
        private final Game game;
        final Tally killTracker, hurtTracker, blastTracker;
        /** Set while an explosion's damage is being dealt. */
        boolean areaHit;
        int kills, eliteKills, lungeKills, deaths;

        HeroStats(Game game) {
            this.game = game;
            killTracker = new Tally(game);
            hurtTracker = new Tally(game);
            blastTracker = new Tally(game);
        }

        private boolean inRun() {
            return game.match != null && game.match.isActive();
        }

        /** The run hero's shot damage (weapon tier, crits, runes) against e. */
        float modifyOutgoing(Enemy e, float dmg) {
            return game.match != null ? game.match.applyOutgoingDamage(e, dmg) : dmg;
        }

        /** The damage the run hero actually takes (armour, saves); unchanged outside a run. */
        float modifyIncoming(float dmg, boolean fromEnv) {
            return game.match != null ? game.match.takeDamage(dmg, fromEnv) : dmg;
        }

        /** The run's on-hit procs (lifesteal, burn, knockback, chains); the local player's hits fill the ultimate. */
        void onDamageDealt(Enemy e, float dmg, Vector3f kb) {
            if (game.match != null) game.match.onHit(e, dmg, kb);
            if (game.caster == null && game.ultimate != null) game.ultimate.tickCharge();
        }

        /** A kill: the run's kill procs (the silver orbs drop through lootSpawner). */
        void onKill(Enemy e, int attackerKey, boolean critical) {
            if (attackerKey == game.localPlayerId()) {
                kills++;
                if (game.ultimate != null) game.ultimate.onKill();
            }
            if (inRun()) game.match.onEnemyKilled(e, attackerKey, critical);
        }

        void onLungeKill(Enemy e, int attackerKey) {
            if (attackerKey == game.localPlayerId()) lungeKills++;
            if (inRun()) game.match.onEnemyKilled(e, attackerKey, false);
        }

        void onEliteKill() { eliteKills++; }

        /** Down in a multiplayer run: the run's revive rules take over. */
        void onDeath() {
            deaths++;
            if (inRun()) game.match.onHeroDown(game.localPlayerId());
        }

        void onSoloDeath() { deaths++; }

        /** Ultimate charge. */
        void addCharge(float amount) {
            if (game.ultimate != null) game.ultimate.charge(amount);
        }

        /** Reach of the hero's melee: its bulk. */
        float areaScale() {
            return game.currentHero().bulk;
        }

        /** Blast radius: Thor's gift makes the run hero's blasts bigger. */
        float blastRadiusScale() {
            return inRun() ? game.match.currentStats().thorMult : 1f;
        }
    }

    /** How enemies answer the player's melee and blasts. */
    static final class EnemyHooks {
        private final Game game;
        final Impact impact = new Impact();
        final Ordnance ordnance = new Ordnance();
        final Alarms alarms = new Alarms();
        /** The glory move of the lunge kill whose death effects are now spawning, 0 for none. */
        int spawnTint;

        EnemyHooks(Game game) { this.game = game; }

        /** Kills the game handles itself: an enemy already removed from the world scores nothing. */
        boolean overrideKill(Enemy e, int killType) {
            return e.removed;
        }

        /** A lunge drags the stunned enemy towards the player. */
        void pull(Enemy e) {
            Vector3f toward = horizontalDirectionTo(e.position, game.player.position);
            e.velocity.fma(12f, toward).add(0f, 3f, 0f);
        }

        /** A lunge kill starts a glory move on the enemy (the spectacle's spawnAttack); its kind, 0 without the spectacle layer. */
        int lungeTint(Enemy e, int attackerKey, Vector3f from) {
            return game.spectacle != null ? game.spectacle.spawnAttack(e, attackerKey, from) : 0;
        }

        /** A heavy remote melee: enemies in front of origin along dir within the lunge reach take a blow. */
        final class Impact {
            void strike(Vector3f origin, Vector3f dir, float strength) {
                for (Enemy e : new java.util.ArrayList<>(game.enemies)) {
                    if (e.dead) continue;
                    Vector3f to = new Vector3f(e.position).sub(origin);
                    float dist = to.length();
                    if (dist > PlayerController.LUNGE_HIT_DISTANCE + e.type.radius || dist > 1e-4f && to.div(dist).dot(dir) < 0.3f) continue;
                    game.combat.damageMob(e, 60f * strength, new Vector3f(dir).mul(8f * strength).add(0f, 3f, 0f));
                }
            }
        }

        /** Brutes carry ordnance that blows on death unless it is frozen solid. */
        final class Ordnance {
            boolean isDisarmed(Enemy e) {
                return e.frozen;
            }
        }

        /** A big blast near the spawn wakes the enemies up: up to count of them act within delay seconds. */
        final class Alarms {
            void trigger(int count, float delay) {
                for (Enemy e : game.enemies) {
                    if (count-- <= 0) break;
                    if (e.dead) continue;
                    e.wanderTimer = 0f;
                    e.actionTimer = Math.min(e.actionTimer, delay);
                }
            }
        }
    }

    /** The hit marker, the critical window a combo opens and the lunge flash the HUD shows. */
    static final class Feedback {
        float hitMarker, critWindow, lungeFlash;
        /** The crosshair feedback shows (hidden once the player is down). */
        boolean visible = true;

        void onHit() { hitMarker = 0.2f; visible = true; }
        void onCombo() { critWindow = 1.5f; }
        void onLunge() { lungeFlash = 0.4f; hitMarker = 0.3f; }

        void update(float dt) {
            hitMarker = Math.max(0f, hitMarker - dt);
            critWindow = Math.max(0f, critWindow - dt);
            lungeFlash = Math.max(0f, lungeFlash - dt);
        }
    }

    /** Damage each player dealt to each enemy; a kill gives an assist to the others who hurt it. */
    static final class Assists {
        private final Game game;
        private final java.util.Map<Enemy, java.util.Map<Integer, Float>> damage = new java.util.HashMap<>();
        final java.util.Map<Integer, Integer> assists = new java.util.HashMap<>();
        int parries;

        Assists(Game game) { this.game = game; }

        void addDamage(Enemy e, int attackerKey, float dmg) {
            if (dmg > 0f) damage.computeIfAbsent(e, k -> new java.util.HashMap<>()).merge(attackerKey, dmg, Float::sum);
        }

        void onKill(Enemy e, int killerKey, boolean critical) {
            java.util.Map<Integer, Float> dealt = damage.remove(e);
            if (dealt == null) return;
            for (int id : dealt.keySet()) if (id != killerKey) assists.merge(id, 1, Integer::sum);
        }

        void onLungeKill(Enemy e, int killerKey) { onKill(e, killerKey, false); }

        void onParry() { parries++; }

        int assistsOf(int playerId) { return assists.getOrDefault(playerId, 0); }

        void clear() {
            damage.clear();
            assists.clear();
            parries = 0;
        }
    }

    /** Kills by kill type, combos and criticals of the local player. */
    static final class ScoreBoard {
        private final Game game;
        final java.util.Map<Integer, Integer> killsByType = new java.util.HashMap<>();
        int combos, criticalCombos;

        ScoreBoard(Game game) { this.game = game; }

        void recordKill(Enemy e, int killType) { killsByType.merge(killType, 1, Integer::sum); }

        void onCombo(boolean critical) {
            combos++;
            if (critical) criticalCombos++;
        }

        /** Who the kill being resolved counts for. */
        int killerOf(Enemy e) { return game.currentAttackerKey(); }
    }

    /** Damage the player dealt to each live enemy (which foe hurts most). */
    static final class ThreatTracker {
        final java.util.Map<Enemy, Float> threat = new java.util.HashMap<>();

        void addThreat(Enemy e, float dmg) { if (dmg > 0f) threat.merge(e, dmg, Float::sum); }
        void clear(Enemy e) { threat.remove(e); }
        float threatOf(Enemy e) { return threat.getOrDefault(e, 0f); }
    }

    /** Enemy armour: it takes half of each hit until it is worn through. */
    static final class Armor {
        float absorb(Enemy e, float dmg, boolean fromPlayer) {
            if (e.armor <= 0f || dmg <= 0f) return dmg;
            float taken = Math.min(e.armor, dmg * 0.5f);
            e.armor -= taken;
            return dmg - taken;
        }

        void clear(Enemy e) { e.armor = 0f; }
    }

    /** Kills by enemy type in this world. */
    static final class KillStats {
        final java.util.Map<Enemy.Type, Integer> kills = new java.util.EnumMap<>(Enemy.Type.class);

        void record(Enemy e) { kills.merge(e.type, 1, Integer::sum); }
    }

    /** The last hits dealt to enemies: raw damage, damage that got through and whether it was critical. */
    static final class HitLog {
        static final int SIZE = 32;
        record Hit(Enemy enemy, float raw, float dealt, boolean critical) { }
        final java.util.ArrayDeque<Hit> hits = new java.util.ArrayDeque<>();

        void record(Enemy e, float raw, float dealt, boolean critical) {
            if (hits.size() == SIZE) hits.removeFirst();
            hits.addLast(new Hit(e, raw, dealt, critical));
        }
    }

    /** Silver and weapon boxes an enemy leaves: silver orbs while a run is on, else weapon pickups. */
    static final class LootSpawner {
        private final Game game;

        LootSpawner(Game game) { this.game = game; }

        void spawnDrops(Vector3f at, int weight) {
            if (game.match != null && game.match.isActive()) game.match.spawner.spawn(at, weight);
        }

        void spawnPickups(Vector3f at, int count, boolean roundRobin) {
            if (game.loot != null) game.loot.spawnWeaponDrops(at, count, roundRobin);
        }
    }

    /** A time freeze stops all hits on the player while its seconds run. */
    static final class TimeFreeze {
        float remaining;

        boolean isActive() { return remaining > 0f; }
        void start(float seconds) { remaining = Math.max(remaining, seconds); }
        void update(float dt) { remaining = Math.max(0f, remaining - dt); }
    }

    /** The rules of the match now running: PvP damage, respawns, ammo caps, healing. */
    static final class GameRules {
        private final Game game;
        final Pvp pvp = new Pvp();
        /** Difficulty step of the run (0 easiest). */
        int difficulty;
        /** How strongly a finisher death echoes in the mix (0..1). */
        float finisherBonus;

        GameRules(Game game) { this.game = game; }

        /** How far drops are pulled towards the player. */
        static final class MagnetProfile {
            final float magnetScale;

            MagnetProfile(float magnetScale) { this.magnetScale = magnetScale; }
        }

        MagnetProfile magnetProfile() {
            return new MagnetProfile(game.match != null && game.match.isActive() ? game.match.currentStats().pickupRadius : 1f);
        }

        boolean isHardMode() { return game.hardMode; }

        /** Rounds a weapon holds: the run hero's (tiers, items) while a run is on. */
        int ammoCap(Game.Weapon weapon) {
            return game.match != null ? game.match.getMaxAmmo(weapon) : AmmoRules.maxAmmoFor(game, weapon);
        }

        /** Seconds to respawn: the base, longer in hard mode, as the running mode sets it (GameSession.getAltitude). */
        float respawnTime(float base) {
            float delay = game.hardMode ? base * 1.5f : base;
            return game.gameSession != null ? game.gameSession.getAltitude(delay) : delay;
        }

        float maxHealth(int playerId) {
            return game.match != null ? game.match.getHealthOf(playerId)
                    : playerId == game.localPlayerId() ? game.player.maxHealth : 100f;
        }

        void heal(float amount) {
            if (game.match != null) game.match.heal(amount);
            else if (game.player.health > 0f) game.player.health = Math.min(game.player.maxHealth, game.player.health + amount);
        }

        /** Damage between players: none between the players of a co-op match (a versus match sets game.pvpMode, see WorldFlow). */
        final class Pvp {
            float scaleDamage(int shooterId, int targetId, float dmg, Vector3f point) {
                if (shooterId < 0 || shooterId == targetId) return dmg;
                return game.pvpMode ? dmg : 0f;
            }

            /** A player's own blast counts as its own rocket (98); otherwise the hit keeps its cause. */
            int causeFor(int shooterId, int targetId) {
                return shooterId >= 0 && shooterId == targetId ? 98 : -1;
            }
        }
    }

    /** The local player's guard as a hull round the body: it stops projectiles, and a parry sends a thrown rock back. */
    static final class GuardHull {
        /** Radius of the hull round the chest. */
        static final float RADIUS = 1.0f;
        private final Game game;

        GuardHull(Game game) { this.game = game; }

        private boolean up() {
            return game.isPlayerActive() && game.player.health > 0f && (game.guarding || game.parryTimer > 0f);
        }

        private Vector3f chest() {
            return new Vector3f(game.player.position).add(0f, game.player.getHeight() * 0.5f, 0f);
        }

        /** Distance along dir at which the ray from pos meets the hull within maxDistance, else -1. */
        float shieldHitDistance(Vector3f pos, Vector3f dir, float maxDistance) {
            if (!up()) return -1f;
            float t = WeaponController2.raySphere(pos, dir, chest(), RADIUS);
            return t >= 0f && t <= maxDistance ? t : -1f;
        }

        /** A thrown rock meeting the hull this step before anything else: a parry sends it back, a guard drops it. */
        boolean deflect(Projectile rock, Vector3f dir, float maxDistance, float hitDistance, float dt) {
            float t = shieldHitDistance(rock.position, dir, Math.min(maxDistance, hitDistance));
            if (t < 0f || rock.owner == game.localPlayerId()) return false;
            if (game.parryTimer > 0f) {
                game.combat.launchEntity(rock);
            } else {
                rock.position.fma(t, dir);
                rock.velocity.set(dir).mul(-2f).add(0f, 2f, 0f);
                game.combat.blockDamage(rock.radius);
            }
            return true;
        }
    }

    /** Loose stones lying in the world (x, y, z, size, tile id): the force grip and the stone weapon take them. */
    static final class Stones {
        private final java.util.List<float[]> stones = new java.util.ArrayList<>();
        /** Stones lying now. */
        int count;

        void add(float x, float y, float z, float size, int tile) {
            stones.add(new float[]{x, y, z, size, tile});
            count = stones.size();
        }

        float[] get(int index) {
            return stones.get(index);
        }

        /** The nearest stone the ray from origin along dir meets within maxDistance, or -1. */
        int raycast(Vector3f origin, Vector3f dir, float maxDistance) {
            int best = -1;
            float bestT = maxDistance;
            for (int i = 0; i < stones.size(); i++) {
                float[] s = stones.get(i);
                float t = WeaponController2.raySphere(origin, dir, new Vector3f(s[0], s[1], s[2]), s[3]);
                if (t >= 0f && t <= bestT) { bestT = t; best = i; }
            }
            return best;
        }

        void removeNear(Vector3f center, float radius) {
            stones.removeIf(s -> center.distance(s[0], s[1], s[2]) < radius);
            count = stones.size();
        }

        void clear() {
            stones.clear();
            count = 0;
        }
    }

    /** How hard each player hits: humans at full, bots by their skill; it also tallies the hits that land on enemies. */
    static final class DamageScale {
        private final Game game;
        /** Player hits that landed on enemies. */
        int hits;

        DamageScale(Game game) { this.game = game; }

        /** Damage factor of a player's hits: 1 for a human, 0.55 to 1 for a bot by its skill. */
        float multiplierFor(int playerId) {
            if (game.bots == null || !game.bots.hasBot(playerId)) return 1f;
            return 0.55f + 0.15f * game.bots.skill.ordinal();
        }

        int localIndex() {
            return game.localPlayerId();
        }

        void recordHit(Enemy e) {
            hits++;
        }
    }

    /** The other players' hit chains (their variety count), kept for the seconds a combo lasts. */
    static final class ComboTracker {
        private final Game game;
        /** Game time each remote player's chain runs out, by id. */
        private final java.util.Map<Integer, Float> until = new java.util.HashMap<>();

        ComboTracker(Game game) { this.game = game; }

        /** A remote player's hit in a chain (a boss hit): its chain grows, up to 4. */
        void applyCombo(RemotePlayer player, boolean critical, boolean grand) {
            player.varietyCount = Math.min(4, Math.max(1, player.varietyCount) + 1);
            until.put(player.playerId, game.time + 7f);
        }

        /** Chains whose seconds ran out fall back to 1. */
        void refresh() {
            for (var it = until.entrySet().iterator(); it.hasNext(); ) {
                var entry = it.next();
                if (entry.getValue() > game.time) continue;
                RemotePlayer player = game.session != null ? game.session.getPlayer(entry.getKey()) : null;
                if (player != null) player.varietyCount = 1;
                it.remove();
            }
        }
    }

    /** The variety bonus: switching between attack types in a chain. */
    static final class Variety {
        private final Game game;

        Variety(Game game) { this.game = game; }

        /** Bonus steps of the chain now running: one per step past the second. */
        int bonusCount() { return Math.max(0, game.varietyCount - 2); }

        int bonusScore() { return 100 * bonusCount(); }

        String bonusLabel() { return bonusCount() > 0 ? Localization.translate("popup.variety4") : ""; }
    }

    // The held weapon on the local body and the players' marks, as the entity pass (CraftRenderer) reads them
    /** The local body carries its weapon in the third-person view (the first-person view model draws it otherwise). */
    boolean hasWeapon() {
        return game.thirdPerson;
    }

    final HeldWeapon weapon = new HeldWeapon();
    final Marks marks = new Marks();

    /** The weapon in the local body's hands. */
    final class HeldWeapon {
        /** The pose takes the weapon's swing and recoil. */
        void apply(org.example.cloth.Pose.CameraPose pose) {
            game.weapons.fillRenderState(game.localPlayerId(), pose, game.selectedWeapon, game.bodyRenderer.modelState);
        }

        /** Draws the weapon in the posed body's hands, as a remote body's is drawn (the held item's model at its weapon bone). */
        void draw(org.example.cloth.Pose pose) {
            game.poseAnimator.finish(pose, -1, game.selectedWeapon, null);
        }
    }

    /** What the session marks on each remote player: tracked, flagged, shown or hidden, its marker colour. */
    final class Marks {
        private RemotePlayer player(int id) {
            return game.session != null ? game.session.getPlayer(id) : null;
        }

        /** Already tracked, so not a target to pick. */
        boolean lockedOn(int id) {
            RemotePlayer p = player(id);
            return p != null && p.tracked;
        }

        boolean isTargeted(int id) {
            RemotePlayer p = player(id);
            return p != null && p.flagged;
        }

        /** 1 = always shown, 0 = hidden by the host, -1 = no override. */
        int overrideState(int id) {
            RemotePlayer p = player(id);
            if (p != null && p.alwaysShown) return 1;
            return game.session != null && game.session.hiddenIds.contains(id) ? 0 : -1;
        }

        /** The player's marker colour where it has one, else tint. */
        int tintFor(int id, int tint) {
            RemotePlayer p = player(id);
            return p != null && p.markerColor != 0 ? p.markerColor : tint;
        }
    }
}
