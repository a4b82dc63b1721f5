/*
 * Runs the camera and overlay for a player who is dead in a multiplayer match that has no normal
 * respawn. It can follow a living remote player in first or third person, or fly a free camera.
 * update() decides each frame whether spectating applies, handles input and picks a new target
 * when the followed player dies. computeCamera() then moves the camera from the state update()
 * set, and drawHud() and renderAsTarget() read that same target and view mode. The state is reset
 * whenever the player leaves the DEAD state or the match stops qualifying.
 */
package org.example.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.example.Localization;
import org.example.render.Canvas;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

/** Dead-viewer logic: camera cycling, free view, orbit, and spectate HUD drawing. */
final class Spectator {

    private final Game game;
    private final MatchController match;
    /**
     * Set while spectating is running; computeCamera and drawHud do nothing while it is false.
     */
    private boolean active;
    /**
     * Set by beginSpectate so update activates at once instead of waiting for the respawn timer
     * and death screen, and so the HUD shows the wait-for-next-round line.
     */
    private boolean waitingNext;

    enum ViewMode { FIRST, THIRD, FREE }

    ViewMode viewMode = ViewMode.FIRST;
    /** True when the free camera is in use, either chosen or because there is no target to follow. */
    boolean usesFreeView() { return viewMode == ViewMode.FREE || currentTarget() == null; }
    int targetId = -1;

    /**
     * Raw free-camera position that movement and collision act on; smoothedPos eases toward it or
     * toward the target's eye or orbit point, and is what gets written out.
     */
    private final Vector3f cameraPos = new Vector3f();
    private final Vector3f smoothedPos = new Vector3f();
    private float yaw;
    private float pitch;
    private float orbitYaw;
    private float orbitPitch = 0.25f;
    private float modeTime = 1f;
    private float sendAccum;
    private boolean cameraInitialized;
    /**
     * Starts at -2 so the first real target after construction always logs a follow line.
     */
    private int lastTargetId = -2;
    /**
     * True when free view was forced because no target existed rather than chosen with MELEE;
     * update then keeps looking for a target and returns to first person once one appears.
     */
    private boolean freeFallback;

    Spectator(Game game, MatchController match) { this.game = game; this.match = match; }

    boolean isActive() { return active; }

    void reset() {
        waitingNext = false;
        active = false;
        targetId = -1;
        cameraInitialized = false;
    }

    /** Enter dead spectating immediately and wait for the next round. */
    void beginSpectate() {
        waitingNext = true;
        game.controller.health = 0;
        game.controller.velocity.zero();
        game.state = Game.GameState.DEAD;
        // A huge timer keeps the normal respawn from ever counting down; drawHud hides the
        // countdown for any value at or above 1e8.
        game.respawnTimer = 1e9f;
        game.deathScreen.deactivate();
        game.spectateTarget = null;
        activate();
        // Marks the dev test as started even when spectating came from a late join, so
        // maybeAutoStart will not call beginSpectate again and the script counts frames from here.
        if (testFrame >= 0 && !testStarted) {
            testStarted = true; testStartFrame = game.frameCount;
        }
        MpTestBot.log("pb spectate joined");
        if (DevTestHarness.quiet) System.out.println("PB spectate joined (late join or dev hook)");
    }

    private void activate() {
        if (active) return;
        active = true;
        cameraInitialized = false;
        viewMode = ViewMode.FIRST;
        targetId = -1;
        // With targetId at -1, cycleTarget lands on the first listed target, or leaves -1 when the
        // list is empty.
        cycleTarget(1);
        freeFallback = targetId < 0;
        if (freeFallback) viewMode = ViewMode.FREE;
    }

    private List<Integer> listTargets() {
        List<Integer> ids = new ArrayList<>();
        if (game.battle == null) return ids;
        // For a remote battle whose spectator ids contain 0, no targets are listed, so the camera
        // falls back to free view.
        if (game.battle.remote && match.spectatorIds.contains(0)) return ids;
        for (RemotePlayer other : game.battle.players.values()) {
            // A player is skipped unless both alive checks pass and it is not itself listed as a
            // spectator.
            if (!other.alive || !other.isAlive() || match.spectatorIds.contains(other.playerId)) continue;
            ids.add(other.playerId);
        }
        return ids;
    }

