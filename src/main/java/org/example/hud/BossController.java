/*
 * Runs the boss encounter: it picks one of four pre-built boss instances per fight, spawns it with
 * party- and wave-scaled health, and follows it through intro, fight, stagger, recover and dead
 * states. update handles fight logic such as the stagger timeout and debug triggers. tick advances
 * the finisher, death sequence and aftermath camera each frame and feeds the boss a delta slowed
 * by the finisher. Only one boss is active at a time; activeBoss and active together gate most
 * calls, and bossPos mirrors the boss position after each step. writeState and readState carry the
 * active boss over the network in one fixed field order, and getCamera and render pick between the
 * sub-controllers by priority.
 */
package org.example.hud;

import org.example.Localization;
import org.example.portmap.PacketReader;
import org.example.portmap.PacketWriter;
import org.example.render.Canvas;
import org.joml.Vector3f;

final class BossController {
   /**
    * State codes compared against BossBase.getState; the setState(2) and setState(4) calls below
    * use the raw values of STATE_STAGGERED and STATE_DEAD.
    */
   static final int STATE_INTRO = 0;
   static final int STATE_FIGHT = 1;
   static final int STATE_STAGGERED = 2;
   static final int STATE_RECOVER = 3;
   static final int STATE_DEAD = 4;
   static final float SLOW_MOTION_SCALE = 0.15F;

   /**
    * Declaration order matters: ordinal() indexes the bosses array built in the constructor and is
    * the byte sent by writeState, so reordering or inserting constants changes which boss spawns
    * and what peers decode.
    */
   static enum BossType {
      JOTUNN("jotunn", 7009535, 90),
      FENRIR("fenrir", 16765514, 122),
      SURTR("surtr", 16742942, 123),
      NIDHOGG("nidhogg", 8257434, 124);

      final String key;
      final int color;
      final int cause;

      private BossType(String key, int color, int cause) {
         this.key = key;
         this.color = color;
         this.cause = cause;
      }

      String getNameKey() {
         return "boss.name." + this.key;
      }

      /**
       * Same result as getNameKey, e.g. boss.name.fenrir for FENRIR.
       */
      String nameKey() {
         return getNameKey();
      }
   }

   /**
    * Debug overrides read once at class load from system properties; the tick-count ones use -1
    * for off and fire only on the one tick that equals them.
    */
   private static final String bossOverride = System.getProperty("cragnarok.boss");
   private static final float bossHpScale = Float.parseFloat(System.getProperty("cragnarok.bossHp", "1"));
   private static final int staggerAt = Integer.getInteger("cragnarok.bossStagger", -1);
   private static final int killAt = Integer.getInteger("cragnarok.bossKill", -1);
   private static final int wingsAt = Integer.getInteger("cragnarok.bossWings", -1);
   static final boolean autoFinish = Boolean.getBoolean("cragnarok.autoFinish");
   /**
    * Parsed bossCam override, null when the property is unset; passed to resolveCamera in
    * getCamera.
    */
   private static final float[] camOverride = parseCamera(System.getProperty("cragnarok.bossCam"));
   /**
    * update and inRange use the literals 22.0F and 13.0F directly, so changing these constants
    * alone changes nothing.
    */
   static final float FIGHT_TIMEOUT = 22.0F;
   static final float ENGAGE_RANGE = 13.0F;
   final Game world;
   final JotunnBoss jotunnBoss;
   final FenrirBoss fenrirBoss;
   final SurtrBoss surtrBoss;
   final NidhoggBoss nidhoggBoss;
   /**
    * The same four instances as the fields above, in BossType order, so bossFor can index by
    * ordinal.
    */
   private final BossBase[] bosses;
   BossBase activeBoss;
   boolean active;
   final Vector3f bossPos = new Vector3f();
   /**
    * attackPhase and attackFlag hold the segment index and hit mode from the last rayDistance call
    * that met a living boss.
    */
   int attackPhase;
   boolean attackFlag;
   final FinisherController finisher;
   final BossDefeat deathSequence;
   final BossCamera aftermath;
   /**
    * Seconds spent continuously staggered; cleared whenever the boss leaves that state.
    */
   private float fightTimer;
   private boolean autoStarted;
   /**
    * wasActive holds the previous tick's value of active so tick can detect a fight starting;
    * lastState is the last seen boss state, -1 for none.
    */
   private boolean wasActive;
   private int lastState = -1;
   private int fightCount;
   private BossStuckTracker hudRenderer;
   private BossObstacle effectsRenderer;

