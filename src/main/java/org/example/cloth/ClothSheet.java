/*
 * Renders offline PNG sheets and GIFs of the rope cloth as the character moves, choosing a mode
 * from the command line. Every mode advances the body at a fixed 1/60 s step. The pose goes into a
 * StretchStats, which steps the RopeSim against it, rebuilds the SurfaceMesh and adds up stretch
 * and penetration. At chosen moments renderView draws the current state. It builds a Camera and a
 * Rasterizer, draws ground tiles, rig boxes and shaded cloth triangles into one shared depth
 * buffer, outlines depth jumps, then adds text with Graphics2D. renderClip shows four camera
 * angles across ten sampled frames, renderLineup shows every preset in one three-quarter view, and
 * renderGif shows a scripted sprint-jump-land run.
 */
package org.example.cloth;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.example.cloth.HeroProfile.Fabric;
import org.example.cloth.HeroProfile.Trim;
import org.example.cloth.PlayerAnimations.MoveKind;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Renders contact sheets, four-hero lineups and locomotion GIFs of the
 * simulated cloth.  Every frame the pose is driven by
 * {@link PlayerAnimations}, the cape is stepped by {@link RopeSim}, and the
 * drawn cloth is the surface mesh rebuilt from it ({@link SurfaceMesh}).
 * Stretch and body penetration are measured while rendering and printed on
 * the sheets.
 *
 * <p>Rendered with a small software rasteriser.  Run
 * {@code ClothSheet <outDir>} for the animation sheets,
 * {@code ClothSheet --lineup <outDir>} for the four-hero comparison,
 * {@code ClothSheet --gif <outDir>} for the locomotion GIFs.
 */
public final class ClothSheet {

    /** The default set of moves. */
    static final MoveKind[] moves = {
        MoveKind.IDLE, MoveKind.RUN, MoveKind.SPRINT, MoveKind.STRAFE_RIGHT,
        MoveKind.BACKPEDAL, MoveKind.JUMP, MoveKind.RUN_JUMP_DOUBLE, MoveKind.FALL,
        MoveKind.SLIDE, MoveKind.DASH, MoveKind.HOOK_SWING, MoveKind.GROUND_POUND,
        MoveKind.DEATH, MoveKind.START_STOP, MoveKind.SHARP_TURN,
        MoveKind.CROUCH_WALK, MoveKind.TUMBLE, MoveKind.STAIRS_DOWN, MoveKind.HOOK_RELEASE,
    };

    /** Frames sampled per clip, one per column. */
    private static final int F = 10;

    /** Column stride, cell height, header height and left margin of a contact sheet. */
    private static final int CELL_W = 236, CELL_H = 280, TOP = 34, LEFT = 8;
    /** Pixels per metre. */
    private static final float SCALE = 84f;

    /** A camera angle: azimuth and elevation in degrees. */
    enum CameraView {
        /**
         * Azimuth 0 at zero elevation puts the camera on the +Z side of the subject, looking down
         * -Z.
         */
        SIDE(0, 0),
        /**
         * Azimuth -90 puts the camera on the -X side of the subject, looking toward +X.
         */
        BACK(-90, 0),
        /**
         * Azimuth +90 puts the camera on the +X side of the subject, looking toward -X.
         */
        FRONT(+90, 0),
        /**
         * With azimuth -140 and elevation 18 the outward direction is about (-0.61, 0.31, -0.73),
         * so the camera sits behind, to one side and above; positive elevation also moves the
         * screen centre 10 px down in Camera.
         */
        THREE_Q(-140, 18);
        /**
         * Both angles are in degrees and are turned into radians only in the Camera constructor.
         */
        final float az, el;
        CameraView(float az, float el) {
            this.az = az;
            this.el = el;
        }
    }

    /** Penetration depth, in metres, above which a frame counts as clipping. */
    private static final float CLIP_EPSILON = 0.01f;
    /**
     * The fixed step is one 60 Hz frame; clip durations become step counts by dividing by it, so a
     * 2 s clip gives 120 steps.
     */
    private static final float DT = 1 / 60f;
    /** Passed to the rope solver together with the camera target. */
    static final Vector3f cameraOffset = new Vector3f(0.4F, 0.0F, 2.2F);

    /**
     * Exits with status 2 when no arguments are given; any other bad argument ends the run with
     * the exception that is thrown.
     */
    public static void main(String[] args) throws IOException {
        // The drawing is pure Graphics2D, so no display is needed.
        System.setProperty("java.awt.headless", "true");
        if (args.length == 0) {
            System.out.println("usage: ClothSheet <outDir> [hero ...] [MOVE ...]"
                + " | --gif <outDir> [hero ...] | --lineup <outDir>");
            System.exit(2);
        }
        // Only an exact first argument of --gif or --lineup switches mode, and then the output
        // directory is read from the second argument instead of the first.
        boolean gif = args[0].equals("--gif");
        boolean lineup = args[0].equals("--lineup");
        int start = (gif || lineup) ? 1 : 0;
        // With a mode flag but no directory, args[1] does not exist and this throws
        // ArrayIndexOutOfBoundsException.
        File out = new File(args[start]);
        // Creates any missing parent directories as well; an existing directory is left as it is.
        out.mkdirs();

        // Everything after the output directory names a hero preset or, failing
        // that, a move by its enum constant; anything else is an error.
        List<HeroProfile> chosen = new ArrayList<>();
        List<MoveKind> chosenMoves = new ArrayList<>();
        // Hero presets are looked up first, so a word that names both a preset and a move counts
        // as a hero. An unknown word makes MoveKind.valueOf throw IllegalArgumentException;
        // upper-casing with Locale.ROOT lets "run" match RUN under any default locale.
        for (int i = start + 1; i < args.length; i++) {
            HeroProfile by = HeroProfile.findPreset(args[i]);
            if (by != null) chosen.add(by);
            else chosenMoves.add(MoveKind.valueOf(args[i].toUpperCase(Locale.ROOT)));
        }
        // When no hero is named, every preset is used, copied into a mutable list.
        List<HeroProfile> heroes = chosen.isEmpty()
                ? new ArrayList<>(List.of(HeroProfile.allPresets()))
                : chosen;
        // When no move is named, the default moves array is used.
        List<MoveKind> chosenOnly = chosenMoves.isEmpty()
                ? new ArrayList<>(List.of(moves))
                : chosenMoves;

        // GIF mode ignores any move names, because renderGif scripts its own motion.
        if (gif) {
            for (HeroProfile hero : heroes) renderGif(hero, out);
            return;
        }

        // Lineup mode ignores hero names, because renderLineup always takes every preset.
        if (lineup) {
            // Every hero side by side, one sheet per move.
            for (MoveKind move : chosenOnly) {
                // The number is the ordinal plus one, padded to two digits, so a constant at
                // ordinal 4 gives lineup_05_<name>.png and sheets sort in enum order.
                File outFile = new File(out, String.format(Locale.ROOT, "lineup_%02d_%s.png",
                        move.ordinal() + 1, move.name().toLowerCase(Locale.ROOT)));
                renderLineup(move, outFile);
                System.out.println("wrote " + outFile);
            }
            return;
        }

        // The default mode writes one sheet for each hero and move pair, hero outermost.
        for (HeroProfile hero : heroes) {
            for (MoveKind move : chosenOnly) {
                // The lower-cased hero name comes first, so a hero's sheets group together, for
                // example <hero>_05_<move>.png.
                File outFile = new File(out, String.format(Locale.ROOT, "%s_%02d_%s.png",
                        hero.name.toLowerCase(Locale.ROOT), move.ordinal() + 1,
                        move.name().toLowerCase(Locale.ROOT)));
                String summary = renderClip(hero, move, outFile);
                System.out.println("wrote " + outFile + "  " + summary);
            }
        }
    }

