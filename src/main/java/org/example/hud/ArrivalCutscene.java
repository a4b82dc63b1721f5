/*
 * Plays a scripted arrival sequence on top of the running game. A craft descends along a straight,
 * eased path from a point high above a landing spot and hits the ground; a crater then grows
 * behind an expanding shock ring, and a pod drops onto the same spot before control returns to the
 * player. The host calls start or begin, then update once per frame, updateCamera for the view,
 * and the three render methods; finish ends the run. After finish, tick keeps the fire spread and
 * the leftover particles going for a few seconds. Most choices compare elapsed with the
 * phase-boundary constants and check the impacted flag. The sky palette held in Camera's statics
 * is saved at start, blended each update, and written back on a skip or on finish.
 */
package org.example.hud;

import java.util.Random;

import org.example.audio.Effects;
import org.example.cloth.Pose;
import org.example.cloth.RopeSim;
import org.example.Localization;
import org.example.render.Camera;
import org.example.render.Canvas;
import org.example.render.ParticleEmitter;
import org.example.render.PostProcessor2;
import org.example.render.SparkField;
import org.example.terrain.Prop;
import org.example.terrain.TerrainGenerator2;
import org.example.terrain.TileTypes;
import org.example.terrain.World;
import org.example.terrain.WorldPreset;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

/**
 * The opening arrival cutscene: the craft's fall through the cloud deck, its impact and crater,
 * the pod drop and the hand-off to gameplay.
 */
final class ArrivalCutscene {
	//<editor-fold desc="Timing and Tunables">
	//phase boundaries in seconds
	static final float APPROACH_END_TIME = 2.4f, REVEAL_END_TIME = 4.7f, DESCENT_TIME = 5.6f, CIRCLE_START_TIME = 7.8f, RISE_END_TIME = 10.8f;
	/**
	 * TOUCHDOWN_TIME ends the flight shots and is where podFall and the final orbit take over.
	 * FLARE_START_TIME begins the full camera turn around the hero.
	 */
	static final float FLARE_START_TIME = 12.6f, TOUCHDOWN_TIME = 15.4f;
	/**
	 * DECAY_RATE sets how fast the post-impact shake floor falls: 3.6 * exp(-0.42 * t) is about
	 * 1.55 at t = 2 s. SLOW_MOTION_SCALE is what timeScale returns from 5.18 s until the impact.
	 */
	private static final float DECAY_RATE = 0.42f, SLOW_MOTION_SCALE = 0.3f;

	/**
	 * Distances in world units. The craft starts 300 out and 520 above the landing spot, and the
	 * cloud deck sits 220 above it. The crater stops growing at radius 58. TERRAIN_CLEARANCE is
	 * the bowl depth for presets without open sky; open-sky presets use 3.5.
	 */
	private static final float CAMERA_HEIGHT = 520f, CAMERA_DISTANCE = 300f, CLOUD_BASE_Y = 220f, CRATER_RADIUS = 58f, TERRAIN_CLEARANCE = 11f;
	private static final float TAU = (float)(Math.PI * 2);
	//</editor-fold>

	//<editor-fold desc="State">
	private final Game game;
	/**
	 * active spans start to finish. impacted is set by land and cleared only by the next start.
	 * quitRequested keeps the window-close request to a single time.
	 */
	private boolean active, impacted, quitRequested;
	/**
	 * impactTime counts seconds since land. The value 99 keeps every "impactTime < x" effect off
	 * before an impact. cleanupTimer is the time after finish during which tick still updates
	 * effects.
	 */
	private float elapsed, introTime, impactTime = 99f, cleanupTimer;
	/**
	 * When non-null, this path goes to game.screenshot.path, and the cutscene is forced to start.
	 */
	private String nextScreen;
	/**
	 * Launch-property times in seconds of elapsed, where -1 means unset and every use tests ">=
	 * 0". embedStartTick closes the window, embedPhase forces the skip, embedHeights switches the
	 * pod hero once, and doneAt finishes the cutscene.
	 */
	private float embedStartTick = -1, embedPhase = -1, embedHeights = -1, doneAt = -1;

	//feetCycleTicks is the craft's velocity, landStartTick the camera's look target, indoorPoints the craft position before its last move
	private final Vector3f landingPos = new Vector3f(), startPos = new Vector3f(), forward = new Vector3f(), right = new Vector3f(), craftPos = new Vector3f(), feetCycleTicks = new Vector3f(), cameraPos = new Vector3f(), landStartTick = new Vector3f(), indoorPoints = new Vector3f();
	/**
	 * shockRadius < 0 means no wave is running. approachAngle carries the camera's angle around
	 * the landing spot from one shot to the next. podImpactTimer counts down the current pod drop
	 * and is -1 before the first drop.
	 */
	private float yaw, pitch, shockRadius = -1, craterRadius = -1, approachAngle, podImpactTimer = -1;
	/**
	 * heroIndex is the hero the last pod dropped for; start sets it to -1, so any hero index of
	 * zero or more drops a pod on the first landed tick. phaseStep counts the approach booms
	 * already played.
	 */
	private int heroIndex = -1, phaseStep;
	/**
	 * glowSpawned records the pass through the cloud deck. blastDone records that the wave has
	 * passed the player. hasImpact is true only for a full landing, and false when the landing
	 * came from a skip.
	 */
	private boolean glowSpawned, blastDone, hasImpact;

	/**
	 * A single pose, filled by renderCraft each frame and fed to both the sprite renderer and the
	 * rope simulation.
	 */
	private final Pose shotState = new Pose();
	/**
	 * sparkEmitter is drawn in every phase and during the cleanup after finish. dustEmitter holds
	 * the cloud deck and is drawn only before REVEAL_END_TIME without an impact.
	 */
	private final ParticleEmitter sparkEmitter = new ParticleEmitter(1800), dustEmitter = new ParticleEmitter(700);
	/**
	 * A WildfireSpreader: ignited at the landing spot in start, grown with the shock radius, and
	 * given the current view every camera update.
	 */
	private final WildfireSpreader cameraRig;
	/**
	 * heroRope and shownHero are cached together so the rope is rebuilt only when the shown hero
	 * changes.
	 */
	private RopeSim heroRope;
	private Hero shownHero;

	/**
	 * Launch properties are read once, here. split(":", 2) keeps any further colons inside the
	 * screen part. A seconds part that does not parse throws NumberFormatException out of the
	 * constructor, since that parse is not caught.
	 */
	ArrivalCutscene(Game game) {
		this.game = game;
		this.cameraRig = new WildfireSpreader(game);
		//-Dcragnarok.arrivalShot=<seconds>:<screen> hands <screen> to the session and closes the window at <seconds>
		String shot = System.getProperty("cragnarok.arrivalShot");
		if (shot != null && shot.contains(":")) {
			String[] parts = shot.split(":", 2);
			embedStartTick = Float.parseFloat(parts[0]);
			nextScreen = parts[1];
		}
		embedPhase = parseTime("cragnarok.arrivalSkipAt");
		embedHeights = parseTime("cragnarok.arrivalSwitchAt");
		doneAt = parseTime("cragnarok.arrivalDoneAt");
	}

	/**
	 * A missing or unparsable property yields -1, which every caller treats as unset.
	 */
	private static float parseTime(String key) {
		try {
			return Float.parseFloat(System.getProperty(key, "-1"));
		}
		catch (NumberFormatException e) {
			return -1;
		}
	}
	//</editor-fold>

	//<editor-fold desc="Control">
	/** Should the cutscene play instead of the menu this launch? Forced or disabled via -Dcragnarok.arrival. */
	boolean shouldStart() {
		// The checks run in order. "force" or a scripted screenshot starts the cutscene even if it
		// is set to "off" or already seen. Otherwise "off" or a seen arrival blocks it. Otherwise
		// it plays only when the UI is idle, on screen state 0, with no screen property given.
		String mode = System.getProperty("cragnarok.arrival", "");
		if (mode.equals("force") || nextScreen != null) return true;
		if (mode.equals("off") || game.settings.arrivalSeen) return false;
		return !game.ui.isBusy() && game.ui.screenState() == 0 && System.getProperty("cragnarok.screen") == null;
	}

	boolean isActive() { return active; }

	boolean isPlaying() { return active; }

	/** Jumps to the landing, as SPACE does before touchdown. */
	void skip() {
		// This does nothing once touchdown time is reached or when the cutscene is inactive.
		if (active && elapsed < TOUCHDOWN_TIME) triggerLanding();
	}

	/** Elapsed time and current shot while active, -1 otherwise. */
	float[] getPhaseInfo() { return new float[] { active ? elapsed : -1f, active ? currentPhase() : -1f }; }

	/** Index of the current camera shot. */
	private int currentPhase() {
		// The first two shots need no impact, so after a skip the index jumps straight past them.
		// For example, skipping at 1 s sets impacted and raises elapsed to 15.4, which gives 4 or
		// 6.
		if (elapsed < APPROACH_END_TIME && !impacted) return 0;
		if (elapsed < REVEAL_END_TIME && !impacted) return 1;
		// After touchdown the index is 4 while a pod falls and 6 after it lands. updateFlight
		// therefore sees a shot change, and snaps its smoothing, when the pod lands.
		if (elapsed >= TOUCHDOWN_TIME) return podImpactTimer > 0f ? 4 : 6;
		if (elapsed < CIRCLE_START_TIME) return 2;
		if (elapsed < RISE_END_TIME) return 3;
		if (elapsed < FLARE_START_TIME) return 4;
		return 5;
	}

	/** True while a launch property scripts the end of the cutscene. */
	boolean isScripted() { return active && (nextScreen != null || doneAt >= 0); }

	//smoothed frame time and the smoothed time step of the current tick
	private float smoothedDt = 1f / 60f, tickDt = 1f / 60f;
	boolean skipped;
	private float[][] savedPalette;
	private float[] savedSky;

	/**
	 * The raw step is clamped to 1/400..1/15 s, then the result moves 18% of the way toward it.
	 * For example, a 0.1 s hitch from 1/60 clamps to 0.0667 and gives 0.01667 + 0.05 * 0.18 ≈
	 * 0.0257.
	 */
	float smoothDt(float rawDt) {
		float target = Math.clamp(rawDt, 1f / 400f, 1f / 15f);
		smoothedDt += (target - smoothedDt) * 0.18f;
		return smoothedDt;
	}

