/*
 * Plays the visual and sound effects for seven hero ultimates on one shared clock. start() arms a
 * cast and update() advances time by the frame delta. Each update rebuilds a flattened
 * forward/right frame from the player and picks a ground target once per cast. It then runs one
 * per-type routine that draws boxes and segments into game.blockRenderer, fires one-shot sounds
 * through stage bits and feeds a fixed 700-slot particle pool. Glow points queued during update()
 * are submitted by flushEffects(), so flushEffects() must follow update() in each frame.
 * applyRenderState() and getLiftHeight() expose the same clock to the player's camera pose.
 */
package org.example.hud;

import java.util.Random;

import org.example.audio.Effects;
import org.example.cloth.Pose;
import org.example.cloth.PlayerRig;
import org.example.cloth.RopeSim;
import org.example.cloth.SurfaceProbe;
import org.example.render.SparkField;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Purely-visual particle and sound layer for the seven per-hero ultimates.
 *
 * Everything is drawn into the renderer's effect batch; bright glow points are
 * queued during update() and handed to SparkField in flushEffects().
 */
final class UltimateEffects {

    /**
     * Source of the renderers, audio, world, eye position, view-projection matrix and screen size
     * that every drawing and probing call below uses.
     */
    private final Game game;

    /**
     * Hero whose ult field selects the effect; isActive() is false while it is null, so update()
     * never switches on a null type.
     */
    private Hero ultimate;
    /**
     * Seconds since start(); -1 means no running cast, and both cancel() and running past
     * getDuration() put it back there.
     */
    private float time = -1f;

    /**
     * Refreshed on each active update. forward is the look direction with y zeroed and normalized,
     * and right is forward turned a quarter turn about the vertical: forward (0,0,-1) gives right
     * (1,0,0). Most offsets below are written in this frame.
     */
    private final Vector3f position = new Vector3f();
    private final Vector3f forward = new Vector3f();
    private final Vector3f right = new Vector3f();
    /**
     * Ground point chosen once per cast by computeGroundTarget(); ORBITAL and SINGULARITY centre
     * on it and use its y as particle ground.
     */
    private final Vector3f targetPosition = new Vector3f();
    /**
     * Start of the SINGULARITY orb's arc, written by stage 0 on the same frame the arc is first
     * drawn.
     */
    private final Vector3f launchPosition = new Vector3f();
    /**
     * The player's y, refreshed each frame and used as ground height by the player-centred
     * effects.
     */
    private float groundY;

    /**
     * Seeded once, so an instance's whole random sequence repeats from run to run; start() does
     * not reseed it, so two casts of the same type differ.
     */
    private final Random random = new Random(7L);
    /**
     * TITAN timeline in seconds: take-off until EARLY_PHASE_END, rise until MID_PHASE_END, dive
     * until LATE_PHASE_END, when the slam lands. MIRAGE also uses LATE_PHASE_END to end its render
     * mode.
     */
    private static final float EARLY_PHASE_END = 0.55f;
    private static final float MID_PHASE_END = 0.95f;
    private static final float LATE_PHASE_END = 1.20f;

    /**
     * Delta of the latest active update(); applyRenderState() subtracts it from time to find the
     * one frame on which TITAN crosses LATE_PHASE_END.
     */
    private float lastDelta;
    // Each one-shot stage of an ultimate (sounds, bursts) fires once per cast.
    private int firedFlags;
    // The ground target is computed once, on the first update of a cast.
    private boolean groundTargetSet;

    UltimateEffects(Game game) {
        this.game = game;
    }

    /**
     * Restarts from time zero and clears the pool, the stage bits and the target flag, so a
     * start() during a running cast begins fresh with no leftover particles or fired sounds.
     */
    void start(Hero ultimate) {
        this.ultimate = ultimate;
        this.time = 0f;
        this.particleCount = 0;
        this.firedFlags = 0;
        this.groundTargetSet = false;
    }

    /**
     * Ends the cast and drops every particle at once; ultimate keeps its value, but isActive()
     * turns false because time is negative.
     */
    void cancel() {
        time = -1f;
        particleCount = 0;
    }

    boolean isActive() {
        return time >= 0f && ultimate != null;
    }

    /**
     * Length in seconds per type; update() cancels once time exceeds it. The switch expression has
     * no default, so it must name every enum constant to compile.
     */
    private float getDuration() {
        return switch (this.ultimate.ult) {
            case ORBITAL -> 3.6f;
            case OVERDRIVE -> 3.2f;
            case SINGULARITY -> 3.8f;
            case TITAN -> 3.6f;
            case MIRAGE -> 3.9f;
            case BLIZZARD -> 3.8f;
            case FOLKVANGR -> 4.0f;
        };
    }

    /**
     * TITAN leap height: zero during take-off, an ease-out rise to 16 by MID_PHASE_END, an ease-in
     * fall back to zero at LATE_PHASE_END, then zero. Example: time 0.75 gives t 0.5 and 16 × (1 −
     * 0.25) = 12; time 1.075 gives t 0.5 on the fall and also 12. Both pieces meet at 16, so the
     * curve does not jump at the apex.
     */
    float getLiftHeight() {
        if (!isActive() || this.ultimate.ult != UltimateController.UltimateType.TITAN) {
            return 0f;
        }
        if (time < EARLY_PHASE_END) {
            return 0f;
        }
        if (time < MID_PHASE_END) {
            float t = (time - EARLY_PHASE_END) / (MID_PHASE_END - EARLY_PHASE_END);
            return 16f * (1f - (1f - t) * (1f - t));
        }
        if (time < LATE_PHASE_END) {
            float t = (time - MID_PHASE_END) / (LATE_PHASE_END - MID_PHASE_END);
            return 16f * (1f - t * t);
        }
        return 0f;
    }

    /**
     * Copies this frame's effect state onto the player's camera pose and returns at once when
     * inactive, so callers may invoke it every frame. Each type sets its own nonzero mode while
     * its window lasts and mode 0 afterwards.
     */
    void applyRenderState(Pose.CameraPose r) {
        if (!isActive()) {
            return;
        }
        r.frame = 0;
        r.time = time;
        switch (ultimate.ult) {
            case ORBITAL -> r.mode = 1;
            case OVERDRIVE -> r.mode = 2;
            case SINGULARITY -> r.mode = 3;
            case TITAN -> {
                // lift ramps in over the first 0.2 s (0.1 s gives 0.5), hover holds on the ground
                // phases before and after the jump, and glow is on only during the dive.
                r.mode = time < LATE_PHASE_END ? 4 : 0;
                r.lift = time < EARLY_PHASE_END
                        ? Math.min(1f, time / 0.2f)
                        : 0f;
                r.hover = time < EARLY_PHASE_END || time >= LATE_PHASE_END;
                r.glow = time >= MID_PHASE_END
                        && time < LATE_PHASE_END;
                float fall;
                if (time < EARLY_PHASE_END || time >= LATE_PHASE_END) {
                    fall = 0f;
                } else if (time < MID_PHASE_END) {
                    // Upward speed eases off towards the apex.
                    float t = (time - EARLY_PHASE_END) / (MID_PHASE_END - EARLY_PHASE_END);
                    // Example: halfway up (time 0.75) t is 0.5 and fall is 15; it reaches 0 at the
                    // apex, where the dive then switches to a constant -60.
                    fall = 30f * (1f - t);
                } else {
                    // The dive.
                    fall = -60f;
                }
                r.velocity.set(0f, fall, 0f);
                // Single frame on which the slam lands.
                if (time >= LATE_PHASE_END
                        && time - lastDelta < LATE_PHASE_END) {
                    // The previous frame's time was below LATE_PHASE_END and this one is not, so
                    // burst is set on exactly one call; later calls leave burst and burstSpeed
                    // untouched.
                    r.burst = 1f;
                    r.burstSpeed = 30f;
                }
            }
            // MIRAGE, BLIZZARD and FOLKVANGR hold their modes only until 1.2, 1.5 and 1.7 s, well
            // before their durations end.
            case MIRAGE -> r.mode = time < LATE_PHASE_END ? 5 : 0;
            case BLIZZARD -> r.mode = time < 1.5f ? 6 : 0;
            case FOLKVANGR -> r.mode = time < 1.7f ? 7 : 0;
        }
    }

    /** True while the Mirage decoys are out. */
    boolean isMirageWindow() {
        // Opens at the 0.5 s split in updateMirage() and closes on the 3.3 s stage-2 blink.
        return isActive()
                && ultimate.ult == UltimateController.UltimateType.MIRAGE
                && time > 0.5f
                && time < 3.3f;
    }

    /** True once the Overdrive cast has passed its opening burst. */
    boolean isOverdriveCharged() {
        // 0.15 s is just after the opening burst that updateOverdrive() fires at 0.10 s.
        return isActive()
                && ultimate.ult == UltimateController.UltimateType.OVERDRIVE
                && time > 0.15f;
    }

    /**
     * Advance the effect: places the target on the first frame, runs the per-type
     * phase logic (particles, rings, beams, sounds) and updates the particle pool.
     * Does nothing while inactive.
     */
    void update(float t, Vector3f playerPos, Vector3f playerLook, SurfaceProbe surface, int skin) {
        // Stored before the active check, so acquireMarker() and acquireBeam() on a later cast
        // always use the latest probe and skin.
        this.surface = surface;
        this.skinIndex = skin;

        if (!isActive()) {
            return;
        }

        // lastDelta and time advance before the duration check. queuedCount is cleared here, not
        // in flushEffects(), so each active frame starts with an empty glow queue.
        lastDelta = t;
        queuedCount = 0;
        time += t;
        // While the preview hold is non-negative, time is capped at it, so the effect freezes at
        // that moment and never reaches its duration.
        if (DevTestHarness.previewHold >= 0f) {
            time = Math.min(time, DevTestHarness.previewHold);
        }
        // After cancel() the pool is empty and nothing is drawn or queued this frame.
        if (time > getDuration()) {
            cancel();
            return;
        }

        position.set(playerPos);
        // With the look flattened, only yaw orients the effects; pitching the camera up or down
        // does not tilt them.
        forward.set(playerLook.x, 0f, playerLook.z).normalize();
        right.set(-forward.z, 0f, forward.x);
        groundY = position.y;

        // Runs on the first active frame only. It needs the freshly set position, forward and
        // right, which is why it comes after them.
        if (!groundTargetSet) {
            computeGroundTarget();
        }

        switch (ultimate.ult) {
            case ORBITAL -> updateOrbital(t);
            case OVERDRIVE -> updateOverdrive(t);
            case SINGULARITY -> updateSingularity(t);
            case TITAN -> updateTitan(t);
            case MIRAGE -> updateMirage(t);
            case BLIZZARD -> updateBlizzard(t);
            case FOLKVANGR -> updateFolkvangr(t);
        }

        // Integration runs after the per-type routine, so particles spawned this frame are moved
        // and drawn once before the next update.
        updateParticles(t);
    }

    /**
     * Candidate ground offsets (forward, right) in front of the player, tried in
     * order when placing the strike target.
     */
    private static final float[][] ORBIT_OFFSETS = {
            {10, 6.5f}, {8, 5.5f}, {12, 7.5f}, {7, 4.5f}, {10, 4}, {14, 9},
            {9, 8.5f}, {7, 7}, {11, 10.5f}, {6, 6.5f}, {18, 10}, {22, 13},
            {26, 11}, {30, 16}, {36, 14}, {42, 20}, {50, 18}, {60, 24}
    };

    /**
     * True when no candidate passed the ground, screen and sight tests. ORBITAL and SINGULARITY
     * then draw a sunken crater at the fallback point, and ORBITAL limits its shockwaves to radius
     * 3.6.
     */
    private boolean pathBlocked;
    /**
     * Size multiplier for target effects: clamp(eye distance / 14, 1, 2.4). A target 21 units away
     * gives 1.5, one 7 away gives 1, and the value stays 1 when blocked.
     */
    private float scale = 1f;

