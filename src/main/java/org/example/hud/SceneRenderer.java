/*
 * Draws each mode preview card as a small animated isometric scene on a Canvas. draw stores the
 * card rectangle, canvas and alpha in fields, resolves the mode's slot and either plays one scene
 * or a spinner that cycles through the scenes for the modes set in game.modes.modeMask. drawScene
 * wraps time into the scene's cycle and derives a fade factor, then drawBackdrop paints sky,
 * ridges and clouds and fits the projection (scale and projected origin) to the card before one
 * scene method runs. Scenes queue boxes and flag quads into a pooled command list, flushCommands
 * paints them back to front by sort key, and overlay effects (trails, bursts, halos, orbs, meters)
 * are painted directly afterwards. Per-frame state lives in fields shared by every helper, so draw
 * calls on one instance must not interleave.
 */
package org.example.hud;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.example.render.Canvas;

/**
 * Renders each mode preview card as a tiny stylized 3D diorama.
 */
final class SceneRenderer {
    /**
     * Supplies game.modes for the spinner and game.time, which drives clouds, flag waves, bobbing
     * and sparks independently of the wrapped scene time.
     */
    private final Game game;

    /**
     * The canvas and the card rectangle below are overwritten at the start of each draw call and
     * read by every helper, so they describe the current card only while a draw is running.
     */
    private Canvas canvas;
    private float originX;
    private float originY;
    private float width;
    private float height;
    /**
     * scale is pixels per world unit; projectedOriginX/Y is where world (0,0,0) lands on screen.
     * drawBackdrop sets all three, and projectPoint reads them, so any projection made before
     * drawBackdrop runs uses the previous card's fit.
     */
    private float scale;
    private float projectedOriginX;
    private float projectedOriginY;
    /**
     * alpha is the card opacity given to draw, progress the scene fade factor from drawScene, and
     * time the scene-local time wrapped into [0, cycle).
     */
    private float alpha;
    private float progress;
    private float time;

    /**
     * Colors are int values handed straight to Canvas; the decimal literals used throughout the
     * scenes are colors of the same kind.
     */
    private static final int COLOR_SKY_BLUE = 0x78BFF0;
    private static final int COLOR_BRIGHT_GREY = 0xE4F3F7;
    private static final int COLOR_GRASS_GREEN = 0x86D35C;
    private static final int COLOR_SOIL_BROWN = 0xB67C4C;
    private static final int COLOR_MID_GREY = 0xAAB4C4;
    private static final int COLOR_ICE_WHITE = 0xF2E8D2;
    private static final int COLOR_SNOW_GREY = 0xE6D8BC;
    private static final int COLOR_STEEL_GREY = 0xC9CCD2;
    private static final int COLOR_WOOD_BROWN = 0xA8733F;
    private static final int COLOR_CREAM = 0xF2C9A0;
    private static final int COLOR_DEEP_BLUE = 0x1B2840;

    SceneRenderer(Game game) {
        this.game = game;
    }

    /**
     * Entry point per card and frame: x, y, width and height give the card in canvas pixels, time
     * is the card's clock in seconds and alpha its opacity. A slot of -1 switches to the spinner,
     * which is given the raw time; any other slot is a scene id.
     */
    void draw(Canvas canvas, int mode, float x, float y, float width, float height, float time, float alpha) {
        this.canvas = canvas;
        this.originX = x;
        this.originY = y;
        this.width = width;
        this.height = height;
        this.alpha = alpha;

        // ModeCatalog maps the mode id to a ModeInfo whose slot picks the scene and whose headline
        // flag adds a badge.
        ModeCatalog.ModeInfo info = ModeCatalog.forId(mode);
        int sceneId = info.slot();
        if (sceneId == -1) {
            drawSpinner(time);
            return;
        }
        // A base progress of 1 means full strength; drawScene multiplies in its own fade.
        drawScene(sceneId, time, 1f);
        // The badge sits 26 units in from the right and top edges with size 14 units; on a
        // 250-pixel-tall card one unit is one pixel, so it is centred 26 px from each edge.
        if (info.isHeadline()) {
            BadgeRenderer.drawBadge(
                this.canvas,
                this.originX + this.width - 26f * getUnit(),
                this.originY + 26f * getUnit(),
                14f * getUnit(),
                3,
                this.alpha
            );
        }
    }

    /**
     * Card-relative unit for HUD sizes: one unit is 1/250 of the card height. For a 125-px card
     * the unit is 0.5, so a 20-unit margin is 10 px.
     */
    private float getUnit() {
        return height / 250f;
    }

    /**
     * Wraps time into the scene's cycle and derives this.progress. Java's % keeps the sign of the
     * dividend, hence the correction: for cycle 7, time 15.5 gives 1.5, and time -1 gives -1 + 7 =
     * 6.
     */
    private void drawScene(int sceneId, float time, float progress) {
        float cycle = getSceneDuration(sceneId);
        this.time = time % cycle;
        if (this.time < 0f) {
            this.time += cycle;
        }
        // Non-looping scenes ramp in over the first 0.30 s and out over the last 0.35 s of each
        // cycle. With cycle 7: time 0.15 gives min(1, 0.5, 19.6) = 0.5, and time 6.9 gives min(1,
        // 23, 0.1 / 0.35) = 0.29. Scenes 0 and 7 keep the full value, so they show no fade at the
        // wrap point.
        this.progress = progress * (isLooping(sceneId) ? 1f : Math.min(1f, Math.min(this.time / 0.30f, (cycle - this.time) / 0.35f)));
        // Must run before the scene switch because it sets scale and the projected origin that
        // every projectPoint call in the scene relies on.
        drawBackdrop(sceneId, progress);
        // Any id without a case, including unexpected slots, falls back to the intro scene.
        switch (sceneId) {
            case 0 -> drawIntroScene();
            case 1 -> drawRoadScene();
            case 2 -> drawMarketScene();
            case 3 -> drawTrainScene(false);
            case 4 -> drawTrainScene(true);
            case 5 -> drawShelf();
            case 6 -> drawRollerScene();
            case 7 -> drawBridgeScene();
            case 8 -> drawTowerScene();
            case 9 -> drawCanalScene();
            case 10 -> drawRiverScene();
            case 11 -> drawMountainScene();
            case -2 -> drawRotorScene();
            default -> drawIntroScene();
        }
    }

    /**
     * Cycle length per scene in seconds; it sets both the wrap point and the fade-out. Each
     * scene's hardcoded timeline runs inside this window, for example the road scene's last hit at
     * 5.8 s within its 6.0 s cycle.
     */
    private static float getSceneDuration(int sceneId) {
        return switch (sceneId) {
            case 0, 1 -> 6.0f;
            case 7 -> 7.5f;
            case 8, 10, -2 -> 8.0f;
            case 11 -> 7.5f;
            default -> 7.0f;
        };
    }

    /**
     * Only scenes 0 and 7 skip the fade in drawScene.
     */
    private static boolean isLooping(int sceneId) {
        return sceneId == 0 || sceneId == 7;
    }

    /**
     * Despite the parameter name, this receives the raw card time. It shows each enabled mode's
     * scene for 3.2 s in turn and draws a row of mode icons along the bottom with the current one
     * lifted and enlarged.
     */
    private void drawSpinner(float progress) {
        ModeController controller = game.modes;
        List<Integer> list = new ArrayList<>();
        // Bits 0 to 11 of modeMask are scanned; each set bit's index serves as both a scene id and
        // a mode id for ModeCatalog.
        for (int bit = 0; bit < 12; bit++) {
            if ((controller.modeMask & (1 << bit)) != 0) {
                list.add(bit);
            }
        }
        // With no bits set, scene 0 is shown alone so the list is never empty and the modulo below
        // never divides by zero.
        if (list.isEmpty()) {
            list.add(0);
        }
        float slotLength = 3.2f;
        // floor and floorMod keep negative times on valid indices. For time 7.0 with list {1, 4,
        // 9}: slotIndex 2, slotTime 0.6, selected 9. For time -1: slotIndex -1, slotTime 2.2,
        // floorMod(-1, 3) = 2.
        int slotIndex = (int) Math.floor(progress / slotLength);
        float slotTime = progress - slotIndex * slotLength;
        int selected = list.get(Math.floorMod(slotIndex, list.size()));
        // Rises from 0 to 1 over the first 0.35 s of a slot and falls back over its last 0.35 s;
        // at slotTime 0.6 it is min(1, 1.71, 7.43) = 1.
        float pulse = Math.min(1f, Math.min(slotTime / 0.35f, (slotLength - slotTime) / 0.35f));

        // Scene time runs from 0.4 to 3.6 s within a slot, so the scene's own 0.30 s fade-in is
        // already over (0.4 / 0.30 > 1) and the fade-out, at least 2.4 s away in every cycle,
        // never starts.
        drawScene(selected, slotTime + 0.4f, 1f);
        // Flat overlay whose opacity is (1 - pulse) * 0.85 * alpha, so it hides the scene at each
        // switch and clears once pulse reaches 1.
        canvas.fillRect(originX, originY, width, height, 16775920, (1f - pulse) * 0.85f * alpha);

        float unit = getUnit();
        // Icon size is the smaller of 11 units and an even share of the width after a 40-unit
        // margin. On a 400x250 card with four icons: (400 - 40) / 4 / 2.6 = 34.6, so cell is 11
        // and spacing 27.5; startX = originX + 200 - 27.5 * 3 / 2 = originX + 158.75 centres the
        // row.
        float cell = Math.min(11f * unit, (width - 40f * unit) / list.size() / 2.6f);
        float spacing = cell * 2.5f;
        float startX = originX + width / 2f - spacing * (list.size() - 1) / 2f;
        float baseY = originY + height - 20f * unit;
        // A 44-unit strip along the bottom fading from transparent to 0.28 * alpha backs the icon
        // row.
        canvas.fillGradientRect(originX, originY + height - 44f * unit, width, 44f * unit, COLOR_DEEP_BLUE, 0f, COLOR_DEEP_BLUE, 0.28f * alpha);
        for (int i = 0; i < list.size(); i++) {
            // The selected icon rises by up to 4 units with pulse, is drawn 1.25 times larger and
            // at full alpha; the others use 0.75 alpha.
            boolean isSelected = list.get(i) == selected;
            float lift = isSelected ? 4f * unit * pulse : 0f;
            WeatherIconPainter.drawBadge(
                canvas,
                ModeCatalog.forId(list.get(i)),
                startX + i * spacing,
                baseY - lift,
                isSelected ? cell * 1.25f : cell,
                alpha * (isSelected ? 1f : 0.75f),
                true
            );
        }
    }

    /**
     * Paints sky, mountain ridges, ground and clouds, then fits the isometric projection to the
     * card for the scene's grid size. strength is only read in the closing check.
     */
    private void drawBackdrop(int sceneId, float strength) {
        float a = alpha;
        // Scenes 5, 11 and 6 have their own sky color and scenes 5 and 8 their own ground; all
        // others share the default pair.
        int skyColor = sceneId == 5 ? 9422808 : (sceneId == 11) ? 8829168 : (sceneId == 6 ? 7125234 : COLOR_SKY_BLUE);
        int groundColor = sceneId == 5 ? 15266524 : (sceneId == 8 ? 16181976 : COLOR_BRIGHT_GREY);
        canvas.fillGradientRect(originX, originY, width, height, skyColor, a, groundColor, a);
        canvas.drawBevel(originX, originY, width, height);

        float unit = getUnit();
        // The horizon sits at 62% of the card height; ridges stand on it and the ground bands
        // start from it.
        float horizonY = originY + height * 0.62f;
        // Each row is {left edge, width, height} as fractions of the card.
        float[][] ridges = {
            { 0.00f, 0.24f, 0.24f },
            { 0.14f, 0.30f, 0.34f },
            { 0.36f, 0.22f, 0.20f },
            { 0.52f, 0.28f, 0.30f },
            { 0.72f, 0.28f, 0.24f }
        };
        for (int i = 0; i < ridges.length; i++) {
            float x = originX + width * ridges[i][0];
            // Widths are clipped at the card's right edge; here every row ends at or inside it,
            // e.g. 0.72 + 0.28 reaches exactly 1.0.
            float w = Math.min(width * ridges[i][1], originX + width - x);
            float h = height * ridges[i][2];
            // Neighbouring ridges alternate between mix weights 0.35 and 0.45 so overlapping peaks
            // stay distinguishable.
            int tint = Canvas.mix(11846890, groundColor, 0.35f + 0.1f * (i % 2));
            canvas.fillTriangle(x, horizonY, x + w / 2f, horizonY - h, x + w, horizonY, tint, a * 0.9f);
            // snowy cap on each peak
            canvas.fillTriangle(x + w / 2f - w * 0.09f, horizonY - h * 0.82f, x + w / 2f, horizonY - h, x + w / 2f + w * 0.09f, horizonY - h * 0.82f, 16185855, a * 0.9f);
        }
        // The gradient starts 5% above the horizon to cover the ridge bases and ends at 0.62 -
        // 0.05 + 0.40 = 0.97 of the height; the solid band then fills the remaining 1 - 0.62 -
        // 0.35 = 0.03 down to the card bottom, so the two meet exactly.
        canvas.fillGradientRect(originX, horizonY - height * 0.05f, width, height * 0.4f, groundColor, 0f, groundColor, a * 0.9f);
        canvas.fillRect(originX, horizonY + height * 0.35f, width, height - (horizonY - originY) - height * 0.35f, groundColor, a * 0.9f);

        // clouds
        float drift = game.time;
        // Four clouds, each with its own start offset and speed factor (1 + 0.3 i).
        for (int i = 0; i < 4; i++) {
            float cloudW = width * (0.12f + 0.04f * (i % 2));
            // Example: cloud 0 at game.time 0 lands at -0.1 widths and is skipped by the check
            // below.
            float cloudH = height * 0.05f;
            // Cloud x wraps every 1.2 card widths, starting at -0.1 widths. It follows
            // game.time, not scene time, so clouds keep drifting across scene loops.
            float cloudX = originX + ((i * 0.31f + drift * 0.012f * (1f + i * 0.3f)) % 1.2f - 0.1f) * width;
            float cloudY = originY + height * (0.10f + 0.08f * i);
            // Clouds that would cross either card edge are skipped rather than clipped, so each
            // one disappears near the edges and reappears after its wrap.
            if (cloudX < originX || cloudX + cloudW > originX + width) {
                continue;
            }
            canvas.fillRect(cloudX, cloudY, cloudW, cloudH, 16777215, a * 0.85f);
            canvas.fillRect(cloudX + cloudW * 0.2f, cloudY - cloudH * 0.8f, cloudW * 0.45f, cloudH * 0.9f, 16777215, a * 0.85f);
            // A darker strip below the cloud body gives it an underside.
            canvas.fillRect(cloudX, cloudY + cloudH, cloudW, cloudH * 0.35f, 14214900, a * 0.6f);
        }

        // iso projection fit
        int cellsX = getCellsX(sceneId);
        // The fit uses grid sizes from getCellsX/getCellsY, which must match the grid the scene
        // draws for the scene to be centred.
        int cellsY = getCellsY(sceneId);
        float zoom = sceneId == 6 ? 0.95f : 1.0f;
        // An isometric grid of cx by cy cells spans (cx + cy) * 0.866 units wide and (cx + cy) *
        // 0.5 tall, plus 2.7 units of headroom for figures. For a 9x9 grid on a 400x250 card: 376
        // / 15.59 = 24.1 and 225 / 11.7 = 19.2, so scale is 19.2. Scene 6 is zoomed out to 95%.
        scale = Math.min(width * 0.94f / ((cellsX + cellsY) * 0.866f), height * 0.90f / ((cellsX + cellsY) * 0.5f + 2.7f)) * zoom;
        // Screen x of a floor point is (x - z) * 0.866 * scale, ranging from -cy * 0.866 s to cx *
        // 0.866 s; adding (cy - cx) * 0.866 * s / 2 centres that range. Square grids get no
        // offset; the 11x6 grid shifts left by 2.165 scale.
        projectedOriginX = originX + width / 2f + (cellsY - cellsX) * 0.866f * scale / 2f;
        // The grid centre lies (cx + cy) * 0.25 * scale below the projected origin, so subtracting
        // that places it at mid-card; the extra 0.2 scale nudges the scene down.
        projectedOriginY = originY + height * 0.5f - (cellsX + cellsY) * 0.25f * scale + 0.2f * scale;
        if (!(unit <= 0f) && !(strength <= 0f)) {
            return;
        }
    }