    /** Stretch gathered across every frame of a clip. */
    static final class StretchStats {
        /**
         * Supplies the rope parameters here and the shading parameters when drawn.
         */
        final HeroProfile hero;
        /**
         * Owned by this object: controllers write the pose into it, and update reads rigPose and
         * camera.target from it.
         */
        final Pose actor = new Pose();
        /**
         * Built from the hero; its frame count feeds the resets figure in describe.
         */
        final RopeSim rig;
        /**
         * Rebuilt from rig after every step; renderView draws its vertices and compenetration
         * measures them.
         */
        final SurfaceMesh solver;
        /**
         * peakX starts at 1 so that describe reports 0 % when no frame is stretched more. Stretch
         * values are ratios, where 1 means no stretch and 1.05 prints as 5.0 %.
         */
        float peakX = 1, peakDepth, sumZ, sumY;
        /**
         * deepFrames counts the frames whose deepest penetration exceeds CLIP_EPSILON; frames
         * counts every call to update.
         */
        int deepFrames, frames;
        /**
         * Scratch array reused on every frame to receive the three stretch figures.
         */
        final float[] sample = new float[3];

        StretchStats(HeroProfile hero) {
            this.hero = hero;
            rig = new RopeSim(hero);
            solver = new SurfaceMesh(rig, 3);
        }

        /**
         * Step the cloth against the current pose, rebuild its surface, and
         * accumulate the stretch and body penetration of this frame.
         */
        void update(SurfaceProbe terrain) {
            // The rope must be stepped before rebuild, or the mesh and the measurements would lag
            // one frame behind the pose.
            rig.simulate(DT, actor.rigPose, terrain, actor.camera.target,
                    ClothSheet.cameraOffset);
            // compenetration reads solver.vertices, so the rebuild has to come first.
            solver.rebuild();
            frames++;
            // sample[0] is kept as a running maximum; sample[1] and sample[2] are summed and
            // averaged in describe.
            rig.getStretchStats(sample);
            peakX = Math.max(peakX, sample[0]);
            sumY += sample[1];
            sumZ += sample[2];
            // A depth of up to 1 cm is still recorded as peakDepth but does not count as a
            // clipping frame.
            float depth = compenetration(actor.rigPose, solver);
            if (depth > CLIP_EPSILON) deepFrames++;
            peakDepth = Math.max(peakDepth, depth);
        }

        /**
         * Math.max(1, frames) avoids a division by zero before the first update. For example, sumZ
         * of 121.2 over 120 frames gives a mean of 1.01, printed as 1.0 %. The second and third
         * figures are averages of sample[2] and sample[1], and the last one is the rig frame count
         * minus one.
         */
        String describe() {
            return String.format(Locale.ROOT,
                    "stretch max %.1f %% (p95 %.1f %%, mean %.1f %%), surface in the body %d/%d frames (deepest %.1f cm), resets %d",
                    (peakX - 1) * 100, (sumZ / Math.max(1, frames) - 1) * 100,
                    (sumY / Math.max(1, frames) - 1) * 100,
                    deepFrames, frames, peakDepth * 100, rig.getFrameCount() - 1);
        }
    }

    /**
     * The depth, in metres, of the deepest surface vertex inside any body box;
     * 0 when no vertex is inside.
     */
    static float compenetration(RigPose pose, SurfaceMesh c) {
        // Starts at 0, and a vertex outside a box has a negative depth, so only real penetration
        // can raise the result.
        float deepest = 0;
        Vector3f centre = new Vector3f();
        Vector3f local = new Vector3f();
        Quaternionf inv = new Quaternionf();
        Rig rig = pose.rig;
        // Every collider box is tested against every surface vertex, so the cost is boxes times
        // vertices.
        for (int b = 0; b < rig.boxes.length; b++) {
            if (!isCollider(pose, b)) continue;
            Rig.Box box = rig.boxes[b];
            // Half extents, because the inside test compares the absolute local offset on each
            // axis with half the box size.
            float hw = box.size.x() * 0.5f, hh = box.size.y() * 0.5f, hd = box.size.z() * 0.5f;
            // transformBox writes the world centre into centre and the rotation into inv.
            // Conjugating that unit quaternion inverts it, so world offsets can be rotated into
            // box space.
            pose.transformBox(b, centre, inv);
            inv.conjugate();
            // Only the first surfaceVertexCount vertices are surface vertices. Each vertex takes
            // 14 floats, with the position at offsets 0 to 2.
            for (int s = 0; s < c.surfaceVertexCount; s++) {
                int o = s * 14;
                local.set(c.vertices[o], c.vertices[o + 1], c.vertices[o + 2]).sub(centre);
                inv.transform(local);
                // How far inside the nearest face of the box this vertex sits.
                float depth = Math.min(hw - Math.abs(local.x),
                        Math.min(hh - Math.abs(local.y), hd - Math.abs(local.z)));
                deepest = Math.max(deepest, depth);
            }
        }
        return deepest;
    }

    /** Whether a box counts as body for the penetration measure. */
    static boolean isCollider(RigPose pose, int b) {
        // Boxes that are inactive in this pose never count as body.
        if (!pose.isBoxActive(b, false)) return false;
        Rig.Box box = pose.rig.boxes[b];
        // Hidden boxes are not drawn by drawPose either, so they are left out here too.
        if (HeroProfile.isHidden(box)) return false;
        int bone = box.boneIndex;
        // Boxes on the weapon, pump and shield bones are excluded, so cloth passing through held
        // gear is not counted.
        if (bone == PlayerRig.BONE_WEAPON || bone == PlayerRig.BONE_PUMP
                || bone == PlayerRig.BONE_SHIELD) return false;
        String n = box.name;
        // Boxes whose name starts with braid or strap are excluded as well.
        return !n.startsWith("braid") && !n.startsWith("strap");
    }

