package org.example.terrain;

import java.util.Random;
import java.util.stream.IntStream;

/**
 * 世界生成各阶段共享的工具箱：噪声源、随机数、放方块/道具/实体的原语。
 *
 * <p>子类在 {@link #generate()} 里用这些原语摆放地形和装饰。所有随机取值都来自同一个
 * {@code random}，所以同一个 seed 下调用顺序决定结果。</p>
 */
abstract class FeaturePlacer {
    final World chunk;
    final long seed;
    // Seeded with seed * 31 + 7
    final Random random;

    // Noise generators, seeded with seed + 0 .. seed + 5
    final PerlinNoise noiseA;
    final PerlinNoise noiseB;
    final PerlinNoise noiseC;
    final PerlinNoise noiseD;
    final PerlinNoise noiseE;
    final PerlinNoise noiseF;

    // World grid dimensions (copied from chunk for convenience)
    final int sizeX, sizeY, sizeZ;

    // 世界坐标下的尺寸：每格在世界坐标里是 0.5。
    /** 世界在 x 方向的尺寸（世界坐标）。 */
    final float scaleX;
    final float scaleY;
    final float scaleZ;
    /** 世界中心的 x 坐标。 */
    final float halfX;
    /** 世界中心的 z 坐标。参见 {@link #halfX}。 */
    final float halfZ;
    /** 水平面积相对 960×960 格的比例。 */
    final float volumeScale;
    /** 高度相对 176 格的比例。 */
    final float heightScale;

    /** 地基、支撑柱用的方块 id。 */
    byte trunkBlock = 17;
    /** 边缘、顶板用的方块 id。 */
    byte leafBlock = 23;

    // =========================================================================
    // 构造
    // =========================================================================

    FeaturePlacer(World chunk) {
        this.chunk = chunk;
        this.sizeX = chunk.sizeX;
        this.sizeY = chunk.sizeY;
        this.sizeZ = chunk.sizeZ;
        this.scaleX = chunk.scaleX;
        this.scaleY = chunk.scaleY;
        this.scaleZ = chunk.scaleZ;
        this.halfX = scaleX / 2f;
        this.halfZ = scaleZ / 2f;
        this.volumeScale = (float) sizeX * sizeZ / 921600.0f;
        this.heightScale = sizeY / 176.0f;
        this.seed = chunk.seed;
        this.random = new Random(this.seed * 31L + 7L);
        this.noiseA = new PerlinNoise(this.seed);
        this.noiseB = new PerlinNoise(this.seed + 1);
        this.noiseC = new PerlinNoise(this.seed + 2);
        this.noiseD = new PerlinNoise(this.seed + 3);
        this.noiseE = new PerlinNoise(this.seed + 4);
        this.noiseF = new PerlinNoise(this.seed + 5);
    }

    // =========================================================================
    // 抽象契约
    // =========================================================================

    /** 子类负责的单阶段生成。 */
    abstract void generate();

    // =========================================================================
    // 基础 helpers
    // =========================================================================

    /** Hermite smoothstep: maps [edge0, edge1] to [0, 1]; the input beyond these is clamped. */
    static double smoothstep(double edge0, double edge1, double x) {
        // When edge0 == edge1 the division gives an infinity, which clamps to 0 or 1. At x ==
        // edge0 it gives NaN, which Math.max and Math.min pass through.
        double t = Math.max(0.0, Math.min(1.0, (x - edge0) / (edge1 - edge0)));
        return t * t * (3.0 - 2.0 * t);
    }

    /** Linear interpolation between {@code a} and {@code b} at the parameter {@code t}. */
    static double lerp(double a, double b, double t) { return a + (b - a) * t; }

    /** Hash-based value noise in [0, 1), mixed with {@link #seed}. */
    double noiseAt(int x, int y, int z) {
        // Every factor is long, so the products wrap in 64 bits instead of overflowing int, and
        // negative coordinates hash as well. The same (x, y, z, seed) always gives the same value.
        long h = x * 374761393L + y * 668265263L + z * 2246822519L + this.seed * 3266489917L;
        h = (h ^ (h >>> 13)) * 1274126177L;
        h = h ^ (h >>> 16);
        // Keeps the low 24 bits, 0 to 16777215, and divides by 16777216, so the result is at most
        // just under 1.
        return ((h & 0xFFFFFF) / (double) 0x1000000);
    }

    /**
     * Returns the world-coordinate center of the given cell index ({@code (cell + 0.5) * 0.5}).
     *
     * @param cell integer cell index (column or row in the world grid).
     * @return the corresponding world-coordinate center.
     */
    static float cellCenter(int cell) { return (cell + 0.5f) * 0.5f; }

    /** 把一格方块写进世界。 */
    void setBlock(int cellX, int cellY, int cellZ, byte blockId) {
        chunk.setBlock(cellX, cellY, cellZ, blockId);
    }

