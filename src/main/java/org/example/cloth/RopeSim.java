/*
 * Simulates a grid of particles hanging from a character rig, using position-based dynamics with
 * XPBD distance edges. The constructor builds the grid, its edges and its bone bindings, then
 * drapes the sheet for a few seconds of fixed steps. It then pins the upper strand rows where they
 * settled and stores the draped shape in the chest's frame. Each simulate call poses the
 * colliders, the pinned particles and the chest/head collision frame, then runs substeps that
 * apply gravity, wind and anchor trailing, relax the edges, collide, clamp stretch and rebuild
 * velocities from the position change. A dirty flag, a pinned particle jumping four units, or
 * non-finite state sends the sheet through resetState, which rebuilds it from the stored shape.
 * The remaining public methods read positions, normals, contact flags and stretch statistics.
 */
package org.example.cloth;

import java.util.Arrays;
import java.util.Locale;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Particle-based strand solver. Each tail is a sheet of nodes laid out in rows
 * along its length and columns across it. Structural, shear and bend distance
 * constraints are relaxed with XPBD: every edge carries a compliance derived
 * from the profile's stiffness settings, and a hard stretch clamp runs after
 * the passes as a safety net.
 *
 * <p>The root rows are pinned to the rig: each pinned node rides a blend of two
 * bones, and its offset from each bone is stored in that bone's frame. The free
 * nodes are driven by gravity and wind, and resolved against the ground, the
 * body colliders and a chest/head collision frame.
 */
public final class RopeSim {

    /** Gravity scale applied to the profile's gravity setting. */
    public static final float BASE_SCALE = 32f;

    /** Largest internal substep. */
    public static final float MAX_SUBSTEP = 1f / 90f;

    /** Most substeps one frame may split into. */
    public static final int MAX_SUBSTEPS = 8;

    /** XPBD passes per substep. */
    public static final int CONSTRAINT_PASSES = 4;

    /** Stretch the hard clamp allows after the XPBD passes. */
    public static final float STRETCH_FACTOR = 1.04f;

    public static final float MAX_STRETCH = 1.06f;

    // ---- internals -------------------------------------------------------

    static final float MIN_RADIUS = 0.05f;
    /**
     * Seconds a node skips collider contact in resolveGround once it has been strained for about
     * 0.05 s in a row.
     */
    static final float RESET_DELAY = 0.085f;
    /**
     * Most repeats of the marking stretch clamp in one substep; the loop stops earlier once a pass
     * corrects nothing.
     */
    static final int CHAIN_CAP = 32;
    /** Stiffness cap for the softened edges of a profile with variants. */
    static final float SLIP_LIMIT = 0.08f;
    /**
     * CLEARANCE is the band below each node's ceiling in which collideBody starts holding the node
     * back; it is also added to the draped height when ceilings are built.
     */
    static final float CLEARANCE = 0.12f, PROBE_OFFSET = 0.6f, HALF_WEIGHT = 0.8f;
    static final float LIFT_OFFSET = 0.6f, SPRING_OFFSET = 0.15f;

    public static final float TENSION_SCALE = 4f;
    /**
     * Cap on a free node's speed relative to the anchor vector at the end of each substep.
     */
    public static final float MAX_VELOCITY = 30f;
    /**
     * Step used by the drape and the reset settle, and the reference step in the compliance
     * formula.
     */
    private static final float FIXED_DT = 1f / 120f;
    /**
     * Edge kinds: row and column neighbours, cell diagonals, two columns apart, and two rows
     * apart.
     */
    private static final int EDGE_STRUCTURAL = 0, EDGE_SHEAR = 1, EDGE_BEND = 2, EDGE_SKIP = 3;
    /**
     * Least depth along chest forward for nodes higher than HAND_REACH and near the chest's
     * midplane.
     */
    private static final float REST_HEIGHT = 0.22f;
    /**
     * Half-width of the side bands in collideBody and of the head box; also the length over which
     * the seed bows fade in.
     */
    private static final float SIDE_TOLERANCE = 0.2f;
    /**
     * Forward shift of the point maned seeds are aimed away from, and the lower bound of the head
     * box along head up.
     */
    private static final float ORIGIN_OFFSET = 0.02f;
    /**
     * Upper bound of the head box along the head's up axis.
     */
    private static final float ANCHOR_REACH = 0.6f;
    /**
     * Depth in front of the head that nodes inside the head box are pushed out to.
     */
    private static final float CAPSULE_HEIGHT = 0.21f;
    /**
     * Height along chest up above which collideBody uses the REST_HEIGHT rule instead of the
     * fringe rule.
     */
    private static final float HAND_REACH = 0.36f;

    /**
     * Profile that supplies grid size, masses, stiffness and the force coefficients; substep reads
     * its fields again on every substep.
     */
    public final HeroProfile settings;

    /**
     * Body colliders; simulate moves them with the rig, and resolveGround and fillPose push nodes
     * out of them.
     */
    public final ClothColliders collider;
    /** Grid dimensions: rows along the length, columns across. */
    public final int rowCount, columnCount, nodeCount;
    /** Current positions, row-major: {@code (row * columns + column) * 3}. */
    public final float[] positions;
    public final Vector3f offset = new Vector3f();

    /** Rest position across the row per node. */
    public final float[] restX;
    /** Rest distance along the length per node. */
    public final float[] restArc;
    /** Rest length of the resampled outline. */
    public final float totalLength;
    /** Outline length scaled by stance width plus arm span. */
    public final float stretchedLength;

    /**
     * Positions before the current substep's integration; velocities are rebuilt from the
     * difference, and collideBody reads them for the previous height.
     */
    final float[] previousPositions;
    /**
     * Per-node velocity, overwritten from the position change at the end of each substep.
     */
    final float[] velocities;
    /** Per-node inverse mass: 0 = pinned. */
    final float[] inverseMass;
    /** Smooth normals, refreshed each substep for wind. */
    final float[] normals;

    /** Ground height per node handed in by {@link SurfaceProbe}. */
    final float[] groundY;
    /**
     * Set by resolveGround when a node sits within 0.01 of its ground height; the velocity update
     * then damps horizontal motion and cancels falling.
     */
    private final boolean[] onGround;

    /** Nodes strained past the limit by the stretch clamp this substep. */
    private final boolean[] strained;
    /** Nodes pushed by the stretch clamp or the body this substep. */
    private final boolean[] touched;
    /** Seconds each node has stayed strained. */
    private final float[] pulledTime;
    /** Seconds each node must stay free of body contact. */
    private final float[] releaseTimer;

    /** Number of nodes that follow the rig. */
    private int movableCount;
    /** Node index each pinned particle drives. */
    private final int[] nodeSource;
    /** First bone of each pinned particle. */
    private final int[] parentBone;
    /** Second bone of each pinned particle. */
    private final int[] childBone;
    /** Blend between the two bones. */
    private final float[] boneBlend;
    /** Offset of each pinned particle in its first bone's frame. */
    private final float[] localOffsetA;
    /** Offset in the second bone's frame. */
    private final float[] localOffsetB;
    /** Previous-frame pinned positions. */
    private final float[] previousRestPose;
    /**
     * Pinned positions for the current frame, indexed by particle rather than by node.
     */
    private final float[] restPose;

    /** Active distance constraints. */
    private int constraintCount;
    /**
     * Edge endpoints and kinds; A is always the lower node index and B the higher.
     */
    private final int[] constraintA, constraintB, constraintKind;
    /**
     * Target length per edge; the drape may lengthen these to fit the settled shape.
     */
    private final float[] restLength;
    /** Per-edge compliance used while the edge is stretched. */
    private final float[] stretchCompliance;
    /** XPBD accumulated Lagrange multiplier per constraint. Zeroed before each substep's passes. */
    private final float[] lambda;
    /** Scaled compliance for a stretched edge. */
    private final float[] compressionAlpha;
    /** Cached inverse denominators for a stretched edge. */
    private final float[] compressionDenom;
    /** Inverse masses snapshotted when the compliances are computed. */
    private final float[] invMassA;
    private final float[] invMassB;
    /** Per-edge compliance used while the edge is compressed. */
    private final float[] shearCompliance;
    /** Scaled compliance for a compressed edge. */
    private final float[] stretchAlpha;
    /** Cached inverse denominators for a compressed edge. */
    private final float[] stretchDenom;
    /** Pinned particle each node is measured from. */
    private final int[] rowAnchor;
    /** Largest allowed distance of each node from its anchor. */
    private final float[] maxDeviation;
    /** Indices of the structural edges. */
    private int[] structuralEdges;
    /** Node positions in the chest's frame at build time. */
    private final float[] localPositions;
    /** Least depth along the chest's forward axis per node. */
    private final float[] minForward;

    /** Ceiling height per node along the chest's up axis. */
    private final float[] ceilingY;
    /** True while the constructor drapes; body collision is skipped meanwhile. */
    private boolean initializing;
    /** Stretch the clamp allows. */
    private float currentStretch = STRETCH_FACTOR;

    /**
     * meanSpan divides the profile weight in the wind pull; waveNumber sets how fast the ripple
     * phase turns along the length.
     */
    final float meanSpan, waveNumber;
    /**
     * Sine and cosine of each node's fixed ripple phase, so the per-substep ripple needs only one
     * sine and one cosine of swayPhase.
     */
    private final float[] phaseSin;
    private final float[] phaseCos;
    /**
     * Ripple strength per node, 0 at the root row.
     */
    private final float[] tipWeight;
    /**
     * Accumulated simulated seconds; drives the gust sines.
     */
    private double elapsedTime;
    /**
     * Phase of the travelling ripple; it advances faster when the anchor moves faster.
     */
    private float swayPhase;
    /**
     * lastAnchor* hold the anchor vector from simulate, which substep uses as the velocity free
     * nodes relax toward; lastHeight and recoilTimer detect a sharp rise in its y part.
     */
    private float lastAnchorX, lastAnchorY, lastAnchorZ, lastHeight, recoilTimer;
    // Per-rope phase so identical settings do not move in unison.
    private final float phaseOffset;
    /**
     * Makes the next simulate call resetState; it starts true, so the first simulate only rebuilds
     * and settles.
     */
    private boolean dirty = true;
    /**
     * Number of resetState runs.
     */
    private int frameCount;
    /**
     * Shared by all instances to hand out phaseOffset values.
     */
    private static int instanceCounter;

    /**
     * Scratch vectors reused by fillPose, computeYaw, fillFrame, resetState and probeGround, so
     * these calls must not run at the same time on one instance.
     */
    private final Vector3f scratchA = new Vector3f(), scratchB = new Vector3f();

    /**
     * Wind vector for the current frame, scaled by the profile's beltWidth.
     */
    private final Vector3f windForce = new Vector3f();
    /** Previous, current and interpolated collision frames. */
    private final float[] previousFrame = new float[18], currentFrame = new float[18], interpFrame = new float[18];

    /**
     * Floats per collision frame: six vectors of three.
     */
    private static final int FRAME_SIZE = 18;

    /**
     * Yaw between chest and pelvis for this frame; it turns the chest axes in fillFrame, the
     * strand rows in fillPose and the heading in resetState.
     */
    private float baseYaw;
    /**
     * Scratch rotation for resetState.
     */
    private final Quaternionf yawRotation = new Quaternionf();

