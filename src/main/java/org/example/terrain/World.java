package org.example.terrain;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * The one voxel world: block ids in a {@link BlockStorage} of half-unit cells, the props and
 * working spots on it, and the points, spawns and settings that the generators leave behind.
 * render.VoxelWorld, world.Terrain, terrain.Terrain and the pathing lab's world are this class.
 *
 * <p>World coordinates are in units; a cell is half a unit, so cell {@code c} spans
 * {@code [c * 0.5, (c + 1) * 0.5)}.
 */
public final class World {
    /** Size of one cell in world units. */
    public static final float CELL_SIZE = 0.5f;

    public final long seed;
    public final int sizeX, sizeY, sizeZ;
    /** The same cell counts under the names the generators use. */
    public final int width, height, depth;
    /** Extent in world units. */
    public final float scaleX, scaleY, scaleZ;
    final BlockStorage storage;

    public final List<Prop> props = new ArrayList<>();
    /** Pickups, jump stones, updrafts and hook rings; {@link #entities} and {@link #features} are the same list. */
    public final List<BlockEntity> blockEntities = new ArrayList<>();
    public final List<BlockEntity> entities = blockEntities, features = blockEntities;
    /** Surface points {x, y, z} the generators mark; {@link #extraPoints} is the same list. */
    public final List<float[]> points = new ArrayList<>();
    public final List<float[]> extraPoints = points, walkPoints = points;
    /** The points as markers once {@link Finalizer#finish} has run; all three names hold one list. */
    public final List<Finalizer.Marker> markers = new ArrayList<>();
    public final List<Finalizer.Marker> surfacePoints = markers;
    public final List<Finalizer.Marker> spawnMarkers = markers;
    /** Spawn points {x, y, z} of the arena; {@link #spawns} is the same list. */
    public final List<float[]> spawnPoints = new ArrayList<>();
    public final List<float[]> spawns = spawnPoints, gates = spawnPoints;
    /** Boxes {x, y, z} that props keep clear of. */
    public final List<float[]> obstacles = new ArrayList<>();
    /** Each minecart track: its line of points and its track props, index for index. */
    public final List<float[][]> trackPoints = new ArrayList<>(), tracks = trackPoints;
    public final List<Prop[]> trackProps = new ArrayList<>();

    /** The theme (sky, backdrop, particles); {@link #options}, {@link #theme} and {@link #realm} are the same. */
    public WorldPreset preset, options, theme, realm;
    /** The level variant the world was built as; {@link #shape}, {@link #environment} and {@link #physics} (gravity) and {@link #rules} are the same. */
    public LevelRegistry settings, shape, environment, physics, rules;
    public int variant;
    /** The level (site) id, or -1. */
    public int site = -1;
    /** Generator switches that pick a generator before the preset does (see WorldBuilder). */
    public boolean terrainGenEnabled, stageEnabled, townEnabled, villageEnabled;
    /** The world's light, set by {@link Finalizer#finish}. */
    public VoxelLighter lighter;

    /** Player start. */
    public float spawnX, spawnY, spawnZ, spawnYaw;
    /** A spawn point {x, y, z} that Decorator uses when the generator set no start; null for none. */
    public float[] spawnPoint;
    /** Radius of the spawn area; marker distances are in these units. */
    public float spawnRadius;
    /** Spawn area {x, z, yaw} some generators set. */
    public float[] spawnArea;
    /** Where ScenePlacer put the far spawn. */
    public float settledX, settledZ;
    /** Centre of play, and the arena the generators set. */
    public float centerX, centerY, centerZ;
    public float arenaX, arenaZ, arenaRadius, arenaFloor;
    /** Radius of the ring of fallback surface points. */
    public float ringRadius = 10f;
    /** Levels in cells that the generators set; worldHeight is the top of their water fill. */
    public int seaLevel, waterLevel, floorLevel, topY, groundY, ceilingY, upperLevel, worldHeight, maxHeight, snowLine;
    public int voidDepth, gridWidth, heightGrid, originZ;
    /** Heights in world units that the generators set. */
    public float floorY, fillTop, minHeight, skyHeight, fogDistance, lastSurface;
    public float viewDistance = 120f;
    public int weather;
    /**
     * The map views (MapRenderer): the focus {@code eyeX, eyeY} on the map (x, z) with the ground
     * height {@code eyeZ} there, the reach of the view, and the extent the square map covers.
     */
    public float eyeX, eyeY, eyeZ, viewRange, radiusX, radiusY;
    /** Counts of the props ScenePlacer set down on the ground and took out. */
    public int setDown, takenOut;
    /** Number of block edits since the world was built. */
    public int editCount;
    /** Light-update regions (16 x 16 columns) per axis, and light update ticks. */
    public final int regionsX, regionsZ;
    public int ticks;
    /** Block edits per region, x major. */
    private final int[] chunkEdits;
    /** Regions whose meshes or light changed, as {x, z} corners in cells. */
    public final java.util.Set<Long> dirtyRegions = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** Cells where solid blocks were removed after the build, for RegionFinder. */
    public final java.util.ArrayDeque<Long> frontier = new java.util.ArrayDeque<>();
    /** A region reaching this holds; null for none. */
    public Goal goal;
    /** Regions at or above minY and at least minSize cells stay up. */
    public int minY, minSize = RegionFinder.MAX_REGION_SIZE;
    /** Set once the world is built; edits from then on feed the frontier. */
    public boolean built;
    /** The arrival intro; supports are not dropped while it runs. */
    public final Intro introTime = new Intro();

