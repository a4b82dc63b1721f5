package org.example.hud;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;

import org.example.terrain.ObjectType;
import org.example.terrain.Prop;
import org.example.terrain.TileTypes;
import org.example.terrain.World;
import org.joml.Vector3f;

/**
 * Fixed-step block simulation with three independent clocks:
 * <ul>
 * <li>growth sites (block 36) that consume their weight, spread to weighted
 * neighbours and hand weighted props over to tracked prop growth;</li>
 * <li>spreading cells (block 21) that run downhill or sideways with a
 * strength, then turn into block 37 and finally block 22;</li>
 * <li>sliding blocks (block 4) that drop down or sideways onto open space.</li>
 * </ul>
 * All random choices come from a position/tick hash, so the state stays
 * deterministic (see {@link #stateHash()}).
 */
final class PlantGrowthSimulator {
    static final float TICK_SECONDS_FAST = 0.125F;
    static final float TICK_SECONDS_MEDIUM = 0.300F;
    static final float TICK_SECONDS_SLOW = 0.090F;

    static final int MAX_GROWTH_SITES = 700;
    static final int MAX_ACTIVE_BLOCKS = 2_400;
    static final int MAX_SPREAD_QUEUE = 2_000;
    static final int MAX_TRACKED_ITEMS = 64;

    private static final int SAPLING_BLOCK_ID = 36;
    private final Game game;
    private World level;

    private int tickCount;               // simulation steps run so far
    private float randomTickTimer;       // accumulator for the growth-site step
    private float growTimer;             // accumulator for the spread step
    private float spreadTimer;           // accumulator for the sliding step
    private final IntQueue growthQueue = new IntQueue(); // active growth sites
    private final HashMap<Integer, float[]> growingSites = new HashMap<>(); // pos -> {weight, original block}

    /** A generated prop that is currently in an active growth phase. */
    static final class TrackedItem {
        final Prop entity;     // generated item entity
        final int index;       // source index in the current level's item list
        float age;             // seconds elapsed
        final float lifetime;  // total growth seconds
        TrackedItem(Prop prop, int index, float lifetime) {
            this.entity = prop;
            this.index = index;
            this.lifetime = lifetime;
        }
    }

    final List<TrackedItem> trackedItems = new ArrayList<>();

    // Pairs of (prop index, event): 1 = tracking started, 2 = growth finished.
    final IntQueue eventQueue = new IntQueue();

    private IntQueue currentFrontier = new IntQueue(); // spreading cells handled this step
    private IntQueue nextFrontier = new IntQueue();    // spreading cells for the next step
    private final HashMap<Integer, Integer> strengths = new HashMap<>(); // remaining spread strength
    private final HashSet<Integer> scheduled = new HashSet<>();         // dedup next step

    // Spread cells wait in pendingGrowth until they turn into block 37, then
    // in pendingDecay until they turn into block 22.
    private final IntQueue pendingGrowth = new IntQueue();
    private final IntQueue pendingDecay = new IntQueue();
    private final HashMap<Integer, float[]> timers = new HashMap<>(); // key -> {elapsed}
    // Sliding blocks handled this step and queued for the next one.
    private IntQueue spreadFrontier = new IntQueue();
    private IntQueue nextSpread = new IntQueue();
    private final HashSet<Integer> spreadScheduled = new HashSet<>();

    PlantGrowthSimulator(Game game) {
        this.game = game;
    }

    void setLevel(World level) {
        this.level = level;
        // Clears the queues before the prop indices are rebuilt for the new level.
        reset();
        itemIndices.clear();
        spatialIndex.clear();
        // Every prop gets an index, its position in level.props; event pairs carry these indices.
        // Only props with a weight above zero go into the spatial hash.
        for (int i = 0; i < level.props.size(); i++) {
            Prop prop = level.props.get(i);
            itemIndices.put(prop, i);
            if (plantWeight(prop.type) > 0F) {
                spatialIndex.computeIfAbsent(chunkKey(prop.x, prop.z), key -> new ArrayList<>()).add(prop);
            }
        }
    }

    void reset() {
        tickCount = 0;
        spreadTimer = growTimer = randomTickTimer = 0F;
        growthQueue.clear();
        growingSites.clear();
        trackedItems.clear();
        eventQueue.clear();
        currentFrontier.clear();
        nextFrontier.clear();
        strengths.clear();
        scheduled.clear();
        pendingGrowth.clear();
        pendingDecay.clear();
        timers.clear();
        spreadFrontier.clear();
        nextSpread.clear();
        spreadScheduled.clear();
    }

    // --- Blocks ---

    /** Growth weight of a block id; zero means the block cannot start growing. */
    static float blockWeight(int blockId) {
        return switch (blockId) {
            case 6 -> 9F;
            case 7 -> 2.2F;
            case 13 -> 5F;
            default -> 0F;
        };
    }

    // Scales how easily a block id picks up growth from a nearby source.
    private static float spreadFactor(int blockId) {
        return switch (blockId) {
            case 7 -> 3F;
            case 13 -> .5F;
            default -> 1F;
        };
    }

    // --- Plant props ---

