/*
 * Converts control strings into key codes and into display text. resolveKey splits off an optional
 * "|" alternative key. It maps a K_ name through keyCodeOf and any other name through a KeyBinding
 * lookup, and returns NONE on any failure. isValidKey and displayName both build on it. install
 * stores the InputHandler used for display and points Localization's key resolver at displayName.
 */
package org.example.hud;

import static org.lwjgl.glfw.GLFW.*;
import org.example.Localization;

/** Translates user-facing control strings ("K_W", "LMB", …) into key
 *  codes and back for display. */
public final class KeyNames {
    private KeyNames() {}

    /**
     * A sentinel that cannot clash with any code keyCodeOf returns, including the negative ones.
     */
    static final int NONE = Integer.MIN_VALUE;
    /**
     * volatile, so a handler stored by install is visible to threads that later call displayName.
     */
    static volatile InputHandler settings;

    /** Stores the settings used for display names and hooks the key-name resolver into localization. */
    static void install(InputHandler s) {
        settings = s;
        Localization.keyResolver = KeyNames::displayName;
    }

    static int resolveKey(InputHandler settings, String keyName) {
        // For example, "K_W|SHIFT" splits into name "K_W" and mods "SHIFT".
        String name = keyName, mods = null; int bar = keyName.indexOf('|');
        if (bar >= 0) { name = keyName.substring(0, bar); mods = keyName.substring(bar + 1); }
        int base; if (name.startsWith("K_")) base = keyCodeOf(name.substring(2));
        else { KeyBinding b = findBinding(name); if (b == null) return NONE;
               // With no settings the binding's def0 is used; otherwise KeyRenderer chooses the
               // code from the settings.
               base = settings == null ? b.def0 : KeyRenderer.resolveKeyCode(settings, b); }
        if (base == NONE) return NONE;
        // An alternative that fails to resolve invalidates the whole string; when
        // settings.clickable is set the alternative replaces the base, so "K_W|LMB" yields 400
        // rather than the code for W.
        if (mods != null) { int m = keyCodeOf(mods); if (m == NONE) return NONE; if (settings != null && settings.clickable) return m; }
        return base;
    }

    static KeyBinding findBinding(String name) {
        // Exact, case-sensitive name match; returns null when no binding matches.
        for (KeyBinding b : KeyBinding.ALL) { if (b.name().equals(name)) return b; }
        return null;
    }

    static int keyCodeOf(String name) {
        return switch (name) {
            case "SPACE" -> GLFW_KEY_SPACE;       case "ESC" -> GLFW_KEY_ESCAPE;
            case "ENTER" -> GLFW_KEY_ENTER;       case "TAB" -> GLFW_KEY_TAB;
            case "SHIFT" -> GLFW_KEY_LEFT_SHIFT;   case "CTRL" -> GLFW_KEY_LEFT_CONTROL;
            case "ALT" -> GLFW_KEY_LEFT_ALT;        case "BACKSPACE" -> GLFW_KEY_BACKSPACE;
            case "DEL" -> GLFW_KEY_DELETE;
            case "UP" -> GLFW_KEY_UP;              case "DOWN" -> GLFW_KEY_DOWN;
            case "LEFT" -> GLFW_KEY_LEFT;          case "RIGHT" -> GLFW_KEY_RIGHT;
            case "LBRACKET" -> GLFW_KEY_LEFT_BRACKET; case "RBRACKET" -> GLFW_KEY_RIGHT_BRACKET;
            // These pointer, wheel, stick and pad names map to fixed codes; the four negative ones
            // are named by displayName itself.
            case "LMB" -> 400; case "RMB" -> 401;
            case "MMB" -> 402; case "MOUSE4" -> 403;
            case "MOUSE5" -> 404;
            case "WHEEL" -> -103;
            case "WHEEL_UP" -> 410; case "WHEEL_DOWN" -> 411;
            case "MOUSE" -> -100;
            case "STICK_L" -> -101; case "STICK_R" -> -102;
            case "PAD_A" -> 500; case "PAD_B" -> 501; case "PAD_X" -> 502; case "PAD_Y" -> 503;
            case "PAD_LB" -> 504; case "PAD_RB" -> 505; case "PAD_LT" -> KeyBindings2.LEFT_TRIGGER; case "PAD_RT" -> KeyBindings2.RIGHT_TRIGGER;
            case "PAD_START" -> 507; case "PAD_BACK" -> 506;
            default -> {
                if (name.length() == 1) {
                    char c = name.charAt(0);
                    // Single letters and digits map to their character codes, so "W" gives 87.
                    if (c >= 'A' && c <= 'Z') yield 'A' + (c - 'A');
                    if (c >= '0' && c <= '9') yield '0' + (c - '0');
                }
                // "F5" gives GLFW_KEY_F1 + 4; a name such as "FOO" fails to parse and falls
                // through to NONE.
                if (name.length() >= 2 && name.charAt(0) == 'F') {
                    try {
                        int n = Integer.parseInt(name.substring(1)); // F1..F12
                        if (n >= 1 && n <= 12) yield GLFW_KEY_F1 + (n - 1);
                    } catch (NumberFormatException ignored) {}
                }
                yield NONE;
            }
        };
    }

    /** Whether `keyName` resolves to a key the binding system understands — a physical {@code K_} key or a {@link KeyBinding}
     *  name, optionally followed by "|" and an alternative key. */
    public static boolean isValidKey(String keyName) {
        // With null settings, binding names are checked against their defaults and the clickable
        // rule is ignored.
        return resolveKey(null, keyName) != NONE;
    }

    /** Display name for a user-facing key string.*/
    public static String displayName(String keyName) {
        int code = resolveKey(settings, keyName);
        // Strings that do not resolve are shown unchanged.
        if (code == NONE) return keyName;
        return switch (code) {
            case -100 -> Localization.translate("controls.mouse");
            case -103 -> Localization.translate("controls.wheel");
            case -101 -> Localization.translate("ctl.stick_l");
            case -102 -> Localization.translate("ctl.stick_r");
            default -> KeyBindings2.nameOf(code);
        };
    }
}
