/*
 * Runs two player abilities, a horn and a stone grab, for both the local player and remote
 * casters. Per-frame input enters through updateHorn or updateStone, which spend ammo, play local
 * feedback and call useAbility. A client sends the cast over the network, while a host or single
 * player runs performCast directly; casts from remote players arrive through castAbility.
 * performCast publishes the caster on the owner only while it dispatches to the blast, gust, grab,
 * throw or drop handler. Held stones are kept per player id and steered by updateStones, which
 * also advances every gust projectile, and updateHurricanes adds their particles and looping
 * sounds.
 */
package org.example.hud;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.example.Localization;
import org.example.audio.Effects;
import org.example.audio.Voice;
import org.example.terrain.TileTypes;
import org.example.terrain.World;
import org.joml.Vector3f;

final class HornStoneController {
	/**
	 * Reach in world units of the blast cone, its terrain raycast and its wind particles.
	 */
	static final float HORN_RANGE = 17;
	/**
	 * Seconds of holding needed to reach full charge, so hornCharge rises by delta/1.1 per frame
	 * and reaches 0.5 after 0.55 s.
	 */
	static final float HORN_CHARGE_TIME = 1.1f;
	/**
	 * Gust projectile radius at launch, scaled from 0.6 to 1.0 of this by the charge.
	 */
	static final float GUST_RADIUS = 4.5f;
	/**
	 * Pull radius used by updateWindGust and updateHurricanes, scaled from 0.7 to 1.2 by the
	 * charge, so a full charge gives 5.5 * 1.2 = 6.6.
	 */
	static final float HURRICANE_RADIUS = 5.5f;
	/**
	 * Cap on storedStone, and the divisor that turns gathered block counts into a 0..1 fill.
	 */
	static final int MAX_STONE = 140;
	static final float STONE_GRAB_INTERVAL = 0.11f;
	final Game owner;
	/**
	 * One held stone per player id; an entry leaves on throw, on drop, or when updateStones finds
	 * its holder gone, and TreeMap keeps iteration ordered by id.
	 */
	private final Map<Integer, Projectile> stonesByEntity = new TreeMap<>();
	/**
	 * Looping sound per gust projectile id, created and pruned in updateHurricanes.
	 */
	private final Map<Integer, Object> hurricaneSounds = new HashMap<>();
	/**
	 * Zero means no charge in progress, and several checks in updateHorn rely on exactly that.
	 */
	private float hornCharge;
	private float grabTimer;
	/**
	 * Last frame's active flag; updateHorn and updateStone both write it, and updateStone reads it
	 * to fire only on the frame active turns true.
	 */
	private boolean wasHornHeld;
	private Object hornSound;
	private Object stoneSound;
	/**
	 * Locally gathered stone in blocks, kept within 0..MAX_STONE and zeroed by a throw,
	 * cancelStone or reset.
	 */
	int storedStone;

	HornStoneController(Game owner) {
		this.owner = owner;
	}

	/**
	 * Clears held stones, stored stone and the charge, then stops every horn, stone and hurricane
	 * sound.
	 */
	void reset() {
		stonesByEntity.clear();
		storedStone = 0;
		hornCharge = 0;
		wasHornHeld = false;
		stopSounds();
		for (Object sound : hurricaneSounds.values()) {
			// Checked per sound so reset also runs when owner.audio is absent, as stopSounds does.
			if (owner.audio != null) owner.audio.stop(sound);
		}
		hurricaneSounds.clear();
	}

	/**
	 * Cancels only the horn charge and its sounds; stored stone is kept.
	 */
	void resetHorn() {
		hornCharge = 0;
		stopSounds();
	}

	/**
	 * The horn loop stops at once while the stone loop fades over 0.2 s; both handles are nulled
	 * even without audio, so the next charge or grab starts a fresh loop.
	 */
	private void stopSounds() {
		if (owner.audio != null) {
			owner.audio.stop(hornSound);
			if (stoneSound != null) owner.audio.fadeOut(stoneSound, 0.2f);
		}
		stoneSound = null;
		hornSound = null;
	}

	/**
	 * Fills the owner's shared aim vectors from the local player's eye and look. A client only
	 * sends the cast, with the weapon ordinal, while anyone else runs it at once with a null
	 * caster, which stands for the local player.
	 */
	private void useAbility(Game.Weapon weapon, float power, boolean held, boolean released) {
		owner.player.getEyePosition(owner.aimOrigin);
		owner.player.getLookDirection(owner.aimDir);
		if (owner.isClient()) owner.network.sendCast(weapon.ordinal(), owner.aimOrigin, owner.aimDir, power, held, released);
		else performCast(owner.localPlayerId(), null, weapon, owner.aimOrigin, owner.aimDir, power, held, released);
	}

