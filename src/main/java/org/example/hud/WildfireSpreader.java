/*
 * Spreads a circular wildfire outward from an ignition point across a block world and its props,
 * and draws the effects that go with it. ignite sorts terrain cells and props by horizontal
 * distance from the fire. Each spread call then grows burnRadius, which never shrinks, and
 * consumes every cell and prop inside it by advancing two cursors, so each is handled once. A cell
 * is burned by rewriting its blocks column by column, while props are removed, thrown as physics
 * bodies, or replaced by a stored dead tree that then smolders. update advances particles, fades
 * and emitter ages each frame, and renderGlow and renderMarkers draw the advancing ring from the
 * view given to setView.
 */
package org.example.hud;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.example.audio.Effects;
import org.example.render.SparkField;
import org.example.terrain.ObjectType;
import org.example.terrain.PerlinNoise;
import org.example.terrain.Prop;
import org.example.terrain.TileTypes;
import org.example.terrain.World;
import org.joml.Vector3f;

final class WildfireSpreader {
    private static final float NEAR_RANGE = 100.0f;
    private static final float FAR_RANGE = 160.0f;
    private static final float SMOKE_RADIUS = 175.0f;
    private static final float FLAME_JET = 22.0f;
    private static final float EMBER_RATE = 1500.0f;
    private static final int MAX_FIRE_EMITTERS = 56;
    private static final int MAX_TREE_BURN_FAR = 3;
    private static final int MAX_ASH_TILES = 450;
    private static final float TWO_PI = (float) Math.PI * 2.0f;

    private final Game game;
    private final ParticlePool particles = new ParticlePool(1600);
    /**
     * The fixed seed gives every instance the same sequence of ember, plume and color draws.
     */
    private final Random random = new Random(6031300L);
    /**
     * Holds the view direction until setView is first called; isInView, emitEmbers and renderGlow
     * compare dot products against it.
     */
    private final Vector3f viewDirection = new Vector3f(0.0f, 0.0f, -1.0f);
    private final Vector3f viewPosition = new Vector3f();
    private World level;
    private PerlinNoise noise;
    private float fireX;
    private float fireY;
    private float fireZ;
    private float frontRadius;
    /**
     * A negative value means nothing has burned yet; spread only raises it, and emitEmbers,
     * renderGlow and renderMarkers skip the ring while it is not positive.
     */
    private float burnRadius = -1.0f;
    private float burstCooldown;
    /**
     * Cell indices sorted by ascending distance from the fire, with cellDistances as a parallel
     * array; cellCursor marks the first cell not yet burned.
     */
    private int[] cellOrder = new int[0];
    private float[] cellDistances = new float[0];
    private int cellCursor;
    /**
     * Despite its name, ignite fills this with every active prop, sorted by distance;
     * treeDistances runs parallel and treeCursor marks the next prop to burn.
     */
    private Prop[] trees = new Prop[0];
    private float[] treeDistances = new float[0];
    private int treeCursor;
    /**
     * ignite fills this with the active oak, pine and palm props, and update drives their fade
     * values.
     */
    private Prop[] flammableObjects = new Prop[0];
    /**
     * Inactive dead trees keyed by the exact bits of their x and z, so a live tree finds its
     * replacement only when its position floats match exactly.
     */
    private final HashMap<Long, Prop> treeByPosition = new HashMap<>();
    private final List<Prop> smolderingObjects = new ArrayList<>();
    private final List<PlantGrowthSimulator.TrackedItem> fireEmitters = new ArrayList<>();
    private int ashCount;
    private int flameBudget;
    private int treeBurnBudget;
    private int burnedBlockCount;
    private float sumX;
    private float sumY;
    private float sumZ;

    WildfireSpreader(Game game) {
        this.game = game;
    }

