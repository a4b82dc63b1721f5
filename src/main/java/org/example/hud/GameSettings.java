package org.example.hud;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;

import org.example.portmap.Protocol;

/**
 * Persisted user settings, stored as a simple key=value properties file.
 * All values are clamped on load so a hand-edited or corrupted file can never push the game into an
 * unusable state (e.g. zero sensitivity, inverted or out-of-range volume).
 */
public final class GameSettings {

    public float masterVolume = 0.8f;
    public float effectsVolume = 1.0f;     // gameplay sound effects
    public float interfaceVolume = 0.8f;   // menu + interface cues
    public float musicVolume = 0.8f;
    public float mouseSensitivity = 1.0f;  // 1.0 = default
    public float fov = 72f;                // field of view, degrees
    public float shake = 1f;               // screen-shake scale (0 off, up to 1.5)
    public float hudScale = 1f;            // HUD element scale
    public boolean invertY = false;        // when true, moving the mouse up looks DOWN (flight-sim style)
    public boolean shoulderLeft = false;   // shoulder-cam side: false = right (default), true = left
    public boolean fpsCounter = false;     // show the FPS readout in the HUD
    public boolean fullscreen = false;     // start in fullscreen
    public boolean vsync = true;           // wait for vertical blank
    public boolean enemyOutlines = false;  // outline enemies
    public UltimateController.UltimateType ultimate = UltimateController.UltimateType.ORBITAL;
    public int arena = -1;        // last picked match arena; -1 = no fixed arena
    public int hero = Hero.DEFAULT.ordinal();   // chosen hero (see Hero)
    public boolean loadFailed = false; // true when no settings file could be read (first run or a wiped save)
    /** Chosen cosmetic skin per hero, by Hero ordinal. */
    public final int[] skins = new int[Hero.ALL.length];

    /** The chosen skin for a hero (0..3), tolerant of out-of-range ids. */
    public int getSkin(int heroOrdinal) {
        // An out-of-range ordinal reads as skin 0 instead of throwing, so callers may pass any
        // hero id.
        return heroOrdinal >= 0 && heroOrdinal < skins.length ? skins[heroOrdinal] : 0;
    }
    public boolean arrivalSeen = false;    // set true once the arrival intro has played
    public boolean devOptions = false;     // developer options enabled
    public boolean heroPathSeen = false;   // set once the Hero Path intro has been shown
    /** PvP mode. */
    public boolean pvp = false;
    public int matchTime = 300;   // last-used match timer (seconds; 0 = none)
    public int fragLimit = 25;
    public String playerName = "";   // chosen player name (persisted)
    public String address = "127.0.0.1";   // direct-connect address (IP optionally :port), persisted
    public String texturePack = "";   // active optional texture pack ("" = default textures)
    public String language = "";      // UI language code ("" = the system locale, else the chosen one)
    public String loadout = "RIFLE,SHOTGUN,GRAPPLE"; // comma-separated weapon loadout
    public String server = "localhost:" + Protocol.DEFAULT_PORT;
    public int shadows = 2;                 // shadow quality: 0 off .. 2 high
    public int msaa = 4;                    // anti-aliasing sample count
    public int density = 2;                 // vegetation/FX density: 0 low, 1 medium, 2 high
    public int lights = 32;                 // dynamic-light budget
    public boolean quickRun = false;         // quick run option
    public int wrath = 0;                    // wrath level (0 = off)
    public float renderScale = 1f;           // internal render resolution scale (0.5 to 1.0)
    public boolean capes = true;             // render cosmetic capes
    public final KeyBindings2 controls = new KeyBindings2();
    public final HudOptions hud = new HudOptions();
    public final UxSettings cosmetics = new UxSettings();
    /** Control-hint progression state. */
    final HintLevels progression = new HintLevels();
    /** Anti-camping, on by default. */
    public boolean antiCamp = true;
    /** This session's run is played alone (cleared when friends join the lobby); not saved. */
    public boolean soloRun = true;
    /** The lobby's theme code when no mission is picked; not saved. */
    public int lobbyCode;
    /** Voxel corner shading, on by default. */
    public boolean voxelLight = true;
    /** Ragnarok mode, on by default. */
    public boolean ragnarokMode = true;

    /** Settings directory: the {@code cragnarok.home} property if set, else the per-OS config directory. */
    static Path settingsHome() {
        // An override skips the per-OS lookup. load() also skips the legacy-file fallback whenever
        // this property is set.
        String override = System.getProperty("cragnarok.home");
        if (override != null) {
            return Path.of(override);
        }
        return configDir("Cragnarok");
    }

