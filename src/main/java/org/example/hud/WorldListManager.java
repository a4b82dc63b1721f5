package org.example.hud;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.example.terrain.LevelRegistry;
import org.example.terrain.Preset;
import org.example.terrain.World;
import org.example.terrain.WorldPreset2;

/**
 * The creative mode's worlds: each entry is a name and a generator recipe (a preset shape with its
 * settings and seed, or a game level). A new world is set up as a draft (createNew, select a shape,
 * seed, name and settings) and joins the list when it is opened; listed worlds can be selected,
 * copied, renamed and deleted (with their saved edits).
 */
final class WorldListManager {

    /** One world: its name, its recipe and the mark the list shows. */
    static final class Entry {
        String name;
        Preset recipe;
        /** A game level instead of a preset shape (null for shapes). */
        LevelRegistry level;
        long levelSeed;
        boolean marked;

        Entry(String name, Preset recipe) {
            this.name = name;
            this.recipe = recipe;
        }

        Entry copy(String newName) {
            Entry copy = new Entry(newName, recipe.copy());
            copy.level = level;
            copy.levelSeed = levelSeed;
            copy.marked = marked;
            return copy;
        }

        /** Generates this world. */
        World generate() {
            return level != null ? new World(levelSeed, level.preset(), level.variant()) : new World(recipe.copy());
        }
    }

    private final WorldSession session;
    final List<Entry> entries = new ArrayList<>();
    /** The selected listed world (-1 none). */
    int selected = -1;
    /** The new world being set up, null while none is. */
    private Entry draft;

    WorldListManager(WorldSession session) {
        this.session = session;
    }

    /** Forgets every listed world (their saved edits stay on disk). */
    void clear() {
        entries.clear();
        selected = -1;
        draft = null;
    }

    /** Starts setting up a new world: the first shape, a fresh seed. */
    void createNew() {
        draft = new Entry("World " + (entries.size() + 1), new Preset(WorldPreset2.values()[0], System.nanoTime()));
    }

    /** While a new world is set up: its shape (one past the last shape is the game-level slot); else a listed world. */
    void select(int index) {
        if (draft == null) {
            selected = index >= 0 && index < entries.size() ? index : -1;
            return;
        }
        WorldPreset2[] shapes = WorldPreset2.values();
        if (index >= 0 && index < shapes.length) {
            draft.recipe = new Preset(shapes[index], draft.recipe.seed);
            draft.level = null;
        }
    }

    void setSeed(long seed) {
        if (draft == null) return;
        draft.recipe.seed = seed;
        draft.levelSeed = seed;
    }

    void setName(String name) {
        if (draft != null) draft.name = name;
    }

    void setSetting(WorldPreset2.PresetSetting setting, float value) {
        if (draft != null) draft.recipe.setValue(setting, value);
    }

    void setFlag(boolean marked) {
        if (draft != null) draft.marked = marked;
    }

    /** A game level as the new world's recipe. */
    void add(LevelRegistry level) {
        if (draft == null) createNew();
        draft.level = level;
    }

    /** A new world is set up (the creative test's preview step waits for it) or a world is being generated. */
    boolean isBusy() {
        return draft != null || session.loading;
    }

    /** Opens the new world (it joins the list) or the selected one. */
    void open() {
        if (draft != null) {
            entries.add(draft);
            selected = entries.size() - 1;
            draft = null;
        }
        if (selected >= 0) session.open(entries.get(selected));
    }

    void deleteSelected() {
        if (selected < 0) return;
        Entry gone = entries.remove(selected);
        try {
            Files.deleteIfExists(MapFiles.directory().resolve(MapFiles.fileName(gone.name)));
        } catch (IOException e) {
            System.err.println("creative: cannot delete " + gone.name + ": " + e);
        }
        selected = Math.min(selected, entries.size() - 1);
    }

    /** Copies the selected world below it and selects the copy. */
    void duplicateSelected() {
        if (selected < 0) return;
        Entry copy = entries.get(selected).copy(entries.get(selected).name + " 2");
        entries.add(selected + 1, copy);
        selected++;
    }

    void renameSelected(String name) {
        if (selected < 0 || name.isBlank()) return;
        Entry entry = entries.get(selected);
        Path from = MapFiles.directory().resolve(MapFiles.fileName(entry.name));
        Path to = MapFiles.directory().resolve(MapFiles.fileName(name));
        try {
            if (Files.exists(from)) Files.move(from, to);
        } catch (IOException e) {
            System.err.println("creative: cannot rename " + entry.name + ": " + e);
            return;
        }
        entry.name = name;
    }

    int count() {
        return entries.size();
    }

    boolean hasName(String name) {
        for (Entry entry : entries) if (entry.name.equals(name)) return true;
        return false;
    }
}