	/** Slow three-axis wobble whose amplitude grows with ctime. */
	float[] dustColors(float ctime) {
		// The amplitude rises toward 0.075 with ctime, for example 0.075 * (1 - e^-1) ≈ 0.047 at
		// ctime 4. The wave phases run on introTime, not on ctime.
		float drift = 0.075f * (1f - (float)Math.exp(-ctime * 0.25f));
		// The weights in each sum add up to 1, so each sum stays within -1..1. The channels are
		// then scaled by 1, 1.2 and 0.5 of the drift.
		float wr = 0.55f * wave(introTime, 3.1f, 0.3f) + 0.3f * wave(introTime, 7.3f, 1.9f) + 0.15f * wave(introTime, 13.9f, 4.1f);
		float wg = 0.55f * wave(introTime, 2.7f, 2.2f) + 0.3f * wave(introTime, 6.1f, 0.7f) + 0.15f * wave(introTime, 12.7f, 5.3f);
		float wb = 0.6f * wave(introTime, 2.3f, 1.1f) + 0.4f * wave(introTime, 8.9f, 3.3f);
		return new float[] { drift * wr, drift * 1.2f * wg, drift * 0.5f * wb };
	}

	private static float wave(float t, float freq, float phase) {
		return (float)Math.sin(t * freq * TAU + phase);
	}

	/** Can the player skip? Only after a manual start or once the arrival has been seen. */
	private boolean isScriptOwned() {
		// skipped is set by begin and cleared by finish. This flag gates both the SPACE skip and
		// the skip hint; the scripted skip through embedPhase does not need it.
		return skipped || game.settings.arrivalSeen;
	}

	/** Start the cutscene manually, rebuilding the island world first if needed. */
	void begin() {
		// Marks a manual start, which makes the run skippable with SPACE.
		skipped = true;
		// The island world is rebuilt when the current preset differs or the world renderer is
		// marked dirty. land sets that dirty flag when it carves a crater.
		if (game.world.preset != WorldPreset.ISLAND || game.worldRenderer.dirty) {
			game.actions.buildWorld(() -> new World(WorldPreset.seedForPreset(WorldPreset.ISLAND, game.random), WorldPreset.ISLAND, 0));
			game.camera.reset();
		}
		start();
	}

	/** Time multiplier: slow motion just before and right after the impact. */
	float timeScale() {
		// Slow motion at 0.3 runs from 5.18 s until the impact.
		if (active && !impacted && elapsed > 5.18f) return SLOW_MOTION_SCALE;
		// Only a full impact slows time here, since a skip leaves hasImpact false. The scale is
		// 0.04 for the first 0.35 s, then eases back to 1 by 1.4 s. For example, at impactTime
		// 0.875 the input is 0.5, the smoothstep is 0.5, and the result is 0.575.
		if (active && hasImpact && !(impactTime > 1.4f)) {
			if (impactTime < 0.35f) return 0.04f;
			return 0.15f + 0.85f * smoothstep((impactTime - 0.35f) / 1.05f);
		}
		return 1f;
	}

	private float nextRandom() { return game.random.nextFloat(); }

	private static float smoothstep(float x) {
		// Hermite smoothstep, 3c² - 2c³, on the input clamped to 0..1.
		float c = Math.clamp(x, 0f, 1f);
		return c * c * (3f - 2f * c);
	}

	private static float easeIn(float x) {
		// Progress along the descent. Its rate, proportional to 0.5 + c, matches the velocity that
		// approach computes, starting at half speed and ending at 1.5 times the mean. For example,
		// at elapsed 2.8 c = 0.5, which gives 0.375. The value reaches 1 at 5.6 s, which triggers
		// land.
		float c = Math.clamp(x / DESCENT_TIME, 0f, 1f);
		return 0.5f * c + 0.5f * c * c;
	}

	/**
	 * Resets all per-run state, so start can run again after a finish.
	 */
	void start() {
		World world = game.world;
		active = true;
		hasImpact = blastDone = glowSpawned = impacted = false;
		introTime = elapsed = 0f;
		impactTime = 99f;
		craterRadius = shockRadius = podImpactTimer = -1f;
		phaseStep = 0;
		heroIndex = -1;
		// Clearing bobOffset and lastStage makes the first camera frame count as a cut.
		bobOffset = 0f;
		lastStage = -1;
		tickDt = smoothedDt = 1f / 60f;

		//touchdown spot next to the spawn, resolved to the ground surface
		float sx = world.spawnX + (world.preset == WorldPreset.ISLAND ? 0 : 3), sz = world.spawnZ - (world.preset == WorldPreset.ISLAND ? 0 : 2);
		// The surface is probed from 30 above ground level. Results of -100 or lower count as a
		// miss and fall back to world.groundY.
		float y = world.surfaceY(sx, world.groundY + 30f, sz);
		landingPos.set(sx, y > -100 ? y : world.groundY, sz);
		// groundY starts at the surface; flattenTerrain lowers it to the crater floor when it
		// carves from radius 0.
		groundY = landingPos.y;

		//the craft starts high above and off to the side of the landing spot
		float ang = 0.6f;
		// The angle is fixed at 0.6 rad, so every run approaches from the same side.
		startPos.set(landingPos).add((float)Math.cos(ang) * CAMERA_DISTANCE, CAMERA_HEIGHT, (float)Math.sin(ang) * CAMERA_DISTANCE);
		forward.set(landingPos).sub(startPos).normalize();
		// forward × up gives a horizontal side vector, which the camera shots offset along.
		right.set(forward).cross(0, 1, 0).normalize();
		craftPos.set(startPos);
		// Setting the previous position to the start makes the first trail segment zero length.
		indoorPoints.set(startPos);
		// 0.08928572 equals 0.5 / DESCENT_TIME, the same velocity approach computes at elapsed 0.
		feetCycleTicks.set(landingPos).sub(startPos).mul(0.08928572f);

		podHero = -1;

		// The shared game effect pools are emptied so nothing from earlier play shows in the
		// cutscene.
		game.smoke.reset();
		game.dust.reset();
		game.embers.reset();
		game.debris.reset();
		sparkEmitter.clear();
		dustEmitter.clear();
		cameraRig.ignite(world, landingPos.x, landingPos.y, landingPos.z);

		// The palette is saved before the first update blends it. A palette already saved and not
		// yet restored is kept as it is.
		savePalette();
		spawnEntryEffects();

		game.audio.rumble(4f, 1.5f);
	}
	//</editor-fold>

	//<editor-fold desc="Hands Back to Gameplay">
	void finish() {
		// Marks the arrival as seen and saves the settings, so later shouldStart calls return
		// false unless the cutscene is forced or scripted.
		active = false;
		shakeTicks = 0;
		// Clears the inversion, in case finish happens during the frames after the impact that
		// shakeTicks inverts.
		PostProcessor2.invert = 0;
		skipped = false;
		game.settings.arrivalSeen = true;
		game.settings.save();
		podHero = -1;
		game.camera.restore();

		// The rope leaves the cape renderer before the references are dropped, so nothing queues
		// it afterwards.
		if (heroRope != null) game.capeRenderer().remove(heroRope);
		heroRope = null;
		shownHero = null;
		cameraRig.reset();
		restorePalette();

		//leftover effects keep ticking for a few seconds after the hand-off
		cleanupTimer = 8f;
		MpTestBot.log("arrivaldone");
	}

	/** Skip ahead to the landing: the impact happens at once (without the blast if it had not yet). */
	private void triggerLanding() {
		// The stored handle is nulled so the sound is stopped at most once.
		if (reentrySound != null) game.audio.stop(reentrySound);
		reentrySound = null;
		// Without an impact, land(false) carves the crater seed and lights the fire but skips the
		// blast. hasImpact then stays false, so slow motion, the storm palette, stormFx and the
		// shock rings stay off.
		if (!impacted) land(false);
		// Raising elapsed to touchdown makes the next update run podFall and makes updateFlight
		// choose the final orbit.
		elapsed = Math.max(elapsed, TOUCHDOWN_TIME);
		craftPos.set(landingPos.x, groundY, landingPos.z);
		// impactTime of at least 9 jumps the fading effects ahead. drawCraters fades to 1 - 9/12 =
		// 0.25, and the ground light in renderEffects reaches its full age.
		impactTime = Math.max(impactTime, 9f);
		sparkEmitter.clear();
		dustEmitter.clear();
		// After this, savedPalette is null and applyPalette returns at once, so the sky stays at
		// its saved values for the rest of the run.
		restorePalette();
	}
	//</editor-fold>

	//<editor-fold desc="Sky Palette">
	//the palette entries driven below: zenith, mid, horizon, low, ambient, fog, sun, cloud, haze, light
	private static float[][] getPalettes() {
		// The elements are Camera's live arrays, so writing into them changes the rendered sky
		// directly.
		return new float[][] {
			Camera.skyZenith, Camera.skyMid, Camera.skyHorizon, Camera.skyLow,
			Camera.ambientTint, Camera.fogColor, Camera.sunTint, Camera.cloudTint, Camera.hazeColor, Camera.lightTint
		};
	}

	private void savePalette() {
		// A second save before a restore keeps the first snapshot.
		if (savedPalette != null) return;
		float[][] palette = getPalettes();
		savedPalette = new float[palette.length][];
		for (int i = 0; i < palette.length; i++) savedPalette[i] = palette[i].clone();
		// The index order here is the order restorePalette and applyPalette read: dimming, light
		// level, sun size, fog start, fog end.
		savedSky = new float[] { Camera.dimming, Camera.lightLevel, Camera.sunSize, Camera.fogStart, Camera.fogEnd };
	}

	private void restorePalette() {
		if (savedPalette == null) return;
		float[][] palette = getPalettes();
		// Only the first three channels of each entry are written back.
		for (int i = 0; i < palette.length; i++) System.arraycopy(savedPalette[i], 0, palette[i], 0, 3);
		Camera.dimming = savedSky[0];
		Camera.lightLevel = savedSky[1];
		Camera.sunSize = savedSky[2];
		Camera.fogStart = savedSky[3];
		Camera.fogEnd = savedSky[4];
		// Null marks that nothing is saved, which stops applyPalette and lets the next start save
		// afresh.
		savedPalette = null;
	}

	//targets for each palette entry: a bright sky above the cloud deck, and the storm after the impact
	private static final float[][] calmPalette = {
		{ 0.16f, 0.4f, 1.1f }, { 0.002f, 0.005f, 0.028f }, { 0.62f, 0.7f, 0.86f }, { 0.62f, 0.7f, 0.86f }, { 0.35f, 0.7f, 1.4f }, null, null, null, null, null
	};
	/**
	 * Null entries keep the saved colour. Entries 6 and 7 are instead darkened by the blend in
	 * applyPalette.
	 */
	private static final float[][] stormPalette = {
		{ 1.1f, 0.42f, 0.12f }, { 0.3f, 0.1f, 0.04f }, { 0.8f, 0.4f, 0.17f }, { 0.45f, 0.2f, 0.08f }, { 1.2f, 0.45f, 0.1f }, { 1f, 0.45f, 0.15f }, null, null, { 1f, 0.55f, 0.3f }, { 0.5f, 0.22f, 0.12f }
	};

	/**
	 * Set to 2 by a full impact. updateCamera inverts the image while it is positive and counts it
	 * down, and the overlay flash waits for it to reach 0.
	 */
	private int shakeTicks;

