package org.example.hud;

import java.util.Arrays;
import java.util.Locale;

import org.example.audio.Effects.UpdateHook;
import org.example.terrain.TileTypes;
import org.example.terrain.World;
import org.joml.Vector3f;

/**
 * Traces rays from the listener through the block grid to derive the surrounding room's acoustic character.
 *
 * <p>Each update a few rays of a fixed fan are re-traced; from the hit distances and the absorption of the
 * blocks hit, the enclosure, mean free path and reverb parameters are computed and handed to the audio
 * engine. Queued sounds also get an occlusion value from the blocks between them and the listener.
 */
final class ReverbSimulator {

    /**
     * Rays in the fan, spread over a Fibonacci sphere.
     */
    private static final int RAY_COUNT = 32;

    /**
     * Rays re-traced per update, round-robining through the sphere.
     */
    private static final int RAYS_PER_TICK = 6;

    /**
     * Cap on occlusion queries per update.
     */
    private static final int MAX_HITS_PER_TICK = 6;
    private static final float DEFAULT_DISTANCE = 48.0f;
    /**
     * Unit directions on a Fibonacci sphere.
     */
    private static final float[][] SPHERE_DIRECTIONS = new float[RAY_COUNT][];

    static {
        double goldenAngle = Math.PI * (3.0 - Math.sqrt(5.0));
        for (int index = 0; index < RAY_COUNT; index++) {
            // The half-index offset keeps rays off the poles, so y runs from 0.96875 to -0.96875,
            // and ring makes each direction unit length.
            double y = 1.0 - (2.0 * (index + 0.5)) / RAY_COUNT;
            double ring = Math.sqrt(1.0 - y * y);
            double theta = goldenAngle * index;
            SPHERE_DIRECTIONS[index] = new float[]{(float) (Math.cos(theta) * ring), (float) y, (float) (Math.sin(theta) * ring)};
        }
    }

    static final boolean LOG_ENABLED = Boolean.getBoolean("cragnarok.acousticsLog");

    private final Game world;
    private World grid;
    private final float[] distances = new float[RAY_COUNT];
    private final float[] absorptions = new float[RAY_COUNT];
    private int rayCursor;
    float enclosure;
    float meanFreePath = DEFAULT_DISTANCE;
    float reverbWet;
    float reverbDecay = 0.4f;
    float damping = 0.6f;
    float preDelay = 0.01f;
    private float logTimer;

    /** Position the rays are cast from: the listener's position during an update. */
    private final Vector3f listenerPos = new Vector3f();
    /** Queued sounds already given an occlusion value in the current pass over the queue. */
    private int pendingHits;
    private float lastOcclusion;
    ReverbSimulator(Game world) {
        this.world = world;
        Arrays.fill(distances, DEFAULT_DISTANCE); // open space until the first update says otherwise
        Arrays.fill(absorptions, 1f);
    }

    /**
     * Hands the simulator the terrain to trace against, registers the update hook with the audio engine if
     * there is one, and resets the ray samples to open space.
     */
    void setScene(World grid) {
        this.grid = grid;
        if (world.audio != null) {
            world.audio.setUpdateHook((UpdateHook) this::update);
        }
        // Drops samples traced in the previous terrain.
        Arrays.fill(distances, DEFAULT_DISTANCE);
        Arrays.fill(absorptions, 1f);
    }

    /**
     * Absorption of a block type: 0 reflects all sound, 1 absorbs all of it.
     */
    static float materialAbsorption(int kind) {
        return switch (kind) {
            case 1, 2, 13 -> 0.3f;
            case 3, 9, 11, 15, 16, 17, 18, 19, 20, 22, 23, 37 -> 0.06f;
            case 4 -> 0.4f;
            case 5, 7 -> 0.6f;
            case 6, 8, 14, 21, 28, 35, 36 -> 0.15f;
            case 10, 12, 24, 25, 26, 29 -> 0.05f;
            // Only kinds 50 to 81 index the category table; any other kind gets 0.25.
            default -> kind >= 50 && kind < 82
                    // Building tiles take their absorption from their tile category.
                    ? switch (TileTypes.category[kind]) {
                case 1 -> 0.15f;
                case 2, 4 -> 0.05f;
                case 3 -> kind <= 57 ? 0.6f : 0.35f;
                default -> 0.06f;
            } : 0.25f;
        };
    }

