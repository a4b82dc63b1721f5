package org.example.hud;

import static org.lwjgl.glfw.GLFW.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * The player's control bindings: three slots per {@link KeyBinding}, 0 the key, 1 the alternative
 * key, 2 the pad input. Codes: GLFW keys 32 to 348, mouse buttons 400 to 407, wheel up/down 410/411,
 * pad buttons 500 to 514 (500 plus the GLFW button), stick and trigger directions 520 to 531 (see
 * {@link #axisCode}); -1 is unbound.
 */
public final class KeyBindings2 {
    public static final int PAD_BASE = 500;
    public static final int AXIS_BASE = 520;
    /** Left stick: X negative is left, Y negative is forward. */
    public static final int PAD_LEFT = AXIS_BASE, PAD_RIGHT = AXIS_BASE + 1, PAD_FORWARD = AXIS_BASE + 2, PAD_BACK = AXIS_BASE + 3;
    /** Triggers report on their positive code only. */
    public static final int LEFT_TRIGGER = AXIS_BASE + 9, RIGHT_TRIGGER = AXIS_BASE + 11;
    public static final int PAD_FIRE = RIGHT_TRIGGER, PAD_ALT_FIRE = LEFT_TRIGGER;
    /** Pseudo codes for a whole stick, as the key names show them. */
    public static final int STICK_LEFT = -101, STICK_RIGHT = -102;

    /** A binding slot, as a clash names it. */
    public record Clash(KeyBinding action, int slot) {}

    private final int[][] codes = new int[KeyBinding.ALL.length][3];
    /** Crouch works as a switch instead of a hold. */
    public boolean crouchToggle;
    /** Alt fire (aim) works as a switch instead of a hold. */
    public boolean altFireToggle;

    public KeyBindings2() {
        resetDefaults();
    }

    public static KeyBindings2 create() { return new KeyBindings2(); }

    public KeyBindings2 copy() {
        KeyBindings2 copy = new KeyBindings2();
        for (int i = 0; i < codes.length; i++) copy.codes[i] = codes[i].clone();
        copy.crouchToggle = crouchToggle;
        copy.altFireToggle = altFireToggle;
        return copy;
    }

    public static boolean isKeyboardKey(int code) { return code >= GLFW_KEY_SPACE && code <= GLFW_KEY_LAST; }
    public static boolean isMouseButton(int code) { return code >= 400 && code <= 407; }
    public static boolean isScroll(int code) { return code == 410 || code == 411; }
    public static boolean isWheel(int code) { return isScroll(code); }
    public static boolean isVirtual(int code) { return code >= PAD_BASE && code < PAD_BASE + 15; }
    public static boolean isGamepadButton(int code) { return isVirtual(code); }
    /** The wheel steps, and the wheel as a whole as the texts name it. */
    public static boolean isMouseWheel(int code) { return isScroll(code) || code == -103; }
    public static boolean isDpad(int code) { return code >= PAD_BASE + GLFW_GAMEPAD_BUTTON_DPAD_UP && code <= PAD_BASE + GLFW_GAMEPAD_BUTTON_DPAD_LEFT; }
    public static boolean isAxis(int code) { return code >= AXIS_BASE && code < AXIS_BASE + 12; }
    public static boolean isGamepadCode(Integer code) { return code != null && (isVirtual(code) || isAxis(code)); }
    /** A pad input: while the last input is one, the screens show the pad's glyphs. */
    public static boolean isValid(int code) { return isVirtual(code) || isAxis(code); }

    /** Slots 0 and 1 take keys, mouse buttons and the wheel; slot 2 takes pad buttons and axes. */
    public static boolean fitsSlot(int slot, int code) {
        if (code == -1) return true;
        return slot == 2 ? isVirtual(code) || isAxis(code) : isKeyboardKey(code) || isMouseButton(code) || isScroll(code);
    }

    /** The code of one direction of a pad axis: even codes are negative, odd codes positive. */
    public static int axisCode(int axis, boolean positive) { return AXIS_BASE + axis * 2 + (positive ? 1 : 0); }

    public int codeOf(KeyBinding action, int slot) { return codes[action.ordinal()][slot]; }

    /** The pad slot (true), else the key, or the alternative key where the key is unbound. */
    public int getCode(KeyBinding action, boolean pad) {
        return pad ? codeOf(action, 2) : codeOf(action, 0) != -1 ? codeOf(action, 0) : codeOf(action, 1);
    }

    public int slotOf(KeyBinding action, int slot) { return codeOf(action, slot); }

    public int[] codesFor(KeyBinding action) { return codes[action.ordinal()]; }

    /**
     * Puts code into the slot and returns the code the slot held before. A code that doesn't fit the
     * slot, and any change to pause, is refused. A code the same action holds in another slot moves.
     */
    public int setCode(KeyBinding action, int slot, int code) {
        int[] own = codes[action.ordinal()];
        int old = own[slot];
        if (action.isPause() || !fitsSlot(slot, code)) return old;
        if (code != -1) for (int s = 0; s < own.length; s++) if (s != slot && own[s] == code) own[s] = -1;
        own[slot] = code;
        return old;
    }

    /** The other actions' slots that hold code. */
    public List<Clash> clashesWith(KeyBinding action, int code) {
        List<Clash> found = new ArrayList<>();
        if (code == -1) return found;
        for (KeyBinding other : KeyBinding.ALL) {
            if (other == action) continue;
            for (int s = 0; s < 3; s++) if (codes[other.ordinal()][s] == code) found.add(new Clash(other, s));
        }
        return found;
    }

    public boolean isMarked(KeyBinding action, int slot) {
        return !clashesWith(action, codeOf(action, slot)).isEmpty();
    }

    /** Every slot whose code another action holds too. */
    public List<Clash> clashes() {
        List<Clash> marked = new ArrayList<>();
        for (KeyBinding action : KeyBinding.ALL)
            for (int s = 0; s < 3; s++) if (isMarked(action, s)) marked.add(new Clash(action, s));
        return marked;
    }

    /** Swap: the clashing owner takes the moved action's old code, or nothing where it doesn't fit. */
    public void moveClash(KeyBinding action, int slot, Clash clash, int oldCode) {
        codes[clash.action().ordinal()][clash.slot()] = fitsSlot(clash.slot(), oldCode) ? oldCode : -1;
    }

    public void unbind(Clash clash) { codes[clash.action().ordinal()][clash.slot()] = -1; }

    public void reset(KeyBinding action) {
        for (int s = 0; s < 3; s++) codes[action.ordinal()][s] = action.keyFor(s);
    }

    public void resetDefaults() {
        for (KeyBinding action : KeyBinding.ALL) reset(action);
        crouchToggle = false;
        altFireToggle = false;
    }

    public boolean isDefault(KeyBinding action) {
        for (int s = 0; s < 3; s++) if (codeOf(action, s) != action.keyFor(s)) return false;
        return true;
    }

    public boolean isDefault() {
        for (KeyBinding action : KeyBinding.ALL) if (!isDefault(action)) return false;
        return !crouchToggle && !altFireToggle;
    }

    /** "bind.&lt;action&gt;" = "key,alt,pad"; a field that is no number or doesn't fit its slot keeps the current code. */
    public void load(Properties p) {
        for (KeyBinding action : KeyBinding.ALL) {
            String value = p.getProperty("bind." + action.name().toLowerCase(Locale.ROOT));
            if (value == null) continue;
            String[] fields = value.split(",");
            for (int s = 0; s < Math.min(3, fields.length); s++) {
                try {
                    setCode(action, s, Integer.parseInt(fields[s].trim()));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        crouchToggle = Boolean.parseBoolean(p.getProperty("bind.crouchToggle", "false"));
        altFireToggle = Boolean.parseBoolean(p.getProperty("bind.altFireToggle", "false"));
    }

    public void save(Properties p) {
        for (KeyBinding action : KeyBinding.ALL) {
            int[] c = codes[action.ordinal()];
            p.setProperty("bind." + action.name().toLowerCase(Locale.ROOT), c[0] + "," + c[1] + "," + c[2]);
        }
        p.setProperty("bind.crouchToggle", String.valueOf(crouchToggle));
        p.setProperty("bind.altFireToggle", String.valueOf(altFireToggle));
    }

    private static final String[] PAD_NAMES = {"A", "B", "X", "Y", "LB", "RB", "BACK", "START", "GUIDE", "LS", "RS",
            "UP", "RIGHT", "DOWN", "LEFT"};
    private static final String[] AXIS_NAMES = {"LS LEFT", "LS RIGHT", "LS UP", "LS DOWN", "RS LEFT", "RS RIGHT",
            "RS UP", "RS DOWN", "LT", "LT", "RT", "RT"};

    /** The name a key, button or pad input shows on screen. */
    public static String keyName(int code) {
        if (code == -1) return "-";
        if (isMouseButton(code)) return code == 400 ? "LMB" : code == 401 ? "RMB" : code == 402 ? "MMB" : "MOUSE" + (code - 399);
        if (code == 410) return "WHEEL UP";
        if (code == 411) return "WHEEL DOWN";
        if (isVirtual(code)) return "PAD " + PAD_NAMES[code - PAD_BASE];
        if (isAxis(code)) return AXIS_NAMES[code - AXIS_BASE];
        if (code >= GLFW_KEY_A && code <= GLFW_KEY_Z || code >= GLFW_KEY_0 && code <= GLFW_KEY_9) return String.valueOf((char) code);
        if (code >= GLFW_KEY_F1 && code <= GLFW_KEY_F25) return "F" + (code - GLFW_KEY_F1 + 1);
        return switch (code) {
            case GLFW_KEY_SPACE -> "SPACE";
            case GLFW_KEY_ESCAPE -> "ESC";
            case GLFW_KEY_ENTER -> "ENTER";
            case GLFW_KEY_TAB -> "TAB";
            case GLFW_KEY_BACKSPACE -> "BACKSPACE";
            case GLFW_KEY_DELETE -> "DEL";
            case GLFW_KEY_LEFT_SHIFT, GLFW_KEY_RIGHT_SHIFT -> "SHIFT";
            case GLFW_KEY_LEFT_CONTROL, GLFW_KEY_RIGHT_CONTROL -> "CTRL";
            case GLFW_KEY_LEFT_ALT, GLFW_KEY_RIGHT_ALT -> "ALT";
            case GLFW_KEY_UP -> "UP";
            case GLFW_KEY_DOWN -> "DOWN";
            case GLFW_KEY_LEFT -> "LEFT";
            case GLFW_KEY_RIGHT -> "RIGHT";
            case GLFW_KEY_LEFT_BRACKET -> "[";
            case GLFW_KEY_RIGHT_BRACKET -> "]";
            // The other printable keys carry their US-layout character as their code.
            default -> code >= GLFW_KEY_APOSTROPHE && code <= GLFW_KEY_GRAVE_ACCENT ? String.valueOf((char) code) : "KEY " + code;
        };
    }

    public static String nameOf(int code) { return keyName(code); }
    public static String getKeyName(int code) { return keyName(code); }

    /** The text on a pad input's cap; null where the cap is a picture (d-pad arms, stick directions). */
    public static String getGamepadLabel(int code) {
        if (code == LEFT_TRIGGER) return "LT";
        if (code == RIGHT_TRIGGER) return "RT";
        return isVirtual(code) && !isDpad(code) ? PAD_NAMES[code - PAD_BASE] : null;
    }
}
