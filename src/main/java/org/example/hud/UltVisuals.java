package org.example.hud;

import java.util.Arrays;

import org.example.render.SparkField;
import org.example.terrain.World;
import org.joml.Vector3f;

/**
 * The looks of the shared ultimates that UltimateController leaves out: the launch flash of a
 * cast, the light of an orbital strike while it burns, the titan slam's flash and the scorched
 * ground an orbital trail leaves, which glows and fades.
 */
final class UltVisuals {
    /** Seconds a scorch mark glows and fades: the afterglow of a strike, 4.6 s to 12.6 s. */
    static final float SCORCH_LIFE = 8f;

    /** Scorched cells: x, y, z in cells, alpha, and seconds left; drawn as dark, glowing caps. */
    final class Scorch {
        private float[] cells = new float[5 * 256];
        private int count;

        void mark(int x, int y, int z, float alpha) {
            if (count * 5 + 5 > cells.length) cells = Arrays.copyOf(cells, cells.length * 2);
            int i = count++ * 5;
            cells[i] = x;
            cells[i + 1] = y;
            cells[i + 2] = z;
            cells[i + 3] = alpha;
            cells[i + 4] = SCORCH_LIFE;
        }

        /** Ages the marks and drops the ones that have faded out. */
        void tick(float dt) {
            int kept = 0;
            for (int i = 0; i < count; i++) {
                int from = i * 5;
                if ((cells[from + 4] -= dt) <= 0f) continue;
                if (kept != i) System.arraycopy(cells, from, cells, kept * 5, 5);
                kept++;
            }
            count = kept;
        }

        /** A charred cap on each scorched cell, its ember glow fading with the mark's life. */
        void draw(org.example.render.BlockBatchRenderer batch) {
            for (int i = 0; i < count; i++) {
                int at = i * 5;
                float life = cells[at + 4] / SCORCH_LIFE, alpha = cells[at + 3];
                float x = World.toWorld((int) cells[at]) + World.CELL_SIZE / 2f;
                float y = World.toWorld((int) cells[at + 1]) + World.CELL_SIZE + 0.01f;
                float z = World.toWorld((int) cells[at + 2]) + World.CELL_SIZE / 2f;
                float dark = 0.12f + 0.25f * (1f - alpha);
                batch.addBox(x, y, z, World.CELL_SIZE, 0.02f, World.CELL_SIZE, 0f,
                        dark + 0.9f * life * alpha, dark + 0.3f * life * alpha, dark, life * alpha);
            }
        }

        void clear() {
            count = 0;
        }
    }

    final Game game;
    final Scorch scorch = new Scorch();
    /** Launch flashes of this frame: x, y, z, colour; drawn once and then reset. */
    private float[] launches = new float[4 * 8];
    private int launchCount;

    UltVisuals(Game game) {
        this.game = game;
    }

    /** A cast leaves the caster: a flash of the ultimate's colour and a ring of sparks round them. */
    void castLaunch(int playerId, UltimateController.UltimateType type, Vector3f from, Vector3f aim) {
        if (launchCount * 4 + 4 > launches.length) launches = Arrays.copyOf(launches, launches.length * 2);
        int i = launchCount++ * 4;
        launches[i] = from.x;
        launches[i + 1] = from.y;
        launches[i + 2] = from.z;
        launches[i + 3] = type.color;
        for (int n = 0; n < 32; n++) {
            double a = n * Math.PI * 2.0 / 32.0;
            game.particles.addParticle(from.x, from.y + 0.2f, from.z, (float) Math.cos(a) * 9f + aim.x * 4f, 2f,
                    (float) Math.sin(a) * 9f + aim.z * 4f, 0.5f, 0.22f, type.color, 1f, 0f, 2f);
        }
    }

    /** The strike's light: it gathers while the focus charges and burns bright while the beam runs. */
    void onStrike(UltimateController.OrbitalStrike strike, float before) {
        float focus = strike.phase(UltimateController.GOD_FOCUS_START, UltimateController.GOD_FOCUS_END - UltimateController.GOD_FOCUS_START);
        boolean beam = strike.age >= UltimateController.GOD_FOCUS_END && strike.age < UltimateController.GOD_FOCUS_LIMIT;
        float strength = beam ? 1f : 0.4f * focus;
        if (strength > 0f) SparkField.queueTintedPoint(strike.pos.x, strike.pos.y + 2f, strike.pos.z, 10f + 20f * strength,
                UltimateController.UltimateType.ORBITAL.color, 3f * strength);
        if (before < UltimateController.GOD_FOCUS_END && strike.age >= UltimateController.GOD_FOCUS_END)
            game.flashAt(strike.pos, 30f, 1f);
    }

    /** The titan slam lands: a golden flash where it struck. */
    void titanImpact(int caster, Vector3f at) {
        game.flashAt(at, 20f, caster == game.localPlayerId() ? 1f : 0.7f);
    }

    /** A strike's scar: the exposed ground in a disc of 3 m times scale is scorched (seed jitters the edge). */
    void impact(Vector3f at, float scale, long seed) {
        World world = game.world;
        if (world == null) return;
        int reach = (int) Math.ceil(3f * scale / World.CELL_SIZE);
        int cx = World.toCell(at.x), cy = World.toCell(at.y), cz = World.toCell(at.z);
        for (int dx = -reach; dx <= reach; dx++)
            for (int dz = -reach; dz <= reach; dz++) {
                float edge = reach * (0.85f + 0.15f * ChunkUtil.unitFloat(ChunkUtil.hash(cx + dx, (int) seed, cz + dz), 3));
                if (dx * dx + dz * dz > edge * edge) continue;
                for (int y = cy + 3; y >= cy - 3; y--) {
                    if (!world.isSolid(cx + dx, y, cz + dz) || world.isSolid(cx + dx, y + 1, cz + dz)) continue;
                    scorch.mark(cx + dx, y, cz + dz, 1f - 0.5f * (float) Math.sqrt(dx * dx + dz * dz) / Math.max(1, reach));
                    break;
                }
            }
    }

    /** A burst of light at a point, strength 1 for a full strike. */
    void glow(Vector3f at, float strength) {
        SparkField.spawnBurst(at.x, at.y + 1f, at.z, 16f * strength, 0xFFE0A0, 3f * strength, 0.8f);
    }

    /** A ring of dust and sparks running out to radius metres, height metres high. */
    void ring(Vector3f at, float radius, float height) {
        for (int n = 0; n < 60; n++) {
            double a = n * Math.PI * 2.0 / 60.0;
            game.particles.addParticle(at.x, at.y, at.z, (float) Math.cos(a) * radius * 3f, height * 2f,
                    (float) Math.sin(a) * radius * 3f, 0.35f, 0.3f, n % 3 == 0 ? 0xFFD070 : 0xB8A890, n % 3 == 0 ? 1f : 0f, 8f, 3f);
        }
    }

    /** Draws this frame's launch flashes and the scorched ground, then forgets the flashes. */
    void draw(org.example.render.BlockBatchRenderer batch) {
        for (int i = 0; i < launchCount; i++)
            SparkField.spawnBurst(launches[i * 4], launches[i * 4 + 1] + 1f, launches[i * 4 + 2], 12f,
                    (int) launches[i * 4 + 3], 3f, 0.4f);
        launchCount = 0;
        if (batch != null) scorch.draw(batch);
    }

    /** Drops the flashes not yet drawn (the vortices are drawn fresh each frame). */
    void reset() {
        launchCount = 0;
    }

    /** Forgets every mark and flash, as strikes are cleared. */
    void clear() {
        scorch.clear();
        launchCount = 0;
    }
}
