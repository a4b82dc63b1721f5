/*
 * Draws the in-game HUD onto the shared Canvas once per frame, reading live state from Game and
 * handing some areas to other components. update(dt) advances the state this class keeps between
 * frames: fired-event indicators, the eased health value and how long the Ultimate has been ready.
 * render() works out the HUD scale, stores the canvas and screen center in fields, then calls the
 * draw steps in a fixed order, with early exits for takeover and cinematic screens. World-anchored
 * markers go through projectToScreen, which writes pixel coordinates into the shared scratch
 * vector that isOnScreen and the drawing code read straight after. Stacked elements report the
 * space they took to HudLayout through addOffset and read their position back with smoothedOffset,
 * so elements later in the order can sit clear of earlier ones.
 */
package org.example.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.example.Localization;
import org.example.render.Canvas;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Draws every on-screen element of the HUD. It reads {@link Game} (and a few
 * other components) every frame.
 */
final class HudRenderer {
	/**
	 * Palette of 24-bit RGB values shared by the draw steps; bars, numbers and labels pick among
	 * them by state, such as green, gold or red health.
	 */
	private static final int SELF_HIGHLIGHT = 0xE3AE55;
	private static final int TEXT_COLOR = 0xF0E7D4;
	private static final int MUTED_TEXT = 0xA39886;
	private static final int ALERT_RED = 0xD9573B;
	private static final int HEALTHY_GREEN = 0x93CF5C;
	private static final int CAUTION_GOLD = 0xF0B04A;
	private static final int INACTIVE_GRAY = 0xA8A49A;
	private static final int INCOMING_ORANGE = 0xF2B048;
	private static final int ACCENT = 0xF07A30;

	/**
	 * Every draw step reads its data through this reference each frame, so what is shown follows
	 * the game's current fields.
	 */
	private final Game game;

	/**
	 * Output slot of projectToScreen: after a successful call, x and y hold pixel coordinates that
	 * isOnScreen and the caller read at once, so any projection in between overwrites them.
	 */
	private final Vector4f scratch = new Vector4f();

	// Draw state for the frame currently being rendered: HUD scale and the
	// screen center, kept as fields so they needn't be threaded through every helper.
	float scale;
	private float cx, cy;
	/**
	 * Assigned in render() only once the HUD is visible, before any helper that draws; the helpers
	 * all draw through this field.
	 */
	private Canvas canvas;

	/**
	 * Built once in the constructor; banner refers to this same instance, so both names share one
	 * state.
	 */
	final KillFeed killFeed;
	/** The kill feed under the name the modes' banners use. */
	final KillFeed banner;
	final HudLayout layout;

	/** Seconds the Ultimate has been ready — drives the orb's pop-in pulse. */
	private float ultimateReadyTime;

	/** Eased vital bar — follows health down gradually so hits are felt. */
	private float easedHealth = 100.0F;

	/** Fired gameplay events: [x, z, timeLeft, y, amount] for world-space markers. */
	final List<float[]> indicators = new ArrayList<>();

	/**
	 * The crosshair icon renderer and the hunter marks each get the same Game reference at
	 * construction and are drawn from render().
	 */
	private final WeaponIconRenderer weaponHud;
	private final HunterMarks hunterMarks;

	static final float MARKER_SIZE = 12.0F;
	static final float MARKER_STROKE = 1.5F;

	/**
	 * Builds the sub-renderers once; none of them is replaced afterwards, so references held
	 * elsewhere stay valid.
	 */
	HudRenderer(Game game) {
		this.game = game;
		killFeed = new KillFeed(game);
		banner = killFeed;
		layout = new HudLayout(game);
		weaponHud = new WeaponIconRenderer(game);
		hunterMarks = new HunterMarks(game);
	}

	/** Registers a gameplay event indicator at world position (x, y, z). */
	void addIndicator(Vector3f pos) {
		// The default amount of 10 is below 25, so the marker lives 1.2 s, and it gets the small
		// weight (10-8)/30 ≈ 0.07 when drawn.
		addIndicator(pos, 10f);
	}

	/**
	 * A null position is ignored, so callers may pass an unresolved position without checking it
	 * first.
	 */
	void addIndicator(Vector3f pos, float amount) {
		if (pos == null) return;
		// Stored as {x, z, secondsLeft, y, amount}: amount 25 or more lives 1.6 s, anything
		// smaller 1.2 s; e.g. amount 30 gives {x, z, 1.6, y, 30}.
		indicators.add(new float[]{pos.x, pos.z, amount >= 25f ? 1.6f : 1.2f, pos.y, amount});
		// Caps the list at six; the seventh event drops the oldest, which is at the head because
		// events are appended.
		if (indicators.size() > 6) indicators.removeFirst();
	}

	/**
	 * Advances the per-frame HUD timers by dt seconds; render() only reads these values.
	 */
	void update(float dt) {
		for (float[] indicator : indicators) {
			// Counts every indicator's remaining life down; it turns invisible as alpha follows
			// min(1, secondsLeft).
			indicator[2] -= dt;
		}
		// Removal runs after the decrement so an indicator with no time left is never drawn for an
		// extra frame.
		indicators.removeIf(indicator -> indicator[2] <= 0.0F);
		// Rises at once with healing but drains toward lower health at 60/s when the gap is over
		// 25, else 30/s, and never goes below current health; e.g. eased 100, health 50, dt 0.016
		// gives 100 - 0.96 = 99.04.
		easedHealth = game.player.health >= easedHealth ? game.player.health
			: Math.max(game.player.health, easedHealth - dt * (easedHealth - game.player.health > 25.0F ? 60 : 30));
		// Keeps accumulating while the Ultimate stays charged and drops to 0 as soon as it isn't,
		// so each new charge replays the orb's pop-in.
		ultimateReadyTime = game.ultimate.isCharged() ? ultimateReadyTime + dt : 0.0F;
	}

	/**
	 * The player the current aim ray would hit — ray vs. player boxes, with
	 * walls in between cancelling the lock-on.
	 */
	private RemotePlayer findAimTarget() {
		// Direction from yaw and pitch has unit length, so the ray parameter returned by the box
		// test is a distance; yaw 0, pitch 0 gives (0, 0, -1), straight down -Z.
		float yaw = game.player.yaw;
		float pitch = game.player.pitch;
		float dx = (float) (Math.sin(yaw) * Math.cos(pitch));
		float dy = (float) -Math.sin(pitch);
		float dz = (float) (-Math.cos(yaw) * Math.cos(pitch));
		Vector3f eye = game.cameraPos;

		RemotePlayer target = null;
		// Starting at 150 means players farther than 150 units along the ray are never picked;
		// each closer hit lowers the bound, so the nearest box wins.
		float bestDist = 150f;
		for (RemotePlayer other : game.session.players.values()) {
			if (!other.connected || !other.isAlive()) continue;
			// Box is 0.9 wide in x and z, from the feet up to 0.15 above eye height.
			float half = 0.45f;
			float dist = intersectRayBox(eye, dx, dy, dz,
				other.position.x - half, other.position.y, other.position.z - half,
				other.position.x + half, other.position.y + other.eyeHeight + 0.15f, other.position.z + half);
			// A negative result means a miss; a distance of 0 (eye inside the box) still counts.
			if (dist >= 0 && dist < bestDist) {
				bestDist = dist;
				target = other;
			}
		}
		// The world raycast is limited to the player's distance, so only blocks in front of the
		// target cancel the lock-on.
		if (target == null) return null;
		// Must be the hit — a wall ends the lock-on.
		return game.world.raycast(eye.x, eye.y, eye.z, dx, dy, dz, bestDist) == null ? target : null;
	}

	/** Slab ray/box intersection; returns entry distance or -1 on miss. */
	private static float intersectRayBox(Vector3f o, float dx, float dy, float dz,
			float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
		// tMin starts at 0 so intersections behind the eye are cut off; tMax shrinks per axis
		// until the slabs no longer overlap.
		float tMin = 0f, tMax = Float.MAX_VALUE;
		float[] origin = {o.x, o.y, o.z}, dir = {dx, dy, dz};
		float[] lo = {minX, minY, minZ}, hi = {maxX, maxY, maxZ};
		for (int axis = 0; axis < 3; axis++) {
			// A near-zero direction component would divide toward infinity; instead the ray is
			// inside that slab for all t or for none.
			if (Math.abs(dir[axis]) < 1e-6f) {
				if (origin[axis] < lo[axis] || origin[axis] > hi[axis]) return -1;
				continue;
			}
			// Entry and exit distances for this axis's two planes; e.g. origin z 0, direction -1,
			// box z -5.45..-4.55 gives 5.45 and 4.55, swapped below to 4.55..5.45.
			float t1 = (lo[axis] - origin[axis]) / dir[axis];
			float t2 = (hi[axis] - origin[axis]) / dir[axis];
			if (t1 > t2) { float tmp = t1; t1 = t2; t2 = tmp; }
			tMin = Math.max(tMin, t1);
			tMax = Math.min(tMax, t2);
			// An empty overlap of the slab intervals means the ray passes beside the box.
			if (tMin > tMax) return -1;
		}
		// The entry distance; it is 0 when the origin is already inside the box.
		return tMin;
	}

	/**
	 * Returns false for points behind or very close to the camera; on true, scratch holds pixel x
	 * and y.
	 */
	private boolean projectToScreen(float x, float y, float z) {
		scratch.set(x, y, z, 1f);
		org.example.render.Camera.viewProj.transform(scratch);
		// w at or below 0.1 would give a flipped or exploding divide, so such points are rejected
		// rather than placed.
		if (scratch.w <= 0.1f) return false;
		// Normalized device x in -1..1 is mapped to 0..width; e.g. NDC 0 lands at width/2.
		scratch.x = (scratch.x / scratch.w + 1f) / 2f * game.width;
		// Y is flipped because NDC +1 is the top of the screen while pixel rows grow downward.
		scratch.y = (1f - scratch.y / scratch.w) / 2f * game.height;
		return true;
	}

	/**
	 * Reads scratch, so it is meaningful only right after a projectToScreen call that returned
	 * true; the edges themselves count as off screen.
	 */
	private boolean isOnScreen() {
		return scratch.x > 0 && scratch.x < game.width && scratch.y > 0 && scratch.y < game.height;
	}

	/** Mixes a color toward the HUD's pale tone. */
	private static int dimColor(int baseColor) {
		// Keeps 65 % of the base color and 35 % of the pale tone, so weapon and ability tints sit
		// softer than the crosshair.
		return Canvas.blend(baseColor, 0xE8DCC0, 0.35f);
	}

	/** Screen-relative bearing of a world point from the forward direction, in radians. */
	private float relativeAngle(float worldX, float worldZ) {
		// Forward is taken on the horizontal plane, so only left/right bearing matters, not
		// height.
		Vector3f aim = game.player.getLookDirection(new Vector3f());
		float fwdX = aim.x;
		float fwdZ = aim.z;
		float fwdLen = (float) Math.sqrt(fwdX * fwdX + fwdZ * fwdZ);
		// Looking almost straight up or down leaves no horizontal forward; the yaw then gives the
		// same heading the aim ray uses.
		if (fwdLen < 1e-4f) {
			fwdX = (float) Math.sin(game.player.yaw);
			fwdZ = -(float) Math.cos(game.player.yaw);
			fwdLen = 1f;
		}
		fwdX /= fwdLen;
		fwdZ /= fwdLen;
		float toX = worldX - game.cameraPos.x;
		float toZ = worldZ - game.cameraPos.z;
		// atan2(cross, dot) gives a signed angle with 0 dead ahead; with yaw 0 (forward -Z) a
		// point on +X gives +π/2, so positive angles are to the right.
		return (float) Math.atan2(fwdX * toZ - fwdZ * toX, fwdX * toX + fwdZ * toZ);
	}