    /**
     * Scratch vector for projections, reused so screenMargin() and projectScreenX() allocate
     * nothing; each result must be read before the next projection overwrites it.
     */
    private final Vector4f clipPosition = new Vector4f();

    /**
     * Latest surface probe from update(), passed on to Pose.prime, Pose.step and the rope
     * simulation.
     */
    private SurfaceProbe surface;
    private int skinIndex;

    /**
     * Picks the first candidate on real ground that is well inside the screen and
     * visible from the eye. Without one, the best on-screen near candidate is used
     * at the player's height and the effect is flagged as blocked.
     */
    private void computeGroundTarget() {
        // Set first, so a later frame never retries, even when every candidate fails.
        groundTargetSet = true;

        // Assumed blocked until a candidate passes every test; the successful branch clears it and
        // returns.
        pathBlocked = true;
        scale = 1f;

        Vector3f eye = game.eyePos;
        Vector3f bestDirect = null;
        float bestMargin = 0;
        boolean foundInView = false;
        // Screen x of a point 1 above the player. A candidate scores negative when it lies within
        // margin pixels of this column.
        float centerX = projectScreenX(position.x, position.y + 1f, position.z);
        // Left bound in pixels, the larger of 45% of the width and a height-based value. At
        // 1920×1080 that is max(864, 816) = 864, so a candidate must project right of pixel 864.
        float horizontalLimit = Math.max(0.45f * game.width, 680 * game.height / 900f);
        float margin = 0.16f * game.height;

        for (float[] offset : ORBIT_OFFSETS) {
            Vector3f candidate = new Vector3f(position)
                    .fma(offset[0], forward)
                    .fma(offset[1], right);
            candidate.y = groundY;

            // Only offsets reaching at most 14 forward feed the fallback. The first one with a
            // positive margin wins and stops further updates; if none is positive, the one with
            // the highest margin is kept.
            if (offset[0] <= 14f && !foundInView) {
                float directScore = screenMargin(candidate, horizontalLimit, centerX, margin);
                if (bestDirect == null || directScore > bestMargin) {
                    bestDirect = new Vector3f(candidate);
                    bestMargin = directScore;
                    foundInView = directScore > 0f;
                }
            }

            // Without a world no ground or sight test can run, so the loop only gathers the
            // fallback.
            if (game.world == null) {
                continue;
            }

            // Skips spots whose reported ground is more than 60 below or 5 above the player; an
            // accepted candidate is moved onto that ground height.
            float ground = game.world.groundHeight(candidate.x, groundY + 5f, candidate.z);
            if (ground < groundY - 60f || ground > groundY + 5f) {
                continue;
            }
            candidate.y = ground;

            if (!isOnScreen(candidate, horizontalLimit, centerX, margin)) {
                continue;
            }

            // Line of sight runs from the eye to 0.6 above the spot and stops 0.3 short of it. A
            // null raycast result counts as visible and ends the search with this candidate.
            Vector3f towardCrater = new Vector3f(candidate).add(0, 0.6f, 0).sub(eye);
            float distance = towardCrater.length();
            towardCrater.div(distance);
            if (game.world.raycast(
                    eye.x, eye.y, eye.z, towardCrater.x, towardCrater.y, towardCrater.z,
                    distance - 0.3f) == null) {
                targetPosition.set(candidate);
                pathBlocked = false;
                scale = Math.clamp(distance / 14f, 1f, 2.4f);
                return;
            }
        }

        // Reached when no candidate passed every test; the fallback sits at the player's height,
        // not on probed ground.
        targetPosition.set(bestDirect != null ? bestDirect : new Vector3f(position)
                .fma(ORBIT_OFFSETS[0][0], forward)
                .fma(ORBIT_OFFSETS[0][1], right));
        targetPosition.y = groundY;
    }

    private boolean isOnScreen(Vector3f worldPoint, float horizontalLimit, float centerX, float margin) {
        return screenMargin(worldPoint, horizontalLimit, centerX, margin) > 0f;
    }

    /** Smallest distance in pixels to the allowed screen area; negative when outside it. */
    private float screenMargin(Vector3f worldPoint, float horizontalLimit, float centerX, float margin) {
        // Projects with w = 1. A w at or below 0.1 means the point is behind or at the eye plane;
        // the huge negative return keeps it from ever winning.
        clipPosition.set(worldPoint.x, worldPoint.y, worldPoint.z, 1f);
        game.viewProjection.transform(clipPosition);
        if (clipPosition.w <= 0.1f) {
            return -1_000_000f;
        }

        // NDC to pixels, with y flipped so row 0 is the top of the screen.
        float x = (clipPosition.x / clipPosition.w + 1f) / 2f * game.width;
        float y = (1f - clipPosition.y / clipPosition.w) / 2f * game.height;
        // The score is the smallest of five slacks: right of horizontalLimit, left of 95% of the
        // width, margin away from the player's column, below 12% of the height and above 80% of
        // it. It is positive only when all five hold, and its value is the tightest slack in
        // pixels.
        return Math.min(Math.min(x - horizontalLimit, 0.95f * game.width - x),
                Math.min(Math.abs(x - centerX) - margin,
                        Math.min(y - 0.12f * game.height,
                                0.8f * game.height - y)));
    }

    /**
     * Same projection as screenMargin(), returning only the x pixel, with the same sentinel for
     * points behind the eye.
     */
    private float projectScreenX(float x, float y, float z) {
        clipPosition.set(x, y, z, 1f);
        game.viewProjection.transform(clipPosition);
        return clipPosition.w <= 0.1f ? -1_000_000f
                : (clipPosition.x / clipPosition.w + 1f) / 2f * game.width;
    }

    /** A sunken tiled crater around {@code center}, growing with {@code progress}. */
    private void spawnTrail(Vector3f center, float radius, float progress, float glow, int rgb) {
        // Below 1% progress nothing visible would be drawn.
        if (progress <= 0.01f) {
            return;
        }
        // Yaw that turns each tile to match the right/forward grid the tiles are laid on.
        float yaw = -(float) Math.atan2(right.z, right.x);
        // Only cells within reach are drawn; radius 4.2 at progress 0.5 admits cells out to
        // distance 2.1. The loop bounds use the full radius (range 5), so the crater can grow
        // without changing them.
        float reach = radius * progress;
        float red = Game.redOf(rgb);
        float green = Game.greenOf(rgb);
        float blue = Game.blueOf(rgb);
        int range = (int) Math.ceil(radius);
        for (int ix = -range; ix <= range; ix++) {
            for (int iz = -range; iz <= range; iz++) {
                float d = (float) Math.hypot(ix, iz);
                if (d > reach) {
                    continue;
                }
                // Rim tiles shrink: a cell 0.4 inside the reach edge is drawn at half size, and no
                // tile drops below 0.2 of full size.
                float edge = Math.clamp((reach - d) / 0.8f, 0.2f, 1f);
                float x = center.x + (right.x * ix + forward.x * iz) * 1.04f;
                float z = center.z + (right.z * ix + forward.z * iz) * 1.04f;
                // Checkerboard from the parity of ix+iz (+ binds tighter than &), alternating
                // shade 0.86 and 1.0.
                float shade = 0.86f + 0.14f * (ix + iz & 1);
                // Heat is strongest at the centre and reaches zero at grid distance 2.6 and
                // beyond.
                float heat = glow * Math.max(0f, 1f - d / 2.6f);
                game.blockRenderer.addBox(x, center.y - 0.13f, z, 0.96f * edge, 0.26f, 0.96f * edge, yaw,
                        0.9f * shade + red * heat * 1.6f, 0.87f * shade + green * heat * 1.6f,
                        0.8f * shade + blue * heat * 1.6f,
                        heat > 0.05f ? 0.7f * heat : 0f);
                game.blockRenderer.addBox(x, center.y - 0.07f, z, 0.99f * edge, 0.035f, 0.99f * edge, yaw,
                        0.95f, 0.72f, 0.3f, 0.15f + 0.6f * heat);
                // Stepped walls below the crater floor.
                for (int layer = 1; layer <= 2 && !(d > reach * (1f - 0.3f * layer)); layer++) {
                    // Layer 1 is drawn where d ≤ 0.7·reach and layer 2 where d ≤ 0.4·reach, so the
                    // walls step deeper toward the centre.
                    float wall = shade * (0.8f - 0.08f * layer);
                    game.blockRenderer.addBox(x, center.y - 0.26f - 0.42f * layer + 0.21f, z,
                            1.04f, 0.42f, 1.04f, yaw, 0.9f * wall, 0.87f * wall, 0.8f * wall, 0f);
                }
            }
        }
    }

    /** Returns true exactly once per cast, on the first frame at or after {@code at}. */
    private boolean tryTriggerStage(int stage, float at) {
        // stage is a bit index into firedFlags; the routines use stage numbers up to 11, well
        // within an int's 32 bits. A frame that lands after at still fires the stage on that
        // frame. Because start() zeroes the bits, each stage fires again on the next cast.
        if (!(time < at) && (firedFlags & 1 << stage) == 0) {
            firedFlags |= 1 << stage;
            return true;
        }
        return false;
    }

    private void playSound(Effects.SoundEvent sound, float volume, float pitch) {
        // Without an audio system the sound is skipped, and the visuals run unchanged.
        if (game.audio != null) {
            game.audio.play(sound, volume, pitch);
        }
    }

    // ===========================================================================
    // ORBITAL — a beam from the sky onto the ground target.
    // ===========================================================================

