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
        /** The realm's difficulty tier: two realms per tier along the campaign (Ginnungagap alone at 4). */
        public final int tier = ordinal() / 2;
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
        /** Every world of the realm lies inside a cavern (Svartalfheim's mines): its missions are crawls. */
        public boolean isCavern() {
            for (WorldPreset preset : presets) if (!preset.isInterior()) return false;
            return presets.length > 0;
        }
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
    /** A mission's rule-change twist; the texts are "mission.mod." and the lower-case name, with ".desc". */
    public enum MissionModifier {
        NONE, GOLDRUSH, GLASS, TRIAL;

        public String title() { return Localization.translate("mission.mod." + name().toLowerCase(Locale.ROOT)); }
        public String description() { return Localization.translate("mission.mod." + name().toLowerCase(Locale.ROOT) + ".desc"); }
    }

    /** Waves to survive: 10 in a realm's first mission, 20 in its finale, 15 in between. */
    static int goalOf(Missions.Mission mission) {
        return mission.isFinale() ? 20 : mission.number() == 1 ? 10 : 15;
    }

    /** The twist of a mission: none in a realm's first mission and finale; the others take them in turn. */
    static MissionModifier modifierOf(Missions.Mission mission) {
        if (mission.number() == 1 || mission.isFinale()) return MissionModifier.NONE;
        return MissionModifier.values()[1 + (mission.number() - 2) % 3];
    }

    /** Difficulty tier added by a wrath level: 0 for 0 to 2, 1 for 3 to 5, 2 for 6 and up. */
    public static int wrathTier(int wrath) {
        return Math.clamp(wrath, 0, MAX_WRATH) / 3;
    }

    /** How much a wrath level strengthens the foes: 0 without wrath, 1 at the highest. */
    public static float wrathScale(int wrath) {
        return Math.clamp(wrath, 0, MAX_WRATH) / (float) MAX_WRATH;
    }

    /** Gold and equipment XP of a realm's missions: a tenth more per realm along the campaign. */
    public static float goldMultiplier(Realm realm) {
        return 1f + 0.1f * realm.ordinal();
    }

    public static float xpMultiplier(Realm realm) {
        return 1f + 0.1f * realm.ordinal();
    }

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

    // The wrath (difficulty) levels as the campaign map shows them.

    /** The colour of a wrath level: pale for none, gold to orange for 1 to 4, red to violet for 5 to 8. */
    public static int difficultyColor(int wrath) {
        int level = Math.clamp(wrath, 0, MAX_WRATH);
        if (level == 0) return 0xE8DCC0;
        return level <= 4 ? org.example.render.Canvas.lerpColor(0xF2C14E, 0xFF7A2A, (level - 1) / 3f)
                : org.example.render.Canvas.lerpColor(0xFF3A2A, 0xB04AFF, (level - 5) / 3f);
    }

    /** nameOf under the name the map's difficulty row reads. */
    public static String difficultyName(int wrath) {
        return nameOf(wrath);
    }

    /** A realm's last mission (its finale), where the paths to the realms after it start; null for a realm without missions. */
    public static Missions.Mission exit(Realm realm) {
        List<Missions.Mission> missions = inRealm(realm);
        return missions.isEmpty() ? null : missions.getLast();
    }

    /** Where the path to the secret realm starts: the finale of the realm before it. */
    public static Missions.Mission secretSource() {
        for (Realm realm : Realm.values()) {
            if (realm.secret && realm.ordinal() > 0) return exit(Realm.values()[realm.ordinal() - 1]);
        }
        return null;
    }

    /** How the wrath raises a mission's gold: a quarter more a level. */
    public static float rewardMultiplier(int wrath) {
        return 1f + 0.25f * Math.clamp(wrath, 0, MAX_WRATH);
    }

    /** Gold a win adds on top for the wrath: 10 a level. */
    public static float difficultyBonus(int wrath) {
        return 10f * Math.clamp(wrath, 0, MAX_WRATH);
    }

    /** Gold a played mission pays: 5 a wave cleared, scaled by its realm and the wrath, plus the wrath's bonus for a win. */
    public static int goldReward(Missions.Mission mission, int wrath, int waves, boolean won) {
        float paid = 5f * Math.max(0, waves) * goldMultiplier(mission.campaign()) * rewardMultiplier(wrath);
        return Math.round(paid) + (won ? Math.round(difficultyBonus(wrath)) : 0);
    }

    /** The armory power a mission asks for (Progress.power): a starting rifle for Midgard, 8 more a realm and 4 a wrath level. */
    public static int recommendedPower(Missions.Mission mission, int wrath) {
        return 10 + 8 * mission.campaign().ordinal() + 4 * Math.clamp(wrath, 0, MAX_WRATH);
    }

    /** The medal tier a best wrath earns, by the map's three wrath groups: 0 for none, 1 for 1 to 4, 2 for 5 and up. */
    public static int medalTier(int wrath) {
        int level = Math.clamp(wrath, 0, MAX_WRATH);
        return level == 0 ? 0 : level <= 4 ? 1 : 2;
    }
}
