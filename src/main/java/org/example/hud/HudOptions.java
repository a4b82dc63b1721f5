/*
 * Holds the settings menu's accessibility and gamepad options. load reads each "hud." key through
 * one of three readers that fall back to the field's current value and clamp numbers to the menu's
 * range, then calls refresh so the screen filter matches the loaded colour mode. save writes every
 * field back under the same keys, with floats as fixed three-decimal text. load must run refresh
 * after colorBlind is set, or the filter keeps the old mode.
 */
package org.example.hud;

import java.util.Locale;
import java.util.Properties;

import org.example.render.ColorVisionFilter;

/**
 * Accessibility and gamepad options of the settings menu (its access and pad tabs), kept in the
 * settings file as "hud." keys. Values read from the file are clamped to the ranges the menu offers.
 */
public final class HudOptions {
    // Accessibility
    public float adsScale = 1f;
    public boolean reduceFlashing;
    /** 0 off, 1 deuteranopia, 2 protanopia, 3 tritanopia, in the order of the menu's picker. */
    public int colorBlind;
    public boolean captions;
    // Gamepad look and aim assist
    public float sensitivity = 1f;
    /** 0 linear, 1 classic, 2 precise. */
    public int curve = 1;
    public boolean accel;
    public float deadzone = 0.12f;
    public boolean invert;
    public boolean assistCoop = true;
    public boolean assistPvp;
    public float assistStrength = 0.5f;

    /** The picker's colour modes in the filter's numbering. */
    private static final int[] FILTER_MODES = {ColorVisionFilter.MODE_NONE, ColorVisionFilter.MODE_DEUTERANOPIA,
            ColorVisionFilter.MODE_PROTANOPIA, ColorVisionFilter.MODE_TRITANOPIA};

    /** Hands the colour mode to the screen filter. */
    public void refresh() {
        // Clamps again because colorBlind is a public field that may be set directly: 5, for
        // example, picks index 3, tritanopia.
        ColorVisionFilter.setMode(FILTER_MODES[Math.clamp(colorBlind, 0, 3)]);
    }

    /**
     * A missing key keeps the field's current value, so load merges onto whatever is already set
     * rather than restoring defaults.
     */
    public void load(Properties p) {
        adsScale = readFloat(p, "hud.adsScale", adsScale, 0.2f, 2f);
        reduceFlashing = readBoolean(p, "hud.reduceFlashing", reduceFlashing);
        colorBlind = readInt(p, "hud.colorBlind", colorBlind, 0, 3);
        captions = readBoolean(p, "hud.captions", captions);
        sensitivity = readFloat(p, "hud.pad.sensitivity", sensitivity, 0.3f, 3f);
        curve = readInt(p, "hud.pad.curve", curve, 0, 2);
        accel = readBoolean(p, "hud.pad.accel", accel);
        deadzone = readFloat(p, "hud.pad.deadzone", deadzone, 0.03f, 0.35f);
        invert = readBoolean(p, "hud.pad.invert", invert);
        assistCoop = readBoolean(p, "hud.pad.assistCoop", assistCoop);
        assistPvp = readBoolean(p, "hud.pad.assistPvp", assistPvp);
        assistStrength = readFloat(p, "hud.pad.assistStrength", assistStrength, 0f, 1f);
        refresh();
    }

    /**
     * Writes the fields as they stand; load clamps them again when they are read back.
     */
    public void save(Properties p) {
        p.setProperty("hud.adsScale", format(adsScale));
        p.setProperty("hud.reduceFlashing", String.valueOf(reduceFlashing));
        p.setProperty("hud.colorBlind", String.valueOf(colorBlind));
        p.setProperty("hud.captions", String.valueOf(captions));
        p.setProperty("hud.pad.sensitivity", format(sensitivity));
        p.setProperty("hud.pad.curve", String.valueOf(curve));
        p.setProperty("hud.pad.accel", String.valueOf(accel));
        p.setProperty("hud.pad.deadzone", format(deadzone));
        p.setProperty("hud.pad.invert", String.valueOf(invert));
        p.setProperty("hud.pad.assistCoop", String.valueOf(assistCoop));
        p.setProperty("hud.pad.assistPvp", String.valueOf(assistPvp));
        p.setProperty("hud.pad.assistStrength", format(assistStrength));
    }

    private static boolean readBoolean(Properties p, String key, boolean fallback) {
        String value = p.getProperty(key);
        // Any text other than "true" in any case, such as "yes", reads as false, not as the
        // fallback.
        return value == null ? fallback : Boolean.parseBoolean(value.trim());
    }

    private static int readInt(Properties p, String key, int fallback, int low, int high) {
        // A missing key parses the fallback's own text, so the fallback is clamped too;
        // unparseable text returns the fallback. A stored curve of "7" becomes 2.
        try { return Math.clamp(Integer.parseInt(p.getProperty(key, String.valueOf(fallback)).trim()), low, high); }
        catch (NumberFormatException ignored) { return fallback; }
    }

    private static float readFloat(Properties p, String key, float fallback, float low, float high) {
        // A stored deadzone of "0.5" becomes 0.35, the top of its range.
        try { return Math.clamp(Float.parseFloat(p.getProperty(key, String.valueOf(fallback)).trim()), low, high); }
        catch (NumberFormatException ignored) { return fallback; }
    }

    /**
     * Locale.ROOT keeps a dot as the separator, which Float.parseFloat reads back; 0.1234 saves as
     * "0.123".
     */
    private static String format(float value) { return String.format(Locale.ROOT, "%.3f", value); }
}
