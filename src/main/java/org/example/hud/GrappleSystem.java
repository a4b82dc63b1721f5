package org.example.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.example.audio.Effects;
import org.example.render.BlockBatchRenderer;
import org.example.terrain.TileTypes;
import org.example.terrain.World;
import org.joml.Vector3f;

final class GrappleSystem {
	// Chain and seed tools: chain targeting, pulling and smashing, seed growth
	// (trees, walls, walkways), and the rendering of ropes and seeds.
	final Game game;

	GrappleSystem(Game game) {
		this.game = game;
	}
	// --------- Chain constants ---------
	static final float CHAIN_RANGE = 60f;
	static final float CHAIN_MAX_AGE = 6f; // s a half-attached chain stays alive
	static final float CHAIN_MAX_TIME = 1.6f;
	static final float MAX_PULL = 40f;
	static final float GRAB_TIME = 0.7f; // s a player end keeps being pulled
	static final float LIFT_SCALE = 30f;
	static final float HIT_RADIUS = 0.5f;

	// Target kinds.
	private static final int KIND_POINT = 0;
	private static final int KIND_BLOCK = 1;
	private static final int KIND_ENTITY = 2;
	private static final int KIND_PROP = 3;

	private static final class Target {
		int kind;
		Enemy block; // KIND_BLOCK
		int entityId; // KIND_ENTITY: player id
		Projectile projectile; // KIND_PROP
		final Vector3f point = new Vector3f(); // KIND_POINT
		boolean matches(Target o) {
			if(o == null || kind != o.kind) return false;
			return switch(kind) {
				case KIND_BLOCK -> block == o.block;
				case KIND_ENTITY -> entityId == o.entityId;
				case KIND_PROP -> projectile == o.projectile;
				// Points match when their squared distance is below HIT_RADIUS, that is, when they
				// are closer than about 0.71.
				default -> point.distanceSquared(o.point) < HIT_RADIUS;
			};
		}
	}

	// A chain shot by one player: the first target, then the second once both ends are attached.
	private static final class Chain {
		int actorId; // player that shot the chain
		Target from; // first target
		Target to; // second target
		Projectile rope; // rendered rope, from -> to
		float age;
		// length at the previous tick, to notice when the ends stop closing in
		final float[] lastLength = new float[]{ -1f };
	}

	// Cells a landed seed places over time, and who they already pushed.
	private static final class SeedGrowth {
		int actorId;
		int cursor;
		int[] cells; // x, y, z, block per cell, in growth order
		float time;
		final Vector3f origin = new Vector3f();
		final List<Enemy> hitBodies = new ArrayList<>();
		final List<Integer> hitEntities = new ArrayList<>();
	}

	/**
	 * At most one half-attached chain per player, keyed by player id.
	 */
	private final Map<Integer, Chain> chainsByActor = new TreeMap<>();
	private final List<Chain> activeChains = new ArrayList<>();
	private final List<SeedGrowth> seedGrowths = new ArrayList<>();
	private boolean prevChainHeld;
	private boolean prevSeedHeld;
	boolean chainLatched; // toggled by each chain shot; alt fire releases while set

	// Clear all chain and seed state.
	void reset() {
		chainsByActor.clear();
		activeChains.clear();
		seedGrowths.clear();
		chainLatched = false;
		prevSeedHeld = false;
		prevChainHeld = false;
	}

	// Cast a tool from the local player's eye along the look direction. When
	// isLocalOnly() the cast is handed to the remotes, otherwise it runs here.
	private void castTool(Game.Weapon weapon, boolean altFire) {
		game.localPlayer.getEyePosition(game.aimOrigin);
		game.localPlayer.getLookDirection(game.aimDir);
		if(game.isClient()) {
			game.net.sendCast(weapon.ordinal(), game.aimOrigin, game.aimDir, 0f, altFire, false);
		} else {
			applyAimAt(game.localPlayerId(), null, weapon, game.aimOrigin, game.aimDir, altFire);
		}
	}

	// Cast a tool for the given unit.
	void applyAim(RemotePlayer unit, Game.Weapon weapon, Vector3f origin, Vector3f dir, boolean altFire) {
		applyAimAt(unit.playerId, unit, weapon, origin, dir, altFire);
	}

	// Cast a tool for player `id` from `origin` along `dir`; `unit` is that
	// player's remote view, or null for the local player.
	private void applyAimAt(int id, RemotePlayer unit, Game.Weapon weapon, Vector3f origin, Vector3f dir, boolean altFire) {
		// Normalized once here; every cast path gets the unit direction.
		Vector3f norm = new Vector3f(dir).normalize();
		setAimTarget(id, unit, weapon);
		game.aimOrigin.set(origin);
		game.aimDir.set(norm);
		if(weapon == Game.Weapon.CHAIN) {
			if(altFire) {
				releaseChain(id);
			} else {
				attachChain(id, origin, norm, unit);
			}
		} else if(weapon == Game.Weapon.SEED) {
			spawnSeed(id, origin, norm, altFire, unit);
		}
		// Reset to -1 so code outside a cast sees no acting player.
		clearAimTarget();
	}

	// Record which player and tool are acting, for code that runs during the cast.
	private void setAimTarget(int grappleId, RemotePlayer unit, Game.Weapon weapon) {
		game.caster = unit; // null = local player
		game.casterId = grappleId;
		game.casterWeaponIndex = weapon.ordinal();
		game.casterWeapon = weapon;
	}

	private void clearAimTarget() {
		game.caster = null;
		game.casterId = -1;
	}

	private RemotePlayer findEntity(int id) {
		return (id == game.localPlayerId() || game.net == null) ? null : game.net.getPlayer(id);
	}

	// Chain input: fire casts the chain, alt fire releases a latched one.
	// Ammo is spent unless the input trigger is held.
	void updateChainInput(boolean fireHeld, boolean altHeld, boolean canUseTool) {
		// A held input trigger makes the shot free and lets it fire even with no ammo.
		boolean chargedCannon = game.input.trigger > 0f;
		int ammoSlot = Game.Weapon.CHAIN.ordinal();
		if(fireHeld && !prevChainHeld && canUseTool) {
			// Out of ammo: the press only flashes the dry-fire cue.
			if(game.ammo[ammoSlot] < 1 && !chargedCannon) {
				game.dryFireFlash = 1f;
			} else {
				if(!chargedCannon) {
					game.ammo[ammoSlot]--;
				}
				castTool(Game.Weapon.CHAIN, false);
				chainLatched = !chainLatched;
				game.recoil = 0.3f;
				game.kick = 1.6f;
				game.shake += 0.15f;
				game.audio.play(Effects.SoundEvent.HOOK, 0.9f, 0.75f);
				game.audio.play(Effects.SoundEvent.SHOTGUN_PUMP, 0.7f, 0.6f);
			}
		}
		// prevSeedHeld serves as the alt button's previous state for both tools; both input
		// updates write these two fields.
		if(altHeld && !prevSeedHeld && canUseTool && chainLatched) {
			castTool(Game.Weapon.CHAIN, true);
			chainLatched = false;
			game.audio.play(Effects.SoundEvent.SHOTGUN_PUMP, 0.6f, 0.5f);
		}
		prevChainHeld = fireHeld;
		prevSeedHeld = altHeld;
	}