	/**
	 * Each frame's order here is also the paint order, so later steps draw over earlier ones;
	 * steps that report layout offsets come before those that read them.
	 */
	void render() {
		// Scales with window height relative to 900 px, floored at 0.9; e.g. 1080 px gives 1.2,
		// 720 px gives 0.9, then the user setting and the 1.15 viewer factor multiply in.
		scale = Math.max(game.height / 900f, 0.9f) * game.settings.hudScale * (game.settings.cosmetics.viewer ? 1.15f : 1f);
		// Runs before the visibility check, so the layout keeps easing even while the HUD is
		// hidden.
		layout.update(scale, game.frameDelta);
		if (!game.hudVisible) return;
		canvas = game.canvas;
		cx = game.width / 2f;
		cy = game.height / 2f;
		// A takeover draws the whole screen itself, so no other element is drawn this frame.
		if (game.modeHud.isTakingOver()) {
			game.modeHud.renderTakeover(canvas, scale);
			return;
		}
		// Cinematic screens replace the combat HUD; only the kill feed keeps drawing.
		if (game.boss.isBusy()) {
			game.boss.render(canvas, 1f);
			killFeed.render(canvas, scale, cx, cy, false);
			return;
		}
		// Marks the layout dirty before any element reports its offsets for this frame.
		layout.markDirty();
		renderScreenEffects();
		game.modeHud.renderBackground(canvas, scale);

		// Only the death state hides the player's own gauges; other states keep them.
		boolean alive = game.state != Game.GameState.DEAD;

		// The scope overlay takes precedence over the normal crosshair and is drawn even when
		// dead; otherwise the weapon crosshair only appears while alive.
		if (game.weaponCtl.canSnipeSteady()) {
			renderScope(scale, cx, cy);
		} else if (alive) {
			renderWeaponHud();
		}

		// World markers, radar pips and hunter marks need live gameplay, so they are limited to
		// the playing state.
		if (game.state == Game.GameState.PLAYING) {
			renderTargetMarkers();
			renderRadar();
			hunterMarks.render(canvas, scale, cx, cy);
		}

		if (alive) {
			renderVitals();
			renderWeaponSlots();
			renderUltimate();
			game.effectsHud.render(canvas, scale);
		}

		// These steps run in every state that reaches here, alive or dead.
		renderMatchInfo();
		renderBossBar();
		renderKillFeed();
		renderWaveBanner();
		game.combatOverlay.render(canvas, scale, cx, cy, alive);
		game.questTracker.render(canvas, scale, cx);
		killFeed.render(canvas, scale, cx, cy, alive);
		game.killStreak.renderKillEffect(canvas, cx, cy, scale);
		game.nameplates.render(canvas, scale, cx, cy);
		game.camp.drawNotice(canvas, scale, cx, cy);
		game.pickupMessages.render(canvas, scale);
		renderSigrunMarkers();
		game.messageOverlay.render(canvas, scale);
		game.xpHud.render(canvas, scale);
		game.tierBanner.render(canvas, scale);
		game.hints.update(scale);
		// The enemy bars, aim name and scoreboard all read the multiplayer session, so they are
		// skipped without one.
		if (game.session != null) {
			renderEnemyBarsAndScoreboard();
		}

		game.debugOverlay.render(canvas, scale);
		// Development aids drawn last so they sit over everything else.
		if (DevTestHarness.crosshairSheet) {
			weaponHud.drawAllIcons(canvas, scale);
		}
		if (WeaponSheetCapture.ENABLED) {
			game.devTest.weaponSheet.renderHud(canvas, scale);
		}
	}

	/**
	 * Full-screen tints layered in order: damage edges, low-health pulse, overdrive glow, then the
	 * hit flash on top.
	 */
	private void renderScreenEffects() {
		int w = game.width, h = game.height;

		// Damage vignette on all four edges.
		if (game.damageVignette > 0) {
			// Alpha is 0.6 × damageVignette capped at 0.75, or 0.35 with reduced flashing; e.g. a
			// vignette of 1 gives 0.6 normally and 0.35 reduced.
			float a = Math.min(game.settings.hud.reduceFlashing ? 0.35f : 0.75f, game.damageVignette * 0.6f);
			float barH = 160 * scale;
			canvas.fillGradientVertical(0, 0, w, barH, 0xC01818, a, 0xC01818, 0f);
			canvas.fillGradientVertical(0, h - barH, w, barH, 0xC01818, 0f, 0xC01818, a);
			canvas.fillGradientHorizontal(0, 0, barH, h, 0xC01818, a, 0xC01818, 0f);
			canvas.fillGradientHorizontal(w - barH, 0, barH, h, 0xC01818, 0f, 0xC01818, a);
		}

		// Low-health vignette.
		float thr = game.player.maxHealth * 0.3f;
		// Only while alive and playing; at zero health or outside play the pulse stops.
		if (game.player.health < thr && game.player.health > 0 && game.state == Game.GameState.PLAYING) {
			// Pulses between 0.06 and 0.30 and scales with how far below 30 % health the player
			// is; e.g. max 100, health 15 gives a factor of 0.5, so 0.03 to 0.15.
			float alpha = (0.18f + 0.12f * (float) Math.sin(game.time * 5)) * (1f - game.player.health / thr);
			float bw = 220 * scale;
			canvas.fillGradientHorizontal(0, 0, bw, h, 0x800000, alpha, 0x800000, 0f);
			canvas.fillGradientHorizontal(w - bw, 0, bw, h, 0x800000, 0f, 0x800000, alpha);
		}

		// Overdrive — an active damage boost tints the frame warm.
		if (game.ultimate.overdriveTime > 0) {
			// Oscillates between 0.16 and 0.28, faster than the low-health pulse.
			float alpha = 0.22f + 0.06f * (float) Math.sin(game.time * 9);
			float bw = 200 * scale;
			canvas.fillGradientVertical(0, 0, w, bw, 0xFF5A1A, alpha, 0xFF5A1A, 0f);
			canvas.fillGradientVertical(0, h - bw, w, bw, 0xFF5A1A, 0f, 0xFF5A1A, alpha);
		}

		// Hit flash.
		if (game.flashAmount > 0) {
			int hc = 0xD8F0FF;
			// The flash covers the whole screen, capped at 0.2 alpha with reduced flashing.
			canvas.fillRect(0, 0, w, h, hc, Math.min(game.settings.hud.reduceFlashing ? 0.2f : 1.0f,
				game.flashAmount));
		}
	}

	private void renderScope(float s, float cx, float cy) {
		// Scope radius is 44 % of the smaller screen side; e.g. 1920×1080 gives 475.2 px.
		float vignetteR = Math.min(game.width, game.height) * 0.44f;

		// The black mask around the round scope window, built from horizontal bands.
		int bands = 120;
		// Each of 120 bands masks what lies left and right of the circle's chord at the band's
		// middle height, approximating a round window with rectangles.
		for (int i = 0; i < bands; i++) {
			float y = cy - vignetteR + 2f * vignetteR * i / bands;
			float h = (2f * vignetteR / bands) + 1f;  // +1px kills seams between bands
			float dy = y + h / 2 - cy;
			// Half-chord width from the circle equation; clamped at zero so bands at the very top
			// and bottom don't take the root of a negative.
			float inner = (float) Math.sqrt(Math.max(0.0F, vignetteR * vignetteR - dy * dy));
			canvas.fillRect(0, y, cx - inner, h, 0, 1f);
			canvas.fillRect(cx + inner, y, game.width - cx - inner, h, 0, 1f);
		}
		// The rows above and below the circle are filled whole, since the bands only cover the
		// circle's height.
		canvas.fillRect(0, 0, game.width, cy - vignetteR, 0, 1f);
		canvas.fillRect(0, cy + vignetteR, game.width, game.height - cy - vignetteR, 0, 1f);

		// Dark ring at the optic's edge.
		canvas.drawRing(cx, cy, vignetteR, 6f * s, 0, 1f);

		// Crosshair lines and center dot.
		float halfWidth = 2f * s;
		// Both hairlines span exactly the scope diameter, so they end at the ring.
		canvas.fillRect(cx - vignetteR, cy - halfWidth / 2, vignetteR * 2, halfWidth, 0, 0.85f);
		canvas.fillRect(cx - halfWidth / 2, cy - vignetteR, halfWidth, vignetteR * 2, 0, 0.85f);
		canvas.fillRect(cx - 3 * s, cy - 3 * s, 6 * s, 6 * s, Game.Weapon.SNIPER.color, 1f);

		// Drop ticks below the center.
		for (int i = 1; i <= 4; i++) {
			// Four ticks at 28, 56, 84 and 112 × s below center.
			canvas.fillRect(cx - 10f * s, cy + i * 28 * s, 20f * s, halfWidth, 0, 0.8f);
		}

		// Hit feedback.
		if (game.feedback.hitMarker > 0) {
			// The red square's alpha is three times hitMarker, capped at 0.5.
			canvas.fillRect(cx - 14f * s, cy - 14f * s, 28f * s, 28f * s, 0xFF4040, Math.min(0.5f, game.feedback.hitMarker * 3f));
		}
	}

	private void renderLockOn() {
		ShoulderCamera c = game.shoulderCamera;
		// The shoulder camera's blend is advanced here with the frame delta before it is read.
		c.updateBlend(game.frameDelta);
		// Below 0.02 the marker would be invisible, so projection and drawing are skipped.
		if (c.shoulderBlend < 0.02f) return;
		// The focus point must be both in front of the camera and inside the screen.
		if (!projectToScreen(c.hitPoint.x, c.hitPoint.y, c.hitPoint.z) || !isOnScreen()) return;

		// The diamond shrinks as the blend eases in: radius 7 × scale × (1.3 - 0.3t), about 9.1 ×
		// scale at t = 0 and 7 × scale at t = 1.
		float t = KillFeed.easeOut(c.shoulderBlend);
		// Diamond at the camera's focus point.
		float r = 7 * scale * (1.3f - 0.3f * t);
		float w = 1.8f * scale;
		canvas.drawRing(scratch.x + 0.8f * scale, scratch.y + 0.8f * scale, r, w + 1.2f * scale, 0x0C0704, 0.4f * t);
		canvas.drawRing(scratch.x, scratch.y, r, w, 0xFF6A50, 0.9f * t);
		// The diagonal runs from lower-left to upper-right, inset to 70 % of the radius.
		float gap = r * 0.7f;
		canvas.drawLine(scratch.x - gap, scratch.y + gap, scratch.x + gap, scratch.y - gap,
			w, 0xFF6A50, 0.9f * t);
	}

