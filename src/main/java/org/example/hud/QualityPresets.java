/*
 * Maps a quality level to a fixed set of graphics values in GameSettings and pushes those settings
 * to the renderer and world systems. findPreset reports which preset matches the current values,
 * or CUSTOM. applyPreset writes a row, clampSettings snaps values to supported steps, and
 * applySettings applies them.
 */
package org.example.hud;

import org.example.render.GraphicsSettings;
import org.example.render.SparkField;

final class QualityPresets {
    static final int LOWEST = 0;
    static final int LOW = 1;
    static final int MEDIUM = 2;
    static final int HIGH = 3;
    static final int CUSTOM = 4;

    // shadows, render scale %, msaa, density, lights, capes, voxel light
    private static final int[][] PRESETS = {
            {0, 75, 0, 0, 8, 0, 0},
            {1, 90, 2, 1, 16, 1, 1},
            {2, 100, 4, 2, 32, 1, 1},
            {2, 100, 8, 2, 32, 1, 1}
    };

    /**
     * Used as the allowed MSAA sample counts in clampSettings.
     */
    static final int[] SHADOW_STEPS = {0, 2, 4, 8};
    static final int[] LIGHT_STEPS = {0, 8, 16, 32};
    static final int[] RESOLUTIONS = {100, 200, 400};
    static final float[] INTENSITIES = {0.35f, 0.65f, 1f};

    private QualityPresets() {}

    /**
     * Returns the first row whose seven values all match; any difference yields CUSTOM.
     */
    static int findPreset(GameSettings settings) {
        for (int index = 0; index < PRESETS.length; index++) {
            int[] preset = PRESETS[index];
            // Render scale is compared as a rounded percentage, so 0.9f matches 90 despite float
            // error.
            if (settings.shadows == preset[0]
                    && Math.round(settings.renderScale * 100) == preset[1]
                    && settings.msaa == preset[2]
                    && settings.density == preset[3]
                    && settings.lights == preset[4]
                    && settings.capes == (preset[5] == 1)
                    && settings.voxelLight == (preset[6] == 1)) return index;
        }
        return CUSTOM;
    }

    static void applyPreset(GameSettings settings, int index) {
        // The index must be LOWEST through HIGH; CUSTOM has no row.
        int[] preset = PRESETS[index];
        settings.shadows = preset[0];
        settings.renderScale = preset[1] / 100f;
        settings.msaa = preset[2];
        settings.density = preset[3];
        settings.lights = preset[4];
        settings.capes = preset[5] == 1;
        settings.voxelLight = preset[6] == 1;
    }

    static void clampSettings(GameSettings settings) {
        settings.msaa = nearestValue(SHADOW_STEPS, settings.msaa);
        settings.lights = nearestValue(LIGHT_STEPS, settings.lights);
        // The render scale is kept in [0.5, 1] and snapped to 0.05 steps, so 0.87 becomes 0.85.
        settings.renderScale = Math.round(Math.clamp(settings.renderScale, 0.5f, 1f) * 20) / 20f;
    }

    static int nearestValue(int[] values, int target) {
        int best = values[0];
        // Strict less-than keeps the earlier value on a tie, so 3 in {0, 2, 4, 8} gives 2.
        for (int value : values) if (Math.abs(value - target) < Math.abs(best - target)) best = value;
        return best;
    }

    static int indexOfValue(int[] values, int target) {
        for (int i = 0; i < values.length; i++) if (values[i] == target) return i;
        // An unknown value falls back to index 0 rather than signalling absence.
        return 0;
    }

    static void applySettings(Game game) {
        GameSettings settings = game.settings;
        GraphicsSettings.applyShadows(settings.shadows);
        if (game.renderTarget != null) game.renderTarget.setQuality(settings.msaa, settings.renderScale);
        SparkField.budget = settings.lights;
        // Density indexes RESOLUTIONS and INTENSITIES, so it must be 0, 1 or 2.
        ChunkUtil.resolution = RESOLUTIONS[settings.density];
        ParticleSystem.density = INTENSITIES[settings.density];
        game.capeRenderer().enabled = settings.capes;
        // The system property set to "false" turns voxel lighting off whatever the setting says.
        game.worldSim.voxelLight = settings.voxelLight
                && !"false".equals(System.getProperty("cragnarok.voxelLight"));
    }
}
