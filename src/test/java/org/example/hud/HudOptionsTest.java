/*
 * Round-trips HudOptions and HintLevels through a java.util.Properties, the form the settings file
 * takes. Loading clamps out-of-range numbers and keeps the current value when a number will not
 * parse, and the colour-blind index also sets the static ColorVisionFilter mode. HintLevels clamps
 * a too-high level to 2 and drops entries it cannot read.
 */
package org.example.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import org.example.render.ColorVisionFilter;
import org.junit.jupiter.api.Test;

/** The settings menu's access and pad options through the settings file. */
class HudOptionsTest {
    @Test
    void optionsSurviveARestartAndAHandEditedFileIsClamped() {
        HudOptions saved = new HudOptions();
        saved.captions = true;
        saved.reduceFlashing = true;
        saved.colorBlind = 1;
        saved.sensitivity = 2.5f;
        saved.curve = 2;
        saved.invert = true;
        saved.assistCoop = false;
        Properties file = new Properties();
        saved.save(file);
        HudOptions loaded = new HudOptions();
        loaded.load(file);
        assertTrue(loaded.captions && loaded.reduceFlashing && loaded.invert);
        assertFalse(loaded.assistCoop);
        assertEquals(2.5f, loaded.sensitivity);
        assertEquals(2, loaded.curve);
        // The picker's second entry is deuteranopia; the filter numbers it 2.
        assertEquals(ColorVisionFilter.MODE_DEUTERANOPIA, ColorVisionFilter.getMode());

        // Hand edits: a picker index past its range, a deadzone past its range and a word where a
        // number belongs.
        file.setProperty("hud.colorBlind", "9");
        file.setProperty("hud.pad.deadzone", "0.9");
        file.setProperty("hud.pad.sensitivity", "fast");
        loaded.load(file);
        // 9 clamps to the picker's last index, 3, and a deadzone of 0.9 clamps to 0.35.
        assertEquals(3, loaded.colorBlind);
        assertEquals(0.35f, loaded.deadzone);
        assertEquals(2.5f, loaded.sensitivity, "an unreadable number keeps the current value");
        loaded.colorBlind = 0;
        // The filter mode is static, so refreshing after colorBlind = 0 puts it back to none for
        // the tests that run later.
        loaded.refresh();
        assertEquals(ColorVisionFilter.MODE_NONE, ColorVisionFilter.getMode());
    }

    @Test
    void controlHintLevelsComeBackClampedAndUnreadableOnesAreSkipped() {
        Properties file = new Properties();
        file.setProperty("controls.hints.play", "2");
        file.setProperty("controls.hints.forge", "7");
        file.setProperty("controls.hints.map", "open");
        file.setProperty("bind.jump", "32,-1,500");
        HintLevels levels = new HintLevels();
        levels.load(file);
        // play's 2 is kept, forge's 7 clamps to 2, map's word is skipped and reads 0, and sandbox,
        // never set, also reads 0.
        assertEquals(2, levels.levelOf("play"));
        assertEquals(2, levels.levelOf("forge"));
        assertEquals(0, levels.levelOf("map"));
        assertEquals(0, levels.levelOf("sandbox"));
        Properties saved = new Properties();
        levels.save(saved);
        // Only the two levels that were read are written back; the skipped map entry, the unset
        // contexts and bind.jump add no keys.
        assertEquals(2, saved.size());
        assertEquals("2", saved.getProperty("controls.hints.forge"));
    }
}
