package org.example.terrain;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

/**
 * World-space layout of the showcase sections: slot positions and slot bounds, given as offsets from the
 * world's centre.
 */
public final class Layout {

    public static final float ROOM_HALF_WIDTH = 20f;
    public static final float ROOM_HALF_DEPTH = 19f;
    public static final float MAX_SPAN = 150;
    public static final float EDGE_MARGIN = 10f;

    public static final int COLUMN_COUNT = 10;
    public static final int ROW_COUNT = 7;
    public static final int PALETTE_COUNT = 4;
    public static final int SHELF_COUNT = 18;
    public static final int TAPESTRY_COUNT = 8;
    public static final int BANNER_COUNT = 4;

    public static final float FLOOR_Y = -27f;
    /**
     * Derived from FLOOR_Y: UPPER_Y is -42, MID_Y -56, LOW_Y -68, WALL_TOP_Y -82 and CEILING_Y
     * -108.
     */
    public static final float UPPER_Y = FLOOR_Y - 15f;
    public static final float MID_Y = FLOOR_Y - 29f;
    public static final float LOW_Y = FLOOR_Y - 41f;
    public static final float WALL_TOP_Y = FLOOR_Y - 55f;
    public static final float CEILING_Y = FLOOR_Y - 81f;

    public static final float COLUMN_SPACING = 1.5f;
    /**
     * All tied to COLUMN_SPACING: HALF_STEP and PAINTING_SPACING are 0.5, UNIT_SPACING 1.0 and
     * SLOT_SEPARATION 0.5.
     */
    public static final float HALF_STEP = COLUMN_SPACING / 3f;
    public static final float UNIT_SPACING = COLUMN_SPACING * 2f / 3f;
    public static final float WALL_SPACING = 0.5f;
    public static final float PAINTING_SPACING = COLUMN_SPACING / 3f;
    public static final float TAPESTRY_EDGE_PADDING = 1f;
    public static final float LAMP_EXPOSURE_SEPARATION = 1f;
    public static final float SLOT_SEPARATION = UNIT_SPACING / 2f;

    public static final float UNIT = 1f;
    public static final float TILE_STEP = 6f;

    public static final int GRID_COLUMNS = 13;
    public static final int GRID_ROWS_SMALL = 4;
    public static final int PAINTING_COLUMNS = 8;
    /** {@code [minX, minY, maxX, maxY]} of the gallery section. */
    public static final float[] CORNER_BOUNDS = {-50f, -126f, 50f, -16f};

    public static final int MAX_DEPTH_STEPS = 5;

    /** {@code [minX, maxX, minZ, maxZ]} per column slot. */
    static final float[][] ITEM_BOUNDS_TABLE = {
        {-3.5f, 3.5f, -1.7f, 2.1f},
        {-0.9f, 0.9f, -0.9f, 0.6f},
        {-2.1f, 2.1f, -2.4f, 3.3f},
        {-0.8f, 0.8f, -1.1f, 1.0f},
        {-0.8f, 0.8f, -1.5f, 2.1f},
        {-1.8f, 1.8f, -0.9f, 1.5f},
        {-0.6f, 0.6f, -0.7f, 0.8f},
        {-0.8f, 0.7f, -0.6f, 0.5f},
        {-0.7f, 0.8f, -0.7f, 0.7f},
        {-1.1f, 1.1f, -0.7f, 0.5f}
    };
    static final float[] ITEM_MARGIN = {-1.1f, 1.1f, -1.0f, 1.0f};

    /** Square half-extent per shelf slot. */
    static final float[] ITEM_EXTENTS = {2f, 1.5f, 2.1f, 3.2f, 1.5f, 1.0f, 1.9f, 0.8f, 0.9f, 1.5f, 0.6f, 1.4f, 2.2f, 1.3f, 1.2f, 2.0f, 3.8f, 0.5f};

    /** {@code [minX, maxX, minZ, maxZ]} per wall strip slot. */
    static final float[][] WALL_BOUNDS_TABLE = {
        {-4.8f, 4.8f, -2.4f, 2.6f},
        {-2.5f, 2.5f, -10.5f, 9.7f},
        {-5.6f, 5.2f, -2.1f, 6.7f},
        {-16.6f, 10.6f, -5.9f, 20.7f}
    };
    static final float BOX_HEIGHT = 1.6f;
    static final float WALL_GAP = 5f;
    static final float BOUNDS_PADDING = 0.35f;
    static final float LOW_ITEM_HEIGHT = 2.5f;
    public static final float PANEL_WIDTH = 44f;
    public static final float PANEL_STEP = 6f;

