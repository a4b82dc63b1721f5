/*
 * Renders animation moves offline into PNG contact sheets and, for one move, a PNG strip and a
 * looping GIF. main reads the arguments and calls either writePose for each chosen move or
 * writeStrip for a single move. Both writers advance a PoseController on a shared Pose in fixed 60
 * fps steps and feed every frame to a ContactTrail, so touchdown marks build up over time. They
 * call drawPanel to project the pose through a Projection for each view. drawPanel layers terrain,
 * touchdown marks, shaded box faces, skeleton, aim line, camera direction and foot markers in that
 * order. writeGif packs the strip's frames into an animated GIF by editing per-frame image
 * metadata.
 */
package org.example.cloth;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Headless contact-sheet renderer. Plays each move through
 * {@link PlayerAnimations.PoseController}, samples evenly spaced moments across
 * it and projects the posed rig, plus the aim line, the camera viewing
 * direction and a trail of foot touchdowns, into orthographic
 * side/front/top panels.
 *
 * Writes one PNG per move into the output directory, or with {@code --strip}
 * a compact strip PNG and a looping GIF for a single move.
 */
public final class PoseSheet {

    /**
     * The three orthographic views; TOP is only drawn on a pose sheet when the move's top flag is
     * set.
     */
    enum View { SIDE, FRONT, TOP }

    /**
     * Number of columns on a pose sheet, and also the divisor for spacing sample times, so it must
     * stay at least 2 or the spacing divides by zero.
     */
    private static final int SAMPLE_COUNT = 10;
    private static final int TOP_PANEL_H = 172;   // panel height of the top view
    private static final int SIDE_PANEL_H = 250;  // panel height of the side and front views
    private static final int PANEL_W = 172;
    private static final int MARGIN_TOP = 30;
    private static final int MARGIN_LEFT = 8;
    /**
     * One scale for every view and grid, so distances read the same in all panels; at 90 px/m a
     * 172 px panel spans about 1.9 m.
     */
    private static final float PIXELS_PER_UNIT = 90f;   // pixels per metre
    /**
     * Both writers advance the controller by exactly this step, so a move of duration d plays
     * round(d * 60) frames.
     */
    private static final float FRAME_DT = 1f / 60f;

    public static void main(String[] args) throws IOException {
        // Set first so that image and font work in AWT runs without a display.
        System.setProperty("java.awt.headless", "true");
        // With no arguments, prints usage and exits with status 2.
        if (args.length == 0) {
            System.out.println("usage: PoseSheet <outDir> [MOVE ...] | PoseSheet --strip <MOVE> <outDir> [every]");
            System.exit(2);
        }
        // Strip mode reads the move from args[1], the output directory from args[2] and an
        // optional frame stride from args[3], which defaults to 2; valueOf throws
        // IllegalArgumentException for an unknown move name.
        if (args[0].equals("--strip")) {
            File out = new File(args[2]);
            // mkdirs also creates missing parents; its result is ignored, so an existing directory
            // is fine.
            out.mkdirs();
            writeStrip(PlayerAnimations.MoveKind.valueOf(args[1].toUpperCase(Locale.ROOT)), out,
                    args.length > 3 ? Integer.parseInt(args[3]) : 2);
            return;
        }
        File outDir = new File(args[0]);
        outDir.mkdirs();
        List<PlayerAnimations.MoveKind> kinds = new ArrayList<>();
        // Move names are matched case-insensitively by upper-casing with the ROOT locale, so the
        // default locale cannot change the letters.
        for (int i = 1; i < args.length; i++) {
            kinds.add(PlayerAnimations.MoveKind.valueOf(args[i].toUpperCase(Locale.ROOT)));
        }
        // With no move names given, every move is rendered.
        if (kinds.isEmpty()) kinds.addAll(List.of(PlayerAnimations.MoveKind.values()));
        for (PlayerAnimations.MoveKind kind : kinds) {
            // The name uses the 1-based ordinal padded to two digits plus the lowercase move name,
            // so the move at ordinal 4 gets a name starting with 05_.
            File file = new File(outDir, String.format(Locale.ROOT, "%02d_%s.png",
                    kind.ordinal() + 1, kind.name().toLowerCase(Locale.ROOT)));
            writePose(kind, file);
            System.out.println("wrote " + file);
        }
    }