    /** Growth weight of a prop type; zero means the prop is never tracked. */
    static float plantWeight(ObjectType type) {
        return switch (type) {
            case TREE_OAK, TREE_PINE, TREE_PALM -> 13F;
            case TREE_DEAD -> 9F;
            case BUSH -> 5F;
            case FERN, GRASS, FLOWERS -> 1.6F;
            case CRATE, BARREL -> 8F;
            case BANNER -> 4F;
            case CACTUS -> 7F;
            default -> 0F;
        };
    }

    // --- Packed-position helpers (11 bits for x and z, 9 bits for y) ---

    private static int chunkKey(float x, float z) {
        // Must stay in step with the cx * 1024 + cz lookup in findItemsNear. The casts truncate
        // toward zero, so x = 10, z = 6 gives 2 * 1024 + 1 = 2049, and x = -3.9 lands in chunk 0
        // along with x = 3.9.
        return (int) (x / 4F) * 1024 + (int) (z / 4F);
    }

    static int pack(int x, int y, int z) {
        // Bit layout: x in bits 18-28, the low 10 bits of z in 8-17, the low 8 bits of y in 0-7, z
        // bit 10 in bit 29 and y bit 8 in bit 30. Values round-trip only for x and z in 0..2047
        // and y in 0..511. Example: pack(5, 300, 1500) stores z low bits 476, y low bits 44, and
        // sets bits 29 and 30.
        return x << 18 | (z & 0x3FF) << 8 | (y & 0xFF) | (z >> 10) << 29 | (y >> 8) << 30;
    }

    static int unpackX(int key) {
        return key >>> 18 & 0x7FF;
    }

    static int unpackZ(int key) {
        return (key >>> 8 & 0x3FF) | ((key >>> 29 & 1) << 10);
    }

    static int unpackY(int key) {
        return (key & 0xFF) | ((key >>> 30 & 1) << 8);
    }

    // --- Deterministic hash in [0, 1) ---

    private static float hashRandom(int cell, int nonce, int salt) {
        long mixed = cell * 0x9E3779B97F4A7C15L ^ nonce * 0xC2B2AE3D27D4EB4FL ^ salt * 0x165667B19E3779F9L;
        mixed = (mixed ^ (mixed >>> 29)) * 0xBF58476D1CE4E5B9L;
        // The top 24 bits of the mix divided by 2^24 give a value in [0, 1) that never reaches 1.
        // The same (cell, nonce, salt) always returns the same value.
        return (int) ((mixed ^ (mixed >>> 32)) >>> 40) / (float) 0x1000000;
    }

    // --- Growth events ---

    /**
     * A block changed. A new block 36 becomes a growth site; unless the new
     * block is flagged in {@link TileTypes#hasColors}, nearby sliding blocks
     * and adjacent spreading cells are queued for their next step.
     */
    void onBlockUpdate(int x, int y, int z, int oldBlockId, int blockId) {
        if (blockId == SAPLING_BLOCK_ID && growthQueue.size < MAX_GROWTH_SITES) {
            int key = pack(x, y, z);
            if (!growingSites.containsKey(key)) {
                // Weight is 4 * (0.75..1.25), so 3..5. At 0.125 per growth step that is 24..40
                // steps. Origin 6 lets the site end as block 35 in updateSites.
                float maturity = 4F * (0.75F + 0.5F * hashRandom(key, 0, 1));
                growingSites.put(key, new float[]{maturity, 6F});
                growthQueue.add(key);
            }
        }
        if (TileTypes.hasColors[blockId]) {
            return;
        }
        // Covers the four side neighbours at this level and one above, plus the block directly
        // above. The changed block itself is skipped.
        for (int dy = 0; dy <= 1; dy++) {
            for (int k = 0; k < 5; k++) {
                int nx = x + (k == 1 ? 1 : k == 2 ? -1 : 0);
                int nz = z + (k == 3 ? 1 : k == 4 ? -1 : 0);
                int ny = y + dy;
                if ((k != 0 || dy != 0) && level.isLoaded(nx, ny, nz) && level.getBlock(nx, ny, nz) == 4) {
                    queueSpread(nx, ny, nz);
                }
            }
        }
        // Wakes spreading cells on all six faces so they re-evaluate against the changed block.
        for (int d = 0; d < 6; d++) {
            int nx = x + (d == 0 ? 1 : d == 1 ? -1 : 0);
            int ny = y + (d == 2 ? 1 : d == 3 ? -1 : 0);
            int nz = z + (d == 4 ? 1 : d == 5 ? -1 : 0);
            if (level.isLoaded(nx, ny, nz) && level.getBlock(nx, ny, nz) == GRASS_BLOCK) {
                queueGrowth(nx, ny, nz);
            }
        }
    }

    private void queueSpread(int x, int y, int z) {
        int key = pack(x, y, z);
        // The set both dedups and caps the queue. A key already scheduled, or any key once the set
        // holds 2,000, is dropped.
        if (spreadScheduled.size() < MAX_SPREAD_QUEUE && spreadScheduled.add(key)) {
            nextSpread.add(key);
        }
    }

