/*
 * Keeps the local ultimate meter and runs the shared ultimates: orbital strike, overdrive,
 * singularity and titan slam. Charge comes from timed ticks, hits taken, kills and per-frame gain
 * while enemies exist, capped at MAX_CHARGE; activate spends it and dispatches on the chosen
 * ultimate. The ultimates with no case of their own go to the hero code. When this side hosts, the
 * effect part of a cast goes out through sendCast instead of running here; remote casts come back
 * in through applyRemoteCast and onNetEvent. Each frame, update drives overdrive and the titan
 * leap, updateStrikes steps every orbital strike along its timeline, and updateProjectile flies
 * and anchors singularities. Damage code sets game.caster, casterId and damageSource before
 * hitting and clears caster and casterId afterwards.
 */
package org.example.hud;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.example.Localization;
import org.example.audio.Effects.SoundEvent;
import org.example.audio.Voice;
import org.example.terrain.TileTypes;
import org.example.terrain.World;
import org.joml.Vector3f;

/**
 * Ultimate charge meter and the shared ultimates: orbital strike, overdrive,
 * singularity and titan slam. Other ultimates are handed to the ability code.
 */
final class UltimateController {
  /**
   * Upper bound of charge; charge() clamps to it and isCharged tests for it.
   */
  static final float MAX_CHARGE = 100f;
  static final float SLAM_HEIGHT_MARGIN = 3.0f;
  /**
   * Downward acceleration, in m/s², applied to a singularity while it is still flying.
   */
  static final float GRAVITY = 18.0f;
  static final float GOD_FOCUS_START = 0.4f;
  static final float GOD_FOCUS_END = 1.6f;
  static final float STRIKE_FALL_DELAY = 3.0f;
  static final float GOD_FOCUS_LIMIT = 4.6f;
  static final float PUSH_RANGE = 8.0f;
  static final float PUSH_FORCE = 9.0f;
  static final float ENEMY_RANGE = 4.5f;
  static final float STRIKE_RADIUS = 15.0f;
  static final float ORBITAL_HEIGHT = 24.0f;
  static final float SLAM_RADIUS = 3.5f;
  static final float SLAM_MARGIN = 9.0f;
  static final float SLAM_STEP = 3.3f;
  static final float TITAN_RANGE = 15.0f;
  static final float TITAN_IMPACT_RADIUS = 11.0f;
  static final int CHUNK_SIZE = 64;

  final Game game;
  /**
   * Meter value in 0..MAX_CHARGE; it gains nothing while overdrive or the titan leap runs.
   */
  float charge;
  /**
   * Seconds of overdrive left; update counts it down and anything above zero means overdrive is
   * on.
   */
  float overdriveTime;
  /**
   * Seconds since the titan cast; update compares it to 0.22 s (crouch end), 0.52 s (earliest
   * landing) and 6 s (forced end).
   */
  float titanTime;
  boolean titanActive;
  /**
   * Makes the ULT_READY sound play once per full meter; activate and reset clear it.
   */
  boolean ultReadyNotified;

  /**
   * Constant order is part of the protocol: ordinals travel as cast and event codes (ORBITAL 0,
   * TITAN 3, launch events 70 + ordinal), and isExtended compares ordinals, so reordering changes
   * both.
   */
  enum UltimateType {
    ORBITAL("ORBITAL STRIKE", "Call a laser from orbit onto where you aim", 4645119),
    OVERDRIVE("OVERDRIVE", "8 s of double damage, rapid fire and free ammo", 16738858),
    SINGULARITY("BLACK HOLE", "Throw a singularity that drags enemies in, then implodes", 11563263),
    TITAN("TITAN SLAM", "Leap sky-high and slam down with a massive shockwave", 16764992),
    MIRAGE("MIRAGE", "Split into illusions that bewitch every enemy near you", 4120698),
    BLIZZARD("FIMBULWINTER", "A blizzard around you freezes and shatters everything in it", 9103615),
    FOLKVANGR("FOLKVANGR", "A golden field heals your allies while einherjar spirits fight for you", 16762970);

    /**
     * title() and blurb() read localized text by key rather than these English fields.
     */
    final String titleEn;
    final String blurbEn;
    final int color;

    /** Mirage and every ultimate after it. */
    boolean isExtended() {
      // With the current order this is true for MIRAGE, BLIZZARD and FOLKVANGR.
      return ordinal() >= MIRAGE.ordinal();
    }

    UltimateType(String titleEn, String blurbEn, int color) {
      this.titleEn = titleEn;
      this.blurbEn = blurbEn;
      this.color = color;
    }

    String key() {
      // TITAN gives "ult.titan"; Locale.ROOT keeps the key the same whatever the default locale
      // is.
      return "ult." + name().toLowerCase(Locale.ROOT);
    }

    String title() {
      // For TITAN this looks up "ult.titan.title".
      return Localization.translate(key() + ".title");
    }

    String blurb() {
      return Localization.translate(key() + ".blurb");
    }

    // The text arguments the training hint fills in (the ultimate's title)
    Object[] args() {
      return new Object[] {title()};
    }
  }

  /** One orbital strike: focus, impact, steerable beam, then a scorched trail. */
  static final class OrbitalStrike {
    /**
     * Holds the vector handed to the constructor, not a copy: addOrbital copies before
     * constructing, onNetEvent passes its own argument as is.
     */
    final Vector3f pos;
    /**
     * Position that non-authoritative sides ease pos toward; onNetEvent code 64 sets it, and
     * steerStrike keeps it equal to pos.
     */
    final Vector3f target = new Vector3f();
    final int owner;
    /**
     * Derived only from the spawn x, z and owner, and handed to visuals.impact.
     */
    final long seed;
    /**
     * Seconds since the strike spawned; every phase test in updateStrikes reads it.
     */
    float age;
    /**
     * Countdown timers: damage every 0.1 s, crater every 0.2 s, position sync at most every 0.1 s.
     */
    float damageTick;
    float craterTick;
    float syncTick;
    /**
     * Ground height under the beam as found by updateBeam; damage ignores enemies more than 4 m
     * below it.
     */
    float groundY;
    /**
     * Highest ground the beam has passed over; it only rises and bounds the scorch scan from
     * above.
     */
    float topY;
    /**
     * Spawn height minus 9 m; the beam's ground never drops more than 1 m below it, and craters
     * stay at least 1.65 m above it.
     */
    float floorY;
    /**
     * Spawn height plus 58 m; enemies and the boss above it take no beam effect.
     */
    float ceilingY;
    /**
     * Position last sent by steerStrike; it sends again only after moving more than 0.1 m.
     */
    final Vector3f lastSynced = new Vector3f();
    /**
     * Packed x,z pairs, trailCount of them; 64 floats hold 32 samples before updateBeam doubles
     * the array.
     */
    float[] trail = new float[64];
    int trailCount;
    float trailTick;
    /**
     * Four floats per scorched block: x, y, z, alpha; filled once by scorchTrail, read by
     * emitEmbers.
     */
    float[] scorched;
    int scorchedCount;
    /**
     * Beam loop voice; stopLoop stops it and nulls the field, so a second stop does nothing.
     */
    Voice loop;

    OrbitalStrike(Vector3f at, int owner) {
      pos = at;
      this.owner = owner;
      target.set(at);
      lastSynced.set(at);
      // 961 is 31 squared, so x and z get different weights before owner is added.
      seed = ChunkUtil.mix(Float.floatToIntBits(at.x) * 31L + Float.floatToIntBits(at.z) * 961L + owner);
      // All four heights are fixed relative to the spawn point; only groundY and topY change
      // later.
      ceilingY = at.y + 58f;
      groundY = topY = at.y;
      floorY = at.y - 9f;
    }

    /**
     * Fraction of a phase done, clamped to 0..1; chargeFocus uses phase(0.4, 1.2), so at age 1.0
     * it is (1.0 - 0.4) / 1.2 = 0.5.
     */
    float phase(float start, float duration) {
      return Math.clamp((age - start) / duration, 0f, 1f);
    }
  }

