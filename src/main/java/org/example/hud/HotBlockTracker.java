package org.example.hud;

import java.util.Arrays;
import java.util.Locale;
import java.util.Random;

import org.example.render.BlockBatchRenderer;
import org.example.terrain.TileTypes;
import org.example.terrain.World;

// Hot-block pool: blocks that were heated glow for a limited lifetime, may spawn particles
// while they are hot and are drawn with their glow through the block renderer.
// Dense list of live entries with a hard cap; expired or changed blocks are compacted out on update.
final class HotBlockTracker {

    static final int MAX_BLOCKS = 6000; // Hard upper limit; the oldest entry is dropped when full.
    static final float HEAT_BASE = 9.0F;
    static final float MAX_HEAT = 16.0F;
    static final float IGNITE_RATIO = 0.7F;
    static final float SMOKE_START = 0.55F;
    static final float BURNOUT_START = 0.9F;
    static final boolean HOT_LOG_ENABLED = Boolean.getBoolean("cragnarok.hotLog");

    private final Game game;
    /**
     * A fixed seed gives the same effect sequence for the same sequence of updates.
     */
    private final Random rng = new Random(83341580L);

    private int count;
    /**
     * Always 4 times the length of the per-slot float arrays; grow keeps that ratio.
     */
    private int[] blockData = new int[1024]; // 4x per slot: x, y, z, tile type
    private float[] ages = new float[256];
    private float[] lifetimes = new float[256];
    private float[] intensities = new float[256];
    private float[] damages = new float[256];
    private float logTimer;

    HotBlockTracker(Game game) { this.game = game; }

    void clear() { count = 0; }

    int getCount() { return count; }

    // Whether a block type can become a hot block
    static boolean isBurnable(int type) {
        // A non-null tileColors entry is needed because render reads three colors from it.
        return type != 0 && TileTypes.hasColors[type] && !TileTypes.liquid[type] && !TileTypes.transparent[type]
            && !TileTypes.solid[type]
            && type != 36 && type != 37 && TileTypes.tileColors[type] != null;
    }

    /** Lifetime from the intensity plus a per-position jitter, so neighbouring blocks don't all expire together. */
    static float computeHeat(int x, int y, int z, float intensity) {
        float jitter = ChunkUtil.noise(ChunkUtil.hash(x, y, z), 11) - 0.5F;
        // Intensity is clamped, so the base spans 9 to 16 before jitter: intensity 0.5 and zero
        // jitter give 12.5.
        return HEAT_BASE + 7.0F * Math.clamp(intensity, 0.0F, 1.0F) + 1.6F * jitter;
    }

    // Flammability of the block type
    static float blockFlammability(int type) {
        return switch (type) {
            case 1, 2, 6, 7, 13, 18, 30, 32 -> 0.85F;
            case 4, 5, 14, 15, 16, 29 -> 0.75F;
            case 9, 19, 20, 22, 35 -> 0.3F;
            // Unlisted types burn at 0.65.
            default -> 0.65F;
        };
    }

    void addHotBlock(int x, int y, int z, float amount) {
        World world = game.world;
        if (world == null || !world.isLoaded(x, y, z)) return;
        int type = world.getBlock(x, y, z);
        if (!isBurnable(type)) return;
        // Only the 64 newest entries are searched, so a position heated again after more than 64
        // newer entries gets a second entry.
        for (int j = count - 1, min = Math.max(0, count - 64); j >= min; j--) {
            int p = j * 4;
            if (blockData[p] == x && blockData[p + 1] == y && blockData[p + 2] == z) {
                // Reheating keeps the larger of the current faded intensity and the new amount,
                // and restarts the lifetime.
                intensities[j] = Math.max(ignitionChance(j), amount);
                ages[j] = 0;
                lifetimes[j] = computeHeat(x, y, z, intensities[j]);
                return;
            }
        }
        // The oldest entry is dropped before the array grows; with this cap, growth stops at 8192
        // slots.
        if (count >= MAX_BLOCKS) removeAt(0); // Full: drop the oldest entry
        if (count == ages.length) grow();
        int p = count * 4;
        blockData[p] = x;
        blockData[p + 1] = y;
        blockData[p + 2] = z;
        blockData[p + 3] = type;
        ages[count] = 0;
        intensities[count] = Math.clamp(amount, 0, 1);
        lifetimes[count] = computeHeat(x, y, z, intensities[count]);
        damages[count] = blockFlammability(type);
        count++;
    }

    // Current ignition intensity: the stored intensity, fading to zero at IGNITE_RATIO of the lifetime.
    private float ignitionChance(int j) {
        float t = ages[j] / lifetimes[j];
        if (t >= IGNITE_RATIO) return 0;
        // At t = 0.35, half of IGNITE_RATIO, an intensity of 1 gives 0.5^1.3 ≈ 0.41.
        return intensities[j] * (float) Math.pow(1 - t / IGNITE_RATIO, 1.3);
    }

    // Damage rate: the block's flammability, faded out between SMOKE_START and BURNOUT_START of the lifetime.
    private float damageRate(int j) {
        float t = ages[j] / lifetimes[j];
        // Full rate up to t = 0.55 and zero from 0.9; at t = 0.725 the rate is half.
        return damages[j] * (1 - smoothstep((t - SMOKE_START) / (BURNOUT_START - SMOKE_START)));
    }

