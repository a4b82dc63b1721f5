/*
 * Animates a segmented ship body that follows a wobbling orbit around a centre, rides on smoothed
 * terrain or liquid heights, and can swing its front section toward a target. reset stores the
 * orbit and track parameters. The first height query fills a cached sample grid along the orbit;
 * later queries read that grid until the next reset. updatePath places the rear segments along the
 * orbit and bends the front segments onto a Bezier curve toward a moving head point; update then
 * steers the heading that this curve uses on the next pass. render, updateParticles and emitSplash
 * read the resulting segment arrays to draw the hull, wake and sparks.
 */
package org.example.hud;

import java.util.List;
import java.util.Random;

import org.example.audio.Effects;
import org.example.render.Canvas;
import org.example.render.SparkField;
import org.example.terrain.TileTypes;
import org.example.terrain.World;
import org.example.terrain.WorldPreset;
import org.joml.Vector3f;

final class Ship {
    static final int SEGMENT_COUNT = 60;
    /**
     * Segments 0 to BOW_INDEX - 1 are placed by solveRope along a curve; segments from BOW_INDEX
     * onward are copied from the orbit path.
     */
    static final int BOW_INDEX = 14;
    /**
     * Neighbouring segments end up exactly this far apart. BOW_INDEX * SEGMENT_SPACING = 14 * 2.4
     * = 33.6 is the arc length that solveRope needs for the front section.
     */
    static final float SEGMENT_SPACING = 2.4f;
    /**
     * HULL_CLEARANCE, CONTACT_WINDOW, DECEL_DURATION and ROLL_WINDOW bound consecutive phases of
     * timeToContact in updatePath: below 1.6, 1.6 to 1.92, 1.92 to 2.42, then a return that lasts
     * 1.3.
     */
    static final float HULL_CLEARANCE = 1.6f;
    static final float CONTACT_WINDOW = 0.32f;
    static final float DECEL_DURATION = 0.5f;
    static final float ROLL_WINDOW = 1.3f;
    static final float BOW_OFFSET = 3.72f;
    /**
     * Scales arc length into orbit distance in waveHeight; SPLASH_STRENGTH is the slope that
     * waveHeight uses once its ramp is over.
     */
    static final float WAVE_AMPLITUDE = 7.5f;
    static final float SPLASH_STRENGTH = 11f;
    static final float SURFACE_OFFSET = 0.9f;
    static final float HULL_DEPTH = 10f;
    /**
     * Caps how far the contact point may sit from the segment at BOW_INDEX.
     */
    static final float MAX_TETHER_LENGTH = 30.240002f;
    static final float MAST_HEIGHT = 1.45f;

    private static final int HULL_WOOD_COLOR = 0x2F7680;
    private static final int HULL_DARK_COLOR = 0x2A6A74;
    private static final int DECK_COLOR = 0x1F4D58;
    private static final int LIGHT_WOOD_COLOR = 0xDCC98E;
    private static final int PLANK_COLOR = 0xC6B075;
    private static final int SAIL_TRIM_COLOR = 0xE6DCC0;
    private static final int SAIL_SHADE_COLOR = 0xB8AB8A;
    private static final int ROPE_COLOR = 0x5AA596;
    private static final int SAIL_COLOR = 0xF0E6CC;
    private static final int LANTERN_COLOR = 0xFFF27A;
    private static final int FLAG_COLOR = 0x8E2C30;
    private static final int FOAM_COLOR = 0xFBF6E8;
    private static final int ANCHOR_COLOR = 0x173A44;
    private static final int WATER_COLOR = 0x9C7A55;
    private static final int EMBER_COLOR = 0xEEF8FF;
    private static final int HELL_EMBER_COLOR = 0xFF8A3A;

    private final Game world;
    private final BoxRenderer.BoxConsumer sink;

    private float originX;
    private float originZ;
    private float waterLevel;
    /**
     * orbitPosition adds this value directly to the angle, so it acts as the starting angle in
     * radians.
     */
    private float turnRadius;
    private float direction = 1f;
    private float endPosition;
    /**
     * Holds the orbit radius passed to reset plus 6.
     */
    private float orbitRadius;
    private float trackEnd;
    /**
     * startPhase and endPhase are orbit distances near which rollOffset raises the body out of the
     * surface and lowers it back.
     */
    private float startPhase;
    private float endPhase;

    private static final float SAMPLE_STEP = 3f;
    private static final float SAMPLE_START = -300f;
    private static final float SAMPLE_END = 520f;
    /**
     * 274 samples spaced 3 apart starting at -300 reach -300 + 273 * 3 = 519, which covers the
     * range up to SAMPLE_END.
     */
    private static final int SAMPLE_COUNT = 274;
    private final float[] smoothedHeights = new float[SAMPLE_COUNT];
    private final boolean[] blockedSamples = new boolean[SAMPLE_COUNT];
    /**
     * Cleared by reset so that the next height query rebuilds both arrays for the new orbit;
     * render and emitSplash draw nothing until the arrays are filled.
     */
    private boolean sampled;
    private boolean hell;

    /**
     * Index 0 is the head, which has the largest orbit distance; higher indices trail behind it.
     */
    final float[] segmentX = new float[SEGMENT_COUNT];
    final float[] segmentY = new float[SEGMENT_COUNT];
    final float[] segmentZ = new float[SEGMENT_COUNT];
    final float[] segmentRadius = new float[SEGMENT_COUNT];
    final float[] segmentDistance = new float[SEGMENT_COUNT];
    /**
     * Smoothed surface height under each segment, without roll or bow offsets; comparing segmentY
     * with it decides what is drawn and where sparks spawn.
     */
    final float[] segmentWaterY = new float[SEGMENT_COUNT];
    /**
     * Blends the head segment direction with the rope direction. drawHull uses it as the hull
     * orientation and emitSplash uses it as the splash offset.
     */
    final Vector3f upDirection = new Vector3f(0f, 0f, 1f);
    float sailTension;
    float spray;
    /**
     * NaN never compares equal to anything, so this value forces updatePath to recompute on its
     * next call.
     */
    private float lastArcLength = Float.NaN;
    private Hitches.Target lastTarget;
    /**
     * A horizontal unit vector eased toward the steering goal in update and read by updatePath on
     * later passes.
     */
    private final Vector3f heading = new Vector3f(1f, 0f, 0f);
    private boolean headingInitialized;
    private final Vector3f scratchHead = new Vector3f();
    private final Vector3f scratchSample = new Vector3f();
    private final Vector3f scratchTail = new Vector3f();
    /**
     * Orbit-path positions for every segment. Only indices from BOW_INDEX onward are copied
     * straight into the segment arrays.
     */
    private final float[] pathX = new float[SEGMENT_COUNT];
    private final float[] pathY = new float[SEGMENT_COUNT];
    private final float[] pathZ = new float[SEGMENT_COUNT];
    private static final int BEZIER_STEPS = 64;
    /**
     * The 65 sampled points of the current Bezier and their cumulative chord lengths, overwritten
     * on each integrateCurve call.
     */
    private final float[] bezierX = new float[BEZIER_STEPS + 1];
    private final float[] bezierY = new float[BEZIER_STEPS + 1];
    private final float[] bezierZ = new float[BEZIER_STEPS + 1];
    private final float[] bezierLength = new float[BEZIER_STEPS + 1];
    private float spawnTimer;

