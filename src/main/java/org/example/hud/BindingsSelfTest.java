/*
 * Runs the binding rules, rebinding, persistence, input routing, toggles and key naming through
 * shared objects, counting each check. main passes one KeyBindings2 through the default, slot,
 * rebinding and persistence tests in order, so each test starts from the state the earlier ones
 * left. It then does the same with one InputHandler for routing, wheel, pad, chat, crouch and aim.
 * In those tests, endFrame calls mark where a frame ends, and a press counts as new only until the
 * next one. Failures print a line, and the summary and exit code come from the two counters.
 */
package org.example.hud;

import java.util.List;
import java.util.Properties;

import org.example.Localization;
import org.lwjgl.glfw.GLFW;

/**
 * Self-test of {@link KeyBindings2}, {@link InputHandler}, the toggle behaviors and
 * every name the menu, the controls strip and the texts show for a binding. The
 * tests run as a main class and report through the exit code.
 */
public final class BindingsSelfTest {
    /**
     * Static tallies that nothing resets; main takes the pass count as checkCount minus failCount.
     */
    private static int checkCount, failCount;

    /**
     * Records one check. A failing condition prints its description but doesn't stop the run, so
     * later checks still run and add to the counts.
     */
    private static void check(boolean condition, String what) {
        checkCount++;
        if (!condition) {
            failCount++;
            System.out.println("FAIL " + what);
        }
    }

    public static void main(String[] args) {
        // The four tests below all change this one instance in turn. testRebinding needs MELEE
        // still on its default, which holds because testSlotRules resets the only action it
        // actually changes.
        KeyBindings2 codes = new KeyBindings2();
        testDefaults(codes);
        testSlotRules(codes);
        testRebinding(codes);
        testPersistence(codes);

        // A separate handler with fresh bindings, so the rebinding done on codes above doesn't
        // reach the input tests. The routing test then rebinds FORWARD and JUMP here, and every
        // later input test runs with those changes.
        InputHandler input = new InputHandler();
        input.keybinds = new KeyBindings2();
        testInputRouting(input);
        testWheel(input);
        testGamepad(input);
        testChatGuard(input);
        testToggleCrouch(input);
        testHoldCrouch(input);
        testToggleAim(input);
        testNames();
        testTexts();

        System.out.println("BindingsSelfTest: " + (checkCount - failCount) + "/" + checkCount + " checks passed");
        // A non-zero exit status on any failure lets a build step or script treat the run as
        // failed.
        System.exit(failCount == 0 ? 0 : 1);
    }

    private static void testDefaults(KeyBindings2 codes) {
        // clashes() is built into the message so a failure lists the offending pairs.
        check(codes.clashes().isEmpty(), "defaults have no clashes: " + codes.clashes());
        check(codes.isDefault(), "fresh bindings are the defaults");
        check(codes.codeOf(KeyBinding.JUMP, 0) == GLFW.GLFW_KEY_SPACE && codes.codeOf(KeyBinding.FIRE, 0) == 400,
                "default jump / fire");
        check(codes.codeOf(KeyBinding.NEXT_WEAPON, 0) == 411 && codes.codeOf(KeyBinding.PREV_WEAPON, 0) == 410,
                "wheel cycles weapons");
        // Every action's three defaults must fit their slot type: slots 0 and 1 take keyboard or
        // mouse codes and slot 2 the pad code, as the slot tests below rely on.
        for (KeyBinding action : KeyBinding.ALL) {
            check(KeyBindings2.fitsSlot(0, action.def0) && KeyBindings2.fitsSlot(1, action.def1)
                    && KeyBindings2.fitsSlot(2, action.defPad), "default slots fit: " + action);
            check(action.group >= 0 && action.group < KeyBinding.GROUPS.length, "group of " + action);
        }
    }

