/*
 * Paints fixed 3D models into an IconSheet.IconCanvas by issuing box, ring and rotated-box calls
 * in model coordinates. Structure models are chosen by a switch over Structures.StructureType,
 * item models by an integer slot, and addStones draws one fixed group. addBuilding hands most
 * house-like types to addHouse with their own sizes and palette, then draws any extras on top of
 * the finished house. addItem reads its tint from Items.colors and shares addBase among several
 * slots. Nothing here keeps state; every call only draws into the canvas passed in.
 */
package org.example.hud;

import org.example.render.IconSheet;
import org.example.terrain.Structures;

/**
 * Builders that paint coloured 3D models into IconCanvases for the 2D UI:
 * item and structure icons and a small group of tilted boxes.
 */
final class ShapeModels
{
    /**
     * Private so the class cannot be instantiated; all members are static.
     */
    private ShapeModels()
    {
    }

    /** A small peaked-roof house with a door, a ridge beam and a lit window. */
    private static void addHouse(IconSheet.IconCanvas canvas, byte wall, byte roof, byte side,
                                 float width, float depth, float wallHeight, int chimneyColor)
    {
        // Half extents centre the house on x = 0 and z = 0. The plinth reaches 0.25 past each wall
        // and spans y -0.5 to 0, so the walls start at ground level y = 0.
        float hw = width / 2f;
        float hd = depth / 2f;
        canvas.drawBlockFace(-hw - 0.25f, -0.5f, -hd - 0.25f, hw + 0.25f, 0f, hd + 0.25f, 17); // plinth

        canvas.drawBlockFace(-hw, 0f, -hd, hw, wallHeight, hd, wall);                          // walls
        for (int c = 0; c < 4; c++)
        {                                                                                      // corner posts
            // Each 0.5-wide post is centred on a wall corner: c = 0 gives (-hw, -hd), c = 1 gives
            // (hw, -hd), c = 2 gives (-hw, hd) and c = 3 gives (hw, hd). Posts rise 0.25 above the
            // walls.
            float px = (c % 2 == 0) ? -hw - 0.25f : hw - 0.25f;
            float pz = c < 2 ? -hd - 0.25f : hd - 0.25f;
            canvas.drawBlockFace(px, 0f, pz, px + 0.5f, wallHeight + 0.25f, pz + 0.5f, side);
        }
        // One roof layer per 0.75 of half depth, with at least two. For hd = 2, 2 / 0.75 = 2.67
        // rounds to 3. Any hd below 1.125 would round to 1, and the max lifts that to 2.
        int steps = Math.max(2, Math.round(hd / 0.75f));                                       // peaked roof
        for (int y = 0; y < steps; y++)
        {
            // Each 0.6-high layer is pulled in from both z sides. For hd = 2 and 3 steps the
            // setbacks are 0, 0.83 and 1.67, so the layers span z ±2.5, ±1.67 and ±0.83. Because y
            // stays below steps, the top layer never shrinks to zero depth.
            float setback = y * (hd + 0.5f) / steps;
            canvas.drawBlockFace(-hw - 0.5f, wallHeight + y * 0.6f, -hd - 0.5f + setback,
                                 hw + 0.5f, wallHeight + (y + 1) * 0.6f, hd + 0.5f - setback, roof);
        }
        // The ridge sits on the top roof layer. For the hut this is 2.2 + 3 × 0.6 = 4.0. It is 0.5
        // deep in z and uses the chimneyColor argument.
        float roofTop = wallHeight + steps * 0.6f;
        canvas.drawColoredBox(-hw - 0.6f, roofTop, -0.25f, hw + 0.6f, roofTop + 0.3f, 0.25f,
                              chimneyColor, 0.1f);                                             // ridge beam

        // The door is centred on x = 0 and stands just proud of the front wall at z = hd. The next
        // box is its lintel, from 2.1 to 2.4.
        canvas.drawColoredBox(-0.7f, 0f, hd, 0.7f, 2.1f, hd + 0.06f, 0x5A3A1E, 0f);            // door
        canvas.drawColoredBox(-0.9f, 2.1f, hd, 0.9f, 2.4f, hd + 0.1f, 0xC9A14E, 0.2f);
        // The window is centred at half the half-width and starts at half the wall height. For the
        // hut (hw = 2.5) it spans x 0.75 to 1.75, which stays clear of the door's ±0.7 whenever hw
        // is at least 2.4.
        float windowY = wallHeight * 0.5f;
        canvas.drawColoredBox(hw * 0.5f - 0.5f, windowY, hd, hw * 0.5f + 0.5f, windowY + 0.8f,
                              hd + 0.06f, 0xFFD98A, 0.8f);                                     // window
    }

