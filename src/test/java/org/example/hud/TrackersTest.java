/*
 * Feeds FootDriftTracker and GaitTracker a scripted walk and checks the single report line each
 * prints. printed() swaps System.out for a buffer while the body runs and restores it in finally.
 * number() pulls one name=value field from a line. The foot-drift test walks a Pose over a flat
 * world at 3 units a second. The gait test moves a biped gait controller's body along -z at 3 and
 * records two enemies each frame.
 */
package org.example.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.example.cloth.GaitController;
import org.example.cloth.Pose;
import org.example.cloth.SurfaceProbe;
import org.example.terrain.World;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/** The gait and foot-drift measurements: what they print for a walk they are fed. */
class TrackersTest {

    /** Runs body with stdout caught and returns what it printed. */
    private static String printed(Runnable body) {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Autoflush is on, so each println lands in the buffer at once.
        System.setOut(new PrintStream(bytes, true));
        try {
            body.run();
        } finally {
            System.setOut(out);
        }
        return bytes.toString();
    }

    private static float number(String line, String name) {
        // The name goes into the regex as is, so "steps/s" works because the slash is not special.
        // The value may only be digits and dots after optional spaces.
        Matcher m = Pattern.compile(name + "=\\s*([0-9.]+)").matcher(line);
        assertTrue(m.find(), name + " in " + line);
        return Float.parseFloat(m.group(1));
    }

    @Test
    void footDriftReportsAWalkOnTheTerrain() {
        World world = new World(1L, 96, 16, 96);
        for (int x = 0; x < 96; x++)
            for (int z = 0; z < 96; z++)
                for (int y = 0; y < 4; y++) world.setBlock(x, y, z, (byte) 1);
        TerrainProbe probe = new TerrainProbe(world);
        Pose pose = new Pose();
        // The pose starts on the floor at x 5, z 24 and moves along +x at 3 units a second, with
        // yaw set to -π/2.
        pose.camera.position.set(5f, world.groundHeightAt(5f, 6f, 24f), 24f);
        pose.camera.velocity.set(3f, 0f, 0f);
        pose.camera.yaw = (float) (-Math.PI / 2);
        FootDriftTracker tracker = new FootDriftTracker("local");
        String out = printed(() -> {
            // STANCE_LABEL is static, so it is reset to empty after the capture. Otherwise later
            // tests would inherit "idle".
            FootDriftTracker.STANCE_LABEL = "walk";
            float dt = 1 / 60f;
            // 40 frames of 1/60 s are two thirds of a second, about 2 units of travel.
            for (int i = 0; i < 40; i++) {
                pose.camera.position.x += 3f * dt;
                pose.update(dt, probe);
                tracker.update(pose, dt, probe);
            }
            // Two thirds of a second prints nothing yet; a new label closes the window under the old one.
            FootDriftTracker.STANCE_LABEL = "idle";
            tracker.update(pose, dt, probe);
        });
        FootDriftTracker.STANCE_LABEL = "";
        // Exactly one line means the window closed once, on the label change, and printed under
        // the old label, walk.
        String[] lines = out.strip().split("\n");
        assertEquals(1, lines.length, out);
        assertTrue(lines[0].startsWith("FOOTDRIFT local walk"), out);
        assertEquals(3f, number(lines[0], "speed"), 0.01f);
        assertTrue(number(lines[0], "stances") >= 2, out);
        assertTrue(number(lines[0], "worst") < 2f, "planted feet hold still: " + out);
        assertTrue(number(lines[0], "steps/s") > 1f, out);
    }

    @Test
    void gaitReportsTheTrackedEnemyOnly() {
        // The troll sits 9 units away, and its record calls must print nothing, since only the
        // grunt's line is expected.
        Enemy grunt = new Enemy(Enemy.Type.GRUNT, 0f, 0f, 0f, 0f), other = new Enemy(Enemy.Type.TROLL, 9f, 0f, 0f, 0f);
        RenderState loco = new RenderState(grunt.type), otherLoco = new RenderState(other.type);
        loco.gait = new GaitController(GaitController.GaitPattern.BIPED);
        otherLoco.gait = new GaitController(GaitController.GaitPattern.BIPED);
        for (int i = 0; i < 2; i++) {
            // The hips sit 0.2 either side of centre at height 0.9, each foot straight below its
            // hip.
            loco.gait.legs[i].hipOffset.set(i == 0 ? -0.2f : 0.2f, 0.9f, 0f);
            loco.gait.legs[i].footOffset.set(i == 0 ? -0.2f : 0.2f, 0f, 0f);
        }
        Vector3f body = new Vector3f(0f, 0.9f, 0f), velocity = new Vector3f(0f, 0f, -3f);
        // Plants both feet on the plane before the first update, so the walk starts from a
        // standing pose.
        loco.gait.placeFeet(SurfaceProbe.PLANE_PROBE, body, 0f);
        // Both states report speed 3, so the printed speed must read 3.
        loco.speed = otherLoco.speed = 3f;
        String out = printed(() -> {
            float dt = 1 / 60f;
            // 70 frames cover about 1.17 s, a bit over two cycles of the bob.
            for (int frame = 0; frame < 70; frame++) {
                body.z -= 3f * dt;
                loco.gait.update(dt, SurfaceProbe.PLANE_PROBE, body, 0f, velocity, 0f);
                // The body bobs 4 cm each way at two cycles a second.
                loco.bodyY = 0.9f + 0.04f * (float) Math.sin(frame * dt * 4 * Math.PI);
                GaitTracker.record(grunt, loco, dt, frame);
                GaitTracker.record(other, otherLoco, dt, frame);
            }
        });
        String[] lines = out.strip().split("\n");
        assertEquals(1, lines.length, out);
        assertTrue(lines[0].startsWith("ENEMYGAIT GRUNT"), out);
        assertEquals(3f, number(lines[0], "speed"), 0.01f);
        float bounce = number(lines[0], "bounce");
        // The bob swings 4 cm each way, 8 cm in all. The check only requires the reported bounce
        // to fall between 2 and 9.
        assertTrue(bounce > 2f && bounce < 9f, "bounce of a 4 cm bob: " + out);
        assertTrue(number(lines[0], "steps/s") > 0f, out);
    }
}
