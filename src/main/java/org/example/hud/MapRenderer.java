/*
 * Draws an interactive mission map, with missions grouped into realms, and handles its input in
 * both solo play and a co-op lobby. `open()` must run before `update()`, because it stores the
 * `Game` and resets the camera, the selection, the difficulty and any realm-unlock sequence; it
 * also starts the background render of the map texture. `update()` is then called once per frame.
 * It uploads the texture once it is ready, turns mouse input into camera pans and zooms, eases the
 * camera toward its target, runs the unlock fly-over, and draws everything in layers, returning
 * true when a closing button was pressed. Most methods share the camera fields
 * (`camX`/`camY`/`zoom` and their targets), `selectedNode` and `difficulty`; when a node is
 * selected, the detail panel and a cut-out preview rectangle change how every other layer is
 * drawn.
 */
package org.example.hud;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import org.example.Localization;
import org.example.audio.Effects;
import org.example.render.Canvas;
import org.example.render.SeaBackground;

/**
 * World space spans 2000 by 1250 units with its centre at (1000, 625). All on-screen sizes are
 * multiplied by `uiScale`, and the background texture is uploaded at 2560 by 1600 pixels and
 * stretched over the whole world area.
 */
final class MapRenderer {
    private static final int PANEL_FILL = 0xF8F3E9;
    private static final int PANEL_EDGE = 0xEBE1CF;
    private static final int TEXT_DARK = 0x1B2840;
    private static final int TEXT_GRAY = 0x4D5A70;
    private static final int ARMORY_COLOR = 0xFFC040;
    /**
     * Holds the map texture; `hasTexture()` stays false until `update` uploads the finished pixel
     * array, and until then a placeholder is drawn instead.
     */
    private final SeaBackground painter = new SeaBackground();
    /**
     * Created at most once, by `loadPixels`. `update` only calls `join` after `isDone` reports
     * true, so the frame never waits on the render.
     */
    private CompletableFuture<int[]> pixelsFuture;
    private Game game;
    private WidgetRenderer input;
    private Canvas canvas;
    /**
     * Refreshed on every `update` call from the caller's value.
     */
    private float uiScale;
    /**
     * True when the map was opened from a co-op lobby; it selects the lobby's progress and
     * difficulty cap and changes the header and action buttons.
     */
    boolean lobby;
    /**
     * Reference time for the intro fade and the node pop-in. The -99 start and the "time minus 5"
     * set by `focus`/`snapCamera` both put those animations far past their end, so they show
     * fully.
     */
    private float openedAt = -99.0F;
    /**
     * The camera starts zoomed in at 2.6 while `open` targets zoom 1.0, so each opening plays a
     * zoom-out toward the whole map.
     */
    private float camX = 1000.0F;
    private float camY = 600.0F;
    private float zoom = 2.6F;
    /**
     * Targets that the camera eases toward each frame; dragging and wheel zoom write them straight
     * from the current camera so easing does not pull back.
     */
    private float targetX;
    private float targetY;
    private float targetZoom = 1.0F;
    /**
     * Null means no node is selected. Otherwise the detail panel is shown, the background leaves a
     * hole for the preview, and `clampCamera` adds padding.
     */
    Missions.Mission selectedNode;
    /**
     * Difficulty index into the nine-cell row (0 to 8), clamped against `maxDifficulty()` on open
     * and on select.
     */
    int difficulty;
    private float selectedAt = -99.0F;
    /**
     * Becomes true once the pointer has moved more than 6 UI pixels from the press point. While
     * set, camera easing is suspended and node clicks are ignored.
     */
    private boolean dragging;
    private double lastPointerX;
    private double lastPointerY;
    /**
     * A negative value means no press is being tracked, so pointer movement does not pan. It is
     * reset to -1 on release.
     */
    private double pressX = -1.0;
    private double pressY;
    /**
     * The realm whose unlock fly-over is playing, or null. `unlockStartAt` holds the game time the
     * sequence begins, or -99 when there is none.
     */
    private Mission.Realm unlockingRealm;
    private float unlockStartAt = -99.0F;
    /**
     * Set by the "with friends" button; while true, the solo action area shows online/LAN choices
     * instead of play.
     */
    boolean coopHelpOpen;

    /**
     * A realm counts as visible when the given progress has unlocked it, or whenever the harness
     * flag `mapOpen` is set.
     */
    private static boolean isRealmVisible(Progress progress, Mission.Realm realm) {
        return DevTestHarness.mapOpen || progress.isUnlocked(realm);
    }

    /**
     * A co-op session here means lobby mode and a lobby that reports itself open. In that state
     * difficulty clicks are ignored and the free-play button is not drawn.
     */
    private boolean isCoopSession() {
        return lobby && game.match.economy.missionLog.isOpenLobby();
    }

    /**
     * Lobby mode reads progress from the lobby's mission log; otherwise it reads the local
     * player's stats. Visibility, path states, availability and completion marks all use this
     * choice, while gold, power and rewards always use the local stats.
     */
    private Progress currentProgress() {
        return lobby ? game.match.economy.missionLog.getFormation() : game.match.economy.getStats();
    }

    /**
     * Upper bound for the difficulty row: cells with an index at or below this value can be
     * picked. It comes from the lobby size in lobby mode, and from the stats' max wrath otherwise.
     */
    private int maxDifficulty() {
        return lobby ? game.match.economy.missionLog.getLobbySize() : game.match.economy.getMaxWrath();
    }

    /**
     * The mission the lobby has picked, or null outside lobby mode. Comparing a node to it is then
     * false for any non-null node.
     */
    private Missions.Mission coopHostNode() {
        return lobby ? game.match.economy.missionLog.getPickedMission() : null;
    }

    /**
     * Repeated calls reuse the first future, so reopening the map does not render the texture
     * again.
     */
    void loadPixels() {
        if (this.pixelsFuture == null) {
            this.pixelsFuture = CompletableFuture.supplyAsync(MapRenderer2::render);
        }
    }

    /**
     * Resets per-opening state. The selection is cleared and the camera is placed zoomed in at
     * (1000, 600) with a target of the whole-map view, so the map animates out to the overview.
     */
    void open(Game game, boolean coop) {
        this.game = game;

        this.lobby = coop;

        loadPixels();

        this.openedAt = game.time;
        // Always the local stats, even in lobby mode, so the tier cap and the unlock fly-over
        // follow the local player's own record.
        Progress progress = game.match.economy.getStats();

        this.selectedNode = null;

        this.camX = 1000.0F;
        this.camY = 600.0F;
        this.zoom = 2.6F;

        this.targetX = 1000.0F;
        this.targetY = 625.0F;
        this.targetZoom = 1.0F;

        // The starting difficulty is the smaller of the tier cap and the selectable maximum; for
        // example, a tier cap of 5 and a maximum of 3 give 3.
        this.difficulty = Math.min(progress.tierCap, maxDifficulty());
        // Once the lobby has a picked mission, its difficulty replaces the clamped value, even if
        // that value is higher.
        if (coop && game.match.economy.missionLog.getPickedMission() != null) {
            this.difficulty = game.match.economy.missionLog.getDifficulty();
        }

        this.unlockingRealm = null;

        // Finds the first realm, in declaration order, that is unlocked but whose bit in
        // `seenRealms` is still clear; realm ordinal 2 uses mask 4. No fly-over runs during a
        // co-op session.
        if (!isCoopSession()) {
            for (Mission.Realm realm : Mission.Realm.values()) {
                if (progress.isUnlocked(realm) && (progress.seenRealms & 1 << realm.ordinal()) == 0) {
                    this.unlockingRealm = realm;
                    break;
                }
            }
        }

        // The fly-over starts 1.3 seconds after opening, so the intro zoom-out runs first; -99
        // means there is none.
        this.unlockStartAt = this.unlockingRealm != null ? game.time + 1.3F : -99.0F;
    }

    /**
     * Screen pixels per world unit. The smaller of the two ratios lets the whole 2000 by 1250 map
     * fit at zoom 1: a 1920 by 1080 screen gives min(0.96, 0.864) = 0.864, times the given zoom.
     */
    private float pixelScale(float extraZoom) {
        return Math.min(game.width / 2000.0F, game.height / 1250.0F) * extraZoom;
    }

    /**
     * The camera point maps to the centre of the screen. `toWorldX`/`toWorldY` below are the exact
     * inverse for the same camera and zoom.
     */
    private float toScreenX(float worldX) {
        return game.width / 2.0F + (worldX - camX) * pixelScale(zoom);
    }

    private float toScreenY(float worldY) {
        return game.height / 2.0F + (worldY - camY) * pixelScale(zoom);
    }

    private float toWorldX(double screenX) {
        return camX + (float)(screenX - game.width / 2.0F) / pixelScale(zoom);
    }

    private float toWorldY(double screenY) {
        return camY + (float)(screenY - game.height / 2.0F) / pixelScale(zoom);
    }

    /**
     * Keeps the view inside the map. On any axis where the view is at least as large as the map,
     * the camera is centred on that axis instead of clamped.
     */
    private void clampCamera() {
        float scale = pixelScale(zoom);
        float halfW = game.width / 2.0F / scale;
        float halfH = game.height / 2.0F / scale;

        // With a node selected, 640 UI pixels (converted to world units) are added on the right,
        // so the camera may go past the map edge to keep a node clear of the panel.
        float pad = this.selectedNode != null ? 640.0F * this.uiScale / scale : 0.0F;

        // The padding both widens the "fits" test and raises the upper clamp. At 1920 pixels wide
        // and zoom 1 with no selection, halfW is about 1111, so the view covers 2222 units or more
        // and the camera is centred at 1000.
        camX = halfW * 2.0F >= 2000.0F + pad ? 1000.0F + pad / 2.0F : Math.clamp(camX, halfW, 2000.0F - halfW + pad);
        camY =
        halfH * 2.0F >= 1250.0F ? 625.0F : Math.clamp(camY, halfH, 1250.0F - halfH);
    }

    /**
     * Targets zoom 2.3 and offsets the camera so the node lands at 33% of the screen width (45% in
     * lobby mode) rather than the centre. With 0.17 of the width as offset, the node's screen x is
     * 0.5 minus 0.17, which is 0.33 of the width.
     */
    private void focusNode(Missions.Mission node) {
        this.targetZoom = 2.3F;

        float scale = this.pixelScale(this.targetZoom);

        this.targetX = node.mapX() + (0.5F - (this.lobby ? 0.45F : 0.33F)) * this.game.width / scale;

        // The vertical offset puts the node 4% of the screen height above the centre.
        this.targetY = node.mapY() + 0.04F * this.game.height / scale;
    }