    /** A pad button must not land in a key slot and a key must not land in the pad slot. */
    private static void testSlotRules(KeyBindings2 codes) {
        // setCode returns what the slot held before. A refused code leaves the slot unchanged and
        // still returns the old value, here SPACE.
        check(codes.setCode(KeyBinding.JUMP, 0, 500) == GLFW.GLFW_KEY_SPACE
                && codes.codeOf(KeyBinding.JUMP, 0) == GLFW.GLFW_KEY_SPACE,
                "a pad button never goes into a key slot");
        codes.setCode(KeyBinding.JUMP, 2, GLFW.GLFW_KEY_J);
        // JUMP's pad slot keeps its default 500 after the key J is offered.
        check(codes.codeOf(KeyBinding.JUMP, 2) == 500, "a key never goes into the pad slot");

        codes.setCode(KeyBinding.PAUSE, 0, GLFW.GLFW_KEY_P);
        check(codes.codeOf(KeyBinding.PAUSE, 0) == GLFW.GLFW_KEY_ESCAPE, "pause is fixed");

        // A key can move between the two slots of one and the same action.
        codes.setCode(KeyBinding.DASH, 1, GLFW.GLFW_KEY_LEFT_SHIFT);
        // Setting LEFT_SHIFT in slot 1 turns slot 0 into UNKNOWN. So DASH's default slot 0 held
        // LEFT_SHIFT, and one action never keeps the same key in two slots.
        check(codes.codeOf(KeyBinding.DASH, 1) == GLFW.GLFW_KEY_LEFT_SHIFT
                && codes.codeOf(KeyBinding.DASH, 0) == GLFW.GLFW_KEY_UNKNOWN,
                "the same key moves between an action's slots");
        // This reset touches only DASH. The one-argument isDefault checks just that action, unlike
        // the no-argument form in testDefaults.
        codes.reset(KeyBinding.DASH);
        check(codes.isDefault(KeyBinding.DASH), "reset one action");
        // 9999 is refused like the pad code above, so slot 0 keeps SPACE.
        check(codes.setCode(KeyBinding.JUMP, 0, 9999) == GLFW.GLFW_KEY_SPACE
                && codes.codeOf(KeyBinding.JUMP, 0) == GLFW.GLFW_KEY_SPACE, "invalid codes are refused");
    }

    private static void testRebinding(KeyBindings2 codes) {
        // Q is already PARRY's slot-0 key, yet setCode accepts it. Duplicates between different
        // actions are stored, and both owners become marked.
        int oldMelee = codes.setCode(KeyBinding.MELEE, 0, GLFW.GLFW_KEY_Q);
        check(oldMelee == GLFW.GLFW_KEY_F, "set returns the old code");
        // clashesWith lists the other owners of a code, not the asking action itself, so here it
        // holds only PARRY's slot 0.
        List<KeyBindings2.Clash> onQ = codes.clashesWith(KeyBinding.MELEE, GLFW.GLFW_KEY_Q);
        check(onQ.size() == 1 && onQ.getFirst().action() == KeyBinding.PARRY && onQ.getFirst().slot() == 0,
                "Q clashes with parry");
        // clashes() lists each side of a clash, which gives 2 entries for this single pair.
        check(codes.isMarked(KeyBinding.MELEE, 0) && codes.isMarked(KeyBinding.PARRY, 0)
                && codes.clashes().size() == 2, "both sides are marked");

        // swap: the clashing owner takes over the old key.
        codes.moveClash(KeyBinding.MELEE, 0, onQ.getFirst(), oldMelee);
        check(codes.codeOf(KeyBinding.PARRY, 0) == GLFW.GLFW_KEY_F && codes.codeOf(KeyBinding.MELEE, 0) == GLFW.GLFW_KEY_Q
                && codes.clashes().isEmpty(), "swap: parry gets F");

        // unbind: the other owner gives up his code.
        codes.setCode(KeyBinding.ULTIMATE, 1, GLFW.GLFW_KEY_Q);
        // ULTIMATE slot 1 now shares Q with MELEE slot 0. Unbinding the returned clash clears
        // MELEE's slot and leaves ULTIMATE's Q in place.
        List<KeyBindings2.Clash> onQ2 = codes.clashesWith(KeyBinding.ULTIMATE, GLFW.GLFW_KEY_Q);
        codes.unbind(onQ2.getFirst());
        check(codes.codeOf(KeyBinding.MELEE, 0) == GLFW.GLFW_KEY_UNKNOWN
                && codes.codeOf(KeyBinding.ULTIMATE, 1) == GLFW.GLFW_KEY_Q
                && codes.clashes().isEmpty(), "unbind the other");
        // UNKNOWN marks an empty slot, so asking about it yields no owners even though MELEE's
        // slot 0 now holds it.
        check(codes.clashesWith(KeyBinding.JUMP, GLFW.GLFW_KEY_UNKNOWN).isEmpty(), "unbound never clashes");

        // 504 is also PREV_WEAPON's pad code, so both become marked. The clash is left in place
        // and is saved by the persistence test.
        codes.setCode(KeyBinding.SLOT1, 2, 504);
        check(codes.isMarked(KeyBinding.SLOT1, 2) && codes.isMarked(KeyBinding.PREV_WEAPON, 2), "pad clashes too");
    }

