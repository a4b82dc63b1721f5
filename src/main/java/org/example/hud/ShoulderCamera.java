package org.example.hud;

import java.util.Locale;

import org.example.terrain.World;
import org.joml.Vector3f;

/**
 * Third-person shoulder camera solver. Each frame it lifts the camera toward a roof, dodges sideways
 * away from walls beside the shoulder, optionally raises it over an obstruction behind, and pulls it
 * back along the view as far as the world allows. All offsets are smoothed.
 */
final class ShoulderCamera {

    static final float CAMERA_RADIUS = 0.8f;      // maximum sideways shoulder offset
    /**
     * 0.8 × 0.5 = 0.4 units of maximum roof lift.
     */
    static final float MAX_LIFT = CAMERA_RADIUS * 0.5f;
    /** Back distance from the pivot along the view line. */
    static final float BACK_DISTANCE = 2.8f, WIDE_BACK_EXTRA = 1.8f;  // WIDE_BACK_EXTRA = extra pull-back while sneaking
    static final float UNIT = 1.0f;
    static final float SPEED_FACTOR = 4.0f;
    /** Radius of the collision sphere used by the camera probes. */
    static final float PLAYER_RADIUS = 0.16f;
    /** Shortest aim distance for which the aim ray is taken from the camera. */
    static final float MIN_CLEARANCE = 1.5f;
    /** How far up the raise probe looks. */
    static final float HEAD_HEIGHT = 2.2f;
    /** Debug shoulder-cam diagnostics, every 10th frame.
     *  <p>Activate: <code>java -Dcragnarok.shoulderLog=true ...</code> */
    private static final boolean shoulderLog = Boolean.getBoolean("cragnarok.shoulderLog");

    private final Game game;

    ShoulderCamera(Game game) { this.game = game; }

    /** Left-shoulder flips X. */
    int sideSign() { return (game.cameraRig.mirrored ? -1 : 1); }

    // reset() arms the next update() to snap its smoothed state onto the current view instead of
    // easing in from stale values.
    private float lift = MAX_LIFT, sideOffset = CAMERA_RADIUS, backDistance = BACK_DISTANCE;
    /**
     * Holds gs or -gs. sideOffset is multiplied by right directly, so its sign is relative to
     * right, not to the preferred shoulder.
     */
    private int side = 1;                   // side currently in use (sticky)
    private float sideTimer;                // pins that side briefly after a forced flip
    private boolean firstFrame = true;      // snap instead of smoothing (after mode switches)
    void reset() { firstFrame = true; }

