/*
 * Bundles six effect subsystems and drives them through per-frame phases: update and lateUpdate
 * advance them with dt, while refresh and renderOverlay push their visuals and screen
 * post-effects. Small query methods combine the subsystems' state for callers. Hit actions and
 * network actions are turned into orbit, skip or glory moves here; when hosting, spawnAttack both
 * starts a glory move locally and sends an ACTION_SPAWN packet whose fields match what dispatch
 * reads. A test harness, active only when the cragnarok.spectacleTest property is set, rewrites
 * input on each playing frame and spawns enemies and edits terrain on a frame-phase schedule.
 * stepCount, suppressUntilFrame, spectacleFocus and spectacleForward carry harness state between
 * frames, and spectacleFocus also feeds the debug camera that computeView uses.
 */
package org.example.hud;

import org.example.audio.Effects;
import org.example.cloth.Pose;
import org.example.portmap.PacketCodec;
import org.example.render.Canvas;
import org.example.render.PostProcessor2;
import org.example.terrain.World;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

/**
 * Coordinates spectacle effects across FatigueTracker, ShockwaveSystem,
 * Trajectories, GloryMoves, DodgeSystem and ComboSystem, and hosts a
 * system-property driven test harness with its own debug camera.
 */
final class SpectacleController {
    /**
     * Action codes routed by dispatch; ACTION_SPAWN is also the first int of the packet
     * spawnAttack sends, so both ends must agree on these values.
     */
    static final int ACTION_PATROL = 40;
    static final int ACTION_SPAWN = 41;
    static final int ACTION_STRIKE = 42;
    static final int ACTION_SET_FLAG = 43;
    /**
     * Boolean.getBoolean is true only when the system property equals true, ignoring case; it
     * gates the harness console output.
     */
    static final boolean LOG_ENABLED = Boolean.getBoolean("cragnarok.spectacleLog");

    final Game game;
    final FatigueTracker camera;
    final ShockwaveSystem shockwaves;
    final Trajectories meleeSystem;
    final GloryMoves attackSystem;
    final DodgeSystem dodgeSystem;
    final ComboSystem comboSystem;

    int timer;
    /**
     * Counts down frames of the inverted-colour effect; slowMoActive records that this class set
     * PostProcessor2.invert, so it is switched back off exactly once.
     */
    private int slowMoFrames;
    private boolean slowMoActive;

    SpectacleController(Game game) {
        this.game = game;
        this.camera = new FatigueTracker(game);
        this.shockwaves = new ShockwaveSystem(game);
        this.meleeSystem = new Trajectories(game);
        this.attackSystem = new GloryMoves(game);
        this.dodgeSystem = new DodgeSystem(game);
        this.comboSystem = new ComboSystem(game);
    }

    void reset() {
        shockwaves.reset();
        meleeSystem.clear();
        attackSystem.reset();
        dodgeSystem.reset();
        comboSystem.reset();
        timer = 0;
    }

    /**
     * Resets the FatigueTracker on its own; reset() leaves it untouched.
     */
    void tickCamera() {
        camera.reset();
    }

    /**
     * The FatigueTracker recovers by game.frameDelta, while every other subsystem advances by the
     * dt passed in; combo effects are updated right after combo state.
     */
    void update(float dt) {
        camera.recover(game.frameDelta);
        attackSystem.tick(dt);
        meleeSystem.advanceSkips(dt);
        shockwaves.update(dt);
        dodgeSystem.tick(dt);
        comboSystem.update(dt);
        comboSystem.updateEffects(dt);
    }

    void lateUpdate(float dt) {
        meleeSystem.update(dt);
        attackSystem.applyStomp(dt);
        dodgeSystem.lateTick(dt);
    }

    /**
     * Positions are applied before any rendering. The combo frame opened here is closed by
     * renderOverlay through endFrame, and the shared particle emitter is handed to the melee,
     * glory, dodge and combo systems.
     */
    void refresh() {
        meleeSystem.applyPositions();
        attackSystem.renderTick();
        comboSystem.beginFrame();
        shockwaves.render();
        meleeSystem.render(game.particleEmitter);
        attackSystem.render(game.particleEmitter);
        dodgeSystem.setSource(game.particleEmitter);
        comboSystem.setSource(game.particleEmitter);
    }

    void triggerSlowMo() {
        // Slow-mo is skipped when flashing is reduced, when screen shake is 0.05 or below, or when
        // the camera speed factor is below 0.7.
        if (game.settings.hud.reduceFlashing || game.settings.shake <= 0.05f || camera.getSpeedFactor() < 0.7f) return;
        // Arms a two-frame countdown that renderOverlay consumes; a second trigger while it runs
        // restarts it at 2 rather than extending it.
        slowMoFrames = 2;
    }