	void castAbility(RemotePlayer caster, Game.Weapon weapon, Vector3f origin, Vector3f dir, float charge, boolean held, boolean released) {
		// The charge comes from the network, so it is clamped to 0..1 before use.
		performCast(caster.id, caster, weapon, origin, dir, Math.clamp(charge, 0, 1), held, released);
	}

	/**
	 * The caster, id, weapon and aim are stored on the owner so that combat and sound code called
	 * by the handlers can attribute the effect; they are reset to null and -1 at the end, so they
	 * hold only during this call. For the horn, held selects the charged gust, otherwise a blast.
	 * For the stone, released drops, held throws, and neither grabs.
	 */
	private void performCast(int ownerId, RemotePlayer caster, Game.Weapon weapon, Vector3f origin, Vector3f dir, float charge, boolean held, boolean released) {
		// A copy, so normalizing leaves the caller's vector unchanged.
		Vector3f normalDir = new Vector3f(dir).normalize();
		owner.caster = caster;
		owner.casterId = ownerId;
		owner.casterWeaponIndex = weapon.ordinal();
		owner.selectedWeapon = weapon;
		owner.aimOrigin.set(origin);
		owner.aimDir.set(normalDir);
		if (weapon == Game.Weapon.HORN) {
			if (held) launchWindGust(ownerId, origin, normalDir, charge);
			else hornBlast(ownerId, origin, normalDir, caster);
		} else if (weapon == Game.Weapon.STONE) {
			if (released) dropStone(ownerId);
			else if (held) throwStone(ownerId, normalDir, caster);
			else grabStone(ownerId, origin, normalDir, caster);
		}
		owner.caster = null;
		owner.casterId = -1;
	}

	// A tap fires a horn blast; holding charges a wind gust that is launched on release.
	void updateHorn(float delta, boolean held, boolean active, boolean triggered) {
		int ordinal = Game.Weapon.HORN.ordinal();
		// One while overdrive time remains; ammo is then neither needed nor spent.
		int boosted = owner.ultimate != null && owner.ultimate.overdriveTime > 0 ? 1 : 0;
		// A tap blast fires only when no charge is in progress and costs one ammo.
		if (held && triggered && hornCharge == 0) {
			if (owner.ammo[ordinal] < 1 && boosted == 0) playDenied();
			else {
				if (boosted == 0) owner.ammo[ordinal]--;
				useAbility(Game.Weapon.HORN, 0, false, false);
				owner.swingStrength = 0.85f;
				owner.cameraKick = 2.4f;
				owner.shake += 0.7f;
				owner.player.animator.setFirstFlag();
				// Recoil pushes the player against the aim, 5 per axis horizontally and 4
				// vertically.
				owner.player.velocity.add(-owner.aimDir.x * 5, -owner.aimDir.y * 4, -owner.aimDir.z * 5);
				owner.audio.play(Effects.SoundEvent.HORN_BLAST, 0.95f, 1);
				owner.audio.play(Effects.SoundEvent.WIND_GUST, 0.8f, 0.9f);
				spawnWindParticles(owner.aimOrigin, owner.aimDir, HORN_RANGE);
			}
		}
		// Starting a charge needs at least 3 ammo, the gust's cost, unless boosted; a charge
		// already under way continues without the check.
		if (active && triggered && (hornCharge > 0 || owner.ammo[ordinal] >= 3 || boosted != 0)) {
			// The wind loop is created only on the first charging frame.
			if (hornCharge == 0) hornSound = owner.audio.playLoop(Effects.SoundEvent.WIND_GUST, 0.5f, 0.6f);
			// At delta 0.016 the charge rises by about 0.0145 per frame and caps at 1 after
			// roughly 69 frames.
			hornCharge = Math.min(1, hornCharge + delta / HORN_CHARGE_TIME);
			owner.chargingWeapon = Game.Weapon.HORN;
			owner.chargeAmount = hornCharge;
			owner.shake = Math.max(owner.shake, hornCharge * 0.15f);
		} else if (active && triggered && !wasHornHeld) playDenied();
		// On release the charge is consumed; below 0.35 it is discarded with no cost and no
		// effect.
		if (!active && hornCharge > 0) {
			float charge = hornCharge;
			hornCharge = 0;
			owner.chargeAmount = 0;
			owner.audio.stop(hornSound);
			hornSound = null;
			if (charge >= 0.35f) {
				// If overdrive ended during a charge begun while boosted, ammo can be under 3, so
				// the cost is clamped at zero.
				if (boosted == 0) owner.ammo[ordinal] = Math.max(0, owner.ammo[ordinal] - 3);
				useAbility(Game.Weapon.HORN, charge, true, false);
				owner.swingStrength = 1.2f;
				owner.cameraKick = 3;
				owner.shake += 1;
				owner.player.animator.setFirstFlag();
				owner.audio.play(Effects.SoundEvent.HORN_BLAST, 1, 0.8f);
				if (charge >= 1) owner.showPopup(Localization.rawText("popup.hurricane"), false);
			}
		}
		wasHornHeld = active;
	}

