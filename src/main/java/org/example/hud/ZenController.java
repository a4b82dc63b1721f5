package org.example.hud;

import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.example.Localization;
import org.example.audio.Effects;
import org.example.cloth.PlayerRig;
import org.example.cloth.Pose;
import org.example.portmap.PacketCodec;
import org.example.render.Canvas;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * The "zen" rest: while the game is paused with health left and the player is
 * not rolling, staying eligible for a moment starts resting. A recent health
 * drop blocks it for a few seconds. The host keeps the set of resting players
 * and broadcasts it.
 */
final class ZenController {

	/** Packet id of zen messages. */
	static final int ZEN_MESSAGE_ID = 57;

	/** Subtype: a guest asks the host to start or stop resting. */
	private static final int SUB_TOGGLE = 0;

	/**
	 * Host broadcast of the resting set: {@code [subtype=1][count]
	 * [count x playerId]}.
	 */
	private static final int SUB_SET = 1;

	/** Eligible time needed before resting starts. */
	static final float ZEN_RUNUP_TIME = 1.0f;
	/** Time after a health drop during which resting cannot start. */
	static final float ZEN_DAMAGE_SILENCE = 3.0f;
	/** Invulnerability granted when resting ends. */
	static final float ZEN_RELEASE_SHIELD = 1.5f;

	/** Interval between resting-set broadcasts from the host. */
	private static final float COOLDOWN_SECONDS = 1.5f;

	/** Gold halo color. */
	private static final int GOLD_COLOR = 0xFFDF8A;
	/** Second sparkle color. */
	private static final int PURPLE_COLOR = 0x9FF2DA;

	/**
	 * Shared game state; the session may be null, which canZen() checks before anything else reads
	 * it.
	 */
	private final Game game;

	/** Ids of resting players, as the host sees them. */
	private final TreeSet<Integer> activeIds = new TreeSet<>();

	/** Pulse level 0..1 per player id; fades out after resting ends. */
	private final Map<Integer, Float> pulseLevels = new TreeMap<>();

	/**
	 * Local player's own rest state. On a guest it can differ from activeIds until the host's next
	 * broadcast arrives.
	 */
	private boolean resting;

	/** Time the player has been eligible to rest. */
	private float restTimer;
	/** Elapsed time at which the health last dropped. */
	private float lastZenTime = -99f;
	/** Health value of the previous frame; -1 before the first one. */
	private float lastProgress = -1f;
	/**
	 * Counts down only on the host; every sendActiveSet() resets it to COOLDOWN_SECONDS.
	 */
	private float cooldown;
	private float elapsed;
	private final Vector3f tmpPos = new Vector3f();
	/**
	 * Scratch vector reused by drawTargets() for each projection.
	 */
	private final Vector4f tmpClip = new Vector4f();

	ZenController(Game game) {
		this.game = game;
	}

	/** Whether the given player is resting. */
	boolean isActive(int id) {
		return !activeIds.isEmpty() && activeIds.contains(id);
	}

	boolean isResting() {
		return resting;
	}

	/** Animation 18 for a resting player, else the given one. */
	int animationFor(int id, int current) {
		// Resting overrides whatever animation the player was in.
		return isActive(id) ? 18 : current;
	}

	/** Whether the current session allows resting at all. */
	private boolean canZen() {
		// The null check must come first, since the other conditions read fields of the session.
		return game.session != null
				&& !game.session.inLobby
				&& !game.session.worldState.finished;
	}

	/**
	 * Dev hook: {@code -Dcragnarok.zenAt=A:B} pauses the game once between frames
	 * A and B when zen is possible, and resumes it from frame B.
	 */
	private static final int[] devZenRange = parseZenRange(System.getProperty("cragnarok.zenAt"));

