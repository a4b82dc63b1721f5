package org.example.hud;

import java.util.Random;

import org.example.terrain.WorldPreset;

/**
 * A few short-lived ribbons drawn as chains of stretched segments, spawned around the rig center
 * while the terrain is not in space.
 *
 * Each streamer runs along a shared direction with a sideways sine wobble, then curls upward near
 * its end. A streamer is not spawned if any point of its straight run would lie within 7 units of
 * the rig center.
 */
final class StreamerEffect {

    private static final int MAX_STREAMERS = 4;
    private static final int SEGMENT_COUNT = 22;
    /** Path parameter where the straight run ends and the curl begins. */
    private static final float SPLIT_T = 0.74F;
    private static final float TWO_PI = (float) (Math.PI * 2);

    private final Game world;
    /**
     * The seed is fixed, so the spawn pattern repeats from run to run.
     */
    private final Random random = new Random(0x3D1DL);

    // Parallel arrays describing the live streamers.
    private final float[] baseX = new float[MAX_STREAMERS];
    private final float[] baseY = new float[MAX_STREAMERS];
    private final float[] baseZ = new float[MAX_STREAMERS];
    private final float[] age = new float[MAX_STREAMERS];
    private final float[] lifetime = new float[MAX_STREAMERS];
    private final float[] length = new float[MAX_STREAMERS];
    private final float[] amplitude = new float[MAX_STREAMERS];
    private final float[] curl = new float[MAX_STREAMERS];
    private final float[] phase = new float[MAX_STREAMERS];
    private int count;
    private float spawnTimer = 1.5F;

    /** Direction the streamers run along; set in {@link #reset()}. */
    private float dirX = 0.8F;

    private float dirZ = 0.6F;

    StreamerEffect(Game world) {
        this.world = world;
    }

    void reset() {
        count = 0;
        spawnTimer = 1.5F;
        // Direction derived from the terrain's phase.
        double angle = (world.world != null ? world.world.seed * 0.618 : 0.0) % 1.0 * Math.PI * 2.0;
        dirX = (float) Math.cos(angle);
        dirZ = (float) Math.sin(angle);
    }

    void update(float dt) {
        // Advance and retire.
        for (int slot = 0; slot < count; slot++) {
            age[slot] += dt;
            if (age[slot] >= lifetime[slot]) {
                // Swap-remove: the last streamer moves into this slot and slot-- checks it again.
                // Order is not kept.
                int last = --count;
                baseX[slot] = baseX[last];
                baseY[slot] = baseY[last];
                baseZ[slot] = baseZ[last];
                age[slot] = age[last];
                lifetime[slot] = lifetime[last];
                length[slot] = length[last];
                amplitude[slot] = amplitude[last];
                curl[slot] = curl[last];
                phase[slot] = phase[last];
                slot--;
            }
        }
        // No streamers without terrain or in space.
        if (world.world == null || world.world.preset == WorldPreset.SPACE) {
            return;
        }
        spawnTimer -= dt;
        // The timer keeps falling while all slots are full, so a spawn follows as soon as one
        // frees.
        if (spawnTimer > 0.0F || count >= MAX_STREAMERS) {
            return;
        }
        // Rerolled before the distance test, so a rejected spawn still waits 0.9..2.5 s.
        spawnTimer = 0.9F + random.nextFloat() * 1.6F;

        // Spawn at a random distance around the wind angle, but skip it if its run would pass
        // within 7 units of the rig center.
        float angle = world.windAngle + (random.nextFloat() - 0.5F) * 1.8F;
        float reach = 7.0F + random.nextFloat() * 16.0F;
        float sinA = (float) Math.sin(angle);
        float cosA = -(float) Math.cos(angle);
        float len = 5.0F + random.nextFloat() * 5.0F;
        // Shifting back half the length centers the run on the offset point.
        float startX = world.rigCenter.x + sinA * reach - dirX * len * 0.5F;
        float startZ = world.rigCenter.z + cosA * reach - dirZ * len * 0.5F;
        // Only five points are tested: t = 0, 0.25, 0.5, 0.75 and 1. The limit 49 is 7 squared.
        for (float t = 0.0F; t <= 1.001F; t += 0.25F) {
            float px = startX + dirX * len * t - world.rigCenter.x;
            float pz = startZ + dirZ * len * t - world.rigCenter.z;
            if (px * px + pz * pz < 49.0F) {
                return;
            }
        }
        int slot = count++;
        length[slot] = len;
        baseX[slot] = startX;
        baseZ[slot] = startZ;
        // Start 1 to 5 units above the rig center.
        baseY[slot] = world.rigCenter.y + 1.0F + random.nextFloat() * 4.0F;
        age[slot] = 0.0F;
        lifetime[slot] = 1.5F + random.nextFloat() * 0.6F;
        amplitude[slot] = 0.25F + random.nextFloat() * 0.35F;
        curl[slot] = 0.35F + random.nextFloat() * 0.3F;
        phase[slot] = random.nextFloat() * TWO_PI;
    }

