/*
 * Builds a scripted test room into the current world next to spawn, then drives the player's input
 * each tick from a chosen test mode read from a system property. runMoveTest is the entry point:
 * when the world object changes it rebuilds the room and restarts local time, then picks a phase
 * (fixed, or from the repeating tour schedule) and either hands off to a dedicated runner or sets
 * keys in its shared switch. The runners set keys on the InputHandler, often write player pose
 * fields directly, and keep their progress in instance fields between ticks. fillBlocks turns
 * room-local boxes into world blocks through originX, originZ and ROOM_HEIGHT, so buildRoom sets
 * the origin before any fill. cameraPose and adjustPlayer are separate hooks that read the same
 * mode and progress state.
 */
package org.example.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.example.terrain.World;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

/**
 * Holds the game reference plus per-mode progress counters; the static configuration below is read
 * once from system properties when the class initialises.
 */
final class MoveTest {
    /**
     * Dev-only scripted player test in a generated test room (-Dcragnarok.moveTest=<mode>[,cam][,log]).
     * Modes: tour (zigzag → mantle → emote → hits, repeating), zigzag, mantle, mantle2, emote, hits,
     * glide, stand, corpse, stage, stride, swim, pits, embed, indoor, feet, cape, wallroll.
     * ",cam" enables a synthetic debug camera (",behind", ",follow", ",side", ",near", ",front" pick the
     * framing); ",log" prints a state trace.
     */
    static final String moveTestProperty = System.getProperty("cragnarok.moveTest");
    /**
     * With the property unset, every hook returns early: mode is the empty string and both flags
     * below stay false.
     */
    static final boolean moveTestEnabled = moveTestProperty != null;
    /** The mode: the first comma-separated part of the property. */
    private static final String mode = moveTestEnabled ? moveTestProperty.split(",")[0].trim().toLowerCase(Locale.ROOT) : "";
    /**
     * Substring match over the whole property, mode part included, so "pits,cam" and "pits,camera"
     * both turn the debug camera on.
     */
    private static final boolean cameraDebug = moveTestEnabled && moveTestProperty.contains("cam");
    /**
     * Same substring rule as the camera flag: any occurrence of "log" anywhere in the property
     * enables the traces.
     */
    private static final boolean logEnabled = moveTestEnabled && moveTestProperty.contains("log");
    /** Test-room size: 48 wide × 30 deep, floor at world y 70. */
    static final float ROOM_WIDTH = 48f;
    static final float ROOM_DEPTH = 30f;
    /**
     * Used as the world y of local y 0: fillBlocks adds local y to it, so negative local y digs
     * below the floor and positive y builds above it.
     */
    static final float ROOM_HEIGHT = 70f;
    private final Game game;
    private World world; // the world the room was built into (rebuilt when the world changes)
    /**
     * Timer value at the last room build; runMoveTest subtracts it so each mode sees t = 0 on the
     * build tick.
     */
    private int tickBase = -1;
    /**
     * Counts lunge jumps in the zigzag phase, capped at 4, and reset whenever a tour phase begins.
     */
    private int stepCount;
    /** Room origin in world coordinates. */
    float originX, originZ;
    /**
     * Local z where the pit area starts; its floor runs from here to local z 88.
     */
    static final float PIT_ROOM_Z = 46f;
    /**
     * The pit-area slab reaches 8 below the floor, so the deepest pit (6) still has 2 units of
     * slab beneath it.
     */
    static final float PIT_FLOOR_DEPTH = 8f;

    /**
     * The room is not built here; runMoveTest builds it lazily once the game is playing.
     */
    MoveTest(Game game) {
        this.game = game;
    }

    /** Builds the test room into the just-generated world, next to its spawn point. */
    private void buildRoom() {
        // Remembered so runMoveTest can detect a new world by reference and rebuild.
        world = game.world;
        // Subtracting half the room size (24 and 15) puts spawn at the room centre; flooring keeps
        // whole-number local coordinates on whole world coordinates.
        originX = (float) Math.floor(world.spawnX - 24f);
        originZ = (float) Math.floor(world.spawnZ - 15f);
        // Clear the room volume, including space above the slab.
        fillBlocks(-1f, -0.5f, -1f, ROOM_WIDTH + 1f, ROOM_HEIGHT - 58f, ROOM_DEPTH + 1f, (byte) 0);
        // Base slab at local y = 0.
        fillBlocks(0f, -1f, 0f, ROOM_WIDTH, 0f, ROOM_DEPTH, (byte) 3);
        // Thin walls running along x.
        fillBlocks(10f, 0f, 6f, 36f, 5f, 6.5f, (byte) 11);
        // Two parallel walls, 0.5 thick and 6 high, at local z 12 and 17; the zigzag placement at
        // z 13.3 starts between the first wall and the z 6 wall.
        fillBlocks(14f, 0f, 12f, 40f, 6f, 12.5f, (byte) 11);
        fillBlocks(14f, 0f, 17f, 40f, 6f, 17.5f, (byte) 11);
        // Blocks to mantle onto.
        fillBlocks(6f, 0f, 22f, 12f, 3f, 28f, (byte) 3);
        // Heights 3 and 3.5: the mantle phase starts at x 9 facing this first block, mantle2 at x
        // 19 facing the taller second block.
        fillBlocks(16f, 0f, 22f, 22f, 3.5f, 28f, (byte) 3);

        // Stepped mound with 0.5 risers.
        for (int i = 0; i < 4; i++) {
            // Each step insets 1.5 on both x sides and rises 0.5: i = 0 covers x 26 to 42 at
            // height 0.5, i = 3 covers x 30.5 to 37.5 at height 2.
            fillBlocks(26f + 1.5f * i, 0f, 23f, 42f - 1.5f * i, 0.5f * (i + 1), 28f, (byte) 3);
        }
        // Basin for the swim test, open at the top.
        fillBlocks(-1f, -8f, 32f, 11f, 0f, 43f, (byte) 3);
        // The shell above spans x -1 to 11 and y -8 to 0; this fills its interior from y -7 to -1
        // with block type 8, leaving a one-unit wall on every side and below.
        fillBlocks(0f, -7f, 33f, 10f, -1f, 42f, (byte) 8);
        // Clears the band from y -1 up to 0.5 across the interior, so the basin stays open at the
        // top with no floor over it.
        fillBlocks(0f, -1f, 33f, 10f, 0.5f, 42f, (byte) 0);
        // Both of these areas lie beyond local z 43, so the basin is not overwritten by them.
        buildPitFloor();
        buildFeetRoom();
    }

    // Pit layouts: [x, z, depth, width, shape] — shape 0 = square pit, 1 = round crater,
    // 2 = round shaft of full depth.
    static final float[][] pitLayouts = buildPitLayouts();
    /**
     * Index of the pit being run; once it reaches pitLayouts.length only the summary path runs.
     */
    private int pitIndex;
    /**
     * Local tick at which the current pit began; runPitTest measures its own time from here.
     */
    private int pitStart;
    /**
     * Mid-air Space presses since the player last stood on ground; the normal jump strategy allows
     * at most 3.
     */
    private int holdCount;
    /**
     * Whether Space was set on the previous tick, so the scripted press can release and press
     * again.
     */
    private boolean jumpHeld;
    /**
     * Makes sure the pit summary prints exactly once after the last layout.
     */
    private boolean summaryPrinted;

