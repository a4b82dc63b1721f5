package org.example.hud;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;

/**
 * Marks left on the ground by blasts and landings (game.decals): flat dark patches drawn into the
 * world's box batch each tick, fading out over {@link #LIFE} seconds.
 */
final class Decals {
    /** Seconds a mark stays. */
    static final float LIFE = 20f;
    /** Marks kept at once; the oldest goes first. */
    static final int MAX_MARKS = 64;
    /** Colour of each kind of mark: 0 dirt, 1 frost, 2 scorch. */
    private static final int[] COLORS = {0x4A3B2A, 0xBFD8E8, 0x1E1A18};

    private static final class Mark {
        final float x, y, z, size, yaw;
        final int color;
        float age;

        Mark(float x, float y, float z, float size, float yaw, int color) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.size = size;
            this.yaw = yaw;
            this.color = color;
        }
    }

    private final Game game;
    private final List<Mark> marks = new ArrayList<>();

    Decals(Game game) {
        this.game = game;
    }

    /** Leaves a mark of a kind (0 dirt, 1 frost, 2 scorch) size metres across on the ground at a point. */
    void spawnDecal(Vector3f at, float size, int kind) {
        if (marks.size() >= MAX_MARKS) marks.remove(0);
        marks.add(new Mark(at.x, at.y, at.z, size, game.visualRandom.nextFloat() * 6.2831855f,
                COLORS[Math.floorMod(kind, COLORS.length)]));
    }

    /** Ages the marks by the frame's time, drops the old ones and draws the rest, shrinking over their last quarter. */
    void tick() {
        for (int i = marks.size() - 1; i >= 0; i--) {
            Mark m = marks.get(i);
            m.age += game.frameDelta;
            if (m.age >= LIFE) {
                marks.remove(i);
                continue;
            }
            if (game.blockRenderer == null) continue;
            float s = m.size * Math.min(1f, (LIFE - m.age) / (LIFE * 0.25f));
            game.blockRenderer.addBox(m.x, m.y + 0.02f, m.z, s, 0.02f, s, m.yaw,
                    Game.red(m.color), Game.green(m.color), Game.blue(m.color), 0f);
        }
    }

    void clear() {
        marks.clear();
    }
}