  /**
   * Live strikes; updateStrikes drops each one after 12.6 s and stops its loop first.
   */
  final List<OrbitalStrike> strikes = new ArrayList<>();
  final UltVisuals visuals;
  /**
   * Game time of the last passive charge tick.
   */
  private float lastGameTime;
  /**
   * Time gathered toward the next forced test cast.
   */
  private float autoTimer;

  UltimateController(Game game) {
    this.game = game;
    visuals = new UltVisuals(game);
  }

  UltimateType currentUltimate() {
    // A forced test ultimate takes precedence over the local hero's own.
    return DevTestHarness.ultTest != null ? DevTestHarness.ultTest : game.localHero().ult;
  }

  boolean isCharged() {
    return charge >= MAX_CHARGE;
  }

  /**
   * Titan leap phase fields and overdrive particles are not touched beyond what is set here;
   * strikes in flight are dropped together with their audio loops.
   */
  void reset() {
    charge = 0f;
    overdriveTime = 0f;
    titanActive = false;
    ultReadyNotified = false;
    clearStrikes();
  }

  void clearStrikes() {
    visuals.clear();
    // Loops are stopped before the list is cleared, because the cleared strikes would no longer be
    // reachable to stop them.
    for (OrbitalStrike strike : strikes) {
      stopLoop(strike);
    }
    strikes.clear();
  }

  private void stopLoop(OrbitalStrike strike) {
    if (strike.loop != null) game.audio.stop(strike.loop);
    strike.loop = null;
  }

  void charge(float amount) {
    // Gain is scaled by the match rate: a kill (8) at rate 1.5 adds 12, and 95 + 12 is clamped to
    // 100.
    if (overdriveTime > 0f || titanActive) return;
    charge = Math.min(MAX_CHARGE, charge + amount * game.match.chargeRate());
  }

  /**
   * Interval in seconds for forced test casts; 0 turns them off, and a non-numeric value makes
   * class initialization throw.
   */
  private static final float testInterval = Float.parseFloat(
      System.getProperty("cragnarok.ultEvery", "0"));
  /**
   * valueOf needs the exact constant name, such as "TITAN", and throws for anything else.
   */
  private static final UltimateType testType =
      UltimateType.valueOf(System.getProperty("cragnarok.ultTest", "ORBITAL"));
  static final float TITAN_DIVE_SPEED = 62.0f;
  static final float TITAN_LAUNCH_SPEED = 34.0f;
  private boolean diveStarted;
  private float diveTimer;
  /**
   * Launch events use codes 70 to 76 here, kept apart from the plain ultimate codes 0 to 6 and the
   * strike sync code 64 used by onNetEvent.
   */
  static final int NET_TITAN_BASE = 70; // ultimate broadcasts use 70 + ordinal

  /** Passive charge, at most once every 0.08 s of game time. */
  void tickCharge() {
    // The second test lets a tick through at once when game time has gone backwards; otherwise
    // with last tick at 10.00, time 10.05 is skipped and 10.08 charges 0.45.
    if (game.time - lastGameTime < 0.08f && game.time >= lastGameTime) return;
    lastGameTime = game.time;
    charge(0.45f);
  }

  void onHitTaken() {
    charge(4f);
    // For ULF, a hit taken while still alive also adds an overheal shield of the cap amount.
    if (game.localHero() == Hero.ULF && game.player.health > 0f)
      game.match.effects.addOverhealShield(game.match.effects.getOverhealCap());
  }

  void onKill() {
    charge(8f);
  }

  void update(float dt, boolean fromPlayer) {
    // Forced test cast: sets the harness type, fills the meter and calls activate, which still
    // returns early when not PLAYING or dead, leaving the meter full.
    if (testInterval > 0f && fromPlayer) {
      autoTimer += dt;
      if (autoTimer >= testInterval) {
        autoTimer = 0f;
        DevTestHarness.ultTest = testType;
        charge = MAX_CHARGE;
        activate();
      }
    }
    // Adds 0.35 charge per second on top of tickCharge, but only on the player's own update and
    // while enemies exist.
    if (fromPlayer && !game.enemies.isEmpty()) charge(dt * 0.35f);
    if (isCharged() && !ultReadyNotified) {
      ultReadyNotified = true;
      game.audio.play(SoundEvent.ULT_READY, 0.8f);
    }
    // While overdrive runs: shield grows 6 per second, speed is held at 1.25x or more, and half of
    // all frames emit a particle.
    if (overdriveTime > 0f) {
      overdriveTime -= dt;
      game.match.effects.addOverhealShield(dt * 6f);
      // Math.max keeps any larger multiplier already set this frame.
      PlayerController.speedMultiplier = Math.max(PlayerController.speedMultiplier, 1.25f);
      if (game.random.nextFloat() < 0.5f) {
        Vector3f p = game.player.position;
        game.particles.spawn(p.x + (game.random.nextFloat() - 0.5f), p.y + game.random.nextFloat() * 1.8f,
            p.z + (game.random.nextFloat() - 0.5f), 0, 2.5f, 0, 0.35f, 0.14f,
            game.random.nextBoolean() ? 16738858 : 16764992, 1f, -2f, 0f);
      }
      // The popup shows on the single frame the timer crosses zero.
      if (overdriveTime <= 0f) game.showPopup(Localization.rawText("popup.overdriveEnded"));
    }
    // Leap phases: crouch until 0.22 s, launch on the next frame, rise while titanHeight is above
    // 3, a short hang, then the dive; the player stays invulnerable throughout.
    if (titanActive) {
      titanTime += dt;
      PlayerController pl = game.player;
      pl.invulnerableTime = Math.max(pl.invulnerableTime, 0.3f);
      float rise = 0.22f;
      if (titanTime < rise) {
        // Crouch before the leap: horizontal movement is damped out.
        float damp = (float) Math.exp(-14f * dt);
        pl.velocity.x *= damp;
        pl.velocity.z *= damp;
        game.shake = Math.max(game.shake, 0.35f);
      } else if (!diveStarted) {
        diveStarted = true;
        launchTitan();
      } else if (!pl.crouching && !pl.onGround && titanHeight() > 3f) {
        // Caps upward speed to the modelled rise; at titanTime 0.72 with gravityScale 1 the cap is
        // 34 - 32 * 0.5 = 18.
        pl.velocity.y = Math.min(pl.velocity.y, titanHeight());
      } else if (!pl.crouching && !pl.onGround) {
        // Hang briefly at the crest, then dive.
        diveTimer += dt;
        // Holds a small upward speed so the player hovers at the crest during the hang.
        pl.velocity.y = Math.max(pl.velocity.y, 0.60f);
        // After 0.12 s of hang the dive starts at 62 m/s downward; crouching is set, so this
        // branch does not run again.
        if (diveTimer > 0.12f) {
          pl.crouching = true;
          pl.velocity.y = -TITAN_DIVE_SPEED;
          pl.controlFactor = 1f;
          game.audio.playPitched(SoundEvent.ULT_TITAN_DIVE, 1f, 1f);
          game.tension += 6f;
          debugTrace("dive");
        }
      }
      // Ends on a crouched landing, on plain ground contact from 0.52 s on, or unconditionally
      // after 6 s.
      if ((diveStarted && (pl.landedCrouched || pl.onGround && titanTime > rise + 0.3f)) || titanTime > 6f) {
        titanActive = false;
        debugTrace("land");
        // The slam point is 0.4 m below the player's position.
        Vector3f at = new Vector3f(pl.position.x, pl.position.y - 0.4f, pl.position.z);
        // A host routes the impact through sendCast; every other side applies impactTitan right
        // away.
        if (game.isHosting())
          game.net.sendCast(UltimateType.TITAN.ordinal(), at, new Vector3f());
        else
          impactTitan(at, game.localId());
        game.shake += 2.4f;
      }
    }
  }