    /** A cell test for RegionFinder. */
    public interface Goal {
        boolean holds(int x, int y, int z);
    }

    /** Remaining intro time in seconds. */
    public static final class Intro {
        public float time;

        public boolean isActive() {
            return time > 0;
        }
    }

    public World(long seed, int sizeX, int sizeY, int sizeZ) {
        this.seed = seed;
        this.sizeX = this.width = sizeX;
        this.sizeY = this.height = sizeY;
        this.sizeZ = this.depth = sizeZ;
        this.regionsX = (sizeX + 15) >> 4;
        this.regionsZ = (sizeZ + 15) >> 4;
        this.chunkEdits = new int[regionsX * regionsZ];
        this.scaleX = sizeX * CELL_SIZE;
        this.scaleY = sizeY * CELL_SIZE;
        this.scaleZ = sizeZ * CELL_SIZE;
        this.storage = new BlockStorage(sizeX, sizeY, sizeZ);
        this.centerX = scaleX / 2f;
        this.centerZ = scaleZ / 2f;
        this.radiusX = scaleX;
        this.radiusY = scaleZ;
    }

    /** Generates the world of {@code preset} in the given variant from {@code seed}. */
    public World(long seed, WorldPreset preset, int variant) {
        this(seed, preset, variant, -1);
    }

    /** Generates a level's world: the preset of {@code site}, or the seed's when the site has none. */
    public World(long seed, int site, int variant) {
        this(seed, LevelRegistry.find(site) != null ? LevelRegistry.find(site) : WorldPreset.presetForSeed(seed), variant, site);
    }

    /** Generates the world of the seed's preset in the given variant. */
    public World(long seed, int variant) {
        this(seed, WorldPreset.presetForSeed(seed), variant);
    }

    public World(long seed) {
        this(seed, 0);
    }

    private World(long seed, WorldPreset preset, int variant, int site) {
        this(seed, dimensionsOf(preset, variant));
        this.preset = this.options = this.theme = this.realm = preset;
        this.settings = this.shape = this.environment = this.physics = this.rules = LevelRegistry.findVariant(preset, variant);
        this.variant = variant;
        this.site = site;
        // The training ground's fixed seed (TrainingGround.begin) is its village of fifteen plots
        this.villageEnabled = seed == 33850253749L;
        // and the sandbox's (Sandbox.openMap) its town of sections (Layout)
        this.townEnabled = seed == 6205607796199L;
        // the showcase's (Showcase.SHOWCASE_SEED, --make-gifs, the online sandbox) its stage of areas (LayoutConfig)
        this.stageEnabled = seed == 6205607796200L;
        WorldBuilder.build(this);
    }

    private World(long seed, int[] size) {
        this(seed, size[0], size[1], size[2]);
    }

    /** Generates the landscape a {@link Preset} describes. */
    public World(Preset preset) {
        this(preset.seed, STANDARD_SIZE, STANDARD_HEIGHT, STANDARD_SIZE);
        this.preset = this.options = this.theme = this.realm = preset.theme();
        this.settings = this.shape = this.environment = this.physics = this.rules = LevelRegistry.findVariant(this.preset, 0);
        MapGenerator.generate(this, preset);
    }