    /**
     * Uses the default collider set.
     */
    public RopeSim(HeroProfile profile) {
        this(profile, ClothColliders.createDefault());
    }

    public RopeSim(HeroProfile profile, ClothColliders colliders) {
        this.settings = profile;
        this.collider = colliders;
        // Three rows keep strandRows' upper bound rowCount - 2 at one or more; two columns keep
        // every columnCount - 1 divisor non-zero.
        rowCount = Math.max(3, profile.heightUnits);
        columnCount = Math.max(2, profile.widthUnits);
        nodeCount = rowCount * columnCount;
        positions = new float[nodeCount * 3];
        previousPositions = new float[nodeCount * 3];
        velocities = new float[nodeCount * 3];
        normals = new float[nodeCount * 3];
        inverseMass = new float[nodeCount];
        groundY = new float[nodeCount];
        onGround = new boolean[nodeCount];
        strained = new boolean[nodeCount];
        touched = new boolean[nodeCount];
        pulledTime = new float[nodeCount];
        releaseTimer = new float[nodeCount];
        restX = new float[nodeCount];
        restArc = new float[nodeCount];
        localPositions = new float[nodeCount * 3];
        minForward = new float[nodeCount];
        ceilingY = new float[nodeCount];
        // The counter wraps every 64 instances, so the 65th rope repeats the first rope's phase.
        phaseOffset = (instanceCounter++ % 64) * 2.39996f;
        // Rest rig pose used for every binding, for the drape and for the stored chest-frame
        // shape.
        RigPose rail = new RigPose(PlayerRig.RIG);

        // One outline point per column, evenly spaced by arc length; row 0 nodes sit on these
        // points.
        float[] boundary = resample(profile.outlinePoints, columnCount);
        float rRim = 0f;
        // This chord length of the resampled points is the row-0 width, since lengthAt(0) returns
        // it.
        for (int i = 1; i < columnCount; i++) rRim += segmentLength(boundary, i - 1, i);
        totalLength = rRim;
        // Example: an outline 0.6 long with stanceWidth 1.2 and armSpan 0.1 gives 0.78.
        stretchedLength = rRim * (settings.stanceWidth + settings.armSpan);

        // Average of the rest and stretched lengths times heightMeters; substep divides weightKg
        // by it for the wind pull.
        meanSpan = 0.5f * (totalLength + stretchedLength) * profile.heightMeters;
        // Height is floored at 0.3 so that a very short profile does not get a huge wave number.
        waveNumber = (float) (6.911503837897546 / Math.max(0.3f, profile.heightMeters));
        phaseSin = new float[nodeCount];
        phaseCos = new float[nodeCount];
        tipWeight = new float[nodeCount];

        // strandRows counts row 0 plus the rows pinned after the drape, and the clamp keeps at
        // least two rows free. Example: six rows and hairStrands 9 give four pinned rows and two
        // free rows.
        int strandRows = Math.clamp(profile.hairStrands, 1, rowCount - 2);
        int particleCount = columnCount * strandRows;
        // Only the root row is pinned while draping; the arrays below are sized for every strand
        // row.
        movableCount = columnCount;
        nodeSource = new int[particleCount];
        parentBone = new int[particleCount];
        childBone = new int[particleCount];
        boneBlend = new float[particleCount];
        localOffsetA = new float[particleCount * 3];
        localOffsetB = new float[particleCount * 3];
        previousRestPose = new float[particleCount * 3];
        restPose = new float[particleCount * 3];
        // Target for computeDeviation, so that call leaves restPose alone.
        restPoseScratch = new float[particleCount * 3];

        // Each root node rides a blend of the chest and the clavicle on its side.
        for (int v = 0; v < columnCount; v++) {
            float px = boundary[v * 3], py = boundary[v * 3 + 1], pz = boundary[v * 3 + 2];
            nodeSource[v] = v;
            parentBone[v] = PlayerRig.BONE_CHEST;
            // The sign of x picks the clavicle on that side; x = 0 goes to the right one.
            childBone[v] = px < 0f ? PlayerRig.BONE_CLAV_L : PlayerRig.BONE_CLAV_R;
            // 0 up to |x| = 0.12 (chest only), 1 from 0.3 (clavicle only), smooth in between.
            boneBlend[v] = Pose.smoothstep(0.12f, 0.3f, Math.abs(px));
            // Offsets in both bones' frames let fillPose rebuild the point from either bone and
            // blend the two.
            toLocal(rail, parentBone[v], px, py, pz, localOffsetA, v * 3);
            toLocal(rail, childBone[v], px, py, pz, localOffsetB, v * 3);
        }

        // Total weight, at least 0.05, shared equally; 2 kg over 24 nodes gives about 0.083 each.
        float nodeMass = Math.max(0.05f, profile.weightKg) / nodeCount;
        for (int u = 0; u < rowCount; u++) {
            float t = (float) u / (rowCount - 1);
            // Full width of this row, so its nodes spread from -halfW/2 to +halfW/2.
            float halfW = lengthAt(t);
            for (int v = 0; v < columnCount; v++) {
                int i = u * columnCount + v;
                restX[i] = halfW * ((float) v / (columnCount - 1) - 0.5f);
                // 0 at row 0 and heightMeters at the last row.
                restArc[i] = t * profile.heightMeters;
                // Row 0 is pinned; the last row's mass is scaled by hipWidth (at least 0.1), so
                // hipWidth 2 halves its inverse mass.
                inverseMass[i] = u == 0 ? 0f
                    : u == rowCount - 1 ? 1f / (nodeMass * Math.max(0.1f, profile.hipWidth))
                        : 1f / nodeMass;
            }
        }
        // Wave phase per node, sampled at its rest position.
        for (int i = 0; i < nodeCount; i++) {
            // Phase falls with length and shifts across the row, so sin(swayPhase + phase) travels
            // from root toward tip.
            double f = -waveNumber * restArc[i] + restX[i] * 2.3;
            phaseSin[i] = (float) Math.sin(f);
            phaseCos[i] = (float) Math.cos(f);
            // 0 at the root, reaching 1 at 0.25 along the length.
            tipWeight[i] = Math.min(1f, restArc[i] * 4f);
        }

        // Room for eight edges per node; the loops below add at most six.
        int[] idxA = new int[2 * rowCount * columnCount * 4];
        int[] idxB = new int[idxA.length];
        int[] kindEdge = new int[idxA.length];
        int count = 0;
        for (int u = 0; u < rowCount; u++) {
            for (int v = 0; v + 1 < columnCount; v++) {
                // Row neighbours; addConstraint drops pairs inside the root row.
                count = addConstraint(idxA, idxB, kindEdge, count, u, v, u, v + 1, EDGE_STRUCTURAL);
            }
            if (u + 1 < rowCount) {
                for (int v = 0; v < columnCount; v++) {
                    // Column neighbours, then both diagonals of each cell.
                    count = addConstraint(idxA, idxB, kindEdge, count, u, v, u + 1, v, EDGE_STRUCTURAL);
                }
                for (int v = 0; v + 1 < columnCount; v++) {
                    count = addConstraint(idxA, idxB, kindEdge, count, u, v, u + 1, v + 1, EDGE_SHEAR);
                    count = addConstraint(idxA, idxB, kindEdge, count, u, v + 1, u + 1, v, EDGE_SHEAR);
                }
            }
            for (int v = 0; v + 2 < columnCount; v++) {
                // Bend edges two columns apart, also dropped in the root row.
                count = addConstraint(idxA, idxB, kindEdge, count, u, v, u, v + 2, EDGE_BEND);
            }
            if (u + 2 < rowCount) {
                for (int v = 0; v < columnCount; v++) {
                    // Edges two rows apart.
                    count = addConstraint(idxA, idxB, kindEdge, count, u, v, u + 2, v, EDGE_SKIP);
                }
            }
        }
        // Trim every per-edge array to the edges actually added.
        constraintCount = count;
        constraintA = new int[count];
        constraintB = new int[count];
        constraintKind = new int[count];
        restLength = new float[count];
        stretchCompliance = new float[count];
        lambda = new float[count];
        compressionAlpha = new float[count];
        compressionDenom = new float[count];
        invMassA = new float[count];
        invMassB = new float[count];
        shearCompliance = new float[count];
        stretchAlpha = new float[count];
        stretchDenom = new float[count];
        int structural = 0;
        for (int c = 0; c < count; c++) {
            constraintA[c] = idxA[c];
            constraintB[c] = idxB[c];
            constraintKind[c] = kindEdge[c];
            // Rest lengths come from the flat rest layout.
            float arc = restArc[idxA[c]] - restArc[idxB[c]];
            float lateral = restX[idxA[c]] - restX[idxB[c]];
            // The drape below may lengthen this.
            restLength[c] = (float) Math.sqrt(arc * arc + lateral * lateral);
            if (kindEdge[c] == EDGE_STRUCTURAL) structural++;
        }
        // structuralEdges lists the edges that limitDrag and the stretch statistics walk.
        structuralEdges = new int[structural];
        int structuralIndex = 0;
        for (int c = 0; c < count; c++) {
            if (constraintKind[c] == EDGE_STRUCTURAL) structuralEdges[structuralIndex++] = c;
        }
        // Needs the edge endpoints and inverse masses filled above.
        computeCompliance();
        rowAnchor = new int[nodeCount];
        maxDeviation = new float[nodeCount];
        for (int i = 0; i < nodeCount; i++) {
            int column = i % columnCount;
            // Until the drape ends, each node is measured from the root node of its column, at its
            // flat distance.
            rowAnchor[i] = column;
            float du = restArc[i] - restArc[column];
            float dv = restX[i] - restX[column];
            maxDeviation[i] = (float) Math.sqrt(du * du + dv * dv);
        }

        // Pose the colliders at the rest rig before draping.
        collider.invalidate();
        collider.updateTransforms(rail);
        // restPose and previousRestPose start equal, so drape substeps interpolate nothing and the
        // root row holds still.
        fillPose(rail, restPose);
        System.arraycopy(restPose, 0, previousRestPose, 0, restPose.length);
        // Equal frames likewise keep the collision frame fixed during the drape.
        fillFrame(rail, currentFrame);
        System.arraycopy(currentFrame, 0, previousFrame, 0, FRAME_SIZE);
        // Seed every row from the outline, spreading rows out and down.
        for (int row = 0; row < rowCount; row++) {
            for (int v = 0; v < columnCount; v++) {
                int i = row * columnCount + v;
                int i3 = i * 3;
                // Outline point of this column; every row of the column starts from it.
                float wx = boundary[v * 3], wy = boundary[v * 3 + 1], wz = boundary[v * 3 + 2];
                // Non-maned sheets push straight along +z.
                float ax = 0f, az = 1f;
                if (profile.hasMane) {
                    // Maned sheets push outward in the horizontal plane, away from a point
                    // ORIGIN_OFFSET along z; a node on that point falls back to +z.
                    float wl = (float) Math.sqrt(wx * wx + (wz - ORIGIN_OFFSET) * (wz - ORIGIN_OFFSET));
                    ax = wl > 1e-4f ? wx / wl : 0f;
                    az = wl > 1e-4f ? (wz - ORIGIN_OFFSET) / wl : 1f;
                }
                // Up to 0.3 of the rest length goes outward and the rest straight down. Example:
                // restArc 0.5 gives 0.3 outward and 0.2 down.
                float radius = restArc[i];
                float seed = Math.min(radius, 0.3f);
                float slack = Math.max(0f, radius - 0.3f);
                // variant counts full sine periods across the columns; the amplitude grows with
                // rRim / variant and with the square root of armSpan.
                if (profile.variant > 0 && !profile.hasMane && row > 0) {
                    // Sinusoidal bows across the row, fading in near the root.
                    float arc2 = rRim / profile.variant;
                    float bow = arc2 / (float) Math.PI * (float) Math.sqrt(Math.max(0f, profile.armSpan));
                    seed += 0.9f * bow * Math.min(1f, radius / SIDE_TOLERANCE)
                        * (float) Math.sin(2 * Math.PI * profile.variant * v / (columnCount - 1));
                }
                // Outline tangent in the horizontal plane.
                float otX = v + 1 < columnCount ? boundary[v * 3 + 3] - wx : wx - boundary[v * 3 - 3];
                float otZ = v + 1 < columnCount ? boundary[v * 3 + 5] - wz : wz - boundary[v * 3 - 1];
                float otLen = (float) Math.sqrt(otX * otX + otZ * otZ);
                // How far this node sits across the row beyond its root node, since rows widen
                // with lengthAt.
                float alArc = restX[i] - restX[v];
                // A degenerate tangent falls back to +x.
                positions[i3] = wx + seed * ax + (otLen > 1e-6f ? otX / otLen : 1f) * alArc;
                positions[i3 + 1] = wy - slack;
                positions[i3 + 2] = wz + seed * az + (otLen > 1e-6f ? otZ / otLen : 0f) * alArc;
            }
        }
        // Root nodes start exactly on the rig pose.
        for (int v = 0; v < columnCount; v++) {
            System.arraycopy(restPose, v * 3, positions, nodeSource[v] * 3, 3);
        }
        // No ground while draping.
        Arrays.fill(groundY, -1e9f);
        windForce.zero();
        // Turns off collideBody for the drape.
        initializing = true;
        float drapeFloor = Float.MAX_VALUE;
        // Lowest root node height; clampToFloor keeps free nodes no higher than this.
        for (int v = 0; v < columnCount; v++) drapeFloor = Math.min(drapeFloor, restPose[v * 3 + 1]);
        // A looser clamp while draping.
        currentStretch = 1.12f;
        // 240 fixed steps, two simulated seconds.
        for (int frame = 0; frame < 240; frame++) { substep(FIXED_DT, 1f); clampToFloor(drapeFloor); }
        // Lengthen rest lengths and deviation limits to fit the draped shape.
        currentStretch = STRETCH_FACTOR;
        // Three rounds: refit the limits to the current shape, then settle for 120 more steps
        // under them.
        for (int frame = 0; frame < CONSTRAINT_PASSES - 1; frame++) {
            for (int edge = 0; edge < constraintCount; edge++) {
                int aa = constraintA[edge] * 3, ab = constraintB[edge] * 3;
                float dx = positions[ab] - positions[aa];
                float dy = positions[ab + 1] - positions[aa + 1];
                float dz = positions[ab + 2] - positions[aa + 2];
                float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
                // An edge longer than 1.01 times rest gets rest = length / 1.01, so it ends
                // exactly 1% over; shorter edges keep their rest length.
                if (len > restLength[edge] * 1.01f) restLength[edge] = len / 1.01f;
            }
            for (int i = 0; i < nodeCount; i++) {
                int anchor = nodeSource[rowAnchor[i]] * 3;
                float dx = positions[i * 3] - positions[anchor];
                float dy = positions[i * 3 + 1] - positions[anchor + 1];
                float dz = positions[i * 3 + 2] - positions[anchor + 2];
                // Limits only grow, to cover the settled distance.
                maxDeviation[i] = Math.max(maxDeviation[i], (float) Math.sqrt(dx * dx + dy * dy + dz * dz));
            }
            for (int sub = 0; sub < 120; sub++) { substep(FIXED_DT, 1f); clampToFloor(drapeFloor); }
        }
        // Pin the remaining strand rows at their draped positions.
        for (int row = 1; row < strandRows; row++) {
            for (int v = 0; v < columnCount; v++) {
                int i = row * columnCount + v;
                nodeSource[i] = i;
                parentBone[i] = parentBone[v];
                childBone[i] = childBone[v];
                boneBlend[i] = boneBlend[v];
                // Offsets come from the draped positions, so fillPose at the rest rig reproduces
                // the settled shape.
                toLocal(rail, parentBone[i], positions[i * 3], positions[i * 3 + 1], positions[i * 3 + 2],
                    localOffsetA, i * 3);
                toLocal(rail, childBone[i], positions[i * 3], positions[i * 3 + 1], positions[i * 3 + 2],
                    localOffsetB, i * 3);
                // Zero inverse mass and velocity pin the node; from now on substep drives it from
                // restPose.
                inverseMass[i] = 0f;
                velocities[i * 3 + 1] = velocities[i * 3] = velocities[i * 3 + 2] = 0f;
            }
        }
        // fillPose, simulate and probeGround now walk every strand row.
        movableCount = particleCount;
        // Drop constraints between two pinned nodes.
        int kept = 0;
        for (int c = 0; c < constraintCount; c++) {
            // An edge with both ends pinned can move nothing. The compliance arrays are refilled
            // below, so only the four copied arrays need compacting.
            if (inverseMass[constraintA[c]] + inverseMass[constraintB[c]] == 0f) continue;
            constraintA[kept] = constraintA[c];
            constraintB[kept] = constraintB[c];
            constraintKind[kept] = constraintKind[c];
            restLength[kept] = restLength[c];
            kept++;
        }
        constraintCount = kept;
        // Rebuild the structural index list, since edge indices shifted.
        int remainingStructural = 0;
        for (int c = 0; c < constraintCount; c++) if (constraintKind[c] == EDGE_STRUCTURAL) remainingStructural++;
        structuralEdges = new int[remainingStructural];
        int remainingStructuralIndex = 0;
        for (int c = 0; c < constraintCount; c++) {
            if (constraintKind[c] == EDGE_STRUCTURAL) structuralEdges[remainingStructuralIndex++] = c;
        }
        // Recompute with the new inverse masses, where pinned ends contribute zero.
        computeCompliance();
        for (int i = 0; i < nodeCount; i++) {
            int column = i % columnCount;
            // Free nodes anchor to the last pinned row of their column, pinned nodes to
            // themselves. Example: with strandRows 3, row 5 column 1 anchors to particle 2 *
            // columnCount + 1.
            int anchorRow = Math.min(i / columnCount, strandRows - 1);
            int anchor = anchorRow * columnCount + column;
            int anchorNode = nodeSource[anchor];
            rowAnchor[i] = anchor;
            float du = restArc[i] - restArc[anchorNode];
            float dv = restX[i] - restX[anchorNode];
            float dx = positions[i * 3] - positions[anchorNode * 3];
            float dy = positions[i * 3 + 1] - positions[anchorNode * 3 + 1];
            float dz = positions[i * 3 + 2] - positions[anchorNode * 3 + 2];
            // The larger of the flat distance and the draped distance.
            maxDeviation[i] = Math.max((float) Math.sqrt(du * du + dv * dv),
                (float) Math.sqrt(dx * dx + dy * dy + dz * dz));
        }
        // Rest pose again, now covering every pinned row.
        fillPose(rail, restPose);
        System.arraycopy(restPose, 0, previousRestPose, 0, restPose.length);
        Quaternionf chestInv = rail.worldRotations[PlayerRig.BONE_CHEST].conjugate(new Quaternionf());
        Vector3f cp = rail.worldPositions[PlayerRig.BONE_CHEST];
        Vector3f lp = new Vector3f();

        // Store the draped shape in the chest's frame for resets and body collision.
        for (int i = 0; i < nodeCount; i++) {
            // The inverse chest rotation about the chest position gives chest-frame coordinates.
            chestInv.transform(lp.set(positions[i * 3], positions[i * 3 + 1], positions[i * 3 + 2]).sub(cp));
            localPositions[i * 3] = lp.x;
            localPositions[i * 3 + 1] = lp.y;
            localPositions[i * 3 + 2] = lp.z;
            // A NaN fringe adds no allowance.
            minForward[i] = lp.z - (Float.isNaN(profile.hairFringe) ? 0f : profile.hairFringe);
            // A NaN shoulderRoll gives no ceiling; otherwise the ceiling is at least 0.15 above
            // the draped height. Example: shoulderRoll 0.3 and lp.y 0.4 give 0.55.
            ceilingY[i] = Float.isNaN(profile.shoulderRoll) ? Float.MAX_VALUE
                : Math.max(profile.shoulderRoll, lp.y + CLEARANCE + 0.03f);
        }
        initializing = false;
        // The first simulate rebuilds the sheet from the stored shape.
        dirty = true;
    }