    void ignite(World level, float fireX, float fireY, float fireZ) {
        reset();
        this.level = level;
        this.fireX = fireX;
        this.fireY = fireY;
        this.fireZ = fireZ;
        // The XOR gives this fire a noise field that differs from any other field seeded with the
        // plain level seed.
        this.noise = new PerlinNoise(level.seed ^ 0x5C07C4L);
        int cellCount = level.regionsX * level.regionsZ;
        Integer[] order = new Integer[cellCount];
        float[] distances = new float[cellCount];
        // A cell index c stands for region (c / regionsZ, c % regionsZ); with regionsZ 4, index 9
        // is region (2, 1), whose centre is measured at (20, 12).
        for (int c = 0; c < cellCount; c++) {
            order[c] = c;
            int cx = c / level.regionsZ;
            int cz = c % level.regionsZ;
            distances[c] = (float) Math.hypot(
                    (cx + 0.5f) * 16.0f * 0.5f - fireX,
                    (cz + 0.5f) * 16.0f * 0.5f - fireZ);
        }
        // Integer[] is used because sorting with a comparator needs boxed values; the result is
        // copied back into primitive arrays for spread's loops.
        java.util.Arrays.sort(order, (a, b) -> Float.compare(distances[a], distances[b]));
        cellOrder = new int[cellCount];
        cellDistances = new float[cellCount];
        for (int c = 0; c < cellCount; c++) {
            cellOrder[c] = order[c];
            cellDistances[c] = distances[order[c]];
        }
        // Adding 8 puts the front just past the farthest cell centre, so a radius of frontRadius +
        // 1 reaches every cell.
        frontRadius = cellDistances[cellCount - 1] + 8.0f;
        java.util.List<Prop> flammable = new ArrayList<>();
        java.util.List<Prop> treeList = new ArrayList<>();
        for (Prop prop : level.props) {
            // Inactive dead trees are only stored for later swapping; every other active prop
            // becomes a burn target.
            if (prop.type == ObjectType.TREE_DEAD && !prop.active) {
                treeByPosition.put(packKey(prop.x, prop.z), prop);
            } else if (prop.active) {
                flammable.add(prop);
            }
            if (prop.active && isTreeKind(prop.type)) {
                treeList.add(prop);
            }
        }
        flammable.sort((a, b) -> Float.compare(distanceTo(a), distanceTo(b)));
        trees = flammable.toArray(new Prop[0]);
        treeDistances = new float[trees.length];
        for (int i = 0; i < trees.length; i++) {
            treeDistances[i] = distanceTo(trees[i]);
        }
        flammableObjects = treeList.toArray(new Prop[0]);
    }

    /**
     * Distance arrays and frontRadius are left as they are, but emptying the cell and prop arrays
     * keeps the cursor loops from touching them.
     */
    void reset() {
        // Setting level to null makes isFinished true and spread a no-op.
        fireEmitters.clear();
        smolderingObjects.clear();
        treeByPosition.clear();
        trees = new Prop[0];
        flammableObjects = new Prop[0];
        cellOrder = new int[0];
        ashCount = 0;
        treeCursor = 0;
        cellCursor = 0;
        burnRadius = -1.0f;
        level = null;
    }

    void clearEmitters() {
        fireEmitters.clear();
    }

    float getFrontRadius() {
        return frontRadius;
    }

    boolean isFinished() {
        // A fire is done once both sorted lists are used up; frontRadius is at least the largest
        // cell distance, so a full-radius spread finishes every cell in one call.
        return level == null || (cellCursor >= cellOrder.length && treeCursor >= trees.length);
    }

    private static boolean isTreeKind(ObjectType type) {
        return type == ObjectType.TREE_OAK || type == ObjectType.TREE_PINE
                || type == ObjectType.TREE_PALM;
    }

    private static long packKey(float x, float z) {
        // The x bits fill the high 32 bits and the z bits, masked to stay unsigned, fill the low
        // 32, so no two different position bit patterns share a key.
        return ((long) Float.floatToIntBits(x) << 32)
                | (Float.floatToIntBits(z) & 0xFFFFFFFFL);
    }

    private float distanceTo(Prop prop) {
        return (float) Math.hypot(prop.x - fireX, prop.z - fireZ);
    }

    private float noiseAt(long seed, int index) {
        return ChunkUtil.noise(seed, index);
    }

    void setView(Vector3f eye, Vector3f viewDir) {
        viewPosition.set(eye);
        viewDirection.set(viewDir);
    }

