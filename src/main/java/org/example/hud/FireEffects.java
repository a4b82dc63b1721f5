package org.example.hud;

import java.util.HashMap;
import java.util.Random;

import org.example.audio.Effects;
import org.example.audio.Voice;
import org.example.terrain.TileTypes;
import org.example.terrain.World;
import org.joml.Vector3f;

/**
 * Fire embellishment: dancing flames on burning blocks and burning props,
 * smoke and rising embers, bursts when blocks ignite or go out, plumes over
 * smouldering blocks, the positional crackle loop and the fire glow lights.
 */
final class FireEffects {
    private static final int MAX_EMBERS = 3000;
    private static final int MAX_SURFACE_FIRES = 600;

    private final Game game;

    /**
     * Particle effects: sparks on ignition/extinguish and the rising embers
     * of burning blocks and props.
     */
    private final ParticlePool sparks = new ParticlePool();
    /**
     * A fixed seed, so the effect randomness repeats the same sequence on every run.
     */
    private final Random random = new Random(61822L);

    /**
     * Positions of blocks that are currently burning. Each entry is a packed
     * int (see {@link PlantGrowthSimulator#pack}). Kept in sync by
     * {@link #onBlockChanged}. Capped to stay bounded in big worlds.
     */
    private final int[] embers = new int[MAX_EMBERS];
    private int emberCount;
    /**
     * Maps a packed position to its index in embers. Every tracked key appears exactly once in
     * both, and each index is below emberCount.
     */
    private final HashMap<Integer, Integer> emberSlots = new HashMap<>();
    /**
     * Ring buffer of block-21 events. surfaceFireCursor is the next slot to write.
     * surfaceFireCount stops growing at MAX_SURFACE_FIRES, after which the oldest entries are
     * overwritten.
     */
    private final int[] surfaceFirePos = new int[MAX_SURFACE_FIRES];
    private final float[] surfaceFireTime = new float[MAX_SURFACE_FIRES];
    private int surfaceFireCount;
    private int surfaceFireCursor;
    /**
     * Remaining burst-effect budget for this frame; caps how many block
     * changes spawn effects per frame.
     */
    private int spawnBudget;
    /**
     * Counts down in update(). While it is above zero, further lava sounds are suppressed.
     */
    private float lavaCooldown;
    private float loopTimer;
    private Voice loopSound;
    private final Vector3f soundPos = new Vector3f();

    FireEffects(Game game) {
        this.game = game;
    }

    void reset() {
        emberCount = 0;
        emberSlots.clear();
        surfaceFireCount = surfaceFireCursor = 0;
        sparks.clear();
        stopLoop();
    }

    void stopLoop() {
        if (loopSound != null && game.audio != null) game.audio.stop(loopSound);
        loopSound = null;
    }

    int getEmberCount() {
        return emberCount;
    }

