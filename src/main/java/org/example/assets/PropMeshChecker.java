package org.example.assets;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.example.render.MaterialMath;
import org.example.render.Names;
import org.example.render.VoxelWorld;
import org.example.terrain.ObjectType;

/**
 * Checks decoration models (Wavefront OBJ, {@code models/props/<type>.obj}) against the rules the
 * pack README states: corners at most 50 m out, colours, sway and tint between 0 and 1, known
 * textures, faces that point at existing corners, and at most four times the default model's
 * triangles. A type without a file in the folder is checked in its built-in form.
 */
public final class PropMeshChecker {
    private PropMeshChecker() {
    }

    /** Corners may lie at most this far from the model's foot point, per axis. */
    static final float MAX_EXTENT = 50f;
    /** A replaced model may have this many times the default model's triangles. */
    static final int TRIANGLE_FACTOR = 4;

    /**
     * Checks every prop model of the pack folder {@code dir}, or only {@code file} (its type taken
     * from its name, e.g. {@code pine.obj}) when that is given.
     *
     * @return the number of problems found (0 = all models are fine)
     */
    public static int check(String dir, Path file) throws IOException {
        int problems = 0;
        int checked = 0;
        if (file != null) {
            String stem = file.getFileName().toString().replaceFirst("\\.obj$", "");
            ObjectType type = Arrays.stream(ObjectType.values())
                .filter(t -> t.name().toLowerCase(Locale.ROOT).equals(stem)).findFirst().orElse(null);
            if (type == null) {
                System.out.println("  " + file + ": no prop type is named " + stem);
                return 1;
            }
            problems += check(file.toString(), Files.readString(file, StandardCharsets.UTF_8), defaultTriangles(type));
            checked++;
        } else {
            ImageLoader.Pack pack = ImageLoader.open(Path.of(dir));
            for (ObjectType type : ObjectType.values()) {
                byte[] own = pack.entry(MaterialMath.modelPath(type));
                String name = own != null ? MaterialMath.modelPath(type) : MaterialMath.modelPath(type) + " (built in)";
                String obj = own != null ? new String(own, StandardCharsets.UTF_8) : defaultObj(type);
                problems += check(name, obj, defaultTriangles(type));
                checked++;
            }
        }
        System.out.println(checked + " prop meshes: " + (problems == 0 ? "all fine" : problems + " problem(s)"));
        return problems;
    }

    /** The built-in model of {@code type} as OBJ text, as --export-assets writes it. */
    static String defaultObj(ObjectType type) {
        return VoxelWorld.toObj(type.name().toLowerCase(Locale.ROOT), MaterialMath.modelData(type));
    }

    private static int defaultTriangles(ObjectType type) {
        return triangles(defaultObj(type));
    }

    /** Triangles after splitting every face: a face of n corners gives n - 2. */
    static int triangles(String obj) {
        int count = 0;
        for (String line : obj.split("\n")) {
            String[] p = line.trim().split("\\s+");
            if (p[0].equals("f")) count += Math.max(0, p.length - 3);
        }
        return count;
    }

    /** Checks one OBJ text, printing each problem; {@code budget} is the default model's triangle count. */
    static int check(String name, String obj, int budget) {
        int problems = 0;
        int corners = 0;
        int sways = 0;
        int normals = 0;
        int triangles = 0;
        List<String> textures = Arrays.asList(Names.TEXTURE_NAMES);
        String[] lines = obj.split("\n");
        for (int n = 0; n < lines.length; n++) {
            String[] p = lines[n].trim().split("\\s+");
            String problem = null;
            try {
                switch (p[0]) {
                    case "v" -> {
                        float[] v = numbers(p);
                        corners++;
                        if (v.length != 3 && v.length != 6) problem = "a corner needs x y z and may add r g b";
                        else if (Math.abs(v[0]) > MAX_EXTENT || Math.abs(v[1]) > MAX_EXTENT || Math.abs(v[2]) > MAX_EXTENT)
                            problem = "corner more than " + (int) MAX_EXTENT + " m out";
                        else if (v.length == 6 && !(inUnit(v[3]) && inUnit(v[4]) && inUnit(v[5])))
                            problem = "colour outside 0..1";
                    }
                    case "vt" -> {
                        float[] s = numbers(p);
                        sways++;
                        if (s.length < 1 || !inUnit(s[0])) problem = "sway outside 0..1";
                    }
                    case "vn" -> {
                        normals++;
                        if (numbers(p).length != 3) problem = "a normal needs x y z";
                    }
                    case "usemtl" -> problem = p.length < 2 ? "usemtl without a material" : material(p[1], textures);
                    case "f" -> {
                        if (p.length < 4) problem = "a face needs at least 3 corners";
                        for (int i = 1; i < p.length && problem == null; i++) {
                            problem = corner(p[i], corners, sways, normals);
                        }
                        triangles += Math.max(0, p.length - 3);
                    }
                    default -> {
                        // comments, objects, groups, smoothing and mtllib lines are not read
                    }
                }
            } catch (NumberFormatException e) {
                problem = "not a number: " + e.getMessage();
            }
            if (problem != null) {
                problems++;
                System.out.println("  " + name + ": line " + (n + 1) + ": " + problem);
            }
        }
        if (triangles == 0) {
            problems++;
            System.out.println("  " + name + ": no faces");
        } else if (triangles > TRIANGLE_FACTOR * budget) {
            problems++;
            System.out.println("  " + name + ": " + triangles + " triangles, at most " + TRIANGLE_FACTOR * budget);
        }
        return problems;
    }

    /** {@code <texture>@<metres>,t<tint>,e<glow>}: the problem with it, or null. */
    private static String material(String spec, List<String> textures) {
        String[] parts = spec.split(",");
        int at = parts[0].indexOf('@');
        if (at < 0) return "material " + spec + " lacks @<metres>";
        String texture = parts[0].substring(0, at);
        if (!texture.equals("none") && !textures.contains(texture)) return "unknown texture " + texture;
        if (!(Float.parseFloat(parts[0].substring(at + 1)) > 0)) return "metres must be above 0";
        for (int i = 1; i < parts.length; i++) {
            if (parts[i].isEmpty() || "te".indexOf(parts[i].charAt(0)) < 0) return "unknown material part " + parts[i];
            if (!inUnit(Float.parseFloat(parts[i].substring(1)))) return parts[i] + " outside 0..1";
        }
        return null;
    }

    /** {@code v}, {@code v/vt}, {@code v//vn} or {@code v/vt/vn}, 1-based or negative (counted back). */
    private static String corner(String ref, int corners, int sways, int normals) {
        String[] idx = ref.split("/", -1);
        int[] counts = {corners, sways, normals};
        if (idx.length > 3 || idx[0].isEmpty()) return "bad corner " + ref;
        for (int i = 0; i < idx.length; i++) {
            if (idx[i].isEmpty()) continue;
            int k = Integer.parseInt(idx[i]);
            if (k == 0 || Math.abs(k) > counts[i]) return "corner " + ref + " points past the " + counts[i] + " given";
        }
        return null;
    }

    private static float[] numbers(String[] p) {
        float[] values = new float[p.length - 1];
        for (int i = 1; i < p.length; i++) {
            values[i - 1] = Float.parseFloat(p[i]);
            if (!Float.isFinite(values[i - 1])) throw new NumberFormatException(p[i]);
        }
        return values;
    }

    private static boolean inUnit(float value) {
        return value >= 0 && value <= 1;
    }
}
