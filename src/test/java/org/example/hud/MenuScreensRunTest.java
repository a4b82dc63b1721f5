package org.example.hud;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Screens the game opens by its own driver switches, each seen in the screenshot Main writes. */
class MenuScreensRunTest {
    @Test
    void theChronicleOpensFromTheMainMenuAndDrawsItsPanel(@TempDir Path dir) throws Exception {
        BufferedImage shot = run(dir, List.of("-Dcragnarok.pbScreen=achievements"));
        // The chronicle's back tab, bottom left; the main menu has the world there.
        assertTrue(bluePixels(shot, 0.08f, 0.22f) > 20);
    }

    @Test
    void theHostedLobbyOpensTheModePickerOnTheAskedMode(@TempDir Path dir) throws Exception {
        BufferedImage shot = run(dir, List.of("-Dcragnarok.port=0", "-Dcragnarok.modePicker=ctf"), "--host");
        // The picker's "play this" tab (another mode than the lobby's) under its preview card.
        assertTrue(bluePixels(shot, 0.60f, 0.80f) > 20);
    }

    @Test
    void theSandboxOpensOnItsSectionWithTheDevPanelInPlay(@TempDir Path dir) throws Exception {
        BufferedImage shot = run(dir, List.of("-Dcragnarok.sandbox=hub", "-Dcragnarok.sandboxPanel=0", "-Dcragnarok.fixedStep=20"), "--frames", "40");
        // The panel's light plate fills the right side (the pause state hid it behind the pause menu).
        int plate = 0, all = 0;
        for (int y = shot.getHeight() / 6; y < shot.getHeight() / 2; y++) {
            for (int x = shot.getWidth() * 2 / 3; x < shot.getWidth() * 19 / 20; x++, all++) {
                int rgb = shot.getRGB(x, y), r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, b = rgb & 0xFF;
                if (r > 150 && r > b + 8 && Math.abs(r - g) < 25) plate++;
            }
        }
        assertTrue(plate > all / 2, plate + " of " + all);
    }

    @Test
    void aSettingsTooltipShowsItsTextOverThePage(@TempDir Path dir) throws Exception {
        BufferedImage shot = run(dir, List.of("-Dcragnarok.screen=settings", "-Dcragnarok.tooltip=fov"));
        // The card's dark blue (0x173A62) where the switch puts it, right of the screen's middle; the page is light there.
        int card = 0;
        for (int y = shot.getHeight() * 2 / 5; y < shot.getHeight() * 3 / 5; y++) {
            for (int x = shot.getWidth() / 2; x < shot.getWidth() * 3 / 4; x++) {
                int rgb = shot.getRGB(x, y), r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, b = rgb & 0xFF;
                if (r < 50 && g > 40 && g < 80 && b > 80 && b < 130) card++;
            }
        }
        assertTrue(card > 200, "" + card);
    }

    @Test
    void photoModeShowsThePausedWorldUnderItsPanelWithoutThePauseMenu(@TempDir Path dir) throws Exception {
        BufferedImage shot = run(dir, List.of("-Dcragnarok.mission=1", "-Dcragnarok.photoTest=3", "-Dcragnarok.fixedStep=10"), "--frames", "30");
        // The panel's "take photo" tab on the right; the world beside it is not dimmed by the pause menu.
        assertTrue(bluePixels(shot, 0.72f, 0.97f, 0.58f, 0.68f) > 20);
        long sum = 0, n = 0;
        for (int y = shot.getHeight() * 3 / 10; y < shot.getHeight() * 7 / 10; y++) {
            for (int x = shot.getWidth() * 3 / 10; x < shot.getWidth() * 6 / 10; x++, n++) {
                int rgb = shot.getRGB(x, y);
                sum += ((rgb >> 16 & 0xFF) + (rgb >> 8 & 0xFF) + (rgb & 0xFF)) / 3;
            }
        }
        assertTrue(sum / n > 140, "mean " + sum / n);
    }

    private static BufferedImage run(Path dir, List<String> switches, String... args) throws Exception {
        Path shot = dir.resolve("shot.png");
        List<String> command = new ArrayList<>(List.of("-Dcragnarok.arrival=off"));
        command.addAll(switches);
        List<String> all = new ArrayList<>(List.of("--seed", "7", "--frames", "4", "--screenshot", shot.toString()));
        all.addAll(List.of(args));
        String out = ChildGame.run(120, dir, command, all.toArray(new String[0]));
        assertFalse(out.contains("Missing text") || out.contains("Exception"), out);
        return ImageIO.read(shot.toFile());
    }

    /** Strongly blue pixels (the menus' main tab) between the given fractions of the width, in the bottom band. */
    private static int bluePixels(BufferedImage image, float from, float to) {
        return bluePixels(image, from, to, 0.86f, 0.94f);
    }

    private static int bluePixels(BufferedImage image, float from, float to, float top, float bottom) {
        int count = 0;
        for (int y = (int) (image.getHeight() * top); y < image.getHeight() * bottom; y++) {
            for (int x = (int) (image.getWidth() * from); x < image.getWidth() * to; x++) {
                int rgb = image.getRGB(x, y), r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, b = rgb & 0xFF;
                if (b > 150 && b > r + 70 && b > g + 30) count++;
            }
        }
        return count;
    }
}
