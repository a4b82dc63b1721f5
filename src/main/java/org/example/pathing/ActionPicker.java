/*
 * Scores nine action slots from the agent's state and a per-call Snapshot, then returns the index
 * of the highest score. Each call first refills the shared static scores array, so after a call it
 * holds that call's scores. Slots 0–4 are named by the MODE constants and slots 5, 7 and 8 are
 * scored by index. The current action then gets a bonus before the final scan.
 */
package org.example.pathing;

import java.util.Arrays;

/**
 * Utility-scored action selection.
 *
 * <p>Every action receives a score from the {@link Snapshot} and the agent's
 * own state; the highest score wins. The current action gets a small bonus,
 * which keeps the choice from flipping on small score changes.</p>
 */
public final class ActionPicker {
    private ActionPicker() {}

    /**
     * Filled by the caller before each pickAction call; only the fields read in pickAction affect
     * the result.
     */
    public static final class Snapshot {
        public int kind;
        public float healthRatio;
        public float distance;
        public float speed;
        public boolean isFleeing, isLocked, isArmored, isTargetable, isPanicked;
        public float threat, pressure;
    }

    public static final int MODE_ENGAGE = 0;
    public static final int MODE_STRAFE = 1;
    public static final int MODE_DASH = 2;
    public static final int MODE_RETREAT = 3;
    public static final int MODE_ANCHOR = 4;

    /**
     * One score per action index; a.action must lie in 0..8, or the bonus step indexes out of
     * bounds.
     */
    public static final float[] scores = new float[9];

    public static byte pickAction(AgentState a, Snapshot s) {
        // Slot 6 is never scored below, so at -9 (or -8.85 with the hysteresis bonus) it cannot
        // win the scan; 6 is returned only by the early return.
        Arrays.fill(scores, -9f);
        boolean disabled = a.isStunned();
        // Knockback overrides every score unless the agent is stunned or the kind is 2.
        if (a.isKnockedBack() && !disabled && s.kind != 2) {
            return 6;
        }
        // Patience is used only by the anchor score: 0 when fleeing, otherwise blend capped at 8.
        float patience = s.isFleeing ? 0f : Math.min(a.blend, 8f);
        // Example: a grounded, not-stunned agent facing kind 0 scores 0.5 + 0.45 + 0.15 = 1.1.
        float engage = 0.5f;
        if (a.grounded) engage += 0.45f;
        if (disabled) engage += 0.6f;
        if (s.kind == 0) engage += 0.15f;
        if (s.kind == 2) engage += 0.5f;
        if (s.kind == 3 || s.kind == 4) {
            engage -= 0.6f;
        }
        if (!a.grounded && !disabled && s.kind == 0
            && s.distance < 14f) {
            engage -= 0.35f;
        }
        if (!s.isFleeing && a.blend > 2.5f && s.distance > 14f) {
            engage -= 0.3f;
        }
        scores[MODE_ENGAGE] = engage;

        float strafe = -1f;
        if (s.distance < 34f && s.kind != 2) {
            // Example: airborne, kind 1, threat 2 gives 0.55 + 0.25 + 0.15 + 0.2 = 1.15; the same
            // case while grounded gives 0.5.
            strafe = 0.55f + (a.grounded ? -0.4f : 0.25f)
                + (s.kind == 1 ? 0.15f : 0f)
                + s.threat * 0.1f;
            if (disabled) strafe -= 0.3f;
        }
        scores[MODE_STRAFE] = strafe;

        float dash = -1f;
        if ((s.kind == 1 || s.kind == 3) && !disabled) {
            if (a.airTime < 2.5f) {
                dash = 0.35f + Math.min(1.2f, a.bounce * 3.5f)
                    + (s.isPanicked ? 0.2f : 0f);
            }
            if (s.healthRatio < 0.6f && a.airTime < 5f) {
                // This 0.7 floor also applies when airTime is between 2.5 and 5, where the first
                // branch left dash at -1.
                dash = Math.max(dash, 0.7f);    // desperation
            }
        }
        scores[MODE_DASH] = dash;

        float retreat = -1f;
        if (s.kind != 2 && s.healthRatio < 0.4f && !disabled) {
            // Example: health 0.2, armored, grounded gives 0.35 + 0.6 + 0.35 - 0.2 = 1.1.
            retreat = 0.35f + (0.4f - s.healthRatio) * 3f
                + (s.isArmored ? 0.35f : 0f)
                - (a.grounded ? 0.2f : 0f);
        }
        scores[MODE_RETREAT] = retreat;

        float anchor = -1f;
        if (a.hasTarget && !s.isFleeing && a.blend > 2.5f && s.distance > 12f) {
            anchor = 0.55f + patience * 0.05f;
        }
        scores[MODE_ANCHOR] = anchor;

        scores[5] = (s.isTargetable && !a.holdingSteal && a.elapsed < 8f
            && !disabled) ? 1.1f : -1f;

        scores[7] = (s.kind == 3 || s.kind == 4) ? 0.9f : -1f;

        scores[8] = s.kind == 4 && !s.isLocked
            ? 1.4f : -1f;

        // Hysteresis toward the current action: absorb small score changes.
        scores[a.action] += 0.15f;
        // A freshly started action gets a larger bonus.
        if (a.actionTime < 0.8f && a.action != 6) {
            // With this step the current action gains 1.15 in total, which is hard for any other
            // score to beat in its first 0.8 time units.
            scores[a.action] += 1f;
        }

        byte best = 0;
        // Strict > keeps the lowest index on ties.
        for (byte i = 0; i < scores.length; i++) {
            if (scores[i] > scores[best]) best = i;
        }
        return best;
    }
}
