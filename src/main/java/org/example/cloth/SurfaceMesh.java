package org.example.cloth;

/**
 * Builds a triangle surface over the rope grid. Each vertex is
 * {@link #VERTEX_STRIDE} floats: position, normal, tangent, two path-length
 * coordinates, two UV coordinates and a cap flag.
 *
 * <p>The surface keeps <em>every</em> rope point on a grid vertex. For a rope with
 * {@code rowCount} rows and {@code columnCount} columns, it generates
 * {@code 1 + (rowCount - 1) * subdivisions} grid rows and
 * {@code 1 + (columnCount - 1) * subdivisions} grid columns.
 *
 * <p>Positions between rope points are <em>Catmull-Rom sampled</em> from
 * {@link RopeSim#positions}: first across each rope row, then along the rows for
 * every grid column. At the rope ends the missing neighbour is clamped and its
 * weight folded into the adjacent point.
 *
 * <p>Optionally a ring of cap vertices is built around each column of the first
 * grid row.
 *
 * <p>All arrays ({@link #vertices}, {@link #indices}) are allocated in the
 * constructor; {@link #rebuild()} writes into those arrays and allocates nothing.
 */
public final class SurfaceMesh {

	/** Vertex layout: position, normal, tangent, two path-length coordinates, two UV coordinates, cap flag. */
	public static final int VERTEX_STRIDE = 14;

	/** Segments around each cap ring. */
	public static final int RING_SEGMENTS = 8;

	/** Step handed to the colliders in the collision pass of {@link #rebuild()}. */
	static final float RELAX_STEP = 0.02F;

	public final RopeSim source;
	/** Surface subdivisions per rope cell, along each axis. */
	public final int subdivisions;
	/** Rows / columns of the surface grid. The grid carries every rope point exactly. */
	public final int gridRows;
	public final int gridCols;
	public final int surfaceVertexCount;
	public final int capVertexCount;
	public final int totalVertexCount;

	/** Surface + cap indices: two triangles per grid cell, then two per cap ring segment. */
	public final int[] indices;

	/** Interleaved vertex stream, {@link #VERTEX_STRIDE} floats per vertex. */
	public final float[] vertices;

	// Scratch written by rebuild(): one position per (rope row, grid column).
	private final float[] columnPoints;

	/**
	 * Catmull-Rom blend weights, packed {@code [w0, w1, w2, w3]} per span sample.
	 * They depend only on how many sub-samples cut a rope cell, which is fixed, so
	 * they are computed once here instead of per rebuild.
	 */
	private final float[] catmullRomWeights;

	/** Tessellates {@code subdivisions} surface cells per rope cell; the cap is built when the cap radius is positive. */
	public SurfaceMesh(RopeSim rope, int subdivisions) {
		this(rope, subdivisions, rope.settings.lineWidth > 0.0f);
	}

