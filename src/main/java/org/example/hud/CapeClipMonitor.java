package org.example.hud;

import org.example.cloth.HeroProfile;
import org.example.cloth.PlayerRig;
import org.example.cloth.Pose;
import org.example.cloth.Rig;
import org.example.cloth.RigPose;
import org.example.cloth.RopeSim;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Opt-in measurement of how far the cape sticks through the wearer's body boxes. The depth
 * of a point inside an oriented box is {@code min(halfX-|lx|, halfY-|ly|, halfZ-|lz|)} in
 * the box's local frame (negative means clear). Worst depth, the part it happened at and
 * the share of clipping frames are printed about once per second.
 */
final class CapeClipMonitor
{
	/** Turn on with {@code -Dcragnarok.capeClip=true}. Defaults off. */
	static final boolean clipEnabled = Boolean.getBoolean("cragnarok.capeClip"), enabled = clipEnabled;
	private final String name;
	private final Vector3f pivot = new Vector3f(), corner = new Vector3f(), relative = new Vector3f(),
					origin = new Vector3f(), rotation = new Vector3f();
	private final Quaternionf boneRotation = new Quaternionf(), invRotation = new Quaternionf();
	private float elapsed, worstDepth;
	private int sampleCount, clipCount;
	private String worstPart = "", itemName = "";
	private org.example.cloth.SurfaceMesh mesh;
	private float peakDepth; private int clipFrames;

	CapeClipMonitor(String name) { this.name = name; }

	void sample(Pose pose, Hero hero, RopeSim rope, float dt)
	{
		// The !(dt > 0) form also rejects a NaN step, not just zero or negative ones; a skipped
		// call neither ages nor counts toward the report.
		if (rope == null || !(dt > 0)) return;
		String item = FootDriftTracker.STANCE_LABEL;
		// Each stance label gets its own statistics: a label change flushes and resets the
		// counters first. Since itemName starts empty, the first call also flushes, but nothing
		// prints with fewer than 11 samples.
		if (!item.equals(itemName)) { report(); itemName = item; }
		RigPose rig = pose.rigPose;
		// Chest frame for the surface query.
		origin.set(rig.worldPositions[PlayerRig.BONE_CHEST]);
		// origin and invRotation define the chest frame that nearestSurfaceDepth reads, so they
		// must be set before the braid loop and before measureParts overwrites invRotation.
		rig.worldRotations[PlayerRig.BONE_CHEST].conjugate(invRotation);
		// Depths are measured past the cloth's half thickness. A line width of 0.01 gives a radius
		// of 0.005.
		float radius = rope.settings.lineWidth * 0.5f;
		float worst = 0; String part = "";
		Rig model = hero.getExtra();
		for (int i = 0; i < model.boxes.length; i++)
		{
			Rig.Box box = model.boxes[i];
			// Only boxes on the braid bones, plus head boxes beyond the hero's base set.
			boolean wing = false;
			for (int b : PlayerRig.BONES_BRAID) if (box.boneIndex == b) { wing = true; break; }
			// Head boxes at indices below getBaseCount() are skipped; braid boxes count at any
			// index.
			if (!wing && !(box.boneIndex == PlayerRig.BONE_HEAD && i >= hero.getBaseCount())) continue;
			rig.worldRotations[box.boneIndex].transform(box.offset, pivot).add(rig.worldPositions[box.boneIndex]);
			rig.worldRotations[box.boneIndex].mul(box.rotationQuat, boneRotation);
			float depth = 0, deepest = 0;
			for (int c = 0; c < 8; c++)
			{
				// Bit 2 of c picks the x sign, bit 1 y and bit 0 z. For example, c = 5 (101) is
				// (+x, -y, +z).
				corner.set(box.size.x() * ((c & 4) != 0 ? 0.5f : -0.5f),
								box.size.y() * ((c & 2) != 0 ? 0.5f : -0.5f),
								box.size.z() * ((c & 1) != 0 ? 0.5f : -0.5f));
				boneRotation.transform(corner).add(pivot);
				// The chest-local point goes into relative because nearestSurfaceDepth reuses
				// corner as scratch.
				invRotation.transform(relative.set(corner).sub(origin));
				// Signed distance of the box corner from the nearest cloth node's surface.
				float d = nearestSurfaceDepth(rope, relative);
				if (!Float.isNaN(d))
				{
					// depth is how far the box pokes out in front of the cloth; deepest is how far
					// behind it.
					depth = Math.max(depth, d - radius);
					deepest = Math.max(deepest, -radius - d);
				}
			}
			// Counts only when corners lie beyond the cloth on both sides.
			float blend = Math.min(depth, deepest);
			if (blend > worst) { worst = blend; part = box.name != null ? box.name : "#" + i; }
		}
		elapsed += dt;
		sampleCount++;
		// 0.005 is half a centimetre, since report prints depths times 100 as cm.
		if (worst > 0.005f) clipCount++;
		if (worst > worstDepth) { worstDepth = worst; worstPart = part; }
		// Must run after the braid loop, because it replaces invRotation with a per-box inverse.
		measureParts(pose, hero, rope);

		if (elapsed >= 1f) report();
	}