    /**
     * Segment radii depend only on the index, so they are computed once here and never change.
     */
    Ship(Game world) {
        this.world = world;
        this.sink = BoxRenderer.boxDrawer(world);
        for (int i = 0; i < SEGMENT_COUNT; i++) {
            segmentRadius[i] = radiusAt(i);
        }
    }

    /**
     * Must be called before any height query, because the grid and both phases depend on these
     * values. direction is reduced to +1 or -1, and zero counts as +1.
     */
    void reset(float originX, float originZ, float orbitRadius, float waterLevel,
               float turnRadius, float direction, float endPosition) {
        this.originX = originX;
        this.originZ = originZ;
        this.waterLevel = waterLevel;
        this.turnRadius = turnRadius;
        this.direction = direction >= 0f ? 1f : -1f;
        this.endPosition = endPosition;
        this.orbitRadius = orbitRadius + 6f;
        // trackEnd has to be set before the two waveHeight calls below, because the ramp inside
        // waveHeight starts at trackEnd - 1.
        this.trackEnd = endPosition - 10f;
        this.startPhase = 0f;
        this.endPhase = 0f;
        // startPhase becomes the orbit distance reached at arc length SURFACE_OFFSET, and endPhase
        // the distance reached at trackEnd.
        this.startPhase = waveHeight(SURFACE_OFFSET);
        this.endPhase = waveHeight(trackEnd);
        this.sampled = false;
        this.lastArcLength = Float.NaN;
        this.headingInitialized = false;
    }

    /**
     * Maps arc length to orbit distance: a linear term with a sine ripple, plus a ramp that bends
     * into a steeper line past trackEnd - 1.
     */
    float waveHeight(float position) {
        float level = WAVE_AMPLITUDE * position + 2.2f * (float) Math.sin(position * 0.45f);
        float rampStart = trackEnd - 1f;
        float rampSpan = 3f;
        if (position > rampStart) {
            float rampT = Math.min(1f, (position - rampStart) / rampSpan);
            // rampT goes from 0 to 1 over 3 units. At rampT = 1 the added value is 11 * 3 * (1 -
            // 0.5) = 16.5, and its slope is 11 * (3 - 2) = 11 per unit, which matches the linear
            // term that follows, so the curve joins without a kink.
            level += SPLASH_STRENGTH * rampSpan * (rampT * rampT * rampT - rampT * rampT * rampT * rampT / 2f)
                    + (position > rampStart + rampSpan ? SPLASH_STRENGTH * (position - rampStart - rampSpan) : 0f);
        }
        return level;
    }

    /**
     * Writes only x and z. The radius wobbles by up to 5.5 + 1.8 = 7.3 around orbitRadius, and the
     * angle advances by direction * d / orbitRadius.
     */
    private void orbitPosition(float d, Vector3f dest) {
        double angle = turnRadius + direction * d / orbitRadius;
        float radius = orbitRadius
                + 5.5f * (float) Math.sin(d * 0.08490790955648089 + 1.3)
                + 1.8f * (float) Math.sin(d * 0.21666156231653746 + 0.4);
        dest.x = originX + (float) Math.cos(angle) * radius;
        dest.z = originZ + (float) Math.sin(angle) * radius;
    }

    /**
     * Returns -16, which keeps the body below the surface, until d is near startPhase - 9. It
     * rises fully to a swaying value by startPhase + 3, and sinks back to -16 over the 18 units
     * after endPhase.
     */
    private float rollOffset(float d) {
        float rollEnvelope = smoothstep((d - (startPhase - 9f)) / 12f);
        float tailEnvelope = smoothstep((d - endPhase) / 18f);
        float portSway = -16f;
        float starboardSway = 8.5f
                + 2f * (float) Math.sin(d * 0.036318990214910904 + 0.7);
        return KillFeed.lerp(portSway,
                starboardSway * (float) Math.sin(d * 0.1208304866765305 + 0.9) + 0.8f,
                rollEnvelope * (1f - tailEnvelope));
    }

    /**
     * Lowers the point by 16 times the eased progress of its argument through the 2.5-unit window
     * that ends at endPosition.
     */
    private float bowOffset(float d) {
        return 16f * KillFeed.easeIn(KillFeed.progress(d, endPosition - 2.5f, 2.5f));
    }

    /**
     * d picks the orbit position and surface height; blend is passed only to bowOffset, and
     * updatePath passes the raw arc length there.
     */
    private Vector3f samplePoint(float d, float blend, Vector3f dest) {
        orbitPosition(d, dest);
        dest.y = smoothedSurface(d) + rollOffset(d) - bowOffset(blend);
        return dest;
    }

    /**
     * Triggers the lazy grid build on first use. Indices are clamped, so a d outside the grid
     * takes the nearest end values.
     */
    float smoothedSurface(float d) {
        ensureSampled();
        // For example, d = 0 gives t = 100 and u = 0, so the spline below returns
        // smoothedHeights[100] exactly.
        float t = (d - SAMPLE_START) / SAMPLE_STEP;
        int i = (int) Math.floor(t);
        float u = t - i;

        float p0 = smoothedHeights[Math.clamp(i - 1, 0, SAMPLE_COUNT - 1)];
        float p1 = smoothedHeights[Math.clamp(i, 0, SAMPLE_COUNT - 1)];
        float p2 = smoothedHeights[Math.clamp(i + 1, 0, SAMPLE_COUNT - 1)];
        float p3 = smoothedHeights[Math.clamp(i + 2, 0, SAMPLE_COUNT - 1)];

        // Catmull-Rom interpolation between the smoothed samples
        return 0.5f * (2f * p1
                + (-p0 + p2) * u
                + (2f * p0 - 5f * p1 + 4f * p2 - p3) * u * u
                + (-p0 + 3f * p1 - 3f * p2 + p3) * u * u * u);
    }

    /**
     * Uses the nearest sample instead of interpolating, so the flag switches halfway between two
     * grid points.
     */
    private boolean isBlocked(float arcLength) {
        ensureSampled();
        return blockedSamples[Math.clamp(Math.round((arcLength - SAMPLE_START) / SAMPLE_STEP), 0, SAMPLE_COUNT - 1)];
    }

