/*
 * Runs a scripted creative-mode smoke test, one stage per call to tick(), once the configured
 * start frame is reached and a screenshot path is set. Most stages do one action on the world list
 * or the open session and then call waitFrames, which moves to the next stage and sets a frame
 * delay before it runs; a few stages set step themselves to loop or jump. The run clears earlier
 * "CR " files, previews a new map for each selected preset and for a fortress arena, then opens
 * each selected preset world and captures its terrain. On one of those worlds it detours into
 * steps 30 to 46 to build and photograph a block sample, check a save roundtrip and reopen the
 * save. It ends with delete, duplicate and rename checks on the list. Captures are made by
 * pointing game.screenshot.path at a tagged file name, and results are printed to standard output
 * with a "CREATIVE" prefix.
 */
package org.example.hud;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import org.example.terrain.LevelRegistry;
import org.example.terrain.World;
import org.example.terrain.WorldPreset;
import org.example.terrain.WorldPreset2;
import org.lwjgl.glfw.GLFW;

/**
 * Drives the {@code cragnarok.creativeTest} smoke-test sequence as a step
 * machine, screenshotting each stage.
 *
 * <p>Each capture is written next to the regular {@code screenshot} file with a
 * {@code -cr-<tag>} suffix.
 */
final class CreativeTestDriver {
    // cragnarok.creativeTest=<frame> starts the sequence once that frame count is reached;
    // cragnarok.creativeOnly=HILLS,FLAT,... limits which presets are exercised.
    static final int creativeTest = Integer.getInteger("cragnarok.creativeTest", -1);
    /**
     * Empty means every preset is selected; isPresetSelected matches whole comma-separated names,
     * but step 11 only tests whether the text contains "HILLS" anywhere.
     */
    private static final String creativeOnly = System.getProperty("cragnarok.creativeOnly", "");

    /**
     * Shared game state: session, world, player, input and launch options are all read through it.
     */
    private final Game game;
    /**
     * Current stage: 0 to 11 cover the preset passes, 20 to 23 the list checks, 30 to 46 the block
     * sample, and 1000 is the idle end state.
     */
    private int step;
    /**
     * Ticks still to skip before the current step runs; tick decrements it by one each frame.
     */
    private int waitFrames;
    /**
     * -1 means "before the first preset", so the first increment of the scanning loop lands on
     * index 0.
     */
    private int presetIndex = -1;
    /**
     * Counts polling ticks in steps 4 and 7, so each wait can be capped.
     */
    private float elapsedFrames;
    /**
     * Set by step 43 only when the saved file loads back; step 44 reopens it.
     */
    private MapFiles savedWorld;
    private int centerX;
    private int surfaceY;
    private int centerZ;
    /**
     * Set at the end of the block sample so that step 11 takes the detour only once.
     */
    private boolean hillsReady;

    CreativeTestDriver(Game game) {
        this.game = game;
    }

    private WorldSession getSession() {
        return game.gameSession.skills;
    }

    private WorldListManager getWorldList() {
        return game.gameSession.skills.worldList;
    }

    private void setCaptureTag(String tag) {
        if (game.launchOptions.screenshotPath() == null) {
            return;
        }
        // The regex strips a trailing ".png" before adding the tag, so "out/shot.png" with tag
        // "list" becomes "out/shot-cr-list.png"; a path without ".png" just gets the suffix
        // appended.
        game.screenshot.path = game.launchOptions.screenshotPath().replaceFirst("\\.png$", "") + "-cr-" + tag + ".png";
    }

    private boolean isPresetSelected(WorldPreset2 preset) {
        // Wrapping both sides in commas forces whole-name matches: with "FLAT,HILLS" the text
        // ",FLAT,HILLS," contains ",HILLS," but not ",ILLS,". Matching is case-sensitive.
        return creativeOnly.isEmpty() || ("," + creativeOnly + ",").contains("," + preset.name() + ",");
    }

