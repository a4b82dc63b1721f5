/*
 * Enumerates the rebindable controls; each constant carries an id that forms its translation key,
 * a group index into GROUPS, and three default codes that keyFor picks by slot.
 */
package org.example.hud;

import org.example.Localization;

/** Rebindable controls, each with a default key, an alternative key and a default pad button. */
public enum KeyBinding {
    FORWARD("forward", 0, 87, -1, KeyBindings2.PAD_FORWARD),
    BACK("back", 0, 83, -1, KeyBindings2.PAD_BACK),
    LEFT("left", 0, 65, -1, KeyBindings2.PAD_LEFT),
    RIGHT("right", 0, 68, -1, KeyBindings2.PAD_RIGHT),
    JUMP("jump", 0, 32, -1, 500),
    CROUCH("crouch", 0, 341, 67, 501),
    DASH("dash", 0, 340, 69, 509),
    ROLL("roll", 0, 342, 346, 514),
    FIRE("fire", 1, 400, -1, KeyBindings2.PAD_FIRE),
    ALT_FIRE("alt", 1, 401, -1, KeyBindings2.PAD_ALT_FIRE),
    MELEE("melee", 1, 70, 86, 510),
    PARRY("parry", 1, 81, -1, 502),
    ULTIMATE("ult", 1, 88, -1, 503),
    SKILL("skill", 1, 90, 404, -1),
    HOOK("hook", 1, 403, -1, 512),
    PING("ping", 1, 402, -1, -1),
    SLOT1("slot1", 2, 49, -1, -1),
    SLOT2("slot2", 2, 50, -1, -1),
    SLOT3("slot3", 2, 51, -1, -1),
    SLOT4("slot4", 2, 52, -1, -1),
    SLOT5("slot5", 2, 53, -1, -1),
    NEXT_WEAPON("next", 2, 411, -1, 505),
    PREV_WEAPON("prev", 2, 410, -1, 504),
    INTERACT("interact", 3, 71, -1, 511),
    EMOTE("emote", 3, 66, -1, 513),
    CHAT("chat", 3, 84, -1, -1),
    TEAM_CHAT("teamchat", 3, 89, -1, -1),
    SCOREBOARD("scores", 3, 258, -1, 506),
    VIEW("view", 3, 294, -1, -1),
    SHOULDER("shoulder", 3, 72, -1, -1),
    SCREENSHOT("screenshot", 3, 291, -1, -1),
    DEV_PANEL("devpanel", 3, 299, -1, -1),
    CONTROLS("controls", 3, 290, -1, -1),
    PAUSE("pause", 3, 256, -1, 507);

    public final String id;
    public final int group;
    final int def0, def1, defPad;
    KeyBinding(String id, int group, int def0, int def1, int defPad) {
        this.id = id;
        this.group = group;
        this.def0 = def0;
        this.def1 = def1;
        this.defPad = defPad;
    }

    /**
     * Slot 0 yields def0, slot 1 def1, and every other slot, negative ones included, defPad;
     * CROUCH.keyFor(1) is 67 and keyFor(2) is 501.
     */
    int keyFor(int slot) { return slot == 0 ? def0 : slot == 1 ? def1 : defPad; }

    boolean isPause() { return this == PAUSE; }

    /**
     * Cached once, since values() builds a new array on every call.
     */
    static final KeyBinding[] ALL = values();
    /**
     * Translation keys indexed by a constant's group, 0 for movement through 3 for the rest.
     */
    static final String[] GROUPS = {"bind.group.move", "bind.group.combat", "bind.group.weapons", "bind.group.other"};

    /**
     * Relies on SLOT1 to SLOT5 being declared in a row: fromSlot(0) is SLOT1 and fromSlot(4)
     * SLOT5, while 5 already gives NEXT_WEAPON and -1 gives PING.
     */
    static KeyBinding fromSlot(int i) { return ALL[SLOT1.ordinal() + i]; }

    /**
     * TEAM_CHAT, for example, looks up "bind.teamchat".
     */
    String getLabel() { return Localization.translate("bind." + id); }
}