  /** Upward speed the leap may still have at the current time. */
  private float titanHeight() {
    // Linear fall of upward speed from 34 at 0.22 s; with gravityScale 1 it falls to 3 at about
    // 1.19 s, where rising gives way to the hang.
    return TITAN_LAUNCH_SPEED
        - 32f * game.player.gravityScale * (titanTime - 0.22f);
  }

  /** Titan trace output, only while an ultimate test is forced. */
  private void debugTrace(String phase) {
    // Prints only while a test ultimate is forced through the harness.
    if (DevTestHarness.ultTest == null) return;
    PlayerController pl = game.player;
    System.out.printf(Locale.ROOT, "ultTest TITAN %s frame %d t %.2f pos %.1f,%.1f,%.1f vel.y %.1f%n",
        phase, game.frameCount, titanTime, pl.position.x, pl.position.y, pl.position.z, pl.velocity.y);
  }

  private void launchTitan() {
    debugTrace("launch");
    PlayerController pl = game.player;
    Vector3f aim = pl.getAimDirection(new Vector3f());
    pl.velocity.y = TITAN_LAUNCH_SPEED;
    // Only the horizontal part of aim adds to the jump, at 10 m/s per unit.
    pl.velocity.x += aim.x * 10f;
    pl.velocity.z += aim.z * 10f;
    // onGround and crouching are cleared so the rise branch in update runs and a crouched landing
    // is not detected at once.
    pl.onGround = false;
    pl.crouching = false;
    pl.controlFactor = 1f;
    game.shake += 0.9f;
    game.tension += 9f;
    // 48 particles at 7.5° steps make an outward ring; every third one uses the other colour and
    // flag.
    for (int i = 0; i < 48; i++) {
      double a = i * Math.PI * 2.0 / 48.0;
      game.particles.spawn(pl.position.x, pl.position.y + 0.1f, pl.position.z,
          (float) Math.cos(a) * 14f, 1f, (float) Math.sin(a) * 14f, 0.5f, 0.4f,
          i % 3 == 0 ? 16764992 : 14208184, i % 3 == 0 ? 1f : 0f, 3f, 3f);
    }
    game.pulse(new Vector3f(pl.position), 12f, 0.9f);
  }

  /** Fires the current ultimate when fully charged and alive. */
  void activate() {
    // A refused call leaves the meter and ready flag as they are.
    if (!isCharged() || game.state != Game.GameState.PLAYING || game.player.health <= 0f) return;
    UltimateType ult = currentUltimate();
    Vector3f eye = game.player.getEyePosition(new Vector3f());
    Vector3f aim = game.player.getAimDirection(new Vector3f());
    // The meter is spent before dispatch, so every branch below runs with charge already at 0.
    charge = 0f;
    ultReadyNotified = false;
    // Using the ultimate during overdrive while boostSpeed is positive restarts the meter at 50
    // instead of 0.
    if (overdriveTime > 0f && game.boostSpeed > 0f) charge = 50f;
    // A hero-specific variant takes over when it handles the cast.
    if (game.match.effects.tryUltimate(ult, eye, aim)) {
      game.showBanner(Localization.encodeTemplate("popup.ult", Localization.rawText("ultvar." + game.localHero().name().toLowerCase(Locale.ROOT) + ".name")), false);
      return;
    }
    game.showBanner(Localization.encodeTemplate("popup.ult", Localization.rawText(ult.key() + ".title")), false);
    Vector3f fromPos = new Vector3f(game.player.position);
    visuals.castLaunch(game.localId(), ult, fromPos, aim);
    // A host broadcasts the cast, a networked client sends a launch event (70 + ordinal), and an
    // offline game sends nothing.
    if (game.isHosting()) game.net.broadcastCast(ult.ordinal(), fromPos, aim);
    else if (game.isNetworked()) game.net.sendEvent(NET_TITAN_BASE + ult.ordinal(), fromPos, game.localId());
    switch (ult) {
      case ORBITAL -> {
        World.RayHit hit = game.world.raycast(eye.x, eye.y, eye.z, aim.x, aim.y, aim.z, 180);
        // A hit lands at the hit distance along aim; a miss lands 60 m out.
        Vector3f impact = (hit != null)
            ? new Vector3f(eye).fma((float) hit.distance(), aim)
            : new Vector3f(eye).fma(60f, aim);
        // A missed ray drops onto the ground below, if there is any.
        if (hit == null)
          impact.y = game.world.groundAt(impact.x, impact.y, impact.z) > -100f
              ? game.world.groundAt(impact.x, impact.y, impact.z) : impact.y;
        // Pushes the point out to at least 15 m from the caster before it is used anywhere.
        impactOrbital(impact, eye, aim);
        if (System.getProperty("cragnarok.ultTest") != null)
          System.out.printf(Locale.ROOT, "ultTest ORBITAL at %.1f,%.1f,%.1f from %.1f,%.1f,%.1f%n",
              impact.x, impact.y, impact.z, eye.x, eye.y, eye.z);
        // A host sends the final impact point through sendCast; a non-host creates the strike
        // itself, which also notifies peers.
        if (game.isHosting())
          game.net.sendCast(ult.ordinal(), impact, aim);
        else
          addOrbital(impact, game.localId());
      }
      case OVERDRIVE -> {
        // Eight seconds of overdrive plus a 25-point shield; update handles the rest.
        overdriveTime = 8f;
        game.match.effects.addOverhealShield(25f);
        game.audio.playPitched(SoundEvent.ULT_OVERDRIVE, 1f, 1f);
        game.shake += 0.6f;
        game.flashAt(game.player.position, 10f, 0.35f);
      }
      case SINGULARITY -> {
        game.audio.playPitched(SoundEvent.LAUNCH, 0.8f, 1f);
        // The singularity starts from the eye and flies along aim.
        if (game.isHosting())
          game.net.sendCast(ult.ordinal(), eye, aim);
        else
          createSingularity(eye, aim, game.localId());
      }
      case TITAN -> {
        PlayerController pl = game.player;
        // Leap state is reset here; update performs every later phase, starting with the crouch.
        pl.stopPull();
        pl.crouching = false;
        titanActive = true;
        diveStarted = false;
        diveTimer = 0f;
        titanTime = 0f;
        game.audio.playPitched(SoundEvent.ULT_TITAN_LEAP, 1f, 1f);
        game.shake += 0.4f;
      }
      // MIRAGE, BLIZZARD and FOLKVANGR go to the hero code.
      default -> game.heroes.triggerUltimate(ult, eye, aim, false);
    }
  }

  /** A remote player cast an ultimate: show the launch and pass the event on. */
  void activateRemote(RemotePlayer rp, int ordinal, Vector3f at, Vector3f aim) {
    // Ordinals come from the network, so out-of-range values are dropped before indexing values().
    if (ordinal < 0 || ordinal >= UltimateType.values().length) return;
    visuals.castLaunch(rp.playerId, UltimateType.values()[ordinal], at, aim);
    // The cast is passed on as a launch event carrying the remote player's id.
    game.net.sendEvent(NET_TITAN_BASE + ordinal, at, rp.playerId);
  }

  /** Keeps the strike at least 15 m from the caster horizontally, placed on the ground. */
  private void impactOrbital(Vector3f impact, Vector3f eye, Vector3f aim) {
    float dx = impact.x - eye.x;
    float dz = impact.z - eye.z;
    // 225 is 15²; points already 15 m or farther away horizontally are kept as they are.
    if (dx * dx + dz * dz >= 225f) return;
    float x = aim.x;
    float z = aim.z;
    float len = (float) Math.sqrt(x * x + z * z);
    // Aim straight up or down has no horizontal part, so the direction from eye to impact is used
    // instead.
    if (len < 0.001f) {
      x = dx;
      z = dz;
      len = (float) Math.sqrt(x * x + z * z);
    }
    // When both are zero, -Z is the fallback direction.
    if (len < 0.001f) {
      x = 0f;
      z = -1f;
      len = 1f;
    }
    // Eye at x=0, z=0 with flat aim 0.6, 0.8 and impact 5 m away: the point moves to x=9, z=12,
    // exactly 15 m out.
    impact.x = eye.x + x / len * 15f;
    impact.z = eye.z + z / len * 15f;
    float ground = game.world.groundAt(impact.x, eye.y + 6f, impact.z);
    // Ground is probed from 6 m above eye height; without ground the point sits 1.6 m below the
    // eye.
    impact.y = ground > -100f ? ground : eye.y - 1.6f;
  }

