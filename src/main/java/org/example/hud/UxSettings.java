/*
 * Holds the HUD preferences and remembered session state as public fields whose initializers are
 * the defaults. load pulls each field from a Properties object under a "ux." key, clamping numbers
 * into fixed ranges and falling back when a key is missing or unparsable; save writes the same
 * keys back as text. resetSection restores one group of fields by copying them from a freshly
 * built instance.
 */
package org.example.hud;

import java.util.Locale;
import java.util.Properties;

/**
 * UX preferences and persisted session state — a plain value bag read from and written to properties.
 */
public final class UxSettings {
    // Settings
    public int damageNumbers;
    public boolean waveSummary = true;
    public boolean objectiveHints = true;
    public boolean compass = true;
    public boolean ammoTicks = true;
    public boolean viewer;
    /** Enemy attack telegraphs drawn a quarter larger and brighter. */
    public boolean boostEnabled;
    public int declutter = 1;
    public int crossColor;
    public float crossSize = 1f, crossThickness = 1f;
    public int crossDot;
    /**
     * Packed 0xRRGGBB values indexed by crossColor; currentCrossColor wraps the index with
     * floorMod, so -1 picks the last entry (0xFFFFFF) and 7 picks the first.
     */
    static final int[] CROSS_COLORS = {0xF0E7D4, 0x8DFF5A, 0xFFE45A, 0x5AE8FF, 0xFF6AD5, 0xFF5A3A, 0xFFFFFF};

    /** The active crosshair colour. */
    int currentCrossColor() { return CROSS_COLORS[Math.floorMod(crossColor, CROSS_COLORS.length)]; }

    public String lobbyName = "";
    public String chatDraft = "";
    public int settingsTab;
    // Session persistence
    public int lastMode; public int lastMission = -1; public int lastWrath; public int lastArena = -1;
    public int recordWave, recordScore, recordKills, recordChain;

    /**
     * Resets one section of the settings to defaults by copying the fields it owns from a fresh instance.
     * 0 = Crosshair (cross*), otherwise the interface fields (damageNumbers, waveSummary, objectiveHints, compass,
     * ammoTicks, viewer, declutter).
     */
    void resetSection(int section) {
        // A new instance carries the initializer defaults, so those defaults live only in the
        // field declarations. Other fields, such as lobbyName and the records, are left untouched
        // by either section.
        UxSettings defaults = new UxSettings();
        if (section == 0) { crossColor = defaults.crossColor; crossSize = defaults.crossSize; crossThickness = defaults.crossThickness; crossDot = defaults.crossDot; }
        else { damageNumbers = defaults.damageNumbers; waveSummary = defaults.waveSummary; objectiveHints = defaults.objectiveHints; compass = defaults.compass;
            ammoTicks = defaults.ammoTicks; viewer = defaults.viewer; declutter = defaults.declutter; }
    }

    public void load(Properties p) {
        // When a key is missing, readInt parses the current value as the fallback and still clamps
        // it, so a damageNumbers of 5 held in memory becomes 2.
        damageNumbers = readInt(p, "ux.damageNumbers", damageNumbers, 0, 2);
        waveSummary = readBoolean(p, "ux.waveSummary", waveSummary);
        objectiveHints = readBoolean(p, "ux.objectiveHints", objectiveHints);
        compass = readBoolean(p, "ux.compass", compass);
        ammoTicks = readBoolean(p, "ux.ammoTicks", ammoTicks);
        viewer = readBoolean(p, "ux.viewer", viewer);
        declutter = readInt(p, "ux.declutter", declutter, 0, 2);
        crossColor = readInt(p, "ux.cross.color", crossColor, 0, CROSS_COLORS.length - 1);
        crossSize = readFloat(p, "ux.cross.size", crossSize, 0.6f, 1.8f);
        crossThickness = readFloat(p, "ux.cross.thickness", crossThickness, 0.6f, 2.2f);
        crossDot = readInt(p, "ux.cross.dot", crossDot, 0, 2);
        // Strings are taken exactly as stored, with no trimming or range check.
        lobbyName = p.getProperty("ux.lobbyName", lobbyName);
        chatDraft = p.getProperty("ux.chatDraft", chatDraft);
        settingsTab = readInt(p, "ux.settingsTab", settingsTab, 0, 9);
        lastMode = readInt(p, "ux.last.mode", lastMode, 0, 2);
        lastMission = readInt(p, "ux.last.mission", lastMission, -1, 9999);
        lastWrath = readInt(p, "ux.last.wrath", lastWrath, 0, 99);
        lastArena = readInt(p, "ux.last.arena", lastArena, -1, 99999);
        // These use 0 rather than the current field as the fallback, so a missing key sets the
        // record back to 0 whatever was held before.
        recordWave = readInt(p, "ux.record.wave", 0, 0, Integer.MAX_VALUE);
        recordScore = readInt(p, "ux.record.score", 0, 0, Integer.MAX_VALUE);
        recordKills = readInt(p, "ux.record.kills", 0, 0, Integer.MAX_VALUE);
        recordChain = readInt(p, "ux.record.chain", 0, 0, Integer.MAX_VALUE);
        boostEnabled = readBoolean(p, "ux.boost", boostEnabled);
    }