	private void applyPalette() {
		if (savedPalette == null) return;
		//calm while the camera is near the cloud deck, storm after the impact
		float cloud = elapsed < REVEAL_END_TIME && !impacted ? smoothstep((cameraPos.y - landingPos.y - CLOUD_BASE_Y + 15f) / 40f) : 0f;
		// The blend peaks at 0.9 by 0.8 s after impact, then relaxes toward 0.36 by about 9.5 s.
		float blend = impacted && hasImpact ? 0.9f * smoothstep(impactTime / 0.8f) * (1f - 0.6f * smoothstep((impactTime - 3.5f) / 6f)) : 0f;
		float[][] palette = getPalettes();
		for (int entry = 0; entry < palette.length; entry++) {
			for (int channel = 0; channel < 3; channel++) {
				float value = savedPalette[entry][channel];
				// Calm needs no impact and storm needs one, so at most one of the two moves a
				// value in a given frame.
				if (calmPalette[entry] != null) value += (calmPalette[entry][channel] - value) * cloud;
				if (stormPalette[entry] != null) value += (stormPalette[entry][channel] - value) * blend;
				// Entries 6 and 7 darken with the blend, blue most. At blend 0.9 the channels are
				// scaled by 0.775, 0.55 and 0.37.
				if (entry == 6 || entry == 7) value *= 1f - blend * (channel == 0 ? 0.25f : channel == 1 ? 0.5f : 0.7f);
				palette[entry][channel] = value;
			}
		}
		// Full cloud gives dimming 1.2, sun size 0.5 and light level 0.
		Camera.dimming = savedSky[0] + (1.2f - savedSky[0]) * cloud;
		Camera.sunSize = savedSky[2] + (0.5f - savedSky[2]) * cloud;
		Camera.lightLevel = savedSky[1] * (1f - cloud);
		//the island keeps at least a 230..720 fog range
		float fogNear = game.world.preset == WorldPreset.ISLAND ? Math.max(savedSky[3], 230f) : savedSky[3];
		float fogFar = game.world.preset == WorldPreset.ISLAND ? Math.max(savedSky[4], 720f) : savedSky[4];
		// The storm pulls the fog toward 120..420 by 70% of the blend. For example, an island fog
		// start of 230 at blend 0.9 becomes 230 - 110 * 0.63 ≈ 160.7.
		float fogStartActive = fogNear + (120f - fogNear) * blend * 0.7f, fogEndActive = fogFar + (420f - fogFar) * blend * 0.7f;
		// The cloud factor then pulls the fog toward 140..470.
		Camera.fogStart = fogStartActive + (140f - fogStartActive) * cloud;
		Camera.fogEnd = fogEndActive + (470f - fogEndActive) * cloud;
	}
	//</editor-fold>

	//<editor-fold desc="Opening Effects">
	private void spawnEntryEffects() {
		//the cloud deck under the approach path, then the smoke trail behind the craft's start point
		float midT = 0.5769231f;
		// The cloud deck is centred at the fixed fraction midT of the horizontal path from the
		// start to the landing spot.
		float mx = startPos.x + (landingPos.x - startPos.x) * midT, mz = startPos.z + (landingPos.z - startPos.z) * midT;
		for (int i = 0; i < 620; i++) {
			// The square root of a uniform value spreads the puffs evenly over the area of a disc
			// of radius 560.
			float ang = nextRandom() * TAU, dist = 560f * (float)Math.sqrt(nextRandom());
			float x = mx + (float)Math.cos(ang) * dist, z = mz + (float)Math.sin(ang) * dist;
			// The puffs sit in a layer 12 units thick centred on the deck height.
			float y = landingPos.y + CLOUD_BASE_Y + (nextRandom() - 0.5f) * 12f;
			dustEmitter.add(x, y, z, 0, 0, 0, 0, 34f + nextRandom() * 24f, 40f, nextRandom() < 0.5f ? 0xFAFCFF : 0xEEF2F8, 0.3f, nextRandom() * TAU, 3f);
		}

		// The trail is laid opposite to forward, behind the starting point.
		Vector3f back = new Vector3f(forward).negate(), q = new Vector3f();
		for (int i = 0; i < 160; i++) {
			// The power 1.3 packs the points near the start; the last one sits about 262 units
			// back.
			float f = i / 160f, dist = 4f + 260f * (float)Math.pow(f, 1.3f);
			q.set(startPos).fma(dist, back).add((nextRandom() - 0.5f) * 3f, 0.9f + (nextRandom() - 0.5f) * 3f, (nextRandom() - 0.5f) * 3f);
			// Lifetime grows at one second per 60 units of distance, so older trail fades last.
			// The final argument is capped at 3.5.
			float life = dist / 60f;
			sparkEmitter.add(q.x, q.y, q.z, (nextRandom() - 0.5f) * 3f, 0.5f, (nextRandom() - 0.5f) * 3f, 0.6f, 6f + nextRandom() * 5f + dist * 0.02f, 4.5f + life, nextRandom() < 0.5f ? 0xE6E0D8 : 0xD2CABE, 0.18f, nextRandom() * TAU, Math.min(life, 3.5f));
		}
	}
	//</editor-fold>

	//<editor-fold desc="Simulation Tick">
	void tick(float dt) {
		// This runs only after the cutscene; while it is active, update does this work.
		if (active) return;
		//after the cutscene the fire keeps spreading and the leftover effects keep ticking
		float yaw = game.camera.getYaw(), pitch = game.camera.getPitch();
		// The view direction comes from the player camera's yaw and pitch. Yaw 0 and pitch 0 give
		// (0, 0, -1), the same convention as the atan2(x, -z) yaw in updateFlight.
		cameraRig.setView(game.playerPos, new Vector3f((float)Math.sin(yaw) * (float)Math.cos(pitch), (float)-Math.sin(pitch), -(float)Math.cos(yaw) * (float)Math.cos(pitch)));
		// The shock front keeps growing after finish until updateShockwave ends it.
		if (shockRadius >= 0) updateShockwave(dt);
		// The particle systems tick only during the cleanup seconds after finish.
		if (cleanupTimer <= 0) return;
		cleanupTimer -= dt;
		tickSystems(dt);
	}

	private void tickSystems(float dt) {
		sparkEmitter.update(dt);
		dustEmitter.update(dt);
		// The rig receives -1 instead of a time before the impact.
		cameraRig.update(dt, impacted ? impactTime : -1f);
		// Called on every tick after the impact, keeping the fire at the landing spot burning.
		if (impacted) game.fires.ignite(landingPos.x, groundY, landingPos.z, 1, 4.5f);
	}

	/**
	 * dt drives elapsed and all motion. dtSmooth drives introTime, impactTime and tickDt, which
	 * the camera spring uses. The steps run in order: skip, end, dev hero switch, flight or
	 * aftermath, pod, systems, palette, then the screenshot quit.
	 */
	void update(float dt, float dtSmooth) {
		introTime += dtSmooth;
		tickDt = dtSmooth;
		// The impact time before this step, so that stormFx can fire each timed cue on the exact
		// tick that crosses it.
		float prevImpact = impactTime;
		if (impacted) impactTime += dtSmooth;
		elapsed += dt;
		InputHandler input = game.input;
		boolean landed = elapsed >= TOUCHDOWN_TIME;
		//a skip before touchdown jumps to the landing; ending the cutscene takes a second key
		if (!landed && introTime > 0.5f && (isScriptOwned() && input.isPressed(GLFW.GLFW_KEY_SPACE) || embedPhase >= 0 && elapsed >= embedPhase)) {
			// Consumes the press that caused the skip.
			input.releaseKey(GLFW.GLFW_KEY_SPACE);
			triggerLanding();
			// Treating the skip frame as landed lets podFall start at once and lets ESC end the
			// cutscene in the same frame.
			landed = true;
		}

		// Ending is possible only after touchdown, by ESC or at the scripted done time.
		if (landed && (input.isPressed(GLFW.GLFW_KEY_ESCAPE) || doneAt >= 0 && elapsed >= doneAt)) {
			finish();
			return;
		}

		if (embedHeights >= 0 && elapsed >= embedHeights) {
			// Cleared at once, so the switch happens only once.
			embedHeights = -1;
			// Picks the hero after the settings' hero. podFall then sees a hero that differs from
			// heroIndex and drops a fresh pod.
			podHero = Hero.fromIndex(game.settings.hero).cycle(1).ordinal();
		}

		if (!impacted) approach(dt);
		// A separate check, so the frame in which approach calls land already expands the shock
		// wave.
		if (impacted) {
			updateShockwave(dt);
			if (hasImpact) stormFx(dt, prevImpact);
		}
		if (landed) podFall(dt);

		tickSystems(dt);
		applyPalette();

		// Once elapsed reaches embedStartTick, the screen path is handed over and the window asked
		// to close, one time only.
		if (nextScreen != null && !quitRequested && elapsed >= embedStartTick) {
			quitRequested = true;
			game.screenshot.path = nextScreen;
			GLFW.glfwSetWindowShouldClose(game.window, true);
		}
	}

	private void approach(float dt) {
		float ease = easeIn(elapsed);
		// The previous position is kept so trailSparks can fill the gap moved this tick.
		indoorPoints.set(craftPos);
		craftPos.set(startPos).lerp(landingPos, ease);
		float accel = Math.clamp(elapsed / DESCENT_TIME, 0f, 1f);
		feetCycleTicks.set(landingPos).sub(startPos).mul((0.5f + accel) / DESCENT_TIME);
		// The shake rises with the cube of descent progress, for example 0.08 + 1.1 * 0.125 ≈ 0.22
		// at 2.8 s. Here it only raises the game's shake, never lowers it.
		game.shake = Math.max(game.shake, 0.08f + 1.1f * accel * accel * accel);

		// phaseStep makes the three booms play in order, one time each, even if a large dt passes
		// several boundaries in one tick.
		if (phaseStep == 0 && elapsed >= 1.1f) { phaseStep++; boom(1.0f); }
		if (phaseStep == 1 && elapsed >= 2.9f) { phaseStep++; boom(1.2f); }
		if (phaseStep == 2 && elapsed >= 4.45f) { phaseStep++; boom(1.6f); }
		//breaking through the cloud deck
		if (!glowSpawned && craftPos.y < landingPos.y + CLOUD_BASE_Y + 4f) {
			glowSpawned = true;
			dustEmitter.scatter(craftPos.x, craftPos.y, craftPos.z, 70f, 90f);
			boom(1.4f);
			game.audio.play(Effects.SoundEvent.METEOR_WHOOSH, 0.8f, 0.6f);
		}
		// The edge test, true only on the tick that passes 0.05 s, plays the sound once. Its
		// handle is kept so triggerLanding can stop it.
		if (elapsed >= 0.05f && elapsed - dt < 0.05f) {
			reentrySound = game.audio.play(Effects.SoundEvent.ARRIVAL_REENTRY, 1f, 1f);
		}

		if (elapsed >= 4.7f && elapsed - dt < 4.7f) game.audio.play(Effects.SoundEvent.METEOR_WHOOSH, 1f, 0.75f);
		if (elapsed >= 5.18f && elapsed - dt < 5.18f) {
			game.audio.play(Effects.SoundEvent.METEOR_WHOOSH, 1f, 0.5f);
			game.audio.rumble(5f, 1.2f);
		}
		trailSparks();
		// ease reaches 1 at DESCENT_TIME, giving the full impact.
		if (ease >= 1) land(true);
	}

