package org.example.hud;

/** Usage events of the game's flows (a co-op lobby opened, ...), written to the log. */
final class Telemetry {
    private Telemetry() {}

    /** Records one event. */
    static void track(String event) {
        System.out.println("[telemetry] " + event);
    }
}