    /**
     * Grid size in cells along x for the projection fit: 11 for scene 7, 7 for scene 6, otherwise
     * 9.
     */
    private static int getCellsX(int sceneId) {
        return sceneId == 7 ? 11 : (sceneId == 6 ? 7 : 9);
    }

    /**
     * Grid size along z: 6 for scene 7, 7 for scene 6, otherwise 9.
     */
    private static int getCellsY(int sceneId) {
        return sceneId == 7 ? 6 : (sceneId == 6 ? 7 : 9);
    }

    /**
     * Draws the floor straight to the canvas, not through the queue, so figures flushed later
     * always paint over it. lit selects a pale 2x2 checker; otherwise grass tiles with a one-cell
     * checker and tufts.
     */
    private void drawGrid(int cellsX, int cellsY, boolean lit) {
        float a = alpha;
        // soil layers below the grass
        drawPrism(1.3f, -2.4f, 1.3f, cellsX - 2.6f, 1.2f, cellsY - 2.6f, COLOR_MID_GREY, a);
        drawPrism(0.4f, -1.3f, 0.4f, cellsX - 0.8f, 0.8f, cellsY - 0.8f, Canvas.mix(COLOR_MID_GREY, COLOR_SOIL_BROWN, 0.45f), a);
        drawPrism(0f, -0.5f, 0f, cellsX, 0.5f, cellsY, COLOR_SOIL_BROWN, a);

        // dirt rim so the grass edges look cut cleanly
        int rim = lit ? 14272676 : 7322952;
        // Thin 0.18-deep strips on the z = cellsY and x = cellsX faces, the two grid edges that
        // face the viewer in this projection; the x face gets the darker shade, as the side faces
        // do in drawPrism.
        drawBlock(0f, -0.18f, cellsY, cellsX, -0.18f, cellsY, cellsX, 0f, cellsY, 0f, 0f, cellsY, rim, a);
        drawBlock(cellsX, -0.18f, 0f, cellsX, -0.18f, cellsY, cellsX, 0f, cellsY, cellsX, 0f, 0f, Canvas.mix(Canvas.fade(rim, 0.76f), 5267632, 0.16f), a);

        for (int i = 0; i < cellsX; i++) {
            for (int j = 0; j < cellsY; j++) {
                int tile;
                if (lit) {
                    // Checker in 2x2 blocks: (i / 2 + j / 2) parity, so cells (0,0) to (1,1) share
                    // one color and (2,0) takes the other.
                    tile = (((i / 2) + (j / 2)) & 1) == 0 ? COLOR_ICE_WHITE : COLOR_SNOW_GREY;
                } else {
                    // Cells where (7i + 3j) % 5 == 0, such as (0,0) and (1,1), pass a different
                    // second color to the mix.
                    tile = Canvas.mix(COLOR_GRASS_GREEN, (i * 7 + j * 3) % 5 == 0 ? 10477680 : COLOR_GRASS_GREEN, 1.0f);
                }
                // checkerboard shading on the grass
                if (!lit && (((i + j) & 1) == 0)) {
                    tile = Canvas.fade(tile, 0.965f);
                }
                // One flat quad per cell at y = 0 from corner (i, j) to (i + 1, j + 1).
                drawBlock(i, 0f, j, i + 1, 0f, j, i + 1, 0f, j + 1, i, 0f, j + 1, tile, a);
            }
        }
        if (!lit) {
            // tufts of grass for the path scenes
            for (int i = 0; i < 9; i++) {
                float[] p = projectPoint(0.6f + (i * 3.7f) % (cellsX - 1.2f), 0f, 0.6f + (i * 2.3f + 1.1f) % (cellsY - 1.2f));
                canvas.fillTriangle(p[0] - scale * 0.14f, p[1], p[0], p[1] - scale * 0.22f, p[0] + scale * 0.14f, p[1], 12119172, alpha * 0.9f);
            }
        }
    }

    /**
     * Isometric mapping: +x goes right and down, +z left and down (0.866 and 0.5 per unit, i.e.
     * cos 30 and sin 30), +y straight up. With scale 20, (1,0,0) moves (+17.3, +10) and (0,1,0)
     * moves (0, -20). Returns a new array each call.
     */
    private float[] projectPoint(float x, float y, float z) {
        return new float[] {
            projectedOriginX + (x - z) * 0.866f * scale,
            projectedOriginY + (x + z) * 0.5f * scale - y * scale
        };
    }

    /**
     * Projects four corners into screen space and fills the quad between them.
     */
    private void drawBlock(
        float x0, float y0, float z0,
        float x1, float y1, float z1,
        float x2, float y2, float z2,
        float x3, float y3, float z3,
        int color,
        float alpha
    ) {
        // Draws immediately with no depth sorting; queued geometry reaches this through
        // flushCommands.
        float[] p0 = projectPoint(x0, y0, z0);
        float[] p1 = projectPoint(x1, y1, z1);
        float[] p2 = projectPoint(x2, y2, z2);
        float[] p3 = projectPoint(x3, y3, z3);
        canvas.fillQuad(p0[0], p0[1], p1[0], p1[1], p2[0], p2[1], p3[0], p3[1], color, alpha);
    }

    // --- depth-sorted draw queue with pooled commands ---

    private static final class DrawCommand {
        /**
         * kind selects box or quad drawing; lane carries the color; sortKey orders drawing;
         * vertices holds box origin and size in 0..5 or four xyz corners in 0..11.
         */
        int kind;
        int lane;
        float sortKey;
        float alpha;
        final float[] vertices = new float[12];
    }

    /**
     * commands holds what was queued since the last flush; flushed commands return to commandPool
     * and are reused, so the pool grows to the busiest frame's size and then stops allocating.
     */
    private final List<DrawCommand> commands = new ArrayList<>();
    private final List<DrawCommand> commandPool = new ArrayList<>();

    /**
     * flushCommands draws KIND_BOX as a prism and every other kind as a four-corner quad.
     */
    private static final int KIND_BOX = 0;
    private static final int KIND_MESH = 1;
    private static final int KIND_ROUND = 2;
    private static final int KIND_PLAIN = 3;

    /**
     * Reuses a pooled command when one exists (List.removeLast needs Java 21) and appends it to
     * the queue at once. vertices keeps stale values from earlier use, so callers must write every
     * entry their kind reads.
     */
    private DrawCommand obtainCommand(int kind, float sortKey, int lane, float alpha) {
        DrawCommand command = commandPool.isEmpty() ? new DrawCommand() : commandPool.removeLast();
        command.kind = kind;
        command.sortKey = sortKey;
        command.lane = lane;
        command.alpha = alpha;
        commands.add(command);
        return command;
    }

    /**
     * Queues an axis-aligned box for depth-sorted drawing.
     */
    private void enqueueBox(
        float x, float y, float z,
        float bw, float bh, float bd,
        int color,
        float alpha
    ) {
        // Nearly invisible boxes are never queued.
        if (alpha <= 0.01f) {
            return;
        }
        // Sort key is the box centre's x + z plus 0.02 of its centre height. Larger x + z is
        // nearer the viewer, so it sorts later and paints on top; the height term only separates
        // stacked boxes. Box (2,0,3) sized 1x1x1: 2.5 + 3.5 + 0.5 * 0.02 = 6.01.
        DrawCommand c = obtainCommand(KIND_BOX, x + bw / 2f + z + bd / 2f + (y + bh * 0.5f) * 0.02f, color, alpha);
        c.vertices[0] = x;
        c.vertices[1] = y;
        c.vertices[2] = z;
        c.vertices[3] = bw;
        c.vertices[4] = bh;
        c.vertices[5] = bd;
    }

    /**
     * The twelve floats are four world-space corners, copied into the command and projected by
     * drawBlock at flush; the array needs at least twelve entries.
     */
    private void enqueueMesh(float sortKey, float[] projected, int color, float alpha) {
        DrawCommand c = obtainCommand(KIND_MESH, sortKey, color, alpha);
        System.arraycopy(projected, 0, c.vertices, 0, 12);
    }

    private void flushCommands() {
        // List.sort is stable, so commands with equal keys keep their enqueue order.
        commands.sort((a, b) -> Float.compare(a.sortKey, b.sortKey));
        for (DrawCommand c : commands) {
            switch (c.kind) {
                case KIND_BOX -> drawPrism(
                    c.vertices[0], c.vertices[1], c.vertices[2],
                    c.vertices[3], c.vertices[4], c.vertices[5],
                    c.lane, c.alpha
                );
                default -> drawBlock(
                    c.vertices[0], c.vertices[1], c.vertices[2],
                    c.vertices[3], c.vertices[4], c.vertices[5],
                    c.vertices[6], c.vertices[7], c.vertices[8],
                    c.vertices[9], c.vertices[10], c.vertices[11],
                    c.lane, c.alpha
                );
            }
            // Each drawn command goes back to the pool; the queue is cleared after the loop
            // instead of during iteration.
            commandPool.add(c);
        }
        commands.clear();
    }

    /**
     * Paints only the three faces visible from this view: front at z + bd, side at x + bw and top
     * at y + bh, in that order so the top covers the others' edges. The back corner (x, y, z) is
     * hidden and never projected.
     */
    private void drawPrism(
        float x,
        float y,
        float z,
        float bw,
        float bh,
        float bd,
        int color,
        float alpha
    ) {
        float x2 = x + bw;
        float y2 = y + bh;
        float z2 = z + bd;
        float[] p0 = projectPoint(x,  y2, z );
        float[] p1 = projectPoint(x2, y2, z );
        float[] p2 = projectPoint(x2, y2, z2);
        float[] p3 = projectPoint(x,  y2, z2);
        float[] p4 = projectPoint(x2,  y, z );
        float[] p5 = projectPoint(x2,  y, z2);
        float[] p6 = projectPoint(x,   y, z2);
        // The top is mixed toward a warm light, the front keeps the base color and the side is
        // faded and tinted, giving a fixed light direction.
        int top = Canvas.mix(color, 0xFFF8E8, 0.3f);
        int front = color;
        int side = Canvas.mix(Canvas.fade(color, 0.72f), 4872880, 0.18f);
        canvas.fillQuad(p6[0], p6[1], p5[0], p5[1], p2[0], p2[1], p3[0], p3[1], front, alpha);
        canvas.fillQuad(p4[0], p4[1], p5[0], p5[1], p2[0], p2[1], p1[0], p1[1], side, alpha);
        canvas.fillQuad(p0[0], p0[1], p1[0], p1[1], p2[0], p2[1], p3[0], p3[1], top, alpha);
        // Outlines are skipped when the largest dimension projects under 5 px; a 0.2-unit part at
        // scale 20 is 4 px and stays plain.
        if (Math.max(bw, Math.max(bh, bd)) * scale < 5f) {
            return;
        }
        // outlines and highlights on larger boxes
        float edge = Math.max(0.8f, scale * 0.035f);
        int edgeColor = Canvas.mix(Canvas.fade(color, 0.42f), COLOR_DEEP_BLUE, 0.35f);
        float edgeAlpha = alpha * 0.6f;
        // The six lines trace the outer silhouette p0-p1-p4-p5-p6-p3-p0; the two white lines after
        // them highlight the top's front edges.
        canvas.drawLine(p0[0], p0[1], p1[0], p1[1], edge, edgeColor, edgeAlpha);
        canvas.drawLine(p1[0], p1[1], p4[0], p4[1], edge, edgeColor, edgeAlpha);
        canvas.drawLine(p4[0], p4[1], p5[0], p5[1], edge, edgeColor, edgeAlpha);
        canvas.drawLine(p5[0], p5[1], p6[0], p6[1], edge, edgeColor, edgeAlpha);
        canvas.drawLine(p6[0], p6[1], p3[0], p3[1], edge, edgeColor, edgeAlpha);
        canvas.drawLine(p3[0], p3[1], p0[0], p0[1], edge, edgeColor, edgeAlpha);
        canvas.drawLine(p3[0], p3[1], p2[0], p2[1], edge * 0.8f, 16777215, alpha * 0.35f);
        canvas.drawLine(p2[0], p2[1], p1[0], p1[1], edge * 0.8f, 16777215, alpha * 0.2f);
    }

    /** Facing direction for a vector: 0 = +x, 1 = -x, 2 = +z, 3 = -z. */
    private static int getFaceIndex(float dx, float dz) {
        // Ties favour the x axis: (1, 1) gives 0, (0, 0) gives 0, and (-1, 0.3) gives 1.
        if (Math.abs(dx) >= Math.abs(dz)) {
            return dx >= 0f ? 0 : 1;
        }
        return dz >= 0f ? 2 : 3;
    }

    /**
     * Unit x component of a facing index; 2 and 3 give 0.
     */
    private static float getDirX(int dir) {
        return dir == 0 ? 1f : (dir == 1 ? -1f : 0f);
    }

    /**
     * Unit z component of a facing index, despite the name: 2 gives +1, 3 gives -1, 0 and 1 give
     * 0.
     */
    private static float getDirY(int dir) {
        return dir == 2 ? 1f : (dir == 3 ? -1f : 0f);
    }

