package org.example.terrain;

import java.util.ArrayList;
import java.util.List;

/**
 * Layout of a village: its sites, seed points, road paths and plots, plus the seed and bounds
 * it was generated with.
 */
public final class VillageLayout {
    /** Kind of a site. */
    public enum SiteType { START, RUINS, FORT, VILLAGE, HALL, CAMP, MINIBOSS, BOSS, CHEST, SHRINE, KEY, SECRET }

    /** One circular site of the layout. */
    public static final class Site {
        public final int id;
        public final SiteType type;
        public final float x;
        public final float z;
        public final float radius;
        public float scale;
        public final boolean walled;
        public final int variant;
        public boolean populated;
        public boolean claimed;
        public int roadIndex = -1;
        public float offsetX;
        public float offsetY;
        public float offsetZ;
        public Prop building;

        Site(int id, SiteType type, float x, float z, float radius, float scale, boolean walled, int variant) {
            this.id = id; this.type = type; this.x = x; this.z = z; this.radius = radius;
            this.scale = scale; this.walled = walled; this.variant = variant;
        }
        /** True when (px, pz), grown by {@code margin}, touches this site's footprint. */
        public boolean containsCircle(float px, float pz, float margin) {
            // Compares squared distances against the grown radius, so no square root is needed.
            // Points exactly on the edge are outside.
            float dx = px - x, dz = pz - z;
            float limit = radius + margin;
            return dx * dx + dz * dz < limit * limit;
        }
    }

    /** Cell-space box with its centre converted to world coordinates. */
    public static final class Plot {
        public final int index;
        public final int minX, baseY, minZ, maxX, topY, maxZ;
        public final int kind;
        public final boolean solid;
        public final float centerX, centerY, centerZ;

        Plot(int index, int minX, int baseY, int minZ, int maxX, int topY, int maxZ,
             int kind, boolean solid) {
            this.index = index; this.minX = minX; this.baseY = baseY; this.minZ = minZ;
            this.maxX = maxX; this.topY = topY; this.maxZ = maxZ;
            this.kind = kind; this.solid = solid;
            // Integer division truncates, e.g. cells 3 and 6 give centre cell 4.
            centerX = World.cellToWorld((minX + maxX) / 2);
            centerY = World.cellToWorld(baseY);
            centerZ = World.cellToWorld((minZ + maxZ) / 2);
        }
    }

    public int siteCount;

    public final List<Site> sites = new ArrayList<>();
    /** Points with x at index 0 and z at index 2. */
    public final List<float[]> seedPoints = new ArrayList<>();
    public final List<List<float[]>> roadPaths = new ArrayList<>();
    public final List<Plot> plots = new ArrayList<>();

    public final float radius;
    public final long seed;
    public final float minX;
    public final float maxX;
    public final float minZ;
    public final float maxZ;

    VillageLayout(long seed, float radius, float minX, float maxX, float minZ, float maxZ) {
        this.seed = seed; this.radius = radius;
        this.minX = minX; this.maxX = maxX; this.minZ = minZ; this.maxZ = maxZ;
    }

    public Site siteAt(int i) { return sites.get(i); }

    /**
     * Indexes by siteCount, not by the size of sites.
     */
    public Site lastSite() { return sites.get(siteCount - 1); }

    /** Index of a site whose footprint touches (px, pz), or -1 when there is none. */
    public int siteIndexAt(float px, float pz, float margin) {
        // The first matching site in list order wins when footprints overlap.
        for (int i = 0; i < sites.size(); i++) {
            if (sites.get(i).containsCircle(px, pz, margin)) return i;
        }
        return -1;
    }

    public int nearestSeedIndex(float px, float pz) {
        // Returns 0 when there are no seed points. Ties keep the lower index.
        int best = 0; float bestD = Float.MAX_VALUE;
        for (int i = 0; i < seedPoints.size(); i++) {
            float[] s = seedPoints.get(i);
            // Uses indices 0 and 2 for x and z, ignoring index 1.
            float d = (s[0] - px) * (s[0] - px) + (s[2] - pz) * (s[2] - pz);
            if (d < bestD) { bestD = d; best = i; }
        }
        return best;
    }

    public int seedIndexForSite(int siteIndex) {
        Site s = sites.get(siteIndex);
        return nearestSeedIndex(s.x, s.z);
    }

    /** Cheap fingerprint of the seed, sites and plots. */
    public long fingerprint() {
        long h = seed;
        for (Site s : sites) {
            // Depends on site and plot order. Positions are rounded to 0.1 and scale to 0.5.
            // Radius, variant and flags are not included. Long overflow just wraps.
            h = h * 31 + s.type.ordinal() * 1009L
                    + Math.round(s.x * 10f) * 7L + Math.round(s.z * 10f)
                    + Math.round(s.scale * 2f);
        }
        for (Plot p : plots) h = h * 31 + p.minX + p.minZ * 1000L + p.baseY;
        return h;
    }
}