    /** 取一格方块。越界返回 0，调用方不必自己写边界守卫。 */
    int getBlock(int cellX, int cellY, int cellZ) {
        // Out-of-bounds cells read as 0, so loops that stop on solid blocks treat the world's edge
        // as air.
        return chunk.isInBounds(cellX, cellY, cellZ) ? chunk.getBlock(cellX, cellY, cellZ) : 0;
    }

    /** 并行遍历世界里每一列 {@code (x, z)}。 */
    void forEachColumn(ColumnVisitor visitor) {
        // Columns run on several threads at once, one thread per x with z in order inside it. A
        // visitor that draws from random or writes shared state makes the result depend on thread
        // scheduling, so one seed would no longer give one world.
        IntStream.range(0, sizeX).parallel().forEach(x -> {
            for (int z = 0; z < sizeZ; z++) visitor.at(x, z);
        });
    }

    /** 函数式接口：给 {@link #forEachColumn(ColumnVisitor)} 喂每一列的处理逻辑。 */
    @FunctionalInterface
    interface ColumnVisitor {
        void at(int x, int z);
    }

    /** 在给定列上，把 {@code y ∈ [yMin, yMax]} 这截竖向范围填成 {@code block}，越界自动裁掉。 */
    void fillColumn(int cellX, int cellZ, int yMin, int yMax, byte block) {
        // Only y is clamped. cellX and cellZ go to chunk.setBlock unchanged.
        for (int y = Math.max(0, yMin); y <= Math.min(sizeY - 1, yMax); y++) {
            chunk.setBlock(cellX, y, cellZ, block);
        }
    }

    /**
     * 扫出 {@code (cellX, cellZ)} 竖列上最高的一块既不是 0 也不是 27 的方块。找不到或越界则返回 {@code -1}。
     *
     * @param cellX 列的 x 下标。
     * @param cellZ 列的 z 下标。
     * @return 表面的 cellY，或 -1。
     */
    int findSurfaceY(int cellX, int cellZ) {
        if (cellX < 0 || cellZ < 0 || cellX >= sizeX || cellZ >= sizeZ) return -1;
        for (int y = sizeY - 1; y >= 0; y--) {
            int id = chunk.getBlock(cellX, y, cellZ);
            // Block 27 counts as empty here, so the surface is found beneath it.
            if (id != 0 && id != 27) return y;
        }
        return -1;
    }

    /** 取 {@code (x, z)} 处表面方块的顶面高度。找不到表面就返回 -1000。 */
    float surfaceHeight(float x, float z) {
        int cellY = findSurfaceY(World.toCell(x), World.toCell(z));
        // This is the top face of the cell, not its centre: cellY 9 gives (9 + 1) × 0.5 = 5.0.
        // addSurfaceMarker tests for the -1000 sentinel with y > -100.
        return cellY < 0 ? -1000f : (cellY + 1) * 0.5f;
    }

    /** 取 {@code (x, z)} 处顶端那格方块的 ID。找不到表面就返回 0。 */
    int surfaceBlock(float x, float z) {
        int cellY = findSurfaceY(World.toCell(x), World.toCell(z));
        return cellY < 0 ? 0 : chunk.getBlock(World.toCell(x), cellY, World.toCell(z));
    }

    // =========================================================================
    // 体积原语
    // =========================================================================

    /**
     * 把两个角 {@code (x1, y1, z1)}、{@code (x2, y2, z2)} 围成的盒子内所有格填成 {@code block}。
     * 角可以是任意顺序。
     */
    void fillBox(float x1, float y1, float z1, float x2, float y2, float z2, byte block) {
        // Each upper corner is pulled in by 0.01, so a corner lying on a cell boundary does not
        // add the cell past it.
        int cellX1 = World.toCell(Math.min(x1, x2)), cellX2 = World.toCell(Math.max(x1, x2) - 0.01f);
        int cellY1 = World.toCell(Math.min(y1, y2)), cellY2 = World.toCell(Math.max(y1, y2) - 0.01f);
        int cellZ1 = World.toCell(Math.min(z1, z2)), cellZ2 = World.toCell(Math.max(z1, z2) - 0.01f);
        for (int x = cellX1; x <= cellX2; x++) for (int z = cellZ1; z <= cellZ2; z++) {
            for (int y = cellY1; y <= cellY2; y++) setBlock(x, y, z, block);
        }
    }

    /** 把两个角围成的盒子清成 0。 */
    void fillBox(float x1, float y1, float z1, float x2, float y2, float z2) {
        fillBox(x1, y1, z1, x2, y2, z2, (byte) 0);
    }

