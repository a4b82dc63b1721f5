package org.example.hud;

import java.util.EnumMap;
import java.util.Locale;

import org.example.cloth.GaitController;

/**
 * Gait statistics for one tracked ground enemy: bounce, body pitch and roll per window, step
 * rate, foot-down fraction, and contact slip (foot travel while touching). A report line goes to
 * stdout after each second of tracked movement.
 */
final class GaitTracker {
  final static boolean enabled = Boolean.getBoolean("cragnarok.enemyGait");

  /** Per-enemy-type accumulators for one reporting window. */
  private static final class GaitStats {
    float distance, bounceSum, pitchSum, rollSum, slipSum, slipTime, plantedTime;
    float windowTime; // time since the current bounce/orientation window started
    float baseHeight;
    int samples, plantCount;
    float minHeight = Float.MAX_VALUE, maxHeight = -Float.MAX_VALUE; // body height vs slow average
    float minPitch = Float.MAX_VALUE, maxPitch = -Float.MAX_VALUE, minRoll = Float.MAX_VALUE,
        maxRoll = -Float.MAX_VALUE;
    final float[] prevFoot = new float[12];
    final boolean[] wasContact = new boolean[4];
    final boolean[] wasPlanted = new boolean[4];
    boolean hasPrev;
  }

  private final static EnumMap<Enemy.Type, GaitStats> statsByType =
      new EnumMap<>(Enemy.Type.class); // stats reset after each report
  private static int lastFrame = -1;
  private static Enemy trackedEnemy;

  static void record(Enemy enemy, RenderState loco, float dt, int frameCount) {
    // Only movers with a gait, once per positive time step.
    if (loco.gait == null || loco.stopped || dt <= 0f) return;
    // Keep the current target; a missing, dead or non-ground target hands over to this enemy.
    if (trackedEnemy == null || trackedEnemy.dead || !trackedEnemy.type.ground) {
      trackedEnemy = enemy;
      GaitStats prevStats = statsByType.get(enemy.type);
      if (prevStats != null) prevStats.hasPrev = false; // rebaseline on the new target
    }
    // Only the tracked enemy is sampled, at most once per frame.
    if (enemy != trackedEnemy || frameCount == lastFrame) return;

    lastFrame = frameCount;
    GaitStats stats = statsByType.computeIfAbsent(enemy.type, t -> new GaitStats());
    if (loco.speed < 1f || loco.braking) { // slow or braking: pause
      stats.hasPrev = false; // rebaseline afterwards
      return;
    }
    // Bounce: body-height excursion relative to a slow-moving average over the foot cadence.
    stats.distance += dt;
    // distance sums dt, so it counts seconds of sampled movement, and the report fires once it
    // reaches 1.
    stats.windowTime += dt;
    if (!stats.hasPrev) stats.baseHeight = loco.bodyY;
    // The baseline follows bodyY with a 0.4 s time constant. At dt 0.016 it closes 4% of the gap
    // per frame, so bounce measures the swing around it.
    stats.baseHeight += (loco.bodyY - stats.baseHeight) * Math.min(1f, dt / 0.4f);
    stats.minHeight = Math.min(stats.minHeight, loco.bodyY - stats.baseHeight);
    stats.maxHeight = Math.max(stats.maxHeight, loco.bodyY - stats.baseHeight);
    stats.minPitch = Math.min(stats.minPitch, loco.pitch);
    stats.maxPitch = Math.max(stats.maxPitch, loco.pitch);
    stats.minRoll = Math.min(stats.minRoll, loco.roll);
    stats.maxRoll = Math.max(stats.maxRoll, loco.roll);
    float cadence = Math.max(0.5f, loco.gait.strideLength);
    // A window lasts 1/cadence seconds but at least 0.5. strideLength 1 gives 1 s windows and 4
    // gives 0.5 s; the 0.5 floor on cadence caps windows at 2 s.
    if (stats.windowTime >= Math.max(0.5f, 1f / cadence)) {
      stats.bounceSum += stats.maxHeight - stats.minHeight;
      stats.pitchSum += stats.maxPitch - stats.minPitch;
      stats.rollSum += stats.maxRoll - stats.minRoll;
      stats.samples++;
      stats.windowTime = 0f;
      stats.minHeight = stats.minPitch = stats.minRoll = Float.MAX_VALUE;
      stats.maxHeight = stats.maxPitch = stats.maxRoll = -Float.MAX_VALUE;
    }

    // Per-leg: planted-phase fraction, plant events, and contact slip.
    GaitController.Leg[] legs = loco.gait.legs;
    // Only the first four legs are tracked, matching the 4-slot arrays.
    for (int i = 0; i < legs.length && i < 4; i++) {
      GaitController.Leg leg = legs[i];
      float floor = loco.gait.getAverageHeight();
      // This is zero for a planted foot; otherwise it is how far the foot sits above its target.
      float airborneFor = leg.footPos.y - (leg.planted ? leg.footPos.y : leg.targetPos.y);
      // Contact means within 4 cm of the target and under 30 cm above the gait's average height.
      boolean contact = airborneFor < 0.04f && leg.footPos.y - floor < 0.3f;
      if (stats.hasPrev && contact && stats.wasContact[i]) {
        stats.slipSum += (float) Math.hypot(leg.footPos.x - stats.prevFoot[i * 3],
            leg.footPos.z - stats.prevFoot[i * 3 + 2]);
        stats.slipTime += dt;
      }
      if (leg.planted) stats.plantedTime += dt;
      if (leg.planted && !stats.wasPlanted[i]) stats.plantCount++; // a new plant
      stats.wasPlanted[i] = leg.planted;
      stats.wasContact[i] = contact;
      stats.prevFoot[i * 3] = leg.footPos.x;
      stats.prevFoot[i * 3 + 1] = leg.footPos.y;
      stats.prevFoot[i * 3 + 2] = leg.footPos.z;
    }
    stats.hasPrev = true;

    if (stats.distance >= 1f && stats.samples > 0) {
      System.out.printf(Locale.ROOT,
          "ENEMYGAIT %-8s speed=%4.1f m/s bounce=%4.1f cm pitch=%4.1f deg roll=%4.1f deg steps/s=%4.1f "
              + "foot down=%3.0f%% contact slip=%5.2f m/s%n",
          enemy.type, loco.speed, stats.bounceSum / stats.samples * 100.0f, Math.toDegrees(
              stats.pitchSum / stats.samples), Math.toDegrees(stats.rollSum / stats.samples),
          stats.plantCount / stats.distance,
          100f * stats.plantedTime / (stats.distance * Math.min(legs.length, 4)),
          stats.slipTime > 0f ? stats.slipSum / stats.slipTime : 0f);
      // A fresh GaitStats also clears hasPrev, so the next window rebaselines.
      statsByType.put(enemy.type, new GaitStats());
    }
  }
}