    /** Paints one structure model. Unhandled types are left blank. */
    static void addBuilding(IconSheet.IconCanvas canvas, Structures.StructureType type)
    {
        // A null type makes the enum switch throw NullPointerException.
        switch (type)
        {
            case HUT -> addHouse(canvas, (byte) 6, (byte) 1, (byte) 6, 5f, 4f, 2.2f, 0x8A6A3A);
            case SMITHY ->
            {
                addHouse(canvas, (byte) 30, (byte) 32, (byte) 6, 7f, 5f, 2.8f, 0xC9A14E);
                // With hd = 2.5 the back wall is at z = -2.5, so the stack stands just behind it.
                // The roof top is 2.8 + 3 × 0.6 = 4.6, and the stack rises 1.0 above it. The next
                // box caps it, inset by 0.15 on each side.
                canvas.drawBlockFace(2.2f, 0f, -3.8f, 3.4f, 5.6f, -2.6f, 17);                  // chimney stack
                canvas.drawColoredBox(2.35f, 5.6f, -3.65f, 3.25f, 5.9f, -2.75f, 0xFF7A2A, 1f); // glow
            }
            case TURF_HOUSE -> addHouse(canvas, (byte) 6, (byte) 1, (byte) 6, 8f, 5f, 2.6f, 0x8A6A3A);
            case LONGHOUSE -> addHouse(canvas, (byte) 30, (byte) 32, (byte) 6, 9f, 5.5f, 3f, 0xC9A14E);
            case TAVERN ->
            {
                addHouse(canvas, (byte) 30, (byte) 32, (byte) 6, 9f, 6f, 3.4f, 0xC9A14E);
                // A flat panel on the front, left of the door; z starts 0.1 beyond the wall at hd
                // = 3.
                canvas.drawColoredBox(-3.6f, 1.8f, 3.1f, -2.6f, 2.8f, 3.2f, 0xD83A2A, 0.1f);
            }
            case GOLDEN_HALL -> addHouse(canvas, (byte) 15, (byte) 11, (byte) 23, 10f, 6f, 3.4f, 0xF3D98F);
            case TOWER ->
            {
                // The tower does not use addHouse. The shaft reaches 0.5 below ground like the
                // house plinth.
                canvas.drawBlockFace(-2f, -0.5f, -2f, 2f, 9f, 2f, 17);                         // shaft
                canvas.drawBlockFace(-2.1f, 4.5f, -2.1f, 2.1f, 5f, 2.1f, 23);                  // band
                canvas.drawBlockFace(-2.5f, 9f, -2.5f, 2.5f, 9.5f, 2.5f, 17);                  // parapet
                for (int m = 0; m < 4; m++)
                {
                    // The four 1×1 merlons sit at the parapet corners and end flush with its ±2.5
                    // edges.
                    float mx = (m % 2 == 0) ? -2.5f : 1.5f;
                    float mz = m < 2 ? -2.5f : 1.5f;
                    canvas.drawBlockFace(mx, 9.5f, mz, mx + 1f, 10.5f, mz + 1f, 17);
                }
                canvas.drawColoredBox(-0.6f, 0f, 2f, 0.6f, 2.2f, 2.06f, 0x5A3A1E, 0f);         // door
                canvas.drawColoredBox(-0.35f, 6.5f, 2f, 0.35f, 7.5f, 2.06f, 0xFFD98A, 0.8f);   // window
            }
            case GATE ->
            {
                // s = -1 builds the tower spanning x -4 to -2, and s = 1 the one spanning 2 to 4.
                // The slit centre s × 3 = ±3 is each tower's middle, just in front of its 1.25
                // face.
                for (int s = -1; s <= 1; s += 2)
                {                                                                              // two towers
                    canvas.drawBlockFace(s < 0 ? -4f : 2f, 0f, -1.25f, s < 0 ? -2f : 4f,
                                         7f, 1.25f, 17);
                    canvas.drawBlockFace(s < 0 ? -4f : 2f, 7f, -1.25f, s < 0 ? -2f : 4f,
                                         7.5f, 1.25f, 23);
                    canvas.drawColoredBox(s * 3f - 0.5f, 3.5f, 1.3f, s * 3f + 0.5f, 6.5f, 1.4f,
                                          0xD83A2A, 0.05f);                                    // slit
                }
                // The arch spans the 4-unit gap between the towers only from y 5.5 up, which
                // leaves the passage below open.
                canvas.drawBlockFace(-2f, 5.5f, -1.25f, 2f, 7f, 1.25f, 17);                    // arch
                canvas.drawBlockFace(-0.5f, 5.5f, -1.3f, 0.5f, 7f, 1.3f, 23);
            }
            case WALL ->
            {
                canvas.drawBlockFace(-6f, -0.5f, -0.75f, 6f, 0.5f, 0.75f, 22);                 // plinth
                canvas.drawBlockFace(-6f, 0.5f, -0.75f, 6f, 4f, 0.75f, 17);                    // body
                canvas.drawBlockFace(-6f, 4f, -0.8f, 6f, 4.5f, 0.8f, 23);                      // walkway
                // Merlons are 1 unit wide with 1-unit gaps: m = 0 gives x -6 to -5 and m = 5 gives
                // 4 to 5, so the run ends in a gap from 5 to 6.
                for (int m = 0; m < 6; m++)                                                    // crenellations
                    canvas.drawBlockFace(-6 + m * 2, 4.5f, -0.75f, -5 + m * 2, 5.5f, 0.75f, 17);
            }
            case BRIDGE ->
            {
                canvas.drawBlockFace(-8f, -0.5f, -1.5f, 8f, 0f, 1.5f, 30);                     // deck
                canvas.drawBlockFace(-8f, -0.5f, -2f, 8f, 0f, -1.5f, 23);
                canvas.drawBlockFace(-8f, -0.5f, 1.5f, 8f, 0f, 2f, 23);
                for (int s = -1; s <= 1; s += 2)
                {
                    // z0 and z1 match the deck edge strips: -2 to -1.5 for s = -1 and 1.5 to 2 for
                    // s = 1.
                    float z0 = s > 0 ? 1.5f : -2f, z1 = z0 + 0.5f;
                    // Posts stand at x = -8, -5, -2, 1, 4 and 7, six per side. The rail after the
                    // loop spans y 1 to 1.5 and runs through their tops.
                    for (int x = -8; x <= 7; x += 3)
                        canvas.drawBlockFace(x, 0f, z0, x + 0.5f, 1.5f, z1, 6);
                    canvas.drawBlockFace(-8f, 1f, z0, 8f, 1.5f, z1, 6);
                }
            }
            case STAIRS ->
            {
                // Every step box ends at x = 4 but starts 1.6 further along and stands 0.8 higher
                // than the last. The overlapping boxes climb toward +x, and the last one, s = 4,
                // spans x 2.4 to 4 and reaches height 4.0, where the top slab sits.
                for (int s = 0; s < 5; s++)
                    canvas.drawBlockFace(-4f + s * 1.6f, 0f, -1.5f, 4f, 0.8f * (s + 1),
                                         1.5f, 17);
                canvas.drawBlockFace(3.2f, 4f, -1.5f, 4f, 4.3f, 1.5f, 23);                     // top
            }
            case COLUMN ->
            {
                canvas.drawBlockFace(-1f, 0f, -1f, 1f, 0.5f, 1f, 23);                          // base
                canvas.drawBlockFace(-0.75f, 0.5f, -0.75f, 0.75f, 5.5f, 0.75f, 16);            // shaft
                canvas.drawBlockFace(-1f, 5.5f, -1f, 1f, 6f, 1f, 23);                          // capital
            }
            case OAK ->
            {
                canvas.drawBlockFace(-0.5f, 0f, -0.5f, 0.5f, 5f, 0.5f, 6);                     // trunk
                canvas.drawBlockFace(-2.5f, 4f, -2.5f, 2.5f, 7f, 2.5f, 7);                     // foliage
                canvas.drawBlockFace(-1.5f, 7f, -1.5f, 1.5f, 8.5f, 1.5f, 7);
                canvas.drawBlockFace(1.5f, 3.5f, -1f, 3.5f, 5.5f, 1.5f, 7);                    // bough
            }
            case PINE ->
            {
                canvas.drawBlockFace(-0.5f, 0f, -0.5f, 0.5f, 10f, 0.5f, 6);                    // trunk
                for (int t = 0; t < 5; t++)                                                   // shrinking tiers
                {
                    // Tier t has half-width 3 − 0.55t and base 2.5 + 1.6t: radii run 3, 2.45, 1.9,
                    // 1.35, 0.8 and bases 2.5 to 8.9. The top tier ends at 9.9, just under the
                    // trunk top at 10.
                    float tr = 3f - t * 0.55f, ty = 2.5f + t * 1.6f;
                    canvas.drawBlockFace(-tr, ty, -tr, tr, ty + 1f, tr, 7);
                }
                canvas.drawBlockFace(-0.25f, 10f, -0.25f, 0.25f, 11f, 0.25f, 7);               // spire
            }
            case BOULDER ->
            {
                canvas.drawBlockFace(-2f, 0f, -2f, 2f, 2.5f, 2f, 3);                           // body
                canvas.drawBlockFace(-1.5f, 2.5f, -1.5f, 1f, 3.5f, 1.5f, 18);                  // capstone
                canvas.drawBlockFace(1.5f, 0f, 0.5f, 3f, 1.5f, 2.5f, 3);                       // companion
            }
            default ->
            {
                // Remaining structure types have no icon model.
            }
        }
    }

