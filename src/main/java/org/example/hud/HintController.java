package org.example.hud;

import java.util.Locale;

import org.example.Localization;
import org.example.audio.Effects;
import org.example.render.Canvas;
import org.example.terrain.BlockEntity;
import org.example.terrain.TileTypes;
import org.joml.Vector3f;

/**
 * Shows short contextual hints for abilities the player has not used yet. A hint
 * is picked from the current situation, shown for a few seconds and then marked
 * as seen. The {@code cragnarok.hintTest=<TYPE>@<frame>} system property forces
 * one hint at a given frame.
 */
final class HintController {
	/** Minimum seconds since the last hint before another one is picked. */
	static final float IDLE_THRESHOLD = 30.0f;
	/** Seconds a hint stays on screen. */
	static final float VISIBLE_TIME = 6.5f;
	/**
	 * The fade-out runs over the last 0.45 s of the display time, from 6.05 s to 6.5 s.
	 */
	private static final float FADE_OUT = 0.45f;

	/**
	 * Which hints exist. Each has the key its text shows and the abilities
	 * whose use makes the hint known.
	 */
	enum HintType {
		GRIP(KeyBinding.FIRE, Attack.AttackFlag.TEAR, Attack.AttackFlag.GRAB),
		HOOK(KeyBinding.HOOK, Attack.AttackFlag.HOOK_RING),
		ULT(KeyBinding.ULTIMATE, Attack.AttackFlag.ULT),
		WALLRUN(KeyBinding.FORWARD, Attack.AttackFlag.WALLRUN),
		DASH(KeyBinding.DASH, Attack.AttackFlag.DASH),
		ROLL(KeyBinding.ROLL, Attack.AttackFlag.ROLL),
		SLIDE(KeyBinding.CROUCH, Attack.AttackFlag.SLIDE),
		RUNE(null, Attack.AttackFlag.RUNE),
		JUMPSTONE(null, Attack.AttackFlag.LAUNCH),
		GLORY(KeyBinding.MELEE, Attack.AttackFlag.GLORY),
		DOUBLE_JUMP(KeyBinding.JUMP, Attack.AttackFlag.DOUBLE_JUMP),
		REVIVE(null, Attack.AttackFlag.REVIVE);

		/**
		 * Null for hints with no key; render then draws no key chip.
		 */
		final KeyBinding key;
		/**
		 * Each constant's ordinal is its bit in the persisted hintsKnown and hintsSeen masks.
		 * Reordering the constants remaps saved profiles, and more than 64 constants cannot fit in
		 * a long.
		 */
		final Attack.AttackFlag[] uses;

		HintType(KeyBinding key, Attack.AttackFlag... usedBy) {
			this.key = key;
			this.uses = usedBy;
		}

		String translationKey() {
			return "hint." + name().toLowerCase(Locale.ROOT);
		}
	}

	private final Game game;
	/** Holds the persisted hint profile. */
	private final TrainingGround training;
	/** Currently displayed hint (null = none). */
	private HintType currentHint;
	private KeyBinding hintKey;
	/** Display time of the current hint. */
	private float hintTimer = 99.0f;
	/**
	 * Starts 8 s short of IDLE_THRESHOLD, so the first hint can appear after 8 s of eligible play
	 * instead of 30 s.
	 */
	private float idleTime = 22.0f;
	private float moveTime;
	/** Seconds of continuous combat. */
	private float ultTime;
	/** Seconds of fast movement on the ground. */
	private float slideTime;
	/** Accumulated time with Force equipped while the grip hint is pending. */
	private float gripCharge;
	/** Debug: {@code cragnarok.hintTest=<TYPE>@<frame>} forces the given hint at the given frame (default 200). */
	private static final String HINT_TEST = System.getProperty("cragnarok.hintTest");
	/** Known marks changed since the last save. */
	private boolean needsSave;
	/** Game time until which the reset button shows its confirmation. */
	private float resetUntil;

	HintController(Game game, TrainingGround training) {
		this.game = game;
		this.training = training;
	}

	/** The persisted hint profile, loaded on demand. */
	private TrainingProfile profile() {
		// Every access goes through here, so the profile is loaded before any field is read.
		training.plotTracker.load();
		return training.plotTracker;
	}

	/**
	 * Marks every hint covering this ability as known; a hint for it that is
	 * currently showing is cut short.
	 */
	void onEvent(Attack.AttackFlag type) {
		TrainingProfile profile = profile();
		for (HintType hint : HintType.values()) {
			for (Attack.AttackFlag used : hint.uses) {
				if (used == type && (profile.hintsKnown & 1L << hint.ordinal()) == 0) {
					profile.hintsKnown |= 1L << hint.ordinal();
					needsSave = true;
					// Skip ahead to the fade-out of the hint whose action was just performed.
					if (currentHint == hint && hintTimer < 5.9f) {
						// 5.9 leaves 0.15 s at full opacity, then the 0.45 s fade that starts at
						// 6.05 s.
						hintTimer = 5.9f;
					}
				}
			}
		}
	}