	void updateSeedInput(boolean fireHeld, boolean altHeld, boolean canUseTool) {
		boolean chargedCannon = game.input.trigger > 0f;
		int ammoSlot = Game.Weapon.SEED.ordinal();
		boolean firePressed = fireHeld && !prevChainHeld;
		boolean altFirePressed = altHeld && !prevSeedHeld;
		// Either button fires a seed; an alt press takes precedence and grows a wall or walkway.
		if((firePressed || altFirePressed) && canUseTool) {
			if(game.ammo[ammoSlot] < 1 && !chargedCannon) {
				game.dryFireFlash = 1f;
			} else {
				if(!chargedCannon) {
					game.ammo[ammoSlot]--;
				}
				castTool(Game.Weapon.SEED, altFirePressed);
				game.recoil = 0.7f;
				game.kick = 1.2f;
				game.audio.play(Effects.SoundEvent.PROP_WOOD, 0.6f, 1.4f);
				game.audio.play(Effects.SoundEvent.WIND_GUST, 0.35f, 1.6f);
			}
		}
		prevChainHeld = fireHeld;
		prevSeedHeld = altHeld;
	}

	// Drop a latched chain and clear the input edge state.
	void cancelTool(Game.Weapon weapon) {
		if(weapon == Game.Weapon.CHAIN && chainLatched) {
			castTool(Game.Weapon.CHAIN, true);
		}
		chainLatched = false;
		prevSeedHeld = false;
		prevChainHeld = false;
	}

	// --------- Chain state machine ---------

	private void attachChain(int actorId, Vector3f origin, Vector3f dir, RemotePlayer localUnit) {
		Vector3f anchorPos = getAnchorPosition(actorId, new Vector3f());
		// Aim, and the half chain lookup, happen before anything is spawned, so a miss leaves an
		// existing half chain in place.
		Target target = traceAim(actorId, origin, dir);
		Chain half = chainsByActor.get(actorId);
		Vector3f originEnd;
		if(target == null) {
			// Missed: only draw the chain flying out.
			originEnd = new Vector3f(origin).fma(CHAIN_RANGE * 0.4f, dir);
			if(localUnit != null || !game.isClient()) {
				drawRope(anchorPos, originEnd);
			}
			return;
		}
		Vector3f end = getTargetPosition(target, new Vector3f());
		playHookImpact(end, target.kind);
		if(MpTestBot.mpTestEnabled) MpTestBot.log("chain_bite by=" + actorId + " kind=" + target.kind + (half == null ? " first" : " second"));
		if(half == null) {
			half = new Chain();
			half.actorId = actorId;
			half.from = target;
			half.rope = new Projectile(7, true, end, anchorPos, 0f, 60f);
			half.rope.owner = actorId;
			half.rope.hits = Game.Weapon.CHAIN.ordinal();
			game.projectiles.add(half.rope);
			chainsByActor.put(actorId, half);
			return;
		}
		// Biting the same target again keeps the half chain waiting for a different second end.
		if(half.from.matches(target)) return;
		// Second end attached: the chain becomes active.
		chainsByActor.remove(actorId);
		half.to = target;
		half.age = 0f;
		half.rope.visible = true;
		half.rope.speed = 1f;
		Vector3f fromPos = getTargetPosition(half.from, new Vector3f());
		Vector3f toPos = getTargetPosition(half.to, new Vector3f());

		// A terrain point end high above the other end is replaced by a hook
		// projectile flung toward the other end.
		if(half.from.kind == KIND_POINT && (half.to.kind == KIND_POINT || fromPos.y > toPos.y + 2.5f)) {
			Projectile dangling = game.chainHook.spawnHook(new Vector3f(fromPos), 1.35f, actorId);
			if(dangling != null) {
				dangling.visible = false;
				dangling.radius = 1.4f;
				dangling.hits = Game.Weapon.CHAIN.ordinal();
				dangling.velocity.set(toPos).sub(dangling.position).normalize(34f).add(0, 5f, 0);
				half.from.kind = KIND_PROP;
				half.from.projectile = dangling;
			}
		}
		else if(half.to.kind == KIND_POINT && half.from.kind != KIND_POINT && toPos.y > fromPos.y + 2.5f && half.from.kind != KIND_PROP) {
			Projectile dangling = game.chainHook.spawnHook(new Vector3f(toPos), 1.35f, actorId);
			if(dangling != null) {
				dangling.visible = false;
				dangling.radius = 1.4f;
				dangling.hits = Game.Weapon.CHAIN.ordinal();
				dangling.velocity.set(fromPos).sub(dangling.position).normalize(34f).add(0, 5f, 0);
				half.to.kind = KIND_PROP;
				half.to.projectile = dangling;
			}
		}
		activeChains.add(half);
		Vector3f bitePos = new Vector3f(fromPos).add(toPos).mul(0.5f);
		game.playSound(Effects.SoundEvent.HOOK, bitePos, 1f, 0.6f);
		game.playSound(Effects.SoundEvent.SHOTGUN_PUMP, fromPos, 0.9f, 0.55f);
		game.playSound(Effects.SoundEvent.SHOTGUN_PUMP, toPos, 0.9f, 0.5f);
		if(game.isNetworked()) {
			game.net.sendSound(Effects.SoundEvent.HOOK, bitePos, 1f, 0.6f, null);
			game.net.sendSound(Effects.SoundEvent.SHOTGUN_PUMP, toPos, 0.9f, 0.5f, null);
		}
	}

	private void releaseChain(int actorId) {
		Chain half = chainsByActor.remove(actorId);
		if(half == null) return;
		half.rope.hidden = true;
		Vector3f fromPos = getTargetPosition(half.from, new Vector3f());
		drawRope(getAnchorPosition(actorId, new Vector3f()), fromPos);
	}

