/*
 * Turns trigger input and replayed shot requests into gunfire: charging, ammo spending, hitscan
 * rays, shotgun cones, block-piercing sniper traces, rocket and laser projectiles, chain lightning
 * and the grapple pull. Local play runs through updateTrigger each frame. It builds charge in
 * chargeShot and fires through releaseShot. fireWeapon replays another player's shot through the
 * same fire methods and sends the other weapons to their own controllers. Most state lives on the
 * shared Game. eyePos and aimDir hold the ray of the shot in progress and must be loaded before a
 * fire method runs. A non-null caster marks a replayed shot, so the fire methods skip the local
 * player's cooldown and recoil. suppressEffects, raised while networked, holds back player damage,
 * chain hops, some knockback and block breaking. The nested Tracers, Shock and Smoke classes turn
 * shot endpoints into particles.
 */
package org.example.hud;

import java.util.ArrayList;
import java.util.List;

import org.example.Localization;
import org.example.audio.Effects;
import org.example.audio.Voice;
import org.example.cloth.Pose;
import org.example.render.SparkField;
import org.example.terrain.BlockEntity;
import org.example.terrain.TileTypes;
import org.example.terrain.World.RayHit;
import org.joml.Vector3f;

/**
 * Holds only the charge state of the local trigger; everything a shot reads or writes besides that
 * goes through the shared Game in player.
 */
final class WeaponController2 {
    /**
     * Same value as the literal ray length used by updateGrapple and traceAim; those calls pass
     * the literal, so editing this constant alone does not change them.
     */
    static final float MAX_RANGE = 1000.0F;
    /**
     * The four factor constants carry the values spreadFactor returns (default 1.8, shotgun 0.85,
     * rocket 1.2, rifle 1.0). spreadFactor writes its own literals, so changing these does not
     * change charge timing.
     */
    static final float HEAVY_FACTOR = 1.8F;
    static final float MEDIUM_FACTOR = 0.85F;
    static final float LARGE_FACTOR = 1.2F;
    static final float UNIT_FACTOR = 1.0F;
    /**
     * Shared game state that every method here reads and mutates, including the shot ray in eyePos
     * and aimDir, the ammo array, cooldowns and the caster fields.
     */
    final Game player;
    /**
     * Charge captured at the moment the trigger is released; releaseShot reads it and treats zero
     * as a plain uncharged shot. chargeShot clears it back to zero after the shot, so later
     * automatic fire is not treated as charged.
     */
    float storedCharge;
    /**
     * Handle of the looping charge sound. It is stopped before a new loop starts, when the cap is
     * reached under an ammo limit, on release and on cancel, so at most one loop is tracked at a
     * time.
     */
    Object chargeSound;
    /**
     * Set to the game's groundY when a local rocket shot is released; it starts at -99 until then.
     */
    float lastRocketTime = -99.0F;
    /**
     * Latch that makes the charge-complete cues play once per charge; it is cleared on release and
     * by cancelCharge.
     */
    boolean chargeFull;
    /**
     * Highest rocket pump stage announced during the current charge, reset to 1 when a new charge
     * starts, so the pump sound plays once per stage reached.
     */
    int pumpLevel;
    /**
     * Equals the head-sphere radius that fireHitscan and fireSniper pass as a literal for remote
     * players.
     */
    static final float HIT_RADIUS = 0.23F;

    WeaponController2(Game player) {
        this.player = player;
    }

    /**
     * Replays a shot on behalf of caster, with origin and dir taken from the network rather than
     * the local camera. Out-of-range indexes and near-zero directions are dropped silently. The
     * force, chain, seed, horn, stone and hero weapons go to their own controllers. Only the four
     * guns are fired here, with the caster fields set for the duration.
     */
    void fireWeapon(RemotePlayer caster, int weaponIndex, Vector3f origin, Vector3f dir, float power, boolean space, boolean autoAim) {
        // The squared-length test rejects any direction shorter than 0.001, which could not be
        // normalized.
        if (weaponIndex >= 0 && weaponIndex < Game.Weapon.values().length && !(dir.lengthSquared() < 1.0E-6F)) {
            if (weaponIndex == Game.Weapon.FORCE.ordinal()) {
                this.player.forceWeapon.fire(caster, space, autoAim, origin, dir, power);
            } else if (weaponIndex == Game.Weapon.CHAIN.ordinal() || weaponIndex == Game.Weapon.SEED.ordinal()) {
                this.player.chainController.applyAim(caster, Game.Weapon.values()[weaponIndex], origin, dir, space);
            } else if (weaponIndex == Game.Weapon.HORN.ordinal() || weaponIndex == Game.Weapon.STONE.ordinal()) {
                this.player.hornController.castAbility(caster, Game.Weapon.values()[weaponIndex], origin, dir, power, space, autoAim);
            } else if (WeaponController3.isHeroWeapon(Game.Weapon.values()[weaponIndex])) {
                this.player.weapons.castWeapon(caster, Game.Weapon.values()[weaponIndex], origin, dir, power, space, autoAim);
            } else {
                // The caster fields are set before any fire method runs, because those methods use
                // a non-null caster to play sounds at the caster and to skip the local player's
                // cooldown and recoil. They are cleared after the switch.
                this.player.caster = caster;
                this.player.casterId = caster.playerId;
                this.player.firingWeapon = Game.Weapon.values()[weaponIndex];
                this.player.weaponIndex = weaponIndex;
                this.player.autoAim = autoAim;
                // Clamped to 0..1 here, so a charge larger than 1 from the network cannot exceed
                // the local charge scale.
                power = Math.clamp(power, 0.0F, 1.0F);
                this.player.prepareShot();
                this.player.eyePos.set(origin);
                // The incoming direction is normalized before use; the fire methods assume aimDir
                // has unit length for spread and distance math.
                this.player.aimDir.set(dir).normalize();
                // Horizontal forward from the caster's yaw as (cos, 0, sin). The right vector is
                // forward crossed with straight down, so it stays horizontal.
                Vector3f forward = new Vector3f((float)Math.cos(caster.yaw), 0.0F, (float)Math.sin(caster.yaw));
                Vector3f right = new Vector3f(forward).cross(0.0F, -1.0F, 0.0F).normalize();
                // Muzzle point 0.7 along the aim, 0.24 along forward and 0.2 toward the negative
                // right vector: the same offsets getAimOrigin uses for the local player.
                Vector3f muzzle = new Vector3f(this.player.eyePos).fma(0.7F, this.player.aimDir).fma(0.24F, forward).fma(-0.2F, right);
                // Snaps to the muzzle point of the caster's camera pose when that point is finite
                // and within 2.5 units of the computed muzzle.
                Vector3f target = clampHit(muzzle, caster.camera);
                SparkField.spawnBurst(target.x, target.y, target.z, 6.0F, 16767120, 2.0F, 0.09F);
                switch (this.player.firingWeapon) {
                    case RIFLE:
                        // A positive power means the sender released a charged rifle shot.
                        // releaseShot sends at least 0.01 for that case, so it becomes a laser
                        // projectile here. Zero power replays a plain hitscan round with 20
                        // damage, tracer spacing 1.4 and no knockback.
                        if (power > 0.0F) {
                            this.fireLaser(muzzle, power);
                        } else {
                            this.fireHitscan(this.player.eyePos, this.player.aimDir, target, 20.0F, 1.4F, 0.0F, false);
                            this.player.playSound(Effects.SoundEvent.RIFLE, 0.35F, 1.0F);
                        }
                        break;
                    case SHOTGUN:
                        // The space flag marks the double-barrel alt-fire, which fireDoubleShotgun
                        // sends as true. It raises the power factor from 1.0 to 1.8, matching the
                        // local double shot.
                        this.fireShotgun(target, space ? 1.8F : 1.0F, power);
                        break;
                    case ROCKET:
                        // The rocket count comes from the charge, the same way releaseShot derives
                        // it locally.
                        this.fireRockets(muzzle, pumpStageFor(power));
                        break;
                    case SNIPER:
                        // The sniper gets the snapped muzzle as its beam start; the ray itself
                        // still starts at eyePos.
                        this.fireSniper(target, power);
                }

                // Clearing these ends the replay. Without it, later local shots would be treated
                // as the remote player's and skip local cooldown and recoil.
                this.player.caster = null;
                this.player.casterId = -1;
            }
        }
    }

    /**
     * Runs detonateRockets as if caster had pressed alt-fire, so owner matching through
     * computeCasterId and the skipped popup both apply to that player.
     */
    void detonateFor(RemotePlayer caster) {
        this.player.caster = caster;
        this.player.casterId = caster.playerId;
        this.detonateRockets();
        this.player.caster = null;
        this.player.casterId = -1;
    }

    /**
     * Draws a dotted trail from start to end, then an end burst and a renderer streak. Particles
     * start 0.6 units out, so none cover the muzzle. Thick tracers space particles 0.4 apart, thin
     * ones 1.4 apart. For example, a thin 5-unit tracer gets particles at 0.6, 2.0, 3.4 and 4.8.
     */
    void drawTracer(Vector3f start, Vector3f end, int color, float thickness) {
        float distance = end.distance(start);
        // The divisor has a floor of 0.001, so coincident points do not divide by zero; the loop
        // then runs zero times because distance is 0.
        Vector3f step = new Vector3f(end).sub(start).div(Math.max(distance, 0.001F));
        float spacing = thickness > 0.0F ? 0.4F : 1.4F;

        for (float t = 0.6F; t < distance; t += spacing) {
            this.player
                .particles
                .addParticle(
                    start.x + step.x * t,
                    start.y + step.y * t,
                    start.z + step.z * t,
                    0.0F,
                    0.0F,
                    0.0F,
                    thickness > 0.0F ? 0.4F : 0.07F,
                    thickness > 0.0F ? 0.12F + thickness * 0.5F : 0.07F,
                    color,
                    1.0F,
                    0.0F,
                    0.0F
                );
        }

        this.player.particles.spawnBurst(end.x, end.y, end.z, 3, 4.0F, 0.3F, 0.08F, 16769658, 1.0F, 0.0F);
        this.player.tracerRenderer.draw(start, end, color, thickness);
    }

    /**
     * Adds an independent uniform offset in [-spread, spread) to each axis and renormalizes. With
     * a unit dir the offset vector is at most about 1.73 × spread long; for spread 0.004 that
     * tilts the ray by under 0.007 radians.
     */
    Vector3f spreadDirection(Vector3f dir, float spread) {
        return new Vector3f(dir)
            .add(
                (this.player.random.nextFloat() * 2.0F - 1.0F) * spread,
                (this.player.random.nextFloat() * 2.0F - 1.0F) * spread,
                (this.player.random.nextFloat() * 2.0F - 1.0F) * spread
            )
            .normalize();
    }

    /**
     * Returns true without spending when the weapon uses no ammo or overdrive is running. When the
     * stock is below cost, it spends nothing, cycles to another weapon and returns false. A shot
     * is paid in full or not at all.
     */
    boolean consumeAmmo(Game.Weapon weapon, int cost) {
        if (!weapon.usesAmmo() || (this.player.ultimate != null && this.player.ultimate.overdriveTime > 0.0F)) {
            return true;
        } else if (this.player.ammo[weapon.ordinal()] < cost) {
            this.cycleWeapon();
            return false;
        } else {
            this.player.ammo[weapon.ordinal()] -= cost;
            return true;
        }
    }

