package org.example.cloth;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Allocation-free inverse kinematics solvers: an analytic two-bone solver, a FABRIK solver and a
 * cyclic-coordinate descent solver.
 */
public final class ChainSolver {
    /**
     * Scratch state shared by all methods, so one instance must not be used by two threads at
     * once. Methods pass these fields to each other and rely on the callee leaving them unwritten.
     */
    private final Vector3f dir = new Vector3f();
    private final Vector3f perp = new Vector3f();
    private final Vector3f axisA = new Vector3f();
    private final Vector3f axisB = new Vector3f();
    private final Vector3f axisC = new Vector3f();
    private final Vector3f upHint = new Vector3f();
    private final Vector3f upOrtho = new Vector3f();
    private final Vector3f frameCross = new Vector3f();
    private final Vector3f target = new Vector3f();
    private final Vector3f solvedPoint = new Vector3f();
    private final Vector3f scratchDelta = new Vector3f();
    private final Vector3f scratchDir = new Vector3f();
    private final Vector3f scratchPerp = new Vector3f();
    private final Quaternionf scratchRotation = new Quaternionf();
    private final Quaternionf rotationTemp = new Quaternionf();

    /**
     * Solves a mid-joint position in world space, keeping its distance to both end points fixed.
     *
     * @return the ratio between the reach actually used and the requested distance (1 when they
     *         match, smaller when the reach had to be clamped), or 0 when start and end coincide
     */
    public float solveElbow(Vector3fc start, Vector3fc end, float len1, float len2,
                            Vector3fc pole, float softness, Vector3f elbow, Vector3f clampedTarget) {
        dir.set(end).sub(start);
        float length = dir.length();
        // Coincident or non-finite ends give no direction, so the reach axis falls back to the
        // opposite of the pole, then to straight down.
        boolean degenerate = length <= 1.0e-6f || !Float.isFinite(length);
        if (degenerate) {
            dir.set(pole).negate();
            // The negated comparison sends NaN into the fallback too.
            if (!(dir.lengthSquared() > 1.0e-12f) || !Float.isFinite(dir.x + dir.y + dir.z)) {
                dir.set(0.0f, -1.0f, 0.0f);
            }
            dir.normalize();
            length = 0.0f;
        } else {
            dir.div(length);
        }

        float maxReach = len1 + len2;
        // The small margin keeps usable above zero for the division below, also when len1 equals
        // len2.
        float minReach = Math.abs(len1 - len2) + 1.0e-4f;
        float usable = length;
        // Soft limit: above the knee the reach approaches maxReach exponentially instead of
        // stopping hard. With lengths 1 and 1, softness 0.2 and distance 2, the knee is 1.8 and
        // usable is 1.8 + 0.2 * (1 - e^-1) ≈ 1.93.
        if (softness > 0.0f && length > maxReach - softness) {
            float knee = maxReach - softness;
            usable = knee + softness * (1.0f - (float) Math.exp(-(length - knee) / softness));
        } else if (length > maxReach) {
            usable = maxReach;
        }
        if (usable < minReach) {
            usable = minReach;
        }
        clampedTarget.set(start).fma(usable, dir);

        // Law of cosines: along is the distance from start to the elbow's foot on the reach axis.
        // Lengths 1 and 1 with usable 1.2 give along 0.6 and lateral 0.8.
        float along = (len1 * len1 - len2 * len2 + usable * usable) / (2.0f * usable);
        // Clamped at zero because rounding can make the radicand slightly negative.
        float lateral = (float) Math.sqrt(Math.max(0.0f, len1 * len1 - along * along));
        // The pole's component across the reach axis decides which side the joint bends to.
        perpendicularTo(pole, dir, perp);
        elbow.set(start).fma(along, dir).fma(lateral, perp);

        // Below 1 both when the goal is out of reach and when it is pushed out to minReach;
        // distance 2.5 with maxReach 2 gives 0.8.
        return degenerate ? 0.0f : Math.min(usable, length) / Math.max(usable, length);
    }

