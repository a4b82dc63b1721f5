package org.example.cloth;

import org.joml.Vector3f;

/** A test terrain as a heightfield along x: steps, a platform, a ramp and a staircase down. */
public final class TerrainProbe implements SurfaceProbe {
    public static final TerrainProbe INSTANCE = new TerrainProbe();

    /** Slope of the ramp (tangent of 22°). */
    public static final float SLOPE = (float) Math.tan(Math.toRadians(22));

    /** The terrain surface at horizontal position {@code x}. */
    public static float heightAt(float x, float z) {
        // Bands are tested in ascending x, so each branch covers the range from the previous bound
        // up to its own; z is ignored throughout.
        if (x < 3f) return 0f;                       // flat ground
        if (x < 5f) return 0.5f;                     // step 1
        if (x < 7f) return 1f;                       // platform
        if (x < 8.5f) return 2f;                     // step 2
        if (x < 10f) return 1f;                      // raised plateau
        if (x < 12f) return 0f;                      // back at ground level
        // The ramp is continuous at both ends: 0 at x = 12 and 8·SLOPE ≈ 3.23 at x = 20, which is
        // the height of the next band.
        if (x < 20f) return (x - 12f) * SLOPE;       // ramp rising along x
        if (x < 23f) return 8f * SLOPE;              // flat at the top of the ramp
        // Example: x = 23.5 gives 3, x = 25.2 gives 2, and x = 28.9 gives 0.5.
        if (x < 29f) return 3f - 0.5f * (float) Math.floor(x - 23f); // six 1 m steps, 0.5 m each
        return 0f;                                   // flat ground
    }

    /** Analytical surface normal at {@code x} (constant on each strip). */
    static void normalAt(float x, Vector3f out) {
        // (-SLOPE, 1, 0) is perpendicular to a surface that rises by SLOPE per metre of x. The
        // step edges get the up normal, because only the ramp strip is sloped.
        if (x >= 12f && x < 20f) out.set(-SLOPE, 1f, 0f).normalize();
        else out.set(0f, 1f, 0f);
    }

    @Override
    public boolean probe(float ox, float oy, float oz, float dx, float dy, float dz, float maxDist, Vector3f hitPos, Vector3f hitNormal) {
        // A near-vertical ray is handled exactly rather than marched; below 1e-6, horizontal
        // movement counts as none.
        if (Math.abs(dx) < 1e-6f && Math.abs(dz) < 1e-6f) {
            // Vertical ray: only a downward ray can hit. A point under the surface is reported as a hit
            // at its own position, with an upward normal as the escape direction.
            if (dy >= 0f) return false;
            float surfaceHeight = heightAt(ox, oz);
            if (oy < surfaceHeight - 1e-4f) {
                hitPos.set(ox, oy, oz); hitNormal.set(0f, 1f, 0f);
                return true;
            }
            // The distance used here is the height difference, whatever the magnitude of dy.
            if (oy - surfaceHeight > maxDist) return false;
            hitPos.set(ox, surfaceHeight, oz); normalAt(ox, hitNormal);
            return true;
        }
        // Ray marching against the height field in fixed steps.
        final float step = 0.02f;
        // The reported hit is the first sample at or below the surface, so it can lie up to one
        // step of travel past the true crossing. A ray that starts under the surface hits at t =
        // 0.
        for (float t = 0f; t <= maxDist; t += step) {
            float px = ox + dx * t, py = oy + dy * t, pz = oz + dz * t;
            if (py <= heightAt(px, pz)) {
                hitPos.set(px, py, pz);
                normalAt(px, hitNormal);
                return true;
            }
        }
        return false;
    }
}