	private void renderWeaponHud() {
		int baseColor = game.settings.cosmetics.currentCrossColor();
		// Grapple crosshair: red with nothing to hook, green once a target is found.
		if (game.selectedWeapon == Game.Weapon.GRAPPLE && !game.player.pulling) {
			// Red means neither the weapon controller nor the targeting lookup at the aim point
			// found a grapple target; while pulling, the regular crosshair color stays.
			baseColor = (game.weaponCtl.getGrappleTarget() == null && game.targeting.findTarget(game.aimX, game.aimY) == null)
				? 0xFF6060 : 0xB0FF3A;
		}
		weaponHud.drawWeaponIcon(canvas, scale, cx, cy, game.selectedWeapon, baseColor, dimColor(game.selectedWeapon.color));
		renderLockOn();
		game.reticleOverlay.render(canvas, scale, cx, cy);

		// Hit markers: four diagonal strokes with a dark shadow layer; color
		// tells kill (gold), critical (red), armor (gray) or a plain hit (white).
		if (game.feedback.hitMarker > 0) {
			// Priority order is heavy, then landed, then armor, then plain, so a heavy hit shows
			// gold even when it also landed.
			int hitRgb = game.hitHeavy ? 0xFFD257 : (game.hitLanded ? 0xE8402C : (game.armorHit ? 0xB4B8BC : 0xFFFFFF));
			// The argument is 0 while hitMarker equals its start value (0.25 landed, 0.12
			// otherwise) and 1 once it has dropped by 0.06, so the marker pops larger at first and
			// settles back to normal size.
			float pop = 1f + 0.3f * (1f - KillFeed.easeOut(
				((game.hitLanded ? 0.25f : 0.12f) - game.feedback.hitMarker) / 0.06f));
			// A landed marker stays fully opaque until hitMarker falls under 1/7 ≈ 0.14, a plain
			// one until 1/12 ≈ 0.08, then fades linearly.
			float alpha = Math.min(1f, game.feedback.hitMarker * (game.hitLanded ? 7 : 12));
			// Each stroke runs diagonally from in to out pixels from the center along one of four
			// quadrant directions.
			float in = 5.5f * scale * pop;
			float out = (game.hitLanded ? 12.5f : 10.5f) * scale * pop;
			float bar = (game.hitLanded ? 2.4f : 1.8f) * scale;
			// Layer 0 is a wider dark shadow offset down-right at 40 % alpha; layer 1 draws the
			// colored stroke over it.
			for (int layer = 0; layer < 2; layer++) {
				for (int sx = -1; sx <= 1; sx += 2) {
					for (int sy = -1; sy <= 1; sy += 2) {
						float inset = (layer == 0 ? 0.8f * scale : 0f);
						canvas.drawLine(cx + sx * in + inset, cy + sy * in + inset,
							cx + sx * out + inset, cy + sy * out + inset,
							layer == 0 ? bar + 1.2f * scale : bar,
							layer == 0 ? 0x0C0704 : hitRgb, layer == 0 ? alpha * 0.4f : alpha);
					}
				}
			}
		}

		// Charge ring around the crosshair.
		float ammo = game.chargeAmount;
		// Shown while charging or while the dry-fire flash lasts, so an empty trigger pull still
		// flashes the ring.
		if (ammo > 0 || game.dryFireFlash > 0) {
			float radius = 30 * scale;
			float start = -1.5707964f;
			float sweep = 6.2831855f;
			// loaded holds when chargeAmount is 0 or less, which here means the dry-fire case; its
			// threshold is 0, so the whole ring shows the red spent zone.
			boolean loaded = ammo <= 0;
			// The weapon's ammo fraction marks where the red zone begins on the ring; a value of 1
			// leaves no red zone.
			float threshold = loaded ? 0f : game.weaponCtl.ammoFraction(game.chargingWeapon);
			boolean autoFeed = threshold < 1f;
			// The small tolerance lets a charge that stopped exactly at the threshold count as
			// reaching it despite float rounding.
			boolean readyToChamber = loaded || (autoFeed && ammo >= threshold - 0.0001f);
			// Dry fire shakes by its own flash timer, charging by the charge flash; jitter grows
			// with the square, so small values barely move the ring.
			float shake = loaded ? game.dryFireFlash : game.chargeFlash;
			float bump = loaded ? Math.min(1f, game.dryFireFlash * 2.5f) : 1f;
			// The shake is horizontal only, a fast sine at 75 rad/s.
			float jitter = shake * shake * 3.2f * scale * (float) Math.sin(game.time * 75f);
			float rx = cx + jitter;
			float ry = cy;
			int ringColor = ammo >= 1 ? 0xFFF0D0
				: (readyToChamber ? Canvas.blend(dimColor(game.chargingWeapon.color), ALERT_RED, 0.55f) : dimColor(game.chargingWeapon.color));
			// Full-circle dark track starting at the top (-π/2) and, with screen y pointing down,
			// sweeping clockwise.
			canvas.drawArc(rx, ry, radius, 4 * scale, start, start + sweep, 0, 0.35f * bump);
			if (autoFeed || loaded) {
				// The red zone runs from the threshold angle to the end of the circle.
				float spent = start + sweep * threshold;
				float left = sweep * (1f - threshold);
				canvas.drawArc(rx, ry, radius, 4 * scale, spent, start + sweep, ALERT_RED, (readyToChamber ? 0.45f : 0.3f) * bump);
				// About one tick per 0.21 rad, at least two; e.g. threshold 0.5 leaves π ≈ 3.14
				// rad and round(14.96) = 15 ticks, while dry fire covers 2π and gives 30.
				int ticks = Math.max(2, Math.round(left / 0.21f));
				for (int i = 0; i < ticks; i++) {
					// Ticks sit at the centers of equal sub-arcs; each is a short line slanted by
					// ±0.06 rad across the ring's width.
					float a = spent + left * (i + 0.5f) / ticks;
					float ca = (float) Math.cos(a - 0.06f), sa = (float) Math.sin(a - 0.06f);
					float cb = (float) Math.cos(a + 0.06f), sb = (float) Math.sin(a + 0.06f);
					canvas.drawLine(rx + ca * (radius - 2.6f * scale), ry + sa * (radius - 2.6f * scale),
						rx + cb * (radius + 2.6f * scale), ry + sb * (radius + 2.6f * scale),
						1.3f * scale, ALERT_RED, 0.85f * bump);
				}
			}
			if (!loaded) {
				// Fill arc proportional to the charge; at 1 it closes the full circle.
				canvas.drawArc(rx, ry, radius, 4 * scale, start, start + sweep * ammo, ringColor, 0.95f);
			}
			if (autoFeed && !loaded) {
				// Threshold marker angle, the same point where the red zone starts.
				float a = start + sweep * threshold;
				float ca = (float) Math.cos(a);
				float sa = (float) Math.sin(a);
				// Marker at the auto-reload threshold: dark outline, bright core.
				float bs = (1f + shake * 0.8f) * 2.2f * scale;
				// Blends from red toward white by shake², so the marker flares while the charge
				// flash is high.
				int tipColor = Canvas.blend(ALERT_RED, 0xFFF4E0, shake * shake);
				canvas.drawLine(rx + ca * (radius - 5f * scale), ry + sa * (radius - 5f * scale), rx + ca * (radius + 5f * scale), ry + sa * (radius + 5f * scale), bs + 1.6f * scale, 0x0C0704, 0.45f);
				canvas.drawLine(rx + ca * (radius - 5f * scale), ry + sa * (radius - 5f * scale), rx + ca * (radius + 5f * scale), ry + sa * (radius + 5f * scale), bs, tipColor, readyToChamber ? 1f : 0.7f);
			}
			String msg;
			if (loaded) {
				msg = "";
			} else {
				// Rockets always show their pump stage; the other weapons show a label only at
				// full charge.
				switch (game.chargingWeapon) {
					case SHOTGUN -> msg = ammo >= 1 ? Localization.translate("hud.shockBlast") : "";
					case ROCKET -> msg = Localization.translate("hud.rockets", game.weaponCtl.getPumpStage());
					case RIFLE -> msg = ammo >= 1 ? Localization.translate("hud.plasmaReady") : "";
					default -> msg = ammo >= 1 ? Localization.translate("hud.fullCharge") : "";
				}
			}
			// Text pulses only at full charge; otherwise it holds a steady 0.85.
			float pulse = ammo >= 1 ? 0.6f + 0.4f * (float) Math.abs(Math.sin(game.time * 12)) : 0.85f;
			if (!msg.isEmpty()) {
				canvas.drawTextCentered(msg, cx, cy + 44 * scale, 15 * scale, ringColor, pulse, 1, 0.2f);
			}
			// The short ammo warning moves down to the second line when a charge message takes the
			// first.
			if (readyToChamber) {
				float bp = 1f + 0.3f * shake * shake;
				float ad = (0.65f + 0.35f * (float) Math.abs(Math.sin(game.time * 9))) * bump;
				canvas.drawTextCentered(Localization.translate("hud.ammoShort"), rx, cy + (msg.isEmpty() ? 44 : 66) * scale, 13 * scale * bp, ALERT_RED, ad, 1, 0.2f);
			}
		}

		// Super jump meter: a charge arc, brighter and labelled once full.
		if (game.player.chargeTime > 0) {
			// Super jump arc is centered at π/2, straight below the crosshair, and spans ±π ×
			// charge, so charge 0.5 covers the lower half and 1 closes the ring.
			float r = 42 * scale;
			float charge = game.player.chargeTime;
			canvas.drawArc(cx, cy, r, 3 * scale,
				(float) (Math.PI / 2 - Math.PI * charge),
				(float) (Math.PI / 2 + Math.PI * charge),
				charge >= 1f ? 0xFFF0D0 : CAUTION_GOLD, 0.9f);
			// The label and pale color appear only once the charge reaches 1.
			if (charge >= 1f) {
				canvas.drawTextCentered(Localization.translate("hud.superJump"), cx, cy + 62 * scale, 14 * scale, CAUTION_GOLD,
					0.6f + 0.4f * (float) Math.abs(Math.sin(game.time * 10)), 1, 0.2f);
			}
		}

		// Dodge meter: visible while a dodge is active, recharging or on cooldown.
		if (game.dodgeActive || game.dodgeRecharge < 1f || game.dodgeCooldown > 0) {
			// Arc starts at 3π/4 (lower left) and sweeps 3π/2 × recharge, so a full meter ends at
			// lower right and leaves a gap at the bottom; red while on cooldown.
			float r = 22 * scale;
			canvas.drawArc(cx, cy, r, 3 * scale, 2.3561945f, (float) (2.356194490192345 + 4.71238898038469 * game.dodgeRecharge),
				game.dodgeCooldown > 0 ? ALERT_RED : INACTIVE_GRAY, game.dodgeActive ? 1f : 0.5f);
		}

		// Fired-event indicators: arcs on a ring pointing at what happened, with
		// an up/down pointer when the event is well above or below.
		for (float[] ev : indicators) {
			// Subtracting π/2 turns the bearing so straight ahead points to the top of the ring
			// and +π/2 (right) points right.
			float angle = relativeAngle(ev[0], ev[1]) - (float) Math.PI / 2;
			// The last second of an indicator's life fades it linearly; before that it holds 0.85.
			float alpha = Math.min(1f, ev[2]) * 0.85f;
			// Bigger events draw wider and thicker arcs.
			float weight = Math.clamp((ev[4] - 8f) / 30f, 0f, 1f);
			// Weight (amount - 8)/30 clamped to 0..1 widens the half-span from 0.3 to 0.5 rad;
			// e.g. amount 25 gives 0.57, which also switches to the brighter red.
			float span = 0.3f + 0.2f * weight;
			float arc = (6f + 6f * weight) * scale;
			float ringR = 90 * scale;
			// The brighter red is chosen only above half weight, about amount 23 and up.
			int col = weight > 0.5f ? 0xFF2A14 : 0xD8321E;
			canvas.drawArc(cx, cy, ringR, arc + 2.5f * scale, angle - span, angle + span, 0x1A0604, alpha * 0.35f);
			canvas.drawArc(cx, cy, ringR, arc, angle - span, angle + span, col, alpha);
			// Height difference from the camera; only a gap over 3 units adds the up/down pointer
			// outside the arc.
			float slant = ev[3] - game.cameraPos.y;
			if (Math.abs(slant) > 3.0F) {
				float ca = (float) Math.cos(angle);
				float sa = (float) Math.sin(angle);
				float tx = cx + ca * (ringR + arc + 9 * scale);
				float ty = cy + sa * (ringR + arc + 9 * scale);
				float box = 6 * scale;
				// dir flips the triangle: the apex sits at ty + dir × 0.7 box, so a negative dir
				// puts it above.
				float dir = slant > 0 ? -1f : 1f; // above → apex up, below → apex down
				canvas.fillTriangle(tx - box, ty - dir * box * 0.5f, tx + box, ty - dir * box * 0.5f,
					tx, ty + dir * box * 0.7f, 0x1A0604, alpha * 0.4f);
				canvas.fillTriangle(tx - box * 0.75f, ty - dir * box * 0.35f, tx + box * 0.75f, ty - dir * box * 0.35f,
					tx, ty + dir * box * 0.55f, 0xFF5A3A, alpha);
			}
		}
	}