    void renderOverlay() {
        comboSystem.endFrame();

        // Projects the weapon renderer's last position into 0..1 screen space so the dodge blob
        // sits over it.
        float dodge = dodgeSystem.strength();
        if (dodge > 0.0f && game.state != Game.GameState.MENU) {
            WeaponRenderer handRenderer = game.weaponRenderer;
            // Depth is clamped to at least 0.1 so positions at or behind the camera plane neither
            // divide by zero nor flip sign.
            float depth = Math.max(0.1f, -handRenderer.lastZ);
            // Tangent of a 31 degree half-angle, used as the vertical scale; the horizontal scale
            // multiplies it by the aspect ratio, with height clamped to 1. Example: lastX 0.3 and
            // lastZ -2 at 16:9 give ndcX = 0.15 / (0.601 * 1.778) ≈ 0.14, so screenX ≈ 0.57.
            float vFov = (float)Math.tan(Math.toRadians(31.0));
            float aspect = (float)game.width / (float)Math.max(1, game.height);
            float ndcX = handRenderer.lastX / depth / (vFov * aspect);
            float ndcY = handRenderer.lastY / depth / vFov;
            float screenX = 0.5f + ndcX * 0.5f;
            float screenY = 0.5f + ndcY * 0.5f;
            // At zero strength the scaled arguments are 0.1 and 0.4, and at full strength 0.24 and
            // 1.0. Haze grows with the square of strength, so strength 0.5 asks for 0.0875, and it
            // never lowers a haze that is already higher.
            PostProcessor2.addBlob(screenX, screenY, 0.1f + 0.14f * dodge, 0.4f + 0.6f * dodge, 0, 0.4f);
            PostProcessor2.haze = Math.max(PostProcessor2.haze, 0.35f * dodge * dodge);
            float[] tint = PostProcessor2.tint;
            // The tint is only overwritten when its current alpha is below this dodge's target, so
            // a stronger tint set elsewhere survives.
            if (tint[3] < 0.05f * dodge) {
                tint[0] = 1.2f; tint[1] = 1.05f; tint[2] = 0.75f;
                tint[3] = 0.05f * dodge;
            }
        }

        // invert stays at 1 while frames remain. The countdown only drops on frames with a
        // positive frameDelta, so paused frames keep it, and the else branch clears invert once
        // after the last counted frame.
        if (slowMoFrames > 0) {
            PostProcessor2.invert = 1.0f;
            slowMoActive = true;
            if (game.frameDelta > 0.0f) slowMoFrames--;
        } else if (slowMoActive) {
            PostProcessor2.invert = 0.0f;
            slowMoActive = false;
        }
    }

    boolean canBeHit(Enemy e) {
        // True when either a glory body or a melee track holds the enemy.
        return attackSystem.hasActiveBody(e) || meleeSystem.isTracked(e);
    }

    void queueAttack(int hitKind, Pose.CameraPose focusRig) {
        attackSystem.fillCameraPose(hitKind, focusRig);
    }

    boolean isBusy() {
        return attackSystem.needsRecovery() || comboSystem.isActive();
    }

    float getSpeedScale() {
        // Product of the dodge cape amount and the combo scale, so either one being zero yields
        // zero.
        return dodgeSystem.getCapeAmount() * comboSystem.getScale();
    }

    float getCharge() {
        return comboSystem.getCharge();
    }

    void setSource(Canvas overlayCanvas) {
        comboSystem.setSource(overlayCanvas);
    }

    /**
     * Pick the camera override for the current frame. While a test script runs,
     * the debug look mode (CAMERA_MODE) wins; otherwise the glory attack camera.
     */
    float[] computeView(Vector3f camPos, float yaw, float pitch) {
        // buildCameraPose returns null when cragnarok.spectacleCam is unset or before a harness
        // mode has set spectacleFocus; the glory camera override is used then.
        float[] look = TEST_SCRIPT != null ? buildCameraPose() : null;
        return look != null ? look : attackSystem.cameraOverride(camPos, yaw, pitch);
    }

    boolean isOverriding() {
        // Rebuilds the debug pose on each call just to test it for null while the harness is
        // active.
        return attackSystem.isCameraBlending()
            || TEST_SCRIPT != null && buildCameraPose() != null;
    }

    static int extractKind(int action) {
        // Reads bits 4 to 7: action 0x35 gives 3, and 42 (0x2A) gives 2.
        return action >>> 4 & 0xF;
    }