    /**
     * Does nothing while dryFireCooldown is positive. Otherwise it restarts that cooldown and
     * plays the click even if no switch happens. It then scans the loadout from the slot after the
     * selected one, wrapping around and skipping the selected slot. For example, with four slots
     * and the selected weapon at 2, it checks slots 3, 0 and 1.
     */
    void cycleWeapon() {
        if (!(this.player.dryFireCooldown > 0.0F)) {
            this.player.dryFireCooldown = 0.8F;
            this.player.audio.play(Effects.SoundEvent.DRY_FIRE, 0.6F, 1.0F);
            Game.Weapon[] loadout = this.player.loadout;
            int start = Loadout.indexOf(loadout, this.player.selectedWeapon);

            for (int i = 1; i < loadout.length; i++) {
                Game.Weapon weapon = loadout[(start + i) % loadout.length];
                if (weapon != null && weapon.usesAmmo() && this.player.ammo[weapon.ordinal()] > 0) {
                    this.player.selectedWeapon = weapon;
                    // A swap timer of 1.0 blocks firing until it drops below 0.4, the threshold
                    // updateTrigger uses for ready.
                    this.player.weaponSwapTimer = 1.0F;
                    // Any partial charge of the previous weapon is dropped so it cannot be
                    // released on the new one.
                    this.cancelCharge();
                    return;
                }
            }
        }
    }

    /**
     * Prefers the pose's own muzzle point, but only when its x is finite and it lies within 2.5
     * units (6.25 squared) of the computed point. Otherwise the computed point is kept, so a
     * missing or far-off pose cannot move the tracer start.
     */
    static Vector3f clampHit(Vector3f point, Pose pose) {
        Vector3f resolved = pose.muzzlePoint(new Vector3f());
        return Float.isFinite(resolved.x) && resolved.distanceSquared(point) < 6.25F ? resolved : point;
    }

    /**
     * Reads player.eyePos and player.aimDir, so callers must load both first. releaseShot and
     * fireDoubleShotgun do this just before calling. Forward is taken from the local yaw as (sin,
     * 0, -cos).
     */
    Vector3f getAimOrigin() {
        Vector3f forward = new Vector3f((float)Math.sin(this.player.localPlayer.yaw), 0.0F, -(float)Math.cos(this.player.localPlayer.yaw));
        Vector3f right = new Vector3f(forward).cross(0.0F, -1.0F, 0.0F).normalize();
        return new Vector3f(this.player.eyePos).fma(0.7F, this.player.aimDir).fma(0.24F, forward).fma(-0.2F, right);
    }

    /**
     * Maps a charge to rocket stage 1, 2 or 3. The 2.999 multiplier keeps a full charge at 3
     * instead of 4. Examples: 0.33 gives 1 + 0 = 1, 0.34 gives 1 + 1 = 2, 0.67 gives 1 + 2 = 3,
     * and 1.0 gives 1 + 2 = 3.
     */
    static int pumpStageFor(float charge) {
        return 1 + (int)(Math.clamp(charge, 0.0F, 1.0F) * 2.999F);
    }

    /**
     * Stage for the live charge in progress, as opposed to the stored charge used on release.
     */
    int getPumpStage() {
        return pumpStageFor(this.player.chargeAmount);
    }

    /**
     * Upper limit for a charge given the ammo left, equal to 1 during overdrive. The curves line
     * up with the costs in releaseShot, so a capped charge never asks for more ammo than is left.
     */
    float ammoFraction(Game.Weapon weapon) {
        if ((this.player.ultimate != null && this.player.ultimate.overdriveTime > 0.0F)) {
            return 1.0F;
        } else {
            int ammoLeft = this.player.ammo[weapon.ordinal()];
            return switch (weapon) {
                // Below 12 rounds the rifle cannot charge. Otherwise the cap is (ammo - 12) / 18,
                // held between 0.3 and 1. For example, 21 rounds give 0.5, whose cost 12 +
                // round(9) = 21 uses exactly the magazine.
                case RIFLE -> ammoLeft < 12 ? 0.0F : Math.min(1.0F, Math.max(0.3F, (ammoLeft - 12) / 18.0F));
                // One shell gives 0.11 (cost 1 + round(0.22) = 1), two give 0.5 (cost 2), and
                // three or more give 1 (cost 3).
                case SHOTGUN, SNIPER -> Math.min(1.0F, Math.max(0.11F, (ammoLeft - 1) / 2.0F));
                // Two rockets cap at 0.34, which pumpStageFor turns into stage 2 and a cost of 2.
                // One or none caps at 0.2, which is stage 1.
                case ROCKET -> ammoLeft >= 3 ? 1.0F : ammoLeft == 2 ? 0.34F : 0.2F;
                default -> 0.0F;
            };
        }
    }

    /**
     * Gives the four guns their ammo-limited cap. Every other weapon gets 1 rather than the 0 that
     * ammoFraction's default branch would return.
     */
    float ammoScale(Game.Weapon weapon) {
        return switch (weapon) {
            case RIFLE, SHOTGUN, ROCKET, SNIPER -> this.ammoFraction(weapon);
            default -> 1.0F;
        };
    }

    /**
     * Flashes only when the cooldown has expired, which is exactly when cycleWeapon will click and
     * switch, so the flash and the click happen together.
     */
    private void tryDryFire() {
        if (this.player.dryFireCooldown <= 0.0F) {
            this.player.dryFireFlash = 1.0F;
        }

        this.cycleWeapon();
    }

    /**
     * Used by chargeShot as the divisor of the charge rate and in the charge-loop pitch. Charge
     * time grows with the factor: at a chargeRate of 1, a full shotgun charge takes 0.85 s and any
     * weapon in the default branch takes 1.8 s.
     */
    static float spreadFactor(Game.Weapon weapon) {
        return switch (weapon) {
            case RIFLE -> 1.0F;
            case SHOTGUN -> 0.85F;
            case ROCKET -> 1.2F;
            default -> 1.8F;
        };
    }

    /**
     * Per-frame trigger handling for the local player. Pausing cancels any charge. ready requires
     * an expired fire cooldown, a swap timer below 0.4 and no suspension, and each weapon branch
     * decides what held or pressed buttons do with it.
     */
    void updateTrigger(float delta) {
        if (this.player.paused) {
            this.cancelCharge();
        } else {
            boolean fireHeld = this.player.input.isHeld(KeyBinding.FIRE);
            boolean spaceHeld = this.player.input.isHeld(KeyBinding.ALT_FIRE);
            boolean ready = this.player.fireCooldown <= 0.0F && this.player.weaponSwapTimer < 0.4F && !this.player.suspended;
            // While suspended, the charge and any force hold are dropped, so nothing fires when
            // the suspension ends.
            if (this.player.suspended) {
                this.cancelCharge();
                if (this.player.selectedWeapon == Game.Weapon.FORCE) {
                    this.player.forceWeapon.cancel();
                }
            } else {
                switch (this.player.selectedWeapon) {
                    case RIFLE:
                        // The rifle charges on alt-fire and needs at least 12 rounds in ammo slot
                        // 0 to start. Once charge is above zero, chargeShot keeps being called
                        // even after alt-fire is let go; that later call is what fires the charged
                        // shot.
                        if (this.player.chargeAmount > 0.0F || spaceHeld && ready && this.player.ammo[0] >= 12) {
                            this.chargeShot(delta, spaceHeld, Game.Weapon.RIFLE);
                        } else if (spaceHeld && ready && this.player.input.wasPressed(KeyBinding.ALT_FIRE)) {
                            this.tryDryFire();
                        } else if (fireHeld && ready) {
                            this.releaseShot();
                        }
                        break;
                    case SHOTGUN:
                        // The shotgun charges on the fire button and fires on release. An alt-fire
                        // press while idle and ready fires the double barrel at once.
                        if (this.player.chargeAmount > 0.0F || fireHeld && ready) {
                            this.chargeShot(delta, fireHeld, Game.Weapon.SHOTGUN);
                        } else if (this.player.input.wasPressed(KeyBinding.ALT_FIRE) && ready) {
                            this.fireDoubleShotgun();
                        }
                        break;
                    case ROCKET:
                        if (this.player.chargeAmount > 0.0F || fireHeld && ready) {
                            this.chargeShot(delta, fireHeld, Game.Weapon.ROCKET);
                        }

                        // Detonation does not wait for ready, so rockets in flight can be burst
                        // during the fire cooldown.
                        if (this.player.input.wasPressed(KeyBinding.ALT_FIRE)) {
                            this.detonateRockets();
                        }
                        break;
                    case SNIPER:
                        if (this.player.chargeAmount > 0.0F || fireHeld && ready) {
                            this.chargeShot(delta, fireHeld, Game.Weapon.SNIPER);
                        }
                        break;
                    // The remaining weapons keep their own input state in their controllers and
                    // only receive delta, the button states and ready.
                    case FORCE:
                        this.player.forceWeapon.hold(delta, ready);
                        break;
                    case HORN:
                        this.player.hornController.updateHorn(delta, fireHeld, spaceHeld, ready);
                        break;
                    case STONE:
                        this.player.hornController.updateStone(delta, fireHeld, spaceHeld, ready);
                        break;
                    case CHAIN:
                        this.player.chainController.updateChainInput(fireHeld, spaceHeld, ready);
                        break;
                    case SEED:
                        this.player.chainController.updateSeedInput(fireHeld, spaceHeld, ready);
                        break;
                    default:
                        this.player.weapons.updateInput(delta, fireHeld, spaceHeld, ready);
                }
            }
        }
    }