    /** Damps velocities and keeps free nodes at or below the drape floor while draping. */
    private void clampToFloor(float floorY) {
        // Each call keeps 90% of the velocity, so the drape's motion dies out over its steps.
        float factor = 0.9f;
        for (int i = 0; i < nodeCount * 3; i++) velocities[i] *= factor;
        // Row 0 is skipped, and pinned nodes are left alone.
        for (int i = columnCount; i < nodeCount; i++) {
            if (inverseMass[i] > 0f && positions[i * 3 + 1] > floorY) positions[i * 3 + 1] = floorY;
        }
    }

    /** Copies the state of another rope; per-substep scratch arrays start empty. */
    public RopeSim(RopeSim other) {
        settings = other.settings;
        collider = other.collider.copy();
        rowCount = other.rowCount;
        columnCount = other.columnCount;
        nodeCount = other.nodeCount;
        positions = other.positions.clone();
        restX = other.restX.clone();
        restArc = other.restArc.clone();
        totalLength = other.totalLength;
        stretchedLength = other.stretchedLength;

        previousPositions = other.previousPositions.clone();
        velocities = other.velocities.clone();
        inverseMass = other.inverseMass.clone();
        normals = other.normals.clone();
        groundY = other.groundY.clone();
        // Contact and timer state starts clear.
        onGround = new boolean[nodeCount];
        strained = new boolean[nodeCount];
        touched = new boolean[nodeCount];
        pulledTime = new float[nodeCount];
        releaseTimer = new float[nodeCount];
        movableCount = other.movableCount;
        nodeSource = other.nodeSource.clone();
        parentBone = other.parentBone.clone();
        childBone = other.childBone.clone();
        boneBlend = other.boneBlend.clone();
        localOffsetA = other.localOffsetA.clone();
        localOffsetB = other.localOffsetB.clone();
        previousRestPose = other.previousRestPose.clone();
        restPose = other.restPose.clone();
        restPoseScratch = new float[restPose.length];

        constraintCount = other.constraintCount;
        constraintA = other.constraintA.clone();
        constraintB = other.constraintB.clone();
        constraintKind = other.constraintKind.clone();
        restLength = other.restLength.clone();
        stretchCompliance = other.stretchCompliance.clone();
        // Multipliers and cached alphas and denominators are refilled at the start of every
        // substep, so zeroed arrays are enough.
        lambda = new float[other.lambda.length];
        compressionAlpha = new float[other.compressionAlpha.length];
        compressionDenom = new float[other.compressionDenom.length];
        invMassA = other.invMassA.clone();
        invMassB = other.invMassB.clone();
        shearCompliance = other.shearCompliance.clone();
        stretchAlpha = new float[other.stretchAlpha.length];
        stretchDenom = new float[other.stretchDenom.length];
        rowAnchor = other.rowAnchor.clone();
        maxDeviation = other.maxDeviation.clone();
        structuralEdges = other.structuralEdges.clone();
        localPositions = other.localPositions.clone();
        minForward = other.minForward.clone();
        ceilingY = other.ceilingY.clone();
        meanSpan = other.meanSpan;
        waveNumber = other.waveNumber;
        phaseSin = other.phaseSin.clone();
        phaseCos = other.phaseCos.clone();
        tipWeight = other.tipWeight.clone();
        // The copy takes a fresh phase from the shared counter rather than the source's.
        phaseOffset = (instanceCounter++ % 64) * 2.39996f;
        System.arraycopy(other.previousFrame, 0, previousFrame, 0, FRAME_SIZE);
        System.arraycopy(other.currentFrame, 0, currentFrame, 0, FRAME_SIZE);
        // The next simulate rebuilds from localPositions, replacing the copied positions.
        dirty = true;
    }

