package org.example.hud;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.example.Localization;
import org.example.audio.Effects;
import org.example.render.Canvas;
import org.example.render.PostProcessor;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

/**
 * Photo mode: a free camera over the paused world, with a pinned side panel for
 * lens, depth of field and grading settings.
 * <p>
 * WASD moves, right-drag looks, Q/E rolls, the wheel zooms and H hides the panel.
 * The camera is kept within a fixed radius of the target it was opened on.
 * Files land in Pictures/Cragnarok/Cragnarok_yyyy-MM-dd_HH-mm-ss.png.
 * </p>
 */
final class PhotoMode {

    private final Game game;
    private final MatchController feedback;
    private final WidgetRenderer panel;
    private boolean active;
    /** The panel is hidden; H brings it back. */
    private boolean uiHidden;
    private boolean hero = true;

    // Camera — the session's own, seeded from the game camera on open.
    private final Vector3f position = new Vector3f();
    /** Where the camera was opened; the leash and auto focus measure from here. */
    private final Vector3f target = new Vector3f();
    private float yaw;
    private float pitch;
    private float roll;            // radians, about the view axis, from Q/E
    private float fov = 60f;

    /** focusDistance = max(0.6, distance to the target) unless AF is off. */
    private boolean autoFocus = true;
    private float   focusDistance = 8f;
    /** 0 = off, up to 1. */
    private float   aperture = 0.5f;
    /** Index into FILTER_KEYS; 0 is no grade. */
    private int     filter;
    /** -1.5 .. +1.5 stops. */
    private float   exposure = 0f;
    private float vignette = 0.15f;

    /** Photo post-processing, created on first use. */
    private PostProcessor postProcess;

    /** 0 idle / armed, 1 previewing, 2 capture requested this frame. */
    private int state;
    private float wipe;            // white flash after a capture, fading from 1 to 0
    private float savedToast = 99f;
    private String savedPath = "";

    private double lastMx, lastMy;

    /** How far the camera may drift from the target. */
    static final float MAX_CAMERA_DISTANCE = 30f;

    PhotoMode(Game game, MatchController feedback) {
        this.game = game;
        this.feedback = feedback;
        this.panel = new WidgetRenderer(game);
    }

    boolean isActive() { return this.active; }

    /** Only while paused with no settings or loadout screen open and a world loaded. */
    boolean canOpen() {
        return !(game.menu.inSettings || game.menu.inLoadout)
                && game.state == Game.GameState.PAUSED
                && game.world != null;
    }

    void open() {
        if (!this.canOpen()) return;
        this.active = true;
        this.uiHidden = false;
        game.camera.getPosition(this.target);
        this.position.set(game.cameraPosition);
        this.yaw = game.player.yaw;
        this.pitch = game.camera.pitch;
        this.roll = 0f;
        this.fov = game.settings.fov;
        // Seeded from the opening distance, at least 1; autofocus in update() later lowers the
        // floor to 0.6.
        this.focusDistance = Math.max(1f, this.position.distance(this.target));
        MpTestBot.log("pb photo open");
    }

    void close() {
        this.active = false;
        game.input.ignoreInput = false;
    }