    /**
     * Must follow `open`, since `game` is set there. It returns true when the back tab, or the
     * lobby's no-mission tab, was pressed this frame.
     */
    boolean update(WidgetRenderer input, float uiScale) {
        this.input = input;
        canvas = game.canvas;
        this.uiScale = uiScale;
        // frameDelta is the loop's real step (paused or not). The delta is capped at 0.05 s so a
        // long stall cannot jump the camera past its target.
        float dt = Math.min(0.05F, game.frameDelta);
        if (!painter.hasTexture() && pixelsFuture != null && pixelsFuture.isDone()) {
            painter.uploadPixels(pixelsFuture.join(), 2560, 1600);
        }
        handleCameraInput();
        // Exponential smoothing keeps the easing speed independent of frame rate. At dt 0.016 and
        // rate 3.2, blend is about 0.05, so the camera covers 5% of the remaining gap; with a node
        // selected (rate 5) it is about 0.077.
        float blend = 1.0F - (float) Math.exp(-dt * (selectedNode != null ? 5.0F : 3.2F));
        // During a drag the position comes straight from the pointer, so only zoom keeps easing.
        if (!dragging) {
            camX += (targetX - camX) * blend;
            camY += (targetY - camY) * blend;
        }
        zoom += (targetZoom - zoom) * blend;
        clampCamera();
        // Fly to a newly unlocked realm, then mark it as seen
        if (unlockingRealm != null && game.time > unlockStartAt && selectedNode == null) {
            targetX = unlockingRealm.x;
            targetY = unlockingRealm.y;
            targetZoom = 1.9F;
            // The sound plays only on the first frame after the start time, when elapsed time is
            // under one frame delta plus 1 ms.
            if (game.time - unlockStartAt < game.frameDelta + 0.001F) {
                game.audio.playPitched(Effects.SoundEvent.UNLOCK, 0.8F, 0.9F);
            }
            // After 3.2 seconds, the same length the banner is given, the realm's bit is set in
            // the local stats and saved, and the camera returns to the overview. Only then does
            // `open` stop choosing this realm.
            if (game.time > unlockStartAt + 3.2F) {
                game.match.economy.getStats().seenRealms |= 1 << unlockingRealm.ordinal();
                game.match.economy.getStats().save();
                unlockingRealm = null;
                targetX = 1000.0F;
                targetY = 625.0F;
                targetZoom = 1.0F;
            }
        }
        // Draw order sets the stacking: background, clouds, paths, realm fog and labels, nodes,
        // banner, header, lobby widget, panel or tooltip, and hints last on top.
        drawBackground();
        // Fades from 0 to 1 over the 0.5 seconds after `openedAt`; most layers multiply their
        // alpha by it.
        float fade = Easing.easeOut01((game.time - openedAt) / 0.5F);
        drawDriftingClouds(fade);
        drawPaths(fade);
        drawRealms(fade);
        // `drawNodes` also handles clicks, so a node chosen here already gets its detail panel
        // this frame.
        Missions.Mission hovered = drawNodes(fade);
        if (unlockingRealm != null && game.time > unlockStartAt) {
            drawRealmBanner();
        }
        boolean closed = drawHeader(fade);
        if (lobby) {
            game.match.economy.missionLog.render(input, uiScale, fade);
        }
        if (selectedNode != null) {
            drawDetailPanel();
        } else if (hovered != null) {
            drawTooltip(hovered);
        }
        drawCornerWidget(fade);
        return closed;
    }

    /**
     * Closes one layer per call, first the co-op help and then the selection (which also returns
     * the camera to the overview). It returns false only when neither was open.
     */
    boolean back() {
        if (coopHelpOpen) {
            coopHelpOpen = false;
            return true;
        }
        if (selectedNode != null) {
            selectedNode = null;
            targetX = 1000.0F;
            targetY = 625.0F;
            targetZoom = 1.0F;
            return true;
        }
        return false;
    }

    private void handleCameraInput() {
        float wheel = game.mouse.scroll;
        // The wheel is ignored while the pointer is over the panel or the lobby widget.
        if (wheel != 0.0F && !isOverUi(input.cursorX, input.cursorY)) {
            // Zoom around the pointer
            float beforeX = toWorldX(input.cursorX);
            float beforeY = toWorldY(input.cursorY);
            // Each wheel step multiplies the target zoom by 1.18, within 1 to 3.4; from zoom 1.0,
            // two steps give 1.3924.
            targetZoom = Math.clamp(targetZoom * (float) Math.pow(1.18, wheel), 1.0F, 3.4F);
            // Zoom is applied at once, not eased, so the world point measured before and after
            // uses the zoom that will be drawn; shifting the camera by the difference keeps that
            // point under the cursor.
            zoom = targetZoom;
            float afterX = toWorldX(input.cursorX);
            float afterY = toWorldY(input.cursorY);
            camX += beforeX - afterX;
            camY += beforeY - afterY;
            targetX = camX;
            targetY = camY;
        }
        boolean down = game.mouse.isDown(0);
        // A press only starts tracking when it is off the UI and below the top 110 UI pixels,
        // where the header is.
        if (game.mouse.wasPressed(0) && !isOverUi(input.cursorX, input.cursorY) && input.cursorY > 110.0F * uiScale) {
            pressX = lastPointerX = input.cursorX;
            pressY = lastPointerY = input.cursorY;
            dragging = false;
        }
        if (down && pressX >= 0.0) {
            // Movement beyond 6 UI pixels from the press marks a drag. The flag stays set until
            // release, so moving back near the start point does not end it.
            if (Math.hypot(input.cursorX - pressX, input.cursorY - pressY) > 6.0F * uiScale) {
                dragging = true;
            }
            if (dragging) {
                float scale = pixelScale(zoom);
                // The screen delta is converted to world units and subtracted, so the map follows
                // the pointer. The clamp runs right away so the targets copied below stay in
                // range.
                camX -= (float) (input.cursorX - lastPointerX) / scale;
                camY -= (float) (input.cursorY - lastPointerY) / scale;
                clampCamera();
                targetX = camX;
                targetY = camY;
            }
            lastPointerX = input.cursorX;
            lastPointerY = input.cursorY;
        }
        if (!down) {
            pressX = -1.0;
            dragging = false;
        }
    }

    /**
     * Left edge of the 600-UI-pixel detail panel, which sits 28 UI pixels from the right screen
     * edge.
     */
    private float panelX() {
        return game.width - 600.0F * uiScale - 28.0F * uiScale;
    }

    /**
     * Counts as UI when a node is selected and the point lies right of the panel's left edge
     * (minus 10 pixels) and below 90 UI pixels, or when the lobby widget's hit test claims it.
     */
    private boolean isOverUi(double x, double y) {
        return selectedNode != null && x >= panelX() - 10.0F * uiScale && y > 90.0F * uiScale
                || lobby && game.match.economy.missionLog.hitTest(x, y, uiScale);
    }

    /**
     * Computes the distance from the point to the nearest point of the preview rectangle (zero
     * inside it) and compares it with the radius. With the rectangle spanning x 100 to 300 and a
     * point at x 320, dx is max(-220, 20) = 20.
     */
    private boolean touchesPreview(float x, float y, float radius) {
        if (selectedNode == null) {
            return false;
        }
        float[] rect = previewRect();
        float dx = Math.max(rect[0] - x, Math.max(0.0F, x - rect[0] - rect[2]));
        float dy = Math.max(rect[1] - y, Math.max(0.0F, y - rect[1] - rect[3]));
        return dx * dx + dy * dy < radius * radius;
    }

    /**
     * Returns {x, y, width, height}. It slides in from 80 UI pixels right over 0.35 seconds with
     * the same formula as the panel, so the hole and the panel move together.
     */
    private float[] previewRect() {
        float x = panelX() + 22.0F * uiScale;
        float y = 170.0F * uiScale;
        float w = 600.0F * uiScale - 44.0F * uiScale;
        float h = 230.0F * uiScale;
        float slide = Easing.easeOut01((game.time - selectedAt) / 0.35F);
        return new float[]{x + (1.0F - slide) * 80.0F * uiScale, y, w, h};
    }

    private void drawBackground() {
        if (selectedNode == null) {
            // With a selection, four rectangles cover everything except the preview rectangle,
            // leaving that area unpainted for the preview drawn later by the panel.
            canvas.gradientRect(0.0F, 0.0F, game.width, game.height, 2770024, 1.0F, 1319738, 1.0F);
        } else {
            float[] rect = previewRect();
            canvas.fillRect(0.0F, 0.0F, game.width, rect[1], 1913426, 1.0F);
            canvas.fillRect(0.0F, rect[1] + rect[3], game.width, game.height - rect[1] - rect[3], 1913426, 1.0F);
            canvas.fillRect(0.0F, rect[1], rect[0], rect[3], 1913426, 1.0F);
            canvas.fillRect(rect[0] + rect[2], rect[1], game.width - rect[0] - rect[2], rect[3], 1913426, 1.0F);
        }
        canvas.flush();
        // Until the texture arrives, a flat fill and a pulsing "painting" text are shown, with
        // alpha between 0.2 and 1.0, and the map itself is skipped.
        if (!painter.hasTexture()) {
            canvas.fillRect(0.0F, 0.0F, game.width, game.height, PANEL_EDGE, 1.0F);
            canvas.textCentered(Localization.get("map.painting"), game.width / 2.0F, game.height / 2.0F, 22.0F * uiScale,
                    TEXT_GRAY, 0.6F + 0.4F * (float) Math.sin(game.time * 3.0F), 1, 0.2F);
            return;
        }
        // Screen positions of the map corners; the inverse extents turn any screen coordinate into
        // a texture coordinate, which is 0 to 1 across the map.
        float left = toScreenX(0.0F);
        float top = toScreenY(0.0F);
        float right = toScreenX(2000.0F);
        float bottom = toScreenY(1250.0F);
        float invW = 1.0F / (right - left);
        float invH = 1.0F / (bottom - top);
        int width = game.width;
        int height = game.height;
        float reveal = Easing.smooth01((game.time - openedAt) / 0.3F);
        if (selectedNode == null) {
            drawMapRegion(0.0F, 0.0F, width, height, left, top, invW, invH, reveal);
            return;
        }
        // Leave the preview area uncovered
        float[] rect = previewRect();
        // These calls pass corner coordinates (right and bottom edges), not width and height, and
        // together they cover the screen except the preview rectangle.
        drawMapRegion(0.0F, 0.0F, width, rect[1], left, top, invW, invH, reveal);
        drawMapRegion(0.0F, rect[1] + rect[3], width, height, left, top, invW, invH, reveal);
        drawMapRegion(0.0F, rect[1], rect[0], rect[1] + rect[3], left, top, invW, invH, reveal);
        drawMapRegion(rect[0] + rect[2], rect[1], width, rect[1] + rect[3], left, top, invW, invH, reveal);
    }

