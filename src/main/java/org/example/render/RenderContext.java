package org.example.render;

import org.example.cloth.GaitController;
import org.example.hud.Enemy;
import org.example.hud.Game;
import org.example.hud.RenderState;
import org.joml.Vector3f;

/**
 * The posing tools the creature model builders share: a box in the entity's frame, two-bone limbs
 * solved from an anchor to a goal, and legs placed by the body's gait. The limb vectors are public
 * and shared with the builders (some call them by other names): a limb runs origin, forward (the
 * bend), right (the end); target is its goal and craftPos the direction it bends toward.
 */
public class RenderContext {

    private static final float TWO_PI = (float) (Math.PI * 2);

    public final EffectRenderer effects, mesh;
    public final Vector3f origin = new Vector3f(), target = new Vector3f(), forward = new Vector3f(), right = new Vector3f();
    public final Vector3f craftPos = new Vector3f(), scratch = new Vector3f(), scratch2 = new Vector3f();
    public final Vector3f torsoPos = origin, handPos = target, shoulderPos = forward, headPos = right;
    public final Vector3f weaponPos = craftPos, offsetA = scratch, offsetB = scratch2;
    private final Vector3f dir = new Vector3f(), pole = new Vector3f(), unitTmp = new Vector3f();
    private final CreatureRenderer creatures;

    public RenderContext(EffectRenderer effects) {
        this.effects = this.mesh = effects;
        this.creatures = new CreatureRenderer(this);
    }

    /** Draws the troll, builder, leader, healer and shield bearer models. */
    public void renderRole(Enemy e, RenderState st) {
        creatures.renderRole(e, st);
    }

    /** A direction of the entity's frame in world space (turned and scaled, not moved), written into out. */
    public Vector3f toWorld(float x, float y, float z, Vector3f out) {
        return effects.transformPoint(x, y, z, out).sub(effects.originX, effects.originY, effects.originZ);
    }

    /** World length of one unit of the entity's frame. */
    private float unit() {
        return toWorld(1f, 0f, 0f, unitTmp).length();
    }

    /**
     * Puts target at the foot of leg side: where the gait planted it, else (far away, flung or in the
     * air) at (x, y, z) of the entity's frame, swung forward and back by stride and lifted by lift
     * as the step cycle turns.
     */
    public void placeLimb(RenderState st, int side, float x, float y, float z, float stride, float lift) {
        GaitController gait = st.gait;
        if (gait != null && !gait.halted && !st.ragdoll && !st.airborne && side < gait.legs.length) {
            target.set(gait.legs[side].footPos);
            return;
        }
        float pace = st.ragdoll || st.airborne ? 0f : Math.min(1f, st.velocity / Math.max(1f, st.type.speed));
        float phase = (st.cycle + side * 0.5f) * TWO_PI;
        effects.transformPoint(x, y + lift * pace * Math.max(0f, (float) Math.sin(phase)),
                z + stride * pace * (float) Math.cos(phase), target);
    }

    /**
     * Solves a two-bone limb from origin toward target with bones of upper and lower length (frame
     * units): forward is the bend, bowed toward craftPos, and right the end, target pulled within reach.
     */
    public void scaleLimb(float upper, float lower) {
        float s = unit(), a = upper * s, b = lower * s;
        dir.set(target).sub(origin);
        float d = dir.length();
        if (d < 1e-5f) {
            dir.set(0f, -1f, 0f);
            d = 1e-5f;
        } else {
            dir.div(d);
        }
        float dist = Math.min(d, (a + b) * 0.999f);
        float along = (a * a - b * b + dist * dist) / (2f * dist);
        float h = (float) Math.sqrt(Math.max(0f, a * a - along * along));
        pole.set(craftPos).fma(-craftPos.dot(dir), dir);
        if (pole.lengthSquared() < 1e-8f) pole.set(Math.abs(dir.x) < 0.9f ? 1f : 0f, Math.abs(dir.x) < 0.9f ? 0f : 1f, 0f).cross(dir);
        pole.normalize();
        forward.set(origin).fma(along, dir).fma(h, pole);
        right.set(origin).fma(dist, dir);
    }

    /** A bone of the given width (frame units) and colour from a to b. */
    public void segment(Vector3f a, Vector3f b, float width, int color) {
        effects.addBeam(a.x, a.y, a.z, b.x, b.y, b.z, width * unit(),
                Game.redOf(color) * effects.tintR, Game.greenOf(color) * effects.tintG, Game.blueOf(color) * effects.tintB,
                effects.tintA, -1);
    }

    /** How far leg side is swung forward (+) or back (-) in the step cycle, up to 0.5 at full pace; offset shifts the cycle. */
    public float swing(Enemy e, RenderState st, int side, float offset) {
        float pace = Math.min(1f, st.velocity / Math.max(1f, e.type.speed));
        return (float) Math.sin((st.cycle + side * 0.5f + offset) * TWO_PI) * 0.5f * pace;
    }

    /** A box of the entity's frame in colour (0xRRGGBB) tinted by the entity, glowing at least glow. */
    public void box(float x, float y, float z, float sx, float sy, float sz, int color, float glow) {
        effects.addPart(x, y, z, sx, sy, sz, Game.redOf(color) * effects.tintR, Game.greenOf(color) * effects.tintG,
                Game.blueOf(color) * effects.tintB, Math.max(effects.tintA, glow));
    }

    /** As box, turned by pitch and roll about its centre. */
    public void boxTilted(float x, float y, float z, float sx, float sy, float sz, float pitch, float roll, int color, float glow) {
        effects.addPartRotated(x, y, z, sx, sy, sz, pitch, roll, Game.redOf(color) * effects.tintR,
                Game.greenOf(color) * effects.tintG, Game.blueOf(color) * effects.tintB, Math.max(effects.tintA, glow), -1, -1);
    }

    /** A fully glowing box in its own colour (eyes, runes). */
    public void glowBox(float x, float y, float z, float sx, float sy, float sz, int color) {
        effects.addPart(x, y, z, sx, sy, sz, Game.redOf(color), Game.greenOf(color), Game.blueOf(color), 1f);
    }

    // The same tools under the names the unit models call them by.

    public void solveLeg(RenderState st, int side, float x, float y, float z, float stride, float lift) {
        placeLimb(st, side, x, y, z, stride, lift);
    }

    public Vector3f setVector(float x, float y, float z, Vector3f out) {
        return toWorld(x, y, z, out);
    }

    public void setBend(float upper, float lower) {
        scaleLimb(upper, lower);
    }

    public void drawBone(Vector3f a, Vector3f b, float width, int color) {
        segment(a, b, width, color);
    }

    public float stride(Enemy e, RenderState st, int side, float offset) {
        return swing(e, st, side, offset);
    }

    public void rotatedBox(float x, float y, float z, float sx, float sy, float sz, float pitch, float roll, int color, float glow) {
        boxTilted(x, y, z, sx, sy, sz, pitch, roll, color, glow);
    }

    public void emissiveBox(float x, float y, float z, float sx, float sy, float sz, int color) {
        glowBox(x, y, z, sx, sy, sz, color);
    }
}
