package org.example.terrain;

import java.util.Locale;
import java.util.Random;

import org.example.Localization;

/**
 * A coherent look for a whole world: sky colors, fog, the ground color, the key light and its
 * shadows, clouds, the backdrop beyond the playfield, ambient particles and gravity. The seed
 * picks a preset.
 */
public enum WorldPreset {
    /**
     * Declaration order is part of the seed mapping. rawPresetForSeed indexes values() by ordinal,
     * so inserting, removing or reordering a constant changes the world that every existing seed
     * produces.
     */
    ISLAND("ISLAND", "Classic island with a ruined plaza",
            // horizon, zenith, fog, fogStart, fogEnd, ground
            0xA9DCF2, 0x2E6AD0, 0x94D2E4, 120f, 320f, 0x6AA0A8,
            // sun dir, sun color, sun size, light tint, shadow tint, stars
            new float[] {0.45f, 0.75f, 0.35f}, 0xFFF4DC, 1.0f, 0xFFF6E6, 0x98ACF0, 0f,
            // planet, planet color, beyond, clouds, cloud color, cloud height, gravity, ambient
            false, 0, Backdrop.WATER, 55, 0xFFFFFF, 100f, 1f, AmbientParticle.NONE),

    COLOSSEUM("DESERT COLOSSEUM", "A giant sandstone arena in the dunes",
            0xC8DEF0, 0x2A6CD8, 0xD6E2EE, 125f, 300f, 0xD8B27A,
            new float[] {0.38f, 0.55f, 0.60f}, 0xFFDCA0, 1.20f, 0xFFE2A4, 0x9A9EE8, 0f,
            false, 0, Backdrop.SAND, 18, 0xFFF4E4, 110f, 1f, AmbientParticle.DUST),

    FORTRESS("STONE FORTRESS", "A walled granite arena in a mountain valley",
            0xD4ECFA, 0x3A7EE0, 0x9CCAF0, 115f, 290f, 0x9AB8C8,
            new float[] {-0.40f, 0.70f, 0.45f}, 0xFFF6E8, 1.0f, 0xFFF4E4, 0xA4B8E8, 0f,
            false, 0, Backdrop.WATER, 45, 0xFFFFFF, 95f, 1f, AmbientParticle.NONE),

    HELL("INFERNO", "An obsidian arena over a sea of lava",
            0xFF7A3A, 0x3C2090, 0xA04878, 130f, 340f, 0xA02A10,
            new float[] {0.20f, 0.90f, 0.30f}, 0xFFA050, 0.60f, 0xFFB468, 0x9A5A9A, 0f,
            false, 0, Backdrop.LAVA, 30, 0x8A4A6A, 70f, 1f, AmbientParticle.EMBERS),

    SPACE("ORBITAL STATION", "A floating deck among asteroids, low gravity",
            0x2A2468, 0x0C0A2A, 0x241C58, 110f, 360f, 0x140C30,
            new float[] {-0.55f, 0.45f, -0.60f}, 0xFFF4F0, 1.30f, 0xFFF4EC, 0x8898D8, 1f,
            true, 0x4AA0F0, Backdrop.VOID, 0, 0, 0f, 0.62f, AmbientParticle.NONE),

    SKY("SKY TEMPLE", "Marble ruins on islands above the clouds",
            0xFFD4C8, 0x4A6AE8, 0xF4CEDE, 130f, 340f, 0xF0E0F0,
            new float[] {0.50f, 0.60f, 0.40f}, 0xFFE6C0, 1.10f, 0xFFECCC, 0x9AA0E8, 0f,
            false, 0, Backdrop.CLOUDS, 60, 0xFFFFFF, 55f, 1f, AmbientParticle.NONE),

    CIRCUS("CIRCUS MAXIMUS", "Rome's giant chariot racetrack with stands and spina",
            0xBFE2F6, 0x2C70DC, 0xDCE6EA, 130f, 320f, 0x9CBA8C,
            new float[] {0.42f, 0.62f, -0.50f}, 0xFFF0C8, 1.15f, 0xFFF0D4, 0x9CA6EA, 0f,
            false, 0, Backdrop.SAND, 40, 0xFFFFFF, 105f, 1f, AmbientParticle.DUST),

    /**
     * These values are a separate copy of CIRCUS's. A change to CIRCUS's look has to be repeated
     * here to keep the two matching.
     */
    BOWL("CIRCUS MAXIMUS - THE GREAT BOWL-A-RAMA",
            "Giant marble balls thunder round the track every half minute",
            // same look as CIRCUS
            0xBFE2F6, 0x2C70DC, 0xDCE6EA, 130f, 320f, 0x9CBA8C,
            new float[] {0.42f, 0.62f, -0.50f}, 0xFFF0C8, 1.15f, 0xFFF0D4, 0x9CA6EA, 0f,
            false, 0, Backdrop.SAND, 40, 0xFFFFFF, 105f, 1f, AmbientParticle.DUST),