    /**
     * 竖直圆柱体：格心到中心的水平距离不超过 {@code radius} 的列，在 {@code [yMin, yMax)} 内填上 {@code block}。
     *
     * @param centerX    圆柱中心的 x 坐标。
     * @param centerZ    圆柱中心的 z 坐标。
     * @param radius     圆柱半径。
     * @param yMin       圆柱的下沿（含）。
     * @param yMax       圆柱的上沿（开）。
     * @param block      填入的方块 id。
     */
    void fillCylinder(float centerX, float centerZ, float radius, float yMin, float yMax, byte block) {
        // radius is in world units, two cells per unit, plus one cell of margin for an off-centre
        // centre. Radius 1.2 scans ceil(2.4) + 1 = 4 cells each way, a 9 × 9 square.
        int search = (int) Math.ceil(radius * 2) + 1;
        int cellX = World.toCell(centerX), cellZ = World.toCell(centerZ);
        for (int dx = -search; dx <= search; dx++) for (int dz = -search; dz <= search; dz++) {
            float px = cellCenter(cellX + dx), pz = cellCenter(cellZ + dz);
            // Squared distances avoid a sqrt. A cell counts when its centre lies inside the
            // circle.
            if ((px - centerX) * (px - centerX) + (pz - centerZ) * (pz - centerZ) > radius * radius) continue;
            for (int y = World.toCell(yMin); y <= World.toCell(yMax - 0.01f); y++) {
                setBlock(cellX + dx, y, cellZ + dz, block);
            }
        }
    }

    /**
     * 球体——扫过包围盒，把格心在球内的格子填上 {@code block}。
     */
    void fillSphere(float centerX, float centerY, float centerZ, float radius, byte block) {
        // Same reach rule as fillCylinder: radius 1.2 scans a 9 × 9 × 9 cube.
        int reach = (int) Math.ceil(radius * 2) + 1;
        int cellX = World.toCell(centerX), cellY = World.toCell(centerY), cellZ = World.toCell(centerZ);
        for (int dx = -reach; dx <= reach; dx++) for (int dy = -reach; dy <= reach; dy++) for (int dz = -reach; dz <= reach; dz++) {
            float px = cellCenter(cellX + dx), py = cellCenter(cellY + dy), pz = cellCenter(cellZ + dz);
            float dist = (px - centerX) * (px - centerX) + (py - centerY) * (py - centerY) + (pz - centerZ) * (pz - centerZ);
            if (dist <= radius * radius) setBlock(cellX + dx, cellY + dy, cellZ + dz, block);
        }
    }

    // =========================================================================
    // 树木 + 步道
    // =========================================================================

    /**
     * 搭一根柱子：底下一块 {@code crown} 底板，中间 {@code trunk} 圆柱。{@code canopy} 为假时
     * 顶上再盖一块 {@code crown} 顶板；为真时高度随机缩短，并随机挖掉顶部三层的一些格子。
     */
    void buildTree(float centerX, float centerZ, float baseY, float height, float crownRadius,
                   byte trunk, byte crown, boolean canopy) {
        fillBox(centerX - crownRadius - 0.5f, baseY, centerZ - crownRadius - 0.5f,
                centerX + crownRadius + 0.5f, baseY + 0.5f, centerZ + crownRadius + 0.5f, crown);
        float crownTop = baseY + height;
        // This draws from random only when canopy is set, so toggling it shifts every later draw.
        // The top lands at 45 to 85 percent of height: height 4 gives baseY + 1.8 to baseY + 3.4.
        if (canopy) crownTop = baseY + height * (0.45f + random.nextFloat() * 0.4f);
        fillCylinder(centerX, centerZ, crownRadius, baseY + 0.5f, crownTop, trunk);
        if (!canopy) {
            fillBox(centerX - crownRadius - 0.5f, crownTop, centerZ - crownRadius - 0.5f,
                    centerX + crownRadius + 0.5f, crownTop + 0.5f, centerZ + crownRadius + 0.5f, crown);
        } else {
            int tx = World.toCell(centerX), tz = World.toCell(centerZ), top = World.toCell(crownTop);
            // The cut-out area is a square of 2 × cr + 1 cells per side, not a circle.
            int cr = (int) Math.ceil(crownRadius * 2);
            for (int dx = -cr; dx <= cr; dx++) for (int dz = -cr; dz <= cr; dz++) {
                for (int layer = 0; layer < 3; layer++) {
                    // The removal chance is 0.35, 0.55 and 0.75 from the top layer down. Each cell
                    // takes three draws whether or not it is cleared.
                    if (random.nextFloat() < 0.35f + layer * 0.2f) setBlock(tx + dx, top - layer, tz + dz, (byte) 0);
                }
            }
        }
    }