	private String peakPart = "";

	/** Bones whose boxes the rendered cape surface is checked against. */
	private static final int[] SUPPORT_BONES = {
		PlayerRig.BONE_PELVIS, PlayerRig.BONE_SPINE, PlayerRig.BONE_CHEST,
		PlayerRig.BONE_NECK, PlayerRig.BONE_CLAV_L, PlayerRig.BONE_CLAV_R, PlayerRig.BONE_HEAD};

	/**
	 * The same depth numbers against the rendered surface mesh: its vertices are tested
	 * against each support box, and boxes offset along z also get a swept face test.
	 */
	private void measureParts(Pose pose, Hero hero, RopeSim rope)
	{
		// The mesh is rebuilt only when the rope instance changes; otherwise it is refreshed in
		// place.
		if (mesh == null || mesh.source != rope) mesh = new org.example.cloth.SurfaceMesh(rope, 2, false);
		mesh.rebuild();
		RigPose rig = pose.rigPose;
		float worst = 0; String part = "";
		Rig model = hero.getExtra();
		int extra = rope.settings.getExtraBoneCount();
		// Indices past boxes.length are the rope's extra bones; the base-box checks below never
		// apply to them.
		for (int i = 0, total = model.boxes.length + extra; i < total; i++)
		{
			Rig.Box box = i < model.boxes.length ? model.boxes[i]
							: rope.settings.getExtraBone(i - model.boxes.length);
			boolean ours = false;
			for (int b : SUPPORT_BONES) if (box.boneIndex == b) { ours = true; break; }
			if (!ours || HeroProfile.isHidden(box)) continue;
			// Base boxes count only while they are active in the pose.
			if (i < model.boxes.length && i < hero.getBaseCount()
							&& !rig.isBoxActive(i, false)) continue;

			rig.worldRotations[box.boneIndex].transform(box.offset, pivot).add(rig.worldPositions[box.boneIndex]);
			rig.worldRotations[box.boneIndex].mul(box.rotationQuat, boneRotation).conjugate(invRotation);
			// Base boxes other than neck and head are widened by the hero's bulk.
			float hx = box.size.x() * 0.5f, hy = box.size.y() * 0.5f, hz = box.size.z() * 0.5f;
			// Bulk widens x and z only; height stays unchanged.
			if (i < hero.getBaseCount() && box.boneIndex != PlayerRig.BONE_NECK
							&& box.boneIndex != PlayerRig.BONE_HEAD) { hx *= hero.bulk; hz *= hero.bulk; }
			float[] positions = mesh.vertices;
			// Vertices are 14 floats apart with the position first. The first gridCols vertices
			// are skipped.
			for (int v = mesh.gridCols; v < mesh.surfaceVertexCount; v++)
			{
				int at = v * 14;
				invRotation.transform(relative.set(positions[at], positions[at + 1], positions[at + 2]).sub(pivot));
				// A positive value means the vertex lies inside the box by that much on its
				// tightest axis.
				float inside = Math.min(hx - Math.abs(relative.x),
								Math.min(hy - Math.abs(relative.y), hz - Math.abs(relative.z)));
				if (inside > worst) { worst = inside; part = box.name != null ? box.name : "#" + i; }
			}
			// Vertices can skip past a thin box; sweep the box faces against the surface
			// triangles too.
			if (box.boneIndex != PlayerRig.BONE_CLAV_L && box.boneIndex != PlayerRig.BONE_CLAV_R && box.offset.z() > 0.05f)
				{ float sw = sweepPart(box, hx, hy, hz); if (sw > worst) { worst = sw; part = box.name != null ? box.name : "#" + i; } }
		}
		if (worst > 0.005f) clipFrames++;
		if (worst > peakDepth) { peakDepth = worst; peakPart = part; }
	}