    private void updateOrbital(float cc) {
        int gold = 0xFFE08A;

        // Stage 0 plays at 0.05 s, the sky tear at 1.05 s and the impact at 1.30 s, the same
        // moment the beam envelope starts.
        if (tryTriggerStage(0, 0.05f)) {
            playSound(Effects.SoundEvent.GOD_FOCUS, 0.7f, 1f);
        }
        // Thin sky beam next to the caster while the strike is called in.
        float focus = envelope(time, 0.2f, 0.9f, 0.3f);
        // focus rises over 0.2 s, holds 0.9 s and fades over 0.3 s, so the thin beam beside the
        // caster is gone by 1.4 s.
        if (focus > 0.01f) {
            float x = position.x + right.x * 0.25f;
            float z = position.z + right.z * 0.25f;
            float width = 0.02f + 0.04f * focus;
            game.blockRenderer.addBox(x, position.y + 2.3f + 40f, z, width, 80f, width, 0f,
                    3f, 2.6f, 1.4f, 1f);
        }
        // The main beam starts at 1.3 s, is full after 0.06 s, holds 1.2 s and fades over 0.6 s,
        // reaching zero at 3.16 s, before the 3.6 s duration.
        float beam = time < 1.3f ? 0f : envelope(time - 1.3f, 0.06f, 1.2f, 0.6f);
        float scale = this.scale;
        // Crater progress grows between 0.25 and 0.65 s and shrinks between duration − 0.45 and
        // duration − 0.05 (3.15 to 3.55 s here); its heat follows the beam.
        if (pathBlocked) {
            spawnTrail(targetPosition, 4.2f,
                    smoothstep((time - 0.25f) / 0.4f)
                            * (1f - smoothstep((time - getDuration() + 0.45f) / 0.4f)),
                    beam, gold);
        }
        // The targeting rings run from 0.4 s; their radius shrinks from 3.2 to 2.0 times scale
        // over 0.8 s, and the inner white ring turns the opposite way.
        float strikeK = envelope(time - 0.4f, 0.3f, 1.6f, 0.4f);
        if (strikeK > 0.01f) {
            float rr = (3.2f - 1.2f * smoothstep((time - 0.4f) / 0.8f)) * scale;
            spawnPulseRing(targetPosition, rr, 20, 0.28f * scale, gold, 1.6f * strikeK, time * 1.4f);
            spawnPulseRing(targetPosition, rr * 0.55f, 12, 0.20f * scale, 0xFFFFFF, 1.3f * strikeK, -time * 2.0f);
        }

        if (tryTriggerStage(1, 1.05f)) {
            playSound(Effects.SoundEvent.GOD_SKY_TEAR, 0.8f, 1f);
        }

        if (tryTriggerStage(2, 1.30f)) {
            playSound(Effects.SoundEvent.GOD_IMPACT, 1f, 1f);
            playSound(Effects.SoundEvent.ULT_BEAM, 0.7f, 1f);

            // Impact: a spray plus 40 heavy debris chunks thrown out flat with gravity 6, all
            // sized by scale.
            spawnSpray(targetPosition, 70, 14f * scale, 0.9f, gold, 0xFFFFFF, 2.2f);

            for (int i = 0; i < 40; i++) {
                double angle = random.nextDouble() * Math.PI * 2.0;
                float speed = (3f + random.nextFloat() * 6f) * scale;
                addParticle(targetPosition.x, targetPosition.y + 0.2f, targetPosition.z,
                        (float) Math.cos(angle) * speed,
                        2f + random.nextFloat() * 4f,
                        (float) Math.sin(angle) * speed,
                        1f + random.nextFloat() * 0.6f, (0.18f + random.nextFloat() * 0.2f) * scale,
                        random.nextBoolean() ? 0xE8DCC4 : 0xCFC0A4, 0f, 6f);
            }
        }
        if (beam > 0.01f) {
            float flicker = 0.85f + 0.15f * (float) Math.sin(time * 60f);
            // The core and outer columns counter-rotate, and flicker modulates their width by up
            // to 15% at 60 rad/s.
            float core = (1.1f + 0.3f * flicker) * beam * scale;
            game.blockRenderer.addBox(targetPosition.x, targetPosition.y + 60f, targetPosition.z,
                    core, 120f, core, time * 3f, 5f, 4.8f, 4f, 1f);
            game.blockRenderer.addBox(targetPosition.x, targetPosition.y + 60f, targetPosition.z,
                    core * 2.1f, 120f, core * 2.1f, -time * 2f, 2.6f, 2f, 0.8f, 1f);
            float pool = (2.2f + 0.5f * flicker) * beam * scale;
            game.blockRenderer.addBox(targetPosition.x, targetPosition.y + 0.04f, targetPosition.z,
                    pool * 2f, 0.08f, pool * 2f, time, 3f, 2.6f, 1.4f, 1f);
            spawnRingBurst(targetPosition, beam, gold, scale * 1.4f);
            // randomCount keeps the spark rate at 80 per second whatever the frame rate.
            for (int i = randomCount(80f, cc); i > 0; i--) {
                double angle = random.nextDouble() * Math.PI * 2.0;
                float speed = (5f + random.nextFloat() * 9f) * scale;
                addParticle(targetPosition.x, targetPosition.y + 0.3f, targetPosition.z,
                        (float) Math.cos(angle) * speed,
                        3f + random.nextFloat() * 8f,
                        (float) Math.sin(angle) * speed,
                        0.6f + random.nextFloat() * 0.5f, (0.1f + random.nextFloat() * 0.12f) * scale,
                        random.nextFloat() < 0.5f ? gold : 0xFFFFFF, 2f, 14f);
            }
            queueEffect(targetPosition.x, targetPosition.y + 2f, targetPosition.z, 26f * scale, 0xFFF0C0, 5f * beam);
        }
        // Three staggered shockwave rings after the impact.
        for (int k = 0; k < 3; k++) {
            // Rings start at 1.30, 1.60 and 1.90 s and each lives 1.2 s, growing from 1.5 to 1.5 +
            // rr while fading. At 1.9 s, ring 0 has age 0.6, radius 1.5 + 0.5·rr and intensity
            // 1.2.
            float age = time - 1.30f - k * 0.30f;
            float rr = pathBlocked ? 3.6f : 11f * scale;
            if (age < 0 || age > 1.20f) {
                continue;
            }
            spawnPulseRing(targetPosition, 1.5f + age / 1.2f * rr, 40,
                    0.5f * scale, k == 1 ? gold : 0xFFF4DC, 2.4f * (1f - age / 1.2f), k);
        }

        // Ember rain while the beam fades.
        if (time > 2.4f) {
            // Embers with gravity -1 drift upward, 25 per second, over a 3×3 patch scaled by
            // scale.
            for (int i = randomCount(25f, cc); i > 0; i--) {
                addParticle(targetPosition.x + (random.nextFloat() - 0.5f) * 3f * scale,
                        targetPosition.y + 0.2f,
                        targetPosition.z + (random.nextFloat() - 0.5f) * 3f * scale,
                        0f, 1.5f + random.nextFloat() * 2f, 0f,
                        1.2f, 0.08f * scale, 0xFFC860, 1.5f, -1f);
            }
        }
    }

    // ===========================================================================
    // OVERDRIVE — burst around the player, then swirling streaks and rising sparks.
    // ===========================================================================

    private void updateOverdrive(float cc) {
        int power = 0xFF6A2A;
        int gold = 0xFFC040;

        // Ninety particles at even 4° steps, thrown outward at 8–14 units per second.
        if (tryTriggerStage(0, 0.10f)) {
            playSound(Effects.SoundEvent.ULT_OVERDRIVE, 1f, 1f);
            for (int i = 0; i < 90; i++) {
                double angle = i * Math.PI * 2.0 / 90;
                float speed = 8f + random.nextFloat() * 6f;
                addParticle(position.x, position.y + 0.3f, position.z,
                        (float)Math.cos(angle) * speed,
                        2f + random.nextFloat() * 4f,
                        (float)Math.sin(angle) * speed,
                        0.7f, 0.18f + random.nextFloat() * 0.18f,
                        random.nextFloat() < 0.5f ? power : gold, 2f, 3f);
            }
        }

        // From 0.1 to 1.0 s the two rings expand at 12 and 7 units per second while their
        // intensity falls linearly to zero.
        float charge = time - 0.10f;
        if (charge > 0f && charge < 0.9f) {
            float k = 1f - charge / 0.9f;
            spawnPulseRing(position, 0.8f + charge * 12f, 44, 0.45f, power, 2.8f * k, 0f);
            spawnPulseRing(position, 0.5f + charge * 7f, 30, 0.30f, gold, 2.2f * k, 1f);
        }
        // Eight streaks circling the player, fading out at the end.
        float grip = time < 2.6f ? 1f : Math.max(0f, 1f - (time - 2.6f) / 0.6f);
        // grip is 1 until 2.6 s and reaches 0 at 3.2 s, the duration; it scales streak brightness,
        // the spark rate, the steady ring and the glow.
        for (int i = 0; i < 8; i++) {
            // Over the first 0.6 s each streak rises from 0.2 to 1.7 above the feet and closes
            // from radius 1.6 to 1.0; the eight are π/4 apart and the group spins at 3 rad/s.
            float ray = 0.2f + 1.5f * smoothstep(time / 0.6f);
            float a = i * (float)Math.PI / 4f + time * 3f;
            float r = 1.6f - 0.6f * smoothstep(time / 0.6f);
            float x = position.x + (float)Math.cos(a) * r;
            float z = position.z + (float)Math.sin(a) * r;
            float y = position.y + ray + 0.08f * (float)Math.sin(time * 4f + i);
            float brightness = (2.2f + 0.8f * (float)Math.sin(time * 7f + i * 1.3f)) * grip;
            game.blockRenderer.addBox(x, y, z, 0.05f, 0.34f, 0.05f, -a,
                    brightness * 1.3f, brightness * 0.55f, brightness * 0.12f, 1f);
            game.blockRenderer.addBox(x, y + 0.07f, z, 0.05f, 0.20f, 0.05f, -a,
                    0.6f, brightness * 1.3f, brightness * 0.55f, brightness * 0.12f, 1f);
        }
        // Up to 70 sparks per second around the body, with gravity -1 so they keep climbing.
        for (int i = randomCount(70f * grip, cc); i > 0; i--) {
            addParticle(
                    position.x + (random.nextFloat() - 0.5f) * 0.9f,
                    position.y + 0.3f + random.nextFloat() * 1.6f,
                    position.z + (random.nextFloat() - 0.5f) * 0.9f,
                    (random.nextFloat() - 0.5f) * 1.2f,
                    2f + random.nextFloat() * 3f,
                    (random.nextFloat() - 0.5f) * 1.2f,
                    0.6f + random.nextFloat() * 0.4f,
                    0.07f + random.nextFloat() * 0.07f,
                    random.nextFloat() < 0.5f ? power : 0xFFD060,
                    1.8f, -1f);
        }
        // Steady ring at radius 2.4 whose intensity pulses between 0.7 and 1.0 of 1.4·grip.
        if (time > 0.2f) {
            spawnPulseRing(position, 2.4f, 24, 0.3f, 0xFF4A1A,
                    1.4f * grip * (0.7f + 0.3f * (float)Math.sin(time * 9f)), -time * 0.5f);
        }
        queueEffect(position.x, position.y + 1.2f, position.z, 10f, power, 3.5f * grip);
    }

    // ===========================================================================
    // SINGULARITY — an orb is thrown above the ground target, swells into a
    // swirling well that sucks in debris, then collapses and flings it out.
    // ===========================================================================

