/*
 * Tests that the bundle checker returns how many differences it finds between the de and en
 * property files in an i18n folder. It should find none in the shipped resources and throw when a
 * bundle file is absent.
 */
package org.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocaleCheckerTest {
    @Test
    void theShippedBundlesMatch() throws Exception {
        assertEquals(0, LocaleChecker.checkBundles(Path.of("src/main/resources")));
    }

    @Test
    void eachDifferenceCounts(@TempDir Path assets) throws Exception {
        // The checker reads bundles from an i18n folder under the root it is given, the same
        // layout as src/main/resources.
        Files.createDirectories(assets.resolve("i18n"));
        Files.writeString(assets.resolve("i18n/de.properties"), """
                a=Hallo {0}
                b=Drücke {key:JUMP}
                c=Drücke {key:NOPE}
                d=
                only.de=x
                """);
        // The key b names a known action, so it adds nothing; the four expected problems come only
        // from the keys the comment below lists.
        Files.writeString(assets.resolve("i18n/en.properties"), """
                a=Hello {1}
                b=Press {key:JUMP}
                c=Press {key:NOPE}
                d=text
                """);
        // a: placeholders, c: unknown action, d: blank in one language, only.de: missing in en
        assertEquals(4, LocaleChecker.checkBundles(assets));
        // a missing bundle is an error, not zero problems
        Files.delete(assets.resolve("i18n/en.properties"));
        assertThrows(NoSuchFileException.class, () -> LocaleChecker.checkBundles(assets));
    }
}
