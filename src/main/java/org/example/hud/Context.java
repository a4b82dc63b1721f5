package org.example.hud;

import org.example.render.EffectRenderer;
import org.example.render.RenderContext;
import org.joml.Vector3f;

/**
 * The enemy model pass of {@link CraftRenderer}: hands its box emitters to the model builders as an
 * {@link EffectRenderer} and draws each enemy with the builder of its type (unit models, the role
 * creatures, or the plain body of the first wave types).
 */
final class Context extends RenderContext {

    private final CraftRenderer craft;
    private final UnitModelBuilder units;

    Context(CraftRenderer craft) {
        super(new Surface(craft));
        this.craft = craft;
        this.units = new UnitModelBuilder(this);
    }

    /** Draws e posed by st with the entity transform and tint CraftRenderer set; a fading body is drawn darkened. */
    void draw(Enemy e, RenderState st, boolean fading) {
        float dim = fading ? 0.5f : 1f;
        effects.tintR = craft.tintR * dim;
        effects.tintG = craft.tintG * dim;
        effects.tintB = craft.tintB * dim;
        effects.tintA = craft.tintA;
        effects.originX = craft.originX;
        effects.originY = craft.originY;
        effects.originZ = craft.originZ;
        if (e.type.isAdvanced()) units.render(e, st);
        else if (e.type.isMidTier()) renderRole(e, st);
        else drawBody(e, st);
    }

    /** Drones, seekers, brutes, grunts and chargers: a body block in the type's colour with glowing eyes; walkers on two legs. */
    private void drawBody(Enemy e, RenderState st) {
        Enemy.Type t = e.type;
        float h = t.halfHeight / t.scale, r = t.radius / t.scale;
        if (t.ground) {
            RenderState.Proportions p = RenderState.proportions(t);
            for (int s = 0; s < 2; s++) {
                float sgn = s == 0 ? -1f : 1f;
                effects.transformPoint(p.spreadX() * sgn, p.spreadY(), 0f, origin);
                placeLimb(st, s, p.armX() * sgn, -h, p.armY(), 0.1f, 0.3f);
                toWorld(0.15f * sgn, 0f, 1f, craftPos);
                scaleLimb(p.upperLength(), p.lowerLength());
                segment(origin, forward, r * 0.3f, t.color);
                segment(forward, right, r * 0.26f, t.color);
            }
        }
        float bodyY = t.ground ? h * 0.2f : 0f, bodyH = t.ground ? h * 1.1f : h * 1.6f;
        box(0f, bodyY, 0f, r * 1.6f, bodyH, r * 1.4f, t.color, 0f);
        for (int s = -1; s <= 1; s += 2) {
            glowBox(r * 0.3f * s, bodyY + bodyH * 0.25f, r * 0.7f + 0.01f, r * 0.22f, r * 0.1f, 0.02f, 0xFFE070);
        }
    }

    /** CraftRenderer's emitters under the names the model builders call. */
    private static final class Surface extends EffectRenderer {
        private final CraftRenderer craft;

        Surface(CraftRenderer craft) {
            super(craft.game);
            this.craft = craft;
        }

        @Override public boolean isBatching() { return craft.isBatching(); }

        @Override public Vector3f transformPoint(float x, float y, float z, Vector3f target) {
            return craft.transformPoint(x, y, z, target);
        }

        @Override public void addBox(float x, float y, float z, float sx, float sy, float sz, float yaw,
                                     float r, float g, float b, float a, int tex) {
            craft.addBeam(x, y, z, sx, sy, sz, yaw, r, g, b, a, tex);
        }

        @Override public void addBeam(float x1, float y1, float z1, float x2, float y2, float z2, float width,
                                      float r, float g, float b, float a, int tex) {
            craft.addLine(x1, y1, z1, x2, y2, z2, width, r, g, b, a, tex);
        }

        @Override public void addSprite(float x, float y, float z, float size, float angle, int color) {
            craft.addSprite(x, y, z, size, angle, color);
        }

        @Override public void addPart(float x, float y, float z, float sx, float sy, float sz, float r, float g, float b, float a) {
            craft.addPart(x, y, z, sx, sy, sz, r, g, b, a);
        }

        @Override public void addPartRotated(float x, float y, float z, float sx, float sy, float sz, float pitch, float roll,
                                             float r, float g, float b, float a, int texSide, int texTop) {
            craft.addPartRotated(x, y, z, sx, sy, sz, pitch, roll, r, g, b, a, texSide, texTop);
        }
    }
}
