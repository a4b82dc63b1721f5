/*
 * Answers surface probe queries against whichever World is currently set, and setTerrain can swap
 * it at any time. With no world it reports no hit. A start point inside solid counts as a hit at
 * that point, a straight-down ray is answered from the ground height, and any other direction uses
 * a full raycast. On a hit it fills outPoint and outNormal and returns true.
 */
package org.example.hud;

import org.example.cloth.SurfaceProbe;
import org.example.terrain.World;
import org.joml.Vector3f;

/**
 * A {@link SurfaceProbe} that answers collision queries from the current terrain, which can be
 * replaced with {@link #setTerrain}.
 */
final class TerrainProbe implements SurfaceProbe {

    private World terrain;

    TerrainProbe(World terrain) {
        this.terrain = terrain;
    }

    void setTerrain(World terrain) {
        this.terrain = terrain;
    }

    @Override
    public boolean probe(float fromX, float fromY, float fromZ, float dirX, float dirY, float dirZ,
                         float maxDistance, Vector3f outPoint, Vector3f outNormal) {
        // Reads the field once, so the null check and every query below use the same world even if
        // setTerrain replaces it meanwhile.
        World world = terrain;
        if (world == null) {
            return false;
        }
        if (world.isSolidAt(fromX, fromY, fromZ)) {
            // Inside solid: report the start point itself with an upward normal.
            outPoint.set(fromX, fromY, fromZ);
            outNormal.set(0f, 1f, 0f);
            return true;
        }
        if (dirY < 0f && dirX == 0f && dirZ == 0f) {
            float ground = world.groundHeightAt(fromX, fromY, fromZ);
            // A ground height below -999 means there is no ground. The reach is the vertical part
            // of the ray: with dirY -1, maxDistance 5, fromY 10 and ground 4, the drop of 6
            // exceeds 5, so there is no hit.
            if (ground < -999f || fromY - ground > maxDistance * -dirY) {
                return false;
            }
            outPoint.set(fromX, ground, fromZ);
            outNormal.set(0f, 1f, 0f);
            return true;
        }
        World.RayHit hit = world.raycast(fromX, fromY, fromZ, dirX, dirY, dirZ, maxDistance);
        if (hit == null) {
            return false;
        }
        float t = (float) hit.distance();
        // Rebuilds the hit point as start plus direction times the hit distance; the normal comes
        // straight from the raycast.
        outPoint.set(fromX + dirX * t, fromY + dirY * t, fromZ + dirZ * t);
        outNormal.set(hit.normalX(), hit.normalY(), hit.normalZ());
        return true;
    }
}