	/**
	 * The property must be two integers separated by a colon; parts after the second are ignored.
	 * Anything else throws while the static field initializes, so the class fails to load.
	 */
	private static int[] parseZenRange(String property) {
		if (property == null) {
			return null;
		}
		String[] parts = property.split(":");
		return new int[]{Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim())};
	}

	/** Whether the dev pause has been opened. */
	private boolean devPauseOpened;

	private void checkDevPause() {
		if (devZenRange == null) {
			return;
		}
		// Opens at most once, and only inside [A, B) while playing and zen is possible.
		if (!devPauseOpened && game.frameCount >= devZenRange[0] && game.frameCount < devZenRange[1]
				&& game.state == Game.GameState.PLAYING && canZen()) {
			devPauseOpened = true;
			game.pause();
			System.out.println("DEV zen pause opened at frame " + game.frameCount);
		} else if (devPauseOpened && game.frameCount >= devZenRange[1]
				&& game.state == Game.GameState.PAUSED) {
			game.resume();
			// Never open again.
			devZenRange[0] = Integer.MAX_VALUE;
			System.out.println("DEV zen pause closed at frame " + game.frameCount);
		}
	}

	/** Per-frame update: rest timer, damage silence, host broadcasts and pulses. */
	void update(float delta) {
		// Advances even while zen is impossible, so the damage silence keeps its timing across
		// that stretch.
		elapsed += delta;
		checkDevPause();
		if (!canZen()) {
			// Zen not possible: drop all state without sending anything.
			if (resting) {
				resting = false;
			}
			activeIds.clear();
			restTimer = 0;
			// activeIds is now empty, so every pulse fades out instead of stopping at once.
			updatePulses(delta);
			return;
		}
		PlayerController p = game.player;
		// A health drop starts the damage silence.
		if (lastProgress >= 0 && p.health < lastProgress - 0.01f) {
			lastZenTime = elapsed;
		}
		lastProgress = p.health;
		boolean eligible = game.state == Game.GameState.PAUSED
				&& game.restAllowed()
				&& p.health > 0 && !p.isRolling();
		if (!eligible) {
			restTimer = 0;
			if (resting) {
				setResting(false);
			}
		} else if (!resting) {
			// A blocked frame resets the run-up, so the full second must follow the silence. A
			// drop at elapsed 10 with steady eligibility starts resting at about 14.
			boolean blocked = elapsed - lastZenTime < ZEN_DAMAGE_SILENCE;
			restTimer = blocked ? 0 : restTimer + delta;
			if (restTimer >= ZEN_RUNUP_TIME) {
				setResting(true);
			}
		}
		if (resting) {
			// Keep the player briefly invulnerable while resting.
			p.invulnerableTime = Math.max(p.invulnerableTime, 0.3f);
			// Still simulate the player in the air, with input locked.
			if (!p.onGround && !p.knockedBack) {
				// The previous lock is restored in finally, so an exception in tick() cannot leave
				// input locked.
				boolean restInput = game.input.ignoreInput;
				game.input.ignoreInput = true;
				try {
					// The step is capped at 0.05 s, so a 0.2 s frame advances the airborne player
					// only 0.05 s.
					p.tick(Math.min(delta, 0.05f), game.input,
							game.world, game.audio);
				} finally {
					game.input.ignoreInput = restInput;
				}
			}
		}
		// Host: drop players that left or died, and rebroadcast periodically.
		if (game.isHost()) {
			// The host's own id is never dropped here. Only other ids that left the session or are
			// dead are removed.
			activeIds.removeIf(id -> id != game.localPlayerId()
					&& (game.session.players.get(id) == null
					|| !game.session.players.get(id).isAlive()));
			// Any change sent by setResting() or applyToggleMessage() restarts this timer, so a
			// broadcast follows at most 1.5 s after the last one.
			if ((cooldown -= delta) <= 0) {
				sendActiveSet();
			}
		}
		updatePulses(delta);
	}

	/** Fades each player's pulse level in while resting and out afterwards. */
	private void updatePulses(float delta) {
		for (int id : activeIds) {
			// New entries start at 0 so they fade in.
			pulseLevels.putIfAbsent(id, 0f);
		}
		// Fades in at 1.2 per second (about 0.83 s to full) and out at 2.5 per second (0.4 s).
		// Entries that reach 0 are removed below.
		pulseLevels.replaceAll((id, v) -> isActive(id)
				? Math.min(1f, v + delta * 1.2f)
				: Math.max(0f, v - delta * 2.5f));
		pulseLevels.values().removeIf(v -> v <= 0f);
	}

	/** Local start or end of resting. */
	private void setResting(boolean value) {
		// Also resets the run-up, so resting again after it ends needs another full second.
		resting = value;
		restTimer = 0;
		PlayerController p = game.player;
		if (value) {
			if (p.knockedBack) {
				p.stopPull();
			}
			game.audio.play(Effects.SoundEvent.RUNE_POWER,
					0.35f, 0.62f);
		} else {
			// Short protection after resting ends.
			p.invulnerableTime = Math.max(p.invulnerableTime, ZEN_RELEASE_SHIELD);
			game.audio.play(Effects.SoundEvent.DASH, 0.25f,
					0.7f);
		}
		HeroManager.log("zen " + (value ? "on" : "off"));
		// A guest's own activeIds changes only when the host's set arrives, so its pulse starts
		// after that round trip.
		if (game.isHost()) {
			// Host updates the set and broadcasts it.
			if (value) {
				activeIds.add(game.localPlayerId());
			} else {
				activeIds.remove(game.localPlayerId());
			}
			sendActiveSet();
		} else {
			// Guest asks the host; the broadcast set follows.
			game.session.sendToHost(new PacketCodec.PacketWriter(ZEN_MESSAGE_ID)
					.writeByte(SUB_TOGGLE).writeBoolean(value));
		}
	}

	/** Host: broadcasts the resting set and restarts the resend timer. */
	private void sendActiveSet() {
		cooldown = COOLDOWN_SECONDS;
		PacketCodec.PacketWriter writer = new PacketCodec.PacketWriter(
				ZEN_MESSAGE_ID)
				.writeByte(SUB_SET).writeByte(activeIds.size());
		for (int id : activeIds) {
			writer.writeByte(id);
		}
		if (game.session != null) game.session.broadcast(writer);
	}

	/**
	 * Host: applies a guest's toggle. Turning on needs the sender alive and zen
	 * allowed; anything else removes the sender.
	 */
	void applyToggleMessage(RemotePlayer sender, PacketCodec.PacketReader reader) {
		int sub = reader.readUnsignedByte();
		// Toggle and set messages share ZEN_MESSAGE_ID; the subtype byte tells them apart.
		if (sub != SUB_TOGGLE) {
			return;
		}
		boolean on = reader.readBoolean();
		// A request to start that is refused is treated as a stop. add/remove return false when
		// nothing changed, so repeated requests are not rebroadcast.
		boolean changed = on && sender.isAlive()
				&& canZen()
				? activeIds.add(sender.playerId)
				: activeIds.remove(sender.playerId);
		if (changed) {
			HeroManager.log("zen " + (on ? "on" : "off")
					+ " id=" + sender.playerId);
			sendActiveSet();
		}
	}

	/** Guest: replaces the resting set with the host's broadcast. */
	void applySetMessage(PacketCodec.PacketReader reader) {
		if (reader.readUnsignedByte() != SUB_SET) {
			return;
		}
		int count = reader.readUnsignedByte();
		TreeSet<Integer> incoming = new TreeSet<>();
		for (int i = 0; i < count; i++) {
			incoming.add(reader.readUnsignedByte());
		}
		// Logged only on change; the set is replaced on every broadcast regardless.
		if (!incoming.equals(activeIds)) {
			HeroManager.log("zen set " + incoming);
		}
		activeIds.clear();
		activeIds.addAll(incoming);
		// The host disagrees with the local state: ask again.
		if (resting != activeIds.contains(game.localPlayerId()) && canZen()) {
			game.session.sendToHost(new PacketCodec.PacketWriter(ZEN_MESSAGE_ID)
					.writeByte(SUB_TOGGLE).writeBoolean(resting));
		}
	}

	/** Pose of a player, or null when it is not shown. */
	private Pose findUnit(int id) {
		if (id == game.localPlayerId()) {
			return game.thirdPerson ? game.bodyRenderer.modelState : null;
		}
		RemotePlayer u = game.session == null ? null : game.session.players.get(id);
		// For other players a pose is returned only when the unit exists and is alive.
		return u != null && u.alive ? u.camera : null;
	}

	/**
	 * Draws a ring of sparks on the ground, a chest glow and rising sparks for
	 * each pulsing player, plus a marker above the heads of other players.
	 */
	void renderPulses() {
		if (pulseLevels.isEmpty()) {
			return;
		}
		for (Map.Entry<Integer, Float> entry : pulseLevels.entrySet()) {
			Pose cam = findUnit(entry.getKey());
			if (cam == null) {
				continue;
			}
			float pulse = BossBase.ease(
					entry.getValue());
			Vector3f hip = cam.skeleton.worldPositions[PlayerRig.BONE_PELVIS];
			Vector3f chest = cam.skeleton.worldPositions[PlayerRig.BONE_CHEST];
			Vector3f headBone = cam.skeleton.worldPositions[PlayerRig.BONE_HEAD];
			// findUnit() returned a pose, so the unit looked up for another player is present
			// here.
			float groundY = (entry.getKey() == game.localPlayerId()
					? game.player.position
					: game.session.players.get(entry.getKey()).position).y;
			// The per-id offset keeps different players' animations out of phase.
			float elapsedTime = elapsed + entry.getKey() * 1.7f;
			float breath = 0.5f + 0.5f * (float) Math.sin(elapsedTime * 1.3f);

			int orbitCount = 10;
			// The ring radius grows from 0.57 at pulse 0 to 0.95 at full pulse.
			float radius = 0.95f * (0.6f + 0.4f * pulse);
			for (int k = 0; k < orbitCount; k++) {
				// Ten sparks 36 degrees apart orbit at 0.35 rad/s, alternating gold and purple.
				double angle = elapsedTime * 0.35
						+ k * Math.PI * 2.0 / orbitCount;
				float sx = hip.x + (float) Math.cos(angle) * radius;
				float sz = hip.z + (float) Math.sin(angle) * radius;
				int sparkColor = k % 2 == 0 ? GOLD_COLOR : PURPLE_COLOR;
				// Brightness swings between 1.0 and 1.5 times the pulse.
				float twinkle = (1.25f + 0.25f * (float) Math.sin(elapsedTime * 2f + k)) * pulse;
				float sy = groundY + 0.02f;
				game.blockRenderer.addBoxTextured(sx, sy, sz,
						0.035f * pulse, 0.012f, 0.13f * pulse,
						(float) angle, 0f, 0f,
						Game.red(sparkColor) * twinkle,
						Game.green(sparkColor) * twinkle,
						Game.blue(sparkColor) * twinkle,
						1f, -1, -1, -1, -1);
				game.blockRenderer.addBoxTextured(sx, sy, sz,
						0.07f * pulse, 0.012f, 0.025f * pulse,
						(float) angle + (k % 3 - 1) * 0.6f, 0f, 0f,
						Game.red(sparkColor) * twinkle,
						Game.green(sparkColor) * twinkle,
						Game.blue(sparkColor) * twinkle,
						1f, -1, -1, -1, -1);
				game.particleEmitter.addGlow(sx, sy + 0.05f, sz,
						0.18f * pulse, sparkColor,
						0.35f * pulse, 0.15f);
			}
			// Chest glow.
			game.particleEmitter.addGlow(chest.x, chest.y, chest.z,
					(0.7f + 0.2f * breath) * pulse,
					GOLD_COLOR, (0.22f + 0.1f * breath) * pulse,
					0.1f);
			// Occasional rising spark.
			if (game.random.nextFloat() < 0.12f * pulse) {
				double drift = game.random.nextFloat() * Math.PI * 2.0;
				float distance = 0.3f + game.random.nextFloat() * 0.6f;
				game.particles.spawn(
						hip.x + (float) Math.cos(drift) * distance,
						groundY + 0.1f,
						hip.z + (float) Math.sin(drift) * distance,
						0f, 0.5f + game.random.nextFloat() * 0.4f, 0f,
						1.6f, 0.05f,
						game.random.nextBoolean() ? GOLD_COLOR : PURPLE_COLOR,
						1.4f, -0.05f, 1.5f);
			}
			// The local player gets the HUD cue in drawMarker() instead of a head marker.
			if (entry.getKey() != game.localPlayerId()) {
				float marker = headBone.y + 0.62f + 0.05f * (float) Math.sin(elapsedTime * 1.6f);
				float spin = elapsedTime * 0.6f;
				float markerBright = 1.5f * pulse;
				float mx = headBone.x;
				float mz = headBone.z;
				game.blockRenderer.addBoxTextured(mx, marker, mz,
						0.022f, 0.16f * pulse, 0.022f,
						spin, 0f, 0f,
						Game.red(GOLD_COLOR) * markerBright,
						Game.green(GOLD_COLOR) * markerBright,
						Game.blue(GOLD_COLOR) * markerBright,
						1f, -1, -1, -1, -1);
				// Two mirrored side pieces, at side -1 and +1.
				for (int side = -1; side <= 1; side += 2) {
					game.blockRenderer.addBoxTextured(
							mx + (float) Math.cos(spin) * 0.055f * side,
							marker + 0.08f * pulse,
							mz + (float) Math.sin(spin) * 0.055f * side,
							0.018f, 0.085f * pulse, 0.018f,
							spin, 0f, 0.6f * side,
							Game.red(GOLD_COLOR) * markerBright,
							Game.green(GOLD_COLOR) * markerBright,
							Game.blue(GOLD_COLOR) * markerBright,
							1f, -1, -1, -1, -1);
				}
				game.particleEmitter.addGlow(mx, marker + 0.02f, mz,
						0.3f * pulse, GOLD_COLOR,
						0.35f * pulse, 0.2f);
			}
		}
	}

	/**
	 * HUD cue for the local player while resting is possible: a bar, a header and
	 * a line telling whether the player is resting, blocked or about to rest.
	 */
	void drawMarker(Canvas canvas, float x, float y, float textWidth, float scale) {
		if (!canZen() || !game.restAllowed()
				|| game.player.health <= 0) {
			return;
		}
		// Priority is resting, then blocked by recent damage, then about to rest.
		String lineKey = resting ? "zen.resting"
				: elapsed - lastZenTime < ZEN_DAMAGE_SILENCE
				? "zen.blocked" : "zen.coming";
		// Pulses between 0.76 and 1.0 while resting.
		float headerAlpha = resting ? 0.88f + 0.12f * (float) Math.sin(elapsed * 1.3f) : 0.8f;
		int glyphColor = resting ? 0xFFDF8A : 0xB8A888;
		String header = Localization.translate("zen.marker");
		String reason = Localization.translate(lineKey);
		canvas.fillRect(x, y + 2 * scale,
				4 * scale,
				44 * scale, glyphColor, headerAlpha);
		canvas.drawText(header, x + 16 * scale, y,
				22 * scale, resting ? 0xFFE9B0 : 0xD8C8A8, headerAlpha,
				0.3f);
		float reasonY = y + 28 * scale;
		canvas.drawLabel(reason, x + 16 * scale, reasonY,
				canvas.fitTextSize(reason, 15 * scale,
						textWidth - 16 * scale, 1, 0.04f),
				resting ? 0xFFF6DC : 0xE0D4BC, headerAlpha,
				1, 0.04f);
	}

	/** A label above each other resting player that is on screen and near. */
	void drawTargets(Canvas ui, float scale) {
		if (pulseLevels.isEmpty() || game.session == null) {
			return;
		}
		for (Map.Entry<Integer, Float> entry : pulseLevels.entrySet()) {
			int id = entry.getKey();
			if (id == game.localPlayerId()) {
				continue;
			}
			RemotePlayer unit = game.session.players.get(id);
			if (unit == null || !unit.alive) {
				continue;
			}
			float distance = game.cameraPos.distance(unit.position);
			// Beyond 60 units no label is drawn.
			if (distance > 60f) {
				continue;
			}
			// The label is anchored 2.55 units above the unit's feet.
			tmpClip.set(unit.position.x, unit.position.y + 2.55f, unit.position.z, 1f);
			game.viewProj.transform(tmpClip);
			// Points behind or almost at the camera are skipped before dividing by w.
			if (tmpClip.w <= 0.1f) {
				continue;
			}
			float sx = (tmpClip.x / tmpClip.w + 1f) / 2f * game.width;
			// Screen y is flipped, because clip-space y points up.
			float sy = (1f - tmpClip.y / tmpClip.w) / 2f * game.height;
			if (sx < 0 || sx > game.width || sy < 0 || sy > game.height) {
				continue;
			}
			// Fades with distance: 1.0 up to 12 units, 0.7 at 30, and never below 0.35.
			float markerAlpha = BossBase.ease(entry.getValue())
					* Math.clamp(1.2f - distance / 60f, 0.35f, 1f);
			// Shrinks with distance: 1.0 up to 8 units, 0.8 at 24, and never below 0.7.
			float markerScale = 11f * scale
					* Math.clamp(1.1f - distance / 80f, 0.7f, 1f);
			String cue = Localization.translate("zen.marker");
			float markerWidth = ui.textWidth(cue, markerScale, 1, 0.3f)
					+ markerScale * 1.2f;
			float markerHeight = markerScale * 1.55f;
			ui.fillRect(sx - markerWidth / 2f, sy - markerHeight / 2f,
					markerWidth, markerHeight, 0x2A4A44, 0.55f * markerAlpha);
			ui.fillRect(sx - markerWidth / 2f,
					sy + markerHeight / 2f - Math.max(1f, markerScale * 0.12f),
					markerWidth, Math.max(1f, markerScale * 0.12f),
					GOLD_COLOR, 0.9f * markerAlpha);
			ui.drawLabelCentered(cue, sx, sy - markerScale / 2f,
					markerScale, 0xFFF2CC, markerAlpha, 1, 0.3f);
		}
	}
}