	private void renderRadar() {
		// Edge pips on a ring for things that are off screen.
		float radarRadius = 118 * scale;
		// Quiet means a non-versus match with five or fewer enemies and nothing incoming; then
		// pips reach up to 1000 units instead of 55.
		boolean quiet = !game.pvpMode && game.enemies.size() <= 5 && game.spawns.incomingCount() == 0;
		List<float[]> pips = new ArrayList<>();
		Vector3f eye = game.cameraPos;
		for (Enemy e : game.enemies) {
			if (e.dead || e.cloaked) continue;
			float dist = e.position.distance(eye);
			// && binds tighter than ||: an enemy is skipped when too far or when it projects onto
			// the screen; one behind the camera fails projection and so gets a pip.
			if (dist > (quiet ? 1000 : 55) || projectToScreen(e.position.x, e.position.y, e.position.z) && isOnScreen()) continue;
			int rgb = e.type == Enemy.Type.SEEKER ? 0xF0405A : e.isElite() ? 0xF09A30 : 0xE05A3E;
			// Pip layout is {bearing, distance, rgb, size factor}; a 24-bit color fits a float's
			// mantissa exactly, so the int cast below recovers it.
			pips.add(new float[]{relativeAngle(e.position.x, e.position.z), dist, rgb,
				e.type == Enemy.Type.BRUTE ? 1.4f : 1f});
		}
		// Spawn points get a pip at any distance whenever they are off screen.
		for (Spawns.SpawnPoint sp : game.spawns.points) {
			// An open spawn is tracked by its portal position, a closed one by its marker.
			Vector3f at = sp.isOpen() ? sp.portalPosition : sp.markerPosition;
			if (projectToScreen(at.x, at.y, at.z) && isOnScreen()) continue;
			pips.add(new float[]{relativeAngle(at.x, at.z), at.distance(eye),
				sp.isOpen() ? INCOMING_ORANGE : ACCENT, 1.5f});
		}
		// At low health, point at the nearest available pickup.
		if (game.player.health < 35) {
			Particle near = null;
			float best = 60;
			// Finds the nearest unconsumed pickup within 60 units; the search is only made while
			// health is under 35.
			for (Particle m : game.particleList) {
				if (!m.consumed && m.position.distance(eye) < best) {
					best = m.position.distance(eye);
					near = m;
				}
			}
			// The pickup pip is added only when the nearest one exists and is not already visible.
			if (near != null && (!projectToScreen(near.position.x, near.position.y, near.position.z) || !isOnScreen())) {
				pips.add(new float[]{relativeAngle(near.position.x, near.position.z), best, HEALTHY_GREEN, 1.3f});
			}
		}
		for (float[] pip : pips) {
			// Same rotation as the indicators: straight ahead maps to the top of the ring.
			float angle = pip[0] - (float) Math.PI / 2;
			// Nearness falls linearly to 0 at 55 units; e.g. 27.5 units gives 0.5, alpha 0.675 and
			// size 9.5 × scale × factor.
			float nearness = 1f - Math.min(1f, pip[1] / 55f);
			float alpha = 0.35f + 0.65f * nearness;   // closer things draw brighter
			float size = (7f + 5f * nearness) * scale * pip[3];
			float px = cx + (float) Math.cos(angle) * radarRadius;
			float py = cy + (float) Math.sin(angle) * radarRadius;
			float ca = (float) Math.cos(angle);
			float sa = (float) Math.sin(angle);
			// (sb, cb) is the direction perpendicular to the outward one, used for the triangle's
			// base corners.
			float sb = -sa, cb = ca;
			// Reads back the color stored as a float in the pip array.
			int rgb = (int) pip[2];
			// The shadow triangle's tip is pushed one scale unit further out and its base is
			// wider, so the dark edge shows around the colored pip.
			float ox = px + ca * size + ca * scale, oy = py + sa * size + sa * scale; // outward tip
			canvas.fillTriangle(ox, oy,
				px + sb * size * 0.8f - ca * size * 0.2f, py + cb * size * 0.8f - sa * size * 0.2f,
				px - sb * size * 0.8f - ca * size * 0.2f, py - cb * size * 0.8f - sa * size * 0.2f,
				0, alpha * 0.5f);
			// The colored triangle points outward along the bearing, toward the off-screen target.
			canvas.fillTriangle(px + ca * size, py + sa * size,
				px + sb * size * 0.65f, py + cb * size * 0.65f,
				px - sb * size * 0.65f, py - cb * size * 0.65f,
				rgb, alpha);
		}
	}

	private void renderTargetMarkers() {
		Vector3f eye = game.cameraPos;
		// Same quiet test as the radar, but only after the first wave has started.
		boolean quiet = !game.pvpMode
			&& game.enemies.size() <= 5 && game.spawns.incomingCount() == 0
			&& game.wave > 0;

		for (Enemy e : game.enemies) {
			if (e.dead) continue;
			float dist = e.position.distance(eye);
			// Anchor above the enemy's head: half height plus twice the ground clearance, scaled
			// by the type, plus 0.7.
			float markerY = e.position.y + (e.type.halfHeight + 2f * CreatureController.getGroundClearance(e)) * e.type.scale + 0.7f;
			if (!projectToScreen(e.position.x, markerY, e.position.z) || !isOnScreen()) continue;

			// The divisor is floored at 1 so an enemy with zero max health can't divide by zero;
			// negative health is clamped to 0.
			float frac = Math.max(0, e.health / Math.max(1f, e.maxHealth));
			// Counts as wounded just under full health or whenever a shield is up, so shielded
			// enemies can show a bar.
			boolean wounded = frac < 0.999f || e.shield > 0;

			// With only a few enemies left, every one gets a locator dot.
			if (quiet) {
				// Locator radius grows from 7 to 11 × scale as the enemy comes within 80 units.
				float r = (7f + 4f * Math.max(0, 1f - dist / 80f)) * scale;
				float p = 0.7f + 0.3f * (float) Math.sin(game.time * 6);
				canvas.fillCircle(scratch.x, scratch.y - 10 * scale, r + 2 * scale, 0, 0.5f);
				canvas.fillCircle(scratch.x, scratch.y - 10 * scale, r, ALERT_RED, p);
				canvas.fillCircle(scratch.x, scratch.y - 10 * scale, r * 0.45f, 0xFFF0D0, p);
			}
			// Health bar only when wounded, nearer than 48 units and allowed by the combat
			// overlay.
			if (!wounded || !(dist < 48f) || !game.combatOverlay.showsHealthBar(e)) continue;

			// Width shrinks with distance but not below 26; e.g. 10 units gives 50 × scale, 40
			// units gives 26 × scale.
			float w = Math.max(26, 60 - dist) * scale, bh = 5 * scale;
			// In quiet mode the bar is raised to 30 × scale so it clears the locator dot.
			float bx = scratch.x - w / 2, by = scratch.y - (quiet ? 30 : 8) * scale;
			// One dark keyline under the whole bar.
			canvas.fillRect(bx - scale, by - scale, w + 2 * scale, bh + 2 * scale, 0, 0.55f);
			// Elites keep their orange; others turn a darker red once at or below half health.
			int fill = e.isElite() ? 0xF09A30 : (frac > 0.5f ? ALERT_RED : 0xC0301E);
			canvas.fillRect(bx, by, w * frac, bh, fill, 0.95f);
			// Top-light: a bright band on the top of the bar.
			canvas.fillRect(bx, by, w * frac, Math.max(1f, bh * 0.35f), 0xFFE0C0, 0.25f);
			// The shield strip sits 4 × scale above the health bar, proportional to shield over
			// max shield.
			if (e.maxShield > 0 && e.shield > 0) {
				canvas.fillRect(bx, by - 4 * scale, w * e.shield / e.maxShield, 3 * scale, 0xB4B8BC, 0.95f);
			}
			// A pulsing orange dot above the bar marks elite enemies.
			if (e.isElite()) {
				float ss = 6 * scale;
				float p = 0.6f + 0.4f * (float) Math.abs(Math.sin(game.time * 8));
				canvas.fillCircle(scratch.x, by - 12 * scale, ss + 1.5f * scale, 0, 0.45f * p);
				canvas.fillCircle(scratch.x, by - 12 * scale, ss, 0xF09A30, p);
			}
		}

		// Green cross over nearby pickups while health isn't full.
		if (game.player.health < 70) {
			// Green crosses mark unconsumed pickups within 45 units while health is under 70.
			for (Particle m : game.particleList) {
				if (m.consumed || m.position.distance(eye) > 45) continue;
				if (!projectToScreen(m.position.x, m.position.y + 0.7f, m.position.z) || !isOnScreen()) continue;
				float rad = 7 * scale;
				float p = 0.75f + 0.25f * (float) Math.sin(game.time * 6 + m.phase);
				float ax = scratch.x, ay = scratch.y;
				canvas.fillRect(ax - rad - scale, ay - 2.5f * scale - scale, rad * 2 + 2 * scale, 5 * scale + 2 * scale, 0, 0.4f);
				canvas.fillRect(ax - 2.5f * scale - scale, ay - rad - scale, 5 * scale + 2 * scale, rad * 2 + 2 * scale, 0, 0.4f);
				canvas.fillRect(ax - rad, ay - 2.5f * scale, rad * 2, 5 * scale, HEALTHY_GREEN, p);
				canvas.fillRect(ax - 2.5f * scale, ay - rad, 5 * scale, rad * 2, HEALTHY_GREEN, p);
			}
		}
	}

	/**
	 * Draws the shadow pass first and the colored text over it at the same position.
	 */
	private void drawText(String text, float x, float y, float px, int color, float alpha, float scroll) {
		canvas.drawTextShadow(text, x, y, px, alpha, 1, scroll);
		canvas.drawText(text, x, y, px, color, alpha, 1, scroll);
	}

	/**
	 * Right-aligns by measuring with the same size and spacing it draws with, so the text ends at
	 * rightX.
	 */
	private void drawTextRight(String text, float rightX, float y, float px, int color, float alpha, float scroll) {
		drawText(text, rightX - canvas.textWidth(text, px, 1, scroll), y, px, color, alpha, scroll);
	}

	private void drawTextCentered(String text, float cx, float y, float px, int color, float alpha, float scroll) {
		drawText(text, cx - canvas.textWidth(text, px, 1, scroll) / 2, y, px, color, alpha, scroll);
	}

	/**
	 * Same shadow-then-text pair with zero letter spacing, for large numbers.
	 */
	private void drawTextPlain(String text, float x, float baselineY, float px, int color, float alpha) {
		canvas.drawTextShadow(text, x, baselineY, px, alpha, 1, 0);
		canvas.drawText(text, x, baselineY, px, color, alpha, 0);
	}

	private void drawTextRightPlain(String text, float rightX, float baselineY, float px, int color, float alpha) {
		drawTextPlain(text, rightX - canvas.textWidth(text, px, 1, 0), baselineY, px, color, alpha);
	}

	/**
	 * Turns a bottom edge into a baseline 0.76 × size higher; e.g. size 46 puts it 34.96 above.
	 */
	private static float baselineOf(float boxY, float size) {
		return boxY - 0.76f * size;
	}

