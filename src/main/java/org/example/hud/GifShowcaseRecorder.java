/*
 * Plays a list of scripted showcase scenes inside the running game and, when saving to disk,
 * records each one as a GIF with a PNG poster, then writes Markdown, HTML and JSON indexes of the
 * clips. start() saves the key bindings and HUD flag, makes sure a showcase arena exists and
 * snapshots its voxels. The game then calls tick() once per frame to drive the scene's director,
 * synthetic inputs and camera clock, and captureFrame() after rendering to read the framebuffer
 * once recording has begun. A finished scene's frames go to a single background encoder thread
 * while the next scene starts, and finish() waits for those encodes, writes the indexes and
 * restores the saved game state. In preview mode scenes only play and nothing is captured or
 * written.
 */
package org.example.hud;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.example.Localization;
import org.example.VersionInfo;
import org.example.gif.GifEncoder;
import org.example.terrain.LayoutConfig;
import org.example.terrain.Prop;
import org.example.terrain.World;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL33;
import org.lwjgl.system.MemoryUtil;

final class GifShowcaseRecorder {
    static final int FRAME_RATE = 30;
    static final int GIF_WIDTH = 640;
    static final int GIF_HEIGHT = 360;
    static final int MAX_POSTER_WIDTH = 1280;
    /**
     * Parsed once at class load from a system property; the default string "0" gives a dither
     * amount of zero.
     */
    static final float GIF_DITHER = Float.parseFloat(System.getProperty("cragnarok.gifDither","0"));
    /**
     * Integer.getInteger falls back to 7 when the property is absent or not a valid integer.
     */
    static final int GIF_THRESHOLD = Integer.getInteger("cragnarok.gifThreshold", 7);
    private final Game game;
    private final Showcase showcase;
    /**
     * Copied in start(); sceneIndex is the next entry startNextScene will try, so it can run past
     * skipped entries.
     */
    private List<SceneEntry> scenes = List.of();
    private int sceneIndex;
    SceneEntry currentScene;
    SceneEntry.SceneDirector sceneState;
    private int sceneFrame;

    boolean running;
    private boolean saveToDisk, exitWhenDone;
    private Path outputDir;
    private long startNanos;
    private boolean capturing;
    /**
     * Frames of the current scene, already at GIF size; null outside a scene and after
     * encodeCurrentScene takes ownership.
     */
    private List<int[]> frames;
    private BufferedImage poster;
    /**
     * Index in frames whose image becomes the poster, chosen in beginScene from the scene's blend
     * value.
     */
    private int posterFrame;
    private World world;
    /**
     * Snapshot of the arena's voxels laid out with x outermost, then z, then y innermost;
     * restoreVoxels must walk cells in exactly this order.
     */
    private byte[] voxelSnapshot;
    /**
     * Inclusive cell bounds of the snapshot box, already clamped to the world size.
     */
    private int snapMinX, snapMinY, snapMinZ, snapMaxX, snapMaxY, snapMaxZ;
    /**
     * Props that were active when the snapshot was taken; restoreVoxels checks them to decide
     * whether a cheap restore is still possible.
     */
    private final List<Prop> props = new java.util.ArrayList<>();
    private java.util.concurrent.ExecutorService encoder;
    private final List<java.util.concurrent.Future<?>> pendingEncodes = new java.util.ArrayList<>();
    /**
     * One entry per encoded scene: key, group, German title, English title, GIF byte size as Long,
     * frame count and frame step; the last three are filled in by the encoder thread while holding
     * the array's lock.
     */
    private final List<Object[]> results = new java.util.ArrayList<>();
    private final List<String> skipped = new java.util.ArrayList<>();
    private Map<String,String> captionsDe = Map.of(), captionsEn = Map.of();
    /**
     * Native read-back buffer and its heap copy, reused across frames and only reallocated when
     * the viewport needs more bytes.
     */
    private java.nio.ByteBuffer pixelBuffer;
    private byte[] pixelBytes;
    /**
     * Bindings that were active before start(), put back by finish().
     */
    private KeyBindings2 savedRenderMode;
    private boolean savedHudFlag;
    /**
     * Bindings installed for the whole run, so applyInputs and releaseInputs resolve each action
     * to a known key or button code.
     */
    private final KeyBindings2 keyBindings = KeyBindings2.create();

    GifShowcaseRecorder(Game game, Showcase showcase) {
        this.game = game;
        this.showcase = showcase;
    }