	private Target traceAim(int actorId, Vector3f origin, Vector3f dir) {
		World.RayHit hit = game.world.raycast(origin.x, origin.y, origin.z, dir.x, dir.y, dir.z, CHAIN_RANGE);
		// Terrain sets the starting best distance; each later category replaces the result only
		// when strictly closer.
		float best = hit != null ? (float) hit.distance() : Float.MAX_VALUE;
		Target out = null;
		for(Enemy block: game.enemies) {
			if(block.dead) continue;
			float d = WeaponController2.raySphere(origin, dir, block.position, block.stats.radius + 0.35f);
			if(d >= 0 && d < best) {
				best = d;
				out = new Target();
				out.kind = KIND_BLOCK;
				out.block = block;
			}
		}
		for(Projectile projectile: game.projectiles) {
			// Only kind 5 projectiles that are neither hidden nor visible can be grabbed.
			if(projectile.hidden || projectile.kind != 5 || projectile.visible) continue;
			float r = Projectile.scaleFor(projectile.speed) + 0.2f;
			float d = WeaponController2.raySphere(origin, dir, projectile.position, r);
			if(d >= 0 && d < best) {
				best = d;
				out = new Target();
				out.kind = KIND_PROP;
				out.projectile = projectile;
			}
		}
		if(game.pvpMode) {
			game.refreshPlayers();
			for(Game.TrackedEntity ally: game.trackedEntities) {
				if(ally.getId() == actorId) continue;
				// Players are aimed at 0.7 below the eye, matching getTargetPosition for
				// KIND_ENTITY.
				float d = WeaponController2.raySphere(origin, dir, new Vector3f(ally.getPosition()).add(0, -0.7f, 0), 0.75f);
				if(d >= 0 && d < best) {
					best = d;
					out = new Target();
					out.kind = KIND_ENTITY;
					out.entityId = ally.getId();
				}
			}
		}
		// Nothing else hit: anchor to the terrain just short of the ray hit.
		if(out == null && hit != null) {
			out = new Target();
			out.kind = KIND_POINT;
			// Pulled back 0.05 along the ray so the point stays just outside the hit block.
			out.point.set(origin).fma((float) hit.distance() - 0.05f, dir);
		}
		return out;
	}

	private Vector3f getTargetPosition(Target target, Vector3f out) {
		return switch(target.kind) {
			// A null result means the target is gone; a terrain point never returns null.
			case KIND_BLOCK -> target.block.dead ? null : out.set(target.block.position);
			case KIND_ENTITY -> {
				if(target.entityId == game.localPlayerId()) {
					yield (!game.isLocalAlive() || game.localPlayer.health <= 0) ? null : game.localPlayer.getEyePosition(out).add(0, -0.7f, 0);
				} else {
					RemotePlayer unit = game.net != null ? game.net.getPlayer(target.entityId) : null;
					yield (unit == null || !unit.isAlive()) ? null : unit.getEyePosition(out).add(0, -0.7f, 0);
				}
			}
			case KIND_PROP -> target.projectile.hidden ? null : out.set(target.projectile.position);
			default -> out.set(target.point);
		};
	}

	// Weight of a target for splitting the pull; a terrain point is immovable.
	private static float getTargetWeight(Target t) {
		return switch(t.kind) {
			case KIND_POINT -> Float.POSITIVE_INFINITY;
			case KIND_BLOCK -> t.block.stats.mass();
			// For example, speed 1 weighs 2.0.
			case KIND_PROP -> 0.6f + t.projectile.speed * 1.4f;
			default -> 1f; // KIND_ENTITY
		};
	}

	// Contact radius of a target.
	private static float getTargetRadius(Target t) {
		return switch(t.kind) {
			case KIND_POINT -> 0f;
			case KIND_BLOCK -> t.block.stats.radius;
			case KIND_ENTITY -> 0.6f;
			case KIND_PROP -> Projectile.scaleFor(t.projectile.speed);
			default -> 0f;
		};
	}

	// Point a player's chain leaves from: in front of the eye along the look
	// direction, shifted to the side and down.
	private Vector3f getAnchorPosition(int actorId, Vector3f out) {
		Vector3f tmp = new Vector3f();
		float yaw;
		if(actorId == game.localPlayerId()) {
			game.localPlayer.getEyePosition(out);
			game.localPlayer.getLookDirection(tmp);
			yaw = game.localPlayer.yaw;
		} else {
			RemotePlayer unit = game.net != null ? game.net.getPlayer(actorId) : null;
			// An unknown remote player puts the anchor far below the world.
			if(unit == null) return out.set(0, -1000f, 0);
			unit.getEyePosition(out);
			float cp = (float) Math.cos(unit.pitch);
			tmp.set(cp * (float) Math.sin(unit.yaw), -(float) Math.sin(unit.pitch), -cp * (float) Math.cos(unit.yaw));
			yaw = unit.yaw;
		}
		// 0.7 ahead along the look direction, 0.24 to the side by yaw, and 0.25 down.
		return out
				.fma(0.7f, tmp)
				.add((float) Math.cos(yaw) * 0.24f, -0.25f, (float) Math.sin(yaw) * 0.24f);
	}

	// Whether the player is alive and holding the chain.
	private boolean isAnchorActive(int actorId) {
		if(actorId == game.localPlayerId()) {
			return game.isLocalAlive() && game.localPlayer.health > 0 && game.selectedWeapon == Game.Weapon.CHAIN;
		}
		RemotePlayer unit = game.net != null ? game.net.getPlayer(actorId) : null;
		return unit != null && unit.isAlive() && unit.kills == Game.Weapon.CHAIN.ordinal();
	}

	void tickChains(float dt) {
		// Half-attached chains end after a timeout, when the player stops holding
		// the chain, or when the target is gone; live ones keep their rope between
		// the target and the player.
		if(!chainsByActor.isEmpty()) {
			List<Integer> remove = new ArrayList<>();
			Vector3f tip = new Vector3f();
			for(Map.Entry<Integer,Chain> e: chainsByActor.entrySet()) {
				Chain c = e.getValue();
				c.age += dt;
				// A chain whose target is gone, whose player dropped the chain, or that is older
				// than CHAIN_MAX_AGE is collected here. It is removed after the loop so the map is
				// not changed while it is iterated.
				if(c.age > CHAIN_MAX_AGE || !isAnchorActive(e.getKey()) || getTargetPosition(c.from, tip) == null) {
					remove.add(e.getKey());
					continue;
				}
				c.rope.position.set(tip);
				// The rope's velocity field holds its other end, the player's anchor; renderRope
				// reads it as the end point.
				getAnchorPosition(e.getKey(), c.rope.velocity);
				c.rope.mass = 60f;
			}
			for(int actorId: remove) chainsByActor.remove(actorId).rope.hidden = true;
		}

		// Iterate backwards so removing index i does not skip the next chain.
		for(int i = activeChains.size() - 1; i >= 0; i--) {
			Chain half = activeChains.get(i);
			if(!tickChain(half, dt)) {
				half.rope.hidden = true;
				activeChains.remove(i);
			}
		}

		for(int i = seedGrowths.size() - 1; i >= 0; i--) {
			SeedGrowth seed = seedGrowths.get(i);
			if(!tickSeedGrowth(seed, dt)) seedGrowths.remove(i);
		}
	}

