package org.example.terrain;

import java.util.ArrayList;
import java.util.List;

/**
 * Prefabricated structures (buildings, tower, wall, gate, bridge, stairs, column, trees and a
 * boulder) placed into a {@link World}.
 *
 * <p>Every structure is rasterised out of {@link FeaturePlacer} primitives in a <em>local</em>
 * frame (x along the structure, z across it, y up from the base, with the footprint centre at
 * the origin). A {@link RotatedPlacer} maps that frame onto world coordinates at the requested
 * position and quarter-turn rotation.
 */
public final class Structures {

    /** The structures that can be placed. */
    public enum StructureType {
        LONGHOUSE, TURF_HOUSE, SMITHY, TAVERN, GOLDEN_HALL,
        HUT, TOWER, WALL, GATE, BRIDGE, STAIRS, COLUMN, OAK, PINE, BOULDER
    }

    /**
     * Called for every block cell a structure changed, with the block it held before and the
     * block the structure put there.
     */
    public interface ChangeListener {
        void changed(int cellX, int cellY, int cellZ, int from, int to);
    }

    private Structures() {
    }

    /**
     * The size of {@code type} as {@code {a, b, height}}: two horizontal extents followed by the
     * height above the base.
     */
    public static float[] dimensions(StructureType type) {
        // Exhaustive over the enum with no default, so a new StructureType fails to compile until
        // it gets a size here. Each call builds a fresh array.
        return switch (type) {
            case LONGHOUSE -> {
                float[] xyz = {9.0f, 6.5f, 9.0f};
                yield xyz;
            }
            case TURF_HOUSE -> {
                float[] xyz = {8.0f, 6.0f, 8.0f};
                yield xyz;
            }
            case SMITHY -> {
                float[] xyz = {7.5f, 6.0f, 8.0f};
                yield xyz;
            }
            case TAVERN -> {
                float[] xyz = {9.0f, 7.0f, 9.0f};
                yield xyz;
            }
            case GOLDEN_HALL -> {
                float[] xyz = {10.0f, 7.0f, 10.0f};
                yield xyz;
            }
            case HUT -> {
                float[] xyz = {6.0f, 5.5f, 6.5f};
                yield xyz;
            }
            case TOWER -> {
                float[] xyz = {4.0f, 4.0f, 15.0f};
                yield xyz;
            }
            case WALL -> {
                float[] xyz = {6.0f, 0.75f, 6.0f};
                yield xyz;
            }
            case GATE -> {
                float[] xyz = {4.5f, 1.25f, 7.5f};
                yield xyz;
            }
            case BRIDGE -> {
                float[] xyz = {8.0f, 2.0f, 1.5f};
                yield xyz;
            }
            case STAIRS -> {
                float[] xyz = {4.0f, 1.5f, 4.0f};
                yield xyz;
            }
            case COLUMN -> {
                float[] xyz = {1.5f, 1.5f, 6.5f};
                yield xyz;
            }
            case OAK -> {
                float[] xyz = {3.5f, 3.5f, 9.0f};
                yield xyz;
            }
            case PINE -> {
                float[] xyz = {3.0f, 3.0f, 11.0f};
                yield xyz;
            }
            case BOULDER -> {
                float[] xyz = {2.5f, 2.5f, 3.5f};
                yield xyz;
            }
        };
    }