  /** Runs the effect part of a cast that arrived over the network. */
  void applyRemoteCast(RemotePlayer rp, int ordinal, Vector3f at, Vector3f aim) {
    // Same range check as activateRemote; bad ordinals are ignored.
    if (ordinal < 0 || ordinal >= UltimateType.values().length) return;
    switch (UltimateType.values()[ordinal]) {
      case ORBITAL -> addOrbital(at, rp.playerId);
      // JOML normalize changes aim in place; a near-zero aim becomes -Z instead.
      case SINGULARITY -> createSingularity(at,
          aim.lengthSquared() > 1e-06f ? aim.normalize() : new Vector3f(0f, 0f, -1f),
          rp.playerId);
      case TITAN -> impactTitan(at, rp.playerId);
      // Other ultimates have no effect to apply here.
      default -> {
      }
    }
  }

  /**
   * Copies at, so later changes to the caller's vector do not move the strike; peers get event 0
   * and add their own strike.
   */
  void addOrbital(Vector3f at, int owner) {
    strikes.add(new OrbitalStrike(new Vector3f(at), owner));
    if (game.isNetworked()) game.net.sendEvent(UltimateType.ORBITAL.ordinal(), at, owner);
  }

  /**
   * Codes: 0 adds a strike, 3 plays titan impact effects only, 70 to 76 show another player's
   * launch, 64 retargets that owner's strikes.
   */
  void onNetEvent(int type, Vector3f at, int owner) {
    if (type == UltimateType.ORBITAL.ordinal()) {
      strikes.add(new OrbitalStrike(at, owner));
    } else if (type == UltimateType.TITAN.ordinal()) {
      titanImpactFx(at, owner);
    } else if (type >= NET_TITAN_BASE && type < NET_TITAN_BASE + UltimateType.values().length) {
      // The local player's own launch echo is skipped, because activate already showed it.
      if (owner != game.localId()) visuals.castLaunch(owner, UltimateType.values()[type - NET_TITAN_BASE], at, new Vector3f());
    } else if (type == 64) {
      // Strike position sync from its caster.
      for (OrbitalStrike strike : strikes) {
        // Retargeting only applies during the steering window (age below 4.6 s), and to every
        // strike of that owner at once.
        if (strike.owner == owner && strike.age < 4.6f) strike.target.set(at);
      }
    }
  }

  void createSingularity(Vector3f origin, Vector3f dir, int owner) {
    createSingularity(origin, dir, owner, 1f);
  }

  /**
   * Starts 1.2 m ahead of origin at 26 m/s along dir plus 4 m/s upward; kind 4 is what
   * renderVortices draws.
   */
  void createSingularity(Vector3f origin, Vector3f dir, int owner, float intensity) {
    Projectile p = new Projectile(4, true,
        new Vector3f(origin).fma(1.2f, dir),
        new Vector3f(dir).mul(26f).add(0, 4f, 0), 0f, 1.4f);
    // radius carries the intensity; updateProjectile reads it back and falls back to 1 when it is
    // not positive.
    p.radius = intensity;
    p.owner = owner;
    p.hits = 68;
    game.projectiles.add(p);
  }

  /** Flies the singularity until it sticks, then pulls enemies in and finally implodes. */
  void updateProjectile(Projectile p, float dt) {
    // Flight phase while visible is false: gravity, then a ray over this frame's step decides
    // between moving on and anchoring.
    if (!p.visible) {
      p.velocity.y -= GRAVITY * dt;
      Vector3f dir0 = new Vector3f(p.velocity);
      float step = dir0.length() * dt;
      dir0.normalize();
      World.RayHit hit = game.world.raycast(p.position.x, p.position.y, p.position.z,
          dir0.x, dir0.y, dir0.z, step);
      if (hit == null && !(p.mass <= 0f)) {
        p.position.fma(dt, p.velocity);
      } else {
        // On a hit it stops 0.6 m short of the surface, clamped at zero, then rises 1.2 m so the
        // hole hangs above the ground.
        if (hit != null) p.position.fma((float) Math.max(0.0, hit.distance() - 0.6f), dir0);
        p.position.y += 1.2f;
        // Anchoring sets visible, zero velocity and mass 3; the implosion below fires once mass is
        // zero or below. A flying projectile whose mass is already zero or below anchors at once.
        p.visible = true;
        p.velocity.zero();
        p.mass = 3f;
        game.playSoundAt(SoundEvent.SINGULARITY, p.position, 1f, 1f);
      }
      return;
    }
    // Damage from the hole is attributed to its owner, with a remote player resolved only when the
    // owner is not local.
    game.caster = (game.net != null && p.owner != game.localId()) ? game.net.find(p.owner) : null;
    game.casterId = p.owner;
    game.damageSource = 68;
    float intensity = p.radius > 0f ? p.radius : 1f;
    // 18 m times the owner's hole scale times 0.6 + 0.4 intensity; at scale 1 and intensity 1 that
    // is 18 m.
    float pullRange = 18f * game.match.effects.getHoleScale(p.owner) * (0.6f + 0.4f * intensity);
    game.match.effects.healAlliesInHole(p.position, p.owner, dt);
    for (Enemy e : game.enemies) {
      if (e.dead) continue;
      Vector3f toC = new Vector3f(p.position).sub(e.position);
      float dist = toC.length();
      if (dist > pullRange || dist < 0.001f) continue;
      // At 9 m of 18: pull 27, sampledS 0.7, so speed toward the centre grows by about 38.6 m/s
      // per second before damping.
      float pull = 10f + 34f * (1f - dist / pullRange);
      float sampledS = Math.max(0.3f, dist / 18f + 0.2f);
      float k = pull * dt / sampledS;
      // JOML div changes toC in place, so from here on it is the unit direction, also used for the
      // damage direction.
      e.velocity.fma(k, toC.div(dist));
      // Damping of 1.5 per second keeps the pull from building up endless speed.
      e.velocity.mul(1f - Math.min(1f, 1.5f * dt));
      // Inside 4 m the hole deals 55 damage per second, times intensity.
      if (dist < 4f)
        game.combat.damageMobCore(e, 55f * intensity * dt,
            new Vector3f(toC), 1.2f, true);
    }
    game.debris.swirl(p.position, 18f, 30f * dt);
    if (p.mass <= 0f) {
      // Implosion: at intensity 1 a 5.5 m blast for 320 damage; at 0.5 it is 4.125 m and 160.
      p.hidden = true;
      game.combat.explodeWithScale(new Vector3f(p.position),
          5.5f * (0.5f + 0.5f * intensity),
          320f * intensity, true, 1.2f * intensity);
      game.match.effects.spawnTwinHole(p.position, p.owner, intensity);
    }
    // Attribution is cleared so later damage is not credited to this hole.
    game.caster = null;
    game.casterId = -1;
  }