	/**
	 * The cone test keeps targets whose unit offset has a dot product of at least 0.55 with dir,
	 * about 57 degrees off the aim. Falloff runs from 1 at the origin to 0.45 at full range; an
	 * enemy 8.5 units away gets 1 - 0.5 * 0.55 = 0.725, so 22 * 0.725 ≈ 16 damage.
	 */
	private void hornBlast(int ownerId, Vector3f origin, Vector3f dir, RemotePlayer caster) {
		float cone = 0.55f;
		Vector3f offset = new Vector3f();
		for (Enemy enemy : owner.enemies) {
			if (enemy.dead) continue;
			offset.set(enemy.position).sub(origin);
			float length = offset.length();
			// The enemy's own radius extends the reach, and offsets under 0.1 are skipped so the
			// division below stays finite.
			if (length > HORN_RANGE + enemy.type.radius || length < 0.1f) continue;
			// Divides offset in place, so it is a unit direction from here on.
			if (offset.div(length).dot(dir) < cone) continue;
			float falloff = 1 - Math.min(1, length / HORN_RANGE) * 0.55f;
			float moveSpeed = CreatureController.getMoveSpeed(enemy.type);
			owner.combat.damageMobScaled(enemy, 22 * falloff, offset, 1.1f);
			// Knockback is divided by the square root of move speed and aimed 60% of the way from
			// the offset toward the aim, plus 9 * falloff upward.
			enemy.velocity.fma(30 * falloff / (float)Math.sqrt(moveSpeed), new Vector3f(offset).lerp(dir, 0.6f).normalize()).add(0, 9 * falloff, 0);
		}
		for (Projectile projectile : owner.projectiles) {
			if (projectile.hidden || projectile.visible) continue;
			offset.set(projectile.position).sub(origin);
			float length = offset.length();
			if (length > HORN_RANGE || length < 0.1f) continue;
			if (offset.div(length).dot(dir) < cone) continue;
			// Kind 5 is the stone projectile that grabStone creates; it is shoved along the offset
			// instead of being reflected.
			if (projectile.kind == 5) {
				projectile.velocity.fma(22, offset).add(0, 5, 0);
				continue;
			}
			// The deflected flag lets each projectile turn only once; its speed is kept, its
			// direction points away from the origin and it now belongs to the horn user.
			if (!projectile.deflected) {
				float speed = projectile.velocity.length();
				projectile.velocity.set(offset).mul(speed);
				projectile.deflected = true;
				projectile.redirected = true;
				projectile.owner = ownerId;
			}
		}
		if (owner.multiplayer != null) {
			owner.refreshPlayers();
			for (Game.TrackedEntity tracked : owner.trackedEntities) {
				if (tracked.id() == ownerId) continue;
				// Aims at a point 0.7 below each tracked position.
				offset.set(tracked.position()).add(0, -0.7f, 0).sub(origin);
				float length = offset.length();
				if (length > HORN_RANGE || length < 0.1f) continue;
				if (offset.div(length).dot(dir) < cone) continue;
				float falloff = 1 - Math.min(1, length / HORN_RANGE) * 0.55f;
				// Other players take 10 * falloff, knocked back along the offset by 24 * falloff
				// and upward by 8 * falloff.
				owner.combat.applyDamageTo(tracked.id(), 10 * falloff, new Vector3f(offset).mul(24 * falloff).add(0, 8 * falloff, 0), ownerId, origin);
			}
		}
		// The debris puff is centered at 45% of the horn's range.
		Vector3f puffCenter = new Vector3f(origin).fma(HORN_RANGE * 0.45f, dir);
		owner.debris.burst(puffCenter, HORN_RANGE * 0.6f, 30);
		owner.debris.sweep(new Vector3f(origin).fma(2, dir), new Vector3f(origin).fma(HORN_RANGE, dir), 3, 0, new Vector3f(dir).mul(18), 0);
		World.RayHit hit = owner.world.raycast(origin.x, origin.y, origin.z, dir.x, dir.y, dir.z, HORN_RANGE);
		if (hit != null) {
			Vector3f hitPoint = new Vector3f(origin).fma((float)hit.distance() + 0.3f, dir);
			int tile = owner.world.getTile(hit.blockX(), hit.blockY(), hit.blockZ());
			// Only a first block with hardness under 0.35 that is not tile 9 is cratered, at a
			// point 0.3 past the hit.
			if (tile != 9 && TileTypes.hardness[tile] < 0.35f) {
				owner.craters.blastBlocks(hitPoint, 1.1f, 2);
				owner.debris.sweep(hitPoint, hitPoint, 1.1f, 10, new Vector3f(dir).mul(14), 8);
			}
		}
		if (owner.isHosting()) owner.network.broadcastSound(Effects.SoundEvent.HORN_BLAST, origin, 1, 1, caster);
		// A remote cast replays sound and particles here, because updateHorn already played them
		// for the local player.
		if (caster != null) {
			owner.playSoundAt(Effects.SoundEvent.HORN_BLAST, origin, 1, 1, 0, caster);
			spawnWindParticles(origin, dir, HORN_RANGE);
		}
	}