	private void trailSparks() {
		// Dividing by max(1, length) gives a unit vector at speeds of 1 or more, and a shorter one
		// below that.
		float cycle = feetCycleTicks.length();
		Vector3f unit = new Vector3f(feetCycleTicks).div(Math.max(1f, cycle));
		Vector3f point = new Vector3f();
		// One spawn point per 3 units moved, capped at 12. For example, 20 units gives 1 + 6 = 7.
		int count = Math.min(12, 1 + (int)(indoorPoints.distance(craftPos) / 3f));
		for (int seg = 0; seg < count; seg++) {
			// Each point is jittered within its own slice of the segment, so the spread stays even
			// while looking random.
			point.set(indoorPoints).lerp(craftPos, (seg + nextRandom()) / count).add(0, 0.9f, 0);
			if (point.distanceSquared(game.playerPos) < 14f * 14f) continue; //keep the trail out of the player's face
			sparkEmitter.add(point.x + (nextRandom() - 0.5f) * 2f, point.y + (nextRandom() - 0.5f) * 2f, point.z + (nextRandom() - 0.5f) * 2f, -unit.x * 8f, -unit.y * 8f, -unit.z * 8f, 0f, 4f + nextRandom() * 3f, 0.35f + nextRandom() * 0.25f, nextRandom() < 0.5f ? 0xFFB040 : 0xFF8A28, 1f, nextRandom() * TAU);
			// 80% of the points also get a slower, longer-lived grey puff.
			if (nextRandom() < 0.8f) sparkEmitter.add(point.x + (nextRandom() - 0.5f) * 3f, point.y + (nextRandom() - 0.5f) * 3f, point.z + (nextRandom() - 0.5f) * 3f, (nextRandom() - 0.5f) * 3f, 0.5f, (nextRandom() - 0.5f) * 3f, 0.6f, 6f + nextRandom() * 5f, 4.5f + nextRandom() * 2f, nextRandom() < 0.5f ? 0xE6E0D8 : 0xD2CABE, 0.18f, nextRandom() * TAU);
		}
		Vector3f drive = new Vector3f(craftPos).add(0, 0.9f, 0);
		// A bright point 1.2 ahead of the craft, along its velocity.
		sparkEmitter.add(drive.x + unit.x * 1.2f, drive.y + unit.y * 1.2f, drive.z + unit.z * 1.2f, 0, 0, 0, 0, 5.5f, 0.07f, 0xFFF6E0, 1f, nextRandom() * TAU);
		// Three fading points trail behind at 2, 4.5 and 7 units.
		for (int i = 0; i < 3; i++) {
			float behind = 2f + i * 2.5f;
			sparkEmitter.add(drive.x - unit.x * behind, drive.y - unit.y * behind, drive.z - unit.z * behind, 0, 0, 0, 0, 5f - i * 0.8f, 0.07f, i == 0 ? 0xFFE0A0 : 0xFFA040, 1f, nextRandom() * TAU);
		}
	}

	private void boom(float strength) {
		// Stronger booms are louder and lower, capped at full volume. For example, strength 1.6
		// gives volume 0.96 and pitch 0.97.
		game.audio.play(Effects.SoundEvent.ARRIVAL_BOOM, Math.min(1f, 0.6f * strength), 1.05f - 0.05f * strength);
		game.shake = Math.max(game.shake, 0.8f * strength);
		Vector3f r = new Vector3f(), u = new Vector3f(), q = new Vector3f();
		// r and u span the plane at right angles to the flight direction, so the ring faces along
		// the path.
		forward.cross(0, 1, 0, r).normalize();
		forward.cross(r, u).normalize();
		// The ring is centred 6 units behind the craft.
		Vector3f cen = new Vector3f(craftPos).add(0, 0.9f, 0).fma(-6, forward);
		for (int i = 0; i < 30; i++) {
			float a = i * TAU / 30f, ca = (float)Math.cos(a), sa = (float)Math.sin(a);
			q.set(cen).fma(ca * 4f, r).fma(sa * 4f, u);
			// Each of the 30 sparks moves outward in that plane at 70.
			sparkEmitter.add(q.x, q.y, q.z, (ca * r.x + sa * u.x) * 70f, (ca * r.y + sa * u.y) * 70f, (ca * r.z + sa * u.z) * 70f, 0f, 4f + nextRandom() * 1.5f, 1.3f + nextRandom() * 0.4f, 0xFAFAF8, 0.55f, nextRandom() * TAU);
		}
		SparkField.spawnBurst(cen.x, cen.y, cen.z, 60f, 0xFFF0D0, 3f, 0.4f);
	}

	/**
	 * cloud true is the full impact from approach; false is the quiet landing used by
	 * triggerLanding.
	 */
	private void land(boolean cloud) {
		impacted = true;
		hasImpact = cloud;
		impactTime = 0f;
		// A zero velocity stops trail sparks and the pose offset from the craft.
		feetCycleTicks.zero();
		shockRadius = 0f;
		craterRadius = 6f;
		// Carves the central disc of radius 6 at once. Because the inner radius is 0, this also
		// re-measures groundY on the new floor.
		flattenTerrain(0f, 6f);
		game.worldRenderer.dirty = true;

		// toArray iterates over a copy while removing from the live list. 36 is 6², so solid props
		// within 6 units go.
		for (Prop prop : game.world.props.toArray(new Prop[0])) { //clear solid props from the impact spot
			float dx = prop.x - landingPos.x, dz = prop.z - landingPos.z;
			if (prop.solid && dx * dx + dz * dz < 36) game.world.removeProp(prop);
		}
		game.fires.ignite(landingPos.x, groundY, landingPos.z, 1, 6f);
		// The craft is placed on groundY, which flattenTerrain has just lowered.
		craftPos.set(landingPos.x, groundY, landingPos.z);

		// The quiet landing from a skip stops here.
		if (!cloud) return;

		// Two inverted frames and a strong shake and kick mark the full impact.
		shakeTicks = 2;
		game.shake = 4f;
		game.cameraKick += 14f;
		SparkField.spawnBurst(landingPos.x, landingPos.y + 6f, landingPos.z, 160f, 0xFFF0D0, 9f, 2.5f);
		for (int i = 0; i < 26; i++) {
			// fr is a height fraction: higher sparks start nearer the centre and rise faster.
			float a = nextRandom() * TAU, fr = nextRandom();
			float r = 8f + nextRandom() * 14f;
			sparkEmitter.add(landingPos.x + (float)Math.cos(a) * r * (1f - fr * 0.5f), landingPos.y + 3f + fr * 18f, landingPos.z + (float)Math.sin(a) * r * (1f - fr * 0.5f), (float)Math.cos(a) * 20f, 8f + fr * 10f, (float)Math.sin(a) * 20f, 3f, 18f + nextRandom() * 14f, 1.8f + nextRandom() * 1.2f, fr > 0.6f ? 0xFFF2C8 : nextRandom() < 0.5f ? 0xFFB040 : 0xFF8424, 1f, nextRandom() * TAU);
		}
		for (int i = 0; i < 44; i++) {
			// 44 evenly spaced directions, each raised by a random elevation of up to 0.9 rad.
			float a = i * TAU / 44f, elev = nextRandom() * 0.9f;
			float wdx = (float)Math.cos(a) * (float)Math.cos(elev), wdz = (float)Math.sin(a) * (float)Math.cos(elev), wdy = (float)Math.sin(elev);
			sparkEmitter.add(landingPos.x + wdx * 12f, landingPos.y + 2f + wdy * 12f, landingPos.z + wdz * 12f, wdx * 150f, wdy * 90f, wdz * 150f, 0f, 9f + nextRandom() * 5f, 1.4f + nextRandom() * 0.5f, 0xFBF8F2, 0.5f, nextRandom() * TAU);
		}
		game.embers.spawn(new Vector3f(landingPos.x, groundY, landingPos.z), 3f);
		//debris takes the material under the impact, unless that is transparent or liquid
		int mat = Math.max(1, game.world.blockIdAt(landingPos.x, groundY - 0.3f, landingPos.z));
		if (TileTypes.transparent[mat] || TileTypes.liquid[mat]) mat = 3;
		for (int i = 0; i < 90; i++) {
			float a = nextRandom() * TAU;
			float spd = 10f + nextRandom() * 24f;
			// The material is 22 with 30% chance, 28 with 0.7 * 0.15 = 10.5%, and otherwise the
			// ground's own.
			game.smoke.add(landingPos.x + (float)Math.cos(a) * 4f, groundY + 1f + nextRandom() * 3f, landingPos.z + (float)Math.sin(a) * 4f, (float)Math.cos(a) * spd, 20f + nextRandom() * 30f, (float)Math.sin(a) * spd, 0.4f + nextRandom() * 0.7f, nextRandom() < 0.3f ? 22 : nextRandom() < 0.15f ? 28 : mat);
		}
		game.audio.concuss(1f);
		game.audio.play(Effects.SoundEvent.ARRIVAL_IMPACT, 1f, 1f);
		MpTestBot.log("arrivalimpact");
	}

