package org.example.hud;

import org.example.terrain.TileTypes;
import org.example.terrain.World;
import org.joml.Vector3f;

/**
 * Tumble controller for enemies. A launch or a sudden velocity change sets the
 * creature spinning; it then tumbles, may tip over and slide on its side, and
 * finally recovers to an upright pose. Also handles the network packing of
 * that state and its smoothing on clients.
 */
final class CreatureController {

	// Controller state machine
	static final byte STATE_IDLE = 0;   // at rest
	static final byte STATE_MOVE = 1;   // launched, free tumble
	static final byte STATE_DASH = 2;   // tipped over: steer onto the side and slide
	static final byte STATE_RECOVER = 3; // returning to 0 degrees

	// Velocity jump (scaled by the type's move speed) that counts as an impact
	private static final float SLIDE_SPEED_LIMIT = 7f;
	// Share of the kick added to the pitch spin when the creature is already tumbling
	private static final float SLIDE_DRAG_THRESHOLD = 0.3f;
	private static final float MAX_SPEED = 30f;
	private static final float DASH_TRIGGER = 0.55f;
	private static final float LANDING_TIME = 0.4f;
	private static final float RECOVER_TIME = 0.8f;

	private static final float PI_VALUE = (float) Math.PI;
	private static final float HALF_PI = (float) (Math.PI / 2);

	final Game world;

	CreatureController(Game world) {
		this.world = world;
	}

	// === creature personality: launch energy ===

	/**
	 * Inertia factor by enemy type: larger values make the creature harder to knock around.
	 */
	static float getMoveSpeed(Enemy.Type type) {
		return switch (type) {
			case VALKYRIE -> 1.2f;
			case HUSKARL, SHIELD -> 1.35f;
			case CHARGER -> 1.25f;
			case BRUTE -> 1.6f;
			case BANNER -> 2.6f;
			case TROLL -> 3.0f;
			// At 99 the threshold is 693, so only extreme velocity jumps tumble this type.
			case WORM -> 99f;
			default -> 1f;
		};
	}

	// === "launch" at takeoff: random tilt velocities ===

	void setupLeap(Enemy enemy, float vx, float vy, float vz, float scale) {
		enemy.vel.set(vx, vy, vz);
		// The baseline is set to the launch velocity, so the launch itself does not register as an
		// impact on the next update.
		enemy.prevVel.set(enemy.vel);
		enemy.hasPrevVel = true;
		long seed = ChunkUtil.mix(enemy.serialId * 2654435761L + Float.floatToIntBits(vx) * 31L + Float.floatToIntBits(vz));
		float pushX = (6f + 4f * ChunkUtil.unitFloat(seed, 1))
				* (ChunkUtil.unitFloat(seed, 3) < 0.5f ? -1 : 1); // random somersault direction
		enemy.tiltXVel = pushX * scale;
		enemy.tiltYVel = (ChunkUtil.unitFloat(seed, 2) - 0.5f) * 6f * scale;
		enemy.yawVel = (ChunkUtil.unitFloat(seed, 4) - 0.5f) * 4f * scale;
		enemy.tumbleState = STATE_MOVE;
		enemy.stateTime = 0;
		enemy.landed = false;
		enemy.idleTime = 0;
	}

	// === per-frame update; returns false if the controller is idle ===

	boolean update(Enemy enemy, float dt) {
		// impact detector: a sudden velocity jump compared to the last snapshot, scaled by the type
		if (enemy.hasPrevVel) {
			float dx = enemy.vel.x - enemy.prevVel.x;
			// Only an upward change in vertical velocity counts. Gravity only lowers vel.y, so it
			// never adds to the delta.
			float dy = Math.max(0f, enemy.vel.y - enemy.prevVel.y);
			float dz = enemy.vel.z - enemy.prevVel.z;
			float delta = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
			// The threshold is 7 times the move speed, for example 9.45 for HUSKARL.
			if (delta > SLIDE_SPEED_LIMIT * getMoveSpeed(enemy.type)) {
				applyImpact(enemy, dx, dz, delta);
			}
		}
		// prevVel is refreshed only by snapshotPosition. Until that runs, every check compares
		// against the same older velocity.
		enemy.hasPrevVel = true;
		if (enemy.tumbleState == STATE_IDLE) {
			return false;
		}
		updateState(enemy, dt);
		return true;
	}

	// Stores the current velocity as the baseline for the next impact check.
	static void snapshotPosition(Enemy enemy) {
		enemy.prevVel.set(enemy.vel);
	}