    private void cycleTarget(int step) {
        List<Integer> ids = listTargets();
        if (ids.isEmpty()) { targetId = -1; return; }
        int before = ids.indexOf(targetId);
        // An unknown current id selects the first entry. Otherwise floorMod wraps both ways: with
        // ids [3, 5, 9], step 1 from 9 gives index floorMod(3, 3) = 0, so 3; step -1 from 3 gives
        // floorMod(-1, 3) = 2, so 9.
        targetId = ids.get(before < 0 ? 0 : Math.floorMod(before + step, ids.size()));
        // Resetting modeTime restarts the slower transition easing and the HUD name slide-in.
        modeTime = 0f;
    }

    private RemotePlayer currentTarget() {
        if (targetId < 0 || game.battle == null) return null;
        RemotePlayer t = game.battle.playerAt(targetId);
        return t != null && t.alive ? t : null;
    }

    void update(float dt) {
        // The dev test hook may force spectating before anything else
        maybeAutoStart();
        // Spectating applies only when dead inside a running, unfinished, non-lobby battle whose
        // mode cannot respawn normally; any other case shuts it down below.
        boolean mpSpectate = game.state == Game.GameState.DEAD
                && game.battle != null
                && !game.battle.inLobby && !game.battle.worldState.finished
                && !game.modes.canRespawnNormally();
        if (!mpSpectate) {
            if (active) { active = false; cameraInitialized = false; }
            if (game.state != Game.GameState.DEAD) waitingNext = false;
            return;
        }
        // Without the late-join flag, activation waits until more than 4.5 s of respawn time
        // remain and any death screen has fully faded in.
        boolean respawnFar = game.respawnTimer > 4.5f;
        boolean deathScreenSettled = !game.deathScreen.active || game.deathScreen.getSpawnFade() >= 1f;
        if (!active && (waitingNext || (respawnFar && deathScreenSettled)) && !game.menu.isOpen()) activate();
        if (!active || game.menu.isOpen()) return;

        runTestScript();

        InputHandler in = game.input;
        // A null handler makes every action check below false while input is captured elsewhere.
        if (game.input.ignoreInput) in = null;
        if (in != null && in.isActionPressed(KeyBinding.FIRE)) {
            if (viewMode == ViewMode.FREE) viewMode = ViewMode.FIRST;
            cycleTarget(1);
        }
        if (in != null && in.isActionPressed(KeyBinding.ALT_FIRE)) {
            if (viewMode == ViewMode.FREE) viewMode = ViewMode.FIRST;
            cycleTarget(-1);
        }
        if (in != null && in.isActionPressed(KeyBinding.VIEW)) {
            viewMode = viewMode == ViewMode.FIRST ? ViewMode.THIRD : ViewMode.FIRST;
            modeTime = 0f;
            if (currentTarget() == null) cycleTarget(1);
        }
        if (in != null && in.isActionPressed(KeyBinding.MELEE)) {
            viewMode = viewMode == ViewMode.FREE ? ViewMode.FIRST : ViewMode.FREE;
            freeFallback = false;
            if (viewMode == ViewMode.FREE) { yaw = game.player.yaw; pitch = 0.1f; }
            modeTime = 0f;
        }

        RemotePlayer tgt = currentTarget();
        // A followed target that died or left is replaced at once; with nobody left, the camera
        // drops to free view and is marked as a fallback.
        if (viewMode != ViewMode.FREE && (tgt == null || !tgt.isAlive())) {
            cycleTarget(1);
            tgt = currentTarget();
            if (tgt == null) { viewMode = ViewMode.FREE; freeFallback = true; }
        } else if (viewMode == ViewMode.FREE && freeFallback) {
            cycleTarget(1);
            if (currentTarget() != null) { viewMode = ViewMode.FIRST; freeFallback = false; modeTime = 0f; }
        }
        if (targetId != lastTargetId && targetId >= 0)
            MpTestBot.log("pb spectate follow=" + targetId + " mode=" + viewMode);
        lastTargetId = targetId;

        // Uses game.frameDelta, not the dt parameter, and subtracts rather than zeroes, so
        // leftovers carry: 0.98 plus a 0.05 frame gives 1.03, one send, and 0.03 kept.
        sendAccum += game.frameDelta;
        if (sendAccum >= 1f) { sendAccum -= 1f; match.sendStat(16, 1); }
    }