    private static void addBase(IconSheet.IconCanvas canvas, float size)
    {
        // A slab from y 0 to 0.5 with a rim 0.1 wider from 0.5 to 0.7. Models that call this start
        // their own boxes at y = 0.7.
        canvas.drawBlockFace(-size, 0f, -size, size, 0.5f, size, 17);
        canvas.drawBlockFace(-size - 0.1f, 0.5f, -size - 0.1f, size + 0.1f, 0.7f, size + 0.1f, 23);
    }

    /** Paints one item model, tinted with the slot's registered colour. */
    static void addItem(IconSheet.IconCanvas canvas, int slot)
    {
        // The slot indexes Items.colors before the switch, so a negative or too-large slot
        // throws ArrayIndexOutOfBoundsException, even for slots that would reach the default box.
        int col = Items.colors[slot];
        switch (slot)
        {
            case 0 ->
            {
                addBase(canvas, 1.0f);
                canvas.drawColoredBox(-0.35f, 0.7f, -0.35f, 0.35f, 3.2f, 0.35f, col, 0.9f);
                canvas.drawColoredBox(-0.7f, 3.2f, -0.7f, 0.7f, 3.5f, 0.7f, 0xF3D98F, 0.5f);
                canvas.drawRotatedBox(0f, 4.1f, 0f, 0.35f, 0.35f, 0.35f, 0.785f, 0.785f, col, 1f);
            }
            case 1 ->
            {
                addBase(canvas, 1.4f);
                canvas.drawColoredBox(-0.9f, 0.7f, -0.12f, 0.9f, 0.8f, 0.12f, col, 1f);
                canvas.drawColoredBox(-0.12f, 0.7f, -0.9f, 0.12f, 0.8f, 0.9f, col, 1f);
                // t runs 0 to 1 in sevenths of the loop (u = 0 to 6). x goes from 0.6 to 4.0. The
                // height term 12.8·t·(1 − t) is 0 at both ends and 3.2 at t = 0.5, so the arc
                // rises from 1.2 to a peak of 4.4 and back down.
                for (int u = 0; u < 7; u++)                                                    // parabolic arc
                {
                    float t = u / 6f;
                    canvas.drawRotatedBox(0.6f + t * 3.4f, 1.2f + 4f * t * (1 - t) * 3.2f, 0f,
                                          0.17f, 0.17f, 0.17f, 0f, 0f, col, 0.9f);
                }
            }
            case 2 ->
            {
                canvas.drawBlockFace(-1f, 3.5f, -1f, 1f, 4.5f, 1f, 17);
                canvas.drawColoredBox(-0.1f, 2.9f, -0.1f, 0.1f, 3.5f, 0.1f, 0x6A5A48, 0f);
                canvas.drawRing(0f, 2f, 0f, 0.9f, 0.14f, true, 0xE8C060, 0.4f);
                // setLightAngles is called after drawing, here and in slot 6 only.
                canvas.setLightAngles(0.35f, 0.3f);
            }
            case 3, 4 -> // shared foot, different tops
            {
                canvas.drawBlockFace(-1.2f, 0f, -1.2f, 1.2f, 0.5f, 1.2f, 17);                 // foot
                canvas.drawBlockFace(-0.5f, 0.5f, -1.2f, 0.5f, 1f, 1.2f, 23);
                canvas.drawBlockFace(-1.2f, 0.5f, -0.5f, 1.2f, 1f, 0.5f, 23);
                // Slot 3 tops the foot with two crossing tinted bars. Slot 4 uses two side-by-side
                // boxes, and only the right-hand one takes the slot colour.
                if (slot == 3)
                {
                    canvas.drawColoredBox(-0.2f, 1.4f, -0.2f, 0.2f, 2.6f, 0.2f, col, 1f);
                    canvas.drawColoredBox(-0.6f, 1.8f, -0.2f, 0.6f, 2.2f, 0.2f, col, 1f);
                }
                else
                {
                    canvas.drawColoredBox(-0.55f, 1.2f, -0.35f, 0.05f, 1.8f, 0.35f, 0x8A6A3A, 0.05f);
                    canvas.drawColoredBox(0.15f, 1.2f, -0.35f, 0.65f, 2.1f, 0.35f, col, 0.6f);
                }
            }
            case 5 -> // rising spiral of thin bars
            {
                addBase(canvas, 1.2f);
                for (int arm = 0; arm < 12; arm++)
                {
                    // The angle grows 0.9 radians per arm, and the radius grows from 0.5 to 1.05.
                    // Each arm is lifted 0.35, so arm 11 sits at y 4.85. Each bar is turned by
                    // -ang to follow the curve.
                    double ang = arm * 0.9;
                    float radius = 0.5f + arm * 0.05f;
                    canvas.drawRotatedBox((float) Math.cos(ang) * radius, 1f + arm * 0.35f,
                                          (float) Math.sin(ang) * radius, 0.28f, 0.06f, 0.06f,
                                          (float) -ang, 0f, col, 0.9f);
                }
            }
            case 6 ->
            {
                canvas.drawBlockFace(-1.8f, 0f, -0.6f, 1.8f, 0.5f, 0.6f, 20);
                canvas.drawRing(0f, 2.2f, 0f, 1.6f, 0.25f, true, col, 1f);
                canvas.drawColoredBox(-1.1f, 1.1f, -0.03f, 1.1f, 3.3f, 0.03f, 0x5A2A9A, 0.7f);
                canvas.setLightAngles(0.4f, 0.25f);
            }
            case 7 ->
            {
                // A sunken plate, a ring near ground level, and a thin pole from 0 to 3.2. The
                // last box is attached to the pole's +x side near its top.
                canvas.drawBlockFace(-3f, -0.5f, -3f, 3f, 0f, 3f, 17);
                canvas.drawRing(0f, 0.1f, 0f, 2.4f, 0.16f, false, col, 0.8f);
                canvas.drawColoredBox(-0.08f, 0f, -0.08f, 0.08f, 3.2f, 0.08f, 0x6A4A2A, 0f);
                canvas.drawColoredBox(0.08f, 2.1f, -0.04f, 1.3f, 3.1f, 0.04f, 0xD83A2A, 0.1f);
            }
            // Any slot from 8 up that still indexes Items.colors gets this plain tinted 2×2×2
            // cube.
            default -> canvas.drawColoredBox(-1f, 0f, -1f, 1f, 2f, 1f, col, 0.5f);
        }
    }

    /** Paints a fixed group of four tilted boxes. */
    static void addStones(IconSheet.IconCanvas canvas)
    {
        // All four boxes get the same 0.3 and 0.6 rotation arguments, so they lean together. They
        // differ only in position, size, colour and the last argument.
        canvas.drawRotatedBox(0f, 0f, 0f, 0.18f, 1.6f, 0.18f, 0.3f, 0.6f, 0x8A5A2A, 0f);
        canvas.drawRotatedBox(0.9f, 1.3f, 0.2f, 0.28f, 0.55f, 0.12f, 0.3f, 0.6f, 0xB8BCC4, 0.1f);
        canvas.drawRotatedBox(-0.4f, -0.7f, -0.1f, 0.24f, 0.2f, 0.24f, 0.3f, 0.6f, 0xC9A14E, 0.3f);
        canvas.drawRotatedBox(0.25f, 0.4f, 0.06f, 0.1f, 0.25f, 0.2f, 0.3f, 0.6f, 0x7FE8D8, 1f);
    }
}