    private void updateSingularity(float cc) {
        int singularity = 0xB070FF;
        int singularityAlt = 0x6A3AD0;
        // The well hangs 3.6·scale above the target; a new vector each frame, so it follows the
        // target exactly.
        Vector3f hold = new Vector3f(targetPosition).add(0f, 3.6f * scale, 0f);

        if (pathBlocked) {
            // Same crater timing as ORBITAL but starting at 0.30 s; its heat is 0.35 only while
            // the well exists (0.8 to 3.25 s).
            spawnTrail(targetPosition, 4.2f,
                    smoothstep((time - 0.30f) / 0.4f)
                            * (1f - smoothstep((time - getDuration() + 0.45f) / 0.4f)),
                    time > 0.8f && time < 3.25f ? 0.35f : 0f, singularity);
        }

        // Fires at 0.3 s, before the arc below reads launchPosition on the same frame: 1.7 up and
        // 0.4 to the right of the player.
        if (tryTriggerStage(0, 0.3f)) {
            playSound(Effects.SoundEvent.LAUNCH, 0.8f, 0.9f);
            launchPosition.set(position).add(0, 1.7f, 0).fma(0.4f, right);
        }

        // The orb arcs from the player's side to its hold point.
        if (time >= 0.3f && time < 0.8f) {
            // u runs 0 to 1 over 0.5 s. The arc adds 4.8·u·(1−u) to the straight line toward hold,
            // a bump of 1.2 at u = 0.5.
            float u = (time - 0.3f) / 0.5f;
            Vector3f orb = new Vector3f(launchPosition).lerp(hold, u).add(0f, 4.8f * u * (1f - u), 0f);
            game.blockRenderer.addBox(orb.x, orb.y, orb.z, 0.35f, 0.35f, 0.35f,
                    time * 8f, time * 5f, 1.8f, 1.1f, 3f, 1f);
            // Trail motes at 90 per second with tiny random velocity and a 0.4 s life.
            for (int i = randomCount(90f, cc); i > 0; i--) {
                addParticle(orb.x, orb.y, orb.z,
                        random.nextFloat() - 0.5f, random.nextFloat() - 0.5f, random.nextFloat() - 0.5f, 0.4f, 0.10f, singularity, 2f, 0f);
            }
        }
        if (tryTriggerStage(1, 0.8f)) {
            playSound(Effects.SoundEvent.SINGULARITY, 1f, 1f);
            spawnSpray(hold, 70, 10f, 0.6f, singularity, 0xFFFFFF, 2.2f);
        }

        if (time >= 0.8f && time < 3.25f) {
            // ramp rises 0 to 1 over 0.5 s from 0.8 s; shimmer climbs from 0.55 to 1.0 with an 8%
            // wobble at 20 rad/s.
            float ramp = smoothstep((time - 0.8f) / 0.5f);
            float shimmer = (0.55f + 0.45f * ramp) * (1f + 0.08f * (float) Math.sin(time * 20f));
            // Dark core.
            game.blockRenderer.addBox(hold.x, hold.y, hold.z, shimmer * 2.4f, shimmer * 2.4f, shimmer * 2.4f, time * 2f, time * 1.3f, 0.04f, 0.02f, 0.08f, 0f);
            game.blockRenderer.addBox(hold.x, hold.y, hold.z, shimmer * 2.3f, shimmer * 2.3f, shimmer * 2.3f, -time * 1.7f, time * 0.8f, 0.04f, 0.02f, 0.08f, 0f);

            // Rim of glowing points facing the camera.
            Vector3f side = new Vector3f(hold).sub(game.eyePos).normalize();
            // c and up span the plane perpendicular to the eye-to-hold direction, so the 40 rim
            // points lie on a circle of radius 1.75·shimmer facing the camera.
            Vector3f c = new Vector3f(side).cross(0f, 1f, 0f).normalize();
            Vector3f up = new Vector3f(c).cross(side);
            for (int i = 0; i < 40; i++) {
                double t = i * Math.PI * 2.0 / 40 + time * 1.5;
                float rim = shimmer * 1.75f;
                float viewU = (float) Math.cos(t) * rim;
                float viewV = (float) Math.sin(t) * rim;
                int color = i % 2 == 0 ? 0xFFFFFF : singularity;
                game.blockRenderer.addBox(hold.x + c.x * viewU + up.x * viewV, hold.y + c.y * viewU + up.y * viewV, hold.z + c.z * viewU + up.z * viewV, 0.2f, 0.2f, 0.2f, (float) t, Game.redOf(color) * 3f, Game.greenOf(color) * 3f, Game.blueOf(color) * 3f, 1f);
            }

            // Two tilted accretion rings spinning in opposite directions.
            for (int r = 0; r < 2; r++) {
                for (int i = 0; i < 36; i++) {
                    // Ring 0 turns at 4 rad/s and ring 1 at -3; their radii of 3.6 and 4.9, with a
                    // 0.3 ripple, scale with ramp, and the y term tilts the rings opposite ways.
                    double angle = (i * Math.PI * 2.0 / 36) + time * (r == 0 ? 4 : -3);
                    float radius = (3.6f + r * 1.3f + 0.3f * (float) Math.sin(i * 1.7f + time * 6f)) * ramp;
                    float x = hold.x + (float) Math.cos(angle) * radius;
                    float z = hold.z + (float) Math.sin(angle) * radius;
                    float y = hold.y + (float) Math.sin(angle) * radius * (r == 0 ? 0.30f : -0.18f);
                    int color = i % 3 == 0 ? 0xFFFFFF : (r == 0 ? singularity : singularityAlt);
                    game.blockRenderer.addBox(x, y, z, 0.30f, 0.16f, 0.70f,
                            (float) -angle, Game.redOf(color) * 3.2f, Game.greenOf(color) * 3.2f, Game.blueOf(color) * 3.2f, 1f);
                }
            }

            // Debris spawned around the well and pulled into it.
            for (int i = randomCount(90f, cc); i > 0; i--) {
                // Debris appears 7–12 units from hold. About 20% starts on the ground and is grey
                // without glow; addTargetedParticle makes each one home toward hold.
                double a = random.nextDouble() * Math.PI * 2.0;
                float radius = 7f + random.nextFloat() * 5f;
                float x = hold.x + (float) Math.cos(a) * radius;
                float z = hold.z + (float) Math.sin(a) * radius;
                float y = random.nextFloat() < 0.2f ? targetPosition.y + 0.2f : hold.y + (random.nextFloat() - 0.5f) * 6f;
                boolean grounded = y < targetPosition.y + 0.5f;
                addTargetedParticle(x, y, z, hold,
                        grounded ? 0x9A8A78 : random.nextFloat() < 0.5f ? singularity : singularityAlt,
                        grounded ? 0.22f : 0.18f, grounded ? 0f : 2f);
            }
            queueEffect(hold.x, hold.y, hold.z, 14f, singularity, 3.5f * ramp);
        }

        // Collapse: everything still being pulled in is flung outward.
        if (tryTriggerStage(2, 3.25f)) {
            playSound(Effects.SoundEvent.VOID_WARP, 1f, 0.7f);
            playSound(Effects.SoundEvent.EXPLOSION_FAR, 0.7f, 0.8f);
            spawnSpray(hold, 140, 22f, 0.9f, singularity, 0xFFFFFF, 2.6f);
            // Each particle still homing gets an outward velocity of four times its offset from
            // hold plus 2 upward: one 5 units out leaves at 20 units per second. Particles not
            // homing keep their motion.
            for (int i = 0; i < particleCount; i++) {
                if (particleHoming[i]) {
                    particleHoming[i] = false;
                    velocityX[i] = (particleX[i] - hold.x) * 4f;
                    velocityY[i] = (particleY[i] - hold.y) * 4f + 2f;
                    velocityZ[i] = (particleZ[i] - hold.z) * 4f;
                    particleLife[i] = particleMaxLife[i] = 0.60f;
                    particleGravity[i] = 4f;
                }
            }
        }
        // Half-second flash. crush grows from 1 at 22 per second and sets the ring radii, while
        // the core size s = 0.35·crush·k + 0.1 rises then falls: at 0.25 s crush is 6.5, k is 0.5
        // and s is about 1.24.
        float collapse = time - 3.25f;
        if (collapse >= 0f && collapse < 0.5f) {
            float k = 1f - collapse / 0.5f;
            float crush = 1f + collapse * 22f;
            float s = crush * 0.35f * k + 0.1f;
            game.blockRenderer.addBox(hold.x, hold.y, hold.z, s, s, s, time, time, 3f, 2.4f, 4f, 1f);
            spawnPulseRing(new Vector3f(hold.x, targetPosition.y, hold.z), crush, 40, 0.5f, singularity, 2.4f * k, 0f);
            spawnPulseRing(new Vector3f(hold.x, hold.y, hold.z), crush * 0.8f, 40, 0.4f, 0xFFFFFF, 2f * k, 1f);
        }
    }

    // ===========================================================================
    // TITAN — a leap (lift from getLiftHeight), a dive and a ground slam with a
    // lightning bolt, shockwave rings and a rising ring of rubble.
    // ===========================================================================

    private void updateTitan(float cc) {
        int gold = 0xFFD040;
        int energy = 0xD8E8FF;
        // Used for the crown height while airborne, so the sparks follow the leap.
        float lift = getLiftHeight();

        // Dust drawn in and a glow on the ground while taking off.
        if (time < EARLY_PHASE_END) {
            // Dust appears 3–6 units out and moves inward at five times its offset with a 0.2 s
            // life, enough to cover the whole offset before drag; 30% is gold and glowing.
            for (int i = randomCount(70f, cc); i > 0; i--) {
                double a = random.nextDouble() * Math.PI * 2.0;
                float r = 3f + random.nextFloat() * 3f;
                float ox = (float) Math.cos(a) * r;
                float oz = (float) Math.sin(a) * r;
                addParticle(position.x + ox, position.y + 0.2f, position.z + oz,
                        -ox * 5f, 1f + random.nextFloat() * 2f, -oz * 5f,
                        0.2f, 0.15f + random.nextFloat() * 0.15f,
                        random.nextFloat() < 0.3f ? gold : 0xD8CCB8,
                        random.nextFloat() < 0.3f ? 1.5f : 0f, 0f);
            }
            // Ground rays grow with smoothstep(time / EARLY_PHASE_END) during take-off.
            spawnBurst(position, smoothstep(time / EARLY_PHASE_END), gold);
        }
        if (tryTriggerStage(0, EARLY_PHASE_END)) {
            playSound(Effects.SoundEvent.ULT_TITAN_LEAP, 1f, 1f);
            spawnSpray(position, 40, 10f, 0.5f, 0xD8CCB8, gold, 0f);
        }

        // In the air: sparks trail the body, rising on the ascent, blasting up on the dive.
        if (time >= EARLY_PHASE_END && time < LATE_PHASE_END) {
            // crown sits 0.8 above the lifted body; winding marks the dive phase.
            Vector3f crown = new Vector3f(position).add(0f, lift + 0.8f, 0f);
            boolean winding = time >= MID_PHASE_END;

            // Rising: 60 small gold sparks per second fall away below. Diving: 160 larger orange
            // and white sparks per second shoot upward.
            for (int k = randomCount(winding ? 160f : 60f, cc); k > 0; k--) {
                addParticle(crown.x + (random.nextFloat() - 0.5f),
                        crown.y + random.nextFloat() * 1.5f,
                        crown.z + (random.nextFloat() - 0.5f),
                        (random.nextFloat() - 0.5f) * 2f,
                        winding ? 8f + random.nextFloat() * 8f : -6f - random.nextFloat() * 6f,
                        (random.nextFloat() - 0.5f) * 2f,
                        0.5f, winding ? 0.30f : 0.12f,
                        winding ? (random.nextFloat() < 0.5f ? 0xFF8A30 : 0xFFF0C0) : gold,
                        2.2f, 0f);
            }
            // Ring radius shrinks linearly from 2.6 at take-off to 1.4 at the slam.
            spawnPulseRing(position, 2.6f - 1.2f * (time - EARLY_PHASE_END) / (LATE_PHASE_END - EARLY_PHASE_END),
                    24, 0.3f, gold, 2.4f, time * 3f);
            if (winding) {
                game.blockRenderer.addBox(crown.x, crown.y - 0.6f, crown.z,
                        1.5f, 1f, 1.5f, time * 5f, 4.5f, 3.2f, 1.6f, 1f);
            }
        }

        if (tryTriggerStage(1, MID_PHASE_END)) {
            playSound(Effects.SoundEvent.ULT_TITAN_DIVE, 1f, 1f);
        }

        if (tryTriggerStage(2, LATE_PHASE_END)) {
            playSound(Effects.SoundEvent.ULT_TITAN_IMPACT, 1f, 1f);
            // The slam fires at LATE_PHASE_END, on the same frame applyRenderState() sets its
            // burst.
            spawnSpray(position, 80, 15f, 0.8f, 0xD8CCB8, gold, 1.5f);
            // Rubble thrown forward in a fan.
            for (int i = 0; i < 26; i++) {
                // arc spans ±0.7π (±126°) around forward, built from forward and right, so rubble
                // never flies straight back.
                double arc = (random.nextDouble() - 0.5) * Math.PI * 1.4;
                float s = 3f + random.nextFloat() * 5f;
                float cx = (float) Math.cos(arc), cz = (float) Math.sin(arc);
                float vx = forward.x * cx + right.x * cz;
                float vz = forward.z * cx + right.z * cz;
                addParticle(position.x, position.y + 0.3f, position.z,
                        vx * s, 5f + random.nextFloat() * 5f, vz * s,
                        1.2f, 0.1f + random.nextFloat() * 0.12f,
                        random.nextFloat() < 0.5f ? 0x8F8676 : 0xA89A80, 0f, 22f);
            }
        }

        // Seconds since the slam; 1.20 equals LATE_PHASE_END.
        float e = time - 1.20f;
        if (e >= 0f) {
            // A jagged lightning bolt from the sky onto the player.
            if (e < 0.35f) {
                // k fades from 1 to 0 over 0.35 s, narrowing and dimming the bolt and its glow.
                float k = 1f - e / 0.35f;
                Vector3f from = new Vector3f(position).add(0f, 60f, 0f);
                Vector3f to = new Vector3f();
                // Nine segments run from 60 above the player down to 1 above. Sideways jitter is
                // up to ±1.5 near the top and shrinks to zero at the end, and is re-rolled each
                // frame so the bolt flickers.
                for (int i = 0; i < 9; i++) {
                    float u = (i + 1) / 9f;
                    to.set(position).add(
                            (random.nextFloat() - 0.5f) * 3f * (1f - u),
                            60f * (1f - u) + 1f,
                            (random.nextFloat() - 0.5f) * 3f * (1f - u));
                    spawnBeam(from, to, 0.12f + 0.20f * k, energy, 3f * k);
                    from.set(to);
                }
                queueEffect(position.x, position.y + 3f, position.z, 30f, energy, 6f * k);
            }
            // Two expanding shockwave rings.
            for (int k = 0; k < 2; k++) {
                // Rings start at e 0 and 0.15 and each lives 1.1 s; radius 1 + 13·age moves at the
                // same speed as the rubble wave below.
                float age = e - k * 0.15f;
                if (age < 0 || age > 1.10f) {
                    continue;
                }
                spawnPulseRing(position, 1f + age * 13f, 44, 0.5f + age * 0.3f,
                        k == 0 ? 0xFFF2C0 : 0xA8D8FF, 2.6f * (1f - age / 1.1f), k);
            }
            // Rubble pushed up by an outward wave, skipped behind the player.
            for (int i = 0; i < 36; i++) {
                // Thirty-six pieces on radii 2, 3.6, 5.2 and 6.8. wave = 13e + 1 − r is a front
                // leaving radius 1 at 13 units per second; a piece rises while 0 < wave < 3 and
                // peaks at 0.9 when wave is 1.5. For r 2 that is between e ≈ 0.077 and 0.31, with
                // the peak near 0.19.
                float r = 2f + (i % 4) * 1.6f;
                float a = i * 0.785f + (i % 4) * 0.4f;
                float wave = e * 13f + 1f - r;
                float h = wave > 0 && wave < 3f ? (float) Math.sin(wave / 3f * Math.PI) * 0.9f : 0f;
                if (h <= 0.01f) {
                    continue;
                }
                float x = position.x + (float) Math.cos(a) * r;
                float z = position.z + (float) Math.sin(a) * r;
                // Pieces whose offset has a forward component below -0.5 lie behind the player and
                // are skipped.
                if ((x - position.x) * forward.x + (z - position.z) * forward.z < -0.5f) {
                    continue;
                }
                game.blockRenderer.addBox(x, groundY - 0.2f + h, z,
                        0.6f, 0.3f, 0.6f, a, h * 0.3f, 0.6f, 0.56f, 0.5f, 0f);
            }
            // Ground rays fade out over 1.5 s after the slam.
            spawnBurst(position, Math.max(0f, 1f - e / 1.5f), gold);
        }
    }

