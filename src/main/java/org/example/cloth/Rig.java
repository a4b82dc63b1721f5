/*
 * Parses a line-oriented rig text into bones, boxes and markers, looks them up by name, and writes
 * them back out in a canonical form. parse strips comments, splits each line into tokens and
 * passes them to RigBuilder. The builder resolves bone names to indices as it goes, so every
 * reference must point to a bone declared earlier. A sym line is fed to the builder twice: once as
 * written and once through mirrorLine. build passes the accumulated lists to the private
 * constructor, which copies them into arrays and fills the name maps the lookup methods read;
 * serialize walks those arrays in order.
 */
package org.example.cloth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * A parsed rig: the skeleton plus box and marker data.
 *
 * <p>The format is line oriented ({@code #} at line start or after whitespace starts a comment). Directives:
 * <pre>
 * rig &lt;name&gt;
 * bone &lt;name&gt; &lt;parent|-&gt; &lt;x&gt; &lt;y&gt; &lt;z&gt; [rot=rx,ry,rz]       # rot = Euler degrees, default 0
 * sym  &lt;bone|box|marker directive&gt;      # also emits the mirrored directive:
 *                                          # 'bone upper_arm_r ... 4 ...' also declares
 *                                          # 'bone upper_arm_l ... -4 ...'
 * box  &lt;bone&gt; &lt;x&gt; &lt;y&gt; &lt;z&gt; &lt;sx&gt; &lt;sy&gt; &lt;sz&gt; [rot=rx,ry,rz] [tex=t1[/t2[/t3[/t4]]]]
 *      [rgb=rrggbb] [shade=f] [glow=f] [tag=t] [variant=name] [fp=0] [name=custom]
 * marker &lt;name&gt; &lt;bone&gt; &lt;x&gt; &lt;y&gt; &lt;z&gt; [rot=rx,ry,rz]
 * </pre>
 * Bones must be declared before they are referenced.</p>
 */
public final class Rig {

    /** One skeleton joint; {@code position} is the offset from the parent bone, {@code euler} Euler degrees. */
    public static final class Bone {
        public final String name;
        public final int index;
        /**
         * Index of the parent in Rig#bones, or -1 for a root; because parents must already be
         * declared, it is always smaller than index.
         */
        public final int parentIndex;
        public final Vector3fc position;
        public final Vector3fc euler;
        public final Quaternionfc rotation;

        Bone(String name, int index, int parentIndex, Vector3f position, Vector3f euler) {
            this.name = name;
            this.index = index;
            this.parentIndex = parentIndex;
            this.position = position;
            this.euler = euler;
            // Derived once from the Euler degrees, so later reads never reconvert.
            this.rotation = toQuaternion(euler);
        }
    }

    /** One box, attached by bone and positioned relative to it. */
    public static final class Box {
        public final String name;
        public final int index;
        public final int boneIndex;
        public final Vector3fc offset;
        public final Vector3fc size;
        /**
         * Euler degrees as parsed from rot=; rotationQuat holds the derived quaternion.
         */
        public final Vector3fc rotation;
        public final Quaternionfc rotationQuat;
        /** Four tile names from {@code tex=}, missing ones repeat the first; null without {@code tex=}. */
        public final String[] textures;
        /**
         * Packed 0xRRGGBB parsed from the hex rgb= value, 0xFFFFFF when absent.
         */
        public final int color;
        public final float shade;
        public final float glow;
        public final String tag;
        public final String variant;
        /** False when declared with {@code fp=0}. */
        public final boolean fingerprinted;
        /** The name came from {@code name=} and does not have to be unique. */
        public final boolean named;
        /** Index into {@link Rig#variants}, -1 when unconditional. */
        public final int variantIndex;

        Box(String name, boolean named, int index, int boneIndex, Vector3f offset, Vector3f size, Vector3f rotation, String[] textures,
            int color, float shade, float glow, String tag, String variant, int variantIndex, boolean fingerprinted) {
            this.named = named;
            this.name = name;
            this.index = index;
            this.boneIndex = boneIndex;
            this.offset = offset;
            this.size = size;
            this.rotation = rotation;
            this.rotationQuat = toQuaternion(rotation);
            // Copies the array so later writes to the builder's array do not reach the box.
            this.textures = textures == null ? null : textures.clone();
            this.color = color;
            this.variantIndex = variantIndex;
            this.shade = shade;
            this.glow = glow;
            this.tag = tag;
            this.variant = variant;
            this.fingerprinted = fingerprinted;
        }
    }

    /** A named point on a bone. */
    public static final class Marker {
        public final String name;
        public final int index;
        public final int boneIndex;
        public final Vector3fc position;
        public final Vector3fc rotation;
        public final Quaternionfc rotationQuat;

        Marker(String name, int index, int boneIndex, Vector3f position, Vector3f rotation) {
            this.name = name;
            this.index = index;
            this.boneIndex = boneIndex;
            this.position = position;
            this.rotation = rotation;
            this.rotationQuat = toQuaternion(rotation);
        }
    }

    public final String name;
    /**
     * Each array keeps declaration order, so an element's index field equals its position.
     */
    public final Bone[] bones;
    public final Box[] boxes;
    public final Marker[] markers;
    /**
     * Variant names in order of first appearance among the boxes; Box#variantIndex points here.
     */
    public final String[] variants;

    /**
     * Filled once in the constructor and read by the lookup methods.
     */
    private final Map<String, Integer> boneIndices = new HashMap<>();
    private final Map<String, Integer> markerIndices = new HashMap<>();
    private final Map<String, Integer> boxIndices = new HashMap<>();

    private Rig(String name, List<Bone> bones, List<Box> boxes, List<Marker> markers, List<String> variants) {
        this.name = name;
        this.bones = bones.toArray(new Bone[0]);
        this.boxes = boxes.toArray(new Box[0]);
        this.markers = markers.toArray(new Marker[0]);
        this.variants = variants.toArray(new String[0]);
        for (Bone bone : this.bones) {
            // Bone names are unique because the builder rejects duplicates, so put never
            // overwrites.
            boneIndices.put(bone.name, bone.index);
        }
        for (Marker marker : this.markers) {
            // Marker names are unique for the same reason.
            markerIndices.put(marker.name, marker.index);
        }
        // Box names may repeat; the first occurrence wins the lookup.
        for (Box box : this.boxes) {
            boxIndices.putIfAbsent(box.name, box.index);
        }
    }

    public int boneIndex(String boneName) {
        // Returns -1 for an unknown name instead of throwing.
        return boneIndices.getOrDefault(boneName, -1);
    }

    public int requireBoneIndex(String boneName) {
        // Same lookup, but an unknown name throws an IllegalArgumentException naming the rig.
        return requireFound(boneIndex(boneName), "bone", boneName);
    }

    public int markerIndex(String markerName) {
        return markerIndices.getOrDefault(markerName, -1);
    }

    public int requireMarkerIndex(String markerName) {
        return requireFound(markerIndex(markerName), "marker", markerName);
    }

    public int boxIndex(String boxName) {
        return boxIndices.getOrDefault(boxName, -1);
    }

    public int variantIndex(String variantName) {
        // Linear scan, returning -1 when the name is absent; variant lists are short.
        return Arrays.asList(variants).indexOf(variantName);
    }

    private int requireFound(int index, String kind, String key) {
        if (index < 0) {
            throw new IllegalArgumentException("rig " + name + " has no " + kind + " '" + key + "'");
        }
        return index;
    }

    static Quaternionf toQuaternion(Vector3f euler) {
        // Converts each Euler angle from degrees to radians and builds the quaternion in JOML's
        // XYZ order; a zero vector gives the identity.
        return new Quaternionf().rotationXYZ((float) Math.toRadians(euler.x), (float) Math.toRadians(euler.y), (float) Math.toRadians(euler.z));
    }

    // === Parsing ===

    /**
     * @throws IllegalArgumentException on unknown keywords, missing references or malformed values,
     *         naming the offending line
     */
    public static Rig parse(String text) {
        RigBuilder builder = new RigBuilder();
        // Accepts both \n and \r\n line endings.
        String[] lines = text.split("\r?\n");
        for (int lineNumber = 0; lineNumber < lines.length; lineNumber++) {
            String line = lines[lineNumber];
            // Keeps '#' that sits inside a token: in "tex=a#b # note", only the '#' after the
            // space starts the comment.
            int hash = findCommentStart(line);
            if (hash >= 0) {
                line = line.substring(0, hash);
            }
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            try {
                // The line is trimmed and non-empty here, so tokens[0] is always the keyword.
                String[] tokens = line.split("\\s+");
                if (tokens[0].equals("sym")) {
                    // Drops the sym keyword. The directive as written is added before its mirror,
                    // so a mirrored bone can reference an unsuffixed parent such as torso, which
                    // must already exist.
                    String[] directive = Arrays.copyOfRange(tokens, 1, tokens.length);
                    builder.addDirective(directive);
                    builder.addDirective(mirrorLine(directive));
                } else {
                    builder.addDirective(tokens);
                }
            } catch (RuntimeException ex) {
                // Wraps any failure, including number-format and index errors from missing tokens,
                // with the 1-based line number and the original line text.
                throw new IllegalArgumentException("rig line " + (lineNumber + 1) + " '" + lines[lineNumber].trim() + "': " + ex.getMessage(), ex);
            }
        }
        return builder.build();
    }

    /** The first '#' that starts a comment: line start or preceded by whitespace, so inside tokens it is data. */
    static int findCommentStart(String line) {
        for (int i = 0; i < line.length(); i++) {
            // A '#' counts only at index 0 or right after whitespace.
            if (line.charAt(i) == '#' && (i == 0 || Character.isWhitespace(line.charAt(i - 1)))) {
                return i;
            }
        }
        return -1;
    }

    /** The mirrored counterpart of a name: the suffixes '_l' and '_r' swap. */
    static String flipSide(String name) {
        // Example: "hand_l" becomes "hand_r". A name without either suffix, like "torso", is
        // returned unchanged, so mirrored children keep the same parent.
        if (name.endsWith("_l")) {
            return name.substring(0, name.length() - 2) + "_r";
        }
        if (name.endsWith("_r")) {
            return name.substring(0, name.length() - 2) + "_l";
        }
        return name;
    }

    private static String negateComponent(String value) {
        // Example: "4" becomes "-4" and "-4" becomes "4". "0" becomes "-0", which parses to
        // negative zero and formats back as "0".
        return value.startsWith("-") ? value.substring(1) : "-" + value;
    }

    /**
     * Mirrors a declaration across the model's x axis: side-flipped names, negated x components and
     * y/z rotation components (the mirror conjugates the rotation with the axis flip).
     */
    private static String[] mirrorLine(String[] tokens) {
        // Works on a copy, because the unmirrored tokens were already handed to the builder.
        String[] mirrored = tokens.clone();
        switch (tokens[0]) {
            case "bone" -> {
                mirrored[1] = flipSide(tokens[1]);
                mirrored[2] = flipSide(tokens[2]);
                // Token 3 is the bone's x offset; the parent name in token 2 is side-flipped as
                // well.
                mirrored[3] = negateComponent(tokens[3]);
            }
            case "box" -> {
                mirrored[1] = flipSide(tokens[1]);
                // For a box, only the bone name and the x offset change; the size tokens stay as
                // written.
                mirrored[2] = negateComponent(tokens[2]);
            }
            case "marker" -> {
                mirrored[1] = flipSide(tokens[1]);
                mirrored[2] = flipSide(tokens[2]);
                mirrored[3] = negateComponent(tokens[3]);
            }
            default -> throw new IllegalArgumentException("cannot mirror '" + tokens[0] + "'");
        }
        // Scans the options. rot= keeps its x component and negates y and z, name= is
        // side-flipped, and other options such as tex= are copied unchanged.
        for (int i = 1; i < mirrored.length; i++) {
            if (mirrored[i].startsWith("rot=")) {
                String[] components = mirrored[i].substring(4).split(",");
                mirrored[i] = "rot=" + components[0] + "," + negateComponent(components[1]) + "," + negateComponent(components[2]);
            } else if (mirrored[i].startsWith("name=")) {
                mirrored[i] = "name=" + flipSide(mirrored[i].substring(5));
            }
        }
        return mirrored;
    }

    private static final class RigBuilder {
        /**
         * Used when the text has no rig line; each later rig line overwrites it.
         */
        String rigName = "rig";
        final List<Bone> bones = new ArrayList<>();
        final List<Box> boxes = new ArrayList<>();
        final List<Marker> markers = new ArrayList<>();
        final List<String> variants = new ArrayList<>();
        /**
         * Name-to-index map used while parsing to resolve references to bones declared earlier.
         */
        final Map<String, Integer> boneIndices = new HashMap<>();
        /**
         * Used only to reject duplicate marker names; markers are never referenced by other lines.
         */
        final Set<String> markerNames = new HashSet<>();

        void addDirective(String[] tokens) {
            switch (tokens[0]) {
                case "rig" -> rigName = tokens[1];
                case "bone" -> {
                    if (boneIndices.containsKey(tokens[1])) {
                        throw new IllegalArgumentException("duplicate bone " + tokens[1]);
                    }
                    // "-" marks a root bone. Any other parent must already be in boneIndices,
                    // which keeps every parent index below its child's.
                    int parentIndex = tokens[2].equals("-") ? -1 : boneIndexOf(tokens[2]);
                    // Options start after the name, parent and three coordinates, at token 6.
                    Map<String, String> options = readKeyValues(tokens, 6);
                    Bone bone = new Bone(tokens[1], bones.size(), parentIndex, readVector(tokens, 3), readRotation(options));
                    bones.add(bone);
                    boneIndices.put(bone.name, bone.index);
                }
                case "box" -> {
                    int boneIndex = boneIndexOf(tokens[1]);
                    // Box options start after the bone, three offset values and three size values,
                    // at token 8.
                    Map<String, String> options = readKeyValues(tokens, 8);
                    String texSpec = options.get("tex");
                    String[] tileNames = null;
                    if (texSpec != null) {
                        String[] faces = texSpec.split("/");
                        tileNames = new String[4];
                        for (int i = 0; i < 4; i++) {
                            // Fills four slots, repeating the first name for any missing ones:
                            // tex=a/b gives [a, b, a, a].
                            tileNames[i] = i < faces.length ? faces[i] : faces[0];
                        }
                    }
                    String variant = options.get("variant");
                    int variantIndex = -1;
                    if (variant != null) {
                        // Variants get indices in order of first use. For example, hood gets 0,
                        // cape gets 1, and a later hood reuses 0.
                        variantIndex = variants.indexOf(variant);
                        if (variantIndex < 0) {
                            variantIndex = variants.size();
                            variants.add(variant);
                        }
                    }
                    String custom = options.get("name");
                    // The default name uses the global box count, so the third box overall,
                    // declared on torso, is named "torso.2".
                    String boxName = custom == null ? tokens[1] + "." + boxes.size() : custom;
                    boxes.add(new Box(boxName, custom != null, boxes.size(), boneIndex, readVector(tokens, 2), readVector(tokens, 5),
                            readRotation(options), tileNames, Integer.parseInt(options.getOrDefault("rgb", "ffffff"), 16),
                            readFloat(options, "shade", 1f), readFloat(options, "glow", 0f), options.get("tag"), variant, variantIndex,
                            !"0".equals(options.get("fp"))));
                }
                case "marker" -> {
                    // Set.add returns false for a name already present, which makes it a
                    // duplicate.
                    if (!markerNames.add(tokens[1])) {
                        throw new IllegalArgumentException("duplicate marker " + tokens[1]);
                    }
                    Map<String, String> options = readKeyValues(tokens, 6);
                    markers.add(new Marker(tokens[1], markers.size(), boneIndexOf(tokens[2]), readVector(tokens, 3), readRotation(options)));
                }
                default -> throw new IllegalArgumentException("unknown keyword " + tokens[0]);
            }
        }

        int boneIndexOf(String boneName) {
            Integer index = boneIndices.get(boneName);
            if (index == null) {
                throw new IllegalArgumentException("unknown bone " + boneName);
            }
            return index;
        }

        static Vector3f readVector(String[] tokens, int start) {
            // Reads three consecutive tokens; a short line throws, and parse adds line context to
            // the error.
            return new Vector3f(Float.parseFloat(tokens[start]), Float.parseFloat(tokens[start + 1]), Float.parseFloat(tokens[start + 2]));
        }

        static Map<String, String> readKeyValues(String[] tokens, int start) {
            Map<String, String> map = new HashMap<>();
            for (int i = start; i < tokens.length; i++) {
                int equals = tokens[i].indexOf('=');
                // Rejects a token without '=' and one with an empty key such as "=3"; a repeated
                // key keeps its last value.
                if (equals <= 0) {
                    throw new IllegalArgumentException("expected key=value, got " + tokens[i]);
                }
                map.put(tokens[i].substring(0, equals), tokens[i].substring(equals + 1));
            }
            return map;
        }

        static Vector3f readRotation(Map<String, String> options) {
            String rotation = options.get("rot");
            if (rotation == null) {
                // A missing rot= gives a zero vector, which toQuaternion turns into the identity.
                return new Vector3f();
            }
            String[] components = rotation.split(",");
            return new Vector3f(Float.parseFloat(components[0]), Float.parseFloat(components[1]), Float.parseFloat(components[2]));
        }

        static float readFloat(Map<String, String> options, String key, float fallback) {
            String value = options.get(key);
            return value == null ? fallback : Float.parseFloat(value);
        }

        Rig build() {
            // A rig needs at least one bone; it may have no boxes or markers.
            if (bones.isEmpty()) {
                throw new IllegalArgumentException("rig without bones");
            }
            return new Rig(rigName, bones, boxes, markers, variants);
        }
    }

    // === Round trip ===

    /**
     * Serializes the rig in a canonical textual form ({@code %.5f} values, non-default options
     * only) that {@link #parse} reads back.
     */
    public String serialize() {
        // Emits the rig name first so a reparse restores it.
        StringBuilder text = new StringBuilder("rig ").append(name).append('\n');
        for (Bone bone : bones) {
            // Bones are written in array order, and parents precede children, so each parent line
            // comes before its first use.
            text.append("bone ").append(bone.name).append(' ').append(bone.parentIndex < 0 ? "-" : bones[bone.parentIndex].name);
            writeTranslation(text, bone.position);
            writeRotation(text, bone.euler);
            text.append('\n');
        }
        for (Box box : boxes) {
            // Boxes follow all bones, so their bone references resolve on reparse. Default names
            // are omitted because reparsing the same order regenerates them.
            text.append("box ").append(bones[box.boneIndex].name);
            writeTranslation(text, box.offset);
            writeTranslation(text, box.size);
            writeRotation(text, box.rotation);
            if (box.textures != null) {
                text.append(" tex=").append(String.join("/", box.textures));
            }
            if (box.color != 0xFFFFFF) {
                // Zero-padded six-digit lowercase hex, which parse reads back with radix 16.
                text.append(" rgb=").append(String.format(Locale.ROOT, "%06x", box.color));
            }
            if (box.shade != 1f) {
                text.append(" shade=").append(formatFloat(box.shade));
            }
            if (box.glow != 0f) {
                text.append(" glow=").append(formatFloat(box.glow));
            }
            if (box.tag != null) {
                text.append(" tag=").append(box.tag);
            }
            if (box.variant != null) {
                text.append(" variant=").append(box.variant);
            }
            if (!box.fingerprinted) {
                text.append(" fp=0");
            }
            if (box.named) {
                // Only names from name= are written; generated names would otherwise become custom
                // on reparse.
                text.append(" name=").append(box.name);
            }
            text.append('\n');
        }
        for (Marker marker : markers) {
            text.append("marker ").append(marker.name).append(' ').append(bones[marker.boneIndex].name);
            writeTranslation(text, marker.position);
            writeRotation(text, marker.rotation);
            text.append('\n');
        }
        return text.toString();
    }

    private static void writeTranslation(StringBuilder text, Vector3fc vector) {
        text.append(' ').append(formatFloat(vector.x())).append(' ').append(formatFloat(vector.y())).append(' ').append(formatFloat(vector.z()));
    }

    private static void writeRotation(StringBuilder text, Vector3fc value) {
        // Omits rot= when all components are zero, matching the parse default.
        if (value.x() != 0f || value.y() != 0f || value.z() != 0f) {
            text.append(" rot=").append(formatFloat(value.x())).append(',').append(formatFloat(value.y())).append(',').append(formatFloat(value.z()));
        }
    }

    private static String formatFloat(float value) {
        if (value == 0f) {
            // Returning early also prevents the format below from printing "-0".
            return "0"; // also covers negative zero
        }
        // Rounds to five decimals and trims trailing zeros: 1.5f gives "1.50000" then "1.5"; 2f
        // gives "2.00000", then "2.", then "2" below.
        String text = String.format(Locale.ROOT, "%.5f", value).replaceAll("0+$", "");
        return text.endsWith(".") ? text.substring(0, text.length() - 1) : text;
    }
}