	/**
	 * Bar drawing order is keyline, dark track, ghost segment, then fill and sheen; fill and ghost
	 * are fractions of w.
	 */
	private void drawBar(float x, float y, float w, float h, float fill, float ghost, int color, float alpha) {
		// Dark keyline so the bar separates from bright backgrounds.
		canvas.fillRect(x - scale, y - scale, w + 2 * scale, h + 2 * scale, 0x0C0704, 0.45f * alpha);
		canvas.fillRect(x, y, w, h, 0, 0.3f * alpha);
		// Ghost layer: recently lost value trails behind the fill.
		if (ghost > fill) {
			canvas.fillRect(x + w * fill, y, w * (ghost - fill), h, 0xFFF0D8, 0.75f * alpha);
		}
		// Ghost is drawn before this return, so an emptied bar still shows the trailing loss.
		if (fill <= 0) return;
		canvas.fillGradientVertical(x, y, w * fill, h,
			Canvas.blend(color, 0xFFFFFF, 0.3f), alpha,
			Canvas.shade(color, 0.8f), alpha);
		// Top sheen on the fill.
		canvas.fillRect(x, y, w * fill, Math.max(1f, h * 0.28f), 0xFFFFFF, 0.3f * alpha);
	}

	private void renderVitals() {
		PlayerController p = game.player;
		float px = 36 * scale;
		float by = game.height - 34 * scale;
		// Reserves extra height when the variety ladder sits above the HP number.
		layout.addOffset(HudLayout.HudElement.VITALS, (game.varietyCount > 1 ? 96 : 60) * scale);

		// Health fraction floored at 0, with max health floored at 1 against division by zero.
		float frac = Math.max(0, p.health / Math.max(1f, p.maxHealth));
		// Above 60 % green, above 30 % gold, else red.
		int hpColor = frac > 0.6f ? HEALTHY_GREEN : frac > 0.3f ? CAUTION_GOLD : ALERT_RED;
		// Big HP number.
		float hpSize = 46 * scale;
		// Rounded up so any health above zero shows at least 1.
		String hpStr = String.valueOf((int) Math.ceil(p.health));
		float hpPulse = frac < 0.3f ? (0.75f + 0.25f * (float) Math.abs(Math.sin(game.time * 5))) : 1f;
		drawTextPlain(hpStr, px, baselineOf(by, hpSize), hpSize,
			frac < 0.3f ? 0xFF6A4A : TEXT_COLOR, hpPulse);
		// Measured from "100" rather than the actual number, so the bar doesn't move as the digit
		// count changes.
		float barX = px + canvas.textWidth("100", hpSize, 1, 0) + 16 * scale;
		float hpBarW = 210 * scale;
		// Pip in front of the health bar.
		canvas.fillCircle(barX - 7 * scale, by - 16 * scale, 5 * scale, 0x0C0704, 0.5f);
		canvas.fillCircle(barX - 7 * scale, by - 16 * scale, 3.5f * scale, hpColor, 1.0f);
		// The ghost value is the eased health, so a hit leaves a pale segment that drains at the
		// rate set in update().
		drawBar(barX, by - 19 * scale, hpBarW, 7 * scale, frac,
			Math.max(0, easedHealth / Math.max(1f, p.maxHealth)), hpColor, 1f);
		// Overheal sits just above the health bar and fills its full width at 25 points.
		if (game.match.effects.overhealShield > 0) {
			drawBar(
				barX, by - 25 * scale,
				hpBarW * Math.min(1f, game.match.effects.overhealShield / 25f), 3 * scale,
				1f, 0f, 0xE8F0FF, 0.9f);
		}
		// At least one segment so the width division below never uses zero.
		int segs = Math.max(1, p.maxDashes);
		// Segments share the bar width with 6 × scale gaps; e.g. 3 dashes give (210 - 12)/3 = 66 ×
		// scale each.
		float seg = (hpBarW - 6 * scale * (segs - 1)) / segs;
		for (int i = 0; i < segs; i++) {
			// Each segment shows its share of the fractional charges; e.g. 1.5 charges fill
			// segments as 1, 0.5, 0.
			float fill = Math.clamp(p.dashCharges - i, 0f, 1f);
			float sx = barX + i * (seg + 6 * scale);
			drawBar(sx, by - 5 * scale, seg, 3.5f * scale, fill, 0, fill >= 1 ? 0xF2C878 : 0x9A7A48, fill >= 1 ? 1f : 0.7f);
		}
		if (game.ultimate.overdriveTime > 0) {
			drawText(Localization.translate("hud.overdrive", (int) Math.ceil(game.ultimate.overdriveTime)), barX, by - 42 * scale, 14 * scale, 0xFF7A3A, 1, 0.2f);
		}
		// Kill-variety ladder: the current multiplier with a progress bar to the
		// next step, colored by tier.
		if (game.varietyCount > 1) {
			// Tier color: 4 and up orange, 3 gold, 2 green.
			int rung = game.varietyCount >= 4 ? 0xE86A3A : (game.varietyCount == 3 ? CAUTION_GOLD : HEALTHY_GREEN);
			float pop = 1f + Math.max(0, game.varietyFlash) * 0.5f;
			float labelY = baselineOf(by, hpSize) - 22 * scale;
			drawText(Localization.translate("hud.variety", game.varietyCount), px, labelY, 15 * scale * pop, rung, 1, 0.15f);
			// The combo timer bar is 110 × scale wide when the timer reads 7.
			canvas.fillRect(px, labelY + 17 * scale, 110 * scale * Math.max(0, game.comboTimer / 7f), 2 * scale, rung, 0.9f);
		}
	}

	private void renderWeaponSlots() {
		Game.Weapon[] slots = game.loadout;
		float rightX = game.width - 40 * scale;
		float base = game.height - 34 * scale;
		float activeSize = 22 * scale;
		float slotSize = 16 * scale;
		float slotGap = 24 * scale;
		// Fixed worst-case "000" box for the ammo column, so every row lines up.
		float countW = canvas.textWidth("000", activeSize, 1, 0) + 14 * scale;
		// The name column is as wide as the widest equipped weapon name, so numbers and names
		// align across rows.
		float nameSize = 0;
		for (Game.Weapon w : slots) {
			if (w == null) continue;
			nameSize = Math.max(nameSize, canvas.textWidth(w.getName(), activeSize, 1, 0.06f));
		}
		// Left edge of the slot block, leaving room for the count column, the names and the
		// slot-number gap.
		float slotX = rightX - countW - nameSize - slotGap;
		float sy = base;
		// Walks from the last slot upward while sy decreases, so the first slot ends up at the
		// top.
		for (int i = slots.length - 1; i >= 0; i--) {
			Game.Weapon w = slots[i];
			if (w == null) continue;
			boolean active = (w == game.selectedWeapon);
			// -1 means no counter: ammo weapons read their counter by ordinal, and the stone shows
			// stored stones only when any are stored.
			int ammo = w.usesAmmo() ? game.ammo[w.ordinal()] : (w == Game.Weapon.STONE && game.hornController.storedStone > 0 ? game.hornController.storedStone : -1);
			boolean empty = ammo == 0;
			// Low is at most 15 % of the weapon's max; e.g. a max of 40 turns gold at 6 or fewer.
			boolean low = ammo > 0 && ammo <= AmmoRules.maxAmmoFor(game, w) * 0.15f;
			float size = active ? activeSize : slotSize;
			float baseline = baselineOf(sy, size);
			float activeBoxH = 0.7f * size;
			int tint = dimColor(w.color);
			// Inactive empty slots are dimmed to 0.42.
			float alpha = active ? 1f : (empty ? 0.42f : 0.9f);
			// Active slot: gradient bands in the weapon's color plus a lit bar on the right.
			if (active) {
				float py = sy - activeBoxH - 9 * scale;
				float ph = activeBoxH + 18 * scale;
				// Three overlapping gradients, each inset 3.5 × scale further, build up a
				// soft-edged highlight.
				for (int band = 0; band < 3; band++) {
					float infl = band * 3.5f * scale;
					canvas.fillGradientHorizontal(slotX - 30 * scale, py + infl, rightX - slotX + 44 * scale, ph - 2 * infl, 0x0C0704, 0f, 0x0C0704, 0.12f);
					canvas.fillGradientHorizontal(slotX - 30 * scale, py + infl, rightX - slotX + 44 * scale, ph - 2 * infl, tint, 0f, tint, 0.12f);
				}
				canvas.fillRect(rightX + 14 * scale, py, 4 * scale, ph, 0x0C0704, 0.45f);
				canvas.fillRect(rightX + 14.5f * scale, py + 0.5f * scale, 3 * scale, ph - scale, Canvas.blend(tint, 0xFFFFFF, 0.2f), 1f);
			}
			// Slot number.
			drawText(String.valueOf(Loadout.slotOf(w)),
				slotX, baselineOf(sy, slotSize), slotSize, active ? Canvas.blend(tint, 0xFFFFFF, 0.25f) : tint, active ? 1f : alpha, 0f);
			// Weapon name.
			drawText(w.getName(), slotX + slotGap, baseline, size, active ? TEXT_COLOR : Canvas.blend(TEXT_COLOR, MUTED_TEXT, 0.15f), alpha, 0.06f);
			if (ammo >= 0) {
				int numColor = empty ? ALERT_RED : low ? CAUTION_GOLD : active ? TEXT_COLOR : Canvas.blend(TEXT_COLOR, MUTED_TEXT, 0.15f);
				if (active) {
					// The active count is resized by the weapon's hit-flash pulse factor.
					float ds = size * game.overlay.hitFlash.weaponPulse(w);
					// The offsets shift the resized number so it grows around its original spot
					// instead of from its corner.
					drawTextRightPlain(String.valueOf(ammo), rightX + (ds - size) * 0.3f, baseline - (ds - size) * 0.5f, ds, numColor, 1f);
				} else {
					drawTextRight(String.valueOf(ammo), rightX, baseline, size, numColor, alpha, 0f);
				}
			}
			// Charge bar under the active slot's name.
			if (active && game.chargeAmount > 0 && game.chargingWeapon == w) {
				// The charge bar spans from the name column to the right edge, just below the row.
				float tx = slotX + slotGap, tw = rightX - slotX - slotGap;
				float fill = Math.min(1f, game.chargeAmount);
				float pulse = fill >= 1f ? 0.6f + 0.4f * (float) Math.abs(Math.sin(game.time * 12)) : 1f;
				// Red while between the ammo threshold and full, as on the crosshair ring.
				boolean autoFeed = fill < 1f && fill >= game.weaponCtl.ammoFraction(w) - 0.0001f;
				drawBar(tx, sy + 6 * scale, tw, 3 * scale, fill, 0, fill >= 1f ? 0xFFF0D0 : (autoFeed ? ALERT_RED : tint), pulse);
			}
			// Moves up by the row height; at scale 1 an active row takes 15.4 + 24 = 39.4 px, an
			// inactive one 11.2 + 16 = 27.2 px.
			sy -= activeBoxH + (active ? 24 : 16) * scale;
		}

		// The rig draws above the slots and hands back the top of its block.
		float rigBottom = game.runRig.render(canvas, scale, rightX, sy);
		// The no-ammo warning sits above the rig block and fades over its last half second.
		if (game.noAmmoTime > 0) {
			drawTextRight(Localization.translate("hud.noAmmo"), rightX, rigBottom - 16 * scale, 17 * scale, ALERT_RED, Math.min(1f, game.noAmmoTime * 2f), 0.2f);
		}
		// The argument is the current smoothed offset minus the y where the block ends, with 20 ×
		// scale of padding when the warning shows.
		layout.addOffset(HudLayout.HudElement.WEAPONS, layout.smoothedOffset(HudLayout.HudElement.WEAPONS) - (rigBottom - (game.noAmmoTime > 0 ? 20 : 4) * scale));
	}

