package org.example.hud;

import static org.lwjgl.glfw.GLFW.GLFW_KEY_A;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_D;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_ALT;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_CONTROL;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_SHIFT;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_S;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_SPACE;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_W;

import org.example.audio.Effects;
import org.example.cloth.Pose;
import org.example.cloth.RopeSim;
import org.example.render.SparkField;
import org.example.terrain.BlockEntity;
import org.example.terrain.SlotLayout;
import org.joml.Vector3f;

/**
 * Replays a demo of each training station's move with a stand-in player model, with the
 * weapon, effects and per-station ability beats, and draws Brokk with his greataxe nearby.
 */
final class WeaponController {

    private static final int PASS_MAIN = -71;
    private static final int PASS_AXE = -72;
    private static final Effects sharedContext = Effects.instance();

    private final Game world;
    private final TrainingGround weapons;
    /** Movement replay: the player's motion on the active station */
    private final PlayerController player = new PlayerController();
    private final InputHandler input = new InputHandler();
    private final Pose model = new Pose();
    /** Station and attack being watched this frame */
    private int weaponId = -1;
    private int variant = -1;
    private float elapsed;
    /** Value of elapsed before this frame's advance */
    private float prevElapsed;
    /** Ability timers */
    private float cooldownEnd;
    private float flash;
    /** Resolved weapon and state for the effect / trail render */
    private Game.Weapon weaponType = Game.Weapon.RIFLE;
    private int comboCount;
    private final Vector3f trailPoint = new Vector3f();
    private final Vector3f aimPoint = new Vector3f();
    private float flashTimer;
    /** Brokk model with the greataxe, and its cloth */
    private final Pose axeModel = new Pose();
    private RopeSim axeMesh;
    private float axeSwingTime = -1f;
    private boolean axeInRange;

    WeaponController(Game world, TrainingGround weapons) {
        this.world = world;
        this.weapons = weapons;
        model.active = false;
        axeModel.active = false;
    }

    /** Forget the current attack so it restarts at the next station */
    void reset() { variant = -1;
weaponId = -1;
elapsed = 0f; }

    void update(float dt) {
        // A zero or negative dt freezes the replay but still renders it.
        if (dt <= 0f) dt = 0f;
        // The axe is a fixed Brokk prop that does not depend on the active station
        updateAxe(dt);
        // Show the active station, or else the nearest one within 14 units
        int displayed = weapons.stationIndex >= 0 ? weapons.stationIndex : weapons.findStationNear(14f);
        // Clearing weaponId makes a return to any station count as a change and restart.
        if (displayed < 0) { weaponId = -1;
return; }
        // Only the active station follows stepIndex, clamped to its last step; a station shown
        // only by proximity plays step 0.
        int index = weapons.stationIndex == displayed
                ? Math.min(weapons.stepIndex, TrainingGround.STATIONS[displayed].steps.length - 1) : 0;
        // A station or attack change starts the attack over at a fixed rest position
        if (displayed != weaponId || index != variant) {
            weaponId = displayed;
            variant = index;
            beginAttack();
        }
        if (dt > 0f) {
            prevElapsed = elapsed;
            elapsed += dt;
            // The move finished its loop, so start it again
            if (elapsed > getDuration()) beginAttack();
            // Run the movement frame
            else applyFrameInputs(Math.min(dt, 1f / 30f));
        }
        // The camera is too close to the player, nothing is shown
        if (world.cameraPosition.distance(player.position.x, player.position.y + 1f, player.position.z) < 4.5f) return;
        render();
    }

    /** Restart the current attack: player back to its start point and a fresh timer */
    private void beginAttack() {
        float[] params = getAnimParams();
        Vector3f spawn = weapons.getPlotPoint(weaponId, params[0], params[1], params[2]);
        // The player spawns 0.02 above the plot point.
        player.resetTo(spawn.x, spawn.y + 0.02f, spawn.z);
        player.yaw = (float) Math.toRadians(params[3]);
        player.pitch = 0f;
        elapsed = 0f;
        cooldownEnd = 0.6f;
        comboCount = 0;
        flashTimer = 0f;
        // Release every key and mouse button the replay may still hold
        for (int key : movementKeys) input.resetKey(key);
        input.setMouseButton(0, false);
        input.setMouseButton(1, false);
        weaponType = resolveWeaponType();
    }

