package org.example.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.example.Localization;
import org.example.render.Canvas;
import org.junit.jupiter.api.Test;

/** Key name mapping: which code a binding shows as a key cell, and how texts lay the cells out. */
class KeyRendererTest {
    private final Canvas canvas = new Canvas(800, 600);

    @Test
    void bindingShowsThePadCodeOnlyWhileThePadIsUsedAndBound() {
        InputHandler input = new InputHandler();
        assertEquals(32, KeyRenderer.resolveKeyCode(input, KeyBinding.JUMP));
        input.clickable = true;
        assertEquals(500, KeyRenderer.resolveKeyCode(input, KeyBinding.JUMP));
        // SKILL has no pad default: the keyboard key stands in.
        assertEquals(90, KeyRenderer.resolveKeyCode(input, KeyBinding.SKILL));
        input.clickable = false;
        // With the key unbound, the alternative key is shown.
        input.keybinds.setCode(KeyBinding.CROUCH, 0, -1);
        assertEquals(67, KeyRenderer.resolveKeyCode(input, KeyBinding.CROUCH));
        input.keybinds.setCode(KeyBinding.CROUCH, 1, -1);
        assertEquals(501, KeyRenderer.resolveKeyCode(input, KeyBinding.CROUCH));
    }

    @Test
    void textTokensBecomeCellsOfTheBoundKeyOrTheNoneText() {
        InputHandler input = new InputHandler();
        float size = 20f, box = size * 1.4f, gap = size * 0.18f;
        float text = canvas.measureText("Jump ", size, 1, 0f);
        float cell = KeyRenderer.getKeyWidth(canvas, 32, box);
        assertEquals(text + gap + cell + gap, KeyRenderer.drawFormattedAt(canvas, input, "Jump {key:JUMP}", new Object[0], size, 0f), 0.01f);
        // An argument that is a binding gives the same cell as the token naming it.
        assertEquals(text + gap + cell + gap, KeyRenderer.drawFormattedAt(canvas, input, "Jump {0}", new Object[]{KeyBinding.JUMP}, size, 0f), 0.01f);
        // A rebound action shows its new key.
        input.keybinds.setCode(KeyBinding.JUMP, 0, 75);
        float rebound = KeyRenderer.getKeyWidth(canvas, 75, box);
        assertEquals(text + gap + rebound + gap, KeyRenderer.drawFormattedAt(canvas, input, "Jump {key:JUMP}", new Object[0], size, 0f), 0.01f);
        // An action bound nowhere is written out as the "none" text.
        input.keybinds.setCode(KeyBinding.JUMP, 0, -1);
        input.keybinds.setCode(KeyBinding.JUMP, 2, -1);
        String none = Localization.translate("key.none");
        assertEquals(text + canvas.measureText(none, size, 1, 0f), KeyRenderer.drawFormattedAt(canvas, input, "Jump {key:JUMP}", new Object[0], size, 0f), 0.01f);
    }
}