    /**
     * Texture coordinates are linear in screen position. With left 100 and invW 0.001, a region
     * starting at screen x 0 gets u = -0.1, so parts outside the map get coordinates outside 0 to
     * 1.
     */
    private void drawMapRegion(float x1, float y1, float x2, float y2, float left, float top, float invW, float invH,
                               float alpha) {
        painter.drawQuad(x1, y1, x2, y2, (x1 - left) * invW, (y1 - top) * invH, (x2 - left) * invW, (y2 - top) * invH,
                game.width, game.height, alpha);
    }

    /**
     * Base radius by kind (finale 22, arena 19, side 13, otherwise 16) times `uiScale`. Zoom adds
     * a quarter rate on top: a factor of 1.0 at zoom 1 and 1.6 at zoom 3.4.
     */
    private float nodeRadius(Missions.Mission node) {
        return (node.isFinale() ? 22.0F : node.isArena() ? 19.0F : node.isSide() ? 13.0F : 16.0F) * uiScale
                * (0.75F + 0.25F * zoom);
    }

    /**
     * The first pass links each mission to its prerequisite; the second links realms, either from
     * the secret source or from each prerequisite realm's exit to this realm's first mission.
     */
    private void drawPaths(float fade) {
        Progress progress = currentProgress();
        for (Missions.Mission node : Mission.all()) {
            Missions.Mission from = node.prerequisite();
            // Drawn only when the target mission's realm is visible. Its states: reachable means
            // the prerequisite is completed, cleared means the mission itself is; side and arena
            // links are thin.
            if (from != null && isRealmVisible(progress, node.realm())) {
                drawPath(from.mapX(), from.mapY(), node.mapX(), node.mapY(), progress.isCompleted(from),
                        progress.isCompleted(node), fade, node.isSide() || node.isArena(), node.id());
            }
        }
        for (Mission.Realm realm : Mission.Realm.values()) {
            Missions.Mission entry = Mission.entry(realm, 1);
            if (entry != null) {
                // A secret realm's link is always drawn as reachable and only once the realm is
                // visible, with fixed seed 900.
                if (realm.secret) {
                    Missions.Mission from = Mission.secretSource();
                    if (isRealmVisible(progress, realm)) {
                        drawPath(from.mapX(), from.mapY(), entry.mapX(), entry.mapY(), true, progress.isCompleted(entry),
                                fade, true, 900);
                    }
                } else {
                    // Links between regular realms are drawn whatever their visibility, one per
                    // prerequisite realm, seeded 700 plus the realm ordinal.
                    Mission.Realm[] required = realm.prerequisites();
                    for (Mission.Realm prior : required) {
                        Missions.Mission from = Mission.exit(prior);
                        drawPath(from.mapX(), from.mapY(), entry.mapX(), entry.mapY(), progress.isCompleted(from),
                                progress.isCompleted(entry), fade, false, 700 + realm.ordinal());
                    }
                }
            }
        }
    }

    private void drawPath(float x1, float y1, float x2, float y2, boolean reachable, boolean cleared, float alpha,
                          boolean thin, int seed) {
        float startX = toScreenX(x1);
        float startY = toScreenY(y1);
        float endX = toScreenX(x2);
        float endY = toScreenY(y2);
        float length = (float) Math.hypot(endX - startX, endY - startY);
        // Links shorter than 4 screen pixels are skipped, which also keeps `length` away from the
        // division below.
        if (length < 4.0F) {
            return;
        }
        // Quadratic curve bowed sideways by a seed-dependent amount
        float bend = (seed * 7919 % 3 - 1) * 0.1F + 0.06F;
        // Unit vector perpendicular to the straight line, used to push the control point sideways.
        float normalX = -(endY - startY) / length;
        float normalY = (endX - startX) / length;
        float ctrlX = (startX + endX) / 2.0F + normalX * length * bend;
        float ctrlY = (startY + endY) / 2.0F + normalY * length * bend;
        float width = (thin ? 2.6F : 3.6F) * uiScale * (0.8F + 0.2F * zoom);
        // About one segment per 6 UI pixels of length, never fewer than 8.
        int steps = Math.max(8, (int) (length / (6.0F * uiScale)));
        float prevX = startX;
        float prevY = startY;
        // Glow position along the path, 0 to 1, repeating every 1/0.35, or about 2.86 seconds,
        // with a different phase per seed.
        float pulse = (game.time * 0.35F + seed * 0.37F) % 1.0F;
        for (int step = 1; step <= steps; step++) {
            float t = (float) step / steps;
            float inv = 1.0F - t;
            float px = inv * inv * startX + 2.0F * inv * t * ctrlX + t * t * endX;
            float py = inv * inv * startY + 2.0F * inv * t * ctrlY + t * t * endY;
            // Points near the preview still move the previous point, so the line resumes beyond
            // the hole without a segment across it.
            if (touchesPreview(px, py, width * 2.0F)) {
                prevX = px;
                prevY = py;
            } else {
                // Cleared links are solid three-layer lines with an offset shadow. Reachable ones
                // are dashed on even steps, glowing where t is within 0.125 of the pulse. Locked
                // ones are dots on every third step.
                if (cleared) {
                    canvas.line(prevX + 0.8F * uiScale, prevY + 1.6F * uiScale, px + 0.8F * uiScale, py + 1.6F * uiScale,
                            width + 2.0F * uiScale, 1056826, 0.3F * alpha);
                    canvas.line(prevX, prevY, px, py, width + 1.6F * uiScale, 9068832, alpha);
                    canvas.line(prevX, prevY, px, py, width * 0.55F, 15980943, alpha);
                } else if (reachable) {
                    if (step % 2 == 0) {
                        float glow = 1.0F - Math.min(1.0F, Math.abs(t - pulse) * 8.0F);
                        canvas.line(prevX + 0.8F * uiScale, prevY + 1.6F * uiScale, px + 0.8F * uiScale,
                                py + 1.6F * uiScale, width + 1.5F * uiScale, 1056826, 0.28F * alpha);
                        canvas.line(prevX, prevY, px, py, width + 1.2F * uiScale, 13214030, alpha);
                        canvas.line(prevX, prevY, px, py, width * 0.6F, Canvas.mix(16775920, 15980943, glow), alpha);
                    }
                } else if (step % 3 == 0) {
                    canvas.softCircle(px + 0.6F * uiScale, py + 1.2F * uiScale, width * 0.55F, 1056826, 0.2F * alpha);
                    canvas.softCircle(px, py, width * 0.5F, 16054527, 0.5F * alpha);
                }
                prevX = px;
                prevY = py;
            }
        }
    }

    private void drawRealms(float fade) {
        Progress progress = currentProgress();
        // Labels fade as zoom rises: the argument reaches 1 at zoom 1.5 and 0 at zoom 1.9.
        float labelFade = fade * Easing.smooth01((1.9F - zoom) / 0.4F);
        for (Mission.Realm realm : Mission.Realm.values()) {
            boolean visible = isRealmVisible(progress, realm);
            float centerX = toScreenX(realm.x);
            float centerY = toScreenY(realm.y);
            float radius = realm.r * pixelScale(zoom);
            // Fog is full for realms that are not visible. For the realm being unlocked, it lifts
            // over 1.6 seconds starting 0.4 seconds after the sequence begins.
            float fog = visible ? 0.0F : 1.0F;
            if (realm == unlockingRealm) {
                fog = 1.0F - Easing.smooth01((game.time - unlockStartAt - 0.4F) / 1.6F);
            }
            if (fog > 0.01F && !touchesPreview(centerX, centerY, radius * 1.5F)) {
                drawRealmFog(realm, centerX, centerY, radius, fog * fade);
            }
            // Secret realms get no label until they are visible; the done and total counts feed
            // the progress pips.
            if (!(labelFade <= 0.01F) && (!realm.secret || visible)) {
                int done = 0;
                int total = 0;
                for (Missions.Mission node : Mission.inRealm(realm)) {
                    total++;
                    if (progress.isCompleted(node)) {
                        done++;
                    }
                }
                float labelW = canvas.textWidth(realm.displayName(), 19.0F * uiScale, 1, 0.16F) + 76.0F * uiScale;
                float labelH = 44.0F * uiScale;
                // Try spots around the realm edge and keep the one covering the fewest nodes
                float[] best = null;
                int fewest = Integer.MAX_VALUE;
                // Up to 26 candidates. Side 0 sits below the centre and side 1 above at 0.92 of
                // the arc height, and dx steps through 0, -0.12, 0.12, -0.24, up to 0.72. Both
                // loops stop as soon as a spot covers no nodes.
                for (int side = 0; side < 2 && fewest > 0; side++) {
                    for (int k = 0; k < 13 && fewest > 0; k++) {
                        float dx = (k % 2 == 0 ? 1 : -1) * ((k + 1) / 2) * 0.12F;
                        // Placing each spot on a circle of radius sqrt(1.04), about 1.02, puts it
                        // just outside the realm; dx 0 gives dy 1.02 below.
                        float arc = (float) Math.sqrt(Math.max(0.0F, 1.04F - dx * dx));
                        float dy = side == 0 ? arc : -arc * 0.92F;
                        float labelX = centerX + dx * radius;
                        float labelY = centerY + dy * radius;
                        // Spots within 100 UI pixels of the top or 110 of the bottom are rejected,
                        // because the header and buttons are there.
                        if (!(labelY > game.height - 110.0F * uiScale) && !(labelY < 100.0F * uiScale)) {
                            int covered = countNodesIn(labelX - labelW / 2.0F, labelY - labelH / 2.0F, labelW, labelH);
                            if (covered < fewest) {
                                fewest = covered;
                                best = new float[]{labelX, labelY};
                            }
                        }
                    }
                }
                // If every candidate was rejected, the label sits just below the realm centre.
                if (best == null) {
                    best = new float[]{centerX, centerY + radius * 1.02F};
                }
                if (!touchesPreview(best[0], best[1], 140.0F * uiScale)) {
                    drawRealmLabel(realm, best[0], best[1], visible, done, total, labelFade);
                }
            }
        }
    }