    private void ensureSampled() {
        if (sampled) {
            return;
        }
        // Set before the loops so that the smoothedSurface calls made during filling cannot
        // recurse. hell is also refreshed here, once per reset.
        sampled = true;
        World terrain = world.terrain;
        hell = terrain.preset == WorldPreset.HELL;
        float[] raw = new float[SAMPLE_COUNT];
        Vector3f sampleScratch = new Vector3f();
        for (int si = 0; si < SAMPLE_COUNT; si++) {
            float d = SAMPLE_START + si * SAMPLE_STEP;
            orbitPosition(d, sampleScratch);
            // Searches for ground starting 14 above the water level. A result below -100 is
            // treated as no ground and becomes waterLevel - 8; the clamp below then lifts it to
            // waterLevel - 6.
            float surfaceY = terrain.surfaceHeightAt(sampleScratch.x, waterLevel + 14f, sampleScratch.z);
            if (surfaceY < -100f) {
                surfaceY = waterLevel - 8f;
            }
            surfaceY = Math.clamp(surfaceY, waterLevel - 6f, waterLevel + 12f);
            // A sample under liquid is blocked and takes the liquid surface as its height.
            float liquidSurface = terrain.liquidTopAt(sampleScratch.x, surfaceY, sampleScratch.z);
            // A liquid top more than 0.2 above the ground marks the sample as blocked.
            blockedSamples[si] = liquidSurface > surfaceY + 0.2f;
            raw[si] = blockedSamples[si] ? liquidSurface : surfaceY;
        }
        // Gaussian blur over neighbouring samples
        for (int si = 0; si < SAMPLE_COUNT; si++) {
            float sum = 0f;
            float weight = 0f;
            for (int k = -5; k <= 5; k++) {
                // The weights fall from 1 at k = 0 to about 0.044 at k = ±5, a blur of about 2
                // samples (6 units). Indices are clamped, so edge samples repeat.
                float g = (float) Math.exp(-(k * k) / 8.0);
                sum += raw[Math.clamp(si + k, 0, SAMPLE_COUNT - 1)] * g;
                weight += g;
            }
            smoothedHeights[si] = sum / weight;
        }
    }

    /**
     * Samples a point 36.96 orbit units behind the head distance for arc length d, with d also
     * driving the bow offset.
     */
    Vector3f sampleWake(float d, Vector3f dest) {
        return samplePoint(waveHeight(d) - 36.960003f, d, dest);
    }

    /**
     * Uses the surface height at startPhase and drops the roll offset that samplePoint added.
     */
    Vector3f sampleHead(Vector3f dest) {
        samplePoint(startPhase, 0f, dest);
        dest.y = smoothedSurface(startPhase);
        return dest;
    }

    /**
     * Recomputes the path first, then updates the heading, which only affects the next updatePath
     * pass.
     */
    void update(float dt, float arcLength, Hitches.Target target, List<Game.TrackedEntity> tracked) {
        updatePath(arcLength, target);

        // Horizontal direction of the front segment pair; when the two are stacked within 0.001
        // the heading is left unchanged.
        float hx = segmentX[0] - segmentX[1];
        float hz = segmentZ[0] - segmentZ[1];
        float hlen = (float) Math.hypot(hx, hz);
        if (hlen < 0.001f) {
            return;
        }
        float hnx = hx / hlen;
        float hnz = hz / hlen;

        float tx = hnx;
        float tz = hnz;
        // Locks onto the target from 2.2 arc units before its contact time. Before that, the
        // nearest tracked entity within 55 units bends the goal direction.
        boolean locked = target != null && arcLength >= target.contactTime() - HULL_CLEARANCE - 0.6f;
        if (locked) {
            tx = target.position().x - segmentX[0];
            tz = target.position().z - segmentZ[0];
        } else {
            Game.TrackedEntity best = null;
            float bestDist = 55f;
            for (Game.TrackedEntity te : tracked) {
                float dst = te.position().distance(segmentX[0], segmentY[0], segmentZ[0]);
                if (dst < bestDist) {
                    bestDist = dst;
                    best = te;
                }
            }
            if (best != null) {
                float ax = best.position().x - segmentX[0];
                float az = best.position().z - segmentZ[0];
                float al = Math.max(0.001f, (float) Math.hypot(ax, az));
                // The current direction plus 1.2 times the unit vector toward the entity,
                // normalized below, leans the heading toward the entity without pointing straight
                // at it.
                tx = hnx + ax / al * 1.2f;
                tz = hnz + az / al * 1.2f;
            }
        }
        float tlen = (float) Math.hypot(tx, tz);
        if (tlen < 0.001f) {
            return;
        }
        tx /= tlen;
        tz /= tlen;

        if (!headingInitialized) {
            heading.set(tx, 0f, tz);
            headingInitialized = true;
        }
        // Frame-rate independent easing. With a target the rate is 3.2; without one it is 1.6, so
        // at dt = 1/60 it closes 1 - e^(-0.0267), about 2.6%, of the gap.
        float follow = 1f - (float) Math.exp(-dt * (target != null ? 3.2f : 1.6f));
        heading.x += (tx - heading.x) * follow;
        heading.z += (tz - heading.z) * follow;
        float hl = (float) Math.hypot(heading.x, heading.z);
        if (hl > 0.001f) {
            heading.x /= hl;
            heading.z /= hl;
        }
        // Invalidates the path cache so that the next updatePath call uses the new heading even
        // when the arc length and target are unchanged.
        lastArcLength = Float.NaN;
    }