    /**
     * Called every frame while the button is held and once more after release. While held, it
     * grows the charge toward the ammo-limited cap and drives sounds and particles. When the
     * button goes up with charge above zero, it moves the charge into storedCharge and fires
     * through releaseShot.
     */
    void chargeShot(float delta, boolean held, Game.Weapon weapon) {
        // Pressing with no charge, an ammo weapon, an empty stock and no overdrive only dry-fires,
        // so no charge starts on an empty gun.
        if (held && this.player.chargeAmount == 0.0F && weapon.usesAmmo() && this.player.ammo[weapon.ordinal()] <= 0 && (this.player.ultimate == null || this.player.ultimate.overdriveTime <= 0.0F)) {
            this.tryDryFire();
        } else {
            float maxCharge = this.ammoFraction(weapon);
            if (held) {
                // First held frame: records the weapon, resets the pump stage, and replaces any
                // old loop. The sniper loop's pitch 1.8 / factor comes to 1.0. The others use 1.5
                // / factor clamped to 0.9..2, which gives 1.5 for the rifle, about 1.76 for the
                // shotgun and 1.25 for the rocket.
                if (this.player.chargeAmount == 0.0F) {
                    this.player.chargingWeapon = weapon;
                    this.pumpLevel = 1;
                    this.player.audio.stop(this.chargeSound);
                    this.chargeSound = weapon == Game.Weapon.SNIPER
                        ? this.player.audio.playLoop(Effects.SoundEvent.SNIPER_CHARGE, 0.7F, 1.8F / spreadFactor(weapon))
                        : this.player
                            .audio
                            .playLoop(
                                Effects.SoundEvent.CHARGE, 0.5F, Math.clamp(1.5F / spreadFactor(weapon), 0.9F, 2.0F));
                    this.chargeFull = false;
                }

                // Charge grows by delta / factor × chargeRate and stops at the cap. The cap has a
                // floor of 0.01, so a charge can always start even when ammoFraction returns 0.
                // For example, a rifle with 21 rounds stops at 0.5.
                this.player.chargeAmount = Math.min(
                    Math.max(maxCharge, 0.01F),
                    this.player.chargeAmount + delta / spreadFactor(weapon) * this.player.armory.chargeRate(weapon)
                );
                // Each new rocket stage plays a pump sound once, with pitch rising by 0.1 per
                // stage.
                if (weapon == Game.Weapon.ROCKET && pumpStageFor(this.player.chargeAmount) > this.pumpLevel) {
                    this.pumpLevel = pumpStageFor(this.player.chargeAmount);
                    this.player.audio.play(Effects.SoundEvent.SHOTGUN_PUMP, 0.6F, 1.3F + this.pumpLevel * 0.1F);
                }

                // Runs once per charge, when the cap is first reached. A cap below 1 means ammo
                // limited the charge: the loop is cut and clicks and a flash play. At a full cap,
                // the rifle and shotgun get the normal ready sound; the sniper and rocket get the
                // heavy one, louder for the sniper.
                if (this.player.chargeAmount >= maxCharge && !this.chargeFull) {
                    this.chargeFull = true;
                    if (maxCharge < 1.0F) {
                        this.player.chargeFlash = 1.0F;
                        if (this.chargeSound instanceof Voice voice) {
                            voice.setPitch(0.55F);
                        }

                        this.player.audio.stop(this.chargeSound);
                        this.chargeSound = null;
                        this.player.audio.play(Effects.SoundEvent.DRY_FIRE, 0.7F, 0.85F);
                        this.player.audio.play(Effects.SoundEvent.DRY_FIRE, 0.3F, 1.45F);
                        this.player.audio.play(Effects.SoundEvent.SHOTGUN_PUMP, 0.2F, 0.6F);
                    } else if (weapon != Game.Weapon.SNIPER && (weapon != Game.Weapon.ROCKET || !(maxCharge >= 1.0F))) {
                        this.player.audio.play(Effects.SoundEvent.CHARGE_READY, 0.7F, 1.0F);
                    } else {
                        this.player.audio.play(Effects.SoundEvent.CHARGE_READY_HEAVY, weapon == Game.Weapon.SNIPER ? 0.8F : 0.6F, 1.0F);
                    }
                }

                // Particles spawn 1.2 to 2.2 units from a muzzle point and fly back toward it at
                // four times their offset, so the effect converges on the gun. The count is 1 +
                // (int)(charge × 3): one at the start, two at 0.5, four at full.
                Vector3f eye = this.player.localPlayer.getEyePosition(new Vector3f());
                Vector3f center = this.player.localPlayer.getAimDirection(new Vector3f());
                Vector3f forward = new Vector3f((float)Math.sin(this.player.localPlayer.yaw), 0.0F, -(float)Math.cos(this.player.localPlayer.yaw));
                // This muzzle sits 0.9 along the aim plus 0.24 along forward, and drops 0.2
                // straight down in world space instead of using a right vector.
                Vector3f muzzle = new Vector3f(eye).fma(0.9F, center).fma(0.24F, forward).add(0.0F, -0.2F, 0.0F);

                for (int p = 0; p < 1 + (int)(this.player.chargeAmount * 3.0F); p++) {
                    Vector3f jitter = new Vector3f(this.player.random.nextFloat() - 0.5F, this.player.random.nextFloat() - 0.5F, this.player.random.nextFloat() - 0.5F);
                    jitter.normalize(1.2F + this.player.random.nextFloat());
                    int color = weapon == Game.Weapon.SNIPER
                        ? (this.player.random.nextBoolean() ? Game.Weapon.SNIPER.color : 4645119)
                        : (this.player.random.nextBoolean() ? weapon.color : 16777215);
                    this.player
                        .particles
                        .addParticle(
                            muzzle.x + jitter.x,
                            muzzle.y + jitter.y,
                            muzzle.z + jitter.z,
                            -jitter.x * 4.0F,
                            -jitter.y * 4.0F,
                            -jitter.z * 4.0F,
                            0.25F,
                            0.05F + this.player.chargeAmount * 0.06F,
                            color,
                            1.0F,
                            0.0F,
                            0.0F
                        );
                }

                // Kick is held at no less than 0.18 × charge while charging but is never lowered
                // here.
                this.player.kick = Math.max(this.player.kick, this.player.chargeAmount * 0.18F);
            } else if (this.player.chargeAmount > 0.0F) {
                this.player.audio.stop(this.chargeSound);
                this.chargeSound = null;
                this.storedCharge = this.player.chargeAmount;
                this.player.chargeAmount = 0.0F;
                this.chargeFull = false;
                // A rifle release below 0.25 is discarded: no shot, no ammo spent, and the button
                // press is simply lost.
                if (weapon == Game.Weapon.RIFLE && this.storedCharge < 0.25F) {
                    this.storedCharge = 0.0F;
                    return;
                }

                this.releaseShot();
                this.storedCharge = 0.0F;
            }
        }
    }

    /**
     * Drops a charge without firing. audio is null-checked because this can run before the audio
     * system exists. storedCharge is not touched, as it is only nonzero during a release.
     */
    void cancelCharge() {
        if (this.player.audio != null) {
            this.player.audio.stop(this.chargeSound);
        }

        this.chargeSound = null;
        this.player.chargeAmount = 0.0F;
        this.chargeFull = false;
    }

    /**
     * Fires the selected gun for the local player, using storedCharge to tell a charged release
     * from a plain shot. It pays the ammo first and aborts with a 0.25 s cooldown if that fails.
     * It then loads the shared ray, fires or sends the shot, and applies cooldown, recoil and
     * sound for each weapon.
     */
    void releaseShot() {
        boolean released = this.storedCharge > 0.0F;
        // A release still counts as charged below 0.12, but its power is treated as 0. For the
        // rifle that means a laser at minimum strength costing 12 rounds.
        float charge = !released || !(this.storedCharge >= 0.12F) ? 0.0F : this.storedCharge;
        if (this.player.selectedWeapon == Game.Weapon.RIFLE && released) {
            // A charged rifle costs 12 + round(18 × charge): 21 at 0.5, 30 at full. The cost is
            // limited to what is left (at least 12), so a near-empty magazine is emptied rather
            // than refused.
            int cost = 12 + Math.round(18.0F * charge);
            if (!this.consumeAmmo(Game.Weapon.RIFLE, Math.min(cost, Math.max(12, this.player.ammo[0])))) {
                this.player.fireCooldown = 0.25F;
                return;
            }
        } else if (this.player.selectedWeapon == Game.Weapon.SHOTGUN) {
            // Shells cost 1 + round(2 × charge), limited to the current stock. An empty stock
            // passes 1, so consumeAmmo fails and cycles the weapon.
            if (!this.consumeAmmo(this.player.selectedWeapon, Math.min(this.player.ammo[1] > 0 ? this.player.ammo[1] : 1, 1 + Math.round(2.0F * charge)))) {
                this.player.fireCooldown = 0.25F;
                return;
            }
        } else if (this.player.selectedWeapon == Game.Weapon.ROCKET) {
            // Rockets cost one per stage, limited to the stock but at least 1, so an empty
            // launcher fails instead of firing for free.
            if (!this.consumeAmmo(this.player.selectedWeapon, Math.min(Math.max(1, this.player.ammo[2]), pumpStageFor(charge)))) {
                this.player.fireCooldown = 0.25F;
                return;
            }
        } else if (this.player.selectedWeapon != Game.Weapon.SNIPER && !this.consumeAmmo(this.player.selectedWeapon, 1)) {
            this.player.fireCooldown = 0.25F;
            return;
        }

        this.player.weaponIndex = this.player.selectedWeapon.ordinal();
        this.player.firingWeapon = this.player.selectedWeapon;
        this.player.casterId = this.player.computeCasterId();
        // While networked, effects the host applies are suppressed for the duration of this shot
        // and restored at the end.
        this.player.suppressEffects = this.player.isNetworked();
        this.player.prepareShot();
        if (this.player.selectedWeapon == Game.Weapon.RIFLE) {
            this.player.rifleRecovery = 0.0F;
        }

        // The shared ray is refreshed from the local player before getAimOrigin, which reads it.
        this.player.localPlayer.getEyePosition(this.player.eyePos);
        this.player.localPlayer.getAimDirection(this.player.aimDir);
        Vector3f muzzle = this.getAimOrigin();
        // With spreadAim set, the tracer start snaps to the body model's muzzle point through
        // clampHit.
        Vector3f spreadAim = this.player.spreadAim ? clampHit(muzzle, this.player.bodyRenderer.modelState) : muzzle;
        this.player.shotDelay = 0.05F;
        this.player.localPlayer.animator.fire();
        switch (this.player.selectedWeapon) {
            case RIFLE:
                // A networked charged shot sends at least 0.01 power, so the receiver's fireWeapon
                // takes the laser branch even at zero power. Offline, the laser is spawned locally
                // instead.
                if (released) {
                    if (this.player.isNetworked()) {
                        this.player.net.sendShot(Game.Weapon.RIFLE.ordinal(), this.player.eyePos, this.player.aimDir, Math.max(0.01F, charge), false, false);
                    } else {
                        this.fireLaser(muzzle, charge);
                    }

                    this.player.fireCooldown = 0.45F;
                    this.player.recoil = 1.8F;
                    this.player.kick += 0.3F + charge * 0.5F;
                    this.player.localPlayer.pitch -= 0.03F + charge * 0.04F;
                    this.player.audio.play(Effects.SoundEvent.LASER, 0.55F + 0.3F * charge, 1.7F - charge * 0.3F);
                    this.player.audio.play(Effects.SoundEvent.RIFLE, 0.6F, 0.6F);
                } else {
                    // Spread is 0.004, plus 0.004 when standing, plus 0.004 per unit of recoil.
                    // Recoil is capped at 1.6 below, so the widest standing spread is 0.004 +
                    // 0.004 + 0.0064 = 0.0144.
                    float spread = 0.004F + (this.player.localPlayer.crouching ? 0.0F : 0.004F) + this.player.recoil * 0.004F;
                    Vector3f shotDir = this.spreadDirection(this.player.aimDir, spread);
                    // Plain shots are resolved locally even when networked. The same spread
                    // direction is then sent, so the replay matches this shot's path.
                    this.fireHitscan(this.player.eyePos, shotDir, spreadAim, 20.0F, 1.4F, 0.0F, false);
                    if (this.player.isNetworked()) {
                        this.player.net.sendShot(Game.Weapon.RIFLE.ordinal(), this.player.eyePos, shotDir, 0.0F, false, false);
                    }

                    // A cooldown of 0.085 s allows about 11.8 plain shots per second while fire is
                    // held.
                    this.player.fireCooldown = 0.085F;
                    this.player.recoil = Math.min(this.player.recoil + 0.35F, 1.6F);
                    this.player.localPlayer.pitch -= 0.005F;
                    this.player.playSound(Effects.SoundEvent.RIFLE, 0.4F, 0.92F + this.player.random.nextFloat() * 0.16F);
                }
                break;
            case SHOTGUN:
                if (this.player.isNetworked()) {
                    this.player.net.sendShot(Game.Weapon.SHOTGUN.ordinal(), this.player.eyePos, this.player.aimDir, charge, false, false);
                }

                // The shotgun always fires locally; suppressEffects limits what that local blast
                // changes.
                this.fireShotgun(spreadAim, 1.0F, charge);
                break;
            case ROCKET:
                // Cooldown grows with the stage, from 0.8 s to 1.2 s at stage 3, and recoil from
                // 1.7 to 2.3. When networked, only the charge is sent and the rockets are not
                // spawned here.
                int stage = pumpStageFor(charge);
                if (this.player.isNetworked()) {
                    this.player.net.sendShot(Game.Weapon.ROCKET.ordinal(), this.player.eyePos, this.player.aimDir, charge, false, false);
                } else {
                    this.fireRockets(muzzle, stage);
                }

                this.player.fireCooldown = 0.8F + (stage - 1) * 0.2F;
                this.player.recoil = 1.4F + stage * 0.3F;
                this.player.kick += 0.12F * stage;
                this.player.audio.play(Effects.SoundEvent.ROCKET, 0.8F, stage > 1 ? 0.9F : 1.0F);
                this.lastRocketTime = this.player.groundY;
                if (stage == 3) {
                    this.player.showPopup(Localization.rawText("popup.tripleSalvo"), false);
                }
                break;
            case SNIPER:
                if (this.player.isNetworked()) {
                    // Sends the raw stored charge plus the steady-aim flag; fireSniper applies its
                    // own 0.12 threshold on both ends.
                    this.player.net.sendShot(Game.Weapon.SNIPER.ordinal(), this.player.eyePos, this.player.aimDir, this.storedCharge, false, this.canSnipeSteady());
                }

                this.fireSniper(spreadAim, this.storedCharge);
        }

        // Restores the shared flags so later replays and effects are not suppressed or attributed
        // to this shot.
        this.player.suppressEffects = false;
        this.player.casterId = -1;
    }