    /**
     * Start the finisher encoded in bits 4-7 of the action on a struck enemy:
     * kind 1 orbits, kind 2 skips, any other kind starts a glory move or
     * updates the one already running on that enemy.
     */
    boolean applyHitAction(Enemy e, int action) {
        int kind = extractKind(action);
        // Kind 0 means no finisher: nothing is spawned or played, and the caller gets false.
        if (kind == 0) return false;
        Vector3f vel = new Vector3f(e.velocity);
        // A near-zero velocity is replaced by straight up before normalizing, since normalizing a
        // zero vector yields NaN components.
        if (vel.lengthSquared() < 1.0e-6f) vel.set(0, 1, 0);
        vel.normalize();
        switch (kind) {
            case 1:
                meleeSystem.addOrbit(e, new Vector3f(e.position), vel);
                break;
            case 2:
                meleeSystem.addSkip(e, new Vector3f(e.position), vel, !game.isPaused());
                break;
            default:
                GloryMoves.GloryBody existing = attackSystem.findBody(e);
                if (existing == null) {
                    Vector3f focus = new Vector3f(e.position);
                    // Glory needs a horizontal direction; with the upward fallback the flat vector
                    // is zero, so it becomes +Z.
                    Vector3f flat = new Vector3f(vel.x, 0.0f, vel.z);
                    if (flat.lengthSquared() < 1.0e-6f) flat.set(0, 0, 1);
                    flat.normalize();
                    // fma updates focus in place, so stance and focus are the same vector: the
                    // enemy position stepped 2 units back along flat.
                    Vector3f stance = focus.fma(-2.0f, flat);
                    attackSystem.startGlory(kind, -1, e, e.position, new Vector3f(flat), stance);
                } else {
                    // An enemy already in a glory move only has its move replaced; no second body
                    // is started.
                    existing.move = kind;
                }
                break;
        }
        // The burst and kill sound follow every nonzero kind.
        game.particles.spawnBurst(e.position.x, e.position.y, e.position.z, 10, 6.0f, 0.35f, 0.2f, 0xffd070, 1.0f, 0.0f);
        game.playSound(Effects.SoundEvent.KILL, e.position, 0.6f, 1.0f);
        return true;
    }

    int spawnAttack(Enemy e, int owner, Vector3f launchOrigin) {
        Hero hero;
        Game.Weapon weapon;
        Vector3f stance;
        // Hero, weapon and stance come from the focused unit when there is one, otherwise from the
        // local player and the selected weapon.
        if (game.focusedUnit != null) {
            hero = Hero.fromIndex(game.focusedUnit.heroSlot);
            weapon = Game.Weapon.byIndex(game.focusedUnit.weaponIndex);
            stance = new Vector3f(game.focusedUnit.position);
        } else {
            hero = game.localHero();
            weapon = game.selectedWeapon;
            stance = new Vector3f(game.player.position);
        }
        // Horizontal direction from stance to enemy. It falls back to launchOrigin-to-enemy, then
        // to +Z, when the enemy stands on the reference point.
        Vector3f away = new Vector3f(e.position).sub(stance).setComponent(1, 0.0f);
        if (away.lengthSquared() < 0.0001f) away.set(new Vector3f(e.position).sub(launchOrigin).setComponent(1, 0.0f));
        if (away.lengthSquared() < 0.0001f) away.set(0, 0, 1);
        away.normalize();
        int kind = attackSystem.chooseMove(e, owner, hero, weapon, e.position, away, stance);
        // Only bodies started here are marked owned; dispatch and pushAway do not set this flag.
        attackSystem.startGlory(kind, owner, e, e.position, away, stance).owned = true;
        // The fields match what the ACTION_SPAWN case in dispatch reads. Kind rides in the y slot
        // because away.y is zero after flattening, and the serial id travels as a float, which
        // holds integers exactly only up to 2^24.
        if (game.isHosting())
            game.battle.sendPacketTo(game.focusedUnit == null ? null : game.focusedUnit.input,
                 new PacketCodec.PacketWriter(80)
                     .writeInt(ACTION_SPAWN)
                     .writeInt(owner + 1)
                     .writeVector3f(e.position)
                     .writeVector3f(new Vector3f(away.x, kind, away.z))
                     .writeFloat((float)e.serialId));
        return kind;
    }

