package org.example.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.lwjgl.glfw.GLFW.*;

import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class KeyBindingsTest {
    @Test
    void slotsTakeOnlyTheirKindOfInput() {
        KeyBindings2 codes = new KeyBindings2();
        assertTrue(codes.clashes().isEmpty());
        assertEquals(GLFW_KEY_SPACE, codes.setCode(KeyBinding.JUMP, 0, 500));
        assertEquals(GLFW_KEY_SPACE, codes.codeOf(KeyBinding.JUMP, 0));
        codes.setCode(KeyBinding.JUMP, 2, GLFW_KEY_J);
        assertEquals(500, codes.codeOf(KeyBinding.JUMP, 2));
        codes.setCode(KeyBinding.PAUSE, 0, GLFW_KEY_P);
        assertEquals(GLFW_KEY_ESCAPE, codes.codeOf(KeyBinding.PAUSE, 0));
        codes.setCode(KeyBinding.DASH, 1, GLFW_KEY_LEFT_SHIFT);
        assertEquals(GLFW_KEY_UNKNOWN, codes.codeOf(KeyBinding.DASH, 0));
        codes.setCode(KeyBinding.JUMP, 0, 9999);
        assertEquals(GLFW_KEY_SPACE, codes.codeOf(KeyBinding.JUMP, 0));
    }

    @Test
    void aClashMarksBothSidesUntilSwappedOrUnbound() {
        KeyBindings2 codes = new KeyBindings2();
        int oldMelee = codes.setCode(KeyBinding.MELEE, 0, GLFW_KEY_Q);
        List<KeyBindings2.Clash> onQ = codes.clashesWith(KeyBinding.MELEE, GLFW_KEY_Q);
        assertEquals(List.of(new KeyBindings2.Clash(KeyBinding.PARRY, 0)), onQ);
        assertEquals(2, codes.clashes().size());
        codes.moveClash(KeyBinding.MELEE, 0, onQ.getFirst(), oldMelee);
        assertEquals(GLFW_KEY_F, codes.codeOf(KeyBinding.PARRY, 0));
        assertTrue(codes.clashes().isEmpty());
        codes.setCode(KeyBinding.ULTIMATE, 1, GLFW_KEY_Q);
        codes.unbind(codes.clashesWith(KeyBinding.ULTIMATE, GLFW_KEY_Q).getFirst());
        assertEquals(GLFW_KEY_UNKNOWN, codes.codeOf(KeyBinding.MELEE, 0));
        assertTrue(codes.clashes().isEmpty());
    }

    @Test
    void saveAndLoadRoundTripAndJunkKeepsTheDefaults() {
        KeyBindings2 codes = new KeyBindings2();
        codes.setCode(KeyBinding.FORWARD, 0, GLFW_KEY_UP);
        codes.setCode(KeyBinding.SLOT1, 2, 504);
        codes.crouchToggle = true;
        Properties file = new Properties();
        codes.save(file);
        KeyBindings2 loaded = new KeyBindings2();
        loaded.load(file);
        for (KeyBinding action : KeyBinding.ALL)
            for (int slot = 0; slot < 3; slot++) assertEquals(codes.codeOf(action, slot), loaded.codeOf(action, slot));
        assertTrue(loaded.crouchToggle);
        assertFalse(loaded.altFireToggle);

        file.setProperty("bind.jump", "abc,99999,75");
        file.setProperty("bind.fire", KeyBindings2.PAD_BASE + ",-1");
        KeyBindings2 junk = new KeyBindings2();
        junk.load(file);
        assertEquals(GLFW_KEY_SPACE, junk.codeOf(KeyBinding.JUMP, 0));
        assertEquals(500, junk.codeOf(KeyBinding.JUMP, 2));
        assertEquals(400, junk.codeOf(KeyBinding.FIRE, 0));
    }

    @Test
    void inputFollowsTheBindingsTogglesAndBlock() {
        InputHandler input = new InputHandler();
        input.keybinds.setCode(KeyBinding.FORWARD, 0, GLFW_KEY_UP);
        input.setKey(GLFW_KEY_W, true);
        assertFalse(input.isActionDown(KeyBinding.FORWARD));
        input.setKey(GLFW_KEY_UP, true);
        assertEquals(1f, input.actionAxis(KeyBinding.FORWARD, KeyBinding.BACK));
        input.endFrame();
        input.setKey(GLFW_KEY_UP, false);

        input.axisValues[5] = 0.9f;
        assertTrue(input.isActionPressed(KeyBinding.FIRE));
        input.endFrame();
        assertFalse(input.isActionPressed(KeyBinding.FIRE));
        input.axisValues[5] = -1f;

        input.keybinds.crouchToggle = true;
        input.setKey(GLFW_KEY_C, true);
        assertTrue(input.isCrouching());
        input.endFrame();
        input.setKey(GLFW_KEY_C, false);
        assertTrue(input.isCrouching());
        input.endFrame();

        input.blockInput();
        input.setKey(GLFW_KEY_SPACE, true);
        assertFalse(input.isActionDown(KeyBinding.JUMP));
        input.endFrame();
        assertTrue(input.isActionDown(KeyBinding.JUMP));
    }
}