    /**
     * Queues a blocky figure facing {@code pose}. {@code kind} 1 adds a flag in
     * {@code colorBis}, 2 a carried item and 3 a plain variant without a gun.
     */
    private void drawCharacter(
        float x,
        float y,
        float z,
        int color,
        int pose,
        float animTime,
        float alpha,
        int kind,
        int colorBis
    ) {
        // (x, y, z) is the foot centre. animTime 0 freezes the walk cycle; positive values animate
        // legs and body. Every part goes through drawCube, which scales it by ZOOM around the
        // feet, and is only painted at the next flushCommands.
        if (alpha <= 0.01f) {
            return;
        }
        // drawCube reads this pivot, so it must be set before the first part is queued.
        lastX = x;
        lastY = y;
        lastZ = z;
        float dx = getDirX(pose);
        float dz = getDirY(pose);
        // Side axis is the facing turned 90 degrees: facing +x (1, 0) gives side (0, 1), i.e. +z.
        float sideX = -dz;
        float sideZ = dx;
        // Walk phase advances 9 radians per unit of animTime; the body bounce uses |sin|, so it
        // peaks twice per stride, up to 0.05.
        float bob = animTime * 9f;
        float swing = animTime > 0f ? Math.abs((float) Math.sin(bob)) * 0.05f : 0f;
        boolean isPack = kind == 3;
        int legColor = isPack
            ? Canvas.fade(color, 0.7f)
            : Canvas.mix(Canvas.fade(color, 0.55f), 5914672, 0.5f);

        for (int s = -1; s <= 1; s += 2) {
            // The two legs are half a cycle apart; a leg rises by 0.9 of its forward swing only
            // while the swing is positive.
            float legSwing = animTime > 0f ? (float) Math.sin(bob + (s > 0 ? 0.0 : Math.PI)) * 0.100f : 0f;
            drawCube(
                x + sideX * 0.130f * s + dx * legSwing - 0.100f,
                y + Math.max(0f, legSwing) * 0.9f,
                z + sideZ * 0.130f * s + dz * legSwing - 0.100f,
                0.200f,
                0.400f,
                0.200f,
                legColor,
                alpha
            );
        }

        float bodyY = y + 0.400f + swing;
        float bodySize = 0.520f;
        float bodyDepth = 0.340f;
        // Body width and depth swap with the facing: facing +x gives sideX 0 and dx 1, so the body
        // is 0.34 along x and 0.52 along z.
        float bodyWidth = Math.abs(sideX) * bodySize + Math.abs(dx) * bodyDepth;
        float bodyDepthAxis = Math.abs(sideZ) * bodySize + Math.abs(dz) * bodyDepth;
        drawCube(x - bodyWidth / 2f, bodyY, z - bodyDepthAxis / 2f, bodyWidth, 0.460f, bodyDepthAxis, color, alpha);
        // A band 0.005 larger on every side than the body so it shows over it.
        drawCube(x - bodyWidth / 2f - 0.005f, bodyY + 0.02f, z - bodyDepthAxis / 2f - 0.005f, bodyWidth + 0.01f, 0.07f, bodyDepthAxis + 0.01f, 5914148, alpha);

        // Head cube sits on top of the 0.46-tall body.
        drawCube(x - 0.170f, bodyY + 0.460f, z - 0.170f, 0.340f, 0.320f, 0.340f, isPack ? Canvas.mix(color, 14217392, 0.4f) : COLOR_CREAM, alpha);

        if (isPack) {
            // Two eyes 0.175 forward and 0.08 to each side.
            float faceX = x + dx * 0.175f;
            float faceZ = z + dz * 0.175f;
            for (int s = -1; s <= 1; s += 2) {
                drawCube(
                    faceX + sideX * 0.080f * s - 0.035f,
                    bodyY + 0.620f,
                    faceZ + sideZ * 0.080f * s - 0.035f,
                    0.070f,
                    0.060f,
                    0.070f,
                    15269738,
                    alpha
                );
            }
        } else {
            // Eyes for the non-pack figures, slightly smaller and 0.172 forward.
            float faceX = x + dx * 0.172f;
            float faceZ = z + dz * 0.172f;
            for (int s = -1; s <= 1; s += 2) {
                drawCube(
                    faceX + sideX * 0.080f * s - 0.030f,
                    bodyY + 0.600f,
                    faceZ + sideZ * 0.080f * s - 0.030f,
                    0.060f,
                    0.060f,
                    0.060f,
                    2761776,
                    alpha
                );
            }
            // Wider cap above the head, tinted slightly toward the body color.
            drawCube(x - 0.200f, bodyY + 0.720f, z - 0.200f, 0.400f, 0.140f, 0.400f, Canvas.mix(11121602, color, 0.18f), alpha);
            // Thin vertical strip at the face, pushed 0.02 further along the facing.
            drawCube(
                faceX - 0.030f + dx * 0.020f,
                bodyY + 0.580f,
                faceZ - 0.030f + dz * 0.020f,
                0.060f,
                0.160f,
                0.060f,
                10134708,
                alpha
            );
            // Crest on top of the cap, stretched 0.2 along the facing axis and set back 0.1.
            drawCube(x - sideX * 0.040f - 0.040f - dx * 0.100f, bodyY + 0.870f, z - sideZ * 0.040f - 0.040f - dz * 0.100f, 0.080f + Math.abs(dx) * 0.200f, 0.100f, 0.080f + Math.abs(dz) * 0.200f, color, alpha);
        }

        // Point 0.3 ahead and 0.16 to the side, where the barrel starts.
        float headForward = x + dx * 0.300f + sideX * 0.160f;
        float headForwardZ = z + dz * 0.300f + sideZ * 0.160f;

        if (kind == 2) {
            float torsoY = bodyY + 0.900f;
            // kind 2 holds a pole with two boxes above the body, the same shapes the train scene
            // uses for the resting item.
            drawCube(x - 0.040f, bodyY + 0.550f, z - 0.040f, 0.080f, 0.500f, 0.080f, 9071178, alpha);
            drawCube(x - 0.280f, torsoY + 0.120f, z - 0.200f, 0.560f, 0.320f, 0.400f, 9414348, alpha);
            drawCube(x - 0.060f, torsoY + 0.100f, z - 0.220f, 0.120f, 0.360f, 0.440f, 14923866, alpha);
        } else if (!isPack) {
            float barrelLength = 0.500f;
            // Box sizes must be positive, so the barrel starts at the smaller of its two ends: it
            // is 0.5 long on the facing axis and 0.12 thick on the other. Facing -x, it starts at
            // headForward - 0.5; on the non-facing axis the -0.06 centres its thickness.
            drawCube(
                Math.min(headForward, headForward + dx * barrelLength) - 0.060f + (dx == 0f ? 0f : 0.060f),
                bodyY + 0.200f,
                Math.min(headForwardZ, headForwardZ + dz * barrelLength) - 0.060f + (dz == 0f ? 0f : 0.060f),
                Math.abs(dx) * barrelLength + (dx == 0f ? 0.120f : 0f),
                0.120f,
                Math.abs(dz) * barrelLength + (dz == 0f ? 0.120f : 0f),
                5857902,
                alpha
            );
        }

        if (kind == 1) {
            // kind 1 holds a 1.3-tall pole 0.24 behind the body.
            float handX = x - dx * 0.240f;
            float handZ = z - dz * 0.240f;
            drawCube(handX - 0.040f, bodyY + 0.100f, handZ - 0.040f, 0.080f, 1.300f, 0.080f, 8018490, alpha);
            // drawSegment bypasses drawCube, so the flag's top corner is scaled about the pivot
            // here by hand with the same 1.3 factor as ZOOM. The flag hangs opposite the facing,
            // and its sort key is the hand position plus 0.3.
            drawSegment(lastX + (handX - lastX) * 1.3f, lastY + (bodyY + 1.350f - lastY) * 1.3f, lastZ + (handZ - lastZ) * 1.3f, colorBis, alpha, -dx, -dz, handX + handZ + 0.300f);
        }
    }

    /**
     * Pivot of the figure being built, written by drawCharacter and read by drawCube and the flag
     * placement.
     */
    private float lastX;
    private float lastY;
    private float lastZ;
    /**
     * Figure scale applied by drawCube.
     */
    private static final float ZOOM = 1.3f;

    /** Queues a box scaled up around the current figure's pivot. */
    private void drawCube(
        float ox,
        float oy,
        float oz,
        float bw,
        float bh,
        float bd,
        int color,
        float alpha
    ) {
        // Offsets from the pivot and sizes grow by ZOOM, so parts stay in proportion: a leg at x -
        // 0.1 with width 0.2 becomes x - 0.13 with width 0.26 and is still centred.
        enqueueBox(
            lastX + (ox - lastX) * ZOOM,
            lastY + (oy - lastY) * ZOOM,
            lastZ + (oz - lastZ) * ZOOM,
            bw * ZOOM,
            bh * ZOOM,
            bd * ZOOM,
            color,
            alpha
        );
    }

    /** Queues a waving flag, with an inner stripe, hanging from the given corner. */
    private void drawSegment(
        float x,
        float y,
        float z,
        int color,
        float alpha,
        float dirX,
        float dirZ,
        float sortKey
    ) {
        // A zero direction falls back to +x so the flag still has length.
        if (dirX == 0f && dirZ == 0f) {
            dirX = 1f;
        }
        float waveAmp = 0.7f;
        float thick = 0.5f;
        // Vertical wobble of the free edge, up to 0.08; adding x to the phase keeps flags at
        // different places out of step.
        float wave = (float) Math.sin(game.time * 6f + x) * 0.08f;
        float endX = x + dirX * waveAmp;
        float endZ = z + dirZ * waveAmp;
        // Quad from the pole corner 0.7 out along the direction and 0.5 down; only the two outer
        // corners carry the wave, so the pole edge stays fixed.
        enqueueMesh(
            sortKey,
            new float[] {x, y, z, endX, y + wave, endZ, endX, y - thick + wave, endZ, x, y - thick, z},
            color,
            alpha
        );
        // inner stripe
        enqueueMesh(sortKey + 0.001f, new float[] {
            x + dirX * waveAmp * 0.35f, y - thick * 0.25f + wave * 0.5f, z + dirZ * waveAmp * 0.35f,
            x + dirX * waveAmp * 0.60f, y - thick * 0.25f + wave * 0.7f, z + dirZ * waveAmp * 0.60f,
            x + dirX * waveAmp * 0.60f, y - thick * 0.70f + wave * 0.7f, z + dirZ * waveAmp * 0.60f,
            x + dirX * waveAmp * 0.35f, y - thick * 0.70f + wave * 0.5f, z + dirZ * waveAmp * 0.35f
        }, 16774360, alpha * 0.8f);
    }

    /** Dashed shot travelling from one cell to another between {@code start} and {@code end}. */
    private void drawTrail(float fromX, float fromZ, float toX, float toZ, float start, float end, int color) {
        // Visible from start until 0.12 s past end. Dashes repeat every 0.16 s: drawn for 0.10 s,
        // hidden for 0.06 s; after end the gap check stops, so the tail stays on. With start 1.0,
        // time 1.13 gives dash phase 0.13 and nothing is drawn.
        if (time < start || time > end + 0.12f) {
            return;
        }
        float age = time - start;
        float dashProgress = age % 0.16f;
        if (dashProgress > 0.10f && time < end) {
            return;
        }
        // The shot leaves the shooter at height 0.95 and aims at height 0.75 on the target.
        float[] a = projectPoint(fromX, 0.95f, fromZ);
        float[] b = projectPoint(toX, 0.75f, toZ);
        float dx = b[0] - a[0];
        float dy = b[1] - a[1];
        // Within a dash t runs 0 to 1; a segment 40% of the full length starts between 0% and 60%
        // of the way, so its tip reaches the target when t reaches 1, while the muzzle dot fades
        // out.
        float t = Math.min(1f, dashProgress / 0.10f);
        float mx = a[0] + dx * t * 0.6f;
        float my = a[1] + dy * t * 0.6f;
        canvas.drawLine(mx, my, mx + dx * 0.4f, my + dy * 0.4f, Math.max(1.4f, scale * 0.08f), color, progress * alpha * 0.95f);
        canvas.drawDot(a[0], a[1], scale * 0.16f, 16774848, progress * alpha * (1f - t));
    }

    /** Flash and scattering cubes {@code age} seconds after a hit. */
    private void drawBurst(
        float x,
        float y,
        float z,
        float age,
        int color
    ) {
        // A burst lasts 0.7 s after the hit and draws immediately, so callers place it after
        // flushCommands to keep it above figures.
        if (age < 0f || age > 0.7f) {
            return;
        }
        float t = age / 0.7f;
        float fade = progress * alpha * (1f - t);
        // White flash during the first 0.15 s, radius growing from 0.5 to 0.8 scale.
        if (age < 0.15f) {
            float[] p = projectPoint(x, y + 0.6f, z);
            canvas.drawDot(p[0], p[1], scale * (0.5f + 2.0f * age), 16777215, fade);
        }
        // Seven cubes at even angles, offset by 0.40 radians, fly outward with an eased radius
        // while rising 1.3 units; heights are staggered by i % 3 and sizes shrink to 30%.
        for (int i = 0; i < 7; i++) {
            double angle = i * Math.PI * 2.0 / 7.0 + 0.40;
            float radius = 0.2f + 0.9f * KillFeed.easeOut(t);
            float size = 0.24f * (1f - t * 0.7f);
            drawPrism(
                x + (float) Math.cos(angle) * radius - size / 2f,
                y + 0.3f + 1.3f * t + (i % 3) * 0.15f,
                z + (float) Math.sin(angle) * radius - size / 2f,
                size,
                size,
                size,
                i % 2 == 0 ? 16777215 : Canvas.mix(color, 16777215, 0.3f),
                fade
            );
        }
    }

    /** Vertical light column rising from a cell. */
    private void drawHalo(float x, float z, int color, float strength, float size) {
        // Column 4.5 units tall above the cell, its top clamped to the card top; a colored band
        // plus a white band one third as wide. It draws at once, so halos drawn before a flush sit
        // under the figures.
        if (strength <= 0.01f) {
            return;
        }
        float[] base = projectPoint(x, 0f, z);
        float[] top = projectPoint(x, 4.5f, z);
        float w = size * scale;
        float max = Math.max(originY, top[1]);
        canvas.fillGradientRect(base[0] - w / 2f, max, w, base[1] - max, color, 0f, color, strength * 0.55f * alpha * progress);
        canvas.fillGradientRect(base[0] - w / 6f, max, w / 3f, base[1] - max, 16777215, 0f, 16777215, strength * 0.6f * alpha * progress);
    }

    /** Point orb rising above a figure {@code age} seconds after it scored. */
    private void drawOrb(float x, float y, float z, float age, int color) {
        // Orb rises 0.8 units over 0.9 s, at full opacity until t = 0.7 and then fading linearly:
        // t = 0.85 gives half opacity.
        if (age < 0f || age > 0.9f) {
            return;
        }
        float t = age / 0.9f;
        float[] p = projectPoint(x, y + 1.5f + t * 0.8f, z);
        float fade = progress * alpha * (t < 0.7f ? 1f : (1f - t) / 0.3f);
        // Size pops in during the first 0.25 s through easeOutBack.
        float pulse = scale * 0.26f * KillFeed.easeOutBack(Math.min(1f, age / 0.25f), 2f);
        canvas.drawDot(p[0], p[1] + scale * 0.05f, pulse * 1.3f, COLOR_DEEP_BLUE, fade * 0.3f);
        canvas.drawDot(p[0], p[1], pulse * 1.2f, 9068832, fade);
        canvas.drawDot(p[0], p[1], pulse, color, fade);
        canvas.drawDot(p[0] - pulse * 0.25f, p[1] - pulse * 0.25f, pulse * 0.35f, 16777215, fade * 0.9f);
    }

    /** Spawn light and drop-in height for a figure {@code age} seconds after respawning. */
    private float respawnLift(float x, float z, float age) {
        // Returns the drop-in height: 2.5 at age 0 falling linearly to 0 at age 0.25, e.g. 1.5 at
        // age 0.1. Ages outside 0 to 0.8 return 0 without a halo, so callers can pass negative
        // ages before the respawn or 99 for none.
        if (age < 0f || age > 0.8f) {
            return 0f;
        }
        // The halo fades out over 0.8 s and is drawn right away, beneath the figure queued after
        // it.
        drawHalo(x, z, 16773312, 1f - age / 0.8f, 0.9f);
        return Math.max(0f, 0.25f - age) * 10f;
    }