    // Per-preset generator settings so the previews are easy to tell apart.
    private static void applyPreset(WorldListManager worldList, WorldPreset2 preset) {
        // Only the settings named here are changed; any preset without a case gets nothing
        // applied.
        switch (preset) {
            case FLAT -> {
                worldList.setSetting(WorldPreset2.PresetSetting.HEIGHT, 14f);
                worldList.setSetting(WorldPreset2.PresetSetting.WATER, 0f);
                // Biomes are passed as their enum ordinal, since setSetting takes a number.
                worldList.setSetting(WorldPreset2.PresetSetting.BIOME, WorldPreset2.PresetBiome.MEADOW.ordinal());
                worldList.setSetting(WorldPreset2.PresetSetting.TREES, 0.35f);
                worldList.setSetting(WorldPreset2.PresetSetting.TOP_LAYER, 2f);
            }
            case HILLS -> {
                worldList.setSetting(WorldPreset2.PresetSetting.HEIGHT, 30f);
                worldList.setSetting(WorldPreset2.PresetSetting.RIVERS, 3f);
                worldList.setSetting(WorldPreset2.PresetSetting.BIOME, WorldPreset2.PresetBiome.FOREST.ordinal());
            }
            case MOUNTAINS -> {
                worldList.setSetting(WorldPreset2.PresetSetting.HEIGHT, 64f);
                worldList.setSetting(WorldPreset2.PresetSetting.RIDGES, 0.9f);
                worldList.setSetting(WorldPreset2.PresetSetting.CLIFFS, 0.4f);
            }
            case ISLANDS -> {
                worldList.setSetting(WorldPreset2.PresetSetting.ISLANDS, 8f);
                worldList.setSetting(WorldPreset2.PresetSetting.HEIGHT, 30f);
                worldList.setSetting(WorldPreset2.PresetSetting.BIOME, WorldPreset2.PresetBiome.ALFHEIM.ordinal());
            }
            case CANYONS -> {
                worldList.setSetting(WorldPreset2.PresetSetting.HEIGHT, 44f);
                worldList.setSetting(WorldPreset2.PresetSetting.RIVERS, 2f);
                worldList.setSetting(WorldPreset2.PresetSetting.MESAS, 0.7f);
            }
            case FLOATING -> {
                worldList.setSetting(WorldPreset2.PresetSetting.FLOATS, 16f);
                worldList.setSetting(WorldPreset2.PresetSetting.FLOAT_SIZE, 44f);
                worldList.setSetting(WorldPreset2.PresetSetting.BIOME, WorldPreset2.PresetBiome.MEADOW.ordinal());
            }
            case VOID -> {
                worldList.setSetting(WorldPreset2.PresetSetting.SIZE, 64f);
                worldList.setSetting(WorldPreset2.PresetSetting.HEIGHT, 30f);
                worldList.setSetting(WorldPreset2.PresetSetting.TREES, 0.3f);
            }
            case WINTER -> {
                worldList.setSetting(WorldPreset2.PresetSetting.HEIGHT, 44f);
                worldList.setSetting(WorldPreset2.PresetSetting.CAVES, 0.6f);
                worldList.setSetting(WorldPreset2.PresetSetting.ROUGH, 0.7f);
            }
            case DESERT -> {
                worldList.setSetting(WorldPreset2.PresetSetting.MESAS, 0.75f);
                worldList.setSetting(WorldPreset2.PresetSetting.DUNES, 1.0f);
                worldList.setSetting(WorldPreset2.PresetSetting.WATER, 6f);
                worldList.setSetting(WorldPreset2.PresetSetting.SIZE, 320f);
            }
            case VOLCANO -> {
                worldList.setSetting(WorldPreset2.PresetSetting.HEIGHT, 70f);
                worldList.setSetting(WorldPreset2.PresetSetting.ORES, 0.8f);
            }
        }
    }

