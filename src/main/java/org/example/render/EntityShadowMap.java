/*
 * Renders a depth-only shadow map from the sun around a point in front of the player and exposes
 * it to shaders through a static reference to the most recently constructed instance. The
 * constructor builds a depth texture and a framebuffer sized by shadow quality. beginShadowPass
 * builds a texel-snapped orthographic light projection, saves the caller's viewport, depth range
 * and framebuffer, and binds the map for drawing. It returns false without touching GL state when
 * shadows are off or the sun is too low. endShadowPass must follow a true return: it restores the
 * saved state and marks the map ready. applyShadowUniforms then binds the texture to unit 6 and
 * switches shadows on only while the map is ready.
 */
package org.example.render;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL33;

public final class EntityShadowMap {
    private static final int MAX_SHADOW_SIZE = 2048;
    private static final int LOW_SHADOW_SIZE = 1024;
    private static final float SHADOW_EXTENT = 48.0f;
    private static final float LIGHT_DISTANCE = 22.0f;
    private static final float NEAR_PAD = 260.0f;
    private static final float DEPTH_SPAN = 560.0f;
    static final int SHADOW_TEXTURE_UNIT = 6;

    private static EntityShadowMap current;

    private final int framebuffer;
    private final int depthTexture;
    private int mapSize;
    private boolean shadowReady;

    private final Matrix4f lightView = new Matrix4f();
    private final Matrix4f lightProjection = new Matrix4f();
    private final Matrix4f shadowMatrix = new Matrix4f();
    private final Vector3f lightDir = new Vector3f();
    private final Vector3f lightPos = new Vector3f();
    private final Vector3f scratch = new Vector3f();
    private final Vector3f upVector = new Vector3f();
    private final Vector4f homogeneousPos = new Vector4f();
    private final int[] savedViewport = new int[4];
    private final float[] savedDepthRange = new float[2];
    private int savedFramebuffer;

    public EntityShadowMap() {
        this.depthTexture = GL33.glGenTextures();
        // Quality 1 selects 1024 texels; any other value selects 2048.
        this.mapSize = GraphicsSettings.getShadowQuality() == 1 ? LOW_SHADOW_SIZE : MAX_SHADOW_SIZE;
        allocateDepthTexture();

        this.framebuffer = GL33.glGenFramebuffers();
        GL33.glBindFramebuffer(GL33.GL_FRAMEBUFFER, this.framebuffer);
        GL33.glFramebufferTexture2D(GL33.GL_FRAMEBUFFER, GL33.GL_DEPTH_ATTACHMENT, GL33.GL_TEXTURE_2D, this.depthTexture, 0);
        // There is no colour attachment. Without NONE here, the default draw and read buffers
        // would name an absent attachment, and the completeness check below would fail.
        GL33.glDrawBuffer(GL33.GL_NONE);
        GL33.glReadBuffer(GL33.GL_NONE);
        if (GL33.glCheckFramebufferStatus(GL33.GL_FRAMEBUFFER) != GL33.GL_FRAMEBUFFER_COMPLETE) {
            throw new IllegalStateException("Entity shadow framebuffer incomplete");
        }
        GL33.glBindFramebuffer(GL33.GL_FRAMEBUFFER, 0);
        // Only the latest instance is seen by applyShadowUniforms.
        current = this;
    }