	private final Vector3f scratchA = new Vector3f(), scratchB = new Vector3f();

	private final org.joml.Quaternionf scratchRotation = new org.joml.Quaternionf();

	/**
	 * Samples a 5x5 grid on each face of {@code box} and measures how far the nearest
	 * surface triangle within 7 cm lies in front of each sample; a sample at or behind any
	 * such triangle counts as zero. Returns the largest such distance.
	 */
	private float sweepPart(Rig.Box box, float hx, float hy, float hz)
	{
		float depth = 0, hit = 0.07f;
		float[] positions = mesh.vertices;
		int cols = mesh.gridCols, rows = mesh.gridRows, stride = 14;
		for (int face = 0; face < 6; face++)
		{
			// Even faces lie on the + side. Faces 0/1 are x, 2/3 are y and 4/5 are z.
			int axis = face >> 1; float sign = (face & 1) == 0 ? 1 : -1;
			for (int iu = 0; iu < 5; iu++) for (int iv = 0; iv < 5; iv++)
			{
				// u and v step through -1, -0.5, 0, 0.5, 1, so samples include edges and corners.
				float u = iu / 4f * 2 - 1, v = iv / 4f * 2 - 1;
				float lx = axis == 0 ? sign * hx : u * hx, ly = axis == 1 ? sign * hy : (axis == 0 ? u : v) * hy,
							lz = axis == 2 ? sign * hz : v * hz;
				invRotation.conjugate(scratchRotation).transform(scratchB.set(lx, ly, lz)).add(pivot);
				float d = hit, closest = 0; boolean inside = false;
				int badR = -1, badC = -1;
				// Border rows and the last two columns are left out. Triangles are (a, cD, dD) and
				// (a, dD, b) of the quad at (r, c).
				for (int r = 1; r < rows - 1; r++) for (int c = 1; c < cols - 2; c++)
				{
					int a = (r * cols + c) * stride, b = a + stride, cD = a + cols * stride, dD = cD + stride;
					for (int t = 0; t < 2; t++)
					{
						float sd = triangleDepth(positions, a, t == 0 ? cD : dD, t == 0 ? dD : b, scratchB);
						if (!Float.isNaN(sd) && Math.abs(sd) < hit)
						{
							// One triangle at or behind the sample zeroes it, whatever the
							// triangles in front say.
							if (sd <= 0) inside = true;
							else if (sd < d) { d = sd; closest = sd; badR = r; badC = c; }
						}
					}
				}
				if (inside) closest = 0; // behind some triangle: not counted
				// badR and badC are set here, because closest > 0 only after a triangle was
				// recorded.
				if (debugEnabled && closest > 0.02f && (debugPrints++ < 40) && "backpack".equals(box.name))
				{
					StringBuilder quad = new StringBuilder();
					for (int[] cc : new int[][] {{0,0},{0,1},{1,0},{1,1}})
					{
						int at = ((badR + cc[0]) * cols + badC + cc[1]) * stride;
						invRotation.transform(corner.set(positions[at], positions[at + 1], positions[at + 2]).sub(pivot));
						quad.append(String.format(java.util.Locale.ROOT, " (%.3f,%.3f,%.3f)", corner.x, corner.y, corner.z));
					}
					System.out.printf(java.util.Locale.ROOT,
									"CAPEDBG %s f=%d local=(%.2f,%.2f,%.2f) tri r=%d c=%d/%d out=%.3f quad%s%n", box.name, face,
									lx, ly, lz, badR, badC, cols, closest, quad);
				}
				if (closest > depth) depth = closest;
			}
		}
		return depth;
	}