	private void renderUltimate() {
		UltimateController ult = game.ultimate;
		UltimateController.UltimateType uType = ult.currentUltimate();
		// Charge runs 0..100, so it is converted to a 0..1 fill.
		float frac = ult.charge / 100f;
		boolean ready = ult.isCharged();
		float pulse = ready ? 0.7f + 0.3f * (float) Math.sin(game.time * 6) : 1f;
		// Pop-in: the orb grows over a short time once it becomes ready.
		float radius = (12f + 10f * Math.clamp(ultimateReadyTime * 5, 0f, 1f)) * scale;
		// The orb is centered horizontally and its bottom stays 30 × scale above the screen's
		// bottom edge as it grows.
		float ox = cx;
		float oy = game.height - 30 * scale - radius;
		// Reports how far up the orb reaches, plus 34 × scale when ready to leave room for the
		// title label.
		layout.addOffset(HudLayout.HudElement.ULT_GEM,
			layout.smoothedOffset(HudLayout.HudElement.ULT_GEM) - (oy - radius - (ready ? 34 : 4) * scale));

		int tint = dimColor(uType.color);
		if (ready) {
			// Four halos from the widest inward at 13 % alpha each, so they stack brighter toward
			// the orb.
			for (int i = 4; i >= 1; i--) {
				canvas.fillCircle(ox, oy, radius + i * 6 * scale, Canvas.blend(tint, 0xFFD890, 0.4f), 0.13f * pulse);
			}
		}
		// Orb: shadow, body, then the fill level drawn as horizontal slices.
		canvas.fillCircle(ox, oy, radius + 2.5f * scale, 0x0C0704, 0.55f);
		canvas.fillCircle(ox, oy, radius, 0, 0.35f);
		// Y of the fill surface; e.g. frac 0.5 puts it at the orb center, so the lower half is
		// filled.
		float fillY = oy + radius - 2 * radius * frac;
		// Sixteen horizontal slices; the 0.5 px overlap in each slice's end hides seams.
		int slices = 16;
		for (int i = 0; i < slices; i++) {
			float sy = oy - radius + 2 * radius * i / slices;
			float ey = sy + 2 * radius / slices + 0.5f;
			// Slices entirely above the surface are skipped.
			if (ey < fillY) continue;
			// The top slice is clipped at the surface line.
			float clipTop = Math.max(sy, fillY);
			float mid = (clipTop + ey) / 2;
			// Width falls linearly with distance from the center, so the slices fill a diamond
			// matching the four-line rim.
			float halfW = radius - Math.abs(mid - oy);
			// Depth below the surface darkens the fill by up to a 50 % blend at the very bottom.
			float depth = (clipTop - fillY) / (2 * radius);
			canvas.fillRect(ox - halfW, clipTop, halfW * 2, ey - clipTop, Canvas.blend(tint, 0x2A1408, depth * 0.5f), ready ? pulse : 0.8f);
		}
		// Rim: four line segments forming a diamond.
		int frame = ready ? 0xF2C878 : Canvas.blend(TEXT_COLOR, MUTED_TEXT, 0.4f);
		float rimAlpha = ready ? 1f : 0.7f;
		float rimW = (ready ? 2.5f : 1.5f) * scale;
		canvas.drawLine(ox, oy - radius, ox + radius, oy, rimW, frame, rimAlpha);
		canvas.drawLine(ox + radius, oy, ox, oy + radius, rimW, frame, rimAlpha);
		canvas.drawLine(ox, oy + radius, ox - radius, oy, rimW, frame, rimAlpha);
		canvas.drawLine(ox - radius, oy, ox, oy - radius, rimW, frame, rimAlpha);

		// "X" button prompt at the orb center.
		if (ready) {
			float bs = 22 * scale;
			canvas.drawTextCentered("X", ox, baselineOf(oy + bs * 0.35f, bs), bs, 0x24180B, 1f, 1, 0f);
			// Label above the orb only while that area is free.
			if (layout.stackedOffset(HudLayout.Anchor.CROSSHAIR_BELOW) < oy - radius - 30 * scale - layout.gap() * 0.5f) {
				drawTextCentered(uType.title(), ox, oy - radius - 30 * scale, 15 * scale, Canvas.blend(tint, 0xFFFFFF, 0.2f), pulse, 0.25f);
			}
		}
	}

	private void renderMatchInfo() {
		// Yields to the tier banner with no offset reported while it shows.
		if (game.tierBanner.isShowing()) return;
		float px = 36 * scale;
		float y = layout.smoothedOffset(HudLayout.HudElement.MATCH_INFO) + 6 * scale;
		// The crawl panel replaces the wave block but reserves the same 84 × scale.
		if (game.crawlPanel.isActive()) {
			game.crawlPanel.render(canvas, scale);
			layout.addOffset(HudLayout.HudElement.MATCH_INFO, 84 * scale);
			return;
		}

		// Versus shows round stats and reserves 96 × scale instead.
		if (game.pvpMode) {
			renderRoundStats(px, y);
			layout.addOffset(HudLayout.HudElement.MATCH_INFO, 96 * scale);
			return;
		}
		// Reserved before drawing, so the value holds however many rows draw below.
		layout.addOffset(HudLayout.HudElement.MATCH_INFO, 84 * scale);

		String lbl = Localization.translate("hud.wave");
		drawText(lbl, px, y + 10 * scale, 13 * scale, MUTED_TEXT, 1, 0.3f);
		int num = Math.max(0, game.wave);
		// The wave number is placed right after the measured label, at the same spacing used to
		// measure it.
		drawTextPlain(String.valueOf(num), px + canvas.textWidth(lbl, 13 * scale, 1, 0.3f) + 10 * scale, y - 2 * scale, 34 * scale, 0xE6C68A, 1);

		// Alive hostiles, plus how many are still incoming.
		int active = game.enemies.size();
		int incoming = game.spawns.incomingCount();
		String hostiles = Localization.translate(active == 1 ? "hud.hostile" : "hud.hostiles", active);
		drawText(hostiles, px, y + 40 * scale, 16 * scale, active > 0 ? 0xF09A80 : MUTED_TEXT, 1, 0.08f);
		if (incoming > 0) {
			drawText(Localization.translate("hud.incoming", incoming),
				px + canvas.textWidth(hostiles, 16 * scale, 1, 0.08f) + 12 * scale, y + 42 * scale, 13 * scale, INCOMING_ORANGE, 1, 0.1f);
		}

		// German formatting groups with periods and the root locale with commas; e.g. 12345 gives
		// "12.345" or "12,345".
		drawText(Localization.translate("hud.score",
			String.format(Localization.getLanguage().equals("de") ? Locale.GERMAN : Locale.ROOT, "%,d", game.score)),
			px, y + 64 * scale, 13 * scale, CAUTION_GOLD, 0.9f, 0.14f);

		game.questTracker.renderRow(canvas, scale, px, y + 88 * scale);
	}

	private void renderRoundStats(float px, float y) {
		// When the mode draws its own panel, it takes this area and nothing else is drawn here.
		if (game.modes.renderHud(canvas, scale, px, y)) return; // the mode's own panel owns this zone

		// Round countdown on top, then frags and deaths, then the leader line.
		Scoreboard mp = game.session == null ? null : game.session.worldState;
		// The clock appears only when the round has a time limit, and pushes the frag row down by
		// 40 × scale.
		if (mp != null && mp.timeLimit > 0) {
			// Rounded up so the last fraction of a second still shows 0:01.
			int sec = (int) Math.ceil(mp.timeLeft);
			// Minutes and zero-padded seconds; e.g. 65.2 s rounds to 66 and shows "1:06".
			String clk = sec / 60 + ":" + (sec % 60 < 10 ? "0" : "") + sec % 60;
			// Red at 10 s or less, gold at 30 s or less, and the clock pulses in the last 10.
			int clkCol = sec <= 10 ? ALERT_RED : sec <= 30 ? CAUTION_GOLD : TEXT_COLOR;
			float p = sec <= 10 ? 0.7f + 0.3f * (float) Math.abs(Math.sin(game.time * 4)) : 1f;
			drawTextPlain(clk, px, y - 4 * scale, 34 * scale, clkCol, p);
			y += 40 * scale;
		}
		String lbl = Localization.translate("hud.frags");
		drawText(lbl, px, y + 8 * scale, 13 * scale, MUTED_TEXT, 1, 0.3f);
		float heroX = px + canvas.textWidth(lbl, 13 * scale, 1, 0.3f) + 10 * scale;
		String frags = String.valueOf(game.localFrags);
		drawTextPlain(frags, heroX, y - 2 * scale, 28 * scale, 0xE8744A, 1);
		float deathsX = heroX + canvas.textWidth(frags, 28 * scale, 1, 0) + 22 * scale;
		drawText(Localization.translate("hud.deaths", game.localDeaths), deathsX, y + 8 * scale, 13 * scale, MUTED_TEXT, 1, 0.3f);
		// Without world state there is no leader line.
		if (mp == null) return;
		// Leader line: the top score and who holds it, or "tied".
		int topKills = game.localFrags;
		int tied = 1;
		String topName = game.settings.playerName;
		for (RemotePlayer rp : game.session.players.values()) {
			if (!rp.connected) continue;
			// A higher score takes the lead and resets the tie count, which then no longer counts
			// the local player.
			if (rp.frags > topKills) {
				topKills = rp.frags; tied = 1; topName = rp.name;
			} else if (rp.frags == topKills) {
				tied++;
			}
		}
		// Nobody has scored: show the kill goal if there is one, else nothing.
		String leader = topKills == 0
			? (mp.killLimit > 0 ? Localization.translate("hud.firstTo", mp.killLimit) : "")
			: (tied > 1 ? Localization.translate("hud.tied") : topName) + "  " + topKills + (mp.killLimit > 0 ? " / " + mp.killLimit : "");
		if (!leader.isEmpty()) {
			// Highlighted whenever the top score equals the local frags, ties included.
			drawText(leader, px, y + 34 * scale, 14 * scale, topKills > 0 && topKills == game.localFrags ? SELF_HIGHLIGHT : Canvas.blend(TEXT_COLOR, MUTED_TEXT, 0.4f), 1, 0.12f);
		}
	}

	private void renderBossBar() {
		BossBase boss = game.boss.activeBoss;
		// Only an active, existing and living boss gets a bar.
		if (!game.boss.active || boss == null || boss.dead) return;

		float topAvoid = layout.smoothedOffset(HudLayout.HudElement.BOSS_BAR);
		// Never closer than 20 × scale to the top, and pushed down by elements above it.
		float y = Math.max(topAvoid, 20 * scale);
		// At most 560 × scale wide, and no more than half the screen.
		float w = Math.min(560 * scale, game.width * 0.5f);
		float x = cx - w / 2;
		float by = y + 32 * scale;
		// Reports the bottom of the block, with extra room when phase bars sit under the main bar.
		layout.addOffset(HudLayout.HudElement.BOSS_BAR, by + (boss.phaseCount() > 0 ? 26 : 12) * scale - layout.smoothedOffset(HudLayout.HudElement.BOSS_BAR));

		int stage = boss.getStage();
		// In stage 0 the bar fades in over the first second of the boss's state time.
		float alpha = stage == 0 ? Math.min(1f, boss.stateTime) : 1f;

		drawTextCentered(Localization.translate(boss.bossType.nameKey()), cx, by - 30 * scale, 17 * scale, 0xE6C68A, alpha, 0.4f);
		int segColor = boss.bossType.color;
		// Stage 2: the bar strobes toward white.
		if (stage == 2) segColor = Canvas.blend(segColor, 0xFFFFFF, 0.5f + 0.5f * (float) Math.sin(game.time * 10));
		// No ghost layer for the boss.
		drawBar(x, by, w, 12 * scale, boss.healthFraction(), 0, segColor, alpha);
		int phases = boss.phaseCount();
		if (phases <= 0) return;
		// Phase bars share the width with 10 × scale gaps; e.g. 560 wide with 3 phases gives 180
		// each.
		float phaseWidth = (w - (phases - 1) * 10 * scale) / phases;
		for (int i = 0; i < phases; i++) {
			float px = x + i * (phaseWidth + 10 * scale);
			float fill = boss.phaseFill(i);
			drawBar(px, by + 20 * scale, phaseWidth, 6 * scale, fill, 0, fill > 0 ? 0xC8B88A : 0x3A342C, alpha * (fill > 0 ? 1f : 0.6f));
		}
	}

