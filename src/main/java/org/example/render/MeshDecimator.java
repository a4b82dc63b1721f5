package org.example.render;

import java.util.Arrays;
import java.util.PriorityQueue;

/**
 * Quadric-error edge-collapse decimation for meshes packed as 14 floats per vertex
 * (position at offsets 0-2, normal at offsets 3-5).
 * <p>
 * The mesh is welded into a position-only index buffer so collapses are topological,
 * each edge collapse is scored by the summed error quadrics of its two endpoints (with
 * extra weight on boundary edges), and collapses are committed lowest-error first down
 * to the face budget. Triangles that become degenerate are dropped.
 * Surviving corners keep the remaining attributes of their original triangle corner,
 * and every normal is re-derived from the kept geometry.
 */
final class MeshDecimator {
    /**
     * Floats per vertex. Only offsets 0-5 are read or rewritten. Offsets 6-13 are copied unchanged
     * from each corner's original vertex.
     */
    private static final int VERTEX_STRIDE = 14;

    private MeshDecimator() {
    }

    /**
     * Decimates {@code vertices} toward {@code faceRatio} of its triangle count, never
     * committing a collapse whose quadric cost exceeds {@code maxError} squared. Returns
     * the reduced mesh as a fresh vertex array, or {@code null} when the mesh has fewer
     * than 24 triangles or less than a third of its faces could be removed.
     */
    static float[] decimate(float[] vertices, float faceRatio, float maxError) {
        // Floats past the last whole vertex are ignored, and so are vertices past the last whole
        // triangle. For example, 1262 floats give 90 vertices and 30 triangles.
        int vertexCount = vertices.length / VERTEX_STRIDE;
        int triangleCount = vertexCount / 3;
        if (triangleCount < 24) {
            return null;
        }

        // 1. Weld positions quantized to 1/4096 into unique vertices.
        java.util.HashMap<java.util.List<Long>, Integer> weld = new java.util.HashMap<>();
        // Indexed by original corner (face * 3 + corner). Collapses rewrite entries in place, so
        // at output each entry names the corner's surviving vertex.
        int[] uniqueOf = new int[vertexCount];
        double[] verts = new double[vertexCount * 3];
        int unique = 0;
        for (int i = 0; i < vertexCount; i++) {
            int base = i * VERTEX_STRIDE;
            // Each axis is rounded to a multiple of 1/4096, and the three rounded values form
            // the key; x = 1.0 contributes 4096. Positions that round to the
            // same key share one unique vertex, which keeps the first occurrence's exact
            // coordinates.
            java.util.List<Long> key = Arrays.asList(Math.round(vertices[base] * 4096.0),
                    Math.round(vertices[base + 1] * 4096.0),
                    Math.round(vertices[base + 2] * 4096.0));
            Integer id = weld.get(key);
            if (id == null) {
                id = unique;
                weld.put(key, id);
                verts[id * 3] = vertices[base];
                verts[id * 3 + 1] = vertices[base + 1];
                verts[id * 3 + 2] = vertices[base + 2];
                unique++;
            }
            uniqueOf[i] = id;
        }

        // 2. Face planes + per-vertex quadrics + vertex->face adjacency. Faces listing the
        //    same unique vertex twice are degenerate after welding and are dropped outright.
        double[] quadric = new double[unique * 10];
        // Each vertex's face list starts with room for 8 entries and doubles when full.
        // faceCountPerVertex holds the used length.
        int[][] vertexFaces = new int[unique][];
        int[] faceCountPerVertex = new int[unique];
        for (int i = 0; i < unique; i++) {
            vertexFaces[i] = new int[8];
        }
        boolean[] faceAlive = new boolean[triangleCount];
        double[] faceNormal = new double[triangleCount * 3];
        int liveFaces = 0;
        for (int face = 0; face < triangleCount; face++) {
            int ua = uniqueOf[face * 3];
            int ub = uniqueOf[face * 3 + 1];
            int uc = uniqueOf[face * 3 + 2];
            if (ua == ub || ub == uc || ua == uc) {
                continue;
            }
            double[] normal = faceNormal(verts, ua, ub, uc);
            // Zero-area faces, whose normal length is under 1e-12, are dropped like welded ones.
            // Neither kind counts in liveFaces, but both still count toward the one-third rule,
            // which compares against triangleCount.
            if (normal == null) {
                continue;
            }
            faceAlive[face] = true;
            liveFaces++;
            System.arraycopy(normal, 0, faceNormal, face * 3, 3);
            // d places the plane through ua, so n·p + d is the signed distance of p from the
            // plane.
            double d = -(normal[0] * verts[ua * 3] + normal[1] * verts[ua * 3 + 1] + normal[2] * verts[ua * 3 + 2]);
            for (int corner : new int[]{ua, ub, uc}) {
                addPlaneQuadric(quadric, corner, normal[0], normal[1], normal[2], d, 1.0);
                if (faceCountPerVertex[corner] == vertexFaces[corner].length) {
                    vertexFaces[corner] = Arrays.copyOf(vertexFaces[corner], faceCountPerVertex[corner] * 2);
                }
                vertexFaces[corner][faceCountPerVertex[corner]++] = face;
            }
        }

        // 3. Boundary preservation: every open edge, and every two-face edge whose faces
        //    point opposite ways, gets a perpendicular penalty plane so it is costlier to collapse.
        java.util.HashMap<Long, int[]> edges = new java.util.HashMap<>();
        for (int face = 0; face < triangleCount; face++) {
            if (!faceAlive[face]) {
                continue;
            }
            for (int corner = 0; corner < 3; corner++) {
                int a = uniqueOf[face * 3 + corner];
                int b = uniqueOf[face * 3 + (corner + 1) % 3];
                // The smaller index goes in the high 32 bits, so both winding directions of an
                // edge share one key.
                long key = (long) Math.min(a, b) << 32 | Math.max(a, b);
                int[] edge = edges.get(key);
                if (edge == null) {
                    // The array holds {first face, second face or -1, number of faces using the
                    // edge}. Only the first two faces are recorded, and an edge used by three or
                    // more faces is never treated as a boundary.
                    edges.put(key, new int[]{face, -1, 1});
                } else {
                    if (edge[2] == 1) {
                        edge[1] = face;
                    }
                    edge[2]++;
                }
            }
        }
        for (java.util.Map.Entry<Long, int[]> entry : edges.entrySet()) {
            int[] edge = entry.getValue();
            // Normals are unit length, so -0.98 is the cosine of roughly 168.5 degrees: two faces
            // folded nearly back onto each other.
            boolean boundary = edge[2] == 1
                    || (edge[2] == 2 && dotFaces(faceNormal, edge[0], edge[1]) < -0.98);
            if (!boundary) {
                continue;
            }
            int a = (int) (entry.getKey() >>> 32);
            int b = (int) (long) entry.getKey();
            double ex = verts[b * 3] - verts[a * 3];
            double ey = verts[b * 3 + 1] - verts[a * 3 + 1];
            double ez = verts[b * 3 + 2] - verts[a * 3 + 2];
            int face = edge[0];
            // The edge crossed with the first face's normal gives a plane that contains the edge
            // and is perpendicular to that face. It is weighted 8 against 1 for face planes, so
            // sliding a boundary vertex off its edge costs eight times as much.
            double px = ey * faceNormal[face * 3 + 2] - ez * faceNormal[face * 3 + 1];
            double py = ez * faceNormal[face * 3] - ex * faceNormal[face * 3 + 2];
            double pz = ex * faceNormal[face * 3 + 1] - ey * faceNormal[face * 3];
            double pl = Math.sqrt(px * px + py * py + pz * pz);
            if (pl < 1e-12) {
                continue;
            }
            px /= pl;
            py /= pl;
            pz /= pl;
            double pd = -(px * verts[a * 3] + py * verts[a * 3 + 1] + pz * verts[a * 3 + 2]);
            addPlaneQuadric(quadric, a, px, py, pz, pd, 8.0);
            addPlaneQuadric(quadric, b, px, py, pz, pd, 8.0);
        }

        // 4. Collapses ordered by cost; valid at pop-time only when both ends are alive
        //    and their version stamps are unchanged since the entry was scored.
        int[] version = new int[unique];
        boolean[] dead = new boolean[unique];
        // Heap entries are {cost, a, b, version of a, version of b, x, y, z}. The int values
        // survive the round trip through double exactly.
        PriorityQueue<double[]> heap = new PriorityQueue<>((x, y) -> Double.compare(x[0], y[0]));
        for (long key : edges.keySet()) {
            enqueueCollapse(heap, quadric, verts, version, (int) (key >>> 32), (int) key);
        }
        // For example, 100 live faces at ratio 0.5 give a target of 50, while ratio 0.05 gives 5,
        // which is raised to the floor of 12. A collapse usually removes two faces, so the loop
        // can end one face below the target.
        int targetFaces = Math.max(12, (int) (liveFaces * faceRatio));
        double costLimit = maxError * maxError;
        double[] target = new double[3];
        int[] affected = new int[64];
        while (liveFaces > targetFaces && !heap.isEmpty()) {
            double[] best = heap.poll();
            // The heap pops in cost order, so once one entry exceeds maxError squared, every
            // remaining entry does too.
            if (best[0] > costLimit) {
                break;
            }
            int a = (int) best[1];
            int b = (int) best[2];
            // When the same edge was pushed twice, the second entry goes stale here once the first
            // one commits.
            if (dead[a] || dead[b] || version[a] != (int) best[3] || version[b] != (int) best[4]) {
                continue;
            }
            target[0] = best[5];
            target[1] = best[6];
            target[2] = best[7];
            // Flip guard: reject the collapse if moving either end would fold one of its other faces.
            if (causesFlip(a, b, target, vertexFaces, faceCountPerVertex, uniqueOf, faceAlive, verts, faceNormal)
                    || causesFlip(b, a, target, vertexFaces, faceCountPerVertex, uniqueOf, faceAlive, verts, faceNormal)) {
                // Both ends are tested because b also moves to the target, which may be a's old
                // position or the midpoint.
                continue;
            }
            // Apply: a dies into b.
            verts[b * 3] = target[0];
            verts[b * 3 + 1] = target[1];
            verts[b * 3 + 2] = target[2];
            // The summed quadric makes b's future costs measure distance to the planes of both
            // merged vertices.
            for (int i = 0; i < 10; i++) {
                quadric[b * 10 + i] += quadric[a * 10 + i];
            }
            int affectedCount = 0;
            // Faces shared by a and b appear in both lists. The affected scan keeps each face once
            // and skips dead faces.
            for (int i = 0; i < faceCountPerVertex[a] + faceCountPerVertex[b]; i++) {
                int face = i < faceCountPerVertex[a] ? vertexFaces[a][i] : vertexFaces[b][i - faceCountPerVertex[a]];
                if (!faceAlive[face]) {
                    continue;
                }
                boolean seen = false;
                for (int s = 0; s < affectedCount; s++) {
                    if (affected[s] == face) {
                        seen = true;
                        break;
                    }
                }
                if (seen) {
                    continue;
                }
                // Re-point a at b; degenerate results kill the face.
                for (int corner = 0; corner < 3; corner++) {
                    if (uniqueOf[face * 3 + corner] == a) {
                        uniqueOf[face * 3 + corner] = b;
                    }
                }
                int pa = uniqueOf[face * 3];
                int pb = uniqueOf[face * 3 + 1];
                int pc = uniqueOf[face * 3 + 2];
                // Faces that held both a and b now list b twice and die here; these are the faces
                // the collapse removes.
                if (pa == pb || pb == pc || pa == pc) {
                    faceAlive[face] = false;
                    liveFaces--;
                    continue;
                }
                double[] normal = faceNormal(verts, pa, pb, pc);
                // A face that becomes zero-area without repeating a vertex keeps its previous
                // normal.
                if (normal != null) {
                    System.arraycopy(normal, 0, faceNormal, face * 3, 3);
                }
                if (affectedCount == affected.length) {
                    affected = Arrays.copyOf(affected, affectedCount * 2);
                }
                affected[affectedCount++] = face;
            }
            dead[a] = true;
            version[a]++;
            version[b]++;
            // b's adjacency becomes the surviving affected set (copy before reuse).
            vertexFaces[b] = Arrays.copyOf(affected, Math.max(affectedCount, 1));
            faceCountPerVertex[b] = affectedCount;
            // Emptying a's list means no later scan reads faces that now belong to b.
            faceCountPerVertex[a] = 0;
            // Re-score every edge touched at b (including the ex-a neighbours).
            for (int i = 0; i < affectedCount; i++) {
                int face = affected[i];
                for (int corner = 0; corner < 3; corner++) {
                    int ua = uniqueOf[face * 3 + corner];
                    int ub = uniqueOf[face * 3 + (corner + 1) % 3];
                    // Only edges ending at b are re-enqueued. Entries for other edges stay valid
                    // because their endpoints' versions did not change.
                    if (ua == b || ub == b) {
                        enqueueCollapse(heap, quadric, verts, version, ua, ub);
                    }
                }
            }
        }
        // For example, 300 input triangles allow at most 200 survivors, and 201 returns null.
        // Integer division rounds the limit down.
        if (liveFaces > triangleCount * 2 / 3) {
            return null; // less than a third of the faces removed
        }

        // 5. Output: each live face copies its original vertex attributes, with welded
        //    positions and a flat normal recomputed from the kept geometry.
        float[] out = new float[liveFaces * 3 * VERTEX_STRIDE];
        int w = 0;
        for (int face = 0; face < triangleCount; face++) {
            if (!faceAlive[face]) {
                continue;
            }
            // Faces that went zero-area during collapsing are dropped here, so out can end up
            // shorter and is trimmed at return.
            double[] normal = faceNormal(verts, uniqueOf[face * 3], uniqueOf[face * 3 + 1], uniqueOf[face * 3 + 2]);
            if (normal == null) {
                continue;
            }
            int base = face * 3 * VERTEX_STRIDE;
            // orient the new normal to the side of the original vertex normals
            double snapX = vertices[base + 3] + vertices[base + VERTEX_STRIDE + 3] + vertices[base + 2 * VERTEX_STRIDE + 3];
            double snapY = vertices[base + 4] + vertices[base + VERTEX_STRIDE + 4] + vertices[base + 2 * VERTEX_STRIDE + 4];
            double snapZ = vertices[base + 5] + vertices[base + VERTEX_STRIDE + 5] + vertices[base + 2 * VERTEX_STRIDE + 5];
            // If the summed original normals are zero, the sign stays positive.
            double sign = (normal[0] * snapX + normal[1] * snapY + normal[2] * snapZ) < 0 ? -1 : 1;
            for (int corner = 0; corner < 3; corner++) {
                int source = base + corner * VERTEX_STRIDE;
                int ui = uniqueOf[face * 3 + corner];
                // Offsets 6-13 keep the original corner's values; only position and normal are
                // overwritten below.
                System.arraycopy(vertices, source, out, w, VERTEX_STRIDE);
                out[w] = (float) verts[ui * 3];
                out[w + 1] = (float) verts[ui * 3 + 1];
                out[w + 2] = (float) verts[ui * 3 + 2];
                out[w + 3] = (float) (normal[0] * sign);
                out[w + 4] = (float) (normal[1] * sign);
                out[w + 5] = (float) (normal[2] * sign);
                w += VERTEX_STRIDE;
            }
        }
        return w == out.length ? out : Arrays.copyOf(out, w);
    }