    /**
     * Counts nodes in visible realms whose screen centre falls inside the rectangle grown on all
     * sides by 1.15 times the node radius.
     */
    private int countNodesIn(float x, float y, float w, float h) {
        Progress progress = currentProgress();
        int count = 0;
        for (Missions.Mission node : Mission.all()) {
            if (!isRealmVisible(progress, node.realm())) {
                continue;
            }
            float screenX = toScreenX(node.mapX());
            float screenY = toScreenY(node.mapY());
            float margin = nodeRadius(node) * 1.15F;
            if (screenX > x - margin && screenX < x + w + margin && screenY > y - margin && screenY < y + h + margin) {
                count++;
            }
        }
        return count;
    }

    private void drawRealmLabel(Mission.Realm realm, float x, float y, boolean visible, int done, int total, float alpha) {
        String name = realm.displayName();
        float size = 19.0F * uiScale;
        float w = canvas.textWidth(name, size, 1, 0.16F) + 60.0F * uiScale;
        // Labels for realms that are not visible are 32 UI pixels tall instead of 44 and show no
        // pips.
        float h = (visible ? 44 : 32) * uiScale;
        float left = x - w / 2.0F;
        float top = y - h / 2.0F;
        float radius = 5.0F * uiScale;
        canvas.dropShadow(left, top, w, h, radius, 3.0F * uiScale, alpha);
        canvas.gradientRoundRect(left, top, w, h, radius, visible ? PANEL_FILL : 15000286, visible ? PANEL_EDGE : 13947080,
                alpha, 8);
        canvas.fillRect(left + radius, top + 2.0F * uiScale, w - 2.0F * radius, 3.0F * uiScale,
                visible ? realm.accent : 12104876, alpha);
        canvas.roundRectOutline(left, top, w, h, radius, 1.3F * uiScale, visible ? 13214030 : 11052188, alpha);
        for (int dir = -1; dir <= 1; dir += 2) {
            canvas.circle(x + dir * (w / 2.0F + 7.0F * uiScale), y, 4.5F * uiScale, visible ? 9068832 : 9078400, alpha);
            canvas.circle(x + dir * (w / 2.0F + 7.0F * uiScale), y - 0.5F * uiScale, 2.8F * uiScale,
                    visible ? 15980943 : 14210252, alpha);
        }
        canvas.textCentered(name, x, top + (visible ? 9 : 8) * uiScale, size, visible ? TEXT_DARK : 6975096, alpha, 1,
                0.16F);
        if (visible) {
            float pip = 3.2F * uiScale;
            float spacing = 10.0F * uiScale;
            // Centres the pip row on x: 5 pips at 10-pixel spacing start 20 pixels left of x. The
            // first `done` pips are filled, whatever missions were cleared.
            float startX = x - (total - 1) * spacing / 2.0F;
            float pipY = top + h - 9.0F * uiScale;
            for (int i = 0; i < total; i++) {
                float pipX = startX + i * spacing;
                canvas.circle(pipX, pipY, pip + 1.1F * uiScale, 9068832, alpha);
                canvas.circle(pipX, pipY, pip, i < done ? 15980943 : PANEL_EDGE, alpha);
            }
        }
    }

    /**
     * Each puff is {x offset, y offset, radius} in multiples of the cloud size; `CLOUD_BASE` is
     * the {left, right, height} of the flat block under the puffs.
     */
    private static final float[][] CLOUD_PUFFS = {{-0.6F, 0.04F, 0.3F}, {-0.24F, -0.2F, 0.45F}, {0.22F, -0.13F, 0.4F},
            {0.6F, 0.05F, 0.29F}};
    private static final float[] CLOUD_BASE = {-0.62F, 0.64F, 0.34F};

    private void drawRealmFog(Mission.Realm realm, float x, float y, float radius, float alpha) {
        // An alpha of 1 means fully fogged. As `clear` grows, the three clouds spread outward to
        // 2.4 times and shrink to half, so the fog parts rather than just fading.
        float clear = 1.0F - alpha;
        canvas.softCircle(x, y + radius * 0.06F, radius * 1.02F, 15265526, 0.42F * alpha);
        float[][] layout = {{-0.42F, 0.28F, 0.62F}, {0.48F, 0.22F, 0.56F}, {0.02F, -0.34F, 0.7F}};
        for (int i = 0; i < 3; i++) {
            // Rotating the layout by realm ordinal gives neighbouring realms different
            // arrangements.
            float[] cloud = layout[(i + realm.ordinal()) % 3];
            float drift = (float) Math.sin(game.time * 0.2F + i * 2 + realm.ordinal()) * radius * 0.05F;
            float spread = 1.0F + clear * 1.4F;
            drawCloud(x + cloud[0] * spread * radius + drift, y + cloud[1] * spread * radius,
                    cloud[2] * radius * (1.0F - clear * 0.5F), i + realm.ordinal(), Math.min(1.0F, alpha * 1.6F));
        }
        // The lock badge only shows above fog alpha 0.5 and fades in across 0.5 to 1. Secret
        // realms show a question mark, and the others a padlock built from a rectangle and an arc.
        if (alpha > 0.5F) {
            float lockAlpha = (alpha - 0.5F) * 2.0F;
            float size = 20.0F * uiScale;
            canvas.softCircle(x + 1.0F * uiScale, y + 3.0F * uiScale, size * 1.1F, 1056826, 0.25F * lockAlpha);
            canvas.softCircle(x, y, size, 9068832, lockAlpha);
            canvas.softCircle(x, y, size * 0.86F, 13214030, lockAlpha);
            canvas.softCircle(x, y, size * 0.7F, 2776463, lockAlpha);
            canvas.ring(x, y, size * 0.78F, 1.2F * uiScale, 15980943, lockAlpha);
            if (realm.secret) {
                canvas.textCentered("?", x, y - 10.0F * uiScale, 20.0F * uiScale, 16774882, lockAlpha, 1, 0.0F);
            } else {
                canvas.fillRect(x - 6.0F * uiScale, y - 1.5F * uiScale, 12.0F * uiScale, 9.0F * uiScale, 16774882, lockAlpha);
                canvas.arc(x, y - 1.5F * uiScale, 4.2F * uiScale, 2.2F * uiScale, 3.1415927F, 6.2831855F, 16774882,
                        lockAlpha);
            }
        }
    }

    private void drawCloud(float x, float y, float size, int variant, float alpha) {
        // Clouds that are almost transparent or under 2 pixels are skipped; odd variants are
        // mirrored horizontally.
        if (!(alpha <= 0.01F) && !(size < 2.0F)) {
            float outline = Math.max(1.5F, size * 0.035F);
            boolean mirrored = variant % 2 == 1;
            // Outline, body and highlight layers
            for (int layer = 0; layer < 3; layer++) {
                int color = layer == 0 ? 9348296 : layer == 1 ? 13622252 : 16514303;
                // Only the outline layer is grown by the outline width, so it shows as a rim
                // around the body drawn over it.
                float grow = layer == 0 ? outline : 0.0F;
                for (float[] puff : CLOUD_PUFFS) {
                    float puffX = x + (mirrored ? -puff[0] : puff[0]) * size;
                    float puffY = y + puff[1] * size;
                    float puffR = puff[2] * size;
                    // The highlight layer is shifted up and left and scaled by 0.88 so the body
                    // shows below and around it.
                    if (layer == 2) {
                        puffX -= 0.03F * size;
                        puffY -= 0.09F * size;
                        puffR *= 0.88F;
                    }
                    canvas.softCircle(puffX, puffY, puffR + grow, color, alpha);
                }
                if (layer < 2) {
                    canvas.fillRect(x + CLOUD_BASE[0] * size - grow, y, (CLOUD_BASE[1] - CLOUD_BASE[0]) * size + 2.0F * grow,
                            CLOUD_BASE[2] * size + grow, color, alpha);
                }
            }
            // Shading arcs are drawn on the two middle puffs only.
            for (int k = 1; k <= 2; k++) {
                float[] puff = CLOUD_PUFFS[k];
                float puffX = x + (mirrored ? -puff[0] : puff[0]) * size;
                float puffY = y + puff[1] * size;
                canvas.arc(puffX - 0.02F * size, puffY + 0.02F * size, puff[2] * size * 0.5F, Math.max(1.2F, size * 0.03F),
                        2.3561945F, 5.340708F, 11846878, alpha);
            }
        }
    }

    private void drawDriftingClouds(float fade) {
        float scale = pixelScale(zoom);
        if (fade <= 0.01F) {
            return;
        }
        for (int i = 0; i < CLOUDS.length; i++) {
            float[] cloud = CLOUDS[i];
            // Position advances at the drift speed and wraps every 2400 units, offset by -200, so
            // each cloud crosses from x -200 to 2200 and enters and leaves beyond the map edges.
            // Cloud 0 at time 100 sits at (150 + 900) % 2400 - 200 = 850.
            float worldX = (cloud[0] + game.time * cloud[3]) % 2400.0F - 200.0F;
            float worldY = cloud[1];
            float size = cloud[2];
            float depth = cloud[4];
            // The extra scale of (1 + depth) moves nearer clouds faster than the map while
            // panning. They are also raised by 40 UI pixels times depth times zoom.
            float screenX = game.width / 2.0F + (worldX - camX) * scale * (1.0F + depth);
            float screenY = game.height / 2.0F + (worldY - camY) * scale * (1.0F + depth) - 40.0F * uiScale * depth * zoom;
            float screenSize = size * scale * (1.0F + depth);
            // Culled using margins of 3 times the size sideways and 2 times vertically, and also
            // when close to the preview.
            if (!(screenX < -screenSize * 3.0F) && !(screenX > game.width + screenSize * 3.0F)
                    && !(screenY < -screenSize * 2.0F) && !(screenY > game.height + screenSize * 2.0F)
                    && !touchesPreview(screenX, screenY, screenSize * 2.2F)) {
                // The array index is the variant, so odd-indexed clouds are mirrored.
                drawCloud(screenX, screenY, screenSize * 1.3F, i, fade);
            }
        }
    }

    // x, y, size, drift speed, parallax depth
    private static final float[][] CLOUDS = {{150.0F, 180.0F, 34.0F, 9.0F, 0.22F}, {760.0F, 90.0F, 26.0F, 7.0F, 0.3F},
            {1320.0F, 420.0F, 30.0F, 8.0F, 0.25F}, {1850.0F, 980.0F, 36.0F, 10.0F, 0.2F},
            {420.0F, 700.0F, 24.0F, 6.0F, 0.32F}, {1120.0F, 1150.0F, 30.0F, 8.0F, 0.26F},
            {1650.0F, 180.0F, 22.0F, 7.0F, 0.34F}, {60.0F, 1000.0F, 28.0F, 9.0F, 0.24F},
            {980.0F, 330.0F, 20.0F, 6.0F, 0.38F}, {1500.0F, 760.0F, 26.0F, 7.0F, 0.28F}};