    /**
     * Rasterise {@code type} at base height {@code baseY} under the world point
     * ({@code lodX, lodZ}), rotated by {@code rotation} quarter-turns about the vertical axis.
     *
     * <p>The blocks in a window around the footprint are snapshotted first. After the structure
     * is built, every block that differs is put back to its old value and reported to
     * {@code listener} with its old and new block.
     *
     * @return the props appended to the chunk by this call (empty when the window is empty)
     */
    public static List<Prop> generate(World chunk, StructureType type, float lodX, float baseY, float lodZ,
                                      int rotation, ChangeListener listener) {
        float[] dims = dimensions(type);
        float horizontalExtent = Math.max(dims[0], dims[1]);
        // vertical headroom kept above the structure height
        float fieldHeadroom = 6.0f;
        // The window reaches 5 past the larger horizontal extent in every direction. A LONGHOUSE
        // gets max(9, 6.5) + 5 = 14, so x spans lodX - 14 to lodX + 14. Blocks the build changes
        // outside this window are neither restored nor reported.
        float radius = horizontalExtent + 5.0f;
        // Clamped to the chunk, so a structure near an edge gets a truncated window.
        int originX = Math.max(0, World.toCell(lodX - radius));
        int originZ = Math.max(0, World.toCell(lodZ - radius));
        // The window always starts at y = 0, so everything below the structure is snapshotted too.
        int originY = 0;
        int maxX = Math.min(chunk.sizeX - 1, World.toCell(lodX + radius));
        int maxZ = Math.min(chunk.sizeZ - 1, World.toCell(lodZ + radius));
        // The top is base + structure height + headroom. A LONGHOUSE at baseY 10 reaches 10 + 9 +
        // 6 = 25 before clamping.
        int maxY = Math.min(chunk.sizeY - 1, World.toCell(baseY + dims[2] + fieldHeadroom));
        int sizeX = maxX - originX + 1;
        int sizeY = maxY - originY + 1;
        int sizeZ = maxZ - originZ + 1;
        // Empty when the centre lies far enough outside the chunk that the clamped bounds cross.
        // Then nothing is built, restored or reported.
        if (sizeX <= 0 || sizeY <= 0 || sizeZ <= 0) {
            return List.of();
        }
        // snapshot the window (x-major, z-minor, y innermost) to find what the structure changes
        byte[] before = new byte[sizeX * sizeY * sizeZ];
        // Indexed as (x * sizeZ + z) * sizeY + y, the same formula the comparison loop uses; the
        // two must stay in step.
        for (int x = 0; x < sizeX; x++) {
            for (int z = 0; z < sizeZ; z++) {
                for (int y = 0; y < sizeY; y++) {
                    before[(x * sizeZ + z) * sizeY + y] = (byte) chunk.getBlock(originX + x, originY + y, originZ + z);
                }
            }
        }
        // Props appended during the build are kept, unlike blocks, so this count marks where this
        // call's props begin.
        int featureCountBefore = chunk.props.size();
        new RotatedPlacer(chunk, lodX, baseY, lodZ, rotation).forEachColumn(type);
        for (int x = 0; x < sizeX; x++) {
            for (int z = 0; z < sizeZ; z++) {
                for (int y = 0; y < sizeY; y++) {
                    byte was = before[(x * sizeZ + z) * sizeY + y];
                    int now = chunk.getBlock(originX + x, originY + y, originZ + z);
                    if (was != now) {
                        // put the old block back and report the change
                        chunk.setBlock(originX + x, originY + y, originZ + z, was);
                        // The listener runs after the restore, so the chunk already holds was
                        // again when it is called.
                        listener.changed(originX + x, originY + y, originZ + z, was, now);
                    }
                }
            }
        }
        // Copied, so the result does not follow later changes to chunk.props.
        return new ArrayList<>(chunk.props.subList(featureCountBefore, chunk.props.size()));
    }

    /**
     * A {@link FeaturePlacer} that maps a structure's local frame onto world coordinates at a
     * given centre, base height and quarter-turn rotation.
     */
    private static final class RotatedPlacer extends FeaturePlacer {

        final float centerX;
        final float baseY;
        final float centerZ;
        final int rotation;

        /**
         * The base height is snapped to halves, so 3.3 becomes round(6.6) / 2 = 3.5.
         */
        RotatedPlacer(World chunk, float centerX, float baseY, float centerZ, int rotation) {
            super(chunk);
            this.centerX = centerX;
            // snap the base height to half a block
            this.baseY = Math.round(baseY * 2.0f) / 2.0f;
            this.centerZ = centerZ;
            // Reduced to 0..3, so -1 acts as 3 and 5 as 1.
            this.rotation = Math.floorMod(rotation, 4);
        }