    /**
     * Cosine of the angle between two stored unit face normals.
     */
    private static double dotFaces(double[] faceNormal, int a, int b) {
        return faceNormal[a * 3] * faceNormal[b * 3]
                + faceNormal[a * 3 + 1] * faceNormal[b * 3 + 1]
                + faceNormal[a * 3 + 2] * faceNormal[b * 3 + 2];
    }

    /**
     * Returns the unit normal of triangle abc by the right-hand rule on edges ab and ac. Returns
     * null when the cross product is shorter than 1e-12, meaning the triangle is degenerate.
     */
    private static double[] faceNormal(double[] verts, int a, int b, int c) {
        double e1x = verts[b * 3] - verts[a * 3];
        double e1y = verts[b * 3 + 1] - verts[a * 3 + 1];
        double e1z = verts[b * 3 + 2] - verts[a * 3 + 2];
        double e2x = verts[c * 3] - verts[a * 3];
        double e2y = verts[c * 3 + 1] - verts[a * 3 + 1];
        double e2z = verts[c * 3 + 2] - verts[a * 3 + 2];
        double nx = e1y * e2z - e1z * e2y;
        double ny = e1z * e2x - e1x * e2z;
        double nz = e1x * e2y - e1y * e2x;
        double len = Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (len < 1e-12) {
            return null;
        }
        return new double[]{nx / len, ny / len, nz / len};
    }