    /** Per-OS config directory: %APPDATA% on Windows, Application Support on macOS, ~/.config otherwise. */
    private static Path configDir(String appName) {
        String os = System.getProperty("os.name", "").toLowerCase();
        String appData = System.getenv("APPDATA");
        // Windows uses APPDATA only when it is set. Without it the code falls through to
        // ~/.config, because a Windows name never contains "mac".
        if (os.contains("win") && appData != null) {
            return Path.of(appData, appName);
        }
        if (os.contains("mac")) {
            return Path.of(System.getProperty("user.home"), "Library", "Application Support", appName);
        }
        // The folder name is lowercased here only, so "Cragnarok" becomes ~/.config/cragnarok.
        return Path.of(System.getProperty("user.home"), ".config", appName.toLowerCase());
    }

    static Path settingsFile() {
        return settingsHome().resolve("settings.properties");
    }

    /** Loads saved settings, falling back to the field defaults for anything missing or unreadable, and
     *  clamps every value into its safe range. */
    public static GameSettings load() {
        GameSettings s = new GameSettings();
        // player name default = the OS login name (sanitized); the file (if present) overrides below
        String osUser = System.getProperty("user.name", "Player").replaceAll("[^A-Za-z0-9_\\-]", "");
        // Strips everything but letters, digits, '_' and '-', then keeps at most 16 characters.
        // For example, "a.b c" becomes "abc", and a name with nothing left becomes "Player".
        s.playerName = osUser.isEmpty() ? "Player" : osUser.substring(0, Math.min(16, osUser.length()));
        Properties p = new Properties();
        Path home = settingsFile();
        // The legacy locations are only consulted when the current file is absent. save() always
        // writes the current location, so after one save the legacy file is never read again.
        if (!Files.exists(home) && System.getProperty("cragnarok.home") == null) {    // fall back to the legacy file
            Path old = configDir("VoxelStrike").resolve("settings.properties");
            if (!Files.exists(old))
                old = Path.of(System.getProperty("user.home"), ".voxelstrike.properties"); // older location
            home = old;
        }
        // A missing or unreadable file returns early with field defaults and the OS-derived name.
        // Clamping and QualityPresets.clampSettings are not reached on that path.
        try (Reader r = Files.newBufferedReader(home)) {
            p.load(r);
        } catch (Exception e) {
            s.loadFailed = true;   // no settings file yet (first run) or unreadable — record it, then keep defaults
            return s;
        }
        s.masterVolume   = readFloat(p, "volume.master",   s.masterVolume,   0f, 1f);
        s.effectsVolume  = readFloat(p, "volume.effects",  s.effectsVolume,  0f, 1f);
        s.interfaceVolume = readFloat(p, "volume.interface", s.interfaceVolume, 0f, 1f);
        s.musicVolume    = readFloat(p, "volume.music",    s.musicVolume,    0f, 1f);
        s.mouseSensitivity = readFloat(p, "mouse.sensitivity", s.mouseSensitivity, 0.2f, 3.0f);
        // parseBoolean is true only for "true" (any case). A garbled value gives false even where
        // the default below is "true".
        s.invertY = Boolean.parseBoolean(p.getProperty("mouse.invertY", "false"));
        s.shoulderLeft = Boolean.parseBoolean(p.getProperty("view.shoulderLeft", "false"));
        s.fov = readFloat(p, "video.fov", s.fov, 55f, 100f);
        s.shake = readFloat(p, "video.shake", s.shake, 0f, 1.5f);
        s.hudScale = readFloat(p, "video.hudScale", s.hudScale, 0.75f, 1.6f);
        s.fpsCounter = Boolean.parseBoolean(p.getProperty("video.fpsCounter", "false"));
        s.fullscreen = Boolean.parseBoolean(p.getProperty("video.fullscreen", "false"));
        s.vsync = Boolean.parseBoolean(p.getProperty("video.vsync", "true"));
        s.enemyOutlines = Boolean.parseBoolean(p.getProperty("video.enemyOutlines2", "false"));
        s.texturePack = p.getProperty("video.texturePack", "");
        s.language = p.getProperty("language", "");
        // An out-of-range id clamps to the first or last hero. An unparsable value keeps the
        // current field.
        try { s.hero = Math.clamp(Integer.parseInt(p.getProperty("game.hero", "0")), 0, Hero.ALL.length - 1); } catch (Exception ignored) {}
        // Each skin is clamped to 0..3, the same range getSkin documents.
        for (int i = 0; i < s.skins.length; i++)   // per-hero skins remember across sessions
            try { s.skins[i] = Math.clamp(Integer.parseInt(p.getProperty("game.skin." + i, "0")), 0, 3); }
            catch (Exception ignored) {}
        // enum names go through try/catch (a stale/renamed value must not break the load)
        try { s.ultimate = UltimateController.UltimateType.valueOf(p.getProperty("game.ultimate", s.ultimate.name())); } catch (Exception ignored) {}
        // -1 is stored just like a fixed id
        try { s.arena = Integer.parseInt(p.getProperty("game.arena", "-1")); } catch (Exception ignored) {}
        s.pvp = Boolean.parseBoolean(p.getProperty("game.pvp", "false"));
        s.antiCamp = Boolean.parseBoolean(p.getProperty("game.antiCamp", "true"));
        s.arrivalSeen = Boolean.parseBoolean(p.getProperty("intro.arrivalSeen", "false"));
        s.devOptions = Boolean.parseBoolean(p.getProperty("dev.options", "false"));
        s.heroPathSeen = Boolean.parseBoolean(p.getProperty("intro.heroPathSeen", "false"));
        // matchTime is clamped to 0..3600 seconds and fragLimit to 0..200, where 0 means no limit
        // for each.
        try { s.matchTime = Math.clamp(Integer.parseInt(p.getProperty("game.matchTime", "" + s.matchTime)), 0, 3600); } catch (Exception ignored) {}
        try { s.fragLimit = Math.clamp(Integer.parseInt(p.getProperty("game.fragLimit", "" + s.fragLimit)), 0, 200); } catch (Exception ignored) {}
        // This must run after both clamps, because either value may have been clamped to 0. With
        // both at 0 a match would have no end, so the timer goes back to 300.
        if (s.matchTime == 0 && s.fragLimit == 0) s.matchTime = 300;   // the "no limits" combo is not allowed
        s.playerName = p.getProperty("name", s.playerName);
        s.address = p.getProperty("address", s.address);
        s.server = p.getProperty("server", s.server);
        // Only the presence of game.loadoutOrder matters, not its value. save() always writes it.
        s.loadout = parseLoadout(p.getProperty("game.loadout"),
                p.getProperty("game.loadoutOrder") != null, s.loadout);
        s.shadows = readInt(p, "graphics.shadows", s.shadows, 0, 2);
        s.msaa = readInt(p, "graphics.msaa", s.msaa, 0, 8);
        s.density = readInt(p, "graphics.density", s.density, 0, 2);
        s.lights = readInt(p, "graphics.lights", s.lights, 0, 32);
        s.renderScale = readFloat(p, "graphics.renderScale", s.renderScale, 0.5f, 1f);
        s.capes = Boolean.parseBoolean(p.getProperty("graphics.capes", "true"));
        // The sub-objects read from the same Properties, so their keys share one namespace with
        // the keys here.
        s.controls.load(p);
        s.hud.load(p);
        s.cosmetics.load(p);
        s.progression.load(p);
        s.quickRun = Boolean.parseBoolean(p.getProperty("run.quick", "false"));
        s.wrath = readInt(p, "run.wrath", 0, 0, 8);
        s.voxelLight = Boolean.parseBoolean(p.getProperty("graphics.voxelLight", "true"));
        s.ragnarokMode = Boolean.parseBoolean(p.getProperty("game.ragnarok", "true"));
        // Runs after every field is read, so it sees the final loaded values.
        QualityPresets.clampSettings(s);
        return s;
    }