    /**
     * Returns the unit component of vector across axis; axis must be unit length. If vector is
     * parallel to axis, zero or NaN, a perpendicular built from X is returned, or from Z when axis
     * is close to X. result may be the same object as vector.
     */
    static Vector3f perpendicularTo(Vector3fc vector, Vector3fc axis, Vector3f result) {
        result.set(vector).fma(-vector.dot(axis), axis);
        if (!(result.lengthSquared() > 1.0e-10f) || !Float.isFinite(result.x + result.y + result.z)) {
            if (Math.abs(axis.x()) < 0.9f) {
                result.set(1.0f, 0.0f, 0.0f);
            } else {
                result.set(0.0f, 0.0f, 1.0f);
            }
            result.fma(-result.dot(axis), axis);
        }
        return result.normalize();
    }

    /**
     * Builds the rotation that takes the frame spanned by {@code axis} and {@code reference} onto
     * the frame spanned by {@code up} and {@code secondary}.
     */
    public Quaternionf alignFrameRotation(Vector3fc axis, Vector3fc reference,
                                          Vector3fc up, Vector3fc secondary, Quaternionf out) {
        // Source frame: axisA, the reference with axisA removed, and their cross product.
        axisA.set(axis).normalize();
        perpendicularTo(reference, axisA, axisB);
        axisA.cross(axisB, axisC);

        // Without a usable target direction axisA is kept, so only the roll changes.
        upHint.set(up);
        if (!(upHint.lengthSquared() > 1.0e-12f) || !Float.isFinite(upHint.x + upHint.y + upHint.z)) {
            upHint.set(axisA);
        }
        upHint.normalize();

        // Target frame: the target direction, secondary orthogonalized against it, and their cross
        // product.
        upOrtho.set(secondary);
        upOrtho.fma(-upOrtho.dot(upHint), upHint);
        if (upOrtho.lengthSquared() > 1.0e-8f && Float.isFinite(upOrtho.x + upOrtho.y + upOrtho.z)) {
            upOrtho.normalize();
        } else {
            // When secondary is parallel to the target direction, axisB is carried along by the
            // shortest swing from axisA onto it, so the roll follows the swing instead of jumping.
            rotationTemp.rotationTo(axisA, upHint).transform(axisB, upOrtho);
            perpendicularTo(upOrtho, upHint, upOrtho);
        }

        upHint.cross(upOrtho, frameCross);
        // Target frame times transposed source frame, row-major: the rotation mapping axisA, axisB
        // and axisC onto upHint, upOrtho and frameCross.
        return matrixToQuaternion(
                upHint.x * axisA.x + upOrtho.x * axisB.x + frameCross.x * axisC.x,
                upHint.x * axisA.y + upOrtho.x * axisB.y + frameCross.x * axisC.y,
                upHint.x * axisA.z + upOrtho.x * axisB.z + frameCross.x * axisC.z,
                upHint.y * axisA.x + upOrtho.y * axisB.x + frameCross.y * axisC.x,
                upHint.y * axisA.y + upOrtho.y * axisB.y + frameCross.y * axisC.y,
                upHint.y * axisA.z + upOrtho.y * axisB.z + frameCross.y * axisC.z,
                upHint.z * axisA.x + upOrtho.z * axisB.x + frameCross.z * axisC.x,
                upHint.z * axisA.y + upOrtho.z * axisB.y + frameCross.z * axisC.y,
                upHint.z * axisA.z + upOrtho.z * axisB.z + frameCross.z * axisC.z,
                out);
    }

