package org.example.hud;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import org.example.terrain.World;
import org.example.terrain.WorldPreset;

/**
 * A player-made map: the block edits made on a preset's world and the placed pieces (bones), kept
 * as a plain text file in the maps folder beside the settings. One line per entry:
 * {@code name=}, {@code author=}, {@code version=}, {@code id=}, {@code revision=}, {@code source=} (a preset's
 * base map), {@code preset=}, {@code v <x> <y> <z> <id>} for a block and
 * {@code b <kind> <x> <y> <z> <pitch> <yaw> <roll> <size>} for a piece.
 */
final class MapFiles {
    /** A placed piece: its kind, where it stands, how it is turned and its size. */
    record Bone(int kind, float x, float y, float z, float pitch, float yaw, float roll, float size) {
        int getKind() { return kind; }
        float getX() { return x; }
        float getY() { return y; }
        float getZ() { return z; }
        float getPitch() { return pitch; }
        float getYaw() { return yaw; }
        float getRoll() { return roll; }
        float getSize() { return size; }
    }

    static final String EXTENSION = ".map";
    static final int VERSION = 1;

    String name = "";
    String author = "";
    int version = VERSION;
    /** The map's id on the share server (0 for a local one) and how often it was saved there. */
    long id;
    int revision;
    /** For a preset map: the name of the map it builds on; null for a map of its own. */
    String sourceMap;
    /** The preset the edits apply to; null for none. */
    WorldPreset preset;
    /** Block edits by packed cell (packKey) to block id; edits is the same map. */
    final Map<Long, Byte> voxels = new LinkedHashMap<>(), edits = voxels;
    /** The placed pieces; extra is the same list. */
    final List<Bone> bones = new ArrayList<>(), extra = bones;

    /** A cell's key in voxels: 21 bits per axis. */
    static long packKey(int x, int y, int z) {
        return ((long) (x & 0x1FFFFF) << 42) | ((long) (y & 0x1FFFFF) << 21) | (z & 0x1FFFFF);
    }

    static int keyX(long key) { return (int) (key >>> 42 & 0x1FFFFF); }
    static int keyY(long key) { return (int) (key >>> 21 & 0x1FFFFF); }
    static int keyZ(long key) { return (int) (key & 0x1FFFFF); }

    /** The folder the maps are kept in. */
    static Path directory() {
        return GameSettings.settingsHome().resolve("maps");
    }

    /** The file name of a map's name: letters, digits, '-' and '_' kept, anything else as '_'. */
    static String fileName(String mapName) {
        String base = mapName.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "_");
        return (base.isEmpty() ? "map" : base) + EXTENSION;
    }

    static String fileNameFor(String mapName) {
        return fileName(mapName);
    }

    /** The map files in the maps folder, by name; empty when the folder is missing. */
    static List<Path> listFiles() {
        Path dir = directory();
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(p -> p.getFileName().toString().endsWith(EXTENSION)).sorted().toList();
        } catch (IOException e) {
            return List.of();
        }
    }

    static List<Path> listMaps() {
        return listFiles();
    }

    static MapFiles load(Path file) throws IOException {
        MapFiles map = new MapFiles();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.startsWith("name=")) map.name = line.substring(5);
            else if (line.startsWith("author=")) map.author = line.substring(7);
            else if (line.startsWith("version=")) map.version = Integer.parseInt(line.substring(8).trim());
            else if (line.startsWith("id=")) map.id = Long.parseLong(line.substring(3).trim());
            else if (line.startsWith("revision=")) map.revision = Integer.parseInt(line.substring(9).trim());
            else if (line.startsWith("source=")) map.sourceMap = line.substring(7);
            else if (line.startsWith("preset=")) map.preset = WorldPreset.valueOf(line.substring(7).trim());
            else if (line.startsWith("v ")) {
                String[] p = line.split(" ");
                map.voxels.put(packKey(Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3])), Byte.parseByte(p[4]));
            } else if (line.startsWith("b ")) {
                String[] p = line.split(" ");
                map.bones.add(new Bone(Integer.parseInt(p[1]), Float.parseFloat(p[2]), Float.parseFloat(p[3]), Float.parseFloat(p[4]),
                        Float.parseFloat(p[5]), Float.parseFloat(p[6]), Float.parseFloat(p[7]), Float.parseFloat(p[8])));
            }
        }
        return map;
    }

    /** Writes the map to its file in the maps folder and returns the file. */
    Path save() throws IOException {
        Files.createDirectories(directory());
        List<String> lines = new ArrayList<>();
        lines.add("name=" + name);
        lines.add("author=" + author);
        lines.add("version=" + version);
        lines.add("id=" + id);
        lines.add("revision=" + revision);
        if (sourceMap != null) lines.add("source=" + sourceMap);
        if (preset != null) lines.add("preset=" + preset.name());
        for (Map.Entry<Long, Byte> e : voxels.entrySet()) {
            long k = e.getKey();
            lines.add("v " + keyX(k) + " " + keyY(k) + " " + keyZ(k) + " " + e.getValue());
        }
        for (Bone b : bones) {
            lines.add(String.format(Locale.ROOT, "b %d %s %s %s %s %s %s %s", b.kind(), b.x(), b.y(), b.z(), b.pitch(), b.yaw(), b.roll(), b.size()));
        }
        Path file = directory().resolve(fileName(name));
        Files.write(file, lines, StandardCharsets.UTF_8);
        return file;
    }

    /** Writes the map's block edits into a world. */
    void applyTo(World world) {
        for (Map.Entry<Long, Byte> e : voxels.entrySet()) {
            long k = e.getKey();
            world.setBlock(keyX(k), keyY(k), keyZ(k), e.getValue());
        }
    }

    /** Plays the map on a world: its block edits are written into it (the pieces travel with the map). */
    void bindTo(World world) {
        applyTo(world);
    }

    @Override
    public String toString() {
        return name + " (" + voxels.size() + " blocks, " + bones.size() + " pieces)";
    }

    // A map file's text as it is shared on the lobby server (ShareDialog, MatchState)
    static String readMapFile(Path file) throws IOException {
        return Files.readString(file, StandardCharsets.UTF_8);
    }

    /** Writes a map fetched from the share server into the maps folder under its name, with the server's id. */
    static Path saveShared(int id, String text) throws IOException {
        String mapName = "shared-" + id;
        for (String line : text.split("\\R")) if (line.startsWith("name=") && !line.substring(5).isBlank()) { mapName = line.substring(5); break; }
        Files.createDirectories(directory());
        Path file = directory().resolve(fileName(mapName));
        Files.writeString(file, text.replaceFirst("(?m)^id=.*$", "id=" + id), StandardCharsets.UTF_8);
        return file;
    }
}