    /** A landscape world of rolling hills from a seed. */
    public static World landscape(long seed) {
        return new World(new Preset(WorldPreset2.HILLS, seed));
    }

    /** Standard world: 960 x 176 x 960 cells, 480 x 88 x 480 units. */
    static final int STANDARD_SIZE = 960, STANDARD_HEIGHT = 176;

    /**
     * Size in cells {x, y, z} of a preset's world: the castle harbour, the frozen fjord and the giants' mountains
     * reach past the standard square, and so do the sky islands' outer ring in their alternate layout.
     */
    public static int[] dimensionsOf(WorldPreset preset, int variant) {
        int size = switch (preset) {
            case HARBOUR -> 1664;
            case UTGARD, NIFLHEIM -> 1216;
            case SKY -> variant == 1 ? 1216 : STANDARD_SIZE;
            default -> STANDARD_SIZE;
        };
        return new int[] {size, STANDARD_HEIGHT, size};
    }

    // ---------------------------------------------------------------- coordinates

    /** The cell that holds world coordinate {@code v}. */
    public static int toCell(double v) {
        return (int) Math.floor(v / CELL_SIZE);
    }

    public static int toBlock(double v) { return toCell(v); }
    public static int floor(double v) { return toCell(v); }
    public static int cellIndex(double v) { return toCell(v); }
    public static int blockCoord(double v) { return toCell(v); }
    public static int toVoxel(double v) { return toCell(v); }
    public static int cellOf(double v) { return toCell(v); }
    public static int worldToVoxel(double v) { return toCell(v); }
    public static int worldToBlock(double v) { return toCell(v); }
    public static int toTile(double v) { return toCell(v); }

    /** The lower edge of cell {@code c} in world units. */
    public static float toWorld(int c) {
        return c * CELL_SIZE;
    }

    public static float voxelToWorld(int c) { return toWorld(c); }
    public static float fromCell(int c) { return toWorld(c); }
    public static float cellToWorld(int c) { return toWorld(c); }
    public static float blockToWorld(int c) { return toWorld(c); }
    public static float fromTile(int c) { return toWorld(c); }

    /** The centre of cell {@code c} in world units. */
    public static float cellCenter(int c) {
        return (c + 0.5f) * CELL_SIZE;
    }

    public static float blockCenter(int c) { return cellCenter(c); }
    public static float center(int c) { return cellCenter(c); }
    public static float toWorldCoord(int c) { return toWorld(c); }
    public static float coord(int c) { return toWorld(c); }
    public static float voxelCentre(int c) { return cellCenter(c); }

    // ---------------------------------------------------------------- blocks

    public boolean inBounds(int x, int y, int z) {
        return x >= 0 && y >= 0 && z >= 0 && x < sizeX && y < sizeY && z < sizeZ;
    }

    public boolean isInBounds(int x, int y, int z) { return inBounds(x, y, z); }
    public boolean isLoaded(int x, int y, int z) { return inBounds(x, y, z); }

    /** The block id at a cell; 0 (air) outside the world. */
    public int getBlock(int x, int y, int z) {
        return inBounds(x, y, z) ? storage.getBlock(x, y, z) : 0;
    }

    public byte blockAt(int x, int y, int z) { return (byte) getBlock(x, y, z); }
    public int block(int x, int y, int z) { return getBlock(x, y, z); }
    public int getCell(int x, int y, int z) { return getBlock(x, y, z); }
    public int getTile(int x, int y, int z) { return getBlock(x, y, z); }
    public int tileAt(int x, int y, int z) { return getBlock(x, y, z); }
    public int voxelAt(int x, int y, int z) { return getBlock(x, y, z); }
    public int blockIdAt(int x, int y, int z) { return getBlock(x, y, z); }

    /** The block id at a point in world units. */
    public byte blockAt(float x, float y, float z) {
        return blockAt(toCell(x), toCell(y), toCell(z));
    }

    public int blockIdAt(float x, float y, float z) { return blockAt(x, y, z); }
    public int blockAtPoint(float x, float y, float z) { return blockAt(x, y, z); }