        @Override
        void generate() {
            // a bare placer has no shape of its own
        }

        /** World X of a local footprint coordinate under the placer rotation. */
        float rotateX(float localX, float localZ) {
            // Rotation 1 turns local (x, z) into the world offset (-z, x), so local (4, 0) lands
            // at (centerX, centerZ + 4).
            return centerX + switch (rotation) {
                case 0 -> localX;
                case 1 -> -localZ;
                case 2 -> -localX;
                default -> localZ;
            };
        }

        /** World Z of a local footprint coordinate under the placer rotation. */
        float rotateZ(float localX, float localZ) {
            return centerZ + switch (rotation) {
                case 0 -> localZ;
                case 1 -> localX;
                case 2 -> -localZ;
                default -> -localX;
            };
        }

        /** {@link #fillBox} corner pair given in (local x, y, local z) footprint coordinates. */
        void fillLocalBox(float loX, float loY, float loZ, float hiX, float hiY, float hiZ, byte block) {
            // Rotation can swap which corner is smaller. Under rotation 2, local x from -6 to 6
            // maps to world +6 down to -6, hence the min/max before fillBox.
            float ax = rotateX(loX, loZ);
            float az = rotateZ(loX, loZ);
            float bx = rotateX(hiX, hiZ);
            float bz = rotateZ(hiX, hiZ);
            fillBox(Math.min(ax, bx), baseY + loY, Math.min(az, bz),
                    Math.max(ax, bx), baseY + hiY, Math.max(az, bz), block);
        }

        /** {@link #setBlock} at a local footprint coordinate and height. */
        void setLocalBlock(float localX, float localY, float localZ, byte block) {
            setBlock(World.toCell(rotateX(localX, localZ)), World.toCell(baseY + localY),
                    World.toCell(rotateZ(localX, localZ)), block);
        }

        /**
         * A {@link BuildingPlacer} house centred on the footprint, decorated as {@code type}.
         * {@code longAxisX} is passed on as the house's orientation.
         */
        void addPart(boolean longAxisX, float length, float width,
                     BuildingPlacer.Style wall, BuildingDecorator.BuildingType type) {
            BuildingPlacer.HouseStyle placer = BuildingPlacer.placeHouse(this, centerX, centerZ,
                    longAxisX, length, width, wall, baseY);
            BuildingDecorator.decorate(this, placer, type);
        }

        /** Rasterise {@code type} around the footprint centre. */
        void forEachColumn(StructureType type) {
            // Buildings see only this flag: rotations 0 and 2 give the same house, as do 1 and 3.
            boolean longAxisX = rotation % 2 == 0;
            // A switch statement, so a StructureType left out here builds nothing.
            switch (type) {
                case LONGHOUSE -> addPart(longAxisX, 12.0f, 3.5f, BuildingPlacer.WOOD, BuildingDecorator.BuildingType.LONGHOUSE);
                case TURF_HOUSE -> addPart(longAxisX, 10.0f, 3.2f, BuildingPlacer.THATCH, BuildingDecorator.BuildingType.LONGHOUSE);
                case SMITHY -> addPart(longAxisX, 9.0f, 3.2f, BuildingPlacer.WOOD, BuildingDecorator.BuildingType.SMITHY);
                case TAVERN -> addPart(longAxisX, 12.0f, 4.0f, BuildingPlacer.WOOD, BuildingDecorator.BuildingType.TAVERN);
                case GOLDEN_HALL -> addPart(longAxisX, 14.0f, 4.0f, BuildingPlacer.STONE, BuildingDecorator.BuildingType.GOLDEN_HALL);
                case HUT -> addPart(longAxisX, 7.0f, 2.6f, BuildingPlacer.THATCH, BuildingDecorator.BuildingType.HUT);
                case TOWER -> buildTower();
                case WALL -> buildWall();
                case GATE -> buildGate();
                case BRIDGE -> buildBridge();
                case STAIRS -> {
                    // The ramp's ends go through rotateX/rotateZ, so it runs from local x -4 to 4
                    // and rises from baseY + 0.5 to baseY + 4.
                    trunkBlock = 17;
                    leafBlock = 23;
                    // a ramp climbing along the local x axis
                    buildSlope(rotateX(-4.0f, 0.0f), rotateZ(-4.0f, 0.0f), baseY + 0.5f,
                            rotateX(4.0f, 0.0f), rotateZ(4.0f, 0.0f), baseY + 4.0f, 3.0f,
                            (byte) 17, true, 1.0f);
                }
                case COLUMN -> buildTree(centerX, centerZ, baseY, 6.0f, 1.0f, (byte) 16, (byte) 23, false);
                case OAK -> buildOak();
                case PINE -> buildPine();
                case BOULDER -> buildBoulder();
            }
        }