    /** Every GLFW key the demo replay writes, for per-attack input resets. */
    private static final int[] movementKeys = { GLFW_KEY_W, GLFW_KEY_A, GLFW_KEY_S, GLFW_KEY_D,
        GLFW_KEY_SPACE, GLFW_KEY_LEFT_CONTROL, GLFW_KEY_LEFT_SHIFT, GLFW_KEY_LEFT_ALT };

    /** Player start position and facing yaw in degrees per station and attack */
    private float[] getAnimParams() {
        // Each entry is plot x, y, z for getPlotPoint and yaw in degrees; any variant past the
        // listed ones uses the last entry of its station.
        return switch (weaponId) {
            case 0 -> variant == 0 ? new float[] { 20f, 0f, 6.5f, 180f }
                    : variant == 1 ? new float[] { 20f, 0f, 13f, 180f } : new float[] { 20f, 0f, 25f, 180f };
            case 1 -> variant == 0 ? new float[] { 20f, 0f, 5f, 180f }
                    : variant == 1 ? new float[] { 20f, 0f, 4.5f, 180f } : new float[] { 6f, 0f, 29f, 90f };
            case 2 -> new float[] { 20f, 0f, 10f, 180f };
            case 3 -> variant == 0 ? new float[] { 8.8f, 0f, 2f, 180f }
                    : variant == 1 ? new float[] { 20.8f, 0f, 1.2f, 180f } : new float[] { 34f, 0f, 22.2f, 180f };
            case 4 -> variant == 0 ? new float[] { 20f, 0f, 3.5f, 180f }
                    : variant == 1 ? new float[] { 20f, 6f, 18.2f, 180f } : new float[] { 13f, 16f, 24.5f, 137f };
            case 5, 6, 7 -> new float[] { 22.5f, 0f, 7.5f, 180f };
            case 8 -> new float[] { 20f, 0f, 15.4f, 180f };
            case 9 -> new float[] { 24f, 0f, 9f, 180f };
            case 10 -> new float[] { 20f, 0f, 15f, 180f };
            case 11 -> new float[] { 20f, 0f, 13f, 180f };
            case 12 -> new float[] { 20f, 0f, 19.3f, 180f };
            case 13 -> new float[] { 20f, 0f, 18f, 180f };
            case 14 -> variant == 0 ? new float[] { SlotLayout.TAIJI_POINT[0] + 1.5f, 0f, SlotLayout.TAIJI_POINT[1] - 10f, 180f }
                    : new float[] { SlotLayout.COURT_CENTER[0], 0f, SlotLayout.COURT_CENTER[1] - 1.7f, 180f };
            default -> new float[] { 20f, 0f, 7f, 180f };
        };
    }

    /** Full length of the move's loop in seconds */
    private float getDuration() {
        if (weaponId == 0) { 
            return variant == 0 ? 1.3f : variant == 1 ? 1.4f : 1.9f;
        }
        if (weaponId == 1) return variant == 1 ? 2.6f : 1.2f;
        if (weaponId == 2) return 3.1f;
        if (weaponId == 3) return variant == 0 ? 2.1f : variant == 1 ? 3.2f : 1.5f;
        if (weaponId == 4) return variant == 0 ? 2.4f : variant == 1 ? 3.8f : 3.4f;
        // 4.6 s leaves room after the orbit strike at 3.45 s.
        if (weaponId == 9) return 4.6f;
        if (weaponId == 10) return 3.2f;
        if (weaponId == 13) return 3.4f;
        // Stations without an entry loop every 3.0 s. Station 10's 3.2 s matches the elapsed % 3.2
        // of its ultimate.
        return 3.0f;
    }