    /**
     * Spawns one, two or three rockets fanned around the aim by rotating aimDir about the vertical
     * axis. A count of 3 or more gives the three-rocket fan. The y component is kept, so the fan
     * is horizontal. Each rocket moves at 52 units per second along its direction.
     */
    void fireRockets(Vector3f origin, int count) {
        for (float angle : count == 1 ? new float[]{0.0F} : (count == 2 ? new float[]{-0.045F, 0.045F} : new float[]{-0.075F, 0.0F, 0.075F})) {
            float cos = (float)Math.cos(angle);
            float sin = (float)Math.sin(angle);
            Vector3f dir = new Vector3f(
                    this.player.aimDir.x * cos - this.player.aimDir.z * sin, this.player.aimDir.y, this.player.aimDir.x * sin + this.player.aimDir.z * cos
                )
                .normalize();
            Projectile rocket = new Projectile(0, true, origin, dir.mul(52.0F), 120.0F, 6.0F);
            // Each rocket records the computed caster id as owner; detonateRockets only bursts
            // rockets whose owner matches the detonating player.
            rocket.hits = Game.Weapon.ROCKET.ordinal();
            rocket.owner = this.player.computeCasterId();
            this.player.projectiles.add(rocket);
        }

        // A replayed shot plays its sound at the caster. The host also broadcasts the sound,
        // passing the caster, which is null for the host's own shots.
        if (this.player.caster != null) {
            this.player.playSoundAt(Effects.SoundEvent.ROCKET, this.player.eyePos, 0.8F, 1.0F, 0.0F, this.player.caster);
        }

        if (this.player.isHosting()) {
            this.player.net.sendSound(Effects.SoundEvent.ROCKET, this.player.eyePos, 0.8F, 1.0F, this.player.caster);
        }
    }

    /**
     * Spawns the charged rifle shot as a projectile moving at 34 along aimDir. The fifth argument
     * grows from 70 at zero charge to 200 at full. The charge itself is stored in the beam's speed
     * field.
     */
    void fireLaser(Vector3f origin, float charge) {
        Projectile beam = new Projectile(3, true, origin, new Vector3f(this.player.aimDir).mul(34.0F), 70.0F + 130.0F * charge, 3.2F);
        beam.hits = 69;
        beam.owner = this.player.computeCasterId();
        beam.speed = charge;
        this.player.projectiles.add(beam);
        if (this.player.caster != null) {
            this.player.playSoundAt(Effects.SoundEvent.LASER, this.player.eyePos, 0.7F, 1.6F, 0.0F, this.player.caster);
        }

        if (this.player.isHosting()) {
            this.player.net.sendSound(Effects.SoundEvent.LASER, this.player.eyePos, 0.7F, 1.6F, this.player.caster);
        }
    }

    /**
     * Fires pellets as block-breaking hitscan rays, then a short cone blast that hits remote
     * players and enemies directly, then impact and muzzle effects. Pellet count is (int)(14 ×
     * power) + (int)(16 × charge): 14 for a plain shot, 25 for the double barrel and 30 at full
     * charge. Spread widens by 25% for power above 1 and halves at full charge.
     */
    void fireShotgun(Vector3f origin, float power, float charge) {
        this.player.firingWeapon = Game.Weapon.SHOTGUN;
        float clamped = Math.clamp(charge, 0.0F, 1.0F);
        int pellets = (int)(14.0F * power) + (int)(16.0F * clamped);
        float spread = 0.08F * (power > 1.0F ? 1.25F : 1.0F) * (1.0F - 0.5F * clamped);

        for (int p = 0; p < pellets; p++) {
            this.fireHitscan(this.player.eyePos, this.spreadDirection(this.player.aimDir, spread), origin, 13.0F * (1.0F + 0.6F * clamped), 3.5F, 6.0F + 6.0F * clamped, true);
        }

        // The cone reaches 7 to 13 units. Targets count when the direction to them is within
        // acos(0.7), about 45.6°, of the aim.
        float reach = 7.0F + 6.0F * clamped;
        if (this.player.multiplayer != null && !this.player.suppressEffects) {
            for (Game.TrackedEntity other : this.shotTargets()) {
                if (other.id() != this.player.computeCasterId()) { // the shooter is no target of its own shot
                    // Players are aimed at 0.7 below their tracked position. normalize() in the
                    // condition turns toOther into a unit vector, which the push then scales.
                    Vector3f toOther = new Vector3f(other.position()).add(0.0F, -0.7F, 0.0F).sub(this.player.eyePos);
                    float dist = toOther.length();
                    if (dist < reach && toOther.normalize().dot(this.player.aimDir) > 0.7F) {
                        // Damage falls off linearly with distance. For example, at 3.5 units with
                        // reach 7, power 1 and no charge, the falloff is 0.5 and the damage is 35
                        // × 0.5 = 17.5.
                        float falloff = 1.0F - dist / reach;
                        this.player
                            .combat
                            .applyDamageTo(
                                other.id(),
                                (35.0F + 30.0F * clamped) * falloff * power,
                                new Vector3f(toOther).mul((16.0F + 12.0F * clamped) * falloff * power).add(0.0F, 5.0F * falloff, 0.0F),
                                this.player.computeCasterId(),
                                this.player.eyePos
                            );
                    }
                }
            }
        }

        for (Enemy enemy : this.player.enemies) {
            if (!enemy.dead) {
                Vector3f toEnemy = new Vector3f(enemy.position).sub(this.player.eyePos);
                // Enemy distance is measured to the hitbox surface, and the max(0, …) in the
                // falloff gives full strength when the eye is already inside a hitbox. The
                // normalize() in the condition makes toEnemy the unit push direction.
                float dist = toEnemy.length() - enemy.hitbox.radius;
                if (dist < reach && toEnemy.normalize().dot(this.player.aimDir) > 0.7F) {
                    float falloff = 1.0F - Math.max(0.0F, dist) / reach;
                    this.player.combat.damageMobScaled(enemy, (60.0F + 90.0F * clamped) * falloff * power, toEnemy, 1.3F + clamped);
                    enemy.velocity.fma((22.0F + 18.0F * clamped) * falloff * power, toEnemy).add(0.0F, 6.0F * falloff, 0.0F);
                }
            }
        }

        // A separate ray of 8 to 14 units places the smoke and shock effects on the nearest block.
        // Impact size shrinks with distance: at 2 units, power 1 and no charge, (2.6 - 0.3) × 0.7
        // = 1.61.
        RayHit hit = this.player.world.castRay(this.player.eyePos.x, this.player.eyePos.y, this.player.eyePos.z, this.player.aimDir.x, this.player.aimDir.y, this.player.aimDir.z, 8.0F + 6.0F * clamped);
        if (hit != null) {
            float hitDist = (float)hit.distance();
            Vector3f hitPoint = new Vector3f(this.player.eyePos).fma(hitDist + 0.4F, this.player.aimDir);
            float impact = (2.6F - hitDist * 0.15F) * (power > 1.0F ? 1.3F : 1.0F) * (1.0F + 0.7F * clamped) * 0.7F;
            this.player.smokeFx.emit(hitPoint, impact, 2);
            this.player.shockFx.emit(hitPoint, hitPoint, impact, 9.0F + 7.0F * clamped, new Vector3f(this.player.aimDir).mul(3.0F), Math.round((8.0F + 22.0F * clamped) * power));
            this.player.playSound(Effects.SoundEvent.CRASH, 0.45F, 1.25F);
            // Only a charge of at least 0.95 that meets a block adds an explosion, placed 0.3
            // short of the hit but no closer than 1.5 to the eye. The popup is shown only for the
            // local shooter.
            if (clamped >= 0.95F) {
                this.player.combat.explodeWithScale(new Vector3f(this.player.eyePos).fma(Math.max(1.5F, hitDist - 0.3F), this.player.aimDir), 2.8F, 150.0F, true, 0.7F);
                if (this.player.caster == null) {
                    this.player.showPopup(Localization.rawText("popup.shockBlast"), false);
                }
            }
        }

        this.player.shockFx.emit(new Vector3f(this.player.eyePos).fma(3.0F, this.player.aimDir), 6.0F + 4.0F * clamped, 16.0F + 12.0F * clamped);

        // Muzzle spray of 26 to 46 particles; every third one uses the alternate size, colour and
        // motion values.
        for (int p = 0; p < 26 + (int)(20.0F * clamped); p++) {
            Vector3f velocity = this.spreadDirection(this.player.aimDir, 0.25F).mul(12.0F + this.player.random.nextFloat() * 14.0F);
            int sparkle = p % 3 == 0 ? 1 : 0;
            this.player
                .particles
                .addParticle(
                    origin.x,
                    origin.y,
                    origin.z,
                    velocity.x,
                    velocity.y,
                    velocity.z,
                    sparkle != 0 ? 0.7F : 0.18F,
                    sparkle != 0 ? 0.3F : 0.18F,
                    sparkle != 0 ? 6973024 : ParticleSystem.jitterColor(clamped > 0.5F ? 16765040 : 16752704, 0.2F),
                    sparkle != 0 ? 0.0F : 1.0F,
                    sparkle != 0 ? -1.0F : 0.0F,
                    sparkle != 0 ? 4.0F : 6.0F
                );
        }

        // Only the local shooter gets the cooldown, recoil, pitch kick and backward push. The push
        // is 20 standing or 9 crouching, × 1.5 for the double barrel and × (1 + 1.2 × charge). For
        // example, a standing double shot at full charge pushes 20 × 1.5 × 2.2 = 66, with the
        // vertical part 10% stronger.
        if (this.player.caster == null) {
            this.player.fireCooldown = 0.75F + 0.25F * clamped;
            this.player.recoil = 2.6F + 1.4F * clamped;
            this.player.localPlayer.pitch -= 0.08F + 0.06F * clamped;
            float kick = (this.player.localPlayer.crouching ? 9.0F : 20.0F) * (power > 1.0F ? 1.5F : 1.0F) * (1.0F + 1.2F * clamped);
            this.player.localPlayer.addImpulse(-this.player.aimDir.x * kick, -this.player.aimDir.y * kick * 1.1F, -this.player.aimDir.z * kick);
            this.player.kick += (0.8F + 0.8F * clamped) * power;
            this.player.cameraY = this.player.groundY + 0.38F;
        }

        this.player
            .playSound(
                Effects.SoundEvent.SHOTGUN, 1.0F, (power > 1.0F ? 0.8F : 0.94F) - clamped * 0.12F + this.player.random.nextFloat() * 0.08F
            );
        // The extra blast sound plays for charges above 0.3 or for the double barrel.
        if (clamped > 0.3F || power > 1.0F) {
            this.player.playSound(Effects.SoundEvent.EXPLOSION_SMALL, 0.3F + 0.5F * clamped, 1.0F);
        }
    }

