package org.example.render;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL33;

/**
 * The shadow settings every lit world shader reads: the quality chosen in the settings (0 off,
 * 1 low, 2 high), the sun shadow map's sampler and the entity shadows of EntityShadowMap.
 * The sun map itself is a 1x1 always-lit depth texture (uShadowOn opens the shaders' shadow
 * lookup, where the entity shadows are read too), so the props' boxes passed to invalidateBox are
 * only gathered for the next redraw of that map.
 */
public final class GraphicsSettings {
    static final int SUN_SHADOW_UNIT = 5;
    private static int shadowQuality = 2;
    private static int sunShadowTexture;
    private static PropRenderer props;
    /** Union of the world boxes whose sun shadow changed since the map was last drawn (min xyz, max xyz). */
    static final float[] dirtyBox = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
    private static final Vector4f corner = new Vector4f();

    private GraphicsSettings() {
    }

    public static int getShadowQuality() {
        return shadowQuality;
    }

    /** Sets the shadow quality from the settings: 0 off, 1 low (1024 texel maps), 2 high. */
    public static void applyShadows(int quality) {
        shadowQuality = Math.clamp(quality, 0, 2);
    }

    /** Binds the sun and entity shadow samplers of a lit shader; each flag turns its shadows on. */
    public static void applyShadows(ShaderProgram shader, boolean sunShadows, boolean entityShadows) {
        if (sunShadowTexture == 0) sunShadowTexture = createLitDepthTexture();
        GL33.glActiveTexture(GL33.GL_TEXTURE0 + SUN_SHADOW_UNIT);
        GL33.glBindTexture(GL33.GL_TEXTURE_2D, sunShadowTexture);
        GL33.glActiveTexture(GL33.GL_TEXTURE0);
        shader.setUniform1i("uShadow", SUN_SHADOW_UNIT);
        shader.setUniform1f("uShadowOn", sunShadows && shadowQuality > 0 ? 1f : 0f);
        shader.setUniformMatrix4("uShadowMat", new Matrix4f());
        shader.setUniform1i("uEntShadow", EntityShadowMap.SHADOW_TEXTURE_UNIT);
        EntityShadowMap.applyShadowUniforms(shader, entityShadows && shadowQuality > 0);
    }

    public static void applyUniforms(ShaderProgram shader, boolean entityShadows) {
        applyShadows(shader, true, entityShadows);
    }

    /** The prop renderer whose props cast into the sun map. */
    static void setProps(PropRenderer renderer) {
        props = renderer;
    }

    static void invalidateBox(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        dirtyBox[0] = Math.min(dirtyBox[0], minX);
        dirtyBox[1] = Math.min(dirtyBox[1], minY);
        dirtyBox[2] = Math.min(dirtyBox[2], minZ);
        dirtyBox[3] = Math.max(dirtyBox[3], maxX);
        dirtyBox[4] = Math.max(dirtyBox[4], maxY);
        dirtyBox[5] = Math.max(dirtyBox[5], maxZ);
    }

    /** Projects the eight corners of a box and writes their min x, min y, max x, max y (clip space, divided by w) to out. */
    static void projectBox(Matrix4f viewProj, float minX, float minY, float minZ, float maxX, float maxY, float maxZ, float[] out) {
        out[0] = out[1] = Float.MAX_VALUE;
        out[2] = out[3] = -Float.MAX_VALUE;
        for (int i = 0; i < 8; i++) {
            corner.set((i & 1) == 0 ? minX : maxX, (i & 2) == 0 ? minY : maxY, (i & 4) == 0 ? minZ : maxZ, 1f);
            viewProj.transform(corner);
            float w = Math.abs(corner.w) < 1e-6f ? 1e-6f : corner.w;
            out[0] = Math.min(out[0], corner.x / w);
            out[1] = Math.min(out[1], corner.y / w);
            out[2] = Math.max(out[2], corner.x / w);
            out[3] = Math.max(out[3], corner.y / w);
        }
    }

    private static int createLitDepthTexture() {
        int id = GL33.glGenTextures();
        GL33.glBindTexture(GL33.GL_TEXTURE_2D, id);
        GL33.glTexImage2D(GL33.GL_TEXTURE_2D, 0, GL33.GL_DEPTH_COMPONENT24, 1, 1, 0, GL33.GL_DEPTH_COMPONENT, GL33.GL_FLOAT, new float[]{1f});
        GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_MIN_FILTER, GL33.GL_NEAREST);
        GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_MAG_FILTER, GL33.GL_NEAREST);
        GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_COMPARE_MODE, GL33.GL_COMPARE_R_TO_TEXTURE);
        GL33.glTexParameteri(GL33.GL_TEXTURE_2D, GL33.GL_TEXTURE_COMPARE_FUNC, GL33.GL_LEQUAL);
        GL33.glBindTexture(GL33.GL_TEXTURE_2D, 0);
        return id;
    }
}