    /** Camera motion and key handling for one frame. */
    void update(float delta) {
        // The flash fades at 2.2 per second, so 1 reaches 0 in about 0.45 s; this runs even while
        // inactive.
        this.wipe = Math.max(0f, this.wipe - delta * 2.2f);
        this.savedToast += delta;

        // This runs before the active check so the test hook can open a session that isn't active
        // yet.
        checkAutoStart();

        if (!this.active) return;

        // Anything but the plain pause screen ends the session.
        if (game.state != Game.GameState.PAUSED || game.menu.inSettings || game.menu.inLoadout) {
            this.active = false;
            return;
        }

        InputHandler input = game.input;
        // Right-drag looks only when the cursor is off the panel, so dragging a slider never turns
        // the camera.
        boolean looking = input.isMouseDown(1) && !this.isMouseOverPanel();
        double mx = input.mouseX;
        double my = input.mouseY;

        if (looking) {
            // With sensitivity 1 and fov 60: 0.0022 * 1.2 * 60 / 70 ≈ 0.00226 rad per pixel.
            float gain = 0.0022f * game.settings.mouseSensitivity * 1.2f
                    * this.fov / 70f;   // slower when zoomed
            this.yaw   += (float) (mx - this.lastMx) * gain;
            this.pitch  = Math.clamp(this.pitch + (float) (my - this.lastMy) * gain,
                    -1.5f, 1.5f);
        }
        // Tracked every frame, even when not looking, so the first drag frame doesn't jump by the
        // whole cursor travel.
        this.lastMx = mx;
        this.lastMy = my;

        // Camera-relative movement from the action bindings; DASH speeds it up.
        float boost = input.isActionDown(KeyBinding.DASH) ? 12f : 4.5f;
        float speed = boost * delta;
        float fwd   = input.actionAxis(KeyBinding.FORWARD, KeyBinding.BACK);
        float strafe = input.actionAxis(KeyBinding.RIGHT,  KeyBinding.LEFT);
        float up = (input.isActionDown(KeyBinding.JUMP) ? 1f : 0f)
                 - (input.isActionDown(KeyBinding.CROUCH) ? 1f : 0f);
        float cp = (float) Math.cos(this.pitch);
        // At yaw 0 and pitch 0 this is (0, 0, -1); a positive pitch gives negative y, so the
        // camera looks down.
        Vector3f forward = new Vector3f(
                (float) Math.sin(this.yaw) * cp,
                -(float) Math.sin(this.pitch),
                -(float) Math.cos(this.yaw) * cp);
        // Kept horizontal so strafing never changes height.
        Vector3f right = new Vector3f((float) Math.cos(this.yaw), 0f, (float) Math.sin(this.yaw));
        // While the stylizer is blocked, input movement is skipped, but the leash and terrain
        // step-up below still run.
        if (!game.input.ignoreInput) {
            this.position.fma(fwd * speed, forward).fma(strafe * speed, right)
                         .add(0f, up * speed, 0f);
        }
        // Keep the camera within reach of the target.
        Vector3f offset = new Vector3f(this.position).sub(this.target);
        // The offset is longer than 30 here, so it is never zero when normalised. An offset of 40
        // is pulled back to 30 along the same direction.
        if (offset.length() > MAX_CAMERA_DISTANCE) {
            this.position.set(this.target).fma(MAX_CAMERA_DISTANCE, offset.normalize());
        }

        // Never inside the terrain: step up while colliding, at most eight times.
        for (int i = 0; i < 8; i++) {
            if (!game.world.isSolid(this.position.x, this.position.y, this.position.z)) break;
            this.position.y += 0.25f;
        }

        // Q/E roll about the view axis, 0.6 rad/s, clamped to ±0.6 rad.
        if (input.isDown(GLFW.GLFW_KEY_Q)) this.roll -= delta * 0.6f;
        if (input.isDown(GLFW.GLFW_KEY_E)) this.roll += delta * 0.6f;
        this.roll = Math.clamp(this.roll, -0.6f, 0.6f);

        // The wheel zooms unless the cursor is over the panel.
        if (!this.isMouseOverPanel() && input.scrollDelta != 0f) {
            // One wheel notch narrows the view by 3°, within the same 20–110 range as the slider.
            this.fov = Math.clamp(this.fov - input.scrollDelta * 3f, 20f, 110f);
        }

        if (input.isPressed(GLFW.GLFW_KEY_H)) this.uiHidden = !this.uiHidden;

        // Enter or keypad Enter fires the shutter.
        boolean shoot = input.isPressed(GLFW.GLFW_KEY_ENTER)
                || input.isPressed(GLFW.GLFW_KEY_KP_ENTER);
        if (shoot) this.capture();

        if (this.autoFocus) {
            // The 0.6 floor matches the focus slider's lower end, sqrt(0.6).
            this.focusDistance = Math.max(0.6f, this.position.distance(this.target));
        }

        if (PHOTO_TEST_FRAME >= 0) runScriptedShot();
    }

    private boolean isMouseOverPanel() {
        if (this.uiHidden) return false;
        double[] m = game.cursorPosition();
        float ui = game.height / 900f;
        // Only the horizontal position counts. ui scales with height, so at 1080 px tall the right
        // 552 px count as panel.
        return m[0] > game.width - 460f * ui;
    }

    /** Shutter: arms a capture that applyEffects() services. */
    void capture() {
        // Accepted only from idle, so presses during a preview or a pending capture are dropped.
        if (this.active && this.state == 0) this.state = 2;
    }