	private void renderKillFeed() {
		float rx = game.width - 28 * scale;

		// The FPS line sits above the kill feed and pushes it down by 16 × scale.
		if (game.settings.fpsCounter) {
			float y = layout.smoothedOffset(HudLayout.HudElement.FPS) + 5 * scale;
			drawTextRight(Math.round(game.fps) + " FPS", rx, y, 13 * scale, MUTED_TEXT, 0.85f, 0.15f);
			layout.addOffset(HudLayout.HudElement.FPS, 16 * scale);
		}

		// The running row y starts below whatever sits above the feed.
		float top = layout.smoothedOffset(HudLayout.HudElement.KILL_FEED);
		float rowY = top + 5 * scale;
		for (Game.KillEntry e : game.killEntries) {
			String line = Localization.decodeTemplate(e.text());
			// Age counts from a 6-second lifespan: 6 minus the time left.
			float age = 6.0f - (e.expiresAt() - game.time);
			float ttl = e.expiresAt() - game.time;
			// Slides in over the first 0.3 s of age.
			float in = KillFeed.easeOut(KillFeed.progress(age, 0f, 0.3f));    // slide in from the right edge
			// Lifts and fades over the last 0.5 s before expiry.
			float lift = KillFeed.easeIn(1f - KillFeed.clamp(ttl / 0.5f)); // slide out and fade near the end
			float alpha = in * (1f - lift);
			float slide = 46 * scale * (1f - in) + 24 * scale * lift;
			// Entries with a cause id use the icon row layout; the rest are plain text lines.
			if (e.causeId() >= 0) {
				drawKillEntry(e, rx + slide, rowY, alpha);
			} else {
				// Plain event line, right-aligned, with a backdrop sized to the text.
				float tw = canvas.textWidth(line, 16 * scale, 1, 0.03f);
				canvas.fillGradientHorizontal(rx - tw - 40 * scale + slide, rowY - 5 * scale, tw + 48 * scale, 26 * scale, 0x0C0704, 0, 0x0C0704, 0.28f * alpha);
				drawTextRight(line, rx + slide, rowY, 16 * scale, TEXT_COLOR, alpha, 0.03f);
			}
			// Row collapse: rows below ease up as an entry expires.
			float unfurl = 1f - KillFeed.easeOut(1f - KillFeed.clamp(ttl / 0.35f));
			// Each row advances by up to 28 × scale and collapses in the last 0.35 s, so rows
			// below move up smoothly.
			rowY += 28 * scale * unfurl;
		}
		// The offset is reported only when at least one row takes more than half a pixel of
		// height.
		if (rowY > top + 5 * scale + 0.5f) {
			layout.addOffset(HudLayout.HudElement.KILL_FEED,
				rowY - top - 5 * scale);
		}
	}

	/**
	 * One kill-feed entry: [killer] [cause icon] [optional target icon]
	 * [victim], right-anchored on a backdrop sized to its content.
	 */
	private void drawKillEntry(Game.KillEntry e, float rightX, float rowY, float alpha) {
		float tpx = 16 * scale;
		float iconSize = 15 * scale;
		float gap = 9 * scale;

		// With no killer named, the cause's own name stands in.
		String killer = e.killer().isEmpty() ? EntityIcons.causeName(e.causeId()) : e.killer();
		String victim = e.victim();
		// Names matching the local player's name are highlighted in gold.
		boolean youVictim = victim.equals(game.settings.playerName);
		boolean youKiller = killer.equals(game.settings.playerName);

		// Measure each piece so the row can be laid out leftward from the right edge.
		float victimW = canvas.textWidth(victim, tpx, 1, 0.03f);
		float killerW = canvas.textWidth(killer, tpx, 1, 0.03f);
		float causeW = EntityIcons.iconScale(e.causeId(), iconSize);
		float targetW = e.marked() ? iconSize * 1.1f + gap * 0.6f : 0f;
		// Total width from killer, cause icon, optional target icon, victim and two gaps; the
		// backdrop extends 40 × scale past it on the left.
		float contentW = killerW + gap + causeW + targetW + gap + victimW;
		canvas.fillGradientHorizontal(rightX - contentW - 40 * scale, rowY - 5 * scale, contentW + 48 * scale, 26 * scale, 0x0C0704, 0, 0x0C0704, 0.32f * alpha);

		// Pieces are laid out left to right starting from the measured left edge.
		float x = rightX - contentW;
		drawTextRight(killer, x + killerW, rowY, tpx,
			e.killer().isEmpty() ? EntityIcons.causeColor(e.causeId()) : (youKiller ? 0xFFD070 : teamColorOf(e.killer(), 0xFF8A6A)), alpha, 0.03f);
		x += killerW + gap;

		// Icons are centered vertically on the text row, 0.42 × text size below its top.
		float iconY = rowY + tpx * 0.42f;
		EntityIcons.drawCauseIcon(canvas, e.causeId(), x + causeW / 2f, iconY, iconSize, TEXT_COLOR, alpha);
		x += causeW;

		// The marked target icon adds its width only when present.
		if (e.marked()) {
			EntityIcons.drawTargetIcon(canvas, x + gap * 0.6f + iconSize * 0.45f, iconY, iconSize * 0.36f,
				0xFFD070, alpha);
			x += targetW;
		}

		drawTextRight(victim, x + gap + victimW, rowY, tpx,
			youVictim ? 0xFFD070 : teamColorOf(victim, 0x9FD8FF), alpha, 0.03f);
	}

	/** The team colour of a player the kill feed names (the teams go by id: the name is looked up in the session); the fallback outside teams. */
	private int teamColorOf(String name, int fallback) {
		// Without a session every name uses the fallback.
		if (game.session == null) return fallback;
		// The local player's own name maps to the session's local id.
		int id = name.equals(game.settings.playerName) ? game.session.localId : -1;
		// A remote player with the same name overrides that id; with duplicates the last match
		// found wins.
		for (RemotePlayer p : game.session.players.values()) if (p.name.equals(name)) id = p.playerId;
		// Unknown names keep the fallback; known ids go to the team table, which also receives the
		// fallback.
		return id < 0 ? fallback : game.modes.teams.colorFor(id, fallback);
	}

	private void renderWaveBanner() {
		// Shown between waves in non-versus play: no banner delay, spawns not paused, a countdown
		// running and no tier banner up.
		if (game.bannerDelay <= 0 && !game.pvpMode && !game.spawns.paused && game.state == Game.GameState.PLAYING
			&& game.wave >= 0 && game.spawns.countdown > 0 && !game.tierBanner.isShowing()) {
			String txt;
			// Cleared when the board is empty after a wave, a get-ready message before the first,
			// else a next-wave message.
			if (game.enemies.isEmpty() && game.wave > 0) txt = Localization.translate("banner.cleared");
			else if (game.wave == 0) txt = Localization.translate("wave.getReady");
			else txt = Localization.translate("wave.next");
			// At least 120 × scale from the top, lower if elements above demand it.
			float y = Math.max(layout.smoothedOffset(HudLayout.HudElement.WAVE_NOTICE), 120 * scale);
			canvas.drawTitleCentered(txt, cx, y, 26 * scale, game.enemies.isEmpty() && game.wave > 0 ? HEALTHY_GREEN : TEXT_COLOR, 0.95f, 0.25f);
			// The countdown names the next wave and rounds seconds up.
			int nxt = game.wave + 1;
			canvas.drawTextCentered(Localization.translate("wave.countdown", nxt, (int) Math.ceil(game.spawns.countdown)), cx, y + 36 * scale, 15 * scale,
				MUTED_TEXT, 0.9f, 1, 0.3f);
			// Reports the block's bottom (54 × scale below the title) relative to the smoothed
			// offset.
			layout.addOffset(HudLayout.HudElement.WAVE_NOTICE,
				y + 54 * scale - layout.smoothedOffset(HudLayout.HudElement.WAVE_NOTICE));
		}

		// Finisher prompt above the crosshair while the boss is staggered (it can be finished);
		// the regular interact prompt otherwise.
		if (game.state == Game.GameState.PLAYING && game.boss.getState() == 2) {
			KeyRenderer.drawBindingLabel(canvas, game.input, KeyBinding.MELEE,
				Localization.translate("hud.glory"), cx, cy - 104 * scale, 18 * scale, 0xF09A30,
				0.6f + 0.4f * (float) Math.abs(Math.sin(game.time * 8)));
		} else {
			// Outside that boss state the finisher component draws its own prompt, in any game
			// state.
			game.boss.finisher.drawPrompt(canvas, scale, cx, cy);
		}
	}

	/** Sigrun's pulse: briefly reveals pickups, enemies and (in versus) other players. */
	private void renderSigrunMarkers() {
		// Only for the Sigrun hero during play.
		if (game.getHero() != Hero.SIGRUN || game.state != Game.GameState.PLAYING) {
			return;
		}
		// Markers appear for the first window seconds of every period, with the window read from
		// getPulseRadius.
		float period = game.match.effects.getPulseInterval();
		float window = game.match.effects.getPulseRadius();
		// Phase within the current period, from the game clock.
		float phase = game.time % period;
		// Outside the window nothing is drawn.
		if (phase > window) {
			return;
		}
		// Fade in over 0.2s, fade out over the last 0.4s of the window.
		float pulse = phase < 0.2f ? phase / 0.2f : 1f - Math.max(0, phase - window + 0.4f) / 0.4f;
		// Pickups are revealed only when the pulse includes loot.
		if (game.match.effects.hasPulseLoot()) {
			for (SilverOrbs.Orb orb : game.match.spawner.orbs) {
				if (projectToScreen(orb.pos.x, orb.pos.y + 0.3f, orb.pos.z) && isOnScreen()) {
					canvas.fillCircle(scratch.x, scratch.y, 5 * scale, 0xE8F0FF, 0.85f * pulse);
				}
			}
			for (Particle m : game.particleList) {
				if (projectToScreen(m.position.x, m.position.y + 0.5f, m.position.z) && isOnScreen()) {
					// Consumed pickups still appear, in gold rather than green.
					canvas.fillCircle(scratch.x, scratch.y, 6 * scale, m.consumed ? CAUTION_GOLD : HEALTHY_GREEN, 0.85f * pulse);
				}
			}
		}
		int color = 0x9A6AFF;
		for (Enemy e : game.enemies) {
			if (e.dead || !projectToScreen(e.position.x, e.position.y + 1f, e.position.z) || !isOnScreen()) continue;
			canvas.fillCircle(scratch.x, scratch.y, 11 * scale, 0x1A0C30, 0.5f * pulse);
			canvas.fillCircle(scratch.x, scratch.y, 8 * scale, color, 0.85f * pulse);
		}
		// Other players are revealed only in versus with a session.
		if (game.session != null && game.pvpMode) {
			for (RemotePlayer rp : game.session.players.values()) {
				if (!rp.connected || !rp.isAlive()
					|| !projectToScreen(rp.position.x, rp.position.y + 1.1f, rp.position.z) || !isOnScreen()) continue;
				canvas.fillCircle(scratch.x, scratch.y, 13 * scale, 0x1A0C30, 0.5f * pulse);
				canvas.fillCircle(scratch.x, scratch.y, 10 * scale, 0x6AF0FF, 0.9f * pulse);
			}
		}
	}

