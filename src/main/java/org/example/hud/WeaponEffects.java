package org.example.hud;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.example.audio.Effects;
import org.example.render.SparkField;
import org.joml.Vector3f;

/**
 * Weapon tiers and the extra on-hit effect of each maxed weapon: status timers, queued
 * blasts, seed fields, the grapple latch and the tier glow drawn on the held weapon.
 */
final class WeaponEffects {
    // ---------- tier tables ----------
    private static final Map<Game.Weapon, String> tiers = new EnumMap<>(Game.Weapon.class);

    /** The extra effect of a maxed weapon, one per weapon. */
    interface Effect {
        /** Apply the extra effect of a hit for damage {@code d} on {@code e}; does nothing by default. */
        default void apply(WeaponEffects fx, Building o, Enemy e, float d, Vector3f dir) {
        }
    }

    private static final Map<Game.Weapon, Effect> effects = new EnumMap<>(Game.Weapon.class);

    static {
        // Every weapon here gets a tier-4 key and a null effect first, and the puts below then
        // replace the null for four of them. If this loop ran after those puts, the nulls would
        // wipe them out. EnumMap accepts null values.
        for (Game.Weapon w : new Game.Weapon[]{Game.Weapon.RIFLE, Game.Weapon.SHOTGUN, Game.Weapon.ROCKET,
                Game.Weapon.SNIPER, Game.Weapon.HORN, Game.Weapon.FORCE, Game.Weapon.CHAIN, Game.Weapon.SEED,
                Game.Weapon.STONE, Game.Weapon.GRAPPLE}) register(w, "tier4." + w.name().toLowerCase(Locale.ROOT), null);
        effects.put(Game.Weapon.RIFLE, new Effect() {
            @Override
            public void apply(WeaponEffects fx, Building o, Enemy e, float d, Vector3f dir) {
                // every 5th hit chains to two more enemies
                if (++o.shotCount % 5 == 0) fx.chainLightning(e, o.ownerId, 25, 2, 11f, 0x9AF0FF);
            }
        });
        // Buckshot marks the target for 2s
        effects.put(Game.Weapon.SHOTGUN, new Effect() {
            @Override
            public void apply(WeaponEffects fx, Building o, Enemy e, float d, Vector3f dir) {
                fx.markTarget(e, o.ownerId, 2f);
            }
        });
        // Sniper rounds leave a small queued blast at the target
        effects.put(Game.Weapon.SNIPER, new Effect() {
            @Override
            public void apply(WeaponEffects fx, Building o, Enemy e, float d, Vector3f dir) {
                fx.queueBlast(e.pos, o.ownerId, 2.4f, 60f, 0.05f);
            }
        });
        // Lightning Gun: each hit chains to two more enemies
        effects.put(Game.Weapon.CHAIN, new Effect() {
            @Override
            public void apply(WeaponEffects fx, Building o, Enemy e, float d, Vector3f dir) {
                fx.chainLightning(e, o.ownerId, 25, 2, 12f, 0xC9D3E0);
            }
        });
    }

    /**
     * Both maps get an entry, so a weapon registered with a null effect still has a tier cap of 4
     * but makes fire() return early.
     */
    static void register(Game.Weapon w, String tier2Key, Effect e) {
        tiers.put(w, tier2Key);
        effects.put(w, e);
    }

    static int tierCap(Game.Weapon w) {
        // Weapons with a tier-4 key cap at 4, and all others cap at 3.
        return tiers.containsKey(w) ? 4 : 3;
    }

    /** 1.0 at level I, +20% per level above it. */
    static float levelScale(int lv) {
        // The level is clamped to at least 1. For example, level 3 gives 1.4 and level 0 gives
        // 1.0.
        return 1f + 0.20f * (Math.max(1, lv) - 1);
    }

    /** 1.0 at level I, +25% per level above it. */
    static float levelRate(int lv) {
        // For example, level 3 gives 1.5.
        return 1f + 0.25f * (Math.max(1, lv) - 1);
    }

    static String toRoman(int n) {
        // Anything below 1 reads "I", and anything above 4 reads "IV".
        return n <= 1 ? "I" : n == 2 ? "II" : n == 3 ? "III" : "IV";
    }

    static String tierLabel(Game.Weapon w) {
        String t = tiers.get(w);
        return t == null ? "" : org.example.Localization.translate(t);
    }