    /** Weapon the active attack uses: the first of the step's weapons not yet collected */
    private Game.Weapon resolveWeaponType() {
        Attack station = TrainingGround.STATIONS[weaponId];
        Attack.AttackStep step = station.steps[variant];
        if (step.weapons() != null) {
            for (Game.Weapon weapon : step.weapons()) {
                // collectedWeapons holds one bit per Weapon ordinal; Java takes a long shift count
                // modulo 64, so only the first 64 ordinals get their own bit. Away from the active
                // station the first listed weapon is always returned.
                if ((weapons.collectedWeapons & 1L << weapon.ordinal()) == 0 || weapons.stationIndex != weaponId) return weapon;
            }
            // Every listed weapon is collected, so the first one is shown.
            return step.weapons()[0];
        }
        return switch (weaponId) {
            case 4 -> Game.Weapon.GRAPPLE;
            case 8 -> Game.Weapon.SHOTGUN;
            case 9 -> Game.Weapon.FORCE;
            case 10, 13 -> Game.Weapon.GREATAXE;
            default -> station.defaultWeapons != null ? station.defaultWeapons[0] : Game.Weapon.RIFLE;
        };
    }

    /** Pushes a key state into the replay action table. */
    private void setInput(int key, boolean down) { input.setKey(key, down); }

    /** True while the attack is inside [start, end) */
    private boolean inWindow(float start, float end) {
        // Half-open window; a 0.05 s window is only sure to contain a frame when frames are
        // shorter than 0.05 s.
        return elapsed >= start && elapsed < end;
    }

    /** Choreography of the actions being played per plot, in seconds from the attack start */
    private void applyFrameInputs(float dt) {
        boolean w = false;
        boolean space = false;
        boolean ctrl = false;
        boolean shift = false;
        boolean alt = false;
        boolean a = false;
        boolean sKey = false;
        // Replay floor height, used only by the fall restarts below.
        float floorY = 20f;
        switch (weaponId) {
            case 0 -> {
                w = true;
                if (variant == 0) space = inWindow(0.22f, 0.42f);
                else if (variant == 1) ctrl = inWindow(0.2f, 1.2f);
                else space = inWindow(0.2f, 0.42f) || inWindow(0.5f, 0.75f);
            }
            case 1 -> {
                w = true;
                if (variant == 0) shift = inWindow(0.25f, 0.3f);
                else if (variant == 1) { space = inWindow(0.5f, 0.7f) || inWindow(0.95f, 1.15f);
shift = inWindow(0.75f, 0.8f); }
                else shift = inWindow(0.2f, 0.25f);
            }
            case 2 -> { w = inWindow(0.2f, 0.45f);
alt = inWindow(0.3f, 0.35f) || inWindow(1.2f, 1.25f) || inWindow(2.1f, 2.15f);
a = inWindow(1.1f, 1.5f);
sKey = inWindow(2.0f, 2.4f); }
            case 3 -> {
                w = true;
                if (variant == 0) space = inWindow(0.15f, 0.2f);
                else if (variant == 1) {
                    // Each lunge past 0.3 s presses SPACE again to chain; comboCount caps the
                    // chain at 4 per loop and is reset in beginAttack. Yaw swings 0.35 rad either
                    // side of pi.
                    boolean lunge = player.lunging && player.lungeTime > 0.3f && comboCount < 4;
                    space = inWindow(0.35f, 0.4f) || lunge;
                    if (lunge) { comboCount++;
player.yaw = (float) Math.PI + (player.lungeDir == 1 ? -0.35f : 0.35f); }
                } else space = inWindow(0.13f, 0.35f);
            }
            case 4 -> updateGrapple();
            case 11 -> w = inWindow(0.1f, 1.0f);
            case 13 -> ctrl = inWindow(0.1f, 1.0f) || inWindow(1.75f, 1.85f);
            case 14 -> w = variant == 0 && inWindow(0.1f, 0.9f);
            default -> {
            }
        }
        // The grapple stage sets its own keys, so keep those
        if (weaponId == 4) { w = input.isDown(GLFW_KEY_W);
space = input.isDown(GLFW_KEY_SPACE); }
        setInput(GLFW_KEY_W, w);
        setInput(GLFW_KEY_SPACE, space);
        setInput(GLFW_KEY_LEFT_CONTROL, ctrl);
        setInput(GLFW_KEY_LEFT_SHIFT, shift);
        setInput(GLFW_KEY_LEFT_ALT, alt);
        setInput(GLFW_KEY_A, a);
        setInput(GLFW_KEY_S, sKey);
        // Skill shots and orbit weapons aim at their target so the effect aims correctly
        aimAtTarget();
        // Advance the player movement model
        player.tick(dt, input, world.world, sharedContext);
        player.brokenBlocks.clear();
        input.endFrame();
        // The attack is restarted when the player falls through the floor
        if (player.position.y < floorY - 1.5f && weaponId != 4) beginAttack();
        if (player.position.y < floorY - 4f) beginAttack();
        // Per-station ability effects layered on top of the weapon's attack
        updateAbilities(dt);
    }

