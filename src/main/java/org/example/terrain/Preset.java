/*
 * Pairs a preset kind and a seed with one float per setting, held by setting ordinal and
 * initialised from the kind's defaults. Setters snap each value, and the biome, theme and weather
 * are all derived from the stored BIOME value. write and read give a binary form: the kind's
 * ordinal, the seed, a count, then (ordinal, float) pairs. read rejects unknown kinds and
 * non-finite values, skips unknown setting ids, and leaves absent settings at their defaults.
 */
package org.example.terrain;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

/**
 * A {@link WorldPreset2} together with the seed and every tuning value.
 */
public final class Preset {

    public final WorldPreset2 preset;
    public long seed;
    /**
     * One slot per setting, indexed by ordinal.
     */
    private final float[] values = new float[WorldPreset2.PresetSetting.values().length];

    public Preset(WorldPreset2 preset, long seed) {
        this.preset = preset;
        this.seed = seed;
        for (WorldPreset2.PresetSetting setting : WorldPreset2.PresetSetting.values()) {
            values[setting.ordinal()] = preset.getDefault(setting);
        }
    }

    public float getValue(WorldPreset2.PresetSetting setting) {
        return values[setting.ordinal()];
    }

    public int getRounded(WorldPreset2.PresetSetting setting) {
        return Math.round(values[setting.ordinal()]);
    }

    public Preset setValue(WorldPreset2.PresetSetting setting, float value) {
        // The value is stored snapped, so getValue can return something other than what was passed
        // in.
        values[setting.ordinal()] = setting.snap(value);
        return this;
    }

    public Preset copy() {
        Preset copy = new Preset(preset, seed);
        // A raw array copy that does not snap again, so the copy compares equal to the original.
        System.arraycopy(values, 0, copy.values, 0, values.length);
        return copy;
    }

    public void reset() {
        for (WorldPreset2.PresetSetting setting : WorldPreset2.PresetSetting.values()) {
            values[setting.ordinal()] = preset.getDefault(setting);
        }
    }

    public WorldPreset2.PresetBiome biome() {
        // BIOME is held as a float and mapped to a biome by fromIndex.
        return WorldPreset2.PresetBiome.fromIndex(getValue(WorldPreset2.PresetSetting.BIOME));
    }

    /** Floating worlds use the hell theme for ash and the sky theme otherwise; others take the biome's. */
    public WorldPreset theme() {
        WorldPreset2.PresetBiome biome = biome();
        if (preset.isFloatingWorld()) {
            return biome == WorldPreset2.PresetBiome.ASH ? WorldPreset.HELL : WorldPreset.SKY;
        }
        return biome.theme;
    }

    /** Weather follows from the biome rather than from a setting. */
    public WorldPreset.AmbientParticle weather() {
        WorldPreset2.PresetBiome biome = biome();
        return biome == WorldPreset2.PresetBiome.SNOW ? WorldPreset.AmbientParticle.SNOW
                : biome == WorldPreset2.PresetBiome.DESERT ? WorldPreset.AmbientParticle.DUST
                : biome == WorldPreset2.PresetBiome.ASH ? WorldPreset.AmbientParticle.EMBERS
                : WorldPreset.AmbientParticle.NONE;
    }

    /** Builds the world this preset describes. */
    public World createWorld() {
        return new World(this);
    }

    /** Writes the preset, the seed and every setting value. */
    public void write(DataOutput out) throws IOException {
        out.writeByte(preset.ordinal());
        out.writeLong(seed);
        WorldPreset2.PresetSetting[] settings = WorldPreset2.PresetSetting.values();
        out.writeByte(settings.length);
        for (WorldPreset2.PresetSetting setting : settings) {
            out.writeByte(setting.ordinal());
            out.writeFloat(values[setting.ordinal()]);
        }
    }

    public static Preset read(DataInput in) throws IOException {
        int presetId = in.readUnsignedByte();
        // Unknown preset ids fail the read.
        if (presetId >= WorldPreset2.values().length) throw new IOException("preset " + presetId);
        Preset preset = new Preset(WorldPreset2.values()[presetId], in.readLong());
        int valueCount = in.readUnsignedByte();
        for (int i = 0; i < valueCount; i++) {
            int id = in.readUnsignedByte();
            float value = in.readFloat();
            if (!Float.isFinite(value)) throw new IOException("preset value");
            // Setting ids past the known range are read and dropped; settings missing from the
            // stream keep their defaults.
            if (id < WorldPreset2.PresetSetting.values().length) {
                // Goes through setValue, so values read from the stream are snapped.
                preset.setValue(WorldPreset2.PresetSetting.values()[id], value);
            }
        }
        return preset;
    }

    @Override
    public boolean equals(Object other) {
        // Values are compared element by element, which matches the Arrays.hashCode used in
        // hashCode.
        return other instanceof Preset p && p.preset == preset && p.seed == seed
                && Arrays.equals(p.values, values);
    }

    @Override
    public int hashCode() {
        return preset.hashCode() * 31 + Long.hashCode(seed) * 7 + Arrays.hashCode(values);
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder(preset.name()).append(" seed ").append(seed);
        // Lists only the settings the kind reports through getSettings, not every slot.
        for (WorldPreset2.PresetSetting setting : preset.getSettings()) {
            out.append(' ').append(setting.name().toLowerCase(Locale.ROOT))
                    .append('=').append(formatValue(getValue(setting)));
        }
        return out.toString();
    }

    private static String formatValue(float value) {
        // Whole values print without decimals, so 3.0 becomes 3 and 0.5 becomes 0.50.
        return value == Math.rint(value) ? String.valueOf((int) value)
                : String.format(Locale.ROOT, "%.2f", value);
    }
}