    void pushAway(Enemy e) {
        // Uses the same direction fallback as spawnAttack, but measured only from the local
        // player, with the move owned by the local player id.
        Vector3f away = new Vector3f(e.position).sub(game.player.position).setComponent(1, 0.0f);
        if (away.lengthSquared() < 0.0001f) away.set(0, 0, 1);
        away.normalize();
        int kind = attackSystem.chooseMove(e, game.localPlayerId(), game.localHero(), game.selectedWeapon, e.position, away, game.player.position);
        attackSystem.startGlory(kind, game.localPlayerId(), e, e.position, away, new Vector3f(game.player.position));
    }

    void dispatch(int action, int ownerSlot, Vector3f origin, Vector3f immutable, float param) {
        switch (action) {
            case ACTION_PATROL:
                dodgeSystem.update(ownerSlot, origin, immutable, param);
                break;
            case ACTION_SPAWN:
                // Kind and serial id are rounded back from float fields. With duplicate serial ids
                // the last match in the list wins, and a missing enemy or a kind outside 1 to
                // MOVE_NAMES.length - 1 drops the action.
                int kind = Math.round(immutable.y);
                int serialId = Math.round(param);
                Enemy target = null;
                for (Enemy enemy : game.enemies) {
                    if (enemy.serialId == serialId) target = enemy;
                }
                if (target == null || kind <= 0 || kind >= GloryMoves.MOVE_NAMES.length) return;
                RemotePlayer owner = game.battle != null ? game.battle.getPlayer(ownerSlot) : null;
                // Without a known remote owner, the stance is placed 2 units behind origin along
                // the flattened direction.
                Vector3f stance = owner != null ? new Vector3f(owner.position) : new Vector3f(origin).fma(-2.0f, new Vector3f(immutable.x, 0.0f, immutable.z));
                attackSystem.startGlory(kind, ownerSlot, target, origin, new Vector3f(immutable.x, 0.0f, immutable.z), stance);
                break;
            case ACTION_STRIKE:
                comboSystem.recordHit(ownerSlot, origin, immutable, param);
                break;
            case ACTION_SET_FLAG:
                // A param above 0.5 reads as true.
                comboSystem.setActive(ownerSlot, param > 0.5f);
                break;
        }
    }

    /**
     * Read once at class load; null disables the harness, computeView's debug pose and the test
     * branch of isOverriding.
     */
    static final String TEST_SCRIPT = System.getProperty("cragnarok.spectacleTest");
    /**
     * stepCount numbers harness scenes; suppressUntilFrame, -1 when unset, holds F down until that
     * frame; nextShotFrame spaces the crowd-scene shots.
     */
    private int stepCount;
    private int suppressUntilFrame = -1;
    private int nextShotFrame;