    /**
     * Returns the hovered node, or null, and selects a node when it is clicked. Nodes in hidden
     * realms, off screen or near the preview are skipped.
     */
    private Missions.Mission drawNodes(float fade) {
        Progress progress = currentProgress();
        Missions.Mission hovered = null;
        for (Missions.Mission node : Mission.all()) {
            if (!isRealmVisible(progress, node.realm())) {
                continue;
            }
            float screenX = toScreenX(node.mapX());
            float screenY = toScreenY(node.mapY());
            float radius = nodeRadius(node);
            // Culled with a 40-pixel margin around the screen.
            if (!(screenX < -40.0F) && !(screenY < -40.0F) && !(screenX > game.width + 40)
                    && !(screenY > game.height + 40) && !touchesPreview(screenX, screenY, radius * 2.2F)) {
                boolean available = progress.isAvailable(node);
                boolean completed = progress.isCompleted(node);
                boolean selected = node == selectedNode;
                // `addOption` is on the left of `&&`, so every drawn node registers its hit box
                // even when the hover is then refused over UI or the header strip.
                boolean hover = input.addOption("node" + node.id(), screenX - radius, screenY - radius, 2.0F * radius,
                        2.0F * radius) && !isOverUi(input.cursorX, input.cursorY) && input.cursorY > 100.0F * uiScale;
                if (hover) {
                    hovered = node;
                }
                // Pop-in: each node waits 0.3 seconds plus 4 ms per id after opening, then grows
                // over 0.35 seconds, squared for a slow start (id 50 waits 0.5 seconds). Hover
                // adds up to 14% through a smoothed value, and selection adds 15%.
                float size = radius
                        * ((float) Math.pow(Easing.smooth01((game.time - openedAt - 0.3F - node.id() * 0.004F) / 0.35F), 2.0F)
                        * fade)
                        * (1.0F + 0.14F * input.smoothValue("node" + node.id(), hover ? 1.0F : 0.0F, 14.0F))
                        * (selected ? 1.15F : 1.0F);
                // Available uncompleted nodes bob by up to 2.5 UI pixels, with a phase set by
                // their id.
                float bob = available && !completed ? (float) Math.sin(game.time * 3.0F + node.id()) * 2.5F * uiScale : 0.0F;
                // The host marker is drawn before the node so the node sits on top of it.
                if (node == coopHostNode()) {
                    drawHostMarker(screenX, screenY + bob, size);
                }
                drawNode(node, screenX, screenY + bob, size, available, completed, selected, progress.bestDifficulty(node));
                // A click while a drag is active does not select.
                if (hover && input.clicked && !dragging) {
                    select(node);
                    game.audio.play(Effects.SoundEvent.UI_CLICK, 0.8F);
                }
            }
        }
        return hovered;
    }

    /**
     * Also called by `focus` and by the "show pick" button. It clamps difficulty to the current
     * maximum, but the lobby's picked mission adopts the lobby difficulty; it also closes the help
     * and asks the preview to load the node's level.
     */
    void select(Missions.Mission node) {
        this.selectedNode = node;
        selectedAt = game.time;
        focusNode(node);
        difficulty = Math.min(difficulty, maxDifficulty());
        if (node == coopHostNode()) {
            difficulty = game.match.economy.missionLog.getDifficulty();
        }
        coopHelpOpen = false;
        game.preview.load(node.previewLevel(), node.previewSeed(), node.previewTheme());
    }

    private void drawHostMarker(float x, float y, float size) {
        float pulse = 0.5F + 0.5F * (float) Math.sin(game.time * 2.2F);
        canvas.softCircle(x, y, size * (2.3F + 0.15F * pulse), 15980943, 0.22F);
        canvas.ring(x, y, size * 2.05F, 3.2F * uiScale, 9068832, 0.9F);
        canvas.ring(x, y, size * 2.05F, 1.4F * uiScale, 16774344, 1.0F);
        // Each member entry is read as an `Object[]` whose first element is an `Integer` that
        // picks the tint.
        List list = game.party != null ? game.party.members() : List.of();
        int slots = Math.max(1, list.size());
        // Party members orbit the marker in their colors
        for (int i = 0; i < list.size(); i++) {
            // Members are spaced 2π/slots radians apart on a ring that turns at 0.6 radians per
            // second.
            double angle = game.time * 0.6F + i * 3.141592653589793 * 2.0 / slots;
            float memberX = x + (float) Math.cos(angle) * size * 2.05F;
            float memberY = y + (float) Math.sin(angle) * size * 2.05F;
            float[] rgb = RemotePlayer.tintFor(((Integer) ((Object[]) list.get(i))[0]).intValue());
            // Packs the clamped channels into a 0xRRGGBB integer: rgb (1, 0.5, 0) gives 255 << 16
            // | 127 << 8.
            int color = (int) (Math.min(1.0F, rgb[0]) * 255.0F) << 16 | (int) (Math.min(1.0F, rgb[1]) * 255.0F) << 8
                    | (int) (Math.min(1.0F, rgb[2]) * 255.0F);
            canvas.circle(memberX, memberY, 7.5F * uiScale, 9068832, 1.0F);
            canvas.circle(memberX, memberY, 5.5F * uiScale, color, 1.0F);
            canvas.circle(memberX - 1.5F * uiScale, memberY - 1.5F * uiScale, 1.8F * uiScale, 16777215, 0.8F);
        }
    }

    /**
     * There are three visual states: completed, available, and locked (neither). The face, rim and
     * edge colours follow from the state, and the shape from the node kind.
     */
    private void drawNode(Missions.Mission node, float x, float y, float size, boolean available, boolean completed,
                          boolean selected, int best) {
        int accent = node.realm().accent;
        int face = completed ? 16771496 : available ? Canvas.mix(accent, 16777215, 0.15F) : 13025978;
        int rim = !completed && !available ? 10131086 : 13214030;
        int edge = !completed && !available ? 6973024 : 9068832;
        if (available && !completed) {
            // Two rings half a cycle apart grow from 1.2 to 2.3 times the size, thinning and
            // fading, with a period of 1/0.7, about 1.43 seconds.
            for (int i = 0; i < 2; i++) {
                float wave = (game.time * 0.7F + i * 0.5F + node.id() * 0.13F) % 1.0F;
                canvas.ring(x, y, size * (1.2F + wave * 1.1F), 2.0F * uiScale * (1.0F - wave), 15980943,
                        0.75F * (1.0F - wave));
            }
            canvas.softCircle(x, y, size * 1.5F, 16777215, 0.18F);
        }
        if (selected) {
            canvas.ring(x, y, size * 1.62F, 3.0F * uiScale, 9068832, 0.9F);
            canvas.ring(x, y, size * 1.62F, 1.3F * uiScale, 15980943, 1.0F);
        }
        canvas.softCircle(x + size * 0.14F, y + size * 0.28F, size * 1.08F, 1056826, 0.32F);
        // Finale nodes are drawn as larger solid circles with a crown. All others are layered soft
        // discs, with side nodes 15% smaller.
        boolean round = !node.isFinale();
        float shrink = node.isSide() ? 0.85F : 1.0F;
        if (round) {
            canvas.softCircle(x, y, size * shrink, edge, 1.0F);
            canvas.softCircle(x, y - size * 0.04F, size * 0.9F * shrink, rim, 1.0F);
            canvas.softCircle(x, y, size * 0.74F * shrink, Canvas.mix(face, 0, 0.12F), 1.0F);
            canvas.softCircle(x, y - size * 0.03F, size * 0.7F * shrink, face, 1.0F);
            canvas.arc(x, y, size * 0.52F * shrink, size * 0.12F, 3.4557521F, 5.0265484F, 16777215, 0.45F);
            if (node.isArena()) {
                canvas.ring(x, y, size * 0.5F, size * 0.1F, Canvas.mix(face, TEXT_DARK, 0.4F), 0.8F);
                // Arena nodes get eight studs, one every 45 degrees.
                for (int i = 0; i < 8; i++) {
                    double angle = i * 3.141592653589793 / 4.0;
                    canvas.softCircle(x + (float) Math.cos(angle) * size * 0.82F, y + (float) Math.sin(angle) * size * 0.82F,
                            size * 0.07F, 15980943, 1.0F);
                }
            }
            if (node.isSide()) {
                canvas.circle(x, y, size * 0.3F, Canvas.mix(face, TEXT_DARK, 0.5F), 0.8F);
            }
        } else {
            canvas.circle(x, y, size * 1.22F, edge, 1.0F);
            canvas.circle(x, y - size * 0.04F, size * 1.1F, rim, 1.0F);
            canvas.circle(x, y, size * 0.9F, face, 1.0F);
            canvas.circle(x - size * 0.25F, y - size * 0.25F, size * 0.32F, 16777215, 0.5F);
            // Crown above finale nodes
            float crownY = y - size * 1.3F;
            int crownColor = !completed && !available ? 11052188 : 13214030;
            canvas.fillRect(x - size * 0.6F + 0.5F * uiScale, crownY + 1.2F * uiScale, size * 1.2F, size * 0.28F, 1056826,
                    0.3F);
            canvas.fillRect(x - size * 0.6F, crownY, size * 1.2F, size * 0.28F, crownColor, 1.0F);
            for (int k = -1; k <= 1; k++) {
                canvas.triangle(x + k * size * 0.45F - size * 0.18F, crownY, x + k * size * 0.45F, crownY - size * 0.48F,
                        x + k * size * 0.45F + size * 0.18F, crownY, crownColor, 1.0F);
            }
            for (int k = -1; k <= 1; k++) {
                canvas.softCircle(x + k * size * 0.45F, crownY - size * 0.5F, size * 0.08F, 15980943, 1.0F);
            }
        }
        int markColor = completed ? 9068832 : TEXT_DARK;
        if (completed) {
            canvas.line(x - size * 0.36F, y, x - size * 0.08F, y + size * 0.28F, size * 0.18F, markColor, 1.0F);
            canvas.line(x - size * 0.08F, y + size * 0.28F, x + size * 0.4F, y - size * 0.32F, size * 0.18F, markColor, 1.0F);
            // The number of medals is `medalTier(best) + 1`, centred under the node, and medal k
            // takes the colour of difficulty 0, 1 or 5. Three medals sit at -0.6, 0 and +0.6 times
            // the size.
            int medals = Mission.medalTier(best) + 1;
            for (int k = 0; k < medals; k++) {
                float medalX = x + (k - (medals - 1) / 2.0F) * size * 0.6F;
                float medalY = y + size * 1.42F;
                canvas.circle(medalX, medalY, size * 0.28F, 9068832, 1.0F);
                canvas.circle(medalX, medalY, size * 0.2F, Mission.difficultyColor(k == 0 ? 0 : k == 1 ? 1 : 5), 1.0F);
            }
        } else if (!available) {
            // Locked nodes get a padlock glyph.
            canvas.fillRect(x - size * 0.28F, y - size * 0.05F, size * 0.56F, size * 0.42F, 5922408, 1.0F);
            canvas.arc(x, y - size * 0.05F, size * 0.2F, size * 0.09F, 3.1415927F, 6.2831855F, 5922408, 1.0F);
        } else if (!node.isArena() && !node.isSide() && !node.isFinale()) {
            // Regular available nodes show their 1-based index, in dark or light text depending on
            // whether the face luminance is above 0.55.
            String label = String.valueOf(node.index() + 1);
            float textSize = size * 0.95F;
            canvas.textCentered(label, x, y - textSize * 0.47F, textSize,
                    Canvas.luminance(face) > 0.55F ? TEXT_DARK : 16774882, 1.0F, 1, 0.0F);
        }
    }

