/*
 * Drives the scripted showcase: it loads the stage world, puts the free camera at the stage start,
 * starts recordings through the GifShowcaseRecorder and draws the pause-panel tab that picks
 * scenes. tick must run every frame; it starts the showcase once, when a showcase property is set,
 * frameCount has reached 2 and the state is PLAYING. The LayoutConfig is built lazily from the
 * current world and rebuilt by startShowcase, so stage coordinates follow the loaded world. Panel
 * buttons defer their work through game.runLater rather than acting while drawing.
 */
package org.example.hud;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import org.example.Localization;
import org.example.render.Canvas;
import org.example.terrain.LayoutConfig;

/**
 * The scripted media showcase / GIF capture feature.
 */
final class Showcase {

    /** {@code -Dcragnarok.showcase} opens the showcase once the game is playing. */
    static final String SHOWCASE_PROPERTY = System.getProperty("cragnarok.showcase");
    /** {@code -Dcragnarok.makeGifs=<dir>} records the selected scenes into that directory. */
    static final String MAKE_GIFS_PROPERTY = System.getProperty("cragnarok.makeGifs");
    /** Optional scene filter for {@link #MAKE_GIFS_PROPERTY}. */
    static final String MAKE_GIFS_FILTER = System.getProperty("cragnarok.makeGifsFilter");

    /** Where the manual showcase writes. */
    static final Path MEDIA_DIR = Path.of("dist", "media");

    final Game game;
    /** The GIF capture engine. */
    final GifShowcaseRecorder recorder;

    /**
     * Stays null until a world exists; afterwards it is kept until startShowcase replaces it.
     */
    private LayoutConfig animation;

    /**
     * Once set, tick never auto-starts again; nothing here clears it.
     */
    private boolean recording;
    /** Selected row of the showcase-group picker. */
    private int selectedGroup;

    /** The seed of the showcase stage's world: it is loaded when the world on screen has it. */
    static final long SHOWCASE_SEED = 6_205_607_796_200L;

    Showcase(Game game) {
        this.game = game;
        this.recorder = new GifShowcaseRecorder(game, this);
    }

    LayoutConfig getAnimation() {
        // With no world loaded this returns null.
        if (animation == null && game.world != null) {
            animation = new LayoutConfig(game.world);
        }
        return animation;
    }

    void startShowcase() {
        game.sandbox.openMap(SHOWCASE_SEED);
        // Rebuilt unconditionally because openMap has just replaced the world, and a cached layout
        // would map stage points onto the previous one.
        animation = new LayoutConfig(game.world);
        placeCameraAtStart();
    }

    /**
     * Places the free camera at the start point of the showcase stage.
     */
    void placeCameraAtStart() {
        LayoutConfig layout = getAnimation();
        LayoutConfig.Area area = LayoutConfig.Area.EVENTS;
        // Start point is stage X 0 and Z 14 of the EVENTS area; Y 20.05 sits just above the stage
        // base height of 20 used by SceneDirector.
        float x = layout.areaX(area, 0f);
        float y = layout.areaY(area, 14f);
        game.player.resetTo(x, 20.05f, y);
        game.player.yaw = 0f;
        game.player.pitch = 0.05f;
        game.view.reset();
    }

    // ---- Auto-capture ----

    void tick() {
        // recording is set before startShowcase so this block runs at most once.
        if (!recording && (SHOWCASE_PROPERTY != null || MAKE_GIFS_PROPERTY != null)
                && game.frameCount >= 2 && game.state == Game.GameState.PLAYING) {
            recording = true;
            startShowcase();
            if (MAKE_GIFS_PROPERTY != null) {
                List<SceneEntry> captures = ShowcaseCaptures.filterCaptures(game, MAKE_GIFS_FILTER);
                // Only the makeGifs property records automatically; the plain showcase property
                // just opens the stage.
                recorder.start(captures, Path.of(MAKE_GIFS_PROPERTY), true, true);
            }
        }
        // Forwarded every frame, including while nothing is recording.
        recorder.tick();
    }

    // ---- Accessors ----

    boolean isReady() { return recorder.running; }
    void stopRecording() { recorder.captureFrame(); }
    float[] getFrameTimes() { return recorder.cameraPose(); }
    boolean isRecording() { return recorder.isRecording(); }
    /** A recording that is not holding its current scene. */
    boolean isCapturing() { return recorder.isRecording() && !recorder.isSceneHeld(); }
    /**
     * Null when the recorder has no current scene.
     */
    String getCurrentName() { return recorder.currentScene == null ? null : recorder.currentScene.key; }

    // ---- Visual showcase overlay (solo) ----

