package org.example.cloth;

import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector3f;

/**
 * Cloth colliders (capsules and boxes) defined in <b>bone space</b> and
 * transformed to world space every frame from the rig pose, so they follow
 * the animation.
 * <p>
 * All collider data lives in flat {@code float[]} arrays; the collision loop
 * works on primitives and allocates no {@code Vector3f} objects.
 */
public final class ClothColliders {

    public static final int MAX_COLLIDERS = 56;

    // Step length of the guided push-out in resolvePointIterated.
    static final float STEP = 0.015f;
    // Default number of guided push-out steps.
    static final int ITERATIONS = 4;

    static final int TYPE_CAPSULE = 0;
    static final int TYPE_BOX = 1;

    int count;
    final int[] types = new int[MAX_COLLIDERS];
    final int[] bodies = new int[MAX_COLLIDERS];
    /**
     * Local shape data per collider: capsule endpoints
     * {@code ax,ay,az, bx,by,bz} or box center {@code cx,cy,cz} and
     * half-extents {@code hx,hy,hz}, followed by the radius.
     */
    final float[] shapes = new float[MAX_COLLIDERS * 7];

    /**
     * World-space collider state of the previous and the current frame, 12
     * floats per collider: capsules store both endpoints, boxes store the
     * center followed by the three rotation columns.
     */
    final float[] prevPositions = new float[MAX_COLLIDERS * 12];
    final float[] positions = new float[MAX_COLLIDERS * 12];
    /**
     * Colliders interpolated between the previous and the current frame,
     * same layout as {@link #positions}. Computed in {@link #computeBounds}.
     */
    final float[] interpPositions = new float[MAX_COLLIDERS * 12];
    /**
     * Bounding sphere per interpolated collider: {@code cx,cy,cz, radius}.
     */
    final float[] bounds = new float[MAX_COLLIDERS * 4];
    /** Radius per collider; for boxes a rounding margin around the box. */
    final float[] radii = new float[MAX_COLLIDERS];
    /** Box: hx,hy,hz. */
    final float[] halfExtents = new float[MAX_COLLIDERS * 3];
    /** Slack depth behind the outer +Z face, boxes only. */
    final float[] offsets = new float[MAX_COLLIDERS];

    // Selection result of the most recent resetActive/selectInBox call; sized
    // to capacity so they do not allocate per sample.
    private final int[] activeIndices = new int[MAX_COLLIDERS];
    private int activeCount;

    private boolean dirty = true;

    // scratch
    private final Vector3f scratchA = new Vector3f();
    private final Vector3f scratchB = new Vector3f();

    public ClothColliders addCapsule(int body, float ax, float ay, float az,
                                     float bx, float by, float bz, float radius) {
        int index = allocateCollider(TYPE_CAPSULE, body);
        float[] shapes = this.shapes;
        int shapeIndex = index * 7;
        shapes[shapeIndex]     = ax;
        shapes[shapeIndex + 1] = ay;
        shapes[shapeIndex + 2] = az;
        shapes[shapeIndex + 3] = bx;
        shapes[shapeIndex + 4] = by;
        shapes[shapeIndex + 5] = bz;
        shapes[shapeIndex + 6] = radius;
        radii[index] = radius;
        return this;
    }

    public ClothColliders addBox(int body, float cx, float cy, float cz,
                                 float hx, float hy, float hz, float radius) {
        int index = allocateCollider(TYPE_BOX, body);
        float[] shapes = this.shapes;
        int shapeIndex = index * 7;
        shapes[shapeIndex]     = cx;
        shapes[shapeIndex + 1] = cy;
        shapes[shapeIndex + 2] = cz;
        shapes[shapeIndex + 3] = hx;
        shapes[shapeIndex + 4] = hy;
        shapes[shapeIndex + 5] = hz;
        shapes[shapeIndex + 6] = radius;
        radii[index] = radius;
        halfExtents[index * 3]     = hx;
        halfExtents[index * 3 + 1] = hy;
        halfExtents[index * 3 + 2] = hz;
        return this;
    }

