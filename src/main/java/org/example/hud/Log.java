package org.example.hud;

/** The developer log of the world flow and the ships: lines on standard output while -Dcragnarok.log=true. */
final class Log {
    private Log() {}

    static final boolean enabled = Boolean.getBoolean("cragnarok.log");

    /** Prints a line when the log is on. */
    static void info(String message) {
        if (enabled) System.out.println("LOG " + message);
    }

    static void write(String message) {
        info(message);
    }
}