        /** A round tower with a hollow shaft, battlements, slits, a central post and a spiral stair. */
        void buildTower() {
            // Order matters here. The shell is laid first and the interior carved from it. The
            // floor, door, slits, post and stair then cut or fill over what is already there.
            float height = 13.0f;
            float outerRadius = 3.25f;
            // outer shell, sunk one block below the base
            fillCylinder(centerX, centerZ, outerRadius, baseY - 1.0f, baseY + height, (byte) 17);
            // hollow interior above a floor
            fillCylinder(centerX, centerZ, 2.5f, baseY, baseY + height - 0.5f, (byte) 0);
            // The floor goes in after the interior is carved and spans half a block below the base
            // up to the base.
            fillCylinder(centerX, centerZ, 2.5f, baseY - 0.5f, baseY, (byte) 30);
            int centreCellX = World.toCell(centerX);
            int centreCellZ = World.toCell(centerZ);
            int rim = 9;
            for (int dx = -rim; dx <= rim; dx++) {
                for (int dz = -rim; dz <= rim; dz++) {
                    float cellX = cellCenter(centreCellX + dx) - centerX;
                    float cellZ = cellCenter(centreCellZ + dz) - centerZ;
                    float cellRadius = (float) Math.hypot(cellX, cellZ);
                    // a ring in the outer part of the wall at mid height
                    if (cellRadius > 2.6f && cellRadius <= outerRadius) {
                        setBlock(centreCellX + dx, World.toCell(baseY + 6.0f), centreCellZ + dz, (byte) 23);
                    }
                    boolean onWall = cellRadius > outerRadius && cellRadius <= 3.9f;
                    if (onWall) {
                        // an overhanging rim just below the top
                        setBlock(centreCellX + dx, World.toCell(baseY + height - 0.25f), centreCellZ + dz, (byte) 17);
                        setBlock(centreCellX + dx, World.toCell(baseY + height - 0.75f), centreCellZ + dz, (byte) 23);
                    }
                    // crenellation: merlons on alternate 22.5-degree sectors along the roofline
                    int sector = (int) Math.floor((Math.atan2(cellZ, cellX) + Math.PI) / (Math.PI / 8.0));
                    // sector runs from 0 to 16, with 16 only at exactly +pi. Each sector covers
                    // 22.5 degrees. Even sectors between radius 2.9 and 3.9 get a merlon two
                    // half-blocks tall, starting at the roofline.
                    if (cellRadius > 2.9f && cellRadius <= 3.9f && sector % 2 == 0) {
                        for (float local = height; local < height + 1.0f; local += 0.5f) {
                            setBlock(centreCellX + dx, World.toCell(baseY + local), centreCellZ + dz, (byte) 17);
                        }
                    }
                }
            }
            // doorway facing local +x, cut through the wall at ground level
            fillLocalBox(2.0f, 0.0f, -0.75f, 3.5f, 2.5f, 0.75f, (byte) 0);
            // arrow slits on the four diagonals, at two levels
            for (int side = 0; side < 4; side++) {
                // The slits sit at 45, 135, 225 and 315 degrees, at radius 2.9 inside the wall.
                // Quarter turns map diagonals onto diagonals, so they are not rotated.
                float angle = (float) (side * Math.PI / 2.0 + Math.PI / 4.0);
                float slotX = (float) Math.cos(angle) * 2.9f;
                float slotZ = (float) Math.sin(angle) * 2.9f;
                for (float level : new float[]{4.5f, 9.5f}) {
                    setBlock(World.toCell(centerX + slotX), World.toCell(baseY + level), World.toCell(centerZ + slotZ), (byte) 0);
                    setBlock(World.toCell(centerX + slotX), World.toCell(baseY + level + 0.5f), World.toCell(centerZ + slotZ), (byte) 0);
                }
            }
            // central post with a spiral stair around it
            fillCylinder(centerX, centerZ, 0.45f, baseY, baseY + height - 0.5f, (byte) 6);
            // (13 - 0.5) / 0.5 = 25 steps. Each step is half a block higher and 0.45 rad further
            // round. Step 24 sits at 10.8 rad, at baseY + 12 to 12.5, the top floor's height.
            int steps = (int) ((height - 0.5f) / 0.5f);
            float stepAngle = 0.45f;
            float lastAngle = 0.0f;
            for (int step = 0; step < steps; step++) {
                float angle = step * stepAngle;
                float sx = centerX + (float) Math.cos(angle) * 1.55f;
                float sz = centerZ + (float) Math.sin(angle) * 1.55f;
                fillBox(sx - 0.5f, baseY + step * 0.5f, sz - 0.5f, sx + 0.5f, baseY + step * 0.5f + 0.5f, sz + 0.5f, (byte) 30);
                lastAngle = angle;
            }
            // opening in the top floor just past the last step
            float trapX = centerX + (float) Math.cos(lastAngle + 0.5f) * 1.6f;
            float trapZ = centerZ + (float) Math.sin(lastAngle + 0.5f) * 1.6f;
            // This first cut also clears the space above the floor up to height + 0.5.
            fillBox(trapX - 0.75f, baseY + height - 1.0f, trapZ - 0.75f, trapX + 0.75f, baseY + height + 0.5f, trapZ + 0.75f, (byte) 0);
            // top floor, keeping the opening and the post
            fillCylinder(centerX, centerZ, 2.5f, baseY + height - 1.0f, baseY + height - 0.5f, (byte) 30);
            // The floor cylinder just laid refills the opening, so it is cut again here. The floor
            // also covers the post, which the next line restores.
            fillBox(trapX - 0.75f, baseY + height - 1.0f, trapZ - 0.75f, trapX + 0.75f, baseY + height - 0.5f, trapZ + 0.75f, (byte) 0);
            fillCylinder(centerX, centerZ, 0.45f, baseY + height - 1.0f, baseY + height - 0.5f, (byte) 6);
        }

