package org.example.terrain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;

/**
 * Finds props that float above the terrain or are buried in it, and re-seats them on the nearest surface.
 */
public final class ScenePlacer {

    /**
     * The search in findSurfaceHeight covers twice this in whole cells, so 24 * 2 gives 48 cells
     * for natural objects.
     */
    private static final float TALL_REACH = 24f;
    /**
     * Twice 1.6 is 3.2, which the int cast truncates to a 3-cell search for every other prop.
     */
    private static final float SHORT_REACH = 1.6f;

    /** Furniture kinds (TABLE onwards) and asteroids; these are never checked for placement. */
    static boolean isTall(ObjectType type) {
        // Relies on declaration order in ObjectType: any constant inserted after TABLE is counted
        // too and is then never checked.
        return type.ordinal() >= ObjectType.TABLE.ordinal() || type == ObjectType.ASTEROID;
    }

    /** Plants, rocks and similar natural objects, which may only be re-seated on a support tile. */
    static boolean isNaturalObject(ObjectType type) {
        return switch (type) {
            case GRASS, FLOWERS, BUSH, FERN, ROCK_SMALL, ROCK, ROCK_SPIRE, TREE_OAK, TREE_PINE, TREE_PALM,
                 TREE_DEAD, CACTUS, CRYSTAL, SKULLS, LAVA_ROCK -> true;
            default -> false;
        };
    }

    /** Block ids a natural object may stand on. */
    static boolean isSupportTile(int block) {
        return block == 1 || block == 2 || block == 4
                || block == 5 || block == 3
                || block == 18 || block == 14 || block == 19
                || block == 22 || block == 25 || block == 20
                || block == 35 || block == 37;
    }

    /** Solid ground: block ids 27 and 31 never count, any other only when flagged in the tile table. */
    static boolean isBlockingTile(int block) {
        // The block id indexes the tile table directly, so an id outside the array's range throws
        // instead of returning false.
        return block != 27 && block != 31 && TileTypes.hasColors[block];
    }

    /**
     * Whether the block at the given cell can carry {@code prop}: any solid block does, block 27 only where
     * the world reports the prop as blocked there.
     */
    static boolean isPlaceableAt(World world, Prop prop, int x, int y, int z) {
        int block = world.blockAt(x, y, z);
        return isBlockingTile(block)
                || (block == 27 && world.blockedBy(prop, x, y, z));
    }

    /**
     * 0 seated, 1 floating, 2 buried. Floating is tested first, so a prop with nothing under it
     * and solid above it still reports 1.
     */
    static int placementState(World world, Prop prop) {
        int x = World.toCell(prop.x);
        int z = World.toCell(prop.z);
        // The same 0.01 downward offset is used wherever this class computes a feet cell. Changing
        // it in one place only makes the checks disagree about which cell a prop stands in.
        int feetY = World.toCell(prop.y - 0.01f);
        if (!isPlaceableAt(world, prop, x, feetY, z)) {
            return 1; // floating: nothing to sit on
        }
        if (isBlockingTile(world.blockAt(x, feetY + 1, z))) {
            return 2; // buried: the cell above the feet is solid
        }
        return 0;
    }

    /** Only relocatable props that are not furniture and that fit at their cell are checked. */
    static boolean needsPlacement(World world, Prop prop) {
        return prop.relocatable && !isTall(prop.type)
                && world.fitsAt(prop, World.toCell(prop.x), World.toCell(prop.y - 0.01f), World.toCell(prop.z));
    }

    /** {@code [checked, floating, buried]}. */
    public static int[] countPlacements(World world) {
        int displaced = 0;
        int floating = 0;
        int buried = 0;
        for (Prop prop : world.props) {
            if (!needsPlacement(world, prop)) {
                continue;
            }
            displaced++;
            int state = placementState(world, prop);
            if (state == 1) {
                floating++;
            } else if (state == 2) {
                buried++;
            }
        }
        // The first count also includes props that turned out to be correctly seated.
        return new int[] {displaced, floating, buried};
    }

    public static List<String> describeObjects(World world, int limit) {
        List<String> objects = new ArrayList<>();
        for (Prop prop : world.props) {
            // Checked before any filtering, so a limit of zero or less returns an empty list.
            if (objects.size() >= limit) {
                break;
            }
            if (!needsPlacement(world, prop)) {
                continue;
            }
            int state = placementState(world, prop);
            if (state == 0) {
                continue;
            }
            int x = World.toCell(prop.x);
            int feetY = World.toCell(prop.y - 0.01f);
            int z = World.toCell(prop.z);
            // Locale.ROOT keeps the decimal separator a point whatever the default locale is.
            objects.add(String.format(java.util.Locale.ROOT,
                    "%s %.1f %.1f %.1f %s (under %d, at %d, above %d)",
                    prop.type,
                    prop.x,
                    prop.y,
                    prop.z,
                    state == 1 ? "floating" : "buried",
                    world.blockAt(x, feetY, z),
                    world.blockAt(x, feetY + 1, z),
                    world.blockAt(x, feetY + 3, z)));
        }
        return objects;
    }

