package org.example.hud;

import org.example.audio.Effects;
import org.example.terrain.TileTypes;
import org.joml.Vector3f;

/**
 * The bits broken blocks throw: a burst of chips in each block's map colour and the knock or crash
 * they make, for blasts, hard landings and the shells of blocks that fall and land.
 */
final class BlockDebris {
    private final Game game;

    BlockDebris(Game game) {
        this.game = game;
    }

    /** Chips for broken blocks counted by block id (up to 12 per id); a blast throws them harder and crashes. */
    void spawnDebris(Vector3f at, int[] countsById, boolean blast) {
        int total = 0;
        for (int id = 1; id < countsById.length; id++) {
            int n = Math.min(12, countsById[id]);
            if (n <= 0 || id >= TileTypes.mapColor.length) continue;
            total += countsById[id];
            game.particles.spawnBurst(at.x, at.y + 0.3f, at.z, n, blast ? 9f : 5f, 1.1f, 0.16f,
                    ParticleSystem.jitterColor(TileTypes.mapColor[id], 0.1f), 0f, 18f);
        }
        if (total > 0) game.impacts.play(blast || total > 20 ? ImpactEffects.ImpactKind.HEAVY : ImpactEffects.ImpactKind.KNOCK,
                at, Math.min(1f, total / 30f), true);
    }

    /** The knock of a block of the given id: wood sounds like wood, the rest like stone. */
    void playBlockSound(Vector3f at, int blockId, float volume, float pitch) {
        boolean wood = HotBlockTracker.isBurnable(blockId);
        game.playSound(wood ? Effects.SoundEvent.PROP_WOOD : Effects.SoundEvent.DEBRIS_KNOCK, at, volume, pitch);
    }

    /** Chips for the first n blocks of a landed shell, counted by id. */
    void spawnShellDebris(Vector3f at, byte[] values, int n) {
        int[] counts = new int[256];
        for (int i = 0; i < Math.min(n, values.length); i++) counts[values[i] & 0xFF]++;
        spawnDebris(at, counts, false);
    }
}