        /** A straight crenellated wall along the local x axis. */
        void buildWall() {
            float half = 6.0f;
            // plinth reaching one block below the base
            fillLocalBox(-half, -1.0f, -0.75f, half, 0.5f, 0.75f, (byte) 22);
            fillLocalBox(-half, 0.5f, -0.75f, half, 5.0f, 0.75f, (byte) 17);
            // Laid after the body, so this band replaces it between 4 and 4.5.
            fillLocalBox(-half, 4.0f, -0.75f, half, 4.5f, 0.75f, (byte) 23);
            for (int merlon = 0; merlon < 12; merlon += 2) {
                // a merlon on both faces every other block
                for (int side = -1; side <= 1; side += 2) {
                    // Merlon m covers local x from -6 + m to -5 + m for m = 0, 2, ..., 10, six per
                    // face. On the -z face it spans z -0.75 to -0.25 and on the +z face 0.25 to
                    // 0.75, leaving a walk between them.
                    fillLocalBox(-6 + merlon, 5.0f, side * 0.75f - (side > 0 ? 0.5f : 0.0f),
                            -5 + merlon, 6.0f, side * 0.75f + (side < 0 ? 0.5f : 0.0f), (byte) 17);
                }
            }
            // fill downwards from under the plinth
            for (float local = -half + 0.25f; local < half; local += 0.5f) {
                // x samples run from -5.75 to 5.75 in steps of 0.5, 24 of them, each at three
                // depths. 0.25 and 0.5 are exact in binary, so the float loop does not drift.
                for (float depth = -0.5f; depth <= 0.5f; depth += 0.5f) {
                    fillBelow(rotateX(local, depth), rotateZ(local, depth), baseY - 1.0f, (byte) 17);
                }
            }
        }

