/*
 * Runs a scripted HUD stress test driven by a system property holding a start frame and optional
 * comma-separated mode flags. tick must run once per frame. When the start frame arrives it logs,
 * and unless noboss is set it skips the cutscene. It then waits for a boss cutscene to end, or for
 * a timeout, and fires every HUD source in a single frame. After that it holds an objective
 * override for 400 frames and requests screenshots at fixed frame offsets. A separate scale
 * property clamps and forces the HUD scale, even when the stress test itself is off.
 */
package org.example.hud;

import org.example.Localization;
import org.example.render.Canvas;

/**
 * Dev-run HUD stress test: {@code -Dcragnarok.hudStorm=<frame>[,noboss][,cine][,mode]} skips the
 * cutscene at the given frame (unless {@code noboss}), then fires many HUD sources at once —
 * wave banner, achievements, altar omen, rune pickup, team chat, notices, kill feed, popups,
 * boss captions — and requests numbered storm screenshots along the way. Inactive unless
 * the property is set.
 */
final class HudStormTester {
    /**
     * An unset or empty property yields no flags. Otherwise the value is split on commas, and the
     * first entry is the start frame.
     */
    private static final String[] hudStormFlags = System.getProperty("cragnarok.hudStorm", "").isEmpty()
            ? new String[0] : System.getProperty("cragnarok.hudStorm").split(",");
    static final boolean enabled = hudStormFlags.length > 0;

    private final Game game;
    /**
     * The first entry must parse as an integer, or class initialization throws.
     */
    private static final int startFrame = enabled ? Integer.parseInt(hudStormFlags[0].trim()) : -1;
    private static final boolean cinematicTest = flagSet("cine");

    private int eventStartFrame = -1, eventEndFrame = -1;
    private static final boolean modeTest = flagSet("mode");
    private static final boolean noBossTest = flagSet("noboss");
    private static final int[] stepFrames = {12, 40, 90, 170, 300};

    private int stepIndex;
    private boolean noBoss, bossSeen;

    /** Parses one named mode flag (comma-separated, position 0 is the start frame). */
    private static boolean flagSet(String name) {
        // Starts at 1 so the start-frame entry is never matched. Names are trimmed and compared
        // ignoring case.
        for (int i = 1; i < hudStormFlags.length; i++) {
            if (hudStormFlags[i].trim().equalsIgnoreCase(name)) return true;
        }
        return false;
    }

    HudStormTester(Game game) {
        this.game = game;
    }

    /** Forces the UI scale (clamped to 0.75–1.6), e.g. {@code -Dcragnarok.hudScale=0.85}. */
    private static final float forcedScale =
            Float.parseFloat(System.getProperty("cragnarok.hudScale", "0"));

    void tick() {
        // Compares against the clamped value so the setting is written only when it differs. For
        // example, a forced 0.5 becomes 0.75.
        if (forcedScale > 0f && game.settings.hudScale != Math.clamp(forcedScale, 0.75f, 1.6f)) {
            game.settings.hudScale = Math.clamp(forcedScale, 0.75f, 1.6f);
        }
        if (!enabled || game.state == Game.GameState.MENU) return;
        if (game.frameCount == startFrame && !noBossTest && !game.cutscene.skipped) game.cutscene.skip();
        if (game.frameCount == startFrame) {
            noBoss = noBossTest;
            log("start");
        }
        // Checked after the start-frame steps so that nothing below runs before the start frame.
        if (startFrame < 0 || game.frameCount < startFrame) return;

        if (cinematicTest && game.frameCount == startFrame + 20) {
            unlockAchievements(); // queue while the cutscene holds the frame
            log("achievements during the cutscene (they wait)");
        }
        if (cinematicTest && game.frameCount == startFrame + 60) takeShot("cine");

        bossSeen |= game.cutscene.isActive();
        // Fires only once, because eventStartFrame is set inside runScenario. It fires right away
        // under noboss, or as soon as a seen cutscene ends, or on timeout. The timeout is 60
        // frames after start if no cutscene was seen and 900 if one was; for example, start 300
        // with no cutscene fires at frame 361.
        if (eventStartFrame < 0 && (noBoss
                || (bossSeen && !game.cutscene.isActive())
                || game.frameCount > startFrame + (bossSeen ? 900 : 60))) {
            runScenario();
        }
        if (eventStartFrame >= 0 && game.frameCount <= eventEndFrame) {
            // The override is reapplied every frame until eventEndFrame.
            game.overlay.objectiveHud.setOverride(Localization.encodeTemplate("obj.hunt", 3));
        }
        // Screenshots are taken in order at 12, 40, 90, 170 and 300 frames after firing; stepIndex
        // moves on after each one.
        if (eventStartFrame >= 0 && stepIndex < stepFrames.length
                && game.frameCount == eventStartFrame + stepFrames[stepIndex]) {
            takeShot(String.valueOf(stepIndex + 1));
            stepIndex++;
        }
    }

