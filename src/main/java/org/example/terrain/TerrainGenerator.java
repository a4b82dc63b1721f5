/*
 * Builds a repeatable terrain height field for a square map from a preset. The constructor reads
 * every setting, derives the volcano cone sizes, seeds seven noise channels from the preset seed
 * at fixed offsets, and lays out island or float discs and river polylines with a seeded Random.
 * sample() then evaluates one (x, z) column into a caller-owned Sample: a per-biome height
 * function, a falloff toward the map edge, river carving, clamping and water, then tree density.
 * surfaceType, subsurfaceType and sandType turn a filled Sample and a y value into byte block IDs,
 * and they read the same settings.
 */
package org.example.terrain;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.example.terrain.WorldPreset2.PresetBiome;
import org.example.terrain.WorldPreset2.PresetSetting;

/**
 * 稳定的解析式地形 — 仅 X、Z 的函数.
 */
public final class TerrainGenerator {

    /**
     * The map spans 0 to 480 in x and z, so the generation center sits at 240, 240.
     */
    public static final float MAP_SIZE = 480.0f;
    /**
     * Sentinel for "no ground" and "no float island"; callers compare with > NO_HEIGHT rather than
     * testing equality.
     */
    public static final float NO_HEIGHT = -1000.0f;
    /**
     * Upper clamp for land heights and float tops.
     */
    static final float MAX_HEIGHT = 82.0f;

    /**
     * Reusable result for one column; sample() resets every field except height at entry, and each
     * branch then assigns height itself.
     */
    public static final class Sample {
        /** 陆地/地面高度 (NO_HEIGHT = 无地面). */
        public float height;
        /** 水面绝对 Y; 0 = 该处无统一水面. */
        public float waterLevel;
        /** 水体方块 ID. */
        public byte surface;
        /** 漂浮岛顶面 (NO_HEIGHT = 无岛). */
        public float floatTop = NO_HEIGHT;
        /** 漂浮岛底面. */
        public float floatBase;
        /** 该处被河流切开. */
        public boolean inRiver;
        /** 风积/沉积砂质. */
        public boolean sandy;
        /** 火山口. */
        public boolean crater;
        /** 树木密度. */
        public float treeDensity;
    }

    /**
     * The preset, its world type and its surface palette; the palette alone drives block choice
     * and the tree rules.
     */
    final Preset params;
    final WorldPreset2 biome;
    final PresetBiome surface;

    // 参数
    final float size, height, rough, waterLevel, trees, scale;
    /**
     * Octave count, rounded from the preset value and passed to both fractal helpers.
     */
    final int octaves;
    final float ridges, cliffs, terrace, edge, beach, snowLine, dunes, mesas, riverWidth;

    // 生成中心与半径.
    final float centerX, centerZ, radius;

    // 噪声通道.
    private final PerlinNoise baseNoise, warpNoise, ridgeNoise, canyonNoise, volcanoNoise, moistureNoise, riverNoise;

    // 拓扑: 河道折线交错存储 x, z; 岛屿为 {cx, cz, reach, baseY}.
    final List<float[]> rivers = new ArrayList<>();
    /**
     * For ISLANDS each entry's last slot stays 0 and is not read; for FLOATING it holds the
     * island's base Y.
     */
    final List<float[]> islands = new ArrayList<>();

    // 火山参数.
    final float innerRadius, peakHeight, craterRadius, craterRim, craterFloor;