	/**
	 * Emits 60 particles at speeds of 1.2 to 2.2 times range. Every third particle is a larger,
	 * longer-lived one in its own color; the rest alternate between two colors.
	 */
	void spawnWindParticles(Vector3f origin, Vector3f dir, float range) {
		for (int n = 0; n < 60; n++) {
			Vector3f velocity = randomInCone(dir, 0.35f).mul(range * (1.2f + owner.random.nextFloat()));
			float spreadX = (owner.random.nextFloat() - 0.5f) * 0.6f;
			float spreadY = (owner.random.nextFloat() - 0.5f) * 0.4f;
			boolean special = n % 3 == 0;
			owner.particles.spawn(origin.x + dir.x * 1.2f + spreadX, origin.y - 0.3f + spreadY, origin.z + dir.z * 1.2f + spreadX, velocity.x, velocity.y, velocity.z,
				special ? 0.9f : 0.45f,
				special ? 0.35f : 0.08f,
				special ? 0xD8CBB4 : (n % 2 == 0) ? 0xFFFFFF : 0xC8F4FF,
				special ? 0 : 1, special ? -1 : 0, 2.5f);
		}
	}

	/**
	 * The gust starts 4 units ahead on the horizontal plane, falling back to -Z when aiming
	 * straight up or down. A downward raycast within 20 units then sets it 0.5 above the ground.
	 * Power is stored in speed and drives the travel speed 6 + 3 * power and the radius; at 0.5
	 * power these are 7.5 and 3.6.
	 */
	private void launchWindGust(int ownerId, Vector3f origin, Vector3f dir, float power) {
		Vector3f flat = new Vector3f(dir.x, 0, dir.z);
		if (flat.lengthSquared() < 0.0001f) flat.set(0, 0, -1);
		flat.normalize();
		Vector3f gustStart = new Vector3f(origin).fma(4, flat);
		World.RayHit hit = owner.world.raycast(gustStart.x, gustStart.y, gustStart.z, 0, -1, 0, 20.0);
		if (hit != null) gustStart.y -= (float)hit.distance() - 0.5f;
		Projectile gust = new Projectile(6, true, gustStart, flat.mul(6 + 3 * power), 0, GUST_RADIUS * (0.6f + 0.4f * power));
		gust.speed = power;
		gust.weaponIndex = Game.Weapon.HORN.ordinal();
		gust.owner = ownerId;
		owner.projectiles.add(gust);
		// Uses the caster that performCast set on the owner.
		if (owner.isHosting()) owner.network.broadcastSound(Effects.SoundEvent.HORN_BLAST, origin, 1, 0.8f, owner.caster);
		if (owner.caster != null) owner.playSoundAt(Effects.SoundEvent.HORN_BLAST, origin, 1, 0.8f, 0, owner.caster);
	}