    /**
     * 从 {@code (fromX, fromZ)} 到 {@code (toX, toZ)} 铺一条宽 {@code width} 的带子，从 {@code baseY}
     * 起填高 {@code height}。{@code wobble > 0} 时高度按噪声削减。
     */
    void buildPath(float fromX, float fromZ, float toX, float toZ, float baseY,
                   float height, float width, byte block, float wobble) {
        // Four samples per world unit, two per cell: length 2.5 gives 10 segments and 11 samples.
        int segs = (int) Math.ceil((float) Math.hypot(toX - fromX, toZ - fromZ) * 2 * 2);
        for (int i = 0; i <= segs; i++) {
            float t = (float) i / segs, x = fromX + (toX - fromX) * t, z = fromZ + (toZ - fromZ) * t;
            float segHeight = height;
            // Noise is sampled at a third of world scale and shares noiseF with buildMound. When
            // the reduction exceeds the full height, the y loop runs zero times and that sample
            // writes nothing.
            if (wobble > 0f) segHeight = height * (1f - wobble * (float) Math.abs(noiseF.noise2D(x / 3., z / 3.) * 1.6));
            // The quarter-unit step is half a cell, so no cell in the band is skipped. Cells are
            // written many times over.
            for (float px = -width / 2; px <= width / 2; px += 0.25f) {
                for (float pz = -width / 2; pz <= width / 2; pz += 0.25f) {
                    int cellX = World.toCell(x + px), cellZ = World.toCell(z + pz);
                    for (int y = World.toCell(baseY); y <= World.toCell(baseY + segHeight - 0.01f); y++) {
                        setBlock(cellX, y, cellZ, block);
                    }
                }
            }
        }
    }

    /** {@link #buildSlope} under the form some generators call it by. */
    void buildPath(float x0, float z0, float y0, float x1, float z1, float y1, float width,
                   byte bedBlock, boolean fillToGround, float depth) {
        buildSlope(x0, z0, y0, x1, z1, y1, width, bedBlock, fillToGround, depth);
    }

    /**
     * 从 {@code fromY} 往下填 {@code trunkBlock}，直到碰上 0、8、21 以外的方块为止——
     * 给悬空的结构塞一根支撑柱。
     */
    void fillBelow(float cellX, float cellZ, float fromY, byte trunkBlock) {
        // The trunkBlock parameter shadows the field, so the block written is the one passed in.
        int x = World.toCell(cellX), z = World.toCell(cellZ);
        // This starts one cell below fromY's cell. Air, 8 and 21 are replaced until the first
        // other block.
        for (int y = World.toCell(fromY) - 1; y >= 0; y--) {
            int id = getBlock(x, y, z);
            if (id != 0 && id != 8 && id != 21) break;
            setBlock(x, y, z, trunkBlock);
        }
    }

    // =========================================================================
    // Feature 占位与放置
    // =========================================================================

    /**
     * 每种 {@link ObjectType} 的 {@code {baseScale, baseHeight}}；{@link #spawnFeature} 按缩放乘上后
     * 交给 {@code chunk.scaleProp}。
     *
     * @param type 要查的 Feature 类型。
     * @return 长为 2 的数组 {@code {baseScale, baseHeight}}。
     */
    static float[] featureSize(ObjectType type) {
        // Each call returns a new array, so a caller may change it freely.
        return switch (type) {
            case TREE_OAK         -> new float[]{0.35f, 3.2f};
            case TREE_PINE        -> new float[]{0.35f, 3.5f};
            case TREE_PALM        -> new float[]{0.30f, 3.0f};
            case TREE_DEAD        -> new float[]{0.30f, 2.6f};
            case CACTUS           -> new float[]{0.35f, 2.5f};
            case ROCK             -> new float[]{0.55f, 0.9f};
            case ROCK_SPIRE       -> new float[]{0.60f, 3.0f};
            case COLUMN           -> new float[]{0.50f, 3.5f};
            case STATUE           -> new float[]{1.10f, 4.5f};
            case BRAZIER          -> new float[]{0.35f, 1.3f};
            case BARREL           -> new float[]{0.40f, 0.95f};
            case CRATE            -> new float[]{0.45f, 0.85f};
            case LAVA_ROCK        -> new float[]{0.50f, 0.9f};
            case LAMP_POST        -> new float[]{0.20f, 3.3f};
            case CRYSTAL          -> new float[]{0.40f, 1.1f};
            case TABLE, CHEST     -> new float[]{0.3f, 0.45f};
            case ANVIL            -> new float[]{0.3f, 0.70f};
            case SHELF            -> new float[]{0.3f, 1.8f};
            case BED              -> new float[]{0.3f, 0.5f};
            case FORGE            -> new float[]{0.55f, 1.2f};
            case THRONE           -> new float[]{0.35f, 1.6f};
            case WEAPON_RACK      -> new float[]{0.2f, 1.6f};
            // Unlisted types get {0, 0}, which spawnFeature reads as "skip scaleProp".
            default               -> new float[]{0f, 0f};
        };
    }