    // ===========================================================================
    // Posed figures shared by MIRAGE (decoys) and FOLKVANGR (valkyries).
    // ===========================================================================

    private final Pose[] projectiles = new Pose[6];
    /**
     * Scratch points for the current figure's place and the point it faces or strikes; shared by
     * every slot, so each is used right after it is written.
     */
    private final Vector3f decoyPosition = new Vector3f();
    private final Vector3f decoyAim = new Vector3f();

    /**
     * Returns the figure in {@code slot}, created or snapped to {@code worldPoint} on
     * first use or {@code reset}, then moved there, its velocity derived from the
     * step, and stepped.
     */
    private Pose acquireMarker(int slot, Vector3f worldPoint, float yaw,
            float cc, boolean reset, boolean held, boolean expose) {
        Pose data = projectiles[slot];
        if (data == null || reset) {
            if (data == null) {
                data = projectiles[slot] = new Pose();
                data.hidden = false;
                data.reach = 18f;
            }
            data.camera.position.set(worldPoint);
            data.camera.heading = yaw;
            data.prime(surface);
        }
        Pose.CameraPose body = data.camera;
        // Velocity is the step from the previous placement divided by the frame delta (floored at
        // 0.001) and capped at length 30. Moving 0.25 in 1/60 s gives 15 units per second; after a
        // reset the step is zero.
        body.velocity.set(worldPoint).sub(body.position).div(Math.max(0.001f, cc));
        if (body.velocity.lengthSquared() > 30f * 30f) {
            body.velocity.normalize(30f);
        }
        body.position.set(worldPoint);
        body.heading = yaw;
        // Every field below is rewritten on each call, so a figure reused by another type or cast
        // carries no leftover flags.
        body.drag = 0.08f;
        body.hover = true;
        body.pinned = held;
        body.gripOffset = Game.Weapon.RIFLE.grip;
        body.scale = 1f;
        body.live = false;
        body.reverse = false;
        body.grounded = expose;
        body.frame = 0;
        body.mode = 0;
        data.step(cc, surface);
        return data;
    }

    /** Loki capes for the decoys, one per slot. */
    private final RopeSim[] beams = new RopeSim[6];

    private RopeSim acquireBeam(int slot, boolean reset) {
        // Returns null when the cape renderer is missing or disabled, and callers then skip the
        // cloth. The rope is built once per slot, skin settings are reapplied on each call, and
        // reset marks it dirty.
        if (!(game.capeRenderer() != null && game.capeRenderer().enabled)) {
            return null;
        }
        if (beams[slot] == null) {
            beams[slot] = CraftRenderer.ropeFor(Hero.LOKI, null, null);
        }
        SkinDraw.apply(beams[slot].settings, Hero.LOKI, skinIndex);
        if (reset) {
            beams[slot].markDirty();
        }
        return beams[slot];
    }

    /** A tiled ground field spreading in front of the player. */
    private void spawnRing(float radius, float life, int step, float glow, float beam) {
        // Below 1% progress nothing visible would be drawn.
        if (life <= 0.01f) {
            return;
        }
        float yaw = -(float) Math.atan2(right.z, right.x);
        // Cells run from one row behind the player (iz = −1) to range ahead and are skipped within
        // 1.1 of the player. Spacing is 1, and rim cells shrink as in spawnTrail().
        float rx = radius * life;
        int range = (int) Math.ceil(radius);
        for (int ix = -range; ix <= range; ix++) {
            for (int iz = -1; iz <= range; iz++) {
                float d = (float) Math.hypot(ix, iz);
                if (d > rx || d < 1.1f) {
                    continue;
                }
                float f = Math.clamp((rx - d) / 0.8f, 0.2f, 1f);
                float x = position.x + right.x * ix + forward.x * iz;
                float z = position.z + right.z * ix + forward.z * iz;
                // Checkerboard intensity alternates 0.85 and 1.0 of beam; step is used as the
                // colour.
                float glow1 = beam * (0.85f + 0.15f * ((ix + iz) & 1));
                game.blockRenderer.addBox(x, groundY - 0.04f, z, 0.9f * f, 0.08f, 0.9f * f,
                        yaw, Game.redOf(step) * glow1, Game.greenOf(step) * glow1,
                        Game.blueOf(step) * glow1, glow);
            }
        }
    }

    /**
     * Pool capacity; addParticle() drops new particles without notice once it is full.
     */
    private static final int MAX_PARTICLES = 700;

    /** Draws a figure as a tinted glowing overlay into the effect batch. */
    private void drawProjectile(Pose data, Hero type, float step,
            float glow, float beam, float mist) {
        // The glow colour and overlay settings are written into the shared pooled renderer. Its
        // overlay batch is pointed at the effect batch only for this call and set back to null
        // afterwards.
        RobotRenderer granite = game.robotPool.current();
        granite.overlayBatch = game.blockBatch;
        granite.glowColor[0] = step;
        granite.glowColor[1] = glow;
        granite.glowColor[2] = beam;
        granite.overlayAlpha = mist;
        granite.overlaySpread = 0f;
        granite.renderWithTint(data, type, Game.WHITE_TINT, type.color,
                false, 0f, 0f, game.time);
        granite.overlayBatch = null;
    }

    // ===========================================================================
    // MIRAGE — the player splits into six Loki decoys that fan out and burst.
    // ===========================================================================

    private void updateMirage(float t) {
        int decoyGreen = 0x3EE07A;
        int paleGreen = 0x9AFFC0;
        int gold = 0xF2C649;

        if (tryTriggerStage(0, 0.05f)) {
            playSound(Effects.SoundEvent.ULT_MIRAGE, 1f, 1f);
        }
        if (time < 0.5f) {
            // Before the 0.5 s split, up to 90 motes per second rise from a ring of radius 0.5–1.2
            // with gravity -2, so they keep accelerating upward.
            for (int i = randomCount(90f, t); i > 0; i--) {
                double a = random.nextDouble() * Math.PI * 2.0;
                float r = 0.5f + random.nextFloat() * 0.7f;
                addParticle(position.x + (float)Math.cos(a) * r, position.y + 0.1f,
                        position.z + (float)Math.sin(a) * r, 0f,
                        2.5f + random.nextFloat() * 3f, 0f,
                        0.5f, 0.1f + random.nextFloat() * 0.1f,
                        random.nextFloat() < 0.5f ? decoyGreen : paleGreen, 2f, -2f);
            }
        }
        // The split: blink sound, spray and 40 fast-rising particles at the player.
        if (tryTriggerStage(1, 0.5f)) {
            playSound(Effects.SoundEvent.HERO_BLINK, 0.9f, 0.8f);
            spawnSpray(position, 90, 9f, 0.8f, decoyGreen, gold, 2.2f);
            for (int i = 0; i < 40; i++) {
                addParticle(
                        position.x + (random.nextFloat() - 0.5f),
                        position.y + random.nextFloat(),
                        position.z + (random.nextFloat() - 0.5f),
                        (random.nextFloat() - 0.5f) * 2f,
                        7f + random.nextFloat() * 8f,
                        (random.nextFloat() - 0.5f) * 2f,
                        0.8f, 0.12f + random.nextFloat() * 0.12f,
                        random.nextBoolean() ? decoyGreen : paleGreen, 2.2f, 2f);
            }
        }

        // The ground field grows over 0.3 s from 0.5 s and shrinks between 3.25 and 3.65 s.
        float intro = smoothstep((time - 0.5f) / 0.3f);
        float out = 1f - smoothstep((time - 2.75f - 0.5f) / 0.4f);
        spawnRing(6.2f, intro * out, 0x1E8A50, 0.25f, 0.9f);

        float e = time - 0.5f;
        if (e > 0f && e < 0.8f) {
            float k = 1f - e / 0.8f;
            spawnPulseRing(position, 0.6f + e * 9f, 40, 0.4f, decoyGreen, 2.6f * k, 0f);
            spawnPulseRing(position, 0.4f + e * 6f, 26, 0.3f, gold, 2f * k, 1f);
        }

        // Decoys walk out, then burst one after another.
        if (time >= 0.62f && time < 3.35f) {
            // Decoy i bursts at 2.75 + 0.09·i s (2.75 to 3.2 s). Stages 4 to 9 fire each burst
            // once, and from then on that decoy is no longer drawn.
            for (int i = 0; i < 6; i++) {
                float burstAt = 2.75f + i * 0.09f;
                if (time >= burstAt) {
                    if (tryTriggerStage(4 + i, burstAt)) {
                        computeDecoyPosition(i, decoyPosition, time);
                        playSound(Effects.SoundEvent.HERO_DECOY_BURST, i == 0 ? 0.9f : 0.45f, 0.9f + 0.05f * i);
                        spawnSpray(new Vector3f(decoyPosition).add(0f, 0.8f, 0f), 40, 7f, 0.6f,
                                decoyGreen, i % 2 == 0 ? paleGreen : gold, 2.2f);
                        queueEffect(decoyPosition.x, decoyPosition.y + 1f, decoyPosition.z, 8f, decoyGreen, 3f);
                    }
                } else {
                    // Yaw comes from the position 0.05 s ahead, so each decoy faces along its
                    // path; atan2(dx, −dz) gives 0 when it moves toward −z.
                    computeDecoyPosition(i, decoyPosition, time);
                    computeDecoyPosition(i, decoyAim, time + 0.05f);
                    float yaw = (float)Math.atan2(decoyAim.x - decoyPosition.x,
                            -(decoyAim.z - decoyPosition.z));
                    // reset is true only on the first frame at or after 0.62 s, which snaps the
                    // figure and its cape into place; held pins it for its first 0.3 s.
                    boolean reset = time - t < 0.62f;
                    Pose held = acquireMarker(
                            i, decoyPosition, yaw, t, reset, time - 0.62f < 0.3f, false);
                    // Flicker as a glowing silhouette shortly before bursting.
                    if (time > burstAt - 0.35f && Math.sin(time * 46f + i * 2) > -0.2f) {
                        drawProjectile(held, Hero.LOKI, 0.35f, 1.3f, 0.6f, 0.7f);
                    } else {
                        // Outside the flicker the decoy is drawn normally, with a simulated cape
                        // when the cape renderer is enabled.
                        RopeSim beam = acquireBeam(i, reset);
                        if (beam != null) {
                            beam.simulate(t, held.rig, surface,
                                    held.camera.velocity, CraftRenderer.LIGHT_DIR);
                            game.capeRenderer().enqueue(beam);
                        }
                        game.robotPool.current().withHidden(skinIndex, 0L)
                                .renderWithTint(held, Hero.LOKI, Game.WHITE_TINT,
                                        Game.Weapon.RIFLE.color,
                                        false, 0f, 0f, game.time);
                    }
                    // Each frame a decoy has a 40% chance to shed a rising pale-green mote.
                    if (random.nextFloat() < 0.4f) {
                        addParticle(
                                decoyPosition.x + (random.nextFloat() - 0.5f) * 0.5f,
                                decoyPosition.y + random.nextFloat() * 1.8f,
                                decoyPosition.z + (random.nextFloat() - 0.5f) * 0.5f,
                                0f, 1.5f, 0f, 0.4f, 0.08f,
                                paleGreen, 2f, -1f);
                    }
                }
            }
            // One glow point 3 units ahead of the player stands in for the whole group of decoys.
            queueEffect(position.x + forward.x * 3f, position.y + 1.5f, position.z + forward.z * 3f,
                    10f, decoyGreen, 2f);
        }

        // At 3.3 s a second blink and a smaller spray mark the end of the decoys.
        if (tryTriggerStage(2, 3.3f)) {
            playSound(Effects.SoundEvent.HERO_BLINK, 0.8f, 1.1f);
            spawnSpray(position, 50, 6f, 0.5f,
                    decoyGreen, paleGreen, 2.2f);
        }
        if (time > 3.3f && time < 3.6f) {
            queueEffect(position.x, position.y + 1.0f, position.z,
                    8f, decoyGreen,
                    3f * (1f - (time - 3.3f) / 0.3f));
        }
    }