	/**
	 * Moves the gust, climbing 1.5 over a one-block step, reversing at a wall that is also solid 2
	 * up, and sinking 6 * delta when nothing is solid 1 below. Enemies within the radius
	 * horizontally and from 2 below to 14 above are swirled: a tangential push of 30, an inward
	 * pull of 4 per unit of distance and a lift of 48, all divided by move speed so faster enemies
	 * resist more.
	 */
	void updateWindGust(Projectile gust, float delta) {
		float radius = HURRICANE_RADIUS * (0.7f + 0.5f * gust.speed);
		Vector3f next = new Vector3f(gust.position).fma(delta, gust.velocity);
		if (owner.world.isSolid(next.x, next.y + 0.5f, next.z)) {
			if (!owner.world.isSolid(next.x, next.y + 2, next.z)) next.y += 1.5f;
			else gust.velocity.negate();
		} else if (!owner.world.isSolid(next.x, next.y - 1, next.z)) next.y -= 6 * delta;
		gust.position.set(next);
		// Resolves the caster from the gust's owner id, as performCast does, so damage is
		// attributed; the local player's gust gets null.
		RemotePlayer caster = owner.network != null && gust.owner != owner.localPlayerId() ? owner.network.getPlayer(gust.owner) : null;
		owner.caster = caster;
		owner.casterId = gust.owner;
		owner.casterWeaponIndex = Game.Weapon.HORN.ordinal();
		for (Enemy enemy : owner.enemies) {
			if (enemy.dead) continue;
			float dx = enemy.position.x - gust.position.x;
			float dz = enemy.position.z - gust.position.z;
			float dist = (float)Math.sqrt(dx * dx + dz * dz);
			if (dist > radius + enemy.type.radius || enemy.position.y > gust.position.y + 14 || enemy.position.y < gust.position.y - 2) continue;
			float falloff = 1 - Math.min(1, dist / radius) * 0.6f;
			float moveSpeed = CreatureController.getMoveSpeed(enemy.type);
			// Clamping at 0.3 keeps the tangent bounded for enemies at the center.
			float sideX = -dz / Math.max(dist, 0.3f);
			float sideZ = dx / Math.max(dist, 0.3f);
			enemy.velocity.x += (sideX * 30 - dx * 4) * falloff * delta / moveSpeed;
			enemy.velocity.z += (sideZ * 30 - dz * 4) * falloff * delta / moveSpeed;
			enemy.velocity.y += 48 * falloff / moveSpeed * delta + (enemy.velocity.y < 4 ? 8 * delta : 0);
			enemy.grounded = false;
			if (enemy.state == 0) enemy.velocity.y = Math.max(enemy.velocity.y, 8.5f);
			// Damage is 14 * falloff per second, scaled by delta.
			owner.combat.damageMobScaled(enemy, 14 * falloff * delta, new Vector3f(0, 1, 0), 1);
		}
		if (owner.multiplayer != null) {
			owner.refreshPlayers();
			for (Game.TrackedEntity tracked : owner.trackedEntities) {
				if (tracked.id() == gust.owner) continue;
				float dx = tracked.position().x - gust.position.x;
				float dz = tracked.position().z - gust.position.z;
				float dist = (float)Math.sqrt(dx * dx + dz * dz);
				if (dist > radius || tracked.position().y > gust.position.y + 14 || (int)(gust.mass * 8) % 2 != 0) continue;
				float falloff = 1 - dist / radius;
				owner.combat.applyDamageTo(tracked.id(), 2 * falloff, new Vector3f(-dz, 0, dx).normalize(6 * falloff).add(-dx * 0.4f, 7 * falloff, -dz * 0.4f), gust.owner, gust.position);
			}
		}
		// Thrown stones, not visible, within the radius are lifted at 40 units per second squared.
		for (Projectile other : owner.projectiles) if (other != gust && other.kind == 5 && !other.visible && other.position.distance(gust.position) < radius) other.velocity.add(0, 40 * delta, 0);
		owner.caster = null;
		owner.casterId = -1;
	}

	/**
	 * While grabbing, raycasts 7 units every STONE_GRAB_INTERVAL and adds the stone counted just
	 * past the hit. The grab cast itself, which removes blocks, runs through useAbility with
	 * neither flag set.
	 */
	void updateStone(float delta, boolean held, boolean active, boolean triggered) {
		owner.player.getEyePosition(owner.aimOrigin);
		owner.player.getLookDirection(owner.aimDir);
		if (held && triggered) {
			// The suck loop starts once per hold and fades when the input stops.
			if (stoneSound == null) stoneSound = owner.audio.playLoop(Effects.SoundEvent.STONE_SUCK_LOOP, 0.6f, 1);
			grabTimer -= delta;
			if (grabTimer <= 0) {
				grabTimer = STONE_GRAB_INTERVAL;
				World.RayHit hit = owner.world.raycast(owner.aimOrigin.x, owner.aimOrigin.y, owner.aimOrigin.z, owner.aimDir.x, owner.aimDir.y, owner.aimDir.z, 7);
				// At the cap, no count is made and no cast is sent.
				if (hit != null && storedStone < MAX_STONE) {
					int gathered = countStoneBlocks(new Vector3f(owner.aimOrigin).fma((float)hit.distance() + 0.25f, owner.aimDir));
					if (gathered > 0) {
						storedStone = Math.min(MAX_STONE, storedStone + gathered);
						int dustColor = TileTypes.mapColor[owner.world.getTile(hit.blockX(), hit.blockY(), hit.blockZ())];
						useAbility(Game.Weapon.STONE, 0, false, false);
						owner.cameraKick = Math.min(owner.cameraKick + 0.25f, 1.2f);
						owner.shake = Math.max(owner.shake, 0.08f);
						if (owner.visualRandom.nextFloat() < 0.35f) owner.audio.play(Effects.SoundEvent.STONE_GRAB, 0.5f, 0.9f + owner.visualRandom.nextFloat() * 0.3f);
						spawnStoneDust(new Vector3f(owner.aimOrigin).fma((float)hit.distance(), owner.aimDir), handPosition(), dustColor);
					}
				}
			}
		} else if (stoneSound != null) {
			owner.audio.fadeOut(stoneSound, 0.25f);
			stoneSound = null;
		}
		// The throw fires on the rising edge of active. With 70 stored, fill is 0.5, giving a
		// camera kick of 3, extra shake of 0.6 and a pitch of 0.9.
		if (active && !wasHornHeld && triggered && storedStone > 0) {
			float fill = storedStone / (float)MAX_STONE;
			useAbility(Game.Weapon.STONE, fill, true, false);
			storedStone = 0;
			owner.swingStrength = 0.6f;
			owner.cameraKick = 2 + 2 * fill;
			owner.shake += 0.3f + 0.6f * fill;
			owner.player.animator.setFirstFlag();
			owner.player.velocity.add(-owner.aimDir.x * 6 * fill, 0, -owner.aimDir.z * 6 * fill);
			owner.audio.play(Effects.SoundEvent.STONE_THROW, 0.9f, 1.1f - 0.4f * fill);
			if (fill > 0.8f) owner.showPopup(Localization.rawText("popup.stoneBall"), false);
		}
		wasHornHeld = active;
	}