    /**
     * Lays out 3 widths by 4 depths as 12 square pits on a grid at x 6, 17, 28, 39 and z 52, 62,
     * 72, then three width-6 craters and one width-3 shaft at z 82, 16 layouts in all. For example
     * row 1, column 2 gives {28, 62, 4, 3, 0}.
     */
    private static float[][] buildPitLayouts() {
        float[] depths = {2f, 3f, 4f, 6f};
        float[] widths = {2f, 3f, 5f};
        List<float[]> list = new ArrayList<>();
        for (int row = 0; row < widths.length; row++) {
            for (int col = 0; col < depths.length; col++) {
                list.add(new float[]{6 + 11 * col, 52 + 10 * row, depths[col], widths[row], 0});
            }
        }
        list.add(new float[]{6, 82, 3, 6, 1});
        list.add(new float[]{17, 82, 4, 6, 1});
        list.add(new float[]{28, 82, 6, 6, 1});
        list.add(new float[]{39, 82, 6, 3, 2});
        return list.toArray(new float[0][]);
    }

    /**
     * Shape 0 reads "square", 1 "crater", and any other value "shaft"; {28, 62, 4, 3, 0} becomes
     * "square-d4-w3".
     */
    static String pitLabel(float[] l) {
        return String.format(Locale.ROOT, "%s-d%.0f-w%.0f",
            l[4] == 0 ? "square" : (l[4] == 1 ? "crater" : "shaft"), l[2], l[3]);
    }

    /** Pit area floor behind the room, then one pit dug per layout. */
    private void buildPitFloor() {
        // Solid slab from local y -8 to 0 across the whole pit area, so pits can be dug out of it.
        fillBlocks(-1f, -PIT_FLOOR_DEPTH, PIT_ROOM_Z, ROOM_WIDTH + 1f, 0f, 88f, (byte) 3);
        // Clears 14 units of headroom above the pit area.
        fillBlocks(-1f, 0f, PIT_ROOM_Z, ROOM_WIDTH + 1f, 14f, 88f, (byte) 0);
        for (float[] l : pitLayouts) {
            float cx = l[0], cz = l[1], depth = l[2];
            // Half the width; each pit is centred on (cx, cz).
            float half = l[3] / 2f;
            // Square pits are cut as one box; round shapes are cut one 0.5-by-0.5 column at a
            // time.
            if (l[4] == 0) {
                // Square pit.
                fillBlocks(cx - half, -depth, cz - half, cx + half, 0f, cz + half, (byte) 0);
            } else {
                // Round pit in half-block columns: craters get a bowl profile, shafts the full depth.
                for (float x = cx - half; x < cx + half; x += 0.5f) {
                    for (float z = cz - half; z < cz + half; z += 0.5f) {
                        // Measures from the column's centre (0.25 in from its corner); r is that
                        // distance as a fraction of the radius.
                        float ax = x + 0.25f - cx, az = z + 0.25f - cz;
                        float r = (float) Math.sqrt(ax * ax + az * az) / half;
                        // Columns whose centre lies on or outside the circle are skipped, which
                        // gives the round outline.
                        if (r >= 1f) {
                            continue;
                        }
                        // Shafts take the full depth; craters use depth × sqrt(1 - r²), rounded to
                        // 0.5 with a floor of 0.5. For a depth-4, width-6 crater, r = 0.9 gives 4
                        // × 0.436 = 1.74, which rounds to 1.5.
                        float d = l[4] == 2 ? depth
                            : Math.max(0.5f, Math.round(depth * (float) Math.sqrt(1f - r * r) * 2f) / 2f);
                        fillBlocks(x, -d, z, x + 0.5f, 0f, z + 0.5f, (byte) 0);
                    }
                }
            }
        }
    }

    /**
     * Seconds each pit took to climb out of, or -1 for a timeout; filled as pitIndex advances.
     */
    private final float[] pitTimes = new float[pitLayouts.length];

    /**
     * Runs the pits in order, one after another: each starts at its bottom, the player walks
     * forward while jumping, and the time to stand on the floor outside the pit is recorded.
     * Always returns true.
     */
    private boolean runPitTest(InputHandler input, int timer) {
        PlayerController p = game.player;
        // After the last pit, print the summary once and from then on just keep the input cleared
        // so the player idles.
        if (pitIndex >= pitLayouts.length) {
            if (!summaryPrinted) {
                summaryPrinted = true;
                // The label reflects the jump strategy chosen by the "naive" substring in the
                // property.
                StringBuilder sb = new StringBuilder("PITTEST summary"
                    + (moveTestProperty.contains("naive") ? " (naive: W + Space held)" : " (W, Space pressed again at the top of each jump)"));
                // Worst time covers only the pits that succeeded; failures only set the FAIL
                // suffix.
                float worst = 0;
                boolean fail = false;
                for (int i = 0; i < pitLayouts.length; i++) {
                    sb.append(String.format(Locale.ROOT, "%n  %-16s %s", pitLabel(pitLayouts[i]),
                        pitTimes[i] < 0 ? "FAIL" : String.format(Locale.ROOT, "%.2f s", pitTimes[i])));
                    if (pitTimes[i] < 0) {
                        fail = true;
                    } else {
                        worst = Math.max(worst, pitTimes[i]);
                    }
                }
                sb.append(String.format(Locale.ROOT, "%n  worst %.2f s%s", worst, fail ? ", some FAILED" : ""));
                System.out.println(sb);
            }
            clearInput(input);
            return true;
        }
        float[] l = pitLayouts[pitIndex];
        // Local tick within this pit; pitStart is set to timer + 1, so the next pit sees t = 0 on
        // the following tick.
        int t = timer - pitStart;
        if (t == 0) {
            // Placed at floor height minus depth, which is the bottom of the pit.
            p.resetTo(originX + l[0], ROOM_HEIGHT - l[2], originZ + l[1]);
            p.yaw = (float) Math.PI / 2;            // world +x = local +x
            p.pitch = 0.1f;
            // Set far beyond any run length here, on every placement.
            p.invulnerableTime = 1.0e6f;
            holdCount = 0;
            jumpHeld = false;
        }
        // Wait 12 ticks to land, then hold W.
        int walkT = t - 12;
        // Touching ground refills the mid-air press budget.
        if (p.onGround) holdCount = 0;
        boolean jump;
        // Naive mode simply holds Space from the moment walking starts.
        if (moveTestProperty.contains("naive")) {
            jump = walkT >= 0;
        } else if (walkT < 0) {
            jump = false;
        } else if (p.onGround || p.mantling) {
            jump = !jumpHeld && p.onGround;     // release, then press again for the next jump
        } else if (jumpHeld) {
            jump = p.velocity.y >= 1f;          // keep holding while still rising fast
        } else {
            // Once released in the air, press again near the apex or while falling, at most 3
            // times. Together with the branch above this gives press, release, press until the
            // budget runs out.
            jump = holdCount < 3 && p.velocity.y < 1f;
            if (jump) holdCount++;
        }
        jumpHeld = jump;
        // Clearing first means only W and Space can be down after this tick's settings.
        clearInput(input);
        input.setKey(GLFW.GLFW_KEY_W, walkT >= 0);
        input.setKey(GLFW.GLFW_KEY_SPACE, jump);

        // Offset from the pit centre in local units.
        float dx = p.position.x - originX - l[0], dz = p.position.z - originZ - l[1];
        // Landed means on ground, within 0.05 of the floor level, and outside the pit's square
        // footprint by 0.1 on some axis. For width 3 the player must be more than 1.6 from the
        // centre in x or z.
        boolean landed = p.onGround && p.position.y > ROOM_HEIGHT - 0.05f && Math.max(Math.abs(dx), Math.abs(dz)) > l[3] / 2 + 0.1f;
        if (logEnabled && t % 5 == 0) {
            System.out.printf(Locale.ROOT, "pit %s st=%d y=%.2f vy=%.1f ground=%b mantle=%b%n",
                pitLabel(l), t, p.position.y - ROOM_HEIGHT, p.velocity.y, p.onGround, p.mantling);
        }
        // 360 walking ticks is 6 s at the 60 ticks per second that the /60f conversions assume.
        if (landed || walkT > 360) { // out of the pit on the floor, or 6 s timeout
            pitTimes[pitIndex] = landed ? walkT / 60f : -1;
            System.out.println("PITTEST " + pitLabel(l) + " " + (landed
                ? String.format(Locale.ROOT, "%.2f s", walkT / 60f) : "FAIL y=" + (p.position.y - ROOM_HEIGHT)));
            MpTestBot.log("pit " + pitLabel(l) + " " + pitTimes[pitIndex]);
            pitIndex++;
            // Advancing here makes the next call place the player in the next layout.
            pitStart = timer + 1;
        }
        return true;
    }