    /**
     * Adds weight times the plane quadric (a,b,c,d)(a,b,c,d)^T into the vertex's ten slots. These
     * are the upper triangle of a symmetric 4x4 in the order aa, ab, ac, ad, bb, bc, bd, cc, cd,
     * dd.
     */
    private static void addPlaneQuadric(double[] quadric, int vertex, double a, double b, double c, double d, double weight) {
        int base = vertex * 10;
        quadric[base] += weight * a * a;
        quadric[base + 1] += weight * a * b;
        quadric[base + 2] += weight * a * c;
        quadric[base + 3] += weight * a * d;
        quadric[base + 4] += weight * b * b;
        quadric[base + 5] += weight * b * c;
        quadric[base + 6] += weight * b * d;
        quadric[base + 7] += weight * c * c;
        quadric[base + 8] += weight * c * d;
        quadric[base + 9] += weight * d * d;
    }

    /** v^T Q v with Q = Qa + Qb at the candidate point; never negative in exact terms. */
    private static double quadricCost(double[] quadric, int a, int b, double x, double y, double z) {
        // Summing each vertex's form is the same as evaluating Qa + Qb. For example, one unit
        // plane z = 0 at weight 1 gives a cost of 0.25 at z = 0.5. The clamp removes small
        // negatives from rounding.
        double cost = 0;
        for (int vertex : new int[]{a, b}) {
            int base = vertex * 10;
            cost += quadric[base] * x * x + 2 * quadric[base + 1] * x * y + 2 * quadric[base + 2] * x * z + 2 * quadric[base + 3] * x
                    + quadric[base + 4] * y * y + 2 * quadric[base + 5] * y * z + 2 * quadric[base + 6] * y
                    + quadric[base + 7] * z * z + 2 * quadric[base + 8] * z + quadric[base + 9];
        }
        return Math.max(cost, 0);
    }

