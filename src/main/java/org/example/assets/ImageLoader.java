package org.example.assets;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * Reads the game's files: the copy built into the game (class path), the {@code assets} folder
 * next to the game, and texture packs (folders with the same layout).
 */
public final class ImageLoader {
    private ImageLoader() {
    }

    /** Turns the bytes of a file into what the caller needs. */
    public interface Decoder<T> {
        T decode(byte[] bytes) throws Exception;
    }

    /** A texture pack: a folder whose files override the built-in ones. */
    public record Pack(String name, Path folder) {
        /** The bytes of {@code file} (e.g. {@code textures/stone.png}), {@code null} if the pack lacks it. */
        public byte[] entry(String file) {
            Path path = folder.resolve(file);
            try {
                return Files.isRegularFile(path) ? Files.readAllBytes(path) : null;
            } catch (IOException e) {
                System.err.println(name + ": " + file + " is unreadable: " + e.getMessage());
                return null;
            }
        }
    }

    /** The {@code assets} folder in the working directory, {@code null} if there is none. */
    public static Path assetsFolder() {
        Path folder = Path.of("assets");
        return Files.isDirectory(folder) ? folder : null;
    }

    /** A pack folder; its name comes from its {@code pack.properties} ({@code name=...}), else the folder's. */
    public static Pack open(Path folder) {
        Pack pack = new Pack(String.valueOf(folder.getFileName()), folder);
        byte[] properties = pack.entry("pack.properties");
        if (properties == null) return pack;
        Properties p = new Properties();
        try {
            p.load(new StringReader(new String(properties, StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new Pack(p.getProperty("name", pack.name()) + " (" + folder + ")", folder);
    }

    /** The configured pack: the {@code assets} folder next to the game. */
    public static Pack openDefault() {
        Path folder = assetsFolder();
        return open(folder != null ? folder : Path.of("assets"));
    }

    /** {@code file} from {@code pack}, decoded; {@code null} when missing or unreadable. */
    public static <T> T load(Pack pack, String file, Decoder<T> decoder) {
        return decode(file, pack.entry(file), decoder);
    }

    /** The built-in copy of {@code file}, decoded; {@code null} when missing or unreadable. */
    public static <T> T readBytes(String file, Decoder<T> decoder) {
        try (InputStream in = ImageLoader.class.getClassLoader().getResourceAsStream(file)) {
            return in == null ? null : decode(file, in.readAllBytes(), decoder);
        } catch (IOException e) {
            return null;
        }
    }

    /** The built-in image {@code file} as pixels; {@code null} when missing or unreadable. */
    public static int[] loadPixels(String file, Decoder<int[]> decoder) {
        return readBytes(file, decoder);
    }

    /** Every copy of {@code file}: the built-in ones first, then the assets folder's. */
    public static List<byte[]> readAll(String file) {
        List<byte[]> copies = new ArrayList<>();
        try {
            for (URL url : Collections.list(ImageLoader.class.getClassLoader().getResources(file))) {
                try (InputStream in = url.openStream()) {
                    copies.add(in.readAllBytes());
                }
            }
        } catch (IOException e) {
            System.err.println(file + " is unreadable: " + e.getMessage());
        }
        Path folder = assetsFolder();
        if (folder != null) {
            byte[] own = new Pack("assets", folder).entry(file);
            if (own != null) copies.add(own);
        }
        return copies;
    }

    private static <T> T decode(String file, byte[] bytes, Decoder<T> decoder) {
        if (bytes == null) return null;
        try {
            return decoder.decode(bytes);
        } catch (Exception e) {
            System.err.println(file + " is unreadable: " + e.getMessage());
            return null;
        }
    }
}