    /**
     * Override camera output while spectating. Writes the camera position into {@code out} and
     * returns {yaw, pitch, 1 when not first-person, 0, 0}, or null to leave camera untouched.
     */
    float[] computeCamera(Vector3f out) {
        if (!active || game.state != Game.GameState.DEAD || game.menu.isOpen()) return null;
        // The step is capped at 50 ms so a hitch cannot jump the easing. modeTime rises 3 per
        // second, reaching 1 about 0.33 s after a mode change, which is 20 frames at 60 fps.
        float dt = Math.min(0.05f, game.frameDelta);
        modeTime = Math.min(1f, modeTime + dt * 3f);
        RemotePlayer tgt = currentTarget();
        InputHandler in = game.input;

        // On the first spectated frame the camera starts where the normal camera was. It is moved
        // to a fixed point above the arena when that spot or the block above it is solid, or when
        // a late joiner has nobody to follow.
        if (!cameraInitialized) {
            cameraPos.set(out);
            yaw = game.player.yaw;
            pitch = 0.1f;
            if (game.world.isSolid(cameraPos.x, cameraPos.y, cameraPos.z)
                    || game.world.isSolid(cameraPos.x, cameraPos.y + 1f, cameraPos.z)
                    || (tgt == null && waitingNext)) {
                cameraPos.set(game.world.arenaX - game.world.arenaRadius * 0.6f,
                        game.world.arenaFloor + game.world.arenaRadius * 0.45f + 8f, game.world.arenaZ);
                out.set(cameraPos);
                yaw = (float)Math.PI / 2f;
                pitch = 0.45f;
            }
            smoothedPos.set(out);
            orbitYaw = tgt != null ? tgt.yaw : 0f;
            cameraInitialized = true;
        }

        float sens = game.input.ignoreInput ? 0f : 0.0022f * game.settings.mouseSensitivity;

        if (viewMode != ViewMode.FREE && tgt != null) {
            Vector3f eye = tgt.getEyePosition(new Vector3f());
            if (viewMode == ViewMode.FIRST) {
                // Frame-rate independent ease toward eye pos / orientation.
                float lerp = 1f - (float)Math.exp(-dt * 24f);
                // At 60 fps exp(-0.4) is about 0.67, so lerp is about 0.33. Position then moves
                // 0.2 of the gap per frame during a transition and 0.46 after it, and both are
                // capped at 1.
                smoothedPos.lerp(eye, modeTime < 1f ? Math.min(1f, lerp * 0.6f) : Math.min(1f, lerp * 1.4f));
                // Wrapping the difference makes yaw turn the short way across the plus or minus pi
                // seam instead of spinning almost a full circle.
                yaw += wrapAngle(tgt.yaw - yaw) * lerp;
                pitch += (tgt.pitch - pitch) * lerp;
                out.set(smoothedPos);
                // Keeping orbitYaw equal to the current yaw lets a switch to third person start
                // from the same heading.
                orbitYaw = yaw;
                return new float[]{yaw, pitch, 0f, 0f, 0f};
            }
            orbitYaw += in.mouseDeltaX * sens;
            orbitPitch = Math.clamp(orbitPitch + in.mouseDeltaY * sens, -0.6f, 1.1f);
            float cp = (float)Math.cos(orbitPitch);
            Vector3f dir = new Vector3f(-(float)Math.sin(orbitYaw) * cp, (float)Math.sin(orbitPitch), (float)Math.cos(orbitYaw) * cp);
            Vector3f focus = new Vector3f(eye).add(0f, 0.25f, 0f);
            float dist = 4.2f;
            // Marches out from the focus in 0.25 steps from 0.5 to 4.2. At the first solid sample
            // the camera stops 0.4 short, but no closer than 0.6: a hit at 1.5 gives 1.1, and a
            // hit at 0.5 gives 0.6.
            for (float d = 0.5f; d <= 4.2f; d += 0.25f) {
                if (game.world.isSolid(focus.x + dir.x * d, focus.y + dir.y * d, focus.z + dir.z * d)) {
                    dist = Math.max(0.6f, d - 0.4f); break;
                }
            }
            Vector3f dest = new Vector3f(focus).fma(dist, dir);
            smoothedPos.lerp(dest, 1f - (float)Math.exp(-dt * (modeTime < 1f ? 6f : 14f)));
            out.set(smoothedPos);
            Vector3f look = new Vector3f(focus).sub(out);
            // Yaw and pitch are derived from the vector toward the focus, using the same
            // convention as the free-camera look vector below (x = sin yaw, z = -cos yaw). The
            // length floor avoids division by zero, and the clamp keeps asin from returning NaN.
            yaw = (float)Math.atan2(look.x, -look.z);
            pitch = (float)(-Math.asin(Math.clamp(look.y / Math.max(1e-4f, look.length()), -1f, 1f)));
            return new float[]{yaw, pitch, 1f, 0f, 0f};
        }

        yaw += in.mouseDeltaX * sens;
        pitch = Math.clamp(pitch + in.mouseDeltaY * sens * (game.settings.invertY ? -1 : 1), -1.5f, 1.5f);
        // Moves at 26 units per second with DASH held and 11 otherwise, scaled by the capped frame
        // step.
        float spd = (in.isActionDown(KeyBinding.DASH) ? 26 : 11) * dt;
        float mf = in.actionAxis(KeyBinding.FORWARD, KeyBinding.BACK);
        float ms = in.actionAxis(KeyBinding.RIGHT, KeyBinding.LEFT);
        float rise = (in.isActionDown(KeyBinding.JUMP) ? 1 : 0) - (in.isActionDown(KeyBinding.CROUCH) ? 1 : 0);
        float cp = (float)Math.cos(pitch);
        Vector3f look = new Vector3f((float)Math.sin(yaw) * cp, -(float)Math.sin(pitch), (float)(-Math.cos(yaw)) * cp);
        Vector3f right = new Vector3f((float)Math.cos(yaw), 0f, (float)Math.sin(yaw));
        // Outside the test harness a blocked capture freezes all movement
        if (game.input.ignoreInput && testFrame < 0) { rise = 0; ms = 0; mf = 0; }
        if (game.input.ignoreInput) rise = 0; // ignore vertical input
        Vector3f move = new Vector3f(look).mul(mf * spd).fma(ms * spd, right).add(0, rise * spd, 0);
        // Each axis is tested and applied on its own, so the camera slides along a wall instead of
        // stopping dead when only one component is blocked.
        if (!isBlocked(cameraPos.x + move.x, cameraPos.y, cameraPos.z)) cameraPos.x += move.x;
        if (!isBlocked(cameraPos.x, cameraPos.y + move.y, cameraPos.z)) cameraPos.y += move.y;
        if (!isBlocked(cameraPos.x, cameraPos.y, cameraPos.z + move.z)) cameraPos.z += move.z;
        // Keeps the free camera 1 unit inside half the world's horizontal size, and vertically
        // between -20 and 60 above half its height.
        cameraPos.x = Math.clamp(cameraPos.x, 1f, game.world.sizeX * 0.5f - 1f);
        cameraPos.z = Math.clamp(cameraPos.z, 1f, game.world.sizeZ * 0.5f - 1f);
        cameraPos.y = Math.clamp(cameraPos.y, -20f, game.world.sizeY * 0.5f + 60f);
        smoothedPos.lerp(cameraPos, 1f - (float)Math.exp(-dt * 12f));
        out.set(smoothedPos);
        return new float[]{yaw, pitch, 1f, 0f, 0f};
    }