    /** Render one clip's contact sheet; returns the stretch summary. */
    static String renderClip(HeroProfile hero, MoveKind move, File out) throws IOException {
        // Only one hero is drawn on the sheet, so the stats list passed to renderView has a single
        // entry.
        StretchStats stats = new StretchStats(hero);
        // The controller writes each new pose into stats.actor, which the cloth steps against.
        PlayerAnimations.PoseController c = new PlayerAnimations.PoseController(move, stats.actor);

        // Each camera view is one row of the sheet, in enum order.
        CameraView[] views = CameraView.values();
        // With 10 frames this gives 16 + 236 × 10 = 2376 px across and 34 + 4 × 284 + 8 = 1178 px
        // down.
        int W = LEFT * 2 + CELL_W * F;
        int H = TOP + views.length * (CELL_H + 4) + 8;
        BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = antialiasedGraphics(img);
        // The background shows through the 4 px gaps between cells and in any column that is never
        // reached.
        g.setColor(new Color(0xF4F1EA));
        g.fillRect(0, 0, W, H);

        int col = 0;
        // Steps the whole clip, even past move.to, so the summary covers every frame.
        int total = Math.round(move.duration / DT);
        for (int i = 0; i < total; i++) {
            c.update(DT);
            stats.update(c.stance);
            // Spreads the F sample times evenly from move.from to move.to. For example, from 0.2
            // to 2.0 puts column 3 at 0.2 + 1.8 × 3 / 9 = 0.8 s.
            float due = move.from + (move.to - move.from) * col / (float) (F - 1);
            // The 1e-4 slack stops rounding in elapsed from missing a due time by a hair. At most
            // one column is drawn per step.
            if (col < F && c.elapsed + 1e-4f >= due) {
                int y = TOP;
                for (CameraView view : views) {
                    // The cell is 4 px narrower than the stride, which leaves a gap; the view name
                    // is written only in the first column.
                    BufferedImage cell = renderView(view, CELL_W - 4, CELL_H, List.of(stats),
                            stats.actor.rigPose.worldPositions[PlayerRig.BONE_PELVIS],
                            c.elapsed, col == 0);
                    g.drawImage(cell, LEFT + col * CELL_W, y, null);
                    y += CELL_H + 4;
                }
                col++;
            }
        }
        // Computed after the loop, so the figures cover the whole clip and not only the sampled
        // frames.
        String summary = stats.describe();
        g.setColor(new Color(0x222222));
        g.setFont(new Font("SansSerif", Font.BOLD, 15));
        // The title baseline at 18 and the summary baseline at 31 both fit inside the 34 px
        // header.
        g.drawString(String.format(Locale.ROOT, "%s  -  %02d %s  -  %s",
                hero.name, move.ordinal() + 1, move.name(), move.title), LEFT, 18);
        g.setFont(new Font("SansSerif", Font.PLAIN, 12));
        g.drawString(summary, LEFT, 31);
        g.dispose();
        // Writes a PNG and overwrites any file with the same name.
        ImageIO.write(img, "png", out);
        return summary;
    }

    /** All hero presets performing one move, one row per hero. */
    static void renderLineup(MoveKind move, File out) throws IOException {
        // Each preset gets its own stats and controller, so their cloth states never mix.
        HeroProfile[] all = HeroProfile.allPresets();
        StretchStats[] stats = new StretchStats[all.length];
        PlayerAnimations.PoseController[] controllers = new PlayerAnimations.PoseController[all.length];
        for (int h = 0; h < all.length; h++) {
            stats[h] = new StretchStats(all[h]);
            controllers[h] = new PlayerAnimations.PoseController(move, stats[h].actor);
        }
        // 4 px narrower than CELL_W, which leaves the same gap as on the clip sheets.
        int cellW = 232;
        int W = 2 * LEFT + F * CELL_W;
        // One row per preset instead of one row per view.
        int H = TOP + all.length * (CELL_H + 4) + 8;
        BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = antialiasedGraphics(img);
        g.setColor(new Color(0xF4F1EA));
        g.fillRect(0, 0, W, H);
        int col = 0;
        int total = Math.round(move.duration / DT);
        // All heroes are stepped before anything is drawn, so every cell in a column shows the
        // same simulated time.
        for (int i = 0; i < total; i++) {
            for (int h = 0; h < all.length; h++) {
                controllers[h].update(DT);
                stats[h].update(controllers[h].stance);
            }
            float due = move.from + (move.to - move.from) * col / (float) (F - 1);
            // Columns are timed by the first hero's clock; every controller starts on the same
            // move and gets the same DT.
            if (col < F && controllers[0].elapsed + 1e-4f >= due) {
                for (int h = 0; h < all.length; h++) {
                    Vector3f pelvis = stats[h].actor.rigPose.worldPositions[PlayerRig.BONE_PELVIS];
                    BufferedImage cell = renderView(CameraView.THREE_Q, cellW, CELL_H,
                            List.of(stats[h]), pelvis, controllers[h].elapsed, false);
                    g.drawImage(cell, LEFT + col * CELL_W, TOP + h * (CELL_H + 4), null);
                }
                col++;
            }
        }
        g.setColor(new Color(0x222222));
        g.setFont(new Font("SansSerif", Font.BOLD, 15));
        g.drawString(String.format(Locale.ROOT, "%02d %s  -  %s  (Brokk, Hilda, Ulf, Sigrun)",
                move.ordinal() + 1, move.name(), move.title), LEFT, 18);
        g.setFont(new Font("SansSerif", Font.PLAIN, 12));
        StringBuilder line = new StringBuilder();
        // For each hero: peak stretch as a percentage and the number of frames over the clipping
        // threshold.
        for (StretchStats st : stats)
            line.append(st.hero.name).append(": ")
                .append(String.format(Locale.ROOT, "%.1f%% / %d clip   ", (st.peakX - 1) * 100, st.deepFrames));
        g.drawString(line.toString(), LEFT, 31);
        g.dispose();
        ImageIO.write(img, "png", out);
    }

