package org.example.hud;

import org.example.render.BlockBatchRenderer;
import org.example.render.Camera;
import org.example.terrain.TileTypes;
import org.example.terrain.World;
import org.joml.Vector3f;

/**
 * The terrain of the attached world ({@code game.renderer.attach(world)}): every column's top
 * block and the cliff face below it as one textured box, drawn through the block batch. Near the
 * eye a box is one cell wide; each ring further out doubles the width and takes the highest column
 * of the boxes it joins.
 */
final class WorldRenderer {
    /** Half width in cells of the square of one-cell boxes around the eye; each coarser ring doubles it. */
    private static final int NEAR_CELLS = 32;
    private static final int LEVELS = 7;

    private World world;
    /** Per level a grid of the highest solid cell of each box (-1: none) and the block on it. */
    private int[][] tops;
    private byte[][] blocks;
    private int columnsX, columnsZ;
    private BlockBatchRenderer batch;
    /** Boxes drawn in the last frame. */
    int drawnCount;
    /** The attached world's terrain was changed by a scripted carve (the arrival's crater): scanned again at the next draw. */
    boolean dirty;

    /** Takes a new world: its columns are scanned once for their top blocks. */
    void attach(World w) {
        world = w;
        columnsX = w.sizeX;
        columnsZ = w.sizeZ;
        tops = new int[LEVELS][];
        blocks = new byte[LEVELS][];
        int[] top = new int[columnsX * columnsZ];
        byte[] block = new byte[columnsX * columnsZ];
        for (int x = 0; x < columnsX; x++) {
            for (int z = 0; z < columnsZ; z++) {
                int y = w.sizeY - 1;
                while (y >= 0 && !shown(w.getBlock(x, y, z))) y--;
                top[x * columnsZ + z] = y;
                block[x * columnsZ + z] = (byte) (y >= 0 ? w.getBlock(x, y, z) : 0);
            }
        }
        tops[0] = top;
        blocks[0] = block;
        for (int level = 1; level < LEVELS; level++) {
            int nx = cells(columnsX, level), nz = cells(columnsZ, level);
            int px = cells(columnsX, level - 1), pz = cells(columnsZ, level - 1);
            int[] coarse = new int[nx * nz];
            byte[] coarseBlock = new byte[nx * nz];
            java.util.Arrays.fill(coarse, -1);
            for (int x = 0; x < px; x++) {
                for (int z = 0; z < pz; z++) {
                    int t = tops[level - 1][x * pz + z], i = (x >> 1) * nz + (z >> 1);
                    if (t > coarse[i]) {
                        coarse[i] = t;
                        coarseBlock[i] = blocks[level - 1][x * pz + z];
                    }
                }
            }
            tops[level] = coarse;
            blocks[level] = coarseBlock;
        }
    }

    private static boolean shown(int block) {
        return block > 0 && block < TileTypes.TILE_COUNT && TileTypes.visible[block] && TileTypes.tileColors[block] != null;
    }

    private static int cells(int columns, int level) {
        return (columns + (1 << level) - 1) >> level;
    }

    /** Draws the terrain seen from {@code eye} through {@link Camera#viewProj}; needs the GL context. */
    void render(Vector3f eye) {
        drawWorld(Camera.viewProj, eye);
    }

    /** Draws the terrain seen from {@code eye} through the view-projection {@code viewProj} (a portal's view, or the frame's). */
    void drawWorld(org.joml.Matrix4f viewProj, Vector3f eye) {
        if (world == null) return;
        if (dirty) {
            dirty = false;
            attach(world);
        }
        if (batch == null) batch = new BlockBatchRenderer();
        drawnCount = 0;
        int ex = (int) Math.floor(eye.x / World.CELL_SIZE), ez = (int) Math.floor(eye.z / World.CELL_SIZE);
        for (int level = 0; level < LEVELS; level++) {
            int step = 1 << level, reach = NEAR_CELLS << level, inner = level == 0 ? -1 : (NEAR_CELLS << (level - 1));
            int nx = cells(columnsX, level), nz = cells(columnsZ, level);
            for (int bx = Math.max(0, Math.floorDiv(ex - reach, step)); bx <= Math.min(nx - 1, Math.floorDiv(ex + reach, step)); bx++) {
                for (int bz = Math.max(0, Math.floorDiv(ez - reach, step)); bz <= Math.min(nz - 1, Math.floorDiv(ez + reach, step)); bz++) {
                    // Boxes wholly inside the finer ring are drawn there.
                    int x0 = bx * step, z0 = bz * step;
                    if (inner >= 0 && x0 >= ex - inner && x0 + step <= ex + inner && z0 >= ez - inner && z0 + step <= ez + inner) continue;
                    int top = tops[level][bx * nz + bz];
                    if (top < 0) continue;
                    // The box reaches down to the lowest neighbour, so cliffs show their face.
                    int bottom = top;
                    bottom = Math.min(bottom, neighbour(level, bx - 1, bz, nx, nz));
                    bottom = Math.min(bottom, neighbour(level, bx + 1, bz, nx, nz));
                    bottom = Math.min(bottom, neighbour(level, bx, bz - 1, nx, nz));
                    bottom = Math.min(bottom, neighbour(level, bx, bz + 1, nx, nz));
                    int[] layers = TileTypes.tileColors[blocks[level][bx * nz + bz] & 0xFF];
                    float size = step * World.CELL_SIZE, height = (top + 1 - bottom) * World.CELL_SIZE;
                    batch.addBoxTextured(x0 * World.CELL_SIZE + size / 2f, bottom * World.CELL_SIZE + height / 2f, z0 * World.CELL_SIZE + size / 2f,
                            size, height, size, 0f, 0f, 0f, 1f, 1f, 1f, 0f, layers[1], layers[0], layers[2], layers[1]);
                    drawnCount++;
                    if (batch.getCount() >= 59_000) batch.drawScene(viewProj, eye, true);
                }
            }
        }
        batch.drawScene(viewProj, eye, true);
    }

    /** The neighbour's top, or the floor of the world beside its edge and over the void. */
    private int neighbour(int level, int bx, int bz, int nx, int nz) {
        if (bx < 0 || bz < 0 || bx >= nx || bz >= nz) return 0;
        return Math.max(0, tops[level][bx * nz + bz]);
    }

    // The attached world as the ground the stand-in models and their cloth stand on
    private final TerrainProbe environment = new TerrainProbe(null);

    TerrainProbe environment() {
        environment.setTerrain(world);
        return environment;
    }
}
