/*
 * Writes the built-in assets out as a pack folder and checks a pack against the same generators.
 * export encodes two variant sets of every texture as 256 px PNGs in parallel, then writes one OBJ
 * per ObjectType, has SoundExporter and MusicExporter write their files, and adds pack.properties,
 * the i18n bundles and a README built by readme(). check opens a folder pack, or the configured
 * default when given null, and compares each texture and model with freshly generated data. It
 * then adds the problem counts that SoundExporter and MusicExporter report. Both methods index
 * textures the same way, so a change to that mapping has to be made in both.
 */
package org.example.assets;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;

import org.example.Localization;
import org.example.audio.Effects;
import org.example.audio.MusicExporter;
import org.example.audio.SoundExporter;
import org.example.render.MaterialMath;
import org.example.render.Names;
import org.example.render.Palette;
import org.example.render.VoxelWorld;
import org.example.terrain.ObjectType;

/**
 * Writes the game's default look and sound out as a texture pack, and checks a pack against it
 * ({@link #check}).
 */
public final class AssetExporter {
    /**
     * Only static members: the class is never instantiated.
     */
    private AssetExporter() {
    }

    /** The pack description, written as {@code pack.properties}. */
    static final String PACK_PROPERTIES = """
        # Texture pack description, see README.md
        name=Cragnarok
        description=The built-in look and sound: painted textures, low-poly props, synthesised effects
        author=Example Studio
        format=1
        """;

    /**
     * Writes all textures as PNG, the {@link ObjectType prop models} as OBJ, the sounds and music, the
     * localized game texts as properties, plus {@code pack.properties} and a README.
     *
     * @param folder target folder
     * @throws IOException on I/O errors
     */
    public static void export(Path folder) throws IOException {
        // Read first so the closing message reports the time for the whole export, sound and music
        // included.
        long startNanos = System.nanoTime();
        // Both directories are created before any write, because the parallel PNG writes below
        // need textures/ to exist already; createDirectories does nothing if they are there.
        Files.createDirectories(folder.resolve("textures"));
        Files.createDirectories(folder.resolve("models/props"));
        // Indexed as [variant][texture]. Every index from 0 to TEXTURE_COUNT - 1 exists in both
        // variant rows, since export and check read both.
        int[][][] textures = Names.textures();
        int textureCount = Names.TEXTURE_COUNT;
        // Every texture file is independent, so they are encoded and written in parallel.
        try {
            // One flat index covers both variants. With TEXTURE_COUNT = 10, index 13 gives variant
            // row 13 / 10 = 1, texture 13 % 10 = 3, and the flag 13 >= 10 is true, so it is
            // written under the second variant's file name.
            IntStream.range(0, textureCount * 2).parallel().forEach(index -> {
                try {
                    writePng(textures[index / textureCount][index % textureCount], 256,
                        folder.resolve(Palette.fileName(index % textureCount, index >= textureCount)));
                } catch (IOException e) {
                    // forEach's lambda cannot throw a checked IOException, so it is wrapped here
                    // and unwrapped below.
                    throw new UncheckedIOException(e);
                }
            });
        } catch (UncheckedIOException e) {
            // Rethrows the original IOException so callers see the declared exception type. Other
            // parallel writes may already have finished, so the folder can be left half written.
            throw e.getCause();
        }
        // Written one after another, each under the path MaterialMath.modelPath gives relative to
        // the target folder. check reads from that same path.
        for (ObjectType type : ObjectType.values()) {
            Files.writeString(folder.resolve(MaterialMath.modelPath(type)),
                VoxelWorld.toObj(type.name().toLowerCase(Locale.ROOT), MaterialMath.modelData(type)));
        }
        // Delegates the sound effects, which are written into the same folder.
        SoundExporter.export(folder);
        MusicExporter.export(folder);
        // pack.properties gets the fixed text above. check only tests that the file exists.
        Files.writeString(folder.resolve("pack.properties"), PACK_PROPERTIES);
        Files.createDirectories(folder.resolve("i18n"));
        // Copies one bundle per supported language into i18n/, which was created just before.
        for (String lang : Localization.SUPPORTED_LANGS) {
            String file = "i18n/" + lang + ".properties";
            // Copies the bundle, but never onto the assets folder's own copy of the same file.
            byte[] builtin = ImageLoader.readBytes(file, bytes -> bytes);
            // Both sides are absolute and normalised, so two spellings of the same path compare
            // equal. When resolvePackPath returns null there is no assets folder, equals is false
            // and the file is written.
            if (builtin != null && !folder.resolve(file).toAbsolutePath().normalize()
                .equals(resolvePackPath(file))) {
                // The write is skipped when exporting into the assets folder itself, so the file
                // is never overwritten with a copy of itself.
                Files.write(folder.resolve(file), builtin);
            }
        }
        Files.writeString(folder.resolve("README.md"), readme());
        // The sound count is the number of SoundEvent values, not a count of files SoundExporter
        // actually wrote. Nanoseconds divided by 1_000_000 give milliseconds.
        System.out.printf("Exported the default pack (%d textures, %d prop models, %d sounds) to %s in %d ms%n",
            textureCount, ObjectType.values().length, Effects.SoundEvent.values().length,
            folder.toAbsolutePath(), (System.nanoTime() - startNanos) / 1_000_000);
    }