    /**
     * Skips all work when the arc length and the target instance match the previous call.
     */
    void updatePath(float arcLength, Hitches.Target target) {
        if (arcLength == lastArcLength && target == lastTarget) {
            return;
        }
        lastArcLength = arcLength;
        lastTarget = target;

        // Segment 0 sits at the orbit distance for this arc length; each following segment is
        // found at a smaller distance.
        float d0 = waveHeight(arcLength);
        segmentDistance[0] = d0;
        samplePoint(d0, arcLength, scratchHead);
        pathX[0] = scratchHead.x;
        pathY[0] = scratchHead.y;
        pathZ[0] = scratchHead.z;
        for (int i = 1; i < SEGMENT_COUNT; i++) {
            float px = pathX[i - 1];
            float py = pathY[i - 1];
            float pz = pathZ[i - 1];
            float lo = segmentDistance[i - 1];
            float hi = lo;
            float step = SEGMENT_SPACING * 0.5f;
            // Steps backward by half a spacing, up to 24 times, until a sample lies at least one
            // spacing away from the previous point. If no step gets that far, lo and hi end up
            // equal.
            for (int k = 0; k < 24; k++) {
                hi = lo - step;
                samplePoint(hi, arcLength, scratchSample);
                if (scratchSample.distanceSquared(px, py, pz) >= SEGMENT_SPACING * SEGMENT_SPACING) {
                    break;
                }
                lo = hi;
            }
            // 16 halvings narrow the 1.2-unit bracket to about 1.2 / 65536, under 0.00002.
            for (int k = 0; k < 16; k++) {
                float mid = (lo + hi) / 2f;
                samplePoint(mid, arcLength, scratchSample);
                if (scratchSample.distanceSquared(px, py, pz) >= SEGMENT_SPACING * SEGMENT_SPACING) {
                    hi = mid;
                } else {
                    lo = mid;
                }
            }
            segmentDistance[i] = (lo + hi) / 2f;
            samplePoint(segmentDistance[i], arcLength, scratchSample);
            // Projects the sample onto a sphere of radius SEGMENT_SPACING around the previous
            // point, so the chain spacing is exact.
            scratchSample.sub(px, py, pz).normalize(SEGMENT_SPACING).add(px, py, pz);
            pathX[i] = scratchSample.x;
            pathY[i] = scratchSample.y;
            pathZ[i] = scratchSample.z;
        }
        // Uses the orbit distance found above, so the water height follows the same curve as the
        // segment.
        for (int i = 0; i < SEGMENT_COUNT; i++) {
            segmentWaterY[i] = smoothedSurface(segmentDistance[i]);
        }
        for (int i = BOW_INDEX; i < SEGMENT_COUNT; i++) {
            segmentX[i] = pathX[i];
            segmentY[i] = pathY[i];
            segmentZ[i] = pathZ[i];
        }

        // Over arc lengths of about 0.5 to 2.5 the launch eases up, and spray fades out over 1.8
        // units starting at trackEnd - 1.6. The max keeps spray from going negative.
        float launch = KillFeed.progress(arcLength, 0.49999997f, 2f);
        spray = Math.max(0f, KillFeed.easeOutBack(launch, 1.1f) * (1f - smoothstep((arcLength - (trackEnd - HULL_CLEARANCE)) / 1.8f)));

        // Unit direction of the path head in 3D. The heading replaces it only after update has
        // initialized the heading.
        float dx0 = pathX[0] - pathX[1];
        float dy0 = pathY[0] - pathY[1];
        float dz0 = pathZ[0] - pathZ[1];
        float dl0 = (float) Math.sqrt(dx0 * dx0 + dy0 * dy0 + dz0 * dz0);
        float fx = dx0 / dl0;
        float fy = dy0 / dl0;
        float fz = dz0 / dl0;
        float hx = headingInitialized ? heading.x : fx;
        float hz = headingInitialized ? heading.z : fz;
        float hl = Math.max(0.001f, (float) Math.hypot(hx, hz));
        float hnx = hx / hl;
        float hnz = hz / hl;

        // A bob of at most 1.5 added to the airborne head height.
        float airborne = 1.1f * (float) Math.sin(arcLength * 0.85f)
                + 0.4f * (float) Math.sin(arcLength * 2.1f + 1f);
        // The airborne head sits 8.5 above the higher of the water heights at segments 4 and 0,
        // and is pushed 4.5 units per unit of difference between the heading and the path
        // direction.
        Vector3f headAir = new Vector3f(
                pathX[4], Math.max(segmentWaterY[4], segmentWaterY[0]) + 8.5f + airborne, pathZ[4]);
        headAir.add((hnx - fx) * 4.5f, 0f, (hnz - fz) * 4.5f);
        // With spray 0 the head stays on the path; with spray 1 it moves to the airborne point.
        // flightDir likewise tilts toward the heading with a fixed downward y of -0.28.
        headAir.set(
                KillFeed.lerp(pathX[0], headAir.x, spray),
                KillFeed.lerp(pathY[0], headAir.y, spray),
                KillFeed.lerp(pathZ[0], headAir.z, spray));
        Vector3f flightDir = new Vector3f(
                KillFeed.lerp(fx, hnx, spray),
                KillFeed.lerp(fy, -0.28f, spray),
                KillFeed.lerp(fz, hnz, spray)).normalize();

        Vector3f ropeOrigin = new Vector3f(headAir);
        Vector3f ropeDir = new Vector3f(flightDir);
        float ropeSlack = 0f;
        // A small ripple around 0.1, plus a bump of up to 0.5 that rises from about 0.6 and falls
        // back from 2.1 onward.
        sailTension = 0.1f + 0.05f * (float) Math.sin(arcLength * 1.7f)
                + 0.5f * KillFeed.progress(arcLength, 0.59999996f, 0.4f)
                * (1f - KillFeed.progress(arcLength, 2.1f, 1f));

        Vector3f tailPos = scratchTail.set(pathX[BOW_INDEX], pathY[BOW_INDEX], pathZ[BOW_INDEX]);
        if (target != null) {
            // Zero when arcLength equals the target contact time minus HULL_CLEARANCE; each branch
            // below handles a later window.
            float timeToContact = arcLength - (target.contactTime() - HULL_CLEARANCE);
            Vector3f contact = new Vector3f(target.position()).add(0f, 1.4f, 0f);
            // A point 28% of the way from the airborne head toward the BOW_INDEX segment, raised
            // by 5.5.
            Vector3f riggingAnchor = new Vector3f(headAir).lerp(tailPos, 0.28f).add(0f, 5.5f, 0f);
            Vector3f pullDir = new Vector3f(contact).sub(riggingAnchor).normalize();
            // The contact point is pulled back 6.525 units toward the rigging anchor from 1.4
            // above the target, then limited to MAX_TETHER_LENGTH from the tail.
            contact.fma(-6.525f, pullDir);
            Vector3f tether = new Vector3f(contact).sub(tailPos);
            if (tether.length() > MAX_TETHER_LENGTH) {
                contact.set(tailPos).fma(MAX_TETHER_LENGTH, tether.normalize());
            }
            Vector3f aimDir = new Vector3f(pullDir);

            // Below 1.6, including negative values that smoothstep clamps to 0, the rope origin
            // moves from the airborne head to the anchor.
            if (timeToContact < HULL_CLEARANCE) {
                float p = smoothstep(timeToContact / HULL_CLEARANCE);
                ropeOrigin.set(headAir).lerp(riggingAnchor, p);
                ropeDir.set(flightDir).lerp(aimDir, p).normalize();
                ropeSlack = 0.3f * p;
                sailTension = KillFeed.lerp(sailTension, 0.95f, p);
            } else if (timeToContact < 1.9200001f) {
                float dist01 = (timeToContact - HULL_CLEARANCE) / CONTACT_WINDOW;
                // Runs from 0 at dist01 = 0 to 1 * 1.5 / 1.5 = 1 at dist01 = 1, so the origin
                // reaches the contact point at the end of the window.
                float eased = dist01 * dist01 * (2f - 0.5f * dist01) / 1.5f;
                ropeOrigin.set(riggingAnchor).lerp(contact, eased);
                ropeDir.set(aimDir);
                ropeSlack = KillFeed.lerp(0.3f, 1f, eased);
                sailTension = 1.05f;
            } else if (timeToContact < 2.42f) {
                ropeOrigin.set(contact);
                // Holds the origin at the contact while the direction droops by up to 0.25 in y;
                // tension drops from 1.05 to 0.05 during the first 0.1 of this window.
                ropeDir.set(aimDir).add(0f, -0.25f * smoothstep((timeToContact - HULL_CLEARANCE - CONTACT_WINDOW) / DECEL_DURATION), 0f).normalize();
                ropeSlack = 1f;
                sailTension = KillFeed.lerp(1.05f, 0.05f, KillFeed.clamp((timeToContact - HULL_CLEARANCE - CONTACT_WINDOW) / 0.1f));
            } else {
                // Returns the origin to the airborne head over ROLL_WINDOW, lifted along the way
                // by sin(post * pi) * 3, which peaks at 3 when post = 0.5.
                float post = smoothstep((timeToContact - HULL_CLEARANCE - CONTACT_WINDOW - DECEL_DURATION) / ROLL_WINDOW);
                ropeOrigin.set(contact).lerp(headAir, post);
                ropeOrigin.y += (float) Math.sin(post * Math.PI) * 3f;
                ropeDir.set(aimDir).add(0f, -0.25f, 0f).normalize().lerp(flightDir, post).normalize();
                ropeSlack = 1f - post;
                sailTension = KillFeed.lerp(0.25f, sailTension, post);
            }
        }

        // Overwrites segments 0 to BOW_INDEX - 1; upDirection below reads the result.
        solveRope(tailPos, ropeOrigin, ropeDir, ropeSlack);

        upDirection.set(
                segmentX[0] - segmentX[1],
                segmentY[0] - segmentY[1],
                segmentZ[0] - segmentZ[1]).normalize()
                .lerp(ropeDir, 0.5f)
                .normalize();
    }