  /** Advances every orbital strike; only the authoritative side steers and deals damage. */
  void updateStrikes(float dt, boolean authoritative) {
    // Timeline by age: sky tear at first update, focus from 0.4 s, impact at 1.6 s, steering beam
    // until 4.6 s, then scorch and embers until removal at 12.6 s.
    visuals.scorch.tick(dt);
    for (OrbitalStrike strike : strikes) {
      float before = strike.age;
      strike.age += dt;
      float after = strike.age;
      // age starts at 0, so only the first update sees before == 0.
      if (before == 0f) startStrike(strike);
      visuals.onStrike(strike, before);
      // Each one-shot event checks that the threshold lies between before and after, so it fires
      // exactly once whatever the frame length.
      if (before < 0.4f && after >= 0.4f) game.playWorldSound(SoundEvent.GOD_FOCUS, strike.pos, 1f, 1f);
      if (after < 1.6f && after >= 0.4f) chargeFocus(strike, dt);
      if (before < 1.6f && after >= 1.6f) strikeImpact(strike, authoritative);
      if (after >= 1.6f && after < 4.6f) {
        if (authoritative) {
          steerStrike(strike, dt);
        } else {
          // Non-authoritative sides close a share min(1, 8 dt) of the gap each frame: about 13% at
          // 60 fps.
          strike.pos.set(strike.pos.x + (strike.target.x - strike.pos.x) * Math.min(1f, dt * 8f), strike.pos.y,
              strike.pos.z + (strike.target.z - strike.pos.z) * Math.min(1f, dt * 8f));
        }
        updateBeam(strike, dt, authoritative);
      }
      if (before < 4.6f && after >= 4.6f) scorchTrail(strike);
      if (after >= 4.6f) emitEmbers(strike);
    }
    strikes.removeIf(strike -> {
      // Strikes older than 12.6 s are removed, their loops stopped first.
      if (strike.age < 12.6f) return false;
      stopLoop(strike);
      return true;
    });
  }

  /** Fades from {@code min} near the camera to 1 at 20 m horizontal distance. */
  private float nearFade(Vector3f pos, float min) {
    float dx = game.cameraPos.x - pos.x;
    float dz = game.cameraPos.z - pos.z;
    // Horizontal distance d maps to (d - 4) / 16: min at 4 m or closer, 1 from 20 m, and at 12 m
    // halfway on the smoothstep curve.
    return min + (1f - min) * smoothstep(((float) Math.sqrt(dx * dx + dz * dz) - 4f) / 16f);
  }

  /** 1 at the camera, 0 at {@code range} and beyond. */
  private float proximity(Vector3f pos, float range) {
    // Uses full 3D distance; with range 140, a point 70 m away gives 0.5.
    return Math.clamp(1f - game.cameraPos.distance(pos) / range, 0f, 1f);
  }

  private void startStrike(OrbitalStrike strike) {
    // The sky tear sound comes from 45 m above the strike.
    game.playWorldSound(SoundEvent.GOD_SKY_TEAR, new Vector3f(strike.pos.x, strike.pos.y + 45f, strike.pos.z), 1f, 1f);
    game.shake += 0.5f * proximity(strike.pos, 140f);
  }

  private void chargeFocus(OrbitalStrike strike, float dt) {
    float focus = strike.phase(0.4f, 1.2f);
    // One to five particles per frame as focus rises, since this runs only while focus is below 1.
    int count = 1 + (int) (focus * 5f);
    for (int n = 0; n < count; n++) {
      double angle = game.random.nextDouble() * Math.PI * 2.0;
      float dist = 7f + game.random.nextFloat() * 9f;
      float ox = (float) Math.cos(angle) * dist;
      float oz = (float) Math.sin(angle) * dist;
      float ground = game.world.groundAt(strike.pos.x + ox, strike.pos.y + 6f, strike.pos.z + oz);
      // Spots with no ground or more than 8 m off the strike height use the strike height instead.
      if (ground < -100f || Math.abs(ground - strike.pos.y) > 8f) ground = strike.pos.y;
      float life = 0.7f + game.random.nextFloat() * 0.3f;
      // Horizontal speed of minus offset over lifetime carries each particle toward the centre
      // within its life.
      game.particles.spawn(strike.pos.x + ox, ground + 0.2f + game.random.nextFloat() * 0.6f, strike.pos.z + oz,
          -ox / life, 1.2f + focus * 2f, -oz / life,
          life, 0.25f + game.random.nextFloat() * 0.3f, game.random.nextInt(3) == 0 ? 16770720 : 15260864,
          game.random.nextInt(3) == 0 ? 1f : 0f, 0f, 0f);
    }
    game.debris.swirl(strike.pos, 16f, (6f + 20f * focus) * dt);
    // Shake grows with focus and nearness but never lowers shake set elsewhere.
    game.shake = Math.max(game.shake, 0.25f * focus * proximity(strike.pos, 90f));
  }

  /**
   * Sound, flash and particles play on every side; only the authoritative side blasts blocks and
   * deals damage.
   */
  private void strikeImpact(OrbitalStrike strike, boolean authoritative) {
    game.playWorldSound(SoundEvent.GOD_IMPACT, strike.pos, 1f, 1f);
    stopLoop(strike);
    // Any earlier loop is stopped first, so a strike owns at most one beam voice.
    strike.loop = game.audio.playLoop(SoundEvent.GOD_BEAM_LOOP, strike.pos.x, strike.pos.y, strike.pos.z, 1f, 1f, 0f, -1);
    game.flashAt(strike.pos, 45f, 1f);
    float near = proximity(strike.pos, 170f);
    // Shake grows with the square of nearness: 1.2 far away, up to 4.4 at the camera.
    game.shake += 1.2f + 3.2f * near * near;
    game.whiteout = Math.max(game.whiteout, (0.35f + 0.65f * near) * nearFade(strike.pos, 0.3f));
    game.tension += 6f * near;
    int block = game.world.getBlock(World.floor(strike.pos.x), World.floor(strike.pos.y) - 1, World.floor(strike.pos.z));
    // Air or non-solid blocks below the strike fall back to id 3 for the debris.
    if (block <= 0 || !World.isSolidId(block)) block = 3;
    game.debris.shatter(new Vector3f(strike.pos.x, strike.pos.y + 0.8f, strike.pos.z), 3.5f, 26f, block, 36);
    for (int i = 0; i < 120; i++) {
      double angle = i * Math.PI * 2.0 / 120.0;
      float speed = 24f + game.random.nextFloat() * 14f;
      game.particles.spawn(strike.pos.x, strike.pos.y + 0.4f, strike.pos.z, (float) Math.cos(angle) * speed,
          1.5f + game.random.nextFloat() * 3f, (float) Math.sin(angle) * speed, 0.9f,
          0.6f + game.random.nextFloat() * 0.5f, i % 4 == 0 ? 16773312 : 15260872,
          i % 4 == 0 ? 1f : 0f, 2f, 2.2f);
    }
    game.particles.burst(strike.pos.x, strike.pos.y + 1f, strike.pos.z, 90, 30f, 1.2f, 0.35f, 16770976, 1f, 12f);
    visuals.impact(strike.pos, 1.4f, strike.seed);
    visuals.glow(strike.pos, 1.2f);
    if (!authoritative) return;
    // Owned strikes use damage source 68, ownerless ones 66.
    game.damageSource = strike.owner >= 0 ? 68 : 66;
    Vector3f ground = new Vector3f(strike.pos.x, strike.pos.y - 0.5f, strike.pos.z);
    game.craters.blastBlocks(ground, 5f, 2);
    game.debris.blast(ground, ground, 5f, 22f, new Vector3f(0f, 10f, 0f), 80);
    beginStrikeAttack(strike);
    for (Enemy e : game.enemies) {
      if (e.dead) continue;
      float dist = e.position.distance(strike.pos);
      // Blast radius 24 m; at 12 m falloff 0.5 gives 100 damage and 21 m/s outward plus 14 m/s
      // upward.
      if (dist > 24f) continue;
      float falloff = 1f - dist / 24f;
      Vector3f dir = CombatResolver.horizontalDirectionTo(strike.pos, e.position);
      game.combat.damageMobCore(e, 40f + 120f * falloff, new Vector3f(dir).add(0f, 1f, 0f), 1.6f, strike.owner >= 0);
      e.velocity.fma(10f + 22f * falloff, dir).add(0f, 8f + 12f * falloff, 0f);
    }
    game.match.effects.fireTwinBeam(new Vector3f(strike.pos), strike.owner);
    // Caster and casterId are cleared once the blast and twin beam are done.
    endAttack();
  }