    /**
     * Scores only three candidate points: a, b and their midpoint. The comparison is strict, so at
     * equal cost the earlier candidate wins and a's position is preferred over b's.
     */
    private static void enqueueCollapse(PriorityQueue<double[]> heap, double[] quadric, double[] verts, int[] version, int a, int b) {
        double bestCost = Double.MAX_VALUE;
        double px = 0;
        double py = 0;
        double pz = 0;
        for (int candidate = 0; candidate < 3; candidate++) {
            double x;
            double y;
            double z;
            if (candidate == 0) {
                x = verts[a * 3];
                y = verts[a * 3 + 1];
                z = verts[a * 3 + 2];
            } else if (candidate == 1) {
                x = verts[b * 3];
                y = verts[b * 3 + 1];
                z = verts[b * 3 + 2];
            } else {
                x = (verts[a * 3] + verts[b * 3]) / 2;
                y = (verts[a * 3 + 1] + verts[b * 3 + 1]) / 2;
                z = (verts[a * 3 + 2] + verts[b * 3 + 2]) / 2;
            }
            double cost = quadricCost(quadric, a, b, x, y, z);
            if (cost < bestCost) {
                bestCost = cost;
                px = x;
                py = y;
                pz = z;
            }
        }
        heap.add(new double[]{bestCost, a, b, version[a], version[b], px, py, pz});
    }