    boolean runTestScript() {
        // Script-driven harness selected by the cragnarok.spectacleTest property ("mode[,period]")
               if (TEST_SCRIPT == null || game.state != Game.GameState.PLAYING || game.isPaused()) return false;
               if (LOG_ENABLED && game.frameCount % 10 == 0)
                       System.out.println("spectacleTest frame " + game.frameCount + " player " + game.player.position + " vel " + game.player.velocity);
               // The property is split on each call; a period that is not an integer throws, and a
               // period of 0 makes the modulo below throw.
               String[] parts = TEST_SCRIPT.split(",");
               String mode = parts[0].trim();
        int period = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 240;
        // GLFW key codes: W, A, S, D, space, left shift, left alt, X
        for (int key : new int[] { GLFW.GLFW_KEY_W, GLFW.GLFW_KEY_A, GLFW.GLFW_KEY_S, GLFW.GLFW_KEY_D, GLFW.GLFW_KEY_SPACE, GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_KEY_LEFT_ALT, GLFW.GLFW_KEY_X })
            game.input.setKey(key, false);
        // Together with the keys released just above, the mouse buttons and mouse motion are
        // cleared each frame, so input stays down only on frames where a branch below sets it
        // again.
        game.input.setMouseButton(0, false);
        game.input.setMouseButton(1, false);
        game.input.mouseDeltaX = game.input.mouseDeltaY = 0.0f;
        // Example: period 240 and frame 520 give phase 40, the step that advances stepCount in
        // most modes.
        int phase = game.frameCount % period;
        // Computed before any branch moves suppressUntilFrame, so a new suppression window takes
        // effect from the next frame.
        boolean suppressed = suppressUntilFrame >= 0 && game.frameCount < suppressUntilFrame;

        if (mode.equals("mp")) {
            runCrowdScene(period, suppressed);
            return true;
        }
        if (mode.equals("gloryterrain")) {
            runTerrainLayout(phase);
            return true;
        }
        if (mode.equals("bolt")) {
            // Phase 30 turns the player toward the longest clear run and records that spot and
            // heading for the debug camera.
            if (phase == 30) {
                aimAlongClearPath();
                game.player.pitch = 0.05f;
                spectacleFocus = new Vector3f(game.player.position);
                spectacleForward = game.player.getAimDirection(new Vector3f()).setComponent(1, 0.0f).normalize();
            }
            if (phase == 40) stepCount++;
            if (phase == 160 && !game.isPaused()) {
                Vector3f away = game.player.getAimDirection(new Vector3f()).setComponent(1, 0.0f).normalize();
                // Places six enemies in a line ahead at 8, 13.5, 19, 24.5, 30 and 35.5 units,
                // alternating 0.8 units left and right of the line; indices 2 and 5 are chargers.
                for (int i = 0; i < 6; i++) {
                    Enemy.Type type = i % 3 == 2 ? Enemy.Type.CHARGER : Enemy.Type.GRUNT;
                    Vector3f spot = new Vector3f(game.player.position).fma(8 + i * 5.5f, away).fma(i % 2 == 0 ? 0.8f : -0.8f, new Vector3f(-away.z, 0, away.x));
                    float ground = game.world.surfaceHeight(spot.x, spot.y + 3, spot.z);
                    // A surface height at or below -100 is treated as no ground, and the enemy is
                    // placed at player height instead.
                    Enemy e = new Enemy(type, spot.x, ground > -100 ? ground + type.halfHeight + 0.05f : game.player.position.y + type.halfHeight + 0.05f, spot.z, 0);
                    game.enemyHost.register(e);
                    game.enemies.add(e);
                }
            }
            // 70 = F, 340 = left shift
            game.input.setKey(GLFW.GLFW_KEY_F, false);
            // Shift is held for phases 60 to 189, and F stays released throughout bolt mode.
            game.input.setKey(GLFW.GLFW_KEY_LEFT_SHIFT, phase >= 60 && phase < 190);
            return true;
        }

        // F is held during a suppression window and tapped at phase 60 in every mode but doom.
        game.input.setKey(GLFW.GLFW_KEY_F, suppressed || phase == 60 && !mode.equals("doom"));
        if (phase == 40) stepCount++;
        // Punch modes spawn at phase 88 for punchhalf or 128 otherwise; all other modes, glory
        // included, spawn at 40.
        if (phase == (mode.startsWith("punch") ? mode.equals("punchhalf") ? 88 : 128 : 40))
            runPunch(mode);
        // At phase 60 punch modes start holding F: for 34 frames in punchhalf, 75 otherwise.
        if (phase == 60 && mode.startsWith("punch")) suppressUntilFrame = game.frameCount + (mode.equals("punchhalf") ? 34 : 75);
        if (phase == 60 && mode.equals("doom") && !game.isPaused()) {
            Vector3f away = game.player.getAimDirection(new Vector3f()).setComponent(1, 0.0f).normalize();
            // The doom target is 14 units ahead on the ground, and it also becomes the debug
            // camera focus.
            Vector3f center = new Vector3f(game.player.position).fma(14.0f, away);
            center.y = game.world.surfaceHeight(center.x, center.y + 4, center.z);
            spectacleFocus = new Vector3f(center);
            spectacleForward = new Vector3f(away);
            shockwaves.spawn(center, 5.0f, 2.2f, 1.4f, 9.0f);
            if (LOG_ENABLED) System.out.println("doom test at " + center);
            shockwaves.spawn(center, 1.2f, 1.4f, 9.0f, ChunkUtil.hash(stepCount * 77L));
            shockwaves.pulse(center, 1.0f);
            camera.beginUse(27, 2.0f);
            game.shake += 2.2f;
            game.voice.play("doom", 6);
        }
        return true;
    }

