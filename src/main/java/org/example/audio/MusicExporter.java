package org.example.audio;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.example.assets.ImageLoader;
import org.example.audio.MusicRenderer.Track;

/** Writes the built-in music into an asset folder: one {@code music/<name>.flac} per stem and stinger. */
public final class MusicExporter {

    private MusicExporter() { }

    /** Renders every track and writes it as 16-bit stereo FLAC. */
    public static void export(Path folder) throws IOException {
        Path dir = folder.resolve("music");
        Files.createDirectories(dir);
        float[][][] tracks = MusicRenderer.renderAll();
        for (Track t : Track.values()) {
            float[][] st = tracks[t.ordinal()];
            Files.write(dir.resolve(t.slug() + ".flac"), FlacCodec.encode(st[0], st[1]));
        }
    }

    /** Counts the music files a pack lacks or holds in another form than the built-in ones, says which, and sums up. */
    public static int check(ImageLoader.Pack pack) {
        float[][][] tracks = MusicRenderer.renderAll();
        int problems = 0;
        for (Track t : Track.values()) {
            float[][] st = tracks[t.ordinal()];
            problems += SoundExporter.compare(pack, "music/" + t.slug() + ".flac", FlacCodec.encode(st[0], st[1]));
        }
        System.out.printf("%d music tracks: %s%n", tracks.length, problems == 0 ? "all present and identical" : problems + " problem(s)");
        return problems;
    }

    /** The names of the tracks with their length in bars (stingers without), for the asset README. */
    public static String musicNames() {
        return Arrays.stream(Track.values()).map(t -> "`" + t.slug() + "`" + (t.hasBars() ? " (" + t.bars + ")" : ""))
                .collect(Collectors.joining(", "));
    }
}