    /**
     * Sets the slack band of the most recently added collider if it is a box:
     * points inside the box footprint that lie behind its outer face at local
     * {@code z = +halfZ}, up to {@code offset} beyond the opposite face, are
     * pushed out through that outer face. At {@code offset = 0} it is a plain
     * box. No effect on capsules.
     */
    public ClothColliders setOffset(float offset) {
        // Applies only to the last added collider; after addBoxPair it affects just the second,
        // mirrored box.
        if (count > 0 && types[count - 1] == TYPE_BOX) offsets[count - 1] = offset;
        return this;
    }

    /** Deep copy of the collider definitions (not of the per-frame state). */
    public ClothColliders copy() {
        // The new instance starts with dirty set, so its first updateTransforms snaps prev to
        // current.
        ClothColliders copy = new ClothColliders();
        copy.count = count;
        System.arraycopy(types, 0, copy.types, 0, MAX_COLLIDERS);
        System.arraycopy(bodies, 0, copy.bodies, 0, MAX_COLLIDERS);
        System.arraycopy(shapes, 0, copy.shapes, 0, shapes.length);
        System.arraycopy(radii, 0, copy.radii, 0, MAX_COLLIDERS);
        System.arraycopy(halfExtents, 0, copy.halfExtents, 0, halfExtents.length);
        System.arraycopy(offsets, 0, copy.offsets, 0, MAX_COLLIDERS);
        return copy;
    }

    /**
     * Adds a box collider covering the given rig box in bone space: each
     * half-size axis is rotated by the box orientation and the absolute
     * projections are summed, giving a conservative axis-aligned extent.
     */
    public ClothColliders addBone(Rig.Box box, float margin) {
        Quaternionfc rotation = box.rotationQuat;
        float halfX = box.size.x() * 0.5f;
        float halfY = box.size.y() * 0.5f;
        float halfZ = box.size.z() * 0.5f;
        float extentX = 0f;
        float extentY = 0f;
        float extentZ = 0f;
        // Example: a 90° turn about Y with halfX 0.2 and halfZ 0.1 gives extentX 0.1 and extentZ
        // 0.2. The resulting box is axis-aligned, so the rotation itself is not kept.
        for (int axis = 0; axis < 3; axis++) {
            rotation.transform(scratchA.set(
                    axis == 0 ? halfX : 0f,
                    axis == 1 ? halfY : 0f,
                    axis == 2 ? halfZ : 0f));
            extentX += Math.abs(scratchA.x);
            extentY += Math.abs(scratchA.y);
            extentZ += Math.abs(scratchA.z);
        }
        return addBox(box.boneIndex, box.offset.x(), box.offset.y(), box.offset.z(),
                extentX, extentY, extentZ, margin);
    }

    public ClothColliders addCapsulePair(int bodyA, int bodyB, float ax, float ay, float az,
                                         float bx, float by, float bz, float radius) {
        // The second capsule mirrors the first across the bone-space X axis, by negating only the
        // X coordinates.
        return addCapsule(bodyA, ax, ay, az, bx, by, bz, radius)
                .addCapsule(bodyB, -ax, ay, az, -bx, by, bz, radius);
    }

    public ClothColliders addBoxPair(int bodyA, int bodyB, float cx, float cy, float cz,
                                     float hx, float hy, float hz, float radius) {
        return addBox(bodyA, cx, cy, cz, hx, hy, hz, radius)
                .addBox(bodyB, -cx, cy, cz, hx, hy, hz, radius);
    }

    private int allocateCollider(int type, int body) {
        // The default humanoid set uses 30 of the 56 slots.
        if (count >= MAX_COLLIDERS) {
            throw new IllegalStateException("too many cloth colliders");
        }
        types[count] = type;
        bodies[count] = body;
        return count++;
    }

    public int getCount() {
        return count;
    }

    /**
     * Marks the collider set as changed: the next update does not
     * interpolate against the outdated previous frame.
     */
    public void invalidate() {
        dirty = true;
    }

