package org.example.cloth;

import org.joml.Vector3f;

/**
 * {@link TerrainProbe}'s terrain as a voxel world: a solid grid of half-metre cubes, traversed cell
 * by cell along the ray.
 */
public final class VoxelProbe implements SurfaceProbe {
    public static final VoxelProbe INSTANCE = new VoxelProbe();

    /** The edge length of one voxel in metres. */
    private static final float CELL_SIZE = 0.5f;

    /** Is this cell solid? It is when its centre lies below the terrain surface. */
    static boolean isSolid(int cellX, int cellY, int cellZ) {
        // Cell index to metres at the cell centre, e.g. cell 5 gives 2.75.
        float centreX = (cellX + 0.5f) * CELL_SIZE;
        float centreZ = (cellZ + 0.5f) * CELL_SIZE;
        float surfaceTop = (cellY + 0.5f) * CELL_SIZE;
        // This compares the centre height of the cell. Example: at x = 3.5 the height is 0.5, so
        // cellY 0 (centre 0.25) is solid and cellY 1 (centre 0.75) is not.
        return surfaceTop < TerrainProbe.heightAt(centreX, centreZ);
    }

    @Override
    public boolean probe(float ox, float oy, float oz, float dx, float dy, float dz, float maxDist, Vector3f hitPos, Vector3f hitNormal) {
        // floor, not a cast, so negative coordinates map to the right cell: -0.2 gives cell -1,
        // not 0.
        int cellX = (int) Math.floor(ox / CELL_SIZE), cellY = (int) Math.floor(oy / CELL_SIZE), cellZ = (int) Math.floor(oz / CELL_SIZE);
        if (isSolid(cellX, cellY, cellZ)) {
            // Inside a voxel there is no time of impact to report: escape upwards (the same degenerate
            // answer the heightfield probe gives for points under its surface).
            hitPos.set(ox, oy, oz); hitNormal.set(0f, 1f, 0f);
            return true;
        }

        // An axis with zero direction never steps: its tMax stays at Float.MAX_VALUE, so it never
        // wins the comparison below.
        int stepX = dx > 0 ? 1 : dx < 0 ? -1 : 0, stepY = dy > 0 ? 1 : dy < 0 ? -1 : 0, stepZ = dz > 0 ? 1 : dz < 0 ? -1 : 0;
        float tDeltaX = stepX != 0 ? CELL_SIZE / Math.abs(dx) : Float.MAX_VALUE;
        float tDeltaY = stepY != 0 ? CELL_SIZE / Math.abs(dy) : Float.MAX_VALUE;
        float tDeltaZ = stepZ != 0 ? CELL_SIZE / Math.abs(dz) : Float.MAX_VALUE;
        // tMax is the ray parameter at the first cell boundary on each axis. Dividing by the
        // signed direction keeps it positive for both step directions.
        float tMaxX = stepX > 0 ? ((cellX + 1) * CELL_SIZE - ox) / dx : stepX < 0 ? (cellX * CELL_SIZE - ox) / dx : Float.MAX_VALUE;
        float tMaxY = stepY > 0 ? ((cellY + 1) * CELL_SIZE - oy) / dy : stepY < 0 ? (cellY * CELL_SIZE - oy) / dy : Float.MAX_VALUE;
        float tMaxZ = stepZ > 0 ? ((cellZ + 1) * CELL_SIZE - oz) / dz : stepZ < 0 ? (cellZ * CELL_SIZE - oz) / dz : Float.MAX_VALUE;

        float t;
        int axis;
        while (true) {
            // The ray advances across whichever boundary is nearest; ties go to x, then y. Each
            // pass increases one tMax, so t keeps growing until it passes maxDist.
            if (tMaxX <= tMaxY && tMaxX <= tMaxZ) { t = tMaxX; axis = 0; cellX += stepX; tMaxX += tDeltaX; }
            else if (tMaxY <= tMaxZ) { t = tMaxY; axis = 1; cellY += stepY; tMaxY += tDeltaY; }
            else { t = tMaxZ; axis = 2; cellZ += stepZ; tMaxZ += tDeltaZ; }
            // t is a ray parameter, so it equals a distance only when the direction has unit
            // length.
            if (t > maxDist) return false;
            if (isSolid(cellX, cellY, cellZ)) break;
        }
        // The hit is where the ray enters the solid cell, on the boundary it just crossed.
        hitPos.set(ox + dx * t, oy + dy * t, oz + dz * t);
        // The normal opposes the ray: it stepped into the cell, so it stepped against its axis.
        if (axis == 0) hitNormal.set(-stepX, 0f, 0f);
        else if (axis == 1) hitNormal.set(0f, -stepY, 0f);
        else hitNormal.set(0f, 0f, -stepZ);
        return true;
    }
}