  /** Attributes the following hits to the strike's caster. */
  private void beginStrikeAttack(OrbitalStrike strike) {
    boolean owned = strike.owner >= 0;
    // A local owner leaves caster null; a remote owner is looked up by id.
    game.caster = game.net != null && owned && strike.owner != game.localId() ? game.net.find(strike.owner) : null;
    game.casterId = strike.owner;
    game.damageSource = owned ? 68 : 66;
    game.beginAttack();
  }

  private void endAttack() {
    game.caster = null;
    game.casterId = -1;
  }

  /** Moves the beam toward where its caster aims, never closer than 11 m to them. */
  private void steerStrike(OrbitalStrike strike, float dt) {
    // Ownerless strikes stay in place and neither update target nor send syncs.
    if (strike.owner < 0) return;
    Vector3f eye = null;
    Vector3f aim = null;
    // A dead caster leaves eye null: the beam stops moving but syncing still runs.
    if (strike.owner == game.localId()) {
      if (game.player.health > 0f) {
        eye = game.player.getEyePosition(new Vector3f());
        aim = game.player.getAimDirection(new Vector3f());
      }
    } else if (game.net != null) {
      RemotePlayer rp = game.net.find(strike.owner);
      if (rp != null && rp.health > 0f) {
        eye = rp.getEyePosition(new Vector3f());
        // Aim rebuilt from yaw and pitch; yaw 0 and pitch 0 give -Z.
        float cosPitch = (float) Math.cos(rp.pitch);
        aim = new Vector3f(cosPitch * (float) Math.sin(rp.yaw), -(float) Math.sin(rp.pitch),
            -cosPitch * (float) Math.cos(rp.yaw));
      }
    }
    if (eye != null) {
      // A ray that hits nothing within 200 m leaves the beam where it is this frame.
      World.RayHit hit = game.world.raycast(eye.x, eye.y, eye.z, aim.x, aim.y, aim.z, 200.0);
      if (hit != null) {
        float tx = eye.x + aim.x * (float) hit.distance();
        float tz = eye.z + aim.z * (float) hit.distance();
        float dx = tx - eye.x;
        float dz = tz - eye.z;
        float flat = (float) Math.sqrt(dx * dx + dz * dz);
        // Targets closer than 11 m horizontally are pushed out to 11 m; aiming straight down uses
        // the caster-to-beam direction instead.
        if (flat < 11f) {
          if (flat < 0.001f) {
            dx = strike.pos.x - eye.x;
            dz = strike.pos.z - eye.z;
            flat = Math.max(0.001f, (float) Math.sqrt(dx * dx + dz * dz));
          }
          tx = eye.x + dx / flat * 11f;
          tz = eye.z + dz / flat * 11f;
        }
        float mx = tx - strike.pos.x;
        float mz = tz - strike.pos.z;
        float moveDist = (float) Math.sqrt(mx * mx + mz * mz);
        // Top speed 3.5 m/s, with 0.3 m of dead zone: a target 10 m away moves the beam about
        // 0.058 m in a 1/60 s frame.
        float maxStep = 3.5f * dt;
        if (moveDist > 0.3f) {
          float scale = Math.min(maxStep, moveDist) / moveDist;
          strike.pos.x += mx * scale;
          strike.pos.z += mz * scale;
        }
      }
    }
    // Keeps target equal to pos on the authoritative side, so its value matches what peers
    // receive.
    strike.target.set(strike.pos);
    strike.syncTick -= dt;
    // Sends at most every 0.1 s and only after the beam moved more than 0.1 m (0.01 squared) since
    // the last send.
    if (game.isNetworked() && strike.syncTick <= 0f && strike.lastSynced.distanceSquared(strike.pos) > 0.01f) {
      strike.syncTick = 0.1f;
      strike.lastSynced.set(strike.pos);
      game.net.sendEvent(64, strike.pos, strike.owner);
    }
  }

  private void updateBeam(OrbitalStrike strike, float dt, boolean authoritative) {
    // Probes from 30 m above the higher of topY and the beam's height, so raised ground passed
    // earlier is still found.
    float ground = game.world.groundAt(strike.pos.x, Math.max(strike.topY, strike.pos.y) + 30f, strike.pos.z);
    // No ground means floorY; otherwise ground is kept no lower than floorY - 1.
    strike.groundY = ground < -100f ? strike.floorY : Math.max(ground, strike.floorY - 1f);
    strike.topY = Math.max(strike.topY, strike.groundY);
    // The pattern test also skips a null loop.
    if (strike.loop instanceof Voice voice) {
      voice.setPosition(strike.pos.x, strike.groundY + 1f, strike.pos.z);
    }
    strike.trailTick -= dt;
    // One trail sample every 0.2 s, so the 3 s beam phase adds about 15 points.
    if (strike.trailTick <= 0f) {
      strike.trailTick = 0.2f;
      // Doubles the array when the next pair would not fit.
      if (strike.trailCount * 2 + 2 > strike.trail.length) {
        strike.trail = Arrays.copyOf(strike.trail, strike.trail.length * 2);
      }
      strike.trail[strike.trailCount * 2] = strike.pos.x;
      strike.trail[strike.trailCount * 2 + 1] = strike.pos.z;
      strike.trailCount++;
    }
    Vector3f base = new Vector3f(strike.pos.x, strike.groundY, strike.pos.z);
    float near = proximity(base, 160f);
    // Shake near the beam is held at 0.35 or more, up to 1.25 at the camera.
    game.shake = Math.max(game.shake, 0.35f + 0.9f * near);
    // Five sparks per frame burst outward from a 2.5 m ring at the beam's foot.
    for (int i = 0; i < 5; i++) {
      double angle = game.random.nextDouble() * Math.PI * 2.0;
      float speed = 6f + game.random.nextFloat() * 12f;
      game.particles.spawn(base.x + (float) Math.cos(angle) * 2.5f, base.y + 0.4f,
          base.z + (float) Math.sin(angle) * 2.5f, (float) Math.cos(angle) * speed, 6f + game.random.nextFloat() * 12f,
          (float) Math.sin(angle) * speed, 0.9f, 0.22f + game.random.nextFloat() * 0.2f,
          game.random.nextBoolean() ? 16756784 : 16738328, 1f, 20f, 0.4f);
    }
    // Three particles per frame rise in a column 3.6 to 5.1 m out from the centre.
    for (int i = 0; i < 3; i++) {
      double angle = game.random.nextDouble() * Math.PI * 2.0;
      float dist = 3.6f + game.random.nextFloat() * 1.5f;
      game.particles.spawn(base.x + (float) Math.cos(angle) * dist, base.y + game.random.nextFloat() * 20f,
          base.z + (float) Math.sin(angle) * dist, 0f, 14f + game.random.nextFloat() * 16f, 0f, 0.7f, 0.3f,
          game.random.nextBoolean() ? 16774352 : 16765024, 1f, 0f, 0.3f);
    }
    // One frame in three adds a slow particle at topY, 5 to 9 m out.
    if (game.random.nextInt(3) == 0) {
      double angle = game.random.nextDouble() * Math.PI * 2.0;
      float dist = 5f + game.random.nextFloat() * 4f;
      game.particles.spawn(base.x + (float) Math.cos(angle) * dist, strike.topY + 0.5f,
          base.z + (float) Math.sin(angle) * dist, (float) Math.cos(angle) * 2f, 3f, (float) Math.sin(angle) * 2f,
          1.8f, 0.6f + game.random.nextFloat() * 0.5f, 14209220, 0f, -1.2f, 0.6f);
    }
    game.debris.scorch(base, 9f, 10f * dt);
    // Everything below changes the world or deals damage, so only the authoritative side runs it.
    if (!authoritative) return;
    strike.damageTick -= dt;
    // Beam damage every 0.1 s, independent of frame rate.
    if (strike.damageTick <= 0f) {
      strike.damageTick = 0.1f;
      beamDamage(strike);
    }
    strike.craterTick -= dt;
    // Craters every 0.2 s, only where ground was found, centred no lower than floorY + 1.65.
    if (strike.craterTick <= 0f && ground > -100f) {
      strike.craterTick = 0.2f;
      Vector3f crater = new Vector3f(strike.pos.x, Math.max(ground - 0.6f, strike.floorY + 1.65f), strike.pos.z);
      // Blasts are skipped unless floor(y - 3.3) is above 3: a crater at y 6 gives floor(2.7) = 2
      // and is skipped.
      if (World.floor(crater.y - 3.3f) > 3) {
        game.damageSource = strike.owner >= 0 ? 68 : 66;
        game.craters.blastBlocks(crater, 3.3f + 0.3f * game.random.nextFloat(), 3);
        game.debris.blast(crater, new Vector3f(crater.x, ground, crater.z), 3.8f, 15f,
            new Vector3f(0f, 11f, 0f), 16);
      }
    }
  }