    /**
     * Moves every floating or buried prop onto the surface found by {@link #findSurfaceHeight}, taking along
     * a non-relocatable dead tree standing at the same position. Props for which no surface is found are
     * removed. Returns {@code [moved, stuck]}.
     */
    static int[] relocateObjects(World world) {
        HashMap<Long, Prop> deadTwins = new HashMap<>();
        for (Prop prop : world.props) {
            if (prop.type == ObjectType.TREE_DEAD && !prop.relocatable) {
                // Keyed by the exact bit patterns of x and z, so only a bit-identical position
                // pairs a tree. 0.0 and -0.0 do not match, and a second tree at the same spot
                // replaces the first.
                deadTwins.put(packFloats(prop.x, prop.z), prop);
            }
        }
        // Identity keys, so the removal after the loop drops exactly these instances whatever
        // equals does.
        IdentityHashMap<Prop, Boolean> lifted = new IdentityHashMap<>();
        List<Prop> relocated = new ArrayList<>();
        int moved = 0;
        int stuck = 0;
        for (Prop prop : world.props) {
            if (!needsPlacement(world, prop)) {
                continue;
            }
            int state = placementState(world, prop);
            if (state == 0) {
                continue;
            }
            // Take the prop's footprint out of the world at its old spot; it and its twin are replaced below.
            float[] lift = FeaturePlacer.featureSize(prop.type);
            world.shiftBy(prop, lift[0] * prop.scale, lift[1] * prop.scale);
            lifted.put(prop, true);
            Prop twin = deadTwins.get(packFloats(prop.x, prop.z));
            if (twin != null) {
                lifted.put(twin, true);
            }
            float landed = findSurfaceHeight(world, prop, state);
            // The prop and any twin are already marked in lifted, so both leave the world with
            // nothing put in their place.
            if (Float.isNaN(landed)) {
                stuck++; // no surface within reach: the prop is dropped
                continue;
            }
            // Only type, position, yaw, scale, variant and the four colours carry over. Every
            // other field keeps the value the constructor gives it.
            Prop settled = new Prop(prop.type, prop.x, landed, prop.z, prop.yaw, prop.scale, prop.variant);
            settled.colorA = prop.colorA;
            settled.colorB = prop.colorB;
            settled.colorC = prop.colorC;
            settled.colorD = prop.colorD;
            world.placeAt(settled, World.toCell(settled.x), World.toCell(settled.y - 0.01f),
                    World.toCell(settled.z));
            if (lift[0] > 0f) {
                world.nudgeBy(settled, lift[0] * settled.scale, lift[1] * settled.scale);
            }
            relocated.add(settled);
            if (twin != null) {
                // Carry the dead tree along onto the same height.
                Prop landedTwin = new Prop(
                        twin.type, twin.x, landed, twin.z, twin.yaw, twin.scale, twin.variant);
                landedTwin.relocatable = false;
                landedTwin.colorA = twin.colorA;
                landedTwin.colorB = twin.colorB;
                landedTwin.colorC = twin.colorC;
                landedTwin.colorD = twin.colorD;
                relocated.add(landedTwin);
            }
            moved++;
        }
        // Removal and insertion wait until after the loop because the loop iterates world.props
        // itself. Re-seated props end up at the end of the list.
        if (!lifted.isEmpty()) {
            world.props.removeIf(lifted::containsKey);
        }
        world.props.addAll(relocated);
        return new int[] {moved, stuck};
    }

    /**
     * Where to re-seat a displaced prop: a floating one on the first solid block below it, a buried one in
     * the first open cell above the solid blocks it is in. The search covers twice {@link #TALL_REACH} cells
     * for natural objects and twice {@link #SHORT_REACH} for the rest. Returns NaN when no suitable surface
     * is found.
     */
    private static float findSurfaceHeight(World world, Prop prop, int state) {
        int x = World.toCell(prop.x);
        int z = World.toCell(prop.z);
        int feetY = World.toCell(prop.y - 0.01f);
        // 48 cells for natural objects, 3 for the rest.
        int reach = (int) ((isNaturalObject(prop.type) ? TALL_REACH : SHORT_REACH) * 2f);
        int surface = -1;
        if (state == 1) {
            for (int cell = 1; cell <= reach; cell++) {
                int block = world.blockAt(x, feetY - cell, z);
                // Blocks 0 and 27 are passed through; the first other block ends the search.
                if (block != 0 && block != 27) {
                    if (isBlockingTile(block)) {
                        // Only a blocking tile counts. Any other non-empty block ends the search
                        // with no surface.
                        surface = feetY - cell;
                    }
                    break;
                }
            }
        } else {
            // A buried prop climbs through solid blocks. The first non-solid cell must be empty
            // (0) for the cell below it to be the surface, and a column solid for the whole reach
            // gives none.
            for (int cell = 1; cell <= reach; cell++) {
                int block = world.blockAt(x, feetY + cell, z);
                if (isBlockingTile(block)) {
                    continue;
                }
                if (block == 0) {
                    surface = feetY + cell - 1;
                }
                break;
            }
        }
        // -1 marks not found, so a surface at a negative cell index is also treated as none.
        if (surface < 0) {
            return Float.NaN;
        }
        // Natural objects only stand on support tiles.
        int support = world.blockAt(x, surface, z);
        if (isNaturalObject(prop.type) && !isSupportTile(support)) {
            return Float.NaN;
        }
        // The cell the prop would stand in must be empty.
        if (world.blockAt(x, surface + 1, z) != 0) {
            return Float.NaN;
        }
        // Cells are half a unit high and the prop stands on top of the surface cell: surface 9
        // gives 10 * 0.5 = 5.0.
        return (surface + 1) * 0.5f;
    }

    private static long packFloats(float a, float b) {
        // Masking the low half stops the sign bits of b from overwriting the bits of a.
        return ((long) Float.floatToIntBits(a) << 32) | (Float.floatToIntBits(b) & 0xffffffffL);
    }

    private ScenePlacer() {
    }
}
