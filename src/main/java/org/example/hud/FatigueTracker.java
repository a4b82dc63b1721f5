/*
 * Keeps a fatigue amount for each of 31 move kinds and a list of up to 16 timed active uses.
 * beginUse reads the kind's current factor, then adds one unit of fatigue to that kind and records
 * a use that holds the factor it read. recover drains all fatigue linearly and counts down the
 * uses, dropping those that run out. Both calls then recompute the overall factor, the lowest
 * factor among live uses, and the speed factor derived from it, so the getters always reflect the
 * last beginUse or recover.
 */
package org.example.hud;

import java.util.Arrays;
import java.util.Locale;

/**
 * fatigue per move kind: each use lowers the power factor of that kind, and
 * the fatigue recovers over time. while uses are active, the lowest factor
 * among them sets the overall and speed factors.
 */

final class FatigueTracker {
    private final org.example.hud.Game world;

    // fatigue per kind; the factor is 0.35x at most fatigue and 1x at none
    private final float[] fatigue = new float[31];
    /**
     * begins per kind, read only by the begin log line; reset clears them.
     */
    private final int[] useCounts = new int[31];
    // active uses
    private final float[][] activeUses = new float[16][]; // {kind, factor, remaining, peakShake}
    private int activeCount;
    private float overallFactor = 1f;
    private float speedFactor = 1f;

    FatigueTracker(org.example.hud.Game world) {
        this.world = world;
    }

    void reset() {
        Arrays.fill(fatigue, 0f);
        Arrays.fill(useCounts, 0);
        activeCount = 0;
        speedFactor = 1f;
        overallFactor = 1f;
    }

    float getFactor(int kind) {
        // Example: fatigue 0 gives 1.0; fatigue 1 gives 0.35 + 0.65 * exp(-0.6) ≈ 0.35 + 0.357 =
        // 0.71; large fatigue approaches 0.35. Out-of-range kinds are clamped onto kind 0 or kind
        // 30.
        return 0.35f + 0.65f * (float) Math.exp(-FATIGUE_RATE * fatigue[Math.clamp(kind, 0, 30)]);
    }

    float beginUse(int kind, float animTime) {
        int k = Math.clamp(kind, 0, 30);
        // The factor is read before the increment, so the first use of a rested kind gets 1.0 and
        // the extra fatigue only weakens later uses.
        float factor = getFactor(k);
        fatigue[k] += 1f;
        useCounts[k]++;
        if (activeCount < activeUses.length) {
            activeUses[activeCount++] = new float[]{k, factor, animTime, 0f};
        } else {
            // When all 16 slots are full, the use with the least remaining time is replaced; on a
            // tie the lowest index wins.
            int slot = 0;
            for (int i = 1; i < activeCount; i++) if (activeUses[i][2] < activeUses[slot][2]) slot = i;
            activeUses[slot] = new float[]{k, factor, animTime, 0f};
        }
        recomputeFactors();
        if (LOG_ENABLED) {
            System.out.printf(Locale.ROOT, "fatigue begin kind=%s use=%d factor=%.2f frame=%d%n",
                    getKindName(k), useCounts[k], factor, world.frameCount);
        }
        return factor;
    }

    static int getKindIndex(UltimateController.UltimateType type) {
        // Ordinals above 23 all fold onto 23, so ultimate indices stay below BLAST_KIND.
        return Math.min(type.ordinal(), 23);
    }

    /** weight per ultimate kind; 5 for kinds not listed. */
    static float getKindWeight(UltimateController.UltimateType type) {
        return switch (type.name()) {
            case "ORBITAL" -> 7.1f;
            case "TITAN" -> 5.0f;
            case "SINGULARITY" -> 4.5f;
            case "OVERDRIVE" -> 2.0f;
            default -> 5.0f;
        };
    }

    void recover(float dt) {
        if (dt <= 0) return;
        // Fatigue drops by dt / 40 and never goes below zero, so one use's unit takes 40 units of
        // dt to drain.
        for (int i = 0; i < fatigue.length; i++) fatigue[i] = Math.max(0f, fatigue[i] - dt / 40f);
        // Walking backwards matters because removal moves the last entry into slot i, and that
        // entry has already been visited.
        for (int i = activeCount - 1; i >= 0; i--) {
            float[] a = activeUses[i];
            a[2] -= dt;
            if (a[2] > 0) continue;
            if (LOG_ENABLED) {
                System.out.printf(Locale.ROOT, "fatigue end kind=%s factor=%.2f peakShake=%.3f frame=%d%n",
                        getKindName((int) a[0]), a[1], a[3], world.frameCount);
            }
            // Swap-remove: the order of uses is not kept, and the vacated tail slot is nulled.
            activeUses[i] = activeUses[--activeCount];
            activeUses[activeCount] = null;
        }
        recomputeFactors();
    }

    private void recomputeFactors() {
        float overall = 1f;
        // With no live uses the overall factor stays 1.
        for (int i = 0; i < activeCount; i++) overall = Math.min(overall, activeUses[i][1]);
        overallFactor = overall;
        // The speed factor spans 0.5125 (overall 0.35) to 1 (overall 1).
        speedFactor = 0.25f + 0.75f * overall;
    }

    float getOverallFactor() {
        return overallFactor;
    }

    float getSpeedFactor() {
        return speedFactor;
    }

    void recordShake(float shake) {
        if (!LOG_ENABLED) return; // log-only path: peak tracking is wasted work otherwise
        for (int i = 0; i < activeCount; i++) activeUses[i][3] = Math.max(activeUses[i][3], shake);
    }

    private static String getKindName(int kind) {
        // Kinds below 24 take the enum constant's name when such an ordinal exists, otherwise
        // "ULT" plus the number.
        if (kind < ULT_KIND_COUNT) {
            return kind < UltimateController.UltimateType.values().length ? UltimateController.UltimateType.values()[kind].name() : "ULT" + kind;
        }
        return switch (kind) {
            case BLAST_KIND -> "BLAST";
            case PUNCH_KIND -> "PUNCH";
            case GLORY_KIND -> "GLORY";
            case DOOM_KIND -> "DOOM";
            case ARRIVAL_KIND -> "ARRIVAL";
            case SKIP_KIND -> "SKIP";
            case BOLT_KIND -> "BOLT";
            default -> "K" + kind;
        };
    }

    static final int ULT_KIND_COUNT = 24;
    static final int BLAST_KIND = 24;
    static final int PUNCH_KIND = 25;
    static final int GLORY_KIND = 26;
    static final int DOOM_KIND = 27;
    static final int ARRIVAL_KIND = 28;
    static final int SKIP_KIND = 29;
    static final int BOLT_KIND = 30;
    static final int KIND_LIMIT = 31;

    static final float MIN_FACTOR = 0.35f;
    static final float FATIGUE_RATE = 0.6f;
    static final float RECOVERY_DIVISOR = 40f;
    /**
     * Read once at class load; logging is on only when the system property is the string "true".
     */
    private static final boolean LOG_ENABLED = Boolean.getBoolean("cragnarok.fatigueLog");
}
