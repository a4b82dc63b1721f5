package org.example.hud;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.example.Localization;
import org.example.terrain.LevelRegistry;
import org.example.terrain.WorldPreset;

/**
 * The campaign of the nine worlds: realms on the campaign map, each holding missions. A mission is
 * one arena level ({@link LevelRegistry}: a preset in one of its variants) played from a fixed
 * seed, so every player meets the same world. Mission ids are positions in {@link #all()}.
 * {@link Missions} names the same campaign: its realms and lookups are these.
 */
public class Mission {

    /** A realm of the campaign map: its place (x, y, radius in map units of 2560 x 1600) and accent colour. */
    public enum Realm {
        MIDGARD("Midgard", "The world of men", 1280f, 800f, 230f, 0x7FCF5A, false,
                WorldPreset.ISLAND, WorldPreset.FORTRESS, WorldPreset.HARBOUR),
        JOTUNHEIM("Jotunheim", "Home of the giants", 2000f, 820f, 200f, 0x9AB8D4, false,
                WorldPreset.UTGARD),
        NIFLHEIM("Niflheim", "The world of ice and mist", 760f, 1300f, 190f, 0xCFE4F6, false,
                WorldPreset.NIFLHEIM),
        SVARTALFHEIM("Svartalfheim", "The dwarves' forges", 560f, 860f, 180f, 0xE8C090, false,
                WorldPreset.SVARTALFHEIM),
        MUSPELHEIM("Muspelheim", "The world of fire", 1800f, 1300f, 200f, 0xFF8A3A, false,
                WorldPreset.HELL),
        ALFHEIM("Alfheim", "The light elves' sky", 1900f, 380f, 180f, 0xF0D4E4, false,
                WorldPreset.SKY),
        WALHALLA("Walhalla", "Where the fallen fight", 640f, 380f, 180f, 0xF2CF7A, false,
                WorldPreset.COLOSSEUM),
        ASGARD("Asgard", "The hall of the gods", 1280f, 260f, 200f, 0xFFD870, false,
                WorldPreset.ASGARD),
        GINNUNGAGAP("Ginnungagap", "The void before the worlds", 1280f, 1440f, 150f, 0x9AF0FF, true,
                WorldPreset.SPACE);

        public final float x, y, r;
        public final int accent;
        public final boolean secret;
        private final String displayName, subtitle;
        private final WorldPreset[] presets;

        Realm(String displayName, String subtitle, float x, float y, float r, int accent, boolean secret,
                WorldPreset... presets) {
            this.displayName = displayName;
            this.subtitle = subtitle;
            this.x = x;
            this.y = y;
            this.r = r;
            this.accent = accent;
            this.secret = secret;
            this.presets = presets;
        }

        public String id() { return name().toLowerCase(Locale.ROOT); }
        public String displayName() { return displayName; }
        public String label() { return displayName; }
        public String getLabel() { return displayName; }
        public String getName() { return displayName; }
        public String subtitle() { return subtitle; }

        /** The realms that must be cleared first: the one before it (none for the first). */
        public Realm[] prerequisites() {
            return ordinal() == 0 ? new Realm[0] : new Realm[] {values()[ordinal() - 1]};
        }

        /** The realm whose id or name this is, or null. */
        public static Realm parse(String s) {
            for (Realm realm : values()) {
                if (realm.name().equalsIgnoreCase(s.trim())) return realm;
            }
            return null;
        }
    }

    /** A mission as the menus' continue entry reads it. */
    public interface MissionInstance {
        int getId();
        String getName();
    }

    /** What the prop check and the bot sync read of a mission; {@link Missions.Mission} is the one kind. */
    public interface Entry {
        int id();
        Realm campaign();
        int number();
        int site();
        int variant();
        long seed();
    }

    private static final List<Missions.Mission> ALL = new ArrayList<>();

    static {
        for (Realm realm : Realm.values()) {
            int number = 1;
            for (WorldPreset preset : realm.presets) {
                for (LevelRegistry level : LevelRegistry.variants(preset)) {
                    int id = ALL.size();
                    // The seed is fixed per mission, so a mission's world is the same on every run.
                    long seed = WorldPreset.seedForPreset(preset, new Random(0x5EEDL * 1000 + id));
                    ALL.add(new Missions.Mission(id, realm, number++, level.id(), level.variant(), seed));
                }
            }
        }
    }

    /** The highest wrath (difficulty) level; 0 is none. */
    public static final int MAX_WRATH = 8;

    /** Every mission in campaign order. */
    public static List<Missions.Mission> all() {
        return Collections.unmodifiableList(ALL);
    }

    /** The mission with this id, or null. */
    public static Missions.Mission fromId(int id) {
        return id >= 0 && id < ALL.size() ? ALL.get(id) : null;
    }

    public static Missions.Mission byId(int id) { return fromId(id); }

    public static Missions.Mission get(int id) { return fromId(id); }

    /** The missions of one realm in order. */
    public static List<Missions.Mission> inRealm(Realm realm) {
        return ALL.stream().filter(e -> e.campaign() == realm).toList();
    }

    /** The mission with this id as the menus hold it, or null. */
    public static MissionInstance find(int id) { return fromId(id); }

    /** The mission of a realm by its number (1 is the first), or null. */
    public static Missions.Mission entry(Realm realm, int number) {
        return ALL.stream().filter(e -> e.campaign() == realm && e.number() == number).findFirst().orElse(null);
    }

    /** The mission of a realm by its number, as {@code -Dcragnarok.mission=MIDGARD.7} names it; null if none. */
    public static Missions.Mission mission(Realm realm, int number) { return entry(realm, number); }

    /** The campaign's mission by its number counted from 1 over all realms; null if none. */
    public static Missions.Mission mission(int number) { return fromId(number - 1); }

    /** The name of a wrath (difficulty) level: "No wrath" for 0; levels are clamped to 0..MAX_WRATH. */
    public static String nameOf(int wrath) {
        int level = Math.clamp(wrath, 0, MAX_WRATH);
        return level == 0 ? Localization.translate("wrath.off") : Localization.translate("wrath.level", level);
    }

    Mission() {}
}
