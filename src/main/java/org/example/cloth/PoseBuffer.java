/*
 * Keeps one local rotation and translation per bone so a RigPose's local pose can be captured,
 * copied, cleared, and later written back or mixed in. Every loop runs over this buffer's bone
 * count, so any pose or buffer used with it needs at least that many entries at matching indices.
 * blendTo moves the pose toward the stored values, while addWeighted layers them on top as
 * offsets. Only local arrays are touched; no model transforms are recomputed here.
 */
package org.example.cloth;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Reusable local-pose storage with allocation-free copy and blend operations. */
public final class PoseBuffer {
    public final Quaternionf[] rotations;
    public final Vector3f[] translations;
    /**
     * Reused by each addWeighted call to hold the partial rotation, so no quaternion is allocated
     * per bone.
     */
    private final Quaternionf scratchRotation = new Quaternionf();

    public PoseBuffer(int count) {
        rotations = new Quaternionf[count];
        translations = new Vector3f[count];
        for (int i = 0; i < count; i++) {
            rotations[i] = new Quaternionf();
            translations[i] = new Vector3f();
        }
    }

    public PoseBuffer readFrom(RigPose pose) {
        for (int i = 0; i < rotations.length; i++) {
            rotations[i].set(pose.localRotations[i]);
            translations[i].set(pose.localTranslations[i]);
        }
        return this;
    }

    public PoseBuffer copyFrom(PoseBuffer other) {
        for (int i = 0; i < rotations.length; i++) {
            rotations[i].set(other.rotations[i]);
            translations[i].set(other.translations[i]);
        }
        return this;
    }

    public void writeTo(RigPose pose) {
        for (int i = 0; i < rotations.length; i++) {
            pose.localRotations[i].set(rotations[i]);
            pose.localTranslations[i].set(translations[i]);
        }
    }

    public PoseBuffer reset() {
        for (int i = 0; i < rotations.length; i++) {
            rotations[i].identity();
            translations[i].zero();
        }
        return this;
    }

    /** Blends the pose's local rotations and translations toward this buffer by the given weight. */
    public void blendTo(RigPose pose, float weight, float[] perBoneMultiplier) {
        for (int i = 0; i < rotations.length; i++) {
            float factor = perBoneMultiplier == null ? weight : weight * perBoneMultiplier[i];
            // Zero or negative factors leave the bone unchanged, so a multiplier of 0 masks that
            // bone out.
            if (factor <= 0.0f) {
                continue;
            }
            // Factors of 1 or more copy the stored values; weight 0.5 with multiplier 3 gives 1.5,
            // which snaps instead of extrapolating.
            if (factor >= 1.0f) {
                pose.localRotations[i].set(rotations[i]);
                pose.localTranslations[i].set(translations[i]);
            } else {
                pose.localRotations[i].slerp(rotations[i], factor);
                pose.localTranslations[i].lerp(translations[i], factor);
            }
        }
    }

    /** Applies this buffer additively: rotations are multiplied in and translations added, scaled by the weight. */
    public void addWeighted(RigPose pose, float weight, float[] perBoneMultiplier) {
        for (int i = 0; i < rotations.length; i++) {
            float factor = perBoneMultiplier == null ? weight : weight * perBoneMultiplier[i];
            if (factor == 0.0f) {
                continue;
            }
            Quaternionf rotation = rotations[i];
            // A rotation with zero x, y and z carries no offset, so the multiply is skipped.
            if (rotation.x != 0.0f || rotation.y != 0.0f || rotation.z != 0.0f) {
                if (factor == 1.0f) {
                    pose.localRotations[i].mul(rotation);
                } else {
                    // Slerping from identity takes that fraction of the stored rotation; factor
                    // 0.5 on a 90-degree turn applies 45 degrees.
                    pose.localRotations[i].mul(scratchRotation.identity().slerp(rotation, factor));
                }
            }
            Vector3f translation = translations[i];
            if (translation.x != 0.0f || translation.y != 0.0f || translation.z != 0.0f) {
                // Factor 0.5 with offset (2, 0, 0) shifts the bone by (1, 0, 0).
                pose.localTranslations[i].fma(factor, translation);
            }
        }
    }
}