	/** Aftermath of the impact: sounds, shake, embers, the rising cloud, falling ash and dust. */
	private void stormFx(float dt, float prevImpact) {
		// Each crossed check fires its cue once, on the tick impactTime passes that moment.
		float t = impactTime;
		if (crossed(prevImpact, t, 0.9f)) game.audio.concuss(0.8f);
		if (crossed(prevImpact, t, 2.6f)) game.audio.play(Effects.SoundEvent.THUNDER, 0.8f, 0.6f);
		if (crossed(prevImpact, t, 5f)) game.audio.play(Effects.SoundEvent.EXPLOSION_FAR, 0.6f, 0.9f);
		game.shake = Math.max(game.shake, 3.6f * (float)Math.exp(-t * DECAY_RATE));
		if (t < 0.8f) game.audio.rumble(8f, 0.4f);

		// glow stays 1 until 1 s after impact and reaches 0 by 7 s. It drives the colour mixes and
		// brightness below.
		float glow = 1f - smoothstep((t - 1f) / 6f);
		float cx = landingPos.x, cz = landingPos.z, gy = groundY;

		//ember burst over the impact site
		if (t > 0.25f && t < 4.2f) {
			// roll turns a per-second rate into whole spawns this tick.
			for (int n = roll(22f, dt); n > 0; n--) {
				float ang = nextRandom() * TAU, dist = 3f + nextRandom() * 5f;
				boolean core = nextRandom() < 0.5f;
				sparkEmitter.add(cx + (float)Math.cos(ang) * dist, gy + 2f + nextRandom() * 4f, cz + (float)Math.sin(ang) * dist, (float)Math.cos(ang) * 2f, 30f + nextRandom() * 10f, (float)Math.sin(ang) * 2f, 14f + nextRandom() * 4f, 9f + nextRandom() * 5f, 4.5f + nextRandom() * 1.5f, core ? mix(0xD8C4AE, 0xFF9438, glow) : mix(0xE4D8CA, 0xFFB868, glow * 0.6f), 0.15f + 0.8f * glow * (core ? 1f : 0.6f), nextRandom() * TAU);
			}
		}

		//the rising cloud head
		if (t > 0.9f && t < 7f) {
			// The cloud head rises from 40 to 85 above the floor between 0.9 and 6.9 s.
			float ty = gy + 40f + 45f * smoothstep((t - 0.9f) / 6f);
			for (int n = roll(26f, dt); n > 0; n--) {
				float ang = nextRandom() * TAU, dist = 10f + nextRandom() * 18f, cA = (float)Math.cos(ang), sA = (float)Math.sin(ang);
				boolean updraft = nextRandom() < 0.45f;
				// The x offset t * 1.5 and the +1.5 x drift lean the cloud toward +x as it grows.
				sparkEmitter.add(cx + cA * dist + t * 1.5f, ty + (updraft ? -6f : 4f) + nextRandom() * 6f, cz + sA * dist, cA * 9f + 1.5f, updraft ? -1f : 3f, sA * 9f, 4f, 16f + nextRandom() * 10f, 7f + nextRandom() * 3f, updraft ? mix(0xC8B4A0, 0xFF9A48, glow) : mix(0xF2EADF, 0xFFD098, glow * 0.4f), updraft ? 0.2f + 0.7f * glow : 0.12f, nextRandom() * TAU);
			}
		}

		//falling debris out of the cloud
		if (t > 1.5f && t < 6.5f) {
			for (int n = roll(10f, dt); n > 0; n--) {
				float ang = nextRandom() * TAU, dist = 12f + nextRandom() * 70f;
				game.smoke.add(cx + (float)Math.cos(ang) * dist, gy + 55f + nextRandom() * 20f, cz + (float)Math.sin(ang) * dist, (nextRandom() - 0.5f) * 4f, -8f - nextRandom() * 8f, (nextRandom() - 0.5f) * 4f, 0.35f + nextRandom() * 0.6f, nextRandom() < 0.4f ? 22 : 3);
			}
		}

		if (t < 8f) {
			// The dust rate follows glow, so no dust spawns once glow is 0 at 7 s.
			for (int n = roll(40f * glow, dt); n > 0; n--) {
				game.dust.add(cx + (nextRandom() - 0.5f) * 58f, gy + 1f + nextRandom() * 6f, cz + (nextRandom() - 0.5f) * 58f, (nextRandom() - 0.5f) * 2f, 1f + nextRandom() * 2f, (nextRandom() - 0.5f) * 2f, 1f + nextRandom(), 0.08f + nextRandom() * 0.06f, nextRandom() < 0.5f ? 0xFF9A30 : 0xFFD060, 1f, -1f, 0.3f);
			}
		}
	}

	/**
	 * True only on the step from before the moment to at or after it.
	 */
	private static boolean crossed(float a, float b, float moment) { return a < moment && b >= moment; }

	//a whole number of spawns for the rate, with the fraction taken at random
	private int roll(float rate, float dt) { return (int)(rate * dt + nextRandom()); }

	/**
	 * Linear blend of each 8-bit channel, truncated, with f clamped to 0..1. For example, a
	 * channel going from 0 to 255 at f 0.5 gives 127.
	 */
	private static int mix(int from, int to, float f) {
		float c = Math.clamp(f, 0f, 1f);
		int r = (int)((from >> 16 & 255) + ((to >> 16 & 255) - (from >> 16 & 255)) * c);
		int g = (int)((from >> 8 & 255) + ((to >> 8 & 255) - (from >> 8 & 255)) * c);
		int blue = (int)((from & 255) + ((to & 255) - (from & 255)) * c);
		return r << 16 | g << 8 | blue;
	}
	//</editor-fold>

	//<editor-fold desc="Shockwave and Impact Crater">
	/** Expansion speed of the shock ring at the given radius: fast at first, slowing toward 70. */
	static float shockSpeed(float radius) { return 70f + 110f * (float)Math.exp(-radius / 25f); }

	/**
	 * Grows the ring by shockSpeed, widens the crater toward it, spreads the fire rig, and checks
	 * when the wave reaches the player.
	 */
	private void updateShockwave(float dt) {
		if (shockRadius < 0) return;
		shockRadius += dt * shockSpeed(shockRadius);
		//the crater widens behind the wavefront in limited steps
		if (craterRadius < CRATER_RADIUS) {
			// The step is capped at 3.5 and shrinks as the ring's circumference grows: 450 / (2π *
			// 30) ≈ 2.39 at radius 30.
			float step = Math.min(3.5f, 450f / (TAU * Math.max(4f, craterRadius)));
			// Growth is at least 0.5, at most step, and otherwise follows the shock. For example,
			// at crater 30 and shock 31, the next radius is min(31, 32.39) = 31.
			float next = Math.min(CRATER_RADIUS, Math.min(Math.max(shockRadius, craterRadius + 0.5f), craterRadius + step));
			flattenTerrain(craterRadius, next);
			craterRadius = next;
		}
		cameraRig.spread(dt, shockRadius);

		// Beyond the rig's front, the wave is dropped once the crater is full and the rig is
		// finished; the player check is skipped there.
		if (shockRadius > cameraRig.getFrontRadius()) {
			if (craterRadius >= CRATER_RADIUS && cameraRig.isFinished()) shockRadius = -1f;
			return;
		}
		// After finish, the blast no longer reaches the player.
		if (!active) return;
		//the wave passing the player
		if (!blastDone && hasImpact) {
			float dx = game.playerPos.x - landingPos.x, dz = game.playerPos.z - landingPos.z;
			// Horizontal distance only, so the player's height does not matter.
			if ((float)Math.sqrt(dx * dx + dz * dz) < shockRadius) {
				blastDone = true;
				game.shake = Math.max(game.shake, 3.2f);
				game.cameraKick += 8f;
				game.audio.play(Effects.SoundEvent.EXPLOSION_BIG, 0.8f, 0.5f);
				game.audio.play(Effects.SoundEvent.THUNDER, 0.7f, 0.6f);
				game.audio.play(Effects.SoundEvent.WIND_GUST, 1f, 0.55f);
			}
		}
	}

	/**
	 * Carves the ring [innerRadius, outerRadius) of the crater around the touchdown spot and
	 * resurfaces its floor.
	 */
	private void flattenTerrain(float innerRadius, float outerRadius) {
		World world = game.world;
		// The distance math treats each block step as half a unit. dim = ceil(2 * outer) therefore
		// covers the whole outer radius.
		int cx = World.toBlock(landingPos.x), cz = World.toBlock(landingPos.z);
		int dim = (int)Math.ceil(outerRadius * 2f);
		//deepest point of the bowl
		float deepY = landingPos.y - (world.preset.hasOpenSky() ? 3.5f : TERRAIN_CLEARANCE);
		// The floor never goes below block 2.
		int deepTop = Math.max(2, World.toBlock(deepY));

		float innerSq = innerRadius * innerRadius, outerSq = outerRadius * outerRadius;
		for (int dx = -dim; dx <= dim; dx++) {
			for (int dz = -dim; dz <= dim; dz++) {
				float wx = dx * 0.5f, wz = dz * 0.5f, distSq = wx * wx + wz * wz;
				// The half-open ring means consecutive calls with matching radii never carve a
				// cell twice.
				if (distSq < innerSq || distSq >= outerSq) continue;
				float dist = (float)Math.sqrt(distSq), u = dist / CRATER_RADIUS;
				int bx = cx + dx, bz = cz + dz;

				// The floor height is deepY + depth * u² * (0.3 + 0.7u), plus wobble and 0.25. For
				// example, with open sky (depth 3.5) at u = 0.5, that is deepY + 0.57 + 0.25
				// before wobble. At u = 1 it meets the landing height.
				float decay = (0.3f + 0.7f * u);
				float d2 = (landingPos.y - deepY) * u * u * decay;
				// No wobble within 8 units, so the middle stays smooth.
				float wobble = (dist < 8f) ? 0f : (ChunkUtil.hash(bx * 31 + bz, 3) - 0.5f) * 0.9f;
				float y = deepY + d2 + wobble + 0.25f;
				// Within 4.5 units the floor is flat at deepTop.
				int top = dist < 4.5f ? deepTop : Math.max(deepTop, World.toBlock(y));

				//clear everything above the floor
				boolean changed = false;
				// Clears from 26 above the landing, capped at the world top, down to the floor.
				// Transparent blocks stay.
				for (int vy = Math.min(world.height - 1, World.toBlock(landingPos.y + 26f)); vy >= top; vy--) {
					int id = world.getBlock(bx, vy, bz);
					if (id != 0 && !TileTypes.transparent[id]) {
						world.setBlock(bx, vy, bz, (byte)0);
						changed = true;
					}
				}
				//the center of the floor is always solid
				int base = world.getBlock(bx, top - 1, bz);
				// An empty cell under the central floor is filled, so the hero never stands over a
				// hole.
				if (base == 0 && dist < 4.5f) {
					world.setBlock(bx, top - 1, bz, (byte)22);
					base = 22;
					changed = true;
				}
				// Only columns this call changed, whose floor block is solid and opaque, are
				// resurfaced.
				if (!changed || base == 0 || TileTypes.transparent[base]) continue;

				//resurface the top blocks of the floor: rays near the center, speckles near the rim
				float h3 = ChunkUtil.hash(bx * 131 + bz * 7, 11);
				int soil;
				// Bands by u: rays in the inner 30%, a plain band to 62%, then the rim material
				// with sparse speckles past 92%.
				if (u < 0.3f) {
					soil = (dist > 4.5f && isRidgeCell(dx, dz)) ? 28 : 22;
				} else if (u < 0.62f) {
					soil = 22;
				}
				else if (u > 0.92f && h3 < 0.12f) soil = 28; else soil = 2;
				// Up to four blocks down, stopping at air or a transparent block. Below the top
				// block, 28 becomes 22.
				for (int vy = top - 1; vy >= Math.max(1, top - 4); vy--) {
					int cid = world.getBlock(bx, vy, bz);
					if (cid == 0 || TileTypes.transparent[cid]) break;
					world.setBlock(bx, vy, bz, (byte)(vy == top - 1 ? soil : soil == 28 ? 22 : soil));
				}
			}
		}
		world.dirtyRegions.clear();
		// Only the central call re-measures groundY, probing just above the new floor.
		if (innerRadius == 0f) {
			float y = world.surfaceY(landingPos.x, deepTop * 0.5f + 0.5f, landingPos.z);
			groundY = y > -100 ? y : deepTop * 0.5f;
		}
	}

