package org.example.hud;

/** Frame-rate throttle for the main loop. */
final class FrameLimiter {

    /**
     * This property cap takes priority over the user cap and still applies while capture is
     * blocked. 0 turns it off.
     */
    private static final int fpsLimit = Integer.getInteger("cragnarok.fpsLimit", 0);

    private final Game game;

    private long nextFrameNanos; // gates the next frame when an FPS cap is active

    private int lastLogFrame = -1; // last frame a crash-breadcrumb snapshot was taken

    FrameLimiter(Game game) { this.game = game; }

    /**
     * End-of-iteration housekeeping: FPS throttling, the crash-test check and cheap crash
     * breadcrumbs. No throttling while minimized.
     */
    void onFrame(boolean minimized) {
        // While minimized nothing is throttled. The deadline is cleared, so the next throttle
        // starts from now.
        if (fpsLimit > 0 && !minimized) throttle(fpsLimit);
        else if (!game.input.ignoreInput && !minimized) throttle(game.frameConfig.fpsLimit); // user FPS cap (fpsCap == 0 = unlimited)
        else nextFrameNanos = 0; // no throttling: drop any stale deadline

        CrashReporter.checkCrashTest(game.frameCount);
        // Crash report breadcrumb so a log shows where the game was, rebuilt every 120 frames
        if (game.frameCount - lastLogFrame >= 120 || lastLogFrame < 0) {
            lastLogFrame = game.frameCount;
            CrashReporter.currentTask = "frame " + game.frameCount
                    + ", state " + game.state
                    + ", world " + (game.world == null ? "-" : game.world.preset + " seed " + game.world.seed)
                    + (game.battle == null ? ", solo" : game.battle.remote ? ", multiplayer client" : ", multiplayer host with " + game.battle.players.size() + " others")
                    + (game.online != null ? " (online)" : "")
                    + ", wave " + game.wave;
        }
    }

    private long sleepOverheadNanos = 2_000_000; // running estimate, seeded with ~2 ms

    /**
     * Hybrid frame limiter: sleeps through the bulk of the wait (cheap) and only busy-yields the
     * last sub-millisecond so the target frame time lands accurately. Measures how long a short
     * sleep really takes so the sleeps don't wake up past the deadline. A non-positive rate just
     * resets the deadline, and long stalls are absorbed without trying to "catch up" by skipping
     * frames.
     */
    private void throttle(int fps) {
        if (fps <= 0) { nextFrameNanos = 0; return; }
        // 60 fps gives 16_666_666 ns.
        long target = 1_000_000_000L / fps;
        long now = System.nanoTime();
        // New deadline anchored to "now," not the old one: avoids the huge catch-up burst you get
        // right after a long stall (capture, paused debugger).
        if (nextFrameNanos == 0 || now - nextFrameNanos > target * 3) nextFrameNanos = now;
        nextFrameNanos += target;

        // Sleep through the bulk of it, leaving a little over the average sleep length so the long
        // part rarely overshoots, then the final stretch is a cheap yield-spin for precision.
        try {
            // Sleeping continues only while more than the sleep estimate plus 0.5 ms remains.
            while (nextFrameNanos - System.nanoTime() > sleepOverheadNanos + 500_000) {
                long t0 = System.nanoTime();
                Thread.sleep(1);
                long slept = System.nanoTime() - t0;
                // Moving average of how long a 1 ms sleep actually takes.
                sleepOverheadNanos = Math.max(1_000_000, (sleepOverheadNanos * 7 + slept) / 8);
            }
        } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        // Brief spin for the final millisecond or so -- cheap compared to the sleep above, and
        // lands the frame on time. The yield keeps it from being a wasteful busy loop.
        while (System.nanoTime() - nextFrameNanos < 0) Thread.yield();
    }
}
