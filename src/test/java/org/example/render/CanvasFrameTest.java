/*
 * Opens one hidden GLFW window with an OpenGL 3.3 core context for the whole class. Each test
 * draws through Canvas, ShapeBatch, PropRenderer or BlockBatchRenderer and reads the framebuffer
 * back with frame(). All tests share the context and the static Camera.viewProj, so a test that
 * changes clear colour or depth testing sets them back. Without DISPLAY the whole class is
 * skipped, not failed.
 */
package org.example.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.ByteBuffer;
import org.example.terrain.ObjectType;
import org.example.terrain.Prop;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL33;
import org.lwjgl.system.MemoryUtil;

/** Draws into a hidden GLFW window's framebuffer (a display is needed: run under xvfb-run) and reads the pixels back. */
class CanvasFrameTest {
    /**
     * The window and the read-back area are both W by H, so pixel indices are y * W + x in canvas
     * coordinates.
     */
    private static final int W = 96, H = 64;
    private static long window;

    @BeforeAll
    static void openContext() {
        assumeTrue(System.getenv("DISPLAY") != null, "no display: run the tests under xvfb-run");
        assertTrue(GLFW.glfwInit());
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        window = GLFW.glfwCreateWindow(W, H, "canvas test", 0L, 0L);
        assertTrue(window != 0L);
        GLFW.glfwMakeContextCurrent(window);
        GL.createCapabilities();
    }

    @AfterAll
    static void closeContext() {
        // window stays 0 when the assumption skipped the class or creation failed, and then there
        // is nothing to destroy.
        if (window != 0L) GLFW.glfwDestroyWindow(window);
        GLFW.glfwTerminate();
    }