    private void drawTooltip(Missions.Mission node) {
        float x = toScreenX(node.mapX());
        // The box sits above the node, clearing 1.9 times its radius plus 34 UI pixels; a small
        // triangle below it points at the node.
        float top = toScreenY(node.mapY()) - nodeRadius(node) * 1.9F - 34.0F * uiScale;
        String name = node.name();
        String kind = node.isArena() ? Localization.get("map.kind_arena")
                : node.isSide() ? Localization.get("map.kind_side")
                : node.isFinale() ? Localization.get("map.kind_finale")
                : Localization.get("map.kind_level");
        // The width fits the wider of the name and the kind line, plus 36 UI pixels of padding.
        float w = Math.max(canvas.textWidth(name, 18.0F * uiScale, 1, 0.06F), canvas.textWidth(kind, 12.0F * uiScale, 1, 0.2F))
                + 36.0F * uiScale;
        float h = 54.0F * uiScale;
        float radius = 5.0F * uiScale;
        float left = x - w / 2.0F;
        canvas.dropShadow(left, top, w, h, radius, 3.0F * uiScale, 1.0F);
        canvas.gradientRoundRect(left, top, w, h, radius, PANEL_FILL, PANEL_EDGE, 0.98F, 8);
        canvas.fillRect(left + radius, top + 2.0F * uiScale, w - 2.0F * radius, 3.0F * uiScale, node.realm().accent, 1.0F);
        canvas.roundRectOutline(left, top, w, h, radius, 1.3F * uiScale, 13214030, 1.0F);
        canvas.triangle(x - 7.0F * uiScale, top + h, x + 7.0F * uiScale, top + h, x, top + h + 8.0F * uiScale, 13214030,
                1.0F);
        canvas.textCentered(name, x, top + 12.0F * uiScale, 18.0F * uiScale, TEXT_DARK, 1.0F, 1, 0.06F);
        canvas.textCentered(kind, x, top + 35.0F * uiScale, 12.0F * uiScale, TEXT_GRAY, 1.0F, 1, 0.2F);
    }

    /** The banner announcing a newly opened realm. */
    private final Animator realmBanner = new Animator();

    /**
     * Elapsed time is measured from the unlock start, and the 3.2-second duration matches the
     * point where `update` ends the sequence.
     */
    private void drawRealmBanner() {
        float elapsed = game.time - unlockStartAt;
        Animator banner = realmBanner;
        banner.attach(canvas, uiScale);
        banner.drawBanner(Localization.get("map.realm_opened", unlockingRealm.displayName()), unlockingRealm.subtitle(),
                game.width / 2.0F, game.height * 0.2F, 54.0F * uiScale, elapsed, 3.2F, unlockingRealm.accent, 1.0F);
    }

    /**
     * Gold and power always come from the local stats; the progress count uses the host's progress
     * during a co-op session. It returns true when the back tab was pressed, or the lobby's
     * no-mission tab.
     */
    private boolean drawHeader(float fade) {
        Progress progress = game.match.economy.getStats();
        canvas.gradientRect(0.0F, 0.0F, game.width, 130.0F * uiScale, 1319738, 0.6F * fade, 1319738, 0.0F);
        String title = Localization.get(lobby ? "map.title_lobby" : "map.title");
        canvas.gradientText(title, 40.0F * uiScale, 18.0F * uiScale, 50.0F * uiScale, 16775400, 13666874, fade, 0.06F);
        float titleW = canvas.textWidth(title, 50.0F * uiScale, 1, 0.06F);
        String progressText = isCoopSession()
                ? Localization.get("coop.host_progress", Integer.valueOf(currentProgress().completedCount()),
                Integer.valueOf(Mission.all().size()))
                : Localization.get("map.progress", Integer.valueOf(progress.completedCount()),
                Integer.valueOf(Mission.all().size()));
        // The progress text starts 22 UI pixels after the measured title width, so it follows
        // titles of any length.
        canvas.textShadow(progressText, 40.0F * uiScale + titleW + 22.0F * uiScale, 34.0F * uiScale, 15.0F * uiScale,
                0.6F * fade, 1, 0.2F);
        canvas.text(progressText, 40.0F * uiScale + titleW + 22.0F * uiScale, 34.0F * uiScale, 15.0F * uiScale, 16773328,
                fade, 1, 0.2F);
        float right = game.width - 40.0F * uiScale;
        String goldText = String.valueOf(progress.gold);
        float goldSize = 34.0F * uiScale;
        float goldW = canvas.textWidth(goldText, goldSize, 1, 0.0F);
        canvas.textShadow(goldText, right - goldW, 18.0F * uiScale, goldSize, 0.6F * fade, 1, 0.0F);
        canvas.textFlat(goldText, right - goldW, 18.0F * uiScale, goldSize, 16767072, fade, 0.0F);
        // The coin is placed just left of the right-aligned gold number.
        drawCoin(canvas, right - goldW - 24.0F * uiScale, 18.0F * uiScale + goldSize * 0.42F, 15.0F * uiScale, fade);
        int power = progress.power(game.loadout);
        String powerText = Localization.get("map.power", Integer.valueOf(power));
        canvas.textShadow(powerText, right - canvas.textWidth(powerText, 14.0F * uiScale, 1, 0.2F), 62.0F * uiScale,
                14.0F * uiScale, 0.6F * fade, 1, 0.2F);
        canvas.textRight(powerText, right, 62.0F * uiScale, 14.0F * uiScale, 16773328, fade, 1, 0.2F);
        float buttonY = game.height - 74.0F * uiScale;
        float buttonX = 40.0F * uiScale;
        boolean closed = input.drawTab("mapback", buttonX, buttonY, 200.0F * uiScale, 50.0F * uiScale,
                Localization.get(lobby ? "coop.to_lobby" : "common.back"), 11052186, false);
        float armoryX = buttonX + 212.0F * uiScale;
        // The armory opens immediately, while free play below is scheduled through `runLater`.
        if (input.drawTab("maparmory", armoryX, buttonY, 260.0F * uiScale, 50.0F * uiScale,
                Localization.get("armory.button"), ARMORY_COLOR, false)) {
            game.menu.openArmory();
        }
        float freeX = armoryX + 272.0F * uiScale;
        // During a co-op session the third tab is not drawn at all.
        if (isCoopSession()) {
            return closed;
        }
        // In a lobby that is not open, the third tab clears the mission (null, difficulty 0) and
        // closes the map; outside lobby mode it starts free play.
        if (lobby) {
            if (input.drawTab("mapfree", freeX, buttonY, 280.0F * uiScale, 50.0F * uiScale,
                    Localization.get("map.no_mission"), 15773770, false)) {
                game.match.economy.setMission(null, 0);
                closed = true;
            }
        } else if (input.drawTab("mapfree", freeX, buttonY, 280.0F * uiScale, 50.0F * uiScale,
                Localization.get("map.free_play"), 15773770, false)) {
            game.runLater(game.menu::freePlay);
        }
        return closed;
    }

    private void drawCornerWidget(float fade) {
        // Hints show only with no node selected and once the intro fade has reached 0.5.
        if (selectedNode == null && !(fade < 0.5F)) {
            game.hints.drawSectionAt(game.hints.map, game.width - 112.0F * uiScale, game.height - 40.0F * uiScale, uiScale, true);
        }
    }