    /** Where decoy {@code slot} stands at time {@code t}; depends only on the time. */
    private void computeDecoyPosition(int slot, Vector3f out, float t) {
        // e counts from 0.62 s. Base angles (slot − 1.5)·0.42 spread from −0.63 rad for slot 0 to
        // 1.47 rad for slot 5. Distance eases out over 0.35 s to 1.2 + 2.2 + 0.35·slot plus a 0.5
        // sway, so slot 2 settles near 4.1. Even and odd slots sway in opposite directions. The
        // result also follows the current position and facing.
        float e = Math.max(0f, t - 0.62f);
        float base = (slot - 1.5f) * 0.42f;
        float dist = 1.2f + (2.2f + 0.35f * slot) * smoothstep(e / 0.35f)
                + 0.5f * (float)Math.sin(e * 2.3f + slot);
        float arc = base + (slot % 2 == 0 ? 1 : -1) * 0.5f
                * (float)Math.sin(e * 1.6f + slot * 0.7f) * smoothstep(e / 0.6f);
        float ca = (float)Math.cos(arc);
        float sa = (float)Math.sin(arc);
        out.set(position)
                .fma(dist * ca, forward)
                .fma(dist * sa, right);
    }

    // ===========================================================================
    // BLIZZARD — snow drawn in, a frozen field with ice spikes and a snow storm,
    // two frost waves, then the spikes shatter.
    // ===========================================================================

    private void updateBlizzard(float cc) {
        int blizzard = 0x8AE8FF;
        int frost = 0xE8FBFF;
        int ice = 0xF4F8FF;

        if (tryTriggerStage(0, 0.05f)) {
            playSound(Effects.SoundEvent.ULT_BLIZZARD, 1f, 1f);
        }
        // Until 0.42 s snow is pulled inward, aimed at the player at 2.4 times its offset with a
        // 0.4 s life.
        if (time < 0.42f) {
            for (int i = randomCount(80f, cc); i > 0; i--) {
                double angle = random.nextDouble() * Math.PI * 2.0;
                float radius = 3f + random.nextFloat() * 3f;
                float ox = (float) Math.cos(angle) * radius;
                float oz = (float) Math.sin(angle) * radius;
                addParticle(position.x + ox, position.y + 0.3f + random.nextFloat() * 1.5f, position.z + oz,
                        -ox * 2.4f, 0.4f, -oz * 2.4f,
                        0.4f, 0.08f + random.nextFloat() * 0.08f,
                        random.nextFloat() < 0.5f ? ice : frost, 1.2f, 0f);
            }
        }
        // At 0.42 s the field freezes with a spring sound and a frost spray.
        if (tryTriggerStage(1, 0.42f)) {
            playSound(Effects.SoundEvent.HERO_TRAP_SPRING, 1f, 0.8f);
            spawnSpray(position, 80, 9f, 0.7f, frost, blizzard, 1.8f);
        }
        float frozen = time - 0.42f;
        if (frozen >= 0f) {
            // Field radius 4.6 grows over 0.25 s and shrinks between 3.25 and 3.65 s.
            spawnRing(4.6f, smoothstep(frozen / 0.25f) * (1f - smoothstep((time - 3.05f - 0.2f) / 0.4f)),
                    0xD8F2FF, 0.25f, 1.05f);
            // Drops every spike to zero height at 3.05 s, the frame the shatter stage below fires.
            float standing = time < 3.05f ? 1f : 0f;
            // Ice spikes around the player, skipped behind them.
            for (int i = 0; i < 14; i++) {
                // Fourteen spikes 2π/14 apart, with radii cycling 2.4, 3.1, 3.8 and heights 0.7,
                // 1.2, 1.7. Each grows over 0.18 s, staggered by 0.05 s in groups of four. The
                // shatter repeats this layout and the behind cull, so its fragments start at the
                // spikes that were drawn.
                float a = i * (float) Math.PI * 2f / 14f + 0.2f;
                float r = 2.4f + i % 3 * 0.7f;
                float x = position.x + (float) Math.cos(a) * r;
                float z = position.z + (float) Math.sin(a) * r;
                if ((x - position.x) * forward.x + (z - position.z) * forward.z < -0.4f) {
                    continue;
                }
                float grow = smoothstep((frozen - i % 4 * 0.05f) / 0.18f) * standing;
                float h = (0.7f + 0.5f * (i % 3)) * grow;
                if (h < 0.02f) {
                    continue;
                }
                game.blockRenderer.addBox(x, groundY + h * 0.5f - 0.05f, z, 0.26f, h, 0.26f,
                        a + 0.3f * i, 0.18f * (i % 2 == 0 ? 1 : -1), 0.8f, 0.95f, 1.1f, 0.35f);
            }
            // Swirling snow, kept away from the camera.
            float storm = envelope(frozen, 0.3f, 2.33f, 0.2f);
            // storm rises over 0.3 s, holds 2.33 s and is back to zero at frozen 2.83 (time 3.25);
            // at full strength 220 flakes spawn per second.
            for (int i = randomCount(220f * storm, cc); i > 0; i--) {
                double angle = random.nextDouble() * Math.PI * 2.0;
                float r = 1.2f + random.nextFloat() * 5.5f;
                float x = position.x + (float) Math.cos(angle) * r;
                float z = position.z + (float) Math.sin(angle) * r;
                if ((x - position.x) * forward.x + (z - position.z) * forward.z < -1.2f) {
                    continue;
                }
                // Velocity (−sin, cos) is tangential, so flakes circle the player; speed runs from
                // about 8.3 at radius 1.2 to 5 at the outer radius 6.7.
                float speed = 5f + 4f * (1f - r / 6.7f);
                float y = position.y + random.nextFloat() * 4.5f;
                // Flakes within 3 units of the eye are skipped.
                if (game.eyePos.distanceSquared(x, y, z) < 9f) {
                    continue;
                }
                addParticle(x, y, z, -(float) Math.sin(angle) * speed, -1f - random.nextFloat(),
                        (float) Math.cos(angle) * speed, 0.9f, 0.03f + random.nextFloat() * 0.04f,
                        random.nextFloat() < 0.6f ? ice : frost, 0.8f, 0.4f);
            }
            // Two frost waves, one second apart.
            for (int k = 0; k < 2; k++) {
                // Waves start at frozen 0.9 and 1.9 (1.32 and 2.32 s) and last 0.7 s. Each sound
                // stage has the same start time, so it fires on its wave's first frame.
                float age = frozen - 0.9f - k * 1f;
                if (age < 0f || age > 0.7f) {
                    continue;
                }
                if (tryTriggerStage(2 + k, 0.42f + 0.9f + k * 1f)) {
                    playSound(Effects.SoundEvent.FROST_BLAST, 0.6f, 0.8f);
                }
                spawnPulseRing(position, 1f + age * 10f, 44, 0.4f, k == 0 ? frost : blizzard,
                        2.2f * (1f - age / 0.7f), k);
            }
            queueEffect(position.x, position.y + 2.5f, position.z, 14f, frost, 2.5f * storm);
        }

        // The shatter at 3.05 s sprays fragments from each drawn spike, then a larger spray at the
        // player.
        if (tryTriggerStage(4, 3.05f)) {
            playSound(Effects.SoundEvent.ULT_SHATTER, 1f, 1f);
            for (int i = 0; i < 14; i++) {
                float a = i * (float) Math.PI * 2f / 14f + 0.2f;
                float r = 2.4f + i % 3 * 0.7f;
                Vector3f spike = new Vector3f(position.x + (float) Math.cos(a) * r, groundY + 0.5f,
                        position.z + (float) Math.sin(a) * r);
                if ((spike.x - position.x) * forward.x + (spike.z - position.z) * forward.z < -0.4f) {
                    continue;
                }
                spawnSpray(spike, 14, 7f, 0.9f, frost, blizzard, 1f);
            }
            spawnSpray(position, 60, 12f, 0.8f, ice, frost, 1.5f);
        }
        // Half-second flash: a ring expanding at 14 units per second and a glow point, both fading
        // linearly.
        float shatter = time - 3.05f;
        if (shatter >= 0f && shatter < 0.5f) {
            float k = 1f - shatter / 0.5f;
            spawnPulseRing(position, 1.5f + shatter * 14f, 48, 0.5f, frost, 2.6f * k, 0f);
            queueEffect(position.x, position.y + 2f, position.z, 20f, frost, 5f * k);
        }
    }

    // ===========================================================================
    // FOLKVANGR — a light from the sky, a blooming field, and four valkyries that
    // rise from the ground, strike, and sink back.
    // ===========================================================================