    void update(float dt, float totalTime) {
        particles.update(dt);
        burstCooldown -= dt;
        for (PlantGrowthSimulator.TrackedItem emitter : fireEmitters) {
            emitter.age += dt;
        }
        if (totalTime >= 0.0f) {
            for (Prop prop : flammableObjects) {
                if (prop.active) {
                    // Live trees darken with elapsed time: at totalTime 1 the value is 0.22, and
                    // from about 1.83 on it stays capped at 0.32.
                    prop.fade = Math.min(0.32f, 0.10f + totalTime * 0.12f);
                } else if (prop.fade < 0.8f) {
                    // Trees already burned out jump to at least 0.45, then rise by 0.25 per second
                    // until they reach 0.8.
                    prop.fade = Math.min(0.8f, Math.max(prop.fade, 0.45f) + dt * 0.25f);
                }
            }
        }
        // Walking backwards lets finished entries be removed by index without skipping the next
        // one; a tree revived at 0.52 reaches 0.62 after about 1.4 seconds.
        for (int i = smolderingObjects.size() - 1; i >= 0; i--) {
            Prop prop = smolderingObjects.get(i);
            prop.fade = Math.min(0.62f, prop.fade + dt * 0.07f);
            if (prop.fade >= 0.62f) {
                smolderingObjects.remove(i);
            }
        }
        emitEmberBursts(dt);
    }

    void spread(float dt, float farRadius) {
        // Spreading stops once the game has moved to another level, because the sorted lists
        // belong to the level given to ignite.
        if (level == null || level != game.level) {
            return;
        }
        // A negative radius asks for the whole map: frontRadius + 1 is beyond every cell distance.
        if (farRadius < 0.0f) {
            farRadius = frontRadius + 1.0f;
        }
        if (isFinished()) {
            return;
        }
        burnRadius = Math.max(burnRadius, farRadius);
        // The flame and tree budgets and the debris totals apply per call, which caps the
        // particles and physics bodies one big radius jump can create.
        flameBudget = 34;
        treeBurnBudget = MAX_TREE_BURN_FAR;
        burnedBlockCount = 0;
        sumX = 0.0f;
        sumY = 0.0f;
        sumZ = 0.0f;
        while (cellCursor < cellOrder.length && cellDistances[cellCursor] <= burnRadius) {
            burnBlock(cellOrder[cellCursor++]);
        }
        while (treeCursor < trees.length && treeDistances[treeCursor] <= burnRadius) {
            burnObject(trees[treeCursor], treeDistances[treeCursor++]);
        }
        // The three debris sounds play at the average position of the blocks removed in this call,
        // only when more than 30 went and at most every half second.
        if (burnedBlockCount > 30 && burstCooldown <= 0.0f) {
            Vector3f debrisPos = new Vector3f(sumX / burnedBlockCount,
                    sumY / burnedBlockCount, sumZ / burnedBlockCount);
            game.playSound(Effects.SoundEvent.DEBRIS_HEAVY, debrisPos, 1.0f, 0.8f);
            game.playSound(Effects.SoundEvent.TOWER_CREAK, debrisPos, 0.8f, 0.9f);
            game.playSound(Effects.SoundEvent.PROP_WOOD, debrisPos, 0.9f, 0.7f);
            burstCooldown = 0.5f;
        }
        emitEmbers(dt);
    }

    private void burnBlock(int packed) {
        // This decodes the index laid out in ignite into a 16 by 16 block area; index 9 with
        // regionsZ 4 covers x 32 to 47 and z 16 to 31.
        int x0 = packed / level.regionsZ * 16;
        int z0 = packed % level.regionsZ * 16;
        for (int x = x0; x < x0 + 16; x++) {
            for (int z = z0; z < z0 + 16; z++) {
                burnColumn(x, z);
            }
        }
    }

    // Block ids that the fire consumes.
    private static boolean isFlammable(int block) {
        return block == 30 || block == 32
                || block == 6 || block == 11
                || block == 17 || block == 23;
    }

    private static boolean isHotBlock(int block) {
        return block == 30 || block == 32 || block == 6;
    }

    // Any non-air, non-liquid block id counts as solid ground.
    private static final boolean[] SOLID_BLOCKS = new boolean[256];
    static {
        // Only ids below 82 are set; every other entry stays false and so never counts as ground.
        for (int b = 0; b < 82; b++) {
            SOLID_BLOCKS[b] = b != 0 && !TileTypes.liquid[b];
        }
    }