    /**
     * Fires both barrels at once for two shells, paid up front; with too few shells only the 0.25
     * s cooldown is applied. fireShotgun runs before the cooldown and recoil lines, so the 1.25 s
     * cooldown and 3.4 recoil replace the lighter values fireShotgun sets.
     */
    void fireDoubleShotgun() {
        if (!this.consumeAmmo(Game.Weapon.SHOTGUN, 2)) {
            this.player.fireCooldown = 0.25F;
        } else {
            this.player.weaponIndex = Game.Weapon.SHOTGUN.ordinal();
            this.player.casterId = this.player.computeCasterId();
            this.player.suppressEffects = this.player.isNetworked();
            this.player.prepareShot();
            this.player.localPlayer.getEyePosition(this.player.eyePos);
            this.player.localPlayer.getAimDirection(this.player.aimDir);
            this.player.shotDelay = 0.08F;
            this.player.localPlayer.animator.fire();
            if (this.player.isNetworked()) {
                // The fifth argument, true, reaches the receiver's fireWeapon as its space flag,
                // which replays the shot at the same 1.8 power.
                this.player.net.sendShot(Game.Weapon.SHOTGUN.ordinal(), this.player.eyePos, this.player.aimDir, 0.0F, true, false);
            }

            this.fireShotgun(this.getAimOrigin(), 1.8F, 0.0F);
            this.player.suppressEffects = false;
            this.player.casterId = -1;
            this.player.fireCooldown = 1.25F;
            this.player.recoil = 3.4F;
            this.player.localPlayer.pitch -= 0.06F;
        }
    }

    /**
     * Networked play asks the host. Offline, each live rocket of kind 0 that the shooter owns
     * and that is not yet hidden explodes. Setting hidden keeps a rocket from detonating twice.
     */
    void detonateRockets() {
        // When networked, only the request is sent; nothing is exploded locally.
        if (this.player.isNetworked()) {
            this.player.net.sendWeaponAction();
        } else {
            boolean detonated = false;
            int casterId = this.player.computeCasterId();

            for (Projectile rocket : this.player.projectiles) {
                // The hidden flag also excludes rockets already burst on an earlier press, and
                // alive excludes spent ones. Ownership must match the detonating player's computed
                // id.
                if (!rocket.hidden && rocket.kind == 0 && rocket.alive && rocket.owner == casterId) {
                    rocket.hidden = true;
                    detonated = true;
                    // weaponIndex and casterId are set before each explosion so the combat system
                    // can attribute it. They are left set after the loop.
                    this.player.weaponIndex = Game.Weapon.ROCKET.ordinal();
                    this.player.casterId = casterId;
                    this.player.combat.explode(new Vector3f(rocket.position), 4.4F, rocket.radius * 1.2F, true);
                    if (this.player.match != null) this.player.match.combat.fireRockets(rocket.position, casterId);
                }
            }

            // The popup is only for the local player and only when at least one rocket actually
            // burst.
            if (detonated && this.player.caster == null) {
                this.player.showPopup(Localization.rawText("popup.airBurst"), false);
            }
        }
    }

    // Distance along a normalized ray to a sphere, or -1 when the ray misses it.
    static float raySphere(Vector3f origin, Vector3f dir, Vector3f center, float radius) {
        float dx = origin.x - center.x;
        float dy = origin.y - center.y;
        float dz = origin.z - center.z;
        // b is the offset from the sphere center projected onto dir, and disc is b² minus (squared
        // offset minus r²); dir must be unit length for these to be distances. For example, an
        // origin 5 units before a sphere of radius 1 gives b = -5 and disc = 1, so it returns 5 -
        // 1 = 4.
        float b = dx * dir.x + dy * dir.y + dz * dir.z;
        float disc = b * b - (dx * dx + dy * dy + dz * dz - radius * radius);
        if (disc < 0.0F) {
            return -1.0F;
        } else {
            float root = (float)Math.sqrt(disc);
            float near = -b - root;
            // A negative near root means the origin is inside the sphere, so the far root is
            // returned instead. A sphere entirely behind the origin yields a negative value, which
            // callers treat as a miss by testing for > 0.
            return near >= 0.0F ? near : -b + root;
        }
    }

    /**
     * Filled by each enemy's weaponOffset call, so its contents describe only the enemy currently
     * being checked.
     */
    private final Vector3f scratchVector = new Vector3f();

    // Casts through up to 8 blocks that are clear for collisions and returns the first solid hit.
    private RayHit traceThroughBlocks(Vector3f origin, Vector3f dir, double maxDist) {
        double x = origin.x;
        double y = origin.y;
        double z = origin.z;
        double remaining = maxDist;
        double travelled = 0.0;

        for (int step = 0; step < 8; step++) {
            // Each pass restarts the ray just past the last non-colliding tile. The returned hit
            // carries the total distance from the first origin, not the distance of the last cast.
            // For example, a clear tile at 3.0 followed by a solid one 1.2 further reports 3.05 +
            // 1.2 = 4.25.
            RayHit hit = this.player.world.castRay(x, y, z, dir.x, dir.y, dir.z, remaining);
            if (hit == null) {
                return null;
            }

            if (this.player.world.hasCollider(hit.tileX(), hit.tileY(), hit.tileZ())) {
                return new RayHit(hit.tileX(), hit.tileY(), hit.tileZ(), hit.faceX(), hit.faceY(), hit.faceZ(), (float) (travelled + hit.distance()),
                        hit.pointX(), hit.pointY(), hit.pointZ(), hit.material());
            }

            // The 0.05 nudge puts the next cast past the clear tile, so it is not hit again. After
            // eight clear tiles, or when the range is used up, the method reports no hit.
            double advance = hit.distance() + 0.05;
            x += dir.x * advance;
            y += dir.y * advance;
            z += dir.z * advance;
            travelled += advance;
            remaining -= advance;
            if (remaining <= 0.0) {
                return null;
            }
        }

        return null;
    }

    /** The players a shot can strike: the tracked others and, for a remote shooter's shot, the local player (CombatResolver hits it as its own). */
    List<Game.TrackedEntity> shotTargets() {
        // Copied into a new list, so adding the local player does not change remotePlayers.
        List<Game.TrackedEntity> targets = new ArrayList<>(this.player.remotePlayers);
        // The local player is added only for replayed shots, while the local player is active and
        // alive, using the local eye position.
        if (this.player.caster != null && this.player.isPlayerActive() && this.player.localPlayer.health > 0.0F) targets.add(new Game.TrackedEntity(this.player.localPlayerId(), this.player.localPlayer.getEyePosition(new Vector3f())));
        return targets;
    }