	private boolean canShowHint() {
		TrainingProfile profile = profile();
		if (!profile.hintsEnabled) return false;
		// No hints while a pausing screen is open.
		if (game.state == Game.GameState.MENU && game.menu.isOpen()) return false;
		return !training.isActive() && game.state == Game.GameState.PLAYING
				&& !game.player.isRolling() && !(game.player.health <= 0)
				&& !game.screens.isOpen() && !game.isPaused()
				&& !game.cutscene.isActive()
				&& !game.player.isLocked();
	}

	void update(float dt) {
		HudLayout layout = game.hud.layout;
		// Advances by frame time, not dt, and pauses while the layout is redrawing.
		if (!layout.needsRedraw()) hintTimer += game.frameDelta;
		// Pending known marks are saved every 120 frames.
		if (needsSave && game.frameCount % 120 == 0) {
			profile().save();
			needsSave = false;
		}
		checkHintTest();
		if (!canShowHint()) return;
		moveTime += dt;
		idleTime += dt;
		// While a hint is visible, the ult and slide counters below do not advance, but idle and
		// move time do.
		if (currentHint != null && hintTimer < VISIBLE_TIME) return;
		currentHint = null;
		ultTime = game.combat.isEngaged() ? ultTime + dt : 0;
		PlayerController player = game.player;
		slideTime = player.onGround && player.getHorizontalSpeed() > 11.0f ? slideTime + dt : 0;
		if (idleTime < IDLE_THRESHOLD) return;
		// No pick while a redraw is pending or while the hint slot's Y is below 60 scaled units.
		if (layout.needsRedraw()
				|| layout.elementY(HudLayout.HudElement.FIRST_HINT) < 60.0f * layout.getScale()) return;
		HintType pick = pickHint();
		if (pick != null) showHint(pick);
	}

	private void showHint(HintType hint) {
		currentHint = hint;
		hintKey = hint.key;
		// Without Force selected, the grip hint shows the key of the Force slot.
		if (hint == HintType.GRIP && game.selectedWeapon != Game.Weapon.FORCE) {
			hintKey = KeyBinding.fromSlot(Loadout.slotOf(Game.Weapon.FORCE) - 1);
		}
		hintTimer = 0;
		idleTime = 0;
		TrainingProfile profile = profile();
		// Forced test hints are not marked as seen.
		if (HINT_TEST == null) {
			profile.hintsSeen |= 1L << hint.ordinal();
			profile.save();
		}
		game.audio.play(Effects.SoundEvent.UI_HOVER, 0.5f);
	}

	/** True if the hint's action was never used and the hint was never shown. */
	private boolean isUnseen(HintType hint) {
		TrainingProfile profile = profile();
		return (profile.hintsKnown & 1L << hint.ordinal()) == 0
				&& (profile.hintsSeen & 1L << hint.ordinal()) == 0;
	}

