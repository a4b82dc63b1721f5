package org.example.terrain;

/**
 * Shared geometry for the slot panel: the panel's size and position, where each of the
 * 15 slots sits in its grid, and hit testing against those slots.
 */
public final class SlotLayout {

    private SlotLayout() {}

    // Icon/button size in world units.
    public static final float BUTTON_SIZE = 20f;

    public static final float TITLE_OFFSET = BUTTON_SIZE - 3.5f;

    // Hit box of one slot.
    public static final float SLOT_WIDTH = 40f;
    public static final float SLOT_HEIGHT = 44f;

    public static final float MARGIN = 8f;
    public static final int SLOTS_PER_ROW = 5;
    public static final int ROWS = 4;
    // Grid cell the corner button is placed beside.
    public static final int SPECIAL_SLOT = 6;

    public static final int SLOT_0 = 0;
    public static final int SLOT_1 = 1;
    public static final int SLOT_2 = 2;
    public static final int SLOT_3 = 3; 
    public static final int SLOT_4 = 4;
    public static final int SLOT_5 = 5;
    public static final int SLOT_6 = 6;
    public static final int SLOT_7 = 7;
    public static final int SLOT_8 = 8;
    public static final int SLOT_9 = 9;
    public static final int SLOT_10 = 10;
    public static final int SLOT_11 = 11;
    public static final int SLOT_12 = 12;
    public static final int SLOT_13 = 13;
    public static final int SLOT_14 = 14;
    public static final int SLOT_15 = 15;
    
    // Grid cell of each slot (cell = row * SLOTS_PER_ROW + column).
    private static final int[] SLOT_ORDER = new int[] {SLOT_7, SLOT_11, SLOT_5, SLOT_1, SLOT_12, SLOT_2, SLOT_0, SLOT_10, 16, 17, SLOT_15, SLOT_8, SLOT_3, 18, SLOT_9};

    /**
     * SLOT_ORDER's 15 cells, SPECIAL_SLOT (6) and these four together cover the 20 cells of the 5
     * by 4 grid, each exactly once. Moving a slot means keeping that partition.
     */
    public static final int[] SPECIAL_SLOTS = {4, 13, 14, 19} ;

    // Color per slot
    public static final int[] SLOT_COLORS = {
        0x4AC0FF, 0x7AE05A, 0xFFD23A, 0xFF8A3A, 0xB07AFF, 0xFF5A4A, 0x5AE0D0, 0xFFA0D0,
        0xE8604A, 0x5DFFC8, 0xFFB43A, 0xC47AFF, 0xFF9A40, 0xFF4A6A, 0x6AD8FF
    };

    public static final float ICON_SIZE = 20f;
    public static final float BORDER = ICON_SIZE / 5.0f;
    public static final float SCALE = 2.2f;
    public static final float[] ICON_OFFSET = new float[] {0, .5f, 5};
    public static final float[] ICON_ANCHOR = new float[] {6, 4, 5};
    // Each entry holds 5 floats.
    public static final float[][] PANEL_RECTS = {
        {6f,    10.5f, 19f, 3.4f, 2.4f},
        {34f,   10.5f, 19f, 3.4f, 2.4f},
        {34.5f, 12.5f, 33f, 3.6f, 2.5f}
    };
    public static final float[] SHADOW_OFFSET = new float[] {8f, 12.5f, 3.2f};
    public static  final float[][]      LABEL_POSITIONS = {{10f, 22f},
                                                           {20f, 28f},
                                                           {30f, 22f}};
    public static final float[] ANIMATION_TIMES = {20, 30, 0xC8};
    public static final float[] TOOLTIP_OFFSET = {ICON_SIZE, 16f};

    public static float panelWidth(World g) {
        // Fixed to fit the grid: four 48-unit column steps plus one 40-wide slot make 232, and
        // three 52-unit row steps plus one 44-high slot make 200. g is not consulted.
        return 232.0F;
    }

    public static float panelHeight(World g) {
        return 200.0F;
    }

    // Centered on the world's extent in units (x and z).
    public static float panelX(World g) {
        // For a world 480 units wide, x = 240 - 116 = 124.
        return g.scaleX / 2f - panelWidth(g) / 2f;
    }

    public static float panelY(World g) {
        return g.scaleZ / 2f - panelHeight(g) / 2f;
    }

    // Grid cells are 48 apart horizontally and 52 vertically.
    public static float slotX(World g, int slot) {
        // The steps are SLOT_WIDTH + MARGIN and SLOT_HEIGHT + MARGIN. Cell 7 is column 2, row 1,
        // giving panelX + 96 and panelY + 52.
        return panelX(g) + (slot % SLOTS_PER_ROW) * 48.0F;
    }

    public static float slotY(World g, int slot) {
        return panelY(g) + (slot / SLOTS_PER_ROW) * 52.0F;
    }

    public static float mappedSlotX(World g, int index) {
        // index is a slot number 0..14, a position in SLOT_ORDER, not a grid cell. 15 or above
        // throws.
        return slotX(g, SLOT_ORDER[index]) ;
    }

    public static float mappedSlotY(World g, int index) {
        return slotY(g, SLOT_ORDER[index]) ;
    }

    public static float buttonX(World g) {
        // Cell 6 is column 1, row 1, so the button lands at panelX + 68 and panelY + 74.
        return slotX(g, SPECIAL_SLOT) + BUTTON_SIZE;
    }

    public static float buttonY(World g) {
        return slotY(g, SPECIAL_SLOT) + BUTTON_SIZE+2;
    }

    /** Slot cell that contains the screen point (sx,sy) — matches mappedSlotX/Y — or -1 for none. */
    public static int slotIndexAt(World g, float sx, float sy, float pad) {
        // Returns the first hit in slot-number order. Neighbouring boxes are 8 apart, so with pad
        // above 4 the padded boxes overlap and the lower slot number wins.
        for (int i = 0; i < 15; i++) {
            float x = mappedSlotX(g, i), y = mappedSlotY(g, i);
            if (sx >= x - pad && sx <= x + SLOT_WIDTH + pad && sy >= y - pad && sy <= y + SLOT_HEIGHT + pad) return i;
        }
        return -1;
    }

    // Places a white barrel and sets its size.
    public static Prop addBarrel(World g, float x, float y, float z, float yaw) {
        Prop barrel = g.spawnObject(ObjectType.BARREL, x, y, z, yaw, 1.0f, 0xFFFFFF);
        g.scaleProp(barrel, .40f, 0.95f);
        return barrel;
    }

    // The centre of a station's plot (x, z in plot units): its court, with the taiji emblem on it
    public static final float[] COURT_CENTER = {SLOT_WIDTH / 2f, SLOT_HEIGHT / 2f};
    public static final float[] TAIJI_POINT = COURT_CENTER;
}