    /** Row of score pips; the newest filled pip pops by {@code pop}. */
    private void drawMeter(float x, float y, int count, int filled, int color, boolean rightToLeft, float pop) {
        // Pips are 14 units apart, growing rightward or, with rightToLeft, leftward from x. The
        // last filled pip is scaled by 1 + 0.5 * pop, so pop 1 makes it 1.5 times larger. Each pip
        // is a shadow 0.8 units lower, a rim and a core.
        float unit = getUnit();
        float size = 5.5f * unit;
        float gap = 14f * unit;
        for (int i = 0; i < count; i++) {
            float px = rightToLeft ? x - i * gap : x + i * gap;
            boolean isFilled = i < filled;
            float bump = isFilled && i == filled - 1 ? 1f + 0.5f * pop : 1f;
            canvas.drawDot(px, y + 0.8f * unit, size * 1.25f * bump, COLOR_DEEP_BLUE, 0.3f * alpha * progress);
            canvas.drawDot(px, y, size * 1.15f * bump, isFilled ? 9068832 : 16777215, alpha * progress * (isFilled ? 1f : 0.55f));
            canvas.drawDot(px, y, size * 0.85f * bump, isFilled ? color : 15265524, alpha * progress * (isFilled ? 1f : 0.7f));
        }
    }

    private static float normalizedProgress(float value, float startTime, float endTime) {
        // Maps value into the window as (value - start) / (end - start) before KillFeed.clamp;
        // value 1.4 in 1.25 to 1.6 gives 0.43.
        return KillFeed.clamp((value - startTime) / (endTime - startTime));
    }

    /**
     * Samples a keyframed path of (time, x, z) triples at {@code t}: returns
     * {x, z, moving ? 1 : 0, deltaX, deltaZ} of the current segment.
     */
    private static float[] getFacePoint(float t, float... slotsXZ) {
        // slotsXZ holds (time, x, z) keyframes in rising time order, at least two. Example with
        // keys (0, 3.5, 5.0) and (1.2, 4.5, 4.2) at t = 0.6: f = 0.5, position (4.0, 4.6), delta
        // (1.0, -0.8), moving 1. Before the first key it holds the first position, not moving,
        // with the delta toward the second.
        int count = slotsXZ.length / 3;
        if (t <= slotsXZ[0]) {
            return new float[] {
                slotsXZ[1], slotsXZ[2], 0f,
                slotsXZ[4] - slotsXZ[1], slotsXZ[5] - slotsXZ[2]
            };
        }
        for (int i = 0; i < count - 1; i++) {
            float t0 = slotsXZ[i * 3];
            float t1 = slotsXZ[i * 3 + 3];
            if (t <= t1) {
                float f = (t - t0) / (t1 - t0);
                float dx = slotsXZ[i * 3 + 4] - slotsXZ[i * 3 + 1];
                float dz = slotsXZ[i * 3 + 5] - slotsXZ[i * 3 + 2];
                // Pause segments repeat a position, so moving is 0; callers multiply animTime by
                // it, freezing the walk, and getFaceIndex(0, 0) then faces +x.
                boolean moving = dx * dx + dz * dz > 0.0001f;
                return new float[] {
                    slotsXZ[i * 3 + 1] + dx * f,
                    slotsXZ[i * 3 + 2] + dz * f,
                    moving ? 1f : 0f,
                    dx,
                    dz
                };
            }
        }
        // Past the last key: its position, not moving, with the delta of the final segment.
        int last = (count - 1) * 3;
        return new float[] {
            slotsXZ[last + 1], slotsXZ[last + 2], 0f,
            slotsXZ[last + 1] - slotsXZ[last - 2], slotsXZ[last + 2] - slotsXZ[last - 1]
        };
    }

    // --- scenes ---

    private static final int[] PALETTE = { 0xF08A3C, 0x4AA8FF, 0x7FCF5A, 0xB48CFF };
    /**
     * PALETTE colors the four intro figures; COLOR_BLUE and COLOR_ORANGE mark the two teams in the
     * team scenes.
     */
    private static final int COLOR_BLUE = 0x4AA8FF;
    private static final int COLOR_ORANGE = 0xFF6A3A;
    private static final int COLOR_YELLOW = 0xFFF2A0;

    /**
     * Samples a figure-eight orbit around (cx, cy): returns {x, y, 1, dirX, dirY}.
     */
    private float[] sampleTrack(
        int index,
        float time,
        float period,
        float cx,
        float cy,
        float rx,
        float ry
    ) {
        // x runs one cosine per period and y two sine cycles, tracing a figure-eight; each index
        // is shifted 1.7 radians so figures spread out. The deltas are the derivatives without the
        // common omega factor, which keeps their direction, and the third entry is always 1, so
        // figures always walk.
        double omega = Math.PI * 2.0 / period;
        double phase = index * 1.7;
        float x = cx + rx * (float) Math.cos(omega * time + phase);
        float y = cy + ry * (float) Math.sin(omega * time * 2 + phase * 0.7);
        float dx = -rx * (float) Math.sin(omega * time + phase);
        float dy = ry * 2 * (float) Math.cos(omega * time * 2 + phase * 0.7);
        return new float[] { x, y, 1f, dx, dy };
    }

    /**
     * Four figures circling the arena and shooting each other in turn.
     */
    private void drawIntroScene() {
        // Pale arena floor plus queued corner posts and wall.
        drawGrid(9, 9, true);
        drawBaseScene();
        float period = 6.0f;
        // Rows are {shooter, target, fire, hit, respawn}: figure 0 fires at 0.7 s, figure 1 is
        // hidden from 1.15 until it respawns at 3.0.
        float[][] stones = {
            { 0, 1, 0.7f, 1.15f, 3.0f },
            { 2, 3, 2.3f, 2.75f, 4.5f },
            { 3, 0, 4.9f, 5.35f, 5.95f }
        };
        float[][] tracks = new float[PALETTE.length][];
        for (int i = 0; i < PALETTE.length; i++) {
            // Radii alternate by index: even figures use 2.6 by 2.4, odd ones 2.9 by 2.1.
            tracks[i] = sampleTrack(i, time, period, 4.5f, 4.5f, 2.6f + 0.3f * (i % 2), 2.4f - 0.3f * (i % 2));
        }
        drawPathScene(tracks, PALETTE, stones, null);
    }

    /**
     * Figures follow their tracks; each entry {shooter, target, fire, hit, respawn}
     * fires a shot, hides the target until it respawns and pops a point above the shooter.
     */
    private void drawPathScene(
        float[][] tracks,
        int[] colors,
        float[][] stones,
        int[] stealTime
    ) {
        // owner[i] is the figure that i is shooting during a fire-to-hit window, or -1; when
        // windows overlap, a later row overwrites an earlier one.
        int count = tracks.length;
        int[] owner = new int[count];
        Arrays.fill(owner, -1);
        for (float[] stone : stones) {
            if (time >= stone[2] && time < stone[3]) {
                owner[(int) stone[0]] = (int) stone[1];
            }
        }
        for (int i = 0; i < count; i++) {
            boolean busy = false;
            // 99 stands for never respawned in this cycle; otherwise the smallest time since any
            // of this figure's respawns.
            float sinceRespawn = 99f;
            for (float[] stone : stones) {
                if ((int) stone[1] == i) {
                    // A figure is hidden between being hit and respawning.
                    if (time >= stone[3] && time < stone[4]) {
                        busy = true;
                    }
                    if (time >= stone[4]) {
                        sinceRespawn = Math.min(sinceRespawn, time - stone[4]);
                    }
                }
            }
            if (busy) {
                continue;
            }
            float[] p = tracks[i];
            // Aims at its target while firing, otherwise faces along its own motion (entries 3 and
            // 4).
            int face = owner[i] >= 0
                ? getFaceIndex(tracks[owner[i]][0] - p[0], tracks[owner[i]][1] - p[1])
                : getFaceIndex(p[3], p[4]);
            float b = respawnLift(p[0], p[1], sinceRespawn);
            drawCharacter(p[0], b, p[1], colors[i], face, time * p[2], this.progress * this.alpha, 0, 0);
        }
        // Figures are flushed before the effects so trails, bursts and orbs paint over them.
        flushCommands();
        for (float[] stone : stones) {
            int from = (int) stone[0];
            int to = (int) stone[1];
            // The trail ends 0.05 s before the hit; the burst at the target and the orb above the
            // shooter both count from the hit. Each helper returns early outside its own window,
            // so every row is passed each frame.
            drawTrail(tracks[from][0], tracks[from][1], tracks[to][0], tracks[to][1], stone[2], stone[3] - 0.05f, COLOR_YELLOW);
            drawBurst(tracks[to][0], 0f, tracks[to][1], time - stone[3], colors[to]);
            drawOrb(tracks[from][0], 0f, tracks[from][1], time - stone[3], Canvas.mix(colors[from], 16777215, 0.2f));
        }
    }

    /** Corner posts and a low wall of the paved arena. */
    private void drawBaseScene() {
        // Queued only; the calling scene's flushCommands paints these along with its figures.
        enqueueBox(0.3f, 0f, 0.3f, 0.7f, 1.9f, 0.7f, COLOR_ICE_WHITE, alpha);
        enqueueBox(0.2f, 1.9f, 0.2f, 0.9f, 0.2f, 0.9f, 14923866, alpha);
        enqueueBox(8.0f, 0f, 0.3f, 0.7f, 1.6f, 0.7f, COLOR_ICE_WHITE, alpha);
        enqueueBox(0.3f, 0f, 7.9f, 0.7f, 1.2f, 0.7f, COLOR_ICE_WHITE, alpha);
        enqueueBox(3.2f, 0f, 0.25f, 2.6f, 0.55f, 0.5f, COLOR_SNOW_GREY, alpha);
    }

    private void drawRoadScene() {
        drawGrid(9, 9, false);
        drawRoadDetails();

        // Angular speed for one 6 s revolution, matching the road scene's cycle.
        double omega = Math.PI * 2.0 / 6.0f;
        float[][] tracks = new float[4][];
        // Hand-built tracks {x, z, moving, dirX, dirZ}: figure 0 moves only along z, and its
        // direction entry is the sign-carrying derivative of its position.
        tracks[0] = new float[] { 2.3f, 2.7f + 1.2f * (float) Math.sin(omega * time), 1f, 0f, (float) Math.cos(omega * time) };
        tracks[1] = new float[] { 1.8f + 0.5f * (float) Math.sin(omega * time * 2), 6.2f + 0.8f * (float) Math.cos(omega * time), 1f, (float) Math.cos(omega * time * 2), 0f };
        tracks[2] = new float[] { 6.7f, 3.0f + 1.3f * (float) Math.cos(omega * time + 1), 1f, 0f, -(float) Math.sin(omega * time + 1) };
        tracks[3] = new float[] { 7.1f - 0.4f * (float) Math.sin(omega * time * 2), 6.3f + 0.9f * (float) Math.sin(omega * time + 2), 1f, -(float) Math.cos(omega * time * 2), 0f };
        // Two figures per team; blue hits orange at 1.25 and 5.8, orange hits blue at 3.35.
        drawPathScene(tracks, new int[] { COLOR_BLUE, COLOR_BLUE, COLOR_ORANGE, COLOR_ORANGE }, new float[][] {
            { 0, 2, 0.8f, 1.25f, 3.2f },
            { 3, 1, 2.9f, 3.35f, 5.3f },
            { 1, 3, 5.4f, 5.8f, 7.0f }
        }, null);
        float unit = getUnit();
        // Blue gains a pip at 1.25 and another at 5.8; pop goes from 1 at 1.25 to 0 at 1.6. Orange
        // gains one at 3.35.
        drawMeter(originX + 20f * unit, originY + 18f * unit, 3, (time >= 1.25f ? 1 : 0) + (time >= 5.8f ? 1 : 0), COLOR_BLUE, false, 1f - normalizedProgress(time, 1.25f, 1.6f));
        drawMeter(originX + width - 20f * unit, originY + 18f * unit, 3, time >= 3.35f ? 1 : 0, COLOR_ORANGE, true, 1f - normalizedProgress(time, 3.35f, 3.7f));
    }

    /** Flag poles for both teams. */
    private void drawRoadDetails() {
        // blue flag
        enqueueBox(0.4f, 0f, 0.4f, 0.12f, 2.2f, 0.12f, 8018490, alpha);
        // Blue flag hangs toward +z and the red one toward -x; sort keys 1.1 and 9.1 sit just past
        // each pole's x + z.
        drawSegment(0.46f, 2.2f, 0.46f, COLOR_BLUE, alpha, 0f, 1f, 1.1f);
        // red flag
        enqueueBox(8.5f, 0f, 0.4f, 0.12f, 2.2f, 0.12f, 8018490, alpha);
        drawSegment(8.56f, 2.2f, 0.46f, COLOR_ORANGE, alpha, -1f, 0f, 9.1f);
    }

    /** One figure walks the arena taking out six others in turn while a weapon row fills. */
    private void drawMarketScene() {
        drawGrid(9, 9, true);
        drawBaseScene();
        // Hunter path as (time, x, z) keyframes; it pauses at 3.0-4.5 and 5.0-7.0.
        float[] p = getFacePoint(time, 0.0f, 3.5f, 5.0f, 1.2f, 4.5f, 4.2f, 2.4f, 5.2f, 3.4f, 3.6f, 5.8f, 4.8f, 4.3f, 7.0f, 3.5f, 5.0f);
        // Six target spots, one per weapon slot.
        float[][] stalls = { { 6.5f, 2.2f }, { 2.2f, 6.8f }, { 7.0f, 6.2f }, { 6.2f, 4.0f }, { 2.5f, 2.5f }, { 4.8f, 7.2f } };
        int total = 6;
        int placed = 0;
        // Target i falls at 0.95 * (i + 1) s; at time 3.0 targets 0 to 2 are down, so placed is 3.
        for (int i = 0; i < total; i++) {
            if (time >= 0.95f + i * 0.95f) {
                placed = i + 1;
            }
        }
        // best highlights the next slot, capped at the last one.
        int best = Math.min(placed, total - 1);
        int carried = -1;
        // Target i appears 0.30 s before start (age 0 at appearance drives the drop-in), is shot
        // from pick to drop and is removed at drop. For i = 2: visible 1.6-2.85, shot 2.45-2.85.
        // Target 0 starts at age 0.30, already landed.
        for (int i = 0; i < total; i++) {
            float start = 0.95f * i;
            float pick = start + 0.55f;
            float drop = start + 0.95f;
            if (time >= pick && time < drop) {
                carried = i;
            }
            if (time >= start - 0.30f && time < drop) {
                float b = respawnLift(stalls[i][0], stalls[i][1], time - start + 0.30f);
                // Targets stand still (animTime 0) facing the hunter.
                drawCharacter(stalls[i][0], b, stalls[i][1], 14209736, getFaceIndex(p[0] - stalls[i][0], p[1] - stalls[i][1]), 0f, this.alpha * this.progress, 0, 0);
            }
        }
        int face = carried >= 0 ? getFaceIndex(stalls[carried][0] - p[0], stalls[carried][1] - p[1]) : getFaceIndex(p[3], p[4]);
        drawCharacter(p[0], 0f, p[1], 15250234, face, time * p[2], this.alpha * this.progress, 0, 0);
        flushCommands();
        for (int i = 0; i < total; i++) {
            float start = 0.95f * i;
            // Trails end 0.05 s before each drop; the last shot uses a distinct color.
            drawTrail(p[0], p[1], stalls[i][0], stalls[i][1], start + 0.55f, start + 0.90f, i == total - 1 ? 16769136 : COLOR_YELLOW);
            drawBurst(stalls[i][0], 0f, stalls[i][1], time - start - 0.95f, 14209736);
        }
        // Closing halo over the hunter fading from 6.65 to 7.0 s.
        if (time > 6.65f) {
            drawHalo(p[0], p[1], 16769136, 1f - normalizedProgress(time, 6.65f, 7.0f), 1.4f);
        }
        // row of weapon slots along the bottom
        float unit = getUnit();
        // Bar is the smaller of the card width minus 40 units and 300 units, split into six equal
        // slots.
        float barWidth = Math.min(this.width - 40f * unit, 300f * unit);
        float barHeight = 30f * unit;
        float left = originX + (this.width - barWidth) / 2f;
        float top = originY + this.height - barHeight - 8f * unit;
        canvas.drawPanel(left, top, barWidth, barHeight, 5f * unit, 16775920, 15787728, 0.9f * alpha * this.progress, 0);
        canvas.drawRoundedBar(left, top, barWidth, barHeight, 5f * unit, Math.max(1f, unit), 13214030, 0.8f * alpha * this.progress);
        float pad = barWidth / total;
        for (int i = 0; i < total; i++) {
            float cx = left + pad * (i + 0.5f);
            float cy = top + barHeight / 2f;
            boolean isBest = i == best;
            boolean taken = i < placed;
            if (isBest) {
                canvas.drawPanel(cx - pad / 2f + 2f * unit, top + 2f * unit, pad - 4f * unit, barHeight - 4f * unit, 3f * unit, 16771232, 15976544, alpha * this.progress, 0);
            }
            // Weapons come from GunGameMode.weaponForLevel by slot; taken slots are dimmed to
            // 0.45, and slots neither taken nor highlighted pass true as the last argument.
            WeaponModels.drawWeaponAt(canvas, GunGameMode.weaponForLevel(i), cx, cy, (isBest ? 22 : 17) * unit, this.alpha * this.progress * (taken && !isBest ? 0.45f : 1f), !isBest && !taken);
        }
    }