    private static void testPersistence(KeyBindings2 codes) {
        // load must bring the flag back, and altFireToggle must come back false.
        codes.crouchToggle = true;

        // Properties stands in for the file: save writes entries into it and load reads them back,
        // with no disk access.
        Properties file = new Properties();
        codes.save(file);

        KeyBindings2 loaded = new KeyBindings2();
        loaded.load(file);
        boolean restored = loaded.crouchToggle && !loaded.altFireToggle;
        // Compares all three slots of every action, including the SLOT1/PREV_WEAPON pad clash left
        // by testRebinding. load must therefore keep duplicates as saved.
        for (KeyBinding action : KeyBinding.ALL) {
            for (int slot = 0; slot < 3; slot++) {
                restored &= loaded.codeOf(action, slot) == codes.codeOf(action, slot);
            }
        }
        check(restored, "save / load round trip");

        // Garbage in the file breaks nothing.
        file.setProperty("bind.jump", "abc,99999,75");
        // A pad code offered for FIRE's key slot 0 is dropped, and the default 400 stays.
        file.setProperty("bind.fire", KeyBindings2.PAD_BASE + ",-1");
        KeyBindings2 fromJunk = new KeyBindings2();
        fromJunk.load(file);
        check(fromJunk.codeOf(KeyBinding.JUMP, 0) == GLFW.GLFW_KEY_SPACE
                        && fromJunk.codeOf(KeyBinding.JUMP, 1) == GLFW.GLFW_KEY_UNKNOWN
                        && fromJunk.codeOf(KeyBinding.JUMP, 2) == 500,
                "junk values keep the defaults");
        check(fromJunk.codeOf(KeyBinding.FIRE, 0) == 400, "a pad code in a key slot is ignored");

        // Changing the copy must leave codes untouched; the check fails if copy() shares state
        // with the original.
        codes.copy().setCode(KeyBinding.JUMP, 0, GLFW.GLFW_KEY_K);
        check(codes.codeOf(KeyBinding.JUMP, 0) == GLFW.GLFW_KEY_SPACE, "copy is independent");
    }