    private void burnColumn(int x, int z) {
        org.example.terrain.BlockStorage bs = level.blockStorage();
        // This finds the topmost solid block of the column; a negative result means the column has
        // no solid block, so there is nothing to burn.
        int y = bs.findLastMatch(x, level.height - 1, z, SOLID_BLOCKS);
        if (y < 0) {
            return;
        }
        float x0 = World.cellCenter(x);
        float z0 = World.cellCenter(z);
        float range = (float) Math.hypot(x0 - fireX, z0 - fireZ);
        if (isFlammable(bs.getBlock(x, y, z))) {
            // Flammable blocks on top are burned first, then the search runs again from the old
            // top so the new surface is found under whatever was cleared.
            y = scorchColumn(x, y, z, range);
            if (y < 0) {
                return;
            }
            y = bs.findLastMatch(x, y, z, SOLID_BLOCKS);
            if (y < 0) {
                return;
            }
        }
        int surf = bs.getBlock(x, y, z);
        // The column hash keys the noise draws, and the separate indices 1, 2 and 3 keep the
        // plume, ash and burn-type choices apart.
        long seed = x * 73856093L ^ z * 19349663L;
        // A column topped by id 8 is left unchanged and only rarely puts out a smoke plume.
        if (surf == 8) {
            if (noiseAt(seed, 1) < 0.0025f) {
                emitPlume(x0, (y + 1) * 0.5f, z0);
            }
            return;
        }
        byte burnt;
        switch (surf) {
            case 1 -> {
                burnt = pickBurnType(x0, z0, range, seed);
            }
            case 3, 5 -> {
                burnt = 2;
            }
            default -> {
                burnt = (byte) surf;
            }
        }
        // Ash replaces the burnt surface only on a ring between 62 and 230 from the fire, and
        // ashCount stops it after MAX_ASH_TILES tiles.
        if (surf == 1 && ashCount < MAX_ASH_TILES && range > 62.0f && range < 230.0f
                && noiseAt(seed, 2) < 0.0025f) {
            burnt = 36;
            ashCount++;
        }
        if (burnt != surf) {
            level.setTileAt(x, y, z, burnt);
        }
        // Up to 11 blocks of id 1 under the surface become id 2; the walk stops at the first other
        // id and never goes below y 1.
        for (int under = y - 1; under > y - 12 && under > 0; under--) {
            if (bs.getBlock(x, under, z) != 1) {
                break;
            }
            level.setTileAt(x, under, z, (byte) 2);
        }
    }

    private byte pickBurnType(float x, float z, float range, long seed) {
        float patchy = (float) noise.fractalNoise2D(x / 11.0, z / 11.0, 2);
        float angle = (float) Math.atan2(z - fireZ, x - fireX);
        // The sine of 23 times the bearing, shifted by noise, gives wavy radial streaks mapped
        // into 0 to 1, and the streaks count for more nearer the fire.
        float streaks = (float) Math.sin(angle * 23.0f + noise.noise2D(x / 30.0, z / 30.0) * 3.0f) * 0.5f + 0.5f;
        // Drive falls linearly from 1 at the fire to 0 at range 140; at range 70 it is 0.5, so the
        // id 28 threshold there is 0.002.
        float distanceDrive = Math.max(0.0f, 1.0f - range / 140.0f);
        if (range < 90.0f && noiseAt(seed, 3) < 0.004f * distanceDrive) {
            return 28;
        }
        // At the fire the drive adds 0.3, so id 22 wins once patchy + 0.35 * streaks exceeds 0.2;
        // past range 140 only patchy noise decides.
        if (patchy + streaks * 0.35f * distanceDrive + distanceDrive * 0.3f > 0.5f) {
            return 22;
        }
        return 2;
    }