    /** One figure carries the centre item while two others close in; it is taken out and the item flies back. */
    private void drawTrainScene(boolean style) {
        // style true uses team colors and flag poles, false the arena posts and the other palette.
        drawGrid(9, 9, false);
        if (style) {
            drawRoadDetails();
        } else {
            drawBaseScene();
        }
        float x = 4.5f;
        float z = 4.5f;
        int base = style ? COLOR_BLUE : 15764028;
        int mid = style ? COLOR_ORANGE : 8376154;
        int top = style ? COLOR_ORANGE : 11832575;

        // h is the carrier, mid1 the middle figure and bot the third; each keeps following its
        // path even while hidden.
        float[] h = getFacePoint(time, 0.0f, 1.3f, 6.6f, 1.2f, 4.5f, 4.6f, 2.0f, 4.2f, 4.9f, 3.2f, 3.9f, 5.8f, 4.7f, 4.4f, 6.0f, 7.0f, 1.3f, 6.6f);
        float[] mid1 = getFacePoint(time, 0.0f, 7.8f, 2.0f, 2.2f, 5.6f, 3.9f, 3.0f, 4.7f, 5.3f);
        float[] bot = getFacePoint(time, 0.0f, 7.8f, 7.6f, 3.4f, 7.2f, 7.0f, 4.3f, 6.6f, 6.2f, 7.0f, 7.8f, 7.6f);

        // Timeline: the carrier holds the item 1.2-4.7, is down 4.7-6.2 and respawns at 6.2; the
        // middle figure is removed from 3.05 on.
        boolean beam = time >= 1.2f && time < 4.7f;
        boolean clash = time >= 4.7f && time < 6.2f;
        boolean near = time >= 3.05f;
        boolean away = time >= 6.2f;
        if (!clash) {
            // The carrier faces bot during 4.2-4.7 and otherwise its own motion; kind 2 while
            // carrying.
            drawCharacter(h[0], respawnLift(h[0], h[1], time - 6.2f), h[1], base, time > 4.2f && time < 4.7f ? getFaceIndex(bot[0] - h[0], bot[1] - h[1]) : getFaceIndex(h[3], h[4]), time * h[2], this.alpha * this.progress, beam ? 2 : 0, 0);
        }
        if (!near) {
            drawCharacter(mid1[0], 0f, mid1[1], mid, getFaceIndex(h[0] - mid1[0], h[1] - mid1[1]), time * mid1[2], this.alpha * this.progress, 0, 0);
        }
        drawCharacter(bot[0], 0f, bot[1], top, time > 4.0f && time < 4.8f ? getFaceIndex(h[0] - bot[0], h[1] - bot[1]) : getFaceIndex(bot[3], bot[4]), time * bot[2], this.alpha * this.progress, 0, 0);

        // the item rests at the centre, then flies back there once dropped
        float px = x;
        float pz = z;
        float py = 0.1f;
        // The item rests at the centre before pickup and is shown again from 4.7. It stays at the
        // carrier's current position until 5.2, then arcs back to the centre by 6.0, peaking 1.6
        // up at the midpoint.
        boolean live = time < 1.2f || time >= 4.7f;
        if (time >= 4.7f) {
            float b = KillFeed.easeOut(normalizedProgress(time, 5.2f, 6.0f));
            px = KillFeed.lerp(h[0], x, b);
            pz = KillFeed.lerp(h[1], z, b);
            py = 0.1f + (float) Math.sin(b * Math.PI) * 1.6f;
        }
        if (live) {
            float bob = (float) Math.sin(game.time * 3f) * 0.06f;
            enqueueBox(px - 0.05f, py + bob, pz - 0.05f, 0.1f, 0.5f, 0.1f, 9071178, alpha * progress);
            enqueueBox(px - 0.3f, py + 0.4f + bob, pz - 0.2f, 0.6f, 0.34f, 0.4f, 9414348, alpha * progress);
            enqueueBox(px - 0.06f, py + 0.38f + bob, pz - 0.22f, 0.12f, 0.38f, 0.44f, 14923866, alpha * progress);
        }
        flushCommands();
        // Halo and sparks only while the item rests at the centre: before 1.2 s or from 6.0 s.
        if (live && (time < 1.2f || time >= 6.0f)) {
            drawHalo(x, z, 8050943, 0.9f, 1.1f);
            drawSparks(x, z, 1.6f);
        }
        if (beam) {
            drawSparks(h[0], h[1], 1.0f);
            if (time < 1.5f) {
                drawBurst(h[0], 0.6f, h[1], time - 1.2f, 8050943);
            }
        }
        // the carrier zaps the middle figure
        if (time > 2.85f && time < 3.10f) {
            float[] pivot = projectPoint(h[0], 1.3f, h[1]);
            float[] deflect = projectPoint(mid1[0], 0.8f, mid1[1]);
            canvas.drawLine(pivot[0], pivot[1], deflect[0], deflect[1], scale * 0.12f, 14218495, alpha * progress);
        }
        drawBurst(mid1[0], 0f, mid1[1], time - 3.05f, mid);
        // bot shoots the carrier 4.3-4.65, and the carrier's burst starts at 4.7.
        drawTrail(bot[0], bot[1], h[0], h[1], 4.3f, 4.65f, COLOR_YELLOW);
        drawBurst(h[0], 0f, h[1], time - 4.7f, base);

        // One charge step per 0.7 s of carrying: time 2.7 gives (1.5 / 0.7) = 2; all five pips
        // show from 4.7. The pop value restarts at each 0.7 s step.
        int charge = beam ? (int) ((time - 1.2f) / 0.7f) : 0;
        charge = time >= 4.7f ? 5 : charge;
        float unit = getUnit();
        drawMeter(originX + 20f * unit, originY + 18f * unit, 5, Math.min(5, charge), style ? COLOR_BLUE : 8050943, false, beam ? 1f - (time - 1.2f) % 0.7f / 0.3f : 0f);
    }

    /** Tiny zig-zag sparks around a point. */
    private void drawSparks(
        float x,
        float z,
        float height
    ) {
        // The seed changes 14 times per second of game.time, so the zig-zags jump between fixed
        // shapes rather than moving smoothly. Each of the three runs from the given height to 0.2
        // above the floor.
        int seed = (int) (game.time * 14f);
        for (int i = 0; i < 3; i++) {
            float a = (seed * 1.7f + i * 2.1f) % 6.283f;
            float r = 0.45f + ((seed + i) % 3) * 0.15f;
            float[] p0 = projectPoint(x + (float) Math.cos(a) * r, height, z + (float) Math.sin(a) * r);
            float[] p1 = projectPoint(x + (float) Math.cos(a + 0.8f) * r * 0.5f, height * 0.5f, z + (float) Math.sin(a + 0.8f) * r * 0.5f);
            float[] p2 = projectPoint(x + (float) Math.cos(a - 0.4f) * r, 0.2f, z + (float) Math.sin(a - 0.4f) * r);
            float w = Math.max(1f, scale * 0.05f);
            canvas.drawLine(p0[0], p0[1], p1[0], p1[1], w, 14218495, alpha * progress * 0.9f);
            canvas.drawLine(p1[0], p1[1], p2[0], p2[1], w, 8050943, alpha * progress * 0.9f);
        }
    }

    /** Four figures are turned one by one by a leaping attacker. */
    private void drawShelf() {
        // Each figure turns at its turnTimes entry; sources gives the spot its attacker leaps
        // from, with the first attacker arriving from outside at (8, 1).
        drawGrid(9, 9, false);
        drawPosts();
        int infected = 9418858;
        int[] colors = { 15764028, 4892927, 15259832, 16747114 };
        float[][] spots = { { 3.6f, 3.4f }, { 5.2f, 3.2f }, { 3.4f, 5.4f }, { 5.4f, 5.2f } };
        float[] turnTimes = { 1.4f, 3.1f, 3.3f, 5.6f };
        float[][] sources = { { 8.0f, 1.0f }, { 3.6f, 3.4f }, { 3.6f, 3.4f }, { 5.2f, 3.2f } };
        float leap = 0.6f;
        for (int i = 0; i < 4; i++) {
            float[] spot = spots[i];
            // 2 * PI / 7
            double omega = 0.8975979010256552;
            // Each untouched figure idles on a small loop of radius 0.3 around its spot, going
            // round twice per 7 s cycle.
            float px = spot[0] + 0.3f * (float) Math.sin(omega * time * 2.0 + i);
            float pz = spot[1] + 0.3f * (float) Math.cos(omega * time * 2.0 + i * 1.3f);
            boolean turned = time >= turnTimes[i];
            float py = 0f;
            int face;
            if (turned) {
                int target = -1;
                for (int s = 0; s < 4; s++) {
                    // A turned figure leaps at figure s during the 0.6 s before s turns when its
                    // spot matches s's source; exact float comparison works because sources repeat
                    // the spot literals. Figure 0 is the source for both 1 and 2, and the later s
                    // wins, so from 2.7 to 3.3 it leaps at figure 2.
                    if (sources[s][0] == spot[0] && sources[s][1] == spot[1] && time >= turnTimes[s] - leap && time < turnTimes[s]) {
                        target = s;
                    }
                }
                if (target >= 0) {
                    float c = normalizedProgress(time, turnTimes[target] - leap, turnTimes[target]);
                    // The leap covers 85% of the way and arcs 1.4 units high at its midpoint.
                    px = KillFeed.lerp(px, spots[target][0], c * 0.85f);
                    pz = KillFeed.lerp(pz, spots[target][1], c * 0.85f);
                    py = (float) Math.sin(c * Math.PI) * 1.4f;
                    face = getFaceIndex(spots[target][0] - spot[0], spots[target][1] - spot[1]);
                } else {
                    // Turned idle figures face the centre; untouched ones face away from it.
                    face = getFaceIndex(4.5f - px, 4.5f - pz);
                }
            } else {
                face = getFaceIndex(px - 4.5f, pz - 4.5f);
            }
            // Turned figures use kind 3, the infected color and a 1.4x walk speed.
            drawCharacter(px, py, pz, turned ? infected : colors[i], face, turned ? time * 1.4f : 0f, this.alpha * this.progress, turned ? 3 : 0, 0);
        }
        // The first attacker leaps from (8, 1) to a point beside figure 0 over the 0.9 s before
        // figure 0 turns, arcing 1.6 high, and then stays there.
        float c = normalizedProgress(time, turnTimes[0] - 0.9f, turnTimes[0]);
        if (time < turnTimes[0]) {
            float b = KillFeed.lerp(sources[0][0], spots[0][0] + 0.9f, c);
            float b1 = KillFeed.lerp(sources[0][1], spots[0][1] - 0.4f, c);
            drawCharacter(b, (float) Math.sin(c * Math.PI) * 1.6f, b1, infected, getFaceIndex(-1f, 0.3f), time * 1.4f, this.alpha * this.progress, 3, 0);
        } else {
            drawCharacter(spots[0][0] + 0.9f, 0f, spots[0][1] - 0.4f, infected, getFaceIndex(-1f, 1f), time, this.alpha * this.progress, 3, 0);
        }
        flushCommands();
        for (int i = 0; i < 4; i++) {
            drawBurst(spots[i][0], 0f, spots[i][1], time - turnTimes[i], infected);
        }
        // Figure 3 fires at figures 1 and 0 before it turns, and glows from 3.4 s until its own
        // turn at 5.6 s.
        drawTrail(spots[3][0], spots[3][1], spots[1][0], spots[1][1], 2.2f, 2.9f, COLOR_YELLOW);
        drawTrail(spots[3][0], spots[3][1], spots[0][0], spots[0][1], 4.4f, 5.3f, COLOR_YELLOW);
        if (time > 3.4f && time < turnTimes[3]) {
            drawHalo(spots[3][0], spots[3][1], 16769136, 0.7f + 0.3f * (float) Math.sin(game.time * 6f), 1.2f);
        }
    }

    /** Wooden posts at two corners. */
    private void drawPosts() {
        enqueueBox(0.6f, 0f, 0.8f, 0.3f, 2.0f, 0.3f, 9071178, alpha);
        enqueueBox(0.3f, 1.4f, 0.85f, 0.9f, 0.18f, 0.2f, 9071178, alpha);
        enqueueBox(7.9f, 0f, 0.5f, 0.3f, 1.5f, 0.3f, 9071178, alpha);
        enqueueBox(7.7f, 1.1f, 0.3f, 0.2f, 0.18f, 0.7f, 9071178, alpha);
    }

    /**
     * Keyframed paths (time, x, z) of the three figures in the falling-floor scene.
     */
    private static final float[][] TRACK_SHAPES = {
        {
            0.0f,
            1.5f, 3.5f,
            0.6f, 1.5f, 2.5f, 1.2f, 2.5f, 2.5f, 1.8f, 2.5f, 1.5f, 2.4f, 1.5f, 1.5f, 3.0f,
            1.5f, 0.5f, 3.6f, 2.5f, 0.5f, 4.2f, 3.5f, 0.5f, 4.8f, 4.5f, 0.5f, 5.4f, 5.5f, 0.5f, 6.0f, 6.5f, 0.5f, 6.6f, 6.5f, 1.5f, 7.0f, 6.5f, 1.5f
        },
        {
            0.0f,
            5.5f, 1.5f,
            0.6f, 4.5f, 1.5f, 1.2f, 3.5f, 1.5f, 1.8f, 3.5f, 2.5f, 2.4f, 3.5f, 3.5f, 3.0f,
            3.5f, 4.5f, 3.6f, 2.5f, 4.5f, 4.2f, 1.5f, 4.5f, 4.8f, 1.5f, 5.5f, 7.0f, 1.5f, 5.5f
        },
        {
            0.0f,
            3.5f, 5.5f,
            0.6f, 4.5f, 5.5f, 1.2f, 4.5f, 4.5f, 1.8f, 5.5f, 4.5f, 2.4f, 5.5f, 3.5f, 3.0f,
            5.5f, 2.5f, 7.0f, 5.5f, 2.5f
        }
    };
    /**
     * Colors of the three falling-floor figures, matched to TRACK_SHAPES by index.
     */
    private static final int[] TRACK_COLORS = { 0xF08A3C, 0xB48CFF, 0x7FCF5A };
    /**
     * Rows are {shooter, time, target}; drawRollerScene draws a short shot line from the shooter's
     * position at that time.
     */
    private static final float[][] TRACK_LINKS = {
        { 0, 3.05f, 2 },
        { 0, 5.00f, 1 }
    };