    void onBlockChanged(int x, int y, int z, int oldId, int newId, boolean animated) {
        // Non-animated changes still pass through when block 36 is added or removed, so the ember
        // list stays in sync. Only the burst effects below need animated.
        if (!animated && oldId != 36 && newId != 36) return;

        int key = PlantGrowthSimulator.pack(x, y, z);
        // Duplicate ignitions are ignored. Once MAX_EMBERS is reached, new burning blocks go
        // untracked and get no flames, smoke or glow.
        if (newId == 36 && !emberSlots.containsKey(key) && emberCount < MAX_EMBERS) {
            emberSlots.put(key, emberCount);
            embers[emberCount++] = key;
        } else if (oldId == 36 && newId != 36) {
            Integer slot = emberSlots.remove(key);
            if (slot != null) {
                // Swap-remove keeps embers dense in [0, emberCount). With [A, B, C] and A removed,
                // C moves to slot 0 and its map entry becomes 0. If the removed slot was the last
                // one, nothing moves.
                int last = embers[--emberCount];
                if (slot < emberCount) {
                    embers[slot] = last;
                    emberSlots.put(last, slot);
                }
            }
        }

        // The budget is reset to 24 in update(), so at most 24 bursts are spawned per frame.
        if (!animated || game.state == Game.GameState.MENU || spawnBudget <= 0) return;
        float wx = World.toWorld(x), wy = World.toWorld(y), wz = World.toWorld(z);
        // The 110-unit cull compares squared distances to avoid a square root.
        if (game.cameraPos.distanceSquared(wx, wy, wz) > 110f * 110f) return;
        spawnBudget--;

        if (newId == 36) {
            // Ignition: a puff of smoke and a little burst of sparks
            for (int i = 0; i < 4; i++) spawnSmoke(wx, wy + 0.3f, wz, 2.5f);
            if (random.nextFloat() < 0.3f) spawnSpark(wx, wy + 0.4f, wz, 0.9f, 0x3E3632, 1.6f);
        } else if (oldId == 36) {
            spawnSpark(wx, wy, wz, 1.1f, newId == 35 ? 0x6A625C : 0x8A827A, 1.4f);
            for (int i = 0; i < 3; i++) spawnSmoke(wx, wy, wz, 1.5f);
            if (newId == 0) {
                // Burned out to nothing: a short burst of dark particles
                for (int i = 0; i < 4; i++) {
                    game.particles.spawn(wx + (random.nextFloat() - 0.5f) * 0.4f, wy,
                            wz + (random.nextFloat() - 0.5f) * 0.4f,
                            (random.nextFloat() - 0.5f) * 1.5f, random.nextFloat() * 1.5f,
                            (random.nextFloat() - 0.5f) * 1.5f,
                            1.2f + random.nextFloat(), 0.12f + random.nextFloat() * 0.08f,
                            random.nextBoolean() ? 0x2A2320 : 0x4A403A,
                            0f, 9f, 1.2f);
                }
            }
        } else if (newId == 4 && oldId == 0) {
            // Block 4 placed into empty space: a small puff in its map colour
            if (random.nextFloat() < 0.5f)
                spawnSpark(wx, wy + 0.1f, wz, 0.7f, 0xE8D6A8, 0.9f);
            game.particles.spawn(wx, wy + 0.3f, wz,
                    (random.nextFloat() - 0.5f) * 2f, 1f + random.nextFloat(),
                    (random.nextFloat() - 0.5f) * 2f,
                    0.6f, 0.1f, ParticleSystem.jitterColor(TileTypes.mapColor[4], 0.1f),
                    0f, 12f, 1.5f);
        } else if (newId == 21) {
            // Remember the block so update() can send up smouldering plumes from it for a while
            if (surfaceFireCount < MAX_SURFACE_FIRES) surfaceFireCount++;
            surfaceFirePos[surfaceFireCursor] = key;
            surfaceFireTime[surfaceFireCursor] = game.time;
            // Wraps to 0 after MAX_SURFACE_FIRES - 1, overwriting the oldest entry.
            surfaceFireCursor = (surfaceFireCursor + 1) % MAX_SURFACE_FIRES;
            if (random.nextFloat() < 0.12f) spawnSpark(wx, wy + 0.6f, wz, 0.8f, 0x5A4E4C, 1.6f);
        } else if (oldId == 21 && (newId == 37 || newId == 20)) {
            // Block 21 replaced by 37 or 20; 20 also plays the lava sound
            boolean lava = newId == 20;
            if (lava || random.nextFloat() < 0.3f)
                spawnSpark(wx, wy + 0.5f, wz, lava ? 1.6f : 0.6f, lava ? 0xE8E4E0 : 0xB0A4A0, lava ? 2.2f : 1.2f);
            // The lava sound plays at most once every 0.25 seconds of update time. The sparks are
            // not throttled.
            if (lava && lavaCooldown <= 0) {
                game.playSound(Effects.SoundEvent.LAVA, new Vector3f(wx, wy, wz), 0.5f, 1.4f);
                lavaCooldown = 0.25f;
            }
        }
    }

    private void spawnSpark(float x, float y, float z, float size, int color, float glow) {
        // 6.28 is about 2π, so the sideways drift points in a random direction.
        float a = random.nextFloat() * 6.28f;
        sparks.add(x, y, z, (float) Math.cos(a) * 0.4f, 0.6f, (float) Math.sin(a) * 0.4f,
                1.1f, size, glow, color, 0.05f, a);
    }

    private void spawnSmoke(float x, float y, float z, float spread) {
        game.particles.spawn(x + (random.nextFloat() - 0.5f) * 0.5f, y, z + (random.nextFloat() - 0.5f) * 0.5f,
                (random.nextFloat() - 0.5f) * spread, 1.5f + random.nextFloat() * 2.5f,
                (random.nextFloat() - 0.5f) * spread,
                0.9f + random.nextFloat() * 1.3f, 0.05f + random.nextFloat() * 0.04f,
                random.nextBoolean() ? 0xFF8A20 : 0xFFD060,
                1f, -1.2f, 0.9f);
    }