    /**
     * Fits a cubic Bezier from the BOW_INDEX segment to the head. If it is shorter than the front
     * section it is bowed upward, and then the front segments are laid along it.
     */
    private void solveRope(Vector3f tailPos, Vector3f headPos, Vector3f headDir, float ropeSlack) {
        // Tail tangent from segment BOW_INDEX + 1 to BOW_INDEX, so the curve leaves the rear body
        // smoothly.
        float tx = pathX[BOW_INDEX] - pathX[BOW_INDEX + 1];
        float ty = pathY[BOW_INDEX] - pathY[BOW_INDEX + 1];
        float tz = pathZ[BOW_INDEX] - pathZ[BOW_INDEX + 1];
        float tl = (float) Math.sqrt(tx * tx + ty * ty + tz * tz);
        float tailDirX = tx / tl;
        float tailDirY = ty / tl;
        float tailDirZ = tz / tl;

        float gap = tailPos.distance(headPos);
        // Handles are 42% of the gap when slack is 0 and shrink to 16% when slack is 1.
        float handleLen = gap * KillFeed.lerp(0.42f, 0.16f, ropeSlack);
        // Equals BOW_INDEX * SEGMENT_SPACING = 14 * 2.4, the arc length that the segments placed
        // below need.
        float limit = 33.600002f;

        float total = integrateCurve(tailPos, headPos, headDir, tailDirX, tailDirY, tailDirZ, handleLen, 0f, 0f, 0f);
        // Bow the curve upwards when it is shorter than the front section
        if (total < limit) {
            float horiz = Math.max(0.001f, gap);
            float downX = (headPos.x - tailPos.x) / horiz;
            float downY = (headPos.y - tailPos.y) / horiz;
            float downZ = (headPos.z - tailPos.z) / horiz;
            // World up with its component along the unit tail-to-head chord removed, so the bow
            // lifts the curve sideways to the chord.
            float perpX = -downX * downY;
            float perpY = 1f - downY * downY;
            float perpZ = -downZ * downY;
            float perpL = (float) Math.sqrt(perpX * perpX + perpY * perpY + perpZ * perpZ);
            if (perpL > 0.001f) {
                float spare = limit - total;
                // Follows the shallow-arc relation between extra length Δ and height h, Δ ≈ 8h² /
                // (3 * chord), with Δ softened to spare³ / (spare + 1.5)². For example, gap 20 and
                // total 30 give spare 3.6 and a bow of about 6.1. The second call's length is not
                // checked again.
                float bow = (float) Math.sqrt(3f * Math.max(gap, 4f) * (spare * spare * spare / ((spare + 1.5f) * (spare + 1.5f))) / 8f) / 0.6f;
                integrateCurve(tailPos, headPos, headDir, tailDirX, tailDirY, tailDirZ, handleLen,
                        perpX / perpL * bow, perpY / perpL * bow, perpZ / perpL * bow);
            }
        }

        // Place the front segments along the curve by arc length
        int j = 1;
        // Segment i needs arc length (BOW_INDEX - i) * SEGMENT_SPACING from the tail. j only moves
        // forward because the targets grow as i falls.
        int m = BOW_INDEX;
        for (int i = m - 1; i >= 0; i--) {
            float targetLen = (m - i) * SEGMENT_SPACING;
            while (j <= BEZIER_STEPS && bezierLength[j] < targetLen) {
                j++;
            }
            float x;
            float y;
            float z;
            // Interpolates within the chord that holds the target length; past the curve end, the
            // point continues straight along headDir.
            if (j <= BEZIER_STEPS) {
                float span = bezierLength[j] - bezierLength[j - 1];
                float u = (targetLen - bezierLength[j - 1]) / Math.max(0.000001f, span);
                x = KillFeed.lerp(bezierX[j - 1], bezierX[j], u);
                y = KillFeed.lerp(bezierY[j - 1], bezierY[j], u);
                z = KillFeed.lerp(bezierZ[j - 1], bezierZ[j], u);
            } else {
                float extra = targetLen - bezierLength[BEZIER_STEPS];
                x = bezierX[BEZIER_STEPS] + headDir.x * extra;
                y = bezierY[BEZIER_STEPS] + headDir.y * extra;
                z = bezierZ[BEZIER_STEPS] + headDir.z * extra;
            }
            segmentX[i] = x;
            segmentY[i] = y;
            segmentZ[i] = z;
        }

        // Re-space the front segments to exactly one segment length apart
        float currX = tailPos.x;
        // Each step keeps the direction between consecutive placed points but sets its length to
        // exactly SEGMENT_SPACING, so chord-length error does not stretch the chain.
        float currY = tailPos.y;
        float currZ = tailPos.z;
        float prevX = tailPos.x;
        float prevY = tailPos.y;
        float prevZ = tailPos.z;
        for (int i = BOW_INDEX - 1; i >= 0; i--) {
            float dx = segmentX[i] - prevX;
            float dy = segmentY[i] - prevY;
            float dz = segmentZ[i] - prevZ;
            float dl = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            prevX = segmentX[i];
            prevY = segmentY[i];
            prevZ = segmentZ[i];
            // When two placed points coincide, headDir stands in for their direction.
            if (dl < 0.00001f) {
                dx = headDir.x;
                dy = headDir.y;
                dz = headDir.z;
                dl = 1f;
            }
            currX += dx / dl * SEGMENT_SPACING;
            currY += dy / dl * SEGMENT_SPACING;
            currZ += dz / dl * SEGMENT_SPACING;
            segmentX[i] = currX;
            segmentY[i] = currY;
            segmentZ[i] = currZ;
        }
    }

    /**
     * Control points are P1 = tail + tailDir * handle + bow and P2 = head - headDir * (handle +
     * half the bow length); P2 is not shifted by the bow itself. The result is returned and kept
     * in the bezier arrays.
     */
    private float integrateCurve(Vector3f tailPos, Vector3f headPos, Vector3f headDir,
                                  float tailDirX, float tailDirY, float tailDirZ,
                                  float handleLen, float bowX, float bowY, float bowZ) {
        float p1x = tailPos.x + tailDirX * handleLen + bowX;
        float p1y = tailPos.y + tailDirY * handleLen + bowY;
        float p1z = tailPos.z + tailDirZ * handleLen + bowZ;
        float handleHead = handleLen + 0.5f * (float) Math.sqrt(bowX * bowX + bowY * bowY + bowZ * bowZ);
        float p2x = headPos.x - headDir.x * handleHead;
        float p2y = headPos.y - headDir.y * handleHead;
        float p2z = headPos.z - headDir.z * handleHead;
        float total = 0f;
        // Sample the cubic Bezier and accumulate its arc length
        for (int s = 0; s <= BEZIER_STEPS; s++) {
            // 65 evaluations at evenly spaced parameters; the summed chord lengths approximate arc
            // length from slightly below.
            float mu = s / (float) BEZIER_STEPS;
            float omu = 1f - mu;
            float b0 = omu * omu * omu;
            float b1 = 3f * omu * omu * mu;
            float b2 = 3f * omu * mu * mu;
            float b3 = mu * mu * mu;
            bezierX[s] = b0 * tailPos.x + b1 * p1x + b2 * p2x + b3 * headPos.x;
            bezierY[s] = b0 * tailPos.y + b1 * p1y + b2 * p2y + b3 * headPos.y;
            bezierZ[s] = b0 * tailPos.z + b1 * p1z + b2 * p2z + b3 * headPos.z;
            if (s > 0) {
                total += (float) Math.sqrt(distanceSquared(bezierX[s], bezierY[s], bezierZ[s],
                        bezierX[s - 1], bezierY[s - 1], bezierZ[s - 1]));
            }
            bezierLength[s] = total;
        }
        return total;
    }