  private void beamDamage(OrbitalStrike strike) {
    boolean owned = strike.owner >= 0;
    beginStrikeAttack(strike);
    for (Enemy e : game.enemies) {
      if (e.dead) continue;
      // Range is measured horizontally; height is checked separately against groundY - 4 and
      // ceilingY.
      float dist = new Vector3f(e.position.x, 0f, e.position.z).distance(strike.pos.x, 0f, strike.pos.z);
      if (dist > 15f + e.body.radius || e.position.y > strike.ceilingY || e.position.y < strike.groundY - 4f) continue;
      Vector3f dir = CombatResolver.horizontalDirectionTo(strike.pos, e.position);
      // Core within 4.5 m plus body radius: 90 to 200 damage and a fixed push, then the outer
      // rules are skipped.
      if (dist < 4.5f + e.body.radius) {
        float falloff = 1f - Math.min(1f, dist / (4.5f + e.body.radius));
        game.combat.damageMobCore(e, 90f + 110f * falloff, new Vector3f(dir).add(0f, 1f, 0f), 1.6f, owned);
        e.velocity.fma(6f, dir).add(0f, 6f, 0f);
        continue;
      }
      // edge is 1 at 4.5 m and 0 at 15 m; at 9.75 m it is 0.5, which gives no damage (past 9 m)
      // but a push of 8 m/s outward and 5 m/s up.
      float edge = Math.max(0f, 1f - (dist - 4.5f) / 10.5f);
      if (dist < 9f + e.body.radius) {
        game.combat.damageMobCore(e, 25f + 35f * edge, new Vector3f(dir).add(0f, 1f, 0f), 1.6f, owned);
      }
      e.velocity.fma(4f + 8f * edge, dir).add(0f, 3f + 4f * edge, 0f);
    }
    // Only owned strikes knock the boss back, and only within 30 m below ground up to the ceiling.
    if (owned && game.boss.active && game.boss.activeBoss != null) {
      Vector3f bossPos = game.boss.getPosition(new Vector3f());
      if (bossPos.y < strike.ceilingY && bossPos.y > strike.groundY - 30f) {
        game.boss.knockback(new Vector3f(strike.pos.x, bossPos.y, strike.pos.z), 8f, 75f);
      }
    }
    if (game.pvpMode) {
      for (Game.TrackedEntity opponent : game.opponents) {
        // The strike's own owner is skipped in PvP.
        if (opponent.id() == strike.owner) continue;
        float dist = new Vector3f(opponent.position().x, 0f, opponent.position().z).distance(strike.pos.x, 0f, strike.pos.z);
        if (dist < 9f) {
          // Damage source 92 is set for each opponent hit and set to -1 right after it.
          game.damageSource = 92;
          game.combat.applyDamageTo(opponent.id(), 8f + 14f * (1f - dist / 9f),
              CombatResolver.horizontalDirectionTo(strike.pos, opponent.position()).mul(5f).add(0f, 6f, 0f), strike.owner, strike.pos);
          game.damageSource = -1;
        }
      }
    }
    endAttack();
  }

  /** Marks the exposed solid blocks along the beam's path as scorched. */
  private void scorchTrail(OrbitalStrike strike) {
    // The beam loop stops once the steering window ends.
    stopLoop(strike);
    game.playWorldSound(SoundEvent.GOD_AFTER, new Vector3f(strike.pos.x, strike.groundY, strike.pos.z), 1f, 1f);
    // A strike with no trail samples still scorches around its final position.
    if (strike.trailCount == 0) {
      strike.trail[0] = strike.pos.x;
      strike.trail[1] = strike.pos.z;
      strike.trailCount = 1;
    }
    float radius = 5.7f;
    // Bounding box of the trail, widened by the 5.7 m radius, limits which columns are scanned.
    float minX = Float.MAX_VALUE;
    float maxX = -Float.MAX_VALUE;
    float minZ = Float.MAX_VALUE;
    float maxZ = -Float.MAX_VALUE;
    for (int i = 0; i < strike.trailCount; i++) {
      minX = Math.min(minX, strike.trail[i * 2]);
      maxX = Math.max(maxX, strike.trail[i * 2]);
      minZ = Math.min(minZ, strike.trail[i * 2 + 1]);
      maxZ = Math.max(maxZ, strike.trail[i * 2 + 1]);
    }
    World world = game.world;
    int x0 = World.floor(minX - radius);
    int x1 = World.floor(maxX + radius);
    int z0 = World.floor(minZ - radius);
    int z1 = World.floor(maxZ + radius);
    // Height range is max(1, floorY - 2) up to topY + 3.
    int yMin = Math.max(1, World.floor(strike.floorY - 2f));
    int yMax = World.floor(strike.topY + 3f);
    float[] cells = new float[1024];
    int count = 0;
    for (int x = x0; x <= x1; x++) {
      for (int z = z0; z <= z1; z++) {
        float cx = World.floor(x);
        float cz = World.floor(z);
        float nearest = Float.MAX_VALUE;
        for (int t = 0; t < strike.trailCount; t++) {
          float dx = cx - strike.trail[t * 2];
          float dz = cz - strike.trail[t * 2 + 1];
          nearest = Math.min(nearest, dx * dx + dz * dz);
        }
        float dist = (float) Math.sqrt(nearest);
        if (dist > radius) continue;
        // A block counts if it is solid, opaque and not liquid, and has air above it or on one of
        // its four sides; the 1400 cap ends every later column scan too once reached.
        for (int y = yMin; y <= yMax && count < 1400; y++) {
          int block = world.getBlock(x, y, z);
          if (block != 0 && World.isSolidId(block) && !TileTypes.transparent[block] && !TileTypes.liquid[block]
              && (world.getBlock(x, y + 1, z) == 0 || world.getBlock(x + 1, y, z) == 0 || world.getBlock(x - 1, y, z) == 0
              || world.getBlock(x, y, z + 1) == 0 || world.getBlock(x, y, z - 1) == 0)) {
            // Starts at 256 cells and doubles as needed.
            if (count * 4 + 4 > cells.length) {
              cells = Arrays.copyOf(cells, cells.length * 2);
            }
            // Alpha is 0.45, plus up to 0.35 by depth below topY over 9 m, plus up to 0.3 by
            // closeness to the trail, plus a hash jitter of ±0.075, clamped to 0.2..1.
            float alpha = Math.clamp(0.45f
                + 0.35f * Math.clamp((strike.topY - World.floor(y)) / 9f, 0f, 1f)
                + 0.3f * (1f - dist / radius) + 0.15f * (ChunkUtil.unitFloat(ChunkUtil.hash(x, y, z), 5) - 0.5f), 0.2f, 1f);
            cells[count * 4] = World.floor(x);
            cells[count * 4 + 1] = World.floor(y);
            cells[count * 4 + 2] = World.floor(z);
            cells[count * 4 + 3] = alpha;
            visuals.scorch.mark(x, y, z, alpha);
            count++;
          }
        }
      }
    }
    strike.scorched = cells;
    strike.scorchedCount = count;
    game.shake += 0.4f * proximity(strike.pos, 80f);
  }