    /** Writes a block id; writes outside the world are dropped. */
    public void setBlock(int x, int y, int z, byte id) {
        if (!inBounds(x, y, z)) return;
        if (built && isSolidId(storage.getBlock(x, y, z)) && !isSolidId(id)) {
            synchronized (frontier) {
                frontier.add(RegionFinder.packPos(x, y, z));
            }
        }
        int old = storage.getBlock(x, y, z) & 0xFF;
        storage.setBlock(x, y, z, id);
        if (editListener != null && old != (id & 0xFF)) editListener.onEdit(x, y, z, old, id & 0xFF);
        if (lighter != null && old != (id & 0xFF)) lighter.propagateChange(x, y, z, old, id & 0xFF);
        editCount++;
        chunkEdits[(x >> 4) * regionsZ + (z >> 4)]++;
        if (frozen) changedBlocks.add(new int[]{x, y, z, id & 0x7F});
        editHash = editHash * 31 + ((long) x << 40 ^ (long) y << 20 ^ z ^ (long) (id & 0xFF) << 56);
    }

    public void setBlockId(int x, int y, int z, byte id) { setBlock(x, y, z, id); }
    public void setCell(int x, int y, int z, byte id) { setBlock(x, y, z, id); }
    public void setTile(int x, int y, int z, byte id) { setBlock(x, y, z, id); }
    public void setTileAt(int x, int y, int z, byte id) { setBlock(x, y, z, id); }
    public void updateBlock(int x, int y, int z, byte id) { setBlock(x, y, z, id); }

    public BlockStorage getStorage() { return storage; }
    public BlockStorage storage() { return storage; }
    public BlockStorage getBlockStorage() { return storage; }
    public BlockStorage blockStorage() { return storage; }

    /** True for ids a body stands on and collides with: not air, water (8), lava (21) or mist (27, 31). */
    public static boolean isSolidId(int id) {
        return id != 0 && id != 8 && id != 21 && id != 27 && id != 31;
    }

    public boolean isSolid(int x, int y, int z) {
        return isSolidId(getBlock(x, y, z));
    }

    public boolean isSolid(float x, float y, float z) {
        return isSolid(toCell(x), toCell(y), toCell(z));
    }

    public boolean isSolidAt(float x, float y, float z) { return isSolid(x, y, z); }
    public boolean isBlocked(float x, float y, float z) { return isSolid(x, y, z); }
    public boolean isSolidCell(int x, int y, int z) { return isSolid(x, y, z); }

    public boolean solidAt(float x, float y, float z) { return isSolid(x, y, z); }

    /** True where the point is in water (block 8). */
    public boolean isWaterAt(float x, float y, float z) {
        return blockAt(x, y, z) == 8;
    }

    public boolean isWater(float x, float y, float z) { return isWaterAt(x, y, z); }

    /** True where the point is in lava (block 21). */
    public boolean isHazardAt(float x, float y, float z) {
        return blockAt(x, y, z) == 21;
    }

    /** Block edits so far in the region (16 x 16 columns) at (cx, cz). */
    public int getChunkEdits(int cx, int cz) {
        return cx >= 0 && cz >= 0 && cx < regionsX && cz < regionsZ ? chunkEdits[cx * regionsZ + cz] : 0;
    }

    /** The level id this world was built for, or -1. */
    public int levelId() {
        return site;
    }

    public boolean isFree(int x, int y, int z) {
        return !isSolid(x, y, z);
    }

    public boolean isEmpty(int x, int y, int z) {
        return getBlock(x, y, z) == 0;
    }

    /** The highest solid cell of a column, or -1 when there is none. */
    public int surfaceY(int x, int z) {
        return surfaceY(x, sizeY - 1, z);
    }

    /** The highest solid cell of a column at or below {@code fromY}, or -1. */
    public int surfaceY(int x, int fromY, int z) {
        if (x < 0 || z < 0 || x >= sizeX || z >= sizeZ) return -1;
        for (int y = Math.min(fromY, sizeY - 1); y >= 0; y--) {
            if (isSolidId(storage.getBlock(x, y, z))) return y;
        }
        return -1;
    }

    /** The top face of the ground at a point in world units, or 0 where the column is empty. */
    public float heightAt(float x, float z) {
        return toWorld(surfaceY(toCell(x), toCell(z)) + 1);
    }

    /** The top face of the ground at or below {@code y}, or 0 where there is none. */
    public float heightAt(float x, float y, float z) {
        return toWorld(surfaceY(toCell(x), toCell(y), toCell(z)) + 1);
    }