    /** Computes the position of the chase camera in 3D space for the current frame, handling collision and framing bounds. */
    Vector3f update(Vector3f pivot, float yaw, float pitch, float dt, Vector3f out) {
        Vector3f look = direction(yaw, pitch, new Vector3f());
        // Horizontal right vector for the view. At yaw 0 the view faces -z and right is +x.
        Vector3f right = new Vector3f((float) Math.cos(yaw), 0f, (float) Math.sin(yaw));

        // Smoothing factor for lift and back distance; the first frame snaps to the target.
        final float SMOOTH_TIME = 0.25f;
        // At 60 fps (dt ≈ 0.0167) this closes about 6.7% of the gap per frame.
        float step = firstFrame ? 1f : Math.min(1f, dt / SMOOTH_TIME);

        // Pivot inside solid geometry: clear the rig state and put the camera on the pivot.
        if (isBlocked(pivot)) {
            // Clearing firstFrame makes the next free frame ease lift and distance back out from
            // zero.
            raise = 0f; cameraDistance = 0f; backDistance = 0f; sideOffset = 0f; lift = 0f;
            firstFrame = false;
            return out.set(pivot);
        }

        // --- Height (roof) ---
        float liftTarget = Math.min(MAX_LIFT, probeDistance(pivot, 0, 1, 0, MAX_LIFT));
        // DOWN is immediate (clipping into a roof is never acceptable); UP eases.
        lift = liftTarget < lift ? liftTarget : lift + (liftTarget - lift) * step;
        Vector3f lifted = new Vector3f(pivot).add(0f, lift, 0f);

        // --- Side dodge: probe both shoulders. When the preferred shoulder is cramped and the other
        // has clearly more room, switch to the other one and pin it for a moment so it does not flicker.
        int gs = sideSign();
        // Both probes reach at most CAMERA_RADIUS, so the side room is always within 0..0.8.
        float pRight = probeDistance(lifted, gs * right.x, 0, gs * right.z, CAMERA_RADIUS);
        float pLeft = probeDistance(lifted, -gs * right.x, 0, -gs * right.z, CAMERA_RADIUS);
        {
            // The threshold 0.272 is 34% of 0.8. A switch needs the other side to have 0.25 more
            // room, then holds for 0.5 s. After that the preferred side returns, or returns at
            // once if the other side is also under 0.272.
            if (pRight < 0.272f && pLeft > pRight + 0.25f) {
                side = -gs;
                sideTimer = 0.5f;
            } else if ((sideTimer -= dt) <= 0f || pLeft < 0.272f)
                side = gs;
        }
        // The room on the side in use, signed toward that side.
        float sideProbe = side * (side == gs ? pRight : pLeft);
        // The side offset eases at 9/s, about 15% per frame at 60 fps.
        float sideGet = firstFrame ? 1f : Math.min(1f, dt * 9f);
        sideOffset += (sideProbe - sideOffset) * sideGet;
        // Never further out on the current side than the free room there.
        if (Math.signum(sideOffset) == side && Math.abs(sideOffset) > (side == gs ? pRight : pLeft))
            sideOffset = side * (side == gs ? pRight : pLeft);
        // While easing across to the other side, never further out than the room on that side.
        if (Math.signum(sideOffset) == -side) {
            // Room on the side being left, which bounds the offset while it crosses over.
            float old = side == gs ? pLeft : pRight;
            if (Math.abs(sideOffset) > old)
                sideOffset = -side * old;
        }

        Vector3f eye = new Vector3f(lifted)
                                          .add(right.x * sideOffset, 0f, right.z * sideOffset);

        // Sneaking pulls the view further back.
        float backTarget = BACK_DISTANCE + (game.localPlayer != null && game.localPlayer.crouching ? WIDE_BACK_EXTRA : 0f);
        // Equals cos(pitch). It is at most 0.25 beyond about 75.5° of pitch, and the raise and
        // bend steps are skipped there.
        float horiz = (float) Math.sqrt(look.x * look.x + look.z * look.z);

        // Raise: with a wall close behind, lift the camera when the space above sees clearly farther back.
        float raiseTarget = 0f;
        // Only considered when a wall lies within 1.5 units straight behind the eye.
        if (horiz > 0.25f && probeDistance(eye, -look.x, -look.y, -look.z, 1.5f) < 1.5f) {
            float headroom = probeDistance(eye, 0f, 1f, 0f, HEAD_HEIGHT);
            float backHere = probeDistance(eye, -look.x, -look.y, -look.z, backTarget);
            Vector3f raisedEye = new Vector3f(eye).add(0f, headroom, 0f);
            // The raise is taken only when there is over 0.3 of headroom and the raised eye
            // reaches at least 0.8 farther back.
            if (headroom > 0.3f && probeDistance(raisedEye, -look.x, -look.y, -look.z, backTarget) > backHere + 0.8f)
                raiseTarget = headroom;
        }
        // Eases at 3/s, but the headroom check below cuts it at once when the room above shrinks.
        raise = firstFrame ? raiseTarget : raise + (raiseTarget - raise) * Math.min(1f, dt * 3f);
        if (raise > 0.01f)
            raise = Math.min(raise, probeDistance(eye, 0f, 1f, 0f, raise));
        else
            raise = 0f;
        eye.y += raise;

        // 1. Straight-back reach: clear space or the wall that stops it; if the wall leaves room
        //    horizontally behind it, the camera may continue flat past the hit point.
        float back0 = probeDistance(eye, -look.x, -look.y, -look.z, backTarget);
        float backPack = back0;
        ceiling = Float.MAX_VALUE;
        // The bend needs a blocked straight-back reach, a horizontal view component, and a view
        // that is not nearly level.
        if (back0 < backTarget - 0.01f && horiz > 0.25f && Math.abs(look.y) > 0.02f) {
            Vector3f flatBack = new Vector3f(-look.x / horiz, 0f, -look.z / horiz);
            Vector3f wallPos = new Vector3f(eye).fma(-back0, look);
            // The remaining view-line distance is converted to horizontal length. With target 2.8,
            // hit 1.0 and horiz 0.8, the probe reaches 1.44 flat, giving backPack = 1.0 + 1.44 /
            // 0.8 = 2.8.
            float rise = probeDistance(wallPos, flatBack.x, 0f, flatBack.z, (backTarget - back0) * horiz);
            if (rise > 0.05f) {
                // computeEye goes straight back up to this distance and flat beyond it. MAX_VALUE
                // means no bend.
                ceiling = back0;
                backPack = back0 + rise / horiz;
            }
        }
        // 2. Limit by the swept clearance behind the eye, keeping a 0.3 margin.
        float backClear = Math.max(0f, Math.min(backPack, game.cameraClearance(eye, new Vector3f(look).negate(), backTarget + 0.3f) - 0.3f));

        // Shrinking applies at once so the camera never sits inside a wall; growing eases.
        backDistance = (firstFrame || backClear < backDistance) ? backClear : backDistance + (backClear - backDistance) * step;
            firstFrame = false;
            // Uses the stored rig fields, the same ones computeAim reads through computeEye.
            computeEye(pivot, yaw, pitch, out);
            cameraDistance = out.distance(pivot);
            if (shoulderLog && game.frameCount % 10 == 0)
                System.out.printf(Locale.ROOT,
                        "shoulder f=%d eye=(%.2f,%.2f,%.2f) up=%.2f side=%.2f(room %.2f/%.2f) back=%.2f target=%.2f bend=%.2f lift=%.2f%n",
                        game.frameCount, pivot.x, pivot.y, pivot.z, lift, sideOffset, pRight, pLeft,
                        backDistance, backClear, ceiling, raise);

            return out;
    }