    /**
     * Resolves one ray against every kind of target and keeps the nearest. Each later test only
     * wins if it is closer than the current best, so the order matters. It then applies the result
     * for the winning kind and draws the tracer from muzzle to impact. The spacing sets the tracer
     * dot gap, knockback scales the push, and breaksBlocks allows chipping the struck tile.
     */
    void fireHitscan(Vector3f origin, Vector3f dir, Vector3f muzzle, float damage, float spacing, float knockback, boolean breaksBlocks) {
        RayHit wallHit = this.traceThroughBlocks(origin, dir, 250.0);
        float wallDist = wallHit != null ? (float)wallHit.distance() : 250.0F;
        Enemy hitEnemy = null;
        Enemy detectedEnemy = null;
        int hitPlayerId = -1;
        boolean critical = false;
        float closest = wallDist;

        for (Enemy enemy : this.player.enemies) {
            if (!enemy.dead) {
                // The body sphere is 15% larger than the hitbox. The weapon-offset sphere is only
                // tested when weaponOffset returns a positive radius. Critical is set whenever the
                // ray crosses that sphere, even when the body sphere gave the distance.
                float direct = raySphere(origin, dir, enemy.position, enemy.hitbox.radius * 1.15F);
                float offset = enemy.weaponOffset(this.scratchVector);
                float offsetHit = offset > 0.0F ? raySphere(origin, dir, this.scratchVector, offset) : -1.0F;
                float candidate = direct > 0.0F ? direct : offsetHit;
                if (candidate > 0.0F && candidate < closest) {
                    closest = candidate;
                    hitEnemy = enemy;
                    critical = offsetHit > 0.0F;
                }

                // A closer hit reported by the target detector replaces the sphere result as a
                // non-critical hit and remembers the enemy, so markHit can be called only for
                // detector hits.
                float detected = this.player.targetDetector.hitDistance(enemy, origin, dir);
                if (detected > 0.0F && detected < closest) {
                    closest = detected;
                    hitEnemy = enemy;
                    critical = false;
                    detectedEnemy = enemy;
                }
            }
        }

        // A positive distance from the detector's second query makes its locked target the winner
        // and clears the enemy hit. Players and walls tested afterwards can still beat it by being
        // closer.
        float blockDist = this.player.targetDetector.hitDistance(origin, dir, closest);
        Enemy lockedTarget = blockDist > 0.0F ? this.player.targetDetector.lockedTarget : null;
        if (lockedTarget != null) {
            closest = blockDist;
            hitEnemy = null;
        }

        if (this.player.multiplayer != null) {
            for (Game.TrackedEntity other : this.shotTargets()) {
                if (other.id() != this.player.computeCasterId()) { // the shooter is no target of its own shot
                    // Players use a 0.62 body sphere 0.7 below their tracked position and a 0.23
                    // head sphere at it. Crossing the head sphere is critical and deals 1.5×
                    // damage.
                    float direct = raySphere(origin, dir, new Vector3f(other.position()).add(0.0F, -0.7F, 0.0F), 0.62F);
                    float plain = raySphere(origin, dir, other.position(), 0.23F);
                    float candidate = direct > 0.0F ? direct : plain;
                    if (candidate > 0.0F && candidate < closest) {
                        closest = candidate;
                        hitEnemy = null;
                        hitPlayerId = other.id();
                        critical = plain > 0.0F;
                    }
                }
            }
        }

        // The wall test runs last and, when closer, overrides every other target, clearing both
        // the enemy and the player hit.
        float wallT = this.player.walls.castRay(origin, dir, closest, 0.0F);
        boolean wallFlag = wallT >= 0.0F && wallT < closest;
        if (wallFlag) {
            closest = wallT;
            hitEnemy = null;
            hitPlayerId = -1;
        }

        Vector3f impact = new Vector3f(origin).fma(closest, dir);
        if (wallFlag) {
            // The wall branch is checked first, so a wall hit takes no damage path besides
            // walls.onHit.
            this.player.walls.onHit(this.player.walls.wallPower, damage, this.player.walls.wallFlag);
            this.player
                .particles
                .spawnBurst(
                    impact.x,
                    impact.y,
                    impact.z,
                    6,
                    6.0F,
                    0.4F,
                    0.14F,
                    this.player.walls.wallFlag ? 8057087 : 12103064,
                    this.player.walls.wallFlag ? 1.0F : 0.0F,
                    10.0F
                );
        } else if (hitPlayerId >= 0) {
            // The critical flag is set only around the damage call and cleared after, so it cannot
            // leak into unrelated damage. While suppressed, the burst still shows but no damage is
            // applied.
            this.player.critical = critical;
            if (!this.player.suppressEffects) {
                this.player
                    .combat
                    .applyDamageTo(
                        hitPlayerId,
                        damage * (critical ? 1.5F : 1.0F),
                        new Vector3f(dir).mul(1.0F + knockback * 0.5F),
                        this.player.computeCasterId(),
                        origin
                    );
            }

            this.player.critical = false;
            this.player.particles.spawnBurst(impact.x, impact.y, impact.z, 8, 6.0F, 0.4F, 0.1F, 11538448, 0.0F, 14.0F);
        } else if (hitEnemy != null) {
            this.player.critical = critical;
            // Enemy damage is applied even while effects are suppressed. The chain hops, knockback
            // and hit counting below are not.
            this.player.combat.damageMob(hitEnemy, damage, dir);
            this.player.critical = false;
            int extraTargets = this.player.armory.chainLength();
            Enemy previous = hitEnemy;
            float previousDist = closest;

            // Chain hops continue along the same ray, each hitting the next enemy beyond the
            // previous one but short of the block hit, for 80% of the base damage each. For
            // example, with two hops, enemies at 5, 8 and 12 and a block at 10, the enemies at 5
            // and 8 are hit and the one at 12 is not.
            for (int hop = 0; hop < extraTargets && !this.player.suppressEffects; hop++) {
                Enemy next = null;
                float nextDist = wallDist;

                for (Enemy enemy : this.player.enemies) {
                    if (!enemy.dead && enemy != previous && enemy != hitEnemy) {
                        float d = raySphere(origin, dir, enemy.position, enemy.hitbox.radius * 1.15F);
                        if (d > previousDist && d < nextDist) {
                            nextDist = d;
                            next = enemy;
                        }
                    }
                }

                if (next == null) {
                    break;
                }

                this.player.combat.damageMob(next, damage * 0.8F, dir);
                previous = next;
                previousDist = nextDist;
            }

            if (!this.player.suppressEffects) {
                // Only enemies won through the detector are reported back to it.
                if (hitEnemy == detectedEnemy) {
                    this.player.targetDetector.markHit(hitEnemy);
                }

                hitEnemy.velocity.fma(knockback, dir).add(0.0F, knockback * 0.25F, 0.0F);
                // Every sixth rifle hit on a living enemy triggers chain lightning; chainLightning
                // resets the counter to zero.
                if (this.player.firingWeapon == Game.Weapon.RIFLE && !hitEnemy.dead) {
                    hitEnemy.hitsTaken++;
                    if (hitEnemy.hitsTaken >= 6) {
                        this.chainFrom(hitEnemy);
                    }
                }
            }

            this.player.particles.spawnBurst(impact.x, impact.y, impact.z, 6, 7.0F, 0.25F, 0.1F, 16777215, 1.0F, 0.0F);
        } else if (lockedTarget != null) {
            this.player.targetDetector.onImpact(impact);
        } else if (wallHit != null) {
            // Block hits chip tiles only for breaking shots that are not suppressed, on breakable
            // colliding tiles, and when a random roll is at least hardness × 1.5. For example,
            // hardness 0.4 breaks 40% of the time. Any hardness of 0.667 or more cannot break this
            // way.
            int tile = this.player.world.tileAt(wallHit.tileX(), wallHit.tileY(), wallHit.tileZ());
            int color = TileTypes.mapColor[tile];
            if (breaksBlocks
                && !this.player.suppressEffects
                && this.player.world.isBreakable(wallHit.tileX(), wallHit.tileY(), wallHit.tileZ())
                && this.player.random.nextFloat() >= TileTypes.hardness[tile] * 1.5F
                && this.player.world.hasCollider(wallHit.tileX(), wallHit.tileY(), wallHit.tileZ())) {
                this.player.world.setTile(wallHit.tileX(), wallHit.tileY(), wallHit.tileZ(), (byte)0);
                if (!TileTypes.liquid[tile]) {
                    this.player
                        .particles
                        .spawnBurst(
                            wallHit.pointX(),
                            wallHit.pointY(),
                            wallHit.pointZ(),
                            3,
                            6.0F,
                            1.0F,
                            0.16F,
                            color,
                            TileTypes.solid[tile] ? 1.0F : 0.0F,
                            22.0F
                        );
                }
            }

            // The impact is pulled 0.05 back along the ray, so the dust spawns on the near side of
            // the face rather than inside the block.
            impact.fma(-0.05F, dir);
            if (!TileTypes.liquid[tile]) {
                this.player.particles.spawnBurst(impact.x, impact.y, impact.z, 4, 4.0F, 0.6F, 0.08F, color, 0.0F, 22.0F);
            }

            this.player.particles.spawnBurst(impact.x, impact.y, impact.z, 2, 6.0F, 0.15F, 0.07F, 16769658, 1.0F, 0.0F);
        }

        // The tracer starts at the visible muzzle, not the ray origin. Its dots grow from 0.05 to
        // 0.09 toward the impact, and a zero distance leaves the loop empty.
        float distance = impact.distance(muzzle);
        Vector3f step = new Vector3f(impact).sub(muzzle).div(Math.max(distance, 0.001F));

        for (float t = 0.6F; t < distance; t += spacing) {
            this.player
                .particles
                .addParticle(
                    muzzle.x + step.x * t,
                    muzzle.y + step.y * t,
                    muzzle.z + step.z * t,
                    0.0F,
                    0.0F,
                    0.0F,
                    0.05F + t / distance * 0.04F,
                    0.07F,
                    this.player.firingWeapon.color,
                    1.0F,
                    0.0F,
                    0.0F
                );
        }

        // The host broadcasts the beam with the caster, which is null for the host's own shots.
        if (this.player.isHosting()) {
            this.player.net.sendBeam(muzzle, impact, this.player.firingWeapon.color, 0.0F, this.player.caster);
        }

        this.player.tracerRenderer.draw(muzzle, impact, this.player.firingWeapon.color, 0.0F);
    }

    /**
     * A fixed strike of 30 damage that can jump three times, each time to an enemy within 14
     * units.
     */
    void chainFrom(Enemy start) {
        this.chainLightning(start, 30.0F, 3, 14.0F);
    }

    /**
     * Greedy chain: each hop picks the nearest living enemy not yet struck and within range of the
     * current one. The strike list prevents revisiting, so the chain ends early when none is left.
     * The start takes the same damage with an upward direction, and its hit counter is reset
     * first.
     */
    void chainLightning(Enemy start, float damage, int hops, float range) {
        start.hitsTaken = 0;
        Enemy current = start;
        List<Enemy> list = new ArrayList<>();
        list.add(start);
        this.player.combat.damageMob(start, damage, new Vector3f(0.0F, 1.0F, 0.0F));

        for (int hop = 0; hop < hops; hop++) {
            Enemy next = null;
            float bestDist = range;

            for (Enemy enemy : this.player.enemies) {
                if (!enemy.dead && !list.contains(enemy)) {
                    float distance = enemy.position.distance(current.position);
                    if (distance < bestDist) {
                        bestDist = distance;
                        next = enemy;
                    }
                }
            }

            if (next == null) {
                break;
            }

            // Each hop is drawn locally and, on the host, broadcast with a null caster.
            this.drawBeam(current.position, next.position);
            if (this.player.isHosting()) {
                this.player.net.sendBeam(current.position, next.position, 10154239, 0.05F, null);
            }

            this.player.combat.damageMob(next, damage, CombatResolver.directionTo(current.position, next.position));
            list.add(next);
            current = next;
        }

        this.player
            .particles
            .spawnBurst(start.position.x, start.position.y, start.position.z, 16, 9.0F, 0.35F, 0.12F, 10154239, 1.0F, 0.0F);
        this.player.playSoundAt(Effects.SoundEvent.LASER, start.position, 0.3F, 2.4F);
    }

    /**
     * Draws a jagged bolt in 8 segments. Inner joints are moved up to 0.45 per axis, while the
     * start and end stay exact. Particles are laid every 0.25 along each segment; a zero-length
     * segment adds none and avoids dividing by zero.
     */
    void drawBeam(Vector3f start, Vector3f end) {
        Vector3f current = new Vector3f(start);
        int segments = 8;

        for (int s = 1; s <= segments; s++) {
            Vector3f next = new Vector3f(start).lerp(end, s / (float)segments);
            if (s < segments) {
                next.add((this.player.random.nextFloat() - 0.5F) * 0.9F, (this.player.random.nextFloat() - 0.5F) * 0.9F, (this.player.random.nextFloat() - 0.5F) * 0.9F);
            }

            float distance = current.distance(next);

            for (float t = 0.0F; t < distance; t += 0.25F) {
                Vector3f point = new Vector3f(current).lerp(next, t / distance);
                this.player
                    .particles
                    .addParticle(
                        point.x,
                        point.y,
                        point.z,
                        0.0F,
                        0.0F,
                        0.0F,
                        0.18F,
                        0.1F,
                        this.player.random.nextBoolean() ? 16777215 : 8055039,
                        1.0F,
                        0.0F,
                        0.0F
                    );
            }

            current.set(next);
        }
    }