    /**
     * Two progress sources: `progress` (lobby-aware) decides availability and completion ticks,
     * while `own` (local stats) gives power, gold reward, finish rewards and records.
     */
    private void drawDetailPanel() {
        Missions.Mission node = this.selectedNode;
        Progress progress = currentProgress();
        Progress own = game.match.economy.getStats();
        float slide = Easing.easeOut01((game.time - selectedAt) / 0.35F);
        float panelW = 600.0F * uiScale;
        // Uses the same slide as `previewRect`, so the hole stays aligned with the panel while it
        // moves in.
        float panelLeft = panelX() + (1.0F - slide) * 80.0F * uiScale;
        float panelTop = 96.0F * uiScale;
        float panelH = game.height - panelTop - 24.0F * uiScale;
        float[] hole = previewRect();
        canvas.dropShadow(panelLeft, panelTop, panelW, panelH, 0.0F, 4.0F * uiScale, slide);
        // Panel background drawn around the preview hole
        canvas.gradientRoundRect(panelLeft, panelTop, panelW, hole[1] - panelTop, 0.0F, PANEL_FILL, PANEL_FILL,
                0.98F * slide, 8);
        canvas.gradientRoundRect(panelLeft, hole[1] + hole[3], panelW, panelTop + panelH - hole[1] - hole[3], 0.0F,
                PANEL_FILL, PANEL_EDGE, 0.98F * slide, 8);
        canvas.gradientRoundRect(panelLeft, hole[1], hole[0] - panelLeft, hole[3], 0.0F, PANEL_FILL, PANEL_FILL,
                0.98F * slide, 8);
        canvas.gradientRoundRect(hole[0] + hole[2], hole[1], panelLeft + panelW - hole[0] - hole[2], hole[3], 0.0F,
                PANEL_FILL, PANEL_FILL, 0.98F * slide, 8);
        // Three outlines in a row (outer, inner light, inset) plus corner studs frame the panel.
        canvas.rectOutline(panelLeft, panelTop, panelW, panelH, 2.4F * uiScale, 9068832, 0.85F * slide);
        canvas.rectOutline(panelLeft + 0.8F * uiScale, panelTop + 0.8F * uiScale, panelW - 1.6F * uiScale,
                panelH - 1.6F * uiScale, 1.1F * uiScale, 15980943, slide);
        canvas.rectOutline(panelLeft + 7.0F * uiScale, panelTop + 7.0F * uiScale, panelW - 14.0F * uiScale,
                panelH - 14.0F * uiScale, Math.max(1.0F, 0.9F * uiScale), 13214030, 0.6F * slide);
        for (int corner = 0; corner < 4; corner++) {
            float cornerX = corner % 2 == 0 ? panelLeft + 7.0F * uiScale : panelLeft + panelW - 7.0F * uiScale;
            float cornerY = corner < 2 ? panelTop + 7.0F * uiScale : panelTop + panelH - 7.0F * uiScale;
            canvas.circle(cornerX, cornerY, 4.0F * uiScale, 9068832, slide);
            canvas.circle(cornerX, cornerY, 2.4F * uiScale, 15980943, slide);
        }
        canvas.gradientRect(panelLeft + 12.0F * uiScale, panelTop + 12.0F * uiScale, panelW - 24.0F * uiScale,
                6.0F * uiScale, Canvas.mix(node.realm().accent, 16777215, 0.3F), slide, node.realm().accent, slide);
        float[] preview = previewRect();
        game.preview.draw(preview[0], preview[1], preview[2], preview[3]);
        // A dark overlay and a loading text cover the preview while `loadingAlpha()` is above
        // 0.02.
        float loading = game.preview.loadingAlpha();
        if (loading > 0.02F) {
            canvas.fillRect(preview[0], preview[1], preview[2], preview[3], 3813416, loading);
            canvas.textCentered(Localization.get("map.preview_loading"), preview[0] + preview[2] / 2.0F,
                    preview[1] + preview[3] / 2.0F - 8.0F * uiScale, 14.0F * uiScale, 15260864, loading, 1, 0.2F);
        }
        canvas.rectOutline(preview[0] - 4.0F * uiScale, preview[1] - 4.0F * uiScale, preview[2] + 8.0F * uiScale,
                preview[3] + 8.0F * uiScale, 4.0F * uiScale, 9068832, slide);
        canvas.rectOutline(preview[0] - 3.0F * uiScale, preview[1] - 3.0F * uiScale, preview[2] + 6.0F * uiScale,
                preview[3] + 6.0F * uiScale, 1.3F * uiScale, 15980943, slide);
        canvas.gradientRect(preview[0], preview[1], preview[2], 10.0F * uiScale, 1056826, 0.3F * slide, 1056826, 0.0F);
        // Text below is clipped to the panel minus the preview hole. The method has no early
        // return, so the reset at its end always runs.
        canvas.clip(panelLeft, panelTop, panelW, panelH);
        canvas.excludeClip(hole[0], hole[1], hole[2], hole[3]);
        float textX = panelLeft + 24.0F * uiScale;
        float textY = panelTop + 28.0F * uiScale;
        String header = node.realm().displayName() + "  \u2013  " + (node.isArena() ? Localization.get("map.kind_arena")
                : node.isSide() ? Localization.get("map.kind_side")
                : node.isFinale() ? Localization.get("map.kind_finale")
                : Localization.get("map.kind_level"));
        canvas.text(header, textX, textY, 13.0F * uiScale, Canvas.mix(node.realm().accent, TEXT_DARK, 0.55F), slide, 1,
                0.25F);
        String name = node.name();
        canvas.text(name, textX, textY + 18.0F * uiScale, canvas.fitSize(name, 30.0F * uiScale, panelW - 44.0F * uiScale, 1,
                0.04F), TEXT_DARK, slide, 1, 0.04F);
        String info = Localization.get(node.isArena() ? "map.arena_line" : "map.level_line",
                Integer.valueOf(node.waveCount()), Localization.get(node.biome().nameKey()));
        // A mission modifier replaces the default line about wave count and biome.
        if (node.modifier() != Mission.MissionModifier.NONE) {
            info = node.modifier().title() + ": " + node.modifier().description();
        }
        float infoY = preview[1] + preview[3] + 12.0F * uiScale;
        canvas.fillRect(preview[0], infoY - 6.0F * uiScale, preview[2], 26.0F * uiScale, 2759180, 0.06F * slide);
        canvas.text(info, textX, infoY, canvas.fitSize(info, 14.0F * uiScale, panelW - 44.0F * uiScale, 1, 0.05F),
                TEXT_DARK, slide, 1, 0.05F);
        // The description wraps to at most two lines, and the returned y moves every later row
        // down to match.
        float diffY = drawWrapped(node.description(), textX, infoY + 28.0F * uiScale, panelW - 44.0F * uiScale,
                14.0F * uiScale, TEXT_GRAY, slide, 2) + 12.0F * uiScale;
        canvas.text(Localization.get("map.difficulty"), textX, diffY, 12.0F * uiScale, TEXT_GRAY, slide, 1, 0.3F);
        int unlocked = maxDifficulty();
        float rowY = diffY + 44.0F * uiScale;
        // Nine equal cells hold difficulties 0 to 8; the caption groups cover cell 0, cells 1 to
        // 4, and cells 5 to 8.
        float cell = (panelW - 44.0F * uiScale) / 9.0F;
        String[] tiers = {Localization.get("diff.0"), Localization.get("diff.1"), Localization.get("diff.2")};
        // Tier group captions over the difficulty row (1, 4 and 4 cells wide)
        for (int i = 0; i < 3; i++) {
            float groupX = textX + (i == 0 ? 0.0F : i == 1 ? cell : 5.0F * cell);
            float groupW = i == 0 ? cell : 4.0F * cell;
            canvas.fillRect(groupX + 4.0F * uiScale, rowY - 26.0F * uiScale, groupW - 8.0F * uiScale, 2.0F * uiScale,
                    Mission.difficultyColor(i == 0 ? 0 : i == 1 ? 2 : 6), 0.6F * slide);
            canvas.textCentered(tiers[i], groupX + groupW / 2.0F, rowY - 23.0F * uiScale, 11.0F * uiScale,
                    Mission.difficultyColor(i == 0 ? 0 : i == 1 ? 2 : 6), slide, 1, 0.2F);
        }
        for (int i = 0; i <= 8; i++) {
            float cellX = textX + cell * (i + 0.5F);
            // Cells up to the selectable maximum can be picked; locked cells get a grey dot and a
            // small square.
            boolean allowed = i <= unlocked;
            boolean current = i == difficulty;
            int color = Mission.difficultyColor(i);
            boolean hover = input.addOption("wrath" + i, cellX - cell / 2.0F, rowY - 16.0F * uiScale, cell, 32.0F * uiScale);
            float dotSize = (current ? 14 : 11) * uiScale * (hover && allowed ? 1.1F : 1.0F);
            if (current) {
                canvas.softCircle(cellX, rowY, dotSize * 1.7F, color, 0.2F * slide);
            }
            canvas.circle(cellX, rowY, dotSize + 2.0F * uiScale, allowed ? 9068832 : 10131086, slide);
            canvas.circle(cellX, rowY, dotSize, allowed ? color : 13156528, slide);
            canvas.circle(cellX - dotSize * 0.3F, rowY - dotSize * 0.3F, dotSize * 0.3F, 16777215, 0.5F * slide);
            if (!allowed) {
                canvas.fillRect(cellX - 3.0F * uiScale, rowY - 2.0F * uiScale, 6.0F * uiScale, 5.0F * uiScale, TEXT_GRAY,
                        slide);
            }
            // A tick goes under every cell up to the best difficulty this mission was cleared at.
            if (progress.isCompleted(node) && progress.bestDifficulty(node) >= i) {
                canvas.softCircle(cellX, rowY + dotSize + 7.0F * uiScale, 2.5F * uiScale, 3836464, slide);
            }
            // Clicks only change difficulty outside a co-op session, so there the row only
            // displays the value.
            if (hover && input.clicked && allowed && difficulty != i && !isCoopSession()) {
                difficulty = i;
                game.audio.playPitched(Effects.SoundEvent.UI_CLICK, 0.8F, 0.9F + i * 0.04F);
            }
        }
        float nameY = rowY + 26.0F * uiScale;
        String tierName = Mission.difficultyName(difficulty);
        canvas.text(tierName, textX, nameY, 18.0F * uiScale, Mission.difficultyColor(difficulty), slide, 1, 0.1F);
        // Difficulty 0 reads its effect text from "diff.0.fx"; others from "wrath.N.fx".
        String effects = difficulty == 0 ? Localization.get("diff.0.fx") : Localization.get("wrath." + difficulty + ".fx");
        float tierW = canvas.textWidth(tierName, 18.0F * uiScale, 1, 0.1F);
        canvas.text(effects, textX + tierW + 14.0F * uiScale, nameY + 3.0F * uiScale,
                canvas.fitSize(effects, 13.0F * uiScale, panelW - 58.0F * uiScale - tierW, 1, 0.02F), TEXT_GRAY, slide, 1,
                0.02F);
        float lineY = nameY + 26.0F * uiScale;
        // Reward values are rounded to whole numbers: a multiplier of 1.25 shows as 125.
        String rewards = Localization.get("map.wrath_rewards",
                Integer.valueOf(Math.round(Mission.rewardMultiplier(difficulty) * 100.0F)),
                Integer.valueOf(Math.round(Mission.difficultyBonus(difficulty))));
        canvas.text(rewards, textX, lineY, canvas.fitSize(rewards, 13.0F * uiScale, panelW - 44.0F * uiScale, 1, 0.02F),
                4876842, slide, 1, 0.02F);
        // The "next" hint only appears while fewer than all nine cells can be picked.
        if (unlocked < 8) {
            lineY += 20.0F * uiScale;
            canvas.text(Localization.get("map.wrath_next"), textX, lineY, 12.0F * uiScale, TEXT_GRAY, slide, 0, 0.02F);
        }
        float powerY = lineY + 30.0F * uiScale;
        int power = own.power(game.loadout);
        int required = Mission.recommendedPower(node, difficulty);
        // Three colour bands: power at or above the requirement; within 8 below it; or lower. With
        // 40 required, 40 and up is the first band, 32 to 39 the second, and under 32 the third.
        int powerColor = power >= required ? 3836464 : power >= required - 8 ? 12613656 : 12595232;
        canvas.text(Localization.get("map.power_vs", Integer.valueOf(power), Integer.valueOf(required)), textX, powerY,
                16.0F * uiScale, powerColor, slide, 1, 0.08F);
        float rewardY = powerY + 28.0F * uiScale;
        boolean firstClear = !own.isCompleted(node);
        // Gold is doubled until the local player has completed the mission.
        int reward = Mission.goldReward(node, difficulty, node.waveCount(), true) * (firstClear ? 2 : 1);
        drawCoin(canvas, textX + 10.0F * uiScale, rewardY + 8.0F * uiScale, 10.0F * uiScale, slide);
        String rewardText = Localization.get(firstClear ? "map.reward_first" : "map.reward", Integer.valueOf(reward));
        canvas.text(rewardText, textX + 28.0F * uiScale, rewardY, 16.0F * uiScale, TEXT_DARK, slide, 1, 0.05F);
        float extraY = rewardY + 24.0F * uiScale;
        if ((node.isFinale() || node.isArena()) && difficulty >= 3) {
            canvas.circle(textX + 10.0F * uiScale, extraY + 7.0F * uiScale, 7.0F * uiScale, 16765514, slide);
            canvas.text(Localization.get("map.reward_rune"), textX + 28.0F * uiScale, extraY, 14.0F * uiScale, 9068560,
                    slide, 1, 0.05F);
            extraY += 22.0F * uiScale;
        }
        // Finish tier is 1 for difficulties 1 to 4, 2 for 5 to 7 and 3 for 8, and is listed only
        // while its bit in `finishRewards` is clear; difficulty 6 checks mask 4.
        if ((node.isFinale() || node.isArena()) && difficulty >= 1) {
            int finish = difficulty >= 8 ? 3 : difficulty >= 5 ? 2 : 1;
            if ((own.finishRewards & 1 << finish) == 0) {
                canvas.circle(textX + 10.0F * uiScale, extraY + 7.0F * uiScale, 7.0F * uiScale, Armory.rankColor(finish),
                        slide);
                canvas.text(Localization.get("map.reward_finish", Armory.finishName(finish)), textX + 28.0F * uiScale,
                        extraY, 14.0F * uiScale, TEXT_GRAY, slide, 1, 0.05F);
                extraY += 22.0F * uiScale;
            }
        }
        // Shows the best clear if completed, else the best wave reached if any, else a "never"
        // line.
        String record = own.isCompleted(node)
                ? Localization.get("map.best", Mission.difficultyName(own.bestDifficulty(node)),
                Integer.valueOf(own.bestScore(node)))
                : own.bestWave(node) > 0
                ? Localization.get("map.best_wave", Integer.valueOf(own.bestWave(node)), Integer.valueOf(node.waveCount()))
                : Localization.get("map.never");
        canvas.text(record, textX, extraY + 4.0F * uiScale, 13.0F * uiScale, TEXT_GRAY, slide, 1, 0.1F);
        float actionY = panelTop + panelH - 70.0F * uiScale;
        float actionW = panelW - 44.0F * uiScale;
        // The action area has five cases in order: locked, co-op session, lobby, solo with help
        // open, and plain solo.
        boolean available = progress.isAvailable(node);
        CoopLobby coop = game.match.economy.missionLog;
        if (!available) {
            Missions.Mission prerequisite = node.prerequisite();
            // In a co-op session the locked message refers to the host rather than to a
            // prerequisite.
            String reason = isCoopSession() ? Localization.get("coop.locked_host")
                    : prerequisite != null ? Localization.get("map.locked_by", prerequisite.name())
                    : Localization.get("map.locked");
            canvas.textCentered(reason, panelLeft + panelW / 2.0F, actionY + 16.0F * uiScale, 15.0F * uiScale, 12595232,
                    slide, 1, 0.1F);
        } else if (isCoopSession()) {
            Missions.Mission hostPick = coopHostNode();
            // Guests can only mark ready on the host's pick; on any other node they get a button
            // that selects the pick.
            if (node == hostPick) {
                boolean ready = coop.isLocalReady();
                if (input.drawTab("mapready", textX, actionY, actionW, 56.0F * uiScale,
                        Localization.get(ready ? "coop.not_ready" : "coop.ready"), ready ? 11052186 : 9686876, !ready)) {
                    coop.toggleReady();
                }
            } else {
                canvas.textCentered(Localization.get("coop.host_picks"), panelLeft + panelW / 2.0F, actionY - 24.0F * uiScale,
                        14.0F * uiScale, TEXT_GRAY, slide, 1, 0.1F);
                if (hostPick != null && input.drawTab("mapshowpick", textX, actionY, actionW, 56.0F * uiScale,
                        Localization.get("coop.show_pick", hostPick.name()), hostPick.realm().accent, false)) {
                    select(hostPick);
                }
            }
        } else if (lobby) {
            // In a lobby, the button picks this node and difficulty for the group until both match
            // the active mission and wrath level. It then becomes a start button, enabled only
            // when `canStart()`.
            if (!(node == game.match.economy.activeMission && difficulty == game.match.economy.wrathLevel)) {
                if (input.drawTab("mappick", textX, actionY, actionW, 56.0F * uiScale,
                        Localization.get("map.pick_for_group"), 9686876, true)) {
                    game.match.economy.setMission(node, difficulty);
                    game.audio.playPitched(Effects.SoundEvent.UNLOCK, 0.6F, 1.1F);
                }
            } else if (input.drawTab("mapstart", textX, actionY, actionW, 56.0F * uiScale, coop.getStartLabel(),
                    coop.canStart() ? 9686876 : 15773770, coop.canStart())) {
                coop.requestStart();
            }
        } else if (this.coopHelpOpen) {
            canvas.text(Localization.get("coop.how"), textX, actionY - 26.0F * uiScale, 13.0F * uiScale, TEXT_GRAY, slide,
                    1, 0.25F);
            if (input.drawSelectable("mapfcancel", panelLeft + panelW - 22.0F * uiScale - 110.0F * uiScale,
                    actionY - 32.0F * uiScale, 110.0F * uiScale, 26.0F * uiScale, Localization.get("common.back"),
                    11052186)) {
                this.coopHelpOpen = false;
            }
            float half = (actionW - 12.0F * uiScale) / 2.0F;
            // Online and LAN split the width evenly with a 12-pixel gap, and both pass the chosen
            // node and difficulty to the lobby.
            if (input.drawTab("mapfonline", textX, actionY, half, 56.0F * uiScale, Localization.get("coop.online"), 9686876,
                    true)) {
                coop.playWithFriends(node, difficulty, true);
            }
            if (input.drawTab("mapflan", textX + half + 12.0F * uiScale, actionY, half, 56.0F * uiScale,
                    Localization.get("coop.lan"), 5943370, false)) {
                coop.playWithFriends(node, difficulty, false);
            }
        } else {
            float playW = actionW * 0.56F;
            if (input.drawTab("mapplay", textX, actionY, playW, 56.0F * uiScale, Localization.get("map.play"), 9686876,
                    true)) {
                // The mission and difficulty are stored first so the run started on the next frame
                // uses them.
                game.match.economy.setMission(node, difficulty);
                // The run starts on the next frame with the mission and wrath just picked.
                game.runLater(game.menu::freePlay);
            }
            if (input.drawTab("mapfriends", textX + playW + 12.0F * uiScale, actionY, actionW - playW - 12.0F * uiScale,
                    56.0F * uiScale, Localization.get("coop.with_friends"), 5943370, false)) {
                this.coopHelpOpen = true;
            }
        }
        // Restores a full-screen clip, clearing the panel clip and the hole exclusion set above.
        canvas.clip(0.0F, 0.0F, game.width, game.height);
    }

