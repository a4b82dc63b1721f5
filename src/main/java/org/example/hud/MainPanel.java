package org.example.hud;

import org.example.Localization;

/**
 * The main page's column of buttons: continue the last game, play (a full or a quick run, then
 * the campaign map to pick a mission or free play), the heroes, the armory, online play (quick play,
 * its PvP / co-op choice, the server browser), joining
 * a host by address, the settings, what's new and the credits. Play shows its choice of run in
 * place ({@link Mode#PLAY}); back closes it again.
 */
final class MainPanel {
    /** What the column shows: the main buttons, or the choice of run. */
    enum Mode { NONE, PLAY }

    private final Game game;
    Mode mode = Mode.NONE;

    MainPanel(Game game) {
        this.game = game;
    }

    /** Back closes the choice of run; on the main buttons it is not used here. */
    boolean handleBack() {
        if (mode == Mode.NONE) return false;
        mode = Mode.NONE;
        return true;
    }

    /** Draws the column at the left edge from {@code top} down, at scale {@code s}. */
    void render(WidgetRenderer ui, float s, float top) {
        float x = 80 * s, w = 340 * s, h = 50 * s, step = h + 10 * s;
        float y = top;
        MenuScreen2 menu = game.menu;
        if (mode == Mode.PLAY) {
            if (ui.drawTab("mrunfull", x, y, w, h, text("menu.run_full"), 0x93CF5C, true)) play(false);
            y += step;
            if (ui.drawTab("mrunquick", x, y, w, h, text("menu.run_quick"), 0xE3AE55, true)) play(true);
            y += step;
            if (ui.drawTab("mrunback", x, y, w, h, text("common.back"), 0xA8A49A, false)) mode = Mode.NONE;
            return;
        }
        String resume = game.overlay.getContinueLabel();
        if (!resume.isEmpty()) {
            if (ui.drawTab("mcontinue", x, y, w, h, resume, 0x93CF5C, true)) game.runLater(game.overlay::continueGame);
            y += step;
        }
        if (ui.drawTab("mplay", x, y, w, h, text("map.play"), 0x93CF5C, true)) mode = Mode.PLAY;
        y += step;
        if (ui.drawTab("mheroes", x, y, w, h, text("showcase.group.hero"), 0xE3AE55, false)) menu.openHeroes();
        y += step;
        if (ui.drawTab("marmory", x, y, w, h, text("armory.button"), 0xE3AE55, false)) menu.openArmory();
        y += step;
        y = game.lobbyPanels.drawQuickButtons(ui, x, y, w, h, 10 * s, s);
        if (ui.drawTab("mjoin", x, y, w, h, text("common.join"), 0xF0B04A, false)) {
            menu.page = MenuScreen2.Page.JOIN;
            menu.selectedField = -1;
        }
        y += step;
        if (ui.drawTab("msettings", x, y, w, h, text("common.settings"), 0xA8A49A, false)) {
            menu.page = MenuScreen2.Page.SETTINGS;
            menu.selectedField = -1;
        }
        y += step;
        float half = (w - 10 * s) / 2f;
        if (ui.drawSelectable("mnews", x, y, half, 34 * s, text("menu.whatsnew"), 0xA8A49A))
            game.matchController.lobbyPanel.openChangelog();
        if (ui.drawSelectable("mcredits", x + half + 10 * s, y, half, 34 * s, text("menu.credits"), 0xA8A49A))
            game.matchController.lobbyPanel.openCredits();
        y += 44 * s;
        game.matchController.lobbyPanel.renderHall(ui, x, y, w, s);
    }

    /** A full or a quick run (the settings keep the choice), picked on the campaign map. */
    private void play(boolean quick) {
        game.settings.quickRun = quick;
        game.settings.save();
        mode = Mode.NONE;
        game.menu.openCampaign(false);
    }

    private static String text(String key) {
        return Localization.translate(key);
    }
}