    private static float distanceSquared(float ax, float ay, float az, float bx, float by, float bz) {
        float dx = ax - bx;
        float dy = ay - by;
        float dz = az - bz;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Grows from 3.1 at index 0 to 3.9 at index 7, then tapers to 3.9 - 2.9 = 1.0 at index 59.
     * Index 33, for example, gives 3.9 - 2.9 * 0.5^1.35, about 2.76.
     */
    static float radiusAt(int index) {
        if (index < 7) {
            return KillFeed.lerp(3.1f, 3.9f, index / 7f);
        }
        return 3.9f - 2.9f * (float) Math.pow((index - 7) / 52f, 1.35);
    }

    /**
     * Counts a segment as above water until its centre is more than 30% of its radius below the
     * surface.
     */
    boolean isAboveWater(int index) {
        return segmentY[index] > segmentWaterY[index] - segmentRadius[index] * 0.3f;
    }

    float getBowHeight() {
        return segmentY[0] - segmentWaterY[0];
    }

    /**
     * Clamped to [0, 1] before the cubic, so inputs outside that range give 0 or 1.
     */
    private static float smoothstep(float t) {
        float u = KillFeed.clamp(t);
        return u * u * (3f - 2f * u);
    }

    /**
     * Each burst fires on the call where arcLength is below the threshold and direction has
     * reached it.
     */
    void updateParticles(float dt, float arcLength, float direction) {
        if (crossedThreshold(arcLength, direction, SURFACE_OFFSET)) {
            breakApart(startPhase, direction, 1.5f);
        }
        if (crossedThreshold(arcLength, direction, trackEnd + 0.2f)) {
            breakApart(endPhase, direction, 1.1f);
        }

        // Leftover negative time is dropped rather than carried over, so each call spawns at most
        // one batch, and batches come no faster than every 0.04 seconds.
        spawnTimer -= dt;
        if (spawnTimer > 0f) {
            return;
        }
        spawnTimer = 0.04f;
        Random random = world.random;

        // Spawns only at segment pairs whose centres are on opposite sides of the water surface; a
        // gap of exactly 0 counts as not above.
        for (int k = 1; k < SEGMENT_COUNT; k++) {
            float gapA = segmentY[k - 1] - segmentWaterY[k - 1];
            float gapB = segmentY[k] - segmentWaterY[k];
            if (gapA > 0f == gapB > 0f) {
                continue;
            }
            // The root of the linear gap. Gaps of 1 and -3 give frac = 0.25, a quarter of the way
            // from segment k - 1.
            float frac = gapA / (gapA - gapB);
            float x = KillFeed.lerp(segmentX[k - 1], segmentX[k], frac);
            float z = KillFeed.lerp(segmentZ[k - 1], segmentZ[k], frac);
            float surfaceY = KillFeed.lerp(segmentWaterY[k - 1], segmentWaterY[k], frac);

            boolean onMagma = isBlocked(KillFeed.lerp(segmentDistance[k - 1], segmentDistance[k], frac));
            float radius = segmentRadius[k] * 0.7f;
            float dx = segmentX[k - 1] - segmentX[k];
            float dz = segmentZ[k - 1] - segmentZ[k];
            float dl = Math.max(0.001f, (float) Math.hypot(dx, dz));
            // Segments in front of BOW_INDEX emit one spark per crossing; rear segments emit two.
            int spawnCount = k < BOW_INDEX ? 1 : 2;
            int surfaceColor = onMagma ? 0 : colorAt(x, surfaceY, z);
            for (int i = 0; i < spawnCount; i++) {
                double angle = random.nextFloat() * Math.PI * 2.0;
                float ox = (float) Math.cos(angle) * radius;
                float oz = (float) Math.sin(angle) * radius;
                // Blocked spots use an ember colour, orange when the world is hell; elsewhere 30%
                // of sparks are blended halfway toward WATER_COLOR.
                int sparkColor = onMagma
                        ? hell ? HELL_EMBER_COLOR : EMBER_COLOR
                        : random.nextFloat() < 0.3f ? Canvas.mixColor(surfaceColor, WATER_COLOR, 0.5f) : surfaceColor;
                world.sparkEmitter.spawn(
                        x + ox, surfaceY + 0.2f, z + oz,
                        ox * 1.2f + dx / dl * 3f,
                        4f + random.nextFloat() * (onMagma ? 7 : 5), oz * 1.2f + dz / dl * 3f,
                        onMagma ? 0.8f : 1.1f, (onMagma ? 0.35f : 0.3f) + random.nextFloat() * 0.35f,
                        sparkColor, onMagma && hell ? 1.2f : 0f, 14f, 1.2f);
            }
        }
    }

    /**
     * Emits 70 sparks, a particle burst and a sound at the surface point for orbit distance d, and
     * shakes the camera near the player.
     */
    private void breakApart(float d, float direction, float burst) {
        Vector3f at = samplePoint(d, direction, new Vector3f());
        at.y = smoothedSurface(d);
        boolean onMagma = isBlocked(d);
        int color = onMagma ? 0 : colorAt(at.x, at.y, at.z);
        Random random = world.random;

        for (int i = 0; i < 70; i++) {
            double angle = random.nextFloat() * Math.PI * 2.0;
            float speed = 3f + random.nextFloat() * 8f;
            world.sparkEmitter.spawn(
                    at.x, at.y + 0.4f, at.z,
                    (float) Math.cos(angle) * speed,
                    8f + random.nextFloat() * 12f * burst,
                    (float) Math.sin(angle) * speed,
                    1.6f, 0.6f + random.nextFloat() * 0.9f,
                    onMagma
                            ? hell ? HELL_EMBER_COLOR : EMBER_COLOR
                            : random.nextFloat() < 0.25f ? WATER_COLOR : color,
                    onMagma && hell ? 1.2f : 0f, 16f, 0.8f);
        }
        world.particles.spawn(at, at, 4.5f, 12f * burst, new Vector3f(0f, 9f * burst, 0f), 26);
        world.playSound(Effects.SoundEvent.DEBRIS_HEAVY, at, 1f, 0.55f);
        if (onMagma) {
            world.playSound(Effects.SoundEvent.WAVE_START, at, 0.8f, 0.6f);
        }
        if (world.hasPlayerView()) {
            float dist = world.playerPos.distance(at);
            if (dist < 70f) {
                // Shake falls off linearly to zero at 70 units and never lowers the current shake.
                // For example, burst 1.5 at 35 units gives 1.1 * 1.5 * 0.5 = 0.825.
                world.shake = Math.max(world.shake, 1.1f * burst * (1f - dist / 70f));
            }
        }
    }

    /**
     * Reads the block 0.3 below the point. Air, out-of-range ids, transparent blocks and blocks
     * whose map colour is zero all fall back to WATER_COLOR.
     */
    private int colorAt(float x, float y, float z) {
        int id = world.terrain.blockIdAt(x, y - 0.3f, z);
        if (id > 0 && id < TileTypes.mapColor.length && !TileTypes.transparent[id] && TileTypes.mapColor[id] != 0) {
            return TileTypes.mapColor[id];
        }
        return WATER_COLOR;
    }

    /**
     * True only on the step where the value first reaches the threshold from below.
     */
    private static boolean crossedThreshold(float prev, float now, float threshold) {
        return prev < threshold && now >= threshold;
    }

    void render() {
        // Nothing can be drawn until the height grid exists, because segmentWaterY would still be
        // unset.
        if (!sampled) {
            return;
        }
        Vector3f segA = new Vector3f();
        Vector3f segB = new Vector3f();
        BoxRenderer.BoxTransform confine = new BoxRenderer.BoxTransform();
        confine.scale = 1f;
        // Draws each segment pair from the tail forward. A pair is skipped when both tops, at 60%
        // of the radius, are more than 0.4 below their water heights.
        for (int i = SEGMENT_COUNT - 1; i >= 1; i--) {
            float r1 = segmentRadius[i];
            float r0 = segmentRadius[i - 1];
            float avgR = (r1 + r0) / 2f;
            if (segmentY[i] + r1 * 0.6f < segmentWaterY[i] - 0.4f && segmentY[i - 1] + r0 * 0.6f < segmentWaterY[i - 1] - 0.4f) {
                continue;
            }

            segA.set(segmentX[i], segmentY[i], segmentZ[i]);
            segB.set(segmentX[i - 1], segmentY[i - 1], segmentZ[i - 1]);
            float dx = segB.x - segA.x;
            float dy = segB.y - segA.y;
            float dz = segB.z - segA.z;
            float dl = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            confine.setPose(segA.lerp(segB, 0.5f), BoxRenderer.yawOf(dx, dz), BoxRenderer.pitchOf(dy / dl), 0f);

            float seg = SEGMENT_SPACING * 1.1f;
            float barrelWidth = avgR * 0.92f;
            // Hull colour changes every two segments; plank and fin colours alternate on every
            // segment.
            boolean lightWood = (i / 2) % 2 == 0;

            confine.emitBox(sink, 0f, 0f, 0f, avgR, barrelWidth, seg, 0f, 0f, lightWood ? HULL_WOOD_COLOR : HULL_DARK_COLOR, 0f, 0f);
            confine.emitBox(sink, 0f, barrelWidth * 0.5f, 0f, avgR * 0.62f, barrelWidth * 0.14f, seg * 0.98f, 0f, 0f, DECK_COLOR, 0f, 0f);
            confine.emitBox(sink, 0f, -barrelWidth * 0.32f, 0f, avgR * 1.05f, barrelWidth * 0.3f, seg * 1.02f, 0f, 0f, i % 2 == 0 ? LIGHT_WOOD_COLOR : PLANK_COLOR, 0f, 0f);

            // Fins alternate between 0.62 and 0.42 of the radius and are 1.2 times larger on the
            // first 12 segments.
            float rim = avgR * (i % 2 == 0 ? 0.62f : 0.42f) * (i < SEGMENT_COUNT / 5 ? 1.2f : 1f);
            confine.emitBox(sink, 0f, barrelWidth * 0.5f + rim * 0.36f, seg * 0.05f, avgR * 0.13f, rim, seg * 0.5f, -0.5f, 0f, i % 2 == 0 ? SAIL_TRIM_COLOR : SAIL_SHADE_COLOR, 0f, 0f);
            confine.emitBox(sink, 0f, barrelWidth * 0.5f + rim * 0.86f, -seg * 0.18f, avgR * 0.1f, rim * 0.45f, seg * 0.26f, -0.5f, 0f, i % 2 == 0 ? SAIL_TRIM_COLOR : SAIL_SHADE_COLOR, 0f, 0f);

            // Only the last segment gets the extra trailing pieces.
            if (i == SEGMENT_COUNT - 1) {
                confine.emitBox(sink, 0f, barrelWidth * 0.2f, -seg * 0.55f, avgR * 0.18f, avgR * 2.4f, seg * 1.1f, -0.35f, 0f, ROPE_COLOR, 0f, 0f);
                confine.emitBox(sink, 0f, barrelWidth * 0.2f, -seg * 0.75f, avgR * 0.2f, avgR * 1.2f, seg * 0.5f, -0.35f, 0f, SAIL_TRIM_COLOR, 0f, 0f);
            }
        }

        // The wake is spawned during render, so it follows the frame rate rather than the update
        // rate.
        drawHull(confine);
        spawnWake();
    }

    private void drawHull(BoxRenderer.BoxTransform confine) {
        // Skips the hull when segment 0 is more than 4 below its water height.
        if (segmentY[0] + 3f < segmentWaterY[0] - 1f) {
            return;
        }

        float yaw = BoxRenderer.yawOf(upDirection.x, upDirection.z);
        float pitch = BoxRenderer.pitchOf(upDirection.y);
        confine.setPose(new Vector3f(segmentX[0], segmentY[0], segmentZ[0]), yaw, pitch, 0f);
        confine.scale = 1.45f;

        // Tension is clamped to [0, 1.1] and scaled by 0.75; the result is added to the pitch of
        // the lower pivoting part and sets the flag size.
        float heave = Math.clamp(sailTension, 0f, 1.1f) * 0.75f;
        confine.emitBox(sink, 0f, 0.35f, 0.9f, 3.5f, 2.3f, 3.6f, 0f, 0f, HULL_WOOD_COLOR, 0f, 0f);
        confine.emitBox(sink, 0f, 1.45f, 0.4f, 2.2f, 0.4f, 3.2f, 0f, 0f, DECK_COLOR, 0f, 0f);
        for (int s = -1; s <= 1; s += 2) {
            confine.emitBox(sink, s * 1.1f, 1.5f, 2.25f, 1.6f, 0.7f, 1.6f, 0.1f, s * 0.26f, DECK_COLOR, 0f, 0f);
            confine.emitBox(sink, s * 1.6f, 0.85f, 2.55f, 0.5f, 0.36f, 0.7f, 0f, 0f, LANTERN_COLOR, 0f, 2.3f);
        }
        confine.emitBox(sink, 0f, 0.15f, 3.9f, 2.6f, 1.35f, 3.2f, 0.04f, 0f, HULL_DARK_COLOR, 0f, 0f);
        confine.emitBox(sink, 0f, 0.9f, 3.6f, 1.1f, 0.35f, 2.8f, 0.04f, 0f, DECK_COLOR, 0f, 0f);
        for (int s = -1; s <= 1; s += 2) {
            confine.emitBox(sink, s * 0.55f, 0.65f, 5.35f, 0.34f, 0.2f, 0.3f, 0f, 0f, ANCHOR_COLOR, 0f, 0f);
        }
        for (int s = -1; s <= 1; s += 2) {
            for (int k = 0; k < 4; k++) {
                float droop = k == 0 ? 1.15f : 0.65f - k * 0.06f;
                confine.emitBox(sink, s * (1.05f - k * 0.03f), -0.55f - droop * 0.5f, 5.1f - k * 0.85f,
                        0.26f, droop, 0.26f, 0f, 0f, FOAM_COLOR, 0f, 0.05f);
            }
        }

        // Lower part pivots by the current tension
        Vector3f mastTop = confine.transformPoint(0f, -0.75f, 0.2f, new Vector3f());
        // The pivoting part hangs from a point on the hull frame, so it follows the hull and then
        // tilts by heave.
        BoxRenderer.BoxTransform mast = new BoxRenderer.BoxTransform()
                .setPose(mastTop, yaw, pitch + heave, 0f);
        mast.scale = 1.45f;
        mast.emitBox(sink, 0f, -0.35f, 2.35f, 2.35f, 0.8f, 4.6f, 0f, 0f, LIGHT_WOOD_COLOR, 0f, 0f);
        for (int s = -1; s <= 1; s += 2) {
            for (int k = 0; k < 3; k++) {
                float droop = k == 0 ? 0.9f : 0.55f;
                mast.emitBox(sink, s * (0.95f - k * 0.03f), 0.05f + droop * 0.5f, 4.35f - k * 0.9f,
                        0.24f, droop, 0.24f, 0f, 0f, FOAM_COLOR, 0f, 0.05f);
            }
        }
        // The flag appears only when heave exceeds 0.12, that is when tension is above 0.16.
        if (heave > 0.12f) {
            confine.emitBox(sink, 0f, -0.75f, 2.6f, 2f, 0.3f + heave * 1.8f, 3.6f, heave * 0.5f, 0f,
                    FLAG_COLOR, 0f, 0.35f);
        }

        // Mirrored on both sides: two shroud lines from a deck anchor through a midpoint, plus
        // three rope boxes.
        for (int s = -1; s <= 1; s += 2) {
            Vector3f deckAnchor = confine.transformPoint(s * 1.2f, 1.3f, -0.4f, new Vector3f());
            Vector3f shroudMid = confine.transformPoint(s * 1.9f, 2.4f, -3.2f, new Vector3f());
            Vector3f shroudEnd = confine.transformPoint(s * 2.1f, 3.4f, -4.6f, new Vector3f());
            BoxRenderer.drawLine(sink, deckAnchor, shroudMid, 1.0875001f, 1.0875001f, 0f, SAIL_COLOR, 0f, 0f);
            BoxRenderer.drawLine(sink, shroudMid, shroudEnd, 0.65250003f, 0.65250003f, 0f, SAIL_COLOR, 0f, 0f);
            for (int k = 0; k < 3; k++) {
                confine.emitBox(sink, s * (1.85f + k * 0.12f), 0.1f - k * 0.5f, -0.6f - k * 0.35f,
                        0.18f, 1.7f - k * 0.3f, 1.3f, -0.6f, s * (0.7f + k * 0.2f), ROPE_COLOR, 0f, 0f);
            }
        }
        for (int k = 0; k < 3; k++) {
            confine.emitBox(sink, 0f, 1.9f + (k == 1 ? 0.1f : 0f), 0.9f - k * 1.1f,
                    0.3f, 1f - k * 0.15f, 0.9f, -0.5f, 0f, SAIL_TRIM_COLOR, 0f, 0f);
        }
    }

    private void spawnWake() {
        for (int k = 1; k < SEGMENT_COUNT; k++) {
            float gapA = segmentY[k - 1] - segmentWaterY[k - 1];
            float gapB = segmentY[k] - segmentWaterY[k];
            // Uses the same surface crossings as updateParticles, but draws nine boxes around each
            // crossing.
            if (gapA > 0f == gapB > 0f) {
                continue;
            }
            float frac = gapA / (gapA - gapB);
            float x = KillFeed.lerp(segmentX[k - 1], segmentX[k], frac);
            float z = KillFeed.lerp(segmentZ[k - 1], segmentZ[k], frac);
            float surfaceY = KillFeed.lerp(segmentWaterY[k - 1], segmentWaterY[k], frac);

            boolean onMagma = isBlocked(KillFeed.lerp(segmentDistance[k - 1], segmentDistance[k], frac));
            float spread = segmentRadius[k] * 0.72f + 0.6f;
            float flowYaw = BoxRenderer.yawOf(segmentX[k - 1] - segmentX[k], segmentZ[k - 1] - segmentZ[k]);

            int petals = 9;
            for (int i = 0; i < petals; i++) {
                // Evenly spaced around the crossing, with an offset of 0.7 radians per segment so
                // that neighbouring rings do not line up.
                double angle = i * Math.PI * 2.0 / petals + k * 0.7f;
                float ox = (float) Math.cos(angle);
                float oz = (float) Math.sin(angle);
                // Cycles among 0.32, 0.44 and 0.56 of the segment radius.
                float scale = segmentRadius[k] * (0.32f + 0.12f * ((i * 7 + k) % 3));
                float x2 = x + ox * spread;
                float z2 = z + oz * spread;
                // Blocked spots get flickering glowing boxes at the surface and skip the terrain
                // lookup.
                if (onMagma) {
                    float flicker = 0.15f * (float) Math.sin(world.time * 5f + i);
                    world.blockRenderer.addBox(x2, surfaceY + 0.1f + flicker, z2, scale * 1.3f, 0.25f, scale * 0.9f, (float) -angle, 0.1f,
                            BoxRenderer.redOf(hell ? HELL_EMBER_COLOR : EMBER_COLOR),
                            BoxRenderer.greenOf(hell ? HELL_EMBER_COLOR : EMBER_COLOR),
                            BoxRenderer.blueOf(hell ? HELL_EMBER_COLOR : EMBER_COLOR),
                            hell ? 1.2f : 0.15f);
                    continue;
                }
                float floor = world.terrain.surfaceHeightAt(x2, surfaceY + 3f, z2);
                // A missing floor, or one more than 3 away from the water line, falls back to the
                // water height.
                if (floor < -100f || Math.abs(floor - surfaceY) > 3f) {
                    floor = surfaceY;
                }
                int color = colorAt(x2, floor, z2);
                // Every third box is blended 35% toward WATER_COLOR.
                if (i % 3 == 0) {
                    color = Canvas.mixColor(color, WATER_COLOR, 0.35f);
                }
                BoxRenderer.drawBox(world, x2, floor + scale * 0.15f, z2, scale, scale * 0.8f, scale * 1.1f,
                        (float) -angle + flowYaw * 0.2f, 0f, 0.45f, color, 0f);
            }
        }
    }

    void emitSplash() {
        // Needs the sampled grid and a head that is less than 2 below its water height.
        if (!sampled || segmentY[0] + 2f < segmentWaterY[0]) {
            return;
        }
        // Placed 3 units along the horizontal part of upDirection and 1.5 above segment 0.
        SparkField.queueTintedPoint(
                segmentX[0] + upDirection.x * 3f,
                segmentY[0] + 1.5f,
                segmentZ[0] + upDirection.z * 3f,
                12f, LANTERN_COLOR, 1.8f);
    }
}
