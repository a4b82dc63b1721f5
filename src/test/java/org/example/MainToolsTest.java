/*
 * Runs Main with its tool flags in a separate JVM and checks exit codes and output: the i18n
 * check, the preview bake's first level and the prop check on the landscape worlds. main builds
 * the child command and run starts it and returns its exit code and merged output as a two-element
 * array.
 */
package org.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Main's tool arguments, run as a user runs them (a child JVM, since Main ends with the job's exit code). */
class MainToolsTest {

    private static ProcessBuilder main(String... args) {
        // Uses the running JVM's java binary and class path, so the child loads the same compiled
        // classes and resources as the test.
        List<String> cmd = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "org.example.Main"));
        cmd.addAll(List.of(args));
        return new ProcessBuilder(cmd);
    }

    private static String[] run(String... args) throws Exception {
        Process child = main(args).redirectErrorStream(true).start();
        // Reading all output before waiting stops the child from blocking on a full pipe;
        // readAllBytes returns only when the child closes its output.
        String out = new String(child.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The timeout makes the test fail instead of hanging; exitValue would throw if the child
        // had not ended.
        assertTrue(child.waitFor(120, TimeUnit.SECONDS));
        return new String[] {String.valueOf(child.exitValue()), out};
    }

    @Test
    void checkI18nPassesTheShippedBundlesAndFailsWhenALanguageLacksAKey(@TempDir Path dir) throws Exception {
        String[] shipped = run("--check-i18n", "src/main/resources");
        // The child's output is the failure message, so a wrong exit code shows its log.
        assertEquals("0", shipped[0], shipped[1]);
        assertTrue(shipped[1].contains("de and en match"), shipped[1]);

        Files.createDirectories(dir.resolve("i18n"));
        Files.writeString(dir.resolve("i18n/en.properties"), "menu.play=Play\nmenu.quit=Quit\n");
        Files.writeString(dir.resolve("i18n/de.properties"), "menu.play=Spielen\n");
        // en has menu.quit and de lacks it, so the check must exit with 1.
        String[] broken = run("--check-i18n", dir.toString());
        assertEquals("1", broken[0], broken[1]);
    }

    @Test
    void bakePreviewsWritesTheTopAndWaterViewOfEachLevel(@TempDir Path dir) throws Exception {
        // The whole bake builds about thirty worlds; the first level's line and pictures are enough here.
        Process child = main("--bake-previews", dir.toString()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try (BufferedReader out = child.inputReader()) {
            String first = out.readLine();
            // The first line must read like name-name: 12 ms, and the text before the colon is the
            // prefix of that level's two image files.
            assertTrue(first != null && first.matches("[a-z]+-[a-z]+: \\d+ ms"), first);
            String level = first.substring(0, first.indexOf(':'));
            BufferedImage top = ImageIO.read(dir.resolve(level + "-top.jpg").toFile());
            BufferedImage view = ImageIO.read(dir.resolve(level + "-view.jpg").toFile());
            assertEquals(List.of(256, 256, 480, 270),
                    List.of(top.getWidth(), top.getHeight(), view.getWidth(), view.getHeight()));
        } finally {
            // The bake goes on with the other levels, so the child is killed here even when an
            // assertion has failed.
            child.destroyForcibly().waitFor();
        }
    }

    @Test
    void checkPropsBuildsTheLandscapeWorldsAndFindsNoPropOutOfPlace() throws Exception {
        String[] landscape = run("--check-props", "landscape");
        assertEquals("0", landscape[0], landscape[1]);
        assertTrue(landscape[1].contains("PROPCHECK 3 worlds, 0 props out of place"), landscape[1]);
    }
}
