package org.example.hud;

import org.example.Localization;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

/**
 * Cinematic camera around a pivot. Over the last 18% of its duration it blends into the player's
 * third-person view.
 */
final class BossCamera
{
    static final int MODE_ORBIT = 0, MODE_CHASE = 1;
    private final Game game;
    private int mode;
    private float elapsed, duration;
    private boolean active;
    private final Vector3f pivot = new Vector3f();
    private float distance, angle;
    private BossBase target;

    BossCamera(Game game) { this.game = game; }

    boolean isActive() { return active; }

    void deactivate() { active = false; }

    /** Start on a boss and keep following it while it moves. */
    void beginFrom(int mode, BossBase b, float duration)
    {
        boolean wasActive = active;
        active = false;
        beginAt(mode, b.pos, b.getHeight(), b.yaw, duration);
        // Follow the boss only if beginAt actually started the camera.
        if (active) this.target = b;
        else active = wasActive;
    }

    void beginAt(int mode, Vector3f pivot, float distance, float angle, float duration)
    {
        // Refusing leaves the earlier state alone, so a camera that is already running keeps
        // going.
        if (!game.hasPlayerView() || this.game.player.isLocked()) return;
        if (this.game.state == Game.GameState.DEAD) return;
        // Cleared once the start is accepted so a direct beginAt call never keeps following a
        // boss from an earlier start.
        this.target = null;
        this.mode = mode;
        this.pivot.set(pivot);
        this.distance = distance;
        this.angle = angle;
        this.duration = duration;
        this.elapsed = 0;
        active = true;
    }

    void update(float dt)
    {
        // Frames with zero or negative dt do not advance elapsed.
        if (!active || dt <= 0) return;
        elapsed += dt;
        // Space (key 32) or the primary mouse button skips
        boolean skip = elapsed > 0.25f && !game.chat.isTyping() &&
            (game.input.wasPressed(GLFW.GLFW_KEY_SPACE) || game.input.isMousePressed(0));
        if (skip) game.input.consumeKey(GLFW.GLFW_KEY_SPACE);
        // Ends at duration, on a skip, or once the state is anything other than PLAYING or PAUSED.
        if (elapsed >= duration || skip || (game.state != Game.GameState.PLAYING && game.state != Game.GameState.PAUSED)) active = false;
        // Keep the player's view locked at least 0.4 s more while the camera runs
        if (active) this.game.player.lockTime = Math.max(this.game.player.lockTime, 0.4f);
    }

    float[] getPose()
    {
        if (!active) return null;
        // Clamped so the pose holds its end position if elapsed overshoots duration.
        float t01 = Math.min(1f, elapsed / duration);
        // Moves the pivot 20% toward the boss on every call, so the follow rate depends on how
        // often the pose is queried.
        if (target != null && target.active) pivot.lerp(target.pos, 0.2f); // ride it down
        Vector3f eye = new Vector3f(), look = new Vector3f(pivot);
        float fov;
        if (mode == MODE_ORBIT)
        {
            double a = angle + 0.5 - t01 * 0.35; // slow arc, never a full circle
            float r = distance * 1.9f + 16f - t01 * 5f;
            eye.set(pivot).add((float) Math.sin(a) * r, 1.5f + t01 * distance * 0.35f, -(float) Math.cos(a) * r);
            look.add(0, distance * (0.35f + 0.25f * t01), 0);
            fov = 58f - 8f * t01;
        }
        else
        {
            // Wider and higher orbit.
            double a = angle + 0.8 + t01 * 0.4;
            float r = distance * 2.6f + 26f;
            eye.set(pivot).add((float) Math.sin(a) * r, distance * 1.4f + 12f, -(float) Math.cos(a) * r);
            look.add(0, distance * 0.25f, 0);
            fov = 64f;
        }
        // Glide into the third-person chase seat as the orbit runs out
        float home = Easing.smooth01((t01 - 0.82f) / 0.18f);
        if (home > 0)
        {
            Vector3f hero = this.game.player.getEyePosition(new Vector3f());
            Vector3f homeLook = new Vector3f(hero).add(
                (float) Math.sin(this.game.player.yaw) * 10f, -(float) Math.sin(this.game.player.pitch) * 10f,
                -(float) Math.cos(this.game.player.yaw) * 10f);
            eye.lerp(hero, home);
            look.lerp(homeLook, home);
            fov += (this.game.camera.getFov() - fov) * home;
        }
        FinisherController.clampToTerrain(this.game, look, eye);
        Vector3f d = look.sub(eye, new Vector3f()).normalize();
        // Yaw atan2(x, -z) matches the sin / -cos offsets used for the eye. The clamp keeps asin
        // defined when normalize rounds slightly past 1.
        return new float[] { eye.x, eye.y, eye.z,
            (float) Math.atan2(d.x, -d.z), (float) -Math.asin(Math.clamp(d.y, -1f, 1f)), fov };
    }

    void render(org.example.render.Canvas canvas, float s)
    {
        if (!active) return;
        float W = this.game.width, H = this.game.height;

        // Cinemascope — bars slide in over the opening quarter-second, out over the last 0.3s
        float in = Easing.smooth01(elapsed / 0.25f), out = 1f - Easing.smooth01((elapsed - (duration - 0.3f)) / 0.3f);
        float a = in * out, bar = H * 0.09f * a;
        canvas.a(0, 0, W, bar, 0x000000, 1f);
        canvas.a(0, H - bar, W, bar, 0x000000, 1f);

        // The hint shows only while the bars are fully in.
        if (elapsed > 0.25f && elapsed < duration - 0.3f)
        {
            // Skip hint, parked in the lower bar
            float fontPx = 13f * s, y = H - bar + (bar - fontPx) * 0.5f;
            KeyRenderer.drawKeyCaptionRight(canvas, GLFW.GLFW_KEY_SPACE, Localization.translate("ctl.skip"),
                W - 28f * s, y, fontPx, 0xE8DCC0, 0.75f * a);
        }
    }
}