    /**
     * Called once per frame; runs at most one step per call, after any pending delay has counted
     * down.
     */
    void tick() {
        // No start frame, no screenshot path, or too early: nothing happens, so capture tags are
        // only set when there is a path to derive them from.
        if (creativeTest < 0 || game.launchOptions.screenshotPath() == null || game.frameCount < creativeTest) {
            return;
        }
        // A nonzero delay consumes this whole tick, so the step runs on the frame after the
        // counter reaches zero.
        if (waitFrames > 0) {
            waitFrames--;
            return;
        }
        switch (step) {
            case 0 -> {
                // Start from a clean slate: remove earlier test maps and saves.
                try (var files = Files.list(MapFiles.directory())) {
                    // Only names starting with "CR " are removed, which includes every map this
                    // run creates or renames.
                    for (Path file : files.toList()) {
                        if (file.getFileName().toString().startsWith("CR ")) {
                            Files.deleteIfExists(file);
                        }
                    }
                } catch (Exception ignored) {
                }
                getSession().release();
                getWorldList().clear();
                waitFrames(20);
            }
            case 1 -> {
                // The world list was cleared in step 0, so this capture shows it empty.
                setCaptureTag("list-empty");
                waitFrames(4);
            }
            // Preview a new map per preset, then the game arena, screenshotting each one.
            case 2 -> {
                getWorldList().createNew();
                presetIndex = -1;
                waitFrames(2);
            }
            case 3 -> {
                // Advances to the next selected preset, skipping unselected ones; with an empty
                // filter it steps through every index.
                do {
                    presetIndex++;
                } while (presetIndex < WorldPreset2.values().length && !isPresetSelected(WorldPreset2.values()[presetIndex]));
                if (presetIndex >= WorldPreset2.values().length) {
                    // All presets done: jump straight to the arena preview without a delay.
                    step = 6;
                    return;
                }
                WorldPreset2 preset = WorldPreset2.values()[presetIndex];
                // The preset index doubles as the list selection, so preset order in the enum
                // decides which entry is configured.
                getWorldList().select(presetIndex);
                // Seeds are fixed per preset, for example index 2 gives 1000 + 14 = 1014, so
                // repeated runs generate the same terrain.
                getWorldList().setSeed(1000 + presetIndex * 7L);
                getWorldList().setName("CR " + preset.name());
                applyPreset(getWorldList(), preset);
                // The flag is true only for MOUNTAINS, FLAT and FLOATING.
                getWorldList().setFlag(preset == WorldPreset2.MOUNTAINS || preset == WorldPreset2.FLAT || preset == WorldPreset2.FLOATING);
                elapsedFrames = 0;
                waitFrames(2);
            }
            case 4 -> {
                elapsedFrames++;
                // The step stays at 4, counting ticks, until isBusy() returns true or 400 ticks
                // have been counted; then waitFrames(3) moves on to step 5.
                if (getWorldList().isBusy() || elapsedFrames >= 400) {
                    waitFrames(3);
                    return;
                }
            }
            case 5 -> {
                setCaptureTag("new-" + WorldPreset2.values()[presetIndex].name().toLowerCase());
                System.out.println("CREATIVE preview " + WorldPreset2.values()[presetIndex] + " after " + (int) elapsedFrames + " frames");
                // Step and delay are set directly, because the loop goes back to step 3 instead of
                // forward.
                step = 3;
                waitFrames = 3;
            }
            case 6 -> {
                // Selects the index just past the last preset, the slot used for the added arena
                // level.
                getWorldList().select(WorldPreset2.values().length);
                getWorldList().add(LevelRegistry.create(WorldPreset.FORTRESS, 1));
                getWorldList().setSeed(4242);
                elapsedFrames = 0;
                waitFrames(2);
            }
            case 7 -> {
                elapsedFrames++;
                // Same polling as step 4, capped at 900 ticks; the capture tag is set here, and
                // waitFrames(4) leads into the second pass at step 8.
                if (getWorldList().isBusy() || elapsedFrames >= 900) {
                    setCaptureTag("new-gamemap");
                    System.out.println("CREATIVE preview game arena after " + (int) elapsedFrames + " frames");
                    // Restarts the preset scan for the open-world pass.
                    presetIndex = -1;
                    waitFrames(4);
                    return;
                }
            }
            // Open each selected preset world and capture its terrain;
            // cragnarok.creativeOnly narrows this too.
            case 8 -> {
                do {
                    presetIndex++;
                } while (presetIndex < WorldPreset2.values().length && !isPresetSelected(WorldPreset2.values()[presetIndex]));
                if (presetIndex >= WorldPreset2.values().length) {
                    // All presets opened: continue with the list checks.
                    step = 20;
                    return;
                }
                WorldPreset2 preset = WorldPreset2.values()[presetIndex];
                // Each preset gets its own list entry with the same seed and settings as its
                // preview in step 3.
                getWorldList().createNew();
                getWorldList().select(presetIndex);
                getWorldList().setSeed(1000 + presetIndex * 7L);
                getWorldList().setName("CR " + preset.name());
                applyPreset(getWorldList(), preset);
                // Forty frames are given for the world to open before step 9 reads it.
                getWorldList().open();
                waitFrames(40);
            }
            case 9 -> {
                WorldSession world = getSession();
                World level = game.world;
                System.out.println("CREATIVE world " + WorldPreset2.values()[presetIndex] + " active=" + world.active + " preset="
                        + (level.preset != null ? level.preset : "none") + " props=" + level.props.size() + " spawns=" + level.spawns.size()
                        + " arena " + (int) level.arenaX + "," + (int) level.arenaZ + " floor " + level.floorY);
                // Pull the camera back so the whole plateau is in frame, elevated and tilted down.
                PlayerController player = game.player;
                // Camera distance follows the world size, capped at 460, or 200 without an opened
                // world; DESERT sets SIZE to 320, so radius is 320.
                float radius = world.opened != null ? Math.min(460f, world.opened.recipe.getValue(WorldPreset2.PresetSetting.SIZE)) : 200f;
                // With radius 320, the height is the lower of seaLevel + 20 and floorY + 99.6, and
                // the camera stands 176 units along +z from the arena.
                player.position.set(level.arenaX, Math.min(level.seaLevel + 20f, level.floorY + radius * 0.28f + 10f), level.arenaZ + radius * 0.55f);
                player.yaw = 0;
                player.pitch = 0.42f;
                waitFrames(30);
            }
            case 10 -> {
                setCaptureTag("world-" + WorldPreset2.values()[presetIndex].name().toLowerCase());
                waitFrames(4);
            }
            case 11 -> {
                // Selects which world gets the block sample: HILLS when the filter is empty or
                // names HILLS, otherwise the first world opened.
                boolean last = WorldPreset2.values()[presetIndex] == WorldPreset2.HILLS
                        || (!creativeOnly.isEmpty() && !creativeOnly.contains("HILLS"));
                if (!hillsReady && last) {
                    // Detours into runBuildSteps; step 46 sets hillsReady and returns to step 8,
                    // so this branch fires once.
                    step = 30;
                    return;
                }
                // Close the world before step 8 opens the next one.
                closeSession();
                step = 8;
                waitFrames = 10;
            }

            // List checks: delete, duplicate and rename.
            case 20 -> {
                // Acts on whatever entry is currently selected in the list.
                getWorldList().deleteSelected();
                waitFrames(10);
            }
            case 21 -> {
                setCaptureTag("list");
                System.out.println("CREATIVE list " + getWorldList().count() + " worlds");
                waitFrames(2);
            }
            case 22 -> {
                int before = getWorldList().count();
                // The check expects exactly one new entry and the new name; it only prints the
                // result and does not stop the run.
                getWorldList().duplicateSelected();
                getWorldList().renameSelected("CR Renamed");
                System.out.println("CREATIVE list duplicate+rename "
                        + (getWorldList().count() == before + 1 && getWorldList().hasName("CR Renamed") ? "ok" : "FAILED")
                        + " (" + before + " -> " + getWorldList().count() + ")");
                waitFrames(10);
            }
            case 23 -> {
                setCaptureTag("list-after");
                // Step 1000 lands in the default branch, outside 30 to 99, so every later tick
                // does nothing.
                step = 1000;
                System.out.println("CREATIVE done");
            }

            // Steps 30 and up build a block sample in the open world and screenshot it.
            default -> {
                // Only this range is handed to runBuildSteps; any other unmatched step is a no-op.
                if (step >= 30 && step < 100) {
                    runBuildSteps();
                }
            }
        }
    }