    /** Grapple station stages: jump stones, updraft, and hook pulls. */
    private void updateGrapple() {
        boolean w;
        boolean space = false;
        if (variant == 0) {
            // Jump stones launch the player when it stands on them
            w = elapsed < 0.6f;
            for (BlockEntity block : world.world.blockEntities) {
                if (block.type() != BlockEntity.ObjectType.JUMP_STONE) continue;
                if (Math.hypot(player.position.x - block.x(), player.position.z - block.z()) < block.radius()
                        && Math.abs(player.position.y - block.y()) < 0.7f && player.onGround) {
                    float[] dest = block.launchTarget(32f);
                    player.launchTo(dest[0], dest[1], dest[2]);
                }
            }
        } else if (variant == 1) {
            w = elapsed < 0.22f;
            for (BlockEntity block : world.world.blockEntities) {
                if (block.type() != BlockEntity.ObjectType.UPDRAFT) continue;
                float dx = player.position.x - block.x();
                float dz = player.position.z - block.z();
                if (dx * dx + dz * dz > block.radius() * block.radius() || player.position.y > block.top()) continue;
                // Lift is 6 at the column top and up to 20 at its base. With base 20, top 40 and
                // the player at 25: 6 + 14 * 15/20 = 16.5. The height is floored at 1 so a flat
                // column cannot divide by zero.
                float lift = 6f + 14f * Math.clamp((block.top() - player.position.y)
                        / Math.max(1f, block.top() - block.y()), 0f, 1f);
                // Upward speed grows by a fixed step per tick, not scaled by dt, up to the lift,
                // and is never lowered when already faster.
                if (player.velocity.y < lift) player.velocity.y = Math.min(lift,
                        player.velocity.y + 1.2833333f);
                // Abilities are refilled on every tick spent inside a column.
                player.resetAbilities();
            }
            // Above 36.6 the player turns to yaw -pi/2 and walks forward.
            if (player.position.y > 36.6f) { player.yaw = -1.5707964f;
w = true; }
        } else {
            Vector3f start = weapons.getPlotPoint(4, 20.5f, 16.9f, 32f);
            Vector3f end = weapons.getPlotPoint(4, 31.5f, 13.4f, 36f);
            w = elapsed < 0.3f;
            space = inWindow(0.12f, 0.18f);
            // These 0.02 s windows call start or stop on every frame that lands inside them.
            if (inWindow(0.3f, 0.32f)) player.startPull(start.x, start.y, start.z);
            // pulling is forced on only while the pull knockback lasts and before 0.75 s.
            player.pulling = player.knockedBack && elapsed < 0.75f;
            if (inWindow(1.05f, 1.07f)) player.stopPull();
            if (inWindow(1.35f, 1.37f)) player.startPull(end.x, end.y, end.z);
            if (inWindow(1.95f, 1.97f)) player.stopPull();
        }
        setInput(GLFW_KEY_W, w);
        setInput(GLFW_KEY_SPACE, space);
    }

    /** Point the player's look direction at the move's target when the move fires one */
    private void aimAtTarget() {
        Vector3f eye = player.getEyePosition(new Vector3f());
        Vector3f target = null;
        switch (weaponId) {
            // Beam aims at one marker
            case 5, 6, 7 -> target = weapons.getPlotPoint(weaponId, 20f, 1.2f, 19f);
            case 9 -> target = resolveAimPoint();
            default -> {
            }
        }
        if (target == null) return;
        Vector3f dir = target.sub(eye).normalize();
        // Yaw 0 faces -Z, matching the forward vector in computeOrbitPosition; an upward target
        // gives a negative pitch. The clamp keeps asin defined if rounding pushes y past 1.
        player.yaw = (float) Math.atan2(dir.x, -dir.z);
        player.pitch = (float) -Math.asin(Math.clamp(dir.y, -1f, 1f));
    }