    public float surfaceAt(float x, float z) { return heightAt(x, z); }
    public float surfaceHeight(float x, float z) { return heightAt(x, z); }
    public float surfaceHeight(float x, float y, float z) { return heightAt(x, y, z); }
    public float surfaceHeightAt(float x, float y, float z) { return heightAt(x, y, z); }
    public float topHeightAt(float x, float z) { return heightAt(x, z); }
    public float groundHeight(float x, float z) { return heightAt(x, z); }
    public float groundHeight(float x, float y, float z) { return heightAt(x, y, z); }
    public float groundAt(float x, float y, float z) { return heightAt(x, y, z); }
    public float groundHeightAt(float x, float y, float z) { return heightAt(x, y, z); }
    public float groundHeightBelow(float x, float y, float z) { return heightAt(x, y, z); }
    public float groundBelow(double x, double y, double z) { return heightAt((float) x, (float) y, (float) z); }

    /** Number of cells that hold a block. */
    public int voxelCount() {
        int count = 0;
        for (int x = 0; x < sizeX; x++) {
            for (int z = 0; z < sizeZ; z++) {
                for (int y = 0; y < sizeY; y++) {
                    if (storage.getBlock(x, y, z) != 0) count++;
                }
            }
        }
        return count;
    }

    // ---------------------------------------------------------------- props

    /** Creates a prop, adds it to the world and returns it. */
    public Prop spawnObject(ObjectType type, float x, float y, float z, float yaw, float scale, int variant) {
        Prop prop = new Prop(type, x, y, z, yaw, scale, variant);
        props.add(prop);
        return prop;
    }

    public Prop addProp(ObjectType type, float x, float y, float z, float yaw, float scale, int variant) {
        return spawnObject(type, x, y, z, yaw, scale, variant);
    }

    public Prop createProp(ObjectType type, float x, float y, float z, float yaw, float scale, int variant) {
        return spawnObject(type, x, y, z, yaw, scale, variant);
    }

    public Prop spawnProp(ObjectType type, float x, float y, float z, float yaw, float scale, int variant) {
        return spawnObject(type, x, y, z, yaw, scale, variant);
    }

    public Prop spawnFeature(ObjectType type, float x, float y, float z, float yaw, float scale, int variant) {
        return spawnObject(type, x, y, z, yaw, scale, variant);
    }

    /** Moves a prop by {@code dx, dz}. */
    public void nudgeProp(Prop prop, float dx, float dz) {
        prop.x += dx;
        prop.z += dz;
    }

    public void offsetProp(Prop prop, float dx, float dz) { nudgeProp(prop, dx, dz); }

    public void setAnimation(Prop prop, float speed, float phase) {
        prop.animSpeed = speed;
        prop.animPhase = phase;
    }

    /** Marks the 16 x 16 region holding cell column (x, z) as changed. */
    public void markDirty(int x, int z) {
        dirtyRegions.add(((long) (x >> 4) << 32) | (z >> 4));
    }

    /** True where light passes: inside the world and not a solid block. */
    public boolean isClearAt(int x, int y, int z) {
        return inBounds(x, y, z) && !isSolidId(storage.getBlock(x, y, z));
    }

    /** True for maps wider than the standard 960 cells. */
    public boolean isExtended() {
        return sizeX > 960 || sizeZ > 960;
    }

    /**
     * Stamps a prop's collider, invisible block 27 in the empty cells of a cylinder of the given
     * radius and height from the prop's base.
     */
    public void nudgeBy(Prop prop, float radius, float height) {
        fillCollider(prop, radius, height, (byte) 0, (byte) 27);
    }

    /** Takes a prop's collider (see {@link #nudgeBy}) out of the world. */
    public void shiftBy(Prop prop, float radius, float height) {
        fillCollider(prop, radius, height, (byte) 27, (byte) 0);
        takenOut++;
    }

    private void fillCollider(Prop prop, float radius, float height, byte from, byte to) {
        int reach = (int) Math.ceil(radius / CELL_SIZE);
        int cx = toCell(prop.x), cz = toCell(prop.z);
        for (int x = cx - reach; x <= cx + reach; x++) {
            for (int z = cz - reach; z <= cz + reach; z++) {
                float dx = cellCenter(x) - prop.x, dz = cellCenter(z) - prop.z;
                if (dx * dx + dz * dz > radius * radius) continue;
                for (int y = toCell(prop.y); y < toCell(prop.y + height); y++) {
                    if (getBlock(x, y, z) == from) setBlock(x, y, z, to);
                }
            }
        }
    }

    /** Stamps the collider of a newly placed prop: {@code radius} across, {@code height} tall. */
    public void scaleProp(Prop prop, float radius, float height) {
        if (prop != null) nudgeBy(prop, radius, height);
    }