    static int tierColor(int tier) {
        // Tier 2 and below share one colour.
        return tier >= 4 ? 0xFFC040 : tier == 3 ? 0x8A9AFF : 0x6AE8FF;
    }

    // seed fields: {x, y, z, ownerId, seconds left}
    private final List<float[]> hazards = new ArrayList<>();

    final RunManager run;
    final Game world;

    WeaponEffects(RunManager run) {
        this.run = run;
        this.world = run.game;
    }

    /** True when the hero of {@code ownerId} has {@code weapon} maxed. */
    boolean isActive(int ownerId, Game.Weapon weapon) {
        Building own = run.heroById(ownerId);
        return own != null && run.isActive() && MissionManager.isMaxed(own, weapon);
    }

    /** Apply the extra effect of the weapon in the current slot when the shooter has it maxed. */
    void fire(Building shooter, Enemy e, float weaponDamage, Vector3f dir) {
        int slot = world.weaponSlot;
        if (slot < 0 || slot >= Game.Weapon.values().length) return;
        Game.Weapon primary = Game.Weapon.values()[slot];
        if (!MissionManager.isMaxed(shooter, primary)) return;
        Effect eff = effects.get(primary);
        if (eff == null) return;
        // The flag stays set for the whole apply and is cleared in finally, so a throwing effect
        // cannot leave it set.
        run.suppressProcs = true;
        try {
            eff.apply(this, shooter, e, weaponDamage, dir);
        } finally {
            run.suppressProcs = false;
        }
    }

    /** Mark an enemy for {@code seconds}; a marked enemy takes damage on every pulse. */
    void markTarget(Enemy e, int ownerId, float seconds) {
        if (e.dead) return;
        // Taking the max means a shorter re-mark never cuts a longer mark, but the latest marker
        // always takes over as the damage source.
        e.statusTimer = Math.max(e.statusTimer, seconds);
        e.sourceId = ownerId;
    }

    /** Tick the marks and the seed fields. */
    void update(float dt) {
        // The timer resets to zero instead of subtracting 0.5, so any overshoot is dropped and
        // damage comes at most once per 0.5s.
        boolean pulse = (pulseTimer += dt) >= 0.5f;     // damage tick boundary
        if (pulse) pulseTimer = 0f;
        // marked enemies: sparks, and damage on each pulse in the marker's context
        for (Enemy e : world.enemies) {
            if (e.statusTimer <= 0f || e.dead) continue;
            e.statusTimer -= dt;
            if (world.random.nextFloat() < 0.5f) {
                world.particles.emit(e.pos.x + (world.random.nextFloat() - 0.5f) * e.shape.radius,
                        e.pos.y + world.random.nextFloat() * e.shape.halfHeight,
                        e.pos.z + (world.random.nextFloat() - 0.5f) * e.shape.radius,
                        0, 2.5f, 0, 0.45f, 0.16f, world.random.nextBoolean() ? 0xFF8A2A : 0xFFD040, 1f, -2f, 0f);
            }
            // A pulse deals 5 damage with the marker set as the focused owner. Over a 2s mark that
            // is about 4 pulses, or 20 damage.
            if (pulse) runInContext(e.sourceId, 66,
                    () -> world.combat.damageMobCore(e, 5f, new Vector3f(0, 1, 0), 1f, true));
        }
        // seed fields: heroes standing within 5 units are healed
        hazardTimer += dt;
        if (hazardTimer >= 0.25f) {
            for (float[] hz : hazards) {
                hz[4] -= hazardTimer;
                for (Building o : run.heroesById.values()) {
                    Vector3f p = positionOf(o.ownerId);
                    if (p == null || o.down) continue;
                    if (p.distance(hz[0], hz[1], hz[2]) < 5f)
                        run.healHero(o, 5f * hazardTimer);
                }
                world.particles.emit(hz[0] + (world.random.nextFloat() - 0.5f) * 5f, hz[1] + 0.3f,
                        hz[2] + (world.random.nextFloat() - 0.5f) * 5f, 0, 1.5f, 0, 1.2f, 0.12f, 0x9AFF7A, 1f, -0.5f, 0f);
            }
            // Expired fields are removed after the loop because removing during the for-each would
            // throw ConcurrentModificationException. A field that runs out this tick still awards
            // its last share.
            hazards.removeIf(hz -> hz[4] <= 0f);
            hazardTimer = 0f;
        }
    }