    private void updateFolkvangr(float t) {
        int skyGold = 0xFFC85A;
        int warmGold = 0xFFF0B0;
        int blossom = 0xFF9AB8;

        if (tryTriggerStage(0, 0.05f)) {
            playSound(Effects.SoundEvent.ULT_FOLKVANGR, 1f, 1f);
        }
        // Light column from the sky with falling motes.
        float sky = envelope(time - 0.10f, 0.25f, 0.9f, 0.5f);
        // The light column fades in from 0.1 s over 0.25 s, holds 0.9 s and fades over 0.5 s,
        // reaching zero at 1.75 s.
        if (sky > 0.01f) {
            game.blockRenderer.addBox(position.x, position.y + 40f, position.z,
                    0.50f * sky, 80f, 0.50f * sky, time * 0.5f, 3.2f, 2.8f, 1.6f, 1f);
            game.blockRenderer.addBox(position.x, position.y + 40f, position.z,
                    1.1f * sky, 80f, 1.1f * sky, -time * 0.3f,
                    1.6f, 1.3f, 0.6f, 1f);
            // Motes fall at 10–16 units per second with no gravity, up to 60 per second at full
            // light.
            for (int i = randomCount(60f * sky, t); i > 0; i--) {
                addParticle(position.x + (random.nextFloat() - 0.5f) * 1.4f,
                        position.y + 2f + random.nextFloat() * 8f,
                        position.z + (random.nextFloat() - 0.5f) * 1.4f,
                        0f, -10f - random.nextFloat() * 6f, 0f,
                        0.5f, 0.08f + random.nextFloat() * 0.08f,
                        random.nextBoolean() ? skyGold : warmGold, 2f, 0f);
            }
            queueEffect(position.x, position.y + 3f, position.z, 12f, warmGold, 4f * sky);
        }

        // At 0.75 s a heal sound and spray start the blooming field.
        if (tryTriggerStage(1, 0.75f)) {
            playSound(Effects.SoundEvent.HERO_HEAL_BURST, 0.9f, 0.9f);
            spawnSpray(position, 60, 8f, 0.7f, skyGold, blossom, 2f);
        }
        float e = time - 0.75f;
        if (e >= 0f) {
            // fade runs from 1 at 3.5 s to 0 at 4.0 s, the duration, and scales everything on the
            // field.
            float fade = 1f - smoothstep((time - 3.5f) / 0.5f);

            spawnRing(5.8f, smoothstep(e / 0.4f) * fade, 0xF0C060, 0.30f, 1f);

            if (e < 0.70f) {
                float k = 1f - e / 0.7f;
                // First 0.7 s of the field: one ring expanding at 8 units per second.
                spawnPulseRing(position, 0.8f + e * 8f, 44, 0.4f, skyGold, 2.4f * k, 0f);
            }

            // Flowers at fixed pseudo-random spots, opening from the centre outward.
            for (int i = 0; i < 30; i++) {
                // Each flower takes its values from ChunkUtil with seed 911 + i, not from random.
                // The second argument 1, 2 and 3 gives its angle, radius and colour, and the
                // square root pushes radii toward the outer edge for inputs between 0 and 1.
                long nc = ChunkUtil.mix((long) (911 + i));
                float a = ChunkUtil.unitAt(nc, 1) * 6.283f;
                float r = 0.9f + (float) Math.sqrt(ChunkUtil.unitAt(nc, 2)) * 4.2f;
                float x = position.x + (float) Math.cos(a) * r;
                float z = position.z + (float) Math.sin(a) * r;
                if ((x - position.x) * forward.x + (z - position.z) * forward.z < -0.6f) {
                    continue;
                }
                // Opening is delayed by 0.08 s per unit of radius, so a flower at r 4 starts 0.32
                // s after one at the centre; each opens over 0.35 s.
                float emerge = smoothstep((e - r * 0.08f)
                        / 0.35f) * fade;
                if (emerge < 0.02f) {
                    continue;
                }
                int blade = ChunkUtil.unitAt(nc, 3) < 0.5f ? warmGold : blossom;
                game.blockRenderer.addBox(x, groundY + 0.15f * emerge, z,
                        0.04f, 0.3f * emerge, 0.04f, a, 0.4f, 0.8f, 0.3f, 0.2f);
                game.blockRenderer.addBox(x, groundY + 0.32f * emerge, z,
                        0.16f * emerge, 0.07f * emerge, 0.16f * emerge,
                        a + time, Game.redOf(blade) * 1.4f, Game.greenOf(blade) * 1.4f,
                        Game.blueOf(blade) * 1.4f, 1f);
            }
            // Swaying light shafts around the field.
            for (int i = 0; i < 20; i++) {
                // Twenty shafts on radius 5.2 turning at 0.2 rad/s, with heights 1 ± 0.6, grown
                // and faded with the field.
                double angle = i * Math.PI * 2.0 / 20 + time * 0.2f;
                float ax = position.x + (float) Math.cos(angle) * 5.2f;
                float az = position.z + (float) Math.sin(angle) * 5.2f;
                if ((ax - position.x) * forward.x + (az - position.z) * forward.z < -1f) {
                    continue;
                }
                float h = (1f + 0.6f * (float) Math.sin(i * 2.3f + time * 3f))
                        * smoothstep(e / 0.4f) * fade;
                game.blockRenderer.addBox(ax, groundY + h * 0.5f, az,
                        0.10f, h, 0.10f, (float) angle, 2.4f, 2f, 1.1f, 1f);
            }
            // Up to 40 floating motes per second over the field, with gravity -0.3.
            for (int i = randomCount(40f * fade, t); i > 0; i--) {
                double angle = random.nextDouble() * Math.PI * 2.0;
                float r = random.nextFloat() * 5f;
                addParticle(position.x + (float) Math.cos(angle) * r, groundY + 0.2f,
                        position.z + (float) Math.sin(angle) * r,
                        0f, 1f + random.nextFloat() * 2f, 0f,
                        1.1f, 0.05f + random.nextFloat() * 0.05f,
                        random.nextFloat() < 0.5f ? warmGold : blossom, 2f, -0.3f);
            }
            queueEffect(position.x, position.y + 2f, position.z, 12f, skyGold, 2.5f * fade);
        }

        if (time >= 1.05f && time < 3.9f) {
            for (int n = 0; n < 4; n++) {
                // Figure n appears at 1.05 + 0.12·n s, at arc (n − 1.5)·0.62 (−0.93 to 0.93 rad)
                // and distance 2.3 or 2.8. That distance widens by 2.2 between 1.9 and 2.5 s.
                float throwT = 1.05f + n * 0.12f;
                if (time < throwT) {
                    continue;
                }
                float arc = (n - 1.5f) * 0.62f;
                float arm = smoothstep((time - throwT) / 0.45f);
                float spread = smoothstep((time - 1.9f) / 0.6f);
                float sink = Math.max(0f, time - 3.2f);
                float dist = 2.3f + n % 2 * 0.5f + 2.2f * spread;
                float ca = (float)Math.cos(arc), sa = (float)Math.sin(arc);
                decoyPosition.set(position).fma(dist * ca, forward).fma(dist * sa, right);
                // Rise out of the ground, then sink away at the end.
                decoyPosition.y = groundY - 1.9f * (1f - arm) + sink * sink * 6f;

                // Outward direction from the player, turned to a yaw with the same convention as
                // the decoys.
                float dirX = forward.x * ca + right.x * sa;
                float dirZ = forward.z * ca + right.z * sa;
                float yaw = (float)Math.atan2(dirX, -dirZ);
                // Strike n fires once at 2.45 + 0.06·n s through stages 8 to 11. On that frame
                // acquireMarker() receives true for its last flag.
                boolean strike = tryTriggerStage(8 + n, 2.45f + n * 0.06f);
                if (strike) {
                    playSound(Effects.SoundEvent.HERO_SPIRIT_HIT, n == 0 ? 0.8f : 0.4f, 0.92f + 0.05f * n);
                    decoyAim.set(decoyPosition).add(dirX * 1.2f, 0.6f, dirZ * 1.2f);
                    spawnSpray(decoyAim, 18, 6f, 0.4f, skyGold, warmGold, 2f);
                }
                // Snaps the figure into place on the first frame at or after throwT.
                Pose lance = acquireMarker(
                        n, decoyPosition, yaw, t, time - t < throwT, false, strike);
                float flick = 0.6f + 0.25f * (float)Math.sin(time * 4f + n);
                // Figures fade out over 0.5 s after 3.2 s and stop being drawn below 5%.
                float diverFade = 1f - smoothstep(sink / 0.5f);
                if (diverFade > 0.05f) {
                    drawProjectile(lance, Hero.ULF,
                            1.25f, 0.98f, 0.5f, flick * diverFade);
                    // A glowing spear along the right forearm.
                    Vector3f hand = lance.jointPosition(1, new Vector3f());
                    // The spear points from the right-forearm bone through the hand point, and its
                    // tip lies 0.75 beyond the hand.
                    Vector3f dir = new Vector3f(hand).sub(lance.rig.worldPositions[PlayerRig.BONE_FOREARM_R]).normalize();
                    Vector3f tip = new Vector3f(hand).fma(0.75f, dir);
                    game.blockRenderer.addSegmentDefault(hand.x, hand.y, hand.z, tip.x, tip.y, tip.z,
                            0.06f, 1.2f, 1f, 0.55f, 1f);
                    game.blockRenderer.addBox(tip.x, tip.y, tip.z, 0.08f, 0.32f, 0.26f,
                            yaw, 1.4f, 1.2f, 0.7f, 1f);
                }
                // After 3.2 s each figure has an 80% chance per frame to shed a rising gold mote.
                if (sink > 0f && random.nextFloat() < 0.8f) {
                    addParticle(decoyPosition.x + (random.nextFloat() - 0.5f) * 0.6f,
                            decoyPosition.y + random.nextFloat() * 1.8f,
                            decoyPosition.z + (random.nextFloat() - 0.5f) * 0.6f,
                            0f, 6f + random.nextFloat() * 6f, 0f,
                            0.8f, 0.08f + random.nextFloat() * 0.06f,
                            random.nextBoolean() ? skyGold : warmGold, 2f, -1f);
                }
            }
        }
    }

    private void spawnBurst(Vector3f c, float rotation, int sprite) {
        // Ground rays at size factor 1.
        spawnRingBurst(c, rotation, sprite, 1f);
    }

    /** Seven short ground rays fanning out from {@code c}. */
    private void spawnRingBurst(Vector3f c, float rotation, int sprite, float k) {
        // The rotation argument is used as intensity; at 0.01 or below nothing is drawn.
        if (rotation <= 0.01f) {
            return;
        }
        for (int i = 0; i < 7; i++) {
            // Ray angles step 0.9 rad from 0.4 to 5.8. Length is (0.6 + 1.4·rotation)·k, so
            // rotation 1 with k 1 gives 2.0.
            float a1 = i * 0.9f + 0.4f;
            float len = (0.6f + 1.4f * rotation) * k;
            spawnBeam(new Vector3f(c).add(0f, 0.03f, 0f),
                    new Vector3f(c).add((float)Math.cos(a1) * len, 0.03f,
                            (float)Math.sin(a1) * len),
                    0.05f, sprite, 2f * rotation);
        }
    }

    // ===========================================================================
    // Particle integration (gravity, drag, bounces) + add.
    // ===========================================================================

    private void addParticle(float x, float y, float z, float vx, float vy, float vz,
                             float life, float scale, int rgb, float glow, float gravity) {
        // A full pool ignores further particles until some die.
        if (particleCount >= MAX_PARTICLES) {
            return;
        }
        // The slot's target vector is left in place; homing is cleared, so it goes unused.
        int i = particleCount++;
        particleX[i] = x;
        particleY[i] = y;
        particleZ[i] = z;
        velocityX[i] = vx;
        velocityY[i] = vy;
        velocityZ[i] = vz;
        particleLife[i] = particleMaxLife[i] = life;
        particleSize[i] = scale;
        particleColor[i] = rgb;
        particleGlow[i] = glow;
        particleGravity[i] = gravity;
        particleHoming[i] = false;
    }

    /** Particle steered toward {@code target} every frame (see updateParticles). */
    private void addTargetedParticle(float x, float y, float z, Vector3f target, int rgb, float scale, float glow) {
        // Checked here so that, when addParticle() succeeds, index particleCount − 1 below is the
        // new particle's.
        if (particleCount >= MAX_PARTICLES) {
            return;
        }
        addParticle(x, y, z, 0f, 0f, 0f, 1.6f, scale, rgb, glow, 0f);
        particleHoming[particleCount - 1] = true;
        // Each slot's target vector is allocated once and then reused.
        if (particleTarget[particleCount - 1] == null) {
            particleTarget[particleCount - 1] = new Vector3f();
        }
        particleTarget[particleCount - 1].set(target);
    }