    private static void testInputRouting(InputHandler input) {
        // W is FORWARD's default key, giving a full axis value of 1. endFrame comes before the
        // release so the next step starts from a closed frame.
        input.setKey(GLFW.GLFW_KEY_W, true);
        check(input.isActionDown(KeyBinding.FORWARD)
                && input.actionAxis(KeyBinding.FORWARD, KeyBinding.BACK) == 1.0F, "W walks forward");
        input.endFrame();
        input.setKey(GLFW.GLFW_KEY_W, false);

        // The rebinding takes effect at once. W, although pressed again, no longer maps to
        // FORWARD, and only UP does.
        input.keybinds.setCode(KeyBinding.FORWARD, 0, GLFW.GLFW_KEY_UP);
        input.setKey(GLFW.GLFW_KEY_W, true);
        check(!input.isActionDown(KeyBinding.FORWARD), "rebound: W no longer walks");
        input.setKey(GLFW.GLFW_KEY_UP, true);
        // isActionPressed holds only in the frame the key went down. The following endFrame clears
        // it while isActionDown stays true.
        check(input.isActionDown(KeyBinding.FORWARD) && input.isActionPressed(KeyBinding.FORWARD), "rebound: UP walks");
        input.endFrame();
        check(input.isActionDown(KeyBinding.FORWARD) && !input.isActionPressed(KeyBinding.FORWARD),
                "pressed only on the first frame");
        input.setKey(GLFW.GLFW_KEY_UP, false);

        // JUMP's second slot gets 403, the code this test expects mouse button 4 to map to, so
        // mouse buttons share the binding code space with keys.
        input.keybinds.setCode(KeyBinding.JUMP, 1, 403);
        input.setMouseButton(GLFW.GLFW_MOUSE_BUTTON_4, true);
        check(input.isActionPressed(KeyBinding.JUMP), "mouse button 4 jumps");
        input.setMouseButton(GLFW.GLFW_MOUSE_BUTTON_4, false);
        input.endFrame();
    }

    private static void testWheel(InputHandler input) {
        // Wheel up (positive delta) picks the previous weapon and also counts as a PREV_WEAPON
        // press. Only the sign matters: -2 gives 1, not 2.
        input.scrollDelta = +1.0F;
        check(input.weaponScrollDirection() == -1 && input.isActionPressed(KeyBinding.PREV_WEAPON),
                "wheel up: previous weapon");
        input.endFrame();

        input.scrollDelta = -2.0F;
        check(input.weaponScrollDirection() == 1, "wheel down: next weapon");
        input.endFrame();

        // After endFrame no scroll is left, so the direction is 0.
        check(input.weaponScrollDirection() == 0, "no wheel, no cycle");
    }

    private static void testGamepad(InputHandler input) {
        // Pad buttons are fed straight into virtualPressed and virtualDown, and index 0 is the
        // button JUMP's pad slot answers to.
        input.virtualPressed[0] = true;
        input.virtualDown[0] = true;
        check(input.isActionPressed(KeyBinding.JUMP) && input.isActionDown(KeyBinding.JUMP), "pad A jumps");
        input.endFrame();
        input.virtualDown[0] = false;

        check(!input.isActionDown(KeyBinding.FIRE), "trigger at rest does not fire");
        // At -1 the trigger is at rest. 0.9 counts as a held FIRE, and it is a press only in the
        // first frame.
        input.axisValues[5] = 0.9f;
        check(input.isActionDown(KeyBinding.FIRE) && input.isActionPressed(KeyBinding.FIRE), "right trigger fires");
        input.endFrame();
        check(input.isActionDown(KeyBinding.FIRE) && !input.isActionPressed(KeyBinding.FIRE), "held trigger: no new press");
        input.axisValues[5] = -1.0f;

        // Stick forwards, past the dead zone.
        input.axisValues[1] = -0.8f;
        // An axis of -0.8 must give a forward value strictly between 0.7 and 0.8, so the dead zone
        // reduces the raw value instead of passing it on. 0.05 falls inside the zone and gives
        // exactly 0.
        float forward = input.actionAxis(KeyBinding.FORWARD, KeyBinding.BACK);
        check(forward > 0.7f && forward < 0.8f, "left stick walks forward, past the dead zone: " + forward);
        input.axisValues[1] = 0.05f;
        check(input.actionAxis(KeyBinding.FORWARD, KeyBinding.BACK) == 0.0f, "inside the dead zone: still");
        input.axisValues[1] = 0.0f;
    }