	// === impact reaction ===

	private void applyImpact(Enemy enemy, float dx, float dz, float impact) {
		float moveSpeed = getMoveSpeed(enemy.type);
		float horiz = (float) Math.sqrt(dx * dx + dz * dz);
		// For example, impact 20 gives 4 + 9 = 13, within the range [5, 14]. For BRUTE (1.6) that
		// is divided by about 1.265, giving about 10.3.
		float delta = Math.clamp(4f + 0.45f * impact, 5f, 14f) / (float) Math.sqrt(moveSpeed);
		if (enemy.tumbleState == STATE_MOVE) {
			// already tumbling: add to the pitch spin in its current direction
			enemy.tiltXVel += Math.signum(enemy.tiltXVel) * delta * SLIDE_DRAG_THRESHOLD;
		} else {
			// start a tumble; a horizontal hit sets the heading and spin direction
			float sign = 1f;
			if (horiz > 0.5f) {
				// The hit is projected onto the heading (-sin yaw, cos yaw). The sign is chosen so
				// that the new yaw, which lines up with sign times the hit direction, stays within
				// 90 degrees of the old heading, and the spin direction follows it.
				sign = (dx * -(float) Math.sin(enemy.yaw) + dz * (float) Math.cos(enemy.yaw)) / horiz > 0 ? 1f : -1f;
				enemy.yaw = (float) Math.atan2(-sign * dx, sign * dz);
			}
			long seed = ChunkUtil.mix(enemy.serialId * 2654435761L + (long) (enemy.stateTime * 1000) + Float.floatToIntBits(impact));
			enemy.tiltXVel = sign * delta;
			enemy.tiltYVel = (ChunkUtil.unitFloat(seed, 1) - 0.5f) * 5f / moveSpeed;
			enemy.yawVel = (ChunkUtil.unitFloat(seed, 2) - 0.5f) * 3f;
			enemy.tumbleState = STATE_MOVE;
			enemy.stateTime = 0;
		}
		enemy.idleTime = 0;
		enemy.landed = false;
		// ground enemies are popped into the air in proportion to the impact
		if (enemy.type.ground) {
			// This only raises vel.y. For example, impact 10 with move speed 1 pops the enemy to
			// at least 6.5.
			enemy.vel.y = Math.max(enemy.vel.y, 3f + 0.35f * impact / moveSpeed);
		}
		// speed limit scaled by the type
		float speed = enemy.vel.length();
		// For example, BRUTE is capped at 30 / 1.265, about 23.7.
		float maxSpeed = MAX_SPEED / (float) Math.sqrt(moveSpeed);
		if (speed > maxSpeed) {
			enemy.vel.mul(maxSpeed / speed);
		}
	}

	// === state updates ===