    /** Per-station ability beats layered on top of the weapon's move */
    private void updateAbilities(float dt) {
        flashTimer = Math.max(0f, flashTimer - dt);
        // flash fades from 1 to 0 in 0.25 s; the trail timer lasts 0.12 s and its width shrinks
        // with it.
        flash = Math.max(0f, flash - dt * 4f);
        switch (weaponId) {
            case 5, 6, 7 -> {
                // Beam fires every 0.9 s and leaves a short trail to its marker
                if (elapsed >= cooldownEnd) { cooldownEnd = elapsed + 0.9f;
player.animator.fire(); flashTimer = 0.12f;
                flash = 1f;
                trailPoint.set(weapons.getPlotPoint(weaponId, 20f, 1.3f, 19f)); }
            }
            case 8, 12, 14 -> {
                // break leaves the switch: station 14's first attack has no ability beat.
                if (weaponId == 14 && variant == 0) break;
                if (isCharged()) {
                    if (elapsed >= cooldownEnd) { cooldownEnd = elapsed + 1.6f;
player.animator.fire();
                    Vector3f burst = weapons.getPlotPoint(weaponId, 20f, 0.2f, 18f);
                    world.particles.burst(burst.x, burst.y, burst.z, 30, 7f, 0.5f, 0.12f, 0x7AE8FF, 1f, 4f); }
                } else if (elapsed >= cooldownEnd) {
                    // An uncharged shot repeats every 1.1 s on station 8 and every 0.8 s on 12 and
                    // 14.
                    cooldownEnd = elapsed + (weaponId == 8 ? 1.1f : 0.8f);
                    player.animator.flags |= 2;
                    if (weaponId != 8) {
                        Vector3f eject = weaponId == 12
                                ? weapons.getPlotPoint(12, 20f, 0.95f, 21f)
                                : weapons.getPlotPoint(14, SlotLayout.COURT_CENTER[0], 0.95f, SlotLayout.COURT_CENTER[1]);
                        world.particles.burst(eject.x, eject.y, eject.z, 12, 4f, 0.35f, 0.05f, 0xFFC060, 1f, 8f);
                    }
                }
            }
            case 9 -> {
                // Fire at 3.0 s, then a burst at the strike point at 3.45 s
                if (elapsed >= 3.00f && prevElapsed < 3.00f) player.animator.fire();
                if (elapsed >= 3.45f && prevElapsed < 3.45f) {
                    Vector3f burst = weapons.getPlotPoint(9, 20f, 1.2f, 35f);
                    world.particles.burst(burst.x, burst.y, burst.z, 26, 6f, 0.6f, 0.12f, 0x7AE8FF, 1f, 4f);
                }
            }
            default -> {
            }
        }
    }

    /** True when the current attack step is a charged one */
    private boolean isCharged() {
        Attack.AttackStep step = TrainingGround.STATIONS[weaponId].steps[variant];
        return step.flag() == Attack.AttackFlag.CHARGED;
    }

