package org.example.cloth;

import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Mutable per-instance pose: one local rotation and world transform per bone, plus the overall root
 * transform (the parent of every top-level bone). Bones are stored in topological order (the
 * parent of a bone always has a smaller index), so {@link #updateAll} is a single forward pass.
 * After changing bones, call {@link #updateBone} on the dependent bones or propagate further down
 * with {@link #updateSubtree}.
 */
public final class RigPose {

    public final Rig rig;
    public final int boneCount;
    /** Parent index per bone, -1 for roots. */
    public final int[] parents;

    /** Local (parent-relative) transform per bone. Roots are relative to {@link #rootPosition}. */
    public final Vector3f[] localPositions;
    public final Quaternionf[] localRotations;
    /** World-space transform per bone. */
    public final Vector3f[] worldPositions;
    public final Quaternionf[] worldRotations;

    /** Root transform in world space; root bones take this as their parent. */
    public final Vector3f rootPosition = new Vector3f();
    public final Quaternionf rootRotation = new Quaternionf();

    /** The same arrays and rig under the names the solvers and checks use. */
    public final Vector3f[] localTranslations;
    public final Vector3f[] modelPositions;
    public final Quaternionf[] modelRotations;
    public final Rig definition;

    /** Active state of each variant, indexed like {@link Rig#variants}. */
    public final boolean[] variantActive;

    private final boolean[] visited; // scratch for updateSubtree
    private final Quaternionf tmpRotation = new Quaternionf();
    private final Vector3f tmpVector = new Vector3f();

    public RigPose(Rig rig) {
        this.rig = rig;
        boneCount = rig.bones.length;
        parents = new int[boneCount];
        localPositions = new Vector3f[boneCount];
        localRotations = new Quaternionf[boneCount];
        worldPositions = new Vector3f[boneCount];
        worldRotations = new Quaternionf[boneCount];
        for (int i = 0; i < boneCount; i++) {
            parents[i] = rig.bones[i].parentIndex;
            localPositions[i] = new Vector3f();
            localRotations[i] = new Quaternionf();
            worldPositions[i] = new Vector3f();
            worldRotations[i] = new Quaternionf();
        }
        localTranslations = localPositions;
        modelPositions = worldPositions;
        modelRotations = worldRotations;
        definition = rig;
        variantActive = new boolean[rig.variants.length];
        visited = new boolean[boneCount];
        // Locals must hold the rest pose before updateAll, which builds world transforms from
        // them.
        resetToRest();
        updateAll();
    }

    /** Returns every bone to the rest-pose local transform. */
    public void resetToRest() {
        for (int i = 0; i < boneCount; i++) {
            resetBoneToRest(i);
        }
    }

    public void resetBoneToRest(int bone) {
        localRotations[bone].set(rig.bones[bone].rotation);
        localPositions[bone].set(rig.bones[bone].position);
    }

    /** Recomputes all world transforms from the local ones (parents precede children). */
    public void updateAll() {
        for (int i = 0; i < boneCount; i++) {
            updateBone(i);
        }
    }

    /** Recomputes one bone's world transform from its parent's world transform and its local part. */
    public void updateBone(int i) {
        // Needs the parent's world transform to be current already; updateAll gets this from the
        // topological order.
        int parent = parents[i];
        Quaternionf parentRotation = parent < 0 ? rootRotation : worldRotations[parent];
        Vector3f parentPosition = parent < 0 ? rootPosition : worldPositions[parent];
        // Uses only the parent's rotation, not this bone's, so the position and rotation lines can
        // run in either order.
        parentRotation.transform(localPositions[i], worldPositions[i]).add(parentPosition);
        parentRotation.mul(localRotations[i], worldRotations[i]);
    }

    /**
     * Recomputes world transforms of all bones within the subtree rooted at {@code bone}, assuming
     * nothing outside it has changed since it was last consistent.
     */
    public void updateSubtree(int bone) {
        updateBone(bone);
        visited[bone] = true;
        // A forward scan is enough because every descendant has a larger index than its ancestors.
        // The scan also overwrites any stale mark in the range before reading it.
        for (int i = bone + 1; i < boneCount; i++) {
            int parent = parents[i];
            // A bone is marked only when its parent was marked, so bones outside the subtree are
            // skipped even when they come later.
            visited[i] = parent >= 0 && visited[parent];
            if (visited[i]) {
                updateBone(i);
            }
        }
        // Reset any visited marks we touched so the scratch buffer stays clean.
        for (int i = bone; i < boneCount; i++) {
            visited[i] = false;
        }
    }

    /** Sets the world rotation of {@code bone}, deriving its local rotation. */
    public void setBoneRotation(int bone, Quaternionfc worldRotation) {
        int parent = parents[bone];
        Quaternionf parentRotation = parent < 0 ? rootRotation : worldRotations[parent];
        // Local = conjugate(parent) * world. The conjugate serves as the inverse only while the
        // parent rotation is unit length. Normalizing limits drift from repeated round trips.
        parentRotation.conjugate(tmpRotation)
            .mul(worldRotation, localRotations[bone])
            .normalize();
        // The world rotation is stored directly, but descendants still hold the old one until
        // updateBone or updateSubtree runs on them.
        worldRotations[bone].set(worldRotation);
    }

    /** Sets the world position of {@code bone}, deriving its local position. */
    public void setBonePosition(int bone, Vector3fc worldPosition) {
        int parent = parents[bone];
        Quaternionf parentRotation = parent < 0 ? rootRotation : worldRotations[parent];
        Vector3f parentPosition = parent < 0 ? rootPosition : worldPositions[parent];
        // Local = conjugate(parentRotation) applied to (world - parentPosition). This bone's own
        // rotation plays no part.
        parentRotation.conjugate(tmpRotation).transform(tmpVector.set(worldPosition).sub(parentPosition), localPositions[bone]);
        worldPositions[bone].set(worldPosition);
    }

    /**
     * Computes the world transform of box {@code index}.
     *
     * @param position  receives the world position of the box's offset on its bone.
     * @param rotation  receives the bone's world rotation composed with the box's own rotation;
     *        may be null.
     */
    public void transformBox(int index, Vector3f position, Quaternionf rotation) {
        Rig.Box box = rig.boxes[index];
        // The offset is rotated into world space by the bone rotation, then moved to the bone's
        // world position.
        worldRotations[box.boneIndex].transform(box.offset, position).add(worldPositions[box.boneIndex]);
        if (rotation != null) {
            worldRotations[box.boneIndex].mul(box.rotationQuat, rotation);
        }
    }

    /**
     * Whether box {@code index} should be rendered: variant-gated boxes depend on the pose's
     * active flags.
     *
     * @param requireFingerprinted when true, also skip boxes declared with {@code fp=0}.
     */
    public boolean isBoxActive(int index, boolean requireFingerprinted) {
        Rig.Box box = rig.boxes[index];
        if (requireFingerprinted && !box.fingerprinted) {
            return false;
        }
        // Boxes with variant index -1 are always active; gated boxes follow the pose's flag.
        return box.variantIndex < 0 || variantActive[box.variantIndex];
    }

    /** World position of marker {@code index}, written into {@code out}. */
    public Vector3f markerPosition(int index, Vector3f out) {
        Rig.Marker marker = rig.markers[index];
        return worldRotations[marker.boneIndex].transform(marker.position, out).add(worldPositions[marker.boneIndex]);
    }

    /** World rotation of marker {@code index}, written into {@code out}. */
    public Quaternionf markerRotation(int index, Quaternionf out) {
        Rig.Marker marker = rig.markers[index];
        return worldRotations[marker.boneIndex].mul(marker.rotationQuat, out);
    }

    /** True when every world transform is finite. */
    public boolean isValid() {
        // A single non-finite component in any bone makes the pose invalid; the root transform is
        // not checked.
        for (int i = 0; i < boneCount; i++) {
            Vector3f p = worldPositions[i];
            Quaternionf q = worldRotations[i];
            if (!Float.isFinite(p.x) || !Float.isFinite(p.y) || !Float.isFinite(p.z)
                || !Float.isFinite(q.x) || !Float.isFinite(q.y) || !Float.isFinite(q.z) || !Float.isFinite(q.w)) {
                return false;
            }
        }
        return true;
    }

    public void reset() {
        resetToRest();
    }

    public void updateWorld() {
        updateAll();
    }

    public void updateModelTransform(int bone) {
        updateBone(bone);
    }

    public void updateSubtreeTransforms(int bone) {
        updateSubtree(bone);
    }

    public void setModelRotation(int bone, Quaternionfc worldRotation) {
        setBoneRotation(bone, worldRotation);
    }

    public void boxTransform(int index, Vector3f position, Quaternionf rotation) {
        transformBox(index, position, rotation);
    }

    public boolean isBoxVisible(int index, boolean requireFingerprinted) {
        return isBoxActive(index, requireFingerprinted);
    }

    public boolean isFinite() {
        return isValid();
    }
}