    /** Flames thrown up at a point (something falling into lava): n sparks spread over spread metres and a puff of smoke. */
    void ignite(float x, float y, float z, int n, float spread) {
        for (int i = 0; i < n; i++) {
            spawnSpark(x + (random.nextFloat() - 0.5f) * spread, y + random.nextFloat() * 0.5f,
                    z + (random.nextFloat() - 0.5f) * spread, 0.15f + random.nextFloat() * 0.1f, pickEmberColor(), 1f);
        }
        spawnSmoke(x, y, z, spread);
    }

    /**
     * Per-frame simulation: smoke and sparks over sampled burning blocks and
     * burning props, plumes over smouldering blocks, and the positional
     * crackle loop placed at the heat-weighted centre of nearby fires.
     */
    void update(float dt) {
        spawnBudget = 24;
        lavaCooldown -= dt;
        sparks.update(dt);
        World world = game.world;
        if (world == null) return;

        // A local copy shadows the field for the sampling loop.
        int emberCount = this.emberCount;
        // Sample weighted positions of blazes near the player for the loop sound
        float cx = 0f, cy = 0f, cz = 0f, weight = 0f;
        float heat = 0f; // total "flame units" nearby, drives loop volume
        if (emberCount > 0) {
            // At most 40 random draws per frame, made with replacement, so one block can be drawn
            // twice.
            int samples = Math.min(emberCount, 40);
            float perFrame = Math.min(1f, 60f / emberCount); // scales spawn chances down for large fires
            for (int i = 0; i < samples; i++) {
                int p = embers[random.nextInt(emberCount)];
                float px = World.toWorld(PlantGrowthSimulator.unpackX(p));
                float py = World.toWorld(PlantGrowthSimulator.unpackY(p));
                float pz = World.toWorld(PlantGrowthSimulator.unpackZ(p));
                float dist = game.cameraPos.distance(px, py, pz);
                if (dist > 120f) continue;

                // Combined with perFrame, expected smoke per second over all draws is about
                // min(emberCount, 60) × 1.4. For 400 blocks, samples = 40 and perFrame = 0.15, so
                // chance = 1.5 × dt, about 0.025 at 60 fps.
                float chance = (emberCount / (float) samples) * perFrame * dt;
                if (random.nextFloat() < chance * 1.4f)
                    spawnSmoke(px, py + 0.5f, pz, 1.6f);
                if (random.nextFloat() < chance * 0.35f)
                    sparks.add(px + (random.nextFloat() - 0.5f) * 0.6f, py + 1f,
                            pz + (random.nextFloat() - 0.5f) * 0.6f,
                            0.3f, 1.6f, 0.1f, 2.3f, 1.2f + random.nextFloat() * 0.9f,
                            3.2f + random.nextFloat() * 1.6f, pickEmberColor(), 0.03f,
                            random.nextFloat() * 6.28f);

                // Weight falls off with distance. At 10 units, w = 1 / (1 + 2) ≈ 0.33.
                float w = 1f / (1f + dist * dist * 0.02f);
                cx += px * w;
                cy += py * w;
                cz += pz * w;
                weight += w;
                // Only blocks within 45 units add heat. One at the camera adds 1, one at 30 units
                // adds about 0.33.
                heat += Math.max(0f, 1f - dist / 45f);
            }
        }

        // Burning props: smoke and sparks scaled by their height and burn time,
        // weighted into the loop position and heat
        for (PlantGrowthSimulator.TrackedItem t : game.worldSim.cells.trackedItems) {
            org.example.terrain.Prop tree = t.entity;
            if (!tree.burning) continue;
            float tall = tree.type.height * tree.scale;

            float dist = game.cameraPos.distance(tree.x, tree.y + tall * 0.6f, tree.z);
            if (dist > 140f) continue;

            // Effects ramp from 0 to full over the first 1.2 seconds of burning.
            float ramp = Math.min(1f, t.age / 1.2f);
            if (random.nextFloat() < dt * 10f * ramp)
                spawnSmoke(tree.x, tree.y + tall * (0.4f + random.nextFloat() * 0.5f),
                        tree.z, 2f + tall * 0.2f);
            if (random.nextFloat() < dt * 2.2f * ramp)
                sparks.add(tree.x + (random.nextFloat() - 0.5f),
                        tree.y + tall * 0.95f, tree.z + (random.nextFloat() - 0.5f),
                        0.4f, 2f, 0.15f, 2.6f, 1.2f + tall * 0.18f,
                        3.5f + random.nextFloat() * 1.5f, pickEmberColor(), 0.03f,
                        random.nextFloat() * 6.28f);
            // Taller props pull the loop position harder and add more heat.
            float w = tall / (1f + dist * dist * 0.02f);
            cx += tree.x * w;
            cy += (tree.y + tall * 0.5f) * w;
            cz += tree.z * w;
            weight += w;
            heat += Math.max(0f, 1f - dist / 45f) * (1f + tall * 0.2f);
        }
        // Smouldering blocks recorded in the last 10 seconds: spark plumes
        // while they stay exposed
        for (int i = 0; i < surfaceFireCount; i++) {
            // Expired entries stay in the buffer until overwritten. The random gate gives each
            // live entry about 0.6 plumes per second.
            if (game.time - surfaceFireTime[i] > 10f || random.nextFloat() > dt * 0.6f) continue;
            int p = surfaceFirePos[i];
            int bx = PlantGrowthSimulator.unpackX(p), by = PlantGrowthSimulator.unpackY(p),
                    bz = PlantGrowthSimulator.unpackZ(p);
            // Plumes appear only while the block is still 21 with air (0) above it.
            if (world.getBlock(bx, by, bz) != 21 || world.getBlock(bx, by + 1, bz) != 0)
                continue;
            // py is the top face of the block, (by + 1) × 0.5, the same height the flame tongues
            // in render() use.
            float px = World.toWorld(bx), py = (by + 1) * 0.5f, pz = World.toWorld(bz);
            if (game.cameraPos.distanceSquared(px, py, pz) > 90f * 90f) continue;
            for (int k = 0; k < 3; k++)
                game.particles.spawn(px, py, pz,
                        (random.nextFloat() - 0.5f) * 2.5f, 3f + random.nextFloat() * 3f,
                        (random.nextFloat() - 0.5f) * 2.5f,
                        0.7f + random.nextFloat() * 0.5f, 0.09f,
                        random.nextBoolean() ? 0xFF7A20 : 0xFFC040,
                        1f, 14f, 0.2f);
        }

        // The weight check guards the division below. The 0.3 heat floor keeps a lone distant fire
        // from starting the loop.
        if (weight > 0f && heat > 0.3f) {
            soundPos.set(cx / weight, cy / weight, cz / weight);
            // For example, heat 5 gives 0.25 + 0.4 = 0.65. The 0.85 cap is reached from heat 7.5.
            float vol = Math.min(0.85f, 0.25f + heat * 0.08f);
            // The loop is started once and afterwards only moved and re-volumed. stopLoop() clears
            // the handle so the next fire starts a fresh one.
            if (loopSound == null)
                loopSound = game.audio.playLoop(Effects.SoundEvent.FIRE_LOOP, soundPos.x, soundPos.y, soundPos.z,
                        vol, 1f, 60f, -1);
            // Only a Voice handle can be moved or re-volumed. Any other handle keeps its starting
            // position and volume.
            if (loopSound instanceof Voice voice) {
                voice.setPosition(soundPos.x, soundPos.y, soundPos.z);
                voice.setVolume(vol);
            }
            // Occasional random crackle sting on top of the loop
            loopTimer -= dt;
            if (loopTimer <= 0f) {
                // The next crackle comes 0.35 to 1.25 seconds later.
                loopTimer = 0.35f + random.nextFloat() * 0.9f;
                game.playSound(Effects.SoundEvent.PROP_WOOD, soundPos,
                        0.12f + Math.min(0.2f, heat * 0.02f),
                        0.5f + random.nextFloat() * 0.5f);
            }
        } else {
            stopLoop();
        }
    }