    /**
     * Impact at a point: each weighted block and prop in range gets a hashed
     * roll per tick window, falling off with distance from the centre.
     */
    void applyPressure(float x, float y, float z, float radius, boolean heavy) {
        float spread = radius * (heavy ? 1.3F : 0.95F);
        // The distance below is half the cell offset, so cells out to 2 * spread are needed.
        // Heavy, radius 2: spread 2.6, bound 6, 13^3 = 2197 cells scanned.
        int bound = (int) Math.ceil(spread * 2F);
        int ctx = World.toTile(x);
        int cty = World.toTile(y);
        int ctz = World.toTile(z);
        // Repeated impacts in the same tick at the same centre repeat the same rolls.
        int nonce = tickCount * 31 + ctx + ctz;
        for (int dx = -bound; dx <= bound; dx++) {
            for (int dy = -bound; dy <= bound; dy++) {
                for (int dz = -bound; dz <= bound; dz++) {
                    int bx = ctx + dx;
                    int by = cty + dy;
                    int bz = ctz + dz;
                    float dist = (float) Math.sqrt(dx * dx + dy * dy + dz * dz) * 0.5F;
                    if (dist > spread || !level.isLoaded(bx, by, bz)) {
                        continue;
                    }
                    if (blockWeight(level.getBlock(bx, by, bz)) <= 0F) {
                        continue;
                    }
                    // With spreadFactor 3 (block 7), the chance near the centre exceeds 1, so
                    // those blocks always start growing.
                    float chance = (heavy ? 0.80F : 0.4F) * (1F - dist / spread)
                            * spreadFactor(level.getBlock(bx, by, bz));
                    if (hashRandom(pack(bx, by, bz), nonce, 11) < chance) {
                        tryStartGrowth(bx, by, bz);
                    }
                }
            }
        }
        for (Prop prop : findItemsNear(x, z, spread + 3F)) {
            float dist = (float) Math.hypot(prop.x - x, prop.z - z);
            if (dist > spread + 1F) continue;
            if (Math.abs(prop.y - y) > spread + prop.type.height * prop.scale) continue;
            float chance = (heavy ? 0.95F : 0.55F) * (1F - dist / (spread + 1F));
            // Props missing from itemIndices all share salt 0 and so share a roll.
            int salt = itemIndices.getOrDefault(prop, 0);
            if (hashRandom(salt, nonce, 13) < chance) {
                tryTrackItem(prop);
            }
        }
    }

    // --- Spatial helpers ---

    // Spatial hash of weighted props by 4x4 chunk, built in setLevel.
    private final List<Prop> queryResult = new ArrayList<>();
    private final IdentityHashMap<Prop, Integer> itemIndices = new IdentityHashMap<>();
    private final HashMap<Integer, List<Prop>> spatialIndex = new HashMap<>();

    /** Active weighted props within a horizontal square radius; the list is reused. */
    List<Prop> findItemsNear(float x, float z, float radius) {
        // The returned list is this shared field. Finish iterating it before calling findItemsNear
        // again.
        queryResult.clear();
        int minCx = (int) ((x - radius) / 4F);
        int maxCx = (int) ((x + radius) / 4F);
        int minCz = (int) ((z - radius) / 4F);
        int maxCz = (int) ((z + radius) / 4F);
        for (int cx = minCx; cx <= maxCx; cx++) {
            for (int cz = minCz; cz <= maxCz; cz++) {
                List<Prop> chunk = spatialIndex.get(cx * 1024 + cz);
                if (chunk == null) continue;
                for (Prop prop : chunk) {
                    if (prop.active && Math.abs(prop.x - x) <= radius && Math.abs(prop.z - z) <= radius) {
                        queryResult.add(prop);
                    }
                }
            }
        }
        return queryResult;
    }

    // --- Scheduled steps ---

    // Queues a spreading cell for the next spread step (dedup by packed position).
    private void queueGrowth(int x, int y, int z) {
        int key = pack(x, y, z);
        if (scheduled.size() < MAX_ACTIVE_BLOCKS && scheduled.add(key)) {
            nextFrontier.add(key);
        }
    }

    /**
     * Turns a weighted block into a growth site (block 36), remembering its
     * weight and original id. Returns false when nothing was started.
     */
    boolean tryStartGrowth(int x, int y, int z) {
        if (!level.isLoaded(x, y, z)) {
            return false;
        }
        if (growthQueue.size >= MAX_GROWTH_SITES) {
            return false;
        }
        int blockId = level.getBlock(x, y, z);
        float base = blockWeight(blockId);
        if (base <= 0F) {
            return false;
        }
        int key = pack(x, y, z);
        if (growingSites.containsKey(key)) {
            return false;
        }
        // Uses the same hash as onBlockUpdate, so a position always gets the same factor. Block 6:
        // 9 * (0.75..1.25) = 6.75..11.25, or 54..90 growth steps.
        float weight = base * (0.75F + 0.5F * hashRandom(key, 0, 1));
        // The site is recorded before setBlock. If setBlock reports back through onBlockUpdate,
        // the containsKey check there keeps the original id instead of origin 6.
        growingSites.put(key, new float[]{weight, blockId});
        growthQueue.add(key);
        level.setBlock(x, y, z, (byte) SAPLING_BLOCK_ID);
        return true;
    }

    /**
     * Heat reaching a cell (from lava or fire turned to another block beside it): sets the cell
     * alight with a chance of heat (0..1), the same for a cell and step on every machine.
     */
    void addHeat(int x, int y, int z, float heat) {
        if (hashRandom(pack(x, y, z), tickCount, 7) < heat) tryStartGrowth(x, y, z);
    }

    /** Spreading cells waiting to set (block 37) or to cool (block 22). */
    int lavaCount() {
        return pendingGrowth.size + pendingDecay.size;
    }