	/**
	 * Picks the first unseen hint whose situation currently applies, or null.
	 */
	private HintType pickHint() {
		PlayerController player = game.player;
		Vector3f eye = player.getEyePosition(new Vector3f());
		Vector3f aim = player.getAimDirection(new Vector3f());
		// The order of these checks is the priority: the first unseen hint whose condition holds
		// wins.
		if (isUnseen(HintType.ULT) && ultTime > 2.0f) return HintType.ULT;
		if (isUnseen(HintType.REVIVE) && hasRevivable()) return HintType.REVIVE;
		if (isUnseen(HintType.GLORY) && game.targeting.lockedTarget() != null) return HintType.GLORY;
		if (isUnseen(HintType.GRIP) && Loadout.contains(game.loadout, Game.Weapon.FORCE)) {
			// Accumulates only on frames where picking reaches this check, so the 25 threshold
			// counts eligible picking time, not play time.
			gripCharge += game.frameDelta;
			if ((game.selectedWeapon == Game.Weapon.FORCE && game.force.isHolding()) || gripCharge > 25.0f) {
				return HintType.GRIP;
			}
		}
		if (isUnseen(HintType.HOOK) && Loadout.contains(game.loadout, Game.Weapon.GRAPPLE) && !player.knockedBack) {
			for (BlockEntity hinge : game.world.entities) {
				if (hinge.type() != BlockEntity.ObjectType.HOOK_RING) continue;
				Vector3f toHinge = new Vector3f(hinge.x(), hinge.y(), hinge.z()).sub(eye);
				// Length is taken before normalize, which changes toHinge in place.
				float dist = toHinge.length();
				// Ring must be 4 to 32 units away and within about 41 degrees of the aim, since
				// acos(0.75) ≈ 41.4°.
				if (dist < 32.0f && dist > 4.0f && toHinge.normalize().dot(aim) > 0.75f) return HintType.HOOK;
			}
		}
		if (isUnseen(HintType.WALLRUN) && !player.onGround && player.getHorizontalSpeed() > 9.0f && hasWallAround(player)) {
			return HintType.WALLRUN;
		}
		if (isUnseen(HintType.RUNE)) {
			for (RuneManager.RuneStone stone : game.runes.stones) {
				// Horizontal distance only; height difference is ignored.
				if (stone.active && Math.hypot(stone.posX - player.position.x, stone.posZ - player.position.z) < 16.0) {
					return HintType.RUNE;
				}
			}
		}
		if (isUnseen(HintType.JUMPSTONE)) {
			for (BlockEntity slab : game.world.entities) {
				if (slab.type() == BlockEntity.ObjectType.JUMP_STONE
						&& Math.hypot(slab.x() - player.position.x, slab.z() - player.position.z) < 9.0) {
					return HintType.JUMPSTONE;
				}
			}
		}
		if (isUnseen(HintType.ROLL) && game.rollCharge > 0.35f && !game.particleList.isEmpty()) return HintType.ROLL;
		if (isUnseen(HintType.SLIDE) && slideTime > 3.0f) return HintType.SLIDE;
		if (isUnseen(HintType.DASH) && moveTime > 50.0f) return HintType.DASH;
		if (isUnseen(HintType.DOUBLE_JUMP) && moveTime > 90.0f) return HintType.DOUBLE_JUMP;
		return null;
	}

	/**
	 * True if, with a camp present and the session active, an entry other than
	 * the local player's can be revived.
	 */
	private boolean hasRevivable() {
		if (game.camp == null || game.session == null || !game.session.isActive()) return false;
		for (var e : DevTestHarness.forgeRows(game.match)) {
			if (e[0] != game.localPlayerId() && e[3] != 0 && e[6] == 0) return true;
		}
		return false;
	}

	private boolean hasWallAround(PlayerController player) {
		for (int dir = 0; dir < 4; dir++) {
			float px = player.position.x + PlayerController.DIR_X[dir] * 1.1f;
			float pz = player.position.z + PlayerController.DIR_Z[dir] * 1.1f;
			// A side counts as a wall only if both heights, 0.6 and 1.5 above the feet, are solid
			// 1.1 units out.
			if (isSolid(px, player.position.y + 0.6f, pz) && isSolid(px, player.position.y + 1.5f, pz)) return true;
		}
		return false;
	}

	private boolean isSolid(float x, float y, float z) {
		int id = game.world.blockIdAt(x, y, z);
		return id != 27 && TileTypes.hasColors[id];
	}

	private void checkHintTest() {
		if (HINT_TEST == null || (currentHint != null && hintTimer < VISIBLE_TIME)) return;
		String[] parts = HINT_TEST.split("@");
		// The hint fires only on this exact frame. If another hint is still visible then, the
		// forced one is skipped.
		int targetFrame = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 200;
		if (game.frameCount != targetFrame) return;
		try {
			showHint(HintType.valueOf(parts[0].trim().toUpperCase(Locale.ROOT)));
		} catch (IllegalArgumentException err) {
			// An unknown hint name is reported and the run continues.
			System.err.println("cragnarok.hintTest: " + err.getMessage());
		}
	}

