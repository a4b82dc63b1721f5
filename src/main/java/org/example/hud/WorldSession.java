package org.example.hud;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.example.render.Canvas;
import org.example.terrain.World;

/**
 * The creative mode's open world: the list of creative worlds, the block edits made in the open
 * one (kept as a map file that is saved every half minute and on close, and read back to reopen
 * it), the block inventory and the flying build mode (paused).
 */
final class WorldSession {
    /** -Dcragnarok.sessionTest=FRAME: a connected client without a player of its own opens the list's selected world on that frame. */
    static final int SKILL_TEST_FRAME = Integer.getInteger("cragnarok.sessionTest", -1);
    private static final float AUTOSAVE_SECONDS = 30f;

    /** The open world's block edits: written at once inside a batch, otherwise queued for the next frame. */
    final class Voxels {
        /** The edits as a map file (name, preset, blocks). */
        MapFiles map = new MapFiles();
        /** Edits queued outside a batch: {x, y, z, block}. */
        final List<int[]> pending = new ArrayList<>();
        final Batch batch = new Batch();

        void setBlock(int x, int y, int z, byte block) {
            map.voxels.put(MapFiles.packKey(x, y, z), block);
            if (batch.open) write(x, y, z, block);
            else pending.add(new int[]{x, y, z, block});
            dirty = true;
        }

        private void write(int x, int y, int z, byte block) {
            game.world.setBlock(x, y, z, block);
            game.world.markDirty(x, z);
        }

        /** How many of the map's edits the world does not show (0 once they are all in place). */
        int count() {
            int differ = 0;
            for (var edit : map.voxels.entrySet()) {
                long key = edit.getKey();
                if (game.world.voxelAt(MapFiles.keyX(key), MapFiles.keyY(key), MapFiles.keyZ(key)) != (edit.getValue() & 0xFF)) differ++;
            }
            return differ;
        }

        /** A run of edits written at once (a built structure). */
        final class Batch {
            boolean open;

            void begin() {
                open = true;
            }

            void end() {
                open = false;
            }
        }
    }

    private final Game game;
    final WorldListManager worldList = new WorldListManager(this);
    final Voxels voxels = new Voxels();
    final CreativeInventory inventory;
    /** A creative world is open; the build mode flies (no walking); a world is being generated. */
    boolean active, paused, loading;
    /** The list entry of the open world (null when a saved map was reopened). */
    WorldListManager.Entry opened;
    private boolean dirty;
    private float saveTimer;

    WorldSession(Game game) {
        this.game = game;
        this.inventory = new CreativeInventory(game);
    }

    /** Generates a listed world and opens it for editing, with no edits yet. */
    void open(WorldListManager.Entry entry) {
        loading = true;
        try {
            game.actions.buildWorld(entry::generate);
        } finally {
            loading = false;
        }
        opened = entry;
        voxels.map = new MapFiles();
        voxels.map.name = entry.name;
        voxels.map.author = game.settings.playerName;
        voxels.map.preset = game.world.preset;
        voxels.map.id = entry.recipe.seed;
        voxels.pending.clear();
        active = true;
        dirty = false;
        saveTimer = AUTOSAVE_SECONDS;
        // An opened world is played (the menus close), so its hotbar and inventory are drawn.
        game.resumePlay();
    }

    /** Reopens a saved world: the world of its preset (its id is the seed) with its edits written in. */
    void open(MapFiles saved) {
        loading = true;
        try {
            game.actions.buildWorld(() -> new World(saved.id, saved.preset, 0));
        } finally {
            loading = false;
        }
        prepare(saved);
        saved.applyTo(game.world);
        opened = null;
        active = true;
        dirty = false;
        saveTimer = AUTOSAVE_SECONDS;
        // An opened world is played (the menus close), so its hotbar and inventory are drawn.
        game.resumePlay();
    }

    /** Takes a map as the open world's edits. */
    void prepare(MapFiles map) {
        voxels.map = map;
        voxels.pending.clear();
    }

    /** Opens the list's selected world (a connected client's session test). */
    void begin() {
        if (worldList.selected >= 0) worldList.open();
    }

    /** Saves the open world's edits to its map file. */
    void flush() {
        try {
            if (voxels.map.preset == null) voxels.map.preset = game.world.preset;
            voxels.map.save();
            dirty = false;
        } catch (IOException e) {
            System.err.println("creative: cannot save " + voxels.map.name + ": " + e);
        }
    }

    /** Saves and closes the open world; it stays open (active) when its edits cannot be saved. */
    void stop() {
        if (dirty) flush();
        if (dirty) return;
        release();
    }

    /** Closes the open world without saving. */
    void release() {
        active = paused = false;
        opened = null;
        voxels.pending.clear();
        if (inventory.open) inventory.toggle();
    }

    /** Drops the queued edits and the held stack; the inventory closes. */
    void reset() {
        voxels.pending.clear();
        inventory.heldStack = null;
        if (inventory.open) inventory.toggle();
        game.player.velocity.zero();
    }

    /** The hotbar's selected stack is what the player places. */
    void syncInventory() {
        inventory.selectStack(inventory.hotbar[inventory.selectedSlot]);
    }

    /** Saves an edited world every half minute. */
    void tickTimers() {
        if (!active || !dirty) return;
        saveTimer -= game.frameDelta;
        if (saveTimer <= 0f) {
            saveTimer = AUTOSAVE_SECONDS;
            flush();
        }
    }

    /** Writes the edits queued since the last frame. */
    void flushQueue() {
        if (voxels.pending.isEmpty()) return;
        for (int[] edit : voxels.pending) voxels.write(edit[0], edit[1], edit[2], (byte) edit[3]);
        voxels.pending.clear();
    }

    void update(float dt) {
        if (active) inventory.tick(dt);
        // E opens the inventory in play; open, it reads E and Esc itself (CreativeInventory.handleSearchInput).
        if (active && !inventory.open && game.state == Game.GameState.PLAYING && !game.chat.isOpen()
                && game.input.isPressed(69)) inventory.toggle();
    }

    /** The hotbar of the open world. */
    void render(Canvas surface, float dt) {
        if (active) inventory.render(surface, game.hud.scale);
    }

    /** The inventory screen while it is open. */
    void renderOverlay(Canvas surface, float time) {
        if (active && inventory.open) inventory.renderScreen(surface, game.menu.menuUi);
    }

    /** The build mode's camera: the player's eye as {x, y, z, yaw, pitch}; null when not building. */
    float[] takeBuffer() {
        if (!active || !paused) return null;
        var eye = game.player.getEyePosition(new org.joml.Vector3f());
        return new float[]{eye.x, eye.y, eye.z, game.player.yaw, game.player.pitch};
    }
}