    PLANAI("PLANAI", "Schladming's ski mountain: pistes, a gondola and a Viking village",
            0xCDE8FA, 0x2474E6, 0xDCECFA, 170f, 430f, 0xEEF4FA,
            new float[] {0.45f, 0.72f, 0.50f}, 0xFFF6E4, 1.20f, 0xFFF8EE, 0x98B0EC, 0f,
            false, 0, Backdrop.SAND, 34, 0xFFFFFF, 118f, 1f, AmbientParticle.NONE),

    SVARTALFHEIM("SVARTALFHEIM", "The dwarves' mines and forge halls in a giant sunlit cavern",
            0xFFD6A4, 0x3E82E0, 0xF2D4B8, 150f, 470f, 0x9A7454,
            new float[] {0.22f, 0.93f, 0.28f}, 0xFFE4B4, 1.10f, 0xFFE0B0, 0xC4A4E4, 0f,
            false, 0, Backdrop.SAND, 30, 0xFFF8F0, 120f, 1f, AmbientParticle.EMBERS),

    ASGARD("ASGARD", "The golden hall of the gods on a rock above the clouds",
            0xFFC4DC, 0x6E5AD8, 0xF8D0E4, 150f, 380f, 0xF6E6F2,
            new float[] {0.62f, 0.42f, -0.35f}, 0xFFE2B0, 1.35f, 0xFFF0D0, 0xA89CF0, 0f,
            false, 0, Backdrop.CLOUDS, 64, 0xFFF6FA, 50f, 1f, AmbientParticle.NONE),

    HARBOUR("KATTEGAT", "A Viking harbour town in a fjord: longships, quays, a hall on the hill",
            0xB4DEF4, 0x2A6AD8, 0xA8D6EC, 160f, 400f, 0x5F97A4,
            new float[] {0.50f, 0.66f, 0.42f}, 0xFFF2D6, 1.15f, 0xFFF4E2, 0x94ACEE, 0f,
            false, 0, Backdrop.WATER, 60, 0xFFFFFF, 120f, 1f, AmbientParticle.NONE),

    NIFLHEIM("NIFLHEIM", "A frozen fjord between glaciers: ice floes, ice caves, a ship caught in the ice",
            0xE0EEF8, 0x3A7EE6, 0xDAE8F4, 150f, 380f, 0xDCE8F4,
            new float[] {-0.55f, 0.42f, 0.50f}, 0xFFF0D8, 1.25f, 0xFFF4E6, 0x9CB8F0, 0f,
            false, 0, Backdrop.WATER, 50, 0xFFFFFF, 115f, 1f, AmbientParticle.SNOW),

    UTGARD("UTGARD", "The giants' mountains: colossal ruins, stairs made for giants, passes and gorges",
            0xCCE4F6, 0x2C6EE0, 0xC6DCF0, 170f, 420f, 0x8EA2B4,
            new float[] {0.42f, 0.60f, -0.52f}, 0xFFF0D8, 1.20f, 0xFFF2E0, 0x98AEEE, 0f,
            false, 0, Backdrop.SAND, 70, 0xFFFFFF, 150f, 1f, AmbientParticle.NONE);

    /** What lies beyond the playfield. */
    public enum Backdrop { WATER, LAVA, SAND, CLOUDS, VOID }

    /** Particles drifting through the world. */
    public enum AmbientParticle { NONE, DUST, EMBERS, SNOW, MOTES }

    private final String titleEn;
    private final String blurbEn;

    /** Prefix of this preset's translation keys. */
    public String getKeyPrefix() { return "world." + name().toLowerCase(java.util.Locale.ROOT); }

    /**
     * Translation keys come from the constant name: HELL gives world.hell.title and
     * world.hell.blurb, so renaming a constant also renames its keys. Lowercasing with Locale.ROOT
     * keeps the key the same under any default locale.
     */
    public String getTitle() { return Localization.translate(getKeyPrefix() + ".title"); }

    public String getBlurb() { return Localization.translate(getKeyPrefix() + ".blurb"); }

    public final int horizon;
    public final int zenith;
    public final int fog;
    public final float fogStart;
    public final float fogEnd;
    
    public final int ground;
    
    /** Direction toward the sun (normalized). */
    public final float[] sunDir;
    public final int sunColor;
    public final float sunSize;
    /** Light and shadow tints. */
    public final int lightTint;
    public final int shadowTint;
    public final float stars;
    
    // Whether a planet is shown, and its color.
    public final boolean planet;
    public final int planetColor;
    /** Backdrop beyond the playfield. */
    public final Backdrop beyond;
    /** Cloud layer: count (0 = none) and color. */
    public final int clouds;
    public final int cloudColor;
    public final float cloudHeight;
    /** Gravity multiplier. */
    public final float gravity;
    public final AmbientParticle ambient;