    /**
     * Transforms the colliders to world space with the world rotation and
     * position of their bone. The current state is first kept as the
     * previous one for interpolation in {@link #blendPositions} and
     * {@link #computeBounds}.
     */
    public void updateTransforms(RigPose pose) {
        for (int index = 0; index < count; index++) {
            int positionIndex = index * 12;
            int shapeIndex = index * 7;
            // The previous state must be saved before this collider's slot is overwritten below.
            System.arraycopy(positions, positionIndex, prevPositions, positionIndex, 12);

            // bodies[index] must be a valid index into both pose arrays.
            Quaternionf rotation = pose.worldRotations[bodies[index]];
            Vector3f translation = pose.worldPositions[bodies[index]];
            float[] pos = positions;
            if (types[index] == TYPE_CAPSULE) {
                rotation.transform(scratchA.set(shapes[shapeIndex], shapes[shapeIndex + 1], shapes[shapeIndex + 2])).add(translation);
                rotation.transform(scratchB.set(shapes[shapeIndex + 3], shapes[shapeIndex + 4], shapes[shapeIndex + 5])).add(translation);
                pos[positionIndex] = scratchA.x; pos[positionIndex + 1] = scratchA.y; pos[positionIndex + 2] = scratchA.z;
                pos[positionIndex + 3] = scratchB.x; pos[positionIndex + 4] = scratchB.y; pos[positionIndex + 5] = scratchB.z;
            } else {
                rotation.transform(scratchA.set(shapes[shapeIndex], shapes[shapeIndex + 1], shapes[shapeIndex + 2])).add(translation);
                pos[positionIndex] = scratchA.x; pos[positionIndex + 1] = scratchA.y; pos[positionIndex + 2] = scratchA.z;
                for (int axis = 0; axis < 3; axis++) {
                    // Stores the rotated unit axes, i.e. the rotation matrix columns, which
                    // signedDistance uses to go to and from box space.
                    rotation.transform(scratchB.set(axis == 0 ? 1f : 0f, axis == 1 ? 1f : 0f, axis == 2 ? 1f : 0f));
                    pos[positionIndex + 3 + axis * 3] = scratchB.x;
                    pos[positionIndex + 4 + axis * 3] = scratchB.y;
                    pos[positionIndex + 5 + axis * 3] = scratchB.z;
                }
            }
        }
        // On the first update, or after invalidate, prev is snapped to current so interpolation
        // does not start from the zero-filled or stale state.
        if (dirty) {
            System.arraycopy(positions, 0, prevPositions, 0, count * 12);
            dirty = false;
        }
    }

    /** {@code prev = lerp(prev, cur, t)}. */
    void blendPositions(float t) {
        int n = count * 12;
        for (int i = 0; i < n; i++) {
            // Overwrites prevPositions in place; t = 1 makes it equal to the current frame.
            prevPositions[i] += (positions[i] - prevPositions[i]) * t;
        }
    }