	void render(Canvas canvas, float scale) {
		if (currentHint == null || hintTimer >= VISIBLE_TIME || game.state != Game.GameState.PLAYING) return;
		// Fades in over the first 0.3 s.
		float enter = KillFeed.easeOut(KillFeed.progress(hintTimer, 0, 0.3f));
		float exit = KillFeed.easeIn(KillFeed.progress(hintTimer, VISIBLE_TIME - FADE_OUT, FADE_OUT));
		// Example: at 6.275 s, halfway through the fade, exit is easeIn(0.5) and alpha is enter
		// times (1 − exit).
		float alpha = enter * (1 - exit);
		if (alpha <= 0.01f) return;
		// Place the hint below the centre, clamped above the bottom-centre stack, and reserve its space in the layout.
		HudLayout layout = game.hud.layout;
		float rowHeight = 58.0f * scale;
		float target = game.height / 2.0f + 196.0f * scale;
		target = Math.min(Math.max(target, layout.smoothedOffset(HudLayout.HudElement.FIRST_HINT)),
				layout.stackedOffset(HudLayout.Anchor.BOTTOM_CENTER) - layout.gap() - rowHeight);
		// Reserves space down to the hint's bottom edge so later elements stack below it.
		layout.addOffset(HudLayout.HudElement.FIRST_HINT, target + rowHeight - layout.smoothedOffset(HudLayout.HudElement.FIRST_HINT));
		float cx = game.width / 2.0f;
		// Slides up from 14 scaled units below while entering and drifts 8 units down while
		// leaving.
		float y = target + (1 - enter) * 14.0f * scale + exit * 8.0f * scale;

		String title = Localization.translate("hint.label");
		String body = Localization.lookupFormatted(currentHint.translationKey());
		// Positional format arguments for the hint text: the ult label (empty for other hints),
		// then the fire keys.
		Object[] args = {currentHint == HintType.ULT ? game.currentHero().ult.title() : "",
				KeyBinding.FIRE, KeyBinding.ALT_FIRE};
		float labelSize = 11 * scale;
		float titleWidth = canvas.measureText(title, labelSize, 1, 0.35f);
		canvas.drawTextShadow(title, cx - titleWidth / 2, y, labelSize, alpha * 0.6f, 1, 0.35f);
		canvas.drawText(title, cx - titleWidth / 2, y, labelSize, 0xF2C060, alpha, 1, 0.35f);

		// Key chip followed by the hint sentence, centred together; the chip pops in slightly enlarged.
		float keyScale = 17 * scale;
		float cell = keyScale * 1.45f;
		int code = hintKey != null ? KeyRenderer.resolveKeyCode(game.input, hintKey) : -1;
		float keyWidth = KeyRenderer.getKeyWidth(canvas, code, cell);
		float gap = keyWidth > 0 ? 9 * scale : 0;
		// The result of drawFormattedAt is used as the body width when centring chip and text
		// together.
		float totalWidth = keyWidth + gap + KeyRenderer.drawFormattedAt(canvas, game.input, body, args, keyScale, 0.03f);
		float startX = cx - totalWidth / 2;
		float bodyY = y + 22 * scale;

		if (keyWidth > 0) {
			// The chip is 1.25 times its size when eased progress is 0 and normal size at 1,
			// between 0.05 s and 0.3 s.
			float bloom = 1 + 0.25f * (1 - KillFeed.easeOutBack(KillFeed.progress(hintTimer, 0.05f, 0.25f), 2.0f));
			float cellScale = cell * bloom;
			KeyRenderer.drawKeyCell(canvas, code,
					startX - (keyWidth * bloom - keyWidth) / 2, bodyY + keyScale * 0.36f - cellScale / 2,
					cellScale, alpha);
		}
		KeyRenderer.drawFormatted(canvas, game.input, body, args,
				startX + keyWidth + gap, bodyY, keyScale, 0xFFFFFF, alpha, 0.03f, true);

		// Glow line that grows from the centre.
		float growth = KillFeed.easeOutExpo(KillFeed.progress(hintTimer, 0.12f, 0.4f));
		float half = totalWidth / 2 * growth;
		float lineY = bodyY + keyScale * 1.25f;
		if (half > 1) {
			// Two bars meet at the centre, each fading to zero alpha at its outer end.
			canvas.drawGlowBar(cx - half, lineY, half, 1.5f * scale, 0xF2C060, 0, 0xF2C060, alpha * 0.9f);
			canvas.drawGlowBar(cx, lineY, half, 1.5f * scale, 0xF2C060, alpha * 0.9f, 0xF2C060, 0);
		}
	}

	/**
	 * Draws the hint settings: an on/off toggle and a reset button that shows a
	 * confirmation for two seconds. Returns the height used from the row origin.
	 */
	float drawSettings(WidgetRenderer renderer, float x, float rowY, float contentWidth, float rowHeight, float scale) {
		TrainingProfile profile = profile();
		renderer.drawLabelRow(Localization.translate("hint.settings.heading"), x, rowY, contentWidth);
		float widgetY = rowY + 26 * scale;
		float halfWidth = contentWidth / 2 - 6 * scale;
		boolean enabled = renderer.drawToggle("hints", x, widgetY, halfWidth, rowHeight,
				Localization.translate("hint.settings.on"), profile.hintsEnabled);
		// Saves only when the toggle value actually changes.
		if (enabled != profile.hintsEnabled) {
			profile.hintsEnabled = enabled;
			profile.save();
		}
		if (renderer.drawTab("hintsreset", x + contentWidth / 2 + 6 * scale, widgetY, halfWidth, rowHeight,
				resetUntil > game.time ? Localization.translate("hint.settings.reset_done")
						: Localization.translate("hint.settings.reset"), 0xA8A49A, false)) {
			profile.reset();
			idleTime = IDLE_THRESHOLD - 5; // lets the next hint come soon after a reset
			resetUntil = game.time + 2.0f;
		}
		// Heading offset plus one widget row.
		return 26 * scale + rowHeight;
	}

}
