package org.example.terrain;

/**
 * World generator preset recipes -- which sliders a shape offers and each slider's default.
 */
public enum WorldPreset2 {
    /**
     * A shape without its own case in the switches below takes the default branches, and so does
     * any newly added constant.
     */
    FLAT, HILLS, MOUNTAINS, ISLANDS, CANYONS, FLOATING, VOID, WINTER, DESERT, VOLCANO;

    private static final PresetSetting[] NONE = new PresetSetting[0];

    /** Translation key for the shape's name, e.g. {@code "preset.hills"}. */
    public String getKey() { return "preset." + name().toLowerCase(java.util.Locale.ROOT); }

    /** A tweakable generator parameter with its slider range and snap step. */
    public enum PresetSetting {
        // main sliders
        SIZE   ( 32, 480, 16),          //  world width, snapped to steps of 16
        HEIGHT ( 0,  70,  1),           //  relief height
        ROUGH  ( 0,  1,   0.05f),       //  ground roughness
        WATER  ( 0,  40,  1),           //  sea level
        TREES  ( 0,  1,   0.05f),       //  vegetation density
        /**
         * The maximum of 5 is the last PresetBiome ordinal, and the two must stay in step.
         */
        BIOME  ( 0,  5,   1),           //  biome, as a stepped choice (see PresetBiome)
        // advanced shape parameters
        SCALE  ( 20, 300, 5),           //  feature scale
        OCTAVES( 1,  6,   1),           //  fractal detail layers
        RIDGES ( 0,  1,   0.05f),       //  ridged-noise weight
        CLIFFS ( 0,  1,   0.05f),       //  steep-face weight
        TERRACE( 1,  10,  0.5f),        //  terrace steps
        RIVERS ( 0,  6,   1),           //  river count
        RIVER_W( 2,  16,  1),           //  river width
        EDGE   ( 0,  1,   0.05f),       //  map-edge depth
        BEACH  ( 0,  6,   0.5f),        //  beach band width
        SNOW_LINE(10,86,  1),           //  snow line altitude
        CAVES  ( 0,  1,   0.05f),       //  cavern richness
        ORES   ( 0,  1,   0.05f),       //  ore-vein density
        PROPS  ( 0,  1,   0.05f),       //  prop density
        // broad silhouette
        ISLANDS( 1,  12,  1),           //  number of landmasses
        DUNES  ( 0,  1,   0.05f),       //  dune strength
        MESAS  ( 0,  1,   0.05f),       //  mesa coverage
        // floating-world controls
        FLOATS ( 1,  30,  1),           //  number of floating islands
        FLOAT_SIZE( 6, 60, 1),          //  island size
        FLOAT_Y(20,  76,  1),           //  island height
        // terrain layering
        TOP_LAYER( 1,  8, 1),           //  surface layer thickness
        EARTH_LAYER( 0, 16, 1),         //  earth layer thickness
        ;
        /**
         * Range and step are floats so that the 0..1 knobs can snap in steps of 0.05.
         */
        public final float min, max, step;
        PresetSetting(float min, float max, float step) { this.min = min; this.max = max; this.step = step; }
        public String getKey() { return "preset.p." + name().toLowerCase(java.util.Locale.ROOT); }
        /** Clamp to range and snap to this knob's step. */
        public float snap(float value) {
            // The inner clamp keeps out-of-range input on the slider, and the outer one catches
            // float error after snapping. For SIZE, 100 gives (100 - 32) / 16 = 4.25, which rounds
            // to 4, so the result is 4 * 16 + 32 = 96. NaN rounds to 0 and comes back as min.
            return Math.clamp(Math.round((Math.clamp(value, min, max) - min) / step) * step + min, min, max);
        }
        /** {@code true} when the step and the minimum are whole numbers. */
        public boolean isIntegral() { return step >= 1 && Math.floor(step) == step && Math.floor(min) == min; }
    }