   BossController(Game world) {
      super();
      this.world = world;
      this.jotunnBoss = new JotunnBoss(world);
      this.fenrirBoss = new FenrirBoss(world);
      this.surtrBoss = new SurtrBoss(world);
      this.nidhoggBoss = new NidhoggBoss(world);
      this.bosses = new BossBase[]{this.jotunnBoss, this.fenrirBoss, this.surtrBoss, this.nidhoggBoss};
      this.finisher = new FinisherController(world);
      this.deathSequence = new BossDefeat(world);
      this.aftermath = new BossCamera(world);
   }

   private BossBase bossFor(BossType type) {
      return this.bosses[type.ordinal()];
   }

   /**
    * A recognised override wins, and an unrecognised one falls through. Next the economy's wave
    * event decides, and failing that bosses rotate every five waves: wave 12 gives 12/5-1 = 1
    * (FENRIR), wave 25 gives 4 % 4 = 0 (JOTUNN), and any wave below 10 gives 0.
    */
   BossType pickBoss(int wave) {
      if (bossOverride != null) {
         BossType[] types = BossController.BossType.values();

         for(BossType type : types) {
            if (type.name().equalsIgnoreCase(bossOverride.trim())) {
               return type;
            }
         }
      }

      BossType selected = this.world.run.economy.getWaveEvent(wave);
      if (selected != null) {
         return selected;
      } else {
         int index = Math.max(0, wave / 5 - 1);
         return BossController.BossType.values()[index % BossController.BossType.values().length];
      }
   }

   /**
    * Full teardown: deactivates all four bosses, not only the active one, and also resets the
    * death sequence and fight timer, which discard leaves as they are. autoStarted is not cleared,
    * so the tick-based auto start happens at most once per controller.
    */
   void reset() {
      for(BossBase boss : this.bosses) {
         boss.deactivate();
      }

      this.activeBoss = null;
      this.active = false;
      this.wasActive = false;
      this.lastState = -1;
      this.fightTimer = 0.0F;
      this.finisher.reset();
      this.deathSequence.reset();
      this.aftermath.deactivate();
   }

   /**
    * True only while the active boss is a JotunnBoss whose given limb is alive; false for every
    * other boss type.
    */
   boolean isPhaseActive(int limb) {
      return this.activeBoss instanceof JotunnBoss && ((JotunnBoss)this.activeBoss).isLimbAlive(limb);
   }

   boolean isFighting() {
      return this.active && this.activeBoss != null && !this.activeBoss.dead && this.activeBoss.getState() != STATE_DEAD;
   }

   /**
    * -1 means no boss or no fight in progress; otherwise one of the STATE_ codes.
    */
   int getState() {
      return this.activeBoss == null ? -1 : (this.active ? this.activeBoss.getState() : -1);
   }

   /**
    * Falls back to the Jotunn key before any boss has been chosen.
    */
   String getBossName() {
      return this.activeBoss == null ? "boss.name.jotunn" : this.activeBoss.type.getNameKey();
   }

   void startFight() {
      this.start(this.pickBoss(this.world.wave));
   }

   /**
    * Does nothing while a fight is active or during an interlude or cutscene, so restart and
    * repeated startFight calls are ignored mid-fight. The spawn begins at
    * spawns.randomPoint(24.0F) and is then moved to a spot BossAi finds for this boss.
    */
   void start(BossType type) {
      if (!this.active && !this.world.isInterlude() && !this.world.inCutscene()) {
         this.activeBoss = this.bossFor(type);
         // Each extra party member adds 60% HP. A party of 3 gives 1 + 0.6 * 2 = 2.2, then the
         // property scale and the mission's wave scale apply. With no party the base is 1.
         float hp = (this.world.party == null ? 1.0F : 1.0F + 0.6F * (float)(this.world.party.count() - 1)) * bossHpScale * this.world.run.economy.getSpawnScale(this.world.wave);
         Vector3f spawn = BossAi.findSafeSpot(this.world, this.activeBoss, this.world.spawns.randomPoint(24.0F));
         this.activeBoss.spawnAt(spawn, hp);
         this.activeBoss.hpScale = hp;
         this.fightTimer = 0.0F;
         this.active = true;
         ++this.fightCount;
         this.bossPos.set(this.activeBoss.pos);
      }
   }