    /**
     * Interpolates all colliders to {@code t} between the previous and the
     * current frame, renormalizes the box axes and computes a bounding
     * sphere per collider.
     */
    void computeBounds(float t) {
        float[] prev = prevPositions, pos = positions;
        float[] interp = interpPositions, bnd = bounds;
        for (int i = 0; i < count; i++) {
            int base = i * 12;
            // Lerp all 12 floats (endpoints, or center and rotation columns).
            for (int k = 0; k < 12; k++) {
                // Lerped rotation columns are no longer unit length, which is why the box branch
                // below renormalizes them; only their length is restored.
                interp[base + k] = prev[base + k] + (pos[base + k] - prev[base + k]) * t;
            }
            int bb = i * 4;
            if (types[i] == TYPE_CAPSULE) {
                float dx = interp[base + 3] - interp[base];
                float dy = interp[base + 4] - interp[base + 1];
                float dz = interp[base + 5] - interp[base + 2];
                bnd[bb]     = interp[base] + dx * 0.5f;
                bnd[bb + 1] = interp[base + 1] + dy * 0.5f;
                bnd[bb + 2] = interp[base + 2] + dz * 0.5f;
                // Half the segment length plus the radius, e.g. a braid capsule of length 0.13 and
                // radius 0.05 gives 0.065 + 0.05 = 0.115.
                bnd[bb + 3] = (float) Math.sqrt(dx * dx + dy * dy + dz * dz) * 0.5f + radii[i];
            } else {
                // Renormalize the lerped rotation columns; fall back to the
                // unit axis if a column degenerates.
                for (int k = 0; k < 3; k++) {
                    // The fallback keeps the column finite when prev and current point in opposite
                    // directions and the lerp cancels to zero.
                    int e = base + 3 + k * 3;
                    float cx = interp[e], cy = interp[e + 1], cz = interp[e + 2];
                    float len = (float) Math.sqrt(cx * cx + cy * cy + cz * cz);
                    if (len > 1e-9f) {
                        interp[e] = cx / len; interp[e + 1] = cy / len; interp[e + 2] = cz / len;
                    } else {
                        interp[e] = k == 0 ? 1f : 0f;
                        interp[e + 1] = k == 1 ? 1f : 0f;
                        interp[e + 2] = k == 2 ? 1f : 0f;
                    }
                }
                // Bounding sphere including the slack band along local Z.
                float hx = halfExtents[i * 3], hy = halfExtents[i * 3 + 1], hz = halfExtents[i * 3 + 2];
                bnd[bb]     = interp[base];
                bnd[bb + 1] = interp[base + 1];
                bnd[bb + 2] = interp[base + 2];
                // The half-diagonal uses hz + offset so the sphere around the box center also
                // covers the slack band. Example, front chest box at scale 1: sqrt(0.25² + 0.22² +
                // 0.45²) + 0.03 ≈ 0.59.
                bnd[bb + 3] = (float) Math.sqrt(hx * hx + hy * hy + (hz + offsets[i]) * (hz + offsets[i])) + radii[i];
            }
        }
    }

    /** Marks every collider active. */
    void resetActive() {
        // Must run after any change in count, since activeIndices is not updated by the add
        // methods.
        for (int index = 0; index < count; index++) activeIndices[index] = index;
        activeCount = count;
    }

    /** Keeps only the colliders whose bounding sphere reaches into the box. */
    void selectInBox(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        int n = 0;
        float[] bnd = bounds;
        for (int i = 0; i < count; i++) {
            int bb = i * 4;
            float ex = bnd[bb], ey = bnd[bb + 1], ez = bnd[bb + 2], rad = bnd[bb + 3];
            // Per-axis distance from the sphere center to the box, zero when the center lies
            // within that slab. The squared test below avoids a sqrt.
            float dx = Math.max(0f, Math.max(minX - ex, ex - maxX));
            float dy = Math.max(0f, Math.max(minY - ey, ey - maxY));
            float dz = Math.max(0f, Math.max(minZ - ez, ez - maxZ));
            // Only the bounds from the most recent computeBounds are used, so call that first.
            if (dx * dx + dy * dy + dz * dz <= rad * rad) activeIndices[n++] = i;
        }
        activeCount = n;
    }

    // ---------------- SDF per collider (returns distance, push normal) ----------------

    private float probeX, probeY, probeZ;
    private float normalX, normalY, normalZ;
    // Sum of the bounding-sphere centers of the colliders hit in a resolution run:
    private float sumX, sumY, sumZ;

