/*
 * Builds a fixed table of tile properties as parallel static arrays indexed by tile id from 0 to
 * 81. The static initialisers run in source order. The first registers ids 1 to 37 and patches
 * their flags. The second registers ids 50 to 81, assigns categories and then derives map colours
 * from the finished palettes. register only sets the palette, the drop rates and the colour and
 * visibility flags, so every other property is patched afterwards and must come after that id's
 * register call. Ids never registered, such as 0, 33, 34 and 38 to 49, keep null palettes, false
 * flags and zero values.
 */
package org.example.terrain;

/**
 * The block-id table: palettes, render flags and per-id values on {@code byte} ids,
 * registered once.
 */
public final class TileTypes {
    public static final byte TILE_ID_0 = 0, TILE_ID_1 = 1, TILE_ID_2 = 2, TILE_ID_3 = 3, TILE_ID_4 = 4, TILE_ID_5 = 5, TILE_ID_6 = 6, TILE_ID_7 = 7, TILE_ID_8 = 8, TILE_ID_9 = 9,
                            TILE_ID_10 = 10, TILE_ID_11 = 11, TILE_ID_12 = 12, TILE_ID_13 = 13, TILE_ID_14 = 14, TILE_ID_15 = 15, TILE_ID_16 = 16, TILE_ID_17 = 17, TILE_ID_18 = 18, TILE_ID_19 = 19,
                            TILE_ID_20 = 20, TILE_ID_21 = 21, TILE_ID_22 = 22, TILE_ID_23 = 23, TILE_ID_24 = 24, TILE_ID_25 = 25, TILE_ID_26 = 26, TILE_ID_27 = 27, TILE_ID_28 = 28, TILE_ID_29 = 29,
                            TILE_ID_30 = 30, TILE_ID_31 = 31, TILE_ID_32 = 32, TILE_ID_35 = 35, TILE_ID_36 = 36, TILE_ID_37 = 37,
                            TILE_ID_50 = 50,
                            TILE_ID_51 = 51,
                            TILE_ID_52 = 52,
                            TILE_ID_53 = 53,
                            TILE_ID_54 = 54,
                            TILE_ID_55 = 55,
                            TILE_ID_56 = 56,
                            TILE_ID_57 = 57;
    public static final byte TILE_ID_58 = 58, TILE_ID_59 = 59, TILE_ID_60 = 60, TILE_ID_61 = 61, TILE_ID_62 = 62, TILE_ID_63 = 63,
                            TILE_ID_64 = 64, TILE_ID_65 = 65, TILE_ID_66 = 66, TILE_ID_67 = 67, TILE_ID_68 = 68, TILE_ID_69 = 69;
    public static final byte TILE_ID_70 = 70, TILE_ID_71 = 71, TILE_ID_72 = 72, TILE_ID_73 = 73;
    public static final byte TILE_ID_74 = 74, TILE_ID_75 = 75, TILE_ID_76 = 76, TILE_ID_77 = 77, TILE_ID_78 = 78, TILE_ID_79 = 79;
    public static final byte TILE_ID_80 = 80, TILE_ID_81 = 81;
    /**
     * Length of every per-id array, so any lookup with an id of 82 or more throws
     * ArrayIndexOutOfBoundsException; a new id must stay below this count.
     */
    public static final int TILE_COUNT = 82;

    /** Flag bit above every tile id. */
    public static final int TILE_FLAG_BIT = 0x80;

