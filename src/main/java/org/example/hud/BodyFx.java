package org.example.hud;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.example.cloth.Pose;

/** The glow shell of the players' bodies: a lit body's boxes are copied into the glow batch in its colour, fading once it goes out. */
final class BodyFx {
    private final Game game;
    final Glow glow = new Glow();

    BodyFx(Game game) {
        this.game = game;
    }

    /** Fades the glows with the frame's step. */
    void tick() {
        glow.fade(Math.clamp(game.frameDelta, 0f, 0.1f));
    }

    final class Glow {
        /** Falls per second once a body's glow is off. */
        private static final float FADE = 4f;
        private final Map<Integer, Float> levels = new HashMap<>();
        /** Copied boxes waiting for the glow batch, and their colour (r, g, b, strength). */
        private final List<float[]> records = new ArrayList<>(), colors = new ArrayList<>();

        /** The pose shows its glow while it is lit. */
        void apply(int id, Pose.CameraPose pose, boolean on) {
            pose.glow = on && levels.getOrDefault(id, 0f) > 0f;
        }

        /** Lights the body when on, and copies its boxes from startBox on while it still glows. */
        void apply(int id, int startBox, boolean on) {
            if (on) levels.put(id, 1f);
            float level = levels.getOrDefault(id, 0f);
            if (level <= 0f || game.batch.count() <= startBox) return;
            int rgb = RemotePlayer.colorOf(id);
            records.add(game.batch.copyRecords(startBox));
            colors.add(new float[]{Game.redOf(rgb), Game.greenOf(rgb), Game.blueOf(rgb), level});
        }

        /** Hands the frame's copied boxes to the glow batch. */
        void flush() {
            if (game.glowBatch == null) return;
            for (int i = 0; i < records.size(); i++) {
                float[] c = colors.get(i);
                game.glowBatch.appendRecords(records.get(i), 0.03f * c[3], 0f, c[0], c[1], c[2], c[3]);
            }
            records.clear();
            colors.clear();
        }

        private void fade(float dt) {
            levels.replaceAll((id, level) -> Math.max(0f, level - FADE * dt));
            levels.values().removeIf(level -> level <= 0f);
        }
    }
}
