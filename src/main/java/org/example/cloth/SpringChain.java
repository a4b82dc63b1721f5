package org.example.cloth;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Spring chain solver for rigs. A chain is an ordered list of bone indices: the first is the
 * anchor and each subsequent bone's position is simulated as a particle trailing its predecessor
 * at a fixed link length.
 *
 * <p>Each particle is sprung toward a target derived from the current pose (rest direction scaled
 * by tension, pushed against the acceleration and pulled down by gravity), then kept out of the
 * collision planes and above the floor. {@link #update} advances the sim and writes the resulting
 * rotation onto each bone via the {@link ChainSolver}; {@link #apply} re-imposes the stored sim
 * state on the current pose without advancing it.</p>
 *
 * <p>Per-frame scratch is pre-allocated, so the solver allocates nothing per pose.</p>
 */
public final class SpringChain {

    /**
     * Turns stiffness in Hz into angular frequency for the spring.
     */
    private static final float TWO_PI = 6.28318548f;

    private final int[] chainBones;
    private final int segmentCount;
    private final float[] segmentLengths;
    /** Simulated positions, one per non-anchor bone. */
    private final Vector3f[] simPositions;
    /** Velocities, one per non-anchor bone. */
    private final Vector3f[] velocities;
    private final Vector3f[] restDirections;

    // Per-part tuning knobs.

    /** Spring frequency in Hz. */
    public float stiffness = 2f;
    /** Spring damping. */
    public float damping = 0.35f;
    /** Weight of the rest direction in each particle's target. */
    public float tension = 0.3f;
    /** Downward pull on each particle's target. */
    public float gravity = 1f;
    public float radius = 0.06f;
    /** Extra push radius per unit of acceleration. */
    public float radiusScale = 0f;
    /** Decay rate of the horizontal velocity while a particle touches the floor. */
    public float dampingRate = 6f;
    public float floorY = -Float.MAX_VALUE;
    /**
     * Five plane slots; a negative bone marks a slot as free or disabled.
     */
    private final int[] planeBones = {-1, -1, -1, -1, -1};
    private final Vector3f[] planePoints = {new Vector3f(), new Vector3f(), new Vector3f(), new Vector3f(), new Vector3f()};
    private final Vector3f[] planeNormals = {new Vector3f(), new Vector3f(), new Vector3f(), new Vector3f(), new Vector3f()};

    private final ExpDecay spring = new ExpDecay();
    private final ChainSolver solver;
    private final Vector3f localAxis = new Vector3f(0f, 0f, 1f); // bone-local reference axis passed to the solver
    private final Vector3f tmpAxis = new Vector3f();
    private final Vector3f tmpTarget = new Vector3f();
    private final Vector3f tmpDir = new Vector3f();
    private final Vector3f planeOrigin = new Vector3f();
    private final Vector3f planeNormal = new Vector3f();
    private final Quaternionf tmpRotation = new Quaternionf();
    /**
     * The sim is seeded from the pose on the next update, not at construction.
     */
    private boolean needsInit = true;

    /**
     * @param pose       pose whose rig supplies the segment lengths and rest directions
     * @param chainBones ordered bone indices, anchor first
     */
    public SpringChain(RigPose pose, ChainSolver solver, int... chainBones) {
        this.chainBones = chainBones;
        this.solver = solver;
        // A single bone gives zero segments; an empty array makes the array sizes negative and the
        // constructor throws.
        segmentCount = chainBones.length - 1;
        segmentLengths = new float[segmentCount];
        simPositions = new Vector3f[segmentCount];
        velocities = new Vector3f[segmentCount];
        restDirections = new Vector3f[segmentCount];
        for (int segment = 0; segment < segmentCount; segment++) {
            // Link length and rest direction come from the child bone's rest offset.
            segmentLengths[segment] = pose.rig.bones[chainBones[segment + 1]].position.length();
            restDirections[segment] = new Vector3f(pose.rig.bones[chainBones[segment + 1]].position).normalize();
            simPositions[segment] = new Vector3f();
            velocities[segment] = new Vector3f();
        }
    }

    /**
     * Registers a collision plane given in the frame of {@code bone}; particles are pushed to the
     * side its normal points to.
     *
     * @throws IllegalStateException when all plane slots are taken
     */
    public SpringChain addPlane(int bone, float px, float py, float pz, float nx, float ny, float nz) {
        for (int i = 0; i < planeBones.length; i++) {
            if (planeBones[i] < 0) {
                planeBones[i] = bone;
                planePoints[i].set(px, py, pz);
                planeNormals[i].set(nx, ny, nz).normalize();
                return this;
            }
        }
        throw new IllegalStateException("too many planes");
    }

    /** Overwrites plane slot {@code i}; a negative bone disables the slot. */
    public void setPlane(int i, int bone, float px, float py, float pz, float nx, float ny, float nz) {
        planeBones[i] = bone;
        if (bone < 0) {
            return;
        }
        planePoints[i].set(px, py, pz);
        planeNormals[i].set(nx, ny, nz).normalize();
    }

    public void reset() {
        needsInit = true;
    }

    /**
     * Advances the simulation {@code dt} seconds against the current (forward-kinematic) pose and
     * writes the simulated directions into the bone rotations.
     */
    public void update(RigPose pose, float dt, Vector3fc acceleration) {
        if (needsInit) {
            for (int segment = 0; segment < segmentCount; segment++) {
                // Particles start at the current pose with zero velocity, so the first step does
                // not jump.
                simPositions[segment].set(pose.worldPositions[chainBones[segment + 1]]);
                velocities[segment].zero();
            }
            needsInit = false;
        }
        spring.update(TWO_PI * stiffness, damping, dt);
        // Push opposite the acceleration, scaled by a radius that grows with it.
        float speed = acceleration.length();
        float radius = this.radius + radiusScale * speed;
        float pushX = -acceleration.x() * radius;
        float pushY = -acceleration.y() * radius;
        float pushZ = -acceleration.z() * radius;
        // Per-step decay of floor-contact velocity: dampingRate 6 at dt 1/60 gives exp(-0.1),
        // about 0.905.
        float dampingAttenuation = (float) Math.exp(-dampingRate * dt);
        // Cap the push length.
        float magnitude = (float) Math.sqrt(pushX * pushX + pushY * pushY + pushZ * pushZ);
        if (magnitude > 2.5f) {
            // Example: a push of length 5 is scaled by 0.5 to exactly 2.5.
            float cap = 2.5f / magnitude;
            pushX *= cap;
            pushY *= cap;
            pushZ *= cap;
        }
        // Segments run from the anchor outward. applyToPose refreshes the next bone, so the next
        // segment's pivot already reflects this one.
        for (int segment = 0; segment < segmentCount; segment++) {
            int bone = chainBones[segment];
            int parent = pose.parents[bone];
            Vector3f pivot = pose.worldPositions[bone];
            Quaternionf parentRotation = parent < 0 ? pose.rootRotation : pose.worldRotations[parent];
            // Rest direction of the segment in world space, then the target: tension-weighted rest
            // direction plus push and gravity, at link length from the pivot.
            parentRotation.transform(pose.rig.bones[bone].rotation.transform(restDirections[segment], tmpDir));
            tmpTarget.set(tmpDir).mul(tension).add(pushX, pushY - gravity, pushZ);
            // A nearly zero sum would not normalize; the plain rest direction is used instead.
            if (tmpTarget.lengthSquared() < 1e-8f) {
                tmpTarget.set(tmpDir);
            }
            tmpTarget.normalize().mul(segmentLengths[segment]).add(pivot);
            // One spring step toward the target.
            Vector3f sim = simPositions[segment];
            Vector3f vel = velocities[segment];
            float dx = sim.x - tmpTarget.x;
            float dy = sim.y - tmpTarget.y;
            float dz = sim.z - tmpTarget.z;
            // The position reads the old velocity, so it must be set before the velocity line
            // overwrites it. Both use the same pre-step offset.
            sim.set(tmpTarget.x + spring.attenuation * dx + spring.gradient * vel.x,
                tmpTarget.y + spring.attenuation * dy + spring.gradient * vel.y,
                tmpTarget.z + spring.attenuation * dz + spring.gradient * vel.z);
            vel.set(spring.curvature * dx + spring.falloff * vel.x,
                spring.curvature * dy + spring.falloff * vel.y,
                spring.curvature * dz + spring.falloff * vel.z);
            // Particles on the floor lose horizontal velocity.
            if (resolveCollisions(pose, pivot, sim, vel, segmentLengths[segment])) {
                vel.x *= dampingAttenuation;
                vel.z *= dampingAttenuation;
            }
            applyToPose(pose, segment, pivot, parentRotation);
        }
    }

    /**
     * Re-applies the stored sim state after the chain's bones were overwritten. Collisions are
     * re-enforced against the current (forward-kinematic) pose first, then each bone is recomputed.
     */
    public void apply(RigPose pose) {
        // Before the first update there is no sim state, so the pose is left as is.
        if (needsInit) {
            return;
        }
        for (int segment = 0; segment < segmentCount; segment++) {
            int bone = chainBones[segment];
            int parent = pose.parents[bone];
            Vector3f pivot = pose.worldPositions[bone];
            resolveCollisions(pose, pivot, simPositions[segment], velocities[segment], segmentLengths[segment]);
            applyToPose(pose, segment, pivot, parent < 0 ? pose.rootRotation : pose.worldRotations[parent]);
        }
    }

    /** Returns true when the particle touched the floor. */
    private boolean resolveCollisions(RigPose pose, Vector3f pivot, Vector3f sim, Vector3f velocity, float length) {
        // Two passes of length pinning and plane/floor projection, then a final length pin.
        boolean grounded = false;
        // Pinning to length can push a particle back into a plane or the floor, so the projection
        // runs twice. The last length pin can still leave it slightly inside.
        for (int pass = 0; pass < 2; pass++) {
            enforceLength(pivot, sim, velocity, length);
            for (int i = 0; i < planeBones.length; i++) {
                if (planeBones[i] < 0) {
                    continue;
                }
                int bone = planeBones[i];
                pose.worldRotations[bone].transform(planePoints[i], planeOrigin).add(pose.worldPositions[bone]);
                pose.worldRotations[bone].transform(planeNormals[i], planeNormal);
                float distance = (sim.x - planeOrigin.x) * planeNormal.x
                    + (sim.y - planeOrigin.y) * planeNormal.y
                    + (sim.z - planeOrigin.z) * planeNormal.z;
                if (distance < 0f) {
                    sim.fma(-distance, planeNormal);
                    float intoPlane = velocity.dot(planeNormal);
                    // Only the velocity component pointing into the plane is removed; motion along
                    // the plane and away from it is kept.
                    if (intoPlane < 0f) {
                        velocity.fma(-intoPlane, planeNormal);
                    }
                }
            }
            // Particles are kept 0.03 above floorY; the default floorY makes this unreachable.
            if (sim.y < floorY + 0.03f) {
                sim.y = floorY + 0.03f;
                if (velocity.y < 0f) {
                    velocity.y = 0f;
                }
                grounded = true;
            }
        }
        enforceLength(pivot, sim, velocity, length);
        return grounded;
    }

    private void applyToPose(RigPose pose, int segment, Vector3f pivot, Quaternionf parentRotation) {
        int bone = chainBones[segment];
        // World direction of the bone's rest local axis, and the simulated segment direction.
        parentRotation.transform(pose.rig.bones[bone].rotation.transform(localAxis, tmpAxis));
        tmpDir.set(simPositions[segment]).sub(pivot);
        solver.alignFrameRotation(restDirections[segment], localAxis, tmpDir, tmpAxis, tmpRotation);
        pose.setBoneRotation(bone, tmpRotation);
        // Only the next chain bone is refreshed. Other children of this bone keep stale world
        // transforms until the caller updates them.
        pose.updateBone(chainBones[segment + 1]);
    }

    private void enforceLength(Vector3f pivot, Vector3f sim, Vector3f velocity, float length) {
        tmpDir.set(sim).sub(pivot);
        float tipLength = tmpDir.length();
        if (tipLength < 1e-6f) {
            // A particle sitting on the pivot has no direction, so it is placed straight below.
            tmpDir.set(0f, -1f, 0f);
        } else {
            tmpDir.div(tipLength);
        }
        sim.set(pivot).fma(length, tmpDir);
        // Radial velocity is removed, so the particle keeps only motion tangent to its link.
        velocity.fma(-velocity.dot(tmpDir), tmpDir);
    }
}