	/**
	 * @param cap {@code true} to also build the cap ring vertices and triangles.
	 */
	public SurfaceMesh(RopeSim rope, int subdivisions, boolean cap) {
		this.source = rope;
		// Clamped to at least 1, so the divisions by m and the weight table are never empty. For
		// example, a rope with 5 rows and 3 columns at 4 subdivisions gives 17 grid rows and 9
		// grid columns.
		this.subdivisions = Math.max(1, subdivisions);
		this.gridRows = (rope.rowCount - 1) * this.subdivisions + 1;
		this.gridCols = (rope.columnCount - 1) * this.subdivisions + 1;
		this.surfaceVertexCount = this.gridRows * this.gridCols;
		// Each ring has RING_SEGMENTS + 1 vertices. The last one repeats the first position with
		// ring coordinate 1 instead of 0, so the texture wraps without sharing a vertex.
		this.capVertexCount = cap ? this.gridCols * (RING_SEGMENTS + 1) : 0;
		this.totalVertexCount = this.surfaceVertexCount + this.capVertexCount;
		this.vertices = new float[this.totalVertexCount * VERTEX_STRIDE];
		this.columnPoints = new float[rope.rowCount * this.gridCols * 3];

		// Catmull-Rom weights for every sub-sample offset that can appear, for both the
		// row and column windows (the offset depends only on how many sub-samples cut a
		// rope cell, which is fixed), so rebuild() is four multiply-adds, no divide.
		this.catmullRomWeights = new float[this.subdivisions * 4];
		for (int s = 0; s < this.subdivisions; s++) {
			// Only s from 1 to subdivisions - 1 is ever read, because rope points are copied
			// instead. For any t the four weights sum to 1. At subdivisions 2, t = 0.5 gives
			// [-0.0625, 0.5625, 0.5625, -0.0625].
			float t = (float) s / this.subdivisions;
			float t2 = t * t;
			float t3 = t2 * t;
			this.catmullRomWeights[s * 4 + 0] = 0.5f * (-t3 + 2 * t2 - t);
			this.catmullRomWeights[s * 4 + 1] = 0.5f * (3 * t3 - 5 * t2 + 2);
			this.catmullRomWeights[s * 4 + 2] = 0.5f * (-3 * t3 + 4 * t2 + t);
			this.catmullRomWeights[s * 4 + 3] = 0.5f * (t3 - t2);
		}

		int surfaceQuads = (this.gridRows - 1) * (this.gridCols - 1);
		int capQuads = cap ? (this.gridCols - 1) * RING_SEGMENTS : 0;
		this.indices = new int[(surfaceQuads + capQuads) * 6];
		int ii = 0;
		// Surface grid: two triangles per quad.
		for (int j = 0; j + 1 < this.gridRows; j++) {
			for (int c = 0; c + 1 < this.gridCols; c++) {
				int row0 = j * this.gridCols + c;
				int row = row0 + 1;
				int row1 = row0 + this.gridCols;
				int row1c = row1 + 1;
				// The corners are passed so both triangles share the diagonal from (j, c) to (j +
				// 1, c + 1). The relaxation pass in rebuild() uses that same diagonal.
				ii = emitQuad(ii, row0, row1, row1c, row);
			}
		}
		if (cap) {
			int capBase = this.surfaceVertexCount;
			// Cap: two triangles per ring segment between the rings of neighbouring columns.
			for (int r = 0; r + 1 < this.gridCols; r++) {
				for (int s = 0; s < RING_SEGMENTS; s++) {
					int ringMid0 = capBase + r * (RING_SEGMENTS + 1) + s;
					int ringMid0Next = ringMid0 + 1;
					int ringMid1 = ringMid0 + (RING_SEGMENTS + 1);
					int ringMid1Next = ringMid1 + 1;
					// Joins the ring of column r to the ring of column r + 1, one segment at a
					// time.
					ii = emitQuad(ii, ringMid0, ringMid0Next, ringMid1Next, ringMid1);
				}
			}
		}

		// Static path and UV coordinates per surface vertex; cap vertices are filled
		// in by rebuild().
		for (int j = 0; j < this.gridRows; j++) {
			for (int c = 0; c < this.gridCols; c++) {
				int off = (j * this.gridCols + c) * VERTEX_STRIDE;
				float splitF = (float) c / (this.gridCols - 1);
				float vF = (float) j / (this.gridRows - 1);
				float length = rope.lengthAt(vF);
				// This coordinate is centred on the middle column: column 0 gets -length/2, the
				// last column +length/2, and the middle column 0.
				this.vertices[off + 9] = (splitF - 0.5f) * length;
				this.vertices[off + 10] = vF * rope.settings.heightMeters;
				this.vertices[off + 11] = splitF;
				this.vertices[off + 12] = vF;
				// 0 marks a surface vertex; buildCap() writes 1 for cap vertices.
				this.vertices[off + 13] = 0.0f;
			}
		}
	}

	/** Appends the two triangles of one quad. */
	private int emitQuad(int write, int row0, int row1, int row2, int row) {
		this.indices[write++] = row0;
		this.indices[write++] = row1;
		this.indices[write++] = row2;
		this.indices[write++] = row0;
		this.indices[write++] = row2;
		this.indices[write++] = row;
		return write;
	}