	// Drive both ends of an active chain: exchange forces by inverse mass.
	// Returns false once the ends have met (chain done) or are invalid.
	private boolean tickChain(Chain chain, float dt) {
		chain.age += dt;
		Vector3f a = getTargetPosition(chain.from, new Vector3f());
		Vector3f b = getTargetPosition(chain.to, new Vector3f());
		// The chain ends after CHAIN_MAX_TIME even if the ends have not met.
		if(a == null || b == null || chain.age > CHAIN_MAX_TIME) return false;

		// The rope runs from the first end to the second.
		chain.rope.position.set(a);
		// velocity holds the rope's far end, not a speed.
		chain.rope.velocity.set(b);
		chain.rope.mass = 60.0f;

		Vector3f delta = new Vector3f(b).sub(a);
		float length = delta.length();
		// Guards the division below against a zero length.
		if(length < 0.001f) return false;
		delta.div(length);

		// Smash when the ends touch, or when they stopped closing in after a short while.
		float gapWeight = getTargetWeight(chain.from);
		float anchorWeight = getTargetWeight(chain.to);
		float contactDist = getTargetRadius(chain.from) + getTargetRadius(chain.to) + 0.45f;
		RemotePlayer localUnit = findEntity(chain.actorId);
		// The acting player and tool are set while forces and smashes run, then cleared on both
		// exits.
		setAimTarget(chain.actorId, localUnit, Game.Weapon.CHAIN);
		// Smash on contact, or once the gap shrank by less than 0.02 since the previous tick after
		// 0.35 s; lastLength stays -1 until the first tick passes, so the stall test cannot fire
		// on the first tick.
		if(length < contactDist || (chain.lastLength[0] > 0 && chain.lastLength[0] - length < 0.02f && chain.age > 0.35f)) {
			snapChain(chain, a, b, delta);
			clearAimTarget();
			return false;
		}
		chain.lastLength[0] = length;

		// Each end gets a share of the pull from the other's weight; an
		// infinite-weight end stays put, and two of them do not move at all.
		boolean gapFree = Float.isInfinite(gapWeight), anchorFree = Float.isInfinite(anchorWeight);
		float strength = (gapFree && anchorFree) ? 0f : 1f;
		if(strength > 0f) {
			// The heavier end moves less: with a from weight of 1 and a to weight of 3, fromShare
			// is 3/4 and toShare 1/4. An infinite-weight end gets 0 and the other end takes the
			// whole pull.
			float fromShare = gapFree ? 0f : (anchorFree ? 1f : anchorWeight / (gapWeight + anchorWeight));
			float toShare = anchorFree ? 0f : (gapFree ? 1f : gapWeight / (gapWeight + anchorWeight));
			// For example, a length of 2 gives 22 and a length of 5 reaches the cap of 40.
			float accel = Math.min(MAX_PULL, 10f + length * 6f); // small on short, growing with range
			pullTarget(chain.from, new Vector3f(delta).mul(accel * fromShare), chain, dt);
			pullTarget(chain.to, new Vector3f(delta).mul(-accel * toShare), chain, dt);
		}
		clearAimTarget();
		return true;
	}

	private void pullTarget(Target target, Vector3f acceleration, Chain chain, float dt) {
		// A zero share, from an immovable end, does nothing.
		if(acceleration.lengthSquared() < 0.0001f) return;
		switch(target.kind) {
			case KIND_BLOCK -> {
				Enemy enemy = target.block;
				enemy.stunState = 1;
				enemy.stunTimer = 0;
				enemy.grounded = false;
				enemy.wobble = (float) Math.sin((game.time * 9f) + enemy.serialId) * 5f;
				enemy.wobbleAmplitude = 3f;
				// Ease the velocity toward the pull plus a lift against gravity, and
				// knock aside enemies it runs into.
				Vector3f targetVel = acceleration.add(0f, 30f * game.world.settings.gravity * dt + 1.5f, 0f);
				// Exponential easing: at dt = 1/60 the velocity moves about 21% of the way per
				// tick, independent of frame rate.
				enemy.velocity.lerp(targetVel, 1f - (float) Math.exp(-dt * 14f));
				enemy.prevVelocity.set(enemy.velocity);
				for(Enemy nearby: game.enemies) {
					// The chain's own ends are skipped, so only bystanders get knocked aside.
					if(nearby == enemy || nearby.dead || nearby == (chain.from.kind == KIND_BLOCK ? chain.from.block : null) || nearby == (chain.to.kind == KIND_BLOCK ? chain.to.block : null)) continue;
					if(nearby.position.distance(enemy.position) > enemy.stats.radius + nearby.stats.radius + 0.3f) continue;
					game.combat.damageMobScaled(nearby, 30f, new Vector3f(enemy.velocity), 1.2f);
					nearby.velocity.fma(0.6f, enemy.velocity).add(0f, 6f, 0f);
				}
			}
			case KIND_ENTITY -> {
				// Players are pulled only during the first GRAB_TIME seconds of the chain.
				if(chain.age > GRAB_TIME) return;
				// The offset toward the other end is capped at 9.
				Vector3f side = new Vector3f(acceleration).normalize().mul(Math.min(9f, acceleration.length() * 0.3f));
				Vector3f anchoredPos = getTargetPosition(target, new Vector3f());
				if(anchoredPos == null) return;
				anchoredPos.add(side).add(0, 0.9f, 0);
				if(target.entityId == game.localPlayerId()) {
					if(game.time >= game.chainHook.blockedUntil && !(game.localPlayer.invulnerableTime > 0f)) {
						if(MpTestBot.mpTestEnabled && game.time > game.chainHook.pulledUntil) MpTestBot.log("chained_by " + chain.actorId);
						game.chainHook.anchorPos.set(anchoredPos);
						// The pull lasts 0.2 s past the last tick, so it lapses soon after the
						// chain stops.
						game.chainHook.pulledUntil = game.time + 0.2f;
					} else game.chainHook.blockedUntil = game.time + 0.8f;
					return;
				}
				RemotePlayer other = game.net != null ? game.net.getPlayer(target.entityId) : null;
				if(other == null || other.hasAbility(32)) return;
				game.net.applyPush(other, anchoredPos);
			}
			case KIND_PROP -> {
				if(!target.projectile.visible) {
					target.projectile.velocity.lerp(acceleration, 1f - (float)Math.exp(-dt * 4f));
				}
			}
			default -> {
				// KIND_POINT: immovable anchor, nothing to tow.
			}
		}
	}

	// The ends met: knock both apart, then sparks, camera shake and impact sounds.
	private void snapChain(Chain chain, Vector3f a, Vector3f b, Vector3f dir) {
		// At least 12, so a smash between slow ends still knocks them apart.
		float relSpeed = Math.max(12f, getTargetSpeed(chain.from) + getTargetSpeed(chain.to));
		Vector3f center = new Vector3f(a).add(b).mul(0.5f);
		applyImpulse(chain.from, relSpeed, new Vector3f(dir), getTargetWeight(chain.to), chain.actorId, center);
		applyImpulse(chain.to, relSpeed, new Vector3f(dir).negate(), getTargetWeight(chain.from), chain.actorId, center);
		game.particles.emit(center.x, center.y, center.z, 18, 7f, 0.6f, 0.22f, 0xD8CBB4, 0f, 6f);
		game.particles.emit(center.x, center.y, center.z, 8, 9f, 0.30f, 0.07f, 0xFFE0A0, 1f, 0f);
		// Up to 0.6 of shake at the smash point, falling to none 40 units from the camera.
		game.shake += Math.min(0.6f, relSpeed * 0.02f) * Math.clamp(1f - game.cameraPos.distance(center) / 40f, 0f, 1f);
		game.playSound(Effects.SoundEvent.BODY_THUD, center, 1f, 0.8f);
		game.playSound(Effects.SoundEvent.DEBRIS_HEAVY, center, 0.8f, 0.8f);
		game.playSound(Effects.SoundEvent.SHOTGUN_PUMP, center, 0.8f, 0.45f);
		if(game.isNetworked()) {
			game.net.sendSound(Effects.SoundEvent.BODY_THUD, center, 1f, 0.8f, null);
			game.net.sendSound(Effects.SoundEvent.DEBRIS_HEAVY, center, 0.9f, 0.8f, null);
		}
		if(MpTestBot.mpTestEnabled) MpTestBot.log("chain_smash");
	}