    float[] getCameraState(Vector3f out) {
        // Null means no photo camera. The array order is yaw, pitch, hero flag (1 or 0), fov,
        // roll.
        if (!this.active) return null;
        out.set(this.position);
        return new float[] { this.yaw, this.pitch, this.hero ? 1f : 0f, this.fov, this.roll };
    }

    /** Feeds the post chain and services a pending capture. */
    void applyEffects() {
        if (!this.active) return;
        if (game.photoShutterRequested) {
            game.photoShutterRequested = false;
            this.capture();
        }
        // The post chain only runs when a setting departs from neutral.
        if (this.aperture > 0.001f || this.filter != 0 || Math.abs(this.exposure) > 0.01f || this.vignette > 0.01f) {
            if (this.postProcess == null) {
                this.postProcess = new PostProcessor();
            }
            this.postProcess.applyEffects(game.width, game.height, game.renderTarget.getSceneDepth(),
                    0.05f, 1600f, this.focusDistance, this.aperture, this.filter, this.exposure, this.vignette);
        }

        if (this.state == 2) {
            File shot = newPhotoFile();
            if (shot == null) { this.state = 0; return; }
            this.state = 1;
            // The name is only chosen here; nothing in this class writes the file.
            this.savedPath = shot.getAbsolutePath();
            game.screenshot.path = this.savedPath;
            // A flash of 1 makes isPreviewFull true until the next update starts the fade.
            this.wipe = 1f;
            this.savedToast = 0f;
            game.audio.play(Effects.SoundEvent.UI_CLICK, 1f);
            game.audio.playPitched(Effects.SoundEvent.CHARGE_READY_HEAVY, 0.4f, 1.6f);
            this.feedback.sendStat(15, 0);
            MpTestBot.log("pb photo saved " + this.savedPath);
        }
    }

    /** True while the preview has (almost) fully covered the screen. */
    boolean isPreviewReady() { return this.active && this.state == 1 && this.wipe > 0.99f; }

    /** True while the preview fully owns the screen. */
    boolean isPreviewFull() { return this.active && this.state == 1 && this.wipe >= 1f; }

    /**
     * The array order defines filter indices; index 0 must stay the neutral grade.
     */
    private static final String[] FILTER_KEYS = {
            "photo.f.none", "photo.f.sun", "photo.f.north",
            "photo.f.asgard", "photo.f.ember", "photo.f.vivid", "photo.f.dream"};

    // ======================== rendering ========================