	/**
	 * Catmull-Rom samples the positions and derives normals and tangents into
	 * {@link #vertices}. Zero allocation: every buffer is an instance field.
	 */
	public void rebuild() {
		RopeSim rope = this.source;
		float[] positions = rope.positions;
		float[] columnPositions = this.columnPoints;
		float[] vertices = this.vertices;
		float[] catmullRomWeightsLocal = this.catmullRomWeights;
		int ropeRows = rope.rowCount;
		int ropeColumns = rope.columnCount;
		int m = this.subdivisions;
		int gridColumns = this.gridCols;
		int rows = this.gridRows;

		// Horizontal pass: for each rope row, sample catmull-rom through the rope
		// columns at every column-axis parameter. Ahead/behind off the strand row
		// clamp to ropeColumns - 1; the gridColumns - 1 == edge case is done by
		// copying the rope point directly so there is no seam.
		for (int j = 0; j < ropeRows; j++) {
			for (int c = 0; c < gridColumns; c++) {
				int span = c / m;
				// c / m reaches ropeColumns - 1 only at the last grid column, and clamping keeps
				// span + 1 a valid rope column. With 3 rope columns and m = 4, c = 8 gives span 2,
				// clamped to 1, with t forced to 4, so rope column 2 is copied. c = 5 gives span
				// 1, t 1.
				if (span > ropeColumns - 2) span = ropeColumns - 2;
				int t = c - span * m;
				if (c == gridColumns - 1) {
					span = ropeColumns - 2;
					t = m;
				}
				int columnOff = (j * gridColumns + c) * 3;
				// t == m never reaches the weight table, whose last entry is for m - 1.
				if (t == 0 || t == m) {
					// At a rope point: copy it directly.
					int pi = (j * ropeColumns + span + (t == m ? 1 : 0)) * 3;
					columnPositions[columnOff + 0] = positions[pi + 0];
					columnPositions[columnOff + 1] = positions[pi + 1];
					columnPositions[columnOff + 2] = positions[pi + 2];
				} else {
					int sampleOffset = t;
					int p0Index = (j * ropeColumns + Math.max(span - 1, 0)) * 3;
					int p1Index = (j * ropeColumns + span) * 3;
					int p2Index = (j * ropeColumns + span + 1) * 3;
					int p3Index = (j * ropeColumns + Math.min(span + 2, ropeColumns - 1)) * 3;
					float w0 = catmullRomWeightsLocal[sampleOffset * 4 + 0];
					float w1 = catmullRomWeightsLocal[sampleOffset * 4 + 1];
					float w2 = catmullRomWeightsLocal[sampleOffset * 4 + 2];
					float w3 = catmullRomWeightsLocal[sampleOffset * 4 + 3];
					// At a rope end the clamped index duplicates a neighbour; fold its
					// weight into that neighbour.
					if (span == 0) {
						// With span == 0, p0Index equals p1Index, so the result is unchanged and
						// the weights still total 1.
						w1 += w0; w0 = 0.0f;
					}
					if (span + 2 > ropeColumns - 1) {
						w2 += w3; w3 = 0.0f;
					}
					for (int k = 0; k < 3; k++)
						columnPositions[columnOff + k] = w0 * positions[p0Index + k] + w1 * positions[p1Index + k]
								+ w2 * positions[p2Index + k] + w3 * positions[p3Index + k];
				}
			}
		}

		// Vertical pass: sample catmull-rom along the rope rows for every grid column.
		// Store centerline-aligned values here; the rope offset is applied once at the end.
		for (int j = 0; j < rows; j++) {
			// Reads columnPoints by rope row, so the horizontal pass must finish first.
			int span = j / m;
			if (span > ropeRows - 2) span = ropeRows - 2;
			int t = j - span * m;
			if (j == rows - 1) {
				span = ropeRows - 2;
				t = m;
			}
			for (int c = 0; c < gridColumns; c++) {
				int vertexOff = (j * gridColumns + c) * VERTEX_STRIDE;
				if (t == 0 || t == m) {
					int pi = ((span + (t == m ? 1 : 0)) * gridColumns + c) * 3;
					vertices[vertexOff + 0] = columnPositions[pi + 0];
					vertices[vertexOff + 1] = columnPositions[pi + 1];
					vertices[vertexOff + 2] = columnPositions[pi + 2];
				} else {
					int sampleOffset = t;
					int p0Index = (Math.max(span - 1, 0) * gridColumns + c) * 3;
					int p1Index = (span * gridColumns + c) * 3;
					int p2Index = ((span + 1) * gridColumns + c) * 3;
					int p3Index = (Math.min(span + 2, ropeRows - 1) * gridColumns + c) * 3;
					float w0 = catmullRomWeightsLocal[sampleOffset * 4 + 0];
					float w1 = catmullRomWeightsLocal[sampleOffset * 4 + 1];
					float w2 = catmullRomWeightsLocal[sampleOffset * 4 + 2];
					float w3 = catmullRomWeightsLocal[sampleOffset * 4 + 3];
					// Same boundary adjustment as the horizontal pass.
					if (span == 0) {
						w1 += w0; w0 = 0.0f;
					}
					if (span + 2 > ropeRows - 1) {
						w2 += w3; w3 = 0.0f;
					}
					for (int k = 0; k < 3; k++)
						vertices[vertexOff + k] = w0 * columnPositions[p0Index + k] + w1 * columnPositions[p1Index + k]
								+ w2 * columnPositions[p2Index + k] + w3 * columnPositions[p3Index + k];
				}
			}
		}

		// Collision pass over every grid row except the first.
		ClothColliders colliders = rope.collider;
		rope.computeBounds(0.06F);
		// Neighbour relaxation, two passes: resolve each edge midpoint against the
		// colliders and move both ends with it. Edges start at row 1, so row 0 is
		// never moved here.
		for (int pass = 0; pass < 2; pass++) {
			for (int j = 1; j < rows; j++) {
				for (int c = 0; c < gridColumns; c++) {
					int i = (j * gridColumns + c) * VERTEX_STRIDE;
					if (c + 1 < gridColumns)
						relaxNeighbor(colliders, vertices, i, i + VERTEX_STRIDE);
					if (j + 1 < rows) {
						relaxNeighbor(colliders, vertices, i, i + gridColumns * VERTEX_STRIDE);
						// The down-right diagonal matches the triangle diagonal from emitQuad().
						if (c + 1 < gridColumns)
							relaxNeighbor(colliders, vertices, i, i + (gridColumns + 1) * VERTEX_STRIDE);
					}
				}
			}
		}

		// Last, so no relaxation shift leaves a vertex inside: row 0 keeps its sampled positions.
		// Every other vertex is pushed out with 40 iterations of RELAX_STEP, and the collider reads
		// the position at the vertex offset inside the interleaved array.
		for (int j = 1; j < rows; j++) {
			for (int c = 0; c < gridColumns; c++)
				colliders.resolvePointIterated(vertices, (j * gridColumns + c) * VERTEX_STRIDE,
						RELAX_STEP, 40);
		}

		// Central-difference normals + tangents (with grid-edge clamping). Collision
		// and relaxation have finished, so normals reflect the projected surface.
		// buildCap() reads the row-0 normals and tangents.
		for (int j = 0; j < rows; j++) {
			int j0 = j > 0 ? j - 1 : j;
			int j1 = j + 1 < rows ? j + 1 : j;
			for (int c = 0; c < gridColumns; c++) {
				int c0 = c > 0 ? c - 1 : c;
				int c1 = c + 1 < gridColumns ? c + 1 : c;
				int vertexLow = (j * gridColumns + c0) * VERTEX_STRIDE;
				int vertexHigh = (j * gridColumns + c1) * VERTEX_STRIDE;
				int vertexDown = (j0 * gridColumns + c) * VERTEX_STRIDE;
				int vertexUp = (j1 * gridColumns + c) * VERTEX_STRIDE;
				float axisT_x = vertices[vertexHigh] - vertices[vertexLow];
				float axisT_y = vertices[vertexHigh + 1] - vertices[vertexLow + 1];
				float axisT_z = vertices[vertexHigh + 2] - vertices[vertexLow + 2];
				float axisB_x = vertices[vertexUp] - vertices[vertexDown];
				float axisB_y = vertices[vertexUp + 1] - vertices[vertexDown + 1];
				float axisB_z = vertices[vertexUp + 2] - vertices[vertexDown + 2];
				// The normal is (up - down) × (right - left). At grid edges the clamped index
				// gives a one-sided difference. Swapping the operands flips every normal and also
				// turns the cap ring.
				float normalX = axisB_y * axisT_z - axisB_z * axisT_y;
				float normalY = axisB_z * axisT_x - axisB_x * axisT_z;
				float normalZ = axisB_x * axisT_y - axisB_y * axisT_x;
				int vertexOff = (j * gridColumns + c) * VERTEX_STRIDE;
				float normalLength = (float) Math.sqrt(normalX * normalX + normalY * normalY + normalZ * normalZ);
				float positionLength = (float) Math.sqrt(axisT_x * axisT_x + axisT_y * axisT_y + axisT_z * axisT_z);
				// For a degenerate cell with coincident neighbours, the normal falls back to +Z
				// and the tangent to +X, so buildCap() always gets a finite basis.
				if (normalLength > 1e-12f) {
					vertices[vertexOff + 3] = normalX / normalLength;
					vertices[vertexOff + 4] = normalY / normalLength;
					vertices[vertexOff + 5] = normalZ / normalLength;
				}
				else {
					vertices[vertexOff + 3] = 0.0f;
					vertices[vertexOff + 4] = 0.0f;
					vertices[vertexOff + 5] = 1.0f;
				}
				if (positionLength > 1e-12f) {
					vertices[vertexOff + 6] = axisT_x / positionLength;
					vertices[vertexOff + 7] = axisT_y / positionLength;
					vertices[vertexOff + 8] = axisT_z / positionLength;
				}
				else {
					vertices[vertexOff + 6] = 1.0f;
					vertices[vertexOff + 7] = 0.0f;
					vertices[vertexOff + 8] = 0.0f;
				}
			}
		}

		// Must run after the normal pass, because buildCap() reads the row-0 normals and tangents.
		if (this.capVertexCount > 0)
			buildCap();

		// Translate every vertex by the rope offset; skipped when the offset is zero.
		float offsetX = rope.offset.x;
		float offsetY = rope.offset.y;
		float offsetZ = rope.offset.z;
		if (offsetX != 0.0f || offsetY != 0.0f || offsetZ != 0.0f) {
			// Runs over totalVertexCount, so cap vertices are translated together with the
			// surface.
			for (int i = 0; i < this.totalVertexCount; i++) {
				vertices[i * VERTEX_STRIDE + 0] += offsetX;
				vertices[i * VERTEX_STRIDE + 1] += offsetY;
				vertices[i * VERTEX_STRIDE + 2] += offsetZ;
			}
		}
	}

