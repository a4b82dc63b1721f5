/*
 * Keeps the window showing a loading screen while slow work runs elsewhere. awaitSupplier starts a
 * task on the common fork-join pool, and awaitFuture waits on one already running. Both call
 * renderFrame about every 12 ms on the calling thread until the work finishes. renderFrame draws
 * straight to the default framebuffer (a gradient sky, the logo, an endless sweep bar and a
 * rotating tip card), then swaps buffers and polls window events. When the loadingShot property is
 * set, one frame is saved as a screenshot, and awaitFuture keeps drawing until that happens.
 */
package org.example.hud;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Supplier;

import org.example.Localization;
import org.example.render.Canvas;
import org.example.terrain.World;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL33;

final class LoadingScreen {
    static final int TIP_COUNT = 14;
    private static final float TIP_CYCLE_SECONDS = 6.0f;
    private final Game game;
    /**
     * The starting tip is taken from the clock, so it varies between runs.
     */
    private int tipIndex = Math.floorMod(System.nanoTime() / 1000L, TIP_COUNT);
    private long lastFrameNanos;
    private long startNanos;
    /**
     * Screenshot path; null disables the screenshot.
     */
    private static final String loadingShot = System.getProperty("cragnarok.loadingShot");
    private boolean shotTaken;
    LoadingScreen(Game game) {
        this.game = game;
    }

    /** Generates a world behind the loading screen (the world flow's {@code game.worldGen.generate}). */
    World generate(Supplier<World> factory) {
        return awaitSupplier(factory);
    }

    /** True while loading frames are being drawn (one every 12 ms). */
    boolean isVisible() {
        // Frames stop counting as visible 100 ms after the last one, and never count before the
        // first.
        return lastFrameNanos != 0L && System.nanoTime() - lastFrameNanos < 100_000_000L;
    }