	// Speed of a target's body; an immovable point has none.
	private static float getTargetSpeed(Target t) {
		return switch(t.kind) {
			case KIND_BLOCK -> t.block.velocity.length();
			// Players count as a fixed speed of 14.
			case KIND_ENTITY -> 14f;
			case KIND_PROP -> t.projectile.velocity.length();
			default -> 0f;
		};
	}

	// Knockback on one end of a smashed chain, scaled by the other end's weight.
	private void applyImpulse(Target target, float forceBudget, Vector3f awayFromOther, float enemyWeight, int actorId, Vector3f hitPoint) {
		// An immovable other end counts as 2; otherwise its weight is clamped to 0.5..2.2. A
		// budget of 12 against a wall gives a block 12 * 5.5 * 2 = 132.
		float deficit = Float.isInfinite(enemyWeight) ? 2f : Math.clamp(enemyWeight, 0.5f, 2.2f);
		switch(target.kind) {
			case KIND_BLOCK -> {
				game.combat.damageMobScaled(target.block, forceBudget * 5.5f * deficit, awayFromOther, 1.4f);
				// Reverses a quarter of the block's velocity and adds 5 upward.
				target.block.velocity.mul(-0.25f).add(0f, 5f, 0f);
			}
			case KIND_ENTITY -> game.combat.applyDamageTo(target.entityId, Math.min(20f, forceBudget * 1.2f * deficit),
					new Vector3f(awayFromOther).mul(-6f).add(0f, 5f, 0f),
					actorId, hitPoint);
			default -> {
				// Other targets get no knockback.
			}
		}
	}

	// --------- Seed state machine ---------

	private void spawnSeed(int actorId, Vector3f origin, Vector3f dir, boolean altFire, RemotePlayer localUnit) {
		Vector3f spawn = new Vector3f(origin).fma(0.8f, dir).add(0f, -0.15f, 0f);
		Vector3f velocity = new Vector3f(dir).mul(30f).add(0f, 3.5f, 0f);
		Projectile seed = new Projectile(8, true, spawn, velocity, 0f, 5.0f);
		// speed carries the alt-fire flag, 1 for wall or walkway and 0 for tree; growSeed and
		// onSeedLanded test it against 0.5.
		seed.speed = altFire ? 1.0f : 0.0f;
		seed.owner = actorId;
		seed.hits = Game.Weapon.SEED.ordinal();
		game.projectiles.add(seed);
		if(localUnit != null) game.playSoundAt(Effects.SoundEvent.PROP_WOOD, origin, 0.6f, 1.4f, 0f, localUnit);
		if(game.isNetworked()) game.net.sendSound(Effects.SoundEvent.PROP_WOOD, origin, 0.6f, 1.4f, localUnit);
	}

	// Start growing at the seed's landing point. Alt seeds grow a walkway off a
	// face with no vertical normal part, else a wall; plain seeds grow a tree.
	void growSeed(Projectile seed, Vector3f hitPos, World.RayHit surface) {
		Vector3f base = new Vector3f(seed.position);
		int dvx = 0, dvz = 1, facingX = 0;
		if(surface != null) {
			dvx = surface.material();
			dvz = surface.height();
			facingX = surface.order();
		} else {
			World.RayHit floor = game.world.raycast(base.x, base.y, base.z, 0, -1, 0, 12.0);
			// Without a hit surface, the base drops to 0.1 above the floor found within 12 units
			// below; if no floor is found, it stays where the seed is.
			if(floor != null) base.y -= (float) floor.distance() - 0.1f;
		}
		Vector3f facing = new Vector3f(seed.velocity.x, 0f, seed.velocity.z);
		// A near-zero horizontal part would make normalize undefined, so fall back to -z.
		if(facing.lengthSquared() < 0.0001f) facing.set(0f, 0f, -1f);
		facing.normalize();
		List<int[]> raw = new ArrayList<>();
		boolean wallGrowth = seed.speed > 0.5f;
		// A surface whose height() is 0 grows a walkway, any other surface a wall; a missing
		// surface defaults dvz to 1 and so grows a wall.
		if(wallGrowth && dvz == 0) buildPillarCells(raw, base, dvx, facingX);
		else if(wallGrowth) buildWallCells(raw, base, facing);
		else {
			buildTreeCells(raw, base, dvx, facingX);
			game.particles.spawnBurst(base.x, base.y + 0.5f, base.z, 20, 5f, 0.8f, 0.2f, 0x6A8A3A, 0f, 10f);
		}
		if(raw.isEmpty()) return;
		SeedGrowth growth = new SeedGrowth();
		growth.actorId = seed.owner;
		growth.origin.set(base);
		// Cells are flattened to four ints each (x, y, z, block) with the growth time removed; raw
		// is empty only if the plan produced no cells.
		growth.cells = new int[raw.size() * 4];
		for(int i = 0; i < raw.size(); i++) System.arraycopy(raw.get(i), 0, growth.cells, i * 4, 4);
		seedGrowths.add(growth);
		playSeedLanding(base, wallGrowth);
		if(game.isNetworked()) {
			game.net.sendSound(Effects.SoundEvent.TOWER_CREAK, base, 1f, 1.25f, null);
			game.net.sendSound(Effects.SoundEvent.BUILDER_DIG, base, 0.8f, 0.8f, null);
		}
		if(MpTestBot.mpTestEnabled) MpTestBot.log((wallGrowth ? "seed_wall" : "seed_tree") + " by=" + seed.owner + " cells=" + raw.size());
	}

	// Landing burst: particles, sounds and camera shake.
	void playSeedLanding(Vector3f at, boolean wall) {
		game.particles.emit(at.x, at.y + 0.5f, at.z, 26, 7.0f, 0.9f, 0.16f, 0x7CCF4A, 0f, 8f);
		game.particles.emit(at.x, at.y + 0.3f, at.z, 16, 5.0f, 0.8f, 0.30f, 0x8A6A44, 0f, 4f);
		game.particles.emit(at.x, at.y + 1.0f, at.z, 10, 4.0f, 0.5f, 0.08f, 0xE8FF9A, 1f, -1f);
		game.playSound(Effects.SoundEvent.TOWER_CREAK, at, 1f, wall ? 1.1f : 1.3f);
		game.playSound(Effects.SoundEvent.PROP_WOOD, at, 0.9f, 0.7f);
		float proximity = Math.clamp(1f - game.cameraPos.distance(at) / 30f, 0f, 1f);
		game.shake += 0.25f * proximity;
	}