    /**
     * Re-traces part of the ray fan from {@code listener}, recomputes the acoustic parameters, passes the
     * reverb settings to the audio engine and updates the occlusion of queued sounds.
     */
    void update(Vector3f listener, float dt) {
        if (grid == null) {
            return; // no terrain to trace within
        }
        listenerPos.set(listener);
        for (int ray = 0; ray < RAYS_PER_TICK; ray++) {
            int slot = rayCursor;
            // The cursor wraps, e.g. from 30 it traces 30, 31, 0, 1, 2, 3, so the whole fan is
            // refreshed about every six updates.
            rayCursor = (rayCursor + 1) % RAY_COUNT;
            traceRay(slot);
        }
        recomputeStats();
        world.audio.setReverb(reverbWet, reverbDecay, damping, preDelay);
        applyOcclusion();
        // The timer only runs down while logging is on outside the menu, so lines print at most
        // every 2 s.
        if (LOG_ENABLED && world.state != Game.GameState.MENU && (logTimer -= dt) <= 0f) {
            logTimer = 2f;
            System.out.printf(Locale.ROOT, "acoustics at %.0f,%.0f,%.0f: enclosure %.2f, mean free path %.1f m,"
                            + " reverb wet %.2f decay %.2f s damping %.2f pre %.0f ms; last occlusion %.2f%n",
                    listener.x, listener.y, listener.z, enclosure, meanFreePath, reverbWet, reverbDecay, damping,
                    preDelay * 1000f, lastOcclusion);
        }
    }

    private void traceRay(int slot) {
        float[] direction = SPHERE_DIRECTIONS[slot];
        org.example.terrain.World.RayHit hit = grid.raycast(listenerPos.x, listenerPos.y, listenerPos.z,
                direction[0], direction[1], direction[2], 48.0);
        if (hit == null) {
            distances[slot] = DEFAULT_DISTANCE;
            absorptions[slot] = 1f;
        } else {
            // The floor keeps every hit distance at 0.5 or more.
            distances[slot] = Math.max(0.5f, (float) hit.distance());
            absorptions[slot] = materialAbsorption(grid.blockAt(hit.cellX(), hit.cellY(), hit.cellZ()));
        }
    }

    /**
     * Derives enclosure and mean free path from the ray samples, and from those plus the average absorption
     * the reverb wet level, decay, damping and pre-delay.
     */
    private void recomputeStats() {
        int hits = 0;
        int ceilingTotal = 0;
        int ceilingClose = 0;
        float mfp = 0f;
        float absorptionSum = 0f;
        for (int slot = 0; slot < RAY_COUNT; slot++) {
            // Hits are judged by distance alone. A sample at exactly 48, whether a miss or a hit
            // at the raycast limit, counts as open space and its absorption is taken as 1.
            boolean hit = distances[slot] < DEFAULT_DISTANCE;
            if (hit) {
                hits++;
                mfp += distances[slot];
            }
            absorptionSum += hit ? absorptions[slot] : 1f;
            // With y = 1 - (2i + 1) / 32, only indices 0 to 13 exceed 0.15, so 14 of the 32 rays
            // count toward the ceiling.
            if (SPHERE_DIRECTIONS[slot][1] > 0.15f) { // upward-pointing rays
                ceilingTotal++;
                if (distances[slot] < 24f) {
                    ceilingClose++;
                }
            }
        }
        float closeUp = ceilingTotal == 0 ? 0f : (float) ceilingClose / ceilingTotal;
        float openness = (float) hits / RAY_COUNT;
        enclosure = Math.clamp(0.75f * closeUp + 0.25f * openness, 0f, 1f);
        meanFreePath = hits == 0 ? DEFAULT_DISTANCE : mfp / hits;
        // Decay grows with the mean free path and shrinks with the average absorption.
        float avgAbsorption = Math.clamp(absorptionSum / RAY_COUNT, 0.04f, 1.0f);
        // E.g. mean free path 4 m and average absorption 0.1 give 0.05 * 4 / 0.1 = 2.0 s. The 0.04
        // floor above keeps this division bounded.
        float baseDecay = Math.clamp(0.05f * meanFreePath / avgAbsorption, 0.25f, 4.2f);
        // Spaces that are not enclosed only get a small wet send, scaled by how many rays hit anything.
        float openFrac = Math.max(0f, openness - 0.45f) * 2f;
        // openFrac is 0 up to 45% of rays hitting and 1.1 when all hit. The wet level peaks at
        // 0.55 at full enclosure.
        reverbWet = 0.55f * smoothstep(0.3f, 0.95f, enclosure) + 0.12f * openFrac * (1f - enclosure);
        // Outside enclosed spaces the decay is capped at 0.6 s plus the enclosure.
        reverbDecay = enclosure > 0.6f ? baseDecay : Math.min(baseDecay, 0.6f + enclosure);
        damping = Math.clamp(avgAbsorption * 1.6f, 0.15f, 0.95f);
        // Sound travels at 343 m/s, so the pre-delay is the time to cross the mean free path. 48 m
        // would give 0.14 s and is clamped to 0.06.
        preDelay = Math.clamp(meanFreePath / 343f, 0.004f, 0.06f);
    }