    /**
     * Signed distance of the current probe to the interpolated collider;
     * also stores the push-out direction in {@link #normalX} and friends.
     */
    private float signedDistance(int index) {
        float[] pos = interpPositions;
        int base = index * 12;
        if (types[index] == TYPE_CAPSULE) {
            float ax = pos[base], ay = pos[base + 1], az = pos[base + 2];
            float bx = pos[base + 3] - ax, by = pos[base + 4] - ay, bz = pos[base + 5] - az;
            float lenSq = bx * bx + by * by + bz * bz;
            // A zero-length capsule degenerates to a sphere around endpoint a.
            float pr = lenSq > 1e-12f
                    ? ((probeX - ax) * bx + (probeY - ay) * by + (probeZ - az) * bz) / lenSq : 0f;
            // Clamps the projection to the segment so the ends behave as hemispheres.
            pr = pr < 0f ? 0f : Math.min(pr, 1f);
            float cx = probeX - ax - bx * pr, cy = probeY - ay - by * pr, cz = probeZ - az - bz * pr;
            float dist = (float) Math.sqrt(cx * cx + cy * cy + cz * cz);
            if (dist < 1e-6f) {
                // Probe on the axis: push horizontally, perpendicular to the axis.
                float nx = by, ny = -bx, nz = 0f;
                // (by, -bx, 0) is perpendicular to the axis. When the axis has no X/Y component,
                // world +X is used instead.
                if (nx * nx + ny * ny < 1e-12f) { nx = 1f; ny = 0f; }
                float nLen = (float) Math.sqrt(nx * nx + ny * ny);
                normalX = nx / nLen; normalY = ny / nLen; normalZ = 0f;
            } else {
                normalX = cx / dist; normalY = cy / dist; normalZ = cz / dist;
            }
            return dist - radii[index];
        }
        // Dot products with the stored columns apply the transposed rotation. This maps world to
        // local only because computeBounds renormalized the columns.
        float lx = probeX - pos[base], ly = probeY - pos[base + 1], lz = probeZ - pos[base + 2];
        // To the box's local system using the stored rotation columns.
        float qx = lx * pos[base + 3] + ly * pos[base + 4] + lz * pos[base + 5];
        float qy = lx * pos[base + 6] + ly * pos[base + 7] + lz * pos[base + 8];
        float qz = lx * pos[base + 9] + ly * pos[base + 10] + lz * pos[base + 11];
        float dx = Math.abs(qx) - halfExtents[index * 3];
        float dy = Math.abs(qy) - halfExtents[index * 3 + 1];
        float dz = Math.abs(qz) - halfExtents[index * 3 + 2];
        float ox = Math.max(dx, 0f), oy = Math.max(dy, 0f), oz = Math.max(dz, 0f);
        float outside = ox * ox + oy * oy + oz * oz;
        // Slack band example: the front chest box (hz 0.10, offset 0.35) sends every probe with
        // local qz in (-0.45, 0.10) inside its footprint out through +Z, even one nearer the -Z
        // face. This branch is checked before the ordinary inside/outside test.
        float slack = offsets[index];

        // Slack band: inside the box footprint and between the far side
        // (extended by the slack) and the outer face at local z = +halfZ,
        // the probe is pushed out through that outer face along local +Z.
        if (slack > 0f && dx < 0f && dy < 0f && qz < halfExtents[index * 3 + 2]
                && qz > -halfExtents[index * 3 + 2] - slack) {
            normalX = pos[base + 9]; normalY = pos[base + 10]; normalZ = pos[base + 11];
            // Negative while the probe is behind the outer face, so the push is always along local
            // +Z, never back through the far side.
            return qz - halfExtents[index * 3 + 2] - radii[index];
        }
        float dist;
        // Outside: the clamped per-axis excess gives the Euclidean distance, and copySign restores
        // the side. Inside: dist is the largest (least negative) of dx, dy, dz, i.e. the nearest
        // face, with ties going to X, then Y.
        if (outside > 1e-12f) {
            dist = (float) Math.sqrt(outside);
            qx = Math.copySign(ox, qx) / dist;
            qy = Math.copySign(oy, qy) / dist;
            qz = Math.copySign(oz, qz) / dist;
        } else if (dx >= dy && dx >= dz) {
            // Inside the box: leave through the nearest face.
            qx = Math.copySign(1f, qx); qy = qz = 0f; dist = dx;
        } else if (dy >= dz) {
            qy = Math.copySign(1f, qy); qx = qz = 0f; dist = dy;
        } else {
            qz = Math.copySign(1f, qz); qx = qy = 0f; dist = dz;
        }
        // Rotates the local push direction back to world space with the same columns.
        normalX = pos[base + 3] * qx + pos[base + 6] * qy + pos[base + 9] * qz;
        normalY = pos[base + 4] * qx + pos[base + 7] * qy + pos[base + 10] * qz;
        normalZ = pos[base + 5] * qx + pos[base + 8] * qy + pos[base + 11] * qz;
        return dist - radii[index];
    }