    /** World position of the orbiting swords over time, or null once they have struck */
    private Vector3f computeOrbitPosition(Vector3f out) {
        float[] keyRect = SlotLayout.PANEL_RECTS[2];
        Vector3f key = weapons.getPlotPoint(9, keyRect[0], keyRect[1], keyRect[2]);
        Vector3f head = player.getEyePosition(new Vector3f());
        // Hover point: 2.2 above the eye and 5 ahead along the player's yaw.
        Vector3f out_ = new Vector3f(head).add(0f, 2.2f, 0f).fma(5f, new Vector3f(
                (float) Math.sin(player.yaw), 0f, -(float) Math.cos(player.yaw)));
        Vector3f strike = weapons.getPlotPoint(9, 20f, 1.2f, 35f);
        // Until 1.10 s the swords stay at the key point with a 0.05 bob; after 3.45 s the method
        // returns null, which resolveAimPoint and render both handle.
        if (elapsed < 1.10f) return out.set(key).add(0f, (float) Math.sin(elapsed * 20f) * 0.05f, 0f);
        if (elapsed < 2.30f) { // Swords move from their rest point to in front of the player
            return out.set(key).lerp(out_, Easing.smooth01((elapsed - 1.10f) / 1.20f));
        }
        if (elapsed < 3.00f) { // The swords hover, bobbing
            return out.set(out_).add(0f, (float) Math.sin(elapsed * 5f) * 0.20f, 0f);
        }
        if (elapsed < 3.45f) { // They move to the strike point
            return out.set(out_).lerp(strike, KillFeed.easeIn((elapsed - 3.00f) / 0.45f));
        }
        return null;
    }

    /** Strike point the player aims at on station 9 */
    private Vector3f resolveAimPoint() {
        Vector3f p = computeOrbitPosition(aimPoint);
        // The orbit result is copied because aimAtTarget subtracts the eye from the target in
        // place, which would otherwise overwrite aimPoint.
        return p == null ? weapons.getPlotPoint(9, 20f, 1.2f, 35f) : new Vector3f(p);
    }

    /** Draw the player model, the weapon, and the resolved effects */
    private void render() {
        CameraDelta dt = player.animator;
        // Charge progress of a charged attack
        dt.opacity = isCharged() ? Math.clamp(1f - (cooldownEnd - elapsed) / (weaponId == 8 ? 1.4f : 0.8f), 0f, 1f) : 0f;
        model.state.superCharge = player.chargeTime;
        dt.packedBits = CameraDelta.encodeCamera(player, 0);
        dt.applyTo(model.state);
        // Movement state of the stand-in player
        model.state.position.set(player.position);
        model.state.velocity.set(player.velocity);
        model.state.yaw = player.yaw;
        model.state.pitch = player.pitch;
        model.state.grounded = player.onGround;
        model.state.crouching = player.crouchedDown;
        model.state.sliding = player.sliding;
        model.state.slam = player.crouching;
        model.state.dashing = player.dashTimer > 0f;
        model.state.knockedBack = player.knockedBack;
        model.state.hookRope = player.pulling;
        model.state.hookAnchor.set(player.pullTarget);
        model.state.sprinting = false;
        model.state.mantling = false;
        model.state.scale = 1f;
        model.state.gripOffset = weaponType.grip;
        // Pose the body for the resolved weapon
        world.poseAnimator.apply(PASS_MAIN, model.state, weaponType, model);
        // Clear ability poses
        model.state.abilityActive = false;
        model.state.action = 0;
        model.state.ultimatePose = 0;
        // Station 10 shows the selected ultimate
        if (weaponId == 10) { model.state.ultimateTime = elapsed % 3.2f;
// This switch expression has no default, so each new ult value needs its own case here before it
// compiles.
model.state.ultimatePose = switch (world.localHero().ult) {
            case ORBITAL -> 1;
            case OVERDRIVE -> 2;
            case SINGULARITY -> 3;
            case TITAN -> 4;
            case MIRAGE -> 5;
            case BLIZZARD -> 6;
            case FOLKVANGR -> 7;
        }; }
        if (player.landingSpeed > 0f) { model.state.landed = true;
model.state.landImpact = player.landingSpeed; }
        // Advance the model animation
        if (world.frameDelta > 0f) model.update(world.frameDelta, world.renderer.environment());
        // Boxes the draw emits after this mark are pulled out and removed from the geometry, then
        // redrawn as glowing boxes by renderParticles.
        int simulationStart = world.blockBatch.getCount();
        world.robotPool.current().renderWithTint(
            model, null, Game.WHITE_TINT, weaponType.color,
            false, player.chargeTime, model.state.dashing ? 1f : 0f, world.time);
        world.poseAnimator.finish(model, PASS_MAIN, weaponType, null);
        float[] points = world.blockBatch.copyRecords(simulationStart);
        world.blockBatch.setCount(simulationStart);
        renderParticles(points, 1f);
        Vector3f eyePos = new Vector3f();
        model.getBonePosition(1, eyePos);
        // Grapple line from the model to the pull target
        if (player.knockedBack) world.blockBatch.addSegmentDefault(eyePos.x, eyePos.y, eyePos.z,
                player.pullTarget.x, player.pullTarget.y, player.pullTarget.z, 0.05f, 0.6f, 1f, 1f, 1f);
        // Beam trail while the flash timer runs
        if (flashTimer > 0f) world.blockBatch.addSegmentDefault(eyePos.x, eyePos.y, eyePos.z,
                trailPoint.x, trailPoint.y, trailPoint.z, 0.035f * flashTimer / 0.12f, 0.7f, 1f, 1f, 1f);
        // Station 9: the swords and their energy lines
        if (weaponId == 9) {
            Vector3f orbit = computeOrbitPosition(aimPoint);
            if (orbit != null) {
                renderBurst(orbit);
                // The lines show only while the swords travel and hover, from 1.1 to 3.0 s.
                if (elapsed > 1.1f && elapsed < 3.0f) { // Wavering lines between the model and the swords
                    float wobble = (float)Math.sin(world.time * 17f) * 0.15f;
                    world.blockBatch.addSegmentDefault(eyePos.x, eyePos.y, eyePos.z, orbit.x + wobble, orbit.y, orbit.z,
                            0.05f, 0.45f, 1f, 0.8f, 1f);
                    world.blockBatch.addSegmentDefault(eyePos.x, eyePos.y + 0.1f, eyePos.z, orbit.x, orbit.y + wobble, orbit.z - wobble,
                            0.035f, 0.9f, 0.6f, 1f, 1f);
                }
            }
        }
        // Light around the player
        SparkField.queueTintedPoint(player.position.x, player.position.y + 1.1f,
                player.position.z, 4.5f, 0x7AF0FF, 0.9f);
        // Occasional sparks around the player
        if (world.random.nextFloat() < 0.25f)
            world.particles.spawn(player.position.x + (world.random.nextFloat() - 0.5f) * 0.8f, player.position.y + world.random.nextFloat() * 1.8f,
                player.position.z + (world.random.nextFloat() - 0.5f) * 0.8f, 0f, 0.8f, 0f, 0.6f, 0.06f, 0x9AF6FF, 1f, -0.5f, 0f);
    }