	/** Thin radiating spokes with a slight wobble along their length. */
	private static boolean isRidgeCell(int dx, int dz) {
		// Nine spokes around the circle. A cell is ridge when its fraction of the spoke period is
		// under 0.06, about 2.4°; the sine term bends each spoke with distance.
		float ang = (float)Math.atan2(dz, dx);
		float spoke = ang / TAU * 9f + (float)Math.sin(Math.sqrt(dx * dx + dz * dz) * 0.35f) * 0.25f;
		return spoke - (float)Math.floor(spoke) < 0.06f;
	}
	//</editor-fold>

	//<editor-fold desc="Landing Pod Fall">
	private void podFall(float dt) {
		//every hero switch drops a fresh pod
		int hero = podHero >= 0 ? podHero : game.settings.hero;
		// A change includes the first landed tick, since start sets heroIndex to -1.
		if (hero != heroIndex) {
			heroIndex = hero;
			podImpactTimer = 0.55f;
		}
		if (podImpactTimer > 0) {
			podImpactTimer -= dt;
			// dive runs 0 to 1 over 0.55 s. The height 26 * (1 - dive²) is 19.5 at dive 0.5, and
			// the velocity -95 * dive feeds the pose offset.
			float dive = 1f - Math.max(0, podImpactTimer) / 0.55f;
			craftPos.set(landingPos.x, groundY + 26f * (1f - dive * dive), landingPos.z);
			feetCycleTicks.set(0, -95f * dive, 0);
			// On the tick the timer reaches zero, the pod settles and the landing effects fire
			// once.
			if (podImpactTimer <= 0) {
				craftPos.set(landingPos.x, groundY, landingPos.z);
				feetCycleTicks.zero();
				game.shake = Math.max(game.shake, 1.2f);
				game.cameraKick += 5f;
				Vector3f q = new Vector3f(landingPos.x, groundY, landingPos.z);
				game.embers.spawn(q, 0.9f);
				SparkField.spawnBurst(q.x, q.y + 1f, q.z, 14f, 0xFFD090, 4f, 0.4f);
				game.fires.ignite(landingPos.x, groundY, landingPos.z, 10, 10f);
				game.audio.concuss(0.4f);
				game.audio.play(Effects.SoundEvent.POD_IMPACT, 0.9f, 1.1f);
				game.audio.play(Effects.SoundEvent.EXPLOSION_BIG, 0.55f, 1.05f);
				// Resetting this starts the fade and cooling in renderCraft from this landing.
				podLandedTime = 0;
			}
		}
		// Counts up on every landed tick, between drops as well.
		podLandedTime += dt;
	}

	/**
	 * Starts at 9, so a value read before any pod lands counts as long since landing.
	 */
	private float podLandedTime = 9f;
	/** The hero a dev switch asked the pod to show (-1: the settings' hero). */
	private int podHero = -1;
	private float groundY;
	/**
	 * The clearance lift currently applied, kept with slack by updateFlight.
	 */
	private float bobOffset;
	//</editor-fold>

	//optional fixed camera (distance, height, angle in degrees) around the island center
	private static final float[] villageCam = SerpentCam.parseFloats(System.getProperty("cragnarok.villageCam"));

	//<editor-fold desc="Camera Paths">
	private float[] updateVillageCam(Vector3f cam) {
		// A fixed view from the given distance, height and angle around the island centre, aimed 2
		// units above its ground.
		float[] center = TerrainGenerator2.computeCenter(game.world);
		double yawRad = Math.toRadians(villageCam[2]);
		float floor = groundAt(new Vector3f(center[0], 0, center[1]));
		cameraPos.set(center[0] + (float)Math.cos(yawRad) * villageCam[0], floor + villageCam[1], center[1] + (float)Math.sin(yawRad) * villageCam[0]);
		cam.set(cameraPos);
		Vector3f dir = new Vector3f(center[0], floor + 2f, center[1]).sub(cameraPos).normalize();
		// Same yaw and pitch convention as updateFlight: atan2(x, -z), and pitch is the negated
		// asin of y.
		yaw = (float)Math.atan2(dir.x, -dir.z);
		pitch = (float)-Math.asin(Math.clamp(dir.y, -1, 1));
		cameraRig.setView(cameraPos, dir);
		return new float[] { yaw, pitch };
	}

	float[] updateCamera(Vector3f cam) {
		// The image is inverted on the frames shakeTicks counts down after a full impact.
		PostProcessor2.invert = shakeTicks > 0 ? 1f : 0f;
		if (shakeTicks > 0) shakeTicks--;
		// The fixed village camera overrides the flight only on the island.
		if (villageCam != null && game.world.preset == WorldPreset.ISLAND) return updateVillageCam(cam);
		return updateFlight(cam);
	}

	private float[] updateFlight(Vector3f cam) {
		Vector3f target = new Vector3f(craftPos).add(0, 1.1f, 0);

		// Airborne shots set clearance false, which skips both the ground lift and the height
		// smoothing.
		boolean clearance = true;
		if (elapsed < APPROACH_END_TIME && !impacted) { //beside the falling craft
			float seg = smoothstep(elapsed / APPROACH_END_TIME);
			// The camera holds between 10% and 27% of the way down the path, 50 to the right and 6
			// below, while the look point slides below the craft.
			cameraPos.set(startPos).lerp(landingPos, 0.1f + 0.17f * seg).fma(50f, right).add(0, -6f, 0);
			landStartTick.set(craftPos).add(0, -6f - 10f * seg, 0);
			clearance = false;
		} else if (elapsed < REVEAL_END_TIME && !impacted) { //riding along through the clouds
			// The camera sits 12 behind, 18 right and 9 above the craft, looking 22 ahead of it.
			cameraPos.set(craftPos).fma(-12f, forward).fma(18f, right).add(0, 9f, 0);
			landStartTick.set(craftPos).fma(22f, forward);
			clearance = false;
		} else if (elapsed < CIRCLE_START_TIME && !(elapsed >= TOUCHDOWN_TIME)) { //wide shot of the impact
			// reveal runs from 0.6 to 4.6 s after impact, lifting the look point from 16 to 50
			// above the landing.
			float reveal = impacted ? smoothstep((impactTime - 0.6f) / 4f) : 0f;
			// The island uses a fixed angle of -0.77 rad at 126 units; other presets offset from
			// the flight direction.
			if (game.world.preset == WorldPreset.ISLAND) cameraPos.set(landingPos.x + (float)Math.cos(-0.77f) * 126f, 0, landingPos.z + (float)Math.sin(-0.77f) * 126f);
			else cameraPos.set(landingPos).fma(118f, horizontal(right)).fma(-25f, horizontal(forward));
			cameraPos.y = groundAt(cameraPos) + 7f;
			landStartTick.set(landingPos).add(0, 16f + 34f * reveal, 0);
			// The camera is raised up to 20 times by 2 units, 40 at most, until it sees 3 units
			// above the landing.
			for (int i = 0; i < 20 && !game.world.hasLineOfSight(cameraPos.x, cameraPos.y, cameraPos.z, landingPos.x, landingPos.y + 3f, landingPos.z); i++) cameraPos.y += 2f;
			approachAngle = (float)Math.atan2(cameraPos.z - landingPos.z, cameraPos.x - landingPos.x);
			// Stored on every wide-shot frame, so the rising orbit starts from this shot's angle.
			orbitStartYaw = approachAngle;
		} else if (elapsed < RISE_END_TIME && !(elapsed >= TOUCHDOWN_TIME)) { //rising orbit over the crater
			float seg = smoothstep((elapsed - CIRCLE_START_TIME) / 3f);
			// A second smoothstep makes the ease steeper in the middle.
			seg = seg * seg * (3f - 2f * seg);
			// The orbit turns 0.35 to 1.45 rad past the start while its radius grows from 31.9 to
			// 156.9.
			float yawNow = orbitStartYaw + 0.35f + 1.1f * seg, radius = 31.900002f + 125f * seg;
			cameraPos.set(landingPos.x + (float)Math.cos(yawNow) * radius, 0, landingPos.z + (float)Math.sin(yawNow) * radius);
			// The orbit height reaches 111 above the higher of the local ground and the crater
			// floor.
			cameraPos.y = Math.max(groundAt(cameraPos), groundY) + 6f + 105f * (float)Math.pow(seg, 1.15);
			landStartTick.set(landingPos.x, groundY + 8f * (1f - seg), landingPos.z);
			approachAngle = yawNow;
		} else if (elapsed < FLARE_START_TIME || podImpactTimer > 0 && elapsed < TOUCHDOWN_TIME) { //low close-up of the landing spot
			// Over 1.8 s the close-up tightens from radius 12 to 6.5 and turns 0.25 rad.
			float impact = smoothstep((elapsed - RISE_END_TIME) / 1.8000002f);
			float yawOld = approachAngle + 0.25f * impact;
			cameraPos.set(landingPos.x + (float)Math.cos(yawOld) * (12f - 5.5f * impact), 0, landingPos.z + (float)Math.sin(yawOld) * (12f - 5.5f * impact));
			// horizonHeight keeps the camera above the highest ground near its circle, not just
			// under it.
			cameraPos.y = horizonHeight(yawOld, 12f - 5.5f * impact) + 0.6f + 0.15f * impact;
			landStartTick.set(landingPos.x, groundY + 1.35f + 0.25f * impact, landingPos.z);
		} else if (elapsed < TOUCHDOWN_TIME) { //one full turn around the hero
			// Over 2.8 s the camera makes one full turn. The radius dips from 7.5 to 5.5 at
			// mid-turn while the height swells.
			float ramp = smoothstep((elapsed - FLARE_START_TIME) / 2.7999992f);
			float yawNow = approachAngle + 0.25f + ramp * TAU;
			float flare = 7.5f - 2f * (float)Math.sin(ramp * Math.PI);
			cameraPos.set(landingPos.x + (float)Math.cos(yawNow) * flare, 0, landingPos.z + (float)Math.sin(yawNow) * flare);
			cameraPos.y = horizonHeight(yawNow, flare) + 0.7f + 1.4f * (float)Math.sin(ramp * Math.PI) * ramp;
			landStartTick.set(target).add(0, 0.35f, 0);
		} else { //slow orbit after touchdown, looking just beside the landing spot
			// Adding TAU continues from where the full turn ended, then turns at 0.08 rad/s.
			float yawNow = approachAngle + TAU + (elapsed - TOUCHDOWN_TIME) * 0.08f;
			float radius = 7.5f;
			cameraPos.set(landingPos.x + (float)Math.cos(yawNow) * radius, 0, landingPos.z + (float)Math.sin(yawNow) * radius);
			cameraPos.y = horizonHeight(yawNow, radius) + 1.9f;
			Vector3f inward = new Vector3f(landingPos).sub(cameraPos);
			inward.y = 0;
			inward.normalize();
			// The look point sits 2.3 to the side of the landing spot, at right angles to the
			// inward direction, so the hero stands off centre.
			landStartTick.set(landingPos.x + inward.z * 2.3f, groundY + 1.3f, landingPos.z - inward.x * 2.3f);
		}

		//lift the camera out of the ground and, late in the shot, until the craft is in view
		float up = 0f;
		if (clearance) {
			// The camera lifts in 0.5 steps, up to 12, until it is out of solid ground. After
			// RISE_END_TIME, once impacted, it also needs a clear sight of the craft.
			for (; up < 12f && blocked(new Vector3f(cameraPos).add(0, up, 0), impacted && elapsed >= RISE_END_TIME ? target : null); up += 0.5f) {}
		}
		int stage = currentPhase();
		// A cut is a change of shot or an airborne shot; it snaps the lift and the smoothing.
		boolean cut = stage != lastStage || !clearance;
		//within a shot the lift rises at once but only sinks back past some slack
		if (!cut && !(up > bobOffset)) {
			if (up < bobOffset - 0.25f) bobOffset = up;
		}
		else bobOffset = up;
		if (clearance) cameraPos.y += bobOffset;
		// On a cut the smoothed height jumps to the target with no carried velocity.
		if (cut) {
			lastStage = stage;
			smoothY = cameraPos.y;
			smoothYVel = 0f;
		} else {
			//critically damped spring on the camera height, softer in the late shots
			float stiffness = stage >= 4 ? 3.5f : 7f;
			float offset = smoothY - cameraPos.y;
			float decay = (float)Math.exp(-stiffness * tickDt);
			float vel = (smoothYVel - stiffness * (smoothYVel + stiffness * offset) * tickDt) * decay;
			smoothY = cameraPos.y + (offset + (smoothYVel + stiffness * offset) * tickDt) * decay;
			smoothYVel = vel;
			// The smoothed height never sinks below 0.45 above the ground under the camera.
			smoothY = Math.max(smoothY, groundAt(cameraPos) + 0.45f);
			cameraPos.y = smoothY;
		}

		cam.set(cameraPos);
		Vector3f aim = new Vector3f(landStartTick).sub(cameraPos);
		// A zero aim would not normalize, so it falls back to looking along -z.
		if (aim.lengthSquared() < 0.0001f) aim.set(0, 0, -1);
		aim.normalize();
		yaw = (float)Math.atan2(aim.x, -aim.z);
		pitch = (float)-Math.asin(Math.clamp(aim.y, -1, 1));
		cameraRig.setView(cameraPos, aim);
		return new float[] { yaw, pitch };
	}