    // Glow visibility, fading out from BURNOUT_START to the end of the lifetime.
    private float glowFade(int j) {
        float t = ages[j] / lifetimes[j];
        // At t = 0.95 the glow is at half.
        return 1 - smoothstep((t - BURNOUT_START) / (1 - BURNOUT_START));
    }

    private static float smoothstep(float v) { float t = Math.clamp(v, 0, 1); return t * t * (3 - 2 * t); }

    void update(float delta) {
        // The negated test also rejects a NaN delta.
        if (count == 0 || !(delta > 0)) return;
        World world = game.world;
        int write = 0;
        float hottest = 0;
        for (int i = 0; i < count; i++) {
            ages[i] += delta;
            int r = i * 4;
            // Expired entries, entries with no world, and entries whose block changed type are
            // skipped without advancing write, so the kept entries stay in order, oldest first, as
            // removeAt(0) expects.
            if (ages[i] >= lifetimes[i] || world == null
                || world.getBlock(blockData[r], blockData[r + 1], blockData[r + 2]) != blockData[r + 3]) continue;

            // The slot is copied first because the reads below use the write index.
            if (write != i) copySlot(i, write);
            float chance = ignitionChance(write);
            hottest = Math.max(hottest, chance);
            // Chance per update is delta * (0.012 + 0.05 * chance); at chance 1 and delta 1/60
            // that is about 0.1%. The world lookup runs last, only when the roll succeeds.
            if (chance > 0.08F && rng.nextFloat() < delta * (0.012F + 0.05F * chance) && isOpenAbove(write)) spawnEffects(write, chance);
            write++;
        }

        count = write;
        if (HOT_LOG_ENABLED && (logTimer += delta) >= 1) {
            logTimer = 0;
            System.out.printf(Locale.ROOT, "HOTBLOCKS n=%d hottest=%.2f%n", count, hottest);
        }
    }

    /**
     * Reads game.world without a null check; update only calls this after confirming the world
     * exists.
     */
    private boolean isOpenAbove(int index) {
        int r = index * 4;
        return game.world.getBlock(blockData[r], blockData[r + 1] + 1, blockData[r + 2]) == 0;
    }

    /** Spawns particles above the block, with more kinds at higher intensity. */
    private void spawnEffects(int index, float intensity) {
        int r = index * 4;
        float px = World.center(blockData[r]) + (rng.nextFloat() - 0.5F) * 0.4F;
        float py = (blockData[r + 1] + 1.05F) * 0.5F;
        float pz = World.center(blockData[r + 2]) + (rng.nextFloat() - 0.5F) * 0.4F;
        int color = rng.nextBoolean() ? 0xB8B0A6 : 0xA49C92;
        game.particles.emit(px, py, pz,
            (rng.nextFloat() - 0.5F) * 0.4F, 0.9F + rng.nextFloat() * 1.1F, (rng.nextFloat() - 0.5F) * 0.4F,
            1.6F + rng.nextFloat() * 1.4F, 0.22F + 0.30F * intensity + rng.nextFloat() * 0.2F, color, 0, -0.5F, 0.6F);

        // More hot particles only above intensity 0.45 (35%) and 0.6 (25%).
        if (intensity > 0.45F && rng.nextFloat() < 0.35F)
            game.particles.emit(px, py + 0.1F, pz, 0, 2.4F + rng.nextFloat(), 0, 0.5F, 0.35F, 0xFFF0D8, 0.25F, -1, 0.2F);

        if (intensity > 0.6F && rng.nextFloat() < 0.25F)
            game.particles.emit(px, py, pz, (rng.nextFloat() - 0.5F) * 1.5F, 2.5F + rng.nextFloat() * 3.0F,
                (rng.nextFloat() - 0.5F) * 1.5F, 0.9F, 0.1F, rng.nextBoolean() ? 0xFFA030 : 0xFF6010, 1, -1.5F, 0.3F);
    }

    // Draws every still-glowing block through the block renderer.
    void render() {
        if (count == 0) return;
        BlockBatchRenderer batch = game.blockRenderer;
        float darkness = 0.52F;

        for (int i = 0; i < count; i++) {
            int r = i * 4;
            int tileType = blockData[r + 3];
            float glowFade = glowFade(i);
            // Blocks whose glow has almost faded are not drawn.
            if (glowFade <= 0.002F) continue;
            int[] colors = TileTypes.tileColors[tileType];
            batch.addHotVoxel(blockData[r], blockData[r + 1], blockData[r + 2], darkness, colors[1], colors[0], colors[2], tileType,
                ignitionChance(i), damageRate(i), glowFade);
        }
    }

    /** Copies one slot's data to another slot. */
    private void copySlot(int from, int to) {
        System.arraycopy(blockData, from * 4, blockData, to * 4, 4);
        ages[to] = ages[from];
        lifetimes[to] = lifetimes[from];
        intensities[to] = intensities[from];
        damages[to] = damages[from];
    }

    private void removeAt(int index) {
        // Shifts every later slot down by one so the oldest stays at index 0; the cost grows with
        // count.
        for (int i = index + 1; i< count; i++) copySlot(i, i - 1);
        count--;
    }

    private void grow() {
        // Capacity doubles: 256, 512, 1024 and so on.
        int newCapacity = ages.length * 2;
        blockData = Arrays.copyOf(blockData, newCapacity * 4);
        ages = Arrays.copyOf(ages, newCapacity);
        lifetimes = Arrays.copyOf(lifetimes, newCapacity);
        intensities = Arrays.copyOf(intensities, newCapacity);
        damages = Arrays.copyOf(damages, newCapacity);
    }
}
