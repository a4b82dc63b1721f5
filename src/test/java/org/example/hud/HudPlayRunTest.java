package org.example.hud;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The HUD of a game in play, each part started by its own driver switch in Main's child JVM and seen in its screenshot. */
class HudPlayRunTest {
    @Test
    void aDeadPlayerOfASpleefRoundSpectatesABotWithTheSpectatorOverlay(@TempDir Path dir) throws Exception {
        // Spleef has no respawn: the spectate hook kills the host's player at frame 40 and its script shoots the first-person view.
        String log = runUntil(dir, "spec-first.png", List.of("-Dcragnarok.mode=spleef", "-Dcragnarok.bots=3", "-Dcragnarok.port=0",
                "-Dcragnarok.cmdTest=", "-Dcragnarok.spectateTest=40", "-Dcragnarok.fixedStep=30", "-Dcragnarok.size=640x360"),
                "--host", "versus", "--demo");
        assertTrue(log.contains("pb spectate follow=") && log.contains("mode=FIRST"), log);
        BufferedImage shot = ImageIO.read(dir.resolve("shot-spec-first.png").toFile());
        // The followed players' dots under the name: the followed one gold, the others light.
        assertTrue(count(shot, 0.40f, 0.60f, 0.92f, 0.98f, 0xF2C060) > 3, "no target dots");
    }

    @Test
    void aWonMissionShowsItsOutcomePageOverPlay(@TempDir Path dir) throws Exception {
        // The win hook ends the mission at frame 150; the page stands until the driver moves on 2.5 s later.
        Path file = dir.resolve("shot.png");
        String log = ChildGame.run(600, dir, List.of("-Dcragnarok.mission=1", "-Dcragnarok.winAt=150", "-Dcragnarok.runLog=true",
                "-Dcragnarok.fixedStep=30", "-Dcragnarok.ctlHidden=true", "-Dcragnarok.arrival=off", "-Dcragnarok.size=640x360"),
                "--demo", "--seed", "7", "--frames", "175", "--screenshot", file.toString());
        assertTrue(log.contains("RUN victory"), log);
        BufferedImage shot = ImageIO.read(file.toFile());
        // The page's light panel with the run's stats fills the middle.
        int panel = 0, all = 0;
        for (int y = shot.getHeight() / 3; y < shot.getHeight() / 2; y++) {
            for (int x = shot.getWidth() / 4; x < shot.getWidth() * 3 / 4; x++, all++) {
                int rgb = shot.getRGB(x, y), r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, b = rgb & 0xFF;
                if (r > 215 && g > 205 && b > 185 && r > b + 8) panel++;
            }
        }
        assertTrue(panel > all * 2 / 3, panel + " of " + all);
    }

    @Test
    void aRifleKillOfTheKillBenchShowsItsDamageNumber(@TempDir Path dir) throws Exception {
        // The bench sets a drone 12 ahead at frame 5 and shoots it at frame 7; the HUD tab's option turns the numbers on.
        Path file = dir.resolve("shot.png");
        String log = ChildGame.run(120, dir, List.of("-Dcragnarok.killBench=5,400", "-Dcragnarok.hitchLog=true", "-Dcragnarok.ux=dmg=2",
                "-Dcragnarok.ctlHidden=true", "-Dcragnarok.size=640x360"), "--demo", "--seed", "7", "--frames", "9", "--screenshot", file.toString());
        assertTrue(log.contains("killBench frame 7: Drone"), log);
        // A critical, killing hit in the detailed mode: the gold number tinted toward orange (FFB352), a colour nothing else draws.
        BufferedImage shot = ImageIO.read(file.toFile());
        int number = 0;
        for (int y = 0; y < shot.getHeight(); y++) {
            for (int x = 0; x < shot.getWidth(); x++) {
                int rgb = shot.getRGB(x, y);
                if ((rgb >> 16 & 0xFF) > 243 && Math.abs((rgb >> 8 & 0xFF) - 0xB3) < 14 && Math.abs((rgb & 0xFF) - 0x52) < 14) number++;
            }
        }
        assertTrue(number > 50, "number pixels " + number);
    }

    @Test
    void theForgeBetweenWavesLaysOutItsCardsAndTheHoveredOneShowsItsTooltip(@TempDir Path dir) throws Exception {
        // The run's forge opens at frame 20 (its bot held off); forgeTip=0 holds the first card hovered.
        Path file = dir.resolve("shot.png");
        ChildGame.run(120, dir, List.of("-Dcragnarok.forgeAt=20", "-Dcragnarok.forgeHold=true", "-Dcragnarok.forgeTip=0",
                "-Dcragnarok.fixedStep=30", "-Dcragnarok.ctlHidden=true", "-Dcragnarok.size=640x360"),
                "--demo", "--seed", "7", "--frames", "22", "--screenshot", file.toString());
        // The tooltip's dark blue card under the first of the cards (the lower left middle).
        assertTrue(count(ImageIO.read(file.toFile()), 0.1f, 0.5f, 0.7f, 0.85f, 0x173A62) > 300, "no tooltip");
    }

    /** Runs Main until a line names the screenshot file; returns the output so far. */
    private static String runUntil(Path dir, String file, List<String> switches, String... args) throws Exception {
        List<String> all = new java.util.ArrayList<>(List.of(args));
        all.addAll(List.of("--seed", "7", "--frames", "400", "--screenshot", dir.resolve("shot.png").toString()));
        Process child = ChildGame.start(dir, switches, all.toArray(new String[0]));
        StringBuilder out = new StringBuilder();
        try (BufferedReader lines = new BufferedReader(new InputStreamReader(child.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = lines.readLine()) != null; ) {
                out.append(line).append('\n');
                if (line.startsWith("Screenshot saved") && line.endsWith(file)) break;
            }
        } finally {
            child.destroy();
            assertTrue(child.waitFor(30, TimeUnit.SECONDS));
        }
        assertTrue(out.toString().contains(file), out.toString());
        return out.toString();
    }

    /** Pixels within 40 of the colour in each channel, in the box given by fractions of the width and height. */
    private static int count(BufferedImage image, float x0, float x1, float y0, float y1, int color) {
        int n = 0;
        for (int y = (int) (image.getHeight() * y0); y < image.getHeight() * y1; y++) {
            for (int x = (int) (image.getWidth() * x0); x < image.getWidth() * x1; x++) {
                int rgb = image.getRGB(x, y);
                if (Math.abs((rgb >> 16 & 0xFF) - (color >> 16 & 0xFF)) <= 40 && Math.abs((rgb >> 8 & 0xFF) - (color >> 8 & 0xFF)) <= 40
                        && Math.abs((rgb & 0xFF) - (color & 0xFF)) <= 40) n++;
            }
        }
        return n;
    }
}