    /** Rest width of the row at normalised length {@code t}. */
    public float lengthAt(float t) {
        // linear spread plus an arm-span bulge near the root
        return totalLength * (1f + (settings.stanceWidth - 1f) * t
            + settings.armSpan * Pose.smoothstep(0f, 0.15f, t));
    }

    /**
     * Appends one edge from grid cell (u1, v1) to (u2, v2) and returns the new count; the caller's
     * arrays must have room.
     */
    private int addConstraint(int[] ia, int[] ib, int[] ik, int count, int u1, int v1, int u2, int v2, int kind) {
        // root nodes never connect to each other; the rig carries them
        if (u1 == 0 && u2 == 0) return count;
        // Row-major node index.
        ia[count] = u1 * columnCount + v1;
        ib[count] = u2 * columnCount + v2;
        ik[count] = kind;
        return count + 1;
    }

    /**
     * Fills invMassA/B and the two compliance arrays from constraintKind and inverseMass; it must
     * run again whenever either changes.
     */
    private void computeCompliance() {
        // Stiffness in [0,1], 1 = rigid. Compliance = invMass * (1 - stiffness) / stiffness * h^2.
        float armStiffness = Math.clamp(settings.armReach, 0.001f, 1f);
        float shinStiffness = Math.clamp(settings.shinReach, 0.001f, 1f);
        float handStiffness = Math.clamp(settings.handSize, 0.001f, 1f);
        for (int c = 0; c < constraintCount; c++) {
            int kind = constraintKind[c];
            // Structural edges are rigid and get zero compliance.
            float stiffness = (kind == EDGE_STRUCTURAL) ? 1f
                : (kind == EDGE_SHEAR) ? armStiffness
                : (kind == EDGE_BEND) ? shinStiffness
                : handStiffness;
            float waw = inverseMass[constraintA[c]];
            float wbw = inverseMass[constraintB[c]];
            // True when B lies a full row or more past A: column, skip and main-diagonal edges.
            // The other diagonal differs by columnCount - 1.
            boolean crossStrand = constraintB[c] - constraintA[c] >= columnCount;
            invMassA[c] = waw;
            invMassB[c] = wbw;
            float weight = waw + wbw;
            // Example: stiffness 0.5 gives weight times FIXED_DT squared. substep divides by dt
            // squared, so at dt = FIXED_DT the first pass corrects stiffness times the error.
            stretchCompliance[c] = stiffness >= 1f ? 0f : weight * (1f - stiffness) / stiffness * FIXED_DT * FIXED_DT;
            // Profiles with variants soften in-row edges and shear under compression.
            float shearStiffness = settings.variant > 0
                && (!crossStrand && (kind == EDGE_STRUCTURAL || kind == EDGE_BEND) || kind == EDGE_SHEAR)
                ? Math.min(stiffness, SLIP_LIMIT) : stiffness;
            // Used while the edge is shorter than rest; it equals stretchCompliance unless the
            // variant cap applies.
            shearCompliance[c] = shearStiffness >= 1f ? 0f
                : weight * (1f - shearStiffness) / shearStiffness * FIXED_DT * FIXED_DT;
        }
    }

    /**
     * Number of resets so far, counting the one the first simulate performs.
     */
    public int getFrameCount() { return frameCount; }

    /** Forces a reset at the next simulate() call. */
    public void markDirty() { dirty = true; }

    /**
     * One frame of simulation: update the colliders, pinned pose and collision
     * frames, then run up to {@link #MAX_SUBSTEPS} substeps. A dirty rope, a
     * large jump of the pinned pose or non-finite state triggers a reset.
     */
    public void simulate(float dt, RigPose rig, SurfaceProbe support,
                         Vector3fc anchor, Vector3fc windField) {
        // Zero, negative or NaN dt does nothing.
        if (!(dt > 0f)) return;
        float totalDt = dt;
        // Only this much of a long frame is simulated, and the rest is carried below. Example: dt
        // 1/60 gives two substeps of 1/120.
        float step = Math.min(dt, 0.08888889f);

        // Colliders and yaw come first, since fillPose and fillFrame read baseYaw.
        collider.updateTransforms(rig);
        baseYaw = computeYaw(rig);
        // Last frame's pose becomes the interpolation start.
        System.arraycopy(restPose, 0, previousRestPose, 0, restPose.length);
        fillPose(rig, restPose);

        System.arraycopy(currentFrame, 0, previousFrame, 0, FRAME_SIZE);
        fillFrame(rig, currentFrame);

        float ax = anchor.x(), ay = anchor.y(), az = anchor.z();
        // A non-finite anchor counts as zero.
        if (!Float.isFinite(ax) || !Float.isFinite(ay) || !Float.isFinite(az)) { ax = ay = az = 0f; }
        // A pinned node that moved 4 units or more in one frame forces a reset.
        boolean reanchor = false;
        for (int i = 0; i < movableCount && !reanchor; i++) {
            int idx = i * 3;
            float dx = restPose[idx] - previousRestPose[idx];
            float dy = restPose[idx + 1] - previousRestPose[idx + 1];
            float dz = restPose[idx + 2] - previousRestPose[idx + 2];
            // Uses the squared distance against 16, written so that NaN also triggers a reset.
            reanchor = !(dx * dx + dy * dy + dz * dz < 16f);
        }
        if (dirty || reanchor) {
            // A reset replaces the substeps for this frame.
            resetState(rig, ax, ay, az);
            lastAnchorX = ax;
            lastAnchorY = ay;
            lastAnchorZ = az;
            return;
        }

        if (totalDt > step) {
            // Carry everything through the part of the frame that is not simulated.
            float skipped = 1f - step / totalDt;
            // Only the chest's translation is carried, not its rotation.
            float shiftX = (currentFrame[0] - previousFrame[0]) * skipped;
            float shiftY = (currentFrame[1] - previousFrame[1]) * skipped;
            float shiftZ = (currentFrame[2] - previousFrame[2]) * skipped;
            for (int i = 0; i < nodeCount; i++) {
                positions[i * 3] += shiftX;
                positions[i * 3 + 1] += shiftY;
                positions[i * 3 + 2] += shiftZ;
            }
            for (int i = 0; i < restPose.length; i++) {
                previousRestPose[i] += (restPose[i] - previousRestPose[i]) * skipped;
            }
            for (int i = 0; i < FRAME_SIZE; i++) {
                previousFrame[i] += (currentFrame[i] - previousFrame[i]) * skipped;
            }
            // Colliders blend by the same fraction.
            collider.blendPositions(skipped);
        }

        // A vertical velocity rising from below -6 by more than 6 marks a landing.
        if (lastHeight < -6f && (ay - lastHeight) > 6f) recoilTimer = 0.15f;
        else recoilTimer = Math.max(0f, recoilTimer - totalDt);
        lastHeight = ay;

        // A non-finite wind result is zeroed.
        windForce.set(windField.x(), windField.y(), windField.z()).mul(settings.beltWidth);
        if (!Float.isFinite(windForce.x) || !Float.isFinite(windForce.y) || !Float.isFinite(windForce.z)) windForce.zero();
        lastAnchorX = ax;
        lastAnchorY = ay;
        lastAnchorZ = az;
        // Ground heights are probed once per frame, before the substeps.
        probeGround(support);
        // The 1e-4 keeps an exact multiple of MAX_SUBSTEP from rounding up: a step of 1/90 gives
        // one substep.
        int substeps = Math.min(MAX_SUBSTEPS, (int) Math.ceil(step / MAX_SUBSTEP - 1e-4f));
        float subDt = step / substeps;
        for (int i = 0; i < substeps; i++) {
            // blend runs 1/n, 2/n up to 1, so the last substep reaches the current pose and
            // frames.
            substep(subDt, (float) (i + 1) / substeps);
        }
        // Puts pinned nodes exactly on this frame's pose.
        for (int i = 0; i < movableCount; i++) System.arraycopy(restPose, i * 3, positions, nodeSource[i] * 3, 3);

        // A NaN or infinity in any position or velocity rebuilds the sheet.
        if (!allFinite()) resetState(rig, ax, ay, az);
    }

    /** Rebuilds the rope from its stored chest-frame shape and settles it. */
    private void resetState(RigPose rig, float anchorX, float anchorY, float anchorZ) {
        // Counted by getFrameCount.
        frameCount++;
        collider.invalidate();
        collider.updateTransforms(rig);
        // No pose interpolation during the settle.
        System.arraycopy(restPose, 0, previousRestPose, 0, restPose.length);
        fillFrame(rig, currentFrame);
        System.arraycopy(currentFrame, 0, previousFrame, 0, FRAME_SIZE);
        // Face the chest's heading, plus the current yaw offset.
        Vector3f cp = rig.worldPositions[PlayerRig.BONE_CHEST];
        scratchB.set(0f, 0f, 1f); rig.worldRotations[PlayerRig.BONE_CHEST].transform(scratchB);
        // Heading of the chest's forward axis about the vertical; a forward near vertical, or a
        // non-finite heading, gives 0.
        float settleYaw = (float) Math.atan2(scratchB.x, scratchB.z);
        if (!Float.isFinite(settleYaw) || scratchB.x * scratchB.x + scratchB.z * scratchB.z < 1e-6f) settleYaw = 0f;
        // Only a rotation about the vertical is applied to the stored chest-frame shape, so chest
        // pitch and roll are not.
        yawRotation.rotationY(settleYaw + baseYaw);
        for (int i = 0; i < nodeCount; i++) {
            // Forward nudge growing with length: restArc 0.05 gives 0.0375, and 1/3 or more gives
            // 0.25. The root row gets none.
            float a = restArc[i] > 0f ? 0.25f * Math.min(1f, restArc[i] * 3f) : 0f;
            scratchA.set(localPositions[i * 3], localPositions[i * 3 + 1], localPositions[i * 3 + 2] + a);
            yawRotation.transform(scratchA).add(cp);
            positions[i * 3] = scratchA.x; positions[i * 3 + 1] = scratchA.y; positions[i * 3 + 2] = scratchA.z;
            // The settle below runs in the body's frame, so every node starts it at rest.
            velocities[i * 3] = 0f; velocities[i * 3 + 1] = 0f; velocities[i * 3 + 2] = 0f;
        }
        // Pinned nodes go back onto the rig pose.
        for (int i = 0; i < movableCount; i++) System.arraycopy(restPose, i * 3, positions, nodeSource[i] * 3, 3);
        Arrays.fill(pulledTime, 0f);
        Arrays.fill(releaseTimer, 0f);
        // lastHeight takes the anchor y so that recoil detection starts fresh.
        lastHeight = anchorY; recoilTimer = 0f;
        // Zero anchor vector, no ground and no wind during the settle.
        lastAnchorX = lastAnchorY = lastAnchorZ = 0f;
        Arrays.fill(groundY, -1e9f);
        windForce.zero();
        // 20 fixed steps, halving every velocity after each.
        for (int i = 0; i < 20; i++) {
            substep(FIXED_DT, 1f);
            for (int j = 0; j < nodeCount * 3; j++) velocities[j] *= 0.5f;
        }
        // Ending every node at the anchor velocity keeps the rebuilt rope from lagging behind a
        // moving body.
        for (int i = 0; i < nodeCount; i++) {
            velocities[i * 3] = anchorX; velocities[i * 3 + 1] = anchorY; velocities[i * 3 + 2] = anchorZ;
        }
        dirty = false;
    }