    /**
     * 在 {@code (x, z)} 的表面上放一个 {@link ObjectType}：表面方块是 8、21、27、7，或离锚点太近时不放。
     * 其余放置流程和 {@link #spawnFeature} 一样。
     *
     * @param type          Feature 类型。
     * @param x             落点 x。
     * @param z             落点 z。
     * @param scaleXZ       缩放。
     * @param variant       交给 {@code chunk.spawnObject} 的整数参数。
     * @return 放好的 {@link Prop}；放不下就返回 {@code null}。
     */
    Prop placeFeature(ObjectType type, float x, float z, float scaleXZ, int variant) {
        int cellX = World.toCell(x), cellZ = World.toCell(z);
        int groundY = findSurfaceY(cellX, cellZ);
        if (groundY < 0) return null;
        int groundId = chunk.getBlock(cellX, groundY, cellZ);
        // The anchor test adds the anchor's own radius to 1.2. The feature sits on the top face,
        // (groundY + 1) × 0.5.
        if (groundId != 8 && groundId != 21 && groundId != 27 && groundId != 7
                && !isNearAnchor(x, z, 1.2f)) {
            return spawnFeature(type, x, (groundY + 1) * 0.5f, z, scaleXZ, variant);
        }
        return null;
    }

    /**
     * 通过 {@code chunk.spawnObject} 在 {@code (x, y, z)} 放一个随机朝向的 {@link ObjectType}，
     * 并按 {@link #featureSize} 设好尺寸。
     */
    Prop spawnFeature(ObjectType type, float x, float y, float z, float scaleXZ, int variant) {
        // 6.2832 is 2π rounded, so yaw is uniform over a full turn in radians. Every spawn uses
        // one draw, even for types without a size entry.
        Prop f = chunk.spawnObject(type, x, y, z, random.nextFloat() * 6.2832f, scaleXZ, variant);
        float[] dims = featureSize(type);
        if (dims[0] > 0) chunk.scaleProp(f, dims[0] * scaleXZ, dims[1] * scaleXZ);
        return f;
    }

    /** 直接新建一个随机朝向的 {@link Prop} 并加进 {@code chunk.props}，不设尺寸。 */
    Prop createFeature(ObjectType type, float x, float y, float z, float scaleXZ, int variant) {
        // This takes one yaw draw like spawnFeature, so choosing either method leaves the random
        // stream in step.
        Prop f = new Prop(type, x, y, z, random.nextFloat() * 6.2832f, scaleXZ, variant);
        chunk.props.add(f);
        return f;
    }

    /** 在以 {@code (centerX, centerZ)} 为心、半径 {@code radius} 的圆盘内均匀取一个点 {@code {x, z}}。 */
    float[] randomPointInDisc(float centerX, float centerZ, float radius) {
        double angle = this.random.nextDouble() * Math.PI * 2.0;
        // Taking the square root of the draw keeps points uniform over the area. A plain draw
        // would crowd them toward the centre. Each point uses two draws.
        double dist = Math.sqrt(this.random.nextDouble()) * radius;
        return new float[]{centerX + (float) (Math.cos(angle) * dist), centerZ + (float) (Math.sin(angle) * dist)};
    }

    /** 两点在水平面上的距离。 */
    static float distance2D(float x1, float z1, float x2, float z2) {
        return (float) Math.hypot(x1 - x2, z1 - z2);
    }

    /** 在 {@code (x, z)} 的表面上记一个点 {@code {x, y, z}}；找不到表面时不记。 */
    void addSurfaceMarker(float x, float z) {
        float y = surfaceHeight(x, z);
        // Any real surface is at least 0.5, so -100 separates it from the -1000 sentinel.
        if (y > -100f) {
            chunk.points.add(new float[]{x, y, z});
        }
    }

    /** Sets the arena: its centre, radius and floor height. */
    void setBounds(float x, float z, float radius, float floorY) {
        chunk.arenaX = x;
        chunk.arenaZ = z;
        chunk.arenaRadius = radius;
        chunk.arenaFloor = floorY;
    }

    /** 设置玩家起点。 */
    void setPlayerSpawn(float x, float y, float z, float yaw) {
        chunk.spawnX = x;
        chunk.spawnY = y;
        chunk.spawnZ = z;
        chunk.spawnYaw = yaw;
    }

    /** 以世界中心为圆心、半径 {@code radius} 的圆上，角度 {@code angle} 处的点 {@code {x, z}}。 */
    float[] pointOnCircle(double angle, float radius) {
        return new float[]{halfX + (float) Math.cos(angle) * radius, halfZ + (float) Math.sin(angle) * radius};
    }