	private void renderEnemyBars(MultiplayerSession session) {
		// Bars for tracked players show in play and while dead, but not in other states.
		if (game.state != Game.GameState.PLAYING && game.state != Game.GameState.DEAD) return;
		for (RemotePlayer rp : session.players.values()) {
			// Only players flagged as tracked get a bar here; co-op bars for the others are drawn
			// by the caller.
			if (!rp.tracked) continue;
			float dist = game.cameraPos.distance(rp.position);
			// The bar fades and shrinks with distance, and eases in with the reveal.
			float reveal = rp.reveal;
			// Alpha fades with distance between 1 and 0.7, times 0.75..1 from the reveal; e.g. 60
			// units gives 0.7.
			float alpha = Math.clamp(1.1f - dist / 150f, 0.7f, 1f) * (0.75f + 0.25f * reveal);
			if (alpha < 0.03f) continue;
			// Anchored 2.3 units above the player's position.
			if (!projectToScreen(rp.position.x, rp.position.y + 2.3f, rp.position.z) || !isOnScreen()) continue;
			// Size shrinks with distance to a floor of 0.6; e.g. 60 units gives 1.05 - 0.5 = 0.55,
			// clamped to 0.6.
			float size = Math.clamp(1.05f - dist / 120f, 0.6f, 1f)
				* scale * game.nameplates.getScale(rp.id)
				* (0.8f + 0.2f * reveal);

			int color = rp.markerColor;
			// Player locator dot.
			float barTop = scratch.y - 6 * size;
			canvas.fillCircle(scratch.x, barTop, 8 * size, 0, 0.45f * alpha);
			canvas.fillCircle(scratch.x, barTop, 6 * size, color, 0.95f * alpha);
			canvas.fillCircle(scratch.x, barTop, 2.5f * size, 0xFFFFFF, 0.8f * alpha);
			// Name above the dot, fading in with the reveal.
			if (reveal > 0.02f) {
				NameTagRenderer.drawCentered(canvas, rp.name, scratch.x, barTop - 26 * size, 12 * size, color, 0.9f * alpha * reveal);
			}
			// Health bar under the dot.
			float bw = 34 * size, bh = Math.max(2, 3 * size);
			float hy = barTop + 11 * size;
			canvas.fillRect(scratch.x - bw / 2, hy, bw, bh, 0, 0.5f * alpha);
			// Health is a fraction of the rules' max for that id, clamped to 0..1; flagged players
			// show red-orange.
			canvas.fillRect(scratch.x - bw / 2, hy, bw * Math.clamp(rp.health / game.rules.maxHealth(rp.id), 0f, 1f), bh, rp.flagged ? 0xFF5A3A : HEALTHY_GREEN, 0.9f * alpha);
		}
	}

	/** Four-bar signal strength for the scoreboard, with a loss glyph when packets drop. */
	private void renderPingBars(int ping, float endX, float baseline) {
		// The value passed in is the row's player id, used as the key into the stats table; row
		// entry 0 is milliseconds and entry 1 the loss percentage.
		int[] lag = game.session.stats.rows.get(ping);
		// Id 0 is treated as the host and shows no latency.
		boolean host = ping == 0;
		// -1 means no measurement yet.
		int ms = host ? 0 : (lag == null ? -1 : lag[0]);
		int loss = lag == null ? 0 : lag[1];
		// Bars: under 60 ms four, under 110 three, under 180 two, otherwise one, and none when
		// unknown; e.g. 95 ms gives three.
		int bars = ms < 0 ? 0 : ms < 60 ? 4 : ms < 110 ? 3 : ms < 180 ? 2 : 1;
		// Color uses its own thresholds: under 80 green, under 160 gold, else red; e.g. 95 ms is
		// gold.
		int color = ms < 0 ? MUTED_TEXT : ms < 80 ? HEALTHY_GREEN : ms < 160 ? CAUTION_GOLD : ALERT_RED;
		float bw = 4 * scale, gap = 2.5f * scale;
		// The bar group is centered on endX, shifted left by 8 × scale when the loss glyph needs
		// room.
		float x = endX - (bw * 4 + gap * 3) / 2 - (loss > 0 ? 8 * scale : 0);
		for (int b = 0; b < 4; b++) {
			// Bar heights step by 3.5 × scale from 4 × scale, all standing on a shared base line.
			float bh = (4 + b * 3.5f) * scale;
			float bx = x + b * (bw + gap);
			canvas.fillRect(bx, baseline + 6 * scale - bh, bw, bh, 0, 0.35f);
			// Every bar gets a dark background; only the first `bars` are colored over it.
			if (b < bars) canvas.fillRect(bx, baseline + 6 * scale - bh, bw, bh, color, 0.95f);
		}
		// Host rows show a short host label, unknown rows "...", others the milliseconds.
		String label = host ? Localization.translate("hud.host_short") : (ms < 0 ? "..." : ms + " ms");
		canvas.drawTextCentered(label, endX - (loss > 0 ? 8 * scale : 0), baseline + 9 * scale, 11 * scale, MUTED_TEXT, 0.9f, 1, 0.05f);
		// Loss glyph plus the percentage when packets were dropped.
		if (loss > 0) {
			// The loss glyph sits 12 × scale past the last bar.
			float gx = x + 4 * bw + 3 * gap + 12 * scale;
			float gy = baseline;
			canvas.drawRing(gx - 3 * scale, gy, 3.2f * scale, 1.4f * scale, ALERT_RED, 0.95f);
			canvas.drawRing(gx + 4 * scale, gy + 1.5f * scale, 3.2f * scale, 1.4f * scale, ALERT_RED, 0.95f);
			canvas.drawLine(gx - 1 * scale, gy - 6 * scale, gx + 2 * scale, gy + 7 * scale, 1.6f * scale, 0x0C0704, 0.9f);
			canvas.drawTextCentered(loss + "%", gx, gy + 9 * scale, 10 * scale, ALERT_RED, 0.9f, 1, 0.05f);
		}
	}

	private void renderEnemyBarsAndScoreboard() {
		MultiplayerSession session = game.session;
		// Tracked-player bars and the session overlay draw first, under the aim name and the
		// scoreboard.
		renderEnemyBars(session);
		game.sessionOverlay.render(canvas, scale);

		if (!game.pvpMode) {
			// Co-op: small health bars over each player.
			for (RemotePlayer rp : session.players.values()) {
				// Co-op bars skip disconnected, dead and tracked players, the last already having
				// bars.
				if (!rp.connected || !rp.isAlive() || rp.tracked) continue;
				if (projectToScreen(rp.position.x, rp.position.y + 2.4f, rp.position.z) && isOnScreen()) {
					float bw = 50 * scale;
					canvas.fillRect(scratch.x - bw / 2, scratch.y + 2 * scale, bw, 4 * scale, 0, 0.5f);
					canvas.fillRect(scratch.x - bw / 2, scratch.y + 2 * scale, bw * Math.min(1f, rp.health / game.rules.maxHealth(rp.id)), 4 * scale, HEALTHY_GREEN, 0.9f);
				}
			}
		}

		// The aim lookup runs only during play.
		RemotePlayer aimTarget = game.state == Game.GameState.PLAYING ? findAimTarget() : null;
		if (aimTarget != null) {
			// Tint the name by the player's own color factors.
			float[] tint = aimTarget.getTint();
			int base = game.pvpMode ? 0xE8744A : 0xE6C68A;
			// Multiplies each channel of the base color by the player's tint factor, capped at
			// 255; e.g. a green factor of 0.5 turns 0xC6 (198) into 99.
			int cal = Math.min(255, (int) (((base >> 16) & 0xFF) * tint[0])) << 16
				| Math.min(255, (int) (((base >> 8) & 0xFF) * tint[1])) << 8
				| Math.min(255, (int) ((base & 0xFF) * tint[2]));
			// The team table gets the tinted color as its fallback.
			NameTagRenderer.drawCentered(canvas, aimTarget.name, cx, cy + 30 * scale, 14 * scale, game.modes.teams.colorFor(aimTarget.id, cal), 0.9f);
		}

		// Scoreboard shown while the key is held (or console-forced).
		if ((game.input.isActionDown(KeyBinding.SCOREBOARD) || HudController.uxScores)
			&& !game.modeHud.renderScoreboard(canvas, scale)
			&& !game.matchController.spectatorView.drawBoard(scale)) {
			// Reached only while the key is held or scores are forced, and only when neither the
			// mode HUD nor the spectator view drew a board; rows and ids are parallel lists.
			List<String[]> rows = new ArrayList<>();
			List<Integer> ids = new ArrayList<>();
			// The local player's row always comes first; row 0 is highlighted below.
			rows.add(new String[]{Localization.translate("hud.you", game.settings.playerName), String.valueOf(game.localFrags), String.valueOf(game.localDeaths)});
			ids.add(game.localPlayerId());
			for (RemotePlayer rp : session.players.values()) {
				if (!rp.connected) continue;
				rows.add(new String[]{rp.name, String.valueOf(rp.frags), String.valueOf(rp.deaths)});
				ids.add(rp.id);
			}

			float panelWidth = 560 * scale;
			// Height leaves two rows of room for the header and padding; e.g. 3 rows give 180 ×
			// scale.
			float h = (rows.size() + 2) * 36 * scale;
			float left = cx - panelWidth / 2, top = cy - h / 2;
			canvas.drawPanel(left, top, panelWidth, h, 1.0f);
			float colRight = left + panelWidth - 26 * scale;
			float scoreX = colRight - 120 * scale;
			canvas.drawText(Localization.translate("hud.pilot"), left + 26 * scale, top + 18 * scale, 13 * scale, MUTED_TEXT, 1, 1, 0.25f);
			if (game.pvpMode) canvas.drawTextRight(Localization.translate("hud.frags"), scoreX, top + 18 * scale, 13 * scale, MUTED_TEXT, 1, 1, 0.25f);
			canvas.drawTextRight(Localization.translate("hud.deathsCol"), colRight, top + 18 * scale, 13 * scale, MUTED_TEXT, 1, 1, 0.25f);
			// The ping column sits 150 × scale left of the rightmost score column, which is frags
			// in versus and deaths otherwise.
			float pingX = (game.pvpMode ? scoreX : colRight) - 150 * scale;
			canvas.drawTextCentered(Localization.translate("hud.ping"), pingX, top + 18 * scale, 13 * scale, MUTED_TEXT, 1, 1, 0.25f);

			for (int i = 0; i < rows.size(); i++) {
				String[] r = rows.get(i);
				float ry = top + (52 + i * 36) * scale;
				float nx = left + 26 * scale;
				// Team badges only in versus team sessions; the name shifts right to make room.
				if (game.pvpMode && game.modes != null && session.isTeamMode()) {
					// The team badge: a disc in the colour of the row's player's team (looked up by id).
					canvas.fillCircle(nx + 10 * scale, ry + 10 * scale, 11 * scale, game.modes.teams.getColor(game.modes.teams.teamOf(ids.get(i))), 1.0f);
					nx += 28 * scale;
				}
				// Row 0 is the local player, so it gets the self highlight.
				NameTagRenderer.drawTextLine(canvas, r[0], nx, ry, 20 * scale, i == 0 ? SELF_HIGHLIGHT : TEXT_COLOR, 1f);
				if (game.pvpMode) canvas.drawTextRight(r[1], scoreX, ry, 20 * scale, TEXT_COLOR, 1, 1, 0.02f);
				canvas.drawTextRight(r[2], colRight, ry, 20 * scale, TEXT_COLOR, 1, 1, 0.02f);
				// Ping bars are looked up by the row's player id.
				renderPingBars(ids.get(i), pingX, ry + 10 * scale);
			}
		}
	}
}