    private void allocateDepthTexture() {
        GL33.glBindTexture(GL33.GL_TEXTURE_2D, this.depthTexture);
        // A null data pointer only allocates storage. Calling this again reuses the same texture
        // name, so the framebuffer attachment stays valid after a size change.
        GL33.glTexImage2D(GL33.GL_TEXTURE_2D, 0, GL33.GL_DEPTH_COMPONENT24, this.mapSize, this.mapSize,
            0, GL33.GL_DEPTH_COMPONENT, GL33.GL_UNSIGNED_INT, 0L);
        GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_MIN_FILTER, GL33.GL_LINEAR);
        GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_MAG_FILTER, GL33.GL_LINEAR);
        GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_WRAP_S, GL33.GL_CLAMP_TO_EDGE);
        GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_WRAP_T, GL33.GL_CLAMP_TO_EDGE);
        // Sampling this texture returns a depth comparison result rather than raw depth, so
        // shaders must read it through a shadow sampler.
        GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_COMPARE_MODE, GL33.GL_COMPARE_R_TO_TEXTURE);
        GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_COMPARE_FUNC, GL33.GL_LEQUAL);
        GL33.glBindTexture(GL33.GL_TEXTURE_2D, 0);
    }

    /**
     * After beginShadowPass this holds projection times view, not the projection alone. The object
     * is reused and overwritten by each pass.
     */
    public Matrix4f getLightProjection() {
        return this.lightProjection;
    }

    public boolean beginShadowPass(final Vector3f center, final float yaw) {
        // Cleared first so that any early return leaves uEntShadowOn at 0.
        this.shadowReady = false;
        final int quality = GraphicsSettings.getShadowQuality();
        if (quality == 0 || Camera.sunDirection == null) {
            return false;
        }

        final int requestedSize = quality == 1 ? LOW_SHADOW_SIZE : MAX_SHADOW_SIZE;
        if (requestedSize != this.mapSize) {
            this.mapSize = requestedSize;
            allocateDepthTexture();
        }
        final float[] sunDirection = Camera.sunDirection;
        this.lightDir.set(sunDirection[0], sunDirection[1], sunDirection[2]).normalize();
        // A sun with normalised height below 0.05 gives no shadow pass.
        if (this.lightDir.y < 0.05f) {
            return false;
        }

        // Centres the frustum 22 units from the given point along yaw, toward -z when yaw is 0.
        this.lightPos.set(center.x + (float) Math.sin(yaw) * LIGHT_DISTANCE,
            center.y,
            center.z - (float) Math.cos(yaw) * LIGHT_DISTANCE);
        // A near-vertical light is almost parallel to +Y, which would make lookAt degenerate, so
        // +Z is used as the up vector instead.
        if (Math.abs(this.lightDir.y) > 0.95f) {
            this.upVector.set(0.0f, 0.0f, 1.0f);
        } else {
            this.upVector.set(0.0f, 1.0f, 0.0f);
        }
        this.lightView.setLookAt(0.0f, 0.0f, 0.0f,
            -this.lightDir.x, -this.lightDir.y, -this.lightDir.z,
            this.upVector.x, this.upVector.y, this.upVector.z);

        // Keep the ortho frustum centered on the player but snap its centre to the shadow-map
        // texel grid in light space, so each texel stays pinned to a constant world patch
        // while the player moves.
        this.homogeneousPos.set(this.lightPos, 1.0f);
        this.lightView.transform(this.homogeneousPos);
        // Size of one texel in world units: 96/2048 = 0.046875, or 0.09375 at 1024. For example, x
        // = 10.03 snaps to 213 × 0.046875 = 9.984375.
        final float worldTexel = (SHADOW_EXTENT * 2.0f) / this.mapSize;
        final float snappedX = (float) Math.floor(this.homogeneousPos.x / worldTexel) * worldTexel;
        final float snappedY = (float) Math.floor(this.homogeneousPos.y / worldTexel) * worldTexel;
        // The slab covers view-space z from pz+260 down to pz-300, 560 units in all, so casters
        // well toward the sun still land in it.
        final float container = this.homogeneousPos.z + NEAR_PAD;

        this.lightProjection.setOrtho(
            snappedX - SHADOW_EXTENT, snappedX + SHADOW_EXTENT,
            snappedY - SHADOW_EXTENT, snappedY + SHADOW_EXTENT,
            -container, -container + DEPTH_SPAN).mul(this.lightView);
        // The bias matrix maps clip coordinates from [-1,1] to [0,1], giving texture coordinates
        // and a comparison depth in one multiply.
        this.shadowMatrix.translation(0.5f, 0.5f, 0.5f).scale(0.5f).mul(this.lightProjection);

        // Saved so endShadowPass can restore them. These values are current only after a pass that
        // returned true.
        GL33.glGetIntegerv(GL33.GL_VIEWPORT, this.savedViewport);
        GL33.glGetFloatv(GL33.GL_DEPTH_RANGE, this.savedDepthRange);
        this.savedFramebuffer = GL33.glGetInteger(GL33.GL_FRAMEBUFFER_BINDING);
        GL33.glBindFramebuffer(GL33.GL_FRAMEBUFFER, this.framebuffer);
        GL33.glViewport(0, 0, this.mapSize, this.mapSize);
        // The light pass uses the standard [0, 1] depth range; the caller's range is restored afterwards.
        GL33.glDepthRange(0.0, 1.0);
        GL33.glDepthMask(true);
        GL33.glEnable(GL33.GL_DEPTH_TEST);
        GL33.glClear(GL33.GL_DEPTH_BUFFER_BIT);
        GL33.glEnable(GL33.GL_CULL_FACE);
        // Front faces are culled so the map stores back-face depth, which also reduces
        // self-shadowing.
        GL33.glCullFace(GL33.GL_FRONT);
        GL33.glEnable(GL33.GL_POLYGON_OFFSET_FILL);
        // A modest polygon offset keeps light depth and receiver depth apart to avoid shadow acne.
        GL33.glPolygonOffset(1.5f, 2.0f);
        return true;
    }

    public void endShadowPass() {
        GL33.glDisable(GL33.GL_POLYGON_OFFSET_FILL);
        // Culling ends disabled with the back face selected. Depth mask and depth test are left as
        // the pass set them.
        GL33.glCullFace(GL33.GL_BACK);
        GL33.glDisable(GL33.GL_CULL_FACE);
        GL33.glBindFramebuffer(GL33.GL_FRAMEBUFFER, this.savedFramebuffer);
        GL33.glViewport(savedViewport[0], savedViewport[1], savedViewport[2], savedViewport[3]);
        GL33.glDepthRange(savedDepthRange[0], savedDepthRange[1]);
        this.shadowReady = true;
    }

    static void applyShadowUniforms(final ShaderProgram program, final boolean enabled) {
        final EntityShadowMap active = current;
        // The sampler unit is set even when no map exists. The on flag needs the caller's enable,
        // an instance and a completed pass.
        program.setUniform1i("uEntShadow", SHADOW_TEXTURE_UNIT);
        program.setUniform1f("uEntShadowOn", enabled && active != null && active.shadowReady ? 1.0f : 0.0f);
        if (active == null) {
            return;
        }
        GL33.glActiveTexture(GL33.GL_TEXTURE0 + SHADOW_TEXTURE_UNIT);
        GL33.glBindTexture(GL33.GL_TEXTURE_2D, active.depthTexture);
        // Returns to unit 0 so later texture binds by other code do not replace the shadow map on
        // unit 6.
        GL33.glActiveTexture(GL33.GL_TEXTURE0);
        program.setUniformMatrix4("uEntShadowMat", active.shadowMatrix);
    }

    public void invalidate() {
        // Shaders treat shadows as off until the next beginShadowPass/endShadowPass pair
        // completes.
        this.shadowReady = false;
    }
}
