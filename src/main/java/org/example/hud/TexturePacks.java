package org.example.hud;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.example.Localization;
import org.example.assets.ImageLoader;

/**
 * The texture packs the settings page offers: every folder in {@code texturepacks} (in the
 * settings folder, else beside the game) is a pack (ImageLoader.Pack, named by its
 * pack.properties). The choice is kept in the settings ({@code video.texturePack}, "" the
 * built-in look).
 */
final class TexturePacks {
    private final Game game;
    private final List<ImageLoader.Pack> packs = new ArrayList<>();

    TexturePacks(Game game) {
        this.game = game;
        reload();
    }

    /** Looks for packs again (the folders may have changed while the game ran). */
    void reload() {
        packs.clear();
        for (Path root : new Path[]{GameSettings.settingsHome().resolve("texturepacks"), Path.of("texturepacks")}) {
            if (!Files.isDirectory(root)) continue;
            try (DirectoryStream<Path> folders = Files.newDirectoryStream(root, Files::isDirectory)) {
                for (Path folder : folders) packs.add(ImageLoader.open(folder));
            } catch (IOException e) {
                System.err.println("Could not list " + root + ": " + e.getMessage());
            }
        }
    }

    List<ImageLoader.Pack> list() {
        return packs;
    }

    /** The chosen pack's place in {@link #list}; -1 for the built-in look or a pack no longer found. */
    int selectedIndex() {
        String chosen = game.settings.texturePack;
        for (int i = 0; i < packs.size(); i++) if (packs.get(i).folder().getFileName().toString().equals(chosen)) return i;
        return -1;
    }

    /** Chooses a pack (null the built-in look) and keeps the choice. */
    void select(ImageLoader.Pack pack) {
        game.settings.texturePack = pack == null ? "" : pack.folder().getFileName().toString();
        game.settings.save();
    }

    /** A notice for the menus' footer: the chosen pack is no longer there; "" otherwise. */
    String hint() {
        String chosen = game.settings.texturePack;
        return chosen.isEmpty() || selectedIndex() >= 0 ? "" : Localization.translate("pack.missing", chosen);
    }
}