    /** The BIOME slider's steps, in order (0..5), each with its theme. */
    public enum PresetBiome {
        /**
         * Declaration order is the BIOME slider step, so MEADOW is 0 and ALFHEIM is 5. Reordering
         * changes which biome a saved step selects, and adding a biome also needs BIOME's max
         * raised.
         */
        MEADOW(WorldPreset.ISLAND), FOREST(WorldPreset.ISLAND), SNOW(WorldPreset.FORTRESS), DESERT(WorldPreset.COLOSSEUM), ASH(WorldPreset.HELL), ALFHEIM(WorldPreset.SKY);
        public final WorldPreset theme;
        PresetBiome(WorldPreset theme) { this.theme = theme; }
        public String getKey() { return "preset.biome." + name().toLowerCase(java.util.Locale.ROOT); }
        /** Biome for a (rounded, clamped) BIOME-slider step. */
        public static PresetBiome fromIndex(float v) { return values()[Math.clamp(Math.round(v), 0, values().length - 1)]; }
    }

    /** The main sliders this shape offers. Always contains SIZE. */
    public PresetSetting[] getSettings() {
        // Each call builds a fresh array, so a caller changing it does not affect later calls.
        // SIZE comes first in every branch.
        return switch (this) {
            case FLAT     -> new PresetSetting[] { PresetSetting.SIZE, PresetSetting.HEIGHT, PresetSetting.WATER, PresetSetting.TREES, PresetSetting.BIOME };
            case ISLANDS  -> new PresetSetting[] { PresetSetting.SIZE, PresetSetting.ISLANDS, PresetSetting.HEIGHT, PresetSetting.WATER, PresetSetting.TREES, PresetSetting.BIOME };
            case FLOATING -> new PresetSetting[] { PresetSetting.SIZE, PresetSetting.FLOATS, PresetSetting.FLOAT_SIZE, PresetSetting.TREES, PresetSetting.BIOME };
            case VOID     -> new PresetSetting[] { PresetSetting.SIZE, PresetSetting.HEIGHT, PresetSetting.TREES, PresetSetting.BIOME };
            default       -> new PresetSetting[] { PresetSetting.SIZE, PresetSetting.HEIGHT, PresetSetting.ROUGH, PresetSetting.WATER, PresetSetting.TREES, PresetSetting.BIOME };
        };
    }

    /** The advanced parameters this shape exposes; disjoint from {@link #getSettings()}. */
    public PresetSetting[] getDetailSettings() {
        // ROUGH and WATER appear here only for shapes whose getSettings list omits them, which
        // keeps the two lists disjoint.
        return switch (this) {
            case CANYONS   -> new PresetSetting[] { PresetSetting.SCALE, PresetSetting.OCTAVES, PresetSetting.RIDGES, PresetSetting.CLIFFS, PresetSetting.TERRACE, PresetSetting.MESAS, PresetSetting.EDGE, PresetSetting.RIVERS, PresetSetting.RIVER_W, PresetSetting.CAVES, PresetSetting.ORES, PresetSetting.PROPS };
            case DESERT    -> new PresetSetting[] { PresetSetting.DUNES, PresetSetting.MESAS, PresetSetting.SCALE, PresetSetting.OCTAVES, PresetSetting.CLIFFS, PresetSetting.TERRACE, PresetSetting.EDGE, PresetSetting.RIVERS, PresetSetting.RIVER_W, PresetSetting.CAVES, PresetSetting.ORES, PresetSetting.PROPS };
            case ISLANDS   -> new PresetSetting[] { PresetSetting.ROUGH, PresetSetting.SCALE, PresetSetting.OCTAVES, PresetSetting.RIDGES, PresetSetting.CLIFFS, PresetSetting.TERRACE, PresetSetting.BEACH, PresetSetting.RIVERS, PresetSetting.RIVER_W, PresetSetting.SNOW_LINE, PresetSetting.CAVES, PresetSetting.ORES, PresetSetting.PROPS };
            case FLOATING  -> new PresetSetting[] { PresetSetting.FLOAT_Y, PresetSetting.ROUGH, PresetSetting.SCALE, PresetSetting.WATER, PresetSetting.PROPS, PresetSetting.ORES, PresetSetting.CAVES };
            case VOID      -> new PresetSetting[] { PresetSetting.TOP_LAYER, PresetSetting.EARTH_LAYER, PresetSetting.PROPS };
            case FLAT      -> new PresetSetting[] { PresetSetting.TOP_LAYER, PresetSetting.EARTH_LAYER, PresetSetting.EDGE, PresetSetting.PROPS, PresetSetting.ORES };
            default        -> new PresetSetting[] { PresetSetting.SCALE, PresetSetting.OCTAVES, PresetSetting.RIDGES, PresetSetting.CLIFFS, PresetSetting.TERRACE, PresetSetting.EDGE, PresetSetting.BEACH, PresetSetting.RIVERS, PresetSetting.RIVER_W, PresetSetting.SNOW_LINE, PresetSetting.CAVES, PresetSetting.ORES, PresetSetting.PROPS };
        };
    }