    private int scorchColumn(int x, int top, int z, float range) {
        int bottom = top;
        // This first walks down through air, liquid and flammable blocks to the first solid one
        // that does not burn, then climbs back to the lowest flammable block, so the loop below
        // covers the whole burnable stack.
        while (bottom > 0) {
            int below = level.blockAt(x, bottom - 1, z);
            if (below != 0 && !TileTypes.liquid[below] && !isFlammable(below)) {
                break;
            }
            bottom--;
        }
        while (bottom < top && !isFlammable(level.blockAt(x, bottom, z))) {
            bottom++;
        }
        float x0 = World.cellCenter(x);
        float z0 = World.cellCenter(z);
        float inverseRange = 1.0f / Math.max(1.0f, range);
        float outX = (x0 - fireX) * inverseRange;
        float outZ = (z0 - fireZ) * inverseRange;
        // Strength is 1 at the fire and falls to its 0.25 floor at range 131.25, weakening flame
        // jets further out.
        float strength = Math.clamp(1.0f - range / SMOKE_RADIUS, 0.25f, 1.0f);
        for (int y = top; y >= bottom; y--) {
            int block = level.blockAt(x, y, z);
            if (!isFlammable(block)) {
                continue;
            }
            long seed = x * 73856093L ^ z * 19349663L ^ y * 83492791L;
            if (range < SMOKE_RADIUS) {
                // The lowest flammable block is kept when it sits on a block whose id has
                // hasColors set; only the hot ids are turned into id 35.
                if (y == bottom && TileTypes.hasColors[level.blockAt(x, y - 1, z)]) {
                    if (isHotBlock(block)) {
                        level.setBlockId(x, y, z, (byte) 35);
                    }
                    continue;
                }
                // A block with an id 8 neighbour on its own level becomes id 8 itself, so areas of
                // that id spread sideways as a column is cleared.
                level.setBlockId(x, y, z, isNearFire(x, y, z) ? (byte) 8 : (byte) 0);
                burnedBlockCount++;
                sumX += x0;
                sumY += World.cellCenter(y);
                sumZ += z0;
                // flameBudget caps the number of jets in one spread call; each jet flies outward
                // from the fire with noise-varied speed and sideways scatter.
                if (flameBudget > 0 && noiseAt(seed, 4) < 0.10f) {
                    flameBudget--;
                    float speed = (14.0f + FLAME_JET * strength)
                            * (0.7f + 0.6f * noiseAt(seed, 5));
                    game.particles.add(x0, World.cellCenter(y), z0,
                            outX * speed + (noiseAt(seed, 6) - 0.5f) * 8.0f,
                            5.0f + 12.0f * noiseAt(seed, 7) * strength,
                            outZ * speed + (noiseAt(seed, 8) - 0.5f) * 8.0f,
                            0.35f + 0.4f * noiseAt(seed, 9), block);
                }
            } else if (block == 32) {
                level.setBlockId(x, y, z,
                        noiseAt(seed, 4) < 0.25f ? (byte) 36 : (byte) 0);
            } else if (isHotBlock(block)) {
                level.setBlockId(x, y, z,
                        noiseAt(seed, 4) < 0.18f ? (byte) 36 : (byte) 35);
            }
        }
        // The top from the caller is always returned, so burnColumn's second search starts at the
        // same height as the first.
        return top;
    }

    private boolean isNearFire(int x, int y, int z) {
        return level.blockAt(x + 1, y, z) == 8
                || level.blockAt(x - 1, y, z) == 8
                || level.blockAt(x, y, z + 1) == 8
                || level.blockAt(x, y, z - 1) == 8;
    }

    private void burnObject(Prop prop, float range) {
        if (!prop.active) {
            return;
        }
        switch (prop.type) {
            case GRASS, FLOWERS, FERN, BUSH -> level.removeProp(prop);
            case TREE_OAK, TREE_PINE, TREE_PALM -> burnTree(prop, range);
            case BARREL, CRATE, HEARTH, BANNER, LANTERN, BRAZIER, ROCK_SPIRE -> {
                // Rock spires burn only when close enough and in view; when they are not, they
                // stay, while the other prop types in this case are simply removed.
                if (range < SMOKE_RADIUS
                        && (prop.type != ObjectType.ROCK_SPIRE
                                || isInView(prop, SMOKE_RADIUS - 5.0f))) {
                    burnOut(prop, range);
                } else if (prop.type != ObjectType.ROCK_SPIRE) {
                    level.removeProp(prop);
                }
            }
            default -> {
            }
        }
    }