    /** Counts a prop set down on cell (x, y, z). */
    public void placeAt(Prop prop, int x, int y, int z) {
        attachProp(prop, x, y, z);
        setDown++;
    }

    /** Props that stand on or hang from a cell, by packed cell. */
    public final java.util.Map<Long, List<Prop>> attached = new java.util.HashMap<>();

    /** Ties a prop to the cell that carries it. */
    public void attachProp(Prop prop, int x, int y, int z) {
        if (inBounds(x, y, z)) attached.computeIfAbsent(RegionFinder.packPos(x, y, z), k -> new ArrayList<>()).add(prop);
    }

    public void placeProp(Prop prop, int x, int y, int z) { attachProp(prop, x, y, z); }
    public void registerEntity(Prop prop, int x, int y, int z) { attachProp(prop, x, y, z); }

    /** Whether a prop at cell (x, y, z) is inside the world, where its placement can be checked. */
    public boolean fitsAt(Prop prop, int x, int y, int z) {
        return inBounds(x, y, z);
    }

    /** Whether a collider cell (block 27) lies below the prop's base, so it is another prop's and carries it. */
    public boolean blockedBy(Prop prop, int x, int y, int z) {
        return y < toCell(prop.y);
    }

    /** Removes the props the filter matches. */
    public boolean probeBlocks(Predicate<Prop> filter) {
        return props.removeIf(filter);
    }

    public boolean removeProp(Prop prop) {
        return props.remove(prop);
    }

    public boolean removeIf(Predicate<Prop> filter) {
        return props.removeIf(filter);
    }

    // ---------------------------------------------------------------- rays

    /** Where a ray met a solid cell: the cell, the face normal, the distance and the point. */
    public record RayHit(int x, int y, int z, int nx, int ny, int nz, float distance,
                         float px, float py, float pz, int material) {
        public int tileX() { return x; }
        public int tileY() { return y; }
        public int tileZ() { return z; }
        public int bx() { return x; }
        public int by() { return y; }
        public int bz() { return z; }
        public int blockX() { return x; }
        public int blockY() { return y; }
        public int blockZ() { return z; }
        public int cellX() { return x; }
        public int cellY() { return y; }
        public int cellZ() { return z; }
        public int faceX() { return nx; }
        public int faceY() { return ny; }
        public int faceZ() { return nz; }
        public float normalX() { return nx; }
        public float normalY() { return ny; }
        public float normalZ() { return nz; }
        public float pointX() { return px; }
        public float pointY() { return py; }
        public float pointZ() { return pz; }
        // The face normal's vertical and depth parts, as the grapple's seeds grow off the face
        public int height() { return ny; }
        public int order() { return nz; }
    }

    /**
     * Walks a ray through the cells (direction need not be unit length; distance is along it in
     * units) and returns the first solid cell within {@code maxDistance}, or null.
     */
    public RayHit raycast(double ox, double oy, double oz, double dx, double dy, double dz, double maxDistance) {
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (length == 0) return null;
        dx /= length;
        dy /= length;
        dz /= length;
        // Work in cell units, where a cell is 1.
        double cx = ox / CELL_SIZE, cy = oy / CELL_SIZE, cz = oz / CELL_SIZE;
        int x = (int) Math.floor(cx), y = (int) Math.floor(cy), z = (int) Math.floor(cz);
        int stepX = dx > 0 ? 1 : -1, stepY = dy > 0 ? 1 : -1, stepZ = dz > 0 ? 1 : -1;
        double deltaX = dx == 0 ? Double.MAX_VALUE : Math.abs(1 / dx);
        double deltaY = dy == 0 ? Double.MAX_VALUE : Math.abs(1 / dy);
        double deltaZ = dz == 0 ? Double.MAX_VALUE : Math.abs(1 / dz);
        double nextX = dx == 0 ? Double.MAX_VALUE : (dx > 0 ? x + 1 - cx : cx - x) * deltaX;
        double nextY = dy == 0 ? Double.MAX_VALUE : (dy > 0 ? y + 1 - cy : cy - y) * deltaY;
        double nextZ = dz == 0 ? Double.MAX_VALUE : (dz > 0 ? z + 1 - cz : cz - z) * deltaZ;
        double limit = maxDistance / CELL_SIZE;
        double travelled = 0;
        int nx = 0, ny = 0, nz = 0;
        while (travelled <= limit) {
            int id = getBlock(x, y, z);
            if (isSolidId(id)) {
                float d = (float) (travelled * CELL_SIZE);
                return new RayHit(x, y, z, nx, ny, nz, d,
                        (float) (ox + dx * d), (float) (oy + dy * d), (float) (oz + dz * d), id);
            }
            if (nextX < nextY && nextX < nextZ) {
                travelled = nextX;
                nextX += deltaX;
                x += stepX;
                nx = -stepX; ny = 0; nz = 0;
            } else if (nextY < nextZ) {
                travelled = nextY;
                nextY += deltaY;
                y += stepY;
                nx = 0; ny = -stepY; nz = 0;
            } else {
                travelled = nextZ;
                nextZ += deltaZ;
                z += stepZ;
                nx = 0; ny = 0; nz = -stepZ;
            }
        }
        return null;
    }