    /** Whether the probe lies closer than {@code margin} to any active collider. */
    private boolean hasContact(float margin) {
        float[] bnd = bounds;
        for (int s = 0; s < activeCount; s++) {
            int i = activeIndices[s];
            int bb = i * 4;
            float dx = probeX - bnd[bb];
            float dy = probeY - bnd[bb + 1];
            float dz = probeZ - bnd[bb + 2];
            // Same broad phase as resolveContacts, so both agree on which colliders can touch the
            // probe.
            float r = bnd[bb + 3] + margin;
            if (dx * dx + dy * dy + dz * dz >= r * r) continue;
            if (signedDistance(i) < margin) return true;
        }
        return false;
    }

    /**
     * Pushes the probe out of all active contacts and sums the bounding-sphere
     * centers of the hit colliders. Broad phase via the bounding sphere
     * enlarged by {@code margin}.
     */
    private int resolveContacts(float margin) {
        int hits = 0;
        float[] bnd = bounds;
        sumX = sumY = sumZ = 0f;
        for (int s = 0; s < activeCount; s++) {
            int i = activeIndices[s];
            int bb = i * 4;
            float dx = probeX - bnd[bb];
            float dy = probeY - bnd[bb + 1];
            float dz = probeZ - bnd[bb + 2];
            // The sphere is enlarged by margin because a contact counts while the distance is
            // below margin, not below zero.
            float r = bnd[bb + 3] + margin;
            if (dx * dx + dy * dy + dz * dz >= r * r) continue;
            float d = signedDistance(i);
            if (d >= margin) continue;
            // With an exact distance this leaves the probe exactly margin away along the normal,
            // e.g. d = -0.01, margin 0.02 gives push 0.03. Colliders later in the list see the
            // already moved probe.
            float push = (margin - d);
            probeX += normalX * push;
            probeY += normalY * push;
            probeZ += normalZ * push;
            // Accumulates bounding-sphere centers, not contact points. resolvePointIterated
            // divides by hits to get the centroid.
            sumX += bnd[bb]; sumY += bnd[bb + 1]; sumZ += bnd[bb + 2];
            hits++;
        }
        return hits;
    }

    /**
     * Pushes the point at {@code offset} out of the active colliders. While it
     * is still in contact, it is then moved in fixed steps away from the
     * centroid of the hit colliders. Returns {@code true} when the first pass
     * found a contact.
     */
    public boolean resolvePoint(float[] point, int offset, float margin) {
        return resolvePointIterated(point, offset, margin, ITERATIONS);
    }

    boolean resolvePointIterated(float[] point, int offset, float margin, int iterations) {
        // The probe and the normal live in instance fields, so calls on one instance must not
        // overlap.
        probeX = point[offset];
        probeY = point[offset + 1];
        probeZ = point[offset + 2];

        int hits = resolveContacts(margin);
        // Reports only whether the first resolution pass hit something; the guided steps do not
        // change the result.
        boolean found = hits > 0;
        int guides = iterations > ITERATIONS ? 3 : 1;
        // Runs 3 guided passes when iterations exceeds ITERATIONS, otherwise 1, so resolvePoint (4
        // iterations) gets a single pass. Each pass first re-resolves the contacts to get a fresh
        // centroid, then steps outward.
        for (int g = 0; g < guides && hits > 0 && hasContact(margin * 0.5f); hits = resolveContacts(margin), g++) {
            hits = resolveContacts(margin);
            if (hits == 0 || !hasContact(margin * 0.5f)) break;
            float dx = probeX - sumX / hits;
            float dy = probeY - sumY / hits;
            float dz = probeZ - sumZ / hits;
            float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            // The probe sits on the centroid of the hit colliders, so there is no direction away
            // from it; world +Y is used instead.
            if (len < 1e-6f) { dx = 0f; dy = 1f; dz = 0f; len = 1f; }
            dx /= len; dy /= len; dz /= len;
            // Steps stop once no active collider is closer than half the margin. A pass moves the
            // probe at most iterations * STEP, e.g. 4 * 0.015 = 0.06.
            for (int i = 0; i < iterations && hasContact(margin * 0.5f); i++) {
                probeX += dx * STEP;
                probeY += dy * STEP;
                probeZ += dz * STEP;
            }
        }
        point[offset] = probeX;
        point[offset + 1] = probeY;
        point[offset + 2] = probeZ;
        return found;
    }

