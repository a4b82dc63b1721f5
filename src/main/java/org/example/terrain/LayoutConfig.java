/*
 * Holds fixed layout numbers and maps an area's local coordinates to world coordinates. Each Area
 * holds its offset from the world's centre, and an instance holds that centre. areaX and areaY add
 * together the centre, the area offset and the local coordinate.
 */
package org.example.terrain;

public final class LayoutConfig {


    public static final float MARGIN_LEFT  = 20f, MARGIN_TOP  = 19f;
    public static final float BOARD_WIDTH  = 166f;
    public static final float LEFT_INSET   = -18f, RIGHT_INSET  = 12f;
    public static final float TOP_INSET    = -12f, BOTTOM_INSET = 6f;
    public static final float BOTTOM_OFFSET= -12f;
    public static final float ICON_SIZE    = 16f;

    public static final float ZERO_OFFSET  = 0f;
    public static final float SMALL_GAP = 4.5f, LARGE_GAP = 7f;


    /**
     * Offsets run from -128 to 128 on x and from -128 to 104 on z, measured from the centre. The
     * last three arguments are int literals widened to float.
     */
    public enum Area {
        MOVE       (-128f,-128f, 22, 22, 10),
        WALLS      ( -64f,-128f, 22, 22, 11),
        HOOK       (   0f,-128f, 22, 22, 14),
        GLIDE      (  64f,-128f, 22, 22, 12),
        POOL       ( 128f,-128f, 22, 22, 10),
        SLOPE      ( -96f, -64f, 54, 20, 10),
        RANGE      (   0f, -64f, 22, 22, 11),
        MELEE      (  64f, -64f, 22, 22, 11),
        ENEMY      ( 128f, -64f, 22, 22, 11),
        ULT        (-120f,   8f, 30, 30, 12),
        EVENTS     (   0f,   8f, 34, 34,  0),
        BOSS       ( -96f, 104f, 52, 46, 16),
        DESTRUCTION(  40f, 100f, 30, 30, 13),
        FIRE       ( 122f, 100f, 28, 28, 11);

        /**
         * Callers read these directly; EVENTS is the only entry whose wall is 0.
         */
        public final float x, z, hx, hz, wall;
        Area(float x, float z, float hx, float hz, float wall) {
            this.x = x; this.z = z; this.hx = hx; this.hz = hz; this.wall = wall;
        }
    }

    public static final float[] HOOK_OFFSETS = {-16f,-10f,4f,10f};
    public static final float NOTCH_HEIGHT = 11f, KNOB_RADIUS = 17f;
    public static final float[] PIN_SIZES = {3f,3.5f};
    public static final float PIN_LEFT = -5f, PIN_RIGHT = 5f, PIN_TOP = 7f;

    public static final float[] STEP_OFFSETS = {-12f,0f,12f};
    public static final float STEP_HEIGHT = 11f, LOWER_OFFSET = -10f;

    public static final float UPPER_WIDTH = 14f, SLOT_WIDTH = 14f, SLOT_HEIGHT = 13f;
    public static final float SLOT_GAP = 12f, SLOT_LEFT = -12f, TAB_INSET = 3f;
    public static final float TAB_WIDTH = 16f, TAB_TOP = -12f, TAB_GAP = 8f;

    public static final float FRAME_SIZE = 18f, FRAME_INSET = 10f, FRAME_HEIGHT = 14f;
    public static final float FRAME_OFFSET = -8f, FRAME_LEFT = -12f, FRAME_STEP = 6f;

    public static final float[] CORNER_OFFSETS = {-12f,-8f,12f,8f};
    public static final float CORNER_SIZE = 5f, CORNER_HEIGHT = 13f;
    public static final float CORNER_DROP = -44f, CORNER_RANGE = 30f;

    public static final float[] BUTTON_OFFSETS = {10f,-18f,18f,-10f};
    public static final float ICON_GAP = 4.5f;

    public static final float[] BUTTON_POSITIONS = {-18f,4f,-4f,16f};

    /**
     * Set once from the world's scale at construction and not recomputed afterwards.
     */
    public final float halfWidth, halfHeight;

    /**
     * The centre is half the world's extent in units (x and z), kept as floats so odd sizes keep their .5.
     */
    public LayoutConfig(World world) {
        this.halfWidth  = world.scaleX / 2f;
        this.halfHeight = world.scaleZ / 2f;
    }

    /**
     * Example: scaleX 256 gives halfWidth 128, so areaX(MOVE, 5) = 128 - 128 + 5 = 5, which puts
     * MOVE's origin at world x 0.
     */
    public float areaX(Area area, float localX) {
        return halfWidth + area.x + localX;
    }

    /**
     * This axis pairs the world's z extent with the area's z offset.
     */
    public float areaY(Area area, float localY) {
        // Example: scaleZ 256 gives halfHeight 128, so areaY(BOSS, 0) = 128 + 104 = 232.
        return halfHeight + area.z + localY;
    }
}