    public void save(Properties p) {
        p.setProperty("ux.damageNumbers", String.valueOf(damageNumbers));
        p.setProperty("ux.waveSummary", String.valueOf(waveSummary));
        p.setProperty("ux.objectiveHints", String.valueOf(objectiveHints));
        p.setProperty("ux.compass", String.valueOf(compass));
        p.setProperty("ux.ammoTicks", String.valueOf(ammoTicks));
        p.setProperty("ux.viewer", String.valueOf(viewer));
        p.setProperty("ux.declutter", String.valueOf(declutter));
        p.setProperty("ux.cross.color", String.valueOf(crossColor));
        // Written with three decimals, e.g. 1.25f becomes "1.250", which readFloat parses straight
        // back.
        p.setProperty("ux.cross.size", formatFloat(crossSize));
        p.setProperty("ux.cross.thickness", formatFloat(crossThickness));
        p.setProperty("ux.cross.dot", String.valueOf(crossDot));
        p.setProperty("ux.lobbyName", lobbyName);
        p.setProperty("ux.chatDraft", chatDraft);
        p.setProperty("ux.settingsTab", String.valueOf(settingsTab));
        p.setProperty("ux.last.mode", String.valueOf(lastMode));
        p.setProperty("ux.last.mission", String.valueOf(lastMission));
        p.setProperty("ux.last.wrath", String.valueOf(lastWrath));
        p.setProperty("ux.last.arena", String.valueOf(lastArena));
        p.setProperty("ux.record.wave", String.valueOf(recordWave));
        p.setProperty("ux.record.score", String.valueOf(recordScore));
        p.setProperty("ux.record.kills", String.valueOf(recordKills));
        p.setProperty("ux.record.chain", String.valueOf(recordChain));
        p.setProperty("ux.boost", String.valueOf(boostEnabled));
    }

    private static boolean readBoolean(Properties p, String key, boolean fallback) {
        // Boolean.parseBoolean yields true only for "true" in any case, so a present but odd value
        // such as "yes" gives false rather than the fallback.
        String value = p.getProperty(key); return value == null ? fallback : Boolean.parseBoolean(value.trim());
    }

    private static int readInt(Properties p, String key, int fallback, int low, int high) {
        // Math.clamp takes the parsed long and returns an int inside [low, high], e.g. "7" for
        // declutter gives 2. A value that does not parse, such as "abc", throws and returns the
        // fallback without clamping.
        try { return Math.clamp(Integer.parseInt(p.getProperty(key, String.valueOf(fallback)).trim()), low, high); }
        catch (Exception ignored) { return fallback; }
    }

    private static float readFloat(Properties p, String key, float fallback, float low, float high) {
        // Same scheme as readInt: "3.0" for thickness clamps to 2.2, and unparsable text returns
        // the fallback as is.
        try { return Math.clamp(Float.parseFloat(p.getProperty(key, String.valueOf(fallback)).trim()), low, high); }
        catch (Exception ignored) { return fallback; }
    }

    /**
     * Locale.ROOT keeps the decimal separator a '.' in every default locale, which
     * Float.parseFloat needs when load reads the value back.
     */
    private static String formatFloat(float value) { return String.format(Locale.ROOT, "%.3f", value); }
}