    private boolean isBlocked(float x, float y, float z) {
        // Probes the point itself, 0.35 below it and 0.25 above it, giving the camera a small
        // vertical body.
        return game.world.isSolid(x, y, z)
                || game.world.isSolid(x, y - 0.35f, z)
                || game.world.isSolid(x, y + 0.25f, z);
    }

    private static float wrapAngle(float a) {
        while (a > Math.PI) a -= 2f * (float)Math.PI;
        while (a < -Math.PI) a += 2f * (float)Math.PI;
        return a;
    }

    boolean isViewingTarget(RemotePlayer other) {
        // True only for the exact followed player while that player is watched in first person
        // during death.
        return active && viewMode == ViewMode.FIRST && other.playerId == targetId && game.state == Game.GameState.DEAD;
    }

    /** Whether the camera currently shows the followed player's first-person view. */
    boolean isFirstPersonActive() {
        return active && viewMode == ViewMode.FIRST && currentTarget() != null && game.state == Game.GameState.DEAD && !game.menu.isOpen();
    }

    /**
     * Temporarily applies the followed player's weapon and movement state to the local view,
     * rebuilds the hero rig, then restores the local state.
     */
    void renderAsTarget() {
        RemotePlayer tgt = currentTarget();
        if (tgt == null) return;
        // Saves every field overwritten below so the local player's own state comes back
        // afterwards.
        Game.Weapon sW = game.selectedWeapon, sWo = game.weaponOverride;
        float sBurn = game.burnAmount, sSpin = game.spinRate, sCharge = game.chargeAmount, sWet = game.wetness;
        boolean sZoom = game.zoomed;
        boolean sGround = game.controller.onGround, sSlide = game.controller.sliding;
        Vector3f sVel = new Vector3f(game.controller.velocity);
        // The finally block restores the saved fields even if the rig rebuild throws.
        try {
            game.selectedWeapon = Game.Weapon.byId(tgt.kills);
            game.weaponOverride = game.selectedWeapon;
            game.burnAmount = tgt.hasAbility(128) ? 0.7f : 0f;
            game.spinRate = 0f;
            game.chargeAmount = tgt.hasAbility(16) ? 0.6f : 0f;
            game.zoomed = tgt.hasFlag(32);
            game.wetness = tgt.hasFlag(16) ? 0.1f : 0f;
            game.controller.onGround = tgt.hasFlag(1);
            game.controller.sliding = tgt.hasFlag(2);
            game.controller.velocity.set(tgt.velocity);
            game.heroRig.rebuild();
        } finally {
            game.selectedWeapon = sW;
            game.weaponOverride = sWo;
            game.burnAmount = sBurn;
            game.spinRate = sSpin;
            game.chargeAmount = sCharge;
            game.wetness = sWet;
            game.zoomed = sZoom;
            game.controller.onGround = sGround;
            game.controller.sliding = sSlide;
            game.controller.velocity.set(sVel);
        }
    }