    private int pickEmberColor() {
        float r = random.nextFloat();
        return r < 0.30f ? 0x6E6562 : r < 0.65f ? 0x8A817B : 0xA69D95;
    }

    /**
     * Draws dancing flames on top of every burning fire block, flame tufts on
     * every burning prop, then the spark particles. Two mixed sine waves give
     * the flames their irregular dancing size.
     */
    void render() {
        World world = game.world;
        if (world == null) return;
        var emitter = game.emitter;
        float t = game.time;

        for (int i = 0; i < emberCount; i++) {
            int p = embers[i];
            int bx = PlantGrowthSimulator.unpackX(p), by = PlantGrowthSimulator.unpackY(p),
                    bz = PlantGrowthSimulator.unpackZ(p);
            float cx = World.toWorld(bx), cy = World.toWorld(by), cz = World.toWorld(bz);
            float dx = cx - game.cameraPos.x, dy = cy - game.cameraPos.y, dz = cz - game.cameraPos.z;
            float distSq = dx * dx + dy * dy + dz * dz;
            if (distSq > 130f * 130f) continue;

            // Gives each block a stable flame phase in [0, 6.28). The multiply scatters
            // neighbouring keys, and >>> 8 keeps the value non-negative even when Math.abs returns
            // Integer.MIN_VALUE.
            float seed = (Math.abs(p * -1640531535) >>> 8) % 1000 * 0.00628f;
            // A block with another 36 below it gets a taller top flame (1.35 against 1.05).
            boolean cheap = distSq > 60f * 60f;

            // Main flame tongues, rising just above the block top (skipped if a
            // solid block roof would hide them)
            if (!TileTypes.visible[world.getBlock(bx, by + 1, bz)])
                drawEmber(emitter, cx, (by + 1) * 0.5f - 0.05f, cz,
                        world.getBlock(bx, by - 1, bz) == 36 ? 1.35f : 1.05f, t, seed, cheap);
            // Beyond 60 units only the top flame is drawn, with no side tongues and no inner
            // layers.
            if (cheap) continue;

            // Flames licking out of each open side face, from the lower half
            for (int s = 0; s < 4; s++) {
                // s = 0..3 selects +x, -x, +z, -z.
                int nx = bx + (s == 0 ? 1 : s == 1 ? -1 : 0);
                int nz = bz + (s == 2 ? 1 : s == 3 ? -1 : 0);
                if (TileTypes.visible[world.getBlock(nx, by, nz)]) continue;
                // Side tongues sit 0.32 toward the open neighbour and fall back to the cheap form
                // beyond 30 units.
                drawEmber(emitter, cx + (nx - bx) * 0.32f, cy - 0.2f, cz + (nz - bz) * 0.32f,
                        0.8f, t, seed + s * 1.7f, distSq > 30f * 30f);
            }
        }

        // Burning props: flame tufts spread over their height
        for (PlantGrowthSimulator.TrackedItem t2 : game.worldSim.cells.trackedItems) {
            org.example.terrain.Prop bench = t2.entity;
            if (!bench.burning) continue;
            float h = bench.type.height * bench.scale;
            if (game.cameraPos.distanceSquared(bench.x, bench.y + h * 0.5f, bench.z) > 150f * 150f) continue;
            float ramp = Math.min(1f, t2.age / 1.5f);
            // Fade out over the final 1.5 seconds of the burn
            float burnedOut = Math.max(0f, (t2.age - t2.lifetime + 1.5f) / 1.5f);
            float intensity = ramp * (1f - burnedOut * 0.6f);
            // Big props (trees) flame up over their whole crown: scale the
            // number of tufts and let them reach well above the little benches
            int tufts = h > 3f ? 9 : h > 1f ? 4 : 2;
            float spread = switch (bench.type) {
                case TREE_OAK -> 0.34f;
                case TREE_PINE -> 0.22f;
                case TREE_PALM -> 0.30f;
                default -> 0.30f;
            };
            for (int j = 0; j < tufts; j++) {
                // Each tuft steps 2.399 rad further around so successive tufts do not line up.
                float a = j * 2.399f + t2.index;
                float r = h * spread * (0.3f + 0.7f * ((j * 7 + t2.index) % 5 / 4f));
                float hy = h > 3f ? 0.35f + 0.6f * ((j * 3 + 1) % tufts) / tufts
                        : 0.2f + 0.3f * j / tufts;
                drawEmber(emitter, bench.x + (float) Math.cos(a) * r, bench.y + h * hy,
                        bench.z + (float) Math.sin(a) * r, (0.8f + h * 0.12f) * intensity, t, a, false);
            }
        }

        // Spark and ember particles
        sparks.draw(game.emitter);
    }