    /** Draw the collected boxes with a flickering glow and an outline */
    private void renderParticles(float[] items, float visibility) {
        // Base flicker runs from 0.78 to 0.94, and on about 2 % of frames drops a further 0.30.
        float flicker = 0.86f + 0.08f * (float) Math.sin(world.time * 23f)
                + (world.random.nextFloat() < 0.02f ? -0.30f : 0f);
        // Each box is a record of 17 floats; a partial record at the end is skipped. Sizes are
        // shrunk to 96 %.
        for (int index = 0; index + 17 <= items.length; index += 17) {
            float wave = 0.72f + 0.28f * (0.5f + 0.5f * (float) Math.sin(
                    items[index + 1] * 7f - world.time * 5f));
            float strength = flicker * wave * visibility;
            world.blockBatch.addBoxTextured(
                items[index], items[index + 1], items[index + 2],
                items[index + 3] * 0.96f, items[index + 4] * 0.96f, items[index + 5] * 0.96f,
                items[index + 6], items[index + 7], items[index + 8],
                0.45f * strength, 0.92f * strength, strength, 0.75f, -1, -1, -1, -1);
        }
        world.outlines.appendRecords(
            items, 0.045f, 0.04f, 1f, 0.82f, 0.36f, 1f);
    }

    /** Draw the ring of boxes around the sword position */
    private void renderBurst(Vector3f center) {
        int burstStart = world.blockBatch.getCount();
        for (int index = 0; index < 9; index++) {
            // Boxes sit 2.4 rad apart and turn at 0.6 rad/s; heights cycle -0.4, 0, 0.4. Box 0 is
            // the larger one at the centre.
            float angle = index * 2.4f + world.time * 0.6f;
            float vertical = (index % 3 - 1) * 0.5f;
            float radius = index == 0 ? 0f : 0.9f;
            world.blockBatch.addBox(
                center.x + (float) Math.cos(angle) * radius,
                center.y + vertical * 0.8f,
                center.z + (float) Math.sin(angle) * radius,
                index == 0 ? 1.6f : 0.9f, index == 0 ? 1.2f : 0.8f, index == 0 ? 1.6f : 0.9f,
                angle, 1f, 1f, 1f, 0f);
        }
        float[] points = world.blockBatch.copyRecords(burstStart);
        world.blockBatch.setCount(burstStart);
        renderParticles(points, 1f);
    }