    // ---------------- penetration depth ----------------

    /** Index of the collider winning in the most recent {@link #distanceAt} call. */
    int lastIndex = -1;

    /**
     * Largest penetration depth of the point over all colliders of the current
     * frame, radius included (positive = inside). The winning collider is
     * stored in {@link #lastIndex}.
     */
    public float distanceAt(float x, float y, float z) {
        // Uses the current frame rather than the interpolated state and ignores the slack offsets
        // and the active selection. With no colliders it returns -Float.MAX_VALUE and leaves
        // lastIndex unchanged.
        float best = -Float.MAX_VALUE;
        float[] pos = positions;
        for (int i = 0; i < count; i++) {
            int base = i * 12;
            float d;
            float radius = radii[i];
            if (types[i] == TYPE_CAPSULE) {
                float ax = pos[base], ay = pos[base + 1], az = pos[base + 2];
                float bx = pos[base + 3] - ax, by = pos[base + 4] - ay, bz = pos[base + 5] - az;
                float lenSq = bx * bx + by * by + bz * bz;
                float pr = lenSq > 1e-12f ? ((x - ax) * bx + (y - ay) * by + (z - az) * bz) / lenSq : 0f;
                pr = pr < 0f ? 0f : Math.min(pr, 1f);
                float cx = x - ax - bx * pr, cy = y - ay - by * pr, cz = z - az - bz * pr;
                d = radius - (float) Math.sqrt(cx * cx + cy * cy + cz * cz);
            } else {
                float lx = x - pos[base], ly = y - pos[base + 1], lz = z - pos[base + 2];
                float hx = halfExtents[i * 3], hy = halfExtents[i * 3 + 1], hz = halfExtents[i * 3 + 2];
                float qx = lx * pos[base + 3] + ly * pos[base + 4] + lz * pos[base + 5];
                float qy = lx * pos[base + 6] + ly * pos[base + 7] + lz * pos[base + 8];
                float qz = lx * pos[base + 9] + ly * pos[base + 10] + lz * pos[base + 11];
                float dx = Math.abs(qx) - hx, dy = Math.abs(qy) - hy, dz = Math.abs(qz) - hz;
                float ox = Math.max(dx, 0f), oy = Math.max(dy, 0f), oz = Math.max(dz, 0f);
                // Box distance: the outside length plus the (non-positive) inside term;
                // subtracting from radius turns it into a penetration depth.
                d = radius - ((float) Math.sqrt(ox * ox + oy * oy + oz * oz)
                        + Math.min(Math.max(dx, Math.max(dy, dz)), 0f));
            }
            if (d > best) {
                best = d;
                lastIndex = i;
            }
        }
        return best;
    }

    // ---------------- default set: rough humanoid body model ----------------

    /** Default collider set at scale 1. */
    public static ClothColliders createDefault() {
        return createHumanoid(1f);
    }