	/**
	 * Passes released, so performCast drops the held stone instead of throwing it.
	 */
	void cancelStone() {
		if (storedStone > 0) useAbility(Game.Weapon.STONE, 0, false, true);
		storedStone = 0;
		if (stoneSound != null && owner.audio != null) owner.audio.fadeOut(stoneSound, 0.2f);
		stoneSound = null;
	}

	/**
	 * Counts only; no block is changed.
	 */
	private int countStoneBlocks(Vector3f center) {
		return scanStoneBlocks(center, false, null);
	}

	// Blocks are half-unit voxels, so world coordinates are scaled by 2 to get block indices.
	private int scanStoneBlocks(Vector3f center, boolean consume, int[] counts) {
		float radius = 0.85f;
		int found = 0;
		int minX = (int)Math.floor((center.x - radius) * 2), maxX = (int)Math.floor((center.x + radius) * 2);
		int minY = (int)Math.floor((center.y - radius) * 2), maxY = (int)Math.floor((center.y + radius) * 2);
		int minZ = (int)Math.floor((center.z - radius) * 2), maxZ = (int)Math.floor((center.z + radius) * 2);
		for (int bx = minX; bx <= maxX; bx++) for (int by = minY; by <= maxY; by++) for (int bz = minZ; bz <= maxZ; bz++) {
			float dx = (bx + 0.5f) / 2 - center.x, dy = (by + 0.5f) / 2 - center.y, dz = (bz + 0.5f) / 2 - center.z;
			if (dx * dx + dy * dy + dz * dz > radius * radius) continue;
			if (!owner.world.isInside(bx, by, bz)) continue;
			int tile = owner.world.getTile(bx, by, bz);
			if (tile == 0 || tile == 9 || TileTypes.liquid[tile]) continue;
			if (!owner.world.isSolid((bx + 0.5f) / 2, (by + 0.5f) / 2, (bz + 0.5f) / 2)) continue;
			if (consume) {
				if (!owner.world.isBreakable(bx, by, bz)) continue;
				owner.world.setTile(bx, by, bz, (byte)0);
				if (counts != null) counts[tile]++;
			}
			found++;
		}
		return found;
	}

	private void grabStone(int ownerId, Vector3f origin, Vector3f dir, RemotePlayer caster) {
		World.RayHit hit = owner.world.raycast(origin.x, origin.y, origin.z, dir.x, dir.y, dir.z, 7.5f);
		if (hit == null) return;
		Vector3f grabPoint = new Vector3f(origin).fma((float)hit.distance() + 0.25f, dir);
		// Indexed by tile id, counting the removed blocks of each type.
		int[] counts = new int[82];
		owner.debris.sweep(grabPoint, grabPoint, 0.9f, 0, null, 0);
		int taken = scanStoneBlocks(grabPoint, true, counts);
		if (taken == 0) return;
		Projectile stone = stonesByEntity.get(ownerId);
		// A new stone is made 2.4 units ahead when the player holds none or the held one is
		// hidden.
		if (stone == null || stone.hidden) {
			stone = new Projectile(5, true, new Vector3f(origin).fma(2.4f, dir), new Vector3f(), 0, 60);
			stone.visible = true;
			stone.weaponIndex = Game.Weapon.STONE.ordinal();
			stone.owner = ownerId;
			stone.speed = 0;
			int dominant = 1;
			// The material is the tile id with the most removed blocks; ties keep the lower id.
			for (int c = 1; c < counts.length; c++) if (counts[c] > counts[dominant]) dominant = c;
			stone.material = dominant;
			stonesByEntity.put(ownerId, stone);
			owner.projectiles.add(stone);
		}
		// Speed accumulates the fill up to 1; taking 14 blocks adds 0.1.
		stone.speed = Math.min(1, stone.speed + taken / (float)MAX_STONE);
		if (caster != null) {
			spawnStoneDust(grabPoint, stone.position, TileTypes.mapColor[Math.max(1, stone.material)]);
			if (owner.visualRandom.nextFloat() < 0.3f) owner.playSoundAt(Effects.SoundEvent.STONE_GRAB, grabPoint, 0.6f, 1, 0, caster);
		}
		if (owner.isHosting() && owner.visualRandom.nextFloat() < 0.3f) owner.network.broadcastSound(Effects.SoundEvent.STONE_GRAB, grabPoint, 0.6f, 1, caster);
	}