	/** Inside solid ground, or the line of sight to the focus is broken. */
	private boolean blocked(Vector3f pos, Vector3f focus) {
		World world = game.world;
		if (world.isSolid(pos.x, pos.y, pos.z)) return true;
		if (focus == null) return false;
		return !world.hasLineOfSight(pos.x, pos.y, pos.z, focus.x, focus.y + 0.4f, focus.z);
	}

	private int lastStage = -1;
	private float orbitStartYaw;
	private Object reentrySound;
	private float smoothY, smoothYVel;
	private static final int HORIZON_SAMPLES = 160, HORIZON_SPREAD = 9;

	private static Vector3f horizontal(Vector3f v) {
		Vector3f h = new Vector3f(v.x, 0, v.z);
		// A vertical input has no horizontal part and falls back to +x.
		if (h.lengthSquared() < 1e-6f) h.set(1, 0, 0);
		return h.normalize();
	}

	private float groundAt(Vector3f p) {
		// The probe starts 30 above the landing. On a miss it falls back to the lower of the
		// landing height and the crater floor.
		float y = game.world.surfaceY(p.x, landingPos.y + 30f, p.z);
		return y > -100 ? y : Math.min(landingPos.y, groundY);
	}

	/**
	 * Scratch arrays reused on every call; horizonHeight rebuilds them completely each time.
	 */
	private final float[] horizonHeights = new float[HORIZON_SAMPLES], horizonScratch = new float[HORIZON_SAMPLES];

	/** Ground height along a circle around the landing spot, widened and smoothed, at the given angle. */
	private float horizonHeight(float yawNow, float radius) {
		for (int i = 0; i < HORIZON_SAMPLES; i++) {
			double a = i * TAU / 160f, ca = Math.cos(a), sa = Math.sin(a);
			float top = -1000f;
			// Each of the 160 angles keeps the highest ground of five samples from 1.5 inside to
			// 1.5 outside the radius.
			for (float f = -1.5f; f <= 1.51f; f += 0.75f) top = Math.max(top, groundAt(scratchPos.set(landingPos.x + (float)ca * (radius + f), 0, landingPos.z + (float)sa * (radius + f))));
			horizonScratch[i] = top;
		}
		for (int i = 0; i < HORIZON_SAMPLES; i++) {
			float top = horizonScratch[i];
			// Widens each sample to the maximum over ±9 neighbours, 19 of 160 samples, about 43°.
			// The camera then clears ridges slightly off to the side.
			for (int j = -HORIZON_SPREAD; j <= HORIZON_SPREAD; j++) top = Math.max(top, horizonScratch[Math.floorMod(i + j, HORIZON_SAMPLES)]);
			horizonHeights[i] = top;
		}
		// Three passes of a 7-sample circular box blur smooth the widened profile, so the camera
		// height glides.
		for (int pass = 0; pass < 3; pass++) {
			for (int i = 0; i < HORIZON_SAMPLES; i++) {
				float sum = 0;
				for (int j = -3; j <= 3; j++) sum += horizonHeights[Math.floorMod(i + j, HORIZON_SAMPLES)];
				horizonScratch[i] = sum / 7f;
			}
			System.arraycopy(horizonScratch, 0, horizonHeights, 0, HORIZON_SAMPLES);
		}
		// The yaw is wrapped into 0..2π, mapped to a fractional sample index and interpolated. For
		// example, yaw π gives index 80 with fraction 0.
		float f = yawNow % TAU;
		if (f < 0) f += TAU;
		float idx = f / TAU * 160;
		int i0 = (int)Math.floor(idx) % 160, i1 = (i0 + 1) % 160;
		float frac = idx - (float)Math.floor(idx);
		return horizonHeights[i0] + (horizonHeights[i1] - horizonHeights[i0]) * frac;
	}
	/**
	 * Reused for the 800 ground probes per horizonHeight call.
	 */
	private final Vector3f scratchPos = new Vector3f();
	//</editor-fold>

	//<editor-fold desc="Effects Rendering">
	/** Lights of the craft and the impact. */
	void renderEffects() {
		if (!active) return;
		cameraRig.renderMarkers();
		// A point light follows the craft while it falls and while a pod drops.
		if (!impacted || podImpactTimer > 0) {
			SparkField.queueTintedPoint(craftPos.x, craftPos.y + 0.8f, craftPos.z, impacted ? 16 : 60, 0xFFA040, impacted ? 5f : 8f);
		}
		if (impacted) {
			// The ground light at the impact shrinks and dims over 9 s.
			float age = Math.min(1f, impactTime / 9f);
			SparkField.queueTintedPoint(landingPos.x, groundY + 3f, landingPos.z, 40f - 22f * age, 0xFF7A28, 6f * (1 - 0.6f * age));
			if (hasImpact && impactTime < 7f) {
				float lit = 1f - smoothstep((impactTime - 1f) / 6f);
				SparkField.queueTintedPoint(landingPos.x, groundY + 30f, landingPos.z, 70f, 0xFF8A38, 5f * lit);
			}
			//fill light just past the landing spot as seen from the camera
			if (elapsed >= RISE_END_TIME) {
				// A fill light sits 2.2 beyond the landing spot along the camera's horizontal view
				// direction. It is brighter before touchdown.
				float dx = landingPos.x - cameraPos.x, dz = landingPos.z - cameraPos.z;
				float len = Math.max(0.1f, (float)Math.sqrt(dx * dx + dz * dz));
				SparkField.queueTintedPoint(landingPos.x + dx / len * 2.2f, groundY + 2.4f, landingPos.z + dz / len * 2.2f, 6f, 0xFFC070, elapsed < TOUCHDOWN_TIME ? 5f : 3f);
			}
		}
	}

	/** World pass: particles, the craft or pod, crater cracks, shock rings and the hero. */
	void renderEntities() {
		// After finish, sparks and the fire glow still draw during the cleanup seconds.
		if (!active) {
			if (cleanupTimer > 0) {
				sparkEmitter.draw(game.eyePos);
				cameraRig.renderGlow();
			}
			return;
		}
		float partial = game.partialTick;
		sparkEmitter.draw(game.eyePos);
		// The cloud deck draws only before the reveal ends without an impact.
		if (!impacted && elapsed < REVEAL_END_TIME) dustEmitter.draw(game.eyePos);
		cameraRig.renderGlow();

		// hero is true while the craft is glowing hot: falling, or a pod dropping.
		boolean hero = !impacted || podImpactTimer > 0;
		// Cracks draw for 14 s after impact; the shock rings only in the first 1.6 s of a full
		// impact.
		if (impacted && impactTime < 14f) drawCraters();
		if (impacted && hasImpact && impactTime < 1.6f) drawShockRings(impactTime);
		renderCraft(partial, hero);
	}

	/** Expanding rings of the blast wave right after the impact. */
	private void drawShockRings(float seconds) {
		// The ring radius grows from 8 to 103 over 1.3 s, fast at first.
		float grow = 1f - smoothstep(seconds / 1.3f);
		float radius = 8f + 95f * (1f - grow * grow);
		// The rings fade from 0.5 to 1.6 s and are skipped once nearly gone.
		float spark = 1f - smoothstep((seconds - 0.5f) / 1.1f);
		if (spark <= 0.01f) return;

		float ring = 3f + 5f * spark;
		float a = (0.6f + radius * 0.03f) * spark;
		for (int band = 0; band < 7; band++) {
			// Seven bands at rising elevations, up to about 1.16 rad, form a dome. wx is the
			// band's horizontal radius and its height is flattened to 80%.
			float azim = band * 1.35f / 7f, ca = (float)Math.cos(azim), sa = (float)Math.sin(azim);
			float wx = radius * ca, wy = groundY + radius * sa * 0.8f;
			// The box count grows with the band radius, with at least 12. A 1.1 length factor lets
			// neighbouring boxes overlap.
			int verts = Math.max(12, (int)(wx * 0.7f));
			float len = TAU * wx / verts * 1.1f;
			for (int i = 0; i < verts; i++) {
				float ang = i * TAU / verts + band * 0.3f;
				game.blockRenderer.addBox(landingPos.x + (float)Math.cos(ang) * wx, wy, landingPos.z + (float)Math.sin(ang) * wx, len, a, a, -ang + 1.5707964f, azim, ring, ring * (0.85f - 0.25f * seconds), ring * (0.6f - 0.35f * seconds), 1f);
			}
		}
	}

