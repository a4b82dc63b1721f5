/*
 * Moves a voxel bird between a perch and the player and emits its model into the game's block
 * batch each frame. After a reset, the first update places the bird on its perch. Each update then
 * runs updateFlight, which either keeps the bird perched and facing the player or steers it along
 * a raised arc toward the target, and then buildModel, which turns the resulting pose into voxels.
 * buildModel must set the base position and pose snapshots before any addPart call, because
 * addPart reads them.
 */
package org.example.hud;

import org.example.audio.Effects;
import org.example.render.BlockBatchRenderer;
import org.example.terrain.SlotLayout;
import org.joml.Vector3f;

/// Animates the bird's perch, its flight and its voxel model.
final class BirdAnimator {
    /**
     * Multiplies every local offset and voxel size in buildModel, so the whole model scales
     * evenly.
     */
    private static final float SCALE = 1.7f;
    private static final float ORBIT_RADIUS = 12.0f;

    private final Game game;
    private final TrainingGround track;
    final Vector3f position = new Vector3f();
    final Vector3f velocity = new Vector3f();
    /**
     * Recomputed from the perch on every flight step and replaced by the orbit point around the
     * player while chasing; anchor aliases this vector, so its readers see the chase point during
     * a chase.
     */
    private final Vector3f target = new Vector3f();
    /** The perch the bird flies to (the same vector as target), as the HUD's waypoint arrow reads it. */
    final Vector3f anchor = target;
    /**
     * Body yaw in radians, in the same atan2(-x, z) convention used for the look and travel
     * angles.
     */
    private float heading;
    /**
     * Bank angle eased toward the turn rate in flight; drawn as body roll only while airborne.
     */
    private float tilt;
    private float wingPhase;
    /**
     * 1 while perched with wings folded and legs shown. It falls toward 0 in flight at 5 per
     * second and climbs back at 4 per second; wing flap amplitude is scaled by 1 - liftStrength.
     */
    private float liftStrength = 1.0f;
    /**
     * Head yaw offset from the body while perched, eased toward the wrapped angle to the player
     * and decayed in flight.
     */
    private float roll;
    private float bobPitch;
    private float flapTimer = 3.0f;
    /**
     * Hop lift that decays from 1 to 0 at 3.5 per second and raises the model by up to 0.12 units.
     */
    private float glide;
    private float wingCooldown;
    private boolean grounded = true;
    private boolean started;
    private boolean chasing;

    BirdAnimator(Game game, TrainingGround track) {
        this.game = game;
        this.track = track;
    }

    /**
     * Makes the next update snap the bird back onto its current perch with zero velocity.
     */
    void resetStarted() {
        this.started = false;
    }

    void resetChase() {
        this.chasing = false;
    }

    /**
     * Writes the perch into out and returns it. It uses the occupied station plot, else a free
     * plot, else a point offset from the slot button at height 20 when findFreePlot also returns a
     * negative index.
     */
    private Vector3f computeAnchor(Vector3f out) {
        int focusedPlot = track.stationIndex >= 0 ? track.stationIndex : track.findFreePlot();
        if (focusedPlot < 0) {
            return out.set(SlotLayout.buttonX(game.world) + SlotLayout.ICON_ANCHOR[0], 20.0f + SlotLayout.ICON_ANCHOR[1], SlotLayout.buttonY(game.world) + SlotLayout.ICON_ANCHOR[2]);
        }
        return out.set(track.getPlotX(focusedPlot) + 13.2f, 24.45f, track.getPlotZ(focusedPlot) + 0.8f);
    }

    void update(float dt) {
        if (!started) {
            started = true;
            computeAnchor(position);
            velocity.zero();
            grounded = true;
            liftStrength = 1.0f;
        }
        // A zero or negative step skips all motion but still rebuilds the model, so the last pose
        // is redrawn.
        if (dt > 0) updateFlight(dt);
        buildModel();
    }

