/*
 * Produces two preview images per map index, a 256x256 top view and a 480x270 water view, and
 * turns them into textures for the HUD. getPreview keeps one PreviewState per index: it first
 * tries ImageLoader resources, then JPEGs in the versioned previews folder under the settings
 * home, and when neither yields both images at the expected sizes and generation is allowed, it
 * queues a render on one low-priority daemon thread. That worker writes JPEGs to the cache folder
 * and publishes the pixels through volatile fields, and a later getPreview call uploads them.
 * bakeAll renders every map into a directory with the same file names, and the label helpers
 * derive size, mode and player-count text from the registry variant.
 */
package org.example.hud;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.example.Localization;
import org.example.VersionInfo;
import org.example.assets.ImageLoader;
import org.example.render.ScreenFilter;
import org.example.terrain.LevelRegistry;
import org.example.terrain.MapRenderer;
import org.example.terrain.World;
import org.example.terrain.WorldPreset;

public final class MapPreviews {

  /**
   * Cached images must match these sizes exactly; loadCachedPreview rejects any array of another
   * length, so a top image must hold 256 * 256 = 65536 ints.
   */
  static final int TOP_SIZE = 256;
  static final int VIEW_WIDTH = 480;
  static final int VIEW_HEIGHT = 270;

  /**
   * The two int fields hold texture handles from ScreenFilter.createTexture, and a value above
   * zero counts as created. The pixel arrays and failed are volatile because the worker writes
   * them while getPreview reads them; the other flags are touched only by getPreview.
   */
  static final class PreviewState {
    int topImage;
    int viewImage;
    volatile int[] topPixels;
    volatile int[] viewPixels;
    volatile boolean failed;
    boolean loadAttempted;
    boolean loaded;
    boolean generateQueued;

    boolean hasImage() {
      return topImage > 0 && viewImage > 0;
    }
  }

  /**
   * Keyed by map index and read and written only in getPreview.
   */
  private final Map<Integer, PreviewState> previewStates = new HashMap<>();
  /**
   * Created on the first generation request; its thread is a daemon, so it does not keep the JVM
   * running.
   */
  private ExecutorService executor;

  /**
   * Returns null for indexes without a preset; otherwise the returned state may still hold no
   * image, and a later call picks up the finished render. The cache lookup runs once per index,
   * and generation is queued at most once because generateQueued is never cleared, so after a
   * failure the state only reports failed.
   */
  PreviewState getPreview(int index, boolean allowGeneration) {
    if (LevelRegistry.presetOf(index) == null) return null;
    PreviewState state = previewStates.computeIfAbsent(index, requestedIndex -> new PreviewState());
    if (!state.loadAttempted) {
      state.loadAttempted = true;
      state.loaded = loadCachedPreview(index, state);
    }
    if (!state.loaded && allowGeneration && !state.generateQueued) {
      state.generateQueued = true;
      if (executor == null) {
        executor = Executors.newSingleThreadExecutor(runnable -> {
          Thread thread = new Thread(runnable, "map-preview");
          thread.setDaemon(true);
          thread.setPriority(Thread.MIN_PRIORITY);
          return thread;
        });
      }
      executor.submit(() -> generatePreview(index, state));
    }

    // Textures are created here on the calling thread once both arrays exist, and the arrays are
    // then dropped; hasImage keeps an uploaded state from being uploaded again.
    if (state.topPixels != null && state.viewPixels != null && !state.hasImage()) {
      state.topImage = ScreenFilter.createTexture(state.topImage, state.topPixels, TOP_SIZE, TOP_SIZE);
      state.viewImage = ScreenFilter.createTexture(
          state.viewImage, state.viewPixels, VIEW_WIDTH, VIEW_HEIGHT);
      state.topPixels = null;
      state.viewPixels = null;
    }
    return state;
  }

  /**
   * Gives the file stem shared by resources, cache and bake output: lowercased preset name, a
   * dash, then the variant key. The index must have a preset, since the preset is dereferenced.
   */
  static String previewName(int index) {
    WorldPreset preset = LevelRegistry.presetOf(index);
    return preset.name().toLowerCase(Locale.ROOT) + "-"
        + LevelRegistry.findVariant(preset, LevelRegistry.variantOf(index)).variantKey();
  }

