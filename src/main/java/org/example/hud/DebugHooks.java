package org.example.hud;

/**
 * The session's debug switch (-Dcragnarok.debug) that the test drivers' extra output waits on,
 * and its hooks: flush() pushes the test lines written so far out before a replay or capture.
 */
final class DebugHooks {
    final boolean enabled = Boolean.getBoolean("cragnarok.debug");
    final Hooks hooks = new Hooks();

    boolean isEnabled() {
        return enabled;
    }

    static final class Hooks {
        void flush() {
            System.out.flush();
            System.err.flush();
        }
    }
}