    /**
     * Field order matters: baseHeight() reads waterLevel, and the volcano and topology steps read
     * radius and the center, so those must be assigned first.
     */
    public TerrainGenerator(Preset preset) {
        this.params = preset;
        this.biome = preset.preset;
        this.surface = preset.biome();
        this.size = preset.getValue(PresetSetting.SIZE);
        this.height = preset.getValue(PresetSetting.HEIGHT);
        this.rough = preset.getValue(PresetSetting.ROUGH);
        // A VOID world forces waterLevel to 0, which makes baseHeight() 6 and keeps water out of
        // every column.
        this.waterLevel = biome == WorldPreset2.VOID ? 0 : preset.getValue(PresetSetting.WATER);
        this.trees = preset.getValue(PresetSetting.TREES);
        this.scale = preset.getValue(PresetSetting.SCALE);
        this.octaves = preset.getRounded(PresetSetting.OCTAVES);
        this.ridges = preset.getValue(PresetSetting.RIDGES);
        this.cliffs = preset.getValue(PresetSetting.CLIFFS);
        this.terrace = preset.getValue(PresetSetting.TERRACE);
        this.edge = preset.getValue(PresetSetting.EDGE);
        this.beach = preset.getValue(PresetSetting.BEACH);
        this.snowLine = preset.getValue(PresetSetting.SNOW_LINE);
        this.dunes = preset.getValue(PresetSetting.DUNES);
        this.mesas = preset.getValue(PresetSetting.MESAS);
        this.riverWidth = preset.getValue(PresetSetting.RIVER_W);

        this.centerX = MAP_SIZE / 2;
        this.centerZ = MAP_SIZE / 2;
        // Capping at 472 keeps at least 4 units of margin: 240 - 236 = 4.
        this.radius = Math.min(size, 472) / 2;

        long seed = preset.seed;
        // Each channel uses its own seed offset so the channels are decorrelated; changing an
        // offset reshapes every world built from that seed.
        this.baseNoise = new PerlinNoise(seed);
        this.warpNoise = new PerlinNoise(seed + 11);
        this.ridgeNoise = new PerlinNoise(seed + 23);
        this.canyonNoise = new PerlinNoise(seed + 37);
        this.volcanoNoise = new PerlinNoise(seed + 41);
        this.moistureNoise = new PerlinNoise(seed + 53);
        this.riverNoise = new PerlinNoise(seed + 67);

        // 火山.
        this.innerRadius = Math.max(40, radius * 0.7f);
        // Example: waterLevel 10 gives baseHeight 12, and height 40 gives 12 - 2 + 46 = 56, which
        // stays under the cap of 80.
        this.peakHeight = (float) Math.min(80, baseHeight() - 2 + height * 1.15);
        this.craterRadius = Math.max(7, innerRadius * 0.2f);
        // Rim is the cone height at dist = craterRadius, using the same formula as the cone in
        // mountainHeight. Example: innerRadius 100 gives craterRadius 20, so 0.8^1.25 ≈ 0.757 and
        // rim ≈ 10 + 46 × 0.757 ≈ 44.8, with the floor at 44.8 - 11 = 33.8.
        this.craterRim = (float) (baseHeight() - 2 + (peakHeight - baseHeight() + 2)
                * Math.pow(Math.max(0, 1 - craterRadius / innerRadius), 1.25));
        this.craterFloor = craterRim - craterRadius * 0.55f;

        // 拓扑随机化.
        Random rnd = new Random(seed * 0x9E3779B97F4A7C15L + biome.ordinal());
        if (biome == WorldPreset2.ISLANDS) placeIslands(rnd);
        if (biome == WorldPreset2.FLOATING) placeFloats(rnd);
        // Rivers are carved only when the world is neither a floating world nor FLAT.
        if (!biome.isFloatingWorld() && biome != WorldPreset2.FLAT) {
            int n = preset.getRounded(PresetSetting.RIVERS);
            for (int i = 0; i < n; i++) carveRiver(rnd, i);
        }
    }

    // ==================== 拓扑生成 ====================

    private void placeIslands(Random rnd) {
        int n = params.getRounded(PresetSetting.ISLANDS);
        // A single island is centered with reach 0.8 × radius; with 4 islands, each averages 1.05
        // / 2 ≈ 0.525 × radius.
        float avgReach = radius * (n == 1 ? 0.8f : 1.05f / (float) Math.sqrt(n));
        for (int i = 0; i < n; i++) {
            float cx = centerX, cz = centerZ;
            // Tries up to 30 positions; if none keeps its distance, the last candidate is kept and
            // overlaps.
            for (int attempt = 0; attempt < 30; attempt++) {
                double ang = rnd.nextDouble() * Math.PI * 2;
                double dist = n == 1 ? 0 : Math.sqrt(rnd.nextDouble()) * (radius - avgReach * 0.8f);
                cx = centerX + (float) (Math.cos(ang) * dist);
                cz = centerZ + (float) (Math.sin(ang) * dist);
                boolean ok = true;
                for (float[] p : islands) {
                    // A candidate is rejected when it lies closer than 0.7 × (existing reach +
                    // average reach) to any placed island.
                    if (Math.hypot(p[0] - cx, p[1] - cz) < (p[2] + avgReach) * 0.7f) ok = false;
                }
                if (ok) break;
            }
            // Actual reach varies between 0.7 and 1.2 times the average.
            float reach = avgReach * (0.7f + rnd.nextFloat() * 0.5f);
            islands.add(new float[]{cx, cz, reach, 0});
        }
    }