    /** A player's live position: the local controller for the local player, else its remote unit; null if none. */
    Vector3f positionOf(int ownerId) {
        // The local player counts only while its health is above zero, so a local hero at zero
        // health gets no field healing.
        if (ownerId == world.localUnitId()) return world.localController.health > 0f ? world.localController.position : null;
        RemotePlayer u = world.session != null ? world.session.getPlayer(ownerId) : null;
        return u != null && u.isAlive() ? u.position : null;
    }

    private float hazardTimer;
    private float pulseTimer;
    private boolean grappleLatched;

    /**
     * Run {@code mechanic} with the world's focused unit, focused id and weapon slot set for
     * {@code ownerId} and {@code slot}, and the run's procs suppressed; all are restored afterwards.
     */
    void runInContext(int ownerId, int slot, Runnable mechanic) {
        // The saved values go back in finally, so nested calls, such as chain lightning inside
        // fire(), return to the outer caller's context and not to a blank one.
        RemotePlayer save = world.focusedUnit;
        int saveId = world.focusedId, saveSlot = world.weaponSlot;
        boolean saveDisabled = run.suppressProcs;
        // the local owner has no remote unit to focus
        world.focusedUnit = world.session != null && ownerId != world.localUnitId()
                ? world.session.getPlayer(ownerId) : null;
        world.focusedId = ownerId;
        world.weaponSlot = slot;
        run.suppressProcs = true;
        try {
            mechanic.run();
        } finally {
            world.focusedUnit = save;
            world.focusedId = saveId;
            world.weaponSlot = saveSlot;
            run.suppressProcs = saveDisabled;
        }
    }

    /** Lightning chain: jumps up to {@code jumps} times to the nearest unhit enemy within {@code range}. */
    void chainLightning(Enemy from, int ownerId, float damage, int jumps, float range, int color) {
        List<Enemy> hit = new ArrayList<>();
        hit.add(from);
        Enemy cur = from;
        for (int i = 0; i < jumps; i++) {
            Enemy next = null;
            // A candidate must be strictly closer than range, and the nearest wins. Each jump
            // measures from the last enemy struck.
            float best = range;
            for (Enemy e : world.enemies) {
                // The start enemy is in the hit list, so the chain never jumps back to where it
                // began.
                if (e.dead || hit.contains(e)) continue;
                float d = e.pos.distance(cur.pos);
                if (d < best) {
                    best = d;
                    next = e;
                }
            }
            if (next == null) break;
            world.weapons.drawLightningArc(cur.pos, next.pos);
            if (world.effectsOn()) world.weaponCtl.drawTracer(cur.pos, next.pos, color, 0.06f);
            final Enemy nn = next;
            final Enemy src = cur;
            runInContext(ownerId, world.weaponSlot, () ->
                    world.combat.damageMob(nn, damage, CombatResolver.directionTo(src.pos, nn.pos)));
            // pull the struck enemy back toward the previous one
            nn.velocity.fma(6f, CombatResolver.directionTo(nn.pos, cur.pos));
            hit.add(next);
            cur = next;
        }
        // The sound plays even when no jump was found.
        world.playSound(Effects.SoundEvent.LASER, from.pos, 0.3f, 2.2f);
    }

    /** A bolt from above onto {@code e}; damage splashes within 3.5 units of the impact. */
    void thunderStrike(Enemy e, int ownerId, float damage) {
        // The bolt starts 26 units up and up to 3 units off to each side.
        Vector3f o = new Vector3f(e.pos).add((world.random.nextFloat() - 0.5f) * 6f, 26f,
                (world.random.nextFloat() - 0.5f) * 6f);
        world.weapons.drawLightningArc(o, e.pos);
        if (world.effectsOn()) world.weaponCtl.drawTracer(o, e.pos, 0x9AF0FF, 0.25f);
        final Vector3f at = new Vector3f(e.pos);
        // splash falls off by distance from the impact point
        runInContext(ownerId, 68, () -> {
            for (Enemy n : world.enemies) {
                if (n.dead) continue;
                // Distance is measured to the enemy's surface, so large enemies are caught from
                // further away.
                float dd = n.pos.distance(at) - n.shape.radius;
                if (dd < 3.5f)
                    world.combat.damageMob(n, damage * (1f - Math.max(0f, dd) / 3.5f * 0.5f),
                            CombatResolver.directionTo(at, n.pos));
            }
        });
        world.particles.spawnBurst(at.x, at.y, at.z, 24, 10f, 0.35f, 0.14f, 0x9AF0FF, 1f, 0.0f);
        world.playSoundAt(Effects.SoundEvent.THUNDER, at, 0.45f, 1.6f);
        // The shake adds 0.5 at the weapon origin and drops to nothing at 30 units or more.
        world.impactShake += Math.max(0f, 0.5f - world.weaponOrigin.distance(at) / 60f);
    }