    <T> T awaitSupplier(Supplier<T> task) {
        // supplyAsync without an executor runs the task on the common pool, leaving this thread
        // free to draw.
        CompletableFuture<T> future = CompletableFuture.supplyAsync(task);
        while (!future.isDone()) {
            renderFrame();
            try {
                Thread.sleep(12);
            } catch (InterruptedException interrupted) {
                // The interrupt flag is restored and drawing stops; join below then blocks until
                // the task ends.
                Thread.currentThread().interrupt();
                break;
            }
        }
        try {
            return future.join();
        } catch (CompletionException failure) {
            // Unchecked causes are rethrown unwrapped so callers see the task's own exception; a
            // checked cause stays wrapped.
            if (failure.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (failure.getCause() instanceof Error error) {
                throw error;
            }
            throw failure;
        }
    }

    void awaitFuture(CompletableFuture<?> future) {
        // Drawing continues after completion until the requested screenshot has been taken.
        while (!future.isDone() || (loadingShot != null && !shotTaken)) {
            renderFrame();
            try {
                Thread.sleep(12);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                // Returns while the future may still be running.
                return;
            }
        }
    }

    void renderFrame() {
        long now = System.nanoTime();
        // After a pause of over a second a new loading phase starts with the next tip.
        if (now - lastFrameNanos > 1_000_000_000L) {
            if (lastFrameNanos != 0L) {
                tipIndex = (tipIndex + 1) % TIP_COUNT;
            }
            startNanos = now;
        }
        lastFrameNanos = now;
        // Seconds since this loading phase began.
        float elapsed = (now - startNanos) / 1_000_000_000f;
        // The shown tip advances every 6 s from tipIndex: 13.2 s in with tipIndex 3 shows tip 5,
        // and tipPlay is clamp(1.2 / 0.45) = 1.
        int shownTip = (tipIndex + (int) (elapsed / TIP_CYCLE_SECONDS)) % TIP_COUNT;
        // tipPlay ramps from 0 to 1 over the first 0.45 s of each tip and drives the tip's fade-in
        // and its 10-unit slide upward.
        float tipPlay = KillFeed.clamp((elapsed % TIP_CYCLE_SECONDS) / 0.45f);
        int w = game.width;
        int h = game.height;
        GL33.glBindFramebuffer(GL33.GL_FRAMEBUFFER, 0);
        GL33.glClearColor(0.55f, 0.72f, 0.88f, 1f);
        GL33.glClear(GL33.GL_COLOR_BUFFER_BIT | GL33.GL_DEPTH_BUFFER_BIT);
        GL33.glViewport(0, 0, w, h);
        Canvas canvas = game.canvas;
        canvas.resize(w, h);
        // Sizes are laid out for a 900-pixel-tall window and scale with height.
        float s = h / 900f;
        float cx = w / 2f;
        int sky = 0x5D93C8;
        int horizon = 0xB9D3E6;
        int ground = 0xF2D9A4;
        canvas.fillGradient(0f, 0f, w, h * 0.62f, sky, 1f, horizon, 1f);
        // The extra pixel covers rounding at the bottom edge.
        canvas.fillGradient(0f, h * 0.62f, w, h * 0.38f + 1f, horizon, 1f, ground, 1f);

        float logoSize = 104f * s;
        TextLayouts.drawLogo(canvas, cx - TextLayouts.measureWidth(canvas, logoSize) / 2f,
                h / 2f - 190f * s, logoSize, game.time + elapsed, 1f);
        canvas.drawText(Localization.translate("loading.forging"), cx, h / 2f - 20f * s,
                20f * s, 0x2A3A52, 0.85f, 1, 0.30f);
        float barW = 360f * s;
        float barX = cx - barW / 2f;
        float barY = h / 2f + 18f * s;
        float barH = Math.max(2f, 4f * s);
        canvas.fillRect(barX, barY, barW, barH, 0x2A3A52, 0.18f);
        // Indeterminate bar: a band 28 percent of the bar's width sweeps from just left of the bar
        // to just past its right end once every 1 / 0.7 ≈ 1.43 s, clipped to the bar.
        float sweep = (elapsed * 0.7f) % 1f;
        float band = barW * 0.28f;
        float bandX = barX - band + (barW + band) * KillFeed.easeOut(sweep);
        float lo = Math.max(barX, bandX);
        float hi = Math.min(barX + barW, bandX + band);
        if (hi > lo) {
            canvas.fillGradientBar(lo, barY, hi - lo, barH, 0xC9A14E, 0.2f, 0xF3D98F, 1f);
        }
        // Tip keys run from loading.tip.0 to loading.tip.13, matching TIP_COUNT.
        String tipText = Localization.lookupFormatted("loading.tip." + shownTip);
        // The box is at most 900 scaled units wide and keeps a 30-unit margin on each side in
        // narrow windows.
        float tipBoxW = Math.min(900f * s, w - 60f * s);
        float tipBoxH = 96f * s;
        float tipX = cx - tipBoxW / 2f;
        float tipY = h - 190f * s + (1f - KillFeed.easeOut(tipPlay)) * 10f * s;
        canvas.drawShadowRect(tipX, tipY, tipBoxW, tipBoxH, 0f, 4f * s, 1f);
        canvas.drawPanel(tipX, tipY, tipBoxW, tipBoxH, 0f, 0xF8F3E9, 0xEBE1CF, 0.97f, 8);
        canvas.drawOutline(tipX, tipY, tipBoxW, tipBoxH, 2.2f * s, 0x8A6120, 0.85f);
        canvas.drawOutline(tipX + 6f * s, tipY + 6f * s, tipBoxW - 12f * s, tipBoxH - 12f * s,
                Math.max(1f, 0.9f * s), 0xC9A14E, 0.6f);
        canvas.drawText(Localization.translate("loading.tip"), cx, tipY + 18f * s, 12f * s,
                0x8A6A2A, tipPlay, 1, 0.4f);
        // The tip text is shrunk if needed to fit the box width less 60 scaled units.
        float tipScale = KeyRenderer.fitFormattedWidth(canvas, game.font, tipText, 19f * s,
                tipBoxW - 60f * s, 1, 0.03f);
        KeyRenderer.drawFormattedCentered(canvas, game.font, tipText, cx, tipY + 46f * s,
                tipScale, 0x1B2840, tipPlay, 1, 0.03f, false);
        canvas.flush();
        // Taken once, a quarter second into the phase, after flush and before the swap so the
        // frame is fully drawn.
        if (loadingShot != null && !shotTaken && elapsed > 0.25f) {
            shotTaken = true;
            game.saveScreenshot(loadingShot);
        }
        GLFW.glfwSwapBuffers(game.window);
        // Polling keeps the window responding while the caller is blocked in the wait loops.
        GLFW.glfwPollEvents();
    }
}