    /** Bindings must not leak through to the game while the player is typing. */
    private static void testChatGuard(InputHandler input) {
        input.blockInput();
        input.setKey(GLFW.GLFW_KEY_SPACE, true);
        check(!input.isActionDown(KeyBinding.JUMP), "chat open: nothing reaches the game");
        input.endFrame();
        input.setKey(GLFW.GLFW_KEY_SPACE, false);
    }

    private static void testToggleCrouch(InputHandler input) {
        // Crouch acts as a switch only while crouchToggle is set. Line 240 clears it again so the
        // hold test below sees the plain behavior.
        input.keybinds.crouchToggle = true;

        // With the toggle on, each new C press flips the crouch; holding doesn't matter. Release
        // keeps the crouch, and the second press ends it.
        input.setKey(GLFW.GLFW_KEY_C, true);
        check(input.isCrouching(), "toggle: tap crouches");
        input.endFrame();
        input.setKey(GLFW.GLFW_KEY_C, false);
        check(input.isCrouching(), "toggle: stays crouched after release");
        input.endFrame();

        // Second tap stands up.
        input.setKey(GLFW.GLFW_KEY_C, true);
        check(!input.isCrouching(), "toggle: second tap stands up");
        input.endFrame();
        input.setKey(GLFW.GLFW_KEY_C, false);
        input.endFrame();

        // And once more down, to see that it really is a switch.
        input.setKey(GLFW.GLFW_KEY_C, true);
        check(input.isCrouching(), "toggle: crouched again");
        input.endFrame();
        input.setKey(GLFW.GLFW_KEY_C, false);

        // A jump stands up.
        input.setKey(GLFW.GLFW_KEY_SPACE, true);
        check(!input.isCrouching(), "toggle: a jump ends the crouch");
        input.endFrame();
        input.setKey(GLFW.GLFW_KEY_SPACE, false);
        input.keybinds.crouchToggle = false;
    }

    private static void testHoldCrouch(InputHandler input) {
        // With crouchToggle false, isCrouching simply follows whether C is held.
        input.setKey(GLFW.GLFW_KEY_C, true);
        check(input.isCrouching(), "hold: held");
        input.endFrame();
        input.setKey(GLFW.GLFW_KEY_C, false);
        check(!input.isCrouching(), "hold: released");
    }

    private static void testToggleAim(InputHandler input) {
        // Turns on alt-fire toggling for the right mouse button. In the second check the order of
        // calls matters: the call with false must end the active state, so the call with true
        // after it sees it off.
        input.keybinds.altFireToggle = true;

        input.setMouseButton(GLFW.GLFW_MOUSE_BUTTON_RIGHT, true);
        // With altFireToggle set, the right mouse button is expected to switch aim on.
        check(input.isAltFireActive(true), "toggle aim: on");
        input.endFrame();
        input.setMouseButton(GLFW.GLFW_MOUSE_BUTTON_RIGHT, false);
        check(input.isAltFireActive(true) && !input.isAltFireActive(false) && !input.isAltFireActive(true),
                "toggle aim: switching weapons ends it");
    }

    private static void testNames() {
        // Each supported language is tried in turn. No title or key name may fall back to a raw
        // bind. or key. lookup key, and codes 500 to 514, 520 to 531, 410 and 404 must all have
        // names.
        for (String code : Localization.SUPPORTED_LANGS) {
            Localization.setLanguage(code);
            for (KeyBinding action : KeyBinding.ALL) {
                check(!action.getLabel().startsWith("bind."), "title of " + action + " in " + code);
                for (int slot = 0; slot < 3; slot++) {
                    String name = KeyBindings2.keyName(action.keyFor(slot));
                    check(!name.isEmpty() && !name.startsWith("key."),
                            "name of " + action + " slot " + slot + " in " + code + ": " + name);
                }
            }
            for (int stick = 520; stick < 532; stick++) {
                check(!KeyBindings2.keyName(stick).startsWith("key."), "axis name " + stick);
            }
            for (int pad = 500; pad < 515; pad++) {
                check(!KeyBindings2.keyName(pad).startsWith("key."), "button name " + pad);
            }
            check(!KeyBindings2.keyName(410).startsWith("key.") && !KeyBindings2.keyName(404).startsWith("key."),
                    "mouse names");
        }
        // English is selected last, so the exact-name checks here and the text tests after them
        // see English names.
        Localization.setLanguage("en");
        check(KeyBindings2.keyName(GLFW.GLFW_KEY_LEFT_CONTROL).equals("CTRL")
                && KeyBindings2.keyName(GLFW.GLFW_KEY_Q).equals("Q")
                && KeyBindings2.keyName(GLFW.GLFW_KEY_F7).equals("F7"), "english key names");
    }