    /**
     * Releases both mouse buttons, zeroes both mouse deltas and releases 11 keys; keys outside
     * this list are left as they were.
     */
    private static void clearInput(InputHandler input) {
        input.setMouseButton(0, false);
        input.setMouseButton(1, false);
        input.mouseDeltaY = 0f;
        input.mouseDeltaX = 0f;
        for (int k : new int[]{GLFW.GLFW_KEY_W, GLFW.GLFW_KEY_A, GLFW.GLFW_KEY_S, GLFW.GLFW_KEY_D,
            GLFW.GLFW_KEY_SPACE, GLFW.GLFW_KEY_LEFT_CONTROL, GLFW.GLFW_KEY_B,
            GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_KEY_LEFT_ALT, GLFW.GLFW_KEY_X, GLFW.GLFW_KEY_G}) {
            input.setKey(k, false);
        }
    }
    /**
     * -1 while no embed check is pending; otherwise the timer value when the block was placed.
     */
    private int embedStartTick = -1;
    private int embedPhase;
    /**
     * Block heights for the three embed phases, one per phase.
     */
    private static final float[] embedHeights = {1f, 3f, 5f};

    /** True when any solid block intersects the player's collision column. */
    private boolean isEmbedded(PlayerController p) {
        // Scans every block overlapping a 0.6-wide column from 0.05 above the feet up to the head.
        // The 1e-4 trims stop a side that lies exactly on a boundary from counting the next block,
        // and the 0.05 lift keeps the floor under the feet out of the check.
        World w = game.world;
        for (int bx = World.blockCoord(p.position.x - 0.3f); bx <= World.blockCoord(p.position.x + 0.3f - 1e-4f); bx++) {
            for (int by = World.blockCoord(p.position.y + 0.05f); by <= World.blockCoord(p.position.y + p.getHeight() - 1e-4f); by++) {
                for (int bz = World.blockCoord(p.position.z - 0.3f); bz <= World.blockCoord(p.position.z + 0.3f - 1e-4f); bz++) {
                    if (w.isSolid(bx, by, bz)) return true;
                }
            }
        }
        return false;
    }

    /** Embed test: fills a 1/3/5-high block around the standing player every 150 ticks and reports
     *  how long it takes until the player is free and on the ground again (FAIL after 140 ticks). */
    private boolean runEmbedTest(InputHandler input, int timer) {
        // Clears all input every tick, so the player only reacts to being buried.
        PlayerController p = game.player;
        clearInput(input);
        // Phases start 30 ticks after the room build, then every 150 ticks: timer 30, 180 and 330.
        int t = timer - 30;
        // Only three phases run; after the third, no further blocks are placed.
        if (t >= 0 && t % 150 == 0 && t / 150 < embedHeights.length) {
            embedPhase = t / 150;
            // Each phase uses a fresh spot along local z 2.5, at x 4, 12 and 20.
            placePlayer(4 + 8 * embedPhase, 2.5f, (float) Math.PI / 2);
            float px = p.position.x - originX, pz = p.position.z - originZ;
            // A 3 × 3 box centred on the player from the floor up to the phase height fully
            // encloses the player's column.
            fillBlocks(px - 1.5f, 0f, pz - 1.5f, px + 1.5f, embedHeights[embedPhase], pz + 1.5f, (byte) 3);
            embedStartTick = timer;
        }
        // Traces only the first 8 ticks after each placement.
        if (logEnabled && embedStartTick >= 0 && timer - embedStartTick < 8) {
            System.out.printf(Locale.ROOT, "embed t=%d pos=(%.2f,%.2f,%.2f) embedded=%b ground=%b%n",
                timer - embedStartTick, p.position.x - originX, p.position.y - ROOM_HEIGHT, p.position.z - originZ,
                isEmbedded(p), p.onGround);
        }
        // The placement tick itself is excluded, so success needs at least one tick of movement;
        // time is reported in seconds at 60 ticks each.
        if (embedStartTick >= 0 && timer > embedStartTick && !isEmbedded(p) && p.onGround) {
            System.out.printf(Locale.ROOT, "EMBEDTEST %.0fm free after %.2f s at y=%.2f%n",
                embedHeights[embedPhase], (timer - embedStartTick) / 60f, p.position.y - ROOM_HEIGHT);
            embedStartTick = -1;
        } else if (embedStartTick >= 0 && timer - embedStartTick == 140) {
            System.out.printf(Locale.ROOT, "EMBEDTEST %.0fm FAIL still stuck at y=%.2f%n",
                embedHeights[embedPhase], p.position.y - ROOM_HEIGHT);
            embedStartTick = -1;
        }
        return true;
    }
    private int wallStart = -1;      // tick the wall lunge started
    private int wallStuckTick = -1;  // first tick back on the ground after the lunge
    /**
     * Screenshots taken so far in single-pass mode; capped at 60.
     */
    private int shotCount;
    /**
     * cycleStart is the timer value at which the current pass began; cycleCount counts finished
     * passes and picks the side in loop mode.
     */
    private int cycleStart, cycleCount;