	private void updateState(Enemy enemy, float dt) {
		World terrain = world.world;
		Enemy.Type type = enemy.type;
		boolean ground = type.ground;
		enemy.stateTime += dt;
		// inside solid or with the feet in it: reduced gravity and velocity damping
		boolean inSolid = terrain.isSolid(enemy.pos.x, enemy.pos.y, enemy.pos.z)
				|| terrain.isSolid(enemy.pos.x, enemy.pos.y - enemy.type.halfHeight + 0.2f, enemy.pos.z);
		// non-ground enemies get a lighter gravity (0.6)
		enemy.vel.y -= MAX_SPEED * terrain.physics.gravity * (ground ? 1.0f : 0.6f) * (inSolid ? 0.3f : 1.0f) * dt;
		if (inSolid) {
			enemy.vel.mul((float) Math.exp(-2.5f * dt));
		}
		boolean hitWall = moveAndCollide(enemy, dt);

		float horizSpeed = (float) Math.sqrt(enemy.vel.x * enemy.vel.x + enemy.vel.z * enemy.vel.z);
		switch (enemy.tumbleState) {
			case STATE_MOVE -> {
				// free tumble: apply the yaw, pitch and roll spin
				enemy.yaw += enemy.yawVel * dt;
				enemy.tiltX = wrapAngle(enemy.tiltX + enemy.tiltXVel * dt);
				enemy.tiltY = wrapAngle(enemy.tiltY + enemy.tiltYVel * dt);
				boolean upright = Math.abs(enemy.tiltX) < 0.5f && Math.abs(enemy.tiltY) < 0.5f;
				if (hitWall) {
					// landed: a ground enemy that is not upright tips over, anything else recovers
					setState(enemy, ground && !upright ? STATE_DASH : STATE_RECOVER);
				} else if (!ground && enemy.stateTime > RECOVER_TIME || enemy.stateTime > 5f) {
					// tumble timeout; 5 s is a backstop for every type
					setState(enemy, STATE_RECOVER);
				}
			}
			case STATE_DASH -> {
				applyDrag(enemy, 8f, dt);
				// lie on the side: one axis goes to +-90 degrees, the other snaps to a multiple of 180;
				// the charger uses the other axis for this
				float targetX, targetY;
				if (type == Enemy.Type.CHARGER) {
					targetY = enemy.tiltY >= 0 ? HALF_PI : -HALF_PI;
					// The off axis snaps to whichever of 0 or +-PI is nearest, so a flipped body
					// stays flipped.
					targetX = (float) Math.round(enemy.tiltX / PI_VALUE) * PI_VALUE;
				} else {
					targetX = enemy.tiltX >= 0 ? HALF_PI : -HALF_PI;
					targetY = (float) Math.round(enemy.tiltY / PI_VALUE) * PI_VALUE;
				}
				// At 60 fps the gain is 0.2 per frame. steerTowards caps it at 1.
				steerTowards(enemy, targetX, targetY, 12f * dt);
				if (enemy.stateTime > DASH_TRIGGER && horizSpeed < 1.5f) {
					setState(enemy, STATE_RECOVER); // slide has come to a stop
				}
			}
			case STATE_RECOVER -> {
				// ground enemies lose horizontal speed, others are damped in all directions
				if (ground) {
					applyDrag(enemy, 8f, dt);
				} else {
					enemy.vel.mul((float) Math.exp(-3f * dt));
				}
				steerTowards(enemy, 0, 0, 9f * dt);
				// Recover lasts LANDING_TIME. The tilt is then forced to zero even if the steering
				// has not reached it.
				if (enemy.stateTime > LANDING_TIME) {
					setState(enemy, STATE_IDLE);
					enemy.tiltY = 0;
					enemy.tiltX = 0;
				}
			}
			default -> {}
		}
	}

	private static void setState(Enemy enemy, byte state) {
		enemy.tumbleState = state;
		enemy.stateTime = 0;
	}

	private static void applyDrag(Enemy enemy, float rate, float dt) {
		float drag = (float) Math.exp(-rate * dt);
		enemy.vel.x *= drag;
		enemy.vel.z *= drag;
	}

	// Pull the tilt toward the target angles by the given fraction (capped at 1).
	private static void steerTowards(Enemy enemy, float targetX, float targetY, float gain) {
		float blend = Math.min(1f, gain);
		enemy.tiltX = wrapAngle(enemy.tiltX + wrapAngle(targetX - enemy.tiltX) * blend);
		enemy.tiltY = wrapAngle(enemy.tiltY + wrapAngle(targetY - enemy.tiltY) * blend);
	}