    private float ceiling = Float.MAX_VALUE;
    private float cameraDistance = BACK_DISTANCE;
    private float raise;

    /** The camera's true position for this pose — same composition as {@link #update} ends with. */
    Vector3f computeEye(Vector3f pivot, float yaw, float pitch, Vector3f out) {
        Vector3f look = direction(yaw, pitch, new Vector3f());
        // Back along the view up to the ceiling distance, then flat along the view's horizontal.
        out.set(pivot).add(0f, lift + raise, 0f)
           .add((float) Math.cos(yaw) * sideOffset, 0f, (float) Math.sin(yaw) * sideOffset)
           .fma(-Math.min(backDistance, ceiling), look);
        // -look horizontally has length horiz, so the flat part covers excess × horiz, matching
        // the probe in update.
        if (backDistance > ceiling)
            out.add(-look.x * (backDistance - ceiling), 0f, -look.z * (backDistance - ceiling));
        return out;
    }

    /** The actual camera-to-pivot distance produced by the framing logic this frame. */
    float getDistance() { return cameraDistance; }

    /** Unit view direction for a yaw and pitch. */
    static Vector3f direction(float yaw, float pitch, Vector3f out) {
        float cx = (float) Math.cos(pitch);
        // Yaw 0, pitch 0 gives (0, 0, -1). Positive pitch looks down.
        return out.set(cx * (float) Math.sin(yaw), -(float) Math.sin(pitch), -cx * (float) Math.cos(yaw));
    }

    /** Aim direction from the muzzle toward the point the camera's centre ray hits (blocks, live enemies,
     *  live remote players, up to 250 units). Falls back to the view direction when that point is too
     *  close or behind the muzzle. Also records whether a block sits between muzzle and target
     *  ({@link #blocked}, {@link #hitPoint}). */
    Vector3f computeAim(Vector3f muzzleOrigin, float yaw, float pitch, Vector3f out) {
        Vector3f look = direction(yaw, pitch, new Vector3f());
        Vector3f cam = computeEye(muzzleOrigin, yaw, pitch, new Vector3f());          // the camera this frame
        // Projects the muzzle onto the camera ray, clamped to 0 so the ray never starts behind the
        // camera.
        float d = Math.max(0f, new Vector3f(muzzleOrigin).sub(cam).dot(look));        // along the camera ray
        // Starting level with the muzzle keeps anything between camera and player from becoming
        // the target.
        Vector3f hit = new Vector3f(cam).fma(d, look);                                // ray start level with the muzzle
        float range = 250f, t = range;
        var blockHit = game.world.raycast(hit.x, hit.y, hit.z, look.x, look.y, look.z, range);
        if (blockHit != null) t = (float) blockHit.distance();
        for (Enemy e : game.enemies) {
            if (e.dead) continue;
            float dt = WeaponController2.raySphere(hit, look, e.center, e.hitbox.radius + 0.1f);
            if (dt >= 0 && dt < t) t = dt;
        }
        if (game.session != null) {
            for (RemotePlayer rp : game.session.remotePlayers.values()) {
                if (rp.alive && rp.isSpawned()) {
                    // Remote players are tested as a 0.8 sphere centred 0.7 below the eye.
                    Vector3f center = rp.getEyePosition(new Vector3f()).add(0, -0.7f, 0);
                    float dt = WeaponController2.raySphere(hit, look, center, 0.8f);
                    if (dt >= 0 && dt < t) t = dt;
                }
            }
        }

        out.set(new Vector3f(hit).fma(t, look)).sub(muzzleOrigin);
        float dist = out.length();
        // Reset on every call so a previous frame's block never lingers.
        blocked = false;
        // Target too close or behind the muzzle: aim straight along the view.
        if (dist < MIN_CLEARANCE || out.dot(look) < dist * 0.5f)
            return out.set(look);
        // Only reached with dist ≥ 1.5 and within 60° of the view (dot ≥ half the length), so the
        // division is safe.
        out.div(dist);

        // A block between muzzle and target: remember where the aim line enters it.
        World.RayHit block = game.world.raycast(muzzleOrigin.x, muzzleOrigin.y, muzzleOrigin.z, out.x, out.y, out.z, dist - 0.6f);
        // The ray stops 0.6 short of the target so its own surface block is not counted, and hits
        // within 0.3 of the muzzle are ignored.
        if (block != null && block.distance() > 0.3f) {
            blocked = true;
            hitPoint.set(muzzleOrigin).fma((float) block.distance(), out);
        }
        return out;
    }