    /**
     * Wall-roll test along a wall strip at local z -24: run, jump into a wall lunge, then strafe and
     * roll once back on the ground. Flags: loop (alternate left/right passes), left, tp, ,air (roll
     * while airborne), ,w (keep W held), early (strafe early).
     */
    private boolean runWallrollTest(InputHandler input, int timer) {
        // Each pass starts from the default placement made by startPhase, facing +x along the
        // strip.
        PlayerController p = game.player;
        clearInput(input);
        int t = timer - cycleStart;
        // The strip is rebuilt at the start of every pass: floor from local z -24 to 0 and 12
        // units cleared above it.
        if (t == 0) {
            fillBlocks(0f, -1f, -24f, 48f, 0f, 0f, (byte) 3);
            fillBlocks(-1f, 0f, -25f, 49f, 12f, -1f, (byte) 0);
            // "tp" is a substring test and only ever turns game.tpEnabled on.
            if (moveTestProperty.contains("tp")) {
                game.tpEnabled = true;
            }
        }
        boolean loop = moveTestProperty.contains("loop");
        // In loop mode even passes strafe left and odd passes right; otherwise "left" in the
        // property fixes the side.
        boolean left = loop ? cycleCount % 2 == 0 : moveTestProperty.contains("left");
        boolean cheeseMode = moveTestProperty.contains(",air"), cheeseW = moveTestProperty.contains(",w");
        // The first jump is pressed for ticks 30 to 32.
        boolean jump = t >= 30 && t < 33;
        // The first time the lunge has lasted past 0.35, jump again and record that tick;
        // wallStart is then no longer negative, so this fires once per pass.
        if (wallStart < 0 && p.lunging && p.lungeTime > 0.35f) {
            jump = true;
            wallStart = t;
        }
        int lt = wallStart < 0 ? -1 : t - wallStart;
        // Landing is only looked for from 3 ticks after the lunge jump, so ground contact around
        // the jump itself is not taken as landing.
        if (lt > 2 && wallStuckTick < 0 && p.onGround) wallStuckTick = t;
        int st = wallStuckTick < 0 ? -1 : t - wallStuckTick; // ticks since landing
        // W is held from tick 10 until landing.
        boolean w = t >= 10 && wallStuckTick < 0;
        // Default strafe window is the first 40 ticks after landing; "early" starts it 6 ticks
        // after the lunge jump and ends it at the same point.
        boolean strafe = moveTestProperty.contains("early") ? lt >= 6 && (st < 0 || st < 40) : st >= 0 && st < 40;
        boolean roll;
        // Air mode pulses the roll key 2 ticks on, 2 off, from 9 ticks after the lunge jump until
        // landing; otherwise it is pressed for the first 3 ticks after landing.
        if (cheeseMode) {
            roll = lt > 8 && wallStuckTick < 0 && lt % 4 < 2;
        } else {
            roll = st >= 0 && st < 3;
        }
        // The ",w" option keeps W down from the lunge jump through the strafe window, over the
        // release at landing.
        if (cheeseW && lt >= 0 && st < 40) {
            w = true;
        }
        input.setKey(GLFW.GLFW_KEY_W, w);
        input.setKey(GLFW.GLFW_KEY_SPACE, jump);
        input.setKey(left ? GLFW.GLFW_KEY_A : GLFW.GLFW_KEY_D, strafe);
        input.setKey(GLFW.GLFW_KEY_LEFT_ALT, roll);
        // Traces and shots cover the span from the lunge jump until 50 ticks after landing.
        if (lt >= 0 && (st < 0 || st <= 50)) {
            if (logEnabled) {
                System.out.printf(Locale.ROOT,
                    "wallroll f=%d k=%d ground=%b wall=%b yaw=%.4f camYaw=%.4f pitch=%.4f rollPh=%.2f rollDir=(%.2f,%.2f) vel=(%.1f,%.1f) wallTilt=%.4f keys=%s%s%s%n",
                    game.frameCount, lt, p.onGround, p.lunging, p.yaw, game.cameraYaw, p.pitch,
                    p.getRollProgress(), p.rollDirection.x, p.rollDirection.z, p.velocity.x, p.velocity.z, p.tilt,
                    w ? "W" : "", strafe ? (left ? "A" : "D") : "",
                    roll ? "+ROLL" : "");
            }
            // Single-pass mode only: a shot every 6 ticks while airborne and every 2 ticks for 40
            // ticks after landing, at most 60 shots.
            if (game.launchOptions.screenshotPath() != null && !loop
                && (st >= 0 ? (st % 2 == 0 && st <= 40) : (lt % 6 == 0)) && shotCount < 60) {
                // With "shot.png" and lt = 12 the name becomes "shot-wr-012.png".
                game.screenshot.path = game.launchOptions.screenshotPath().replaceFirst("\\.png$", "")
                    + String.format(Locale.ROOT, "-wr-%03d.png", lt);
                shotCount++;
            }
        }
        // In loop mode a new pass starts 90 ticks after landing; cycleStart = timer + 1 makes t =
        // 0, and with it the strip rebuild, fall on the next tick.
        if (loop && st == 90) { // next pass: flip direction, restart
            MpTestBot.log("move_wallroll cycle=" + cycleCount + (left ? " left" : " right"));
            cycleCount++;
            cycleStart = timer + 1;
            wallStuckTick = wallStart = -1;
            startPhase("wallroll");
        }
        return true;
    }

    // ---- feet test -------------------------------------------------------------------------
    // One 110-tick segment per state, with screenshots of the feet at two camera pitches.
    private static final String[] feetStates = {"stand", "walk", "run", "strafe", "crouch", "crouchwalk", "slide", "stairs", "jump", "land"};
    /**
     * Ten states of 110 ticks each, so the sweep takes 1100 ticks and then idles.
     */
    private static final int feetCycleTicks = 110;
    /**
     * feetStage is -1 until the first segment and is read by adjustPlayer; landStartTick keeps the
     * last airborne tick of the land segment.
     */
    private int feetStage = -1, landStartTick = -1;

    static final float FEET_ROOM_Z = 90f; // local z of the feet test room
    private boolean runFeetTest(InputHandler input, int timer) {
        PlayerController p = game.player;
        clearInput(input);
        // For example timer 250 is stage 2 ("run") at t = 30.
        int stage = timer / feetCycleTicks, t = timer % feetCycleTicks;
        if (stage >= feetStates.length) {
            return true; // sweep done: hold still
        }
        String state = feetStates[stage];
        // The first tick of each segment places the player and stops any leftover motion.
        if (stage != feetStage) {
            feetStage = stage;
            landStartTick = -1;
            if (state.equals("stairs")) {
                placePlayer(20f, 25.5f, (float) Math.PI / 2);
            } else {
                placePlayer(2f, 3f, (float) Math.PI / 2);
            }
            p.velocity.zero();
        }
        // W is held for walk, run, crouchwalk, slide and stairs; strafe uses D instead.
        boolean move = !(state.equals("stand") || state.equals("crouch") || state.equals("jump") || state.equals("land") || state.equals("strafe"));
        input.setKey(GLFW.GLFW_KEY_W, move && t >= 10);
        input.setKey(GLFW.GLFW_KEY_D, state.equals("strafe") && t >= 10);
        // Both crouch states hold Ctrl throughout; slide runs first and adds Ctrl from tick 45.
        input.setKey(GLFW.GLFW_KEY_LEFT_CONTROL, state.startsWith("crouch") || (state.equals("slide") && t >= 45));
        // Jump presses for ticks 60 and 61; the land state jumps twice, at 25 to 26 and at 70 to
        // 71.
        input.setKey(GLFW.GLFW_KEY_SPACE, (state.equals("jump") && (t == 60 || t == 61))
            || (state.equals("land") && (t == 25 || t == 26 || t == 70 || t == 71)));
        // Camera pitch: 1.45 rad, then 1.05 rad from tick 90 (from tick 60 for "land").
        p.yaw = (float) Math.PI / 2;
        // The pitch switch at 60 for "land" puts the second landing under the lower pitch.
        p.pitch = (t >= 90 || (state.equals("land") && t >= 60)) ? 1.05f : 1.45f;
        // Shot tick for the steep pitch; a second shot at tick 104 uses the lower pitch.
        int shot = state.equals("jump") ? 68 : (state.equals("slide") ? 52 : 80);
        if (state.equals("land")) { // shot two ticks after touchdown
            // Updated on every airborne tick, so after touchdown it holds the last airborne t and
            // the shot fires exactly 2 ticks later.
            if (!p.onGround) landStartTick = t;
            int f = (landStartTick >= 0 && p.onGround && t - landStartTick == 2) ? t : -1;
            if (f >= 0 && game.launchOptions.screenshotPath() != null) {
                // The first landing gets the "-down" suffix and the second (t ≥ 60) gets "-60".
                game.screenshot.path = game.launchOptions.screenshotPath().replaceFirst("\\.png$", "") + "-feet-land" + (t >= 60 ? "-60" : "-down") + ".png";
            }
            // Returning here keeps the land state out of the fixed-tick screenshot rule below.
            return true;
        }
        if (game.launchOptions.screenshotPath() != null && (t == shot || t == 104)) {
            // With "shot.png", state run and t = 104 the name becomes "shot-feet-run-60.png".
            game.screenshot.path = game.launchOptions.screenshotPath().replaceFirst("\\.png$", "") + "-feet-" + state + (t == 104 ? "-60" : "-down") + ".png";
        }
        return true;
    }