    /**
     * Keeps or starts the grapple pull each frame. While localPlayer.knockedBack is set, the
     * current pull is held or released. Otherwise a fresh press with the grapple selected fires a
     * hook, preferring a hook ring over a block surface.
     */
    void updateGrapple() {
        boolean fireHeld = this.player.input.isHeld(KeyBinding.FIRE);
        boolean spaceHeld = this.player.input.isHeld(KeyBinding.ALT_FIRE);
        boolean grappleActive = this.player.selectedWeapon == Game.Weapon.GRAPPLE && (fireHeld || spaceHeld);
        if (this.player.localPlayer.knockedBack) {
            Vector3f grapplePoint = this.player.localPlayer.pullTarget;
            // The anchor counts as lost when its point is no longer inside a blocked cell and no
            // hook ring is in reach of it, for example after the block is broken.
            boolean anchorLost = !this.player.world.isBlockedAt(grapplePoint.x, grapplePoint.y, grapplePoint.z)
                && !this.player.ringController.isHookInReach(grapplePoint);
            if (!grappleActive || anchorLost || this.player.input.wasPressed(KeyBinding.JUMP)) {
                this.player.localPlayer.stopPull();
                if (this.player.input.wasPressed(KeyBinding.JUMP)) {
                    // Jumping off the rope adds 4 to upward speed, with at least 7. For example,
                    // falling at -2 becomes 7, and rising at 5 becomes 9.
                    this.player.localPlayer.velocity.y = Math.max(this.player.localPlayer.velocity.y + 4.0F, 7.0F);
                }
            } else {
                // Holding alt-fire instead of fire switches the held pull into active pulling.
                this.player.localPlayer.pulling = spaceHeld;
            }
        } else if (this.player.selectedWeapon == Game.Weapon.GRAPPLE
            && (this.player.input.wasPressed(KeyBinding.FIRE) || this.player.input.wasPressed(KeyBinding.ALT_FIRE))
            && this.player.weaponSwapTimer < 0.5F) {
            this.player.localPlayer.getEyePosition(this.player.eyePos);
            this.player.localPlayer.getAimDirection(this.player.aimDir);
            BlockEntity blockEntity = this.player.ringController.findHookTarget(this.player.eyePos, this.player.aimDir);
            // The block ray is cast even when a hook ring was found; it is used only when there is
            // no ring.
            RayHit hit = this.player.world.castRay(this.player.eyePos.x, this.player.eyePos.y, this.player.eyePos.z, this.player.aimDir.x, this.player.aimDir.y, this.player.aimDir.z, 1000.0);
            if (blockEntity != null) {
                this.player.localPlayer.startPull(blockEntity.x(), blockEntity.y(), blockEntity.z());
                this.player.grapplePull = 0.5F;
                this.player.grappleSlack = 0.0F;
                this.player
                    .particles
                    .spawnBurst(blockEntity.x(), blockEntity.y(), blockEntity.z(), 10, 5.0F, 0.4F, 0.1F, 16762976, 1.0F, 10.0F);
                this.player.audio.play(Effects.SoundEvent.HOOK, 0.8F, 1.1F);
                this.player.recoil = 0.8F;
                this.player.localPlayer.animator.fire();
            } else if (hit != null) {
                // The anchor goes 0.03 past the hit surface, inside the struck block, which is the
                // point the anchor check tests with isBlockedAt on later frames.
                Vector3f hitPoint = new Vector3f(this.player.eyePos).fma((float)hit.distance() + 0.03F, this.player.aimDir);
                this.player.localPlayer.startPull(hitPoint.x, hitPoint.y, hitPoint.z);
                this.player.grapplePull = 0.5F;
                this.player.grappleSlack = 0.0F;
                this.player
                    .particles
                    .spawnBurst(
                        hitPoint.x,
                        hitPoint.y,
                        hitPoint.z,
                        8,
                        5.0F,
                        0.4F,
                        0.1F,
                        TileTypes.mapColor[this.player.world.tileAt(hit.tileX(), hit.tileY(), hit.tileZ())],
                        0.0F,
                        20.0F
                    );
                this.player.audio.play(Effects.SoundEvent.HOOK, 0.7F, 1.0F);
                this.player.recoil = 0.8F;
                this.player.localPlayer.animator.fire();
            } else {
                this.player.audio.play(Effects.SoundEvent.HOOK, 0.4F, 0.7F);
            }
        }
    }

    /**
     * Reloads the shared eyePos and aimDir as a side effect before casting 1000 units, so it
     * overwrites any ray a shot had left there.
     */
    RayHit traceAim() {
        this.player.localPlayer.getEyePosition(this.player.eyePos);
        this.player.localPlayer.getAimDirection(this.player.aimDir);
        return this.player.world.castRay(this.player.eyePos.x, this.player.eyePos.y, this.player.eyePos.z, this.player.aimDir.x, this.player.aimDir.y, this.player.aimDir.z, 1000.0);
    }

    /** The hook ring the grapple would latch onto along the local player's aim, or null. */
    BlockEntity getGrappleTarget() {
        // Uses fresh vectors, so unlike traceAim it leaves the shared shot ray untouched.
        return this.player.ringController.findHookTarget(
            this.player.localPlayer.getEyePosition(new Vector3f()), this.player.localPlayer.getAimDirection(new Vector3f()));
    }

    /**
     * Steady aim needs the alt-fire input to report active, given whether the sniper is selected
     * during play, and a swap timer below 0.5.
     */
    boolean canSnipeSteady() {
        return this.player.input.isAltFireActive(this.player.selectedWeapon == Game.Weapon.SNIPER && this.player.state == Game.GameState.PLAYING)
            && this.player.weaponSwapTimer < 0.5F;
    }