  /**
   * Deterministic per index, so the worker and bakeAll render the same world; index 2 seeds Random
   * with 1592598566 + 2 * 7919 = 1592614404.
   */
  static long previewSeed(int index) {
    return WorldPreset.seedForPreset(LevelRegistry.presetOf(index), new Random(1592598566L + index * 7919L));
  }

  /**
   * Includes the version string, so each version reads and writes its own cache folder.
   */
  private static Path previewDirectory() {
    return GameSettings.settingsHome().resolve("previews").resolve(VersionInfo.VERSION_STRING);
  }

  /**
   * If either resource is missing, both images are read from the cache folder, so a resource image
   * is never paired with a cached one. Returns true only when both decode to exactly the expected
   * pixel counts.
   */
  private boolean loadCachedPreview(int index, PreviewState state) {
    int[] top = ImageLoader.loadPixels("previews/" + previewName(index) + "-top.jpg", MapPreviews::decodeImage);
    int[] view = ImageLoader.loadPixels("previews/" + previewName(index) + "-view.jpg", MapPreviews::decodeImage);
    if (top == null || view == null) {
      top = readPreviewFile(previewDirectory().resolve(previewName(index) + "-top.jpg"));
      view = readPreviewFile(previewDirectory().resolve(previewName(index) + "-view.jpg"));
    }
    if (top == null || view == null || top.length != TOP_SIZE * TOP_SIZE || view.length != VIEW_WIDTH * VIEW_HEIGHT) {
      return false;
    }
    state.topPixels = top;
    state.viewPixels = view;
    return true;
  }

  /**
   * A missing file or any read or decode error yields null, which the caller treats as a cache
   * miss.
   */
  private static int[] readPreviewFile(Path path) {
    try {
      return Files.isRegularFile(path) ? decodeImage(Files.readAllBytes(path)) : null;
    } catch (Exception ignored) {
      return null;
    }
  }

  /**
   * Returns ARGB ints row by row, or null when ImageIO finds no reader; the size is checked by the
   * caller through the array length.
   */
  private static int[] decodeImage(byte[] bytes) throws IOException {
    BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
    if (image == null) return null;
    int width = image.getWidth();
    return image.getRGB(0, 0, width, image.getHeight(), null, 0, width);
  }

  /**
   * Runs on the preview worker. A failed cache write is only logged and the images are still
   * published; any other throwable, errors included, sets failed and leaves the pixels null.
   */
  private void generatePreview(int index, PreviewState state) {
    try {
      int[][] images = renderPreviews(index);
      try {
        Files.createDirectories(previewDirectory());
        writeJpeg(images[0], TOP_SIZE, TOP_SIZE, previewDirectory().resolve(previewName(index) + "-top.jpg"));
        writeJpeg(images[1], VIEW_WIDTH, VIEW_HEIGHT, previewDirectory().resolve(previewName(index) + "-view.jpg"));
      } catch (IOException cacheError) {
        System.err.println("Map preview not cached: " + cacheError);
      }
      // getPreview waits until both arrays are non-null before uploading.
      state.topPixels = images[0];
      state.viewPixels = images[1];
    } catch (Throwable error) {
      System.err.println("Map preview failed for " + previewName(index) + ": " + error);
      state.failed = true;
    }
  }

  /** Renders both preview images for one map on the calling thread. */
  static int[][] renderPreviews(int index) {
    World world = new World(previewSeed(index), LevelRegistry.variantOf(index));
    MapRenderer mapRenderer = new MapRenderer(world);
    LevelRegistry variant = world.settings;
    if (variant.isRoundArena()) {
      // An override of exactly 0 counts as unset and falls back to the world centre.
      float focusX = variant.overrideX() != 0f ? variant.overrideX() : world.centerX;
      float focusZ = variant.overrideZ() != 0f ? variant.overrideZ() : world.centerZ;
      // The top view covers a square 2.3 radii wide centred on the focus; radius 40 gives 92
      // units, starting 46 before the focus on each axis.
      float bounds = variant.radius() * 2.3f;
      return new int[][]{
          mapRenderer.renderShaded(TOP_SIZE, focusX - bounds / 2f, focusZ - bounds / 2f, bounds),
          mapRenderer.renderWaterView(VIEW_WIDTH, VIEW_HEIGHT)};
    }
    return new int[][]{mapRenderer.renderSquare(TOP_SIZE), mapRenderer.renderWaterView(VIEW_WIDTH, VIEW_HEIGHT)};
  }