    public RayHit castRay(double ox, double oy, double oz, double dx, double dy, double dz, double maxDistance) {
        return raycast(ox, oy, oz, dx, dy, dz, maxDistance);
    }

    /** True when no solid cell lies on the straight line between two points. */
    public boolean hasLineOfSight(float x1, float y1, float z1, float x2, float y2, float z2) {
        float dx = x2 - x1, dy = y2 - y1, dz = z2 - z1;
        return raycast(x1, y1, z1, dx, dy, dz, Math.sqrt(dx * dx + dy * dy + dz * dz)) == null;
    }

    // members the player's movement reads

    /** Set once the constructor has generated the voxels; the player's ladder probe waits for it. */
    public boolean ready = true;

    /** True where a body collides with the cell: the same cells that count as solid. */
    public boolean hasCollider(int x, int y, int z) {
        return isSolid(x, y, z);
    }

    /** True where the cell holds a block that may be broken: inside the world and above its bottom layer. */
    public boolean isBreakable(int x, int y, int z) {
        return inBounds(x, y, z) && y > 0 && getBlock(x, y, z) != 0 && (blockGuard == null || blockGuard.holds(x, y, z));
    }

    public boolean isBlockedAt(double x, double y, double z) {
        return isSolid(toCell(x), toCell(y), toCell(z));
    }

    public boolean isInsideBlock(double x, double y, double z) { return isBlockedAt(x, y, z); }
    public boolean isHeadBlocked(double x, double y, double z) { return isBlockedAt(x, y, z); }

    /** The highest solid cell of a column at or below {@code fromY}, or -1. */
    public int surfaceBlockY(int x, int fromY, int z) { return surfaceY(x, fromY, z); }

    /** The top face of the ground at or below {@code y} in world units, or -1000 where the column has none. */
    public float surfaceY(float x, float y, float z) {
        int cell = surfaceY(toCell(x), toCell(y), toCell(z));
        return cell < 0 ? -1000f : toWorld(cell + 1);
    }

    // World systems (the edit listener, a client's copy, block data)

    /** Told of every block write that changes a cell: where, the old id and the new one (0..255). */
    public interface EditListener {
        void onEdit(int x, int y, int z, int oldId, int newId);
    }

    /** The world simulation's hook on block edits; null for none. */
    public EditListener editListener;
    /** This world is a client's copy of a remote host's world. */
    public boolean remote;

    public boolean isRemote() {
        return remote;
    }

    /** Solid ground lies right under a point (within one cell below it). */
    public boolean isSupportedAt(float x, float y, float z) {
        return isSolid(x, y - CELL_SIZE, z);
    }

    /** The block id of a cell as 0..255; 0 outside the world. */
    public int blockData(int x, int y, int z) {
        return getBlock(x, y, z) & 0xFF;
    }

    // The block edits a multiplayer host sends

    /** A running hash of every block write (position and id, in order), for the determinism traces that compare two runs. */
    public long editHash;
    /** A multiplayer round runs on this world: its block writes are kept in changedBlocks for the host to send. */
    public boolean frozen;
    /** The block writes since the host last sent them: {x, y, z, id}, the id's bit 7 set for a quiet write. */
    public final java.util.List<int[]> changedBlocks = new java.util.ArrayList<>();