    private void updateFlight(float dt) {
        computeAnchor(target);
        Vector3f player = game.player.position;
        // Horizontal distance only, so the player's height neither starts nor ends a chase.
        float distanceToPlayer = (float) Math.hypot(position.x - player.x, position.z - player.z);
        // Only the roaming bird flies off to the player once it is left far behind.
        if (track.stationIndex < 0 && !chasing && distanceToPlayer > 70.0f && grounded) chasing = true;
        // While chasing, the target circles 6 units around the player and 7 above, at 0.8 radians
        // per second. The chase ends once the bird is within 12 units horizontally, and the perch
        // target returns on the next step.
        if (chasing) {
            target.set(player.x + (float) Math.cos(game.time * 0.8f) * 6.0f, player.y + 7.0f, player.z + (float) Math.sin(game.time * 0.8f) * 6.0f);
            if (distanceToPlayer < 12.0f) chasing = false;
        }
        float gap = new Vector3f(target).sub(position).length();
        // Perched branch: snaps exactly onto the target, so target shifts under 0.6 units move the
        // bird without a flight.
        if (grounded && gap < 0.6f && !chasing) {
            position.set(target);
            velocity.zero();
            liftStrength = Math.min(1.0f, liftStrength + dt * 4.0f);
            float lookYaw = (float) Math.atan2(-(player.x - position.x), player.z - position.z);
            // Wraps the angle difference into -pi..pi. A player directly behind gives a turn near
            // pi, so roll settles at the 1.2 clamp and bobPitch gains the extra 0.2.
            float turn = (float) Math.atan2(Math.sin(lookYaw - heading), Math.cos(lookYaw - heading));
            roll += (Math.clamp(turn, -1.2f, 1.2f) - roll) * Math.min(1.0f, dt * 6.0f);
            bobPitch = 0.15f * (float) Math.sin(game.time * 2.3f) + (Math.abs(turn) > 1.2f ? 0.2f : 0);
            flapTimer -= dt;
            if (flapTimer <= 0) { // hop and turn partly toward the player
                flapTimer = 2.5f + game.random.nextFloat() * 4.0f;
                glide = 1.0f;
                // Heading moves at most 0.9 radians per hop, so a player behind the bird takes
                // several hops to face.
                heading += Math.clamp(turn, -0.9f, 0.9f);
            }
            glide = Math.max(0, glide - dt * 3.5f);
            wingPhase += dt * 3.0f;
            return;
        }
        grounded = false;
        Vector3f waypoint = new Vector3f(target);
        // Long trips arc upward: the waypoint rises above the higher end by a quarter of the gap,
        // capped at 10. A 20-unit gap lifts it 5 units; 40 or more lifts it 10.
        if (gap > 6.0f) waypoint.y = Math.max(target.y, position.y) + Math.min(10.0f, gap * 0.25f);
        Vector3f step = waypoint.sub(position);
        float stepLength = step.length();
        // Speed grows with distance to the waypoint and caps at 12 beyond about 6.1 units; at 3
        // units it is 2.2 + 4.8 = 7.0. The length guard avoids dividing by zero at the waypoint.
        float speed = Math.min(12.0f, 2.2f + stepLength * 1.6f);
        if (stepLength > 0.001f) step.mul(speed / stepLength);
        // Velocity eases toward the desired vector at 3.2 per second instead of jumping to it,
        // which curves the approach.
        velocity.lerp(step, Math.min(1.0f, dt * 3.2f));
        position.fma(dt, velocity);
        float horizontalSpeed = (float) Math.hypot(velocity.x, velocity.z);
        // Heading follows travel only above 0.3 horizontal speed, so straight climbs or drops do
        // not spin the bird.
        if (horizontalSpeed > 0.3f) {
            float travelYaw = (float) Math.atan2(-velocity.x, velocity.z);
            float delta = (float) Math.atan2(Math.sin(travelYaw - heading), Math.cos(travelYaw - heading));
            heading += delta * Math.min(1.0f, dt * 5.0f);
            tilt += (Math.clamp(-delta * 1.4f, -0.7f, 0.7f) - tilt) * Math.min(1.0f, dt * 4.0f);
        }
        roll *= 1.0f - Math.min(1.0f, dt * 5.0f);
        bobPitch = 0;
        liftStrength = Math.max(0, liftStrength - dt * 5.0f);

        // Flap slowly while diving fast, quickly otherwise.
        float flapRate = velocity.y < -2.0f && horizontalSpeed > 6.0f ? 1.5f : 11.0f;
        wingPhase += dt * flapRate;
        wingCooldown -= dt;
        // Wing sounds play only at the fast flap rate, at most once per 0.55 seconds, and only
        // within 25 units of the player.
        if (flapRate > 5.0f && wingCooldown <= 0 && game.playerPos.distance(position) < 25.0f) {
            wingCooldown = 0.55f;
            game.audio.playSpatial(Effects.SoundEvent.WING_BEAT, position.x, position.y, position.z,
                    0.12f, 2.6f, 30.0f, -1);
        }
        // Uses the gap measured before this frame's move; while chasing, the bird stays airborne
        // even on reaching the orbit point.
        if (gap < 0.6f) grounded = !chasing;
    }