    /** A chain of two jumps for 25 from e (the run's every-8th-hit chain). */
    void chain(Enemy e, int ownerId) {
        chainLightning(e, ownerId, 25, 2, 11f, 0x9AF0FF);
    }

    /** A player that effects may seek: the local one while its health holds, a remote one while alive. */
    boolean isTargetable(int playerId) {
        return positionOf(playerId) != null;
    }

    /** Damage to e dealt as ownerId's (its weapon slot's context). */
    void damage(Enemy e, int ownerId, float amount) {
        if (e.dead) return;
        runInContext(ownerId, world.weaponSlot, () -> world.combat.damageMob(e, amount, new Vector3f(0, 1, 0)));
    }

    /** Thunder strike for 80 damage. */
    void thunderStrikeDefault(Enemy e, int ownerId) {
        thunderStrike(e, ownerId, 80f);
    }

    // ---------- small AoE blasts ----------

    /** Queue a small blast at {@code e}. */
    void blastAt(Enemy e, int ownerId) {
        queueBlast(e.pos, ownerId, 2.8f, 50f, 0.08f);
    }

    /** Queue a blast at {@code p} that goes off after {@code delay} seconds. */
    void queueBlast(Vector3f p, int ownerId, float radius, float dmg, float delay) {
        // {delay, 9, x, y, z, ownerId, radius, dmg}
        pendingBlasts.add(new float[]{delay, 9f, p.x, p.y, p.z, ownerId, radius, dmg});
    }

    private final List<float[]> pendingBlasts = new ArrayList<>();

    void tickBlasts(float dt) {
        for (int i = 0; i < pendingBlasts.size(); i++) {
            float[] b = pendingBlasts.get(i);
            // The timer counts down in place, and a blast goes off on the first tick it reaches
            // zero or below.
            if ((b[0] -= dt) > 0f) continue;
            // The i-- keeps the index on the entry that slid into this slot, so removing one entry
            // never skips the next.
            pendingBlasts.remove(i--);
            // detonate in the owner's context
            final Vector3f bp = new Vector3f(b[2], b[3], b[4]);
            final int bo = (int) b[5];
            runInContext(bo, 68,
                    () -> world.combat.explodeWithScale(bp, b[6], b[7], true, 0.45f));
        }
    }

    /** Maxed rockets: three staggered blasts around {@code origin}, snapped to nearby ground. */
    void fireRockets(Vector3f origin, int ownerId) {
        if (!isActive(ownerId, Game.Weapon.ROCKET)) return;
        for (int i = 0; i < 3; i++) {
            // The three spokes are 120° apart, each with up to 1 radian of jitter, at a radius of
            // 2.6 to 4.2.
            double a = i * Math.PI * 2 / 3 + world.random.nextFloat();
            float rr = 2.6f + world.random.nextFloat() * 1.6f;
            Vector3f p = new Vector3f(origin).add((float) Math.cos(a) * rr, 0.3f, (float) Math.sin(a) * rr);
            // The ground is sampled from 2 units up. A result of -100 or below counts as no
            // ground, and the point snaps only if the ground is no more than 4 units below it.
            float g = world.world.heightAt(p.x, p.y + 2f, p.z);
            if (g > -100f && g > p.y - 4f) p.y = g + 0.3f;
            // The delays are 0.22, 0.34 and 0.46s.
            queueBlast(p, ownerId, 2.2f, 55f, 0.22f + i * 0.12f);
        }
    }

    /** Maxed stones: five staggered blasts around {@code origin}, snapped to nearby ground. */
    void fireStones(Vector3f origin, int ownerId, int slot) {
        if (slot != Game.Weapon.STONE.ordinal() || !isActive(ownerId, Game.Weapon.STONE)) return;
        for (int i = 0; i < 5; i++) {
            // The five spokes are 72° apart with up to 0.5 radian of jitter, at a radius of 2.5 to
            // 4.5. The delays run from 0.15 to 0.39s.
            double a = i * Math.PI * 2 / 5 + world.random.nextFloat() * 0.5f;
            float rr = 2.5f + world.random.nextFloat() * 2f;
            Vector3f p = new Vector3f(origin).add((float) Math.cos(a) * rr, 0.2f, (float) Math.sin(a) * rr);
            float g = world.world.heightAt(p.x, p.y + 2f, p.z);
            if (g > -100f && g > p.y - 4f) p.y = g + 0.2f;
            queueBlast(p, ownerId, 1.8f, 45f, 0.15f + i * 0.06f);
        }
    }