    /** Writes the current settings to disk. Best-effort: a failed save just means they don't persist
     *  this session — it must never crash the game over a settings file. */
    public void save() {
        // Boolean.getBoolean is true only when the system property equals "true" (any case). Then
        // nothing is written at all.
        if (Boolean.getBoolean("cragnarok.quiet")) return;
        Properties p = new Properties();
        p.setProperty("volume.master", formatFloat(masterVolume));
        p.setProperty("volume.effects", formatFloat(effectsVolume));
        p.setProperty("volume.interface", formatFloat(interfaceVolume));
        p.setProperty("volume.music", formatFloat(musicVolume));
        p.setProperty("mouse.sensitivity", formatFloat(mouseSensitivity));
        p.setProperty("mouse.invertY", String.valueOf(invertY));
        p.setProperty("view.shoulderLeft", String.valueOf(shoulderLeft));
        p.setProperty("video.fov", formatFloat(fov));
        p.setProperty("video.shake", formatFloat(shake));
        p.setProperty("video.hudScale", formatFloat(hudScale));
        p.setProperty("video.fpsCounter", String.valueOf(fpsCounter));
        p.setProperty("video.fullscreen", String.valueOf(fullscreen));
        p.setProperty("video.vsync", String.valueOf(vsync));
        p.setProperty("video.enemyOutlines2", String.valueOf(enemyOutlines));
        // setProperty rejects null values. These String fields must be non-null, because this runs
        // outside the try below and the exception would reach the caller.
        p.setProperty("video.texturePack", texturePack);
        p.setProperty("language", language);
        p.setProperty("game.ultimate", ultimate.name());
        p.setProperty("game.hero", Integer.toString(hero));
        for (int i = 0; i < skins.length; i++)
            p.setProperty("game.skin." + i, Integer.toString(skins[i]));
        p.setProperty("game.arena", String.valueOf(arena));
        p.setProperty("game.pvp", String.valueOf(pvp));
        p.setProperty("game.antiCamp", String.valueOf(antiCamp));
        p.setProperty("intro.arrivalSeen", String.valueOf(arrivalSeen));
        p.setProperty("dev.options", String.valueOf(devOptions));
        p.setProperty("intro.heroPathSeen", String.valueOf(heroPathSeen));
        p.setProperty("game.matchTime", String.valueOf(matchTime));
        p.setProperty("game.fragLimit", String.valueOf(fragLimit));
        p.setProperty("name", playerName);
        p.setProperty("address", address);
        p.setProperty("server", server);
        p.setProperty("game.loadout", loadout);
        // load() uses this marker to tell a current-format loadout from an old default.
        p.setProperty("game.loadoutOrder", "1");   // marks the loadout as saved in the current order
        p.setProperty("graphics.shadows", String.valueOf(shadows));
        p.setProperty("graphics.msaa", String.valueOf(msaa));
        p.setProperty("graphics.density", String.valueOf(density));
        p.setProperty("graphics.lights", String.valueOf(lights));
        p.setProperty("graphics.renderScale", formatFloat(renderScale));
        p.setProperty("graphics.capes", String.valueOf(capes));
        controls.save(p);
        hud.save(p);
        cosmetics.save(p);
        progression.save(p);
        p.setProperty("run.quick", String.valueOf(quickRun));
        p.setProperty("run.wrath", String.valueOf(wrath));
        p.setProperty("graphics.voxelLight", String.valueOf(voxelLight));
        p.setProperty("game.ragnarok", String.valueOf(ragnarokMode));
        try {
            // The directory may not exist on a first run. Any I/O failure here is only logged.
            Files.createDirectories(settingsHome());
            try (Writer w = Files.newBufferedWriter(settingsFile())) {
                p.store(w, "Cragnarok settings");
            }
        } catch (Exception e) {
            System.err.println("Could not save settings: " + e);
        }
    }