    /**
     * pathTable[x][z] is when that floor cell drops and pathStops[w] when figure w falls; 99 means
     * never. Both are computed once and reused for every card.
     */
    private float[][] pathTable;
    private float[] pathStops;

    /** Precomputes when each floor cell drops and when each figure steps onto a dropped cell. */
    private void buildPathTable() {
        if (pathTable != null) {
            return;
        }
        // 7x7 matches getCellsX/getCellsY for scene 6.
        int grid = 7;
        float[][] table = new float[grid][grid];
        for (float[] row : table) {
            Arrays.fill(row, 99f);
        }
        float[] stop = { 99f, 99f, 99f };
        // Simulates 7 s in 0.02 s steps. A cell is set to drop 0.75 s after its first visit; a
        // figure standing on a cell whose drop time has passed falls at that step and is no longer
        // simulated. A cell first visited at 1.0 drops at 1.75, so a figure reaching it at 2.0
        // falls at 2.0, and a figure lingering on one cell for 0.75 s falls too.
        for (float t = 0f; t < 7f; t += 0.02f) {
            for (int w = 0; w < 3; w++) {
                if (t >= stop[w]) {
                    continue;
                }
                float[] p = getFacePoint(t, TRACK_SHAPES[w]);
                // Positions are floored to cell indices and clamped to 0..6 (the int overload of
                // Math.clamp needs Java 21).
                int x = Math.clamp((int) Math.floor(p[0]), 0, grid - 1);
                int y = Math.clamp((int) Math.floor(p[1]), 0, grid - 1);
                if (table[x][y] <= t) {
                    stop[w] = t;
                } else {
                    table[x][y] = Math.min(table[x][y], t + 0.75f);
                }
            }
        }
        pathTable = table;
        pathStops = stop;
    }

    /** Floor tiles drop behind the three figures; a figure falls when it steps onto a dropped tile. */
    private void drawRollerScene() {
        buildPathTable();
        int grid = 7;
        // deeper blocks below the floor
        for (int x = 1; x < grid - 2; x++) {
            for (int y = 1; y < grid - 2; y++) {
                if ((x * 3 + y) % 4 != 0) {
                    drawPrism(x + 0.04f, -2.3f, y + 0.04f, 0.92f, 0.3f, 0.92f, 9099512, alpha * 0.6f);
                }
            }
        }
        for (int x = 0; x < grid; x++) {
            for (int y = 0; y < grid; y++) {
                float reach = pathTable[x][y];
                // Tiles brighten over the 0.7 s before they drop: reach 2.0 at time 1.65 gives
                // warn 0.5.
                float warn = KillFeed.clamp(1f - (reach - time) / 0.7f);
                float age = time - reach;
                // Dropped tiles are gone 0.8 s after dropping; before dropping, age is negative
                // and the 0.3-thick tile rests with its top at 0.
                if (age > 0.80f) {
                    continue;
                }
                // Free fall of 4.9 * age squared below the resting depth: age 0.5 gives -1.225 -
                // 0.3 = -1.525.
                float sink = age > 0f ? -4.9f * age * age - 0.3f : -0.3f;
                float fade = this.alpha * this.progress * (age > 0f ? (1f - age / 0.8f) : 1f);
                // tiles light up shortly before they drop
                int tile = Canvas.mix((((x + y) & 1) == 0) ? 7656182 : 6473456, 16774336, warn * 0.8f);
                if ((x * 2 + y) % 5 == 0) {
                    tile = Canvas.mix(tile, 16769162, 0.35f);
                }
                enqueueBox(x + 0.03f, sink, y + 0.03f, 0.94f, 0.3f, 0.94f, tile, fade);
            }
        }
        for (int i = 0; i < 3; i++) {
            float[] p = getFacePoint(time, TRACK_SHAPES[i]);
            float sink = 0f;
            float fade = this.alpha * this.progress;
            // A fallen figure is frozen where it fell, sinks on the same parabola and fades out
            // over 0.7 s.
            if (time >= pathStops[i]) {
                float age = time - pathStops[i];
                sink = -4.9f * age * age;
                fade *= (1f - KillFeed.clamp(age / 0.7f));
                p = getFacePoint(pathStops[i], TRACK_SHAPES[i]);
            }
            drawCharacter(p[0], sink, p[1], TRACK_COLORS[i], getFaceIndex(p[3], p[4]), time * p[2], fade, 0, 0);
        }
        flushCommands();
        // Each link's shot line shows for 0.3 s from its time, drawn between both figures'
        // positions at that moment while the impact dot shrinks.
        for (float[] link : TRACK_LINKS) {
            int from = (int) link[0];
            float[] p = getFacePoint(link[1], TRACK_SHAPES[from]);
            if (time < link[1]) {
                continue;
            }
            if (time < link[1] + 0.30f) {
                float[] q = getFacePoint(link[1], TRACK_SHAPES[(int) link[2]]);
                float[] r1 = projectPoint(p[0], 0.95f, p[1]);
                float[] r2 = projectPoint(q[0] + 0.2f, 0f, q[1] + 0.2f);
                canvas.drawLine(r1[0], r1[1], r2[0], r2[1], Math.max(1.4f, scale * 0.08f), COLOR_YELLOW, alpha * progress);
                canvas.drawDot(r2[0], r2[1], scale * 0.3f * (1f - (time - link[1]) / 0.3f), 16777215, alpha * progress);
            }
        }
        // When exactly one figure is still standing, it gets a winner halo.
        int count = 0;
        int found = -1;
        for (int w = 0; w < 3; w++) {
            if (time < pathStops[w]) {
                count++;
                found = w;
            }
        }
        if (count == 1) {
            float[] p = getFacePoint(time, TRACK_SHAPES[found]);
            drawHalo(p[0], p[1], 16769136, 0.9f, 1.3f);
        }
    }

    /** Capture the flag: a blue figure takes the red flag home and scores. */
    private void drawBridgeScene() {
        // 11x6 grid, matching the projection fit for scene 7.
        drawGrid(11, 6, false);
        float blueX = 1.2f;
        float redX = 9.8f;
        float baseZ = 3.0f;
        drawFlagPost(blueX, baseZ, COLOR_BLUE);
        drawFlagPost(redX, baseZ, COLOR_ORANGE);
        float grab = 2.5f;
        float capture = 5.0f;
        // a is the blue runner, b the orange defender and d a blue guard swaying along x every 7.5
        // s, the scene's cycle.
        float[] a = getFacePoint(time, 0.0f, 1.9f, 3.2f, 1.2f, 5.5f, 1.8f, 2.4f, 9.1f, 3.0f, 2.6f, 9.1f, 3.0f, 3.8f, 5.5f, 4.4f, 5.0f, 1.9f, 3.2f, 7.5f, 1.9f, 3.2f);
        float[] b = getFacePoint(time, 0.0f, 8.4f, 4.6f, 2.5f, 8.6f, 4.4f, 3.8f, 6.2f, 4.7f, 4.4f, 5.0f, 4.8f, 6.8f, 8.4f, 4.6f, 7.5f, 8.4f, 4.6f);
        float[] d = new float[] { 4.8f + 0.5f * (float) Math.sin(time * Math.PI * 2.0 / 7.5), 1.4f, 1f, 1f, 0f };
        // the blue figure carries the red flag until it scores
        boolean onCable = time >= grab && time < capture;
        // b is down 4.45-6.8 and drops back in from 6.8.
        boolean respawning = time >= 4.45f && time < 6.8f;
        drawCharacter(a[0], 0f, a[1], COLOR_BLUE, getFaceIndex(a[3], a[4]), time * a[2], this.alpha * this.progress, onCable ? 1 : 0, COLOR_ORANGE);
        if (!respawning) {
            drawCharacter(b[0], respawnLift(b[0], b[1], time - 6.8f), b[1], COLOR_ORANGE, time > 3.0f && time < 4.4f ? getFaceIndex(a[0] - b[0], a[1] - b[1]) : getFaceIndex(b[3], b[4]), time * b[2], this.alpha * this.progress, 0, 0);
        }
        // The guard faces b during 3.8-4.45 and otherwise faces +x.
        drawCharacter(d[0], 0f, d[1], COLOR_BLUE, time > 3.8f && time < 4.45f ? getFaceIndex(b[0] - d[0], b[1] - d[1]) : 0, time * 0.5f, this.alpha * this.progress, 0, 0);
        // red flag: on its pole, or flying back to it after the capture
        boolean bluePath = time < grab || time >= 6.4f;
        if (bluePath) {
            drawSegment(redX, 2.35f, baseZ, COLOR_ORANGE, this.alpha * this.progress, -1f, 0f, redX + baseZ + 0.2f);
        } else {
            if (time >= capture) {
                float b1 = KillFeed.easeOut(normalizedProgress(time, capture + 0.2f, 6.4f));
                float x = KillFeed.lerp(blueX + 0.3f, redX, b1);
                drawSegment(x, 2.3f + (float) Math.sin(b1 * Math.PI) * 1.5f, baseZ, COLOR_ORANGE, this.alpha * this.progress, -1f, 0f, x + baseZ + 0.2f);
            }
        }
        drawSegment(blueX, 2.35f, baseZ, COLOR_BLUE, this.alpha * this.progress, 1f, 0f, blueX + baseZ + 0.2f);
        flushCommands();
        // b fires at the runner 3.0-3.7 (aimed slightly off centre), then the guard fires at b
        // 3.85-4.4 and b bursts at 4.45.
        drawTrail(b[0], b[1], a[0] + 0.3f, a[1] + 0.4f, 3.0f, 3.7f, COLOR_YELLOW);
        drawTrail(d[0], d[1], b[0], b[1], 3.85f, 4.4f, COLOR_YELLOW);
        drawBurst(b[0], 0f, b[1], time - 4.45f, COLOR_ORANGE);
        // Capture ring expands from 0.6 to 3.1 scale over 0.8 s while fading.
        if (time >= capture && time < capture + 0.8f) {
            float d2 = normalizedProgress(time, capture, capture + 0.8f);
            float[] p = projectPoint(blueX, 1.2f, baseZ);
            canvas.drawDot(p[0], p[1], scale * (0.6f + 2.5f * d2), COLOR_BLUE, this.alpha * this.progress * (1f - d2) * 0.7f);
            drawBurst(blueX, 0.6f, baseZ, time - capture, COLOR_BLUE);
        }
        drawOrb(blueX, 0.8f, baseZ, time - capture, COLOR_BLUE);
        float unit = getUnit();
        drawMeter(originX + 20f * unit, originY + 18f * unit, 3, time >= capture ? 1 : 0, COLOR_BLUE, false, 1f - normalizedProgress(time, capture, capture + 0.4f));
        drawMeter(originX + this.width - 20f * unit, originY + 18f * unit, 3, 0, COLOR_ORANGE, true, 0f);
    }

    /** Flag stand: base, colored plate, pole and a soft light column. */
    private void drawFlagPost(float x, float z, int color) {
        // Base, plate and pole are queued; the halo is drawn immediately, so it lies beneath the
        // queued stand.
        enqueueBox(x - 0.6f, 0f, z - 0.6f, 1.2f, 0.35f, 1.2f, COLOR_ICE_WHITE, alpha);
        enqueueBox(x - 0.45f, 0.35f, z - 0.45f, 0.9f, 0.08f, 0.9f, color, alpha);
        enqueueBox(x - 0.05f, 0.43f, z - 0.05f, 0.1f, 1.95f, 0.1f, 8018490, alpha);
        drawHalo(x, z, color, 0.35f, 0.9f);
    }