    /** Where {@code file} sits inside the asset folder, {@code null} if there is none. */
    private static Path resolvePackPath(String file) {
        // null when there is no assets folder. The caller then compares against null, and the
        // comparison is false.
        Path folder = ImageLoader.assetsFolder();
        // Normalised the same way as the target path in export, so the two can be compared with
        // equals.
        return folder == null ? null : folder.resolve(file).toAbsolutePath().normalize();
    }

    /** Writes a palette image as a PNG. */
    private static void writePng(int[] pixels, int size, Path file) throws IOException {
        // TYPE_INT_ARGB keeps the alpha channel of the packed ARGB ints. pixels must hold at least
        // size * size values, read row by row with a stride of size.
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, size, size, pixels, 0, size);
        // ImageIO.write returns false when no writer exists for the format rather than throwing,
        // so that case is turned into an IOException here.
        if (!ImageIO.write(image, "png", file.toFile())) {
            throw new IOException("no PNG writer");
        }
    }

    /**
     * Checks a pack folder (or the pack configuration when {@code folder} is {@code null}) against the
     * built-in look: presence, resolution and pixels.
     *
     * @return the number of missing or deviating files (0 = complete and matching)
     * @throws IOException on I/O errors
     */
    public static int check(Path folder) throws IOException {
        // A null folder checks whatever pack the configuration points to, instead of an explicit
        // folder.
        ImageLoader.Pack pack = folder != null ? ImageLoader.open(folder) : ImageLoader.openDefault();
        System.out.println("Checking " + pack.name());
        int problems = 0;
        int[][][] textures = Names.textures();
        int textureCount = Names.TEXTURE_COUNT;
        // Same flat index as in export: indices from TEXTURE_COUNT upward are the second variant,
        // compared against row 1.
        for (int index = 0; index < textureCount * 2; index++) {
            String name = Palette.fileName(index % textureCount, index >= textureCount);
            // load returns null for a file that is absent or that Palette::decode cannot read,
            // which gives the first outcome below.
            Palette.Image image = ImageLoader.load(pack, name, Palette::decode);
            // The cases are tried in order, so each file counts at most one problem. The pixel
            // comparison only runs on a 256x256 image, the size export writes. For example, a
            // 128x128 replacement is reported as "128x128 px" and its pixels are never compared.
            String problem = image == null ? "missing or unreadable"
                : image.width() != 256 || image.height() != 256
                    ? image.width() + "x" + image.height() + " px"
                    : !Arrays.equals(
                        image.pixels(), textures[index / textureCount][index % textureCount])
                    ? "differs from the generator"
                    : null;
            if (problem != null) {
                problems++;
                System.out.println("  " + name + ": " + problem);
            }
        }
        for (ObjectType type : ObjectType.values()) {
            // Models are compared as decoded float arrays with exact equality, so even a tiny
            // rounding difference counts as a deviation.
            float[] data = ImageLoader.load(pack, MaterialMath.modelPath(type), VoxelWorld::decodeFloats);
            String problem = data == null ? "missing or unreadable"
                : !Arrays.equals(data, MaterialMath.modelData(type)) ? "differs from the generator"
                : null;
            if (problem != null) {
                problems++;
                System.out.println("  " + MaterialMath.modelPath(type) + ": " + problem);
            }
        }
        // Only the presence of pack.properties is tested, not its content.
        if (pack.entry("pack.properties") == null) {
            problems++;
            System.out.println("  pack.properties: missing");
        }
        // Printed before the sound and music checks, so this summary covers only textures, models
        // and pack.properties.
        System.out.printf("%d textures, %d prop models: %s%n", textureCount, ObjectType.values().length,
            problems == 0 ? "all present and identical" : problems + " problem(s)");
        // SoundExporter.check and MusicExporter.check return their own problem counts, and these
        // add to the total.
        problems += SoundExporter.check(pack);
        problems += MusicExporter.check(pack);
        // The sum of all problems, each missing or deviating file counted once. 0 means everything
        // checked is present and matches.
        return problems;
    }

    /** The pack folder's README, listing the texture, model, sound and music names. */
    static String readme() {
        // Each name is wrapped in backticks for Markdown code formatting and joined with ", ".
        String textureList = Arrays.stream(Names.TEXTURE_NAMES).map(n -> "`" + n + "`")
            .collect(Collectors.joining(", "));
        // Lowercased with Locale.ROOT, like the object names export passes to VoxelWorld.toObj.
        String decorationList = Arrays.stream(ObjectType.values()).map(t -> "`" + t.name().toLowerCase(Locale.ROOT) + "`")
            .collect(Collectors.joining(", "));
        // The text block has five %s placeholders, filled in order: texture names, decoration
        // names, held sound names, all sound names and music names. Every literal percent sign
        // must be doubled, as in %%APPDATA%%, or formatted() throws. Adding a placeholder needs a
        // matching argument in the same position. The \\ in the text block becomes a single
        // backslash in the output.
        return """
            # Cragnarok assets

            This folder is the game's default look and sound: every texture, decoration model, sound effect and piece of music it uses.
            Texture packs use the same layout, so this folder is also the template for your own pack. (It is written by
            the game itself: `Cragnarok --export-assets <folder>` makes a fresh copy.)

            ## Where the game looks

            For every file the game tries, in this order:

            1. the texture pack picked in **Settings > Texture pack** (a `.zip` or a folder),
            2. this `assets` folder next to the game,
            3. the copy of this folder built into the game,
            4. and when none of them has a usable file, it paints the texture, builds the model or synthesises the sound itself.

            A pack only needs the files it changes. A file that is missing, too big or broken falls through to the
            next step (the console says why), so a bad pack never breaks the game.

            ## Layout

            | Path | What it is |
            |---|---|
            | `pack.properties` | `name` (shown in the settings), `description`, `author`, `format=1` |
            | `textures/<name>.png` | the colour of one texture |
            | `textures/<name>_surface.png` | its surface map: bumps, metal and gloss |
            | `models/props/<type>.obj` | one decoration model: trees, rocks, barrels... |
            | `i18n/de.properties`, `i18n/en.properties` | every text of the game in German and English (UTF-8); a pack only needs the lines it changes |
            | `sounds/<name>.wav` | one sound effect |
            | `sounds/sounds.properties` | how each sound plays: volume, loop points, channel, range, how often it may repeat... |
            | `music/<name>.flac` | one layer (stem) of the music, or a stinger (a `.wav` works too) |
            | `models/<entity>.model` | coming soon: the box models of players, enemies and weapons |

            ## Textures

            - Square PNG files (colour or greyscale), up to 4096 px per side; powers of two (64, 128, 256, 512) work best.
              The default ones are 128 px.
            - In the game all textures share one size: the largest one in use, at most 512 px. Smaller textures are scaled
              up (smoothly; pixel art of 32 px or less stays crisp), bigger ones are scaled down. So one 256 px texture
              also scales up all the others, which then look a tiny bit softer: keep 128 px to leave them exactly as
              they are.
            - Textures tile: the right edge continues at the left one, the bottom at the top.
            - Alpha of `<name>.png` is normally 255 (opaque). On `water` it is the opacity. On glowing materials (lava,
              crystal, glow strip, the cracks in hell rock, eyes, lenses, energy cells...) less alpha makes a texel glow:
              0 = fully lit. Keep the colour under transparent pixels (GIMP: export with *Save color values from
              transparent pixels*).
            - `<name>_surface.png`: red and green = the surface normal's x and y (128, 128 = flat), blue = metalness
              (0 = not metal), alpha = gloss (0 = matt). Replace a texture without its surface map and the default bumps
              stay; a flat, matt map is RGBA 128, 128, 0, 30.
            - Decoration models tint their texture with the model's own colours, so for them the texture mainly adds detail.
            - Names: %s.

            ## Decoration models

            Wavefront OBJ files that open in Blender and other 3D tools. The game reads these parts of them:

            - `v x y z r g b`: a corner in metres (the model stands on y = 0 around x = z = 0, at most 50 m out) and its
              colour (0..1). Without a colour the corner is white.
            - `vt s`: how much the corner moves with the wind, 0 = rigid, 1 = most (tree tops, grass tips, cloth).
              Faces without `vt` are rigid.
            - `vn x y z`: the normal. Without normals they are computed from the winding (counter-clockwise = front).
              Faces have one side: thin parts such as leaves need a second face the other way round.
            - `usemtl <texture>@<metres>,t<tint>,e<glow>`: the texture (`none` = plain colour) and the metres one repeat
              of it covers; then, both optional, how much the world's tint colours the part (0..1: petals, banner cloth,
              leaves) and how much it glows (0..1; above 0.5 it is plain glowing colour, like flames and lamps).
            - `f v/vt/vn ...`: the faces; polygons are split into triangles.
            - At most four times as many triangles as the default model of that type (count the `f` lines of the one in
              this folder): grass, flowers and trees are drawn thousands of times. A bigger model is skipped, and the
              console says so.
            - Models only change the look: collisions stay the same, and the models of grass, trees, braziers and banners
              keep their own wind, flame and cloth animation. Debris takes the model's average colour.
            - From Blender (*File > Export > Wavefront (.obj)*): tick *Geometry > Colors* for the vertex colours and untick
              *UV Coordinates*, because the game reads `vt` as wind sway (a UV map would make every corner sway; add sway
              values by hand afterwards, or leave them out for a rigid model). Keep *Normals*, the default axes (Y up,
              -Z forward) and the scale (1 unit = 1 m). Name the materials like the `usemtl` lines above, e.g.
              `bark@1,t0.5`; a part with another material name is drawn in its plain colour.
            - Names: %s.

            ## Sounds

            - WAV files, uncompressed: 16-bit (also 8, 24 or 32-bit, or 32-bit float), mono or stereo (the game mixes stereo
              down to mono, because it places each sound in the world itself), at most 60 s. 44.1 kHz is best; other rates
              are converted. The default ones are 16-bit mono 44.1 kHz. Compressed WAVs (ADPCM, MP3 inside) are not read.
            - Keep the level of the file you replace: the defaults peak between about -10 and -0.3 dBFS and are balanced against
              each other (big explosions loudest, footsteps and interface clicks quiet). If yours is too loud or quiet, set
              its `gain` in `sounds.properties` instead of re-exporting it.
            - Start the sound right away (no silence at the start) and let it end in silence: the game plays it as it is,
              with random pitch changes of a few percent on most effects so repeats do not sound the same.
            - Held sounds sustain while the action lasts: the game loops the part between the two times in `loop` (with
              a crossfade), then plays the rest of the file after the loop's end as the release (`tail`), or fades out
              (`fade`). A replaced held sound needs its own `loop` line if its length differs; a loop that does not fit
              the file is shortened to it. The held sounds: %s.
            - Some timings stay the game's own: a charge is ready, a strike lands and a meteor hits at fixed moments,
              whatever the sound does. Line a replaced sound up with the one it replaces.
            - `sounds.properties` has one block per sound (every setting is explained at its top). A pack's copy only
              needs the lines it changes, e.g. just `rifle.gain=0.8`. Values out of range are ignored (the console says so).
            - Names: %s.

            ## Music

            - The music is built from layers (stems) that the game fades in and out with the fight: strings and a
              humming choir under everything, the whistle and harp while exploring, war drums and the string ostinato
              in a wave, the choir, then horns and trumpets with the theme when it gets hard, braams and giant drums for
              Jötunn, and so on. They all play together in step, so every stem is a loop of whole bars at **120 BPM in
              4/4** (one bar = 2 s = 88200 samples at 44.1 kHz) and in **D minor**; the in-game stems share one 16-bar
              chord cycle (Dm Bb F C | Dm Bb Gm A | Bb C Dm Dm | Bb C A Asus4-A). A stem of another length still loops,
              but drifts against the others.
            - The `sting_*` files are one-shots over the music (a wave starts, the giant appears, victory...): the game
              starts them on a beat (the wave start's downbeat, after two beats of drums, lands on a bar line).
            - FLAC (16 or 24 bit, stereo or mono) or WAV (any usual PCM format), up to 5 minutes long; the game's own
              files are 16-bit stereo FLAC. If a pack has both, the FLAC wins. Loudness does not matter: the game levels
              every music file to its place in the mix when it loads it, and a music bus (compressor and limiter) glues
              the layers together. The music has its own volume slider.
            - Names (with their length in bars): %s.

            ## Making a pack

            1. Make a folder with the same layout that holds only the files you change, plus a `pack.properties` with a `name`.
            2. Zip it (the files may sit at the top of the zip or inside one folder).
            3. Drag the zip onto the game window. Or put it (or the folder) into `packs` next to Cragnarok.exe or into
               `%%APPDATA%%\\Cragnarok\\packs`, and pick it in **Settings > Texture pack**. It applies at once.
            4. Keep the game running while you work on the pack: when you switch back to the game window, it reloads
               the pack in use if any of its files changed (a folder pack, or a zip saved again).

            Limits: 16 MB per file, 256 MB per pack, 4096 px per image side, 60 s per sound. Packs only change how the game
            looks and sounds on your computer: they are not sent to other players and never change gameplay.

            `Cragnarok --check-assets <folder>` checks that a folder has every file and matches the built-in look.
            """.formatted(textureList, decorationList, SoundExporter.heldSoundNames(),
            SoundExporter.soundNames(), MusicExporter.musicNames());
    }
}