    private void placeFloats(Random rnd) {
        int n = params.getRounded(PresetSetting.FLOATS);
        float size = params.getValue(PresetSetting.FLOAT_SIZE);
        float y = params.getValue(PresetSetting.FLOAT_Y);
        for (int i = 0; i < n; i++) {
            // The first float is the largest, at 1.25 × FLOAT_SIZE / 2; the others range from 0.55
            // to 1.15 times half the size.
            float reach = size * (i == 0 ? 1.25f : 0.55f + rnd.nextFloat() * 0.6f) / 2;
            float cx = centerX, cz = centerZ;
            // The loop is skipped for i = 0, so the first float always sits at the map center.
            for (int t = 0; t < 40 && i > 0; t++) {
                double ang = rnd.nextDouble() * Math.PI * 2;
                double dist = Math.sqrt(rnd.nextDouble()) * (radius - reach - 4);
                cx = centerX + (float) (Math.cos(ang) * dist);
                cz = centerZ + (float) (Math.sin(ang) * dist);
                boolean ok = true;
                for (float[] p : islands) {
                    // Floats must keep a 6-unit gap between edges, and after 40 failed tries the
                    // last position is used anyway.
                    if (Math.hypot(p[0] - cx, p[1] - cz) < p[2] + reach + 6) ok = false;
                }
                if (ok) break;
            }
            // Extra floats sit within ±15 of FLOAT_Y, clamped to 14..78.
            float baseY = i == 0 ? y : Math.clamp(y + (rnd.nextFloat() - 0.5f) * 30, 14, 78);
            islands.add(new float[]{cx, cz, reach, baseY});
        }
    }

    private void carveRiver(Random rnd, int index) {
        // 从一条边缘走到对边, 中段略微蜿蜒 (正弦位移).
        double ang = rnd.nextDouble() * Math.PI * 2 + index * 1.3;
        // Start and end points lie on a circle of 1.1 × radius around the center.
        float ex = centerX + (float) Math.cos(ang) * radius * 1.1f;
        float ez = centerZ + (float) Math.sin(ang) * radius * 1.1f;
        // The end is roughly opposite the start, turned by up to ±0.8 radians.
        double ang2 = ang + Math.PI + (rnd.nextDouble() - 0.5) * 1.6;
        float tx = centerX + (float) Math.cos(ang2) * radius * 1.1f;
        float tz = centerZ + (float) Math.sin(ang2) * radius * 1.1f;
        int segs = 40;
        float[] pts = new float[(segs + 1) * 2];
        float meander = radius * 0.35f;
        float ph1 = rnd.nextFloat() * 10, ph2 = rnd.nextFloat() * 10;
        float dx = tx - ex, dz = tz - ez;
        float len = (float) Math.hypot(dx, dz);
        // Unit normal to the straight start-to-end line; the meander offset is applied along it.
        float nx = -dz / len, nz = dx / len;
        for (int i = 0; i <= segs; i++) {
            float t = (float) i / segs;
            // sin(tπ) pins the offset to zero at both ends; the bracketed sum stays within ±1, so
            // the offset never exceeds the meander amount.
            float off = (float) Math.sin(t * Math.PI) * meander
                    * (float) (0.6 * Math.sin(t * 5.3 + ph1) + 0.4 * Math.sin(t * 11.1 + ph2));
            // Stores 41 points interleaved as x, z, which is 82 floats.
            pts[i * 2] = ex + dx * t + nx * off;
            pts[i * 2 + 1] = ez + dz * t + nz * off;
        }
        rivers.add(pts);
    }

    // ==================== 噪声工具 ====================