    /** True when moving vertex a to target folds any surviving face that does not touch b. */
    private static boolean causesFlip(int a, int b, double[] target, int[][] vertexFaces, int[] faceCount,
                                      int[] uniqueOf, boolean[] faceAlive, double[] verts, double[] faceNormal) {
        // verts is moved to the target in place and restored before returning, so the restore
        // below must run on every path.
        double ax = verts[a * 3];
        double ay = verts[a * 3 + 1];
        double az = verts[a * 3 + 2];
        verts[a * 3] = target[0];
        verts[a * 3 + 1] = target[1];
        verts[a * 3 + 2] = target[2];
        boolean flip = false;
        for (int i = 0; i < faceCount[a] && !flip; i++) {
            int face = vertexFaces[a][i];
            if (!faceAlive[face]) {
                continue;
            }
            int pa = uniqueOf[face * 3];
            int pb = uniqueOf[face * 3 + 1];
            int pc = uniqueOf[face * 3 + 2];
            if (pa == b || pb == b || pc == b) {
                continue; // face shared with b; it degenerates with the collapse
            }
            double[] normal = faceNormal(verts, pa, pb, pc);
            // A face counts as folded when its area collapses to zero or its new unit normal is
            // more than about 72.5 degrees from its stored one (cosine below 0.30).
            if (normal == null || normal[0] * faceNormal[face * 3] + normal[1] * faceNormal[face * 3 + 1]
                    + normal[2] * faceNormal[face * 3 + 2] < 0.30) {
                flip = true;
            }
        }
        verts[a * 3] = ax;
        verts[a * 3 + 1] = ay;
        verts[a * 3 + 2] = az;
        return flip;
    }
}