   /**
    * Like start, but spawns near the given position and multiplies health by hpScale: a party of 2
    * with hpScale 0.5 gives 1.6 * 0.5 = 0.8 before the property and wave scales.
    */
   void startAt(Vector3f position, BossType type, float hpScale) {
      if (!this.active && !this.world.isInterlude() && !this.world.inCutscene()) {
         this.activeBoss = this.bossFor(type);
         float hp = (this.world.party == null ? 1.0F : 1.0F + 0.6F * (float)(this.world.party.count() - 1)) * bossHpScale * this.world.run.economy.getSpawnScale(this.world.wave) * hpScale;
         Vector3f spawn = BossAi.findSafeSpot(this.world, this.activeBoss, position);
         this.activeBoss.spawnAt(spawn, hp);
         this.activeBoss.hpScale = hp;
         this.fightTimer = 0.0F;
         this.active = true;
         ++this.fightCount;
         this.bossPos.set(this.activeBoss.pos);
      }
   }

   /**
    * Fight logic, separate from tick: handles auto start, debug triggers, death completion and the
    * stagger timer, and calls the boss's own update unless a finisher is running.
    */
   void update(float delta) {
      if (BossObstacle.ENABLED) {
         if (this.effectsRenderer == null) {
            this.effectsRenderer = new BossObstacle(this.world);
         }

         this.effectsRenderer.update();
      }

      if (BossStuckTracker.enabled) {
         if (this.hudRenderer == null) {
            this.hudRenderer = new BossStuckTracker(this.world);
         }

         this.hudRenderer.update(delta);
      }

      if (!this.active) {
         // Starts a fight once tickCount reaches JotunnBoss.AIM_TEST_PART, if that is
         // non-negative; autoStarted stops it from repeating.
         if (JotunnBoss.AIM_TEST_PART >= 0 && this.world.tickCount >= JotunnBoss.AIM_TEST_PART && !this.autoStarted && !this.world.inCutscene()) {
            this.autoStarted = true;
            this.startFight();
         }

      } else if (this.activeBoss == null) {
         // An active flag with no boss behind it is cleared.
         this.active = false;
      } else {
         // The equality tests make each debug hook fire on a single tick; the stagger hook only
         // acts from STATE_FIGHT.
         if (staggerAt >= 0 && this.world.tickCount == staggerAt && this.activeBoss.getState() == STATE_FIGHT) {
            this.triggerStagger();
         }

         if (killAt >= 0 && this.world.tickCount == killAt && this.activeBoss.getState() != STATE_DEAD) {
            this.kill(null);
         }

         if (wingsAt >= 0 && this.world.tickCount == wingsAt && this.activeBoss instanceof NidhoggBoss) {
            NidhoggBoss nidhogg = (NidhoggBoss)this.activeBoss;
            nidhogg.tryWingBreak();
         }

         // A dead boss stays active until the death sequence reports finished, so it plays out;
         // then keepTicking is cleared so tick stops advancing it.
         if (this.activeBoss.getState() == STATE_DEAD) {
            if (this.deathSequence.isFinished()) {
               this.active = false;
               this.activeBoss.keepTicking = false;
            }
         } else if (!this.finisher.isActive()) {
            this.activeBoss.update(delta);
            // fightTimer only grows during stagger. With autoFinish, the local player's finisher
            // is tried on each step after 1.2 s; otherwise a boss staggered for over 22 s is
            // killed outright.
            if (this.activeBoss.getState() == STATE_STAGGERED) {
               this.fightTimer += delta;
               if (autoFinish && this.fightTimer > 1.2F) {
                  this.finisher.tryStart(this.world.getLocalPlayerId(), this.activeBoss);
               } else if (this.fightTimer > 22.0F) {
                  this.kill(null);
               }
            } else {
               this.fightTimer = 0.0F;
            }
         }

         this.bossPos.set(this.activeBoss.pos);
      }
   }

