package org.example.hud;

import java.util.Random;

import org.example.terrain.LevelRegistry;
import org.example.terrain.Prop;
import org.example.terrain.ScenePlacer;
import org.example.terrain.World;
import org.example.terrain.WorldPreset;

/**
 * Dev check: generates the mission, arena and landscape worlds, counts the props that
 * were placed floating or buried and prints a report line per world.
 */
public final class PropCheck {
    /** {@code -Dcragnarok.propCheckHash=true} also prints a hash of each world. */
    static final boolean VERBOSE = Boolean.getBoolean("cragnarok.propCheckHash");

    /**
     * Checks the worlds selected by {@code filter} ("all", "missions", "arenas" or
     * "landscape") and returns the number of props out of place.
     */
    public static int check(String filter, boolean verbose) {
        int broken = 0;
        int verified = 0;
        long t0 = System.currentTimeMillis();
        // Filters match exactly and are case-sensitive. An unknown filter checks no world and
        // returns 0.
        if (filter.equals("all") || filter.equals("missions")) {
            for (Mission.Entry m : Mission.all()) {
                World mw = new World(m.seed(), m.site(), m.variant());
                broken += checkWorld("mission " + m.campaign().id() + "." + m.number() + " site " + m.site(), mw, verbose);
                verified++;
            }
        }
        if (filter.equals("all") || filter.equals("arenas")) {
            for (WorldPreset wp : WorldPreset.values()) {
                // Race venues get zero iterations, so no arena world is built for them.
                for (int variant = 0; !wp.isRaceVenue() && variant < LevelRegistry.variants(wp).size(); variant++) {
                    // Two seeds per variant.
                    for (int vseed = 0; vseed < 2; vseed++) {
                        // The seed is fixed per preset, variant and seed index, so every run
                        // checks the same worlds. Example: ordinal 2, variant 1, vseed 1 adds 194
                        // + 13 + 1 = 208 to the base.
                        long seed = WorldPreset.seedForPreset(wp, new Random(3303800832L
                                + wp.ordinal() * 97L + variant * 13L + vseed));
                        World w = new World(seed, variant);
                        broken += checkWorld("arena " + wp + " variant " + variant + " seed " + seed, w, verbose);
                        verified++;
                    }
                }
            }
        }
        if (filter.equals("all") || filter.equals("landscape")) {
            for (int i = 0; i < 3; i++) {
                // Three landscape worlds with consecutive fixed seeds.
                long seed = WorldPreset.seedForPreset(WorldPreset.ISLAND, new Random(441277609L + i));
                World w = World.landscape(seed);
                broken += checkWorld("landscape seed " + seed, w, verbose);
                verified++;
            }
        }
        System.out.printf("PROPCHECK %d worlds, %d props out of place (%.0f s)%n",
                verified, broken, (System.currentTimeMillis() - t0) / 1000.0);
        return broken;
    }

    /**
     * Prints the prop counts of one world (and its hash when enabled) and returns the
     * number of floating plus buried props.
     */
    private static int checkWorld(String label, World w, boolean verbose) {
        // The property-driven hash is separate from the verbose parameter, which prints object
        // rows instead.
        if (VERBOSE) {
            System.out.printf("  %-58s hash %016x%n", label, hashWorld(w));
        }
        // From the report line: c[0] is total props, c[1] floating, c[2] buried.
        int[] c = ScenePlacer.countPlacements(w);
        System.out.printf("  %-58s props %6d  floating %4d  buried %4d  (set down %4d, taken out %4d)%n",
                label, c[0], c[1], c[2], w.setDown, w.takenOut);
        if (verbose) {
            for (String row : ScenePlacer.describeObjects(w, 12)) {
                System.out.println("      " + row);
            }
        }
        return c[1] + c[2];
    }

    /** Order-sensitive hash over the whole voxel grid and every placed prop. */
    static long hashWorld(World w) {
        long h = 17;
        // Loops x, then z, then y. Changing the order changes every hash. The long overflow simply
        // wraps.
        for (int x = 0; x < w.sizeX; x++) {
            for (int z = 0; z < w.sizeZ; z++) {
                for (int y = 0; y < w.sizeY; y++) {
                    h = h * 31L + w.block(x, y, z);
                }
            }
        }
        for (Prop p : w.props) {
            // Each prop's position, type and mirroring feed in, and so does its order in the list.
            h = h * 1000003L + (p.type.ordinal() * 7919L)
                    + Float.floatToIntBits(p.x) * 31L
                    + Float.floatToIntBits(p.y) * 17L
                    + Float.floatToIntBits(p.z) + (p.mirrored ? 1 : 0);
        }
        return h;
    }

    private PropCheck() {}
}