    /**
     * Drives the body directly instead of through a clip, and writes a PNG strip and a GIF of the
     * same run.
     */
    static void renderGif(HeroProfile hero, File folder) throws IOException {
        // The body is driven directly and the camera state follows it.
        StretchStats stats = new StretchStats(hero);
        // The movement state is passed to the pose through this camera state, which is refreshed
        // from root after every step.
        Pose.CameraPose camera = stats.actor.camera;
        PlayerAnimations.BodyState root = new PlayerAnimations.BodyState();
        // Starts at rest, 40 m along -X.
        root.pos.set(-40, 0, 0);
        root.vel.set(0, 0, 0);
        camera.yaw = (float) (Math.PI / 2);
        camera.position.set(root.pos);
        // The target holds the root velocity, and StretchStats.update hands this target to the
        // rope solver.
        camera.target.set(root.vel);
        camera.grounded = true;
        // Places the pose on the terrain before the first step, so the cloth does not start from
        // an unplaced body.
        stats.actor.place(TerrainProbe.INSTANCE);

        // Sprint, jump, land, and keep running.
        float t = 0, end = 3.2f;
        // Keeps every second step, which gives about 96 frames for the GIF and the strip.
        int every = 2;
        // With about 96 frames and 12 columns the strip has 8 rows.
        int columns = 12;
        int cellW = 170, cellH = 250;
        List<BufferedImage> gif = new ArrayList<>();
        List<BufferedImage> sheet = new ArrayList<>();
        int frame = 0;
        boolean launched = false;
        while (t < end) {
            // Until 1.9 s the body is pushed toward 13.5 at rate 200, and after that toward 0 at
            // the gentler rate 95, so it runs on before stopping.
            if (t < 1.9f) root.approach(13.5f, 0f, 200f, DT);
            else root.approach(0f, 0f, 95f, DT);   // run on after landing, then stop

            // The launched flag lets the jump fire only once, on the first step at or after 0.9 s.
            if (!launched && t >= 0.9f) {
                root.launch(11f);
                camera.launched = true;
                launched = true;
            }
            root.step(DT);
            // The landing and its impact are passed to the camera state on the step they happen.
            if (root.landed) {
                camera.landed = true;
                camera.landImpact = root.landImpact;
            }
            // The camera state is copied after root.step, so the pose update below sees this
            // step's movement.
            camera.position.set(root.pos);
            camera.target.set(root.vel);
            camera.grounded = root.grounded;
            // The pose must be updated before the cloth is stepped against it, because
            // StretchStats.update reads rigPose.
            stats.actor.update(DT, TerrainProbe.INSTANCE);
            stats.update(TerrainProbe.INSTANCE);
            t += DT;

            // The post-increment keeps steps 0, 2, 4 and so on, so the first step is captured.
            if (frame++ % every != 0) continue;
            Vector3f pelvis = stats.actor.rigPose.worldPositions[PlayerRig.BONE_PELVIS];
            // Two 236 × 280 views are placed side by side in a 472 px frame, side view on the
            // left.
            BufferedImage outSide = renderView(CameraView.SIDE, 236, 280, List.of(stats), pelvis, t, false);
            BufferedImage out3q = renderView(CameraView.THREE_Q, 236, 280, List.of(stats), pelvis, t, false);
            BufferedImage combined = new BufferedImage(472, 280, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = antialiasedGraphics(combined);
            g.drawImage(outSide, 0, 0, null);
            g.drawImage(out3q, 236, 0, null);
            g.setColor(new Color(0x222222));
            g.setFont(new Font("SansSerif", Font.BOLD, 13));
            // x = 412 puts the name near the right edge of the three-quarter view.
            g.drawString(hero.name, 412, 16);
            g.dispose();
            gif.add(combined);
            // A smaller side view of the same moment is kept for the strip.
            sheet.add(renderView(CameraView.SIDE, cellW, cellH, List.of(stats), pelvis, t, false));
        }

        // The same movement as a contact sheet, time left to right.
        int rowsN = (sheet.size() + columns - 1) / columns;
        BufferedImage grid = new BufferedImage(columns * cellW, TOP + rowsN * cellH,
                BufferedImage.TYPE_INT_RGB);
        Graphics2D g = antialiasedGraphics(grid);
        g.setColor(new Color(0xF4F1EA));
        g.fillRect(0, 0, grid.getWidth(), grid.getHeight());
        g.setColor(Color.DARK_GRAY);
        g.setFont(new Font("SansSerif", Font.BOLD, 15));
        g.drawString(hero.name + "  -  sprint, jump, land, run on, stop  (every "
                + every + " frames at 60 fps)   " + stats.describe(), 6, 20);
        for (int i = 0; i < sheet.size(); i++)
            g.drawImage(sheet.get(i), (i % columns) * cellW, TOP + (i / columns) * cellH, null);
        g.dispose();
        String tag = hero.name.toLowerCase(Locale.ROOT);
        ImageIO.write(grid, "png", new File(folder, "strip_" + tag + ".png"));
        // Two steps at 60 fps is 2 × 100 / 60 = 3.33, rounded to 3 and never below 2.
        PoseSheet.writeGif(gif, Math.max(2, Math.round(every * 100 / 60f)), new File(folder, "gif_" + tag + ".gif"));
        System.out.println("wrote " + new File(folder, "gif_" + tag + ".gif")
                + " (" + gif.size() + " frames)  " + stats.describe());
    }

    /**
     * The antialiasing hint affects only Graphics2D drawing such as text and image copies; the
     * Rasterizer writes its pixels directly.
     */
    private static Graphics2D antialiasedGraphics(BufferedImage img) {
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        return g;
    }

    // -------------------------------------------------------------- render

    /** A camera looking at the character from a chosen angle. */
    static final class Camera {
        /**
         * An orthonormal basis with no perspective divide, so the projection is orthographic and
         * distance does not change screen size.
         */
        final Vector3f right = new Vector3f(), up = new Vector3f(), forward = new Vector3f();
        final Vector3f eye = new Vector3f();
        /**
         * halfWidth and originY are the screen position of the eye point.
         */
        float halfWidth, originY;

        Camera(CameraView view, Vector3f pivot, float floor, int w, int h) {
            // The outward direction has unit length, because the sine and cosine terms make x² +
            // y² + z² equal 1.
            double az = Math.toRadians(view.az), el = Math.toRadians(view.el);
            // Direction FROM the subject out to the camera.
            Vector3f out = new Vector3f((float) (Math.sin(az) * Math.cos(el)),
                    (float) Math.sin(el), (float) (Math.cos(az) * Math.cos(el)));
            // forward points from the camera toward the subject; depth and back-face tests use it.
            forward.set(out).negate();
            // The cross product with world up is zero at an elevation of ±90, which the normalize
            // step cannot recover from; the defined views reach at most 18 degrees.
            right.set(forward).cross(0, 1, 0).normalize();
            // up is perpendicular to both right and forward, so the three axes stay orthonormal.
            up.set(right).cross(forward).normalize();
            eye.set(pivot);
            // Aim near the pivot when high above the floor, else at a fixed height over it.
            eye.y = pivot.y - floor > 1.7f ? pivot.y - 0.10f : floor + 0.95f;
            halfWidth = w / 2f;
            // Raised views move the screen centre 10 px down.
            originY = h / 2f + (view.el > 0 ? 10 : 0);
        }

        float projectX(float x, float y, float z) {
            float dx = x - eye.x, dy = y - eye.y, dz = z - eye.z;
            // At 84 px per metre, a point 1 m to the right of the eye lands 84 px right of centre.
            return halfWidth + (dx * right.x + dy * right.y + dz * right.z) * SCALE;
        }

        float projectY(float x, float y, float z) {
            float dx = x - eye.x, dy = y - eye.y, dz = z - eye.z;
            // Screen y grows downward, so height above the eye is subtracted.
            return originY - (dx * up.x + dy * up.y + dz * up.z) * SCALE;
        }

        float depthOf(float x, float y, float z) {
            float dx = x - eye.x, dy = y - eye.y, dz = z - eye.z;
            // Larger values are farther along the view direction; the depth test keeps the
            // smallest.
            return dx * forward.x + dy * forward.y + dz * forward.z;
        }
    }

    /** Direction of the key light. */
    private static final Vector3f LIGHT =
            new Vector3f(0.35f, 0.85f, 0.4f).normalize();

    /** Draw one view of every {@link StretchStats} at once. */
    static BufferedImage renderView(CameraView view, int w, int h,
            List<StretchStats> stats, Vector3f pivot, float time, boolean caption) {
        // The terrain height under the pivot decides how the camera frames the view.
        float floor = TerrainProbe.heightAt(pivot.x, pivot.z);
        Camera cam = new Camera(view, pivot, floor, w, h);
        // Ground, body and cloth share one depth buffer.
        Rasterizer raster = new Rasterizer(w, h);
        // Setting the depth to Float.MAX_VALUE lets the first fragment at each pixel pass the
        // depth test.
        raster.clear(0xDFE9F3);
        // The depth test settles visibility whatever the draw order; cloth pixels that are cut
        // away leave the ground or body behind them showing.
        drawGround(raster, cam, pivot);
        // All entries draw into one buffer, so several characters would hide each other correctly.
        for (StretchStats entry : stats) {
            drawPose(raster, cam, entry.actor.rigPose, entry.hero);
            drawMesh(raster, cam, entry.solver, entry.hero);
        }
        // Darken pixels at depth discontinuities to outline the shapes.
        raster.softenEdges();
        BufferedImage img = raster.toImage();
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x333333));
        g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 11));
        g.drawString(String.format(Locale.ROOT, "t=%.2f", time), 4, 13);
        // Underscores become spaces, so THREE_Q is written as "three q".
        if (caption) g.drawString(view.name().toLowerCase(Locale.ROOT).replace('_', ' '),
                w - 60, 13);
        g.setColor(new Color(0x9AA4AE));
        g.drawRect(0, 0, w - 1, h - 1);
        g.dispose();
        return img;
    }

    private static void drawGround(Rasterizer raster, Camera cam, Vector3f pivot) {
        // Tiles of 0.5 m, with 9 tiles each way, give 19 × 19 = 361 tiles centred on the pivot's
        // tile.
        float cell = 0.5f;
        int span = 9;
        // floor rounds negative coordinates down, so x = -0.2 falls in tile -1 and not tile 0.
        int cx = (int) Math.floor(pivot.x / cell);
        int cz = (int) Math.floor(pivot.z / cell);
        for (int gx = cx - span; gx <= cx + span; gx++) {
            for (int gz = cz - span; gz <= cz + span; gz++) {
                float x0 = gx * cell, z0 = gz * cell, x1 = x0 + cell, z1 = z0 + cell;
                // Each tile is raised to the terrain height at its centre.
                float top = TerrainProbe.heightAt(x0 + cell * 0.5f, z0 + cell * 0.5f);
                // Each tile box reaches down to y = -2, so its sides fill the steps between tiles
                // of different height.
                float depth = -2f;
                // The parity check also works for negative indices, because -3 & 1 is 1 in two's
                // complement.
                boolean light = ((gx + gz) & 1) == 0;
                drawCell(raster, cam, x0, depth, z0, x1, top, z1,
                        light ? 0x9CC46A : 0x8FB95E, light ? 0xB39A74 : 0xA58D68);
            }
        }
    }

    /** One floor tile as a box: lit top, shaded sides. */
    private static void drawCell(Rasterizer raster, Camera cam,
            float x0, float y0, float z0, float x1, float y1, float z1,
            int top, int side) {
        // Corner index bits choose the extremes: 4 for x, 2 for y and 1 for z, so corner 6 is (x1,
        // y1, z0).
        float[][] v = new float[8][];
        for (int i = 0; i < 8; i++)
            v[i] = new float[]{ (i & 4) != 0 ? x1 : x0, (i & 2) != 0 ? y1 : y0,
                    (i & 1) != 0 ? z1 : z0 };
        // Faces whose normal does not point toward the camera are skipped, which is enough for a
        // convex box.
        for (int f = 0; f < 6; f++) {
            float nx = NORMALS[f][0], ny = NORMALS[f][1], nz = NORMALS[f][2];
            if (nx * cam.forward.x + ny * cam.forward.y + nz * cam.forward.z >= -1e-4f) continue;
            // Brightness runs from 0.62 for faces turned from the light to 1.0 for a face toward
            // it.
            float lit = 0.62f + 0.38f * Math.max(0, nx * LIGHT.x + ny * LIGHT.y + nz * LIGHT.z);
            // Only the upward face takes the top colour; the other faces use the side colour.
            int col = tint(ny > 0.5f ? top : side, lit);
            int[] quad = FACES[f];
            // Each quad is split along its quad[0] to quad[2] diagonal.
            raster.fillTriangle(cam, v[quad[0]], v[quad[1]], v[quad[2]], col);
            raster.fillTriangle(cam, v[quad[0]], v[quad[2]], v[quad[3]], col);
        }
    }

    /**
     * Each row lists the four corners of one face in order around its edge, matching NORMALS by
     * row; for example row 3 holds the corners with the y bit set, the top face.
     */
    private static final int[][] FACES = {{0, 1, 3, 2}, {4, 6, 7, 5}, {0, 4, 5, 1},
            {2, 3, 7, 6}, {0, 2, 6, 4}, {1, 5, 7, 3}};
    private static final float[][] NORMALS = {{-1, 0, 0}, {1, 0, 0}, {0, -1, 0},
            {0, 1, 0}, {0, 0, -1}, {0, 0, 1}};

    /**
     * The shared rig's boxes come first, then the hero's extra boxes; the depth buffer sorts out
     * overlaps.
     */
    private static void drawPose(Rasterizer raster, Camera cam, RigPose pose,
                                 HeroProfile stats) {
        RigPose p = pose;
        Vector3f c = new Vector3f();
        Quaternionf q = new Quaternionf();
        Rig rig = p.rig;
        for (int b = 0; b < rig.boxes.length; b++) {
            // The same active and hidden checks as isCollider, so what is drawn and what is
            // measured agree, apart from the gear and braid exclusions.
            if (!p.isBoxActive(b, false)) continue;
            Rig.Box box = rig.boxes[b];
            if (HeroProfile.isHidden(box)) continue;
            // c and q are reused for every box and overwritten on each call.
            p.transformBox(b, c, q);
            // glow switches the lighting to a fixed brightness in drawBox.
            drawBox(raster, cam, c, q, box.size.x(), box.size.y(), box.size.z(),
                    ClothSheet.partColor(box), box.glow > 0);
        }
        // The hero's extra boxes beyond the shared rig.
        for (int e = 0; e < stats.getExtraBoneCount(); e++) {
            Rig.Box wb = stats.getExtraBone(e);
            // poseExtraBone writes this extra box's world centre and rotation into c and q.
            stats.poseExtraBone(p, e, c, q);
            drawBox(raster, cam, c, q, wb.size.x(), wb.size.y(), wb.size.z(),
                    wb.color, wb.glow > 0);
        }
    }

    private static void drawBox(Rasterizer raster, Camera cam, Vector3f centre,
            Quaternionf rot, float sx, float sy, float sz, int colour, boolean glow) {
        // Corners use the same bit layout as drawCell, so FACES and NORMALS apply unchanged.
        float[][] v = new float[8][3];
        Vector3f c = new Vector3f();
        Vector3f n = new Vector3f();
        for (int i = 0; i < 8; i++) {
            // Each corner is rotated into the box's orientation and then moved to its centre.
            rot.transform(c.set((i & 4) != 0 ? 0.5f * sx : -0.5f * sx,
                    (i & 2) != 0 ? 0.5f * sy : -0.5f * sy,
                    (i & 1) != 0 ? 0.5f * sz : -0.5f * sz)).add(centre);
            v[i][0] = c.x;
            v[i][1] = c.y;
            v[i][2] = c.z;
        }
        for (int f = 0; f < 6; f++) {
            // The face normal is rotated with the box before the back-face test.
            rot.transform(n.set(NORMALS[f][0], NORMALS[f][1], NORMALS[f][2]));
            if (n.dot(cam.forward) >= -1e-4f) continue;
            // Glowing boxes get 1.1, above full brightness; tint clamps each channel at 255. Other
            // boxes range from 0.6 to 1.05.
            float lit = glow ? 1.1f : 0.6f + 0.45f * Math.max(0, n.dot(LIGHT));
            int col = tint(colour, lit);
            int[] quad = FACES[f];
            raster.fillTriangle(cam, v[quad[0]], v[quad[1]], v[quad[2]], col);
            raster.fillTriangle(cam, v[quad[0]], v[quad[2]], v[quad[3]], col);
        }
    }

    /** Draw the simulated surface mesh: the real deformed cloth. */
    private static void drawMesh(Rasterizer raster, Camera cam, SurfaceMesh c,
                                 HeroProfile stats) {
        // Each vertex takes 14 floats, read by fillShadedTriangle at fixed offsets.
        float[] verts = c.vertices;
        int[] indices = c.indices;
        // A new Shading per draw converts the hero colours to linear once, not once per pixel.
        Shading shade = new Shading(stats, c.source);
        // Indices come in triplets and are multiplied by 14 to get float offsets.
        for (int i = 0; i < indices.length; i += 3) {
            int a = indices[i] * 14, b = indices[i + 1] * 14, d = indices[i + 2] * 14;
            raster.fillShadedTriangle(cam, verts, a, b, d, shade);
        }
    }

    /**
     * @return the packed RGB colour of a body part before lighting: its own
     *         colour, multiplied by the base colour of its first texture token
     *         if it has one.
     */
    static int partColor(Rig.Box box) {
        // Boxes without textures keep their plain colour.
        if (box.textures == null) return box.color;
        int m;
        // Only the first texture token picks the multiplier; an unknown token gives mid grey.
        switch (box.textures[0]) {
            case "gold"      -> m = 0xd9ad3c;
            case "brass"     -> m = 0xc8a04a;
            case "wood"      -> m = 0x8a5a33;
            case "steel"     -> m = 0xa3a9af;
            case "cloth"     -> m = 0xffffff;
            case "mech"      -> m = 0xb8944a;
            case "mech_dark" -> m = 0x50545a;
            case "gun"       -> m = 0x3a3d42;
            default          -> m = 0x909090;
        }
        // Channels are multiplied and divided by 255 with integer division: 217 × 128 / 255 gives
        // 108, and "cloth" (0xffffff) leaves the colour unchanged.
        return ((m >> 16 & 0xff) * (box.color >> 16 & 0xff) / 255) << 16
                | ((m >> 8 & 0xff) * (box.color >> 8 & 0xff) / 255) << 8
                | (m & 0xff) * (box.color & 0xff) / 255;
    }

    /**
     * Scales each channel and clamps at 255, so 0x808080 times 1.1 gives 141 per channel.
     */
    static int tint(int rgb, float s) {
        int r = Math.min(255, Math.round(((rgb >> 16) & 0xff) * s));
        int g = Math.min(255, Math.round(((rgb >> 8) & 0xff) * s));
        int b = Math.min(255, Math.round((rgb & 0xff) * s));
        return (r << 16) | (g << 8) | b;
    }

    /** Cloth shading for one hero; colours are held linear and written as sRGB. */
    static final class Shading {
        final HeroProfile hero;
        final RopeSim rig;
        /**
         * Kept as linear RGB. tintA comes from the cloth colour and is used on front faces, tintB
         * from the skin colour on back faces, tintC from the hair colour on trims, and tintD from
         * the accessory colour on the accent part.
         */
        final float[] tintA, tintB, tintC, tintD;

        Shading(HeroProfile hero, RopeSim rig) {
            this.hero = hero;
            this.rig = rig;
            tintA = toLinear(hero.clothColor);
            tintB = toLinear(hero.skinColor);
            tintC = toLinear(hero.hairColor);
            tintD = toLinear(hero.accessoryColor);
        }

        /**
         * Shade one cloth fragment; returns -1 where the cloth is cut away.
         * x and y are the cloth coordinates, across runs 0..1 over the width,
         * along runs from the neck (0) to the hem (1), and t above 0.5 marks
         * the accent part.
         */
        int shade(float nx, float ny, float nz, float x, float y, float across, float along, float t, boolean surface) {
            // pattern adds a tinted term that ignores lighting; it stays 0 except inside rune
            // strokes.
            float pattern = 0;
            // wear weights the squared light term; u and v scale the cloth coordinates by
            // trimDensity to repeat the fabric texture.
            float wear = 0.1f, u = x / hero.trimDensity, v = y / hero.trimDensity;
            float base;
            float[] tint;
            // The accent part skips the cut-outs and trims below.
            if (t > 0.5f) {
                Trim ornament = hero.accentTrimStyle;
                // FEATHERS uses texture 5 and FUR texture 3; any other style has no texture and a
                // flat base of 1.
                int accent = ornament == Trim.FEATHERS ? 5 : (ornament == Trim.FUR ? 3 : -1);
                float[] w = accent >= 0 ? ClothTextures.sample(accent, x / 0.22f, y / 0.22f) : null;
                // Doubling the red sample means a mid value of 0.5 gives a base of 1.
                base = w != null ? w[0] * 2f : 1f;
                tint = tintD;
                // A plain accent gets a stronger light term than the default 0.1.
                if (ornament == Trim.PLAIN) wear = 0.6f;
            } else {
                // The switch expression covers every fabric, so adding a constant without a case
                // here will not compile.
                int idx = switch (hero.fabric) {
                    case WOOL -> 0;
                    case LINEN -> 1;
                    case LEATHER -> 2;
                    case FUR -> 3;
                };
                base = ClothTextures.sample(idx, u, v)[0] * 2f;
                // surface is the front-facing flag, so back faces take tintB.
                tint = surface ? tintA : tintB;
                // A fur cape's back face uses texture 2 instead of the fur texture.
                if (!surface && hero.fabric == Fabric.FUR) base = ClothTextures.sample(2, u, v)[0] * 2f;

                // The cape width at this point along its length, from the rope; it turns across
                // into metres from the side.
                float width = rig.lengthAt(along);
                // For along = 0.8 and heightMeters = 1.2 this gives (1 - 0.8) × 1.2 = 0.24 m above
                // the hem.
                float heightFromHem = (1f - along) * hero.heightMeters;
                // For across = 0.1 and width = 0.6 this gives 0.1 × 0.6 = 0.06 m from the nearer
                // side.
                float edge = Math.min(across, 1f - across) * width;
                float heightFromNecktie = along * hero.heightMeters;

                // A positive bellySize enables the ragged cut; returning -1 makes the rasteriser
                // drop the pixel.
                if (hero.bellySize > 0f) {
                    float belly = ClothTextures.ripple(x);
                    // Cuts a wavy strip along the hem, its depth set by the ripple of x.
                    if (heightFromHem < hero.bellySize * belly) return -1;
                    // Cuts the sides the same way, but not in the top 3 % of the length near the
                    // neck.
                    if (edge < hero.bellySize * 0.6f * ClothTextures.ripple(y + 7.3f) && heightFromHem < hero.heightMeters * 0.97f) return -1;
                }

                // Trim bands are drawn only on front faces.
                if (surface && hero.trimStyle != Trim.NONE) {
                    float band = hero.trimWidth;
                    float dist2 = Float.MAX_VALUE;
                    float span = 0;
                    // ornamentCount bits enable the hem (1), the sides (2) and the neck (4); the
                    // nearest enabled edge wins and sets span to the coordinate that runs along
                    // it. With bits 3, a hem distance of 0.05 and a side distance of 0.02, the
                    // side band wins and span = y.
                    if ((hero.ornamentCount & 1) != 0 && heightFromHem < dist2) {
                        dist2 = heightFromHem;
                        span = x;
                    }
                    if ((hero.ornamentCount & 2) != 0 && edge < dist2) {
                        dist2 = edge;
                        span = y;
                    }
                    if ((hero.ornamentCount & 4) != 0 && heightFromNecktie < dist2) {
                        dist2 = heightFromNecktie;
                        span = x;
                    }
                    // edgeDist is 0 at the edge and 1 at the inner edge of the band.
                    if (dist2 < band) {
                        float edgeDist = dist2 / band;
                        switch (hero.trimStyle) {
                            case PLAIN -> tint = tintC;
                            case STITCH -> {
                                // A stitch counts as drawn where the sample's fourth channel
                                // exceeds 0.5; elsewhere the band keeps the cloth texture and
                                // tint.
                                float[] ah = ClothTextures.sample(4, span / 0.16f, edgeDist);
                                if (ah[3] > 0.5f) {
                                    tint = tintC;
                                    base = ah[0] * 2f;
                                }
                            }
                            case RUNES -> {
                                float[] ah = ClothTextures.sampleRunes(span / band, edgeDist);
                                // Outside the strokes the band is the cloth tint at half strength,
                                // and inside it is tintC plus the pattern term.
                                tint = ah[3] > 0.5f ? tintC : scaleRgb(tintA, 0.5f);
                                if (ah[3] > 0.5f) {
                                    base = ah[0] * 2f;
                                    pattern = hero.shoulderDrop;
                                }
                            }
                            case FEATHERS -> tint = tintC;
                            case FUR -> tint = tintC;
                            default -> {}
                        }
                    }
                }
            }

            // Back faces flip the normal, so they are lit from the side that faces the viewer.
            if (!surface) {
                nx = -nx;
                ny = -ny;
                nz = -nz;
            }
            float k = nx * LIGHT.x + ny * LIGHT.y + nz * LIGHT.z;
            // With k = 1 and wear 0.1 this gives 0.55 + 0.5 + 0.04 = 1.09; faces turned away still
            // keep 0.55.
            float diffuse = 0.55f + 0.5f * smoothstep(-0.15f, 0.35f, k) + wear * 0.4f * Math.max(0, k) * Math.max(0, k);
            float shade = diffuse * base;

            float r = tint[0] * shade + pattern * tint[0];
            float g = tint[1] * shade + pattern * tint[1];
            float b = tint[2] * shade + pattern * tint[2];
            // toSrgb clamps to 0 to 255, so a real colour is never negative and -1 stays free to
            // mean cut away.
            return (toSrgb(r) << 16) | (toSrgb(g) << 8) | toSrgb(b);
        }

        /**
         * Returns a new array, so tintA itself is not changed.
         */
        private static float[] scaleRgb(float[] rgb, float f) {
            return new float[]{rgb[0] * f, rgb[1] * f, rgb[2] * f};
        }
    }

    static float smoothstep(float a, float b, float x) {
        // Clamping keeps the result in 0 to 1; halfway between a and b gives 0.5.
        float t = Math.clamp((x - a) / (b - a), 0f, 1f);
        return t * t * (3 - 2 * t);
    }

    static float[] toLinear(int rgb) {
        // A gamma of 2.2 approximates sRGB decoding: 128 becomes about 0.22.
        float r = (float) Math.pow(((rgb >> 16) & 0xff) / 255.0, 2.2);
        float g = (float) Math.pow(((rgb >> 8) & 0xff) / 255.0, 2.2);
        float b = (float) Math.pow((rgb & 0xff) / 255.0, 2.2);
        return new float[]{r, g, b};
    }

    static int toSrgb(float c) {
        // Negative values are clamped before pow, and values above 1 clamp to 255 after rounding.
        float v = (float) Math.pow(Math.max(0, c), 1.0 / 2.2) * 255f;
        return Math.clamp(Math.round(v), 0, 255);
    }

    /** A depth-buffered software rasteriser for the mesh and the ground. */
    static final class Rasterizer {
        /**
         * colors holds packed RGB pixels row by row; depth holds one camera-space depth per pixel.
         */
        final int width, height;
        final int[] colors;
        final float[] depth;

        Rasterizer(int w, int h) {
            width = w;
            height = h;
            colors = new int[w * h];
            depth = new float[w * h];
        }

        void clear(int color) {
            Arrays.fill(colors, color);
            Arrays.fill(depth, Float.MAX_VALUE);
        }

        /**
         * Rasterise one world-space triangle in a flat colour, interpolating
         * depth barycentrically.
         */
        void fillTriangle(Camera camera, float[] x0v, float[] x1v, float[] x2v, int color) {
            float ax = camera.projectX(x0v[0], x0v[1], x0v[2]), ay = camera.projectY(x0v[0], x0v[1], x0v[2]), ad = camera.depthOf(x0v[0], x0v[1], x0v[2]);
            float bx = camera.projectX(x1v[0], x1v[1], x1v[2]), by = camera.projectY(x1v[0], x1v[1], x1v[2]), bd = camera.depthOf(x1v[0], x1v[1], x1v[2]);
            float cx = camera.projectX(x2v[0], x2v[1], x2v[2]), cy = camera.projectY(x2v[0], x2v[1], x2v[2]), cd = camera.depthOf(x2v[0], x2v[1], x2v[2]);
            // Twice the signed screen area; a near-zero area means a degenerate or edge-on
            // triangle, which is skipped.
            float area = (bx - ax) * (cy - ay) - (by - ay) * (cx - ax);
            if (Math.abs(area) < 1e-6f) return;
            // The bounding box is clipped to the image, so off-screen parts cost nothing and never
            // index out of range.
            int minX = Math.max(0, (int) Math.floor(Math.min(ax, Math.min(bx, cx))));
            int maxX = Math.min(width - 1, (int) Math.ceil(Math.max(ax, Math.max(bx, cx))));
            int minY = Math.max(0, (int) Math.floor(Math.min(ay, Math.min(by, cy))));
            int maxY = Math.min(height - 1, (int) Math.ceil(Math.max(ay, Math.max(by, cy))));
            for (int py = minY; py <= maxY; py++) {
                for (int px = minX; px <= maxX; px++) {
                    // Sampling at pixel centres means triangles sharing an edge do not both claim
                    // the same pixel as often.
                    float sx = px + 0.5f, sy = py + 0.5f;
                    // Dividing by the signed area cancels the winding, so both orientations give
                    // weights that sum to 1.
                    float w0 = ((bx - sx) * (cy - sy) - (by - sy) * (cx - sx)) / area;
                    float w1 = ((cx - sx) * (ay - sy) - (cy - sy) * (ax - sx)) / area;
                    float w2 = 1 - w0 - w1;
                    // A pixel exactly on an edge (weight 0) is still filled.
                    if (w0 < 0 || w1 < 0 || w2 < 0) continue;
                    // Linear interpolation of depth is exact, because the projection is
                    // orthographic.
                    float d = w0 * ad + w1 * bd + w2 * cd;
                    int i = py * width + px;
                    // On equal depth the pixel drawn first is kept.
                    if (d >= depth[i]) continue; // farther than what is drawn
                    depth[i] = d;
                    colors[i] = color;
                }
            }
        }

        /**
         * Write a shaded cloth triangle (the simulated surface mesh): project to
         * the screen, barycentrically interpolate normal and cloth coordinates,
         * then resolve to a packed colour through {@code source}.  Depth-tested
         * the same way as the solid geometry.
         */
        void fillShadedTriangle(Camera camera, float[] verts, int i0, int i1, int i2, Shading source) {
            float ax = camera.projectX(verts[i0], verts[i0 + 1], verts[i0 + 2]),
                    ay = camera.projectY(verts[i0], verts[i0 + 1], verts[i0 + 2]),
                    ad = camera.depthOf(verts[i0], verts[i0 + 1], verts[i0 + 2]);
            float bx = camera.projectX(verts[i1], verts[i1 + 1], verts[i1 + 2]),
                    by = camera.projectY(verts[i1], verts[i1 + 1], verts[i1 + 2]),
                    bd = camera.depthOf(verts[i1], verts[i1 + 1], verts[i1 + 2]);
            float cx = camera.projectX(verts[i2], verts[i2 + 1], verts[i2 + 2]),
                    cy = camera.projectY(verts[i2], verts[i2 + 1], verts[i2 + 2]),
                    cd = camera.depthOf(verts[i2], verts[i2 + 1], verts[i2 + 2]);
            float area = (bx - ax) * (cy - ay) - (by - ay) * (cx - ax);
            if (Math.abs(area) < 1e-6f) return;
            // With screen y pointing down, a negative area is treated as the front side; shade
            // uses this to pick the tint and to flip the normal.
            boolean frontFacing = area < 0;
            int minX = Math.max(0, (int) Math.floor(Math.min(ax, Math.min(bx, cx))));
            int maxX = Math.min(width - 1, (int) Math.ceil(Math.max(ax, Math.max(bx, cx))));
            int minY = Math.max(0, (int) Math.floor(Math.min(ay, Math.min(by, cy))));
            int maxY = Math.min(height - 1, (int) Math.ceil(Math.max(ay, Math.max(by, cy))));
            for (int py = minY; py <= maxY; py++) {
                for (int px = minX; px <= maxX; px++) {
                    float sx = px + 0.5f, sy = py + 0.5f;
                    float w0 = ((bx - sx) * (cy - sy) - (by - sy) * (cx - sx)) / area;
                    float w1 = ((cx - sx) * (ay - sy) - (cy - sy) * (ax - sx)) / area;
                    float w2 = 1 - w0 - w1;
                    // The small negative slack closes cracks between neighbouring cloth triangles.
                    if (w0 < -1e-4f || w1 < -1e-4f || w2 < -1e-4f) continue;
                    float d = w0 * ad + w1 * bd + w2 * cd;
                    int i = py * width + px;
                    if (d >= depth[i]) continue;

                    // Interpolate the varyings the shader needs.
                    float nx = w0 * verts[i0 + 3] + w1 * verts[i1 + 3] + w2 * verts[i2 + 3];
                    float ny = w0 * verts[i0 + 4] + w1 * verts[i1 + 4] + w2 * verts[i2 + 4];
                    float nz = w0 * verts[i0 + 5] + w1 * verts[i1 + 5] + w2 * verts[i2 + 5];
                    float nl = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
                    if (nl > 1e-6f) {
                        nx /= nl;
                        ny /= nl;
                        nz /= nl;
                    }
                    // Offsets 9 to 13 hold the cloth coordinates x and y, then across, along and
                    // the accent marker t.
                    float x = w0 * verts[i0 + 9] + w1 * verts[i1 + 9] + w2 * verts[i2 + 9];
                    float y = w0 * verts[i0 + 10] + w1 * verts[i1 + 10] + w2 * verts[i2 + 10];
                    float across = w0 * verts[i0 + 11] + w1 * verts[i1 + 11] + w2 * verts[i2 + 11];
                    float along = w0 * verts[i0 + 12] + w1 * verts[i1 + 12] + w2 * verts[i2 + 12];
                    float t = w0 * verts[i0 + 13] + w1 * verts[i1 + 13] + w2 * verts[i2 + 13];
                    int color = source.shade(nx, ny, nz, x, y, across, along, t, frontFacing);
                    // Depth is not written for cut-away pixels, so geometry behind them shows and
                    // later triangles can still fill them.
                    if (color < 0) continue; // cut away: cloth is absent here
                    depth[i] = d;
                    colors[i] = color;
                }
            }
        }

        /**
         * Outline pass: any drawn pixel whose depth jumps sharply against a
         * neighbour is darkened to 45% of its colour.
         */
        void softenEdges() {
            // Results go to a copy, so colors and depth are read unchanged for every pixel.
            int[] out = colors.clone();
            // Border pixels are skipped because they lack four neighbours.
            for (int y = 1; y < height - 1; y++) {
                for (int x = 1; x < width - 1; x++) {
                    int i = y * width + x;
                    float d = depth[i];
                    float dE = depth[i - 1], dW = depth[i + 1], dN = depth[i - width], dS = depth[i + width];
                    float max = Math.max(Math.max(dE, dW), Math.max(dN, dS));
                    float min = Math.min(Math.min(dE, dW), Math.min(dN, dS));
                    // A drawn pixel next to background sees a neighbour at Float.MAX_VALUE and is
                    // darkened, which outlines the silhouette.
                    if (d == Float.MAX_VALUE) continue;            // nothing drawn here
                    // Gaps of up to 6 cm in depth count as the same surface.
                    if (Math.max(max - d, d - min) <= 0.06f) continue; // same surface
                    out[i] = tint(colors[i], 0.45f);
                }
            }
            System.arraycopy(out, 0, colors, 0, out.length);
        }

        /**
         * The packed ints match TYPE_INT_RGB directly.
         */
        BufferedImage toImage() {
            BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            img.setRGB(0, 0, width, height, colors, 0, width);
            return img;
        }
    }

    /**
     * The class holds only static methods and nested types, so it is never instantiated.
     */
    private ClothSheet() {
    }
}
