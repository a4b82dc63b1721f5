package org.example.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.example.Localization;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/** The settings page's key binding and language, kept over a restart of the game. */
class MenuSettingsTest {
    @Test
    void aRebindingAndTheLanguageSurviveARestartAndTheInputPlaysByTheNewKey(@TempDir Path home) {
        System.setProperty("cragnarok.home", home.toString());
        Game.GameOptions options = new Game.GameOptions(1L, false, 0, null, false, null, null, null);
        Game first = new Game(options);
        // What the keys page and the language picker do: the binding in the settings, the language switched, saved.
        first.settings.controls.setCode(KeyBinding.JUMP, 0, GLFW.GLFW_KEY_J);
        Localization.switchLanguage("de");
        first.settings.language = Localization.getLanguage();
        first.settings.save();

        Localization.switchLanguage("en");
        Game second = new Game(options);
        assertEquals("de", Localization.getLanguage());
        second.input.setKey(GLFW.GLFW_KEY_J, true);
        assertTrue(second.input.isActionDown(KeyBinding.JUMP));
        second.input.setKey(GLFW.GLFW_KEY_J, false);
        second.input.setKey(GLFW.GLFW_KEY_SPACE, true);
        assertFalse(second.input.isActionDown(KeyBinding.JUMP));
    }
}
