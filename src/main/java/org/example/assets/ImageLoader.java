package org.example.assets;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/** Reads the game's own files from the class path. */
public final class ImageLoader {

    private ImageLoader() {}

    /** Every copy of {@code path} on the class path, in class-path order; none gives an empty list. */
    public static List<byte[]> readAll(String path) {
        List<byte[]> copies = new ArrayList<>();
        try {
            Enumeration<URL> found = ImageLoader.class.getClassLoader().getResources(path);
            while (found.hasMoreElements()) {
                try (InputStream in = found.nextElement().openStream()) {
                    copies.add(in.readAllBytes());
                }
            }
        } catch (IOException e) {
            System.err.println("Could not read " + path + ": " + e.getMessage());
        }
        return copies;
    }
}