        /** Two gate towers joined by an arch over a passage, with a banner on each tower. */
        void buildGate() {
            for (int side = -1; side <= 1; side += 2) {
                fillLocalBox(side * 2, -1.0f, -1.25f, side * 4, 7.0f, 1.25f, (byte) 17);
                fillLocalBox(side * 2, 7.0f, -1.25f, side * 4, 7.5f, 1.25f, (byte) 23);
            }
            // the arch over the passage
            fillLocalBox(-2.0f, 5.5f, -1.25f, 2.0f, 7.0f, 1.25f, (byte) 17);
            // These fillets sit half a block below the arch at each end. The passage is carved
            // afterwards and stops at 5, so they survive it.
            fillLocalBox(-2.0f, 5.0f, -1.25f, -1.0f, 5.5f, 1.25f, (byte) 17);
            fillLocalBox(1.0f, 5.0f, -1.25f, 2.0f, 5.5f, 1.25f, (byte) 17);
            fillLocalBox(-0.5f, 5.5f, -1.25f, 0.5f, 7.0f, 1.25f, (byte) 23);
            // the passage itself
            fillLocalBox(-2.0f, 0.0f, -1.25f, 2.0f, 5.0f, 1.25f, (byte) 0);
            // banners on the two towers
            for (int side = -1; side <= 1; side += 2) {
                // Uses the reduced rotation: 0 gives pi/2, 1 gives 0, 2 gives -pi/2 and 3 gives
                // -pi. Each banner sits at local z 1.5, just past the tower face at 1.25, on top
                // of the tower cap.
                float localYaw = (float) (Math.PI / 2.0 * (1 - rotation));
                chunk.spawnFeature(ObjectType.BANNER, rotateX(side * 3, 1.5f), baseY + 7.5f,
                        rotateZ(side * 3, 1.5f), localYaw, 0.7f, 0xD83A2A);
            }
        }

        /** A bridge deck along the local x axis with a beam beneath, posts, rails and end posts. */
        void buildBridge() {
            // span is a half-length: the deck runs from local x -8 to 8.
            float span = 8.0f;
            float halfWidth = 1.5f;
            // the deck
            fillLocalBox(-span, -0.5f, -halfWidth, span, 0.0f, halfWidth, (byte) 30);
            // a beam under the middle of the deck
            fillLocalBox(-span, -1.0f, -0.5f, span, -0.5f, 0.5f, (byte) 6);
            for (int side = -1; side <= 1; side += 2) {
                // posts every three blocks on either side
                for (int post = -8; post <= 7; post += 3) {
                    // Posts stand at x = -8, -5, -2, 1, 4 and 7. Each is half a block wide and
                    // sits just outside the deck's half-width of 1.5.
                    fillLocalBox(post, 0.0f, side > 0 ? 1.5f : -2.0f,
                            post + 0.5f, 1.5f, side > 0 ? 2.0f : -1.5f, (byte) 6);
                }
                // railing along the whole length
                fillLocalBox(-span, 1.0f, side > 0 ? 1.5f : -2.0f,
                        span, 1.5f, side > 0 ? 2.0f : -1.5f, (byte) 6);
            }
            // edge strips beside the deck
            fillLocalBox(-span, -0.5f, -2.0f, span, 0.0f, -1.5f, (byte) 23);
            fillLocalBox(-span, -0.5f, 1.5f, span, 0.0f, 2.0f, (byte) 23);
            // end posts
            fillLocalBox(-8.5f, 1.5f, -2.0f, -8.0f, 2.5f, 2.0f, (byte) 6);
            // The end posts span the full width from z -2 to 2. They stand above the rails at 1.5
            // to 2.5, just past each end of the deck.
            fillLocalBox(8.0f, 1.5f, -2.0f, 8.5f, 2.5f, 2.0f, (byte) 6);
        }

