package org.example.hud;

import java.util.ArrayList;
import java.util.List;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The shards of a broken body (an enemy's shatter, the local player's death): each box of the body
 * flies out from the body's anchor with the push it was given, falls, spins and fades out, drawn
 * into the model batch every frame. While the local player is dead its shards are drawn gathered
 * round where it fell.
 */
final class Shatter {
    private static final float GRAVITY = 22f;

    private static final class Shard {
        float x, y, z, sx, sy, sz, yaw, pitch, roll, r, g, b, a, vx, vy, vz, spin, age, life;
        int texSide, texTop;
    }

    private final Game game;
    private final List<Shard> shards = new ArrayList<>();
    private final Matrix4f viewProj = new Matrix4f();
    private final FrustumIntersection frustum = new FrustumIntersection();

    Shatter(Game game) {
        this.game = game;
    }

    /**
     * One box of a breaking body: its place, size, turn and colour; the push (wind) it gets on top
     * of flying out from anchor at speed; index varies its spin; life in seconds.
     */
    void spawn(float x, float y, float z, float sx, float sy, float sz, float yaw, float pitch, float roll,
               float r, float g, float b, float a, int texSide, int texTop,
               float pushX, float pushY, float pushZ, Vector3f anchor, float speed, int index, float life) {
        Shard s = new Shard();
        s.x = x; s.y = y; s.z = z; s.sx = sx; s.sy = sy; s.sz = sz;
        s.yaw = yaw; s.pitch = pitch; s.roll = roll;
        s.r = r; s.g = g; s.b = b; s.a = a; s.texSide = texSide; s.texTop = texTop;
        Vector3f out = new Vector3f(x, y, z).sub(anchor);
        if (out.lengthSquared() > 1e-6f) out.normalize(speed);
        s.vx = out.x + pushX;
        s.vy = out.y + pushY + speed * 0.5f;
        s.vz = out.z + pushZ;
        s.spin = (index % 2 == 0 ? 1f : -1f) * (2f + index % 5);
        s.life = life;
        shards.add(s);
    }

    /** Moves the shards by the frame's time and draws those in view; gather (may be null) pulls them together. */
    void draw(Matrix4f view, Matrix4f projection, Vector3f eye, Vector3f gather) {
        float dt = game.frameDelta;
        frustum.set(viewProj.set(projection).mul(view));
        for (int i = shards.size() - 1; i >= 0; i--) {
            Shard s = shards.get(i);
            s.age += dt;
            if (s.age >= s.life) {
                shards.remove(i);
                continue;
            }
            if (gather != null) {
                s.vx += (gather.x - s.x) * 3f * dt;
                s.vz += (gather.z - s.z) * 3f * dt;
            }
            s.vy -= GRAVITY * dt;
            s.x += s.vx * dt;
            s.y += s.vy * dt;
            s.z += s.vz * dt;
            float ground = game.world != null ? game.world.surfaceAt(s.x, s.z) : Float.NEGATIVE_INFINITY;
            if (s.y - s.sy * 0.5f < ground) {
                // Lands: stops falling, slides to a halt, stops turning.
                s.y = ground + s.sy * 0.5f;
                s.vy = 0f;
                s.vx *= 0.8f;
                s.vz *= 0.8f;
                s.spin *= 0.8f;
            }
            s.yaw += s.spin * dt;
            s.pitch += s.spin * 0.7f * dt;
            if (eye.distanceSquared(s.x, s.y, s.z) > 160f * 160f || !frustum.testSphere(s.x, s.y, s.z, s.sx + s.sy + s.sz)) continue;
            // The last quarter of its life fades it out.
            float fade = Math.min(1f, (s.life - s.age) / (s.life * 0.25f));
            game.batch.emit(s.x, s.y, s.z, s.sx, s.sy, s.sz, s.yaw, s.pitch, s.roll, s.r, s.g, s.b, s.a * fade,
                    s.texSide, s.texSide, s.texSide, s.texTop);
        }
    }

    /** Drops every shard (a new world). */
    void clear() {
        shards.clear();
    }
}