    /**
     * 放一个 {@link BlockEntity.ObjectType#PICKUP}：底下一块 {@link #trunkBlock} 台座（四角向下补支撑柱），
     * 上面一层 {@link #leafBlock}，再清空上方空间。
     *
     * @param x       道具中心 x。
     * @param y       台座顶面高度。
     * @param z       道具中心 z。
     * @param special 为真时实体的第一个数据值是 1，否则是 0。
     */
    void buildPickup(float x, float y, float z, boolean special) {
        // The pedestal is 1.5 wide and spans y - 1 to y + 0.5. The leaf cap adds half a unit, so
        // the entity at y + 1 sits on the cap's top face.
        fillBox(x - 0.75f, y - 1.0f, z - 0.75f, x + 0.75f, y + 0.5f, z + 0.75f, trunkBlock);
        for (int i = 0; i < 4; i++) {
            // i = 0..3 gives the corners (-,-), (+,-), (-,+), (+,+).
            float px = x + ((i % 2 == 0) ? -0.5f : 0.5f);
            float pz = z + ((i < 2) ? -0.5f : 0.5f);
            placeSupportBlock(px, pz, y - 1.0f);
        }
        fillBox(x - 0.5f, y + 0.5f, z - 0.5f, x + 0.5f, y + 1.0f, z + 0.5f, leafBlock);
        // This box starts exactly at the cap's top, so it clears headroom without touching the
        // cap.
        fillBox(x - 0.75f, y + 1.0f, z - 0.75f, x + 0.75f, y + 3.0f, z + 0.75f);
        chunk.blockEntities.add(new BlockEntity(BlockEntity.ObjectType.PICKUP, x, y + 1.0f, z, special ? 1f : 0f, 0f, 0f, 0f));
    }

    /** 同 {@link #buildPickup}，高度取 {@code (x, z)} 处的表面。 */
    void buildPickupAtSurface(float x, float z, boolean special) {
        float y = surfaceHeight(x, z);
        buildPickup(x, y, z, special);
    }

    /**
     * 在 {@code (x, z)} 堆起一块土丘：顶层是 {@code topBlock}，往下最多 {@code depth} 的深度填
     * {@code fillBlock}，碰上 0、8、21 以外的方块就停。{@code rounded} 为真时轮廓是带噪声的圆，
     * 否则是方形。顶面以上 8 格清空。
     */
    void buildMound(float x, float z, float radius, float surfaceY, float depth,
                    byte fillBlock, byte topBlock, boolean rounded) {
        // The extra unit of reach covers a rounded edge pushed past radius by noise.
        int search = (int) Math.ceil((radius + 1.0f) * 2);
        int cellX = World.toCell(x), cellZ = World.toCell(z);
        // topY is the cell just under surfaceY, so the top block's upper face sits at surfaceY.
        int topY = World.toCell(surfaceY) - 1;
        for (int dx = -search; dx <= search; dx++) {
            for (int dz = -search; dz <= search; dz++) {
                float px = cellCenter(cellX + dx) - x, pz = cellCenter(cellZ + dz) - z;
                if (rounded) {
                    float edge = radius + (float) noiseF.noise2D((x + px) / 3.0, (z + pz) / 3.0) * 0.6f;
                    if (px * px + pz * pz > edge * edge) continue;
                } else {
                    if (Math.abs(px) > radius || Math.abs(pz) > radius) continue;
                }
                // Two cells per unit of depth: depth 1.5 fills topY down to topY - 3, clamped at
                // 0.
                for (int y = topY; y >= Math.max(0, topY - (int) (depth * 2)); y--) {
                    int existing = getBlock(cellX + dx, y, cellZ + dz);
                    // The top two cells are always written. Below them, the first block other than
                    // air, 8 or 21 ends the column.
                    if (y < topY - 1 && existing != 0 && existing != 8 && existing != 21) break;
                    setBlock(cellX + dx, y, cellZ + dz, y == topY ? topBlock : fillBlock);
                }
                // Clear above
                for (int y = topY + 1; y <= topY + 8; y++) {
                    if (getBlock(cellX + dx, y, cellZ + dz) != 0) {
                        setBlock(cellX + dx, y, cellZ + dz, (byte) 0);
                    }
                }
            }
        }
    }