    void start(List<SceneEntry> scenes, Path outputDir, boolean saveToDisk, boolean exitWhenDone) {
        // Restarting goes through finish(false), which in save mode waits for the old run's
        // encodes and writes its index before the new settings replace it.
        if (running) stop("restart");
        this.scenes = new java.util.ArrayList<>(scenes);
        this.sceneIndex = 0;
        this.outputDir = outputDir;
        this.saveToDisk = saveToDisk;
        this.exitWhenDone = exitWhenDone;
        results.clear();
        this.captionsDe = Localization.loadBundle("de");
        this.captionsEn = Localization.loadBundle("en");
        skipped.clear();
        currentScene = null;
        running = true;
        startNanos = System.nanoTime();
        savedRenderMode = game.input.keybinds;
        savedHudFlag = game.hudVisible;
        game.input.keybinds = keyBindings;
        if (saveToDisk) {
            // A failed directory creation is only logged; the later file writes then fail inside
            // the encoder task and are logged there.
            try { Files.createDirectories(outputDir); } catch (IOException e) { log("cannot create " + outputDir + ": " + e); }
            // Created once and kept across runs; a single thread encodes scenes one after another,
            // and the daemon flag keeps it from holding the JVM open.
            if (encoder == null) encoder = java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "gif-encoder"); t.setDaemon(true); return t; });
        }
        // The current world is reused only if it is built, has no pending dirty regions and every
        // prop is placed; otherwise a fresh showcase world is generated from the fixed seed.
        boolean arena = game.world != null && game.world.built && game.world.dirtyRegions.isEmpty()
            && !hasUnplacedProps();
        if (!arena) {
            game.actions.generateWorld(Showcase.SHOWCASE_SEED, 0);
            game.actions.sandbox = true;
        }
        // Taken after any regeneration, so the snapshot is the baseline every scene is restored
        // to.
        snapshotVoxels();
        log("run: " + this.scenes.size() + " scenes"
            + (saveToDisk ? " -> " + outputDir.toAbsolutePath() : " (preview)"));
    }

    void stop(String reason) {
        // Does nothing once finish() has run, so repeated stops are harmless.
        if (!running) return;
        log("stopped: " + reason);
        finish(false);
    }

    private void finish(boolean completed) {
        running = false;
        capturing = false;
        currentScene = null;
        sceneState = null;
        frames = null;
        releaseInputs();
        game.camera.timeOverride = Float.NaN;
        // Falls back to the bindings already installed when none were saved.
        game.input.keybinds = savedRenderMode != null ? savedRenderMode : game.input.keybinds;
        game.hudVisible = savedHudFlag;
        // Preview runs queue no encodes and write no index, so only the message or window close
        // remains.
        if (!saveToDisk) {
            if (completed && !exitWhenDone) {
                game.showMessage(Localization.encodeTemplate("showcase.done", results.size()), false);
            }
            if (exitWhenDone) {
                GLFW.glfwSetWindowShouldClose(game.window, true);
            }
            return;
        }
        // Blocks until each queued encode completes, so the sizes in results are final and
        // writeIndex finds the files on disk.
        for (var f : pendingEncodes) {
            try { f.get(); } catch (Exception e) { log("encoder: " + e); }
        }
        pendingEncodes.clear();
        writeIndex();
        long bytes = 0;
        for (Object[] r : results) {
            // Index 4 holds the byte size set by the encoder; Future.get above makes that write
            // visible here, and a failed encode leaves it at 0.
            bytes += (Long) r[4];
        }
        // Dividing by 1.048576e6 turns bytes into mebibytes.
        log(String.format(Locale.ROOT, "done: %d GIFs, %.1f MB, %d skipped, %.0f s -> %s",
            results.size(), bytes / 1.048576e6, skipped.size(), (System.nanoTime() - startNanos) / 1e9, outputDir.toAbsolutePath()));
        if (completed && !exitWhenDone) {
            game.showMessage(Localization.encodeTemplate("showcase.done", results.size()), false);
        }
        if (exitWhenDone) {
            GLFW.glfwSetWindowShouldClose(game.window, true);
        }
    }

    // ===== frame loop =====

    void tick() {
        // Called once per game frame; advances the current scene by exactly one frame, and starts
        // the next scene or finishes the run when none is active.
        if (!running) {
            return;
        }
        // In batch mode a death restarts the match and recording carries on; in interactive mode
        // leaving play ends the run; any other state in batch mode keeps ticking.
        if (game.state != Game.GameState.PLAYING) {
            if (exitWhenDone && game.state == Game.GameState.DEAD) {
                game.sandbox.startMatch();
            } else if (!exitWhenDone) {
                stop("left the game");
                return;
            }
        }
        // A null scene means either the first tick or that the previous scene was handed off; with
        // no playable scene left the run completes.
        if (currentScene == null && !startNextScene()) {
            finish(true);
            return;
        }
        // Scene time comes from the frame count, not the wall clock, so frame 45 is always 1.5 s
        // at 30 fps however slowly the game renders.
        sceneState.time = sceneFrame * (1f / FRAME_RATE);
        // Recording starts at the first frame after the lead-in where the director is inactive, or
        // unconditionally once 20 s have passed; with a 1.5 s lead-in that is frame 45 at the
        // earliest and frame 646 at the latest.
        int leadInFrames = Math.round(currentScene.leadIn * FRAME_RATE);
        if (sceneStartFrame < 0 && sceneFrame >= leadInFrames
            && (!sceneState.active || sceneFrame > leadInFrames + 20 * FRAME_RATE)) {
            sceneStartFrame = sceneFrame;
        }
        // Stays -1 until recording starts, then counts seconds since the start frame.
        sceneState.startTime = sceneStartFrame < 0 ? -1
            : (sceneFrame - sceneStartFrame) * (1f / FRAME_RATE);

        var moveType = currentScene.moveType != null ? currentScene.moveType : Game.Weapon.RIFLE;
        // Through the lead-in, including its last frame, the scene's weapon is handed back if the
        // player holds another one.
        if (sceneFrame <= leadInFrames && game.selectedWeapon != moveType) {
            game.sandbox.giveWeapon(moveType);
            game.attackTimer = 0;
        }
        // Flags are cleared every tick and set again by the scene's onEnd callback, which runs
        // each frame; whatever it sets becomes the held bindings in applyInputs.
        java.util.Arrays.fill(sceneState.flagsSet, false);
        currentScene.onEnd.accept(sceneState);
        for (var e : sceneState.spawned) {
            // Raised to at least 0.5 on every tick, so spawned entities never drop below that stun
            // and stagger while the scene runs.
            e.hitStun = Math.max(e.hitStun, 0.5f);
            e.hitStagger = Math.max(e.hitStagger, 0.5f);
        }
        sceneState.updateAnchors();
        applyInputs();

        game.pitchOffset = 0;
        // Pins the camera's animation clock to the scene clock, matching sceneState.time.
        game.camera.timeOverride = sceneFrame / (float) FRAME_RATE;

        // captureFrame reads this flag; it is true only when saving and after the start frame.
        capturing = saveToDisk
            && sceneStartFrame >= 0;
        sceneFrame++;
        // Preview collects no frames, so the scene ends by frame count; encodeCurrentScene then
        // only clears the scene because nothing is saved.
        if (!saveToDisk && sceneStartFrame >= 0
            && sceneFrame - sceneStartFrame >= currentScene.getTotalFrames()) {
            encodeCurrentScene();
        }
    }

    /**
     * -1 while the current scene is still in its lead-in.
     */
    private int sceneStartFrame = -1;

    private boolean startNextScene() {
        while (sceneIndex < scenes.size()) {
            SceneEntry entry = scenes.get(sceneIndex++);
            // Scenes whose condition fails are recorded with their reason and never played.
            if (!entry.condition.getAsBoolean()) {
                skipped.add(entry.key + ": " + entry.conditionLabel);
                log("skip " + entry.key + ": " + entry.conditionLabel);
                continue;
            }
            // Waits on the oldest encodes until at most one is pending, which bounds how many
            // scenes' frame lists are held in memory at once.
            while (pendingEncodes.size() >= 2) {
                try {
                    pendingEncodes.removeFirst().get();
                } catch (Exception e) {
                    log("encoder: " + e);
                }
            }
            beginScene(entry);
            return true;
        }
        return false;
    }

    private void beginScene(SceneEntry scene) {
        currentScene = scene;
        sceneFrame = 0;
        sceneStartFrame = -1;

        game.audio.stopAll();
        restoreVoxels();
        // Cleared again here, after restoreVoxels has written any blocks back.
        game.world.dirtyRegions.clear();
        game.clearWorldSystems();

        // Every scene starts from the same sandbox baseline, whatever the previous scene changed.
        var s = game.sandbox;
        s.refillAmmo = true;
        s.refillStamina = true;
        s.noAutoSpawn = false;
        s.wavesOn = false;
        s.infiniteAmmo = false;
        s.godMode = false;
        s.noClip = false;
        s.noCooldowns = false;
        s.forced = false;
        s.networked = false;
        s.refillHealth = false;
        s.speedIndex = 3;
        s.zoneSpawner.resume();
        game.actions.resetWorldState();
        if (DevTestHarness.deterministic) {
            // The seed depends only on the scene key, so a scene replays identically in
            // deterministic mode; the XORs give each random source its own seed.
            long seed = (scene.key.hashCode() * -7046029254386353131L);
            DevTestHarness.seedRandomValue(seed);
            game.fieldRandom.setSeed(seed ^ 1);
            game.sceneRandom.setSeed(seed ^ 2);
            RobotRenderer.random.setSeed(seed ^ 3);
        }
        game.matchController.scoreboard.reset();
        s.setCharacter(scene.cameraPreset);
        s.setVariant(0);
        s.weaponLevel = 1;
        s.giveWeapon(scene.moveType != null ? scene.moveType : Game.Weapon.RIFLE);
        game.attackTimer = 0;
        game.swingTimer = 0;
        game.shake = 0;
        game.hudVisible = false;
        game.spectacle.camera.reset();
        game.pitchOffset = 0;
        game.yawOffset = 0;
        game.recoil = 0;
        // Clears every rune type for the local player.
        for (RuneManager.RuneType rune : RuneManager.RuneType.values()) game.runes.clearPower(game.localPlayerId(), rune);

        // A fresh director per scene, so no state carries over from the previous one.
        sceneState = new SceneEntry.SceneDirector(game, this, scene, showcase.getAnimation());
        sceneState.moveTo(0, 12, 0);
        // Forces the first cameraPose call of the scene to snap instead of easing in from the last
        // shot.
        hasSmoothed = false;
        smoothedMode = -1;

        frames = new ArrayList<>();
        poster = null;
        // Example: blend 0.5 with 90 total frames picks frame 45; blend 1.0 would give 90 and is
        // clamped to 89.
        posterFrame = Math.clamp(Math.round(scene.blend * scene.getTotalFrames()), 0, scene.getTotalFrames() - 1);
        // Runs after all resets so the scene's setup sees the baseline state.
        scene.onStart.accept(sceneState);
        log("scene " + scene.key + " on " + scene.channel + " (" + scene.duration + " s)");
    }

    private void encodeCurrentScene() {
        SceneEntry scene = currentScene;
        // Clearing the scene first makes the next tick start the next one.
        currentScene = null;
        capturing = false;
        if (!saveToDisk || frames == null) {
            return;
        }
        // The lambda keeps the frame list and poster, while frames is nulled so captureFrame
        // cannot append to a list now owned by the encoder.
        var captured = frames;
        var image = poster;
        frames = null;
        // German captions fall back to the English bundle; English captions use only the English
        // bundle.
        String titleDe = scene.resolveCaption(captionsDe, captionsEn);
        String titleEn = scene.resolveCaption(captionsEn, captionsEn);
        // Added before encoding, so results keeps scene order; the zero size and counts are
        // replaced when the encode succeeds.
        Object[] result = {scene.key, scene.group, titleDe, titleEn, 0L, 0, 0};
        results.add(result);
        pendingEncodes.add(encoder.submit(() -> {
            long t0 = System.nanoTime();
            try {
                var gif = new GifEncoder(captured, GIF_WIDTH, GIF_HEIGHT, FRAME_RATE);
                gif.ditherAmount = GIF_DITHER;
                gif.baseStep = GIF_THRESHOLD;
                byte[] bytes = gif.encode();
                Files.write(outputDir.resolve(scene.key + ".gif"), bytes);
                if (image != null) {
                    ImageIO.write(image, "png", outputDir.resolve(scene.key + ".png").toFile());
                }
                synchronized (result) {
                    result[4] = (long) bytes.length;
                    result[5] = gif.frameCount;
                    result[6] = gif.frameStep;
                }
                // FRAME_RATE divided by the frame step is the GIF's effective rate, e.g. a step of
                // 2 gives 15 fps.
                log(String.format(Locale.ROOT, "%s.gif %.2f MB, %d frames at %d fps%s, %d ms",
                    scene.key, bytes.length / 1.048576e6, gif.frameCount, FRAME_RATE / gif.frameStep,
                    gif.scale < 1 ? ", scaled " + gif.scale : "", (System.nanoTime() - t0) / 1_000_000));
            } catch (Throwable t) {
                // Any failure is only logged, so the future completes normally and the result
                // keeps its zero size.
                log("encoding " + scene.key + " failed: " + t);
            }
        }));
    }

    private void applyInputs() {
        InputHandler input = game.input;
        for (KeyBinding b : KeyBinding.ALL) {
            // Only bindings in groups 0 to 2, plus INTERACT and EMOTE, are driven by the script.
            if (b.group > 2 && b != KeyBinding.INTERACT && b != KeyBinding.EMOTE) {
                continue;
            }
            int code = keyBindings.codeOf(b, 0);
            boolean pressed = sceneState.flagsSet[b.ordinal()];
            if (KeyBindings2.isKeyboardKey(code)) {
                input.setKey(code, pressed);
            } else if (KeyBindings2.isMouseButton(code)) {
                // Mouse buttons use codes offset by 400, so code 401 becomes button 1.
                input.setMouseButton(code - 400, pressed);
            }
        }
        // Zeroed on every tick, so no mouse motion or scroll reaches the game during a scene.
        input.scrollDelta = 0;
        input.mouseDeltaY = 0;
        input.mouseDeltaX = 0;
    }

    private void releaseInputs() {
        InputHandler input = game.input;
        for (KeyBinding b : KeyBinding.ALL) {
            // Walks the same set of bindings as applyInputs, so every input the script could hold
            // is released.
            if (b.group > 2 && b != KeyBinding.INTERACT && b != KeyBinding.EMOTE) {
                continue;
            }
            int code = keyBindings.codeOf(b, 0);
            if (KeyBindings2.isKeyboardKey(code)) {
                input.resetKey(code);
            } else if (KeyBindings2.isMouseButton(code)) {
                input.setMouseButton(code - 400, false);
            }
        }
    }

    /**
     * Half-size, in world units, of the square around the layout centre that is snapshotted.
     */
    private static final float ARENA_RADIUS = 167;

    private void snapshotVoxels() {
        world = game.world;
        LayoutConfig layout = showcase.getAnimation();
        // World units are turned into cells and clamped to the world, so the box is always inside
        // valid indices.
        snapMinX = Math.max(0, World.toCell(layout.halfWidth - ARENA_RADIUS));
        snapMaxX = Math.min(world.sizeX - 1, World.toCell(layout.halfWidth + ARENA_RADIUS));
        snapMinZ = Math.max(0, World.toCell(layout.halfHeight - ARENA_RADIUS));
        snapMaxZ = Math.min(world.sizeZ - 1, World.toCell(layout.halfHeight + ARENA_RADIUS));
        // Only heights from 8 to 64 world units are stored; changes outside that range are not
        // undone by restoreVoxels.
        snapMinY = World.toCell(8);
        snapMaxY = Math.min(world.sizeY - 1, World.toCell(64));
        // One byte per cell; voxel values are narrowed to byte here and written back as bytes.
        voxelSnapshot = new byte[(snapMaxX - snapMinX + 1) * (snapMaxY - snapMinY + 1) * (snapMaxZ - snapMinZ + 1)];
        int idx = 0;
        for (int x = snapMinX; x <= snapMaxX; x++) {
            for (int z = snapMinZ; z <= snapMaxZ; z++) {
                for (int y = snapMinY; y <= snapMaxY; y++) {
                    voxelSnapshot[idx++] = (byte) world.voxelAt(x, y, z);
                }
            }
        }
        // Only props active at snapshot time are tracked.
        props.clear();
        for (Prop p : world.props) {
            if (p.active) {
                props.add(p);
            }
        }
    }

    private boolean hasUnplacedProps() {
        if (game.world == null) return false;
        // Any inactive prop makes the world count as unfit for reuse in start().
        for (var p : game.world.props) if (!p.active) return true;
        return false;
    }

    /** Puts the arena's voxels back from the snapshot, or rebuilds the map if the world changed or props broke. */
    private void restoreVoxels() {
        var current = game.world;
        boolean propsBroke = false;
        for (Prop p : props) {
            // A tracked prop that became inactive or has any progress cannot be undone by voxels
            // alone, so the map is rebuilt.
            if (!p.active || p.progress > 0) propsBroke = true;
        }
        // The fast path requires the very same world object that was snapshotted.
        if (current == world && voxelSnapshot != null && !propsBroke) {
            current.dirtyRegions.clear();
            int idx = 0;
            int changed = 0;
            for (int x = snapMinX; x <= snapMaxX; x++) {
                for (int z = snapMinZ; z <= snapMaxZ; z++) {
                    // idx advances in the y loop itself, so it stays aligned with the snapshot
                    // layout even for unchanged cells.
                    for (int y = snapMinY; y <= snapMaxY; y++, idx++) {
                        byte was = voxelSnapshot[idx];
                        if (current.voxelAt(x, y, z) != was) {
                            // Only cells that differ are written.
                            current.setBlock(x, y, z, was);
                            changed++;
                        }
                    }
                }
            }
            // Recorded block changes and particles from the previous scene are dropped so nothing
            // carries over.
            current.changedBlocks.clear();
            game.particles.clear();
            if (changed > 0) {
                log("put back " + changed + " voxels");
            }
            return;
        }
        log("rebuilding the map" + (propsBroke ? " (props broke)" : ""));
        // Rebuilding replaces the world, so a new snapshot becomes the baseline.
        game.actions.generateWorld(Showcase.SHOWCASE_SEED, 0);
        game.actions.sandbox = true;
        snapshotVoxels();
    }

    // ===== capture =====

    void captureFrame() {
        // Called after rendering; reads the framebuffer while recording, crops and scales it to
        // the GIF size, keeps the poster, and hands the scene off once it has enough frames.
        if (!running || currentScene == null) {
            return;
        }
        // False in preview mode and during the lead-in.
        if (!capturing) {
            return;
        }
        int vw = game.width, vh = game.height;
        if (vw < 16 || vh < 16) {
            return;
        }
        // Crops to the largest centred 16:9 region, e.g. 1920x1200 gives 1920x1080 with 60 rows
        // cut at top and bottom, and 800x600 gives 800x450 with oy 75.
        int croppedWidth = Math.min(vw, vh * 16 / 9);
        int croppedHeight = croppedWidth * 9 / 16;
        int ox = (vw - croppedWidth) / 2;
        int oy = (vh - croppedHeight) / 2;
        int bytes = vw * vh * 4;
        // The native buffer only grows; the old one is freed explicitly because it is not on the
        // Java heap.
        if (pixelBuffer == null || pixelBuffer.capacity() < bytes) {
            if (pixelBuffer != null) {
                MemoryUtil.memFree(pixelBuffer);
            }
            pixelBuffer = MemoryUtil.memAlloc(bytes);
            pixelBytes = new byte[bytes];
        }
        pixelBuffer.clear();
        // Rows are read tightly packed, matching the vw*4 stride used below.
        GL33.glPixelStorei(GL33.GL_PACK_ALIGNMENT, 1);
        GL33.glReadPixels(0, 0, vw, vh, GL33.GL_RGBA, GL33.GL_UNSIGNED_BYTE, pixelBuffer);
        pixelBuffer.get(pixelBytes, 0, bytes);
        int[] img = new int[croppedWidth * croppedHeight];
        for (int y = 0; y < croppedHeight; y++) {
            // OpenGL returns rows bottom-up, so the source row is flipped to make the image
            // top-down.
            int src = (vh - 1 - (oy + y)) * vw * 4;
            int i = y * croppedWidth;
            for (int x = 0; x < croppedWidth; x++) {
                int s = src + (ox + x) * 4;
                // Alpha is dropped and each pixel is packed as 0xRRGGBB.
                img[i + x] = ((pixelBytes[s] & 0xFF) << 16) | ((pixelBytes[s + 1] & 0xFF) << 8) | (pixelBytes[s + 2] & 0xFF);
            }
        }
        // An exact 1280x720 crop is box-halved, an exact 640x360 crop is used as it is, and any
        // other size is resampled by GifEncoder.
        frames.add(croppedWidth == 2 * GIF_WIDTH && croppedHeight == 2 * GIF_HEIGHT ? halveImage(img, croppedWidth, croppedHeight)
            : croppedWidth == GIF_WIDTH && croppedHeight == GIF_HEIGHT ? img : GifEncoder.scaleImage(img, croppedWidth, croppedHeight, GIF_WIDTH, GIF_HEIGHT));
        // The first frame always sets a poster, so a scene ending early still has one; it is
        // replaced when the chosen frame arrives.
        if (frames.size() - 1 == posterFrame || poster == null) {
            // Example: a 1920x1080 crop gives a 1280x720 poster, while a 1280x720 crop reuses the
            // image unscaled.
            int pw = Math.min(croppedWidth, MAX_POSTER_WIDTH);
            int ph = pw * 9 / 16;
            int[] posterImg = pw == croppedWidth ? img : GifEncoder.scaleImage(img, croppedWidth, croppedHeight, pw, ph);
            BufferedImage im = new BufferedImage(pw, ph, BufferedImage.TYPE_INT_RGB);
            im.setRGB(0, 0, pw, ph, posterImg, 0, pw);
            poster = im;
        }
        // Enough frames for the scene: hand off to the encoder, and the next tick starts the next
        // scene.
        if (frames.size() >= currentScene.getTotalFrames()) {
            encodeCurrentScene();
        }
    }

    private static int[] halveImage(int[] s, int w, int h) {
        // Integer halving drops the last column or row when the size is odd; the only call passes
        // 1280x720.
        int nw = w / 2, nh = h / 2;
        int[] out = new int[nw * nh];
        for (int y = 0; y < nh; y++) {
            for (int x = 0; x < nw; x++) {
                int a = s[2 * y * w + 2 * x], b = s[2 * y * w + 2 * x + 1];
                int c = s[(2 * y + 1) * w + 2 * x], d = s[(2 * y + 1) * w + 2 * x + 1];
                // Each channel is the rounded mean of a 2x2 block, e.g. red values 10, 11, 11 and
                // 12 give (44 + 2) >> 2 = 11.
                out[y * nw + x] = (((a >> 16 & 255) + (b >> 16 & 255) + (c >> 16 & 255) + (d >> 16 & 255) + 2) >> 2) << 16
                    | (((a >> 8 & 255) + (b >> 8 & 255) + (c >> 8 & 255) + (d >> 8 & 255) + 2) >> 2) << 8
                    | ((a & 255) + (b & 255) + (c & 255) + (d & 255) + 2) >> 2;
            }
        }
        return out;
    }

    // Smoothed camera state used by cameraPose().
    private final org.joml.Vector3f smoothedEye = new org.joml.Vector3f();
    /**
     * Persists across frames within a shot and is reset by beginScene and by a change of camera
     * mode.
     */
    private final org.joml.Vector3f smoothedTarget = new org.joml.Vector3f();
    private boolean hasSmoothed;
    private int smoothedMode = -1;

    /** Eye position, yaw, pitch and fov of the current shot; null when no camera track is active. */
    float[] cameraPose() {
        if (!running || sceneState == null || sceneState.track == null) {
            return null;
        }
        var s = sceneState;
        // The look-at point is the director's focus, or the player's position raised by the zoom
        // value.
        var targetPos = s.focus != null ? new org.joml.Vector3f(s.focus)
            : new org.joml.Vector3f(game.player.position).add(0, s.zoom, 0);
        org.joml.Vector3f targetEye;
        switch (s.mode) {
            // In mode 2 the eye is an offset from the player; every other mode uses an absolute
            // eye position.
            case 2 -> targetEye = new org.joml.Vector3f(game.player.position).add(s.lookTarget);
            default -> targetEye = new org.joml.Vector3f(s.positionTarget);
        }
        // Exponential smoothing towards the targets; in mode 0 the eye follows without lag.
        float v = 1f - (float) Math.exp(-s.distance / 30.0f);
        // The first call and any mode change snap straight to the targets.
        if (hasSmoothed && s.mode == smoothedMode) {
            smoothedEye.lerp(targetEye, s.mode == 0 ? 1.0f : v);
            smoothedTarget.lerp(targetPos, v);
        } else {
            smoothedEye.set(targetEye);
            smoothedTarget.set(targetPos);
            hasSmoothed = true;
            smoothedMode = s.mode;
        }
        if (s.mode == 0) {
            // Mode 0 takes yaw and pitch from the director, not from the look direction.
            return new float[]{smoothedEye.x, smoothedEye.y, smoothedEye.z, s.yawTarget, s.pitchTarget, s.fieldOfView};
        }
        org.joml.Vector3f direction = new org.joml.Vector3f(smoothedTarget).sub(smoothedEye);
        // A near-zero direction would not normalize, so it falls back to looking along -Z.
        if (direction.lengthSquared() < 1e-4f) {
            direction.set(0, 0, -1);
        }
        direction.normalize();
        // Yaw is 0 when looking along -Z; pitch is the negated arcsine of the vertical component,
        // clamped so rounding cannot produce NaN.
        return new float[]{smoothedEye.x, smoothedEye.y, smoothedEye.z,
            (float) Math.atan2(direction.x, -direction.z),
            (float) -Math.asin(Math.clamp(direction.y, -1, 1)), s.fieldOfView};
    }

    boolean isRecording() {
        // True only while the scene's director has a camera track.
        return running && sceneState != null && sceneState.track != null;
    }

    boolean isSceneHeld() {
        // Reports the director's cut flag; false when no scene is set up.
        return sceneState != null && sceneState.cut;
    }

    // ===== index =====

    private void writeIndex() {
        // Indexes every capture whose GIF exists in outputDir, so clips left from earlier runs are
        // listed too.
        if (outputDir == null) {
            return;
        }
        StringBuilder md = new StringBuilder();
        StringBuilder html = new StringBuilder();
        // Show every capture condition, not just what succeeded in this run;
        // successful clips are linked, everything else says why it can't be filmed.
        var everything = ShowcaseCaptures.getCaptures(game);
        // Keeps the order of getCaptures, and a group heading is written whenever the group
        // changes from the previous entry.
        List<SceneEntry> filmed = new ArrayList<>();
        for (var s : everything) {
            if (Files.exists(outputDir.resolve(s.key + ".gif"))) {
                filmed.add(s);
            }
        }
        // The version string appears in the Markdown header, the HTML meta line and the JSON.
        String version = "Cragnarok " + VersionInfo.VERSION_STRING;
        md.append("# Cragnarok – Mechaniken / Mechanics\n\n");
        md.append("Gefilmt von / filmed by `--make-gifs`, ").append(version).append(", ")
            .append(filmed.size()).append(" GIFs.\n");
        html.append("<!doctype html><html lang=\"de\"><head><meta charset=\"utf-8\"><title>Cragnarok – Mechaniken</title><style>")
            .append("body{margin:0;padding:24px;background:#f4ecdc;color:#3a2e20;font:15px/1.4 system-ui,sans-serif}")
            .append("h1{font-size:28px;margin:0 0 4px}h2{margin:32px 0 12px;font-size:20px;color:#8a5a1a}")
            .append(".grid{display:grid;grid-template-columns:repeat(auto-fill,minmax(330px,1fr));gap:18px}")
            .append(".card{background:#fffaf0;border:1px solid #e0cfa8;border-radius:6px;overflow:hidden}")
            .append(".card img{display:block;width:100%;aspect-ratio:16/9;background:#ddd}.cap{padding:8px 12px}")
            .append(".de{font-weight:600}.en{color:#6a5a44}.meta{color:#9a8a6a;font-size:12px;margin-top:4px}</style></head><body>")
            .append("<h1>Cragnarok – Mechaniken / Mechanics</h1><div class=\"meta\">").append(escapeHtml(version))
            .append(" · ").append(filmed.size()).append(" GIFs</div>");
        SceneEntry.SceneGroup lastGroup = null;
        for (var s : filmed) {
            String key = s.key, de = s.resolveCaption(captionsDe, captionsEn), en = s.resolveCaption(captionsEn, captionsEn);
            long size;
            // An entry whose file size can't be read is left out of the Markdown and HTML.
            try { size = Files.size(outputDir.resolve(key + ".gif")); } catch (IOException e) { continue; }
            if (s.group != lastGroup) {
                if (lastGroup != null) {
                    html.append("</div>");
                }
                // Group labels come from the key showcase.group.<lowercased name> in each bundle,
                // falling back to the enum name.
                String groupKey = "showcase.group." + s.group.name().toLowerCase(Locale.ROOT);
                String label = captionsDe.getOrDefault(groupKey, s.group.name()) + " / "
                    + captionsEn.getOrDefault(groupKey, s.group.name());
                md.append("\n## ").append(label).append("\n\n");
                html.append("<h2>").append(escapeHtml(label)).append("</h2><div class=\"grid\">");
                lastGroup = s.group;
            }
            md.append("### ").append(key).append("\n\n![").append(en).append("](").append(key).append(".gif)\n\n")
                .append("- DE: ").append(de).append("\n- EN: ").append(en).append("\n\n");
            html.append("<div class=\"card\"><a href=\"").append(key).append(".gif\"><img loading=\"lazy\" src=\"").append(key)
                .append(".gif\" alt=\"").append(escapeHtml(en)).append("\"></a><div class=\"cap\"><div class=\"de\">")
                .append(escapeHtml(de)).append("</div><div class=\"en\">").append(escapeHtml(en))
                .append("</div><div class=\"meta\">").append(key).append(" · ").append(String.format(Locale.ROOT, "%.1f MB", size / 1.048576e6))
                .append(" · <a href=\"").append(key).append(".png\">poster</a></div></div></div>");
        }
        if (lastGroup != null) {
            html.append("</div>");
        }
        // Scenes whose condition is false cannot be filmed.
        List<String> missing = new ArrayList<>();
        // Conditions are evaluated again at write time, independent of the skipped list collected
        // during the run.
        for (var c : everything) {
            if (!c.condition.getAsBoolean()) {
                missing.add(c.key + ": " + c.conditionLabel);
            }
        }
        if (!missing.isEmpty()) {
            md.append("\n## Nicht gefilmt / not filmed\n\n");
            html.append("<h2>Nicht gefilmt / not filmed</h2><ul>");
            for (String m : missing) {
                md.append("- ").append(m).append('\n');
                html.append("<li>").append(escapeHtml(m)).append("</li>");
            }
            html.append("</ul>");
        }
        html.append("</body></html>\n");
        StringBuilder json = new StringBuilder();
        // The JSON is assembled by hand, and caption, key and version strings pass through
        // escapeJson.
        json.append("{\n  \"version\": \"").append(escapeJson(VersionInfo.VERSION_STRING)).append("\",\n  \"media\": [");
        for (int i = 0; i < filmed.size(); i++) {
            var s = filmed.get(i);
            json.append(i == 0 ? "\n" : ",\n")
                .append("    {\"id\": \"").append(escapeJson(s.key)).append("\", \"file\": \"").append(escapeJson(s.key)).append(".gif\"")
                .append(", \"poster\": \"").append(escapeJson(s.key)).append(".png\"")
                .append(", \"group\": \"").append(s.group.name().toLowerCase(Locale.ROOT)).append('"')
                .append(", \"caption_de\": \"").append(escapeJson(s.resolveCaption(captionsDe, captionsEn))).append('"')
                .append(", \"caption_en\": \"").append(escapeJson(s.resolveCaption(captionsEn, captionsEn))).append('"')
                .append(", \"tags\": [");
            var tags = s.buildTags();
            for (int t = 0; t < tags.size(); t++) {
                json.append(t == 0 ? "" : ", ").append('"').append(escapeJson(tags.get(t))).append('"');
            }
            json.append("]}");
        }
        json.append("\n  ]\n}\n");
        // Written in this order; an exception on one file stops the remaining writes and is logged
        // once.
        try {
            Files.writeString(outputDir.resolve("media.json"), json, StandardCharsets.UTF_8);
            Files.writeString(outputDir.resolve("index.md"), md, StandardCharsets.UTF_8);
            Files.writeString(outputDir.resolve("index.html"), html, StandardCharsets.UTF_8);
        } catch (IOException e) {
            log("index: " + e);
        }
    }

    private static String escapeJson(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c < 0x20) {
                b.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    private static String escapeHtml(String s) {
        // The ampersand is replaced first, so the entities added afterwards are not escaped a
        // second time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static void log(String s) {
        // Every message goes to standard output with the [media] prefix.
        System.out.println("[media] " + s);
    }
}