    /** Default value of {@code knob} for this shape, snapped to the knob's step. */
    public float getDefault(PresetSetting knob) {
        // This switch has no default branch, so each new PresetSetting needs a case here or this
        // method no longer compiles.
        float v = switch (knob) {
            case SIZE -> (this == VOID) ? 48 : (this == FLOATING) ? 320 : 480;
            case HEIGHT -> switch (this) {
                case FLAT -> 20;  case HILLS -> 22;  case MOUNTAINS -> 56;  case ISLANDS -> 26;
                case CANYONS -> 36;  case VOID -> 40;  case WINTER -> 34;  case DESERT -> 30;
                case VOLCANO -> 62;  default -> 30;
            };
            case ROUGH -> switch (this) {
                case MOUNTAINS, VOLCANO -> 0.60f;  case CANYONS, WINTER -> 0.50f;  default -> 0.40f;
            };
            case WATER -> switch (this) {
                case VOLCANO -> 10;  case VOID, DESERT, FLOATING, FLAT -> 0;  case ISLANDS -> 16;  default -> 13;
            };
            case TREES -> switch (this) {
                case FLAT, CANYONS -> 0.20f;  case HILLS, ISLANDS -> 0.50f;  case MOUNTAINS, WINTER -> 0.40f;
                case FLOATING -> 0.45f;  case VOID -> 0.10f;  case DESERT -> 0.15f;  default -> 0.25f;
            };
            // BIOME stores the chosen biome's ordinal as the slider value. For example, WINTER
            // maps to SNOW, which gives 2.
            case BIOME -> (switch (this) {
                case CANYONS,DESERT -> PresetBiome.DESERT;  case WINTER -> PresetBiome.SNOW;  case VOLCANO -> PresetBiome.ASH;
                case FLOATING,VOID -> PresetBiome.ALFHEIM;  default -> PresetBiome.MEADOW;
            }).ordinal();
            case SCALE -> switch (this) {
                case MOUNTAINS, VOLCANO -> 150;  case CANYONS -> 110;  case FLOATING -> 40;  default -> 120;
            };
            case OCTAVES -> 5;
            case RIDGES -> switch (this) {
                case MOUNTAINS, VOLCANO -> 0.75f;  case CANYONS -> 0.60f;  case WINTER -> 0.40f;  default -> 0.10f;
            };
            case CLIFFS -> switch (this) {
                case CANYONS -> 0.70f;  case MOUNTAINS -> 0.15f;  case DESERT -> 0.50f;  default -> 0;
            };
            case TERRACE -> switch (this) {
                case CANYONS -> 4;  default -> 3;
            };
            case RIVERS -> switch (this) {
                case HILLS, MOUNTAINS, WINTER -> 2;
                case CANYONS -> 1;  default -> 0;
            };
            case RIVER_W -> this == CANYONS ? 8 : 6;
            case EDGE -> switch (this) { case FLAT -> 0; default -> 0.35f; };
            case BEACH -> 2;
            // For WINTER the snow line defaults to the slider minimum of 10.
            case SNOW_LINE -> this == WINTER ? 10 : 58;
            case CAVES -> 0;
            case ORES -> (this == MOUNTAINS || this == CANYONS) ? 0.30f : 0.15f;
            case PROPS -> 0.50f;
            case ISLANDS -> 5;
            case DUNES -> this == DESERT ? 0.70f : 0;
            case MESAS -> this == DESERT ? 0.35f : (this == CANYONS ? 0.50f : 0);
            case FLOATS -> 10;
            case FLOAT_SIZE -> 38;
            case FLOAT_Y -> 46;
            case TOP_LAYER -> 1;
            case EARTH_LAYER -> 4;
        };
        // Snapping pulls any default that is off the knob's range or grid back onto it. A SIZE
        // default of 500 would return 480, and 40 would return 48, since 0.5 rounds up.
        return knob.snap(v);
    }

    /** True for the floating and void shapes. */
    public boolean isFloatingWorld() { return this == FLOATING || this == VOID; }

}