    private static int[] frame() {
        // glReadPixels needs a direct buffer, so it is allocated off-heap and freed by hand below;
        // RGBA takes 4 bytes per pixel.
        ByteBuffer buf = MemoryUtil.memAlloc(W * H * 4);
        GL33.glReadPixels(0, 0, W, H, GL33.GL_RGBA, GL33.GL_UNSIGNED_BYTE, buf);
        int[] rgb = new int[W * H];
        // GL rows run bottom up; flip them to the canvas's y-down rows.
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++) {
                // Canvas row y comes from GL row H - 1 - y; for example the top row, y = 0, reads
                // GL row 63.
                int i = ((H - 1 - y) * W + x) * 4;
                // Alpha is dropped, so pixels compare as plain 0xRRGGBB values and the clear
                // colour reads as 0.
                rgb[y * W + x] = (buf.get(i) & 255) << 16 | (buf.get(i + 1) & 255) << 8 | buf.get(i + 2) & 255;
            }
        MemoryUtil.memFree(buf);
        return rgb;
    }

    @Test
    void rectAndTextReachTheFrame() {
        GL33.glViewport(0, 0, W, H);
        GL33.glClearColor(0f, 0f, 0f, 1f);
        GL33.glClear(GL33.GL_COLOR_BUFFER_BIT);
        Canvas canvas = new Canvas(W, H);
        canvas.fillRect(4, 4, 20, 20, 0xFF0000, 1f);
        canvas.fillRect(4, 30, 20, 20, 0x00FF00, 0.5f);
        canvas.drawText("HI", 40, 8, 32, 0xFFFFFF, 1f, 1, 0f);
        canvas.flush();
        assertEquals(GL33.GL_NO_ERROR, GL33.glGetError());
        int[] px = frame();
        // (14, 14) lies inside the red square spanning 4..24 on both axes.
        assertEquals(0xFF0000, px[14 * W + 14]);
        // Half alpha over black: green at about 128.
        int g = px[40 * W + 14] >> 8 & 255;
        assertTrue(g > 110 && g < 145, "blended green " + g);
        assertEquals(0, px[60 * W + 2]);
        // Inside the text's box some pixels are white (the H stems, filtered from the atlas), others stay black.
        int white = 0, black = 0;
        // Measuring with the same size, face and tracking as drawText bounds the scan; the rows
        // 8..40 cover the 32-pixel size.
        float textW = canvas.measureText("HI", 32, 1, 0f);
        for (int y = 8; y < 40; y++)
            for (int x = 40; x < 40 + (int) textW; x++) {
                if ((px[y * W + x] & 0xFF) > 200 && (px[y * W + x] >> 16) > 200) white++;
                if (px[y * W + x] == 0) black++;
            }
        assertTrue(white > 40 && black > 40, white + " white, " + black + " black");
        // Right of the measured width nothing was drawn.
        for (int y = 8; y < 40; y++) assertEquals(0, px[y * W + 40 + (int) textW + 3]);
    }

    @Test
    void clipKeepsShapesInsideItsRectangle() {
        GL33.glClear(GL33.GL_COLOR_BUFFER_BIT);
        Canvas canvas = new Canvas(W, H);
        // Only the 10..20 square survives the full-frame fill; (5, 5) and (15, 25) lie outside it.
        canvas.clipRect(10, 10, 10, 10);
        canvas.fillRect(0, 0, W, H, 0x0000FF, 1f);
        canvas.flush();
        int[] px = frame();
        assertEquals(0x0000FF, px[15 * W + 15]);
        assertEquals(0, px[5 * W + 5]);
        assertEquals(0, px[25 * W + 15]);
    }

    @Test
    void worldShapesDrawThroughTheCameraMatrix() {
        GL33.glClear(GL33.GL_COLOR_BUFFER_BIT);
        // The ortho view spans 4 units over 96 pixels, so W / 4 = 24 pixels right of centre is 1
        // unit out, beyond the box's 0.5 half extent.
        Camera.viewProj.identity().ortho(-2f, 2f, -2f, 2f, -10f, 10f);
        ShapeBatch shapes = new ShapeBatch();
        // Half extent 0.5 in a 4 unit wide view: a quarter of the frame around its centre.
        shapes.box(0f, 0f, 0f, 0.5f, 0.5f, 0.5f, 0f, 1f, 1f, 0f, 1f);
        shapes.flush();
        int[] px = frame();
        assertEquals(0xFFFF00, px[(H / 2) * W + W / 2]);
        assertEquals(0, px[(H / 2) * W + W / 2 + W / 4]);
    }

    @Test
    void blocksAndPropsDrawIntoTheWorld() {
        // A blue clear makes any non-blue pixel count as drawn geometry. Depth testing is on only
        // for this test, and the black clear colour is restored at the end.
        GL33.glClearColor(0f, 0f, 1f, 1f);
        GL33.glClear(GL33.GL_COLOR_BUFFER_BIT | GL33.GL_DEPTH_BUFFER_BIT);
        GL33.glEnable(GL33.GL_DEPTH_TEST);
        // The eye sits at (0, 1, 4) looking towards (0, 0.5, 0), and the same eye position goes to
        // both render calls.
        Camera.viewProj.setPerspective(1f, W / (float) H, 0.1f, 100f).lookAt(0f, 1f, 4f, 0f, 0.5f, 0f, 0f, 1f, 0f);
        PropRenderer props = new PropRenderer();
        props.reload();
        props.setInstances(java.util.List.of(new Prop(ObjectType.CRATE, 0f, 0f, 0f, 0f, 1f, 0)));
        props.render(Camera.viewProj, new org.joml.Vector3f(0f, 1f, 4f), 0f, 100f);
        // A textured ground slab under the crate, through the terrain's block shader.
        BlockBatchRenderer blocks = new BlockBatchRenderer();
        blocks.addBoxTextured(0f, -0.5f, 0f, 20f, 1f, 20f, 0f, 0f, 1f, 1f, 1f, 0f, 0, 1, 2, 1);
        blocks.drawScene(Camera.viewProj, new org.joml.Vector3f(0f, 1f, 4f), true);
        GL33.glDisable(GL33.GL_DEPTH_TEST);
        assertEquals(GL33.GL_NO_ERROR, GL33.glGetError());
        assertEquals(1, props.getDrawnCount());
        int[] px = frame();
        // The crate fills the middle of the view, the ground the bottom rows; the sky corner keeps the clear colour.
        assertTrue(px[(H / 2) * W + W / 2] != 0x0000FF, "crate drawn");
        assertTrue(px[(H - 2) * W + 2] != 0x0000FF, "ground drawn");
        // The top-left pixel sees only sky, so it must keep the clear colour.
        assertEquals(0x0000FF, px[0]);
        props.dispose();
        GL33.glClearColor(0f, 0f, 0f, 1f);
    }

    @Test
    void worldShaderPreludeCompiles() {
        // The fragment shader calls the shade, fogged and occlusion helpers from
        // Camera.SHADER_COMMON and writes gP. Applying the camera uniforms afterwards must leave
        // no GL error.
        ShaderProgram program = new ShaderProgram("layout(location=0) in vec3 aPos;\nvoid main() { gl_Position = vec4(aPos, 1.0); }",
                Camera.SHADER_COMMON + "out vec4 frag;\nvoid main() { gP = vec3(0.0);\n"
                        + "    vec3 c = shade(vec3(0.5), vec3(0.0, 1.0, 0.0), vec3(0.0, 0.0, 1.0), 1.0, 1.0, 0.0, 0.2);\n"
                        + "    frag = vec4(fogged(c * occlusion(0.5), 10.0, vec3(0.0, 0.0, 1.0), 1.0), 1.0); }");
        program.use();
        Camera.applyUniforms(program, true);
        assertEquals(GL33.GL_NO_ERROR, GL33.glGetError());
        program.delete();
    }
}