    /**
     * A cart rolls out of a walled yard while meteors strike the central orb
     * and drain its bar.
     */
    private void drawTowerScene() {
        // The floor is 10x10 cells while the projection fit uses 9x9 for this scene.
        drawGrid(10, 10, false);
        float now = time;
        // yard walls
        float gateOpen = 4.3f;
        int color = 14209734;
        // Yard walls; the front wall at z 7.1 leaves a gap from x 4.4 to 5.8 where the gate
        // stands.
        enqueueBox(3.0f, 0f, 2.6f, 4.5f, 1.5f, 0.5f, color, alpha);
        enqueueBox(2.6f, 0f, 2.6f, 0.5f, 1.5f, 4.5f, color, alpha);
        enqueueBox(7.1f, 0f, 2.6f, 0.5f, 1.5f, 4.9f, color, alpha);
        enqueueBox(2.6f, 0f, 7.1f, 1.8f, 1.5f, 0.5f, color, alpha);
        enqueueBox(5.8f, 0f, 7.1f, 1.8f, 1.5f, 0.5f, color, alpha);
        // corner towers
        for (int i = 0; i < 4; i++) {
            // Towers at the four yard corners, 2.3 or 7.0 on each axis, each with a cap.
            float px = i % 2 == 0 ? 2.3f : 7.0f;
            float pz = i < 2 ? 2.3f : 7.0f;
            enqueueBox(px, 0f, pz, 1.0f, 2.3f, 1.0f, Canvas.fade(color, 0.96f), alpha);
            enqueueBox(px - 0.08f, 2.3f, pz - 0.08f, 1.16f, 0.22f, 1.16f, 14923866, alpha);
        }
        // gate, shaking while the cart rams it
        float open = now > 3.0f && now < gateOpen ? (float) Math.sin(now * 40f) * 0.04f * (1f - ((now - 3.0f) % 0.6f) / 0.6f) : 0f;
        if (now < gateOpen) {
            enqueueBox(4.4f, 0f, 7.15f + open, 1.4f, 1.3f, 0.35f, COLOR_WOOD_BROWN, alpha * progress);
        }
        // Cart z: 9.90 to 7.55 over 0-3 s, bouncing back by up to 0.25 every 0.6 s while ramming,
        // then 7.55 to 6.20 over the 1.2 s after the gate opens.
        float bx = now < 3.0f ? KillFeed.lerp(9.90f, 7.55f, normalizedProgress(now, 0f, 3.0f)) : now < gateOpen ? 7.55f + 0.25f * (float) Math.abs(Math.sin((now - 3.0f) * Math.PI / 0.6f)) : KillFeed.lerp(7.55f, 6.20f, normalizedProgress(now, gateOpen, gateOpen + 1.2f));
        enqueueBox(4.6f, 0.15f, bx, 1.0f, 0.55f, 1.5f, COLOR_WOOD_BROWN, alpha * progress);
        enqueueBox(4.5f, 0.7f, bx + 0.1f, 1.2f, 0.25f, 1.3f, 12075578, alpha * progress);
        enqueueBox(4.95f, 0.35f, bx - 0.35f, 0.3f, 0.3f, 0.4f, 5857902, alpha * progress);
        // cart pushers
        boolean nest = now >= 2.2f && now < 3.6f;
        // Pushers stand 1.9 behind the cart facing -z; the first stops walking at 5.5 s.
        drawCharacter(4.75f, 0f, bx + 1.9f, COLOR_ORANGE, 3, now < gateOpen + 1.2f ? now : 0f, this.alpha * this.progress, 0, 0);
        if (!nest) {
            drawCharacter(5.55f, respawnLift(5.55f, bx + 1.9f, now - 3.6f), bx + 1.9f, COLOR_ORANGE, 3, now, this.alpha * this.progress, 0, 0);
        }
        // defenders on the wall
        drawCharacter(3.4f, 1.5f, 7.35f, COLOR_BLUE, 2, 0f, this.alpha * this.progress, 0, 0);
        drawCharacter(6.6f, 1.5f, 7.35f, COLOR_BLUE, 2, 0f, this.alpha * this.progress, 0, 0);
        enqueueBox(4.6f, 0f, 4.6f, 0.8f, 0.5f, 0.8f, COLOR_ICE_WHITE, alpha);
        flushCommands();
        // central orb, cracking with each hit
        float cur = (now >= 1.7f ? 1 : 0) + (now >= 5.3f ? 1 : 0) + (now >= 6.6f ? 1 : 0);
        boolean done = now >= 6.6f;
        float[] stack = projectPoint(5.0f, 1.3f + 0.1f * (float) Math.sin(game.time * 2f), 5.0f);
        if (!done) {
            // Orb color flashes after each hit and settles over 0.3 s; the second term only
            // applies from 5.3.
            float live = Math.max(1f - normalizedProgress(now, 1.7f, 2.0f), now >= 5.3f ? 1f - normalizedProgress(now, 5.3f, 5.6f) : 0f);
            canvas.drawDot(stack[0], stack[1] + scale * 0.1f, scale * 0.62f, COLOR_DEEP_BLUE, 0.25f * alpha * progress);
            canvas.drawDot(stack[0], stack[1], scale * 0.55f, Canvas.mix(8050943, 16777215, live), alpha * progress);
            canvas.drawDot(stack[0] - scale * 0.12f, stack[1] - scale * 0.14f, scale * 0.2f, 16777215, alpha * progress * 0.9f);
            if (cur >= 1f) {
                canvas.drawLine(stack[0] - scale * 0.2f, stack[1] - scale * 0.3f, stack[0] + scale * 0.1f, stack[1] + scale * 0.2f, Math.max(1f, scale * 0.05f), 2776463, alpha * progress);
            }
            if (cur >= 2f) {
                canvas.drawLine(stack[0] + scale * 0.25f, stack[1] - scale * 0.2f, stack[0] - scale * 0.05f, stack[1] + scale * 0.25f, Math.max(1f, scale * 0.05f), 2776463, alpha * progress);
            }
            drawHalo(5.0f, 5.0f, 8050943, 0.5f, 0.8f);
        } else {
            drawBurst(5.0f, 1.0f, 5.0f, now - 6.6f, 8050943);
        }
        // meteors
        drawMeteor(1.1f, 1.7f, 4.4f, 4.6f);
        drawMeteor(4.7f, 5.3f, 5.6f, 4.3f);
        drawMeteor(6.0f, 6.6f, 5.0f, 5.2f);
        // a defender shoots a pusher
        drawTrail(3.4f, 7.35f, 5.55f, bx + 1.9f, 1.5f, 2.15f, COLOR_YELLOW);
        drawBurst(5.55f, 0f, bx + 1.9f, now - 2.2f, COLOR_ORANGE);
        if (now >= gateOpen) {
            drawBurst(5.1f, 0.2f, 7.3f, now - gateOpen, COLOR_WOOD_BROWN);
        }
        float unit = getUnit();
        float bw = 140f * unit;
        float bh = 7f * unit;
        float bx2 = originX + this.width / 2f - bw / 2f;
        float by = originY + 16f * unit;
        // Remaining share of the bar: after one hit 1 - 1/3 = 0.67.
        float part = 1f - cur / 3.0f;
        canvas.drawPanel(bx2 - 2f * unit, by - 2f * unit, bw + 4f * unit, bh + 4f * unit, 2f * unit, 16775920, 15787728, 0.9f * alpha * progress, 0);
        canvas.fillRect(bx2, by, bw * part, bh, 8050943, alpha * progress);
        canvas.fillRect(bx2 + bw * part, by, bw * (1f - part), bh, 14209220, alpha * progress);
    }

    /** Meteor falling from {@code start} until it lands at (x, z) at {@code impact}, then bursting. */
    private void drawMeteor(
        float start,
        float impact,
        float x,
        float z
    ) {
        // Falls in a straight line from 4 units back on x, 2 on z and 7.5 up until it lands 0.5
        // above (x, z) at impact; then a 0.7 s flash and burst.
        if (time < start || time > impact + 0.7f) {
            return;
        }
        if (time < impact) {
            float c = normalizedProgress(time, start, impact);
            float mx = x - 4.0f * (1f - c);
            float my = 7.0f * (1f - c) + 0.5f;
            float mz = z - 2.0f * (1f - c);
            float[] p0 = projectPoint(mx, my, mz);
            // Tail points up and back from the meteor; a wider faint line and a brighter
            // half-length core.
            float[] p1 = projectPoint(mx - 1.6f, my + 2.6f, mz - 0.8f);
            canvas.drawLine(p1[0], p1[1], p0[0], p0[1], scale * 0.28f, 16756816, alpha * progress * 0.5f);
            canvas.drawLine((p1[0] + p0[0]) / 2f, (p1[1] + p0[1]) / 2f, p0[0], p0[1], scale * 0.16f, 16773296, alpha * progress * 0.8f);
            drawPrism(mx - 0.25f, my - 0.25f, mz - 0.25f, 0.5f, 0.5f, 0.5f, 16742954, alpha * progress);
        } else {
            float c = normalizedProgress(time, impact, impact + 0.7f);
            float[] p = projectPoint(x, 0.5f, z);
            canvas.drawDot(p[0], p[1], scale * (0.8f + 2.2f * c), 16760928, alpha * progress * (1f - c) * 0.8f);
            drawBurst(x, 0f, z, time - impact, 16751168);
        }
    }

    /** Taken-out figures drop tags that the other team collects. */
    private void drawCanalScene() {
        drawGrid(9, 9, false);
        drawRoadDetails();

        // a is the blue runner, b a standing blue figure, c a standing orange figure facing -x and
        // d the orange runner; entries 2-4 of b and c are not read.
        float[] a = getFacePoint(time, 0.0f, 2.4f, 3.0f, 1.2f, 2.6f, 3.2f, 2.2f, 6.1f, 3.6f, 3.0f, 5.0f, 4.6f, 4.5f, 2.9f, 6.0f, 6.2f, 2.5f, 3.4f, 7.0f, 2.4f, 3.0f);
        float[] b = new float[] { 2.2f, 6.4f, 0f, 0f, 1f };
        float[] c = new float[] { 6.4f, 3.4f, 0f, -1f, 0f };
        float[] d = getFacePoint(time, 0.0f, 6.8f, 6.0f, 3.7f, 6.6f, 6.1f, 4.4f, 4.3f, 6.2f, 5.1f, 4.9f, 6.3f, 6.0f, 6.8f, 6.0f, 7.0f, 6.8f, 6.0f);
        // c is down 1.0-3.6 and b 3.6-5.9; each drops back in afterwards.
        boolean redDown = time >= 1.0f && time < 3.6f;
        boolean blueDown = time >= 3.6f && time < 5.9f;
        // The runner faces +x while shooting 0.6-1.0.
        drawCharacter(a[0], 0f, a[1], COLOR_BLUE, time > 0.6f && time < 1.0f ? 0 : getFaceIndex(a[3], a[4]), time * a[2], this.alpha * this.progress, 0, 0);
        if (!blueDown) {
            drawCharacter(b[0], respawnLift(b[0], b[1], time - 5.9f), b[1], COLOR_BLUE, 0, 0f, this.alpha * this.progress, 0, 0);
        }
        if (!redDown) {
            drawCharacter(c[0], respawnLift(c[0], c[1], time - 3.6f), c[1], COLOR_ORANGE, 1, 0f, this.alpha * this.progress, 0, 0);
        }
        // d faces -x while shooting 3.2-3.6.
        drawCharacter(d[0], 0f, d[1], COLOR_ORANGE, time > 3.2f && time < 3.6f ? 1 : getFaceIndex(d[3], d[4]), time * d[2], this.alpha * this.progress, 0, 0);
        // dropped tags
        drawDrop(c[0], c[1], COLOR_ORANGE, time - 1.0f, 1.2f);
        drawDrop(b[0], b[1], COLOR_BLUE, time - 3.6f, 1.3000002f);
        flushCommands();
        drawTrail(a[0], a[1], c[0], c[1], 0.6f, 0.95f, COLOR_YELLOW);
        drawBurst(c[0], 0f, c[1], time - 1.0f, COLOR_ORANGE);
        drawTrail(d[0], d[1], b[0], b[1], 3.2f, 3.55f, COLOR_YELLOW);
        drawBurst(b[0], 0f, b[1], time - 3.6f, COLOR_BLUE);
        // blue collects the red tag
        drawOrb(c[0], 0f, c[1], time - 2.2f, COLOR_BLUE);
        if (time >= 4.9f && time < 5.5f) {
            float c2 = normalizedProgress(time, 4.9f, 5.5f);
            float[] p = projectPoint(b[0], 0.9f, b[1]);
            canvas.drawDot(p[0], p[1], scale * (0.5f + 1.6f * c2), 16777215, alpha * progress * (1f - c2));
        }
        float unit = getUnit();
        // Blue scores its pip at 2.2, when the red tag is collected.
        drawMeter(originX + 20f * unit, originY + 18f * unit, 3, time >= 2.2f ? 1 : 0, COLOR_BLUE, false, 1f - normalizedProgress(time, 2.2f, 2.6f));
        drawMeter(originX + this.width - 20f * unit, originY + 18f * unit, 3, 0, COLOR_ORANGE, true, 0f);
    }

    /** A bobbing tag left where a figure fell, shown for {@code duration} seconds. */
    private void drawDrop(
        float x,
        float z,
        int color,
        float age,
        float duration
    ) {
        // Tags fade in over 0.30 s, and the halo grows with the same factor.
        if (age < 0f || age >= duration) {
            return;
        }
        float fade = this.alpha * this.progress * Math.min(1f, age / 0.30f);
        float bob = (float) Math.sin(game.time * 3f + x) * 0.08f;
        enqueueBox(x - 0.16f, 0.55f + bob, z - 0.16f, 0.32f, 0.32f, 0.32f, Canvas.mix(color, 16777215, 0.45f), fade);
        enqueueBox(x - 0.08f, 0.63f + bob, z - 0.08f, 0.16f, 0.16f, 0.16f, 16777215, fade);
        drawHalo(x, z, color, 0.5f * Math.min(1f, age / 0.30f), 0.35f);
    }

    /** Two zones: the blue figure captures the first, then a second zone rises. */
    private void drawRiverScene() {
        // The first zone's pillars and ring shrink after 4.6 s over 0.5 s; the second zone's grow
        // in from 5.2 s over 0.6 s.
        drawGrid(9, 9, false);
        float[] peak = { 3.2f, 5.6f };
        float[] valley = { 6.0f, 3.2f };
        float cave = 4.6f;
        float drop = 5.2f;

        float[] a = getFacePoint(time, 0.0f, 1.4f, 7.4f, 0.6f, 3.0f, 5.9f, 4.6f, 3.4f, 5.4f, 5.4f, 3.6f, 5.0f, 6.4f, 5.6f, 3.6f, 8.0f, 5.6f, 3.6f);
        float[] b = getFacePoint(time, 0.0f, 7.6f, 7.4f, 1.9f, 4.2f, 5.8f, 2.8f, 4.0f, 5.9f, 6.2f, 7.8f, 1.6f, 7.4f, 6.3f, 3.9f, 8.0f, 6.3f, 3.9f);

        // The orange figure is down 2.9-6.2 and respawns at 6.2.
        boolean toss = time >= 2.9f && time < 6.2f;
        float dirt = 1f - normalizedProgress(time, cave, cave + 0.5f);
        float grass = normalizedProgress(time, drop, drop + 0.6f);

        drawSpiral(peak[0], peak[1], dirt);
        drawSpiral(valley[0], valley[1], grass);

        // The blue figure faces the orange one while shooting 2.4-2.9.
        drawCharacter(a[0], 0f, a[1], COLOR_BLUE, time > 2.4f && time < 2.9f ? getFaceIndex(b[0] - a[0], b[1] - a[1]) : getFaceIndex(a[3], a[4]), time * a[2], this.alpha * this.progress, 0, 0);
        if (!toss) {
            drawCharacter(b[0], respawnLift(b[0], b[1], time - 6.2f), b[1], COLOR_ORANGE, getFaceIndex(b[3], b[4]), time * b[2], this.alpha * this.progress, 0, 0);
        }
        flushCommands();

        boolean active = time >= 2.0f && time < 2.9f;

        // capture progress around each zone
        float bump = time < 0.8f ? 0f : time < 2.0f ? time - 0.8f : time < 2.9f ? 1.2f : 1.2f + (Math.min(time, cave) - 2.9f);
        drawMountainTop(peak[0], peak[1], dirt, Math.min(1f, bump / 3.0f), active);
        // The second zone fills to 30% over 6.8-8.0 and flashes after 7.1.
        drawMountainTop(valley[0], valley[1], grass, time > 6.8f ? normalizedProgress(time, 6.8f, 8.0f) * 0.3f : 0f, time > 7.10f);

        if (time > drop && time < drop + 1.2f) {
            drawHalo(valley[0], valley[1], 16769162, 1f - normalizedProgress(time, drop, drop + 1.2f), 3.0f);
        }

        drawTrail(a[0], a[1], b[0], b[1], 2.4f, 2.85f, COLOR_YELLOW);
        drawBurst(b[0], 0f, b[1], time - 2.9f, COLOR_ORANGE);

        float unit = getUnit();
        drawMeter(originX + 20f * unit, originY + 18f * unit, 3, time >= 3.3f ? 1 : 0, COLOR_BLUE, false, 1f - normalizedProgress(time, 3.3f, 3.7f));
        drawMeter(originX + this.width - 20f * unit, originY + 18f * unit, 3, 0, COLOR_ORANGE, true, 0f);
    }

    /** Ring of six pillars around a zone that grow with {@code dirt}. */
    private void drawSpiral(
        float a,
        float b,
        float dirt
    ) {
        // Six pillars at 60-degree steps on a 1.55 radius, offset 0.3 radians; heights 0.90, 1.25
        // and 1.60 repeat, all scaled by dirt.
        if (dirt <= 0.01f) {
            return;
        }
        for (int i = 0; i < 6; i++) {
            double angle = i * Math.PI / 3.0 + 0.3;
            float px = a + (float) Math.cos(angle) * 1.55f;
            float py = b + (float) Math.sin(angle) * 1.55f;
            float level = (0.90f + 0.35f * (i % 3)) * dirt;
            drawPillarPair(px, py, level, dirt);
        }
    }

    private void drawPillarPair(float px, float py, float level, float dirt) {
        // Pillar 0.4 wide; the cap is 0.44 wide, sits on top and thins and fades with dirt.
        enqueueBox(px - 0.20f, 0f, py - 0.20f, 0.40f, level, 0.40f, 12173000, alpha * progress);
        // grassy cap
        enqueueBox(px - 0.22f, level, py - 0.22f, 0.44f, 0.08f * dirt, 0.44f, COLOR_GRASS_GREEN, alpha * progress * dirt);
    }

