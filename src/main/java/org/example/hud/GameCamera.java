package org.example.hud;

import org.example.render.Camera;
import org.joml.Vector3f;

/**
 * The play camera as effects and cutscenes reach it (game.camera): the view angles it follows from
 * the local player, shakes, kicks and tilts that feed the hub's shake and kick values, and the
 * view saved before a cutscene and given back after it.
 */
final class GameCamera {
    /** A fixed camera pose [x, y, z, yaw, pitch] that replaces the player's view while set. */
    static final class Override {
        float[] pose;
    }

    private final Game game;
    /** The view angles, in radians, as of the last update. */
    float yaw, pitch;
    /** Roll of the view in radians; tilt sets it and it springs back. */
    float roll;
    /** Where the frame is seen from (set as the world is drawn). */
    final Vector3f eyePos = new Vector3f();
    /** The view's recoil from firing, dying away each frame. */
    float recoil;
    /** The scene time a capture shows instead of the clock; NaN for the clock. */
    float timeOverride = Float.NaN;
    final Override override = new Override();
    /** Draws the camera's debug lines. */
    boolean cameraDebug;
    /** The shoulder view sits on the left side. */
    boolean mirrored;
    /** The world or the scene changed, so the view must be placed anew (refresh does it). */
    boolean dirty;
    private float savedYaw, savedPitch;
    private boolean saved;

    GameCamera(Game game) {
        this.game = game;
    }

    /** Follows the local player's view and lets the roll settle; the loop calls it each frame. */
    void update(float dt) {
        yaw = game.player.yaw;
        pitch = game.player.pitch;
        roll *= (float) Math.exp(-8f * dt);
        recoil *= (float) Math.exp(-10f * dt);
    }

    /** The player looks down the sights (the view model is zoomed). */
    boolean isAiming() {
        return game.zoomed;
    }

    /** Places the view on the player anew, after the world changed. */
    void refresh() {
        update(0f);
        dirty = false;
    }

    /** Places the view anew and drops its roll, as a cutscene's world changes. */
    void refreshAll() {
        refresh();
        roll = 0f;
    }

    /** A cutscene moves the camera. */
    boolean isCutscene() {
        return game.cinematic.isPlaying();
    }

    /** The field of view in degrees, with the current kick. */
    float getFov() {
        return Camera.fieldOfView + game.fovKick;
    }

    /** Kicks the view: roll in radians and pitch in degrees. */
    void kick(float rollAmount, float pitchAmount) {
        tilt(rollAmount, pitchAmount);
    }

    float getYaw() { return yaw; }

    float getPitch() { return pitch; }

    /** The eye: the override's point while set, else the local player's eye. */
    Vector3f getPosition(Vector3f out) {
        return override.pose != null ? out.set(override.pose[0], override.pose[1], override.pose[2]) : game.player.getEyePosition(out);
    }

    /** The scene time: the capture's override while set, else the clock. */
    float time() {
        return Float.isNaN(timeOverride) ? game.time : timeOverride;
    }

    /** Shakes the view by amount. */
    void shake(float amount) {
        game.shake = Math.max(game.shake, amount * 10f);
    }

    /** A shake from a point: full strength there, fading to nothing at falloff times 10 metres. */
    void shake(Vector3f at, float strength, int falloff) {
        float fade = 1f - game.player.position.distance(at) / (10f * Math.max(1, falloff));
        if (fade > 0f) game.shake = Math.max(game.shake, strength * fade);
    }

    /** Kicks the view up by amount (degrees), weaker the farther the source from the player. */
    void kick(Vector3f from, float amount) {
        game.cameraKick += amount / (1f + 0.1f * game.player.position.distance(from));
    }

    /** A small kick and a roll away from a hit at a point. */
    void kickFrom(Vector3f at) {
        float side = (float) (Math.sin(yaw) * (at.z - game.player.position.z) - Math.cos(yaw) * (at.x - game.player.position.x));
        roll += side > 0f ? -0.03f : 0.03f;
        game.cameraKick += 0.5f;
    }

    /** Tilts the view: roll in radians and a kick in degrees. */
    void tilt(float rollAmount, float kickAmount) {
        roll += rollAmount;
        game.cameraKick += kickAmount;
    }

    /** Keeps the view angles, for a cutscene that moves the camera. */
    void reset() {
        savedYaw = game.player.yaw;
        savedPitch = game.player.pitch;
        saved = true;
        roll = 0f;
    }

    /** Gives back the view angles kept by reset. */
    void restore() {
        if (!saved) return;
        game.player.yaw = yaw = savedYaw;
        game.player.pitch = pitch = savedPitch;
        saved = false;
    }

    // The view's heading handed on to the local body's cues (remote players see where it looks)
    void apply(CameraDelta delta) {
        delta.setHeading((float) Math.sin(yaw), -(float) Math.cos(yaw));
    }
}