	// ---- Growth plans --------------------------------------------------------
	// Cells are on a half-unit grid and sorted by growth time.

	private static int toCell(float v) {
		// Floor, not truncation, so negative coordinates land in the right cell: -0.3 gives -1,
		// 1.2 gives 2.
		return (int) Math.floor(v * 2f);
	}

	private static void addCell(List<int[]> out, int x, int y, int z, byte block, int time) {
		// The fifth element is the growth time; sortCells orders by it and then drops it.
		out.add(new int[]{x, y, z, block, time});
	}

	// Tree at the landing point: a base stepping out along the hit face, a
	// trunk, four branches and a round crown.
	private void buildTreeCells(List<int[]> out, Vector3f base, int stepX, int stepZ) {
		List<int[]> raw = new ArrayList<>();
		int x = toCell(base.x), y = toCell(base.y), z = toCell(base.z);
		// Base stepping out of the hit face.
		for(int i = 0; i < 3 && (stepX != 0 || stepZ != 0); i++) {
			x += stepX;
			z += stepZ;
			for(int wy = -1; wy <= 1; wy++) for(int wx = -1; wx <= 1; wx++) {
				addCell(raw, x, y + wy, z + (stepX != 0 ? wx : 0) + 0, (byte) 6, i);
			}
		}
		// Trunk.
		int trunkTop = 14;
		for(int h = -1; h < trunkTop; h++) for(int tx = -1; tx <= 1; tx++) for(int tz = -1; tz <= 1; tz++) {
			// In the top four trunk layers (h 10 to 13), only the plus-shaped core is kept.
			if(h > trunkTop - 5 && Math.abs(tx) + Math.abs(tz) == 2) continue; // corners left out near the top
			addCell(raw, x + tx, y + h, z + tz, (byte) 6, 3 + Math.max(0, h));
		}
		// Branches on the four sides.
		for(int side = 0; side < 4; side++) {
			int ox = side == 0 ? 1 : side == 1 ? -1 : 0, oz = side == 2 ? 1 : side == 3 ? -1 : 0;
			for(int s = 2; s < 5; s++)
				addCell(raw, x + ox * s, y + (s < 4 ? 0 : -1), z + oz * s, (byte) 6, 2 + s);
		}
		// Crown above the trunk top.
		int crownY = y + trunkTop;
		for(int cx = -6; cx <= 6; cx++) for(int cy = -3; cy <= 4; cy++) for(int cz = -6; cz <= 6; cz++) {
			// An ellipsoid with a horizontal radius of 6 cells and a vertical radius of 4. Since
			// cy only reaches -3, the bottom is flattened.
			float d = (cx * cx + cz * cz) / 36f + (cy * cy) / 16f;
			// A fixed hash leaves out some cells in the outer part (d > 0.6), so the same landing
			// point always gives the same holes.
			if(d > 1f || (((cx * 7 + cy * 13 + cz * 5) & 7) == 0 && d > 0.6f)) continue;
			addCell(raw, x + cx, crownY + cy, z + cz, (byte) 7,
					trunkTop + 3 + (int) (d * 6f));
		}
		sortCells(raw, out);
	}

	// Wall across the seed's flight direction, tallest in the middle and
	// sloping down on the far side.
	private void buildWallCells(List<int[]> out, Vector3f base, Vector3f normal) {
		List<int[]> raw = new ArrayList<>();
		Vector3f along = new Vector3f(-normal.z, 0f, normal.x);
		int cy0 = toCell(base.y) - 1;
		for(int s = -14; s <= 14; s++) {
			// Parabolic height: tall in the middle, low at the ends.
			int wallHeight = 3 + Math.round(5f * (1f - s / 15f * (s / 15f)));
			for(int n = -2; n <= wallHeight + 1; n++) {
				// Rows n = -2..0 sit on the +normal side at full height; for n > 0 the height
				// drops by one per row, giving the slope. The loop stops at the first empty row.
				int height = n <= 0 ? wallHeight : wallHeight - n;
				if(height <= 0) break;
				float wx = base.x + along.x * s * 0.5f - normal.x * n * 0.5f;
				float wz = base.z + along.z * s * 0.5f - normal.z * n * 0.5f;
				int x = toCell(wx);
				int z = toCell(wz);
				// Time |s|/3 + y makes the wall rise from the middle outward and from the bottom
				// up.
				for(int y = 0; y < height; y++) addCell(raw, x, cy0 + y, z, (byte) 6, Math.abs(s) / 3 + y);
				// Adds a single raised cell on row -1 wherever s is a multiple of 4.
				if(n == -1 && (s * 7 & 3) == 0) addCell(raw, x, cy0 + height, z, (byte) 6, Math.abs(s) / 3 + height);
			}
		}
		sortCells(raw, out);
	}

	// Flat walkway five cells wide running out along the hit face, with posts
	// on the edges and a keel under the first cells.
	private void buildPillarCells(List<int[]> out, Vector3f base, int stepX, int stepZ) {
		List<int[]> raw = new ArrayList<>();
		int x = toCell(base.x), y = toCell(base.y) - 1, z = toCell(base.z);
		int width = 2;
		int leanSide = -stepZ, leanFwd = stepX; // axis across the walkway
		for(int h = 0; h < 16; h++) {
			for(int w = -width; w <= width; w++) {
				// leanSide and leanFwd are the step rotated a quarter turn, so w runs across the
				// walkway while h runs along it.
				int cx = x + stepX * h + leanSide * w, cz = z + stepZ * h + leanFwd * w;
				addCell(raw, cx, y, cz, (byte) 6, h);
				// Edge posts rise one cell on every third step; the keel lies one cell under the
				// centre line for the first 6 steps.
				if(Math.abs(w) == width && h % 3 == 0) addCell(raw, cx, y + 1, cz, (byte) 6, h + 1);
				if(w == 0 && h < 6) addCell(raw, cx, y - 1, cz, (byte) 6, h);
			}
		}
		sortCells(raw, out);
	}

	private static void sortCells(List<int[]> raw, List<int[]> out) {
		// Orders by growth time, then by y, x and z, so cells with equal times always grow
		// bottom-up in the same order.
		raw.sort((p, q) -> p[4] != q[4] ? Integer.compare(p[4], q[4]) : p[1] != q[1] ? Integer.compare(p[1], q[1]) : p[0] != q[0] ? Integer.compare(p[0], q[0]) : Integer.compare(p[2], q[2]));
		for(int[] cell: raw) out.add(new int[]{cell[0], cell[1], cell[2], cell[3]});
	}