    /**
     * 每步 0.2 走一段斜坡：两端 {@code (x0, z0, y0)} 和 {@code (x1, z1, y1)} 之间按比例插值出高度，
     * 把宽 {@code width} 的截面填成 {@code bedBlock}，中线顶格用 {@link #leafBlock}。顶面以上 5 格清空。
     *
     * @param x0            起点 x。
     * @param z0            起点 z。
     * @param y0            起点 y。
     * @param x1            终点 x。
     * @param z1            终点 z。
     * @param y1            终点 y。
     * @param width         斜坡宽度。
     * @param bedBlock      填入的方块 id。
     * @param fillToGround  为真时一直往下填，碰上 0、8、21 以外的方块才停；为假时只填 {@code depth} 的深度。
     * @param depth         {@code fillToGround} 为假时的填充深度。
     */
    void buildSlope(float x0, float z0, float y0, float x1, float z1, float y1, float width,
                    byte bedBlock, boolean fillToGround, float depth) {
        float length = distance2D(x0, z0, x1, z1);
        // (dx, dz) is the unit direction. Offsetting by v along (-dz, dx) sweeps across the width.
        float dx = (x1 - x0) / length, dz = (z1 - z0) / length;
        for (float s = 0; s <= length; s += 0.2f) {
            float cy = y0 + (y1 - y0) * s / length;
            for (float v = -width / 2; v <= width / 2; v += 0.2f) {
                float cx = x0 + dx * s - dz * v;
                float cz = z0 + dz * s + dx * v;
                int cellX = World.toCell(cx), cellZ = World.toCell(cz);
                int topY = World.toCell(cy) - 1;
                // Depth counts two cells per unit, with at least one cell: depth 1 fills topY and
                // topY - 1, depth 0 fills topY only. With fillToGround the bound is cell 0, and
                // the stop test ends the column.
                int botY = fillToGround ? 0 : (topY - Math.max(1, (int) (depth * 2)) + 1);
                for (int y = topY; y >= botY; y--) {
                    int existing = getBlock(cellX, y, cellZ);
                    if (fillToGround && y < topY - 1 && existing != 0 && existing != 8 && existing != 21) break;
                    setBlock(cellX, y, cellZ, y == topY ? (Math.abs(v) < 0.35f ? leafBlock : bedBlock) : bedBlock);
                }
                for (int y = topY + 1; y <= topY + 5; y++) {
                    if (getBlock(cellX, y, cellZ) != 0) setBlock(cellX, y, cellZ, (byte) 0);
                }
            }
        }
    }

    /**
     * {@code (x, z)} 周围 {@code radius} 内是否已有锚点（{@link BlockEntity}，HOOK_RING 除外），
     * 或离 JUMP_STONE 的目标点不到 {@code radius + 2}。
     */
    boolean isNearAnchor(float x, float z, float radius) {
        for (BlockEntity entity : chunk.blockEntities) {
            // This is a disc-overlap test: the query radius plus the entity's radius. Hook rings
            // never count here.
            if (entity.getKind() != BlockEntity.ObjectType.HOOK_RING && distance2D(x, z, entity.getX(), entity.getZ()) < radius + entity.getRadius()) {
                return true;
            }
            // Jump-stone targets use a fixed 2 instead of the entity radius. This test applies on
            // top of the one above.
            if (entity.getKind() == BlockEntity.ObjectType.JUMP_STONE && distance2D(x, z, entity.getX2(), entity.getZ2()) < radius + 2f) {
                return true;
            }
        }
        return false;
    }

    private void placeSupportBlock(float cellX, float cellZ, float fromY) {
        // Skipped while the intro is active
        if (!this.chunk.introTime.isActive()) fillBelow(cellX, cellZ, fromY, trunkBlock);
    }

    /**
     * 在 {@code (x, z)} 的表面上调用 {@link #buildJumpStone}。
     */
    void placeJumpStone(float x, float z, float targetX, float targetY, float targetZ) {
        float y = surfaceHeight(x, z);
        buildJumpStone(x, y, z, targetX, targetY, targetZ);
    }