  /** Writes an RGB image given as ARGB ints as a JPEG with quality 0.9. */
  static void writeJpeg(int[] pixels, int width, int height, Path target) throws IOException {
    // TYPE_INT_RGB drops the alpha byte of each ARGB pixel.
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    image.setRGB(0, 0, width, height, pixels, 0, width);
    // Takes the first JPEG writer ImageIO offers; next() throws when none is registered.
    javax.imageio.ImageWriter jpegWriter = ImageIO.getImageWritersByFormatName("jpg").next();
    javax.imageio.ImageWriteParam parameters = jpegWriter.getDefaultWriteParam();
    parameters.setCompressionMode(javax.imageio.ImageWriteParam.MODE_EXPLICIT);
    parameters.setCompressionQuality(0.9f);
    // The old file is removed first so a shorter new JPEG cannot leave bytes of the previous file
    // behind.
    Files.deleteIfExists(target);
    try (javax.imageio.stream.ImageOutputStream output = ImageIO.createImageOutputStream(target.toFile())) {
      jpegWriter.setOutput(output);
      jpegWriter.write(null, new javax.imageio.IIOImage(image, null, null), parameters);
    } finally {
      // dispose runs after try-with-resources has closed the stream, even when the write failed.
      jpegWriter.dispose();
    }
  }

  /** Renders both previews for every map, writes them as files and returns the number of failures. */
  public static int bakeAll(Path targetDirectory) throws IOException {
    // A failure to create the directory propagates; per-map failures are counted and the loop
    // moves on.
    Files.createDirectories(targetDirectory);
    int failed = 0;
    for (int index : LevelRegistry.allIds()) {
      long started = System.nanoTime();
      try {
        int[][] images = renderPreviews(index);
        writeJpeg(images[0], TOP_SIZE, TOP_SIZE, targetDirectory.resolve(previewName(index) + "-top.jpg"));
        writeJpeg(images[1], VIEW_WIDTH, VIEW_HEIGHT, targetDirectory.resolve(previewName(index) + "-view.jpg"));
        // Prints the per-map time in milliseconds, taken from nanoTime.
        System.out.printf("%s: %d ms%n", previewName(index), (System.nanoTime() - started) / 1_000_000);
      } catch (Exception error) {
        failed++;
        System.out.println(previewName(index) + ": FAILED " + error);
      }
    }
    return failed;
  }

  /** Localized detail lines for one map. */
  static String sizeLabel(int index) {
    WorldPreset preset = LevelRegistry.presetOf(index);
    LevelRegistry variant = LevelRegistry.findVariant(preset, LevelRegistry.variantOf(index));
    if (variant.isRoundArena()) {
      // Round arenas report the diameter; radius 40.3 gives round(80.6) = 81.
      return Localization.translate("map.size_round", Math.round(variant.radius() * 2f));
    }
    int[] dimensions = World.dimensionsOf(preset, LevelRegistry.variantOf(index));
    // Other maps report the first and third dimensions halved and rounded; 300 and 201 give 150
    // and 101.
    return Localization.translate("map.size", Math.round(dimensions[0] * 0.5f), Math.round(dimensions[2] * 0.5f));
  }

  static String modesLabel(int index) {
    LevelRegistry variant = LevelRegistry.findVariant(
        LevelRegistry.presetOf(index), LevelRegistry.variantOf(index));
    return Localization.translate(variant.isRoundArena() ? "map.modes_duel" : "map.modes_all");
  }

  static String playersLabel(int index) {
    LevelRegistry variant = LevelRegistry.findVariant(
        LevelRegistry.presetOf(index), LevelRegistry.variantOf(index));
    // Player ranges: round arena 2 to 4, duel 4 to 12, all others 2 to 8.
    int min = variant.isRoundArena() ? 2 : (variant.isDuel() ? 4 : 2);
    int max = variant.isRoundArena() ? 4 : (variant.isDuel() ? 12 : 8);
    return Localization.translate("map.players", min, max);
  }

  static boolean isDuelMap(int index) {
    return LevelRegistry.findVariant(
        LevelRegistry.presetOf(index), LevelRegistry.variantOf(index)).isDuel();
  }

}
