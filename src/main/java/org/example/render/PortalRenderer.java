/*
 * Renders each portal's camera view into its own offscreen target, then draws the portal as a disc
 * that shows either that view or a rainbow swirl. beginPass creates a slot's framebuffer on first
 * use and rebuilds it when the size changes; the framebuffer has an RGBA16F color texture and a
 * 24-bit depth renderbuffer. beginPass binds it and saves the caller's framebuffer, viewport and
 * depth range, and endPass restores them. That saved state is held only once, so passes must not
 * nest. drawPortal samples the slot's texture at each fragment's screen position. The static
 * helpers build the portal-to-portal basis, the portal camera's view matrix, and a projection
 * whose near plane is replaced by the portal plane.
 */
package org.example.render;

import java.nio.FloatBuffer;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33;
import org.lwjgl.system.MemoryUtil;

/**
 * The render targets for the portal views, the drawing of the portal discs
 * with their swirling Bifröst light where no view has been rendered yet, and
 * the matrix math for the portal cameras, including the oblique near-plane clip.
 */
public final class PortalRenderer {
    /** One render target per portal. */
    public static final int SLOT_COUNT = 2;
    /**
     * Parallel per-slot GL object names and sizes, indexed by slot; a framebuffer name of 0 means
     * the slot's target has not been created yet.
     */
    private final int[] framebuffers = new int[SLOT_COUNT];
    private final int[] textures = new int[SLOT_COUNT];
    private final int[] renderbuffers = new int[SLOT_COUNT];
    private final int[] widths = new int[SLOT_COUNT];
    private final int[] heights = new int[SLOT_COUNT];

    private final ShaderProgram shader;
    private final int vao, vbo, vertexCount;
    /**
     * Written by beginPass and read back by endPass; a second beginPass before endPass overwrites
     * them.
     */
    private int savedFramebuffer;
    private final int[] savedViewport = new int[4];
    private final float[] savedDepthRange = new float[2];

    /**
     * Number of pie-slice triangles approximating the unit circle; more gives a rounder rim at the
     * cost of vertices.
     */
    private static final int SEGMENTS = 40;