	/**
	 * Every relaxNeighbor() call shares this buffer, so one mesh must not be rebuilt from two
	 * threads at once.
	 */
	private final float[] scratch = new float[3];

	// Cosine and sine per cap ring step; the last entry closes the ring.
	private static final float[] COS_TABLE = new float[RING_SEGMENTS + 1];
	private static final float[] SIN_TABLE = new float[RING_SEGMENTS + 1];
	static {
		// Index RING_SEGMENTS is the angle 2π, which repeats index 0 up to rounding.
		for (int i = 0; i <= RING_SEGMENTS; i++) {
			COS_TABLE[i] = (float) Math.cos(2 * Math.PI * i / RING_SEGMENTS);
			SIN_TABLE[i] = (float) Math.sin(2 * Math.PI * i / RING_SEGMENTS);
		}
	}

	/**
	 * Resolves the midpoint of an edge against the colliders and, if it moved,
	 * moves both endpoints by the same delta.
	 */
	private void relaxNeighbor(ClothColliders collider, float[] vertices, int ia, int ib) {
		// The midpoint goes through scratch so the collider can move it without touching the
		// vertex array.
		float[] sample = this.scratch;
		sample[0] = (vertices[ia] + vertices[ib]) * 0.5f;
		sample[1] = (vertices[ia + 1] + vertices[ib + 1]) * 0.5f;
		sample[2] = (vertices[ia + 2] + vertices[ib + 2]) * 0.5f;
		float sx = sample[0];
		float sy = sample[1];
		float sz = sample[2];
		// Returns early when the collider reports no change. Otherwise both ends shift by the same
		// delta, so the edge keeps its length.
		if (!collider.resolvePointIterated(sample, 0, 0.01F, 4))
			return;
		float dx = sample[0] - sx;
		float dy = sample[1] - sy;
		float dz = sample[2] - sz;
		vertices[ia] += dx;
		vertices[ia + 1] += dy;
		vertices[ia + 2] += dz;
		vertices[ib] += dx;
		vertices[ib + 1] += dy;
		vertices[ib + 2] += dz;
	}