    /** The controls strip and the menu take their key names from the same place. */
    private static void testTexts() {
        // A token is either an action name or a K_ key name, and | joins alternatives that each
        // must be known.
        check(KeyNames.isValidKey("CHAT") && KeyNames.isValidKey("K_SPACE") && KeyNames.isValidKey("K_ENTER|PAD_A")
                && KeyNames.isValidKey("K_WHEEL") && KeyNames.isValidKey("K_F6"), "known key tokens");
        check(!KeyNames.isValidKey("NOPE") && !KeyNames.isValidKey("K_XYZ") && !KeyNames.isValidKey("K_ENTER|NOPE"),
                "unknown key tokens");

        InputHandler input = new InputHandler();
        input.keybinds = new KeyBindings2();
        // install points KeyNames at this handler. The later resolveKeyTokens results follow this
        // handler's bindings, including rebinds made afterwards.
        KeyNames.install(input);

        check(new KeyBindings2().codeOf(KeyBinding.CONTROLS, 0) == GLFW.GLFW_KEY_F1,
                "the controls strip's toggle is F1");

        // resolveKey and KeyRenderer.resolveKeyCode both read the live binding. The {key:CHAT}
        // markup is replaced by the name of CHAT's key, T by default.
        check(KeyNames.resolveKey(input, "JUMP") == GLFW.GLFW_KEY_SPACE
                && KeyRenderer.resolveKeyCode(input, KeyBinding.JUMP) == GLFW.GLFW_KEY_SPACE, "jump glyph is Space");
        check(Localization.resolveKeyTokens("PRESS {key:CHAT} TO CHAT").equals("PRESS T TO CHAT"),
                "markup as plain text: " + Localization.resolveKeyTokens("PRESS {key:CHAT} TO CHAT"));

        // Rebinding has to reach every text, directly and through the markup.
        input.keybinds.setCode(KeyBinding.JUMP, 0, GLFW.GLFW_KEY_K);
        input.keybinds.setCode(KeyBinding.CHAT, 0, GLFW.GLFW_KEY_ENTER);
        check(KeyNames.resolveKey(input, "JUMP") == GLFW.GLFW_KEY_K
                && KeyRenderer.resolveKeyCode(input, KeyBinding.JUMP) == GLFW.GLFW_KEY_K,
                "rebinding jump moves its glyph to K");
        check(Localization.resolveKeyTokens("PRESS {key:CHAT} TO CHAT")
                        .equals("PRESS " + KeyBindings2.keyName(GLFW.GLFW_KEY_ENTER) + " TO CHAT"),
                "rebinding chat renames it in texts");

        // A pad in use shows pad glyphs; without a pad binding the key stays.
        input.clickable = true;
        check(KeyNames.resolveKey(input, "JUMP") == 500 && KeyNames.resolveKey(input, "K_ENTER|PAD_A") == 500,
                "pad in use: pad glyphs");
        check(KeyNames.resolveKey(input, "CHAT") == GLFW.GLFW_KEY_ENTER, "no pad binding: the key stays");
        input.clickable = false;
        // K_WHEEL resolves to -103 with clickable off.
        check(KeyNames.resolveKey(input, "K_ENTER|PAD_A") == GLFW.GLFW_KEY_ENTER
                && KeyNames.resolveKey(input, "K_WHEEL") == -103, "keyboard again: key glyphs");
    }
}