    private static float readFloat(Properties p, String key, float def, float min, float max) {
        try {
            // A missing key parses def's own text. A parse failure returns def unclamped, so
            // defaults must already lie inside min..max.
            return Math.clamp(Float.parseFloat(p.getProperty(key, String.valueOf(def))), min, max);
        } catch (Exception e) {
            return def;
        }
    }

    private static int readInt(Properties p, String key, int def, int min, int max) {
        try {
            // trim is needed because Integer.parseInt rejects surrounding whitespace, which
            // Float.parseFloat already ignores.
            return Math.clamp(Integer.parseInt(p.getProperty(key, String.valueOf(def)).trim()), min, max);
        } catch (Exception ignored) {
            return def;
        }
    }

    /** Sanitizes a saved loadout CSV. A file without the loadoutOrder marker that still holds the old
     *  default loadout falls back to the current default. */
    static String parseLoadout(String loadout, boolean ordered, String fallback) {
        if (loadout == null) return fallback;
        // Compared without spaces and ignoring case, so "rifle, shotgun, rocket, sniper, grapple"
        // without the marker also falls back.
        if (!ordered && loadout.replace(" ", "")
                .equalsIgnoreCase("RIFLE,SHOTGUN,ROCKET,SNIPER,GRAPPLE")) return fallback;
        // A round trip through Loadout normalizes whatever the file held.
        return Loadout.toCsv(Loadout.parseLoadout(loadout));
    }

    /**
     * Three decimals, for example 0.8f is written as "0.800" and 72f as "72.000".
     */
    private static String formatFloat(float value) {
        return String.format(Locale.ROOT, "%.3f", value);   // ROOT: never a comma decimal
    }

    // The result override the match table's playerKey names
    /** Results forced per player key (true a win, false a loss) for test matches; none by default. */
    final java.util.Map<String, Boolean> resultOverrides = new java.util.HashMap<>();

    Boolean override(String key) {
        return resultOverrides.get(key);
    }

    /** Building (placing blocks) is allowed this round; the modes switch it off in CTF, Thing and Spleef. */
    final BuildSwitch building = new BuildSwitch();

    static final class BuildSwitch {
        boolean enabled = true;

        void setEnabled(boolean on) {
            enabled = on;
        }
    }
}