    void render(float delta) {
        if (!this.active) {
            // Leaving the session also drops a capture that was requested but not serviced.
            this.state = 0;
            return;
        }
        Canvas g = game.canvas;

        // Full preview: draw nothing over the shot.
        if (this.state == 1 && this.wipe >= 1f) {
            return;
        }

        // Leave the preview once the flash starts fading.
        if (this.state == 1) this.state = 0;

        if (this.wipe > 0f) {
            // The alpha falls off quadratically: a wipe of 0.5 gives 0.25 * 0.85 ≈ 0.21.
            g.fillRect(0f, 0f, game.width, game.height, 0xFFFFFF,
                    this.wipe * this.wipe * 0.85f);
        }

        if (this.savedToast < 3.5f) {
            // savedToast starts at 99, so no toast shows before the first capture. The toast fades
            // in over 0.2 s and is gone after 3.5 s.
            float a = KillFeed.easeOut(Math.min(1f, this.savedToast / 0.2f))
                    * (1f - KillFeed.easeIn(KillFeed.progress(this.savedToast, 3f, 0.5f)));
            String text = org.example.Localization.translate("photo.saved", shortenPath(this.savedPath));
            float h = g.wrapHeight(text, 15f * delta, game.width * 0.6f, 1, 0.06f);
            float w = g.measureText(text, h, 1, 0.06f);
            // Two mirrored gradients fade out from the centre line, each one text-width wide.
            g.drawGradientRect(game.width / 2f - w, game.height - 90f * delta, w, 34f * delta, 0x0C0704, 0f, 0x0C0704, 0.6f * a);
            g.drawGradientRect(game.width / 2f, game.height - 90f * delta, w, 34f * delta, 0x0C0704, 0.6f * a, 0x0C0704, 0f);
            g.drawText(text, game.width / 2f, game.height - 82f * delta, h, 0xFFFFFF, a, 1, 0.06f);
        }

        // Hidden: only the prompt to show the panel again.
        if (this.uiHidden) {
            KeyRenderer.drawFormatted(g, game.input, "{0}  " + org.example.Localization.translate("ctl.photo.show"),
                    new Object[] { GLFW.GLFW_KEY_H }, 30f * delta, game.height - 40f * delta,
                    13f * delta, 0xFFFFFF, 0.6f, 0.15f, true);
            return;
        }

        panel.begin(delta);

        // Composition grid — shown while the right mouse button is held.
        if (game.input.isMouseDown(1)) {
            // Rule-of-thirds lines: two vertical and two horizontal, at 1/3 and 2/3.
            for (int i = 1; i <= 2; i++) {
                g.fillRect(game.width * i / 3f, 0f, 1f, game.height, 0xFFFFFF, 0.18f);
                g.fillRect(0f, game.height * i / 3f, game.width, 1f, 0xFFFFFF, 0.18f);
            }
        }

        // --- the panel ------------------------------------
        float pw = 420f * delta;
        float px = game.width - pw - 30f * delta;
        float py = 40f * delta;
        float H  = 700f * delta;
        float row = 38f * delta;

        panel.drawPanel(px, py, pw, H, org.example.Localization.translate("photo.title"));

        float ix = px + 20f * delta;
        float iw = pw - 40f * delta;
        float by = py + 72f * delta;

        // Camera
        this.fov = panel.drawSlider("phfov", ix, by, iw, row, org.example.Localization.translate("photo.fov"),
                this.fov, 20f, 110f, Math.round(this.fov) + "°");
        by += row;
        // The same ±0.6 rad range as the Q/E clamp in update().
        this.roll = panel.drawSlider("phroll", ix, by, iw, row,
                org.example.Localization.translate("photo.roll"),
                this.roll, -0.6f, 0.6f, Math.round(java.lang.Math.toDegrees(this.roll)) + "°");
        by += row + 10f * delta;

        // Depth of field
        panel.drawLabelRow(org.example.Localization.translate("photo.dof"), ix, by, iw);
        by += 26f * delta;
        this.aperture = panel.drawSlider("phap", ix, by, iw, row, org.example.Localization.translate("photo.aperture"),
                this.aperture, 0f, 1f, Math.round(this.aperture * 100f) + "%");
        by += row;
        this.autoFocus = panel.drawToggle("phauto", ix, by, iw, row, org.example.Localization.translate("photo.autofocus"), this.autoFocus);
        by += row;
        // A square-root slider gives the near range most of the travel.
        float root = (float) Math.sqrt(this.focusDistance);
        // Over sqrt(0.6)…sqrt(80), about 0.77…8.94, the slider midpoint ≈ 4.86 maps to about 23.6
        // m, so the 0.6–23.6 m range gets half the travel.
        float picked = panel.drawSlider("phfocus", ix, by, iw, row,
                org.example.Localization.translate("photo.focus"), root,
                (float) Math.sqrt(0.6f), (float) Math.sqrt(80f),
                org.example.Localization.translate("rec.unit.m", String.format(Locale.ROOT, "%.1f", this.focusDistance)));
        // Only a real drag takes AF off: the sqrt round trip is not exact.
        if (Math.abs(picked * picked - this.focusDistance) > 0.01f) {
            // Setting a distance by hand turns autofocus off, otherwise update() would overwrite
            // it next frame.
            this.focusDistance = picked * picked;
            this.autoFocus = false;
        }
        by += row + 10f * delta;

        // Colour
        panel.drawLabelRow(org.example.Localization.translate("photo.look"), ix, by, iw);
        by += 26f * delta;
        // Translated every frame, so a language change shows at once.
        String[] names = new String[FILTER_KEYS.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = org.example.Localization.translate(FILTER_KEYS[i]);
        }
        this.filter = panel.drawOptionPicker("phgrade", ix, by, iw, row, org.example.Localization.translate("photo.filter"), names, this.filter, true);
        by += row;
        this.exposure = panel.drawSlider("phexp", ix, by, iw, row, org.example.Localization.translate("photo.exposure"),
                this.exposure, -1.5f, 1.5f, String.format(Locale.ROOT, "%+.1f", this.exposure));
        by += row;
        this.vignette = panel.drawSlider("phvig", ix, by, iw, row, org.example.Localization.translate("photo.vignette"),
                this.vignette, 0f, 1f, Math.round(this.vignette * 100f) + "%");
        by += row;
        this.hero = panel.drawToggle("phhero", ix, by, iw, row, org.example.Localization.translate("photo.hero"), this.hero);
        by += row + 16f * delta;

        // Actions
        if (panel.drawTab("phshot", ix, by, iw, 54f * delta, org.example.Localization.translate("photo.take"),
                0xE3AE55, true)) this.capture();
        by += 64f * delta;

        float half = (iw - 10f * delta) / 2f;
        if (panel.drawTab("phhide", ix, by, half, 44f * delta,
                org.example.Localization.translate("photo.hide"), 0xA8A49A, false)) this.uiHidden = true;
        if (panel.drawTab("phback", ix + half + 10f * delta, by, half, 44f * delta,
                org.example.Localization.translate("common.back"), 0xD9573B, false)) this.close();

        game.overlay.renderHoverHint();

        panel.end();
    }