    /**
     * Advances the sheet by dt. blend in (0, 1] is how far through the frame this substep ends,
     * and sets the pinned pose, the collision frame and the colliders.
     */
    private void substep(float dt, float blend) {
        float[] x = positions, xp = previousPositions, vel = velocities, invM = inverseMass;
        elapsedTime += dt;

        for (int i = 0; i < nodeCount; i++) {
            // Cooldowns count down per substep and may end slightly below zero.
            if (releaseTimer[i] > 0f) releaseTimer[i] -= dt;
            touched[i] = false;
        }
        // The collider's own computeBounds receives the substep's blend.
        collider.computeBounds(blend);

        for (int i = 0; i < FRAME_SIZE; i++) {
            // Lerp of all six vectors between the two frames.
            interpFrame[i] = previousFrame[i] + (currentFrame[i] - previousFrame[i]) * blend;
        }

        // Renormalise the interpolated axes; slots 0 and 9 are positions.
        for (int i = 3; i < FRAME_SIZE; i += 3) {
            if (i == 9) continue;
            float len = (float) Math.sqrt(interpFrame[i] * interpFrame[i]
                + interpFrame[i + 1] * interpFrame[i + 1]
                + interpFrame[i + 2] * interpFrame[i + 2]);
            if (len > 1e-6f) {
                interpFrame[i] /= len; interpFrame[i + 1] /= len; interpFrame[i + 2] /= len;
            }
        }

        // Pinned nodes follow the interpolated pose; velocity by finite difference.
        for (int i = 0; i < movableCount; i++) {
            int s = i * 3, d = nodeSource[i] * 3;
            xp[d] = x[d]; xp[d + 1] = x[d + 1]; xp[d + 2] = x[d + 2];
            // Pinned nodes ride the pose lerp. Their finite-difference velocity is what remains,
            // since the final velocity loop skips them.
            x[d] = previousRestPose[s] + (restPose[s] - previousRestPose[s]) * blend;
            x[d + 1] = previousRestPose[s + 1] + (restPose[s + 1] - previousRestPose[s + 1]) * blend;
            x[d + 2] = previousRestPose[s + 2] + (restPose[s + 2] - previousRestPose[s + 2]) * blend;
            vel[d] = (x[d] - xp[d]) / dt;
            vel[d + 1] = (x[d + 1] - xp[d + 1]) / dt;
            vel[d + 2] = (x[d + 2] - xp[d + 2]) / dt;
        }

        // Anchor vector stored by simulate; it is the velocity free nodes relax toward and the
        // base of the speed cap.
        float anchorVx = lastAnchorX;
        float anchorVy = lastAnchorY;
        float anchorVz = lastAnchorZ;

        computeNormals();
        HeroProfile s = settings;
        // Velocity change from gravity this substep.
        float gravityStep = BASE_SCALE * s.chestWidth * dt;
        float massRatio = Math.max(0.05f, s.weightKg) / Math.max(0.01f, meanSpan);
        // Profiles heavier per meanSpan get less wind pull.
        float tiltFactor = s.footSize / massRatio;
        // Share of the tangential relative wind added per substep, at most all of it.
        float airFactor = Math.min(1f, s.capeLength * dt);
        float speed = (float) Math.sqrt(anchorVx * anchorVx + anchorVy * anchorVy + anchorVz * anchorVz);
        // Velocities relax toward the anchor's; slower anchors and recoil relax faster.
        float trailDecay = (float) Math.exp(-(s.jawWidth * (1f + 1.5f * Math.max(0f, 1f - speed / 3f))
            * (recoilTimer > 0f ? 3 : 1)) * dt);
        // Gust multiplier from three sines whose weights sum to 1, so it stays within 1 ± eyeSize.
        float end = 1f + s.eyeSize * (0.55f * (float) Math.sin(elapsedTime * 0.83 + phaseOffset)
            + 0.3f * (float) Math.sin(elapsedTime * 2.1 + phaseOffset * 1.7)
            + 0.15f * (float) Math.sin(elapsedTime * 5.3 + phaseOffset * 0.3));
        // Crosswise gust that adds a share of the wind turned 90 degrees in the horizontal plane.
        float lateralGust = s.eyeSize * 0.35f * (float) Math.sin(elapsedTime * 1.37 + phaseOffset * 2.3);
        float gfx = windForce.x * end - windForce.z * lateralGust;
        float gfy = windForce.y * end;
        float gfz = windForce.z * end + windForce.x * lateralGust;
        // Caps the normal wind component used for the pull; at least 0.1.
        float pullCap = Math.max(0.1f, s.hairSway);
        // The sway frequency is 1.3 cycles per second plus 0.22 per unit of anchor speed; the
        // modulo keeps the phase bounded.
        swayPhase = (swayPhase + 6.2831855f * (1.3f + 0.22f * speed) * dt) % 6283.1855f;
        float swaySin = (float) Math.sin(swayPhase);
        float swayCos = (float) Math.cos(swayPhase);
        float rippleFactor = s.noseSize * 0.18f;
        for (int i = 0; i < nodeCount; i++) {
            // Pinned nodes keep their finite-difference velocity and position.
            if (invM[i] == 0) { continue; }
            int i3 = i * 3;
            // Gravity enters the velocity before the wind is measured against it.
            float vx = vel[i3], vy = vel[i3 + 1] - gravityStep, vz = vel[i3 + 2];
            float nx = normals[i3], ny = normals[i3 + 1], nz = normals[i3 + 2];
            // Wind relative to the node, split into normal and tangential parts.
            float rx = gfx - vx, ry = gfy - vy, rz = gfz - vz;
            float gustNormal = rx * nx + ry * ny + rz * nz;
            float breeze = (float) Math.sqrt(rx * rx + ry * ry + rz * rz);
            // Grows with relative wind speed and saturates at 6.
            float saturatedCurrent = Math.min(1f, breeze * 0.16666667f);
            // The ripple adds sin(swayPhase + node phase), weighted by tipWeight, to the normal
            // component; it grows with the cube of the relative speed below 6 and linearly above.
            if (rippleFactor > 0f) {
                gustNormal += rippleFactor * breeze * saturatedCurrent * saturatedCurrent
                    * (swaySin * phaseCos[i] + swayCos * phaseSin[i]) * tipWeight[i];
            }
            // Fraction of the normal wind applied, at most 1; |gustNormal| is first capped at
            // pullCap.
            float pull = Math.min(1f, tiltFactor * Math.min(Math.abs(gustNormal), pullCap) * dt);
            float pushedX = vx + nx * gustNormal * pull;
            float pushedY = vy + ny * gustNormal * pull;
            float pushedZ = vz + nz * gustNormal * pull;
            // Tangential part of the relative wind.
            float tx = rx - nx * gustNormal, ty = ry - ny * gustNormal, tz = rz - nz * gustNormal;
            pushedX += tx * airFactor;
            pushedY += ty * airFactor;
            pushedZ += tz * airFactor;
            // Relax toward the anchor vector: trailDecay 1 keeps the pushed velocity, 0 takes the
            // anchor's.
            vel[i3] = anchorVx + (pushedX - anchorVx) * trailDecay;
            vel[i3 + 1] = anchorVy + (pushedY - anchorVy) * trailDecay;
            vel[i3 + 2] = anchorVz + (pushedZ - anchorVz) * trailDecay;
            // Save the pre-integration position, then step explicitly.
            xp[i3] = x[i3]; xp[i3 + 1] = x[i3 + 1]; xp[i3 + 2] = x[i3 + 2];
            x[i3] += vel[i3] * dt;
            x[i3 + 1] += vel[i3 + 1] * dt;
            x[i3 + 2] += vel[i3 + 2] * dt;
        }

        // XPBD: reset multipliers and cache per-edge alphas and denominators.
        Arrays.fill(lambda, 0, constraintCount, 0f);
        // At dt = FIXED_DT the alpha equals weight times (1 - s) / s; a smaller dt raises alpha
        // and softens each substep's correction.
        float alphaScale = 1f / (dt * dt);
        // Body collision stays off during the constructor's drape.
        boolean collideWithBody = !initializing;
        float[] compressionAlpha = this.compressionAlpha;
        float[] compressionDenom = this.compressionDenom;
        float[] stretchAlpha = this.stretchAlpha;
        float[] stretchDenom = this.stretchDenom;
        float[] invMassA = this.invMassA;
        float[] invMassB = this.invMassB;
        for (int c = 0; c < constraintCount; c++) {
            compressionAlpha[c] = stretchCompliance[c] * alphaScale;
            compressionDenom[c] = 1f / (invMassA[c] + invMassB[c] + compressionAlpha[c]);
            stretchAlpha[c] = shearCompliance[c] * alphaScale;
            stretchDenom[c] = 1f / (invMassA[c] + invMassB[c] + stretchAlpha[c]);
        }
        for (int pass = 0; pass < CONSTRAINT_PASSES; pass++) {
            for (int c = 0; c < constraintCount; c++) {
                int index1 = constraintA[c], index2 = constraintB[c];
                int i30 = index1 * 3, i31 = index2 * 3;
                float deltaX = x[i31] - x[i30];
                float deltaY = x[i31 + 1] - x[i30 + 1];
                float deltaZ = x[i31 + 2] - x[i30 + 2];
                float len = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ);
                if (len < 1e-7f) continue;
                float rest = restLength[c];
                float deltaLambda;
                // A short edge uses the arrays built from shearCompliance, a long one those built
                // from stretchCompliance.
                if (len < rest) {
                    deltaLambda = (rest - len - stretchAlpha[c] * lambda[c]) * stretchDenom[c];
                } else {
                    deltaLambda = (rest - len - compressionAlpha[c] * lambda[c]) * compressionDenom[c];
                }
                // lambda accumulates across passes, so later passes account for the compliance
                // already spent.
                lambda[c] += deltaLambda;
                // Scales the edge vector into a correction of deltaLambda along it.
                float invLen = deltaLambda / len;
                float wa = invMassA[c];
                float wb = invMassB[c];
                float rpx = deltaX * invLen, rpy = deltaY * invLen, rpz = deltaZ * invLen;
                // Negative deltaLambda (edge too long) pulls A toward B and B toward A, each
                // weighted by its inverse mass; pinned ends weigh zero and stay.
                x[i30] -= rpx * wa;
                x[i30 + 1] -= rpy * wa;
                x[i30 + 2] -= rpz * wa;
                x[i31] += rpx * wb;
                x[i31 + 1] += rpy * wb;
                x[i31 + 2] += rpz * wb;
            }
            // Anchor sphere limits after every pass.
            clampDeviation();
            // Body and ground collisions only on the last pass.
            if (pass == CONSTRAINT_PASSES - 1) {
                if (collideWithBody) collideBody(s.hairFringe);
                resolveGround(s.lineWidth);
            }
        }
        // Plain stretch clamp with no marking, then collisions again, since the clamp can push
        // nodes back into colliders.
        limitDrag(currentStretch, Float.MAX_VALUE, false);
        if (collideWithBody) collideBody(s.hairFringe);
        resolveGround(0f);
        // Repeat the stretch clamp, alternating direction, until nothing moves.
        for (int pass = 0; pass < CHAIN_CAP
            && limitDrag(currentStretch, currentStretch + 0.01999998f, (pass & 1) != 0); pass++) {
        }