    private void runCrowdScene(int period, boolean suppressed) {
        // One enemy per fighter: the local player plus every live, ready remote
        if (!game.isPaused() && game.frameCount % period == 40) {
            // Runs once per period at phase 40 while unpaused, matching the stepCount advance of
            // the other modes.
            stepCount++;
            java.util.List<Vector3f[]> fighters = new java.util.ArrayList<>();
            fighters.add(new Vector3f[] { new Vector3f(game.player.position), game.player.getAimDirection(new Vector3f()) });
            if (game.battle != null) for (RemotePlayer r : game.battle.players.values()) if (r.alive && r.ready)
                fighters.add(new Vector3f[] { new Vector3f(r.position), r.getLookDirection(new Vector3f()) });
            for (Vector3f[] f : fighters) {
                // setComponent changes the copied look vector in place; a look straight up or down
                // falls back to -Z.
                Vector3f away = f[1].setComponent(1, 0.0f);
                if (away.lengthSquared() < 0.0001f) away.set(0, 0, -1);
                away.normalize();
                Enemy.Type type = stepCount % 4 == 3 ? Enemy.Type.CHARGER : Enemy.Type.GRUNT;
                // Spawns each enemy just outside its scaled radius plus 1.8 units ahead of its
                // fighter; every fourth step brings chargers.
                Vector3f spot = new Vector3f(f[0]).fma(type.radius * type.scale + 1.8f, away);
                float ground = game.world.surfaceHeight(spot.x, spot.y + 2, spot.z);
                Enemy e = new Enemy(type, spot.x, ground > -100 ? ground + type.halfHeight + 0.05f : f[0].y + type.halfHeight + 0.05f, spot.z, 0);
                game.enemyHost.register(e);
                // Every other spawn is slowed and stunned
                if (stepCount % 2 == 0) {
                    e.speed = Math.min(e.speed, e.baseSpeed * 0.2f);
                    e.verticalSpeed = 0;
                    e.airborne = true;
                    e.stunTimer = 3.5f;
                }
                game.enemies.add(e);
            }
        }
        // Aim at the nearest live enemy; tap F when something is held,
        // or hold it for a melee attack when the enemy is close
        Enemy target = null;
        Vector3f eye = game.player.getEyePosition(new Vector3f());
        // Picks the nearest live enemy to the eye; ties keep the earlier one in the list.
        for (Enemy e : game.enemies) if (!e.dead && (target == null
                || e.position.distance(eye) < target.position.distance(eye))) target = e;
        boolean fire = false;
        if (target != null && !attackSystem.needsRecovery()) {
            Vector3f dir = new Vector3f(target.position).sub(eye).normalize();
            // With these formulas yaw 0 faces -Z and a positive pitch looks down, the same
            // convention buildCameraPose uses.
            game.player.yaw = (float)Math.atan2(dir.x, -dir.z);
            game.player.pitch = (float)-Math.asin(dir.y);
            if (!suppressed && game.fireCooldown <= 0 && !dodgeSystem.isDodging() && game.frameCount > nextShotFrame) {
                if (game.weapons.findProjectile(game.localPlayerId()) != null) {
                    fire = true;
                    // F is set only for this frame because the closing setKey recomputes it each
                    // frame, and the next shot waits 30 frames.
                    nextShotFrame = game.frameCount + 30;
                } else if (target.position.distance(eye) < 4.5f) {
                    // A close target without a held projectile holds F for 75 frames and delays
                    // the next attempt by 110.
                    suppressUntilFrame = game.frameCount + 75;
                    suppressed = true;
                    nextShotFrame = game.frameCount + 110;
                }
            }
        }
        game.input.setKey(GLFW.GLFW_KEY_F, suppressed || fire);
    }

    private final Vector3f gloryOrigin = new Vector3f();
    static final String[] TERRAIN_LAYOUTS = { "open", "wall", "roof", "pit", "slope", "tunnel", "lowroof" };
    private Vector3f spectacleFocus;
    private Vector3f spectacleForward;