  /** Remaining glow of the scorched ground, from 1 at 4.6 s down to 0 at 12.6 s. */
  static float afterglow(OrbitalStrike strike) {
    // t runs from 0 at 4.6 s to 1 at 12.6 s; at t 0.5 the glow is 0.5 * 0.75 = 0.375.
    float t = Math.clamp((strike.age - 4.6f) / 8f, 0f, 1f);
    return (1f - t) * (1f - t * 0.5f);
  }

  private void emitEmbers(OrbitalStrike strike) {
    if (strike.scorchedCount == 0) return;
    float glow = afterglow(strike);
    // Chance 0.35 + 0.9 glow of emitting (certain once glow reaches about 0.72), two embers while
    // glow is above 0.5.
    int count = game.random.nextFloat() < 0.35f + 0.9f * glow ? glow > 0.5f ? 2 : 1 : 0;
    for (int n = 0; n < count; n++) {
      // Picks a random recorded cell; each cell takes four floats.
      int idx = game.random.nextInt(strike.scorchedCount) * 4;
      float x = strike.scorched[idx];
      float y = strike.scorched[idx + 1] + 0.4f;
      float z = strike.scorched[idx + 2];
      game.particles.spawn(x, y, z, (game.random.nextFloat() - 0.5f) * 0.8f, 2.2f + game.random.nextFloat() * 1.8f,
          (game.random.nextFloat() - 0.5f) * 0.8f, 1.8f + game.random.nextFloat() * 1.2f, 0.3f + game.random.nextFloat() * 0.45f,
          game.random.nextBoolean() ? 11840674 : 10261900, 0f, -0.9f, 0.5f);
      // An extra bright spark, with a chance of 0.6 times glow.
      if (game.random.nextFloat() < glow * 0.6f) {
        game.particles.spawn(x, y, z, (game.random.nextFloat() - 0.5f) * 2f, 3f + game.random.nextFloat() * 4f,
            (game.random.nextFloat() - 0.5f) * 2f, 1.1f, 0.14f, game.random.nextBoolean() ? 16752688 : 16736272, 1f,
            -1.5f, 0.3f);
      }
    }
  }

  void impactTitan(Vector3f at, int caster) {
    // Full-power slam, the one used by casts and network events.
    slamTitan(at, caster, 1f);
  }

  /** Titan landing: crater, damage and knockback around {@code at}, scaled by {@code power}. */
  void slamTitan(Vector3f at, int caster, float power) {
    // Credits damage to the caster, looking up remote casters by id.
    game.caster = game.net != null && caster != game.localId() ? game.net.find(caster) : null;
    game.casterId = caster;
    game.damageSource = 68;
    game.beginAttack();
    // Crater radius 4 * (0.5 + 0.5 power): 4 at full power, 3 at power 0.5.
    game.craters.blastBlocks(at, 4f * (0.5f + 0.5f * power), 2);
    // The ring visual is shown only at full power or above.
    if (power >= 1f) {
      visuals.ring(new Vector3f(at).add(0f, 0.4f, 0f), 5.5f, 2.2f);
    }
    // 15 m times the caster's slam scale times 0.55 + 0.45 power.
    float radius = 15f * game.match.effects.getSlamRadiusScale(caster) * (0.55f + 0.45f * power);
    game.match.effects.applyAftershock(at, caster, power);
    for (Enemy e : game.enemies) {
      if (e.dead) continue;
      float dist = e.position.distance(at);
      if (dist > radius) continue;
      float falloff = 1f - dist / radius;
      Vector3f dir = CombatResolver.directionTo(at, e.position);
      // Damage (120 + 420 falloff) * power: at half the radius and full power, 330.
      game.combat.damageMobCore(e, (120f + 420f * falloff) * power, dir, 1.6f, true);
      e.velocity.fma(26f * falloff, dir).add(0f, 16f * falloff, 0f);
    }
    // In PvP each opponent but the caster takes up to 70 damage and an 18 m/s push away plus 10
    // up.
    if (game.pvpMode) {
      for (Game.TrackedEntity opponent : game.opponents) {
        if (opponent.id() == caster) continue;
        float dist = opponent.position().distance(at);
        if (dist < radius) {
          game.combat.applyDamageTo(opponent.id(), 70f * (1f - dist / radius),
              new Vector3f(opponent.position()).sub(at).normalize(18f).add(0f, 10f, 0f), caster, at);
        }
      }
    }
    game.shockwaves.spawn(at, 5f, 1f);
    game.playSoundAt(SoundEvent.ULT_TITAN_IMPACT, at, 1f, 1f);
    // Peers receive TITAN as event 3, and onNetEvent only plays titanImpactFx for it, so the
    // damage runs only here.
    if (game.isNetworked()) game.net.sendEvent(UltimateType.TITAN.ordinal(), at, caster);
    titanImpactFx(at, caster);
    game.caster = null;
    game.casterId = -1;
  }

  /**
   * Only visuals, debris and particles; no damage, which is why onNetEvent can call it directly.
   */
  void titanImpactFx(Vector3f at, int caster) {
    visuals.titanImpact(caster, at);
    game.debris.ring(at, 4f, 17f, null, 80);
    // 90 particles at 4° steps form a fast ring; every third one uses the other colour and flag.
    for (int i = 0; i < 90; i++) {
      double angle = i * Math.PI * 2.0 / 90.0;
      game.particles.spawn(at.x, at.y + 0.3f, at.z, (float) Math.cos(angle) * 26f, 2f,
          (float) Math.sin(angle) * 26f, 0.6f, 0.5f, i % 3 == 0 ? 16764992 : 14209216,
          i % 3 == 0 ? 1f : 0f, 6f, 3f);
    }
  }

  private static float smoothstep(float t) {
    float c = Math.clamp(t, 0f, 1f);
    // 3c² - 2c³ on the clamped input: 0.25 gives 0.15625 and 0.5 gives 0.5.
    return c * c * (3f - 2f * c);
  }

  /** Draws the spinning shells of singularities still in flight. */
  void renderVortices() {
    // Visual state is reset each frame before drawing.
    visuals.reset();
    for (Projectile p : game.projectiles) {
      // Only kind 4 projectiles still flying are drawn; anchored ones are skipped.
      if (p.hidden || p.kind != 4 || p.visible) continue;
      // The throat swells and shrinks between 0.51 and 0.69 at 20 radians per second.
      float throat = 0.6f * (1f + 0.15f * (float) Math.sin(game.time * 20f));
      game.blockRenderer.addBox(p.position.x, p.position.y, p.position.z,
          throat, throat, throat, game.time * 4f, 0.02f, 0f, 0.05f, 0.3f);
      // Two flat shells, one per axis, spin in opposite directions around the core.
      game.blockRenderer.addBox(p.position.x, p.position.y, p.position.z,
          throat * 1.35f, throat * 0.12f, throat * 1.35f, -game.time * 6f, 0.7f, 0.35f, 1.0f, 1.0f);
      game.blockRenderer.addBox(p.position.x, p.position.y, p.position.z,
          throat * 0.12f, throat * 1.35f, throat * 1.35f, game.time * 5f, 0.7f, 0.35f, 1.0f, 1.0f);
    }
  }

  // Whether an ultimate of the local player is running (overdrive, titan leap or a strike)
  boolean isActive() {
    // Strikes count whoever owns them, since any entry in the list keeps this true.
    return overdriveTime > 0f || titanActive || !strikes.isEmpty();
  }
}