	/**
	 * Builds a ring of cap vertices around each row-0 column, offset from the
	 * surface and tapered towards the outer columns with {@link Pose#smoothstep}.
	 */
	private void buildCap() {
		float[] vertices = this.vertices;
		int gridColumns = this.gridCols;
		float halfThickness = this.source.settings.lineWidth;
		float arcCursor = 0.0f;
		for (int c = 0; c < gridColumns; c++) {
			int off = c * VERTEX_STRIDE;
			// This is the row-1 vertex in the same column. With a single grid row it is the vertex
			// itself, the direction is zero, and the fallback below applies.
			int neighbour = (Math.min(1, this.gridRows - 1) * gridColumns + c) * VERTEX_STRIDE;
			if (c > 0) {
				int previousOff = (c - 1) * VERTEX_STRIDE;
				float runningX = vertices[off] - vertices[previousOff];
				float runningY = vertices[off + 1] - vertices[previousOff + 1];
				float runningZ = vertices[off + 2] - vertices[previousOff + 2];
				arcCursor += (float) Math.sqrt(runningX * runningX + runningY * runningY + runningZ * runningZ);
			}
			float vx = vertices[off];
			float vy = vertices[off + 1];
			float vz = vertices[off + 2];
			float edgeOutX = vertices[off + 3];
			float edgeOutY = vertices[off + 4];
			float edgeOutZ = vertices[off + 5];
			float centreLineX = vertices[off + 6];
			float centreLineY = vertices[off + 7];
			float centreLineZ = vertices[off + 8];
			float edgeDirX = vertices[neighbour] - vx;
			float edgeDirY = vertices[neighbour + 1] - vy;
			float edgeDirZ = vertices[neighbour + 2] - vz;
			// Removes the tangent component so the edge direction is perpendicular to the tangent.
			// The tangent is unit length from the normal pass.
			float centreLineProject = edgeDirX * centreLineX + edgeDirY * centreLineY + edgeDirZ * centreLineZ;
			edgeDirX -= centreLineProject * centreLineX;
			edgeDirY -= centreLineProject * centreLineY;
			edgeDirZ -= centreLineProject * centreLineZ;
			float edgeDirLen = (float) Math.sqrt(edgeDirX * edgeDirX + edgeDirY * edgeDirY + edgeDirZ * edgeDirZ);
			float edgeDirUnitX;
			float edgeDirUnitY;
			float edgeDirUnitZ;
			// Falls back to -Y when no usable direction is left.
			if (edgeDirLen < 1e-6f) {
				edgeDirUnitX = 0.0f;
				edgeDirUnitY = -1.0f;
				edgeDirUnitZ = 0.0f;
			}
			else {
				edgeDirUnitX = edgeDirX / edgeDirLen;
				edgeDirUnitY = edgeDirY / edgeDirLen;
				edgeDirUnitZ = edgeDirZ / edgeDirLen;
			}
			float splitT = (float) c / (gridColumns - 1);
			// Distance to the nearer end: 0 at both end columns, 0.5 in the middle.
			float taper = Pose.smoothstep(0.0f, 0.14f, Math.min(splitT, 1.0f - splitT));
			// A taper of 0 gives 0.45 × capRadius; a taper of 1 gives the full capRadius.
			float radius = halfThickness * (0.45f + 0.55f * taper);
			// The ring centre sits 0.55 radius along the surface normal and 0.2 radius towards row
			// 1.
			float capCentreX = vx + edgeOutX * radius * 0.55f + edgeDirUnitX * radius * 0.2f;
			float capCentreY = vy + edgeOutY * radius * 0.55f + edgeDirUnitY * radius * 0.2f;
			float capCentreZ = vz + edgeOutZ * radius * 0.55f + edgeDirUnitZ * radius * 0.2f;
			for (int s = 0; s <= RING_SEGMENTS; s++) {
				float cosValue = COS_TABLE[s];
				float sinValue = SIN_TABLE[s];
				// The ring spans the normal at s = 0 and the row-1 direction a quarter turn later.
				float ringX = edgeOutX * cosValue + edgeDirUnitX * sinValue;
				float ringY = edgeOutY * cosValue + edgeDirUnitY * sinValue;
				float ringZ = edgeOutZ * cosValue + edgeDirUnitZ * sinValue;
				int capOff = (this.surfaceVertexCount + c * (RING_SEGMENTS + 1) + s) * VERTEX_STRIDE;
				vertices[capOff + 0] = capCentreX + ringX * radius;
				vertices[capOff + 1] = capCentreY + ringY * radius;
				vertices[capOff + 2] = capCentreZ + ringZ * radius;
				vertices[capOff + 3] = ringX;
				vertices[capOff + 4] = ringY;
				vertices[capOff + 5] = ringZ;
				vertices[capOff + 6] = centreLineX;
				vertices[capOff + 7] = centreLineY;
				vertices[capOff + 8] = centreLineZ;
				// Running length along row 0 up to this column.
				vertices[capOff + 9] = arcCursor;
				// Uses the untapered capRadius, so this coordinate runs from 0 to 2π × capRadius
				// at every column. For example, s = 2 of 8 gives π/2 × capRadius.
				vertices[capOff + 10] = (float) (Math.PI * 2.0f * (s / (double) RING_SEGMENTS) * halfThickness);
				vertices[capOff + 11] = splitT;
				vertices[capOff + 12] = s / (float) RING_SEGMENTS;
				vertices[capOff + 13] = 1.0f;
			}
		}
	}
}