    private static double fbm(PerlinNoise n, double x, double z, double period, int octaves, double pers) {
        // Frequency grows 2.03× per octave; dividing by the total amplitude normalizes the sum
        // before the 1.6 gain.
        double sum = 0, amp = 1, max = 0, freq = 1.0 / period;
        for (int o = 0; o < octaves; o++) {
            sum += n.noise2D(x * freq, z * freq) * amp;
            max += amp;
            amp *= pers;
            freq *= 2.03;
        }
        return sum / max * 1.6;
    }

    private static double ridgedNoise(PerlinNoise n, double x, double z, double period, int octaves, double pers) {
        double sum = 0, amp = 1, max = 0, freq = 1.0 / period, weight = 1;
        for (int o = 0; o < octaves; o++) {
            // Folds each noise value into a crest: 1 where the noise crosses zero, 0 once |noise|
            // ≥ 1/1.4; squaring then sharpens the crest.
            double v = Math.max(0, 1 - Math.abs(n.noise2D(x * freq, z * freq) * 1.4));
            v *= v;
            sum += v * amp * weight;
            // The next octave is weighted by this one, so fine detail appears mainly on ridges.
            weight = Math.clamp(v * 1.5, 0, 1);
            max += amp;
            amp *= pers;
            freq *= 2.03;
        }
        return Math.clamp(sum / max * 1.25, 0, 1);
    }

    static double smoothstep(double a, double b, double t) {
        // With b < a the curve runs in reverse; applyRivers uses smoothstep(width, 0, dist) to get
        // 1 at the centerline and 0 at the channel edge.
        double u = Math.clamp((t - a) / (b - a), 0, 1);
        return u * u * (3 - 2 * u);
    }

    static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    double hash3(int x, int y, int z) {
        // Mixes the three integer coordinates and the preset seed, then keeps the low 24 bits and
        // scales them into [0, 1).
        long n = x * 374761393L + y * 668265263L + z * 2246822519L + params.seed * 3266489917L;
        n = (n ^ (n >>> 13)) * 1274126177L;
        n = n ^ (n >>> 16);
        return (n & 0xFFFFFF) / (double) 0x1000000;
    }

    // ==================== 高度合成 ====================

    /** 台阶化: 以 base 为起点按 terrace 间距分层, 按 cliffs 混合. */
    private double applyTerrace(double h, double base) {
        if (cliffs <= 0) return h;
        double u = (h - base) / terrace;
        double frac = u - Math.floor(u);
        // Each step stays flat for 78% of its span and rises over the last 22%. Example: base 10,
        // terrace 4, h 17.5 gives u = 1.875, smoothstep ≈ 0.398, stepped ≈ 15.6.
        double stepped = base + (Math.floor(u) + smoothstep(0.78, 1.0, frac)) * terrace;
        return lerp(h, stepped, cliffs);
    }

    float baseHeight() {
        // Example: water at 10 gives 12; a dry world gives 6.
        return waterLevel > 0 ? waterLevel + 2 : 6;
    }

    float minHeight() {
        // The edge falloff ends at this height: 4 for a dry desert, water - 5 (at least 1) with
        // water, otherwise 2.
        return surface == PresetBiome.DESERT && waterLevel <= 0 ? 4
                : waterLevel > 0 ? Math.max(1, waterLevel - 5) : 2;
    }

    // ==================== 采样 ====================

