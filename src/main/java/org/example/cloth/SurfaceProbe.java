package org.example.cloth;

import org.joml.Vector3f;

/**
 * Ray probe against a collision surface. An implementation reports whether there is a forward contact within
 * {@code maxDistance} of the origin; on a hit, {@code hitPoint} receives the contact and {@code normal} the surface
 * normal there.
 */
public interface SurfaceProbe
{
	boolean probe(float originX, float originY, float originZ,
	              float directionX, float directionY, float directionZ,
	              float maxDistance, Vector3f hitPoint, Vector3f normal);

	/** A y = 0 plane: origins at or below it hit in place, downward rays hit where they cross it; normals point up. */
	SurfaceProbe PLANE_PROBE = (originX, originY, originZ, directionX, directionY, directionZ,
			maxDistance, hitPoint, normal) ->
	{
		// The normal is written even when the probe misses.
		normal.set(0.0f, 1.0f, 0.0f);

		if (originY <= 0.0f)
		{
			hitPoint.set(originX, originY, originZ);

			return true;
		}

		// Level, upward or nearly horizontal rays never hit. The threshold avoids dividing by a
		// tiny directionY.
		if (directionY >= -1e-6f)
		{
			return false;
		}

		// Measured in multiples of the direction vector, so maxDistance is a distance only for
		// unit directions.
		float time = -originY / directionY;

		if (time > maxDistance)
		{
			return false;
		}

		hitPoint.set(originX + directionX * time, 0.0f, originZ + directionZ * time);

		return true;
	};

	/** The same plane under the name the animation checks use. */
	SurfaceProbe FLAT_GROUND = PLANE_PROBE;
}