    private static float smoothstep(float edge0, float edge1, float value) {
        float t = Math.clamp((value - edge0) / (edge1 - edge0), 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    /**
     * Sets the occlusion of up to {@link #MAX_HITS_PER_TICK} queued sounds, continuing where the previous
     * update stopped when the cap was reached.
     */
    private void applyOcclusion() {
        // One-element arrays, because the lambda can only capture effectively final locals.
        int[] tapped = {0};
        // The offset advances by the cap only while the cap is reached, e.g. 0, 6, 12. Once a pass
        // finds fewer than 6 sources beyond the offset, including when the queue shrank below it,
        // the next pass starts again at 0.
        int carry = pendingHits;
        int[] seen = {0};
        world.audio.forEachSource(source -> {
            // Every source bumps the seen counter, so the first carry sources, already handled in
            // the previous pass, are skipped. Past the cap, sources are not touched until a later
            // update.
            if (seen[0]++ < carry || tapped[0] >= MAX_HITS_PER_TICK) {
                return;
            }
            tapped[0]++;
            float occlusion = occlusionAt(source.x(), source.y(), source.z());
            source.setOcclusion(occlusion);
            lastOcclusion = occlusion;
        });
        // Start over next time unless the cap was reached.
        pendingHits = tapped[0] < MAX_HITS_PER_TICK ? 0 : carry + tapped[0];
    }

    /**
     * Occlusion between the listener and a point: 0 when nothing is in the way, otherwise a fixed drop plus
     * a term growing with the thickness of the blocks crossed, clamped to 1.
     */
    float occlusionAt(float x, float y, float z) {
        float dx = x - listenerPos.x;
        float dy = y - listenerPos.y;
        float dz = z - listenerPos.z;
        float distance = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (distance < 2f) {
            return 0f; // too close to be occluded
        }
        float dirX = dx / distance;
        float dirY = dy / distance;
        float dirZ = dz / distance;
        float thickness = 0f;
        float step = 0.35f;
        // Samples run from 0.8 to before the source. At distance 10 that is 24 steps, the last at
        // 8.85. The cap of 160 steps reaches about 56.
        int steps = (int) Math.min(160f, (distance - 1.5f) / step);
        for (int i = 0; i < steps; i++) {
            float along = 0.8f + i * step;
            int blockType = grid.blockAtPoint(listenerPos.x + dirX * along,
                    listenerPos.y + dirY * along, listenerPos.z + dirZ * along);
            if (TileTypes.visible[blockType]) {
                thickness += step;
            }
        }
        if (thickness <= 0f) {
            return 0f;
        }
        // A fixed drop for crossing any block, plus a term per unit of thickness.
        float attenuation = 0.45f + thickness * 0.12f;
        // One step of solid gives 0.492. About 4.6 units of thickness reach 1.
        return Math.clamp(attenuation, 0f, 1f);
    }
}