    static void writePose(PlayerAnimations.MoveKind kind, File out) throws IOException {
        // A fresh Pose and controller per call keeps one move's state from leaking into the next.
        Pose pose = new Pose();
        PlayerAnimations.PoseController controller = new PlayerAnimations.PoseController(kind, pose);
        View[] views = kind.top ? new View[]{View.SIDE, View.FRONT, View.TOP}
                : new View[]{View.SIDE, View.FRONT};
        // Height is the 30 px title margin plus 8 px of bottom padding plus each panel and a 4 px
        // gap: two views give 38 + 2 * 254 = 546, and adding the top view gives 546 + 176 = 722.
        int height = MARGIN_TOP + 8;
        // Ten columns of 172 px give 1720 px, and the 8 px margins on both sides bring the image
        // to 1736 px.
        int trunkW = PANEL_W * SAMPLE_COUNT;
        for (View view : views) height += (view == View.TOP ? TOP_PANEL_H : SIDE_PANEL_H) + 4;
        int imageW = MARGIN_LEFT * 2 + trunkW;
        BufferedImage image = new BufferedImage(imageW, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = createAntialiasedGraphics(image);
        g.setColor(new Color(0xF4, 0xF1, 0xEA));
        g.fillRect(0, 0, imageW, height);
        g.setColor(new Color(0x22, 0x22, 0x22));
        g.setFont(new Font("SansSerif", Font.BOLD, 15));
        // The title baseline sits 10 px above the first panel row.
        g.drawString(String.format(Locale.ROOT, "%02d  %s  -  %s", kind.ordinal() + 1, kind.name(), kind.title),
                MARGIN_LEFT, MARGIN_TOP - 10);

        // The trail is never reset, so each panel shows every touchdown up to its moment.
        ContactTrail trail = new ContactTrail();
        int sample = 0;
        int totalFrames = Math.round(kind.duration / FRAME_DT);
        // Stops when all samples are drawn or the frames run out; if elapsed never reaches the
        // last target time, the remaining columns stay background.
        for (int f = 0; f < totalFrames && sample < SAMPLE_COUNT; f++) {
            controller.update(FRAME_DT);
            trail.sample(pose);
            // Targets are spaced evenly from kind.from to kind.to inclusive: sample k gets from +
            // (to - from) * k / 9, so from 0 and to 1.8 give 0, 0.2, ... 1.8.
            float targetTime = kind.from + (kind.to - kind.from) * sample / (SAMPLE_COUNT - 1f);
            // The 1e-4 tolerance absorbs rounding in the summed 1/60 steps, so a target that falls
            // on a frame is not missed by one frame. At most one sample is drawn per frame, so a
            // second target within the same frame waits for the next one.
            if (controller.elapsed + 1e-4f < targetTime) continue;
            int x = MARGIN_LEFT + sample * PANEL_W;
            int y = MARGIN_TOP;
            for (View view : views) {
                int h = view == View.TOP ? TOP_PANEL_H : SIDE_PANEL_H;
                // Each panel is 4 px narrower than its column to leave a gap, and only the first
                // column carries the view-name labels.
                drawPanel(g, x, y, PANEL_W - 4, h, view, pose, trail, controller.elapsed, sample == 0);
                y += h + 4;
            }
            sample++;
        }
        g.dispose();
        ImageIO.write(image, "png", out);
    }

    /**
     * Compact contact strip: plays the move headlessly, renders a side view
     * every {@code every} frames and writes one wide PNG (12 frames per row)
     * plus a looping GIF of side and front views.
     */
    static void writeStrip(PlayerAnimations.MoveKind kind, File out, int every) throws IOException {
        Pose pose = new Pose();
        PlayerAnimations.PoseController controller = new PlayerAnimations.PoseController(kind, pose);
        ContactTrail trail = new ContactTrail();
        int totalFrames = Math.round(kind.duration / FRAME_DT);
        // A strip has 12 cells per row, each 150 by 230 px.
        int columns = 12, cellW = 150, cellH = 230;
        List<BufferedImage> frames = new ArrayList<>();
        List<BufferedImage> pairFrames = new ArrayList<>();
        for (int f = 0; f < totalFrames; f++) {
            controller.update(FRAME_DT);
            trail.sample(pose);
            // The controller and trail still update on every frame, but only frames 0, every,
            // 2*every, ... are drawn; the stride must be positive, because zero makes the modulo
            // throw ArithmeticException.
            if (f % every != 0) continue;
            BufferedImage cell = new BufferedImage(cellW, cellH, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = createAntialiasedGraphics(cell);
            // Strip cells fill the whole cell and carry only the time label.
            drawPanel(g, 0, 0, cellW, cellH, View.SIDE, pose, trail, controller.elapsed, false);
            g.dispose();
            frames.add(cell);
            // GIF frame: side and front views next to each other, no header
            BufferedImage duo = new BufferedImage(2 * PANEL_W, SIDE_PANEL_H,
                    BufferedImage.TYPE_INT_RGB);
            Graphics2D gd = createAntialiasedGraphics(duo);
            drawPanel(gd, 0, 0, PANEL_W, SIDE_PANEL_H,
                    View.SIDE, pose, trail, controller.elapsed, false);
            drawPanel(gd, PANEL_W, 0, PANEL_W, SIDE_PANEL_H,
                    View.FRONT, pose, trail, controller.elapsed, false);
            gd.dispose();
            pairFrames.add(duo);
        }
        // Ceiling division: 25 cells in 12 columns need 3 rows.
        int rows = (frames.size() + columns - 1) / columns;
        // A 30 px header band sits above the cells.
        BufferedImage sheet = new BufferedImage(columns * cellW, 30 + rows * cellH, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = createAntialiasedGraphics(sheet);
        g.setColor(new Color(0xF4, 0xF1, 0xEA));
        g.fillRect(0, 0, sheet.getWidth(), sheet.getHeight());
        g.setColor(Color.DARK_GRAY);
        g.setFont(new Font("SansSerif", Font.BOLD, 15));
        g.drawString(kind.name() + "  -  " + kind.title + "  (every " + every + " frames at 60 fps)", 6, 20);
        for (int i = 0; i < frames.size(); i++) {
            // Cells are laid out row by row, left to right.
            g.drawImage(frames.get(i), (i % columns) * cellW, 30 + (i / columns) * cellH, null);
        }
        g.dispose();
        String stem = "strip_" + kind.name().toLowerCase(Locale.ROOT);
        ImageIO.write(sheet, "png", new File(out, stem + ".png"));
        // The GIF delay in centiseconds matches the stride at 60 fps: every=2 gives round(3.33) =
        // 3, and every=1 rounds 1.67 up to 2; the delay is never below 2.
        writeGif(pairFrames, Math.max(2, Math.round(every * 100 / 60f)), new File(out, stem + ".gif"));
        System.out.println("wrote " + new File(out, stem + ".png") + " and .gif (" + pairFrames.size() + " frames)");
    }

    private static Graphics2D createAntialiasedGraphics(BufferedImage image) {
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Pure stroke control keeps line geometry unnormalised, so the sub-pixel projection is
        // kept.
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        return g;
    }

    /**
     * Trail of toe positions where each foot touched down. A mark is added
     * whenever a foot goes from no contact to contact.
     */
    static final class ContactTrail {
        /**
         * Each mark holds the world toe position and the foot index as a float, 0 for left and 1
         * for right; marks are only ever added.
         */
        final List<float[]> points = new ArrayList<>(); // {x,y,z,foot}
        /**
         * Last seen contact state per foot; it starts false, so a foot already in contact at the
         * first sample still leaves a mark.
         */
        final boolean[] wasContact = new boolean[2];

        void sample(Pose pose) {
            for (int foot = 0; foot < 2; foot++) {
                boolean contact = pose.isFootContact(foot);
                // Only the change from no contact to contact adds a mark, so a foot that stays
                // planted adds one mark, not one per frame.
                if (contact && !wasContact[foot]) {
                    Vector3f toe = pose.rigPose.worldPositions[foot == 0 ? PlayerRig.BONE_TOE_L : PlayerRig.BONE_TOE_R];
                    // The coordinates are copied into a new array, so later changes to the toe
                    // vector do not move the mark.
                    points.add(new float[]{toe.x, toe.y, toe.z, foot});
                }
                wasContact[foot] = contact;
            }
        }
    }

    /**
     * Draws one clipped view of the pose at time t into the rectangle x, y, w, h. labelOriginAxes
     * adds the view name in the top-right corner.
     */
    static void drawPanel(Graphics2D g, int x, int y, int w, int h, View view, Pose pose,
                          ContactTrail trail, float t, boolean labelOriginAxes) {
        // The caller's clip is saved so it can be put back before the border and labels are drawn.
        Shape clip = g.getClip();
        g.setClip(x, y, w, h);
        g.setColor(view == View.TOP ? new Color(0xE9, 0xEE, 0xF2) : new Color(0xE6, 0xEE, 0xF6));
        g.fillRect(x, y, w, h);

        RigPose rp = pose.rigPose;
        Vector3f hips = rp.worldPositions[PlayerRig.BONE_PELVIS];
        Projection proj = new Projection();
        proj.view = view;
        proj.screenCenterX = x + w / 2f;
        proj.screenCenterY = y + h / 2f;
        // Centre on the pelvis; while the hips are high above the ground follow
        // them, otherwise keep the ground at a fixed height in the panel.
        float groundAtHips = TerrainProbe.heightAt(hips.x, hips.z);
        // The top view centres on the pelvis's floor position, using -z as its vertical axis.
        if (view == View.TOP) {
            proj.originU = hips.x;
            proj.originV = -hips.z;
        } else {
            proj.originU = proj.horizontal(hips);
            // If the hips are more than 1.7 m above the terrain, the view centres 0.1 m below
            // them. Otherwise it centres 0.98 m above the ground, which puts the ground about 88
            // px below centre, near y + 213 in a 250 px panel.
            proj.originV = (hips.y - groundAtHips > 1.7f) ? hips.y - 0.1f : groundAtHips + 0.98f;
        }

        drawGrid(g, proj, x, y, w, h, hips);

        // touchdown marks from the contact trail
        g.setColor(new Color(0x7A, 0x6A, 0x50));
        // Touchdown marks are 6 by 3 px bars centred on the projected toe.
        for (float[] p : trail.points) {
            float u = proj.horizontalCoord(p[0], p[1], p[2]);
            float v = proj.verticalCoord(p[0], p[1], p[2]);
            g.fillRect(proj.toScreenX(u) - 3, proj.toScreenY(v) - 1, 6, 3);
        }

        // Faces are drawn before the skeleton so bones and joints stay visible on top of the
        // boxes.
        drawFaces(g, proj, rp);
        drawSkeleton(g, proj, rp);

        // aim line (dark, solid) from weapon to the aim target
        Vector3f aim = pose.aimTarget(new Vector3f());
        g.setStroke(new BasicStroke(2.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(new Color(20, 20, 20, 200));
        Vector3f gun = rp.worldPositions[PlayerRig.BONE_WEAPON];
        g.drawLine(proj.screenX(gun), proj.screenY(gun), proj.screenX(aim), proj.screenY(aim));

        // camera viewing direction (red dashed) from the centre of mass
        Vector3f com = pose.centerOfMass(new Vector3f());
        // Direction from yaw and pitch: yaw 0 and pitch 0 give (0, 0, -1), and a positive pitch
        // tilts the direction toward -y.
        float cosPitch = (float) Math.cos(pose.camera.pitch);
        Vector3f viewDir = new Vector3f(cosPitch * (float) Math.sin(pose.camera.yaw),
                -(float) Math.sin(pose.camera.pitch), -cosPitch * (float) Math.cos(pose.camera.yaw));
        // The dashed line ends 0.8 m from the centre of mass along the view direction.
        Vector3f comEnd = new Vector3f(com).fma(0.8f, viewDir);
        g.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1f,
                new float[]{4, 3}, 0));
        g.setColor(new Color(200, 30, 30, 180));
        g.drawLine(proj.screenX(com), proj.screenY(com), proj.screenX(comEnd), proj.screenY(comEnd));

        // foot markers: filled = contact, hollow = free
        g.setStroke(new BasicStroke(1.5f));
        for (int foot = 0; foot < 2; foot++) {
            Vector3f toe = rp.worldPositions[foot == 0 ? PlayerRig.BONE_TOE_L : PlayerRig.BONE_TOE_R];
            int sx = proj.screenX(toe), sy = proj.screenY(toe);
            // A filled 8 px green dot means the foot is in contact; a hollow 6 px red ring means
            // it is free.
            if (pose.isFootContact(foot)) {
                g.setColor(new Color(0x1F, 0x9A, 0x3A));
                g.fillOval(sx - 4, sy - 4, 8, 8);
            } else {
                g.setColor(new Color(0xD0, 0x2A, 0x2A));
                g.drawOval(sx - 3, sy - 3, 6, 6);
            }
        }

        // Restoring the clip here lets the border and labels draw outside the panel's clip
        // rectangle.
        g.setClip(clip);
        g.setColor(new Color(0x9A, 0xA4, 0xAE));
        g.setStroke(new BasicStroke(1f));
        g.drawRect(x, y, w - 1, h - 1);

        g.setColor(new Color(0x33, 0x33, 0x33));
        g.setFont(new Font("Monospaced", Font.PLAIN, 11));
        // Simulation time, with two decimals, in the top-left corner.
        g.drawString(String.format(Locale.ROOT, "t=%.2f", t), x + 4, y + 13);
        if (labelOriginAxes) {
            g.drawString(view.name().toLowerCase(Locale.ROOT), x + w - 40, y + 13);
        }
    }

    /** Projects world coordinates into one view's metre-space, then to pixels. */
    private static final class Projection {
        /**
         * drawPanel sets all fields before any projection call.
         */
        View view;
        float originU, originV;
        float screenCenterX, screenCenterY;

        float horizontal(Vector3f p) {
            return horizontalCoord(p.x, p.y, p.z);
        }

        /**
         * The y argument is not used here; it is there so the signature matches verticalCoord.
         */
        float horizontalCoord(float x, float y, float z) {
            // side view: horizontal axis is x (depth z); front view: horizontal axis is -z (depth x)
            return (view == View.FRONT) ? -z : x;
        }

        /**
         * Because v = -z in the top view, larger z moves down the screen.
         */
        float verticalCoord(float x, float y, float z) {
            // top view looks down -Y onto (x, -z) floor coordinates
            return (view == View.TOP) ? -z : y;
        }

        /**
         * The depth value only orders drawing: an ascending sort draws larger z (side), larger x
         * (front) or larger y (top) last, on top.
         */
        float depth(Vector3f p) {
            return view == View.SIDE ? p.z : (view == View.FRONT ? p.x : p.y);
        }

        int toScreenX(float u) {
            // A point one metre right of originU lands 90 px right of the panel centre.
            return Math.round(screenCenterX + (u - originU) * PIXELS_PER_UNIT);
        }

        int toScreenY(float v) {
            // Subtracts because screen y grows downward while v grows upward.
            return Math.round(screenCenterY - (v - originV) * PIXELS_PER_UNIT);
        }

        int screenX(Vector3f p) {
            return toScreenX(horizontalCoord(p.x, p.y, p.z));
        }

        int screenY(Vector3f p) {
            return toScreenY(verticalCoord(p.x, p.y, p.z));
        }

        /** Normal of the view plane in world space (for facet culling). */
        void fillViewNormal(Vector3f out) {
            // These normals match the depth axes, so the faces kept by culling point toward the
            // side drawn last.
            if (view == View.SIDE) out.set(0, 0, 1);
            else if (view == View.FRONT) out.set(1, 0, 0);
            else out.set(0, 1, 0);
        }
    }

    /**
     * The top view gets a flat 0.5 m grid with fixed marker lines; side and front views get a
     * filled terrain profile with distance ticks.
     */
    private static void drawGrid(Graphics2D g, Projection proj, int x, int y, int w, int h, Vector3f hips) {
        Color gridFill = new Color(0xB9, 0xA5, 0x84);   // ground fill
        Color gridLine = new Color(0x6D, 0x5B, 0x3F);   // ground outline and top-view marker lines
        Color gridTick = new Color(0x5A, 0x4A, 0x33);   // distance ticks
        if (proj.view == View.TOP) {
            // 0.5 m grid at the same pixels-per-metre as the ground views
            g.setColor(new Color(0xD6, 0xDD, 0xE3));
            // Visible world range: half the panel width divided by 90 px/m, about 0.96 m either
            // side of the origin.
            float left = proj.originU - (w / 2f) / PIXELS_PER_UNIT;
            float right = proj.originU + (w / 2f) / PIXELS_PER_UNIT;
            // Lines start at the whole metre at or left of the edge and step by 0.5, which adds
            // exactly in float; lines outside the panel are clipped.
            for (float u = (float) Math.floor(left); u <= right; u += 0.5f) {
                int sx = proj.toScreenX(u);
                g.drawLine(sx, y, sx, y + h);
            }
            float back = proj.originV - (h / 2f) / PIXELS_PER_UNIT;
            float front = proj.originV + (h / 2f) / PIXELS_PER_UNIT;
            for (float v = (float) Math.floor(back); v <= front; v += 0.5f) {
                int sy = proj.toScreenY(v);
                g.drawLine(x, sy, x + w, sy);
            }
            // marker lines at fixed x positions
            g.setColor(gridLine);
            g.setStroke(new BasicStroke(2f));
            // Marker lines at fixed world x positions, drawn only when they fall inside the panel.
            for (float u : new float[]{3f, 5f, 7f, 8.5f, 10f, 12f, 20f, 23f, 24f, 25f, 26f, 27f, 28f, 29f}) {
                int sx = proj.toScreenX(u);
                if (sx >= x && sx <= x + w) g.drawLine(sx, y, sx, y + h);
            }
            return;
        }
        // ground views: sample the terrain profile, then fill the area below it.
        float hipsX = hips.x;
        java.awt.Polygon ridge = new java.awt.Polygon();
        // Samples every 2 px from just outside the left edge to just outside the right, turning
        // each pixel back into world u by inverting toScreenX.
        for (int px = x - 2; px <= x + w + 2; px += 2) {
            float u = proj.originU + (px - proj.screenCenterX) / PIXELS_PER_UNIT;
            // The side view samples along z = 0; the front view turns u back into z as -u.
            float ground = proj.view == View.SIDE
                    ? TerrainProbe.heightAt(u, 0) : TerrainProbe.heightAt(hipsX, -u);
            ridge.addPoint(px, proj.toScreenY(ground));
        }
        // Two corners below the panel close the polygon so the fill covers everything under the
        // ridge.
        ridge.addPoint(x + w + 2, y + h + 2);
        ridge.addPoint(x - 2, y + h + 2);
        g.setColor(gridFill);
        g.fillPolygon(ridge);
        g.setColor(gridLine);
        g.setStroke(new BasicStroke(1.5f));
        // The last two points are the closing corners, so leaving them out strokes only the ridge.
        g.drawPolyline(ridge.xpoints, ridge.ypoints, ridge.npoints - 2);
        // ticks every 0.5 m along the ground profile, longer on whole metres
        g.setColor(gridTick);
        // The start snaps down to a multiple of 0.5: origin 3.2 gives an edge of about 2.24, and
        // floor(4.49) / 2 = 2.0.
        float left = (float) Math.floor((proj.originU - (w / 2f) / PIXELS_PER_UNIT) * 2) / 2f;
        float right = proj.originU + (w / 2f) / PIXELS_PER_UNIT;
        for (float u = left; u <= right; u += 0.5f) {
            float groundH = proj.view == View.SIDE
                    ? TerrainProbe.heightAt(u + 1e-3f, 0) : TerrainProbe.heightAt(hipsX, -u);
            int sx = proj.toScreenX(u);
            int sy = proj.toScreenY(groundH);
            // Ticks within 0.01 of a whole metre are 9 px long, and others are 5 px.
            boolean onMetre = Math.abs(u - Math.round(u)) < 0.01f;
            g.drawLine(sx, sy, sx, sy + (onMetre ? 9 : 5));
        }
    }

    /**
     * Corner index bits: 4 selects +x, 2 selects +y and 1 selects +z. Each row lists the four
     * corners that share one bit value, in order around the face.
     */
    private static final int[][] FACE_INDICES = {
            {0, 1, 3, 2},   // -x
            {4, 6, 7, 5},   // +x
            {0, 4, 5, 1},   // -y
            {2, 3, 7, 6},   // +y
            {0, 2, 6, 4},   // -z
            {1, 5, 7, 3},   // +z
    };
    /**
     * Outward normals in the same order as the rows of FACE_INDICES.
     */
    private static final float[][] FACE_NORMALS = {
            {-1, 0, 0}, {1, 0, 0}, {0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1},
    };

    /** Filled shaded faces of every active box, depth sorted then face culled. */
    private static void drawFaces(Graphics2D g, Projection proj, RigPose rp) {
        Rig rig = rp.rig;
        // Parallel lists: box index and its depth at the same position.
        List<Integer> boxes = new ArrayList<>();
        List<Float> depths = new ArrayList<>();
        Vector3f worldPos = new Vector3f();
        for (int i = 0; i < rig.boxes.length; i++) {
            if (!rp.isBoxActive(i, false)) continue;
            // worldPos receives the box centre here, which is used only for sorting; the rotation
            // is not needed yet.
            rp.transformBox(i, worldPos, null);
            boxes.add(i);
            depths.add(proj.depth(worldPos));
        }
        Integer[] order = boxes.toArray(new Integer[0]);
        // Ascending depth gives painter's order, with farther boxes drawn first and overwritten by
        // nearer ones.
        java.util.Arrays.sort(order, (a, b) -> Float.compare(depths.get(boxes.indexOf(a)), depths.get(boxes.indexOf(b))));

        Quaternionf q = new Quaternionf();
        Vector3f viewNormal = new Vector3f(), normal = new Vector3f();
        // Fixed world-space light, used only for diffuse shading of boxes that do not glow.
        Vector3f lightDir = new Vector3f(0.4f, 0.8f, 0.45f).normalize();
        proj.fillViewNormal(viewNormal);

        Vector3f[] corners = new Vector3f[8];
        for (int c = 0; c < 8; c++) corners[c] = new Vector3f();
        int[] sx = new int[4], sy = new int[4];

        for (int i : order) {
            Rig.Box box = rig.boxes[i];
            rp.transformBox(i, worldPos, q);
            for (int c = 0; c < 8; c++) {
                // Corner c takes plus or minus half the size on each axis from its bits; c = 5
                // (binary 101) is (+x, -y, +z). Each corner is then rotated and moved to the box
                // centre.
                corners[c].set((c & 4) != 0 ? 0.5f * box.size.x() : -0.5f * box.size.x(),
                        (c & 2) != 0 ? 0.5f * box.size.y() : -0.5f * box.size.y(),
                        (c & 1) != 0 ? 0.5f * box.size.z() : -0.5f * box.size.z());
                q.transform(corners[c]).add(worldPos);
            }
            int color = materialColor(box);
            for (int f = 0; f < 6; f++) {
                q.transform(normal.set(FACE_NORMALS[f][0], FACE_NORMALS[f][1], FACE_NORMALS[f][2]));
                // A face is kept only when its rotated normal points toward the viewer by more
                // than 1e-3, which also drops faces seen edge-on.
                if (normal.dot(viewNormal) <= 1e-3f) continue; // backface
                for (int v = 0; v < 4; v++) {
                    Vector3f c = corners[FACE_INDICES[f][v]];
                    sx[v] = proj.screenX(c);
                    sy[v] = proj.screenY(c);
                }
                // Glowing boxes get a flat factor of 1.15 and alpha 235. Others get 0.6 ambient
                // plus up to 0.45 diffuse, so a factor from 0.6 to 1.05, with alpha 205.
                float lit = box.glow > 0 ? 1.15f : 0.6f + 0.45f * Math.max(0f, normal.dot(lightDir));
                g.setColor(shade(color, lit, box.glow > 0 ? 235 : 205));
                g.fillPolygon(sx, sy, 4);
                // A thin translucent outline keeps neighbouring faces of the same colour apart.
                g.setColor(new Color(0, 0, 0, 70));
                g.setStroke(new BasicStroke(0.7f));
                g.drawPolygon(sx, sy, 4);
            }
        }
    }

    /** Box colour tinted by the base colour of its first texture's material. */
    private static int materialColor(Rig.Box box) {
        // A box with no texture list keeps its own colour unchanged.
        if (box.textures == null) return box.color;
        // Only the first texture name counts; unknown names fall back to grey 0x909090.
        int base = switch (box.textures[0]) {
            case "steel" -> 0xA3A9AF; case "gun" -> 0x3A3D42; case "mech" -> 0xB8944A;
            case "mech_dark" -> 0x50545A; case "wood" -> 0x8A5A33; case "brass" -> 0xC8A04A;
            case "gold" -> 0xD9AD3C; case "cloth" -> 0xFFFFFF; default -> 0x909090;
        };
        int tr = base >> 16 & 0xff, tg = base >> 8 & 0xff, tb = base & 0xff;
        int cr = box.color >> 16 & 0xff, cg = box.color >> 8 & 0xff, cb = box.color & 0xff;
        // Multiplies each channel pair and divides by 255: a base red of 0xA3 with a box red of
        // 0x80 gives 163 * 128 / 255 = 81. White cloth leaves the box colour as it is.
        return (tr * cr / 255) << 16 | (tg * cg / 255) << 8 | (tb * cb / 255);
    }

    /**
     * Scales each channel and clamps at 255, so 200 * 1.15 gives 230 while 240 * 1.15 is capped at
     * 255.
     */
    private static Color shade(int rgb, float factor, int alpha) {
        int r = Math.min(255, Math.round((rgb >> 16 & 0xff) * factor));
        int gg = Math.min(255, Math.round((rgb >> 8 & 0xff) * factor));
        int b = Math.min(255, Math.round((rgb & 0xff) * factor));
        return new Color(r, gg, b, alpha);
    }

    /** Bone segments coloured by side, joint dots and a circle around the head. */
    private static void drawSkeleton(Graphics2D g, Projection proj, RigPose rp) {
        Rig rig = rp.rig;
        List<int[]> segments = new ArrayList<>();
        for (int b = 0; b < rp.boneCount; b++) {
            int parent = rp.parents[b];
            // No segment is drawn to a parent at or below the root index, and the pump bone gets
            // no segment.
            if (parent <= PlayerRig.BONE_ROOT) continue;
            if (b == PlayerRig.BONE_PUMP) continue;
            segments.add(new int[]{parent, b});
        }
        // draw segments in order of depth along the view axis
        segments.sort((s1, s2) -> Float.compare(
                proj.depth(rp.worldPositions[s1[1]]), proj.depth(rp.worldPositions[s2[1]])));
        for (int[] s : segments) {
            String name = rig.bones[s[1]].name;
            Color c;
            float width = 4.5f;
            // Colour comes from the bone name: cape, braid and strap bones are purple at 3 px,
            // names ending in _l are blue, and names ending in _r are orange-red.
            if (name.startsWith("cape") || name.startsWith("braid") || name.startsWith("strap")) {
                c = new Color(0x9A, 0x3F, 0xB5); width = 3f;
            } else if (name.endsWith("_l")) {
                c = new Color(0x2D, 0x6C, 0xDF);
            } else if (name.endsWith("_r")) {
                c = new Color(0xE8, 0x50, 0x2A);
            } else {
                c = new Color(0x2B, 0x2B, 0x2B); // bones without a side suffix
            }
            g.setStroke(new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 225));
            Vector3f a = rp.worldPositions[s[0]], b2 = rp.worldPositions[s[1]];
            g.drawLine(proj.screenX(a), proj.screenY(a), proj.screenX(b2), proj.screenY(b2));
        }
        // joints
        g.setColor(new Color(0x11, 0x11, 0x11));
        // Joint dots start at bone 1 and skip the weapon, pump and shield bones.
        for (int b = 1; b < rp.boneCount; b++) {
            if (b == PlayerRig.BONE_WEAPON || b == PlayerRig.BONE_PUMP || b == PlayerRig.BONE_SHIELD) continue;
            Vector3f p = rp.worldPositions[b];
            g.fillOval(proj.screenX(p) - 2, proj.screenY(p) - 2, 4, 4);
        }
        // head circle, offset from the head bone along its rotation
        Vector3f head = new Vector3f(0, 0.14f, 0);
        rp.worldRotations[PlayerRig.BONE_HEAD].transform(head).add(rp.worldPositions[PlayerRig.BONE_HEAD]);
        g.setStroke(new BasicStroke(2f));
        g.drawOval(proj.screenX(head) - 13, proj.screenY(head) - 13, 26, 26);
    }

    /** Writes the frames as a looping GIF; the delay is in hundredths of a second. */
    static void writeGif(List<BufferedImage> frames, int delayCs, File out) throws IOException {
        // Uses the first registered GIF writer; next() throws NoSuchElementException if there is
        // none.
        javax.imageio.ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        try (javax.imageio.stream.ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(stream);
            writer.prepareWriteSequence(null);
            boolean first = true;
            for (BufferedImage frame : frames) {
                // Each frame starts from default metadata for its image type, which is edited as
                // the native tree and then written back.
                javax.imageio.metadata.IIOMetadata meta = writer.getDefaultImageMetadata(
                        javax.imageio.ImageTypeSpecifier.createFromRenderedImage(frame), null);
                String format = meta.getNativeMetadataFormatName();
                javax.imageio.metadata.IIOMetadataNode root =
                        (javax.imageio.metadata.IIOMetadataNode) meta.getAsTree(format);
                javax.imageio.metadata.IIOMetadataNode gce = findOrAddNode(root, "GraphicControlExtension");
                // Every frame gets the same delay, with no disposal, no user input flag and no
                // transparency.
                gce.setAttribute("disposalMethod", "none");
                gce.setAttribute("userInputFlag", "FALSE");
                gce.setAttribute("transparentColorFlag", "FALSE");
                gce.setAttribute("delayTime", Integer.toString(delayCs));
                gce.setAttribute("transparentColorIndex", "0");
                // The NETSCAPE2.0 application extension on the first frame alone marks the whole
                // animation as looping.
                if (first) {
                    javax.imageio.metadata.IIOMetadataNode app = findOrAddNode(root, "ApplicationExtensions");
                    javax.imageio.metadata.IIOMetadataNode ext = new javax.imageio.metadata.IIOMetadataNode("ApplicationExtension");
                    ext.setAttribute("applicationID", "NETSCAPE");
                    ext.setAttribute("authenticationCode", "2.0");
                    ext.setUserObject(new byte[]{1, 0, 0});
                    app.appendChild(ext);
                    first = false;
                }
                meta.setFromTree(format, root);
                writer.writeToSequence(new javax.imageio.IIOImage(frame, null, meta), null);
            }
            writer.endWriteSequence();
        } finally {
            writer.dispose();
        }
    }

    /**
     * Searches only the direct children of root, ignoring case, and appends a new empty node when
     * none matches, so repeated calls return the same node.
     */
    private static javax.imageio.metadata.IIOMetadataNode findOrAddNode(
            javax.imageio.metadata.IIOMetadataNode root, String name) {
        for (int i = 0; i < root.getLength(); i++) {
            if (root.item(i).getNodeName().equalsIgnoreCase(name)) {
                return (javax.imageio.metadata.IIOMetadataNode) root.item(i);
            }
        }
        javax.imageio.metadata.IIOMetadataNode node = new javax.imageio.metadata.IIOMetadataNode(name);
        root.appendChild(node);
        return node;
    }

    /**
     * Holds only static methods and is never instantiated.
     */
    private PoseSheet() { }
}