    public Sample sample(float x, float z, Sample out) {
        // Clears fields left by the previous call, since one Sample is reused across columns.
        out.floatTop = NO_HEIGHT;
        out.floatBase = 0;
        out.crater = false;
        out.sandy = false;
        out.inRiver = false;
        out.waterLevel = 0;
        out.surface = 8;
        out.treeDensity = 0;

        float cx = x - centerX, cz = z - centerZ;
        // Used as the fractal persistence, so higher roughness keeps more high-octave detail.
        float detail = 0.3f + rough * 0.4f;

        double base;
        switch (biome) {
            case VOID -> {
                // VOID is a flat square slab at a constant height with uniform trees; no noise,
                // edge falloff or rivers apply.
                boolean inside = Math.max(Math.abs(cx), Math.abs(cz)) <= radius;
                out.height = inside ? Math.clamp(height, 4, MAX_HEIGHT) : NO_HEIGHT;
                out.treeDensity = out.height > NO_HEIGHT ? trees * 0.02f : 0;
                return out;
            }
            case FLOATING -> {
                applyFloats(x, z, out, detail);
                // A floating world's only ground is a floor 6 below the water, or none at all in a
                // dry world.
                out.height = waterLevel > 0 ? waterLevel - 6 : NO_HEIGHT;
                if (waterLevel > 0) {
                    out.waterLevel = waterLevel;
                    out.surface = surface == PresetBiome.ASH ? (byte) 21
                            : surface == PresetBiome.SNOW ? (byte) 29 : (byte) 8;
                }
                return out;
            }
            case FLAT -> base = Math.clamp(height, 1, MAX_HEIGHT);
            case ISLANDS -> base = islandHeight(x, z, detail);
            case CANYONS -> base = canyonHeight(x, z, detail, out);
            case DESERT -> base = desertHeight(x, z, detail, out);
            default -> base = mountainHeight(x, z, detail, out);
        }

        // 离散岛屿用自己的边缘逻辑, 其他地形朝边缘收束.
        if (biome != WorldPreset2.ISLANDS) {
            // Jitters the edge by up to 6 × edge units so the falloff line is not a perfect
            // square.
            double dim = moistureNoise.noise2D(x / 23.0, z / 23.0) * 6 * edge;
            // d is the Chebyshev distance inside the square's edge, so it is 0 on the border.
            double d = radius - Math.max(Math.abs(cx), Math.abs(cz)) + dim;
            // Example: radius 200 and edge 0.5 give a 55-unit band, so height ramps from minHeight
            // at the border to full height 55 units in.
            double band = smoothstep(0, Math.max(1.5, edge * radius * 0.55), d);
            base = lerp(minHeight(), base, band);
        }

        // 河流切出河道/沟壑.
        if (!rivers.isEmpty()) base = applyRivers(x, z, base, out);

        out.height = (float) Math.clamp(base, 1, MAX_HEIGHT);
        float level = waterLevel > 0 ? waterLevel : 0;
        // A river in a dry world still gets water, placed at shore height.
        if (out.inRiver && level <= 0) level = shoreHeight();
        // A crater takes water at craterFloor with surface 21 whatever the world water level is.
        if (out.crater) {
            out.waterLevel = craterFloor;
            out.surface = 21;
        } else if (level > 0 && out.height < level) {
            out.waterLevel = level;
            out.surface = surface == PresetBiome.ASH ? (byte) 21
                    : surface == PresetBiome.SNOW ? (byte) 29 : (byte) 8;
        }
        out.treeDensity = treeDensity(x, z, out);
        return out;
    }

    float shoreHeight() {
        return baseHeight() - 0.5f;
    }

    // ---------- 各地形 ----------

    private double mountainHeight(float x, float z, float d, Sample out) {
        double b = baseHeight() - 2, amp = height;
        double ridge = 0.5 + 0.5 * fbm(baseNoise, x, z, scale, octaves, d);
        double h;
        // Hills blend smooth and ridged noise by the ridges setting, then raise it to 1.3 for
        // broader valleys.
        if (biome == WorldPreset2.HILLS || biome == WorldPreset2.FLAT) {
            double r = ridgedNoise(ridgeNoise, x, z, scale, octaves, d);
            h = b + amp * Math.pow(Math.clamp(lerp(ridge, r, ridges), 0, 1.2), 1.3);
        } else {
            // A low-frequency mask at 2.6 × scale decides where peaks may rise; elsewhere only the
            // 0.22 rolling part remains.
            double mask = smoothstep(-0.5, 0.25, fbm(warpNoise, x, z, scale * 2.6, 2, 0.5));
            double r = lerp(ridge, ridgedNoise(ridgeNoise, x, z, scale, octaves, d), ridges);
            h = b + amp * (0.22 * ridge + 0.85 * mask * Math.pow(r, 1.4));
        }
        h = applyTerrace(h, b);

        if (biome == WorldPreset2.VOLCANO) {
            float dist = (float) Math.hypot(x - centerX, z - centerZ)
                    + (float) volcanoNoise.noise2D(x / 17.0, z / 17.0) * 4;
            // The cone only raises terrain, via the max below, and falls to b at innerRadius.
            double cone = b + (peakHeight - b) * Math.pow(Math.max(0, 1 - dist / innerRadius), 1.25);
            h = Math.max(h, cone);
            if (dist < craterRadius) {
                // Inside the crater, the height drops 0.9 per unit toward the center. Continuing
                // the example above, the center reaches 44.8 - 18 = 26.8, below the 33.8 floor, so
                // those columns are flagged as crater.
                h = Math.min(h, craterRim - (craterRadius - dist) * 0.9);
                if (h < craterFloor) out.crater = true;
            }
        }
        return h;
    }