    /**
     * Rough humanoid colliders in bone space. The widths of the torso,
     * pelvis, clavicle and upper limb colliders scale with {@code offset}
     * (at least 0.5).
     */
    public static ClothColliders createHumanoid(float offset) {
        ClothColliders c = new ClothColliders();
        float cr = 0.015f; // clearance radius between cloth and body
        // The floor of 0.5 keeps the scaled widths from collapsing at small or negative values.
        float off = Math.max(0.5f, offset);

        // Torso: chest box.
        c.addBox(PlayerRig.BONE_CHEST, 0f, 0.10f, -0.02f, 0.31f * off, 0.24f, 0.21f * off, cr);
        // Front chest box with a slack band behind its outer +Z face.
        c.addBox(PlayerRig.BONE_CHEST, 0f, 0.12f, 0.28f, 0.25f * off, 0.22f, 0.10f * off, 0.03f)
                .setOffset(0.35f);

        // Throat below the chin.
        c.addBox(PlayerRig.BONE_CHEST, 0f, 0.30f, 0.36f, 0.20f * off, 0.04f, 0.05f * off, 0.02f)
                .setOffset(0.45f);

        // Front plate over the belly.
        c.addBox(PlayerRig.BONE_CHEST, 0f, -0.13f, 0.32f, 0.22f * off, 0.07f, 0.07f * off, 0.03f)
                .setOffset(0.40f);

        // Spine.
        c.addBox(PlayerRig.BONE_SPINE, 0f, 0.08f, 0f, 0.16f * off, 0.10f, 0.12f * off, cr);
        // Pelvis.
        c.addBox(PlayerRig.BONE_PELVIS, 0f, 0.04f, 0f, 0.23f * off, 0.11f, 0.15f * off, cr);

        // Hip flange on one side of the pelvis (single box, not mirrored).
        c.addBox(PlayerRig.BONE_PELVIS, 0.25f, -0.02f, 0.05f, 0.05f * off, 0.075f, 0.085f * off, cr);

        // Clavicles (left + right).
        c.addBoxPair(PlayerRig.BONE_CLAV_L, PlayerRig.BONE_CLAV_R,
                -0.20f, 0.03f, 0f, 0.17f * off, 0.135f, 0.19f * off, cr);

        // Neck.
        c.addBox(PlayerRig.BONE_NECK, 0f, 0.04f, 0.01f, 0.08f, 0.06f, 0.08f, 0.015f);

        // Head.
        c.addBox(PlayerRig.BONE_HEAD, 0f, 0.15f, 0f, 0.21f, 0.17f, 0.17f, cr);

        // Braids: capsules hanging along bone -Y.
        c.addCapsule(PlayerRig.BONES_BRAID[0], 0f, 0f, 0f, 0f, -0.13f, 0f, 0.05f);
        c.addCapsule(PlayerRig.BONES_BRAID[1], 0f, 0f, 0f, 0f, -0.13f, 0f, 0.05f);
        c.addCapsule(PlayerRig.BONES_BRAID[2], 0f, 0f, 0f, 0f, -0.15f, 0f, 0.055f);

        // Thighs: capsule pair along the leg plus flat boxes on the inner side.
        c.addCapsulePair(PlayerRig.BONE_THIGH_L, PlayerRig.BONE_THIGH_R,
                0f, 0.04f, 0f, 0f, -0.44f, 0f, 0.13f);
        c.addBoxPair(PlayerRig.BONE_THIGH_L, PlayerRig.BONE_THIGH_R,
                -0.08f, -0.08f, -0.02f, 0.035f, 0.13f, 0.14f, cr);

        // Shins.
        c.addCapsulePair(PlayerRig.BONE_SHIN_L, PlayerRig.BONE_SHIN_R,
                0f, 0.02f, 0f, 0f, -0.42f, 0f, 0.13f);

        // Feet.
        c.addBoxPair(PlayerRig.BONE_FOOT_L, PlayerRig.BONE_FOOT_R,
                0f, -0.03f, -0.02f, 0.11f, 0.055f, 0.19f, cr);

        // Toes.
        c.addBoxPair(PlayerRig.BONE_TOE_L, PlayerRig.BONE_TOE_R,
                0f, 0.095f, -0.09f, 0.10f, 0.06f, 0.08f, cr);

        // Arms, forearms and hands.
        c.addCapsulePair(PlayerRig.BONE_ARM_L, PlayerRig.BONE_ARM_R,
                0f, 0f, 0f, 0f, -0.30f, 0f, 0.10f * off);
        c.addCapsulePair(PlayerRig.BONE_FOREARM_L, PlayerRig.BONE_FOREARM_R,
                0f, 0f, 0f, 0f, -0.33f, 0f, 0.10f * off);
        c.addCapsulePair(PlayerRig.BONE_HAND_L, PlayerRig.BONE_HAND_R,
                0f, 0f, 0f, 0f, -0.10f, 0f, 0.085f);
        return c;
    }

}
