package org.example.terrain;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.example.Localization;

/**
 * The playable levels: each is a {@link WorldPreset} in one of its variants. Level ids (also
 * called sites or map indices) are positions in one fixed list, presets in declaration order and
 * variants in order within each.
 *
 * <p>Variant 0 is the preset's classic layout, variant 1 the alternate one (its generator reads
 * {@link #mode()} 1), and a round variant cuts the world to a circle of {@link #radius()} around
 * the centre (WorldShaper) with the preset's backdrop beyond.
 */
public final class LevelRegistry {

    /** Sky colours that override the preset's in the map views. */
    public record Sky(int horizonColor, int zenithColor, int fogColor) {}

    private static final Sky DUSK = new Sky(0xF0A070, 0x3A3A8A, 0xC88A7A);

    private static final List<LevelRegistry> LEVELS = new ArrayList<>();

    static {
        for (WorldPreset preset : WorldPreset.values()) {
            add(preset, "classic", 0f, false, null);
            if (preset.isRaceVenue()) continue;
            add(preset, "alt", 0f, preset == WorldPreset.FORTRESS || preset == WorldPreset.HELL, null);
            if (preset == WorldPreset.COLOSSEUM || preset == WorldPreset.FORTRESS || preset == WorldPreset.HELL
                    || preset == WorldPreset.SKY) {
                add(preset, "ring", 40f, false, DUSK);
            }
        }
    }

    private static void add(WorldPreset preset, String key, float radius, boolean duel, Sky sky) {
        LEVELS.add(new LevelRegistry(LEVELS.size(), preset, (int) LEVELS.stream().filter(l -> l.preset == preset).count(),
                key, radius, duel, sky));
    }

    private final int id;
    private final WorldPreset preset;
    private final int variant;
    private final String key;
    private final float radius;
    private final boolean duel;
    private final Sky sky;

    private LevelRegistry(int id, WorldPreset preset, int variant, String key, float radius, boolean duel, Sky sky) {
        this.id = id;
        this.preset = preset;
        this.variant = variant;
        this.key = key;
        this.radius = radius;
        this.duel = duel;
        this.sky = sky;
        this.gravity = preset.gravity;
    }

    // ---------------------------------------------------------------- one level

    public int id() { return id; }
    public WorldPreset preset() { return preset; }
    /** The variant number within the preset. */
    public int variant() { return variant; }
    /** 1 for the alternate layout, else 0: generators build their variant from this. */
    public int mode() { return variant == 1 ? 1 : 0; }
    public int difficulty() { return mode(); }
    public String variantKey() { return key; }
    public boolean isRoundArena() { return radius > 0f; }
    /** Whether WorldShaper cuts the world to the round arena. */
    public boolean isActive() { return isRoundArena(); }
    public boolean isDuel() { return duel; }
    public float radius() { return radius; }
    /** The round arena's radius, as WorldShaper reads it. */
    public float getHeight() { return radius; }
    /** Centre of the round arena; 0 means the world's centre. */
    public float overrideX() { return 0f; }
    public float overrideZ() { return 0f; }
    public float getOverrideX() { return overrideX(); }
    public float getOverrideZ() { return overrideZ(); }
    /** True where nothing lies under the world (void or cloud backdrop): a body can fall out. */
    public boolean isBottomless() { return preset.hasOpenSky(); }
    public boolean hasVoid() { return isBottomless(); }
    /** Sky colours that replace the preset's, or null. */
    public Sky sky() { return sky; }

    // ---------------------------------------------------------------- lookups

    /** Every level id in order. */
    public static int[] allIds() {
        return LEVELS.stream().mapToInt(LevelRegistry::id).toArray();
    }

    public static int[] ids() { return allIds(); }
    public static int[] levelIds() { return allIds(); }

    /** The level with this id, or null. */
    public static LevelRegistry findLevel(int id) {
        return id >= 0 && id < LEVELS.size() ? LEVELS.get(id) : null;
    }

    /** The preset of a level id, or null for an id without a level. */
    public static WorldPreset presetOf(int id) {
        LevelRegistry level = findLevel(id);
        return level == null ? null : level.preset;
    }

    public static WorldPreset find(int id) { return presetOf(id); }

    /** The variant number of a level id, 0 for an id without a level. */
    public static int variantOf(int id) {
        LevelRegistry level = findLevel(id);
        return level == null ? 0 : level.variant;
    }

    /** The level (a preset in one of its variants) the world flow generates for a level id: the id itself, 0 for an id without a level. */
    public static int variantFor(int id) { return findLevel(id) == null ? 0 : id; }

    /** The variants of a preset in order. */
    public static List<LevelRegistry> variants(WorldPreset preset) {
        return LEVELS.stream().filter(l -> l.preset == preset).toList();
    }

    public static List<LevelRegistry> levelsOf(WorldPreset preset) { return variants(preset); }

    /** A preset's variant; a variant it lacks falls back to its classic layout. */
    public static LevelRegistry findVariant(WorldPreset preset, int variant) {
        List<LevelRegistry> list = variants(preset);
        return variant >= 0 && variant < list.size() ? list.get(variant) : list.get(0);
    }

    public static LevelRegistry levelAt(WorldPreset preset, int variant) { return findVariant(preset, variant); }
    public static LevelRegistry resolve(WorldPreset preset, int variant) { return findVariant(preset, variant); }
    public static LevelRegistry create(WorldPreset preset, int variant) { return findVariant(preset, variant); }

    /** The display name of a level: the preset's title, and the variant unless it is the classic one. */
    public static String levelName(int id) {
        LevelRegistry level = findLevel(id);
        return level == null ? "" : titleOf(level);
    }

    public static String nameOf(int id) { return levelName(id); }

    public static String titleOf(LevelRegistry level) {
        return level.variant == 0 ? level.preset.getTitle()
                : level.preset.getTitle() + " - " + Localization.translate("map.variant." + level.key.toLowerCase(Locale.ROOT));
    }

    // The gravity the heroes, projectiles and enemies fall by
    /** The preset's gravity multiplier (1 normal). */
    public final float gravity;
}