    void fireSniper(Vector3f origin, float charge) {
        // Charges below 0.12 fire at zero power, matching the threshold in releaseShot.
        float power = charge < 0.12F ? 0.0F : charge;
        // Only local shots outside overdrive pay ammo, 1 + round(2 × power), floored at zero. For
        // example, power 1 costs 3 and power 0.3 costs 2.
        if (this.player.caster == null && (this.player.ultimate == null || this.player.ultimate.overdriveTime <= 0.0F)) {
            this.player.ammo[Game.Weapon.SNIPER.ordinal()] = Math.max(0, this.player.ammo[Game.Weapon.SNIPER.ordinal()] - (1 + Math.round(2.0F * power))
            );
        }

        this.player.weaponIndex = Game.Weapon.SNIPER.ordinal();
        this.player.firingWeapon = Game.Weapon.SNIPER;
        // A replay uses the steady flag the sender sent, while a local shot checks steady aim now.
        boolean autoAim = this.player.caster != null ? this.player.autoAim : this.canSnipeSteady();
        // Unsteady shots at half power or less get a 0.012 spread; steady or stronger shots fly
        // exactly along the aim.
        Vector3f dir = !autoAim && !(power > 0.5F) ? this.spreadDirection(this.player.aimDir, 0.012F) : new Vector3f(this.player.aimDir);
        float hitDist = 500.0F;
        float travelled = 0.0F;
        // The pierce budget runs from 28 to 140 blocks. Each broken block costs 1, and three tile
        // ids cost 3.
        int pierce = 28 + (int)(112.0F * power);
        boolean stopped = false;
        List<Vector3f> list = new ArrayList<>();

        // Pierce through breakable blocks until the budget runs out or something solid stops the shot.
        while (travelled < 500.0F) {
            // Each cast starts at the distance already travelled. The shot stops at the first tile
            // it may not break: when suppressed, when hardness is 1 or more, when the budget is
            // spent, or on unbreakable or non-colliding tiles. Broken tiles record their entry
            // point, and the next cast starts 0.01 past it.
            RayHit hit = this.player.world.castRay(this.player.eyePos.x + dir.x * travelled, this.player.eyePos.y + dir.y * travelled, this.player.eyePos.z + dir.z * travelled, dir.x, dir.y, dir.z, 500.0F - travelled);
            if (hit == null) {
                break;
            }

            float segEnd = travelled + (float)hit.distance();
            int tile = this.player.world.tileAt(hit.tileX(), hit.tileY(), hit.tileZ());
            if (this.player.suppressEffects
                || TileTypes.hardness[tile] >= 1.0F
                || pierce <= 0
                || !this.player.world.isBreakable(hit.tileX(), hit.tileY(), hit.tileZ())
                || !this.player.world.hasCollider(hit.tileX(), hit.tileY(), hit.tileZ())) {
                hitDist = segEnd;
                stopped = true;
                break;
            }

            pierce -= tile != 12 && tile != 24 && tile != 20 ? 1 : 3;
            this.player.world.setTile(hit.tileX(), hit.tileY(), hit.tileZ(), (byte)0);
            list.add(new Vector3f(this.player.eyePos).fma(segEnd, dir));
            travelled = segEnd + 0.01F;
        }

        // With no stopping tile, the shot ends where the last cast left off if blocks were broken;
        // with nothing broken it keeps the full 500.
        if (!stopped && !list.isEmpty()) {
            hitDist = travelled;
        }

        // The trail is 1.3 to 3.6 wide. Smoke goes on every second broken point above power 0.4
        // and every fourth below it.
        float trailWidth = 1.3F + 2.3F * power;
        int stride = power > 0.4F ? 2 : 4;

        for (int k = 0; k < list.size(); k += stride) {
            this.player.smokeFx.emit(list.get(k), trailWidth, power > 0.5F ? 6 : 4);
        }

        if (!list.isEmpty()) {
            this.drawSniperBeam(list, dir, trailWidth, power, stopped);
        }

        // Kills are snapshotted here so the bonus below counts only kills caused by this shot's
        // damage calls.
        int killsBefore = this.player.kills;
        // Power widens the hit spheres: at full power, +2.5 on enemy and player bodies and +1.0 on
        // the offset and head spheres.
        float reach = power * 2.5F;

        for (Enemy enemy : this.player.enemies) {
            if (!enemy.dead) {
                float bodyHit = raySphere(this.player.eyePos, dir, enemy.position, enemy.hitbox.radius * 1.3F + reach);
                float offset = enemy.weaponOffset(this.scratchVector);
                float offsetHit = offset > 0.0F ? raySphere(this.player.eyePos, dir, this.scratchVector, offset + reach * 0.4F) : -1.0F;
                // When the body sphere misses, the offset sphere supplies the distance; crossing
                // the offset sphere marks the hit critical.
                if (bodyHit <= 0.0F) {
                    bodyHit = offsetHit;
                }

                // Every enemy along the ray before the end point is hit, not just the nearest, for
                // 320 to 970 damage, so the shot pierces crowds.
                if (bodyHit > 0.0F && bodyHit < hitDist) {
                    this.player.critical = offsetHit > 0.0F;
                    this.player.combat.damageMob(enemy, 320.0F + 650.0F * power, dir);
                    this.player.critical = false;
                    if (!this.player.suppressEffects) {
                        enemy.velocity.fma(25.0F + 40.0F * power, dir);
                    }

                    this.player
                        .particles
                        .spawnBurst(
                            enemy.position.x, enemy.position.y, enemy.position.z, 16, 14.0F, 0.4F, 0.16F, Game.Weapon.SNIPER.color, 1.0F, 0.0F
                        );
                }
            }
        }

        if (this.player.multiplayer != null && !this.player.suppressEffects) {
            for (Game.TrackedEntity other : this.shotTargets()) {
                if (other.id() != this.player.computeCasterId()) { // the shooter is no target of its own shot
                    float bodyHit = raySphere(this.player.eyePos, dir, new Vector3f(other.position()).add(0.0F, -0.7F, 0.0F), 0.7F + reach);
                    float headHit = raySphere(this.player.eyePos, dir, other.position(), 0.23F + reach * 0.4F);
                    if (bodyHit <= 0.0F) {
                        bodyHit = headHit;
                    }

                    // Player damage is 120 + 200 × power, × 1.5 through the head sphere. For
                    // example, a full-power head hit deals 480.
                    if (bodyHit > 0.0F && bodyHit < hitDist) {
                        this.player.critical = headHit > 0.0F;
                        this.player
                            .combat
                            .applyDamageTo(
                                other.id(),
                                (120.0F + 200.0F * power) * (headHit > 0.0F ? 1.5F : 1.0F),
                                new Vector3f(dir).mul(12.0F + 20.0F * power),
                                this.player.computeCasterId(),
                                this.player.eyePos
                            );
                        this.player.critical = false;
                    }
                }
            }
        }

        // The host broadcasts the beam with a width of 0.2 + power, the same width drawn locally.
        if (this.player.isHosting()) {
            this.player
                .net
                .sendBeam(
                    origin,
                    new Vector3f(this.player.eyePos).fma(hitDist, dir),
                    Game.Weapon.SNIPER.color,
                    0.2F + power,
                    this.player.caster
                );
        }

        this.player
            .tracerRenderer
            .draw(origin, new Vector3f(this.player.eyePos).fma(hitDist, dir), Game.Weapon.SNIPER.color, 0.2F + power);
        Vector3f hitEnd = new Vector3f(this.player.eyePos).fma(hitDist, dir);
        // The end explosion happens only when something stopped the shot or blocks were broken; a
        // shot that flies the full 500 unobstructed ends quietly.
        if (stopped || !list.isEmpty()) {
            this.player
                .combat
                .explodeWithScale(new Vector3f(hitEnd).fma(-0.3F, dir), 3.2F + 4.5F * power, 140.0F + 300.0F * power, true, 0.45F + 0.35F * power);
        }

        float distance = hitEnd.distance(origin);
        Vector3f step = new Vector3f(hitEnd).sub(origin).div(Math.max(distance, 0.001F));
        float width = 0.35F + 0.45F * power;

        // Dots are 0.35 + 0.2 × power apart, so stronger shots draw fewer, larger dots. A white
        // core is added above zero power, and blue sparks are scattered with a probability of 0.25
        // + 0.5 × power.
        for (float t = 0.5F; t < distance; t += 0.35F + 0.2F * power) {
            float px = origin.x + step.x * t;
            float py = origin.y + step.y * t;
            float pz = origin.z + step.z * t;
            this.player.particles.addParticle(px, py, pz, 0.0F, 0.0F, 0.0F, width, 0.16F + 0.55F * power, Game.Weapon.SNIPER.color, 1.0F, 0.0F, 0.0F);
            if (power > 0.0F) {
                this.player.particles.addParticle(px, py, pz, 0.0F, 0.0F, 0.0F, width * 0.8F, 0.08F + 0.25F * power, 16777215, 1.0F, 0.0F, 0.0F);
            }

            if (this.player.random.nextFloat() < 0.25F + 0.5F * power) {
                this.player
                    .particles
                    .addParticle(
                        px,
                        py,
                        pz,
                        (this.player.random.nextFloat() - 0.5F) * (1.0F + 6.0F * power),
                        (this.player.random.nextFloat() - 0.5F) * (1.0F + 6.0F * power),
                        (this.player.random.nextFloat() - 0.5F) * (1.0F + 6.0F * power),
                        0.6F,
                        0.08F + 0.08F * power,
                        4645119,
                        1.0F,
                        0.0F,
                        0.5F
                    );
            }
        }

        this.player.playSound(Effects.SoundEvent.SNIPER, 0.8F, 0.97F + this.player.random.nextFloat() * 0.06F);
        if (power > 0.2F) {
            this.player.playSound(Effects.SoundEvent.LASER, 0.45F + 0.4F * power, 1.0F);
            this.player.playSound(Effects.SoundEvent.STOMP, 0.6F * power, 1.0F);
        }

        // Cooldown, recoil, pitch kick, backward push and the kill bonus apply only to the local
        // shooter. The push is 14 standing or 4 crouching, × (1 + 1.5 × power).
        if (this.player.caster == null) {
            this.player.fireCooldown = 1.25F + 0.5F * power;
            this.player.recoil = 2.6F + 1.5F * power;
            this.player.kick += 0.9F + 2.0F * power;
            this.player.localPlayer.pitch -= 0.09F + 0.12F * power;
            float kick = (this.player.localPlayer.crouching ? 4.0F : 14.0F) * (1.0F + 1.5F * power);
            this.player.localPlayer.addImpulse(-dir.x * kick, -dir.y * kick * 1.1F, -dir.z * kick);
            // Kills are counted as the kills difference across this shot. Each is worth 250,
            // doubled without steady aim. Popup priority is: 3 or more kills, 2 kills, full power,
            // no steady aim, then range beyond 80.
            int killsGained = this.player.kills - killsBefore;
            if (killsGained > 0 && !this.player.suppressEffects) {
                // For example, two kills without steady aim add 2 × 250 × 2 = 1000.
                this.player.score += killsGained * 250 * (autoAim ? 1 : 2);
                if (killsGained >= 2) {
                    this.player.showKillText(killsGained >= 3 ? Localization.encodeTemplate("popup.ultraKill", killsGained) : Localization.rawText("popup.multiKill"));
                } else if (power >= 1.0F) {
                    this.player.showKillText(Localization.rawText("popup.fullPower"));
                } else if (!autoAim) {
                    this.player.showKillText(Localization.rawText("popup.noScope"));
                } else if (hitDist > 80.0F) {
                    this.player.showKillText(Localization.rawText("popup.longshot"));
                }
            }
        }
    }

    /**
     * Joins the first and last broken points with one streak, then bursts at up to six points
     * where the run of broken blocks starts or ends. A run boundary is a gap of more than 0.9. The
     * final point counts as an end only if the shot was not stopped, and end bursts drift forward
     * along the shot.
     */
    private void drawSniperBeam(List<Vector3f> list, Vector3f dir, float width, float power, boolean stopped) {
        this.player.shockFx.emit(list.getFirst(), list.getLast(), width, 0.0F, null, 0);
        Vector3f spread = new Vector3f(dir).mul(10.0F + 10.0F * power);
        int count = 0;
        int spacing = 10 + Math.round(14.0F * power);

        for (int k = 0; k < list.size() && count < 6; k++) {
            Vector3f point = list.get(k);
            boolean startPoint = k == 0 || point.distance(list.get(k - 1)) > 0.9F;
            // An end point gets a forward drift of 10 to 20 along the shot; a start point gets
            // none.
            boolean endPoint = k == list.size() - 1 ? !stopped : list.get(k + 1).distance(point) > 0.9F;
            if (startPoint || endPoint) {
                this.player
                    .shockFx
                    .emit(point, point, width, 8.0F + 6.0F * power, endPoint ? spread : null, spacing);
                count++;
            }
        }
    }

    /** Draws shot tracers as glowing streaks from the muzzle to the impact, for the frame they are fired in. */
    static final class Tracers {
        /**
         * Game whose particle emitter draws each streak.
         */
        private final Game game;

        Tracers(Game game) {
            this.game = game;
        }

        void draw(Vector3f start, Vector3f end, int color, float thickness) {
            // The streak is anchored at the impact and given the vector back toward the start,
            // with width 0.03 + thickness.
            game.particleEmitter.streak(end.x, end.y, end.z, end.x - start.x, end.y - start.y, end.z - start.z, 0.03F + thickness, color, 1.0F);
        }
    }

    /** Shock effects of the force shots and the sniper: bursts strewn along a line, and rings. */
    static final class Shock {
        /**
         * Colour shared by every streak, spark and ring this class emits.
         */
        static final int COLOR = 0xCFEFFF;
        private final Game game;

        Shock(Game game) {
            this.game = game;
        }

        /**
         * count sparks strewn from from to to, flying out at up to speed plus drift (null for none);
         * with no count, a glowing streak of the given width joins the two points instead.
         */
        void emit(Vector3f from, Vector3f to, float width, float speed, Vector3f drift, int count) {
            // A count of zero or less switches to a single streak, which is how drawSniperBeam
            // joins the broken-block run.
            if (count <= 0) {
                game.particleEmitter.streak(to.x, to.y, to.z, to.x - from.x, to.y - from.y, to.z - from.z, 0.05F + width * 0.1F, COLOR, 0.8F);
                return;
            }
            for (int i = 0; i < count; i++) {
                // Sparks are spaced evenly from the first point to the second, both ends included.
                // A count of one puts its only spark at the first point.
                float t = count == 1 ? 0.0F : i / (float) (count - 1);
                // Horizontal speeds fall in [-speed, speed), but the vertical one in [0, speed),
                // so sparks only fly upward before drift is added.
                float vx = (game.random.nextFloat() - 0.5F) * 2.0F * speed, vy = game.random.nextFloat() * speed, vz = (game.random.nextFloat() - 0.5F) * 2.0F * speed;
                if (drift != null) { vx += drift.x; vy += drift.y; vz += drift.z; }
                game.particles.addParticle(from.x + (to.x - from.x) * t, from.y + (to.y - from.y) * t, from.z + (to.z - from.z) * t,
                        vx, vy, vz, 0.35F + game.random.nextFloat() * 0.3F, 0.06F + width * 0.04F, COLOR, 1.0F, 0.0F, 2.0F);
            }
        }

        /** A shock ring at a point, from the inner to the outer radius. */
        void emit(Vector3f at, float inner, float outer) {
            // The ring is stamped with the current frame count from the game.
            game.particleEmitter.addRing(at.x, at.y, at.z, inner, outer, 0.0F, 0.3F, COLOR, 0.8F, game.frameCount);
        }

        void spawn(Vector3f from, Vector3f to, float width, float speed, float dx, float dy, float dz, int count) {
            // Packs the three drift components into a vector, so the drift is never null on this
            // path.
            emit(from, to, width, speed, new Vector3f(dx, dy, dz), count);
        }
    }

    /** Smoke puffs the shots leave where they strike and along the sniper's path. */
    static final class Smoke {
        /**
         * Game whose particle emitter receives each puff.
         */
        private final Game game;

        Smoke(Game game) {
            this.game = game;
        }

        void emit(Vector3f at, float size, int count) {
            for (int i = 0; i < count; i++) {
                // Puffs scatter up to a quarter of size to either side horizontally and up to 0.3
                // × size upward, each sized 0.4 to 0.7 × size.
                game.particleEmitter.addSmoke(at.x + (game.random.nextFloat() - 0.5F) * size * 0.5F, at.y + game.random.nextFloat() * size * 0.3F,
                        at.z + (game.random.nextFloat() - 0.5F) * size * 0.5F, size * (0.4F + 0.3F * game.random.nextFloat()), 0x9A968E, 0.5F, 0.8F);
            }
        }
    }
}