    /** Draw the spectate overlay. Returns true when it was drawn. */
    boolean drawHud() {
        if (!active || game.menu.isOpen()) return false;
        Canvas cv = game.canvas;
        // Sizes are designed for a 900-pixel-tall screen and scaled by s.
        float s = game.height / 900f;
        float cx = game.width / 2f;
        game.hud.killFeed.setCanvas(cv, s);

        cv.fillGradient(0, 0, game.width, 90 * s, 0x0C0704, 0.30f, 0x0C0704, 0f);
        cv.fillGradient(0, game.height - 170 * s, game.width, 170 * s, 0x0C0704, 0f, 0x0C0704, 0.38f);

        drawShadowedText(cv, Localization.translate("spec.label").toUpperCase(Locale.ROOT),
                         cx, 24 * s, 15 * s, 0xF2C060, 1f, 0.4f);

        // The line shown is chosen in order: the downed-player message, then the
        // wait-for-next-round message, then a respawn countdown rounded up; the 1e9 timer from
        // beginSpectate hides the countdown.
        String respLine = game.match.isPlayerDown() ? Localization.translate("run.down_wait") :
                waitingNext ? Localization.translate("spec.until_next") :
                game.respawnTimer < 1e8f ? Localization.translate("dead.respawn", (int) Math.ceil(Math.max(0, game.respawnTimer))) : "";
        if (!respLine.isEmpty())
            drawShadowedText(cv, respLine, cx, 46 * s, 14 * s, 0xF0E7D4, 0.85f, 0.15f);

        RemotePlayer tgt = currentTarget();
        float nameY = game.height - 132 * s;
        if (viewMode != ViewMode.FREE && tgt != null) {
            // The eased value fades the name in and slides it from 20 scaled pixels to the right
            // into the centre.
            float ap = KillFeed.easeOut(Math.min(1f, modeTime * 1.6f));
            Hero th = Hero.fromIndex(tgt.heroSlot);
            drawShadowedText(cv, tgt.name, cx + 20 * s * (1 - ap), nameY - 4 * s, 32 * s,
                    Canvas.ColorLerp(0xFFFFFF, th.color, 0.35f), ap, 0.06f);
            String info = th.getName() + "   -   " + Game.Weapon.byId(tgt.kills).label()
                    + "   -   " + Localization.translate(viewMode == ViewMode.FIRST ? "spec.first" : "spec.third");
            drawShadowedText(cv, info, cx, nameY + 38 * s, 14 * s, 0xF0E7D4, 0.85f * ap, 0.12f);

            float barW = 220 * s, barX = cx - barW / 2, barH = Math.max(2, 5 * s), barY = nameY + 60 * s;
            // The max of 1 guards against a zero max health, and the clamp keeps the bar within
            // its box. Above half health the bar is green, above a quarter yellow, otherwise red.
            float hp = Math.clamp(tgt.health / Math.max(1f, game.rules.maxHealth(tgt.playerId)), 0f, 1f);
            cv.fillRect(barX, barY, barW, barH, 0x000000, 0.45f);
            cv.fillRect(barX, barY, barW * hp, barH, hp > 0.5f ? 0x8DFF5A : hp > 0.25f ? 0xFFD050 : 0xFF5A3A, 0.95f);

            List<Integer> ids = listTargets();
            float dotR = 3.5f * s, dotGap = 13f * s;
            // Centres the row of target dots: three targets 13 pixels apart start 13 pixels left
            // of centre, with the followed one larger and brighter.
            float startX = cx - dotGap * (ids.size() - 1) / 2f;
            for (int ti = 0; ti < ids.size(); ti++)
                cv.fillDot(startX + ti * dotGap, barY + 18 * s, ids.get(ti) == targetId ? dotR * 1.3f : dotR,
                        ids.get(ti) == targetId ? 0xF2C060 : 0xF0E7D4, ids.get(ti) == targetId ? 1f : 0.5f);
        } else {
            // Free camera: no followed player
            drawShadowedText(cv, Localization.translate("spec.free").toUpperCase(Locale.ROOT),
                    cx, nameY, 30 * s, 0xFFFFFF, 1f, 0.10f);
        }
        game.hud.render();
        return true;
    }