    public static final float SLOT_STEP = 6;
    public static final float SLOT_STEP_Y = 2;
    public static final float SLOT_X = 58;
    public static final float SLOT_Y = -92;

    public static final int FIGHT_COLUMNS = 9;
    public static final float NAV_X = 36;
    public static final float NAV_Y = 10;
    public static final float NAV_STEP = 9;

    public static final float[] BANNER_X_POSITIONS = new float[]{102, 120, 138};

    public static final float ORIGIN_X = -26f;
    public static final float FLOOR_SPAN = 24f;
    public static final float ROOM_TOP = 128f;
    public static final float[] LAMP_X_OFFSETS = {-20, -10, 0, 10, 20};
    public static final float[] LAMP_Y_OFFSETS = {10, 20, 35, 50, 100};

    public static final float[] STATUE_Y_OFFSETS = {10, 20, 35, 50, 75, 100};

    public static final float[] STATUE_X_BOUNDS = {-140, -62, -24, 62};

    /** {@code [minX, minY, maxX, maxY]} of the destruction section. */
    public static final float[] DESTRUCTION_BOUNDS = {40, 58, 142, 142};
    /** {@code [minX, minY, maxX, maxY]} of the fight section. */
    public static final float[] FIGHT_BOUNDS = {-142, 70, -40, 142};
    public static final float HARBOUR_Y = 134;

    public static final byte[] SOLID_TILE_IDS = {2, 4, 5, 3, 14, 11, 17, 16, 29, 30, 6, 12, 20};

    /** Every block id below 82 other than 27 and 31 that has an entry in the tile table, in id order. */
    public static final byte[] PLACEABLE_TILE_IDS = collectPlaceableTiles();

    private static byte[] collectPlaceableTiles() {
        java.util.List<Byte> tiles = new java.util.ArrayList<>();
        // Only ids 1 to 81 are scanned, so TileTypes.tileColors needs at least 82 entries and every id
        // fits a signed byte. Id 0 is never included.
        for (int block = 1; block < 82; block++) {
            if (block != 27
                    && block != 31
                    && TileTypes.tileColors[block] != null) {
                tiles.add((byte) block);
            }
        }
        byte[] result = new byte[tiles.size()];
        for (int index = 0; index < result.length; index++) {
            result[index] = tiles.get(index);
        }
        return result;
    }

    public final float centerX;
    public final float centerY;

    public Layout(World world) {
        this.centerX = world.scaleX / 2f;
        this.centerY = world.scaleZ / 2f;
    }

    public float columnX(int idx) {
        // Indices past the last column reuse the last offset; a negative index throws.
        return centerX + columnOffsets[Math.min(idx, COLUMN_COUNT - 1)];
    }

    public float tileX(int row, int col) {
        // Rows centre on row 3 at 14 apart and palette columns centre on 1.5 at 3.1 apart, so row
        // 0, col 0 sits at centerX - 42 - 4.65.
        return centerX + (row - (ROW_COUNT - 1) / 2f) * 14f + (col - (PALETTE_COUNT - 1) / 2f) * 3.1f;
    }

    public float shelfX(int idx) {
        return centerX + shelfOffsets[Math.min(idx, SHELF_COUNT - 1)];
    }

    public float tableX(int idx) {
        // Index 6 is centred and slots are 6 apart.
        return centerX + (idx - 6f) * 6f;
    }

    public float stripX(int idx) {
        return centerX + stripOffsets[Math.min(idx, 3)];
    }

    /**
     * Static fields initialise in textual order. These three must stay below the tables and
     * extents they read, or they would see null arrays and class initialisation would fail.
     */
    private static final float[] columnOffsets = buildOffsets(
            COLUMN_COUNT, idx -> expandBounds(boundsAt(ITEM_BOUNDS_TABLE, idx), columnBounds(idx)), BOX_HEIGHT);
    private static final float[] shelfOffsets = buildOffsets(
            SHELF_COUNT, idx -> expandBounds(itemBounds(idx), new float[] {HALF_STEP, HALF_STEP}), BOX_HEIGHT);
    private static final float[] stripOffsets = buildOffsets(
            4, idx -> expandBounds(boundsAt(WALL_BOUNDS_TABLE, idx), wallBounds(idx)), WALL_GAP);

