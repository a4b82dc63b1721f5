/*
 * Loads and saves four user options in a properties file under the settings home directory. load
 * starts from the field defaults, reads the file only if it exists, and then checks each value:
 * the frame limit must be one of FPS_LIMITS, bot fill is clamped to 0..12, and bot skill to a
 * valid BotSkill ordinal. save writes all four back. Read and write failures are printed to stderr
 * and never thrown.
 */
package org.example.hud;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;

/**
 * Extra settings stored in polish.properties: frame limiter, bot fill,
 * bot skill and quick PvP.
 */
final class PolishSettings {
    /**
     * The allowed frame limits; load resets any other stored number to 0.
     */
    static final int[] FPS_LIMITS = {0, 60, 120, 144, 240};
    int fpsLimit;
    int botFill;
    int botSkill = BotSkill.NORMAL.ordinal();

    boolean quickPvp = true;

    static Path settingsPath() {
        return GameSettings.settingsHome().resolve("polish.properties");
    }

    static PolishSettings load() {
        PolishSettings settings = new PolishSettings();
        Properties properties = new Properties();
        Path path = settingsPath();
        if (Files.exists(path)) {
            try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                properties.load(reader);
            } catch (IOException | IllegalArgumentException bad) {
                System.err.println("Could not read " + path + ": " + bad.getMessage());
            }
        }
        settings.fpsLimit = readIntProperty(properties, "video.fpsLimit", 0);
        if (Arrays.stream(FPS_LIMITS).noneMatch(v -> v == settings.fpsLimit)) {
            settings.fpsLimit = 0; // A hand-edited out-of-range value deserves a safe default
        }
        // A stored 20 becomes 12, and -3 becomes 0.
        settings.botFill = Math.clamp(readIntProperty(properties, "bots.fill", 0), 0, 12);
        settings.botSkill = Math.clamp(readIntProperty(properties, "bots.skill", BotSkill.NORMAL.ordinal()),
                0, BotSkill.values().length - 1);
        // Only an explicit "false" turns quick PvP off.
        settings.quickPvp = !"false".equals(properties.getProperty("quick.pvp", "true"));
        return settings;
    }

    void save() {
        Properties properties = new Properties();
        properties.setProperty("video.fpsLimit", String.valueOf(fpsLimit));
        properties.setProperty("bots.fill", String.valueOf(botFill));
        properties.setProperty("bots.skill", String.valueOf(botSkill));
        properties.setProperty("quick.pvp", String.valueOf(quickPvp));
        Path path = settingsPath();
        try {
            // This is needed on the first save when the settings home does not exist yet.
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                properties.store(writer, "Cragnarok: frame limiter, bots");
            }
        } catch (IOException bad) {
            System.err.println("Could not write " + path + ": " + bad.getMessage());
        }
    }

    private static int readIntProperty(Properties properties, String key, int fallback) {
        try {
            // A missing key parses the fallback's own text, so it yields the fallback; trim lets "
            // 120 " read as 120.
            return Integer.parseInt(properties.getProperty(key, String.valueOf(fallback)).trim());
        } catch (NumberFormatException bad) {
            return fallback; // Corrupt or foreign values fall back to the default
        }
    }
}