    WorldPreset(String titleEn, String blurbEn,
                int horizon, int zenith, int fog, float fogStart, float fogEnd,
                int ground, float[] sunDirRaw, int sunColor, float sunSize,
                int lightTint, int shadowTint, float stars,
                boolean planet, int planetColor, Backdrop beyond,
                int clouds, int cloudColor, float cloudHeight, float gravity,
                AmbientParticle ambient) {
        this.titleEn = titleEn;
        this.blurbEn = blurbEn;
        this.horizon = horizon;
        this.zenith = zenith;
        this.fog = fog;
        this.fogStart = fogStart;
        this.fogEnd = fogEnd;
        this.ground = ground;
        // Rescales the raw direction to unit length. For ISLAND, 0.45²+0.75²+0.35² = 0.8875 and
        // len ≈ 0.942, giving about {0.478, 0.796, 0.372}. A zero vector would make every
        // component NaN.
        float len = (float) Math.sqrt(sunDirRaw[0] * sunDirRaw[0] + sunDirRaw[1] * sunDirRaw[1] + sunDirRaw[2] * sunDirRaw[2]);
        this.sunDir = new float[] {sunDirRaw[0] / len, sunDirRaw[1] / len, sunDirRaw[2] / len};
        this.sunColor = sunColor;
        this.sunSize = sunSize;
        this.lightTint = lightTint;
        this.shadowTint = shadowTint;
        this.stars = stars;
        this.planet = planet;
        this.planetColor = planetColor;
        this.beyond = beyond;
        this.clouds = clouds;
        this.cloudColor = cloudColor;
        this.cloudHeight = cloudHeight;
        this.gravity = gravity;
        this.ambient = ambient;
    }

    /** True when the backdrop is open sky (void or clouds). */
    public boolean hasOpenSky() {
        return beyond == Backdrop.VOID || beyond == Backdrop.CLOUDS;
    }

    /** True when the backdrop is a flat liquid (water or lava) that the map view draws as a band. */
    public boolean hasHorizonBand() {
        return beyond == Backdrop.WATER || beyond == Backdrop.LAVA;
    }

    /** True for the worlds inside a cavern (Svartalfheim's mines), which no view from outside shows. */
    public boolean isInterior() {
        return this == SVARTALFHEIM;
    }

    /** True for CIRCUS, BOWL and PLANAI. */
    public boolean isRaceVenue() {
        return this == CIRCUS || this == BOWL || this == PLANAI;
    }

    /** The preset a seed landing on this one plays as: the Circus Maximus presets become
     *  COLOSSEUM, PLANAI becomes FORTRESS, all others stay themselves. */
    public WorldPreset resolveVariant() {
        // Race venues never resolve to themselves, so presetForSeed never returns CIRCUS, BOWL or
        // PLANAI. Only rawPresetForSeed and seedForPreset still see them.
        switch (this) {
            case CIRCUS:
            case BOWL: return COLOSSEUM;
            case PLANAI: return FORTRESS;
            default: return this;
        }
    }

    /** The preset this seed leads to, with variants resolved. */
    public static WorldPreset presetForSeed(long seed) {
        return rawPresetForSeed(seed).resolveVariant();
    }

    private static WorldPreset rawPresetForSeed(long seed) {
        // The unsigned shift drops the low 7 bits, so seeds that differ only there share a preset.
        // It also keeps the value non-negative for negative seeds. With 14 presets, seed 1280
        // gives 1280 >>> 7 = 10, which is ASGARD.
        return values()[(int) Math.floorMod(seed >>> 7, values().length)];
    }

    /** A fresh random seed whose raw preset is the given one, found by rejection sampling. */
    public static long seedForPreset(WorldPreset preset, Random rng) {
        long seed;
        // Each draw matches with probability 1 in 14, so this takes about 14 draws on average, and
        // the loop ends only on a match. Asking for a race venue returns a seed that presetForSeed
        // still resolves to COLOSSEUM or FORTRESS.
        do {
            seed = rng.nextLong();
        } while (rawPresetForSeed(seed) != preset);
        return seed;
    }

    /** A fresh random seed whose raw preset is not one of {@link #isRaceVenue()}'s presets. */
    public static long seedForNonRaceWorld(Random rng) {
        long seed;
        // Three of the 14 presets are race venues, so about 11 in 14 draws are accepted. For the
        // returned seed, presetForSeed equals the raw preset, because only race venues resolve to
        // something else.
        do {
            seed = rng.nextLong();
        } while (rawPresetForSeed(seed).isRaceVenue());
        return seed;
    }


    // The campaign map names a mission's landscape by this key.

    /** The text key of the preset's title ("world.<name>.title"). */
    public String nameKey() { return getKeyPrefix() + ".title"; }
}