    /** Sliding blocks handled in this step. */
    int sandCount() {
        return spreadFrontier.size;
    }

    /** Start a growth animation for one generated weighted prop. */
    boolean tryTrackItem(Prop prop) {
        if (!prop.active || plantWeight(prop.type) <= 0F
                || trackedItems.size() >= MAX_TRACKED_ITEMS) {
            return false;
        }
        for (TrackedItem t : trackedItems) {
            if (t.entity == prop) {
                return false;
            }
        }
        Integer sourceIndex = itemIndices.get(prop);
        if (sourceIndex == null) {
            return false;
        }
        float weight = plantWeight(prop.type);
        // Tree weight 13 gives 10.4..15.6 seconds. trackItemAt uses the same formula, so replaying
        // an event reproduces the lifetime.
        float lifetime = weight * (0.8F + 0.4F * hashRandom(sourceIndex, 3, 7));
        trackedItems.add(new TrackedItem(prop, sourceIndex, lifetime));
        // Event pair (source index, 1); trackItemAt with direction 1 rebuilds the same tracking.
        eventQueue.add(sourceIndex);
        eventQueue.add(1);
        return true;
    }

    /** Starts (direction 1) or finishes (any other value) tracking of the prop at an index. */
    void trackItemAt(int sourceIndex, int direction) {
        if (level == null || sourceIndex < 0 || sourceIndex >= level.props.size()) {
            return;
        }
        Prop prop = level.props.get(sourceIndex);
        // Replay path: adds without emitting an event, so replays do not echo back into
        // eventQueue.
        if (direction == 1) {
            if (trackedItems.size() < MAX_TRACKED_ITEMS
                    && trackedItems.stream().noneMatch(tracked -> tracked.entity == prop)) {
                float lifetime = plantWeight(prop.type)
                        * (0.8F + 0.4F * hashRandom(sourceIndex, 3, 7));
                trackedItems.add(new TrackedItem(prop, sourceIndex, lifetime));
            }
        } else {
            trackedItems.removeIf(tracked -> tracked.entity == prop);
            if (prop.active) {
                untrackItem(prop);
            }
        }
    }

    /** Ages tracked props; progress is capped below completion. */
    void ageItems(float dt) {
        for (TrackedItem t : trackedItems) {
            t.age += dt;
            // Capped at 0.97; progress reaches 1 only through updateSites or untrackItem.
            t.entity.progress = Math.min(0.97F, t.age / t.lifetime);
        }
    }

    // Periodically hits players and grounded enemies standing next to growth.
    private void updateDropSpawns(float dt) {
        spawnEventCooldown -= dt;
        // The cooldown keeps falling while nothing grows, so the first check after growth starts
        // runs at once.
        if (spawnEventCooldown > 0F || (growthQueue.size == 0 && trackedItems.isEmpty())) {
            return;
        }
        spawnEventCooldown = CLASSIC_SPAWN_EVENT_SECONDS;
        game.refreshPlayers();
        for (Game.TrackedEntity player : game.players) {
            Vector3f pos = player.position();
            if (!hasSupport(pos.x, pos.y - 1.3F, pos.z)) {
                continue;
            }
            // The cause fields are set only around the damage call and reset to -1 right
            // after it.
            game.hitCause = 116;
            game.attackerId = -1;
            game.attackType = 66;
            Vector3f impulse = new Vector3f(0F, 2F, 0F);
            game.combat.applyDamageTo(player.id(), 7F, impulse, -1, new Vector3f(pos).add(0F, -1.5F, 0F));
            game.hitCause = -1;
        }
        for (Enemy enemy : game.enemies) {
            if (enemy.flying || !enemy.body.ground) {
                continue;
            }
            if (hasSupport(enemy.position.x, enemy.position.y - enemy.body.halfHeight * 0.5F, enemy.position.z)) {
                game.combat.damageMobCore(enemy, 9F, new Vector3f(0F, 1F, 0F), 1F, false);
            }
        }
    }