    public PortalRenderer() {
        // The vertex shader places each unit-disc point at uC + uR·x·uHw + uU·y·uHh. The fragment
        // shader discards fragments beyond radius uOpen and mixes the view toward the swirl by k.
        // With uLive 0, k is 1 (all swirl). With uLive 1, k is 0 once uOpen reaches about 0.87
        // (1/1.15), and at uOpen 0.5 it is (1 − 0.575)·2 = 0.85. The outer 0.2 of the radius
        // blends into the rim.
        shader = new ShaderProgram(
                "layout(location=0) in vec2 aLocal;\n"
                        + "uniform mat4 uViewProj;\n"
                        + "uniform vec3 uC, uR, uU;\n"
                        + "uniform float uHw, uHh;\n"
                        + "out vec2 vL;\n"
                        + "void main() {\n"
                        + "    vL = aLocal;\n"
                        + "    vec3 p = uC + uR * aLocal.x * uHw + uU * aLocal.y * uHh;\n"
                        + "    gl_Position = uViewProj * vec4(p, 1.0);\n"
                        + "}",
                "uniform sampler2D uView;\n"
                        + "uniform vec2 uScreen;\n"
                        + "uniform float uTime, uOpen, uLive, uHue;\n"
                        + "in vec2 vL;\n"
                        + "out vec4 frag;\n"
                        + "vec3 rainbow(float h) { return clamp(abs(mod(h * 6.0 + vec3(0.0, 4.0, 2.0), 6.0) - 3.0) - 1.0, 0.0, 1.0); }\n"
                        + "void main() {\n"
                        + "    float d = length(vL);\n"
                        + "    float r = uOpen;\n"
                        + "    if (d > r) discard;\n"
                        + "    vec2 uv = gl_FragCoord.xy / uScreen;\n"
                        + "    vec3 c = texture(uView, uv).rgb;\n"
                        + "    float a = atan(vL.y, vL.x) / 6.2831853;\n"
                        + "    // Swirling Bifr\u00f6st light where there is no view yet (opening, too far, the second portal missing).\n"
                        + "    vec3 swirl = rainbow(fract(a * 2.0 + uTime * 0.25 + d * 1.3 + uHue)) * (0.8 + 0.6 * d);\n"
                        + "    swirl = mix(vec3(1.0, 0.97, 0.9) * 1.3, swirl, smoothstep(0.0, 0.6, d));\n"
                        + "    float k = clamp((1.0 - uLive) + (1.0 - clamp(uOpen * 1.15, 0.0, 1.0)) * 2.0, 0.0, 1.0);\n"
                        + "    c = mix(c, swirl, k);\n"
                        + "    // A thin shimmer over the view, and the rainbow rim.\n"
                        + "    c += rainbow(fract(a - uTime * 0.2 + uHue)) * 0.08 * uLive;\n"
                        + "    float edge = smoothstep(r - 0.2, r - 0.02, d);\n"
                        + "    vec3 rim = rainbow(fract(a * 1.0 - uTime * 0.45 + uHue)) * 2.4 + vec3(0.25);\n"
                        + "    c = mix(c, rim, edge);\n"
                        + "    frag = vec4(c, 1.0);\n"
                        + "}");
        // Each segment is its own triangle (center, angle a0, angle a1), so 40 × 3 = 120 vertices
        // of 2 floats each, 240 floats in all.
        vertexCount = SEGMENTS * 3;
        FloatBuffer data = MemoryUtil.memAllocFloat(vertexCount * 2);
        for (int i = 0; i < SEGMENTS; i++) {
            double a0 = i * 2.0 * Math.PI / SEGMENTS;
            double a1 = (i + 1) * 2.0 * Math.PI / SEGMENTS;
            // The center is repeated for every triangle because the mesh is drawn as GL_TRIANGLES,
            // not as a fan.
            data.put(0).put(0);
            data.put((float) Math.cos(a0)).put((float) Math.sin(a0));
            data.put((float) Math.cos(a1)).put((float) Math.sin(a1));
        }
        // Flipping sets the limit to the written floats, so glBufferData uploads exactly those.
        data.flip();
        vao = GL33.glGenVertexArrays();
        vbo = GL33.glGenBuffers();
        GL33.glBindVertexArray(vao);
        GL33.glBindBuffer(GL33.GL_ARRAY_BUFFER, vbo);
        GL33.glBufferData(GL33.GL_ARRAY_BUFFER, data, GL33.GL_STATIC_DRAW);
        GL33.glVertexAttribPointer(0, 2, GL33.GL_FLOAT, false, 2 * Float.BYTES, 0L);
        GL33.glEnableVertexAttribArray(0);
        GL33.glBindVertexArray(0);
        // glBufferData has already copied the data into the GL buffer, so the off-heap buffer can
        // be freed here.
        MemoryUtil.memFree(data);
    }

    /** Redirects drawing into the given portal's own view texture. */
    public void beginPass(int slot, int width, int height) {
        // Saves the caller's binding, viewport and depth range before they are changed, for
        // endPass to restore.
        savedFramebuffer = GL33.glGetInteger(GL33.GL_FRAMEBUFFER_BINDING);
        GL33.glGetIntegerv(GL33.GL_VIEWPORT, savedViewport);
        GL33.glGetFloatv(GL33.GL_DEPTH_RANGE, savedDepthRange);
        // A target is created on first use and rebuilt whenever the requested size differs from
        // the allocated one.
        if (framebuffers[slot] == 0 || widths[slot] != width || heights[slot] != height) {
            createTargets(slot, width, height);
        }
        // Rebinds even when no rebuild happened; when a rebuild does happen, createTargets already
        // leaves this framebuffer bound.
        GL33.glBindFramebuffer(GL33.GL_FRAMEBUFFER, framebuffers[slot]);
        GL33.glViewport(0, 0, width, height);
        // The portal pass uses the full depth range.
        GL33.glDepthRange(0.0, 1.0);
        GL33.glClearColor(0f, 0f, 0f, 1f);
        // Clears color to opaque black and clears depth, so nothing of the previous view remains.
        GL33.glClear(GL33.GL_COLOR_BUFFER_BIT | GL33.GL_DEPTH_BUFFER_BIT);
    }

    /**
     * Restores what the latest beginPass saved. Called without a prior beginPass, it binds
     * framebuffer 0 with an all-zero viewport and depth range.
     */
    public void endPass() {
        GL33.glBindFramebuffer(GL33.GL_FRAMEBUFFER, savedFramebuffer);
        GL33.glViewport(savedViewport[0], savedViewport[1], savedViewport[2], savedViewport[3]);
        GL33.glDepthRange(savedDepthRange[0], savedDepthRange[1]);
    }