    private void burnTree(Prop prop, float range) {
        // At most MAX_TREE_BURN_FAR trees per spread call, within FAR_RANGE and in view, are
        // thrown as physics bodies; all others take the cheaper path below.
        if (range < FAR_RANGE && treeBurnBudget > 0
                && isInView(prop, FAR_RANGE - 10.0f)) {
            treeBurnBudget--;
            burnOut(prop, range);
            return;
        }
        long seed = packKey(prop.x, prop.z);
        boolean keep = range < NEAR_RANGE
                || (range < FAR_RANGE && noiseAt(seed, 1) < 0.5f);
        level.removeProp(prop);
        Prop dead = treeByPosition.get(packKey(prop.x, prop.z));
        if (keep || dead == null) {
            return;
        }
        dead.active = true;
        dead.fade = 0.52f;
        smolderingObjects.add(dead);
        // A smoking emitter is attached only while fewer than MAX_FIRE_EMITTERS exist and the dead
        // tree is within 150 of the viewer, 22500 being 150 squared.
        if (fireEmitters.size() < MAX_FIRE_EMITTERS && noiseAt(seed, 2) < 0.4f
                && viewPosition.distanceSquared(dead.x, dead.y, dead.z) < 22500.0f) {
            PlantGrowthSimulator.TrackedItem candle = new PlantGrowthSimulator.TrackedItem(
                    dead, fireEmitters.size() * 7 + 3, 60.0f);
            // The starting age is spread out so emitters created together do not pulse in step.
            candle.age = noiseAt(seed, 3) * 0.6f;
            fireEmitters.add(candle);
        }
    }

    private boolean isInView(Prop prop, float maxDistance) {
        float dx = prop.x - viewPosition.x;
        // The target point sits 2 above the prop base; if viewDirection has unit length, the 0.72
        // test keeps props within about 44 degrees of it.
        float dy = prop.y + 2.0f - viewPosition.y;
        float dz = prop.z - viewPosition.z;
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        return len < maxDistance
                && dx * viewDirection.x + dy * viewDirection.y + dz * viewDirection.z > len * 0.72f;
    }

    private void burnOut(Prop prop, float range) {
        float outX = prop.x - fireX;
        float outZ = prop.z - fireZ;
        // The floor of 0.5 keeps the division finite for a prop at the fire; the push point sits
        // 0.8 toward the fire so the push drives the prop outward.
        float inverse = 1.0f / Math.max(0.5f, range);
        // Strength runs from 1 at the fire down to its 0.2 floor at range 176, scaling both the
        // push and the upward kick.
        float strength = Math.clamp(1.0f - range / 220.0f, 0.2f, 1.0f);
        Vector3f fireAt = new Vector3f(prop.x - outX * inverse * 0.8f, prop.y + 0.3f,
                prop.z - outZ * inverse * 0.8f);
        game.pushField.puff(fireAt, fireAt, 1.5f, 12.0f + 22.0f * strength,
                new Vector3f(outX * inverse * (10.0f + 25.0f * strength),
                        8.0f + 16.0f * strength, outZ * inverse * (10.0f + 25.0f * strength)),
                0);
        game.propBodies.spawnFrom(List.of(prop));
        level.removeProp(prop);
        if (isTreeKind(prop.type)) {
            prop.fade = Math.max(prop.fade, 0.5f);
        }
    }