    private static void drawShadowedText(Canvas cv, String text, float cx, float y, float size, int color, float alpha, float spacing) {
        // Nearly invisible text is skipped. Otherwise the text is drawn three times: an offset
        // dark shadow, a half-alpha pass, then the coloured pass.
        if (alpha <= 0.01f) return;
        float x = cx - cv.measureText(text, size, 1, spacing) / 2f;
        float o = Math.max(1f, size * 0.07f);
        cv.drawText(text, x + o * 0.6f, y + o, size, 0x0C0704, alpha * 0.5f, 1, spacing);
        cv.drawText(text, x, y, size, alpha * 0.5f, 1, spacing);
        cv.drawText(text, x, y, size, color, alpha, 1, spacing);
    }

    // Dev test harness: when the spectateTest property is set, spectating is forced after that
    // frame and screenshots of all three views are scripted.
    static final int testFrame = Integer.getInteger("cragnarok.spectateTest", -1);
    private boolean testStarted;
    /**
     * Replaced by the actual start frame once the test begins, so script frames are relative to
     * that moment.
     */
    private int testStartFrame = testFrame;

    /**
     * Scripted sequence counted from the start frame: first-person shot at 90, third person at 150
     * and its shot at 240, next target at 300, free view at 360, forward drive from 361 to 479,
     * free shot at 480, and back to first person at 540.
     */
    private void runTestScript() {
        if (testFrame < 0) return;
        int f = game.frameCount - testStartFrame;
        if (f == 90) saveShot("spec-first");
        if (f == 150) { viewMode = ViewMode.THIRD; modeTime = 0f; MpTestBot.log("pb spectate third"); }
        if (f == 240) saveShot("spec-third");
        if (f == 300) { cycleTarget(1); MpTestBot.log("pb spectate cycle target=" + targetId); }
        if (f == 360) { viewMode = ViewMode.FREE; yaw = game.player.yaw; pitch = 0.3f; MpTestBot.log("pb spectate free"); }
        // Hold the W key (87) to drive the free camera forward
        if (f > 360 && f < 480) { game.input.setKey(GLFW.GLFW_KEY_W, true); }
        if (f == 480) { game.input.setKey(GLFW.GLFW_KEY_W, false); saveShot("spec-free"); }
        if (f == 540) { viewMode = ViewMode.FIRST; modeTime = 0f; }
    }

    void maybeAutoStart() {
        // Runs at most once, from the configured frame on, and only during a live, unfinished
        // round while the player is still playing.
        if (testFrame < 0 || testStarted || game.frameCount < testFrame) return;
        if (!game.isRoundActive() || game.state != Game.GameState.PLAYING
                || game.battle.inLobby || game.battle.worldState.finished) return;
        testStarted = true; testStartFrame = game.frameCount;
        beginSpectate();
    }

    private void saveShot(String tag) {
        // Does nothing without a launch screenshot path; otherwise the tag is inserted before
        // ".png", turning out.png into out-spec-first.png.
        String path = game.launchOptions.screenshotPath();
        if (path == null) return;
        game.screenshot.path = path.replace(".png", "-" + tag + ".png");
        MpTestBot.log("pb spectate shot " + tag);
    }
}