    /** One dancing flame tuft: white core, pale yellow inner tongue, orange glow above. */
    private void drawEmber(org.example.render.ParticleEmitter emitter, float cx, float cy, float cz,
                           float size, float t, float seed, boolean cheap) {
        // The two sines at different rates make dance range over [-1, 1], so stretch varies
        // between 0.6 and 1.1.
        float dance = (float) Math.sin(t * 9.3f + seed) * 0.5f + (float) Math.sin(t * 15.7f + seed * 2.3f) * 0.5f;
        float lean = (float) Math.sin(t * 6.1f + seed * 1.7f); // sideways sway
        float stretch = 0.85f + 0.25f * dance;
        float sway = 0.12f * lean;

        emitter.drawFlame(cx, cy - 0.05f * size, cz, 0.75f * size, 1.3f * size * stretch,
                 sway, sway * 0.6f, 0xFFFFFF, 1f, seed);
        // Cheap flames skip the inner tongue and the glow.
        if (cheap) return;
        emitter.drawFlame(cx, cy - 0.02f * size, cz, 0.34f * size, 0.7f * size * stretch,
                 sway * 0.6f, sway * 0.4f, 0xFFF0C0, 0.9f, seed + 2.1f);
        emitter.drawGlow(cx, cy + 0.15f * size, cz, 0.55f * size, 0xFF9A40, 0.35f, 0f);
    }

