package org.example.audio;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;
import java.util.stream.Collectors;

import org.example.assets.ImageLoader;
import org.example.audio.Effects.SoundEvent;

/** Writes the built-in sound effects into an asset folder: {@code sounds/<name>.wav} and {@code sounds/sounds.properties}. */
public final class SoundExporter {

    private SoundExporter() { }

    static String fileName(SoundEvent e) {
        return e.name().toLowerCase(Locale.ROOT);
    }

    /** Renders every effect and writes it as 16-bit mono 44.1 kHz WAV, with the settings file beside them. */
    public static void export(Path folder) throws IOException {
        Path dir = folder.resolve("sounds");
        Files.createDirectories(dir);
        float[][] fx = NoiseSource.prerender(true);
        for (SoundEvent e : SoundEvent.values()) {
            Files.write(dir.resolve(fileName(e) + ".wav"), WavCodec.encodeWav(fx[e.ordinal()]));
        }
        Files.writeString(dir.resolve("sounds.properties"), properties());
    }

    /** One block per sound: gain, range, voices, pitch jitter and, for held sounds, the loop and its release. */
    static String properties() {
        StringBuilder sb = new StringBuilder("""
                # How each sound plays. <name>.gain: volume factor (0..4). <name>.range: metres it is heard within.
                # <name>.voices: how many may play at once. <name>.pitchJitter: random pitch change per play (0..0.5).
                # <name>.loop: start,end in seconds of the part a held sound repeats; <name>.release: tail (play the
                # rest of the file after the loop) or fade.
                """);
        for (SoundEvent e : SoundEvent.values()) {
            int i = e.ordinal();
            String n = fileName(e);
            sb.append('\n').append(String.format(Locale.ROOT, "%s.gain=%.2f%n%s.range=%.0f%n%s.voices=%d%n%s.pitchJitter=%.3f%n",
                    n, SoundParams.volumeOf(i), n, Effects.range[i], n, Effects.caps[i], n, Effects.jitter[i]));
            NoiseSource.LoopInfo loop = NoiseSource.loopInfo(e);
            if (loop != null) {
                sb.append(String.format(Locale.ROOT, "%s.loop=%.3f,%.3f%n%s.release=%s%n", n, loop.start(), loop.end(), n,
                        loop.tail() ? "tail" : "fade"));
            }
        }
        return sb.toString();
    }

    /**
     * Counts the sound files a pack lacks or holds in another form than the built-in ones (the
     * settings file included), says which, and prints a summary.
     */
    public static int check(ImageLoader.Pack pack) {
        float[][] fx = NoiseSource.prerender(true);
        int problems = 0;
        for (SoundEvent e : SoundEvent.values()) {
            problems += compare(pack, "sounds/" + fileName(e) + ".wav", WavCodec.encodeWav(fx[e.ordinal()]));
        }
        problems += compare(pack, "sounds/sounds.properties", properties().getBytes(StandardCharsets.UTF_8));
        System.out.printf("%d sounds: %s%n", fx.length, problems == 0 ? "all present and identical" : problems + " problem(s)");
        return problems;
    }

    /** 0 when the pack holds exactly {@code expected} at {@code file}, else 1 with a line saying why. */
    static int compare(ImageLoader.Pack pack, String file, byte[] expected) {
        byte[] bytes = pack.entry(file);
        if (bytes != null && Arrays.equals(bytes, expected)) return 0;
        System.out.println("  " + file + (bytes == null ? ": missing" : ": differs from the built-in one"));
        return 1;
    }

    /** The names of every sound, for the asset README. */
    public static String soundNames() {
        return Arrays.stream(SoundEvent.values()).map(e -> "`" + fileName(e) + "`").collect(Collectors.joining(", "));
    }

    /** The names of the held (looping) sounds, for the asset README. */
    public static String heldSoundNames() {
        return Arrays.stream(SoundEvent.values()).filter(e -> NoiseSource.loopInfo(e) != null)
                .map(e -> "`" + fileName(e) + "`").collect(Collectors.joining(", "));
    }
}