	private boolean tickSeedGrowth(SeedGrowth seed, float dt) {
		seed.time += dt;
		int totalCells = seed.cells.length / 4;
		float growTime = 0.5f;
		// All cells are placed within 0.5 s. With 200 cells and time 0.1 s, target is ceil(200 *
		// 0.2) = 40.
		int target = Math.min(totalCells, (int) Math.ceil(totalCells * Math.min(1f, seed.time / growTime)));
		RemotePlayer localUnit = findEntity(seed.actorId);
		setAimTarget(seed.actorId, localUnit, Game.Weapon.SEED);
		for(int offset = seed.cursor; offset < target; offset++) {
			int gx = seed.cells[offset * 4], gy = seed.cells[offset * 4 + 1], gz = seed.cells[offset * 4 + 2];
			byte block = (byte) seed.cells[offset * 4 + 3];
			if(!game.world.isSolid(gx, gy, gz)) {
				int existing = game.world.getBlock(gx, gy, gz);
				if(existing == 0 || TileTypes.transparent[existing]) {
					// Converts a half-unit cell to its world-space centre: cell 3 gives 1.75.
					float cx = (gx + 0.5f) / 2f, cy = (gy + 0.5f) / 2f, cz = (gz + 0.5f) / 2f;
					// A player in the cell keeps it from growing; enemies in it are pushed up on top.
					if(tryGrabAt(seed, cx, cy, cz)) continue;
					game.world.setBlock(gx, gy, gz, block);
					for(Enemy nearby: game.enemies) {
						if(nearby.dead) continue;
						float radiusPlus = nearby.stats.radius + 0.25f;
						if(Math.abs(nearby.position.x - cx) > radiusPlus || Math.abs(nearby.position.z - cz) > radiusPlus) continue;
						if(Math.abs(nearby.position.y - cy) > nearby.stats.halfHeight + 0.25f) continue;
						nearby.position.y = Math.max(nearby.position.y, cy + 0.25f + nearby.stats.halfHeight + 0.05f);
						nearby.velocity.y = Math.max(nearby.velocity.y, 11f);
						nearby.grounded = false;
						// Knockback and stun happen once per enemy per growth, while the lift
						// repeats for every cell that grows under it.
						if(!seed.hitBodies.contains(nearby)) {
							seed.hitBodies.add(nearby);
							game.combat.damageMobScaled(nearby, 45f, new Vector3f(0f, 1f, 0f), 1.2f);
							nearby.stunState = 1;
							nearby.stunTimer = 0;
						}
					}
				}
			}
		}
		clearAimTarget();
		// The cursor moves past skipped cells too, so a cell refused because a player stood in it
		// is never retried.
		seed.cursor = target;
		return seed.cursor < totalCells;
	}

	private boolean tryGrabAt(SeedGrowth seed, float cx, float cy, float cz) {
		float radius = 0.55f;
		// The local player is checked first; only the first player found in the cell is grabbed.
		if(game.isLocalAlive() && game.localPlayer.health > 0f) {
			Vector3f p = game.localPlayer.position;
			// The box spans 0.55 on each side horizontally and vertically from 0.25 below the feet
			// to 0.25 above the head.
			if(Math.abs(p.x - cx) < radius && Math.abs(p.z - cz) < radius && cy > p.y - 0.25f && cy < p.y + game.localPlayer.getHeight() + 0.25f) {
				applyGrab(seed, game.localPlayerId(), p);
				return true;
			}
		}
		if(game.net != null) {
			for(RemotePlayer other: game.net.players.values()) {
				if(!other.alive || !other.isAlive()) continue;
				Vector3f p = other.position;
				if(Math.abs(p.x - cx) < radius && Math.abs(p.z - cz) < radius && cy > p.y - 0.25f && cy < p.y + other.eyeHeight + 0.25f) {
					applyGrab(seed, other.playerId, p);
					return true;
				}
			}
		}
		return false;
	}

	private void applyGrab(SeedGrowth seed, int targetId, Vector3f grabPoint) {
		// Each player is grabbed once per growth.
		if(seed.hitEntities.contains(targetId)) return;
		seed.hitEntities.add(targetId);
		// In team mode, anyone but the caster is knocked back. The local player is otherwise
		// lifted to at least 12 and released from the grapple. Outside team mode, remote players
		// get nothing.
		boolean enemy = game.pvpMode && targetId != seed.actorId;
		if(targetId == game.localPlayerId() && !enemy) {
			game.localPlayer.velocity.y = Math.max(game.localPlayer.velocity.y, 12f);
			game.localPlayer.stopPull();
		} else if(enemy) {
			game.combat.applyDamageTo(targetId, 15f, new Vector3f(0f, 13f, 0f), seed.actorId, grabPoint);
		}
	}

	private void playHookImpact(Vector3f at, int kind) {
		game.particles.emit(at.x, at.y, at.z, 10, 6.0f, 0.35f, 0.10f, kind == KIND_POINT ? 0xD8CBB4 : 0xC8D0DC, 0f, 6f);
		game.particles.emit(at.x, at.y, at.z, 5, 7.0f, 0.20f, 0.05f, 0xFFF0B0, 1f, 0f);
		game.playSound(Effects.SoundEvent.HOOK, at, 0.9f, 0.7f);
		game.playSound(Effects.SoundEvent.DEBRIS_KNOCK, at, 0.7f, 0.9f);
		if(game.isNetworked()) {
			game.net.sendSound(Effects.SoundEvent.HOOK, at, 0.9f, 0.7f, null);
		}
	}

	private void drawRope(Vector3f from, Vector3f to) {
		float length = to.distance(from);
		Vector3f direction = new Vector3f(to).sub(from).div(Math.max(length, 0.001f));
		// Particles every 0.45 starting 0.5 out; a rope shorter than 0.5 emits none.
		for(float x = 0.5f; x < length; x += 0.45f) {
			game.particles.addParticle(from.x + direction.x * x, from.y + direction.y * x, from.z + direction.z * x, 0, -2f, 0, 0.35f, 0.09f, 0x9AA2AD, 0f, 12f, 0f);
		}
		// Short pump sound where the chain leaves.
		game.playSound(Effects.SoundEvent.SHOTGUN_PUMP, from, 0.5f, 0.55f);
	}

