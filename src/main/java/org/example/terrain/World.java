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
    /** Pickups, jump stones, updrafts and hook rings; {@link #entities} is the same list. */
    public final List<BlockEntity> blockEntities = new ArrayList<>();
    public final List<BlockEntity> entities = blockEntities;
    /** Surface points {x, y, z} the generators mark (spawn candidates, way points). */
    public final List<float[]> markers = new ArrayList<>();
    public final List<float[]> points = markers;

    /** Player start. */
    public float spawnX, spawnY, spawnZ, spawnYaw;
    /** Centre of play, and the arena the generators set. */
    public float centerX, centerY, centerZ;
    public float arenaX, arenaZ, arenaRadius, arenaFloor;
    public int seaLevel, waterLevel;
    /** Counts of the props ScenePlacer set down on the ground and took out. */
    public int setDown, takenOut;
    /** Number of block edits since the world was built. */
    public int editCount;

    public World(long seed, int sizeX, int sizeY, int sizeZ) {
        this.seed = seed;
        this.sizeX = this.width = sizeX;
        this.sizeY = this.height = sizeY;
        this.sizeZ = this.depth = sizeZ;
        this.scaleX = sizeX * CELL_SIZE;
        this.scaleY = sizeY * CELL_SIZE;
        this.scaleZ = sizeZ * CELL_SIZE;
        this.storage = new BlockStorage(sizeX, sizeY, sizeZ);
        this.centerX = scaleX / 2f;
        this.centerZ = scaleZ / 2f;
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
    public static float voxelCentre(int c) { return cellCenter(c); }

    // ---------------------------------------------------------------- blocks

    public boolean inBounds(int x, int y, int z) {
        return x >= 0 && y >= 0 && z >= 0 && x < sizeX && y < sizeY && z < sizeZ;
    }

    public boolean isInBounds(int x, int y, int z) { return inBounds(x, y, z); }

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

    /** Writes a block id; writes outside the world are dropped. */
    public void setBlock(int x, int y, int z, byte id) {
        if (!inBounds(x, y, z)) return;
        storage.setBlock(x, y, z, id);
        editCount++;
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
    public float groundHeight(float x, float z) { return heightAt(x, z); }
    public float groundHeight(float x, float y, float z) { return heightAt(x, y, z); }
    public float groundAt(float x, float y, float z) { return heightAt(x, y, z); }
    public float groundHeightAt(float x, float y, float z) { return heightAt(x, y, z); }
    public float groundHeightBelow(float x, float y, float z) { return heightAt(x, y, z); }

    /** Number of cells that hold a block. */
    public long voxelCount() {
        long count = 0;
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

    /** Sets a prop's horizontal scale and its height scale (height in units over the type's height). */
    public void scaleProp(Prop prop, float scale, float height) {
        if (prop == null) return;
        prop.scale = scale;
        prop.scaleY = height / prop.type.height;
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
}