    /**
     * Every call moves forward exactly one step; the delay applies before that next step runs.
     */
    private void waitFrames(int frames) {
        step++;
        waitFrames = frames;
    }

    private void closeSession() {
        WorldSession world = getSession();
        // Stopping only when active lets this be called when no world is running.
        if (world.active) {
            world.stop();
        }
    }

    // Builds a block sample in the open world, screenshots it, checks a save roundtrip and a
    // reopen, then returns to step 8 for the next preset.
    private void runBuildSteps() {
        WorldSession world = getSession();
        PlayerController player = game.player;
        World level = game.world;
        switch (step) {
            case 30 -> {
                // Block coordinates of the arena start and its surface height.
                centerX = World.toBlock(level.arenaX);
                centerZ = World.toBlock(level.arenaZ);
                surfaceY = World.toBlock(level.surfaceAt(level.arenaX, level.arenaZ) - 0.01f);
                byte[] colors = new byte[32];
                // Thirty-two consecutive block types, 50 to 81, one per wall column.
                for (int i = 0; i < colors.length; i++) {
                    colors[i] = (byte) (50 + i);
                }
                world.voxels.batch.begin();
                // A 32-block wall of distinct colors along x through the start; lower ground
                // under it is filled up to the surface height.
                for (int i = 0; i < colors.length; i++) {
                    // Columns run from centerX - 16 to centerX + 15, all at z = centerZ.
                    int bx = centerX - 16 + i, bz = centerZ;
                    int ground = World.toBlock(level.surfaceAt(World.toWorld(bx), World.toWorld(bz)) - 0.01f);
                    for (int y = surfaceY + 1; y <= surfaceY + 6; y++) {
                        // Where local ground rises above surfaceY, cells at or below it are
                        // cleared: with ground = surfaceY + 2, the first two cells are 0 and the
                        // upper four get the color.
                        world.voxels.setBlock(bx, y, bz, y <= ground ? (byte) 0 : colors[i]);
                    }
                    // Where local ground is lower than surfaceY, the gap is filled with type 17 so
                    // the wall does not float; the loop is empty otherwise.
                    for (int y = ground + 1; y <= surfaceY; y++) {
                        world.voxels.setBlock(bx, y, bz, (byte) 17);
                    }
                }

                // Small hut (9 by 7 blocks, 6 tall) with glass windows and a doorway.
                for (int bx = centerX - 4; bx <= centerX + 4; bx++) {
                    for (int bz = centerZ + 4; bz <= centerZ + 10; bz++) {
                        for (int y = surfaceY + 1; y <= surfaceY + 6; y++) {
                            boolean shell = bx == centerX - 4 || bx == centerX + 4 || bz == centerZ + 4 || bz == centerZ + 10;
                            byte type;
                            // Roof (62) first, then hollow interior (0), window glass (74) at
                            // heights 3 and 4 on the centre lines, then a base row (65) under
                            // plain walls (61).
                            if (y == surfaceY + 6) type = 62;
                            else if (!shell) type = 0;
                            else if ((y == surfaceY + 3 || y == surfaceY + 4) && (bx == centerX || bz == centerZ + 7)) type = 74;
                            else type = (byte) ((y == surfaceY + 1) ? 65 : 61);
                            // The doorway override comes after the window rule, so on the front
                            // wall the cell at height 3 is opened and only height 4 stays glass.
                            if (bx == centerX && bz == centerZ + 4 && y <= surfaceY + 3) type = 0; // doorway
                            world.voxels.setBlock(bx, y, bz, type);
                        }
                    }
                }
                // A single block in the middle of the hut floor.
                world.voxels.setBlock(centerX, surfaceY + 1, centerZ + 7, (byte) 80);

                // Closes the batch opened before the wall, so all edits above form one batch.
                world.voxels.batch.end();
                // Pausing keeps the camera where it is placed for the capture.
                world.paused = true;
                // Stand in front of the hut on the -z side, facing the doorway.
                player.position.set(World.toWorld(centerX) + 0.5f, (surfaceY + 1) * 0.5f + 2.5f, World.toWorld(centerZ) - 7f);
                player.yaw = (float) Math.PI;
                player.pitch = 0.2f;
                // Pending entries are cleared after the batch; the printed edit count is read from
                // the map.
                world.voxels.pending.clear();
                System.out.println("CREATIVE built " + world.voxels.map.edits.size() + " edits");
                waitFrames(30);
            }
            case 31 -> { setCaptureTag("blocks-first-person"); waitFrames(2); }
            // The session is reset and given 40 frames before the next capture.
            case 32 -> { world.reset(); waitFrames(40); }
            case 33 -> { setCaptureTag("f5-shoulder-flying"); waitFrames(2); }
            // Walking view beside the hut.
            case 34 -> {
                // Unpaused so the walk in step 35 actually moves the player.
                world.paused = false;
                player.position.set(World.toWorld(centerX) + 3f, (surfaceY + 1) * 0.5f + 0.1f, World.toWorld(centerZ) - 5f);
                // Yaw is about 0.85π, close to the π used in step 30.
                player.yaw = 2.670354f;
                player.pitch = 0.35f;
                waitFrames(30);
            }
            case 35 -> {
                // Item 55 goes into the currently selected hotbar slot; syncInventory pushes the
                // change.
                world.inventory.hotbar[world.inventory.selectedSlot] = Items.byId(55);
                world.syncInventory();
                // 87: the W key
                game.input.setKey(GLFW.GLFW_KEY_W, true);
                waitFrames(8);
            }
            // Captured while W is still held from step 35, eight frames into the walk.
            case 36 -> { setCaptureTag("f5-shoulder-walk-place"); waitFrames(2); }
            case 37 -> {
                // W is released before the reset so no input carries into later steps.
                game.input.setKey(GLFW.GLFW_KEY_W, false);
                world.reset();
                world.paused = true;

                // Raised camera looking over the hut.
                player.position.set(World.toWorld(centerX) + 2f, (surfaceY + 1) * 0.5f + 3f, World.toWorld(centerZ) - 3f);
                // Yaw is about 0.9π, again close to step 30's π.
                player.yaw = 2.8274333f;
                player.pitch = 0.5f;
                waitFrames(40);
            }
            case 38 -> { setCaptureTag("f5-buildcam"); waitFrames(2); }
            case 39 -> {
                // Inventory screen: once in the colors palette, once in the build palette.
                world.reset();
                // Toggling assumes the inventory is closed at this point, so it opens it.
                world.inventory.toggle();
                world.inventory.heldStack = Items.byName("color");
                waitFrames(20);
            }
            case 40 -> { setCaptureTag("inventory-colors"); waitFrames(2); }
            case 41 -> { world.inventory.heldStack = Items.byName("build"); waitFrames(12); }
            // Same open inventory, now holding the build stack for the second capture.
            case 42 -> { setCaptureTag("inventory-build"); waitFrames(2); }
            case 43 -> {
                // Save roundtrip: close the inventory, persist, load back, and compare against
                // the in-memory map.
                if (world.inventory.open) {
                    world.inventory.toggle();
                }
                MapFiles map = world.voxels.map;
                // The "CR " prefix means step 0 of a later run deletes this save.
                map.name = "CR Roundtrip";
                world.flush();
                try {
                    // The file is read back from the same directory and file name rule used for
                    // the save.
                    MapFiles loaded = MapFiles.load(MapFiles.directory().resolve(MapFiles.fileName(map.name)));
                    // Passes only if edits, extra data, version and preset all match and the
                    // preset is not null.
                    boolean ok = loaded.edits.equals(map.edits) && loaded.extra.equals(map.extra)
                            && loaded.version == map.version && Objects.equals(loaded.preset, map.preset) && loaded.preset != null;
                    System.out.println("CREATIVE roundtrip " + (ok ? "ok" : "FAILED") + " " + loaded);
                    // Kept whenever the load succeeds, even if the comparison failed, so step 44
                    // still reopens it.
                    savedWorld = loaded;
                } catch (Exception e) {
                    System.out.println("CREATIVE roundtrip FAILED " + e);
                }
                waitFrames(4);
            }
            case 44 -> {
                // Reopen the saved world and check its voxels and preset against the save.
                closeSession();
                MapFiles saved = savedWorld;
                // Without a save, the reopen check is reported as failed and the run still moves
                // on to the capture step.
                if (saved == null) {
                    System.out.println("CREATIVE reopen FAILED no saved world");
                    waitFrames(20);
                    return;
                }
                // The reopen runs through game.runLater; the 20-frame delay comes before the
                // capture in step 45.
                game.runLater(() -> {
                    world.open(saved);
                    int edits = world.voxels.count();
                    WorldPreset expected = saved.preset;
                    WorldPreset opened = game.world.preset;
                    // Success means a voxel count of zero and a non-null preset equal to the one
                    // saved.
                    System.out.println("CREATIVE reopen " + (edits == 0 && expected != null && expected.equals(opened) ? "ok" : "FAILED " + edits + " voxels differ"));
                });
                waitFrames(20);
            }
            case 45 -> { setCaptureTag("reopened"); waitFrames(2); }
            case 46 -> {
                closeSession();
                // Marks the sample as done so step 11 no longer diverts, then resumes the preset
                // loop at step 8.
                hillsReady = true;
                step = 8;
                waitFrames = 10;
            }
            // Any other step in 30 to 99 advances by one per tick.
            default -> step++;
        }
    }
}