    public static final int[][] tileColors = new int[TILE_COUNT][];     // palette indices [top, side, bottom], null = unregistered
    /**
     * Set by register and cleared again for ids 8 and 21; hasTiles reads it.
     */
    public static final boolean[] hasColors = new boolean[TILE_COUNT];
    /**
     * register sets this to true, so ids meant to be hidden (31, 8, 21, 27, 74) are switched off
     * after their register call.
     */
    public static final boolean[] visible = new boolean[TILE_COUNT];
    /**
     * register never sets solid, transparent or liquid; only ids 10, 21, 26, 28, 80 and 81 end up
     * solid.
     */
    public static final boolean[] solid = new boolean[TILE_COUNT];
    public static final boolean[] transparent = new boolean[TILE_COUNT];
    public static final boolean[] liquid = new boolean[TILE_COUNT];
    /**
     * Not set by register; any id not assigned a hardness below keeps 0.
     */
    public static final float[] hardness = new float[TILE_COUNT];
    // map-view colour of the side palette entry, precomputed once the palettes are final
    public static final int[] mapColor = new int[TILE_COUNT];
    // map-view colour of the top palette entry
    public static final int[] mapColorAlt = new int[TILE_COUNT];
    public static final float[] dropRate = new float[TILE_COUNT];
    /**
     * Equal to dropRate unless the six-argument register was used, as for ids 1 and 5.
     */
    public static final float[] dropRateAlt = new float[TILE_COUNT];
    /**
     * Only id 74 is flagged.
     */
    public static final boolean[] marker = new boolean[TILE_COUNT];
    /**
     * Shorthand for ids whose two drop rates match: register(TILE_ID_2, 2, 2, 2, 1.5f) stores 1.5
     * in both dropRate and dropRateAlt.
     */
    private static void register(byte id, int top, int side, int bottom, float drop) {
        register(id, top, side, bottom, drop, drop);
    }
    /**
     * Stores a new [top, side, bottom] palette array and turns on hasColors and visible. A second
     * call for the same id replaces the palette and turns both flags back on, undoing any earlier
     * clearing.
     */
    private static void register(byte id, int top, int side, int bottom, float drop, float dropAlt) {
        tileColors[id] = new int[]{ top, side, bottom };
        hasColors[id] = true;
        visible[id] = true;
        dropRate[id] = drop;
        dropRateAlt[id] = dropAlt;
    }
    /** The {@link #hasColors} flag of this id. */
    public static boolean hasTiles(int id) { return hasColors[id]; }
    public static boolean isVisible(int id) { return visible[id]; }

    static {
        // Id 1 uses three distinct palette entries and drop rates 1.5 and 0.5; id 5 is the only
        // other id with two different rates.
        register(TILE_ID_1,  0, 1, 2, 1.5f, 0.5f);
        register(TILE_ID_2,  2, 2, 2, 1.5f);
        register(TILE_ID_3,  3, 3, 3, 1.5f);
        register(TILE_ID_4,  4, 4, 4, 2.0f);
        register(TILE_ID_5,  5, 6, 2, 1.5f, 0.5f);
        register(TILE_ID_6,  8, 7, 8, 1.0f);
        register(TILE_ID_7,  9, 9, 9, 1.0f);
        register(TILE_ID_8,  10, 10, 10, 3.0f);
        register(TILE_ID_9,  11, 11, 11, 2.0f);
        register(TILE_ID_10, 12, 12, 12, 1.0f);
        register(TILE_ID_11, 13, 13, 13, 1.0f);
        register(TILE_ID_12, 14, 14, 14, 1.0f);
        register(TILE_ID_13, 16, 15, 16, 1.0f);
        register(TILE_ID_14, 17, 17, 17, 2.0f);
        register(TILE_ID_15, 38, 38, 38, 1.5f);
        register(TILE_ID_16, 39, 39, 39, 1.5f);
        register(TILE_ID_17, 40, 40, 40, 1.5f);
        register(TILE_ID_18, 41, 41, 40, 1.5f);
        register(TILE_ID_19, 42, 42, 42, 1.5f);
        register(TILE_ID_20, 43, 43, 43, 1.5f);
        register(TILE_ID_21, 44, 44, 44, 4.0f);
        register(TILE_ID_22, 45, 45, 45, 1.5f);
        register(TILE_ID_23, 46, 46, 46, 1.0f);
        register(TILE_ID_24, 47, 47, 47, 2.0f);
        register(TILE_ID_25, 48, 48, 48, 1.8f);
        register(TILE_ID_26, 49, 49, 49, 1.0f);
        register(TILE_ID_27, 7, 7, 7, 1.0f);
        register(TILE_ID_28, 44, 44, 44, 2.0f);
        register(TILE_ID_29, 10, 10, 5, 4.0f);
        register(TILE_ID_30, 58, 58, 58, 2.0f);
        register(TILE_ID_31, 3, 3, 3, 1.0f);
        register(TILE_ID_32, 59, 59, 59, 1.5f);
        // Must follow the register call for id 31, because that call sets visible to true.
        visible[TILE_ID_31] = false;
        liquid[TILE_ID_31] = true;
        hardness[TILE_ID_31] = 1.0f;
        register(TILE_ID_35, 60, 60, 60, 1.0f);
        register(TILE_ID_36, 61, 61, 61, 1.0f);
        register(TILE_ID_37, 62, 62, 62, 2.0f);
        // Ids 8 and 21 keep their palette arrays, so computeMapColors still derives map colours
        // for them even though hasColors and visible are now false.
        hasColors[TILE_ID_8] = visible[TILE_ID_8] = false;
        hasColors[TILE_ID_21] = visible[TILE_ID_21] = false;
        transparent[TILE_ID_8] = transparent[TILE_ID_21] = true;
        visible[TILE_ID_27] = false;
        liquid[TILE_ID_27] = true;
        visible[TILE_ID_7] = true;
        solid[TILE_ID_10] = solid[TILE_ID_21] = solid[TILE_ID_26] = solid[TILE_ID_28] = true;
        hardness[TILE_ID_9] = 1.0f;
        hardness[TILE_ID_12] = 0.6f;
        hardness[TILE_ID_24] = 0.55f;
        hardness[TILE_ID_20] = 0.7f;
        hardness[TILE_ID_23] = 0.4f;
        hardness[TILE_ID_3] = 0.15f;
        hardness[TILE_ID_22] = 0.2f;
        hardness[TILE_ID_11] = hardness[TILE_ID_17] = hardness[TILE_ID_18] = hardness[TILE_ID_15] = hardness[TILE_ID_16] = 0.25f;
    }