    /** Maxed force: one big blast at an enemy, once per enemy. */
    void applyForce(Enemy e, int ownerId) {
        if (e == null || !isActive(ownerId, Game.Weapon.FORCE) || e.forceApplied) return;
        // The flag is set before queuing, so a second hit on the same enemy queues nothing.
        e.forceApplied = true;
        queueBlast(new Vector3f(e.pos), ownerId, 3.2f, 90f, 0.02f);
    }

    /** Maxed seed: a 20s field at the landing spot. */
    void plantSeed(Vector3f origin, int ownerId) {
        if (!isActive(ownerId, Game.Weapon.SEED)) return;
        hazards.add(new float[]{origin.x, origin.y, origin.z, ownerId, 20f});
    }

    /** True when the owner's horn is maxed. */
    boolean hasHorn(int ownerId) {
        return isActive(ownerId, Game.Weapon.HORN);
    }

    /**
     * Maxed grappling hook: while knocked back and pulling within 4 units of the pull target,
     * latches once when an enemy is within 5 units; the latch resets when the knockback ends.
     */
    void updateGrapple() {
        PlayerController p = world.localController;
        if (!p.knockedBack) {
            grappleLatched = false;
            return;
        }
        Building own = run.currentHero();
        // The latch fires once per knockback and is only cleared by the early return above.
        if (grappleLatched || !MissionManager.isMaxed(own, Game.Weapon.GRAPPLE) || !p.pulling) return;
        if (p.position.distance(p.pullTarget) > 4f) return;
        for (Enemy e : world.enemies) {
            if (e.dead) continue;
            if (e.pos.distance(p.position) < 5f) {
                grappleLatched = true;
                run.effects.triggerEffect(AbilityEffects2.EFFECT_SHOCK, new Vector3f(p.position), new Vector3f(0, 1, 0), 0.3f);
                return;
            }
        }
    }

    // ---------- rendering ----------

    /**
     * Brand the tier onto the held weapon: barrel lights, from tier 2 pulsing outline rings
     * along the receiver, from tier 3 a rail strip on top and at tier 4 sparks.
     */
    void renderWeapon(WeaponRenderer wr, float cx, float cy, float front, float muzzle) {
        if (!run.isActive()) return;
        int lv = run.currentHero().weaponTier(world.weaponType);
        float tw, th, ty;   // width, height, vertical offset
        switch (world.weaponType) {
            case RIFLE: tw = 0.100f; th = 0.12f; ty = 0; break;
            case SHOTGUN: tw = 0.135f; th = 0.135f; ty = 0.000f; break;
            case ROCKET: tw = 0.182f; th = 0.182f; ty = 0.03f; break;
            case SNIPER: tw = 0.110f; th = 0.14f; ty = 0; break;
            case GRAPPLE: tw = 0.14f; th = 0.13f; ty = 0f; break;
            default: tw = 0.130f; th = 0.130f; ty = 0.000f;
        }
        renderBarrelLights(wr, cx, cy + ty + th / 2f, front, muzzle, tw);
        if (lv <= 1) return;
        int tier = tierColor(lv);
        // the rings pulse, faster at tier 4
        float pulse = 0.75f + 0.25f * (float) Math.sin(world.time * (lv >= 4 ? 5f : 3f));
        // The colour is boosted 1.6 times and scaled by a pulse between 0.5 and 1.0.
        float er = Game.red(tier) * 1.6f * pulse, eg = Game.green(tier) * 1.6f * pulse, eb = Game.blue(tier) * 1.6f * pulse;
        // Levels 4 and up all draw 4 rings.
        int rings = lv == 2 ? 2 : lv == 3 ? 3 : 4;
        float thk = 0.014f;
        for (int i = 0; i < rings; i++) {
            // Ring centres are spaced evenly between front-0.08 and muzzle+0.08 at (i+0.5)/rings.
            // With 2 rings that is the 1/4 and 3/4 points.
            float z = front - 0.08f - (front - muzzle - 0.16f) * (i + 0.5f) / rings;
            // top, bottom, left, right
            drawQuad(wr, cx, cy + ty + th / 2f, z, tw + thk, thk, er, eg, eb);
            drawQuad(wr, cx, cy + ty - th / 2f, z, tw + thk, thk, er, eg, eb);
            drawQuad(wr, cx - tw / 2f, cy + ty, z, thk, th + thk, er, eg, eb);
            drawQuad(wr, cx + tw / 2f, cy + ty, z, thk, th + thk, er, eg, eb);
        }
        if (lv >= 3) {   // rail strip along the top
            wr.drawBox(cx, cy + ty + th / 2f + 0.004f, (front + muzzle) / 2f, 0.022f, 0.010f, (float) Math.abs(front - muzzle) * 0.75f, -1, er, eg, eb, 1f);
        }
        if (lv >= 4 && world.visualRandom.nextFloat() < 0.35f) {
            Vector3f fd = world.localController.getLookDirection(new Vector3f());
            Vector3f right = new Vector3f((float) Math.cos(world.localController.yaw), 0, (float) Math.sin(world.localController.yaw));
            Vector3f sload = new Vector3f(world.weaponOrigin).fma(0.75f, fd).fma(0.28f, right).add(0, -0.2f, 0);
            world.particles.emit(sload.x + (world.visualRandom.nextFloat() - 0.5f) * 0.3f, sload.y,
                    sload.z + (world.visualRandom.nextFloat() - 0.5f) * 0.3f, 0, 0.8f, 0, 0.6f, 0.025f, world.visualRandom.nextBoolean() ? 0xFFD060 : 0xFFF0B0, 1f, -0.5f, 0f);
        }
    }