    // True when a growth site or a grown-in tracked prop is next to the point.
    boolean hasSupport(float x, float feetY, float z) {
        int bx = World.toTile(x);
        int by = World.toTile(feetY);
        int bz = World.toTile(z);
        // Scans 3 x 3 columns from one below to three above the feet cell, 45 cells in total.
        for (int dy = -1; dy <= 3; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    int id = level.getBlock(bx + dx, by + dy, bz + dz);
                    if (id == SAPLING_BLOCK_ID) {
                        return true;
                    }
                }
            }
        }
        for (TrackedItem tracked : trackedItems) {
            Prop prop = tracked.entity;
            float reach = (0.8F + prop.type.height * prop.scale * 0.15F);
            // A freshly tracked prop gives no support during its first 0.8 seconds.
            if (tracked.age > 0.8F && Math.abs(prop.x - x) < reach
                    && Math.abs(prop.z - z) < reach
                    && feetY > prop.y - 1F
                    && feetY < prop.y + prop.type.height * prop.scale) {
                return true;
            }
        }
        return false;
    }

    // ---- Spread / decay scheduler ----

    private static final int[] NEIGHBOR_DX = {1, -1, 0, 0, 0, 0};
    private static final int[] NEIGHBOR_DY = {0, 0, 1, -1, 0, 0};
    private static final int[] NEIGHBOR_DZ = {0, 0, 0, 0, 1, -1};
    // z offsets of the four horizontal directions; x offsets are NEIGHBOR_DX[0..3].
    private static final int[] HORIZONTAL_DZ = {0, 0, 1, -1};

    private static final int GRASS_BLOCK = 21;

    // Default strength of a spreading cell without a stored one.
    private static final int CLASSIC_SPREAD_RANGE = 8;

    // Caps on catch-up steps per frame for each clock.
    private static final int MAX_GROWTH_PASSES_PER_FRAME = 3;
    private static final int MAX_SPREAD_PASSES_PER_FRAME = 2;
    private static final int MAX_EVENT_PASSES_PER_FRAME = 3;

    // Sliding step: a block 4 drops straight down onto open space, otherwise
    // to a random horizontal side that is open beside and below.
    private void updateRolling() {
        // tickCount is shared by all three steps. Every hash nonce and stateHash depend on how the
        // clocks interleave.
        int tick = ++tickCount;
        // Double buffer: this step reads the old next queue, and swapBlocks refills the cleared
        // one.
        IntQueue swap = spreadFrontier;
        spreadFrontier = nextSpread;
        nextSpread = swap;
        nextSpread.clear();

        for (int index = 0; index < spreadFrontier.size; index++) {
            int key = spreadFrontier.get(index);
            int x = unpackX(key);
            int y = unpackY(key);
            int z = unpackZ(key);
            // Unscheduled before moving, so swapBlocks can queue the block again at its new
            // position.
            spreadScheduled.remove(key);
            // At y 0 there is no cell below to test.
            if (level.getBlock(x, y, z) != 4 || y == 0) {
                continue;
            }
            if (!isPassable(x, y - 1, z)) {
                // Hashed start side, then rotation by (start + i) & 3, so all four sides are tried
                // in a varying order.
                int start = (int) (hashRandom(key, tick, 71) * 4F);
                for (int i = 0; i < 4; i++) {
                    int side = (start + i) & 3;
                    int nx = x + NEIGHBOR_DX[side];
                    int nz = z + HORIZONTAL_DZ[side];
                    if (isPassable(nx, y, nz) && isPassable(nx, y - 1, nz)) {
                        // A side move also drops one level, and needs both the side cell and the
                        // cell below it open.
                        swapBlocks(x, y, z, nx, y - 1, nz);
                        break;
                    }
                }
            } else {
                swapBlocks(x, y, z, x, y - 1, z);
            }
        }
    }

    // Moves a sliding block and queues it again at its new position.
    private void swapBlocks(int x, int y, int z, int toX, int toY, int toZ) {
        level.setBlock(x, y, z, (byte) 0);
        level.setBlock(toX, toY, toZ, (byte) 4);
        queueSpread(toX, toY, toZ);
    }

    // Growth-site step: sites lose weight, ignite weighted neighbours and
    // nearby props, and end when spent or next to water (block 8).
    private void updateSites() {
        int tick = ++tickCount;
        // Snapshot of the size: sites started during this step are appended past it and are not
        // stepped until the next step.
        int frontierSize = growthQueue.size;
        IntQueue kept = new IntQueue();
        for (int index = 0; index < frontierSize; index++) {
            int key = growthQueue.get(index);
            int x = unpackX(key);
            int y = unpackY(key);
            int z = unpackZ(key);
            float[] site = growingSites.get(key);
            if (site == null) {
                continue;
            }
            // Someone replaced the block 36, so the site is dropped without placing anything.
            if (level.getBlock(x, y, z) != SAPLING_BLOCK_ID) {
                growingSites.remove(key);
                continue;
            }
            site[0] -= TICK_SECONDS_FAST;
            boolean nearWater = false;
            for (int i = 0; i < 6 && !nearWater; i++) {
                nearWater = level.getBlock(x + NEIGHBOR_DX[i], y + NEIGHBOR_DY[i], z + NEIGHBOR_DZ[i]) == 8;
            }
            if (site[0] <= 0F || nearWater) {
                growingSites.remove(key);
                // Only sites whose origin is 6 can leave block 35: always next to water, otherwise
                // with a 72% roll. All others leave air.
                int sapling = (int) site[1] == 6
                        && (nearWater || hashRandom(key, tick, 3) < .72F) ? 35 : 0;
                level.setBlock(x, y, z, (byte) sapling);
                continue;
            }
            kept.add(key);
            // Clears a block 1 directly above with a 3.5% chance per step.
            if (level.getBlock(x, y + 1, z) == 1 && hashRandom(key, tick, 9) < .035F) {
                level.setBlock(x, y + 1, z, (byte) 0);
            }
            for (int dy = -1; dy <= 2; dy++) {
                for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dy == 0 && dz == 0) continue;
                    int nx = x + dx, ny = y + dy, nz = z + dz;
                    if (!level.isLoaded(nx, ny, nz)) continue;
                    int source = level.getBlock(nx, ny, nz);
                    if (blockWeight(source) <= 0F) continue;
                    boolean diagonal = dx != 0 && dz != 0;
                    // Per-layer factor: 2.2 one above, 0.8 two above, 0.35 below, 1 level. Block 7
                    // directly above: 0.022 * 2.2 * 3 = 0.145 per step. Diagonals get 0.6 of that.
                    float horizontal = 2.2e-2F * (dy > 0 ? (dy == 2 ? .8F : 2.2F) : dy < 0 ? .35F : 1F) * spreadFactor(source);
                    if (hashRandom(pack(nx, ny, nz), tick, 5 + index % 7) < horizontal * (diagonal ? .6F : 1F)) tryStartGrowth(nx, ny, nz);
                }
            }
            // 0.6% per step: a jump of -10..10 cells in x and z, and -2..5 in y after truncation.
            if (hashRandom(key, tick, 13) < 6e-3F) {
                int nx = x + (int) ((hashRandom(key, tick, 14) - .5F) * 20F);
                int ny = y + (int) ((hashRandom(key, tick, 15) - .3F) * 8F);
                int nz = z + (int) ((hashRandom(key, tick, 16) - .5F) * 20F);
                if (level.isLoaded(nx, ny, nz) && blockWeight(level.getBlock(nx, ny, nz)) > 0F) tryStartGrowth(nx, ny, nz);
            }
            // Props are checked on every fourth (tick + index) step only, within 2.5 units and a
            // 12% roll.
            if ((tick + index) % 4 == 0) {
                float worldX = World.fromTile(x);
                float worldY = World.fromTile(y);
                for (Prop prop : findItemsNear(worldX, World.fromTile(z), 2.5F)) {
                    if (Math.abs(prop.y - worldY) > 2F + prop.type.height * prop.scale) continue;
                    int salt = itemIndices.getOrDefault(prop, 0);
                    if (hashRandom(salt, tick, 17) < .12F) tryTrackItem(prop);
                }
            }
        }
        // Sites added during this step stay queued behind the kept ones.
        for (int i = frontierSize; i < growthQueue.size; i++) kept.add(growthQueue.get(i));
        // Rebuilt as kept sites first, then sites added this step, keeping their order.
        growthQueue.clear();
        growthQueue.addAll(kept);

        // Walks backwards so remove(index) does not skip the next entry.
        for (int index = trackedItems.size() - 1; index >= 0; index--) {
            TrackedItem tracked = trackedItems.get(index);
            tracked.age += TICK_SECONDS_FAST;
            Prop prop = tracked.entity;
            prop.progress = Math.min(1F, tracked.age / tracked.lifetime);
            // Ends on lifetime or when the prop was deactivated elsewhere. Either way it emits
            // (index, 2).
            if (!prop.active || tracked.age >= tracked.lifetime) {
                trackedItems.remove(index);
                if (prop.active) {
                    untrackItem(prop);
                }
                eventQueue.add(tracked.index);
                eventQueue.add(2);
                continue;
            }
            if (tracked.age > 1F && (tick + index) % 3 == 0) {
                float reach = (1.5F + prop.type.height * prop.scale * .45F);
                for (Prop neighbour : findItemsNear(prop.x, prop.z, reach)) {
                    if (neighbour == prop) continue;
                    if (Math.abs(neighbour.y - prop.y) > reach) continue;
                    int salt = itemIndices.getOrDefault(neighbour, 0);
                    if (hashRandom(tracked.index * 131 + salt, tick, 19) < .07F) {
                        tryTrackItem(neighbour);
                    }
                }
                int originX = World.toTile(prop.x);
                int originY = World.toTile(prop.y);
                int originZ = World.toTile(prop.z);
                // Reach 1.5 + 0.45 * height * scale, so height 2 at scale 1 gives reach 2.4 and
                // radius ceil(2.88) = 3.
                int radius = (int) Math.ceil(reach * 2F * .6F);
                for (int i = 0; i < 6; i++) {
                    int rx = originX + (int) ((hashRandom(tracked.index, tick, 23 + i) - .5F) * 2F * radius);
                    int rz = originZ + (int) ((hashRandom(tracked.index, tick, 31 + i) - .5F) * 2F * radius);
                    int ry = originY + (int) (hashRandom(tracked.index, tick, 41 + i) * prop.type.height * prop.scale * 2F);
                    if (level.isLoaded(rx, ry, rz) && blockWeight(level.getBlock(rx, ry, rz)) > 0F && hashRandom(pack(rx, ry, rz), tick, 43) < .3F) {
                        tryStartGrowth(rx, ry, rz);
                    }
                }
            }
        }
    }

    // Finishes a prop: small plants are deactivated, others removed from the level.
    private void untrackItem(Prop prop) {
        prop.progress = 1F;
        switch (prop.type) {
            case BUSH, FERN, GRASS, FLOWERS -> prop.active = false;
            default -> level.removeProp(prop);
        }
    }

    private static final float CLASSIC_SPAWN_EVENT_SECONDS = 0.4F;
    private float spawnEventCooldown;

    private boolean isPassable(int x, int y, int z) {
        if (!level.isLoaded(x, y, z)) {
            return false;
        }
        int blockId = level.getBlock(x, y, z);
        // Unloaded cells count as blocked. Air is open. Any other block is open only if it is not
        // in hasColors, not transparent and not 27.
        return blockId == 0 || !TileTypes.hasColors[blockId] && !TileTypes.transparent[blockId] && blockId != 27;
    }

    // Distance (in horizontal steps, at most depth) to a cell with open space
    // below; 99 when none is reachable. Never walks back the way it came.
    private int spreadDistance(int x, int y, int z, int fromDirection, int depth) {
        // A cell with an open cell below is a drop, at distance 0.
        if (y > 0 && isPassable(x, y - 1, z)) {
            return 0;
        }
        if (depth == 0) {
            return 99;
        }
        int best = 99;
        for (int direction = 0; direction < 4; direction++) {
            // direction ^ 1 is the opposite direction (0 and 1, 2 and 3), so the search never
            // steps straight back.
            if ((direction ^ 1) != fromDirection) {
                int nx = x + NEIGHBOR_DX[direction];
                int nz = z + HORIZONTAL_DZ[direction];
                if (isPassable(nx, y, nz)) {
                    best = Math.min(best, 1 + spreadDistance(nx, y, nz, direction, depth - 1));
                }
            }
        }
        return best;
    }

    // Places a spreading cell with the given strength; returns 1 if placed.
    private int tryPlantAt(int x, int y, int z, int strength, int tick) {
        // Returns 1 so callers can add the result to their placement budget. Strength below 1
        // places nothing.
        if (pendingGrowth.size < MAX_ACTIVE_BLOCKS && strength >= 1) {
            int key = pack(x, y, z);
            level.setBlock(x, y, z, (byte) GRASS_BLOCK);
            strengths.put(key, strength);
            pendingGrowth.add(key);
            timers.put(key, new float[]{0F});
            if (scheduled.size() < MAX_ACTIVE_BLOCKS && scheduled.add(key)) {
                nextFrontier.add(key);
            }
            return 1;
        }
        return 0;
    }

    // Spread step: spreading cells flow down or toward the nearest drop,
    // turn into block 20 next to water, and later settle into 37 and then 22.
    private void updateSpread() {
        int tick = ++tickCount;
        IntQueue processed = currentFrontier;
        currentFrontier = nextFrontier;
        nextFrontier = processed;
        nextFrontier.clear();

        int budget = 0;
        IntQueue batch = currentFrontier;
        for (int batchIndex = 0; batchIndex < batch.size; batchIndex++) {
            int key = batch.get(batchIndex);
            int x = unpackX(key);
            int y = unpackY(key);
            int z = unpackZ(key);
            // Unscheduled first, so the cell can schedule itself again at the end of this pass.
            scheduled.remove(key);
            if (level.getBlock(x, y, z) != GRASS_BLOCK) {
                strengths.remove(key);
                continue;
            }
            // Cells placed by other code get strength 8.
            int strength = strengths.getOrDefault(key, CLASSIC_SPREAD_RANGE);
            boolean water = false;
            for (int i = 0; i < 6 && !water; i++) {
                water = level.getBlock(x + NEIGHBOR_DX[i], y + NEIGHBOR_DY[i], z + NEIGHBOR_DZ[i]) == 8;
            }
            if (water) {
                level.setBlock(x, y, z, (byte) 20);
                strengths.remove(key);
                continue;
            }

            boolean branched = false;
            // Placements are capped at 36 per step. Falling straight down restores strength to at
            // least 6.
            if (budget < 36 && y > 0 && isPassable(x, y - 1, z)) {
                budget += tryPlantAt(x, y - 1, z, Math.max(strength, CLASSIC_SPREAD_RANGE - 2), tick);
                branched = true;
            } else if (strength > 1 && budget < 36) {
                int[] distances = new int[4];
                int best = 99;
                for (int direction = 0; direction < 4; direction++) {
                    int nx = x + NEIGHBOR_DX[direction], nz = z + HORIZONTAL_DZ[direction];
                    // 999 marks a blocked side and 99 a side with no drop within 3 steps. best <
                    // 999 means at least one side is open.
                    distances[direction] = isPassable(nx, y, nz) ? spreadDistance(nx, y, nz, direction, 3) : 999;
                    best = Math.min(best, distances[direction]);
                }
                for (int direction = 0; direction < 4 && best < 999; direction++) {
                    if (distances[direction] != best || budget >= 36) continue;
                    // A quarter of the rolls only keep the cell active without placing.
                    if (hashRandom(key, tick, 51 + direction) < .25F) {
                        branched = true;
                    } else {
                        budget += tryPlantAt(x + NEIGHBOR_DX[direction], y, z + HORIZONTAL_DZ[direction],
                                strength - (best == 0 ? 1 : 2), tick);
                        branched = true;
                    }
                }
            }

            for (int direction = 0; direction < 6; direction++) {
                int nx = x + NEIGHBOR_DX[direction];
                int ny = y + NEIGHBOR_DY[direction];
                int nz = z + NEIGHBOR_DZ[direction];
                if (level.isLoaded(nx, ny, nz)
                        && blockWeight(level.getBlock(nx, ny, nz)) > 0F
                        && hashRandom(pack(nx, ny, nz), tick, 57) < .30F) {
                    tryStartGrowth(nx, ny, nz);
                }
            }

            // Cells that neither fell nor branched leave the frontier and only age in
            // pendingGrowth.
            if (branched && scheduled.size() < MAX_ACTIVE_BLOCKS && scheduled.add(key)) {
                nextFrontier.add(key);
            }
        }

        int batchSize = pendingGrowth.size;
        // Backwards because removeAt moves the last entry into the freed slot, and that entry has
        // already been visited.
        for (int index = batchSize - 1; index >= 0; index--) {
            int key = pendingGrowth.get(index);
            float[] timer = timers.get(key);
            if (timer == null) {
                pendingGrowth.removeAt(index);
                continue;
            }
            timer[0] += TICK_SECONDS_MEDIUM;
            int x = unpackX(key);
            int y = unpackY(key);
            int z = unpackZ(key);
            if (level.getBlock(x, y, z) != GRASS_BLOCK) {
                pendingGrowth.removeAt(index);
                timers.remove(key);
                strengths.remove(key);
                continue;
            }

            // Cells with more exposed faces settle sooner.
            int exposure = 0;
            for (int i = 0; i < 6; i++) {
                if (level.getBlock(x + NEIGHBOR_DX[i], y + NEIGHBOR_DY[i], z + NEIGHBOR_DZ[i]) != GRASS_BLOCK) {
                    exposure++;
                }
            }
            // Recomputed every step since exposure changes, but the hash factor is fixed per key.
            // Exposure 2: 11 * 0.8..1.3 = 8.8..14.3 seconds, about 30..48 steps at 0.3 seconds.
            float countdown = (exposure >= 3 ? 7 : exposure == 2 ? 11 : 16)
                    * (0.8F + 0.5F * hashRandom(key, 0, 61));
            // A cell still in the spread frontier is not converted.
            if (timer[0] >= countdown && !scheduled.contains(key)) {
                level.setBlock(x, y, z, (byte) 37);
                pendingGrowth.removeAt(index);
                timers.remove(key);
                strengths.remove(key);
                pendingDecay.add(key);
                timers.put(key, new float[]{0F});
            }
        }

        batchSize = pendingDecay.size;
        for (int index = batchSize - 1; index >= 0; index--) {
            int key = pendingDecay.get(index);
            float[] timer = timers.get(key);
            if (timer == null) {
                pendingDecay.removeAt(index);
                continue;
            }
            timer[0] += TICK_SECONDS_MEDIUM;
            // 6.3..11.7 seconds. A cell that is no longer block 37 is dropped without change.
            if (timer[0] >= 9F * (0.7F + 0.6F * hashRandom(key, 0, 67))) {
                pendingDecay.removeAt(index);
                timers.remove(key);
                if (level.getBlock(unpackX(key), unpackY(key), unpackZ(key)) == 37) {
                    level.setBlock(unpackX(key), unpackY(key), unpackZ(key), (byte) 22);
                }
            }
        }
    }

    void tick(float dt) {
        if (level == null) {
            return;
        }
        randomTickTimer += dt;
        // At most three passes per frame. The remainder is then clamped to one step, so a long
        // frame drops time instead of building a backlog. dt = 1: three passes, 0.625 seconds
        // discarded.
        for (int i = 0; i < MAX_GROWTH_PASSES_PER_FRAME && randomTickTimer >= TICK_SECONDS_FAST; i++) {
            randomTickTimer -= TICK_SECONDS_FAST;
            if (growthQueue.size > 0 || !trackedItems.isEmpty()) updateSites();
        }
        // Time is still consumed when the queues are empty, so idle periods never build up
        // catch-up passes.
        randomTickTimer = Math.min(randomTickTimer, TICK_SECONDS_FAST);
        growTimer += dt;
        for (int i = 0; i < MAX_SPREAD_PASSES_PER_FRAME && growTimer >= TICK_SECONDS_MEDIUM; i++) {
            growTimer -= TICK_SECONDS_MEDIUM;
            if (nextFrontier.size > 0 || pendingGrowth.size > 0 || pendingDecay.size > 0) updateSpread();
        }
        growTimer = Math.min(growTimer, TICK_SECONDS_MEDIUM);
        spreadTimer += dt;
        for (int i = 0; i < MAX_EVENT_PASSES_PER_FRAME && spreadTimer >= TICK_SECONDS_SLOW; i++) {
            spreadTimer -= TICK_SECONDS_SLOW;
            if (nextSpread.size > 0) updateRolling();
        }
        spreadTimer = Math.min(spreadTimer, TICK_SECONDS_SLOW);
        updateDropSpawns(dt);
    }

    int getActiveCount() {
        return growthQueue.size + trackedItems.size();
    }

    int getPendingCount() {
        return pendingGrowth.size + pendingDecay.size + nextFrontier.size;
    }

    int getSpreadCount() {
        return nextSpread.size;
    }

    /**
     * Hash of the tick count, the growth sites, the pending spread cells and
     * the tracked prop indices, in queue order.
     */
    long stateHash() {
        // Order-sensitive; removeAt reorders pendingGrowth. pendingDecay, the frontiers and
        // strengths do not enter the hash.
        long h = tickCount;
        for (int i = 0; i < growthQueue.size; i++) h = h * 31 + growthQueue.get(i);
        for (int i = 0; i < pendingGrowth.size; i++) h = h * 37 + pendingGrowth.get(i);
        for (TrackedItem t : trackedItems) h = h * 41 + t.index;
        return h;
    }

    static final class IntQueue {
        int[] values = new int[64];
        int size;

        void add(int value) {
            if (size == values.length) {
                // Capacity doubles; clear keeps the array.
                values = Arrays.copyOf(values, size * 2);
            }
            values[size++] = value;
        }

        int get(int index) {
            return values[index];
        }

        // Unordered removal: the last value takes the removed slot.
        void removeAt(int index) {
            // index must be below size; order is not preserved.
            values[index] = values[--size];
        }

        void clear() {
            size = 0;
        }

        void addAll(IntQueue other) {
            for (int i = 0; i < other.size; i++) {
                add(other.values[i]);
            }
        }
    }
}