    /** Feet test room: floor, cleared space, and a few low structures. */
    private void buildFeetRoom() {
        // Occupies local z 90 to 106 with a floor slab and 14 units of headroom.
        float z = FEET_ROOM_Z;
        fillBlocks(-1f, -1f, z, ROOM_WIDTH + 1f, 0f, z + 16f, (byte) 3);
        fillBlocks(-1f, 0f, z, ROOM_WIDTH + 1f, 14f, z + 16f, (byte) 0);
        // A solid block 3.4 high, then hollowed along its whole x length between z + 3.5 and z +
        // 6.5 up to 2.4, leaving a passage open at both ends under a roof 1 unit thick.
        fillBlocks(2f, 0f, z + 2f, 18f, 3.4f, z + 8f, (byte) 3);
        fillBlocks(2f, 0f, z + 3.5f, 18f, 2.4f, z + 6.5f, (byte) 0);
        // A type-11 box with 0.5-thick walls and a 2-high hollow inside, leaving a roof from 2 to
        // 3.
        fillBlocks(22f, 0f, z + 2f, 32f, 3f, z + 10f, (byte) 11);
        fillBlocks(22.5f, 0f, z + 2.5f, 31.5f, 2f, z + 9.5f, (byte) 0);
        // Cuts a 2-wide opening in the west wall at x 22.
        fillBlocks(22f, 0f, z + 5f, 22.5f, 2f, z + 7f, (byte) 0);
        // A type-30 slab from height 3 to 4, carried by the two 1-wide supports below at its x
        // ends.
        fillBlocks(36f, 3f, z + 2f, 46f, 4f, z + 8f, (byte) 30);
        fillBlocks(36f, 0f, z + 2f, 37f, 3f, z + 8f, (byte) 3);
        fillBlocks(45f, 0f, z + 2f, 46f, 3f, z + 8f, (byte) 3);
    }

    /** Indoor camera points: {local x, local z, yaw in degrees}. */
    private static final float[][] indoorPoints = {
        {6f, 95f, 90f}, {27f, 96f, 90f}, {41f, 95f, 90f}, {39f, 82f, 90f}, {6f, 52f, 90f},
        {10.3f, 5f, 180f}, };
    /** How far below the room floor each point starts. */
    private static final float[] indoorHeights = {0f, 0f, 0f, 6f, 2f, 0f};
    /**
     * Six points of 160 ticks each, so the sweep takes 960 ticks and then idles.
     */
    private static final int indoorCycleTicks = 160;

    /**
     * Visits each point in turn, running a fixed look-around and taking screenshots. The points
     * include the tunnel, the hut and the covered area of the feet room, the shaft and a square
     * pit (started at their depths), and a spot beside the end of the z 6 wall.
     */
    private boolean runIndoorTest(InputHandler input, int timer) {
        PlayerController p = game.player;
        clearInput(input);
        int point = timer / indoorCycleTicks, t = timer % indoorCycleTicks;
        if (point >= indoorPoints.length) {
            return true;
        }
        float[] sp = indoorPoints[point];
        if (t == 0) {
            // Started below the floor by the point's height, so the pit points begin at their
            // bottoms.
            p.resetTo(originX + sp[0], ROOM_HEIGHT - indoorHeights[point], originZ + sp[1]);
            p.invulnerableTime = 1.0e6f;
        }
        // Look ahead, up, down, then turn half around.
        p.pitch = t < 40 ? 0.05f : t < 80 ? 1.1f : t < 120 ? -0.9f : 0.3f;
        // From tick 120 the yaw turns by π over 40 ticks; at tick 150 it has turned 0.75π.
        p.yaw = (float) Math.toRadians(sp[2]) + (t < 120 ? 0f : (t - 120) / 40f * (float) Math.PI);
        // Each shot falls 5 ticks before the end of a pose, or mid-turn at 150; point 2 at tick 75
        // gives "-indoor2-075.png".
        if (game.launchOptions.screenshotPath() != null && (t == 35 || t == 75 || t == 115 || t == 150)) {
            game.screenshot.path = game.launchOptions.screenshotPath().replaceFirst("\\.png$", "")
                + String.format(Locale.ROOT, "-indoor%d-%03d.png", point, t);
        }
        return true;
    }

    // Swim test: hold Space and W from the basin floor, report when the head surfaces and when the
    // player stands on dry ground again.
    private int swimSurface = -1;

    /**
     * Unlike the other runners this does not clear input first; it only sets W and Space.
     */
    private boolean runSwimTest(InputHandler input, int timer) {
        PlayerController p = game.player;
        // Both keys stay held from tick 5 to the end, and times are reported from that tick.
        input.setKey(GLFW.GLFW_KEY_SPACE, timer >= 5);
        input.setKey(GLFW.GLFW_KEY_W, timer >= 5);
        // Surfaced means the eye position is not in water.
        boolean surfaced = !game.world.isWater(p.position.x, p.position.y + p.eyeHeight, p.position.z);
        if (swimSurface == -1 && surfaced && timer > 5) {
            swimSurface = timer;
            MpTestBot.log("swim surface_s=" + (timer - 5) / 60f);
        }
        // Out means the player surfaced earlier, the body is no longer in water, and the player
        // stands within 0.2 of the floor level.
        if (swimSurface >= 0 && !inWater(p) && p.onGround && p.position.y > ROOM_HEIGHT - 0.2f) {
            MpTestBot.log("swim out_s=" + (timer - 5) / 60f + " y=" + (p.position.y - ROOM_HEIGHT));
            System.out.println("SWIMTEST out_s=" + (timer - 5) / 60f
                + " surface_s=" + (swimSurface - 5) / 60f);
            MpTestBot.log("swim done");
            swimSurface = -2;
        }
        // Checked on exactly tick 600, so a failure prints once and only if the exit was never
        // reached.
        if (timer == 600 && swimSurface != -2) {
            System.out.println("SWIMTEST FAIL y=" + (p.position.y - ROOM_HEIGHT) + " inWater=" + inWater(p));
        }
        return true;
    }

    /** The player's body stands in water (the block half a unit above the feet). */
    private boolean inWater(PlayerController p) {
        return game.world.isWater(p.position.x, p.position.y + 0.5f, p.position.z);
    }

    /** Sets every in-bounds block of the local box [x0,x1)×[y0,y1)×[z0,z1) to {@code type}. */
    private void fillBlocks(float x0, float y0, float z0, float x1, float y1, float z1, byte type) {
        // The bottom corner and the top corner are each turned into block indices, and every block
        // between them, both ends included, is set.
        World w = game.world;
        // The 0.01 taken off each upper bound keeps a box that ends exactly on a block boundary
        // from also setting the block that starts there.
        int bx0 = World.blockCoord(originX + x0), bx1 = World.blockCoord(originX + x1 - 0.01f);
        int by0 = World.blockCoord(ROOM_HEIGHT + y0), by1 = World.blockCoord(ROOM_HEIGHT + y1 - 0.01f);
        int bz0 = World.blockCoord(originZ + z0), bz1 = World.blockCoord(originZ + z1 - 0.01f);
        for (int bx = bx0; bx <= bx1; bx++) {
            for (int by = by0; by <= by1; by++) {
                for (int bz = bz0; bz <= bz1; bz++) {
                    // Blocks outside the world are skipped, so a room near the world edge is built
                    // only in part.
                    if (w.inBounds(bx, by, bz)) {
                        w.setBlock(bx, by, bz, type);
                    }
                }
            }
        }
    }