	// Moves the enemy along its velocity in substeps, axis by axis, undoing moves into solid.
	// Horizontal hits bounce off walls; a hard downward hit bounces off the floor.
	// Returns true if the enemy landed on the floor.
	private boolean moveAndCollide(Enemy enemy, float dt) {
		EnemyAi enemyAi = world.enemyAi;
		float speed = enemy.vel.length();
		float halfHeight = enemy.type.halfHeight;
		// substeps so fast movement doesn't tunnel through tiles
		int steps = Math.clamp((int) Math.ceil(speed * dt / 0.35f), 1, 4);
		float stepDt = dt / steps;
		boolean landed = false;
		// stuck inside solid with no free spot: move without collision this frame
		boolean startFree = enemyAi.overlapsSolid(enemy, enemy.pos.x, enemy.pos.y, enemy.pos.z) && !enemyAi.findFreeSpot(enemy);
		if (startFree) {
			enemy.vel.y = Math.max(enemy.vel.y, 0f);
		}
		// Axes move in the order X, Z, Y. Each test uses the positions already updated on the
		// earlier axes.
		for (int step = 0; step < steps; step++) {
			float nx = enemy.pos.x + enemy.vel.x * stepDt;
			if (!startFree && enemyAi.overlapsSolid(enemy, nx, enemy.pos.y, enemy.pos.z)) {
				bounceWall(enemy, Math.abs(enemy.vel.x), true);
			} else {
				enemy.pos.x = nx;
			}
			float nz = enemy.pos.z + enemy.vel.z * stepDt;
			if (!startFree && enemyAi.overlapsSolid(enemy, enemy.pos.x, enemy.pos.y, nz)) {
				bounceWall(enemy, Math.abs(enemy.vel.z), false);
			} else {
				enemy.pos.z = nz;
			}
			float ny = enemy.pos.y + enemy.vel.y * stepDt;
			if (!startFree && enemyAi.overlapsSolid(enemy, enemy.pos.x, ny, enemy.pos.z)) {
				if (enemy.vel.y < 0) {
					// landing: put the feet on top of the floor cell; a hard hit bounces
					float floorY = (World.toCell(ny - halfHeight) + 1) * 0.5f + halfHeight;
					// The snap is applied only if the snapped height is itself free. Otherwise y
					// stays where it was.
					if (!enemyAi.overlapsSolid(enemy, enemy.pos.x, floorY, enemy.pos.z)) {
						enemy.pos.y = floorY;
					}
					float impact = -enemy.vel.y;
					if (impact > 5f) {
						playImpactEffect(enemy, impact);
						// For example, landing at -10 bounces up at 3 and keeps 75% of the
						// horizontal speed.
						enemy.vel.y = impact * 0.3f;
						enemy.vel.x *= 0.75f;
						enemy.vel.z *= 0.75f;
						enemy.tiltXVel *= 0.6f;
						enemy.tiltYVel *= 0.6f;
					} else {
						enemy.vel.y = 0;
						// Only a soft landing reports landed. A bounce keeps the tumble going.
						landed = true;
					}
				} else {
					enemy.vel.y = 0; // hit the ceiling
				}
			} else {
				enemy.pos.y = ny;
			}
		}
		enemy.landed = landed;
		// Keeps a 2-unit margin from the world edge on X and Z.
		enemy.pos.x = Math.clamp(enemy.pos.x, 2, world.world.sizeX - 2);
		enemy.pos.z = Math.clamp(enemy.pos.z, 2, world.world.sizeZ - 2);
		return landed;
	}

	// Bounce off a wall: reverse the blocked velocity component with damping and reverse the pitch spin.
	private void bounceWall(Enemy enemy, float speed, boolean alongX) {
		if (alongX) {
			enemy.vel.x *= -0.3f;
		} else {
			enemy.vel.z *= -0.3f;
		}
		enemy.tiltXVel = -enemy.tiltXVel * 0.5f;
		if (speed > 8f) {
			playImpactEffect(enemy, speed * 0.7f);
		}
	}

	// === impact effects: sound + dust, scaled by impact power ===
	private void playImpactEffect(Enemy enemy, float strength) {
		// The scale can exceed 1 for heavy types. For example, TROLL at strength 20 gives 3.0.
		float scale = Math.min(1f, strength / 20f) * getMoveSpeed(enemy.type);
		// the effect plays at the creature's feet
		Vector3f footPos = new Vector3f(enemy.pos.x, enemy.pos.y - enemy.type.halfHeight, enemy.pos.z);
		world.impacts.play(ImpactEffects.ImpactKind.THUD, footPos, scale, true);
		spawnDust(world, enemy, scale);
	}

	// Dust colored by the tile below the feet.
	private static void spawnDust(Game game, Enemy enemy, float scale) {
		// The index is at least 1, so a tile id of 0 uses entry 1.
		int tile = TileTypes.mapColor[Math.max(1, game.world.blockIdAt(enemy.pos.x, enemy.pos.y - enemy.type.halfHeight - 0.2f, enemy.pos.z))];
		game.particles.spawnBurst(enemy.pos.x, enemy.pos.y - enemy.type.halfHeight + 0.2f, enemy.pos.z,
				4 + (int) (scale * 8f), 3f + scale * 3f, 1.1f, 0.3f + 0.2f * scale,
				ChunkUtil.mapColorValue(tile), 0, -0.6f);
	}

	// === network packing: whether the enemy is tumbling and its angles as bytes ===

	static int packFlags(Enemy enemy) {
		if (enemy.tumbleState == STATE_IDLE) {
			return 0;
		}
		// Bit 0x40 means not idle. Bit 0x80 means a ground enemy past the free tumble, in dash or
		// recover. Clients map 0x80 to STATE_DASH, so recover arrives there as dash.
		return 0x40 | (enemy.type.ground && enemy.tumbleState != STATE_MOVE ? 0x80 : 0);
	}