   /**
    * Jotunn has its own stagger method; other bosses are set straight to STATE_STAGGERED (2).
    */
   void triggerStagger() {
      if (this.activeBoss instanceof JotunnBoss) {
         ((JotunnBoss)this.activeBoss).stagger();
      } else {
         this.activeBoss.setState(2);
      }

   }

   /**
    * The result of finisher.tryStart is not used, so true only means the player was in range
    * outside an interlude.
    */
   boolean tryHit(int playerId, Vector3f position) {
      if (this.inRange(position) && !this.world.isInterlude()) {
         this.finisher.tryStart(playerId, this.activeBoss);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Only a staggered boss can be reached, with no finisher running and no cutscene. Distance is
    * horizontal (x and z only), and range grows with boss size: radius 8 gives 13 + 8 * 0.25 = 15
    * units.
    */
   boolean inRange(Vector3f position) {
      return this.active && this.activeBoss != null && this.activeBoss.getState() == STATE_STAGGERED && !this.finisher.isActive() && !this.world.inCutscene() ? Math.hypot((double)(position.x - this.activeBoss.pos.x), (double)(position.z - this.activeBoss.pos.z)) < (double)(13.0F + this.activeBoss.getRadius() * 0.25F) : false;
   }

   /**
    * Ignored once the boss is dead, so score and kills are awarded once per fight. Score is 5000
    * per wave, with wave 0 counted as 1: wave 6 adds 30000. A null deathPos starts the death
    * sequence at the boss center.
    */
   void kill(Vector3f deathPos) {
      if (this.activeBoss != null && this.activeBoss.getState() != STATE_DEAD) {
         this.activeBoss.setState(4);
         this.world.score += 5000 * Math.max(1, this.world.wave);
         ++this.world.kills;
         this.world.spawns.finish();
         this.world.showBanner(Localization.encodeTemplate("banner.bossFelled", Localization.rawText(this.activeBoss.type.getNameKey())), false);
         this.beginDeath(deathPos);
      }
   }

   /**
    * isActiveFor keeps repeated calls from restarting the sequence for the same boss; the last
    * argument is true only when an explicit death position was given.
    */
   void beginDeath(Vector3f deathPos) {
      if (this.activeBoss != null && !this.deathSequence.isActiveFor(this.activeBoss)) {
         this.deathSequence.start(this.activeBoss, deathPos != null ? deathPos : this.activeBoss.getCenter(new Vector3f()), deathPos != null);
      }
   }

   /**
    * Delegates to start, so it has no effect while a fight is active.
    */
   void restart(BossType type) {
      this.start(type);
   }

   /**
    * Lighter than reset: deactivates only the active boss and leaves the death sequence and fight
    * timer untouched.
    */
   void discard() {
      if (this.activeBoss != null) {
         this.activeBoss.deactivate();
      }

      this.activeBoss = null;
      this.active = false;
      this.wasActive = false;
      this.lastState = -1;
      this.finisher.reset();
      this.aftermath.deactivate();
   }

   void killIfActive() {
      if (this.active && this.activeBoss != null) {
         this.kill(null);
      }
   }

   /**
    * Returns false before asking the boss when there is no fight or a finisher is running. On
    * success the HUD gets an indicator at a copy of bossPos, with strength power * 0.5.
    */
   boolean tryAbility(int ability, float power, boolean flag) {
      boolean used = this.active && this.activeBoss != null && !this.finisher.isActive() && this.activeBoss.tryAbility(ability, power, flag);
      if (used) {
         if (this.world.hud != null) this.world.hud.addIndicator(new Vector3f(this.bossPos), power * 0.5F);
      }

      return used;
   }

   void knockback(Vector3f origin, float strength, float lift) {
      if (this.active && this.activeBoss != null && !this.finisher.isActive()) {
         this.activeBoss.knockback(origin, strength, lift, this.activeBoss instanceof JotunnBoss ? 5 : 8);
      }
   }

   /**
    * Returns -1 when there is no living boss. attackPhase and attackFlag are refreshed from the
    * boss after its ray test, so callers should read them right after this call.
    */
   float rayDistance(Vector3f origin, Vector3f direction, float maxDistance, float radius) {
      if (this.active && this.activeBoss != null && this.activeBoss.getState() != STATE_DEAD) {
         float distance = this.activeBoss.rayDistance(origin, direction, maxDistance, radius);
         this.attackPhase = this.activeBoss.segmentIndex;
         this.attackFlag = this.activeBoss.hitMode;
         return distance;
      } else {
         return -1.0F;
      }
   }

   /**
    * Layout: a present flag, then, only when present, the type ordinal byte, the boss state, a
    * companion flag and the companion state. readState consumes the same fields in the same order.
    */
   void writeState(PacketWriter writer) {
      writer.writeBoolean(this.active && this.activeBoss != null);
      if (this.active && this.activeBoss != null) {
         writer.writeByte(this.activeBoss.type.ordinal());
         this.activeBoss.writeState(writer);
         writer.writeBoolean(this.activeBoss.companion != null);
         if (this.activeBoss.companion != null) {
            this.activeBoss.companion.writeState(writer);
         }

      }
   }

   void readState(PacketReader reader) {
      // Absent on the wire: a boss still alive locally starts its death sequence, then the fight
      // is marked inactive and keepTicking is cleared so tick stops advancing it.
      if (!reader.readBoolean()) {
         if (this.active && this.activeBoss != null && this.activeBoss.getState() != STATE_DEAD && !this.activeBoss.dead) {
            this.beginDeath(null);
         }

         this.active = false;
         if (this.activeBoss != null) {
            this.activeBoss.keepTicking = false;
         }

      } else {
         // An out-of-range type byte is clamped to the last type, e.g. 9 becomes NIDHOGG, so the
         // array index cannot overflow.
         BossType type = BossController.BossType.values()[Math.min(reader.readUnsignedByte(), BossController.BossType.values().length - 1)];
         BossBase boss = this.bossFor(type);
         // fresh tells the boss to take the state as a new spawn when no fight was active or the
         // boss type changed.
         boolean fresh = !this.active || this.activeBoss != boss;
         this.activeBoss = boss;
         boss.readState(reader, fresh);
         if (reader.readBoolean()) {
            if (boss.companion != null) {
               boss.companion.readState(reader, fresh);
            } else {
               // no companion to receive it: skip its fields
               reader.readUnsignedByte();
               reader.readBoolean();
            }
         }

         this.active = true;
         this.bossPos.set(boss.pos);
      }
   }

   /**
    * The sub-controllers advance every call on world.frameDelta, even when no boss exists.
    */
   void tick(float delta) {
      this.finisher.update(this.world.frameDelta);
      this.deathSequence.update(delta, this.world.frameDelta);
      this.aftermath.update(this.world.frameDelta);

      if (this.activeBoss != null) {
         if (this.active || this.wasActive) {
            // On the first tick of a fight the remembered state is cleared, so the next state
            // counts as a change, and the intro camera starts (index 0, 2.6) if the boss is still
            // in its intro.
            if (this.active && !this.wasActive) {
               this.lastState = -1;
               if (this.activeBoss.getState() == STATE_INTRO) {
                  this.aftermath.beginFrom(0, this.activeBoss, 2.6F);
               }
            }

            this.wasActive = this.active;
            // While a finisher runs, the boss advances on the finisher's slowed time.
            float scaled = this.finisher.isActive() ? this.finisher.scaleSpeed(delta) : delta;
            // During an interlude stateTime also advances here, on top of whatever the boss tick
            // adds.
            if (this.world.isInterlude()) {
               this.activeBoss.stateTime += scaled;
            }

            // An inactive boss keeps ticking only while keepTicking is set; update and readState
            // clear it.
            if (!this.activeBoss.dead && (this.active || this.activeBoss.keepTicking)) {
               this.activeBoss.tick(scaled);
            }

            int state = this.activeBoss.getState();
            // Entering STATE_DEAD during an interlude with no finisher starts the death sequence.
            // The check below repeats every tick until the boss is flagged dead and relies on
            // beginDeath ignoring repeats.
            if (state != this.lastState) {
               if (state == STATE_DEAD && this.world.isInterlude() && !this.finisher.isActive()) {
                  this.beginDeath(null);
               }

               this.lastState = state;
            }

            if (state == STATE_DEAD && this.world.isInterlude() && !this.finisher.isActive() && !this.activeBoss.dead) {
               this.beginDeath(null);
            }

            this.bossPos.set(this.activeBoss.pos);
         }
      }
   }

   /**
    * isBusy and isLockedDown differ only in the finisher test: isReady here, hasFinisher there.
    */
   boolean isBusy() {
      return this.finisher.isReady() || this.aftermath.isActive() || this.deathSequence.isCameraActive();
   }

   boolean isLockedDown() {
      return this.finisher.hasFinisher() || this.aftermath.isActive() || this.deathSequence.isCameraActive();
   }

   /**
    * Draws a single layer by priority: finisher overlay, then the death camera, otherwise the
    * aftermath camera.
    */
   void render(Canvas canvas, float alpha) {
      if (this.finisher.isReady()) {
         this.finisher.drawOverlay(canvas, alpha);
      } else if (this.deathSequence.isCameraActive()) {
         this.deathSequence.render(canvas, alpha);
      } else {
         this.aftermath.render(canvas, alpha);
      }

   }

   void pause() {
      if (this.activeBoss != null && this.active && !this.activeBoss.dead) {
         this.activeBoss.render();
      }

      this.finisher.renderEffects();
      this.deathSequence.renderRings();
   }

   void resume() {
      if (this.activeBoss != null && this.active && !this.activeBoss.dead) {
         this.activeBoss.renderGlow();
      }

      this.finisher.renderEffects();
      this.deathSequence.renderGlow();
   }

   /**
    * Camera priority: finisher, death sequence, aftermath pose, the obstacle pose, then the boss's
    * own camera with the bossCam override. Returns null when none of these applies and no boss is
    * set.
    */
   float[] getCamera() {
      float[] finisherCamera = this.finisher.computeCamera();
      if (finisherCamera != null) {
         return finisherCamera;
      } else {
         float[] deathCamera = this.deathSequence.getCameraState();
         if (deathCamera != null) {
            return deathCamera;
         } else {
            float[] pose = this.aftermath.getPose();
            if (pose != null) {
               return pose;
            } else if (this.effectsRenderer != null && this.effectsRenderer.pose != null) {
               return SerpentCam.applyOverride(this.world, this.effectsRenderer.pose);
            } else {
               return this.activeBoss == null ? null : SerpentCam.applyOverride(this.world, this.activeBoss.resolveCamera(camOverride));
            }
         }
      }
   }

   /**
    * && binds tighter than ||, so this is shielded while a finisher is finishing, or while the
    * aftermath runs outside an interlude.
    */
   boolean isShielded() {
      return this.finisher.isFinishing() || this.aftermath.isActive() && !this.world.isInterlude();
   }

   /**
    * scaleSpeed(1f) yields the finisher's current time factor, which is multiplied by the death
    * sequence's time scale.
    */
   float getDamageMultiplier() {
      return this.finisher.scaleSpeed(1f) * this.deathSequence.getTimeScale();
   }

   /**
    * With no boss, out is ignored and a new copy of bossPos is returned, so callers should use the
    * return value.
    */
   Vector3f getPosition(Vector3f out) {
      return this.activeBoss == null ? new Vector3f(this.bossPos) : this.activeBoss.fillPosition(out);
   }

   /**
    * Short debug line: the first letter of the type, the boss status, and " fin" while a finisher
    * runs; "-" when idle.
    */
   String describe() {
      if (this.active && this.activeBoss != null) {
         char initial = this.activeBoss.type.name().charAt(0);
         String status = this.activeBoss.getStatus();
         return initial + " " + status + (this.finisher.isActive() ? " fin" : "");
      } else {
         return "-";
      }
   }

   static String getDisplayName(BossType type) {
      return Localization.translate(type.getNameKey());
   }

   // "distance,angleDegrees,height"; missing parts default to 0 and NaN
   private static float[] parseCamera(String spec) {
      if (spec == null) {
         return null;
      } else {
         String[] parts = spec.split(",");
         return new float[]{Float.parseFloat(parts[0]), parts.length > 1 ? (float)Math.toRadians((double)Float.parseFloat(parts[1])) : 0.0F, parts.length > 2 ? Float.parseFloat(parts[2]) : Float.NaN};
      }
   }
}