    /**
     * Category values. Any id never given a category stays at 0 (CATEGORY_0), because the array
     * starts zeroed.
     */
    public static final byte CATEGORY_0 = 0;
    public static final byte CATEGORY_1 = 1;
    public static final byte CATEGORY_2 = 2;
    public static final byte CATEGORY_3 = 3;
    public static final byte CATEGORY_4 = 4;
    /** Category of each block id, one of the {@code CATEGORY_*} values. */
    public static final byte[] category = new byte[TILE_COUNT];

    /** Registers ids 50 to 81 with their flags and categories. */
    private static void registerDefaults() {
        // Palette entries for ids 50 to 57 in order, so id 52 gets entry 65 on all three faces.
        int[] colors = {63, 64, 65, 66, 67, 68, 69, 70};
        for (int i = 0; i < colors.length; i++) {
            // TILE_ID_50 + i is an int, hence the cast back to byte.
            byte id = (byte) (TILE_ID_50 + i);
            register(id, colors[i], colors[i], colors[i], 1.0f);
            category[id] = CATEGORY_3;
        }
        register(TILE_ID_58, 71, 71, 71, 2.0f);
        register(TILE_ID_59, 72, 72, 72, 2.0f);
        register(TILE_ID_60, 73, 73, 73, 2.0f);
        register(TILE_ID_61, 72, 74, 72, 2.0f);
        register(TILE_ID_62, 75, 75, 75, 1.0f);
        register(TILE_ID_63, 76, 76, 76, 1.0f);
        register(TILE_ID_64, 77, 77, 77, 1.0f);
        // Ids 62 and 63 are left out and stay in CATEGORY_0.
        for (byte id : new byte[]{ TILE_ID_58, TILE_ID_59, TILE_ID_60, TILE_ID_61, TILE_ID_64 }) {
            category[id] = CATEGORY_1;
        }
        register(TILE_ID_65, 78, 78, 78, 1.5f);
        register(TILE_ID_66, 79, 79, 78, 1.5f);
        register(TILE_ID_67, 80, 80, 80, 1.0f);
        register(TILE_ID_68, 81, 81, 81, 1.0f);
        register(TILE_ID_69, 80, 82, 80, 1.0f);
        register(TILE_ID_70, 83, 83, 83, 1.0f);
        register(TILE_ID_71, 84, 84, 84, 1.0f);
        register(TILE_ID_72, 85, 85, 85, 1.0f);
        register(TILE_ID_73, 86, 86, 86, 1.0f);
        register(TILE_ID_74, 87, 87, 87, 0.5f);
        // Id 74 is registered, then hidden and flagged as the only marker id. Its palette still
        // feeds the map colours.
        visible[TILE_ID_74] = false;
        marker[TILE_ID_74] = true;
        category[TILE_ID_74] = CATEGORY_4;
        register(TILE_ID_75, 88, 88, 88, 1.0f);
        category[TILE_ID_75] = CATEGORY_2;
        register(TILE_ID_76, 89, 89, 89, 1.0f);
        register(TILE_ID_77, 90, 90, 2, 2.0f);
        register(TILE_ID_78, 91, 91, 91, 1.0f);
        register(TILE_ID_79, 92, 92, 92, 2.0f);
        category[TILE_ID_76] = category[TILE_ID_77] = category[TILE_ID_78] = CATEGORY_3;
        category[TILE_ID_79] = CATEGORY_4;
        register(TILE_ID_80, 93, 93, 93, 0.5f);
        register(TILE_ID_81, 94, 94, 94, 1.0f);
        solid[TILE_ID_80] = solid[TILE_ID_81] = true;
        category[TILE_ID_80] = CATEGORY_1;
        category[TILE_ID_81] = CATEGORY_4;
        hardness[TILE_ID_65] = hardness[TILE_ID_66] = hardness[TILE_ID_67] = hardness[TILE_ID_68] = 0.25f;
        hardness[TILE_ID_70] = hardness[TILE_ID_71] = hardness[TILE_ID_72] = hardness[TILE_ID_73] = 0.22f;
        hardness[TILE_ID_69] = hardness[TILE_ID_81] = 0.35f;
        hardness[TILE_ID_75] = 0.55f;
        hardness[TILE_ID_79] = 0.1f;
    }