    /**
     * Arguments are row-major; mRC is row R, column C.
     */
    static Quaternionf matrixToQuaternion(float m00, float m01, float m02,
                                          float m10, float m11, float m12,
                                          float m20, float m21, float m22, Quaternionf out) {
        float trace = m00 + m11 + m22;
        // Branches on the largest of the trace and the diagonal entries so s stays well away from
        // zero.
        if (trace > 0.0f) {
            float s = (float) Math.sqrt(trace + 1.0f) * 2.0f;
            out.set((m21 - m12) / s, (m02 - m20) / s, (m10 - m01) / s, 0.25f * s);
        } else if (m00 > m11 && m00 > m22) {
            float s = (float) Math.sqrt(1.0f + m00 - m11 - m22) * 2.0f;
            out.set(0.25f * s, (m01 + m10) / s, (m02 + m20) / s, (m21 - m12) / s);
        } else if (m11 > m22) {
            float s = (float) Math.sqrt(1.0f + m11 - m00 - m22) * 2.0f;
            out.set((m01 + m10) / s, 0.25f * s, (m12 + m21) / s, (m02 - m20) / s);
        } else {
            float s = (float) Math.sqrt(1.0f + m22 - m00 - m11) * 2.0f;
            out.set((m02 + m20) / s, (m12 + m21) / s, 0.25f * s, (m10 - m01) / s);
        }
        // Normalizing absorbs rounding when the input is only nearly orthonormal.
        return out.normalize();
    }

    /**
     * Solves a two-bone chain and writes the rotations of both bones.
     *
     * @param rootBone bone at the start of the chain
     * @param midBone child of the root bone; its translation is the length of the upper bone
     * @param endBone child of the mid bone; its translation is the length of the lower bone
     * @param reference reference direction used to fix the roll of both bones
     * @return the same ratio as {@link #solveElbow}
     */
    public float solveJointPair(RigPose pose, int rootBone, int midBone, int endBone,
                                Vector3fc goal, Vector3fc pole, float softness,
                                Vector3fc reference) {
        Vector3f rootPos = pose.modelPositions[rootBone];
        // Bone lengths come from the children's local translations; target receives the clamped
        // goal and solvedPoint the elbow.
        float stretch = solveElbow(rootPos, goal, pose.localTranslations[midBone].length(),
                pose.localTranslations[endBone].length(), pole, softness, target, solvedPoint);

        scratchDelta.set(target).sub(rootPos);
        scratchDir.set(solvedPoint).sub(rootPos);
        if (scratchDir.lengthSquared() > 1.0e-10f) {
            scratchDir.normalize();
            // Part of the root-to-goal vector across the root-to-elbow direction; it fixes the
            // roll of both bones, with the pole as fallback when the goal lies along that
            // direction.
            scratchPerp.set(scratchDelta).fma(-scratchDelta.dot(scratchDir), scratchDir);
            if (scratchPerp.lengthSquared() < 1.0e-8f) {
                perpendicularTo(pole, scratchDir, scratchPerp);
            }
        } else {
            // Elbow at the root: the raw pole is used, as alignFrameRotation orthogonalizes and
            // normalizes it.
            scratchPerp.set(pole);
        }

        scratchDir.set(pose.localTranslations[midBone]).normalize();
        alignFrameRotation(scratchDir, reference, scratchDelta, scratchPerp, scratchRotation);
        pose.setModelRotation(rootBone, scratchRotation);
        // Must run before the mid position is read below, or it still reflects the old root
        // rotation.
        pose.updateModelTransform(midBone);

        scratchDir.set(pose.localTranslations[endBone]).normalize();
        scratchDelta.set(solvedPoint).sub(pose.modelPositions[midBone]);
        alignFrameRotation(scratchDir, reference, scratchDelta, scratchPerp, scratchRotation);
        pose.setModelRotation(midBone, scratchRotation);
        pose.updateModelTransform(endBone);
        return stretch;
    }