	/**
	 * Leaving the map stops updateStones from steering it, and visible false marks it as thrown.
	 * Launch speed is 40 - 12 * fill, so 28 at full fill and 40 at empty, plus 2.5 upward.
	 */
	private void throwStone(int entityId, Vector3f dir, RemotePlayer caster) {
		Projectile stone = stonesByEntity.remove(entityId);
		if (stone == null || stone.hidden) return;
		stone.visible = false;
		stone.velocity.set(dir).mul(40 - 12 * stone.speed).add(0, 2.5f, 0);
		stone.mass = 8;
		owner.playSoundAt(Effects.SoundEvent.STONE_THROW, stone.position, 1, 1.1f - 0.4f * stone.speed, 0, caster);
		if (owner.isHosting()) owner.network.broadcastSound(Effects.SoundEvent.STONE_THROW, stone.position, 1, 1.1f - 0.4f * stone.speed, caster);
	}

	/**
	 * The stone is released with a gentle downward velocity of 2.
	 */
	private void dropStone(int entityId) {
		Projectile stone = stonesByEntity.remove(entityId);
		if (stone == null || stone.hidden) return;
		stone.visible = false;
		stone.velocity.set(0, -2, 0);
	}

	/**
	 * Holders that left the game, died or switched weapons are collected and dropped after the
	 * loop, because dropStone removes entries from the map being iterated.
	 */
	void updateStones(float delta) {
		if (!stonesByEntity.isEmpty()) {
			List<Integer> lost = new ArrayList<>();
			for (Map.Entry<Integer, Projectile> entry : stonesByEntity.entrySet()) {
				int intValue = entry.getKey();
				Projectile p = entry.getValue();
				Vector3f origin = new Vector3f();
				Vector3f facing = new Vector3f();
				if (intValue == owner.localPlayerId()) {
					if (!owner.isInGame() || owner.player.health <= 0 || owner.selectedWeapon != Game.Weapon.STONE) {
						lost.add(intValue);
						continue;
					}
					owner.player.getEyePosition(origin);
					owner.player.getLookDirection(facing);
				} else {
					RemotePlayer player = owner.network != null ? owner.network.getPlayer(intValue) : null;
					if (player == null || !player.isAlive() || player.weaponIndex != Game.Weapon.STONE.ordinal()) {
						lost.add(intValue);
						continue;
					}
					player.getEyePosition(origin);
					float cosPitch = (float)Math.cos(player.pitch);
					// Builds the look vector from yaw and pitch; yaw 0 and pitch 0 give (0, 0,
					// -1).
					facing.set(cosPitch * (float)Math.sin(player.yaw), -(float)Math.sin(player.pitch), -cosPitch * (float)Math.cos(player.yaw));
				}
				// A larger fill scale moves the hold point farther ahead, farther to the side and
				// lower.
				float scale = Projectile.scaleFor(p.speed);
				Vector3f side = new Vector3f(facing).cross(0, 1, 0);
				// Facing straight up or down leaves no cross product, so +X is used.
				if (side.lengthSquared() < 0.0001f) side.set(1, 0, 0);
				side.normalize();
				Vector3f target = new Vector3f(origin).fma(2.4f + scale, facing).fma(0.9f + scale * 0.6f, side).add(0, -0.7f - scale * 0.4f, 0);
				// Spring toward the target with gain 12, with the step capped by delta ≤ 1; a
				// stone 0.5 units off moves 0.096 in a 0.016 s frame.
				Vector3f pull = new Vector3f(target).sub(p.position).mul(12);
				p.velocity.set(pull);
				p.position.fma(Math.min(1, delta), pull);
				p.mass = 60;
			}
			for (Integer integer : lost) dropStone(integer);
		}
		// Gusts are advanced here, after the held stones.
		for (Projectile gust : owner.projectiles) if (!gust.hidden && gust.kind == 6) updateWindGust(gust, delta);
	}

