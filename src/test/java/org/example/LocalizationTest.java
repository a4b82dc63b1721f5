package org.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class LocalizationTest {
    @Test
    void translatesFromTheShippedBundlesWithArgumentsAndFallbacks() {
        Localization.switchLanguage("de");
        assertEquals("Welle 7", Localization.translate("banner.wave", 7));
        // an encoded template keeps its key and arguments until it is shown; raw arguments translate too
        String encoded = Localization.encodeTemplate("hero.unlocked", Localization.rawText("hero.loki.name"));
        assertEquals("Loki freigeschaltet!", Localization.decodeTemplate(encoded));
        // a key that no bundle holds shows as itself
        assertEquals("no.such.key", Localization.get("no.such.key"));
        Localization.switchLanguage("en");
        assertEquals("Wave 7", Localization.get("banner.wave", 7));
    }
}