    private double islandHeight(float x, float z, float d) {
        double moisture = moistureNoise.noise2D(x / 40.0, z / 40.0) * 0.18;
        // 多地块取最大贡献 (融合成群岛), 边缘靠低频扰动 + moisture 变化.
        double best = -1;
        for (float[] p : islands) {
            // Each island scores 1 at its center and 0 at its reach, plus moisture jitter; with no
            // islands, best stays -1 and the whole map is sea floor.
            best = Math.max(best, 1 - Math.hypot(x - p[0], z - p[1]) / p[2] + moisture);
        }
        double n = fbm(baseNoise, x, z, scale * 0.6, octaves, d) * 0.35 * (0.4 + rough);
        // Example: best 0.5 with no noise gives 0.48, which is land; a negative value means sea.
        double shape = best * 1.2 + n - 0.12;
        // The shore stays at least 2 even in a dry world.
        double shore = Math.max(waterLevel, 2);
        if (shape > 0) {
            double relief = ridgedNoise(ridgeNoise, x, z, scale * 0.7, octaves, d);
            double h = shore + 0.5 + height * Math.pow(Math.min(1.2, shape), 1.2)
                    * lerp(1, 0.4 + relief, ridges);
            return applyTerrace(h, shore);
        }
        // Below the shoreline the floor drops 16 per unit of shape, so shape -0.5 lies 8.5 below
        // the shore.
        return shore + shape * 16 - 0.5; // 近岸浅滩, 海床随距离下降
    }

    private double canyonHeight(float x, float z, float d, Sample out) {
        double b = baseHeight() - 1, amp = height;
        double top = b + amp;
        // |fbm| is near zero along the noise's zero lines, and those lines become the canyon
        // floors.
        double canyon = Math.abs(fbm(canyonNoise, x, z, scale * 1.3, Math.min(3, octaves), 0.5));
        // cut is 0 in a canyon and 1 on the plateau. Example: rough 0.5 ramps it over canyon
        // values 0.07 to 0.24.
        double cut = smoothstep(0.05 + 0.04 * rough, 0.2 + 0.08 * rough, canyon);
        double plateau = fbm(baseNoise, x, z, scale * 0.4, octaves, d) * 2.5 * rough;
        double h = top + plateau;
        // 砂岩台地.
        double mesa = fbm(volcanoNoise, x, z, scale * 0.9, 2, 0.5);
        // Raising mesas lowers the threshold, so more of the map becomes raised sandy mesa.
        double mesaTh = 0.5 - mesas * 0.4;
        if (mesas > 0 && mesa > mesaTh) {
            h += amp * 0.35 * smoothstep(mesaTh, 0.6 - mesas * 0.4, mesa);
            out.sandy = true;
        }
        h = lerp(b + plateau * 0.3, h, cut);
        if (surface == PresetBiome.DESERT && cut > 0.05) out.sandy = true;
        return applyTerrace(h, b);
    }

    private double desertHeight(float x, float z, float d, Sample out) {
        double b = baseHeight() - 1, amp = height;
        // 沙丘: 扭曲的定向波 + 细节噪声.
        double warp = fbm(volcanoNoise, x, z, 70.0, 2, 0.5);
        // Stripes run across the direction (0.55, 0.83), bent by low-frequency warp noise.
        double dir = Math.sin((x * 0.55 + z * 0.83 + warp * 18) / Math.max(6, scale * 0.16));
        // 1 - |sin| peaks to a cusp where sin crosses zero, which gives sharp dune crests.
        double dune = Math.pow(1 - Math.abs(dir), 1.8) * 0.75
                + 0.25 * (0.5 + 0.5 * fbm(baseNoise, x, z, scale, octaves, d));
        double h = b + dunes * amp * 0.35 * dune;
        // 风蚀台地 (mesa).
        double mesa = fbm(moistureNoise, x, z, scale * 1.6, 3, 0.5);
        double th = 0.55 - mesas * 0.45;
        if (mesas > 0 && mesa > th) {
            // Mesa tops sit between 0.55 and 1.0 of the height amplitude above b.
            double mesaH = b + amp * (0.55 + 0.45 * smoothstep(th, th + 0.5, mesa));
            // The blend reaches full strength only 0.08 past the threshold, which gives mesas
            // steep walls; the max means they can only raise the dunes.
            double m = smoothstep(th, th + 0.08, mesa);
            h = lerp(h, Math.max(h, applyTerrace(mesaH, b)), m);
            if (m > 0.2) out.sandy = true;
        }
        return h;
    }