    /**
     * Distributes a yaw and a pitch rotation along a bone chain within signed per-bone limits.
     * The part that exceeds a bone's limit is carried into the next bone instead of being dropped.
     */
    public void applyJointLimits(RigPose pose, int[] bones, float[] yawWeights,
                                 float[] pitchWeights, float[] yawLimits, float[] pitchLimits,
                                 float yawScale, float pitchScale) {
        float carryYaw = 0.0f;
        float carryPitch = 0.0f;
        for (int i = 0; i < bones.length; i++) {
            // With a limit of 0.3 and a request of 0.5, 0.3 is applied here and 0.2 added to the
            // next bone. Carry left after the last bone is dropped.
            float yaw = yawScale * yawWeights[i] + carryYaw;
            float pitch = pitchScale * pitchWeights[i] + carryPitch;

            // Limits must not be negative, since Math.clamp throws when the lower bound exceeds
            // the upper. All arrays must be at least as long as bones.
            float clampedYaw = Math.clamp(yaw, -yawLimits[i], yawLimits[i]);
            float clampedPitch = Math.clamp(pitch, -pitchLimits[i], pitchLimits[i]);
            carryYaw = yaw - clampedYaw;
            carryPitch = pitch - clampedPitch;

            // Yaw is left-multiplied (parent frame), pitch right-multiplied (bone frame), both
            // with flipped sign.
            pose.localRotations[bones[i]].rotateLocalY(-clampedYaw).rotateX(-clampedPitch);
        }
    }

    /**
     * FABRIK solver over {@code count} segments. It keeps every segment length and the root fixed
     * and returns the remaining distance from the tip to the goal.
     */
    public float solveForwardBackward(Vector3f[] points, float[] segmentLengths, int count,
                                      Vector3fc goal, int iterations, float tolerance) {
        // points needs count + 1 entries; points j and j + 1 bound segment j.
        float totalLength = 0.0f;
        for (int j = 0; j < count; j++) {
            totalLength += segmentLengths[j];
        }
        // The root is cached because the backward pass moves points[0].
        scratchPerp.set(points[0]);
        float distance = scratchPerp.distance(goal);
        if (!Float.isFinite(distance)) {
            // NaN signals a non-finite root or goal; points are left untouched.
            return Float.NaN;
        }
        // Out of reach, or any goal when the total length is zero: the chain is laid straight
        // toward the goal with no iterations.
        if (distance >= totalLength) {
            dir.set(goal).sub(scratchPerp);
            if (dir.lengthSquared() < 1.0e-12f) {
                dir.set(0.0f, -1.0f, 0.0f);
            }
            dir.normalize();
            for (int j = 0; j < count; j++) {
                points[j + 1].set(points[j]).fma(segmentLengths[j], dir);
            }
            return points[count].distance(goal);
        }

        for (int j = 0; j < iterations; j++) {
            // The backward pass pins the tip to the goal, the forward pass re-pins the root;
            // afterwards every length holds and only the tip may miss.
            points[count].set(goal);
            for (int k = count - 1; k >= 0; k--) {
                constrainDistance(points[k], points[k + 1], segmentLengths[k]);
            }
            points[0].set(scratchPerp);
            for (int k = 0; k < count; k++) {
                constrainDistance(points[k + 1], points[k], segmentLengths[k]);
            }
            // Checked only after a full pass pair; with zero iterations the points come back
            // unchanged.
            if (points[count].distance(goal) <= tolerance) {
                break;
            }
        }
        return points[count].distance(goal);
    }

    private void constrainDistance(Vector3f point, Vector3f anchor, float restLength) {
        // Overwrites dir, so no caller may hold a value in dir across this call.
        dir.set(point).sub(anchor);
        float currentLength = dir.length();
        if (!(currentLength > 1.0e-6f)) {
            // Coincident points give no direction, so the point goes restLength straight below the
            // anchor.
            dir.set(0.0f, -1.0f, 0.0f);
        } else {
            dir.div(currentLength);
        }
        point.set(anchor).fma(restLength, dir);
    }

    /** Rotates each bone of the chain so that its child points at the matching solved point. */
    public void orientChainToTargets(RigPose pose, int[] bones, Vector3f[] points,
                                     Vector3fc reference, Vector3fc secondary) {
        // points[i + 1] is the target of bones[i + 1], so points needs as many entries as bones;
        // the last bone is never rotated.
        for (int i = 0; i + 1 < bones.length; i++) {
            scratchDir.set(pose.localTranslations[bones[i + 1]]).normalize();
            scratchDelta.set(points[i + 1]).sub(pose.modelPositions[bones[i]]);
            alignFrameRotation(scratchDir, reference, scratchDelta, secondary, scratchRotation);
            pose.setModelRotation(bones[i], scratchRotation);
            // Refreshes the child's model position, which the next step reads as its pivot.
            pose.updateModelTransform(bones[i + 1]);
        }
    }