    // ========================================================================
    // FIRE LIGHT
    // ========================================================================

    /**
     * Queues warm flickering point lights: one per 4-unit cell of burning
     * blocks near the camera, sampled with a stride for large fires, and one
     * per burning prop.
     */
    void renderGlows() {
        if (game.world == null) return;

        // Burning blocks: bucket by 4-unit cells so a wall of fire contributes one
        // glow point per cell instead of a light per block
        HashMap<Integer, float[]> cells = new HashMap<>(); // key → {sumX, sumY, sumZ, count}
        // For example, 900 burning blocks give stride 3, so about 300 are visited.
        int stride = Math.max(1, emberCount / 300);
        for (int i = 0; i < emberCount; i += stride) {
            int p = embers[i];
            float cx = World.toWorld(PlantGrowthSimulator.unpackX(p));
            float cy = World.toWorld(PlantGrowthSimulator.unpackY(p));
            float cz = World.toWorld(PlantGrowthSimulator.unpackZ(p));
            if (game.cameraPos.distanceSquared(cx, cy, cz) > 100f * 100f) continue;
            // The key packs x cell × 4096 + z cell, then × 64 + y cell. Keys stay distinct only
            // while the y cell is in 0..63 and the z cell in 0..4095. The (int) cast truncates
            // toward zero.
            int key = ((int) (cx / 4f) * 4096 + (int) (cz / 4f)) * 64 + (int) (cy / 4f);
            float[] cell = cells.computeIfAbsent(key, k -> new float[4]);
            cell[0] += cx;
            cell[1] += cy;
            cell[2] += cz;
            cell[3]++;
        }
        for (float[] cell : cells.values()) {
            float n = cell[3];
            // Stride sampling represents only 1/N of the blocks in the cell:
            // scale the count back so bigger fires make brighter, wider lights
            n *= stride;
            // Flicker ranges from 0.5 to 1.1.
            float flicker = 0.8f + 0.2f * (float) Math.sin(game.time * 11f + cell[0] * 0.7f)
                    + 0.1f * (float) Math.sin(game.time * 23f + cell[2]);
            // The position is the mean of the sampled blocks, so it divides by cell[3] rather than
            // n.
            org.example.render.SparkField.queueTintedPoint(cell[0] / cell[3], cell[1] / cell[3] + 1.2f,
                    cell[2] / cell[3], 5f + Math.min(5f, n * 0.3f), 0xFF8A30,
                    (0.9f + Math.min(1.5f, n * 0.1f)) * flicker);
        }

        // Burning props: a flickering light scaled by height and burn time
        for (PlantGrowthSimulator.TrackedItem t2 : game.worldSim.cells.trackedItems) {
            org.example.terrain.Prop bench = t2.entity;
            if (!bench.burning) continue;
            float h = bench.type.height * bench.scale;
            float ramp = Math.min(1f, t2.age / 1.5f);
            float flicker = 0.8f + 0.2f * (float) Math.sin(game.time * 13f + t2.index);
            org.example.render.SparkField.queueTintedPoint(bench.x, bench.y + h * 0.6f, bench.z,
                    5f + h * 1.2f, 0xFF9038, (1.4f + h * 0.2f) * ramp * flicker);
        }
    }

}