    /** Writes the position at parameter {@code t} along the streamer into {@code point[0..2]}. */
    private void computePoint(int slot, float t, float[] point) {
        float perpX = -dirZ;
        float perpZ = dirX;
        // Straight run along the direction with a sideways sine wobble.
        float travel = Math.min(t, SPLIT_T) * length[slot];
        // Travel and wobble stop growing at SPLIT_T, so the curl starts from the last straight
        // point.
        float wobble = (float) Math.sin(Math.min(t, SPLIT_T) * TWO_PI * 1.3F + phase[slot]) * amplitude[slot];
        float x = baseX[slot] + dirX * travel + perpX * wobble;
        float y = baseY[slot] + wobble * 0.35F;
        float z = baseZ[slot] + dirZ * travel + perpZ * wobble;
        // Past the split the path curls upward.
        if (t > SPLIT_T) {
            // The curl angle grows to 0.95 of a turn at t = 1, and height peaks at twice curl near
            // the half turn.
            float curlAngle = (t - SPLIT_T) / (1.0F - SPLIT_T) * TWO_PI * 0.95F;
            float curlWeight = curl[slot];
            x += dirX * (float) Math.sin(curlAngle) * curlWeight;
            z += dirZ * (float) Math.sin(curlAngle) * curlWeight;
            y += (1.0F - (float) Math.cos(curlAngle)) * curlWeight;
        }
        point[0] = x;
        point[1] = y;
        point[2] = z;
    }

    void render() {
        float[] start = new float[3];
        float[] end = new float[3];
        for (int slot = 0; slot < count; slot++) {
            float fraction = age[slot] / lifetime[slot];
            // The visible span runs from the tail parameter to the head parameter; both advance
            // with age.
            float fadeIn = Math.min(1.0F, fraction * 1.7F);
            float fadeOut = Math.max(0.0F, fraction * 1.7F - 0.7F);
            if (fadeIn - fadeOut < 0.02F) {
                continue;
            }
            // Width is uniform along the ribbon and shrinks after 70% of its life.
            float width = 0.028F * (1.0F - Math.max(0.0F, fraction - 0.7F) * 2.0F);
            computePoint(slot, fadeOut, start);
            for (int seg = 1; seg <= SEGMENT_COUNT; seg++) {
                computePoint(slot, fadeOut + (fadeIn - fadeOut) * seg / (float) SEGMENT_COUNT, end);
                float dx = end[0] - start[0];
                float dy = end[1] - start[1];
                float dz = end[2] - start[2];
                float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
                // Zero-length segments are skipped because their orientation is undefined.
                if (len > 0.0001F) {
                    float yaw = (float) Math.atan2(-dx, dz);
                    float pitch = (float) Math.atan2(-dy, Math.sqrt(dx * dx + dz * dz));
                    world.bodyRenderer.addBox((start[0] + end[0]) * 0.5F, (start[1] + end[1]) * 0.5F, (start[2] + end[2]) * 0.5F,
                            width, width, len + width, yaw, pitch, 1.0F, 1.0F, 1.0F, 0.55F);
                }
                // Swapping buffers reuses each end point as the next start, so each point is
                // computed once.
                float[] swap = start;
                start = end;
                end = swap;
            }
        }
    }
}