    /** Keeps the last three parts of a long path. */
    private static String shortenPath(String path) {
        Path p = Path.of(path);
        int n = p.getNameCount();
        // Separators are always backslashes. "a/b/c/d/e.png" becomes "...\c\d\e.png"; paths with
        // fewer than three parts are returned whole.
        return n >= 3 ? "...\\" + p.subpath(n - 3, n) : path;
    }

    // ======================== files ========================

    static Path getPhotoDir() {
        return DirectoryLocator.getPicturesDir().resolve("Cragnarok");
    }

    private static File newPhotoFile() {
        Path dir = getPhotoDir();
        // If the folder cannot be created, null is returned.
        try { Files.createDirectories(dir); } catch (Exception e) { return null; }
        String base = "Cragnarok_" + LocalDateTime.now()
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"))
                + ".png";
        File f = dir.resolve(base).toFile();
        // Two captures in the same second must not overwrite each other.
        for (int i = 2; f.exists(); i++) {
            f = dir.resolve(base.replace(".png", "_" + i + ".png")).toFile();
        }
        return f;
    }

    // ======================== test hook ========================

    /**
     * {@code -Dcragnarok.photoTest=<frame>} opens photo mode on that frame and
     * runs a scripted sequence of shots through several filters.
     */
    static final int PHOTO_TEST_FRAME = Integer.getInteger("cragnarok.photoTest", -1);

    void checkAutoStart() {
        // Fires only on that exact frame; if a screen is open then, the scripted run never starts.
        if (PHOTO_TEST_FRAME >= 0 && game.frameCount == PHOTO_TEST_FRAME && !(game.menu.inSettings || game.menu.inLoadout)) {
            game.pauseWorld();
            this.open();
        }
    }

    private void runScriptedShot() {
        // Frames since the test frame. The script below keys off exact values of f.
        int f = game.frameCount - PHOTO_TEST_FRAME;

        if (f == 6) {
            // Frame the target from a few metres away.
            this.yaw = game.camera.yaw + (float) Math.PI - 0.5f;
            this.pitch = 0.18f;
            Vector3f fwd = new Vector3f((float) Math.sin(this.yaw), 0f, -(float) Math.cos(this.yaw));
            this.position.set(this.target).fma(-3.6f, fwd).add(0f, 0.5f, 0f);
        }
        // 53 frames at 0.002 rad turn the view by about 0.106 rad in total.
        if (f > 6 && f < 60) this.yaw += 0.002f;

        if (f == 60) { this.filter = 1; this.aperture = 0.8f; this.vignette = 0.45f; }
        if (f == 70) tagSavedPath("photo-panel");
        if (f == 80) this.capture();

        if (f == 110) this.filter = 4;
        if (f == 120) { this.uiHidden = true; tagSavedPath("photo-asgard"); }
        if (f == 130) { this.uiHidden = false; this.filter = 3; }
        if (f == 140) tagSavedPath("photo-ember");
        if (f == 150) { this.filter = 6; this.aperture = 1f; this.autoFocus = true; }
        if (f == 160) this.capture();

        if (f == 190) tagSavedPath("photo-notice");
    }

    /** Saves this frame as the launch's screenshot path tagged with {@code tag}. */
    private void tagSavedPath(String tag) {
        String path = game.launchOptions.screenshotPath();
        // "x.png" becomes "x-photo-ember.png". Without a screenshot path nothing is saved.
        if (path != null) game.screenshot.path = path.replace(".png", "-" + tag + ".png");
    }

    // The sandbox's "Photos and messages" row: 0 shows the photo-saved message again, 1 opens photo mode
    void show(int what) {
        if (what == 0) this.savedToast = 0f;
        else this.open();
    }
}