    /**
     * Pads each side by BOUNDS_PADDING, then widens to at least the given half-extents. Column 0
     * becomes {-3.85, 3.85, -2.45, 2.45}.
     */
    private static float[] expandBounds(float[] source, float[] extent) {
        return new float[] {
            Math.min(source[0] - BOUNDS_PADDING, -extent[0]),
            Math.max(source[1] + BOUNDS_PADDING, extent[0]),
            Math.min(source[2] - BOUNDS_PADDING, -extent[1]),
            Math.max(source[3] + BOUNDS_PADDING, extent[1])
        };
    }

    /** Reuses the last row for any index past the end of the table. */
    static float[] boundsAt(float[][] table, int idx) {
        // A negative index throws.
        return table[Math.min(idx, table.length - 1)];
    }

    /** Square bounds from the slot's half-extent; indices past the end reuse the last extent. */
    static float[] itemBounds(int idx) {
        float extent = ITEM_EXTENTS[Math.min(idx, ITEM_EXTENTS.length - 1)];
        return new float[] {-extent, extent, -extent, extent};
    }


    /**
     * Lays slots out left to right. Each offset sits spacing past the previous slot's high side
     * plus its own low extent (margin[0] is negative). For columns, before centring, slot 0 is at
     * 0 and reaches 3.85, and slot 1 is at 3.85 + 1.6 + 1.5 = 6.95.
     */
    private static float[] buildOffsets(int count, IntFunction<float[]> margins, float spacing) {
        float[] offsets = new float[count];
        float cursor = 0;
        for (int idx = 0; idx < count; idx++) {
            float[] margin = margins.apply(idx);
            if (idx > 0) {
                // Gap plus this slot's low-side extent.
                cursor += spacing - margin[0];
            }
            offsets[idx] = cursor;
            cursor += margin[1];
        }
        // Centre the whole row on zero.
        float midpoint = (offsets[0] + margins.apply(0)[0] + cursor) / 2f;
        for (int idx = 0; idx < count; idx++) {
            offsets[idx] -= midpoint;
        }
        return offsets;
    }

    /** Half-extents of a column slot, clamped to [1.5, 4]. */
    public static float[] columnBounds(int idx) {
        // Per axis, the larger side plus padding: slot 0 gives 3.5 + 0.35 = 3.85 in X and 2.1 +
        // 0.35 = 2.45 in Z.
        return clampedBounds(boundsAt(ITEM_BOUNDS_TABLE, idx),
                COLUMN_SPACING, 4f);
    }

    /** Half-extents of a wall strip slot, clamped to [6, 11]. */
    public static float[] wallBounds(int idx) {
        float[] m = boundsAt(WALL_BOUNDS_TABLE, idx);
        return clampedBounds(m, 6f, 11f);
    }

    private static float[] clampedBounds(float[] m, float min, float max) {
        return new float[] {
            Math.clamp(Math.max(-m[0], m[1]) + BOUNDS_PADDING, min, max),
            Math.clamp(Math.max(-m[2], m[3]) + BOUNDS_PADDING, min, max)
        };
    }

    /** Bounds of a column slot in the floor band, relative to the slot. */
    public static float[] floorBounds(int idx) {
        // Lower bound: (-27 - 2.4 - 42 + 1.0) / 2 = -35.2, which is -8.2 relative to FLOOR_Y.
        // Upper bound: -16 + 27 = 11.
        return slotBounds(columnOffsets, idx, neighbour -> boundsAt(ITEM_BOUNDS_TABLE, neighbour), averageFour(FLOOR_Y, minBottom(ITEM_BOUNDS_TABLE), UPPER_Y, ITEM_MARGIN[3]) - FLOOR_Y, CORNER_BOUNDS[3] - FLOOR_Y);
    }

    /** Bounds of a slot in the upper band, relative to the slot. */
    public static float[] upperBounds(int idx) {
        // The index is unused, so every upper slot gets the same bounds. The bottom is -47.6 (-5.6
        // here), and the top is the -35.2 line that floorBounds ends on (6.8 here).
        return new float[] {-1.55f, 1.55f, averageFour(UPPER_Y, ITEM_MARGIN[2], MID_Y, maxItemHeight()) - UPPER_Y, averageFour(FLOOR_Y, minBottom(ITEM_BOUNDS_TABLE), UPPER_Y, ITEM_MARGIN[3]) - UPPER_Y};
    }