    private void runTerrainLayout(int phase) {
        PlayerController player = game.player;
        // Printed at phase 0 for the previous scene's layout; floorMod turns stepCount 0 into the
        // last layout, lowroof.
        if (phase == 0) System.out.printf("glory_terrain layout=%s scenes=%d stuck_frames=%d checked=%d%n",
            TERRAIN_LAYOUTS[Math.floorMod(stepCount - 1, TERRAIN_LAYOUTS.length)], GloryMoves.totalMoves,
            GloryMoves.stuckHits, GloryMoves.activeTicks);
        if (phase == 10 && !game.isPaused()) {
            // The first scene fixes the origin of the grid that every later scene is placed on.
            if (stepCount == 0) gloryOrigin.set(player.position);
            int live = stepCount++;
            int scene = live % TERRAIN_LAYOUTS.length;
            World world = game.world;
            // Scenes sit on a 6 by 4 grid spaced 11 units, with x from -27 to 28 and z from -16 to
            // 17 around the origin, wrapping after 24 scenes. Example: scene 7 lands at x -16, z
            // -5.
            float px = gloryOrigin.x + live % 6 * 11 - 27;
            float pz = gloryOrigin.z + live / 6 % 4 * 11 - 16;
            float ground = world.surfaceHeight(px, gloryOrigin.y + 12, pz);
            if (ground < -100) ground = gloryOrigin.y;
            player.position.set(px, ground + 0.02f, pz);
            player.velocity.zero();
            player.yaw = 0;
            player.pitch = 0.10f;
            float floorY = ground;
            float ex = px;
            // The enemy stands 1.9 units along -Z, straight ahead of the player at yaw 0, and gets
            // yaw PI to face back toward it.
            float ez = pz - 1.9f;
            int x = World.blockCoord(ex), z = World.blockCoord(ez), y = World.blockCoord(ground);
            byte stuffing = 17;
            // Layouts cycle in TERRAIN_LAYOUTS order, and open adds nothing. Only pit and slope
            // move the enemy's floor: pit clears six layers below the ground and uses the lowest,
            // y - 6, scaled by 0.5, while slope builds ten rows that rise one layer every two rows
            // and then re-measures the surface.
            switch (TERRAIN_LAYOUTS[scene]) { case "wall": fillBlocks(world, x - 6, x + 6, y, y + 10, z - 3, z - 3, stuffing); break;
                case "roof": fillBlocks(world, x - 8, x + 8, y + 6, y + 6, z - 8, z + 8, stuffing); break;
                case "pit": fillBlocks(world, x - 3, x + 3, y - 6, y - 1, z - 3, z + 3, (byte)0); floorY = (y - 6) * 0.5f; break;
                case "slope": for (int i = 0; i < 10; i++) fillBlocks(world, x - 6, x + 6, y, y + i / 2, z + 3 - i, z + 3 - i, stuffing); floorY = world.surfaceHeight(ex, ground + 4, ez); break;
                case "tunnel": fillBlocks(world, x - 3, x + 3, y + 5, y + 5, z - 8, z + 8, stuffing); fillBlocks(world, x - 4, x - 4, y, y + 5, z - 8, z + 8, stuffing); fillBlocks(world, x + 4, x + 4, y, y + 5, z - 8, z + 8, stuffing); break;
                case "lowroof": fillBlocks(world, x - 8, x + 8, y + 5, y + 5, z - 8, z + 8, stuffing); break;
            }
            // Spawn a slowed, stunned enemy facing the player
            Enemy.Type type = stepCount % 3 == 0 ? Enemy.Type.CHARGER : Enemy.Type.GRUNT;
            Enemy enemy = new Enemy(type, ex, floorY + type.halfHeight + 0.05f, ez, 0);
            enemy.yaw = (float)Math.PI;
            game.enemyHost.register(enemy);
            enemy.speed = Math.min(enemy.speed, enemy.baseSpeed * 0.2f);
            enemy.verticalSpeed = 0;
            enemy.airborne = true;
            enemy.stunTimer = 3.5f;
            game.enemies.add(enemy);
        }
        // F is pressed only at phase 40, 30 frames after the scene is built.
        game.input.setKey(GLFW.GLFW_KEY_F, phase == 40);
    }

    /**
     * All bounds are inclusive, so x - 6 to x + 6 covers 13 columns.
     */
    private static void fillBlocks(World world, int x0, int x1, int y0, int y1, int z0, int z1, byte block) {
        // Layer 0 is never written. Solid blocks only fill empty cells, so existing blocks are left
        // as they are; air (block 0) clears every cell in the range.
        for (int x = x0; x <= x1; x++) for (int y = Math.max(1, y0); y <= y1; y++) for (int z = z0; z <= z1; z++) if (block == 0 || world.isEmpty(x, y, z)) world.setBlock(x, y, z, block);
    }

    /**
     * Selects the debug camera: close, side or sky, with any other value giving a raised view from
     * behind; null turns it off.
     */
    private static final String CAMERA_MODE = System.getProperty("cragnarok.spectacleCam");