	/**
	 * Six particles scattered within ±0.6 of pos drift toward the target at 3.2 times their
	 * distance per second.
	 */
	private void spawnStoneDust(Vector3f pos, Vector3f toward, int color) {
		for (int n = 0; n < 6; n++) {
			float ox = (owner.random.nextFloat() - 0.5f) * 1.2f;
			float oy = (owner.random.nextFloat() - 0.5f) * 1.2f;
			float oz = (owner.random.nextFloat() - 0.5f) * 1.2f;
			Vector3f position = new Vector3f(pos).add(ox, oy, oz);
			Vector3f drift = new Vector3f(toward).sub(position).mul(3.2f);
			owner.particles.spawn(position.x, position.y, position.z, drift.x, drift.y, drift.z, 0.3f, 0.09f + owner.random.nextFloat() * 0.08f, color, 0, 0, 0);
		}
	}

	/**
	 * For each live gust, swirls debris 3 units up and spawns 10 particles per frame in a funnel
	 * up to 13 high. It keeps one looping sound per gust id and repositions it when it is a Voice.
	 * Loops for ids no longer present fade over 0.8 s and are removed.
	 */
	void updateHurricanes(float delta) {
		Set<Integer> active = new HashSet<>();
		for (Projectile gust : owner.projectiles) {
			if (gust.hidden || gust.kind != 6) continue;
			active.add(gust.id);
			float radius = HURRICANE_RADIUS * (0.7f + 0.5f * gust.speed);
			owner.debris.swirl(new Vector3f(gust.position).add(0, 3, 0), radius * 1.4f, 40 * delta);
			for (int n = 0; n < 10; n++) {
				float height = owner.random.nextFloat() * 13;
				// The spread widens with height, from 0.3 of the radius at the base to the full
				// radius at 13.
				float spread = (0.3f + 0.7f * height / 13) * radius * (0.5f + 0.5f * owner.random.nextFloat());
				double angle = owner.random.nextFloat() * Math.PI * 2;
				float px = gust.position.x + (float)Math.cos(angle) * spread;
				float pz = gust.position.z + (float)Math.sin(angle) * spread;
				float py = gust.position.y + height;
				// Velocity is tangent to the circle, so particles circle the gust.
				float vx = (float)-Math.sin(angle) * 18, vz = (float)Math.cos(angle) * 18;
				boolean special = n % 2 == 0;
				owner.particles.spawn(px, py, pz, vx, 4 + owner.random.nextFloat() * 4, vz, special ? 0.6f : 0.35f,
					special ? 0.3f + height * 0.03f : 0.08f, special ? 0xD8CBB4 : 0xEAFCFF,
					special ? 0 : 1, -2, 1.5f);
			}
			Object sound = hurricaneSounds.get(gust.id);
			if (sound == null) hurricaneSounds.put(gust.id, owner.audio.playLoop(Effects.SoundEvent.HURRICANE_LOOP, gust.position.x, gust.position.y + 3, gust.position.z, 0.9f, 1, 70, -1));
			else if (sound instanceof Voice voice) voice.setPosition(gust.position.x, gust.position.y + 3, gust.position.z);
		}
		hurricaneSounds.entrySet().removeIf(entry -> {
			if (active.contains(entry.getKey())) return false;
			owner.audio.fadeOut(entry.getValue(), 0.8f);
			return true;
		});
	}

	// The dry click, the spray cone and the hand point of the horn and the stone
	/** The dry click of an empty horn or stone, at most every 0.25 s, and the HUD's dry-fire flash. */
	private void playDenied() {
		if (owner.dryFireCooldown > 0) return;
		owner.dryFireCooldown = 0.25f;
		owner.dryFireFlash = 1f;
		owner.audio.play(Effects.SoundEvent.DRY_FIRE, 0.6f, 1.0f);
	}

	/** A unit direction within spread (radians, roughly) of dir. */
	private Vector3f randomInCone(Vector3f dir, float spread) {
		// Each axis is jittered by up to ±spread before renormalizing, which assumes dir is a unit
		// vector.
		return new Vector3f(dir).add((owner.random.nextFloat() - 0.5f) * 2 * spread, (owner.random.nextFloat() - 0.5f) * 2 * spread,
				(owner.random.nextFloat() - 0.5f) * 2 * spread).normalize();
	}

	/** Where the held horn or stone sits: right of and below the eye, along the look. */
	private Vector3f handPosition() {
		Vector3f eye = owner.player.getEyePosition(new Vector3f());
		// Reads owner.aimDir, so updateStone fills it first; (-z, 0, x) is horizontal and
		// perpendicular to the aim.
		return eye.fma(0.6f, owner.aimDir).add(-owner.aimDir.z * 0.3f, -0.35f, owner.aimDir.x * 0.3f);
	}
}