	void renderRope(Projectile rope) {
		Vector3f start = new Vector3f(rope.position);
		Vector3f end = new Vector3f(rope.velocity);
		// A half-attached local chain ends at the current aim.
		if(!rope.visible && game.isLocalAlive()) {
			Vector3f eye = game.localPlayer.getEyePosition(new Vector3f());
			if(end.distance(eye) < 2f && !(game.aimLock > 0f)) {
				game.localPlayer.getLookDirection(game.aimDir);
				game.aimOrigin.set(eye);
				end.set(aimPoint(eye, game.aimDir)).fma(0.7f, game.aimDir);
			}
		}
		float ropeLength = start.distance(end);
		// Ropes shorter than 0.2 or longer than 200 are not drawn.
		if(ropeLength < 0.2f || ropeLength > 200f) return;

		// A hanging rope sags up to 2.5, 8% of its length, at the middle; a taut one jiggles by
		// 0.05 instead.
		float hang = rope.visible ? 0f : Math.min(2.5f, ropeLength * 0.08f);
		float thrash = rope.visible ? 0.05f : 0f;
		// Links are about 0.2 long, up to 260 of them; ropes over 52 units get longer links.
		int segments = Math.min(260, (int) (ropeLength / 0.2f));
		float lx = start.x, ly = start.y, lz = start.z;
		for(int i = 1; i <= segments; i++) {
			float t = (float) i / segments, arc = (float) Math.sin(t * Math.PI);
			float cx = start.x + (end.x - start.x) * t;
			float cy = start.y + (end.y - start.y) * t - hang * arc;
			float cz = start.z + (end.z - start.z) * t;
			if(thrash > 0f) {
				float jiggle = (float) Math.sin(game.time * 60f + i * 1.7f) * thrash * arc;
				cx += jiggle;
				cy += jiggle * 0.6f;
			}
			drawRopeSegment(lx, ly, lz, cx, cy, cz, (i % 2) == 0);
			lx = cx;
			ly = cy;
			lz = cz;
		}
		// Glowing turning knots at the rope ends; the far one only once both ends are attached.
		float pulse = 0.6f + 0.4f * (float) Math.sin(game.time * 12f);
		game.blockRenderer.addBox(start.x, start.y, start.z, 0.22f, 0.22f, 0.22f, game.time * 3f, 0.9f * pulse, 0.75f * pulse, 0.35f * pulse, 1f);
		if(rope.visible) game.blockRenderer.addBox(end.x, end.y, end.z, 0.22f, 0.22f, 0.22f, -game.time * 3f, 0.9f * pulse, 0.75f * pulse, 0.35f * pulse, 1f);
	}

	// One chain link between two points: two side bars and two end bars;
	// every other link is rolled a quarter turn.
	private final float[] matrix = new float[9];

	private void drawRopeSegment(float x0, float y0, float z0, float x1, float y1, float z1, boolean flipStrand) {
		float dx = x1 - x0, dy = y1 - y0, dz = z1 - z0;
		float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
		if(length < 0.0001f) return;
		float yaw = (float) Math.atan2(-dx, dz);
		// Clamped because rounding can push dy / length slightly past ±1, where asin is undefined.
		float pitch = (float) -Math.asin(Math.clamp(dy / length, -1f, 1f));
		float roll = flipStrand ? ((float) Math.PI * 0.5f) : 0f;
		BlockBatchRenderer.writeRotationMatrix(yaw, pitch, roll, matrix);
		float cx = (x0 + x1) * 0.5f, cy = (y0 + y1) * 0.5f, cz = (z0 + z1) * 0.5f;
		float strandRadius = 0.05f, strandLength = 0.028f;
		float linkLength = length * 0.62f;
		float brightness = flipStrand ? 0.78f : 0.62f;
		float red = 0.66f * brightness, green = 0.70f * brightness, blue = 0.78f * brightness;
		for(int sign = -1; sign <= 1; sign += 2) {
			game.blockRenderer.addBoxTextured(cx + matrix[0] * strandRadius * sign, cy + matrix[3] * strandRadius * sign, cz + matrix[6] * strandRadius * sign, strandLength, strandLength, linkLength * 2f, yaw, pitch, roll, red, green, blue, 0f, -1, -1, -1, -1);
			game.blockRenderer.addBoxTextured(cx + matrix[2] * linkLength * sign, cy + matrix[5] * linkLength * sign, cz + matrix[8] * linkLength * sign, strandRadius * 2f + strandLength, strandLength, strandLength, yaw, pitch, roll, red * 1.1f, green * 1.1f, blue * 1.1f, 0f, -1, -1, -1, -1);
		}
	}

	void renderSeed(Projectile seed) {
		// Pulsing green seed with a brown cap, shedding particles.
		float seedScale = 0.18f + (float) Math.sin(game.time * 20f) * 0.02f;
		game.blockRenderer.addBox(seed.position.x, seed.position.y, seed.position.z, seedScale, seedScale * 1.3f, seedScale, game.time * 5f, 0.55f, 0.85f, 0.3f, 1f);
		game.blockRenderer.addBox(seed.position.x, seed.position.y + seedScale * 1.1f, seed.position.z, seedScale * 1.2f, seedScale * 0.4f, seedScale * 1.2f, game.time * 5f, 0.45f, 0.3f, 0.15f, 0f);
		if(game.random.nextFloat() < 0.6f) {
			game.particles.addParticle(seed.position.x, seed.position.y, seed.position.z,
					(game.random.nextFloat() - 0.5f) * 2f, 0.5f, (game.random.nextFloat() - 0.5f) * 2f,
					0.6f, 0.08f, game.random.nextBoolean() ? 0x7CCF4A : 0xD8FF8A, 1f, -3f, 0.5f);
		}
	}

	void onSeedLanded(Projectile seed) {
		playSeedLanding(seed.position, seed.speed > 0.5f);
		if(MpTestBot.mpTestEnabled) MpTestBot.log("seed_landed_seen");
	}

	// The local player's side of a chain, and the hooks a chain end flings
	/** The local player is drawn to anchorPos until pulledUntil; after a refused pull it is free until blockedUntil. */
	static final class ChainHook {
		final Game game;
		final Vector3f anchorPos = new Vector3f();
		float pulledUntil, blockedUntil;
		private boolean pulling;

		ChainHook(Game game) {
			this.game = game;
		}

		/** A hook thrown from a chain end: a rock-like projectile of the given mass, owned by owner. */
		Projectile spawnHook(Vector3f at, float mass, int owner) {
			Projectile hook = new Projectile(5, true, at, new Vector3f(), 0.3f, mass);
			hook.owner = owner;
			game.projectiles.add(hook);
			return hook;
		}

		/** Pulls the local player while a chain holds it, and lets go once the pull lapses. */
		void update() {
			if(game.time < pulledUntil) {
				// The rope starts once; while it holds, its anchor follows the chain's end.
				if(!pulling) game.player.startPull(anchorPos.x, anchorPos.y, anchorPos.z);
				else game.player.pullTarget.set(anchorPos);
				pulling = true;
			} else if(pulling) {
				game.player.stopPull();
				pulling = false;
			}
		}
	}

	// Where the local aim meets the world, for a chain end still in hand
	/** The first solid block along dir from eye, or 60 m out when nothing is hit. */
	private Vector3f aimPoint(Vector3f eye, Vector3f dir) {
		World.RayHit hit = game.world.raycast(eye.x, eye.y, eye.z, dir.x, dir.y, dir.z, 60.0);
		return new Vector3f(eye).fma(hit != null ? (float) hit.distance() : 60f, dir);
	}
}
