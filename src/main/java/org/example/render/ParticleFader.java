package org.example.render;

/**
 * Quality governor that fades, never hard-culls, particles crowding the view. Particles inside a
 * cone along the look direction are scaled to a coverage budget (bursts) or thinned to a count
 * budget (smoke); particles outside the cone are thinned when their total alpha exceeds a budget;
 * particles close to the camera or inside the zone sphere are dimmed.
 */
public final class ParticleFader {
    private ParticleFader() {}

    /** 0 = off, 1 = max, 2 = ultra (tighter caps). */
    public static int quality;
    /** Camera position. */
    public static float centerX;
    public static float centerY;
    public static float centerZ;
    /** Camera look direction (unit vector). */
    public static float lookX;
    public static float lookY;
    public static float lookZ = -1.0f;
    /** Centre of a world-space fade sphere; particles inside it are dimmed and shrunk.
     * Disabled when zoneRadius <= 0. */
    public static float zoneX;
    public static float zoneY;
    public static float zoneZ;
    public static float zoneRadius;
    /** Particles closer than nearRadius to the camera are faded toward nearStrength
     * (scaled by 0.55 at quality 2 and above). */
    public static float nearRadius = 3.5f;
    public static float nearStrength = 0.6f;

    /* Diagnostics for the overlay. */
    public static int facingCount;
    public static int fadedCount;
    /** Facing smoke particles dropped this pass by the smoke budget. */
    public static int cullCount;
    /** cos(half-angle) of the view cone: ~20 degrees each side of the look direction. */
    private static final float FACING_DOT = 0.94f;
    private static final float MAX_FACING_DIST = 45.0f;

