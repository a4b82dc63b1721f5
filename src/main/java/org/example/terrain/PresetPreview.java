/*
 * A command-line tool that renders a contact sheet with one row per preset kind, all using one
 * seed (7 by default). Each row holds a top view and a side view from PreviewRenderer. With build,
 * it also generates the world and renders a top-down view into a third cell. Each row prints its
 * timings, plus world statistics when building, and the sheet is then written as a PNG.
 */
package org.example.terrain;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Renders a contact sheet of all the presets to a PNG file.
 *
 * <p>Arguments: the output file, then {@code build} to add a third column that generates
 * each world and renders it top-down, then the seed.
 */
public final class PresetPreview {

    private PresetPreview() {}

    public static void main(String[] args) throws IOException {
        String output = args.length > 0 ? args[0] : "presets.png";
        boolean build = args.length > 1 && args[1].equals("build");
        long seed = args.length > 2 ? Long.parseLong(args[2]) : 7L;
        WorldPreset2[] presets = WorldPreset2.values();
        int cellTop = 160, cellSide = 320, sideHeight = 192, margin = 8;
        int columns = build ? 3 : 2;
        // Each row is 192 + 8 = 200 pixels tall.
        int rowHeight = Math.max(cellTop, sideHeight) + margin;
        // The sheet is 8 + 160 + 320 + 16 = 504 pixels wide without build, and 672 with the
        // 168-pixel third column.
        int sheetWidth = margin + (cellTop + cellSide + (build ? cellTop + margin : 0) + margin * 2);
        int sheetHeight = margin + presets.length * rowHeight;
        BufferedImage sheet = new BufferedImage(sheetWidth, sheetHeight, BufferedImage.TYPE_INT_RGB);

        for (int i = 0; i < presets.length; i++) {
            Preset preset = new Preset(presets[i], seed);
            long rendered = System.nanoTime();
            PreviewRenderer.Result result = PreviewRenderer.render(preset, cellTop, cellSide, sideHeight);
            long previewTime = System.nanoTime() - rendered;

            int y = margin + i * rowHeight;
            // The scan size equals the cell width, so each pixel array is read as tightly packed
            // rows.
            sheet.setRGB(margin, y, cellTop, cellTop, result.topView(), 0, cellTop);
            // The side view starts at 2 * 8 + 160 = 176 pixels.
            sheet.setRGB(margin * 2 + cellTop, y, cellSide, sideHeight, result.sideView(), 0, cellSide);

            String line = "PRESET %s preview %d ms".formatted(preset, previewTime / 1_000_000);
            if (build) {
                long started = System.nanoTime();
                World map = preset.createWorld();
                long builtTime = System.nanoTime() - started;
                TerrainGenerator sampler = new TerrainGenerator(preset);
                // The rendered footprint is the sampler size plus 16 for floating worlds or 48
                // otherwise, capped at 480.
                float footprint = Math.min(480f, sampler.size + (preset.preset.isFloatingWorld() ? 16 : 48));
                int[] pixels = PreviewRenderer.renderWorld(map, sampler.centerX, sampler.centerZ, footprint, cellTop);
                // The third cell starts at 3 * 8 + 160 + 320 = 504 pixels.
                sheet.setRGB(margin * 3 + cellTop + cellSide, y, cellTop, cellTop, pixels, 0, cellTop);
                line += " | world %d ms, %d props, arena %.0f,%.0f r %.0f floor %.1f, %d spawns, theme %s"
                        .formatted(builtTime / 1_000_000, map.props.size(),
                                map.arenaX, map.arenaZ, map.arenaRadius, map.arenaFloor,
                                map.spawns.size(), map.theme);
            }
            System.out.println(line);
        }
        ImageIO.write(sheet, "png", new File(output));
        System.out.println("PRESET sheet -> " + output);
    }
}