    /**
     * Draw the showcase tab body into the pause panel. In multiplayer only a notice is shown.
     */
    void drawPanel(SandboxPanel panel, WidgetRenderer w, float x, float y, float width, float scale) {
        Canvas g = game.canvas;
        boolean solo = game.session == null;
        // Multiplayer shows only the notice and returns before any button is drawn.
        if (!solo) {
            g.drawText(Localization.translate("showcase.solo_only"),
                x, y + 6f * scale, 15f * scale, 0x7A5418, 1f, 1, 0.04f);
            return;
        }
        List<SceneEntry> captures = ShowcaseCaptures.getCaptures(game);

        float btnH = 28f * scale;
        float gap = 5f * scale;

        // On the stage already, the first button just returns the camera to the start instead of
        // reloading the map.
        boolean home = game.world != null && game.world.seed == SHOWCASE_SEED;
        float openW = (width - gap) / 2f;
        if (w.drawSelectable("scopen", x, y, openW, btnH,
                Localization.translate(home ? "showcase.home" : "showcase.open"), 0x2C6AD0)) {
            game.runLater(() -> { if (home) placeCameraAtStart(); else startShowcase(); });
        }
        if (w.drawSelectable("scall", x + openW + gap, y, openW, btnH,
                Localization.translate("showcase.record_all", captures.stream().filter(c -> c.condition.getAsBoolean()).count()),
                0xD9573B)) {
            game.runLater(() -> recordScenes(captures, true, panel));
        }
        y += btnH + 10f * scale;

        SceneEntry.SceneGroup[] groups = SceneEntry.SceneGroup.values();
        String[] groupNames = new String[groups.length];
        for (int i = 0; i < groups.length; i++) {
            groupNames[i] = Localization.translate("showcase.group." + groups[i].name().toLowerCase(Locale.ROOT));
        }
        selectedGroup = w.drawOptionPicker("scgroup", x, y, width, 34f * scale,
            Localization.translate("showcase.group"), groupNames, Math.clamp(selectedGroup, 0, groups.length - 1), true);
        y += 44f * scale;
        SceneEntry.SceneGroup group = groups[selectedGroup];
        List<SceneEntry> inGroup = captures.stream().filter(c -> c.group == group).toList();
        if (w.drawSelectable("scgrp", x, y, width, btnH,
                Localization.translate("showcase.record_group", inGroup.size()), 0xE07A2A)) {
            game.runLater(() -> recordScenes(inGroup, true, panel));
        }
        y += btnH + 10f * scale;

        // Individual scenes in a 3-column grid.
        w.drawLabelRow(Localization.translate("showcase.scenes"), x, y, width);
        y += 24f * scale;
        int columns = 3;
        float cellW = (width - gap * (columns - 1)) / columns;
        float cellH = 25f * scale;
        for (int i = 0; i < inGroup.size(); i++) {
            SceneEntry scene = inGroup.get(i);
            float cx = x + (i % columns) * (cellW + gap);
            float cy = y + (i / columns) * (cellH + gap);
            boolean available = scene.condition.getAsBoolean();
            // Caption is the key after its first dash, e.g. "move-jump" gives "jump"; with no dash
            // indexOf gives -1, so the whole key is shown.
            String caption = scene.key.substring(scene.key.indexOf('-') + 1);
            // Unavailable scenes are drawn in a lighter colour and their clicks are ignored.
            if (w.drawSelectable("scs" + i, cx, cy, cellW, cellH, caption, available ? 0x6A5A40 : 0xB0A890) && available) {
                game.runLater(() -> recordScenes(List.of(scene), true, panel));
            }
        }

        // Rows round up, e.g. 7 scenes in 3 columns give 3 rows; the hint is then pushed down to
        // at least 58 scaled units above the bottom edge.
        float hintY = y + (((inGroup.size() + columns - 1) / columns) * (cellH + gap) + 8f * scale);
        g.drawText(Localization.translate("showcase.hint", "dist/media"),
            x, Math.max(hintY, game.height - 58f * scale), 13f * scale, 0x7A5418, 1f, 1, 0.04f);
    }

    private void recordScenes(List<SceneEntry> scenes, boolean writePng, SandboxPanel panel) {
        // Recording from the panel reloads the stage first if another world is showing, which also
        // rebuilds the layout.
        if (game.world == null || game.world.seed != SHOWCASE_SEED) {
            startShowcase();
        }
        // The panel is resumed before the recorder starts, so capture begins with the pause panel
        // closed.
        panel.resume();
        recorder.start(scenes, MEDIA_DIR, writePng, false);
    }
}