    /** Zone outline; the first {@code bump} share of segments shows capture progress. */
    private void drawMountainTop(
        float a,
        float b,
        float dirt,
        float bump,
        boolean active
    ) {
        if (dirt <= 0.01f) {
            return;
        }
        // Sixteen segments on a 1.15-radius ring just above the floor; line width at least 1.5 px.
        int count = 16;
        float width = Math.max(1.5f, scale * 0.14f);
        for (int i = 0; i < count; i++) {
            double a0 = i * Math.PI * 2 / count;
            double a1 = (i + 1) * Math.PI * 2 / count;
            float[] p0 = projectPoint(a + (float) Math.cos(a0) * 1.15f, 0.02f, b + (float) Math.sin(a0) * 1.15f);
            float[] p1 = projectPoint(a + (float) Math.cos(a1) * 1.15f, 0.02f, b + (float) Math.sin(a1) * 1.15f);
            boolean rock = i < bump * count;
            // An active zone flashes white on alternate eighths of a second of game.time;
            // otherwise filled segments are blue and the rest dimmer.
            int color = active && (((int) (game.time * 8f)) & 1) == 0 ? 16777215 : (rock ? COLOR_BLUE : 16769162);
            canvas.drawLine(p0[0], p0[1], p1[0], p1[1], width, color, alpha * progress * dirt * (!rock && !active ? 0.6f : 1f));
        }
    }

    /** Three figures pass an item around, then race around the arena. */
    private void drawMountainScene() {
        // Three 2.5 s phases: 0 hop along their tracks, 1 pass an item in turn, 2 race at 2.6
        // times speed.
        drawGrid(9, 9, true);
        drawBaseScene();
        float period = 7.5f;
        float phaseLength = 2.5f;
        // Capped at 2, so 5.0-7.5 all fall in phase 2: time 6.0 gives phase 2 and phaseTime 1.0.
        int phase = Math.min(2, (int) (time / phaseLength));
        float phaseTime = time - phase * phaseLength;
        int[] colors = { 15764028, 4892927, 11832575 };
        float speed = phase == 2 ? 2.6f : 1.0f;
        float[][] tracks = new float[3][];
        for (int i = 0; i < 3; i++) {
            // Phase 2 speeds the track clock from 5.0 s on: time 6.0 samples at 5.0 + 1.0 * 2.6 =
            // 7.6, and at 5.0 both clocks agree, so the figures do not jump.
            tracks[i] = sampleTrack(i, phase == 2 ? 2.0f * phaseLength + (time - 2.0f * phaseLength) * speed : time, period, 4.5f, 4.5f, 2.4f, 2.2f);
        }
        for (int i = 0; i < 3; i++) {
            float hop = 0f;
            if (phase == 0) {
                // Hops use only the positive half of the sine, twice per phase, up to 2.2 high,
                // with each figure shifted by 0.33 of a half-cycle.
                hop = Math.max(0f, (float) Math.sin((phaseTime / phaseLength * 2.0f + i * 0.33f) * Math.PI)) * 2.2f;
            }
            int face = getFaceIndex(tracks[i][3], tracks[i][4]);
            if (phase == 1) {
                // While passing, each figure faces the next one, (i + 1) % 3.
                face = getFaceIndex(tracks[(i + 1) % 3][0] - tracks[i][0], tracks[(i + 1) % 3][1] - tracks[i][1]);
            }
            drawCharacter(tracks[i][0], hop, tracks[i][1], colors[i], face, time * speed, this.alpha * this.progress, 0, 0);
        }
        if (phase == 1) {
            for (int i = 0; i < 3; i++) {
                // Passes start at 0.3, 1.0 and 1.7 s into phase 1; the item flies for 0.45 s and
                // disappears on arrival, which the burst below marks.
                float start = 0.3f + i * 0.7f;
                float c = normalizedProgress(phaseTime, start, start + 0.45f);
                if (!(phaseTime < start) && !(phaseTime > start + 1.1f)) {
                    int next = (i + 1) % 3;
                    if (c < 1.0f) {
                        enqueueBox(KillFeed.lerp(tracks[i][0], tracks[next][0], c) - 0.12f, 0.8f, KillFeed.lerp(tracks[i][1], tracks[next][1], c) - 0.12f, 0.24f, 0.24f, 0.24f, 14174778, this.alpha * this.progress);
                    }
                }
            }
        }
        flushCommands();
        if (phase == 1) {
            for (int i = 0; i < 3; i++) {
                float start = 0.3f + i * 0.7f;
                int next = (i + 1) % 3;
                drawBurst(tracks[next][0], 0.2f, tracks[next][1], phaseTime - start - 0.45f, 16751168);
            }
        }
        if (phase == 2) {
            // speed lines behind each runner
            for (int i = 0; i < 3; i++) {
                float[] p = projectPoint(tracks[i][0], 0.7f, tracks[i][1]);
                float dx = tracks[i][3];
                float dz = tracks[i][4];
                // Normalises the track direction for 1.4- and 1.0-unit trails; the 0.0001 keeps
                // the division finite.
                float len = (float) Math.sqrt(dx * dx + dz * dz) + 0.0001f;
                float[] tail = projectPoint(tracks[i][0] - dx / len * 1.4f, 0.7f, tracks[i][1] - dz / len * 1.4f);
                canvas.drawLine(p[0], p[1], tail[0], tail[1], scale * 0.1f, 16777215, this.alpha * this.progress * 0.7f);
                float[] upper = projectPoint(tracks[i][0] - dx / len * 1.0f, 1.1f, tracks[i][1] - dz / len * 1.0f);
                canvas.drawLine(p[0], p[1] - scale * 0.4f, upper[0], upper[1], scale * 0.06f, 16777215, this.alpha * this.progress * 0.5f);
            }
        }
        float unit = getUnit();
        // Mode 11's badge at top right, with three dots to its left marking the current phase.
        WeatherIconPainter.drawBadge(canvas, ModeCatalog.forId(11), this.originX + this.width - 30f * unit, originY + 30f * unit, 16f * unit, this.alpha * this.progress, true);
        for (int i = 0; i < 3; i++) {
            float dotX = this.originX + this.width - 88f * unit + i * 14 * unit;
            canvas.drawDot(dotX, originY + 30f * unit, (i == phase ? 6 : 4) * unit, i == phase ? 6278986 : 16777215, this.alpha * this.progress * (i == phase ? 1f : 0.6f));
        }
        // A floor wave for the first 0.6 s of every phase, radius growing from 1 to 8 scale.
        if (phaseTime < 0.6f) {
            // expanding floor wave at the start of each phase
            float t = phaseTime / 0.6f;
            float[] c = projectPoint(4.5f, 0f, 4.5f);
            float r = scale * (1f + 7f * KillFeed.easeOut(t));
            // The diamond uses the projection's 0.866:0.5 ratio, so it reads as a circle lying on
            // the floor.
            canvas.fillQuad(c[0] - r * 0.866f * 1.4f, c[1], c[0], c[1] - r * 0.5f * 1.4f, c[0] + r * 0.866f * 1.4f, c[1], c[0], c[1] + r * 0.5f * 1.4f, 9305962, this.alpha * this.progress * 0.35f * (1f - t));
        }
    }

    /** Two figures hold the centre against creatures from all sides until a giant arrives. */
    private void drawRotorScene() {
        drawGrid(9, 9, false);
        drawPosts();
        float[] left = { 4.1f, 4.5f };
        float[] right = { 5.1f, 4.5f };
        // Rows are {startX, startZ, spawn, arrive, killed}: a creature walks from its start toward
        // a point 0.8 beside the nearer defender between spawn and arrive and stays visible until
        // killed; some are killed before arriving.
        float[][] waves = {
            { 0.6f, 1.0f, 0.0f, 1.8f, 1.5f },
            { 8.4f, 2.0f, 0.3f, 2.2f, 1.9f },
            { 1.0f, 8.2f, 1.2f, 3.2f, 2.9f },
            { 8.2f, 7.8f, 1.8f, 3.8f, 3.5f },
            { 0.6f, 4.6f, 2.8f, 4.8f, 4.4f },
            { 8.4f, 4.4f, 3.2f, 5.2f, 4.9f }
        };
        int creatureColor = 11031102;
        int leftTarget = -1;
        int rightTarget = -1;
        for (int i = 0; i < waves.length; i++) {
            float[] w = waves[i];
            if (!(time < w[2]) && !(time >= w[4])) {
                float c = normalizedProgress(time, w[2], w[3]);
                // Creatures starting at x < 4.5 head for x 3.3 next to the left defender, the rest
                // for x 5.9.
                float b = KillFeed.lerp(w[0], w[0] < 4.5f ? left[0] - 0.8f : right[0] + 0.8f, c);
                float b1 = KillFeed.lerp(w[1], 4.5f, c);
                // During the last 0.45 s before its death a creature becomes that side's target; a
                // later row overwrites an earlier one.
                if (time > w[4] - 0.45f) {
                    if (w[0] < 4.5f) {
                        leftTarget = i;
                    } else {
                        rightTarget = i;
                    }
                }
                drawCreature(b, b1, getFaceIndex(4.5f - w[0], 4.5f - w[1]), time, creatureColor, 1.0f);
            }
        }
        // The giant appears at 5.2 with a drop-in cut to 60% (1.5 units at most) and walks z 0.4
        // to 2.2 over 5.4-7.0; x stays 4.6.
        float approach = normalizedProgress(time, 5.4f, 7.0f);
        if (time >= 5.2f) {
            float b = KillFeed.lerp(4.6f, 4.6f, approach);
            float b1 = KillFeed.lerp(0.4f, 2.2f, approach);
            drawGiant(b, respawnLift(b, b1, time - 5.2f) * 0.6f, b1, time);
        }
        float[] leftWave = leftTarget >= 0 ? waves[leftTarget] : null;
        float[] rightWave = rightTarget >= 0 ? waves[rightTarget] : null;
        // From 5.6 both defenders face -z toward the giant; before that they face their target or
        // idle facing -x and +x.
        int leftFace = time >= 5.6f ? 3 : leftWave != null ? getFaceIndex(leftWave[0] - left[0], leftWave[1] - left[1]) : 1;
        int rightFace = time >= 5.6f ? 3 : rightWave != null ? getFaceIndex(rightWave[0] - right[0], rightWave[1] - right[1]) : 0;
        drawCharacter(left[0], 0f, left[1], COLOR_BLUE, leftFace, 0f, this.alpha * this.progress, 0, 0);
        drawCharacter(right[0], 0f, right[1], 15764028, rightFace, 0f, this.alpha * this.progress, 0, 0);
        flushCommands();
        for (float[] w : waves) {
            boolean isLeft = w[0] < 4.5f;
            float[] shooter = isLeft ? left : right;
            // Each trail aims at where its creature stood 0.2 s before death, worked out from the
            // row's times rather than the current frame.
            float b = KillFeed.lerp(w[0], isLeft ? left[0] - 0.8f : right[0] + 0.8f, normalizedProgress(w[4] - 0.2f, w[2], w[3]));
            float b1 = KillFeed.lerp(w[1], 4.5f, normalizedProgress(w[4] - 0.2f, w[2], w[3]));
            drawTrail(shooter[0], shooter[1], b, b1, w[4] - 0.45f, w[4] - 0.05f, COLOR_YELLOW);
            drawBurst(b, 0f, b1, time - w[4], creatureColor);
        }
        // Both defenders fire at the giant until the cycle ends.
        if (time >= 5.8f) {
            float b = KillFeed.lerp(0.4f, 2.2f, approach);
            drawTrail(left[0], left[1], 4.6f, b, 5.8f, 7.0f, COLOR_YELLOW);
            drawTrail(right[0], right[1], 4.6f, b, 6.0f, 7.0f, 16769136);
        }
        float unit = getUnit();
        // One pip before 2.4 s, two until 5.2, three once the giant appears.
        drawMeter(this.originX + 20f * unit, originY + 18f * unit, 3, time < 2.4f ? 1 : time < 5.2f ? 2 : 3, 14174778, false, 0f);
    }

    /** Small eared creature walking towards the centre. */
    private void drawCreature(float x, float z, int facing, float animTime, int color, float size) {
        // Built like drawCharacter but without ZOOM or pivot, scaled by size instead; the side
        // offsets of legs, ears and eyes are not scaled by size.
        float dx = getDirX(facing);
        float dz = getDirY(facing);
        float sideX = -dz;
        float sideZ = dx;
        float bob = animTime * 7f;
        for (int s = -1; s <= 1; s += 2) {
            float legSwing = (float) Math.sin(bob + (s > 0 ? 0.0 : Math.PI)) * 0.08f;
            enqueueBox(x + sideX * 0.15f * s + dx * legSwing - 0.11f * size, Math.max(0f, legSwing),
                z + sideZ * 0.15f * s + dz * legSwing - 0.11f * size, 0.22f * size, 0.36f * size, 0.22f * size,
                Canvas.fade(color, 0.7f), this.alpha * this.progress);
        }
        enqueueBox(x - 0.3f * size, 0.36f * size, z - 0.3f * size, 0.6f * size, 0.5f * size, 0.6f * size, color, this.alpha * this.progress);
        float headX = x + dx * 0.12f * size;
        float headZ = z + dz * 0.12f * size;
        enqueueBox(headX - 0.2f * size, 0.8f * size, headZ - 0.2f * size, 0.4f * size, 0.32f * size, 0.4f * size,
            Canvas.mix(color, 14207136, 0.35f), this.alpha * this.progress);
        for (int s = -1; s <= 1; s += 2) {
            // ears
            enqueueBox(headX + sideX * 0.22f * s - 0.05f * size, 1.02f * size, headZ + sideZ * 0.22f * s - 0.05f * size,
                0.1f * size, 0.22f * size, 0.1f * size, 15787728, this.alpha * this.progress);
            // eyes
            enqueueBox(headX + dx * 0.2f * size + sideX * 0.09f * s - 0.035f * size, 0.94f * size,
                headZ + dz * 0.2f * size + sideZ * 0.09f * s - 0.035f * size, 0.07f * size, 0.06f * size, 0.07f * size,
                16769136, this.alpha * this.progress);
        }
    }

    // --- shared props ---

    /** Large blocky giant: legs, body, head, arms, eyes and horns. */
    private void drawGiant(
        float x,
        float y,
        float z,
        float start
    ) {
        // Every part is queued with the card alpha and scene fade; the giant always faces +z, with
        // eyes on its z + 0.5 face.
        float a = this.alpha * this.progress;
        // legs
        enqueueBox(x - 0.55f, y, z - 0.35f, 0.40f, 0.80f, 0.50f, 6969962, a);
        enqueueBox(x + 0.15f, y, z - 0.35f, 0.40f, 0.80f, 0.50f, 6969962, a);
        // body
        enqueueBox(x - 0.8f, y + 0.8f, z - 0.5f, 1.6f, 1.1f, 1.0f, 9075338, a);
        // head
        enqueueBox(x - 0.4f, y + 1.9f, z - 0.2f, 0.8f, 0.6f, 0.7f, 10128026, a);
        // arms
        enqueueBox(x - 1.15f, y + 0.9f, z - 0.2f, 0.35f, 0.9f, 0.4f, 9075338, a);
        enqueueBox(x + 0.8f, y + 0.9f, z - 0.2f, 0.35f, 0.9f, 0.4f, 9075338, a);
        // eyes
        enqueueBox(x - 0.25f, y + 2.15f, z + 0.5f, 0.12f, 0.10f, 0.05f, 16769136, a);
        enqueueBox(x + 0.13f, y + 2.15f, z + 0.5f, 0.12f, 0.10f, 0.05f, 16769136, a);
        // horns
        enqueueBox(x - 0.55f, y + 2.4f, z + 0.10f, 0.15f, 0.35f, 0.15f, 15787728, a);
        enqueueBox(x + 0.4f, y + 2.4f, z + 0.10f, 0.15f, 0.35f, 0.15f, 15787728, a);
    }
}