    private void buildModel() {
        // Voxel bird: yaw/pitch/roll pose plus a sine wing flap; the wings fold while perched.
        float s = SCALE;
        baseX = position.x; baseY = position.y + glide * 0.12f; baseZ = position.z;
        headingSnapshot = heading;
        // Perched, the body pitches a fixed -0.15. In flight, pitch follows vertical speed:
        // falling at 5 units per second gives 0.2, clamped to 0.4 either way.
        tiltSnapshot = grounded ? -0.15f : Math.clamp(-velocity.y * 0.04f, -0.4f, 0.4f);
        rollSnapshot = grounded ? 0 : tilt;
        BlockBatchRenderer.writeRotationMatrix(headingSnapshot, tiltSnapshot, rollSnapshot, rotationMatrix);
        int plumage = 0x1C2233;
        int dark = 0x2C3858;
        int beak = 0x3A3A46;
        // Legs appear only while liftStrength is above 0.5, that is, shortly after landing until
        // shortly after takeoff.
        if (liftStrength > 0.5f) {
            addPart(-0.040f * s, -0.080f * s, 0.020f * s, 0.022f * s, 0.120f * s, 0.022f * s, 0.0f, 0x4A4450, 0);
            addPart(0.040f * s, -0.080f * s, 0.020f * s, 0.022f * s, 0.120f * s, 0.022f * s, 0.0f, 0x4A4450, 0);
        }
        addPart(0.0f, 0.040f * s, 0.0f, 0.170f * s, 0.170f * s, 0.360f * s, 0.0f, plumage, 0);               // body
        addPart(0.0f, 0.030f * s, 0.130f * s, 0.150f * s, 0.150f * s, 0.120f * s, 0.0f, dark, 0);            // chest
        addPart(0.0f, 0.050f * s, -0.270f * s, 0.150f * s, 0.030f * s, 0.200f * s, 0.0f, plumage, 0);            // tail fan
        // Head: turned by roll and pitched by bobPitch on top of the body pose.
        float pivotX = 0.000f * s;
        float pivotY = 0.130f * s;
        float pivotZ = 0.240f * s;
        float headYaw = headingSnapshot + roll;
        // Separate head matrix: yaw adds roll and pitch adds bobPitch on top of the body pose.
        float[] bobMatrix = new float[9];
        BlockBatchRenderer.writeRotationMatrix(headYaw, tiltSnapshot + bobPitch, rollSnapshot, bobMatrix);
        // The head pivot at local (pivotX, pivotY, pivotZ) goes through the body matrix, so the head
        // stays attached while it turns on its own.
        float hx = baseX + rotationMatrix[0] * pivotX + rotationMatrix[1] * pivotY + rotationMatrix[2] * pivotZ;
        float hy = baseY + rotationMatrix[3] * pivotX + rotationMatrix[4] * pivotY + rotationMatrix[5] * pivotZ;
        float hz = baseZ + rotationMatrix[6] * pivotX + rotationMatrix[7] * pivotY + rotationMatrix[8] * pivotZ;
        addRotatedPart(hx, hy, hz, bobMatrix, headYaw, 0.0f, 0.000f * s, 0.0f, 0.140f * s, 0.130f * s, 0.150f * s, plumage, 0);
        addRotatedPart(hx, hy, hz, bobMatrix, headYaw, 0.0f, -0.015f * s, 0.120f * s, 0.050f * s, 0.050f * s, 0.130f * s, beak, 0);
        addRotatedPart(hx, hy, hz, bobMatrix, headYaw, -0.071f * s, 0.025f * s, 0.035f * s, 0.012f * s, 0.030f * s, 0.030f * s, 0xFFD040, 1.0f);
        addRotatedPart(hx, hy, hz, bobMatrix, headYaw, 0.071f * s, 0.025f * s, 0.035f * s, 0.012f * s, 0.030f * s, 0.030f * s, 0xFFD040, 1.0f);
        float wingA = (float) Math.sin(wingPhase) * (1.0f - liftStrength);                 // zero while perched
        float wingB = (float) Math.sin(wingPhase - 0.7f) * (1.0f - liftStrength);          // lagging outer wing segment
        for (int side = -1; side <= 1; side += 2) {
            // Above 0.95 lift, the wings are drawn folded along the body. Below it, each side gets
            // an inner segment and an outer segment; the outer one starts 0.28 units along the
            // span and bends by the lagging phase, and side mirrors left and right.
            if (liftStrength > 0.95f) {
                addPart(side * 0.10f * s, 0.06f * s, -0.03f * s, 0.03f * s, 0.13f * s, 0.32f * s, 0.0f, dark, 0);
            } else {
                float span = side * (0.9f * wingA + 0.1f);
                float spreadX = side * 0.080f * s;
                float spreadY = 0.080f * s;
                addPart(spreadX + side * (float) Math.cos(span) * 0.14f * s, spreadY + (float) Math.sin(span) * side * 0.14f * s, 0, 0.28f * s, 0.03f * s, 0.20f * s, span, plumage, 0);
                float outer = span + side * 0.6f * wingB;
                addPart(spreadX + side * (float) Math.cos(span) * 0.28f * s + side * (float) Math.cos(outer) * 0.15f * s, spreadY + (float) Math.sin(span) * side * 0.28f * s + (float) Math.sin(outer) * side * 0.15f * s, -0.020f * s, 0.30f * s, 0.025f * s, 0.16f * s, outer, dark, 0);
            }
        }
    }

