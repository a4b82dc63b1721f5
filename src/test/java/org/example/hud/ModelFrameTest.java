package org.example.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.example.render.Camera;
import org.example.terrain.SpawnLayout;
import org.example.terrain.World;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL33;
import org.lwjgl.system.MemoryUtil;

/** The models of a frame reach the picture: Game.drawModels draws the ribbon arch at the world's spawn (needs a display: xvfb-run). */
class ModelFrameTest {
    private static final int W = 160, H = 90;

    /** The child JVM's start: draws one frame of models into a hidden window and prints how many pixels they cover. */
    public static void main(String[] args) {
        GLFW.glfwInit();
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        long window = GLFW.glfwCreateWindow(W, H, "model test", 0L, 0L);
        GLFW.glfwMakeContextCurrent(window);
        GL.createCapabilities();
        Game game = new Game(new Game.GameOptions(7L, true, 1, null, false, null, null, null));
        game.world = new World(1L, 96, 16, 96);
        float[] spawn = SpawnLayout.spawnPoint(game.world);
        // The arch stands over the point 260 units from the spawn; seen from the side, 420 units off.
        float tipX = spawn[0] - 0.985f * 260f, tipZ = spawn[2] - 0.174f * 260f;
        Vector3f eye = new Vector3f(tipX + 0.174f * 420f, 200f, tipZ - 0.985f * 420f);
        Camera.viewProj.setPerspective((float) Math.toRadians(70), W / (float) H, 0.5f, 2000f)
                .lookAt(eye.x, eye.y, eye.z, tipX, 150f, tipZ, 0f, 1f, 0f);
        GL33.glViewport(0, 0, W, H);
        GL33.glClearColor(0f, 0f, 0f, 1f);
        GL33.glClear(GL33.GL_COLOR_BUFFER_BIT | GL33.GL_DEPTH_BUFFER_BIT);
        GL33.glEnable(GL33.GL_DEPTH_TEST);
        if (args.length == 0) game.drawModels(eye);
        ByteBuffer pixels = MemoryUtil.memAlloc(W * H * 4);
        GL33.glReadPixels(0, 0, W, H, GL33.GL_RGBA, GL33.GL_UNSIGNED_BYTE, pixels);
        int drawn = 0;
        for (int i = 0; i < W * H; i++)
            if ((pixels.get(i * 4) & 255) + (pixels.get(i * 4 + 1) & 255) + (pixels.get(i * 4 + 2) & 255) > 30) drawn++;
        System.out.println("model pixels " + drawn);
        GLFW.glfwDestroyWindow(window);
        GLFW.glfwTerminate();
    }

    @Test
    void drawModelsPutsTheArchOnScreen() throws Exception {
        assumeTrue(System.getenv("DISPLAY") != null, "no display: run the tests under xvfb-run");
        // A child JVM: the GL context and the render package's static caches stay out of the other tests.
        Process child = new ProcessBuilder(List.of(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "--enable-native-access=ALL-UNNAMED",
                "-cp", System.getProperty("java.class.path"), ModelFrameTest.class.getName()))
                .redirectErrorStream(true).start();
        String out = new String(child.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(child.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, child.exitValue(), out);
        int at = out.indexOf("model pixels ");
        assertTrue(at >= 0, out);
        int drawn = Integer.parseInt(out.substring(at + 13).strip().split("\\s")[0]);
        assertTrue(drawn > W * H / 50, "arch pixels: " + drawn);
    }
}