    private void runScenario() {
        eventStartFrame = game.frameCount;
        eventEndFrame = game.frameCount + 400;
        // In the cine run the achievements were already queued during the cutscene, so they are
        // not queued a second time here.
        if (!cinematicTest) unlockAchievements();
        KillFeed feed = game.hud.killFeed;
        // Everything that can own a HUD corner, all in this frame:
        game.bannerTitle = Localization.encodeTemplate("banner.wave", 7);
        game.bannerSubtitle = Localization.rawText("banner.incoming");
        game.bannerTime = 2.6f;
        game.gameSession.omens.start(OmenController.OmenType.ALTAR);
        game.overlay.eventFeed.enqueue(Localization.encodeTemplate("record.wave", 12), 3);
        game.overlay.eventFeed.enqueue(Localization.encodeTemplate("event.ally_down", "Astrid"), 2);
        game.overlay.waveSummary.setText(Localization.translate("summary.title", 6, "1:42"), "12 / 4 / x3");
        game.runes.addPower(game.localPlayerId(), RuneManager.RuneType.THOR, 8f);
        game.chat.send("Astrid", "Boss is up, on me!", false);
        game.chat.send("Bjorn", "gg, nice one", false);
        game.chat.send("Sigrun", "ult ready", false);
        for (String[] k : new String[][]{{"Astrid", "Bjorn"}, {"Bjorn", "Leif"}, {"Sigrun", "Astrid"},
                {"Leif", "Ivar"}, {"Ivar", "Sigrun"}}) { // a full kill-feed stack
            game.showNotice(Localization.encodeTemplate("feed.frag", k[0], k[1]));
        }
        feed.onKill(180, true, "");
        feed.onKill(120, false, Localization.translate("style.air"));
        game.showPopup(Localization.rawText("popup.noScope"), false);
        game.captions.enqueue("cap.boss_roar", game.boss.bossPos.x + 8f, game.boss.bossPos.y, game.boss.bossPos.z, true);
        game.captions.enqueue("cap.boss_step", game.boss.bossPos.x - 8f, game.boss.bossPos.y, game.boss.bossPos.z, true);
        game.bossBar.value = 100f;
        log("fired");
    }

    /** Shows a spread of three achievements in the notifier. */
    private void unlockAchievements() {
        AchievementTracker.Achievement[] all = AchievementTracker.Achievement.values();
        for (int i = 0; i < 3; i++) {
            // Picks indices 3, 10 and 17, each wrapped by the number of achievements; for example,
            // with 12 achievements that is 3, 10 and 5.
            game.matchController.achievementTracker.notifier.show(all[(i * 7 + 3) % all.length]);
        }
    }

    private void takeShot(String label) {
        log("shot " + label);
        if (game.launchOptions.screenshotPath() != null) {
            // Strips a trailing ".png" and adds the label; for example "out.png" becomes
            // "out-storm-2.png". Nothing is requested when no screenshot path was given.
            game.screenshot.path = game.launchOptions.screenshotPath().replaceFirst("\\.png$", "")
                    + "-storm-" + label + ".png";
        }
    }

    private void log(String label) {
        // Each log line records the frame, resolution, layout scale, pending achievement toasts
        // and the layout's per-element stack spans.
        System.out.println("HUD storm " + label + " frame " + game.frameCount
                + " " + game.width + "x" + game.height
                + " s=" + game.hud.layout.getScale()
                + " toasts=" + game.matchController.achievementTracker.notifier.count()
                + " | " + game.hud.layout.describe());
    }

    /** Draws the mode banner during the {@code mode} stress run. */
    void drawOverlay(Canvas canvas, float u) {
        // Draws the banner only in the mode run, and only once the scenario has fired.
        if (enabled && modeTest && eventStartFrame >= 0) {
            game.modes.hudRenderer.drawBanner(canvas, u, 50, "mode.ctf.unit");
        }
    }
}