    private void applyFloats(float x, float z, Sample out, float d) {
        for (float[] p : islands) {
            double wobble = moistureNoise.noise2D(x / 13.0, z / 13.0) * 0.22 * (0.4 + rough);
            // md is the distance normalized by reach and jittered; values of 1 or more fall
            // outside the island.
            double md = Math.hypot(x - p[0], z - p[1]) / p[2] - wobble;
            if (md >= 1) continue;
            // Adds a dome up to 0.12 × reach at the center.
            double bump = (1 - md * md) * p[2] * 0.12;
            double t = p[3] + bump + fbm(baseNoise, x, z, Math.max(8, scale), 3, d) * 1.5 * rough;
            // Islands are thickest at the center and taper toward the rim.
            double thick = p[2] * (0.35 + 1.1 * Math.pow(1 - md, 0.8)) + 1.5
                    + warpNoise.noise2D(x / 7.0, z / 7.0) * 1.5;
            // Where floats overlap, the highest top wins and sets the base as well.
            if (t > out.floatTop) {
                out.floatTop = (float) Math.min(MAX_HEIGHT, t);
                // The underside never falls below 2.
                out.floatBase = (float) Math.max(2, t - thick);
            }
        }
        if (out.floatTop > NO_HEIGHT) out.treeDensity = treeDensity(x, z, out);
    }

    // ---------- 河流 ----------

    private double applyRivers(float x, float z, double land, Sample out) {
        double dist = Double.MAX_VALUE;
        for (float[] pts : rivers) {
            for (int i = 0; i + 3 < pts.length; i += 2) {
                float ax = pts[i], az = pts[i + 1], bx = pts[i + 2], bz = pts[i + 3];
                // A segment is skipped when the point lies outside its box grown by the best
                // distance so far, capped at 80. A point beyond every grown box keeps MAX_VALUE
                // and gets land back unchanged.
                float pad = (float) Math.min(dist, 80);
                if (x < Math.min(ax, bx) - pad || x > Math.max(ax, bx) + pad
                        || z < Math.min(az, bz) - pad || z > Math.max(az, bz) + pad) continue;
                float dx = bx - ax, dz = bz - az;
                float len2 = dx * dx + dz * dz;
                // Projects the point onto the segment, clamped so the distance is measured to an
                // endpoint when the projection falls outside it.
                float u = len2 > 0 ? Math.clamp(((x - ax) * dx + (z - az) * dz) / len2, 0, 1) : 0;
                dist = Math.min(dist, Math.hypot(x - ax - dx * u, z - az - dz * u));
            }
        }
        dist += riverNoise.noise2D(x / 19.0, z / 19.0) * 1.2;
        double width = riverWidth / 2.0;
        // Banks widen on higher land so slopes reach the water; CANYONS use a smaller factor.
        double bank = 6 + Math.max(0, land - baseHeight())
                * (biome == WorldPreset2.CANYONS ? 0.35 : 1.3);
        if (dist > width + bank) return land;
        double levelY = waterLevel > 0 ? waterLevel : shoreHeight();
        // Example: width 3 gives a bed at level - 2.8 on the centerline and level - 1.2 at the
        // channel edge.
        double riverbed = levelY - 1.2 - 1.6 * smoothstep(width, 0, dist);
        if (dist < width) {
            out.inRiver = true;
            return Math.min(land, riverbed);
        }
        // Across the bank, height rises from at most level + 0.6 at the channel edge to the
        // untouched land at width + bank.
        return lerp(Math.min(land, levelY + 0.6), land, smoothstep(width, width + bank, dist));
    }

    // ---------- 表面与植被 ----------