	static int packAngle(float angle) {
		// For example, PI/2 packs to 64 and -PI/2 to -64 & 0xff = 192. Steps are 2*PI/256, about
		// 0.0245 rad.
		return Math.round(wrapAngle(angle) / (2 * PI_VALUE) * 256f) & 0xff;
	}

	// Client: unpack the received state into the targets for smoothing.
	void applyNetState(Enemy enemy, int flags, int netX, int netY, float netYaw) {
		boolean moving = (flags & 0x40) != 0;
		boolean dash = (flags & 0x80) != 0;
		if (moving && dash && enemy.tumbleState == STATE_MOVE) {
			spawnDust(world, enemy, 0.5f); // tumble turned into a slide
		}
		enemy.tumbleState = moving ? (dash ? STATE_DASH : STATE_MOVE) : STATE_IDLE;
		// Signed values come back through wrapAngle: 192 gives 1.5*PI, which wraps to -PI/2.
		enemy.netTiltX = moving ? wrapAngle(netX / 256f * 2 * PI_VALUE) : 0;
		enemy.netTiltY = moving ? wrapAngle(netY / 256f * 2 * PI_VALUE) : 0;
		enemy.netYaw = netYaw;
		// Exact equality holds only after a tilt was zeroed by a snap or by recover.
		if (!moving && enemy.tiltX == 0 && enemy.tiltY == 0) {
			enemy.yaw = netYaw; // already upright: take the yaw directly
		}
	}

	// Client, every frame: move tiltX/tiltY/yaw toward the received targets.
	static void smoothNetState(Enemy enemy, float dt) {
		if (enemy.tumbleState == STATE_IDLE && enemy.tiltX == 0 && enemy.tiltY == 0) {
			return;
		}
		float blend = Math.min(1f, dt * 14f);
		enemy.tiltX = wrapAngle(enemy.tiltX + wrapAngle(enemy.netTiltX - enemy.tiltX) * blend);
		enemy.tiltY = wrapAngle(enemy.tiltY + wrapAngle(enemy.netTiltY - enemy.tiltY) * blend);
		enemy.yaw = wrapAngle(enemy.yaw + wrapAngle(enemy.netYaw - enemy.yaw) * blend);
		// settled: snap to the exact rest pose
		if (enemy.tumbleState == STATE_IDLE && Math.abs(enemy.tiltX) < 0.01f && Math.abs(enemy.tiltY) < 0.01f) {
			enemy.yaw = enemy.netYaw;
			enemy.tiltX = enemy.tiltY = 0;
		}
	}

	// How much further the tipped model reaches below its center than the upright one does:
	// the projected extents of the rotated body along the vertical, minus halfHeight.
	// Only ground enemies that are sliding or recovering are affected.
	static float getGroundClearance(Enemy enemy) {
		if (!enemy.type.ground || enemy.tumbleState == STATE_IDLE || enemy.tumbleState == STATE_MOVE) {
			return 0;
		}
		float widthXZ = enemy.type == Enemy.Type.CHARGER ? 0.9f : !enemy.type.isMidTier() && !enemy.type.isAdvanced() ? 0.55f : enemy.type.radius * 0.6f;
		float height = enemy.type == Enemy.Type.CHARGER ? 1.45f : !enemy.type.isMidTier() && !enemy.type.isAdvanced() ? 0.42f : enemy.type.halfHeight * 0.4f;
		float cosX = (float) Math.cos(enemy.tiltX);
		float sinX = (float) Math.sin(enemy.tiltX);
		float cosY = (float) Math.cos(enemy.tiltY);
		// Upright (both tilts 0) this gives halfHeight - halfHeight = 0. At tiltX = PI/2 it gives
		// height - halfHeight.
		return Math.abs(cosX * (float) Math.sin(enemy.tiltY)) * widthXZ + Math.abs(cosX * cosY) * enemy.type.halfHeight + Math.abs(sinX) * height - enemy.type.halfHeight;
	}

	// Brings the angle into [-PI, PI] so that steerTowards takes the short way.
	static float wrapAngle(float angle) {
		// Each loop pass removes one full turn, so a wound-up angle takes several passes. The
		// result lies in [-PI, PI].
		while (angle > PI_VALUE) {
			angle -= 2 * PI_VALUE;
		}
		while (angle < -PI_VALUE) {
			angle += 2 * PI_VALUE;
		}
		return angle;
	}

}