    /** Writes a block without telling the edit listener (no falling pieces, no simulation), as a host's quiet edit. */
    public void setBlockQuiet(int x, int y, int z, byte id) {
        EditListener listener = editListener;
        int recorded = changedBlocks.size();
        editListener = null;
        try {
            setBlock(x, y, z, id);
        } finally {
            editListener = listener;
        }
        if (changedBlocks.size() > recorded) changedBlocks.get(recorded)[3] |= 0x80;
    }
    /** A ski run laid on this world: its waypoints {x, z} downhill and its start {x, z, yaw}; none is laid by the generators yet (empty, null). */
    public final java.util.List<float[]> skiRoute = new java.util.ArrayList<>();
    public float[] skiSpawn;
    // The probes the enemies, bosses and bots read, under their names
    public boolean isInside(int x, int y, int z) { return inBounds(x, y, z); }
    public boolean clearLine(float x1, float y1, float z1, float x2, float y2, float z2) { return hasLineOfSight(x1, y1, z1, x2, y2, z2); }
    public boolean hasClearLine(float x1, float y1, float z1, float x2, float y2, float z2) { return hasLineOfSight(x1, y1, z1, x2, y2, z2); }
    public boolean isClear(float x1, float y1, float z1, float x2, float y2, float z2) { return hasLineOfSight(x1, y1, z1, x2, y2, z2); }
    public boolean inLiquid(float x, float y, float z) { return isWaterAt(x, y, z); }
    public boolean canBreak(int x, int y, int z) { return isBreakable(x, y, z); }
    public float groundY(float x, float y, float z) { return heightAt(x, y, z); }
    public int topSolidY(int x, int fromY, int z) { return surfaceY(x, fromY, z); }

    // The traversal objects (jump stones, updrafts, hook rings, pickups) under the name the ring controller reads them by
    public final List<BlockEntity> rings = blockEntities;

    // The block blasts dig only what lies open
    /** A block with empty space above it or on a horizontal side (air below alone does not count). */
    public boolean isExposed(int x, int y, int z) {
        return getBlock(x, y + 1, z) == 0 || getBlock(x + 1, y, z) == 0 || getBlock(x - 1, y, z) == 0
                || getBlock(x, y, z + 1) == 0 || getBlock(x, y, z - 1) == 0;
    }

    // The harbour the longship moors at
    /** A mooring site {x, z, yaw} for the longship that a generator picked; null for none (the ship then searches round the spawn). */
    public float[] mooringSite;

    /** The top face of the liquid (TileTypes.liquid) lying on the ground whose top is y, in a column; y where none lies there. */
    public float liquidTopAt(float x, float y, float z) {
        int cx = toCell(x), cz = toCell(z), first = toCell(y), top = first;
        while (top < sizeY && TileTypes.liquid[blockData(cx, top, cz)]) top++;
        return top > first ? toWorld(top) : y;
    }

    // What a game mode allows of the world (SpleefMode: only its arena breaks; its void under the floor)
    /** The cells that may be broken while a mode holds the world (isBreakable asks it); null for all. */
    public Goal blockGuard;
    /** The void a mode lays under its arena (SpleefMode 5 below its floor); CaptureTheFlagMode sends a flag fallen into it home. */
    public final VoidPlane voidSettings = new VoidPlane();

    public static final class VoidPlane {
        private float level = Float.NaN;

        public void setLevel(float y) {
            level = y;
        }

        public void clear() {
            level = Float.NaN;
        }

        public boolean isEnabled() {
            return !Float.isNaN(level);
        }

        public float level() {
            return level;
        }
    }

    // The spawn a mode holds for the next round
    /** Where the next round's player is set down (null: a spawn point of the mode); the modes clear it as a round starts. */
    public org.joml.Vector3f pendingSpawn;

    // The pause menu's side panel about the world on screen: its level's title and blurb
    public final SidePanel sidePanel = new SidePanel();

    public final class SidePanel {
        /** The world has a level whose title and blurb the panel shows. */
        public boolean hasContent() {
            return preset != null;
        }

        public void render(org.example.render.Canvas canvas, float x, float y, float w, float h, float s, float alpha) {
            canvas.fillRect(x, y, w, h, 0.8f * alpha);
            canvas.drawText(preset.getTitle(), x + 26 * s, y + 22 * s, 30 * s, 0xF2C060, alpha, 1, 0.05f);
            String blurb = preset.getBlurb();
            canvas.drawText(blurb, x + 26 * s, y + 74 * s, canvas.wrapHeight(blurb, 16 * s, w - 52 * s, 1, 0.02f), 0xF0E7D4, alpha, 1, 0.02f);
        }
    }
}