    /**
     * Barrel lights: from slot level 2, one light per level above 1 in a row beside the
     * receiver, tinted by the active economy tier; level 5 and up glows harder and breathes.
     */
    private void renderBarrelLights(WeaponRenderer wr, float cx, float cy, float front, float muzzle, float tw) {
        int masteryLv = MissionManager.getLevelOf(run.currentHero(), world.weaponType);
        int lv = Armory.level(masteryLv);
        if (lv < 2) return;
        int col = Armory.rankColor(run.economy.getTier());
        // Below level 5 the glow holds steady at 1.15. From level 5 it swings between 1.15 and
        // 1.85.
        float pulse = lv >= 5 ? 1.5f + 0.35f * (float) Math.sin(world.time * 4f) : 1.15f;
        float r = Game.red(col) * pulse, g = Game.green(col) * pulse, b = Game.blue(col) * pulse;
        // Level 2 gives 1 light and level 5 gives 4.
        int duty = lv - 1;
        float sz = 0.012f, dep = 0.026f;
        for (int i = 0; i < duty; i++) {
            // Dividing by at least 4 keeps the spacing fixed when there are fewer than 4 lights,
            // so they bunch toward the front instead of spreading along the barrel.
            float along = front - 0.12f - (front - muzzle - 0.24f) * (i + 0.5f) / Math.max(4, duty);
            wr.drawBox(cx - tw / 2f - 0.006f, cy - 0.03f, along, sz, dep, dep, -1, r, g, b, 1f);
        }
    }

    // one thin box of an outline ring; r/g/b arrive pre-scaled from renderWeapon
    private void drawQuad(WeaponRenderer wr, float x, float y, float z, float w, float h, float r, float g, float b) {
        wr.drawBox(x, y, z, w, h, 0.022f, -1, r, g, b, 1f);
    }

    /** From tier 3, a tinted point light in front of the eye while playing. */
    void renderAura() {
        if (!run.isActive() || world.state != Game.GameState.PLAYING) return;
        int tier = run.currentHero().weaponTier(world.weaponType);
        if (tier < 3) return;
        Vector3f out = world.localController.getLookDirection(new Vector3f());
        Vector3f pos = world.localController.getEyePosition(new Vector3f()).fma(0.8f, out).add(0, -0.25f, 0);
        // Tier 3 gives radius 3 at 0.9 strength, and tier 4 and up give radius 4.5 at 1.6.
        SparkField.queueTintedPoint(pos.x, pos.y, pos.z, tier >= 4 ? 4.5f : 3f, tierColor(tier), tier >= 4 ? 1.6f : 0.9f);
    }
}