    /** Teleports the player to local room coords with a clean pose/state reset. */
    private void placePlayer(float x, float z, float yaw) {
        PlayerController p = game.player;
        // Always placed at floor height; only x, z and yaw vary between callers.
        p.resetTo(originX + x, ROOM_HEIGHT, originZ + z);
        p.yaw = yaw;
        p.pitch = 0.05f;
        p.invulnerableTime = 1.0e6f;
    }

    /**
     * -1 until a phase has started. In tour mode it is the current tour index; other modes set it
     * to 0 after their single startPhase call.
     */
    private int tourPhase = -1;
    /** The tour cycle: each mode plays from its start tick until the next one begins. */
    private static final String[] tourLabels = {"zigzag", "mantle", "emote", "hits"};
    /**
     * These must match the thresholds in runMoveTest (260, 400, 620), which give phases of 260,
     * 140, 220 and 140 ticks.
     */
    private static final int[] tourStarts = {0, 260, 400, 620};
    private static final int TOUR_LENGTH = 760;

    /**
     * Places the player for a phase. Names not listed, such as the default mode, pits and
     * wallroll, take the default spot; the runners of those phases handle any further placement.
     */
    private void startPhase(String phase) {
        switch (phase) {
            case "mantle":
                placePlayer(9f, 19.2f, (float) Math.PI);
                break;
            case "mantle2":
                placePlayer(19f, 18.8f, (float) Math.PI);
                break;
            case "zigzag":
                placePlayer(3f, 13.3f, (float) Math.PI / 2);
                break;
            case "glide":
                placePlayer(20f, 3f, (float) Math.PI / 2);
                break;
            case "hits":
            case "emote":
                placePlayer(24f, 3f, 0f);
                break;
            case "stand":
                placePlayer(24f, 29f, 0f);
                break;
            case "corpse":
                placePlayer(20f, 4.2f, (float) Math.PI);
                break;
            case "stage":
                placePlayer(2f, 2f, 0f);
                break;
            case "stride":
                // Only the segment is reset here; strideStart keeps its value, which starts at 0,
                // matching t = 0 of the first run.
                startStride(0);
                break;
            case "swim": {
                PlayerController p = game.player; // inside the basin
                // World y 63.1 lies 6.9 below the floor, inside the filled band at the bottom of
                // the basin.
                p.resetTo(originX + 5f, 63.1f, originZ + 30 + 5f);
                p.yaw = (float) Math.PI;
                p.pitch = 0f;
                p.invulnerableTime = 1.0e6f;
                break;
            }
            default:
                placePlayer(3f, 5.2f, (float) Math.PI / 2);
                break;
        }
    }

    /**
     * Scripted player input for the test room. Returns true when the test drives the input this
     * tick, false when the test is off, the game is not playing or the player is rolling.
     */
    boolean runMoveTest(InputHandler input, int timer) {
        if (!moveTestEnabled || game.state != Game.GameState.PLAYING) {
            return false;
        }
        // While rolling, this method leaves all input alone.
        if (game.player.isRolling()) {
            return false;
        }
        // A different world object triggers a rebuild and restarts local time. Runner progress
        // such as pitIndex or strideIndex is not reset here.
        if (world != game.world) {
            buildRoom();
            tickBase = timer;
            tourPhase = -1;
        }
        String phase = mode;
        int t = timer - tickBase;
        // Tour example: t = 1100 gives m = 340, which is index 1 ("mantle") at local t = 80.
        if (mode.equals("tour")) {
            int m = t % TOUR_LENGTH;
            int idx = m < 260 ? 0 : m < 400 ? 1 : m < 620 ? 2 : 3;
            phase = tourLabels[idx];
            t = m - tourStarts[idx];
            // On entering a phase: reset the lunge-jump count and place the player once.
            if (idx != tourPhase) {
                tourPhase = idx;
                stepCount = 0;
                startPhase(phase);
                MpTestBot.log("move_tour phase=" + phase);
            }
        } else if (tourPhase < 0) {
            tourPhase = 0;
            startPhase(phase);
        }
        // The dedicated runners set their own input and return from here; the rest share the
        // switch below.
        if (phase.equals("stride")) {
            return runStrideTest(input, t);
        }
        if (phase.equals("swim")) {
            return runSwimTest(input, t);
        }
        if (phase.equals("pits")) {
            return runPitTest(input, t);
        }
        if (phase.equals("embed")) {
            return runEmbedTest(input, t);
        }
        if (phase.equals("indoor")) {
            return runIndoorTest(input, t);
        }
        if (phase.equals("feet")) {
            return runFeetTest(input, t);
        }
        if (phase.equals("cape")) {
            return runCapeTest(input, t);
        }
        if (phase.equals("wallroll")) {
            return runWallrollTest(input, t);
        }
        boolean w = false, space = false, slide = false, pecs = false;
        input.setMouseButton(0, false);
        input.setMouseButton(1, false);
        input.mouseDeltaY = 0f;
        input.mouseDeltaX = 0f;
        PlayerController p = game.player;
        switch (phase) {
            case "stand":
                break; // idle
            case "emote":
                // Holds B for ticks 10 to 29 while feeding a mouse delta of -6 each tick.
                pecs = t >= 10 && t < 30;
                if (pecs) {
                    input.mouseDeltaY = -6f;
                }
                break;
            case "zigzag": {
                w = t >= 10 && t < 240;
                // Jump off the wall during a lunge (up to 4 times), turning away from it.
                boolean lungeJump = p.lunging && p.lungeTime > 0.3f && stepCount < 4;
                space = (t >= 44 && t < 47) || lungeJump;
                if (lungeJump) {
                    stepCount++;
                    p.yaw = (float) Math.PI / 2 + (p.lungeDir == 3 ? 0.35f : -0.35f);
                }
                break;
            }
            case "mantle":
            case "mantle2":
                w = t >= 10 && t < 120;
                // Both mantle phases press for ticks 24 to 29; mantle2 adds a second press at 36
                // to 37.
                space = (t >= 24 && t < 30) || (phase.equals("mantle2") && t >= 36 && t < 38);
                break;
            case "glide":
                // Holds Ctrl for ticks 10 to 69, then from 110 holds W and Space together.
                slide = t >= 10 && t < 70;
                space = t >= 110;
                w = t >= 110;
                break;
            case "corpse":
                // Only tick 30 acts: an impulse is applied, invulnerability is cleared so the
                // damage counts, and the introTime flag is set only for the length of the damage
                // call.
                if (t == 30) { // one lethal hit that throws the player off
                    p.addImpulse(0.5f, 7f, 16f);
                    p.invulnerableTime = 0f;
                    DevTestHarness.introTime = true;
                    game.combat.takeDamage(1000f);
                    DevTestHarness.introTime = false;
                }
                break;
            case "hits": {
                // A hit every 70 ticks, cycling through three hit kinds.
                int ht = t - 30;
                // Hits at t = 30, 100, 170 and so on; kinds 0, 1, 2 map to 1, 2, 0 and 40, 40, 60
                // in the call. Inside the 140-tick tour window only the first two hits happen.
                if (ht >= 0 && ht % 70 == 0) {
                    int kind = (ht / 70) % 3;
                    p.animator.startAttack(p.yaw + (float) Math.PI, kind == 0 ? 1 : kind == 1 ? 2 : 0, kind == 2 ? 60f : 40f);
                }
                break;
            }
            default:
                // Default mode: W for ticks 10 to 169 with one jump press at 30 to 32.
                w = t >= 10 && t < 170;
                space = t >= 30 && t < 33;
                break;
        }
        input.setKey(GLFW.GLFW_KEY_W, w);
        input.setKey(GLFW.GLFW_KEY_SPACE, space);
        input.setKey(GLFW.GLFW_KEY_LEFT_CONTROL, slide);
        input.setKey(GLFW.GLFW_KEY_B, pecs);
        // Keys the simple phases never use are released every tick.
        for (int k : new int[]{GLFW.GLFW_KEY_A, GLFW.GLFW_KEY_S, GLFW.GLFW_KEY_D, GLFW.GLFW_KEY_LEFT_SHIFT,
            GLFW.GLFW_KEY_LEFT_ALT, GLFW.GLFW_KEY_X, GLFW.GLFW_KEY_G}) {
            input.setKey(k, false);
        }
        // Trace every 5 ticks in room-local coordinates.
        if (logEnabled && t % 5 == 0) {
            System.out.printf(Locale.ROOT,
                "moveTest t=%d pos=(%.2f,%.2f,%.2f) vel=(%.1f,%.1f,%.1f) ground=%b wall=%b dir=%d wt=%.2f mantle=%b glide=%b%n",
                t, p.position.x - originX, p.position.y - ROOM_HEIGHT, p.position.z - originZ,
                p.velocity.x, p.velocity.y, p.velocity.z, p.onGround, p.lunging, p.lungeDir, p.lungeTime,
                p.mantling, p.diving);
        }
        return true;
    }