        /** A rounded crown of a few overlapping spheres on a trunk. */
        void buildOak() {
            float crown = 6.0f;
            fillSphere(centerX, baseY + crown, centerZ, 2.9f, (byte) 7);
            // The crown spheres are offset in world x and z and do not turn with rotation. Only
            // the branch, placed through setLocalBlock, does.
            fillSphere(centerX + 1.6f, baseY + 5.2f, centerZ + 0.8f, 1.9f, (byte) 7);
            fillSphere(centerX - 1.4f, baseY + 5.4f, centerZ - 1.1f, 1.9f, (byte) 7);
            fillSphere(centerX + 0.3f, baseY + 7.6f, centerZ - 0.4f, 1.8f, (byte) 7);
            // Laid after the leaves, so the trunk replaces them inside the crown up to baseY + 6.
            // It starts half a block below the base.
            fillBox(centerX - 0.5f, baseY - 0.5f, centerZ - 0.5f, centerX + 0.5f, baseY + crown, centerZ + 0.5f, (byte) 6);
            // a short branch off the trunk along local x
            setLocalBlock(0.75f, 3.5f, 0.0f, (byte) 6);
            setLocalBlock(1.25f, 4.0f, 0.0f, (byte) 6);
        }

        /** A tapering conifer: stacked tiers of leaves over a trunk running to the tip. */
        void buildPine() {
            float trunkTop = 10.0f;
            // Tier bases are 2.5, 4.1, 5.7, 7.3 and 8.9, with radii 3.0, 2.45, 1.9, 1.35 and 0.8.
            // Each tier's half-block cap is 0.8 narrower but never below 0.6, so the last two
            // tiers still get one.
            for (int tier = 0; tier < 5; tier++) {
                float tierBase = 2.5f + tier * 1.6f;
                float radius = 3.0f - tier * 0.55f;
                fillCylinder(centerX, centerZ, radius, baseY + tierBase, baseY + tierBase + 1.0f, (byte) 7);
                fillCylinder(centerX, centerZ, Math.max(0.6f, radius - 0.8f), baseY + tierBase + 1.0f,
                        baseY + tierBase + 1.5f, (byte) 7);
            }
            // Laid after the tiers, so the trunk replaces leaves along the axis up to baseY + 10.
            // The thin leaf tip then continues to baseY + 11.
            fillBox(centerX - 0.5f, baseY - 0.5f, centerZ - 0.5f, centerX + 0.5f, baseY + trunkTop, centerZ + 0.5f, (byte) 6);
            fillBox(centerX - 0.25f, baseY + trunkTop, centerZ - 0.25f, centerX + 0.25f, baseY + trunkTop + 1.0f, centerZ + 0.25f, (byte) 7);
        }

        /** Two overlapping rounded stones. */
        void buildBoulder() {
            fillSphere(centerX, baseY + 0.9f, centerZ, 2.1f, (byte) 3);
            fillSphere(centerX + 1.2f, baseY + 0.6f, centerZ + 0.7f, 1.3f, (byte) 3);
            // replace the topmost stone block of each column that lies high enough
            int radiusCells = 8;
            int centreCellX = World.toCell(centerX);
            int centreCellZ = World.toCell(centerZ);
            for (int dx = -radiusCells; dx <= radiusCells; dx++) {
                for (int dz = -radiusCells; dz <= radiusCells; dz++) {
                    int column = findSurfaceY(centreCellX + dx, centreCellZ + dz);
                    // Only non-negative results are used. Any stone column within 8 cells whose
                    // top lies above the cell of baseY + 1.8 changes, so pre-existing stone in
                    // range can change too. The main sphere tops out at baseY + 3.0.
                    if (column >= 0 && getBlock(centreCellX + dx, column, centreCellZ + dz) == 3
                            && column > World.toCell(baseY + 1.8f)) {
                        setBlock(centreCellX + dx, column, centreCellZ + dz, (byte) 18);
                    }
                }
            }
        }
    }
}