    private void spawnSpray(Vector3f c, int count, float speed, float life, int rgb1, int rgb2, float glow) {
        for (int i = 0; i < count; i++) {
            float f1 = (random.nextFloat() - 0.5f);
            float dy = random.nextFloat() * 0.8f;
            float f2 = (random.nextFloat() - 0.5f);
            // Fold backward directions toward the front.
            float fwd = f1 * forward.x + f2 * forward.z;
            if (fwd < 0f) {
                f1 -= forward.x * fwd * 1.6f;
                f2 -= forward.z * fwd * 1.6f;
            }
            // Normalised to a unit direction; adding 0.001 avoids division by zero. Speed is
            // 40–100% of speed, with 2 added upward.
            float d = (float) Math.sqrt(f1 * f1 + dy * dy + f2 * f2) + 0.001f;
            float s = speed * (0.4f + 0.6f * random.nextFloat());
            addParticle(c.x, c.y + 0.3f, c.z,
                    f1 / d * s, dy / d * s + 2f, f2 / d * s,
                    life * (0.6f + 0.6f * random.nextFloat()), 0.10f + random.nextFloat() * 0.16f,
                    random.nextBoolean() ? rgb1 : rgb2, glow, 8f);
        }
    }

    /**
     * Integrates and draws the particle pool. Dead particles are removed by moving
     * the last one into their slot.
     */
    private void updateParticles(float grey) {
        // Ground is the target's y for ORBITAL and SINGULARITY and the player's y otherwise;
        // particles more than 3 below it are culled.
        float ground = this.ultimate.ult != UltimateController.UltimateType.ORBITAL
                && this.ultimate.ult != UltimateController.UltimateType.SINGULARITY
                ? groundY : targetPosition.y;
        for (int i = 0; i < particleCount; i++) {
            particleLife[i] -= grey;
            if (particleLife[i] <= 0f || particleY[i] < ground - 3f) {
                // Swap-remove: the last live particle moves into slot i, so pool order is not
                // kept.
                particleCount--;
                particleX[i] = particleX[particleCount];
                particleY[i] = particleY[particleCount];
                particleZ[i] = particleZ[particleCount];
                velocityX[i] = velocityX[particleCount];
                velocityY[i] = velocityY[particleCount];
                velocityZ[i] = velocityZ[particleCount];
                particleLife[i] = particleLife[particleCount];
                particleMaxLife[i] = particleMaxLife[particleCount];
                particleSize[i] = particleSize[particleCount];
                particleColor[i] = particleColor[particleCount];
                particleGlow[i] = particleGlow[particleCount];
                particleGravity[i] = particleGravity[particleCount];
                particleHoming[i] = particleHoming[particleCount];
                // Target vectors are swapped, not copied, so each slot keeps its own instance and
                // none is shared between two slots.
                Vector3f hold = particleTarget[i];
                particleTarget[i] = particleTarget[particleCount];
                particleTarget[particleCount] = hold;
                i--;              // reprocess the swapped-in particle
                continue;
            }
            if (particleHoming[i]) {
                Vector3f hold = particleTarget[i];
                float dx = hold.x - particleX[i], dy = hold.y - particleY[i], dz = hold.z - particleZ[i];
                float d = (float) Math.sqrt(dx * dx + dy * dy + dz * dz) + 0.001f;
                if (d < 1.2f) {                // reached the target
                    // A particle within 1.2 of its target is not drawn this frame and is removed
                    // by the life check on the next update.
                    particleLife[i] = 0f;
                    continue;
                }
                // Pull toward the target with a sideways swirl, both stronger up close.
                float speed = 5f + 30f / d;
                float swirl = 4f + 20f / d;
                // Velocity is replaced, not accumulated. At d 10, speed 8 and swirl 6 give 12.8
                // toward the target and 18 sideways; at d 2 they give 32 and 42.
                velocityX[i] = dx / d * speed * 1.6f - dz / d * swirl * 3f;
                velocityY[i] = dy / d * speed * 1.6f;
                velocityZ[i] = dz / d * speed * 1.6f + dx / d * swirl * 3f;
            } else {
                // Free particles get gravity and horizontal drag 1 − 1.5·dt (0.975 at 60 fps, zero
                // at dt ≥ 2/3); vertical speed has no drag.
                velocityY[i] -= particleGravity[i] * grey;
                float drag = 1f - Math.min(1f, grey * 1.5f);
                velocityX[i] *= drag;
                velocityZ[i] *= drag;
            }
            particleX[i] += velocityX[i] * grey;
            particleY[i] += velocityY[i] * grey;
            particleZ[i] += velocityZ[i] * grey;
            // Only positive-gravity particles bounce, keeping 30% of vertical and 60% of
            // horizontal speed; rising ones pass through the ground.
            if (particleY[i] < ground && particleGravity[i] > 0f) {
                particleY[i] = ground;
                velocityY[i] *= -0.3f;
                velocityX[i] *= 0.6f;
                velocityZ[i] *= 0.6f;
            }
            // Alpha stays 1 until life drops below two thirds of max, then falls linearly; at half
            // life it is 0.75.
            float alpha = Math.min(1f, particleLife[i] / particleMaxLife[i] * 1.5f);
            // Free particles shrink to 40% of their size as they die; homing ones keep full size.
            float size = particleSize[i] * (particleHoming[i] ? 1f : (0.4f + 0.6f * alpha));
            float integration = particleGlow[i] * alpha;
            int rgb = particleColor[i];
            // Glowing particles are brightened by 1 + glow·alpha and drawn with last argument 1;
            // the rest use 0.
            float f = integration > 0f ? (1f + integration) : 1f;
            game.blockRenderer.addBox(particleX[i], particleY[i], particleZ[i], size, size, size,
                    particleLife[i] * 7f + i, Game.redOf(rgb) * f, Game.greenOf(rgb) * f,
                    Game.blueOf(rgb) * f, integration > 0f ? 1f : 0f);
        }
    }

    // Glow points queued during update() and handed to SparkField in flushEffects().
    private final float[][] queuedEffects = new float[4][6];
    /**
     * Number of filled rows in queuedEffects. Each row holds x, y, z, size, colour and intensity;
     * with four rows, further points in a frame are dropped.
     */
    private int queuedCount;

    private void queueEffect(float x, float y, float z, float s, int sprite, float i) {
        // Points at or below 0.01 intensity are skipped. Colours up to 0xFFFFFF fit below 2^24, so
        // storing them as float and casting back is exact.
        if (queuedCount >= queuedEffects.length || i <= 0.01f) {
            return;
        }
        float[] e = queuedEffects[queuedCount++];
        e[0] = x;
        e[1] = y;
        e[2] = z;
        e[3] = s;
        e[4] = sprite;
        e[5] = i;
    }

    /**
     * Submits what the last update() queued. While active it does not clear the queue, so calling
     * it twice before the next update() submits the same points again; when inactive it just
     * empties the queue.
     */
    void flushEffects() {
        if (!isActive()) {
            queuedCount = 0;
            return;
        }
        for (int n = 0; n < queuedCount; n++) {
            float[] e = queuedEffects[n];
            SparkField.queueTintedPoint(e[0], e[1], e[2],
                    e[3], (int) e[4], e[5]);
        }
    }

    // ===========================================================================
    // Ring / beam helpers.
    // ===========================================================================

    private void spawnPulseRing(Vector3f c, float radius, int count, float thickness,
                                int rgb, float rotation, float seed) {
        // The rotation argument is used as intensity. Above 1 it brightens: 2.4 gives a colour
        // factor of 2.9 at full thickness. Below 1 it thins: 0.5 gives factor 1.5 at half
        // thickness.
        if (rotation <= 0.01f) {
            return;
        }
        // Intensities above 1 brighten the color instead of thickening the ring.
        float aura = 1f + Math.max(0f, rotation - 1f) + 0.5f;
        float revealP = Math.min(1f, rotation);
        for (int i = 0; i < count; i++) {
            // Boxes sit evenly around the circle, each turned by its own angle; seed offsets the
            // start angle, so callers spin rings by passing time.
            double a = i * Math.PI * 2.0 / count + seed;
            float x = c.x + (float) Math.cos(a) * radius;
            float z = c.z + (float) Math.sin(a) * radius;
            game.blockRenderer.addBox(x, c.y + 0.06f, z, thickness * revealP, 0.06f,
                    thickness * 2.2f * revealP, (float) a,
                    Game.redOf(rgb) * aura, Game.greenOf(rgb) * aura, Game.blueOf(rgb) * aura, 1f);
        }
    }

    private void spawnBeam(Vector3f from, Vector3f to, float width, int rgb, float rotation) {
        // Same mapping as spawnPulseRing(): intensity above 1 brightens the colour, below 1
        // narrows the width.
        if (rotation <= 0.01f) {
            return;
        }
        float aura = 1f + Math.max(0f, rotation - 1f) + 0.5f;
        float revealP = Math.min(1f, rotation);
        game.blockRenderer.addSegmentDefault(from.x, from.y, from.z, to.x, to.y, to.z, width * revealP,
                Game.redOf(rgb) * aura, Game.greenOf(rgb) * aura, Game.blueOf(rgb) * aura, 1f);
    }

    /** Particles to emit this frame for a rate per second, with random rounding. */
    private int randomCount(float perSecond, float cc) {
        // Adds a uniform value below 1 before truncating, so the mean count equals the rate. At 80
        // per second and 1/60 s, 1.33 becomes 1 two thirds of the time and 2 one third.
        return (int) (perSecond * cc + random.nextFloat());
    }

    // ===========================================================================
    // Math helpers.
    // ===========================================================================

    private static float smoothstep(float v) {
        // Clamped Hermite ease: 0.5 gives 0.25 × 2 = 0.5, 0.25 gives about 0.156, and inputs
        // outside 0 to 1 give 0 or 1.
        v = Math.clamp(v, 0f, 1f);
        return v * v * (3f - 2f * v);
    }

    /** 0 → in over {@code inTime}, hold, then out over {@code outTime}. */
    private static float envelope(float time, float inTime, float hold, float outTime) {
        // Example with in 0.2, hold 0.9, out 0.3: time 0.1 gives 0.5, anything from 0.2 up to 1.1
        // gives 1, time 1.25 gives 0.5, and from 1.4 on it is 0.
        if (time <= 0f) {
            return 0f;
        }
        if (time < inTime) {
            return smoothstep(time / inTime);
        }
        if (time < inTime + hold) {
            return 1f;
        }
        return 1f - smoothstep((time - inTime - hold) / outTime);
    }

    // ===========================================================================
    // Particle pool (parallel arrays — no per-particle allocation).
    // ===========================================================================

    private final float[] particleX = new float[MAX_PARTICLES];
    /**
     * Parallel arrays indexed by slot; only the first particleCount entries are live.
     */
    private final float[] particleY = new float[MAX_PARTICLES];
    private final float[] particleZ = new float[MAX_PARTICLES];
    private final float[] velocityX = new float[MAX_PARTICLES];
    private final float[] velocityY = new float[MAX_PARTICLES];
    private final float[] velocityZ = new float[MAX_PARTICLES];
    private final float[] particleLife = new float[MAX_PARTICLES];
    private final float[] particleMaxLife = new float[MAX_PARTICLES];
    private final float[] particleSize = new float[MAX_PARTICLES];
    private final float[] particleGlow = new float[MAX_PARTICLES];
    private final float[] particleGravity = new float[MAX_PARTICLES];
    private final int[] particleColor = new int[MAX_PARTICLES];
    private final boolean[] particleHoming = new boolean[MAX_PARTICLES];
    private final Vector3f[] particleTarget = new Vector3f[MAX_PARTICLES];        // reused targets for homing particles
    /**
     * Live particles fill indices 0 to particleCount − 1; start() and cancel() reset the count to
     * zero.
     */
    private int particleCount;
}