    // ---- stride sweep ------------------------------------------------------------------------
    // One segment per gait with a fixed facing; a segment ends when the player passes local x 45
    // or after 330 ticks, then the next one starts.
    private static final String[] strideLabels = {"walk", "jog", "run", "strafe", "backward", "crouch", "startstop", "stairs", "stairsrun"};
    /**
     * One movement key per segment, matched by index to strideLabels: D for strafe, S for
     * backward, W otherwise.
     */
    private static final int[] strideKeys = {GLFW.GLFW_KEY_W, GLFW.GLFW_KEY_W, GLFW.GLFW_KEY_W, GLFW.GLFW_KEY_D,
        GLFW.GLFW_KEY_S, GLFW.GLFW_KEY_W, GLFW.GLFW_KEY_W, GLFW.GLFW_KEY_W, GLFW.GLFW_KEY_W};
    /**
     * Multiplied by π/2 to give the yaw: π/2 for most segments, 0 for strafe and -π/2 for
     * backward.
     */
    private static final float[] STRIDE_YAW = {1f, 1f, 1f, 0f, -1f, 1f, 1f, 1f, 1f}; // in units of π/2
    /**
     * adjustPlayer divides by 13.5 (5 for crouch): walk gives 3/13.5 = 0.222, jog 0.519, stairs
     * 0.296, crouch and the runs 1.
     */
    private static final float[] STRIDE_ANIM = {3f, 7f, 13.5f, 13.5f, 13.5f, 5f, 13.5f, 4f, 13.5f}; // speed per segment, scaled in adjustPlayer
    /**
     * The default of 2.86 degrees comes to about 0.05 rad; a value that is not a number makes
     * parseFloat throw during class initialisation.
     */
    private static final float STRIDE_PITCH = (float) Math.toRadians(Float.parseFloat(System.getProperty("cragnarok.stridePitch", "2.86")));
    // -Dcragnarok.strideShots=label:delay:interval:max — screenshot every interval ticks from delay on,
    // up to max shots, during the segment with that label.
    private static final String[] strideShots = System.getProperty("cragnarok.strideShots") == null ? null : System.getProperty("cragnarok.strideShots").split(":");
    private int strideIndex, strideStart, strideShotCount;

    /**
     * Starts segment i: places the player, clears velocity and publishes the segment label.
     */
    private void startStride(int i) {
        strideIndex = i;
        // Segments 7 and 8 start at local (20, 25.5), facing the stepped mound at x 26.
        boolean stairs = i >= 7; // stairs segments start in front of the stepped mound
        placePlayer(stairs ? 20f : 2f, stairs ? 25.5f : 3f, STRIDE_YAW[i] * (float) Math.PI / 2);
        game.player.velocity.zero();
        FootDriftTracker.STANCE_LABEL = strideLabels[i];
        MpTestBot.log("move_stride seg=" + strideLabels[i]);
    }

    /** Overrides the player's animation speed during the stride and feet tests. */
    void adjustPlayer(PlayerController p) {
        if (moveTestEnabled && mode.equals("stride") && world == game.world) {
            p.moveScale = STRIDE_ANIM[strideIndex] / (strideIndex == 5 ? 5f : 13.5f);
        }
        if (moveTestEnabled && mode.equals("feet") && world == game.world && feetStage >= 0) {
            p.moveScale = (feetStates[feetStage].equals("walk") || feetStates[feetStage].equals("stairs")) ? 0.22222222f : 1f;
        }
    }

    /**
     * Runs one gait segment: after 20 ticks the segment's key is held with the yaw and pitch
     * fixed, optional screenshots are taken, and the next segment starts when the player passes x
     * 45 or 330 ticks go by.
     */
    private boolean runStrideTest(InputHandler input, int timer) {
        PlayerController p = game.player;
        int i = strideIndex, t = timer - strideStart;
        float localX = p.position.x - originX;
        boolean crouch = i == 5, moving = t >= 20;
        if (i == 6) {
            // startstop: alternate 48 ticks moving and 42 ticks standing
            moving = t >= 20 && (t - 20) % 90 < 48;
        }
        // Reports "idle" before movement starts, except in startstop, which keeps its own label
        // throughout.
        FootDriftTracker.STANCE_LABEL = !moving && i != 6 ? "idle" : strideLabels[i];
        input.setMouseButton(0, false);
        input.setMouseButton(1, false);
        input.mouseDeltaY = 0f;
        input.mouseDeltaX = 0f;
        // Of W, A, S and D, only the segment's key can be down, and only while moving.
        for (int k : new int[]{GLFW.GLFW_KEY_W, GLFW.GLFW_KEY_A, GLFW.GLFW_KEY_S, GLFW.GLFW_KEY_D}) {
            input.setKey(k, moving && k == strideKeys[i]);
        }
        input.setKey(GLFW.GLFW_KEY_LEFT_CONTROL, crouch);
        for (int k : new int[]{GLFW.GLFW_KEY_SPACE, GLFW.GLFW_KEY_B, GLFW.GLFW_KEY_LEFT_SHIFT,
            GLFW.GLFW_KEY_LEFT_ALT, GLFW.GLFW_KEY_X, GLFW.GLFW_KEY_G}) {
            input.setKey(k, false);
        }
        p.yaw = STRIDE_YAW[i] * (float) Math.PI / 2;
        p.pitch = STRIDE_PITCH;
        // Shots only during the segment named in the property, and only while under its maximum.
        if (strideShots != null && strideShots[0].equals(strideLabels[i]) && game.launchOptions.screenshotPath() != null
            && strideShotCount < Integer.parseInt(strideShots[3])) {
            int delay = Integer.parseInt(strideShots[1]), every = Integer.parseInt(strideShots[2]);
            if (t >= delay && (t - delay) % every == 0) {
                game.screenshot.path = game.launchOptions.screenshotPath().replaceFirst("\\.png$", "")
                    + String.format(Locale.ROOT, "-%s-%03d.png", strideShots[0], strideShotCount);
                strideShotCount++;
            }
        }
        // strideStart = timer puts the new segment at t = 0 now; after the last segment the index
        // wraps back to walk.
        if (localX > 45f || t > 330) {
            strideStart = timer;
            startStride((i + 1) % strideLabels.length); // loops forever
        }
        return true;
    }

    // ---- cape/pose catalogue -----------------------------------------------------------------
    // Cycles through the stances below, each for its tick length.
    private static final String[] capeLabels = {"idle", "run", "jump", "crouch", "slide", "roll", "wallrun", "emote"};
    /**
     * The stances sum to 1140 ticks, after which the catalogue repeats.
     */
    private static final int[] capeLengths = {120, 150, 110, 120, 110, 130, 170, 230};
    private int capeSegment = -1;