    /** Apply the fade model in place; does nothing when quality <= 0. */
    static void fadeParticles(final float[] data, final int count, final int floats) {
        // Each particle takes `floats` slots: position at 0..2, size at 3, alpha at 7 and tag at
        // 9. Tag 0 also reads slot 12. The counters reset even when fading is off.
        cullCount = 0;
        fadedCount = 0;
        facingCount = 0;
        if (quality <= 0 || count == 0) return;
        final float burstBudget = quality >= 2 ? 3.2f : 5.5f;   // facing-particle coverage units
        final float smokeBudget = quality >= 2 ? 50.0f : 90.0f; // max smoke puffs through the window
        float burstMass = 0.0f;
        float smokeCount = 0.0f;
        float ambientMass = 0.0f;
        // The first pass only measures totals. The second must repeat the same facing test so the
        // budgets match what it scales.
        for (int p = 0; p < count; p++) {
            final int o = p * floats;
            final int tag = (int) data[o + 9];
            if (!isSimulated(data, o, tag)) continue;
            final float dx = data[o] - centerX, dy = data[o + 1] - centerY, dz = data[o + 2] - centerZ;
            // The 1e-4 keeps the dot division finite for a particle at the camera.
            final float dist = (float) Math.sqrt(dx * dx + dy * dy + dz * dz) + 1.0e-4f;
            final float dot = (dx * lookX + dy * lookY + dz * lookZ) / dist;
            // 0.94 is about 20 degrees off-axis. Beyond 45 units nothing counts as facing.
            final boolean facing = dot > FACING_DOT && dist < MAX_FACING_DIST;
            if (facing) {
                facingCount++;
                // Alpha 1 and size 0.4 at distance 8 add 0.4 * 2.5 / 2 = 0.5. The 1.5 cap limits
                // close, large particles.
                if (tag == 0) {
                    // apparent area, shrinking with distance
                    burstMass += data[o + 7] * Math.min(1.5f, data[o + 3] * 2.5f / Math.max(1.0f, dist * 0.25f));
                } else if (tag == 2) {
                    smokeCount++;
                }
            } else if (tag == 0 || tag == 1) {
                ambientMass += data[o + 7];
            }
        }
        // Floored at 0.30 (ultra) or 0.45. A burstMass of 11 against a budget of 5.5 scales by
        // 0.5.
        final float burstScale = burstMass > burstBudget ? Math.max(quality >= 2 ? 0.30f : 0.45f, burstBudget / burstMass) : 1.0f;
        // particles outside the view cone are thinned when their total alpha exceeds the budget.
        final float ambientBudget = quality >= 2 ? 40.0f : 70.0f;
        // Never thins ambient particles below 60% alpha.
        final float ambientScale = ambientMass > ambientBudget ? Math.max(0.6f, ambientBudget / ambientMass) : 1.0f;
        // 180 facing puffs against a budget of 90 give 0.5, which keeps every second one.
        final float smokeScale = smokeCount > smokeBudget ? smokeBudget / smokeCount : 1.0f;
        // floor of the zone fade.
        final float smokeNearFloor = quality >= 2 ? 0.18f : 0.32f;
        int smokeSeen = 0;
        for (int p = 0; p < count; p++) {
            final int o = p * floats;
            final int tag = (int) data[o + 9];
            if (!isSimulated(data, o, tag)) continue;
            final float dx = data[o] - centerX, dy = data[o + 1] - centerY, dz = data[o + 2] - centerZ;
            final float dist = (float) Math.sqrt(dx * dx + dy * dy + dz * dz) + 1.0e-4f;
            final float dot = (dx * lookX + dy * lookY + dz * lookZ) / dist;
            final boolean facing = dot > FACING_DOT && dist < MAX_FACING_DIST;
            final float alpha = data[o + 7];
            float mul = 1.0f;
            if (facing && tag == 0) {
                mul *= burstScale;
            } else if (facing && tag == 2 && smokeScale < 1.0f) {
                // Drop an evenly spaced fraction of the facing smoke (alpha 0) so the kept
                // count matches the budget.
                smokeSeen++;
                // A puff is kept only when floor(seen * scale) steps up. At 0.5 the 1st is dropped
                // and the 2nd kept, so floor(smokeCount * scale) remain. Dropped puffs skip the
                // near and zone fades.
                if ((int) (smokeSeen * smokeScale) == (int) ((smokeSeen - 1) * smokeScale)) {
                    data[o + 7] = 0.0f;
                    cullCount++;
                    continue;
                }
            } else if (!facing && (tag == 0 || tag == 1)) {
                mul *= ambientScale;
            }
            // Tags 2 and 4 are never near-faded.
            if (dist < nearRadius && (tag == 0 || tag == 1 || tag == 3)) {
                final float nf = quality >= 2 ? nearStrength * 0.55f : nearStrength;
                final float t = dist / nearRadius;
                // With strength 0.6, a particle at half nearRadius keeps 0.6 + 0.4 * 0.25 = 0.7 of
                // its alpha.
                mul *= nf + (1.0f - nf) * t * t;
            }
            // Zone fade: a particle inside the sphere is attenuated by proximity (soft quadratic
            // falloff) and its size is capped.
            if (zoneRadius > 0.0f) {
                final float zx = data[o] - zoneX, zy = data[o + 1] - zoneY, zz = data[o + 2] - zoneZ;
                final float zd = (float) Math.sqrt(zx * zx + zy * zy + zz * zz);
                // Padding by half the size lets large particles that only overlap the sphere edge
                // count as inside.
                final float zr = zoneRadius + data[o + 3] * 0.5f;
                if (zd < zr) {
                    final float zf = (zd / zr);
                    mul *= smokeNearFloor + (1.0f - smokeNearFloor) * zf * zf;
                    // The size cap runs from 0.45 * zoneRadius at the centre to zoneRadius at the
                    // edge. zr above used the size before capping.
                    data[o + 3] = Math.min(data[o + 3], zoneRadius * (0.45f + 0.55f * zf));
                }
            }
            // Alpha is written only for a real fade, and fadedCount counts just those.
            if (mul < 0.999f) {
                data[o + 7] = alpha * mul;
                fadedCount++;
            }
        }
    }

    /** Tags 1 to 4 are always faded; tag 0 only when its value at offset 12 is zero. */
    private static boolean isSimulated(final float[] data, final int o, final int tag) {
        // Tags outside 0..4 are skipped and count toward no budget.
        if (tag == 0) return data[o + 12] == 0.0f;
        return tag == 1 || tag == 2 || tag == 3 || tag == 4;
    }

}