    private float[] buildCameraPose() {
        // Returns eye x, y, z followed by yaw and pitch in the runCrowdScene convention, or null
        // before any harness step has set spectacleFocus.
        if (CAMERA_MODE == null || spectacleFocus == null) return null;
        Vector3f eye, look;
        if (CAMERA_MODE.equals("close")) { Vector3f side = new Vector3f(-spectacleForward.z, 0, spectacleForward.x); eye = new Vector3f(spectacleFocus).fma(4.0f, spectacleForward).fma(-4.5f, side).add(0, 2.2f, 0); look = new Vector3f(spectacleFocus).add(0, 1.6f, 0); }
        else if (CAMERA_MODE.equals("side")) { Vector3f side = new Vector3f(-spectacleForward.z, 0, spectacleForward.x); eye = new Vector3f(spectacleFocus).fma(14.0f, spectacleForward).fma(-27.0f, side).add(0, 13, 0); look = new Vector3f(spectacleFocus).fma(16.0f, spectacleForward).add(0, 5, 0); }
        else if (CAMERA_MODE.equals("sky")) { eye = new Vector3f(spectacleFocus).fma(-26.0f, spectacleForward).add(0, 2, 0); look = new Vector3f(spectacleFocus).add(0, 55, 0); }
        else { eye = new Vector3f(spectacleFocus).fma(-17.0f, spectacleForward).add(0, 12, 0); look = new Vector3f(spectacleFocus).add(0, -1, 0); }
        Vector3f dir = new Vector3f(look).sub(eye).normalize();
        return new float[] { eye.x, eye.y, eye.z, (float)Math.atan2(dir.x, -dir.z), (float)-Math.asin(dir.y) };
    }

    /**
     * Tries 16 headings 22.5 degrees apart, sampling every 2 units from 4 to 30. A run ends at
     * missing ground, a height change above 1.5 or a solid cell 1.5 units up. The longest run wins
     * and ties keep the lower index; with no clear sample heading 0 wins, because best starts at
     * -1.
     */
    private void aimAlongClearPath() {
        float best = -1;
        float yaw = game.player.yaw;
        Vector3f origin = game.player.position;
        for (int i = 0; i < 16; i++) {
            float angle = i * (float)Math.PI / 8;
            float x = (float)Math.sin(angle), z = -(float)Math.cos(angle), clear = 0;
            for (int d = 4; d <= 30; d += 2) {
                float ground = game.world.surfaceHeight(origin.x + x * d, origin.y + 3, origin.z + z * d);
                if (ground < -100 || Math.abs(ground - origin.y) > 1.5f || game.world.isSolid(origin.x + x * d, origin.y + 1.5f, origin.z + z * d)) break;
                clear++;
            }
            if (clear > best) { best = clear; yaw = angle; }
        }
        game.player.yaw = yaw;
    }

    private void runPunch(String mode) {
        if (mode.equals("doom")) aimAlongClearPath();
        Vector3f away = game.player.getAimDirection(new Vector3f()).setComponent(1, 0.0f).normalize();
        // punchdown only tilts the view down and doom only aims; neither spawns an enemy here.
        if (mode.equals("punchdown")) { game.player.pitch = 1.2f; return; }
        game.player.pitch = 0.12f;
        if (game.isPaused() || mode.equals("doom")) return;
        // glory cycles charger, grunt, drone, grunt with stepCount; other modes bring a brute
        // every third step.
        Enemy.Type type = mode.equals("glory") ? switch (stepCount % 4) { case 0 -> Enemy.Type.CHARGER; case 1 -> Enemy.Type.GRUNT; case 2 -> Enemy.Type.DRONE; default -> Enemy.Type.GRUNT; }
            : stepCount % 3 == 0 ? Enemy.Type.BRUTE : Enemy.Type.GRUNT;
        String forced = System.getProperty("cragnarok.spectacleEnemy");
        // cragnarok.spectacleEnemy overrides the choice by enum name, case-insensitive; an unknown
        // name throws from valueOf.
        if (forced != null) type = Enemy.Type.valueOf(forced.trim().toUpperCase(java.util.Locale.ROOT));
        float boundary = type.radius * type.scale, gap = mode.equals("glory") ? 1.6f : 1.4f;
        Vector3f spot = new Vector3f(game.player.position).fma(boundary + gap, away);
        float ground = game.world.surfaceHeight(spot.x, spot.y + 2, spot.z);
        // Ground types sit 0.05 above the surface and others 0.8, with the same player-height
        // fallback as elsewhere.
        Enemy enemy = new Enemy(type, spot.x, ground > -100 ? ground + type.halfHeight + (type.ground ? 0.05f : 0.8f) : game.player.position.y + type.halfHeight + (type.ground ? 0.05f : 0.8f), spot.z, 0);
        // Gives the enemy the same heading as the player's flattened aim.
        enemy.yaw = (float)Math.atan2(away.x, -away.z);
        game.enemyHost.register(enemy);
        // Only glory spawns are slowed and stunned, the same treatment the crowd and terrain
        // scenes apply.
        if (mode.equals("glory")) {
            enemy.speed = Math.min(enemy.speed, enemy.baseSpeed * 0.2f);
            enemy.verticalSpeed = 0;
            enemy.airborne = true;
            enemy.stunTimer = 3.5f;
        }
        game.enemies.add(enemy);
    }
}