    private boolean runCapeTest(InputHandler input, int timer) {
        int total = 0;
        for (int d : capeLengths) {
            total += d;
        }
        // Subtracts lengths until t fits: timer 300 gives 300 → 180 (i = 1) → 30 (i = 2), so
        // "jump" at t = 30.
        int t = timer % total, i = 0;
        for (; t >= capeLengths[i]; t -= capeLengths[i++]) {
        }
        String state = capeLabels[i];
        // Each new segment, including the wrap from emote back to idle, places the player once and
        // stops all motion.
        if (i != capeSegment) {
            capeSegment = i;
            if (state.equals("wallrun")) {
                // Wallrun uses the same spot and facing as the default test placement, beside the
                // z 6 wall.
                placePlayer(3f, 5.2f, (float) Math.PI / 2);
            } else {
                placePlayer(2f, 2.5f, (float) Math.PI / 2);
            }
            game.player.velocity.zero();
            MpTestBot.log("move_cape seg=" + state);
        }
        FootDriftTracker.STANCE_LABEL = state;
        input.setMouseButton(0, false);
        input.setMouseButton(1, false);
        input.mouseDeltaY = 0f;
        input.mouseDeltaX = 0f;
        boolean w = false, space = false, ctrl = false, roll = false, b = false;
        switch (state) {
            case "run":
                w = t >= 10;
                break;
            case "jump":
                w = t >= 5 && t < 80;
                space = (t >= 12 && t < 15) || (t >= 50 && t < 53);
                break;
            case "crouch":
                ctrl = true;
                break;
            case "slide":
                w = t >= 5 && t < 95;
                ctrl = t >= 45 && t < 95;
                break;
            // Two roll presses, at ticks 25 to 27 and 80 to 82, while W is held.
            case "roll":
                w = t >= 5 && t < 110;
                roll = (t >= 25 && t < 28) || (t >= 80 && t < 83);
                break;
            case "wallrun":
                w = t >= 10 && t < 160;
                space = t >= 30 && t < 33;
                break;
            case "emote":
                b = t >= 10 && t < 30;
                if (b) {
                    input.mouseDeltaY = -6f;
                }
                break;
            default:
                break;
        }
        input.setKey(GLFW.GLFW_KEY_W, w);
        input.setKey(GLFW.GLFW_KEY_SPACE, space);
        input.setKey(GLFW.GLFW_KEY_LEFT_CONTROL, ctrl);
        input.setKey(GLFW.GLFW_KEY_LEFT_ALT, roll);
        input.setKey(GLFW.GLFW_KEY_B, b);
        // Every key not driven by the switch is released; Left Alt is left out here because the
        // roll flag sets it above.
        for (int k : new int[]{GLFW.GLFW_KEY_A, GLFW.GLFW_KEY_S, GLFW.GLFW_KEY_D, GLFW.GLFW_KEY_LEFT_SHIFT,
            GLFW.GLFW_KEY_X, GLFW.GLFW_KEY_G}) {
            input.setKey(k, false);
        }
        return true;
    }

    /**
     * Synthetic debug camera for the scripted test as {x, y, z, yaw, pitch}; null when the camera
     * option is off or the room is not built yet. {@code behind} and {@code follow} track the player,
     * otherwise a fixed shot per mode.
     */
    float[] cameraPose() {
        if (!cameraDebug || world == null) {
            return null;
        }
        if (moveTestProperty.contains("behind")) {
            // Behind and slightly beside the player, aimed at a point above the player's feet.
            PlayerController p = game.player;
            // Forward vector for this yaw: yaw π/2 points to +x, and yaw π to +z.
            float fx = (float) Math.sin(p.yaw), fz = -(float) Math.cos(p.yaw);
            float dist = moveTestProperty.contains("near") ? 2.2f : 3.2f;
            // Offset back by dist and 0.6 to one side, along the vector perpendicular to forward.
            float cx = p.position.x - fx * dist + fz * 0.6f;
            float cy = p.position.y + 2.1f;
            float cz = p.position.z - fz * dist - fx * 0.6f;
            float sx = p.position.x - cx, sy = (p.position.y + 1.2f) - cy, sz = p.position.z - cz;
            float h = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
            // Yaw inverts the forward convention and pitch is positive when looking down. With
            // dist 3.2 the target lies 0.9 below and about 3.26 away horizontally, which gives a
            // pitch of about 0.27 rad.
            return new float[]{cx, cy, cz, (float) Math.atan2(sx, -sz), (float) -Math.asin(sy / h)};
        }
        // Follow camera: fixed world offset from the player, yaw/pitch aimed back at the player.
        if (moveTestProperty.contains("follow")) {
            PlayerController p = game.player;
            // offU is applied to x and offR to z: zigzag sits 4.5 back in x; "side" gives +0.3 x
            // and -4.2 z; otherwise -1.6 x and -3.2 z.
            float offR = mode.equals("zigzag") ? 0f : moveTestProperty.contains("side") ? -4.2f : -3.2f, offU = mode.equals("zigzag") ? -4.5f : moveTestProperty.contains("side") ? 0.3f : -1.6f;
            float cx = p.position.x + offU, cy = p.position.y + 1.6f, cz = p.position.z + offR;
            // Aims from 1.6 above the feet at a point 0.9 above them, using the same yaw and pitch
            // formulas as the behind camera.
            float sx = p.position.x - cx, sy = (p.position.y + 0.9f) - cy, sz = p.position.z - cz;
            float h = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
            return new float[]{cx, cy, cz, (float) Math.atan2(sx, -sz), (float) -Math.asin(sy / h)};
        }
        // Fixed shots are in world coordinates offset from the room origin; modes not listed use
        // the default shot from the -z side.
        float[] a;
        switch (mode) {
            case "mantle":
            case "mantle2":
                a = new float[]{originX + (mode.equals("mantle") ? 5.2f : 15.2f), ROOM_HEIGHT + 3.4f, originZ + 19.6f, 2.0207963f, 0.3f};
                break;
            case "zigzag":
                a = new float[]{originX + 26f, ROOM_HEIGHT + 9f, originZ + 14.8f, -1.5707964f, 0.35f};
                break;
            case "glide":
                a = new float[]{originX + 20f, ROOM_HEIGHT + 6f, originZ - 14f, (float) Math.PI, 0.1f};
                break;
            case "hits":
                a = new float[]{originX + 24f, ROOM_HEIGHT + 1.6f, originZ - 1.2f, (float) Math.PI, 0.05f};
                break;
            case "corpse":
                a = new float[]{originX + 15.5f, ROOM_HEIGHT + 2.2f, originZ + 1.5f, 2.3561945f, 0.2f};
                break;
            case "stage":
                // "front" switches the stage shot to a view from the +x end of the room.
                a = moveTestProperty.contains("front") ? new float[]{originX + 44f, ROOM_HEIGHT + 1.7f, originZ + 24f, -1.5707964f, 0.08f}
                    : new float[]{originX + 36f, ROOM_HEIGHT + 1.9f, originZ + 29.5f, 0f, 0.1f};
                break;
            default:
                a = new float[]{originX + 20f, ROOM_HEIGHT + 3.5f, originZ - 6f, (float) Math.PI, 0.12f};
                break;
        }
        return a;
    }

    /** Room origin in world coordinates. */
    Vector3f playerOrigin() {
        // The y component is the floor height, so adding local coordinates gives world
        // coordinates, matching fillBlocks.
        return new Vector3f(originX, ROOM_HEIGHT, originZ);
    }
}