        // Nodes strained long enough are released from body contact for a moment.
        for (int i = 0; i < nodeCount; i++) {
            // A substep without strain resets the count.
            if (!strained[i]) pulledTime[i] = 0f;
            else {
                strained[i] = false;
                // About 0.05 s of consecutive strain starts the RESET_DELAY cooldown and restarts
                // the count.
                if ((pulledTime[i] += dt) >= 0.05f) { pulledTime[i] = 0f; releaseTimer[i] = RESET_DELAY; }
            }
        }

        float invDt = 1f / dt;
        // Horizontal damping on the ground; ornamentScale 0 disables it.
        float groundDamp = (float) Math.exp(-20f * s.ornamentScale * dt);
        float vMax2 = MAX_VELOCITY * MAX_VELOCITY;
        for (int i = 0; i < nodeCount; i++) {
            if (invM[i] == 0) {
                continue;
            }
            int i3 = i * 3;
            // Velocity from the position change, so constraint and collision corrections become
            // velocity.
            float vx = (x[i3] - xp[i3]) * invDt, vy = (x[i3 + 1] - xp[i3 + 1]) * invDt, vz = (x[i3 + 2] - xp[i3 + 2]) * invDt;
            // Grounded nodes cannot keep falling.
            if (onGround[i]) { vx *= groundDamp; vz *= groundDamp; if (vy < 0f) vy = 0f; }
            // Limit speed relative to the anchor.
            float rx = vx - anchorVx, ry = vy - anchorVy, rz = vz - anchorVz;
            float sp2 = rx * rx + ry * ry + rz * rz;
            // Example: a node 60 faster than the anchor is scaled by 0.5, down to 30.
            if (sp2 > vMax2) {
                float scale = MAX_VELOCITY / (float) Math.sqrt(sp2);
                vx = anchorVx + rx * scale;
                vy = anchorVy + ry * scale;
                vz = anchorVz + rz * scale;
            }
            vel[i3] = vx; vel[i3 + 1] = vy; vel[i3 + 2] = vz;
        }
    }

    /** Selects the colliders inside the particles' bounding box, grown by {@code padding}. */
    void computeBounds(float padding) {
        float[] x = positions;
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, minZ = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
        int floats = nodeCount * 3;
        // Scans every node, pinned ones included.
        for (int i = 0; i < floats; i += 3) {
            float px = x[i], py = x[i + 1], pz = x[i + 2];
            if (px < minX) minX = px;
            if (px > maxX) maxX = px;
            if (py < minY) minY = py;
            if (py > maxY) maxY = py;
            if (pz < minZ) minZ = pz;
            if (pz > maxZ) maxZ = pz;
        }
        collider.selectInBox(minX - padding, minY - padding, minZ - padding,
            maxX + padding, maxY + padding, maxZ + padding);
    }

    /**
     * Pulls any free node whose distance from its anchor exceeds
     * {@code maxDeviation[i]} back onto the sphere of that radius.
     */
    private void clampDeviation() {
        float[] x = positions;
        // Row 0 is skipped, and the anchor particle is resolved through nodeSource to its node.
        for (int i = columnCount; i < nodeCount; i++) {
            if (inverseMass[i] == 0f) continue;
            int i3 = i * 3;
            int a = nodeSource[rowAnchor[i]] * 3;
            float dx = x[i3] - x[a];
            float dy = x[i3 + 1] - x[a + 1];
            float dz = x[i3 + 2] - x[a + 2];
            float limit = maxDeviation[i];
            float len2 = dx * dx + dy * dy + dz * dz;
            if (len2 <= limit * limit) continue;
            // Example: limit 0.5 and distance 0.6 scale the offset by about 0.833.
            float scale = limit / (float) Math.sqrt(len2);
            x[i3] = x[a] + dx * scale;
            x[i3 + 1] = x[a + 1] + dy * scale;
            x[i3 + 2] = x[a + 2] + dz * scale;
        }
    }

    /**
     * Hard clamp on structural edges longer than {@code stretchLimit} times
     * rest. When {@code strainLimit} is finite, the moved nodes are marked
     * touched, and those past {@code strainLimit} times rest strained.
     * Returns whether any edge was corrected.
     */
    private boolean limitDrag(float stretchLimit, float strainLimit, boolean reverse) {
        boolean model = false;
        float[] pos = positions;
        float[] inv = inverseMass;
        int columns = columnCount;
        int edgeCount = structuralEdges.length;
        for (int edge = 0; edge < edgeCount; edge++) {
            // Reverse order changes which end of the sheet is corrected first on alternate calls.
            int edgeIndex = structuralEdges[reverse ? edgeCount - 1 - edge : edge];
            int u = constraintA[edgeIndex], b = constraintB[edgeIndex];
            float wm = inv[u], wp = inv[b];
            if (wm + wp == 0f) continue;
            // Along the length only the node further from the root moves.
            if (b - u >= columns && wp > 0f) wm = 0f;
            float wSum = wm + wp;
            int u3 = u * 3, b3 = b * 3;
            float deltaX = pos[b3] - pos[u3];
            float deltaY = pos[b3 + 1] - pos[u3 + 1];
            float deltaZ = pos[b3 + 2] - pos[u3 + 2];
            float lengthSq = deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ;
            // Example: rest 0.1 and stretchLimit 1.04 give 0.104.
            float limit = restLength[edgeIndex] * stretchLimit;
            // The 1.0005 factor on the squared length lets edges about 0.025% over the limit pass.
            if (lengthSq <= limit * limit * 1.0005f) continue;
            float len = (float) Math.sqrt(lengthSq);
            // Moves the ends so the edge ends exactly at the limit: length 0.11 against limit
            // 0.104 shifts B 0.006 toward A when A is held.
            float correction = (len - limit) / (len * wSum);
            model = true;
            // Marking happens only on the repeated clamp; the first call passes Float.MAX_VALUE.
            if (strainLimit < Float.MAX_VALUE) {
                touched[u] |= wm > 0f;
                touched[b] = true;
                // Strain is measured on the length before this correction.
                if (len > restLength[edgeIndex] * strainLimit) {
                    strained[u] |= wm > 0f;
                    strained[b] = true;
                }
            }
            pos[u3] += deltaX * correction * wm;
            pos[u3 + 1] += deltaY * correction * wm;
            pos[u3 + 2] += deltaZ * correction * wm;
            pos[b3] -= deltaX * correction * wp;
            pos[b3 + 1] -= deltaY * correction * wp;
            pos[b3 + 2] -= deltaZ * correction * wp;
        }
        return model;
    }

    /** Resolves free nodes against the body colliders and lifts them above the ground. */
    private void resolveGround(float threshold) {
        // Selects colliders near the sheet, with the box grown by threshold plus 0.01.
        computeBounds(threshold + 0.01f);
        float[] x = positions;
        for (int i = 0; i < nodeCount; i++) {
            if (inverseMass[i] == 0f) continue;
            // A node on cooldown skips the body contact.
            boolean resolved = releaseTimer[i] <= 0f
                && collider.resolvePoint(x, i * 3, threshold);
            if (resolved) touched[i] = true;
            // Ground plus lineWidth is the lowest a free node may sit; groundY -1e9 means no
            // ground.
            float minY = groundY[i] + settings.lineWidth;
            if (x[i * 3 + 1] < minY) {
                x[i * 3 + 1] = minY;
                onGround[i] = true;
            } else {
                // Within 0.01 above that height still counts as grounded.
                onGround[i] = x[i * 3 + 1] < minY + 0.01f;
            }
        }
    }

    /** Per-node normals from the cross product of the column and row differences. */
    private void computeNormals() {
        float[] x = positions, normal = normals;
        int c = columnCount, r = rowCount;
        for (int i = 0; i < r; i++) {
            // Central differences inside the grid, one-sided on the border rows and columns.
            int aboveRow = i > 0 ? i - 1 : i;
            int belowRow = i + 1 < r ? i + 1 : i;
            for (int j = 0; j < c; j++) {
                int left = j > 0 ? j - 1 : j;
                int right = j + 1 < c ? j + 1 : j;
                int iLeft = (i * c + left) * 3, iRight = (i * c + right) * 3;
                int iUp = (aboveRow * c + j) * 3, iDown = (belowRow * c + j) * 3;
                float uDx = x[iRight] - x[iLeft], uDy = x[iRight + 1] - x[iLeft + 1], uDz = x[iRight + 2] - x[iLeft + 2];
                float vDx = x[iDown] - x[iUp], vDy = x[iDown + 1] - x[iUp + 1], vDz = x[iDown + 2] - x[iUp + 2];
                // Column direction crossed with row direction.
                float nx = vDy * uDz - vDz * uDy;
                float ny = vDz * uDx - vDx * uDz;
                float nz = vDx * uDy - vDy * uDx;
                float mag = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
                int o = (i * c + j) * 3;
                if (mag > 1e-12f) {
                    normal[o] = nx / mag; normal[o + 1] = ny / mag; normal[o + 2] = nz / mag;
                } else {
                    // A degenerate neighbourhood falls back to +z.
                    normal[o] = 0f; normal[o + 1] = 0f; normal[o + 2] = 1f;
                }
            }
        }
    }

    /**
     * Rebuilds {@link #groundY}: one downward probe from the pinned centre,
     * then a shorter probe per free node near or below that height.
     */
    private void probeGround(SurfaceProbe probe) {
        // No probe clears the ground for every node.
        if (probe == null) {
            Arrays.fill(groundY, -1e9f);
            return;
        }
        // Centre of all pinned particles.
        float cx = 0f, cy = 0f, cz = 0f;
        for (int i = 0; i < movableCount; i++) {
            cx += restPose[i * 3];
            cy += restPose[i * 3 + 1];
            cz += restPose[i * 3 + 2];
        }
        cx /= movableCount; cy /= movableCount; cz /= movableCount;
        // The long probe from the centre reaches this plus 3.
        float reach = settings.heightMeters + 0.5f;
        boolean hasColumn = probe.probe(cx, cy, cz, 0f, -1f, 0f,
            reach + 3f, scratchA, scratchB) && scratchA.y < cy - 0.001f;
        float column = hasColumn ? scratchA.y : -1e9f;
        for (int i = 0; i < nodeCount; i++) {
            int i3 = i * 3;
            float nx = positions[i3], py = positions[i3 + 1], nz = positions[i3 + 2];
            groundY[i] = column;
            // Pinned nodes, and nodes more than 1.2 above the higher of the centre ground and cy -
            // reach, keep the centre value. Example: cy 1.5, heightMeters 1 and ground at 0 skip
            // nodes above 1.2.
            if (inverseMass[i] == 0f || py > Math.max(column, cy - reach) + 1.2f) {
                continue;
            }
            // Probes from 0.6 above the higher of the node and the centre ground, 2.5 down.
            float start = Math.max(py, column) + 0.6f;
            if (probe.probe(nx, start, nz, 0f, -1f, 0f,
                    2.5f, scratchA, scratchB) && scratchA.y < start - 0.001f) {
                groundY[i] = scratchA.y;
            }
        }
    }

    /**
     * Writes the pinned positions for the rig into {@code out}. With a yaw
     * offset, rows past the root turn about the chest and are resolved
     * against the colliders.
     */
    private void fillPose(RigPose rig, float[] out) {
        Vector3f chestPos = rig.worldPositions[PlayerRig.BONE_CHEST];
        // Strand rows turn by 60% of baseYaw.
        float turnCos = (float) Math.cos(baseYaw * 0.6f);
        float turnSin = (float) Math.sin(baseYaw * 0.6f);
        for (int i = 0; i < movableCount; i++) {
            int s = i * 3;
            int parent = parentBone[i], child = childBone[i];
            float f = boneBlend[i];
            rig.worldRotations[parent].transform(scratchA.set(localOffsetA[s], localOffsetA[s + 1], localOffsetA[s + 2]))
                .add(rig.worldPositions[parent]);
            rig.worldRotations[child].transform(scratchB.set(localOffsetB[s], localOffsetB[s + 1], localOffsetB[s + 2]))
                .add(rig.worldPositions[child]);
            // Blend of the two bone-carried points by boneBlend.
            float px = scratchA.x + (scratchB.x - scratchA.x) * f;
            float py = scratchA.y + (scratchB.y - scratchA.y) * f;
            float pz = scratchA.z + (scratchB.z - scratchA.z) * f;
            // The root row never turns; others rotate about the vertical through the chest, in the
            // same sense as rotationY.
            if (i >= columnCount && turnSin != 0f) {
                float rx = px - chestPos.x, rz = pz - chestPos.z;
                px = chestPos.x + rx * turnCos + rz * turnSin;
                pz = chestPos.z - rx * turnSin + rz * turnCos;
            }
            out[s] = px; out[s + 1] = py; out[s + 2] = pz;
        }
        // Turned rows are pushed out of the colliders in place, with lineWidth as threshold.
        if (turnSin != 0f) {
            collider.computeBounds(1f);
            collider.resetActive();
            for (int i = columnCount; i < movableCount; i++) collider.resolvePoint(out, i * 3, settings.lineWidth);
        }
    }

    /**
     * Yaw between the chest's and the hips' sideways axes, clamped, scaled by
     * how upright the chest is. Zero for maned profiles or near-vertical axes.
     */
    private float computeYaw(RigPose rig) {
        if (settings.hasMane) {
            return 0f;
        }
        rig.worldRotations[PlayerRig.BONE_CHEST].transform(scratchA.set(1f, 0f, 0f));
        rig.worldRotations[PlayerRig.BONE_PELVIS].transform(scratchB.set(1f, 0f, 0f));
        // Each sideways axis must keep a horizontal part at least 0.5 long.
        if (!(scratchA.x * scratchA.x + scratchA.z * scratchA.z < 0.25f)
            && !(scratchB.x * scratchB.x + scratchB.z * scratchB.z < 0.25f)) {
            // Signed angle about +Y that turns the chest's sideways axis onto the pelvis's.
            float yaw = (float) Math.atan2(scratchA.z * scratchB.x - scratchA.x * scratchB.z,
                scratchA.x * scratchB.x + scratchA.z * scratchB.z);
            rig.worldRotations[PlayerRig.BONE_CHEST].transform(scratchA.set(0f, 1f, 0f));
            // 0 when the chest's up has y 0.4 or less, full from 0.8.
            float upright = Pose.smoothstep(0.4f, 0.8f, scratchA.y);
            // At most 1.05 * 0.8 = 0.84 radians either way.
            return Float.isFinite(yaw) ? Math.clamp(yaw, -1.05f, 1.05f) * 0.8f * upright : 0f;
        }
        return 0f;
    }

    /**
     * Collision frame: chest position, chest up and chest forward (yawed by
     * {@link #baseYaw}), then head position, up and forward.
     */
    private void fillFrame(RigPose rig, float[] out) {
        // Only the chest axes are yawed by baseYaw; the head axes are used as the rig gives them.
        Vector3f chestPos = rig.worldPositions[PlayerRig.BONE_CHEST];
        Quaternionf chestRot = rig.worldRotations[PlayerRig.BONE_CHEST];
        out[0] = chestPos.x;
        out[1] = chestPos.y;
        out[2] = chestPos.z;
        float yawCos = (float) Math.cos(baseYaw);
        float yawSin = (float) Math.sin(baseYaw);
        chestRot.transform(scratchA.set(0f, 1f, 0f));
        // Rotation about Y by baseYaw.
        out[3] = scratchA.x * yawCos + scratchA.z * yawSin;
        out[4] = scratchA.y;
        out[5] = -scratchA.x * yawSin + scratchA.z * yawCos;
        chestRot.transform(scratchA.set(0f, 0f, 1f));
        out[6] = scratchA.x * yawCos + scratchA.z * yawSin;
        out[7] = scratchA.y;
        out[8] = -scratchA.x * yawSin + scratchA.z * yawCos;
        Vector3f headPos = rig.worldPositions[PlayerRig.BONE_HEAD];
        Quaternionf headRot = rig.worldRotations[PlayerRig.BONE_HEAD];
        out[9] = headPos.x;
        out[10] = headPos.y;
        out[11] = headPos.z;
        headRot.transform(scratchA.set(0f, 1f, 0f));
        out[12] = scratchA.x;
        out[13] = scratchA.y;
        out[14] = scratchA.z;
        headRot.transform(scratchA.set(0f, 0f, 1f));
        out[15] = scratchA.x;
        out[16] = scratchA.y;
        out[17] = scratchA.z;
    }

    /**
     * Keeps free nodes under their ceiling along the chest's up axis, out of
     * the box in front of the head, and behind their least forward depth.
     */
    private void collideBody(float fringe) {
        float[] x = positions;
        float[] prev = previousPositions;
        float[] invM = inverseMass;
        float[] f = interpFrame;
        float[] ceil = ceilingY;
        // raised: chest forward not pointing steeply down; it enables the head box and the front
        // rules.
        boolean raised = f[7] > -0.5f;
        // drag additionally needs a real fringe value.
        boolean drag = !Float.isNaN(fringe) && raised;
        // faceUp: chest up mostly vertical.
        boolean faceUp = f[4] > 0.5f;
        // Sideways slide strength under the ceiling, full once chest up y reaches 0.85.
        float slideFactor = 0.6f * Pose.smoothstep(0.5f, 0.85f, f[4]);
        // Extra allowance behind minForward, up to 0.5 as chest forward tilts up.
        float armDrag = 0.5f * Pose.smoothstep(0.3f, 0.9f, f[7]);
        // Chest sideways axis: up cross forward.
        float sideX = f[4] * f[8] - f[5] * f[7];
        float sideY = f[5] * f[6] - f[3] * f[8];
        float sideZ = f[3] * f[7] - f[4] * f[6];
        // Row 0 and pinned nodes are skipped.
        for (int i = columnCount; i < nodeCount; i++) {
            if (invM[i] == 0f) { continue; }
            int node = i * 3;
            // Node offset from the chest position.
            float px = x[node] - f[0], py = x[node + 1] - f[1], pz = x[node + 2] - f[2];
            float along = px * f[3] + py * f[4] + pz * f[5];
            float ceiling = ceil[i];
            float axisX = f[3], axisY = f[4], axisZ = f[5];
            float height = along;
            // When upright, a node higher in world y than along chest up is measured along the
            // world vertical instead.
            if (faceUp && py > along) {
                axisX = 0f; axisY = 1f; axisZ = 0f;
                height = py;
            }
            // Inside the CLEARANCE band under the ceiling.
            if (height > ceiling - CLEARANCE) {
                float prevHeight = (prev[node] - f[0]) * axisX + (prev[node + 1] - f[1]) * axisY
                    + (prev[node + 2] - f[2]) * axisZ;
                // How far the previous position already was into the band, from 0 to 1.
                float rise = Math.clamp((prevHeight - (ceiling - CLEARANCE)) / CLEARANCE, 0f, 1f);
                // A rising node keeps only the share of its rise that was not yet inside the band,
                // and never goes above the ceiling. Example: ceiling 0.5, previous 0.44 (rise 0.5)
                // and now 0.5 give target 0.47 and pull -0.03.
                float pull = Math.min(ceiling,
                    prevHeight < height ? prevHeight + (height - prevHeight) * (1f - rise) : height) - height;
                if (pull < 0f) {
                    float ex = px - axisX * height;
                    float ey = py - axisY * height;
                    float ez = pz - axisZ * height;
                    float spread = (float) Math.sqrt(ex * ex + ey * ey + ez * ez);
                    // Also slides the node away from the axis by -pull times slideFactor: pull
                    // -0.03 with slideFactor 0.6 gives 0.018.
                    float slide = spread > 1e-4f ? -pull * slideFactor / spread : 0f;
                    x[node] += axisX * pull + ex * slide;
                    x[node + 1] += axisY * pull + ey * slide;
                    x[node + 2] += axisZ * pull + ez * slide;
                    // Refresh the offsets for the later tests.
                    px = x[node] - f[0];
                    py = x[node + 1] - f[1];
                    pz = x[node + 2] - f[2];
                    along = px * f[3] + py * f[4] + pz * f[5];
                }
            }
            if (raised) {
                float hx = x[node] - f[9], hy = x[node + 1] - f[10], hz = x[node + 2] - f[11];
                float up = hx * f[12] + hy * f[13] + hz * f[14];
                float forward = hx * f[15] + hy * f[16] + hz * f[17];
                // Head box: 0.02 to 0.6 up the head, less than 0.21 forward, and within 0.2 of the
                // head's midplane.
                if (up > ORIGIN_OFFSET && up < ANCHOR_REACH && forward < CAPSULE_HEIGHT
                    && Math.abs(hx * (f[13] * f[17] - f[14] * f[16])
                        + hy * (f[14] * f[15] - f[12] * f[17])
                        + hz * (f[12] * f[16] - f[13] * f[15])) < SIDE_TOLERANCE) {
                    // Pushes the node forward to exactly 0.21 in front of the head.
                    float grip = CAPSULE_HEIGHT - forward;
                    x[node] += f[15] * grip;
                    x[node + 1] += f[16] * grip;
                    x[node + 2] += f[17] * grip;
                    px = x[node] - f[0];
                    py = x[node + 1] - f[1];
                    pz = x[node + 2] - f[2];
                    along = px * f[3] + py * f[4] + pz * f[5];
                }
            }
            float target;
            // High nodes are held at REST_HEIGHT depth only near the chest's midplane.
            if (along > HAND_REACH) {
                if (!raised || Math.abs(px * sideX + py * sideY + pz * sideZ) > SIDE_TOLERANCE) {
                    continue;
                }
                target = REST_HEIGHT;
            } else {
                if (!drag) {
                    continue;
                }
                // Lower nodes keep a depth of at least their draped forward depth minus fringe and
                // armDrag.
                target = minForward[i] - armDrag;
            }
            float depth = px * f[6] + py * f[7] + pz * f[8];
            // Push along chest forward until the depth reaches target.
            if (depth >= target) { continue; }
            float push = target - depth;
            x[node] += f[6] * push;
            x[node + 1] += f[7] * push;
            x[node + 2] += f[8] * push;
        }
    }

    /** Stores a world point in the given bone's local frame. */
    private static void toLocal(RigPose rig, int bone, float wx, float wy, float wz, float[] out, int index) {
        // Allocates on every call; only the constructor uses it.
        Vector3f l = new Vector3f(wx, wy, wz).sub(rig.worldPositions[bone]);
        rig.worldRotations[bone].conjugate(new Quaternionf()).transform(l);
        out[index] = l.x; out[index + 1] = l.y; out[index + 2] = l.z;
    }

    /**
     * Checks positions and velocities only.
     */
    private boolean allFinite() {
        for (int i = 0; i < nodeCount * 3; i++) {
            if (!Float.isFinite(positions[i]) || !Float.isFinite(velocities[i])) return false;
        }
        return true;
    }

    /**
     * Node positions by node index, row-major.
     */
    public float getX(int i) { return positions[i * 3]; }
    public float getY(int i) { return positions[i * 3 + 1]; }
    public float getZ(int i) { return positions[i * 3 + 2]; }

    /** Smooth shading normal for node {@code i}, refreshed each substep. */
    public Vector3f getNormal(int i, Vector3f out) {
        return out.set(normals[i * 3], normals[i * 3 + 1], normals[i * 3 + 2]);
    }

    /**
     * True while the node skips collider contact after sustained strain.
     */
    public boolean isCoolingDown(int i) {
        return releaseTimer[i] > 0f;
    }

    /**
     * touched reflects only the latest substep.
     */
    public boolean isTouching(int i) {
        return touched[i] || releaseTimer[i] > 0f;
    }

    /** True for pinned nodes. */
    public boolean isFixed(int i) {
        return inverseMass[i] == 0f;
    }

    public Vector3f getVelocity(int i, Vector3f out) {
        return out.set(velocities[i * 3], velocities[i * 3 + 1], velocities[i * 3 + 2]);
    }

    /** Worst structural edge elongation: {@code max |p_b - p_a| / rest}. */
    public float maxStretch() {
        float worst = 0f;
        for (int edge : structuralEdges) {
            int a = constraintA[edge], b = constraintB[edge];
            int a3 = a * 3, b3 = b * 3;
            // Edges with both ends pinned are ignored.
            if ((inverseMass[a] + inverseMass[b]) == 0f) continue;
            float dx = positions[b3] - positions[a3];
            float dy = positions[b3 + 1] - positions[a3 + 1];
            float dz = positions[b3 + 2] - positions[a3 + 2];
            float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Returns 0 when no structural edge has a free end.
            worst = Math.max(worst, len / restLength[edge]);
        }
        return worst;
    }

    /**
     * Structural stretch statistics.
     * out: {worst stretch, mean stretch, 95th-percentile stretch}.
     */
    public void getStretchStats(float[] out) {
        // Reuses the instance histogram, so calls on one instance must not overlap.
        int[] hist = stretchHist;
        Arrays.fill(hist, 0);
        float max = 0f;
        float sum = 0f;
        int count = 0;
        for (int edge : structuralEdges) {
            int a = constraintA[edge], b = constraintB[edge];
            int a3 = a * 3, b3 = b * 3;
            if ((inverseMass[a] + inverseMass[b]) == 0f) continue;
            float dx = positions[b3] - positions[a3];
            float dy = positions[b3 + 1] - positions[a3 + 1];
            float dz = positions[b3 + 2] - positions[a3 + 2];
            float ratio = (float) Math.sqrt(dx * dx + dy * dy + dz * dz) / restLength[edge];
            max = Math.max(max, ratio);
            sum += ratio;
            ++count;
            // The bin is thousandths over rest: ratio 1.0234 lands in bin 23; below rest goes to
            // bin 0, past 1.25 to the last bin.
            hist[Math.clamp((int) ((ratio - 1f) * 1000f), 0, hist.length - 1)]++;
        }
        // Example: 20 edges give rank 19.
        int rank = (int) Math.ceil(count * 0.95f);
        int cum = 0, bin;
        // First bin whose running count reaches the rank; with no edges the rank is 0 and bin 0 is
        // taken.
        for (bin = 0; bin < hist.length - 1; bin++) { cum += hist[bin]; if (cum >= rank) break; }
        out[0] = max;
        out[1] = count > 0 ? sum / count : 1f;
        // Lower edge of that bin, so the percentile is rounded down to 0.001.
        out[2] = 1f + bin / 1000f;
    }

    /** Stretch histogram in steps of 0.001 above rest. */
    private final int[] stretchHist = new int[251];

    /**
     * Written by computeDeviation only.
     */
    private final float[] restPoseScratch;

    /** Largest distance between the rig's current pinned pose and the pinned nodes. */
    public float computeDeviation(RigPose rig) {
        // fillPose uses the current baseYaw and, when that is non-zero, also selects and resolves
        // against the colliders.
        fillPose(rig, restPoseScratch);
        float deviation = 0f;
        for (int i = 0; i < movableCount; i++) {
            int isw = i * 3, src = nodeSource[i] * 3;
            float dx = restPoseScratch[isw] - positions[src];
            float dy = restPoseScratch[isw + 1] - positions[src + 1];
            float dz = restPoseScratch[isw + 2] - positions[src + 2];
            deviation = Math.max(deviation, (float) Math.sqrt(dx * dx + dy * dy + dz * dz));
        }
        return deviation;
    }

    /** Largest allowed distance from an anchor. */
    public float getMaxOffset() {
        float max = 0f;
        // Includes pinned nodes, whose limit is 0.
        for (float od : maxDeviation) max = Math.max(max, od);
        return max;
    }

    /** Distance between a node and its anchor. */
    public float getDistanceFromAnchor(int node) {
        // The anchor particle resolved to its node.
        int a = nodeSource[rowAnchor[node]] * 3, b = node * 3;
        float dx = positions[b] - positions[a];
        float dy = positions[b + 1] - positions[a + 1];
        float dz = positions[b + 2] - positions[a + 2];
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** Stretch of the structural edge from {@code u} to {@code v} in percent past rest, or NaN if none. */
    float getEdgeStrain(int u, int v) {
        // Finds the edge only with u as its lower endpoint. Example: length 0.105 over rest 0.1
        // returns 5.
        for (int c = 0; c < constraintCount; c++) {
            if (constraintKind[c] != EDGE_STRUCTURAL || constraintA[c] != u || constraintB[c] != v) continue;
            float dx = positions[v * 3] - positions[u * 3];
            float dy = positions[v * 3 + 1] - positions[u * 3 + 1];
            float dz = positions[v * 3 + 2] - positions[u * 3 + 2];
            return (((float) Math.sqrt(dx * dx + dy * dy + dz * dz) / restLength[c]) - 1f) * 100f;
        }
        return Float.NaN;
    }

    /** Describes the most stretched structural edge. */
    String describeWorstEdge() {
        // Starting at 0, any edge with positive length wins; "-" only when no structural edge has
        // a free end or all have zero length.
        float maxStretch = 0f;
        int index = -1;
        for (int edge : structuralEdges) {
            int a = constraintA[edge], b = constraintB[edge];
            int a3 = a * 3, b3 = b * 3;
            if ((inverseMass[a] + inverseMass[b]) == 0f) continue;
            float dx = positions[b3] - positions[a3];
            float dy = positions[b3 + 1] - positions[a3 + 1];
            float dz = positions[b3 + 2] - positions[a3 + 2];
            float stretch = (float) Math.sqrt(dx * dx + dy * dy + dz * dz) / restLength[edge];
            if (stretch > maxStretch) { maxStretch = stretch; index = edge; }
        }
        // Row and column of A, row and column of B, stretch ratio, rest length.
        return index < 0 ? "-" : String.format(Locale.ROOT, "%d,%d-%d,%d %.3f (rest %.3f)",
            constraintA[index] / columnCount, constraintA[index] % columnCount,
            constraintB[index] / columnCount, constraintB[index] % columnCount,
            maxStretch, restLength[index]);
    }

    /** Bounding sphere of all nodes: out = {centre x, y, z, radius}. */
    public void computeBounds(float[] out) {
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, minZ = Float.MAX_VALUE;
        float maxXX = -Float.MAX_VALUE, maxYY = -Float.MAX_VALUE, maxZZ = -Float.MAX_VALUE;
        for (int i = 0; i < nodeCount; i++) {
            float x = positions[i * 3], y = positions[i * 3 + 1], z = positions[i * 3 + 2];
            minX = Math.min(minX, x); maxXX = Math.max(maxXX, x);
            minY = Math.min(minY, y); maxYY = Math.max(maxYY, y);
            minZ = Math.min(minZ, z); maxZZ = Math.max(maxZZ, z);
        }
        // Sphere around the box: the box centre, and half its diagonal plus beltHeight.
        out[0] = (minX + maxXX) * 0.5f;
        out[1] = (minY + maxYY) * 0.5f;
        out[2] = (minZ + maxZZ) * 0.5f;
        float dx = maxXX - minX, dy = maxYY - minY, dz = maxZZ - minZ;
        out[3] = (float) Math.sqrt(dx * dx + dy * dy + dz * dz) * 0.5f
            + settings.beltHeight;
    }

    /** Resamples an outline to {@code n} points evenly spaced by arc length. */
    static float[] resample(float[] outline, int n) {
        // Needs at least two outline points and n of at least 2.
        int outs = outline.length / 3;
        float[] arc = new float[outs];
        for (int i = 1; i < outs; i++) arc[i] = arc[i - 1] + segmentLength(outline, i - 1, i);
        float total = arc[outs - 1];
        float[] out = new float[n * 3];
        int seg = 0;
        for (int i = 0; i < n; i++) {
            // Even arc-length targets from 0 to total.
            float target = total * i / (n - 1);
            while (seg < outs - 2 && arc[seg + 1] < target) seg++;
            // The segment walk only moves forward since targets increase. Example: segments 1 and
            // 3 long with n = 3 give targets 0, 2, 4: the start, a third of the way along the
            // second segment, and the end.
            float span = arc[seg + 1] - arc[seg];
            // A zero-length segment gives t = 0.
            float t = Math.clamp(span > 1e-9f ? (target - arc[seg]) / span : 0f, 0f, 1f);
            for (int k = 0; k < 3; k++) {
                out[i * 3 + k] = outline[seg * 3 + k] + (outline[seg * 3 + 3 + k] - outline[seg * 3 + k]) * t;
            }
        }
        return out;
    }

    /**
     * Distance between outline points a and b.
     */
    private static float segmentLength(float[] pts, int a, int b) {
        float dx = pts[b * 3] - pts[a * 3];
        float dy = pts[b * 3 + 1] - pts[a * 3 + 1];
        float dz = pts[b * 3 + 2] - pts[a * 3 + 2];
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