    /**
     * Scratch pose written by buildModel before any part is added; addPart reads all of it, so the
     * order in buildModel matters.
     */
    private final float[] rotationMatrix = new float[9];
    private float baseX, baseY, baseZ;
    private float headingSnapshot, tiltSnapshot, rollSnapshot;

    /**
     * Rotates the local offset by the row-major body matrix around the base point and passes flap
     * to the voxel as extra roll.
     */
    private void addPart(float lx, float ly, float lz, float sx, float sy, float sz, float flap, int color, float glow) {
        float worldX = baseX + rotationMatrix[0] * lx + rotationMatrix[1] * ly + rotationMatrix[2] * lz;
        float worldY = baseY + rotationMatrix[3] * lx + rotationMatrix[4] * ly + rotationMatrix[5] * lz;
        float worldZ = baseZ + rotationMatrix[6] * lx + rotationMatrix[7] * ly + rotationMatrix[8] * lz;
        game.blockBatch.putVoxel(worldX, worldY, worldZ, sx, sy, sz,
                headingSnapshot, tiltSnapshot, rollSnapshot + flap,
                Game.redOf(color), Game.greenOf(color), Game.blueOf(color), glow, -1, -1, -1, -1);
    }

    /**
     * Like addPart, but rotates around a given point with a given matrix and yaw, so head parts
     * follow the head pivot.
     */
    private void addRotatedPart(float bx, float by, float bz, float[] m, float heading, float lx, float ly, float lz, float sx, float sy, float sz, int color, float glow) {
        float worldX = bx + m[0] * lx + m[1] * ly + m[2] * lz;
        float worldY = by + m[3] * lx + m[4] * ly + m[5] * lz;
        float worldZ = bz + m[6] * lx + m[7] * ly + m[8] * lz;
        game.blockBatch.putVoxel(worldX, worldY, worldZ, sx, sy, sz,
                heading, tiltSnapshot + bobPitch, rollSnapshot,
                Game.redOf(color), Game.greenOf(color), Game.blueOf(color), glow, -1, -1, -1, -1);
    }

    boolean isGrounded() { return grounded; }
}