    static {
        // The category array is initialised before this block, so both registerDefaults and the
        // loops below can write to it. registerDefaults runs first so that computeMapColors at the
        // end sees every palette.
        registerDefaults();
        // The literal 13 is id 13, the same value as TILE_ID_13.
        for (byte id : new byte[]{ TILE_ID_6, TILE_ID_30, TILE_ID_32, TILE_ID_35, TILE_ID_36, 13 , TILE_ID_7 }){ category[id] = CATEGORY_1 ; }
        for (byte id : new byte[]{ TILE_ID_12, TILE_ID_24, TILE_ID_23 , TILE_ID_26 }){ category[id] = CATEGORY_2 ; }
        for (byte id : new byte[]{ TILE_ID_1,TILE_ID_2,TILE_ID_4,TILE_ID_5}) category[id] = CATEGORY_3;
        for (byte id : new byte[]{ TILE_ID_10, TILE_ID_29 }){ category[id] = CATEGORY_4 ; }
        // Runs last, after every palette is in place; registering or changing a palette later
        // needs another call.
        computeMapColors();
    }

    /** Derive every id's map-view colour from the finished palettes, once after registration. */
    public static void computeMapColors() {
        for (int i = 0; i < TILE_COUNT; i++) {
            // Unregistered ids are skipped and keep map colours of 0.
            if (tileColors[i] != null) {
                mapColor[i] = org.example.render.Palette.colorOf(tileColors[i][1]);
                // When top and side share an entry, the side colour is reused. Id 2 (2, 2, 2)
                // needs one lookup, while id 1 (0, 1, 2) looks up entries 1 and 0 separately.
                mapColorAlt[i] = tileColors[i][0] == tileColors[i][1] ? mapColor[i] : org.example.render.Palette.colorOf(tileColors[i][0]);
            }
        }
        // Fixed overrides placed after the loop, which would otherwise replace them. Only mapColor
        // changes, so mapColorAlt for ids 27 and 31 still comes from their palettes. A repeated
        // call recomputes everything and applies these overrides again.
        mapColor[TILE_ID_27] = 0x6e5236;
        mapColor[TILE_ID_31] = 0x8a8a8a;
    }

    private TileTypes() {}
}