    private void emitEmbers(float dt) {
        // Embers only appear while the ring is still inside the map's front; before the first
        // spread or after a full-map jump past frontRadius nothing is emitted.
        if (burnRadius <= 0.0f || burnRadius > frontRadius) {
            return;
        }
        float windX = ArrivalCutscene.shockSpeed(burnRadius);
        float windZ = windX;
        // Adding a random fraction before truncating gives the right average count; with dt 0.0167
        // the raw value is 25.05, giving 26 embers about 5% of the time and 25 otherwise.
        int embers = (int) (dt * EMBER_RATE + random.nextFloat());
        for (int i = 0; i < embers; i++) {
            float angle = random.nextFloat() * TWO_PI;
            float cos = (float) Math.cos(angle);
            float sin = (float) Math.sin(angle);
            float x = fireX + cos * burnRadius;
            float z = fireZ + sin * burnRadius;
            if (x < 0.0f || z < 0.0f || x > level.scaleX || z > level.scaleZ) {
                continue;
            }
            float dx = x - viewPosition.x;
            float dz = z - viewPosition.z;
            float dist = (float) Math.sqrt(dx * dx + dz * dz);
            // Points more than about 70 degrees off the view direction, for a unit direction, are
            // dropped 85% of the time, and anything nearer than 22 or farther than 420 is always
            // dropped.
            if (dx * viewDirection.x + dz * viewDirection.z < dist * 0.35f
                    && random.nextFloat() < 0.85f) {
                continue;
            }
            if (dist > 420.0f || dist < 22.0f) {
                continue;
            }
            // A height below -100 is treated as no surface at this point.
            float y = level.surfaceY(x, level.groundY - 1.0f, z);
            if (y < -100.0f) {
                continue;
            }
            // Embers near the viewer shrink: the scale is 0.35 up to distance 39.5 and reaches 1
            // at 72.
            float drop = Math.clamp((dist - 22.0f) / 50.0f, 0.35f, 1.0f);
            float roll = random.nextFloat();
            // Rolls above 0.88 make larger, faster-rising flame particles; the same roll also
            // picks the color band and the lower rolls' opacity.
            boolean flame = roll > 0.88f;
            float size = (3.0f + burnRadius * 0.02f + random.nextFloat() * 3.0f)
                    * drop * (flame ? 1.6f : 1.0f);
            int color = roll < 0.3f ? 0xD8B690 : roll < 0.7f ? 0xE6D2B2 : 0xCDB090;
            particles.add(x - cos * random.nextFloat() * 3.0f,
                    y + size * (flame ? 0.6f : 0.2f + 0.25f * roll),
                    z - sin * random.nextFloat() * 3.0f,
                    cos * windX * 0.3f, flame ? 6.0f : 1.0f + random.nextFloat() * 2.0f,
                    sin * windZ * 0.3f, flame ? 4.0f : 1.2f, size,
                    flame ? 1.8f + random.nextFloat() : 0.7f + random.nextFloat() * 0.6f, color,
                    roll < 0.3f ? 0.35f : 0.12f, random.nextFloat() * TWO_PI);
        }
    }

    private void emitPlume(float x, float y, float z) {
        // Plumes within 45 of the viewer, 2025 being 45 squared, are skipped.
        if (viewPosition.distanceSquared(x, y, z) < 2025.0f) {
            return;
        }
        particles.add(x, y + 0.5f, z,
                0.0f, 2.0f, 0.0f, 3.5f,
                3.0f + random.nextFloat() * 3.0f, 3.0f + random.nextFloat() * 2.0f,
                0xF4F2EE, 0.08f, random.nextFloat() * TWO_PI);
    }

    private void emitEmberBursts(float dt) {
        for (PlantGrowthSimulator.TrackedItem emitter : fireEmitters) {
            // Each emitter fires with probability dt * 0.9 per frame, so about 0.9 bursts per
            // second whatever the frame rate.
            if (random.nextFloat() > dt * 0.9f) {
                continue;
            }
            Prop prop = emitter.entity;
            float height = prop.type.height * prop.scale;
            particles.add(prop.x + (random.nextFloat() - 0.5f), prop.y + height + 1.0f,
                    prop.z + (random.nextFloat() - 0.5f),
                    0.6f, 3.5f, 0.2f, 4.5f,
                    1.6f + height * 0.15f + random.nextFloat(), 4.0f + random.nextFloat() * 2.0f,
                    random.nextBoolean() ? 0x4C4642 : 0x5E5752,
                    0.03f, random.nextFloat() * TWO_PI);
        }
    }

