package org.example.render;

import org.example.hud.Game;
import org.joml.Vector3f;

/**
 * The surface creature models are emitted through: boxes, struts and glow sprites of the entity now
 * being drawn, in world space or in the entity's own frame (its origin, turn and scale). The hud's
 * entity pass (CraftRenderer) hands it on; the model builders read its tint (r, g, b and the glow
 * flash) before every part.
 */
public abstract class EffectRenderer {

    public final Game game;
    /** Tint of the current entity: colour factors and the glow (hit flash) floor. */
    public float tintR = 1f, tintG = 1f, tintB = 1f, tintA;
    /** World position of the current entity's origin. */
    public float originX, originY, originZ;

    protected EffectRenderer(Game game) {
        this.game = game;
    }

    /** True while the entity is being broken into shards: effects (dust, sounds, shake) are skipped. */
    public abstract boolean isBatching();

    /** A point of the entity's frame in world space, written into target. */
    public abstract Vector3f transformPoint(float x, float y, float z, Vector3f target);

    /** A world-space box centred on (x, y, z), turned by yaw. */
    public abstract void addBox(float x, float y, float z, float sx, float sy, float sz, float yaw,
                                float r, float g, float b, float a, int tex);

    /** A square strut of the given width from one world point to another. */
    public abstract void addBeam(float x1, float y1, float z1, float x2, float y2, float z2, float width,
                                 float r, float g, float b, float a, int tex);

    /** A small glowing sprite at a world point. */
    public abstract void addSprite(float x, float y, float z, float size, float angle, int color);

    /** A box of the entity's frame, centred on (x, y, z), in the colour r, g, b with glow a. */
    public abstract void addPart(float x, float y, float z, float sx, float sy, float sz, float r, float g, float b, float a);

    /** As addPart, the box turned further by pitch and roll about its centre. */
    public abstract void addPartRotated(float x, float y, float z, float sx, float sy, float sz, float pitch, float roll,
                                        float r, float g, float b, float a, int texSide, int texTop);

    // The same emitters under the names the model builders call them by.

    public final void addLine(float x, float y, float z, float sx, float sy, float sz, float yaw,
                              float r, float g, float b, float a, int tex) {
        addBox(x, y, z, sx, sy, sz, yaw, r, g, b, a, tex);
    }

    public final Vector3f toWorld(float x, float y, float z, Vector3f target) {
        return transformPoint(x, y, z, target);
    }

    public final void addGlow(float x, float y, float z, float size, float angle, int color) {
        addSprite(x, y, z, size, angle, color);
    }

    public final boolean suppressesEffects() {
        return isBatching();
    }

    public final void addSegmentDefault(float x1, float y1, float z1, float x2, float y2, float z2, float width,
                                        float r, float g, float b, float a) {
        addBeam(x1, y1, z1, x2, y2, z2, width, r, g, b, a, -1);
    }
}