	/** The hero and the rope attached to it, glowing hot right after landing. */
	private void renderCraft(float partial, boolean hero) {
		// The pod's hero, or the settings' hero before any pod has dropped.
		Hero selected = Hero.fromIndex(heroIndex >= 0 ? heroIndex : game.settings.hero);

		Pose.CameraPose carrier = shotState.camera;
		carrier.position.set(craftPos);
		carrier.offset.set(feetCycleTicks);

		float absentYaw = (float)Math.atan2(forward.x, -forward.z), fade = 0f;
		// Before impact fade stays 0, so scale is 0. After impact it fades from 1 to 0 over the
		// first second after FLARE_START_TIME.
		if (impacted && elapsed < TOUCHDOWN_TIME) fade = 1f - smoothstep((elapsed - FLARE_START_TIME) / 1f);
		// After touchdown the scale is 0 while a pod falls. After the pod lands it fades out
		// between 0.5 and 1.1 s.
		if (elapsed >= TOUCHDOWN_TIME) fade = podImpactTimer > 0 ? 0f : 1f - smoothstep((podLandedTime - 0.5f) / 0.6f);
		carrier.scale = 0.6f * fade;
		// After touchdown the figure faces the camera, turned 0.45 rad aside; before that it faces
		// along the flight.
		carrier.yaw = elapsed >= TOUCHDOWN_TIME ? (float)Math.atan2(cameraPos.x - landingPos.x, -(cameraPos.z - landingPos.z)) + 0.45f : absentYaw;
		// An emote plays only between 13.9 and 15.1 s.
		carrier.emote = elapsed > 13.900001f && elapsed < 15.099999f ? EmoteWheel.emoteFor(selected, 0) : 0;
		shotState.update(partial, game.bodyRenderer.getLightMap());

		//the rope is rebuilt only when the hero changes
		if (heroRope == null || shownHero != selected) {
			if (heroRope != null) game.capeRenderer().remove(heroRope);
			heroRope = CraftRenderer.ropeFor(selected, heroRope, shownHero);
			shownHero = selected;
		}
		heroRope.simulate(partial, shotState.rigPose, game.bodyRenderer.getLightMap(), carrier.offset, CraftRenderer.LIGHT_DIR);
		game.capeRenderer().enqueue(heroRope);

		//heat glow: full while the craft is shown, cooling over five seconds after landing
		float heat = 0f;
		// While hot, heat is 1. Afterwards it cools over 5 s from the pod landing, or from
		// DESCENT_TIME before touchdown. For example, 2.5 s after a pod lands it is 0.5.
		if (hero) heat = 1f; else if (impacted) heat = 1f - Math.min(1f, (elapsed >= TOUCHDOWN_TIME ? podLandedTime : elapsed - DESCENT_TIME) / 5f);
		// At heat 1 the tint is (2.6, 1.8, 1.15); at heat 0 it is plain white.
		float[] igniteColor = { 1f + heat * 1.6f, 1f + heat * 0.8f, 1f + heat * 0.15f };
		game.bodyRenderer.getSpriteRenderer().renderWithTint(shotState, selected, igniteColor, Game.Weapon.RIFLE.color, false, 0f, 0f, game.time);

		// While cooling, a spark rises off the figure with chance 0.8 * heat per frame.
		if (heat > 0.05f && !hero && nextRandom() < heat * 0.8f) {
			game.dust.add(craftPos.x + (nextRandom() - 0.5f) * 0.8f, craftPos.y + 0.4f + nextRandom() * 1.2f, craftPos.z + (nextRandom() - 0.5f) * 0.8f, (nextRandom() - 0.5f) * 1.5f, 0.5f + nextRandom(), (nextRandom() - 0.5f) * 1.5f, 0.6f + nextRandom() * 0.5f, 0.06f + nextRandom() * 0.05f, nextRandom() < 0.5f ? 0xFF9A30 : 0xFFD060, 1f, 3f, 0.4f);
		}
	}

	/** Glowing cracks radiating from the impact, following the ground surface. */
	private void drawCraters() {
		// The cracks fade over 12 s after impact.
		float fade = 1f - Math.min(1f, impactTime / 12f);
		World world = game.world;
		// The cracks follow the crater 2 units inside its rim, capped at 46.4, and are not drawn
		// below reach 5.
		float reach = Math.min(46.4f, Math.max(0f, craterRadius - 2f));
		if (reach < 5f) return;

		for (int i = 0; i < 14; i++) {
			// Angles and lengths come from hashes of the crack index, so the cracks stay the same
			// from frame to frame.
			float ang = i * TAU / 14f + ChunkUtil.hash(i, 3) * 0.4f;
			float dist = reach * (0.55f + 0.45f * ChunkUtil.hash(i, 5));
			float x = landingPos.x + (float)Math.cos(ang) * 2.5f, z = landingPos.z + (float)Math.sin(ang) * 2.5f;
			float y = world.surfaceY(x, groundY + 3f, z);
			int shots = 10;
			for (int j = 1; j <= shots; j++) {
				float t = (float)j / shots;
				float a = ang + (ChunkUtil.hash(i * 17 + j, 9) - 0.5f) * 0.35f;
				float rr = 2.5f + (dist - 2.5f) * t;
				float nx = landingPos.x + (float)Math.cos(a) * rr, nz = landingPos.z + (float)Math.sin(a) * rr;
				float ny = world.surfaceY(nx, y + 4f, nz);
				// A segment is skipped when either surface probe misses or the step in height is
				// 2.5 or more.
				if (ny > -100 && y > -100 && Math.abs(ny - y) < 2.5f) game.blockRenderer.addSegmentDefault(x, y + 0.05f, z, nx, ny + 0.05f, nz, 0.16f * (1f - 0.6f * t), 2.6f * fade + 0.35f, 1.1f * fade + 0.12f, 0.1f, 1f);
				// The walk advances even past a skipped segment, so the crack resumes further
				// along.
				x = nx; y = ny; z = nz;
			}
		}
	}

	/** Screen-space overlay: speed streaks, flashes, letterbox bars and the skip hint. */
	void renderOverlay() {
		Canvas ui = game.canvas;
		int w = game.width, h = game.height;
		// Sizes scale with the window height, relative to 900 pixels.
		float s = h / 900f;
		drawStreaks(w, h);

		//white-out while the camera passes the cloud deck
		float flare = currentPhase() == 1 ? 1f - smoothstep((Math.abs(cameraPos.y - landingPos.y - CLOUD_BASE_Y) - 5f) / 20f) : 0f;
		if (flare > 0.01f) ui.fill(0, 0, w, h, 0xF6F2FA, flare);

		// The flash waits until the inverted frames are over. t is shifted by 0.03 s.
		if (impacted && hasImpact && impactTime < 2.2f && shakeTicks <= 0) {
			float t = impactTime - 0.03f;
			// The flash alpha ramps up over 0.05 s, holds to 0.4 s, then fades over 1.8 s.
			// Meanwhile the colour shifts from white toward orange over 0.9 s.
			float a = t < 0.05f ? Math.max(0, t) / 0.05f : t < 0.4f ? 1f : 1f - smoothstep((t - 0.4f) / 1.8f);
			ui.fill(0, 0, w, h, t < 0.4f ? 0xFFFFFF : mix(0xFFFFFF, 0xFF8A30, smoothstep((t - 0.4f) / 0.9f)), a);
		}

		//letterbox bars until touchdown, then they fade away
		float bars = elapsed < TOUCHDOWN_TIME ? 1f : 1f - smoothstep((elapsed - TOUCHDOWN_TIME) / 0.6f);
		if (bars > 0) {
			// Each bar is 7.5% of the height, scaled by the fade.
			float side = h * 0.075f * bars;
			ui.fill(0, 0, w, side, 0, 1f);
			ui.fill(0, h - side, w, side, 0, 1f);
		}

		// The first 0.8 s fade in from black.
		if (introTime < 0.8f) ui.fill(0, 0, w, h, 0, 1f - smoothstep(introTime / 0.8f));

		// The hint shows only while skipping is allowed, fading in over half a second after 0.8 s
		// of intro.
		if (elapsed < TOUCHDOWN_TIME && introTime > 0.8f && isScriptOwned()) {
			float hint = Math.min(1f, (introTime - 0.8f) * 2f) * 0.7f;
			KeyRenderer.drawKeyCaptionRight(ui, GLFW.GLFW_KEY_SPACE, Localization.translate("ctl.skip"), w - 40f * s, h - h * 0.075f + 12f * s, 14f * s, 0xD8D0C4, hint);
		}

		// After touchdown any input ends the cutscene, here in the overlay pass as well as through
		// ESC in update.
		if (elapsed >= TOUCHDOWN_TIME && game.input.hasAnyInput()) finish();
	}

	/** Radial speed lines while falling, re-randomized 30 times a second. */
	private void drawStreaks(int w, int h) {
		if (impacted) return;
		// Strength ramps from 0.25 to 0.6 in shot 0 and holds 0.7 in shot 1. It is 0.5 after that,
		// and 1 once past 5.18 s.
		float strength = elapsed < APPROACH_END_TIME ? 0.25f + 0.35f * smoothstep(elapsed / APPROACH_END_TIME)
			: elapsed < REVEAL_END_TIME ? 0.7f
			: elapsed > 5.18f ? 1f : 0.5f;
		if (introTime < 0.8f) strength *= smoothstep(introTime / 0.8f);

		Canvas ui = game.canvas;
		float cx = w / 2f, cy = h / 2f, near = (float)Math.hypot(w, h) * 0.55f;
		// The seed changes once per 1/30 s of intro time, so the lines hold still between
		// re-randomizations whatever the frame rate.
		Random r = new Random((long)(introTime * 30f) * 7919L);
		// From 26 lines at strength 0 to 56 at strength 1.
		int lines = (int)(26 + 30 * strength);
		for (int i = 0; i < lines; i++) {
			float ang = r.nextFloat() * TAU, ca = (float)Math.cos(ang), sa = (float)Math.sin(ang);
			// Outer ends at 0.561 of the diagonal fall past the corners, so each streak leaves the
			// screen.
			float r0 = near * (0.48f + 0.3f * r.nextFloat()), r1 = near * 1.02f;
			float thick = (1.2f + 3.5f * r.nextFloat()) * h / 900f;
			float x0 = cx + ca * r0, y0 = cy + sa * r0, x1 = cx + ca * r1, y1 = cy + sa * r1;
			// Each streak is a triangle with its tip at the inner end and a width of 2 * thick at
			// the outer end.
			ui.quad(x0, y0, x1 - sa * thick, y1 + ca * thick, x1 + sa * thick, y1 - ca * thick, 0xFFFFFF, (0.18f + 0.3f * r.nextFloat()) * strength);
		}
	}
	//</editor-fold>

	// The cutscene's clock and step as the developer camera log writes them ({time since start, phase step})
	float[] state() {
		// phaseStep is stored as a float to share the array.
		return new float[] {elapsed, phaseStep};
	}
}