    public static float[] midBounds(int idx) {
        // Neighbouring bands share their boundary lines. The top is -47.6, which is 8.4 above
        // MID_Y and the same line upperBounds starts from. The bottom is -62.65, which is 6.65
        // below.
        return slotBounds(
                shelfOffsets,
                idx,
                Layout::itemBounds,
                averageFour(MID_Y, -maxItemHeight(), LOW_Y, LOW_ITEM_HEIGHT) - MID_Y,
                averageFour(UPPER_Y, ITEM_MARGIN[2], MID_Y, maxItemHeight()) - MID_Y);
    }

    public static float[] lowBounds(int idx) {
        return slotBounds(
                stripOffsets,
                idx,
                neighbour -> boundsAt(WALL_BOUNDS_TABLE, neighbour),
                CORNER_BOUNDS[1] - CEILING_Y,
                25f);
    }

    /** Half the sum of both pairs: the point midway between the gap of two neighbouring bands. */
    private static float averageFour(float first, float second, float third, float fourth) {
        return (first + second + third + fourth) / 2f;
    }

    /** Lowest minimum Z over the table, never above zero. */
    private static float minBottom(float[][] table) {
        float bottom = 0f;
        for (float[] bounds : table) {
            bottom = Math.min(bottom, bounds[2]);
        }
        return bottom;
    }

    /** Largest shelf half-extent, never below zero. */
    private static float maxItemHeight() {
        float height = 0f;
        for (float extent : ITEM_EXTENTS) {
            height = Math.max(height, extent);
        }
        return height;
    }

    /**
     * Bounds of one slot relative to its offset: X reaches halfway to each neighbour's footprint, and the
     * outermost slots reach the gallery's side edge.
     */
    private static float[] slotBounds(float[] offsets, int idx, IntFunction<float[]> neighbours,
                                      float belowItems, float aboveItems) {
        float own = offsets[idx];
        // The outermost slots reach 49.5, half a unit inside the gallery's maxX of 50, on both
        // sides.
        float room = CORNER_BOUNDS[2] - 0.5f;
        float minX = idx > 0
                ? (offsets[idx - 1] + neighbours.apply(idx - 1)[1] + own + neighbours.apply(idx)[0]) / 2f
                : -room;
        float maxX = idx < offsets.length - 1
                ? (own + neighbours.apply(idx)[1] + offsets[idx + 1] + neighbours.apply(idx + 1)[0]) / 2f
                : room;
        return new float[] {minX - own, maxX - own, belowItems, aboveItems};
    }

    /** Names every pair of sections whose bounds overlap, comma-separated. */
    public static String describeOverlaps() {
        // Must name the rows of sectionBounds in the same order. A shorter array throws, and a
        // different order mislabels pairs.
        String[] names = {"gallery", "palette", "props", "houses", "range", "movement", "movement (east end)", "destruction", "fight", "hub"}; // order == sectionBounds()
        float[][] bounds = sectionBounds();
        StringBuilder out = new StringBuilder();
        for (int index = 0; index < bounds.length; index++) {
            for (int other = index + 1; other < bounds.length; other++) {
                // Only a later name that starts with an earlier one is skipped, so "movement (east
                // end)" must stay after "movement".
                if (names[other].startsWith(names[index])) {
                    continue; // a section may overlap another named as its part
                }
                // The comparisons are strict, so sections that only share an edge are not
                // reported.
                if (bounds[index][0] < bounds[other][2] && bounds[other][0] < bounds[index][2]
                        && bounds[index][1] < bounds[other][3] && bounds[other][1] < bounds[index][3]) {
                    out.append(out.isEmpty() ? "" : ", ").append(names[index]).append(" / ").append(names[other]);
                }
            }
        }
        return out.toString();
    }