    private float drawWrapped(String text, float x, float y, float maxWidth, float size, int color, float alpha,
                              int maxLines) {
        StringBuilder builder = new StringBuilder();
        int lines = 0;
        for (String word : text.split(" ")) {
            String candidate = builder.isEmpty() ? word : builder + " " + word;
            // A word wider than `maxWidth` on its own still gets a line, because overflow is only
            // tested when the line already holds text.
            if (!builder.isEmpty() && canvas.textWidth(candidate, size, 1, 0.01F) > maxWidth) {
                canvas.text(builder.toString(), x, y + lines * size * 1.35F, size, color, alpha, 1, 0.01F);
                if (++lines >= maxLines) {
                    return y + lines * size * 1.35F;
                }
                builder.setLength(0);
                builder.append(word);
            } else {
                builder.setLength(0);
                builder.append(candidate);
            }
        }
        if (!builder.isEmpty()) {
            canvas.text(builder.toString(), x, y + lines++ * size * 1.35F, size, color, alpha, 1, 0.01F);
        }
        return y + lines * size * 1.35F;
    }

    /**
     * Also used by the header for the gold counter; all parts scale with `size` and their alpha
     * with `alpha`.
     */
    static void drawCoin(Canvas canvas, float x, float y, float size, float alpha) {
        canvas.softCircle(x + size * 0.12F, y + size * 0.18F, size * 1.05F, 0, 0.3F * alpha);
        canvas.softCircle(x, y, size, 11565592, alpha);
        canvas.softCircle(x - size * 0.06F, y - size * 0.08F, size * 0.84F, 16762944, alpha);
        canvas.line(x - size * 0.05F, y - size * 0.45F, x - size * 0.05F, y + size * 0.45F, Math.max(1.0F, size * 0.16F),
                10512912, alpha);
        canvas.line(x - size * 0.05F, y - size * 0.2F, x + size * 0.3F, y - size * 0.45F, Math.max(1.0F, size * 0.14F),
                10512912, alpha);
        canvas.line(x - size * 0.05F, y + size * 0.05F, x + size * 0.3F, y - size * 0.2F, Math.max(1.0F, size * 0.14F),
                10512912, alpha);
        canvas.quad(x - size * 0.55F, y - size * 0.15F, x - size * 0.2F, y - size * 0.55F, x - size * 0.05F,
                y - size * 0.48F, x - size * 0.42F, y - size * 0.05F, 16777215, 0.6F * alpha);
    }

    /**
     * With a node it selects that node and lets the camera ease there. With only a realm it snaps
     * the camera to the realm centre at zoom 2. Either way the intro animations are treated as
     * finished and any unlock sequence is dropped without setting its seen bit, so `open` can
     * choose that realm again.
     */
    void focus(Mission.Realm realm, Missions.Mission node) {
        if (node != null) {
            select(node);
        } else if (realm != null) {
            targetX = camX = realm.x;
            targetY = camY = realm.y;
            zoom = 2.0F;
            targetZoom = 2.0F;
        }
        openedAt = game.time - 5.0F;
        unlockingRealm = null;
    }

    /**
     * Jumps the camera straight to its targets, skipping the easing, and marks the intro
     * animations as finished.
     */
    void snapCamera() {
        camX = targetX;
        camY = targetY;
        zoom = targetZoom;
        openedAt = game.time - 5.0F;
    }
}