    /** The muzzle handle data (third-person only). */
    final Vector3f hitPoint = new Vector3f();
    boolean blocked;
    float shoulderBlend;
    void updateBlend(float frameDt) {
        // Reaches 1 in 0.1 s and fades to 0 in about 0.17 s.
        boolean muzzleHandle = blocked && game.weaponCtl.canSnipeSteady();
        // Fast up, slower down: the moment of blocking must read, the washing-out should linger.
        shoulderBlend = Math.clamp(
                shoulderBlend + (muzzleHandle ? frameDt * 10f : -frameDt * 6f), 0f, 1f);
    }

    /** Distance a camera probe can travel from {@code origin} along {@code (dx,dy,dz)} before hitting
     *  the world, up to {@code maxDist}. Steps a coarse march, then bisects the first blocked sample. */
    private float probeDistance(Vector3f origin, float dx, float dy, float dz, float maxDist) {
        Vector3f probe = new Vector3f();
        // Coarse steps of about 0.053, then bisection down to 0.01. The result is the last clear
        // distance, never above maxDist, and the origin itself is never tested.
        float step = 0.05333333f, lastClear = 0f, d = step;
        while (true) {
            if (isBlocked(probe.set(origin).add(dx * d, dy * d, dz * d))) {
                float lo = lastClear, hi = d;
                while (hi - lo > 0.01f) {
                    float m = (lo + hi) / 2f;
                    if (isBlocked(probe.set(origin).add(dx * m, dy * m, dz * m))) hi = m; else lo = m;
                }
                return lo;
            }
            lastClear = d;
            // The final sample lands exactly on maxDist because the step below is capped there.
            if (d >= maxDist) return maxDist;
            d = Math.min(maxDist, d + step);
        }
    }

    /** True when an {@link #PLAYER_RADIUS} probe at {@code point} overlaps any solid cell. A miniature
     *  cell-neighborhood AABB-vs-sphere test against the world. */
    private boolean isBlocked(Vector3f point) {
        World w = game.world;
        float pr = PLAYER_RADIUS;
        float cell = 0.5f;
        for (int ix = World.toCell(point.x - pr), ex = World.toCell(point.x + pr); ix <= ex; ix++)
            for (int iy = World.toCell(point.y - pr), ey = World.toCell(point.y + pr); iy <= ey; iy++)
                for (int iz = World.toCell(point.z - pr), ez = World.toCell(point.z + pr); iz <= ez; iz++) {
                    if (!w.isSolid(ix, iy, iz)) continue;
                    // Closest point of the 0.5-unit cell box to the probe centre. A sphere that
                    // only touches the box does not count as blocked.
                    float dx = Math.clamp(point.x, ix * cell, (ix + 1) * cell) - point.x;
                    float dy = Math.clamp(point.y, iy * cell, (iy + 1) * cell) - point.y;
                    float dz = Math.clamp(point.z, iz * cell, (iz + 1) * cell) - point.z;
                    if (dx * dx + dy * dy + dz * dz < pr * pr) return true;
                }
        return false;
    }
}