    /** {@code [minX, minY, maxX, maxY]} per section. */
    static float[][] sectionBounds() {
        // Rounded-up division gives the row count. The 45 object types over 9 columns make 5 rows,
        // so the props section ends at 10 + 4 * 9 + 2 = 48.
        int swatches = (PLACEABLE_TILE_IDS.length + PAINTING_COLUMNS - 1) / PAINTING_COLUMNS;
        int enemies = (ObjectType.values().length + FIGHT_COLUMNS - 1) / FIGHT_COLUMNS;
        return new float[][] {
            {CORNER_BOUNDS[0], CORNER_BOUNDS[1], CORNER_BOUNDS[2], CORNER_BOUNDS[3]},
            {54f, -96f, 104f, SLOT_Y + (swatches - 1) * SLOT_STEP + 4f},
            {34f, 8f, 110f, NAV_Y + (enemies - 1) * NAV_STEP + 2f},
            {BANNER_X_POSITIONS[0] - 6f, -36, BANNER_X_POSITIONS[BANNER_X_POSITIONS.length - 1] + 6f, -16},
            {-30, 18, 30, 130.5f},
            {-140, -70, -52, 62},
            {-72, -12, -30, 62},
            {DESTRUCTION_BOUNDS[0], DESTRUCTION_BOUNDS[1], DESTRUCTION_BOUNDS[2], DESTRUCTION_BOUNDS[3]},
            {FIGHT_BOUNDS[0], FIGHT_BOUNDS[1], FIGHT_BOUNDS[2], FIGHT_BOUNDS[3]},
            {-10, -10, 10, 10},
        };
    }

    public float offsetY(float oy) {
        return centerY + oy;
    }

    public float offsetX(float ox) {
        return centerX + ox;
    }

    /** 13 per row. */
    public float[] lampPosition(int grid) {
        // Column 6 is centred. Grid 14 is column 1, row 1, at centerX - 32 and y 23.55.
        int col = grid % GRID_COLUMNS;
        int row = grid / GRID_COLUMNS;
        return new float[] {centerX + (col - 6f) * 6.4f, 24.9f - row * 1.35f, centerY + -82f + 0.55f};
    }

    /** Palette sample slots, 8 per row. */
    public float[] slotPosition(int grid) {
        int col = grid % PAINTING_COLUMNS;
        int row = grid / PAINTING_COLUMNS;
        // Grid 9 is column 1, row 1, at centerX + 64 and centerY - 86.
        return new float[] {centerX + SLOT_X + col * SLOT_STEP, centerY + SLOT_Y + row * SLOT_STEP};
    }

    /** 9 per row. */
    public float[] navPosition(int grid) {
        int col = grid % FIGHT_COLUMNS;
        int row = grid / FIGHT_COLUMNS;
        return new float[] {centerX + NAV_X + col * NAV_STEP, centerY + NAV_Y + row * NAV_STEP};
    }

    public float[] bannerPosition(int grid) {
        // Indexes the five-entry lamp offset tables, so only grid 0 to 4 is valid.
        return new float[] {centerX + LAMP_X_OFFSETS[grid], centerY + 24 + LAMP_Y_OFFSETS[grid]};
    }

    public float[] statuePosition(int grid) {
        return new float[] {centerX + 48 + grid * 6.5f, centerY + HARBOUR_Y};
    }

    /** Section centre as {@code [x, y, yaw]}. */
    public float[] sectionPosition(Section section) {
        // There is no default branch, so a new Section constant needs a case here or this switch
        // stops compiling. Yaws are multiples of π/4.
        return switch (section) {
            case HUB -> new float[] {centerX, centerY + 4, 0};
            case GALLERY -> new float[] {centerX, centerY - 14, 0};
            case BOSSES -> new float[] {centerX, centerY - 84, 0};
            case PALETTE -> new float[] {centerX + 50f, centerY - 25, 1.5707964f};
            case PROPS -> new float[] {centerX + 28f, centerY + 28f, 1.5707964f};
            case RANGE -> new float[] {centerX, centerY + 24f - 4f, 3.1415927f};
            case MOVEMENT -> new float[] {centerX - 26f, centerY - 4, -1.5707964f};
            case DESTRUCTION -> new float[] {centerX + 40f, centerY + 52f, 2.3561945f};
            case FIGHT -> new float[] {centerX - 50f, centerY + 64f, -2.3561945f};
            case HARBOUR -> new float[] {centerX - 90f, centerY + 146f, 3.1415927f};
        };
    }

    public enum Section {
        HUB, GALLERY, BOSSES, PALETTE, PROPS, RANGE, MOVEMENT, DESTRUCTION, FIGHT, HARBOUR
    }

    // The training dummies' row
    /** Where training dummy i stands, as {@code [x, z]}: a row of five across the range, 6 apart, slot 2 in the middle. */
    public float[] dummySpot(int i) {
        return new float[] {centerX + (i - 2) * TILE_STEP, centerY + 60f};
    }

}
