package org.example.hud;

import org.example.terrain.SpawnLayout;

/**
 * Draws seven coloured ribbons as a half-circle arch standing near the
 * player spawn.
 */
final class TrailRenderer {
    private TrailRenderer() {}

    private static final float[][] PALETTE = {
            {1.5f, 0.28f, 0.30f}, {1.5f, 0.66f, 0.20f}, {1.45f, 1.25f, 0.30f},
            {0.45f, 1.30f, 0.45f}, {0.35f, 0.80f, 1.55f}, {0.52f, 0.45f, 1.50f}, {1.05f, 0.42f, 1.45f}
    };

    static void renderRibbons(Game game) {
        float[] spawn = SpawnLayout.spawnPoint(game.world);
        // Horizontal direction from the spawn to the arch centre.
        final float dirX = -0.985f, dirZ = -0.174f;
        final float reach = 260;  // arch radius
        final float gap = 3.4f;
        final float tipX = spawn[0] + dirX * reach;
        final float tipY = spawn[1];
        final float tipZ = spawn[2] + dirZ * reach;
        final int steps = 110;    // segments per ribbon

        for (int j = 0; j < PALETTE.length; j++) {
            // The middle ribbon (j = 3) lies exactly on reach. The outer ones sit up to 3 * 3.4 *
            // 0.92 ≈ 9.4 units outside or inside it.
            float apexR = reach + (3 - j) * gap * 0.92f;
            float[] colour = PALETTE[j];
            for (int p = 0; p < steps; p++) {
                // Each ribbon sweeps 0 to π: a half circle.
                float angA = (float) Math.PI * p / steps;
                float angB = (float) Math.PI * (p + 1) / steps;
                // The radius eases from the base radius to the ribbon's own over the first segments.
                float tA = Math.min(1, p / 3f), tB = Math.min(1, (p + 1) / 3f);
                float rA = reach + (apexR - reach) * tA;
                float rB = reach + (apexR - reach) * tB;
                // Segment end points on the vertical arc around the arch centre.
                float ax = tipX - dirX * rA * (float) Math.cos(angA);
                float ay = tipY + rA * (float) Math.sin(angA);
                float az = tipZ - dirZ * rA * (float) Math.cos(angA);
                float bx = tipX - dirX * rB * (float) Math.cos(angB);
                float by = tipY + rB * (float) Math.sin(angB);
                float bz = tipZ - dirZ * rB * (float) Math.cos(angB);

                float sx = bx - ax, sy = by - ay, sz = bz - az;
                float length = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
                // Skipping near-zero segments avoids dividing by length below.
                if (length < 1e-3f) continue;
                float yaw = (float) Math.atan2(-sx, sz);
                // The clamp keeps rounding from pushing asin outside [-1, 1], where it would
                // return NaN.
                float pitch = (float) -Math.asin(Math.clamp(sy / length, -1, 1));
                // A wave travels along the arc, brightening up to 1.3x. Its negative half is cut
                // to the base brightness.
                float pulse = 1 + 0.30f * Math.max(0, (float) Math.sin(angA * 14 - game.time * 1.3f + j * 0.2f));
                // Width grows from 35% to full with tA. The 4% extra length overlaps neighbours to
                // hide seams.
                game.blockBatch.addBoxTextured((ax + bx) / 2, (ay + by) / 2, (az + bz) / 2, 0.8f,
                        gap * (0.35f + 0.65f * tA), length * 1.04f, yaw, pitch,
                        colour[0] * pulse, colour[1] * pulse, colour[2] * pulse, 0.7f);
            }
        }
    }
}