    void renderGlow() {
        // Pooled particles are drawn even when no fire is active, so embers already in flight
        // finish their lives.
        particles.draw(game.glowParticles);
        if (level == null || burnRadius <= 0.0f || burnRadius > frontRadius) {
            return;
        }
        int count = 2000;
        // A slot survives only if its third draw is at most arc, so a wider ring keeps more slots;
        // at radius 100 arc is about 0.185.
        float arc = TWO_PI * burnRadius / count / 1.7f;
        float time = game.gameTime;
        for (int g = 0; g < count; g++) {
            // Keying the draws on the slot number alone keeps each flame at the same place on the
            // ring from frame to frame while the radius grows.
            float jitter = noiseAt(g * 7919L, 1);
            float chance = noiseAt(g * 7919L, 2);
            if (chance < 0.12f || noiseAt(g * 7919L, 3) > arc) {
                continue;
            }
            // Each flame stays within 0.4 of a slot width of its slot angle and up to 2.5 inside
            // the radius.
            float angle = (g + (chance - 0.5f) * 0.8f) * TWO_PI / count;
            float radius = burnRadius - 2.5f * jitter;
            float x = fireX + (float) Math.cos(angle) * radius;
            float z = fireZ + (float) Math.sin(angle) * radius;
            if (x < 0.0f || z < 0.0f || x > level.scaleX || z > level.scaleZ) {
                continue;
            }
            float dx = x - viewPosition.x;
            float dz = z - viewPosition.z;
            float dist = (float) Math.sqrt(dx * dx + dz * dz);
            if (dist > 170.0f || dist < 6.0f
                    || dx * viewDirection.x + dz * viewDirection.z < dist * 0.3f) {
                continue;
            }
            float y = level.surfaceY(x, level.groundY - 1.0f, z);
            if (y < -100.0f) {
                continue;
            }
            float size = 0.7f + 1.5f * chance * chance;
            float phase = g * 1.7f + jitter * 6.0f;
            // Two sines with unrelated frequencies, offset by each slot's phase, make the flames
            // flicker out of step.
            float flicker = 0.8f + 0.3f * ((float) Math.sin(time * 9.3f + phase) * 0.5f
                    + (float) Math.sin(time * 15.7f + phase * 2.3f) * 0.5f);
            float sway = 0.15f * (float) Math.sin(time * 6.1f + phase * 1.7f);
            game.glowParticles.drawFlame(x, y - 0.1f * size, z, 1.3f * size, 2.3f * size * flicker,
                    sway, sway * 0.6f, 0xFFFFFF, 1.0f, phase);
            // A smaller, brighter inner flame is added only within 90 of the viewer.
            if (dist < 90.0f) {
                game.glowParticles.drawFlame(x, y - 0.05f * size, z, 0.7f * size, 1.3f * size * flicker,
                        sway * 0.6f, sway * 0.4f, 0xFFF0C0, 0.9f, phase + 2.1f);
            }
        }
    }

    void renderMarkers() {
        if (level == null) {
            return;
        }
        if (burnRadius > 0.0f && burnRadius < frontRadius) {
            // The three markers are centred on the point of the ring facing the viewer.
            float baseAngle = (float) Math.atan2(viewPosition.z - fireZ, viewPosition.x - fireX);
            for (int k = -1; k <= 1; k++) {
                // k * 18 / radius spaces the markers 18 apart along the arc once the radius is at
                // least 20; smaller rings use 20 so the angle does not blow up.
                float angle = baseAngle + k * 18 / Math.max(20.0f, burnRadius);
                float x = fireX + (float) Math.cos(angle) * burnRadius;
                float z = fireZ + (float) Math.sin(angle) * burnRadius;
                float y = level.surfaceY(x, level.groundY - 1.0f, z);
                if (y > -100.0f) {
                    SparkField.queueTintedPoint(x, y + 2.0f, z, 22.0f, 0xFF8A30, 3.5f);
                }
            }
        }
        int shown = 0;
        for (PlantGrowthSimulator.TrackedItem emitter : fireEmitters) {
            Prop prop = emitter.entity;
            // At most 8 emitters within 90 of the viewer get markers; the loop still visits every
            // emitter rather than stopping at the limit.
            if (shown >= 8 || viewPosition.distanceSquared(prop.x, prop.y, prop.z) > 90.0f * 90.0f) {
                continue;
            }
            shown++;
            // emitter.index offsets each pulse, so nearby markers do not brighten together.
            float pulse = 0.8f + 0.2f * (float) Math.sin(game.gameTime * 13.0f + emitter.index);
            SparkField.queueTintedPoint(prop.x, prop.y + 3.0f, prop.z, 10.0f, 0xFF9038, 2.2f * pulse);
        }
    }
}