    /**
     * Deletes the slot's existing objects before making new ones, so a resize replaces them rather
     * than piling them up. The texture and renderbuffer stay bound to their targets afterwards.
     */
    private void createTargets(int slot, int width, int height) {
        if (framebuffers[slot] != 0) {
            GL33.glDeleteFramebuffers(framebuffers[slot]);
            GL33.glDeleteTextures(textures[slot]);
            GL33.glDeleteRenderbuffers(renderbuffers[slot]);
        }
        framebuffers[slot] = GL33.glGenFramebuffers();
        GL33.glBindFramebuffer(GL33.GL_FRAMEBUFFER, framebuffers[slot]);
        textures[slot] = GL33.glGenTextures();
        GL33.glBindTexture(GL11.GL_TEXTURE_2D, textures[slot]);
        // RGBA16F keeps color values above 1 un-clipped.
        GL33.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA16F, width, height, 0,
                GL11.GL_RGBA, GL11.GL_FLOAT, 0);
        // Only level 0 is allocated (with no initial data), so the minifying filter must be a
        // non-mipmap one like LINEAR, or the texture would be incomplete.
        GL33.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL33.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        // Clamping keeps lookups at the screen edges from wrapping to the opposite side.
        GL33.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL33.GL_CLAMP_TO_EDGE);
        GL33.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL33.GL_CLAMP_TO_EDGE);
        GL33.glFramebufferTexture2D(GL33.GL_FRAMEBUFFER, GL33.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, textures[slot], 0);
        renderbuffers[slot] = GL33.glGenRenderbuffers();
        GL33.glBindRenderbuffer(GL33.GL_RENDERBUFFER, renderbuffers[slot]);
        // Gives the portal pass its own depth buffer at the same size as the color texture.
        GL33.glRenderbufferStorage(GL33.GL_RENDERBUFFER, GL14.GL_DEPTH_COMPONENT24, width, height);
        GL33.glFramebufferRenderbuffer(GL33.GL_FRAMEBUFFER, GL33.GL_DEPTH_ATTACHMENT,
                GL33.GL_RENDERBUFFER, renderbuffers[slot]);
        // Recorded for beginPass's size check.
        widths[slot] = width;
        heights[slot] = height;
    }

    /**
     * Draws one portal's camera view (or its swirl, with a negative slot
     * or while it has no view) as a disc spanned by the right and up axes
     * (r, u) around the center c.
     */
    public void drawPortal(int slot, Matrix4f viewProj, Vector3f c, Vector3f r, Vector3f u,
                           float hw, float hh, float time, float openness, float hue) {
        // The current viewport size becomes uScreen, so the shader's lookup gl_FragCoord / uScreen
        // stretches the view texture over the whole viewport. The view lines up only when it was
        // rendered at this viewport's size.
        int[] viewport = new int[4];
        GL33.glGetIntegerv(GL33.GL_VIEWPORT, viewport);
        shader.use();
        shader.setUniformMatrix4("uViewProj", viewProj);
        shader.setUniform3f("uC", c.x, c.y, c.z);
        shader.setUniform3f("uR", r.x, r.y, r.z);
        shader.setUniform3f("uU", u.x, u.y, u.z);
        shader.setUniform1f("uHw", hw);
        shader.setUniform1f("uHh", hh);
        shader.setUniform2f("uScreen", viewport[2], viewport[3]);
        shader.setUniform1f("uTime", time);
        shader.setUniform1f("uOpen", openness);
        shader.setUniform1f("uHue", hue);
        // uLive is 1 only for a non-negative slot whose texture exists. The slot >= 0 test comes
        // first, so a negative slot never indexes the array.
        shader.setUniform1f("uLive", slot >= 0 && textures[slot] != 0 ? 1f : 0f);
        shader.setUniform1i("uView", 0);
        GL33.glActiveTexture(GL33.GL_TEXTURE0);
        // A negative slot binds no texture; with uLive 0 the shader then shows only the swirl.
        GL33.glBindTexture(GL11.GL_TEXTURE_2D, slot >= 0 ? textures[slot] : 0);
        // Both faces of the disc are drawn, and face culling remains disabled after this call.
        GL33.glDisable(GL11.GL_CULL_FACE);
        GL33.glBindVertexArray(vao);
        GL33.glDrawArrays(GL11.GL_TRIANGLES, 0, vertexCount);
        GL33.glBindVertexArray(0);
    }

    /**
     * The anchor-to-anchor basis matrix: it carries directions from this
     * portal's anchor frame into the exit portal's anchor frame, rotated
     * 180 degrees about the up axis (the exit's x and z axes are negated).
     */
    public static Matrix4f buildPortalBasis(Vector3f axisXThis, Vector3f axisYThis, Vector3f axisZThis,
                                            Vector3f axisXThat, Vector3f axisYThat, Vector3f axisZThat,
                                            Matrix4f out) {
        // JOML's set takes columns, so this frame's three axes become the columns; the transpose
        // turns a world direction into its coordinates along those axes.
        Matrix4f fromThis = new Matrix4f().set(
                axisXThis.x, axisXThis.y, axisXThis.z, 0f,
                axisYThis.x, axisYThis.y, axisYThis.z, 0f,
                axisZThis.x, axisZThis.y, axisZThis.z, 0f,
                0f, 0f, 0f, 1f);
        // The columns are the exit frame's axes with x and z negated, turning local coordinates
        // back into world space.
        Matrix4f toThat = new Matrix4f().set(
                -axisXThat.x, -axisXThat.y, -axisXThat.z, 0f,
                 axisYThat.x,  axisYThat.y,  axisYThat.z, 0f,
                -axisZThat.x, -axisZThat.y, -axisZThat.z, 0f,
                0f, 0f, 0f, 1f);
        // Transposing stands in for inverting, so the axes must be orthonormal; transposing
        // fromThis in place is harmless because it is a local. Example: axisZThis maps to local
        // (0,0,1) and then to −axisZThat, while axisYThis maps to axisYThat.
        return out.set(toThat).mul(fromThis.transpose());
    }

    /**
     * The view matrix for one portal's own camera: the given view, moved to
     * the camera position, turned by the transposed basis and shifted back
     * by the offset.
     */
    public static Matrix4f buildCameraMatrix(Matrix4f view, Vector3f cameraPos, Vector3f offset,
                                             Matrix4f basisTranspose, Matrix4f out) {
        // Applied to a point, this matrix first subtracts offset, then applies the basis (the copy
        // transposed back), then adds cameraPos. Working on the copy leaves basisTranspose itself
        // unchanged.
        Matrix4f cam = new Matrix4f()
                .translation(cameraPos)
                .mul(new Matrix4f(basisTranspose).transpose())
                .translate(-offset.x, -offset.y, -offset.z);
        // The given view is applied last, after this portal transform.
        return out.set(view).mul(cam);
    }

    /**
     * Reshapes the projection's near plane to the given world-space plane,
     * transformed into eye space (oblique near-plane clipping).
     */
    public static Matrix4f obliqueClipProjection(Matrix4f projection, Matrix4f view,
                                                 Vector3f worldPlaneNormal, Vector3f worldPlanePoint,
                                                 Matrix4f out) {
        out.set(projection);
        // The plane is stored as (n, −n·p): a point x lies on it when n·x + w = 0, and n·x + w > 0
        // on the side n points to.
        Vector4f plane = new Vector4f(worldPlaneNormal.x, worldPlaneNormal.y, worldPlaneNormal.z,
                -(worldPlaneNormal.x * worldPlanePoint.x
                        + worldPlaneNormal.y * worldPlanePoint.y
                        + worldPlaneNormal.z * worldPlanePoint.z));
        // Planes transform by the inverse transpose of the point transform, which here is the
        // world-to-eye view.
        Vector4f eyePlane = new Matrix4f(view).invert().transpose().transform(plane);
        // eyePlane.w is the plane evaluated at the eye (the eye-space origin). The clip is applied
        // only when the eye is clearly on the plane's negative side.
        if (eyePlane.w > -0.0001f) {
            return out; // camera on or in front of the plane: leave the projection alone
        }
        // q is the eye-space point of the frustum corner opposite the plane. It is found by
        // sending the clip-space corner (sign x, sign y, 1, 1) back through the projection.
        float qx = (Math.signum(eyePlane.x) + out.m20()) / out.m00();
        float qy = (Math.signum(eyePlane.y) + out.m21()) / out.m11();
        float qz = -1f;
        float qw = (1f + out.m22()) / out.m32();
        // s scales the plane so that q ends up on the far plane once the row is replaced.
        float s = 2f / (eyePlane.x * qx + eyePlane.y * qy + eyePlane.z * qz + eyePlane.w * qw);
        // JOML's mCR means column C, row R, so these four setters rewrite the projection's z row
        // to s·plane + (0,0,1,0). With a perspective w row of (0,0,−1,0), a point on the plane
        // gets clip z = −w, which puts it on the near plane.
        out.m02(eyePlane.x * s);
        out.m12(eyePlane.y * s);
        out.m22(eyePlane.z * s + 1f);
        out.m32(eyePlane.w * s);
        return out;
    }
}