    /** Brokk with the greataxe at a fixed spot, turning to face and swinging at a nearby player */
    private void updateAxe(float dt) {
        float cx = SlotLayout.buttonX(world.world);
        float cz = SlotLayout.buttonY(world.world);
        Vector3f at = new Vector3f(cx + SlotLayout.ICON_OFFSET[0], 20f + SlotLayout.ICON_OFFSET[1], cz + SlotLayout.ICON_OFFSET[2]);
        // Beyond 140 units Brokk is neither posed, drawn nor cloth-simulated.
        if (world.cameraPosition.distance(at) > 140f) return; // Too far from the camera
        Pose.CameraPose cam = axeModel.state;
        cam.reset(); cam.position.set(at);
        cam.velocity.zero();
        cam.grounded = true;
        cam.sprinting = false; cam.hookRope = false; cam.knockedBack = false; cam.slam = false; cam.dashing = false; cam.sliding = false; cam.crouching = false;
        cam.scale = 1f;
        // Face the player. Swing when the player gets close
        Vector3f player = world.localPlayer.position;
        float dx = player.x - at.x;
        float dz = player.z - at.z;
        float distance2d = (float) Math.hypot(dx, dz);
        boolean inRange = distance2d < 8f;
        // The swing starts only when the player enters the 8-unit range, runs for 2.4 s, then
        // rests at -1 until the next entry.
        if (inRange && !axeInRange) axeSwingTime = 0f;
        axeInRange = inRange;
        // Past 16 units Brokk turns back to yaw 0.
        float want = distance2d < 16f ? (float)Math.atan2(dx, -dz) : 0f;
        // atan2 of sine and cosine wraps the difference into (-pi, pi], so Brokk turns the short
        // way. At dt 1/60 each frame closes 5 % of the remaining angle.
        float d = (float)Math.atan2(Math.sin(want - cam.yaw), Math.cos(want - cam.yaw));
        cam.yaw += d * Math.min(1f, dt * 3f);
        cam.pitch = distance2d < 16f ? -0.10f : 0.05f;
        if (axeSwingTime >= 0f) axeSwingTime += dt;
        if (axeSwingTime > 2.4f) axeSwingTime = -1f;
        cam.action = axeSwingTime >= 0f ? 1 : 0;
        cam.gripOffset = Game.Weapon.GREATAXE.grip;
        // Drive the actual Brokk model's bones
        world.poseAnimator.apply(PASS_AXE, cam, Game.Weapon.GREATAXE, axeModel);
        cam.abilityActive = false; cam.ultimatePose = 0;
        if (dt > 0f) axeModel.update(dt, world.renderer.environment());
        Hero shape = Hero.BROKK;
        world.robotPool.current().renderWithTint(
            axeModel, shape, new float[] { 0.9f, 0.9f, 0.95f },
            0xFFC060, false, 0f, 0f, world.time);
        world.poseAnimator.finish(axeModel, PASS_AXE, Game.Weapon.GREATAXE, null);
        // Cloth of the Brokk model
        if (axeMesh == null) axeMesh = new RopeSim(shape.getBaseRig(), shape.buildMesh());
        SkinDraw.apply(axeMesh.settings, shape, 1);
        if (world.clothRenderer().enabled) {
            // The cloth steps only when time advances but is submitted every frame it is enabled.
            if (dt > 0f) axeMesh.simulate(dt, axeModel.skeleton, world.renderer.environment(), cam.velocity, CraftRenderer.LIGHT_DIR);
            world.clothRenderer().enqueue(axeMesh);
        }
    }
}
