package org.example.terrain;

import java.util.ArrayList;
import java.util.List;

final class TrackBuilder {
    private TrackBuilder() {
    }

    /**
     * Used as the ring radius at an angle: 48 at angles 0 and pi, 76 at pi/2 and 3pi/2, which
     * gives an oval.
     */
    static float trackHeight(double angle) {
        return 62.0F + 14.0F * (float) Math.sin(2 * angle - Math.PI / 2);
    }

    /** Height offset of the track above the base level at the given ring angle. */
    static float rollOffset(double angle) {
        // Ranges from -0.5 to 8.5 and rises three times per lap. At angle 0 it is 4.0.
        return 4.0F + 4.5F * (float) Math.sin(3 * angle - Math.PI);
    }

    static void buildTrack(MapGenerator3 mapGenerator3, float surfaceAt128) {
        World world = mapGenerator3.chunk;
        float centerX = mapGenerator3.halfX;
        float centerZ = mapGenerator3.halfZ;
        // Sample the ring densely by angle to measure its arc length.
        float[] ridgeX;
        float[] ridgeZ;
        float[] ridgeY;
        {
            List<float[]> samples = new ArrayList<>();
            float length = 0;
            float[] previous = null;
            // The last sample lies at 2pi again, so the length includes the closing stretch back
            // to the start.
            for (int i = 0; i <= 20000; i++) {
                double a = (2 * Math.PI * i) / 20000;
                float radius2 = trackHeight(a);
                float[] sample = {centerX + (float) Math.cos(a) * radius2, centerZ + (float) Math.sin(a) * radius2, (float) a, 0};
                if (previous != null) {
                    length += FeaturePlacer.distance2D(sample[0], sample[1], previous[0], previous[1]);
                }
                sample[3] = length;
                samples.add(sample);
                previous = sample;
            }
            // Example: a 400 m ring gives round(100) * 2 = 200 segments of 2.0 m. The count must
            // be even so that the wrap from the last index to 0 goes from odd to even.
            int n = Math.round(((length / 2.0F) / 2.0F)) * 2; // 2 m intervals, even count for the alternating strut ladder
            float segmentLength = length / n;
            // Resample at even arc-length steps; height is the base level plus the ring offset.
            ridgeX = new float[n];
            ridgeZ = new float[n];
            ridgeY = new float[n];
            int si = 0;
            for (int i = 0; i < n; i++) {
                float target = i * segmentLength;
                // Capped at size - 2 so that s1 always exists. The largest target is one segment
                // short of the full length, so it never runs past the end.
                while (si < samples.size() - 2 && samples.get(si + 1)[3] < target) {
                    si++;
                }
                float[] s0 = samples.get(si);
                float[] s1 = samples.get(si + 1);
                // The floor avoids dividing by zero between coincident samples.
                float t = (target - s0[3]) / Math.max(0.0001F, s1[3] - s0[3]);
                ridgeX[i] = s0[0] + (s1[0] - s0[0]) * t;
                ridgeZ[i] = s0[1] + (s1[1] - s0[1]) * t;
                double angle = s0[2] + (s1[2] - s0[2]) * t;
                ridgeY[i] = surfaceAt128 + rollOffset(angle);
            }
        }
        int samplesTotal = ridgeX.length;
        // Ground height under each cross-section.
        float[] groundAt = new float[samplesTotal];
        for (int i = 0; i < samplesTotal; i++) {
            groundAt[i] = mapGenerator3.groundHeight(ridgeX[i], ridgeZ[i]);
        }
        for (int i = 0; i < samplesTotal; i += 2) { // raise the even cross-sections above the surrounding ground, snapped to half metres
            float bladeGround = Math.max(groundAt[i], Math.max(groundAt[(i + 1) % samplesTotal], groundAt[(i + samplesTotal - 1) % samplesTotal]));
            // Snapped to half metres, so 63.3 becomes 63.5. Rounding may lower the track slightly,
            // but never below the rounded highest ground of the three sections.
            ridgeY[i] = Math.max(Math.round(ridgeY[i] * 2.0F) / 2.0F, Math.round(bladeGround * 2.0F) / 2.0F);
        }
        for (int i = 1; i < samplesTotal; i += 2) { // odd cross-sections on a straight between their even neighbours (no kinks)
            // Runs only after every even height is final. The last odd index averages with index
            // 0.
            ridgeY[i] = (ridgeY[i - 1] + ridgeY[(i + 1) % samplesTotal]) / 2.0F;
        }
        // Clear a corridor of blocks above the track line (tree tops are left alone).
        for (int i = 0; i < samplesTotal; i++) {
            float[] a = {ridgeX[i], ridgeY[i], ridgeZ[i]};
            float[] b = {ridgeX[(i + 1) % samplesTotal], ridgeY[(i + 1) % samplesTotal], ridgeZ[(i + 1) % samplesTotal]};
            // Five sub-steps per segment (0 to 0.8), each clearing a 5 by 5 column from the track
            // height up to 3.2 above it.
            for (float w = 0; w < 1.0F; w += 0.2F) {
                float ax = a[0] + (b[0] - a[0]) * w, az = a[2] + (b[2] - a[2]) * w, tyy = a[1] + (b[1] - a[1]) * w;
                for (int dx = -2; dx <= 2; dx++) {
                    for (int dz = -2; dz <= 2; dz++) {
                        for (int ty = World.cellIndex(tyy); ty < World.cellIndex(tyy + 3.2F); ty++) {
                            int bid = mapGenerator3.getBlock(World.cellIndex(ax) + dx, ty, World.cellIndex(az) + dz);
                            if (bid != 0 && bid != 21) {
                                mapGenerator3.setBlock(World.cellIndex(ax) + dx, ty, World.cellIndex(az) + dz, (byte) 0);
                            }
                        }
                    }
                }
            }
        }
        // Props near the track line match the predicate
        world.probeBlocks(prop -> {
            for (int i = 0; i < samplesTotal; i++) {
                // Within 1.6 m of this cross-section in the XZ plane and between 1.5 m below
                // and 3.0 m above it
                if (FeaturePlacer.distance2D(prop.x, prop.z, ridgeX[i], ridgeZ[i]) < 1.6F
                    && prop.y > ridgeY[i] - 1.5F && prop.y < ridgeY[i] + 3.0F) return true;
            }
            return false;
        });
        // Supports under every even cross-section.
        for (int i = 0; i < samplesTotal; i += 2) {
            float ax = ridgeX[i], az = ridgeZ[i], bx = ridgeX[(i + 1) % samplesTotal], bz = ridgeZ[(i + 1) % samplesTotal];
            float dx = bx - ax, dz = bz - az;
            float length3 = (float) Math.hypot(dx, dz);
            // Unit vector across the track in XZ. Segments are about 2 m long, so length3 is never
            // zero.
            float px = -dz / length3, pz = dx / length3;
            // Crossbeam one cell below the track, across its width.
            int beamCellY = World.cellIndex(ridgeY[i]) - 1;
            for (float t = -0.75F; t <= 0.75F; t += 0.25F) {
                mapGenerator3.setBlock(World.cellIndex(ax + px * t), beamCellY, World.cellIndex(az + pz * t), (byte) 30);
            }
            if (ridgeY[i] - groundAt[i] < 1.0F) {
                // Close to the ground: a row of blocks just under the track.
                for (float t = -0.75F; t <= 0.75F; t += 0.5F) {
                    mapGenerator3.setBlock(World.cellIndex(ax + px * t), World.cellIndex(ridgeY[i] - 0.5F), World.cellIndex(az + pz * t), (byte) 3);
                }
            } else {
                for (int s = -1; s <= 1; s += 2) { // pillars on both sides, unless the ground there is a crossbeam above base level
                    float fx = ax + px * s * 0.75F, fz = az + pz * s * 0.75F;
                    int pxi = World.cellIndex(fx), pzi = World.cellIndex(fz);
                    if (mapGenerator3.getBlock(pxi, World.cellIndex(groundAt[i]) - 1, pzi) != 30 || !(groundAt[i] > surfaceAt128 - 1.0F)) {
                        // The cell right under the beam is always set. Below it, the pillar stops
                        // at the first occupied cell other than 21, or at y 0.
                        for (int y = beamCellY - 1; y >= 0; y--) {
                            int b2 = mapGenerator3.getBlock(pxi, y, pzi);
                            if (b2 != 0 && b2 != 21 && y < beamCellY - 1) {
                                break;
                            }
                            mapGenerator3.setBlock(pxi, y, pzi, (byte) 6);
                        }
                    }
                }
                // High above the ground: an additional zig-zag bracing down to the ground
                if (ridgeY[i] - groundAt[i] > 4.0F) {
                    float liftY = ridgeY[i] - 1.0F;
                    for (float y = liftY; y > groundAt[i] + 1.0F; y -= 0.5F) {
                        // Sweeps from side to side once per 3 m of drop, then jumps back; 1.5 m
                        // below liftY it sits at 0. Only empty cells are filled.
                        float lateral = -0.75F + 1.5F * ((liftY - y) % 3.0F) / 3.0F;
                        int cx = World.cellIndex(ax + px * lateral), cz = World.cellIndex(az + pz * lateral), cy = World.cellIndex(y);
                        if (mapGenerator3.getBlock(cx, cy, cz) == 0) {
                            mapGenerator3.setBlock(cx, cy, cz, (byte) 6);
                        }
                    }
                }
            }
        }
        Prop[] newTrackProps = new Prop[samplesTotal];
        for (int i = 0; i < samplesTotal; i++) {
            float ax = ridgeX[i], az = ridgeZ[i], bx = ridgeX[(i + 1) % samplesTotal], bz = ridgeZ[(i + 1) % samplesTotal];
            float dx = bx - ax, dz = bz - az, dy = ridgeY[(i + 1) % samplesTotal] - ridgeY[i];
            float length2 = (float) Math.hypot(dx, dz);
            // Segment i runs from point i to point i + 1 with wrap, so the props close the ring.
            // The size argument is half the segment's 3D length.
            Prop prop = new Prop(ObjectType.TRACK, (ax + bx) / 2.0F, (ridgeY[i] + ridgeY[(i + 1) % samplesTotal]) / 2.0F, (az + bz) / 2.0F, (float) Math.atan2(-dx, dz), (float) Math.hypot(length2, dy) / 2.0F, 0xFFFFFF);
            prop.setPitch((float) Math.atan2(dy, length2));
            world.props.add(prop);
            // Each segment is placed at its even endpoint
            float sx = i % 2 == 0 ? ax : bx, sy = i % 2 == 0 ? ridgeY[i] : ridgeY[(i + 1) % samplesTotal], sz = i % 2 == 0 ? az : bz;
            world.placeProp(prop, World.cellIndex(sx), World.cellIndex(sy) - 1, World.cellIndex(sz));
            newTrackProps[i] = prop;
        }
        // Track line, 0.25 m above the deck.
        float[][] ride = new float[samplesTotal][];
        for (int i = 0; i < samplesTotal; i++) {
            ride[i] = new float[] {ridgeX[i], ridgeY[i] + 0.25F, ridgeZ[i]};
        }
        // trackPoints and trackProps stay parallel: ride[i] is the start of newTrackProps[i].
        world.trackPoints.add(ride);
        world.trackProps.add(newTrackProps);
    }
}