    /**
     * 跳石：半径 2.1 的圆台（外圈 {@link #leafBlock}，内部 {@link #trunkBlock}），清空上方，
     * 再加一个指向 {@code (targetX, targetY, targetZ)} 的 {@link BlockEntity.ObjectType#JUMP_STONE}。
     */
    void buildJumpStone(float x, float y, float z, float targetX, float targetY, float targetZ) {
        // Five cells is 2.5 units, enough to reach every cell centre within 2.1.
        int r = 5, cellX = World.toCell(x), cellZ = World.toCell(z);
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                float px = cellCenter(cellX + dx), pz = cellCenter(cellZ + dz);
                float dist = distance2D(px, pz, x, z);
                // Centres beyond 1.75 form a leafBlock rim about 0.35 wide.
                if (dist > 2.1f) continue;
                for (int sy = World.toCell(y) - 2; sy < World.toCell(y + 0.5f); sy++) {
                    setBlock(cellX + dx, sy, cellZ + dz, dist > 1.75f ? leafBlock : trunkBlock);
                }
                for (int sy = World.toCell(y + 0.5f); sy < World.toCell(y + 3); sy++) {
                    setBlock(cellX + dx, sy, cellZ + dz, (byte) 0);
                }
                // Each disc cell gets its own support column from y - 1 downward.
                placeSupportBlock(cellCenter(cellX + dx), cellCenter(cellZ + dz), y - 1f);
            }
        }
        // isNearAnchor adds radius 1.7 around this stone. The entity sits on the disc's top face,
        // y + 0.5.
        chunk.blockEntities.add(new BlockEntity(BlockEntity.ObjectType.JUMP_STONE, x, y + 0.5f, z, targetX, targetY, targetZ, 1.7f));
    }

    /**
     * 上升气流：在 {@code (x, z)} 表面铺一块半径 3 的圆台（外圈高出半格），把上方到 {@code exitY}
     * 之间的 27 清空，再加一个 {@link BlockEntity.ObjectType#UPDRAFT}。
     */
    void buildUpdraft(float x, float z, float exitY) {
        float y = surfaceHeight(x, z);
        // Seven cells is 3.5 units, enough to cover every centre within 3.
        int r = 7, cellX = World.toCell(x), cellZ = World.toCell(z);
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                float px = cellCenter(cellX + dx), pz = cellCenter(cellZ + dz);
                float dist = distance2D(px, pz, x, z);
                if (dist > 3) continue;
                // Cells beyond 2.4 form the rim, raised one cell above the inner floor.
                boolean isRing = dist > 2.4f;
                // floorMod keeps the stripes regular for negative indices, where % would give
                // negative remainders.
                boolean isStripe = Math.floorMod(cellX + dx, 2) == 0;
                int topY = World.toCell(y + (isRing ? 0.5f : 0f));
                for (int sy = World.toCell(y) - 2; sy < topY; sy++) {
                    // The rim's top cell is leafBlock. In the floor, the cell just below y's cell
                    // is block 12 on even x columns.
                    setBlock(cellX + dx, sy, cellZ + dz, isRing ? (sy == World.toCell(y) ? leafBlock : trunkBlock) : (sy == World.toCell(y) - 1 && isStripe ? (byte) 12 : trunkBlock));
                }
                // Only block 27 is removed up to exitY. Other blocks stay.
                for (int sy = topY; sy < World.toCell(exitY); sy++) {
                    if (getBlock(cellX + dx, sy, cellZ + dz) == 27) setBlock(cellX + dx, sy, cellZ + dz, (byte) 0);
                }
                placeSupportBlock(cellCenter(cellX + dx), cellCenter(cellZ + dz), y - 1f);
            }
        }
        // exitY travels in the second data value. Radius 2.4 matches the inner floor.
        chunk.blockEntities.add(new BlockEntity(BlockEntity.ObjectType.UPDRAFT, x, y, z, 0f, exitY, 0f, 2.4f));
    }

    // =========================================================================
    // 步道 + 枢纽
    // =========================================================================

    /**
     * 在 {@code (cx, cz)} 立一根 1×1 的 {@code stone} 柱子到 {@code deckY}，再从柱顶用
     * {@link #buildRamp} 架一条到 {@code (toX, toZ)} 的桥。
     */
    void buildPlatform(float cx, float cz, float deckY, float toX, float toZ, byte stone) {
        float y = surfaceHeight(cx, cz);
        // With no surface, y is -1000 and the clamp to 0 runs the column to the world's bottom.
        // Otherwise the column starts half a unit below the lower of the ground and one unit under
        // the deck.
        fillBox(cx - 0.5f, Math.max(0, Math.min(y, deckY - 1) - 0.5f), cz - 0.5f,
                cx + 0.5f, deckY, cz + 0.5f, stone);
        buildRamp(cx, cz, deckY, toX, toZ, stone);
    }

    /**
     * 在高度 {@code y} 从 {@code (x0, z0)} 到 {@code (x1, z1)} 每步 0.25 铺一条 1 宽的 {@code block} 桥，
     * 最后 0.6 改铺 {@link #leafBlock}，终点下方挂一个 {@link BlockEntity.ObjectType#HOOK_RING}。
     *
     * @param x0    起点 x。
     * @param z0    起点 z。
     * @param y     桥的高度。
     * @param x1    终点 x。
     * @param z1    终点 z。
     * @param block 桥身的方块 id。
     */
    void buildRamp(float x0, float z0, float y, float x1, float z1, byte block) {
        float length = distance2D(x0, z0, x1, z1);
        // Quarter-unit steps leave no gap along the bridge. The last 0.6 units are leafBlock.
        for (float s = 0; s <= length; s += 0.25f) {
            float cx = x0 + (x1 - x0) * s / length, cz = z0 + (z1 - z0) * s / length;
            fillBox(cx - 0.5f, y - 0.5f, cz - 0.5f, cx + 0.5f, y + 0.5f, cz + 0.5f,
                    s > length - 0.6f ? leafBlock : block);
        }
        // The ring hangs 2.6 below deck height at the far end.
        addHookRing(x1, y - 2.6f, z1, World.toCell(y - 0.25f));
    }

    /**
     * 在 {@code (x, y, z)} 加一个 {@link BlockEntity.ObjectType#HOOK_RING}，第二个点是同一水平位置、
     * 高度为 {@code anchorCellY} 对应的世界坐标。
     */
    void addHookRing(float x, float y, float z, int anchorCellY) {
        chunk.blockEntities.add(new BlockEntity(BlockEntity.ObjectType.HOOK_RING, x, y, z, x, World.toWorld(anchorCellY), z, 1.1f));
    }
}