	/**
	 * Signed distance of {@code point} from the plane of the triangle (ia, ib, ic), or NaN
	 * when the triangle is degenerate or the point's foot falls outside it.
	 */
	private static float triangleDepth(float[] positions, int ia, int ib, int ic, Vector3f point)
	{
		float e1x = positions[ib] - positions[ia], e1y = positions[ib + 1] - positions[ia + 1],
					e1z = positions[ib + 2] - positions[ia + 2];
		float e2x = positions[ic] - positions[ia], e2y = positions[ic + 1] - positions[ia + 1],
					e2z = positions[ic + 2] - positions[ia + 2];
		float nx = e1y * e2z - e1z * e2y, ny = e1z * e2x - e1x * e2z, nz = e1x * e2y - e1y * e2x;
		float area = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
		// area is the cross-product length, twice the triangle area; it normalizes the normal.
		if (area < 1e-9f) return Float.NaN;
		nx /= area; ny /= area; nz /= area;
		float px = point.x - positions[ia], py = point.y - positions[ia + 1], pz = point.z - positions[ia + 2];
		// Foot of the perpendicular in the triangle's plane.
		float signed = px * nx + py * ny + pz * nz; px -= nx * signed; py -= ny * signed; pz -= nz * signed;
		// Planar barycentric; project the in-plane offset onto the edges.
		float d11 = e1x * e1x + e1y * e1y + e1z * e1z, d12 = e1x * e2x + e1y * e2y + e1z * e2z,
					d22 = e2x * e2x + e2y * e2y + e2z * e2z;
		float a1 = px * e1x + py * e1y + pz * e1z, a2 = px * e2x + py * e2y + pz * e2z;
		float det = d11 * d22 - d12 * d12;
		if (Math.abs(det) < 1e-12f) return Float.NaN; // degenerate triangle
		float u = (d22 * a1 - d12 * a2) / det, vv = (d11 * a2 - d12 * a1) / det;
		if (u < 0 || vv < 0 || u + vv > 1) return Float.NaN; // foot outside the triangle
		return signed;
	}

	/** Per-sample debug output for the backpack box, capped at 40 lines. */
	private static final boolean debugEnabled = Boolean.getBoolean("cragnarok.capeClipDebug");
	private int debugPrints;

	/**
	 * Signed distance of {@code point} from the nearest cloth node within 12 cm, local
	 * frame, along that node's normal turned to face +z. NaN when no node is that close.
	 */
	private float nearestSurfaceDepth(RopeSim rope, Vector3f point)
	{
		// 0.0144 is 0.12 squared. The search compares squared distances, so this is the 12 cm
		// limit.
		int best = -1; float nearest = 0.0144f;
		for (int i = 0; i < rope.nodeCount; i++)
		{
			invRotation.transform(corner.set(rope.getX(i), rope.getY(i), rope.getZ(i)).sub(origin));
			float d = corner.distanceSquared(point);
			if (d < nearest) { nearest = d; best = i; }
		}
		if (best < 0) return Float.NaN;
		invRotation.transform(corner.set(rope.getX(best), rope.getY(best), rope.getZ(best)).sub(origin));
		invRotation.transform(rope.getNormal(best, rotation));
		// The normal is flipped to face +z in the chest frame, so the sign of the result is
		// consistent across nodes.
		if (rotation.z < 0) rotation.negate();
		return (point.x - corner.x) * rotation.x + (point.y - corner.y) * rotation.y + (point.z - corner.z) * rotation.z;
	}

	private void report()
	{
		// Windows with 10 or fewer samples print nothing but still reset.
		if (sampleCount > 10)
		{
			System.out.printf(java.util.Locale.ROOT, "CAPECLIP %s %-10s worst=%5.1f cm (%s) clipping in %3.0f%% of frames%n",
							name, itemName.isEmpty() ? "-" : itemName, worstDepth * 100f, worstPart,
							100f * clipCount / sampleCount);
			System.out.printf(java.util.Locale.ROOT, "CAPEPACK %s %-10s worst=%5.1f cm (%s) clipping in %3.0f%% of frames%n",
							name, itemName.isEmpty() ? "-" : itemName, peakDepth * 100f, peakPart,
							100f * clipFrames / sampleCount);
		}
		// Both measurements reset together, so their percentages share the same sampleCount.
		peakDepth = 0; worstDepth = 0; elapsed = 0; clipFrames = 0; clipCount = 0; sampleCount = 0; peakPart = ""; worstPart = "";
	}
}