    private float treeDensity(float x, float z, Sample out) {
        if (trees <= 0) return 0;
        float top = out.floatTop > NO_HEIGHT ? out.floatTop : out.height;
        // Columns under water or in a river get no trees unless a float island is present.
        if (out.floatTop <= NO_HEIGHT && (out.waterLevel > 0 || out.inRiver)) return 0;
        double wet = fbm(riverNoise, x, z, 85.0, 3, 0.5) + (surface == PresetBiome.FOREST ? 0.45 : 0.0);
        // Example: wet forest ground with trees = 1 gives 0.05 × 1 × 2 = 0.1.
        double d = wet > 0.15 ? 0.05 : 0.004;
        if (surface == PresetBiome.DESERT) {
            // Deserts grow trees mostly on dry ground less than 3 units above the world's water,
            // like oases.
            d = out.waterLevel <= 0 && waterLevel > 0 && top < waterLevel + 3 ? 0.03 : 0.002;
        }
        if (surface == PresetBiome.ASH) d *= 0.3;
        // Above snowLine + 12, density drops to a fifth unless the palette is SNOW.
        if (top > snowLine + 12 && surface != PresetBiome.SNOW) d *= 0.2;
        return (float) (d * trees * 2);
    }

    // ---------- 方块选择 ----------

    /** 返回地表方块 ID. */
    byte surfaceType(Sample s, float y, float d, boolean isFloat) {
        // The checks below run in a fixed order, so wet beats steep and steep beats shoreline; d
        // above 1.05 counts as steep.
        boolean steep = d > 1.05f;
        // The shoreline band runs up to beach + 0.3 above the world water and skips columns whose
        // surface is 21.
        boolean shoreline = !isFloat && waterLevel > 0 && y < waterLevel + beach + 0.3f
                && s.surface != 21;
        // A column is wet only below its own Sample water level, so crater and river water count
        // as well.
        boolean wet = !isFloat && s.waterLevel > 0 && y < s.waterLevel;
        return switch (surface) {
            case MEADOW, FOREST -> {
                if (wet) yield y < s.waterLevel - 2 ? (byte) 2 : (byte) 4;
                if (steep) yield (byte) 3;
                if (shoreline) yield (byte) 4;
                if (!isFloat && y > snowLine && d < 0.9f) yield (byte) 5;
                yield (byte) 1;
            }
            case SNOW -> {
                if (wet) yield (byte) 76;
                if (steep) yield (byte) 3;
                if (shoreline) yield (byte) 76;
                yield (byte) 5;
            }
            case DESERT -> {
                if (wet) yield (byte) 4;
                if (steep) yield s.sandy ? sandType(y) : (byte) 14;
                if (s.sandy && y > baseHeight() + 3) yield (byte) 14;
                yield (byte) 4;
            }
            case ASH -> {
                if (wet) yield (byte) 22;
                if (!isFloat && waterLevel > 0 && y < waterLevel + 1.2f) yield (byte) 20;
                if (steep) yield (byte) 19;
                yield (byte) 22;
            }
            case ALFHEIM -> {
                if (wet) yield (byte) 4;
                if (steep) yield (byte) 16;
                if (shoreline) yield (byte) 4;
                yield (byte) 1;
            }
        };
    }

    byte subsurfaceType(byte surf, int depth, float y, Sample s) {
        return switch (surface) {
            // Each case picks a shallow layer near the surface and a deeper layer below, using
            // depth cutoffs of 3 or 4.
            case SNOW -> surf != 3 && depth < 4 ? (byte) 2 : (byte) 3;
            case DESERT -> s.sandy ? sandType(y) : depth < 4 ? (byte) 4 : (byte) 14;
            case ASH -> depth < 3 ? (byte) 22 : (byte) 19;
            case ALFHEIM -> surf != 16 && depth < 4 ? (byte) 2 : (byte) 16;
            default -> surf != 3 && depth < 4 ? (surf == 4 ? (byte) 4 : (byte) 2) : (byte) 3;
        };
    }

    byte sandType(float y) {
        // Bands are 1.5 units tall and the hash uses fixed other coordinates, so the same banding
        // repeats across the whole map; about 38% of bands choose 72.
        return hash3((int) Math.floor(y / 1.5f), 7, 991) < 0.38 ? (byte) 72 : (byte) 14;
    }
}