    /**
     * Cyclic-coordinate descent: swings each joint of the chain, from the tip towards the root,
     * so the tip moves toward the goal, by at most {@code maxStep} radians per joint and pass.
     * Returns the remaining distance from the tip to the goal.
     */
    public float solveCyclicCoordinate(RigPose pose, int[] bones, Vector3fc goal,
                                       int iterations, float maxStep) {
        // The tip bone is only moved, never rotated.
        int tip = bones[bones.length - 1];
        for (int j = 0; j < iterations; j++) {
            for (int k = bones.length - 2; k >= 0; k--) {
                int bone = bones[k];
                scratchDelta.set(pose.modelPositions[tip]).sub(pose.modelPositions[bone]);
                scratchDir.set(goal).sub(pose.modelPositions[bone]);
                if (scratchDelta.lengthSquared() < 1.0e-10f || scratchDir.lengthSquared() < 1.0e-10f) {
                    continue;
                }
                rotationTemp.rotationTo(scratchDelta.normalize(), scratchDir.normalize());
                // Angle from w; abs takes the shorter way round and min keeps acos in its domain
                // under rounding.
                float angle = 2.0f * (float) Math.acos(Math.min(1.0f, Math.abs(rotationTemp.w)));
                if (angle > maxStep) {
                    // Scales the swing by slerping from identity: angle 0.6 with maxStep 0.2
                    // applies a third.
                    rotationTemp.set(scratchRotation.identity().slerp(rotationTemp, maxStep / angle));
                }
                // Left-multiplied, so the swing acts in model space, where both directions were
                // measured.
                rotationTemp.mul(pose.modelRotations[bone], scratchRotation);
                pose.setModelRotation(bone, scratchRotation);
                // The tip position must be current before the next joint towards the root is swung.
                pose.updateSubtreeTransforms(bone);
            }
            // Fixed early-exit distance, independent of any caller tolerance.
            if (pose.modelPositions[tip].distance(goal) < 1.0e-3f) {
                break;
            }
        }
        return pose.modelPositions[tip].distance(goal);
    }

    // The solvers under the names the animation self-test calls.

    public float solveTwoBone(Vector3fc start, Vector3fc end, float len1, float len2, Vector3fc pole,
                              float softness, Vector3f elbow, Vector3f clampedTarget) {
        return solveElbow(start, end, len1, len2, pole, softness, elbow, clampedTarget);
    }

    public float solveLimb(RigPose pose, int rootBone, int midBone, int endBone, Vector3fc goal,
                           Vector3fc pole, float softness, Vector3fc reference) {
        return solveJointPair(pose, rootBone, midBone, endBone, goal, pole, softness, reference);
    }

    public Quaternionf lookRotation(Vector3fc axis, Vector3fc reference, Vector3fc up, Vector3fc secondary,
                                    Quaternionf out) {
        return alignFrameRotation(axis, reference, up, secondary, out);
    }

    public void solveAimChain(RigPose pose, int[] bones, float[] yawWeights, float[] pitchWeights,
                              float[] yawLimits, float[] pitchLimits, float yawScale, float pitchScale) {
        applyJointLimits(pose, bones, yawWeights, pitchWeights, yawLimits, pitchLimits, yawScale, pitchScale);
    }

    public float solveFabrik(Vector3f[] points, float[] segmentLengths, int count, Vector3fc goal,
                             int iterations, float tolerance) {
        return solveForwardBackward(points, segmentLengths, count, goal, iterations, tolerance);
    }

    public float solveCcd(RigPose pose, int[] bones, Vector3fc goal, int iterations, float maxStep) {
        return solveCyclicCoordinate(pose, bones, goal, iterations, maxStep);
    }
}
